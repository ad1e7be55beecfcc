package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteBodyStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A sustained steel guard, pulsing while held: hex plates form across the chest and back, a
 * brighter sheen sweeps the body on each pulse, small plates orbit and catch the light, and the
 * body is asked for a steel surge plus a faint shell over the pulses.
 */
final class IronSheen extends Showpiece {

    private static final int HEXES = 7;
    private static final int PLATES = 8;
    private static final int STREAKS = 4;
    private static final float PULSE = 10f;

    private final FxStyle style = FxStyle.of("steel");
    private final long seed;

    IronSheen(EmoteCueContext ctx) {
        super(ctx, 50);
        this.seed = Kit.seed(ctx, 22510);
    }

    /** Sweep phase for the pulse following {@code t}: -1 while the guard is still building. */
    private static float phase(float t) {
        // Pulses start at t = 2 and repeat every 10 ticks. For example, t = 14 gives phase (12 %
        // 10) = 2.
        return t < 2f ? -1f : (t - 2f) % PULSE;
    }

    private static float pulse(float t) {
        float ph = phase(t);
        // The pulse is 1 at each pulse start and decays with a 2.5-tick constant: about 0.37 at
        // phase 2.5 and about 0.02 just before the next pulse.
        return ph < 0f ? 0f : (float) Math.exp(-ph / 2.5);
    }

    @Override
    void update(EmoteCueContext ctx) {
        // update is per tick, so it passes partial tick 0 rather than a frame's pt.
        float env = envelope(0f, 4f, 6f) * windDown(0f);
        if (env <= 0f) return;
        float surge = pulse(life);
        ctx.body().request(EmoteBodyStyle.SURGE, style.core(), (0.45f + 0.35f * surge) * env);
        // The shell is requested only while the pulse exceeds 0.05, about the first 7.5 ticks of
        // each 10-tick cycle.
        if (surge > 0.05f) ctx.body().request(EmoteBodyStyle.SHELL, style.accent(), 0.18f * surge * env);
    }

