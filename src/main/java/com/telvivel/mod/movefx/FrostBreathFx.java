package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Frost breath: crystals gather at the mouth, a cold cone carries tumbling flakes to the target,
 * and the hit opens cuts on the target's face that frost over before the effect ends.
 */
final class FrostBreathFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int WHITE_CYAN = 0xFFEAFEFF;
    private static final int CRYSTAL = 0xFFA6DEFF;
    private static final int DEEP_ICE = 0xFF3E8FD2;
    private static final int CUT_EDGE = 0xFFFFFFFF;
    private static final int COLD_MIST = 0xFF3A4750;
    // Dark wound lips, drawn in the fog pass.
    private static final int WOUND_LIP = 0xFF23303A;
    private static final int WOUND_DARK = 0xFF121A21;

    // ---- timeline (nominal, 46-tick classic) ----
    private static final int NOMINAL_TICKS = 46;
    private static final int INHALE_END_N = 14; // muzzle igniting + crystals gathering
    private static final int BREATH_END_N = 30; // the stream is out (flakes tumble through)
    private static final int SCORE_END_N = 39; // one more cut opens each tick until here
    private static final int FROST_END_N = 46; // cuts fully frosted over

    // fixed counts, not scaled with duration
    private static final int MUZZLE_PLATES = 7;
    private static final int MAX_CRYSTALS = 26;
    private static final int CRYSTALS_PER_TICK = 2;
    private static final int CUTS = 9;
    private static final float CUT_OPEN_TICKS = 4F;
    private static final double CUT_PROUD = 0.10;
    private static final int FRINGE = 3; // max hoarfrost hooks per cut

    private static final class Flake {
        Vec3 pos0;      // where it was launched
        Vec3 vel;       // blocks per tick
        Vec3 axis;      // spin axis
        float radius;
        float spin0;
        float spinRate;
        int born;
    }

    // A crystal plate held around the mouth.
    private static final class Bud {
        double angle;   // where it hangs around the aim axis
        double out;     // how far it holds off that axis
        double forward; // how far along the breath it sits
        float radius;
        float rot;
        float rotRate;
    }

    // A cut on the target's near face, in face-plane coordinates.
    private static final class Cut {
        double u;       // across the face
        double v;       // up the face
        double angle;   // direction in the face plane, radians
        float length;
        int born;
    }

    private final List<Flake> flakes = new ArrayList<>();
    private final List<Bud> buds = new ArrayList<>();
    private final List<Cut> cuts = new ArrayList<>();

    private final int inhaleEnd;
    private final int breathEnd;
    private final int scoreStart;
    private final int scoreEnd;
    private final int frostEnd;

    private final double breathAngle;
    private boolean bit;
    private int bitAt = -1; // tick of the first hit

    FrostBreathFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        inhaleEnd = Math.max(4, beat(INHALE_END_N));
        // The breath gets at least 8 ticks after the inhale, however short the duration. With a
        // 23-tick duration, beat(30) is 15, but inhaleEnd is 7, so breathEnd becomes 15.
        breathEnd = Math.max(inhaleEnd + 8, beat(BREATH_END_N));
        scoreStart = breathEnd + 1;
        // Each cut needs its own tick, so scoring spans at least CUTS ticks: with scoreStart 31
        // and 9 cuts, scoreEnd is at least 39, even when the scaled beat lands earlier.
        scoreEnd = Math.max(scoreStart + CUTS - 1, beat(SCORE_END_N));
        // The frost phase keeps at least 4 ticks, so frostOver never divides by zero. That floor
        // wins over the duration cap, so frostEnd can fall past the last tick.
        frostEnd = Math.max(scoreEnd + 4, Math.min(duration, beat(FROST_END_N)));

        breathAngle = rnd.nextDouble() * Math.PI * 2;
        for (int i = 0; i < MUZZLE_PLATES; i++) {
            Bud b = new Bud();
            b.angle = rnd.nextDouble() * Math.PI * 2;
            b.out = (0.08 + rnd.nextDouble() * 0.16) * scale;
            b.forward = (0.06 + rnd.nextDouble() * 0.22) * scale;
            b.radius = (0.07f + rnd.nextFloat() * 0.07f) * scale;
            b.rot = rnd.nextFloat() * 6.28f;
            b.rotRate = (rnd.nextBoolean() ? 1 : -1) * (0.03f + rnd.nextFloat() * 0.04f);
            buds.add(b);
        }
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the actual duration, never below 1. The float cast keeps the
        // division from truncating: at 23 ticks, beat(14) is round(7.0), which is 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // Target size used to scale the cuts, at least 0.9.
    private double span() {
        return Math.max(0.9, targetBox.getSize());
    }

    @Override
    protected void onTick() {
        if (age <= inhaleEnd) {
            inhaleAct();
        } else if (age <= breathEnd) {
            breathAct();
        }
        // This is not part of the else chain. Once age passes breathEnd, only scoring and flake
        // advancing run, and they keep running every tick to the end.
        if (age >= scoreStart) {
            scoreAct();
        }
        advanceFlakes();
    }

    // Crystals drawn in toward the mouth while it charges.
    private void inhaleAct() {
        float f = (float) age / inhaleEnd;
        gatherSelf(0.6f);
        if (age == 1) {
            sound(source, SoundEvents.PLAYER_HURT_FREEZE, 0.55f, 0.75f);
            sound(source, SoundEvents.GLASS_PLACE, 0.4f, 1.9f);
        }
        if (age % 3 == 0) {
            sound(source, SoundEvents.GLASS_PLACE, 0.22f, 1.5f + rnd.nextFloat() * 0.45f);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale((1.5 - f * 1.0) * scale);
            Vec3 at = source.add(out).add(dir.scale(0.30 * scale)).add(jitter(0.08));
            mote(at, out.normalize().scale(-0.10), 7, 0.055f * scale, WHITE_CYAN, CRYSTAL, 0f, 0.95f);
        }
    }

    // The breath: flakes launched toward the target, plus cold mist along the stream.
    private void breathAct() {
        braceSelf(0.7f);
        pressTarget(0.45f);
        if (age == inhaleEnd + 1) {
            sound(source, SoundEvents.BREEZE_SHOOT, 0.85f, 0.55f);
            sound(source, SoundEvents.PLAYER_HURT_FREEZE, 0.65f, 0.5f);
        }
        if (age % 3 == 0) {
            sound(source.add(dir.scale(surfaceDist * 0.5)), SoundEvents.GLASS_PLACE, 0.26f,
                    1.55f + rnd.nextFloat() * 0.4f);
        }
        // Flakes are paced to reach the target surface around scoreStart.
        int left = Math.max(2, scoreStart - age);
        // The 0.22 * scale is the launch offset in front of the source, so it comes off the
        // distance the flake must travel.
        double travel = Math.max(0.2, surfaceDist - 0.22 * scale);
        // The cap is on live flakes. Spent flakes are removed each tick, which frees room for more
        // to be launched.
        for (int i = 0; i < CRYSTALS_PER_TICK && flakes.size() < MAX_CRYSTALS; i++) {
            Flake fl = new Flake();
            double spread = 0.055 + rnd.nextDouble() * 0.075;
            Vec3 aim = dir.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(spread)).normalize();
            fl.pos0 = source.add(dir.scale(0.22 * scale)).add(jitter(0.06));
            // The speed is the remaining travel over the remaining ticks, with up to 20% random
            // spread. For example, 3.0 blocks over 10 ticks gives about 0.28 to 0.34 per tick.
            fl.vel = aim.scale((travel / left) * (0.92 + rnd.nextDouble() * 0.20));
            fl.axis = aroundAim(rnd.nextDouble() * Math.PI * 2);
            fl.radius = (0.10f + rnd.nextFloat() * 0.09f) * scale;
            fl.spin0 = rnd.nextFloat() * 6.28f;
            fl.spinRate = (rnd.nextBoolean() ? 1 : -1) * (0.22f + rnd.nextFloat() * 0.20f);
            fl.born = age;
            flakes.add(fl);
        }
        // Cold mist along the stream.
        if (age % 2 == 0) {
            Vec3 on = source.add(dir.scale(surfaceDist * (0.25 + rnd.nextDouble() * 0.6)));
            puff(on.add(jitter(0.22)), dir.scale(0.05).add(0, -0.015, 0),
                    20 + rnd.nextInt(10), 0.26f, 0.035f, COLD_MIST, 0.15f);
        }
    }

    // The first hit on the target, then one new cut per tick until scoreEnd.
    private void scoreAct() {
        // The burst, sounds and strike run exactly once. bitAt records the tick, and biteGlow
        // decays from there.
        if (!bit) {
            bit = true;
            bitAt = age;
            sound(impactPoint, SoundEvents.GLASS_BREAK, 1.0f, 1.35f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.95f, 1.05f);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.85f, 0.7f);
            traumaNear(0.7f, 28);
            strikeTarget(1.3f, React.FREEZE);
            for (int i = 0; i < 18; i++) {
                Vec3 back = dir.scale(-0.22 - rnd.nextDouble() * 0.20)
                        .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.10 + rnd.nextDouble() * 0.18));
                mote(impactPoint.add(jitter(0.25 * span())), back, 14 + rnd.nextInt(10),
                        0.065f * scale, rnd.nextBoolean() ? CUT_EDGE : CRYSTAL, DEEP_ICE, 0.014f, 0.95f);
            }
        }
        // The count check stops cuts at CUTS, even if scoreEnd was scaled past scoreStart + CUTS -
        // 1.
        if (age <= scoreEnd && cuts.size() < CUTS) {
            openCut();
        }
        if (age > scoreEnd && age % 4 == 0) {
            sound(impactPoint, SoundEvents.GLASS_PLACE, 0.28f, 0.95f + rnd.nextFloat() * 0.3f);
        }
    }

    // Opens a new cut at a random spot on the target's near face.
    private void openCut() {
        Cut c = new Cut();
        double s = span();
        c.u = (rnd.nextDouble() - 0.5) * 0.8 * s;
        c.v = (rnd.nextDouble() - 0.5) * 0.7 * s;
        // All cuts lean near one random breath angle, within about ±0.175 rad, so they read as
        // parallel rakes.
        c.angle = breathAngle + (rnd.nextDouble() - 0.5) * 0.35;
        c.length = (float) ((0.35 + rnd.nextDouble() * 0.30) * s);
        c.born = age;
        cuts.add(c);
        sound(impactPoint, SoundEvents.GLASS_PLACE, 0.45f, 1.7f + rnd.nextFloat() * 0.25f);
        // Adds an extra crit sound on every third cut.
        if (cuts.size() % 3 == 0) {
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.35f, 1.55f);
        }
        // Chips thrown back from the start of the cut.
        Vec3 at = cutStart(c);
        for (int i = 0; i < 4; i++) {
            mote(at, dir.scale(-0.14).add(jitter(0.10)), 12 + rnd.nextInt(8), 0.05f * scale,
                    CUT_EDGE, CRYSTAL, 0.016f, 0.96f);
        }
    }

    private void advanceFlakes() {
        // Runs after the acts in the same tick, so a flake launched this tick is only dropped if
        // it already sits at the surface.
        flakes.removeIf(fl -> spent(fl, age));
    }

    private Vec3 flakeAt(Flake fl, float t) {
        return fl.pos0.add(fl.vel.scale(Math.max(0, t - fl.born)));
    }

    // Spent once it reaches the target surface or is older than 26 ticks.
    private boolean spent(Flake fl, float t) {
        // The age cap also retires flakes that fly wide and never reach the surface plane.
        if (t - fl.born > 26) return true;
        // Measures progress along the aim direction only, so a flake counts as spent once its
        // projection reaches surfaceDist, whatever its sideways drift.
        return flakeAt(fl, t).subtract(source).dot(dir) >= surfaceDist;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawMuzzle(buffer, cam, camLeft, camUp, t);
        drawCone(buffer, cam, camLeft, camUp, t);
        drawFlakes(buffer, cam, t);
        drawCuts(buffer, cam, camLeft, camUp, t);
    }

    // Crystal plates around the mouth plus a soft glow, growing over the inhale.
    private void drawMuzzle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float grow = Math.min(1f, t / inhaleEnd);
        // The plates stay at full strength through the breath, then fade out over 6 ticks.
        float hold = t <= breathEnd ? 1f : Math.max(0f, 1f - (t - breathEnd) / 6f);
        float a = grow * hold * fade;
        if (a <= 0.03f) return;
        for (Bud b : buds) {
            Vec3 out = aroundAim(b.angle);
            Vec3 at = source.add(dir.scale(b.forward)).add(out.scale(b.out));
            // Tilted forward and outward.
            Vec3 normal = dir.add(out.scale(1.4)).normalize();
            plate(buffer, cam, at, normal, b.radius * grow, b.radius * 0.16f, b.rot + b.rotRate * t,
                    6, CRYSTAL, WHITE_CYAN, 0.55f * a);
        }
        // Glow at the mouth.
        FxGeometry.puff(buffer, cam, camLeft, camUp, source.x, source.y, source.z,
                0.20f * scale * grow, WHITE_CYAN, CRYSTAL, 0.30f * a, 9);
    }

    // The breath cone from the mouth to the target surface.
    private void drawCone(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float env = breathEnvelope(t);
        if (env <= 0.02f) return;
        Vec3 mouth = source.add(dir.scale(0.12 * scale));
        Vec3 end = source.add(dir.scale(surfaceDist));
        float mouthR = 0.07f * scale;
        // The cone's far end scales with the target's size, not with the effect scale.
        float endR = (float) (span() * 0.26);
        // Outer cone and a brighter inner core.
        FxGeometry.cylinder(buffer, cam, mouth, end, mouthR, endR, 10,
                WHITE_CYAN, DEEP_ICE, 0.26f * env * fade, 0.06f * env * fade);
        FxGeometry.cylinder(buffer, cam, mouth, end, mouthR * 0.45f, endR * 0.35f, 8,
                CUT_EDGE, CRYSTAL, 0.40f * env * fade, 0.12f * env * fade);
        // Three spiral ribbons winding inside it, each with its own phase.
        for (int r = 0; r < 3; r++) {
            Vec3[] pts = new Vec3[7];
            for (int i = 0; i < pts.length; i++) {
                double k = i / (double) (pts.length - 1);
                // The phases are about 2π/3 apart (2.094), so the three ribbons sit evenly around
                // the cone.
                double wind = t * 0.16 + r * 2.094 + k * 4.2;
                double rad = (mouthR + (endR - mouthR) * k) * 0.82;
                pts[i] = mouth.add(end.subtract(mouth).scale(k))
                        .add(aroundAim(wind).scale(rad));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.05f * scale, 0.12f * scale,
                    WHITE_CYAN, CRYSTAL, 0.55f * env * fade, 0.10f * env * fade);
        }
    }

    // The flakes in flight: four-sided plates spinning about their own axes.
    private void drawFlakes(VertexConsumer buffer, Vec3 cam, float t) {
        for (Flake fl : flakes) {
            // Rendering uses the partial tick t, so a flake can reach the surface between ticks.
            // It is hidden here before advanceFlakes removes it.
            if (spent(fl, t)) continue;
            Vec3 at = flakeAt(fl, t);
            // A flake grows to full size over 2 ticks. At or before its birth tick, it draws
            // nothing.
            float grow = Math.min(1f, (t - fl.born) / 2f);
            if (grow <= 0) continue;
            double sp = fl.spin0 + fl.spinRate * (t - fl.born);
            Vec3 perp = dir.cross(fl.axis);
            // If the spin axis lines up with dir, the cross product collapses, so a fixed
            // direction around the aim is used instead.
            perp = perp.lengthSqr() < 1e-6 ? aroundAim(1) : perp.normalize();
            Vec3 normal = fl.axis.scale(Math.cos(sp)).add(perp.scale(Math.sin(sp)));
            plate(buffer, cam, at, normal, fl.radius * grow, fl.radius * 0.13f, sp * 1.7,
                    4, CRYSTAL, CUT_EDGE, 0.80f * fade);
        }
    }

    // Impact ring, then the cuts: a growing slash with a star at its tip while opening, a small
    // plate once open, and hoarfrost hooks as they frost over.
    private void drawCuts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float bite = biteGlow(t);
        if (bite > 0.04f) {
            // Ring expanding from the impact point as the flash decays.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    (float) (span() * (0.35 + 0.9 * (1f - bite))), 0.10f * scale, WHITE_CYAN, 0.55f * bite * fade, 26);
        }
        float frostOver = frostOver(t);
        int color = FxGeometry.lerpColor(CUT_EDGE, CRYSTAL, frostOver);
        double s = span();
        for (Cut c : cuts) {
            // Each cut lengthens over CUT_OPEN_TICKS. A cut born this tick draws nothing until t
            // passes its birth.
            float open = Math.min(1f, (t - c.born) / CUT_OPEN_TICKS);
            if (open <= 0) continue;
            Vec3 a = cutStart(c);
            Vec3 b = a.add(aroundAim(c.angle).scale(c.length * open));
            float bright = (1f - frostOver * 0.55f) * fade;
            // The slash, lengthening while it opens.
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.03f * scale, color, 0.95f * bright);
            if (open < 1f) {
                // Still opening: a star at the tip.
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, b.x, b.y, b.z,
                        0.22f * scale, 0.05f * scale, 4, CUT_EDGE, WHITE_CYAN, 0.75f * fade, t * 0.4f);
            } else {
                // Fully open: a small plate at the end, facing along the breath.
                Vec3 in = b.add(dir.scale(0.10 * s * 0.5));
                plate(buffer, cam, in, dir, (float) (0.10 * s), (float) (0.012 * s), c.angle,
                        4, CRYSTAL, CUT_EDGE, 0.85f * fade);
            }
            // Hoarfrost hooks along the cut as it frosts over.
            int fringe = (int) (frostOver * FRINGE);
            for (int i = 0; i < fringe; i++) {
                // Places each hook at the middle of one of FRINGE equal sections along the cut, at
                // 1/6, 1/2 and 5/6 of its length.
                double k = (i + 0.5) / FRINGE;
                Vec3 at = a.add(b.subtract(a).scale(k));
                // Adding i turns each hook by a different amount, so they don't all point the same
                // way.
                Vec3 tip = at.add(aroundAim(c.angle + Math.PI / 2 + i).scale(0.05 * s))
                        .subtract(dir.scale(0.01 * s));
                FxGeometry.shard(buffer, cam, at, tip, 0.035f * scale, CRYSTAL, WHITE_CYAN, 0.7f * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (cuts.isEmpty()) return; // nothing opened, nothing darkened
        float frostOver = frostOver(t);
        double s = span();
        float a = 0.9f * (1f - frostOver * 0.35f) * fade;
        for (Cut c : cuts) {
            float open = Math.min(1f, (t - c.born) / CUT_OPEN_TICKS);
            if (open <= 0) continue;
            Vec3 p0 = cutStart(c);
            Vec3 p1 = p0.add(aroundAim(c.angle).scale(c.length * open));
            // The two wound lips sit on either side of the slash, offset at right angles to it
            // within the face plane.
            Vec3 apart = aroundAim(c.angle + Math.PI / 2).scale(0.04 * s);
            FxGeometry.shard(fog, cam, p0.add(apart), p1.add(apart), (float) (0.025 * s), WOUND_LIP, WOUND_DARK, a);
            FxGeometry.shard(fog, cam, p0.subtract(apart), p1.subtract(apart), (float) (0.025 * s), WOUND_LIP, WOUND_DARK, a);
        }
    }

    private float frostOver(float t) {
        // This is 0 until scoreEnd, then rises linearly to 1 at frostEnd. The span between the two
        // is always at least 4 ticks.
        return Math.max(0f, Math.min(1f, (t - scoreEnd) / (float) (frostEnd - scoreEnd)));
    }

    // Impact flash, decaying from the first hit.
    private float biteGlow(float t) {
        // Returns 0 before the first hit. bitAt is -1 until then.
        if (bitAt < 0 || t < bitAt) return 0f;
        // Decays by 12% each tick: after 10 ticks it is about 0.28, and the ring stops drawing
        // below 0.04, about 25 ticks in.
        return (float) Math.pow(0.88, t - bitAt);
    }

    // Start point of a cut on the target's near face, kept above the bottom of its box.
    private Vec3 cutStart(Cut c) {
        double s = span();
        // This is the box's half extent along dir. For a box 0.6 wide and 1.8 tall, a horizontal
        // dir gives 0.3.
        double half = (Math.abs(dir.x) * targetBox.getXsize()
                + Math.abs(dir.y) * targetBox.getYsize()
                + Math.abs(dir.z) * targetBox.getZsize()) * 0.5;
        // Puts the face just in front of the box's near side, so the cuts don't sink into the
        // target.
        Vec3 face = targetCenter.subtract(dir.scale(half + CUT_PROUD * s));
        Vec3 at = face.add(aroundAim(0).scale(c.u)).add(aroundAim(Math.PI / 2).scale(c.v));
        double floor = targetBox.minY + 0.12;
        // Only the height is clamped, so cuts low on a short target stay above the ground.
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    // Ramps in over 3 ticks after the inhale and out over 5 ticks after the breath.
    private float breathEnvelope(float t) {
        if (t <= inhaleEnd) return 0f;
        float in = Math.min(1f, (t - inhaleEnd) / 3f);
        float out = t >= breathEnd ? Math.max(0f, 1f - (t - breathEnd) / 5f) : 1f;
        return in * out;
    }

    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference vector must not be parallel to the axis. Using X when the axis is nearly
        // vertical keeps the cross product nonzero.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    // A faceted plate: top and bottom faces plus an outer edge band.
    private static void plate(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 normal, float radius,
                              float thickness, double rot, int sides, int faceColor, int edgeColor, float alpha) {
        // A plate needs at least a triangle.
        if (sides < 3) sides = 3;
        Vec3 n = normal.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : normal.normalize();
        Vec3[] f = frame(n);
        Vec3 top = center.add(n.scale(thickness));
        Vec3 bot = center.subtract(n.scale(thickness));
        Vec3[] rim = new Vec3[sides];
        Vec3[] out = new Vec3[sides]; // rim pushed outward for the edge band
        for (int i = 0; i < sides; i++) {
            double a = rot + (Math.PI * 2 / sides) * i;
            Vec3 d = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            rim[i] = center.add(d.scale(radius));
            out[i] = center.add(d.scale(radius * 1.16));
        }
        for (int i = 0; i < sides; i++) {
            Vec3 p0 = rim[i];
            Vec3 p1 = rim[(i + 1) % sides];
            FxGeometry.quadFace(buffer, cam, top.x, top.y, top.z, p0.x, p0.y, p0.z,
                    p1.x, p1.y, p1.z, top.x, top.y, top.z, faceColor, alpha);
            // The bottom face reverses the rim order so it faces the opposite way from the top
            // face.
            FxGeometry.quadFace(buffer, cam, bot.x, bot.y, bot.z, p1.x, p1.y, p1.z,
                    p0.x, p0.y, p0.z, bot.x, bot.y, bot.z, faceColor, alpha * 0.75f);
            Vec3 q0 = out[i];
            Vec3 q1 = out[(i + 1) % sides];
            FxGeometry.quadFace(buffer, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z,
                    q1.x, q1.y, q1.z, q0.x, q0.y, q0.z, edgeColor, alpha * 0.9f);
        }
    }
}
