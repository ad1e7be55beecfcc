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
 * Sandsear storm: a burning sand wall sweeps from the caster onto the target, grinds it with
 * scorching grit, then a blast lance strikes the target and leaves a cooling char patch.
 */
final class SandsearStormFx extends AbstractMoveFx {

    private static final int TAN        = 0xFFD9A85C; // sandstone glow
    private static final int DARK_TAN   = 0xFF8A6430; // churn
    private static final int GRIT_DARK  = 0xFF4A3618; // dark grit
    private static final int EMBER      = 0xFFFF7A22; // deep flame
    private static final int FURNACE    = 0xFFFFC65A; // struck heat
    private static final int WHITE_HOT  = 0xFFFFF0C0; // pale-gold flash
    private static final int SCORCH    = 0xFF16120F; // black crust
    private static final int COOLING   = 0xFF7A2A0C; // ash cooling

    // ---- placement + beats (base values at the nominal duration) ----
    private static final int NOMINAL_DURATION = 60;
    private static final int ARRIVE_N    = 20;   // wall reaches the mark
    private static final int SCOUR_END_N = 40;   // scour / bite window end
    private static final int BLAST_N     = 40;   // blast lance begins
    private static final int BLAST_HIT_N = 44;   // blast lands
    private static final int BLAST_END_N = 50;   // blast fades

    private static final int SCOUR_BITE_N = 9;   // spacing of scour hits on the target
    private static final int FRONT_PANELS  = 12;  // front-wall panels
    private static final int BOIL_RANKS    = 3;   // boil rows stacked up the wall
    private static final int BOILS_PER_RANK= 8;   // boils in one row
    private static final int BOIL_RINGS    = 2;
    private static final int BOIL_SIDES    = 9;
    private static final int HEADS         = 7;   // dome heads across the front
    private static final int HEAD_RINGS    = 2;
    private static final int HEAD_SIDES    = 10;
    private static final int BORES         = 7;  // glowing pillars inside the wall
    private static final int BORE_SIDES    = 7;
    private static final int LICKS         = 6;  // flame licks along the crest
    private static final int STREAMS       = 7;  // flame-stream rivers
    private static final int STREAM_POINTS = 7;
    private static final int MAX_GRIT     = 70;
    private static final int GRIT_PER_TICK= 5;   // grains emitted per scour tick
    private static final int GRIT_LIFE    = 26;   // grain lifetime, ticks
    private static final int BLAST_GRIT   = 30;
    private static final int CHAR_RIBS    = 14;

    private static final double CREEP      = 0.10;   // frontOffset rate between arrival and blast end
    private static final double PASS_SPEED = 0.90;   // frontOffset rate after the blast
    private static final double FLOOR_CLEAR = 0.05;  // minimum height above the ground

    /** A single grain swept along the wall or flung by the blast. */
    private static final class Grain {
        Vec3 pos, prev, vel;
        int born; float len; float width; int shade;
    }
    private final List<Grain> grit = new ArrayList<>();

    private final double[] streamAcross = new double[STREAMS];  // flow line across the front
    private final double[] streamHeight = new double[STREAMS];  // flow line height up the wall
    private final double[] streamPhase  = new double[STREAMS];
    private final double[] streamSpeed  = new double[STREAMS];  // flow rate
    private final double[] streamLen    = new double[STREAMS];  // rendered river length
    private final double[] headSize     = new double[HEADS];
    private final double[] headPhase    = new double[HEADS];

    // ---- world frame (source -> mark) ----
    private final Vec3 mark;     // locked sample point at/under the mob
    private final Vec3 axis;     // horizontal source->mark direction
    private final Vec3 side;     // horizontal perpendicular
    private final double groundY = targetBox.minY;
    private final double bodyW = Math.max(1.0, targetBox.getSize());        // target footprint
    private final double bodyH = Math.max(1.0, targetBox.getYsize());       // target height
    private final double halfWidth;    // wall half-width
    private final double bowDepth;     // forward bow of the leading face
    private final double wallHeight;   // wall top over the ground
    private final double runIn;        // distance travelled before arrival
    private final double depth;        // wall thickness (front face to rear wall)

    // ---- scaled beats ----
    private final int arrive, scourEnd, blastTick, blastHit, blastEnd, scourBite, gritLife;

    // ---- state ----
    private float blastPower;    // lance intensity (decays)
    private float charSpread;    // 0..1 char growth
    private boolean blasted;

    SandsearStormFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        Vec3 foot = new Vec3(source.x, groundY, source.z);
        Vec3 targetFoot = new Vec3(targetCenter.x, groundY, targetCenter.z);
        Vec3 away = targetFoot.subtract(foot);
        Vec3 horiz = new Vec3(away.x, 0.0, away.z);
        // When the source stands directly above or below the target, the horizontal offset has no
        // direction, so the x axis is used instead of normalizing a zero vector.
        axis = horiz.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : horiz.normalize();
        // Rotates axis a quarter turn in the horizontal plane, giving a unit lateral direction
        // with no vertical part.
        side = new Vec3(-axis.z, 0.0, axis.x);
        mark = targetFoot;

        // The wall is at least 8 blocks half-wide and 4 tall, however small the target. For
        // example, a 0.6-wide target uses bodyW 1.0, giving 2.9, so the floor of 8 applies.
        halfWidth = Math.max(8.0, bodyW * 2.9);
        bowDepth = halfWidth * 0.26;
        wallHeight = Math.max(4.0, bodyH * 2.2);
        // Run-in grows with the source-to-target distance, with a minimum of 11. For example, a
        // horizontal distance of 10 gives 10 * 0.8 + 4 = 12, and depth is then 12 * 0.55 = 6.6.
        runIn = Math.max(11.0, horiz.length() * 0.8 + 4.0);
        depth = Math.max(5.0, runIn * 0.55);

        arrive = beat(ARRIVE_N);
        // Each beat is clamped against the one before it, so the order arrive < scourEnd <=
        // blastTick < blastHit < blastEnd holds even when rounding at short durations would merge
        // beats. The scour gets at least 4 ticks and each blast stage at least 2.
        scourEnd = Math.max(arrive + 4, beat(SCOUR_END_N));
        blastTick = Math.max(scourEnd, beat(BLAST_N));
        blastHit = Math.max(blastTick + 2, beat(BLAST_HIT_N));
        blastEnd = Math.max(blastHit + 2, beat(BLAST_END_N));
        scourBite = Math.max(4, beat(SCOUR_BITE_N));
        gritLife = Math.max(3, beat(GRIT_LIFE));

