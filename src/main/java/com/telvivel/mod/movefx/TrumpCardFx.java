package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Trump Card: a contact strike in bone and pale tones.
 *
 * <p>Five reserves orbit the caster. They are counted out one by one while the caster sinks,
 * leaving the last one, and the strike then lands in the target's face with a shock rail,
 * flying spurs and, on grounded targets, a ring buckling along the floor. A floor ring under a
 * grounded caster shrinks with every reserve spent.
 */
final class TrumpCardFx extends AbstractMoveFx {

    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0E9DA;
    private static final int BONE = 0xFFCDC2A8;
    private static final int TAN = 0xFFB9A688;
    private static final int HIDE = 0xFF5C5145;
    private static final int HIDE_DARK = 0xFF2A2420;
    private static final int DUST = 0xFF6E6154;

    /** Beat lengths for a nominal 50-tick cast; they stretch with the real duration. */
    private static final int NOMINAL = 50;
    private static final int FIRST_OUT = 5;
    private static final int OUT_GAP = 3;
    private static final int SUNK_END = 22;
    /** The landing tick falls at 0.52 of the duration, clamped into [0.46, 0.62] of it. */
    private static final float DRIVE_END_F = 0.46f;
    private static final float LAND_F = 0.52f;
    private static final float BITE_END_F = 0.62f;
    private static final int THRUST_LAG = 4;

    private static final int RESERVES = 5;
    /** Orbit radius of the reserves as a multiple of the caster's half-width. */
    private static final double RESERVE_OUT = 1.14;
    private static final double[] RESERVE_HIGH = {0.30, 0.46, 0.62, 0.54, 0.38};
    private static final float DIE_TICKS = 5f;
    private static final double RING_OUT = 0.85;
    private static final double RING_STEP = 0.13;
    private static final int RING_ARCS = 18;
    private static final int SHOCK_ARCS = 16;

    private static final double FLOOR_LIFT = 0.04;
    private static final double GROUND_CLEAR = 0.55;
    private static final int SHOCK_SIDES = 14;
    private static final int FACE_SIDES = 16;
    private static final int BRUISE_RINGS = 2;
    private static final int BRUISE_SIDES = 12;
    private static final float POLE = 1.5708f;
    private static final float IMPACT_DECAY = 0.86f;
    private static final float CHIP_FALL = 0.0026f;
    private static final float CHIP_DRAG = 0.93f;

    /**
     * diedAt of -1 means docked. Every check for a live reserve tests for a negative value.
     */
    private static final class Reserve {
        Vec3 out = new Vec3(1, 0, 0);
        double high;
        int diedAt = -1; // tick the reserve was counted out, -1 while still docked
    }

    private final Reserve[] reserves = new Reserve[RESERVES];
    private final Vec3[] spurs = new Vec3[RESERVES];
    private final int landTick;       // the beat the strike lands
    private final int sunkEnd;        // the tick the sinking is complete
    private final int firstOut;       // the tick the first reserve is counted out
    private final int outGap;

    private float sunk;               // 0 at the first count … 1 at sunkEnd
    private float carried;            // eased sinking; decays once spent
    private boolean spent;
    private float impact;             // 1 at the crack, ×0.86/t
    private int dead;                 // reserves counted out so far
    private boolean whiffed;
    /** Caster box and reach measured at the start of each tick. */
    private AABB casterNow;
    private double reachNow;

    TrumpCardFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        contactMove();

        int open = (int) Math.ceil(duration * DRIVE_END_F);
        int close = (int) Math.floor(duration * BITE_END_F);
        // Clamped between the drive-end and bite-end ticks. At 50 ticks: open = 23, close = 31,
        // round(26.0) = 26, so the strike lands on tick 26.
        this.landTick = Math.max(open, Math.min(close, Math.round(duration * LAND_F)));

        // Floors of 2 ticks keep the counts distinct and keep firstOut past tick 1, where openAct
        // runs.
        this.firstOut = Math.max(2, beat(FIRST_OUT));
        this.outGap = Math.max(2, beat(OUT_GAP));
        int baseSunkEnd = beat(SUNK_END);
        // the counting must be done before the sinking ends, which in turn ends before the landing
        int countedEnd = firstOut + outGap * (RESERVES - 2);
        // Ordered as countedEnd < sunkEnd <= landTick - 2 when room allows. At 50 ticks:
        // countedEnd = 5 + 3*3 = 14, base 22, landTick - 2 = 24, giving 22. If landTick - 2 falls
        // below countedEnd + 1, the lower bound wins and the sinking may end at or after the
        // landing.
        this.sunkEnd = Math.max(countedEnd + 1, Math.min(landTick - 2, baseSunkEnd));

