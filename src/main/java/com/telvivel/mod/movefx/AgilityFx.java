package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Agility: a quick flutter of phantom after-images splits out around the caster while slipstream
 * streaks rush past, the ghosts snap back in one by one, and a ring of motes drifts up around the
 * caster's feet — a fast, breezy burst.
 */
final class AgilityFx extends AbstractSelfFx {

    // a cool blue-white palette so the burst reads cyan/ice
    private static final int PALE_BLUE = 0xFF8FD4FF;
    private static final int ICE_WHITE = 0xFFF2FBFF;
    private static final int CYAN = 0xFF3FA9FF;
    private static final int DEEP_BLUE = 0xFF1B4A8C;

    /** phantom appear wind-up end tick */
    private static final int WINDUP_END = 10;

    /** ticks bounding the ghost split; the ghosts snap back in one by one at SNAP_TICK */
    private static final int GHOST_SPLIT_START = 10;
    private static final int GHOST_SPLIT_END = 30;
    /**
     * One snap tick per ghost, indexed the same way as GHOST_SWING and GHOST_PERIOD, so these
     * arrays must keep equal lengths.
     */
    private static final int[] SNAP_TICK = {30, 34, 38};
    private static final int RINGS_START = 30;
    private static final int TWINKLE_TICK = 42;

    /** three ghosts swung out to different sides of the caster's facing */
    private static final int GHOSTS = 3;
    /**
     * Left, right and behind, relative to the caster's facing.
     */
    private static final double[] GHOST_SWING = {Math.PI / 2, -Math.PI / 2, Math.PI};
    private static final float[] GHOST_PERIOD = {5f, 7f, 9f};
    private static final float SNAP_PULL = 3f;

    /** max slipstream streamers in flight at once */
    private static final int MAX_STREAKS = 26;
    private static final int STREAK_LIFE = 8;
    private static final int RING_FADE_IN = 8;
    private static final int GHOST_SLICES = 6;
    private static final int BAND_POINTS = 16;
    private static final double BAND_TILT = Math.toRadians(15);

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final List<Streak> streaks = new ArrayList<>();

    private Vec3 flow = new Vec3(0, 0, 1);
    private float wind;
    private float snapFlash;
    private int snapGhost = -1;
    private final int twinkleTick;

    AgilityFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // The twinkle fires at tick 42, or two ticks before the end when the effect is shorter, so
        // a duration of 30 gives tick 28 and the resolve still plays before the effect ends.
        twinkleTick = Math.min(TWINKLE_TICK, duration - 2);
    }

    private record Streak(Vec3 from, Vec3 run, int born, int life, float width, float len) {
    }

    /** track the caster's facing so all the motion slashes through + around them */
    private void updateFlow() {
        Entity u = targetEntity();
        // With no entity to follow, flow keeps its last value, which starts at +Z.
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        // Yaw to a horizontal forward vector: yaw 0 gives +Z and yaw 90° gives −X, matching the
        // sine/cosine signs here.
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // The previous facing is kept if the vector degenerates, so flow always stays a unit
        // vector.
        if (f.lengthSqr() > 1.0e-6) flow = f.normalize();
    }

    /** rotate v about +Y by {@code a} — keeps the ghosts in the horizontal plane */
    private Vec3 rotY(Vec3 v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(c * v.x - s * v.z, 0, s * v.x + c * v.z);
    }

    /** 0 until a ghost's snap tick, then easing up to 1 as it is pulled back into the center */
    private float homing(int i, float t) {
        // Snap progress over SNAP_PULL ticks: for ghost 1 (snap at 34), tick 35.5 gives 0.5 and
        // tick 37 or later gives 1.
        float k = (t - SNAP_TICK[i]) / SNAP_PULL;
        return k <= 0f ? 0f : Math.min(1f, k);
    }

    /** world position of ghost {@code i} — bobbing beside the caster, then drifting back into them */
    private Vec3 ghostAt(int i, float t) {
        // The offset shrinks to zero as homing reaches 1, so a snapped ghost sits on the caster's
        // center.
        Vec3 out = rotY(flow, GHOST_SWING[i]).scale(size() * 1.15 * (1f - homing(i, t)));
        double bob = Math.sin(t * 0.5 + i * 2.1) * 0.08 * scale;
        return center().add(out).add(0, bob, 0);
    }

    /** a noticeable flutter: ghost {@code i} opens and closes on its own little beat */
    private float ghostAlpha(int i, float t) {
        if (t < GHOST_SPLIT_START) return 0f;
        // Fades each ghost in over the first three ticks of the split.
        float grow = Math.min(1f, (t - GHOST_SPLIT_START) / 3f);
        float home = homing(i, t);
        // Phase within this ghost's own beat: with period 7, tick 20 sits 10 ticks in, giving 3/7
        // ≈ 0.43, which is lit; the last third of each period is dark.
        float phase = ((t - GHOST_SPLIT_START) % GHOST_PERIOD[i]) / GHOST_PERIOD[i];
        float blink = phase < 0.66f ? 1f : 0f;
        // Once a ghost starts homing, the blink is forced on so it stays visible while it slides
        // into the caster.
        float lit = home > 0f ? 1f : blink;
        return grow * (1f - home) * lit * fade;
    }

    private float shellRadius() {
        // bounded by both the caster's width and height
        return (float) Math.min(size() * 0.5, height() * 0.48);
    }

    private void emitStreaks(int n) {
        Vec3 perp = new Vec3(-flow.z, 0, flow.x);
        // The cap is checked on every pass, so a large n never pushes the list past MAX_STREAKS.
        for (int i = 0; i < n && streaks.size() < MAX_STREAKS; i++) {
            double side = (rnd.nextDouble() - 0.5) * 2.0 * size() * 1.3;
            double lift = 0.05 + rnd.nextDouble() * height() * 0.92;
            Vec3 from = feet().add(perp.scale(side)).add(0, lift, 0)
                    .add(flow.scale(size() * 1.6)); // start ahead of the caster
            // Speed rises with wind, so streaks emitted during the wind-up move slower than those
            // during the flutter.
            double speed = 0.55 + wind * 0.6 + rnd.nextDouble() * 0.25;
            // The run points against flow, so streaks start ahead of the caster and rush back past
            // them.
            streaks.add(new Streak(from, flow.scale(-speed), age, STREAK_LIFE,
                    (0.07f + rnd.nextFloat() * 0.06f) * scale, (float) (0.9 + rnd.nextDouble() * 1.2)));
        }
    }

    @Override
    protected void onTick() {
        updateFlow();

        if (age == 1) {
            sound(center(), SoundEvents.ELYTRA_FLYING, 0.5f, 1.9f);
            sound(center(), SoundEvents.BREEZE_WHIRL, 0.6f, 1.6f);
        }

        // phantom wind-up — slipstream streams licking in and the caster drawn up
        if (age <= WINDUP_END) {
            gatherSelf(0.5f);
            wind = age / (float) WINDUP_END;
            // Emission grows with age: 3 streaks at tick 1 and 6 at tick 10.
            emitStreaks(3 + age / 3);
            if (age % 3 == 0) {
                sound(center(), SoundEvents.PHANTOM_SWOOP, 0.35f, 1.4f + wind * 0.5f);
            }
        }

        // burst — the flutter opens with a rush and a shutter-shake
        if (age == WINDUP_END) {
            swaySelf(5, 4.0f);
            sound(center(), SoundEvents.BREEZE_JUMP, 0.8f, 1.5f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.9f);
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.5f, 2.0f);
        }

        // the flutter — phantoms beat on their own; only the slipstream keeps screaming past
        if (age > WINDUP_END && age < RINGS_START) {
            wind = 1f;
            emitStreaks(2);
            if (age % 5 == 0) sound(center(), SoundEvents.PHANTOM_SWOOP, 0.3f, 1.95f);
            for (int i = 0; i < GHOSTS; i++) {
                // Motes are shed only while a ghost is clearly lit, which skips its dark blink
                // phase.
                if (ghostAlpha(i, age) < 0.25f) continue;
                Vec3 g = ghostAt(i, age);
                mote(g.add(jitter(0.25 * scale)),
                        flow.scale(-0.08).add(jitter(0.012)), 6, 0.05f * scale,
                        ICE_WHITE, PALE_BLUE, 0f, 0.92f);
            }
        }

        // the pull-in — each ghost arrives with its own little snap, and the caster with the last
        for (int i = 0; i < SNAP_TICK.length; i++) {
            // Each snap resets snapFlash to 1 and points snapGhost at the ghost that just arrived.
            if (age != SNAP_TICK[i]) continue;
            snapFlash = 1f;
            snapGhost = i;
            sound(center(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 1.55f + i * 0.18f);
            sound(center(), SoundEvents.WIND_CHARGE_BURST.value(), 0.45f, 1.85f);
            traumaNear(0.05f, 16);
            Vec3 g = ghostAt(i, age);
            Vec3 home = center();
            for (int k = 0; k < 10; k++) {
                Vec3 at = g.add(jitter(0.3 * scale));
                // The motes are aimed at the center so they visibly pull into the caster.
                Vec3 toCenter = home.subtract(at).normalize();
                mote(at, toCenter.scale(0.16 + rnd.nextDouble() * 0.1), 8, 0.05f * scale,
                        ICE_WHITE, CYAN, 0f, 0.94f);
            }
        }
        // Only the last snap sways the caster, marking the caster's own arrival.
        if (age == SNAP_TICK[SNAP_TICK.length - 1]) swaySelf(1, 4.0f);

        // resolve — the flutter gathers into a bright twinkle
        if (age == twinkleTick) {
            sound(feet(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.8f, 1.6f);
            sound(feet(), SoundEvents.BEACON_POWER_SELECT, 0.6f, 2.0f);
            for (int k = 0; k < 18; k++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = MoveFxDraw.onFlatRing(feet().add(0, 0.1, 0), (float) (size() * 0.9), a);
                mote(at, new Vec3(0, 0.14 + rnd.nextDouble() * 0.1, 0).add(jitter(0.03)),
                        16 + rnd.nextInt(8), 0.05f * scale, PALE_BLUE, ICE_WHITE, -0.003f, 0.96f);
            }
        }

        // A streak is removed once its age exceeds its life, matching the life > 1 cutoff in
        // drawStreaks.
        streaks.removeIf(s -> age - s.born > s.life);
        // Decays about 18% per tick, so the flash drops below the 0.03 draw threshold after
        // roughly 18 ticks.
        snapFlash *= 0.82f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // the slipstream streaks rushing past the caster
        drawStreaks(buffer, cam, camLeft, camUp, t);

        // the phantoms — three ghosts flickering beside the caster
        drawGhosts(buffer, cam, camLeft, camUp, t);

        // the speed-ring tilts around the waist once the ghosts start snapping back
        if (t >= RINGS_START) {
            float in = Math.min(1f, (t - RINGS_START) / (float) RING_FADE_IN);
            waistBand(buffer, cam, camLeft, camUp, t, in);
        }

        // a fading after-image opens the instant a ghost is dragged back in
        if (snapFlash > 0.03f && snapGhost >= 0) {
            Vec3 c = center();
            float open = 1f - snapFlash;
            float r = shellRadius();
            // stacked rings puffing outward from the caster's center
            for (int s = 0; s < GHOST_SLICES; s++) {
                // k runs from -0.5 to 0.5 across the slices, so the rings sit symmetrically about
                // the center.
                double k = s / (double) (GHOST_SLICES - 1) - 0.5;
                Vec3 at = c.add(0, k * height() * 0.55 * (0.35 + open * 0.9), 0);
                float sr = (float) (r * (0.5 + 1.4 * open) * (0.6 + 0.4 * Math.cos(k * Math.PI)));
                // Alpha falls from 0.55 at the middle slice to 0.25 at the outermost slices.
                float a = (0.55f - 0.3f * (float) Math.abs(k * 2)) * snapFlash * fade;
                FxGeometry.cylinder(buffer, cam, at.subtract(0, 0.035 * scale, 0), at.add(0, 0.035 * scale, 0),
                        sr, sr, 16, ICE_WHITE, FxGeometry.lerpColor(CYAN, DEEP_BLUE, (float) Math.abs(k * 2)), a, a * 0.55f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z, 0.3f * scale * snapFlash,
                    0.1f * scale, 4, ICE_WHITE, PALE_BLUE, 0.28f * snapFlash * fade, t * 0.4f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c,
                    (float) size() * (0.4f + (1f - snapFlash) * 1.3f), 0.1f * scale, CYAN, 0.5f * snapFlash * fade, 24);
        }
    }

    private void drawStreaks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Streak s : streaks) {
            float life = (t - s.born) / s.life;
            // This skips a streak outside its lifetime when t runs ahead of or behind the tick
            // bookkeeping.
            if (life < 0f || life > 1f) continue;
            Vec3 at = s.from.add(s.run.scale(t - s.born));
            Vec3 back = s.run.normalize();
            // The sine envelope fades a streak in and out, peaking halfway through its life.
            float a = (float) Math.sin(life * Math.PI) * 0.75f * fade;
            if (a <= 0.02f) continue;
            // a tapering tail trailing behind the streak head
            Vec3[] path = {
                    at,
                    at.subtract(back.scale(s.len * 0.5)),
                    at.subtract(back.scale(s.len))
            };
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, s.width, 0.01f, ICE_WHITE, PALE_BLUE, a, 0f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.subtract(back.scale(s.len * 0.45)),
                    s.width * 0.4f, ICE_WHITE, a * 0.9f);
        }
    }

    private void drawGhosts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = shellRadius();
        Vec3 c = center();
        double floor = feet().y + 0.05;
        double span = height();

        for (int i = 0; i < GHOSTS; i++) {
            float a = ghostAlpha(i, t);
            if (a <= 0.03f) continue;
            Vec3 g = ghostAt(i, t);

            // tall vertical phantom ghost — stacked translucent discs, widest at mid-height
            Vec3 prev = null;
            for (int s = 0; s < GHOST_SLICES; s++) {
                double k = s / (double) (GHOST_SLICES - 1);
                // Slice radius runs from 0.55r at the ends to the full r at mid-height.
                float sr = (float) (r * (0.55 + 0.45 * Math.sin(Math.PI * k)));
                // Each ghost is drawn from floor to full height at its own XZ position,
                // independent of the bob in ghostAt's y.
                Vec3 at = new Vec3(g.x, floor + span * k, g.z);
                FxGeometry.disc(buffer, cam, at, UP, sr, 14, CYAN,
                        FxGeometry.lerpColor(CYAN, DEEP_BLUE, (float) k), 0.55f * a, 0.42f * a);
                if (prev != null) {
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, 0.09f * scale, PALE_BLUE, 0.6f * a);
                }
                prev = at;
            }
            // a wisp tail streaming in to the caster's center — it's one body, not floating shards
            Vec3 tail = new Vec3(g.x, c.y, g.z);
            FxGeometry.cylinder(buffer, cam, tail, c, r * 0.25f, 0.05f, 6, CYAN, DEEP_BLUE, 0.45f * a, 0f);
        }
    }

    private void waistBand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float in) {
        float alpha = 0.55f * in * fade;
        if (alpha <= 0.02f) return;
        Vec3 c = center();
        double r = size() * 0.9 * in;
        // a tilted ring of speed snaking around the caster's waist
        Vec3 side = new Vec3(-flow.z, 0, flow.x);
        // The band plane is tilted 15° from horizontal, rising toward the facing direction.
        Vec3 lean = flow.scale(Math.cos(BAND_TILT)).add(UP.scale(Math.sin(BAND_TILT)));
        double spin = t * 0.5;
        // One extra point repeats the start angle, so the ribbon closes into a loop.
        Vec3[] pts = new Vec3[BAND_POINTS + 1];
        for (int i = 0; i <= BAND_POINTS; i++) {
            double a = spin + i * (Math.PI * 2.0 / BAND_POINTS);
            pts[i] = c.add(side.scale(Math.cos(a) * r)).add(lean.scale(Math.sin(a) * r));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.18f * scale, 0.18f * scale, CYAN, ICE_WHITE, alpha, alpha);
        // A brighter head segment marks the ring's spin.
        FxGeometry.segment(buffer, cam, camLeft, camUp, pts[0], pts[1], 0.26f * scale, ICE_WHITE, Math.min(1f, alpha * 1.6f));
    }
}
