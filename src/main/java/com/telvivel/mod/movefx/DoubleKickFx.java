package com.telvivel.mod.movefx;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Double kick effect: the user gathers into a split stance, drives forward leaving a
 * wake behind, then lands two kicks on opposite sides of the target. Each kick gets an
 * incoming blade arc, impact rings and sparks, and leaves a bowed slash mark on the target.
 */
final class DoubleKickFx extends AbstractMoveFx {
    private static final int ORANGE = 0xFFFF9A3C, WHITE = 0xFFFFF3DE, EMBER = 0xFFE0601A, DUST = 0xFF5A4E44;
    /** Timeline split: gather → drive → two kicks. */
    private static final float STEP_END = 0.174f, DRIVE_END = 0.435f, FIRST_AT = 0.46f;
    /** Gap between the two kicks and lifetime of a slash mark, as fractions of the duration. */
    private static final float KICK_GAP = 0.13f, MARK_LIFE = 0.34f;
    private final java.util.List<Kick> kicks = new java.util.ArrayList<>();
    private final java.util.Deque<Vec3> wake = new java.util.ArrayDeque<>();
    private float step; // 0 upright → 1 split
    private boolean driving;
    private boolean tailed;

    /**
     * One landed kick: the tick it landed, its side and the landing point it left
     * its slash at.
     */
    private static final class Kick {
        int born;
        int side;    // -1 left / +1 right
        Vec3 offset; // landing point relative to the adversary
    }

    /** The two kicks: side and relative height of each. */
    private static final int[] KICK_SIDES = {-1, 1};
    private static final double[] KICK_HEIGHTS = {-0.30, -0.05};
    /** Number of sample points along a slash mark. */
    private static final int MARK_POINTS = 7;
    private static final int FOOT_RING_SIDES = 20;
    /** Number of recent ground positions kept for the drive wake. */
    private static final int DRIVE_WAKE = 6;

    private final Entity user;

    DoubleKickFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    private float phase() {
        // The phase is clamped at 1, so ticks past the duration stay in the kick stage.
        return Math.min(1f, (float) age / duration);
    }

