package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The shape of every fighting cast.
 */
final class CastFighting {
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    private record Hold(int[] ids, double born) {
    }

    private record Scene(ClientLevel level, float tall, float sub, double born, boolean own) {
    }

    /**
     * The Eye of the Storm being held, painted once per frame: four ridges spiralling out over the ground
     * around the caster, five fists riding trails that climb from the floor, and, with the body shown, a
     * soft column at the centre. The ridges form over the first moments of the hold and flicker as it ends.
     */
    static void eyeOfTheStormHold(SustainFrame f) {
        Entity e = f.body();
        Vec3 at = f.at();
        float h = e.getBbHeight();
        // Scales every size by the body's width against a standard 0.6-block body, never below 1;
        // a 1.2-wide body doubles every radius and width.
        float w = Math.max(0.6f, e.getBbWidth()) / 0.6f;
        // the outer curtain edge, in blocks
        double rOuter = 3.9 * w;
        if (!FxGeometry.visible(at.x - rOuter - 1, at.y - 2.0, at.z - rOuter - 1,
                at.x + rOuter + 1, at.y + h + 1.5, at.z + rOuter + 1)) return;
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        float charge = f.strength();
        float wind = f.ending();
        float t = f.clock();
        // The pulse boost decays from 1.35 toward 1; 2.5 ticks after a pulse the factor is 1 +
        // 0.35/e, about 1.13.
        float surge = 1f + 0.35f * (float) Math.exp(-f.sincePulse() / 2.5f);
        // While ending, the strength flickers between 50% and 100% of the charge as the sine
        // swings.
        float spin = charge * (1f - 0.5f * wind * (0.5f + 0.5f * Mth.sin(t * 1.9f)));
        Hold hold = held(e.getId(), 3);
        // Ticks since the hold began, counting the partial tick; with no hold recorded it is taken
        // as 40 so the ridges show fully formed.
        double held = hold == null ? 40.0 : f.level().getGameTime() + f.partialTick() - hold.born();
        // The ridges grow in from 8 ticks after the hold starts and are full by about 16; outside
        // the window from -3 to 40 ticks they are simply full.
        float form = held > -3.0 && held < 40.0 ? smooth((float) (held - 8.0) / 8.0f) : 1f;
        float amount = spin * form;
        if (amount < 0.01f) return;
        double ground = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        // With no ground found near the caster, the caster's own height stands in as the floor.
        if (Double.isNaN(ground)) ground = at.y;
        // with the body shown the curtain starts a block out; otherwise it clears the body at the floor
        double rInner = f.bodyShown() ? 1.0 * w : clearAtFloor(h) + 0.35;
        // four ridges spiralling from the inner to the outer radius; the twist loosens as the hold ends
        int zs = 11;
        // The ridge twists by 2 radians from inner to outer end while the hold lasts, loosening to
        // 0.8 radians as it fully ends.
        double sway = 2.0 - 1.2 * wind;
        for (int tier = 0; tier < 4; tier++) {
            double base = tier * (Math.PI / 2) + t * 0.03;
            Vec3 A = null;
            float au = 0f;
            for (int i = 0; i < zs; i++) {
                float u = i / (zs - 1f);
                // the ridge thins and fades as it spirals outward
                double rr = rInner + (rOuter - rInner) * u;
                double ang = base - sway * u;
                double x = at.x + Math.cos(ang) * rr;
                double z = at.z + Math.sin(ang) * rr;
                double y = SustainKit.groundNear(f.level(), x, ground, z);
                Vec3 B = Double.isNaN(y) ? null : new Vec3(x, y + 0.02, z);
                // A span is only drawn between two found ground points less than 0.6 blocks apart
                // in height, so ridges break over ledges and gaps rather than stretching up walls.
                if (A != null && B != null && Math.abs(B.y - A.y) < 0.6) {
                    Vec3 side = perpendicular(B.subtract(A));
                    // The alpha clamps at 1, since the surge can push the product above it.
                    float a0 = Math.min(1f, 0.8f * amount * surge * (1f - 0.55f * au));
                    float a1 = Math.min(1f, 0.8f * amount * surge * (1f - 0.55f * u));
                    FxGeometry.ridgeSpan(b, cam, A, B, side.scale((0.34 - 0.16 * au) * w),
                            side.scale((0.34 - 0.16 * u) * w), UP.scale((0.15 - 0.06 * au) * w),
                            UP.scale((0.15 - 0.06 * u) * w), 0xFFFFD9C2, 0xFF4C4760, a0, a1);
                }
                // A missing point is carried forward as null, so the next span is skipped too and
                // the ridge restarts past the gap.
                A = B;
                au = u;
            }
        }
        // five fists circling the caster, each at the head of a trail that climbs from the floor
        double stoneRing = 2.3 * w;
        float stoneIn = amount * (1f - 0.6f * wind);
        int stoneTrail = 8;
        for (int stone = 0; stone < 5; stone++) {
            // Each fist keeps its own offset, fixed by the stone index and entity id, so the five
            // stay unevenly spaced from frame to frame.
            double seed = stone * (Math.PI * 2 / 5) + hash(stone, e.getId(), 131) * 0.7 + t * 0.12;
            double reach = stoneRing + 0.15 * w * Math.sin(t * 0.21 + stone * 1.3);
            // how far up the body the fists ride
            double line = f.bodyShown() ? 0.55 : 0.28;
            double headY = at.y + h * (line + 0.12 * Math.sin(t * 0.17 + stone * 2.1) - 0.5 * line * wind);
            Vec3[] pts = new Vec3[stoneTrail];
            float[] w0 = new float[stoneTrail];
            float[] w1 = new float[stoneTrail];
            int[] c0 = new int[stoneTrail];
            int[] c1 = new int[stoneTrail];
            float[] a0 = new float[stoneTrail];
            float[] a1 = new float[stoneTrail];
            for (int i = 0; i < stoneTrail; i++) {
                float u = i / (stoneTrail - 1f);
                double ang = seed - (1f - u) * 1.1;
                // the trail climbs from the floor up to the fist
                double y = ground + 0.15 + (headY - ground - 0.15) * u;
                pts[i] = new Vec3(at.x + Math.cos(ang) * reach, y, at.z + Math.sin(ang) * reach);
                w0[i] = (0.05f + 0.30f * u) * w;
                w1[i] = w0[i] * 2.6f;
                c0[i] = FxGeometry.lerpColor(0xFF9A94AA, 0xFFE86A4A, u);
                c1[i] = 0xFF9A94AA;
                a0[i] = Math.min(1f, stoneIn * surge * 0.75f * u);
                a1[i] = a0[i] * 0.3f;
            }
            // The wide faint strand is drawn before the narrow bright one so the core sits on its
            // glow.
            FxGeometry.strand(b, cam, f.L(), f.U(), pts, w1, c1, a1);
            FxGeometry.strand(b, cam, f.L(), f.U(), pts, w0, c0, a0);
            Vec3 along = new Vec3(-Math.sin(seed), 0, Math.cos(seed));
            Vec3 side = new Vec3(Math.cos(seed), 0, Math.sin(seed));
            fist(b, cam, f.L(), f.U(), pts[stoneTrail - 1], along, side, 0.18f * w,
                    e.getId() * 5L + stone, Math.min(1f, stoneIn * 0.95f));
        }
        // a soft column at the eye, from the floor to above the head
        if (f.bodyShown()) {
            Vec3[] col = new Vec3[4];
            for (int i = 0; i < col.length; i++) {
                // Four points spread evenly from 0.1 above the floor to 1.2 above the head; the
                // last point's alpha is 0 so the column fades out at the top.
                col[i] = new Vec3(at.x, ground + 0.1 + (h + 1.2) * i / (col.length - 1), at.z);
            }
            float ca = 0.25f * amount;
            FxGeometry.softStrand(b, cam, f.L(), f.U(), col,
                    new float[]{1.1f * w, 1.0f * w, 0.9f * w, 0.6f * w},
                    new int[]{0xFFC9D8E0, 0xFFFFEEE2, 0xFFFFEEE2, 0xFFC9D8E0},
                    new float[]{ca, ca, ca * 0.8f, 0f});
        }
    }

