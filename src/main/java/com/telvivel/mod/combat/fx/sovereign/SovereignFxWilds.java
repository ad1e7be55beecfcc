/*
 * Draws client-side effect geometry for the water, grass, flying, dragon, bug and poison types.
 * Control runs from draw (chosen by mode) to a per-type router keyed on the shot's type string,
 * then to a helper keyed on its act string, and sometimes on its part string as well. Each helper
 * reads the shot's timing (age, life, flight), anchors (at, from, body(), king), sizes (r, hw, H),
 * yaw and seed. It turns them into point arrays for FxGeometry and SovereignFxKit calls on the
 * Ctx's add and fog targets. Only playersNear reads game state, namely the client level; the other
 * helpers compute from the shot and the Ctx alone.
 */
package com.telvivel.mod.combat.fx.sovereign;

import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.around;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.band;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.burst;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.fwd;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.hot;

import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Effects for the water, grass, flying, dragon, bug and poison types.
 */
final class SovereignFxWilds {
    /**
     * Every member is static, so the empty private constructor keeps the class from being
     * instantiated.
     */
    private SovereignFxWilds() {
    }

    /**
     * Entry point. LAND draws the small impact effect, CROWN the type-matched finisher and BODY
     * draws nothing. Any other mode goes to part, which dispatches on type and act.
     */
    static void draw(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, SovereignFx.Mode mode) {
        switch (mode) {
            case LAND:
                land(c, s);
                return;
            case CROWN:
                crown(c, s);
                return;
            case BODY:
                return;
            default:
                part(c, s);
        }
    }

