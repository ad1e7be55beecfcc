package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FxAbilities {

    /**
     * Phantom Danse. Six phantoms circle the caster on their own bobbing beats,
     * linked at the waist by sagging, shivering strands. A bell flash marks the
     * start and the end of the cast. Cyan and lavender against pale white.
     */
    private static void pkPhantDanse(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        final double twoPi = Math.PI * 2;
        // Fade-in ramp. It reaches full at p = 0.20, so p = 0.10 passes 0.5 to ease.
        float rise = ease(Math.min(1.0f, p / 0.20f));                            // fade in
        // Stays at 1 until p = 0.82, then falls linearly to 0 at p = 1.0 (p = 0.91 gives 0.5). A p
        // above 1 would turn it negative, so it assumes p stays within 0..1.
        float reset = 1.0f - Math.max(0.0f, (p - 0.82f) / 0.18f);                // fade out near the end
        int swarm = 6;
        Vec3[] orb = new Vec3[swarm];
        // Neighbouring phantoms are 60 degrees apart. The slow spin and the lean move all six
        // together, so the spacing never changes.
        for (int i = 0; i < swarm; i++) {
            // Shared slow rotation plus a sinusoidal lean.
            double ang = twoPi / swarm * i + phase * 0.045 + 0.12 * Math.sin(phase * 0.42);
            // Each phantom's radius breathes in its own phase.
            double r = (3.1 + 0.30 * Math.sin(phase * 0.14 + i * Math.PI)) * sc * (0.60 + 0.40 * rise);
            double px = ctr.x + Math.cos(ang) * r;
            double pz = ctr.z + Math.sin(ang) * r;
            // Each phantom bobs on its own beat.
            double bob = Math.max(0.0, Math.sin(phase * 0.42 + i * 1.05));
            double py = ctr.y + 0.10 + bob * bob * 0.22 * sc;
            // With an even swarm the colours alternate all the way round, including the wrap from
            // the last phantom back to the first.
            int dark = (i % 2 == 0) ? 0x9ff4ff : 0xa77bff;                       // cyan / lavender
            int light = 0xeef2ff;
            FxGeometry.tendril(buf, cam, L, U, px, py, pz, 1.7f * sc, 0.12f * sc,
                    phase * 0.3f + i, 0.34f * sc, dark, light, 0.62f * rise * reset * fade, 8);
            FxGeometry.spark(buf, cam, L, U, px, py + 1.85 * sc, pz, 0.20f * sc, light, 0x9ff4ff,
                    0.90f * rise * reset * fade);
            orb[i] = new Vec3(px, py + 1.0 * sc, pz);   // waist point the strands hang from
        }

        // Sagging strands between neighbouring phantoms, with an occasional sharp shiver.
        int n = 8;
        for (int i = 0; i < swarm; i++) {
            // The modulo joins the last phantom to the first, closing the ring of strands.
            Vec3 a = orb[i], b = orb[(i + 1) % swarm];
            // Raising the clamped sine to the 8th power keeps the shiver near its 0.04 * sc floor
            // and spikes it toward 0.24 * sc only near the sine's peak.
            double shiver = (0.04 + 0.20 * Math.pow(Math.max(0.0, Math.sin(phase * 0.37 + i * 1.3)), 8.0)) * sc;
            // Eight segments need n + 1 = 9 points.
            Vec3[] chain = new Vec3[n + 1];
            float[] cw = new float[n + 1], cc = new float[n + 1];
            float[] ca = new float[n + 1], ck = new float[n + 1];
            int[] cd = new int[n + 1], cb = new int[n + 1];
            for (int k = 0; k <= n; k++) {
                float v = (float) k / n;
                double droop = Math.sin(v * Math.PI) * 0.28 * sc;
                // Endpoints get no jitter. The droop sine is also 0 there, so each strand stays
                // pinned to both waist points.
                double jit = (k == 0 || k == n) ? 0 : Math.sin(phase * 2.3 + k * 1.7 + i) * shiver;
                chain[k] = new Vec3(a.x + (b.x - a.x) * v,
                        a.y + (b.y - a.y) * v - droop + jit,
                        a.z + (b.z - a.z) * v);
                cw[k] = 0.11f * sc;
                cc[k] = 0.04f * sc;
                cd[k] = 0xa77bff;
                cb[k] = 0xeef2ff;
                ca[k] = 0.60f * rise * reset * fade;
                ck[k] = 0.70f * rise * reset * fade;
            }
            // The wide, dimmer pass is drawn first and the narrow bright core over it. Swapping
            // the two would bury the core.
            FxGeometry.softStrand(buf, cam, L, U, chain, cw, cd, ca);
            FxGeometry.softStrand(buf, cam, L, U, chain, cc, cb, ck);
        }

        // Bell flash at the start and the end of the cast: a bright top point, a beam
        // down to the ground and puffs spreading out and sinking as it fades.
        float bell = Math.max(1.0f - p / 0.14f, (p - 0.86f) / 0.14f);
        if (bell > 0.0f) {
            double top = ctr.y + 3.4 * sc;
            FxGeometry.spark(buf, cam, L, U, ctr.x, top, ctr.z, 0.9f * bell * sc, 0xeef2ff, 0x9ff4ff, 0.95f * bell * fade);
            FxGeometry.segment(buf, cam, L, U, new Vec3(ctr.x, top, ctr.z), new Vec3(ctr.x, ctr.y + 0.1, ctr.z), 0.22f * sc,
                    0xeef2ff, 0.7f * bell * fade);
            for (int i = 0; i < 8; i++) {
                // A step of 0.785 is close to a quarter of PI, so the 8 puffs nearly close a full
                // circle.
                double a = i * 0.785 + 0.3;
                // The puffs spread from 0.6 to 2.2 times sc and sink 1.2 * sc as the bell dims.
                double d = (0.6 + (1.0f - bell) * 1.6) * sc;
                FxGeometry.puff(buf, cam, L, U, ctr.x + Math.cos(a) * d, top - (1.0f - bell) * 1.2 * sc,
                        ctr.z + Math.sin(a) * d, 0.34f * sc, 0x2a1f45, 0xa77bff, 0.5f * bell * fade, 8);
            }
        }
    }

    /**
     * Anomaly Chain. Chain-lightning to three points around the caster - jagged forks
     * arc out from a focal node, with a spark at each end. Pink and purple bolts.
     */
    private static void pkAnomChain(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.FORWARD, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_chain");
        float g = ease(p);
        Vec3 start = new Vec3(ctr.x, ctr.y + 1.0 * sc, ctr.z);
        for (int b = 0; b < 3; b++) {
            // The three branches sit 120 degrees apart and turn slowly with phase.
            double a = phase * 0.2 + b * (Math.PI * 2.0 / 3.0);
            // Branch lengths are 2.0, 3.2 and 4.4 times sc at full extent. Each grows from 40 % as
            // the cast eases in.
            double d = (2.0 + b * 1.2) * sc * (0.4 + g * 0.6);
            Vec3 endPt = new Vec3(ctr.x + Math.cos(a) * d, ctr.y + (1.0 + Math.sin(phase * 0.3 + b) * 0.4) * sc,
                    ctr.z + Math.sin(a) * d);
            Vec3 prev = start;
            for (int step = 1; step <= 3; step++) {
                double t = step / 3.0;
                // Intermediate joints are pushed off the straight line by phase-driven offsets,
                // which gives the bolt its jagged shape.
                Vec3 point = start.lerp(endPt, t).add(
                        Math.sin(phase * 0.5 + b * 3 + step * 7) * 0.4 * sc, Math.cos(phase * 0.5 + b * 2 + step * 5) * 0.4 * sc,
                        Math.sin(b + step) * 0.3 * sc);
                // The last joint snaps back onto endPt, so the bolt ends exactly where its spark
                // is drawn.
                if (step == 3) point = endPt;
                // Both passes share the same joints. The wide tinted pass goes first and the thin
                // core over it.
                FxGeometry.segment(buf, cam, L, U, prev, point, 0.10f * sc, 0xe0a0ff, (0.85f - g * 0.4f) * fade);
                FxGeometry.segment(buf, cam, L, U, prev, point, 0.05f * sc, st.core(), (0.9f - g * 0.4f) * fade);
                prev = point;
            }
            FxGeometry.spark(buf, cam, L, U, endPt.x, endPt.y, endPt.z, 0.16f * sc, 0xb24bf3, st.glow(), (0.8f - g * 0.4f) * fade);
        }
    }

    /**
     * Anomaly Vortex. A towering tornado - stacked rings opening upward
     * and orbiting debris spiraling inward as it rises.
     */
    private static void pkAnomVortex(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.STORM, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_vortex");
        float g = ease(p);
        int rings = 4;
        for (int i = 0; i < rings; i++) {
            // Ring radii run 3.0, 2.45, 1.9 and 1.35 times sc at heights 3.0, 2.3, 1.6 and 0.9
            // times sc. The widest ring sits highest, so the funnel opens upward.
            float frac = i / (float) rings;
            double rr = (3.0 - frac * 2.2) * sc;
            double rh = ctr.y + 0.2 + (3.0 - i * 0.7) * sc;
            FxGeometry.ring(buf, cam, ctr.x, rh, ctr.z, (float) rr, 0.10f * sc, i % 2 == 0 ? 0xb24bf3 : st.accent(), (0.7f - g * 0.3f) * fade, 40);
        }
        for (int k = 0; k < 16; k++) {
            // Steps of a quarter of PI repeat every 8 motes. The 16 motes share angles in pairs,
            // split by a rise offset of 0.48.
            double a = phase * 0.22 + k * (Math.PI / 4.0);
            // Wraps rise back into 0..1, so each mote restarts at the outer edge. Java's % keeps
            // the sign of a negative phase, which would make rise negative.
            float rise = (float) ((phase * 0.03f + k * 0.06f) % 1.0);
            // The radius shrinks to 0 as rise reaches 1, drawing debris inward as it climbs.
            double rr = 3.2 * (1.0f - rise) * sc;
            double ry = ctr.y + 0.2 + rise * 2.6 * sc;
            FxGeometry.spark(buf, cam, L, U, ctr.x + Math.cos(a) * rr, ry, ctr.z + Math.sin(a) * rr, 0.10f * sc,
                    k % 2 == 0 ? 0xe0a0ff : st.core(), st.glow(), (0.75f - rise * 0.4f) * fade);
        }
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.05, ctr.z, (0.4f + g * 2.0f) * sc, 0.14f * sc, 0xb24bf3, (0.6f - g * 0.4f) * fade, 44);
    }

    /**
     * Anomaly Cone. A forward cone of spikes fanning out ahead,
     * with a growing spark at the cone's origin.
     */
    private static void pkAnomCone(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.FORWARD, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_cone");
        float g = ease(p);
        // Forward unit vector on the ground plane, with yaw taken in radians.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double cy = ctr.y + 1.0 * sc;
        Vec3 base = new Vec3(ctr.x, cy, ctr.z);
        for (int s = -3; s <= 3; s++) {
            double spread = s * 0.26;
            // Each step off the centre line shortens a spike by 6 %, so the outermost spikes are
            // 18 % shorter.
            double rr = (2.5 + g * 2.5) * sc * (1.0 - Math.abs(s) * 0.06);
            // Rotates the forward vector by spread radians around the vertical. Seven spikes fan
            // across plus or minus 0.78 rad.
            double ca = fx * Math.cos(spread) - fz * Math.sin(spread);
            double cb = fx * Math.sin(spread) + fz * Math.cos(spread);
            Vec3 tip = new Vec3(base.x + ca * rr, cy + Math.sin(phase * 0.3 + s) * 0.2, base.z + cb * rr);
            FxGeometry.spike(buf, cam, L, U, base, tip, 0.10f * sc, st.core(), 0xb24bf3, (0.8f - g * 0.45f) * fade);
        }
        FxGeometry.spark(buf, cam, L, U, base.x, base.y, base.z, (0.3f + g * 0.5f) * sc, 0xe0a0ff, st.accent(), (0.8f - g * 0.4f) * fade);
    }

    /**
     * Anomaly Tether. A long tether reaching straight forward from the caster,
     * with motes running along it.
     */
    private static void pkAnomTether(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.FORWARD, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_tether");
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double cy = ctr.y + 1.0 * sc;
        double reach = 5.0 * sc;
        Vec3 origin = new Vec3(ctr.x, cy, ctr.z);
        Vec3 tip = new Vec3(ctr.x + fx * reach, cy, ctr.z + fz * reach);
        FxGeometry.segment(buf, cam, L, U, origin, tip, 0.09f * sc, 0xb24bf3, 0.7f * fade);
        FxGeometry.segment(buf, cam, L, U, origin, tip, 0.04f * sc, st.core(), 0.85f * fade);
        // Motes traveling along the tether from its far end back toward the caster.
        for (int k = 0; k < 4; k++) {
            // tt runs from 0 at the tip to 1 at the caster, then wraps. The quarter offsets keep
            // the four motes evenly spaced.
            float tt = (float) ((phase * 0.05f + k * 0.25f) % 1.0);
            Vec3 pt = tip.lerp(origin, tt);
            FxGeometry.spark(buf, cam, L, U, pt.x, pt.y, pt.z, 0.13f * sc, st.glow(), 0xe0a0ff, 0.8f * fade);
        }
    }

    /**
     * Anomaly Dash. A surging lunge - a streak from behind the caster to a head
     * racing forward, with sparks along it.
     */
    private static void pkAnomDash(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.TRAIL, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_dash");
        float g = ease(p);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double cy = ctr.y + 1.0 * sc;
        // The head starts at the caster and reaches 3 * sc ahead. The tail stays fixed 1.5 * sc
        // behind.
        Vec3 leadPos = new Vec3(ctr.x + fx * (g * 3.0) * sc, cy, ctr.z + fz * (g * 3.0) * sc);
        Vec3 tail = new Vec3(ctr.x - fx * 1.5 * sc, cy, ctr.z - fz * 1.5 * sc);
        FxGeometry.segment(buf, cam, L, U, tail, leadPos, 0.22f * sc, 0xb24bf3, (0.7f - g * 0.4f) * fade);
        FxGeometry.segment(buf, cam, L, U, tail, leadPos, 0.10f * sc, st.glow(), (0.85f - g * 0.4f) * fade);
        for (int k = 0; k < 5; k++) {
            // t reaches only 0.8, so no spark sits right on the head.
            double t = k / 5.0;
            Vec3 d = tail.lerp(leadPos, t);
            FxGeometry.spark(buf, cam, L, U, d.x, d.y + Math.sin(phase + k) * 0.2, d.z, 0.10f * sc,
                    k % 2 == 0 ? 0xe0a0ff : st.accent(), st.glow(), (0.7f - g * 0.4f) * fade);
        }
    }

    /**
     * Anomaly Launch. A rising vertical beam, sparks corkscrewing up the column,
     * and a launch wave rolling out at the ground.
     */
    private static void pkAnomLaunch(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.BURST, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_launch");
        float g = ease(p);
        double riseTop = ctr.y + (1.0 + g * 4.0) * sc;
        // Vertical launch beam.
        Vec3 bot = new Vec3(ctr.x, ctr.y + 0.1, ctr.z);
        Vec3 top = new Vec3(ctr.x, riseTop, ctr.z);
        FxGeometry.segment(buf, cam, L, U, bot, top, 0.18f * sc, 0xb24bf3, (0.7f - g * 0.3f) * fade);
        FxGeometry.segment(buf, cam, L, U, bot, top, 0.08f * sc, st.glow(), (0.8f - g * 0.3f) * fade);
        // Corkscrewing sparks rising the launch column.
        for (int k = 0; k < 12; k++) {
            // Steps of a third of PI repeat every 6 sparks, so each angle holds two sparks at
            // different heights.
            double a = phase * 0.2 + k * (Math.PI / 3.0);
            // Wraps into 0..1. A spark reaching the top restarts at the base on a narrower radius
            // of 0.8 * sc.
            float rise = (float) ((phase * 0.04f + k * 0.08f) % 1.0);
            double rr = (0.8 - rise * 0.5) * sc;
            FxGeometry.spark(buf, cam, L, U, ctr.x + Math.cos(a) * rr, ctr.y + 0.2 + rise * 4.0 * sc,
                    ctr.z + Math.sin(a) * rr, 0.10f * sc, k % 2 == 0 ? 0xe0a0ff : st.accent(), st.glow(), (0.75f - rise * 0.4f) * fade);
        }
        // Launch wave rolling out below.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.05, ctr.z, (0.4f + g * 2.4f) * sc, 0.16f * sc, 0xb24bf3, (0.65f - g * 0.45f) * fade, 44);
    }

    /**
     * Anomaly Drain. Motes spiraling inward and down to a pulsing core,
     * over a shrinking ground ring.
     */
    private static void pkAnomDrain(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.AURA, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_drain");
        float g = ease(p);
        double cy = ctr.y + 1.0 * sc;
        // Motes converging inward from every side.
        for (int k = 0; k < 14; k++) {
            // The negative phase term turns this swirl the opposite way from the other spirals.
            // Its 7 angles are each shared by two motes.
            double a = -phase * 0.2 + k * (Math.PI * 2.0 / 7);
            float t = (float) ((phase * 0.035f + k * 0.07f) % 1.0);
            double rr = 3.0 * (1.0f - t) * sc;
            // Motes start 0.6 + 1.2 * sc above the ground at the rim and descend to 0.6 at the
            // centre.
            FxGeometry.spark(buf, cam, L, U, ctr.x + Math.cos(a) * rr, ctr.y + 0.6 + (1.0 - t) * 1.2 * sc,
                    ctr.z + Math.sin(a) * rr, 0.11f * sc, k % 3 == 0 ? 0xb24bf3 : st.glow(), 0xe0a0ff, (0.8f - t * 0.4f) * fade);
        }
        // Pulsing core.
        float pulse = 0.5f + 0.5f * (float) Math.sin(phase * 0.4);
        FxGeometry.spark(buf, cam, L, U, ctr.x, cy, ctr.z, (0.3f + pulse * 0.4f) * sc, 0xe0a0ff, st.glow(), 0.75f * fade);
        // The ring shrinks from 2.6 to 0.8 times sc over the cast.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.04, ctr.z, (2.6f - g * 1.8f) * sc, 0.10f * sc, 0xb24bf3, 0.5f * fade, 40);
    }

    /**
     * Anomaly Teamward. Two expanding protective rings at the ground and
     * slanted strokes leaning in over the target.
     */
    private static void pkAnomTeamward(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.AURA, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_teamward");
        float g = ease(p);
        // Expanding protective rings at ground level.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.05, ctr.z, (0.6f + g * 5.0f) * sc, 0.20f * sc, st.accent(), (0.7f - g * 0.5f) * fade, 56);
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.05, ctr.z, (0.4f + g * 4.4f) * sc, 0.10f * sc, 0xb24bf3, (0.6f - g * 0.45f) * fade, 56);
        // Strokes from the ground circle leaning inward and up over the target.
        int pillars = 10;
        for (int i = 0; i < pillars; i++) {
            double a = i * (Math.PI * 2.0 / pillars);
            double rr = 2.2 * sc;
            Vec3 base = new Vec3(ctr.x + Math.cos(a) * rr, ctr.y + 0.1, ctr.z + Math.sin(a) * rr);
            // Tips sit at half the base radius, 1.6 * sc up, so the strokes lean inward over the
            // target.
            Vec3 tip = new Vec3(ctr.x + Math.cos(a) * rr * 0.5, ctr.y + 1.6 * sc, ctr.z + Math.sin(a) * rr * 0.5);
            FxGeometry.segment(buf, cam, L, U, base, tip, 0.06f * sc, 0xe0a0ff, 0.4f * fade);
        }
    }

    /**
     * Anomaly Suspend. Rings rising and fading over a suspension field,
     * ringed by hovering motes.
     */
    private static void pkAnomSuspend(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.AURA, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_suspend");
        // Four rings rising and fading over the suspension field.
        for (int s = 0; s < 4; s++) {
            // The rings are staggered a quarter cycle apart. Alpha reaches 0 at the top, so the
            // wrap back to the bottom does not pop.
            float frac = (float) ((phase * 0.03f + s * 0.25f) % 1.0);
            double ry = ctr.y + 0.2 + frac * 3.0 * sc;
            FxGeometry.ring(buf, cam, ctr.x, ry, ctr.z, 2.2f * sc, 0.10f * sc, s % 2 == 0 ? 0xb24bf3 : st.core(), 0.7f * (1.0f - frac) * fade, 40);
        }
        // Suspended field motes.
        for (int k = 0; k < 10; k++) {
            // With 5 angle steps, the 10 motes pair up on each angle. Their separate bob phases
            // keep each pair apart vertically.
            double a = phase * 0.1 + k * (Math.PI * 2.0 / 5);
            double rr = 2.0 * sc;
            FxGeometry.spark(buf, cam, L, U, ctr.x + Math.cos(a) * rr, ctr.y + 1.2 * sc + Math.sin(phase * 0.2 + k) * 0.6 * sc,
                    ctr.z + Math.sin(a) * rr, 0.11f * sc, 0xe0a0ff, st.glow(), 0.7f * fade);
        }
    }

    /**
     * Anomaly Wish. A star point descending from overhead with short rays
     * around it, and a ring at chest height.
     */
    private static void pkAnomWish(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        FxSignatures.render(st, FxSignatures.Mode.TRAIL, buf, cam, L, U, ctr, yaw, sc, p, fade, phase, "anom_wish");
        float g = ease(p);
        // Star point overhead, sinking and shrinking as the cast proceeds.
        double starY = ctr.y + (4.0 - g * 3.0) * sc;
        FxGeometry.spark(buf, cam, L, U, ctr.x, starY, ctr.z, (0.4f + (1.0f - g) * 0.4f) * sc, 0xe0a0ff, st.accent(), 0.85f * fade);
        // Short horizontal rays radiating from the star.
        for (int k = 0; k < 6; k++) {
            double a = phase * 0.1 + k * (Math.PI / 3.0);
            Vec3 inner = new Vec3(ctr.x, starY, ctr.z);
            Vec3 outer = inner.add(Math.cos(a) * 0.7 * sc, 0.0, Math.sin(a) * 0.7 * sc);
            FxGeometry.segment(buf, cam, L, U, inner, outer, 0.06f * sc, 0xb24bf3, 0.7f * fade);
        }
        // Ring around the caster at chest height.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 1.0 * sc, ctr.z, (0.6f + g * 0.3f) * sc, 0.08f * sc, 0xe0a0ff, 0.6f * fade, 36);
    }

    /**
     * Flame Field - Jab. A forward thrust of flame - a beam of heat from the
     * caster to a flame tongue at the tip, with sparks kicking off it.
     */
    private static void fireJab(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        // Forward axis from the yaw.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double up = ctr.y + 1.1 * sc;
        // Flame tongue at the tip, reaching further as the cast eases in.
        double reach = (1.0 + g * 1.3) * sc;
        Vec3 tip = new Vec3(ctr.x + fx * reach, up, ctr.z + fz * reach);
        // The tongue's base sits a fixed 0.30 below the beam height, unscaled by sc.
        FxGeometry.flameTongue(buf, cam, L, U, tip.x, up - 0.30, tip.z, 0.9f * sc, 0.35f * sc, st.glow(), st.accent(), 0.85f * fade, phase * 0.6f);
        // The beam of heat itself, caster to tip.
        FxGeometry.segment(buf, cam, L, U, new Vec3(ctr.x, up, ctr.z), tip, 0.14f * sc, st.core(), 0.7f * fade);
        // Sparks kicking off the leading edge.
        for (int i = 0; i < 5; i++) {
            double a = phase * 0.5 + i * 1.3;
            // The sideways radius of 0.2 against 0.3 makes the spark orbit an ellipse rather than
            // a circle.
            FxGeometry.spark(buf, cam, L, U, tip.x + Math.cos(a) * 0.3 * sc, up + Math.sin(a) * 0.3 * sc,
                    tip.z + Math.sin(a) * 0.2 * sc, 0.1f * sc, st.accent(), st.glow(), (0.6f - g * 0.3f) * fade);
        }
    }

    /**
     * Flame Field - Erupt. Flame tongues tearing up from the ground around the
     * caster, growing as the cast proceeds, over a spreading scorch ring.
     */
    private static void fireErupt(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        float g = ease(p);
        int tongues = 5;
        for (int i = 0; i < tongues; i++) {
            double a = (Math.PI * 2.0 / tongues) * i + phase * 0.1;
            // Tongues sit close at 0.3 * sc. Only their height grows, from 1.4 to 2.4 times sc.
            double r = 0.3 * sc;
            FxGeometry.flameTongue(buf, cam, L, U, ctr.x + Math.cos(a) * r, ctr.y + 0.1,
                    ctr.z + Math.sin(a) * r, (1.4f + g * 1.0f) * sc, 0.4f * sc, st.glow(), st.accent(), 0.85f * fade, phase * 0.7f + i);
        }
        // Scorch ring spreading at the roots.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 0.05, ctr.z, (0.4f + g * 3.0f) * sc, 0.3f * sc, st.core(), (0.7f - g * 0.5f) * fade, 40);
    }

    /**
     * Flame Field - Shroud of Flame. Tongues of flame circling the caster at
     * two heights, with a breathing ring around the body.
     */
    private static void heatShroud(FxStyle st, VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 ctr, float yaw, float sc, float p, float fade, float phase) {
        int tongues = 8;
        for (int i = 0; i < tongues; i++) {
            double a = (Math.PI * 2.0 / tongues) * i + phase * 0.15;
            double r = 0.8 * sc;
            // Odd tongues are lifted 0.5 * sc, giving two alternating tiers.
            double y = ctr.y + 0.3 * sc + ((i % 2 != 0) ? 0.5 * sc : 0.0);
            FxGeometry.flameTongue(buf, cam, L, U, ctr.x + Math.cos(a) * r, y, ctr.z + Math.sin(a) * r,
                    0.8f * sc, 0.28f * sc, st.glow(), st.accent(), 0.7f * fade, phase * 0.6f + i);
        }
        // Breathing corona.
        FxGeometry.ring(buf, cam, ctr.x, ctr.y + 1.0 * sc, ctr.z, (0.8f + 0.1f * (float) Math.sin(phase * 0.3)) * sc, 0.14f * sc, st.core(), 0.5f * fade, 32);
    }

}
