package com.telvivel.mod.combat.fx.sovereign;

import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.UP;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.arcPts;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.burst;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.clamp01;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.dirAt;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.ease;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.env;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.flat;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.fwd;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.hot;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.line;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.rng;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.shardBurst;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.trail;

import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * The Sovereign's rage moves and conduit abilities: a single switchboard maps
 * each shot part to its draw. Shots of the electric type take the storm
 * variants where one exists and fall back to the regular draw otherwise.
 */
final class SovereignRageFx {

    private SovereignRageFx() {}

    private static final float CROWNSTRIKE_RADIUS = 7f;
    private static final int ENRAGE_SHEEN_TICKS = 20;
    private static final float BALL_LIGHTNING_RADIUS = 1.2f;
    private static final float STORM_RESEED_TICKS = 2f;

    static void draw(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Electric shots use the storm variants when the part has one; any
        // other part falls through to the regular draw below.
        if ("electric".equals(s.type) && electric(c, s)) return;
        switch (s.part) {

            // --- Conductor's crowns ---
            case "crownstrike" -> SovereignFx.family(c,
                    SovereignFxKit.as(s, "crownstrike", "crownstrike", s.r < 1f ? CROWNSTRIKE_RADIUS : s.r),
                    SovereignFx.Mode.CROWN);
            case "break" -> shatter(c, s);
            case "enrage" -> flare(c, s, 1.0f);
            case "fury" -> flare(c, s, 2.0f);
            case "heralds" -> pillar(c, s);
            case "surge" -> surge(c, s);
            case "rise" -> rise(c, s);
            case "takeoff" -> takeoff(c, s);

            // --- Raging moves ---
            case "rage_cleave" -> cleave(c, s);

            case "rage_skyfall" -> skyfall(c, s);
            case "rage_charge" -> charge(c, s);
            case "rage_cyclone" -> cyclone(c, s);
            case "rage_seize" -> seize(c, s);
            case "rage_talondive" -> talondive(c, s);
            case "rage_wingstorm" -> wingstorm(c, s);
            case "rage_gale" -> gale(c, s);
            // The radius is floored at 4, so a shot with r 0 still draws a breath of length 4.
            case "rage_breath" -> SovereignFxWilds.wyrmbreath(c, s, Math.max(4f, s.r), 30);
            case "rage_tail" -> SovereignFxWilds.tailquake(c, s, Math.max(4f, s.r));
            case "rage_jawfall" -> jawfall(c, s);
            case "rage_volley" -> volley(c, s);
            case "rage_burrow" -> burrow(c, s);
            case "rage_molt" -> molt(c, s);
            case "rage_eruption" -> footfall(c, s);
            // Static abilities are drawn by the mystic effects.
            case "static_charge" -> SovereignFxMystics.charge(c, s);
            case "static_discharge" -> SovereignFxMystics.discharge(c, s);
            default -> {}
        }
    }

    /** Envelope over the shot's age and life with the given fade-in and fade-out ticks. */
    private static float fade(SovereignFxKit.Shot s, float in, float out) {
        return env(s.age, s.life, in, out);
    }

    /** Centre of the monster's body for a shot resolved off the entity. */
    private static Vec3 core(SovereignFxKit.Shot s) {
        return s.body().add(0, s.H * 0.5, 0);
    }

    // --- Conductor's crowns --------------------------------------------------

