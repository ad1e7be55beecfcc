package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * ROLE PLAY: a crest is revealed over the target's chest, a copy of it is traced
 * stroke by stroke in front of the caster, flashes when it matches, then shrinks
 * and sinks into its seat, where a diamond and a small crest stay lit side by side.
 * Timings are laid out on a 46-tick scale and stretched onto the real duration.
 */
final class RolePlayFx extends AbstractMoveFx {

    // palette (ARGB)
    private static final int TRACE     = 0xFFFFFFFF; // bright draw-in lines
    private static final int TRACE_DIM = 0xFFBFD4FF; // dashed threads
    private static final int CREST     = 0xFF46D67A; // settled crest colour
    private static final int CREST_DEEP = 0xFF16603A; // darker crest accents
    private static final int OWN       = 0xFF9B7BFF; // the caster's diamond

    private static final int END = 46;

    // beats on the 46-tick scale
    private static final int NOMINAL      = 46;
    private static final int STUDY_END    = 16;  // all strokes traced
    private static final int MATCH_TICK   = 24;  // copy matches the crest
    private static final int COMPARE_END  = 28;  // copy starts moving to its seat
    private static final int TAKE_END     = 38;  // copy has sunk into its seat
    private static final int STROKES      = 7;   // arcs + prongs
    private static final int ARC_STROKES  = 4;   // the arcs around the circle
    private static final int STROKE_POINTS = 5;
    private static final double ARC_FROM  = Math.PI * 0.30;
    private static final double ARC_TO    = Math.PI * 1.70;
    // three prongs reaching out through the gap in the circle
    private static final double[] PRONG_ANGLE = {-Math.PI * 0.17, 0.0, Math.PI * 0.17};
    private static final double[] PRONG_REACH = {0.62, 0.98, 0.62};
    private static final int THREAD_LIFE  = 3;   // beats a thread stays lit
    private static final int THREAD_DASHES = 4;
    private static final double COPY_STANDOFF = 0.80; // copy sits just in front of the caster
    private static final double COPY_DROP = 0.22;

    private float crestLight;   // the target's crest is revealed
    private float matchTint;    // 1 = copy fully recoloured to the crest colour
    private float matchFlash;   // match pulse (expanding ring)
    private float bothLight;    // the two emblems at the seat
    private boolean matched, sunk;

    RolePlayFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    // 46-tick spec point scaled onto this cast's real duration
    private int beat(int specTick) { return Math.round(specTick * duration / (float) NOMINAL); }
    /**
     * Unrounded twin of beat, used for smooth interpolation against the partial-tick time t.
     */
    private float beatF(int specTick) { return specTick * duration / (float) NOMINAL; }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    // --- geometry: an emblem standing upright over the target's chest ---

    private double bodySize() { return Math.max(0.8, targetBox.getSize()); }

    /**
     * Radius grows with body size but stays within 0.34..1.1 before scaling, so tiny or huge
     * targets still get a readable crest.
     */
    private double crestRadius() { return Math.max(0.34, Math.min(1.1, bodySize() * 0.27)) * scale; }

    private Vec3 targetChest() {
        return targetCenter.add(0.0, targetBox.getYsize() * 0.12, 0.0);
    }

    private Vec3 targetChestFront() {
        double half = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
        return targetChest().subtract(dir.scale(half + 0.18)); // the caster-facing side
    }

    private Vec3 crestAt(Vec3 cam) {
        // render-time stand-off: the emblem is pushed out of the body toward the
        // camera so it reads in front of the target from any view.
        Vec3 c = targetChest();
        Vec3 toCam = cam.subtract(c);
        // When the camera sits at the chest there is no direction to push along, so the fixed
        // caster-facing point is used instead.
        if (toCam.lengthSqr() < 1.0e-6) return targetChestFront();
        // Half the widest horizontal extent plus a margin puts the emblem just outside the body's
        // box.
        double standoff = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 + 0.22;
        return c.add(toCam.normalize().scale(standoff));
    }

    // where the copy is traced, and where it finally sinks
    private Vec3 copyHome() { return source.add(dir.scale(COPY_STANDOFF)).subtract(0.0, COPY_DROP, 0.0); }

