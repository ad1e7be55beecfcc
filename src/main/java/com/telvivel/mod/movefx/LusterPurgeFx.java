package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Luster Purge.
 *
 * <p>Three phases on the script's own beats:
 * <ol>
 *   <li>GATHER (beats 0-16): pale light draws into the user's glowing sphere. Trauma grows.</li>
 *   <li>RELEASE + PURGE SWEEP (16-30): the burst, then a pale purge wall of nested sphere bands
 *       expands from the user toward the target. The catch trauma hits when it reaches it.</li>
 *   <li>SEAR + END (30-54): the wall rolls out past the target and fades; the target is seared
 *       in a blue halo while the user's glow quenches.</li>
 * </ol>
 */
final class LusterPurgeFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFF2F8FF;
    private static final int FAINT_BLUE = 0xFFD6E8FF;

    /** The beat script: one nominal duration and these relative beats. */
    private static final int NOMINAL = 54;
    private static final int GATHER_END = 16;
    private static final int PURGE_END = 30;
    private static final int SEAR_END = 40;
    private static final int MOVE_END = 54;
    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final int PURGE_BANDS = 8;
    private static final float BAND_INNER = 0.22f;
    private static final float BAND_ALPHA = 0.10f;
    private static final int BAND_RINGS = 4;
    private static final int BAND_SIDES = 20;

    private final int gatherEnd;
    private final int purgeEnd;
    private final int searEnd;
    private final int moveEnd;
    /** The ground plane the spheres stand on: the bottom of the target's hitbox. */
    private final double fieldY = targetBox.minY;
    /** One-shot event guards. */
    private boolean released;
    private boolean caught;

    LusterPurgeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The spatial beats fit themselves to the caller's effective duration, so an overridden
        // duration still runs the whole show.
        this.gatherEnd = beat(GATHER_END);
        // Each later beat is kept at least 6 or 8 ticks past the one before, so the phases never
        // collapse to zero length on a short duration. At duration 10, the raw beats come out as
        // 3, 6, 7 and 10, which become 3, 9, 15 and 23.
        this.purgeEnd = Math.max(gatherEnd + 6, beat(PURGE_END));
        this.searEnd = Math.max(purgeEnd + 6, beat(SEAR_END));
        this.moveEnd = Math.max(searEnd + 8, beat(MOVE_END));
    }

    /** A script beat, scaled to the effective duration. */
    private int beat(int nominal) {
        // The result is clamped to at least 1 so that divisions by gatherEnd never hit zero. At
        // duration 27, GATHER_END 16 scales to round(8.0) = 8.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double gauge() {
        return Math.max(1.0, targetBox.getSize());
    }

    private Vec3 userCenter() {
        Vec3 at = source.subtract(dir.scale(gauge() * 0.12));
        // The centre is lifted to at least one radius (plus 2%) above the ground plane, so the
        // caster sphere never sinks below the floor.
        double y = Math.max(fieldY + userRadius() * 1.02, source.y - gauge() * 0.35);
        return new Vec3(at.x, y, at.z);
    }

    private float userRadius() {
        return (float) Math.max(0.55, Math.min(1.9, gauge() * 0.55));
    }

    private double reach() {
        // The floor of 7 blocks keeps the roll-out visible even when the user and target nearly
        // touch.
        return Math.max(7.0, userCenter().distanceTo(targetCenter) + gauge() * 2.2);
    }

    /** Where on a sphere of {@code radius} (centred at {@code center}) the ground plane cuts it. */
    private float standingLat(Vec3 center, float radius) {
        // A sphere that is too small to cut gets the south pole, meaning it is drawn whole.
        if (radius <= 0.01f) return -HALF_PI;
        double s = (fieldY - center.y) / radius;
        // The ratio is clamped to [-1, 1] because asin is NaN outside that range. That happens
        // when the plane lies wholly above or below the sphere.
        return (float) Math.asin(Math.max(-1.0, Math.min(1.0, s)));
    }

    /** Brightness of the caster's glow: builds through GATHER, holds, then fades after the sear. */
    private float bodyGlow(float t) {
        if (dying) return 0f;
        if (t <= gatherEnd) return Math.max(0f, t / gatherEnd);
        if (t <= searEnd) return 1f;
        return Math.max(0f, 1f - (t - searEnd) / Math.max(1, moveEnd - searEnd));
    }

    /** Purge-wall front radius: rooted at the user, growing to the target and then past it. */
    private float purgeRadius(float t) {
        if (t <= gatherEnd) return 0f;
        // The 0.5 floor keeps the sweep from being a zero-length move when the user stands inside
        // the target.
        double dist = Math.max(0.5, userCenter().distanceTo(targetCenter));
        if (t < purgeEnd) {
            float k = Math.max(0f, Math.min(1f, (t - gatherEnd) / Math.max(1, purgeEnd - gatherEnd)));
            return (float) (dist * k);                             // toward the target
        }
        float k = Math.min(1f, (t - purgeEnd) / Math.max(1, searEnd - purgeEnd));
        // Past purgeEnd the front starts at the full user-to-target distance and grows toward
        // reach(). The max() keeps that growth from ever going negative.
        return (float) (dist + (Math.max(reach(), dist) - dist) * k);   // rolls out past the target
    }

    /** Purge-wall alpha: the burst peak eases while it sweeps, holds, then quenches. */
    private float purgeAlpha(float t) {
        if (dying || t <= gatherEnd) return 0f;
        if (t <= purgeEnd) {
            float k = (t - gatherEnd) / Math.max(1, purgeEnd - gatherEnd);
            // The alpha eases from 1.0 at the burst down to 0.45 by purgeEnd, which is the value
            // the hold then keeps.
            return 1f - 0.55f * k;
        }
        if (t <= searEnd) return 0.45f;
        return 0.45f * Math.max(0f, 1f - (t - searEnd) / Math.max(1, moveEnd - searEnd));
    }

    /** Depth cue: the wall thins out as its front grows larger. */
    private float frontAtten(float front) {
        // At front = 2.5 × userRadius the factor is 1. Beyond that it falls as 1/front, so a front
        // twice as far gives half the alpha.
        return (float) Math.min(1.0, userRadius() * 2.5 / Math.max(0.5f, front));
    }

    /** Seared-state halo alpha at the target. */
    private float searAlpha(float t) {
        if (!caught || dying) return 0f;
        if (t <= searEnd) return 1f;
        return Math.max(0f, 1f - (t - searEnd) / Math.max(1, moveEnd - searEnd));
    }

    @Override
    protected void onTick() {
        if (age <= gatherEnd) {
            gatherSelf(0.9f);
            // This one-shot is keyed to age 1, so it assumes age starts counting at 1 on the first
            // tick.
            if (age == 1) {
                channelSelf(gatherEnd);
                sound(userCenter(), SoundEvents.BEACON_ACTIVATE, 0.8f, 1.55f);      // the drop into the cast
                sound(userCenter(), SoundEvents.CONDUIT_ACTIVATE, 0.6f, 1.7f);
            }
            if (age % 3 == 0) {
                float k = (float) age / gatherEnd;
                sound(userCenter(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1f + k * 0.95f);
            }
            // Trauma ramps linearly from 0 to 0.04 across the gather.
            traumaNear(0.04f * ((float) age / gatherEnd), 22);
            return;
        }
        // The release runs once, on the first tick after gatherEnd.
        if (!released) {
            released = true;
            thrustSelf(0);
            sound(userCenter(), SoundEvents.BEACON_POWER_SELECT, 1f, 1.8f);
            sound(userCenter(), SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.85f, 1.9f);  // the burst
            sound(userCenter(), SoundEvents.GLASS_BREAK, 0.6f, 2f);                 // wall conjures out
            traumaNear(0.22f, 30);
        }
        // The purge wall TOUCHES the target — the first contact is the catch event.
        if (!caught && age >= purgeEnd && purgeRadius(age) >= userCenter().distanceTo(targetCenter)) {
            caught = true;
            sound(targetCenter, SoundEvents.ELDER_GUARDIAN_CURSE, 0.85f, 1.4f);     // caught in its grasp
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.6f);   // marked
            sound(targetCenter, SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.35f);
            traumaNear(0.8f, 34);
            strikeTarget(1.5f, React.WOOZY);
        }
        // The sear ends as the halo quenches; the chime on the release.
        if (age == searEnd + 1) sound(userCenter(), SoundEvents.BEACON_DEACTIVATE, 0.7f, 1.6f);
        if (age == moveEnd - 2) sound(userCenter(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.35f, 1.2f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawCaster(buffer, cam, t);
        drawPurge(buffer, cam, t);
        drawSear(buffer, cam, t);
    }

    /** The caster: a white core with a fainter blue shell, standing on the ground plane. */
    private void drawCaster(VertexConsumer buffer, Vec3 cam, float t) {
        float g = bodyGlow(t);
        // Glows too faint to see are skipped rather than drawn.
        if (g <= 0.02f) return;
        Vec3 c = userCenter();
        float r = userRadius();
        // The core grows from 0.20r to 0.75r as the glow builds. The shell goes from 0.95r to
        // 1.40r.
        float core = r * (0.20f + 0.55f * g);
        FxGeometry.sphereBand(buffer, cam, c, UP, core, standingLat(c, core), HALF_PI, 4, 20,
                WHITE, WHITE, g * 0.95f * fade, g * 0.95f * fade);
        float shell = r * (0.95f + 0.45f * g);
        FxGeometry.sphereBand(buffer, cam, c, UP, shell, standingLat(c, shell), HALF_PI, 4, 22,
                FAINT_BLUE, WHITE, g * 0.30f * fade, g * 0.85f * fade);
    }

    /**
     * The purge wall: eight faint nested full spheres around the user, spread from the inner
     * fraction of the front radius out to the front itself.
     */
    private void drawPurge(VertexConsumer buffer, Vec3 cam, float t) {
        float a = purgeAlpha(t);
        if (a <= 0.02f) return;
        float front = purgeRadius(t);
        if (front <= 0.05f) return;
        float band = BAND_ALPHA * a * frontAtten(front) * fade;
        // This skips the eight sphere draws once the band alpha becomes negligible.
        if (band <= 0.004f) return;
        Vec3 c = userCenter();
        for (int i = 1; i <= PURGE_BANDS; i++) {
            // The bands span from 0.22 + 0.78/8 ≈ 0.32 of the front up to exactly 1.0 × front at i
            // = 8.
            float r = front * (BAND_INNER + 0.78f * i / (float) PURGE_BANDS);
            FxGeometry.sphereBand(buffer, cam, c, UP, r, -HALF_PI, HALF_PI,
                    BAND_RINGS, BAND_SIDES, PALE, WHITE, band, band);
        }
    }

    /** The seared target: a blue halo with a bright white core. */
    private void drawSear(VertexConsumer buffer, Vec3 cam, float t) {
        float a = searAlpha(t);
        if (a <= 0.02f) return;
        // The radius has a 0.6 floor so small targets still get a visible halo.
        float r = (float) Math.max(0.6, targetBox.getSize() * 0.62);   // a moderate envelope, not a bubble
        // The blue halo standing on the ground plane, with a bright white inner sphere.
        FxGeometry.sphereBand(buffer, cam, targetCenter, UP, r, standingLat(targetCenter, r),
                HALF_PI, 4, 20, FAINT_BLUE, WHITE, a * 0.45f * fade, a * 0.85f * fade);
        float inner = r * 0.62f;
        FxGeometry.sphereBand(buffer, cam, targetCenter, UP, inner, standingLat(targetCenter, inner),
                HALF_PI, 3, 16, WHITE, WHITE, a * 0.9f * fade, a * 0.9f * fade);
    }

}