        seedReserves();
    }

    /** A nominal-50-tick beat, scaled to the cast's real length; positive at any duration. */
    private int beat(int nominal) {
        // Example: nominal 5 at a 30-tick cast gives round(3.0) = 3. The floor of 1 keeps very
        // short casts from getting zero-length beats.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    private static float ease(float k) {
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    private void seedReserves() {
        for (int i = 0; i < RESERVES; i++) {
            Reserve r = new Reserve();
            // a little angular jitter so the reserves don't sit evenly spaced
            double a = (Math.PI * 2.0 / RESERVES) * i + rnd.nextDouble() * 0.35;
            r.out = new Vec3(Math.cos(a), 0, Math.sin(a));
            r.high = RESERVE_HIGH[i];
            reserves[i] = r;
            spurs[i] = null;
        }
    }

    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        Entity user = userEntity();
        if (user != null) {
            return drawnBox(user);
        }
        // caster gone: a stand-in box around the source point
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB casterBox() {
        // Falls back to a fresh measurement before the first tick has filled casterNow.
        return casterNow != null ? casterNow : measureCaster();
    }

    private double measureReach() {
        AABB b = casterBox();
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // Degenerate boxes, with all sides 0.001 or smaller, get a reach of 1.0 so motes and rings
        // keep a usable scale.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    private double casterHalf() {
        AABB b = casterBox();
        // Half of the wider horizontal side, floored at 0.05 so the orbit never collapses onto the
        // axis.
        return Math.max(0.05, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    /** Live reserve anchor on an orbit around the caster's posed box. */
    private Vec3 reserveAt(Reserve r) {
        AABB b = casterBox();
        Vec3 c = b.getCenter();
        // high is a fraction of the box height, so the orbit follows crouching or posed boxes.
        Vec3 axis = new Vec3(c.x, b.minY + b.getYsize() * r.high, c.z);
        return axis.add(r.out.scale(casterHalf() * RESERVE_OUT));
    }

    private float reserveLight(Reserve r, float t) {
        if (r.diedAt < 0) {
            return 1f;
        }
        // Fades linearly to 0 over DIE_TICKS ticks after the count. t may be fractional, so the
        // fade is smooth between ticks.
        return 1f - clamp01((t - r.diedAt) / DIE_TICKS);
    }

    private boolean casterGrounded() {
        AABB b = casterBox();
        Vec3 c = b.getCenter();
        // Grounded when the feet are within 0.55 or 35% of the box height above the surface,
        // whichever is larger. Tall boxes therefore tolerate more clearance.
        return b.minY - surfaceUnder(c.x, c.z, b.minY) <= Math.max(GROUND_CLEAR, b.getYsize() * 0.35);
    }

    private boolean victimGrounded() {
        return targetBox.minY - surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY)
                <= Math.max(GROUND_CLEAR, targetBox.getYsize() * 0.35);
    }

    /* --------------------------------------------------------------- tick ------------------ */

    @Override
    protected void onTick() {
        // Cached for this tick so the many reserveAt, reach and casterHalf calls share one box.
        // Render calls read this cached box between ticks.
        casterNow = measureCaster();      // posed this tick
        reachNow = measureReach();

        if (age == 1) {
            openAct();
        }
        // Runs before sinkAct on the same tick, so dead is already up to date when sinking and
        // ring radius use it.
        if (age <= sunkEnd) {
            countAct();
        }
        if (age > firstOut) {
            sinkAct();
        }
        // spent latches after the first strike, so spendAct runs once even though age stays at or
        // above landTick.
        if (age >= landTick && !spent) {
            spendAct();
        }
        if (spent) {
            emptyAct();
        }
        // Decays after the acts, so on the landing tick impact drops from 1 to 0.86 before the
        // first render.
        impact *= IMPACT_DECAY;
    }

    /** ACT 1 — the opening: a jump sound and the caster's thrust towards the landing. */
    private void openAct() {
        sound(casterBox().getCenter(), SoundEvents.BREEZE_JUMP, 0.55f, 0.95f);
        // Thrust length ends THRUST_LAG ticks before the landing beat and never goes below zero.
        thrustSelf(Math.max(0f, (landTick - 1) - THRUST_LAG));
    }

    /** ACT 2 — the counting: reserves are counted out one by one, all but the last.
     *  While any still docks, it sheds an occasional mote. */
    private void countAct() {
        // Integer division steps the count once per outGap ticks from firstOut. It is capped at
        // RESERVES - 1 so the last reserve stays docked until the strike spends it.
        int want = Math.min(RESERVES - 1, Math.max(0, (age - firstOut) / outGap + 1));
        // Guards ages before firstOut, where the truncating division alone would still give 1.
        if (age < firstOut) {
            want = 0;
        }
        // A loop rather than a single step, so a count that jumps by more than one in one tick
        // still marks every skipped reserve.
        while (dead < want) {
            Reserve r = reserves[dead];
            r.diedAt = age;
            dead++;
            Vec3 at = reserveAt(r);
            sound(at, SoundEvents.WOOL_HIT, 0.4f, 1.25f + 0.12f * dead);
            // dead was just incremented, so this fires on the fourth count, when one reserve is
            // left docked.
            if (dead == RESERVES - 1) {
                // the counting is over: one reserve left
                sound(at, SoundEvents.AMETHYST_BLOCK_BREAK, 0.3f, 1.6f);
            }
            for (int i = 0; i < 7; i++) {
                Vec3 out = r.out.add(jitter(0.7)).normalize();
                mote(at.add(jitter(reach() * 0.05)),
                        out.scale(reach() * (0.010 + rnd.nextDouble() * 0.014))
                                .add(0, reach() * 0.008, 0),
                        12 + rnd.nextInt(8), (float) (reach() * 0.03), PALE, FLASH, 0f, 0.93f);
            }
        }
        // every other tick, each reserve still docked sheds a mote
        if ((age & 1) == 0) {
            for (Reserve r : reserves) {
                if (r.diedAt < 0) {
                    mote(reserveAt(r).add(jitter(reach() * 0.035)),
                            jitter(reach() * 0.006), 9, (float) (reach() * 0.024),
                            BONE, PALE, 0f, 0.95f);
                }
            }
        }
    }

    /** ACT 3 — the sinking: progress from the first count to sunkEnd, eased into the carry,
     *  with motes rising off the caster while the carry is strong enough. */
    private void sinkAct() {
        // The divisor is kept at least 1, so equal sunkEnd and firstOut cannot divide by zero.
        sunk = clamp01((float) (age - firstOut) / Math.max(1, sunkEnd - firstOut));
        // Once spent, carried decays by 0.72 per tick instead of following the ease curve.
        // spendAct already zeroed it, so it stays 0.
        carried = spent ? carried * 0.72f : ease(sunk);
        if (spent || carried < 0.08f) {
            return;
        }
        // Gives 1 to 3 motes per tick. carried * 2.99 stays below 3 at carried = 1.
        int n = 1 + (int) (carried * 2.99f);
        for (int i = 0; i < n; i++) {
            mote(onCasterBody(),
                    jitter(reach() * 0.006).add(0, reach() * 0.004, 0),
                    10 + rnd.nextInt(6), (float) (reach() * 0.022 * (0.6 + carried * 0.6)),
                    rnd.nextBoolean() ? PALE : BONE, FLASH, 0f, 0.95f);
        }
        // Only fires while not spent, since the early return above skips it after the strike.
        if (age == sunkEnd) {
            sound(casterBox().getCenter(), SoundEvents.PISTON_CONTRACT, 0.45f, 0.8f);
        }
    }

    /** ACT 4 — the strike lands: spurs are aimed, the target is struck, and on a hit chips
     *  fly off the target and dust blooms under a grounded one. */
    private void spendAct() {
        spent = true;
        impact = 1f;
        carried = 0f;
        // any reserve still docked is spent with the strike
        for (Reserve r : reserves) {
            if (r.diedAt < 0) {
                r.diedAt = age;
            }
        }

        for (int i = 0; i < RESERVES; i++) {
            // Spurs are spaced evenly around the aim with small jitter and biased forward along
            // dir. They are drawn while impact lasts.
            spurs[i] = aroundAim(i * (Math.PI * 2.0 / RESERVES) + rnd.nextDouble() * 0.4)
                    .add(dir.scale(0.22)).add(jitter(0.2)).normalize();
        }
        Vec3 ip = impactPoint;
        sound(ip, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.85f);
        sound(ip, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.85f, 0.7f);
        sound(ip, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.7f);
        traumaNear(0.55f, 30.0);

        strikeTarget(1.5f, React.CRUMPLE);
        // Sounds, trauma and spurs already played. Only the body chips and dust need a hit.
        if (missed) {
            return;
        }

        // pale chips off the target body
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.55)).normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.30).add(0, 0.13, 0),
                    20 + rnd.nextInt(14), 0.07f * scale, rnd.nextBoolean() ? FLASH : PALE, BONE, CHIP_FALL, CHIP_DRAG);
        }
        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(onTargetBody(), out.scale(0.09 + rnd.nextDouble() * 0.13),
                    26 + rnd.nextInt(16), 0.055f * scale, TAN, BONE, CHIP_FALL, CHIP_DRAG);
        }

        if (!victimGrounded()) {
            return; // aerial hit: no ground to raise dust from
        }
        // touchdown dust: a flat bloom around the target's feet
        Vec3 g = groundAt(targetCenter.x, targetCenter.z);
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = g.add(flat.scale(0.5 + rnd.nextDouble() * 0.9));
            puff(groundAt(p.x, p.z).add(0, 0.04, 0).add(jitter(0.1)),
                    flat.scale(0.055 + rnd.nextDouble() * 0.045).add(0, 0.035, 0),
                    22 + rnd.nextInt(12), 0.24f, 0.038f, DUST, 0.3f, 0.002f, 0.93f);
        }
    }

    /** ACT 5 — the aftermath: every third tick a mote falls off the spent caster. */
    private void emptyAct() {
        if ((age % 3) != 0) {
            return;
        }
        mote(onCasterBody(), new Vec3(0, -reach() * 0.010, 0).add(jitter(reach() * 0.006)),
                26 + rnd.nextInt(10), (float) (reach() * 0.018), TAN, BONE, CHIP_FALL, CHIP_DRAG);
    }

    @Override
    protected void onMissed() {
        // Latched so repeated miss callbacks play the sweep sound once.
        if (whiffed) {
            return;
        }
        whiffed = true;
        sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.65f, 0.8f);
    }

    /* ----------------------------------------------------------- solid pass ---------------- */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawReserves(buffer, cam, camLeft, camUp, t);
        drawFloorRing(buffer, cam, t);
        if (impact > 0.03f) {
            drawSpending(buffer, cam, camLeft, camUp, t);
        }
    }

    private void drawReserves(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double r0 = reach() * 0.055;
        for (int i = 0; i < RESERVES; i++) {
            Reserve r = reserves[i];
            float light = reserveLight(r, t);
            if (light <= 0.02f) {
                continue;
            }
            boolean last = i == RESERVES - 1;
            // The last reserve swells with the carry and shrinks with the sinking. At sunk =
            // carried = 1 it is 1.10 times normal size.
            float grow = last ? 1f + 0.55f * carried - 0.45f * sunk : 1f;
            Vec3 at = reserveAt(r);
            float rad = (float) (r0 * grow * light);
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    rad * 2.1f, PALE, BONE, 0.40f * light * fade, 10);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    rad * 2.6f, rad * 0.5f, 4, FLASH, PALE, 0.55f * light * fade,
                    t * (last ? 0.14f : 0.07f) + i);
        }
    }

    private void drawFloorRing(VertexConsumer buffer, Vec3 cam, float t) {
        // After the strike the ring lives only while impact glows, then it stops drawing.
        if (spent && impact <= 0.03f) {
            return;
        }
        if (!casterGrounded()) {
            return; // no floor ring under an airborne caster
        }
        float light = spent ? impact : (0.35f + 0.55f * carried);
        if (light <= 0.03f) {
            return;
        }
        Vec3 c = casterGround();
        // Shrinks by RING_STEP reach per counted reserve. At 4 counted it is 0.85 - 0.52 = 0.33
        // times reach. The shrink happens in steps, not smoothly.
        float radius = (float) (reach() * (RING_OUT - RING_STEP * dead));
        float thick = (float) (reach() * 0.055);
        double spin = t * 0.02;
        for (int i = 0; i < RING_ARCS; i++) {
            double a0 = spin + (Math.PI * 2.0 / RING_ARCS) * i;
            double a1 = a0 + Math.PI * 2.0 / RING_ARCS;
            double mx = c.x + Math.cos((a0 + a1) * 0.5) * radius;
            double mz = c.z + Math.sin((a0 + a1) * 0.5) * radius;
            // Each arc is lifted to the surface height under its own midpoint, so the ring follows
            // uneven floor.
            double y = surfaceUnder(mx, mz, c.y) + FLOOR_LIFT;
            FxGeometry.ringArc(buffer, cam, c.x, y, c.z, radius, thick, a0, a1,
                    (i % 2 == 0) ? PALE : BONE, 0.42f * light * fade, 2);
        }
    }

    private void drawSpending(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // k grows from about 0.14 toward 1 as impact decays, driving the rail, face, spur and ring
        // expansion.
        float k = 1f - impact;

        // the rail behind the impact point, then the face disc and its ring
        float shock = (0.55f + k * 2.3f) * scale;
        FxGeometry.cylinder(buffer, cam, impactPoint, impactPoint.subtract(dir.scale(1.4 * scale)),
                0.05f * scale, shock, SHOCK_SIDES, FLASH, PALE, 0.60f * impact * fade, 0f);
        float face = (0.45f + k * 1.5f) * scale;
        FxGeometry.disc(buffer, cam, impactPoint, dir, face, FACE_SIDES, FLASH, PALE, 0.55f * impact * fade, 0f);
        FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z,
                dir, face * 0.85f, face * 0.16f, PALE, 0.50f * impact * fade, 16);

        // the spurs: a shard and a spike from the impact point out to each tip
        for (int i = 0; i < RESERVES; i++) {
            Vec3 dd = spurs[i];
            // Spurs stay null until the strike is spent.
            if (dd == null) {
                continue;
            }
            Vec3 tip = impactPoint.add(dd.scale((0.35 + k * 1.15) * scale));
            FxGeometry.shard(buffer, cam, impactPoint, tip, 0.085f * scale * impact,
                    BONE, FLASH, 0.65f * impact * fade);
            FxGeometry.spike(buffer, cam, camLeft, camUp, impactPoint, tip,
                    0.07f * scale * impact, PALE, FLASH, 0.70f * impact * fade);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                0.34f * scale * impact, 0.07f * scale, 4, FLASH, PALE, 0.35f * impact * fade, t * 0.12f);

        // the buckle on the victim's ground: a pale ring spreading under the body
        if (!victimGrounded()) {
            return;
        }
        Vec3 g = groundAt(targetCenter.x, targetCenter.z);
        float shockR = (0.60f + k * 2.1f) * scale;
        for (int i = 0; i < SHOCK_ARCS; i++) {
            double a0 = (Math.PI * 2.0 / SHOCK_ARCS) * i;
            double a1 = a0 + Math.PI * 2.0 / SHOCK_ARCS;
            double mx = g.x + Math.cos((a0 + a1) * 0.5) * shockR;
            double mz = g.z + Math.sin((a0 + a1) * 0.5) * shockR;
            double y = surfaceUnder(mx, mz, g.y) + FLOOR_LIFT;
            FxGeometry.ringArc(buffer, cam, g.x, y, g.z, shockR, 0.30f * scale,
                    a0, a1, PALE, 0.42f * impact * fade, 2);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        if (impact > 0.03f && !missed) {
            // The bruise grows from 0.35 to 1.25 times scale as impact decays. It is set back
            // along dir by a quarter of its radius.
            float r = (0.35f + (1f - impact) * 0.90f) * scale;
            FxGeometry.sphereBand(fog, cam, impactPoint.subtract(dir.scale(r * 0.25)),
                    dir, r, -0.7854f, POLE, BRUISE_RINGS, BRUISE_SIDES,
                    HIDE_DARK, HIDE, 0.30f * impact * fade, 0.45f * impact * fade);
        }
        // each counted-out reserve leaves a dark puff that fades over 11 ticks
        double r0 = reach() * 0.055;
        for (int i = 0; i < RESERVES; i++) {
            Reserve r = reserves[i];
            if (r.diedAt < 0) {
                continue;
            }
            // An 11-tick fade, longer than the 5-tick light fade, so the dark puff outlasts the
            // bright one.
            float cold = clamp01((t - r.diedAt) / 11f);
            // Skipped for the first fraction of a tick and after it fully fades.
            if (cold <= 0.02f || cold >= 1f) {
                continue;
            }
            Vec3 at = reserveAt(r);
            FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (r0 * 1.5 * (1f - cold * 0.45f)), HIDE_DARK, HIDE,
                    0.26f * (1f - cold) * fade, 8);
        }
    }
}
