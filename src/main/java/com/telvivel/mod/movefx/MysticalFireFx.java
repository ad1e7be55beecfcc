package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Mystical Fire.
 *
 * <p>A ring of nine flames lights one slot after another ahead of the caster,
 * tilts from facing the sky to facing the aim direction, then fires the nine
 * flames as lances that converge on the impact point. After the impact burst,
 * threads bind the foe to the floor while it drains, and finally the ring
 * unwinds and fades.</p>
 */
final class MysticalFireFx extends AbstractMoveFx {

    private static final int FLAME_BLUE = 0xFF6FA8FF;
    private static final int WHITE_BLUE = 0xFFE2F1FF;
    private static final int VIOLET_RIM = 0xFF9060FF;
    private static final int DEEP_VIOLET = 0xFF3C1E7C;
    private static final int DRAIN = 0xFF74CCFF;
    private static final int DRAIN_DEEP = 0xFF2A5C9E;

    private static final int NOMINAL_TICKS = 48;

    private static final int LIGHT_END_N = 16;
    private static final int TILT_START_N = 13;
    private static final int TILT_END_N = 19;
    private static final int VOLLEY_N = 20;
    private static final int FLIGHT_N = 8;
    private static final int DRAIN_START_N = 30;
    private static final int DRAIN_END_N = 38;
    private static final int UNWIND_START_N = 38;
    private static final int UNWIND_END_N = 48;

    private static final int FLAMES = 9;
    private static final int RIM_SEGMENTS = 30;
    private static final int RIM_SIDES = 4;
    /** Nominal lance length. */
    private static final float LANCE_LENGTH = 1.15F;
    private static final int DRAIN_THREADS = 10;
    private static final int THREAD_POINTS = 7;
    /** Ring radius as a fraction of the caster's reach. */
    private static final float RING_OF_REACH = 0.55F;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final int lightEnd, tiltStart, tiltEnd, volley, flightTicks, impact;
    private final int drainStart, drainEnd, unwindStart, unwindEnd;

    /** Lance launch points, captured at the volley. */
    private Vec3[] launch;
    private boolean fired, landed;
    private float star;
    private Vec3 convergence;

    /** Binding tether roots and their floor heights, set on impact. */
    private final Vec3[] threadRoot = new Vec3[DRAIN_THREADS];
    private final double[] threadFloor = new double[DRAIN_THREADS];

    /** The caster's posed reach, measured per tick. */
    private double reachNow;
    /** The floor under the caster, sampled per tick. */
    private double floorY;

    MysticalFireFx(Vec3 source, Entity target, Vec3 targetFallback, float scale,
            int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        // Each phase boundary is clamped against the one before it, so at very short durations
        // rounding cannot collapse or reorder the tilt, volley or drain. Every later division by a
        // span such as tiltEnd - tiltStart or unwindEnd - unwindStart depends on this.
        this.lightEnd = Math.max(2, scaled(LIGHT_END_N));
        this.tiltStart = Math.max(1, scaled(TILT_START_N));
        this.tiltEnd = Math.max(tiltStart + 1, scaled(TILT_END_N));
        this.volley = Math.max(tiltEnd + 1, scaled(VOLLEY_N));
        this.flightTicks = Math.max(2, scaled(FLIGHT_N));
        // Impact is normally the volley plus the flight time, but it is capped at four ticks
        // before the end and kept at least two ticks after the volley. With 48 ticks it lands on
        // 28; with 24 ticks the volley is 10, the flight 4 and the impact 14.
        this.impact = Math.min(volley + flightTicks, Math.max(volley + 2, duration - 4));
        this.drainStart = Math.max(impact + 1, scaled(DRAIN_START_N));
        this.drainEnd = Math.max(drainStart + 2, scaled(DRAIN_END_N));
        this.unwindStart = Math.max(drainStart, scaled(UNWIND_START_N));
        this.unwindEnd = Math.max(unwindStart + 2, scaled(UNWIND_END_N));
    }

    private int scaled(int nominalTick) {
        // The nominal tick is rescaled to the real duration and rounded, and the result is never
        // below 1. For example, 20 of 48 over a 24-tick run gives round(10.0) = 10.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL_TICKS));
    }

    private static float ease(float k) {
        if (k < 0.0F) k = 0.0F; else if (k > 1.0F) k = 1.0F;
        return k * k * (3.0F - 2.0F * k);
    }

