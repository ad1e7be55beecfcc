package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Let's Snuggle Forever: lure - reach - wrap - release.
 *
 * <p>Beats:
 * <ol>
 *   <li>Lure: a pink ground ring around the victim, inward motes and rising hearts.
 *   <li>Reach: ribbons stream from the caster to the victim while it is pressed.
 *   <li>Wrap: the victim is folded into a plush cocoon with a seam, squeezed by
 *       {@link #HUGS} hug pulses (bulges, dust, hearts).
 *   <li>Release: the cocoon bursts - scraps tear off, confetti, hearts and haze - and the
 *       victim is knocked down.
 * </ol>
 *
 * <p>The cocoon is drawn with {@link FxGeometry#sphereBand} plus seam rings; the victim box
 * is re-measured every tick.
 */
final class LetsSnuggleForeverFx extends AbstractMoveFx {
    // warm plush palette (ARGB)
    private static final int WHITE = 0xFFFFF7FB;
    private static final int PINK = 0xFFFFC6E4;
    private static final int ROSE = 0xFFFF8FC8;
    private static final int GOLD = 0xFFFFD478;
    private static final int PALE_GOLD = 0xFFFFF0C4;
    private static final int DEEP_ROSE = 0xFFC4407F;
    private static final int SHELL = 0xFF3A1226;       // plush cocoon body
    private static final int SHELL_DEEP = 0xFF190711; // cocoon shadow
    private static final int HAZE = 0xFF43162E;        // confetti haze

    private static final int NOMINAL = 98;
    // the fold (the hit) and the burst are placed at these fractions of the duration
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    // self thrust lead before the fold
    private static final int THRUST_LAG = 4;
    private static final int LURE_N = 18;
    private static final int HUGS = 3;
    private static final int RING_SEGMENTS = 26;
    private static final int LURE_HEARTS = 7;
    private static final int RIBBONS = 6;
    private static final int RIBBON_POINTS = 9;
    private static final int SCRAPS = 6;
    private static final int SCRAP_SEGMENTS = 7;
    private static final int BULGE_LIFE = 7;
    private static final int BULGE_CRACKS = 4;
    private static final int GLITTER_LIFE = 60;
    private static final double SHELL_SPAN = 0.68;
    private static final double SHELL_LAT = 1.35;
    private static final double SCRAP_FALL = 0.03;
    private static final double SCRAP_DRAG = 0.972;
    private static final double REST_LIFT = 0.05;
    private static final double SKID = 0.3;
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
    private static final double PROBE_LIFT = 0.5;
    private static final double SKIN = 0.04;

    /** A heart puff. */
    private static final class Heart {
        Vec3 pos;
        Vec3 vel;
        float size;
        float spin;
        int age;
        int life;
    }

    /** A wool scrap torn off the shell, thrown out and settling on the ground. */
    private static final class Scrap {
        Vec3 at;         // anchor point, moved by the flight
        Vec3 out;        // outward direction (UP once landed)
        Vec3 lat;        // across the band (unit)
        Vec3 spin;       // fallback bend axis (unit)
        float span;      // width across the band
        float rise;      // sag along the outward direction
        Vec3 vel;
        int age;
        int life;
        /** Rest floor, probed on the first fall (NaN until then; -inf = never lands). */
        double floor = Double.NaN;
        boolean landed;
    }

    /** A squeeze pulse: a bulge pushing out of the shell. */
    private static final class Bulge {
        Vec3 out;        // outward direction from the shell centre
        Vec3 roll;       // bulge roll axis
        float radius;
        int born;
        boolean heavy;   // hug squeeze vs light shove
    }

    // === live effect pieces ===
    private final List<Heart> hearts = new ArrayList<>();
    private final List<Bulge> bulges = new ArrayList<>();

    /** the scraps torn off by the burst (see {@code renderScraps}) */
    private final List<Scrap> scraps = new ArrayList<>();

    // === beat times, scaled from NOMINAL ===
    private final int lureEnd;
    private final int foldTick;
    private final int thrustTick;
    private final int[] hugTicks = new int[HUGS];
    private final int burstTick;

    // === this tick's measurements (re-read each onTick) ===
    private AABB victimNow;      // live victim bounds
    private double span = 1.0;        // biggest side of {caster, victim}
    private double victimHalf = 0.5;  // victim-box half-width
    private Vec3 casterAt = Vec3.ZERO;
    private double casterHalf = 0.5;  // ribbon root reach around the caster
    private Vec3 shellAt = Vec3.ZERO; // victim centre = cocoon centre
    private Vec3 ringAt = Vec3.ZERO;  // snuggle-ring ground point
    private final Vec3[] ring = new Vec3[RING_SEGMENTS]; // rim points snapped to the ground

    // === animation envelopes ===
    private float lure;   // lure progress
    private float reach;  // reach progress toward the fold
    private float fold;   // how closed the shell is
    private float bundle; // squeeze pulse of the shell, decays each tick
    private float burst;  // release expansion, decays each tick
    private float glow;   // ring brightness

    // === one-shot state ===
    private boolean folded; // the fold has happened
    private boolean opened; // the burst has happened

    LetsSnuggleForeverFx(Vec3 source, Entity target, Vec3 targetFallback,
                         float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        contactMove();
        // Worked example with duration 100: fold5 = ceil(46.0) = 46, rel5 = max(46 + 3 + 1,
        // floor(62.0)) = 62, and lureEnd = max(4, min(40, beat(18) = 18)) = 18. The burst always
        // lands at least HUGS + 1 ticks after the fold, so the hugs have room even on short
        // durations.
        int fold5 = (int) Math.ceil(duration * CONTACT_MIN);                  // the fold - the hit
        int rel5 = Math.max(fold5 + HUGS + 1, (int) Math.floor(duration * CONTACT_MAX)); // the burst
        // The lure ends at least six ticks before the fold so that the reach beat gets a window.
        // The floor of 4 wins over that gap when the duration is very short.
        lureEnd = Math.max(4, Math.min(fold5 - 6, beat(LURE_N)));
        foldTick = fold5;
        // Clamped to tick 1 so the thrust still fires when the fold comes earlier than THRUST_LAG.
        thrustTick = Math.max(1, foldTick - THRUST_LAG);
        burstTick = rel5;
        // hugs spaced across the fold→burst window, never on or after the burst tick
        int stride = Math.max(1, (burstTick - 1 - foldTick) / (HUGS + 1));
        for (int i = 0; i < HUGS; i++) {
            hugTicks[i] = Math.min(burstTick - 1, foldTick + stride * (i + 1));
        }
        // The boxes and the ring are measured once here so the ring and shell fields hold real
        // points before the first tick or render.
        measure();
    }

    /** scales a tick count given for NOMINAL duration to this duration (at least 1) */
    private int beat(int nominal) {
        // The multiplication happens in int before the float division, so nominal * duration must
        // fit in an int. Example: beat(18) at duration 49 gives round(882 / 98f) = 9.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // === easing helpers ===

    private static float clamp01(float k) {
        return k < 0f ? 0f : k > 1f ? 1f : k;
    }

    private static float ease(float k) { // smoothstep
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /** clamped 0→1 progress of t across [from, to] */
    private static float phase(float t, int from, int to) {
        // An empty or inverted window counts as already complete, which avoids a division by zero.
        return to <= from ? 1f : clamp01((t - from) / (float) (to - from));
    }

    /** biggest side of a box */
    private static double longest(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** The caster's box: the posed box if present, else the drawn entity box, else a box
     *  around the source point. */
    private AABB casterBox() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity user = userEntity();
        return user != null ? drawnBox(user) : new AABB(
                source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** The victim's posed box if present, else the target box. */
    private AABB victimBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Re-reads caster and victim boxes and re-grounds the snuggle ring. */
    private void measure() {
        AABB caster = casterBox();
        victimNow = victimBox();
        span = Math.max(longest(caster), longest(victimNow));
        // The half-width is floored at 0.1 so shell, bulge and heart sizes never collapse on a
        // zero-width box.
        victimHalf = Math.max(0.1, Math.max(victimNow.getXsize(), victimNow.getZsize()) * 0.5);
        casterAt = caster.getCenter();
        casterHalf = Math.max(0.1, (caster.getYsize()
                + Math.max(caster.getXsize(), caster.getZsize())) * 0.25);
        shellAt = victimNow.getCenter();
        // rim points snapped onto the ground
        Vec3 mark = ground();
        // SKIN lifts the ring a little off the ground to keep it from being buried in the surface.
        ringAt = groundAt(mark.x, mark.z).add(0.0, SKIN, 0.0);
        double r0 = ringRadius();
        // The loop runs over ring.length, so the array size sets the number of arcs drawn in
        // renderRing.
        for (int i = 0; i < ring.length; i++) {
            double a = i * (Math.PI * 2.0 / ring.length);
            ring[i] = groundAt(ringAt.x + Math.cos(a) * r0, ringAt.z + Math.sin(a) * r0)
                    .add(0, SKIN, 0);
        }
    }

    /** snuggle ring radius: wide while luring, tighter as the lure completes, flung out on the burst */
    private double ringRadius() {
        // The lure shrinks the radius from 2.1 * span down to 1.1 * span.
        double base = span * (2.1 - 1.0 * lure);
        // During the burst the radius grows back out as burst decays, from victimHalf + 0.6 * span
        // up to victimHalf + 3.2 * span. It never drops below the base radius.
        return burst > 0f ? Math.max(base, victimHalf + span * (0.6 + 2.6 * (1f - burst))) : base;
    }

    /** shell radius: sized from the victim box, growing with the fold and the squeeze */
    private float shellRadius() {
        // The fold grows the shell from 55% to 100% of its full size, and a fresh squeeze (bundle
        // = 1) adds another 10%.
        return (float) (Math.max(victimHalf * 1.2, longest(victimNow) * SHELL_SPAN) * (0.55 + 0.45 * fold)
                * (1.0 + 0.1 * bundle));
    }

    /** a random ground point within radius of around, lifted by lift */
    private Vec3 overGround(Vec3 around, double radius, double lift) {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        // Taking the square root of the random value spreads points evenly over the disc area
        // instead of bunching them near the centre.
        double rr = radius * Math.sqrt(rnd.nextDouble());
        return groundAt(around.x + Math.cos(a) * rr, around.z + Math.sin(a) * rr).add(0, lift, 0);
    }

    // === emitters ===

    private void heart(Vec3 at, double rise, float size, int life) {
        Heart h = new Heart();
        h.pos = at;
        h.vel = new Vec3((rnd.nextDouble() - 0.5) * 0.012, rise, (rnd.nextDouble() - 0.5) * 0.012);
        h.size = size;
        h.spin = (float) (rnd.nextDouble() * Math.PI * 2.0);
        h.life = life;
        hearts.add(h);
    }

    private void advanceHearts() {
        Iterator<Heart> it = hearts.iterator();
        while (it.hasNext()) {
            Heart h = it.next();
            h.vel = h.vel.add(0, 0.0004, 0).scale(0.985);
            h.pos = h.pos.add(h.vel);
            if (++h.age >= h.life) it.remove();
        }
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A squeeze pulse: bulge the shell in a random direction and spray plush dust. */
    private void shove(boolean heavy) {
        Bulge b = new Bulge();
        // random direction, flattened vertically
        Vec3 loose = new Vec3(rnd.nextDouble() - 0.5, (rnd.nextDouble() - 0.5) * 0.7, rnd.nextDouble() - 0.5);
        // A near-zero random vector falls back to the aim direction so normalize never divides by
        // zero.
        b.out = loose.lengthSqr() > 1e-6 ? loose.normalize() : dir;
        Vec3 rolled = b.out.cross(UP);
        // When out is vertical, the cross with UP degenerates, so the roll axis falls back to +X.
        b.roll = rolled.lengthSqr() > 1e-6 ? rolled.normalize() : new Vec3(1, 0, 0);
        // sized off the victim's half-width
        b.radius = (float) (victimHalf * (heavy ? 0.62 : 0.34) * (0.8 + rnd.nextDouble() * 0.4));
        b.born = age;
        b.heavy = heavy;
        bulges.add(b);
        bundle = 1f; // every shove restarts the squeeze envelope
        Vec3 atPoint = shellAt.add(b.out.scale(shellRadius()));
        int dust = heavy ? 9 : 4;
        for (int i = 0; i < dust; i++) {
            Vec3 spray = b.out.add(jitter(0.6)).normalize();
            mote(atPoint, spray.scale(0.05 + rnd.nextDouble() * 0.1), 14 + rnd.nextInt(10),
                    (float) (span * 0.022), rnd.nextBoolean() ? WHITE : PINK, ROSE, 0.006f, 0.95f);
        }
        if (heavy) {
            heart(atPoint, 0.03 + rnd.nextDouble() * 0.02, (float) (span * 0.1), 32 + rnd.nextInt(14));
        }
    }

    /** The burst: scraps tear off the shell surface and are thrown outward and up. */
    private void tear() {
        for (int i = 0; i < SCRAPS; i++) {
            double ang = i * (Math.PI * 2.0 / SCRAPS) + rnd.nextDouble() * 0.3;
            // The latitude range is [-0.35, 0.65] rad, so most scraps leave from the upper half of
            // the shell.
            double lat = (rnd.nextDouble() - 0.35) * 1.0; // biased upward, away from the underside
            Vec3 step = new Vec3(Math.cos(ang) * Math.cos(lat), Math.sin(lat),
                    Math.sin(ang) * Math.cos(lat));
            Vec3 out = step.normalize();
            Scrap s = new Scrap();
            s.at = shellAt.add(out.scale(shellRadius()));
            s.out = out;
            Vec3 aside = out.cross(UP);
            // Same +X fallback as the bulge roll axis, for a scrap thrown straight up or down.
            s.lat = aside.lengthSqr() > 1e-6 ? aside.normalize() : new Vec3(1, 0, 0);
            s.spin = s.lat;
            // size taken from the shell at burst time
            s.span = (float) (shellRadius() * 0.62);
            s.rise = (float) (shellRadius() * 0.26);
            s.vel = out.scale(0.1 + rnd.nextDouble() * 0.13).add(0, 0.07 + rnd.nextDouble() * 0.1, 0);
            s.life = 40 + rnd.nextInt(14);
            scraps.add(s);
        }
    }

    /** the surface a scrap at {@code at} lands on, probed from slightly above it;
     *  -inf = no surface found, never lands. */
    private static double restFloor(Vec3 at) {
        double soc = at.y + PROBE_LIFT;
        // Probing from half a block above the scrap lets it still find the surface it has just
        // sunk into.
        double top = surfaceUnder(at.x, at.z, soc);
        // a result at the probe height means nothing was found
        return top >= soc - 1e-6 ? Double.NEGATIVE_INFINITY : top;
    }

    // === particle ticking ===

    private void advanceScraps() {
        Iterator<Scrap> it = scraps.iterator();
        while (it.hasNext()) {
            Scrap s = it.next();
            if (!s.landed) {
                // gravity + drag
                s.vel = s.vel.subtract(0, SCRAP_FALL, 0).scale(SCRAP_DRAG);
                s.at = s.at.add(s.vel);
                if (s.vel.y < 0.0) {
                    // The floor is probed only once, on the first descending tick, and cached. A
                    // surface change after that is not seen.
                    if (Double.isNaN(s.floor)) s.floor = restFloor(s.at);
                    if (s.at.y < s.floor + REST_LIFT) {
                        // rest slightly above the surface
                        s.at = new Vec3(s.at.x, s.floor + REST_LIFT, s.at.z);
                        // Landing keeps 30% of the horizontal speed as a skid, which the branch
                        // below then damps.
                        s.vel = new Vec3(s.vel.x * SKID, 0, s.vel.z * SKID);
                        s.landed = true;
                        s.out = UP; // lies flat once landed
                        // A landed scrap lies flat, so its sag is cut to keep the strip close to
                        // the ground.
                        s.rise *= 0.3f;
                        // occasional landing sound, not near the end
                        if (age < duration - 4 && rnd.nextInt(3) == 0) {
                            sound(s.at, SoundEvents.WOOL_FALL, 0.3f, 0.6f + rnd.nextFloat() * 0.4f);
                        }
                    }
                }
            } else if (s.vel.lengthSqr() > 1e-5) {
                // slide to a stop after landing
                s.vel = s.vel.scale(0.62);
                s.at = s.at.add(s.vel);
            }
            if (++s.age >= s.life) it.remove();
        }
    }

    @Override
    protected void onTick() {
        // Re-measuring every tick keeps the ring, shell and ribbons attached to moving entities.
        measure(); // re-read boxes + ring ground points

        // The 7 here matches BULGE_LIFE and the 7f used in renderBulges, so all three must change
        // together.
        bulges.removeIf(b -> age - b.born > BULGE_LIFE);

        if (age == 1) {
            sound(ringAt, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 0.9f);
            sound(ringAt, SoundEvents.NOTE_BLOCK_HARP.value(), 0.55f, 1.5f);
        }

        // 1) lure - ring glows up, twinkles drift inward, hearts rise
        if (age <= lureEnd) {
            lure = ease(age / (float) lureEnd);
            glow = lure;
            double ringR = ringRadius();
            for (int i = 0; i < 2; i++) { // inward plush twinkle off the ground ring
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = groundAt(ringAt.x + Math.cos(ang) * ringR, ringAt.z + Math.sin(ang) * ringR);
                Vec3 in = new Vec3(ringAt.x - at.x, 0, ringAt.z - at.z);
                mote(at.add(0, 0.08, 0), (in.lengthSqr() > 1e-6 ? in.normalize() : UP).scale(0.05)
                                .add(0, 0.02, 0), 16 + rnd.nextInt(8), (float) (span * 0.02),
                        PINK, ROSE, -0.0008f, 0.96f);
            }
            // Heart spacing scales with the lure length, with a floor of every second tick.
            if (age % Math.max(2, lureEnd / LURE_HEARTS) == 0) {
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                double rr = ringR * (0.5 + rnd.nextDouble() * 0.5);
                Vec3 at = groundAt(ringAt.x + Math.cos(ang) * rr, ringAt.z + Math.sin(ang) * rr);
                heart(at.add(0, span * 0.1, 0), 0.02 + rnd.nextDouble() * 0.014, (float) (span * 0.085), 40 + rnd.nextInt(18));
                sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.32f, 0.8f + lure * 0.9f); // rising pitch
            }
        }

        // 2) reach - motes stream from the caster to the victim, victim pressed harder
        if (age > lureEnd && age < foldTick) {
            reach = ease(phase(age, lureEnd, foldTick));
            glow = 1f;
            if (age == lureEnd + 1) {
                sound(source, SoundEvents.ALLAY_ITEM_GIVEN, 0.7f, 0.85f);
                sound(source, SoundEvents.WOOL_PLACE, 0.55f, 0.7f);
            }
            for (int i = 0; i < 2; i++) {
                Vec3 on = onCasterBody();
                Vec3 to = shellAt.subtract(on);
                // Skips the mote when the body point sits on the shell centre, where the direction
                // is undefined.
                if (to.lengthSqr() < 1e-6) continue;
                mote(on, to.normalize().scale(0.09 + rnd.nextDouble() * 0.08),
                        12 + rnd.nextInt(6), (float) (span * 0.022), ROSE, PINK, 0f, 0.96f);
            }
            pressTarget(0.55f * reach);
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.34f, 0.85f + reach * 0.7f);
            }
        }

        // 3) self thrust just before the fold
        if (age == thrustTick) {
            thrustSelf(0f);
        }

        // 4) fold - the hit lands, the shell closes, first squeeze
        if (age == foldTick) {
            // Setting reach to zero hides the ribbons from the fold onward, because renderRibbons
            // returns early.
            folded = true;
            reach = 0f;
            strikeTarget(1.1f, AbstractMoveFx.React.CRUMPLE);
            traumaNear(0.4f, 32.0);
            sound(shellAt, SoundEvents.WOOL_PLACE, 1.0f, 0.6f);
            sound(shellAt, SoundEvents.SLIME_SQUISH, 0.8f, 0.55f);
            sound(shellAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.75f, 0.6f);
            shove(true);
        }
        // while wrapped: the shell closes, light squeezes every other tick, victim held pressed
        if (folded && !opened) {
            fold = ease(phase(age, foldTick, foldTick + Math.max(2, beat(6))));
            // The age > foldTick check keeps the light shoves off the fold tick, which already
            // gets a heavy shove.
            if (age % 2 == 0 && age > foldTick) {
                sound(shellAt, SoundEvents.WOOL_HIT, 0.55f, 0.55f + rnd.nextFloat() * 0.45f);
                shove(false);
            }
            pressTarget(0.85f);
        }

        // 5) hug pulses - the last one crumples
        for (int k = 0; k < HUGS; k++) {
            // hugs that fall on the same tick as the previous one are skipped
            if (k > 0 && hugTicks[k] == hugTicks[k - 1]) continue;
            if (age != hugTicks[k]) continue;
            shove(true);
            // Every hug but the last rattles. The last hug crumples and hits hardest, at 0.85 + 2
            // * 0.18 = 1.21.
            strikeTarget(0.85f + k * 0.18f, k == HUGS - 1 ? AbstractMoveFx.React.CRUMPLE : AbstractMoveFx.React.RATTLE);
            traumaNear(0.26f, 30.0);
            sound(shellAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.62f, 0.6f);
            sound(shellAt, SoundEvents.WOOL_BREAK, 0.48f, 0.6f + k * 0.12f);
        }

        if (age == burstTick) {
            // release() sets opened, so the decay block below already runs on this same tick.
            release();
        }

        // 6) opened - shell unfolds, haze over the ring, hearts and glitter off the victim
        if (opened) {
            // Starting from 1, burst reaches zero after 25 ticks and fold after about 9.
            burst = Math.max(0f, burst - 0.04f);
            fold = Math.max(0f, fold - 0.12f);
            if (age % 3 == 0) {
                Vec3 foot = overGround(ringAt, ringRadius() * 0.75, span * 0.1);
                puff(foot, new Vec3(0, 0.012, 0).add(jitter(0.015)), 40 + rnd.nextInt(18),
                        (float) (span * 0.2), 0.035f, HAZE, 0.22f * Math.max(0.2f, glow), 0.0012f, 0.95f);
            }
            if (rnd.nextInt(4) == 0) {
                Vec3 off = onTargetBody();
                heart(off, 0.024 + rnd.nextDouble() * 0.016,
                        (float) (span * 0.065), 34 + rnd.nextInt(16));
            }
            if (rnd.nextInt(3) == 0) {
                mote(onTargetBody(), jitter(0.03).add(0, 0.04, 0),
                        22 + rnd.nextInt(12), (float) (span * 0.016), PALE_GOLD, ROSE, -0.0015f, 0.94f);
            }
        }

        // envelopes decay
        bundle *= 0.86f;
        if (opened) {
            glow = Math.max(0f, glow - 0.03f);
        }

        // Advancing after the emitters means particles spawned this tick already move once before
        // the first render.
        advanceHearts();
        advanceScraps();
    }

    /** The opening moment: shell bursts, confetti fountains up, victim is knocked down. */
    private void release() {
        opened = true;
        burst = 1f;
        // The hardest hit of the move lands with the knockdown at the burst.
        strikeTarget(1.9f, AbstractMoveFx.React.KNOCKDOWN);
        traumaNear(0.95f, 40.0);
        sound(shellAt, SoundEvents.WOOL_BREAK, 1.0f, 0.6f);
        sound(shellAt, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.2f);
        sound(shellAt, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.85f, 1.2f);
        sound(shellAt, SoundEvents.ALLAY_ITEM_GIVEN, 0.6f, 1.45f);
        tear();
        for (int i = 0; i < 34; i++) { // plush confetti
            // The y range is [-0.25, 0.75], so the confetti is biased upward.
            Vec3 pox = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.25, rnd.nextDouble() - 0.5);
            Vec3 v = pox.lengthSqr() > 1e-6 ? pox.normalize() : UP;
            mote(shellAt.add(v.scale(shellRadius() * 0.8)), v.scale(0.16 + rnd.nextDouble() * 0.22),
                    40 + rnd.nextInt(22), (float) (span * 0.026), rnd.nextBoolean() ? WHITE : GOLD, ROSE, 0.01f, 0.95f);
        }
        for (int i = 0; i < 6; i++) { // hearts around the victim
            Vec3 puff = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            heart(shellAt.add(puff.scale(victimHalf * 0.9)), 0.034 + rnd.nextDouble() * 0.022,
                    (float) (span * 0.12), 44 + rnd.nextInt(18));
        }
        // haze spilling off the opening
        for (int i = 0; i < 9; i++) {
            puff(shellAt.add(jitter(victimHalf * 1.1)), jitter(0.05).add(0, 0.03, 0),
                    34 + rnd.nextInt(16), (float) (span * 0.2), 0.045f, HAZE, 0.3f, 0.0012f, 0.94f);
        }
    }

    // === rendering ===

    @Override
    protected void renderCore(VertexConsumer t, Vec3 c, Vector3f r, Vector3f uv, float time) {
        renderRing(t, c);
        renderRibbons(t, c, r, uv, time);
        renderSeam(t, c);
        renderBulges(t, c, r, uv, time);
        renderHearts(t, c, r, uv, time);
    }

    /** the snuggle ring: alternating rose/pink arcs around ringAt, each at its rim point's
     *  ground height */
    private void renderRing(VertexConsumer t, Vec3 c) {
        if (glow <= 0.03f) return;
        // glow and fade are multiplied in, so the ring stays invisible until both are high enough.
        float a = 0.5f * glow * fade;
        if (a <= 0.02f) return;
        float rr = (float) ringRadius();
        double arc = Math.PI * 2.0 / ring.length;
        for (int i = 0; i < ring.length; i++) {
            double a0 = i * arc;
            Vec3 p0 = ring[i];
            // Each arc is drawn around ringAt at the height of its own rim point, which lets the
            // ring follow uneven ground.
            FxGeometry.ringArc(t, c, ringAt.x, p0.y + 0.01, ringAt.z, rr, (float) (span * 0.1), a0, a0 + arc,
                    i % 2 == 0 ? ROSE : PINK, a, 2);
        }
    }

    /** The reach ribbons: six bowed ribbons from around the caster to around the victim,
     *  straightening as the reach completes. */
    private void renderRibbons(VertexConsumer t, Vec3 c, Vector3f r, Vector3f uv, float time) {
        if (reach <= 0.03f) return;
        float a = 0.55f * reach * fade;
        for (int i = 0; i < RIBBONS; i++) {
            double base = i * (Math.PI / 3.0);
            double ang = base + time * 0.05; // slow spin
            Vec3 from = casterAt.add(aroundAim(base).scale(casterHalf));
            // The bow shrinks to 40% as the reach completes, so the ribbons straighten.
            Vec3 bow = aroundAim(ang).scale(span * 0.55 * (1.0 - 0.6 * reach));
            Vec3[] pts = new Vec3[RIBBON_POINTS];
            for (int p = 0; p < pts.length; p++) {
                float k = p / (float) (pts.length - 1);
                // straight line bowed outward by a sine arch
                Vec3 net = from.lerp(shellAt.add(aroundAim(ang).scale(victimHalf * 0.9)), k);
                // The sine is zero at both ends, so the bow leaves the endpoints on the caster and
                // the victim.
                pts[p] = net.add(bow.scale(Math.sin(k * Math.PI)));
            }
            FxGeometry.ribbon(t, c, r, uv, pts, (float) (span * 0.03), (float) (span * 0.075),
                    PINK, ROSE, a * 0.5f, a);
        }
    }

    /** horizontal facing; falls back to +X when the aim is vertical */
    private Vec3 flatFacing() {
        Vec3 df = new Vec3(dir.x, 0, dir.z);
        return df.lengthSqr() > 1e-6 ? df.normalize() : new Vec3(1, 0, 0);
    }

    /** The seam: a ring around the facing axis, a ring around the vertical axis, and faint
     *  stitch bands over the shell. */
    private void renderSeam(VertexConsumer t, Vec3 c) {
        if (fold <= 0.03f) return;
        float a = 0.7f * fold * fade;
        float r = shellRadius();
        Vec3 face = flatFacing();
        FxGeometry.ringDir(t, c, shellAt.x, shellAt.y, shellAt.z, face, r * 1.02f,
                (float) (span * 0.055), ROSE, a, 26); // the closing seam
        FxGeometry.ringDir(t, c, shellAt.x, shellAt.y, shellAt.z, UP, r * 1.0f,
                (float) (span * 0.035), DEEP_ROSE, a * 0.7f, 26); // ring around the up axis
        FxGeometry.sphereBand(t, c, shellAt, UP, r * 1.04f, -1.35f, 1.35f, 3, 16,
                DEEP_ROSE, ROSE, 0.1f * a, 0.22f * a); // stitch traces
    }

    /** the bulges: a fading disc with a rim and four strands, swelling off the shell */
    private void renderBulges(VertexConsumer t, Vec3 c, Vector3f r, Vector3f uv, float time) {
        float gather = shellRadius();
        for (Bulge b : bulges) {
            // The age is measured against the render time, so bulges fade smoothly between ticks.
            float k = clamp01((time - b.born) / BULGE_LIFE);
            float a = (1f - k) * fade;
            if (a <= 0.02f) continue;
            float swell = b.radius * (0.7f + 1.4f * k); // grows as it fades
            Vec3 at = shellAt.add(b.out.scale(gather * (1.0 + 0.22 * (1f - k)))); // sinks back as it fades
            FxGeometry.disc(t, c, at, b.out, swell, 14, WHITE, ROSE, 0.85f * a, 0f);
            FxGeometry.ringDir(t, c, at.x, at.y, at.z, b.out, swell * 1.25f,
                    swell * 0.26f, b.heavy ? WHITE : PINK, 0.7f * a, 16);
            Vec3 p0 = b.roll;
            Vec3 p1 = b.out.cross(p0);
            for (int i = 0; i < 4; i++) {
                double an = i * (Math.PI / 2.0) + b.born * 0.6; // per-bulge rotated strands
                Vec3 sp = p0.scale(Math.cos(an)).add(p1.scale(Math.sin(an)));
                Vec3 tip = at.add(sp.scale(swell * (1.7 + 1.5 * k))).subtract(b.out.scale(swell * 0.25));
                FxGeometry.segment(t, c, r, uv, at, tip, swell * 0.11f, WHITE, 0.55f * a);
            }
        }
    }

    /** heart puffs: little two-lobed hearts drawn camera-facing */
    private void renderHearts(VertexConsumer t, Vec3 c, Vector3f r, Vector3f uv, float time) {
        for (Heart h : hearts) {
            // age stays below life because hearts are removed at age >= life, so k stays under 1.
            float k = (float) h.age / h.life;
            float a = (1f - k * k) * fade; // hold bright, thin out toward the end
            if (a <= 0.02f) continue;
            float sz = h.size * (0.7f + 0.5f * k); // grows as it ages
            heartShape(t, c, r, uv, h.pos, sz, (float) (h.spin + Math.sin(time * 0.06 + h.spin) * 0.25), WHITE, ROSE, 0.85f * a);
        }
    }

    /** a heart out of two spark lobes and a tapering shard, rolled about the view axis */
    private static void heartShape(VertexConsumer t, Vec3 c, Vector3f r, Vector3f uv, Vec3 at, float sz,
                                   float roll, int core, int rim, float alpha) {
        double cs = Math.cos(roll), sn = Math.sin(roll);
        Vec3 s = new Vec3(r.x, r.y, r.z).scale(cs).add(new Vec3(uv.x, uv.y, uv.z).scale(sn));
        Vec3 fw = new Vec3(uv.x, uv.y, uv.z).scale(cs).subtract(new Vec3(r.x, r.y, r.z).scale(sn));
        Vec3 lob1 = at.add(s.scale(sz * 0.44)).add(fw.scale(sz * 0.36));
        Vec3 lob2 = at.subtract(s.scale(sz * 0.44)).add(fw.scale(sz * 0.36));
        FxGeometry.spark(t, c, r, uv, lob1.x, lob1.y, lob1.z, sz * 0.46f, core, rim, alpha);
        FxGeometry.spark(t, c, r, uv, lob2.x, lob2.y, lob2.z, sz * 0.46f, core, rim, alpha);
        FxGeometry.shard(t, c, at.add(fw.scale(sz * 0.34)), at.subtract(fw.scale(sz * 1.05)),
                sz * 0.6f, s, rim, core, alpha);
    }

    /** the dark pass: the cocoon shell and the torn scraps */
    @Override
    protected void renderDark(VertexConsumer fc, Vec3 c, Vector3f r, Vector3f uv, float time) {
        renderShell(fc, c);
        renderScraps(fc, c);
    }

    private void renderShell(VertexConsumer fc, Vec3 c) {
        if (fold <= 0.03f) return;
        float a = 0.94f * fold * fade;
        float gather = shellRadius();
        // band clamped to ±1.35 rad, leaving the poles open
        FxGeometry.sphereBand(fc, c, shellAt, UP, gather, -1.35f, 1.35f, 5, 18, SHELL_DEEP, SHELL, a, a);
        if (bundle > 0.05f) {
            // mid-squeeze: a slightly larger second band puffing out
            FxGeometry.sphereBand(fc, c, shellAt, UP, gather * (1f + 0.07f * bundle), -1.35f, 1.35f, 3, 14,
                    SHELL, SHELL_DEEP, 0.45f * bundle * fade, 0.25f * bundle * fade);
        }
    }

    /** the scraps: sagging ridged strips across their band, fading out over their last ticks */
    private void renderScraps(VertexConsumer fc, Vec3 c) {
        for (Scrap s : scraps) {
            // fade over the last 16 ticks of life
            float k = 1f - clamp01((s.age - (s.life - 16)) / 16f);
            float a = 0.9f * k * fade;
            if (a <= 0.02f) continue;
            Vec3 spanV = s.lat;
            Vec3 off = s.out.cross(spanV);
            // Once landed, out is UP, and a lateral axis built from UP makes the cross nonzero.
            // The fallback covers any remaining degenerate case.
            if (off.lengthSqr() < 1e-6) off = s.spin; // degenerate cross: fall back to the spin axis
            for (int i = 0; i < SCRAP_SEGMENTS; i++) {
                float k0 = i / (float) SCRAP_SEGMENTS - 0.5f;      // [-0.5, 0.5] across
                float k1 = (i + 1) / (float) SCRAP_SEGMENTS - 0.5f;
                Vec3 p0 = s.at.add(spanV.scale(k0 * s.span)).add(s.out.scale(-Math.abs(k0) * s.rise));
                Vec3 p1 = s.at.add(spanV.scale(k1 * s.span)).add(s.out.scale(-Math.abs(k1) * s.rise));
                // ends sag by -|k| * rise, peak in the middle
                Vec3 lift = off.scale(s.span * 0.22);
                Vec3 rd = s.out.scale(s.rise * 0.5);
                FxGeometry.ridgeSpan(fc, c, p0, p1, lift, lift, rd, rd, SHELL, SHELL_DEEP, a, a);
            }
        }
    }

}
