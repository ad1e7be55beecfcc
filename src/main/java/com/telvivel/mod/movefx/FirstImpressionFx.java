/*
 * Drives and draws a timed two-blade strike: two curved blades sweep from shoulder points beside
 * the user, hit the target at a crossing tick, hold still through a freeze window, then fade while
 * two crossed cut lines glow on the target. onTick picks the phase from age and runs each one-shot
 * act once, guarded by boolean flags. Those acts set the shared flash, blades and cut arrays that
 * the render methods read. The phase ticks are scaled from a 46-tick reference to the real
 * duration. Tick motes and drawn blades both come from bladePoint, so they line up.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * FIRST IMPRESSION - both scythe arms swing across the target, freeze it, then
 * cut it along two crossing lines. Timings are beat-scaled to the duration.
 */
final class FirstImpressionFx extends AbstractMoveFx {

    // palette: dark chitin, bright edge, cold freeze, dust
    private static final int CHITIN = 0xFF5B2E8C, CHITIN_DARK = 0xFF2A1140, EDGE = 0xFFFFFFFF;
    private static final int COLD = 0xFF7FD8FF, PALE = 0xFFE6D8FF, DUST = 0xFF6A5F50;

    /**
     * Reference duration that the tick constants below are written for; beat() rescales them.
     */
    private static final int NOMINAL = 46;
    private static final int SWING_TICKS = 16, CROSS_TICK = 14, LAND_TICK = 16, FREEZE_TICK = 22, THAW_TICK = 32;
    private static final int STREAK_TICKS = 8, STREAK_POINTS = 7;
    private static final double STREAK_REACH = 6.0, SWING_ARC = 2.55, BLADE_CURVE = 0.85;
    private static final int BLADE_SEGS = 6;
    private static final float BLADE_GIRTH = 0.13f, SHEET_LAG = 2.0f;
    private static final int PLANE_SPANS = 6;
    private static final float PLANE_DEPTH = 0.85f;
    private static final int CORD_SIDES = 8;
    /**
     * Cut angles are 0.8 and PI - 0.8, mirrored about PI/2, so the two cuts cross as an X;
     * X_STAGGER shifts each cut sideways by a share of the victim's height.
     */
    private static final double X_SPLIT = 0.8, X_STAGGER = 0.10, BLADE_FLOOR = 0.2;

    private final Entity user;
    /**
     * Captured once from the target box's bottom and used as the floor by above() and by the blade
     * clearance maths.
     */
    private final double fieldY;
    private final int swingTicks, crossTick, landTick, freezeTick, thawTick;

    /**
     * Stay null until placeCuts runs, and every cut-drawing path checks cutOffset[0] first;
     * offsets are kept relative to targetCenter and re-added in cutAt.
     */
    private final Vec3[] cutOffset = new Vec3[2], cutAlong = new Vec3[2];
    private Vec3 streakFrom;
    /**
     * Set to 1 at the cross and multiplied by 0.82 every tick, so it reaches 0.04 or less after 17
     * ticks, which ends the contact flare and the bright cut colour.
     */
    private float flash;
    /**
     * Visibility of the blades: 1 until the thaw, then it loses 0.055 per tick. It drops to 0.03
     * or less after 18 ticks, and blade drawing then stops.
     */
    private float blades = 1f;
    private boolean opened, crossed, landed, frozen, thawed;

    FirstImpressionFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int duration) {
        super(source, target, targetFallback, scale, duration);
        this.user = user;
        this.fieldY = targetBox.minY;
        // Worked example, duration 23: swing 8, cross 7, land 8, freeze 11, thaw 16.
        this.swingTicks = Math.max(4, beat(SWING_TICKS));
        // Keeps the cross at least one tick before the swing ends and no earlier than tick 2.
        this.crossTick = Math.max(2, Math.min(swingTicks - 1, beat(CROSS_TICK)));
        // The following clamps keep the order cross < land, freeze at least 2 ticks after land and
        // thaw at least 4 after freeze, however short the duration is. For duration 5 this gives
        // swing 4, cross 2, land 3, freeze 5, thaw 9.
        this.landTick = Math.max(crossTick + 1, beat(LAND_TICK));
        this.freezeTick = Math.max(landTick + 2, beat(FREEZE_TICK));
        this.thawTick = Math.max(freezeTick + 4, beat(THAW_TICK));
    }

    private int beat(int nominal) {
        // Rounds nominal * duration / 46 and never returns less than 1; for example beat(16) with
        // duration 23 gives 8.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The user's drawn bounds, or a box around the source once the user is gone. */
    private AABB body() {
        // Fallback box is 1 block wide, reaching 1 below and 0.5 above the source.
        return (user == null || user.isRemoved()) ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /** The opponent's drawn bounds, or the stored target box. */
    private AABB victim() {
        Entity e = targetEntity();
        return e != null ? drawnBox(e) : targetBox;
    }

    private Vec3 above(Vec3 p) {
        // Lifts any point lying below 0.12 over the floor up to that height, so effects do not
        // sink into the ground.
        return p.y >= fieldY + 0.12 ? p : new Vec3(p.x, fieldY + 0.12, p.z);
    }

    /** Shoulder height, derived from the body's current shape. */
    private double shoulderY() {
        AABB box = body();
        // Example: a 2-tall box centred at y 1 gives a shoulder at 1.44.
        return box.getCenter().y + box.getYsize() * 0.22;
    }

    private Vec3 shoulder(int side) {
        AABB box = body();
        // Pushed forward by 30% of the body width along dir, then out to the given side (+1 or -1)
        // by half the width plus a little blade length.
        return new Vec3(box.getCenter().x, shoulderY(), box.getCenter().z)
                .add(dir.scale(box.getXsize() * 0.30))
                .add(aroundAim(0).scale(side * (box.getXsize() * 0.52 + bladeLength() * 0.13f)));
    }

    /** Blade length from the body's own height, capped by the clearance above the floor. */
    private float bladeLength() {
        float want = (float) Math.max(1.1, body().getYsize() * 0.62);
        float room = (float) (shoulderY() - (fieldY + BLADE_FLOOR));
        // Example: body 1.8 tall standing on the floor gives shoulderY 1.296, want 1.116 and room
        // 1.096. Room * 1.05 is 1.1508, so the length is 1.116. The result never drops below 0.8.
        return Math.max(0.8f, Math.min(want, room * 1.05f));
    }

    /** Fraction of the swing arc that stays above the floor (1 = full). */
    private float sweepCeiling() {
        double room = shoulderY() - (fieldY + BLADE_FLOOR);
        // Ratio of clearance to blade length, clamped to 0.25..1. With the numbers above, 1.096 /
        // 1.116 gives about 0.98, so a short clearance shortens the sweep rather than letting the
        // blade cut through the floor.
        return (float) Math.max(0.25, Math.min(1.0, room / Math.max(0.1, bladeLength())));
    }

    private float swing(float t) {
        float k = Math.max(0, Math.min(1, t / swingTicks));
        // Sine ease-out from 0 to the ceiling over swingTicks; after that it holds at the ceiling.
        return (float) Math.sin(k * Math.PI * 0.5) * sweepCeiling();
    }

    private double bladeAngle(int side, float t) {
        // Start angles for the two sides mirror about PI/2. Side +1 then turns by -2.55 * swing
        // and side -1 by +2.55 * swing, so the two blades cross.
        double start = Math.PI * 0.5 - side * 0.35;
        return start - side * SWING_ARC * swing(t);
    }

    private Vec3 bladePoint(int side, float t, double f) {
        // f runs from 0 at the shoulder to 1 at the tip; the angle bends further with f, which
        // curves the blade like a scythe.
        double a = bladeAngle(side, t) - side * BLADE_CURVE * f;
        return shoulder(side).add(aroundAim(a).scale(bladeLength() * f));
    }

    private Vec3 cutAt(int i) {
        return above(targetCenter.add(cutOffset[i]));
    }

    private float bodyDepth() {
        return (float) Math.max(0.6, victim().getSize() * PLANE_DEPTH);
    }

    @Override
    protected void onTick() {
        flash *= 0.82f;
        // During the freeze window the early return stops every act, so the blades and motes
        // pause; flash still decays above it.
        if (age >= freezeTick && age < thawTick) {
            if (!frozen) {
                frozen = true;
                sound(body().getCenter(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.4f, 1.9f);
            }
            return;
        }
        // Swing runs on every tick up to swingTicks. Cross and land fire once each through their
        // flags. Cooling runs on every tick from the thaw onward.
        if (age <= swingTicks) swingAct();
        if (age >= crossTick && !crossed) crossAct();
        if (age >= landTick && !landed) landAct();
        if (age >= thawTick) coolAct();
    }

    /** On a miss, re-place the cuts just in front of the impact point. */
    @Override
    protected void onMissed() {
        // Before the cross, crossAct will place the cuts itself from the impact point.
        if (!crossed) return;
        placeCuts(impactPoint.subtract(dir.scale(0.05)));
    }

    /** Places the two cut stations at a contact point (or just in front of a miss). */
    private void placeCuts(Vec3 at) {
        // Example: a victim 2 tall gives a stagger of 0.2, so the two cuts sit 0.2 apart on
        // opposite sides of the contact point.
        double stagger = victim().getYsize() * X_STAGGER;
        for (int i = 0; i < 2; i++) {
            double ang = i == 0 ? X_SPLIT : Math.PI - X_SPLIT;
            cutAlong[i] = aroundAim(ang);
            cutOffset[i] = at.subtract(targetCenter)
                    .add(aroundAim(ang + Math.PI / 2).scale(stagger));
        }
    }

    private void swingAct() {
        if (!opened) {
            opened = true;
            AABB box = body();
            // Streak starts behind the body along -dir, at least 3 blocks back or 6 times the
            // box's average size, and is fixed for the rest of the effect.
            streakFrom = above(box.getCenter().subtract(dir.scale(Math.max(3.0, box.getSize() * STREAK_REACH))));
            thrustSelf(0f);
            sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.65f);
            sound(box.getCenter(), SoundEvents.BREEZE_SHOOT, 0.9f, 1.8f);
            sound(box.getCenter(), SoundEvents.PHANTOM_SWOOP, 0.85f, 1.7f);
            traumaNear(0.18f, 26);
        }
        // Tip motes are only made for drawn blades; with hands the blades are not drawn here.
        if (!hasHands()) for (int side = -1; side <= 1; side += 2) {
            Vec3 tip = bladePoint(side, age, 1);
            mote(tip.add(jitter(0.1)), aroundAim(bladeAngle(side, age)).scale(-0.1).add(jitter(0.03)),
                    7 + rnd.nextInt(4), 0.055f * scale, EDGE, COLD, 0f, 0.95f);
        }
        // Scrape sound on every third tick of the swing.
        if (age % 3 == 0) sound(body().getCenter(), SoundEvents.AXE_SCRAPE, 0.35f, 1.6f + rnd.nextFloat() * 0.3f);
    }

    private void crossAct() {
        crossed = true;
        flash = 1f;
        strikeTarget(1.6f, React.SPIN);
        traumaNear(0.58f, 34);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.85f);
        sound(impactPoint, SoundEvents.NETHERITE_BLOCK_BREAK, 0.85f, 1.15f);
        sound(impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 0.85f, 1.35f);
        sound(impactPoint, SoundEvents.AXE_SCRAPE, 0.7f, 0.6f);

        // Cuts sit 0.05 in front of the impact point along dir.
        placeCuts(impactPoint.subtract(dir.scale(0.05)));

        // burst of sparks from the target's body
        for (int i = 0; i < 32; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(0.35)).add(jitter(0.4));
            // Falls back to dir when the random sum is near zero length, so every spark still gets
            // a unit direction.
            out = out.lengthSqr() < 1e-6 ? dir : out.normalize();
            mote(above(onTargetBody()), out.scale(0.22 + rnd.nextDouble() * 0.36).add(0, 0.12, 0),
                    13 + rnd.nextInt(10), 0.07f * scale,
                    rnd.nextBoolean() ? EDGE : PALE, COLD, 0.026f, 0.95f);
        }
    }

    private void landAct() {
        landed = true;
        stompSelf(0f);
        sound(body().getCenter(), SoundEvents.GENERIC_BIG_FALL, 0.65f, 0.95f);
        sound(body().getCenter(), SoundEvents.SAND_STEP, 0.55f, 0.6f);
        traumaNear(0.22f, 22);
        AABB box = body();
        // Feet sit at whichever is higher, the floor or the body's bottom, plus 0.05.
        Vec3 feet = new Vec3(box.getCenter().x, Math.max(fieldY, box.minY) + 0.05, box.getCenter().z);
        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            puff(feet.add(out.scale(box.getXsize() * rnd.nextDouble())),
                    out.scale(0.07 + rnd.nextDouble() * 0.05).add(dir.scale(0.04)).add(0, 0.035, 0),
                    22 + rnd.nextInt(10), 0.30f, 0.045f, DUST, 0.28f);
        }
    }

    /** After the thaw: the blades fade out and, unless the strike missed, the cuts shed motes. */
    private void coolAct() {
        if (!thawed) {
            thawed = true;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.55f);
        }
        // Clamped at 0 so repeated ticks after the fade cannot turn it negative.
        blades = Math.max(0, blades - 0.055f);
        // A miss or cuts that were never placed stop only the cut motes; the blades still fade.
        if (missed || cutOffset[0] == null) return;
        if (age % 3 == 0) {
            Vec3 at = cutAt(rnd.nextInt(2));
            mote(at.add(jitter(0.28)), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                    13, 0.045f * scale, COLD, PALE, -0.003f, 0.96f);
        }
        if (age % 6 == 0) sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f, 1.35f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draws nothing once the fade is nearly gone; the draw order is the layering order of the
        // passes.
        if (fade <= 0.03f) return;
        drawStreak(buffer, cam, camLeft, camUp, t);
        drawEdges(buffer, cam, camLeft, camUp, t);
        drawSheets(buffer, cam, t);
        drawHold(buffer, cam, camLeft, camUp);
        drawCuts(buffer, cam, camLeft, camUp, t);
        drawScissor(buffer, cam, t);
    }

    /** While the enemy is frozen, the blades hang in the air over him. */
    private void drawHold(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (age < freezeTick || age >= thawTick || blades <= 0.03f) return;
        if (hasHands()) return;
        // Both tips are taken at the fully swung pose, so the band links the frozen blade tips.
        Vec3[] pts = new Vec3[]{ bladePoint(1, swingTicks, 1), bladePoint(-1, swingTicks, 1) };
        float w = bladeLength() * 0.04f;
        float a = 0.6f * blades * fade;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w, COLD, PALE, a, a);
    }

    private void drawStreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (streakFrom == null) return;
        // Streak lasts a fixed 8 ticks whatever the duration.
        float k = t / STREAK_TICKS;
        if (k >= 1) return;
        // Quadratic fade; at t 4, k is 0.5 and alpha is a quarter of fade.
        float a = (1 - k) * (1 - k) * fade;
        Vec3 to = above(body().getCenter());
        Vec3[] pts = new Vec3[STREAK_POINTS];
        for (int i = 0; i < STREAK_POINTS; i++) {
            double f = i / (double) (STREAK_POINTS - 1);
            // The side wave is zero at both ends: sin is 0 at f 0 and (1 - f) is 0 at f 1.
            double wave = Math.sin(f * 3.2) * 0.22 * (1 - f);
            pts[i] = above(streakFrom.lerp(to, f).add(aroundAim(Math.PI / 2).scale(wave)));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.06f * scale,
                (float) Math.max(0.45, body().getXsize() * 0.55), PALE, COLD, 0f, 0.55f * a);
    }

    private void drawEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (blades <= 0.03f) return;
        // Clamping t to swingTicks holds the blades at their end pose after the swing.
        float held = Math.min(t, swingTicks);
        float a = blades * fade;
        if (hasHands()) {
            float w = (float) Math.max(0.05, body().getSize() * 0.06);
            edgeFlow(buffer, cam, camLeft, camUp, 1, 260, w, PALE, EDGE, 0.95f * a);
            edgeFlow(buffer, cam, camLeft, camUp, -1, 260, w, PALE, EDGE, 0.95f * a);
            return;
        }
        for (int side = -1; side <= 1; side += 2) {
            Vec3[] pts = new Vec3[BLADE_SEGS + 1];
            for (int i = 0; i <= BLADE_SEGS; i++) pts[i] = bladePoint(side, held, i / (double) BLADE_SEGS);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, bladeLength() * 0.11f,
                    bladeLength() * 0.02f, PALE, EDGE, 0.45f * a, 0.95f * a);
            Vec3 tip = pts[BLADE_SEGS];
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                    bladeLength() * 0.26f, bladeLength() * 0.05f, 4, COLD, EDGE, 0.55f * a, side * 0.4f);
        }
    }

    /** Slash sheets between the blade's current and slightly earlier position. */
    private void drawSheets(VertexConsumer buffer, Vec3 cam, float t) {
        // Sheets show only during the swing plus one tick, and not while the effect is dying.
        if (t > swingTicks + 1 || dying) return;
        if (hasHands()) return;
        float now = Math.min(t, swingTicks);
        float then = Math.max(0, now - SHEET_LAG);
        // At the very start now and then coincide, which would give a zero-area sheet.
        if (now - then < 0.1f) return;
        float a = 0.5f * fade;
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < PLANE_SPANS; i++) {
                double f0 = i / (double) PLANE_SPANS, f1 = (i + 1) / (double) PLANE_SPANS;
                Vec3 n0 = bladePoint(side, now, f0), n1 = bladePoint(side, now, f1);
                Vec3 t0 = bladePoint(side, then, f0), t1 = bladePoint(side, then, f1);
                // Alpha rises from root to tip on the leading edge; the lagged edge is drawn at
                // alpha 0, so each sheet fades backward.
                float a0 = a * (float) f0, a1 = a * (float) f1;
                FxGeometry.quadShaded(buffer, cam,
                        n0.x, n0.y, n0.z, EDGE, a0, n1.x, n1.y, n1.z, EDGE, a1,
                        t1.x, t1.y, t1.z, CHITIN, 0f, t0.x, t0.y, t0.z, CHITIN, 0f);
            }
        }
    }

    /** The cuts: bright slashes on contact, then the freeze-glowing split line. */
    private void drawCuts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!crossed || cutOffset[0] == null) return;
        // The flash drives the cuts while it lasts, then coolGlow takes over.
        float live = flash > 0.04f ? flash : coolGlow(t);
        if (live <= 0.02f) return;
        float halfLen = (float) Math.max(0.9, victim().getYsize() * 0.62);
        float depth = bodyDepth();
        for (int i = 0; i < 2; i++) {
            Vec3 at = cutAt(i);
            Vec3 along = cutAlong[i];
            // White while the flash lasts, cold blue afterwards.
            int face = flash > 0.04f ? EDGE : COLD;
            plane(buffer, cam, at, along, depth * (0.6f + 0.4f * live),
                    halfLen * (1f + 0.25f * flash), face, 0.55f * live * fade);
            FxGeometry.cylinder(buffer, cam, at.subtract(along.scale(halfLen)), at.add(along.scale(halfLen)),
                    0.045f * scale * (0.6f + live), 0.045f * scale * (0.6f + live),
                    CORD_SIDES, face, PALE, 0.85f * live * fade, 0.45f * live * fade);
        }
    }

    private float coolGlow(float t) {
        // Until the thaw the cuts keep a steady 0.22 glow.
        if (!thawed) return 0.22f;   // dim steady glow until the thaw
        float span = Math.max(1, duration - thawTick);
        float k = (t - thawTick) / span;
        // A sine hump over the ticks from thaw to the end. For duration 46 the thaw is at 32 and
        // the span is 14, so t 39 gives the peak of 0.85. The max with 0 covers render times
        // before thawTick.
        return Math.max(0f, 0.85f * (float) Math.sin(Math.min(1f, k) * Math.PI));
    }

    /** Cut plane that fades out toward both ends of the cut. */
    private void plane(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 along, float depth, float halfLen,
                       int color, float alpha) {
        Vec3 d = dir.scale(depth);
        for (int i = 0; i < PLANE_SPANS; i++) {
            double k0 = -1 + 2 * i / (double) PLANE_SPANS, k1 = -1 + 2 * (i + 1) / (double) PLANE_SPANS;
            // Cosine weights give alpha 0 at both ends of the cut and full alpha at its middle.
            float a0 = alpha * (float) Math.cos(k0 * Math.PI / 2), a1 = alpha * (float) Math.cos(k1 * Math.PI / 2);
            Vec3 p0 = above(at.add(along.scale(halfLen * k0))), p1 = above(at.add(along.scale(halfLen * k1)));
            // The side at -dir * depth is drawn transparent and the side at +dir * depth at full
            // alpha, so the plane fades along dir too.
            FxGeometry.quadShaded(buffer, cam,
                    p0.x - d.x, p0.y - d.y, p0.z - d.z, color, 0f, p1.x - d.x, p1.y - d.y, p1.z - d.z, color, 0f,
                    p1.x + d.x, p1.y + d.y, p1.z + d.z, color, a1, p0.x + d.x, p0.y + d.y, p0.z + d.z, color, a0);
        }
    }

    /** On contact the cuts flare: shards along each cut and a band where they meet. */
    private void drawScissor(VertexConsumer buffer, Vec3 cam, float t) {
        if (flash <= 0.04f || cutOffset[0] == null) return;
        // Open grows as the flash decays, so the shards lengthen as they thin. For average size 1,
        // flash 1 gives reach 1.0, from the 1.0 floor, and flash 0.5 gives 1.3.
        float open = 1f - flash;
        float reach = (float) Math.max(1.0, victim().getSize() * (0.6 + open * 1.4));
        for (int i = 0; i < 2; i++) {
            Vec3 at = cutAt(i), along = cutAlong[i];
            FxGeometry.shard(buffer, cam, at, above(at.add(along.scale(reach))), 0.10f * scale * flash, PALE, EDGE, 0.8f * flash * fade);
            FxGeometry.shard(buffer, cam, at, above(at.subtract(along.scale(reach))), 0.10f * scale * flash, PALE, EDGE, 0.8f * flash * fade);
        }
        // Band sits halfway between the two cut centres, where they cross.
        FxGeometry.sphereBand(buffer, cam, cutAt(0).lerp(cutAt(1), 0.5), dir, (float) victim().getXsize() * 0.22f,
                -1.2f, 1.2f, 2, 10, EDGE, PALE, 0.9f * flash * fade, 0.5f * flash * fade);
    }

    /** Dark blade bodies and shoulder bands. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (blades <= 0.03f || fade <= 0.03f) return;
        if (hasHands()) return;
        float held = Math.min(t, swingTicks);
        float a = 0.92f * blades * fade;
        float girth = bladeLength() * BLADE_GIRTH;
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < BLADE_SEGS; i++) {
                double f0 = i / (double) BLADE_SEGS, f1 = (i + 1) / (double) BLADE_SEGS;
                Vec3 p0 = bladePoint(side, held, f0), p1 = bladePoint(side, held, f1);
                // Segments taper from full girth at the root to 25% toward the tip, never under
                // 0.02 wide.
                float w = girth * (1f - (float) f0 * 0.75f);
                FxGeometry.shard(fog, cam, p0, p1, Math.max(0.02f, w),
                        FxGeometry.lerpColor(CHITIN_DARK, CHITIN, (float) f0), CHITIN, a);
            }
            FxGeometry.sphereBand(fog, cam, shoulder(side), dir, girth * 1.2f,
                    -1.2f, 1.2f, 2, 10, CHITIN_DARK, CHITIN, a, a * 0.8f);
        }
    }
}
