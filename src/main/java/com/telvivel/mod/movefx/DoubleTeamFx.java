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
 * {@code doubleteam}: the user smears into two afterimages, then eight
 * translucent copies of its shell split off one at a time, swarm around the
 * body on their own seeded paths and finally settle onto a slowly turning
 * ring around it.
 *
 * <p>Flash: two faint shells smear out sideways from the user. Strobe: each
 * copy is born on its own beat with a crystal split, a plink and a spray of
 * motes, then wanders on a chaotic orbit. Settle: the copies ease into fixed
 * slots on a flat ring. Hold: the ring keeps turning one way while motes drift
 * off random copies.
 */
final class DoubleTeamFx extends AbstractSelfFx {
    // --- Palette ---
    private static final int TONE = 0xFFD8DCE6;
    private static final int TONE_DEEP = 0xFF8B93A6;
    private static final int SPLIT_WHITE = 0xFFFFFFFF;
    private static final int HAZE = 0xFF4A5060;

    // --- Timeline (authored on a 46-tick reference) ---
    private static final int AUTHORED = 46;

    private static final int SPLIT_AUTHORED = 14; // flash smear ends
    private static final int SWARM_AUTHORED = 30; // swarm ends; copies start settling onto the ring
    private static final int SETTLE_AUTHORED = 40; // settled hold begins

    // Birth ticks of the eight copies, authored, so as the duration stretches
    // they spread out instead of bunching at the front.
    private static final int COPIES = 8;
    private static final int[] BORN_AUTHORED = {4, 8, 15, 18, 21, 24, 27, 29};
    private static final float BIRTH_RAMP = 3f; // ticks for a copy to finish popping in

    // --- Shell ---
    private static final float SETTLE_SPAN = 8f; // ticks over which the ring draws in, authored
    private static final int RING_SLOTS = 9; // ring slots (every 40°); copies fill 8 of them
    private static final double DRIFT = 0.018; // ring turn, rad/tick

    private static final double SMEAR_REACH = 0.35; // smear reach, as a fraction of the body's width
    private static final double SWARM_NEAR = 0.22; // swarm's near radius, as a fraction of ring
    private static final double SWARM_FAR = 1.15; // swarm's far reach, as a fraction of ring
    // The shell — six meridians running pole to pole, plus three hoops.
    private static final int MERIDIANS = 6;
    private static final int MERIDIAN_POINTS = 9;
    private static final double[] HOOP_LAT = {-0.62, 0.0, 0.62};
    private static final int HOOP_STEPS = 14;
    private static final float SHELL_ALPHA = 0.52f;
    private static final double LAT_LIMIT = 1.42; // rad; keeps the two poles apart

    // --- Splits ---
    private static final int FLASH_LIFE = 5; // ticks a split flash lasts
    private static final int CRACK_SPLINTERS = 3;

    // --- Glint at each split ---
    private static final float GLINT_R = 0.22f;
    private static final float GLINT_A = 0.28f;

    /** Radius of the settled ring, wide of the body's footprint. */
    private double ringRadius() {
        // The ring is never tighter than 1.2 blocks. For a 0.6-wide body, 0.6 * 1.75 = 1.05, so
        // 1.2 applies.
        return Math.max(1.2, Math.max(body().getXsize(), body().getZsize()) * 1.75);
    }

    /** Centre the settled ring turns about; it circles the feet at DRIFT. */
    private Vec3 ringCenter(float t) {
        double d = t * DRIFT;
        double r = ringRadius();
        // The centre itself orbits the feet at radius ring, turning at the same DRIFT as the
        // slots. The ring's far edge therefore sweeps out to twice the radius.
        return feet().subtract(Math.cos(d) * r, 0.0, Math.sin(d) * r);
    }

    /** How much the settle has locked in, 0 (still swarming) → 1 (fully home). */
    private float settled(float t) {
        return ease((t - settleStart) / settleSpan);
    }

