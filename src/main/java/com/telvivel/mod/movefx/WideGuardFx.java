package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Wide guard. A crack runs both ways along an arc in front of the caster, eleven stone slabs
 * rise from it (center first, wings a beat behind), a sheet sweeps in across the arc and
 * strikes the wall, splitting off toward both wing tips, and finally the slabs sink back.
 *
 * <p>Arc edges and the sheet's floor are sampled from the terrain once ({@link #survey()}),
 * so the wall stands on uneven ground. Slab state is a continuous function of time, and
 * sizes follow the measured body box.</p>
 */
final class WideGuardFx extends AbstractSelfFx {

    // Palette.
    private static final int STONE = -8160656;           // rock body
    private static final int SLATE = -11120567;          // slab sides and top
    private static final int STONE_DARK = -13949406;     // shadowed rock / dust
    private static final int CRACK = -15593716;          // deep crack
    private static final int SEAM = -14726;              // warm crack line
    private static final int GLEAM = 0xFFFFFFFF;         // white core
    private static final int GRIT = -3557229;            // rubble pop
    private static final int DUST = -8753572;            // ground dust puffs
    private static final int SHEET = -4208946;           // the sweeping sheet

    // Nominal beats (42-tick timeline), scaled to the actual duration.
    private static final int NOMINAL = 42;
    private static final int CALL_N = 5;
    private static final int HEAVE_N = 9;
    private static final int BREAK_N = 24;
    private static final int DROP_N = 34;

    // Line geometry.
    private static final int POSTS = 11;
    private static final int MID = POSTS / 2;
    private static final double ARC_HALF = Math.toRadians(104);
    private static final double LINE_OUT = 1.45;         // arc radius per body reach
    private static final double LINE_CLEAR = 2.6;        // arc radius per body girth

    // Rise and sink timing (ticks); outer posts lag the center.
    private static final int RAISE_TICKS = 4;
    private static final int DROP_TICKS = 5;
    private static final float POST_LAG = 0.7F;

    // Sheet, split and shunt timing; wall shape.
    private static final int SHEET_TICKS = 6;
    private static final int SPLIT_TICKS = 8;
    private static final float SHUNT_DECAY = 0.80F;
    private static final double WALL_HEIGHT = 0.80;
    private static final double END_TAPER = 0.56;        // outer posts read lower (wall ends sink)
    private static final double SLAB_THICK = 0.34;
    private static final double SLAB_OVERLAP = 1.14;     // slabs overlap their neighbours
    private static final double BATTER = 0.17;
    private static final double SHUNT_DEPTH = 0.16;
    private static final double STRIKE_HEIGHT = 0.62;    // how high the sheet strikes the stone

    // Sweep of the sheet.
    private static final double SHEET_SPREAD = 1.12;     // sheet fans to this × ARC_HALF
    private static final int SHEET_SPANS = 14;
    private static final int SHEET_RUNGS = 4;
    private static final double SHEET_FROM = 2.9;        // starting radius factor of the sheet
    private static final double LIFT = 0.04;             // arc edges sit just above the ground
    private final Vec3 forward;
    private final Vec3 right;
    private final int callEnd;         // fissure fully open
    private final int heaveTick;       // the slabs rise
    private final int breakTick;       // the sheet strikes the wall
    private final int dropTick;        // the slabs sink
    private final int sheetBorn;       // the sheet begins to travel

    // Geometry surveyed once at the first tick.
    private final double[] edgeX = new double[POSTS + 1];
    private final double[] edgeZ = new double[POSTS + 1];
    private final double[] edgeY = new double[POSTS + 1];   // ground height per crest edge
    private final Vec3[] postOut = new Vec3[POSTS];        // horizontal outward unit per slab
    private final Vec3[] postAlong = new Vec3[POSTS];      // unit along the wall (rubble slide)
    private final double[][] sheetY = new double[SHEET_SPANS + 1][SHEET_RUNGS + 1];
    private Vec3 hub = Vec3.ZERO;
    private double radius;
    private double wallHeight;
    private boolean surveyed;

    // Crest flashes and the brief shunt.
    private float heaveFlash;
    private float hitFlash;
    private float dropFlash;
    private float shunt;

