package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Miracle Eye</b> — a crown of glyphs gathers above the caster's head, a searching field reaches out to the
 * target, a dark shroud around the target lifts away, and three glyphs mark the target down its height.
 *
 * <p>Four phases on a nominal 46-tick timeline, rescaled to the actual duration: <b>FOCUS</b> (10/46),
 * <b>REACH</b> (20/46), <b>UNVEIL</b> (32/46) and <b>MARK</b> (40/46).</p>
 */
final class MiracleEyeFx extends AbstractMoveFx {
    // -------------------------------------------------------------------------- register

    /** Near-white. */
    private static final int WHITE = 0xFFFFF0FF;
    /** The warm accent. */
    private static final int PINK = 0xFFFF7ED8;
    /** Field rim and middle mark glyph. */
    private static final int MAGENTA = 0xFFD84BFF;
    /** The cool accent / crown colour. */
    private static final int VIOLET = 0xFF8A5CFF;
    /** Dark shade used by the field and the shroud. */
    private static final int DEEP = 0xFF4A1F8C;
    /** The darkest shade of the shroud. */
    private static final int HAZE = 0xFF2B1A3D;
    // -------------------------------------------------------------------------- beats (of 46 ticks, + duration)

    private static final int NOMINAL = 46;
    /** FOCUS closes — the crown fully formed. */
    private static final int FOCUS_N = 10;
    /** REACH closes — the field lands on the target. */
    private static final int REACH_N = 20;
    /** UNVEIL closes — the shroud has lifted away. */
    private static final int UNVEIL_N = 32;
    /** MARK — the three marks are fully drawn by this age. */
    private static final int MARK_N = 40;
    // -------------------------------------------------------------------------- geometry

    private static final int CROWN_GLYPHS = 3;
    private static final int GLYPH_SIDES = 6;
    private static final int MARK_GLYPHS = 3;
    private static final double[] MARK_STATION = {0.02, 0.5, 1.0};
    private static final int FIELD_RINGS = 4;
    private static final int FIELD_SIDES = 18;
    private static final int SHROUD_RINGS = 3;
    private static final int SHROUD_SIDES = 12;
    private static final int SHADOW_SIDES = 16;
    /** Where the crown floats above the head, as a fraction of the caster's reach. */
    private static final double CROWN_LIFT = 0.10;
    /** The most the skull extent may add above the head anchor, as a fraction of the caster's reach. */
    private static final double SKULL_MAX = 0.60;
    private static final double CLEAR = 0.12;
    /** How far, in spans, the shroud rises as it unveils. */
    private static final double SHROUD_RISE = 0.9;
    private static final float HAIRLINE_ALPHA = 0.35f;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    // -------------------------------------------------------------------------- timings

    private final int focusEnd;
    private final int reachEnd;
    private final int unveilEnd;
    private final int markTick;

    private float arriveFlash;
    private float markFlash;
    private boolean arrived;

    /** Per-age memo: every target query at one {@code t} derives from one drawn-box read. */
    private float memoT = Float.NaN;

    private AABB memoBox;
    private double memoHalfX;
    private double memoHalfZ;
    private double memoFloor;

    MiracleEyeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Beats are fractions of the nominal timeline; each keeps a minimum gap after the previous one,
        // and the mark always sits before the tail.
        this.focusEnd = Math.max(4, beat(FOCUS_N));
        // Each phase keeps at least a few ticks even when scaling squeezes the beats together, so
        // the divisors in the clocks stay positive.
        this.reachEnd = Math.max(this.focusEnd + 6, beat(REACH_N));
        this.unveilEnd = Math.max(this.reachEnd + 6, beat(UNVEIL_N));
        // Cap at duration - 3 so the mark tick is reached before the last ticks; for short
        // durations this cap can pull the mark back to or before unveilEnd.
        this.markTick = Math.min(duration - 3, Math.max(this.unveilEnd + 3, beat(MARK_N)));
    }

    private int beat(int intendedAt) {
        // Scales a nominal beat to the real duration and never returns 0. For a 23-tick duration,
        // beat(10) = round(230 / 46) = 5, and beat(40) = 20.
        return Math.max(1, Math.round(intendedAt * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float v) {
        float c = v <= 0 ? 0 : Math.min(1, v);
        return c * c * (3 - 2 * c);
    }

    // -------------------------------------------------------------------------- target truth

    /** Derives every target query from ONE drawn box at {@code t}. */
    private void frameAt(float t) {
        // Equality against NaN is always false, so the very first call always fills the memo;
        // after that, a repeat call at the same t reuses the box.
        if (t == memoT) {
            return;
        }
        memoT = t;
        // The posed box when available, otherwise the plain target box; the floor is sampled at the target centre.
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : targetBox;
        // Half-extents are floored at 0.2 so a very thin or degenerate box still yields a visible
        // shroud radius.
        memoHalfX = Math.max(0.2, memoBox.getXsize() * 0.5);
        memoHalfZ = Math.max(0.2, memoBox.getZsize() * 0.5);
        // The floor comes from the target centre captured at construction, not from the drawn box,
        // so a moving target keeps its original floor sample.
        memoFloor = groundAt(targetCenter.x, targetCenter.z).y;
    }

    /** The target's drawn box at {@code t}. */
    private AABB drawn(float t) {
        frameAt(t);
        return memoBox;
    }

    /** Body base: the larger of the box's own foot and the floor, so it never sits below the surface. */
    private double baseY(float t) {
        frameAt(t);
        // Taking the higher of floor and box foot keeps the marks and shroud from sinking into the
        // ground when the box dips below the surface.
        return Math.max(memoFloor, memoBox.minY);
    }

    private double spanY(float t) {
        frameAt(t);
        // Span is floored at 0.5 so that a flat or inverted box still gives the marks and shroud
        // some height.
        return Math.max(0.5, memoBox.maxY - baseY(t));
    }

    /** The shroud's XZ radius at {@code t}: the body's footprint plus a fraction of its height. */
    private double shroudRadius(float t) {
        frameAt(t);
        // Example: a box 1.0 wide and 2.0 tall gives max(0.5, 0.5) + 2.0 × 0.12 = 0.74.
        return Math.max(memoHalfX, memoHalfZ) + spanY(t) * CLEAR;
    }

    /** The point the field and the hairline aim at: a little above the target's mid-height. */
    private Vec3 markPoint(float t) {
        frameAt(t);
        return new Vec3(memoBox.getCenter().x, baseY(t) + spanY(t) * 0.55, memoBox.getCenter().z);
    }

    /** The caster's largest box dimension, falling back to the target box when no posed caster box exists. */
    private double casterReach() {
        AABB box = posedUserBox();
        if (box == null) {
            // With no posed caster box, the target's size stands in for the caster's reach. The
            // 0.2 floor keeps the crown lift and ring sizes from reaching zero.
            return Math.max(0.2, Math.max(targetBox.getYsize(), Math.max(targetBox.getXsize(), targetBox.getZsize())));
        }
        return Math.max(0.2, Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())));
    }

    /**
     * Where the crown floats: above the head anchor when it is near the source, otherwise above the caster's
     * posed box, otherwise above the source.
     */
    private Vec3 crown() {
        Entity u = userEntity();
        double reach = casterReach();
        double lift = reach * CROWN_LIFT;
        if (u != null) {
            Vec3 head = RigPose.part(u.getId(), PokemonRig.Role.HEAD);
            // The head anchor is used only when it lies within about one and a half grown body
            // heights plus one width of the source; otherwise the anchor belongs to a stale or
            // distant pose.
            double window = u.getBbHeight() * bodyGrowth(u) * 1.5 + u.getBbWidth();
            if (head != null && head.distanceToSqr(source) < window * window) {
                // How far the body volume extends straight up from the head anchor.
                BodyVolume.Shape shape = casterShape();
                // A shape or extent of -1 is clamped to 0 just below, and the skull height is
                // capped at SKULL_MAX of the reach so an odd shape cannot fling the crown away.
                double skull = shape == null ? -1 : shape.extent(head.x, head.y, head.z, 0, 1, 0, null);
                return head.add(0, Math.min(Math.max(0, skull), reach * SKULL_MAX) + lift, 0);
            }
        }
        AABB box = posedUserBox();
        if (box != null) {
            return new Vec3(box.getCenter().x, box.maxY + lift, box.getCenter().z);
        }
        return source.add(0, lift, 0);
    }

    // -------------------------------------------------------------------------- the clocks

    /** 0..1 as the crown forms. */
    private float focus(float t) {
        // focusEnd is at least 4, so this division is never by zero. Values of t past focusEnd
        // clamp to 1 inside ease.
        return ease(t / focusEnd);
    }

    /** 0..1 as the field closes on the target. */
    private float reach(float t) {
        if (t <= focusEnd) {
            return 0;
        }
        // The max(1, …) guard is redundant given the constructor gaps, but it keeps the division
        // safe if those gaps change.
        return ease((t - focusEnd) / Math.max(1, reachEnd - focusEnd));
    }

    /** 0..1 as the shroud lifts. */
    private float unveil(float t) {
        if (t <= reachEnd) {
            return 0;
        }
        return ease((t - reachEnd) / Math.max(1, unveilEnd - reachEnd));
    }

    /** 0..1 as the three marks appear. */
    private float mark(float t) {
        if (t <= unveilEnd) {
            return 0;
        }
        // markTick may fall at or before unveilEnd for short durations; the guard then makes the
        // marks jump straight to full.
        return ease((t - unveilEnd) / Math.max(1, markTick - unveilEnd));
    }

    // -------------------------------------------------------------------------- spawning

    @Override
    protected void onTick() {
        // Fill the memo for this age before any target query so that every spawn this tick reads
        // the same box.
        frameAt(age);
        if (age == 1) {
            // The channel lasts about the whole effect but never less than 6 ticks.
            channelSelf(Math.max(6f, duration - 4f));
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.6f);
            sound(source, SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.7f);
        }
        // ---- the crown: motes drift inward on a shrinking ring around the crown point ----
        if (age <= focusEnd) {
            if (age % 3 == 0) {
                sound(crown(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.4f + focus(age) * 0.5f);
            }
            Vec3 c = crown();
            // The ring shrinks from 0.42 to 0.20 of the reach as focus completes, matching the
            // crown glyph radius in drawCrown.
            double r = casterReach() * (0.42 - 0.22 * focus(age));
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = c.add(Math.cos(a) * r, rnd.nextDouble() * casterReach() * 0.12, Math.sin(a) * r);
            mote(at, new Vec3(c.x - at.x, 0, c.z - at.z).normalize().scale(0.02),
                    8 + rnd.nextInt(4), 0.045f * scale, VIOLET, PINK, 0f, 0.94f);
        }
        if (age == focusEnd + 1) {
            sound(crown(), SoundEvents.ENDER_EYE_DEATH, 0.35f, 1.7f);
            sound(crown(), SoundEvents.CONDUIT_ACTIVATE, 0.3f, 1.5f);
        }
        // ---- the field: motes on the growing sphere around the crown, kept above the caster's ground ----
        if (age > focusEnd && age <= reachEnd) {
            Vec3 c = crown();
            double r = fieldRadius(age);
            for (int i = 0; i < 2; i++) {
                Vec3 out = jitter(1.0);
                // A near-zero jitter vector cannot be normalised, so it is skipped rather than
                // producing NaN positions.
                if (out.lengthSqr() < 1e-6) {
                    continue;
                }
                out = out.normalize();
                Vec3 at = c.add(out.scale(r));
                // Motes that would land below the caster's ground plus 0.1 are dropped, so the
                // lower half of the sphere thins out near the floor.
                if (at.y < casterGround().y + 0.1) {
                    continue;
                }
                mote(at, out.scale(0.03), 6 + rnd.nextInt(4), 0.04f * scale, VIOLET, MAGENTA,
                        0f, 0.93f);
            }
        }
        // ---- arrival: the field lands on the target ----
        if (age > reachEnd && !arrived) {
            arrived = true;
            arriveFlash = 1f;
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 1.3f);
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.45f, 1.35f);
            sound(targetCenter, SoundEvents.GLASS_PLACE, 0.4f, 1.6f);
            traumaNear(0.05f, 14);
        }
        // ---- the unveiling: motes rising slowly off the target's body ----
        if (age > reachEnd && age <= unveilEnd) {
            for (int i = 0; i < 4; i++) {
                mote(onTargetBody(), new Vec3(0, 0.006, 0).add(jitter(0.006)), 16 + rnd.nextInt(8), 0.05f * scale,
                        PINK, WHITE, 0f, 0.97f);
            }
            if ((age - reachEnd) % 4 == 0) {
                // The chime pitch climbs by 0.03 per tick through the unveiling; over 12 ticks it
                // rises from 1.5 to about 1.86.
                sound(targetCenter, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.28f, 1.5f + (age - reachEnd) * 0.03f);
            }
        }
        // ---- the mark ----
        if (age == markTick) {
            markFlash = 1f;
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.4f);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.9f);
        }
        // Past the unveiling, a mote rises from one of the mark stations every fifth tick.
        if (age > unveilEnd && age % 5 == 0) {
            Vec3 c = drawn(age).getCenter();
            double r = shroudRadius(age) * 1.05;
            double a = rnd.nextDouble() * Math.PI * 2;
            int s = rnd.nextInt(MARK_GLYPHS);
            // Mote height uses the raw station fraction, so the lowest mote follows base + span ×
            // 0.02 rather than the floor clamp used by drawMarks.
            mote(new Vec3(c.x + Math.cos(a) * r, baseY(age) + spanY(age) * MARK_STATION[s], c.z + Math.sin(a) * r),
                    new Vec3(0, 0.01, 0), 8, 0.04f * scale, VIOLET, PINK, 0f, 0.95f);
        }
        // The flashes decay geometrically each tick; 0.84^10 is about 0.17, so the arrival flash
        // is mostly gone within ten ticks.
        arriveFlash *= 0.84f;
        markFlash *= 0.86f;
    }

    /** The field's radius from the crown: grows with {@code reach} until it passes the far side of the shroud. */
    private double fieldRadius(float t) {
        Vec3 c = crown();
        // The radius grows until it reaches the far side of the shroud, the crown-to-mark distance
        // plus the shroud radius, so at reach 1 the sphere fully encloses the target.
        double toFar = c.distanceTo(markPoint(t)) + shroudRadius(t);
        return toFar * reach(t);
    }

    // -------------------------------------------------------------------------- the core

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawCrown(buffer, cam, t);
        drawField(buffer, cam, t);
        drawLit(buffer, cam, camLeft, camUp, t);
        drawMarks(buffer, cam, camLeft, camUp, t);
        drawHairline(buffer, cam, camLeft, camUp, t);
    }

    /** The crown: stacked {@link FxGeometry#glyph} rings above the head. */
    private void drawCrown(VertexConsumer buffer, Vec3 cam, float t) {
        float f = focus(t);
        // Full strength until the field lands, then fades to a floor over ~8 ticks.
        float hold = t <= reachEnd ? 1f : Math.max(0.35f, 1f - (t - reachEnd) / 8f);
        float a = (0.30f + 0.40f * f) * hold * fade;
        if (a <= 0.02f) {
            return;
        }
        Vec3 c = crown();
        double reach = casterReach();
        double step = reach * 0.07;
        for (int i = 0; i < CROWN_GLYPHS; i++) {
            // Upper glyphs are 18% smaller per level, and the whole crown tightens as focus grows.
            double r = reach * (0.42 - 0.22 * f) * (1.0 - i * 0.18);
            // Alternate glyphs spin in opposite directions, and the i × 0.7 offset keeps their
            // corners out of step.
            double spin = t * 0.06 * (i % 2 == 0 ? 1 : -1) + i * 0.7;
            FxGeometry.glyph(buffer, cam, c.x, c.y + i * step, c.z, (float) r, GLYPH_SIDES,
                    0.04f * scale, spin, i == 0 ? VIOLET : MAGENTA, a * (1f - i * 0.18f), i == CROWN_GLYPHS - 1);
        }
    }

    /** The searching field: a sphere around the crown growing with {@code reach}, plus a ring at its equator. */
    private void drawField(VertexConsumer buffer, Vec3 cam, float t) {
        float k = reach(t);
        if (k <= 0.01f) {
            return;
        }
        // Held to the landing, then dissipated over ~6 ticks.
        float leave = t <= reachEnd ? 1f : Math.max(0f, 1f - (t - reachEnd) / 6f);
        if (leave <= 0.02f) {
            return;
        }
        Vec3 c = crown();
        float r = (float) fieldRadius(t);
        if (r < 0.05f) {
            return;
        }
        // At k = 1, alpha drops to 0.10 of fade.
        float a = (0.26f - 0.16f * k) * leave * fade; // thicker while it searches, thinning as it lands
        FxGeometry.sphereBand(buffer, cam, c, UP, r, -1.5708f, 1.5708f,
                FIELD_RINGS, FIELD_SIDES, DEEP, VIOLET, a * 0.5f, a);
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, r, 0.05f * scale, MAGENTA, a * 0.8f, 24);
    }

    /**
     * The glare's position: the mark point pushed out by the shroud radius horizontally toward the crown.
     */
    private Vec3 glarePoint(float t) {
        Vec3 at = markPoint(t);
        Vec3 back = crown().subtract(at);
        Vec3 flat = new Vec3(back.x, 0, back.z);
        if (flat.lengthSqr() < 1e-6) {
            // When the crown is straight above the mark point, the horizontal push has no
            // direction, so the reversed cast direction is used instead.
            flat = new Vec3(-dir.x, 0, -dir.z); // crown directly above: fall back to the reverse cast direction
        }
        if (flat.lengthSqr() < 1e-6) {
            // With no usable direction at all, the glare stays at the mark point.
            return at;
        }
        return at.add(flat.normalize().scale(shroudRadius(t)));
    }

    /** The arrival flash: a ground ring racing outward and a star burst at the glare point. */
    private void drawLit(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= reachEnd) {
            return;
        }
        Vec3 c = drawn(t).getCenter();
        double span = spanY(t);
        double r = shroudRadius(t);
        if (arriveFlash > 0.04f) {
            // The ring expands from 0.6r toward 2.6r as the flash decays.
            float ring = (float) (r * (0.6 + 2.0 * (1f - arriveFlash)));
            FxGeometry.ring(buffer, cam, c.x, memoFloor + 0.04, c.z, ring, 0.14f * scale,
                    PINK, 0.45f * arriveFlash * fade, 24);
            Vec3 g = glarePoint(t);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, g.x, g.y, g.z, (float) (span * 0.14 * arriveFlash),
                    0.03f * scale, 6, PINK, WHITE, 0.30f * arriveFlash * fade, t * 0.30f);
        }
    }

    /**
     * The marks: three {@link FxGeometry#glyph} rings at the foot, middle and top of the target, appearing in
     * turn and shrinking into place as they arrive.
     */
    private void drawMarks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float m = mark(t);
        if (m <= 0.01f) {
            return;
        }
        Vec3 c = drawn(t).getCenter();
        double base = baseY(t);
        double span = spanY(t);
        double r = shroudRadius(t) * 1.05;
        for (int i = 0; i < MARK_GLYPHS; i++) {
            // Each glyph eases in over its own third of m: glyph i starts when m passes i/3.
            float in = ease((m * MARK_GLYPHS - i));
            if (in <= 0.02f) {
                continue;
            }
            double k = MARK_STATION[i];
            // The lowest mark is kept just above the floor.
            double y = i == 0 ? Math.max(base + 0.04, memoFloor + 0.04) : base + span * k;
            double spin = t * 0.04 * (i % 2 == 0 ? 1 : -1) + i * 1.1;
            float a = (0.40f + 0.30f * markFlash) * in * fade;
            // The middle glyph (k = 0.5) is 25% wider, and each glyph starts at 1.4 times its size
            // and shrinks to 1.0 as it arrives.
            float gr = (float) (r * (1.0 + 0.25 * Math.sin(Math.PI * k)) * (1.4 - 0.4 * in));
            FxGeometry.glyph(buffer, cam, c.x, y, c.z, gr, GLYPH_SIDES, 0.05f * scale, spin,
                    i == 1 ? MAGENTA : VIOLET, a, i == 1);
            if (markFlash > 0.05f) {
                FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP,
                        gr * (1f + 0.4f * (1f - markFlash)), 0.04f * scale, PINK, 0.35f * markFlash * fade, 20);
            }
        }
    }

    /** The hairline: a thin line from the crown to the mark point, with a wider faint halo. */
    private void drawHairline(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= reachEnd) {
            return;
        }
        // The line fades in over the first 4 ticks after landing.
        float a = HAIRLINE_ALPHA * clamp01((t - reachEnd) / 4f) * fade;
        if (a <= 0.02f) {
            return;
        }
        Vec3 from = crown();
        Vec3 to = markPoint(t);
        FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, 0.03f * scale, PINK, a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, 0.09f * scale, VIOLET, a * 0.25f);
    }

    /**
     * The shroud: a dark sphere around the target that rises, widens and fades as {@code unveil} grows, with a
     * ground shadow that shrinks and fades with it.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= reachEnd) {
            return;
        }
        float u = unveil(t);
        // Once the unveiling completes, nothing is drawn; the shroud alpha is already zero at u =
        // 1.
        if (u >= 1f) {
            return;
        }
        Vec3 c = drawn(t).getCenter();
        double base = baseY(t);
        double span = spanY(t);
        double r = shroudRadius(t);
        // The shroud is centred at mid-height and climbs 0.9 spans as it unveils.
        Vec3 at = new Vec3(c.x, base + span * 0.5 + span * SHROUD_RISE * u, c.z);
        // The sphere is at least half the span across, so it covers tall thin targets, and it
        // widens by half as it lifts.
        float sr = (float) (Math.max(r, span * 0.5) * (1.0 + 0.5 * u));
        float a = 0.30f * (1f - u) * fade;
        FxGeometry.sphereBand(fog, cam, at, UP, sr, -1.5708f, 1.5708f,
                SHROUD_RINGS, SHROUD_SIDES, HAZE, DEEP, a * 0.6f, a);
        // The shadow shrinks to nothing with unveil, and below 0.05 it is skipped.
        double shadowR = r * 1.15 * (1.0 - u);
        if (shadowR > 0.05) {
            Vec3 floor = new Vec3(c.x, memoFloor + 0.03, c.z);
            FxGeometry.disc(fog, cam, floor, UP, (float) shadowR, SHADOW_SIDES, HAZE, DEEP,
                    0.45f * (1f - u) * fade, 0.10f * (1f - u) * fade);
        }
    }
}
