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

/**
 * Powder move effect. Larvae shed from the caster's body, cross to the
 * target in a rolling FRONT, and settle on it as a churning coat:
 *
 *   1) HOLD   —  larvae and smoke spill off the caster's body.
 *   2) ROLL   —  a rolling front of smoke and larvae crosses to the
 *                target.
 *   3) BLOOM  —  the front lands; a shell (dark pass) inflates around
 *                the target, clots land one by one on its flanks and a
 *                wobbling ring is laid on the ground.
 *   4) FUSE   —  landed clots flicker now and then, and one brighter
 *                flicker fires just before the end.
 *
 * The front is drawn as rings on the light pass and stacked discs plus
 * a skirt on the dark pass; the coat is a banded dome on the dark pass.
 */
final class PowderFx extends AbstractMoveFx {

    // -------------------------------------------------------------- PALETTE
    // A pale ground, one living hue, and a firm dark outline.
    private static final int DRONE = 0xFFB9E23A;
    private static final int LIME = 0xFFD9F78E;
    private static final int PALE = 0xFFF6FFE8;
    private static final int CHITIN = 0xFF4E6B18;
    /** The swarm SMOKE colour. */
    private static final int CHAFF = 0xFF3B4032;
    private static final int CHAFF_PALE = 0xFF6B7360;

    // -------------------------------------------------------------- GEOM
    private static final int NOMINAL = 46;
    private static final int SHED_N = 12;
    private static final int DRIFT_N = 22;
    private static final int COAT_N = 32;
    private static final int END_N = 46;

    private static final int SHIVERS = 3;
    private static final int CLOTS = 9; // bristle drift-sites
    private static final double CLOT_TURN = 2.1; // yaw step between clots
    private static final double CLOT_LOW = 0.14, CLOT_HIGH = 0.88;
    private static final double PROUD = 1.04; // clots sit proud of hull
    private static final double TAPER = 0.45;

    private static final int FRONT_PLATES = 3;
    private static final int FRONT_SEGS = 18;
    private static final int CLOT_SEGS = 10;
    private static final int SKIRT_PANELS = 12;
    private static final int GROUND_SEGS = 22;
    private static final double GROUND_LIFT = 0.04;
    private static final double SKIRT_CLEAR = 0.08;

    private static final int FLICKER_LIFE = 7; // flicker length in ticks
    private static final int MAX_FLICKERS = 6;
    private static final double FLICKER_REACH = 2.4;

    private static final class Clot {
        double yaw; // fixed scatter direction (horizontal)
        double heightF; // 0..1 up the shape
        double spread; // 0.75..1.3 size factor of the landed clot
        int landedAt = -1; // -1 until landed
    }

    private final Clot[] clots = new Clot[CLOTS];
    private final List<Flicker> flickers = new ArrayList<>();

    private final int shedEnd, driftEnd, coatEnd, endTick;
    private final int nearCatch; // flicker lands just before the finale

    // per-frame geometry memo
    private float memoT = Float.NaN;
    private AABB memoUser, memoTarget;

    private Vec3[] ringPts; // ground ring once the cloud lands
    private float landFlash; // impact flash intensity (decays)
    private boolean coated; // landing already fired
    private boolean shedOpened;

    private record Flicker(int clot, int born, boolean hard) {
    }

    PowderFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Phase ends scale with duration against a NOMINAL of 46 ticks, and each is forced at
        // least a few ticks past the previous one. Short durations therefore still keep the order
        // shedEnd < driftEnd < coatEnd < endTick.
        shedEnd = Math.max(4, beat(SHED_N));
        driftEnd = Math.max(shedEnd + 5, beat(DRIFT_N));
        coatEnd = Math.max(driftEnd + 4, beat(COAT_N));
        // endTick is capped at duration - 1 but never falls below coatEnd + 6. For very short
        // durations it can therefore land past the effect's last tick.
        endTick = Math.max(coatEnd + 6, Math.min(duration - 1, beat(END_N)));
        // The bright flicker fires six ticks before endTick, but never earlier than four ticks
        // after coatEnd. That keeps it inside the FUSE phase, where clots have already landed.
        nearCatch = Math.max(coatEnd + 4, endTick - 6);

