package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A metronome pointer held in front of the caster.
 *
 * <p>The pointer swings at a steady beat, striking a peg at each end of its arc.
 * After the steady beat the swing quickens, and every struck half swing throws a
 * polygon sigil from the tip to a seat around the caster. Then one sigil is chosen
 * at random; the others are consumed one after another and pulled toward it, while
 * the chosen one grows until it burns in with a flash, sounds and a burst of motes.
 */
final class MetronomeFx extends AbstractSelfFx
{
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BONE = 0xFFF2F6FF;
    private static final int NAIL = 0xFFCBD8EA;
    private static final int SCALE_DIM = 0xFF7A8296;

    /** Sigil colours, handed out in order. */
    private static final int[] HUES = {
        0xFFFF5A3C, 0xFF4FC3FF, 0xFFFFD34A, 0xFF7BE06A, 0xFFB47CFF,
        0xFFFF7FD0, 0xFF5AF0D8, 0xFFFF9B2E, 0xFF9FB6CC, 0xFFE0453C, 0xFF6C8BFF, 0xFFC9FF5A,
    };

    /** Polygon side counts, shuffled for each effect. */
    private static final int[] SIDE_POOL = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    // Timeline marks below are nominal ticks out of STOP_END; see beat(int).

    /** Ticks per half swing during the steady beat. */
    private static final int BEAT_HALF = 3;

    /** Nominal tick where the steady beat ends and the swing starts to quicken. */
    private static final int BEAT_END = 18;

    /** Ticks per half swing once the swing has fully quickened. */
    private static final float FAST_HALF = 1.0F;

    /** Nominal tick where sigil throwing ends. */
    private static final int SCATTER_END = 34;

    /** Nominal tick where the chosen sigil burns in. */
    private static final int RESOLVE_END = 42;

    /** Nominal length of the whole effect. */
    private static final int STOP_END = 48;

    /** Swing amplitude, in radians off vertical. */
    private static final float SWING = 0.62F;

    private static final int MAX_SIGILS = 11;

    /** Ticks a thrown sigil takes to reach its seat. */
    private static final float FLIGHT = 6.0F;

    /** How long a struck peg stays lit, in ticks. */
    private static final float PEG_FLASH = 3.0F;

    /** Segments of the swing arc. */
    private static final int SCALE_STEPS = 9;

    private static final int TUBE_SIDES = 3;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final class Sigil
    {
        Vec3 from;
        /** Offset of the sigil's resting place from the centre. */
        Vec3 seat;
        double tilt;
        double turn;
        double spin;
        double rate;
        float radius;
        int sides;
        int color;
        int born;
        int index;

        /** Tick the sigil was consumed, or {@code -1} if it has not been. */
        int eatenAt = -1;

        /** Tick at which the sigil is due to be consumed; {@code -1} if never. */
        int due = -1;
    }

    private final List<Sigil> sigils = new ArrayList<>();
    private final int[] sides = new int[SIDE_POOL.length];

    /** Phase boundaries scaled to the effect's duration. */
    private final int beatEnd;
    private final int scatterEnd;
    private final int resolveEnd;
    private final int endTick;

    private Vec3 face = new Vec3(0, 0, 1);

    /** Half swings already struck, so each peg strike sounds once. */
    private int struckHalves;

    /** +1 = the pointer struck its right peg last, -1 = the left. */
    private int lastPegSide;
    private int lastPegTick = -99;

    private int chosen = -1;
    private boolean picked;

    /** Burn-in flash strength, decaying every tick. */
    private float flare;

    private int hueCursor;
    private int sideCursor;

    MetronomeFx(Entity user, Vec3 feet, float scale, int durationTicks)
    {
        super(user, feet, scale, durationTicks);

        this.beatEnd = beat(BEAT_END);
        // Each later phase is kept some ticks after the one before it, so short durations still
        // leave room for throwing, resolving and fading. With a 24-tick duration beat gives 9, 17,
        // 21 and 24, and the floors raise these to 9, 17, 22 and 26.
        this.scatterEnd = Math.max(beatEnd + 8, beat(SCATTER_END));
        this.resolveEnd = Math.max(scatterEnd + 5, beat(RESOLVE_END));
        this.endTick = Math.max(resolveEnd + 4, beat(STOP_END));

        List<Integer> order = new ArrayList<>(SIDE_POOL.length);
        for (int s : SIDE_POOL)
        {
            order.add(s);
        }

        // This gives a fresh side order for each effect; the first sigils take the shuffled sides
        // in order, and after MAX_SIGILS they wrap around.
        Collections.shuffle(order, rnd);

        for (int i = 0; i < sides.length; i++)
        {
            sides[i] = order.get(i);
        }
    }

