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
 * Bullet Seed: a few husks spill from the muzzle while it loads, then five
 * volleys of three seeds fly straight at the target. The first four volleys
 * fire their seeds one tick apart; the last volley fires all three at once on
 * a longer flight and hits hardest. Spent husks drop to the ground, sprout
 * short shoots, and wilt again.
 */
final class BulletSeedFx extends AbstractMoveFx {

    /** One fired seed: its volley, launch and impact ticks, and its aim point. */
    private static final class Seed {
        int volley;      // which volley (0-4)
        int launch;      // age it leaves the muzzle; staggered within a volley except the last
        int impact;      // age it reaches the target (longer for the last volley)
        double nx, ny, nz; // normalized position inside the target box
        double spin;     // husk tumble rate
        double wobble;   // off-axis tilt phase
        Vec3 from;       // muzzle, captured at launch
        boolean hit;
        final List<Vec3> trail = new ArrayList<>();
    }

    /** A spent husk falling or lying on the ground. */
    private static final class Spent {
        Vec3 pos, prev, vel, axis;
        double phase, spin;
        boolean resting;   // landed; a shoot grows from it
    }

    /** A stem chip that tumbles and fades. */
    private static final class Chip {
        Vec3 pos, prev, vel, along;
        int age; float len;
    }

    /** An impact flash; heavy for the last volley. */
    private static final class Tick {
        Vec3 at, along; int born; boolean heavy;
    }

    // --- Palette (ARGB). The husk is dry brown; everything else is leaf/stem green.
    private static final int SHELL        = 0xFF6B5A2E; // dry seed husk
    private static final int SHELL_DARK   = 0xFF2F2713; // recessed seed seam
    private static final int LIME         = 0xFFB9F248; // leaf tip
    private static final int SPROUT       = 0xFFC9E86A; // warm green
    private static final int STEM_DARK    = 0xFF1C5722; // deep leaf body
    private static final int PALE         = 0xFFF0FFD2; // pale flash

    // --- Nominal timings on a 52-tick scale (scaled by `duration`).
    private static final int NOMINAL_TICKS = 52;
    private static final int LOAD_END      = 8;   // loading phase
    private static final int SPILLS        = 3;   // husks spilled per spill burst
    private static final int VOLLEYS       = 5;
    private static final int VOLLEY_SIZE   = 3;   // seeds per volley
    private static final int[] VOLLEY_AT   = { 8, 14, 20, 26, 32 }; // nominal launch ticks
    private static final int FLIGHT        = 4;   // flight ticks for volleys 0-3
    private static final int FLIGHT_LAST   = 6;   // flight ticks for the last volley
    private static final int SPROUT_AT     = 42;  // shoots start growing from resting husks
    private static final int SHOOT_GROW    = 3;   // ticks to full height
    private static final int WILT_AT       = 48;  // shoots start wilting
    private static final int WILT_TICKS    = 4;

    // --- Limits for trails, chips and impact flashes.
    private static final int TRAIL_POINTS = 5, MAX_CHIPS = 46, CHIP_LIFE = 14, TICK_FLASH = 6;

    private final List<Seed> seeds = new ArrayList<>();
    private final List<Spent> spent = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private final List<Tick> ticks = new ArrayList<>();

    private final double groundY;
    private final double unit;        // scale taken from the target's height
    private final float seedR;        // husk radius
    private final float shootHeight;  // grown stem height

    // --- Scaled at construction ---
    private final int loadEnd;
    private final int[] volleyAt = new int[VOLLEYS]; // scaled launch tick per volley
    private final int sproutAt, wiltAt;
    private final boolean[] volleyThrust = new boolean[VOLLEYS];
    private int volleyStruck = -1; // last volley whose hit reaction has played

    BulletSeedFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.unit = Math.max(1.0, targetBox.getYsize());
        this.seedR = Math.max(0.085F, (float) unit * 0.07F);
        this.shootHeight = (float) unit * 0.18F;