    private double measureReach() {
        AABB posed = posedUserBox();
        // Without a posed caster box, half the target's base height stands in for the reach.
        // Otherwise the largest extent of the posed box is used.
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    private double reach() {
        // Until the first tick stores a measurement, reach is measured on demand. This lets
        // geometry calls before onTick still return a sized ring.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    private float ringRadius() {
        return (float) (reach() * RING_OF_REACH);
    }

    /** The foe's posed AABB, falling back to the base box when none is available. */
    private AABB victim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private float flameHeight() {
        return ringRadius() * 0.42F;
    }

    private float flameWidth() {
        return ringRadius() * 0.09F;
    }

    private float tiltEase(float t) {
        float phase = (t - tiltStart) / (float) (tiltEnd - tiltStart);
        return ease(phase);
    }

    /** The ring's center ahead of the caster's orb anchor, lifted so the
     * tilting rim and its flames stay above the floor. */
    private Vec3 ringCenter(float t) {
        Vec3 anchor = orbAnchor(source.add(dir.scale(0.4)));
        Vec3 at = anchor.add(dir.scale(ringRadius() + 0.45)).add(0.0, 0.12, 0.0);
        // The center is raised by the in-plane radius times tiltEase. Once the ring faces the aim
        // direction, its lower rim hangs a full radius below center, and the flame plus 0.25 of
        // margin must still clear the floor.
        double lowest = floorY + ringRadius() * tiltEase(t) + flameHeight() + 0.25;
        if (at.y < lowest) at = new Vec3(at.x, lowest, at.z);
        return at;
    }

    private Vec3 ringCenter() {
        return ringCenter(age);
    }

    /** The ring's face points skyward while it lights, then levels to point
     * along the aim direction during the tilt. */
    private Vec3 ringAxis(float t) {
        float k = tiltEase(t);
        Vec3 a = UP.scale(1.0F - k).add(dir.scale(k));
        // At the midpoint of the tilt, UP and dir can nearly cancel when dir points straight down.
        // In that case UP is kept rather than normalizing a zero vector.
        return a.lengthSqr() < 1.0e-6 ? UP : a.normalize();
    }

    /** Spin builds from the tilt until the volley, holds its rate until the
     * unwind, then coasts down. */
    private double spin(float t) {
        float aimed = Math.min(t, unwindStart);
        double extra = Math.min(Math.max(0.0F, aimed - tiltStart),
                volley - tiltStart);
        // The angle grows linearly, and quadratically while between tiltStart and volley, so the
        // ring's rate climbs during the tilt. Because aimed is clamped at unwindStart, everything
        // after that point comes from the coast term.
        double angle = aimed * 0.05 + extra * extra * 0.012
                + 0.024 * (volley - tiltStart) * Math.max(0.0F, aimed - volley);
        if (t > unwindStart) {
            // Decelerate linearly from the held rate to zero over the unwind.
            double coast = 0.05 + 0.024 * (volley - tiltStart);
            double span = Math.max(1, unwindEnd - unwindStart) * 1.0;
            double release = Math.min(t - unwindStart, span);
            // This integrates a rate that falls linearly from coast to zero over span. At release
            // = span it adds coast * span / 2 and then stays constant, so the ring comes to rest.
            angle += coast * (release - release * release / (2.0 * span));
        }
        return angle;
    }

    /** Light level per phase: builds up, holds, then recedes into the unwind. */
    private float reveal(float t) {
        if (t < lightEnd) return Math.max(0.0F, t / lightEnd);
        if (t < unwindStart) return 1.0F;
        return Math.max(0.0F, 1.0F - (t - unwindStart) / (unwindEnd - unwindStart));
    }

    /** How many symbols are lit, spread evenly over the lighting phase. */
    private int litCount(float t) {
        if (t < 1.0F) return 0;
        // The first slot lights at t = 1 and the last at lightEnd, spread evenly between them.
        // With lightEnd = 16 it gives floor((t - 1) * 8 / 15) + 1, so t = 16 yields 9. lightEnd is
        // clamped to at least 2 so the divisor is never zero.
        int n = (int) Math.floor((t - 1.0F) * (FLAMES - 1) / (lightEnd - 1)) + 1;
        return Math.max(0, Math.min(FLAMES, n));
    }

    private Vec3 station(int i, float t) {
        Vec3 c = ringCenter(t);
        Vec3[] f = frame(ringAxis(t));
        double a = spin(t) + i * (Math.PI * 2.0 / FLAMES);
        float r = ringRadius();
        return c.add(f[0].scale(Math.cos(a) * r)).add(f[1].scale(Math.sin(a) * r));
    }

    private Vec3 stationOut(int i, float t) {
        Vec3 c = ringCenter(t);
        Vec3 s = station(i, t);
        Vec3 out = s.subtract(c);
        return out.lengthSqr() < 1.0e-6 ? UP : out.normalize();
    }

    /** <0 while the ring orbits; rides 0->1 from volley to impact. */
    private float flight(float t) {
        if (t < volley) return -1.0F;
        return Math.min(1.0F, (t - volley) / flightTicks);
    }

    private Vec3 conv() {
        return convergence != null ? convergence : impactPoint;
    }

    @Override
    protected void onTick() {
        reachNow = measureReach();
        floorY = casterGround().y;

        if (age == 1) {
            channelSelf(impact + 4.0F);
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.8F, 1.1F);
            sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F, 1.0F);
        }