    /**
     * The Skyfall fist: the launch at the takeoff spot, the fist swelling above the caster (ahead of them
     * for the own cast) and its dive to the ground, with loose stones lifting around as it charges.
     */
    private static void skyfallFist(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 ctr, float yaw, float w, float edge, float cool, float held) {
        Scene scene = scene(w, held);
        if (scene == null) return;
        float charge = glare(edge, cool);
        if (charge < 0.01f) return;
        Vec3 over = mark(FxAbilities.ANCHOR_ID_LIVE, 7, scene.born(), ctr).pos();
        double floor = floorUnder(scene.level(), over.x, over.y, over.z);
        // The culling box is capped at 7 blocks of radius whatever the blast radius is.
        double rim = Math.min(skyfallRadius(), 7.0);
        if (!FxGeometry.visible(over.x - rim - 2, floor - 1.0, over.z - rim - 2,
                over.x + rim + 2, ctr.y + scene.tall() + 7.0, over.z + rim + 2)) return;
        int fSeed = FxAbilities.ANCHOR_ID_LIVE * 71;
        Vec3 facing = forward(FxAbilities.ANCHOR_YAW_LIVE);
        Vec3 left = leftOf(facing);
        // the launch burst at the takeoff spot
        launch(b, cam, L, U, over, floor, held, charge, fSeed);
        // the trail from the takeoff up to the caster while rising
        float climb = charge * smooth(held / 2f) * (1f - smooth((held - 6f) / 6f));
        if (climb > 0.01f && ctr.y - floor > 0.5) {
            Vec3 haloTop = new Vec3(over.x, floor + 0.20, over.z);
            Vec3 ctrClear = ctr.add(0, 0.10, 0);
            Vec3[] tail = new Vec3[]{haloTop,
                    haloTop.add(ctrClear.subtract(haloTop).scale(0.5)), ctrClear};
            FxGeometry.softStrand(b, cam, L, U, tail,
                    new float[]{0.90f * w, 0.60f * w, 0.30f * w},
                    new int[]{0xFFC48A72, 0xFFE86A4A, 0xFFFFEEE2},
                    new float[]{0.50f * climb, 0.60f * climb, 0.30f * climb});
        }
        float gather = ease((held - 5f) / 20f);
        // The fist grows from 0.5 to 2.1 times the width scale between ticks 5 and 25.
        float size = (0.50f + 1.5999999f * gather) * w;
        Vec3 hand = ctr.add(0, scene.tall() + 0.40 * w + size * 1.05, 0);
        // the own cast holds the fist ahead of the caster, out of the way of the view
        if (scene.own()) hand = hand.add(facing.scale(1.7 + size * 1.2));
        double floorY = floorUnder(scene.level(), hand.x, ctr.y, hand.z);
        Vec3 wrist = new Vec3(hand.x, floorY + 0.55f * size, hand.z);
        // The dive takes 3 ticks, from tick 27 to 30; until then drop is 0 and the fist hangs at
        // the hand.
        float drop = ease((held - 27f) / 3f);
        Vec3 fist = hand.add(wrist.subtract(hand).scale(drop));
        float fa = charge * smooth((held - 5f) / 3f) * (1f - smooth((held - 30f) / 1.5f));
        // The wind streams only show while the fist hangs aloft, and the column only once it is
        // diving, so the two never draw together.
        if (drop <= 0f) {
            // aloft: four wind streams coil in toward the fist
            float windA = fa * (1f - smooth((held - 30f + 3f + 1f) / 2f));
            for (int s = 0; s < 4; s++) {
                int zs = 7;
                Vec3[] pts = new Vec3[zs];
                for (int i = 0; i < zs; i++) {
                    float u = i / (zs - 1f);
                    double ang = held * 0.35 + s * (Math.PI / 2) + u * 2.4;
                    double rr = size * 1.05 + 2.4 * (1f - u) * w;
                    pts[i] = fist.add(Math.cos(ang) * rr, (1f - u) * 1.2 * w,
                            Math.sin(ang) * rr);
                }
                FxGeometry.ribbon(b, cam, L, U, pts, 0.08f * w, 0.45f * w, 0xFFB03028,
                        0xFFFFEEE2, 0.15f * windA, 0.80f * windA);
            }
        } else {
            // diving: a broad column from where the fist hung down to where it is now
            float bw = charge * (1f - smooth((held - 30f) / 4f));
            // The column is skipped until the fist has moved at least 0.2 blocks, so no
            // zero-length shape is drawn.
            if (bw > 0.01f && hand.distanceTo(fist) > 0.2) {
                FxGeometry.ribbon(b, cam, L, U, new Vec3[]{hand, fist}, 4.2f * w, 5.4f * w,
                        0xFFB03028, 0xFFFFEEE2, 0.12f * bw, 0.35f * bw);
                FxGeometry.cylinder(b, cam, hand, fist, 1.5f * w, 0.85f * size, 16,
                        0xFFB03028, 0xFFE86A4A, 0.5f * bw, 0.75f * bw);
            }
        }
        fist(b, cam, L, U, fist, DOWN, left, size, fSeed, fa, 1.2f);
        // loose stones lifting off the ground around the caster while the fist gathers
        float sa = charge * smooth((held - 8f) / 12f) * (1f - smooth((held - 30f) / 2f));
        if (sa > 0.01f) {
            for (int i = 0; i < 12; i++) {
                double ang = hash(i, fSeed, 81) * Math.PI * 2;
                // The square root spreads the stones evenly over the ring's area rather than
                // bunching them toward the inner 1.2-block edge.
                double rr = 1.2 + (rim - 1.2) * Math.sqrt(hash(i, fSeed, 82));
                double x = ctr.x + Math.cos(ang) * rr;
                double z = ctr.z + Math.sin(ang) * rr;
                double y = SustainKit.groundNear(scene.level(), x, floor, z);
                // A stone with no ground found near it is skipped.
                if (Double.isNaN(y)) continue;
                // each stone rises with the charge and bobs slightly
                double heave = (0.10 + 0.35 * hash(i, fSeed, 83)) * sa
                        + 0.03 * Math.sin(held * 4.7 + i);
                float sz = 0.09f + 0.07f * hash(i, fSeed, 84);
                FxGeometry.boulder(b, cam, new Vec3(x, y + sz + heave, z), sz, sz * 0.8f, sz, 0.35f, fSeed * 3L + i, ang + held * 0.2, 0xFFFFD9C2, 0xFFB03028, 0.85f * sa);
            }
        }
    }