    /** Maps a tick on the nominal 48-tick timeline onto this effect's duration. */
    private int beat(int nominal)
    {
        // The result is at least 1, so that no phase boundary can land on tick 0.
        return Math.max(1, Math.round(nominal * duration / 48.0F));
    }

    private static float clamp01(float v)
    {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * How far the pointer has swung, in radians of swing phase.
     *
     * <p>Steady at {@link #BEAT_HALF} ticks per half swing until the beat ends, then
     * quickening toward {@link #FAST_HALF} ticks per half swing, frozen after the
     * resolve.
     */
    private float phase(float t)
    {
        if (t <= 0)
        {
            return 0;
        }

        float frozen = Math.min(t, resolveEnd);

        if (frozen <= beatEnd)
        {
            // Up to the end of the steady beat the phase grows by pi every BEAT_HALF ticks, so one
            // half swing passes every 3 ticks; at tick 18 the phase is 6 pi, which is six half
            // swings.
            return (float) (Math.PI * frozen / BEAT_HALF);
        }

        float base = (float) (Math.PI * beatEnd / BEAT_HALF);
        float span = Math.max(1.0F, scatterEnd - beatEnd);
        float u = frozen - beatEnd;
        // The half-swing period falls linearly from BEAT_HALF to FAST_HALF across the ramp, so the
        // phase is the integral of pi over that period, which is the log1p form. Over a 16-tick
        // ramp the slope is (1 - 3) / 16 = -0.125.
        float slope = (FAST_HALF - BEAT_HALF) / span;
        float held = Math.min(u, span);
        // When the slope is near zero the log form would divide by almost nothing, so the plain
        // steady rate takes over.
        float ramped = Math.abs(slope) < 1.0e-5F
            ? (float) (Math.PI * held / BEAT_HALF)
            : (float) ((Math.PI / slope) * Math.log1p(slope * held / BEAT_HALF));
        // Past the ramp the swing holds FAST_HALF; because the time is frozen at resolveEnd, this
        // term stops growing there too.
        float after = u > span ? (float) (Math.PI * (u - span) / FAST_HALF) : 0.0F;

        return base + ramped + after;
    }

    /** The pointer's swing angle at time {@code t}, in radians off vertical. */
    private float swingAngle(float t)
    {
        return SWING * (float) Math.cos(phase(t));
    }

    /** Horizontal direction perpendicular to the facing; the swing leans along it. */
    private Vec3 right()
    {
        return new Vec3(-face.z, 0, face.x);
    }

    /** Pivot of the pointer, ahead of the caster. */
    private Vec3 hand()
    {
        return orbAnchor(center().add(face.scale(size() * 0.42D))
            .add(0.0D, height() * 0.10D, 0.0D));
    }

    /** Length of the pointer. */
    private float fingerLength()
    {
        return (float) Math.max(0.55D, size() * 0.62D);
    }

    /** Unit direction of the pointer: up, leaning sideways by the swing angle. */
    private Vec3 pointDir(float t)
    {
        float a = swingAngle(t);

        return UP.scale(Math.cos(a)).add(right().scale(Math.sin(a)));
    }

    /** Tip of the pointer; sigils are thrown from here. */
    private Vec3 tip(float t)
    {
        return hand().add(pointDir(t).scale(fingerLength()));
    }

    /** 1 while the pointer is striking this peg, decaying to 0. */
    private float pegGlow(int side, float t)
    {
        if (side != lastPegSide)
        {
            return 0.0F;
        }

        return clamp01(1.0F - (t - lastPegTick) / PEG_FLASH);
    }

    @Override
    protected void onTick()
    {
        updateFace();
        flare *= 0.86F;

        if (age == 1)
        {
            channelSelf(scatterEnd);
            swaySelf(6, 6.0F);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.35F, 1.6F);
            sound(center(), note(0), 0.24F, 1.9F);
        }

        // One peg strike per half swing.
        int halves = (int) Math.floor(phase(age) / Math.PI);

        // Peg strikes stop after the resolve, although the frozen phase would add no more half
        // swings there anyway.
        while (struckHalves < halves && age <= resolveEnd)
        {
            struckHalves++;
            // An even count marks the right peg and an odd count the left, so the strikes
            // alternate sides.
            lastPegSide = (struckHalves & 1) == 0 ? 1 : -1;
            lastPegTick = age;
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.30F, 1.75F);

            // Only strikes during the quickening throw sigils; throwSigil itself stops adding them
            // once MAX_SIGILS are out.
            if (age > beatEnd && age <= scatterEnd)
            {
                throwSigil();
            }
        }

        if (age <= beatEnd)
        {
            if (age % 2 == 0)
            {
                Vec3 p = tip(age);
                mote(p, jitter(0.012D), 5, 0.045F, WHITE, BONE, 0.0F, 0.90F);
            }

            return;
        }

        if (age <= scatterEnd)
        {
            gatherSelf(0.35F + 0.35F * clamp01((age - beatEnd) / (float) (scatterEnd - beatEnd)));

            Vec3 p = tip(age);
            mote(p, pointDir(age).cross(face).scale(0.06D).add(jitter(0.02D)), 7, 0.05F,
                WHITE, sigils.isEmpty() ? BONE : sigils.get(sigils.size() - 1).color, 0.0F, 0.92F);
            return;
        }

        if (age <= resolveEnd)
        {
            if (!picked)
            {
                picked = true;
                // chosen stays -1 when nothing was thrown, and every later use of chosen checks
                // for that before it indexes sigils.
                chosen = sigils.isEmpty() ? -1 : rnd.nextInt(sigils.size());
                thrustSelf(0.0F);
                sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.42F, 2.0F);
                sound(center(), note(3), 0.30F, 0.9F);

                // Stagger the consumption of every sigil but the chosen one.
                for (int i = 0; i < sigils.size(); i++)
                {
                    if (i == chosen)
                    {
                        continue;
                    }

                    // Due ticks run evenly from scatterEnd + 1 to about resolveEnd - 1 by list
                    // index, so every consumption lands before the burn-in. The chosen sigil's
                    // slot is skipped, leaving a gap.
                    sigils.get(i).due = scatterEnd + 1
                        + Math.round((resolveEnd - scatterEnd - 2) * (float) i / Math.max(1, sigils.size() - 1));
                }
            }

            for (int i = 0; i < sigils.size(); i++)
            {
                Sigil s = sigils.get(i);

                // Each sigil is consumed exactly once, on the first tick at or after its due tick,
                // and that tick is recorded in eatenAt.
                if (s.due >= 0 && s.eatenAt < 0 && age >= s.due)
                {
                    s.eatenAt = age;
                    sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.14F, 1.2F + i * 0.06F);
                }
            }

            if (chosen >= 0 && age % 2 == 0)
            {
                Sigil s = sigils.get(chosen);
                Vec3 here = sigilAt(s, age);
                mote(here.add(jitter(s.radius * 0.8D)), jitter(0.03D), 12, 0.05F,
                    s.color, WHITE, -0.002F, 0.95F);
            }

            // age == resolveEnd is reached only inside this branch, so the burn-in fires once. It
            // also sets flare to 1, which then decays by a factor of 0.86 on every tick.
            if (age == resolveEnd)
            {
                burnIn();
            }

            return;
        }