    /** Crown shattered: shards fly out from the body and a sphere band bursts around it. */
    private static void shatter(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 6f);
        Vec3 o = core(s);
        // A single seeded generator is read in loop order. Changing how many values each pass
        // draws, or the number of shards, changes every shard after it.
        Random r = rng(s.seed, 0);
        // Sixteen shards flung outward around the body, dropping as they fly,
        // seeded so the spray is identical every frame.
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * 2 * i / 16 + r.nextDouble() * 0.3;
            // The elevation runs from -0.36 to 0.84, so most shards fly upward.
            double el = (r.nextDouble() - 0.3) * 1.2;
            Vec3 d = new Vec3(Math.cos(a), el, Math.sin(a)).normalize();
            float t = ease(s.age / 10f);
            // The shards start at 0.6 × hw and travel a further hw + 3.5. They drop by 1.5 × t²,
            // which reaches 1.5 blocks once t is 1.
            Vec3 q = o.add(d.scale(s.hw * 0.6 + (s.hw + 3.5) * t)).add(0, -t * t * 1.5, 0);
            FxGeometry.shard(c.add, c.cam, q, q.add(d.scale(0.9)), 0.3f, p.core(), p.hot(), fade);
            FxGeometry.shard(c.fog, c.cam, q, q.add(d.scale(0.9)), 0.28f, p.body(), p.core(), 0.6f * fade);
        }
        FxGeometry.sphereBand(c.add, c.cam, o, UP, (s.hw + 0.8f) * burst(s.age), -1.5f, 1.5f, 4, 16,
                p.hot(), p.hot(), hot(s.age), hot(s.age));
    }

    /** Enrage cue: the entity sheens on the first frame while flaring cylinders and rising shards wrap the body. */
    private static void flare(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, float size) {
        var p = s.pal;
        // The sheen is requested only while age is under 1, which is the first frame. Asking again
        // every frame would restart the sheen's tick count.
        if (s.age < 1f)
            SovereignFx.sheenFor(s.eid, ENRAGE_SHEEN_TICKS);
        float fade = fade(s, 0f, 8f);
        Vec3 o = s.body();
        // With size 1 the height is the full H. With size 2 (fury) it is 1.4 × H, and the radii
        // and shard count double as well.
        float h = s.H * (0.6f + 0.4f * size);
        FxGeometry.cylinder(c.add, c.cam, o, o.add(0, h, 0), (s.hw + 0.4f) * size, s.hw * 0.6f * size, 18,
                p.hot(), p.core(), 0.55f * fade, 0f);
        FxGeometry.cylinder(c.add, c.cam, o, o.add(0, h * 1.2, 0), (s.hw + 0.8f) * size, (s.hw + 0.2f) * size,
                18, p.core(), p.rim(), 0.25f * fade, 0f);
        // The shard count comes from size: 8 for enrage and 16 for fury. A size under 0.125 gives
        // no shards.
        int n = (int) (8 * size);
        for (int i = 0; i < n; i++) {
            // The generator is reseeded for each shard, so every shard's delay is fixed across
            // frames.
            Random r = rng(s.seed, i);
            double a = Math.PI * 2 * i / n;
            // Each shard's start is delayed by a random 0 to 4 ticks, and it then rises over 14
            // ticks. The shards do not lift in step.
            float t = clamp01((s.age - r.nextFloat() * 4f) / 14f);
            Vec3 q = SovereignFxKit.around(o, a, s.hw + 0.6 * size, t * s.H * 1.4 * size);
            FxGeometry.shard(c.add, c.cam, q, q.add(0, 1.0 * size, 0), 0.25f * size, p.core(), p.hot(), fade * (1f - t * 0.6f));
        }
    }

    /** Retinue called: a summoning pillar of light over a ground disc. */
    private static void pillar(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 8f);
        float g = ease(s.age / 5f);
        FxGeometry.cylinder(c.add, c.cam, s.at, s.at.add(0, 8f * g, 0), 0.9f, 0.5f, 12, p.hot(), p.rim(), 0.8f * fade, 0f);
        FxGeometry.cylinder(c.add, c.cam, s.at, s.at.add(0, 9f * g, 0), 1.4f, 0.9f, 12, p.core(), p.core(), 0.3f * fade, 0f);
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), UP, 1.6f * g, 12, p.hot(), p.core(), hot(s.age), 0.2f * fade);
    }

    /** Overcharge surge: a straight beam reaching forward from the body. */
    private static void surge(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 8f);
        Vec3 a = s.body().add(0, s.H * 0.5, 0);
        Vec3 b = a.add(fwd(s.yaw).scale(Math.max(6f, s.r) * ease(s.age / 4f)));
        Vec3[] pts = line(a, b, 8, 0);
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 0.3f, 1.8f, p.core(), p.rim(), 0.3f * fade, 0.8f * fade);
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 0.1f, 0.5f, p.core(), p.hot(), 0.5f * fade, fade);
    }

    // --- Raging moves ---------------------------------------------------------

    /** Knockback rise: a column shoots up from the body and shards burst out. */
    private static void rise(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 8f);
        float g = burst(s.age);
        Vec3 o = s.body();
        FxGeometry.cylinder(c.add, c.cam, o, o.add(0, s.H * 2f * g, 0), s.hw + 0.8f, 0.3f, 16, p.hot(), p.rim(), 0.6f * fade, 0f);
        shardBurst(c.add, c, o.add(0, 0.5, 0), 12, s.hw + 3f, 1.0f, 0.3f, p.core(), p.hot(), fade, s.seed, s.age / 12f, 2f);
    }

    /** Departure: three spirals wind around the feet as he lifts. */
    private static void takeoff(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 8f);
        Vec3 o = s.body();
        for (int k = 0; k < 3; k++)
            FxGeometry.spiral(c.add, c.cam, o.x, o.y - 0.5, o.z, s.hw + 2.5f, 3f, 1f,
                (float) (k * 2.09 + s.age * 0.4), 0.5f, k == 0 ? p.rim() : p.core(), 0.7f * fade, 24, 1f);
    }

    /** Cleave: a crescent sweeps across a 120 degree arc in front of him. */
    private static void cleave(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 6f);
        double half = Math.toRadians(60);
        float sw = ease(s.age / 4f);
        float rr = Math.max(3f, s.r) * 0.8f;
        Vec3 o = s.at.add(0, 1, 0);
        // The main crescent rides the sweep front, with a hot thin edge just
        // outside it and body fog just inside.
        double from = -half, to = -half + 2 * half * sw;
        SovereignFxKit.sweep(c.add, c, o, s.yaw, from, to, rr, 2.6f, p.core(), 0.85f * fade);
        SovereignFxKit.sweep(c.add, c, o, s.yaw, from, to, rr + 1.1f, 0.45f, p.hot(),
            Math.max(hot(s.age), 0.5f * fade));
        SovereignFxKit.sweep(c.fog, c, o, s.yaw, from, to, rr - 0.3f, 1.8f, p.body(), 0.5f * fade);
    }

    /** Skyfall: a glowing ball falls in, then bursts on the ground where it lands. */
    private static void skyfall(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        // A shot with no flight time uses 3 ticks, which also keeps the division by flight below 0
        // from happening.
        int flight = s.flight > 0 ? s.flight : 3;
        float t = clamp01(s.age / flight);
        // A start point within 1 block of the target counts as no start given, and the ball drops
        // from 14 blocks straight above instead.
        Vec3 start = s.from.distanceToSqr(s.at) < 1 ? s.at.add(0, 14, 0) : s.from;
        float r = Math.max(2f, s.r);
        if (t < 1f) {
            // In flight: an accelerating sphere with a fog shell and a short trail behind it.
            Vec3 m = start.lerp(s.at, t * t);
            FxGeometry.sphereBand(c.add, c.cam, m, UP, 1.3f, -1.5f, 1.5f, 4, 14, p.core(), p.hot(), 0.9f, 0.9f);
            FxGeometry.sphereBand(c.fog, c.cam, m, UP, 1.5f, -1.5f, 1.5f, 3, 14, p.body(), p.body(), 0.4f, 0.4f);
            FxGeometry.ribbon(c.add, c.cam, c.L, c.U, new Vec3[]{ m, m.lerp(start, 0.15), m.lerp(start, 0.30) }, 1.6f, 0.2f, p.core(), p.rim(), 0.8f, 0f);
            return;
        }
        // The landing effects run on time since impact, so the disc and shards begin fresh when
        // the ball lands, not at the shot's birth.
        float la = s.age - flight;
        // The landing fades out linearly over 14 ticks after impact, apart from the shot's own
        // life envelope.
        float fade = 1f - clamp01(la / 14f);
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), UP, r * ease(la / 4f), 18, p.hot(), p.core(), hot(la), 0.3f * fade);
        FxGeometry.disc(c.fog, c.cam, s.at.add(0, 0.03, 0), UP, r, 18, p.body(), p.body(), 0.5f * fade, 0.1f * fade);
        shardBurst(c.add, c, s.at, 12, r * 1.1f, 0.9f, 0.35f, p.core(), p.hot(), fade, s.seed, la / 12f, 1.8f);
    }

    /** Charge: a trail revealed along the run from start to target. */
    private static void charge(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 8f);
        // With a flight time, the reveal tracks the real dash time linearly. Without one, it eases
        // in over 4 ticks.
        float reveal = s.flight > 0 ? clamp01(s.age / s.flight) : ease(s.age / 4f);
        Vec3 end = s.from.lerp(s.at, reveal);
        // Nothing is drawn until the revealed run is longer than about 0.22 blocks (√0.05). Before
        // that, the path points would sit almost on top of each other.
        if (s.from.distanceToSqr(end) < 0.05) return;
        // Two ground bands mark the path, and a ribbon streaks along it at
        // body height.
        SovereignFxKit.groundBand(c.add, c, line(s.from, end, 8, 0.08), 1.2f, 1.2f, p.core(), p.rim(), 0.4f * fade, 0.8f * fade);
        SovereignFxKit.groundBand(c.fog, c, line(s.from, end, 8, 0.06), 1.6f, 1.6f, p.body(), p.body(), 0.4f * fade, 0.4f * fade);
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, line(s.from, end, 8, 1.4), 0.2f, 1.4f, p.core(), p.hot(), 0.2f * fade, 0.8f * fade);
    }

    /** Howling cyclone: four spiral bands winding up the body. */
    private static void cyclone(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 4f, 8f);
        Vec3 o = s.body();
        float r = Math.max(s.hw + 2f, s.r);
        for (int k = 0; k < 4; k++)
            FxGeometry.spiral(c.add, c.cam, o.x, o.y, o.z, r, s.H * 1.4f, 1.5f,
                (float) (k * Math.PI / 2 - s.age * 0.4), 0.55f, k % 2 == 0 ? p.rim() : p.core(), 0.6f * fade, 30, 1f);
    }

    /** Seize: five claws close in around the marked ground. */
    private static void seize(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 6f);
        float close = ease(s.age / 5f);
        Vec3 o = s.at;
        for (int i = 0; i < 5; i++) {
            // seed % 3 turns the whole ring by 0, 1 or 2 radians, so seizes differ from one
            // another but each one is stable. A negative seed gives a negative offset.
            double a = Math.PI * 2 * i / 5 + (s.seed % 3);
            // As close goes from 0 to 1, the base moves in from 1.6 to 1.0 and the tip from 0.5 to
            // 0.2, so the claws lean inward over the mark.
            Vec3 base = SovereignFxKit.around(o, a, 1.6 - 0.6 * close, -0.2);
            Vec3 tip = SovereignFxKit.around(o, a, 0.5 - 0.3 * close, 2.4);
            Vec3 bend = new Vec3(Math.cos(a), 0.3, Math.sin(a)).scale(0.9);
            // The shot's element picks the claw's shape.
            switch (s.type) {
                case "fire" -> {
                    FxGeometry.fang(c.add, c.cam, base, tip, bend, 0.55f, p.core(), fade);
                    FxGeometry.flameTongue(c.add, c.cam, c.L, c.U, tip.x, tip.y, tip.z, 0.9f, 0.3f, p.core(), p.hot(), fade, s.age + i);
                }
                case "ghost" -> FxGeometry.tendrilDir(c.add, c.cam, c.L, c.U, base.x, base.y, base.z,
                    tip.subtract(base), (float) base.distanceTo(tip), 0.3f, s.age * 0.3f + i, 0.45f, p.core(), p.hot(), 0.9f * fade, 7);
                default -> {
                    FxGeometry.fang(c.fog, c.cam, base, tip, bend, 0.5f, p.body(), 0.7f * fade);
                    FxGeometry.fang(c.add, c.cam, base, tip, bend, 0.55f, p.core(), 0.6f * fade);
                }
            }
        }
        FxGeometry.disc(c.add, c.cam, o.add(0, 0.05, 0), UP, 1.8f, 12, p.hot(), p.core(), hot(s.age), 0.15f * fade);
    }

    /** Talon dive: a streak plunges from above and behind onto the target. */
    private static void talondive(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 8f);
        Vec3 top = s.at.add(0, 8, 0).add(fwd(s.yaw).scale(-4));
        float t = ease(s.age / 4f);
        Vec3 head = top.lerp(s.at.add(0, 0.5, 0), t);
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, line(top, head, 8, 0), 0.2f, 1.5f, p.core(), p.rim(), 0.2f * fade, 0.9f * fade);
        // Three curving talons spread from the tip.
        Vec3 d = head.subtract(top).normalize();
        // When the dive direction is vertical, its cross product with up vanishes. A fixed X axis
        // then stands in so the talons still have a side direction.
        Vec3 sd = d.cross(UP); sd = sd.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : sd.normalize();
        for (int k = -1; k <= 1; k++) {
            Vec3 base = head.add(sd.scale(k * 0.5));
            FxGeometry.fang(c.add, c.cam, base, base.add(d.scale(1.2)).add(0, -0.4, 0), d.scale(-0.2).add(0, -0.3, 0), 0.25f, p.hot(), fade);
        }
    }

    /** Wingstorm: three rotating blade arcs stacked around the body. */
    private static void wingstorm(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 6f);
        float r = Math.max(4f, s.r);
        for (int k = 0; k < 3; k++) {
            double a0 = k * Math.PI * 2 / 3 + s.age * 0.3;
            SovereignFxKit.sweep(c.add, c, s.body().add(0, 1.0 + k * 0.6, 0), 0f, a0, a0 + Math.toRadians(90), r * (0.5f + 0.15f * k), 1.4f, p.rim(), 0.7f * fade);
        }
    }

    /** Gale: a gust front sweeping forward. */
    private static void gale(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 6f);
        float len = Math.max(6f, s.r) * ease(s.age / 5f);
        // Six streak ribbons fanned across 60 degrees, growing forward.
        for (int i = 0; i < 6; i++) {
            // Six rays 12° apart start at -30°, so they cover -30° to +30°.
            double a = Math.toRadians(-30 + 12 * i);
            // The height cycles 0.8, 1.2, 1.6 over the rays, so the streaks do not lie in a single
            // plane.
            Vec3[] pts = line(s.body(), s.body().add(dirAt(s.yaw, a).scale(len)), 8, 0.8 + 0.4 * (i % 3));
            FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 0.1f, 0.8f, p.rim(), p.core(), 0.3f * fade, 0.7f * fade);
        }
    }

    /** Jawfall: rows of teeth snapping shut. */
    private static void jawfall(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 6f);
        float shut = ease(s.age / 4f);
        Vec3 o = s.at.add(0, 1.2, 0);
        Vec3 f = fwd(s.yaw);
        Vec3 sd = new Vec3(-f.z, 0, f.x);
        // Two jaws, upper descending and lower rising, meeting at `shut`.
        for (int row = 0; row < 2; row++) {
            // Each jaw gap shrinks from 1.8 to 0.3 as shut goes to 1. Upper and lower are mirror
            // images, so the jaws never fully touch.
            double gap = (1.8 - 1.5 * shut) * (row == 0 ? 1 : -1);
            for (int i = 0; i < 5; i++) {
                // u spreads the five teeth evenly from -1 to 1. The -|u| term pulls the outer
                // teeth back into a curve.
                double u = -1 + 2 * i / 4.0;
                Vec3 base = o.add(sd.scale(u * 1.4)).add(f.scale(-Math.abs(u) * 0.5)).add(0, gap, 0);
                FxGeometry.fang(c.add, c.cam, base, base.add(0, -gap * 0.9, 0), f.scale(0.3), 0.4f, row == 0 ? p.hot() : p.rim(), fade);
            }
        }
    }

    /** Volley impact: a spike jabs up and bursts into a shard ring. */
    private static void volley(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 8f);
        float g = burst(s.age);
        FxGeometry.cylinder(c.add, c.cam, s.at, s.at.add(0, 2.8 * g, 0), 0.7f, 0.1f, 10, p.core(), p.hot(), 0.8f * fade, 0.2f * fade);
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), UP, Math.max(1.2f, s.r) * g, 12, p.hot(), p.core(), hot(s.age), 0.3f * fade);
        shardBurst(c.add, c, s.at.add(0, 1.5, 0), 6, 1.6f, 0.4f, 0.15f, p.rim(), p.core(), fade, s.seed, s.age / 10f, 1f);
    }

    /** Burrow: eight ridges cracking outward along the ground. */
    private static void burrow(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 8f);
        float g = burst(s.age);
        float r = Math.max(3f, s.r);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8 + (s.seed % 5);
            SovereignFxKit.ridge(c.fog, c, SovereignFxKit.around(s.at, a, 0.6, 0.02),
                SovereignFxKit.around(s.at, a, r * g, 0.02), 0.9f * g, 0.2f, 0.8f, p.body(), p.body(), 0.8f * fade, 0.4f * fade);
            SovereignFxKit.ridge(c.add, c, SovereignFxKit.around(s.at, a, 0.6, 0.02),
                SovereignFxKit.around(s.at, a, r * g, 0.02), 0.95f * g, 0.25f, 0.3f, p.core(), p.rim(), 0.5f * fade, 0.2f * fade);
        }
    }

    /** Molt: scales shed outward from the body in a ring, dropping as they spread. */
    private static void molt(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 6f);
        float t = ease(s.age / 8f);
        Vec3 o = s.body();
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * 2 * i / 10;
            Vec3 base = SovereignFxKit.around(o, a, s.hw + 0.3 + 2.5 * t, s.H * (0.3 + 0.4 * (i % 2)) - t * t);
            Vec3 tip = base.add(Math.cos(a) * 0.9, 0.6, Math.sin(a) * 0.9);
            FxGeometry.fang(c.fog, c.cam, base, tip, new Vec3(0, 0.3, 0), 0.6f, p.body(), 0.8f * fade);
            FxGeometry.fang(c.add, c.cam, base, tip, new Vec3(0, 0.3, 0), 0.62f, p.core(), 0.35f * fade);
        }
    }

    /** Eruption: a footfall ring bursting with shards. */
    private static void footfall(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 8f);
        float g = burst(s.age);
        float r = Math.max(2f, s.r);
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), UP, r * g, 16, p.hot(), p.core(), hot(s.age), 0.3f * fade);
        FxGeometry.disc(c.fog, c.cam, s.at.add(0, 0.03, 0), UP, r, 16, p.body(), p.body(), 0.5f * fade, 0.1f * fade);
        shardBurst(c.add, c, s.at, 8, r, 0.7f, 0.25f, p.core(), p.hot(), fade, s.seed, s.age / 10f, 1.4f);
    }

    // --- Electric arsenal ------------------------------------------------------

    /**
     * Electric variants: forked bolts follow the arcs, runs and spirals of the
     * regular moves. Returns false when the part has no electric variant.
     */
    private static boolean electric(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Each case here must draw everything for the part, because the caller returns straight
        // after a true result. That is why cleave, eruption and break call their regular draw
        // before adding the storm layer.
        switch (s.part) {
            case "rage_cleave" -> {
                cleave(c, s);
                stormEdge(c, s);
            }
            case "rage_skyfall" -> ballLightning(c, s);
            case "rage_charge" -> stormRun(c, s);
            case "rage_cyclone" -> stormSpiral(c, s);
            case "rage_seize" -> stormCage(c, s);
            case "rage_eruption" -> {
                footfall(c, s);
                SovereignFxMystics.lichtenberg(c, s.pal, s.at, Math.max(2f, s.r), 6, s.seed,
                        clamp01(s.age / s.life), 1f);
            }
            case "break" -> {
                shatter(c, s);
                if (SovereignWorldFx.collapses(s))
                    SovereignFxMystics.overchargeCollapse(c, s);
            }
            // This false result is what sends an electric shot of any other part to the regular
            // switch. A part added to both switches only ever shows its electric form for electric
            // shots.
            default -> { return false; }
        }
        return true;
    }

    /** Arc crackle reseeds every couple of ticks: a live bolt, not a glued decal. */
    private static long stormSeed(SovereignFxKit.Shot s) {
        // Truncating age / 2 steps the seed once every two ticks, so ages 0 and 1.9 share a seed
        // and age 2 takes seed + 1. The bolt shape holds for two ticks and then jumps to a new
        // one.
        return s.seed + (long) (s.age / STORM_RESEED_TICKS);
    }

    /** The polyline with its inner points jittered randomly; the end points stay put. */
    private static Vec3[] crackle(Vec3[] pts, double amp, long seed) {
        // The same seed gives the same jitter, so a crackle changes only when the caller changes
        // the seed.
        Random r = new Random(seed);
        Vec3[] out = new Vec3[pts.length];
        for (int i = 0; i < pts.length; i++) {
            // Only the two end points stay where they are, so a jittered run still joins its
            // anchors. A one-point polyline keeps its single point, and an empty one gives an
            // empty array.
            boolean end = i == 0 || i == pts.length - 1;
            // X and Z move up to ±amp but Y moves only ±amp/2. The bolt wobbles more across than
            // up and down, so it stays near its height.
            out[i] = end ? pts[i] : pts[i].add((r.nextDouble() - 0.5) * 2 * amp,
                (r.nextDouble() - 0.5) * amp, (r.nextDouble() - 0.5) * 2 * amp);
        }
        return out;
    }

    /** The cleave's edge turns electric: a forked bolt follows the sweep. */
    private static void stormEdge(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        float fade = fade(s, 0f, 6f);
        double half = Math.toRadians(60);
        float sw = ease(s.age / 4f);
        // The bolt is skipped until the sweep passes 2%, since the arc is still too short to
        // crackle.
        if (sw <= 0.02f) return;
        // The 1.1 offset matches cleave's hot-edge sweep, so the bolt rides that crest.
        float rr = Math.max(3f, s.r) * 0.8f + 1.1f; // the crest ribbon's radius
        Vec3[] pts = crackle(arcPts(s.at.add(0, 1, 0), s.yaw, -half,
            -half + 2 * half * sw, rr, 12, 0), 0.25, stormSeed(s));
        SovereignFxMystics.forkedAlong(c, s.pal, pts, 0.7f, 0.3f, 0.14f, fade, hot(s.age));
    }

    /**
     * Ball lightning: an orb flies in on an arc with bolts crackling around
     * it, then sits where it lands while forks stab outward and a
     * lichtenberg figure spreads over the ground.
     */
    private static void ballLightning(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        int flight = s.flight > 0 ? s.flight : 3;
        float t = clamp01(s.age / flight);
        Vec3 start = s.from.distanceToSqr(s.at) < 1 ? s.at.add(0, 14, 0) : s.from;
        long seed = stormSeed(s);
        if (t < 1f) {
            // In flight: the orb follows a bowed arc with four rotating forks
            // spanning across it.
            double bow = Math.max(1.5,
                SovereignFxKit.bowFor(start, s.at, Math.max(start.y, s.at.y) + 2));
            Vec3 m = SovereignFxKit.arc(start, s.at, t, bow);
            SovereignFxMystics.orb(c, p, m, BALL_LIGHTNING_RADIUS, 0.6f, 1f);
            for (int k = 0; k < 4; k++) {
                double a = Math.PI * 2 * k / 4 + s.age * 0.5;
                SovereignFxMystics.forked(c, p,
                    SovereignFxKit.around(m, a, 1.4f, -0.7),
                    SovereignFxKit.around(m, a + 2.2, 1.4f, 0.7),
                    seed + k, 0.35f, 0.14f, 0.07f, 1f, 0.6f, 5, 0.3);
            }
            // A trail so the orb reads as flying, not sitting.
            FxGeometry.ribbon(c.add, c.cam, c.L, c.U, trail(start, s.at, t, bow, 5, 0.2f), 1.4f, 0.2f, p.core(), p.rim(), 0.7f, 0f);
            return;
        }
        float la = s.age - flight;
        // The time after landing is at least 1 tick, so the lichtenberg progress is never divided
        // by zero, even when the life ends at the landing.
        float rest = Math.max(1f, s.life - flight);
        float fade = 1f - clamp01(la / 14f);
        float r = Math.max(2f, s.r);
        // Landed: the orb swells and fades while bolts stab out across the strike field.
        SovereignFxMystics.orb(c, p, s.at.add(0, 0.6, 0),
            BALL_LIGHTNING_RADIUS + 0.8f * burst(la), hot(la), Math.max(hot(la), 0.5f * fade) * fade);
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6 + (s.seed % 5);
            SovereignFxMystics.forked(c, p, s.at.add(0, 0.2, 0),
                SovereignFxKit.around(s.at, a, r * (0.5 + 0.5 * burst(la)), 0.05),
                seed + 10 + i, 0.35f, 0.14f, 0.07f, fade, hot(la), 5, 0.35);
        }
        SovereignFxMystics.lichtenberg(c, p, s.at, r, 6, s.seed, clamp01(la / rest), 1f);
    }

    /**
     * Storm charge: three forked bolts run along the revealed path at waist
     * height over a thin ground band.
     */
    private static void stormRun(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 8f);
        float reveal = s.flight > 0 ? clamp01(s.age / s.flight) : ease(s.age / 4f);
        Vec3 end = s.from.lerp(s.at, reveal);
        if (s.from.distanceToSqr(end) < 0.05) return;
        // Three crackled runs along the dash, waist height.
        Vec3 f = flat(end.subtract(s.from));
        Vec3 sd = new Vec3(-f.z, 0, f.x);
        long seed = stormSeed(s);
        for (int k = -1; k <= 1; k++) {
            Vec3 off = sd.scale(k * 0.8).add(0, 0.8, 0);
            SovereignFxMystics.forked(c, p, s.from.add(off), end.add(off), seed + k,
                0.6f, 0.25f, 0.12f, fade, hot(s.age), 10, 0.45);
        }
        // A thin band along the ground under the runs.
        SovereignFxKit.groundBand(c.add, c, line(s.from, end, 8, 0.07), 0.5f, 0.5f, p.core(), p.rim(), 0.3f * fade, 0.6f * fade);
    }

    /** Storm cyclone: crackling bolts coiling up the body instead of solid spirals. */
    private static void stormSpiral(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 4f, 8f);
        Vec3 o = s.body();
        float r = Math.max(s.hw + 2f, s.r);
        long seed = stormSeed(s);
        for (int k = 0; k < 4; k++) {
            Vec3[] pts = new Vec3[14];
            for (int j = 0; j < pts.length; j++) {
                // t goes from 0 to 1 across the 14 points. The spiral turns 1.5 times, narrows to
                // 70% of its radius and rises to 1.4 × H.
                double t = (double) j / (pts.length - 1);
                pts[j] = SovereignFxKit.around(o,
                    k * Math.PI / 2 - s.age * 0.4 + t * Math.PI * 3,
                    r * (1 - 0.3 * t), s.H * 1.4 * t);
            }
            SovereignFxMystics.forkedAlong(c, p, crackle(pts, 0.2, seed + k), 0.45f, 0.18f, 0.09f, 0.85f * fade, 0f);
        }
    }

    /**
     * Storm seize: bolts reach from his right hand to the mark, and crackling
     * chains wrap around it, tightening as the grip closes.
     */
    private static void stormCage(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        var p = s.pal;
        float fade = fade(s, 0f, 6f);
        float close = ease(s.age / 5f);
        // The "handR" bone is used when it can be found, and otherwise a point 60% of the way up
        // the body.
        Vec3 hand = SovereignFxMystics.bone(c, s, "handR", s.body().add(0, s.H * 0.6, 0));
        long seed = stormSeed(s);
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6 + (s.seed % 3);
            // Each of the six grips sits 0.35 higher than the last, stacking the chains up the
            // mark.
            Vec3 grip = SovereignFxKit.around(s.at, a, 1.0 - 0.4 * close, 0.3 + 0.35 * i);
            // The bolt reaching from the hand...
            SovereignFxMystics.forked(c, p, hand, grip, seed + i, 0.4f, 0.16f, 0.08f, 0.85f * fade, hot(s.age), 8, 0.5);
            // ...and the chain wrapping the mark, drawn as a crackled run.
            Vec3[] wrap = new Vec3[7];
            for (int j = 0; j < wrap.length; j++)
                wrap[j] = SovereignFxKit.around(s.at, a + 1.6 * j / (wrap.length - 1),
                    1.0 - 0.4 * close, 0.3 + 0.35 * i + 0.10 * j);
            // seed + 20 + i keeps the chain jitter from matching the hand bolts that use seed + i.
            SovereignFxMystics.forkedAlong(c, p, crackle(wrap, 0.12, seed + 20 + i), 0.35f, 0.14f, 0.07f, 0.85f * fade, 0f);
        }
    }
}
