package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Fire move effect in five phases:
// sulk: a smoulder ring builds around the caster.
// catch: a sheet of fire runs along the ground from the caster to the target.
// flare: the target is struck and the fire bursts around them.
// burn: a ring of flame tongues closes in on the target.
// grudge: the ring dies down and glowing coals are left in the scorch.

final class BurningJealousyFx extends AbstractMoveFx {

    // palette
    private static final int WHITE_HOT  = 0xFFFFF6E2;
    private static final int GOLD       = 0xFFFFC94A;
    private static final int ORANGE     = 0xFFFF6A08;
    private static final int DULL_RED   = 0xFFA82407;
    private static final int EMBER      = 0xFF5E1103;
    private static final int HAZE       = 0xFFFFD8A6;
    private static final int CHAR_LIT   = 0xFF4A3A2E;   // fire-lit rim of a shadow
    private static final int CHAR_DARK  = 0xFF1E1815;
    private static final int SOOT       = 0xFF2A241F;   // smoke
    private static final int NODE = 56;
    private static final int SULK_END   = 12;
    private static final int CATCH_END  = 24;
    private static final int FLARE = 30;
    private static final int FLARE_END  = 38;
    private static final int NODE_EVERY = 2;
    private static final int MAX_NODES  = 14;
    private static final float CHAR_LIFE  = 22f;
    private static final double FAN_NEAR  = 0.45, FAN_FAR = 1.25;
    private static final int TONGUES    = 12;
    private static final double CLOSE_IN  = 0.34;       // how far the ring closes in, as a fraction of its radius
    private static final int COALS = 16;
    private static final int SMOULDER_ARCS = 14;
    private static final double BED_LIFT  = 0.04;   // ground-hugging draws ride this far above the surface
    private static final float HALF_PI = 1.5708f;
    // world up
    private static final Vec3 UP = new Vec3(0, 1, 0);
    // one cross-section of the burning sheet laid during the catch
    private static final class Node {
        Vec3 mid, lipL, lipR;
        int born;
    }

    // a glowing coal left in the scorch after the burn
    private static final class Coal {
        Vec3 at;
        float r, phase;
        long seed;
    }

    private final List<Node> sheet = new ArrayList<>();
    private final List<Coal> coals = new ArrayList<>();
    private final int sulkEnd, catchEnd, flareTick, flareEnd;

    private Vec3 casterFloor;
    private Vec3 scorchAt;                 // ground under the victim
    private float scorchR;
    private Vec3[] tongueOut, tongueIn;    // per tongue: outer and inner ring positions
    private Vec3[] smoulderRing;      // flame level per smoulder arc
    private double smoulderR;

    /**
     * body span cached at the top of onTick, 0 = measure live.
     */
    private double reachNow;
    /** progress of the fire line from caster to target, 0..1 */
    private double runK;
    private float smoulder, flare, grip, coalLight;
    private boolean sulked, caught, flared, grudged;

    BurningJealousyFx(Vec3 source, Entity target, Vec3 targetFallback,
                      float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Phase boundaries are rescaled to the real duration and then pushed apart, so each phase
        // keeps a minimum length even on very short effects: catch lasts at least 4 ticks, flare
        // follows catch by at least 1, and burn lasts at least 4.
        sulkEnd  = Math.max(3, beat(SULK_END));
        // With duration 28 the beats come out as sulk 6 and catch 12. The clamp only matters when
        // rounding squeezes the phases together.
        catchEnd = Math.max(sulkEnd + 4, beat(CATCH_END));
        flareTick = Math.max(catchEnd + 1, beat(FLARE));
        flareEnd = Math.max(flareTick + 4, beat(FLARE_END));
    }

    /** scale a tick from the nominal 56-tick timeline to this effect's duration */
    private int beat(int nominal) {
        // The float cast keeps the division fractional before rounding. For example, with duration
        // 28, CATCH_END 24 maps to round(24*28/56) = 12, and the result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NODE));
    }

    /**
     * size of the caster's posed body: its largest box dimension.
     * Falls back to half the target's height when no posed box is available.
     */
    private double measureReach() {
        AABB posed = posedUserBox();
        // With no posed box, the target's box stands in, so reach never reads as zero before the
        // caster has a pose.
        if (posed == null) return targetBox.getYsize() * 0.5;                // no posed box
        return Math.max(posed.getYsize(),
                Math.max(posed.getXsize(), posed.getZsize()));
    }

