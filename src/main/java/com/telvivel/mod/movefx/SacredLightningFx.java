package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Lightning called down from a seam in the sky onto the target, in white,
 * gold, amber and crimson over a dark cloud layer around the seam.
 *
 * <h3>choreography</h3>
 * <pre>
 *    0-20   the seam opens overhead and white forks reach down from it;
 *           chimes rise in pitch and volume
 *   20-26   the STOOP: one strike falls from the seam to the ground
 *      26   IMPACT: thunder, sparks and smoke, the target is knocked down
 *   32, 39  two return strokes flare down the same channel (convulsing the
 *           target), the seam closes, up to seven feathers drift down
 *   26-53   WINGS: a swept ridge on each side with feathers hanging from it,
 *           opening, held a moment, then fading
 *   26-72   TALON MARK: four furrows around the impact, cooling to embers
 * </pre>
 */
final class SacredLightningFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFFFF3C4;
    private static final int GOLD = 0xFFFFC83A;
    private static final int AMBER = 0xFFFF9A1F;
    private static final int CRIMSON = 0xFFE5342B;
    private static final int EMBER = 0xFF8E1F12;
    private static final int UMBER = 0xFF16100E;
    private static final int SCORCH = 0xFF241A14;

    /** Where the sky opens, measured up from the ground. */
    private static final double RIFT_HEIGHT = 34.0;
    private static final int OMEN_TICKS = 20;
    private static final int STOOP_TICKS = 6;
    private static final int IMPACT_TICK = OMEN_TICKS + STOOP_TICKS; // 26
    /** Ticks after impact at which each return stroke flares. */
    private static final int[] RETURNS = { 6, 13 };
    private static final float WING_OPEN = 5f;
    private static final float WING_HOLD = 13f;
    private static final float WING_LIFE = 27f;
    private static final float MARK_LIFE = 46f;
    private static final float FEATHER_LIFE = 34f;

    private static final int FEATHERS = 7;
    private static final int LIGHT_SHAFTS = 6;
    private static final int WING_FEATHERS = 9;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Feather {
        Vec3 from;
        double phase;
        double fall;
        int born;
    }

    private final List<Feather> feathers = new ArrayList<>();
    private long flashSeed;
    private int flashTick = -1;
    private float flashPower;
    private boolean struck;

    SacredLightningFx(Vec3 source, Entity target, Vec3 targetFallback,
                      float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    private Vec3 rift() {
        return ground().add(0, RIFT_HEIGHT * scale, 0);
    }

    private Vec3 across() {
        // A horizontal perpendicular to the aim. When the aim is straight up or down its
        // horizontal part is near zero, so a fixed x axis is used rather than normalizing a zero
        // vector.
        Vec3 a = new Vec3(-dir.z, 0, dir.x);
        return a.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : a.normalize();
    }

    private Vec3 along() {
        Vec3 a = new Vec3(dir.x, 0, dir.z);
        // The horizontal part of the aim, falling back to +z when the aim is vertical, which keeps
        // it a unit vector at right angles to across().
        return a.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : a.normalize();
    }

    @Override
    protected void onTick() {
        // The channel is held for IMPACT_TICK (26) ticks, covering the omen and the stoop.
        if (age == 1) {
            channelSelf(IMPACT_TICK);
            sound(targetCenter, SoundEvents.BELL_RESONATE, 0.9f, 0.7f);
        }

        if (age <= OMEN_TICKS) {
            // Clouds gather around the seam while sparks rise from the ground.
            float load = age / (float) OMEN_TICKS;
            Vec3 sky = rift();
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = (5.0 + rnd.nextDouble() * 4.5) * scale;
                Vec3 p = sky.add(Math.cos(a) * r,
                        (rnd.nextDouble() - 0.3) * 3.0 * scale,
                        Math.sin(a) * r);
                puff(p, jitter(0.03), 32 + rnd.nextInt(14), 2.6f + rnd.nextFloat() * 1.6f,
                        0.1f, UMBER, 0.34f * load);
            }
            if (age % 2 == 0) {
                Vec3 st = ground().add((rnd.nextDouble() - 0.5) * 5.6 * scale, 0.1,
                        (rnd.nextDouble() - 0.5) * 5.6 * scale);
                mote(st, new Vec3(0, 0.16 + rnd.nextDouble() * 0.1, 0).add(jitter(0.02)),
                        18, 0.06f * scale, GOLD, AMBER, -0.006f, 0.97f);
            }
            if (age % 5 == 0) {
                // Chimes growing louder and higher as the strike nears.
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f + 0.3f * load, 0.7f + 0.9f * load);
            }
            traumaNear(0.02f * load, 34.0);
            // Nothing after this applies during the omen; the return keeps the stoop and impact
            // steps out.
            return;
        }

        if (age < IMPACT_TICK) {
            if (age == OMEN_TICKS + 1) {
                sound(targetCenter, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.0f, 0.55f);
            }
            // Sparks trail the falling head of the strike.
            Vec3 head = stoopAt(age);
            for (int i = 0; i < 4; i++) {
                mote(head.add(jitter(0.6 * scale)), jitter(0.08).add(0, 0.05, 0), 10,
                        0.09f * scale, WHITE, GOLD, 0f, 0.9f);
            }
            return;
        }

        // The impact runs once, on the first tick at or after IMPACT_TICK. The return keeps the
        // feather and return-stroke logic from starting until the next tick, so ret is never 0
        // below.
        if (!struck) {
            struck = true;
            flash(1.0f);
            sound(targetCenter, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 0.7f);
            sound(targetCenter, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.6f);
            sound(targetCenter, SoundEvents.TRIDENT_THUNDER.value(), 0.9f, 0.9f);
            sound(targetCenter, SoundEvents.BELL_BLOCK, 0.9f, 0.5f);
            traumaNear(0.7f, 40.0);
            strikeTarget(1.6f, React.KNOCKDOWN);
            // Sparks and scorch smoke thrown up at the point of impact.
            burst(34, 0.4);
            for (int i = 0; i < 8; i++) {
                puff(ground().add(jitter(1.5 * scale)), new Vec3(0, 0.08, 0).add(jitter(0.03)),
                        30 + rnd.nextInt(14), 0.5f, 0.06f, SCORCH, 0.3f);
            }
            return;
        }

        // ret counts ticks since impact. Each value in RETURNS matches at most one tick, so a
        // return stroke fires once; the first is brighter (0.7) than the second (0.48).
        int ret = age - IMPACT_TICK;
        // Return strokes flare down the same channel.
        for (int r : RETURNS) {
            if (ret == r) {
                // flash records the age and a fresh seed; renderCore draws the channel only while
                // age is within two ticks of that, so each flash shows for three ticks with one
                // fixed bolt shape.
                flash(r == RETURNS[0] ? 0.7f : 0.48f);
                sound(targetCenter, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.7f, 1.0f + rnd.nextFloat() * 0.3f);
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.6f);
                traumaNear(0.24f, 30.0);
                strikeTarget(0.45f, React.CONVULSE);
                burst(12, 0.26);
            }
        }

        // Up to seven feathers start drifting down, one every other tick.
        if (ret >= 2 && ret <= 14 && ret % 2 == 0 && feathers.size() < FEATHERS) {
            Feather f = new Feather();
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = (1.2 + rnd.nextDouble() * 2.6) * scale;
            f.from = ground().add(Math.cos(a) * r, (5.0 + rnd.nextDouble() * 4.0) * scale, Math.sin(a) * r);
            f.phase = rnd.nextDouble() * Math.PI * 2;
            f.fall = (0.1 + rnd.nextDouble() * 0.05) * scale;
            // born is the spawn age; fallingFeathers skips a feather until render time reaches it
            // and after FEATHER_LIFE ticks, so old feathers stay in the list but are no longer
            // drawn.
            f.born = age;
            feathers.add(f);
        }
        if (age % 2 == 0) {
            mote(onTargetBody(), jitter(0.06), 8, 0.07f * scale, PALE, GOLD, 0f, 0.92f);
        }
        // Scorch smoke rises from the mark while it lasts.
        if (ret < MARK_LIFE && age % 4 == 0) {
            puff(ground().add((rnd.nextDouble() - 0.5) * 2.6 * scale, 0.1,
                    (rnd.nextDouble() - 0.5) * 2.6 * scale), new Vec3(0, 0.05, 0),
                    26 + rnd.nextInt(12), 0.4f, 0.05f, SCORCH, 0.24f);
        }
    }

    private void flash(float power) {
        flashSeed = rnd.nextLong();
        flashTick = age;
        flashPower = power;
    }

    private void burst(int count, double power) {
        for (int i = 0; i < count; i++) {
            Vec3 dir2 = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.7)).normalize();
            mote(ground().add(0, 0.2, 0), dir2.scale(power + rnd.nextDouble() * power)
                            .add(0, 0.14 + rnd.nextDouble() * 0.22, 0),
                    16 + rnd.nextInt(14), 0.09f * scale, rnd.nextBoolean() ? WHITE : GOLD,
                    AMBER, 0.02f, 0.95f);
        }
    }

    /** The stoop's head position, falling from the seam to the ground between the omen and impact. */
    private Vec3 stoopAt(float t) {
        // t is clamped so k stays in 0..1: before tick 20 the head sits at the seam, from tick 26
        // on it sits on the ground. For example t = 23 gives k = 0.5, squared to 0.25, so the head
        // is a quarter of the way down.
        float k = Math.max(0, Math.min(1, (t - OMEN_TICKS) / (float) STOOP_TICKS));
        // Squaring keeps the head near the seam early and makes it drop fastest just before
        // impact, so it reaches the ground exactly at IMPACT_TICK.
        k = k * k; // gather speed as it falls
        return rift().lerp(ground(), k);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        Vec3 sky = rift();
        Vec3 ground = ground();
        float sinceStrike = t - IMPACT_TICK;
        seam(buffer, cam, cl, cu, sky, t, sinceStrike);

        if (t <= OMEN_TICKS && !dying) {
            leaders(buffer, cam, cl, cu, sky, ground, t);
        }

        if (t > OMEN_TICKS && t < IMPACT_TICK && !dying) {
            stoop(buffer, cam, cl, cu, sky, t);
        }

        // Drawn only when age is within two ticks of the last flash. flashTick starts at -1, so
        // before any flash the check against it fails.
        if (struck && flashTick >= 0 && age - flashTick <= 2 && !dying) {
            channel(buffer, cam, cl, cu, sky, ground);
        }

        if (struck) {
            groundBloom(buffer, cam, cl, cu, ground, sinceStrike);
            wings(buffer, cam, cl, cu, ground, sinceStrike);
            talonMark(buffer, cam, ground, sinceStrike);
            fallingFeathers(buffer, cam, cl, cu, t);
        }
    }

    /** The seam in the sky: a gold-to-white lens that opens during the omen and closes after impact. */
    private void seam(VertexConsumer buffer, Vec3 cam, Vector3f cl, Vector3f cu,
                      Vec3 sky, float t, float sinceStrike) {
        // open grows to 1 by tick 20, then after impact shrinks linearly to 0 over 18 ticks; below
        // 0.02 nothing is drawn.
        float open = Math.min(1f, t / (float) OMEN_TICKS);
        if (sinceStrike > 0) {
            open *= Math.max(0f, 1f - sinceStrike / 18f); // the seam closes
        }
        if (open <= 0.02f) {
            return;
        }
        Vec3 across = across();
        Vec3 along = along();
        int n = 9;
        Vec3[] spine = new Vec3[n];
        Vec3[] side = new Vec3[n];
        Vec3[] fold = new Vec3[n];
        float[] half = new float[n];
        float[] thick = new float[n];
        int[] inner = new int[n];
        float[] alpha = new float[n];
        // span is half the seam's length, so at full opening and scale 1 the seam runs 14 blocks
        // across the aim.
        double span = 7.0 * scale * open;
        for (int i = 0; i < n; i++) {
            double u = i / (double) (n - 1);
            float swell = (float) Math.sin(u * Math.PI);
            spine[i] = sky.add(across.scale((u - 0.5) * 2 * span));
            // One sheet widens along the aim, the other upward.
            side[i] = along;
            fold[i] = UP;
            half[i] = 1.25f * scale * open * swell + 0.03f;
            thick[i] = 0.7f * scale * open * swell + 0.03f;
            inner[i] = FxGeometry.lerpColor(GOLD, WHITE, swell);
            alpha[i] = 0.85f * swell * fade;
        }
        FxGeometry.sheet(buffer, cam, spine, side, half, inner, alpha);
        FxGeometry.sheet(buffer, cam, spine, fold, thick, inner, alpha);
        FxGeometry.ribbon(buffer, cam, cl, cu, spine, 0.1f * scale, 0.1f * scale, WHITE, WHITE,
                0.9f * open * fade, 0.9f * open * fade);
        // Pale shafts of light falling through the open seam.
        for (int i = 0; i < LIGHT_SHAFTS; i++) {
            // u spreads the six shafts evenly from -5/12 to 5/12 across the seam, with alternate
            // shafts drifting forward and back along the aim.
            double u = (i + 0.5) / 6.0 - 0.5;
            Vec3 sp = sky.add(across.scale(u * 1.4 * span));
            Vec3 drift = across.scale(u * 7.0 * scale)
                    .add(along.scale(((i & 1) == 0 ? 1.6 : -1.6) * scale));
            Vec3 sp2 = sp.add(0, -(9.0 + 6.0 * open) * scale, 0).add(drift);
            FxGeometry.cylinder(buffer, cam, sp, sp2, 0.14f * scale, 1.15f * scale, 6,
                    PALE, GOLD, 0.2f * open * fade, 0f);
        }
    }

    /** Forked leaders reaching down from the seam toward the target. */
    private void leaders(VertexConsumer buffer, Vec3 cam, Vector3f cl, Vector3f cu,
                         Vec3 sky, Vec3 ground, float t) {
        float grow = t / (float) OMEN_TICKS;
        // The leader pattern is seeded from t / 3, so the forks keep one shape for three ticks and
        // then jump to a new one instead of flickering each frame.
        long step = (long) (t / 3f);
        Random st = new Random(31L * step + 977L);
        Vec3 across = across();
        for (int b = 0; b < 3; b++) {
            // Reach is capped at 0.72 of the drop, so leaders never touch the ground before the
            // stoop.
            double reach = Math.min(0.72, grow * (0.45 + st.nextDouble() * 0.4));
            Vec3 start = sky.add(across.scale((st.nextDouble() - 0.5) * 6.0 * scale * grow));
            Vec3 end = start.add(ground.subtract(sky).scale(reach))
                    .add((st.nextDouble() - 0.5) * 5.0 * scale, 0,
                            (st.nextDouble() - 0.5) * 5.0 * scale);
            // The gold and white bolts share this seed so the thin white core follows the same
            // path inside the gold one.
            long seed = step * 131L + b * 17L;
            FxGeometry.bolt(buffer, cam, cl, cu, start, end, seed, 0.16f * scale, GOLD,
                    0.3f * grow * fade, 9, 1.6 * scale, 2.0);
            FxGeometry.bolt(buffer, cam, cl, cu, start, end, seed, 0.06f * scale, WHITE,
                    0.75f * grow * fade, 9, 1.6 * scale, 2.0);
            FxGeometry.puff(buffer, cam, cl, cu, end.x, end.y, end.z, 0.38f * scale,
                    WHITE, GOLD, 0.45f * grow * fade, 10);
        }
    }

    /** The stoop: a glowing trail and a layered bolt from the seam to the falling head. */
    private void stoop(VertexConsumer buffer, Vec3 cam, Vector3f cl, Vector3f cu,
                       Vec3 sky, float t) {
        Vec3 head = stoopAt(t);
        Vec3 across = across();
        // The seed changes every two ticks, giving the strike a new zigzag at that rate; the three
        // layers below share it so they stay stacked.
        long seed = 5501L + (long) (t / 2f) * 61L;
        // Glow streaming behind the fall.
        FxGeometry.cylinder(buffer, cam, sky, head, 0.9f * scale, 0.5f * scale, 8,
                AMBER, GOLD, 0.06f * fade, 0.2f * fade);
        // The strike itself: amber shell, pale body, white core.
        FxGeometry.bolt(buffer, cam, cl, cu, sky, head, seed, 0.4f * scale, AMBER, 0.34f * fade, 12);
        FxGeometry.bolt(buffer, cam, cl, cu, sky, head, seed, 0.18f * scale, PALE, 0.75f * fade, 12);
        FxGeometry.bolt(buffer, cam, cl, cu, sky, head, seed, 0.07f * scale, WHITE, 1.0f * fade, 12);
        // A luminous plate at the head, facing down.
        Vec3 toward = new Vec3(0, -1, 0);
        FxGeometry.plate(buffer, cam, head, toward, across, 0.62f * scale, 2.4f * scale, 0.9f * scale,
                6, GOLD, WHITE, 0.95f * fade);
        // Swept sheets rising to either side of the head, with spikes along them.
        for (int side = -1; side <= 1; side += 2) {
            Vec3[] arc = new Vec3[6];
            Vec3[] sidev = new Vec3[6];
            float[] hw = new float[6];
            int[] co = new int[6];
            float[] al = new float[6];
            for (int i = 0; i < 6; i++) {
                double u = i / 5.0;
                arc[i] = head.add(across.scale(side * 3.4 * scale * u))
                        .add(0, (0.5 + 3.0 * u * u) * scale, 0);
                sidev[i] = UP;
                hw[i] = (float) ((0.62 - 0.5 * u) * scale);
                co[i] = FxGeometry.lerpColor(WHITE, u < 0.6 ? GOLD : CRIMSON, (float) u);
                al[i] = (float) (0.9 - 0.55 * u) * fade;
            }
            FxGeometry.sheet(buffer, cam, arc, sidev, hw, co, al);
            for (int i = 1; i < 6; i++) {
                Vec3 tip = arc[i].add(across.scale(side * 0.35 * scale))
                        .add(0, (1.5 - 0.12 * i) * scale, 0);
                FxGeometry.spike(buffer, cam, cl, cu, arc[i], tip, 0.2f * scale,
                        GOLD, CRIMSON, 0.7f * fade);
            }
        }
        FxGeometry.puff(buffer, cam, cl, cu, head.x, head.y, head.z, 1.5f * scale,
                WHITE, GOLD, 0.55f * fade, 12);
    }

    /** The channel from seam to ground while a flash is hot, with side branches. */
    private void channel(VertexConsumer buffer, Vec3 cam, Vector3f cl, Vector3f cu,
                         Vec3 sky, Vec3 ground) {
        float p = flashPower;
        // Outer glow and bright core of the channel, wider at the top.
        FxGeometry.cylinder(buffer, cam, sky, ground, 1.6f * scale * p, 0.55f * scale * p, 10,
                AMBER, GOLD, 0.07f * fade, 0.2f * fade);
        FxGeometry.cylinder(buffer, cam, sky, ground, 0.34f * scale * p, 0.14f * scale * p, 8,
                PALE, WHITE, 0.55f * fade, 0.95f * fade);
        for (int i = 0; i < 3; i++) {
            // Three bolts with spaced seeds make three tangled paths; each path is drawn in
            // crimson, gold and white at shrinking widths so the white sits innermost.
            long seed = flashSeed + i * 1877L;
            FxGeometry.bolt(buffer, cam, cl, cu, sky, ground, seed, 0.7f * scale * p,
                    CRIMSON, 0.14f * fade, 11, 2.4 * scale, 2.0);
            FxGeometry.bolt(buffer, cam, cl, cu, sky, ground, seed, 0.34f * scale * p,
                    GOLD, 0.46f * fade, 11, 2.4 * scale, 2.0);
            FxGeometry.bolt(buffer, cam, cl, cu, sky, ground, seed, 0.12f * scale * p,
                    WHITE, 0.95f * fade, 11, 2.4 * scale, 2.0);
        }
        // Side branches forking off the channel.
        Random jr = new Random(flashSeed + 909L);
        for (int i = 0; i < 4; i++) {
            // Branches start between 25% and 80% of the way down, never at the seam or right at
            // the ground.
            float u = 0.25f + jr.nextFloat() * 0.55f;
            Vec3 at = sky.lerp(ground, u);
            Vec3 tip = at.add(aroundAim(jr.nextDouble() * Math.PI * 2)
                    .scale(4.0 * scale)).add(0, -3.0 * scale, 0);
            FxGeometry.cylinder(buffer, cam, at, tip, 0.22f * scale, 0.02f * scale, 6,
                    GOLD, CRIMSON, 0.16f * p * fade, 0.05f * p * fade);
            FxGeometry.bolt(buffer, cam, cl, cu, at, tip, flashSeed + 909L + i, 0.11f * scale,
                    PALE, 0.6f * p * fade, 7);
        }
    }

    /** The strike remembered in the ground: a glowing column, a widening ring and a puff, fading out. */
    private void groundBloom(VertexConsumer buffer, Vec3 cam, Vector3f cl, Vector3f cu,
                             Vec3 ground, float sinceStrike) {
        // The bloom fades over 20 ticks, but each fresh flash lifts it to at least 55% of that
        // flash's power for four ticks, so return strokes light the ground again.
        float after = Math.max(0f, 1f - sinceStrike / 20f);
        if (age - flashTick <= 3) {
            after = Math.max(after, 0.55f * flashPower);
        }
        if (after <= 0.03f) {
            return;
        }
        FxGeometry.cylinder(buffer, cam, ground.add(0, 0.05, 0), ground.add(0, 9.0 * scale * after, 0),
                1.3f * scale * after, 0.18f * scale * after, 12, WHITE, GOLD,
                0.48f * after * fade, 0f);
        FxGeometry.disc(buffer, cam, ground.add(0, 0.06, 0), UP,
                (2.0f + 2.6f * (1f - after)) * scale, 18, WHITE, AMBER, 0.4f * after * fade, 0f);
        FxGeometry.puff(buffer, cam, cl, cu, ground.x, ground.y + 0.7, ground.z,
                2.8f * scale * after, WHITE, GOLD, 0.55f * after * fade, 14);
    }

    /**
     * The wings, spreading from the point of impact: a swept ridge on each
     * side with feathers hanging from it and an arc running along it.
     */
    private void wings(VertexConsumer buffer, Vec3 cam, Vector3f cl, Vector3f cu,
                       Vec3 ground, float t) {
        if (t < 0f || t >= WING_LIFE) {
            return;
        }
        float open = Math.min(1f, t / WING_OPEN);
        // An ease-out curve: the wings open quickly and slow down as open nears 1.
        open = 1f - (1f - open) * (1f - open);
        // Full strength up to tick 13 after impact, then linear fade to zero at tick 27; at t = 20
        // life is 0.5.
        float life = t < WING_HOLD ? 1f : 1f - (t - WING_HOLD) / (WING_LIFE - WING_HOLD);
        life *= fade;
        Vec3 across = across();
        Vec3 along = along();
        long seed = 8803L + (long) (t / 2f) * 43L;

        for (int side = -1; side <= 1; side += 2) {
            // The ridge: rising outward and sweeping back.
            int n = 9;
            Vec3[] ridge = new Vec3[n];
            for (int i = 0; i < n; i++) {
                double u = i / (double) (n - 1);
                double out = 7.5 * scale * u * (0.35 + 0.65 * open);
                double up = 4.2 * scale * Math.sin(u * Math.PI * 0.55) * (0.5 + 0.5 * open);
                double fwd = -1.2 * scale * u * u;
                ridge[i] = ground.add(across.scale(side * out))
                        .add(0, 0.5 * scale + up, 0).add(along.scale(fwd));
            }
            FxGeometry.ribbon(buffer, cam, cl, cu, ridge, 0.5f * scale, 0.12f * scale,
                    WHITE, GOLD, 0.95f * life, 0.55f * life);
            // Feathers hanging from the ridge, kept above the ground: a gold
            // outer spike with a shorter white one inside.
            for (int i = 1; i < n; i++) {
                double u = i / (double) (n - 1);
                Vec3 dropDir = across.scale(side * (0.25 + 0.6 * u)).add(0, -1.0 + 0.5 * u, 0).normalize();
                double len = (2.9 - 1.5 * Math.abs(u - 0.55)) * scale * open;
                if (dropDir.y < 0) {
                    // Shortens a feather so its tip stops 0.1 above the ground. For example a
                    // ridge point 2.1 up with dropDir.y = -0.5 allows at most 4 blocks.
                    len = Math.min(len, (ridge[i].y - ground.y - 0.1) / -dropDir.y);
                }
                Vec3 tip = ridge[i].add(dropDir.scale(len));
                FxGeometry.spike(buffer, cam, cl, cu, ridge[i], tip, 0.34f * scale,
                        GOLD, CRIMSON, 0.62f * life);
                FxGeometry.spike(buffer, cam, cl, cu, ridge[i], ridge[i].add(dropDir.scale(len * 0.72)),
                        0.13f * scale, WHITE, PALE, 0.9f * life);
            }
            // An arc running along the ridge.
            FxGeometry.bolt(buffer, cam, cl, cu, ridge[0], ridge[n - 1], seed + side, 0.09f * scale,
                    WHITE, 0.7f * life, 9, 0.9 * scale, 2.0);
        }
    }

    /** The talon mark: four furrows scorched around the impact, cooling from gold to ember. */
    private void talonMark(VertexConsumer buffer, Vec3 cam, Vec3 ground, float t) {
        if (t < 0f || t >= MARK_LIFE) {
            return;
        }
        float life = 1f - t / MARK_LIFE;
        // A flash within the last three ticks brightens the mark again, capped at 1.
        if (age - flashTick <= 3) {
            life = Math.min(1f, life + 0.35f * flashPower);
        }
        Vec3 talon = along();
        Vec3 across = across();
        // Heading each furrow drags along, and how far it reaches.
        double[] head = { -0.5, 0.0, 0.5, Math.PI }; // two side curves, one dead centre, one hook back
        double[] reach = { 3.6, 4.3, 3.6, 2.3 };
        double[] hook = { -1.0, 0.0, 1.0, 0.0 };
        // Above 0.6 life the furrow heads run from gold to white; below that they cool from gold
        // to ember.
        int hot = life > 0.6f
                ? FxGeometry.lerpColor(GOLD, WHITE, (life - 0.6f) / 0.4f)
                : FxGeometry.lerpColor(EMBER, GOLD, life / 0.6f);
        int cool = FxGeometry.lerpColor(EMBER, AMBER, life);
        for (int g = 0; g < head.length; g++) {
            double a = head[g];
            Vec3 dir2 = talon.scale(Math.cos(a)).add(across.scale(Math.sin(a)));
            Vec3 side = new Vec3(-dir2.z, 0, dir2.x);
            int n = 6;
            Vec3[] spine = new Vec3[n];
            Vec3[] sideV = new Vec3[n];
            float[] w = new float[n];
            int[] co = new int[n];
            float[] al = new float[n];
            for (int i = 0; i < n; i++) {
                double u = i / (double) (n - 1);
                spine[i] = ground.add(dir2.scale((0.5 + (reach[g] - 0.5) * u) * scale))
                        .add(side.scale(0.45 * scale * u * u * hook[g])).add(0, 0.07, 0);
                sideV[i] = side;
                w[i] = (float) ((0.36 - 0.33 * u) * scale);
                co[i] = FxGeometry.lerpColor(hot, cool, (float) u);
                al[i] = 0.9f * life * fade;
            }
            FxGeometry.sheet(buffer, cam, spine, sideV, w, co, al);
        }
    }

    private void fallingFeathers(VertexConsumer buffer, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        Vec3 across = across();
        for (Feather f : feathers) {
            float age2 = t - f.born;
            if (age2 < 0 || age2 >= FEATHER_LIFE) {
                continue;
            }
            float a = (1f - age2 / FEATHER_LIFE) * 0.85f * fade;
            double swayA = Math.sin(f.phase + age2 * 0.25);
            // The feather drops f.fall per tick and sways across the aim; with fall 0.12 it has
            // dropped about 4 blocks by its last tick at 34.
            Vec3 at = f.from.add(0, -f.fall * age2, 0).add(across.scale(swayA * 0.55 * scale));
            // The feather tilts from side to side as it sways down.
            Vec3 lie = new Vec3(across.x * swayA * 0.6, 1.0, across.z * swayA * 0.6).normalize();
            Vec3 tip = at.add(lie.scale(0.95 * scale));
            Vec3 tail = at.add(lie.scale(-0.45 * scale));
            FxGeometry.spike(buffer, cam, cl, cu, at, tip, 0.17f * scale, GOLD, WHITE, a);
            FxGeometry.spike(buffer, cam, cl, cu, at, tail, 0.17f * scale, GOLD, AMBER, a);
            FxGeometry.segment(buffer, cam, cl, cu, tail, tip, 0.035f * scale, WHITE, a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        // A dark cloud band around the seam, thickening through the omen and
        // thinning out after impact.
        float energy = t <= IMPACT_TICK
                ? Math.min(1f, t / (float) OMEN_TICKS)
                : Math.max(0f, 1f - (t - IMPACT_TICK) / 40f);
        if (energy <= 0.02f) {
            return;
        }
        FxGeometry.sphereBand(fog, cam, rift(), UP, 8.0f * scale * energy, -1.35f, 0.15f, 3, 12,
                UMBER, UMBER, 0.3f * energy * fade, 0.14f * energy * fade);
    }
}