    private Vec3 copySeat() { return orbAnchor(source.add(dir.scale(COPY_STANDOFF)).subtract(0.0, 0.4, 0.0)); }

    private Vec3 beside() { return aroundAim(0.0); }

    // --- stroke timing: one stroke every 2 beats, duration-scaled ---

    private float lineTick(int k) { return beatF(2 * k + 2); }

    /**
     * The 0.2 overlap plus the 0.5 floor keep each stroke's draw-in at least as long as the gap
     * between stroke starts, so strokes never leave a pause between them even on short casts.
     */
    private float traceTicks() { return Math.max(0.5f, beatF(2) + 0.2f); }

    private float traced(int k, float t) { return clamp01((t - lineTick(k)) / traceTicks()); }

    private float threadLight(int k, float t) {
        if (crestLight <= 0.02f) return 0.0f;
        float life = beatF(THREAD_LIFE);
        float u = (t - lineTick(k)) / Math.max(1.0f, life);
        return (u < 0 || u > 1) ? 0.0f : 1.0f - u;
    }

    // =====================================================================
    // ticking: sounds and particles per beat
    // =====================================================================

    @Override
    protected void onTick() {
        if (age == 1) {
            channelSelf(beatF(TAKE_END));
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.6f, 1.3f);
        }
        // Decays the pulse every tick; renderCore stops drawing it once it falls under 0.03, about
        // 16 ticks after a flash of 1.
        matchFlash *= 0.8f;

        if (age == 2) { // crest revealed on the target
            crestLight = 1f;
            sound(targetChestFront(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.5f);
            sound(targetChestFront(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.7f);
        }

        if (age <= beat(STUDY_END)) { // tracing the copy
            gatherSelf(0.4f);
            for (int k = 0; k < STROKES; k++) {
                // The +1 fires the stroke sound one tick after its draw-in starts; with a 46-tick
                // duration stroke k starts at tick 2k+2, so the sounds land on ticks 3, 5, ...,
                // 15.
                if (age == Math.round(lineTick(k)) + 1) {
                    sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.15f + k * 0.1f);
                    if (k % 2 == 0) sound(copyHome(), SoundEvents.GLASS_PLACE, 0.22f, 1.9f);
                    for (int i = 0; i < 3; i++) { // sparks for each new stroke
                        mote(copyHome().add(jitter(crestRadius() * 0.9)), jitter(0.02), 8,
                                0.035f * scale, TRACE, TRACE_DIM, 0.0f, 0.93f);
                    }
                }
            }
            if (age % 4 == 0) {
                mote(targetChestFront().add(jitter(0.2)), jitter(0.015), 9, 0.04f * scale,
                        CREST, CREST_DEEP, -0.002f, 0.94f);
            }
            // Each phase returns early so only one phase's effects run per tick.
            return;
        }

        if (age <= beat(COMPARE_END)) { // comparing: the copy recolours and matches
            if (age % 3 == 0) sound(copyHome(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f,
                    1.3f + (age - beat(STUDY_END)) * 0.05f);
            // The matched flag keeps the burst to one firing even if rounding makes two spec beats
            // map onto the same real tick.
            if (age == beat(MATCH_TICK) && !matched) {
                matched = true;
                matchFlash = 1f;
                sound(copyHome(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.8f, 1.4f);
                sound(copyHome(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f, 1.6f);
                sound(source, SoundEvents.CHAIN_HIT, 0.5f, 1.2f);
                traumaNear(0.09f, 18.0);
                for (int i = 0; i < 16; i++) { // burst out of the copy
                    Vec3 outward = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                    mote(copyHome().add(outward.scale(crestRadius() * 0.5)),
                            outward.scale(0.05 + rnd.nextDouble() * 0.06), 12 + rnd.nextInt(6),
                            0.045f * scale, CREST, TRACE, 0.001f, 0.93f);
                }
            }
            if (age == beat(COMPARE_END)) sound(source, SoundEvents.WIND_CHARGE_THROW, 0.35f, 1.85f);
            // The copy recolours over 3 spec beats starting at MATCH_TICK; before the match the
            // value clamps to 0, so it stays the trace colour.
            matchTint = clamp01((age - beatF(MATCH_TICK)) / Math.max(1.0f, beatF(3)));
            return;
        }

        // taking: the copy sinks into its seat, then both emblems glow
        matchTint = 1f;
        if (age <= beat(TAKE_END)) {
            if (age % 3 == 0) mote(copySeat().add(jitter(0.16)), jitter(0.02).add(0, 0.02, 0),
                    10, 0.04f * scale, CREST, TRACE, -0.002f, 0.95f);
            // TAKE_END is the last tick of this branch, so the seat lights here exactly once and
            // the glow then ramps in the branch below.
            if (age == beat(TAKE_END) && !sunk) {
                sunk = true;
                bothLight = 1f;
                sound(source, SoundEvents.ITEM_PICKUP, 0.6f, 0.85f);
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.05f);
            }
            return;
        }
        bothLight = Math.min(1.0f, bothLight + 0.12f);
        if (age % 4 == 0) mote(copySeat().add(jitter(0.12)), new Vec3(0, 0.025, 0), 12,
                0.035f * scale, rnd.nextBoolean() ? CREST : OWN, TRACE, -0.002f, 0.95f);
    }

    // =====================================================================
    // rendering: the crest, the threads, the copy, the match, the seat
    // =====================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        double r = crestRadius();

        // --- the emblem over the target's chest, once revealed ---
        Vec3 real = crestAt(cam);
        Vec3[] realFrame = planeFrame(dir);
        if (crestLight > 0.02f) {
            drawCrest(buffer, cam, real, realFrame, r, CREST, 0.78f * crestLight * fade, 1.0f);
            // a faint camera-facing bracket pair around the crest
            float bracket = 0.24f * crestLight * fade;
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, real, (float) (r * 1.25),
                    (float) (r * 0.06), CREST_DEEP, bracket, 10, Math.PI * 0.15, Math.PI * 0.60);
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, real, (float) (r * 1.25),
                    (float) (r * 0.06), CREST_DEEP, bracket, 10, Math.PI * 1.15, Math.PI * 1.60);
        }

