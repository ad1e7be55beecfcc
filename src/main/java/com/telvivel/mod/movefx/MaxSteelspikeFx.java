/*
 * Plays a timed steel-spike attack effect around a target: an outer spiral of spears, an inner
 * counter-spiral leaning in to cage it, one giant spear driven up beneath it, an outward wave of
 * small spikes, a tightening hold and a retract. onTick compares the inherited age counter against
 * fixed tick constants, adds Spear and FloorRing records to two lists, and fires sounds, particles
 * and target reactions. renderCore and renderDark only read those lists and the shared pit,
 * colossus, shock and driven fields. Each spear's visible length comes from stand, so rise and
 * retract animate at render time with no per-tick update.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class MaxSteelspikeFx extends AbstractMoveFx {

    /**
     * ARGB colours at full alpha, shared by the spear, ring and particle calls below.
     */
    private static final int CHROME = 0xFFE8ECF0, SILVER = 0xFFB8BEC6, GUNMETAL = 0xFF5A6068;
    private static final int DARK_STEEL = 0xFF2E3237;
    private static final int GLINT = 0xFFFFFFFF, SPARK = 0xFFFFE9A8, SOOT = 0xFF3A3A3A;

    /**
     * Outer spear i appears on tick OUTER_START + i (ticks 1 to 16) and inner spear i on
     * INNER_START + i (14 to 25); each grows to full length over RISE_TICKS.
     */
    private static final int OUTER_SPEARS = 16, INNER_SPEARS = 12, OUTER_START = 1, INNER_START = 14, RISE_TICKS = 4;
    private static final int CAGE_PRESS_START = 22, CAGE_CLOSED = 26;
    /**
     * The colossus appears on tick 34 and grows in 3 ticks; the target is slammed on tick 40, six
     * ticks later.
     */
    private static final int COLOSSUS_TICK = 34, COLOSSUS_RISE = 3;
    private static final int SLAM_TICK = 40;
    /**
     * Wave spikes spawn two per tick on ticks 36 to 53, at a front moving WAVE_SPEED blocks per
     * tick; WAVE_STEP is the angle added between consecutive spikes.
     */
    private static final int WAVE_START = 36, WAVE_TICKS = 18, WAVE_PER_TICK = 2, WAVE_SCAR_TICKS = 16;
    private static final double WAVE_SPEED = 0.9D, WAVE_STEP = 2.39996D, WAVE_LEAN = 0.35D;
    /**
     * Hold runs ticks 46 to 57 and retract 58 to 70; scar and spark rings last SCAR_TICKS and
     * SPARK_RING_TICKS.
     */
    private static final int HOLD_START = 46, RETRACT_START = 58, RETRACT_TICKS = 12, SCAR_TICKS = 22, SPARK_RING_TICKS = 8;
    /**
     * Lean values are horizontal offset per unit of height: positive tips a spear away from the
     * target, negative toward it. 0.22 is about 12 degrees outward and -0.55 about 29 degrees
     * inward.
     */
    private static final double OUTER_LEAN = 0.22D, INNER_LEAN = 0.55D, INNER_CLOSE_RATE = 0.035D;
    private static final float COLLAR_AT = 0.33F;
    private static final float EDGE_OFFSET = 0.15F;

    /**
     * One spike, whether cage, colossus or wave. base is its foot just below the ground point,
     * lean its unit axis, out the horizontal direction from the target, leanOut the tilt lean was
     * built from, and born the tick it appeared. The flags choose its rise speed, hold behaviour
     * and drawing style.
     */
    private static final class Spear {
        Vec3 base, lean, out;
        double leanOut;
        float length, width;
        int born;
        boolean colossus;
        boolean inner;
        boolean wave;
    }

    /**
     * A flat floor ring, lifted 0.2 above the given point. Expand rings grow and fade in
     * renderCore; the others keep a fixed radius as scars and also get a dark underlay.
     */
    private static final class FloorRing {
        Vec3 at;
        int born, life;
        float radius, width;
        int color;
        boolean expand;
    }

    /**
     * Nothing in this class removes spears, so the render passes keep visiting retracted ones and
     * rely on stand to hide them.
     */
    private final List<Spear> spears = new ArrayList<>();

    private final List<FloorRing> rings = new ArrayList<>();

    /**
     * Random start angle fixed at construction, so the outer, inner and wave spirals share one
     * orientation per cast.
     */
    private final double spiralOffset;
    /**
     * How far out wave spikes may spawn; the wave ring fades to nothing at this distance plus 1.
     */
    private final double fieldReach;

    /**
     * Ground point captured on the colossus tick; it stays null before then, which keeps the shock
     * visuals from drawing.
     */
    private Vec3 pit;

    private Spear colossus;

    /**
     * shock jumps to 1 on tick 34 and decays by 0.86 per tick, falling below the 0.03 draw
     * threshold after 24 ticks, on tick 58 as retract begins.
     */
    private float shock;
    /**
     * driven makes the colossus spawn once and gates the slam and the wave.
     */
    private boolean driven;

    /**
     * Measures the horizontal distance from source to ground(), floors it at 5 and adds 5: a
     * caster 3 blocks away gets a fieldReach of 10, and one 12 away gets 17.
     */
    MaxSteelspikeFx(final Vec3 source, final Entity target,
                    final Vec3 targetFallback, final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.spiralOffset = rnd.nextDouble() * Math.PI * 2.0D;
        final Vec3 feet = ground();
        final double span = Math.max(5.0D, new Vec3(feet.x - source.x, 0.0D, feet.z - source.z).length());
        this.fieldReach = span + 5.0D;
    }

    /**
     * Both sizes are clamped to at least 1, so small targets still get spears sized for a
     * one-block body.
     */
    private double bodyW() {
        return Math.max(1.0D, targetBox.getSize());
    }

    private double bodyH() {
        return Math.max(1.0D, targetBox.getYsize());
    }

    /**
     * Cubic ease-out: 0.5 maps to 0.875, so growth is fast at first and settles gently.
     */
    private static float easeOut(final float f) {
        return 1.0F - (1.0F - f) * (1.0F - f) * (1.0F - f);
    }

    /**
     * Returns the visible fraction of a spear's length: eased rise progress over RISE_TICKS (3
     * ticks for the colossus), times 1 minus the square of retract progress. A spear born on tick
     * 5 shows 0.875 at t 7. At t 64 retract is 0.5, giving 0.75, and from t 70 the result is 0.
     */
    private float stand(final Spear s, final float t) {
        final float up = easeOut(Math.max(0.0F,
                Math.min(1.0F, (t - s.born) / (s.colossus ? COLOSSUS_RISE : RISE_TICKS))));
        final float down = Math.max(0.0F,
                Math.min(1.0F, (t - RETRACT_START) / (float) RETRACT_TICKS));
        return up * (1.0F - down * down);
    }

    /**
     * Tilts straight up by leanOut along out, then normalises: leanOut 0.22 gives about 0.21 along
     * out and 0.98 up.
     */
    private static Vec3 leanVector(final Vec3 out, final double leanOut) {
        return new Vec3(0.0D, 1.0D, 0.0D).add(out.scale(leanOut)).normalize();
    }

    /**
     * Sideways unit vector across the spear, out crossed with lean, used to split the core
     * highlight into two edges. If out is null or the cross product is near zero, it falls back to
     * the x axis.
     */
    private static Vec3 edgeOffset(final Spear s) {
        final Vec3 ref = s.out != null ? s.out : new Vec3(1.0D, 0.0D, 0.0D);
        final Vec3 side = ref.cross(s.lean);
        return side.lengthSqr() < 1.0e-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.normalize();
    }

    /**
     * Places one cage spear on a circle around ground(), its base sunk 0.15 below. Length is body
     * height times 1.35 (inner) or 1.10 (outer) plus 1; width comes from body width. clang then
     * adds sounds, a spark ring and particles at the base.
     */
    private void raise(final double angle, final double radius, final double leanOut, final boolean inner, final int idx) {
        final Vec3 feet = ground();
        final Vec3 out = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        final Spear s = new Spear();
        s.base = feet.add(out.scale(radius)).subtract(0.0D, 0.15D, 0.0D);
        s.out = out;
        s.leanOut = leanOut;
        s.lean = leanVector(out, leanOut);
        s.length = (float) (bodyH() * (inner ? 1.35D : 1.10D) + 1.0D);
        s.width = (float) (bodyW() * (inner ? 0.11D : 0.13D));
        s.born = age;
        s.inner = inner;
        this.spears.add(s);
        clang(s.base, inner, idx);
    }

    /**
     * Adds a short wave spike, 1.2 to 2.0 long and 0.25 wide, at distance radius and leaves a
     * silver scar ring. Its sound pitch drops with distance: radius 5 in a reach of 10 gives k 0.5
     * and pitch 0.675.
     */
    private void raiseWave(final double angle, final double radius) {
        final Vec3 feet = ground();
        final Vec3 out = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        final Spear s = new Spear();
        s.base = feet.add(out.scale(radius)).subtract(0.0D, 0.15D, 0.0D);
        s.out = out;
        s.leanOut = WAVE_LEAN;
        s.lean = leanVector(out, WAVE_LEAN);
        s.length = (float) (1.2D + rnd.nextDouble() * 0.8D);
        s.width = 0.25F;
        s.born = age;
        s.wave = true;
        this.spears.add(s);
        floorRing(s.base, SILVER, 0.06F, s.width * 2.4F, WAVE_SCAR_TICKS, false);
        final float k = (float) Math.min(1.0D, radius / this.fieldReach);
        sound(s.base, SoundEvents.ANVIL_PLACE, 0.5F, 0.85F - k * 0.35F);
        for (int i = 0; i < 3; i++) {
            mote(s.base.add(0.0D, 0.20D, 0.0D), jitter(0.10D).add(0.0D, 0.12D, 0.0D),
                    8 + rnd.nextInt(6), 0.045F, SPARK, SILVER, 0.030F, 0.93F);
        }
        puff(s.base.add(0.0D, 0.15D, 0.0D), new Vec3(0.0D, 0.05D, 0.0D).add(jitter(0.02D)),
                14 + rnd.nextInt(6), 0.30F, 0.04F, SOOT, 0.26F);
    }

    /**
     * Distance of the wave from the target's feet: 1.6 body widths at WAVE_START, growing 0.9 per
     * tick. With body width 1 it is 1.6 at tick 36 and 10.6 at tick 46; render passes a partial t
     * for smooth motion.
     */
    private double waveFront(final float t) {
        return bodyW() * 1.6D + (t - WAVE_START) * WAVE_SPEED;
    }

    /**
     * Pitch climbs with the spiral index, so outer spears run from 0.72 to 1.17 and inner ones
     * from 1.05 to 1.435, making each spiral rise audibly.
     */
    private void clang(final Vec3 at, final boolean inner, final int idx) {
        sound(at, inner ? SoundEvents.NETHERITE_BLOCK_PLACE : SoundEvents.ANVIL_PLACE,
                0.60F, inner ? 1.05F + idx * 0.035F : 0.72F + idx * 0.030F);
        sound(at, SoundEvents.CHAIN_PLACE, 0.50F, inner ? 1.40F : 1.10F);
        sound(at, SoundEvents.IRON_GOLEM_ATTACK, inner ? 0.50F : 0.35F, inner ? 1.30F : 1.00F);
        floorRing(at, SPARK, 0.20F, 1.4F, SPARK_RING_TICKS, true);
        for (int k = 0; k < 8; k++) {
            final Vec3 out = jitter(1.0D).normalize();
            mote(at.add(0.0D, 0.25D, 0.0D), out.scale(0.12D + rnd.nextDouble() * 0.16D).add(0.0D, 0.14D, 0.0D),
                    10 + rnd.nextInt(8), 0.050F, rnd.nextBoolean() ? SPARK : GLINT, SILVER, 0.030F, 0.94F);
        }
        puff(at.add(0.0D, 0.15D, 0.0D), new Vec3(0.0D, 0.05D, 0.0D).add(jitter(0.02D)),
                18 + rnd.nextInt(8), 0.32F, 0.04F, SOOT, 0.30F);
    }

    /**
     * Records a ring starting on the current age; onTick drops it once life ticks have passed
     * since born.
     */
    private void floorRing(final Vec3 at, final int color, final float width, final float radius,
                           final int life, final boolean expand) {
        final FloorRing r = new FloorRing();
        r.at = at.add(0.0D, 0.20D, 0.0D);
        r.born = age;
        r.life = life;
        r.radius = radius;
        r.width = width;
        r.color = color;
        r.expand = expand;
        this.rings.add(r);
    }

    @Override
    protected void onTick() {
        // Decay happens first so the colossus tick can then set shock back to exactly 1.
        this.shock *= 0.86F;

        if (age == 1) {
            channelSelf(40.0F);
            sound(ground(), SoundEvents.IRON_GOLEM_REPAIR, 1.00F, 0.60F);
            sound(ground(), SoundEvents.ANVIL_LAND, 0.80F, 0.60F);
            sound(ground(), SoundEvents.NETHERITE_BLOCK_BREAK, 0.70F, 0.50F);
            traumaNear(0.15F, 30.0D);
        }

        // One outer spear per tick: index 0 to 15, spaced by 2π/16 from the shared offset, at 1.25
        // body widths; the last one adds a stronger shake.
        final int outerIndex = age - OUTER_START;
        if (outerIndex >= 0 && outerIndex < OUTER_SPEARS) {
            final double a = this.spiralOffset + outerIndex * (Math.PI * 2.0D / OUTER_SPEARS);
            raise(a, bodyW() * 1.25D, OUTER_LEAN, false, outerIndex);
            if (outerIndex == OUTER_SPEARS - 1) {
                traumaNear(0.30F, 28.0D);
            }
        }

        // Inner spears step round the circle the opposite way, starting half an inner step from
        // the offset. They stand closer, at 0.62 body widths, and lean inward through the negated
        // INNER_LEAN.
        final int innerIndex = age - INNER_START;
        if (innerIndex >= 0 && innerIndex < INNER_SPEARS) {
            final double a = this.spiralOffset + (Math.PI * 2.0D / INNER_SPEARS * 0.5D)
                    - innerIndex * (Math.PI * 2.0D / INNER_SPEARS);
            raise(a, bodyW() * 0.62D, -INNER_LEAN, true, innerIndex);
            if (innerIndex == INNER_SPEARS - 1) {
                traumaNear(0.40F, 28.0D);
            }
        }

        // Cage phase, ticks 22 to 33: the target is pressed every tick and glints on even ticks.
        // It is struck once on tick 26, the tick after the last inner spear appears.
        if (age >= CAGE_PRESS_START && age < COLOSSUS_TICK) {
            pressTarget(0.5F);
            if (age == CAGE_CLOSED) {
                strikeTarget(0.6F, React.CRUMPLE);
                sound(targetCenter, SoundEvents.ANVIL_USE, 0.8F, 0.7F);
                sound(targetCenter, SoundEvents.CHAIN_HIT, 0.8F, 0.9F);
                traumaNear(0.20F, 28.0D);
            }
            if (age % 2 == 0) {
                mote(onTargetBody(), jitter(0.05D), 6, 0.05F, GLINT, SILVER, 0.010F, 0.92F);
            }
        }

        // Runs once on tick 34; driven stays true afterwards and the later phases check it.
        if (age == COLOSSUS_TICK && !this.driven) {
            this.driven = true;
            this.shock = 1.0F;
            this.pit = ground();

            final Spear s = new Spear();
            // Sunk 1.2 below the pit so the foot stays buried while the spear grows; the small x
            // and z in lean tip it slightly off vertical.
            s.base = this.pit.subtract(0.0D, 1.2D, 0.0D);
            s.lean = new Vec3(0.03D, 1.0D, -0.02D).normalize();
            s.length = (float) (bodyH() * 2.0D + 1.2D);
            s.width = (float) (bodyW() * 0.70D);
            s.born = age;
            s.colossus = true;
            // out gives edgeOffset a reference axis for this near-vertical spear.
            s.out = new Vec3(1.0D, 0.0D, 0.0D);
            s.leanOut = 0.0D;
            this.spears.add(s);
            this.colossus = s;

            strikeTarget(1.6F, React.CRUMPLE);
            liftTarget(8.0F);

            sound(this.pit, SoundEvents.ANVIL_LAND, 1.00F, 0.50F);
            sound(this.pit, SoundEvents.GENERIC_EXPLODE.value(), 1.00F, 0.60F);
            sound(this.pit, SoundEvents.NETHERITE_BLOCK_BREAK, 1.00F, 0.50F);
            sound(this.pit, SoundEvents.IRON_GOLEM_DAMAGE, 1.00F, 0.50F);
            sound(this.pit, SoundEvents.PLAYER_ATTACK_CRIT, 1.00F, 0.70F);
            traumaNear(0.85F, 40.0D);

            floorRing(this.pit, CHROME, 0.50F, (float) (bodyW() * 2.8D), 14, true);
            for (int k = 0; k < 60; k++) {
                final Vec3 out = jitter(1.0D).normalize();
                mote(this.pit.add(0.0D, 0.4D + rnd.nextDouble() * bodyH(), 0.0D),
                        out.scale(0.20D + rnd.nextDouble() * 0.40D)
                                .add(0.0D, 0.18D + rnd.nextDouble() * 0.20D, 0.0D),
                        16 + rnd.nextInt(14), 0.070F, rnd.nextInt(3) == 0 ? GLINT : SPARK, SILVER, 0.035F, 0.95F);
            }
            for (int k = 0; k < 14; k++) {
                puff(this.pit.add(jitter(0.8D)).add(0.0D, 0.2D, 0.0D),
                        new Vec3(0.0D, 0.08D, 0.0D).add(jitter(0.04D)),
                        26 + rnd.nextInt(12), 0.5F, 0.06F, SOOT, 0.34F);
            }
        }

        // Until the hold starts, a sparkle appears on every even tick at a random point along the
        // colossus axis.
        if (this.driven && this.colossus != null && age < HOLD_START) {
            if (age % 2 == 0) {
                final Vec3 at = this.colossus.base.add(this.colossus.lean.scale(rnd.nextDouble() * this.colossus.length));
                mote(at, jitter(0.10D).add(0.0D, 0.05D, 0.0D), 10, 0.060F, GLINT, SPARK, 0.020F, 0.94F);
            }
        }

        if (this.driven && age == SLAM_TICK) {
            slamTarget();
            faceplantTarget(3.0F);
            sound(this.pit, SoundEvents.ANVIL_LAND, 0.9F, 0.45F);
            sound(this.pit, SoundEvents.IRON_GOLEM_ATTACK, 0.7F, 0.60F);
            traumaNear(0.35F, 34.0D);
        }

        // Spikes stop spawning once the front passes fieldReach, even if ticks remain. The angle
        // index age*2+i adds WAVE_STEP between consecutive spikes, scattering them round the
        // circle instead of lining them up.
        if (this.driven && age >= WAVE_START && age < WAVE_START + WAVE_TICKS) {
            final double front = waveFront(age);
            if (front <= this.fieldReach) {
                for (int i = 0; i < WAVE_PER_TICK; i++) {
                    raiseWave(this.spiralOffset + (age * WAVE_PER_TICK + i) * WAVE_STEP, front);
                }
                if (age % 3 == 0) {
                    sound(ground(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.7F,
                            0.9F - (float) (front / this.fieldReach) * 0.4F);
                }
            }
        }

        // Hold, ticks 46 to 57: each inner spear's leanOut drops by 0.035 per tick and lean is
        // rebuilt, so over 12 ticks the tilt goes from -0.55 to -0.97 and the cage closes. The
        // grind pitch factor k runs from 0 to 11/12.
        if (age >= HOLD_START && age < RETRACT_START) {
            pressTarget(0.4F);
            for (final Spear s : this.spears) {
                if (!s.inner) {
                    continue;
                }
                s.leanOut -= INNER_CLOSE_RATE;
                s.lean = leanVector(s.out, s.leanOut);
            }
            final float k = (age - HOLD_START) / (float) (RETRACT_START - HOLD_START);
            if (age % 2 == 0) {
                sound(targetCenter, SoundEvents.GRINDSTONE_USE, 0.6F, 0.6F + k * 0.8F);
                sound(targetCenter, SoundEvents.CHAIN_HIT, 0.5F, 0.7F + k * 0.7F);
            }
            // A random spear of any kind sheds falling sparks along its full length, even where
            // render may show less of it.
            final Spear s = this.spears.get(rnd.nextInt(this.spears.size()));
            for (int i = 0; i < 3 + rnd.nextInt(2); i++) {
                final Vec3 at = s.base.add(s.lean.scale(rnd.nextDouble() * s.length));
                mote(at, new Vec3(0.0D, -0.04D, 0.0D).add(jitter(0.03D)),
                        10 + rnd.nextInt(6), 0.045F, SPARK, SILVER, 0.020F, 0.94F);
            }
        }

        // At retract start each non-wave spear leaves a silver scar at ground height under its
        // base, wider for the colossus.
        if (age == RETRACT_START) {
            sound(ground(), SoundEvents.CHAIN_BREAK, 1.00F, 0.60F);
            sound(ground(), SoundEvents.GRINDSTONE_USE, 1.00F, 0.50F);
            for (final Spear s : this.spears) {
                if (s.wave) {
                    continue;
                }
                final Vec3 foot = new Vec3(s.base.x, ground().y, s.base.z);
                floorRing(foot, SILVER, s.colossus ? 0.16F : 0.06F,
                        s.colossus ? (float) (bodyW() * 0.8D) : s.width * 2.2F, SCAR_TICKS, false);
            }
        }

        // Retract, ticks 59 to 70: a faint shake each tick and sparks at four random spear feet,
        // with grind pitch rising as k goes toward 1.
        if (age > RETRACT_START && age <= RETRACT_START + RETRACT_TICKS) {
            final float k = (age - RETRACT_START) / (float) RETRACT_TICKS;
            if (age % 3 == 0) {
                sound(ground(), SoundEvents.GRINDSTONE_USE, 0.45F, 0.6F + k * 0.9F);
                sound(ground(), SoundEvents.CHAIN_HIT, 0.5F, 0.8F + k * 0.6F);
            }
            traumaNear(0.006F, 24.0D);
            for (int i = 0; i < 4; i++) {
                final Spear s = this.spears.get(rnd.nextInt(this.spears.size()));
                final Vec3 foot = new Vec3(s.base.x, ground().y + 0.1D, s.base.z);
                mote(foot, jitter(0.08D).add(0.0D, 0.1D, 0.0D), 8 + rnd.nextInt(6), 0.045F, SPARK, SILVER, 0.030F, 0.93F);
            }
        }

        // Closing sounds on tick 71, the first tick after retract ends.
        if (age == RETRACT_START + RETRACT_TICKS + 1) {
            sound(ground(), SoundEvents.ANVIL_USE, 0.6F, 1.5F);
            sound(ground(), SoundEvents.METAL_BREAK, 0.5F, 0.8F);
        }

        // Expired rings are pruned here, so the render loops skip them.
        this.rings.removeIf(r -> age - r.born >= r.life);
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        // Spears under 2% stand are skipped, which hides them both before they rise and after
        // retract.
        for (final Spear s : this.spears) {
            final float st = stand(s, t);
            if (st <= 0.02F) {
                continue;
            }
            final float len = s.length * st;
            final Vec3 tip = s.base.add(s.lean.scale(len));
            // A wave spike is one thin shard starting 5% up its axis, with no edges, nose or
            // collar.
            if (s.wave) {
                FxGeometry.shard(buffer, cam, s.base.add(s.lean.scale(len * 0.05D)), tip,
                        s.width * 0.30F, SILVER, GLINT, 0.80F * this.fade);
                continue;
            }

            // Two chrome edge highlights sit 0.15 widths to each side at the base and narrow to a
            // fifth of that offset at the tip.
            final Vec3 side = edgeOffset(s).scale(EDGE_OFFSET * s.width);
            final Vec3 inBase = s.base.add(s.lean.scale(len * 0.04D));
            for (int e = -1; e <= 1; e += 2) {
                final Vec3 off = side.scale(e);
                FxGeometry.shard(buffer, cam, inBase.add(off), tip.add(off.scale(0.20D)),
                        s.width * 0.16F, CHROME, GLINT, 0.85F * this.fade);
            }

            // catchLit swings between 0.5 and 1 with |sin|, phased by born so neighbouring spears
            // glint out of step; it scales the nose cone and the tip star.
            final float catchLit = (0.5F + 0.5F * (float) Math.abs(Math.sin(t * 0.3D + s.born))) * this.fade;
            // The nose cone runs back from the tip by 1.9 widths (2.6 for the colossus) and tapers
            // to zero radius.
            final float nose = s.width * (s.colossus ? 2.6F : 1.9F);
            FxGeometry.cylinder(buffer, cam, tip.subtract(s.lean.scale(nose)), tip,
                    s.width * (s.colossus ? 0.55F : 0.42F), 0.0F, 5, CHROME, GLINT,
                    0.55F * catchLit, 0.95F * catchLit);

            FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                    0.28F, 0.07F, 4, CHROME, GLINT, 0.28F * catchLit, t * 0.15F);
        }

        // From tick 34 to 57 a bright band slides up the colossus once every 6 ticks. At t 37, u
        // is 0.5, so the band covers 0.5 to 0.64 of the current length, clamped at the tip.
        if (this.colossus != null && t >= COLOSSUS_TICK && t < RETRACT_START) {
            final float len = this.colossus.length * stand(this.colossus, t);
            final float u = ((t - COLOSSUS_TICK) / 6.0F) % 1.0F;
            final Vec3 a = this.colossus.base.add(this.colossus.lean.scale(len * u));
            final Vec3 b = this.colossus.base.add(this.colossus.lean.scale(len * Math.min(1.0F, u + 0.14F)));
            FxGeometry.cylinder(buffer, cam, a, b, this.colossus.width * 1.05F, this.colossus.width * 0.80F, 10,
                    GLINT, CHROME, 0.75F * this.fade, 0.20F * this.fade);
        }

        // The wave's leading edge is a floor ring at radius waveFront(t); its alpha falls linearly
        // to 0 at fieldReach + 1, after which it is not drawn.
        if (this.driven && t >= WAVE_START) {
            final double front = waveFront(t);
            if (front > 0.0D && front <= this.fieldReach + 1.0D) {
                final Vec3 feet = ground();
                FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.07D, feet.z, (float) front, 0.60F, CHROME,
                        0.55F * (1.0F - (float) (front / (this.fieldReach + 1.0D))) * this.fade, 44);
            }
        }

        // Expand rings grow with eased progress and fade linearly. Scar rings keep their radius,
        // are drawn in GLINT at 60% width, and fade as 1 - k².
        for (final FloorRing r : this.rings) {
            final float k = Math.max(0.0F, Math.min(1.0F, (t - r.born) / r.life));
            if (r.expand) {
                FxGeometry.ring(buffer, cam, r.at.x, r.at.y, r.at.z, r.radius * easeOut(k), r.width,
                        r.color, 0.80F * (1.0F - k) * this.fade, 20);
            } else {
                FxGeometry.ring(buffer, cam, r.at.x, r.at.y, r.at.z, r.radius, r.width * 0.60F, GLINT,
                        0.75F * (1.0F - k * k) * this.fade, 12);
            }
        }

        // Needs the pit. spread rises from 0 toward 1 as shock decays, widening a floor ring from
        // 0.7 body widths to about 7.7 and a camera-facing ring around the target.
        if (this.shock > 0.03F && this.pit != null) {
            final float spread = 1.0F - this.shock;
            FxGeometry.ring(buffer, cam, this.pit.x, this.pit.y + 0.08D, this.pit.z,
                    (float) (bodyW() * 0.70D + spread * 7.0D), 0.60F, CHROME, 0.60F * this.shock * this.fade, 40);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (bodyW() * 0.50D + spread * 5.0D), 0.20F, SILVER, 0.50F * this.shock * this.fade, 32);

            // A flared crown along the colossus axis, or straight up without one, climbs from 0.35
            // body heights below targetCenter to 1.05 above as spread goes from 0 to 1. It widens
            // as it climbs and is capped by a disc at its upper rim.
            final Vec3 up = this.colossus != null ? this.colossus.lean : new Vec3(0.0D, 1.0D, 0.0D);
            final Vec3 low = targetCenter.add(up.scale(bodyH() * (spread * 1.4D - 0.35D)));
            final Vec3 high = low.add(up.scale(bodyH() * 0.45D));
            final float rLow = (float) (bodyW() * (0.45D + spread * 1.6D));
            final float rHigh = (float) (bodyW() * (0.75D + spread * 2.9D));
            FxGeometry.cylinder(buffer, cam, low, high, rLow, rHigh, 14, SILVER, CHROME, 0.55F * this.shock * this.fade, 0.0F);
            FxGeometry.disc(buffer, cam, high, up, rHigh, 14, GLINT, CHROME, 0.45F * this.shock * this.fade, 0.0F);

            FxGeometry.starBurst(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                    0.30F, 0.08F, 6, CHROME, GLINT, 0.30F * this.shock * this.fade, t * 0.25F);
        }
    }

    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        // Every visible spear gets a dark full-width shard. Non-wave spears also get a gunmetal
        // collar a third of the way up, 0.6 widths tall and 1.6 widths in radius.
        for (final Spear s : this.spears) {
            final float st = stand(s, t);
            if (st <= 0.02F) {
                continue;
            }
            final float len = s.length * st;
            final Vec3 tip = s.base.add(s.lean.scale(len));
            FxGeometry.shard(fog, cam, s.base, tip, s.width, DARK_STEEL, GUNMETAL, 0.96F * this.fade);

            if (s.wave) {
                continue;
            }
            final double at = len * COLLAR_AT;
            final Vec3 c0 = s.base.add(s.lean.scale(at));
            final Vec3 c1 = s.base.add(s.lean.scale(at + s.width * 0.60F));
            FxGeometry.cylinder(fog, cam, c0, c1, s.width * 1.6F, s.width * 1.6F, 8, GUNMETAL, CHROME, 0.95F * this.fade, 0.95F * this.fade);
        }

        // Scar rings get a dark underlay 0.01 lower, 1.4 times the radius and 1.8 times the width,
        // fading on the same 1 - k² curve.
        for (final FloorRing r : this.rings) {
            if (r.expand) {
                continue;
            }
            final float k = Math.max(0.0F, Math.min(1.0F, (t - r.born) / r.life));
            FxGeometry.ring(fog, cam, r.at.x, r.at.y - 0.01D, r.at.z, r.radius * 1.4F, r.width * 1.8F,
                    DARK_STEEL, 0.55F * (1.0F - k * k) * this.fade, 10);
        }
    }
}
