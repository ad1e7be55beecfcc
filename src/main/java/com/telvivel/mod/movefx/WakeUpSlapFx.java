/*
 * Plays a timed hit effect with sound: a dark dome-shaped lid sits over the target, a hand plate
 * slides in and slaps it, and the lid breaks into tumbling plates before rising hoops close the
 * move. The constructor turns nominal tick marks into thresholds scaled to the real duration, and
 * onTick picks one of four acts by comparing age with them. Bubbles and pieces are lists shared
 * between the tick side and the render side: ticks spawn, move and drop entries, and renderCore
 * and renderDark draw them at the partial time t. Each act's opening work is guarded by a boolean
 * so it runs once.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class WakeUpSlapFx extends AbstractMoveFx {
    /**
     * Packed colors with the alpha byte set to full, passed as face, edge and ring colors to the
     * FxGeometry and MoveFxDraw helpers.
     */
    private static final int SLEEP = 0xFF2A2060;
    private static final int SLEEP_DEEP = 0xFF110A2C;
    private static final int SLEEP_RIM = 0xFF7B6AE0;
    private static final int PALM = 0xFFFFF4E8;
    private static final int PRINT = 0xFFFFD9A8;

    /**
     * Tick marks on a 44-tick reference timeline; beat rescales each one to the actual duration.
     */
    private static final int NOMINAL = 44;
    private static final int WEIGHT_END = 14;
    private static final int CONTACT_TICK = 20;
    private static final int SHATTER_TICK = 22;
    private static final int CLEAR_START = 32;
    private static final int MOVE_END = 44;

    private static final int DOME_RINGS = 3;
    private static final int DOME_SIDES = 12;
    private static final int HEM_SEGS = 16;

    /**
     * At most 8 bubbles live at once, with a new one tried every 3rd tick and each lasting 26
     * ticks.
     */
    private static final int MAX_BUBBLES = 8;
    private static final int BUBBLE_PERIOD = 3;
    private static final int BUBBLE_LIFE = 26;
    private static final int BUBBLE_SIDES = 8;

    private static final int PIECES = 14;
    private static final int PIECE_LIFE = 16;
    private static final float PIECE_GRAVITY = 0.01f;

    private static final int FINGERS = 4;
    private static final int PRINT_SIDES = 10;
    private static final int PRINT_LIFE = 12;
    private static final int HOOPS = 2;

    /**
     * About pi/2 radians, used as the upper latitude bound for sphereBand so the lid band reaches
     * the top.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    private final List<Bubble> bubbles = new ArrayList<>();
    private final List<Piece> pieces = new ArrayList<>();

    /**
     * Captured once from the target box at construction; floors use the lower of this and the
     * current box bottom.
     */
    private final double groundY;
    /**
     * Act thresholds in ticks, strictly increasing because each is forced at least a few ticks
     * past the previous one.
     */
    private final int weightEnd;
    private final int contactTick;
    private final int shatterTick;
    private final int clearStart;
    private final int moveEnd;

    /**
     * Stays null until the contact tick, then holds the palm position relative to targetCenter so
     * the print follows the target.
     */
    private Vec3 printOffset;
    private Vec3 printNormal = new Vec3(1, 0, 0);

    private boolean lay;
    private boolean swung;
    private boolean broken;
    private boolean woke;
    /**
     * Set to 1 at contact and multiplied by 0.8 each tick: 1, 0.8, 0.64, and after 16 ticks it is
     * about 0.028, below the 0.03 ring cutoff.
     */
    private float flash;

    /**
     * pos is stepped each tick and only used for the pop sound; drawing recomputes the position
     * from spawn and vel at time t.
     */
    private static final class Bubble {
        Vec3 pos;
        Vec3 spawn;
        Vec3 vel;
        float radius;
        int born;
    }

    /**
     * u, v and n form the plate frame and are all turned about spin by rate radians per tick;
     * halfU and halfV are half extents and thick is applied on both sides of the center.
     */
    private static final class Piece {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 u;
        Vec3 v;
        Vec3 n;
        Vec3 spin;
        double rate;
        float halfU;
        float halfV;
        float thick;
        int born;
    }

    WakeUpSlapFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;
        // The minimum gaps keep the acts ordered on short durations, e.g. duration 10 gives 5, 9,
        // 11, 17 and 25, so moveEnd can exceed duration.
        this.weightEnd = Math.max(5, beat(WEIGHT_END));
        this.contactTick = Math.max(weightEnd + 4, beat(CONTACT_TICK));
        this.shatterTick = Math.max(contactTick + 2, beat(SHATTER_TICK));
        this.clearStart = Math.max(shatterTick + 6, beat(CLEAR_START));
        this.moveEnd = Math.max(clearStart + 8, beat(MOVE_END));
    }

    private int beat(int nominal) {
        // Rounds nominal scaled by duration/44 and never returns below 1, e.g. duration 88 turns
        // 20 into 40.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /**
     * Smoothstep on the clamped input, with zero slope at both ends, e.g. 0.25 gives 0.15625.
     */
    private static float smooth(float k) {
        float c = clamp01(k);
        return c * c * (3f - 2f * c);
    }

    /**
     * Rodrigues rotation of v about axis by ang radians; the result is only a pure rotation when
     * axis is unit length.
     */
    private static Vec3 turn(Vec3 v, Vec3 axis, double ang) {
        double c = Math.cos(ang);
        double s = Math.sin(ang);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    /**
     * Uses the user's drawn box while the user exists and is not removed, otherwise a 1.2-wide box
     * reaching from 1.3 below to 0.5 above source.
     */
    private AABB body() {
        return (user != null && !user.isRemoved()) ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.3, 0.6), source.add(0.6, 0.5, 0.6));
    }

    /**
     * Half of AABB.getSize, which averages the three extents, with 0.5 as the minimum.
     */
    private double bodyRadius() {
        return Math.max(0.5, targetBox.getSize() * 0.5);
    }

    private Vec3 lidCenter() {
        return new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.78, targetCenter.z);
    }

    /**
     * 1.18 times the footprint, e.g. a target 0.6 wide gives footprint max(0.35, 0.3) = 0.35 and
     * radius about 0.413.
     */
    private float lidRadius() {
        return (float) (footprint() * 1.18);
    }

    private double footprint() {
        return Math.max(0.35, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    /**
     * Grows in over the first 4 ticks of the effect and drops to zero from shatterTick on.
     */
    private float lid(float t) {
        if (t >= shatterTick) return 0f;
        return smooth(t / 4f);
    }

    private Vec3 facePoint() {
        return impactPoint.add(0, targetBox.getYsize() * 0.16, 0);
    }

    /**
     * k runs from 0 at weightEnd to 1 at contactTick; the max(1, …) keeps the divisor positive,
     * and the start point is lifted to at least 0.25 above the lower of the ground and the user
     * box bottom.
     */
    private Vec3 palmAt(float t) {
        float k = clamp01((t - weightEnd) / (float) Math.max(1, contactTick - weightEnd));
        Vec3 from = orbAnchor(source.subtract(dir.scale(0.25))).add(aroundAim(0).scale(bodyRadius() * 0.85));
        double floor = Math.min(groundY, body().minY) + 0.25;
        Vec3 start = from.y < floor ? new Vec3(from.x, floor, from.z) : from;
        return start.lerp(facePoint(), smooth(k));
    }

    private Vec3 printAt() {
        return printOffset == null ? facePoint() : targetCenter.add(printOffset);
    }

    /**
     * Lifts the point 0.04 above the ground so puffs start just over it.
     */
    private Vec3 targetFeet() {
        return new Vec3(targetCenter.x, Math.max(groundY, targetBox.minY) + 0.04, targetCenter.z);
    }

    @Override
    protected void onTick() {
        // Decays before the act runs, so the contact tick's reset to 1 survives into that tick's
        // rendering.
        flash *= 0.8f;
        // age equal to weightEnd still counts as sleep; slap runs until shatterTick, which
        // includes the contact tick.
        if (age <= weightEnd) sleepAct();
        else if (age < shatterTick) slapAct();
        else if (age < clearStart) breakAct();
        else wakeAct();
        // Both lists advance in every act, so pieces made in breakAct keep falling through the
        // wake act.
        advanceBubbles();
        advancePieces();
    }

    private void sleepAct() {
        if (!lay) {
            lay = true;
            sound(targetCenter, SoundEvents.WARDEN_HEARTBEAT, 0.55f, 0.7f);
            sound(targetCenter, SoundEvents.WOOL_PLACE, 0.55f, 0.5f);
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.4f, 0.6f);
        }
        // Bubbles keep spawning during the swing too; advanceBubbles clears them all once
        // shatterTick is reached.
        blowBubble();
        // A dark puff rises from near the lid every 4th tick, with a drip sound every 6th.
        if (age % 4 == 0) {
            puff(lidCenter().add(jitter(lidRadius() * 0.6)), new Vec3(0, 0.012, 0),
                    22 + rnd.nextInt(8), 0.26f, 0.018f, SLEEP_DEEP, 0.22f);
        }
        if (age % 6 == 0) {
            sound(lidCenter(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.28f, 0.55f + rnd.nextFloat() * 0.25f);
        }
    }

    private void slapAct() {
        if (!swung) {
            swung = true;
            thrustSelf(0);
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.55f);
        }
        blowBubble();
        // Before contactTick the swing is only drawn; the block below runs on the first tick at or
        // after contact and only once, because it makes printOffset non-null.
        if (age < contactTick) return;

        if (printOffset == null) {
            flash = 1f;
            Vec3 at = palmAt(age);
            printOffset = at.subtract(targetCenter);
            Vec3 n = at.subtract(targetCenter);
            // When the palm lands on the target center the direction is undefined, so the normal
            // falls back to the reverse of dir.
            printNormal = n.lengthSqr() < 1e-6 ? dir.scale(-1) : n.normalize();
            sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 1.2f);
            sound(at, SoundEvents.WOOL_HIT, 0.85f, 0.7f);
            sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.5f);
            strikeTarget(1.4f, AbstractMoveFx.React.SNAP);
            traumaNear(0.28f, 24);
            // Fourteen motes spray outward from the contact point with a small upward push.
            for (int i = 0; i < 14; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(at, out.scale(0.12 + rnd.nextDouble() * 0.18).add(0, 0.05, 0),
                        10 + rnd.nextInt(6), 0.045f * scale, PALM, PRINT, 0.012f, 0.94f);
            }
        }
    }

    private void breakAct() {
        if (!broken) {
            broken = true;
            traumaNear(0.75f, 32);
            sound(targetCenter, SoundEvents.GLASS_BREAK, 0.9f, 0.7f);
            sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 0.6f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.55f, 0.6f);
            Vec3 c = lidCenter();
            float r = lidRadius();
            for (int i = 0; i < PIECES; i++) {
                // pieces spread evenly around the dome, with a little random offset
                double yaw = (Math.PI * 2 / PIECES) * i + rnd.nextDouble() * 0.5;
                // Pitch falls between -0.15 and 0.95 radians, so most pieces fly up and out from
                // the lid surface.
                double pitch = (rnd.nextDouble() * 1.1) - 0.15;
                Vec3 out = new Vec3(Math.cos(pitch) * Math.cos(yaw), Math.sin(pitch), Math.cos(pitch) * Math.sin(yaw));
                Piece p = new Piece();
                p.pos = c.add(out.scale(r));
                p.prev = p.pos;
                p.vel = out.scale(0.16 + rnd.nextDouble() * 0.2).add(0, 0.04, 0);
                p.n = out;
                // The side vector is horizontal and perpendicular to out, and the fallback axis
                // covers out parallel to UP.
                Vec3 side = out.cross(UP);
                p.u = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
                // Crossing n with u completes a right-handed plate frame.
                p.v = p.n.cross(p.u).normalize();
                p.spin = p.u.add(jitter(0.6)).normalize();
                // Spin rate falls between -0.275 and 0.275 radians per tick, in either direction.
                p.rate = (rnd.nextDouble() - 0.5) * 0.55;
                // Plate size scales with the lid radius, so larger targets shed larger pieces.
                p.halfU = (float) (r * (0.20 + rnd.nextDouble() * 0.16));
                p.halfV = (float) (r * (0.14 + rnd.nextDouble() * 0.14));
                p.thick = p.halfV * 0.12f;
                p.born = age;
                pieces.add(p);
            }
            for (int i = 0; i < 20; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(c.add(jitter(r * 0.6)), out.scale(0.14 + rnd.nextDouble() * 0.22).add(0, 0.06, 0),
                        12 + rnd.nextInt(10), 0.045f * scale, SLEEP_RIM, SLEEP, 0.014f, 0.94f);
            }
            for (int i = 0; i < 8; i++) {
                puff(targetFeet().add(jitter(0.5)).add(0, 0.1, 0),
                        new Vec3(0, 0.035, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(10), 0.30f, 0.038f, SLEEP_DEEP, 0.26f);
            }
            // Returning here keeps the break tick free of the repeating glass-hit sound below.
            return;
        }
        if (age % 2 == 0) {
            sound(targetCenter, SoundEvents.GLASS_HIT, 0.24f, 0.7f + rnd.nextFloat() * 0.6f);
        }
    }

    private void wakeAct() {
        if (!woke) {
            woke = true;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 1.45f);
            sound(targetCenter, SoundEvents.CANDLE_EXTINGUISH, 0.4f, 1.3f);
        }
        // The closing chime fires only when age exactly equals 3 before the earlier of moveEnd and
        // duration.
        if (age == Math.min(moveEnd, duration) - 3) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.8f);
        }
    }

    private void blowBubble() {
        // Spawns on ticks that are multiples of 3 and skips the spawn while the list is full.
        if (age % BUBBLE_PERIOD != 0 || bubbles.size() >= MAX_BUBBLES) return;
        Bubble b = new Bubble();
        double a = rnd.nextDouble() * Math.PI * 2;
        // A random point on a circle of 0.55 lid radius, lifted 0.35 lid radius above the lid
        // center.
        b.pos = lidCenter().add(Math.cos(a) * lidRadius() * 0.55,
                lidRadius() * 0.35, Math.sin(a) * lidRadius() * 0.55);
        b.spawn = b.pos;
        b.vel = new Vec3(0, 0.022 + rnd.nextDouble() * 0.014, 0).add(jitter(0.006));
        b.radius = (float) (bodyRadius() * (0.10 + rnd.nextDouble() * 0.09));
        b.born = age;
        bubbles.add(b);
    }

    private void advanceBubbles() {
        Iterator<Bubble> it = bubbles.iterator();
        while (it.hasNext()) {
            Bubble b = it.next();
            b.pos = b.pos.add(b.vel);
            int life = age - b.born;
            // Bubbles that reach their life end pop with a sound, while those cut off at
            // shatterTick are dropped silently.
            if (life >= BUBBLE_LIFE || age >= shatterTick) {
                if (life >= BUBBLE_LIFE) {
                    sound(b.pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.22f, 0.55f + rnd.nextFloat() * 0.3f);
                }
                it.remove();
            }
        }
    }

    private void advancePieces() {
        Iterator<Piece> it = pieces.iterator();
        while (it.hasNext()) {
            Piece p = it.next();
            p.prev = p.pos;
            // Gravity is taken off before the 0.985 drag, e.g. a y speed of 0.1 becomes 0.09 ×
            // 0.985 = 0.08865.
            p.vel = p.vel.subtract(0, PIECE_GRAVITY, 0).scale(0.985);
            p.pos = p.pos.add(p.vel);
            // The floor leaves room for the plate's half thickness plus 0.05 so pieces rest on the
            // ground rather than sinking into it.
            double floor = Math.min(groundY, targetBox.minY) + p.thick + 0.05;
            if (p.pos.y < floor) p.pos = new Vec3(p.pos.x, floor, p.pos.z);
            // All three axes turn by the same rotation, which keeps the frame orthonormal.
            p.u = turn(p.u, p.spin, p.rate);
            p.v = turn(p.v, p.spin, p.rate);
            p.n = turn(p.n, p.spin, p.rate);
            // Each piece is removed 16 ticks after its birth tick.
            if (age - p.born >= PIECE_LIFE) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawHand(buffer, cam, t);
        drawPrint(buffer, cam, camLeft, camUp, t);
        drawBubbleRims(buffer, cam, t);
        drawPieceRims(buffer, cam, camLeft, camUp, t);
        drawHoops(buffer, cam, camLeft, camUp, t);
    }

    private void drawHand(VertexConsumer buffer, Vec3 cam, float t) {
        // Shown from weightEnd until 2 ticks after contact, fading linearly over those 2 ticks,
        // e.g. contactTick + 1 gives half alpha.
        if (t < weightEnd || t > contactTick + 2) return;
        float a = (t <= contactTick ? 1f : Math.max(0, 1f - (t - contactTick) / 2f)) * fade;
        if (a <= 0.02f) return;
        Vec3 at = palmAt(t);
        Vec3 n = dir;
        Vec3 u = aroundAim(0);
        Vec3 v = n.cross(u).normalize();
        float hu = (float) (footprint() * 0.26);
        float hv = (float) (footprint() * 0.30);
        float thick = hv * 0.10f;
        plate(buffer, cam, at, u, v, n, hu, hv, thick, PALM, PRINT, 0.85f * a);
        for (int i = 0; i < FINGERS; i++) {
            // Spreads finger offsets evenly from -1 to 1; with 4 fingers they are -1, -1/3, 1/3
            // and 1.
            double off = (i / (double) (FINGERS - 1)) * 2 - 1;
            // Fingers sit 1.25 palm half-heights along v past the palm center.
            Vec3 fc = at.add(u.scale(off * hu * 0.7)).add(v.scale(hv * 1.25));
            plate(buffer, cam, fc, u, v, n, hu * 0.22f, hv * 0.34f, thick * 0.8f, PALM, PRINT, 0.80f * a);
        }
    }

    private void drawPrint(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (printOffset == null) return;
        // Fades linearly over 12 ticks from contact, e.g. 6 ticks after contact gives half alpha.
        float life = clamp01((t - contactTick) / (float) PRINT_LIFE);
        float a = (1f - life) * fade;
        if (a <= 0.02f) return;
        Vec3 at = printAt();
        // Pushed 0.02 along the normal so the disc sits just off the contact point.
        FxGeometry.disc(buffer, cam, at.add(printNormal.scale(0.02)), printNormal,
                (float) (footprint() * 0.34), PRINT_SIDES, PALM, PRINT, 0.85f * a, 0.15f * a);
        if (flash > 0.03f) {
            // The ring widens as flash decays, from 0.5 bodyRadius at flash 1 toward 1.9
            // bodyRadius.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                    (float) (bodyRadius() * (0.5 + (1f - flash) * 1.4)),
                    0.13f * scale, PALM, 0.60f * flash * fade, 24);
        }
    }

    private void drawBubbleRims(VertexConsumer buffer, Vec3 cam, float t) {
        for (Bubble b : bubbles) {
            float life = Math.min(1f, (t - b.born) / (float) BUBBLE_LIFE);
            float a = 0.4f * (1f - life) * fade;
            if (a <= 0.02f) continue;
            // Computed from spawn and vel at time t rather than from pos, so motion stays smooth
            // between ticks.
            Vec3 at = b.spawn.add(b.vel.scale(Math.max(0, t - b.born)));
            // A narrow latitude band of ±0.22 around the equator, slightly larger than the body,
            // reads as a rim.
            FxGeometry.sphereBand(buffer, cam, at, UP, b.radius * 1.06f, -0.22f, 0.22f, 1, BUBBLE_SIDES,
                    SLEEP_RIM, SLEEP_RIM, a, 0.10f * fade);
        }
    }

    private void drawPieceRims(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        // The fraction of the way from the last tick to the next, clamped to [0, 1] and used to
        // blend prev into pos.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Piece p : pieces) {
            float life = (age - p.born) / (float) PIECE_LIFE;
            float a = (1f - life) * fade;
            if (a <= 0.02f) continue;
            Vec3 at = p.prev.lerp(p.pos, pt);
            Vec3 du = p.u.scale(p.halfU);
            Vec3 dv = p.v.scale(p.halfV);
            // The four corners go around the plate in order, so the four segments below trace its
            // outline.
            Vec3 c0 = at.add(du).add(dv);
            Vec3 c1 = at.add(du).subtract(dv);
            Vec3 c2 = at.subtract(du).subtract(dv);
            Vec3 c3 = at.subtract(du).add(dv);
            float w = p.thick * 1.6f;
            FxGeometry.segment(buffer, cam, camLeft, camUp, c0, c1, w, SLEEP_RIM, 0.55f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c1, c2, w, SLEEP_RIM, 0.55f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c2, c3, w, SLEEP_RIM, 0.55f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c3, c0, w, SLEEP_RIM, 0.55f * a);
        }
    }

    private void drawHoops(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < clearStart) return;
        for (int i = 0; i < HOOPS; i++) {
            // Hoops start 5 ticks apart, e.g. clearStart 32, moveEnd 44 and t 38 give k 0.5 for
            // the first and 1/12 for the second.
            float k = clamp01((t - clearStart - i * 5f) / (float) Math.max(1, moveEnd - clearStart));
            // A hoop is skipped before it starts and once its run is done.
            if (k <= 0 || k >= 1) continue;
            float a = (1f - k) * fade;
            // Each hoop rises from 10% to 65% of the target height while its radius grows from 0.7
            // to 2.2 bodyRadius.
            Vec3 at = targetCenter.add(0, targetBox.getYsize() * (0.10 + 0.55 * k), 0);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                    (float) (bodyRadius() * (0.7 + 1.5 * k)), 0.10f * scale,
                    FxGeometry.lerpColor(PRINT, PALM, k), 0.45f * a, 26);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawLid(fog, cam, t);
        drawBubbleBodies(fog, cam, t);
        drawPieces(fog, cam, t);
    }

    private void drawLid(VertexConsumer fog, Vec3 cam, float t) {
        float k = lid(t);
        if (k <= 0.02f) return;
        Vec3 c = lidCenter();
        // A slow breathing swing that keeps the radius between 0.84 and 1.0 of lidRadius.
        float r = lidRadius() * (0.92f + 0.08f * (float) Math.sin(t * 0.12));
        float a = k * fade;
        FxGeometry.sphereBand(fog, cam, c, UP, r, -0.15f, POLE, DOME_RINGS, DOME_SIDES,
                SLEEP, SLEEP_DEEP, 0.80f * a, 0.62f * a);
        // The skirt hangs from a ring just below the lid center, with sags of at least 0.3 scaled
        // by target height.
        double rimY = c.y - r * 0.15;
        double hem = Math.max(0.3, targetBox.getYsize() * 0.34);
        Vec3 rim = new Vec3(c.x, rimY, c.z);
        Vec3 prev = MoveFxDraw.onFlatRing(rim, r * 0.99f, 0);
        for (int i = 1; i <= HEM_SEGS; i++) {
            double ang = (Math.PI * 2 / HEM_SEGS) * i;
            Vec3 next = MoveFxDraw.onFlatRing(rim, r * 0.99f, ang);
            // Each segment's sag varies between 0.6 and 1.0 of hem and ripples over time.
            double sag = hem * (0.6 + 0.4 * Math.abs(Math.sin(ang * 2 + t * 0.06)));
            Vec3 lowA = prev.subtract(0, sag, 0);
            Vec3 lowB = next.subtract(0, sag, 0);
            // The skirt bottom is kept 0.06 above the ground, so a short target gets a shorter
            // skirt.
            double floor = Math.min(groundY, targetBox.minY) + 0.06;
            if (lowA.y < floor) lowA = new Vec3(lowA.x, floor, lowA.z);
            if (lowB.y < floor) lowB = new Vec3(lowB.x, floor, lowB.z);
            // The lower edge is fully transparent, so the skirt fades out downward.
            FxGeometry.quadShaded(fog, cam,
                    lowA.x, lowA.y, lowA.z, SLEEP_DEEP, 0f,
                    lowB.x, lowB.y, lowB.z, SLEEP_DEEP, 0f,
                    next.x, next.y, next.z, SLEEP, 0.72f * a,
                    prev.x, prev.y, prev.z, SLEEP, 0.72f * a);
            prev = next;
        }
    }

    private void drawBubbleBodies(VertexConsumer fog, Vec3 cam, float t) {
        for (Bubble b : bubbles) {
            float life = Math.min(1f, (t - b.born) / (float) BUBBLE_LIFE);
            // Bodies fade only to 40% of their alpha and swell from 0.7 to 1.0 of their radius
            // over their life.
            float a = 0.7f * (1f - life * 0.6f) * fade;
            if (a <= 0.02f) continue;
            Vec3 at = b.spawn.add(b.vel.scale(Math.max(0, t - b.born)));
            FxGeometry.sphereBand(fog, cam, at, UP, b.radius * (0.7f + 0.3f * life),
                    -POLE, POLE, 2, BUBBLE_SIDES, SLEEP_DEEP, SLEEP,
                    a, 0.45f * (1f - life * 0.6f) * fade);
        }
    }

    private void drawPieces(VertexConsumer fog, Vec3 cam, float t) {
        if (dying) return;
        double pt = Math.max(0, Math.min(1, t - age));
        for (Piece p : pieces) {
            float life = (age - p.born) / (float) PIECE_LIFE;
            float a = (1f - life) * fade;
            if (a <= 0.02f) continue;
            Vec3 at = p.prev.lerp(p.pos, pt);
            plate(fog, cam, at, p.u, p.v, p.n, p.halfU, p.halfV, p.thick, SLEEP, SLEEP_DEEP, 0.88f * a);
        }
    }

    /**
     * Builds a box from a top face in the face color and a bottom face plus four sides in the edge
     * color; total depth is twice thick along n.
     */
    private static void plate(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 u, Vec3 v, Vec3 n,
                              float halfU, float halfV, float thick, int face, int edge, float alpha) {
        Vec3 du = u.scale(halfU);
        Vec3 dv = v.scale(halfV);
        Vec3 dn = n.scale(thick);
        Vec3[] top = {
                center.add(du).add(dv).add(dn),
                center.add(du).subtract(dv).add(dn),
                center.subtract(du).subtract(dv).add(dn),
                center.subtract(du).add(dv).add(dn)};
        Vec3[] bot = {
                center.add(du).add(dv).subtract(dn),
                center.add(du).subtract(dv).subtract(dn),
                center.subtract(du).subtract(dv).subtract(dn),
                center.subtract(du).add(dv).subtract(dn)};
        FxGeometry.quadFace(buffer, cam,
                top[0].x, top[0].y, top[0].z, top[1].x, top[1].y, top[1].z,
                top[2].x, top[2].y, top[2].z, top[3].x, top[3].y, top[3].z, face, alpha);
        FxGeometry.quadFace(buffer, cam,
                bot[0].x, bot[0].y, bot[0].z, bot[1].x, bot[1].y, bot[1].z,
                bot[2].x, bot[2].y, bot[2].z, bot[3].x, bot[3].y, bot[3].z, edge, alpha);
        // Each side joins consecutive top and bottom corners, and the modulo wraps the last corner
        // back to the first.
        for (int i = 0; i < 4; i++) {
            Vec3 t0 = top[i];
            Vec3 t1 = top[(i + 1) % 4];
            Vec3 b0 = bot[i];
            Vec3 b1 = bot[(i + 1) % 4];
            FxGeometry.quadFace(buffer, cam,
                    t0.x, t0.y, t0.z, t1.x, t1.y, t1.z, b1.x, b1.y, b1.z, b0.x, b0.y, b0.z, edge, alpha);
        }
    }
}