    private float shellRx() {
        // Never thinner than 0.36. For a 0.6-wide body the radius is 0.372.
        return (float) Math.max(0.36, Math.max(body().getXsize(), body().getZsize()) * 0.62);
    }

    private float shellRy() {
        return (float) (height() * 0.5 + 0.12);
    }

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A snapshot taken the tick a copy splits off, live only briefly. */
    private record Split(Vec3 at, int born) {}

    private final List<Split> splits = new ArrayList<>();

    /** Per slot: the tick its copy is born on, and its phase. */
    private final int[] born = new int[COPIES];
    private final double[] phase = new double[COPIES];

    /** Per slot: how fast the swarm carries each copy around, and how fast
     *  its distance from the body swings. */
    private final double[] spin = new double[COPIES];
    private final double[] wobble = new double[COPIES];

    /** Direction the user faces, level. */
    private Vec3 face = new Vec3(0.0, 0.0, 1.0);

    /** Tracks the user's yaw so the smear and splits stay across the facing. */
    private void updateFace() {
        var u = targetEntity();
        // Without a target the last facing stays in place, starting from +Z.
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        var f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Keeps the previous facing if the vector is degenerate. Since sin² + cos² = 1 this only
        // matters as a guard.
        if (f.lengthSqr() > 1.0e-6) face = f.normalize();
    }

    private Vec3 side() {
        return new Vec3(-face.z, 0, face.x); // across the facing, level
    }

    private final int splitEnd;
    private final int settleStart;

    /** When the settled hold begins. */
    private final int holdStart;

    /** Settle ramp length in local ticks. */
    private final float settleSpan;

    DoubleTeamFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        updateFace();

        splitEnd = Math.max(4, beat(SPLIT_AUTHORED));
        // Clamped to duration - 6 so there is room for the settle ramp and hold. If the duration
        // is short enough that duration - 6 falls below splitEnd + 6, the min wins and the swarm
        // can shrink to nothing.
        settleStart = Math.min(Math.max(splitEnd + 6, beat(SWARM_AUTHORED)), duration - 6);
        holdStart = Math.min(Math.max(settleStart + 4, beat(SETTLE_AUTHORED)), duration - 2);
        // Stretches with the duration like the beats do, but never drops under 4 ticks. For
        // example, a duration of 23 gives 8 * 0.5 = 4.
        settleSpan = Math.max(4f, SETTLE_SPAN * (duration / (float) AUTHORED));

        for (int i = 0; i < COPIES; i++) {
            // Each birth is kept between tick 2 and settleStart - 1, so every copy splits off
            // before the settle starts. On short durations several copies can land on the same
            // tick and split together.
            born[i] = Math.max(2, Math.min(beat(BORN_AUTHORED[i]), settleStart - 1));
            phase[i] = rnd.nextDouble() * Math.PI * 2.0;
            // Each copy tumbles on its own, at its own lazy pace, some one
            // way and some the other.
            spin[i] = (0.055 + rnd.nextDouble() * 0.075) * (rnd.nextBoolean() ? 1 : -1);
            // Its own swing rate — how fast its distance from the body changes.
            wobble[i] = 0.16 + rnd.nextDouble() * 0.13;
        }

