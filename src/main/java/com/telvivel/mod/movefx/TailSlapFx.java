/*
 * Runs a tail-slap move effect. It has a wind-up in which the caster coils and kicks dust, a
 * closing phase, then a short train of alternating slaps across the contact window, ending in a
 * heavy final blow. Each tick, `onTick` advances the phases off `age`, checked against tick marks
 * worked out once in the constructor. Each slap adds a `Sweep` arc and a `Welt` mark, and the
 * render passes then animate those from their `born` tick. `coil` is shared between ticking and
 * rendering and drives the wind-up arc's opacity.
 */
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
 * Shared state is the two event lists and the `landed` counter. `landed` indexes `slapAt`, so
 * slaps can only fire in array order.
 */
final class TailSlapFx extends AbstractMoveFx {
    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0E9DA;
    private static final int TAN = 0xFFB9A688;
    private static final int HIDE = 0xFF5C5145;
    private static final int DUST = 0xFF6E6154;
    private static final int WELT = 0xFF33262A;

    /**
     * Reference duration for `beat`: tick counts written for a 52-tick move are scaled to the real
     * duration.
     */
    private static final int NOMINAL = 52;
    private static final int WIND_END = 11;
    private static final int SLAPS = 5;
    /**
     * Slaps fall between 46% and 62% of the duration.
     */
    private static final float CONTACT_MIN = 0.46F;
    private static final float CONTACT_MAX = 0.62F;
    /**
     * The sway starts this fraction of one slap gap before the first slap.
     */
    private static final float SWAY_TO_CONTACT = 0.75F;
    /**
     * Arc width in radians. The arc starts `SWEEP_TRAIL` of this behind the aim and ends the rest
     * past it, so from -0.608 to +1.292 radians, mirrored by `sign`.
     */
    private static final double SWEEP_SPAN = 1.9;
    private static final double SWEEP_TRAIL = 0.32;
    private static final float SWEEP_TICKS = 9F;
    private static final int SWEEP_SEGMENTS = 14;
    private static final int TEAR_STREAKS = 5;
    private static final double SWEEP_HEIGHT = 0.34;
    private static final float WELT_TICKS = 26F;
    private static final float STING_TICKS = 7F;
    private static final float GRIT_FALL = 0.0021F;
    private static final float GRIT_DRAG = 0.935F;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * One rendered sweep arc. `yaw` is the angle that points along the flat aim, and `born` is the
     * tick it was made, used to age it in rendering.
     */
    private static final class Sweep {
        Vec3 hub;
        float yaw;
        float radius;
        float height;
        int sign;
        int born;
    }

    /**
     * One welt mark. `offset` is relative to `targetCenter`, and `axis` is the unit direction the
     * welt is stretched along.
     */
    private static final class Welt {
        Vec3 offset;
        Vec3 axis;
        float weight;
        int born;
    }

    private final List<Sweep> sweeps = new ArrayList<>();
    private final List<Welt> welts = new ArrayList<>();
    private final int[] slapAt;
    private final int slaps;
    private final int swayAt;
    private final float swayPeriod;
    private final int windEnd;
    private final Entity user;

    /**
     * Wind-up strength from 0 to 1. It is read by `renderCore` for the coil arc, reset to 0 on
     * each slap, and it decays afterwards.
     */
    private float coil;
    private int landed;
    private boolean loaded;
    private boolean closing;

