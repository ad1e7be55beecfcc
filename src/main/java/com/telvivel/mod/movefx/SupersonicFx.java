package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Supersonic move effect: a warp lens opens at the mouth, travels to the
 * target's head and hits, after which the target is outlined by two columns
 * of ring belts that sway apart and slowly settle.
 */
final class SupersonicFx extends AbstractMoveFx {

    private static final int CLEAR      = 0xFFE6EEF8;  // bending arcs inside the lens
    private static final int SMEAR      = 0xFFBFCBDA;  // smear arcs around the lens
    private static final int WASH       = 0xFF161A20;  // dark sphere behind the lens
    private static final int CORD       = 0xFFCDBDF0;  // ring belts
    private static final int VIOLET     = 0xFF9B6BFF;  // motes / head shell
    private static final int DIM_VIOLET = 0xFF4B2E80;  // motes / head shell, darker

    private static final int NOMINAL_TICKS = 46;
    private static final int VOICE_END_N   = 14;   // lens opens at the mouth
    private static final int CROSS_END_N   = 26;   // lens reaches the head
    private static final int DOUBLE_END_N  = 38;   // split rings at full sway
    private final int voiceEnd, crossEnd, doubleEnd;

    // ── Smear arcs: fixed-seed arcs around the lens ─────────────────────────
    private static final int SMEARS = 15;
    private static final int SMEAR_BANDS = 8;    // distinct radii
    private static final int SMEAR_SIDES = 5;
    private static final double SMEAR_INNER = 0.35, SMEAR_OUTER = 0.97;
    private static final float RIM_WIDTH = 0.035f; // base arc width
    private static final float LENS_ALPHA = 0.34f;
    private final double[] smearAngle = new double[SMEARS];
    private final double[] smearRadius = new double[SMEARS];
    private final double[] smearSpan = new double[SMEARS];

    // ── Bending arcs inside the lens ────────────────────────────────────────
    // Each arc lies along a chord offset from the lens centre and turns slowly
    // with the lens.
    private static final int BENDS = 8;
    private static final int BEND_POINTS = 4;    // points along each arc
    private static final float BEND_WIDTH = 0.05f;
    private static final float BEND_ALPHA = 0.35f;
    private final double[] bendAngle = new double[BENDS];
    private final double[] bendOffset = new double[BENDS];

    // ── Aftermath: ring belts around the target ─────────────────────────────
    private static final int BELTS = 7;
    private static final int BELT_POINTS = 15;
    private static final double BELT_STANDOFF = 1.12; // ring radius vs half-width
    private static final double BELT_SPAN = 0.92;     // column height as a fraction of the box
    private static final float BELT_CORD = 0.055f;
    private static final double SPLIT_WIDTH = 0.42;   // sway amplitude (× half-width)
    private static final double SPLIT_RATE = 0.34;
    private static final double TILT = 0.24;          // maximum axis tilt once settled
    private static final double PRECESS_RATE = 0.055; // axis precession
    private static final double BELT_SPIN = 0.02;     // ring spin
    private static final float SETTLE_FLOOR = 0.18f;
    private static final double GROUND_CLEAR = 0.06;

    private double floorY;     // ground y that the belts are kept above
    private double bodySpan = 1.0;
    private boolean arrived;

    SupersonicFx(Vec3 mouth, Entity victim, Vec3 fallback, float w, int ticks) {
        super(mouth, victim, fallback, w, ticks);
        voiceEnd = beat(VOICE_END_N);
        // The crossing and split beats stay at least six ticks after the previous beat, so short
        // durations still keep every phase and the crossing never divides by zero.
        crossEnd = Math.max(voiceEnd + 6, beat(CROSS_END_N));
        doubleEnd = Math.max(crossEnd + 6, beat(DOUBLE_END_N));
        floorY = fallback.y;

        // A fixed seed gives every instance the same smear and bend layout, so the lens looks
        // identical each time.
        Random rng = new Random(335335L);
        for (int i = 0; i < SMEARS; i++) {
            int band = i % SMEAR_BANDS;
            // Smears cycle through the eight bands. Example: band 0 gives radius 0.35, band 7
            // gives 0.97, and each band step adds about 0.089.
            smearRadius[i] = SMEAR_INNER + (SMEAR_OUTER - SMEAR_INNER) * band / (SMEAR_BANDS - 1.0);
            smearSpan[i] = 0.35 + rng.nextDouble() * 0.75;
            // The later smears sit roughly opposite an earlier one, with some jitter.
            smearAngle[i] = i < SMEAR_BANDS ? rng.nextDouble() * Math.PI * 2
                    : smearAngle[i - SMEAR_BANDS] + Math.PI + (rng.nextDouble() - 0.5) * 0.6;
        }
        for (int i = 0; i < BENDS; i++) {
            bendAngle[i] = rng.nextDouble() * Math.PI * 2;
            // Spreads the eight offsets evenly from -0.6 to 0.6. The middle pair sits at about
            // ±0.086, so no chord passes exactly through the centre.
            bendOffset[i] = ((i / (double) (BENDS - 1)) - 0.5) * 1.2; // chord offsets across the lens
        }
    }