    /** cached reach, or a live measure before the first tick */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    /** half the victim's horizontal size */
    private double victimHalf() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    // -- tangents -------------------------------------------------------------

    private Vec3 forward() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When aim is straight up or down, the flat direction has no length, so world +X is used
        // to keep normalize from dividing by zero.
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }
    /**
     * Rotating forward 90 degrees in the horizontal plane gives a unit sideways vector, which the
     * sheet lips are offset along.
     */
    private Vec3 across() { Vec3 f = forward(); return new Vec3(-f.z, 0, f.x); }

    /**
     * Half width of the fire sheet: widens from FAN_NEAR to FAN_FAR times
     * the reach as the run progresses.
     */
    private double fanHalf(double k) { return reach() * (FAN_NEAR + (FAN_FAR - FAN_NEAR) * k); }

    // -- floor ----------------------------------------------------------------

    /** point on the surface under (fx,fz) */
    private Vec3 floorAt(double fx, double fz, double fallbackY) {
        return new Vec3(fx, surfaceUnder(fx, fz, fallbackY), fz);
    }

    /** ground height of the smoulder arc covering the given angle */
    private static double arcY(Vec3[] ring, double angle) {
        final double turn = Math.PI * 2;
        // The double modulo wraps negative angles into 0..2π as well. The final % ring.length
        // catches a = 2π-ε rounding up to the full length.
        double a = ((angle % turn) + turn) % turn;
        return ring[((int) (a / turn * ring.length)) % ring.length].y;
    }

    /** leading edge of the fire line: between caster and target ground by run progress, on the floor */
    private Vec3 edge() {
        // Before the first tick, casterFloor is still null, so the ground is measured live.
        Vec3 from = casterFloor != null ? casterFloor : casterGround();
        Vec3 to = groundAt(targetCenter.x, targetCenter.z);
        // The lead point is interpolated only in X and Z; its height is taken fresh from the
        // surface, so the line follows slopes.
        double fx = from.x + (to.x - from.x) * runK;
        double fz = from.z + (to.z - from.z) * runK;
        return floorAt(fx, fz, from.y);
    }

    // -- authority -----------------------------------------------------------

    @Override
    protected void onTick() {
        // Reach and caster ground are refreshed every tick, so everything placed later uses the
        // caster's current pose and position.
        reachNow = measureReach();
        casterFloor = casterGround();
        // Flare decays geometrically from its peak, losing 6% per tick, and burnAct holds it at
        // 0.55 or above until burn ends.
        flare *= 0.94f;
        // The phase checks are independent ifs, not an else chain. On the flare tick, flareAct
        // sets flared and burnAct runs in that same tick.
        if (age <= sulkEnd) sulkAct();
        if (age > sulkEnd && age < flareTick) catchAct();
        // The flared flag makes the strike fire exactly once, even if age jumps past flareTick.
        if (age >= flareTick && !flared) flareAct();
        if (flared && age < flareEnd) burnAct();
        if (age >= flareEnd) grudgeAct();
        // Smoulder only builds during sulk and then bleeds off at 0.012 per tick, so it takes
        // about 80 ticks to fade from full.
        if (age > sulkEnd) smoulder = Math.max(0f, smoulder - 0.012f);
    }

    /** once the flare has fired, re-place the burn ring at the target's ground */
    @Override
    protected void onMissed() {
        if (flared) {
            // If the flare has not fired yet, nothing is placed here; flareAct will place the ring
            // itself.
            placeBurn();
        }
    }

    // -- sulk: smoulder builds around the caster ------------------------------

    private void sulkAct() {
        // Bracing ramps from 0.3 to 0.8 across the sulk.
        braceSelf(0.3f + 0.5f * ((float) age / Math.max(1, sulkEnd)));
        // Smoulder reaches full strength exactly at sulkEnd. The Math.max guards the division if
        // sulkEnd were ever 0.
        smoulder = Math.min(1f, smoulder + 1f / Math.max(1, sulkEnd));

        if (!sulked) {
            sulked = true;
            // The smoulder ring is placed once, on the first sulk tick, and stays fixed even if
            // the caster moves afterward.
            placeSmoulder();
            sound(casterFloor, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.55f);
            sound(casterFloor, SoundEvents.FIRE_AMBIENT, 0.35f, 0.6f);
        }

        // embers rising off the caster
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), new Vec3(0, 0.03, 0).add(jitter(0.015)),
                    14 + rnd.nextInt(8), 0.05f * scale,
                    DULL_RED, ORANGE, -0.0018f, 0.95f);
        }
        if (age % NODE_EVERY == 0) {
            puff(onCasterBody(), new Vec3(0, 0.05, 0).add(jitter(0.015)),
                    26 + rnd.nextInt(12), 0.22f, 0.025f, SOOT, 0.26f, -0.0008f, 0.95f);
        }
        if (age % 7 == 0) {
            sound(casterFloor, SoundEvents.CAMPFIRE_CRACKLE, 0.4f, 0.6f + rnd.nextFloat() * 0.25f);
        }
    }

    /** lock the smoulder circle around where the caster stands right now */
    private void placeSmoulder() {
        Vec3 centre = casterFloor;
        // The ring radius is half the reach. Each arc samples the ground at its centre angle, the
        // +0.5, so arcY can look up heights by angle.
        smoulderR = reach() * 0.5;
        smoulderRing = new Vec3[SMOULDER_ARCS];
        for (int i = 0; i < SMOULDER_ARCS; i++) {
            double a = (Math.PI * 2.0 / SMOULDER_ARCS) * (i + 0.5);
            smoulderRing[i] = floorAt(centre.x + Math.cos(a) * smoulderR,
                    centre.z + Math.sin(a) * smoulderR, centre.y);
        }
    }

    // -- catch: a line of fire runs toward the target -------------------------

    private void catchAct() {
        braceSelf(0.9f);
        // runK goes from 0 at sulkEnd to 1 at catchEnd and is clamped there. Between catchEnd and
        // flareTick the edge stays on the target.
        runK = Math.min(1.0, (age - (double) sulkEnd) / Math.max(1, catchEnd - sulkEnd));
        Vec3 lead = edge();

        if (!caught) {
            caught = true;
            sound(casterFloor, SoundEvents.FIRECHARGE_USE, 0.75f, 0.8f);
            sound(casterFloor, SoundEvents.BLAZE_SHOOT, 0.6f, 0.7f);
            traumaNear(0.16f, 26.0);
        }

        // lay a sheet node at the leading edge every other tick of the run
        if ((age <= catchEnd) && (age - sulkEnd) % NODE_EVERY == 0) {
            writeNode(lead);
        }

        // the edge itself is fire now
        if (age % 3 == 0) {
            sound(lead, SoundEvents.LAVA_POP, 0.45f, 0.7f + rnd.nextFloat() * 0.4f);
        }
        if (age % 5 == 0) {
            sound(lead, SoundEvents.CAMPFIRE_CRACKLE, 0.5f, 0.75f);
        }

        // sparks and smoke across the width of the sheet at the leading edge,
        // each placed on the ground under it
        double half = fanHalf(runK);
        for (int i = 0; i < 3; i++) {
            double s = (rnd.nextDouble() - 0.5) * 2.0;
            // s is uniform in -1..1, so sparks are spread across the full sheet width.
            Vec3 at = lead.add(across().scale(s * half));
            Vec3 on = floorAt(at.x, at.z, lead.y);
            mote(on.add(0, reach() * 0.12 * rnd.nextDouble(), 0).add(jitter(0.12)),
                    forward().scale(0.05).add(0, 0.10 + rnd.nextDouble() * 0.06, 0),
                    12 + rnd.nextInt(8), 0.06f * scale,
                    rnd.nextBoolean() ? GOLD : ORANGE, WHITE_HOT, -0.0025f, 0.94f);
            puff(on.add(0, 0.12, 0).add(jitter(0.14)),
                    forward().scale(0.04).add(0, 0.05, 0),
                    26 + rnd.nextInt(12), 0.28f, 0.04f, SOOT, 0.30f, 0.001f, 0.94f);
        }
    }

    /** add a cross-section of the sheet at the given point */
    private void writeNode(Vec3 here) {
        Vec3 side = across();
        double half = fanHalf(runK);
        // spacing gate: never stack too close to the last node
        if (!sheet.isEmpty()) {
            // A new node must be at least a quarter of the half width from the previous one. This
            // drops nodes while the edge is stalled, for example once runK is clamped at 1.
            double step = half * 0.25;
            if (sheet.get(sheet.size() - 1).mid.distanceToSqr(here) < step * step) return;
        }
        Node n = new Node();
        n.mid = here;
        Vec3 l = here.add(side.scale(half));
        Vec3 r = here.subtract(side.scale(half));
        // each lip sits on its own ground height
        n.lipL = floorAt(l.x, l.z, here.y);
        n.lipR = floorAt(r.x, r.z, here.y);
        n.born = age;
        sheet.add(n);
        while (sheet.size() > MAX_NODES) sheet.remove(0);
    }

    // -- flare: the fire reaches the target and bursts ------------------------

    private void flareAct() {
        flared = true;
        // runK is forced to 1 so the edge sits on the target even if the catch ended early.
        runK = 1.0;
        flare = 1.0f;
        // Grip restarts at 0 so the ring always closes in from its full radius.
        grip = 0f;

        // the run has ended on the victim: drop the burn ring under them
        placeBurn();
        strikeTarget(1.25f, React.SCORCH);
        traumaNear(0.55f, 30.0);
        sound(impactPoint, SoundEvents.FIRECHARGE_USE, 0.9f, 0.6f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.75f);
        sound(impactPoint, SoundEvents.BLAZE_SHOOT, 0.8f, 0.55f);
        sound(impactPoint, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.5f, 0.7f);

        // sparks burst out of the target in every direction
        for (int i = 0; i < 30; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2)
                    .scale(0.10 + rnd.nextDouble() * 0.18)
                    .add(0, 0.16 + rnd.nextDouble() * 0.20, 0);
            mote(onTargetBody(), out, 18 + rnd.nextInt(14), 0.07f * scale,
                    rnd.nextBoolean() ? GOLD : ORANGE, WHITE_HOT, 0.014f, 0.95f);
        }

        // smoke rising from the scorched ground around the target
        for (int i = 0; i < 12; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = scorchAt.add(out.scale(scorchR * (0.5 + rnd.nextDouble() * 0.7)));
            puff(floorAt(at.x, at.z, scorchAt.y).add(0, 0.12, 0).add(jitter(0.16)),
                    out.scale(0.06).add(0, 0.07, 0),
                    30 + rnd.nextInt(14), 0.36f, 0.05f, SOOT, 0.36f, 0.0012f, 0.94f);
        }
    }

    /** The ring's footprint follows the victim's feet, wherever they stand */
    private void placeBurn() {
        scorchAt = groundAt(targetCenter.x, targetCenter.z);
        // large enough to surround the victim's body, never smaller than the reach allows
        scorchR = (float) Math.max(victimHalf() * 1.35, reach() * 0.7);
        tongueOut = new Vec3[TONGUES];
        tongueIn = new Vec3[TONGUES];
        for (int i = 0; i < TONGUES; i++) {
            // The 0.2 offset matches the arc start angles in drawRing, so each arc lines up under
            // its tongue.
            double a = (Math.PI * 2.0 / TONGUES) * i + 0.2;
            double co = Math.cos(a), si = Math.sin(a);
            // The inner ring is CLOSE_IN (34%) smaller; drawRing uses the same 0.34 literally for
            // the arc radius.
            double rOut = scorchR, rIn = scorchR * (1.0 - CLOSE_IN);
            // each point sits on its own ground height
            tongueOut[i] = floorAt(scorchAt.x + co * rOut, scorchAt.z + si * rOut, scorchAt.y);
            tongueIn[i] = floorAt(scorchAt.x + co * rIn, scorchAt.z + si * rIn, scorchAt.y);
        }
    }

    // -- burn: hold them in the noose -----------------------------------------

    private void burnAct() {
        braceSelf(0.7f);
        pressTarget(0.3f);
        // the ring closes in
        grip = Math.min(1f, grip + 0.11f);
        // This holds the flare shell at least at 0.55 throughout the burn, so it does not decay
        // away while the ring is closing.
        flare = Math.max(flare, 0.55f);

        if (age % 2 == 0) {
            mote(onTargetBody(), MoveFxDraw.onFlatRing(Vec3.ZERO, 1f,
                            rnd.nextDouble() * Math.PI * 2).scale(0.06).add(0, 0.09, 0),
                    26 + rnd.nextInt(16), 0.055f * scale,
                    ORANGE, GOLD, 0.011f, 0.96f);
        }
        if (age % 4 == 0) {
            sound(impactPoint, SoundEvents.CAMPFIRE_CRACKLE, 0.55f, 0.65f + rnd.nextFloat() * 0.3f);
        }
        if (age % 6 == 0) {
            sound(impactPoint, SoundEvents.LAVA_POP, 0.4f, 0.6f + rnd.nextFloat() * 0.4f);
        }
    }

    // -- grudge: the ring dies down, coals remain -----------------------------

    private void grudgeAct() {
        grip = Math.max(0f, grip - 0.06f);
        // Coal glow reaches full after about 9 grudge ticks and then stays there, while the ring's
        // grip fades out.
        coalLight = Math.min(1f, coalLight + 0.12f);

        if (!grudged) {
            grudged = true;
            layCoals();
            sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 0.5f, 0.7f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASS.value(), 0.35f, 0.5f);
        }

        // coals give up secondary bursts now and then: pops, not a fill light
        if (age % 5 == 0 && !coals.isEmpty()) {
            Coal c = coals.get(rnd.nextInt(coals.size()));
            sound(c.at, SoundEvents.LAVA_POP, 0.30f, 0.65f + rnd.nextFloat() * 0.45f);
            mote(c.at.add(0, c.r, 0).add(jitter(c.r)),
                    new Vec3(0, 0.07, 0).add(jitter(0.02)), 24 + rnd.nextInt(14), 0.045f * scale,
                    GOLD, ORANGE, 0.006f, 0.96f);
        }
        if (age % 3 == 0 && scorchAt != null) {
            puff(scorchAt.add(jitter(scorchR * 0.7)).add(0, 0.12, 0),
                    new Vec3(0, 0.045, 0).add(jitter(0.012)),
                    34 + rnd.nextInt(16), 0.26f, 0.035f, SOOT, 0.28f, -0.0006f, 0.96f);
        }
    }

    /** scatter coals over the scorched ground */
    private void layCoals() {
        // The scorch only exists after the flare; without it, no coals are laid and the coal list
        // stays empty.
        if (scorchAt == null) return;
        for (int i = 0; i < COALS; i++) {
            Coal c = new Coal();
            double a = rnd.nextDouble() * Math.PI * 2;
            // Coals scatter from 0.25 to 1.1 of the scorch radius, so some land just outside the
            // ring.
            double r = scorchR * (0.25 + rnd.nextDouble() * 0.85);
            // each coal sits on its own ground height, not the scorch centre's
            c.at = floorAt(scorchAt.x + Math.cos(a) * r, scorchAt.z + Math.sin(a) * r, scorchAt.y);
            c.r = (float) (reach() * (0.05 + rnd.nextDouble() * 0.06));
            c.phase = rnd.nextFloat() * 6.28f;
            c.seed = rnd.nextLong();
            coals.add(c);
        }
    }

    // -- presentation ---------------------------------------------------------

    private float charLight(Node n) {
        // Char light falls off with the square of the node's age: halfway through its 22-tick
        // life, it is at 0.25.
        float k = (age - n.born) / CHAR_LIFE;
        return k >= 1f ? 0f : (1f - k) * (1f - k);
    }

    // -- presentation (continuous) --------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Once the effect has almost faded out, nothing is drawn at all.
        if (fade <= 0.03f) return;
        drawSmoulder(buffer, cam, camLeft, camUp, t);
        drawSheet(buffer, cam, camLeft, camUp, t);
        drawRing(buffer, cam, camLeft, camUp, t);
        drawFlare(buffer, cam, camLeft, camUp, t);
        drawCoals(buffer, cam, camLeft, camUp, t);
    }

    /** the smoulder ring and flame licks around the caster */
    private void drawSmoulder(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (smoulder <= 0.04f || casterFloor == null || smoulderRing == null) return;

        // ring of dull arcs on the ground
        float r = (float) smoulderR;
        for (int i = 0; i < SMOULDER_ARCS; i++) {
            double a0 = (Math.PI * 2 / SMOULDER_ARCS) * i;
            double a1 = a0 + Math.PI * 2 / SMOULDER_ARCS;
            // All arcs share one radius around the caster, but each uses its own sampled ground
            // height.
            FxGeometry.ringArc(buffer, cam, casterFloor.x, smoulderRing[i].y + BED_LIFT, casterFloor.z,
                    r, r * 0.34f, a0, a1, DULL_RED, 0.38f * smoulder * fade, 2);
        }
        // flame licks circling along the ring
        for (int i = 0; i < 5; i++) {
            // The licks circle over time, so their heights are looked up by angle from the fixed
            // smoulder arcs.
            double a = t * 0.05 + i * (Math.PI * 2 / 5);
            Vec3 at = MoveFxDraw.onFlatRing(casterFloor, r * 0.82f, a);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                    at.x, arcY(smoulderRing, a) + BED_LIFT, at.z, UP, (float) (reach() * 0.34) * smoulder,
                    (float) (reach() * 0.11), ORANGE, GOLD, 0.45f * smoulder * fade, t * 0.4f + i * 1.7f);
        }
    }

    private void drawSheet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (sheet.isEmpty()) return;

        for (int i = 0; i < sheet.size(); i++) {
            Node n = sheet.get(i);
            float k = charLight(n);
            if (k <= 0.03f) continue;

            // a flame at the middle and one at each lip, fading as the node chars
            float h = (float) (reach() * 0.55) * k;
            float w = (float) (reach() * 0.16);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                    n.mid.x, n.mid.y + BED_LIFT, n.mid.z, UP, h * 1.15f, w * 1.2f,
                    ORANGE, GOLD, 0.6f * k * fade, t * 0.45f + i);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                    n.lipL.x, n.lipL.y + BED_LIFT, n.lipL.z, UP, h, w,
                    DULL_RED, ORANGE, 0.48f * k * fade, t * 0.45f + i * 2.1f);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                    n.lipR.x, n.lipR.y + BED_LIFT, n.lipR.z, UP, h, w,
                    DULL_RED, ORANGE, 0.48f * k * fade, t * 0.45f + i * 3.3f);

            if (i + 1 < sheet.size()) {
                Node m = sheet.get(i + 1);
                // Neighbouring lips are joined by gold lines; the last node has no neighbour, so
                // it draws no line.
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        n.lipL.add(0, 0.08, 0), m.lipL.add(0, 0.08, 0), w * 0.5f,
                        GOLD, 0.4f * k * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        n.lipR.add(0, 0.08, 0), m.lipR.add(0, 0.08, 0), w * 0.5f,
                        GOLD, 0.4f * k * fade);
            }
        }
    }

    private void drawRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!flared || grip <= 0.02f || tongueOut == null) return;

        // tall enough to reach a standing torso, close enough to read as a wall
        float h = (float) (victimHalf() * 1.9) * grip;
        float w = (float) (victimHalf() * 0.32);
        float a = grip * fade;
        for (int i = 0; i < TONGUES; i++) {
            // mouth slides in as the grip tightens
            Vec3 out = tongueOut[i], in = tongueIn[i];
            // The tongue's position slides linearly from the outer point at grip 0 to the inner
            // point at grip 1.
            Vec3 at = out.add(in.subtract(out).scale(grip));
            // lean each tongue toward the centre
            Vec3 toward = scorchAt.subtract(at);
            Vec3 lean = new Vec3(toward.x, 0, toward.z);
            // When the tongue sits over the centre, the lean has no length, so it falls back to
            // straight up to avoid normalizing a zero vector.
            Vec3 rise = lean.lengthSqr() > 1.0e-6
                    ? UP.add(lean.normalize().scale(0.45 * grip)) : UP;
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                    at.x, at.y + BED_LIFT, at.z, rise, h, w,
                    ORANGE, WHITE_HOT, 0.65f * a, t * 0.5f + i * 1.3f);
            // arc of the shrinking ring under the tongues
            double a0 = (Math.PI * 2 / TONGUES) * i + 0.2;
            FxGeometry.ringArc(buffer, cam, scorchAt.x, at.y + BED_LIFT, scorchAt.z,
                    (float) (scorchR * (1.0 - 0.34 * grip)), scorchR * 0.26f, a0,
                    a0 + Math.PI * 2 / TONGUES, DULL_RED, 0.4f * a, 3);
        }
    }

    private void drawFlare(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flare <= 0.05f) return;
        AABB victim = posedTargetBox();
        Vec3 centre = victim != null ? victim.getCenter() : targetCenter;
        // fiery shell around the victim, growing as the flare dies down
        float r = (float) (victimHalf() * (1.15 + (1 - flare) * 1.5));
        FxGeometry.sphereBand(buffer, cam, centre, UP,
                r, -HALF_PI, HALF_PI, 3, 12, ORANGE, GOLD, 0.2f * flare * fade,
                0.44f * flare * fade);

        // a heavy puff and star burst on the near side of the impact
        Vec3 caught = impactPoint.subtract(dir.scale(r * 0.9));
        FxGeometry.puff(buffer, cam, camLeft, camUp,
                caught.x, caught.y, caught.z, r * 0.85f, GOLD, ORANGE,
                0.34f * flare * fade, 12);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                caught.x, caught.y, caught.z, r * 0.7f, r * 0.16f, 4, WHITE_HOT, GOLD,
                0.26f * flare * fade, t * 0.25f);

        // a column of fire rising from the scorch
        if (scorchAt != null) {
            FxGeometry.cylinder(buffer, cam, scorchAt.add(0, BED_LIFT, 0),
                    scorchAt.add(0, victimHalf() * 1.1 * flare, 0), scorchR * 0.92f, scorchR * 1.12f, 20,
                    ORANGE, HAZE, 0.24f * flare * fade, 0.04f * flare * fade);
        }
    }

    private void drawCoals(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (coalLight <= 0.04f) return;
        for (Coal c : coals) {
            // Breath swings between 0.1 and 1.0; each coal's random phase keeps the coals from
            // pulsing together.
            float breath = 0.55f + 0.45f * (float) Math.sin(c.phase + t * 0.13);
            // outer glow with a brighter core
            FxGeometry.puff(buffer, cam, camLeft, camUp, c.at.x, c.at.y + c.r * 0.6, c.at.z,
                    c.r * 1.7f, ORANGE, EMBER, 0.5f * breath * coalLight * fade, 8);
            FxGeometry.puff(buffer, cam, camLeft, camUp, c.at.x, c.at.y + c.r * 0.6, c.at.z,
                    c.r * 0.8f, GOLD, ORANGE, 0.65f * breath * coalLight * fade, 8);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;

        // charred band between the lips of consecutive sheet nodes
        for (int i = 0; i + 1 < sheet.size(); i++) {
            Node a = sheet.get(i);
            Node b = sheet.get(i + 1);
            FxGeometry.quadShaded(fog, cam,
                    a.lipL.x, a.lipL.y + BED_LIFT, a.lipL.z, CHAR_DARK, 0.75f * fade,
                    a.lipR.x, a.lipR.y + BED_LIFT, a.lipR.z, CHAR_DARK, 0.75f * fade,
                    b.lipR.x, b.lipR.y + BED_LIFT, b.lipR.z, CHAR_DARK, 0.75f * fade,
                    b.lipL.x, b.lipL.y + BED_LIFT, b.lipL.z, CHAR_DARK, 0.75f * fade);
        }

        // the scorched disc under the ring
        if (scorchAt != null && flared && tongueOut != null) {
            double lift = 0.024;
            float mid = 0.72f * fade, rim = 0.1f * fade;
            int n = TONGUES;
            // The disc is drawn as a fan of quads whose fourth corner repeats the centre, so each
            // quad is really a triangle. The modulo closes the fan from the last tongue back to
            // the first.
            for (int i = 0; i < n; i++) {
                Vec3 o = tongueOut[i];
                Vec3 nxt = tongueOut[(i + 1) % n];
                FxGeometry.quadShaded(fog, cam,
                        scorchAt.x, scorchAt.y + lift, scorchAt.z, CHAR_DARK, mid,
                        o.x, o.y + lift, o.z, CHAR_LIT, rim,
                        nxt.x, nxt.y + lift, nxt.z, CHAR_LIT, rim,
                        scorchAt.x, scorchAt.y + lift, scorchAt.z, CHAR_DARK, mid);
            }
        }

        // dark coal bodies
        for (Coal c : coals) {
            FxGeometry.boulder(fog, cam, c.at.add(0, c.r * 0.5, 0), c.r, c.r * 0.6f, c.r * 0.85f,
                    0.4f, c.seed, c.phase, CHAR_LIT, CHAR_DARK, 0.85f * coalLight * fade);
        }
    }
}