        // Volley launches follow the scaled beats but always stay at least two ticks apart.
        int prev = 0;
        // Each launch is pushed to at least prev + 2, so a short duration that rounds several
        // beats together still keeps volleys apart. With duration 52 the beats are 8, 14, 20, 26,
        // 32; with duration 10 they round to 2, 3, 4, 5, 6 and become 2, 4, 6, 8, 10.
        for (int v = 0; v < VOLLEYS; v++) {
            prev = Math.max(prev + 2, beat(VOLLEY_AT[v]));
            volleyAt[v] = prev;
        }
        // The loading phase ends no later than the first volley and never before tick 2, so the
        // spill bursts at ages 3 and 6 can fall outside it on short durations.
        loadEnd = Math.max(2, Math.min(beat(LOAD_END), volleyAt[0]));
        // Sprouting waits until the last volley has landed plus a margin of three ticks, so at
        // least some husks have had time to settle. At duration 52 that floor is 32 + 6 + 3 = 41,
        // and beat(42) = 42 wins.
        sproutAt = Math.max(volleyAt[VOLLEYS - 1] + FLIGHT_LAST + VOLLEY_SIZE, beat(SPROUT_AT));
        // Wilting starts no earlier than full shoot height, so shootLife reaches 1 before it
        // falls.
        wiltAt = Math.max(sproutAt + SHOOT_GROW, beat(WILT_AT));