    /**
     * The takeoff burst: dust jets shooting up, rock chips thrown out in a short arc and a puff of dust.
     */
    private static void launch(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 spot, double floor,
                               float held, float charge, int seed) {
        // The burst fades between ticks 5 and 10 after the start.
        float a = charge * (1f - smooth((held - 5f) / 5f));
        if (a < 0.01f) return;
        float rise = ease(held / 4f);
        for (int i = 0; i < 6; i++) {
            double ang = hash(i, seed, 91) * Math.PI * 2;
            double rr = 0.65 * Math.sqrt(hash(i, seed, 92));
            Vec3 foot = new Vec3(spot.x + Math.cos(ang) * rr, floor + 0.05, spot.z + Math.sin(ang) * rr);
            double up = (1.4 + 1.2 * hash(i, seed, 93)) * rise;
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{foot.add(0, up * 0.4, 0), foot.add(0, up, 0)},
                    0.22f, 0.05f, 0xFFFFEEE2, 0xFFB03028, 0.85f * a, 0.2f * a);
        }
        float t = Math.min(1f, held / 9f);
        for (int c = 0; c < 5; c++) {
            double ang = c * 1.3 + hash(c, seed, 94) * 1.1;
            double out = (0.5 + 1.0 * hash(c, seed, 95)) * t * 2.0;
            // The chips fly a parabola that peaks 1.8 blocks up at t = 0.5, reached by tick 4.5,
            // and is back at the floor by tick 9.
            double up = 7.2 * t * (1f - t);
            float sz = 0.09f + 0.06f * hash(c, seed, 96);
            FxGeometry.boulder(b, cam,
                    new Vec3(spot.x + Math.cos(ang) * out, floor + 0.08 + up, spot.z + Math.sin(ang) * out), sz,
                    sz * 0.8f, sz, 0.35f, seed * 7L + c, ang + held, 0xFFFFD9C2, 0xFFB03028, 0.9f * a);
        }
        FxGeometry.puff(b, cam, L, U, spot.x, floor + 0.3, spot.z, 0.8f + 0.7f * t, 0xFFC48A72, 0xFFFFD9C2,
                0.5f * a, 14);
    }

    /**
     * The Skyfall impact: the fist planted in the ground, slabs heaved around it, debris thrown out,
     * fissures, a shockwave ring racing across the ground and a geyser under each target.
     */
    private static void skyfallImpact(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 ctr, float yaw, float w, float edge, float cool, float held) {
        Scene scene = scene(w, held);
        if (scene == null) return;
        float charge = glare(edge, cool);
        if (charge < 0.01f) return;
        double floor = floorUnder(scene.level(), ctr.x, ctr.y, ctr.z);
        // culled on the blast's reach at ground level
        double rim = skyfallRadius();
        double centreRise = Math.max(0.0, ctr.y - floor);
        // The blast reach measured on the ground: if the centre is 3 blocks up and the radius is
        // 5, the reach is 4. It is never below 1.
        double r = Math.sqrt(Math.max(1.0, rim * rim - centreRise * centreRise));
        if (!FxGeometry.visible(ctr.x - r - 1, floor - 1.0, ctr.z - r - 1,
                ctr.x + r + 1, ctr.y + 3.0, ctr.z + r + 1)) return;
        // one seed for the whole crater, taken from its position
        Vec3 center = new Vec3(ctr.x, floor, ctr.z);
        // Positions are hashed on an eighth-block grid, so a crater keeps the same random layout
        // every frame it is drawn.
        int cSeed = Mth.floor(ctr.x * 8) * 73856093 ^ Mth.floor(ctr.y * 8) * 19349663
                ^ Mth.floor(ctr.z * 8) * 83492791;
        // k runs from 0 to 1 across the strike's duration; slow fades everything tied to it.
        float k = Math.min(1f, held / Fx.Archetype.STRIKE.duration);
        float slow = 1f - k;
        // the fist planted in the ground; for the own cast it lands ahead of the caster
        float fsc = 2.1f * w;
        Vec3 fc = center;
        if (scene.own()) {
            Vec3 fh = center.add(forward(yaw).scale(1.7 + fsc * 1.2));
            double fg = floorUnder(scene.level(), fh.x, ctr.y, fh.z);
            fc = new Vec3(fh.x, fg, fh.z);
        }
        float sclk = charge * (1f - smooth((held - 2f) / 3f));
        fist(b, cam, L, U, fc.add(0, 0.55f * fsc, 0), DOWN, leftOf(forward(yaw)),
                    fsc, cSeed, sclk, 1.2f);
        FxGeometry.disc(b, cam, fc.add(0, 0.05, 0), UP, fsc * 1.1f + 1.2f * ease(k) * w, 20,
                    0xFFFFEEE2, 0xFFB03028, 0.85f * slow * charge, 0f);
        // slabs heaved up in a ring around the fist
        for (int g = 0; g < 7; g++) {
            double ang = hash(g, cSeed, 101) * Math.PI * 2;
            double rr = fsc * 0.95 + (0.3 + 1.6 * hash(g, cSeed, 102)) * w;
            double x = center.x + Math.cos(ang) * rr, z = center.z + Math.sin(ang) * rr;
            double y = SustainKit.groundNear(scene.level(), x, floor, z);
            if (Double.isNaN(y)) continue;
            // The slabs rise to full height within 1.5 ticks.
            double heave = (0.10 + 0.30 * hash(g, cSeed, 103)) * Math.min(1f, held / 1.5f);
            FxGeometry.boulder(b, cam, new Vec3(x, y + heave, z), 0.50f*w, 0.13f*w, 0.35f*w,
                    0.3f, cSeed * 5L + g, ang + hash(g, cSeed, 104), 0xFFC48A72,
                    0xFF7A1014, 0.9f * slow * charge);
        }
        // the flying debris, each chunk arcing outward then back down
        for (int d = 0; d < 8; d++) {
            double ang = hash(d, cSeed, 105) * Math.PI * 2;
            double rr = fsc * 0.8 + (0.5 + 2.5 * k) * (0.6 + 0.6 * hash(d, cSeed, 106)) * w;
            // Debris height peaks at k = 0.5 and falls back to 0.1 above the floor at the end.
            double up = 8.8 * k * slow * (0.6 + 0.6 * hash(d, cSeed, 107));
            float sz = (0.12f + 0.10f * hash(d, cSeed, 108)) * w;
            FxGeometry.boulder(b, cam, center.add(Math.cos(ang) * rr, 0.1 + up,
                    Math.sin(ang) * rr), sz, sz * 0.8f, sz, 0.4f, cSeed * 9L + d,
                    ang + held * 0.6, 0xFFFFD9C2, 0xFFB03028, 0.9f * slow * charge);
        }
        // the cracks across the crater floor
        fissures(b, cam, L, U, scene.level(), center, r, held, charge, cSeed);
        // the shockwave: a ridge of ground racing outward and settling as it goes
        float keT = (held - 0.5f) / 3.5f;
        float keA = charge * (1f - smooth((held - 4f) / 4.5f));
        if (keT >= 0f && keA > 0.01f) {
            double ring = 1.5 + (r - 1.5) * ease(keT);
            double lift = 0.5 * (1f - 0.5f * Math.min(1f, keT));
            int zs = 40;
            // Each span is widened along the outward directions at both of its ends, so joining
            // spans share an edge.
            Vec3 A = null, Ad = null;
            // Segment 40 meets segment 0 at the same angle, which closes the ring.
            for (int i = 0; i <= zs; i++) {
                double ang = Math.PI * 2 * i / zs;
                Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                double x = center.x + dir.x * ring, z = center.z + dir.z * ring;
                double y = SustainKit.groundNear(scene.level(), x, floor, z);
                Vec3 B = Double.isNaN(y) ? null : new Vec3(x, y + 0.02, z);
                // The previous direction is set together with A, so Ad is never null once A is.
                if (A != null && B != null && Math.abs(B.y - A.y) < 0.8) {
                    FxGeometry.ridgeSpan(b, cam, A, B, Ad.scale(0.55), dir.scale(0.55),
                            UP.scale(lift), UP.scale(lift), 0xFFFFD9C2, 0xFFC48A72,
                            0.8f * keA, 0.8f * keA);
                }
                A = B;
                Ad = dir;
            }
        }
        // a geyser under each target, rooted on the ground below its marked spot
        for (Entity P : AuraProcFx.targets()) {
            Vec3 foot = P.getPosition(scene.sub());
            Vec3 at = mark(P.getId(), 10, scene.born(), foot).pos();
            double bottom = floorUnder(scene.level(), at.x, at.y, at.z);
            geyser(b, cam, L, U, new Vec3(at.x, bottom, at.z), foot, P.getBbWidth(),
                    held, charge, cSeed + P.getId());
        }
    }
}
