package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FxAbilities {
    // VOLCANIC SLAM
    // ================================================================

    private static void pkVolcanic(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
            float yaw, float sc, float p, float fade, float age) {
        // The shared storm signature is drawn first, so the slam layers below sit on top of it in
        // the same buffer.
        FxSignatures.render(s, FxSignatures.Mode.STORM, b, cam, L, U, at, yaw, sc, p, fade, age, "volcanic_ult");

        float g = ease(p);
        // ACT 1 (0-.34): lava cracks race outward along the ground.
        float act1 = 1f - Math.min(1f, p / 0.34f);
        if (act1 > 0f) {
            for (int i = 0; i < 9; i++) {
                // Nine cracks spaced 40° apart, with a 0.2 rad offset so none lines up exactly
                // with an axis.
                double a = (Math.PI * 2 * i / 9) + 0.2;
                // At act1=1 the crack is 1.0*sc long; as act1 reaches 0 it grows to 6.5*sc.
                double len = (1.0 + (1f - act1) * 5.5) * sc;
                Vec3 r1 = new Vec3(at.x + Math.cos(a) * 0.5 * sc, at.y + 0.04, at.z + Math.sin(a) * 0.5 * sc);
                Vec3 r2 = new Vec3(at.x + Math.cos(a) * len, at.y + 0.04, at.z + Math.sin(a) * len);
                FxGeometry.spike(b, cam, L, U, r1, r2, 0.22f * sc, 0xFF6A18, 0xFFD84A, 0.95f * act1 * fade);
            }
            FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (1.2f + (1f - act1) * 5.0f) * sc, 0.22f * sc, 0xFFB347, 0.8f * act1 * fade, 48);
        }

        // ACT 2 (.21-.69): the eruption column blasts up.
        float act2 = 1f - Math.abs(p - 0.45f) / 0.24f;
        if (act2 > 0f) {
            act2 = Math.min(1f, act2);
            for (int h = 0; h < 16; h++) {
                // Column height scales with act2, so the puffs collapse back to the ground as the
                // act fades.
                double y = at.y + h * 0.62 * sc * act2;
                double flare = (1.05 - h * 0.035) * sc * (0.75 + 0.35 * Math.sin(age * 2.1 + h));
                // The lowest six puffs use lava colours and the rest use smoke colours.
                FxGeometry.puff(b, cam, L, U, at.x, y, at.z, (float) flare, h < 6 ? 0xFF6A18 : 0x6E6A66, h < 6 ? 0xFFD84A : 0x1A1016, 0.72f * act2 * fade, 9);
            }
            FxGeometry.segment(b, cam, L, U, new Vec3(at.x, at.y + 0.1, at.z), new Vec3(at.x, at.y + 8.5 * sc * act2, at.z), 0.42f * sc, 0xFFD84A, 0.85f * act2 * fade);
            FxGeometry.starBurst(b, cam, L, U, at.x, at.y + 0.9 * sc, at.z, 2.3f * sc * act2, 0.8f * sc, 9,
                0xFF6A18, 0xFFD84A, 0.8f * act2 * fade, age * 0.4f);
        }

        // ACT 3 (.55-1.0): molten impact rings + ember rain pouring down.
        float act3 = Math.max(0f, (p - 0.55f) / 0.45f);
        if (act3 > 0f) {
            for (int i = 0; i < 18; i++) {
                // 2.399 rad is about the golden angle, which spreads the 18 embers around the
                // point without lining them up in spokes.
                double a = i * 2.399 + age * 0.05;
                double d = (0.8 + (i % 6) * 0.75) * sc;
                // Each ember loops from top to bottom with its own phase offset. Alpha drops to
                // half by the bottom of the fall.
                double phase = (age * 0.075 + i * 0.13) % 1.0;
                double y = at.y + (6.5 - phase * 6.2) * sc;
                FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * d, y, at.z + Math.sin(a) * d, (0.13f + 0.05f * (float) Math.sin(age + i)) * sc, 0xFFB347, 0xFF6A18, 0.7f * act3 * (float) (1.0 - phase * 0.5) * fade);
                FxGeometry.puff(b, cam, L, U, at.x + Math.cos(a) * d, y - 0.28 * sc, at.z + Math.sin(a) * d, 0.17f * sc, 0x6E6A66, 0x1A1016, 0.34f * act3 * fade, 6);
            }
            // The ring grows with ease(p), computed once above, rather than with act3.
            FxGeometry.ring(b, cam, at.x, at.y + 0.04, at.z, (2.0f + g * 3.2f) * sc, 0.14f * sc, 0xFF6A18, 0.45f * act3 * fade, 44);
        }
    }

    // ================================================================
    // PHANTOM TRAINER — ironclad possession ghost
    // ================================================================

    static int ANCHOR_ID_LIVE;
    static int TARGET_ID_LIVE = -1;

    /** Trainer = the anchored pet's OWNER, so the dash visibly lifts off them. */
    private static Vec3 phantTrainer(Vec3 at, float yaw, float sc) {
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl != null && lvl.getEntity(ANCHOR_ID_LIVE) instanceof OwnableEntity pet) {
            Entity owner = pet.getOwner();
            if (owner != null && owner.distanceToSqr(at) < 24.0 * 24.0) {
                return owner.position();
            }
        }
        return new Vec3(at.x + Math.sin(yaw) * 1.6 * sc, at.y, at.z - Math.cos(yaw) * 1.6 * sc);
    }

    /**
     * Returns null when nothing is tracked, or when the target is dead, missing, or more than 16
     * blocks from the trainer. Callers must supply their own fallback point.
     */
    private static Vec3 phantFoe(Vec3 trainer) {
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl != null && TARGET_ID_LIVE >= 0) {
            Entity target = lvl.getEntity(TARGET_ID_LIVE);
            if (target != null && target.isAlive() && !(target.distanceToSqr(trainer) > 16.0 * 16.0)) {
                // Aims at the middle of the target's bounding box rather than its feet.
                return target.position().add(0, target.getBbHeight() * 0.5, 0);
            }
            return null; // severed — no stray shadow thread
        }
        return null; // no target tracked
    }

    private static void pkPhantShoulder(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
            float yaw, float sc, float p, float fade, float age) {
        // Forward is (-sin yaw, cos yaw) and right is (cos yaw, sin yaw); the lash's sideways whip
        // is applied along the right axis.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        Vec3 trainer = phantTrainer(at, yaw, sc);
        Vec3 root = new Vec3(trainer.x - fx * 0.55 * sc, trainer.y + 0.06, trainer.z - fz * 0.55 * sc);
        Vec3 foe = phantFoe(trainer);
        // With no live foe the lash still aims at a point 3.4*sc ahead of the trainer and 1*sc up,
        // so the animation always plays.
        if (foe == null) foe = new Vec3(trainer.x + fx * 3.4 * sc, trainer.y + 1.0 * sc, trainer.z + fz * 3.4 * sc);

        // 1) The shadow pools at your feet
        float pool = Math.min(1f, p * 3f) * (1f - Math.max(0f, (p - 0.75f) / 0.25f));
        for (int i = 0; i < 5; i++) {
            double a = i * 1.2566 + 0.4;
            double d = (i == 0 ? 0.0 : 0.38) * sc;
            FxGeometry.puff(b, cam, L, U, root.x + Math.cos(a) * d, trainer.y + 0.08, root.z + Math.sin(a) * d,
                    (i == 0 ? 0.48f : 0.32f) * sc, 0x2A1F45, 0xA77BFF, 0.6f * pool * fade, 8);
        }

        // 2) The lash erupts from it, sheath + core, whipping as it travels
        float out = Math.min(1f, p / 0.42f);                 // outbound
        // The lash reaches out until p=0.58, then retracts over the remaining 0.42.
        float back = Math.max(0f, (p - 0.58f) / 0.42f);      // inbound retract
        float reach = p < 0.58f ? ease(out) : 1f - ease(back);
        if (reach > 0.01f) {
            int n = 18;
            // There are n+1 points for n segments, and every per-point array uses the same length.
            Vec3[] pts = new Vec3[n + 1];
            float[] sheathW = new float[n + 1], coreW = new float[n + 1];
            float[] sheathA = new float[n + 1], coreA = new float[n + 1];
            int[] sheathC = new int[n + 1], coreC = new int[n + 1];
            float whip = 0.55f * (1f - out * 0.45f);          // wild on the way out, settles in
            for (int k = 0; k <= n; k++) {
                float u = (float) k / n;
                // t runs from 0 to reach, so the points only ever cover the extended part of the
                // path to the foe.
                double t = u * reach;                         // grows toward foe
                // The sideways wave shrinks to 60% at the tip, keeping the end near the foe line.
                double side = Math.sin(t * Math.PI * 2 - age * 1.4) * whip * sc * (1.0 - t * 0.4);
                double lift = Math.sin(t * Math.PI) * 0.6 * sc;
                pts[k] = new Vec3(root.x + (foe.x - root.x) * t + rx * side,
                        root.y + (foe.y - root.y) * t + lift,
                        root.z + (foe.z - root.z) * t + rz * side);
                // thicker at the origin, point stays fine
                float taper = 0.55f + 0.45f * (1f - u);
                sheathW[k] = 0.24f * sc * taper;
                coreW[k] = 0.085f * sc * taper;
                sheathC[k] = 0x9FF4FF;
                coreC[k] = 0xEEF2FF;
                // both layers brighten toward the tip
                sheathA[k] = (0.5f + 0.2f * u) * fade;
                coreA[k] = (0.75f + 0.25f * u) * fade;
            }
            FxGeometry.softStrand(b, cam, L, U, pts, sheathW, sheathC, sheathA); // outer sheath
            FxGeometry.softStrand(b, cam, L, U, pts, coreW, coreC, coreA);       // inner filament
            Vec3 tip = pts[n];
            FxGeometry.spark(b, cam, L, U, tip.x, tip.y, tip.z, 0.17f * sc, 0xEEF2FF, 0x9FF4FF, 0.95f * fade);
        }

        // 3) Impact on the foe when it lands (out phase)
        float impact = 1f - Math.abs(p - 0.5f) / 0.14f;
        if (impact > 0f) {
            for (int i = 0; i < 6; i++) {
                double a = i * 1.0472 + age * 0.3;
                double d = (0.25 + (1f - impact) * 0.6) * sc;
                FxGeometry.puff(b, cam, L, U, foe.x + Math.cos(a) * d, foe.y + Math.sin(a * 1.7) * 0.2 * sc,
                        foe.z + Math.sin(a) * d, 0.3f * sc, 0xA77BFF, 0x9FF4FF, 0.55f * impact * fade, 8);
            }
            FxGeometry.spark(b, cam, L, U, foe.x, foe.y, foe.z, 0.45f * impact * sc, 0xEEF2FF, 0xA77BFF, 0.9f * impact * fade);
        }
    }

    private static void pkPhantPossess(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
            float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        Vec3 chest = new Vec3(at.x, at.y + 1.0 * sc, at.z);
        Vec3 host = new Vec3(at.x + fx * 3.0 * sc, at.y + 1.0 * sc, at.z + fz * 3.0 * sc);
        // g completes at p=0.68, just before the tear phase starts at 0.7, so the strands are
        // fully locked before the ghost rips out.
        float g = ease(Math.min(1f, p / 0.68f));
        float tear = Math.max(0f, (p - 0.7f) / 0.3f);   // ghost ripping OUT of the host
        if (tear < 1f) {
            float hold = 1f - tear;
            // 1) Ghost strands spiral down onto the host and coil as they lock on
            int n = 22;
            for (int j = 0; j < 3; j++) {
                Vec3[] pts = new Vec3[n + 1];
                float[] wS = new float[n + 1], wC = new float[n + 1];
                float[] aS = new float[n + 1], aC = new float[n + 1];
                int[] cS = new int[n + 1], cC = new int[n + 1];
                for (int k = 0; k <= n; k++) {
                    // The floor of 0.05 keeps the strands from collapsing to a single point at
                    // p=0.
                    float u = (float) k / n * Math.max(0.05f, g);     // progressive reveal = arcing in
                    double r = (2.4 * (1.0 - u) * (1.0 - g * 0.45) + 0.14) * sc; // coils tighten as they lock
                    double ang = j * (Math.PI * 2 / 3) + u * Math.PI * 3.5 + age * 0.25;
                    double h = (1.6 * (1.0 - u)) * sc;
                    pts[k] = new Vec3(host.x + Math.cos(ang) * r, host.y + h, host.z + Math.sin(ang) * r);
                    wS[k] = 0.17f * sc;
                    wC[k] = 0.055f * sc;
                    cS[k] = 0xA77BFF;
                    cC[k] = 0xEEF2FF;
                    float lead = (float) k / n;
                    aS[k] = (0.45f + 0.4f * lead) * hold * fade;      // brighter toward the lead end
                    aC[k] = (0.55f + 0.4f * lead) * hold * fade;
                }
                FxGeometry.softStrand(b, cam, L, U, pts, wS, cS, aS);
                FxGeometry.softStrand(b, cam, L, U, pts, wC, cC, aC);
            }
            // 2) The ghost SOUL stream along the dash line between your chest and the host
            int m = 16;
            Vec3[] line = new Vec3[m + 1];
            float[] lw = new float[m + 1], la = new float[m + 1];
            int[] lc = new int[m + 1];
            boolean[] dash = new boolean[m];
            for (int k = 0; k <= m; k++) {
                float u = (float) k / m;
                line[k] = new Vec3(chest.x + (host.x - chest.x) * u,
                        chest.y + (host.y - chest.y) * u + Math.sin(u * Math.PI) * 0.35 * sc,   // slight arch
                        chest.z + (host.z - chest.z) * u);
                lw[k] = 0.12f * sc;
                la[k] = 0.7f * hold * fade;
                lc[k] = 0x9FF4FF;
                // dashed STROKES read as directional motion (you -> host) at a glance
                if (k < m) dash[k] = Math.floorMod((int) Math.floor(k - age * 0.6), 3) != 0;
            }
            FxGeometry.softStrandSpans(b, cam, L, U, line, lw, lc, la, dash);  // dashed = it's a moving soul, not a laser
            // 3) On lock the host seizes — tight shell flickers around them
            if (g > 0.55f) {
                // The flicker fades in over g from 0.55 to 0.80.
                float flick = (0.45f + 0.55f * Math.abs((float) Math.sin(age * 3.1))) * Math.min(1f, (g - 0.55f) / 0.25f);
                int q = 24;
                Vec3[] shell = new Vec3[q + 1];
                float[] sw2 = new float[q + 1], sa = new float[q + 1];
                int[] scol = new int[q + 1];
                for (int k = 0; k <= q; k++) {
                    // Offsets use the camera's L and U axes, so the ellipse (0.62 wide, 1.0 tall)
                    // always faces the viewer.
                    double a = Math.PI * 2 / q * k;             // a camera-facing ring, not a sphere
                    double ox = Math.cos(a) * 0.62 * sc, oy = Math.sin(a) * 1.0 * sc;
                    shell[k] = new Vec3(host.x + L.x * ox + U.x * oy,
                            host.y + L.y * ox + U.y * oy,
                            host.z + L.z * ox + U.z * oy);
                    sw2[k] = 0.1f * sc;
                    sa[k] = 0.8f * flick * hold * fade;
                    scol[k] = 0x9FF4FF;
                }
                FxGeometry.softStrand(b, cam, L, U, shell, sw2, scol, sa);  // membrane body
            }
            FxGeometry.spark(b, cam, L, U, host.x, host.y, host.z, (0.2f + 0.25f * g) * sc, 0xA77BFF, 0x2A1F45, 0.85f * hold * fade);
        }
        // 4) The ghost rips up out of the host in a rising column
        if (tear > 0f) {
            float rip = ease(tear);
            float left = 1f - tear;
            double top = host.y + rip * 4.6 * sc;
            Vec3 base = new Vec3(host.x, host.y - 0.6 * sc, host.z);
            Vec3 crown = new Vec3(host.x, top, host.z);
            FxGeometry.segment(b, cam, L, U, base, crown, 0.55f * sc, 0x9FF4FF, 0.45f * left * fade);  // wide sheath
            FxGeometry.segment(b, cam, L, U, base, crown, 0.2f * sc, 0xEEF2FF, 0.95f * left * fade);   // bright core
            for (int h = 0; h < 9; h++) {
                double y = base.y + (top - base.y) * (h / 8.0);
                double jx = Math.sin(h * 2.1 + age * 1.3) * 0.32 * sc, jz = Math.cos(h * 1.7 + age * 1.1) * 0.32 * sc;
                FxGeometry.puff(b, cam, L, U, host.x + jx, y, host.z + jz, (0.36f - h * 0.02f) * sc, 0xA77BFF, 0xEEF2FF, 0.45f * left * fade, 8);
            }
            FxGeometry.spark(b, cam, L, U, crown.x, crown.y, crown.z, 0.3f * sc, 0xEEF2FF, 0x9FF4FF, 0.9f * left * fade);
            FxGeometry.spark(b, cam, L, U, host.x, host.y, host.z, 0.7f * left * sc, 0xEEF2FF, 0xA77BFF, 0.85f * left * fade);
        }
    }

    private static void pkPhantUnfinished(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
            float yaw, float sc, float p, float fade, float age) {
        // The stakes' reveal completes at p=0.3. The fade-out (hold) begins at p=0.82.
        float drop = ease(Math.min(1f, p / 0.3f));        // slams DOWN fast
        float hold = 1f - Math.max(0f, (p - 0.82f) / 0.18f);
        int n = 16;
        for (int i = 0; i < 4; i++) {
            // Four lines at 45° plus multiples of 90°, rotated with yaw.
            double a = Math.PI / 4 + Math.PI / 2 * i + yaw; // four stakes
            double ca = Math.cos(a), sa = Math.sin(a);
            double sway = Math.sin(age * 0.35 + i * 1.7) * 0.14 * sc; // arrested fall: slow invisible pendulum
            Vec3 sky = new Vec3(at.x + ca * 0.7 * sc + sway, at.y + 4.2 * sc, at.z + sa * 0.7 * sc - sway);
            Vec3 waist = new Vec3(at.x + ca * 0.42 * sc, at.y + 0.9 * sc, at.z + sa * 0.42 * sc);
            Vec3 stake = new Vec3(at.x + ca * 1.5 * sc, at.y + 0.04, at.z + sa * 1.5 * sc);
            // bowed line: outward bow from sky to waist, then a sag down to the stake
            double tug = 0.18 + 0.1 * Math.sin(age * 0.5 + i);
            Vec3[] pts = new Vec3[n + 1];
            for (int k = 0; k <= n; k++) {
                float u = (float) k / n;
                // The first 55% of the points bow outward from sky to waist; the rest sag from
                // waist to stake.
                if (u <= 0.55f) {
                    double t = u / 0.55;                                 // sky -> waist
                    Vec3 pnt = sky.lerp(waist, t);                       // bowed outward between sky and waist
                    pts[k] = pnt.add(ca * Math.sin(t * Math.PI) * tug * sc, 0, sa * Math.sin(t * Math.PI) * tug * sc);
                } else {
                    double t = (u - 0.55) / 0.45;                        // waist -> stake (the casting line)
                    Vec3 pnt = waist.lerp(stake, t);
                    pnt = pnt.add(0, -Math.sin(t * Math.PI) * tug * 0.8 * sc, 0); // fishing-line sag over open air
                    pts[k] = pnt;
                }
            }
            // At least one segment is always shown. With drop at most 1, shown is at most n, so
            // copyOf stays within pts and pts[shown] is valid.
            int shown = Math.max(1, Math.round(n * drop));
            Vec3[] vis = Arrays.copyOf(pts, shown + 1);
            float[] w = new float[shown + 1], al = new float[shown + 1];
            int[] c = new int[shown + 1];
            for (int k = 0; k <= shown; k++) { w[k] = 0.16f * sc; al[k] = 0.55f * hold * fade; c[k] = 0xA77BFF; }
            FxGeometry.softStrand(b, cam, L, U, vis, w, c, al);
            // merged bead string: connected like the ghost lash, but chunked so it reads "chain"
            for (int k = 0; k < shown; k++) {
                // One bead per visible segment, placed at its midpoint. Alternating colours make
                // it read as chain links.
                Vec3 mid = pts[k].lerp(pts[k + 1], 0.5);
                FxGeometry.spark(b, cam, L, U, mid.x, mid.y, mid.z, 0.085f * sc, (k % 2 == 0) ? 0xEEF2FF : 0xA77BFF, 0xA77BFF, 0.85f * hold * fade);
            }
            Vec3 lead = pts[shown];                                  // white-hot cast head
            FxGeometry.spark(b, cam, L, U, lead.x, lead.y, lead.z, 0.16f * sc, 0xEEF2FF, 0x9FF4FF, 0.9f * hold * fade);
            // The 0.999 threshold allows for drop not landing exactly on 1.
            if (drop >= 0.999f) {
                // bead travelling along the whole line once it has fully dropped
                float pulse = (float) ((age * 0.07 + i * 0.25) % 1.0);
                // Capping at n-1 keeps idx+1 inside pts. With n=16 and pulse=0.5, idx=8 and the
                // bead sits at the start of segment 8.
                int idx = Math.min(n - 1, (int) (pulse * n));
                Vec3 bead = pts[idx].lerp(pts[idx + 1], pulse * n - idx);
                FxGeometry.spark(b, cam, L, U, bead.x, bead.y, bead.z, 0.22f * sc, 0x9FF4FF, 0xEEF2FF, 0.9f * hold * fade);
                FxGeometry.puff(b, cam, L, U, stake.x, stake.y + 0.08, stake.z, 0.3f * sc, 0x2A1F45, 0xA77BFF, 0.6f * hold * fade, 8);
                FxGeometry.spark(b, cam, L, U, stake.x, stake.y + 0.12, stake.z, 0.18f * sc, 0xA77BFF, 0x9FF4FF, 0.85f * hold * fade);
            }
        }
    }

    private static void pkPhantRemember(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
            float yaw, float sc, float p, float fade, float age) {
        // The sigil finishes settling from 0.6*sc above the ground by p=0.25.
        float settle = ease(Math.min(1f, p / 0.25f));
        float hold = 1f - Math.max(0f, (p - 0.82f) / 0.18f);
        double y0 = at.y + 0.05 + (1f - settle) * 0.6 * sc;  // sigil settles down onto the ground
        float r = 2.3f * sc;
        FxGeometry.ring(b, cam, at.x, y0, at.z, r, 0.14f * sc, 0xEEF2FF, 0.8f * settle * hold * fade, 64);      // outer ring
        FxGeometry.ring(b, cam, at.x, y0 + 0.01, at.z, r, 0.4f * sc, 0x9FF4FF, 0.22f * settle * hold * fade, 64);
        // answer-hand sweeps once + comes to rest
        double turn = ease(Math.min(1f, p / 0.85f));
        // The hand starts a quarter turn behind yaw and sweeps one full turn, finishing by p=0.85
        // before the fade.
        double hand = yaw - Math.PI / 2 - turn * Math.PI * 2;
        FxGeometry.ringArc(b, cam, at.x, y0 + 0.015, at.z, r * 0.5f, r * 0.8f, hand, hand + 0.9, 0x9FF4FF, 0.24f * settle * hold * fade, 14);
        Vec3 hub = new Vec3(at.x, y0 + 0.03, at.z);
        Vec3 tip = new Vec3(at.x + Math.cos(hand) * r * 0.9, y0 + 0.03, at.z + Math.sin(hand) * r * 0.9);
        FxGeometry.segment(b, cam, L, U, hub, tip, 0.3f * sc, 0x9FF4FF, 0.4f * settle * hold * fade);          // sword-hand blade (sheath)
        FxGeometry.segment(b, cam, L, U, hub, tip, 0.12f * sc, 0xEEF2FF, 0.95f * settle * hold * fade);        // blade core
        FxGeometry.spark(b, cam, L, U, hub.x, hub.y + 0.05, hub.z, 0.24f * sc, 0xEEF2FF, 0xA77BFF, 0.9f * settle * hold * fade);
        // phrases (burst particles) lift off the ring and dissolve
        for (int i = 0; i < 14; i++) {
            double a = i * 2.399 + 0.6;
            double d = (0.5 + (i % 5) * 0.38) * sc;
            double t = (age * 0.05 + i * 0.137) % 1.0;
            // Ease-out rise: fast at first, then slowing near the top. At t=0.5 it has already
            // covered 75% of the 2.6*sc climb.
            double rise = 1.0 - (1.0 - t) * (1.0 - t);
            double mx = at.x + Math.cos(a) * d, mz = at.z + Math.sin(a) * d;
            double my = y0 + rise * 2.6 * sc;
            // Brightness runs from 1 at the start of the rise to 0.4 at the top, so the particles
            // dim but never fully vanish before they wrap.
            float life = (float) (1.0 - t) * 0.6f + 0.4f;
            FxGeometry.segment(b, cam, L, U, new Vec3(mx, my - (1.0 - t) * 0.35 * sc, mz), new Vec3(mx, my, mz),
                    0.06f * sc, 0x9FF4FF, 0.5f * life * hold * fade);
            FxGeometry.spark(b, cam, L, U, mx, my, mz, 0.11f * sc, 0xEEF2FF, 0x9FF4FF, 0.85f * life * hold * fade);
        }
    }
}