        // The first two copies start on opposite sides, across the facing.
        double out = Math.atan2(face.z, face.x) + Math.PI / 2.0;
        // Overrides the random phases for copies 0 and 1 so they face each other across the user.
        // The rnd draws above still happen, which keeps the rest of the seeded sequence unchanged.
        phase[0] = out;
        phase[1] = out - Math.PI;
    }

    // --- Authored beats to live ticks ---

    private int beat(int authored) {
        // Scales an authored tick onto the live duration, never below 1. For example, with a
        // duration of 92, beat(14) = round(92 * 14 / 46) = 28.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static float ease(float k) {
        float a = clamp01(k);
        return a * a * (3f - 2f * a);
    }

    /** Where one copy sits this tick: its own chaotic path around the body,
     *  blended into a fixed slot on the turning ring as the settle comes in. */
    private Vec3 copyBase(int i, float t) {
        Vec3 f = feet();
        double ring = ringRadius();
        // Chaos path — accumulates its own spin from the copy's own birth
        // tick, so each copy's wild orbit starts from wherever IT is.
        double k = t - born[i];
        // The angle starts from phase[i] at birth (k = 0), so the copy appears where its split
        // flash fired. A negative k before birth is harmless because copyAlpha hides the copy
        // then.
        double chaosAng = phase[i] + k * spin[i] * 2.4;
        // Distance swings between SWARM_NEAR and SWARM_FAR of the ring radius.
        double swing = 0.5 + 0.5 * Math.sin(k * wobble[i] + phase[i]);
        double chaosR = ring * (SWARM_NEAR + (SWARM_FAR - SWARM_NEAR) * swing);
        Vec3 chaos = MoveFxDraw.onFlatRing(f, (float) chaosR, chaosAng);

        // Home: a fixed slot on the ring, turning one way at DRIFT.
        double homeAng = (i + 1) * (2.0 * Math.PI / RING_SLOTS) + t * DRIFT;
        Vec3 home = MoveFxDraw.onFlatRing(ringCenter(t), (float) ring, homeAng);

        // The lerp weight is the eased settle, so copies track the chaos path exactly until
        // settleStart and sit exactly on their slot once settleSpan has passed.
        Vec3 at = chaos.lerp(home, settled(t));
        // tiny breathing rise once settled
        double bob = 0.035 * (1.0 + Math.sin(t * 0.11 + i * 1.7)) * settled(t);
        return new Vec3(at.x, f.y + bob, at.z);
    }

    /** 0 while the copy has not yet split off, easing to its full authored
     *  alpha over {@link #BIRTH_RAMP} ticks so it pops into being rather than
     *  blinking. */
    private float copyAlpha(int i, float t) {
        if (t < born[i]) return 0.0f;
        // Ramps in over BIRTH_RAMP ticks with a smoothstep, then scales by the global fade.
        return SHELL_ALPHA * ease((t - born[i]) / BIRTH_RAMP) * fade;
    }

    @Override
    protected void onTick() {
        updateFace();

        // ═══ FLASH: the smear, then the strobe ═══
        if (age == 1) {
            gatherSelf(0.7f);
            sound(center(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.55f, 1.30f);
            sound(center(), SoundEvents.WOOL_HIT, 0.25f, 1.8f);
        }
        if (age <= splitEnd) {
            gatherSelf(0.5f);
            // two haze puffs drifting apart along the x axis
            for (int s = -1; s <= 1; s += 2) {
                Vec3 at = center().add(jitter(size() * 0.35))
                    .add(s * size() * 0.30 * ((float) age / splitEnd), 0.0, 0.0);
                puff(at, new Vec3(s * 0.012, 0.004, 0.0),
                    14 + rnd.nextInt(6), 0.26f, 0.018f, HAZE, 0.20f);
            }
        }
        // ── Each copy splits off exactly once, on its own birth tick. ──
        for (int i = 0; i < COPIES; i++) {
            // Only the exact integer age matches, so each split fires once, as long as onTick sees
            // every age value.
            if (age != born[i]) continue;
            Vec3 at = copyBase(i, age).add(0, shellRy(), 0);
            splits.add(new Split(at, age));
            // A pip rising in pitch with each copy, so the strobe reads
            // discretely even though all eight are identical.
            float pitch = 1.35f + i * 0.08f;
            // Pitch is capped at 2, though with 8 copies it only reaches 1.91, or 2.16 before the
            // cap for the glass tap.
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, Math.min(2f, pitch));
            // a tiny glass tap as each new copy steps into being
            sound(at, SoundEvents.GLASS_PLACE, 0.22f, Math.min(2f, pitch + 0.25f));
            if (i < 2) { // the first two copies only
                sound(at, SoundEvents.WOOL_PLACE, 0.2f, 1.6f);
                swaySelf(2, 5.0f);
            }
            // ── birth: a sparse spray of motes around the new copy ──
            for (int k = 0; k < 7; k++) {
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.5, rnd.nextDouble() - 0.5);
                // Guards normalize() against a near-zero random vector, falling back to straight
                // up.
                out = out.lengthSqr() < 1e-6 ? UP : out.normalize();
                mote(at.add(out.scale(shellRx() * 0.7)), out.scale(0.035 + rnd.nextDouble() * 0.03),
                    8 + rnd.nextInt(5), 0.042f * scale, SPLIT_WHITE, TONE, 0.0f, 0.93f);
            }
        }
        if (age == splitEnd + 1) {
            sound(center(), SoundEvents.PHANTOM_FLAP, 0.22f, 1.85f); // a soft flutter as the swarm gathers
        }
        // Ticks every 5th age, but only strictly between the end of the smear and the settle.
        if (age > splitEnd && age < settleStart && age % 5 == 0) {
            // the soft tick the swarm flickers on
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.10f, 1.70f + rnd.nextFloat() * 0.25f);
        }
        if (age == settleStart) {
            swaySelf(1, 5.0f);
            sound(feet(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.5f);
            // One soft bell for the formation locking in.
            sound(feet(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.32f, 1.90f);
            traumaNear(0.05f, 14);
            // ── a few motes rise from each copy as it starts to settle ──
            for (int i = 0; i < COPIES; i++) {
                Vec3 at = copyBase(i, age).add(0, shellRy() * 0.80, 0);
                mote(at, new Vec3(0, 0.03, 0).add(jitter(0.010)),
                    14 + rnd.nextInt(6), 0.042f * scale, TONE, SPLIT_WHITE,
                    -0.001f, 0.96f);
            }
        }

        // ═══ Hold: an occasional mote drifts off a random copy. ═══
        if (age >= holdStart && age % 7 == 0) {
            int i = rnd.nextInt(COPIES);
            mote(copyBase(i, age).add(0, height() * rnd.nextDouble(), 0),
                jitter(0.008), 10, 0.035f * scale, TONE, TONE_DEEP, 0.0f, 0.96f);
        }
        // Prunes a split once it is more than FLASH_LIFE ticks old. drawSplits also skips any k >
        // 1, so a split that is still listed but past its life never draws.
        splits.removeIf(s -> age - s.born() > FLASH_LIFE);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The user's own shell always draws.
        drawShell(buffer, cam, camLeft, camUp, feet(), SHELL_ALPHA * fade, t);

        // The smear — two faint shells sliding out across the facing.
        if (t <= splitEnd) {
            // splitEnd is at least 4, so this division is never by zero.
            float k = clamp01(t / splitEnd);
            float a = 0.30f * 0.52f * k * fade;
            // Skips drawing the smear while it is too faint to show, which includes the first
            // frame, when k is 0.
            if (a > 0.02f) {
                double smear = Math.max(body().getXsize(), body().getZsize()) * SMEAR_REACH * k;
                Vec3 s = side().scale(smear);
                drawShell(buffer, cam, camLeft, camUp, feet().add(s), a, t);
                drawShell(buffer, cam, camLeft, camUp, feet().subtract(s), a, t);
            }
        }

        // The copies, each once it has split off.
        for (int i = 0; i < COPIES; i++) {
            float a = copyAlpha(i, t);
            // Same visibility floor as the smear, so unborn and just-born copies cost no geometry.
            if (a <= 0.02f) continue;
            drawShell(buffer, cam, camLeft, camUp, copyBase(i, t), a, t);
        }

        drawSplits(buffer, cam, camLeft, camUp, t);
    }

    // ── the shell: six meridians + three hoops, all translucent ──

    private void drawShell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 base, float alpha, float t) {
        float rx = shellRx();
        float ry = shellRy();
        Vec3 mid = base.add(0, ry, 0);
        double spinPhase = t * 0.012;

        for (int m = 0; m < MERIDIANS; m++) {
            double lon = spinPhase + m * (Math.PI / 3.0);
            Vec3[] pts = new Vec3[MERIDIAN_POINTS];
            for (int k = 0; k < MERIDIAN_POINTS; k++) {
                // Spreads the points evenly from -LAT_LIMIT to +LAT_LIMIT. Stopping short of ±π/2
                // keeps the meridians from collapsing into single pole points.
                double lat = -LAT_LIMIT + 2.0 * LAT_LIMIT * k / (MERIDIAN_POINTS - 1);
                pts[k] = onShell(mid, rx, ry, lat, lon);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.055f * scale, 0.055f * scale,
                TONE_DEEP, TONE, alpha, alpha);
        }
        for (double lat : HOOP_LAT) {
            Vec3 prev = onShell(mid, rx, ry, lat, spinPhase);
            // Runs from 1 through HOOP_STEPS inclusive, so the last segment closes the hoop back
            // onto its start.
            for (int i = 1; i <= HOOP_STEPS; i++) {
                Vec3 next = onShell(mid, rx, ry, lat, spinPhase + i * (2.0 * Math.PI / HOOP_STEPS));
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.05f * scale, TONE, alpha * 0.85f);
                prev = next;
            }
        }
        // A faint inner core, so the shell reads as a held object rather
        // than a bare lattice.
        FxGeometry.sphereBand(buffer, cam, mid, UP, rx * 0.35f,
            -(float) (Math.PI / 2), (float) (Math.PI / 2), 4, 8,
            TONE_DEEP, TONE, alpha * 0.20f, alpha * 0.20f);
    }

    /** Point on the ellipsoid around {@code mid} at the given latitude and longitude. */
    private Vec3 onShell(Vec3 mid, float rx, float ry, double lat, double lon) {
        double w = Math.cos(lat) * rx;
        return mid.add(Math.cos(lon) * w, Math.sin(lat) * ry, Math.sin(lon) * w);
    }

    // ── splits: a crystal crack flashing at the copy that just came off ──

    private void drawSplits(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 across = side();
        for (Split s : splits) {
            // A split is drawn only during its own life, from 0 to 1 over FLASH_LIFE ticks.
            float k = (t - s.born()) / FLASH_LIFE;
            if (k < 0f || k > 1f) continue;
            float a = (1f - k) * 0.85f * fade;
            Vec3 at = s.at();
            // One taut crack through the copy — a shard up, a shard down.
            double half = size() * (0.45 + k * 0.35);
            float bulge = (float) (size() * 0.055 * (1f - k));
            FxGeometry.shard(buffer, cam, at, at.add(0, half, 0), bulge, SPLIT_WHITE, TONE, a);
            FxGeometry.shard(buffer, cam, at, at.subtract(0, half, 0), bulge, SPLIT_WHITE, TONE, a);
            // Then a few splinters fan out sideways along that crack,
            // alternating sides and growing as the flash ages.
            for (int f = 0; f < CRACK_SPLINTERS; f++) {
                // With 3 splinters the roots sit at -0.55, 0 and +0.55 of the crack's half-length.
                double u = -0.55 + 0.55 * f;
                Vec3 root = at.add(0, half * u, 0);
                // The splinters alternate sides by parity. u * 0.60 tilts each one up or down
                // along with its root.
                Vec3 out = across.scale(f % 2 == 0 ? 1.0 : -1.0)
                    .add(0, u * 0.60, 0).normalize();
                double reach = size() * (0.22 + 0.30 * k);
                FxGeometry.shard(buffer, cam, root, root.add(out.scale(reach)),
                    bulge * 0.7f, SPLIT_WHITE, TONE_DEEP, a * 0.8f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                GLINT_R, GLINT_R * 0.3f, 4, SPLIT_WHITE, SPLIT_WHITE, GLINT_A * (1f - k) * fade, t * 0.25f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) size() * (0.25f + k * 0.85f), 0.07f * scale, TONE, a * 0.8f, 20);
        }
    }
}
