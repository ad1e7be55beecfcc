package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class CastFighting {

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final double HAY_TILT = Math.toRadians(35.0);

    private record Scene(ClientLevel level, float tall, float sub, double born, boolean own) {}

    /*
     * == ROUNDHOUSE ====================================================
     * A crescent blade sweeps one full turn around the caster, trailed by
     * a kicking leg (seen by others only), a scar on the ground under the
     * pivot, and a slash on each target at the moment the sweep reaches it.
     */
    private static void roundhouse(VertexConsumer B, Vec3 cam, Vector3f dL, Vector3f dU, Vec3 a,
                                   float yaw0, float sc, float prog, float e0, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float e = glare(prog, e0);
        if (e < 0.01f) return;
        double gy = floorUnder(w.level(), a.x, a.y, a.z);
        double R = 3.3;                           // arc outer edge
        if (!FxGeometry.visible(a.x - R - 1, gy - 1, a.z - R - 1, a.x + R + 1,
            a.y + w.tall() + 1.5, a.z + R + 1)) return;

        Vec3 fwd = forward(yaw0);
        double base = Math.atan2(fwd.z, fwd.x);
        double begin = base + Math.PI / 2;
        float du = 4.5f;                          // sweep time (s)
        // The head angle L runs a full 2π past begin, so the blade ends back where it started, a
        // quarter turn off the facing.
        double L = begin + Math.PI * 2 * ease(age / du);
        // The blade's angular length follows the same eased sweep as its head, but it is capped at
        // 1.5π so it never closes into a full ring.
        double sweepA = Math.min(Math.PI * 2 * ease(age / du), Math.PI * 1.5);
        float lw = e * (1f - smooth((age - du) / 3.5f));
        // The viewer's own blade uses a fixed inner radius and sits lower, presumably so it stays
        // clear of the first-person camera, while other casters' blades scale with sc.
        double r1 = w.own() ? 1.35 : 0.45 * sc;
        double base2 = a.y + w.tall() * (w.own() ? 0.32 : 0.5);
        double rise = 0.45 * sc;                  // the blade tilts up toward the facing

        if (lw > 0.01f && sweepA > 0.05) {
            // Crescent blade — one continuous sheet, head brightest.
            int N = 26;
            Vec3[] pts = new Vec3[N];
            Vec3[] side = new Vec3[N];
            float[] width = new float[N];
            int[] cc = new int[N];
            float[] aa = new float[N];
            double rc = (r1 + R) * 0.5;
            for (int i = 0; i < N; i++) {
                // u is 0 at the head and 1 at the tail, so alpha falls to zero at the tail and the
                // head is brightest.
                float u = i / (float) (N - 1);
                double ang = L - sweepA * u;
                double cs = Math.cos(ang), sn = Math.sin(ang);
                pts[i] = new Vec3(a.x + cs * rc,
                    base2 + rise * Math.cos(ang - base), a.z + sn * rc);
                side[i] = new Vec3(cs, 0, sn);
                width[i] = (float) ((R - r1) * 0.5);
                cc[i] = FxGeometry.lerpColor(-4382, -5230552, u * 1.3f);
                aa[i] = lw * 0.85f * (1f - u) * (1f - 0.3f * u);
            }
            FxGeometry.sheet(B, cam, pts, side, width, cc, aa);
            // Trail of the kicking foot behind the leading edge.
            double pr = w.own() ? 1.6 : 1.2 * sc;
            int N2 = 16;
            // The foot trail covers at most 1.2π of the blade, so it stays shorter than the
            // crescent once the sweep is long.
            double maxA = Math.min(sweepA, Math.PI * 1.2);
            Vec3[] trail = new Vec3[N2];
            for (int i = 0; i < N2; i++) {
                double ang = L - maxA * i / (N2 - 1);
                trail[i] = new Vec3(a.x + Math.cos(ang) * pr, base2 + rise * Math.cos(ang - base),
                    a.z + Math.sin(ang) * pr);
            }
            FxGeometry.ribbon(B, cam, dL, dU, trail, 0.42f * sc, 0.04f * sc,
                -4382, -5230552, 0.9f * lw, 0f);
            // Leading edge of the blade, from inner to outer radius.
            Vec3 out = new Vec3(Math.cos(L), 0, Math.sin(L));
            double edgeY = base2 + rise * Math.cos(L - base);
            Vec3 near = new Vec3(a.x + out.x * r1, edgeY, a.z + out.z * r1);
            Vec3 far = new Vec3(a.x + out.x * R, edgeY, a.z + out.z * R);
            FxGeometry.ribbon(B, cam, dL, dU, new Vec3[]{near, far}, 0.28f * sc, 0.12f * sc,
                -4382, -1545654, 0.9f * lw, 0.6f * lw);
            if (!w.own()) {
                // The kicking leg: hip to knee to foot along the leading edge.
                Vec3 hip = a.add(0, w.tall() * 0.52, 0);
                Vec3 knee = new Vec3(a.x + out.x * 0.55 * sc, edgeY - 0.05, a.z + out.z * 0.55 * sc);
                Vec3 foot = new Vec3(a.x + out.x * 1.15 * sc, edgeY, a.z + out.z * 1.15 * sc);
                FxGeometry.cylinder(B, cam, hip, knee, 0.14f * sc, 0.12f * sc, 7, -5230552, -1545654,
                    0.6f * lw, 0.8f * lw);
                FxGeometry.cylinder(B, cam, knee, foot, 0.12f * sc, 0.09f * sc, 7, -1545654, -9790,
                    0.8f * lw, 0.9f * lw);
                FxGeometry.boulder(B, cam, foot, 0.2f * sc, 0.1f * sc, 0.13f * sc, 0.15f,
                    FxAbilities.ANCHOR_ID_LIVE * 7L, L, -9790, -5230552, 0.9f * lw);
            }
        }
        // PIVOT SCUFF — the ground records how far the feet have turned.
        pivotScuff(B, cam, a, gy, begin, L, sc, e * (1f - smooth((age - 5f) / 4f)));

        // STRIKE — chest-level slash cuts for targets the arc reaches.
        for (Entity o : AuraProcFx.targets()) {
            Vec3 c = chest(o, w.sub());
            double to = Math.atan2(c.z - a.z, c.x - a.x);
            // This is the target's bearing, measured as a fraction of a full turn starting from
            // the sweep's start angle rather than from the facing.
            double delta = wrap(to - begin) / (Math.PI * 2);   // fraction of the turn at which the sweep reaches it
            // Onset solves 1 - (1 - t)^3 = delta for t, so the slash starts when the sweep's head
            // passes the target. The 0.999 clamp keeps the cube-root argument positive and the
            // onset just under du. For example, delta 0.5 gives cbrt(0.5) ≈ 0.794, so the onset is
            // 4.5 × 0.206 ≈ 0.93 s.
            float onset = (float) (du * (1.0 - Math.cbrt(1.0 - Math.min(0.999, delta))));
            float ko = (age - onset) / 4f;
            if (ko < 0f || ko > 1f) continue;
            Vec3 outDir = flat(c.subtract(a), fwd);
            Vec3 across = new Vec3(-outDir.z, 0, outDir.x);
            // The hit effects scale with target width relative to 0.6, and never shrink below the
            // base size for narrow targets.
            float big = Math.max(1f, o.getBbWidth() / 0.6f);
            double half = 0.9 * big;
            Vec3 mid = c.subtract(outDir.scale(o.getBbWidth() * 0.5));
            dent(B, cam, dL, dU, mid, outDir, ko, 0.5f * big, e);
            Vec3 L0 = mid.subtract(across.scale(half));
            Vec3 L2 = mid.add(across.scale(half * ease(ko * 2f)));
            FxGeometry.ribbon(B, cam, dL, dU, new Vec3[]{L0, mid, L2}, 0.08f * big, 0.32f * big,
                -5230552, -4382, 0.2f * (1f - ko) * e, 0.9f * (1f - ko) * e);
        }
    }

    /** A short scar on the ground spiralling out under the pivoting feet,
     *  from the sweep's start angle to its leading angle. */
    private static void pivotScuff(VertexConsumer B, Vec3 cam, Vec3 a, double gy,
                                   double begin, double L, float sc, float e) {
        if (e < 0.01f) return;
        int N = 7;
        Vec3 prev = null;
        for (int i = 0; i <= N; i++) {
            float u = i / (float) N;
            double ang = begin + (L - begin) * u;
            // The scar spirals outward from 0.25 to 0.55 blocks (times sc) as it follows the turn.
            double rr = (0.25 + 0.3 * u) * sc;
            Vec3 p = new Vec3(a.x + Math.cos(ang) * rr, gy + 0.02, a.z + Math.sin(ang) * rr);
            if (prev != null) {
                // Each span of the scar is a low ridge laid on the ground.
                Vec3 rr1 = new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(0.1 * sc);
                FxGeometry.ridgeSpan(B, cam, prev, p, rr1, rr1, UP.scale(0.06 * sc), UP.scale(0.09 * sc),
                    -9790, -3896718, 0.7f * e, 0.8f * e);
            }
            prev = p;
        }
    }

    /*
     * == HAYMAKER ======================================================
     * A fist swung on a wide tilted arc into the strike point, with beads
     * gathering into the hand, a shock ring and dent where it lands, and
     * a streak following the target if it is knocked away.
     */
    private static void haymaker(VertexConsumer B, Vec3 cam, Vector3f dL, Vector3f dU, Vec3 a,
                                 float yaw0, float sc, float prog, float e0, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float e = glare(prog, e0);
        if (e < 0.01f) return;
        Entity target = foe(w.level(), FxAbilities.TARGET_ID_LIVE, a);
        Vec3 fwd = forward(yaw0);
        Vec3 left = leftOf(fwd);
        Vec3 chest = a.add(0, w.tall() * 0.74, 0);
        Vec3 S = target != null ? mark(target.getId(), 2, w.born(), chest(target, w.sub())).pos()
            : chest.add(fwd.scale(2.2 * sc));   // where the blow lands
        Vec3 finalPos = target != null ? chest(target, w.sub()) : S;
        // The bounds cover both the caster and the final target position, so the effect is culled
        // only when both are out of view.
        if (!visibleAround(a, finalPos, 4.0, w.tall() + 3.0)) return;

        long seed = FxAbilities.ANCHOR_ID_LIVE * 13L;
        float sizeMul = target != null ? Math.max(1f, target.getBbWidth() / 0.6f) : 1f;
        float impactAge = 2.2f;

        // The swing: an arc around a pivot near the chest, tilted up out of
        // the horizontal, whose head reaches the strike point at impact.
        Vec3 anchor = w.own() ? chest.add(fwd.scale(0.9)).add(0, -0.25, 0)
            : chest.add(left.scale(-0.12 * sc));
        Vec3 toS = S.subtract(anchor);
        // The arc radius stops a quarter block (times sc) short of the strike point and never
        // drops below 1, so a close target still gets a visible swing.
        double dist = Math.max(1.0, toS.length() - 0.25 * sc);
        Vec3 aimF = toS.lengthSqr() < 1e-4 ? fwd : toS.normalize();
        Vec3 aimR = left.scale(-Math.cos(HAY_TILT)).add(0, Math.sin(HAY_TILT), 0);
        // This removes the aimF component so the tilt axis is perpendicular to the aim. If the two
        // are nearly parallel, the remainder is near zero and UP is used instead of normalising a
        // zero vector.
        aimR = aimR.subtract(aimF.scale(aimR.dot(aimF)));
        aimR = aimR.lengthSqr() < 1e-4 ? UP : aimR.normalize();
        float aim = ease(age / impactAge);
        // The trailing angle shrinks from 2.5 rad to 0 as the swing eases in. At impact center[0]
        // lies on the aim line at distance dist, which is the strike point less the short-stop.
        double trail = 2.5 * (1f - aim);
        float charge = e * (1f - smooth((age - impactAge) / 6f));
        int N = 12;
        Vec3[] center = new Vec3[N];
        for (int i = 0; i < N; i++) {
            // Each sample spans 1.5 rad behind the fist, so center[0] is the head of the swing and
            // the later entries are its wake.
            double ang = trail + 1.5 * i / (N - 1);
            center[i] = anchor.add(aimF.scale(Math.cos(ang) * dist))
                .add(aimR.scale(Math.sin(ang) * dist));
        }
        if (charge > 0.01f) {
            FxGeometry.ribbon(B, cam, dL, dU, center, 1.1f * sc, 0.1f * sc,
                -1545654, -5230552, 0.4f * charge, 0f);
            FxGeometry.ribbon(B, cam, dL, dU, center, 0.42f * sc, 0.04f * sc,
                -4382, -1545654, 0.9f * charge, 0f);
        }
        Vec3 fist = center[0];
        // Before impact the fist points along its direction of travel; after impact it points
        // along the aim. Near-zero vectors fall back to aimF.
        Vec3 fistDir = age >= impactAge ? aimF : fist.subtract(center[1]);
        fistDir = fistDir.lengthSqr() < 1e-6 ? aimF : fistDir.normalize();
        float fistA = e * (1f - smooth((age - impactAge - 2.0f) / 3f));
        fist(B, cam, dL, dU, fist, fistDir, aimR, 0.36f * sc, seed, fistA);
        // Beads drawn from around the chest into the swinging fist.
        for (int i = 0; i < 3; i++) {
            // The beads are staggered by 0.12 of the swing. Bead 0 starts at 24% of impact time
            // and bead 2 at 0%. Each bead is skipped at exactly 0 and 1 so it only shows while in
            // flight.
            float born = Mth.clamp(age / impactAge + i * 0.12f - 0.24f, 0f, 1f);
            if (born <= 0f || born >= 1f) continue;
            double ang = i * 2.1 + age * 0.9;
            Vec3 from = chest.add(Math.cos(ang) * 0.45 * sc, (i - 1) * 0.2 * sc, Math.sin(ang) * 0.45 * sc);
            Vec3 p = from.add(fist.subtract(from).scale(ease(born)));
            float f = e * (1f - born * born);
            FxGeometry.puff(B, cam, dL, dU, p.x, p.y, p.z, 0.3f * sc,
                -4382, -1545654, 0.6f * f, 12);
            FxGeometry.boulder(B, cam, p, 0.1f * sc, 0.1f * sc, 0.1f * sc,
                0.2f, seed + 40L + i, ang, -4382, -1545654, 0.9f * f);
        }

        // RELEASE — a widening shock ring and a dent at the strike point.
        float k = (age - impactAge + 0.3f) / 7f;
        if (k >= 0f && k <= 1f) {
            float alpha = 1f - k;
            Vec3 axis = fwd.add(0, 0.35, 0).normalize();
            FxGeometry.sphereBand(B, cam, S, axis, (0.5f + 2.2f * ease(k)) * sizeMul, 0.75f,
                (float) (Math.PI / 2), 3, 18,
                -1545654, -4382, 0.75f * alpha * e, 0.15f * alpha * e);
            // The dent sits slightly back from S along the swing line, and it is pushed further
            // back for wider targets.
            dent(B, cam, dL, dU, S.subtract(toS.scale(0.2 * sizeMul)), toS, k, 0.9f * sizeMul, e);
        }

        // BACK — a streak from the strike point to where the target was knocked.
        if (target != null) {
            Vec3 back = finalPos.subtract(S);
            double len = back.length();
            // The streak fades in with knockback distance, reaching full strength around 0.6
            // blocks. Shorter gaps than 0.3 are not drawn at all.
            float ra = e * smooth((float) len / 0.6f) * (1f - smooth((age - 9f) / 6f));
            if (len > 0.3 && ra > 0.01f) {
                Vec3 mid = S.add(back.scale(0.5)).add(0, 0.1, 0);
                FxGeometry.ribbon(B, cam, dL, dU, new Vec3[]{S, mid, finalPos},
                    0.15f * sizeMul, 0.65f * sizeMul, -5230552, -1545654, 0.2f * ra, 0.75f * ra);
                FxGeometry.ribbon(B, cam, dL, dU, new Vec3[]{S, mid, finalPos},
                    0.05f * sizeMul, 0.22f * sizeMul, -1545654, -4382, 0.3f * ra, 0.9f * ra);
            }
        }
    }

    /** Iron GUARD — two vambraces close crossed in front of the chest (seen
     *  by others only), clang with a flash and sparks where they meet, and
     *  each target is hauled in on a tether. */
    private static void ironGuard(VertexConsumer B, Vec3 cam, Vector3f dL, Vector3f dU, Vec3 a,
                                  float yaw0, float sc, float prog, float e0, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float e = glare(prog, e0);
        if (e < 0.01f) return;

        int anchor = FxAbilities.ANCHOR_ID_LIVE;

        // Record this cast's target ids against the anchor.
        remember(anchor, 1, FxAbilities.TARGET_IDS_LIVE, w.born());
        List<Entity> rung = AuraProcFx.targets();
        double span = 3.0;
        // The culling box grows to the farthest target plus 2 blocks, so tethers to distant
        // targets are not culled with the caster.
        for (Entity o : rung) span = Math.max(span, Math.sqrt(o.distanceToSqr(a)) + 2.0);
        if (!FxGeometry.visible(a.x - span, a.y - 2, a.z - span,
            a.x + span, a.y + w.tall() + 2.5, a.z + span)) return;

        Vec3 fwd = forward(FxAbilities.ANCHOR_YAW_LIVE);
        Vec3 left = leftOf(fwd);
        Vec3 chest = a.add(0, w.tall() * 0.72, 0);
        long seed = anchor * 11L;
        float dT = 2.5f;                              // convergence time (s)
        float e2 = ease(age / dT);                    // eased convergence 0→1
        float guard = e * (1f - smooth((age - 16f) / 8f));
        Vec3 cross = chest.add(fwd.scale(0.42 * sc)).add(0, 0.24 * sc, 0);   // where the forearms cross
        if (!w.own()) {   // only others see the arms
            for (int arm = 0; arm < 2; arm++) {
                // side +1 and -1 mirror the two arms. Each arm's closed position crosses past the
                // centre to the other side, which makes the forearms overlap.
                double side = arm == 0 ? 1.0 : -1.0;
                Vec3 elbow = chest.add(left.scale(side * 0.36 * sc)).add(fwd.scale((0.18 + 0.05 * arm) * sc))
                    .add(0, -0.18 * sc, 0);
                Vec3 open = chest.add(left.scale(side * 0.75 * sc)).add(fwd.scale(0.35 * sc)).add(0, 0.25 * sc, 0);
                Vec3 shut = chest.add(left.scale(-side * 0.16 * sc)).add(fwd.scale((0.5 + 0.05 * arm) * sc))
                    .add(0, 0.42 * sc, 0);
                vambrace(B, cam, dL, dU, elbow, open.add(shut.subtract(open).scale(e2)), fwd, sc, seed + arm, guard);
            }
            // The clang where the plates meet: a flash disc and four sparks.
            float clang = (age - dT) / 5f;
            if (clang >= 0f && clang <= 1f) {
                float ka = e * (1f - clang);
                FxGeometry.disc(B, cam, cross, fwd, (0.25f + 0.8f * ease(clang)) * sc, 14,
                    -4382, -1545654, 0.9f * ka, 0f);
                for (int i = 0; i < 4; i++) {
                    double side = (i & 1) == 0 ? 1.0 : -1.0;
                    double up = i < 2 ? 1.0 : -1.0;
                    Vec3 d = left.scale(side * 0.62).add(0, up * 0.78, 0).normalize();
                    Vec3 from = cross.add(d.scale(0.2 * sc));
                    // Spark lengths vary by ±20% per index, keyed to the anchor, so they stay the
                    // same from frame to frame.
                    Vec3 to = cross.add(d.scale((0.35 + 0.9 * ease(clang)) * sc * (0.8 + 0.4 * hash(i, anchor, 3))));
                    FxGeometry.ribbon(B, cam, dL, dU, new Vec3[]{from, to}, 0.12f * sc, 0.02f * sc,
                        -4382, -1545654, 0.9f * ka, 0.3f * ka);
                }
            }
        }
        // At most 8 tethers are drawn. Any further targets get no haul or furrows.
        int hauled = Math.min(rung.size(), 8);
        for (int i = 0; i < hauled; i++) {
            Entity o = rung.get(i);
            Vec3 heart = chest(o, w.sub());
            // For the viewer's own cast, each tether starts 1.6 blocks out toward its target,
            // because the crossed arms are not drawn for the viewer.
            Vec3 source = w.own() ? a.add(0, w.tall() * 0.55, 0).add(flat(heart.subtract(a), fwd).scale(1.6))
                : cross;
            // The target's standing point is kept under mark id 3, so the furrows can run from
            // there to its current position.
            Vec3 stood = mark(o.getId(), 3, w.born(), o.getPosition(w.sub())).pos();
            haul(B, cam, dL, dU, w, source, o, stood, age, i, e, sc);
        }
    }

    /** One tether: thrown out to the target, sagging until it pulls taut,
     *  then gripping it with beads running back along the line. */
    private static void haul(VertexConsumer B, Vec3 cam, Vector3f dL, Vector3f dU, Scene w, Vec3 source,
                             Entity foe, Vec3 stood, float age, int i, float e, float sc) {
        // Tether i leaves 0.8 + 0.25·i s into the cast. For example, the eighth tether leaves at
        // 2.55 s.
        float t = age - (0.8f + 0.25f * i);   // tethers go out one after another
        if (t < 0f) return;
        float alpha = e * (1f - smooth((age - 15f) / 7f));
        if (alpha < 0.01f) return;
        Vec3 heart = chest(foe, w.sub());
        Vec3 line = heart.subtract(source);
        double len = line.length();
        // Very short lines are skipped, which also keeps the division by len away from zero.
        if (len < 0.3) return;
        Vec3 d = line.scale(1.0 / len);
        float wide = Math.max(0.5f, foe.getBbWidth());
        // The tether ends on the near face of the target rather than its centre. Its width is
        // floored at 0.5 so thin entities still get a visible face.
        Vec3 face = heart.subtract(d.scale(wide * 0.5));
        float reach = ease(t / 2.5f);
        float taut = smooth((t - 2.5f) / 2f);
        Vec3 end = source.add(face.subtract(source).scale(reach));
        Vec3 run = end.subtract(source);
        // The sag is 18% of the length, capped at 1.2 blocks, and it is released as the line goes
        // taut over the 2 s after it arrives.
        double sag = (1f - taut) * Math.min(1.2, len * 0.18);
        int N = 10;
        Vec3[] rope = new Vec3[N];
        for (int j = 0; j < N; j++) {
            float u = j / (N - 1f);
            // The factor 4u(1-u) peaks at 1 for u = 0.5, so the midpoint drops by exactly sag and
            // the ends stay fixed.
            rope[j] = source.add(run.scale(u)).add(0, -sag * 4.0 * u * (1f - u), 0);
        }
        FxGeometry.ribbon(B, cam, dL, dU, rope, 0.42f * sc, 0.32f * sc,
            -5230552, -5230552, 0.22f * alpha, 0.22f * alpha);
        FxGeometry.ribbon(B, cam, dL, dU, rope, 0.13f * sc, 0.1f * sc,
            -4932410, -9790, 0.85f * alpha, 0.9f * alpha);
        // The grip and beads appear only once the tether has fully reached the face.
        if (reach >= 1f) {
            grip(B, cam, face, d, wide, sc, alpha);
            for (int k = 0; k < 2; k++) {
                // The two beads run half a cycle apart. Each takes 4 s to travel from the target
                // back to the source.
                float along = (t * 0.25f + k * 0.5f) % 1f;
                Vec3 bead = end.add(source.subtract(end).scale(along));
                FxGeometry.puff(B, cam, dL, dU, bead.x, bead.y, bead.z, 0.24f * sc,
                    -4382, -1545654, 0.8f * taut * alpha, 12);
            }
        }
        furrows(B, cam, w.level(), stood, foe.getPosition(w.sub()), alpha);
    }

    /** Three fangs closing on the target's face where the tether holds it. */
    private static void grip(VertexConsumer B, Vec3 cam, Vec3 face, Vec3 d, float wide, float sc, float alpha) {
        Vec3 across = perpendicular(d);
        Vec3 lift = d.cross(across);
        Vec3 base = face.subtract(d.scale(0.1 * sc));
        for (int f = -1; f <= 1; f++) {
            // The centre fang spreads along lift and the outer two lean the other way, giving a
            // three-pronged claw around d.
            Vec3 spread = across.scale(f * 0.9).add(lift.scale(f == 0 ? 1.0 : -0.5)).normalize();
            Vec3 tip = face.add(spread.scale(wide * 0.55 + 0.1)).add(d.scale(wide * 0.45));
            FxGeometry.fang(B, cam, base, tip, spread.scale(0.15 * sc), 0.075f * sc, -4932410, 0.9f * alpha);
        }
    }

}