        for (int i = 0; i < STREAMS; i++) {
            streamAcross[i] = (rnd.nextDouble() * 2 - 1) * halfWidth * 0.85;
            streamHeight[i] = 0.25 + rnd.nextDouble() * Math.max(1.0, bodyH * 0.9);
            streamPhase[i] = rnd.nextDouble();
            streamSpeed[i] = 1.1 + rnd.nextDouble() * 0.9;
            streamLen[i] = 3.5 + rnd.nextDouble() * 4.5;
        }
        for (int i = 0; i < HEADS; i++) {
            headSize[i] = 0.75 + rnd.nextDouble() * 0.55;
            headPhase[i] = rnd.nextDouble() * Math.PI * 2;
        }
    }

    private int beat(int nominalTicksAt60) {
        // Converts a tick count written for a 60-tick run into this run's duration, never below 1.
        // For example, with a 30-tick duration ARRIVE_N 20 becomes 10 and BLAST_HIT_N 44 becomes
        // 22. The floor of 1 keeps arrive positive, so the divisions by arrive in frontOffset and
        // onTick are safe.
        return Math.max(1, Math.round(nominalTicksAt60 * duration / (float) NOMINAL_DURATION));
    }

    // ---- motion model -----------------------------------------------------

    /** Forward offset (local axis) of the wall plane at tick t; 0 = the mark. */
    private double frontOffset(float t) {
        // Before arrival the wall eases from -runIn to 0 (the mark) with a smoothstep, so it
        // starts and stops gently. After arrival it creeps forward slowly until blastEnd, then
        // passes on at PASS_SPEED. Each branch starts where the previous one ends, so the position
        // never jumps.
        if (t <= arrive) {
            // Negative t is clamped to 0, so the wall stays at -runIn before the effect begins.
            double k = Math.max(0.0, t) / arrive;
            double ease = k * k * (3.0 - 2.0 * k);   // smoothstep
            return -runIn * (1.0 - ease);
        }
        if (t <= blastEnd) return (t - arrive) * CREEP;
        return (blastEnd - arrive) * CREEP + (t - blastEnd) * PASS_SPEED;
    }

    /** World point on the (bowed) wall face at lateral u in [-1,1], forward offset fwd. */
    private Vec3 frontPoint(double u, double fwd) {
        // The bow is a parabola in u: the centre (u = 0) leads by bowDepth and the ends (u = ±1)
        // sit on the plain offset.
        double bow = (1.0 - u * u) * bowDepth;
        return mark.add(axis.scale(fwd + bow)).add(side.scale(u * halfWidth));
    }

    /** A point clamped above the ground plane. */
    private Vec3 above(Vec3 p) {
        // Points are only raised, never lowered. Anything at or above groundY + FLOOR_CLEAR passes
        // through unchanged.
        return p.y >= groundY + FLOOR_CLEAR ? p : new Vec3(p.x, groundY + FLOOR_CLEAR, p.z);
    }

    private float wallAlpha(float t) {
        float in = Math.min(1f, Math.max(0f, t) / 4f);
        // The fade-out after blastEnd spans the rest of the duration, but at least 4 ticks. This
        // avoids a near-zero divisor when blastEnd sits at the end of the run.
        float out = t <= blastEnd ? 1f : Math.max(0f, 1f - (t - blastEnd) / Math.max(4f, duration - blastEnd));
        return in * out * fade;
    }

    private float furnace(float t) {
        float in = Math.min(1f, Math.max(0f, t) / 5f);
        float out = t <= blastEnd ? 1f : Math.max(0f, 1f - (t - blastEnd) / Math.max(6f, duration - blastEnd));
        return in * out;
    }

    private float charGrown(float t) {
        if (t <= arrive) return 0f;
        // Char grows from 0 at arrival to 1 at blastHit. The span is at least 8 ticks, so a short
        // scour still grows the char gradually.
        return Math.min(1f, (t - arrive) / Math.max(8f, blastHit - arrive));
    }

    private float charHeat(float t) {
        if (t <= blastHit) return 1f;
        // Char stays fully hot until the blast lands, then cools linearly over the remaining
        // ticks, with a span of at least 8.
        return Math.max(0f, 1f - (t - blastHit) / Math.max(8f, duration - blastHit));
    }

    // ---- grain sim --------------------------------------------------------

    /** Emit grit inside the wall, driven forward along the axis (the scour). */
    private void scour(int count, double speed) {
        for (int i = 0; i < count; i++) {
            // At the MAX_GRIT cap the oldest grain is dropped, so a new emission always lands and
            // the list never exceeds 70.
            if (grit.size() >= MAX_GRIT) grit.remove(0);
            double u = (rnd.nextDouble() * 2 - 1) * halfWidth * 0.85;
            double h = 0.2 + rnd.nextDouble() * Math.max(1.2, bodyH * 1.1);
            // Grains spawn somewhere in the front 70% of the wall's depth behind the current face,
            // so they appear inside the moving wall.
            Vec3 pos = mark.add(axis.scale(frontOffset(age) - rnd.nextDouble() * depth * 0.7))
                    .add(side.scale(u)).add(0.0, h, 0.0);
            Grain g = new Grain();
            g.pos = pos;
            g.prev = pos;
            g.vel = axis.scale(speed + rnd.nextDouble() * 0.4)
                    .add(side.scale((rnd.nextDouble() - 0.5) * 0.1))
                    .add(0.0, -0.02 - rnd.nextDouble() * 0.03, 0.0);
            g.born = age;
            g.len = 0.22f + rnd.nextFloat() * 0.26f;
            g.width = 0.04f + rnd.nextFloat() * 0.03f;
            g.shade = FxGeometry.lerpColor(EMBER, FURNACE, rnd.nextFloat());
            grit.add(g);
        }
    }

    /** Blast grit fired from the muzzle toward the impact point. */
    private void blastSand(int count, double speed) {
        Vec3 muzzle = blastMuzzle();
        Vec3 aim = above(impactPoint).subtract(muzzle);
        // If the muzzle and impact point coincide, grains fly along the wall axis instead of
        // normalizing a zero vector.
        Vec3 base = aim.lengthSqr() < 1.0e-6 ? axis : aim.normalize();
        for (int i = 0; i < count; i++) {
            if (grit.size() >= MAX_GRIT) grit.remove(0);
            Vec3 pos = muzzle.add(jitter(halfWidth * 0.12));
            Grain g = new Grain();
            g.pos = pos;
            g.prev = pos;
            g.vel = base.scale(speed + rnd.nextDouble() * 0.5).add(jitter(0.06));
            g.born = age;
            g.len = 0.26f + rnd.nextFloat() * 0.30f;
            g.width = 0.045f + rnd.nextFloat() * 0.035f;
            g.shade = FxGeometry.lerpColor(EMBER, WHITE_HOT, rnd.nextFloat());
            grit.add(g);
        }
    }

    private void advanceGrit() {
        Iterator<Grain> it = grit.iterator();
        while (it.hasNext()) {
            Grain g = it.next();
            // The position from before this step is kept in prev, so drawGrit can interpolate
            // between ticks.
            g.prev = g.pos;
            // Gravity is added first, then 1% drag is applied to the whole velocity.
            g.vel = g.vel.add(0.0, -0.010, 0.0).scale(0.99);
            Vec3 next = g.pos.add(g.vel);
            // Grains that would sink below the floor are pinned just above it. They keep 88% of
            // their horizontal speed and bounce up at 30% of their vertical speed.
            if (next.y < groundY + 0.07) {
                next = new Vec3(next.x, groundY + 0.07, next.z);
                g.vel = new Vec3(g.vel.x * 0.88, Math.abs(g.vel.y) * 0.3, g.vel.z * 0.88);
            }
            g.pos = next;
            // Grains expire once gritLife ticks have passed since birth. Their last move still
            // happens on the tick they are removed.
            if (age - g.born >= gritLife) it.remove();
        }
    }

    // ---- ticks ------------------------------------------------------------

    @Override
    protected void onTick() {
        // The lance decays by 16% per tick before any new value is set below. So the 0.6 and 1.0
        // assignments take effect undiminished on their own tick. From 1.0, drawBlast's 0.04
        // cutoff is reached after about 19 ticks.
        blastPower *= 0.84f;
        charSpread = charGrown(age);

        if (age == 1) {
            channelSelf(blastEnd);
            Vec3 ground = new Vec3(source.x, groundY, source.z);
            sound(ground, SoundEvents.SAND_BREAK, 1.0f, 0.6f);
            sound(ground, SoundEvents.BREEZE_INHALE, 0.9f, 0.6f);
            sound(ground, SoundEvents.BLAZE_SHOOT, 0.7f, 0.55f);
            traumaNear(0.09f, 32.0);
        }

        // Approach — the wall rolls in toward the mark, growing louder.
        if (age <= arrive) {
            // k ramps from 0 to 1 over the approach, scaling loudness, puff alpha and shake with
            // how close the wall is.
            float k = (float) age / arrive;
            gatherSelf(0.35f + 0.35f * k);
            if (age % 3 == 0) {
                Vec3 onFront = frontPoint((rnd.nextDouble() * 2 - 1) * 0.7, frontOffset(age))
                        .add(0.0, wallHeight * 0.6, 0.0);
                sound(onFront, SoundEvents.SAND_FALL, 0.5f * k + 0.2f, 0.55f + rnd.nextFloat() * 0.3f);
                sound(onFront, SoundEvents.LAVA_POP, 0.35f * k, 0.6f + rnd.nextFloat() * 0.4f);
            }
            for (int i = 0; i < 2; i++) {
                double u = rnd.nextDouble() * 2 - 1;
                puff(frontPoint(u, frontOffset(age) - rnd.nextDouble() * depth * 0.6)
                                .add(0.0, wallHeight * (0.5 + rnd.nextDouble() * 0.6), 0.0),
                        axis.scale(0.11).add(0.0, 0.03, 0.0),
                        26 + rnd.nextInt(12), 0.65f, 0.07f, DARK_TAN, 0.3f * k);
            }
            traumaNear(0.05f * k, 30.0);
        }

        // Arrival — the wall meets the mark.
        if (age == arrive) {
            Vec3 onMark = mark;
            sound(onMark, SoundEvents.BREEZE_SHOOT, 1.0f, 0.6f);
            sound(onMark, SoundEvents.SAND_BREAK, 0.9f, 0.55f);
            sound(onMark, SoundEvents.BLAZE_SHOOT, 0.8f, 0.6f);
            traumaNear(0.2f, 34.0);
        }

        // The scour — grit grinds the target with periodic bites and scorch puffs.
        if (age > arrive && age <= scourEnd) {
            braceSelf(0.5f);
            pressTarget(0.8f);
            scour(GRIT_PER_TICK, 0.55);
            traumaNear(0.06f, 30.0);
            if (age % 3 == 0) sound(ground().add(jitter(2.0)), SoundEvents.LAVA_POP, 0.45f, 0.6f + rnd.nextFloat() * 0.5f);
            if (age % 4 == 0) sound(frontPoint((rnd.nextDouble() * 2 - 1) * 0.8, frontOffset(age)), SoundEvents.SAND_FALL, 0.5f, 0.6f + rnd.nextFloat() * 0.35f);
            if (age % 6 == 0) sound(ground(), SoundEvents.FIRE_EXTINGUISH, 0.4f, 0.55f + rnd.nextFloat() * 0.3f);
            // Bites are counted from arrival, so the first bite comes scourBite ticks after the
            // wall reaches the mark, not on arrival itself.
            if ((age - arrive) % scourBite == 0) {
                strikeTarget(0.45f, React.SNAP);
                sound(targetCenter, SoundEvents.FIRECHARGE_USE, 0.6f, 1.2f + rnd.nextFloat() * 0.3f);
                sound(targetCenter, SoundEvents.GRAVEL_BREAK, 0.5f, 0.75f);
                traumaNear(0.12f, 26.0);
            }
            if (age % 2 == 0) {
                puff(ground().add(jitter(bodyW * (0.8 + charSpread))).add(0.0, 0.12, 0.0),
                        axis.scale(0.07).add(0.0, 0.05, 0.0),
                        28 + rnd.nextInt(12), 0.4f, 0.05f, SCORCH, 0.26f);
            }
        }

        // Lance charge — the blast begins to build.
        if (age == blastTick) {
            blastPower = 0.6f;
            sound(mark, SoundEvents.BLAZE_SHOOT, 1.0f, 0.6f);
            sound(mark, SoundEvents.BREEZE_SHOOT, 1.0f, 0.55f);
            sound(mark, SoundEvents.FIRECHARGE_USE, 0.9f, 0.6f);
        }
        if (age > blastTick && age <= blastHit) {
            blastSand(10, 1.6);
            braceSelf(0.8f);
        }

        // The blast lands — one heavy hit, sparks and ground smoke.
        if (age == blastHit && !blasted) {
            blasted = true;
            blastPower = 1.0f;
            strikeTarget(1.4f, React.SCORCH);
            traumaNear(0.7f, 36.0);
            Vec3 impact = targetCenter;
            sound(impact, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.6f);
            sound(impact, SoundEvents.FIRECHARGE_USE, 1.0f, 0.55f);
            sound(impact, SoundEvents.SAND_BREAK, 1.0f, 0.6f);
            sound(impact, SoundEvents.LAVA_EXTINGUISH, 0.85f, 0.55f);
            // Up to 30 blast grains may push out older scour grit, because of the MAX_GRIT cap.
            blastSand(BLAST_GRIT, 2.0);
            // Sparks thrown off the target's body.
            for (int i = 0; i < 24; i++) {
                mote(onTargetBody(),
                        axis.scale(0.22 + rnd.nextDouble() * 0.3).add(jitter(0.1)).add(0.0, 0.06, 0.0),
                        12 + rnd.nextInt(10), 0.07f, WHITE_HOT, EMBER, 0.008f, 0.95f);
            }
            // Scorch smoke under the target.
            for (int i = 0; i < 9; i++) {
                puff(ground().add(jitter(bodyW * 0.8)).add(0.0, 0.18, 0.0),
                        axis.scale(0.13).add(0.0, 0.06, 0.0),
                        28 + rnd.nextInt(14), 0.5f, 0.06f, SCORCH, 0.34f);
            }
        }
        if (age == blastEnd) {
            sound(mark, SoundEvents.BREEZE_IDLE_GROUND, 0.5f, 0.6f);
            sound(ground(), SoundEvents.FIRE_EXTINGUISH, 0.7f, 0.6f);   // hot ground hisses back to ash
        }

        // Embering tail — cracking sounds and rising embers while the char cools.
        if (age > blastEnd) {
            float heat = charHeat(age);
            if (age % 4 == 0) sound(ground().add(jitter(1.8)), SoundEvents.LAVA_POP, 0.3f * heat + 0.08f, 0.7f + rnd.nextFloat() * 0.4f);
            if (age % 7 == 0) sound(ground(), SoundEvents.GRAVEL_BREAK, 0.28f, 0.6f);
            // Embers stop once the char has cooled below 5% heat, though the crackle sounds
            // continue.
            if (age % 3 == 0 && heat > 0.05f) {
                mote(ground().add(jitter(bodyW * 1.2)).add(0.0, 0.10, 0.0),
                        new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.05, 0.0).add(jitter(0.02)),
                        16 + rnd.nextInt(10), 0.05f, EMBER, COOLING, -0.003f, 0.96f);
            }
        }

        advanceGrit();
    }

    // ---- layer 1 — glowing core -------------------------------------------

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Drawing order follows the layer. Furnace glow comes first and the char glow last.
        drawFurnace(b, cam, t);
        drawLicks(b, cam, left, up, t);
        drawStreams(b, cam, left, up, t);
        drawGrit(b, cam, left, up, t);
        drawBlast(b, cam, left, up, t);
        drawCharGlow(b, cam, t);
    }

    /** Glowing pillars inside the wall plus base and rim seams along the face. */
    private void drawFurnace(VertexConsumer b, Vec3 cam, float t) {
        float f = furnace(t) * fade;
        if (f <= 0.02f) return;
        double fwd = frontOffset(t);
        for (int i = 0; i < BORES; i++) {
            // Bores are spread evenly from u = -0.85 to 0.85. BORES must stay above 1 or this
            // divides by zero. The same rule holds for LICKS, HEADS and BOILS_PER_RANK below.
            double u = -0.85 + 1.7 * i / (BORES - 1);
            double breathe = 0.7 + 0.3 * Math.sin(t * 0.22 + i * 1.7);
            Vec3 base = frontPoint(u, fwd - depth * 0.45).add(0.0, 0.08, 0.0);
            Vec3 top = base.add(0.0, wallHeight * 0.85 * breathe, 0.0);
            float baseR = (float) (halfWidth * 0.10);
            FxGeometry.cylinder(b, cam, base, top, baseR, (float) (halfWidth * 0.03), BORE_SIDES,
                    EMBER, FURNACE, 0.55f * f * (float) breathe, 0f);
        }
        // Base and rim seam bands.
        drawSeam(b, cam, fwd + bowDepth * 0.06 + 0.35, 0.05, (float) (wallHeight * 0.22), f);
        drawSeam(b, cam, fwd + bowDepth * 0.06 + 0.35, wallHeight * 0.7, (float) (wallHeight * 0.16), f);
    }

    /** Chain of wall panels along the bowed face at a fixed height. */
    private void drawSeam(VertexConsumer b, Vec3 cam, double fwd, double y, float width, float f) {
        Vec3 prev = frontPoint(-1.0, fwd).add(0.0, y, 0.0);
        for (int i = 1; i <= FRONT_PANELS; i++) {
            double u = -1.0 + 2.0 * i / FRONT_PANELS;
            Vec3 next = frontPoint(u, fwd).add(0.0, y, 0.0);
            FxGeometry.wall(b, cam, prev, next, width, WHITE_HOT, EMBER, 0.85f * f, 0f);
            prev = next;
        }
    }

    /** Camera-facing flame licks along the crest. */
    private void drawLicks(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float f = furnace(t) * fade;
        if (f <= 0.04f) return;
        double fwd = frontOffset(t);
        double crestY = wallHeight * 0.68;
        for (int i = 0; i < LICKS; i++) {
            double u = -0.82 + 1.64 * i / (LICKS - 1);
            Vec3 base = frontPoint(u, fwd - depth * 0.2).add(0.0, crestY, 0.0);
            float height = (float) (wallHeight * (0.34 + 0.16 * Math.sin(t * 0.3 + i * 2.1)));
            float width = (float) (halfWidth * 0.09);
            FxGeometry.flameLick(b, cam, left, up, base.x, base.y, base.z,
                    height, width, (float) (axis.x * 0.5), (float) (axis.z * 0.5),
                    EMBER, FURNACE, WHITE_HOT, 0.55f * f, t * 0.35f + i, 6);
        }
    }

    /** Flame-stream ribbons cycling along the wall, faded at either end of their travel. */
    private void drawStreams(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float f = furnace(t) * fade;
        if (f <= 0.02f) return;
        double span = runIn * 2.2;
        double baseFwd = frontOffset(t);
        Vec3[] pts = new Vec3[STREAM_POINTS];
        for (int i = 0; i < STREAMS; i++) {
            // Each stream loops along a span of 2.2 * runIn, offset by its own phase. For example,
            // with runIn 12 the span is 26.4.
            double travel = (streamPhase[i] * span + t * streamSpeed[i]) % span;
            double backFwd = travel - span * 0.55;
            // The envelope is 0 at both ends of the loop and reaches full strength 15% of the span
            // in. This hides the jump when travel wraps back to 0.
            float env = (float) Math.min(1.0, Math.min(travel, span - travel) / (span * 0.15));
            for (int k = 0; k < STREAM_POINTS; k++) {
                double st = k / (double) (STREAM_POINTS - 1);
                double s = backFwd - st * streamLen[i];
                Vec3 p = mark.add(axis.scale(baseFwd + s))
                        .add(side.scale(streamAcross[i] + Math.sin(s * 0.4 + streamPhase[i] * 6.2) * 0.55))
                        .add(0.0, streamHeight[i] + Math.sin(s * 0.28 + streamPhase[i] * 3.3) * 0.18, 0.0);
                pts[k] = above(p);
            }
            FxGeometry.ribbon(b, cam, left, up, pts, 0.26f, 0.03f,
                    FURNACE, EMBER, 0.45f * f * env, 0f);
        }
    }

    /** Grain streaks, each with a bright head shard. */
    private void drawGrit(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // partial is the sub-tick fraction between the last tick and render time t, clamped to
        // [0,1].
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Grain g : grit) {
            // Grain alpha falls linearly from 1 at birth to 0 at gritLife, and spent grains are
            // skipped.
            float life = 1f - (t - g.born) / (float) gritLife;
            if (life <= 0f) continue;
            Vec3 p = g.prev.lerp(g.pos, partial);
            // A grain with near-zero speed is drawn along the wall axis.
            Vec3 dir = g.vel.lengthSqr() < 1.0e-6 ? axis : g.vel.normalize();
            Vec3 a = above(p.subtract(dir.scale(g.len * 2.4)));   // tail
            Vec3 c = above(p);
            FxGeometry.segment(b, cam, left, up, a, c, g.width * 0.7f, EMBER, 0.30f * life * fade);
            FxGeometry.shard(b, cam, above(p.subtract(dir.scale(g.len * 0.5))),
                    above(p.add(dir.scale(g.len * 0.5))), g.width, g.shade, WHITE_HOT, 0.9f * life * fade);
        }
    }

    /** The blast lance from the muzzle to the impact point, with flash and ground rings. */
    private void drawBlast(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (blastPower <= 0.04f) return;
        float p = blastPower;
        Vec3 muzzle = blastMuzzle();
        Vec3 impact = above(impactPoint);
        // The lance — a widening column from the muzzle to the impact.
        FxGeometry.cylinder(b, cam, muzzle, impact,
                (float) (halfWidth * 0.12 * p), (float) (bodyW * 0.5 * p), 16,
                EMBER, WHITE_HOT, 0.16f * p * fade, 0.34f * p * fade);
        // Hot inner core, narrow → fuller.
        FxGeometry.cylinder(b, cam, muzzle, impact,
                (float) (halfWidth * 0.12 * p * 0.05f), (float) (bodyW * 0.5 * p * 0.3f), 12,
                FURNACE, WHITE_HOT, 0.3f * p * fade, 0.7f * p * fade);
        // Expanding ring at the impact.
        MoveFxDraw.camRing(b, cam, left, up, impact, (float) (bodyW * (0.45 + 1.7 * (1f - p))),
                0.2f, WHITE_HOT, 0.65f * p * fade, 28);
        // Muzzle flash.
        MoveFxDraw.camRing(b, cam, left, up, muzzle, (float) (halfWidth * 0.14),
                0.16f, FURNACE, 0.7f * p * fade, 24);
        // Ground wave under the target.
        Vec3 g = ground();
        FxGeometry.ring(b, cam, g.x, g.y + 0.06, g.z, (float) (bodyW * (0.7 + 3.2 * (1f - p))),
                0.45f, EMBER, 0.5f * p * fade, 30);
    }

    private Vec3 blastMuzzle() {
        // The muzzle hangs behind the mark, at least 6 blocks back and at least 1 block up, and it
        // is never below the floor.
        return above(mark.subtract(axis.scale(Math.max(6.0, runIn * 0.55)))
                .add(0.0, Math.max(1.0, bodyH * 0.8), 0.0));
    }

    /** Glowing char rings under the target, cooling after the blast. */
    private void drawCharGlow(VertexConsumer b, Vec3 cam, float t) {
        float g = charGrown(t);
        float heat = charHeat(t);
        // The char glow only shows once it has grown a little and while it still holds some heat.
        if (g <= 0.05f || heat <= 0.03f) return;
        Vec3 p = new Vec3(targetCenter.x, groundY + 0.07, targetCenter.z);
        float hot = (float) (bodyW * (0.5 + 0.7 * g));
        int col = FxGeometry.lerpColor(COOLING, EMBER, heat);
        FxGeometry.ring(b, cam, p.x, p.y, p.z, hot, (float) (bodyW * 0.3),
                col, 0.5f * heat * g * fade, 30);
        FxGeometry.ring(b, cam, p.x, p.y, p.z, hot * 0.55f, (float) (bodyW * 0.18),
                FxGeometry.lerpColor(COOLING, FURNACE, heat), 0.28f * heat * g * fade, 22);
    }

    // ---- layer 2 — the dark sand storm shell ------------------------------

    @Override
    protected void renderDark(VertexConsumer d, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float a = wallAlpha(t);
        // The shell is skipped when nearly transparent, but the char plate is still drawn after
        // the wall fades.
        if (a > 0.02f) {
            double fwd = frontOffset(t);
            drawBoils(d, cam, t, fwd, a);
            drawHeads(d, cam, t, fwd, a);
            drawFootprint(d, cam, fwd, a);
        }
        drawChar(d, cam, t);
    }

    /** Rows of boiling sand domes across the wall face, plus a faint rear wall. */
    private void drawBoils(VertexConsumer d, Vec3 cam, float t, double fwd, float a) {
        float baseR = (float) (halfWidth * 0.18);
        for (int rk = 0; rk < BOIL_RANKS; rk++) {
            double y = wallHeight * (0.2 + 0.3 * rk);
            // Rank 0 sits 1 behind the face, rank 1 on it and rank 2 one ahead.
            double fForward = fwd + rk * 1.0 - 1.0;   // higher ranks sit further forward
            for (int i = 0; i < BOILS_PER_RANK; i++) {
                // Odd ranks shift right by 0.115 in u, so the domes stagger between rows.
                double u = -0.92 + 1.84 * i / (BOILS_PER_RANK - 1) + (rk % 2) * 0.115;
                double breathe = 1.0 + 0.13 * Math.sin(t * 0.3 + i * 1.6 + rk * 2.2);
                Vec3 center = frontPoint(u, fForward).add(0.0, y, 0.0);
                FxGeometry.sphereBand(d, cam, center, new Vec3(0, 1, 0),
                        (float) (baseR * breathe), (float) -Math.PI / 2, (float) Math.PI / 2,
                        BOIL_RINGS, BOIL_SIDES, GRIT_DARK, TAN, 0.8f * a, 0.42f * a);
            }
        }
        // A faint rear wall behind the boils.
        Vec3 prev = null;
        for (int i = 0; i <= FRONT_PANELS; i++) {
            double u = -1.0 + 2.0 * i / FRONT_PANELS;
            Vec3 p = frontPoint(u, fwd - depth * 0.8);
            // No panel is drawn for the first point, so 13 points give 12 panels.
            if (prev != null) FxGeometry.wall(d, cam, prev, p,
                    (float) (wallHeight * 0.95), GRIT_DARK, DARK_TAN, 0.22f * a, 0.05f * a);
            prev = p;
        }
    }

    /** Domed heads over the crest. */
    private void drawHeads(VertexConsumer d, Vec3 cam, float t, double fwd, float a) {
        double crest = wallHeight * 0.62;
        for (int i = 0; i < HEADS; i++) {
            double u = -0.88 + 1.76 * i / (HEADS - 1);
            double breathe = 1.0 + 0.16 * Math.sin(t * 0.26 + headPhase[i]);
            float r = (float) (halfWidth * 0.20 * headSize[i] * breathe);
            Vec3 center = frontPoint(u, fwd - depth * 0.15).add(0.0, crest + r * 0.35, 0.0);
            FxGeometry.sphereBand(d, cam, center, new Vec3(0, 1, 0), r,
                    -0.55f, (float) Math.PI / 2, HEAD_RINGS, HEAD_SIDES,
                    DARK_TAN, TAN, 0.72f * a, 0.34f * a);
        }
    }

    /** Shadow plate under the wall, fading toward the rear. */
    private void drawFootprint(VertexConsumer d, Vec3 cam, double fwd, float a) {
        double y = groundY + 0.035;
        for (int i = 0; i < FRONT_PANELS; i++) {
            double u0 = -1.0 + 2.0 * i / FRONT_PANELS;
            double u1 = -1.0 + 2.0 * (i + 1) / FRONT_PANELS;
            Vec3 f0 = frontPoint(u0, fwd), f1 = frontPoint(u1, fwd);
            Vec3 r0 = frontPoint(u0, fwd - depth), r1 = frontPoint(u1, fwd - depth);
            // The shadow plate is opaque-ish at the front edge and fully transparent at the rear,
            // so it fades back across the wall's depth.
            FxGeometry.quadShaded(d, cam,
                    f0.x, y, f0.z, GRIT_DARK, 0.34f * a,
                    f1.x, y, f1.z, GRIT_DARK, 0.34f * a,
                    r1.x, y, r1.z, GRIT_DARK, 0f,
                    r0.x, y, r0.z, GRIT_DARK, 0f);
        }
    }

    /** Scorched plate left on the ground behind the wall. */
    private void drawChar(VertexConsumer d, Vec3 cam, float t) {
        float g = charGrown(t);
        if (g <= 0.02f) return;
        float heat = charHeat(t);
        int base = FxGeometry.lerpColor(SCORCH, COOLING, heat * 0.45f);
        double y = groundY + 0.03;
        double fwd = frontOffset(t);
        for (int i = 0; i < CHAR_RIBS; i++) {
            double u0 = -1.0 + 2.0 * i / CHAR_RIBS;
            double u1 = -1.0 + 2.0 * (i + 1) / CHAR_RIBS;
            // The front edge meanders along the bow; the plate reaches back to the start of the run.
            Vec3 f0 = frontPoint(u0, fwd + Math.sin(u0 * 2.7) * 0.9);
            Vec3 f1 = frontPoint(u1, fwd + Math.sin(u1 * 2.7) * 0.9);
            // The rear edge is pinned at the run's starting point, so the plate stretches as the
            // wall moves on.
            Vec3 r0 = frontPoint(u0, -runIn);
            Vec3 r1 = frontPoint(u1, -runIn);
            // Alpha falls to 0 at both ends (u = ±1), so the plate has soft sides.
            float a0 = 0.7f * g * fade * (float) Math.max(0, 1 - u0 * u0);
            float a1 = 0.7f * g * fade * (float) Math.max(0, 1 - u1 * u1);
            FxGeometry.quadShaded(d, cam,
                    f0.x, y, f0.z, base, a0,
                    f1.x, y, f1.z, base, a1,
                    r1.x, y, r1.z, base, 0f,
                    r0.x, y, r0.z, base, 0f);
        }
    }
}
