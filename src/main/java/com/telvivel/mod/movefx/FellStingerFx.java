/*
 * Plays a timed stinging-strike effect from a caster into a target. After a lead tick the caster
 * loads with rising heat, drives forward, stings once, grows veins across the victim with venom
 * dripping down, and finally pulls strands from the wound back to the caster. The constructor
 * fixes the phase boundaries once, and onTick compares age against them. The flags loaded,
 * driving, stung and taking mark phases already entered, so one-shot work runs only once. Offsets
 * are kept relative to the target centre or the caster origin, so the effect follows moving
 * entities, and the two render passes read the state the tick phases leave behind.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FellStingerFx extends AbstractMoveFx {
    private static final int VENOM = 0xFFA6FF4E;
    private static final int VENOM_DEEP = 0xFF16B85C;
    private static final int SEAM = 0xFFCBF58A;
    private static final int PALE = 0xFFF2FFE6;
    private static final int HIDE_DARK = 0xFF13301A;
    private static final int OOZE = 0xFF2E3A20;
    private static final int CHAFF = 0xFF3B4032;

    /**
     * Phase marks are written for a 40-tick timeline and rescaled to the real duration through
     * beat.
     */
    private static final int NOMINAL = 40;
    private static final int LOAD_NOMINAL = 10;
    private static final int STING_NOMINAL = 20;
    private static final int SPREAD_NOMINAL = 30;

    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    /**
     * Fraction of the gesture at which contact lands; it also sets the sting tick's lower bound
     * and divides the punch gesture length.
     */
    private static final float PUNCH_CONTACT = 0.46f;
    /**
     * Tick on which the load phase starts and the punch gesture is scheduled.
     */
    private static final int LEAD = 1;

    private static final int VEINS = 6;
    private static final int VEIN_POINTS = 6;
    /**
     * Each vein point is pulled back along the entry axis by len * VEIN_WRAP * k², so the tip
     * curls back by 34% of the vein length.
     */
    private static final double VEIN_WRAP = 0.34;
    /**
     * Ticks a vein takes to grow from two points to all six; SOCKET_TICKS is the flash ring's
     * lifetime.
     */
    private static final float VEIN_CRAWL = 9f;
    private static final float SOCKET_TICKS = 11f;
    private static final int SOCKET_SIDES = 14;
    private static final int STRANDS = 9;
    private static final int STRAND_HISTORY = 6;
    private static final double STRAND_STEP = 0.34;

    private static final double FLOOR_LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Offsets in off are relative to targetCenter; order delays each vein's start by 0.8 tick in
     * both render passes.
     */
    private static final class Vein {
        Vec3[] off;
        float width;
        int order;
    }

    /**
     * at is the world position; homeOff is the goal's offset from the caster origin; path holds
     * positions newest first, trimmed to STRAND_HISTORY.
     */
    private static final class Strand {
        Vec3 at;
        Vec3 homeOff;
        final Deque<Vec3> path = new ArrayDeque<>();
    }

    private final Entity user;
    private final int loadEnd;
    private final int stingTick;
    private final int spreadEnd;
    private final float veinLife;
    private final List<Vein> veins = new ArrayList<>();
    private final List<Strand> strands = new ArrayList<>();

    private float heat;
    private boolean loaded;
    private boolean driving;
    private boolean stung;
    private boolean taking;
    private int stingAt = -1;
    private Vec3 entryOff;
    private Vec3 entryAxis = new Vec3(1, 0, 0);
    private double veinHalf;
    private Vec3 dripAt;

    /**
     * Refreshed at the top of each tick. While they are still zero or null, reach() and body()
     * measure on demand instead.
     */
    private double reachNow;
    private AABB bodyNow;

    /**
     * With duration 40, stingTick = max(round(18.4) = 18, min(round(24.8) = 25, beat(20) = 20)) =
     * 20, and loadEnd = max(2, min(18, 10)) = 10. spreadEnd = min(38, max(26, 30)) = 30 and
     * veinLife = max(10, 20) = 20. With duration 20 the values are stingTick 10, loadEnd 5,
     * spreadEnd 16 and veinLife 10.
     */
    FellStingerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.contactMove();
        stingTick = Math.max(Math.round(duration * PUNCH_CONTACT),
                Math.min(Math.round(duration * CONTACT_MAX), beat(STING_NOMINAL)));
        loadEnd = Math.max(2, Math.min(stingTick - 2, beat(LOAD_NOMINAL)));
        spreadEnd = Math.min(duration - 2, Math.max(stingTick + 6, beat(SPREAD_NOMINAL)));
        veinLife = Math.max(10f, duration - stingTick);
    }

    /**
     * Scales nominal ticks by duration/40, never below 1; the float cast keeps fractions before
     * rounding, e.g. nominal 10 at duration 20 gives 5.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /**
     * Returns a direction around axis at the given angle in the plane across it. When axis is
     * nearly vertical, axis × UP collapses, so the x axis stands in as the side vector.
     */
    private static Vec3 perp(Vec3 axis, double angle) {
        Vec3 side = axis.cross(UP);
        if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(1, 0, 0);
        }
        side = side.normalize();
        Vec3 up = side.cross(axis).normalize();
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    /**
     * With no live caster, a box about one block wide, hanging mostly below source, stands in for
     * the caster's body.
     */
    private AABB hitbox() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /**
     * The posed box is preferred; the drawn or fallback hitbox is used only when posedUserBox
     * returns null.
     */
    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    private AABB body() {
        return bodyNow != null ? bodyNow : measureBody();
    }

    /**
     * Caster size is the box's longest side; a degenerate box yields 1.0 so later scales never
     * collapse to zero.
     */
    private double measureReach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        return longest > 1.0E-3 ? longest : 1.0;
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    /**
     * After a miss the posed box is ignored and the plain targetBox gives the span.
     */
    private double victimSpan() {
        AABB posed = missed ? null : posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    /**
     * Vein length is capped by both sizes, e.g. reach 2.0 and victim span 1.8 give min(0.8, 0.9) =
     * 0.8.
     */
    private double veinReach() {
        return Math.min(reach() * 0.40, victimSpan() * 0.50);
    }

    /**
     * Hand anchor sits 44% of the box width ahead along dir and slightly above centre, then passes
     * through mainHand.
     */
    private Vec3 lead() {
        AABB box = body();
        Vec3 chest = box.getCenter().add(dir.scale(box.getXsize() * 0.44))
                .add(0, box.getYsize() * 0.04, 0);
        return mainHand(chest);
    }

    private Vec3 casterOrigin() {
        return user != null && !user.isRemoved() ? user.position() : source;
    }

    /**
     * Grounded when the feet are within max(0.5, 35% of height) of the surface below; for a
     * 1.8-tall victim that allowance is 0.63.
     */
    private boolean victimGrounded() {
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        return targetBox.minY - floor <= Math.max(0.5, targetBox.getYsize() * 0.35);
    }

    @Override
    protected void onTick() {
        bodyNow = measureBody();
        reachNow = measureReach();

        if (age == LEAD) {
            loadAct();
        }
        if (age > LEAD && age <= loadEnd) {
            heat = Math.min(0.55f, heat + 0.55f / Math.max(2, loadEnd));
            if (age % 2 == 0) {
                mote(onCasterBody(), new Vec3(0, 0.035, 0).add(jitter(0.014)),
                        12, 0.03f * scale, VENOM_DEEP, SEAM, -0.002f, 0.95f);
            }
        }
        if (age > loadEnd && age < stingTick) {
            driveAct();
        }
        // The stung flag keeps this one-shot even though the age test stays true afterwards.
        if (age >= stingTick && !stung) {
            stingAct();
        }
        // stingAt equals the sting tick, so spreading starts the tick after the sting.
        if (stung && age > stingAt) {
            spreadAct();
        }
        if (stung && age >= spreadEnd) {
            takeAct();
        }
    }

    private void loadAct() {
        loaded = true;
        heat = 0.10f;
        sound(hitbox().getCenter(), SoundEvents.HONEY_BLOCK_SLIDE, 0.4f, 1.6f);
        sound(hitbox().getCenter(), SoundEvents.SLIME_SQUISH, 0.45f, 0.65f);
        if (user != null) {
            // Gesture length (stingTick − LEAD) / PUNCH_CONTACT places contact on the sting tick:
            // for stingTick 20, 19 / 0.46 rounds to 41, and 46% of 41 is about 19 ticks after
            // LEAD.
            RigGestures.punch(user.getId(), LEAD, Math.round((stingTick - LEAD) / PUNCH_CONTACT), targetId());
        }
    }

    private void driveAct() {
        // Heat gains 0.5 across the drive window (0.05 a tick for loadEnd 10 and stingTick 20),
        // lifting it from about 0.55 toward the 1.0 cap.
        heat = Math.min(1.0f, heat + 0.5f / Math.max(2, stingTick - loadEnd));
        if (!driving) {
            driving = true;
            sound(hitbox().getCenter(), SoundEvents.MACE_SMASH_AIR, 0.5f, 1.7f);
        }
        Vec3 at = lead();
        // Two motes a tick appear just behind the hand anchor and drift backward against dir.
        for (int i = 0; i < 2; i++) {
            mote(at.subtract(dir.scale(reach() * (0.03 + rnd.nextDouble() * 0.09)))
                            .add(jitter(reach() * 0.035)),
                    dir.scale(-0.05).add(jitter(0.016)),
                    7, 0.032f * scale, VENOM, PALE, 0.005f, 0.94f);
        }
    }

    /**
     * Zeroing heat and setting stung ends drawDrive; copying dir into entryAxis freezes the vein
     * layout; the ground drip exists only on a hit against a grounded victim.
     */
    private void stingAct() {
        stung = true;
        stingAt = age;
        heat = 0;
        entryAxis = dir;
        dripAt = missed || !victimGrounded() ? null : groundAt(targetCenter.x, targetCenter.z);

        double run = veinReach();
        veinHalf = run;
        veins.clear();

        if (!missed) {
            entryOff = impactPoint.subtract(targetCenter);
            double lean = rnd.nextDouble() * Math.PI * 2.0;
            for (int i = 0; i < VEINS; i++) {
                // Veins spread evenly every 60° from a random lean, each nudged by up to ±0.25
                // rad.
                double a = lean + i * (Math.PI * 2.0 / VEINS) + (rnd.nextDouble() - 0.5) * 0.5;
                Vec3 out = perp(entryAxis, a);
                Vec3 bend = perp(entryAxis, a + Math.PI / 2.0);
                Vein v = new Vein();
                v.off = new Vec3[VEIN_POINTS];
                // Each vein runs 65–100% of run; kink bows it sideways by up to ±15% of its
                // length, peaking mid-vein through sin(kπ).
                double len = run * (0.65 + rnd.nextDouble() * 0.35);
                double kink = (rnd.nextDouble() - 0.5) * 0.30;
                for (int p = 0; p < VEIN_POINTS; p++) {
                    // k runs from 0 to 1 along the vein, so point 0 is the impact point itself.
                    double k = p / (double) (VEIN_POINTS - 1);
                    Vec3 on = impactPoint.add(out.scale(len * k))
                            .add(bend.scale(len * kink * Math.sin(k * Math.PI)))
                            .subtract(entryAxis.scale(len * VEIN_WRAP * k * k));
                    v.off[p] = on.subtract(targetCenter);
                }
                // Width is 5.5–8% of run, so thickness tracks vein length.
                v.width = (float) (run * (0.055 + 0.025 * rnd.nextDouble()));
                v.order = i;
                veins.add(v);
            }
        } else {
            // A null entry offset turns off the socket, the hole and the whole take phase after a
            // miss.
            entryOff = null;
        }

        strikeTarget(0.95f, AbstractMoveFx.React.CRUMPLE);
        traumaNear(0.32f, 26.0);
        Vec3 at = impactPoint;
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 1.45f);
        sound(at, SoundEvents.WOOL_BREAK, 0.5f, 0.7f);
        sound(at, SoundEvents.SPLASH_POTION_BREAK, 0.55f, 1.35f);

        // Spray directions point outward around the axis, tilted back against the strike by 0.40
        // and then pushed upward.
        for (int i = 0; i < 18; i++) {
            Vec3 spray = perp(entryAxis, rnd.nextDouble() * Math.PI * 2.0)
                    .add(entryAxis.scale(-0.40)).add(jitter(0.25)).normalize();
            mote(at.add(jitter(run * 0.16)), spray.scale(0.10 + rnd.nextDouble() * 0.20).add(0, 0.09, 0),
                    16 + rnd.nextInt(10), 0.045f * scale,
                    rnd.nextBoolean() ? PALE : VENOM, VENOM_DEEP, 0.028f, 0.94f);
        }
        for (int i = 0; i < 6; i++) {
            puff(at.add(jitter(run * 0.5)),
                    entryAxis.scale(-0.035).add(jitter(0.018)).add(0, 0.018, 0),
                    20 + rnd.nextInt(10), 0.18f, 0.03f, OOZE, 0.30f, 0.0016f, 0.94f);
        }
        // Six dust puffs land on the ground in a ring 12–38% of caster reach around the drip
        // point.
        if (dripAt != null) {
            for (int i = 0; i < 6; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 on = dripAt.add(flat.scale(reach() * (0.12 + rnd.nextDouble() * 0.26)));
                puff(groundAt(on.x, on.z).add(0, 0.05, 0).add(jitter(0.08)),
                        flat.scale(0.03 + rnd.nextDouble() * 0.025).add(0, 0.02, 0),
                        22 + rnd.nextInt(10), 0.17f, 0.028f, CHAFF, 0.22f, 0.0018f, 0.94f);
            }
        }
    }

    /**
     * Every second tick a drop falls from a random vein point other than the impact point (p
     * starts at 1); every fourth tick one falls from the target body.
     */
    private void spreadAct() {
        if (veins.isEmpty()) {
            return;
        }
        if (age % 2 == 0) {
            Vein v = veins.get(rnd.nextInt(veins.size()));
            int p = 1 + rnd.nextInt(VEIN_POINTS - 1);
            Vec3 on = targetCenter.add(v.off[p]);
            mote(on.add(jitter(veinHalf * 0.06)), new Vec3(0, -0.016, 0).add(jitter(0.010)),
                    15, 0.026f * scale, VENOM, SEAM, 0.014f, 0.95f);
        }
        if (age % 4 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.020, 0).add(jitter(0.010)),
                    18, 0.024f * scale, VENOM_DEEP, OOZE, 0.016f, 0.96f);
        }
    }

    /**
     * On the first call, STRANDS strands spawn near the wound, each with a random home on the
     * caster body. Every tick each strand steps 0.34 toward its home; within 0.4 of it (squared
     * 0.16) the strand flashes there and restarts at the wound.
     */
    private void takeAct() {
        if (entryOff == null) {
            return;
        }
        Vec3 entry = targetCenter.add(entryOff);
        Vec3 origin = casterOrigin();

        if (!taking) {
            taking = true;
            sound(entry, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.55f, 0.7f);
            for (int i = 0; i < STRANDS; i++) {
                Strand th = new Strand();
                th.at = entry.add(jitter(veinHalf * 0.4));
                th.homeOff = onCasterBody().subtract(origin);
                th.path.addFirst(th.at);
                strands.add(th);
            }
        }

        for (Strand th : strands) {
            Vec3 home = origin.add(th.homeOff);
            Vec3 to = home.subtract(th.at);
            if (to.lengthSqr() < 0.16) {
                // Strand reached the caster: flash there and restart it at the wound.
                mote(home, jitter(0.012), 10, 0.034f * scale, SEAM, PALE, -0.002f, 0.92f);
                th.at = entry.add(jitter(veinHalf * 0.4));
                th.homeOff = onCasterBody().subtract(origin);
                th.path.clear();
                th.path.addFirst(th.at);
                continue;
            }
            th.at = th.at.add(to.normalize().scale(STRAND_STEP)).add(jitter(0.024));
            th.path.addFirst(th.at);
            // Drops the oldest positions so each trail stays at most six points long.
            while (th.path.size() > STRAND_HISTORY) {
                th.path.removeLast();
            }
            mote(th.at, Vec3.ZERO, 4, 0.032f * scale, VENOM, SEAM, 0f, 0.90f);
        }
    }

    @Override
    protected void onMissed() {
        veins.clear();
        strands.clear();
        entryOff = null;
        dripAt = null;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f || !loaded) {
            return;
        }
        drawDrive(buffer, cam, camLeft, camUp);
        drawSocket(buffer, cam, t);
        drawVeins(buffer, cam, camLeft, camUp, t);
        drawStrands(buffer, cam, camLeft, camUp);
    }

    private void drawDrive(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // Shown only while charging. When edgeFlow returns false for direction 1, the flow is
        // drawn with direction −1; the width is 3.8% of caster reach.
        if (heat <= 0.05f || stung || dying) {
            return;
        }
        float a = heat * fade;
        float w = (float) (reach() * 0.038);
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 220, w, VENOM, PALE, 0.85f * a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 220, w, VENOM, PALE, 0.85f * a);
        }
    }

    /**
     * The flash lasts SOCKET_TICKS after the sting. The ring shrinks from 0.46 to 0.12 of veinHalf
     * plus 0.02, e.g. from 0.388 to 0.116 when veinHalf is 0.8.
     */
    private void drawSocket(VertexConsumer buffer, Vec3 cam, float t) {
        if (!stung || stingAt < 0 || entryOff == null) {
            return;
        }
        float since = t - stingAt;
        if (since < 0 || since >= SOCKET_TICKS) {
            return;
        }
        float k = since / SOCKET_TICKS;
        float a = (1f - k) * fade;
        double r = veinHalf;
        Vec3 at = targetCenter.add(entryOff);
        float ring = (float) (r * (0.46 - 0.34 * k) + 0.02);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, entryAxis,
                ring, (float) (r * 0.10 * (1f - k) + 0.008), VENOM, 0.60f * a, SOCKET_SIDES);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, entryAxis,
                ring * 0.55f, (float) (r * 0.04 * (1f - k) + 0.005), PALE, 0.70f * a, SOCKET_SIDES);
        // The disc is moved back along the entry axis by the ring radius, so it stands out from
        // the wound toward the strike's origin.
        Vec3 proud = at.subtract(entryAxis.scale(ring));
        FxGeometry.disc(buffer, cam, proud, entryAxis, ring * 0.7f, SOCKET_SIDES,
                PALE, VENOM_DEEP, 0.45f * a, 0f);
    }

    /**
     * Growth reveals points over VEIN_CRAWL ticks: 4.5 ticks in, grown is 0.5 and round(1 + 2.5)
     * gives 4 points. Alpha falls as 1 − k², and lift shifts the glow back along the entry axis so
     * it sits off the dark channels.
     */
    private void drawVeins(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (veins.isEmpty() || stingAt < 0) {
            return;
        }
        Vec3 lift = entryAxis.scale(-veinHalf * 0.06);
        for (Vein v : veins) {
            float since = t - stingAt - v.order * 0.8f;
            if (since < 0 || since >= veinLife) {
                continue;
            }
            float grown = clamp01(since / VEIN_CRAWL);
            int shown = Math.max(2, Math.round(1f + grown * (VEIN_POINTS - 1)));
            float k = clamp01(since / veinLife);
            float a = (1f - k * k) * fade;

            Vec3[] pts = new Vec3[shown];
            for (int i = 0; i < shown; i++) {
                pts[i] = targetCenter.add(v.off[i]).add(lift);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, v.width, v.width * 0.25f,
                    VENOM, VENOM_DEEP, 0.55f * a, 0.10f * a);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, v.width * 0.35f, v.width * 0.10f,
                    SEAM, PALE, 0.45f * a, 0.06f * a);
        }
    }

    /**
     * A ribbon needs at least two points, so freshly reset strands are skipped until their next
     * step.
     */
    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (strands.isEmpty() || dying) {
            return;
        }
        for (Strand th : strands) {
            if (th.path.size() < 2) {
                continue;
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, th.path.toArray(new Vec3[0]),
                    0.11f * scale, 0.03f * scale, SEAM, VENOM_DEEP, 0.50f * fade, 0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawHole(fog, cam, t);
        drawChannels(fog, cam, camLeft, camUp, t);
        drawDrip(fog, cam, t);
    }

    /**
     * The hole fades linearly over veinLife while its radius shrinks from 0.26 to 0.14 of veinHalf
     * plus 0.015.
     */
    private void drawHole(VertexConsumer fog, Vec3 cam, float t) {
        if (!stung || stingAt < 0 || entryOff == null) {
            return;
        }
        float since = t - stingAt;
        if (since < 0 || since >= veinLife) {
            return;
        }
        float k = clamp01(since / veinLife);
        float a = (1f - k) * 0.75f * fade;
        Vec3 at = targetCenter.add(entryOff);
        FxGeometry.disc(fog, cam, at, entryAxis, (float) (veinHalf * (0.26 - 0.12 * k) + 0.015),
                SOCKET_SIDES, HIDE_DARK, OOZE, a, 0f);
    }

    /**
     * Uses the same stagger and growth as drawVeins, with no lift and 1.5× the width, so a dark
     * rim shows around each glowing vein.
     */
    private void drawChannels(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (veins.isEmpty() || stingAt < 0) {
            return;
        }
        for (Vein v : veins) {
            float since = t - stingAt - v.order * 0.8f;
            if (since < 0 || since >= veinLife) {
                continue;
            }
            float grown = clamp01(since / VEIN_CRAWL);
            int shown = Math.max(2, Math.round(1f + grown * (VEIN_POINTS - 1)));
            float k = clamp01(since / veinLife);
            float a = (1f - k * k) * 0.55f * fade;
            Vec3[] pts = new Vec3[shown];
            for (int i = 0; i < shown; i++) {
                pts[i] = targetCenter.add(v.off[i]);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, v.width * 1.5f, v.width * 0.5f,
                    HIDE_DARK, OOZE, a, 0f);
        }
    }

    /**
     * The ground stain widens from 14% to 40% of caster reach over veinLife, raised FLOOR_LIFT
     * above the drip point.
     */
    private void drawDrip(VertexConsumer fog, Vec3 cam, float t) {
        if (!stung || stingAt < 0 || dripAt == null) {
            return;
        }
        float since = t - stingAt;
        if (since < 0 || since >= veinLife) {
            return;
        }
        float k = since / veinLife;
        float a = (1f - k) * 0.38f * fade;
        FxGeometry.disc(fog, cam, dripAt.add(0, FLOOR_LIFT, 0), UP,
                (float) (reach() * (0.14 + 0.26 * k)), 12, OOZE, CHAFF, a, 0f);
    }

}