    /**
     * An unrecognised type draws nothing. Because this is a switch on a String, a null s.type
     * throws a NullPointerException instead of reaching the default branch.
     */
    private static void part(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.type) {
            case "water":
                water(c, s);
                break;
            case "grass":
                grass(c, s);
                break;
            case "flying":
                flying(c, s);
                break;
            case "dragon":
                dragon(c, s);
                break;
            case "bug":
                bug(c, s);
                break;
            case "poison":
                poison(c, s);
                break;
            default:
        }
    }

    /**
     * Packed color that thorncage blends its core, rim and body colors toward, weighted by its
     * wither factor.
     */
    private static final int WITHERED = 0xFF5A3A1A;
    /**
     * Caps how many players playersNear returns. That also caps how many drain strands or insect
     * files a single frame draws.
     */
    private static final int MAX_STRANDS = 8;

    /**
     * Searches a box built from a zero-size AABB at the point, inflated by r on every axis. The
     * search area is therefore a cube of half-side r, and its corners lie farther away than r.
     * With no client level loaded it returns an empty immutable list.
     */
    private static List<Player> playersNear(Vec3 at, double r) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return List.of();
        }
        // The results are copied into a new ArrayList before the cap is applied. Which players are
        // kept past MAX_STRANDS follows the order that getEntitiesOfClass returns them in.
        List<Player> out = new ArrayList<>(mc.level.getEntitiesOfClass(Player.class, new AABB(at, at).inflate(r)));
        return out.size() > MAX_STRANDS ? out.subList(0, MAX_STRANDS) : out;
    }

    /**
     * Water acts. An unknown act string draws nothing.
     */
    private static void water(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.act) {
            case "riptide":
                riptide(c, s);
                break;
            case "depthsurge":
                depthsurge(c, s);
                break;
            case "tidalrush":
                tidalrush(c, s);
                break;
            case "brinemist":
                brinemist(c, s);
                break;
            case "crushwave":
                crushwave(c, s);
                break;
            case "drownedgrip":
                drownedgrip(c, s);
                break;
            default:
        }
    }

    private static void riptide(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // The same fade is multiplied into every alpha below, so all the layers dim together near
        // the end of life.
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        Vec3 o = s.body();
        // pull is driven by age measured against 80% of life, so it finishes before the effect
        // expires. It shrinks the orbit radius of the slashes by up to 60%.
        float pull = SovereignFxKit.ease(s.age / (s.life * 0.8F));
        // Three spiralling ribbons closing in on the body.
        for (int k = 0; k < 3; k++) {
            Vec3[] pts = new Vec3[16];
            // The three ribbons start 120° apart, and the whole set turns backward by 0.18 rad per
            // tick of age.
            double a0 = k * Math.PI * 2 / 3 - s.age * 0.18;
            for (int i = 0; i < 16; i++) {
                double t = i / 15.0;
                // The radius runs from s.r at the outer end (t=0) down to hw+0.5 at the inner end.
                // For example, r=6 and hw=1 give 6 at the start and 1.5 at t=1, so each ribbon
                // stops just outside the body.
                double rr = s.r - (s.r - s.hw - 0.5) * t;
                // Each ribbon sweeps 1.4π of angle. A sine hump lifts its middle from the base
                // height of 0.5 up to 0.8.
                pts[i] = around(o, a0 + t * Math.PI * 1.4, rr, 0.5 + 0.3 * Math.sin(t * Math.PI));
            }
            // The same points are drawn twice: first a wide rim-to-hot ribbon, then a narrow
            // core-to-hot ribbon over it with stronger alpha.
            FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 1.2F, 0.35F, p.rim(), p.hot(), 0.35F * fade, 0.9F * fade);
            FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 0.45F, 0.15F, p.core(), p.hot(), 0.6F * fade, 1F * fade);
        }
        // Orbiting water slashes — the whirlpool's water body pulling in.
        for (int k = 0; k < 3; k++) {
            // Orbit radius is s.r reduced by pull*0.6, then by another 18% for each ring index.
            // For example, r=6, pull=1 and k=2 give 6*0.4*0.64 = 1.536.
            float rr = s.r * (1F - pull * 0.6F) * (1F - k * 0.18F);
            Vec3[] arc = new Vec3[9];
            // The rings sit 2.1 rad apart and turn forward by 0.10 rad per tick, which is against
            // the ribbons' backward spin.
            double a0 = k * 2.1 + s.age * 0.10;
            for (int i = 0; i < 9; i++) {
                // Nine points at 0.12 rad steps give each slash an arc of 0.96 rad at height 0.8.
                arc[i] = around(o, a0 + i * 0.12, rr, 0.8);
            }
            band(c.fog, c, arc, SovereignFxKit.UP, 0.7F, 0.7F, p.body(), p.core(), 0.45F * fade, 0.45F * fade);
        }
    }

    private static void depthsurge(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // g drives the growth of the spout. The column height h = 7*g, and the spilling sheets
        // below are scaled by the same g.
        float g = burst(s.age);
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 8F);
        float h = 7F * g;
        Vec3 top = s.at.add(0, h, 0);
        // Three coaxial cylinders share one base and top: a fog body, a slightly wider additive
        // shell, and a thin hot core.
        FxGeometry.cylinder(c.fog, c.cam, s.at, top, 1.4F, 1.1F, 14, p.body(), p.core(), 0.55F * fade, 0.3F * fade);
        FxGeometry.cylinder(c.add, c.cam, s.at, top, 1.45F, 1.15F, 14, p.core(), p.rim(), 0.4F * fade, 0.6F * fade);
        // The core's start alpha is the larger of hot(age) and 0.35*fade, so it keeps some glow
        // after the hot flash ends.
        FxGeometry.cylinder(c.add, c.cam, s.at, top, 0.55F, 0.4F, 10, p.hot(), p.hot(), Math.max(hot(s.age), 0.35F * fade), 0.2F);
        // Sheets spilling outward from the top of the spout.
        for (int i = 0; i < 8; i++) {
            // Eight sheets sit 45° apart. The term seed % 4 adds a fixed angle offset per shot, in
            // radians; it is negative when the seed is negative.
            double a = Math.PI * 2 * i / 8 + (s.seed % 4);
            Vec3[] pts = new Vec3[6];
            for (int j = 0; j < 6; j++) {
                // t is scaled by g, so while the spout is still growing each sheet covers only
                // part of its path.
                double t = (j / 5.0) * g;
                // The radius runs from 1.2 out to s.r, and the height follows h - h*t². At t=1 a
                // sheet therefore meets the ground (h - h = 0) at full radius, and the sine adds a
                // 0.3 bulge midway.
                pts[j] = around(s.at, a, 1.2 + (s.r - 1.2) * t, h - h * t * t + 0.3 * Math.sin(Math.PI * t));
            }
            FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 0.6F, 0.2F, p.rim(), p.core(), 0.8F * fade, 0.3F * fade);
        }
        // The ground flash grows with g to the full radius s.r.
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), SovereignFxKit.UP, s.r * g, 18, p.hot(), p.core(),
                hot(s.age), 0.15F * fade);
    }

    private static void tidalrush(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // When no flight time is set (flight <= 0), progress eases in over 4 ticks. Otherwise it
        // is age/flight; for example, flight=10 and age=5 give t=0.5, halfway from from to at.
        float t = s.flight <= 0 ? SovereignFxKit.ease(s.age / 4F) : SovereignFxKit.clamp01(s.age / (float) s.flight);
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 8F);
        Vec3 dir = s.at.subtract(s.from);
        // Returns early when from and at are within 0.1 blocks of each other (squared length under
        // 0.01), since the travel would then have no usable direction.
        if (dir.lengthSqr() < 1e-2) {
            return;
        }
        float yaw = SovereignFxKit.yawTo(s.from, s.at);
        // The crest leads the interpolated position by 1.2 blocks along the travel yaw.
        Vec3 head = s.from.lerp(s.at, t).add(fwd(yaw).scale(1.2));
        // The wave crest: a curved body traveling with the rush.
        Vec3[] pts = SovereignFxKit.arcPts(head, yaw, Math.toRadians(-70), Math.toRadians(70), 1.6, 10, 1.0);
        // The same arc is drawn into fog and additive targets, with matching start and end colors,
        // which gives a flat-tinted wall.
        band(c.fog, c, pts, SovereignFxKit.UP, 1F, 1F, p.body(), p.body(), 0.55F * fade, 0.55F * fade);
        band(c.add, c, pts, SovereignFxKit.UP, 1F, 1F, p.core(), p.core(), 0.3F * fade, 0.3F * fade);
        // Foam along the top, then the wake behind it.
        Vec3[] crest = SovereignFxKit.arcPts(head, yaw, Math.toRadians(-70), Math.toRadians(70), 1.8, 10, 2.0);
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, crest, 0.45F, 0.45F, p.hot(), p.rim(), 0.9F * fade, 0.9F * fade);
        // The wake runs from the start point to the moving crest head, so it lengthens as the rush
        // travels.
        Vec3[] wake = SovereignFxKit.line(s.from, head, 8, 0.08);
        SovereignFxKit.groundBand(c.add, c, wake, 0.4F, 1.4F, p.core(), p.rim(), 0.10F * fade, 0.5F * fade);
    }

    private static void brinemist(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Draws only while the part is "hold"; any other part returns at once.
        if (!"hold".equals(s.part)) {
            return;
        }
        SovereignPalette.Pal p = s.pal;
        Vec3 o = s.body();
        float fade = SovereignFxKit.env(s.age, s.life, 6F, 10F);
        // Roiling mist tongues sweeping around the body.
        for (int k = 0; k < 6; k++) {
            // Six tongues sit 60° apart. Even-numbered tongues turn one way and odd-numbered ones
            // the other, at 0.03 rad per tick.
            double a0 = k * Math.PI / 3 + s.age * 0.03 * (k % 2 == 0 ? 1 : -1);
            // The radius swings between 0.25 and 0.95 of s.r, and each tongue is phase-shifted by
            // its index.
            double rr = s.r * (0.6 + 0.35 * Math.sin(s.age * 0.05 + k));
            Vec3[] pts = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                pts[i] = around(o, a0 + i * 0.1, rr, 1.4 + 0.4 * Math.sin(i + s.age * 0.1));
            }
            band(c.fog, c, pts, SovereignFxKit.UP, 1.3F, 1.3F, p.body(), p.core(), 0.35F * fade, 0.35F * fade);
            Vec3[] top = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                // The rim ribbon rides 1.3 above each mist point, the same value that is passed to
                // the mist band.
                top[i] = pts[i].add(0, 1.3, 0);
            }
            FxGeometry.ribbon(c.add, c.cam, c.L, c.U, top, 0.2F, 0.2F, p.rim(), p.rim(), 0.45F * fade, 0.45F * fade);
        }
    }

    private static void crushwave(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Draws only during the "path" part.
        if (!"path".equals(s.part)) {
            return;
        }
        SovereignPalette.Pal p = s.pal;
        // Flight is floored at 1, so the divisions below never divide by zero or by a negative
        // number.
        float flight = Math.max(1, s.flight);
        float t = SovereignFxKit.clamp01(s.age / flight);
        // collapse begins once age passes flight and reaches 1 ten ticks later. For example,
        // flight=20 and age=25 give collapse 0.5, so fade is 0.5 and the wave height drops by 40%.
        float collapse = SovereignFxKit.clamp01((s.age - flight) / 10F);
        float fade = 1F - collapse;
        // Once the ten-tick collapse has finished, nothing is drawn.
        if (fade <= 0F) {
            return;
        }
        Vec3 dir = s.at.subtract(s.from);
        if (dir.lengthSqr() < 1e-2) {
            return;
        }
        Vec3 f = SovereignFxKit.flat(dir);
        // f comes from flat(dir), and sd = (-f.z, 0, f.x) is perpendicular to f in the horizontal
        // plane. sd serves as the wave's width axis.
        Vec3 sd = new Vec3(-f.z, 0, f.x);
        Vec3 front = s.from.lerp(s.at, t);
        float halfW = s.r;
        // The height rises to 4 over the first three ticks, and collapse then cuts it to as little
        // as 20% of that (0.8).
        float h = 4F * (1F - collapse * 0.8F) * SovereignFxKit.ease(s.age / 3F);
        int n = 12;
        Vec3[] base = new Vec3[n];
        Vec3[] crest = new Vec3[n];
        Vec3[] face = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // u runs from -1 to 1 across the width, in steps of 2/11 when n=12.
            double u = -1 + 2.0 * i / (n - 1);
            // sag = 0.6*(1-u²) pushes the middle of the front forward by 0.6 and leaves the two
            // ends in place, which bows the front.
            double sag = (1 - u * u) * 0.6;
            Vec3 q = front.add(sd.scale(u * halfW)).add(f.scale(sag));
            base[i] = q;
            // The crest sits 0.9 ahead at full height and the face 0.35 ahead at half height, so
            // the wave leans forward.
            crest[i] = q.add(f.scale(0.9)).add(0, h, 0);
            face[i] = q.add(f.scale(0.35)).add(0, h * 0.5, 0);
        }
        // Towering faces between base and crest.
        for (int i = 0; i < n - 1; i++) {
            // Each wall segment sits 1.2 behind a pair of adjacent base points and rises to 85% of
            // h, giving 11 segments for 12 points.
            Vec3 a = base[i].subtract(f.scale(1.2));
            Vec3 b = base[i + 1].subtract(f.scale(1.2));
            FxGeometry.wall(c.fog, c.cam, a, b, h * 0.85F, p.body(), p.core(), 0.75F * fade, 0.55F * fade);
        }
        band(c.add, c, face, SovereignFxKit.UP, h * 0.5F, h * 0.5F, p.core(), p.core(), 0.35F * fade, 0.35F * fade);
        // Foaming crest rolling forward.
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, crest, 0.9F, 0.9F, p.rim(), p.rim(), 0.85F * fade, 0.85F * fade);
        // The alpha of the hot crest never falls below hot(age).
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, crest, 0.35F, 0.35F, p.hot(), p.hot(),
                Math.max(hot(s.age), 0.7F * fade), Math.max(hot(s.age), 0.7F * fade));
        // Leading spray shards.
        for (int i = 0; i < 14; i++) {
            // Each shard takes values from its own rng keyed by seed and index. Its lateral
            // position u and its phase therefore stay fixed from frame to frame.
            java.util.Random r = SovereignFxKit.rng(s.seed, i);
            double u = r.nextDouble() * 2 - 1;
            // tt loops from 0 to 1 with a period of about 8.3 ticks (1/0.12), offset per shard by
            // its random phase.
            float tt = (s.age * 0.12F + r.nextFloat()) % 1F;
            // The height above the base is h + 1.2tt - 2.4tt², a parabola. It peaks 0.15 above the
            // crest at tt=0.25 and ends 1.2 below the crest at tt=1.
            Vec3 q = front.add(sd.scale(u * halfW)).add(f.scale(0.9 + tt * 1.5)).add(0, h + tt * 1.2 - tt * tt * 2.4, 0);
            FxGeometry.shard(c.add, c.cam, q, q.add(f.scale(0.5)).add(0, 0.3 - tt, 0), 0.18F, p.rim(), p.hot(), 0.8F * fade * (1F - tt));
        }
        // The ground trail stretches from the start to the current front, drawn with the fog
        // target.
        SovereignFxKit.groundBand(c.fog, c, SovereignFxKit.line(s.from, front, 6, 0.05), halfW * 0.8F, halfW,
                p.body(), p.body(), 0.10F * fade, 0.35F * fade);
    }

    private static void drownedgrip(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 8F);
        Vec3 o = s.at;
        // close eases in over six ticks and narrows the cone radius from 1.5 to 0.75.
        float close = SovereignFxKit.ease(s.age / 6F);
        float rr = 1.5F - 0.75F * close;
        // Two whirlpool cones closing around the snared one.
        for (int k = 0; k < 2; k++) {
            // The two spirals are half a turn apart, spin at 0.25 rad per tick, and tighten as
            // close grows.
            FxGeometry.spiralDir(c.add, c.cam, o.x, o.y, o.z, SovereignFxKit.UP, rr, 2.4F * (1F - 0F), 1.6F,
                    (float) (k * Math.PI + s.age * 0.25), 0.45F, k == 0 ? p.rim() : p.core(), 0.85F * fade, 24, 0.2F + close);
        }
        // Spectral hands rising from the water, grasping.
        Vec3 f = SovereignFxKit.flat(s.at.subtract(s.from));
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            // The hands stand 1.4 to either side of the target, across the direction from from to
            // at.
            Vec3 base = o.add(new Vec3(-f.z, 0, f.x).scale(1.4 * sgn));
            // Each hand leans 0.4 outward toward its own side and reaches 2.6*close in length, so
            // it grows as the grip closes.
            FxGeometry.tendrilDir(c.add, c.cam, c.L, c.U, base.x, base.y, base.z, new Vec3(-sgn * f.z * 0.4, 1, sgn * f.x * 0.4),
                    2.6F * close, 0.3F, s.age * 0.3F + sgn, 0.5F, p.core(), p.hot(), 0.8F * fade, 8);
        }
        for (int i = 0; i < 6; i++) {
            // Six bubbles are phased a sixth of a loop apart. They rise from 0.2 to 2.4 above the
            // target over a 20-tick loop (1/0.05), with alpha falling as they climb.
            float tt = (s.age * 0.05F + i / 6F) % 1F;
            Vec3 q = around(o, i * 1.3, 0.4 * rr, 0.2 + tt * 2.2);
            FxGeometry.puff(c.add, c.cam, c.L, c.U, q.x, q.y, q.z, 0.14F, p.hot(), p.rim(), 0.7F * fade * (1F - tt), 8);
        }
    }

    // =======================================================================
    //  GRASS
    // =======================================================================

    private static void grass(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Grass acts. seedvolley splits by part: "fall" draws the pod in flight and "hit" the
        // thorn burst at radius s.r, while any other part draws nothing.
        switch (s.act) {
            case "rootlash":
                rootlash(c, s);
                break;
            case "thorncage":
                thorncage(c, s);
                break;
            case "siphonbloom":
                siphonbloom(c, s);
                break;
            case "barkshell":
                barkshell(c, s);
                break;
            case "seedvolley":
                if ("fall".equals(s.part)) {
                    seedPod(c, s);
                } else if ("hit".equals(s.part)) {
                    thornBloom(c, s, s.r);
                }
                break;
            case "vinehaul":
                vinehaul(c, s);
                break;
            default:
        }
    }

    /** A jointed vine strand: ribboned, with recurved thorns along the run. */
    private static void vine(SovereignFxKit.Ctx c, SovereignPalette.Pal p, Vec3[] pts, float w, float alpha, long seed, boolean thorns) {
        // Two strands share the same points: an additive core-to-rim pass, and a fog pass 10%
        // wider at lower alpha.
        SovereignFxKit.strand(c.add, c, pts, w, w * 0.35F, p.core(), p.rim(), alpha, alpha * 0.8F);
        SovereignFxKit.strand(c.fog, c, pts, w * 1.1F, w * 0.4F, p.body(), p.body(), alpha * 0.6F, alpha * 0.4F);
        if (!thorns) {
            return;
        }
        // Thorns go on every other interior point (1, 3, 5, ...), so each thorn has a neighbour on
        // both sides to measure the local tangent from.
        for (int i = 1; i < pts.length - 1; i += 2) {
            Vec3 t = pts[i + 1].subtract(pts[i - 1]);
            Vec3 n = t.cross(SovereignFxKit.UP);
            // When the tangent is close to vertical, tangent × UP is near zero. That thorn is
            // skipped rather than normalising a zero vector.
            if (n.lengthSqr() < 1e-6) {
                continue;
            }
            // (i/2)%2 alternates the side: i=1 gives 0 (+1), i=3 gives 1 (-1) and i=5 gives 2
            // (+1), so the thorns zig-zag along the vine.
            n = n.normalize().scale((i / 2) % 2 == 0 ? 1 : -1);
            // Each thorn tip reaches 0.55 out sideways and 0.25 along the tangent, curved by a
            // small bend along the run.
            FxGeometry.fang(c.add, c.cam, pts[i], pts[i].add(n.scale(0.55)).add(t.normalize().scale(0.25)),
                    t.normalize().scale(0.1), 0.18F, p.rim(), alpha);
        }
    }

    private static void rootlash(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        // The half-angle in degrees comes from s.flight, with a floor of 20°. For example,
        // flight=45 fans seven vines at -45°, -30°, … 45° (a step of 90/6 = 15°).
        double half = Math.toRadians(Math.max(20, s.flight));
        // reach eases in over four ticks up to s.r.
        float reach = s.r * SovereignFxKit.ease(s.age / 4F);
        for (int k = 0; k < 7; k++) {
            double a = -half + 2 * half * k / 6.0;
            Vec3 d = SovereignFxKit.dirAt(s.yaw, a);
            Vec3 sd = new Vec3(-d.z, 0, d.x);
            Vec3[] pts = new Vec3[10];
            for (int i = 0; i < 10; i++) {
                double t = i / 9.0;
                // The whip amplitude scales with t, so the root stays put while the tip swings up
                // to 0.5 sideways. Adding k staggers the phase of each vine.
                double whip = Math.sin(t * Math.PI * 2 + s.age * 0.9 + k) * 0.5 * t;
                // Each vine sits 0.3 above the ground, with a 0.9 arch at its middle.
                pts[i] = s.at.add(d.scale(reach * t)).add(sd.scale(whip)).add(0, 0.3 + Math.sin(Math.PI * t) * 0.9, 0);
            }
            vine(c, p, pts, 0.45F, fade, s.seed + k, true);
        }
    }

    private static void thorncage(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float grow = SovereignFxKit.ease(s.age / 6F);
        // wither stays at 0 until 70% of life and then rises across the last 30%. For example,
        // life=40 and age=34 give (34-28)/12 = 0.5.
        float wither = SovereignFxKit.clamp01((s.age - s.life * 0.7F) / (s.life * 0.3F));
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 4F);
        // It stands then gives. Fangs rising, leaning at the end.
        int col = FxGeometry.lerpColor(p.core(), WITHERED, wither);
        int rim = FxGeometry.lerpColor(p.rim(), WITHERED, wither);
        Vec3 apex = s.at.add(0, 3.6, 0);
        for (int i = 0; i < 12; i++) {
            // Twelve fangs sit 30° apart. (seed % 30) * 0.01 rotates the ring by up to 0.29 rad
            // for each shot.
            double a = Math.PI * 2 * i / 12 + (s.seed % 30) * 0.01;
            // The bases ring the target at radius s.r, sunk 0.2 below it.
            Vec3 base = around(s.at, a, s.r, -0.2);
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 tipFull = apex.add(out.scale(0.35));
            // Tips grow from the base toward a point 0.35 out from the apex at height 3.6. As
            // wither rises they are pushed up to 1.6 outward and 2.2 down, so the cage sags open.
            Vec3 tip = base.lerp(tipFull, grow).add(out.scale(wither * 1.6)).add(0, -wither * 2.2, 0);
            Vec3 bend = out.scale(1.4).add(0, 0.8, 0);
            FxGeometry.fang(c.fog, c.cam, base, tip, bend, 0.75F, FxGeometry.lerpColor(p.body(), WITHERED, wither), 0.8F * fade);
            FxGeometry.fang(c.add, c.cam, base, tip, bend, 0.8F, col, 0.45F * fade);
            // Barbs along the spine.
            for (int k = 1; k <= 3; k++) {
                double t = k / 4.0;
                // Barbs sit at the quarter points of each spine and follow the same bend curve,
                // with the middle barb pushed out furthest (sin(π/2) = 1).
                Vec3 q = base.lerp(tip, t).add(bend.scale(Math.sin(Math.PI * t) * 0.9));
                FxGeometry.fang(c.add, c.cam, q, q.add(out.scale(0.5)).add(0, 0.25, 0), new Vec3(0, 0.1, 0), 0.16F, rim, 0.8F * fade);
            }
        }
        // The ground disc grows with grow, and its end alpha falls to zero as wither reaches 1.
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), SovereignFxKit.UP, s.r * grow, 20, p.hot(), p.core(),
                hot(s.age), 0.15F * fade * (1F - wither));
    }

    private static void siphonbloom(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Drawn only while the part is "hold".
        if (!"hold".equals(s.part)) {
            return;
        }
        SovereignPalette.Pal p = s.pal;
        Vec3 o = s.body();
        float fade = SovereignFxKit.env(s.age, s.life, 4F, 8F);
        float open = SovereignFxKit.ease(s.age / 10F);
        Vec3 f = SovereignFxKit.fwd(s.yaw);
        // The bloom center sits at 75% of body height, pulled back by 0.7*hw behind the facing
        // direction.
        Vec3 ctr = o.add(0, s.H * 0.75, 0).subtract(f.scale(s.hw * 0.7));
        // back points behind the body and upward; it is (-f + 0.8 up), normalised.
        Vec3 back = f.scale(-1).add(0, 0.8, 0).normalize();
        // Petals opening backward over the body.
        Vec3 u = back.cross(SovereignFxKit.UP).normalize();
        Vec3 v = back.cross(u).normalize();
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8 + s.age * 0.01;
            // Each petal direction is a unit circle point in the u-v plane scaled by open, plus
            // back scaled from 1.0 (while open is 0) down to 0.4. Petals therefore start folded
            // along back and spread as they open.
            Vec3 d = u.scale(Math.cos(a)).add(v.scale(Math.sin(a))).scale(open).add(back.scale(0.4 + 0.6 * (1 - open)));
            Vec3[] pts = {ctr, ctr.add(d.scale(1.0)), ctr.add(d.scale(2.0)).add(back.scale(0.4)),
                    ctr.add(d.scale(2.8)).add(back.scale(0.9))};
            Vec3 side = d.cross(back);
            // side is the petal's width axis. When d is parallel to back the cross product
            // vanishes, and u is used instead.
            side = side.lengthSqr() < 1e-6 ? u : side.normalize();
            band(c.add, c, pts, side, 0.25F, 0.05F, p.core(), p.rim(), 0.8F * fade, 0.5F * fade);
            // A wider inner layer covers only the first three petal points, in reversed colors.
            band(c.add, c, new Vec3[] {pts[0], pts[1], pts[2]}, side, 0.6F, 0.75F, p.rim(), p.core(),
                    0.35F * fade, 0.25F * fade);
        }
        FxGeometry.sphereBand(c.add, c.cam, ctr, SovereignFxKit.UP, 0.6F, -1.5F, 1.5F, 3, 12, p.hot(), p.rim(),
                0.9F * fade, 0.7F * fade);
        // Life-drain strands reaching foes.
        for (Player pl : playersNear(o, 11.0F + s.hw)) {
            // Strands start at 60% of each player's bounding-box height, at the position
            // interpolated with c.pt.
            Vec3 chest = pl.getPosition(c.pt).add(0, pl.getBbHeight() * 0.6, 0);
            Vec3[] pts = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                double t = i / 7.0;
                // Each strand arcs from the chest to the bloom center, with a 1.5 sine lift at its
                // midpoint.
                pts[i] = chest.lerp(ctr, t).add(0, Math.sin(Math.PI * t) * 1.5, 0);
            }
            // pulse swings between 0.2 and 1.0 with a period of about 12.6 ticks (2π/0.5). It
            // scales only the start alpha.
            float pulse = 0.6F + 0.4F * (float) Math.sin(s.age * 0.5);
            SovereignFxKit.strand(c.add, c, pts, 0.35F, 0.2F, p.core(), p.hot(), 0.5F * fade * pulse, 0.9F * fade);
        }
    }

    private static void barkshell(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Drawn only while the part is "hold".
        if (!"hold".equals(s.part)) {
            return;
        }
        SovereignPalette.Pal p = s.pal;
        Vec3 o = s.body();
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 10F);
        float g = SovereignFxKit.ease(s.age / 8F);
        // Rows of sharpening bark scales over the body.
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < 7; i++) {
                // Seven scales per row. The row offset of 0.33 slot staggers the rows like
                // shingles.
                double a = Math.PI * 2 * (i + row * 0.33) / 7;
                // The rows sit at 10%, 40% and 70% of H, 0.12 outside the body's half-width.
                Vec3 base = around(o, a, s.hw + 0.12, s.H * (0.1 + 0.3 * row));
                // Tips rise by 0.35*H*g and tilt 0.15 outward, so the scales lengthen as g eases
                // in over eight ticks.
                Vec3 tip = base.add(0, s.H * 0.35 * g, 0).add(Math.cos(a) * 0.15, 0, Math.sin(a) * 0.15);
                FxGeometry.shard(c.fog, c.cam, base, tip, 0.6F, p.body(), p.core(), 0.92F * fade);
                FxGeometry.segment(c.add, c.cam, c.L, c.U, base, tip, 0.07F, p.rim(), 0.6F * fade);
            }
        }
    }

    /** One seed pod in flight, with its trail. */
    private static void seedPod(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float t = SovereignFxKit.flightT(s);
        // Drawing stops once flight progress reaches 1.
        if (t >= 1f) {
            return;
        }
        // bowFor is given a target apex 5 above the higher of the two endpoints, and the resulting
        // bow shapes the arc.
        double bow = SovereignFxKit.bowFor(s.from, s.at, Math.max(s.from.y, s.at.y) + 5);
        Vec3 m = SovereignFxKit.arc(s.from, s.at, t, bow);
        // The pod turns with age*0.3 and takes s.seed as its boulder seed.
        FxGeometry.boulder(c.fog, c.cam, m, 0.4F, 0.55F, 0.4F, 0.15F, s.seed, s.age * 0.3, p.core(), p.body(), 0.95F);
        FxGeometry.sphereBand(c.add, c.cam, m, SovereignFxKit.UP, 0.6F, -1.5F, 1.5F, 3, 10, p.rim(), p.hot(), 0.3F, 0.4F);
        // The trail ribbon runs from width 0.5 and alpha 0.6 down to 0.05 and 0 along its points.
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, SovereignFxKit.trail(s.from, s.at, t, bow, 5, 0.2f), 0.5F, 0.05F, p.rim(), p.core(), 0.6F, 0F);
    }

    /** Thorn explosion on impact. */
    private static void thornBloom(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, float r) {
        SovereignPalette.Pal p = s.pal;
        float g = burst(s.age);
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 8F);
        // Nine fangs sit 40° apart, each jittered by up to 0.3 rad from its own per-index rng.
        for (int i = 0; i < 9; i++) {
            java.util.Random rr = SovereignFxKit.rng(s.seed, i);
            double a = Math.PI * 2 * i / 9 + rr.nextDouble() * 0.3;
            Vec3 base = around(s.at, a, 0.3, -0.1);
            // Tips reach radius r*g at a height of 0.8–2.0 times g, so all the fangs burst out
            // together as g grows.
            Vec3 tip = around(s.at, a, r * g, (0.8 + rr.nextDouble() * 1.2) * g);
            FxGeometry.fang(c.add, c.cam, base, tip, new Vec3(0, 0.6, 0), 0.4F, i % 3 == 0 ? p.rim() : p.core(), fade);
        }
        // A hot ground flash whose radius follows the fangs.
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), SovereignFxKit.UP, r * g, 14, p.hot(), p.core(),
                hot(s.age), 0.10F * fade);
    }

    private static void vinehaul(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        // With a king position, the vine starts hw in front of it at half height. Without one, it
        // starts 1 above from.
        Vec3 hand = s.king != null ? s.king.add(fwd(s.yaw).scale(s.hw)).add(0, s.H * 0.5, 0)
                : s.from.add(0, 1, 0);
        // reel eases in over eight ticks and carries the hook from from to at.
        float reel = SovereignFxKit.ease(s.age / 8F);
        Vec3 hook = s.from.lerp(s.at, reel).add(0, 1, 0);
        // When from and at are within 1 block of each other, the hook is pinned at the target.
        if (s.from.distanceToSqr(s.at) < 1) {
            hook = s.at.add(0, 1, 0);
        }
        Vec3[] pts = new Vec3[10];
        for (int i = 0; i < 10; i++) {
            double t = i / 9.0;
            // The vertical sag of 0.6*sin(πt) shrinks to zero as reel completes, straightening the
            // vine. A z wobble of 0.12 moves with age.
            pts[i] = hand.lerp(hook, t).add(0, Math.sin(Math.PI * t) * 0.6 * (1 - reel), Math.sin(t * 9 + s.age) * 0.12);
        }
        vine(c, p, pts, 0.45F, fade, s.seed, true);
        Vec3 d = hook.subtract(hand).normalize();
        // A barb at the hook points along the vine and 0.6 down.
        FxGeometry.fang(c.add, c.cam, hook, hook.add(d.scale(0.7)).add(0, -0.6, 0), new Vec3(0, 0.4, 0), 0.3F, p.rim(), fade);
    }

    // =======================================================================
    //  FLYING
    // =======================================================================

    private static void flying(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Flying acts. tempestcall splits by part: "fall" draws the twister and "hit" the
        // touchdown.
        switch (s.act) {
            case "divebomb":
                divebomb(c, s);
                break;
            case "cyclonecage":
                cyclonecage(c, s);
                break;
            case "tempestcall":
                if ("fall".equals(s.part)) {
                    twister(c, s);
                } else if ("hit".equals(s.part)) {
                    touchdown(c, s);
                }
                break;
            case "galewall":
                galewall(c, s);
                break;
            case "wingscythe":
                wingscythe(c, s);
                break;
            case "skyshriek":
                skyshriek(c, s);
                break;
            default:
        }
    }

    /** A single feather shard laid along a direction. */
    private static void feather(SovereignFxKit.Ctx c, SovereignPalette.Pal p, Vec3 at, Vec3 dir, float len, float alpha) {
        // A near-zero direction falls back to UP, so normalize never receives a zero vector. The
        // shard is len long and centered on at.
        Vec3 d = dir.lengthSqr() < 1e-6 ? SovereignFxKit.UP : dir.normalize();
        FxGeometry.shard(c.add, c.cam, at.subtract(d.scale(len * 0.5)), at.add(d.scale(len * 0.5)),
                0.12F, p.core(), p.rim(), alpha);
    }

    private static void divebomb(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // Progress works as in tidalrush, except that with no flight time it eases in over 3 ticks
        // instead of 4.
        float reveal = s.flight <= 0 ? SovereignFxKit.ease(s.age / 3F) : SovereignFxKit.clamp01(s.age / (float) s.flight);
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 8F);
        // The dive starts 6 above from, and its end slides toward 0.5 above at as reveal grows.
        Vec3 top = s.from.add(0, 6, 0);
        Vec3 end = top.lerp(s.at.add(0, 0.5, 0), reveal);
        Vec3[] pts = SovereignFxKit.line(top, end, 8, 0);
        // Both ribbons widen along the dive: from 0.2 to 1.4 for the outer one and from 0.08 to
        // 0.45 for the inner one.
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 0.2F, 1.4F, p.core(), p.rim(), 0.2F * fade, 0.8F * fade);
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 0.08F, 0.45F, p.rim(), p.hot(), 0.5F * fade, 1F * fade);
        // The flock behind the lead diver.
        Vec3 d = end.subtract(top);
        for (int i = 0; i < 7; i++) {
            java.util.Random r = SovereignFxKit.rng(s.seed, i);
            // Each bird sits at a fixed random fraction of the revealed path. The per-index rng
            // keeps its values steady from frame to frame.
            double t = r.nextDouble() * reveal;
            // Birds spread ±0.8 sideways on both horizontal axes and sink by 0.04 per tick of age.
            Vec3 q = top.lerp(end, t).add((r.nextDouble() - 0.5) * 1.6, -s.age * 0.04, (r.nextDouble() - 0.5) * 1.6);
            // Each feather follows the dive direction, with a random horizontal skew of up to
            // ±0.5.
            feather(c, p, q, d.add(r.nextDouble() - 0.5, 0, r.nextDouble() - 0.5), 0.9F, 0.7F * fade);
        }
    }

    private static void cyclonecage(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        Vec3 o = s.body();
        // lift eases in over eight ticks.
        float lift = SovereignFxKit.ease(s.age / 8F);
        // Four wind-lines spiraling up around the body.
        for (int k = 0; k < 4; k++) {
            // Four spirals sit 90° apart and turn backward at 0.35 rad per tick. As lift goes from
            // 0 to 1, the radius tightens to 70% of s.r and the height grows from 0.5 to 4.0.
            FxGeometry.spiral(c.add, c.cam, o.x, o.y + 0.2, o.z, s.r * (1F - 0.3F * lift), 3.5F * lift + 0.5F, 1.2F,
                    (float) (k * Math.PI / 2 - s.age * 0.35), 0.6F, k % 2 == 0 ? p.rim() : p.core(), 0.65F * fade, 30, 1.0F);
        }
    }

    private static void twister(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float t = SovereignFxKit.flightT(s);
        // Before impact, fade stays at 1. After impact it drops to zero over six ticks of
        // sinceImpact, and the early return then stops all drawing.
        float fade = t >= 1f ? 1f - SovereignFxKit.clamp01(SovereignFxKit.sinceImpact(s) / 6f) : 1f;
        if (fade <= 0f) {
            return;
        }
        // The funnel hangs from a point 14 above the target and grows downward from there.
        Vec3 top = s.at.add(0, 14, 0);
        // Descends then reveals downward.
        float len = 14F * SovereignFxKit.ease(t);
        if (len < 0.5F) {
            len = 0.5F;
        }
        for (int k = 0; k < 4; k++) {
            // Four downward spirals of radius 3.4 sit 90° apart and turn at 0.5 rad per tick.
            FxGeometry.spiralDir(c.add, c.cam, top.x, top.y, top.z, new Vec3(0, -1, 0), 3.4F, len, 3.2F,
                    (float) (k * Math.PI / 2 + s.age * 0.5), 0.55F, k % 2 == 0 ? p.rim() : p.core(), 0.7F * fade, 40, 1.0F);
        }
        Vec3 tip = top.add(0, -len, 0);
        FxGeometry.segment(c.add, c.cam, c.L, c.U, top, tip, 0.45F, p.hot(), 0.5F * fade);
        // Cloud ring circling the top.
        Vec3[] cloud = new Vec3[13];
        for (int i = 0; i < 13; i++) {
            cloud[i] = around(top, Math.PI * 2 * i / 12 + s.age * 0.05, 3.2, 0.3 * Math.sin(i * 1.7));
        }
        band(c.fog, c, cloud, SovereignFxKit.UP, 0.9F, 0.9F, p.body(), p.body(), 0.6F * fade, 0.6F * fade);
    }

    private static void touchdown(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 8F);
        float g = burst(s.age);
        // Feather debris flung outward, then three stacked sweeps.
        for (int i = 0; i < 12; i++) {
            // Twelve feathers sit 30° apart and spin at 0.2 rad per tick, while their radius eases
            // out to s.r over eight ticks.
            double a = Math.PI * 2 * i / 12 + s.age * 0.2;
            // The height is 0.6 plus a 1.2 arch that peaks at age 6, where the sine argument is
            // π/2.
            Vec3 q = around(s.at, a, s.r * SovereignFxKit.ease(s.age / 8F), 0.6 + 1.2 * Math.sin(Math.PI * SovereignFxKit.clamp01(s.age / 12F)));
            // The direction (-sin a, 0.3, cos a) is tangent to the circle with a slight lift, so
            // the feathers look swept around.
            feather(c, p, q, new Vec3(-Math.sin(a), 0.3, Math.cos(a)), 1.1F, fade);
        }
        for (int k = 0; k < 3; k++) {
            // Three sweeps of 100° each, spaced 120° apart, are stacked at heights 0.4, 0.8 and
            // 1.2, and their radius grows with g.
            double a0 = k * Math.PI * 2 / 3 + s.age * 0.15;
            SovereignFxKit.sweep(c.add, c, s.at.add(0, 0.4 + k * 0.4, 0), 0F, a0, a0 + Math.toRadians(100),
                    s.r * g, 0.9F, p.rim(), 0.6F * fade);
        }
        // A hot column rises to 4*g, tapering from radius 1 to 0.2.
        FxGeometry.cylinder(c.add, c.cam, s.at, s.at.add(0, 4F * g, 0), 1F, 0.2F, 10, p.hot(), p.rim(), hot(s.age), 0F);
    }

    private static void galewall(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Drawn only while the part is "hold".
        if (!"hold".equals(s.part)) {
            return;
        }
        SovereignPalette.Pal p = s.pal;
        Vec3 o = s.body();
        float fade = SovereignFxKit.env(s.age, s.life, 4F, 8F);
        float h = s.H;
        for (int k = 0; k < 6; k++) {
            // Six wall pieces sit 60° apart and turn at 0.22 rad per tick. Each spans 7*0.09 =
            // 0.63 rad, which leaves gaps between them.
            double a0 = k * Math.PI / 3 + s.age * 0.22;
            // A wall segment with three wind-lines across it.
            Vec3[] pts = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                pts[i] = around(o, a0 + i * 0.09, s.r, h * 0.5);
            }
            // The band is centered at half height, with half-height extents above and below.
            band(c.add, c, pts, SovereignFxKit.UP, h * 0.5F, h * 0.5F, p.core(), p.rim(), 0.08F * fade, 0.3F * fade);
            for (int j = 0; j < 3; j++) {
                Vec3[] st = new Vec3[8];
                for (int i = 0; i < 8; i++) {
                    // Wind-lines sit at 20%, 50% and 80% of H, 0.05 outside the wall.
                    st[i] = around(o, a0 + i * 0.09, s.r + 0.05, h * (0.2 + 0.3 * j));
                }
                FxGeometry.ribbon(c.add, c.cam, c.L, c.U, st, 0.12F, 0.02F, p.rim(), p.hot(), 0.7F * fade, 0.1F);
            }
        }
    }

    private static void wingscythe(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // The half-angle in degrees comes from s.flight, with a floor of 20°.
        double half = Math.toRadians(Math.max(20, s.flight));
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 5F);
        // Two crossing sweeps, the second one delayed.
        for (int k = 0; k < 2; k++) {
            // lk is this sweep's own age; the second sweep starts four ticks after the first and
            // is skipped until then.
            float lk = s.age - k * 4F;
            if (lk < 0) {
                continue;
            }
            float sw = SovereignFxKit.ease(lk / 4F);
            // a holds at fade until lk=4, then falls to zero over seven ticks, so each sweep is
            // gone by lk=11.
            float a = (1F - SovereignFxKit.clamp01((lk - 4F) / 7F)) * fade;
            // The first sweep runs at 0.45*r and the second at 0.85*r.
            float rr = s.r * (k == 0 ? 0.45F : 0.85F);
            Vec3 o = s.at.add(0, 1.2, 0);
            // The first sweep grows from -half toward +half, and the second from +half toward
            // -half, so they cross. For example, half=30° and sw=0.5 give -30°..0° for k=0 and
            // 0°..30° for k=1.
            double from = k == 0 ? -half : half - 2 * half * sw;
            double to = k == 0 ? -half + 2 * half * sw : half;
            SovereignFxKit.sweep(c.add, c, o, s.yaw, from, to, rr, 2.6F, p.core(), 0.55F * a);
            // A thin hot edge runs 1.0 further out, with alpha never below hot(lk).
            SovereignFxKit.sweep(c.add, c, o, s.yaw, from, to, rr + 1.0F, 0.5F, p.hot(), Math.max(hot(lk), 0.5F * a));
            for (int i = 0; i < 8; i++) {
                // Eight feathers sit at the slot centers of the current arc, 0.8 inside its
                // radius.
                double ang = from + (to - from) * (i + 0.5) / 8;
                Vec3 d = SovereignFxKit.dirAt(s.yaw, ang);
                Vec3 q = o.add(d.scale(rr - 0.8));
                feather(c, p, q, d.add(0, 0.2, 0), 1.3F, 0.7F * a);
            }
        }
    }

    private static void skyshriek(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        float g = burst(s.age);
        Vec3 o = s.body();
        // Column rising from the body.
        FxGeometry.cylinder(c.add, c.cam, o, o.add(0, s.H * 2.5 * g, 0), s.hw + 0.5F, s.hw * 0.4F, 16, p.rim(), p.core(),
                0.25F * fade, 0F);
        // The inner hot column rises to 2.2*H*g, and its start alpha is at least hot(age).
        FxGeometry.cylinder(c.add, c.cam, o, o.add(0, s.H * 2.2 * g, 0), 0.5F, 0.2F, 10, p.hot(), p.rim(),
                Math.max(hot(s.age), 0.3F * fade), 0F);
        // Wind ribbons sheared outward from the body.
        for (int i = 0; i < 8; i++) {
            // Eight ribbons sit 45° apart, shifted by a per-shot offset of seed % 4 radians.
            double a = Math.PI * 2 * i / 8 + (s.seed % 4);
            Vec3[] pts = new Vec3[7];
            for (int j = 0; j < 7; j++) {
                // The ribbon length eases in over eight ticks. Each point turns 0.6*t rad further
                // around, so the ribbons curl.
                double t = (j / 6.0) * SovereignFxKit.ease(s.age / 8F);
                // The radius runs from hw to s.r, and the height from 0.4*H upward by 1.2*H*t².
                pts[j] = around(o, a + t * 0.6, s.hw + t * (s.r - s.hw), s.H * 0.4 + t * t * s.H * 1.2);
            }
            FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 0.6F, 0.05F, p.rim(), p.hot(), 0.6F * fade, 0.1F * fade);
        }
    }

    // =======================================================================
    //  DRAGON
    // =======================================================================

    private static void dragon(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Dragon acts. For the wyrmbreath cone, s.r is used as the range and s.flight as the
        // half-angle in degrees.
        switch (s.act) {
            case "wyrmbreath":
                if ("cone".equals(s.part)) {
                    wyrmbreath(c, s, s.r, s.flight);
                } else if ("pulse".equals(s.part)) {
                    breathPulse(c, s);
                }
                break;
            case "skyfall":
                if ("fall".equals(s.part)) {
                    wyrmMeteor(c, s);
                } else if ("hit".equals(s.part)) {
                    wyrmCrater(c, s);
                }
                break;
            case "tailquake":
                tailquake(c, s, s.r);
                break;
            case "dragonsnatch":
                dragonsnatch(c, s);
                break;
            case "ancientscale":
                ancientscale(c, s);
                break;
            case "doomroar":
                doomroar(c, s);
                break;
            default:
        }
    }

    /** Point just in front of the head where breath starts. */
    static Vec3 mouth(SovereignFxKit.Shot s) {
        // The point lies hw+0.3 ahead of the body along yaw, at 78% of its height.
        return s.body().add(fwd(s.yaw).scale(s.hw + 0.3)).add(0, s.H * 0.78, 0);
    }

    /** Cone of breath from the mouth out to the given range. */
    static void wyrmbreath(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, float range, int halfDeg) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 2F, 6F);
        // g eases in over five ticks and drives both the length and the end radius of the cone.
        float g = SovereignFxKit.ease(s.age / 5F);
        // A half-angle that is not positive falls back to 40°.
        double half = Math.toRadians(halfDeg <= 0 ? 40 : halfDeg);
        Vec3 m = mouth(s);
        // The cone's end is measured from the body, range*g along yaw and 0.6 up, not from the
        // mouth.
        Vec3 end = s.body().add(fwd(s.yaw).scale(range * g)).add(0, 0.6, 0);
        Vec3 axis = end.subtract(m);
        // The end radius is range*g*tan(half), with half capped at 40°. For example, range 10, g 1
        // and 30° give about 5.77, while 60° is held to 10*tan(40°), about 8.39.
        float R = (float) (range * g * Math.tan(Math.min(half, Math.toRadians(40))));
        // Three nested cones, hottest innermost.
        float[] fr = {0.35F, 0.7F, 1.0F};
        int[] col = {p.hot(), p.core(), p.core()};
        for (int k = 0; k < 3; k++) {
            // Every cone starts at radius 0.15 at the mouth. Alpha falls outward: 0.5, 0.38 and
            // 0.26 times fade.
            FxGeometry.cylinder(c.add, c.cam, m, end, 0.15F, R * fr[k], 16, col[k], p.rim(), (0.5F - 0.12F * k) * fade, 0.05F * fade);
            // Spirals rolling along each cone.
            for (int j = 0; j < 3; j++) {
                // Spirals are anchored at the cone's end and point back toward the mouth over the
                // full axis length. There are three per cone, 120° apart, with inner cones
                // spinning faster (0.6, 0.45 and 0.3 rad per tick).
                FxGeometry.spiralDir(c.add, c.cam, end.x, end.y, end.z, axis.scale(-1), R * fr[k],
                        (float) axis.length(), 2.5F, (float) (j * Math.PI * 2 / 3 + s.age * (0.6 - 0.15 * k)),
                        0.45F + 0.15F * k, col[k], 0.7F * fade, 30, 1.0F);
            }
        }
        // The fog shell is 5% wider than the outer cone, and its alpha is passed through
        // clearInside together with the cone's endpoints and radius.
        FxGeometry.cylinder(c.fog, c.cam, m, end, 0.30F, R * 1.05F, 16, p.body(), p.body(),
                SovereignFxKit.clearInside(c, m, end, R * 1.05F, 0.30F * fade), 0F);
        // Flame tongues tumbling through the cone.
        for (int i = 0; i < 8; i++) {
            // Eight tongues sit at slot centers along the cone. Each is pushed out to 90% of the
            // local radius R*t, and the angle steps 2.4 rad per tongue.
            double t = (i + 0.5) / 8;
            Vec3 q = m.lerp(end, t);
            double a = i * 2.4 + s.age * 0.5;
            Vec3 off = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(R * t * 0.9);
            Vec3 b = q.add(off);
            // Near the mouth, off can be almost zero, so UP is used as the tongue's direction
            // instead.
            FxGeometry.flameTongueDir(c.add, c.cam, c.L, c.U, b.x, b.y, b.z, off.lengthSqr() < 1e-6 ? SovereignFxKit.UP : off,
                    0.9F, 0.3F, p.rim(), p.hot(), 0.8F * fade, s.age + i);
        }
    }

    /** Short bright pulse from the mouth. */
    private static void breathPulse(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // a falls from 1 to 0 over eight ticks. Nothing is drawn after that, or when the shot has
        // no king position.
        float a = 1F - SovereignFxKit.clamp01(s.age / 8F);
        if (a <= 0 || s.king == null) {
            return;
        }
        // A shot is built through as() with the same act, part and r, and yaw is copied onto it
        // before the mouth is computed from it.
        SovereignFxKit.Shot live = SovereignFxKit.as(s, s.act, s.part, s.r);
        live.yaw = s.yaw;
        Vec3 m = mouth(live);
        // The pulse reaches to the range registered for dragon wyrmbreath through spec, not to
        // s.r.
        Vec3 end = s.body().add(fwd(s.yaw).scale(SovereignFx.spec("dragon", "wyrmbreath").r())).add(0, 0.6, 0);
        FxGeometry.cylinder(c.add, c.cam, m, end, 0.5F, 1.4F, 12, p.hot(), p.rim(), a, 0.1F * a);
    }

    private static void wyrmMeteor(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float t = SovereignFxKit.flightT(s);
        // Drawing stops once flight progress reaches 1.
        if (t >= 1f) {
            return;
        }
        // bowFor is given a target apex 10 above the landing point.
        double bow = SovereignFxKit.bowFor(s.from, s.at, s.at.y + 10);
        Vec3 m = SovereignFxKit.arc(s.from, s.at, t, bow);
        // A bright inner ball of radius 0.7, with a faint wider shell of 1.1 around it.
        FxGeometry.sphereBand(c.add, c.cam, m, SovereignFxKit.UP, 0.7F, -1.5F, 1.5F, 4, 12, p.core(), p.hot(), 0.9F, 0.9F);
        FxGeometry.sphereBand(c.add, c.cam, m, SovereignFxKit.UP, 1.1F, -1.5F, 1.5F, 3, 12, p.core(), p.core(), 0.3F, 0.3F);
        // Ember flow trailing behind.
        Vec3[] tr = SovereignFxKit.trail(s.from, s.at, t, bow, 6, 0.3F);
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, tr, 1.0F, 0.1F, p.core(), p.body(), 0.8F, 0F);
        // back is the direction of the first trail segment. Its cross product with UP gives the
        // side offset of 0.35 for the two ember ribbons, one on each side.
        Vec3 back = tr[1].subtract(tr[0]);
        for (int k = -1; k <= 1; k += 2) {
            Vec3 off = back.cross(SovereignFxKit.UP);
            off = off.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : off.normalize().scale(0.35 * k);
            Vec3[] ember = new Vec3[tr.length];
            for (int i = 0; i < tr.length; i++) {
                // The side offset grows by 30% per point along the trail array, so the embers fan
                // wider from the first point to the last.
                ember[i] = tr[i].add(off.scale(1 + i * 0.3));
            }
            FxGeometry.ribbon(c.add, c.cam, c.L, c.U, ember, 0.5F, 0.05F, p.rim(), p.hot(), 0.9F, 0F);
        }
    }

    private static void wyrmCrater(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float g = burst(s.age);
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 8F);
        // The hot disc grows with g, while the fog disc below it sits at full radius from the
        // start.
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), SovereignFxKit.UP, s.r * g, 18, p.hot(), p.core(),
                hot(s.age), 0.4F * fade);
        FxGeometry.disc(c.fog, c.cam, s.at.add(0, 0.03, 0), SovereignFxKit.UP, s.r, 18, p.body(), p.body(), 0.6F * fade, 0.2F * fade);
        // The fireball bursting up.
        FxGeometry.sphereBand(c.add, c.cam, s.at, SovereignFxKit.UP, s.r * 0.8F * g, 0F, 1.5F, 3, 14, p.core(), p.core(),
                0.4F * fade * (1F - g * 0.5F), 0F);
        // Ten shards are thrown out to 1.1*r, with progress age/12.
        SovereignFxKit.shardBurst(c.add, c, s.at, 10, s.r * 1.1F, 0.6F, 0.4F, p.core(), p.rim(), fade, s.seed, s.age / 12F, 1.4F);
    }

    static void tailquake(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, float r) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        float sw = SovereignFxKit.ease(s.age / 5F);
        // The span constant on the next line is exactly twice start. As sw eases from 0 to 1 over
        // five ticks, end therefore moves from start to -start, a swing symmetric about yaw.
        double start = 2.670353755551324;
        double end = start - 5.340707511102648 * sw;
        // The sweep is raised 0.4 above the body. The rim pass runs 0.8 outside the main sweep,
        // with alpha at least hot(age).
        Vec3 o = s.body().add(0, 0.4, 0);
        SovereignFxKit.sweep(c.add, c, o, s.yaw, end, start, r * 0.85F, 2.0F, p.core(), 0.85F * fade);
        SovereignFxKit.sweep(c.add, c, o, s.yaw, end, start, r * 0.85F + 0.8F, 0.45F, p.rim(), Math.max(hot(s.age), 0.5F * fade));
        // Dust drawn in behind.
        Vec3[] wake = SovereignFxKit.arcPts(s.body(), s.yaw, end, start, r * 0.8, 16, 0.3);
        band(c.fog, c, wake, SovereignFxKit.UP, 0.6F, 0.6F, p.body(), p.body(), 0.55F * fade, 0.1F * fade);
        // Shards thrown along the sweep.
        for (int i = 0; i < 8; i++) {
            // Eight shards step evenly from end toward start; i=8 is never reached, so the start
            // angle itself gets no shard.
            double a = end + (start - end) * i / 8;
            // Each shard sits at 0.8*r and bobs 0.8 up and down, out of phase by index.
            Vec3 q = s.body().add(SovereignFxKit.dirAt(s.yaw, a).scale(r * 0.8)).add(0, 0.5 + 0.8 * Math.sin(s.age * 0.3 + i), 0);
            FxGeometry.shard(c.add, c.cam, q, q.add(SovereignFxKit.dirAt(s.yaw, a).scale(0.6)).add(0, 0.2, 0), 0.3F, p.core(), p.rim(), 0.8F * fade);
        }
    }

    private static void dragonsnatch(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // Progress works as in divebomb: 3 ticks of easing with no flight time, otherwise
        // age/flight.
        float reveal = s.flight <= 0 ? SovereignFxKit.ease(s.age / 3F) : SovereignFxKit.clamp01(s.age / (float) s.flight);
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 8F);
        Vec3 dir = s.at.subtract(s.from);
        // Returns early when from and at are under 0.1 blocks apart.
        if (dir.lengthSqr() < 1e-2) {
            return;
        }
        Vec3 f = SovereignFxKit.flat(dir);
        Vec3 sd = new Vec3(-f.z, 0, f.x);
        // Phantom maw line, then bite.
        Vec3 end = s.from.lerp(s.at, reveal);
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, SovereignFxKit.line(s.from, end, 6, 1.2), 0.3F, 1.2F, p.core(), p.rim(), 0.2F * fade, 0.7F * fade);
        // bonus widens the jaw and thickens the fangs by 30%.
        float close = s.bonus ? 1.3F : 1.0F;
        // shut stays at 0 until reveal completes, then eases in over four ticks counted from the
        // flight time (floored at 0).
        float shut = reveal >= 1f ? SovereignFxKit.ease((s.age - Math.max(0, s.flight)) / 4F) : 0F;
        Vec3 jaw = s.at.add(f.scale(0.4));
        for (int row = 0; row < 2; row++) {
            // gap is 1.6 when open and 0.3 when fully shut. It is positive for the upper row and
            // negative for the lower.
            double gap = (1.6 - 1.3 * shut) * (row == 0 ? 1 : -1);
            for (int i = 0; i < 5; i++) {
                double u = -1 + 2 * i / 4.0;
                // Five teeth per row span u from -1 to 1, spread 1.3*close to each side and swept
                // back by 0.5*|u|, so the jaw curves.
                Vec3 base = jaw.add(sd.scale(u * 1.3 * close)).add(f.scale(-Math.abs(u) * 0.5)).add(0, 1.2 + gap, 0);
                // Each tip drops by 90% of gap toward the other row, so the rows nearly meet once
                // shut.
                Vec3 tip = base.add(0, -gap * 0.9, 0).add(f.scale(0.2));
                FxGeometry.fang(c.add, c.cam, base, tip, f.scale(0.3), 0.4F * close, row == 0 ? p.hot() : p.rim(), fade);
            }
        }
    }

    private static void ancientscale(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Drawn only while the part is "hold".
        if (!"hold".equals(s.part)) {
            return;
        }
        SovereignPalette.Pal p = s.pal;
        Vec3 o = s.body();
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 10F);
        // Rippling rows of scales around the body.
        for (int row = 0; row < 5; row++) {
            for (int i = 0; i < 8; i++) {
                // Eight scales per row, with each row offset by half a slot.
                double a = Math.PI * 2 * (i + row * 0.5) / 8;
                // ripple moves each row 0.10 in and out. Each row reaches a given phase three
                // ticks after the row below it (0.9/0.3), so the ripple climbs the body.
                double ripple = Math.sin(s.age * 0.30 - row * 0.9) * 0.10;
                // Five rows from 10% to 82% of H, 0.12 outside the body's half-width.
                Vec3 base = around(o, a, s.hw + 0.12 + ripple, s.H * (0.1 + 0.18 * row));
                // The scales hang downward: the base is raised 0.3, and the tip lies 0.5 below the
                // base and 0.25 outward.
                Vec3 tip = base.add(0, -0.5, 0).add(Math.cos(a) * 0.25, 0, Math.sin(a) * 0.25);
                FxGeometry.shard(c.add, c.cam, base.add(0, 0.3, 0), tip, 0.45F, p.core(), p.core(), 0.6F * fade);
                FxGeometry.segment(c.add, c.cam, c.L, c.U, base.add(0, 0.3, 0), tip, 0.06F, p.rim(), 0.8F * fade);
            }
        }
    }

    private static void doomroar(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        float g = SovereignFxKit.ease(s.age / 6F);
        Vec3 m = mouth(s);
        // The length eases in over six ticks up to s.r, capped at 9.
        float len = Math.min(s.r, 9F) * g;
        Vec3 b = m.add(fwd(s.yaw).scale(len)).add(0, -0.8 * g, 0); // the maw opening downward
        // Both the fog and additive cones widen to about half their length at the far end.
        FxGeometry.cylinder(c.fog, c.cam, m, b, 0.4F, len * 0.5F, 16, p.body(), p.body(), 0.45F * fade, 0F);
        FxGeometry.cylinder(c.add, c.cam, m, b, 0.5F, len * 0.52F, 16, p.core(), p.core(), 0.4F * fade, 0F);
        // A hot beam covers the first 80% of the roar, with alpha at least hot(age).
        FxGeometry.segment(c.add, c.cam, c.L, c.U, m, m.lerp(b, 0.8), 0.4F, p.hot(), Math.max(hot(s.age), 0.4F * fade));
        // Shard burst around the body.
        SovereignFxKit.shardBurst(c.add, c, s.body().add(0, 1.0, 0), 14, s.r, 0.6F, 0.2F, p.rim(), p.hot(), fade, s.seed, s.age / s.life, 0.6F);
    }

    // =======================================================================
    //  BUG
    // =======================================================================

    private static void bug(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Bug acts. An unknown act draws nothing.
        switch (s.act) {
            case "broodcall":
                broodcall(c, s);
                break;
            case "acidspray":
                acidspray(c, s);
                break;
            case "cocoonsnare":
                cocoonsnare(c, s);
                break;
            case "chitinshell":
                chitinshell(c, s);
                break;
            case "swarmfeast":
                swarmfeast(c, s);
                break;
            case "skitterlunge":
                skitterlunge(c, s);
                break;
            default:
        }
    }

    static void broodcall(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        float g = SovereignFxKit.ease(s.age / 5F);
        Vec3 o = s.body();
        // The anchor on the back lies half of hw behind the center, at 70% of H.
        Vec3 back = o.subtract(fwd(s.yaw).scale(s.hw * 0.5)).add(0, s.H * 0.7, 0);
        // Six stalks fanning up from the back.
        for (int i = 0; i < 6; i++) {
            // Six stalks fan 0.35 rad apart around yaw+π, centered between i=2 and i=3
            // ((i-2.5)*0.35 runs from -0.875 to 0.875).
            double a = s.yaw + Math.PI + (i - 2.5) * 0.35;
            // The tips reach 1.6*g out horizontally and 2.2*g up.
            Vec3 tip = back.add(Math.cos(a + Math.PI / 2) * 1.6 * g, 2.2 * g, Math.sin(a + Math.PI / 2) * 1.6 * g);
            FxGeometry.fang(c.add, c.cam, back, tip, new Vec3(0, 0.4, 0), 0.4F, i % 2 == 0 ? p.rim() : p.core(), fade);
            FxGeometry.fang(c.fog, c.cam, back, tip, new Vec3(0, 0.4, 0), 0.36F, p.body(), 0.7F * fade);
        }
        // Strands draping from above the head down to the ground.
        Vec3 crown = o.add(0, s.H + 1.2, 0);
        for (int i = 0; i < 8; i++) {
            // Eight feet sit 45° apart on the ground, hw+3 from the center.
            Vec3 foot = around(o, Math.PI * 2 * i / 8, s.hw + 3.0, 0);
            Vec3[] pts = new Vec3[7];
            for (int j = 0; j < 7; j++) {
                double t = j / 6.0;
                pts[j] = crown.lerp(foot, t).add(0, Math.sin(Math.PI * t) * 0.9 * g, 0);
            }
            // The strand alpha is also scaled by g, so the strands fade in as they drape.
            SovereignFxKit.strand(c.add, c, pts, 0.12F, 0.06F, p.hot(), p.rim(), 0.7F * fade * g, 0.3F * fade * g);
        }
    }

    private static void acidspray(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // The half-angle in degrees comes from s.flight, with a floor of 15°.
        double half = Math.toRadians(Math.max(15, s.flight));
        // The gland point is hw ahead of the body, at 55% of H.
        Vec3 m = s.body().add(fwd(s.yaw).scale(s.hw)).add(0, s.H * 0.55, 0);
        // Glands arcing acid bursts over the cone.
        for (int i = 0; i < 10; i++) {
            java.util.Random r = SovereignFxKit.rng(s.seed, i);
            // Bursts launch 0.8 ticks apart, so burst 9 starts at age 7.2. Each one waits for its
            // start and takes seven ticks to land.
            float start = i * 0.8F;
            float tt = SovereignFxKit.clamp01((s.age - start) / 7F);
            if (s.age < start) {
                continue;
            }
            double a = (r.nextDouble() * 2 - 1) * half;
            // The landing spot lies at a random angle within ±half of yaw, 35%–95% of s.r out from
            // at. The per-index rng keeps it fixed across frames.
            Vec3 land = s.at.add(SovereignFxKit.dirAt(s.yaw, a).scale(s.r * (0.35 + 0.6 * r.nextDouble()))).add(0, 0.1, 0);
            if (tt < 1f) {
                Vec3 q = SovereignFxKit.arc(m, land, tt, 2.0);
                FxGeometry.boulder(c.fog, c.cam, q, 0.28F, 0.24F, 0.28F, 0.2F, s.seed + i, s.age * 0.4, p.core(), p.body(), 0.7F);
                FxGeometry.sphereBand(c.add, c.cam, q, SovereignFxKit.UP, 0.34F, -1.5F, 1.5F, 2, 8, p.rim(), p.hot(), 0.5F, 0.5F);
            } else {
                // Pool that smokes then clears.
                float la = s.age - start - 7F;
                float a2 = 1F - SovereignFxKit.clamp01(la / 8F);
                // The pool radius eases from 0.2 up to 1.1 over three ticks.
                FxGeometry.disc(c.add, c.cam, land, SovereignFxKit.UP, 0.9F * SovereignFxKit.ease(la / 3F) + 0.2F, 10,
                        p.hot(), p.core(), 0.7F * a2, 0.1F * a2);
                for (int k = 0; k < 3; k++) {
                    Vec3 b = around(land, k * 2.1 + i, 0.35, 0);
                    // The smoke wisps grow from 0.4 to 0.9 tall while the pool fades.
                    FxGeometry.segment(c.add, c.cam, c.L, c.U, b, b.add(0, 0.4 + 0.5 * la / 8F, 0), 0.06F, p.rim(), 0.6F * a2);
                }
            }
        }
    }

    private static void cocoonsnare(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float shoot = SovereignFxKit.ease(s.age / 4F);
        // tear is 0 until 75% of life and rises to 1 at the end, and fade is its complement. For
        // example, life=40 and age=35 give tear 0.5.
        float tear = SovereignFxKit.clamp01((s.age - s.life * 0.75F) / (s.life * 0.25F));
        float fade = 1F - tear;
        // Strands snapping out, then the cocoon assembling.
        Vec3 src = s.king != null ? s.king.add(0, s.H * 0.8, 0) : s.at.add(0, 6, 0);
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * 2 * i / 16;
            // Sixteen targets sit 22.5° apart at heights 0.4, 1.0, 1.6 and 2.2, repeating every
            // four. Their radius shrinks to 70% of s.r as shoot completes.
            Vec3 tgt = around(s.at, a, s.r * (1F - 0.3F * shoot), 0.4 + (i % 4) * 0.6);
            Vec3 end = src.lerp(tgt, shoot);
            Vec3[] pts = new Vec3[6];
            for (int j = 0; j < 6; j++) {
                double t = j / 5.0;
                // A 0.8 arch lifts the middle of each strand, while tear drags points down by up
                // to 1.5 toward the far end, so the strands droop as the snare fails.
                pts[j] = src.lerp(end, t).add(0, Math.sin(Math.PI * t) * 0.8 - tear * 1.5 * t, 0);
            }
            // Width, color and alpha are given per point, six of each to match pts. The two end
            // points are thinner and use the rim color.
            FxGeometry.softStrand(c.add, c.cam, c.L, c.U, pts, new float[] {0.08F, 0.10F, 0.12F, 0.12F, 0.10F, 0.08F},
                    new int[] {p.rim(), p.hot(), p.hot(), p.hot(), p.hot(), p.rim()},
                    new float[] {0.5F * fade, 0.9F * fade, 0.9F * fade, 0.9F * fade, 0.9F * fade, 0.7F * fade});
        }
        // The cocoon wrap starts only after three ticks.
        if (s.age > 3F) {
            // tight eases from 1 down to 0.65 over eight ticks, closing the wrap.
            float tight = 1F - 0.35F * SovereignFxKit.ease((s.age - 3F) / 8F);
            for (int k = 0; k < 4; k++) {
                // Four spirals sit 90° apart, and the last argument eases from 0 over five ticks
                // from the wrap's start.
                FxGeometry.spiralDir(c.add, c.cam, s.at.x, s.at.y, s.at.z, SovereignFxKit.UP, s.r * tight, 3.0F, 3.0F,
                        (float) (k * Math.PI / 2 + s.age * 0.08), 0.35F, k % 2 == 0 ? p.hot() : p.rim(), 0.75F * fade, 40, SovereignFxKit.ease((s.age - 3F) / 5F));
            }
            // Both alphas of the fog shell pass through clearInside with the shell's center and
            // radius.
            FxGeometry.sphereBand(c.fog, c.cam, s.at, SovereignFxKit.UP, s.r * tight, 0F, 1.3F, 4, 18, p.body(), p.core(),
                    SovereignFxKit.clearInside(c, s.at, s.r * tight, 0.25F * fade), SovereignFxKit.clearInside(c, s.at, s.r * tight, 0.10F * fade));
        }
    }

    private static void chitinshell(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Drawn only while the part is "hold".
        if (!"hold".equals(s.part)) {
            return;
        }
        SovereignPalette.Pal p = s.pal;
        Vec3 o = s.body();
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 10F);
        // close eases in over six ticks.
        float close = SovereignFxKit.ease(s.age / 6F);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            Vec3 base = around(o, a, s.hw + 0.25, 0.1);
            // Each tip is twisted 0.3 rad ahead of its base. As close goes from 0 to 1, it pulls
            // in to 40% of the base radius and rises from 0.4*H to H, so the plates curl over the
            // body.
            Vec3 tip = around(o, a + 0.3, (s.hw + 0.25) * (1 - 0.6 * close), s.H * (0.4 + 0.6 * close));
            // The bend points outward and slightly up, scaled to 0.8.
            Vec3 bend = new Vec3(Math.cos(a), 0.2, Math.sin(a)).scale(0.8);
            FxGeometry.fang(c.fog, c.cam, base, tip, bend, 1.0F, p.body(), 0.85F * fade);
            FxGeometry.fang(c.add, c.cam, base, tip, bend, 1.05F, p.core(), 0.25F * fade);
            FxGeometry.segment(c.add, c.cam, c.L, c.U, base.add(bend.scale(0.3)), tip, 0.08F, p.hot(), 0.6F * fade);
        }
    }

    private static void swarmfeast(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        if (!"hold".equals(s.part)) {
            return;
        }
        SovereignPalette.Pal p = s.pal;
        Vec3 o = s.body();
        // The maw sits at 60% of H.
        float fade = SovereignFxKit.env(s.age, s.life, 4F, 8F);
        Vec3 maw = o.add(0, s.H * 0.6, 0);
        // k counts the players processed so far, and each file's loop phase is shifted 0.1 further
        // than the previous one.
        int k = 0;
        for (Player pl : playersNear(o, 11.0F + s.hw)) {
            Vec3 src = pl.getPosition(c.pt).add(0, pl.getBbHeight() * 0.6, 0);
            Vec3 d = maw.subtract(src);
            Vec3 n = d.cross(SovereignFxKit.UP);
            // A vertical d makes the cross product vanish, so (1,0,0) is used as the weave axis
            // instead.
            n = n.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : n.normalize();
            // A visible file of insects making the crossing.
            for (int i = 0; i < 12; i++) {
                // Twelve insects are evenly spaced along a 20-tick loop (1/0.05).
                float tt = (s.age * 0.05F + i / 12F + k * 0.1F) % 1F;
                // The sideways and vertical weaves are both scaled by sin(π*tt). Insects therefore
                // start and end on the straight line and weave up to 0.7 sideways and 0.5
                // vertically midway.
                double sw = Math.sin(tt * Math.PI * 4 + i) * 0.7 * Math.sin(Math.PI * tt);
                Vec3 q = src.lerp(maw, tt).add(n.scale(sw)).add(0, Math.cos(tt * Math.PI * 4 + i) * 0.5 * Math.sin(Math.PI * tt), 0);
                // Each insect is a small fang 0.4 long, pointing toward the maw.
                FxGeometry.fang(c.add, c.cam, q, q.add(d.normalize().scale(0.4)), n.scale(0.05), 0.12F,
                        i % 3 == 0 ? p.hot() : p.core(), 0.9F * fade);
            }
            k++;
        }
    }

    private static void skitterlunge(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // Progress works as in divebomb.
        float reveal = s.flight <= 0 ? SovereignFxKit.ease(s.age / 3F) : SovereignFxKit.clamp01(s.age / (float) s.flight);
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 8F);
        Vec3 dir = s.at.subtract(s.from);
        // Returns early when from and at are under 0.1 blocks apart.
        if (dir.lengthSqr() < 1e-2) {
            return;
        }
        Vec3 f = SovereignFxKit.flat(dir);
        Vec3 sd = new Vec3(-f.z, 0, f.x);
        // Claw ridges leaping the gap.
        double len = s.from.distanceTo(s.at) * reveal;
        int k = 0;
        // Ridge pairs are placed every 1.1 blocks, starting at 0.8. For example, a length of 5
        // gives ridges at 0.8, 1.9, 3.0 and 4.1.
        for (double d = 0.8; d < len; d += 1.1) {
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                // The side offset cycles through 1.0, 1.2 and 1.4 with k%3, so the claw marks
                // stagger.
                Vec3 q = s.from.add(f.scale(d)).add(sd.scale(sgn * (1.0 + 0.2 * (k % 3)))).add(0, 0.02, 0);
                SovereignFxKit.ridge(c.add, c, q, q.add(f.scale(0.5)).add(sd.scale(sgn * 0.3)), 0.2F, 0.05F, 0.15F,
                        p.core(), p.body(), 0.8F * fade, 0.3F * fade);
            }
            k++;
        }
        if (reveal >= 1f) {
            // After the reveal completes, shut eases in over three ticks counted from the flight
            // time.
            float shut = SovereignFxKit.ease((s.age - Math.max(0, s.flight)) / 3F);
            Vec3 head = s.at.add(0, 1, 0);
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                Vec3 base = head.add(sd.scale(sgn * 0.9));
                // The tips close from 0.9 to 0.1 off center as shut goes from 0 to 1.
                Vec3 tip = head.add(f.scale(1.4)).add(sd.scale(sgn * (0.9 - 0.8 * shut)));
                FxGeometry.fang(c.add, c.cam, base, tip, sd.scale(sgn * 0.4), 0.35F, p.rim(), fade);
            }
        }
    }

    // =======================================================================
    //  POISON
    // =======================================================================

    private static void poison(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Poison acts. blightpool's "hit" draws the geyser, which also draws a pool that grows in,
        // while "pulse" draws a full-size erupting pool.
        switch (s.act) {
            case "plaguebreath":
                if ("cone".equals(s.part)) {
                    plaguebreath(c, s);
                } else if ("pulse".equals(s.part)) {
                    plagueBoil(c, s);
                }
                break;
            case "blightpool":
                if ("hit".equals(s.part)) {
                    blightGeyser(c, s);
                } else if ("pulse".equals(s.part)) {
                    pool(c, s, true);
                }
                break;
            case "miasmashroud":
                miasmashroud(c, s);
                break;
            case "venomlash":
                venomlash(c, s);
                break;
            case "pandemicwail":
                pandemicwail(c, s, s.r);
                break;
            case "leechrot":
                leechrot(c, s);
                break;
            default:
        }
    }

    private static void plaguebreath(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        // The half-angle in degrees comes from s.flight, with a floor of 15°.
        double half = Math.toRadians(Math.max(15, s.flight));
        // The length eases in over six ticks up to s.r.
        float len = s.r * SovereignFxKit.ease(s.age / 6F);
        // Layered clouds rolling the ground.
        for (int i = 0; i < 7; i++) {
            // Seven lanes span the cone from -half to +half.
            double a = -half + 2 * half * i / 6.0;
            // The last argument to line varies between 0.6 and 1.4 by lane and over time.
            Vec3[] pts = SovereignFxKit.line(s.at, s.at.add(SovereignFxKit.dirAt(s.yaw, a).scale(len)), 6,
                    1.0 + 0.4 * Math.sin(i * 1.3 + s.age * 0.2));
            // The fog band's end width is a third of len*tan(half). For example, len 9 and a 30°
            // half-angle give about 1.73.
            SovereignFxKit.groundBand(c.fog, c, pts, 0.4F, (float) (len * Math.tan(half) / 3), p.body(), p.core(),
                    0.55F * fade, 0.35F * fade);
            SovereignFxKit.groundBand(c.add, c, pts, 0.15F, 0.6F, p.core(), p.core(), 0.35F * fade, 0.15F * fade);
        }
        // Droplets falling from the cloud.
        java.util.Random r = SovereignFxKit.rng(s.seed, 5);
        for (int i = 0; i < 12; i++) {
            double a = (r.nextDouble() * 2 - 1) * half;
            // Each droplet loops every 12.5 ticks (1/0.08), starting at its own random phase.
            float tt = (s.age * 0.08F + r.nextFloat()) % 1F;
            // Droplets fall from 2.0 to 0.2 above the ground, at 20%–100% of len along their lane.
            Vec3 q = s.at.add(SovereignFxKit.dirAt(s.yaw, a).scale(len * (0.2 + 0.8 * r.nextDouble()))).add(0, 2.0 - tt * 1.8, 0);
            FxGeometry.segment(c.add, c.cam, c.L, c.U, q, q.add(0, -0.45, 0), 0.08F, p.rim(), 0.9F * fade);
        }
    }

    /** Bubbles boiling up under a plaguebreath pulse. */
    private static void plagueBoil(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        for (int i = 0; i < 6; i++) {
            // Adding flight to the seed gives a different bubble layout to shots that share a seed
            // but differ in flight.
            java.util.Random r = SovereignFxKit.rng(s.seed + (long) s.flight, i);
            Vec3 q = around(s.at, r.nextDouble() * Math.PI * 2, r.nextDouble() * s.r * 0.6, 0);
            // Bubble i starts after i ticks and is skipped while g is not positive.
            float g = SovereignFxKit.ease((s.age - i) / 5F);
            if (g <= 0) {
                continue;
            }
            // The bubble radius grows from 0.1 to 0.6 as g goes from 0 to 1.
            FxGeometry.sphereBand(c.add, c.cam, q, SovereignFxKit.UP, 0.5F * g + 0.1F, 0F, 1.5F, 3, 10, p.core(), p.rim(), 0.6F * fade, 0.2F * fade);
            FxGeometry.sphereBand(c.fog, c.cam, q, SovereignFxKit.UP, 0.45F * g + 0.1F, 0F, 1.5F, 3, 10, p.body(), p.core(), 0.4F * fade, 0.2F * fade);
        }
    }

    private static void blightGeyser(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float g = burst(s.age);
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        // spout holds at 1 through age 6 and then fades to 0 by age 14. The column and the
        // droplets use spout rather than fade.
        float spout = 1F - SovereignFxKit.clamp01((s.age - 6F) / 8F);
        FxGeometry.cylinder(c.fog, c.cam, s.at, s.at.add(0, 5F * g, 0), 1.3F, 0.9F, 12, p.body(), p.core(), 0.6F * spout, 0.2F * spout);
        FxGeometry.cylinder(c.add, c.cam, s.at, s.at.add(0, 5F * g, 0), 0.6F, 0.3F, 10, p.hot(), p.core(), Math.max(hot(s.age), 0.4F * spout), 0F);
        // Cap droplets raining.
        SovereignFxKit.shardBurst(c.add, c, s.at.add(0, 4F * g, 0), 10, s.r, 0.5F, 0.2F, p.rim(), p.core(), spout, s.seed, s.age / 12F, 1.2F);
        // Draws the pool with erupt false, so it grows in beneath the geyser.
        pool(c, s, false);
        if (fade <= 0) {
            return;
        }
    }

    private static void pool(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, boolean erupt) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 2F, 6F);
        Vec3 o = s.at.add(0, 0.05, 0);
        // An erupting pool is full size at once; otherwise the radius eases in over six ticks.
        float rr = s.r * (erupt ? 1f : SovereignFxKit.ease(s.age / 6F));
        FxGeometry.disc(c.fog, c.cam, o, SovereignFxKit.UP, rr, 22, p.body(), p.core(), 0.75F * fade, 0.45F * fade);
        FxGeometry.disc(c.add, c.cam, o.add(0, 0.02, 0), SovereignFxKit.UP, rr * 0.9F, 22, p.core(), p.core(), 0.3F * fade, 0.05F * fade);
        FxGeometry.ring(c.add, c.cam, o.x, o.y + 0.04, o.z, rr, 0.45F, p.rim(), 0.85F * fade, 40);
        // Bubbles surging to the surface.
        int n = erupt ? 4 : 6;
        for (int i = 0; i < n; i++) {
            // Each bubble's rng is keyed by seed + flight*13 and its index, so its spot and phase
            // stay fixed.
            java.util.Random r = SovereignFxKit.rng(s.seed + (long) s.flight * 13, i);
            Vec3 q = around(s.at, r.nextDouble() * Math.PI * 2, r.nextDouble() * rr * 0.8, 0);
            // The loop period is about 8.3 ticks when erupting and about 16.7 otherwise.
            float tt = (s.age * (erupt ? 0.12F : 0.06F) + r.nextFloat()) % 1F;
            // Size grows from 40% to 140% of the base as tt rises, while the bubble climbs to 2.0
            // or 0.6 and its alpha falls to zero.
            float size = (erupt ? 0.7F : 0.4F) * (0.4F + tt);
            FxGeometry.sphereBand(c.add, c.cam, q.add(0, tt * (erupt ? 2.0 : 0.6), 0), SovereignFxKit.UP, size, -1.2F, 1.5F, 3, 10, p.rim(), p.hot(), 0.6F * fade * (1F - tt), 0.3F * fade * (1F - tt));
        }
    }

    private static void miasmashroud(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Drawn only while the part is "hold".
        if (!"hold".equals(s.part)) {
            return;
        }
        SovereignPalette.Pal p = s.pal;
        Vec3 o = s.body();
        float fade = SovereignFxKit.env(s.age, s.life, 6F, 10F);
        for (int k = 0; k < 6; k++) {
            // Six lobes sit 60° apart and rotate at 0.04 rad per tick.
            double a0 = k * Math.PI / 3 + s.age * 0.04;
            // The lobe radius breathes between hw+0.1 and hw+0.7, out of phase by index.
            double rr = s.hw + 0.4 + 0.3 * Math.sin(s.age * 0.08 + k);
            Vec3[] pts = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                pts[i] = around(o, a0 + i * 0.12, rr, s.H * 0.45);
            }
            band(c.fog, c, pts, SovereignFxKit.UP, s.H * 0.5F, s.H * 0.5F, p.body(), p.body(), 0.55F * fade, 0.55F * fade);
            // Lighter skin above.
            Vec3[] edge = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                // The rim ribbon runs along the top edge of the band, half of H above its center.
                edge[i] = pts[i].add(0, s.H * 0.5, 0);
            }
            FxGeometry.ribbon(c.add, c.cam, c.L, c.U, edge, 0.2F, 0.2F, p.rim(), p.core(), 0.6F * fade, 0.6F * fade);
        }
    }

    private static void venomlash(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        // reach eases in over four ticks and extends the lash from hand toward the target.
        float reach = SovereignFxKit.ease(s.age / 4F);
        // The lash starts from from, at 55% of H, rather than from a king position.
        Vec3 hand = s.from.add(0, s.H * 0.55, 0);
        Vec3 tgt = s.at.add(0, 1, 0);
        Vec3 end = hand.lerp(tgt, reach);
        // Glowing lash with a roiling coat.
        Vec3[] pts = new Vec3[10];
        Vec3 n = end.subtract(hand).cross(SovereignFxKit.UP);
        // When the lash is vertical the cross product vanishes, so (1,0,0) is used as its weave
        // axis.
        n = n.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : n.normalize();
        for (int i = 0; i < 10; i++) {
            double t = i / 9.0;
            // The lash makes one full sideways wave of 0.5, scaled by sin(πt) so both ends stay on
            // the line, and shifting with age. A 0.8 vertical arch is added on top.
            pts[i] = hand.lerp(end, t).add(n.scale(Math.sin(t * Math.PI * 2 + s.age * 0.8) * 0.5 * Math.sin(Math.PI * t))).add(0, Math.sin(Math.PI * t) * 0.8, 0);
        }
        SovereignFxKit.strand(c.add, c, pts, 0.45F, 0.15F, p.core(), p.rim(), 0.8F * fade, 0.95F * fade);
        SovereignFxKit.strand(c.fog, c, pts, 0.55F, 0.2F, p.body(), p.body(), 0.5F * fade, 0.3F * fade);
        // Dripping venom strands.
        for (int i = 1; i < 9; i++) {
            // Each drip loops every 10 ticks, falling 1.4 before it restarts. Phases are offset by
            // 0.37 per point.
            float tt = (s.age * 0.10F + i * 0.37F) % 1F;
            Vec3 q = pts[i].add(0, -tt * 1.4, 0);
            FxGeometry.segment(c.add, c.cam, c.L, c.U, q, q.add(0, -0.3, 0), 0.07F, p.rim(), 0.8F * fade * (1F - tt));
        }
    }

    static void pandemicwail(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, float r) {
        SovereignPalette.Pal p = s.pal;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        Vec3 o = s.body();
        // Three delayed rings spreading outward.
        for (int k = 0; k < 3; k++) {
            // Three rings start three ticks apart, each with its own age lk.
            float lk = s.age - k * 3F;
            if (lk < 0) {
                continue;
            }
            // Each ring's radius eases out to r over ten ticks of its own age.
            float rr = r * SovereignFxKit.ease(lk / 10F);
            // Each ring fades over 14 ticks of its own age, on top of the shared fade.
            float a = fade * (1F - SovereignFxKit.clamp01(lk / 14F));
            Vec3[] pts = new Vec3[25];
            for (int i = 0; i < 25; i++) {
                // Twenty-five points at 1/24-turn steps close the ring. Each ring is rotated 0.4
                // rad from the previous one, and the height wobbles 0.8±0.25.
                pts[i] = around(o, Math.PI * 2 * i / 24 + k * 0.4, rr, 0.8 + 0.25 * Math.sin(i * 1.3 + s.age * 0.3));
            }
            band(c.fog, c, pts, SovereignFxKit.UP, 0.8F, 0.8F, p.body(), p.core(), 0.4F * a, 0.4F * a);
            // Droplets falling along the first ring only.
            if (k == 0) {
                // Twelve droplets, one on every other ring point.
                for (int i = 0; i < 24; i += 2) {
                    Vec3 q = pts[i].add(0, 0.8, 0);
                    float tt = (s.age * 0.15F + i * 0.21F) % 1F;
                    FxGeometry.segment(c.add, c.cam, c.L, c.U, q.add(0, -tt * 1.4, 0), q.add(0, -tt * 1.4 - 0.35, 0), 0.08F, p.rim(), 0.8F * a);
                }
            }
        }
    }

    private static void leechrot(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        if (!"hold".equals(s.part)) {
            return;
        }
        SovereignPalette.Pal p = s.pal;
        Vec3 o = s.body();
        // The core sits at 55% of H.
        float fade = SovereignFxKit.env(s.age, s.life, 4F, 6F);
        Vec3 core = o.add(0, s.H * 0.55, 0);
        // The sine is clamped at zero and cubed. pulse therefore rests at 0.55 for half of each
        // 20-tick period and peaks at 1.0 at ages 5, 25, 45 and so on.
        float pulse = 0.55F + 0.45F * (float) Math.pow(Math.max(0, Math.sin(s.age * Math.PI / 10)), 3);
        // Unlike the other drain effects, the range here is a fixed 14 blocks.
        for (Player pl : playersNear(o, 14.0)) {
            // Strands start at half of each player's bounding-box height.
            Vec3 src = pl.getPosition(c.pt).add(0, pl.getBbHeight() * 0.5, 0);
            Vec3[] pts = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                double t = i / 7.0;
                pts[i] = src.lerp(core, t).add(0, Math.sin(Math.PI * t) * 1.0, 0);
            }
            SovereignFxKit.strand(c.add, c, pts, 0.3F, 0.2F, p.rim(), p.core(), 0.8F * fade * pulse, 0.9F * fade * pulse);
        }
        FxGeometry.sphereBand(c.add, c.cam, core, SovereignFxKit.UP, 0.7F, -1.5F, 1.5F, 3, 12, p.rim(), p.core(), 0.6F * pulse * fade, 0.5F * pulse * fade);
    }

    // =======================================================================
    //  LAND
    // =======================================================================

    private static void land(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // k scales every size: 1 for a full impact and 0.45 otherwise.
        float k = s.full ? 1f : 0.45f;
        float fade = SovereignFxKit.env(s.age, s.life, 0F, 6F);
        float g = burst(s.age);
        Vec3 o = s.at;
        switch (s.type) {
            case "water":
                // Splash arcs.
                for (int i = 0; i < (s.full ? 8 : 4); i++) {
                    double a = Math.PI * 2 * i / 8;
                    // Three points: one near the center, a peak 1.4*k high, and a landing 1.4*k*g
                    // out at height 0.6*k.
                    Vec3[] pts = {around(o, a, 0.3, 0.1), around(o, a, 0.8 * k, 1.4 * k * g), around(o, a, 1.4 * k * g, 0.6 * k)};
                    FxGeometry.ribbon(c.add, c.cam, c.L, c.U, pts, 0.35F, 0.1F, p.rim(), p.hot(), 0.8F * fade, 0.3F * fade);
                }
                break;
            case "grass":
                // Ring of thorn nubs.
                for (int i = 0; i < (s.full ? 5 : 3); i++) {
                    double a = Math.PI * 2 * i / 5 + (s.seed % 3);
                    FxGeometry.fang(c.add, c.cam, around(o, a, 0.3, -0.1), around(o, a, 1.3 * k * g, 1.4 * k * g),
                            new Vec3(0, 0.4, 0), 0.3F, p.core(), fade);
                }
                break;
            case "flying":
                // A short fan of feathers.
                for (int i = 0; i < (s.full ? 6 : 3); i++) {
                    double a = Math.PI * 2 * i / 6 + s.age * 0.2;
                    Vec3 q = around(o, a, 1.4 * k * g, 1.0);
                    feather(c, p, q, new Vec3(-Math.sin(a), 0.2, Math.cos(a)), 0.9F, fade);
                }
                break;
            case "dragon":
                // Shard burst with a flame tongue.
                SovereignFxKit.shardBurst(c.add, c, o.add(0, 0.8, 0), s.full ? 7 : 3, 1.6F * k, 0.5F, 0.3F, p.core(), p.rim(), fade, s.seed, s.age / 10F, 0.8F);
                FxGeometry.flameTongue(c.add, c.cam, c.L, c.U, o.x, o.y, o.z, 1.6F * k, 0.45F, p.rim(), p.hot(), fade, s.age);
                break;
            case "bug":
                // Splash flash with rising bristles.
                FxGeometry.disc(c.add, c.cam, o.add(0, 0.05, 0), SovereignFxKit.UP, 1.3F * k * g, 12, p.hot(), p.core(), hot(s.age), 0.3F * fade);
                // The bristles sit 1.05 rad apart, so six of them cover almost a full turn (6.3
                // rad).
                for (int i = 0; i < (s.full ? 6 : 3); i++) {
                    Vec3 b = around(o, i * 1.05, 0.5 * k, 0);
                    FxGeometry.segment(c.add, c.cam, c.L, c.U, b, b.add(0, 0.5 + 0.8 * g, 0), 0.08F, p.rim(), 0.7F * fade);
                }
                break;
            default:
                // Cloud dome with falling drips.
                FxGeometry.sphereBand(c.fog, c.cam, o.add(0, 0.2, 0), SovereignFxKit.UP, 1.4F * k * Math.max(0.3F, g), -0.4F, 1.5F, 3, 12, p.body(), p.core(), 0.55F * fade, 0.2F * fade);
                for (int i = 0; i < (s.full ? 6 : 3); i++) {
                    // The drips sit 1.6 - g above the ground, so they fall as g grows.
                    Vec3 q = around(o, i * 1.05, 0.7 * k, 1.6 - g);
                    FxGeometry.segment(c.add, c.cam, c.L, c.U, q, q.add(0, -0.35, 0), 0.08F, p.rim(), 0.8F * fade);
                }
        }
    }

    private static void crown(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Finishers reuse the act helpers. Water draws depthsurge at 70% of the radius with part
        // "hit", and flying draws skyshriek with part "hit". Grass, dragon, bug and poison pass
        // the shot on as given, and an unknown type draws nothing.
        switch (s.type) {
            case "water":
                depthsurge(c, SovereignFxKit.as(s, "depthsurge", "hit", s.r * 0.7F));
                break;
            case "grass":
                thornBloom(c, s, s.r);
                break;
            case "flying":
                skyshriek(c, SovereignFxKit.as(s, "skyshriek", "hit", s.r));
                break;
            case "dragon":
                tailquake(c, s, s.r);
                break;
            case "bug":
                broodcall(c, s);
                break;
            case "poison":
                pandemicwail(c, s, s.r);
                break;
            default:
        }
    }
}
