package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Quick guard effect, timed in beats scaled onto the effect's duration:
 * <ol>
 *   <li>an arc line walks out across the caster's front ({@code call}),</li>
 *   <li>the lead foot plants with dust and sparks ({@code plant}),</li>
 *   <li>a railed fence rises along the arc ({@code raise}),</li>
 *   <li>and holds with occasional sparks and chain sounds ({@code stand}),</li>
 *   <li>until a streak strikes its centre and the wall flexes inward ({@code test}),</li>
 *   <li>after which the fence sinks away ({@code drop}).</li>
 * </ol>
 */
final class QuickGuardFx extends AbstractSelfFx {

    /** Authored effect length, in ticks, that the beats below are timed against. */
    private static final int NOMINAL = 40;
    private static final int CALL_N = 4;
    private static final int PLANT_N = 9;
    private static final int TEST_N = 20;
    private static final int DROP_N = 33;
    /** Offset subtracted from the tick before the plant when starting the stomp. */
    private static final int STOMP_TO_IMPACT = 5;
    /** How long the fence takes to rise to full height. */
    private static final int RAISE_TICKS = 3;
    /** How long the teardown animates before the wall is simply gone. */
    private static final int DROP_TICKS = 4;
    /** Ticks the streak head takes to reach the impact; also its lead on the test beat. */
    private static final int STREAK_TICKS = 4;
    /** The bead's trail lags behind it by half of this, in ticks. */
    private static final float SHEAR_TICKS = 3f;
    /** Per-tick settle of the test deformation after the column is hit. */
    private static final float FLEX_DECAY = 0.78f;
    /** Ticks for the bead to cross the arc once. */
    private static final float BEAD_PERIOD = 10f;

    /** Arc columns: odd so one runs dead-centre for the test. */
    private static final int COLUMNS = 13;
    private static final int MID = COLUMNS / 2;
    private static final int RAILS = 5;

    /** ±78° off facing. */
    private static final double ARC_HALF = Math.toRadians(78f);
    /** Minimum radius as a multiple of reach. */
    private static final double WALL_OUT = 0.9;
    /** Minimum radius as a multiple of girth — wider casters make wider walls. */
    private static final double WALL_CLEAR = 1.8;
    private static final double WALL_HEIGHT = 0.85;
    /** The lowest rail, as a fraction of wall height. */
    private static final double RAIL_LOW = 0.12;
    /** Mid-mass height of the test strike and the streak's aim point. */
    private static final double STRIKE_HEIGHT = 0.55;
    /** Test deformation depth as a fraction of girth. */
    private static final double FLEX_DEPTH = 0.16;
    /** Streak origin distance beyond the centre column, as a multiple of radius. */
    private static final double STREAK_FROM = 3.4;
    /** Ink lift above the ground, in blocks. */
    private static final double LIFT = 0.04;

    private static final int WHITE = 0xFFFFFFFF;
    private static final int FLASH = 0xFFFFE9B8;
    private static final int ORANGE = 0xFFFFA23A;
    private static final int DUST = 0xFF5A4E44;

    private final Vec3 forward;
    private final Vec3 right;
    private final int callEnd;
    private final int plantTick;
    private final int raiseEnd;
    private final int testTick;
    private final int dropTick;
    private final int streakBorn;

    private Vec3 hub = Vec3.ZERO;
    private double radius;
    private double wallHeight;
    private final double[] colX = new double[COLUMNS];
    private final double[] colZ = new double[COLUMNS];
    private final double[] colY = new double[COLUMNS];
    /** Unit vector from the caster outward to each column. */
    private final Vec3[] colOut = new Vec3[COLUMNS];
    private boolean surveyed;

    private float plantFlash;
    private float hitFlash;
    private float dropFlash;
    private float flex;
    /** Time the cached box values below were read at. */
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoReach;
    private double memoGirth;

