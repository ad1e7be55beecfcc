package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <p><b>Purify</b> lays a mark on the ground round the foe and draws their foulness out of them
 * along seven strands into a single well floating above, where it is purified and then streamed
 * back to the caster.
 * <ul>
 *   <li><b>READ</b> — a ring kindles on the ground beneath the foe while venom motes rise off
 *       their body.</li>
 *   <li><b>DRAW</b> — strands lift from the foe's body and bow up into the well, a bead running
 *       along each one's drawing front; the foe shudders as they land.</li>
 *   <li><b>STILL</b> — the well flashes and turns from venom to clean, and dark dross drops
 *       out of it.</li>
 *   <li><b>RETURN</b> — the clean light streams from the well to the caster, while mark, strands
 *       and well fade; chimes ring at the end.</li>
 * </ul>
 */
final class PurifyFx extends AbstractMoveFx {

    // ---- palette ------------------------------------------------------------------------
    private static final int VENOM = -6606880;        // foe's foulness held in the strands
    private static final int DEEP_VIOLET = -12842402; // dark violet depth of the foulness
    private static final int SHEEN = -2512641;        // pale lavender sheen mid-transit
    private static final int CLEAN = -4197416;        // the pale mint gathered purity
    private static final int CLEAN_CORE = -851976;    // the point of light in the well
    private static final int DROSS = -14410196;       // the dross shed from the well
    private static final int BILE = -15400160;        // the dark fog round the foe and in the well

    // ---- timing (nominal ticks; scaled to {@link #duration}) ----------------------------
    private static final int NOMINAL = 52;
    private static final int READ_END = 10;   // foulness not yet drawn
    private static final int DRAW_END = 26;   // strands home — purity point complete
    private static final int STILL_END = 34;  // stillness: release flash + dross shed
    private static final int RETURN_END = 46; // stream home
    private static final int END_AT = 50;

    // ---- geometry -----------------------------------------------------------------------
    private static final int STRANDS = 7;        // strands drawn root -> well
    private static final int STRAND_SEGS = 8;    // polyline cells per drawn strand
    private static final double STRAND_BOW = 0.9; // lateral arc amplitude (well radii)
    private static final float STRAND_TICKS = 6.0f; // per-strand draw duration
    private static final float STRAND_STAGGER = 1.2f; // ticks between strand onsets
    private static final double WELL_R = 0.22;   // well orb radius (victim gauge units)
    private static final int WELL_SIDES = 14;
    private static final double WELL_RISE = 2.4; // well height above the crown (well radii)
    private static final int MARK_SEGS = 22;     // polygon cells of the kindled ring
    private static final double MARK_LIFT = 0.045; // ring deck above the ground
    private static final int DROSS_PIECES = 14;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Per-strand root offsets on the target box, in units of the box's size. */
    private final Vec3[] rootOffset = new Vec3[STRANDS];

    /** Phase boundaries (absolute states on the timeline). */
    private final int readEnd, drawEnd, stillEnd, returnEnd, endAt;

    // ---- per-frame memo --------------------------------------------------------------------
    private float memoT = Float.NaN;
    private AABB memoUser, memoTarget;

    // ---- committed spatial truths ------------------------------------------------------------
    /** Well centre, source-target heading and ground rim, recomputed in {@link #onTick}. */
    private Vec3 well;
    private Vec3 lay = new Vec3(1, 0, 0);
    private Vec3[] rim;

    // ---- once-only guard ---------------------------------------------------------------------
    private float stillFlash;
    private boolean opened, shuddered, stilled, paid;

    PurifyFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        readEnd = Math.max(4, beat(READ_END));
        // Each later boundary is forced at least a few ticks past the previous one, so short
        // durations still keep every phase nonempty and in order. With a duration of 10, beat(26)
        // gives 5, but drawEnd is raised to readEnd + 6.
        drawEnd = Math.max(readEnd + 6, beat(DRAW_END));
        stillEnd = Math.max(drawEnd + 4, beat(STILL_END));
        returnEnd = Math.max(stillEnd + 6, beat(RETURN_END));
        // endAt is capped at duration - 1 so the closing chimes fire before the effect ends,
        // unless the minimum gap after returnEnd pushes it past that cap.
        endAt = Math.max(returnEnd + 2, Math.min(duration - 1, beat(END_AT)));

        // Evenly spaced azimuths with a little jitter; elevation biased slightly upward.
        for (int s = 0; s < STRANDS; s++) {
            // The jitter of up to 0.4 rad is smaller than the 2π/7 spacing of about 0.9 rad, so
            // strands keep their angular order around the foe.
            double az = Math.PI * 2 / STRANDS * s + rnd.nextDouble() * 0.4;
            // The elevation factor falls in -0.28..0.52, so more roots sit above the box centre
            // than below it.
            double el = (rnd.nextDouble() - 0.35) * 0.8;
            // Offsets are in box-size units. Horizontal reach is 0.42 of the size, which puts
            // roots just inside the box half-width of 0.5.
            rootOffset[s] = new Vec3(
                    Math.cos(az) * 0.42, el * 0.42, Math.sin(az) * 0.42);
        }
    }

    private int beat(int nominal) {
        // Scales a nominal tick onto the actual duration and never returns below 1. With a
        // duration of 104, beat(26) is 52.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    /**
     * Smoothstep on the input clamped to 0..1, so out-of-range times give 0 or 1 instead of
     * overshooting.
     */
    private static float ease(float k) {
        k = clamp01(k);
        return k * k * (3f - 2f * k);
    }

    // =====================================================================================
    //  shape frame
    // =====================================================================================

    private void frameAt(float t) {
        // This memoises per frame time, so several calls within one render or tick reuse the same
        // boxes. The null check makes sure the first call always fills the memo, even when t is
        // NaN or equal to a stale value.
        if (t == memoT && memoUser != null) return;
        memoT = t;
        AABB pose = posedUserBox();
        // The posed box comes first. The caster's drawn box is the fallback, and if there is no
        // caster entity a box is built around source, reaching 1.4 below and 0.3 above it.
        if (pose != null) memoUser = pose;
        else {
            Entity u = userEntity();
            memoUser = u != null ? drawnBox(u)
                    : new AABB(source.subtract(0.6, 1.4, 0.6), source.add(0.6, 0.3, 0.6));
        }
        AABB live = posedTargetBox();
        memoTarget = live != null ? live : targetBox;
    }

    private AABB userShell() {
        // These lazily prime the memo at the current age, so helpers work even when called before
        // any frame has been set.
        if (memoUser == null) frameAt(age);
        return memoUser;
    }

    private AABB targetShell() {
        if (memoTarget == null) frameAt(age);
        return memoTarget;
    }

    /** The victim's largest axis. */
    private double victimGauge() {
        AABB t = targetShell();
        // The result is floored at 0.1 so a degenerate box still gives a visible well and visible
        // strand widths.
        return Math.max(0.1, Math.max(t.getYsize(), Math.max(t.getXsize(), t.getZsize())));
    }

    private float wellRadius() {
        return (float) (victimGauge() * WELL_R) * scale;
    }

    // =====================================================================================
    //  committed spatial truths
    // =====================================================================================

    private void survey() {
        Vec3 s = source, t = targetCenter;
        Vec3 horiz = new Vec3(t.x - s.x, 0, t.z - s.z);
        // When source and target are almost directly above one another, the horizontal heading
        // falls back to the horizontal part of dir.
        lay = horiz.lengthSqr() > 1.0e-6 ? horiz.normalize() : new Vec3(dir.x, 0, dir.z).normalize();
        double crown = Math.max(userShell().maxY, targetShell().maxY);
        Vec3 mid = s.add(t).scale(0.5);
        // The well floats over the midpoint, above both crowns.
        well = new Vec3(mid.x, Math.max(mid.y, crown) + wellRadius() * WELL_RISE, mid.z);
    }

    private Vec3 wellAt() {
        // Before survey has run, the well is placed 0.8 gauges above the target centre.
        return well != null ? well : targetCenter.add(0, victimGauge() * 0.8, 0);
    }

    /** The kindled ring round the target, laid on the ground surface beneath it. */
    private void layRim() {
        AABB t = targetShell();
        Vec3 c = t.getCenter();
        double hx = t.getXsize() * 0.72;
        double hz = t.getZsize() * 0.72;
        // The rim holds one extra point, and the last point repeats angle 2π, so the segment loop
        // closes the ring.
        Vec3[] rim = new Vec3[MARK_SEGS + 1];
        for (int i = 0; i <= MARK_SEGS; i++) {
            double a = Math.PI * 2 / MARK_SEGS * i;
            double x = c.x + Math.cos(a) * hx;
            double z = c.z + Math.sin(a) * hz;
            // Each rim point follows the ground under it, starting its search from the snapshot
            // targetBox.minY and not the posed box, then lifts slightly to avoid z-fighting.
            rim[i] = new Vec3(x, surfaceUnder(x, z, targetBox.minY) + MARK_LIFT, z);
        }
        // The new array is assigned only once it is fully built, so renderers never see a
        // partially filled rim.
        this.rim = rim;
    }

    /** Strand {@code i}'s root on the target box — follows the box's current pose. */
    private Vec3 rootAt(int i) {
        AABB t = targetShell();
        Vec3 o = rootOffset[i];
        Vec3 c = t.getCenter();
        return new Vec3(c.x + o.x * t.getXsize(),
                c.y + o.y * t.getYsize(),
                c.z + o.z * t.getZsize());
    }

    /** Strand draw progress 0..1 at time {@code t}, staggered along the fan. */
    private float drawn(int strand, float t) {
        // Strand s starts at readEnd + 1.2·s and takes 6 ticks. The last strand of seven starts
        // 7.2 ticks in and finishes 13.2 ticks after readEnd.
        return ease((t - (readEnd + strand * STRAND_STAGGER)) / STRAND_TICKS);
    }

    /** The purity point's gathered 0..1. */
    private float purity(float t) {
        if (t <= drawEnd) return 0f;
        // The denominator is floored at 1, so that equal phase boundaries do not cause a division
        // by zero.
        return ease((t - drawEnd) / Math.max(1, stillEnd - drawEnd));
    }

    /** Release amount 0..1 — the gathered purity flushing to the caster. */
    private float spent(float t) {
        if (t <= stillEnd) return 0f;
        return ease((t - stillEnd) / Math.max(1, returnEnd - stillEnd));
    }

    /** Strand point at {@code k} (0..1) root->well at {@code t}, bowed sideways and swaying. */
    private Vec3 strandPoint(int strand, float k, float t) {
        Vec3 root = rootAt(strand);
        Vec3 end = wellAt();
        Vec3 p = root.add(end.subtract(root).scale(k));
        Vec3 off = rootOffset[strand];
        Vec3 perp = new Vec3(off.x, 0, off.z);
        // If a root has no horizontal offset, the bow falls back to the source-target heading, so
        // normalize is never called on a zero vector.
        perp = perp.lengthSqr() > 1.0e-6 ? perp.normalize() : lay;
        // The sin term is zero at both ends, so the root and the well stay pinned while the middle
        // arcs.
        double bow = Math.sin(k * Math.PI);
        // Bow and sway ease off as purity grows.
        double ember = 1.0 - 0.6 * purity(t);
        double flutter = Math.sin(t * 0.14 + strand * 1.9) * wellRadius() * 0.10 * ember;
        return p.add(perp.scale(bow * wellRadius() * STRAND_BOW * ember + flutter));
    }

    // =====================================================================================
    //  tick
    // =====================================================================================

    @Override
    protected void onTick() {
        frameAt(age);
        survey();
        layRim();
        // The flash decays geometrically each tick, to about 0.22 after 10 ticks, and drawing
        // stops once it falls below 0.03.
        stillFlash *= 0.86f;

        // These once-only flags latch each event. Tests use >= and not ==, so that an event still
        // fires if a tick lands past its exact boundary.
        if (!opened) {
            opened = true;
            sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.36f, 0.85f);
            sound(targetCenter, SoundEvents.BOTTLE_FILL, 0.28f, 0.7f);
        }

        // --- reading: venom motes rise off the foe ---
        if (age <= readEnd) {
            for (int i = 0; i < 3; i++) {
                mote(onTargetBody(), jitter(0.004), 18 + rnd.nextInt(10),
                        0.034f * scale, VENOM, DEEP_VIOLET, 0f, 0.98f);
            }
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.16f, 0.8f + age * 0.035f);
            }
        }

        // --- drawing: each strand still in flight sheds motes along its front toward the well ---
        if (age > readEnd && age <= drawEnd) {
            for (int s = 0; s < STRANDS; s++) {
                float k = drawn(s, age);
                // Only strands still drawing shed motes. A strand that is just starting, or one
                // already home, sheds none.
                if (k <= 0.05f || k >= 1f) continue;
                Vec3 p = strandPoint(s, k, age);
                mote(p, wellAt().subtract(p).normalize().scale(0.07 + rnd.nextDouble() * 0.05),
                        10 + rnd.nextInt(6), 0.036f * scale, VENOM, SHEEN, 0f, 0.94f);
            }
            if (age % 2 == 0) {
                sound(wellAt(), SoundEvents.HONEY_BLOCK_SLIDE, 0.14f, 0.95f + (age - readEnd) * 0.035f);
            }
        }

        // --- the foe shudders, woozy, just before the draw completes ---
        if (age >= drawEnd - 3 && !shuddered) {
            shuddered = true;
            strikeTarget(0.35f, React.WOOZY);
            sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.34f, 0.7f);
        }

        // --- PURITY POINT: the fan gathers whole and the point of light kindles ---
        if (age >= drawEnd && !stilled) {
            stilled = true;
            stillFlash = 1f;
            Vec3 at = wellAt();
            sound(at, SoundEvents.FIRE_EXTINGUISH, 0.42f, 1.25f);
            sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.34f, 1.05f);
            sound(at, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.30f, 1.30f);
            for (int i = 0; i < 16; i++) {
                Vec3 out = jitter(1.0);
                // A zero jitter vector cannot be normalised, so that mote is skipped.
                if (out.lengthSqr() < 1.0e-6) continue;
                out = out.normalize();
                mote(at.add(out.scale(wellRadius() * 1.1)), out.scale(0.02 + rnd.nextDouble() * 0.02),
                        16 + rnd.nextInt(10), 0.038f * scale, CLEAN, CLEAN_CORE, 0f, 0.94f);
            }
        }

        // --- RELEASE: the purity streams across to the caster, who drinks it ---
        if (age > stillEnd && age <= returnEnd) {
            gatherSelf(0.55f);
            Vec3 end = wellAt();
            for (int i = 0; i < 3; i++) {
                Vec3 fromHost = onCasterBody();
                Vec3 v = fromHost.subtract(end);
                // Skipped when the sampled caster point coincides with the well, to avoid
                // normalising zero.
                if (v.lengthSqr() < 1.0e-6) continue;
                mote(end.add(jitter(wellRadius() * 0.5)), v.normalize().scale(0.09 + rnd.nextDouble() * 0.06),
                        12 + rnd.nextInt(6), 0.040f * scale, CLEAN, CLEAN_CORE, 0f, 0.95f);
            }
            if (age % 3 == 0) {
                sound(source, SoundEvents.HONEY_DRINK, 0.22f, 1.35f);
            }
        }

        // --- DROSS SHED: dark puffs drop out of the well and sink away ---
        if (age >= stillEnd + 2 && !paid) {
            paid = true;
            Vec3 at = wellAt();
            sound(at, SoundEvents.BEEHIVE_DRIP, 0.30f, 0.65f);
            sound(source, SoundEvents.PLAYER_BURP, 0.16f, 0.6f);
            for (int i = 0; i < DROSS_PIECES; i++) {
                // The horizontal spread is in -0.5..0.5 per axis. The fall speed adds 0.02–0.04
                // downward.
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5);
                puff(at.add(out.scale(wellRadius() * 0.8)).subtract(0, wellRadius() * 0.6, 0),
                        out.scale(0.025).add(0, -0.02 - rnd.nextDouble() * 0.02, 0),
                        34 + rnd.nextInt(18), (float) (victimGauge() * 0.045),
                        0.002f, DROSS, 0.34f, 0.0055f, 0.94f);
            }
        }

        // --- closing chimes ---
        if (age == endAt) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.20f, 1.70f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, 1.45f);
        }
    }

    // =====================================================================================
    //  bright pass
    // =====================================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        drawMark(buffer, cam, camLeft, camUp, t);
        drawStrands(buffer, cam, camLeft, camUp, t);
        drawWell(buffer, cam, camLeft, camUp, t);
    }

    /** The kindled drawing — a faceted ribbon ring on the ground; venom-toned over the read,
     *  turning clean as the purity lands. */
    private void drawMark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The mark fades in across the read, then fades out from returnEnd to endAt.
        float kindle = ease(t / Math.max(1, readEnd));
        float close = t <= returnEnd ? 0f : ease((t - returnEnd) / Math.max(1, endAt - returnEnd));
        float alpha = 0.34f * kindle * (1f - close) * fade;
        // rim is null until the first tick has surveyed it, so rendering before then draws
        // nothing.
        if (alpha <= 0.02f || rim == null) return;
        int col = FxGeometry.lerpColor(VENOM, CLEAN, purity(t));
        float w = (float) (victimGauge() * 0.030) * scale;
        for (int i = 0; i + 1 < rim.length; i++) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, rim[i], rim[i + 1], w, col, alpha);
        }
    }

    /** The seven strands — each a coloured conduit with a brighter inner filament and a bead
     *  at its drawing front. */
    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float gone = spent(t);
        float a = (1f - gone) * fade;
        if (a <= 0.02f) return;
        float w = (float) (victimGauge() * 0.026) * scale;
        for (int s = 0; s < STRANDS; s++) {
            float k = drawn(s, t);
            if (k <= 0.02f) continue;
            // At least one segment is drawn, and the count grows with k. Segment ends use the
            // full-strand fraction i/8, so a strand half drawn reaches f = 0.5 and not 1.
            int segs = Math.max(1, Math.round(k * STRAND_SEGS));
            Vec3 prev = strandPoint(s, 0f, t);
            for (int i = 1; i <= segs; i++) {
                float f = i / (float) STRAND_SEGS;
                Vec3 cur = strandPoint(s, f, t);
                int grade = FxGeometry.lerpColor(
                        FxGeometry.lerpColor(VENOM, DEEP_VIOLET, f), CLEAN, purity(t));
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, cur, w, grade, 0.5f * a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, cur, w * 0.35f,
                        purity(t) > 0.5f ? CLEAN_CORE : SHEEN, 0.34f * a);
                prev = cur;
            }
            // The bead is only drawn while the strand is still extending.
            if (k < 1f) {
                Vec3 bead = strandPoint(s, k, t); // the drawn front, a brighter knot
                FxGeometry.spark(buffer, cam, camLeft, camUp, bead.x, bead.y, bead.z,
                        w * 1.8f, SHEEN, VENOM, 0.55f * a);
            }
        }
    }

    /** The gathered purity — a faceted orb inside a ring oriented along the source-target
     *  heading, growing with the draw, flaring at the stillness and shrinking as the gather
     *  spills to the caster. */
    private void drawWell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float grow = ease((t - readEnd) / Math.max(1, drawEnd - readEnd));
        float gone = spent(t);
        float a = grow * (1f - gone) * fade;
        if (a <= 0.02f) return;
        Vec3 at = wellAt();
        float pure = purity(t);
        // The well starts at 35% of its radius as the draw begins and shrinks to 45% as it is
        // spent.
        float r = wellRadius() * (0.35f + 0.65f * grow) * (1f - 0.55f * gone);
        if (r <= 0.001f) return;
        // The shimmer amplitude of ±20% is scaled by 1 - purity, so the orb is steady once pure.
        float shimmer = (float) (1.0 + Math.sin(t * 0.42) * 0.20 * (1f - pure)); // roils until still
        int rim = FxGeometry.lerpColor(DEEP_VIOLET, CLEAN, pure);
        int core = FxGeometry.lerpColor(VENOM, CLEAN_CORE, pure);
        FxGeometry.sphereBand(buffer, cam, at, UP, r * shimmer,
                -1.2f, 1.2f, 4, WELL_SIDES, rim, core, 0.58f * a, 0.40f * a);
        // The inner core band is about half the radius and is not shimmered.
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 0.52f,
                -1.3f, 1.3f, 3, WELL_SIDES, core, CLEAN_CORE, 0.40f * a, 0.26f * a);
        // the well's ring, oriented along the source-target heading
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, lay, r * (1.55f - 0.35f * pure),
                r * 0.14f, FxGeometry.lerpColor(SHEEN, CLEAN, pure), (0.34f + 0.26f * pure) * a, 18);
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.55f, core, rim, 0.34f * a);
        if (stillFlash > 0.03f) { // the stillness flare — one expanding clean ring
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, lay,
                    r * (1.6f + (1f - stillFlash) * 2.6f), r * 0.10f, CLEAN,
                    0.46f * stillFlash * fade, 20);
        }
    }

    // =====================================================================================
    //  dark pass: the foulness round the foe and in the well
    // =====================================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float pure = purity(t);
        float gone = spent(t);
        // The dark thins as the foulness is purified, gone by the stillness.
        float a = (1f - pure) * (1f - gone) * fade;
        if (a <= 0.02f) return;
        Vec3 at = wellAt();
        // The fog orb grows on the same curve as the well over the draw.
        float r = wellRadius() * ease((t - readEnd) / Math.max(1, drawEnd - readEnd));
        if (r > 0.001f) {
            // faint dark gathering in the well before it's read clean
            FxGeometry.sphereBand(fog, cam, at, UP, r * 0.78f,
                    -1.2f, 1.2f, 2, 10, BILE, DEEP_VIOLET, 0.60f * a, 0.36f * a);
        }
        AABB base = targetShell();
        Vec3 c = base.getCenter();
        double hx = base.getXsize() * 0.52, hy = base.getYsize() * 0.36, hz = base.getZsize() * 0.52;
        // The fog round the foe thins as the strands draw it out.
        float onHide = a * (1f - ease((t - readEnd) / Math.max(1, drawEnd - readEnd)) * 0.85f);
        if (onHide <= 0.02f) return;
        for (int i = 0; i < 5; i++) {
            // Five puffs orbit the victim slowly, evenly spaced and bobbing out of phase.
            double ang = t * 0.035 + i * (Math.PI * 2 / 5);
            double bob = Math.sin(t * 0.07 + i * 1.6);
            Vec3 p = c.add(Math.cos(ang) * hx, bob * hy, Math.sin(ang) * hz);
            FxGeometry.puff(fog, cam, camLeft, camUp, p.x, p.y, p.z, (float) (victimGauge() * 0.16),
                    BILE, DEEP_VIOLET, 0.40f * onHide, 8);
        }
    }
}
