package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class CastFighting {
    private record Scene(ClientLevel level, float tall, float sub, double born, boolean own) {}

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    private record Mark(Vec3 pos, double born, boolean flag, float tall, float wide) {}
    // =====================  Rising Dragon  =====================
    // A rising crescent cut with a fist climbing behind the target, a dragon of
    // light coiling up around it, and dust and stones thrown up at its feet.
    private static void risingDragon(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        Scene view = scene(sc, age);
        if (view == null) return;
        float glow = glare(p, fade);
        if (glow < 0.01f) return;
        Entity foe = foe(view.level(), FxAbilities.TARGET_ID_LIVE, origin);
        Vec3 look = forward(yaw);
        Vec3 ground = foe != null ? foe.getPosition(view.sub()) : origin.add(look.scale(1.5 * sc));
        // Aim is turned toward the actual target on the flat plane; the yaw direction is only the
        // fallback.
        if (foe != null) { Vec3 d = ground.subtract(origin); look = flat(d, look); }
        Vec3 side = leftOf(look);
        // The standing point is fixed when first marked, so the cut and dragon stay in place when
        // the target moves; ground still follows the live target.
        Vec3 standAt = foe != null ? mark(foe.getId(), 6, view.born(), ground).pos() : ground;
        float tall = foe != null ? foe.getBbHeight() : 1.6f;
        float wide = foe != null ? Math.max(0.5f, foe.getBbWidth()) : 0.6f;
        // Scale factor against a 0.6-wide entity, never below 1; a 1.2-wide target doubles the
        // blade and dust size.
        float grow = Math.max(1f, wide / 0.6f);
        Vec3 height = ground.add(0, tall * 0.6, 0);
        // Culls the effect when the area around the target is off screen.
        if (!visibleAround(standAt, height, 3, 3)) return;
        long rolls = FxAbilities.ANCHOR_ID_LIVE * 59L;

        // The blade of light: a broad faint wash, a brighter body and a thin hot
        // edge, with the fist riding up from low to head height behind the target.
        float bl = glow * smooth(age / 0.8f) * (1f - smooth((age - 3f) / 3f));
        if (bl > 0.01f) {
            Vec3 tip = standAt.add(0, tall * 0.5, 0).subtract(look.scale(wide * 0.5 + 0.45 * sc));
            Vec3 spin = UP.scale(0.9).add(look.scale(0.4)).normalize();
            float reach = (1f + 0.15f * grow) * sc;
            FxGeometry.crescentBlade(b, cam, tip, side, spin, reach, 0.9f * sc * grow, 165, 0xFFB03028, 0.35f * bl);
            FxGeometry.crescentBlade(b, cam, tip, side, spin, reach, 0.42f * sc * grow, 155, 0xFFE86A4A, 0.85f * bl);
            FxGeometry.crescentBlade(b, cam, tip, side, spin, reach + 0.12f * sc, 0.14f * sc, 140, 0xFFFFEEE2, 0.95f * bl);
            Vec3 fistLow = standAt.add(0, 0.35, 0).subtract(look.scale(wide * 0.5 + 0.2));
            Vec3 fistHigh = height.subtract(look.scale(wide * 0.5 + 0.15));
            float ride = ease(age / 2f);
            fist(b, cam, L, U, fistLow.add(fistHigh.subtract(fistLow).scale(ride)), UP, side, 0.27f * sc, rolls, bl);
        }

        dragon(b, cam, L, U, standAt, height, look, wide, age, glow, sc, rolls);

        // Dust at the feet and a few stones thrown up and falling back.
        float swirl = glow * (1f - smooth((age - 3f) / 4f));
        if (swirl > 0.01f) {
            double floor = floorUnder(view.level(), standAt.x, standAt.y, standAt.z);
            float ring = Math.min(1f, age / 7f);
            FxGeometry.puff(b, cam, L, U, standAt.x, floor + 0.3, standAt.z, (0.7f + 0.8f * ring) * grow, 0xFFC48A72, 0xFFFFD9C2, 0.5f * swirl, 14);
            for (int i = 0; i < 4; i++) {
                // Four stones spaced about 1.6 radians apart, each jittered by a per-stone hash so
                // they do not form an even ring.
                double a = i * 1.6 + hash(i, (int) rolls, 61) * 1.1;
                double dist = (0.4 + 0.8 * hash(i, (int) rolls, 62)) * ring * grow;
                // Peaks at 1.6 blocks when ring is 0.5 (age 3.5) and drops back to the floor by
                // age 7, so the stones arc up and land.
                double lift = 6.4 * ring * (1f - ring);
                float size = (0.08f + 0.05f * hash(i, (int) rolls, 63)) * grow;
                FxGeometry.boulder(b, cam, new Vec3(standAt.x + Math.cos(a) * dist, floor + 0.08 + lift, standAt.z + Math.sin(a) * dist),
                        size, size * 0.8f, size, 0.35f, rolls + i, a + age, 0xFFFFD9C2, 0xFFB03028, 0.9f * swirl);
            }
        }
    }

    // The spring of light: a helix from the feet up to head height, with a
    // head, fangs and whiskers at its top.
    private static void dragon(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 standAt, Vec3 height, Vec3 look,
            float wide, float age, float glow, float sc, long rolls) {
        float dragon = glow * smooth((age - 0.6f) / 2f) * (1f - smooth((age - 11f) / 4.5f));
        if (dragon < 0.01f) return;
        float grip = ease((age - 0.6f) / 3f);
        // The top rises from 0.3 above the feet to head height as grip eases from age 0.6 to 3.6.
        Vec3 top = standAt.add(0, 0.3, 0).add(height.subtract(standAt.add(0, 0.3, 0)).scale(grip));
        // Height is floored at 0.6 so the coil keeps some length while the top is still low.
        double rise = Math.max(0.6, top.y - standAt.y);
        int segs = 30;
        double turns = 1.4 + rise * 0.3;
        double spin = age * 0.22;
        double spread = (0.75 + 0.35 * wide) * sc;
        Vec3[] spine = new Vec3[segs];
        float[] core = new float[segs];
        float[] bloom = new float[segs];
        int[] tone = new int[segs];
        int[] deep = new int[segs];
        float[] lit = new float[segs];
        float[] soft = new float[segs];
        for (int i = 0; i < segs; i++) {
            float u = i / (float) (segs - 1);
            double a = spin + u * turns * Math.PI * 2;
            double r = spread * (1.0 - 0.55 * u);
            double cx = standAt.x + (top.x - standAt.x) * u;
            double cz = standAt.z + (top.z - standAt.z) * u;
            spine[i] = new Vec3(cx + Math.cos(a) * r, standAt.y + rise * u, cz + Math.sin(a) * r);
            // Thickness swells on a sine over the first 45% of the coil, then tapers to 70% at the
            // head.
            float swell = u < 0.45f ? Mth.sin((float) (Math.PI / 2) * u / 0.45f) : 1f - 0.3f * (u - 0.45f) / 0.55f;
            core[i] = (0.06f + 0.32f * swell) * sc;
            bloom[i] = core[i] * 2.4f;
            tone[i] = u > 0.85f ? FxGeometry.lerpColor(0xFFE86A4A, 0xFFFFEEE2, (u - 0.85f) / 0.15f)
                    : FxGeometry.lerpColor(0xFFB03028, 0xFFE86A4A, u / 0.85f);
            deep[i] = 0xFFB03028;
            lit[i] = dragon * (0.45f + 0.5f * u);
            soft[i] = lit[i] * 0.3f;
        }
        // The wide faint pass is drawn before the narrow bright core so the core lies over it.
        FxGeometry.strand(b, cam, L, U, spine, bloom, deep, soft);
        FxGeometry.strand(b, cam, L, U, spine, core, tone, lit);

        // The head at the top of the coil: a snout, fangs and whiskers.
        Vec3 snout = spine[segs - 1];
        Vec3 aim = snout.subtract(spine[segs - 3]);
        // Falls back to the look direction when the last segments coincide, avoiding normalising a
        // zero vector.
        aim = aim.lengthSqr() < 1e-6 ? look : aim.normalize();
        Vec3 skew = perpendicular(aim);
        Vec3 nap = aim.cross(skew);
        // Falls back to up when aim and its perpendicular give a degenerate cross product.
        nap = nap.lengthSqr() < 1e-6 ? UP : nap.normalize();
        FxGeometry.plate(b, cam, snout, aim, nap, 0.2f * sc, 0.38f * sc, 0.08f * sc, 6, 0xFFE86A4A, 0xFFFFEEE2, 0.95f * dragon);
        for (int s : new int[]{-1, 1}) {
            Vec3 fangBase = snout.add(nap.scale(s * 0.1 * sc));
            Vec3 fangTip = snout.add(aim.scale(0.5 * sc)).add(nap.scale(s * 0.04 * sc));
            FxGeometry.fang(b, cam, fangBase, fangTip, nap.scale(-s * 0.08 * sc), 0.06f * sc, 0xFFFFEEE2, 0.9f * dragon);
            Vec3[] whisker = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                double lift = Math.sin(age * 0.6 + i * 1.3 + s) * 0.08 * i * sc;
                // Whisker points run back from the snout and out to each side, with later points
                // waving more as lift scales with i.
                whisker[i] = snout.add(aim.scale(0.1 * sc - 0.22 * i * sc))
                        .add(skew.scale(s * (0.1 + 0.12 * i) * sc))
                        .add(nap.scale(lift));
            }
            FxGeometry.ribbon(b, cam, L, U, whisker, 0.06f * sc, 0.01f * sc, 0xFFE86A4A, 0xFFFFD9C2, 0.8f * dragon, 0.1f * dragon);
        }
    }

    // =====================  Final Bell  =====================
    // A bell drops over the target and swings; a strike hits its side, it rings,
    // and a shock spreads over the ground, rattling whatever stands in it.
    private static void finalBell(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        Scene view = scene(sc, age);
        if (view == null) return;
        float glow = glare(p, fade);
        if (glow < 0.01f) return;
        int target = FxAbilities.TARGET_ID_LIVE;
        Entity foe = foe(view.level(), target, origin);
        // The target's position and size are fixed when first marked and reused afterwards, so the
        // bell and shock stay put if the target moves.
        Mark struck = foe != null
                ? mark(target, 9, view.born(), foe.getPosition(view.sub()), false, foe.getBbHeight(), foe.getBbWidth())
                : mark(target, 9, view.born(), origin.add(forward(yaw).scale(1.8 * sc)), false, 1.8f, 0.6f);
        Vec3 strikeAt = struck.pos();
        float srcTall = struck.tall();
        float srcWide = Math.max(0.6f, struck.wide());
        // Width is floored at 0.6, so grow is never below 1 and small targets still get a
        // full-size bell.
        float grow = srcWide / 0.6f;
        double ground = floorUnder(view.level(), strikeAt.x, strikeAt.y, strikeAt.z);
        double stroke = 7.0 + srcWide * 0.5;
        // Culls the whole effect when the ground shock's reach plus a one-block margin, and the
        // bell's height above the target, are off screen.
        if (!FxGeometry.visible(strikeAt.x - stroke - 1, ground - 1, strikeAt.z - stroke - 1, strikeAt.x + stroke + 1, strikeAt.y + srcTall + 4.0 * grow, strikeAt.z + stroke + 1)) return;
        Vec3 how = flat(strikeAt.subtract(origin), forward(yaw));
        Vec3 side = leftOf(how);
        float peak = glow * smooth(age / 1f) * (1f - smooth((age - 24f) / 10f));

        // The bell drops into place above the target and swings on its pivot
        // once struck, the swing dying away.
        double drop = 2.5 * (1f - ease(age / 2f));
        Vec3 mount = strikeAt.add(0, srcTall + 1.75 * grow + drop, 0);
        float left = age - 2f;
        // Swing starts only once the drop has finished at age 2; amplitude 0.42 radians decays by
        // e^-0.11 per unit, so after about 20 units it is roughly a tenth of that.
        double swayA = left > 0 ? 0.42 * Math.exp(-left * 0.11) * Math.sin(left * 0.6) : 0.0;
        Vec3 face = DOWN.scale(Math.cos(swayA)).add(how.scale(Math.sin(swayA)));
        if (peak > 0.01f) {
            bell(b, cam, mount, face, how, side, grow, swayA, peak, FxAbilities.ANCHOR_ID_LIVE * 61L);
        }

        // The strike: a streak from the caster to the side of the bell.
        Vec3 rim = mount.add(face.scale(0.95 * grow)).subtract(how.scale(0.75 * grow));
        float blow = glow * (1f - smooth((left - 1f) / 3f));
        if (blow > 0.01f) {
            // From the caster's own view the streak starts lower and 1.5 blocks forward, keeping
            // it out of the camera.
            Vec3 armStart = view.own() ? origin.add(0, view.tall() * 0.55, 0).add(how.scale(1.5))
                    : origin.add(0, view.tall() * 0.74, 0);
            float reach = ease(age / 2f);
            Vec3 head = armStart.add(rim.subtract(armStart).scale(reach));
            // The tail trails the head by 0.6 of the path and stays at the start until reach
            // passes 0.6, so the streak looks like it leaves the caster.
            Vec3 tail = armStart.add(rim.subtract(armStart).scale(Math.max(0f, reach - 0.6f)));
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{tail, head}, 0.1f * sc, 0.55f * sc, 0xFFB03028, 0xFFFFEEE2, 0.1f * blow, 0.9f * blow);
        }
        // The impact flash lasts 4 units after the bell lands at age 2, with impact running 0 to
        // 1.
        float impact = left / 4f;
        if (impact >= 0 && impact <= 1) {
            float f = glow * (1f - impact);
            FxGeometry.disc(b, cam, rim, how.scale(-1), (0.3f + 1.0f * ease(impact)) * grow, 16, 0xFFFFEEE2, 0xFFE8B04E, 0.9f * f, 0);
            FxGeometry.puff(b, cam, L, U, rim.x, rim.y, rim.z, (0.6f + 0.8f * impact) * grow, 0xFFFFE6A8, 0xFFE8B04E, 0.5f * f, 14);
        }
        // Ringing lines on both sides of the bell after the strike.
        if (left > 0 && peak > 0.01f) {
            ringLines(b, cam, L, U, mount.add(face.scale(1.0 * grow)), face, side, grow, left, peak);
        }

        // Two shock shells spreading over the ground, then a ring at their edge.
        Vec3 under = new Vec3(strikeAt.x, ground, strikeAt.z);
        for (int k = 0; k < 2; k++) {
            // The second shell starts 2.5 units after the first; each lives 5.5 units with front
            // running 0 to 1, and is skipped outside that range.
            float front = (left - k * 2.5f) / 5.5f;
            if (front < 0 || front > 1) continue;
            float a = glow * (k == 0 ? 0.55f : 0.35f) * (1f - front);
            float spread = (float) (stroke * ease(front));
            // The band spans 0 to 1.4451327 radians from the up axis, so it stops short of the
            // ground plane rather than closing into a flat disc.
            FxGeometry.sphereBand(b, cam, under, UP, spread, 0f, 1.4451327f, 6, 30, 0xFFE8B04E, 0xFFFFE6A8, a, a * 0.2f);
        }
        // The ground ring fades in around left 4.4 to 5.9, as the first shell reaches its full
        // radius at left 5.5.
        float crack = glow * smooth((left - 4.4f) / 1.5f) * (1f - smooth((age - 16f) / 8f));
        if (crack > 0.01f) {
            FxGeometry.ring(b, cam, under.x, ground + 0.06, under.z, (float) stroke, 0.35f, 0xFFE8B04E, 0.75f * crack, 72);
        }

        // Every other target is rattled when the shock reaches it: the farther
        // out it stands, the later the hit.
        for (Entity near : AuraProcFx.targets()) {
            // The struck target is skipped so it is not rattled by its own shock.
            if (near.getId() == target) continue;
            Vec3 at = near.getPosition(view.sub());
            double dist = Math.sqrt((at.x - strikeAt.x) * (at.x - strikeAt.x) + (at.z - strikeAt.z) * (at.z - strikeAt.z));
            // Measured from the near edge of the entity's box rather than its centre, so wide
            // entities are hit sooner; this can go negative, which the clamp turns into an
            // immediate hit at age 2.
            dist -= near.getBbWidth() * 0.5;
            // Capped just under 1 so the cube root argument stays positive; targets at or beyond
            // the edge are all hit at about age 7.5.
            double frac = Mth.clamp(dist / stroke, 0.0, 0.999);
            // Hit time runs from 2.0 at the struck target to 7.5 at the shock's edge, matching the
            // first shell (starts at left 0 = age 2, spans 5.5). The cube root front-loads the
            // delay: frac 0.5 gives 2 + (1 - 0.794) * 5.5 ≈ 3.13, so mid-range targets are hit
            // early, as a shell slowing with ease would reach them.
            float hit = 2.0f + (float) ((1.0 - Math.cbrt(1.0 - frac)) * 5.5);
            rattle(b, cam, L, U, near, (age - hit) / 6.0f, glow, age, view.sub());
        }
    }

    // The bell: yoke, crown, barrel, lip and a clapper that trails its swing.
    private static void bell(VertexConsumer b, Vec3 cam, Vec3 mount, Vec3 face, Vec3 how, Vec3 side, float grow, double swayA, float peak, long seed) {
        Vec3 top = face.scale(-1);
        Vec3 shoulder = mount.add(face.scale(0.5 * grow));
        Vec3 rim = mount.add(face.scale(1.4 * grow));
        FxGeometry.cylinder(b, cam, mount.subtract(side.scale(0.25 * grow)), mount.add(side.scale(0.25 * grow)), 0.07f * grow, 0.07f * grow, 6, 0xFF8C5A1C, 0xFFE8B04E, 0.8f * peak, 0.8f * peak);
        FxGeometry.sphereBand(b, cam, shoulder, top, 0.5f * grow, 0f, (float) (Math.PI / 2), 3, 14, 0xFFE8B04E, 0xFFFFE6A8, 0.75f * peak, 0.85f * peak);
        FxGeometry.cylinder(b, cam, shoulder, rim, 0.5f * grow, 0.98f * grow, 16, 0xFFFFE6A8, 0xFFE8B04E, 0.55f * peak, 0.75f * peak);
        FxGeometry.cylinder(b, cam, rim, rim.add(face.scale(0.12 * grow)), 0.98f * grow, 1.08f * grow, 16, 0xFFE8B04E, 0xFF8C5A1C, 0.85f * peak, 0.85f * peak);
        // The clapper swings the opposite way at 60% of the bell's angle, so it visibly lags the
        // barrel.
        double tongueA = -swayA * 0.6;
        Vec3 tongueDir = DOWN.scale(Math.cos(tongueA)).add(how.scale(Math.sin(tongueA)));
        Vec3 ball = shoulder.add(tongueDir.scale(0.85 * grow));
        FxGeometry.cylinder(b, cam, shoulder, ball, 0.04f * grow, 0.04f * grow, 5, 0xFF8C5A1C, 0xFFE8B04E, 0.7f * peak, 0.7f * peak);
        FxGeometry.boulder(b, cam, ball, 0.16f * grow, 0.16f * grow, 0.16f * grow, 0.2f, seed, 0, 0xFFFFE6A8, 0xFF8C5A1C, 0.9f * peak);
    }

    // The ringing: on each side of the bell, two curved lines that move outward
    // and fade, repeating, while the whole dies away over time.
    private static void ringLines(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 center, Vec3 face, Vec3 side, float grow, float left, float peak) {
        float decay = (float) Math.exp(-left * 0.08);
        for (int s : new int[]{-1, 1}) {
            for (int k = 0; k < 2; k++) {
                // Each line repeats every 3 age units; the second line of a pair is offset by half
                // a cycle, so one is always moving outward while the other restarts. At left 4.5,
                // f is 0.5 for k = 0 and 0.0 for k = 1.
                float f = (left / 3f + k * 0.5f) % 1f;
                float f1 = peak * decay * (1f - f);
                // Skips lines too faint to see, both near the end of each cycle and once the exp
                // decay has worn the ring down.
                if (f1 < 0.02f) continue;
                double reach = (1.25 + 0.6 * f) * grow;
                Vec3[] pts = new Vec3[5];
                for (int i = 0; i < 5; i++) {
                    // ang runs -1, -0.5, 0, 0.5, 1, so the middle point bulges outward by 0.18 *
                    // grow and the ends lie on the plain reach, giving a bracket shape along the
                    // bell's face.
                    double ang = ((i - 2) / 2.0);
                    pts[i] = center.add(side.scale(s * (reach + 0.18 * grow * (1 - ang * ang)))).add(face.scale(ang * 0.45 * grow));
                }
                FxGeometry.ribbon(b, cam, L, U, pts, 0.14f * grow, 0.14f * grow, 0xFFFFE6A8, 0xFFE8B04E, 0.85f * f1, 0.85f * f1);
            }
        }
    }

    // The shock reaching an entity: shaking streaks around it and a puff at its
    // chest, fading over k from 0 to 1.
    private static void rattle(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity e, float k, float glow, float age, float sub) {
        if (k < 0 || k > 1) return;
        float a = glow * (1f - k);
        Vec3 fe = e.getPosition(sub);
        float foeTall = e.getBbHeight();
        float foeWide = Math.max(0.5f, e.getBbWidth());
        for (int i = 0; i < 3; i++) {
            double a2 = i * 2.094 + hash(i, e.getId(), 71) * 0.8;
            double jit = Math.sin(age * 5.5 + i * 1.7) * 0.12 * (1f - k);
            Vec3 bot = fe.add(Math.cos(a2) * (foeWide * 0.75 + jit), foeTall * 0.1, Math.sin(a2) * (foeWide * 0.75 + jit));
            Vec3 mid = fe.add(Math.cos(a2) * (foeWide * 0.75 - jit), foeTall * 0.5, Math.sin(a2) * (foeWide * 0.75 - jit));
            Vec3 top = fe.add(Math.cos(a2) * (foeWide * 0.75 + jit), foeTall * 0.95, Math.sin(a2) * (foeWide * 0.75 + jit));
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{bot, mid, top}, 0.18f, 0.08f, 0xFFE8B04E, 0xFFFFE6A8, 0.85f * a, 0.45f * a);
        }
        Vec3 chest = chest(e, sub);
        FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, (0.5f + 0.5f * k) * foeWide, 0xFFFFE6A8, 0xFFE8B04E, 0.6f * a, 14);
    }

    // =====================  Eye of the Storm  =====================
    // Spiral arms of wind gathering in toward the caster, then, when not seen
    // from the caster's own view, a calm column narrowing over them.
    private static void eyeOfTheStorm(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 origin, float yaw, float sc, float p, float fade, float age) {
        Scene view = scene(sc, age);
        if (view == null) return;
        float glow = glare(p, fade);
        if (glow < 0.01f) return;
        double ground = floorUnder(view.level(), origin.x, origin.y, origin.z);
        // Records the caster's anchor before the visibility check, so it is kept even while the
        // effect is culled.
        remember(FxAbilities.ANCHOR_ID_LIVE, 3, new int[0], view.born());
        if (!FxGeometry.visible(origin.x - 9, ground - 1, origin.z - 9, origin.x + 9, ground + 5.5, origin.z + 9)) return;

        int rolls = FxAbilities.ANCHOR_ID_LIVE * 67;
        double spread = 8.0;
        double wall = 2.3 * sc;
        float pull = ease(age / 14f);

        // Seven spiral arms, drawn in from the outer radius to the wall.
        float arena = glow * smooth(age / 2f) * (1f - smooth((age - 14f) / 8f));
        if (arena > 0.01f) {
            // The arms' outer end is pulled in from radius 8 to the wall as pull eases over 14
            // units.
            double in = wall + (spread - wall) * (1f - pull);
            int segs = 10;
            for (int i = 0; i < 7; i++) {
                double ang = i * (Math.PI * 2 / 7) + hash(i, rolls, 1) * 0.4 + age * 0.09;
                Vec3[] cloud = new Vec3[segs];
                float[] widths = new float[segs];
                int[] cols = new int[segs];
                float[] alph = new float[segs];
                for (int j = 0; j < segs; j++) {
                    float fr = j / (float) (segs - 1);
                    double r = wall + (in - wall) * fr;
                    double a = ang + fr * 2.2;
                    double y = ground + 0.25 + (1.4 - 1.1 * fr) * (0.6 + 0.4 * pull) * sc;
                    cloud[j] = new Vec3(origin.x + Math.cos(a) * r, y, origin.z + Math.sin(a) * r);
                    widths[j] = (0.55f - 0.4f * fr) * sc;
                    cols[j] = FxGeometry.lerpColor(0xFFFFD9C2, 0xFF9A94AA, fr);
                    alph[j] = arena * 0.8f * (1f - 0.7f * fr);
                }
                FxGeometry.softStrand(b, cam, L, U, cloud, widths, cols, alph);
                // A thin core at 22% width is drawn over the soft arm to give it a bright centre.
                FxGeometry.strand(b, cam, L, U, cloud, scaled(widths, 0.22f), cols, alph);
            }
        }

        // The calm column, shrinking from the wall radius down to a narrow core.
        float charge = glow * smooth((age - 6f) / 4f) * (1f - smooth((age - 24f) / 10f));
        // The column narrows from the wall radius to 0.6 * sc between age 6 and 20.
        float clear = (float) (wall - (wall - 0.6 * sc) * ease((age - 6f) / 14f));
        // Hidden from the caster's own view, where the column would surround the camera.
        if (charge > 0.01f && !view.own()) {
            FxGeometry.cylinder(b, cam, new Vec3(origin.x, ground + 0.05, origin.z), new Vec3(origin.x, ground + 4.6 * sc, origin.z), clear, clear * 0.9f, 20, 0xFFFFEEE2, 0xFFC9D8E0, 0.45f * charge, 0f);
        }
    }

}