        for (int i = 0; i < CLOTS; i++) {
            Clot c = new Clot();
            // k spreads the clots evenly from 0 to 1 by index, so heights climb from CLOT_LOW to
            // CLOT_HIGH. CLOTS must stay above 1 or this divides by zero.
            double k = i / (double) (CLOTS - 1);
            // Each clot turns CLOT_TURN radians (about 120 degrees) past the previous one. Nine
            // clots wrap roughly three times around the body, so they spiral up the target instead
            // of stacking on one side.
            c.yaw = i * CLOT_TURN + rnd.nextDouble() * 0.25;
            c.heightF = CLOT_LOW + (CLOT_HIGH - CLOT_LOW) * k
                    + (rnd.nextDouble() - 0.5) * 0.06;
            c.spread = 0.75 + rnd.nextDouble() * 0.55;
            clots[i] = c;
        }
    }

    private int beat(int nominal) {
        // Example: with duration 92, beat(12) = round(12 * 92 / 46) = 24. The float division keeps
        // a fractional ratio, and the result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) { // shared smoothstep
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    // -------------------------------------------------------------- GEOMETRY
    /**
     * Memoised per-frame boxes: the posed user box (else the drawn user
     * box, else a box around the source) and the posed target box (else
     * the stored target box).
     */
    private void framesAt(float t) {
        // The memo counts as valid only when both boxes were filled. A NaN memoT never equals any
        // t, so the first call always computes.
        if (t == memoT && memoUser != null && memoTarget != null) return;
        memoT = t;
        AABB user = posedUserBox();
        if (user == null) {
            Entity u = userEntity();
            if (u != null) user = drawnBox(u);
            else {
                double r = Math.max(targetBox.getYsize(), targetBox.getXsize()) * 0.5;
                user = new AABB(source.subtract(r * 0.5, r, r * 0.5),
                        source.add(r * 0.5, r * 0.3, r * 0.5));
            }
        }
        memoUser = user;
        AABB foe = posedTargetBox();
        memoTarget = foe != null ? foe : targetBox;
    }

    private AABB userShell() {
        // Lazy fill for calls made before any tick or render has run framesAt. It uses age, not a
        // partial tick.
        if (memoUser == null) framesAt(age);
        return memoUser;
    }

    private AABB foeShell() {
        if (memoTarget == null) framesAt(age);
        return memoTarget;
    }

    /** Characteristic size (drives scatter + ring radii). */
    private static double reach(AABB b) {
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Body-hugging horizontal flank distance at unit height u. */
    private static double flank(AABB b, double u) {
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // widest at the waist, tapering over the head and toward the feet
        return Math.max(0.1, wide * (0.55 + 0.45 * Math.sin(Math.PI * clamp01((float) u))) * PROUD);
    }

    private static Vec3 clotOut(Clot c) {
        return new Vec3(Math.cos(c.yaw), 0, Math.sin(c.yaw));
    }

    /** World contact point of a bristle clot. */
    private Vec3 clotAt(Clot c) {
        AABB b = foeShell();
        double y = b.minY + b.getYsize() * c.heightF;
        return new Vec3(b.getCenter().x, y, b.getCenter().z)
                .add(clotOut(c).scale(flank(b, c.heightF)));
    }

    /** Bristle clot radius, scale-proud. */
    private float clotRadius(Clot c) {
        return (float) (reach(foeShell()) * 0.100 * c.spread) * scale;
    }

    /** How crossed the front is: 0 = at the caster, 1 = on the target. */
    private float crossing(float t) {
        if (t <= shedEnd) return 0f;
        // The divisor is at least 1, so equal phase ends cannot divide by zero.
        return ease((t - shedEnd) / Math.max(1, driftEnd - shedEnd));
    }

    /** World centre of the rolling front at time t (rides the ground). */
    private Vec3 frontAt(float t) {
        AABB u = userShell();
        Vec3 from = new Vec3(u.getCenter().x, u.minY + u.getYsize() * 0.42, u.getCenter().z);
        AABB f = foeShell();
        Vec3 to = new Vec3(f.getCenter().x, f.minY + f.getYsize() * 0.42, f.getCenter().z);
        Vec3 at = from.lerp(to, crossing(t));
        // hug the ground so the billow rolls along it, not through it
        double clear = groundAt(at.x, at.z).y + frontRadius(t) * 0.5 + SKIRT_CLEAR;
        return new Vec3(at.x, Math.max(clear, at.y), at.z);
    }

    /** Front rim radius: grows while crossing. */
    private float frontRadius(float t) {
        double base = Math.max(reach(userShell()), reach(foeShell())) * 0.42;
        return (float) (base * (0.55 + 0.85 * crossing(t))) * scale;
    }

    /** Horizontal travel axis of the front. */
    private Vec3 frontAxis() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-vertical dir has no horizontal heading, so +X is used instead of normalising a
        // zero vector.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0)
                : flat.normalize();
    }

    /** Coating progress: 0 = undeployed, 1 = fully coated. */
    private float coat(float t) {
        if (t <= driftEnd) return 0f;
        return ease((t - driftEnd) / Math.max(1, coatEnd - driftEnd));
    }

    // -------------------------------------------------------------- ANIM
    @Override
    protected void onTick() {
        framesAt(age);
        if (!shedOpened) {
            shedOpened = true;
            // This runs exactly once, on the first tick, whatever the phase.
            swaySelf(3, Math.max(3f, (shedEnd - 1) / 3.25f));
            sound(source, SoundEvents.WOOL_PLACE, 0.45f, 1.3f);
            sound(source, SoundEvents.AZALEA_LEAVES_BREAK, 0.35f, 1.55f);
        }
        if (age <= shedEnd) shedAct();
        else if (age <= driftEnd) driftAct();
        else if (age <= coatEnd) coatAct();
        else fuseAct();
        // Flickers older than FLICKER_LIFE are dropped here. drawFlickers also skips any with k >
        // 1 in case a frame comes before this cleanup.
        flickers.removeIf(f -> age - f.born() > FLICKER_LIFE);
        // The land flash decays by 14% each tick, so it falls below the 0.03 draw cutoff after
        // about 23 ticks.
        landFlash *= 0.86f;
    }

    /** HOLD: larvae and smoke spill off the caster's body. */
    private void shedAct() {
        float build = (float) age / shedEnd;
        Vec3 push = frontAxis().scale(0.02 + 0.03 * build);
        for (int i = 0; i < 4; i++) {
            Vec3 at = onCasterBody();
            boolean heavy = (i & 1) == 0;
            // living larvae — blobby brood
            mote(at, push.add(jitter(0.022)).add(0, 0.01 + rnd.nextDouble() * 0.014, 0),
                    14 + rnd.nextInt(10), 0.040f * scale, heavy ? DRONE : LIME,
                    PALE, heavy ? 0.003f : 0.0004f, heavy ? 0.93f : 0.97f);
            // the swarm smoke cloud the larvae spill into
            puff(at, push.scale(0.6).add(jitter(0.014)), 16 + rnd.nextInt(8),
                    0.20f * scale, 0.022f, CHAFF, 0.2f, 0.0022f, 0.93f);
        }
        // True on the ticks where age * 3 / shedEnd changes, so about three evenly spaced rustles
        // happen during HOLD.
        if ((age * 3) / shedEnd != ((age - 1) * 3) / shedEnd) {
            sound(userShell().getCenter(), SoundEvents.GRASS_BREAK, 0.34f, 0.95f + build * 0.4f);
            sound(userShell().getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.2f + build * 0.45f);
        }
        // This fires once at the last HOLD tick, as a cue just before ROLL starts.
        if (age == shedEnd) {
            sound(userShell().getCenter(), SoundEvents.BREEZE_WHIRL, 0.4f, 1.45f);
            sound(userShell().getCenter(), SoundEvents.SAND_BREAK, 0.3f, 0.9f);
        }
    }

    /** ROLL: the cloud rides a billowing FRONT to the target. */
    private void driftAct() {
        float k = crossing(age);
        Vec3 face = frontAt(age);
        double r = frontRadius(age);
        Vec3 run = frontAxis();
        for (int i = 0; i < 5; i++) {
            // cloud shell of chaff around and behind the front
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = aroundFront(run, a).scale(r * (0.25 + rnd.nextDouble() * 0.85));
            // Scatter the puff around the axis and push it back along the run by up to 1.2 r, so
            // the cloud trails behind the front.
            Vec3 at = face.add(out).subtract(run.scale(r * rnd.nextDouble() * 1.2));
            puff(at, run.scale(0.035 + 0.03 * k).add(jitter(0.014)),
                    16 + rnd.nextInt(10), 0.26f * scale, 0.030f, CHAFF, 0.26f, 0.0018f, 0.94f);
            if (i < 2) { // larvae carried along with the roll
                mote(at, run.scale(0.04).add(jitter(0.018)), 12 + rnd.nextInt(8),
                        0.038f * scale, LIME, PALE, 0.0012f, 0.95f);
            }
        }
        if (age % 4 == 0) {
            sound(face, SoundEvents.SAND_BREAK, 0.2f, 1.05f + k * 0.35f);
        }
    }

    /** BLOOM: the front lands on the target and the clots settle. */
    private void coatAct() {
        // This fires only once, on the first BLOOM tick. coated is never reset.
        if (!coated) {
            coated = true;
            landFlash = 1f;
            sound(foeShell().getCenter(), SoundEvents.SAND_FALL, 0.55f, 0.95f);
            sound(foeShell().getCenter(), SoundEvents.WOOL_PLACE, 0.45f, 0.85f);
            sound(foeShell().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.3f, 0.7f);
            traumaNear(0.05f, 16);
        }
        float k = coat(age); // the shell inflates as the coat drinks in
        // land the clots in index order as the coat progresses
        for (int i = 0; i < CLOTS; i++) {
            Clot c = clots[i];
            if (c.landedAt >= 0) continue;
            // Clot i lands once coat progress reaches (i + 0.5) / CLOTS. With 9 clots, clot 0
            // lands at k ≈ 0.056 and clot 8 at k ≈ 0.94. Because coat eases to 1 by coatEnd, all
            // clots land within BLOOM.
            if (k < (i + 0.5f) / CLOTS) continue;
            // landedAt is set only once per clot, so each gets a single land sound and burst.
            c.landedAt = age;
            Vec3 at = clotAt(c);
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 1.1f + i * 0.055f);
            // bristle shows up as grassy chips kicked around its root
            Vec3 out = clotOut(c);
            // This tangent is horizontal and perpendicular to the clot's outward direction. The
            // alternating signs kick chips to both sides.
            Vec3 tangent = new Vec3(-out.z, 0, out.x);
            for (int j = 0; j < 3; j++) {
                mote(at.add(jitter(clotRadius(c) * 0.5)), tangent
                                .scale((j % 2 == 0 ? 1 : -1) * (0.016 + rnd.nextDouble() * 0.016))
                                .add(out.scale(0.008)).add(0, 0.01, 0),
                        12 + rnd.nextInt(8), 0.036f * scale, PALE, LIME, 0.001f, 0.95f);
            }
        }
        // the husk: drifting coat stuck about the target (dark pass shell
        // does the body; this keeps a light ambient churn of larvae)
        AABB b = foeShell();
        for (int i = 0; i < 4; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double u = 0.25 + rnd.nextDouble() * 0.7;
            Vec3 at = new Vec3(b.getCenter().x, b.minY + b.getYsize() * u, b.getCenter().z)
                    .add(out.scale(flank(b, u) * (1.05 + rnd.nextDouble() * 0.35)));
            puff(at, out.scale(0.02).add(0, -0.01, 0), 22 + rnd.nextInt(12),
                    0.22f * scale, 0.026f, CHAFF, 0.28f, 0.0042f, 0.92f);
            mote(at, out.scale(0.014).add(0, -0.008, 0), 18 + rnd.nextInt(10),
                    0.034f * scale, DRONE, CHITIN, 0.0046f, 0.93f);
        }
        // The ring is rebuilt every tick so its wobble phase follows age. Its radius grows from
        // 0.5 to 0.88 of reach as the coat spreads.
        layGroundRing(k);
    }

    /** FUSE: landed clots flicker, then one brighter flicker near the end. */
    private void fuseAct() {
        layGroundRing(1f);
        // a landed clot flickers now and then
        if (age % 3 == 0 && flickers.size() < MAX_FLICKERS) {
            int i = rnd.nextInt(CLOTS);
            Clot c = clots[i];
            if (c.landedAt >= 0) {
                flickers.add(new Flicker(i, age, false));
                Vec3 at = clotAt(c).add(clotOut(c).scale(clotRadius(c) * 0.8));
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.7f + rnd.nextFloat() * 0.25f);
                for (int k = 0; k < 3; k++) {
                    mote(at.add(jitter(clotRadius(c) * 0.5)),
                            clotOut(c).scale(0.03 + rnd.nextDouble() * 0.03).add(0, 0.03, 0),
                            8 + rnd.nextInt(6), 0.038f * scale, PALE, DRONE,
                            0.0016f, 0.94f);
                }
            }
        }
        // a near-catch whoosh: one brighter needle arms just before finale
        if (age == nearCatch) {
            // The finale clot is chosen without checking landedAt. That is fine in practice
            // because nearCatch falls after coatEnd, by which time all clots have landed.
            int i = rnd.nextInt(CLOTS);
            flickers.add(new Flicker(i, age, true));
            Clot c = clots[i];
            Vec3 out = clotOut(c);
            Vec3 at = clotAt(c).add(out.scale(clotRadius(c) * 1.3));
            sound(at, SoundEvents.FIRECHARGE_USE, 0.5f, 1.45f);
            sound(at, SoundEvents.GRASS_BREAK, 0.4f, 0.7f);
            sound(foeShell().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.34f, 0.62f);
            traumaNear(0.06f, 18);
            for (int k = 0; k < 14; k++) {
                mote(at.add(jitter(clotRadius(c) * 0.9)),
                        out.scale(0.05 + rnd.nextDouble() * 0.07).add(jitter(0.035))
                                .add(0, 0.035, 0),
                        14 + rnd.nextInt(10), 0.046f * scale, LIME, PALE, 0.0022f, 0.94f);
            }
        }
    }

    private void layGroundRing(float k) {
        AABB b = foeShell();
        double r = reach(b) * (0.5 + 0.38 * k);
        // There is one extra point so the last one repeats the first angle and closes the ribbon.
        Vec3[] pts = new Vec3[GROUND_SEGS + 1];
        for (int i = 0; i <= GROUND_SEGS; i++) {
            double a = (Math.PI * 2 / GROUND_SEGS) * i;
            // Three wobble lobes around the ring, ±10%, drifting slowly with age.
            double wob = 1 + Math.sin(a * 3 + age * 0.03) * 0.10;
            // Each point is snapped to the ground height and then lifted by GROUND_LIFT so it
            // clears the surface.
            pts[i] = groundAt(b.getCenter().x + Math.cos(a) * r * wob,
                    b.getCenter().z + Math.sin(a) * r * wob).add(0, GROUND_LIFT, 0);
        }
        ringPts = pts;
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Unit direction around the front, perpendicular to run. */
    private static Vec3 aroundFront(Vec3 run, double angle) {
        Vec3 side = run.cross(UP);
        // If run is vertical, its cross product with UP vanishes, so any horizontal side is picked
        // instead.
        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        // side × run gives the second axis, perpendicular to both. Together they span the plane
        // facing the run.
        Vec3 up = side.cross(run).normalize();
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    // -------------------------------------------------------------- RENDER
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        framesAt(t);
        drawFrontRim(buffer, cam, t);
        drawClots(buffer, cam, camLeft, camUp, t);
        drawFlickers(buffer, cam, camLeft, camUp, t);
        drawGroundRing(buffer, cam, camLeft, camUp, t);
    }

    /** The rolling billow the swarm RIDES while crossing. */
    private void drawFrontRim(VertexConsumer b, Vec3 c, float t) {
        float k = crossing(t);
        // The rim is drawn from the first crossing frame until a few ticks after ROLL ends. The
        // sine fade makes it vanish on its own as k nears 1.
        if (k <= 0f || t > driftEnd + 3) return;
        // sin(k·π) peaks halfway across and is 0 at both ends, so the rim fades in and out instead
        // of popping.
        float alpha = (float) Math.sin(Math.min(1f, k) * Math.PI) * 0.42f * fade;
        if (alpha <= 0.02f) return;
        Vec3 face = frontAt(t);
        Vec3 run = frontAxis();
        float r = frontRadius(t);
        // the billowing roll: an outer lime ring around a pale inner ring
        FxGeometry.ringDir(b, c, face.x, face.y, face.z, run, r, 0.09f * scale, LIME, alpha, FRONT_SEGS);
        FxGeometry.ringDir(b, c, face.x, face.y, face.z, run, r * 0.58f, 0.06f * scale, PALE, alpha * 0.55f, FRONT_SEGS);
    }

    /** The bristles: rings that grow in quickly once a clot has landed. */
    private void drawClots(VertexConsumer b, Vec3 c, Vector3f camLeft, Vector3f camUp, float t) {
        for (Clot cl : clots) {
            if (cl.landedAt < 0) continue;
            // The clot grows in over three ticks after landing. The small cutoff skips frames
            // where it would be too small to draw.
            float on = ease((t - cl.landedAt) / 3f); // quick land-flash then settle
            if (on <= 0.03f) continue;
            Vec3 at = clotAt(cl);
            Vec3 out = clotOut(cl);
            float r = clotRadius(cl) * on;
            float alpha = 0.40f * on * fade;
            // the bristle: two nested rings facing outward and a spark
            // slightly out from the centre
            FxGeometry.ringDir(b, c, at.x, at.y, at.z, out, r, 0.03f * scale, DRONE, alpha, CLOT_SEGS);
            FxGeometry.ringDir(b, c, at.x, at.y, at.z, out, r * 0.55f, 0.022f * scale, LIME, alpha * 0.7f, CLOT_SEGS);
            FxGeometry.spark(b, c, camLeft, camUp, at.x + out.x * r * 0.2, at.y + out.y * r * 0.2,
                    at.z + out.z * r * 0.2, r * 0.28f, PALE, LIME, alpha * 0.55f);
        }
    }

    /** Flickers flaring out from their clots. */
    private void drawFlickers(VertexConsumer b, Vec3 c, Vector3f camLeft, Vector3f camUp, float t) {
        for (Flicker f : flickers) {
            // k runs from 0 to 1 over the flicker's life. It can be negative when a partial tick t
            // comes before born.
            float k = (t - f.born()) / (float) FLICKER_LIFE;
            if (k < 0 || k > 1) continue;
            Clot cl = clots[f.clot()];
            Vec3 out = clotOut(cl);
            float r0 = clotRadius(cl);
            float grow = ease(k);
            // Hard flickers sit further out, grow larger, are brighter and have more star points
            // than ordinary ones.
            float weight = f.hard() ? 1.8f : 1f;
            Vec3 at = clotAt(cl).add(out.scale(r0 * (0.6 + 0.8 * weight)));
            // The flicker's alpha fades quadratically. A hard flicker can start above 0.55 because
            // its weight is 1.8.
            float alpha = (1 - k) * (1 - k) * 0.55f * weight * fade;
            if (alpha <= 0.02f) continue;
            FxGeometry.ringDir(b, c, at.x, at.y, at.z, out,
                    (float) (r0 * (0.7 + FLICKER_REACH * weight * grow)), 0.036f * scale,
                    f.hard() ? PALE : LIME, alpha, 14);
            FxGeometry.starBurst(b, c, camLeft, camUp, at.x, at.y, at.z,
                    r0 * (1.1f + 1.6f * weight) * (1 - k), r0 * 0.30f, f.hard() ? 6 : 4,
                    LIME, PALE, alpha * 0.8f, t * 0.22f);
        }
    }

    /** The ground ring around the landing. */
    private void drawGroundRing(VertexConsumer b, Vec3 c, Vector3f camLeft, Vector3f camUp, float t) {
        // ringPts is null until the first layGroundRing call, which happens in BLOOM. The ring
        // then fades in over four ticks.
        if (ringPts == null || t <= driftEnd) return;
        float alpha = 0.34f * clamp01((t - driftEnd) / 4f) * fade;
        if (alpha <= 0.02f) return;
        // a flat band ribbon fading from drone to chitin
        FxGeometry.ribbon(b, c, camLeft, camUp, ringPts,
                0.13f * scale, 0.13f * scale, DRONE, CHITIN, alpha, alpha * 0.5f);
    }

    // -------------------------------------------------------------- DARK PASS
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 c, Vector3f camLeft, Vector3f camUp, float t) {
        framesAt(t);
        drawFrontBody(fog, c, t);
        drawSkirt(fog, c, t);
        drawCoatShell(fog, c, t);
    }

    /** Dense chaff trailing the rolling front, kept above the ground. */
    private void drawFrontBody(VertexConsumer fog, Vec3 c, float t) {
        float k = crossing(t);
        if (k <= 0f || t > driftEnd + 4) return;
        float alpha = (float) Math.sin(Math.min(1f, k) * Math.PI) * 0.50f * fade;
        if (alpha <= 0.02f) return;
        Vec3 face = frontAt(t);
        Vec3 run = frontAxis();
        float r = frontRadius(t);
        // stacked upright discs reading as a rolling wall of swarm
        for (int i = 0; i < FRONT_PLATES; i++) {
            float back = i / (float) FRONT_PLATES;
            // The plates step backward from the face, from 0.35 r to about 1.35 r, and shrink and
            // thin as they go.
            Vec3 at = face.subtract(run.scale(r * (0.35 + back * 1.5)));
            // Each plate is lifted on its own ground height, so plates behind the front stay above
            // uneven terrain.
            double clear = groundAt(at.x, at.z).y + r * 0.35 + SKIRT_CLEAR;
            at = new Vec3(at.x, Math.max(clear, at.y), at.z);
            FxGeometry.disc(fog, c, at, run, r * (1f - back * 0.28f), FRONT_SEGS,
                    CHAFF, CHAFF_PALE, alpha * (0.85f - back * 0.45f), 0f);
        }
    }

    /** A frayed skirt standing on the ground behind the front. */
    private void drawSkirt(VertexConsumer fog, Vec3 c, float t) {
        float k = crossing(t);
        if (k <= 0f || t > driftEnd + 4) return;
        float alpha = (float) Math.sin(Math.min(1f, k) * Math.PI) * 0.34f * fade;
        if (alpha <= 0.02f) return;
        Vec3 face = frontAt(t);
        Vec3 run = frontAxis();
        Vec3 side = new Vec3(-run.z, 0, run.x);
        float r = frontRadius(t);
        float height = r * 0.55f;
        Vec3 prev = null;
        for (int i = 0; i <= SKIRT_PANELS; i++) {
            // s runs from -0.5 to 0.5, so the skirt spans about 2.1 r across, centred on the
            // front.
            double s = i / (double) SKIRT_PANELS - 0.5;
            Vec3 foot = face.add(side.scale(s * r * 2.1))
                    .subtract(run.scale(r * 0.4));
            Vec3 on = groundAt(foot.x, foot.z).add(0, SKIRT_CLEAR, 0);
            if (prev != null) {
                // Panel height shrinks toward the ends, down to 45% at the outermost panels.
                float taper = 1f - (float) Math.abs(s * 2) * 0.55f; // ragged ends
                FxGeometry.wall(fog, c, prev, on, height * taper,
                        CHAFF, CHAFF_PALE, alpha, 0f);
            }
            prev = on;
        }
    }

    /** The live shell: a churning dome that inflates as the coat lands
     *  and knocks back once on impact. */
    private void drawCoatShell(VertexConsumer fog, Vec3 c, float t) {
        float k = coat(t);
        if (k <= 0f) return;
        AABB b = foeShell();
        float alpha = 0.26f * k * fade;
        if (alpha <= 0.02f) return;
        Vec3 at = new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.45, b.getCenter().z);
        float r = (float) (Math.max(b.getXsize(), b.getZsize()) * 0.5 * 1.1 + b.getYsize() * 0.06);
        // the churning dome — several latitude bands = a living shell
        FxGeometry.sphereBand(fog, c, at, UP, r, -0.55f, 1.35f, 4, 16,
                CHAFF, CHAFF_PALE, alpha, alpha * 0.45f);
        // the impact knockback rings the coat radiates on landing
        if (landFlash > 0.03f) {
            // The knockback shell grows from 1.1 r to 2.0 r as landFlash decays, and fades out
            // with it.
            FxGeometry.sphereBand(fog, c, at, UP, r * (1.1f + (1 - landFlash) * 0.9f),
                    -0.35f, 1.2f, 3, 16, CHAFF_PALE, CHAFF, 0.30f * landFlash * fade, 0f);
        }
    }
}