    // Body measurement cached per time value.
    private float memoT = Float.NaN;
    private double memoReach;
    private double memoGirth;
    private double memoHeight;

    WideGuardFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        forward = facingOf(user);
        right = new Vec3(forward.z, 0, -forward.x);

        // Every beat scaled by duration/NOMINAL, with the gaps between beats pinned.
        heaveTick = Math.max(2, Math.min(duration - 14, beat(HEAVE_N)));
        // Keeps the crack fully open before the slabs rise, so callAct and the heave never run on
        // the same tick.
        callEnd = Math.max(1, Math.min(heaveTick - 1, beat(CALL_N)));
        // The gap below duration - 8 keeps the break at least eight ticks after the heave, so the
        // slabs (RAISE_TICKS plus lag) finish rising before the strike; if duration is short this
        // lower bound wins over the cap.
        breakTick = Math.max(heaveTick + 4 + 4, Math.min(duration - 8, beat(BREAK_N)));
        // Max is applied inside min here, so the duration - 3 cap wins and the drop can land
        // before breakTick + 5 on very short durations.
        dropTick = Math.min(duration - 3, Math.max(breakTick + 5, beat(DROP_N)));
        // Can be below 1 or even negative when breakTick is small; drawSheet then starts drawing
        // from the first frame with a partial sweep.
        sheetBorn = breakTick - SHEET_TICKS;    // the sheet arrives exactly at the break
    }

    /** Nominal beat → this instance's duration. */
    private int beat(int nominal) {
        // Example with duration 84: HEAVE_N 9 becomes round(9 * 84 / 42) = 18; the float divisor
        // avoids integer truncation.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static Vec3 facingOf(Entity user) {
        if (user == null) {
            return new Vec3(1, 0, 0);
        }
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // A unit direction from sin/cos cannot be this short; the guard only matters if yaw is NaN
        // or infinite.
        if (f.lengthSqr() < 1.0E-6) {
            return new Vec3(1, 0, 0);
        }
        return f.normalize();
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : Math.min(1, k);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep: zero slope at both ends, so rises and sinks start and stop without a jolt;
        // ease(0.5) = 0.5.
        return e * e * (3 - 2 * e);
    }

    /** 포즈를 t 틱으로 돌려 놓고 한 번만 재어 둔다. */
    private void frameAt(float t) {
        // All three body measures are cached for one t, so reach, girth and stature called in the
        // same frame pose the box once; NaN start makes the first call always measure.
        if (t == memoT) {
            return;
        }
        memoT = t;
        AABB posed = posedTargetBox();
        // Falls back to the plain body box when no posed box is available.
        AABB b = posed != null ? posed : body();
        memoHeight = b.getYsize();
        // Example: a 0.6 x 1.8 x 0.6 box gives reach 1.8, girth 0.3, height 1.8.
        memoReach = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        memoGirth = Math.max(b.getXsize(), b.getZsize()) * 0.5;
    }

    /** 포즈를 t 틱으로 돌려 놓고 잰 최대 치수. */
    private double reach(float t) {
        frameAt(t);
        return memoReach;
    }

    private double girth(float t) {
        frameAt(t);
        return memoGirth;
    }

    /** 포즈를 t 틱으로 돌려 놓고 잰 키. */
    private double stature(float t) {
        frameAt(t);
        return memoHeight;
    }

    /** One-time: size the wall and sample ground heights along the arc and under the sheet. */
    private void survey() {
        if (surveyed) {
            return;
        }
        // Set before any sampling, so the survey runs exactly once even if a later step throws.
        surveyed = true;
        hub = casterGround();
        // Example: girth 0.3 and reach 1.8 give max(0.78, 2.61) = 2.61 blocks.
        radius = Math.max(girth(age) * LINE_CLEAR, reach(age) * LINE_OUT);   // adapts to body size
        wallHeight = stature(age) * WALL_HEIGHT;
        for (int i = 0; i <= POSTS; i++) {
            // POSTS + 1 edges bound POSTS slabs; edge 0 and edge POSTS are the wing tips at ±104
            // degrees.
            double a = -ARC_HALF + 2 * ARC_HALF * i / POSTS;
            double ex = hub.x + (forward.x * Math.cos(a) + right.x * Math.sin(a)) * radius;
            double ez = hub.z + (forward.z * Math.cos(a) + right.z * Math.sin(a)) * radius;
            edgeX[i] = ex;
            edgeZ[i] = ez;
            edgeY[i] = surfaceUnder(ex, ez, hub.y) + LIFT;
        }
        for (int i = 0; i < POSTS; i++) {
            double a = -ARC_HALF + 2 * ARC_HALF * (i + 0.5) / POSTS;   // zone center direction
            postOut[i] = forward.scale(Math.cos(a)).add(right.scale(Math.sin(a))).normalize();
            Vec3 run = new Vec3(edgeX[i + 1] - edgeX[i], 0, edgeZ[i + 1] - edgeZ[i]);
            // Falls back to the caster's right when two edges coincide (radius zero), so normalize
            // never sees a zero vector.
            postAlong[i] = run.lengthSqr() > 1.0E-9 ? run.normalize() : right;
        }
        // Floor heights under the sheet's sweep, sampled once on a grid so that every frame
        // reads them without probing the world.
        for (int b = 0; b <= SHEET_SPANS; b++) {
            // The sheet fans 12% wider than the wall arc so its leading edge overshoots the wing
            // tips.
            double a = -ARC_HALF * SHEET_SPREAD + 2 * ARC_HALF * SHEET_SPREAD * b / SHEET_SPANS;
            double cx = forward.x * Math.cos(a) + right.x * Math.sin(a);
            double cz = forward.z * Math.cos(a) + right.z * Math.sin(a);
            for (int r = 0; r <= SHEET_RUNGS; r++) {
                double out = sheetRadius(r / (float) SHEET_RUNGS);
                sheetY[b][r] = surfaceUnder(hub.x + cx * out, hub.z + cz * out, hub.y);
            }
        }
    }

    private Vec3 edge(int i) {
        return new Vec3(edgeX[i], edgeY[i], edgeZ[i]);
    }

    private Vec3 foot(int i, double k) {
        return edge(i).lerp(edge(i + 1), k);
    }

    private Vec3 arcPoint(double f) {
        // f is clamped to 0..1; f = 1 lands exactly on the last edge and is returned directly to
        // avoid reading edge POSTS + 1.
        double x = clamp01((float) f) * POSTS;
        int lo = (int) x;
        if (lo >= POSTS) {
            return edge(POSTS);
        }
        return edge(lo).lerp(edge(lo + 1), x - lo);
    }

    /** 기둥 i의 밑변 끝점(side -1/1) — 이웃과 겹치도록 SLAB_OVERLAP만큼 늘린 위치. */
    private Vec3 span(int i, int side) {
        Vec3 mid = foot(i, 0.5);
        Vec3 end = side < 0 ? edge(i) : edge(i + 1);
        // Scaling the half-span from the middle by 1.14 pushes each slab 14% past its edge,
        // closing gaps with neighbours on curved ground.
        return mid.add(end.subtract(mid).scale(SLAB_OVERLAP));
    }

    /** Length profile: full center, eased outer ends. */
    private double profile(int i) {
        double k = Math.abs(i - MID) / (double) MID;
        // Quadratic taper: the center post (k = 0) keeps full height, the outermost (k = 1) drops
        // to END_TAPER, 0.56.
        return 1.0 - (1.0 - END_TAPER) * k * k;
    }

    /** Each post rises lagged by its distance from the center post and sinks outer-first. */
    private float rise(int i, float t) {
        // With POST_LAG 0.7 the outermost posts, five from the center, start rising 3.5 ticks
        // after the center.
        float up = ease((t - heaveTick - Math.abs(i - MID) * POST_LAG) / RAISE_TICKS);
        // Sink lag is inverted: the center waits MID * 0.4 = 2 ticks, so the wing posts go down
        // first.
        float down = ease((t - dropTick - (MID - Math.abs(i - MID)) * 0.4F) / DROP_TICKS);
        return up * (1 - down);
    }

    /** The brief oscillating shunt after the break, scaled by girth. */
    private double shuntAt(float t) {
        // Shunt decays by SHUNT_DECAY each tick while the cosine swings it, so the wall rocks back
        // and forth and settles.
        return shunt * Math.cos((t - breakTick) * 1.1) * girth(t) * SHUNT_DEPTH;
    }

    /** Base corner of post i at end side (-1/1), pushed back by the shunt. */
    private Vec3 base(int i, int side, float t) {
        return span(i, side).subtract(postOut[i].scale(shuntAt(t)));
    }

    /** 기둥 i 윗변의 k(0~1) 위 월드 점 — 높이의 BATTER배만큼 바깥으로 기울인다. */
    private Vec3 crest(int i, double k, float t) {
        double h = wallHeight * profile(i) * rise(i, t);
        return base(i, -1, t).lerp(base(i, 1, t), k).add(postOut[i].scale(h * BATTER)).add(0, h, 0);
    }

    /** 가운데 기둥 윗변의 중점. */
    private Vec3 crestPoint(float t) {
        Vec3 l = crest(MID, 0.0, t);
        Vec3 r = crest(MID, 1.0, t);
        return l.lerp(r, 0.5);
    }

    /** The sheet's radius at depth k: starts wide and closes in on the wall. */
    private double sheetRadius(float k) {
        // Radius shrinks from 2.9 to 1.02 times the arc radius as k goes 0 to 1, ending just
        // beyond the wall.
        return radius * (SHEET_FROM - 1.88 * k);
    }

    /** Bilinear floor height where the sheet sweeps the arc fraction f at depth k. */
    private double sheetFloor(double f, float k) {
        double b = clamp01((float) f) * SHEET_SPANS;
        // Index is held one below the last cell so that b0 + 1 stays in range when f = 1; bf then
        // reaches 1.
        int b0 = Math.min(SHEET_SPANS - 1, (int) b);
        double bf = b - b0;
        double r = clamp01(k) * SHEET_RUNGS;
        int r0 = Math.min(SHEET_RUNGS - 1, (int) r);
        double rf = r - r0;
        double near = sheetY[b0][r0] + (sheetY[b0][r0 + 1] - sheetY[b0][r0]) * rf;
        double far = sheetY[b0 + 1][r0] + (sheetY[b0 + 1][r0 + 1] - sheetY[b0 + 1][r0]) * rf;
        return near + (far - near) * bf;
    }

    /** The sheet's point: arc fraction f, depth k, riding wallHeight*STRIKE_HEIGHT
     *  above the surveyed floor. */
    private Vec3 sheetPoint(double f, float k) {
        double a = -ARC_HALF * SHEET_SPREAD + 2 * ARC_HALF * SHEET_SPREAD * f;
        double r = sheetRadius(k);
        double x = hub.x + (forward.x * Math.cos(a) + right.x * Math.sin(a)) * r;
        double z = hub.z + (forward.z * Math.cos(a) + right.z * Math.sin(a)) * r;
        return new Vec3(x, sheetFloor(f, k) + wallHeight * STRIKE_HEIGHT, z);
    }

    /** The crack along the line opens until callEnd — continuous. */
    private float fissure(float t) {
        return ease(t / Math.max(1, callEnd));
    }

    private float dropped(float t) {
        return ease((t - dropTick) / (float) DROP_TICKS);
    }

    @Override
    protected void onTick() {
        survey();
        // Tick 1 carries the opening sounds; heaveTick is always at least 2 so they never overlap.
        if (age == 1) {
            sound(hub, SoundEvents.ROOTED_DIRT_BREAK, 0.55F, 0.7F);
            sound(center(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.45F, 0.95F);
        }
        if (age <= breakTick) {
            braceSelf(0.55F + 0.35F * ease((age - 1) / (float) Math.max(1, breakTick - 1)));
        }
        if (age <= callEnd) {
            callAct();
        }
        if (age == heaveTick) {
            heave();
        }
        // The break tick is skipped because breakAct emits its own burst that tick.
        if (age > heaveTick && age < dropTick && age != breakTick) {
            standAct();
        }
        if (age == breakTick) {
            breakAct();
        }
        if (age == dropTick) {
            settle();
        }
        // Flashes decay per tick whether or not they were set, so they fall off smoothly after
        // each beat.
        heaveFlash *= 0.82F;
        hitFlash *= 0.83F;
        dropFlash *= 0.86F;
        shunt *= SHUNT_DECAY;
    }

    /** The call: the line cracks open, grit runs with both fissure tips along the arc. */
    private void callAct() {
        float k = fissure(age);
        double g = girth(age);
        for (int s = -1; s <= 1; s += 2) {
            double f = 0.5 + s * 0.5 * k;        // fissure tip fraction
            Vec3 at = arcPoint(f);
            // Index is clamped because f reaches 0 or 1 at the tips, where f * POSTS would be
            // POSTS.
            Vec3 run = postAlong[Math.min(POSTS - 1, Math.max(0, (int) (f * POSTS)))].scale(s);
            for (int n = 0; n < 2; n++) {
                mote(at.add(jitter(g * 0.10)),
                        run.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.03 + rnd.nextDouble() * 0.02, 0),
                        9 + rnd.nextInt(6), (float) (g * 0.06) * scale, n == 0 ? GRIT : SEAM, STONE_DARK, 0.003F, 0.90F);
            }
        }
        if (age % 2 == 1) {
            sound(hub, SoundEvents.STONE_BREAK, 0.30F, 0.8F + k * 0.35F);
        }
    }

    /** The line RISES — center first, the wings a beat behind. */
    private void heave() {
        heaveFlash = 1;
        Vec3 crown = crestPoint(age);
        sound(crown, SoundEvents.DEEPSLATE_BREAK, 0.95F, 0.55F);
        sound(crown, SoundEvents.STONE_BREAK, 0.85F, 0.62F);
        sound(hub, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.80F, 0.6F);
        traumaNear(0.09F, 18.0);
        double g = girth(age);
        for (int i = 0; i < POSTS; i++) {
            Vec3 at = foot(i, 0.5);
            for (int k = 0; k < 4; k++) {
                mote(at.add(jitter(g * 0.18)).add(0, wallHeight * 0.20, 0),
                        postOut[i].scale(0.03 + rnd.nextDouble() * 0.06)
                                .add(jitter(0.04)).add(0, 0.10 + rnd.nextDouble() * 0.07, 0),
                        18 + rnd.nextInt(10), (float) (g * 0.07) * scale,
                        rnd.nextBoolean() ? GRIT : STONE, STONE_DARK, 0.0085F, 0.92F);
            }
            // The rising plate parts the dust at its base.
            for (int k = 0; k < 2; k++) {
                puff(at.add(jitter(g * 0.22)), postOut[i].scale(0.02 + rnd.nextDouble() * 0.03)
                        .add(0, 0.03, 0), 20 + rnd.nextInt(10), (float) (g * 0.40), 0.02F, DUST, 0.24F, 0.0026F, 0.91F);
            }
        }
    }

    /** Hold: grit trickles off a random crest, with an occasional stone rumble. */
    private void standAct() {
        // Waits for the center slab to finish rising before grit starts trickling.
        if (age < heaveTick + RAISE_TICKS) {
            return;
        }
        if (age % 9 == 0) {
            sound(crestPoint(age), SoundEvents.STONE_FALL, 0.22F, 0.8F + rnd.nextFloat() * 0.2F);
        }
        if (age % 3 == 0) {
            int i = rnd.nextInt(POSTS);
            double g = girth(age);
            Vec3 at = crest(i, rnd.nextDouble(), age);
            mote(at.add(jitter(g * 0.08)), postOut[i].scale(0.012)
                            .add(0, -0.01 - rnd.nextDouble() * 0.01, 0), 16 + rnd.nextInt(8),
                    (float) (g * 0.05) * scale, GRIT, DUST, 0.0035F, 0.94F);
        }
    }

    /** The strike: the crests flash, the wall shunts, rubble bursts from the faces. */
    private void breakAct() {
        hitFlash = 1;
        shunt = 1;
        Vec3 at = crestPoint(age);
        sound(at, SoundEvents.ANVIL_LAND, 0.95F, 0.55F);
        sound(at, SoundEvents.DEEPSLATE_BREAK, 0.80F, 0.60F);
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.65F, 0.90F);
        sound(hub, SoundEvents.NOTE_BLOCK_BASS.value(), 0.70F, 0.55F);
        traumaNear(0.13F, 20.0);
        double g = girth(age);
        for (int i = 0; i < POSTS; i++) {
            // Rubble from each face and dust at its foot.
            Vec3 face = crest(i, 0.5, age).subtract(0, wallHeight * profile(i) * 0.3, 0);
            // The center face bursts twice as much rubble as the others because the sheet strikes
            // it.
            int n = (i == MID) ? 6 : 3;
            for (int k = 0; k < n; k++) {
                mote(face.add(jitter(g * 0.16)),
                        postOut[i].scale(0.09 + rnd.nextDouble() * 0.13)
                                .add(jitter(0.05)).add(0, 0.07 + rnd.nextDouble() * 0.06, 0),
                        20 + rnd.nextInt(12), (float) (g * 0.07) * scale,
                        rnd.nextBoolean() ? STONE : GRIT, STONE_DARK, 0.009F, 0.93F);
            }
            for (int k = 0; k < 2; k++) {
                puff(foot(i, 0.5).add(jitter(g * 0.20)), postOut[i].scale(0.03 + rnd.nextDouble() * 0.03)
                        .add(0, 0.026, 0), 18 + rnd.nextInt(8), (float) (g * 0.34), 0.018F, DUST, 0.22F, 0.0026F, 0.92F);
            }
        }
        // Shards fly off toward each wing tip.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 end = s < 0 ? edge(0) : edge(POSTS);
            Vec3 away = end.subtract(hub).normalize();
            for (int k = 0; k < 8; k++) {
                mote(at.lerp(end, 0.2 + rnd.nextDouble() * 0.8).add(0, wallHeight * 0.35, 0)
                                .add(jitter(g * 0.20)),
                        away.scale(0.16 + rnd.nextDouble() * 0.12).add(0, 0.02, 0),
                        12 + rnd.nextInt(6), (float) (g * 0.06) * scale, SHEET, GLEAM, 0.002F, 0.94F);
            }
        }
    }

    /** The slabs sink: settle puffs at the base, grit falling from the crests. */
    private void settle() {
        dropFlash = 1;
        sound(hub, SoundEvents.STONE_FALL, 0.55F, 0.65F);
        sound(hub, SoundEvents.ROOTED_DIRT_BREAK, 0.45F, 0.70F);
        double g = girth(age);
        for (int i = 0; i < POSTS; i++) {
            puff(foot(i, 0.5).add(jitter(g * 0.18)), postOut[i].scale(0.025 + rnd.nextDouble() * 0.02)
                    .add(0, 0.022, 0), 22 + rnd.nextInt(10), (float) (g * 0.38), 0.020F, DUST, 0.20F, 0.0024F, 0.92F);
            mote(crest(i, rnd.nextDouble(), age), new Vec3(0, -0.03, 0).add(jitter(0.012)),
                    14 + rnd.nextInt(6), (float) (g * 0.06) * scale, GRIT, DUST, 0.006F, 0.93F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the first tick has surveyed the ground, since the edge arrays
        // are still empty.
        if (!surveyed || fade <= 0.03F) {
            return;
        }
        drawFissure(buffer, cam, camLeft, camUp, t);
        drawSeams(buffer, cam, camLeft, camUp, t);
        drawSheet(buffer, cam, camLeft, camUp, t);
        drawSplit(buffer, cam, camLeft, camUp, t);
    }

    /** The line being drawn: a warm crack racing out both ways, tip white-hot, then fading. */
    private void drawFissure(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = fissure(t);
        if (k <= 0.02F) {
            return;
        }
        float a = (0.35F + 0.35F * heaveFlash + 0.30F * hitFlash) * (1 - 0.8F * dropped(t)) * fade;
        if (a <= 0.02F) {
            return;
        }
        double g = girth(t);
        double half = k * 0.5;
        int steps = 22;
        Vec3 prev = null;
        for (int i = 0; i <= steps; i++) {
            double f = i / (double) steps;
            // Segments outside the open part of the crack break the strip, so it only spans the
            // opened middle.
            if (f < 0.5 - half || f > 0.5 + half) {
                prev = null;
                continue;
            }
            Vec3 at = arcPoint(f).add(0, 0.02, 0);
            if (prev != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at,
                        (float) (g * 0.26) * scale, CRACK, a * 0.5F);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at,
                        (float) (g * 0.09) * scale, SEAM, a);
            }
            prev = at;
        }
        // Tips glow only while the crack is still spreading.
        if (k < 1.0F) {
            for (int s = -1; s <= 1; s += 2) {
                Vec3 head = arcPoint(0.5 + s * half);
                FxGeometry.spark(buffer, cam, camLeft, camUp, head.x, head.y, head.z,
                        (float) (g * 0.20) * scale, GLEAM, SEAM, a);
            }
        }
    }

    /** The raised wall: a bright seam along every risen crest, with sparks at the center
     *  crest and, during the hit flash, on every crest. */
    private void drawSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double g = girth(t);
        for (int i = 0; i < POSTS; i++) {
            float r = rise(i, t);
            if (r <= 0.03F) {
                continue;
            }
            float a = (0.42F + 0.30F * heaveFlash + 0.45F * hitFlash) * r * fade;
            Vec3 cl = crest(i, 0, t);
            Vec3 cr = crest(i, 1, t);
            FxGeometry.segment(buffer, cam, camLeft, camUp, cl, cr,
                    (float) (g * 0.22) * scale, FxGeometry.lerpColor(SEAM, GLEAM, hitFlash), a * 0.35F);
            FxGeometry.segment(buffer, cam, camLeft, camUp, cl, cr, (float) (g * 0.08) * scale, GLEAM, a);
            if (i == MID || hitFlash > 0.2F) {
                Vec3 mid = cl.lerp(cr, 0.5);
                FxGeometry.spark(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                        (float) (g * (0.12 + 0.30 * hitFlash)) * scale, GLEAM, SEAM, a * 0.8F);
            }
        }
    }

    /** The sheet sweeping in across the arc toward the wall before the break: a fading
     *  curtain under a bright leading edge. */
    private void drawSheet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn through the break tick inclusive so the fully arrived sheet shows the frame it
        // strikes.
        if (t < sheetBorn || t >= breakTick + 1) {
            return;
        }
        float k = clamp01((t - sheetBorn) / SHEET_TICKS);
        float a = (0.16F + 0.34F * k) * fade;
        double g = girth(t);
        int steps = SHEET_SPANS;
        Vec3[] lead = new Vec3[steps + 1];
        for (int i = 0; i <= steps; i++) {
            lead[i] = sheetPoint(i / (double) steps, k);    // sheetPoint already rides STRIKE_HEIGHT
        }
        // The curtain's trailing edge uses a depth 0.22 behind, clamped at 0, so early on it
        // collapses toward the lead.
        float kb = clamp01(k - 0.22F);                      // the sheet's body trails its leading edge
        for (int i = 0; i < steps; i++) {
            Vec3 b0 = sheetPoint(i / (double) steps, kb);
            Vec3 b1 = sheetPoint((i + 1) / (double) steps, kb);
            double drop = wallHeight * 0.34;                // the curtain's height
            // Alpha falls to 0 on the lower edge so the curtain fades into the ground.
            FxGeometry.quadShaded(buffer, cam,
                    lead[i].x, lead[i].y, lead[i].z, SHEET, a * 0.8F,
                    lead[i + 1].x, lead[i + 1].y, lead[i + 1].z, SHEET, a * 0.8F,
                    b1.x, b1.y - drop, b1.z, SHEET, 0.0F,
                    b0.x, b0.y - drop, b0.z, SHEET, 0.0F);
        }
        // The hard bright leading edge.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, lead, (float) (g * 0.18) * scale,
                (float) (g * 0.18) * scale, GLEAM, SHEET, a * 1.6F, a * 1.2F);
    }

    /** The split: two tapering ribbons shoot from the center crest out past the wing tips. */
    private void drawSplit(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = clamp01((t - breakTick) / SPLIT_TICKS);
        // Checked after computing k because before the break k clamps to 0 and would otherwise
        // draw.
        if (t < breakTick || k >= 1.0F) {
            return;
        }
        float a = (1 - k) * 0.7F * fade;
        double g = girth(t);
        Vec3 from = crestPoint(t);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 end = s < 0 ? edge(0) : edge(POSTS);
            Vec3 away = end.subtract(hub).normalize();
            // Three-point path, bowed upward early on.
            Vec3 tip = end.add(0, wallHeight * STRIKE_HEIGHT, 0).add(away.scale(radius * 0.9 * k));
            Vec3 mid = from.lerp(tip, 0.55).add(0, wallHeight * 0.16 * (1 - k), 0);
            Vec3[] path = new Vec3[]{from, mid, tip};
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path,
                    (float) (g * 0.30) * scale, (float) (g * 0.05) * scale, GLEAM, SHEET, a, 0.0F);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!surveyed || fade <= 0.03F) {
            return;
        }
        float a = 0.94F * fade;
        for (int i = 0; i < POSTS; i++) {
            float r = rise(i, t);
            if (r <= 0.02F) {
                continue;
            }
            drawSlab(fog, cam, i, t, a);
        }
        drawTrench(fog, cam, t, a);
    }

    /** 기둥 하나를 두께 있는 슬래브로 그린다 — 앞면, 뒷면, 양 옆면, 윗면. */
    private void drawSlab(VertexConsumer fog, Vec3 cam, int i, float t, float a) {
        Vec3 bl = base(i, -1, t);
        Vec3 br = base(i, 1, t);
        Vec3 cl = crest(i, 0, t);
        Vec3 cr = crest(i, 1, t);
        Vec3 back = postOut[i].scale(-girth(t) * SLAB_THICK);           // toward the caster
        Vec3 bl2 = bl.add(back);
        Vec3 br2 = br.add(back);
        // The back top edge uses only 72% of the thickness, so each slab narrows toward its crest.
        Vec3 cl2 = cl.add(back.scale(0.72));
        Vec3 cr2 = cr.add(back.scale(0.72));
        // Vertex order sets each face's winding; keep it when editing so faces stay turned
        // outward.
        FxGeometry.quadFace(fog, cam, bl.x, bl.y, bl.z, br.x, br.y, br.z, cr.x, cr.y, cr.z,
                cl.x, cl.y, cl.z, STONE, a);                            // outer face
        FxGeometry.quadFace(fog, cam, br2.x, br2.y, br2.z, bl2.x, bl2.y, bl2.z,
                cl2.x, cl2.y, cl2.z, cr2.x, cr2.y, cr2.z, STONE_DARK, a); // rear face
        FxGeometry.quadFace(fog, cam, bl2.x, bl2.y, bl2.z, bl.x, bl.y, bl.z,
                cl.x, cl.y, cl.z, cl2.x, cl2.y, cl2.z, SLATE, a);       // left side
        FxGeometry.quadFace(fog, cam, br.x, br.y, br.z, br2.x, br2.y, br2.z,
                cr2.x, cr2.y, cr2.z, cr.x, cr.y, cr.z, SLATE, a);       // right side
        FxGeometry.quadFace(fog, cam, cl.x, cl.y, cl.z, cr.x, cr.y, cr.z,
                cr2.x, cr2.y, cr2.z, cl2.x, cl2.y, cl2.z, SLATE, a);    // top
    }

    /** 갈라진 땅의 틈 — 균열이 열린 만큼 벌어지고, 기둥이 가라앉으며 닫힌다. */
    private void drawTrench(VertexConsumer fog, Vec3 cam, float t, float a) {
        // The trench widens with the crack and closes as the slabs sink.
        float open = fissure(t) * (1 - dropped(t));
        if (open <= 0.03F) {
            return;
        }
        double half = girth(t) * 0.20 * open;
        float alpha = a * 0.85F * open;
        for (int i = 0; i < POSTS; i++) {
            Vec3 e0 = edge(i);
            Vec3 e1 = edge(i + 1);
            Vec3 c = postOut[i].scale(half);
            FxGeometry.quadFace(fog, cam, e0.x - c.x, e0.y, e0.z - c.z, e1.x - c.x, e1.y, e1.z - c.z,
                    e1.x + c.x, e1.y, e1.z + c.z, e0.x + c.x, e0.y, e0.z + c.z, CRACK, alpha);
        }
    }
}