        if (age <= lightEnd) {
            int lit = litCount(age);
            // Only the slots that became lit since the previous tick ring and spark, so each flame
            // chimes exactly once even when several light in one tick.
            for (int i = litCount(age - 1); i < lit; i++) {
                float step = i / (float) (FLAMES - 1);
                sound(ringCenter(), SoundEvents.NOTE_BLOCK_BELL.value(),
                        0.34F, 1.0F + step * 0.7F);
                Vec3 at = station(i, age);
                for (int m = 0; m < 2; m++) {
                    mote(at.add(jitter(0.08)),
                            jitter(0.012).add(0.0, 0.02, 0.0),
                            10, 0.045F * scale, WHITE_BLUE, FLAME_BLUE,
                            -0.002F, 0.94F);
                }
            }
            if ((age % 3) == 0) {
                sound(ringCenter(), SoundEvents.FIRECHARGE_USE, 0.32F, 1.7F);
            }
        }

        if (age < volley) {
            gatherSelf(age <= lightEnd ? 0.6F : 0.9F);
            if (age == tiltStart + 1) {
                sound(ringCenter(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.8F, 0.9F);
                sound(ringCenter(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.9F);
            }
            if (age == tiltEnd) {
                sound(ringCenter(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.8F, 2.0F);
            }
            if (age > lightEnd && (age % 2) == 0) {
                Vec3 at = station(rnd.nextInt(FLAMES), age);
                mote(at, jitter(0.02).add(0.0, 0.02, 0.0), 10,
                        0.04F * scale, FLAME_BLUE, VIOLET_RIM, -0.002F, 0.94F);
            }
            return;
        }

        // The fired flag keeps the launch snapshot from being captured twice. Returning here
        // delays the flight particles to the following tick.
        if (age == volley && !fired) {
            fired = true;
            launch = new Vec3[FLAMES];
            for (int i = 0; i < FLAMES; i++) {
                // Launch points are frozen at the volley, so lances keep flying from where the
                // flames stood even as the ring keeps spinning and the caster moves.
                launch[i] = station(i, age);
            }
            convergence = impactPoint;
            thrustSelf(0.0F);
            sound(ringCenter(), SoundEvents.BLAZE_SHOOT, 1.0F, 0.95F);
            sound(ringCenter(), SoundEvents.FIRECHARGE_USE, 0.9F, 0.55F);
            sound(ringCenter(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.7F, 2.0F);
            return;
        }

        if (age < impact) {
            // Without a volley snapshot, for example when age skipped past volley, the flight
            // phase draws no particles.
            if (launch == null) return;
            // The convergence point is re-read every flight tick so the lances follow a moving
            // target until impact.
            convergence = impactPoint;
            float k = flight(age);
            // Only every third flame, slots 0, 3 and 6, emits particles in flight, to keep the
            // particle count low. All nine are still rendered as lances.
            for (int i = 0; i < FLAMES; i += 3) {
                Vec3 at = launch[i].add(conv().subtract(launch[i]).scale(k));
                mote(at.add(jitter(0.06)), jitter(0.02), 8, 0.045F * scale,
                        WHITE_BLUE, FLAME_BLUE, -0.002F, 0.93F);
            }
            if ((age % 3) == 0) {
                sound(conv(), SoundEvents.LAVA_POP, 0.35F, 1.8F);
            }
            return;
        }

        if (age == impact && !landed) {
            landed = true;
            star = 1.0F;
            Vec3 c = conv();
            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.35F);
            sound(c, SoundEvents.BLAZE_SHOOT, 0.9F, 0.55F);
            sound(c, SoundEvents.GLASS_BREAK, 0.7F, 1.4F);
            traumaNear(0.75F, 28.0);
            strikeTarget(1.4F, React.SCORCH);
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.5)).normalize();
                mote(c, out.scale(0.22 + rnd.nextDouble() * 0.36)
                                .add(0.0, 0.1, 0.0),
                        16 + rnd.nextInt(12), 0.07F * scale,
                        rnd.nextBoolean() ? WHITE_BLUE : FLAME_BLUE,
                        VIOLET_RIM, 0.02F, 0.95F);
            }
            // The binding threads: root points ringing the foe's body, each
            // paired with the floor height beneath it for the drain.
            AABB body = victim();
            for (int i = 0; i < DRAIN_THREADS; i++) {
                Vec3 out = aroundAim(i * (Math.PI * 2.0 / DRAIN_THREADS));
                double x = targetCenter.x + out.x * (body.getXsize() * 0.5 + 0.18);
                double z = targetCenter.z + out.z * (body.getZsize() * 0.5 + 0.18);
                // Roots sit between 30 and 85 percent of the body height, pushed 0.18 beyond the
                // box's half extent so they start outside the body.
                threadRoot[i] = new Vec3(x,
                        body.minY + body.getYsize() * (0.30 + rnd.nextDouble() * 0.55), z);
                // The floor is sampled under each root's own column, so threads drop to the right
                // height on uneven ground. The 0.05 lift keeps their ends above the surface.
                threadFloor[i] = groundAt(x, z).y + 0.05;
            }
            return;
        }