    @Override
    void draw(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Body body = new Body(ctx, pt);
        if (!Kit.onScreen(body.center(), 1.8)) return;
        float t = time(pt);
        float env = envelope(pt, 4f, 6f) * fade;
        if (env <= 0.01f) return;
        float surge = pulse(t);
        int steel = style.core();
        int rim = style.glow();

        Vec3 midBack = Kit.lerp(body.chest, body.back, 0.5);
        float form = Kit.backOut(t / 5f); // the guard forms on the take

        // 1. The guard: two clusters of hex plates, chest first then back. Overlap does the interlocking.
        for (int face = 0; face < 2; face++) {
            Vec3 out = face == 0 ? body.torsoFwd : body.torsoFwd.scale(-1);
            Vec3[] basis = Kit.basis(out, Kit.UP);
            float fade2 = (face == 0 ? 0.6f + 0.4f * surge : 0.45f + 0.4f * surge) * env;
            for (int i = 0; i < HEXES; i++) {
                double u = 0, v = 0;
                if (i > 0) {
                    // i = 0 is the centre plate. The other HEXES - 1 = 6 sit 60° apart on a 0.25
                    // ring, offset 30°.
                    double a = 2 * Math.PI * (i - 1) / (HEXES - 1) + Math.PI / 6;
                    u = Math.cos(a) * 0.25;
                    v = Math.sin(a) * 0.25;
                }
                Vec3 dir = out.scale(0.55).add(basis[0].scale(u)).add(basis[1].scale(v));
                dir = Kit.unit(dir, out);
                // Plates sit 0.55 out from the torso midpoint along their own tilted direction, so
                // the outer ones curve around the body.
                Vec3 p = midBack.add(dir.scale(0.55));
                FxGeometry.disc(c, cam, p, dir, 0.135f * form, 6, rim, 0xFFFFFFFF, 0.10f * fade2, 0.55f * fade2);
                FxGeometry.disc(c, cam, p, dir, 0.10f * form, 6, steel, steel, 0.05f * fade2, 0.30f * fade2);
            }
        }

        // 2. The sheen sweep: a brighter band travels upward across the body while the pulse rides.
        float ph = phase(t);
        // The band sweeps during the first 6 ticks of each 10-tick pulse and is absent for the
        // rest.
        if (ph >= 0f && ph < 6f) {
            float s = ph / 6f;
            Vec3 toCam = Kit.flat(cam.subtract(body.chest), body.fwd);
            // This is toCam rotated 90° in the horizontal plane, so the band runs across the view.
            Vec3 across = Kit.flat(new Vec3(-toCam.z, 0, toCam.x), body.right);
            Vec3 plane = across.scale(0.8).add(0, 0.6, 0).normalize();
            Vec3 band = body.waist.add(toCam.scale(0.22)).add(0, -0.7 + 1.5 * s, 0);
            float sa = Kit.bump(s, 0.2f, 0.4f) * env;
            FxGeometry.segment(c, cam, left, up, band.subtract(plane.scale(0.30)), band.add(plane.scale(0.30)),
                    0.14f, steel, 0.25f * sa);
            FxGeometry.segment(c, cam, left, up, band.subtract(plane.scale(0.28)), band.add(plane.scale(0.28)),
                    0.04f, 0xFFFFFFFF, 0.8f * sa);
        }

        // 3. Orbiting plates: small discs circling the guard and catching the light.
        for (int i = 0; i < PLATES; i++) {
            // Even and odd plates orbit in opposite directions.
            double a = 2 * Math.PI * i / PLATES + t * 0.08 * (i % 2 == 0 ? 1 : -1);
            Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = new Vec3(body.waist.x, body.ground.y + 0.25 + 1.40 * Kit.hash(seed, i), body.waist.z)
                    .add(radial.scale(0.55));
            Vec3 normal = Kit.rotate(radial, Kit.UP, t * 0.2 + i).add(0, Math.sin(t * 0.15 + i) * 0.60, 0).normalize();
            FxGeometry.disc(c, cam, p, normal, 0.08f, 6, steel, rim, 0.55f * env, 0.30f * env);
            Vec3 toCamDir = Kit.unit(cam.subtract(p), normal);
            // The twinkle ramps from 0 to 1 as |cos| between the plate normal and the camera
            // direction goes from 0.9 to 1.
            if (Math.abs(normal.dot(toCamDir)) > 0.9) {
                // Catch-light twinkle when the plate nearly faces the camera.
                float g = (float) ((Math.abs(normal.dot(toCamDir)) - 0.9) / 0.1);
                Kit.twinkle(c, cam, left, up, p, 0.13f * g, 0xFFFFFFFF, steel, 0.9f * g * env, 0);
            }
        }

        // 4. Short specular flecks pop at rotating limb spots on a fixed cadence.
        int epoch = (int) t / 3;
        float into = t % 3f;
        if (into < 2f) {
            Vec3[] nbuf = new Vec3[1];
            for (int i = 0; i < STREAKS; i++) {
                // A stride of 8 per epoch exceeds the largest key offset used (i + 2 ≤ 5), so hash
                // keys never repeat across epochs.
                long spot = epoch * 8L + i;
                Vec3 p = body.surface(Body.limbFor(Kit.hash(seed, spot)), 0.2 + 0.6 * Kit.hash(seed, spot + 1),
                        Kit.hash(seed, spot + 2) * 2 * Math.PI, 0.06, nbuf);
                Vec3 dir = Kit.unit(nbuf[0].cross(Kit.UP), body.right).scale(0.17);
                FxGeometry.segment(c, cam, left, up, p.subtract(dir), p.add(dir),
                        0.012f, 0xFFFFFFFF, 0.85f * env);
            }
        }
    }
}
