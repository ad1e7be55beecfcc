package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Arrays;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// "Rising Voltage": energy is drawn in at the user's feet, runs along the floor
// to the target and erupts there as a column.
//   SINK (0..16)    Hoops fall onto the floor around the user's feet, each one
//                   hitting the earth with a copper crack as it settles.
//   RUN (16..28)    A surge front runs along a weaving seam from the user's feet
//                   to the target, lighting pools as it goes.
//   ERUPTION (28)   A column of plasma bursts up under the target.
//   HOLD (..38)     The target is held; sparks climb the column.
//   FALL (38..end)  The column sinks back down and the seam fades.
final class RisingVoltageFx extends AbstractMoveFx {
    private static final int ARC_WHITE = 0xFFFFF9D2;   // white-hot arc core
    private static final int VOLT = 0xFFFFDC3C;        // hot copper
    private static final int VIOLET_EDGE = 0xFF9B63FF; // violet plasma margin
    private static final int BURIED = 0xFF0A0912;      // the furrow cut into the floor
    private static final int SCORCH = 0xFF1E1A14;      // dark where the earth burns

    private static final int GATHER_END = 16;
    private static final int PLANT_END = 28;
    private static final int REVEAL_END = 38;
    private static final int END = 48;

    private static final int[] LIFT = {1, 4, 7, 10}; // tick each hoop starts to fall
    private static final float FALL_TICKS = 6F;

    private static final int SEAM_SETS = 8; // seam vertices from his feet to the target
    private static final double SEAM_FLOOR = 0.035;
    private static final float POOL_LIFE = 4F;
    private static final int TAIL = 3; // bright spine just behind the front
    private static final int SPINE_SEGS = 12;
    private static final int FLICKERS = 4;
    private static final int SPARKS = 6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final double[] wander = new double[SEAM_SETS + 1]; // lateral weave of the seam
    private final float[] poolLit = new float[SEAM_SETS + 1]; // fx age the pool ignited
    private final int end;
    private double floorY;
    private double userSpan; // hoop span around his feet
    private Vec3 feetAnchor; // his planted feet (set on the first tick)
    private long boltSeed;
    private float collar; // collar pulse 1 -> 0
    private boolean erupted;

    RisingVoltageFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Phases past the duration are cut off: a 40-tick effect fades over 2 ticks after the hold
        // instead of 10.
        this.end = Math.min(END, durationTicks);
        // Provisional floor only; the first onTick replaces it, so anything drawn before then uses
        // the target's base.
        this.floorY = targetBox.minY;
        this.boltSeed = rnd.nextLong();
        for (int i = 1; i < SEAM_SETS; i++) {
            // The weave is zeroed at index 0 and SEAM_SETS, so the seam starts exactly at the
            // user's feet and ends exactly at the target; wander swings at most 1.1 either side at
            // the middle.
            double envelope = Math.sin(Math.PI * i / SEAM_SETS); // 0 at both ends
            wander[i] = (rnd.nextDouble() - 0.5) * 2.2 * envelope;
        }
        // -1 marks a pool not yet reached; any age, including 0, counts as lit.
        Arrays.fill(poolLit, -1F);
    }

    private double bodyR() {
        return Math.max(0.7, targetBox.getSize() * 0.5);
    }

    private double userSpan() {
        return this.userSpan > 0 ? this.userSpan : Math.max(1.0, (source.y - this.floorY) * 1.6);
    }

    private Vec3 userFeet() {
        return this.feetAnchor == null ? new Vec3(source.x, this.floorY, source.z)
                : new Vec3(this.feetAnchor.x, this.floorY, this.feetAnchor.z);
    }

    private Vec3 targetFeet() {
        return new Vec3(targetCenter.x, this.floorY, targetCenter.z);
    }

    // Seam vertex i of SEAM_SETS: his feet -> target, pinned to the floor, weaving.
    private Vec3 seamPoint(int i) {
        Vec3 a = userFeet();
        Vec3 b = targetFeet();
        double k = i / (double) SEAM_SETS;
        Vec3 flat = new Vec3(b.x - a.x, 0, b.z - a.z);
        // When feet and target share x and z the direction is degenerate, so a fixed sideways axis
        // keeps normalize from dividing by zero.
        Vec3 side = flat.lengthSqr() > 1.0E-6 ? new Vec3(-flat.z, 0, flat.x).normalize() : new Vec3(1, 0, 0);
        Vec3 p = a.add(flat.scale(k)).add(side.scale(this.wander[i]));
        return new Vec3(p.x, this.floorY + SEAM_FLOOR, p.z);
    }

    // How far the surge front has run, 0 (feet) -> 1 (target): nothing until the
    // sink ends, then it gathers pace.
    private float front(float age) {
        if (age <= GATHER_END) {
            return 0F;
        }
        // With GATHER_END 16 and PLANT_END 28, age 22 gives run 0.5 and a front of about 0.55; the
        // 0.85 exponent pushes the front slightly ahead of linear.
        float run = Math.min(1F, (age - GATHER_END) / (PLANT_END - GATHER_END));
        return (float) Math.pow(run, 0.85);
    }

    // A hoop's settle progress: 0 when it starts to fall, 1 after FALL_TICKS.
    private float hoopFall(int i, float age) {
        return Math.max(0F, Math.min(1F, (age - LIFT[i]) / FALL_TICKS));
    }

    private float columnHeight(float age) {
        // The erupted flag keeps the column at zero until erupt has actually run, even if render
        // age has passed PLANT_END.
        if (!this.erupted || age < PLANT_END) {
            return 0F;
        }
        float rise = Math.min(1F, (age - PLANT_END) / 3F);
        // The divisor is held at 1 or more so a short effect cannot divide by zero; the 2 spare
        // ticks let the column finish sinking before the end.
        float hold = age <= REVEAL_END ? 1F : Math.max(0F, 1F - (age - REVEAL_END) / Math.max(1, this.end - REVEAL_END - 2));
        return Math.min(rise, hold);
    }

    private float columnReach() {
        return (float) Math.max(4.0, this.targetBox.getYsize() * 3.2);
    }

    @Override
    protected void onTick() {
        // feetAnchor doubles as the "first tick done" flag; renderDark draws nothing until it is
        // set.
        if (this.feetAnchor == null) {
            // The floor is the user's feet (0.4 below source) clamped to at most one block below
            // the target's base and never above it; it is fixed once so the seam and hoops stop
            // following later movement.
            this.floorY = Math.max(this.targetBox.minY - 1.0, Math.min(this.targetBox.minY, source.y - 0.4));
            // Span grows with the height of source above the floor: source 1.2 above gives 1.92,
            // and it never drops below 1.0.
            this.userSpan = Math.max(1.0, (source.y - this.floorY) * 1.6);
            this.feetAnchor = new Vec3(source.x, this.floorY, source.z);
        }
        // Reseeding every other tick makes the bolts re-route in steps rather than every frame.
        if (age % 2 == 0) {
            this.boltSeed = rnd.nextLong();
        }
        // Hoop strikes: the rings hit the earth with a copper crack as they settle
        for (int i = 0; i < LIFT.length; i++) {
            // LIFT starts plus the 6-tick fall give strike ticks 7, 10, 13 and 16, the last
            // landing on GATHER_END, so every hoop cracks inside the sink act.
            if (age == Math.round(LIFT[i] + FALL_TICKS)) {
                hoopEarths(i);
            }
        }
        if (age <= GATHER_END) {
            sinkAct();
        } else if (age <= PLANT_END) {
            runAct();
        } else {
            // erupt runs once, on the first tick past PLANT_END, before hold or fall draws
            // anything.
            if (!this.erupted) {
                erupt();
            }
            if (age <= REVEAL_END) {
                holdAct();
            } else {
                fallAct();
            }
        }
        // Decays the pulse by 14% a tick: after 24 ticks it is about 0.027, under the 0.03 draw
        // cutoff.
        this.collar *= 0.86F;
    }

    // 0-16: the energy is drawn in - falling hoops, motes sinking to his feet
    private void sinkAct() {
        if (age == 1) {
            channelSelf(28.0F);
            stompSelf(2.0F);
            sound(userFeet(), SoundEvents.COPPER_BULB_TURN_ON, 0.55F, 0.8F);
            sound(userFeet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55F, 0.6F);
        }
        gatherSelf(0.5F);
        // quiet descending ticks from each hoop as it starts to fall
        for (int i = 0; i < LIFT.length; i++) {
            if (age == LIFT[i]) {
                // Each later hoop ticks lower: pitches 1.4, 1.22, 1.04 and 0.86.
                sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26F, 1.4F - i * 0.18F);
            }
        }
        // motes sinking around his feet
        if (age % 3 == 0) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
            Vec3 at = userFeet().add(out.scale(userSpan() * (0.25 + rnd.nextDouble() * 0.35)));
            mote(new Vec3(at.x, this.floorY + 0.55 + rnd.nextDouble() * userSpan() * 0.4, at.z),
                    new Vec3(0, -0.10 - rnd.nextDouble() * 0.06, 0), 9, 0.045F, VOLT, ARC_WHITE, 0.004F, 0.95F);
        }
    }

    private void hoopEarths(int i) {
        Vec3 f = userFeet();
        this.collar = 1.0F; // the collar pulses every time a hoop settles
        sound(f, SoundEvents.COPPER_HIT, 0.4F, 0.85F + i * 0.1F);
        sound(f, SoundEvents.TUFF_BREAK, 0.28F, 0.7F);
        for (int m = 0; m < 5; m++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = f.add(Math.cos(ang) * userSpan() * 0.45, 0.3, Math.sin(ang) * userSpan() * 0.45);
            mote(at, new Vec3(0, -0.14, 0), 6, 0.05F, ARC_WHITE, VIOLET_EDGE, 0.01F, 0.94F);
        }
    }

    // 16-28: the surge front runs along the seam toward the target
    private void runAct() {
        // Age 17 is the first tick of the run act; this fires once.
        if (age == GATHER_END + 1) {
            thrustSelf(0.0F);
            sound(userFeet(), SoundEvents.COPPER_BULB_TURN_ON, 0.5F, 0.6F);
            sound(userFeet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5F, 0.55F);
        }
        float f = front(age);
        for (int i = 0; i <= SEAM_SETS; i++) {
            // A pool ignites once; its stored age drives the fade in drawSeam.
            if (poolLit[i] >= 0F) {
                continue;
            }
            // Points ahead of the front wait; a fast front can light several points in one tick,
            // each with its own sound.
            if (i / (float) SEAM_SETS > f) {
                continue;
            }
            poolLit[i] = age;
            Vec3 at = seamPoint(i);
            sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.24F, 0.55F + f * 0.25F);
            // Only every second point adds the breaking sound, keeping the run from getting too
            // loud.
            if ((i & 1) == 0) {
                sound(at, SoundEvents.TUFF_BREAK, 0.22F, 0.85F + rnd.nextFloat() * 0.3F);
            }
            for (int s = 0; s < 2; s++) {
                Vec3 g = at.add(jitter(0.22));
                mote(new Vec3(g.x, this.floorY + 0.05, g.z),
                        new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.015)),
                        7 + rnd.nextInt(4), 0.04F, ARC_WHITE, VIOLET_EDGE, 0.006F, 0.93F);
            }
        }
    }

    // 28: the column erupts under the target and strikes it
    private void erupt() {
        this.erupted = true;
        this.collar = 1.0F;
        Vec3 f = targetFeet();
        sound(f, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.15F);
        sound(f, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9F, 1.25F);
        sound(f, SoundEvents.COPPER_BULB_TURN_ON, 0.7F, 0.6F);
        traumaNear(0.8F, 34.0);
        strikeTarget(1.5F, React.CONVULSE);
        for (int i = 0; i < 34; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
            mote(f.add(out.scale(rnd.nextDouble() * bodyR() * 0.8)).add(0, 0.1, 0),
                    out.scale(0.05 + rnd.nextDouble() * 0.06).add(0, 0.28 + rnd.nextDouble() * 0.26, 0),
                    16 + rnd.nextInt(12), 0.08F, rnd.nextInt(3) == 0 ? ARC_WHITE : VOLT, VIOLET_EDGE, 0.012F, 0.96F);
        }
        for (int i = 0; i < 8; i++) {
            puff(f.add(jitter(bodyR() * 0.7)).add(0, 0.1, 0), new Vec3(0, 0.055, 0).add(jitter(0.02)),
                    26 + rnd.nextInt(12), 0.36F, 0.05F, SCORCH, 0.28F);
        }
    }

    // 28-38: hold - the target is pressed, sparks climb
    private void holdAct() {
        pressTarget(0.55F);
        if (age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.08, 0).add(jitter(0.04)), 8,
                    0.055F, VOLT, ARC_WHITE, 0.0F, 0.93F);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.2F, 1.7F + rnd.nextFloat() * 0.25F);
        }
        if (age % 5 == 0) {
            sound(targetFeet(), SoundEvents.COPPER_HIT, 0.26F, 1.45F);
        }
    }

    // 38-end: the column sinks back into the earth
    private void fallAct() {
        if (age == REVEAL_END + 1) {
            sound(targetFeet(), SoundEvents.BEACON_DEACTIVATE, 0.45F, 1.2F);
        }
        // The falling note drops 0.02 in pitch per tick after the hold: 1.22 at age 42.
        if (age % 4 == 0 && age < this.end) {
            sound(targetFeet(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16F, 1.3F - (age - REVEAL_END) * 0.02F);
        }
        if (age % 3 == 0) {
            Vec3 at = targetFeet().add(jitter(bodyR() * 0.8));
            mote(new Vec3(at.x, this.floorY + 0.08, at.z), new Vec3(0, 0.04, 0),
                    12, 0.04F, VIOLET_EDGE, VOLT, 0.003F, 0.96F);
        }
    }

    // ------------------------------------------------------------- rendering

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        drawHoops(buffer, cam, age);
        drawSeam(buffer, cam, camLeft, camUp, age);
        drawColumn(buffer, cam, camLeft, camUp, age);
    }

    // The descending hoops + the collar disc at his feet
    private void drawHoops(VertexConsumer buffer, Vec3 cam, float age) {
        // Hoops have all settled by age 16, and two more ticks give the collar disc time to show.
        if (age > GATHER_END + 2) {
            return;
        }
        Vec3 f = userFeet();
        for (int i = 0; i < LIFT.length; i++) {
            float fall = hoopFall(i, age);
            // A hoop is drawn only while falling; before its LIFT tick and after settling it is
            // hidden.
            if (fall <= 0F || fall >= 1F) {
                continue;
            }
            // Hoops start 0.85 span above the floor and shrink from 0.62 to 0.32 span as they
            // land.
            double y = this.floorY + userSpan() * 0.85 * (1F - fall) + 0.05;
            float r = (float) (userSpan() * (0.62 - 0.3 * fall));
            float a = fade * (0.35F + 0.55F * fall);
            FxGeometry.ring(buffer, cam, f.x, y, f.z, r, 0.12F, VOLT, a, 24);
            FxGeometry.ring(buffer, cam, f.x, y + 0.03, f.z, r * 0.82F, 0.05F, ARC_WHITE, a * 0.8F, 20);
        }
        if (this.collar > 0.03F) {
            FxGeometry.disc(buffer, cam, f.add(0, 0.03, 0), UP, (float) (userSpan() * 0.5), 18,
                    ARC_WHITE, VIOLET_EDGE, 0.35F * this.collar * fade, 0F);
        }
    }

    // The surge front along the floor: hot streaks behind the front and fading
    // pools where it has been.
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        float f = front(age);
        if (f <= 0F) {
            return;
        }
        // the whole seam fades out after the hold
        float alive = age <= REVEAL_END ? 1F : Math.max(0F, 1F - (age - REVEAL_END) / Math.max(1, this.end - REVEAL_END));
        if (alive <= 0.02F) {
            return;
        }
        // head is the nearest seam index to the front, clamped to SEAM_SETS so seamPoint stays
        // inside the arrays.
        int head = Math.min(SEAM_SETS, Math.round(f * SEAM_SETS));
        // bright spine: the TAIL seam segments behind the front
        for (int i = Math.max(0, head - TAIL); i < head; i++) {
            // With TAIL 3, segments one to three behind the head get k 0.75, 0.5 and 0.25,
            // brightest nearest the front.
            float k = 1F - (head - i) / (float) (TAIL + 1);
            strip(buffer, cam, seamPoint(i), seamPoint(i + 1), 0.09 + 0.05 * k, VOLT,
                    0.26F * k * alive * fade, 0.01);
        }
        // pools where each seam point has been reached
        for (int i = 0; i <= SEAM_SETS; i++) {
            if (poolLit[i] < 0F) {
                continue;
            }
            float k = 1F - (age - poolLit[i]) / POOL_LIFE;
            // k above 1 would mean render age before the lit tick; such pools are skipped as well
            // as spent ones.
            if (k <= 0.03F || k > 1F) {
                continue;
            }
            Vec3 p = seamPoint(i);
            float r = (float) (0.55 + 0.35 * k);
            int rim = FxGeometry.lerpColor(VIOLET_EDGE, VOLT, k);
            FxGeometry.disc(buffer, cam, p, UP, r, 16, ARC_WHITE, rim, 0.75F * k * alive * fade, 0F);
            FxGeometry.disc(buffer, cam, p.add(0, 0.006, 0), UP, r * 0.45F, 12,
                    ARC_WHITE, ARC_WHITE, 0.85F * k * alive * fade, 0.25F * k * alive * fade);
        }
        // the front itself: a ring running along the seam
        if (f < 1F && head <= SEAM_SETS && poolLit[head] >= 0F) {
            float k = Math.max(0F, 1F - (age - poolLit[head]) / POOL_LIFE);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, seamPoint(head).add(0, 0.12, 0), 0.20F, 0.04F,
                    ARC_WHITE, 0.45F * k * alive * fade, 14);
        }
    }

    // A flat glowing strip along the floor between two points, fading to its edges.
    private void strip(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b,
                       double halfWidth, int color, float alpha, double lift) {
        // Near-invisible strips and zero-length runs are skipped; the latter would give a zero
        // perpendicular to normalize.
        if (alpha <= 0.015F) {
            return;
        }
        Vec3 run = b.subtract(a);
        if (run.lengthSqr() < 1.0E-8) {
            return;
        }
        Vec3 off = new Vec3(-run.z, 0, run.x).normalize().scale(halfWidth);
        Vec3 a0 = a.add(0, lift, 0);
        Vec3 b0 = b.add(0, lift, 0);
        Vec3 a1 = a0.add(off);
        Vec3 b1 = b0.add(off);
        Vec3 a2 = a0.subtract(off);
        Vec3 b2 = b0.subtract(off);
        // Each half is brightest along the centre line and transparent at its outer edge, giving
        // the soft falloff.
        FxGeometry.quadShaded(buffer, cam,
                a1.x, a1.y, a1.z, color, 0F, a0.x, a0.y, a0.z, color, alpha,
                b0.x, b0.y, b0.z, color, alpha, b1.x, b1.y, b1.z, color, 0F);
        FxGeometry.quadShaded(buffer, cam,
                a0.x, a0.y, a0.z, color, alpha, a2.x, a2.y, a2.z, color, 0F,
                b2.x, b2.y, b2.z, color, 0F, b0.x, b0.y, b0.z, color, alpha);
    }

    // The column: nested shaded cylinders, bolts climbing the spine, a crown of
    // forks at the top and a disc and rings at its base.
    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        float k = columnHeight(age);
        if (k <= 0.02F) {
            return;
        }
        Vec3 foot = targetFeet().add(0, 0.02, 0);
        float h = columnReach() * k;
        Vec3 top = foot.add(0, h, 0);
        float wide = (float) (bodyR() * 1.05);
        float a = fade;
        // the spine itself - an outer and an inner tapered cylinder
        FxGeometry.cylinder(buffer, cam, foot, top, wide, wide * 0.28F, SPINE_SEGS,
                VIOLET_EDGE, VOLT, 0.26F * a, 0.10F * a);
        FxGeometry.cylinder(buffer, cam, foot, top, wide * 0.45F, wide * 0.12F, SPINE_SEGS,
                VOLT, ARC_WHITE, 0.55F * a, 0.22F * a);
        // bolts climbing up the spine
        float climb = ((age - PLANT_END) * 0.14F) % 1F;
        for (int i = 0; i < FLICKERS; i++) {
            long seed = this.boltSeed + i * 733L;
            float lo = (climb + i * 0.25F) % 1F;
            // Bolts near the top are clipped at the tip, and ones shorter than 0.06 of the height
            // are dropped.
            float hi = Math.min(1F, lo + 0.45F);
            if (hi - lo < 0.06F) {
                continue;
            }
            Vec3 p0 = foot.add(0, h * lo, 0);
            Vec3 p1 = foot.add(0, h * hi, 0);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, p0, p1, seed, wide * 0.20F,
                    ARC_WHITE, 0.55F * a, 8);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, p0, p1, seed, wide * 0.07F,
                    ARC_WHITE, 0.95F * a, 8);
        }
        // crown of forks at the top
        for (int i = 0; i < SPARKS; i++) {
            double ang = i * (Math.PI * 2 / SPARKS) + age * 0.05;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 tip = top.add(out.scale(wide * (0.9 + 0.5 * Math.sin(age * 0.3 + i)))).add(0, h * 0.18, 0);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, top, tip, this.boltSeed + 91L + i * 131L,
                    wide * 0.06F, VOLT, 0.55F * k * a, 5);
            FxGeometry.shard(buffer, cam, top, tip, wide * 0.05F, ARC_WHITE, VIOLET_EDGE, 0.35F * k * a);
        }
        // base disc + ring, and a camera-facing ring around the target that tightens as the column rises
        FxGeometry.disc(buffer, cam, foot.add(0, 0.03, 0), UP, wide * 1.7F, 22,
                ARC_WHITE, VIOLET_EDGE, 0.45F * k * a, 0F);
        FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.05, foot.z, wide * 1.9F, 0.22F,
                VOLT, 0.55F * k * a, 30);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, new Vec3(this.targetCenter.x,
                Math.max(this.targetCenter.y, this.floorY + bodyR() * 1.2), this.targetCenter.z),
                (float) (bodyR() * (1.0 + 1.6 * (1F - k))), 0.14F, ARC_WHITE, 0.35F * k * a, 26);
    }

    // Dark layers: the patch at his feet, the furrow under the running surge and
    // the scorched ground under the target after the eruption.
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        if (this.feetAnchor == null) {
            return;
        }
        float alpha = age <= REVEAL_END ? 1F
                : Math.max(0F, 1F - (age - REVEAL_END) / Math.max(1, this.end - REVEAL_END));
        if (alpha <= 0.02F) {
            return;
        }
        float f = front(age);
        // the patch at his feet, darkening while the energy is drawn in, gone once the front has run
        float sunk = Math.min(1F, age / GATHER_END) * Math.max(0F, 1F - f);
        if (sunk > 0.02F) {
            FxGeometry.disc(fog, cam, userFeet().add(0, 0.008, 0), UP, (float) (userSpan() * 0.55), 22,
                    BURIED, BURIED, 0.20F * sunk * alpha * fade, 0F);
        }
        // the furrow under the lit surge
        for (int i = 0; i < SEAM_SETS; i++) {
            if (f <= 0F) {
                break;
            }
            float born = i / (float) SEAM_SETS;
            // Only segments the front has passed within 0.35 of the seam's length are drawn, so
            // the furrow trails the front.
            if (born > f || f - born > 0.35F) {
                continue; // only the live surge region is drawn
            }
            // The negative lift sets the furrow just below the floor line, beneath the bright
            // strips.
            strip(fog, cam, seamPoint(i), seamPoint(i + 1), 0.42, BURIED, 0.22F * alpha * fade, -0.012);
        }
        // burnt soil under the target after the eruption
        if (this.erupted) {
            float since = Math.max(0F, age - PLANT_END);
            FxGeometry.disc(fog, cam, targetFeet().add(0, 0.01, 0), UP,
                    (float) (bodyR() * (1.2 + Math.min(1F, since / 6F) * 0.9)), 26,
                    SCORCH, BURIED, 0.38F * alpha * fade, 0F);
        }
    }
}