    QuickGuardFx(Entity caster, Vec3 anchor, float amp, int life) {
        super(caster, anchor, amp, life);
        forward = facingOf(caster);
        // Horizontal right of facing (yaw 0 faces +Z in MC).
        right = new Vec3(forward.z, 0, -forward.x);
        // The plant stays at tick 6 or later, and at least 12 ticks before the end, so the later
        // beats keep room. Example: duration 40 gives beat(9) = 9, so plantTick = 9. Duration 20
        // gives beat(9) = 5, which is raised to 6.
        plantTick = Math.max(6, Math.min(duration - 12, beat(PLANT_N)));
        // The call must finish at least one tick before the plant, because plant() expects the
        // line to be fully drawn. It also never ends before tick 1.
        callEnd = Math.max(1, Math.min(plantTick - 1, beat(CALL_N)));
        raiseEnd = plantTick + RAISE_TICKS;
        // Test lands at least 3 ticks after the fence is fully up and 8 before the end. Example:
        // duration 40 gives beat(20) = 20, inside [raiseEnd + 3 = 15, 32], so testTick = 20.
        testTick = Math.max(raiseEnd + 3, Math.min(duration - 8, beat(TEST_N)));
        // The max comes inside the min, so the duration - 3 cap wins. On short effects the drop
        // may then come fewer than 5 ticks after the test, or even before it.
        dropTick = Math.min(duration - 3, Math.max(testTick + 5, beat(DROP_N)));
        // May be zero or negative when testTick is small. drawStreak then starts drawing from the
        // first frame.
        streakBorn = testTick - STREAK_TICKS;
    }

