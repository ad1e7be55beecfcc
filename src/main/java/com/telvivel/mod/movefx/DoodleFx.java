package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A doodle is drawn stroke by stroke onto a round sheet of paper hung in front of
 * the caster. The sheet then rises and tears into copies: one for the caster and
 * one for each of up to two nearby allies behind them. Each copy travels to its
 * body, flashes, flicks ink and is absorbed, while the drawing left on the easel
 * breaks apart into falling ink.
 */
final class DoodleFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int INK = 0xFF16120F;
    private static final int INK_WET = 0xFF39301F;
    private static final int PAPER = 0xFFFFF4D6;
    private static final int PAPER_DIM = 0xFFB9A778;
    /** Accent colour, picked by the target's id. */
    private static final int[] LIFTED = {0xFF6FD3FF, 0xFFFF9E5C, 0xFF8CE06A, 0xFFE77BD4, 0xFFFFD75E, 0xFF9C8CFF};

    // ---- beats (nominal) ----
    private static final int NOMINAL = 50;
    private static final int DRAW_N = 18;     // the doodle is drawn onto the sheet
    private static final int LIFT_N = 32;     // the sheet rises and tears into copies
    private static final int SETTLE_N = 42;   // copies travel to their bodies and are absorbed
    private static final int END_N = 50;      // the easel drawing breaks apart into falling ink

    // ---- the doodle: normalized strokes (x right, y up) ----
    /** Body · head · left ear · right ear · left leg · right leg · tail · eye · eye · smile. */
    private static final double[][][] PICTURE = {
            {{0.46, -0.18}, {0.41, -0.02}, {0.24, 0.12}, {0.02, 0.16}, {-0.22, 0.11}, {-0.40, -0.03},
                    {-0.48, -0.20}, {-0.41, -0.38}, {-0.23, -0.50}, {0.0, -0.54}, {0.24, -0.49}, {0.42, -0.36},
                    {0.46, -0.18}},
            {{0.30, 0.44}, {0.24, 0.62}, {0.08, 0.72}, {-0.10, 0.71}, {-0.26, 0.60}, {-0.31, 0.43},
                    {-0.24, 0.26}, {-0.08, 0.18}, {0.10, 0.19}, {0.25, 0.29}, {0.30, 0.44}},
            {{-0.26, 0.62}, {-0.44, 1.00}, {-0.06, 0.70}},
            {{0.26, 0.62}, {0.44, 1.00}, {0.06, 0.70}},
            {{-0.20, -0.52}, {-0.26, -0.80}, {-0.40, -0.84}},
            {{0.20, -0.52}, {0.26, -0.80}, {0.40, -0.84}},
            {{0.44, -0.28}, {0.62, -0.34}, {0.78, -0.22}, {0.80, -0.02}, {0.66, 0.06}, {0.58, -0.02}},
            {{-0.055, 0.50}, {-0.11, 0.555}, {-0.165, 0.50}, {-0.11, 0.445}, {-0.055, 0.50}},
            {{0.165, 0.50}, {0.11, 0.555}, {0.055, 0.50}, {0.11, 0.445}, {0.165, 0.50}},
            {{-0.17, 0.33}, {-0.08, 0.26}, {0.0, 0.24}, {0.08, 0.26}, {0.17, 0.33}}};

    /**
     * Total number of drawable segments, one fewer than the point count of each stroke. The drift
     * arrays and the pen range 0..SEGMENTS are sized from it.
     */
    private static final int SEGMENTS = countSegments();

    // ---- rendering ----
    private static final int INK_SIDES = 3;
    private static final int PAPER_SIDES = 14; // the paper sheets are round

    // ---- the split ----
    private static final int COPIES_MAX = 3;
    private static final double ALLY_RANGE = 8.0;
    private static final double ALLY_DOT = -0.15;
    private static final double USER_PROBE = 3.0;
    private static final double SPLIT_SPREAD = 1.15;
    private static final double LONE_SPREAD = 0.9;
    private static final double PEEL_OUT = 0.4;
    private static final float COPY_SIZE = 0.55F;

    // ---- the gift ----
    private static final float GIVE_TRAVEL = 6.0F;
    private static final int GIVE_STAGGER = 2;
    private static final float ABSORB_N = 5.0F;
    /** Lowest easel height above the floor, in sheet sizes. */
    private static final double SHEET_LIFT = 0.95;
    private static final double PIC_CAP = 2.2;

    // ---- the snap ----
    private static final double INK_GRAVITY = 0.012;
    private static final int FLICKS = 10;
    private static final int FLICK_POINTS = 4;

    // ---- glint ----
    private static final float GLINT_R = 0.26F;
    private static final float GLINT_A = 0.26F;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // ---- resolved on the first tick ----
    private double floorY;
    private double pic = 1.0;
    private Vec3 casterCenter;
    private double casterSpan = 1.0;
    private int casterId = -1;

    // ---- the easel: the sheet, fixed in space, faces back toward the caster ----
    private Vec3 easelAnchor;
    private Vec3 easelRight = new Vec3(1.0, 0.0, 0.0);
    private Vec3 easelOut = new Vec3(0.0, 0.0, 1.0);
    private int strokesDone;

    private static final class Copy {
        Vec3 station;
        Vec3 body;
        Vec3 normal;
        double spread;
        int leaves;
        boolean given;
        float flash;
    }

    private final List<Copy> copies = new ArrayList<>();

    // ---- rolled once ----
    private final double[] driftX = new double[SEGMENTS];
    private final double[] driftZ = new double[SEGMENTS];
    private final double[] driftSpin = new double[SEGMENTS];

    private final int drawEnd;
    private final int splitAt;
    private final int liftEnd;
    private final int settleEnd;
    private final int endTick;
    private final int lifted;
    private float splitFlash;
    private float runFlash;

    DoodleFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.drawEnd = beat(DRAW_N);
        // Each later beat is forced a minimum number of ticks past the one before. Very short
        // durations therefore still keep every act in order, with the lift and settle at least 6
        // ticks long, at the cost of endTick possibly exceeding the duration.
        this.liftEnd = Math.max(drawEnd + 6, beat(LIFT_N));
        // The tear starts partway through the lift.
        this.splitAt = drawEnd + Math.max(2, Math.round((liftEnd - drawEnd) * 0.45F));
        this.settleEnd = Math.max(liftEnd + 6, beat(SETTLE_N));
        this.endTick = Math.max(settleEnd + 4, beat(END_N));
        // floorMod keeps the index non-negative even for negative ids. With no target, index 0 is
        // used.
        this.lifted = LIFTED[Math.floorMod(target == null ? 0 : target.getId(), LIFTED.length)];
        for (int i = 0; i < SEGMENTS; i++) {
            driftX[i] = (rnd.nextDouble() - 0.5) * 0.05;
            driftZ[i] = (rnd.nextDouble() - 0.5) * 0.05;
            driftSpin[i] = (rnd.nextDouble() - 0.5) * 0.9;
        }
    }

    private static int countSegments() {
        int n = 0;
        for (double[][] stroke : PICTURE) n += stroke.length - 1;
        return n;
    }

    /** A nominal beat at 50 ticks, scaled to this move's real length. */
    private int beat(int nominal) {
        // Example: with duration 30, a nominal 18 becomes round(10.8) = 11. The result is never
        // below 1, so drawEnd can safely be used as a divisor in pen().
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private Vec3 across() {
        Vec3 right = new Vec3(-dir.z, 0.0, dir.x);
        return right.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
    }

    private static Vec3 rightOf(Vec3 n) {
        Vec3 r = n.cross(UP);
        return r.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : r.normalize();
    }

    private static Vec3 upOf(Vec3 n, Vec3 r) {
        Vec3 u = r.cross(n);
        return u.lengthSqr() < 1.0e-6 ? UP : u.normalize();
    }

    /** How far in front of the source the sheet hangs. */
    private double out() {
        // The sheet sits at least 0.8 out, but no further than about 45% of the distance to the
        // target's surface, so it stays between the source and the target.
        return Math.min(
                Math.max(0.8, pic * 0.85),
                Math.max(0.8, surfaceDist * 0.45));
    }

    /** Pin the easel: the sheet stands perpendicular to the move's direction, in front of the source. */
    private void hangSheet() {
        easelRight = across();
        easelOut = dir;
        Vec3 flat = source.add(dir.scale(out()));
        double low = floorY + pic * SHEET_LIFT;
        // The anchor is raised to at least SHEET_LIFT sheet sizes above the floor, so a low source
        // still leaves the whole picture above ground.
        easelAnchor = new Vec3(flat.x, Math.max(source.y + pic * 0.18, low), flat.z);
    }

    /** Where the sheet hangs at t — rising during the lift, then fixed. */
    private Vec3 easel(float t) {
        // Lazily hangs the sheet if it is queried before the first tick has pinned it.
        if (easelAnchor == null) hangSheet(); // not hung yet
        double rise = t <= drawEnd ? 0.0
                : pic * 0.55 * clamp01((t - drawEnd) / Math.max(1, liftEnd - drawEnd));
        return easelAnchor.add(0.0, rise, 0.0);
    }

    // ---- easing helpers ----

    private float pen(float t) {
        return SEGMENTS * clamp01(t / drawEnd);
    }

    private float split(float t) {
        if (t <= splitAt) return 0.0F;
        float k = clamp01((t - splitAt) / Math.max(1, liftEnd - splitAt));
        // Smoothstep 3k² − 2k³, which eases in and out. The same curve is used in give().
        return k * k * (3.0F - 2.0F * k);
    }

    private float give(Copy c, float t) {
        float k = clamp01((t - c.leaves) / GIVE_TRAVEL);
        return k * k * (3.0F - 2.0F * k);
    }

    private float run(float t) {
        if (t <= settleEnd) return 0.0F;
        // Divides by endTick − 1 − settleEnd so that run reaches 1 one tick before endTick,
        // leaving the easel sheet fully faded on the final tick.
        return clamp01((t - settleEnd) / Math.max(1, endTick - 1 - settleEnd));
    }

    private float absorbed(Copy c, float t) {
        // Only starts once deliver() has marked the copy given, so absorption never begins before
        // the travel finishes.
        return c.given ? clamp01((t - (c.leaves + GIVE_TRAVEL)) / ABSORB_N) : 0.0F;
    }

    // ---- the sheets' paths: paper on the easel → tear off → station at the body → absorbed ----

    /** Where the sheet sits. {@code absorbed} pulls it into the body it was given to. */
    private Vec3 copyAt(Copy c, float t) {
        float tear = split(t);
        Vec3 peeled = easel(t)
                .add(easelRight.scale(c.spread * tear * pic * SPLIT_SPREAD))
                .add(easelOut.scale(tear * pic * PEEL_OUT));
        Vec3 at = peeled.lerp(c.station, give(c, t));
        float in = absorbed(c, t);
        if (in > 0) at = at.lerp(c.body, in);
        // Keep the sheet above the floor.
        double low = floorY + copyScale(c, t) * 0.95;
        return new Vec3(at.x, Math.max(low, at.y), at.z);
    }

    /** Size: grows as it tears off, shrinks as it is given and absorbed. */
    private double copyScale(Copy c, float t) {
        // Zero until the tear starts, because split() is 0. It shrinks to 28% while travelling and
        // to 0 when fully absorbed.
        return pic * COPY_SIZE * split(t) * (1.0 - 0.72 * give(c, t)) * (1.0F - absorbed(c, t));
    }

    /** Facing: the easel's facing → tilted while peeling → facing the easel from the body at the station. */
    private Vec3 copyNormal(Copy c, float t) {
        Vec3 flat = easelOut.scale(-1.0); // the easel's face side
        // Peeling tilts it sideways by its spread and slightly up.
        Vec3 tip = flat.add(easelRight.scale(c.spread * 0.30)).add(0.0, 0.12, 0.0);
        Vec3 peel = tip.lengthSqr() < 1.0e-6 ? flat : tip.normalize();
        Vec3 n = flat.lerp(peel, split(t)).lerp(c.normal, give(c, t));
        // Falls back to the copy's final normal if the blend cancels out to near zero.
        return n.lengthSqr() < 1.0e-6 ? c.normal : n.normalize();
    }

    // ---- casting ----

    private void findCaster(double span) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity foe = targetEntity();
        Entity caster = null;
        double bestD = Double.MAX_VALUE;
        if (level != null) {
            AABB probe = new AABB(source.subtract(USER_PROBE, USER_PROBE, USER_PROBE),
                    source.add(USER_PROBE, USER_PROBE, USER_PROBE));
            for (Entity e : level.getEntities(null, probe)) {
                // Players and the foe are never chosen as caster. The caster is the nearest living
                // entity whose box, grown by 0.75, contains the source.
                if (e.isRemoved() || e == foe || !(e instanceof LivingEntity) || e instanceof Player) {
                    continue;
                }
                if (drawnBox(e).inflate(0.75).contains(source)) {
                    double d = drawnBox(e).getCenter().distanceToSqr(source);
                    if (d < bestD) {
                        bestD = d;
                        caster = e;
                    }
                }
            }
        }
        if (caster != null) {
            AABB b = drawnBox(caster);
            this.casterId = caster.getId();
            this.casterCenter = b.getCenter();
            this.casterSpan = Math.max(0.8, Math.max(b.getXsize(), b.getZsize()));
            this.floorY = b.minY;
        } else {
            // Without a caster, floorY keeps the target's minY that was set on the first tick, and
            // the centre is guessed to lie just below the source.
            this.casterCenter = source.subtract(0.0, Math.max(0.4, span * 0.3), 0.0);
            this.casterSpan = Math.max(0.8, targetBox.getSize());
        }
        // The picture size is capped at PIC_CAP caster widths, so a small caster does not get a
        // huge sheet.
        this.pic = Math.min(span, casterSpan * PIC_CAP);
    }

    private void findFriends() {
        ClientLevel level = Minecraft.getInstance().level;
        Entity foe = targetEntity();
        List<Entity> friends = new ArrayList<>();
        if (level != null) {
            AABB wide = new AABB(casterCenter.subtract(ALLY_RANGE, ALLY_RANGE, ALLY_RANGE),
                    casterCenter.add(ALLY_RANGE, ALLY_RANGE, ALLY_RANGE));
            for (Entity e : level.getEntities(null, wide)) {
                if (e.isRemoved() || e == foe || e.getId() == casterId || !(e instanceof LivingEntity)
                        || e instanceof Player) {
                    continue;
                }
                AABB b = drawnBox(e);
                // Skips tiny mobs and anything whose feet are more than 3 blocks off the caster's
                // floor.
                if (b.getSize() < 0.7 || b.getYsize() < 0.8 || Math.abs(b.minY - floorY) > 3.0) {
                    continue;
                }
                Vec3 to = b.getCenter().subtract(casterCenter);
                // Allies must be at least 0.5 away and lie behind the caster. The dot product of
                // their direction with dir must not exceed −0.15.
                if (to.lengthSqr() < 0.25 || to.normalize().dot(dir) > ALLY_DOT) {
                    continue; // too close, or ahead toward the foe
                }
                friends.add(e);
            }
        }
        addCopy(casterCenter, casterSpan); // the caster's own copy comes first
        // The caster copy counts toward COPIES_MAX, so at most two allies are picked, nearest
        // first.
        while (copies.size() < COPIES_MAX && !friends.isEmpty()) {
            Entity best = null;
            double near = Double.MAX_VALUE;
            for (Entity e : friends) {
                double d = drawnBox(e).getCenter().distanceToSqr(casterCenter);
                if (d < near) {
                    near = d;
                    best = e;
                }
            }
            if (best == null) break;
            friends.remove(best);
            AABB b = drawnBox(best);
            addCopy(b.getCenter(), Math.max(0.8, Math.max(b.getXsize(), b.getZsize())));
        }
        // Spread evenly across the sheet (a lone copy off to one side), leaving one after another.
        int n = copies.size();
        for (int i = 0; i < n; i++) {
            // With n copies, spreads are centred on zero. Example: n = 3 gives −1, 0, 1, and n = 2
            // gives −0.5, 0.5. A single copy is pushed LONE_SPREAD to one side.
            copies.get(i).spread = n == 1 ? LONE_SPREAD : i - (n - 1) / 2.0;
            // Each copy leaves GIVE_STAGGER ticks after the previous one, starting at liftEnd.
            copies.get(i).leaves = liftEnd + i * GIVE_STAGGER;
        }
    }

    private void addCopy(Vec3 friendCenter, double friendSpan) {
        Copy c = new Copy();
        Vec3 toEasel = easel(age).subtract(friendCenter);
        // The normal points from the body toward the easel, so the sheet faces back at the
        // drawing. If the two coincide, it falls back to facing the easel's front.
        Vec3 n = toEasel.lengthSqr() < 1.0e-6 ? easelOut.scale(-1.0) : toEasel.normalize();
        c.normal = n;
        c.body = friendCenter;
        // The station sits just outside the body, along that normal, by about 0.62 of the body's
        // width plus a quarter of the copy's size.
        c.station = friendCenter.add(n.scale(friendSpan * 0.62 + pic * COPY_SIZE * 0.25));
        copies.add(c);
    }

    // ---- the beats ----

    @Override
    protected void onTick() {
        // Everything spatial (floor, caster, sheet) is resolved on the first tick, before any act
        // reads it.
        if (age == 1) {
            floorY = targetBox.minY;
            findCaster(Math.max(0.9, targetBox.getSize() * 0.75));
            hangSheet();
            // Channels until settleEnd, covering the draw, lift and delivery acts.
            channelSelf(settleEnd);
            sound(easel(age), SoundEvents.SLIME_SQUISH, 0.45F, 1.45F);
            sound(easel(age), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35F, 1.6F);
            traumaNear(0.05F, 14.0);
        }

        // Flashes decay every tick, whatever the act. A flash at 1.0 drops below the 0.03 draw
        // threshold after about 22 ticks at 0.85.
        splitFlash *= 0.85F;
        runFlash *= 0.87F;
        for (Copy c : copies) c.flash *= 0.85F;

        if (age <= drawEnd) {
            drawAct();
        } else if (age <= liftEnd) {
            liftAct();
        } else if (age <= settleEnd) {
            giveAct();
        } else {
            runAct();
        }

        // Runs after the act on every tick, so copies whose travel ends during the run act are
        // still delivered.
        deliver();
    }

    private void drawAct() {
        gatherSelf(0.55F);
        float laid = pen(age);
        Vec3 tip = nib(easel(age), easelRight, UP, pic, laid);

        if (age % 2 == 0) {
            sound(tip, SoundEvents.WOOL_HIT, 0.16F, 1.5F + rnd.nextFloat() * 0.45F);
            mote(tip.add(jitter(0.06)), jitter(0.02).add(0, -0.02, 0),
                    9, 0.036F, PAPER, lifted, 0.004F, 0.94F);
        }
        if (age % 5 == 0) { // wet ink behind the nib
            puff(tip.add(jitter(0.08)), new Vec3(0, -0.02, 0).add(jitter(0.01)),
                    14 + rnd.nextInt(6), 0.14F, 0.016F, INK_WET, 0.22F);
        }
        // Counts strokes whose end has been reached by the pen. Each increase plays one chime,
        // with pitch rising with the stroke count.
        int done = 0; // each finished stroke gets its own chime
        float upto = 0.0F;
        for (double[][] stroke : PICTURE) {
            upto += stroke.length - 1;
            if (laid >= upto) done++;
        }
        if (done > strokesDone) {
            strokesDone = done;
            sound(tip, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22F, 1.2F + strokesDone * 0.09F);
        }
        if (age == drawEnd) {
            sound(easel(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4F, 1.15F);
            sound(easel(age), SoundEvents.ITEM_PICKUP, 0.35F, 0.85F); // the drawing is done
        }
    }

    private void liftAct() {
        braceSelf(0.30F);
        // Allies are found only at the tear. Before this tick, copies is empty and nothing
        // per-copy is drawn or delivered.
        if (age == splitAt) {
            findFriends();
            splitFlash = 1.0F;
            thrustSelf(0.0F);
            Vec3 at = easel(age);
            sound(at, SoundEvents.WIND_CHARGE_THROW, 0.4F, 1.3F);
            sound(at, SoundEvents.GLASS_PLACE, 0.4F, 1.65F);
            sound(at, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.3F, 1.7F);
            traumaNear(0.08F, 16.0);
            for (int k = 0; k < 14; k++) { // paper scraps burst from the tear
                mote(at.add(jitter(pic * 0.5)), jitter(0.07), 13 + rnd.nextInt(7),
                        0.042F, PAPER, lifted, 0.002F, 0.94F);
            }
        }
        if (age % 4 == 0) { // flakes drifting up off the sheet
            mote(easel(age).add(jitter(pic * 0.40)), new Vec3(0, 0.03, 0).add(jitter(0.015)),
                    12, 0.036F, PAPER_DIM, PAPER, -0.001F, 0.96F);
        }
    }

    private void giveAct() {
        // Plays only for copies still travelling, picked at random every third tick.
        if (age % 3 != 0 || copies.isEmpty()) return;
        Copy c = copies.get(rnd.nextInt(copies.size()));
        if (!c.given) {
            sound(copyAt(c, age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.13F, 1.75F);
        }
    }

    private void deliver() {
        for (int i = 0; i < copies.size(); i++) {
            Copy c = copies.get(i);
            // Each copy is delivered exactly once, on the first tick its travel reaches 1.
            if (c.given || give(c, age) < 1.0F) continue;
            c.given = true;
            c.flash = 1.0F;
            Vec3 at = c.station;
            sound(at, SoundEvents.ITEM_PICKUP, 0.5F, 0.9F + rnd.nextFloat() * 0.25F);
            sound(at, SoundEvents.BONE_MEAL_USE, 0.4F, 1.2F);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.38F, 1.05F + i * 0.15F);
            traumaNear(0.08F, 16.0);
            for (int k = 0; k < 12; k++) {
                mote(at.add(jitter(pic * 0.3)), jitter(0.08), 13 + rnd.nextInt(7),
                        0.044F, lifted, PAPER, 0.003F, 0.94F);
            }
            for (int k = 0; k < 4; k++) { // ink dust
                puff(at.add(jitter(pic * 0.25)), jitter(0.02).add(0, -0.01, 0),
                        16 + rnd.nextInt(8), 0.16F, 0.02F, INK_WET, 0.24F);
            }
        }
    }

    private void runAct() {
        if (age == settleEnd + 1) {
            runFlash = 1.0F;
            sound(easel(age), SoundEvents.HONEY_BLOCK_SLIDE, 0.35F, 0.8F);
            sound(easel(age), SoundEvents.GRAVEL_BREAK, 0.32F, 1.6F);
        }
        if (age % 3 == 0) { // ink dripping down toward the ground
            Vec3 at = easel(age).add(jitter(pic * 0.55));
            puff(new Vec3(at.x, Math.max(floorY + 0.06, at.y - pic * 0.3), at.z),
                    new Vec3(0, -0.02, 0).add(jitter(0.012)), 18 + rnd.nextInt(8),
                    0.17F, 0.022F, INK_WET, 0.26F);
        }
        if (age % 4 == 0) {
            sound(easel(age), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2F, 0.7F + rnd.nextFloat() * 0.5F);
        }
    }

    // ---- the light layer ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The easel sheet itself — fading out in the last act.
        float sheet = 1.0F - run(t);
        if (sheet > 0.02F) {
            paper(buffer, cam, easel(t), easelOut.scale(-1.0), pic, 0.30F * sheet * fade);
        }
        // Every copy's round sheet.
        for (Copy c : copies) {
            double s = copyScale(c, t);
            if (s <= 0.02) continue;
            paper(buffer, cam, copyAt(c, t), copyNormal(c, t), s, 0.26F * fade);
        }
        // The tear: a ribbon from easel to copy while it tears off.
        float tear = split(t);
        // The ribbon shows only mid-tear and thins as the tear completes, because its width and
        // alpha are scaled by 1 − tear.
        if (tear > 0.01F && tear < 0.99F) {
            float left = 1.0F - tear;
            for (Copy c : copies) {
                if (copyScale(c, t) <= 0.02) continue;
                Vec3 from = easel(t);
                Vec3 to = copyAt(c, t);
                Vec3[] rip = {from, from.lerp(to, 0.5).add(0.0, pic * 0.1 * left, 0.0), to};
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, rip,
                        (float) (pic * 0.45 * left), (float) (pic * 0.22 * left),
                        PAPER, PAPER_DIM, 0.35F * left * fade, 0.12F * left * fade);
            }
        }
        // The pen nib and its sparkle while drawing.
        if (t <= drawEnd) {
            Vec3 at = nib(easel(t), easelRight, UP, pic, pen(t));
            Vec3 back = at.add(easelOut.scale(pic * 0.10)).add(0.0, pic * 0.12, 0.0);
            FxGeometry.shard(buffer, cam, back, at, (float) (pic * 0.045), lifted, PAPER, 0.85F * fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (pic * 0.16), (float) (pic * 0.035), 4, PAPER, lifted,
                    0.75F * fade, t * 0.3F);
        }
        if (splitFlash > 0.03F) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, easel(t),
                    (float) (pic * (0.5 + 1.6 * (1.0F - splitFlash))),
                    (float) (pic * 0.05), PAPER, 0.50F * splitFlash * fade, 22);
        }
        // A flash where each copy is delivered.
        for (Copy c : copies) {
            if (c.flash <= 0.03F) continue;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c.station,
                    (float) (pic * (0.3 + 1.3 * (1.0F - c.flash))),
                    (float) (pic * 0.06), lifted, 0.55F * c.flash * fade, 20);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.station.x, c.station.y, c.station.z,
                    GLINT_R * c.flash, GLINT_R * 0.3F, 5, PAPER, lifted, GLINT_A * c.flash * fade, t * 0.25F);
        }
        if (runFlash > 0.03F) { // a ring on the floor as the ink starts to fall
            FxGeometry.ring(buffer, cam, easel(t).x, floorY + 0.05, easel(t).z,
                    (float) (pic * (0.4 + 1.2 * (1.0F - runFlash))),
                    (float) (pic * 0.10), PAPER_DIM, 0.30F * runFlash * fade, 20);
        }
    }

    /** A round paper sheet, bright at the centre and fading to the rim. */
    private void paper(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 normal, double size, float alpha) {
        if (alpha <= 0.02F) return;
        FxGeometry.disc(buffer, cam, at, normal, (float) (size * 0.92), PAPER_SIDES,
                PAPER, PAPER_DIM, alpha, 0.0F);
    }

    // ---- the dark layer ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The easel's own drawing: drawn on stroke by stroke, then falling apart at the end.
        float apart = run(t);
        drawLine(fog, cam, easel(t), easelRight, UP, pic, pen(t), (float) (pic * 0.032),
                0.95F * (1.0F - apart) * fade, apart);
        // Each copy carries the whole drawing, turning with its sheet.
        for (Copy c : copies) {
            double s = copyScale(c, t);
            if (s > 0.02) {
                Vec3 n = copyNormal(c, t);
                Vec3 r = rightOf(n);
                // Copies always show the full drawing (pen = SEGMENTS), oriented to the sheet's
                // current facing.
                drawLine(fog, cam, copyAt(c, t), r, upOf(n, r), s, SEGMENTS,
                        (float) (s * 0.045), 0.95F * fade, 0.0F);
            }
            if (c.flash > 0.03F) flick(fog, cam, c);
        }
    }

    /**
     * Ink strokes flicking out from a freshly delivered copy, curling and tapering,
     * reaching further as the flash fades.
     */
    private void flick(VertexConsumer fog, Vec3 cam, Copy c) {
        float thick = (float) (pic * 0.030 * c.flash);
        if (thick <= 0.001F) return;
        float k = 1.0F - c.flash; // the lines fly further as they fade
        for (int i = 0; i < FLICKS; i++) {
            double a = (Math.PI * 2 / FLICKS) * i + i * 0.29;
            // Example: i*5 % 4 cycles 0, 1, 2, 3, so climb takes the values −0.35, −0.1, 0.15, 0.4
            // across the flicks.
            double climb = (i * 5 % FLICK_POINTS) / (double) FLICK_POINTS - 0.35;
            Vec3 out = new Vec3(Math.cos(a), climb, Math.sin(a)).normalize();
            Vec3 bend = out.cross(UP); // the line curls as it goes
            bend = bend.lengthSqr() < 1.0e-6 ? easelRight : bend.normalize();
            // i*3 % 3 is always 0, so this factor is always 0.6.
            double reach = pic * (0.22 + 0.85 * k) * (0.6 + 0.2 * (i * 3 % 3));
            Vec3 prev = c.station;
            for (int j = 1; j <= FLICK_POINTS; j++) {
                double u = j / (double) FLICK_POINTS;
                Vec3 next = c.station
                        .add(out.scale(reach * u))
                        .add(bend.scale(reach * 0.22 * Math.sin(u * Math.PI)));
                float w = thick * (1.0F - (float) u * 0.80F); // tapering to a point
                FxGeometry.cylinder(fog, cam, prev, next, w, w * 0.7F, 3,
                        INK, INK_WET, 0.9F * c.flash * fade, 0.9F * c.flash * fade);
                prev = next;
            }
        }
    }

    /**
     * The doodle: every stroke segment as an ink cylinder, drawn only up to {@code pen}.
     * While {@code apart} is above zero each segment falls, drifts and spins toward the
     * floor on its own clock, fading out as it goes.
     */
    private void drawLine(VertexConsumer fog, Vec3 cam, Vec3 origin, Vec3 right, Vec3 up,
                          double size, float pen, float thick, float alpha, float apart) {
        if (alpha <= 0.02F || size <= 0.02) return;
        int seg = 0;
        for (double[][] stroke : PICTURE) {
            for (int i = 0; i + 1 < stroke.length; i++, seg++) {
                float shown = clamp01(pen - seg);
                if (shown <= 0.01F) continue;
                Vec3 a = point(origin, right, up, size, stroke[i]);
                Vec3 b = point(origin, right, up, size, stroke[i + 1]);
                Vec3 end = a.lerp(b, shown);
                float segAlpha = alpha;
                if (apart > 0) {
                    // Each segment's own clock: later segments start falling first.
                    float k = clamp01(apart * 1.5F - (1.0F - (float) seg / SEGMENTS) * 0.5F);
                    // A fully fallen segment is skipped rather than drawn at zero alpha.
                    if (k >= 1.0F) continue;
                    // Quadratic fall over an implied 20 steps: at k = 0.5, fall = 0.012 * 10 * 10
                    // = 1.2 blocks. It is then clamped so the midpoint never goes below floorY +
                    // 0.04.
                    double fall = INK_GRAVITY * (k * 20.0F) * (k * 20.0F);
                    Vec3 mid = a.lerp(end, 0.5);
                    double landed = Math.max(floorY + 0.04, mid.y - fall);
                    // Move the segment about its midpoint so it falls, drifts and spins as one piece.
                    Vec3 drop = new Vec3(driftX[seg] * k * 20.0,
                            landed - mid.y, driftZ[seg] * k * 20.0);
                    // Half the segment vector. It is turned about the vertical axis and added to
                    // and subtracted from the dropped midpoint, so the segment keeps its length in
                    // the horizontal plane while it spins.
                    Vec3 axis = end.subtract(a).scale(0.5);
                    double spin = driftSpin[seg] * k * 3.0;
                    Vec3 turned = new Vec3(axis.x * Math.cos(spin) - axis.z * Math.sin(spin),
                            axis.y * Math.cos(spin * 0.5),
                            axis.x * Math.sin(spin) + axis.z * Math.cos(spin));
                    a = mid.add(drop).subtract(turned);
                    end = mid.add(drop).add(turned);
                    segAlpha = alpha * (1.0F - k);
                }
                FxGeometry.cylinder(fog, cam, a, end, thick, thick, INK_SIDES,
                        INK, INK_WET, segAlpha, segAlpha);
            }
        }
    }

    private static Vec3 point(Vec3 origin, Vec3 right, Vec3 up, double size, double[] p) {
        return origin.add(right.scale(p[0] * size)).add(up.scale(p[1] * size));
    }

    /** The pen tip: the last drawn point, partway along the current segment. */
    private Vec3 nib(Vec3 origin, Vec3 right, Vec3 up, double size, float pen) {
        int seg = 0;
        Vec3 last = point(origin, right, up, size, PICTURE[0][0]);
        for (double[][] stroke : PICTURE) {
            for (int i = 0; i + 1 < stroke.length; i++, seg++) {
                Vec3 a = point(origin, right, up, size, stroke[i]);
                Vec3 b = point(origin, right, up, size, stroke[i + 1]);
                float shown = clamp01(pen - seg);
                // Stops at the first undrawn segment. At pen = 0, the tip is the first point of
                // the body stroke.
                if (shown <= 0.0F) return last;
                last = a.lerp(b, shown);
            }
        }
        return last;
    }
}
