/*
 * Plays a shoulder take-down as a timed effect whose stage is chosen from the fraction of its
 * duration that has elapsed. onTick moves through drive, hook, plough, slam and follow-through;
 * one-shot flags make each transition fire once. It records anchors, step counts, a lean value and
 * a list of clods, and the render passes draw only from that recorded state. renderDark draws the
 * ground marks, the target sheets and the clods, while renderCore adds the shoulder bruise once
 * the recoil has happened.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shoulder take-down: the user strides in kicking dirt back, hooks the target and
 * ploughs a furrow along the aim, knocks the target down in a burst of dust and clods,
 * then recoils, leaving scuff marks and a bruise on the leading shoulder.
 */
final class TakeDownFx extends AbstractMoveFx {

    private static final int PALE = 0xFFEFE6D6;
    private static final int TAN = 0xFFBFA47C;
    private static final int TAN_DEEP = 0xFF83693F;
    private static final int TORN = 0xFF4A3A26;
    private static final int DUST = 0xFF6A5C4C;
    private static final int BRUISE = 0xFFC2334A;
    private static final int BRUISE_DEEP = 0xFF6E1526;

    /**
     * Stage boundaries as fractions of duration. With a duration of 50, driving covers ages 0–22,
     * ploughing 23–29, the slam happens at 30 and the recoil at 33.
     */
    private static final float DRIVE_END = 0.46f;
    private static final float PART_AT = 0.60f;
    private static final float COST_AT = 0.66f;
    /**
     * Phase points for the five kicked strides, all below DRIVE_END. Each tick fires at most one
     * of them, so a late tick catches up one stride at a time.
     */
    private static final float[] STRIDE_P = {0.06f, 0.20f, 0.30f, 0.36f, 0.43f};
    private static final int MAX_FURROW = 22;
    private static final double FURROW_WIDTH = 0.85;
    private static final double FURROW_LIP = 0.34;
    private static final int MAX_SCUFF = 16;
    private static final float SCUFF_HEIGHT = 0.10f;
    private static final int MAX_CLODS = 26;
    private static final double CLOD_GRAVITY = 0.042;
    private static final int LEAN_SHEETS = 5;
    private static final float BRUISE_LIFE = 12f;
    private static final int BRUISE_SECOND = 9;
    private static final int BRUISE_RINGS = 2;
    private static final int BRUISE_SIDES = 14;
    private static final float HALF_PI = (float) (Math.PI * 0.5);

    /**
     * One thrown clod; its position is computed at draw time from these launch values rather than
     * stepped each tick.
     */
    private static final class Clod {
        Vec3 origin;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        long seed;
        float born;
        /**
         * Ticks from birth until it touches fieldY; drawing freezes the arc after this.
         */
        float land;
        int life;
    }

    private final Entity user;
    private final List<Clod> clods = new ArrayList<>();
    /**
     * Ground height taken once from the target's box bottom at construction, so every mark and
     * clod lands on the same plane even if the target moves.
     */
    private final double fieldY;
    /**
     * Two ticks before the end; scuff growth and chain ticks stop here, with a floor of 1 for very
     * short durations.
     */
    private final int endTick;
    private final int shoulderSide;
    private int strides;
    private float wedge;
    private float lean;
    private boolean hooked;
    private boolean parted;
    private boolean paid;
    private int partedAt;
    private int paidAt;
    private Vec3 partAt;
    /**
     * Furrow anchor plus the aim and side vectors copied at the hook, so the furrow keeps its
     * direction when dir changes later.
     */
    private Vec3 trenchAt;
    private Vec3 trenchAim;
    private Vec3 trenchLat;
    private int trenchSteps;
    /**
     * Scuff anchor and axes, captured at the recoil in the same way as the furrow's.
     */
    private Vec3 scuffAt;
    private Vec3 scuffAim;
    private Vec3 scuffLat;
    private int scuffSteps;

    TakeDownFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.endTick = Math.max(1, duration - 2);
        // Picks once which shoulder leads, and so where the bruise is drawn.
        this.shoulderSide = rnd.nextBoolean() ? 1 : -1;
    }

    private float phase() {
        // Clamped to 1 so ages past duration still count as the final stage.
        return Math.min(1f, age / (float) duration);
    }

    private AABB body() {
        // Uses a box 1.2 wide, from 1.2 below to 0.4 above source, when the user is null or
        // removed, so all user-based geometry still has a body.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** Body thickness derived from the user's box. */
    private double girth() {
        // Floored at 0.55, so a small body still gives visible marks; for a box size of 2.0 it
        // returns 0.9.
        return Math.max(0.55, body().getSize() * 0.45);
    }

    /** Furrow width: the larger of the user's girth and half the target's size. */
    private double trenchWidth() {
        // Never below 0.5; this also scales the clod size and the furrow step.
        return Math.max(0.5, Math.max(girth(), targetBox.getSize() * 0.5));
    }

    private Vec3 lateral() {
        // Rotates the aim a quarter turn in the horizontal plane; a vertical or zero aim has no
        // horizontal part, so +X is used instead.
        var l = new Vec3(-dir.z, 0.0, dir.x);
        return l.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : l.normalize();
    }

    /** The leading shoulder, forward of the user's centre along the aim and to one side. */
    private Vec3 shoulder() {
        var box = body();
        return box.getCenter()
                .add(dir.scale(box.getXsize() * 0.36))
                .add(lateral().scale(box.getXsize() * 0.28 * shoulderSide))
                .add(0.0, box.getYsize() * 0.18, 0.0);
    }

    private Vec3 feet() {
        var box = body();
        // Lifted 0.03 above the higher of fieldY and the box bottom, so dust starts just above the
        // ground plane.
        return new Vec3(box.getCenter().x, Math.max(fieldY, box.minY) + 0.03, box.getCenter().z);
    }

    private double trenchStep() {
        // Furrow segment length, 0.6 of the furrow width with a floor of 0.3.
        return Math.max(0.3, trenchWidth() * 0.6);
    }

    private Vec3 ploughHead() {
        // Lies trenchSteps-1 steps behind the anchor, against the aim; with a step of 0.6 and
        // three steps it is 1.2 back. Only valid after the hook has set trenchAt.
        return trenchAt.subtract(trenchAim.scale(trenchStep() * Math.max(0, trenchSteps - 1)));
    }

    @Override
    protected void onTick() {
        var box = body();
        var centre = box.getCenter();
        float p = phase();

        // Old clods are dropped before anything new is thrown, so the MAX_CLODS cap counts only
        // live ones.
        retireClods();

        if (p < DRIVE_END) {
            // === DRIVE === each stride kicks dust and a clod back from the feet while
            // the wedge builds up.
            wedge = Math.min(1f, p / DRIVE_END);
            braceSelf(0.35f + 0.5f * wedge);
            // Age 1 plays the opening sounds once.
            if (age == 1) {
                sound(centre, SoundEvents.RAVAGER_STEP, 1.0f, 0.55f);
                sound(centre, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.6f);
                sound(centre, SoundEvents.BREEZE_SHOOT, 0.7f, 0.7f);
            }
            for (int i = 0; i < STRIDE_P.length; i++) {
                // Only the next unfired stride is considered, and the break stops the loop after
                // one fires.
                if (strides != i || p < STRIDE_P[i]) continue;
                strides++;
                sound(feet(), SoundEvents.GRAVEL_BREAK, 0.45f + 0.09f * i, 0.55f + 0.14f * i);
                sound(feet(), SoundEvents.ROOTED_DIRT_BREAK, 0.35f + 0.07f * i, 0.7f + 0.12f * i);
                var back = dir.scale(-1.0);
                for (int k = 0; k < 4; k++) {
                    puff(feet().add(back.scale(rnd.nextDouble() * girth()))
                                    .add(jitter(girth() * 0.5).multiply(1.0, 0.0, 1.0)),
                            back.scale(0.07 + rnd.nextDouble() * 0.06).add(0.0, 0.035, 0.0),
                            22 + rnd.nextInt(12), 0.30f, 0.05f, DUST, 0.28f);
                }
                // Clods go backward and upward from the feet, opposite the aim.
                throwClod(feet(), back.scale(0.10 + rnd.nextDouble() * 0.08).add(0.0, 0.14, 0.0), 0.7);
                break;
            }
            traumaNear(0.05f + 0.05f * wedge, 22.0);
            return;
        }

        if (!hooked) {
            // === THE HOOK === contact: the furrow is anchored at the target's ground
            // point along the current aim.
            hooked = true;
            // Anchored a hair above fieldY; the copies of dir and lateral fix the furrow's axes
            // from here on.
            trenchAt = new Vec3(ground().x, fieldY + 0.02, ground().z);
            trenchAim = dir;
            trenchLat = lateral();
            thrustSelf(0.0f);
            traumaNear(0.45f, 34.0);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.5f);
            sound(impactPoint, SoundEvents.IRON_GOLEM_DAMAGE, 0.9f, 0.6f);
            sound(impactPoint, SoundEvents.IRON_GOLEM_ATTACK, 0.85f, 0.55f);
            // Twenty motes burst out around the aim, pushed slightly forward along it.
            for (int i = 0; i < 20; i++) {
                var out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(impactPoint.add(out.scale(girth() * 0.4)),
                        out.scale(0.18 + rnd.nextDouble() * 0.24).add(dir.scale(0.12)),
                        12 + rnd.nextInt(10), 0.06f * scale, PALE, TAN, 0.02f, 0.94f);
            }
        }

        if (p < PART_AT) {
            // === PLOUGH === press the target while the furrow grows; dust and clods
            // spray off both sides of the plough head.
            pressTarget(1.0f);
            braceSelf(1.0f);
            // Lean grows by 0.14 a tick and reaches 1 after eight plough ticks.
            lean = Math.min(1f, lean + 0.14f);
            // Each plough tick lengthens the furrow by one step, up to MAX_FURROW.
            if (trenchSteps < MAX_FURROW) trenchSteps++;
            var head = ploughHead();
            if (age % 2 == 0) {
                sound(head, SoundEvents.STONE_BREAK, 0.6f, 0.5f + rnd.nextFloat() * 0.2f);
                sound(head, SoundEvents.GRAVEL_BREAK, 0.5f, 0.6f + rnd.nextFloat() * 0.3f);
            }
            double w = trenchWidth();
            // s takes the values -1 and +1, so dust and clods spray off both sides of the plough
            // head.
            for (int s = -1; s <= 1; s += 2) {
                puff(head.add(trenchLat.scale(FURROW_WIDTH * w * 0.6 * s)).add(0.0, 0.06, 0.0),
                        trenchLat.scale(0.07 * s).add(dir.scale(-0.04)).add(0.0, 0.05, 0.0),
                        24 + rnd.nextInt(12), 0.36f, 0.06f, DUST, 0.36f);
                throwClod(head.add(trenchLat.scale(FURROW_WIDTH * w * 0.5 * s)),
                        trenchLat.scale(0.18 * s).add(dir.scale(0.09)).add(0.0, 0.24 + rnd.nextDouble() * 0.15, 0.0), 1.0);
            }
            traumaNear(0.12f, 30.0);
            return;
        }

        if (!parted) {
            // === THE SLAM === the target is knocked down amid a burst of motes, dust
            // and clods thrown along the aim.
            parted = true;
            partedAt = age;
            // The slam point is kept so the delayed sand sound plays where the hit landed.
            partAt = impactPoint;
            strikeTarget(1.6f, AbstractMoveFx.React.KNOCKDOWN);
            traumaNear(0.85f, 38.0);
            sound(partAt, SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
            sound(partAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.95f, 0.6f);
            sound(partAt, SoundEvents.SAND_BREAK, 0.85f, 0.5f);
            for (int i = 0; i < 26; i++) {
                var out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
                mote(onTargetBody(),
                        out.scale(0.20 + rnd.nextDouble() * 0.30).add(dir.scale(0.18)).add(0.0, 0.10, 0.0),
                        14 + rnd.nextInt(12), 0.07f * scale, PALE, TAN, 0.03f, 0.94f);
            }
            for (int i = 0; i < 14; i++) {
                puff(ground().add(jitter(girth() * 1.1).multiply(1.0, 0.0, 1.0)).add(0.0, 0.10, 0.0),
                        dir.scale(0.10 + rnd.nextDouble() * 0.08).add(0.0, 0.05, 0.0),
                        28 + rnd.nextInt(14), 0.44f, 0.065f, DUST, 0.40f);
            }
            for (int i = 0; i < 8; i++) {
                throwClod(ground(),
                        dir.scale(0.16 + rnd.nextDouble() * 0.14)
                                .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.08))
                                .add(0.0, 0.22 + rnd.nextDouble() * 0.12, 0.0), 1.2);
            }
            return;
        }

        // === THE FOLLOW-THROUGH === the lean decays; from the cost point on the user
        // recoils and leaves scuff marks behind the feet.
        lean *= 0.78f;
        // Plays a single settling sound six ticks after the slam.
        if (age == partedAt + 6) {
            sound(partAt, SoundEvents.SAND_FALL, 0.7f, 0.65f);
        }
        if (p >= COST_AT) {
            // The recoil happens once; paidAt starts the bruise timing in drawBruise.
            if (!paid) {
                paid = true;
                paidAt = age;
                scuffAt = new Vec3(feet().x, fieldY + 0.015, feet().z);
                scuffAim = dir;
                scuffLat = lateral();
                recoilSelf(1.2f, 0.0f);
                swaySelf(3, 11.0f);
                sound(centre, SoundEvents.IRON_GOLEM_DAMAGE, 0.85f, 0.55f);
                sound(centre, SoundEvents.CHAIN_HIT, 0.75f, 0.5f);
                sound(centre, SoundEvents.RAVAGER_STEP, 0.5f, 0.65f);
            }
            // Scuffs grow every other tick until endTick or MAX_SCUFF, whichever comes first.
            if (age % 2 == 0 && age < endTick && scuffSteps < MAX_SCUFF) scuffSteps++;
            if (age % 5 == 0 && age < endTick) {
                sound(feet(), SoundEvents.CHAIN_HIT, 0.28f, 0.7f + rnd.nextFloat() * 0.25f);
            }
        }
    }

    // --- detail spawners --------------------------------------------------------

    private void throwClod(Vec3 at, Vec3 vel, double size) {
        // When 26 clods are live, new throws are silently dropped.
        if (clods.size() >= MAX_CLODS) return;
        double w = trenchWidth();
        var c = new Clod();
        c.origin = at.add(jitter(0.16));
        c.vel = vel;
        // Size is a base of 0.10–0.20 multiplied by the caller's factor, the furrow width and
        // scale.
        c.size = (float) ((0.10 + rnd.nextDouble() * 0.10) * size * w * scale);
        c.seed = rnd.nextLong();
        c.yaw = rnd.nextDouble() * Math.PI * 2.0;
        // Spin lies within ±0.175 radians per tick of flight.
        c.spin = (rnd.nextDouble() - 0.5) * 0.35;
        c.born = age;
        c.life = 22 + rnd.nextInt(12);
        // Precompute the landing time so the arc comes to rest on the real ground.
        double drop = Math.max(0.0, c.origin.y - (fieldY + c.size * 0.5));
        double a = CLOD_GRAVITY * 0.5;
        // Solves origin.y + vel.y·t − a·t² = fieldY + size/2 for the positive root. With vel.y
        // 0.14 and no drop, the clod lands after 0.28/0.042, about 6.7 ticks.
        c.land = (float) ((c.vel.y + Math.sqrt(c.vel.y * c.vel.y + 4.0 * a * drop)) / (2.0 * a));
        clods.add(c);
    }

    private void retireClods() {
        // A clod is removed once its age reaches its life of 22–33 ticks.
        clods.removeIf(c -> age - c.born >= c.life);
    }

    // --- rendering --------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (paid) {
            drawBruise(buffer, cam, t);
        }
    }

    private void drawBruise(VertexConsumer buffer, Vec3 cam, float t) {
        var at = shoulder();
        float g = (float) girth();
        for (int i = 0; i < BRUISE_RINGS; i++) {
            // Each ring lives 12 ticks, and the second starts 9 ticks after the first. With paidAt
            // 33 and t 37, ring 0 has k 0.33, weight 0.67 and radius 0.57·g, while ring 1 is
            // skipped.
            float k = (t - (paidAt + i * BRUISE_SECOND)) / BRUISE_LIFE;
            if (k <= 0.0f || k >= 1.0f) continue;
            // The second ring is drawn at 65% of the first's strength, and both fade as k grows.
            float weight = (1.0f - i * 0.35f) * (1.0f - k);
            float r = g * (0.45f + k * 0.35f);
            FxGeometry.sphereBand(buffer, cam, at, dir, r, -0.9424779f, 0.9424779f, 2,
                    BRUISE_SIDES, BRUISE_DEEP, BRUISE, 0.40f * weight * fade, 0.18f * weight * fade);
        }
        // The steady core band pulses between 0.10 and 0.80, a full cycle taking about 28.6 ticks.
        float pulse = 0.45f + 0.35f * (float) Math.sin(t * 0.22);
        FxGeometry.sphereBand(buffer, cam, at, dir, g * 0.38f, -HALF_PI * 0.5f, HALF_PI * 0.5f, 1,
                BRUISE_SIDES, BRUISE_DEEP, BRUISE, 0.22f * pulse * fade, 0.10f * pulse * fade);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the effect has almost faded out.
        if (fade <= 0.03f) return;
        drawFurrow(fog, cam);
        drawHeels(fog, cam);
        drawScuffs(fog, cam);
        drawLean(fog, cam);
        drawClods(fog, cam, t);
    }

    private void drawFurrow(VertexConsumer fog, Vec3 cam) {
        // Needs two steps, because every mark is drawn between consecutive points.
        if (trenchAt == null || trenchSteps < 2) return;
        double w = trenchWidth();
        double step = trenchStep();
        int n = Math.min(trenchSteps, MAX_FURROW);
        float alpha = 0.72f * fade;
        // Starts half a step ahead of the anchor along the aim; the plough head lies inside the
        // last segment.
        Vec3 lead = trenchAt.add(trenchAim.scale(step * 0.5));
        for (int i = 0; i < n; i++) {
            Vec3 a = lead.subtract(trenchAim.scale(step * i));
            Vec3 b = lead.subtract(trenchAim.scale(step * (i + 1)));
            // Width tapers from full at the front toward 0.35 of it. With n 4, the far end's
            // factor is 0.35+0.65·0.2, which is 0.48.
            float ka = 1.0f - (float) i / (n + 1);
            float kb = 1.0f - (float) (i + 1) / (n + 1);
            double wa = FURROW_WIDTH * w * (0.35 + 0.65 * ka);
            double wb = FURROW_WIDTH * w * (0.35 + 0.65 * kb);
            Vec3 a0 = a.subtract(trenchLat.scale(wa)), a1 = a.add(trenchLat.scale(wa));
            Vec3 b0 = b.subtract(trenchLat.scale(wb)), b1 = b.add(trenchLat.scale(wb));
            FxGeometry.quadShaded(fog, cam, a0.x, a0.y, a0.z, TORN, alpha, a1.x, a1.y, a1.z, TORN, alpha,
                    b1.x, b1.y, b1.z, TORN, alpha, b0.x, b0.y, b0.z, TORN, alpha);
            // Both lips rise out of the trench sides: the plough's piled earth.
            float lip = (float) (FURROW_LIP * w * (0.4 + 0.6 * ka));
            FxGeometry.wall(fog, cam, a0, b0, lip, TAN_DEEP, TAN, alpha, alpha * 0.2f);
            FxGeometry.wall(fog, cam, a1, b1, lip, TAN_DEEP, TAN, alpha, alpha * 0.2f);
        }
    }

    private void drawHeels(VertexConsumer fog, Vec3 cam) {
        if (trenchAt == null || trenchSteps < 2) return;
        double w = trenchWidth();
        double step = trenchStep();
        // The heel ridges use half as many segments as the furrow, never fewer than two, and start
        // at the anchor itself.
        int n = Math.max(2, Math.min(trenchSteps, MAX_FURROW) / 2);
        float alpha = 0.60f * fade;
        for (int s = -1; s <= 1; s += 2) {
            // Sits 0.28 of the width to each side and is raised slightly so it doesn't coincide
            // with the furrow floor.
            Vec3 off = trenchLat.scale(w * 0.28 * s).add(0.0, 0.006, 0.0);
            for (int i = 0; i < n; i++) {
                Vec3 a = trenchAt.subtract(trenchAim.scale(step * i)).add(off);
                Vec3 b = trenchAt.subtract(trenchAim.scale(step * (i + 1))).add(off);
                float k = 1.0f - (float) i / (n + 1);
                FxGeometry.wall(fog, cam, a, b, (float) (FURROW_LIP * w * 0.45 * k),
                        TORN, TAN_DEEP, alpha * k, alpha * 0.15f * k);
            }
        }
    }

    private void drawScuffs(VertexConsumer fog, Vec3 cam) {
        if (scuffAt == null || scuffSteps < 2) return;
        double g = girth();
        // Scuff spacing is 0.45 of girth, never shorter than 0.22.
        double step = Math.max(0.22, g * 0.45);
        float alpha = 0.65f * fade;
        for (int s = -1; s <= 1; s += 2) {
            Vec3 off = scuffLat.scale(g * 0.35 * s);
            for (int i = 0; i < scuffSteps; i++) {
                Vec3 a = scuffAt.subtract(scuffAim.scale(step * i)).add(off);
                Vec3 b = scuffAt.subtract(scuffAim.scale(step * (i + 1))).add(off);
                // The wall height is constant, but alpha fades along the trail; the first segment
                // is the strongest.
                float k = 1.0f - (float) i / (scuffSteps + 1);
                FxGeometry.wall(fog, cam, a, b, SCUFF_HEIGHT * scale,
                        TORN, TAN_DEEP, alpha * k, alpha * 0.2f * k);
            }
        }
    }

    /** Stacked sheets on the target leaning back along the furrow, scaled and faded by {@code lean}. */
    private void drawLean(VertexConsumer fog, Vec3 cam) {
        // trenchLat is null before the hook, so this is checked along with hooked.
        if (!hooked || lean <= 0.04f || trenchLat == null) return;
        double tw = Math.max(0.45, targetBox.getSize() * 0.5);
        double th = Math.max(0.35, targetBox.getYsize() * 0.5);
        var c = targetCenter;
        float alpha = 0.55f * lean * fade;
        for (int i = 0; i < LEAN_SHEETS; i++) {
            // k runs 0, 0.25, …, 1, stacking the sheets from 0.45·th above the target centre to
            // 0.45·th below it.
            float k = i / (float) (LEAN_SHEETS - 1);
            double y = th * (0.45 - 0.9 * k);
            double halfW = tw * (0.85 - 0.35 * k) * (0.55 + 0.5 * lean);
            var face = c.subtract(trenchAim.scale(tw * 0.45)).add(0.0, y, 0.0);
            // The far edge shifts along the aim and sags as lean grows, and is drawn 0.65 as wide
            // at 30% alpha.
            var back = c.add(trenchAim.scale(tw * 0.35 * lean)).add(0.0, y - th * 0.12 * lean, 0.0);
            var a0 = face.subtract(trenchLat.scale(halfW));
            var a1 = face.add(trenchLat.scale(halfW));
            var b1 = back.add(trenchLat.scale(halfW * 0.65));
            var b0 = back.subtract(trenchLat.scale(halfW * 0.65));
            float fa = alpha * (1.0f - 0.35f * k);
            FxGeometry.quadShaded(fog, cam, a0.x, a0.y, a0.z, TAN, fa, a1.x, a1.y, a1.z, TAN, fa,
                    b1.x, b1.y, b1.z, TORN, fa * 0.30f, b0.x, b0.y, b0.z, TORN, fa * 0.30f);
        }
    }

    private void drawClods(VertexConsumer fog, Vec3 cam, float t) {
        if (clods.isEmpty()) return;
        for (Clod c : clods) {
            float s = t - c.born;
            // Render time can fall behind a clod's birth tick, so such clods are skipped.
            if (s < 0.0f) continue;
            float left = 1.0f - s / c.life;
            if (left <= 0.02f) continue;
            // Capping at land makes the clod rest where it touched down, and it stops turning too.
            float flight = Math.min(s, c.land);
            // Ballistic arc until the precomputed touchdown, then it rests a beat.
            var at = c.origin.add(c.vel.scale(flight)).add(0.0, -CLOD_GRAVITY * 0.5 * flight * flight, 0.0);
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.75f, c.size * 0.9f, 0.4f,
                    c.seed, c.yaw + c.spin * flight, TAN_DEEP, TORN, 0.85f * left * fade);
        }
    }
}
