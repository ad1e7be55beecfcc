/*
 * Draws the mystic-type visuals for one shot per call: draw routes by mode to the landing flash,
 * the crown effect, the performer's body effect, or a per-type switch on the shot's act and part,
 * and each branch derives a fade from the shot's age and life and sends geometry through
 * FxGeometry and SovereignFxKit into the context's additive or fog layers. The lightning helpers
 * build on one another: forkedAlong strokes a polyline, forked jags a line and adds a side fork,
 * and orb and lichtenberg add the ball and the ground figure; charge, discharge and the electric
 * branches reuse them. bodyLife and minLife tell callers how long body effects and world shots
 * must live, and ring, pulse and veil are shared by several types. The class keeps only constants,
 * so all motion comes from age, flight progress and the shot's seed.
 */
package com.telvivel.mod.combat.fx.sovereign;

import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.around;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.burst;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.ease;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.env;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.hot;

import com.telvivel.mod.combat.boss.SovereignScale;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Effects for the electric, ice, psychic, ghost, dark and fairy types, the body effects of their
 * casts, and the lightning vocabulary (forked bolts, orbs, lichtenberg figures) that the rage
 * and static effects share.
 */
final class SovereignFxMystics {
    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private SovereignFxMystics() {
    }

    /** Least life in ticks of a static charge and of a static discharge. */
    private static final int CHARGE_MIN_LIFE = 20;
    private static final int DISCHARGE_MIN_LIFE = 12;
    /** Least life of a mystic impact, so its ground figure can finish spreading. */
    private static final int HIT_MIN_LIFE = 14;

    /**
     * Routes one shot by mode. BODY draws the cast's body effect over the performer; LAND and
     * CROWN have their own draws; every other mode goes to the per-type effect in part.
     */
    static void draw(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, SovereignFx.Mode mode) {
        // Any mode other than these three falls to part, which draws nothing for a type outside
        // the six mystic ones.
        switch (mode) {
            case LAND -> land(c, s);
            case CROWN -> crown(c, s);
            case BODY -> body(c, s);
            default -> part(c, s);
        }
    }

    /**
     * Ticks a cast's body effect lasts over the performer: the holds and channels of the mystic
     * types keep theirs up while they last; every other ability has none.
     */
    static int bodyLife(String type, String key) {
        // The key joins type and ability with a dot, so type electric with key overcharge matches
        // "electric.overcharge"; body treats zero or less as no effect, so any cast not listed
        // here draws no body effect.
        return switch (type + "." + key) {
            case "electric.overcharge" -> 24;
            case "electric.staticveil", "ice.mirrorshell", "psychic.nullfield", "ghost.crownveil", "dark.duskveil",
                    "fairy.gossamershield", "psychic.gravitywell", "dark.nightfall" -> 30;
            case "ice.permafrost", "fairy.dreamdust" -> 50;
            default -> 0;
        };
    }

    /** Least life of a world shot: static charges and discharges, and the mystic impacts. */
    static int minLife(SovereignFxKit.Shot s) {
        // The static part names are tested before the type, so a static charge or discharge keeps
        // its floor whatever type the shot carries; a mystic shot with any part other than hit
        // gets 0.
        if ("static_charge".equals(s.part)) return CHARGE_MIN_LIFE;
        if ("static_discharge".equals(s.part)) return DISCHARGE_MIN_LIFE;
        if (!mystic(s.type)) return 0;
        return "hit".equals(s.part) ? HIT_MIN_LIFE : 0;
    }

    /**
     * True for exactly the six types that part routes; minLife uses it to limit the impact floor
     * to them.
     */
    private static boolean mystic(String type) {
        return switch (type) {
            case "electric", "ice", "psychic", "ghost", "dark", "fairy" -> true;
            default -> false;
        };
    }

