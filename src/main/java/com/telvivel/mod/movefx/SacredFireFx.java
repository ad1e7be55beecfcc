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
 * Sacred Fire. Searing white, gold and deep gold against a stack of gold halo rings
 * and a rain of burning feathers.
 * <p>
 * A stack of holy rings gathers over the caster while gold motes drift off them
 * (rise); then the stack snaps open and feathers of flame shed out of the rings,
 * swaying down as a gold rain that settles around the hearth, each lighting a flame
 * where it lands (rain); once the rain is down a pyre rolls up at the hearth with a
 * shockwave ring, a fan of phoenix plumes and a burst of cinders (pyre). The pyre
 * roars for a held beat; then the rings fade, the flames gutter and the pyre dies to
 * ash (taper), while gold embers drift lazily up off the ashes (linger).
 */
final class SacredFireFx extends AbstractMoveFx {

    // ---------------------------------------------------------------- art ----
    private static final int WHITE = 0xFFFFFBE8;       // heart-bright feather spines / breath
    private static final int GOLD = 0xFFFFC943;        // main feather fire, gold licks
    private static final int GOLD_DEEP = 0xFFCE8A10;   // tired / gutting gold
    private static final int AMBER = 0xFFFF8A1E;       // ember body, charred feather quills
    private static final int ASH = 0xFFD9D2C4;         // dying ember ash
    private static final int SMOKE = 0xFF2A241E;       // pyre smoke
    private static final int[] SHEEN = {
            0xFFFF6E6E,   // rose
            0xFFFFC04A,   // ember
            0xFFFFF07A,   // straw
            0xFF8BE87A,
            0xFF6FD8FF,
            0xFF9E8BFF,   // haze blue
    };

    // ------------------------------------------------------- full-length beats ----

    /** the reference full-length the beat boundaries below are marked against. */
    private static final int NOMINAL_TICKS = 62;
    /** beat boundaries, scaled to the effect's length by {@link #beat(int)}. */
    private static final int RISE_END = 16;
    private static final int RAIN_END = 36;
    private static final int PYRE_END = 46;

    /** stacked column of holy-wrath rings held over the head. */
    private static final int RINGS = 7;
    private static final int RING_SEGMENTS = 16;
    private static final int RING_LICKS = 4;
    /** captured breath feathers shedding into the rain. */
    private static final int FEATHER_MAX = 48;
    private static final int FEATHERS_PER_TICK = 3;
    private static final int FEATHER_POINTS = 4;
    /** how long a feather takes to float down (ticks). */
    private static final int FALL_MIN = 6;
    private static final int FALL_BASE = 9;
    private static final int FALL_SPREAD = 6;
    /** bonfire flame discs at the feet. */
    private static final int FLAME_MAX = 24;
    private static final int FLAME_OUT = 4;
    /** vertical spacing between stacked rings, as a fraction of the ring radius. */
    private static final double RING_PITCH = 0.40;
    private static final int PYRE_LICKS = 12;
    private static final int FLARE_PLUMES = 10;

    private static final int PYRE_SLICES = 5;
    private static final int PYRE_SIDES = 12;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ------------------------------------------------------- internals -----

    /** a captured sliver of sacred fire riding the caster's breath — one falling feather. */
    private static final class Feather {
        Vec3 from;            // stacked ring in the aureole
        Vec3 to;              // landing spot on the ground around the hearth
        Vec3 side, fwd;       // horizontal frame for the glide path
        int born, fall;
        double phase, turns, swayAmp;
        float len, width;
        int sheen;
        boolean landed;
    }

    /** one grounded flame disc of the dying bonfire. */
    private static final class Flame {
        Vec3 at;              // on the ground near the hearth
        float height;
        float flick;
        int born;
        int outAt = -1;       // tick it was put out (-1 = still burning)
    }

    private final List<Feather> feathers = new ArrayList<>();
    private final List<Flame> flames = new ArrayList<>();

    // ----------------------------------------------- derived per target -----
    private final double groundY;
    private final double bodyW;
    private final double bodyH;
    private final double ringRadius;       // the stacked aureole rings
    private final double rainRadius;       // the spread of the falling rain
    private final int riseEnd, rainEnd, pyreEnd;

    // ----------------------------------------------------- live state -----
    private net.minecraft.world.phys.Vec3 hearth;      // where the bonfire burned
    private float flare;              // 0-1 cascade flash, decays each tick
    private boolean pyred;
    private int pyreAt;

    SacredFireFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        // The aureole is a big wrathful halo; the rain spreads wide around the hearth.
        ringRadius = Math.max(2.4, Math.max(source.y - groundY, targetBox.getYsize()) * 0.9);
        rainRadius = Math.max(3.0, bodyW * 2.2);
        riseEnd = beat(RISE_END);
        // beat() alone can collapse neighbouring boundaries on short durations. Forcing at least 4
        // ticks between rise, rain and pyre keeps every phase non-empty. Example: duration 10
        // gives riseEnd 3 and beat(36) = 6, so rainEnd becomes 7.
        rainEnd = Math.max(riseEnd + 4, beat(RAIN_END));
        pyreEnd = Math.max(rainEnd + 4, beat(PYRE_END));
        // This is a provisional pyre start used by rings() before the eruption. onTick overwrites
        // it with the actual eruption tick, which can come earlier if every feather has landed.
        pyreAt = rainEnd + 1;
        // The hearth is re-sampled every tick through the end of the rain, so the bonfire follows
        // a moving target. After that it stays frozen.
        hearth = ground();
    }

    /** scales a reference-tick boundary to this effect's duration, keeping beat order. */
    private int beat(int nominal) {
        // Integer multiply happens before the float divide, so rounding only happens once.
        // Example: duration 31 gives RISE_END 16 → round(496/62) = 8. The floor of 1 keeps a
        // boundary off tick 0 even for very short effects.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // ============================================================= geometry ===

    /** centre of stacked halo ring {@code i} (0 lowest) floating over the caster's head. */
    private Vec3 ringCenter(int i) {
        // The lowest ring sits 0.9 above the source. Each ring above it climbs RING_PITCH ×
        // ringRadius. Example: radius 2.4 spaces the rings 0.96 apart, and ring 6 sits 6.66 up.
        return new Vec3(source.x, source.y + 0.9 + ringRadius * RING_PITCH * i, source.z);
    }

    private float ringSpan(int i) {
        // Each ring narrows 7% of the base radius, so ring 6 is at 58%. Ring indices must stay
        // below 14 or the span goes to zero or negative.
        return (float) (ringRadius * (1.0 - 0.07 * i));
    }

    /** 0-1 build of the stacked rings across the rise. */
    private float rings(float t) {
        if (t < 1) return 0.0f;
        // The rings build from tick 1 up to riseEnd. The max(1, …) guards the divide when riseEnd
        // is 1.
        if (t < riseEnd) return (t - 1) / Math.max(1.0f, riseEnd - 1);
        if (t < pyreAt) return 1.0f;
        // The rings fade out from the eruption to pyreEnd. Because pyreAt moves when the pyre
        // fires early, the fade follows the real eruption.
        return Math.max(0.0f, 1.0f - (t - pyreAt) / Math.max(1, pyreEnd - pyreAt));
    }

    /** 0-1 rises as the pyre erupts, holds, then tapers at fade. */
    private float pyre(float t) {
        if (t < pyreAt) return 0.0f;
        // This is a fixed 4-tick ramp, not scaled by beat(). pyreEnd is always at least rainEnd +
        // 4, but an early eruption before rainEnd + 1 can lengthen the hold.
        if (t < pyreAt + 4) return (t - pyreAt) / 4.0f;
        if (t < pyreEnd) return 1.0f;
        return Math.max(0.0f, 1.0f - (t - pyreEnd) / Math.max(1, duration - pyreEnd));
    }

    // ------------------------------------------------------------- shed ---

    /** sheds one feather out of a stacked ring, each falling soft to its own spot. */
    private void shed() {
        // Shedding stops at the cap; it does not replace feathers. Landed feathers are removed,
        // which frees slots.
        if (feathers.size() >= FEATHER_MAX) return;
        int ring = rnd.nextInt(RINGS);
        double ba = rnd.nextDouble() * Math.PI * 2;
        Vec3 from = MoveFxDraw.onFlatRing(ringCenter(ring), ringSpan(ring), ba);

        // Out to a spot around the bonfire, not a straight drop beside it.
        double dist = Math.sqrt(rnd.nextDouble()) * rainRadius;
        double land = rnd.nextDouble() * Math.PI * 2;
        Vec3 to = new Vec3(hearth.x + Math.cos(land) * dist, groundY + 0.05, hearth.z + Math.sin(land) * dist);

        Vec3 fwd = new Vec3(to.x - from.x, 0, to.z - from.z);
        Feather f = new Feather();
        f.from = from;
        f.to = to;
        // If a feather sheds straight above its landing spot, the horizontal direction is zero. A
        // fixed +X axis stands in, so normalize() never divides by zero.
        f.fwd = fwd.lengthSqr() > 1e-6 ? fwd.normalize() : new Vec3(1, 0, 0);
        f.side = new Vec3(-f.fwd.z, 0, f.fwd.x);
        f.born = age;
        // The fall time is capped so the feather lands by rainEnd where possible, but it never
        // drops below FALL_MIN. That is why shedding stops FALL_MIN ticks before rainEnd. Example:
        // with age 28 and rainEnd 36, a roll of 9 + 5 = 14 is cut to 8.
        f.fall = Math.max(FALL_MIN, Math.min(FALL_BASE + rnd.nextInt(FALL_SPREAD), rainEnd - age));
        f.phase = rnd.nextDouble() * Math.PI * 2;
        f.turns = 5.0 + rnd.nextDouble() * 3.0;
        f.swayAmp = 0.5 + rnd.nextDouble() * 0.7;
        f.len = (float) (0.90 + rnd.nextDouble() * 0.7);
        f.width = 0.07f + rnd.nextFloat() * 0.04f;
        f.sheen = SHEEN[rnd.nextInt(SHEEN.length)];
        feathers.add(f);
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    private float fall(Feather f, float t) {
        // f.fall is always at least FALL_MIN, so the divide is safe. The result is clamped to 0–1,
        // so a feather sits at its ring before its birth tick and at its landing spot afterwards.
        return clamp01((t - f.born) / f.fall);
    }

    /** where the feather is mid-glide — from its ring to its landing spot, swaying sideways less as it lands. */
    private Vec3 featherAt(Feather f, float t) {
        float u = fall(f, t);
        // The sway shrinks to 55% at touchdown. It never reaches zero, so the drawn end point can
        // sit off f.to by up to 0.55 × swayAmp, while the flame is planted at f.to exactly.
        double curve = Math.sin(u * f.turns + f.phase) * f.swayAmp * (1.0 - u * 0.45);
        return f.from.lerp(f.to, u).add(f.side.scale(curve));
    }

    /** the glide axis: barb-to-shaft-tip, with a lateral flutter wobble. */
    private Vec3 featherAxis(Feather f, float t) {
        float u = fall(f, t);
        double bank = Math.sin(u * f.turns + f.phase);
        return f.side.scale(0.88)
                .add(f.fwd.scale(0.28 * bank))
                .add(0, -0.30 - 0.22 * Math.abs(bank), 0)
                .normalize();
    }

    /** a feather lands — drop a flame disc at its spot, putting out the oldest burning one once at the cap. */
    private void plant(Vec3 at) {
        if (flames.size() >= FLAME_MAX) {
            // Once at the cap, only the oldest still-burning flame is marked out. It stays in the
            // list for FLAME_OUT more ticks so it can fade, which means the list can briefly grow
            // past FLAME_MAX.
            for (Flame old : flames) if (old.outAt < 0) { old.outAt = age; break; }
        }
        Flame f = new Flame();
        f.at = new Vec3(at.x, groundY + 0.04, at.z);
        f.height = (float) (bodyH * (0.30 + rnd.nextDouble() * 0.22));
        f.flick = rnd.nextFloat() * 6.2f;
        f.born = age;
        flames.add(f);
    }

    // ============================================================ sim ======

    @Override
    protected void onTick() {
        // The flash decays about 12% per tick: roughly 0.28 after 10 ticks and under the 0.03 draw
        // cutoff after 28.
        flare *= 0.88f;
        if (age <= rainEnd) hearth = ground();

        // ---- ignition: the ring stack begins to gather over the head ----
        if (age == 1) {
            // Casting begins; the channel spans until the rain is down.
            channelSelf(rainEnd);
            sound(source, SoundEvents.BEACON_ACTIVATE, 1.0f, 0.55f);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 0.45f);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.8f, 0.4f);
            traumaNear(0.16f, 30);
        }

        // ---- rise: gold motes drift off the gathered column of halo rings ----
        if (age <= riseEnd) {
            float open = rings(age);
            gatherSelf(0.4f + 0.6f * open);
            if (age % 4 == 0) {
                sound(source, SoundEvents.BEACON_AMBIENT, 0.8f, 0.45f + age * 0.02f);
            }
            if (age % 5 == 0) {
                // Sacred fire flickers up the spine of the gathered light.
                sound(source, SoundEvents.FIRE_AMBIENT, 0.7f, 0.55f + rnd.nextFloat() * 0.2f);
            }
            for (int i = 0; i < 3; i++) {
                int ring = rnd.nextInt(RINGS);
                double ba = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(ringCenter(ring), ringSpan(ring), ba);
                mote(at,
                        new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                        14 + rnd.nextInt(8), 0.08f,
                        rnd.nextBoolean() ? WHITE : GOLD, AMBER, -0.003f, 0.96f);
            }
        }

        // ---- the cast: a white holy breath snaps the stack, feathers shed ----
        if (age == riseEnd + 1) {
            sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.9f, 0.55f);  // the halo snapping open
            sound(source, SoundEvents.BLAZE_SHOOT, 1.0f, 0.5f);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.7f, 0.6f);
        }

        // ---- rain: feathers of sacred fire drift down and gather at the bonfire ----
        if (age > riseEnd && age <= rainEnd) {
            braceSelf(0.5f);
            // No new feathers are shed in the last FALL_MIN ticks of the rain, since they could
            // not finish falling before the pyre.
            if (age <= rainEnd - FALL_MIN) {
                for (int i = 0; i < FEATHERS_PER_TICK; i++) shed();
            }
            // The bonfire crackles as it builds.
            if (age % 4 == 0) {
                sound(hearth, SoundEvents.FIRE_AMBIENT, 0.6f, 0.7f + rnd.nextFloat() * 0.3f);
            }
            if (age % 7 == 0) {
                // Holy light murmuring high in the caster's halo.
                sound(source, SoundEvents.BEACON_AMBIENT, 0.6f, 0.6f + rnd.nextFloat() * 0.2f);
            }
        }

        // feathers fall; each lights a flame where it lands
        Iterator<Feather> fit = feathers.iterator();
        while (fit.hasNext()) {
            Feather f = fit.next();
            float u = fall(f, age);
            // Wake motes are emitted only on even ticks and only mid-fall. The start is skipped so
            // motes don't pile up inside the ring.
            if (u > 0.05f && u < 1f && age % 2 == 0) {
                // Each feather trails a gold/amber wake through the rain.
                mote(featherAt(f, age),
                        new Vec3(0, -0.02, 0).add(jitter(0.02)),
                        12 + rnd.nextInt(6), 0.055f, GOLD, AMBER, 0.004f, 0.96f);
            }
            // The landed flag guards against planting twice. The feather is also removed in the
            // same pass, through the iterator so the list can be modified safely.
            if (u >= 1f && !f.landed) {
                f.landed = true;
                plant(f.to);
                sound(f.to, SoundEvents.CAMPFIRE_CRACKLE, 0.55f, 0.8f + rnd.nextFloat() * 0.5f);
                if (rnd.nextInt(3) == 0) {
                    sound(f.to, SoundEvents.LAVA_POP, 0.5f, 0.9f + rnd.nextFloat() * 0.4f);
                }
                // the spark of landing — a brief flash of white and gold at the spot
                for (int k = 0; k < 6; k++) {
                    // If both random offsets are 0.5 the vector is zero and normalize() yields
                    // zero, so that spark just rises straight up.
                    Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
                    mote(f.to.add(0, 0.1, 0), out.scale(0.05 + rnd.nextDouble() * 0.06)
                                    .add(0, 0.09, 0),
                            14 + rnd.nextInt(10), 0.06f, WHITE, GOLD, -0.002f, 0.96f);
                }
                fit.remove();
            }
        }

        // ---- pyre: the rain is down, the pyre erupts at the hearth ----
        if (!pyred && age > riseEnd && age > rainEnd - FALL_MIN
                && (feathers.isEmpty() || age >= rainEnd + 1)) {
            pyred = true;
            // Re-anchoring pyreAt here makes rings(), pyre() and renderDark time from the actual
            // eruption tick.
            pyreAt = age;
            flare = 1.0f;
            strikeTarget(1.6f, AbstractMoveFx.React.SCORCH);
            traumaNear(0.85f, 42);
            sound(hearth, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(hearth, SoundEvents.FIRECHARGE_USE, 1.0f, 0.32f);
            sound(hearth, SoundEvents.BLAZE_SHOOT, 0.9f, 0.4f);
            sound(hearth, SoundEvents.BEACON_ACTIVATE, 0.9f, 0.75f);
            // a cinder shockwave blooms out of the hearth
            for (int i = 0; i < 46; i++) {
                double ba = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(ba), 0, Math.sin(ba));
                mote(hearth.add(out.scale(bodyW * 0.5)).add(0, 0.2, 0),
                        out.scale(0.10 + rnd.nextDouble() * 0.16)
                                .add(0, 0.30 + rnd.nextDouble() * 0.30, 0),
                        22 + rnd.nextInt(16), 0.11f, rnd.nextInt(3) == 0 ? WHITE : GOLD, AMBER, -0.004f, 0.97f);
            }
            // smoke billows up off the hearth
            for (int i = 0; i < 10; i++) {
                puff(hearth.add(jitter(bodyW * 0.7)).add(0, 0.4, 0),
                        new Vec3(0, 0.1, 0).add(jitter(0.05)),
                        30 + rnd.nextInt(16), 0.5f, 0.06f, SMOKE, 0.3f);
            }
        }

        // ---- pyre roars; licks around the target; drifting embers rise ----
        if (pyred && age > pyreAt && age <= pyreEnd) {
            pressTarget(0.6f);
            if (age % 3 == 0) {
                sound(hearth.add(0, bodyH, 0), SoundEvents.FIRE_AMBIENT, 0.9f, 0.45f + rnd.nextFloat() * 0.2f);
            }
            for (int i = 0; i < 3; i++) {
                double ba = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(ba), 0, Math.sin(ba));
                mote(hearth.add(out.scale(bodyW * 0.4)).add(0, rnd.nextDouble() * bodyH * 2.0, 0),
                        out.scale(0.03).add(0, 0.18 + rnd.nextDouble() * 0.14, 0),
                        16 + rnd.nextInt(10), 0.09f, WHITE, GOLD, -0.005f, 0.96f);
            }
        }

        // ---- taper: the halo banks back, the bonfire gutters, embers settle ----
        if (age == pyreEnd + 1) {
            sound(hearth, SoundEvents.BEACON_DEACTIVATE, 0.9f, 0.7f);
            sound(hearth, SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.55f);
        }
        if (age > pyreEnd) {
            // sacred embers drift lazily up off the bonfire under the ashes
            if (age % 2 == 0) {
                double ba = rnd.nextDouble() * Math.PI * 2.0;
                double dist = Math.sqrt(rnd.nextDouble()) * rainRadius;
                Vec3 at = new Vec3(hearth.x + Math.cos(ba) * dist, groundY + 0.1, hearth.z + Math.sin(ba) * dist);
                mote(at, new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        26 + rnd.nextInt(16), 0.06f, GOLD, AMBER, -0.004f, 0.975f);
            }
            if (age % 5 == 0) {
                puff(hearth.add(jitter(rainRadius * 0.5)).add(0, 0.5, 0),
                        new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        34 + rnd.nextInt(16), 0.55f, 0.05f, SMOKE, 0.22f);
            }
            if (age % 9 == 0) {
                // embers pop as the bonfire dies down
                sound(hearth, SoundEvents.CAMPFIRE_CRACKLE, 0.6f, 0.7f + rnd.nextFloat() * 0.4f);
            }
        }

        // Every flame is dropped after living longer than the whole effect. A flame that was put
        // out is also dropped FLAME_OUT ticks later, matching the 4-tick fade in renderFlames.
        flames.removeIf(g -> age - g.born > duration
                || (g.outAt >= 0 && age - g.outAt > FLAME_OUT));
    }

    // ========================================================= render ======

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        // While dying, the core geometry is skipped entirely rather than faded.
        if (dying) return;
        renderHalo(b, cam, l, u, t);
        renderRings(b, cam, l, u, t);
        renderFeathers(b, cam, l, u, t);
        renderFlames(b, cam, l, u, t);
        renderPyre(b, cam, l, u, t);
        renderAsh(b, cam, t);
    }

    /** the holy aura shell with a bright equatorial band, wrapping the caster. */
    private void renderHalo(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        // After the rise the halo fades out over 8 ticks on its own clock, independent of when the
        // ring stack fades.
        float glow = t <= riseEnd ? rings(t) : Math.max(0f, 1f - (t - riseEnd) / 8f);
        if (glow <= 0.02f) return;
        Vec3 c = new Vec3(source.x, source.y - 0.2, source.z);
        float r = (float) (ringRadius * 0.65);
        FxGeometry.sphereBand(b, cam, c, UP, r, (float) (-Math.PI / 2), (float) (Math.PI / 2), 4, 12,
                GOLD_DEEP, GOLD, 0.16f * glow * fade, 0.26f * glow * fade);
        FxGeometry.sphereBand(b, cam, c, UP, r * 1.05f, -0.18f, 0.18f, 1, 14,
                GOLD, WHITE, 0.55f * glow * fade, 0.55f * glow * fade);
        MoveFxDraw.camRing(b, cam, l, u, c, r * 1.25f, 0.16f, GOLD, 0.40f * glow * fade, 34);
    }

    /** the stacked holy-wrath rings with gold licks, over the caster. */
    private void renderRings(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        float open = rings(t);
        if (open <= 0.02f) return;
        for (int i = 0; i < RINGS; i++) {
            Vec3 c = ringCenter(i);
            // The rings open from 35% to full span as the build ramps up. This mirrors the 0.02
            // visibility cutoff above.
            float r = ringSpan(i) * (0.35f + 0.65f * open);
            // Alternate rings spin in opposite directions, and the lick direction flips with them.
            int spin = (i & 1) == 0 ? 1 : -1;
            FxGeometry.ring(b, cam, c.x, c.y, c.z, r, (float) (ringRadius * 0.13),
                    GOLD, 0.55f * open * fade, RING_SEGMENTS);
            FxGeometry.ring(b, cam, c.x, c.y + 0.03, c.z, r * 0.97f, (float) (ringRadius * 0.05),
                    WHITE, 0.45f * open * fade, RING_SEGMENTS);
            for (int k = 0; k < RING_LICKS; k++) {
                double a = k * (Math.PI / 2) + t * 0.09 * spin + i * 0.7;
                Vec3 at = MoveFxDraw.onFlatRing(c, r, a);
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                FxGeometry.flameLick(b, cam, l, u, at.x, at.y, at.z,
                        (float) (ringRadius * (0.30 + 0.16 * Math.abs(Math.sin(a * 2 + t * 0.3)))) * open,
                        0.24f,
                        (float) (-out.z * ringRadius * 0.30 * spin),
                        (float) ( out.x * ringRadius * 0.30 * spin),
                        GOLD_DEEP, GOLD, WHITE, 0.80f * open * fade,
                        (float) (t * 0.5 + i * 2 + k), 5);
            }
        }
    }

    /** a captured feather of sacred fire riding the breath down to the bonfire. */
    private void renderFeathers(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        Vec3[] pts = new Vec3[FEATHER_POINTS];
        for (Feather f : feathers) {
            float fu = fall(f, t);
            // Feathers are drawn only mid-fall. A feather that has landed but hasn't been removed
            // this frame is skipped.
            if (fu <= 0f || fu >= 1f) continue;
            Vec3 at = featherAt(f, t);
            Vec3 axis = featherAxis(f, t);
            Vec3 side = axis.cross(UP);
            // If the axis is vertical, the cross product with UP is zero, so the feather's own
            // forward direction stands in.
            side = side.lengthSqr() < 1e-6 ? f.fwd : side.normalize();

            // barb at the top, shaft tip trailing below
            Vec3 barb = at.subtract(axis.scale(f.len * 0.45));
            for (int k = 0; k < FEATHER_POINTS; k++) {
                double a = k / (double) (FEATHER_POINTS - 1);
                pts[k] = barb.add(axis.scale(f.len * a))
                        .add(side.scale(f.len * 0.22 * Math.sin(a * Math.PI)));
            }
            // The feather reaches full alpha once it is 1/8 of the way through its fall.
            float ia = fade * Math.min(1f, fu * 8f); // fades in at the start of the fall
            FxGeometry.shard(b, cam, barb, barb.add(axis.scale(f.len)), f.width, GOLD_DEEP, WHITE, 0.85f * ia);
            FxGeometry.ribbon(b, cam, l, u, pts, f.width * 4.2f, f.width * 0.6f, f.sheen, GOLD, 0.55f * ia, 0.15f * ia);
            FxGeometry.ribbon(b, cam, l, u, pts, f.width * 1.1f, f.width * 0.25f, WHITE, GOLD, 0.9f * ia, 0.30f * ia);
            // a tongue of flame licks the sinking quill while the wake is young
            if (fu < 0.5f) {
                // The tongue fades to zero at mid-fall. It is at full strength until about fu
                // 0.33.
                float tong = Math.min(1f, (0.5f - fu) * 6f);
                Vec3 q = barb.add(axis.scale(f.len * 0.35));
                FxGeometry.flameTongueDir(b, cam, l, u, q.x, q.y, q.z, axis.scale(-1),
                        f.len * 1.1f, f.width * 1.3f, AMBER, WHITE, 0.8f * ia * tong, (float) (t * 0.6 + f.phase));
            }
        }
    }

    /** gold flame discs of the bonfire that keep burning under the rain. */
    private void renderFlames(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        // Flames swell to as much as 2.8× while the eruption flash is bright.
        float boost = 1f + 1.8f * flare;
        for (Flame g : flames) {
            float k = Math.min(1f, (t - g.born) / 4f); // fast catch-light
            if (k <= 0f) continue;
            // Past pyreEnd, every flame cools linearly to zero by the effect's end.
            float cool = Math.max(0f, 1f - (t - pyreEnd) / Math.max(1, duration - pyreEnd));
            float a = k * (g.outAt < 0 ? 1f : Math.max(0f, 1f - (t - g.outAt) / 4f))
                    * (t < pyreEnd ? 1f : cool) * fade;
            if (a <= 0.02f) continue;
            FxGeometry.disc(b, cam, g.at, UP, g.height * 0.65f * boost, 8,
                    WHITE, GOLD_DEEP, 0.45f * a, 0f);
            double ang = g.flick + t * 0.05;
            Vec3 lp = MoveFxDraw.onFlatRing(g.at, g.height * 0.22f, ang);
            FxGeometry.flameLick(b, cam, l, u, lp.x, lp.y, lp.z,
                    g.height * boost * (0.8f + 0.2f * (float) Math.abs(Math.sin(t * 0.3))),
                    0.22f, 0f, 0f, GOLD_DEEP, GOLD, WHITE, 0.85f * a,
                    g.flick + t * 0.5f, 5);
        }
    }

    /** a proud sacred pyre risen at the hearth, fanning into the phoenix cascade, then ash. */
    private void renderPyre(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        float p = pyre(t);
        if (p <= 0.02f) return;

        // The pyre is at least 9 blocks tall and grows with pyre(t), so it rises and sinks in
        // place.
        double h = Math.max(9.0, bodyH * 3.4) * p;
        float baseR = (float) (bodyW * 0.62);
        Vec3 foot = new Vec3(hearth.x, groundY + 0.04, hearth.z);

        // the pyre — a tiered column of sacred fire rising at the hearth
        for (int i = 0; i < PYRE_SLICES; i++) {
            float ka = i / (float) PYRE_SLICES;
            float kb = (i + 1) / (float) PYRE_SLICES;
            Vec3 a0 = foot.add(0, h * ka, 0);
            Vec3 a1 = foot.add(0, h * kb, 0);
            // An exponent of 0.8 tapers the radius to a point at the top. The last slice's upper
            // radius is exactly 0.
            float r0 = baseR * (float) Math.pow(1.0 - ka, 0.8);
            float r1 = baseR * (float) Math.pow(1.0 - kb, 0.8);
            float churn = 1f + 0.08f * (float) Math.sin(t * 0.6 + ka * 7.0);
            FxGeometry.cylinder(b, cam, a0, a1, r0 * 1.5f * churn, r1 * 1.5f,
                    PYRE_SIDES, AMBER, GOLD, 0.22f * p * fade, 0.14f * p * fade);
            FxGeometry.cylinder(b, cam, a0, a1, r0, r1, PYRE_SIDES, GOLD, WHITE,
                    0.50f * p * fade, 0.34f * p * fade);
        }
        // a white pillar of light shearing up the pyre's heart
        FxGeometry.cylinder(b, cam, foot, foot.add(0, h * 0.9, 0), baseR * 0.3f, 0.02f,
                8, WHITE, WHITE, 0.7f * p * fade, 0f);
        // an ash spiral winding up around the pyre
        FxGeometry.spiral(b, cam, foot.x, foot.y, foot.z, baseR * 1.15f, (float) h,
                2.4f, t * 0.22f, 0.22f, ASH, 0.45f * p * fade, 22, 1f);

        // great flame licks around the target
        for (int i = 0; i < PYRE_LICKS; i++) {
            double a = i * (Math.PI * 2 / PYRE_LICKS) + t * 0.08;
            Vec3 at = MoveFxDraw.onFlatRing(foot, baseR * 0.95f, a);
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            FxGeometry.flameLick(b, cam, l, u, at.x, at.y, at.z,
                    (float) (h * (0.26 + 0.14 * Math.abs(Math.sin(a * 2 + t * 0.3)))),
                    0.30f,
                    (float) (out.x * bodyW * 0.25), (float) (out.z * bodyW * 0.25),
                    AMBER, GOLD, WHITE, 0.85f * p * fade, (float) (t * 0.5 + i * 1.7), 6);
        }

        // the flare: a shockwave ring and wall racing outward as the flash fades
        if (flare > 0.03f) {
            float run = 1f - flare; // 0 -> 1 as the flash fades
            // The shockwave radius grows as the flash decays. Example: bodyW 1 and rainRadius 3
            // run from 0.8 out to about 7.4 by the time flare reaches 0.
            float r = (float) (bodyW * 0.8 + run * rainRadius * 2.2);
            FxGeometry.ring(b, cam, foot.x, foot.y + 0.05, foot.z, r, 0.9f, WHITE, 0.7f * flare * fade, 42);
            Vec3 prev = MoveFxDraw.onFlatRing(foot, r, 0);
            for (int i = 1; i <= 24; i++) {
                Vec3 cur = MoveFxDraw.onFlatRing(foot, r, i * (Math.PI * 2 / 24));
                FxGeometry.wall(b, cam, prev, cur, (float) (bodyH * 0.5 * flare), WHITE, GOLD, 0.5f * flare * fade, 0f);
                prev = cur;
            }
            // phoenix plumes fanning up around the boom — long rippled wings of fire
            Vec3[] plume = new Vec3[FEATHER_POINTS];
            for (int i = 0; i < FLARE_PLUMES; i++) {
                double a = i * (Math.PI * 2 / FLARE_PLUMES) + t * 0.04;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 base = MoveFxDraw.onFlatRing(foot,
                        (float) (bodyW * (0.5 + 0.7 * (1f - flare))), a);
                // The out vector is horizontal and unit length, so its cross product with UP is
                // never zero and normalizing it is safe.
                Vec3 side = out.cross(UP).normalize();
                double bank = Math.sin(flare * 6.0 + a * 3); // the plumes rolling
                Vec3 axis = out.scale(0.55).add(side.scale(0.30 * bank))
                        .add(0, 1.0 - 0.22 * Math.abs(bank), 0).normalize();
                double ln = bodyH * (0.8 + 0.5 * Math.abs(Math.sin(a * 3)));

                Vec3 apex = base.add(axis.scale(ln)).add(side.scale(ln * 0.2 * bank));
                FxGeometry.shard(b, cam, base, apex, (float) (bodyW * 0.07), GOLD_DEEP, WHITE, 0.85f * flare * fade);
                for (int k = 0; k < FEATHER_POINTS; k++) {
                    double v = k / (double) (FEATHER_POINTS - 1);
                    plume[k] = base.add(axis.scale(ln * v))
                            .add(side.scale(ln * (0.2 * Math.sin(v * Math.PI) + 0.2 * bank * v * v)));
                }
                FxGeometry.ribbon(b, cam, l, u, plume, (float) (bodyW * 0.26), 0.03f,
                        SHEEN[i % SHEEN.length], GOLD, 0.55f * flare * fade, 0.10f * flare * fade);
            }
            // a star of light above the hearth
            float glint = (float) Math.min(0.3, bodyW * 0.11) * flare;
            FxGeometry.starBurst(b, cam, l, u, foot.x, foot.y + bodyH * 0.6, foot.z,
                    glint, glint * 0.3f, 8, WHITE, GOLD, 0.28f * flare * fade, t * 0.1f);
        }
    }

    /** the dying bonfire — grey sacred ashes ringed by a faint gold residue. */
    private void renderAsh(VertexConsumer b, Vec3 cam, float t) {
        if (t < pyreEnd) return;
        // This fades linearly from pyreEnd to the effect's end. The outer ash ring never drops
        // below 30% of its alpha until fade takes it.
        float k = Math.max(0f, 1f - (t - pyreEnd) / Math.max(1, duration - pyreEnd));
        FxGeometry.ring(b, cam, hearth.x, groundY + 0.05, hearth.z,
                (float) (rainRadius * 0.85), 0.55f, ASH, 0.45f * (0.3f + 0.7f * k) * fade, 40);
        FxGeometry.ring(b, cam, hearth.x, groundY + 0.06, hearth.z,
                (float) (rainRadius * 0.45), 0.30f, GOLD_DEEP, 0.30f * k * fade, 30);
    }

    @Override
    protected void renderDark(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        // The smoke shadow appears only from the eruption on and fades on the same clock as the
        // ash.
        if (dying || t < pyreAt) return;
        float k = Math.min(1f, Math.max(0f, 1f - (t - pyreEnd) / Math.max(1, duration - pyreEnd)));
        if (k <= 0.02f) return;
        FxGeometry.ring(b, cam, hearth.x, groundY + 0.02, hearth.z,
                (float) (rainRadius * 1.15), (float) (rainRadius * 0.5), SMOKE, 0.40f * k * fade, 30);
    }
}
