/*
 * Turns one Sovereign shot into geometry for the fire, normal, fighting, ground, rock and steel
 * types by picking a routine from the draw mode, then the type string, then the act string, and
 * for some acts the part string ("fall", "hit", "hold" or "path"). Each routine reads only the
 * shot's age, lifetime, positions, radius, seed and palette, and writes through FxGeometry and
 * SovereignFxKit into the context's add or fog buffer. The class keeps no fields, so nothing
 * carries from one call to the next and every frame is rebuilt from the shot alone. Several acts
 * share routines: stampede, crater, resurgence and roar each serve more than one act, and crown
 * reuses the main effects.
 */
package com.telvivel.mod.combat.fx.sovereign;

import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.around;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.burst;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.ease;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.env;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.fwd;
import static com.telvivel.mod.combat.fx.sovereign.SovereignFxKit.hot;

import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Effects for the fire, normal, fighting, ground, rock and steel types.
 */
final class SovereignFxBrutes {
    /**
     * Only static routines live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private SovereignFxBrutes() {
    }

    /**
     * Routes one shot by mode. BODY draws nothing here; every other mode but LAND and CROWN goes
     * to the per-type effect in part.
     */
    static void draw(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, SovereignFx.Mode mode) {
        // Mode is checked before type, so LAND and CROWN take the compact per-type routines at the
        // bottom even for acts that part would otherwise send elsewhere.
        switch (mode) {
            case LAND -> land(c, s);
            case CROWN -> crown(c, s);
            case BODY -> { }
            default -> part(c, s);
        }
    }