        // star decays geometrically after impact, shrinking by 16 percent a tick. The bloom drops
        // below its 0.03 draw threshold after about 20 ticks.
        star *= 0.84F;

        if (age >= drainStart && age < drainEnd) {
            if (age == drainStart) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.7F, 1.3F);
            }
            if ((age % 3) == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.4F,
                        Math.max(0.55F, 1.25F - (age - drainStart) * 0.08F));
            }
            for (int i = 0; i < 2; i++) {
                Vec3 root = threadRoot[rnd.nextInt(DRAIN_THREADS)];
                // Roots are filled only at impact, so this skip covers a drain window reached
                // without an impact having landed.
                if (root == null) continue;
                mote(root, new Vec3(0.0, -0.1 - rnd.nextDouble() * 0.05, 0.0),
                        12, 0.05F * scale, DRAIN, WHITE_BLUE, -0.004F, 0.97F);
            }
            return;
        }

        if (age >= unwindStart) {
            if (age == unwindStart) {
                sound(ringCenter(), SoundEvents.BEACON_DEACTIVATE, 0.7F, 1.2F);
            }
            // Sparks trail from the receding end of the ring's arc.
            float rev = reveal(age);
            Vec3 c = ringCenter();
            Vec3[] f = frame(ringAxis(age));
            // The point at angle rev * 2pi is the open end of the arc drawn by planeArc. As rev
            // falls during the unwind, sparks follow the arc's shrinking edge.
            double a = spin(age) + rev * (Math.PI * 2.0);
            Vec3 tipOfWrite = c.add(f[0].scale(Math.cos(a) * ringRadius()))
                    .add(f[1].scale(Math.sin(a) * ringRadius()));
            mote(tipOfWrite, jitter(0.03).add(0.0, 0.02, 0.0), 12,
                    0.045F * scale, VIOLET_RIM, WHITE_BLUE, -0.002F, 0.95F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float rev = reveal(t);
        Vec3 c = ringCenter(t);
        Vec3 axis = ringAxis(t);
        float r = ringRadius();
        float k = flight(t);

        /* the ring - an outer rim and an inner band swept by the reveal, plus
         * one mark per slot while the flames are still on the ring. */
        if (rev > 0.01F) {
            double phase = spin(t);
            // Outside the unwind the rim stays at full alpha even while it is being swept in. Only
            // the unwind fades it by rev.
            float a = (t >= unwindStart ? rev : 1.0F) * fade;
            planeArc(buffer, cam, c, axis, r, 0.055F * scale, RIM_SEGMENTS,
                    VIOLET_RIM, 0.75F * a, phase, rev * Math.PI * 2.0);
            planeArc(buffer, cam, c, axis, r * 0.86F, 0.028F * scale, RIM_SEGMENTS,
                    WHITE_BLUE, 0.5F * a, phase, rev * Math.PI * 2.0);
            if (k < 0.0F) {
                // While lighting, marks appear in step with the arc sweep: ceil(9 * rev), so rev =
                // 0.5 shows 5 marks.
                int marks = Math.min(FLAMES, (int) Math.ceil(FLAMES * rev));
                for (int i = 0; i < marks; i++) {
                    Vec3 out = stationOut(i, t);
                    Vec3 base = c.add(out.scale(r * 1.02));
                    Vec3 tip = c.add(out.scale(r * 0.7));
                    FxGeometry.shard(buffer, cam, base, tip, 0.045F * scale,
                            VIOLET_RIM, WHITE_BLUE, 0.55F * a);
                }
            }
        }

        // A one-tick flash ring when the tilt completes.
        if (t >= tiltEnd && t < tiltEnd + 1.0F) {
            planeArc(buffer, cam, c, axis, r * 1.12F, 0.07F * scale, RIM_SEGMENTS,
                    WHITE_BLUE, 0.9F * fade, spin(t), Math.PI * 2.0);
        }

        /* the symbols - each lit slot carries a flame tongue pointing outward
         * from the ring's center. */
        if (k < 0.0F) {
            int lit = litCount(t);
            for (int i = 0; i < lit; i++) {
                Vec3 at = station(i, t);
                Vec3 out = stationOut(i, t);
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                        at.x, at.y, at.z, out,
                        flameHeight() * scale, flameWidth() * scale,
                        FLAME_BLUE, WHITE_BLUE, 0.9F * fade, t * 0.5F + i * 0.7F);
            }
        } else {
            /* after the volley the empty ring stays as a glyph: nine short
             * marks at the rim and two chords across it, fading with the
             * reveal. */
            float post = rev * fade;
            for (int i = 0; i < FLAMES; i++) {
                Vec3 out = stationOut(i, t);
                FxGeometry.shard(buffer, cam, c.add(out.scale(r * 1.02)),
                        c.add(out.scale(r * 0.78)), r * 0.05F,
                        VIOLET_RIM, WHITE_BLUE, 0.45F * post);
            }
            FxGeometry.cylinder(buffer, cam, station(0, t), station(4, t),
                    r * 0.03F, r * 0.03F, RIM_SIDES, VIOLET_RIM, VIOLET_RIM, 0.35F * post, 0.35F * post);
            FxGeometry.cylinder(buffer, cam, station(2, t), station(6, t),
                    r * 0.03F, r * 0.03F, RIM_SIDES, VIOLET_RIM, VIOLET_RIM, 0.35F * post, 0.35F * post);
        }

        /* the released volley. Each lance travels in a straight line from its
         * own launch station to the convergence point, inside a faint cone
         * from the ring to the target. */
        if (k >= 0.0F && k < 1.0F && launch != null) {
            Vec3 target = conv();
            FxGeometry.cylinder(buffer, cam, c, target, r,
                    0.15F * scale, 12, DEEP_VIOLET, WHITE_BLUE, 0.1F * fade, 0.22F * fade);
            for (int i = 0; i < FLAMES; i++) {
                Vec3 from = launch[i];
                Vec3 run = target.subtract(from);
                double len = run.length();
                Vec3 head = from.add(run.scale(k));
                // When a lance starts at the convergence point there is no run to normalize, so
                // the aim direction stands in.
                Vec3 travel = len < 1.0e-6 ? dir : run.scale(1.0 / len);
                Vec3 tail = head.subtract(travel.scale(
                        Math.min(LANCE_LENGTH * scale, len * k + 0.05)));
                FxGeometry.cylinder(buffer, cam, tail, head,
                        0.03F * scale, 0.11F * scale, 6, DEEP_VIOLET, WHITE_BLUE,
                        0.35F * fade, 0.9F * fade);
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                        head.x, head.y, head.z, travel,
                        flameHeight() * 0.9F * scale, flameWidth() * scale,
                        FLAME_BLUE, WHITE_BLUE, 0.85F * fade, t * 0.6F + i);
            }
        }

        /* the impact bloom - a shell facing the aim direction with nine
         * petals pointing back toward where each lance launched. */
        if (star > 0.03F) {
            Vec3 at = conv();
            AABB hit = victim();
            float rs = (float) (Math.max(hit.getYsize(),
                    Math.max(hit.getXsize(), hit.getZsize())) * 0.38);
            FxGeometry.sphereBand(buffer, cam, at, dir,
                    rs * (0.55F + 0.9F * (1.0F - star)), -1.5708F, 1.5708F,
                    3, 12, FLAME_BLUE, WHITE_BLUE, 0.45F * star * fade, 0.7F * star * fade);
            if (launch != null) {
                for (int i = 0; i < FLAMES; i++) {
                    Vec3 back = launch[i].subtract(at);
                    // A launch that coincides with the impact point would have no back vector, so
                    // the petal points against the aim direction.
                    back = back.lengthSqr() < 1.0e-6 ? dir.scale(-1.0) : back.normalize();
                    Vec3 root = at.add(back.scale(rs * 0.35));
                    FxGeometry.shard(buffer, cam, root,
                            at.add(back.scale(rs * (0.9 + 1.5 * (1.0F - star)))),
                            rs * 0.1F, WHITE_BLUE, VIOLET_RIM, 0.7F * star * fade);
                    FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                            root.x, root.y, root.z, back,
                            flameHeight() * (0.9F + 0.8F * (1.0F - star)) * scale,
                            flameWidth() * scale, FLAME_BLUE, WHITE_BLUE,
                            0.8F * star * fade, t * 0.6F + i);
                }
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                    at.x, at.y, at.z, 0.28F, 0.09F, 12,
                    WHITE_BLUE, VIOLET_RIM, 0.28F * star * fade, t * 0.12F);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir,
                    rs * (0.7F + 2.2F * (1.0F - star)), 0.13F * scale,
                    VIOLET_RIM, 0.5F * star * fade, 26);
        }

        /* the drain - threads bow out from the body and reach down to the
         * floor, then fade over a few ticks after the drain ends. */
        if (t >= drainStart && t <= drainEnd + 4 && threadRoot[0] != null) {
            float d = Math.min(1.0F, (t - drainStart) / (float) (drainEnd - drainStart));
            float a = (1.0F - Math.max(0.0F, (t - drainEnd) / 4.0F)) * fade;
            AABB body = victim();
            double bowScale = body.getXsize() * 0.35;
            for (int i = 0; i < DRAIN_THREADS; i++) {
                Vec3 root = threadRoot[i];
                Vec3 out = aroundAim(i * (Math.PI * 2.0 / DRAIN_THREADS));
                Vec3[] pts = new Vec3[THREAD_POINTS];
                for (int p = 0; p < THREAD_POINTS; p++) {
                    double u = p / (double) (THREAD_POINTS - 1);
                    double bow = Math.sin(u * Math.PI) * bowScale * (1.0F + d);
                    pts[p] = new Vec3(root.x + out.x * bow,
                            root.y + (threadFloor[i] - root.y) * u * d,
                            root.z + out.z * bow);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                        0.1F * scale, 0.02F * scale, DRAIN, DRAIN_DEEP,
                        0.6F * a, 0.1F * a);
            }
            // A faint veil over the body during the drain.
            FxGeometry.sphereBand(buffer, cam, targetCenter, UP,
                    (float) Math.max(body.getXsize(), body.getZsize()) * 0.62F,
                    -1.5708F, 1.5708F, 3, 10, DRAIN_DEEP, DRAIN, 0.1F * a, 0.16F * a);
        }
    }

    // ---- geometry helpers --------------------------------------------------

    /** Two unit axes spanning the plane perpendicular to {@code axis}. */
    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 1.0, 0.0) : axis.normalize();
        // A reference axis that is nearly parallel to the axis would give a degenerate cross
        // product. X is used instead whenever the axis is within about 25 degrees of vertical.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    /**
     * A flat ring slice lying in the plane perpendicular to {@code axis}: an
     * arc of tube segments from {@code phase} sweeping {@code sweep} radians.
     */
    private static void planeArc(VertexConsumer buffer, Vec3 cam, Vec3 center,
            Vec3 axis, float radius, float tube, int segments, int color,
            float alpha, double phase, double sweep) {
        // A sweep of zero or less draws nothing. Otherwise at least two segments are drawn, scaled
        // to the fraction of a full turn: 30 segments over pi gives 15.
        if (sweep <= 1.0e-4) return;
        int n = Math.max(2, (int) Math.ceil(segments * sweep / (Math.PI * 2.0)));
        Vec3[] f = frame(axis);
        Vec3 prev = null;
        for (int i = 0; i <= n; i++) {
            double a = phase + sweep * i / n;
            Vec3 p = center.add(f[0].scale(Math.cos(a) * radius))
                    .add(f[1].scale(Math.sin(a) * radius));
            if (prev != null) {
                FxGeometry.cylinder(buffer, cam, prev, p,
                        tube, tube, 4, color, color, alpha, alpha);
            }
            prev = p;
        }
    }
}