    /**
     * Each type method switches again on the shot's act, and an act it doesn't list draws nothing.
     */
    private static void part(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.type) {
            case "electric" -> electric(c, s);
            case "ice" -> ice(c, s);
            case "psychic" -> psychic(c, s);
            case "ghost" -> ghost(c, s);
            case "dark" -> dark(c, s);
            case "fairy" -> fairy(c, s);
            default -> { }
        }
    }

    // ------------------------------------------------------------------ lightning vocabulary

    /** A bolt along a polyline: a wide glow, a core and a hot thread, the thread fading with {@code hot}. */
    static void forkedAlong(SovereignFxKit.Ctx c, SovereignPalette.Pal p, Vec3[] pts, float glow, float core, float thread, float fade, float hot) {
        // Alpha at or under 0.002 counts as invisible, and a polyline needs at least two points to
        // stroke.
        if (fade <= 0.002F || pts.length < 2) return;
        // Three strokes, widest first: a core-coloured glow, a rim-coloured core and a hot thread,
        // the first two narrowing to 60% of their width and dropping alpha along the line.
        SovereignFxKit.strand(c.add, c, pts, glow, glow * 0.6F, p.core(), p.core(), 0.35F * fade, 0.2F * fade);
        SovereignFxKit.strand(c.add, c, pts, core, core * 0.6F, p.rim(), p.rim(), 0.85F * fade, 0.6F * fade);
        // The thread's alpha never falls below half of fade even when hot is 0, so a cooled bolt
        // keeps a centre; hot 0.2 and fade 0.8 give 0.5 × 0.8 = 0.4.
        SovereignFxKit.strand(c.add, c, pts, thread, thread, p.hot(), p.hot(), Math.max(hot, 0.5F) * fade, 0.4F * fade);
    }

    /** A jagged bolt from {@code a} to {@code b} with one side fork off its middle. */
    static void forked(SovereignFxKit.Ctx c, SovereignPalette.Pal p, Vec3 a, Vec3 b, long seed, float glow, float core, float thread,
                       float fade, float hot, int n, double amp) {
        // At least two joints are forced so jag has a segment; jitter grows with length, so amp
        // 0.3 over a 10-block bolt gives 0.3 × 10 × 0.25 + 0.3 = 1.05.
        int joints = Math.max(2, n);
        double len = a.distanceTo(b);
        Vec3[] main = SovereignFxKit.jag(a, b, joints, amp * len * 0.25 + amp, seed, false);
        forkedAlong(c, p, main, glow, core, thread, fade, hot);
        // Bolts with fewer than four joints get no side fork.
        if (joints < 4) return;
        // The fork's side comes from its own Random derived from the bolt seed, so the same seed
        // always forks to the same side.
        Random r = new Random(seed ^ 0x5DEECE66DL);
        Vec3 mid = main[joints / 2];
        Vec3 d = b.subtract(a);
        // The offset is horizontal and perpendicular to a→b, 30% of the bolt's length on a random
        // side; for a purely vertical bolt (-d.z, 0, d.x) is zero, Minecraft's normalize returns a
        // zero vector, and the fork runs straight along d.
        Vec3 off = new Vec3(-d.z, 0, d.x).normalize().scale(len * 0.3 * (r.nextBoolean() ? 1 : -1));
        Vec3[] fork = SovereignFxKit.jag(mid, mid.add(d.scale(0.3)).add(off), Math.max(2, joints / 2), amp, seed + 1, false);
        // The fork uses 60% of each width, 70% of the fade and half the joints, at least two.
        forkedAlong(c, p, fork, glow * 0.6F, core * 0.6F, thread * 0.6F, 0.7F * fade, hot);
    }

    /** A ball of lightning: a hot core, a coloured halo and a ring turning about it. */
    static void orb(SovereignFxKit.Ctx c, SovereignPalette.Pal p, Vec3 m, float radius, float hot, float alpha) {
        if (alpha <= 0.002F) return;
        FxGeometry.puff(c.add, c.cam, c.L, c.U, m.x, m.y, m.z, radius, p.rim(), p.core(), 0.8F * alpha, 14);
        // The inner spark grows from 35% of the radius when hot is 0 to 60% when hot is 1.
        FxGeometry.spark(c.add, c.cam, c.L, c.U, m.x, m.y, m.z, radius * (0.35F + 0.25F * hot), p.hot(), p.rim(), alpha);
        // The ring faces the direction flat derives from the centre-to-camera vector; with no
        // camera it faces straight up.
        Vec3 face = c.cam == null ? SovereignFxKit.UP : SovereignFxKit.flat(c.cam.subtract(m));
        FxGeometry.ringDir(c.add, c.cam, m.x, m.y, m.z, face, radius * 1.2F, radius * 0.15F, p.core(), 0.6F * alpha, 16);
    }

    /**
     * A lichtenberg figure: {@code branches} forked runners spread over the ground from
     * {@code at} out to {@code r}, drawn to {@code t} of their length.
     */
    static void lichtenberg(SovereignFxKit.Ctx c, SovereignPalette.Pal p, Vec3 at, float r, int branches, long seed, float t, float alpha) {
        // Nothing is drawn until t rises above zero.
        if (alpha <= 0.002F || t <= 0F) return;
        // (t − 0.7) / 0.3 is 0 at t = 0.7 and 1 at t = 1, so the figure keeps full alpha for 70%
        // of its progress and fades over the last 30%.
        float fade = alpha * (1F - SovereignFxKit.smooth((t - 0.7F) / 0.3F));
        for (int i = 0; i < branches; i++) {
            // A Random keyed by seed and branch index keeps each branch's angle, length and twig
            // side the same from frame to frame while t grows.
            Random rng = SovereignFxKit.rng(seed, i);
            // Branches spread evenly round the circle, each pushed forward by up to half a sector:
            // with 5 branches, branch 2 lies between 144° and 180°.
            double a = Math.PI * 2 * (i + 0.5 * rng.nextDouble()) / branches;
            // Each tip reaches 70% to 100% of r, scaled by the eased progress, so the runners grow
            // outward as t rises.
            Vec3 tip = around(at, a, r * ease(t) * (0.7 + 0.3 * rng.nextDouble()), 0.05);
            Vec3[] run = SovereignFxKit.jag(at.add(0, 0.05, 0), tip, 7, r * 0.12, seed + i, true);
            SovereignFxKit.groundBand(c.add, c, run, 0.12F, 0.03F, p.hot(), p.core(), fade, 0.5F * fade);
            // The twig leaves from the fourth of the seven requested joints and turns 0.7 radians
            // to a random side, at 30% of r.
            Vec3 mid = run[3];
            Vec3 twig = around(mid, a + (rng.nextBoolean() ? 0.7 : -0.7), r * 0.3 * ease(t), 0.05);
            SovereignFxKit.groundBand(c.add, c, SovereignFxKit.jag(mid, twig, 4, r * 0.05, seed + 31 + i, true), 0.07F, 0.02F, p.rim(), p.core(),
                    0.8F * fade, 0.3F * fade);
        }
    }

    /** Where a named bone of the shot's performer stands, or {@code fallback} until it reports. */
    static Vec3 bone(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, String name, Vec3 fallback) {
        // The fallback is returned when no level is loaded, the shot's entity id is negative, the
        // entity isn't in the client level, or bonePosition gives null.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || s.eid < 0) return fallback;
        Entity e = mc.level.getEntity(s.eid);
        Vec3 at = e == null ? null : SovereignScale.bonePosition(e, name, c.pt);
        return at != null ? at : fallback;
    }

    /** A static charge held on a mark: crackles wrap it, tightening until the flight runs out. */
    static void charge(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = SovereignPalette.of("electric");
        // build is the flight fraction, so the crackles tighten and brighten as the flight runs
        // out.
        float fade = env(s.age, s.life, 2F, 4F);
        float build = SovereignFxKit.flightT(s);
        Vec3 o = s.at.add(0, 1.0, 0);
        // The seed steps every two ticks, so the crackles re-jag at that rate rather than every
        // frame.
        long seed = s.seed * 7 + (long) (s.age / 2F);
        for (int k = 0; k < 3; k++) {
            // Three crackles start 120° apart and spin 0.5 radians per tick; each runs from 0.6
            // below the centre to 0.6 above it, two radians further round, and their radius
            // shrinks from 1.2 at build 0 to 0.6 at build 1.
            double a = Math.PI * 2 * k / 3 + s.age * 0.5;
            forked(c, p, around(o, a, 1.2 - 0.6 * build, -0.6), around(o, a + 2.0, 1.2 - 0.6 * build, 0.6), seed + k, 0.3F, 0.12F, 0.06F,
                    (0.4F + 0.6F * build) * fade, build, 5, 0.25);
        }
        // The orb swells from 0.3 to 0.6 as build goes from 0 to 1.
        orb(c, p, o, 0.3F + 0.3F * build, build, 0.5F * fade);
    }

    /** A static discharge: a bolt from the source to the mark and a flash and figure where it lands. */
    static void discharge(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = SovereignPalette.of("electric");
        float fade = env(s.age, s.life, 0F, 6F);
        // When source and mark lie within one block (squared distance under 1) the bolt drops from
        // 10 blocks above the mark; otherwise it leaves 1.5 above the source.
        Vec3 top = s.from.distanceToSqr(s.at) < 1 ? s.at.add(0, 10, 0) : s.from.add(0, 1.5, 0);
        // Ten joints keep the side fork, and the seed steps every two ticks so the bolt re-jags as
        // it flickers.
        forked(c, p, top, s.at.add(0, 0.1, 0), s.seed + (long) (s.age / 2F), 0.7F, 0.3F, 0.14F, fade, hot(s.age), 10, 0.4);
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), SovereignFxKit.UP, 1.5F * burst(s.age), 14, p.hot(), p.core(), hot(s.age), 0.2F * fade);
        // Progress is age over life with life floored at 1 against division by zero, and the
        // figure's radius is at least 2.
        lichtenberg(c, p, s.at, Math.max(2F, s.r), 5, s.seed, SovereignFxKit.clamp01(s.age / Math.max(1F, s.life)), fade);
    }

    /** The collapse of an overcharge when its hold is broken: the field falls in and bursts. */
    static void overchargeCollapse(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = SovereignPalette.of("electric");
        float fade = env(s.age, s.life, 0F, 6F);
        Vec3 o = s.body().add(0, s.H * 0.5, 0);
        // r is 9 × (1 − fall) + 1, so fall 0 gives 10 and fall 1 gives 1: the eight bolts close on
        // the centre over the first four ticks.
        float fall = ease(s.age / 4F);
        float r = 9F * (1 - fall) + 1F;
        for (int i = 0; i < 8; i++) {
            // s.seed % 5 turns the whole set per shot; for a negative seed Java's remainder is
            // negative, which only turns it the other way.
            double a = Math.PI * 2 * i / 8 + (s.seed % 5);
            forked(c, p, around(o, a, r, -s.H * 0.4), o, s.seed + i, 0.4F, 0.16F, 0.08F, fade, hot(s.age), 6, 0.3);
        }
        // The orb's burst and heat are shifted four ticks, so it flares once the fall has closed
        // in.
        orb(c, p, o, 1.5F * burst(s.age - 4F) + 0.5F, hot(s.age - 4F), fade);
        FxGeometry.ring(c.add, c.cam, o.x, s.body().y + 0.06, o.z, r, 0.4F, p.rim(), fade, 32);
    }

    // ------------------------------------------------------------------ electric

    private static void electric(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        switch (s.act) {
            case "stormlash", "railburst" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                // The bolt's end travels from source to mark with the flight fraction; nothing is
                // drawn until it has moved about 0.22 blocks (squared 0.05).
                Vec3 end = s.from.lerp(s.at, SovereignFxKit.flightT(s));
                if (s.from.distanceToSqr(end) < 0.05) return;
                // Only railburst gets the wider 1.0 glow; stormlash uses 0.6.
                forked(c, p, s.from.add(0, 1, 0), end.add(0, 1, 0), s.seed + (long) (s.age / 2F), "railburst".equals(s.act) ? 1.0F : 0.6F, 0.25F, 0.12F,
                        fade, hot(s.age), 10, 0.3);
            }
            case "ionfield" -> {
                float fade = env(s.age, s.life, 0F, 8F);
                FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), SovereignFxKit.UP, s.r * burst(s.age), 20, p.core(), p.body(), 0.5F * fade, 0.1F * fade);
                for (int i = 0; i < 5; i++) {
                    // The Random is rekeyed every three ticks, so the five bolts jump to new
                    // ground points within s.r of the centre and all meet 2.5 above it.
                    Random r = SovereignFxKit.rng(s.seed + (long) (s.age / 3F), i);
                    forked(c, p, around(s.at, r.nextDouble() * Math.PI * 2, s.r * r.nextDouble(), 0.1), s.at.add(0, 2.5, 0), s.seed + i,
                            0.3F, 0.12F, 0.06F, fade, 0F, 5, 0.3);
                }
            }
            case "thundercall" -> {
                if ("fall".equals(s.part)) {
                    // The orb falls from 11 blocks above the mark to 1 above as the flight
                    // fraction goes from 0 to 1; the hit part reuses the static discharge.
                    orb(c, p, s.at.add(0, 10 * (1 - SovereignFxKit.flightT(s)) + 1, 0), 0.8F, 0.5F, 0.8F);
                } else if ("hit".equals(s.part)) {
                    discharge(c, s);
                }
            }
            case "staticveil" -> {
                // Only the hold part draws; any other staticveil part draws nothing.
                if (!"hold".equals(s.part)) return;
                veil(c, s, 5, 0.05);
                float fade = env(s.age, s.life, 6F, 10F);
                Vec3 o = s.body();
                // The bolt circles at half-width plus 1.5, turning 0.4 radians per tick and
                // climbing from half a block to the performer's height.
                forked(c, p, around(o, s.age * 0.4, s.hw + 1.5, 0.5), around(o, s.age * 0.4 + 2.5, s.hw + 1.5, s.H), s.seed + (long) (s.age / 2F),
                        0.3F, 0.12F, 0.06F, fade, 0.3F, 6, 0.3);
            }
            case "overcharge" -> {
                float fade = env(s.age, s.life, 4F, 8F);
                Vec3 o = s.body().add(0, s.H * 0.5, 0);
                // The orb's size and heat follow s.p(), and the ring falls back to a radius of 9
                // when the shot has none.
                orb(c, p, o, 1.0F + s.p(), s.p(), fade);
                FxGeometry.ring(c.add, c.cam, o.x, s.body().y + 0.06, o.z, s.r > 0 ? s.r : 9F, 0.3F, p.core(), 0.5F * fade, 32);
            }
            default -> { }
        }
    }

    // ------------------------------------------------------------------ ice

    private static void ice(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        switch (s.act) {
            case "wintersedict", "coldsnap" -> {
                // Without a radius the ring reaches ROAR_BASE plus the half-width; the shards
                // spread over 60% of the radius, or of 8, and a full cast throws 10 instead of 5.
                ring(c, s, s.r > 0 ? s.r : SovereignFx.ROAR_BASE + s.hw, 2);
                SovereignFxKit.shardBurst(c.add, c, s.body(), s.full ? 10 : 5, (s.r > 0 ? s.r : 8F) * 0.6F, 0.8F, 0.25F, p.core(), p.hot(),
                        env(s.age, s.life, 0F, 6F), s.seed, s.age / 12F, 0.6F);
            }
            case "glacialtomb" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                float g = ease(s.age / 5F);
                for (int i = 0; i < 6; i++) {
                    double a = Math.PI * 2 * i / 6 + (s.seed % 3);
                    // Six shards lean from just outside s.r toward 30% of it, their tips rising to
                    // 2.8 as g eases in over five ticks; s.seed % 3 turns the set per shot.
                    Vec3 b = around(s.at, a, s.r + 0.3, 0);
                    FxGeometry.shard(c.add, c.cam, b, around(s.at, a, s.r * 0.3, 2.8 * g), 0.5F, p.core(), p.hot(), 0.9F * fade);
                }
            }
            case "hoarfrostmarch" -> {
                float fade = env(s.age, s.life, 0F, 8F);
                Vec3 head = s.from.lerp(s.at, SovereignFxKit.flightT(s));
                // As with the bolts, nothing draws until the head has moved about 0.22 blocks.
                if (s.from.distanceToSqr(head) < 0.05) return;
                SovereignFxKit.groundBand(c.add, c, SovereignFxKit.line(s.from, head, 8, 0.05), s.r * 0.3F, s.r, p.rim(), p.core(), 0.3F * fade, 0.8F * fade);
                // Four shards stand at each quarter of the path drawn so far, the last at the
                // head.
                for (int i = 1; i <= 4; i++) {
                    Vec3 q = s.from.lerp(head, i / 4.0);
                    FxGeometry.shard(c.add, c.cam, q, q.add(0, 1.2, 0), 0.3F, p.core(), p.hot(), 0.8F * fade);
                }
            }
            case "mirrorshell" -> {
                if (!"hold".equals(s.part)) return;
                veil(c, s, 6, 0.03);
            }
            case "permafrost" -> pulse(c, s);
            default -> { }
        }
    }

    // ------------------------------------------------------------------ psychic

    private static void psychic(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        switch (s.act) {
            case "mindspike" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                // The spike's tip drops from 5 blocks above the mark to 1 above over three eased
                // ticks, its base 2.5 higher.
                Vec3 top = s.at.add(0, 4.0 * (1 - ease(s.age / 3F)) + 1.0, 0);
                FxGeometry.spike(c.add, c.cam, c.L, c.U, top.add(0, 2.5, 0), top, 0.4F, p.core(), p.hot(), 0.9F * fade);
                FxGeometry.glyph(c.add, c.cam, s.at.x, s.at.y + 0.05, s.at.z, s.r + 0.8F, 6, 0.2F, s.age * 0.1, p.rim(), fade, true);
            }
            case "gravitywell" -> pulse(c, s);
            case "psywave" -> ring(c, s, s.r > 0 ? s.r : SovereignFx.ROAR_BASE + s.hw, 3);
            case "dronesurge" -> {
                // The falling orb arcs from the performer's top to the mark with an arc height of
                // 3; the hit ring is twice the radius, at least 2.
                if ("fall".equals(s.part)) orb(c, p, SovereignFxKit.arc(s.from.add(0, s.H, 0), s.at, SovereignFxKit.flightT(s), 3.0), 0.5F, 0.4F, 0.9F);
                else if ("hit".equals(s.part)) ring(c, s, Math.max(2F, s.r * 2F), 2);
            }
            case "nullfield" -> {
                if (!"hold".equals(s.part)) return;
                veil(c, s, 8, 0.0);
            }
            case "thoughtsteal" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                Vec3 end = s.from.lerp(s.at, SovereignFxKit.flightT(s));
                // The jitter seed is fixed, so the strand's kinks stay put while its end moves
                // from 80% of the performer's height toward 1.5 above the mark.
                SovereignFxKit.strand(c.add, c, SovereignFxKit.jag(s.from.add(0, s.H * 0.8, 0), end.add(0, 1.5, 0), 8, 0.3, s.seed, false), 0.3F, 0.1F,
                        p.rim(), p.core(), 0.8F * fade, 0.4F * fade);
                FxGeometry.glyph(c.add, c.cam, end.x, end.y + 1.5, end.z, 0.6F, 5, 0.1F, s.age * 0.2, p.hot(), fade, false);
            }
            default -> { }
        }
    }

    // ------------------------------------------------------------------ ghost

    private static void ghost(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        switch (s.act) {
            case "spectralgrasp", "dreadmarch" -> {
                float fade = env(s.age, s.life, 0F, 8F);
                Vec3 head = s.from.lerp(s.at, SovereignFxKit.flightT(s));
                if (s.from.distanceToSqr(head) < 0.05) return;
                // The trail goes into the fog layer, as a band at least 0.8 wide along the path
                // drawn so far.
                SovereignFxKit.groundBand(c.fog, c, SovereignFxKit.line(s.from, head, 8, 0.05), 0.5F, Math.max(0.8F, s.r), p.body(), p.core(),
                        0.2F * fade, 0.6F * fade);
                // k takes −1 and 1, placing two hands 0.6 either side of the head, across the
                // shot's yaw.
                for (int k = -1; k <= 1; k += 2) {
                    Vec3 hand = head.add(SovereignFxKit.side(s.yaw).scale(k * 0.6));
                    FxGeometry.tendril(c.add, c.cam, c.L, c.U, hand.x, hand.y, hand.z, 1.8F, 0.4F, s.age * 0.3F + k, 0.25F, p.core(), p.rim(), 0.8F * fade, 8);
                }
            }
            case "soulflay" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                Vec3 soul = s.at.add(0, 1.2 + ease(s.age / 8F) * 1.5, 0);
                FxGeometry.flameTongue(c.add, c.cam, c.L, c.U, soul.x, soul.y, soul.z, 1.2F, 0.5F, p.core(), p.hot(), 0.9F * fade, s.age * 0.3F);
                SovereignFxKit.strand(c.add, c, new Vec3[] {s.from.add(0, s.H * 0.7, 0), s.from.lerp(soul, 0.5).add(0, 1.0, 0), soul}, 0.25F, 0.08F,
                        p.body(), p.rim(), 0.7F * fade, 0.9F * fade);
            }
            case "hauntwave" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                // s.flight is taken as the half-angle in degrees, at least 15, so the cone is at
                // least 30° wide.
                double half = Math.toRadians(Math.max(15, s.flight));
                float reach = s.r * ease(s.age / 8F);
                SovereignFxKit.sweep(c.fog, c, s.from, s.yaw, -half, half, reach, 1.6F, p.body(), 0.5F * fade);
                for (Vec3 q : SovereignFxKit.arcPts(s.from, s.yaw, -half, half, reach, 6, 0.2)) {
                    FxGeometry.tendril(c.add, c.cam, c.L, c.U, q.x, q.y, q.z, 1.5F, 0.3F, s.age * 0.2F, 0.2F, p.core(), p.hot(), 0.7F * fade, 6);
                }
            }
            case "crownveil" -> {
                if (!"hold".equals(s.part)) return;
                veil(c, s, 7, -0.04);
            }
            case "gravecall" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                // A full cast draws six tendrils; a partial one draws three but keeps the
                // one-sixth step, so it covers only 0°, 60° and 120° of the circle.
                for (int i = 0; i < (s.full ? 6 : 3); i++) {
                    Vec3 b = around(s.at, Math.PI * 2 * i / 6 + (s.seed % 4), s.r * 0.7, 0);
                    FxGeometry.tendril(c.add, c.cam, c.L, c.U, b.x, b.y, b.z, 2.0F * ease(s.age / 5F), 0.3F, s.age * 0.25F + i, 0.3F, p.body(), p.core(), fade, 8);
                }
                FxGeometry.disc(c.fog, c.cam, s.at.add(0, 0.04, 0), SovereignFxKit.UP, s.r, 18, p.body(), p.core(), 0.5F * fade, 0.1F * fade);
            }
            default -> { }
        }
    }

    // ------------------------------------------------------------------ dark

    private static void dark(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        switch (s.act) {
            case "crossslash" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                double half = Math.toRadians(Math.max(15, s.flight));
                // Two sweeps cross: the lower one grows from −half to +half at 1.0 high, the upper
                // from +half back to −half at 1.6, both completing over four eased ticks.
                float sw = ease(s.age / 4F);
                SovereignFxKit.sweep(c.add, c, s.from.add(0, 1.0, 0), s.yaw, -half, -half + 2 * half * sw, s.r * 0.8F, 0.7F, p.rim(), fade);
                SovereignFxKit.sweep(c.add, c, s.from.add(0, 1.6, 0), s.yaw, half - 2 * half * sw, half, s.r * 0.8F, 0.7F, p.core(), fade);
            }
            case "shadowstep" -> {
                float fade = env(s.age, s.life, 0F, 8F);
                Vec3 head = s.from.lerp(s.at, SovereignFxKit.flightT(s));
                // One fog disc stays at the origin while the other rides the moving head, joined
                // by a strand one block up.
                FxGeometry.disc(c.fog, c.cam, s.from.add(0, 0.04, 0), SovereignFxKit.UP, 1.5F, 14, p.body(), p.core(), 0.7F * fade, 0.1F * fade);
                FxGeometry.disc(c.fog, c.cam, head.add(0, 0.04, 0), SovereignFxKit.UP, 1.5F, 14, p.body(), p.rim(), 0.7F * fade, 0.1F * fade);
                SovereignFxKit.strand(c.add, c, SovereignFxKit.line(s.from.add(0, 1, 0), head.add(0, 1, 0), 6, 0), 0.5F, 0.1F, p.body(), p.core(),
                        0.2F * fade, 0.6F * fade);
            }
            case "executionersmark" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                float yaw = SovereignFxKit.yawTo(s.from, s.at);
                float drop = ease(s.age / 3F);
                // The blade falls from 3.5 to 1.0 above the mark over three eased ticks, pointing
                // down (UP scaled by −1) and turned across the source-to-mark yaw.
                FxGeometry.crescentBlade(c.add, c.cam, s.at.add(0, 3.5 - 2.5 * drop, 0), SovereignFxKit.side(yaw), SovereignFxKit.UP.scale(-1),
                        1.6F, 0.4F, 140F, p.rim(), 0.9F * fade);
                // The three-point glyph is rotated by that same yaw, so it lines up with the
                // blade.
                FxGeometry.glyph(c.add, c.cam, s.at.x, s.at.y + 0.05, s.at.z, s.r + 0.6F, 3, 0.2F, yaw, p.core(), fade, true);
            }
            case "nightfall" -> pulse(c, s);
            case "duskveil" -> {
                if (!"hold".equals(s.part)) return;
                veil(c, s, 5, 0.02);
            }
            case "terrorwail" -> ring(c, s, s.r > 0 ? s.r : SovereignFx.ROAR_BASE + s.hw, 3);
            default -> { }
        }
    }

    // ------------------------------------------------------------------ fairy

    private static void fairy(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        switch (s.act) {
            case "starfall" -> {
                if ("fall".equals(s.part)) {
                    float t = SovereignFxKit.flightT(s);
                    // The star falls from 12.5 blocks above the mark to 0.5 above as the flight
                    // fraction goes from 0 to 1, trailing a streak 3 blocks up.
                    Vec3 star = s.at.add(0, 12 * (1 - t) + 0.5, 0);
                    FxGeometry.starBurst(c.add, c.cam, c.L, c.U, star.x, star.y, star.z, 0.9F, 0.3F, 5, p.core(), p.hot(), 0.95F, s.age * 0.3F);
                    FxGeometry.segment(c.add, c.cam, c.L, c.U, star, star.add(0, 3.0, 0), 0.25F, p.rim(), 0.5F);
                } else if ("hit".equals(s.part)) {
                    // The hit throws 8 shards when full and 4 when partial, over 1.5 times the
                    // radius, and its ring matches that spread.
                    SovereignFxKit.shardBurst(c.add, c, s.at, s.full ? 8 : 4, s.r * 1.5F, 0.5F, 0.2F, p.core(), p.hot(),
                            env(s.age, s.life, 0F, 6F), s.seed, s.age / 10F, 1.0F);
                    ring(c, s, s.r * 1.5F, 1);
                }
            }
            case "charmweave" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                double half = Math.toRadians(Math.max(15, s.flight));
                float reach = s.r * ease(s.age / 8F);
                for (int k = 0; k < 4; k++) {
                    // Four ribbons sit at 40%, 60%, 80% and 100% of the reach, each with a last
                    // argument that swings between 0.5 and 1.1 on its own sine phase.
                    Vec3[] pts = SovereignFxKit.arcPts(s.from, s.yaw, -half, half, reach * (0.4F + 0.2F * k), 10, 0.8 + 0.3 * Math.sin(s.age * 0.3 + k));
                    FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 0.2F, 0.2F, p.core(), p.rim(), 0.7F * fade, 0.7F * fade);
                }
            }
            case "pixieburst" -> {
                float fade = env(s.age, s.life, 0F, 6F);
                FxGeometry.starBurst(c.add, c.cam, c.L, c.U, s.at.x, s.at.y + 1, s.at.z, s.r * burst(s.age), 0.5F, 8, p.core(), p.hot(), fade, s.age * 0.1F);
                ring(c, s, s.r, 2);
            }
            case "gossamershield" -> {
                if (!"hold".equals(s.part)) return;
                veil(c, s, 6, 0.06);
            }
            case "dreamdust" -> pulse(c, s);
            case "radiantdecree" -> {
                ring(c, s, s.r > 0 ? s.r : SovereignFx.ROAR_BASE + s.hw, 2);
                // The star burst hangs 1.5 blocks above the performer's height.
                Vec3 o = s.body().add(0, s.H + 1.5, 0);
                FxGeometry.starBurst(c.add, c.cam, c.L, c.U, o.x, o.y, o.z, 2.0F, 0.5F, 8, p.rim(), p.hot(), env(s.age, s.life, 0F, 6F), s.age * 0.05F);
            }
            default -> { }
        }
    }

    // ------------------------------------------------------------------ shared

    /** A roar-like ring: {@code rings} rings roll out to {@code r}, the first one bright. */
    private static void ring(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, float r, int rings) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        Vec3 o = s.body();
        for (int k = 0; k < rings; k++) {
            // Each later ring starts 2.5 ticks after the one before and sits 0.5 block higher; its
            // alpha is (1 − g) × fade, so it fades as it reaches r. With three rings at age 5,
            // ring 2's input is still (5 − 5) / 8 = 0.
            float g = ease((s.age - k * 2.5F) / 8F);
            // Rings whose eased progress isn't yet positive are skipped.
            if (g <= 0) continue;
            FxGeometry.ring(c.add, c.cam, o.x, o.y + 0.1 + 0.5 * k, o.z, r * g, 0.45F, k == 0 ? p.hot() : p.core(), (1 - g) * fade, 36);
        }
    }

    /** A pulse of a pulsing field: a disc of the field and a ring running out over it. */
    private static void pulse(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        // The ring runs out to s.r over eight eased ticks and fades as it goes, while the fog disc
        // stays at full size.
        float g = ease(s.age / 8F);
        Vec3 o = s.at;
        FxGeometry.disc(c.fog, c.cam, o.add(0, 0.04, 0), SovereignFxKit.UP, s.r, 24, p.body(), p.core(), 0.4F * fade, 0.15F * fade);
        FxGeometry.ring(c.add, c.cam, o.x, o.y + 0.06, o.z, s.r * g, 0.35F, p.rim(), (1 - g) * fade, 32);
        FxGeometry.glyph(c.add, c.cam, o.x, o.y + 0.05, o.z, s.r * 0.6F, 6, 0.15F, s.age * 0.05, p.core(), 0.5F * fade, true);
    }

    /** A veil over the body: a shell of {@code facets} bands, turning at {@code spin} per tick. */
    private static void veil(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, int facets, double spin) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 6F, 10F);
        Vec3 o = s.body();
        // The shell sits 1.5 blocks outside the half-width, centred at half the performer's
        // height.
        float r = s.hw + 1.5F;
        // The shell's alpha comes from clearInside, given the centre, the radius and a base alpha
        // of 0.3 × fade.
        float a = SovereignFxKit.clearInside(c, o.add(0, s.H * 0.5, 0), r, 0.3F * fade);
        FxGeometry.sphereBand(c.fog, c.cam, o.add(0, s.H * 0.5, 0), SovereignFxKit.UP, r, -1F, 1F, 4, facets * 3, p.body(), p.core(), a, a);
        for (int i = 0; i < facets; i++) {
            // The arcs are spaced evenly and turn spin radians per tick; a negative spin turns
            // them the other way and 0 (nullfield) holds them still.
            double ang = Math.PI * 2 * i / facets + s.age * spin;
            FxGeometry.ringArcDir(c.add, c.cam, o.x, o.y + s.H * 0.5, o.z, new Vec3(Math.cos(ang), 0, Math.sin(ang)), r, 0.12F, 0, Math.PI,
                    p.rim(), 0.5F * fade, 12);
        }
    }

    /** The cast's body effect over the performer, for the abilities that have one. */
    private static void body(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // The act is looked up in the bodyLife table, so only the casts listed there draw a body
        // effect.
        if (bodyLife(s.type, s.act) <= 0) return;
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 4F, 8F);
        Vec3 o = s.body();
        FxGeometry.spiral(c.add, c.cam, o.x, o.y, o.z, s.hw + 0.8F, s.H * 1.2F, 2F, s.age * 0.2F, 0.25F, p.core(), 0.6F * fade, 32, 1F);
        FxGeometry.puff(c.add, c.cam, c.L, c.U, o.x, o.y + s.H * 0.6, o.z, s.hw + 0.5F, p.rim(), p.body(), 0.25F * fade, 14);
        // Electric casts also get a bolt from the performer's top to a point circling at
        // half-width plus 2, turning 0.7 radians per tick.
        if ("electric".equals(s.type)) {
            forked(c, p, o.add(0, s.H, 0), around(o, s.age * 0.7, s.hw + 2, 0.1), s.seed + (long) (s.age / 2F), 0.3F, 0.12F, 0.06F, fade, 0.5F, 6, 0.3);
        }
    }

    /** The landing on a victim: the type's flash at 45% size when partial. */
    private static void land(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // A partial landing scales every size by 0.45: the electric bolt then starts 4 × 0.45 =
        // 1.8 above the mark.
        float k = s.full ? 1F : 0.45F;
        float fade = env(s.age, s.life, 0F, 6F);
        float g = burst(s.age);
        Vec3 o = s.at;
        switch (s.type) {
            case "electric" -> {
                forked(c, p, o.add(0, 4 * k, 0), o, s.seed, 0.4F, 0.16F, 0.08F, fade, hot(s.age), 6, 0.3);
                // The ground figure runs over eight ticks, with five branches when full and three
                // when partial.
                lichtenberg(c, p, o, 1.6F * k, s.full ? 5 : 3, s.seed, SovereignFxKit.clamp01(s.age / 8F), fade);
            }
            case "ice" -> SovereignFxKit.shardBurst(c.add, c, o, s.full ? 6 : 3, 1.3F * k, 0.5F, 0.2F, p.core(), p.hot(), fade, s.seed, s.age / 10F, 0.6F);
            case "fairy" -> FxGeometry.starBurst(c.add, c.cam, c.L, c.U, o.x, o.y + 1, o.z, 1.3F * k * g, 0.4F, 5, p.core(), p.hot(), fade, s.age * 0.1F);
            // The puff never shrinks below 30% of its full size, even early in the burst.
            default -> FxGeometry.puff(c.add, c.cam, c.L, c.U, o.x, o.y + 0.8, o.z, 1.2F * k * Math.max(0.3F, g), p.core(), p.body(), 0.7F * fade, 12);
        }
        // The ring's alpha is the heat curve alone, not the fade.
        FxGeometry.ring(c.add, c.cam, o.x, o.y + 0.05, o.z, (0.4F + 1.2F * g) * k, 0.2F, p.rim(), hot(s.age), 18);
    }

    /** Crown effects reuse the main effects at the crown strike's radius. */
    private static void crown(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.type) {
            case "electric" -> discharge(c, s);
            case "ice", "dark", "psychic" -> {
                ring(c, s, s.r, 3);
                // SovereignFxKit.as takes the shot with the same act, the part "pulse" and 70% of
                // the crown radius, and pulse draws that result over the rings.
                pulse(c, SovereignFxKit.as(s, s.act, "pulse", s.r * 0.7F));
            }
            // Ghost and fairy crowns replay gravecall and pixieburst as hits at 60% of the crown
            // radius.
            case "ghost" -> ghost(c, SovereignFxKit.as(s, "gravecall", "hit", s.r * 0.6F));
            case "fairy" -> fairy(c, SovereignFxKit.as(s, "pixieburst", "hit", s.r * 0.6F));
            default -> { }
        }
    }
}