    /**
     * An unknown type string, or any type outside these six, falls to the empty default and draws
     * nothing, as do unknown acts in each per-type switch below.
     */
    private static void part(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.type) {
            case "fire" -> fire(c, s);
            case "normal" -> normal(c, s);
            case "fighting" -> fighting(c, s);
            case "ground" -> ground(c, s);
            case "rock" -> rock(c, s);
            case "steel" -> steel(c, s);
            default -> { }
        }
    }

    // ------------------------------------------------------------------ fire

    private static void fire(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.act) {
            case "magmawave" -> magmawave(c, s);
            // One act draws in two stages: the "fall" part is the meteor in flight and the "hit"
            // part is the crater; any other part value draws nothing.
            case "meteorrain" -> {
                if ("fall".equals(s.part)) meteor(c, s);
                else if ("hit".equals(s.part)) crater(c, s, s.r);
            }
            case "cinderrush" -> cinderrush(c, s);
            case "forgeguard" -> forgeguard(c, s);
            case "eruption" -> eruption(c, s, s.r);
            case "resurgence" -> resurgence(c, s);
            default -> { }
        }
    }

    /** A wall of magma rolls out over the cone, flame tongues riding its crest. */
    private static void magmawave(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // Every routine derives its fade from env with the age, the lifetime and two ramp lengths;
        // momentary attacks pass 0 for the first ramp and the held "hold" effects pass 6, and the
        // result scales each alpha below.
        float fade = env(s.age, s.life, 0F, 6F);
        // The cone's half angle never drops under 15 degrees, so a flight of 10 still gives a
        // 30-degree wide cone of about 0.26 radians a side.
        double half = Math.toRadians(Math.max(15, s.flight));
        // The crest's reach grows from the origin toward s.r as the eased age over 8 advances.
        float reach = s.r * ease(s.age / 8F);
        Vec3[] crest = SovereignFxKit.arcPts(s.from, s.yaw, -half, half, reach, 12, 0.4);
        SovereignFxKit.groundBand(c.add, c, crest, 0.9F, 0.9F, p.core(), p.rim(), 0.8F * fade, 0.8F * fade);
        // Stepping by two puts a flame tongue on every other crest point; the age plus the index
        // offsets each tongue's flicker.
        for (int i = 0; i < crest.length; i += 2) {
            FxGeometry.flameTongue(c.add, c.cam, c.L, c.U, crest[i].x, crest[i].y, crest[i].z, 1.4F, 0.5F, p.core(), p.hot(), 0.8F * fade, s.age + i);
        }
        // The fog sweep covers the same cone at 60% of the crest's reach, giving the wave a body
        // trailing behind its front.
        SovereignFxKit.sweep(c.fog, c, s.from, s.yaw, -half, half, reach * 0.6F, reach * 0.5F, p.body(), 0.4F * fade);
    }

    /** A meteor falling along its flight onto the mark. */
    private static void meteor(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float t = SovereignFxKit.flightT(s);
        // The meteor starts 4 blocks to the side of the mark and 14 blocks above it, then slides
        // straight down to the mark as the flight progress t goes from 0 to 1.
        Vec3 top = s.at.add(SovereignFxKit.side(s.yaw).scale(4.0)).add(0, 14, 0);
        Vec3 head = top.lerp(s.at, t);
        FxGeometry.puff(c.add, c.cam, c.L, c.U, head.x, head.y, head.z, 0.8F, p.hot(), p.core(), 0.95F, 12);
        // The tail runs from a point a quarter of the flight behind the head, clamped at the start
        // point while t is under 0.25.
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, new Vec3[] {top.lerp(s.at, Math.max(0, t - 0.25F)), head}, 0.2F, 1.2F, p.body(), p.core(), 0.1F, 0.8F);
        // The target disc brightens with t, reaching 0.3 and 0.1 alpha just as the meteor lands.
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), SovereignFxKit.UP, s.r, 18, p.core(), p.body(), 0.3F * t, 0.1F * t);
    }

    /** The impact crater: a flash, a molten ring and rocks thrown out. */
    private static void crater(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, float r) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        // The disc radius follows burst, while its centre alpha follows hot, so size and
        // brightness can peak at different ages.
        float g = burst(s.age);
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), SovereignFxKit.UP, r * g, 20, p.hot(), p.core(), hot(s.age), 0.3F * fade);
        FxGeometry.ring(c.add, c.cam, s.at.x, s.at.y + 0.06, s.at.z, r * (0.6F + 0.6F * g), 0.5F, p.rim(), 0.8F * fade, 28);
        // A full shot throws 8 shards and a partial one 4; the age over 12 drives the shards'
        // travel.
        SovereignFxKit.shardBurst(c.add, c, s.at, s.full ? 8 : 4, r, 0.6F, 0.3F, p.body(), p.core(), fade, s.seed, s.age / 12F, 1.2F);
    }

    /** A burning trail behind the charge, with embers kicked off its head. */
    private static void cinderrush(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 8F);
        float t = SovereignFxKit.flightT(s);
        Vec3 head = s.from.lerp(s.at, t);
        // Until the charge head is about 0.22 blocks from the start (squared distance 0.05),
        // nothing draws, so the trail never starts from a near-zero segment.
        if (s.from.distanceToSqr(head) < 0.05) return;
        SovereignFxKit.groundBand(c.add, c, SovereignFxKit.line(s.from, head, 8, 0.06), 0.3F, s.r, p.body(), p.core(), 0.2F * fade, 0.8F * fade);
        for (int i = 0; i < 5; i++) {
            // The five tongues sit at 0.1, 0.3, 0.5, 0.7 and 0.9 of the way from start to head,
            // and their heights grow from 1.0 to 2.2 toward the head.
            Vec3 q = s.from.lerp(head, (i + 0.5) / 5.0);
            FxGeometry.flameTongue(c.add, c.cam, c.L, c.U, q.x, q.y, q.z, 1.0F + 0.3F * i, 0.4F, p.core(), p.hot(), 0.7F * fade, s.age + i);
        }
    }

    /** Only the "hold" part draws. Forge plates circle the body and glow at each heartbeat. */
    private static void forgeguard(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // Any other part of this act draws nothing.
        if (!"hold".equals(s.part)) return;
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 6F, 10F);
        Vec3 o = s.body();
        for (int i = 0; i < 6; i++) {
            // Six plates sit 60 degrees apart and the whole ring turns 0.04 radians per age unit,
            // at half the body height and 1.2 beyond the half-width.
            double a = Math.PI * 2 * i / 6 + s.age * 0.04;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            FxGeometry.plate(c.add, c.cam, around(o, a, s.hw + 1.2, s.H * 0.5), out, SovereignFxKit.UP, 1.1F, 0.2F, 0.1F, 6, p.core(), p.hot(), 0.7F * fade);
        }
        FxGeometry.ring(c.add, c.cam, o.x, o.y + 0.05, o.z, s.hw + 1.5F, 0.3F, p.rim(), 0.6F * fade, 28);
    }

    /** A fountain of magma bursts up at the mark and rains back down. */
    private static void eruption(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, float r) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 8F);
        float g = burst(s.age);
        // The column rises to 6 blocks as burst grows, tapering from 0.4 of the radius at the base
        // to 0.15 at the top.
        FxGeometry.cylinder(c.add, c.cam, s.at, s.at.add(0, 6.0 * g, 0), r * 0.4F, r * 0.15F, 12, p.core(), p.hot(), 0.7F * fade, 0.3F * fade);
        for (int i = 0; i < 10; i++) {
            // Each blob draws from its own generator keyed by the shot seed and its index; the
            // angle is read first and the distance second, so changing that order moves every
            // blob.
            Random rng = SovereignFxKit.rng(s.seed, i);
            double a = Math.PI * 2 * rng.nextDouble();
            // Landing points lie between half and the full radius from the mark.
            Vec3 land = around(s.at, a, r * (0.5 + 0.5 * rng.nextDouble()), 0);
            // Blobs leave 1 block above the mark and arc with a bow of 5 to their landing point,
            // their progress reaching 1 at age 12 and holding there.
            Vec3 blob = SovereignFxKit.arc(s.at.add(0, 1, 0), land, SovereignFxKit.clamp01(s.age / 12F), 5.0);
            FxGeometry.puff(c.add, c.cam, c.L, c.U, blob.x, blob.y, blob.z, 0.3F, p.hot(), p.core(), 0.8F * fade, 8);
        }
        // The crater is drawn under the fountain with the same radius, so eruption is the crater
        // plus a column and thrown blobs.
        crater(c, s, r);
    }

    /** A column of rising flame wraps the body as the Sovereign draws its strength back. */
    private static void resurgence(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 6F, 10F);
        Vec3 o = s.body();
        // The spiral wraps the body at 1 block beyond its half-width and climbs to 1.3 times its
        // height, its phase advancing 0.2 per age unit.
        FxGeometry.spiral(c.add, c.cam, o.x, o.y, o.z, s.hw + 1.0F, s.H * 1.3F, 2.5F, s.age * 0.2F, 0.4F, p.core(), 0.7F * fade, 40, 1F);
        for (int i = 0; i < 8; i++) {
            // Eight tongues ring the feet 45 degrees apart, each half the body height tall.
            double a = Math.PI * 2 * i / 8;
            Vec3 q = around(o, a, s.hw + 0.8, 0);
            FxGeometry.flameTongue(c.add, c.cam, c.L, c.U, q.x, q.y, q.z, s.H * 0.5F, 0.6F, p.rim(), p.hot(), 0.6F * fade, s.age * 0.3F + i);
        }
    }

    // ------------------------------------------------------------------ normal

    private static void normal(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.act) {
            case "trample" -> trample(c, s);
            case "stampede" -> stampede(c, s);
            // A zero or negative shot radius falls back to ROAR_BASE plus the half-width; the same
            // fallback is used by kiai, tectonicgrip, mountainroar and tribunal.
            case "bellow" -> roar(c, s, s.r > 0 ? s.r : SovereignFx.ROAR_BASE + s.hw, 3);
            case "gorehook" -> gorehook(c, s);
            case "wildheart" -> wildheart(c, s);
            case "guardherd" -> guardherd(c, s);
            default -> { }
        }
    }

    /** Hoofprints hammer across the cone, each one stamping a dust ring. */
    private static void trample(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        double half = Math.toRadians(Math.max(15, s.flight));
        for (int i = 0; i < 9; i++) {
            Random rng = SovereignFxKit.rng(s.seed, i);
            // Prints land one per age unit, so at age 4.5 prints 0 through 4 are drawn and the
            // rest are skipped.
            float when = i * 1.0F;
            if (s.age < when) continue;
            // Angle is taken before distance from each print's generator, keeping each print's
            // place fixed across frames of the same shot.
            double a = -half + 2 * half * rng.nextDouble();
            Vec3 q = s.from.add(SovereignFxKit.dirAt(s.yaw, a).scale(s.r * (0.3 + 0.7 * rng.nextDouble())));
            // Each print's own clock k runs from 0 to 1 over six age units after it lands; its
            // ring grows from 0.4 to 1.8 wide while its alpha falls to zero.
            float k = SovereignFxKit.clamp01((s.age - when) / 6F);
            FxGeometry.ring(c.add, c.cam, q.x, q.y + 0.05, q.z, 0.4F + 1.4F * k, 0.25F, p.core(), (1 - k) * fade, 16);
            FxGeometry.disc(c.fog, c.cam, q.add(0, 0.04, 0), SovereignFxKit.UP, 0.9F, 10, p.body(), p.core(), 0.5F * (1 - k) * fade, 0F);
        }
    }

    /** A dust wake streams behind the charge and a bow wave of dust rides ahead of it. */
    private static void stampede(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 8F);
        // The head moves straight from start to target with the flight progress, and the same 0.05
        // squared-distance guard as cinderrush keeps the first frames empty.
        Vec3 head = s.from.lerp(s.at, SovereignFxKit.flightT(s));
        if (s.from.distanceToSqr(head) < 0.05) return;
        SovereignFxKit.groundBand(c.fog, c, SovereignFxKit.line(s.from, head, 8, 0.06), 0.6F, s.r, p.body(), p.core(), 0.15F * fade, 0.6F * fade);
        // The bow wave faces along the line from start to target rather than s.yaw, sweeping 0.9
        // radians (about 52 degrees) to each side of the head.
        float yaw = SovereignFxKit.yawTo(s.from, s.at);
        SovereignFxKit.sweep(c.add, c, head, yaw, -0.9, 0.9, s.r, 0.8F, p.rim(), 0.7F * fade);
    }

    /** A hooked horn sweep rising through the duel mark, with a flash where it connects. */
    private static void gorehook(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        float yaw = SovereignFxKit.yawTo(s.from, s.at);
        // The blade rises from 1 to 2 blocks above the mark as sw grows, and its sweep value grows
        // with sw, reaching 160 when sw is 1.
        float sw = ease(s.age / 4F);
        FxGeometry.crescentBlade(c.add, c.cam, s.at.add(0, 1.0 + sw, 0), SovereignFxKit.side(yaw), fwd(yaw), s.r * 0.6F, 0.5F, 160F * sw, p.rim(), 0.9F * fade);
        // The star flash spins with age and its brightness follows hot.
        FxGeometry.starBurst(c.add, c.cam, c.L, c.U, s.at.x, s.at.y + 1.5, s.at.z, 1.6F, 0.4F, 6, p.core(), p.hot(), hot(s.age), s.age * 0.1F);
    }

    /** The wild heart beats: a ring throbs out from the body at a rising rate. */
    private static void wildheart(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 6F, 10F);
        Vec3 o = s.body();
        // The phase wraps every time it passes 1; at a p() of 0 a beat lasts about 6.7 age units
        // and at 1 about 4, so the heart speeds up as p() grows.
        float beat = (s.age * (0.15F + 0.1F * s.p())) % 1F;
        // Each beat the ring grows from 1 to 6 blocks beyond the half-width while fading to
        // nothing.
        FxGeometry.ring(c.add, c.cam, o.x, o.y + 0.05, o.z, s.hw + 1 + 5 * beat, 0.4F, p.core(), (1 - beat) * fade, 28);
        FxGeometry.puff(c.add, c.cam, c.L, c.U, o.x, o.y + s.H * 0.5, o.z, s.hw * (1F + 0.3F * (1 - beat)), p.rim(), p.core(), 0.3F * fade, 14);
    }

    /** Only the "hold" part draws. A guard dome settles over the herd around the Sovereign. */
    private static void guardherd(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        if (!"hold".equals(s.part)) return;
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 6F, 10F);
        Vec3 o = s.body();
        // The dome reaches 4 blocks past the body's half-width.
        float r = s.hw + 4F;
        // Thinned to a veil while the camera stands inside the dome.
        float a = SovereignFxKit.clearInside(c, o, r, 0.25F * fade);
        // The dome band runs over the full range from 0 to 1, its second alpha held at 40% of the
        // first.
        FxGeometry.sphereBand(c.fog, c.cam, o, SovereignFxKit.UP, r, 0F, 1F, 4, 20, p.body(), p.core(), a, 0.4F * a);
        // The ground ring stays at full strength even when the camera is inside and the dome
        // itself is thinned.
        FxGeometry.ring(c.add, c.cam, o.x, o.y + 0.05, o.z, r, 0.3F, p.rim(), 0.7F * fade, 32);
    }

    // ------------------------------------------------------------------ fighting

    private static void fighting(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.act) {
            // The flurry's path reuses the stampede wake and each hit draws one blow; other parts
            // draw nothing.
            case "flurryrush" -> {
                if ("path".equals(s.part)) stampede(c, s);
                else if ("hit".equals(s.part)) blow(c, s);
            }
            case "quadbreaker" -> quadbreaker(c, s);
            case "kiai" -> roar(c, s, s.r > 0 ? s.r : SovereignFx.ROAR_BASE + s.hw, 2);
            case "ironstance" -> ironstance(c, s);
            // Rising fury reuses the fire resurgence column, coloured by this shot's palette.
            case "risingfury" -> resurgence(c, s);
            case "sweepingfists" -> sweepingfists(c, s);
            default -> { }
        }
    }

    /** A single blow of the flurry: a fist of force and a star flash at the mark. */
    private static void blow(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 5F);
        Vec3 at = s.at.add(0, 1.2, 0);
        // The fist starts 1.5 blocks behind the mark at 1.2 blocks up and closes onto it as the
        // eased age over 3 runs to 1.
        Vec3 back = at.subtract(fwd(s.yaw).scale(1.5 * (1 - ease(s.age / 3F))));
        // The spike is 1 block long and ends at the fist's current point, so the whole streak
        // slides in with it.
        FxGeometry.spike(c.add, c.cam, c.L, c.U, back.subtract(fwd(s.yaw).scale(1.0)), back, 0.35F, p.core(), p.hot(), 0.9F * fade);
        FxGeometry.starBurst(c.add, c.cam, c.L, c.U, at.x, at.y, at.z, 1.2F, 0.3F, 5, p.rim(), p.hot(), hot(s.age), s.flight);
    }

    /** Four fists slam the ground around the mark; the plates crack and lift. */
    private static void quadbreaker(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        for (int i = 0; i < 4; i++) {
            // Fists stand at 45, 135, 225 and 315 degrees off the yaw, halfway out to the radius.
            Vec3 q = around(s.at, s.yaw + Math.PI / 4 + i * Math.PI / 2, s.r * 0.5, 0);
            FxGeometry.ring(c.add, c.cam, q.x, q.y + 0.05, q.z, 0.5F + 2F * burst(s.age), 0.35F, p.core(), fade, 18);
            // Each crack runs from a fist out to the rim 45 degrees back from that fist's angle,
            // and its lift follows hot, so the plates rise with the hit and sink after.
            SovereignFxKit.ridge(c.add, c, q, around(s.at, s.yaw + i * Math.PI / 2, s.r, 0), 0.8F * hot(s.age), 0.1F, 0.5F, p.rim(), p.body(), fade, 0.4F * fade);
        }
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), SovereignFxKit.UP, s.r * burst(s.age), 20, p.hot(), p.core(), hot(s.age), 0.2F * fade);
    }

    /** Only the "hold" part draws. An iron-grey stance ring with spikes braced outward. */
    private static void ironstance(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        if (!"hold".equals(s.part)) return;
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 6F, 10F);
        Vec3 o = s.body();
        // The glyph sits on the ground 1.5 beyond the half-width, turned 45 degrees from the yaw.
        FxGeometry.glyph(c.add, c.cam, o.x, o.y + 0.05, o.z, s.hw + 1.5F, 4, 0.4F, s.yaw + Math.PI / 4, p.core(), 0.7F * fade, true);
        for (int i = 0; i < 4; i++) {
            // Spikes stand at the four quarter turns from the yaw at the glyph's radius, each base
            // 0.1 above the ground and 1.2 blocks tall.
            Vec3 b = around(o, s.yaw + i * Math.PI / 2, s.hw + 1.5, 0.1);
            FxGeometry.spike(c.add, c.cam, c.L, c.U, b, b.add(0, 1.2, 0), 0.2F, p.body(), p.rim(), 0.8F * fade);
        }
    }

    /** Fist streaks sweep the cone from side to side. */
    private static void sweepingfists(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        double half = Math.toRadians(Math.max(15, s.flight));
        for (int k = 0; k < 3; k++) {
            // The three strokes start at ages 0, 2 and 4 and each takes 4 age units; a stroke is
            // skipped while its eased value is not above zero.
            float sw = ease((s.age - k * 2F) / 4F);
            if (sw <= 0) continue;
            // Even strokes grow from the left edge of the cone toward the right, and the odd one
            // from the right edge toward the left, so the middle stroke sweeps back the other way.
            double a0 = (k % 2 == 0) ? -half : half - 2 * half * sw;
            double a1 = (k % 2 == 0) ? -half + 2 * half * sw : half;
            // Later strokes sit 0.4 higher and reach 0.2 of the radius further, and the middle one
            // takes the hot colour.
            SovereignFxKit.sweep(c.add, c, s.from.add(0, 0.8 + 0.4 * k, 0), s.yaw, a0, a1, s.r * (0.6F + 0.2F * k), 0.8F, k == 1 ? p.hot() : p.core(), 0.8F * fade);
        }
    }

    // ------------------------------------------------------------------ ground

    private static void ground(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.act) {
            case "burrowambush" -> {
                if ("fall".equals(s.part)) mound(c, s);
                else if ("hit".equals(s.part)) crater(c, s, s.r);
            }
            case "fissure" -> fissure(c, s);
            case "dustveil" -> dustveil(c, s);
            case "quakestomp" -> quake(c, s, s.r);
            case "sandblast" -> sandblast(c, s);
            case "tectonicgrip" -> roar(c, s, s.r > 0 ? s.r : SovereignFx.ROAR_BASE + s.hw, 4);
            default -> { }
        }
    }

    /** The burrow mound races under the ground toward the mark. */
    private static void mound(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        // The mound has no fade: the ridge and the puff keep fixed alphas for the whole flight.
        SovereignPalette.Pal p = s.pal;
        Vec3 head = s.from.lerp(s.at, SovereignFxKit.flightT(s));
        // The ridge runs from the start to the current head, so the whole burrow line so far stays
        // raised.
        SovereignFxKit.ridge(c.add, c, s.from, head, 0.1F, 0.7F, 0.8F, p.core(), p.body(), 0.5F, 0.9F);
        FxGeometry.puff(c.fog, c.cam, c.L, c.U, head.x, head.y + 0.4, head.z, 1.0F, p.body(), p.core(), 0.5F, 10);
    }

    /** A crack runs along the path and its lips heave up. */
    private static void fissure(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 8F);
        Vec3 head = s.from.lerp(s.at, SovereignFxKit.flightT(s));
        if (s.from.distanceToSqr(head) < 0.05) return;
        // The crack is a 10-point jagged line from start to head, its spread 0.4 of the radius and
        // its shape fixed by the shot seed.
        Vec3[] crack = SovereignFxKit.jag(s.from.add(0, 0.05, 0), head.add(0, 0.05, 0), 10, s.r * 0.4, s.seed, true);
        SovereignFxKit.groundBand(c.add, c, crack, 0.3F, 0.3F, p.hot(), p.core(), 0.9F * fade, 0.9F * fade);
        // Starting at 1 pairs each crack point with the one before, raising a lip ridge over every
        // segment.
        for (int i = 1; i < crack.length; i++) {
            SovereignFxKit.ridge(c.add, c, crack[i - 1], crack[i], 0.5F, 0.5F, s.r * 0.6F, p.rim(), p.body(), 0.6F * fade, 0.6F * fade);
        }
    }

    /** Only the "hold" part draws. A dust storm veil churns about the body. */
    private static void dustveil(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        if (!"hold".equals(s.part)) return;
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 6F, 10F);
        Vec3 o = s.body();
        for (int k = 0; k < 5; k++) {
            // Five arcs start 72 degrees apart, each spanning 1.2 radians, and all turn 0.05
            // radians per age unit.
            double a0 = k * Math.PI * 2 / 5 + s.age * 0.05;
            // Each successive arc sits 0.1 of the radius further out, from 0.7 to 1.1, and its
            // last argument steps up by 0.5 from 0.6.
            Vec3[] pts = SovereignFxKit.arcPts(o, 0F, a0, a0 + 1.2, s.r * (0.7 + 0.1 * k), 8, 0.6 + 0.5 * k);
            SovereignFxKit.band(c.fog, c, pts, SovereignFxKit.UP, 1.2F, 1.2F, p.body(), p.core(), 0.4F * fade, 0.4F * fade);
        }
    }

    /** Rings of shock roll out from the stomp and plates buckle up around them. */
    private static void quake(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, float r) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        for (int k = 0; k < 2; k++) {
            // The second ring starts three age units after the first and each takes eight units to
            // spread; the inner one uses the core colour and the later one the rim.
            float g = ease((s.age - k * 3F) / 8F);
            if (g <= 0) continue;
            FxGeometry.ring(c.add, c.cam, s.at.x, s.at.y + 0.06, s.at.z, r * g, 0.5F, k == 0 ? p.core() : p.rim(), (1 - g) * fade, 32);
        }
        for (int i = 0; i < 8; i++) {
            // Eight spokes 45 degrees apart are turned together by seed % 3 radians, so different
            // shots tilt the pattern differently.
            double a = Math.PI * 2 * i / 8 + (s.seed % 3);
            // Each plate runs from 0.3 of the radius out to a point that follows burst, and its
            // lift is hot plus 0.2 so it never lies fully flat.
            SovereignFxKit.ridge(c.add, c, around(s.at, a, r * 0.3, 0), around(s.at, a, r * burst(s.age), 0), 0.9F * hot(s.age) + 0.2F, 0.1F, 0.6F,
                    p.rim(), p.body(), fade, 0.3F * fade);
        }
    }

    /** Sand streams out across the cone in three widening bands. */
    private static void sandblast(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        double half = Math.toRadians(Math.max(15, s.flight));
        // All three bands lengthen together, reaching the full radius as the eased age over 6
        // reaches 1.
        float reach = s.r * ease(s.age / 6F);
        for (int k = -1; k <= 1; k++) {
            // The side bands aim 0.6 of the half angle off centre, so a 15-degree half angle puts
            // them 9 degrees to each side; each band starts 1.2 blocks up and ends 1 block up.
            Vec3 end = s.from.add(SovereignFxKit.dirAt(s.yaw, k * half * 0.6).scale(reach)).add(0, 1, 0);
            SovereignFxKit.band(c.fog, c, SovereignFxKit.line(s.from.add(0, 1.2, 0), end, 8, 0), SovereignFxKit.UP, 0.4F, 2.0F, p.core(), p.body(),
                    0.7F * fade, 0.2F * fade);
        }
    }

    // ------------------------------------------------------------------ rock

    private static void rock(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.act) {
            // Both acts share one boulder flight and one crater, split by part as with meteor
            // rain.
            case "avalanche", "boulderhurl" -> {
                if ("fall".equals(s.part)) boulder(c, s);
                else if ("hit".equals(s.part)) crater(c, s, s.r);
            }
            case "landslide" -> landslide(c, s);
            case "stoneskin" -> stoneskin(c, s);
            case "spirefield" -> spirefield(c, s);
            case "mountainroar" -> roar(c, s, s.r > 0 ? s.r : SovereignFx.ROAR_BASE + s.hw, 4);
            default -> { }
        }
    }

    /** A boulder arcing along its flight onto the mark. */
    private static void boulder(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // A start within 1 block of the mark gives no usable line, so the boulder then drops from
        // 12 blocks above the mark; otherwise it leaves 0.8 of the body height above the start.
        Vec3 from = s.from.distanceToSqr(s.at) < 1 ? s.at.add(0, 12, 0) : s.from.add(0, s.H * 0.8, 0);
        float t = SovereignFxKit.flightT(s);
        // The bow is what bowFor gives for an apex 3 blocks above the higher end, but never less
        // than 1.5.
        double bow = Math.max(1.5, SovereignFxKit.bowFor(from, s.at, Math.max(from.y, s.at.y) + 3));
        Vec3 m = SovereignFxKit.arc(from, s.at, t, bow);
        // The boulder's size scales with the radius, its shape comes from the seed and it tumbles
        // 0.3 per age unit.
        FxGeometry.boulder(c.add, c.cam, m, s.r * 0.35F, s.r * 0.3F, s.r * 0.35F, 0.3F, s.seed, s.age * 0.3, p.core(), p.body(), 1F);
        FxGeometry.ribbon(c.add, c.cam, c.L, c.U, SovereignFxKit.trail(from, s.at, t, bow, 5, 0.2F), 0.8F, 0.1F, p.rim(), p.body(), 0.4F, 0F);
    }

    /** A slab of mountainside slides down the cone, stones tumbling at its front. */
    private static void landslide(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        double half = Math.toRadians(Math.max(15, s.flight));
        float reach = s.r * ease(s.age / 8F);
        // The front is an arc of 10 points at the current reach.
        Vec3[] front = SovereignFxKit.arcPts(s.from, s.yaw, -half, half, reach, 10, 0);
        for (int i = 1; i < front.length; i++) {
            // A ridge joins each pair of neighbouring front points into one slab edge.
            SovereignFxKit.ridge(c.add, c, front[i - 1], front[i], 1.2F, 1.2F, 0.8F, p.core(), p.body(), 0.9F * fade, 0.9F * fade);
        }
        // Boulders tumble on every third front point, each offset by its index in seed and spin so
        // no two match.
        for (int i = 0; i < front.length; i += 3) {
            FxGeometry.boulder(c.add, c.cam, front[i].add(0, 1.2, 0), 0.5F, 0.4F, 0.5F, 0.3F, s.seed + i, s.age * 0.4 + i, p.core(), p.body(), fade);
        }
    }

    /** Only the "hold" part draws. Stone plates armour the body, amber seams glowing between them. */
    private static void stoneskin(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        if (!"hold".equals(s.part)) return;
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 6F, 10F);
        Vec3 o = s.body();
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < 6; i++) {
                // Each row is shifted half a step, 30 degrees, from the one below; row 2 is
                // shifted a full 60-degree step, so rows 0 and 2 land on the same six angles.
                double a = Math.PI * 2 * (i + 0.5 * row) / 6;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Rows sit at a quarter, half and three quarters of the body height, 0.3 outside
                // the half-width.
                FxGeometry.plate(c.add, c.cam, around(o, a, s.hw + 0.3, s.H * (0.25 + 0.25 * row)), out, SovereignFxKit.UP, 0.9F, 0.2F, 0.1F, 5,
                        p.rim(), p.core(), 0.8F * fade);
            }
        }
    }

    /** Stone spires punch up one after another across the field around the mark. */
    private static void spirefield(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 8F);
        // A full shot raises 7 spires and a partial one 4.
        for (int i = 0; i < (s.full ? 7 : 4); i++) {
            Random rng = SovereignFxKit.rng(s.seed, i);
            // Spire i starts 1.2 age units after the one before and takes 3 units to rise.
            float g = ease((s.age - i * 1.2F) / 3F);
            if (g <= 0) continue;
            // The angle and then the distance come from the spire's generator; a uniform distance
            // times the radius crowds spires toward the mark.
            Vec3 b = around(s.at, Math.PI * 2 * rng.nextDouble(), s.r * rng.nextDouble(), 0);
            // Height is the third draw, between 2 and 4 blocks at full rise.
            FxGeometry.shard(c.add, c.cam, b, b.add(0, (2.0 + 2.0 * rng.nextDouble()) * g, 0), 0.6F, p.body(), p.core(), fade);
            FxGeometry.ring(c.add, c.cam, b.x, b.y + 0.05, b.z, 0.5F + g, 0.2F, p.rim(), (1 - g) * fade, 12);
        }
    }

    // ------------------------------------------------------------------ steel

    private static void steel(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.act) {
            case "verdict" -> verdict(c, s);
            // Sentence reuses the stampede wake and bow wave.
            case "sentence" -> stampede(c, s);
            case "gavelshock" -> gavelshock(c, s);
            case "shieldwall" -> shieldwall(c, s);
            case "magnetgrip" -> magnetgrip(c, s);
            case "tribunal" -> tribunal(c, s);
            default -> { }
        }
    }

    /** A great blade comes down on the duel mark; a bonus verdict strikes twice as bright. */
    private static void verdict(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        float drop = ease(s.age / 3F);
        // The blade tip falls from 6.5 to 0.5 blocks above the mark as the eased age over 3 runs
        // to 1.
        Vec3 top = s.at.add(0, 6.0 * (1 - drop) + 0.5, 0);
        float yaw = SovereignFxKit.yawTo(s.from, s.at);
        FxGeometry.shard(c.add, c.cam, top.add(0, 4, 0), top, 0.4F, SovereignFxKit.side(yaw), p.body(), p.rim(), 0.95F * fade);
        // The flash is hot shifted by three age units, so it lines up with the blade's landing; a
        // bonus shot flashes at full strength, others at 60%.
        float flash = hot(s.age - 3F) * (s.bonus ? 1F : 0.6F);
        FxGeometry.disc(c.add, c.cam, s.at.add(0, 0.05, 0), SovereignFxKit.UP, s.r * 1.5F, 18, p.hot(), p.core(), flash, 0.2F * fade);
    }

    /** The gavel's shock fans out in ringing arcs across the cone. */
    private static void gavelshock(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        double half = Math.toRadians(Math.max(15, s.flight));
        for (int k = 0; k < 3; k++) {
            // Three arcs start two age units apart, each spreading to the full radius over six
            // units while fading.
            float g = ease((s.age - k * 2F) / 6F);
            if (g <= 0) continue;
            // Each arc spans twice the half angle, centred on s.yaw plus a quarter turn.
            FxGeometry.ringArc(c.add, c.cam, s.from.x, s.from.y + 0.1, s.from.z, s.r * g, 0.4F, s.yaw + Math.PI / 2 - half, s.yaw + Math.PI / 2 + half,
                    k == 0 ? p.hot() : p.core(), (1 - g) * fade, 16);
        }
    }

    /** Only the "hold" part draws. Tower shields stand in a ring facing out. */
    private static void shieldwall(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        if (!"hold".equals(s.part)) return;
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 6F, 10F);
        Vec3 o = s.body();
        for (int i = 0; i < 8; i++) {
            // Each of the eight shields spans one 45-degree slot minus 0.05 radians at both ends,
            // leaving a 0.1-radian gap between neighbours.
            double a0 = Math.PI * 2 * i / 8 + 0.05, a1 = Math.PI * 2 * (i + 1) / 8 - 0.05;
            // Shields stand 1.6 beyond the half-width and reach 0.8 of the body height.
            FxGeometry.wall(c.add, c.cam, around(o, a0, s.hw + 1.6, 0), around(o, a1, s.hw + 1.6, 0), s.H * 0.8F, p.body(), p.rim(), 0.7F * fade, 0.4F * fade);
        }
    }

    /** Field lines haul inward from the roar ring to the Sovereign. */
    private static void magnetgrip(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        Vec3 o = s.body();
        // A zero or negative radius falls back to ROAR_BASE plus the half-width, matching the roar
        // ring these lines start from.
        float r = s.r > 0 ? s.r : SovereignFx.ROAR_BASE + s.hw;
        // The pull grows from 0 to 1 over ten age units.
        float pull = ease(s.age / 10F);
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * 2 * i / 10;
            // The outer end shrinks from the full radius to 30% as pull completes; with r 10 and a
            // half-width of 1, it moves from 10 to 3 blocks while the midpoint moves from 6 to 1.
            Vec3 out = around(o, a, r * (1 - 0.7 * pull), 1.0);
            // Each strand bends through a point 0.3 radians ahead at 1.5 blocks up and ends at the
            // body's mid-height.
            SovereignFxKit.strand(c.add, c, new Vec3[] {out, around(o, a + 0.3, r * 0.5 * (1 - pull) + s.hw, 1.5), o.add(0, s.H * 0.5, 0)},
                    0.2F, 0.05F, p.rim(), p.core(), 0.7F * fade, 0.3F * fade);
        }
    }

    /** Three judges' pillars rise around the Sovereign and a sentence ring rolls out between them. */
    private static void tribunal(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        Vec3 o = s.body();
        float g = ease(s.age / 5F);
        for (int i = 0; i < 3; i++) {
            // Pillars stand 120 degrees apart starting at the yaw, 3 blocks beyond the half-width,
            // each rising to 5 blocks as g grows.
            Vec3 b = around(o, s.yaw + i * Math.PI * 2 / 3, s.hw + 3, 0);
            FxGeometry.cylinder(c.add, c.cam, b, b.add(0, 5.0 * g, 0), 0.4F, 0.3F, 8, p.body(), p.rim(), 0.8F * fade, 0.5F * fade);
        }
        // The sentence ring is a two-ring roar with the usual radius fallback.
        roar(c, s, s.r > 0 ? s.r : SovereignFx.ROAR_BASE + s.hw, 2);
    }

    // ------------------------------------------------------------------ shared

    /** A roar: {@code rings} shock rings roll out to {@code r}, the inner one bright. */
    private static void roar(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, float r, int rings) {
        SovereignPalette.Pal p = s.pal;
        float fade = env(s.age, s.life, 0F, 6F);
        Vec3 o = s.body();
        for (int k = 0; k < rings; k++) {
            // Ring k starts 2.5 age units after the one before, sits 0.6 higher and takes eight
            // units to reach r; ring 0 takes the hot colour.
            float g = ease((s.age - k * 2.5F) / 8F);
            if (g <= 0) continue;
            FxGeometry.ring(c.add, c.cam, o.x, o.y + 0.1 + 0.6 * k, o.z, r * g, 0.5F, k == 0 ? p.hot() : p.core(), (1 - g) * fade, 36);
        }
        // The fog dome grows with the same eight-unit ease and covers only the range up to 0.6.
        FxGeometry.sphereBand(c.fog, c.cam, o, SovereignFxKit.UP, r * ease(s.age / 8F), 0F, 0.6F, 2, 24, p.body(), p.core(), 0.2F * fade, 0F);
    }

    /** The landing on a victim: a compact version of the type's impact, 45% size when partial. */
    private static void land(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        SovereignPalette.Pal p = s.pal;
        // A partial landing scales every size by 0.45, so the default star's 1.2 shrinks to 0.54.
        float k = s.full ? 1F : 0.45F;
        float fade = env(s.age, s.life, 0F, 6F);
        float g = burst(s.age);
        Vec3 o = s.at;
        switch (s.type) {
            case "fire" -> FxGeometry.flameTongue(c.add, c.cam, c.L, c.U, o.x, o.y, o.z, 1.8F * k * g, 0.6F, p.core(), p.hot(), fade, s.age);
            // Rock and ground throw 6 shards on a full landing and 3 on a partial one.
            case "rock", "ground" -> SovereignFxKit.shardBurst(c.add, c, o.add(0, 0.3, 0), s.full ? 6 : 3, 1.4F * k, 0.5F, 0.3F, p.body(), p.core(), fade,
                    s.seed, s.age / 10F, 0.8F);
            case "steel" -> FxGeometry.starBurst(c.add, c.cam, c.L, c.U, o.x, o.y + 1, o.z, 1.4F * k, 0.3F, 4, p.rim(), p.hot(), fade, 0F);
            // Normal, fighting and any other type fall to this spinning six-point star.
            default -> FxGeometry.starBurst(c.add, c.cam, c.L, c.U, o.x, o.y + 1, o.z, 1.2F * k, 0.35F, 6, p.core(), p.hot(), fade, s.age * 0.1F);
        }
        // The ring's alpha follows hot alone, not the fade, so it flashes with the impact whatever
        // the lifetime.
        FxGeometry.ring(c.add, c.cam, o.x, o.y + 0.05, o.z, (0.4F + 1.2F * g) * k, 0.2F, p.rim(), hot(s.age), 18);
    }

    /** Crown effects reuse the main effects at the crown strike's radius. */
    private static void crown(SovereignFxKit.Ctx c, SovereignFxKit.Shot s) {
        switch (s.type) {
            // Each crown effect takes the radius from the shot itself; the roar, quake and crater
            // paths ignore the ROAR_BASE fallback used by the act routines.
            case "fire" -> eruption(c, s, s.r);
            case "normal", "fighting" -> roar(c, s, s.r, 3);
            case "ground" -> quake(c, s, s.r);
            case "rock" -> crater(c, s, s.r);
            // Steel's crown is a verdict hit drawn from the shot that SovereignFxKit.as builds
            // with half the crown radius; other types draw nothing.
            case "steel" -> verdict(c, SovereignFxKit.as(s, "verdict", "hit", s.r * 0.5F));
            default -> { }
        }
    }
}