        Vec3 copy = copyAt(t);
        Vec3[] copyFrame = planeFrame(dir);
        // dashed threads from the caster to the middle of each crest stroke
        // while that stroke is being read
        for (int k = 0; k < STROKES; k++) {
            float glance = threadLight(k, t);
            if (glance <= 0.02f) continue;
            // STROKE_POINTS / 2 is the middle point of the stroke (index 2 of 5), so each thread
            // lands on the centre of the stroke being read.
            Vec3 at2 = strokePath(k, real, realFrame, r)[STROKE_POINTS / 2];
            Vec3 span = at2.subtract(source);
            double dash = surfaceDist * 0.08;
            double len = span.length();
            if (len < 1.0e-4) continue;
            Vec3 step = span.scale(1.0 / len);
            // Dashes are spread evenly over the thread; on short threads the gap never drops below
            // one dash, so trailing dashes that would overrun the length are dropped by the break
            // below.
            double gap = Math.max(dash, (len - dash * THREAD_DASHES) / Math.max(1, THREAD_DASHES - 1));
            for (int d = 0; d < THREAD_DASHES; d++) {
                double s0 = d * (dash + gap);
                if (s0 + dash > len) break;
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        source.add(step.scale(s0)), source.add(step.scale(s0 + dash)),
                        (float) (r * 0.015), TRACE_DIM, 0.20f * glance * fade);
            }
        }
        float copyAlpha = 0.85f * fade * copyFade(t);
        int copyColor = FxGeometry.lerpColor(TRACE, CREST, matchTint);
        double copyR = r * copyScale(t);
        if (copyAlpha > 0.01f) {
            for (int k = 0; k < STROKES; k++) {
                // Once tracing ends every stroke is drawn in full, regardless of the per-stroke
                // timing.
                float drawn = (t <= beatF(STUDY_END)) ? traced(k, t) : 1.0f;
                if (drawn <= 0.01f) continue;
                // The copy's crest is built with the same strokePath as the target's crest, only
                // at a different anchor and radius, so the two always match in shape.
                Vec3[] path = strokePath(k, copy, copyFrame, copyR);
                drawStroke(buffer, cam, path, (float) (copyR * 0.075), copyColor, copyAlpha, drawn);
                if (drawn < 1.0f) { // glowing tip of the stroke being traced
                    Vec3 nib = pointAlong(path, drawn);
                    FxGeometry.sphereBand(buffer, cam, nib, cam.subtract(nib),
                            (float) (copyR * 0.11), -1.57f, 1.57f, 2, 8,
                            TRACE, copyColor, 0.9f * fade, 0.45f * fade);
                }
            }
        }

        // --- a sweeping arc around the copy while it is compared ---
        if (t > beatF(STUDY_END) && t <= beatF(COMPARE_END) && copyAlpha > 0.01f) {
            // Denominators are floored at 1 tick here and in copyAt/copyScale so very short
            // durations never divide by zero.
            float sweep = clamp01((t - beatF(STUDY_END)) / Math.max(1.0f, beatF(COMPARE_END) - beatF(STUDY_END)));
            double from = sweep * Math.PI * 2.0;
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, copy, (float) (copyR * 1.3),
                    (float) (copyR * 0.08), TRACE, 0.5f * (1f - sweep * 0.4f) * fade, 12,
                    from, from + Math.PI * 0.5);
        }

        // --- the match pulse ---
        if (matchFlash > 0.03f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, copy,
                    (float) (r * (1.4 + (1f - matchFlash) * 3.2)), (float) (r * 0.1),
                    TRACE, 0.6f * matchFlash * fade, 24);
        }

        // --- the seat: a ring with the caster's diamond and the crest side by side ---
        if (bothLight > 0.02f) {
            Vec3 seat = copySeat();
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, seat,
                    (float) (r * 1.5), (float) (r * 0.06), TRACE, 0.3f * bothLight * fade, 22);
            Vec3 left = seat.subtract(beside().scale(r * 0.62));
            Vec3 right = seat.add(beside().scale(r * 0.62));
            // the caster's own emblem: a slowly spinning diamond
            drawDiamond(buffer, cam, left, planeFrame(dir), r * 0.4, t * 0.04, OWN, 0.55f * bothLight * fade);
            drawCrest(buffer, cam, right, planeFrame(dir), r * 0.44, CREST, 0.75f * bothLight * fade, 1.0f);
        }
    }

    // the copy stays home, then eases down into its seat
    private Vec3 copyAt(float t) {
        if (t <= beatF(COMPARE_END)) return copyHome();
        float u = clamp01((t - beatF(COMPARE_END)) / Math.max(1.0f, beatF(TAKE_END) - beatF(COMPARE_END)));
        // Smoothstep: starts and ends with zero speed, so the copy eases out of home and into the
        // seat.
        float ease = u * u * (3f - 2f * u);
        return copyHome().lerp(copySeat(), ease);
    }

    private float copyScale(float t) {
        if (t <= beatF(COMPARE_END)) return 1f;
        float u = clamp01((t - beatF(COMPARE_END)) / Math.max(1.0f, beatF(TAKE_END) - beatF(COMPARE_END)));
        // Shrinks quadratically to 15% of full size as the copy reaches its seat.
        return 1f - u * u * 0.85f;
    }

    private float copyFade(float t) {
        if (t <= beatF(TAKE_END)) return 1f;
        // After sinking, the copy fades out over 3 spec beats.
        return Math.max(0f, 1f - (t - beatF(TAKE_END)) / Math.max(1.0f, beatF(3)));
    }

    // points of stroke k: the first ARC_STROKES are arcs of the circle, the rest prongs
    private Vec3[] strokePath(int k, Vec3 at, Vec3[] f, double r) {
        Vec3[] pts = new Vec3[STROKE_POINTS];
        if (k < ARC_STROKES) {
            // Four equal arcs share the 0.3π..1.7π sweep, leaving the 0.6π gap around angle 0 that
            // the prongs reach through.
            double span = (ARC_TO - ARC_FROM) / ARC_STROKES;
            double a0 = ARC_FROM + span * k;
            for (int i = 0; i < STROKE_POINTS; i++) {
                double a = a0 + span * (i / (double) (STROKE_POINTS - 1));
                pts[i] = at.add(f[0].scale(Math.cos(a) * r)).add(f[1].scale(Math.sin(a) * r));
            }
            return pts;
        }
        // k runs 4..6 here, mapping to prong indices 0..2; STROKES must equal ARC_STROKES plus the
        // PRONG_ANGLE length.
        int p = k - ARC_STROKES;
        double ang = PRONG_ANGLE[p];
        double reach = PRONG_REACH[p] * r;
        Vec3 out = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang)));
        for (int i = 0; i < STROKE_POINTS; i++) {
            double s = i / (double) (STROKE_POINTS - 1);
            // Prongs start at 18% of the reach, so they begin just off the centre rather than at
            // it.
            pts[i] = at.add(out.scale(reach * (0.18 + 0.82 * s)));
        }
        return pts;
    }

    // draws the first 'drawn' fraction of a stroke
    private void drawStroke(VertexConsumer buffer, Vec3 cam, Vec3[] path, float width,
                            int color, float alpha, float drawn) {
        int segs = path.length - 1;
        // drawn spreads over the segments; e.g. 0.5 over 4 segments draws two full segments and
        // stops.
        float reach = drawn * segs;
        for (int i = 0; i < segs; i++) {
            float local = clamp01(reach - i);
            if (local <= 0.001f) break;
            Vec3 a = path[i];
            Vec3 b = (local >= 1f) ? path[i + 1]
                    : a.add(path[i + 1].subtract(a).scale(local));
            FxGeometry.cylinder(buffer, cam, a, b, width, width, 6, color, color, alpha, alpha);
        }
    }

    private static Vec3 pointAlong(Vec3[] path, float u) {
        int segs = path.length - 1;
        float reach = clamp01(u) * segs;
        // Clamping i to the last segment keeps u = 1 on the final point instead of indexing past
        // the path.
        int i = Math.min(segs - 1, (int) reach);
        float local = clamp01(reach - i);
        return path[i].add(path[i + 1].subtract(path[i]).scale(local));
    }

    private void drawCrest(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3[] f, double r,
                           int color, float alpha, float drawn) {
        if (alpha <= 0.01f || r <= 0.01) return;
        for (int k = 0; k < STROKES; k++) {
            drawStroke(buffer, cam, strokePath(k, at, f, r), (float) (r * 0.075),
                    color, alpha, drawn);
        }
        // soft glow in the crest's centre
        FxGeometry.sphereBand(buffer, cam, at, cam.subtract(at), (float) (r * 0.18),
                -1.2f, 1.2f, 2, 8, color, TRACE, 0.22f * alpha, 0.10f * alpha);
    }

    private void drawDiamond(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3[] f, double r,
                             double spin, int color, float alpha) {
        if (alpha <= 0.01f) return;
        Vec3[] p = new Vec3[4];
        for (int k = 0; k < 4; k++) {
            double a = spin + Math.PI * 0.5 * k;
            p[k] = at.add(f[0].scale(Math.cos(a) * r)).add(f[1].scale(Math.sin(a) * r));
        }
        float w = (float) (r * 0.1);
        for (int k = 0; k < 4; k++) {
            FxGeometry.cylinder(buffer, cam, p[k], p[(k + 1) % 4], w, w, 5, color, color, alpha, alpha);
        }
    }

    // two unit vectors spanning the plane perpendicular to the axis
    private static Vec3[] planeFrame(Vec3 axis) {
        // A zero axis falls back to +Z so the frame is always defined.
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 0.0, 1.0) : axis.normalize();
        // The reference axis switches to X when the axis is near vertical, so the cross product
        // never collapses to zero.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = a.cross(ref).normalize();
        // a and u are unit and perpendicular, so v is already unit length; normalizing only guards
        // against rounding.
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }
}