    private AABB body() {
        // With no live user, a fixed box around source stands in for the body.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** The planted foot for a stance side (-1 left / +1 right): tracked if available,
     * otherwise a ground point off-centre toward that side. */
    private Vec3 foot(AABB box, int side) {
        Vec3 live = liveFoot(side);
        if (live != null) return live;
        return new Vec3(box.getCenter().x, box.minY + 0.05, box.getCenter().z)
                .add(aroundAim(0).scale(side * box.getXsize() * 0.30));
    }

    private int gapTicks() {
        // The kick gap is never under 3 ticks. This keeps the two kicks apart, and keeps arcLife()
        // and arcLead() above their minimums, even on short durations.
        return Math.max(3, Math.round(duration * KICK_GAP));
    }

    private int kickTick(int index) {
        return Math.round(FIRST_AT * duration) + index * gapTicks();
    }

    private int arcLife() {
        // An arc lasts one tick less than the gap, so the first kick's impact rings end before the
        // second kick lands.
        return Math.max(3, gapTicks() - 1);
    }

    private int arcLead() {
        // The lead is half the gap, clamped to the range 2–4 ticks.
        return Math.max(2, Math.min(4, gapTicks() / 2));
    }

    private float markLife() {
        // A slash mark lasts at least 8 ticks, whatever the duration.
        return Math.max(8f, duration * MARK_LIFE);
    }

    private Vec3 landingOffset(int side, double height) {
        return impactPoint.subtract(targetCenter)
                .add(aroundAim(0).scale(side * targetBox.getXsize() * 0.24))
                .add(0, targetBox.getYsize() * height, 0);
    }

    @Override
    protected void onTick() {
        float t = phase();
        AABB box = body();
        if (t < STEP_END) {
            // gather — build up the split stance with motes and dust at both feet
            step = Math.min(1f, step + 0.22f);
            gatherSelf(0.6f);
            if (age == 1) {
                sound(box.getCenter(), net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.35f);
                sound(box.getCenter(), net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.4f, 1.6f);
            }
            for (int s = -1; s <= 1; s += 2) {
                Vec3 f = foot(box, s);
                mote(f.add(jitter(0.2)).add(0, 0.1, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        8, 0.05f, ORANGE, WHITE, -0.002f, 0.94f);
                if (age % 3 == 0) puff(f.add(jitter(0.18)), new Vec3(0, 0.02, 0),
                        12, 0.18f, 0.025f, DUST, 0.20f);
            }
            return;
        }
        if (t < DRIVE_END) {
            // drive — a single forward thrust, then trail motes behind the body
            step *= 0.86f;
            // The driving flag makes the thrust and its sounds fire only on the first drive tick.
            if (!driving) {
                driving = true;
                thrustSelf(0f);
                sound(box.getCenter(), net.minecraft.sounds.SoundEvents.PHANTOM_SWOOP, 0.7f, 1.7f);
                sound(box.getCenter(), net.minecraft.sounds.SoundEvents.BREEZE_JUMP, 0.5f, 1.6f);
            }
            // wake: record the ground position under the body, keep only the most recent ones
            wake.addFirst(new Vec3(box.getCenter().x, box.minY + 0.05, box.getCenter().z));
            while (wake.size() > DRIVE_WAKE) wake.removeLast();
            for (int i = 0; i < 3; i++) {
                mote(inBox(box).subtract(dir.scale(0.25)), dir.scale(-0.22).add(jitter(0.03)),
                        6, 0.05f, WHITE, ORANGE, 0.0f, 0.95f);
            }
            return;
        }

        // kicks — let the split relax and land the two kicks on schedule
        step *= 0.86f;
        // The else-if lets at most one kick land per tick. Even if age jumps past both kick ticks,
        // the second kick lands only on a later tick, after the first one.
        if (kicks.isEmpty() && age >= kickTick(0))
            land(0, 0.70f, AbstractMoveFx.React.SNAP, 0.30f);
        else if (kicks.size() == 1 && age >= kickTick(1))
            land(1, 0.90f, AbstractMoveFx.React.CRUMPLE, 0.45f);

        if (!kicks.isEmpty() && age % 3 == 0) {
            // Embers drift only around the most recent kick.
            Kick k = kicks.get(kicks.size() - 1);
            mote(targetCenter.add(k.offset).add(jitter(0.22)),
                    new Vec3(0, 0.03, 0).add(jitter(0.01)), 14, 0.045f, ORANGE, EMBER, -0.002f, 0.96f);
        }
        // The tail sounds play once, halfway through the second kick's slash mark. The tailed flag
        // stops them from repeating on later ticks.
        if (!tailed && kicks.size() == 2
                && age >= kicks.get(1).born + Math.round(markLife() * 0.5f)) {
            tailed = true;
            Vec3 at = targetCenter.add(kicks.get(1).offset);
            sound(at, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 0.35f, 1.8f);
            sound(at, net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.30f, 1.9f);
        }
    }

    /** Lands one kick: records it, plays its sounds, shakes the camera, hits the target and bursts sparks and dust. */
    private void land(int index, float power, AbstractMoveFx.React how, float trauma) {
        int side = KICK_SIDES[index];
        double height = KICK_HEIGHTS[index];
        Kick k = new Kick();
        k.born = age;
        k.side = side;
        k.offset = landingOffset(side, height);
        kicks.add(k);
        Vec3 at = targetCenter.add(k.offset);
        // This is tested after the add, so it is true only for the second kick.
        boolean second = kicks.size() > 1;
        sound(at, second ? net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_STRONG
                : net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_CRIT, second ? 0.95f : 0.80f, second ? 0.95f : 1.3f);
        sound(at, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 0.60f, second ? 1.25f : 1.6f);
        if (second)
            sound(at, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1.7f);

        traumaNear(trauma, 24.0);
        strikeTarget(power, how);

        // spark burst around the kick point, bigger on the second kick
        int sparks = second ? 22 : 14;
        for (int i = 0; i < sparks; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(0.3)).normalize();
            mote(at, out.scale(0.16 + rnd.nextDouble() * 0.28).add(0, 0.10, 0),
                    12 + rnd.nextInt(10), 0.065f, rnd.nextBoolean() ? WHITE : ORANGE, EMBER, 0.025f, 0.94f);
        }
        for (int i = 0; i < (second ? 8 : 5); i++) {
            puff(ground().add(jitter(0.45)).add(0, 0.05, 0), jitter(0.04).add(0, 0.04, 0),
                    18 + rnd.nextInt(10), 0.30f, 0.04f, DUST, 0.26f);
        }
    }

    @Override
    protected void renderCore(com.mojang.blaze3d.vertex.VertexConsumer buffer, Vec3 cam,
                          org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float t) {
        AABB box = body();
        Vec3 across = aroundAim(0);

        // gather — two foot rings with a bead circling each while the stance builds
        if (step > 0.03f && !dying) {
            for (int s = -1; s <= 1; s += 2) {
                Vec3 f = foot(box, s);
                // The foot ring radius is never below 0.35, even for narrow bodies.
                float r = (float) Math.max(0.35, box.getXsize() * 0.34);
                com.telvivel.mod.combat.fx.FxGeometry.ring(buffer, cam, f.x, f.y + 0.04, f.z,
                        r, 0.12f, ORANGE, 0.7f * step * fade, FOOT_RING_SIDES);
                com.telvivel.mod.combat.fx.FxGeometry.disc(buffer, cam, f.add(0, 0.03, 0), new Vec3(0, 1, 0),
                        r * 0.85f, 16, EMBER, ORANGE, 0.18f * step * fade, 0f);
                // The bead on each foot ring circles in the opposite direction to the other. The
                // left one also starts 1.7 radians ahead, so the two beads never line up.
                Vec3 bead = MoveFxDraw.onFlatRing(f.add(0, 0.06, 0), r, t * 0.42 * s + (s > 0 ? 0 : 1.7));
                com.telvivel.mod.combat.fx.FxGeometry.sphereBand(buffer, cam, bead, new Vec3(0, 1, 0), 0.11f,
                        -(float) Math.PI / 2f, (float) Math.PI / 2f, 3, 8, ORANGE, WHITE,
                        0.6f * step * fade, 0.95f * step * fade);
            }
        }

        // drive — until the first kick lands, leg blades and trailing streaks on the body
        if (driving && kicks.isEmpty() && !dying) {
            // legs — short blades from each side of the body, pointing along the aim
            for (int i = 0; i < KICK_SIDES.length; i++) {
                int s = KICK_SIDES[i];
                Vec3 root = box.getCenter().add(across.scale(s * box.getXsize() * 0.45))
                        .add(0, box.getYsize() * (s > 0 ? -0.10 : 0.06), 0);
                com.telvivel.mod.combat.fx.FxGeometry.shard(buffer, cam, root, root.add(dir.scale(box.getXsize() * 0.9)),
                        0.09f, EMBER, WHITE, 0.8f * fade);
            }
            // short white streaks trailing behind the body
            for (int i = 0; i < 4; i++) {
                Vec3 from = box.getCenter().add(aroundAim(i * 1.57 + t * 0.2).scale(box.getXsize() * 0.35));
                com.telvivel.mod.combat.fx.FxGeometry.segment(buffer, cam, camLeft, camUp,
                        from, from.subtract(dir.scale(0.7 + i * 0.18)), 0.055f, WHITE, 0.4f * fade);
            }
        }

        // two side-specific landing arcs — each kick sweeps across in its own horizontal stroke
        float lead = arcLead();
        float span = arcLife() + lead;
        float cross = lead / span;
        for (int i = 0; i < KICK_SIDES.length; i++) {
            int side = KICK_SIDES[i];
            // Each arc runs from lead ticks before its kick lands to arcLife() ticks after it,
            // with k0 going 0 → 1 over that span. For example, a 40-tick duration gives gapTicks
            // 5, lead 2 and arcLife 4, so span is 6 and cross is 2/6.
            float k0 = (t - (kickTick(i) - lead)) / span;
            if (k0 < 0 || k0 >= 1) continue;
            // The right kick's blades and rings are drawn 25% larger.
            float heavy = side > 0 ? 1.25f : 1.0f; // right kick is heavier
            // The brightness peaks at k0 == cross, the landing tick, and falls off linearly to
            // either side. The divisor is at least 0.20, so a very short span cannot make the peak
            // a single-frame flash.
            float hot = Math.max(0, 1 - Math.abs(k0 - cross) / Math.max(0.20f, Math.max(cross, 1 - cross)));
            // Before the kick is recorded, the landing point is worked out live from
            // landingOffset. The arc then lines up with where the kick will land, and switches to
            // the stored offset once it has landed.
            Vec3 at = (kicks.size() > i) ? targetCenter.add(kicks.get(i).offset)
                    : targetCenter.add(landingOffset(side, KICK_HEIGHTS[i]));
            double swing = Math.max(0.9, targetBox.getXsize() * 0.9);
            // The offset scales by (1 - k0/cross), so the blade starts a full swing out on the
            // kick's own side, passes the landing point exactly at cross, and carries on past it
            // to the opposite side.
            Vec3 c = at.add(across.scale(side * swing * (1.0 - k0 / cross)));
            Vec3 tip = c.add(across.scale(-side * 0.30));
            com.telvivel.mod.combat.fx.FxGeometry.shard(buffer, cam, c.subtract(across.scale(side * 0.55)), tip,
                    0.11f * heavy, ORANGE, WHITE, 0.9f * hot * fade);
            com.telvivel.mod.combat.fx.FxGeometry.shard(buffer, cam, c.add(across.scale(side * 0.55)).add(0, 0.35, 0), tip,
                    0.11f * heavy, ORANGE, WHITE, 0.9f * hot * fade);
            // the impact — two camera-facing rings balloon outward from the kick point as each strike lands
            if (kicks.size() > i) {
                float ring = (t - kicks.get(i).born) / arcLife();
                if (ring >= 0 && ring < 1) {
                    float alive = 1 - ring;
                    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (0.3f + ring * 1.1f) * heavy,
                            0.14f, WHITE, 0.7f * alive * fade, 22);
                    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (0.18f + ring * 0.6f) * heavy,
                            0.09f, ORANGE, 0.8f * alive * fade, 18);
                }
            }
        }