    /**
     * Rescales a beat tuned for a 46-tick run to the actual duration, rounded and never below 1.
     * Example: with a duration of 23, beat(26) is 13 and beat(14) is 7.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * (float) duration / NOMINAL_TICKS)); }

    private void measure() {
        // The span and floor are re-read every tick, so the effect follows a target that grows,
        // moves or stands on changing ground.
        bodySpan = Math.max(0.8, targetBox.getSize());
        floorY = ground().y;
    }

    private Vec3 head() {
        double h = Math.max(0.6, targetBox.getYsize());
        // The head point sits 22% of the box height below the top, with the height clamped to at
        // least 0.6 for very short boxes.
        return new Vec3(impactPoint.x, targetBox.maxY - h * 0.22, impactPoint.z);
    }

    private float crossing(float age) {
        if (age <= voiceEnd) return 0;
        float t = (age - voiceEnd) / Math.max(1, crossEnd - voiceEnd);
        t = Math.min(1, t);
        // Smoothstep easing: 0 at the end of the voice beat, 1 at crossEnd, with zero slope at
        // both ends, so the lens starts and arrives gently.
        return t * t * (3 - 2 * t);
    }

    private Vec3 lensAt(float age) {
        // The lens starts 0.3 body spans ahead of the mouth along the horizontal facing. A dir
        // with no horizontal part would normalize to zero, leaving the start at the mouth.
        Vec3 from = mouth().add(new Vec3(dir.x, 0, dir.z).normalize().scale(bodySpan * 0.30));
        return from.add(head().subtract(from).scale(crossing(age)));
    }

    private float lensRadius(float age) {
        // The lens grows over the first 70% of the voice beat. Its radius is then 0.14 plus 0.85
        // times a factor running from 0.55 to 1 as it crosses.
        float show = Math.min(1f, age / Math.max(1f, voiceEnd * 0.7f));
        return (float) (bodySpan * (0.14 + 0.85 * show * (0.55 + 0.45 * crossing(age))));
    }

    // Fades in over the first three ticks and out over three ticks after the crossing.
    private float lensStrength(float age) {
        // At crossEnd the strength is 1, then it falls to 0 three ticks later. Both renderers skip
        // drawing below 0.02.
        if (age >= crossEnd) return Math.max(0f, 1f - (age - crossEnd) / 3f);
        return Math.min(1f, age / 3f);
    }

    @Override protected void onTick() {
        measure();
        // Phase boundaries are inclusive, so each beat's last tick still belongs to that beat.
        if (age <= voiceEnd) open();
        else if (age <= crossEnd) carry();
        else if (age <= doubleEnd) split();
        else lean();
    }

    /** Opening beat: the lens grows at the mouth under rising notes. */
    private void open() {
        // Age 1 is the one tick where the self-channel starts and the opening sound plays. It
        // lasts until two ticks after the lens reaches the head.
        if (age == 1) {
            channelSelf(crossEnd + 2f);
            sound(mouth(), SoundEvents.CONDUIT_ATTACK_TARGET, 0.55f, 1.65f);
        }
        gatherSelf(0.35f);
        if (age % 3 == 0) {
            // The note pitch rises with progress, from 1.35 toward 1.9 at the end of the voice
            // beat.
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.10f, 1.35f + (float) age / voiceEnd * 0.55f);
        }
    }

    /** The lens travels to the target's head. */
    private void carry() {
        if (age == voiceEnd + 1) {
            thrustSelf(0f);
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.95f);
        }
        braceSelf(0.25f);
        if (age % 3 == 0) sound(lensAt(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.09f, 1.9f - 0.55f * crossing(age));
        if (age % 4 == 0) sound(lensAt(age), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.22f, 0.55f + 0.2f * crossing(age));
    }

    /** Arrival: one hit, then a two-note pulse and motes around the head. */
    private void split() {
        // The flag makes the strike land exactly once, on the first split tick, however many split
        // ticks follow.
        if (!arrived) {
            arrived = true;
            strikeTarget(0.40f, React.WOOZY);
            traumaNear(0.08f, 14);
            sound(head(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.30f, 0.55f);
            sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 0.62f);
            sound(head(), SoundEvents.WOOL_HIT, 0.20f, 0.70f);
        }
        // Two close notes, slightly detuned against each other.
        if (age % 4 == 0) {
            float base = 0.82f + rnd.nextFloat() * 0.10f;
            sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.08f, base);
            // A 6% higher second note gives the detuned pair.
            sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.08f, base * 1.06f);
        }
        if (age % 3 == 0) {
            mote(head().add(jitter(bodySpan * 0.30)), jitter(0.01), 10 + rnd.nextInt(6),
                    0.032f, VIOLET, DIM_VIOLET, 0f, 0.95f);
        }
    }

    /** Aftermath: a low note, then sparse motes rising off the head. */
    private void lean() {
        if (age == doubleEnd + 1) {
            sound(head(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.18f, 0.50f);
        }
        if (age % 5 == 0) {
            mote(head().add(jitter(bodySpan * 0.24)), new Vec3(0, 0.008, 0), 12 + rnd.nextInt(6),
                    0.026f, DIM_VIOLET, VIOLET, 0f, 0.96f);
        }
    }

    @Override protected void renderCore(VertexConsumer v, Vec3 cam, Vector3f left, Vector3f up, float age) {
        float a = lensStrength(age);
        if (a > 0.02f) lens(v, cam, left, up, lensAt(age), lensRadius(age), a, age);
        // The outline starts only after the crossing, when the lens is already fading.
        if (age > crossEnd) outline(v, cam, left, up, age);
    }

    /** The lens: smear arcs plus bending arcs inside it. */
    private void lens(VertexConsumer v, Vec3 cam, Vector3f left, Vector3f up,
                      Vec3 at, float radius, float a, float age) {
        // Arc alpha scales with lens strength and the effect's global fade. Outer smears are drawn
        // wider and brighter.
        float off = LENS_ALPHA * a * fade;
        double t = age * 0.035; // slow turn
        for (int i = 0; i < SMEARS; i++) {
            double ang = smearAngle[i] + t;
            float r = (float) (radius * smearRadius[i]);
            MoveFxDraw.camArc(v, cam, left, up, at, r, RIM_WIDTH * (float) (1.2 + smearRadius[i] * 2),
                    SMEAR, off * (float) (0.5 + smearRadius[i]), SMEAR_SIDES, ang, ang + smearSpan[i]);
        }
        bends(v, cam, left, up, at, radius, BEND_ALPHA * a * fade, t);
    }

    /** Bowed arcs across the lens, in the camera plane. */
    private void bends(VertexConsumer v, Vec3 cam, Vector3f left, Vector3f up,
                       Vec3 at, float radius, float a, double t) {
        if (a <= 0.01f) return;
        Vec3 l = new Vec3(left.x, left.y, left.z), u = new Vec3(up.x, up.y, up.z);
        Vec3[] pts = new Vec3[BEND_POINTS];
        for (int i = 0; i < BENDS; i++) {
            double ang = bendAngle[i] + t;
            Vec3 chord = l.scale(Math.cos(ang)).add(u.scale(Math.sin(ang)));
            Vec3 lift = l.scale(-Math.sin(ang)).add(u.scale(Math.cos(ang)));
            // Arc along a chord offset from the centre, endpoints inside the lens,
            // bowed away from the centre.
            double off = bendOffset[i] * radius * 0.6;
            // The half-length of the chord inside a circle, clamped so a large offset still gives
            // a short arc, then shrunk 5% to keep the endpoints inside the rim.
            double half = Math.sqrt(Math.max(0.01, radius * radius - off * off)) * 0.95;
            double side = off < 0 ? -1 : 1;
            for (int p = 0; p < BEND_POINTS; p++) {
                double s = -1 + 2 * p / (double) (BEND_POINTS - 1);
                // The bow is a parabola that is zero at the ends and a quarter of the radius at
                // the middle. It pushes outward on the same side as the offset.
                double bow = (1 - s * s) * 0.25 * radius * side;
                pts[p] = at.add(chord.scale(s * half)).add(lift.scale(off + bow));
            }
            FxGeometry.ribbon(v, cam, left, up, pts, BEND_WIDTH, BEND_WIDTH, CLEAR, CLEAR, a, a);
        }
    }

    /** The aftermath: two ring columns sized from the target's box, swaying apart and settling. */
    private void outline(VertexConsumer v, Vec3 cam, Vector3f left, Vector3f up, float age) {
        float up1 = Math.min(1f, (age - crossEnd) / 3f);
        if (up1 <= 0.02f) return;
        float a = 0.55f * up1 * fade;
        double half = Math.max(0.30, targetBox.getXsize() * 0.5) * BELT_STANDOFF;
        double height = Math.max(0.6, targetBox.getYsize());

        // Full sway until doubleEnd, then it eases down to SETTLE_FLOOR.
        float settle = age <= doubleEnd ? 1f
                : Math.max(SETTLE_FLOOR, 1f - (age - doubleEnd) / Math.max(4, duration - doubleEnd));
        // Opposite signs on the two columns make them sway mirror-wise along the horizontal
        // perpendicular of dir.
        double split = Math.cos((age - crossEnd) * SPLIT_RATE) * half * SPLIT_WIDTH * settle;
        // Tilt grows as the sway settles, reaching at most 0.24 × 0.82 rad at the floor.
        double wobble = TILT * (1f - settle);
        double adrift = age * PRECESS_RATE;
        // Shared axis: tilts further as the sway settles and precesses slowly.
        Vec3 node = new Vec3(Math.sin(wobble) * Math.cos(adrift), Math.cos(wobble),
                Math.sin(wobble) * Math.sin(adrift)).normalize();

        Vec3 along = new Vec3(-dir.z, 0, dir.x);
        // Falls back to the x axis when dir is vertical, where the perpendicular vanishes.
        along = along.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : along.normalize();
        belts(v, cam, left, up, along.scale(split), node, half, height, a * 0.85f, age);
        belts(v, cam, left, up, along.scale(-split), node, half, height, a * 0.85f, age);

        // A faint shell around the head.
        FxGeometry.sphereBand(v, cam, head(), node, (float) (half * 0.75),
                -(float) Math.PI / 2, (float) Math.PI / 2, 2, 10,
                DIM_VIOLET, VIOLET, 0.060f * up1 * fade, 0.11f * up1 * fade);
    }

    /** A column of rings around the axis through the target's centre, shifted
     *  sideways and kept just above the floor. */
    private void belts(VertexConsumer v, Vec3 cam, Vector3f left, Vector3f up, Vec3 off, Vec3 node,
                       double half, double height, float a, float age) {
        Vec3[] f = frame(node);
        Vec3[] pts = new Vec3[BELT_POINTS + 1];
        for (int w = 0; w < BELTS; w++) {
            // Rings sit at band centres (k from 1/14 to 13/14) along the axis and span 92% of the
            // box height.
            double k = (w + 0.5) / BELTS;
            // Ring radius bows out at the mid-column.
            double bow = 0.8 + 0.2 * Math.sin(k * Math.PI);
            double ring = half * bow;
            Vec3 c = targetCenter.add(node.scale((k - 0.5) * height * BELT_SPAN)).add(off);
            // The extra point repeats the first one at 2π so the ribbon closes the ring.
            for (int p = 0; p <= BELT_POINTS; p++) {
                double ph = age * BELT_SPIN + Math.PI * 2 / BELT_POINTS * p;
                Vec3 q = c.add(f[0].scale(Math.cos(ph) * ring)).add(f[1].scale(Math.sin(ph) * ring));
                double g = floorY + GROUND_CLEAR;
                // Points below the floor are lifted to 0.06 above it. Only y is clamped, so rings
                // flatten against the ground instead of sinking into it.
                pts[p] = q.y < g ? new Vec3(q.x, g, q.z) : q;
            }
            FxGeometry.ribbon(v, cam, left, up, pts, BELT_CORD, BELT_CORD, CORD, CORD, a, a * 0.6f);
        }
    }

    private static Vec3[] frame(Vec3 z) {
        Vec3 n = z.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : z.normalize();
        // The reference axis switches when n is nearly vertical, so the cross product never
        // degenerates. The two returned axes are perpendicular to n and to each other.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 x = n.cross(ref).normalize();
        return new Vec3[]{x, n.cross(x).normalize()};
    }

    /** A dark sphere behind the lens while the lens is visible. */
    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float age) {
        float a = lensStrength(age);
        if (a <= 0.02f) return;
        Vec3 at = lensAt(age);
        float r = lensRadius(age) * 0.92f;
        FxGeometry.sphereBand(fog, cam, at, new Vec3(0, 1, 0), r,
                -(float) Math.PI / 2, (float) Math.PI / 2, 5, 20, WASH, WASH, 0.30f * a * fade, 0.30f * a * fade);
    }
}
