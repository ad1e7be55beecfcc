package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Pollen Puff</b> &mdash; a ball of pollen gathers just ahead of the caster, drawing its grains in one by one, is lobbed
 * in an arc to the impact point and bursts there: a bloom, a spray of motes, falling specks and lingering puffs. Part of the
 * pollen clings to the target's body, glinting at first and then dulling, while the rest settles as dust around its feet.
 */
final class PollenPuffFx extends AbstractMoveFx {
    /** The nominal length in ticks that the phase beats below are written for. */
    private static final int NOMINAL = 50;
    /** Phase beats at the nominal length ({@link #beat} scales them): gather end, impact, cling end, settle end. */
    private static final int GATHER_END = 16, IMPACT = 28, CLING_END = 38, SETTLE_END = 50;

    /**
     * These are counts and caps. Clings stop at CLINGS in total, and flight and burst specks stop
     * at MAX_SPECKS. The floor grains bypass that cap.
     */
    private static final int GRAINS = 60, CLINGS = 40, CLINGS_AT_BURST = 14, CLINGS_PER_TICK = 3, MAX_SPECKS = 70, FLOOR_GRAINS = 20;
    /** Ticks a grain takes to be drawn from the coat into the ball. */
    private static final int DRAW_IN = 10;
    /** Ticks the burst bloom takes to fade out. */
    private static final float BLOOM_TICKS = 6f;

    private static final int POLLEN = 0xFFF2C438;      // straw (pollen dust)
    private static final int POLLEN_DEEP = 0xFFC08A14;
    private static final int CORE = 0xFF6E7A2A;        // the ball's dark core
    private static final int BLOOM = 0xFFFFF7DC;       // bright cream burst flash
    private static final int DULL = 0xFF7A6B3A;        // settled, clinging dust
    private static final int DUST = 0xFF5C4F2A;        // the lingering puffs and the dulled coat's deep tone

    private static final class Grain { Vec3 out; double seat, phase; int arrive; float size; }
    private static final class Speck {
        Vec3 pos, prev, vel; int age, life; float size; double floor; boolean landed;
    }
    /** A cling, in target-box-relative coords so it follows a moving body: {@code n} is the spot's position on the box, each
     *  component in [-1,1] (e.g. {@code y=-1} is the bottom face), {@code out} the outward direction. */
    private static final class Cling { Vec3 n, out; float size; double phase; }

    private final List<Grain> grains = new ArrayList<>();
    private final List<Speck> specks = new ArrayList<>();
    private final List<Cling> clings = new ArrayList<>();

    // The phase beats scaled to {@code duration}; each clamped so the phases keep their order whatever the length.
    private final int gatherEnd = Math.max(6, beat(GATHER_END));
    /**
     * The phase beats are clamped so each phase keeps a minimum length: at least 6 ticks of
     * flight, 4 of cling and 6 of settle. For example, with a 20-tick duration the beats give 6,
     * 11, 15 and 20, and the clamps turn these into 6, 12, 16 and 22. The clamps also keep the
     * later divisions by (impact - gatherEnd) and (settleEnd - clingEnd) off zero.
     */
    private final int impact = Math.max(gatherEnd + 6, beat(IMPACT));
    private final int clingEnd = Math.max(impact + 4, beat(CLING_END));
    private final int settleEnd = Math.max(clingEnd + 6, beat(SETTLE_END));
    private final int drawIn;

    private Vec3 launch;                   // the ball's position at the throw tick
    private Vec3 burstAt;                  // the impact point, fixed at the burst
    private boolean burst, floored;

    PollenPuffFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The draw-in window is kept to at least 2 ticks and leaves room for staggered arrivals
        // before gatherEnd. At the nominal length drawIn is 10 and span is 6, so arrivals fall on
        // ticks 10 to 16.
        drawIn = Math.max(2, Math.min(DRAW_IN, gatherEnd - 2));
        int span = Math.max(2, gatherEnd - drawIn);
        for (int i = 0; i < GRAINS; i++) {
            Grain g = new Grain();
            g.out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5);
            // A direction this short cannot be normalized reliably, so it falls back to straight
            // up.
            g.out = g.out.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : g.out.normalize();
            g.seat = 0.35 + rnd.nextDouble() * 0.65;            // how deep in the ball this grain sits
            g.phase = rnd.nextDouble() * Math.PI * 2;            // its phase in the wobble
            // Arrivals are spread evenly over span, plus a random 0 or 1. The last grain at the
            // nominal length gets 10 + 5 + 1 = 16, which is still no later than gatherEnd, so
            // every grain arrives during the gather.
            g.arrive = drawIn + (int) (i * span / (double) GRAINS) + rnd.nextInt(2);   // drawn in one by one, in order
            g.size = 0.075f + rnd.nextFloat() * 0.055f;
            grains.add(g);
        }
    }

    /** A nominal beat ({@link #NOMINAL}-tick reading) scaled to the actual duration, at least 1 tick. */
    private int beat(int nominal) {
        // The division is done in float before rounding. For example, a 50-tick beat of 16 read at
        // a 25-tick duration gives round(8.0) = 8.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) {
        return x < 0f ? 0f : x > 1f ? 1f : x;
    }

    private static double clampUnit(double x) {
        return x < -1 ? -1 : x > 1 ? 1 : x;
    }

    private double floorY() {      // the bottom of the target box, where the dust settles
        return targetBox.minY;
    }

    /** The lowest a flying speck may fall: the target's base, or just below the source if that is lower. */
    private double casterFloor() {
        return Math.min(targetBox.minY, source.y - 0.2);
    }

    // ---- Phase model ----

    /** Where the ball gathers: just ahead of and below the source (see {@link #orbAnchor}). */
    private Vec3 anchor() {
        return orbAnchor(source.add(dir.scale(0.45)).subtract(0, 0.15, 0));
    }

    /** The point grains are drawn from, between the anchor and the source. */
    private Vec3 coatBase() {
        return anchor().lerp(source, 0.4);
    }

    /** Where a grain sits before being drawn: out from the coat base along its direction, at least 0.9 from the source and no
     *  lower than the caster floor plus 0.15. */
    private Vec3 coatPoint(Grain g, Vec3 base) {
        Vec3 p = base.add(g.out.scale(0.95));
        // If the coat point lands exactly on the source, it has no direction to push along, so the
        // grain's own direction is used instead.
        if (p.subtract(source).lengthSqr() < 1.0e-6) {
            p = source.add(g.out.scale(0.9));
        } else if (p.subtract(source).length() < 0.9) {
            // Push points too close to the source out to 0.9.
            p = source.add(p.subtract(source).normalize().scale(0.9));
        }
        // Grains are kept at least 0.15 above the lowest floor a speck may fall to.
        return new Vec3(p.x, Math.max(p.y, casterFloor() + 0.15), p.z);
    }

    /** A point on the target box's surface from box-relative coords, following the box as it moves and resizes. */
    private Vec3 onSurface(Vec3 n) {
        Vec3 c = targetBox.getCenter();
        return c.add(n.x * targetBox.getXsize() * 0.5, n.y * targetBox.getYsize() * 0.5, n.z * targetBox.getZsize() * 0.5);
    }

    /** The ball's radius: grows while gathering, then swells a little in flight, capped at 0.58. */
    private float ballRadius(float age) {
        // The ball's radius runs from 0.12 at the start to 0.42 at gatherEnd, then grows by up to
        // 0.1 more during the flight, reaching 0.52 at impact.
        float fill = 0.12f + 0.3f * clamp01(age / gatherEnd);
        if (age <= gatherEnd) {
            return fill;
        }
        float knead = clamp01((age - gatherEnd) / (impact - gatherEnd));
        return Math.min(0.58f, fill + 0.1f * knead);
    }

    /** The ball's center: at the anchor while gathering, then a lob from the launch point to {@link #impactPoint}, its arc
     *  height growing with distance. */
    private Vec3 ballAt(float age) {
        // launch is null until the throw tick. Render calls between ticks can ask for the position
        // before that, and they get the anchor.
        if (age <= gatherEnd || launch == null) {
            return anchor();
        }
        float p = clamp01((age - gatherEnd) / (impact - gatherEnd));
        Vec3 flat = launch.add(impactPoint.subtract(launch).scale(p));
        // sin(p·π) is zero at both ends, so the ball starts exactly at launch and ends exactly at
        // impactPoint. At a surfaceDist of 10, the peak is 2.4 + 1.4 = 3.8 blocks above the
        // straight line.
        double apex = Math.sin(p * Math.PI) * (2.4 + surfaceDist * 0.14);
        return flat.add(0, apex, 0);
    }

    private Vec3 grainAt(Grain g, float age) {
        return grainAt(g, age, ballAt(age), ballRadius(age), coatBase());
    }

    /** A grain's position: eased from its coat point to its seat on the ball during its draw-in, then riding the ball with a
     *  slight wobble. */
    private Vec3 grainAt(Grain g, float age, Vec3 ball, float skin, Vec3 coatBase) {
        Vec3 seat = ball.add(g.out.scale(skin * g.seat + Math.sin(age * 0.45 + g.phase) * 0.022));
        if (age >= g.arrive) {
            return seat;
        }
        // Each grain starts moving drawIn ticks before its arrival. Before that, p is 0 and the
        // grain waits at its coat point.
        float p = clamp01((age - (g.arrive - drawIn)) / (float) drawIn);
        // This is a smoothstep curve. It maps 0.5 to 0.5 and has zero slope at 0 and at 1.
        p = p * p * (3.0f - 2.0f * p);                        // ease in-out
        return coatPoint(g, coatBase).lerp(seat, p);
    }

    /** How far the coat has dulled, from the cling end to the settle end. */
    private float dull(float age) {
        return clamp01((age - clingEnd) / (settleEnd - clingEnd));
    }

    /** The bloom's strength: full at the burst, fading out over {@link #BLOOM_TICKS}. */
    private float bloomAt(float age) {
        // The bloom is at 1 on the impact tick and reaches 0 BLOOM_TICKS, or 6 ticks, later.
        return burst ? clamp01(1.0f - (age - impact) / BLOOM_TICKS) : 0.0f;
    }

    // ---- State mutation (ticks only) ----

    private void speck(Vec3 p, Vec3 v, int life, double floor) {
        if (specks.size() >= MAX_SPECKS) {
            return;
        }
        addSpeck(p, v, life, floor);
    }

    /** Adds a speck without checking the {@link #MAX_SPECKS} cap. */
    private Speck addSpeck(Vec3 p, Vec3 v, int life, double floor) {
        Speck s = new Speck();
        s.pos = p;
        s.prev = p;
        s.vel = v;
        s.life = life;
        s.floor = floor;
        s.size = 0.09f + rnd.nextFloat() * 0.07f;
        specks.add(s);
        return s;
    }

    /** Moves falling specks under gravity and drag until they reach their floor, and removes expired ones. */
    private void advanceSpecks() {
        Iterator<Speck> it = specks.iterator();
        while (it.hasNext()) {
            Speck s = it.next();
            // The previous position is stored before moving so that rendering can interpolate
            // between ticks.
            s.prev = s.pos;
            if (!s.landed) {
                // Gravity is applied first and drag after. Each tick the speed is multiplied by
                // 0.92.
                s.vel = s.vel.add(0, -0.01, 0).scale(0.92);
                s.pos = s.pos.add(s.vel);
                // A speck that crosses its floor snaps to it and stops. From then on it only ages.
                if (s.pos.y <= s.floor) {
                    s.pos = new Vec3(s.pos.x, s.floor, s.pos.z);
                    s.vel = Vec3.ZERO;
                    s.landed = true;
                }
            }
            // Age keeps counting after a speck lands, so landed specks also expire at their life.
            if (++s.age >= s.life) {
                it.remove();
            }
        }
    }

    // ---- Per-tick simulation ----

    @Override
    protected void onTick() {
        // The opening sounds play once, on the first tick.
        if (age == 1) {
            sound(source, SoundEvents.BONE_MEAL_USE, 0.75f, 1.2f);
            sound(source, SoundEvents.CROP_BREAK, 0.6f, 1.45f);
        }

        // 1) Gather: the ball forms at the anchor and the grains are drawn into it, each giving off a mote as it arrives.
        if (age <= gatherEnd) {
            gatherSelf(0.7f);
            cupSelf(0.6f);
            Vec3 ball = ballAt(age);
            float skin = ballRadius(age);
            Vec3 coat = coatBase();
            for (Grain g : grains) {
                // Each grain gives off its mote only on its own arrival tick, exactly once.
                if (age != g.arrive) {
                    continue;
                }
                mote(grainAt(g, age, ball, skin, coat), jitter(0.03), 8, 0.04f, POLLEN, BLOOM, 0.0f, 0.94f);
            }
            if (age % 3 == 0) {
                sound(anchor(), SoundEvents.BEE_POLLINATE, 0.38f, 0.85f + age / (float) gatherEnd * 0.6f);
            }
            if (age % 5 == 0) {
                sound(anchor(), SoundEvents.AZALEA_LEAVES_BREAK, 0.3f, 1.5f);
            }
            // Returning here keeps the gather ticks out of every later phase.
            return;
        }

        // 2) Throw: the ball leaves from the anchor.
        if (age == gatherEnd + 1) {
            launch = anchor();
            thrustSelf(0.0f);
            sound(launch, SoundEvents.WIND_CHARGE_THROW, 0.8f, 0.95f);
            sound(launch, SoundEvents.AZALEA_LEAVES_BREAK, 0.7f, 1.05f);
            sound(launch, SoundEvents.CROP_BREAK, 0.55f, 0.85f);
        }

        // 3) Flight: the ball rides its arc, shedding falling specks and a trail of motes.
        if (age < impact) {
            Vec3 ball = ballAt(age);
            // Flight specks fall to casterFloor, which is the lower of the target base and the
            // point just below the source. This lets specks shed near the caster land on the
            // caster's ground.
            double floor = casterFloor() + 0.04;
            for (int i = 0; i < 2; i++) {
                speck(ball.add(jitter(ballRadius(age) * 0.9)), jitter(0.025).subtract(dir.scale(0.02)),
                        26 + rnd.nextInt(14), floor);
            }
            for (int i = 0; i < 3; i++) {
                mote(ball.add(jitter(0.22)), jitter(0.03).subtract(dir.scale(0.03)), 12 + rnd.nextInt(8), 0.05f,
                        POLLEN, BLOOM, 0.004f, 0.95f);
            }
            if (age % 4 == 0) {
                sound(ball, SoundEvents.BEE_POLLINATE, 0.26f, 1.55f);
            }
            advanceSpecks();
            return;
        }

        // 4) Burst: strike the target, coat its body and throw out specks, motes and puffs.
        if (!burst) {
            // burst being set makes this block run once, on the first tick at or after impact. The
            // return below delays the cling phase by a tick.
            burst = true;
            // The impact point is frozen here. Later effects stay at the burst point even if
            // impactPoint moves.
            burstAt = impactPoint;
            strikeTarget(1.4f, React.WOOZY);
            traumaNear(0.3f, 28.0);
            sound(burstAt, SoundEvents.SPLASH_POTION_BREAK, 1.0f, 1.3f);
            sound(burstAt, SoundEvents.SPORE_BLOSSOM_BREAK, 0.95f, 0.75f);
            sound(burstAt, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.8f);
            sound(burstAt, SoundEvents.MOSS_BREAK, 0.7f, 1.15f);

            settleOnBody(CLINGS_AT_BURST);

            // Burst specks fall to the target's own base, not to the caster floor.
            double floor = floorY() + 0.04;
            for (int i = 0; i < 30; i++) {      // specks flung out, falling to the target's floor
                Vec3 d = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                speck(burstAt.add(d.scale(0.2)), d.scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.05, 0),
                        30 + rnd.nextInt(16), floor);
            }
            for (int i = 0; i < 22; i++) {      // bright motes flying outward
                Vec3 d = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(burstAt, d.scale(0.10 + rnd.nextDouble() * 0.20), 18 + rnd.nextInt(12), 0.07f,
                        rnd.nextBoolean() ? POLLEN : BLOOM, POLLEN_DEEP, 0.006f, 0.94f);
            }
            for (int i = 0; i < 7; i++) {       // slow puffs of dust lingering in the air
                puff(burstAt.add(jitter(0.4)), jitter(0.035).add(0, 0.015, 0), 30 + rnd.nextInt(14),
                        0.34f, 0.045f, DUST, 0.26f);
            }
            advanceSpecks();
            return;
        }

        // 5) Cling: more pollen settles on the body and glints off it; afterwards the coat dulls and dust lies at the feet.
        if (age <= clingEnd) {
            settleOnBody(CLINGS_PER_TICK);
            // This guard is needed because Random.nextInt(0) throws an exception.
            if (age % 3 == 0 && !clings.isEmpty()) {
                Cling c = clings.get(rnd.nextInt(clings.size()));
                Vec3 p = onSurface(c.n);
                mote(p.add(c.out.scale(0.12)), c.out.scale(0.015).add(0, 0.015, 0), 12, 0.045f, POLLEN, BLOOM, -0.002f, 0.95f);
            }
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.HONEY_DRINK, 0.3f, 1.5f);
            }
        } else {
            // floored makes the feet scatter happen only once, on the first tick after clingEnd.
            if (!floored) {
                floored = true;
                scatterAtFeet();
            }
            if (age % 5 == 0) {
                sound(ground(), SoundEvents.SAND_BREAK, 0.26f, 1.35f - dull(age) * 0.4f);
            }
        }
        advanceSpecks();
    }

    /** Adds up to {@code budget} clings (at most {@link #CLINGS} in all) where the line from the burst point to a random point
     *  inside the target box enters the slightly inflated box, or at that inner point if the line misses. */
    private void settleOnBody(int budget) {
        // There are no clings before the burst, because they are aimed from the burst point.
        if (burstAt == null) {
            return;
        }
        Vec3 boxCenter = targetBox.getCenter();
        // Half-sizes have a floor of 0.1, so a flat or zero-sized box never leads to a division by
        // zero below.
        double hx = Math.max(0.1, targetBox.getXsize() * 0.5);
        double hy = Math.max(0.1, targetBox.getYsize() * 0.5);
        double hz = Math.max(0.1, targetBox.getZsize() * 0.5);
        for (int i = 0; i < budget && clings.size() < CLINGS; i++) {
            Vec3 inner = inBox(targetBox);
            // The box is inflated so the entry point sits just outside the body surface. AABB.clip
            // gives an empty result when the segment misses the box.
            Vec3 hit = targetBox.inflate(0.04).clip(burstAt, inner).orElse(null);
            Vec3 at = hit != null ? hit : inner;
            Vec3 out = at.subtract(boxCenter);
            out = out.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : out.normalize();
            Cling c = new Cling();
            // A point on the inflated box can lie slightly beyond half a side. The clamp keeps
            // each component of n within [-1,1].
            c.n = new Vec3(clampUnit((at.x - boxCenter.x) / hx), clampUnit((at.y - boxCenter.y) / hy), clampUnit((at.z - boxCenter.z) / hz));
            c.out = out;
            c.size = 0.085f + rnd.nextFloat() * 0.06f;
            c.phase = rnd.nextDouble() * Math.PI * 2;
            clings.add(c);
        }
    }

    /** Lays landed specks in a ring around the target's feet. */
    private void scatterAtFeet() {
        Vec3 feet = ground();
        double spread = Math.max(0.5, targetBox.getXsize());
        for (int i = 0; i < FLOOR_GRAINS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = spread * (0.6 + rnd.nextDouble() * 0.8);
            Vec3 p = new Vec3(feet.x + Math.cos(a) * r, floorY() + 0.03, feet.z + Math.sin(a) * r);
            // Floor grains last through the settle phase plus 16 ticks, with a minimum of 12. At
            // the nominal length that is 12 + 16 = 28.
            Speck s = addSpeck(p, Vec3.ZERO, Math.max(12, settleEnd - clingEnd + 16), floorY() + 0.03);
            s.landed = true;
        }
    }

    // ---- Render ----

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The ball's bright shell, before the burst.
        if (!burst) {
            Vec3 ball = ballAt(t);
            float skin = ballRadius(t);
            float fill = clamp01(t / gatherEnd);
            FxGeometry.sphereBand(buf, cam, ball, new Vec3(0, 1, 0), skin * 1.45f, -1.5707964f, 1.5707964f, 2, 10,
                    POLLEN, BLOOM, 0.13f * fill * fade, 0.19f * fill * fade);
        }

        // The burst bloom: a sphere around the burst point that grows as it fades.
        float bloom = bloomAt(t);
        // Very faint blooms below 0.03 are skipped, and none is drawn before burstAt exists.
        if (bloom > 0.03f && burstAt != null) {
            // The bloom sphere grows from half its base reach at full strength to twice its base
            // reach as it fades. The base reach is at least 0.9.
            float reach = (float) (Math.max(0.9, targetBox.getSize() * 0.55) * (0.5 + 1.5 * (1.0f - bloom)));
            FxGeometry.sphereBand(buf, cam, burstAt, dir, reach, -1.5707964f, 1.5707964f, 3, 12,
                    POLLEN, BLOOM, 0.22f * bloom * fade, 0.46f * bloom * fade);
        }

        // Every fifth cling glints, each on its own phase, fading as the coat dulls.
        float shine = 1.0f - dull(t);
        if (shine > 0.05f) {
            // Only clings with an index of 0, 5, 10 and so on glint.
            for (int i = 0; i < clings.size(); i += 5) {
                Cling c = clings.get(i);
                float k = (float) (0.55 + 0.45 * Math.sin(t * 0.3 + c.phase));
                Vec3 base = onSurface(c.n);
                FxGeometry.disc(buf, cam, base.add(c.out.scale(0.06)), c.out, c.size * 0.9f, 6,
                        BLOOM, POLLEN, 0.55f * shine * k * fade, 0f);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The ball's dark core and the grains being drawn into it.
        if (!burst) {
            Vec3 ball = ballAt(t);
            float skin = ballRadius(t);
            Vec3 coat = coatBase();
            float fill = clamp01(t / gatherEnd);
            FxGeometry.sphereBand(fog, cam, ball, new Vec3(0, 1, 0), skin * 0.62f, -1.5707964f, 1.5707964f, 2, 8,
                    CORE, CORE, 0.85f * fill * fade, 0.85f * fill * fade);
            for (Grain g : grains) {
                // A grain is drawn from the moment its draw-in begins. After the burst, no grains
                // are drawn at all.
                if (t < g.arrive - drawIn) {
                    continue;   // not being drawn yet
                }
                Vec3 p = grainAt(g, t, ball, skin, coat);
                FxGeometry.shard(fog, cam, p.subtract(g.out.scale(g.size * 0.5)), p.add(g.out.scale(g.size * 0.9)),
                        g.size * 0.34f, POLLEN_DEEP, POLLEN, 0.95f * fade);
            }
        }

        // Specks, interpolated between ticks: pointed along their velocity while falling, slowly turning once landed.
        float partial = clamp01(t - age);
        for (Speck s : specks) {
            Vec3 p = s.prev.lerp(s.pos, partial);
            // A landed or stopped speck has no velocity to point along, so its heading spins with
            // its age.
            Vec3 vd = s.landed || s.vel.lengthSqr() < 1.0e-6 ? new Vec3(Math.cos(s.age * 0.4), 0, Math.sin(s.age * 0.4))
                    : s.vel.normalize();
            // Opacity fades linearly to zero at the end of the speck's life.
            float al = 0.9f * (1.0f - s.age / (float) s.life) * fade;
            FxGeometry.shard(fog, cam, p.subtract(vd.scale(s.size * 0.5)), p.add(vd.scale(s.size * 0.6)), s.size * 0.32f,
                    POLLEN_DEEP, s.landed ? DULL : POLLEN, al);
        }

        // The coat of clings on the body, dulling over the settle phase.
        float d = dull(t);
        int coat = FxGeometry.lerpColor(POLLEN, DULL, d);
        int coatDeep = FxGeometry.lerpColor(POLLEN_DEEP, DUST, d);
        // The disc size follows the target's height, with a minimum radius of 0.1.
        float discR = (float) Math.max(0.1, targetBox.getYsize() * 0.1);
        for (Cling c : clings) {
            FxGeometry.disc(fog, cam, onSurface(c.n).add(c.out.scale(0.01)), c.out, discR, 6, coatDeep, coat, 0.92f * fade, 0.55f * fade);
        }
    }
}