        // the slash marks — one per landed kick, fading out over markLife()
        for (Kick k : kicks) {
            // Marks that are not yet born or have expired are skipped. The alpha falls off along 1
            // - life², so a mark stays bright at first and then fades quickly.
            float life = (t - k.born) / markLife();
            if (life < 0 || life >= 1) continue;
            float a = (1 - life * life) * fade;
            slash(buffer, cam, camLeft, camUp, targetCenter.add(k.offset), k.side, a);
        }

    }

    /** One slash mark: a bowed arc across the adversary, mirrored by side and pushed to
     * the near side of its box; a wide orange ribbon with a white core. */
    private void slash(com.mojang.blaze3d.vertex.VertexConsumer buffer, Vec3 cam, org.joml.Vector3f camLeft,
                       org.joml.Vector3f camUp, Vec3 at, int side, float alpha) {
        Vec3 across = aroundAim(0);
        double half = Math.max(0.35, targetBox.getXsize() * 0.40);
        // The bow's sign follows the side, which mirrors the two slash marks vertically. The bow
        // is at least 0.24 high.
        double bow = Math.max(0.24, targetBox.getYsize() * 0.16) * side; // left kick bows down, right kick bows up
        // push the arc out in front of the adversary —
        // the projected depth is the box footprint along the aim (|dir.x|·w + |dir.z|·d)
        double halfDepth = 0.5 * (Math.abs(dir.x) * targetBox.getXsize()
                + Math.abs(dir.z) * targetBox.getZsize());
        Vec3[] pts = new Vec3[MARK_POINTS];
        for (int i = 0; i < MARK_POINTS; i++) {
            // u runs from -1 to 1 over MARK_POINTS samples, so the bow term (1 - u²) is 0 at both
            // ends and reaches its full height at the middle sample.
            double u = -1 + 2.0 * i / (MARK_POINTS - 1);
            Vec3 p = at.add(across.scale(u * half * side)).add(0, bow * (1 - u * u), 0);
            // flatten onto the plane across the aim, then move it out of the body toward the user
            // so the arc can't sink into the adversary
            Vec3 flat = p.subtract(targetCenter);
            // This drops the component along dir, so every sample sits in the plane across the aim
            // through targetCenter. The bow then reads the same from the user's side however the
            // adversary is turned.
            flat = flat.subtract(dir.scale(flat.dot(dir)));
            // Moving the arc back by half the footprint depth plus 0.12 keeps it in front of the
            // box. For example, a 0.6×0.6 box seen along a diagonal gives halfDepth ≈ 0.42.
            pts[i] = targetCenter.add(flat).subtract(dir.scale(halfDepth + 0.12));
        }
        com.telvivel.mod.combat.fx.FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.22f, 0.04f, ORANGE, EMBER,
                0.55f * alpha, 0f);
        com.telvivel.mod.combat.fx.FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.08f, 0.02f, WHITE, ORANGE,
                0.85f * alpha, 0f);
    }

    @Override
    protected void renderDark(com.mojang.blaze3d.vertex.VertexConsumer fog, Vec3 cam,
                              org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float t) {
        // the ground wake of the drive — curtains along the path, fading out after the drive ends
        if (wake.size() < 2) return;
        // The wake stays at full strength through the drive. It then fades linearly to nothing
        // over the next 0.30 of the phase, at phase DRIVE_END + 0.30.
        float settle = Math.max(0, 1f - Math.max(0, phase() - DRIVE_END) / 0.30f);
        if (settle <= 0) return;
        Vec3 across = aroundAim(0);
        Vec3[] pts = new Vec3[wake.size()];
        int n = 0;
        for (Vec3 p : wake) pts[n++] = p;
        for (int s = -1; s <= 1; s += 2) {
            for (int j = 0; j < pts.length - 1; j++) {
                // k grows toward the oldest recorded position, so the older curtains are dimmer
                // and shorter.
                float k = (float) j / (pts.length - 1);
                float a = 0.45f * settle * fade * (1f - k);
                Vec3 off = across.scale(s * 0.38);
                com.telvivel.mod.combat.fx.FxGeometry.wall(fog, cam,
                        pts[j].add(off), pts[j + 1].add(off),
                        0.35f * (1f - k * 0.6f), ORANGE, EMBER, a, 0f);
            }
        }
    }
}