    /**
     * Lays out the slap schedule. For a duration of 52, the window is 24..32 and the span is 8,
     * giving 5 slaps with a gap of 2 at ticks 24,26,28,30,32, a sway at 22 and a wind-up end at
     * 11.
     */
    TailSlapFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        int holdFrom = (int) Math.ceil(this.duration * CONTACT_MIN);
        int holdTo = (int) Math.floor(this.duration * CONTACT_MAX);
        // Span is at least 1, so the slap count and gap stay positive even when the window rounds
        // to nothing.
        int span = Math.max(1, holdTo - holdFrom);
        // At least two slaps and at most `SLAPS`, and never more than the window has ticks. A
        // duration of 10 gives a window of 5..6 and 2 slaps.
        this.slaps = Math.max(2, Math.min(SLAPS, span + 1));
        int gap = Math.max(1, span / (slaps - 1));
        this.slapAt = new int[slaps];
        // Clamping to `holdTo` keeps a rounded-down gap from pushing any slap past the contact
        // window.
        for (int i = 0; i < slaps; i++) this.slapAt[i] = Math.min(holdTo, holdFrom + gap * i);
        this.swayPeriod = gap;
        this.swayAt = Math.max(1, slapAt[0] - Math.round(SWAY_TO_CONTACT * gap));
        // The wind-up ends before the sway begins, but lasts at least 2 ticks.
        this.windEnd = Math.max(2, Math.min(swayAt - 1, beat(WIND_END)));
    }

    /**
     * Rounds the scaled tick count and never returns less than 1.
     */
    private int beat(int ticksAtNominal) {
        return Math.max(1, Math.round(ticksAtNominal * this.duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : k > 1 ? 1 : k;
    }

    /**
     * Prefers the posed box, then the live user's drawn box. Otherwise it builds a 1.2-wide box
     * from 1.2 below the source to 0.4 above it.
     */
    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /**
     * Longest side of the caster box, with 1.0 used for a degenerate box. It scales arc sizes.
     */
    private double reach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        return longest > 0.001 ? longest : 1.0;
    }

    /**
     * Horizontal clearance radius. A 0.6×1.8×0.6 box gives 0.3 + 0.18 = 0.48.
     */
    private double clearR() {
        AABB box = body();
        return Math.max(box.getXsize(), box.getZsize()) * 0.5 + reach() * 0.1;
    }

    /**
     * Falls back to +X when `dir` is nearly vertical and has no horizontal part.
     */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /**
     * Aim crossed with up gives the horizontal right-angle side, (-z, 0, x). An aim along +X gives
     * +Z.
     */
    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /**
     * The sweep pivot sits at the box's horizontal centre, 34% of the way up.
     */
    private Vec3 hub() {
        AABB box = body();
        Vec3 c = box.getCenter();
        return new Vec3(c.x, box.minY + box.getYsize() * SWEEP_HEIGHT, c.z);
    }

    /**
     * `side` is +1 or -1. Without a live foot, it offsets from the caster ground by 24% of the
     * box's X width.
     */
    private Vec3 bracedFoot(int side) {
        Vec3 live = liveFoot(side);
        if (live != null) return live;
        AABB box = body();
        return casterGround().add(flatSide().scale(box.getXsize() * 0.24 * side));
    }

    private Vec3 floorUnder(Vec3 at) {
        return new Vec3(at.x, surfaceUnder(at.x, at.z, casterGround().y), at.z);
    }

    /**
     * The offset is added back to whatever `targetCenter` holds at call time.
     */
    private Vec3 weltAt(Welt w) {
        return targetCenter.add(w.offset);
    }

    @Override
    protected void onTick() {
        // Phases: wind-up through `windEnd`, then closing until the first slap has landed.
        if (age <= windEnd) {
            load();
        } else if (landed == 0) {
            close();
        }
        if (age == swayAt) swaySelf(slaps, swayPeriod);
        // Only the next unlanded slap is checked, so each tick lands at most one slap.
        if (landed < slaps && age == slapAt[landed]) slap(landed);
        // After the first hit, coil fades by 20% per tick.
        if (landed > 0) {
            coil *= 0.8F;
            sting();
        }
    }

    @Override
    protected void onMissed() {
        // Dropping the welts stops both welt render passes from drawing anything.
        welts.clear();
    }

    private void load() {
        // Ramps by `1/windEnd`, so coil reaches 1 on the last wind-up tick.
        coil = Math.min(1.0F, coil + 1.0F / windEnd);
        // The `loaded` flag makes the opening sounds play once.
        if (!loaded) {
            loaded = true;
            Vec3 c = body().getCenter();
            sound(c, SoundEvents.PLAYER_ATTACK_SWEEP, 0.42F, 0.9F);
            sound(c, SoundEvents.WOOL_BREAK, 0.3F, 0.85F);
        }
        if (age % 3 == 0) {
            // Fires on ticks divisible by 3, with the foot picked by even or odd tick. Ticks 0, 6
            // and 12 take side +1, and ticks 3 and 9 take side -1, so the feet alternate.
            Vec3 foot = floorUnder(bracedFoot(age % 2 == 0 ? 1 : -1));
            sound(foot, SoundEvents.GRAVEL_STEP, 0.34F, 0.85F);
            puff(foot.add(jitter(0.13)).add(0, 0.04, 0),
                    flatAim().scale(-0.035).add(0, 0.026, 0),
                    18 + rnd.nextInt(8), 0.17F, 0.026F, DUST, 0.22F, GRIT_FALL, GRIT_DRAG);
        }
        if (age % 2 == 0) {
            mote(onCasterBody(), flatAim().scale(-0.045).add(jitter(0.02)),
                    11, 0.032F * scale, PALE, TAN, 0.008F, 0.94F);
        }
    }

    private void close() {
        // Tops coil up by 0.1 per tick. Like `loaded` in `load`, `closing` makes these sounds play
        // once.
        coil = Math.min(1.0F, coil + 0.1F);
        if (!closing) {
            closing = true;
            Vec3 c = body().getCenter();
            sound(c, SoundEvents.PHANTOM_SWOOP, 0.52F, 1.45F);
            sound(c, SoundEvents.BREEZE_JUMP, 0.4F, 0.95F);
        }
        if (age % 2 == 0) {
            // Every second tick, alternating feet: ticks 12 and 16 take +1, and tick 14 takes -1.
            Vec3 foot = floorUnder(bracedFoot(age % 4 == 0 ? 1 : -1));
            puff(foot.add(jitter(0.15)).add(0, 0.04, 0),
                    flatAim().scale(-0.05).add(jitter(0.02)).add(0, 0.03, 0),
                    20 + rnd.nextInt(8), 0.19F, 0.03F, DUST, 0.23F, GRIT_FALL, GRIT_DRAG);
        }
    }

    private void slap(int index) {
        boolean last = index == slaps - 1;
        landed++;
        coil = 0;
        // Even-indexed slaps sweep one way and odd ones the other. Only the last one gets full
        // weight.
        int sign = (index & 1) == 0 ? 1 : -1;
        float weight = last ? 1.0F : 0.58F;

        Vec3 hub = hub();
        Sweep s = new Sweep();
        s.hub = hub;
        // Chosen so the arc point (-sin yaw, cos yaw) equals the flat aim direction.
        s.yaw = (float) Math.atan2(-dir.x, dir.z);
        double flatGap = Math.hypot(impactPoint.x - hub.x, impactPoint.z - hub.z);
        // The horizontal distance to the impact is capped at 1.5 × reach, but never less than 1.15
        // × the clearance, so the arc always clears the body.
        s.radius = (float) Math.max(clearR() * 1.15, Math.min(flatGap, reach() * 1.5));
        s.height = (float) (reach() * (last ? 0.30 : 0.22));
        s.sign = sign;
        s.born = age;
        sweeps.add(s);

        Welt w = new Welt();
        // Stored relative to `targetCenter` rather than as a world point.
        w.offset = impactPoint.subtract(targetCenter);
        // Mostly sideways in the slap direction, tilted slightly forward and up or down by sign.
        w.axis = flatSide().scale(sign).add(flatAim().scale(0.22)).add(0, sign * 0.10, 0).normalize();
        w.weight = weight;
        w.born = age;
        welts.add(w);

        strikeTarget(last ? 1.05F : 0.45F, last ? React.SPIN : React.SNAP);
        traumaNear(last ? 0.30F : 0.11F, 24.0);

        Vec3 at = weltAt(w);
        // Non-final slaps climb in pitch by 0.09 per index. The last one uses a fixed low pitch.
        float pitch = 0.95F + 0.09F * index;
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, last ? 0.95F : 0.62F, last ? 0.80F : pitch);
        sound(at, SoundEvents.WOOL_HIT, 0.46F, Math.min(1.9F, 1.15F + 0.10F * index));
        if (index == 0 || last)
            sound(hub, SoundEvents.PLAYER_ATTACK_SWEEP, 0.45F, last ? 1.25F : 1.65F);
        if (last) {
            sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8F, 0.74F);
            sound(at, SoundEvents.BONE_BLOCK_HIT, 0.5F, 0.66F);
        }

        int sparks = last ? 22 : 12;
        for (int i = 0; i < sparks; i++) {
            Vec3 out = w.axis
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.45 + rnd.nextDouble() * 0.5))
                    .normalize();
            mote(at, out.scale(0.12 + rnd.nextDouble() * 0.26 * weight).add(0, 0.09, 0),
                    13 + rnd.nextInt(9),
                    0.055F * scale, rnd.nextBoolean() ? FLASH : PALE, TAN, 0.026F, 0.94F);
        }
        for (int i = 0; i < (last ? 7 : 4); i++)
            puff(at.add(jitter(0.22)), w.axis.scale(0.04).add(0, 0.024, 0),
                    19 + rnd.nextInt(9), 0.24F, 0.036F, HIDE, 0.28F, 0.0015F, 0.94F);

        // Dust kicked up along the ground under the sweep arc
        int skirt = last ? 5 : 3;
        for (int i = 0; i < skirt; i++) {
            // Samples the arc at evenly spaced fractions. With 3 samples the offsets are about
            // -0.29, 0.34 and 0.98 radians past yaw, times sign.
            double a = s.yaw + sign * SWEEP_SPAN * (-SWEEP_TRAIL + (i + 0.5) / skirt);
            double px = hub.x - Math.sin(a) * s.radius;
            double pz = hub.z + Math.cos(a) * s.radius;
            Vec3 g = groundAt(px, pz);
            // The derivative of the arc point, flipped by sign, so dust moves in the direction of
            // the sweep.
            Vec3 tangent = new Vec3(-Math.cos(a), 0, -Math.sin(a)).scale(sign);
            puff(g.add(jitter(0.12)).add(0, 0.05, 0),
                    tangent.scale(0.055 + rnd.nextDouble() * 0.04).add(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.26F, 0.04F, DUST, 0.26F, GRIT_FALL, GRIT_DRAG);
        }
    }

    private void sting() {
        // Runs every third tick, and not at all after a miss.
        if (age % 3 != 0 || missed) return;
        mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.014)),
                15, 0.03F * scale, PALE, HIDE, 0.012F, 0.96F);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) return;

        // Draws a faint arc that swings ±0.55 rad around the aim while the tail is coiled.
        if (coil > 0.03F) {
            Vec3 hub = hub();
            float yaw = (float) Math.atan2(-dir.x, dir.z);
            float swing = (float) (Math.sin(t * 0.26) * 0.55);
            float r = (float) (clearR() * 1.20);
            FxGeometry.arc(buffer, cam, hub.x, hub.y, hub.z,
                    yaw + swing, (float) (-SWEEP_SPAN * 0.35F), (float) (SWEEP_SPAN * 0.35F),
                    r, (float) (reach() * 0.11), PALE, 0.20F * coil * fade, 10);
        }

        for (Sweep s : sweeps) {
            // Progress over 9 ticks. Finished sweeps are skipped but kept in the list.
            float k = clamp01((t - s.born) / SWEEP_TICKS);
            if (k >= 1.0F) continue;
            float a = (1.0F - k) * fade;
            // As it ages, the arc widens by 42%, flattens by 55% and fades.
            float r = s.radius * (1.0F + 0.42F * k);
            float h = s.height * (1.0F - 0.55F * k);
            float from = (float) (s.sign * SWEEP_SPAN * -SWEEP_TRAIL);
            float to = (float) (s.sign * SWEEP_SPAN * (1.0 - SWEEP_TRAIL));
            FxGeometry.arc(buffer, cam, s.hub.x, s.hub.y, s.hub.z,
                    s.yaw, from, to, r, h, PALE, 0.44F * a, SWEEP_SEGMENTS);
            FxGeometry.arc(buffer, cam, s.hub.x, s.hub.y, s.hub.z,
                    s.yaw, from, to, r * 0.94F, h * 0.38F, FLASH, 0.36F * a, SWEEP_SEGMENTS);
            for (int i = 0; i < TEAR_STREAKS; i++) {
                // Streaks sit at fractions 0.12, 0.32, 0.52, 0.72 and 0.92 along the arc.
                double ang = s.yaw + from + (to - from) * ((i + 0.6) / TEAR_STREAKS);
                // The fractional part of `i*0.37` staggers streak heights. The offsets are 0.1,
                // 0.0075, -0.085, 0.0725 and -0.02 × h.
                Vec3 on = new Vec3(s.hub.x - Math.sin(ang) * r,
                        s.hub.y + h * (0.1 - 0.25 * ((i * 0.37) % 1.0)),
                        s.hub.z + Math.cos(ang) * r);
                Vec3 tangent = new Vec3(-Math.cos(ang), 0, -Math.sin(ang)).scale(s.sign);
                // Streaks lengthen as the sweep ages, while their width in `shard` shrinks to
                // zero.
                Vec3 tip = on.add(tangent.scale(r * (0.16 + 0.22 * k))).add(0, h * 0.1, 0);
                FxGeometry.shard(buffer, cam, on, tip, (float) (reach() * 0.03 * (1.0F - k)),
                        PALE, FLASH, 0.55F * a);
            }
        }

        drawStings(buffer, cam, camLeft, camUp, t);
    }

    private void drawStings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (welts.isEmpty() || missed) return;
        double half = hideHalf();
        for (Welt w : welts) {
            float since = t - w.born;
            if (since < 0) continue;
            // The bright sting lasts 7 ticks per welt, and only welts whose birth tick has passed
            // are drawn.
            float k = clamp01(since / STING_TICKS);
            if (k >= 1.0F) continue;
            float a = (1.0F - k) * fade;
            Vec3 c = weltAt(w);
            // Grows from 0.55 to 0.9 of the target half-size, scaled by weight.
            double len = half * (0.55 + 0.35 * k) * w.weight;
            Vec3 e0 = c.subtract(w.axis.scale(len));
            Vec3 e1 = c.add(w.axis.scale(len));
            FxGeometry.cylinder(buffer, cam, e0, e1,
                    (float) (half * 0.035 * w.weight), (float) (half * 0.055 * w.weight),
                    6, PALE, FLASH, 0.30F * a, 0.65F * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, e0, e1,
                    (float) (half * 0.07 * w.weight * (1.0F - k)), FLASH, 0.50F * a);
            // An extra star flash over the first 4 ticks, fading linearly.
            if (since < 4) {
                float flash = 1.0F - since / 4F;
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                        (float) (half * 0.45 * w.weight), (float) (half * 0.09),
                        4, FLASH, PALE, 0.40F * flash * fade, t * 0.2F);
            }
        }
    }

    /**
     * Half of the larger of the target's X and Y sizes, posed box first. A degenerate box counts
     * as 1.0, giving 0.5.
     */
    private double hideHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        double span = Math.max(box.getXsize(), box.getYsize());
        return (span > 0.001 ? span : 1.0) * 0.5;
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F || welts.isEmpty() || missed) return;
        double half = hideHalf();
        for (Welt w : welts) {
            float since = t - w.born;
            if (since < 0 || since >= WELT_TICKS) continue;
            // Dark welts outlive the sting, fading linearly over 26 ticks from 0.58 × fade.
            float a = (1.0F - since / WELT_TICKS) * 0.58F * fade;
            // Swells from 60% to full thickness over about 4.5 ticks.
            float swell = 0.6F + 0.4F * clamp01(since * 0.22F);
            Vec3 c = weltAt(w);
            double len = half * 0.62 * w.weight;
            FxGeometry.cylinder(fog, cam, c.subtract(w.axis.scale(len)), c.add(w.axis.scale(len)),
                    (float) (half * 0.030 * w.weight * swell),
                    (float) (half * 0.085 * w.weight * swell),
                    8, WELT, HIDE, a * 0.45F, a);
        }
    }
}
