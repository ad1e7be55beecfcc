package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * GRUDGE, cast on yourself. Cold motes draw in around you, threads pull free and trail back to a
 * single knot that hangs in front of you, gives one pull, then flares. In the last beats the knot
 * smolders and a faint ring spreads on the ground under your feet.
 * <p>
 * Lifecycle: close (the cold draws in) -> fed (each thread pulls free toward the knot, the
 * cord swells with the taken measure) -> recoil (threads reel in to the held knot) -> crack
 * (the knot gives one hard pull and flares) -> brand (the knot warms and smolders) -> end
 * (the ground ring fades out).
 * <p>
 * Every phase cut is authored at {@link #NOMINAL} ticks and scaled onto the real duration,
 * so a longer durationTicks SLOWS the sequence instead of dropping phases.
 */
final class GrudgeFx extends AbstractSelfFx {

    // Violet / near-black palette.
    private static final int VOID_CORE = 0xFF150C1E;      // heaviest dark
    private static final int MURK = 0xFF241A2E;           // deep murk
    private static final int VIOLET = 0xFF9A4DFF;         // the draw color
    private static final int MAGENTA = 0xFFD46BFF;        // smolder
    private static final int PALE = 0xFFE7CCFF;           // cold wisp accent

    // Timeline. NOMINAL = reference tick count. The cuts below are ticks of the NOMINAL run;
    // the actual cut = beat(nominalCut) so the shape holds for any length.
    private static final int NOMINAL = 52;
    private static final int COLD_END = 10;     // the cold draw-in (0 -> COLD_END)
    private static final int CORD_END = 26;     // threads free (COLD_END -> CORD_END)
    private static final int KNOT_END = 34;     // hoops seat, then the flare (CORD_END -> KNOT_END)
    private static final int END_AT = 52;       // brand + the ground ring, then gone

    private static final int STRANDS = 8;       // threads that trail back to the knot
    private static final int STRAND_SEGS = 5;
    private static final int SNAP_BACK = 2;
    private static final int SHELL_RINGS = 5;

    /** Cold wisps: height band on the body and how far out they start. */
    private static final double SHELL_LOW = 0.10;
    private static final double SHELL_HIGH = 0.92;
    private static final double SHELL_OPEN = 2.10;
    private static final double TAPER = 0.42;
    private static final double PROUD = 1.05;
    private static final double CLEAR = 1.55;

    private static final int CORD_SIDES = 8;
    private static final int HOOPS = 3;
    private static final int HOOP_SEGS = 14;
    private static final int BRAND_SEGS = 16;
    private static final int PULSE_PERIOD = 11;
    private static final int GROUND_SEGS = 26;
    private static final double GROUND_LIFT = 0.04;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Per-thread anchor on the body: a side angle, a height fraction and its own slack. */
    private record Strand(double yaw, double heightF, double slack) {}

    private final Strand[] strands = new Strand[STRANDS];
    /** Per-hoop start tick, spread across the cord...knot phase. */
    private final int[] hoopAt = new int[HOOPS];
    private final int coldEnd, cordEnd, knotEnd, endAt;
    private Vec3 face = new Vec3(0, 0, 1);
    private float crack = 0;
    private boolean tied, marked;
    private Vec3[] ringPts;

    // One-frame silhouette memo, so the body box is resolved once per time value.
    private float memoT = Float.NaN;
    private AABB memoShell;

    GrudgeFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);

        // Scale each authored phase cut by durationTicks. beat() rounds to the nearest
        // tick with a floor of 1; the clamps below keep every cut strictly ordered, so the
        // phase boundaries never invert for a very short duration.
        this.coldEnd = Math.max(4, beat(COLD_END));
        // Each phase gets a minimum length even when scaling would squeeze it: at least 8 ticks
        // for the threads and 4 for the knot. At the nominal 52 ticks these floors never bind (10,
        // 26, 34).
        this.cordEnd = Math.max(coldEnd + 8, beat(CORD_END));
        this.knotEnd = Math.max(cordEnd + 4, beat(KNOT_END));
        // The knotEnd + 6 floor takes precedence over duration - 1, so for a very short run endAt
        // can land at or past the last tick. Example at duration 26: the cuts come out as 5, 13,
        // 17 and min(25, 26) = 25, which the floor leaves at 25.
        this.endAt = Math.max(knotEnd + 6, Math.min(duration - 1, beat(END_AT)));

        // Hoops are spaced evenly across the CORD...KNOT phase, scaled to the run.
        for (int i = 0; i < HOOPS; i++) {
            // The "- 1" keeps the last hoop strictly before knotEnd. At the nominal run, (34 - 26
            // - 1) * i / 3 gives starts of 26, 28 and 31.
            hoopAt[i] = cordEnd + (int) Math.round((knotEnd - cordEnd - 1) * i / (double) HOOPS);
        }

        // An even set of anchor angles round the body so the threads read as a little sheaf
        // that converges, each with its own slack.
        for (int i = 0; i < STRANDS; i++) {
            double k = i / (double) STRANDS;
            // (i * 5) % 8 visits every height slot 0..7 exactly once (0, 5, 2, 7, 4, 1, 6, 3),
            // because 5 and 8 share no factor. Neighbouring angles therefore get well-separated
            // heights, and the band is covered evenly.
            strands[i] = new Strand(k * Math.PI * 2 + rnd.nextDouble() * 0.3,
                    SHELL_LOW + (SHELL_HIGH - SHELL_LOW) * ((i * 5 % STRANDS) / (double) (STRANDS - 1)),
                    0.25 + rnd.nextDouble() * 0.35);
        }
    }

    /** Map a NOMINAL-reference tick to the actual run (floored at 1, 52 -> duration). */
    private int beat(int nominal) {
        // The int product is taken before the float divide, so this is exact for tick counts in
        // range. Example: nominal 10 at duration 26 gives round(260 / 52) = 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : Math.min(1, v); }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    // ---- shapes -------------------------------------------------------------------------------

    /**
     * Recompute and cache the silhouette once per time value {@code t}, preferring the posed
     * user box and falling back to the plain body box. Every helper below reads {@link #shell()}.
     */
    private void frameAt(float t) {
        // memoT starts as NaN, which never equals any t, so the first call always computes. The
        // null check covers a memo that was never filled.
        if (t == memoT && memoShell != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        memoShell = posed != null ? posed : body();
    }

    /** The current cached silhouette; computed for the current age if nothing is cached yet. */
    private AABB shell() {
        // A helper may run before any frameAt in this frame. In that case the box is resolved for
        // the integer age.
        if (memoShell == null) frameAt(age);
        return memoShell;
    }

    /** The body's longest axis, used to size everything to the caster. */
    private double reach() {
        AABB b = shell();
        // The 0.1 floor keeps every size derived from reach positive when the box is degenerate.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Cylinder radius at a 0..1 height along the body, with a gentle crown. */
    private double flank(double u) {
        AABB b = shell();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // The radius is (1 - TAPER) = 0.58 of the half-width at the feet and the crown, and the
        // full half-width at mid-height, all times PROUD. It never drops below 0.1.
        return Math.max(0.1, wide * ((1 - TAPER) + TAPER * Math.sin(Math.PI * clamp01((float) u))) * PROUD);
    }

    /** Point on the body's vertical axis at height fraction {@code u}. */
    private Vec3 axisAt(double u) {
        AABB b = shell();
        return new Vec3(b.getCenter().x, b.minY + b.getYsize() * clamp01((float) u), b.getCenter().z);
    }

    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        // This is the horizontal look direction for the entity's yaw, with yaw 0 giving +Z.
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // With no target entity, or a degenerate vector, the previous facing is kept, so the knot
        // never jumps to the origin direction.
        if (f.lengthSqr() > 1e-6) face = f.normalize();
    }

    private Vec3 rootAt(Strand th) {
        Vec3 out = new Vec3(Math.cos(th.yaw), 0, Math.sin(th.yaw));
        return axisAt(th.heightF).add(out.scale(flank(th.heightF)));
    }

    /** The cord's hang point, in front of the user. */
    private Vec3 cordAt() {
        return axisAt(0.58).add(face.scale(flank(0.58) * CLEAR));
    }

    // ---- phase maps (smooth ramps, so nothing snaps) ------------------------------------------

    private float closed(float t) { return ease(t / (float) coldEnd); }

    private float fed(float t) {
        return ease((t - (float) coldEnd) / Math.max(1, cordEnd - coldEnd));
    }

    private float recoil(float t) {
        // This is 0 until the crack has fired, then it ramps to 1 over SNAP_BACK ticks.
        // drawStrands stops drawing once it reaches 1.
        return tied ? ease((t - (float) knotEnd) / (float) SNAP_BACK) : 0;
    }

    /** 0 = no cord yet, 1 = all threads drawn into the cord. */
    private float cordMass(float t) {
        // Once tied, the mass is held at 1 even if fed() would read lower.
        return t < coldEnd ? 0 : Math.max(fed(t), tied ? 1 : 0);
    }

    private float hoop(int i, float t) { return ease((t - (float) hoopAt[i]) / 3.0f); }

    /** The smolder: after the crack the knot warms and pulses, settling into a steady ember. */
    private float brand(float t) {
        if (t < knotEnd) return 0;
        float k = t - knotEnd;
        // A steady ember with two fading pulses over it.
        float ember = 0.42f + 0.10f * (float) Math.sin(k * 0.22);
        // This is a sawtooth that jumps to +0.55 at each period start and decays linearly. It runs
        // only for the first two periods after knotEnd (k < 22), which lines up with the pulse
        // sounds in onTick.
        float pulse = k < PULSE_PERIOD * 2 ? 0.55f * (1 - (k % PULSE_PERIOD) / (float) PULSE_PERIOD) : 0;
        return Math.min(1, ember + pulse);
    }

    // ---- the tick script ------------------------------------------------------------------------

    @Override
    protected void onTick() {
        frameAt(age);
        updateFace();
        double span = reach();
        if (age == 1) {
            sound(center(), SoundEvents.SOUL_ESCAPE.value(), 0.52f, 0.7f);
            sound(center(), SoundEvents.BEACON_DEACTIVATE, 0.4f, 0.6f);
        }

        // A rising brace until the knot is tied.
        if (age <= knotEnd) braceSelf(0.30f + 0.40f * clamp01(age / (float) knotEnd));

        // ---- close: cold motes stream inward along the body ----
        if (age <= coldEnd) {
            float close = closed(age);
            for (int k = 0; k < 4; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double u = SHELL_LOW + rnd.nextDouble() * (SHELL_HIGH - SHELL_LOW);
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                double r = flank(u) * (1 + SHELL_OPEN * (1 - close));
                mote(axisAt(u).add(out.scale(r)).add(0, (rnd.nextDouble() - 0.5) * span * 0.10, 0),
                        out.scale(-(0.05 + rnd.nextDouble() * 0.05)), 8 + rnd.nextInt(5),
                        0.042f * scale, VIOLET, MURK, 0, 0.95f);
            }
            if (age % 3 == 0) sound(center(), SoundEvents.SCULK_BLOCK_CHARGE,
                    0.26f, 0.62f + close * 0.22f);
        }
        if (age == coldEnd) sound(cordAt(), SoundEvents.SOUL_SAND_STEP, 0.45f, 0.58f);

        // ---- threads free: one strand at a time lets go toward the cord ----
        if (age > coldEnd && age <= cordEnd) {
            // The index is clamped because the last tick of the phase maps exactly to STRANDS. At
            // the nominal run, age 26 gives 16 * 8 / 16 = 8, which is clamped to 7.
            int idx = Math.min(STRANDS - 1,
                    (int) ((age - coldEnd) * STRANDS / (float) Math.max(1, cordEnd - coldEnd)));
            // Threads release on even ticks only, so each strand fires about once as the index
            // sweeps.
            if (age % 2 == 0) {
                Vec3 root = rootAt(strands[idx]);
                sound(root, SoundEvents.SCULK_VEIN_BREAK, 0.20f, 0.6f + idx * 0.055f);
                for (int k = 0; k < 2; k++) {
                    Vec3 to = cordAt();
                    mote(root.add(jitter(span * 0.03)), to.subtract(root).normalize().scale(0.05 + rnd.nextDouble() * 0.04),
                            10 + rnd.nextInt(5), 0.038f * scale, PALE, VIOLET, 0, 0.95f);
                }
            }
        }

        // ---- hold: the hoops seat over the cord ----
        for (int i = 0; i < HOOPS; i++) {
            if (age == hoopAt[i]) sound(cordAt(), SoundEvents.SCULK_BLOCK_BREAK, 0.34f, 0.6f + i * 0.14f);
        }

        // ---- crack: one hard pull, then close on the held knot ----
        if (age >= knotEnd && !tied) {
            tied = true;
            // crack decays by 0.82 per tick at the end of onTick. It falls below the 0.03 draw
            // cutoff after about 18 ticks.
            crack = 1;
            Vec3 at = cordAt();
            sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.60f, 0.55f);
            sound(at, SoundEvents.SOUL_SAND_PLACE, 0.52f, 0.60f);
            sound(center(), SoundEvents.EVOKER_CAST_SPELL, 0.34f, 0.7f);
            traumaNear(0.09f, 22);

            // One pull: motes shoot from the knot back along every thread.
            for (Strand th : strands) {
                Vec3 root = rootAt(th);
                Vec3 back = root.subtract(at).normalize();
                for (int k = 0; k < 3; k++) {
                    mote(at.add(jitter(span * 0.05)), back.scale(0.10 + rnd.nextDouble() * 0.07)
                            .add(jitter(0.02)), 9 + rnd.nextInt(5), 0.044f * scale, PALE, MAGENTA, 0, 0.92f);
                }
            }
            // The flare: sparks thrown out and slightly up.
            for (int k = 0; k < 20; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(at.add(jitter(span * 0.08)), out.scale(0.07 + rnd.nextDouble() * 0.06)
                        .add(0, 0.02, 0), 16 + rnd.nextInt(10), 0.048f * scale, MAGENTA, VOID_CORE, 0.0014f, 0.94f);
            }
        }

        // ---- the ground ring grows under the caster ----
        if (age >= knotEnd && age <= endAt) {
            Vec3 g = casterGround();
            double r = span * 0.5 + span * 1.6 * ease((age - knotEnd) / (float) Math.max(1, endAt - knotEnd));
            Vec3[] pts = new Vec3[GROUND_SEGS + 1];
            for (int i = 0; i <= GROUND_SEGS; i++) {
                double a = Math.PI * 2 / GROUND_SEGS * i;
                pts[i] = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r).add(0, GROUND_LIFT, 0);
            }
            // The ring is built in the tick rather than per frame, so that rendering only reads a
            // finished array.
            this.ringPts = pts;
        }

        // ---- brand: the knot warms ----
        if (tied && !marked) {
            marked = true;
            sound(cordAt(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.30f, 0.6f);
        }
        // These ticks match the start of each brand() pulse period, though the sound continues
        // past the two visible pulses, up to endAt.
        if (tied && age > knotEnd && (age - knotEnd) % PULSE_PERIOD == 0 && age < endAt) {
            sound(cordAt(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.24f, 0.55f);
            Vec3 at = cordAt();
            for (int k = 0; k < 5; k++) {
                mote(at.add(jitter(span * 0.05)), jitter(0.018).add(0, 0.014, 0), 14 + rnd.nextInt(8),
                        0.036f * scale, MAGENTA, VIOLET, -0.0006f, 0.96f);
            }
        }
        // The decay runs after the crack block, so the crack tick itself ends at 0.82.
        crack *= 0.82f;
    }

    // ---- opaque core pass ----------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The box is resolved once for this partial tick, so every layer below sizes against the
        // same silhouette.
        frameAt(t);

        drawStrands(buffer, cam, camLeft, camUp, t);
        drawCord(buffer, cam, camLeft, camUp, t);
        drawBrand(buffer, cam, t);
        drawGroundRing(buffer, cam, camLeft, camUp, t);
    }

    // ---- dark pass (fog) -----------------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The fog pass may run without the core pass, so it resolves the box itself.
        frameAt(t);

        // The cold wisp shell draws in from the body.
        float close = closed(t);
        // The shell holds its alpha through the knot, then fades to nothing over 8 ticks after
        // knotEnd.
        float alpha = (t <= knotEnd ? 0.34f : 0.34f * (1 - clamp01((t - knotEnd) / 8.0f))) * fade;
        if (alpha > 0.02f) {
            for (int i = 0; i < SHELL_RINGS; i++) {
                double u = SHELL_LOW + (SHELL_HIGH - SHELL_LOW) * i / (double) (SHELL_RINGS - 1);
                Vec3 at = axisAt(u);
                // At close = 0 the rings start (1 + SHELL_OPEN) = 3.1 times the body radius and
                // shrink onto it as the cold closes.
                float r = (float) (flank(u) * (1 + SHELL_OPEN * (1 - close)));
                float k = (float) Math.sin(Math.PI * u);
                FxGeometry.ringDir(fog, cam, at.x, at.y, at.z, UP, r,
                        (0.055f + 0.045f * k) * scale, VOID_CORE, alpha * (0.5f + 0.5f * k), 20);
            }
        }

        // The dark disc behind the cord, sized by the cord's mass.
        float mass = cordMass(t);
        // The disc uses the same 0.085 radius factor as the cord shaft, widened by 1.5, so it sits
        // just behind it.
        if (mass > 0.05f) {
            Vec3 at = cordAt();
            float r = (float) (reach() * 0.085 * mass) * scale;
            FxGeometry.disc(fog, cam, at, face, r * 1.5f, 12, VOID_CORE, MURK, 0.62f * fade, 0);
        }
    }

    // ---- layers (opaque core) -----------------------------------------------------------------

    /** Cold threads: each strand runs from the body to the knot, then reels back in once tied. */
    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float out = fed(t);
        if (out <= 0.02f) return;
        float back = recoil(t);
        // Once the recoil is complete, the strands are fully reeled in and are skipped entirely.
        if (back >= 1) return;
        Vec3 knot = cordAt();
        float alpha = 0.42f * out * (1 - back) * fade;
        if (alpha <= 0.02f) return;
        // Early strands sag more than taut ones; each strand hangs by its own slack.
        double sagMax = (1 - out) * reach() * 0.22;
        for (Strand th : strands) {
            Vec3 root = rootAt(th);
            // After the knot is tied the strands shrink back toward their roots.
            Vec3 tip = root.lerp(knot, (1.0 - 0.15 * (1 - out)) * (1 - back));
            double sag = th.slack * sagMax;
            Vec3 prev = root;
            for (int s = 1; s <= STRAND_SEGS; s++) {
                double k = s / (double) STRAND_SEGS;
                Vec3 next = root.lerp(tip, k).subtract(0, Math.sin(Math.PI * k) * sag, 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                        (0.030f + 0.014f * (float) k) * scale, s > STRAND_SEGS / 2 ? PALE : VIOLET, alpha);
                prev = next;
            }
        }
    }

    /** The cord: a vertical shaft that swells with its wrapping hoops, then flares. */
    private void drawCord(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float mass = cordMass(t);
        if (mass <= 0.03f) return;
        Vec3 at = cordAt();
        double span = reach();
        // Swells with the taken measure; brighter while the crack lasts.
        float r = (float) (span * 0.085 * mass) * scale;
        float len = (float) (span * 0.30 * mass) * scale;
        float alpha = (0.55f + 0.40f * crack) * fade;

        // The core shaft, vertical, a violet-to-magenta body with a pale heart.
        Vec3 a = at.subtract(0, len * 0.5, 0);
        Vec3 b = at.add(0, len * 0.5, 0);
        FxGeometry.cylinder(buffer, cam, a, b, r, r, CORD_SIDES,
                VIOLET, MAGENTA, alpha * 0.7f, alpha * 0.7f);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, r * 0.8f, PALE, alpha);

        // The wrapping hoops, tightening as they seat.
        for (int i = 0; i < HOOPS; i++) {
            float k = hoop(i, t);
            if (k <= 0.02f) continue;
            // The hoops sit at -0.35, 0 and +0.35 of the cord length from the knot.
            double y = -len * 0.35 + (len * 0.35) * i;
            Vec3 c = at.add(0, y, 0);
            // Each hoop tightens from 2.2 to 1.1 times the cord radius over its 3-tick seat.
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, r * (2.2f - 1.1f * k),
                    0.030f * scale, MAGENTA, 0.60f * k * fade, HOOP_SEGS);
        }

        // The flare: a star burst from the knot, then a ring blown wide and fading.
        if (crack > 0.03f) {
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    r * (3.0f + (1 - crack) * 6.0f), r * 0.7f, 6, MAGENTA, PALE,
                    0.34f * crack * fade, t * 0.22f);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, face,
                    r * (2.0f + (1 - crack) * 7.0f), 0.055f * scale, VIOLET, 0.42f * crack * fade, BRAND_SEGS);
        }
    }

    /** The brand: the knot warms into a smoldering mark. */
    private void drawBrand(VertexConsumer buffer, Vec3 cam, float t) {
        float lit = brand(t);
        if (lit <= 0.03f) return;
        Vec3 at = cordAt();
        float r = (float) (reach() * 0.13) * scale;
        float alpha = 0.58f * lit * fade;
        // A rune ring with a bar across it.
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, face, r,
                0.050f * scale, VIOLET, alpha, BRAND_SEGS);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, face, r * 0.62f,
                0.030f * scale, MAGENTA, alpha * 0.8f, BRAND_SEGS);
        // This is the horizontal perpendicular to the facing, so the bar lies across the rune
        // ring. The fallback covers a zero facing.
        Vec3 bar = new Vec3(-face.z, 0, face.x);
        if (bar.lengthSqr() < 1e-6) bar = new Vec3(1, 0, 0);
        bar = bar.normalize().scale(r);
        FxGeometry.cylinder(buffer, cam, at.subtract(bar), at.add(bar), 0.028f * scale, 0.028f * scale, 6,
                PALE, PALE, alpha, alpha);
    }

    /** The ground ring under the caster: a faint violet circle that fades as it spreads. */
    private void drawGroundRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (ringPts == null || t < knotEnd) return;
        // The ground ring uses the same span as its growth in onTick. Alpha falls off as 1 - k
        // squared, so it stays strong early and drops fast at the end.
        float k = clamp01((t - knotEnd) / Math.max(1, endAt - knotEnd));
        float alpha = (1 - k * k) * 0.50f * fade;
        if (alpha <= 0.02f) return;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, ringPts, (0.20f + 0.14f * (1 - k)) * scale,
                (0.20f + 0.14f * (1 - k)) * scale, VIOLET, MURK, alpha, alpha * 0.4f);
    }
}
