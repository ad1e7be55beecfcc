/*
 * Plays a timed molten effect between a user and a target, driven by the inherited tick counter
 * `age`. Ticks 0–12 run a pool along the ground; from tick 12 six plates rise off the pool into a
 * spinning orbit; ticks 30–40 close the orbit onto the target; ticks 40–56 heat the plates and
 * shed drops; tick 54 collapses them into a spreading tide; a brand then glows until the effect
 * ends. onTick fires one-shot events, updates the drop and splash lists and sets flash levels that
 * decay each tick. The render passes read only that state plus the time `t`, so each visual is a
 * pure function of time and those fields.
 */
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
 * Meltdown effect. A molten pool runs from the user to the target, a stack of
 * six hex plates rises from the pool and clamps onto the target, the plates
 * heat up and shed molten drops, then the stack collapses into a molten tide
 * and leaves a glowing brand on the ground until the effect ends.
 */
final class GmaxMeltdownFx extends AbstractMoveFx {
    // ---- palette ------------------------------------------------------
    private static final int WHITE_HOT = 0xFFFFF6D8;
    private static final int CHROME = 0xFFE6ECF2;
    private static final int SILVER = 0xFFB4BCC6;
    private static final int MOLTEN = 0xFFFF8A18;
    private static final int EMBER = 0xFFC23C00;
    private static final int GREY_COLD = 0xFF6E7378;
    private static final int DARK_METAL = 0xFF34383D;
    private static final int SLAG = 0xFF2A2724;

    // ---- rhythm -------------------------------------------------------
    private static final int POOL_END = 12;                // tide finished
    /**
     * Plate i starts rising at NUT_START + i and is fully risen NUT_RISE ticks later. Plate 0 is
     * therefore up at tick 19 and plate 5 at tick 24, well before the clamp at tick 30.
     */
    private static final int NUT_START = 12;
    private static final int NUT_RISE = 7;
    private static final int NUTS = 6;
    private static final int CLAMP_TICK = 30;              // chains take
    private static final int CLAMP_END = 40;
    private static final int MELT_START = 40;
    /**
     * The collapse lands two ticks before MELT_END. The melt block therefore still runs on ticks
     * 54 and 55, but with `collapsed` set it stops shedding drops.
     */
    private static final int FINAL_DROP = 54;
    private static final int MELT_END = 56;
    private static final int BRAND_START = 56;

    // ---- render -------------------------------------------------------
    private static final int POOL_NODES = 18;
    private static final int POOL_SIDES = 14;
    private static final int POOL_SIDES_DARK = 10;
    /**
     * The pool starts fading at CLAMP_TICK and reaches zero alpha 24 ticks later, at tick 54, the
     * same tick as the collapse.
     */
    private static final float POOL_DRAIN_TICKS = 24f;
    private static final int TIDE_TICKS = 12;
    /**
     * This is an absolute radius in blocks. The tide grows from bodyWidth() to this value however
     * large the target is.
     */
    private static final double TIDE_REACH = 14.0;
    private static final int TIDE_SIDES = 30;
    private static final int TIDE_LIP = 16;
    private static final float TIDE_LIP_HEIGHT = 0.35f;
    /**
     * standing() drops from 1 to 0 over these ticks after the collapse: 0.5 at tick 56 and gone at
     * tick 58.
     */
    private static final float COLLAPSE_RAMP = 4f;
    private static final int NUT_SIDES = 6;
    private static final double NUT_SPIN = 0.085;
    /**
     * shedDrop ignores new drops once this many are alive, so the melt can never hold more than 14
     * falling drops.
     */
    private static final int DROP_MAX = 14;
    private static final int DROP_RINGS = 2;
    private static final int DROP_SIDES = 8;
    /**
     * A band from −π/2 to +π/2 latitude covers the whole sphere, so each drop is drawn as a full
     * ball.
     */
    private static final float LAT_BOTTOM = -1.5708f;
    private static final float LAT_TOP = 1.5708f;
    /**
     * splash() drops the oldest entry once the list passes this size, which keeps at most 22
     * scorch marks alive.
     */
    private static final int SPLASH_MAX = 22;
    private static final int SPLASH_LIFE = 44;
    private static final int HEAT_RIBBONS = 6;
    private static final int RIBBON_POINTS = 6;
    private static final int BRAND_SIDES = 6;

    /** A molten drop: falls from a plate and splashes when it lands. */
    private static final class Drop { Vec3 pos; Vec3 vel; float radius; int born; }

    /**
     * A scorch mark on the ground, left when a drop lands or when the collapse fires. It is
     * removed SPLASH_LIFE ticks after `born`.
     */
    private static final class Splash { Vec3 at; float radius; int born; }

    /**
     * Drops alive right now. onTick advances and removes them, and renderDrops draws whatever
     * remains.
     */
    private final List<Drop> drops = new ArrayList<>();
    private final List<Splash> splashes = new ArrayList<>();
    private final Vec3 userFeet;
    private final Vec3 axis;
    private final double fieldLength;
    private final double poolRadius;
    /**
     * A random start angle for each plate. Both nutCenter and renderNuts add the same per-tick
     * spin to it, so the drawn hexagon turns in step with its orbit position.
     */
    private final double[] nutPhase = new double[NUTS];
    private final double brandSpin;
    /**
     * The tick at which the brand starts dimming. It is never earlier than 10 ticks after
     * BRAND_START: with duration 100 it is 90, and with duration 60 it is still 66.
     */
    private final int brandFadeStart;