        if (age == resolveEnd + 3)
        {
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.26F, 1.75F);
        }

        if (age % 3 == 0 && chosen >= 0)
        {
            mote(tip(age), new Vec3(0.0D, -0.02D, 0.0D).add(jitter(0.012D)),
                10, 0.04F, sigils.get(chosen).color, WHITE, 0.002F, 0.94F);
        }
    }

    private void updateFace()
    {
        Entity u = targetEntity();

        if (u == null)
        {
            return;
        }

        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));

        // This guards the normalize; if the vector is degenerate, the previous facing is kept.
        if (f.lengthSqr() > 1.0e-6D)
        {
            face = f.normalize();
        }
    }

    private void throwSigil()
    {
        if (sigils.size() >= MAX_SIGILS)
        {
            return;
        }

        Sigil s = new Sigil();
        s.from = tip(age);
        double a = rnd.nextDouble() * Math.PI * 2.0D;
        double r = size() * (1.05D + rnd.nextDouble() * 0.55D);
        double h = height() * (0.20D + rnd.nextDouble() * 1.05D);
        // The seat is stored relative to center(), so the sigils follow the caster as it moves.
        // Its height is offset by half the height so that seats cluster around the middle of the
        // body.
        s.seat = new Vec3(Math.cos(a) * r, h - height() * 0.5D, Math.sin(a) * r);
        s.tilt = (rnd.nextDouble() - 0.5D) * 2.4D;
        s.turn = rnd.nextDouble() * Math.PI * 2.0D;
        s.spin = rnd.nextDouble() * Math.PI * 2.0D;
        s.rate = (rnd.nextBoolean() ? 1 : -1) * (0.04D + rnd.nextDouble() * 0.09D);
        s.radius = (float) (size() * (0.22D + rnd.nextDouble() * 0.16D));
        // The cursors wrap with modulo, so sides and colours repeat once their arrays run out.
        s.sides = sides[sideCursor++ % sides.length];
        s.color = HUES[hueCursor++ % HUES.length];
        s.born = age;
        s.index = sigils.size();
        sigils.add(s);

        sound(s.from, note(sigils.size()), 0.26F, 0.85F + rnd.nextFloat() * 1.05F);
    }

    private void burnIn()
    {
        flare = 1.0F;

        sound(center(), SoundEvents.FIREWORK_ROCKET_BLAST, 0.60F, 1.4F);
        sound(center(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.55F, 1.5F);
        sound(center(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.50F, 1.9F);
        traumaNear(0.12F, 18.0D);

        if (chosen < 0)
        {
            return;
        }

        Sigil s = sigils.get(chosen);
        Vec3 at = sigilAt(s, age);

        for (int i = 0; i < 28; i++)
        {
            mote(at.add(jitter(s.radius * 0.6D)),
                jitter(1.0D).normalize().scale(0.07D + rnd.nextDouble() * 0.13D),
                16 + rnd.nextInt(10), 0.055F, rnd.nextBoolean() ? s.color : WHITE, s.color, 0.006F, 0.95F);
        }
    }

    /** Cycles through four note block instruments. */
    private SoundEvent note(int i)
    {
        return switch (Math.floorMod(i, 4))
        {
            case 0 -> SoundEvents.NOTE_BLOCK_BIT.value();
            case 1 -> SoundEvents.NOTE_BLOCK_BELL.value();
            case 2 -> SoundEvents.NOTE_BLOCK_DIDGERIDOO.value();
            default -> SoundEvents.NOTE_BLOCK_BASEDRUM.value();
        };
    }

    private Vec3 sigilAt(Sigil s, float t)
    {
        Vec3 home = center().add(s.seat);
        // The flight uses smoothstep easing from the tip to the seat. The sin(ease*pi) lift adds
        // an arc that peaks halfway and is zero at both ends.
        float k = clamp01((t - s.born) / FLIGHT);
        float ease = k * k * (3.0F - 2.0F * k);
        Vec3 bow = s.from.lerp(home, ease)
            .add(0.0D, Math.sin(ease * Math.PI) * size() * 0.35D, 0.0D);

        if (chosen < 0 || s.index == chosen || t <= scatterEnd)
        {
            return bow;
        }

        // Non-chosen sigils are pulled toward the chosen one from their due tick on.
        int at = s.due < 0 ? scatterEnd : s.due;
        // The pull reaches its full strength after half of the resolve span. Squaring it makes the
        // pull start gently.
        float pull = clamp01((t - at) / Math.max(1, resolveEnd - scatterEnd) * 2.0F);
        // The target is the chosen sigil's seat, not its current position, which will not have
        // moved after its flight.
        Vec3 target = center().add(sigils.get(chosen).seat);

        return bow.lerp(target, pull * pull);
    }

    private float sigilScale(Sigil s, float t, boolean survivor)
    {
        float in = clamp01((t - s.born) / 3.0F);

        if (chosen < 0 || t <= scatterEnd)
        {
            return in;
        }

        if (!survivor)
        {
            if (s.due < 0)
            {
                return in;
            }

            float ek = clamp01((t - s.due) / 3.0F);

            // The factor of 1.15 brings the scale to zero about 2.6 ticks after the due tick, so
            // the consumed sigil disappears before the full 3-tick window.
            return in * Math.max(0.0F, 1.0F - ek * 1.15F);
        }

        float k = clamp01((t - scatterEnd) / Math.max(1, resolveEnd - scatterEnd));
        // The survivor grows to 2.9 times its size by the burn-in. After that it shrinks linearly,
        // but it never falls below 30 percent of that size.
        float grow = 1.0F + 1.90F * k;

        if (t > resolveEnd)
        {
            grow *= Math.max(0.30F, 1.0F - (t - resolveEnd) / Math.max(1, endTick - resolveEnd));
        }

        return in * grow;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        drawScale(buffer, cam, t);
        drawFinger(buffer, cam, camLeft, camUp, t);
        drawSigils(buffer, cam, t);
        drawFlare(buffer, cam, camLeft, camUp, t);
    }

    /** The swing arc and the pegs at both of its ends. */
    private void drawScale(VertexConsumer buffer, Vec3 cam, float t)
    {
        // The arc fades out over the 4 ticks after the resolve and then is no longer drawn.
        if (t > resolveEnd + 4 || dying)
        {
            return;
        }

        Vec3 h = hand();
        Vec3 r = right();
        float len = fingerLength();
        float arcR = len * 1.16F;
        float live = t <= resolveEnd ? 1.0F : Math.max(0.0F, 1.0F - (t - resolveEnd) / 4.0F);

        Vec3 prev = null;

        // Arc spanning the full swing.
        for (int i = 0; i <= SCALE_STEPS; i++)
        {
            float a = -SWING + 2.0F * SWING * i / SCALE_STEPS;
            Vec3 on = h.add(UP.scale(Math.cos(a) * arcR)).add(r.scale(Math.sin(a) * arcR));

            if (prev != null)
            {
                FxGeometry.cylinder(buffer, cam, prev, on,
                    0.016F, 0.016F, 3, SCALE_DIM, SCALE_DIM, 0.30F * live * fade, 0.30F * live * fade);
            }

            prev = on;
        }

        // Pegs at both ends of the swing, lit when struck.
        for (int side = -1; side <= 1; side += 2)
        {
            float glow = pegGlow(side, t);
            // The peg axes use plus or minus SWING, so the pegs sit exactly where swingAngle
            // peaks, at cos(phase) = plus or minus 1.
            Vec3 axis = UP.scale(Math.cos(SWING * side)).add(r.scale(Math.sin(SWING * side)));
            Vec3 a = h.add(axis.scale(len * 1.04D));
            Vec3 b = h.add(axis.scale(len * 1.30D));
            int c = FxGeometry.lerpColor(SCALE_DIM, WHITE, glow);
            FxGeometry.cylinder(buffer, cam, a, b,
                0.034F, 0.022F, 5, c, c, (0.35F + 0.55F * glow) * live * fade, (0.20F + 0.60F * glow) * live * fade);
        }
    }

    /** The swinging pointer with its glowing tip. */
    private void drawFinger(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        if (dying && fade < 0.05F)
        {
            return;
        }

        Vec3 h = hand();
        Vec3 d = pointDir(t);
        float len = fingerLength();
        Vec3 knuckle = h.add(d.scale(len * 0.08D));
        Vec3 mid = h.add(d.scale(len * 0.58D));
        Vec3 point = h.add(d.scale(len));
        int hue = chosen >= 0 ? sigils.get(chosen).color : BONE;

        // drain goes from 0 to 1 after the resolve. It tints the barrel toward the chosen hue and
        // dims and shrinks the tip.
        float drain = t <= resolveEnd ? 0.0F : clamp01((t - resolveEnd) / Math.max(1, endTick - resolveEnd));
        int barrel = FxGeometry.lerpColor(BONE, hue, drain * 0.8F);
        float glow = (1.0F - drain * 0.7F) * fade;

        FxGeometry.cylinder(buffer, cam, knuckle, mid, 0.058F, 0.046F, 7, barrel, barrel, 0.80F * glow, 0.85F * glow);
        FxGeometry.cylinder(buffer, cam, mid, point, 0.046F, 0.028F, 7, barrel, WHITE, 0.85F * glow, 0.95F * glow);

        // Blade at the tip.
        FxGeometry.shard(buffer, cam, point.subtract(d.scale(len * 0.11D)),
            point.add(d.scale(len * 0.09D)), 0.030F, NAIL, WHITE, 0.90F * glow);

        // Glowing bead at the tip, shrinking as the effect drains.
        float bead = 0.085F * (1.0F - drain * 0.85F);

        if (bead > 0.008F)
        {
            FxGeometry.sphereBand(buffer, cam, point, d, bead,
                -1.5F, 1.5F, 3, 8, WHITE, hue, 0.95F * fade, 0.75F * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, point.x, point.y, point.z,
                bead * 3.2F, WHITE, hue, 0.22F * fade, 10);
        }
    }

    private void drawSigils(VertexConsumer buffer, Vec3 cam, float t)
    {
        for (int i = 0; i < sigils.size(); i++)
        {
            Sigil s = sigils.get(i);

            if (t < s.born)
            {
                continue;
            }

            boolean survivor = i == chosen;
            float k = sigilScale(s, t, survivor);

            // Sigils smaller than this are skipped, which also drops consumed ones once their
            // scale has reached 0.
            if (k <= 0.03F)
            {
                continue;
            }

            Vec3 at = sigilAt(s, t);
            double spin = s.spin + (t - s.born) * s.rate;
            Vec3 axis = tiltAxis(s.tilt, s.turn);
            int rim = survivor && t > scatterEnd
                ? FxGeometry.lerpColor(s.color, WHITE, clamp01((t - scatterEnd) / Math.max(1, resolveEnd - scatterEnd)))
                : s.color;

            sigil(buffer, cam, at, axis, s.radius * k, s.sides, 0.026F * k, spin, s.color, rim, (survivor ? 0.95F : 0.70F) * fade);
        }
    }

    /** Burn-in flash: the chosen sigil's edges fly outward with a burst, a ring and a band. */
    private void drawFlare(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        if (flare <= 0.03F || chosen < 0)
        {
            return;
        }

        Sigil s = sigils.get(chosen);
        Vec3 at = sigilAt(s, t);
        Vec3[] plane = frame(tiltAxis(s.tilt, s.turn));
        float thrown = 1.0F - flare;
        float k = sigilScale(s, t, true);
        float gauge = 0.026F * k;
        double spin = s.spin + (t - s.born) * s.rate;
        double hoopR = s.radius * k;
        // Each thrown edge is about 55 percent of the polygon's side length, since 2 times r times
        // pi/n approximates the side.
        double half = hoopR * (Math.PI / s.sides) * 0.55D;

        for (int i = 0; i < s.sides; i++)
        {
            double a = spin + Math.PI * 2.0D / s.sides * i;
            Vec3 out = plane[0].scale(Math.cos(a)).add(plane[1].scale(Math.sin(a)));
            Vec3 tan = plane[0].scale(-Math.sin(a)).add(plane[1].scale(Math.cos(a)));
            double roll = (t - s.born) * s.rate * 3.0D + i * 1.7D;
            Vec3 bar = tan.scale(Math.cos(roll)).add(out.cross(tan).scale(Math.sin(roll))).normalize();

            // As flare decays, thrown rises toward 1 and pushes the edges out to five times the
            // hoop radius.
            Vec3 mid = at.add(out.scale(hoopR * (1.0D + 4.0D * thrown)));
            FxGeometry.cylinder(buffer, cam, mid.subtract(bar.scale(half)), mid.add(bar.scale(half)),
                gauge, gauge, 3, s.color, WHITE, 0.90F * flare * fade, 0.90F * flare * fade);

            Vec3 stub = mid.subtract(out.scale(hoopR * 0.52D)).add(bar.scale(half * 0.5D));
            FxGeometry.cylinder(buffer, cam, mid, stub, gauge * 0.7F, gauge * 0.4F, 3,
                WHITE, s.color, 0.75F * flare * fade, 0.25F * flare * fade);
        }

        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
            0.26F * flare, 0.07F, s.sides * 2, s.color, WHITE, 0.28F * flare * fade, t * 0.18F);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) (size() * (0.5D + thrown * 2.4D)),
            0.16F * flare, WHITE, 0.55F * flare * fade, 26);
        FxGeometry.sphereBand(buffer, cam, at, UP, (float) (size() * 0.34D * flare),
            -1.5F, 1.5F, 3, 10, WHITE, s.color, 0.60F * flare * fade, 0.40F * flare * fade);
    }

    /** Unit axis tilted off world-up by {@code tilt} and turned around it by {@code turn}. */
    private static Vec3 tiltAxis(double tilt, double turn)
    {
        double s = Math.sin(tilt);
        double c = Math.cos(tilt);

        return new Vec3(Math.cos(turn) * s, c, Math.sin(turn) * s).normalize();
    }

    /** An orthonormal u/v pair spanning the plane that {@code axis} is normal to. */
    private static Vec3[] frame(Vec3 axis)
    {
        // A zero axis falls back to UP so that normalize is not applied to a zero vector.
        Vec3 a = axis.lengthSqr() < 1.0e-9D ? UP : axis.normalize();
        // The reference vector switches to the x axis near vertical, so that the cross product
        // does not collapse.
        Vec3 ref = Math.abs(a.y) < 0.9D ? UP : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();

        return new Vec3[]{u, v};
    }

    /**
     * A polygon sigil: an outer {@code n}-gon, a counter-rotating inner {@code n}-gon
     * and spokes joining them.
     *
     * @param at    centre
     * @param axis  normal of the sigil's plane
     * @param r     outer radius
     * @param n     number of sides
     * @param width tube radius of the outer edges
     * @param phase rotation of the outer polygon, radians
     * @param color base colour
     * @param rim   accent colour
     * @param alpha overall alpha
     */
    private static void sigil(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 axis, float r, int n, float width,
        double phase, int color, int rim, float alpha)
    {
        if (alpha <= 0.02F || r <= 0.02F)
        {
            return;
        }

        Vec3[] f = frame(axis);
        float rIn = r * 0.48F;
        Vec3[] outs = new Vec3[n];
        Vec3[] ins = new Vec3[n];

        for (int i = 0; i < n; i++)
        {
            double ao = phase + Math.PI * 2.0D / n * i;
            // The inner polygon turns 1.6 times as fast in the opposite direction and is offset by
            // half a side, so its vertices sit between the outer ones.
            double ai = -phase * 1.6D + Math.PI * 2.0D / n * i + Math.PI / n;
            outs[i] = at.add(f[0].scale(Math.cos(ao) * r)).add(f[1].scale(Math.sin(ao) * r));
            ins[i] = at.add(f[0].scale(Math.cos(ai) * rIn)).add(f[1].scale(Math.sin(ai) * rIn));
        }

        for (int i = 0; i < n; i++)
        {
            Vec3 o0 = outs[i];
            Vec3 o1 = outs[(i + 1) % n];
            Vec3 i0 = ins[i];
            Vec3 i1 = ins[(i + 1) % n];

            FxGeometry.cylinder(buffer, cam, o0, o1, width, width, 3, rim, color, alpha, alpha);
            FxGeometry.cylinder(buffer, cam, i0, i1, width * 0.7F, width * 0.7F, 3, color, rim, alpha * 0.8F, alpha * 0.8F);
            FxGeometry.cylinder(buffer, cam, i0, o0, width * 0.5F, width * 0.5F, 3, color, rim, alpha * 0.55F, alpha * 0.75F);
        }
    }
}
