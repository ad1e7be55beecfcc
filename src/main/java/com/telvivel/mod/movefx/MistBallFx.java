package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Mist Ball. A ball of mist gathers in front of the user, drifts to the target
 * and bursts into a fog dome with feathers.
 *
 * Phases ({@link #NOMINAL}-tick beats rescaled by the move's duration):
 * <ol>
 *   <li>0–{@link #formEnd}: the hands cup the ball while it grows and mist is
 *       drawn into it; feathers start orbiting inside.</li>
 *   <li>{@link #formEnd}–{@link #floatEnd}: the ball flies to the impact point
 *       with a sideways wobble, trailing mist and shedding feathers.</li>
 *   <li>At the burst the skin opens into a dome over the target, the feathers
 *       fly out and a flash blooms around the target.</li>
 *   <li>The fog and feathers linger until {@link #moveEnd}; mist keeps rising
 *       around the target.</li>
 * </ol>
 */
final class MistBallFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int ROSE = 0xFFFF9EC0;
    private static final int GOLD = 0xFFFFC65A;
    private static final int SHEEN = 0xFFF6EEF4;
    private static final int MIST_BODY = 0xFFEFE2EA;

    /** Duration in ticks the phase beats are authored against. */
    private static final int NOMINAL = 54;
    private static final int FORM_END = 16;
    private static final int FLOAT_END = 32;
    private static final int BURST_END = 42;
    private static final int MOVE_END = 54;

    /** Feathers living inside the shell while it forms / flies. */
    private static final int INSIDE_FEATHERS = 8;
    /** Feathers hurled out by the burst. */
    private static final int BURST_FEATHERS = 20;
    private static final int MAX_FEATHERS = 34;
    /** Vane segments per side of the spine. */
    private static final int VANE_SEGMENTS = 3;

    private static final float HALF_PI = (float) (Math.PI * 0.5);
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Height above the floor at which a falling feather comes to rest. */
    private static final double LIE_HEIGHT = 0.06;
    /** Ticks the skin takes to open into the dome after the burst. */
    private static final int OPEN_TICKS = 5;
    /** Lobes around the burst flash. */
    private static final int BLOOM_LOBES = 6;

    /** One feather. While {@code inside} it orbits within the shell around the
     *  ball's center; once loosed it tumbles and settles to the ground. */
    private static final class Feather {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        /** Spine axis — root end to tip end. */
        Vec3 axis;
        /** Vane spread direction, perpendicular to {@link #axis}. */
        Vec3 flat;
        double orbit;
        double orbitRate;
        double tilt;
        double slant;
        double spin;
        double turned;
        float len;
        float width;
        boolean inside;
        boolean landed;
        int life;
    }

    private final List<Feather> feathers = new ArrayList<>();

    // Absolute phase boundaries in ticks, rescaled to the real duration.
    private final int formEnd;
    private final int floatEnd;
    private final int burstEnd;
    private final int moveEnd;

    private double floorY;
    /** Ball center, cached each tick because orbiting feathers sample it often. */
    private Vec3 ballPos;
    /** Where the cup let go — the flight blends out of this toward the impact. */
    private Vec3 launch;
    /** Where the skin starts easing toward the target once the ball bursts. */
    private Vec3 openFrom;
    /** Side-to-side flight wander, fixed at cast time. */
    private double wobblePhase;
    private boolean letGo;
    private boolean opened;
    /** Burst flash strength: 1 at the burst, decaying each tick. */
    private float bloom;

    MistBallFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetFallback.y;
        this.ballPos = source;
        this.wobblePhase = rnd.nextDouble() * Math.PI * 2;
        this.formEnd = beat(FORM_END);
        // Each later boundary keeps a minimum gap after the one before, so a short duration cannot
        // collapse a phase to zero ticks. With a 20-tick duration the beats are 6, 12, 16 and 20,
        // and the floors lift them to 6, 14, 20 and 28.
        this.floatEnd = Math.max(formEnd + 8, beat(FLOAT_END));
        this.burstEnd = Math.max(floatEnd + 6, beat(BURST_END));
        this.moveEnd = Math.max(burstEnd + 8, beat(MOVE_END));
    }

    /** {@code nominal} shifted from the 54-tick wind-up to this move's duration. */
    private int beat(int nominal) {
        // Rounded and held at least 1, so formEnd is never zero when it is used as a divisor. At
        // 54 ticks every beat keeps its nominal value, and at 27 ticks a beat of 16 becomes 8.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double span() {
        // Held at 1 block or more, so a small target box never shrinks the ball, feathers or dome
        // below a visible size.
        return Math.max(1.0, targetBox.getSize());
    }

    /** Where the ball floats while the hands hold it — out in front, within reach. */
    private Vec3 formPoint() {
        return orbAnchor(source.add(dir.scale(span() * 0.38)).subtract(0, span() * 0.12, 0));
    }

    /** Mist-ball radius over time: swells while it forms, grows a little while
     *  it flies, then holds. */
    private float ballRadius(float t) {
        // The full radius is at least 0.8, whatever the target box. At span 2 it is 1.04, and the
        // flight ends at 1.18 times that.
        float full = (float) Math.max(0.8, span() * 0.52);
        if (t <= formEnd) {
            // The 0.12 floor means the ball is already visible on its first ticks, before the
            // linear growth catches up.
            return full * Math.max(0.12f, t / formEnd);
        }
        if (t <= floatEnd) {
            return full * (1f + 0.18f * (t - formEnd) / Math.max(1, floatEnd - formEnd));
        }
        return full * 1.18f;
    }

    /** Ball center: hovering through formation, then a side-weaving drift to
     *  the impact point. Clamped above the ground so it never sinks under. */
    private Vec3 ballAt(float t) {
        // Until the cup lets go, launch is null, so the ball stays at the form point even if t has
        // already passed formEnd. Render calls between ticks depend on this.
        if (t <= formEnd || launch == null) return formPoint();
        float k = Math.min(1f, (t - formEnd) / Math.max(1, floatEnd - formEnd));
        Vec3 base = launch.lerp(impactPoint, k);
        // Sideways wobble plus an upward arc over the flight.
        double wob = Math.sin(wobblePhase + k * 5.2) * span() * 0.16;
        double rise = Math.sin(k * Math.PI) * span() * 0.26;
        Vec3 at = base.add(aroundAim(0).scale(wob)).add(0, rise, 0);
        // The lowest point of the shell stays 0.2 above the floor, so the ball never sinks under
        // the ground. floorY is refreshed each tick before this runs.
        return new Vec3(at.x, Math.max(at.y, floorY + ballRadius(t) + 0.2), at.z);
    }

    /** How far the landed dome bulges at tick {@code t}. */
    private float domeRadius(float t) {
        if (!opened) return 0;
        // Dome time counts from floatEnd, the burst, and not from burstEnd.
        float k = Math.min(1f, (t - floatEnd) / Math.max(1, moveEnd - floatEnd));
        // Fast growth right after the burst, slowing later.
        return (float) (span() * (0.6 + 1.5 * Math.sqrt(k)));
    }

    /** Dome opacity: snaps in with the burst, thins out to nothing by {@link #moveEnd}. */
    private float domeAlpha(float t) {
        if (!opened || dying) return 0;
        float k = Math.min(1f, (t - floatEnd) / Math.max(1, moveEnd - floatEnd));
        // The ×12 term fades the dome in over the first 1/12 of its span while 1 − k fades it out.
        // At k = 0.04 the alpha is 0.96 × 0.48, about 0.46.
        return Math.max(0f, 1f - k) * Math.min(1f, k * 12f);
    }

    /** Progress of the skin opening into the dome, over {@link #OPEN_TICKS} after the burst. */
    private float opening(float t) {
        if (!opened || openFrom == null) return 0;
        // Reaches 1 after OPEN_TICKS ticks and is clamped to 0..1, so partial ticks before the
        // burst cannot go negative.
        return Math.min(1f, Math.max(0f, (t - floatEnd) / OPEN_TICKS));
    }

    /** Mist center: the flying ball, then easing from the burst point onto the target. */
    private Vec3 skinAt(float t) {
        float k = opening(t);
        return k <= 0 ? ballAt(t) : openFrom.lerp(targetCenter, k);
    }

    /** Mist radius: the flying ball's size, rising into the landed dome. */
    private float skinRadius(float t) {
        float k = opening(t);
        if (k <= 0) return ballRadius(t);
        // The dome starts from the ball's size at the burst. Taking the max with domeRadius means
        // the opening skin never shrinks below the flying ball.
        float from = ballRadius(floatEnd);
        return from + (Math.max(from, domeRadius(t)) - from) * k;
    }

    /** The dome opens along the ground — the bottom stops at the target's feet. */
    private float standingLat(Vec3 center, float radius) {
        // A near-zero radius would blow up the division below, so the full sphere from the bottom
        // pole is used instead.
        if (radius <= 0.01f) return -HALF_PI;
        double s = (floorY - center.y) / radius;
        // The latitude where the sphere meets the floor, clamped into asin's domain. If the floor
        // lies above the top or below the bottom, the band collapses or draws as a full sphere.
        return (float) Math.asin(Math.max(-1, Math.min(1, s)));
    }

    private Feather newFeather(boolean inside) {
        Feather f = new Feather();
        f.inside = inside;
        f.life = 0;
        f.orbit = rnd.nextDouble() * Math.PI * 2;
        f.orbitRate = (0.055 + rnd.nextDouble() * 0.06) * (rnd.nextBoolean() ? 1 : -1);
        f.tilt = rnd.nextDouble() * Math.PI;
        f.slant = (rnd.nextDouble() - 0.5) * 1.3;
        f.spin = (rnd.nextDouble() - 0.5) * 0.24;
        f.len = (float) (span() * (0.42 + rnd.nextDouble() * 0.2));
        f.width = f.len * (0.32f + rnd.nextFloat() * 0.1f);
        // New feathers share the current ball position. Loose ones placed elsewhere must overwrite
        // pos and prev afterward, as the burst does.
        f.pos = ballPos;
        f.prev = ballPos;
        f.vel = Vec3.ZERO;
        f.axis = dir;
        f.flat = aroundAim(f.tilt);
        return f;
    }

    /** Two orbit axes around the aim direction, slanted into a tumble ring. */
    private Vec3 orbitAxisA(Feather f) {
        return aroundAim(f.tilt);
    }

    private Vec3 orbitAxisB(Feather f) {
        // Slanting the second axis partly into the aim direction tilts each orbit ring out of the
        // plane across the aim, so the feathers tumble in varied planes.
        return aroundAim(f.tilt + Math.PI / 2).scale(Math.cos(f.slant)).add(dir.scale(Math.sin(f.slant)));
    }

    private void orbit(Feather f, float r) {
        Vec3 a = orbitAxisA(f);
        Vec3 b = orbitAxisB(f);
        // The orbit stays at 62% of the shell radius, so the feathers remain inside the visible
        // ball.
        double rad = r * 0.62;
        f.orbit += f.orbitRate;
        Vec3 offset = a.scale(Math.cos(f.orbit) * rad).add(b.scale(Math.sin(f.orbit) * rad));
        f.prev = f.pos;
        f.pos = ballPos.add(offset);
        Vec3 tangent = a.scale(-Math.sin(f.orbit)).add(b.scale(Math.cos(f.orbit)));
        // The tangent is the derivative of the offset direction, so the spine points along the
        // orbit. If the tangent degenerates, the aim direction is used instead.
        f.axis = tangent.lengthSqr() < 1.0E-6 ? dir : tangent.normalize();
        f.turned += f.spin;
        f.flat = vaneAxis(f);
    }

    /** Vane spread direction: perpendicular to the spine, turned about it by
     *  the feather's accumulated spin. */
    private Vec3 vaneAxis(Feather f) {
        // A reference axis nearly parallel to the spine would give a degenerate cross product, so
        // X is used for near-vertical spines.
        Vec3 ref = Math.abs(f.axis.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = f.axis.cross(ref);
        u = u.lengthSqr() < 1.0E-6 ? aroundAim(f.tilt) : u.normalize();
        Vec3 v = f.axis.cross(u).normalize();
        return u.scale(Math.cos(f.turned)).add(v.scale(Math.sin(f.turned))).normalize();
    }

    /** A loose feather: falls slowly, swaying and tumbling about its own spine. */
    private void flutter(Feather f) {
        f.prev = f.pos;
        if (f.landed) {
            // Landed feathers only age. life drives their fade-out in drawFeathers, about 26 ticks
            // after landing.
            f.life++;
            return;
        }
        // Light gravity, sideways sway and heavy drag.
        double sway = Math.sin(age * 0.38 + f.orbit) * 0.014;
        // Gravity is applied before drag, so velocity settles near a terminal fall of about 0.12
        // per tick and the feather drifts down slowly.
        f.vel = f.vel.add(0, -0.0065, 0).add(orbitAxisA(f).scale(sway)).scale(0.945);
        Vec3 next = f.pos.add(f.vel);
        if (next.y <= floorY + LIE_HEIGHT) {
            next = new Vec3(next.x, floorY + LIE_HEIGHT, next.z);
            f.landed = true;
            // life restarts at landing, so the fade-out counts from when the feather touches the
            // ground and not from when it spawned.
            f.life = 0;
            f.vel = Vec3.ZERO;
            // Lay the spine flat on the ground with the vane spread horizontally.
            Vec3 flatAxis = new Vec3(f.axis.x, 0, f.axis.z);
            f.axis = flatAxis.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flatAxis.normalize();
            // Crossing the spine with UP gives a horizontal vane, so the feather lies flat on the
            // ground.
            f.flat = f.axis.cross(UP).normalize();
        } else {
            f.turned += f.spin;
            f.flat = vaneAxis(f);
        }
        f.pos = next;
        f.life++;
    }

    private void shed(Vec3 push) {
        for (Feather f : feathers) {
            if (!f.inside) continue;
            f.inside = false;
            f.vel = push.add(jitter(0.03));
            // At most one feather is released per call, the first one still inside.
            return;
        }
    }

    @Override
    protected void onTick() {
        // The floor is updated before ballAt runs, because ballAt clamps against floorY.
        floorY = ground().y;
        ballPos = ballAt(age);
        float r = ballRadius(age);

        if (age <= formEnd) {
            cupSelf(0.85f);
            // Age 1 is the first tick, so these sounds play once at the cast.
            if (age == 1) {
                sound(formPoint(), SoundEvents.ALLAY_ITEM_GIVEN, 0.7f, 1.4f);
                sound(formPoint(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.7f);
            }
            if (age % 3 == 0) {
                // A bell that climbs as the cloud gathers.
                float k = age / (float) formEnd;
                sound(formPoint(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 1.2f + k * 0.7f);
            }
            if (age % 5 == 0) {
                sound(formPoint(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.6f);
            }
            // Spawning every other tick with a cap keeps at most INSIDE_FEATHERS orbiting. With
            // the default timing the 8 are all in place by tick 16.
            if (age % 2 == 0 && countInside() < INSIDE_FEATHERS) {
                feathers.add(newFeather(true));
            }
            if (age % 2 == 0) {
                // Mist drawn inward into the gathering ball.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(span() * 0.9);
                // The velocity points back toward the ball, so the puff spawned out at the ring
                // drifts inward.
                puff(ballPos.add(out), out.normalize().scale(-0.06),
                        16 + rnd.nextInt(6), 0.22f, 0.01f, MIST_BODY, 0.18f);
            }
        }

        if (age > formEnd && age <= floatEnd) {
            if (!letGo) {
                letGo = true;
                // Launch is set before ballPos is recomputed. The flight then blends from the
                // exact point where the cup let go.
                launch = ballPos;
                ballPos = ballAt(age);
                thrustSelf(0);
                sound(ballPos, SoundEvents.BREEZE_SHOOT, 0.5f, 1.5f);
                sound(ballPos, SoundEvents.PHANTOM_FLAP, 0.6f, 1.2f);
            }
            if (age % 4 == 0) {
                sound(ballPos, SoundEvents.WIND_CHARGE_THROW, 0.3f, 1.2f + rnd.nextFloat() * 0.35f);
            }
            if (age % 3 == 0) {
                // Now and then a feather slips out of the flying ball.
                shed(dir.scale(-0.035).add(0, 0.015, 0));
            }
            if (age % 2 == 0) {
                puff(ballPos.add(jitter(r * 0.7)), dir.scale(-0.02).add(0, 0.012, 0),
                        22 + rnd.nextInt(10), 0.26f, 0.025f, MIST_BODY, 0.24f);
            }
            mote(ballPos.add(jitter(r * 0.8)), jitter(0.015), 12 + rnd.nextInt(6),
                    0.045f * scale, rnd.nextBoolean() ? ROSE : WHITE, GOLD, -0.001f, 0.97f);
        }

        // Runs once, on the first tick after floatEnd. opened and openFrom become set here, and
        // domeRadius, domeAlpha and opening all wait on them.
        if (age > floatEnd && !opened) {
            opened = true;
            bloom = 1f;
            // The ball snaps to the impact point, so burst feathers measure their outward
            // direction from there.
            ballPos = impactPoint;
            openFrom = ballPos;
            sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 1.0f, 1.2f);
            sound(impactPoint, SoundEvents.PHANTOM_SWOOP, 0.8f, 1.35f);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5f, 1.7f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.85f);
            traumaNear(0.75f, 28.0);
            strikeTarget(1.5f, React.WOOZY);

            for (Feather f : feathers) {
                if (!f.inside) continue;
                f.inside = false;
                Vec3 out = f.pos.subtract(ballPos);
                // A feather sitting at the center has no outward direction, so it gets a random
                // one around the aim.
                out = out.lengthSqr() < 1.0E-6 ? aroundAim(rnd.nextDouble() * Math.PI * 2) : out.normalize();
                f.vel = out.scale(0.1 + rnd.nextDouble() * 0.1).add(0, 0.045, 0);
            }
            // The total feather count is capped at MAX_FEATHERS, so the burst adds fewer when many
            // feathers already exist.
            for (int i = 0; i < BURST_FEATHERS && feathers.size() < MAX_FEATHERS; i++) {
                Feather f = newFeather(false);
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                f.pos = impactPoint;
                f.prev = impactPoint;
                f.vel = out.scale(0.11 + rnd.nextDouble() * 0.13).add(0, 0.05 + rnd.nextDouble() * 0.04, 0);
                feathers.add(f);
            }
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(impactPoint, out.scale(0.14 + rnd.nextDouble() * 0.2).add(0, 0.05, 0),
                        18 + rnd.nextInt(12), 0.06f * scale,
                        rnd.nextInt(3) == 0 ? GOLD : WHITE, ROSE, 0.002f, 0.96f);
            }
            for (int i = 0; i < 12; i++) {
                puff(impactPoint.add(jitter(span() * 0.5)), jitter(0.035).add(0, 0.02, 0),
                        30 + rnd.nextInt(14), 0.42f, 0.05f, MIST_BODY, 0.34f);
            }
        }

        if (opened) {
            // The burst flash fades.
            bloom *= 0.88f;
            if (age > burstEnd && age % 4 == 0) {
                sound(ground(), SoundEvents.SNOW_BREAK, 0.25f, 1.6f + rnd.nextFloat() * 0.3f);
            }
            if (age == moveEnd - 3) {
                sound(ground(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.35f, 1.4f);
            }
            if (age % 3 == 0) {
                // The persisting fog: a rising breath of mist.
                puff(targetCenter.add(jitter(span() * 0.6)), new Vec3(0, 0.012, 0).add(jitter(0.01)),
                        26 + rnd.nextInt(12), 0.3f, 0.035f, MIST_BODY, 0.22f);
            }
        }

        // Feathers move last, after the ball, so orbiting feathers follow this tick's ballPos and
        // radius.
        for (Feather f : feathers) {
            if (f.inside) orbit(f, r);
            else flutter(f);
        }
    }

    private int countInside() {
        int n = 0;
        for (Feather f : feathers) if (f.inside) n++;
        return n;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSkin(buffer, cam, camLeft, camUp, t);
        drawBloom(buffer, cam, camLeft, camUp, t);
        drawFeathers(buffer, cam, t, false);
    }

    /** The ball's layered shell, fading out as it opens. */
    private void drawSkin(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        float open = opening(t);
        // Once the skin is fully open, the fog dome in renderDark takes over the look.
        if (open >= 1f) return; // opened fully — the fog dome has the look now
        // Grows while it forms, held full until it opens.
        Vec3 at = skinAt(t);
        float r = skinRadius(t);
        float grow = (t <= formEnd ? Math.max(0.1f, t / formEnd) : 1f) * (1f - open);
        if (grow <= 0.02f) return;
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -HALF_PI, HALF_PI, 3, 14,
                ROSE, ROSE, 0.22f * grow * fade, 0.34f * grow * fade);
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 0.72f, -HALF_PI, HALF_PI, 3, 12,
                SHEEN, SHEEN, 0.14f * grow * fade, 0.2f * grow * fade);
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 0.45f, -HALF_PI, HALF_PI, 3, 12,
                GOLD, ROSE, 0.45f * grow * fade, 0.6f * grow * fade);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.9f, SHEEN, ROSE, 0.2f * grow * fade, 12);
    }

    /** Burst flash at the target: a dome standing on the ground with a ring of
     *  lobes that spread outward as it fades. */
    private void drawBloom(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bloom <= 0.03f || dying) return;
        // As bloom decays, open rises toward 1, so the flash widens while it fades.
        float open = 1f - bloom;
        // Sized off the target's own box.
        float r = (float) (span() * (0.5 + 1.1 * open));
        FxGeometry.sphereBand(buffer, cam, targetCenter, UP, r,
                standingLat(targetCenter, r), HALF_PI, 4, 16,
                ROSE, WHITE, 0.3f * bloom * fade, 0.5f * bloom * fade);
        for (int i = 0; i < BLOOM_LOBES; i++) {
            // π/3 spacing gives 6 lobes evenly around the target, matching BLOOM_LOBES.
            Vec3 at = targetCenter.add(aroundAim(i * Math.PI / 3).scale(r * 0.7 * (0.35 + 0.65 * open)));
            FxGeometry.sphereBand(buffer, cam, at, UP, r * 0.42f,
                    standingLat(at, r * 0.42f), HALF_PI, 3, 12,
                    ROSE, GOLD, 0.26f * bloom * fade, 0.38f * bloom * fade);
        }
        FxGeometry.puff(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                r * 0.45f, WHITE, GOLD, 0.16f * bloom * fade, 14);
    }

    /** Draws the feathers in mist colors for the fog pass ({@code solid}) or in
     *  gold and rose for the core pass. */
    private void drawFeathers(VertexConsumer out, Vec3 cam, float t, boolean solid) {
        // The partial tick is clamped to 0..1 so interpolation never goes past the last two ticked
        // positions.
        double pt = Math.max(0, Math.min(1, t - age));
        // Orbit positions are stored around ballPos at tick time. Adding the ball's movement
        // since then keeps inside feathers moving with the ball between ticks.
        Vec3 ride = ballAt(t).subtract(ballPos);
        for (Feather f : feathers) {
            // Feathers inside the shell follow the ball between ticks instead of interpolating.
            Vec3 at = f.inside ? f.pos.add(ride) : f.prev.lerp(f.pos, pt);
            // Landed feathers fade linearly and stop drawing about 26 ticks after landing.
            float left = f.landed ? Math.max(0f, 1f - f.life / 26f) : 1f;
            if (left <= 0.02f) continue;
            float a = (solid ? 0.62f : 0.55f) * left * fade;
            feather(out, cam, at, f.axis, f.flat, f.len, f.width,
                    solid ? WHITE : GOLD, solid ? MIST_BODY : ROSE, a);
        }
    }

    /** A feather: a slim quill cylinder with vane quads on both sides of the spine. */
    private static void feather(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 axis, Vec3 flat,
                                float len, float width, int shaft, int vane, float alpha) {
        Vec3 root = at.subtract(axis.scale(len * 0.5));
        Vec3 tip = at.add(axis.scale(len * 0.5));
        FxGeometry.cylinder(buffer, cam, root, tip, len * 0.045f, len * 0.01f, 4,
                shaft, vane, alpha, alpha * 0.55f);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < VANE_SEGMENTS; i++) {
                float k0 = i / (float) VANE_SEGMENTS;
                float k1 = (i + 1) / (float) VANE_SEGMENTS;
                Vec3 p0 = root.lerp(tip, k0);
                Vec3 p1 = root.lerp(tip, k1);
                // The vane widens out from the root and narrows toward the tip.
                Vec3 q0 = p0.add(flat.scale(side * vaneWidth(width, k0)));
                Vec3 q1 = p1.add(flat.scale(side * vaneWidth(width, k1)));
                FxGeometry.quadShaded(buffer, cam,
                        p0.x, p0.y, p0.z, shaft, alpha,
                        p1.x, p1.y, p1.z, shaft, alpha,
                        q1.x, q1.y, q1.z, vane, alpha * 0.25f,
                        q0.x, q0.y, q0.z, vane, alpha * 0.25f);
            }
        }
    }

    private static double vaneWidth(float width, float k) {
        // The sine peaks partway along the spine, and the (1 − 0.55k) taper narrows the vane
        // toward the tip. At the root k = 0 the width is 0.
        return width * Math.sin(Math.min(1f, k * 1.45f) * Math.PI * 0.72)
                * (1.0 - k * 0.55);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        float open = opening(t);
        // The shell fades out in this fog pass at the same rate as in drawSkin, using the same
        // grow factor.
        if (open < 1f) {
            Vec3 at = skinAt(t);
            float r = skinRadius(t);
            float grow = (t <= formEnd ? Math.max(0.1f, t / formEnd) : 1f) * (1f - open);
            if (grow > 0.02f) {
                FxGeometry.sphereBand(fog, cam, at, UP, r, -HALF_PI, HALF_PI, 3, 14,
                        MIST_BODY, MIST_BODY, 0.34f * grow * fade, 0.28f * grow * fade);
                FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z,
                        r * 1.15f, MIST_BODY, MIST_BODY, 0.3f * grow * fade, 12);
            }
        }
        if (opened) {
            float r = domeRadius(t);
            float a = domeAlpha(t);
            if (r > 0.05f && a > 0.02f) {
                FxGeometry.sphereBand(fog, cam, targetCenter, UP, r,
                        standingLat(targetCenter, r), HALF_PI, 4, 18,
                        MIST_BODY, MIST_BODY, 0.3f * a * fade, 0.16f * a * fade);
            }
        }
        drawFeathers(fog, cam, t, true);
    }

}
