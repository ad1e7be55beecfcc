/*
 * Plays a leaping cross-shaped press as timed phases driven by `onTick`, whose `age` selects the
 * step. Until `leapEnd` the four arms unfold and spill motes, until `fallEnd` motes trail off the
 * bar tips, at `fallEnd` `press()` runs once, and after `pressEnd` `dustAct` adds more curtains
 * and ground puffs. `press()` freezes the impact point, ground point and arm axes, so `arm()`
 * returns fixed directions from then on and the walls, clods and curtains stay aligned.
 * `renderCore` draws the bright cross, wake and shock walls, while `renderDark` steps the clods
 * once per tick and draws the shadow, curtains and clods. Every phase boundary scales with the
 * actual duration through `beat()`.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flying Press — a cross of four bars rides the user's leap down onto the target, presses into
 * the ground with shock walls and flying clods, then dust curtains roll out along the arms.
 */
final class FlyingPressFx extends AbstractMoveFx {
    private static final int WHITE = -1;
    private static final int PALE = -3882;
    private static final int ORANGE = -22718;
    private static final int DEEP_ORANGE = -2529766;
    private static final int TAN = -4875662;
    private static final int DUST = -9478068;
    private static final int SHADOW = -14410216;

    // Phase ends in ticks of a 54-tick nominal duration.
    private static final int NOMINAL = 54;
    /**
     * These are only nominal values; the constructor turns them into real tick counts through
     * `beat()` and then applies minimum gaps between the phases.
     */
    private static final int LEAP_END = 16;
    private static final int FALL_END = 28;
    private static final int PRESS_END = 40;

    private static final float BAR_REACH = 1.15F;    // bar length, body spans
    private static final float BLADE = 0.55F;        // blade length past the bar's end
    private static final int BAR_SIDES = 10;         // cylinder facets
    private static final float SHADOW_WIDTH = 0.34F;
    private static final int ARMS = 4;
    private static final int WALL_PANELS = 6;        // segments along each impact wall
    private static final float WALL_REACH = 3.4F;    // wall length past the impact, bodies
    private static final float WALL_HEIGHT = 1.5F;   // wall nominal height at the foot, bodies
    private static final int WALL_NOMINAL_TICKS = 9; // wall lifetime at the nominal duration
    private static final float ARC_HEIGHT = 2.4F;    // fall arc apex, bodies
    private static final float HOLD_TICKS = 3.0F;    // bar-held-on-ground linger
    private static final int DUST_PER_ARM = 3;       // recovery curtains per arm
    private static final int DUST_LIFE = 26;
    private static final int MAX_DUST = 16;
    private static final int CLODS = 16;
    private static final int WAKE_POINTS = 8;
    /**
     * 0.36 squared means the newest and oldest wake points must be at least 0.6 apart.
     */
    private static final double WAKE_MIN_SPAN = 0.36;  // squared end-to-end distance before a wake is drawn

    private final Entity user;
    /**
     * Holds the newest point first, and `onTick` trims it to `WAKE_POINTS` entries.
     */
    private final Deque<Vec3> wake = new ArrayDeque<>();
    private final List<DustRun> curtains = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    private final double fieldY;
    private final int leapEnd;
    private final int fallEnd;
    private final int pressEnd;
    private final int wallTicks;

    private float spread;     // 0..1 — arms unfolding
    /**
     * Set to 1 by `press()` and multiplied by 0.84 each tick, so the ground flash, which is drawn
     * only above 0.04, lasts about 19 ticks.
     */
    private float flash;
    /**
     * Lets `renderDark`, which can run several times per tick, step the clods only once per tick.
     */
    private int lastAdvanced = -1;

    /**
     * One-shot latches, so that each phase's opening sounds and `press()` fire only once.
     */
    private boolean opened;
    private boolean falling;
    private boolean pressed;
    private boolean settling;
    private int pressTick = -1;  // hold anchor, see HOLD_TICKS
    private Vec3 pressAt;        // press point, refreshed on a miss
    private Vec3 pressGround;
    private Vec3 pressFwd = new Vec3(1, 0, 0);
    private Vec3 pressSide = new Vec3(0, 0, 1);

    FlyingPressFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Captured once, from the bottom of the target box, and used as the floor for the shadow,
        // the clods and the curtains.
        this.fieldY = targetBox.minY;
        this.leapEnd = beat(LEAP_END);
        // The fall lasts at least 6 ticks. At duration 27 this gives leapEnd 8 and fallEnd max(14,
        // 14) = 14; at 54 it gives 16 and 28.
        this.fallEnd = Math.max(leapEnd + 6, beat(FALL_END));
        // The press lasts at least 6 ticks when possible and ends no later than 4 ticks before the
        // end, but never ends sooner than fallEnd + 2. At duration 27: max(16, min(23, max(20,
        // 20))) = 20.
        this.pressEnd = Math.max(fallEnd + 2, Math.min(duration - 4, Math.max(fallEnd + 6, beat(PRESS_END))));
        // At duration 27: round(9 * 0.5) = 5 ticks, with a floor of 3.
        this.wallTicks = Math.max(3, Math.round(WALL_NOMINAL_TICKS * duration / (float) NOMINAL));
    }

    private int beat(int nominal) {
        // Scales a nominal tick by duration / 54 and never returns less than 1, so even very short
        // effects keep a nonzero leap.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        // When the user is gone, it falls back to a box 1.2 wide around `source`, running from 1.2
        // below it to 0.4 above.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    private double span() {
        // A floor of 0.9 keeps the bars, walls and curtains visible for small bodies, because
        // every size here is a multiple of this value.
        return Math.max(0.9, body().getSize());
    }

    private Vec3 fwd() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Only the horizontal part of `dir` is used; a near-vertical `dir` falls back to the +X
        // axis.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 side() {
        Vec3 s = fwd().cross(new Vec3(0, 1, 0));
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 arm(int i) {
        Vec3 f = pressed ? pressFwd : fwd();
        Vec3 s = pressed ? pressSide : side();
        // Arms 0 and 1 run forward and back, and arm 2 runs to the side; any other index gives the
        // opposite side, so callers pass i % ARMS.
        return switch (i) {
            case 0 -> f;
            case 1 -> f.scale(-1);
            case 2 -> s;
            default -> s.scale(-1);
        };
    }

    /** Arc height above the field at a tick, body heights — peaks at half the fall. */
    private double arc(double tick) {
        // Clamped to 0..1, so the arc is 0 at tick 0 and at fallEnd or later. With span 1.8 the
        // peak is 1.8 * 2.4 = 4.32 at fallEnd / 2.
        double k = Math.max(0, Math.min(1, tick / (double) fallEnd));
        return span() * ARC_HEIGHT * Math.sin(Math.PI * k);
    }

    /** The body's centre dropped onto the field. */
    private Vec3 shadowAt() {
        Vec3 c = body().getCenter();
        // Lifted 0.03 above the field so the shadow quads sit just over the ground.
        return new Vec3(c.x, fieldY + 0.03, c.z);
    }

    // ---- tick ----

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 centre = box.getCenter();

        // Points are recorded from the leap's end at the arc-raised centre, so the ribbon follows
        // the drawn path and not the body box.
        if (age >= leapEnd) {
            wake.addFirst(centre.add(0, arc(age), 0));
            while (wake.size() > WAKE_POINTS) wake.removeLast();
        }

        // The tick equal to leapEnd still belongs to the leap, and the tick equal to fallEnd runs
        // both `fallAct` and `press()`.
        if (age <= leapEnd) leapAct(centre);
        else if (age <= fallEnd) fallAct(centre);

        // `pressed` makes this fire on only one tick, even if age jumps past fallEnd.
        if (age >= fallEnd && !pressed) press();
        if (age > pressEnd) dustAct();
        // Expired curtains free slots under `MAX_DUST` for later spawns.
        curtains.removeIf(d -> age - d.born >= DUST_LIFE);

        flash *= 0.84F;
    }

    @Override
    protected void onMissed() {
        // Before the press, `press()` reads `impactPoint` itself, so only a miss after impact has
        // to move the frozen points.
        if (pressed) {
            pressAt = impactPoint;
            pressGround = ground();
        }
    }

    private void leapAct(Vec3 centre) {
        if (!opened) {
            opened = true;
            sound(centre, SoundEvents.BREEZE_JUMP, 1.0F, 0.75F);
            sound(centre, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85F, 1.35F);
            sound(centre, SoundEvents.BREEZE_WHIRL, 0.55F, 1.3F);
        }
        // Grows by 1 / max(2, leapEnd) per leap tick and is clamped at 1; with leapEnd 16 it is
        // full at age 16.
        spread = Math.min(1.0F, spread + 1.0F / Math.max(2, leapEnd));
        braceSelf(0.8F);
        if (age % 4 == 0) {
            sound(centre, SoundEvents.WIND_CHARGE_THROW, 0.4F, 1.2F + rnd.nextFloat() * 0.3F);
        }
        for (int i = 0; i < ARMS; i++) {
            Vec3 a = arm(i);
            // Each mote starts at a random distance along the arm, up to its current unfolded
            // reach.
            mote(centre.add(a.scale(span() * BAR_REACH * spread * rnd.nextDouble())),
                    a.scale(0.05 + rnd.nextDouble() * 0.05), 9 + rnd.nextInt(5),
                    0.07F * scale, rnd.nextBoolean() ? WHITE : PALE, ORANGE, -0.002F, 0.93F);
        }
        // A light ground puff under the shadow.
        puff(shadowAt().add(jitter(0.4)), new Vec3(0, 0.02, 0), 20, 0.24F, 0.03F, DUST, 0.2F);
    }

    private void fallAct(Vec3 centre) {
        spread = 1.0F;
        if (!falling) {
            falling = true;
            sound(centre, SoundEvents.BREEZE_SHOOT, 0.95F, 0.55F);
            sound(centre, SoundEvents.GENERIC_BIG_FALL, 0.7F, 0.9F);
            sound(centre, SoundEvents.BREEZE_WHIRL, 0.75F, 0.9F);
            // Runs once, on the first fall tick, along with the opening sounds.
            thrustSelf(0);
        }
        if (age % 2 == 0) {
            // k rises from 0 to 1 across the fall, so the pitch climbs from 0.9 to 1.8.
            float k = (age - leapEnd) / (float) Math.max(1, fallEnd - leapEnd);
            sound(centre, SoundEvents.WIND_CHARGE_THROW, 0.55F, 0.9F + k * 0.9F);
        }
        // Motes trail off the bar tips as the body falls.
        for (int i = 0; i < ARMS; i++) {
            Vec3 a = arm(i);
            // `spread` is already 1 here, so these are the full-length bar tips.
            Vec3 tip = centre.add(a.scale(span() * BAR_REACH));
            mote(tip.add(jitter(0.12)), new Vec3(0, 0.05, 0).add(a.scale(0.03)),
                    8 + rnd.nextInt(5), 0.075F * scale, WHITE, ORANGE, -0.004F, 0.92F);
        }
    }

    private void press() {
        // `pressed` flips first, so every later `arm()` call reads `pressFwd` and `pressSide`;
        // these are assigned below, before the first `arm()` call.
        pressed = true;
        flash = 1.0F;
        pressTick = age;
        pressAt = impactPoint;
        pressGround = ground();
        pressFwd = fwd();
        pressSide = side();

        sound(pressAt, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.0F, 0.8F);
        sound(pressAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.6F);
        sound(pressAt, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 1.3F);
        sound(pressAt, SoundEvents.GRAVEL_BREAK, 0.85F, 0.5F);
        // Shakes nearby viewers and then hits the target with a knockdown and a faceplant.
        traumaNear(0.85F, 38);
        strikeTarget(1.6F, React.KNOCKDOWN);
        faceplantTarget(5.0F);

        // Cycling i % ARMS over 16 clods gives each arm 4.
        for (int i = 0; i < CLODS; i++) {
            Vec3 a = arm(i % ARMS);
            Vec3 out = a.scale(0.9).add(jitter(0.18)).normalize();
            Clod c = new Clod();
            c.pos = pressGround.add(a.scale(0.4 + rnd.nextDouble() * 1.1)).add(0, 0.12, 0);
            c.prev = c.pos;
            // The outward push is 0.20–0.46 and the lift is 0.22–0.36 per tick; `advanceClods`
            // applies gravity from then on.
            c.vel = out.scale(0.20 + rnd.nextDouble() * 0.26).add(0, 0.22 + rnd.nextDouble() * 0.14, 0);
            c.size = (0.13F + rnd.nextFloat() * 0.11F) * scale;
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2.0;
            c.spin = (rnd.nextDouble() - 0.5) * 0.4;
            c.life = 24 + rnd.nextInt(12);
            clods.add(c);
        }
        // 34 motes split over four arms give 9, 9, 8 and 8.
        for (int i = 0; i < 34; i++) {
            Vec3 a = arm(i % ARMS);
            mote(pressAt.add(a.scale(rnd.nextDouble() * 0.8)).add(jitter(0.25)),
                    a.scale(0.22 + rnd.nextDouble() * 0.36).add(0, 0.16, 0),
                    14 + rnd.nextInt(12), 0.09F * scale, rnd.nextInt(3) == 0 ? WHITE : PALE, ORANGE, 0.028F, 0.95F);
        }
        // Rank-0 curtains start 0.5 out along each arm at the moment of impact.
        for (int i = 0; i < ARMS; i++) spawnCurtain(i, 0);
    }

    private void dustAct() {
        if (!settling) {
            settling = true;
            sound(pressGround, SoundEvents.SAND_FALL, 0.8F, 0.55F);
            sound(pressGround, SoundEvents.GRAVEL_HIT, 0.6F, 0.6F);
        }
        // `dustAct` first runs at since = 1, so the check below passes at since 4 and 8 and spawns
        // ranks 1 and 2; since 12 gives rank 3, which is not less than DUST_PER_ARM.
        int since = age - pressEnd;
        if (since % 4 == 0 && since / 4 < DUST_PER_ARM) {
            for (int i = 0; i < ARMS; i++) {
                spawnCurtain(i, since / 4);
            }
        }
        // Ground puffs along the arms.
        if (age % 3 == 0) {
            for (int i = 0; i < ARMS; i++) {
                Vec3 a = arm(i);
                puff(pressGround.add(a.scale(1.0 + rnd.nextDouble() * 1.8)).add(0, 0.12, 0),
                        a.scale(0.05).add(0, 0.03, 0), 26 + rnd.nextInt(10), 0.4F, 0.05F, DUST, 0.28F);
            }
        }
    }

    private void spawnCurtain(int armIndex, int rank) {
        // Once 16 curtains are alive, new ones are dropped and not queued.
        if (curtains.size() >= MAX_DUST) return;
        DustRun d = new DustRun();
        d.along = arm(armIndex);
        // Each rank starts further out along the arm.
        d.from = pressGround.add(d.along.scale(0.5 + rank * 0.7));
        // `drawCurtains` measures each curtain's progress from this tick, over `DUST_LIFE` ticks.
        d.born = age;
        curtains.add(d);
    }

    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            // The previous position is kept so the render can interpolate between ticks.
            c.prev = c.pos;
            // Gravity of 0.042 is added first, then the whole velocity is damped by 0.985.
            c.vel = c.vel.add(0, -0.042, 0).scale(0.985);
            c.pos = c.pos.add(c.vel);
            // On touching the floor, 0.08 above the field, a clod loses its vertical speed and 55%
            // of its horizontal speed, so it skids to a stop rather than bouncing.
            if (c.pos.y < fieldY + 0.08) {
                c.pos = new Vec3(c.pos.x, fieldY + 0.08, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.45, 0, c.vel.z * 0.45);
            }
            c.yaw += c.spin;
            if (++c.age >= c.life) it.remove();
        }
    }

    // ---- bright: the bars, the blades, the body's wake, the impact walls ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // After the hold the bars give way to the shock walls.
        if (spread > 0.03F && (!pressed || t - pressTick < HOLD_TICKS)) {
            // With pressTick 28 and a hold of 3, the cross is still drawn at t = 30.9 and
            // disappears from t = 31.
            drawCross(buffer, cam, t);
            // The wake shows only in flight, never once the press has happened.
            if (!pressed) drawWake(buffer, cam, camLeft, camUp);
        }
        drawShockWalls(buffer, cam, t);
    }

    private void drawCross(VertexConsumer buffer, Vec3 cam, float t) {
        // After impact the cross stays at the press point, widening as it fades.
        float held = pressed ? Math.max(0, Math.min(1, (t - pressTick) / HOLD_TICKS)) : 0;
        // After the press, the cross stays at the frozen press point; before it, the cross follows
        // the body raised by the arc.
        Vec3 centre = pressed && pressAt != null ? pressAt : body().getCenter().add(0, arc(t), 0);
        float a = spread * fade * (1 - held);
        if (a <= 0.01F) return;
        // As `held` goes from 0 to 1, reach grows to 1.54 times its length while the alpha above
        // falls to 0.
        float reach = (float) (span() * BAR_REACH) * spread * (1 + held * 0.54F);
        float girth = (float) span() * 0.22F;
        // The pulse swings the girth between 0.8 and 1.0 times its value.
        float pulse = 0.9F + 0.1F * (float) Math.sin(t * 0.6);

        for (int i = 0; i < ARMS; i++) {
            Vec3 d = arm(i);
            Vec3 tip = centre.add(d.scale(reach));
            // The bar: a white core in its orange halo.
            FxGeometry.cylinder(buffer, cam, centre, tip, girth * pulse, girth * 0.28F,
                    BAR_SIDES, PALE, WHITE, 0.55F * a, 0.3F * a);
            FxGeometry.cylinder(buffer, cam, centre, tip, girth * 1.7F * pulse, girth * 0.5F,
                    BAR_SIDES, ORANGE, DEEP_ORANGE, 0.2F * a, 0);
            // A blade at the bar's end.
            FxGeometry.shard(buffer, cam, tip, tip.add(d.scale(BLADE * span() * 0.5)),
                    girth * 0.55F, WHITE, ORANGE, 0.8F * a);
        }
        // A disc where the arms cross.
        FxGeometry.disc(buffer, cam, centre, new Vec3(0, 1, 0), girth * 1.8F, 12, WHITE, ORANGE, 0.45F * a, 0);
    }

    /** The body's flight path as a ribbon. */
    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The ribbon needs at least 3 spine points, and its two ends at least 0.6 apart.
        if (wake.size() < 3 || wake.getFirst().distanceToSqr(wake.getLast()) < WAKE_MIN_SPAN) return;
        Vec3[] spine = wake.toArray(new Vec3[0]);
        float w = (float) span() * 0.32F;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, spine, w, 0.1F * w, PALE, ORANGE, 0.35F * fade, 0);
        // Four faint lanes follow the same path, offset to each arm tip.
        for (int i = 0; i < ARMS; i++) {
            Vec3 d = arm(i).scale(span() * BAR_REACH);
            Vec3[] armPath = new Vec3[spine.length];
            // Each lane is the whole spine shifted by one full-length arm vector.
            for (int k = 0; k < spine.length; k++) armPath[k] = spine[k].add(d);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, armPath, 0.45F * w, 0.02F,
                    WHITE, DEEP_ORANGE, 0.3F * fade, 0);
        }
    }

    /** Four shock walls running out along the arms after the press, tallest near the centre. */
    private void drawShockWalls(VertexConsumer buffer, Vec3 cam, float t) {
        if (!pressed || pressGround == null) return;
        float since = t - pressTick;
        // The walls exist only for `wallTicks` after the press, measured on the partial-tick
        // clock.
        if (since < 0 || since > wallTicks) return;
        float k = since / wallTicks;
        // Opening starts at a quarter of full reach and reaches full length at k ≈ 0.54; height
        // shrinks to 45% by the end.
        float open = Math.min(1.0F, 0.25F + k * 1.4F);
        float a = (1.0F - k) * fade;
        float reach = (float) span() * WALL_REACH * open;
        float tall = (float) span() * WALL_HEIGHT * (1.0F - k * 0.55F);
        // The base is never below the field, even when the ground point lies lower.
        Vec3 base = new Vec3(pressGround.x, Math.max(fieldY, pressGround.y) + 0.02, pressGround.z);

        for (int i = 0; i < ARMS; i++) {
            Vec3 d = arm(i);
            Vec3 lat = new Vec3(-d.z, 0, d.x);
            // Arms are horizontal unit vectors, so `lat` is their horizontal perpendicular, sized
            // to 0.12 span for the side walls.
            lat = lat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : lat.normalize().scale(span() * 0.12);
            for (int j = 0; j < WALL_PANELS; j++) {
                float k0 = j / (float) WALL_PANELS;
                float k1 = (j + 1) / (float) WALL_PANELS;
                Vec3 p0 = base.add(d.scale(reach * k0));
                Vec3 p1 = base.add(d.scale(reach * k1));
                // The last panel, at j = 5, gets (1/6)^2 ≈ 0.028 of `tall`, so with tall 2.7 it is
                // 0.075 high; lower panels are skipped.
                float h = tall * (1 - k0) * (1 - k0);  // tallest at the centre, flattening outward
                if (h < 0.05F) continue;
                // The main wall.
                FxGeometry.wall(buffer, cam, p0, p1, h, WHITE, ORANGE, 0.55F * a * (1 - k0), 0);
                // Lower side walls offset to either side of the arm.
                FxGeometry.wall(buffer, cam, p0.add(lat), p1.add(lat), h * 0.55F, PALE, WHITE, 0.4F * a * (1 - k0), 0);
                FxGeometry.wall(buffer, cam, p0.subtract(lat), p1.subtract(lat), h * 0.55F, PALE, WHITE, 0.4F * a * (1 - k0), 0);
            }
        }
        // Impact flash on the ground.
        if (flash > 0.04F) {
            FxGeometry.disc(buffer, cam, base.add(0, 0.04, 0), new Vec3(0, 1, 0),
                    (float) span() * 0.85F * flash, 16, WHITE, ORANGE, 0.55F * flash * fade, 0);
        }
    }

    // ---- dark: the shadow, the dust curtains, the clods ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Clods are stepped before the fade check, so they keep moving even while nothing is
        // drawn.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advanceClods();
        }
        if (fade <= 0.03F) return;

        if (!pressed && spread > 0.03F) drawShadow(fog, cam, t);
        drawCurtains(fog, cam, t);

        // The fraction of t past age, clamped to 0..1, blends each clod between its last two tick
        // positions.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.7F, c.size * 0.9F, 0.32F,
                    c.seed, c.yaw + c.spin * pt, TAN, DUST, 0.88F * fade);
        }
    }

    /** The cross's shadow on the ground, growing through the leap. */
    private void drawShadow(VertexConsumer fog, Vec3 cam, float t) {
        Vec3 at = shadowAt();
        // The shadow grows with height: with the arc at 2 and full spread, it is 0.6 + 0.9 = 1.5
        // times its base size.
        float grow = spread * (float) (0.6 + arc(t) * 0.45);
        float reach = (float) span() * BAR_REACH * grow;
        float half = (float) span() * SHADOW_WIDTH * grow;
        float a = 0.55F * spread * fade;

        // Two strips at right angles make the cross; they follow the live facing because this runs
        // only before the press.
        strip(fog, cam, at, fwd(), side(), reach, half, a);
        strip(fog, cam, at, side(), fwd(), reach, half, a);
    }

    private static void strip(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 along, Vec3 across,
                              float reach, float half, float alpha) {
        Vec3 w = across.scale(half);
        Vec3 c0 = at.subtract(w);
        Vec3 c1 = at.add(w);
        // `end` takes -1 and then 1, drawing both halves; each half is opaque at the centre and
        // fades to zero alpha at its tip.
        for (int end = -1; end <= 1; end += 2) {
            Vec3 tip = at.add(along.scale(reach * end));
            Vec3 e0 = tip.subtract(w);
            Vec3 e1 = tip.add(w);
            FxGeometry.quadShaded(fog, cam,
                    c0.x, c0.y, c0.z, SHADOW, alpha,
                    c1.x, c1.y, c1.z, SHADOW, alpha,
                    e1.x, e1.y, e1.z, SHADOW, 0,
                    e0.x, e0.y, e0.z, SHADOW, 0);
        }
    }

    private void drawCurtains(VertexConsumer fog, Vec3 cam, float t) {
        for (DustRun d : curtains) {
            // k runs 0..1 over the curtain's life, and curtains outside that range are skipped.
            float k = (t - d.born) / (float) DUST_LIFE;
            if (k < 0 || k >= 1) continue;
            float travel = (float) span() * 2.6F * k;
            float width = (float) span() * (0.5F + k * 1.5F);
            float h = (float) span() * (0.85F - k * 0.45F);
            Vec3 across = new Vec3(-d.along.z, 0, d.along.x);
            Vec3 a = d.from.add(d.along.scale(travel));
            // Pinned just above the field, whatever the height of the ground point.
            a = new Vec3(a.x, fieldY + 0.02, a.z);
            Vec3 b = a;
            Vec3 aEdge = a.subtract(across.scale(width));
            b = b.add(across.scale(width));
            // The alpha ramps in over the first fifth of life and then fades; at its peak, k =
            // 0.2, it is 0.34 * 0.8 = 0.272 times fade.
            float alpha = 0.34F * (1 - k) * Math.min(1.0F, k * 5.0F) * fade;
            FxGeometry.wall(fog, cam, aEdge, b, h, DUST, TAN, alpha, 0);
        }
    }

    // ---- state ----

    private static final class Clod {
        /**
         * `prev` and `pos` are the last two tick positions used for interpolation, and `vel` is
         * applied each tick.
         */
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        long seed;
        /**
         * The clod is removed when its age reaches `life`, which is 24–35 ticks.
         */
        int age, life;
    }

    private static final class DustRun {
        /**
         * `from` is the start point on the ground, `along` is the unit arm direction it rolls out
         * along, and `born` is the tick it spawned.
         */
        Vec3 from, along;
        int born;
    }
}