        // Seeds: each gets its own aim point, spin and wobble. The last volley
        // launches its three seeds together on the longer flight.
        for (int v = 0; v < VOLLEYS; v++) {
            final boolean last = v == VOLLEYS - 1;
            for (int k = 0; k < VOLLEY_SIZE; k++) {
                Seed s = new Seed();
                s.volley = v;
                // Volleys 0-3 stagger their seeds one tick apart (launch, +1, +2); the last volley
                // fires all three on its launch tick.
                s.launch = volleyAt[v] + (last ? 0 : k);
                s.impact = s.launch + (last ? FLIGHT_LAST : FLIGHT);
                // Aim points stay in the middle 44% of the box horizontally, so the clip in aimOf
                // lands on a side face rather than an edge.
                s.nx = 0.28 + rnd.nextDouble() * 0.44;
                // The last volley aims in a narrower band (0.34-0.50 of the height) so its three
                // seeds converge.
                s.ny = last ? 0.34 + rnd.nextDouble() * 0.16 : 0.30 + rnd.nextDouble() * 0.46;
                s.nz = 0.28 + rnd.nextDouble() * 0.44;
                s.spin = 0.55 + rnd.nextDouble() * 0.5;
                s.wobble = rnd.nextDouble() * Math.PI * 2.0;
                seeds.add(s);
            }
        }
    }

    /** Scale a nominal tick to the actual duration, never below 1. */
    private int beat(int nominal) {
        // Example: nominal 14 at duration 26 gives round(7.0) = 7. Very short durations would
        // round to 0, so the result is held at 1.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL_TICKS));
    }

    private static float clamp01(float f) { return f < 0.0F ? 0.0F : (f > 1.0F ? 1.0F : f); }

    /** Muzzle: just in front of the source. */
    private Vec3 muzzle() {
        return source.add(dir.scale(0.38));
    }

    /** The seed's landing point inside the target box. */
    private Vec3 innerOf(Seed s) {
        return new Vec3(targetBox.minX + s.nx * targetBox.getXsize(),
                targetBox.minY + s.ny * targetBox.getYsize(),
                targetBox.minZ + s.nz * targetBox.getZsize());
    }

    /** Where the impact lands, clipped to the hitbox shell. */
    private Vec3 aimOf(Seed s) {
        Vec3 inner = innerOf(s);
        Vec3 from = s.from != null ? s.from : muzzle();
        // The path from the muzzle to the inner point is clipped against a box grown by 0.05, so
        // the impact sits just outside the hitbox surface. If the segment never crosses it (for
        // example, the muzzle is already inside), the inner point itself is used.
        return targetBox.inflate(0.05).clip(from, inner).orElse(inner);
    }

    /** Straight flight from the muzzle to the aim point. */
    private Vec3 seedAt(Seed s, float t) {
        // Before launch a seed has no captured muzzle, so it is drawn at the live muzzle.
        if (s.from == null) return muzzle();
        // p reaches 1 at impact; FLIGHT and FLIGHT_LAST are positive, so the divisor is never
        // zero.
        float p = clamp01((t - s.launch) / (float) (s.impact - s.launch));
        return s.from.lerp(aimOf(s), p);
    }

    /** The tumbling husk axis: the flight line, wobbling about the shot. */
    private Vec3 axisOf(Seed s, float t) {
        Vec3 travel = aimOf(s).subtract(s.from != null ? s.from : muzzle());
        // A near-zero travel vector cannot be normalized, so the aim direction is used instead.
        Vec3 along = travel.lengthSqr() < 1.0e-6 ? dir : travel.normalize();
        Vec3 perp = aroundAim(s.wobble);
        // The tilt swings up to 0.55 off the flight line at the seed's own spin rate; the sum is
        // renormalized.
        return along.add(perp.scale(0.55 * Math.sin(t * s.spin + s.wobble))).normalize();
    }

    @Override
    protected void onTick() {
        // --- Loading: the caster gathers, the muzzle hums and spills a few husks.
        if (age <= loadEnd) {
            gatherSelf(0.9F);
            if (age == 1) {
                sound(source, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.65F, 0.75F);
                sound(source, SoundEvents.BONE_MEAL_USE, 0.5F, 0.70F);
                sound(source, SoundEvents.COPPER_HIT, 0.35F, 0.60F);
            }
            if (age % 3 == 0) {
                sound(muzzle(), SoundEvents.SLIME_SQUISH, 0.30F, 1.55F + rnd.nextFloat() * 0.25F);
                mote(muzzle().add(jitter(0.12)), dir.scale(0.02).add(jitter(0.02)), 9,
                        0.045F, LIME, SPROUT, 0.004F, 0.94F);
            }
            // Spills come in two bursts, at ages 3 and 6, with three husks each. They only happen
            // if loadEnd reaches that age.
            if (age == SPILLS || age == SPILLS * 2) {
                for (int i = 0; i < SPILLS; i++) spill();
            }
        }

        // --- Seeds launch on their ticks; the first seed of each volley thrusts the caster.
        for (Seed s : seeds) {
            if (age != s.launch) continue;
            s.from = muzzle();
            fireSound(s);
            // Several seeds of one volley can launch on different ticks; the flag makes the caster
            // thrust only once per volley.
            if (!volleyThrust[s.volley]) {
                volleyThrust[s.volley] = true;
                thrustSelf(0.0F);
            }
        }
        // --- The caster braces until shortly after the last launch.
        if (age > loadEnd && age <= volleyAt[VOLLEYS - 1] + 2) braceSelf(0.55F);

        // --- Seeds in flight: trail and dust until impact.
        for (Seed s : seeds) {
            // Seeds that have hit stop leaving a trail; unlaunched ones have no start point yet.
            if (s.hit || s.from == null || age < s.launch) continue;
            Vec3 at = seedAt(s, age);
            // The newest point goes to the front and the oldest is dropped, keeping at most
            // TRAIL_POINTS.
            s.trail.add(0, at);
            while (s.trail.size() > TRAIL_POINTS) s.trail.remove(s.trail.size() - 1);
            if (age % 2 == 0) {
                mote(at.add(jitter(0.06)), dir.scale(-0.03).add(jitter(0.015)), 7,
                        0.04F, LIME, SPROUT, 0.002F, 0.96F);
            }
        }

        // --- Impacts.
        for (Seed s : seeds) {
            // Impact is checked with >=, so a seed whose impact tick is skipped still lands on the
            // next tick.
            if (!s.hit && s.from != null && age >= s.impact) {
                s.hit = true;
                strike(s);
            }
        }

        // --- Husks fall and settle; shoots sprout from them, then wilt.
        advanceSpent();
        advanceChips();
        // Only husks already resting at this exact age get the sprout burst; husks that land later
        // still grow shoots through shootLife without a burst.
        if (age == sproutAt) {
            sound(ground(), SoundEvents.GRASS_PLACE, 0.60F, 1.75F);
            sound(ground(), SoundEvents.CAVE_VINES_BREAK, 0.45F, 1.55F);
            sound(ground(), SoundEvents.BONE_MEAL_USE, 0.40F, 1.60F);
            for (Spent p : spent) {
                if (!p.resting) continue;
                mote(p.pos.add(0, shootHeight * 0.7, 0),
                        new Vec3(0, 0.02, 0).add(jitter(0.012)), 12, 0.04F, LIME, SPROUT,
                        -0.002F, 0.97F);
            }
        }
        if (age == wiltAt) {
            sound(ground(), SoundEvents.AZALEA_LEAVES_BREAK, 0.50F, 0.85F);
        }
    }

    private void fireSound(Seed s) {
        Vec3 at = s.from;
        sound(at, SoundEvents.SHULKER_SHOOT, 0.50F, 1.65F + rnd.nextFloat() * 0.25F);
        sound(at, SoundEvents.BAMBOO_BREAK, 0.35F, 1.60F + rnd.nextFloat() * 0.30F);
        if (s.volley == VOLLEYS - 1) {
            sound(at, SoundEvents.BREEZE_SHOOT, 0.55F, 1.15F);
        }
        // a pale puff out of the muzzle
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.06 + rnd.nextDouble() * 0.05);
            mote(at, out.add(dir.scale(0.05)), 8 + rnd.nextInt(4), 0.045F, PALE, LIME, 0.005F, 0.94F);
        }
    }

    private void strike(Seed s) {
        Vec3 at = aimOf(s);
        Vec3 line = at.subtract(s.from);
        Vec3 along = line.lengthSqr() < 1.0e-6 ? dir : line.normalize();
        final boolean last = s.volley == VOLLEYS - 1;

        // Impact flash; heavy for the last volley.
        Tick k = new Tick();
        // The flash is pulled 0.08 back toward the shooter so it is not hidden inside the target.
        k.at = at.subtract(along.scale(0.08));
        k.along = along;
        k.born = age;
        k.heavy = last;
        ticks.add(k);
        sound(at, SoundEvents.COPPER_HIT, last ? 0.75F : 0.50F, last ? 0.90F : 1.50F + rnd.nextFloat() * 0.35F);
        sound(at, SoundEvents.AZALEA_LEAVES_BREAK, 0.30F, 1.45F + rnd.nextFloat() * 0.30F);

        // The first seed of a volley to land triggers the hit reaction; every seed chips.
        if (s.volley != volleyStruck) {
            volleyStruck = s.volley;
            if (last) {
                sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.70F, 1.35F);
                sound(at, SoundEvents.MOSS_BREAK, 0.90F, 0.60F);
                sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.85F, 0.95F);
                strikeTarget(1.0F, React.CRUMPLE);
                traumaNear(0.50F, 28.0);
            } else {
                strikeTarget(0.35F, React.SNAP);
                traumaNear(0.07F, 22.0);
            }
        }
        int chipCount = last ? 10 : 2;
        // The chip cap is checked per chip, so a volley may add fewer than chipCount chips once
        // MAX_CHIPS (46) is reached.
        for (int i = 0; i < chipCount && chips.size() < MAX_CHIPS; i++) {
            Chip c = new Chip();
            c.pos = at;
            c.prev = at;
            // chips kick back, up and out, tumbling
            c.vel = along.scale(-0.06)
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.10 + rnd.nextDouble() * 0.12))
                    .add(0, 0.05, 0);
            c.along = jitter(1.0).normalize();
            c.len = (float) ((0.13 + rnd.nextDouble() * 0.12) * unit * 0.8);
            chips.add(c);
        }

        // The husk bounces off the body and drops.
        Spent p = new Spent();
        p.pos = at.subtract(along.scale(0.12));
        p.prev = p.pos;
        // Bounce velocity: back along the seed line, back against the caster's aim, out sideways
        // and upward.
        p.vel = along.scale(-0.09 - rnd.nextDouble() * 0.06)
                .subtract(dir.scale(0.10 + rnd.nextDouble() * 0.10))
                .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.05 + rnd.nextDouble() * 0.07))
                .add(0, 0.08 + rnd.nextDouble() * 0.06, 0);
        p.axis = jitter(1.0).normalize();
        p.phase = rnd.nextDouble() * Math.PI * 2.0;
        p.spin = 0.25 + rnd.nextDouble() * 0.30;
        spent.add(p);

        for (int i = 0; i < (last ? 7 : 3); i++) {
            mote(at, along.scale(-0.05).add(jitter(0.12)), 10 + rnd.nextInt(6),
                    last ? 0.06F : 0.045F, rnd.nextBoolean() ? PALE : LIME, SPROUT,
                    0.010F, 0.95F);
        }
    }

    private void spill() {
        Spent p = new Spent();
        p.pos = muzzle().add(jitter(0.1));
        p.prev = p.pos;
        p.vel = dir.scale(0.05 + rnd.nextDouble() * 0.04)
                .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.03))
                .add(0, -0.02, 0);
        p.axis = jitter(1.0).normalize();
        p.phase = rnd.nextDouble() * Math.PI * 2.0;
        p.spin = 0.20 + rnd.nextDouble() * 0.30;
        spent.add(p);
        sound(p.pos, SoundEvents.GRASS_BREAK, 0.25F, 1.7F);
    }

    private void advanceSpent() {
        // The floor is raised by the husk radius so resting husks sit on the ground instead of
        // sinking half into it.
        final double floor = groundY + seedR;
        for (Spent p : spent) {
            p.prev = p.pos;
            if (p.resting) continue;
            p.vel = p.vel.add(0, -0.028, 0).scale(0.95);
            p.pos = p.pos.add(p.vel);
            if (p.pos.y <= floor) {
                p.pos = new Vec3(p.pos.x, floor, p.pos.z);
                // Slow landings (downward speed under 0.06) come to rest; faster ones bounce with
                // 30% of their vertical speed and 55% of their horizontal speed.
                if (p.vel.y > -0.06) {
                    p.resting = true;
                    p.vel = Vec3.ZERO;
                    // lay the husk nearly flat on the ground
                    Vec3 flat = new Vec3(p.axis.x, 0, p.axis.z);
                    // Flattening drops the vertical component; an axis that was almost vertical
                    // has nothing left, so a fixed axis along x is used.
                    p.axis = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0.05, 0).normalize()
                            : new Vec3(flat.x, 0.05, flat.z).normalize();
                } else {
                    p.vel = new Vec3(p.vel.x * 0.55, -p.vel.y * 0.3, p.vel.z * 0.55);
                }
            }
        }
    }

    private void advanceChips() {
        final double floor = groundY + 0.05;
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            c.vel = c.vel.add(0, -0.02, 0).scale(0.94);
            c.pos = c.pos.add(c.vel);
            if (c.pos.y < floor) {
                c.pos = new Vec3(c.pos.x, floor, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.35, 0, c.vel.z * 0.35);
            }
            // Chips are removed after CHIP_LIFE ticks, so the chip count falls again and later
            // strikes can add new chips.
            if (++c.age >= CHIP_LIFE) it.remove();
        }
    }

    /** 0..1 of a shoot's present life: grows after sproutAt, wilts after wiltAt. */
    private float shootLife(Spent p, float t) {
        if (!p.resting) return 0.0F;
        // Growth ramps over SHOOT_GROW ticks and wilting over WILT_TICKS. Example: t = sproutAt +
        // 1.5 gives 0.5, and t >= wiltAt + 4 gives 0.
        float up = clamp01((t - sproutAt) / (float) SHOOT_GROW);
        float down = clamp01((t - wiltAt) / (float) WILT_TICKS);
        return up * (1.0F - down);
    }

    /** A small upright stem with a slight swaying lean in the husk's phase direction. */
    private Vec3[] stem(Spent p, float life, float t) {
        Vec3[] pts = new Vec3[4];
        double lean = (0.16 + 0.10 * Math.sin(t * 0.09 + p.phase)) * life;
        double cx = Math.cos(p.phase), cz = Math.sin(p.phase);
        for (int i = 0; i < 4; i++) {
            double u = i / 3.0;
            // The lean grows as u squared, so the stem bends near the tip while staying upright at
            // the base; the 0.02 lift keeps the base off the ground.
            pts[i] = p.pos.add(cx * lean * u * u, shootHeight * life * u + 0.02, cz * lean * u * u);
        }
        return pts;
    }

    // --- Render ---

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderMuzzle(buffer, cam, camLeft, camUp, t);
        renderTracers(buffer, cam, camLeft, camUp, t);
        renderTicks(buffer, cam, camLeft, camUp, t);
        renderChips(buffer, cam, t);
        renderShootLight(buffer, cam, t);
    }

    private void renderMuzzle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The muzzle glow ends four ticks after the last launch, or as soon as the effect is
        // dying.
        if (t > volleyAt[VOLLEYS - 1] + 4 || dying) return;
        // During loading the heat ramps linearly from 0 to 1; after that it pulses between 0.55
        // and 1.
        final float heat = t <= loadEnd ? clamp01(t / loadEnd)
                : 0.55F + 0.45F * (float) Math.abs(Math.sin(t * 0.9));
        Vec3 at = muzzle();
        // a pale flash over the muzzle
        FxGeometry.disc(buffer, cam, at, dir, 0.26F * heat, 10, PALE, SPROUT, 0.45F * heat * fade, 0);
        // a ring around the muzzle
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, 0.30F + 0.06F * heat, 0.05F,
                LIME, 0.35F * heat * fade, 16);
    }

    private void renderTracers(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Seed s : seeds) {
            if (s.hit || s.from == null || t < s.launch || s.trail.size() < 2) continue;
            Vec3[] pts = new Vec3[s.trail.size()];
            // The trail is stored newest-first, so it is reversed here to run from the tail toward
            // the seed. The last point is then replaced by the interpolated position at partial
            // time t.
            for (int i = 0; i < pts.length; i++) pts[i] = s.trail.get(pts.length - 1 - i);
            pts[pts.length - 1] = seedAt(s, t);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.020F, (float) (unit * 0.10),
                    SPROUT, LIME, 0.10F * fade, 0.75F * fade);
        }
    }

    private void renderTicks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Tick k : ticks) {
            float f = 1.0F - clamp01((t - k.born) / (float) TICK_FLASH);
            // Flashes under 2% strength are skipped rather than drawn. They are never removed from
            // the list.
            if (f <= 0.02F) continue;
            float open = 1.0F - f;
            float r = (k.heavy ? 0.85F : 0.34F) * (0.35F + 0.9F * open);
            // impact flash disc facing along the seed line
            FxGeometry.disc(buffer, cam, k.at, k.along, r, 10, PALE, LIME, 0.55F * f * f * fade, 0);
            if (!k.heavy) {
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, k.at, r * 1.5F, 0.05F,
                        LIME, 0.60F * f * fade, 18);
                continue;
            }
            // heavy impact: six shards splaying back, and a green shock ring on the ground
            Vec3 back = k.along.scale(-1);
            // The heavy shards open from 20 to 70 degrees off the reverse seed line as the flash
            // ages.
            double splay = Math.toRadians(20.0 + 50.0 * open);
            double cs = Math.cos(splay), sn = Math.sin(splay);
            for (int i = 0; i < 6; i++) {
                Vec3 out = aroundAim(i * Math.PI / 3.0);
                Vec3 fork = back.scale(cs).add(out.scale(sn)).normalize();
                FxGeometry.shard(buffer, cam, k.at, k.at.add(fork.scale(unit * 0.45)),
                        (float) (unit * 0.06), SHELL, PALE, 0.85F * f * fade);
            }
            FxGeometry.ring(buffer, cam, targetCenter.x, groundY + 0.05, targetCenter.z,
                    (float) (unit * 1.2 * (0.35 + 0.65 * open)), (float) (unit * 0.16),
                    SPROUT, 0.50F * f * fade, 30);
        }
    }

    private void renderChips(VertexConsumer buffer, Vec3 cam, float t) {
        // Chips only store their last two tick positions, so the partial is clamped to 0..1.
        float partial = clamp01(t - age);
        for (Chip c : chips) {
            float k = 1.0F - c.age / (float) CHIP_LIFE;
            Vec3 at = c.prev.lerp(c.pos, partial);
            Vec3 along = c.vel.lengthSqr() < 1.0e-6 ? c.along : c.vel.normalize();
            FxGeometry.shard(buffer, cam, at.subtract(along.scale(c.len * 0.5)), at.add(along.scale(c.len * 0.5)),
                    c.len * 0.30F, SPROUT, PALE, 0.80F * k * fade);
        }
    }

    /** Glowing tips for the living shoots. */
    private void renderShootLight(VertexConsumer buffer, Vec3 cam, float t) {
        for (Spent p : spent) {
            float life = shootLife(p, t);
            if (life <= 0.03F) continue;
            Vec3[] pts = stem(p, life, t);
            Vec3 tip = pts[3];
            FxGeometry.shard(buffer, cam, pts[2], tip, shootHeight * 0.10F * life,
                    SPROUT, LIME, 0.60F * life * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float partial = clamp01(t - age);
        for (Seed s : seeds) {
            if (s.hit || s.from == null || t < s.launch) continue;
            drawHusk(fog, cam, seedAt(s, t), axisOf(s, t), seedR, 0.96F * fade);
        }
        for (Spent p : spent) {
            Vec3 at = p.prev.lerp(p.pos, partial);
            // Resting husks keep their flattened axis; falling ones wobble around it at their spin
            // rate.
            Vec3 axis = p.resting ? p.axis
                    : p.axis.add(aroundAim(p.phase).scale(0.4 * Math.sin(t * p.spin + p.phase))).normalize();
            drawHusk(fog, cam, at, axis, seedR, 0.95F * fade);
        }
        // shoot stems and their two leaves
        for (Spent p : spent) {
            float life = shootLife(p, t);
            if (life <= 0.03F) continue;
            Vec3[] pts = stem(p, life, t);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, shootHeight * 0.20F * life,
                    shootHeight * 0.07F * life, STEM_DARK, SPROUT, 0.92F * fade, 0.80F * fade);
            Vec3 knee = pts[2];
            for (int i = -1; i <= 1; i += 2) {
                Vec3 out = new Vec3(Math.cos(p.phase + i * 1.2), 0.35, Math.sin(p.phase + i * 1.2)).normalize();
                FxGeometry.shard(fog, cam, knee, knee.add(out.scale(shootHeight * 0.75 * life)),
                        shootHeight * 0.16F * life, STEM_DARK, SPROUT, 0.90F * fade);
            }
        }
    }

    /** A seed husk: a brown shell band with a pointed end on each side. */
    private static void drawHusk(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 axis, float r, float alpha) {
        // The band spans about ±1.1 around the axis, and the two shards of different lengths make
        // the husk asymmetric so its tumble stays visible.
        FxGeometry.sphereBand(fog, cam, at, axis, r, -1.10F, 1.10F, 2, 6,
                SHELL_DARK, SHELL, alpha, alpha);
        // pointed ends along the axis so the spin reads
        FxGeometry.shard(fog, cam, at.add(axis.scale(r * 0.35)), at.add(axis.scale(r * 2.3)),
                r * 0.78F, SHELL, SHELL_DARK, alpha);
        FxGeometry.shard(fog, cam, at.subtract(axis.scale(r * 0.35)), at.subtract(axis.scale(r * 1.8)),
                r * 0.7F, SHELL, SHELL_DARK, alpha);
    }
}
