package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Focus Energy self effect. A shell of warm filaments gathers around the user
 * and contracts while the filaments are swallowed one by one; at the snap tick
 * the shell cracks outward with a flash, then a tilted bladed hoop fades in at
 * the waist and two seam rings are drawn around the body. A dark under-body
 * column sits behind the hoop.
 *
 * Beats are authored on a 44-tick arc and scaled to the actual duration.
 */
final class FocusEnergyFx extends AbstractSelfFx {

    private static final int WARM = -5696;
    private static final int WARM_DEEP = -3696044;
    private static final int HOT_WHITE = -526;
    private static final int AMBER = -24004;
    private static final int DARK_BODY = -15199216;
    private static final int AUTHORED = 44;

    private static final int FILAMENTS = 20;
    private static final double OUTER = 2.05;      // blossom bodyRx multiple
    private static final double BAND = 1.12;       // contracted shell bodyRx multiple
    private static final float LAT_WIDE = 1.3F;    // shell latitude span while wide
    private static final float LAT_BAND = 0.13F;   // shell latitude span once contracted
    private static final int SHELL_HOOPS = 5;
    private static final int SHELL_SIDES = 16;
    private static final float SHELL_TUBE = 0.03F; // per-line tube, x scale
    private static final int BLADE_SIDES = 12;
    private static final double BLADE_BAND = 1.14; // hoop bodyRx multiple
    private static final float BLADE_TILT = 0.21F; // hoop tilt off the horizon
    private static final float BLADE_WIDE = 0.09F; // blade half-breadth
    private static final float BLADE_THIN = 0.02F; // rim tube
    private static final int SEAM_STEPS = 26;

    private final int breadthEnd; // end of the opening gather
    private final int snapTick; // where the crack lands
    private final int seamTick; // where the seam rings start drawing
    private final float snapSpan; // hoop fade-in duration after the snap
    private final float seamSpan;

    /** Scales a beat authored on the 44-tick arc to the actual duration. */
    private int beat(int authored) {
        // Rounds the scaled beat and floors it at 1 so no beat collapses to tick 0. With duration
        // 22, beat(30) = round(22 * 30 / 44) = 15.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep on the clamped input: zero slope at both ends, 0.5 at k = 0.5.
        return e * e * (3 - 2 * e);
    }

    private Vec3 face = new Vec3(0, 0, 1); // horizontal forward, XZ only
    private float snapFlash; // 1 on crack frame, decays
    private int swallowed; // filaments absorbed so far (for note cadence)

    private final int[] swallowTick = new int[FILAMENTS];
    private final double[] filamentLon = new double[FILAMENTS];
    private final double[] filamentLat = new double[FILAMENTS];

    FocusEnergyFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Keeps at least four gather ticks even on very short effects.
        breadthEnd = Math.max(4, beat(16));
        // Spans are kept as floats so eases stay smooth between ticks; both are floored at three
        // ticks.
        snapSpan = Math.max(3F, 5F * duration / AUTHORED);
        seamSpan = Math.max(3F, 4F * duration / AUTHORED);
        // Snap lands at least six ticks after the gather ends, yet never later than duration - 10.
        // With duration 44 this is max(22, 30) = 30; with duration 20 it is min(max(13, 14), 10) =
        // 10, which falls inside the gather, so the contraction window is empty.
        snapTick = Math.min(Math.max(breadthEnd + 6, beat(30)), duration - 10);
        // Seam start sits at least a full hoop fade-in after the snap, but is clamped to duration
        // - 3 so at least three ticks of drawing remain; on short durations this clamp wins and
        // the seam can start before the hoop is fully in.
        seamTick = Math.min(Math.max(snapTick + (int) Math.ceil(snapSpan), beat(38)), duration - 3);
        // Floored at 1 so the stagger below still yields distinct ticks when the snap does not
        // come after the gather.
        int span = Math.max(1, snapTick - breadthEnd);
        for (int i = 0; i < FILAMENTS; i++) {
            // staggered swallow ticks across the contraction read as a stream
            swallowTick[i] = breadthEnd + 1 + (int) ((i + 0.5) * span / FILAMENTS);
            filamentLon[i] = i * (Math.PI * 2 / FILAMENTS) + rnd.nextDouble() * 0.2;
            filamentLat[i] = -1.05 + rnd.nextDouble() * 2.1;
        }
    }

    private void updateFace() {
        Entity e = targetEntity();
        if (e == null) return;
        double yaw = Math.toRadians(e.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Guards against a degenerate vector; face stays unchanged when no target entity exists.
        if (f.lengthSqr() > 1.0E-6) face = f.normalize();
    }

    private Vec3 side() {
        return new Vec3(-face.z, 0, face.x);
    }

    /** Half-width of the body hug shell. */
    private float bodyRx() {
        return (float) Math.max(0.32, Math.max(body().getXsize(), body().getZsize()) * 0.52);
    }

    /** Vertical semi-axis of the body hug shell: half the body height. */
    private float bodyRy() {
        return (float) (height() * 0.5);
    }

    private Vec3 waist() {
        return new Vec3(center().x, feet().y + bodyRy(), center().z);
    }

    /** 0..1 eased progress of the contraction between the gather and the snap. */
    private float drawn(float t) {
        // Denominator floored at 1 so an empty contraction window steps straight from 0 to 1
        // instead of dividing by zero.
        return ease((t - breadthEnd) / Math.max(1F, snapTick - breadthEnd));
    }

    private float shellRadius(float t) {
        double k = OUTER + (BAND - OUTER) * drawn(t);
        return (float) (bodyRx() * k);
    }

    private float shellLat(float t) {
        return LAT_WIDE + (LAT_BAND - LAT_WIDE) * drawn(t);
    }

    /** Shell heat: rises with the contraction, plus a boost from the snap flash. */
    private float shellHeat(float t) {
        return 0.26F + (0.88F - 0.26F) * drawn(t) + 0.3F * snapFlash;
    }

    /** 0..1 progress of the hoop fading in after the snap. */
    private float hoopIn(float t) {
        return ease((t - snapTick) / snapSpan);
    }

    /** 0..1 progress of the seam rings being drawn. */
    private float seamIn(float t) {
        return ease((t - seamTick) / seamSpan);
    }

    /** A point on the body-hug shell at the given lat/lon. */
    private Vec3 onShell(float radius, double lat, double lon) {
        // Height grows in proportion to radius over bodyRx, so the wide shell is tall and the
        // contracted band hugs the waist; the floor on bodyRx avoids dividing by zero.
        double k = radius / Math.max(0.001F, bodyRx());
        double w = Math.cos(lat) * radius;
        // The 0.92 keeps a body-sized shell just inside the full half-height.
        return waist().add(Math.cos(lon) * w, Math.sin(lat) * bodyRy() * 0.92 * k, Math.sin(lon) * w);
    }

    /**
     * The lowest latitude where a shell point of the given radius still sits
     * above the ground, so the bottom of the shell is clipped flat instead of
     * sinking under the feet.
     */
    private double floorLat(float radius) {
        // Vertical semi-axis of the shell at this radius, matching the y term in onShell; the
        // scale factor is floored at 0.05 so asin never sees a near-zero divisor.
        double semi = bodyRy() * 0.92 * Math.max(0.05, radius / Math.max(0.001F, bodyRx()));
        double room = Math.max(0, bodyRy() - FLOOR_CLEAR);
        // room / semi is capped at 1, so a shell too flat to reach the floor clips at -pi/2,
        // meaning no clipping at all.
        return -Math.asin(Math.min(1, room / Math.max(0.001, semi)));
    }

    private static final double FLOOR_CLEAR = 0.06;

    @Override
    protected void onTick() {
        updateFace();
        // Decays the crack flash every tick; after about 18 ticks it drops below the 0.04 render
        // cutoff.
        snapFlash *= 0.84F;

        if (age == 1) {
            channelSelf(duration - 8F);
            sound(center(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.45F, 1.55F);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.3F, 0.7F);
        }

        // --- Gather: motes drift in from the wide shell -------------------
        if (age <= breadthEnd) {
            gatherSelf(0.6F);
            for (int i = 0; i < 2; i++) {
                int f = rnd.nextInt(FILAMENTS);
                float ro = shellRadius(age) * 1.25F;
                Vec3 at = onShell(ro, Math.max(filamentLat[f], floorLat(ro)), filamentLon[f]);
                mote(at, waist().subtract(at).normalize().scale(0.035 + rnd.nextDouble() * 0.02),
                    12 + rnd.nextInt(6), 0.04F * scale, WARM, WARM_DEEP, 0F, 0.96F);
            }
            if (age % 5 == 0) sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.16F, 1.1F);
        }

        // --- Contraction: each swallow tick pulls a filament in -----------
        if (age > breadthEnd && age < snapTick) {
            gatherSelf(0.9F);
            float k = drawn(age);
            if (age % 3 == 0) sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.18F, Math.min(2F, 1.2F + k * 0.75F));
            for (int i = 0; i < FILAMENTS; i++) {
                if (swallowTick[i] != age) continue;
                swallowed++;
                // Only every third swallow plays a note, so many filaments sharing a tick do not
                // stack sounds.
                if (swallowed % 3 == 0) {
                    sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.13F, Math.min(2F, 1.35F + k * 0.6F));
                }
                float ro = shellRadius(age) * 1.1F;
                Vec3 at = onShell(ro, Math.max(filamentLat[i], floorLat(ro)), filamentLon[i]);
                mote(at, waist().subtract(at).normalize().scale(0.1 + rnd.nextDouble() * 0.05),
                    8 + rnd.nextInt(4), 0.045F * scale, HOT_WHITE, WARM, 0F, 0.94F);
            }
        }

        // --- Snap: the shell cracks outward --------------------------------
        if (age == snapTick) {
            snapFlash = 1F;
            braceSelf(1F);
            sound(center(), SoundEvents.GRINDSTONE_USE, 0.5F, 1.55F);
            sound(center(), SoundEvents.GLASS_HIT, 0.32F, 1.85F);
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.36F, 2F);
            traumaNear(0.1F, 16.0);
            // 16 motes burst outward from random points on the shell's equator
            for (int i = 0; i < 16; i++) {
                double lon = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = onShell(shellRadius(age), 0, lon);
                Vec3 out = at.subtract(waist());
                // Falls back to the facing direction when a point sits on the waist and has no
                // outward direction.
                out = out.lengthSqr() < 1.0E-6 ? face : out.normalize();
                mote(at, out.scale(0.09 + rnd.nextDouble() * 0.06),
                    10 + rnd.nextInt(6), 0.045F * scale, HOT_WHITE, WARM, 0.002F, 0.93F);
            }
        }
        // Starts the tick after the snap so the full-strength brace on the snap tick is not
        // overwritten.
        if (age > snapTick) braceSelf(0.35F);

        // --- Seam: motes rise from the crown as the rings start -----------
        if (age == seamTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.3F, 2F);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.22F, 1.9F);
            Vec3 crown = new Vec3(center().x, feet().y + bodyRy() * 2F, center().z);
            for (int i = 0; i < 8; i++) {
                mote(crown.add(jitter(0.1 * scale)), new Vec3(0, 0.035, 0).add(jitter(0.008)),
                    14 + rnd.nextInt(6), 0.038F * scale, HOT_WHITE, WARM, -0.002F, 0.96F);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawShell(buffer, cam, t);
        drawFilaments(buffer, cam, t);
        drawHoop(buffer, cam, t);
        drawSeam(buffer, cam, camLeft, camUp, t);
        // expanding snap flash ring at the waist
        if (snapFlash > 0.04F) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, waist(),
                bodyRx() * (LAT_WIDE + (1F - snapFlash) * 2.6F),
                0.09F * scale, HOT_WHITE,
                0.6F * snapFlash * fade, 28);
        }
    }

    /**
     * The body hug shell: latitude hoops on the ellipsoid, each with a fainter,
     * wider copy outside it. Fades out as the hoop fades in.
     */
    private void drawShell(VertexConsumer buffer, Vec3 cam, float t) {
        float out = 1F - hoopIn(t);
        if (out <= 0.02F) return;
        float heat = shellHeat(t);
        float r = shellRadius(t);
        float lat = shellLat(t);
        // Bottom hoop is the mirrored latitude, raised to the floor latitude when it would sink
        // below the feet.
        double low = Math.max(-lat, floorLat(r)); // clipped at the floor
        float alpha = heat * out * fade;
        // Checked after combining heat, the hoop fade-out and the global fade, since any of them
        // can zero the shell.
        if (alpha <= 0.02F) return;
        int color = FxGeometry.lerpColor(WARM_DEEP, WARM, Math.min(1F, heat));
        int rim = FxGeometry.lerpColor(WARM, HOT_WHITE, Math.min(1F, heat));
        float tube = SHELL_TUBE * scale;
        for (int k = 0; k <= SHELL_HOOPS; k++) {
            double la = low + (lat - low) * k / (double) SHELL_HOOPS;
            int c = FxGeometry.lerpColor(color, rim, k / (float) SHELL_HOOPS);
            Vec3 prev = onShell(r, la, 0);
            Vec3 prevWide = onShell(r * 1.14F, la, 0);
            for (int i = 1; i <= SHELL_SIDES; i++) {
                double lon = i * (Math.PI * 2 / SHELL_SIDES);
                Vec3 next = onShell(r, la, lon);
                Vec3 nextWide = onShell(r * 1.14F, la, lon);
                // bright current + a soft outer sheen so the shell reads as body-hugging
                FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, 4, c, c, alpha * 0.65F, alpha * 0.65F);
                FxGeometry.cylinder(buffer, cam, prevWide, nextWide, tube * 0.8F, tube * 0.8F, 3,
                    color, color, alpha * 0.22F, alpha * 0.22F);
                prev = next;
                prevWide = nextWide;
            }
        }
    }

    /**
     * The filaments outside the shell, pointing inward: one dart each, hidden
     * once its swallow tick has passed.
     */
    private void drawFilaments(VertexConsumer buffer, Vec3 cam, float t) {
        float r = shellRadius(t);
        float heat = shellHeat(t);
        float alpha = Math.min(0.85F, heat) * fade;
        if (alpha <= 0.02F) return;
        // Floor is taken at the outer base radius so both the base and the tip of a dart stay
        // above ground.
        double low = floorLat(r * 1.55F);
        for (int i = 0; i < FILAMENTS; i++) {
            // Uses the interpolated time so a dart vanishes on the same tick its swallow mote
            // spawns.
            if (t >= swallowTick[i]) continue;
            double lat = Math.max(filamentLat[i], low);
            Vec3 tip = onShell(r * 1.02F, lat, filamentLon[i]);
            Vec3 base = onShell(r * 1.55F, lat, filamentLon[i]);
            float wobble = 1F + 0.1F * (float) Math.sin(t * 0.18 + i);
            FxGeometry.shard(buffer, cam, base, tip, 0.055F * scale * wobble,
                WARM_DEEP, HOT_WHITE, alpha * 0.85F);
        }
    }

    /**
     * The bladed hoop around the waist after the snap: blade shards on a ring
     * tilted forward off the horizon, with a thin rim just outside it.
     */
    private void drawHoop(VertexConsumer buffer, Vec3 cam, float t) {
        float in = hoopIn(t);
        if (in <= 0.02F) return;
        float r = (float) (bodyRx() * BLADE_BAND);
        float wide = BLADE_WIDE * scale * in;
        float thin = BLADE_THIN * scale * in;
        float alpha = (0.75F + 0.25F * snapFlash) * in * fade;
        Vec3 w = waist();
        // the ring plane tilts up off the horizon along the facing direction
        Vec3 e1 = side();
        // Tilted second axis: the forward side of the ring rises by sin(0.21), about 0.21 of the
        // radius.
        Vec3 e2 = face.scale(Math.cos(BLADE_TILT)).add(0, Math.sin(BLADE_TILT), 0);
        Vec3 prev = onBlade(w, e1, e2, r, 0);
        for (int i = 1; i <= BLADE_SIDES; i++) {
            double a = i * (Math.PI * 2 / BLADE_SIDES);
            Vec3 next = onBlade(w, e1, e2, r, a);
            Vec3 mid = prev.add(next).scale(0.5);
            FxGeometry.shard(buffer, cam, mid, prev, wide, HOT_WHITE, AMBER, alpha);
            FxGeometry.shard(buffer, cam, mid, next, wide, HOT_WHITE, AMBER, alpha);
            // thin rim just outside the blades
            Vec3 prevRim = onBlade(w, e1, e2, r + wide * 1.4F, a - Math.PI * 2 / BLADE_SIDES);
            Vec3 nextRim = onBlade(w, e1, e2, r + wide * 1.4F, a);
            FxGeometry.cylinder(buffer, cam, prevRim, nextRim, thin, thin, 4,
                AMBER, HOT_WHITE, alpha, alpha);
            prev = next;
        }
    }

    private Vec3 onBlade(Vec3 center, Vec3 e1, Vec3 e2, double radius, double angle) {
        return center.add(e1.scale(Math.cos(angle) * radius)).add(e2.scale(Math.sin(angle) * radius));
    }

    /**
     * The seam: two vertical rings around the body, one in the facing plane and
     * one across it, drawn progressively as the seam comes in.
     */
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float in = seamIn(t);
        if (in <= 0.02F) return;
        float alpha = 0.8F * in * fade;
        seamCircle(buffer, cam, camLeft, camUp, face, in, alpha);
        seamCircle(buffer, cam, camLeft, camUp, side(), in, alpha * 0.85F);
    }

    /**
     * One stroked vertical ring in the plane of {@code axis} and up, starting at
     * the bottom; {@code in} sets how much of it is drawn.
     */
    private void seamCircle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 axis, float in,
            float alpha) {
        Vec3 w = waist();
        double rx = bodyRx() * 1.08;
        double ry = bodyRy() * 0.98;
        Vec3 prev = null;
        // At least two segments are drawn as soon as the seam is visible; at in = 1 it runs 26
        // steps and closes the ring.
        int shown = Math.max(2, (int) Math.ceil(SEAM_STEPS * in));
        for (int i = 0; i <= shown; i++) {
            // Starts at -pi/2, the bottom of the ring, and sweeps upward on both sides.
            double a = -Math.PI / 2 + Math.PI * 2 * i / SEAM_STEPS;
            Vec3 p = w.add(axis.scale(Math.cos(a) * rx)).add(0, Math.sin(a) * ry, 0);
            if (prev != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, 0.055F * scale, HOT_WHITE, alpha);
            }
            prev = p;
        }
    }

    /** A dark under-body column capped with a dome, faded in with the hoop. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float in = hoopIn(t);
        if (in <= 0.02F) return;
        float alpha = 0.32F * in * fade;
        Vec3 f = feet().add(0, 0.02, 0);
        // The column stops at 0.96 of the body height, just under the crown where the seam motes
        // spawn.
        Vec3 crown = new Vec3(f.x, feet().y + bodyRy() * 1.92, f.z);
        float r = bodyRx() * 0.92F;
        FxGeometry.cylinder(fog, cam, f, crown, r, r * 0.8F, 16, DARK_BODY, DARK_BODY, alpha, alpha * 0.7F);
        FxGeometry.sphereBand(fog, cam, crown, UP, r * 0.8F, 0, (float) (Math.PI / 2), 2, 16,
            DARK_BODY, DARK_BODY, alpha * 0.7F, alpha * 0.4F);
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);
}