    /** Scale a nominal (40t) beat onto the effect's duration, never before tick 1. */
    private int beat(int nominalTick) {
        // Float division avoids truncating before rounding. Example: duration 30 gives 9 * 30 / 40
        // = 6.75, which rounds to 7.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private static Vec3 facingOf(Entity caster) {
        if (caster == null) return new Vec3(1, 0, 0);
        double rad = Math.toRadians(caster.getYRot());
        Vec3 f = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    // ── Current box: the posed target box, else the body ────────────────────

    private void frameAt(float pt) {
        // Memo is keyed on the exact time value. Repeated reads within one tick or frame reuse a
        // single box query. The NaN start never compares equal, so the first call always reads.
        if (pt == memoT) return;
        memoT = pt;
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : body();
        // Reach is the largest box extent. Girth is half the largest horizontal extent, roughly a
        // horizontal radius.
        memoReach = Math.max(memoBox.getYsize(),
                Math.max(memoBox.getXsize(), memoBox.getZsize()));
        memoGirth = Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5;
    }

    private AABB drawn(float pt) {
        frameAt(pt);
        return memoBox;
    }

    private double reach(float pt) {
        frameAt(pt);
        return memoReach;
    }

    private double girth(float pt) {
        frameAt(pt);
        return memoGirth;
    }

    // ── Survey: the wall is laid out exactly once ───────────────────────────

    private void survey() {
        // Layout is frozen on the first tick. Later caster movement or box changes do not move the
        // columns, and renderCore draws nothing until this has run.
        if (surveyed) return;
        surveyed = true;
        hub = casterGround();
        // The radius takes whichever bound is larger. Example: girth 0.3 and reach 1.8 give
        // max(0.54, 1.62) = 1.62 blocks.
        radius = Math.max(girth(age) * WALL_CLEAR, reach(age) * WALL_OUT);
        wallHeight = drawn(age).getYsize() * WALL_HEIGHT;
        // Columns fan across the frontal arc — never behind — each on its own ground.
        for (int i = 0; i < COLUMNS; i++) {
            // t runs 0..1 over 13 columns, so ang steps from -78° to +78° in 13° steps, with
            // column 6 exactly on forward.
            double t = (double) i / (COLUMNS - 1);
            double ang = -ARC_HALF + 2 * ARC_HALF * t;
            Vec3 out = forward.scale(Math.cos(ang)).add(right.scale(Math.sin(ang)));
            colOut[i] = out;
            colX[i] = hub.x + out.x * radius;
            colZ[i] = hub.z + out.z * radius;
            // Lifted slightly off the surface below the column.
            colY[i] = surfaceUnder(colX[i], colZ[i], hub.y) + LIFT;
        }
    }

    /** Linear blend of the arc line at {@code f} ∈ [0,1]. */
    private Vec3 linePoint(float f) {
        // Float rounding can make f land exactly on 1. In that case a = 12, and b is clamped so it
        // never indexes past the last column.
        double s = clamp01(f) * (COLUMNS - 1);
        int a = (int) s;
        int b = Math.min(COLUMNS - 1, a + 1);
        double u = s - a;
        return new Vec3(colX[a] + (colX[b] - colX[a]) * u, colY[a] + (colY[b] - colY[a]) * u,
                colZ[a] + (colZ[b] - colZ[a]) * u);
    }

    /**
     * Inward displacement of column {@code i} under the test shock: an oscillation that
     * decays with {@link #flex}, full at the centre and tapering linearly to 30% at the rim.
     */
    private double flexDepth(int i, float pt) {
        // Example: column 0 has nx = 1, so bell = 0.3. The middle column has nx = 0, so bell = 1.
        double nx = Math.abs(i - MID) / (double) MID;
        double bell = 1 - 0.70 * nx;
        // flex is set to 1 at the test and decays each tick. The cosine term makes the wall swing
        // in and out, starting fully inward at testTick.
        return flex * Math.cos((pt - testTick) * 1.3) * girth(pt) * FLEX_DEPTH * bell;
    }

    /** World point of column {@code i} at {@code h} blocks above its line, including the flex. */
    private Vec3 wallAt(int i, double h, float pt) {
        double push = flexDepth(i, pt);
        // Subtracting along colOut pushes the point toward the caster, which means inward.
        return new Vec3(colX[i] - colOut[i].x * push, colY[i] + h, colZ[i] - colOut[i].z * push);
    }

    /** The mid-mass strike point — where the streak lands and the rings bloom. */
    private Vec3 impact(float pt) {
        return wallAt(MID, wallHeight * STRIKE_HEIGHT, pt);
    }

    /** Where the incoming streak is born: out along the centre ray, at strike height. */
    private Vec3 streakFrom() {
        return new Vec3(colX[MID], colY[MID] + wallHeight * STRIKE_HEIGHT, colZ[MID])
                .add(colOut[MID].scale(radius * STREAK_FROM));
    }

    private float stroke(float pt) {
        // Guarded with max(1, ...) so it never divides by zero. Past callEnd, ease clamps the
        // stroke at 1.
        return ease(pt / Math.max(1, callEnd));
    }

    /** Share of the fence currently up: rises after the plant, sinks after the drop. */
    private float raise(float pt) {
        if (pt < plantTick) return 0f;
        float up = ease((pt - plantTick) / (float) RAISE_TICKS);
        // Before dropTick, the down term eases to 0, so only the rise applies.
        float down = ease((pt - dropTick) / (float) DROP_TICKS);
        return up * (1f - down);
    }

    private float dropped(float pt) {
        return ease((pt - dropTick) / (float) DROP_TICKS);
    }

    // ── Particles and sounds ────────────────────────────────────────────────

    @Override
    protected void onTick() {
        survey();

        if (age == 1) {
            // Schedules the stomp so its impact lines up with the plant. Example: plantTick 9
            // gives 9 - 1 - 5 = 3. The value is clamped at 0 for early plants.
            stompSelf(Math.max(0, plantTick - 1 - STOMP_TO_IMPACT));
            sound(center(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.85f);
        }
        if (age <= callEnd) callAct();
        if (age == plantTick) plant();
        // The test tick is skipped here so its own sparks and sound are not mixed with stand
        // sparks.
        if (age > plantTick && age < dropTick && age != testTick) standAct();
        if (age == testTick) test();
        if (age == dropTick) drop();

        // Flashes and flex decay every tick after their trigger. Example: hitFlash falls below
        // 0.03 after 18 ticks, which is when drawBlock stops.
        plantFlash *= 0.8f;
        hitFlash *= 0.82f;
        dropFlash *= 0.85f;
        flex *= FLEX_DECAY;
    }

    /** Beat 1: sparks trail the tip of the arc line as it walks out. */
    private void callAct() {
        float pt = stroke(age);
        Vec3 tip = linePoint(pt);
        // The sparks follow the stroke's direction of travel. Once the line is complete, there is
        // no movement, so they fall back to right.
        Vec3 ahead = linePoint(stroke(age + 1)).subtract(tip);
        Vec3 dir = ahead.lengthSqr() > 1.0E-6 ? ahead.normalize() : right;
        for (int c = 0; c < 3; c++) {
            mote(tip.add(jitter(girth(age) * 0.08)),
                    dir.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.02, 0),
                    8 + rnd.nextInt(6), (float) (girth(age) * 0.06) * scale,
                    c == 0 ? WHITE : FLASH, ORANGE, 0.002f, 0.9f);
        }
    }

    /** Beat 2: the lead foot plants — sounds, a light shake, dust and sparks. */
    private void plant() {
        plantFlash = 1f;
        Vec3 foot = leadFoot(feet());
        Vec3 floor = groundAt(foot.x, foot.z).add(0, LIFT, 0);
        sound(floor, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.75f);
        sound(floor, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 1.25f);
        sound(center(), SoundEvents.CHAIN_PLACE, 0.9f, 1.6f);
        sound(center(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.7f);
        traumaNear(0.08f, 16);

        double g = girth(age);
        // A ring of dust washing out from the foot.
        for (int i = 0; i < 12; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            puff(floor.add(out.scale(g * 0.25)), out.scale(0.03 + rnd.nextDouble() * 0.03).add(0, 0.025, 0),
                    18 + rnd.nextInt(8), (float) (g * 0.35), 0.02f, DUST, 0.22f, 0.0024f, 0.92f);
        }
        // Sparks thrown from the foot toward random points on the arc.
        for (int i = 0; i < 10; i++) {
            Vec3 p = linePoint(rnd.nextFloat());
            Vec3 d = p.subtract(floor);
            Vec3 dir = d.lengthSqr() > 1.0E-6 ? d.normalize() : forward;
            mote(floor.add(jitter(g * 0.1)), dir.scale(0.16 + rnd.nextDouble() * 0.08).add(0, 0.03, 0),
                    10 + rnd.nextInt(5), (float) (g * 0.07) * scale, FLASH, ORANGE, 0.0016f, 0.95f);
        }
    }

    /** Held stand: a quiet chain note now and then, and sparse rising sparks on the wall. */
    private void standAct() {
        // Stay silent while the fence is still rising.
        if (age < raiseEnd) return;
        if (age % 8 == 0) {
            sound(impact(age), SoundEvents.CHAIN_HIT, 0.2f, 1.6f + rnd.nextFloat() * 0.2f);
        }
        if (age % 3 == 0) {
            // A spark at a random column and height on the wall.
            int i = rnd.nextInt(COLUMNS);
            double h = wallHeight * (RAIL_LOW + rnd.nextDouble() * (1 - RAIL_LOW));
            mote(wallAt(i, h, age), new Vec3(0, 0.012, 0).add(jitter(0.006)),
                    8 + rnd.nextInt(4), (float) (girth(age) * 0.05) * scale, FLASH, ORANGE, 0f, 0.96f);
        }
    }

    /** The test: the strike lands dead-centre and the wall flexes inward. */
    private void test() {
        hitFlash = 1f;
        flex = 1f;
        Vec3 strike = impact(age);
        sound(strike, SoundEvents.SHIELD_BLOCK, 1f, 1.1f);
        sound(strike, SoundEvents.PLAYER_ATTACK_STRONG, 0.7f, 0.9f);
        sound(strike, SoundEvents.CHAIN_HIT, 0.6f, 1.35f);
        traumaNear(0.10f, 18);

        // Outward from the caster, so rebound sparks fly away from the wall's face.
        Vec3 rebound = colOut[MID]; // sparks fly outward from the centre column
        double g = girth(age);
        for (int i = 0; i < 18; i++) {
            mote(strike.add(jitter(g * 0.12)),
                    rebound.scale(0.08 + rnd.nextDouble() * 0.12).add(jitter(0.05)).add(0, 0.05, 0),
                    16 + rnd.nextInt(10), (float) (g * 0.06) * scale,
                    rnd.nextBoolean() ? WHITE : FLASH, ORANGE, 0.0045f, 0.93f);
        }
        // Dust kicked off the floor at the foot of the centre column, shed outward.
        Vec3 heel = new Vec3(colX[MID], colY[MID], colZ[MID]);
        for (int i = 0; i < 6; i++) {
            puff(heel.add(jitter(g * 0.2)), rebound.scale(0.02 + rnd.nextDouble() * 0.02).add(0, 0.03, 0),
                    16 + rnd.nextInt(8), (float) (g * 0.3), 0.018f, DUST, 0.2f, 0.0024f, 0.92f);
        }
    }

    /** The teardown: the fence comes down, shedding falling sparks along every column. */
    private void drop() {
        dropFlash = 1f;
        sound(center(), SoundEvents.CHAIN_BREAK, 0.5f, 1.3f);
        sound(center(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, 1.5f);
        // One falling spark per column at a random height.
        for (int i = 0; i < COLUMNS; i++) {
            double h = wallHeight * (0.3 + rnd.nextDouble() * 0.6);
            mote(wallAt(i, h, age), new Vec3(0, -0.02, 0).add(jitter(0.01)),
                    12 + rnd.nextInt(6), (float) (girth(age) * 0.06) * scale,
                    FLASH, ORANGE, 0.003f, 0.94f);
        }
    }

    // ── Drawing ─────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        // Skip drawing until the first tick has laid out the columns, because the column arrays
        // are all zero before then.
        if (!surveyed || fade <= 0.03f) return;
        drawLine(buffer, cam, left, up, pt);
        drawFence(buffer, cam, left, up, pt);
        drawStreak(buffer, cam, left, up, pt);
        drawBlock(buffer, cam, left, up, pt);
        drawBead(buffer, cam, left, up, pt);
    }

    /**
     * The arc line on the ground: an orange band under a bright core, walking out column
     * by column with a spark at the free end, fading once the fence drops.
     */
    private void drawLine(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        float k = stroke(pt);
        if (k <= 0.02f) return;
        float a = (0.40f + 0.30f * plantFlash + 0.25f * dropFlash) * (1f - 0.75f * dropped(pt)) * fade;
        double s = k * (COLUMNS - 1);
        // n is the number of whole columns reached so far. The extra tip point is added only when
        // the partial segment is more than 5% along, which avoids a near-zero last segment.
        int n = 1 + (int) s;
        boolean tip = n < COLUMNS && s - (n - 1) > 0.05;
        Vec3[] pts = new Vec3[tip ? n + 1 : n];
        for (int j = 0; j < pts.length; j++) {
            pts[j] = j < n ? new Vec3(colX[j], colY[j], colZ[j]) : linePoint(k); // partial tip
        }
        // A ribbon needs at least two points.
        if (pts.length < 2) return;
        double g = girth(pt);
        FxGeometry.ribbon(buffer, cam, left, up, pts,
                (float) (g * 0.30) * scale, (float) (g * 0.30) * scale, ORANGE, ORANGE, a * 0.6f, a * 0.6f);
        FxGeometry.ribbon(buffer, cam, left, up, pts,
                (float) (g * 0.10) * scale, (float) (g * 0.10) * scale, FLASH, WHITE, a, a);
        if (k < 1f) { // spark on the tip while the line is still walking
            Vec3 tipPt = pts[pts.length - 1];
            FxGeometry.spark(buffer, cam, left, up, tipPt.x, tipPt.y, tipPt.z,
                    (float) (g * 0.22) * scale, WHITE, FLASH, a);
        }
    }

    /**
     * The fence: five rails stacked up the wall, each a faint wide orange band under a core
     * that shifts from orange to white with the hit flash; the top rail is thicker and gets
     * an extra bright line. Posts with sparked heads stand on every other column.
     */
    private void drawFence(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        float r = raise(pt);
        if (r <= 0.02f) return;
        double g = girth(pt);
        float a = (0.55f + 0.25f * plantFlash + 0.35f * hitFlash) * r * fade;
        int core = FxGeometry.lerpColor(ORANGE, WHITE, hitFlash);

        for (int rail = 0; rail < RAILS; rail++) {
            // Rails are spread from 12% to 100% of the height, and all of them scale with raise. A
            // rising or sinking fence compresses toward the ground.
            double h = wallHeight * (RAIL_LOW + (1 - RAIL_LOW) * rail / (RAILS - 1)) * r;
            Vec3[] pts = new Vec3[COLUMNS];
            for (int i = 0; i < COLUMNS; i++) pts[i] = wallAt(i, h, pt);
            boolean cap = rail == RAILS - 1;
            float w = (float) (g * (cap ? 0.12 : 0.09)) * scale;
            FxGeometry.ribbon(buffer, cam, left, up, pts, w * 2.6f, w * 2.6f, ORANGE, ORANGE,
                    a * 0.14f, a * 0.14f); // faint glow under the rail
            FxGeometry.ribbon(buffer, cam, left, up, pts, w, w, core, core,
                    a * (cap ? 1f : 0.8f), a * (cap ? 1f : 0.8f));
            if (cap) {
                FxGeometry.ribbon(buffer, cam, left, up, pts, w * 0.4f, w * 0.4f, FLASH, FLASH, a, a);
            }
        }
        // Posts on every other column, from the ground to the current top.
        for (int i = 0; i < COLUMNS; i += 2) {
            Vec3 foot = wallAt(i, 0, pt);
            Vec3 head = wallAt(i, wallHeight * r, pt);
            FxGeometry.cylinder(buffer, cam, foot, head, (float) (g * 0.035), (float) (g * 0.025),
                    5, ORANGE, FLASH, a * 0.45f, a * 0.6f);
            FxGeometry.spark(buffer, cam, left, up, head.x, head.y, head.z,
                    (float) (g * 0.12) * scale, FLASH, ORANGE, a * 0.7f);
        }
    }

    /**
     * The incoming streak: from {@link #streakFrom} to the strike point, the head racing
     * ahead while the tail follows three ticks behind. It is born {@link #STREAK_TICKS}
     * before {@link #testTick}.
     */
    private void drawStreak(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (pt < streakBorn) return;
        float kh = clamp01((pt - streakBorn) / STREAK_TICKS);
        // The tail starts 3 ticks after the head. The streak disappears once the tail reaches the
        // strike, 7 ticks after streakBorn.
        float kt = clamp01((pt - streakBorn - 3f) / STREAK_TICKS);
        if (kt >= 1f) return;
        Vec3 born = streakFrom();
        Vec3 struck = impact(pt);
        Vec3 head = born.lerp(struck, kh);
        Vec3 tail = born.lerp(struck, kt);
        Vec3 mid = tail.lerp(head, 0.6);
        double g = girth(pt);
        float a = 0.85f * fade;

        Vec3[] pts = { tail, mid, head };
        // Tapered body widening from tail to head, FLASH fading into WHITE.
        FxGeometry.ribbon(buffer, cam, left, up, pts,
                (float) (g * 0.08) * scale, (float) (g * 0.24) * scale, FLASH, WHITE, a * 0.5f, a);
        FxGeometry.segment(buffer, cam, left, up, mid, head,
                (float) (g * 0.10) * scale, WHITE, a);
        Vec3 side = right.scale(g * 0.18);
        FxGeometry.segment(buffer, cam, left, up, mid.add(side), head.add(side),
                (float) (g * 0.04) * scale, FLASH, a * 0.6f);
        FxGeometry.segment(buffer, cam, left, up, mid.subtract(side), head.subtract(side),
                (float) (g * 0.04) * scale, FLASH, a * 0.6f);
    }

    /**
     * The block flash at the strike point, facing outward: a disc and two rings that widen
     * as the hit flash decays, and a four-point starburst that shrinks with it.
     */
    private void drawBlock(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (hitFlash <= 0.03f) return;
        // k grows as hitFlash decays, so the rings spread outward while the flash dims.
        float k = 1f - hitFlash; // ring bloom 0→1 as the flash decays
        Vec3 centre = impact(pt);
        Vec3 norm = colOut[MID];
        double g = girth(pt);
        float a = 0.75f * hitFlash * fade;

        FxGeometry.disc(buffer, cam, centre.add(norm.scale(g * 0.02)), norm,
                (float) (g * (0.15 + 0.9 * k)), 12, WHITE, FLASH, a * 0.6f, 0f);
        FxGeometry.ringDir(buffer, cam, centre.x, centre.y, centre.z, norm,
                (float) (g * (0.25 + 1.6 * k)), (float) (g * 0.12), WHITE, a, 20);
        FxGeometry.ringDir(buffer, cam, centre.x, centre.y, centre.z, norm,
                (float) (g * (0.15 + 1.0 * k)), (float) (g * 0.06), FLASH, a * 0.8f, 16);
        FxGeometry.starBurst(buffer, cam, left, up, centre.x, centre.y, centre.z,
                (float) (g * 0.55) * hitFlash, (float) (g * 0.14), 4, WHITE, FLASH, a * 0.8f, pt * 0.3f);
    }

    private Vec3 beadAt(float pt) {
        // The pattern repeats every 2 periods, one pass out and one pass back. Example: 15 ticks
        // after raiseEnd gives px = 1.5, so f = 0.5, which is mid-arc on the way back.
        float px = (pt - raiseEnd) / BEAD_PERIOD % 2f;
        float f = px < 1f ? px : 2f - px; // along the arc, then back again
        double s = f * (COLUMNS - 1);
        int a = (int) s;
        // When f is exactly 1, a is 12, and clamping b keeps it inside the arrays.
        int b = Math.min(COLUMNS - 1, a + 1);
        double h = wallHeight * raise(pt); // rides the top of the fence
        return wallAt(a, h, pt).lerp(wallAt(b, h, pt), s - a);
    }

    /**
     * A bright bead with a short trail walking back and forth along the top of the fence
     * while it stands.
     */
    private void drawBead(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        // pt is ≥ raiseEnd here, so px is never negative, and the tail time is clamped to the same
        // floor.
        if (pt < raiseEnd || pt >= dropTick) return;
        Vec3 bead = beadAt(pt);
        Vec3 tail = beadAt(Math.max(raiseEnd, pt - SHEAR_TICKS / 2f));
        double g = girth(pt);
        float a = 0.8f * fade;
        // Skip the trail when the bead has not moved, such as at a turnaround or on the first
        // frame.
        if (tail.distanceToSqr(bead) > 1.0E-6) {
            FxGeometry.segment(buffer, cam, left, up, tail, bead,
                    (float) (g * 0.08) * scale, FLASH, a * 0.5f);
        }
        FxGeometry.spark(buffer, cam, left, up, bead.x, bead.y, bead.z,
                (float) (g * 0.18) * scale, WHITE, FLASH, a);
    }
}