    /**
     * A clamp flash level, set to 1 at the clamp and multiplied by 0.85 each tick. It stays above
     * the 0.05 draw threshold for about 18 ticks.
     */
    private float clang;
    private float finalFlash;
    /**
     * These one-shot guards make sure the clamp and collapse events run once even if their tick is
     * seen again. `collapsed` also switches the tide and the collapse drawing on.
     */
    private boolean clamped;
    private boolean collapsed;

    /**
     * All geometry is fixed here from the positions at spawn time. Only the plate spin and the
     * timed values change afterwards.
     */
    GmaxMeltdownFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // Uses the user's x and z but the bottom of the target's box, so the whole pool lies at
        // the target's floor height.
        userFeet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = new Vec3(targetCenter.x - source.x, 0.0, targetCenter.z - source.z);
        // Keeps the run flat on the XZ plane. If user and target stand within 0.001 blocks
        // horizontally, it falls back to +X so normalize never sees a zero vector.
        axis = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1.0, 0.0, 0.0);

        // The run length is at least 7 blocks. A target 10 blocks away gives fieldLength 10, and
        // poolRadius is then max(1.2 × 1.6, 10 × 0.32) = 3.2.
        fieldLength = Math.max(7.0, run.length());
        // pool width scales with the target size and the run length
        poolRadius = Math.max(Math.max(1.2, targetBox.getSize()) * 1.6, fieldLength * 0.32);

        // The plate angles and the brand angle are the only random layout values. They are drawn
        // once so that every frame agrees on them.
        for (int i = 0; i < NUTS; i++) nutPhase[i] = rnd.nextDouble() * Math.PI * 2.0;
        brandSpin = rnd.nextDouble() * Math.PI * 2.0;
        // Any duration short enough that duration − 10 falls below 66 gets the fixed floor of 66
        // instead.
        brandFadeStart = Math.max(BRAND_START + 10, duration - 10);
    }

    // ---- derived --------------------------------------------------------

    private double bodyWidth() { return Math.max(1.2, targetBox.getSize()); }

    /**
     * Like bodyWidth, this is floored at 1.2, so small targets still get a readable stack and
     * brand.
     */
    private double bodyHeight() { return Math.max(1.2, targetBox.getYsize()); }

    /** Pool advance 0..1 across the ground. */
    private float poolRun(float t) {
        // This is a linear 0..1 ramp over the first 12 ticks. At t = 6 the front is halfway along
        // fieldLength, and from tick 12 it holds at 1.
        return Math.max(0f, Math.min(1f, t / POOL_END));
    }

    /** Heat state 0..1 — builds from melt start to the final drop. */
    private float heat(float t) {
        // The divisor is 14 ticks. At t = 47 this gives 0.5, and metal() turns that into exactly
        // MOLTEN.
        return Math.max(0f, Math.min(1f, (t - MELT_START) / (FINAL_DROP - MELT_START)));
    }

    /** 0 free/rising -> 1 fully seated at clamp end. */
    private float clampK(float t) {
        // This ramps over ticks 30–40. At t = 35 the value 0.5 halves the orbit radius and puts
        // the plate width at 0.58 bodyWidth.
        return Math.max(0f, Math.min(1f, (t - CLAMP_TICK) / (CLAMP_END - CLAMP_TICK)));
    }

    /** Plate presence across the final collapse. */
    private float standing(float t) {
        // Before the collapse this is always 1. Afterwards it falls linearly to 0 over
        // COLLAPSE_RAMP ticks, and both plates and ribbons scale by it.
        return collapsed ? Math.max(0f, 1f - (t - FINAL_DROP) / COLLAPSE_RAMP) : 1f;
    }

    /**
     * The pool is fully opaque until the clamp tick. It then drains, for example to 0.5 at t = 42.
     */
    private float poolAlpha(float t) {
        if (t < CLAMP_TICK) return 1f;
        return Math.max(0f, 1f - (t - CLAMP_TICK) / POOL_DRAIN_TICKS);
    }

    /** Plate colour by heat: chrome -> molten orange -> white hot. */
    private int metal(float h) {
        // There are two linear segments split at h = 0.5. For example, h = 0.25 gives the midpoint
        // between CHROME and MOLTEN, and h = 1 gives WHITE_HOT.
        return h < 0.5f
                ? FxGeometry.lerpColor(CHROME, MOLTEN, h * 2f)
                : FxGeometry.lerpColor(MOLTEN, WHITE_HOT, (h - 0.5f) * 2f);
    }

    // ---- node layout ----------------------------------------------------

    /** Pool node i's world position at age t, or null if the tide hasn't reached it. */
    private Vec3 poolNode(int i, float t) {
        // The nodes sit at the centres of 18 equal slices of the run. With fieldLength 10, node 0
        // is 0.28 blocks out and appears once the front passes it, on the first tick.
        double along = fieldLength * (i + 0.5) / POOL_NODES;
        double reach = fieldLength * poolRun(t);
        if (along > reach) return null;
        return userFeet.add(axis.scale(along)).add(0.0, 0.06, 0.0);
    }

    /** Pool node radius — fattest mid-field. */
    private float poolNodeRadius(int i) {
        // The sine swell peaks mid-run. The end nodes are about 0.59 of poolRadius, and nodes 8
        // and 9 are almost the full radius.
        double k = (i + 0.5) / POOL_NODES;
        double swell = 0.55 + 0.45 * Math.sin(k * Math.PI);
        return (float) (poolRadius * swell);
    }

    /** Plate i's center, or null before it starts rising. Rises from the pool
     *  into an orbit around the target, which tightens as the clamp closes;
     *  sags with heat. Stack order bottom->top = plate index 0..5. */
    private Vec3 nutCenter(int i, float t) {
        // Each plate has its own seven-tick rise. Plate 2 starts at tick 14, sits at rise 0.5 at
        // 17.5 and reaches rise 1 at tick 21.
        float rise = Math.max(0f, Math.min(1f, (t - (NUT_START + i)) / (float) NUT_RISE));
        if (rise <= 0f) return null;
        Vec3 feet = ground();
        double stackY = bodyHeight() * (i + 0.5) / NUTS;
        // At full heat the bottom plate sags by 0.1 bodyHeight and the top one by only a sixth of
        // that.
        double sag = heat(t) * bodyHeight() * 0.10 * (NUTS - i) / NUTS; // lower plates sag more
        // the orbit closes onto the target as the clamp takes
        double c = clampK(t);
        // The orbit is 1.2 bodyWidth wide while free and shrinks to 0 at clamp end, leaving every
        // plate centred on the target's vertical axis.
        double orbitR = bodyWidth() * 1.2 * (1.0 - c);
        double a = nutPhase[i] + t * NUT_SPIN * (i % 2 == 0 ? 1 : -1);
        // This floor keeps a sagging plate's lower face just above the ground.
        double y = Math.max(nutThick(t) * 0.55 + 0.05, stackY - sag);
        Vec3 orbit = feet.add(Math.cos(a) * orbitR, y, Math.sin(a) * orbitR);
        // each plate starts at its own point along the pool path
        Vec3 born = userFeet.add(axis.scale(fieldLength * (0.25 + i * 0.09)))
                .add(0.0, 0.12, 0.0);
        // The plate starts on the pool, between 25% and 70% of the run depending on its index, and
        // is interpolated toward its current orbit point.
        return born.lerp(orbit, rise);
    }

    /** Plate outer radius — widens as it clamps and as it heats. */
    private float nutOuter(int i, float t) {
        // The plate grows from 0.34 to 0.82 bodyWidth as it clamps, then by up to 12% more with
        // heat.
        double c = clampK(t);
        double base = bodyWidth() * (0.34 + 0.48 * c);
        return (float) (base * (1.0 + 0.12 * heat(t)));
    }

    /** Plate thickness — thins as it heats. */
    private float nutThick(float t) {
        // Each plate is 0.55 of an even sixth of bodyHeight when cold, and thins to 0.40 at full
        // heat.
        double base = bodyHeight() / NUTS * (0.55 - 0.15 * heat(t));
        return (float) base;
    }

    // ---- tick -----------------------------------------------------------

    @Override
    protected void onTick() {
        // Decaying before the events below means a flash set this tick is drawn at full strength
        // and begins fading on the next tick.
        clang *= 0.85f;
        finalFlash *= 0.86f;

        // These are the start-up calls, made once on tick 1; the inherited channelSelf is passed
        // MELT_START.
        if (age == 1) {
            channelSelf(MELT_START);
            sound(userFeet, SoundEvents.LAVA_AMBIENT, 1.0f, 0.5f);
            sound(userFeet, SoundEvents.NETHERITE_BLOCK_PLACE, 0.8f, 0.5f);
            sound(userFeet, SoundEvents.BEACON_ACTIVATE, 0.7f, 0.7f);
            traumaNear(0.10f, 30.0);
        }

        // ---- the molten tide -------------------------------------------
        if (age <= POOL_END) {
            // The front advances with the same ramp renderPool uses, so the sound and particles
            // track the drawn crest. The pitch climbs from 0.7 to 1.3 as it goes.
            float run = poolRun(age);
            Vec3 front = userFeet.add(axis.scale(fieldLength * run)).add(0.0, 0.10, 0.0);
            sound(front, SoundEvents.LAVA_POP, 0.45f, 0.7f + run * 0.6f);
            // Four rising sparks per tick are scattered within 70% of poolRadius around the front.
            for (int i = 0; i < 4; i++) {
                Vec3 at = front.add(jitter(poolRadius * 0.7)).add(0.0, 0.05, 0.0);
                // The spark's height is reset to just above the pool so that the jitter only
                // spreads it horizontally.
                mote(new Vec3(at.x, userFeet.y + 0.10, at.z),
                        new Vec3(0.0, 0.07 + rnd.nextDouble() * 0.06, 0.0).add(jitter(0.02)),
                        14, 0.055f, WHITE_HOT, MOLTEN, -0.003f, 0.96f);
            }
            // A slag smoke puff per tick at the front, with a randomised lifetime of 22 to 31
            // ticks.
            puff(front.add(jitter(0.6)), new Vec3(0.0, 0.05, 0.0),
                    22 + rnd.nextInt(10), 0.40f, 0.04f, SLAG, 0.24f);
        }

        // ---- the plate stack rises -------------------------------------
        for (int i = 0; i < NUTS; i++) {
            // This is true exactly once per plate, on the tick its rise begins, 12 through 17.
            if (age == NUT_START + i) {
                // Looks ahead NUT_RISE ticks, so the clank plays where the plate will be once
                // risen. If that ever came back null it would fall back to the ground point.
                Vec3 at = nutCenter(i, age + NUT_RISE);
                sound(at != null ? at : ground(), SoundEvents.ANVIL_PLACE, 0.7f, 1.0f + i * 0.09f);
                sound(userFeet, SoundEvents.CHAIN_PLACE, 0.5f, 1.2f + i * 0.08f);
                for (int k = 0; k < 6; k++) {
                    // The sparks start at the same pool point nutCenter uses as the plate's birth
                    // spot.
                    mote(userFeet.add(axis.scale(fieldLength * (0.25 + i * 0.09))).add(0.0, 0.15, 0.0),
                            jitter(0.1).add(0.0, 0.16, 0.0),
                            12, 0.055f, MOLTEN, WHITE_HOT, 0.01f, 0.94f);
                }
            }
        }

        // ---- bolted together: the chain drags them down ----------------
        if (age > NUT_START && age < CLAMP_TICK) {
            // This runs every tick from 13 to 29, while the plates rise and orbit. A chain-hit
            // sound plays on every fourth of those ticks.
            gatherSelf(0.6f);
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.CHAIN_HIT, 0.4f, 1.3f + rnd.nextFloat() * 0.3f);
            }
        }
        // The target is pressed on the ten ticks 30–39, while clampK closes the orbit.
        if (age >= CLAMP_END - 10 && age < CLAMP_END) {
            pressTarget(0.5f);
        }

        // Fires the clamp event, ring flash and sounds, plus 26 chrome sparks flung outward from
        // the body edge at random heights.
        if (age == CLAMP_END && !clamped) {
            clamped = true;
            clang = 1.0f;
            strikeTarget(1.4f, React.RATTLE);
            sound(targetCenter, SoundEvents.ANVIL_LAND, 1.0f, 0.65f);
            sound(targetCenter, SoundEvents.NETHERITE_BLOCK_BREAK, 0.9f, 0.6f);
            sound(targetCenter, SoundEvents.CHAIN_PLACE, 0.9f, 0.5f);
            sound(targetCenter, SoundEvents.IRON_GOLEM_ATTACK, 0.7f, 0.7f);
            traumaNear(0.42f, 34.0);
            for (int i = 0; i < 26; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                mote(ground().add(out.scale(bodyWidth() * 0.7))
                                .add(0.0, rnd.nextDouble() * bodyHeight(), 0.0),
                        out.scale(0.16 + rnd.nextDouble() * 0.20).add(0.0, 0.08, 0.0),
                        14 + rnd.nextInt(10), 0.06f, CHROME, SILVER, 0.025f, 0.94f);
            }
        }

        // ---- the melt-down ---------------------------------------------
        if (age >= MELT_START && age < MELT_END) {
            // The press grows with heat from 0.35 to 0.65, and hiss and bubble sounds play every
            // second and third tick.
            float h = heat(age);
            pressTarget(0.35f + h * 0.30f);
            if (age % 2 == 0) {
                sound(targetCenter, SoundEvents.LAVA_AMBIENT, 0.5f, 0.5f + h * 0.6f);
            }
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.4f, 0.7f + h * 0.7f);
            }
            // a plate weeps a molten drop from its rim
            if (!collapsed) {
                // At most one drop per tick comes from a random plate. shedDrop discards it when
                // 14 are already falling.
                int i = rnd.nextInt(NUTS);
                Vec3 c = nutCenter(i, age);
                if (c != null) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    // The drop is spawned on the plate's outer rim, at a random angle, at the
                    // level of its lower face.
                    shedDrop(c.add(Math.cos(a) * nutOuter(i, age),
                            -nutThick(age) * 0.5, Math.sin(a) * nutOuter(i, age)),
                            (float) (bodyWidth() * (0.05 + rnd.nextDouble() * 0.05)));
                }
            }
            for (int k = 0; k < 2; k++) {
                mote(onTargetBody(), new Vec3(0.0, 0.09 + rnd.nextDouble() * 0.06, 0.0)
                                .add(jitter(0.03)),
                        12, 0.05f, MOLTEN, WHITE_HOT, -0.004f, 0.96f);
            }
            // The shake grows with heat, from 0.02 to 0.07.
            traumaNear(0.02f + 0.05f * h, 28.0);
        }

        // ---- CRASH -----------------------------------------------------
        if (age == FINAL_DROP && !collapsed) {
            // The collapse runs once. It starts the flash and the standing() ramp, and leaves 12
            // splashes, 40 sparks and 9 slag puffs.
            collapsed = true;
            finalFlash = 1.0f;
            strikeTarget(1.5f, React.SCORCH);
            slamTarget();
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
            sound(ground(), SoundEvents.LAVA_EXTINGUISH, 1.0f, 0.4f);
            sound(ground(), SoundEvents.ANVIL_LAND, 1.0f, 0.45f);
            sound(ground(), SoundEvents.SMITHING_TABLE_USE, 0.9f, 0.5f);
            traumaNear(0.80f, 40.0);
            // There are 12 splashes at 30° steps. Each sits between 0.7 and 1.6 bodyWidth from the
            // centre, jittered on x and z separately.
            for (int i = 0; i < 12; i++) {
                double a = (Math.PI * 2.0 / 12.0) * i;
                Vec3 ep = ground().add(Math.cos(a) * bodyWidth() * (0.7 + rnd.nextDouble() * 0.9), 0.0,
                        Math.sin(a) * bodyWidth() * (0.7 + rnd.nextDouble() * 0.9));
                splash(ep, (float) (bodyWidth() * (0.18 + rnd.nextDouble() * 0.20)));
            }
            for (int i = 0; i < 40; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a)).add(jitter(0.35)).normalize();
                mote(ground().add(0.0, 0.25, 0.0),
                        out.scale(0.20 + rnd.nextDouble() * 0.34)
                                .add(0.0, 0.14 + rnd.nextDouble() * 0.20, 0.0),
                        16 + rnd.nextInt(12), 0.07f, rnd.nextBoolean() ? WHITE_HOT : MOLTEN, EMBER, 0.03f, 0.95f);
            }
            for (int i = 0; i < 9; i++) {
                puff(ground().add(jitter(1.3)).add(0.0, 0.20, 0.0), new Vec3(0.0, 0.07, 0.0).add(jitter(0.03)),
                        28 + rnd.nextInt(12), 0.5f, 0.06f, SLAG, 0.32f);
            }
        }

        // This is the brand's start tick, marked once with two sounds.
        if (age == MELT_END) {
            sound(ground(), SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.6f);
            sound(ground(), SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 0.5f);
        }

        if (age > MELT_END) {
            // After the melt the brand pulses a sound and a light press every 10 ticks, and drops
            // an ember every 4.
            if (age % 10 == 0) {
                sound(ground(), SoundEvents.BEACON_AMBIENT, 0.3f, 0.5f);
                pressTarget(0.2f);
            }
            if (age % 4 == 0) {
                Vec3 at = ground().add(jitter(bodyWidth() * 0.9)).add(0.0, 0.08, 0.0);
                // As with the pool sparks, the height is reset so the jitter only spreads the
                // embers over the ground.
                mote(new Vec3(at.x, ground().y + 0.10, at.z),
                        new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.04, 0.0),
                        16, 0.045f, MOLTEN, EMBER, -0.002f, 0.96f);
            }
        }

        // ---- droplets physics ------------------------------------------
        Iterator<Drop> it = drops.iterator();
        // Uses an explicit iterator so that landed drops can be removed while the list is being
        // walked.
        while (it.hasNext()) {
            Drop d = it.next();
            // Gravity of 0.022 is added first, then 1% drag. A drop starting at −0.02 falls at
            // about −0.042 per tick after one tick.
            d.vel = d.vel.add(0.0, -0.022, 0.0).scale(0.99);
            d.pos = d.pos.add(d.vel);
            // A drop ends when it reaches 0.08 above the ground, or after 40 ticks if it never
            // does. Either way it leaves a splash 2.6 times its radius.
            if (d.pos.y <= ground().y + 0.08 || age - d.born > 40) {
                splash(d.pos, d.radius * 2.6f);
                it.remove();
            }
        }
        // A splash expires 44 ticks after it was born, and renderSplashes finishes fading it by
        // then.
        splashes.removeIf(s -> age - s.born > SPLASH_LIFE);
    }

    // ---- builders -------------------------------------------------------

    private void shedDrop(Vec3 from, float radius) {
        // This cap is the only limit on drop count. A drop over the limit is dropped with no
        // sound.
        if (drops.size() >= DROP_MAX) return;
        Drop d = new Drop();
        d.pos = from;
        // Starts slightly downward with a small random kick on all three axes.
        d.vel = new Vec3(0.0, -0.02, 0.0).add(jitter(0.035));
        d.radius = radius;
        d.born = age;
        drops.add(d);
    }

    private void splash(Vec3 at, float radius) {
        Splash s = new Splash();
        // The splash is flattened onto the ground whatever height it was called from, including a
        // drop that timed out in mid-air.
        s.at = new Vec3(at.x, ground().y + 0.05, at.z);
        s.radius = radius;
        s.born = age;
        splashes.add(s);
        // Trims from the front, which holds the oldest entry, since splashes are always appended.
        if (splashes.size() > SPLASH_MAX) splashes.remove(0);
        sound(s.at, SoundEvents.LAVA_EXTINGUISH, 0.45f, 1.1f + rnd.nextFloat() * 0.5f);
        for (int i = 0; i < 3; i++) {
            mote(s.at.add(0.0, 0.10, 0.0), jitter(0.09).add(0.0, 0.08, 0.0),
                    10 + rnd.nextInt(6), 0.05f, MOLTEN, WHITE_HOT, 0.02f, 0.93f);
        }
    }

    // ---- render core ----------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Pool and tide come before the plates, ribbons, drops and flashes, and the brand comes
        // last. The dark counterparts live in renderDark.
        renderPool(buffer, cam, t);
        renderTide(buffer, cam, t, false);
        renderNuts(buffer, cam, camLeft, camUp, t, false);
        renderHeatRibbons(buffer, cam, camLeft, camUp, t);
        renderDrops(buffer, cam);
        renderSplashes(buffer, cam, t);
        renderCollapse(buffer, cam, camLeft, camUp, t);
        renderBrand(buffer, cam, camLeft, camUp, t);
    }

    /** The advancing front (white-hot ring) leads; behind it the pool rim
     *  cools toward grey once the melt starts. */
    private void renderPool(VertexConsumer buffer, Vec3 cam, float t) {
        float run = poolRun(t);
        float pa = poolAlpha(t);
        if (run <= 0.01f || pa <= 0.02f) return;
        // Rim cooling starts at the melt and would reach its 0.6 cap at tick 76. The pool has
        // already drained by tick 54, so it is seen at most about 0.23 cooled.
        float cool = t < MELT_START ? 0f : Math.min(0.6f, (t - MELT_START) / 60f);
        int rim = FxGeometry.lerpColor(MOLTEN, GREY_COLD, cool);
        // Nodes the front has not reached come back null and are skipped, so the pool grows node
        // by node.
        for (int i = 0; i < POOL_NODES; i++) {
            Vec3 at = poolNode(i, t);
            if (at == null) continue;
            FxGeometry.disc(buffer, cam, at, new Vec3(0.0, 1.0, 0.0), poolNodeRadius(i),
                    POOL_SIDES, CHROME, rim, 0.55f * pa * fade, 0.12f * pa * fade);
        }
        // The crest ring is drawn only while the front is still moving, which means before tick
        // 12.
        if (run < 1f) {
            // the white-hot leading crest
            Vec3 front = userFeet.add(axis.scale(fieldLength * run)).add(0.0, 0.09, 0.0);
            FxGeometry.ring(buffer, cam, front.x, front.y, front.z, (float) (poolRadius * 0.9),
                    0.45f, WHITE_HOT, 0.75f * pa * fade, 22);
        }
    }

    /** The molten tide spreading from the collapse (dark pass: the cooled ground after). */
    private void renderTide(VertexConsumer buffer, Vec3 cam, float t, boolean dark) {
        // The tide exists only after the collapse. The dark pass waits further, until MELT_END.
        if (!collapsed) return;
        if (dark && t < MELT_END) return;
        // The radius grows from bodyWidth to TIDE_REACH over 12 ticks. With bodyWidth 1.2, at t =
        // 60 (k = 0.5) the radius is 7.6.
        float k = Math.max(0f, Math.min(1f, (t - FINAL_DROP) / (float) TIDE_TICKS));
        float r = (float) (bodyWidth() + (TIDE_REACH - bodyWidth()) * k);
        // The edge laps by ±0.6 blocks with a period of about 18 ticks. The dark disc and the lip
        // walls follow it, but the bright disc does not.
        float lap = (float) (0.6 * Math.sin(t * 0.35));
        Vec3 at = ground().add(0.0, dark ? 0.04 : 0.06, 0.0);
        if (dark) {
            FxGeometry.disc(buffer, cam, at, new Vec3(0.0, 1.0, 0.0),
                    r + lap, TIDE_SIDES, GREY_COLD, SLAG, 0.55f * fade, 0.28f * fade);
            return;
        }
        // The bright tide fades from 0.70 to 0.25 alpha as it finishes spreading, and then holds
        // at that level.
        float al = (0.70f - 0.45f * k) * fade;
        FxGeometry.disc(buffer, cam, at, new Vec3(0.0, 1.0, 0.0),
                r, TIDE_SIDES, WHITE_HOT, MOLTEN, al, al * 0.55f);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.02, at.z, r + lap, 0.6f, MOLTEN, 0.75f * al, TIDE_SIDES);
        // A molten wall of 16 segments stands around the lapping edge.
        for (int i = 0; i < TIDE_LIP; i++) {
            Vec3 p0 = MoveFxDraw.onFlatRing(at, r + lap, (Math.PI * 2.0 / TIDE_LIP) * i);
            Vec3 p1 = MoveFxDraw.onFlatRing(at, r + lap, (Math.PI * 2.0 / TIDE_LIP) * (i + 1));
            FxGeometry.wall(buffer, cam, p0, p1, TIDE_LIP_HEIGHT, MOLTEN, WHITE_HOT,
                    0.60f * al, 0.15f * al);
        }
    }

    /** The stack of hex plates. */
    private void renderNuts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t, boolean dark) {
        // Plates are skipped once standing() falls under 0.02, so they vanish shortly before tick
        // 58.
        float gone = standing(t);
        if (gone <= 0.02f) return;
        float h = heat(t);
        // The dark pass ignores heat. The bright edge turns white-hot as soon as heat passes 0.05.
        int face = dark ? DARK_METAL : metal(h);
        int edge = dark ? SLAG : (h > 0.05f ? WHITE_HOT : CHROME);
        // Bright plates go from 0.55 to 0.95 alpha as they heat. Dark plates are nearly opaque,
        // and both scale by standing().
        float alpha = (dark ? 0.92f : 0.55f + 0.40f * h) * gone * fade;
        // During the collapse the plates sink by up to 0.9 bodyHeight while they flatten through
        // `thick`.
        double slump = (1.0f - gone) * bodyHeight() * 0.9;
        for (int i = 0; i < NUTS; i++) {
            Vec3 c = nutCenter(i, t);
            if (c == null) continue;
            c = c.subtract(0.0, slump, 0.0);
            float outer = nutOuter(i, t);
            // The bore is 62% of the outer radius, so each hex ring is 38% of the radius wide.
            float bore = outer * 0.62f;
            float thick = nutThick(t) * gone;
            // This is the same angle formula as in nutCenter, so the face orientation follows the
            // orbit.
            double spin = nutPhase[i] + t * NUT_SPIN * (i % 2 == 0 ? 1 : -1);
            Vec3 lo = c.subtract(0.0, thick * 0.5, 0.0);
            Vec3 hi = c.add(0.0, thick * 0.5, 0.0);
            // The dark version is two solid hexagonal shells, outer and bore, drawn without the
            // face glyphs.
            if (dark) {
                FxGeometry.cylinder(buffer, cam, lo, hi, outer, outer,
                        NUT_SIDES, DARK_METAL, SLAG, alpha, alpha);
                FxGeometry.cylinder(buffer, cam, lo, hi, bore, bore,
                        NUT_SIDES, SLAG, DARK_METAL, alpha, alpha);
            } else {
                // The bright version puts a hex ring on each face, with the lower one at 80%
                // alpha. A hex wall just 1% wider carries the edge colour.
                FxGeometry.glyph(buffer, cam, hi.x, hi.y, hi.z,
                        (outer + bore) * 0.5f, NUT_SIDES, outer - bore, spin, face, alpha, false);
                FxGeometry.glyph(buffer, cam, lo.x, lo.y, lo.z,
                        (outer + bore) * 0.5f, NUT_SIDES, outer - bore, spin, face, alpha * 0.8f, false);
                FxGeometry.cylinder(buffer, cam, lo, hi, outer * 1.01f, outer * 1.01f,
                        NUT_SIDES, edge, face, 0.5f * alpha, 0.5f * alpha);
                // A camera-facing ring around each plate expands from 1.2× toward 3.4× the plate
                // radius as clang decays.
                if (clang > 0.05f) {
                    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c,
                            outer * (1.2f + (1.0f - clang) * 2.2f), 0.12f,
                            CHROME, 0.5f * clang * fade, 18);
                }
            }
        }
    }

    /** Incandescent heat-ribbons leaking from the stack in the heat-up. */
    private void renderHeatRibbons(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Ribbons appear only once heat passes 0.05, and they go out together with the plates.
        float h = heat(t);
        float gone = standing(t);
        if (h <= 0.05f || gone <= 0.02f) return;
        Vec3 feet = ground();
        double r = bodyWidth() * 0.75;
        for (int i = 0; i < HEAT_RIBBONS; i++) {
            // Six ribbons are spaced 60° apart and the whole set turns at 0.04 rad per tick.
            double a = (Math.PI * 2.0 / HEAT_RIBBONS) * i + t * 0.04;
            Vec3[] pts = new Vec3[RIBBON_POINTS];
            for (int k = 0; k < RIBBON_POINTS; k++) {
                // The points run evenly from f = 0 to 1, placing the ribbon between 0.2 and 1.45
                // bodyHeights.
                double f = k / (double) (RIBBON_POINTS - 1);
                // The wobble is scaled by f, so the base stays fixed and only the upper points
                // sway.
                double wob = Math.sin(t * 0.4 + i * 1.7 + f * 4.0) * bodyWidth() * 0.18 * f;
                pts[k] = feet.add(Math.cos(a) * r + wob,
                        bodyHeight() * (0.2 + f * 1.25),
                        Math.sin(a) * r + wob * 0.6);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (bodyWidth() * 0.18), 0.02f, MOLTEN, WHITE_HOT,
                    0.42f * h * gone * fade, 0.0f);
        }
    }

    private void renderDrops(VertexConsumer buffer, Vec3 cam) {
        for (Drop d : drops) {
            // The stretch grows with fall speed and is capped at 2.2. For example, vel.y = −0.1
            // gives a streak 1.4 radii long.
            float stretch = 1.0f + (float) Math.min(1.2, -d.vel.y * 4.0);
            // Drawn from the live drop list, so a drop is shown only between its spawn and its
            // landing tick.
            FxGeometry.sphereBand(buffer, cam, d.pos, new Vec3(0.0, 1.0, 0.0), d.radius,
                    LAT_BOTTOM, LAT_TOP, DROP_RINGS, DROP_SIDES, MOLTEN, WHITE_HOT,
                    0.8f * fade, 0.95f * fade);
            // motion streak the drop trails upward
            FxGeometry.cylinder(buffer, cam, d.pos.add(0.0, d.radius * stretch, 0.0), d.pos,
                    d.radius * 0.25f, d.radius * 0.8f, 6, WHITE_HOT, MOLTEN,
                    0.2f * fade, 0.7f * fade);
        }
    }

    private void renderSplashes(VertexConsumer buffer, Vec3 cam, float t) {
        for (Splash s : splashes) {
            float k = Math.max(0f, Math.min(1f, (t - s.born) / (float) SPLASH_LIFE));
            // The splash spreads from half to full radius during the first 20% of its life, about
            // 9 ticks.
            float spread = 0.5f + 0.5f * Math.min(1f, k * 5f);
            // The colour reaches EMBER at k ≈ 0.45, about 20 ticks, while the alpha falls from 0.7
            // to 0.15.
            int c = FxGeometry.lerpColor(WHITE_HOT, EMBER, Math.min(1f, k * 2.2f));
            FxGeometry.disc(buffer, cam, s.at, new Vec3(0.0, 1.0, 0.0), s.radius * spread,
                    12, c, EMBER, (0.7f - 0.55f * k) * fade, 0.05f * fade);
            // An expanding shock ring shows only for the first 30% of life, about 13 ticks, fading
            // to zero.
            if (k < 0.3f) {
                FxGeometry.ring(buffer, cam, s.at.x, s.at.y + 0.02, s.at.z,
                        s.radius * (1.1f + k * 6f), 0.14f, WHITE_HOT,
                        0.7f * (1.0f - k / 0.3f) * fade, 14);
            }
        }
    }

    /** The collapse flash: a falling column, a ground disc and shock rings. */
    private void renderCollapse(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The gate is on the decaying flash. At 0.86 per tick it stays above 0.03 for about 23
        // ticks after the collapse.
        if (!collapsed || finalFlash <= 0.03f) return;
        Vec3 feet = ground();
        // k rises from 0 toward 1 as the flash fades and drives every size here. The column top
        // sinks from 1.15 to 0.2 bodyHeights.
        float k = 1.0f - finalFlash;
        // the molten column sinking onto the ground
        Vec3 top = feet.add(0.0, bodyHeight() * (1.15 - k * 0.95), 0.0);
        FxGeometry.cylinder(buffer, cam, top, feet.add(0.0, 0.05, 0.0),
                (float) (bodyWidth() * 0.55), (float) (bodyWidth() * (0.9 + k * 1.8)),
                18, WHITE_HOT, MOLTEN, 0.75f * finalFlash * fade, 0.5f * finalFlash * fade);
        FxGeometry.disc(buffer, cam, feet.add(0.0, 0.07, 0.0), new Vec3(0.0, 1.0, 0.0),
                (float) (bodyWidth() * (1.0 + k * 2.6)), 24, WHITE_HOT, MOLTEN, 0.8f * finalFlash * fade, 0.0f);
        // The three rings start 0.15 apart in k, so they ripple out one after another, up to 12
        // blocks beyond 0.8 bodyWidth.
        for (int i = 0; i < 3; i++) {
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.06 + i * 0.02, feet.z,
                    (float) (bodyWidth() * 0.8 + Math.max(0f, k - i * 0.15f) * 12.0),
                    0.5f - i * 0.12f, i == 1 ? WHITE_HOT : MOLTEN, 0.55f * finalFlash * fade, 40);
        }
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                (float) (bodyWidth() * 0.6 + k * 6.0), 0.24f, EMBER, 0.5f * finalFlash * fade, 30);
    }

    /** After the collapse: an ember brand pulsing on the ground, fading out
     *  toward the end of the effect. */
    private void renderBrand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The brand needs no collapse flag, because it runs purely on time from tick 56.
        if (t < BRAND_START) return;
        // The brand opens over 8 ticks.
        float open = Math.min(1f, (t - BRAND_START) / 8f);
        // Dimming runs from brandFadeStart over at least 6 ticks. With duration 100 it fades over
        // ticks 90–100.
        float dim = t <= brandFadeStart ? 1f
                : Math.max(0f, 1f - (t - brandFadeStart) / Math.max(6f, duration - brandFadeStart));
        // The pulse swings between 0.24 and 1.0, about every 29 ticks.
        float pulse = 0.62f + 0.38f * (float) Math.sin(t * 0.22);
        float a = open * dim * pulse * fade;
        // Nothing is drawn while the combined alpha is near zero, which includes the dimmest pulse
        // troughs late in the fade.
        if (a <= 0.02f) return;
        Vec3 feet = ground().add(0.0, 0.06, 0.0);
        float r = (float) (bodyWidth() * 0.95);
        // The outer filled hexagon holds a fixed random angle. The inner one counter-rotates at
        // 0.02 rad per tick.
        FxGeometry.glyph(buffer, cam, feet.x, feet.y, feet.z, r, BRAND_SIDES,
                r * 0.22f, brandSpin, MOLTEN, 0.75f * a, true);
        FxGeometry.glyph(buffer, cam, feet.x, feet.y + 0.02, feet.z, r * 0.58f, BRAND_SIDES,
                r * 0.14f, -brandSpin - t * 0.02, WHITE_HOT, 0.6f * a, false);
        FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.01, feet.z, r * 1.22f,
                0.18f, EMBER, 0.5f * a, 30);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, ground().add(0.0, bodyHeight() * 0.1, 0.0),
                r * 1.05f, 0.08f, MOLTEN, 0.22f * a, 24);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark tide and dark plates come first, then darker, wider pool discs laid just under
        // the bright ones.
        renderTide(fog, cam, t, true);
        renderNuts(fog, cam, camLeft, camUp, t, true);
        float run = poolRun(t);
        float pa = poolAlpha(t);
        // Uses the same node list and drain as renderPool, so the dark discs appear and fade with
        // the bright pool.
        if (run > 0.01f && pa > 0.02f) {
            for (int i = 0; i < POOL_NODES; i++) {
                Vec3 at = poolNode(i, t);
                if (at == null) continue;
                FxGeometry.disc(fog, cam, at.subtract(0.0, 0.02, 0.0), new Vec3(0.0, 1.0, 0.0),
                        poolNodeRadius(i) * 1.15f, POOL_SIDES_DARK, DARK_METAL, SLAG,
                        0.55f * pa * fade, 0.25f * pa * fade);
            }
        }
        for (Splash s : splashes) {
            float k = Math.max(0f, Math.min(1f, (t - s.born) / (float) SPLASH_LIFE));
            // Splashes get a dark scorch only after a quarter of their life, about 11 ticks, and
            // it deepens as k rises.
            if (k < 0.25f) continue;
            FxGeometry.disc(fog, cam, s.at.subtract(0.0, 0.02, 0.0), new Vec3(0.0, 1.0, 0.0),
                    s.radius * 1.1f, POOL_SIDES_DARK, GREY_COLD, SLAG,
                    0.7f * k * fade, 0.30f * k * fade);
        }
    }
}
