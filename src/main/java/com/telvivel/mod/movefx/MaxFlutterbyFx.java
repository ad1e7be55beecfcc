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
 * Flutterby. A swarm of wing pairs braids from the caster to the target, engulfs it
 * in a series of pulses, then scatters.
 *
 * <p><b>Phases.</b>
 * <ol>
 *   <li><b>River.</b> Each bug runs down the chord in its own phase, orbiting the aim
 *       axis at its own radius.</li>
 *   <li><b>Engulf.</b> On arrival the bugs join a shell around the body. A
 *       {@link #wind(float) wind} that climbs from the first contact tightens and
 *       speeds up the orbit. Each pulse flashes the wings white and sends out a
 *       ground wave.</li>
 *   <li><b>Scatter.</b> Every bug flies off from where it is. Stragglers drift away
 *       slowly to the sides and fade later than the rest.</li>
 * </ol>
 *
 * <p><b>Wing heading.</b> Each bug's wings spread along the horizontal perpendicular
 * of its heading, lift with the beat and sweep back toward the tip. The beat flips
 * every tick, with a per-bug offset so the swarm does not flap in lockstep.
 */
final class MaxFlutterbyFx extends AbstractMoveFx {

    private static final int WING_GREEN = 0xFF6BF2A0;
    private static final int WING_TEAL = 0xFF3FE0D6;
    private static final int WING_VIOLET = 0xFFA36BFF;
    private static final int WHITE_FLASH = 0xFFF2FFFF;
    private static final int DUSK = 0xFF2E4A72;

    private static final int HATCH_TICK = 1;
    private static final int HATCH_SPREAD = 20;
    private static final int TRAVEL_TICKS = 14;
    private static final int ENGULF_TICK = 22;
    private static final int PULSE_EVERY = 6;
    private static final int PULSES = 4;
    private static final int SCATTER_TICK = 46;
    private static final int SCATTER_FADE = 14;
    private static final int STRAGGLE_END = 86;
    private static final int SWARM = 90;
    private static final int STRAGGLERS = 14;
    private static final int WING_POINTS = 4;
    private static final int GROUND_WINGS = 24;
    private static final int BURST_WINGS = 30;
    private static final int WAVE_LIFE = 14;
    private static final float HELIX_TURNS = 2.4f;
    private static final float SEAM = 0.75f;

    private static final class Bug {
        int born;
        double phase;        // position on the river helix, and on the orbit
        double latitude;     // where on the shell this bug holds
        double radiusF;
        double bob;
        float size;          // wing span in blocks
        int flapOffset;      // so they do not flap in lockstep
        boolean straggler;
        Vec3 scatterFrom;
        Vec3 scatterDir;
        double scatterSpeed;
    }

    /** One pulse's shockwave. Each pulse is its own ring. */
    private static final class Wave {
        int born;
        int index;
    }

    private final List<Bug> swarm = new ArrayList<>();
    private final List<Wave> waves = new ArrayList<>();
    private final double bodyW;
    private final double bodyH;
    private final double helixR;

    private float pulse;
    private int pulsesDone;
    private float burst;
    private boolean scattered;

    MaxFlutterbyFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        // The helix radius is at least 3.5 blocks so narrow targets still get a visible braid.
        this.helixR = Math.max(3.5, bodyW * 1.8);

        // A horizontal direction to fling stragglers around. Fall back to +X so we
        // never normalize a zero vector under a vertical cast.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();

        for (int i = 0; i < SWARM; i++) {
            Bug b = new Bug();
            // Births spread over the first HATCH_SPREAD ticks.
            b.born = HATCH_TICK + i * HATCH_SPREAD / SWARM;
            b.phase = rnd.nextDouble() * Math.PI * 2.0;
            b.latitude = rnd.nextDouble() * Math.PI - Math.PI / 2.0;
            b.radiusF = 0.55 + rnd.nextDouble() * 0.65;
            b.bob = rnd.nextDouble() * Math.PI * 2.0;
            b.size = (float) (bodyW * (0.16 + rnd.nextDouble() * 0.14));
            b.flapOffset = rnd.nextInt(2);
            // One in six straggles.
            b.straggler = (i % 6 == 0);
            if (b.straggler) {
                // Stragglers drift off slowly, sixty degrees to either side of the
                // horizontal aim direction.
                double spread = (rnd.nextBoolean() ? 1 : -1) * (Math.PI / 3.0);
                // Rotates the flat aim direction by ±60° about the vertical, then adds a small
                // upward tilt before normalizing.
                b.scatterDir = new Vec3(
                        flat.x * Math.cos(spread) - flat.z * Math.sin(spread), 0.14,
                        flat.x * Math.sin(spread) + flat.z * Math.cos(spread)).normalize();
                b.scatterSpeed = 0.08 + rnd.nextDouble() * 0.06;
            } else {
                // The vertical part lies in -0.15 to 0.45, so normal bugs mostly fly upward.
                // Normalize would fail only if all three randoms hit the exact midpoints.
                b.scatterDir = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.6 - 0.15,
                        rnd.nextDouble() - 0.5).normalize();
                b.scatterSpeed = 0.28 + rnd.nextDouble() * 0.4;
            }
            this.swarm.add(b);
        }
    }

    // --- formation --------------------------------------------------------

    /** Progress along the river, 0 at birth, 1 at the target. */
    private float run(Bug b, float t) {
        if (t <= b.born) return 0;
        return Math.min(1f, (t - b.born) / (float) TRAVEL_TICKS);
    }

    /** Wind strength, shared by every bug, so the swarm changes as one thing. */
    private float wind(float t) {
        if (t < ENGULF_TICK) return 0;
        // Ramps from 0 at tick 22 to 1 at tick 46, which is SCATTER_TICK. The shell tightens from
        // 3.2 to 1.1 body widths and the spin rate rises from 0.14 to 0.44.
        return Math.min(1f, (t - ENGULF_TICK) / 24f);
    }

    private static float seam(float p) {
        if (p <= SEAM) return 0f;
        // Remaps the last quarter of the run, SEAM to 1, onto 0 to 1 and smooths it with
        // smoothstep. For example p = 0.875 gives k = 0.5 and a blend of 0.5.
        float k = (p - SEAM) / (1f - SEAM);
        return k * k * (3f - 2f * k);
    }

    /** The angle a bug turns through on the river by the time it joins the shell. */
    private double arrivalTurns(Bug b) {
        // Must match the river angle at p = 1, where riverAt adds HELIX_TURNS * 2π and t * 0.22
        // with t = born + TRAVEL_TICKS. Changing either rate here or in riverAt opens a jump where
        // the bug joins the shell.
        return HELIX_TURNS * Math.PI * 2.0
                + (b.born + TRAVEL_TICKS) * 0.22;
    }

    /** Orbit angle on the shell, continuous with the arrival angle. */
    private double shellAngle(Bug b, float t) {
        double spinRate = 0.14 + 0.30 * wind(t);
        // Elapsed time since arrival is zero at born + TRAVEL_TICKS, so the orbit starts at the
        // arrival angle. Before arrival the term goes negative, which is harmless because seam
        // weights the shell at zero until p passes SEAM.
        return b.phase + arrivalTurns(b) + (t - (b.born + TRAVEL_TICKS)) * spinRate;
    }

    private Vec3 riverAt(Bug b, float t, float p) {
        Vec3 base = source.add(targetCenter.subtract(source).scale(p));
        double a = b.phase + p * HELIX_TURNS * Math.PI * 2.0 + t * 0.22;
        // Widest mid-chord, narrower at both ends.
        double r = helixR * b.radiusF * (0.35 + 0.85 * Math.sin(p * Math.PI));
        return base.add(aroundAim(a).scale(r))
                .add(0, Math.sin(b.bob + t * 0.3) * 0.25, 0);
    }

    private Vec3 shellAt(Bug b, float t) {
        double a = shellAngle(b, t);
        double shell = bodyW * b.radiusF * (3.2 - 2.1 * wind(t));
        return targetCenter
                .add(aroundAim(a).scale(shell * Math.cos(b.latitude)))
                .add(dir.scale(shell * Math.sin(b.latitude) * 0.7))
                .add(0, Math.sin(b.bob + t * 0.4) * bodyH * 0.12, 0);
    }

    private Vec3 bugAt(Bug b, float t) {
        // The null check covers render frames before the scatter tick has run. Those frames keep
        // using the formation path.
        if (scattered && t >= SCATTER_TICK && b.scatterFrom != null) {
            double since = t - SCATTER_TICK;
            // Straight out from the point of scattering, sinking slowly.
            double drift = since * b.scatterSpeed;
            // A slight rotation off the straight line, so the fan fans.
            Vec3 spin = aroundAim(b.phase + since * 0.25).scale(Math.min(1.4, since * 0.06));
            return b.scatterFrom.add(b.scatterDir.scale(drift)).add(spin)
                    .subtract(0, since * since * 0.002, 0);
        }
        float p = run(b, t);
        float k = seam(p);
        if (k <= 0f) return riverAt(b, t, p);
        if (k >= 1f) return shellAt(b, t);
        // Between SEAM and arrival the bug is a blend of river and shell positions, so it eases
        // into orbit without a visible jump.
        return riverAt(b, t, p).scale(1f - k).add(shellAt(b, t).scale(k));
    }

    /**
     * The direction of travel. This is what the wings line up behind, so it has to
     * be right or the whole formation reads subtly wrong.
     */
    private Vec3 bugHeading(Bug b, float t) {
        // After the scatter the heading is the fixed scatter direction. The added spin and sinking
        // are ignored for wing alignment.
        if (scattered && t >= SCATTER_TICK) return b.scatterDir;
        float p = run(b, t);
        float k = seam(p);
        if (k <= 0f) return dir;
        // On the shell the velocity is tangent to the orbit around the aim axis.
        Vec3 shellH = aroundAim(shellAngle(b, t) + Math.PI / 2.0);
        if (k >= 1f) return shellH;
        Vec3 mix = dir.scale(1f - k).add(shellH.scale(k));
        // If dir and the orbit tangent cancel mid-blend, this falls back to dir so normalize never
        // sees a zero vector.
        return mix.lengthSqr() < 1.0e-6 ? dir : mix.normalize();
    }

    // --- timeline ---------------------------------------------------------

    @Override
    protected void onTick() {
        // Decays every tick. pulse falls below the 0.03 draw threshold in about 14 ticks, and
        // burst in about 28.
        pulse *= 0.78f;
        burst *= 0.88f;

        // 1. Channel.
        if (age == HATCH_TICK) {
            channelSelf(32f);
            sound(source, SoundEvents.BEE_POLLINATE, 1.0f, 0.8f);
            sound(source, SoundEvents.ELYTRA_FLYING, 0.9f, 1.4f);
            sound(source, SoundEvents.ALLAY_ITEM_GIVEN, 0.8f, 1.3f);
            thrustSelf(2.0f);
        }

        // 2. River.
        if (age > HATCH_TICK && age < ENGULF_TICK) {
            if (age % 3 == 0) {
                Vec3 mid = source.add(targetCenter.subtract(source).scale(0.5));
                sound(mid, SoundEvents.PHANTOM_FLAP, 0.5f, 1.5f + rnd.nextFloat() * 0.4f);
            }
            if (age % 5 == 0) {
                sound(source, SoundEvents.ELYTRA_FLYING, 0.4f, 1.6f);
            }
        }

        // 3. First contact.
        if (age == ENGULF_TICK) {
            sound(targetCenter, SoundEvents.PHANTOM_SWOOP, 0.9f, 1.4f);
            sound(targetCenter, SoundEvents.BEE_POLLINATE, 1.0f, 1.2f);
            traumaNear(0.2f, 28.0);
        }

        // 4. The engulf. A pulse every few ticks until the scatter.
        if (age >= ENGULF_TICK && age < SCATTER_TICK) {
            // Pulses fire at ticks 22, 28, 34 and 40. The PULSES cap stops a fifth pulse at tick
            // 46, which is excluded anyway by the range check.
            if ((age - ENGULF_TICK) % PULSE_EVERY == 0 && pulsesDone < PULSES) {
                pulsesDone++;
                pulse = 1f;

                Wave w = new Wave();
                w.born = age;
                // The index is zero-based, so the first ring starts closest to the body.
                w.index = pulsesDone - 1;
                waves.add(w);

                strikeTarget(0.6f);
                traumaNear(0.22f, 28.0);
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.0f + pulsesDone * 0.12f);
                sound(targetCenter, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.7f, 1.3f);
                // A wing beat.
                sound(targetCenter, SoundEvents.PHANTOM_FLAP, 0.8f, 1.1f + pulsesDone * 0.1f);

                // Motes flung outward around the hull.
                for (int i = 0; i < 12; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                    mote(targetCenter.add(out.scale(bodyW * 0.9)),
                            out.scale(0.12), 10, 0.05f, WHITE_FLASH, WING_TEAL, 0.0f, 0.94f);
                }
            }
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.ELYTRA_FLYING, 0.5f, 1.3f + rnd.nextFloat() * 0.3f);
            }
            pressTarget(0.5f);
        }

        // 5. Scatter. Every bug leaves from where it is.
        if (age == SCATTER_TICK && !scattered) {
            // Freezes every bug's current position, whether on the river, mid-seam or on the
            // shell. This must run before scattered is set, because bugAt would otherwise take the
            // scatter branch with a null scatterFrom.
            for (Bug b : swarm) b.scatterFrom = bugAt(b, age);
            scattered = true;
            burst = 1f;

            strikeTarget(1.3f, React.CRUMPLE);
            traumaNear(0.72f, 36.0);
            sound(targetCenter, SoundEvents.WIND_CHARGE_BURST.value(), 1.0f, 1.2f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.5f);
            sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 1.1f);
            sound(targetCenter, SoundEvents.PHANTOM_SWOOP, 0.9f, 1.0f);

            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.6)).normalize();
                // Emerald or white, fading to violet.
                mote(targetCenter.add(out.scale(bodyW * 0.5)),
                        out.scale(0.3 + rnd.nextDouble() * 0.3), 14 + rnd.nextInt(10),
                        0.07f, rnd.nextBoolean() ? WING_GREEN : WHITE_FLASH, WING_VIOLET, 0.004f, 0.95f);
            }
            for (int i = 0; i < 8; i++) {
                puff(targetCenter.add(jitter(bodyW * 0.6)), jitter(0.05), 22 + rnd.nextInt(10),
                        0.4f, 0.05f, DUSK, 0.24f);
            }
        }

        // 6. The quiet after, while the stragglers drift.
        if (scattered && age < STRAGGLE_END) {
            if (age % 7 == 0) {
                sound(targetCenter, SoundEvents.BEE_POLLINATE, 0.4f, 1.4f + rnd.nextFloat() * 0.3f);
            }
            if (age % 11 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.6f);
            }
        }

        Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) if (age - it.next().born >= WAVE_LIFE) it.remove();
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        // One scratch array is reused for every wing. ribbon must finish with it before the next
        // wing overwrites it.
        Vec3[] pts = new Vec3[WING_POINTS];
        for (Bug b : swarm) {
            if (t < b.born) continue;
            float alpha = wingAlpha(b, t);
            if (alpha <= 0.02f) continue;

            Vec3 at = bugAt(b, t);
            Vec3 heading = bugHeading(b, t);

            // Hue comes from the orbit phase as a fraction of a turn in 0 to 1. The outer colour
            // comes from latitude, where -π/2..π/2 maps to about 0.01..0.99.
            int inner = FxGeometry.lerpColor(WING_GREEN, WING_VIOLET, (float) (b.phase / (Math.PI * 2.0) % 1.0));
            int outer = FxGeometry.lerpColor(WING_TEAL, WING_VIOLET, (float) ((b.latitude + 1.6) / 3.2));
            if (pulse > 0.02f) {
                inner = FxGeometry.lerpColor(inner, WHITE_FLASH, pulse);
                outer = FxGeometry.lerpColor(outer, WHITE_FLASH, pulse * 0.8f);
            }
            // The beat alternates sign each whole tick. flapOffset 0 or 1 splits the swarm into
            // two opposite-phase halves.
            float beat = ((int) t + b.flapOffset) % 2 == 0 ? 1f : -1f;
            drawWingPair(buffer, cam, camLeft, camUp, pts, at, heading, b.size, beat, inner, outer, alpha);
        }

        renderGroundWaves(buffer, cam, camLeft, camUp, pts, t);
        renderBeat(buffer, cam, camLeft, camUp, pts, t);
    }

    /** Fades in after birth; after the scatter, stragglers fade out more slowly than the rest. */
    private float wingAlpha(Bug b, float t) {
        if (scattered && t >= SCATTER_TICK) {
            float since = t - SCATTER_TICK;
            // Normal bugs reach zero alpha after SCATTER_FADE ticks, at tick 60. Stragglers take
            // STRAGGLE_END - SCATTER_TICK = 40 ticks, vanishing at tick 86.
            float k = since / (b.straggler ? (STRAGGLE_END - SCATTER_TICK) : SCATTER_FADE);
            return Math.max(0f, 1f - k * k) * 0.85f * fade;
        }
        float in = Math.min(1f, (t - b.born) / 3f);
        return in * 0.85f * fade;
    }

    private void renderGroundWaves(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3[] pts, float t) {
        if (waves.isEmpty()) return;
        Vec3 feet = ground();
        for (Wave w : waves) {
            float k = (t - w.born) / (float) WAVE_LIFE;
            if (k < 0f || k > 1f) continue;
            float alpha = (1f - k * k) * 0.8f * fade;
            // Pulse 0 hugs the body, later pulses start further out.
            double r = bodyW * (1.4 + w.index * 0.9) + k * bodyW * 4.0;
            // Lifts slightly mid-life, scaled to the body's height.
            double y = feet.y + 0.35 + Math.sin(k * Math.PI) * bodyH * 0.12;
            Vec3 center = new Vec3(feet.x, y, feet.z);
            for (int i = 0; i < GROUND_WINGS; i++) {
                double ang = i * (Math.PI * 2.0 / GROUND_WINGS) + w.index * 0.3 + k * 0.6;
                Vec3 at = MoveFxDraw.onFlatRing(center, (float) r, ang);
                Vec3 head = new Vec3(Math.cos(ang), 0.06, Math.sin(ang)).normalize();
                float beat = ((int) t + i) % 2 == 0 ? 1f : -1f;
                drawWingPair(buffer, cam, camLeft, camUp, pts, at, head,
                        (float) (bodyW * 0.18), beat, WING_GREEN, WING_TEAL, alpha);
            }
        }
    }

    /**
     * Draws two mirrored wings at a point. The wings spread along the horizontal
     * perpendicular of the heading and lift along the axis perpendicular to both,
     * so the pair is independent of the camera's position.
     */
    private void drawWingPair(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3[] pts, Vec3 at, Vec3 heading, float span, float beat, int inner, int outer, float alpha) {
        Vec3 fwd = heading.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : heading.normalize();
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        // A vertical heading makes the cross product with up zero, so the wings fall back to
        // spreading along X.
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        // Lift is perpendicular to both side and forward, so the beat raises the wings out of
        // their own plane.
        Vec3 lift = side.cross(fwd).normalize();

        for (int mirror = -1; mirror <= 1; mirror += 2) {
            for (int k = 0; k < WING_POINTS; k++) {
                // u runs from 0 at the body to 1 at the tip. The quadratic lift and sweep keep the
                // root fixed and bend only the outer part.
                double u = k / (double) (WING_POINTS - 1);
                // Out along the wing, up with the beat and swept back toward the
                // tip.
                pts[k] = at.add(side.scale(mirror * span * u * 1.15))
                        .add(lift.scale(beat * span * u * u * 0.85))
                        .subtract(fwd.scale(span * u * u * 0.45));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    span * 0.7f, span * 0.06f, inner, outer, alpha, alpha * 0.18f);
        }
    }

    private void renderBeat(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3[] pts, float t) {
        // Pulse flash: a camera-facing ring and a band around the body.
        if (pulse > 0.03f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (bodyW * (0.9 + (1f - pulse) * 1.6)), 0.22f, WHITE_FLASH, 0.55f * pulse * fade, 30);
            FxGeometry.sphereBand(buffer, cam, targetCenter, dir,
                    (float) (bodyW * 1.4 * pulse), -0.20f, 0.20f, 1, 18, WING_TEAL, WHITE_FLASH,
                    0.35f * pulse * fade, 0.35f * pulse * fade);
        }
        // Scatter burst: a ring of wings flying outward.
        if (burst > 0.03f) {
            Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
            Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
            float r = (float) (bodyW * (1.0 + (1f - burst) * 4.0));
            for (int i = 0; i < BURST_WINGS; i++) {
                double ang = i * (Math.PI * 2.0 / BURST_WINGS) + t * 0.08;
                Vec3 at = MoveFxDraw.onRing(targetCenter, left, up, r, ang);
                // At the centre the zero-length heading would be replaced by +X in drawWingPair.
                // With r at least bodyW this never happens.
                Vec3 head = at.subtract(targetCenter); // outward
                float beat = ((int) t + i) % 2 == 0 ? 1f : -1f;
                drawWingPair(buffer, cam, camLeft, camUp, pts, at, head, (float) (bodyW * 0.20), beat,
                        WHITE_FLASH, WING_TEAL, 0.75f * burst * fade);
            }
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (bodyW * (1.0 + (1f - burst) * 4.5)), 0.30f, WING_VIOLET, 0.5f * burst * fade, 34);
            // A flat ring on the ground.
            FxGeometry.ring(buffer, cam, ground().x, ground().y + 0.05, ground().z,
                    (float) (bodyW * (1.2 + (1f - burst) * 3.6)), 0.6f,
                    WING_GREEN, 0.4f * burst * fade, 30);
        }
    }
}
