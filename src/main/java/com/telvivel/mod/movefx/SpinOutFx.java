/*
 * Draws a spinning-wheel move that burns out in place, tears forward, strikes the target and
 * leaves a scorched stripe and falling metal filings. onTick runs the timeline from phase =
 * age/duration. It moves through a burnout where burn and pad ramp up, then a launch that records
 * contact points into the stripe, a single strike at STRIKE_AT, and a tail after STRIKE_END that
 * sheds filings while smoulder fades. The float levels written by onTick are what renderCore
 * (bright parts) and renderDark (drum, scorch, grit, filings) read each frame. Each render part is
 * skipped once its level falls below a small threshold. floorY follows the body until the strike
 * and is frozen afterwards.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Inherits age, duration, dir, impactPoint, rnd, fade and the spawn, sound and reaction helpers,
 * and keeps its whole timeline in the fields below.
 */
final class SpinOutFx extends AbstractMoveFx {

    private static final int GUNMETAL = 0xFF737B85;
    private static final int GUNMETAL_DARK = 0xFF2C3138;
    private static final int WHITE_SPARK = 0xFFFFF8E0;
    private static final int EMBER = 0xFFFF8A2A;
    private static final int SCORCH = 0xFF14120F;
    private static final int SCORCH_EDGE = 0xFF3A322A;
    private static final int GRIT = 0xFF6B5E4C;
    private static final int SMOKE = 0xFF2B2825;

    /**
     * Phase boundaries as fractions of duration: for a 40-tick move the burnout covers ages 0–12
     * (12/40 = 0.30), the strike lands at age 20 and the tail starts at age 26.
     */
    private static final float BURNOUT_END = 0.31f;
    private static final float STRIKE_AT = 0.50f;
    private static final float STRIKE_END = 0.65f;
    /**
     * Radians the tread turns per unit of render time t, about 55° per tick.
     */
    private static final double SPIN_PER_TICK = 0.96;

    /**
     * TREAD_GHOSTS lagging copies of the tread bars are drawn behind the live set to smear the
     * spin.
     */
    private static final int TREAD_BARS = 12;
    private static final int TREAD_GHOSTS = 2;
    private static final int DRUM_SIDES = 14;
    private static final int STRIPE_POINTS = 26;
    private static final int GRIT_FANS = 3;
    private static final int GRIT_POINTS = 6;
    private static final int SHEET_STREAKS = 18;
    private static final int FILINGS = 22;
    /**
     * Filings live from FILING_LIFE to FILING_LIFE + 3 ticks, since shedFilings adds
     * rnd.nextInt(4).
     */
    private static final int FILING_LIFE = 14;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final Entity user;
    /**
     * Contact points, newest first, captured only between burnout and strike and capped at
     * STRIPE_POINTS; both render passes draw it as a ribbon.
     */
    private final Deque<Vec3> stripe = new ArrayDeque<>();
    private final List<Filing> filings = new ArrayList<>();

    /**
     * Levels in 0..1: burn drives the wheel and grit, pad the scorch disc, sheet the strike flash,
     * smoulder the glowing stripe. burn and sheet decay each tick after the strike, smoulder fades
     * over the tail, and pad keeps whatever the burnout reached.
     */
    private float burn;
    private float pad;
    private float sheet;
    private float smoulder;
    /**
     * Latches so each phase's entry sounds and effects run once.
     */
    private boolean spinning;
    private boolean launched;
    private boolean struck;
    private boolean paying;
    /**
     * Ground height for scorch, stripe and filings.
     */
    private double floorY;
    /**
     * Last burnout contact patch, used for tail smoke when the stripe is empty.
     */
    private Vec3 mark = Vec3.ZERO;

    SpinOutFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Seed only; onTick overwrites it with the body's bottom on every tick before the strike.
        this.floorY = targetFallback.y;
    }

    /**
     * Clamped to 1, so ages past duration behave as the final phase.
     */
    private float phase() {
        return Math.min(1f, age / (float) duration);
    }

    /**
     * Falls back to a 1 × 1.5 × 1 box reaching 0.5 above source and 1.0 below it when the user is
     * gone.
     */
    private AABB body() {
        return user == null || user.isRemoved()
            ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
            : drawnBox(user);
    }

    /**
     * AABB.getSize averages the three edge lengths, so the fallback box gives (1 + 1.5 + 1) / 3 ≈
     * 1.17; smaller bodies are raised to 0.8.
     */
    private double bulk() {
        return Math.max(0.8, body().getSize());
    }

    /**
     * Falls back to +X when the aim is near zero so the cross products and scaling below stay
     * defined.
     */
    private Vec3 axle() {
        Vec3 aim = aroundAim(0.0);
        return aim.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : aim.normalize();
    }

    /**
     * With the fallback bulk of about 1.17 this is a radius near 0.61; the width below comes out
     * near 0.30.
     */
    private float wheelRadius() {
        return (float) (bulk() * 0.52);
    }

    private float wheelWidth() {
        return (float) (bulk() * 0.26);
    }

    /**
     * Keeps the hub at least 1.06 radii above the box bottom so the drum does not sink through the
     * floor. For the fallback box the centre (0.25 below source) beats minY + 0.64 (0.36 below
     * source).
     */
    private Vec3 wheelCenter() {
        AABB box = body();
        double lift = Math.max(box.getCenter().y, box.minY + wheelRadius() * 1.06);
        return new Vec3(box.getCenter().x, lift, box.getCenter().z);
    }

    private Vec3 contactPatch() {
        AABB box = body();
        return new Vec3(box.getCenter().x, box.minY + 0.05, box.getCenter().z);
    }

    /**
     * Point on a circle spanned by UP and UP × axle, with angle 0 straight above the hub. When the
     * axle is vertical the cross product vanishes and dir stands in for it.
     */
    private Vec3 onRim(Vec3 hub, float radius, double angle) {
        Vec3 ax = axle();
        Vec3 v = UP.cross(ax);
        v = v.lengthSqr() < 1.0e-6 ? dir : v.normalize();
        return hub.add(UP.scale(Math.cos(angle) * radius)).add(v.scale(Math.sin(angle) * radius));
    }

    @Override
    protected void onTick() {
        float t = phase();
        Vec3 patch = contactPatch();

        // Stops tracking once struck, so later effects land on the strike-time floor.
        if (!struck) floorY = body().minY;

        // Burnout: burn reaches 1 after 10 ticks (0.11 each) and pad after 12 (0.09 each). The
        // early return keeps stripe, strike, tail and filing updates from running yet.
        if (t < BURNOUT_END) {
            burn = Math.min(1f, burn + 0.11f);
            pad = Math.min(1f, pad + 0.09f);
            braceSelf(1f);
            mark = patch;

            if (!spinning) {
                spinning = true;
                sound(patch, SoundEvents.GRINDSTONE_USE, 0.9f, 0.6f);
                sound(patch, SoundEvents.RAVAGER_STEP, 0.6f, 0.5f);
                sound(patch, SoundEvents.COPPER_HIT, 0.5f, 0.7f);
            }
            // Pitch climbs with burn, from 0.9 to 1.95 at full burn, under the cap of 2.
            if (age % 2 == 0) sound(patch, SoundEvents.COPPER_HIT, 0.3f, Math.min(2f, 0.9f + burn * 1.05f));
            if (age % 5 == 0) sound(patch, SoundEvents.LAVA_POP, 0.2f, Math.min(2f, 0.7f + burn * 0.5f));

            for (int i = 0; i < 3; i++) {
                puff(patch.add(jitter(0.35)).add(0.0, 0.08, 0.0),
                    dir.scale(-0.04).add(0.0, 0.07 + rnd.nextDouble() * 0.05, 0.0).add(jitter(0.03)),
                    28 + rnd.nextInt(14), 0.40f, 0.065f, SMOKE, 0.40f * burn);
            }
            // Sparks are thrown back against dir with a little sideways drift along the axle; one
            // in three is white.
            for (int i = 0; i < 4; i++) {
                mote(patch.add(jitter(0.25)),
                    dir.scale(-(0.22 + rnd.nextDouble() * 0.30)).add(0.0, 0.05 + rnd.nextDouble() * 0.08, 0.0).add(axle().scale((rnd.nextDouble() - 0.5) * 0.12)),
                    14 + rnd.nextInt(10), 0.055f + rnd.nextFloat() * 0.03f, rnd.nextInt(3) == 0 ? WHITE_SPARK : EMBER, GRIT, 0.030f, 0.95f);
            }
            // Shake scales with burn, so it builds over the burnout.
            traumaNear(0.12f * burn, 24.0);
            return;
        }

        // Burn is pinned to 1 after burnout until the strike; from then on only the decay at the
        // end of the tick brings it down.
        if (!struck) burn = 1f;

        if (!launched) {
            launched = true;
            smoulder = 1f;
            thrustSelf(0.0f);
            sound(patch, SoundEvents.BREEZE_SHOOT, 1f, 0.8f);
            sound(patch, SoundEvents.ELYTRA_FLYING, 0.65f, 1.6f);
            sound(patch, SoundEvents.FIRE_EXTINGUISH, 0.55f, 0.6f);
            traumaNear(0.22f, 26.0);
        }

        // One point is recorded per tick between burnout and strike. A 40-tick move records ages
        // 13–19, seven points, so the STRIPE_POINTS cap only trims from a duration of 137 ticks
        // up.
        if (!struck) {
            stripe.addFirst(patch);
            while (stripe.size() > STRIPE_POINTS) stripe.removeLast();

            for (int i = 0; i < 2; i++) {
                mote(patch.add(jitter(0.20)), dir.scale(-0.14).add(0.0, 0.06, 0.0).add(jitter(0.05)),
                    12 + rnd.nextInt(8), 0.060f, WHITE_SPARK, EMBER, 0.020f, 0.94f);
            }
            if (age % 2 == 0) {
                puff(patch.add(jitter(0.3)).add(0.0, 0.06, 0.0), dir.scale(-0.05).add(0.0, 0.05, 0.0),
                    24 + rnd.nextInt(10), 0.34f, 0.050f, SMOKE, 0.30f);
            }
        }

        // The !struck test makes the knockdown and burst fire once even though t stays at or above
        // STRIKE_AT.
        if (t >= STRIKE_AT && !struck) {
            struck = true;
            sheet = 1f;
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.8f);
            sound(impactPoint, SoundEvents.METAL_BREAK, 0.9f, 0.7f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.75f, 0.5f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.5f, 1.45f);
            traumaNear(0.75f, 34.0);
            strikeTarget(1.5f, React.KNOCKDOWN);

            // Sparks blow forward along dir with up to ±0.21 of axle spread and some lift.
            for (int i = 0; i < 36; i++) {
                Vec3 out = dir.scale(0.36 + rnd.nextDouble() * 0.44)
                    .add(axle().scale((rnd.nextDouble() - 0.5) * 0.42))
                    .add(0.0, 0.05 + rnd.nextDouble() * 0.20, 0.0);
                mote(impactPoint.add(jitter(0.30)), out, 16 + rnd.nextInt(12),
                    0.070f + rnd.nextFloat() * 0.04f, WHITE_SPARK, EMBER, 0.032f, 0.95f);
            }
            for (int i = 0; i < 12; i++) {
                puff(impactPoint.add(jitter(0.6)), dir.scale(0.07).add(0.0, 0.06, 0.0),
                    26 + rnd.nextInt(14), 0.46f, 0.060f, SMOKE, 0.34f);
            }
        }

        if (t >= STRIKE_END) {
            if (!paying) {
                paying = true;
                // Sway lasts at least 6, or 18% of duration if longer.
                swaySelf(2, Math.max(6f, duration * 0.18f));
                sound(body().getCenter(), SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.9f);
                sound(body().getCenter(), SoundEvents.CHAIN_BREAK, 0.5f, 1.3f);
                shedFilings(FILINGS);
            }
            if (age % 3 == 0) shedFilings(5);
            if (age % 4 == 0) sound(body().getCenter(), SoundEvents.CHAIN_HIT, 0.24f, 1.5f + rnd.nextFloat() * 0.4f);
            if (age % 3 == 0) {
                // Uses the newest stripe point, or the burnout mark if no point was recorded.
                Vec3 at = stripe.isEmpty() ? mark : stripe.peekFirst();
                puff(at.add(jitter(0.5)).add(0.0, 0.05, 0.0), new Vec3(0.0, 0.035, 0.0),
                    26 + rnd.nextInt(12), 0.30f, 0.040f, SMOKE, 0.20f * smoulder);
            }
            // Linear fade over the tail: with duration 40 the tail is 14 ticks, so smoulder drops
            // 1/14 per tick. The max(1, …) guards a zero or tiny duration.
            smoulder = Math.max(0f, smoulder - 1f / Math.max(1f, duration * (1f - STRIKE_END)));
        }

        advanceFilings();

        // Counting the strike tick, sheet falls below the 0.03 draw threshold after 21 decays, and
        // burn falls below 0.05 after 14.
        sheet *= 0.84f;
        if (struck) burn *= 0.80f;
    }

    /**
     * Filings start within the bottom 38% of the body's height with a small upward kick, a mostly
     * upright lean and a random tumble rate.
     */
    private void shedFilings(int count) {
        AABB box = body();
        for (int i = 0; i < count; i++) {
            Filing f = new Filing();
            f.pos = new Vec3(box.minX + rnd.nextDouble() * box.getXsize(),
                box.minY + rnd.nextDouble() * box.getYsize() * 0.38,
                box.minZ + rnd.nextDouble() * box.getZsize());
            f.prev = f.pos;
            f.vel = jitter(0.05).add(0.0, 0.02 + rnd.nextDouble() * 0.03, 0.0);
            f.lean = jitter(0.6).add(0.0, 1.0, 0.0).normalize();
            f.size = (float) (0.06 + rnd.nextDouble() * 0.06);
            f.yaw = rnd.nextDouble() * Math.PI * 2.0;
            f.spin = (rnd.nextDouble() - 0.5) * 0.5;
            f.life = FILING_LIFE + rnd.nextInt(4);
            filings.add(f);
        }
    }

    private void advanceFilings() {
        Iterator<Filing> it = filings.iterator();
        while (it.hasNext()) {
            Filing f = it.next();
            // Saving prev before moving lets renderDark interpolate within the tick.
            f.prev = f.pos;
            if (!f.down) {
                // Gravity of 0.03 per tick is applied, then 3% drag.
                f.vel = f.vel.add(0.0, -0.03, 0.0).scale(0.97);
                f.pos = f.pos.add(f.vel);
                f.yaw += f.spin;
                // On landing the filing is pinned a quarter of its size above the floor. Its lean
                // is laid nearly flat along its horizontal velocity, or along its yaw if it fell
                // straight down.
                if (f.pos.y <= floorY + f.size * 0.25) {
                    f.pos = new Vec3(f.pos.x, floorY + f.size * 0.25, f.pos.z);
                    f.down = true;
                    Vec3 flat = new Vec3(f.vel.x, 0.0, f.vel.z);
                    f.lean = flat.lengthSqr() < 1.0e-6
                        ? new Vec3(Math.cos(f.yaw), 0.1, Math.sin(f.yaw)).normalize()
                        : flat.normalize().add(0.0, 0.1, 0.0).normalize();
                }
            }
            // Age also runs after landing, so each filing vanishes a fixed 14–17 ticks after it
            // was shed.
            if (++f.age >= f.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 ax = axle();

        if (burn > 0.05f) {
            Vec3 hub = wheelCenter();
            float r = wheelRadius();
            float alpha = burn * fade;

            // s = −1 and +1 place a face on each side, just outside the drum's half-width.
            for (int s = -1; s <= 1; s += 2) {
                FxGeometry.disc(buffer, cam, hub.add(ax.scale(wheelWidth() * 0.52 * s)), ax,
                    r * 1.02f, 16, GUNMETAL_DARK, WHITE_SPARK, 0.00f, 0.55f * alpha);
            }

            Vec3 patch = contactPatch();
            // Radius pulses between 0.5 and 1.3 wheel widths as sin(t * 0.9) swings.
            FxGeometry.disc(buffer, cam, patch.add(0.0, 0.03, 0.0), UP,
                wheelWidth() * (0.9f + 0.4f * (float) Math.sin(t * 0.9)),
                12, WHITE_SPARK, EMBER, 0.70f * alpha, 0f);
        }

        // The glow ribbon sits 0.07 above the floor and shows only while smoulder is above 0.02.
        if (stripe.size() > 2 && smoulder > 0.02f) {
            Vec3[] pts = stripeArray(0.07);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, wheelWidth() * 0.55f, wheelWidth() * 0.12f,
                EMBER, SCORCH, 0.55f * smoulder * fade, 0f);
        }

        if (sheet > 0.03f) {
            // open grows as sheet decays, so the flash widens while it fades; streak reach grows
            // from 1.2 to 4.6 bulks.
            float open = 1f - sheet;
            float reach = (float) bulk() * (1.2f + open * 3.4f);
            for (int i = 0; i < SHEET_STREAKS; i++) {
                // Streaks fan evenly from spread −0.675 (i = 0) to +0.675 (i = 17). Rise peaks at
                // the centre, and two of every three streaks are stepped up by 0.06 or 0.12.
                double spread = (i / (double) (SHEET_STREAKS - 1) - 0.5) * 1.35;
                double rise = Math.cos(spread * 1.6) * 0.30 + (i % 3) * 0.06;
                Vec3 out = dir.scale(1.0).add(ax.scale(spread * 0.75)).add(0.0, rise * 0.35, 0.0).normalize();
                Vec3 base = impactPoint.add(out.scale(reach * 0.25));
                Vec3 tip = impactPoint.add(out.scale(reach));
                // Tips are held 0.08 above the frozen floor so low streaks do not cut into the
                // ground.
                if (tip.y < floorY + 0.08) tip = new Vec3(tip.x, floorY + 0.08, tip.z);
                FxGeometry.shard(buffer, cam, base, tip, (float) bulk() * 0.045f,
                    WHITE_SPARK, EMBER, 0.80f * sheet * fade);
            }
            FxGeometry.disc(buffer, cam, impactPoint.subtract(dir.scale(0.05)), dir,
                (float) bulk() * (0.75f + open * 0.9f), 16, WHITE_SPARK, GUNMETAL, 0.75f * sheet * fade, 0f);
            FxGeometry.cylinder(buffer, cam, impactPoint.subtract(dir.scale(bulk() * 0.10)),
                impactPoint.add(dir.scale((float) bulk() * (1.2f + open * 2.6f))),
                (float) bulk() * 0.10f, (float) bulk() * (0.45f + open * 1.2f),
                12, WHITE_SPARK, GUNMETAL, 0.80f * sheet * fade, 0f);
        }
    }

    /**
     * Points are raised to at least floorY plus lift, so the ribbon never dips below the frozen
     * floor.
     */
    private Vec3[] stripeArray(double lift) {
        Vec3[] pts = new Vec3[stripe.size()];
        int i = 0;
        for (Vec3 p : stripe) pts[i++] = new Vec3(p.x, Math.max(p.y, floorY) + lift, p.z);
        return pts;
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 ax = axle();

        if (pad > 0.03f) {
            // Radius grows from 0.6 to 1.7 bulks as pad fills.
            FxGeometry.disc(fog, cam, new Vec3(mark.x, floorY + 0.02, mark.z), UP,
                (float) bulk() * (0.60f + 1.10f * pad), 18, SCORCH, SCORCH_EDGE, 0.88f * fade, 0.18f * fade);
        }

        if (stripe.size() > 1) {
            Vec3[] pts = stripeArray(0.03);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, wheelWidth() * 1.5f, wheelWidth() * 1.1f,
                SCORCH, SCORCH, 0.88f * fade, 0.60f * fade);
        }

        if (burn > 0.05f) {
            Vec3 hub = wheelCenter();
            float r = wheelRadius();
            float hw = wheelWidth() * 0.5f;
            float alpha = 0.92f * fade;

            FxGeometry.cylinder(fog, cam, hub.subtract(ax.scale(hw)), hub.add(ax.scale(hw)),
                r, r, DRUM_SIDES, GUNMETAL, GUNMETAL_DARK, alpha, alpha);

            // Ghost g lags by g × 0.3264 rad and draws at 0.42/g of the alpha (0.42, then 0.21).
            double spin = t * SPIN_PER_TICK;
            for (int g = 0; g <= TREAD_GHOSTS; g++) {
                double lag = spin - g * SPIN_PER_TICK * 0.34;
                float ga = alpha * (g == 0 ? 1f : 0.42f / g);
                // Twelve bars sit 30° apart just outside the rim, slightly narrower than the drum.
                for (int i = 0; i < TREAD_BARS; i++) {
                    double ang = lag + i * (Math.PI * 2.0 / TREAD_BARS);
                    Vec3 on = onRim(hub, r * 1.03f, ang);
                    FxGeometry.cylinder(fog, cam, on.subtract(ax.scale(hw * 0.92)), on.add(ax.scale(hw * 0.92)),
                        r * 0.09f, r * 0.09f, 4, GUNMETAL_DARK, GUNMETAL, ga, ga);
                }
            }
        }

        if (burn > 0.05f) {
            Vec3 patch = contactPatch();
            Vec3 back = dir.scale(-1.0);
            for (int f = 0; f < GRIT_FANS; f++) {
                // Fans splay at −0.45, 0 and +0.45 along the axle.
                double spread = (f - 1.0) * 0.45;
                Vec3[] pts = new Vec3[GRIT_POINTS];
                for (int i = 0; i < GRIT_POINTS; i++) {
                    // k steps 0, 0.2 … 1, so points trail up to 3.2 bulks behind the patch. They
                    // wobble more toward the tail end and arc highest midway, by up to 0.34 ×
                    // burn.
                    double k = i / (double) (GRIT_POINTS - 1);
                    double wob = Math.sin(t * 0.5 + f * 2.1 + k * 3.4) * 0.22 * k;
                    pts[i] = patch.add(back.scale(k * bulk() * 3.2))
                        .add(ax.scale(spread * k * bulk() * 1.6 + wob))
                        .add(0.0, 0.06 + Math.sin(k * Math.PI) * 0.34 * burn, 0.0);
                }
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                    (float) bulk() * 0.16f, (float) bulk() * 0.03f, GRIT, SMOKE,
                    0.55f * burn * fade, 0f);
            }
        }

        // fraction of the current tick, used to interpolate filing positions
        double sub = Math.max(0.0, Math.min(1.0, t - age));
        // Each filing fades linearly with age and is drawn as a shard 1.9 sizes long along lean:
        // upright in flight, nearly flat once down.
        for (Filing f : filings) {
            float left = 1f - f.age / (float) f.life;
            if (left <= 0f) continue;
            Vec3 at = f.prev.lerp(f.pos, sub);
            Vec3 tip = at.add(f.lean.scale(f.size * 1.9));
            FxGeometry.shard(fog, cam, at, tip, f.size * 0.45f, GUNMETAL, GUNMETAL_DARK, 0.85f * left * fade);
        }
    }

    /**
     * Per-filing state changed only by shedFilings and advanceFilings. Once down is set, position,
     * yaw and lean stop changing and only age advances.
     */
    private static final class Filing {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 lean;
        double yaw;
        double spin;
        float size;
        int age;
        int life;
        boolean down;
    }
}
