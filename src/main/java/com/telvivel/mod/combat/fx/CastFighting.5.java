package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class CastFighting {
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /** Half-width profile of the sole print, heel to toe. */
    private static final float[] SOLE_SHAPE = {0.62F, 0.8F, 0.5F, 0.85F, 1.0F, 0.7F};

    private record Scene(ClientLevel level, float tall, float sub, double born, boolean own) {
    }

    /**
     * Second Wind: the caster draws breath in, breathes it out, sends a jet to each nearby ally
     * and lights a ring on the ground around the cast.
     */
    private static void secondWind(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
            float scale, float intensity, float fadeOut, float age) {
        Scene w = scene(scale, age);
        if (w == null) return;

        float caster = glare(intensity, fadeOut);
        if (caster < 0.01F) return;

        double ground = floorUnder(w.level(), at.x, at.y, at.z);
        double caseR = 6.5;
        if (!FxGeometry.visible(at.x - caseR, ground - 1, at.z - caseR,
                at.x + caseR, at.y + w.tall() + 3, at.z + caseR)) return;

        // the cast's frozen anchor decides who breathes and which way they face
        Entity self = w.level().getEntity(FxAbilities.ANCHOR_ID_LIVE);
        // The direction comes from the anchor's frozen yaw, not the yaw parameter, so the breath
        // keeps its facing if the caster turns mid-cast.
        Vec3 fwd = forward(FxAbilities.ANCHOR_YAW_LIVE), left = leftOf(fwd);
        double eye = self != null ? self.getEyeHeight() : w.tall() * 0.9;

        Vec3 rest = at.add(0, eye - 0.12 * scale, 0).add(fwd.scale(0.3 * scale));
        // in first person the breath is pulled out in front of the camera
        Vec3 breath = w.own() ? at.add(0, eye - 0.45, 0).add(fwd.scale(1.5)) : rest;

        // The seed is derived from the anchor id, so the jitter stays stable for one cast across
        // frames.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 47;

        // The inhale ramps in over the first 1.5 age units, and its fade term runs from age 8 to
        // 10, so it overlaps the start of the exhale.
        float pIn = caster * smooth(age / 1.5F)
                * (1 - smooth((age - 9.0F + 1.0F) / 2.0F));
        if (pIn > 0.01F) inhale(b, cam, L, U, breath, fwd, left, age, pIn, scale, seed);

        if (!w.own()) exhale(b, cam, L, U, rest, fwd, left, age, caster, scale);

        for (LivingEntity ally : alliesNear(w.level(), self, at, 6.0, 8))
            breathTo(b, cam, L, U, w.sub(), breath, ally, age, caster, scale, seed);

        // The ground ring brightens in two steps, at around ages 1 and 9, then fades from age 20
        // to 25.
        float rim = caster * (0.35F * smooth((age - 1.0F) / 3.0F) + 0.4F * smooth((age - 9.0F) / 3.0F))
                * (1 - smooth((age - 20.0F) / 5.0F));
        if (rim > 0.01F) {
            FxGeometry.ring(b, cam, at.x, ground + 0.06, at.z, 6.0F, 0.3F, -3548960, rim, 64);
        }
    }

    /** A gathering funnel in front of the mouth, with strands of air drawn into it. */
    private static void inhale(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 mouth, Vec3 fwd, Vec3 left, float age, float intensity, float scale, int seed) {
        Vec3 throat = mouth.add(fwd.scale(2.6 * scale));
        FxGeometry.cylinder(b, cam, throat, mouth, 0.95F * scale, 0.06F * scale, 14,
                -3548960, -854280, 0.1F * intensity, 0.45F * intensity);

        int n = 6;
        int strands = 7;
        for (int i = 0; i < strands; i++) {
            // evenly spaced around the funnel mouth, with a little jitter
            double ang = i * 0.8975979010256552 + hash(i, seed, 1) * 0.6;
            double tilt = (0.65 + 0.3 * hash(i, seed, 2)) * scale;
            Vec3 start = throat.add(left.scale(Math.cos(ang) * tilt))
                    .add(0, Math.sin(ang) * tilt * 0.8, 0);
            // paced per strand so they reach the mouth a touch out of step
            float cycle = (age / 3.2F + hash(i, seed, 3)) % 1.0F;
            // Squaring the cycle makes each strand accelerate as it nears the mouth.
            float head = cycle * cycle;
            // a trailing window, the strand's length, sliding into the mouth
            float tail = Math.max(0.0F, head - 0.4F);
            // Each strand fades in over the first 20% of its cycle and out over the last 20%,
            // which hides the wrap of the modulo.
            float fuse = intensity * smooth(cycle / 0.2F) * (1 - smooth((cycle - 0.8F) / 0.2F));
            if (fuse < 0.01F) continue;
            Vec3[] c = new Vec3[n]; float[] w = new float[n], wi = new float[n];
            int[] fc = new int[n]; float[] al = new float[n];
            for (int k = 0; k < n; k++) {
                float t = k / (float) (n - 1);
                float pos = tail + (head - tail) * t;
                c[k] = start.add(mouth.subtract(start).scale(pos));
                // The strand narrows toward the mouth: 0.42 at its start, 0.10 at the mouth, times
                // scale.
                w[k] = (0.42F - 0.32F * pos) * scale;
                wi[k] = w[k] * 0.3F;
                fc[k] = FxGeometry.lerpColor(-3548960, -854280, t);
                al[k] = fuse * (0.2F + 0.7F * t);
            }
            FxGeometry.softStrand(b, cam, L, U, c, w, fc, al);
            FxGeometry.strand(b, cam, L, U, c, wi, fc, al);
        }
        FxGeometry.puff(b, cam, L, U, mouth.x, mouth.y, mouth.z, 0.32F * scale,
                -854280, -3548960, 0.55F * intensity, 12);
    }

    /** The long plume: four fanned strands of breath rising and widening as they go. */
    private static void exhale(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 mouth, Vec3 fwd, Vec3 left, float age, float intensity, float scale) {
        // The exhale clock starts at age 8, the moment the inhale begins to fade, so the two
        // phases hand over without a gap.
        float local = age - 9.0F + 1.0F;
        float pOut = intensity * smooth(local / 2.0F) * (1 - smooth((local - 8.0F) / 6.0F));
        if (pOut < 0.01F) return;
        float grow = ease(local / 9.0F);
        double reach = (0.25 + 1.7 * grow) * scale;
        double rise = (0.2 + 0.9 * grow) * scale;
        int n = 8;
        for (int s = 0; s < 4; s++) {
            // The four strands fan at -0.525, -0.175, 0.175 and 0.525 radians around forward.
            double fan = (s - 1.5) * 0.35;
            Vec3 along = fwd.scale(Math.cos(fan)).add(left.scale(Math.sin(fan)));
            Vec3[] c = new Vec3[n]; float[] w = new float[n];
            int[] fc = new int[n]; float[] al = new float[n];
            for (int k = 0; k < n; k++) {
                float t = k / (float) (n - 1);
                double wob = Math.sin(age * 0.25 + s * 1.9 + t * 4) * 0.22 * t * scale;
                c[k] = mouth.add(along.scale(reach * t))
                        .add(left.scale(wob)).add(0, rise * t * t, 0);
                // The plume widens along its length and widens further as it grows.
                w[k] = (0.2F + (0.55F + 0.75F * grow) * t) * scale;
                fc[k] = FxGeometry.lerpColor(-854280, -3548960, t);
                al[k] = 0.8F * pOut * (1 - 0.75F * t);
            }
            FxGeometry.softStrand(b, cam, L, U, c, w, fc, al);
        }
        Vec3 tip = mouth.add(fwd.scale(reach)).add(0, rise, 0);
        FxGeometry.puff(b, cam, L, U, tip.x, tip.y, tip.z, (0.45F + 0.6F * grow) * scale,
                -854280, -3548960, 0.4F * pOut, 16);
    }

    /** A breath jet from the caster's mouth to one ally's chest, then the ally's own breath out. */
    private static void breathTo(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            float sub, Vec3 mouth, LivingEntity ally, float age, float intensity, float scale, int seed) {
        // Each ally's jet starts between age 9 and 9.8, offset by a per-ally hash, so several
        // allies are not reached in lockstep. Before that start nothing is drawn for them.
        float local = age - (9.0F + 0.8F * hash(ally.getId(), seed, 5));
        if (local < 0.0F) return;

        Vec3 pos = ally.getPosition(sub);
        float tall = ally.getBbHeight();
        // The width is floored at 0.5 so thin mobs still get a visible puff.
        float wide = Math.max(0.5F, ally.getBbWidth());
        // Size factor relative to a 0.6-wide body, capped at 2.5. A 1.2-wide ally gets 2.0.
        float bulk = Math.min(2.5F, wide / 0.6F);

        Vec3 start = mouth;
        // when the ally is the viewer, the jet lands in front of them instead of inside the camera
        boolean behind = seenFromInside(ally);
        Vec3 chest = pos.add(0, tall * 0.6, 0);
        if (behind) {
            chest = pos.add(0, tall * 0.35, 0)
                    .add(flat(start.subtract(pos), forward(0)).scale(1.5));
        }
        Vec3 delta = chest.subtract(start);
        double dist = delta.length();
        // A jet shorter than 0.4 would collapse into the caster's own breath, so it is not drawn.
        if (dist < 0.4) return;

        // The control point lifts the arc above the midpoint, more for distant allies. At a
        // distance of 5 the lift is 0.5 + 0.6 = 1.1.
        Vec3 ctrl = start.add(delta.scale(0.5)).add(0, 0.5 + 0.12 * dist, 0);
        float launch = ease(local / 4.0F);
        float tail = Math.max(0.0F, launch - 0.5F);
        // Until local age 4 the tail trails the head by up to 0.5 of the curve. After that it
        // closes on the head, so the jet shrinks into the chest instead of vanishing.
        tail += (launch - tail) * smooth((local - 4.0F) / 2.5F);
        // Once the tail has caught the head the strand would have zero length, so it is skipped.
        if (launch - tail > 0.02F) {
            int n = 9;
            Vec3[] c = new Vec3[n]; float[] w = new float[n], wi = new float[n];
            int[] fc = new int[n]; float[] al = new float[n];
            for (int k = 0; k < n; k++) {
                float t = k / (float) (n - 1);
                float u = tail + (launch - tail) * t;
                c[k] = bezier(start, ctrl, chest, u);
                w[k] = (0.3F + 0.45F * u) * scale;
                wi[k] = w[k] * 0.3F;
                fc[k] = FxGeometry.lerpColor(-3548960, -854280, t);
                al[k] = intensity * 0.8F * (0.3F + 0.7F * t);
            }
            FxGeometry.softStrand(b, cam, L, U, c, w, fc, al);
            FxGeometry.strand(b, cam, L, U, c, wi, fc, al);
        }

        // The arrival phase spans local ages 4 to 14, mapped to 0..1. Outside that range none of
        // the ally's glow or plumes are drawn.
        float arrive = (local - 4.0F) / 10.0F;
        if (arrive < 0.0F || arrive > 1.0F) return;

        // The glow rises over the first fifth of arrival, then fades from 0.45 to 1.0.
        float light = intensity * smooth(arrive * 5.0F) * (1 - smooth((arrive - 0.45F) / 0.55F));
        if (light < 0.01F) return;

        FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, (0.4F + 0.4F * arrive) * wide,
                -854280, -3548960, 0.5F * light, 14);

        // When the ally is the viewer, the plumes would sit inside the camera, so only the chest
        // glow is drawn.
        if (behind) return;

        // one plume out of the ally's mouth and two rising from the shoulders
        Vec3 facing = forward((float) Math.toRadians(
                Mth.rotLerp(sub, ally.yHeadRotO, ally.yHeadRot)));
        Vec3 flank = leftOf(facing);
        Vec3 face = pos.add(0, ally.getEyeHeight() * 0.95, 0).add(facing.scale(wide * 0.5));
        int rings = 6;
        for (int arm = 0; arm < 3; arm++) {
            Vec3 hip = pos.add(0, tall * 0.85, 0)
                    .add(flank.scale((arm == 1 ? 1 : -1) * wide * 0.38));
            Vec3[] c = new Vec3[rings]; float[] w = new float[rings];
            int[] fc = new int[rings]; float[] al = new float[rings];
            for (int k = 0; k < rings; k++) {
                float t = k / (float) (rings - 1);
                if (arm == 0) {
                    c[k] = face.add(facing.scale((0.15 + 0.6 * arrive) * t * bulk))
                            .add(0, 0.35 * t * t * bulk, 0);
                    w[k] = (0.12F + 0.45F * t) * bulk;
                } else {
                    double wob = Math.sin(age * 0.3 + arm * 2.0 + t * 3.5) * 0.15 * t * bulk;
                    c[k] = hip.add(flank.scale(wob)).add(0, (0.3 + 1.0 * ease(arrive * 1.5F)) * t * bulk, 0);
                    w[k] = (0.15F + 0.4F * t) * bulk;
                }
                fc[k] = FxGeometry.lerpColor(-854280, -3548960, t);
                al[k] = 0.8F * light * (1 - t);
            }
            FxGeometry.softStrand(b, cam, L, U, c, w, fc, al);
        }
    }

    /**
     * Flying Kick: an extended leg toward the target, a spear of force from the sole,
     * a print and spray on impact, and dust kicked up at the takeoff spot.
     */
    private static void flyingKick(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
            float scale, float intensity, float fadeOut, float age) {
        Scene w = scene(scale, age);
        if (w == null) return;

        float strength = glare(intensity, fadeOut);
        if (strength < 0.01F) return;

        Entity foe = foe(w.level(), FxAbilities.TARGET_ID_LIVE, at);
        Vec3 takeoff = mark(FxAbilities.ANCHOR_ID_LIVE, 5, w.born(), at).pos();
        Vec3 hip = at.add(0, w.tall() * 0.5, 0);
        Vec3 heart = foe != null ? chest(foe, w.sub()) : hip.add(forward(yaw).scale(4.0 * scale));
        Vec3 line = heart.subtract(hip);
        // A zero-length line cannot be normalized, so it falls back to the yaw direction when the
        // hip and target coincide.
        Vec3 d = line.lengthSqr() < 0.0001 ? forward(yaw) : line.normalize();
        Vec3 dirH = flat(line, forward(yaw));
        Vec3 left = leftOf(dirH);
        // The cull box must hold both the takeoff spot and the target, plus a margin, and never be
        // smaller than 3.
        double span = Math.max(3.0, Math.max(takeoff.distanceTo(heart), at.distanceTo(heart)) + 2.0);
        if (!FxGeometry.visible(at.x - span, at.y - 2.0, at.z - span,
                at.x + span, at.y + w.tall() + 2.5, at.z + span)) return;

        int seed = FxAbilities.ANCHOR_ID_LIVE * 53;
        // A target wider than 0.6 enlarges the print and spray. Smaller targets never shrink them
        // below 1.
        float big = foe != null ? Math.max(1.0F, foe.getBbWidth() / 0.6F) : 1.0F;
        float alpha = strength * (1 - smooth((age - 7.0F) / 4.0F));
        if (alpha > 0.01F && !w.own()) {
            // the kicking leg, straight along the kick
            Vec3 knee = hip.add(d.scale(0.5 * scale));
            Vec3 foot = hip.add(d.scale(1.05 * scale));
            FxGeometry.cylinder(b, cam, hip, knee, 0.14F * scale, 0.12F * scale, 7, -5230552, -1545654,
                    0.6F * alpha, 0.8F * alpha);
            FxGeometry.cylinder(b, cam, knee, foot, 0.12F * scale, 0.09F * scale, 7, -1545654, -9790,
                    0.8F * alpha, 0.9F * alpha);
            FxGeometry.plate(b, cam, foot.add(d.scale(0.05 * scale)), d, UP, 0.2F * scale, 0.05F * scale,
                    0.1F * scale, 8, -1545654, -4382, 0.95F * alpha);
            // the trailing leg, tucked under
            Vec3 tuck = hip.add(d.scale(0.3 * scale)).add(left.scale(0.12 * scale)).add(0, -0.3 * scale, 0);
            Vec3 heel = tuck.subtract(d.scale(0.35 * scale)).add(0, -0.12 * scale, 0);
            FxGeometry.cylinder(b, cam, hip.add(left.scale(0.1 * scale)), tuck, 0.13F * scale, 0.11F * scale, 7,
                    -5230552, -1545654, 0.5F * alpha, 0.65F * alpha);
            FxGeometry.cylinder(b, cam, tuck, heel, 0.1F * scale, 0.07F * scale, 7, -1545654, -5230552,
                    0.65F * alpha, 0.45F * alpha);
        }

        // In first person the sole is placed 1.5 ahead and 0.4 up, so the spear starts in view
        // rather than at the camera.
        Vec3 sole = w.own() ? hip.add(0, 0.4, 0).add(d.scale(1.5)) : hip.add(d.scale(1.12 * scale));
        // The spear stops at the target's near surface, half its width short of its centre.
        Vec3 face = foe != null ? heart.subtract(d.scale(foe.getBbWidth() * 0.5)) : heart;
        float spearA = strength * (1 - smooth((age - 3.0F) / 4.0F));
        // The spear point travels from sole to face over the first 2 age units.
        Vec3 point = sole.add(face.subtract(sole).scale(ease(age / 2.0F)));
        if (spearA > 0.01F && sole.distanceTo(point) > 0.2) {
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{sole, point}, 0.9F * scale, 0.1F * scale, -5230552,
                    -1545654, 0.25F * spearA, 0.1F * spearA);
            FxGeometry.cylinder(b, cam, sole, point, 0.3F * scale, 0.04F * scale, 8, -1545654, -4382,
                    0.55F * spearA, 0.85F * spearA);
        }
        if (foe != null) {
            // The print and spray are timed from age 1.6, roughly when the spear arrives.
            solePrint(b, cam, face, d, (age - 1.6F) / 5.0F, big, strength);
            spray(b, cam, L, U, heart.add(d.scale(foe.getBbWidth() * 0.5)), d, 3, 2.0F * big,
                    (age - 1.6F) / 4.0F, seed, strength);
        }
        kickoff(b, cam, L, U, w.level(), takeoff, dirH, age, strength, seed);
    }

    /** A glowing sole print pressed onto the target's facing side; k runs 0..1 over its life. */
    private static void solePrint(VertexConsumer b, Vec3 cam, Vec3 face, Vec3 d, float k, float big, float strength) {
        if (k < 0.0F || k > 1.0F) return;

        Vec3 across = perpendicular(d);
        Vec3 upOn = UP.subtract(d.scale(d.y));
        // When d is vertical, removing its vertical part leaves nothing, so up is rebuilt from the
        // cross product instead.
        upOn = upOn.lengthSqr() < 0.0001 ? across.cross(d) : upOn.normalize();
        float a = strength * (1 - k * k);
        float press = 1 + 0.25F * ease(k);
        Vec3 c = face.subtract(d.scale(0.04));
        int n = SOLE_SHAPE.length;
        Vec3[] pts = new Vec3[n];
        Vec3[] sides = new Vec3[n];
        float[] half = new float[n];
        float[] glow = new float[n];
        int[] colors = new int[n];
        int[] halo = new int[n];
        float[] alphas = new float[n];
        float[] faint = new float[n];
        for (int i = 0; i < n; i++) {
            float u = i / (float) (n - 1);
            // Offsetting by 0.42 puts the heel below the contact point and the toe above it, so
            // the print is not centred on its end.
            pts[i] = c.add(upOn.scale((u - 0.42F) * 0.62F * big * press));
            sides[i] = across;
            half[i] = 0.17F * big * press * SOLE_SHAPE[i];
            glow[i] = half[i] * 1.8F;
            // The hottest colour sits at 60% of the length and cools toward the heel and toe.
            colors[i] = FxGeometry.lerpColor(-4382, -1545654, Math.abs(u - 0.6F));
            halo[i] = -5230552;
            alphas[i] = a * (0.55F + 0.4F * SOLE_SHAPE[i]);
            faint[i] = alphas[i] * 0.35F;
        }
        // The wider, fainter halo is drawn first so the sharp print lies over it.
        FxGeometry.sheet(b, cam, pts, sides, glow, halo, faint);
        FxGeometry.sheet(b, cam, pts, sides, half, colors, alphas);
    }

    /** Dust, flung pebbles and scuff marks at the spot the kick pushed off from. */
    private static void kickoff(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level, Vec3 spot,
            Vec3 dir, float age, float strength, int seed) {
        // Past age 9, t would exceed 1 and the pebble arc would go below the ground, so the effect
        // ends here.
        if (age > 9.0F) return;
        float a = strength * (1 - smooth((age - 5.0F) / 4.0F));
        if (a < 0.01F) return;

        double ground = floorUnder(level, spot.x, spot.y, spot.z);
        float t = age / 9.0F;
        Vec3 left = leftOf(dir);
        FxGeometry.puff(b, cam, L, U, spot.x, ground + 0.25, spot.z, 0.5F + 0.6F * t, -3896718, -9790,
                0.5F * a, 14);
        for (int c = 0; c < 5; c++) {
            // pebbles fly backwards from the kick, in a ballistic arc
            double fan = (hash(c, seed, 31) - 0.5) * 1.6;
            // Negating dir throws the pebbles backward, within about ±0.8 radians of straight
            // back.
            Vec3 away = dir.scale(-Math.cos(fan)).add(left.scale(Math.sin(fan)));
            double out = (0.3 + 1.2 * hash(c, seed, 32)) * t * 2.0;
            // 5.6·t·(1−t) is a parabola that peaks at 1.4 when t = 0.5, then scaled by 0.6 to 1.2
            // per pebble. It returns to the ground at t = 1.
            double up = 5.6 * t * (1.0F - t) * (0.6 + 0.6 * hash(c, seed, 33));
            float size = 0.08F + 0.06F * hash(c, seed, 34);
            FxGeometry.boulder(b, cam, new Vec3(spot.x + away.x * out, ground + 0.08 + up, spot.z + away.z * out),
                    size, size * 0.8F, size, 0.35F, seed * 13L + c, age * 0.5 + c, -9790, -5230552, 0.9F * a);
        }
        for (int s = -1; s <= 1; s += 2) {
            // The two scuffs sit 0.15 either side of the spot and run 0.7 back along the kick.
            Vec3 from = new Vec3(spot.x, ground + 0.02, spot.z).add(left.scale(s * 0.15));
            Vec3 to = from.subtract(dir.scale(0.7));
            FxGeometry.ridgeSpan(b, cam, from, to, left.scale(0.1), left.scale(0.06), UP.scale(0.12),
                    UP.scale(0.04), -9790, -3896718, 0.8F * a, 0.3F * a);
        }
    }
}
