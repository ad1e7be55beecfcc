/*
 * Plays a timed self-buff effect around the user, driven by two clocks: onTick reacts to the
 * integer `age` with sounds, particles, bracing and camera shake, while renderCore and renderDark
 * draw from the fractional tick `t`. A breath build-up runs to tick 14, three pulses fire at ticks
 * 14, 21 and 28, six plates land from tick 34, and all plates sink after the settle tick. onTick
 * writes the state the renderers read: `face` follows the user's yaw each tick, `cracks` gains
 * entries on pulse ticks, and `groundGlow` jumps on pulses and decays each tick.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bulk Up self effect: a breathing build-up drawn in from four columns, three ground-cracking pulses,
 * then six plates that fly in, seat against the body and sink away at the settle tick.
 */
final class BulkUpFx extends AbstractSelfFx {
    private static final int DEEP_RED = 0xFFC81E28, BLOOD = 0xFF8E1016, ORANGE_RIM = 0xFFFF8A3C,
            FLASH_WHITE = 0xFFFFF2E4, EMBER = 0xFFFF5A2A, CRACK_DARK = 0xFF231110, GRIT = 0xFF3A2A22;
    private static final int BREATH_END = 14, COLUMNS = 4;
    /**
     * The first pulse shares its tick with BREATH_END, so the last breath tick is also the first
     * pulse.
     */
    private static final int[] PULSE_TICK = {14, 21, 28};
    private static final float PULSE_SPAN = 7f;
    /**
     * Three pulses of six cracks each make exactly MAX_CRACKS; the cap stops the list from growing
     * if a pulse tick is reached again.
     */
    private static final int CRACKS_PER_PULSE = 6, MAX_CRACKS = 18, CRACK_STEPS = 4;
    /**
     * Plate i starts at tick 30 + 2i and lands PLATE_TRAVEL ticks later, so landings fall on ticks
     * 34, 36 … 44; the last one lands on SETTLE_TICK itself.
     */
    private static final int PLATES = 6, PLATE_START = 30, PLATE_STEP = 2;
    private static final float PLATE_TRAVEL = 4f;
    private static final float PLATE_FLASH = 2f;
    private static final float PLATE_SINK = 4f;
    private static final int SETTLE_TICK = 44;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private record Crack(double angle, double len, long seed, int born) {
    }

    private final List<Crack> cracks = new ArrayList<>();
    private Vec3 face = new Vec3(0, 0, 1);
    private float breath, groundGlow;
    /** Settle tick, pulled in to stay two ticks before the end of short effects. */
    private final int settleTick = Math.min(SETTLE_TICK, duration - 2);

    BulkUpFx(Entity user, Vec3 feet, float s, int dur) {
        super(user, feet, s, dur);
    }

    /**
     * Plate seat radius, at least 0.5: a body 0.6 wide gives 0.372, so 0.5 is used; a body 1.4
     * wide gives 0.868.
     */
    private double reach() {
        return Math.max(0.5, Math.max(body().getXsize(), body().getZsize()) * 0.62);
    }

    /**
     * Turns the target's yaw into a horizontal forward vector; with no target the previous `face`
     * is kept, so columns and plates stay oriented.
     */
    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0E-6) {
            face = f.normalize();
        }
    }

    /**
     * Rotates only in the XZ plane and drops y, which is enough because `face` is always
     * horizontal.
     */
    private Vec3 rotY(Vec3 v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, 0, v.x * s + v.z * c);
    }

    /**
     * Column feet sit a quarter turn apart at 0.85 times the size, with column 0 straight ahead
     * along `face`.
     */
    private Vec3 columnFoot(int i) {
        return feet().add(rotY(face, i * (Math.PI / 2)).scale(size() * 0.85));
    }

    /**
     * Rises as a quarter sine over the first 62% of the span, then falls linearly to zero; k =
     * 0.31 gives about 0.71 and k = 0.81 gives 0.5.
     */
    private float pulseShape(float k) {
        if (k <= 0f || k >= 1f) {
            return 0f;
        }
        return k < 0.62f ? (float) Math.sin(k / 0.62f * Math.PI / 2f) : 1f - (k - 0.62f) / 0.38f;
    }

    /**
     * Each pulse lives for PULSE_SPAN ticks after its tick, so pulse 0 is visible only for t in
     * (14, 21); because the pulses are 7 ticks apart, the shells never overlap.
     */
    private float pulseAt(int i, float t) {
        return pulseShape((t - PULSE_TICK[i]) / PULSE_SPAN);
    }

    /** Lower latitude at which a sphere of this radius around the center meets the ground. */
    private float autoLat(float radius) {
        // With the center 0.9 above the feet and radius 1.8, this gives asin(-0.5), about -0.52
        // rad. A radius smaller than that height clamps to -π/2, which draws the whole lower half.
        double s = -(center().y - feet().y) / Math.max(0.05, radius);
        return (float) Math.asin(Math.max(-1.0, Math.min(1.0, s)));
    }

    @Override
    protected void onTick() {
        updateFace();
        if (age == 1) {
            sound(feet(), SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.55f);
            sound(feet(), SoundEvents.RAVAGER_ROAR, 0.35f, 0.5f);
            groundGlow = 0.4f;
        }
        // `breath` climbs 1/14 per tick to 1 at tick 14, raising the drum pitch every fourth tick
        // from 0.5 toward 0.85.
        if (age <= BREATH_END) {
            braceSelf(0.85f);
            breath = age / (float) BREATH_END;
            for (int i = 0; i < COLUMNS; i++) {
                Vec3 foot = columnFoot(i);
                // Each column foot sheds one mote per tick, aimed at the body center so the
                // particles appear drawn inward.
                mote(foot.add(jitter(0.18 * scale)).add(0, 0.05, 0),
                        center().subtract(foot).normalize().scale(0.10 + rnd.nextDouble() * 0.06), 10,
                        0.055f * scale, rnd.nextBoolean() ? EMBER : DEEP_RED, ORANGE_RIM, -0.004f, 0.96f);
            }
            if (age % 3 == 0) {
                Vec3 foot = columnFoot(rnd.nextInt(COLUMNS));
                puff(foot.add(jitter(0.25)).add(0, 0.08, 0), new Vec3(0, 0.02, 0), 20, 0.26f, 0.02f, GRIT, 0.2f);
            }
            if (age % 4 == 0) {
                sound(feet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.5f + breath * 0.35f);
            }
        }
        for (int i = 0; i < PULSE_TICK.length; i++) {
            if (age == PULSE_TICK[i]) {
                braceSelf(1.0f);
                groundGlow = 1.0f;
                // Weight is 0.55, 0.77 and 0.99 for the three pulses; it is used only to darken
                // the dust ring.
                float weight = 0.55f + i * 0.22f;
                sound(center(), SoundEvents.RAVAGER_ROAR, 0.75f + i * 0.08f, 0.55f + i * 0.07f);
                sound(feet(), SoundEvents.ANVIL_LAND, 0.45f + i * 0.12f, 0.45f);
                sound(feet(), SoundEvents.STONE_BREAK, 0.7f, 0.55f + i * 0.08f);
                // Only the final pulse crushes and plays the heavier smash; the earlier two stomp.
                if (i == PULSE_TICK.length - 1) {
                    crushSelf();
                    sound(feet(), SoundEvents.MACE_SMASH_GROUND, 0.9f, 0.7f);
                    sound(center(), SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 0.6f);
                } else {
                    stompSelf(0f);
                }
                traumaNear(0.10f + i * 0.09f, 22);
                // Crack length grows with the pulse index. Storing `age` as the birth tick lets
                // renderDark open each crack over the following 4 ticks.
                for (int k = 0; k < CRACKS_PER_PULSE && cracks.size() < MAX_CRACKS; k++) {
                    cracks.add(new Crack(rnd.nextDouble() * Math.PI * 2, size() * (0.9 + rnd.nextDouble() * 0.8 + i * 0.35),
                            rnd.nextLong(), age));
                }
                // Sparks thrown outward along the ground.
                for (int k = 0; k < 14; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(feet().add(out.scale(size() * 0.5)).add(0, 0.12, 0),
                            out.scale(0.14 + rnd.nextDouble() * (0.16 + i * 0.06))
                                    .add(0, 0.07 + rnd.nextDouble() * 0.10, 0),
                            14 + rnd.nextInt(10), 0.07f * scale, rnd.nextBoolean() ? ORANGE_RIM : DEEP_RED,
                            EMBER, 0.02f, 0.94f);
                }
                // Dust ring, heavier with each pulse.
                for (int k = 0; k < 8; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    puff(feet().add(Math.cos(a) * size() * 0.55, 0.10, Math.sin(a) * size() * 0.55),
                            new Vec3(Math.cos(a) * 0.05, 0.03, Math.sin(a) * 0.05), 24 + rnd.nextInt(10), 0.34f,
                            0.045f, GRIT, 0.28f * weight);
                }
            }
        }
        // Keeps the body braced in the gap between the end of the breath phase and the first plate
        // launch.
        if (age > BREATH_END && age < PLATE_START) {
            braceSelf(0.7f);
        }
        for (int i = 0; i < PLATES; i++) {
            // This matches the tick where plateIn reaches 1 and plateFlash starts, so the landing
            // sound and sparks line up with the drawn plate.
            int land = PLATE_START + i * PLATE_STEP + (int) PLATE_TRAVEL;
            if (age == land) {
                Vec3 at = plateSeat(i);
                sound(at, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.55f, 0.75f + i * 0.06f);
                sound(at, SoundEvents.NETHERITE_BLOCK_PLACE, 0.55f, 0.8f + i * 0.05f);
                traumaNear(0.05f, 16);
                for (int k = 0; k < 6; k++) {
                    mote(at.add(jitter(0.22 * scale)), jitter(0.06).add(0, 0.02, 0), 10 + rnd.nextInt(6),
                            0.055f * scale, FLASH_WHITE, ORANGE_RIM, 0.004f, 0.94f);
                }
            }
        }
        if (age == settleTick) {
            sound(center(), SoundEvents.RAVAGER_ROAR, 0.6f, 0.75f);
            sound(center(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.7f, 0.65f);
            traumaNear(0.12f, 20);
            for (int k = 0; k < 16; k++) {
                mote(onBody(), jitter(0.03).add(0, 0.05 + rnd.nextDouble() * 0.05, 0), 18 + rnd.nextInt(8),
                        0.055f * scale, EMBER, DEEP_RED, -0.002f, 0.97f);
            }
        }
        // Decay also runs on a pulse tick, so the glow ends that tick at 0.93. From 1 it drops
        // below the 0.03 draw threshold after about 48 ticks, unless the next pulse resets it 7
        // ticks later.
        groundGlow *= 0.93f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 f = feet();
        Vec3 c = center();
        // Columns grow with `fill` up to BREATH_END, then fade out over two more ticks through
        // `out`.
        if (t <= BREATH_END + 2f) {
            float fill = Math.min(1f, t / BREATH_END);
            float out = Math.min(1f, Math.max(0f, 1f - (t - BREATH_END) / 2f));
            // Four tapered columns leaning toward the center, each with a bead climbing along it.
            for (int i = 0; i < COLUMNS; i++) {
                Vec3 foot = columnFoot(i);
                // Each column ends 22% of the way from the body center toward its foot, so it
                // leans inward.
                Vec3 top = c.add(foot.subtract(c).scale(0.22));
                FxGeometry.cylinder(buffer, cam, foot.add(0, 0.04, 0), top,
                        (float) (size() * 0.24) * fill, (float) (size() * 0.08) * fill, 8,
                        BLOOD, ORANGE_RIM, 0.30f * fill * out * fade, 0.42f * fill * out * fade);
                // The bead loops every 6.25 ticks, and each column is a quarter cycle ahead of the
                // previous one.
                double climb = (t * 0.16 + i * 0.25) % 1.0;
                Vec3 bead = foot.add(top.subtract(foot).scale(climb)).add(0, 0.04, 0);
                FxGeometry.sphereBand(buffer, cam, bead, UP, (float) (size() * 0.09) * out,
                        -(float) Math.PI / 2f, (float) Math.PI / 2f, 2, 8, EMBER, FLASH_WHITE,
                        0.45f * fill * out * fade, 0.65f * fill * out * fade);
            }
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.04, f.z, (float) (size() * 0.85), 0.2f * scale, DEEP_RED,
                    0.32f * fill * out * fade, 28);
        }
        // Pulse shells: two nested sphere bands cut off at the ground plus a camera-facing ring.
        for (int i = 0; i < PULSE_TICK.length; i++) {
            float p = pulseAt(i, t);
            if (p <= 0.02f) {
                continue;
            }
            // Shell radius grows from 0.55 to 1.5 times the size as the pulse peaks; each later
            // pulse is 8% larger.
            float r = (float) (size() * (0.55 + 0.95 * p)) * (1f + i * 0.08f);
            float a = p * fade;
            FxGeometry.sphereBand(buffer, cam, c, UP, r, autoLat(r), 1.45f, 4, 16, BLOOD, DEEP_RED,
                    0.20f * a, 0.34f * a);
            FxGeometry.sphereBand(buffer, cam, c, UP, r * 0.82f, autoLat(r * 0.82f), 1.45f, 3, 14, DEEP_RED,
                    ORANGE_RIM, 0.16f * a, 0.30f * a);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * 1.05f, 0.14f * scale, ORANGE_RIM,
                    0.45f * a, 28);
        }
        if (groundGlow > 0.03f) {
            // Ground glow disc with a ring that widens as the glow fades.
            FxGeometry.disc(buffer, cam, new Vec3(f.x, f.y + 0.03, f.z), UP,
                    (float) (size() * 1.15), 20, EMBER, BLOOD, 0.28f * groundGlow * fade, 0f);
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z,
                    (float) (size() * (0.7 + (1f - groundGlow) * 1.6)), 0.26f * scale, ORANGE_RIM,
                    0.45f * groundGlow * fade, 30);
        }

        // Plates fly in from outside, flash on landing and sink into the body after the settle tick.
        for (int i = 0; i < PLATES; i++) {
            // Plates are skipped before their launch tick and again once fully sunk.
            float in = plateIn(i, t);
            if (in <= 0f) {
                continue;
            }
            float flash = plateFlash(i, t);
            float sink = plateSink(t);
            if (sink >= 1f) {
                continue;
            }
            // Six directions 60° apart, offset by 0.26 rad so no plate sits directly in front of
            // the face.
            Vec3 out = rotY(face, i * (Math.PI / 3) + 0.26);
            // Radius is 3.4 reach at launch, 2.2 reach at in = 0.5, and reach when seated. Sinking
            // then draws it in to 0.45 reach.
            double seatR = reach() * (1.0 - 0.55 * sink) + reach() * 2.4 * (1f - in);
            // Even plates sit at 34% of the body height and odd ones at 62%, which forms two
            // staggered rows.
            double y = f.y + height() * (i % 2 == 0 ? 0.34 : 0.62);
            Vec3 at = new Vec3(f.x, y, f.z).add(out.scale(seatR));
            // The plate arrives spun by 2.4 rad and straightens to 0 as it seats.
            float spin = (1f - in) * 2.4f;
            float alpha = (0.55f + 0.45f * flash) * (1f - sink) * fade;
            int faceColor = FxGeometry.lerpColor(BLOOD, FLASH_WHITE, flash * 0.75f);
            int rimColor = FxGeometry.lerpColor(ORANGE_RIM, FLASH_WHITE, flash);
            plate(buffer, cam, camLeft, camUp, at, out, spin, (float) (reach() * 0.5),
                    (float) (height() * 0.17), faceColor, rimColor, alpha);
        }
    }

    private void plate(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at,
                       Vec3 out, float spin, float halfW, float halfH, int faceColor, int rimColor, float alpha) {
        // The horizontal tangent of the outward face; the fallback only matters for a zero-length
        // `out`.
        Vec3 tangent = out.cross(UP);
        tangent = tangent.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : tangent.normalize();
        // Rotate the plate's axes by the spin angle within the plane facing outward.
        double cs = Math.cos(spin), sn = Math.sin(spin);
        // `u` and `v` span the plate's face, rotated by `spin` in the plane made by the tangent
        // and up, then scaled to the half extents.
        Vec3 u = tangent.scale(cs).add(UP.scale(sn)).normalize().scale(halfW);
        Vec3 v = tangent.scale(-sn).add(UP.scale(cs)).normalize().scale(halfH);
        Vec3 p0 = at.subtract(u).subtract(v), p1 = at.add(u).subtract(v);
        Vec3 p2 = at.add(u).add(v), p3 = at.subtract(u).add(v);
        // Face shaded from blood red at the lower edge to the face color at the upper edge, then rimmed.
        FxGeometry.quadShaded(buffer, cam, p0.x, p0.y, p0.z, BLOOD, alpha * 0.55f,
                p1.x, p1.y, p1.z, BLOOD, alpha * 0.55f, p2.x, p2.y, p2.z, faceColor, alpha * 0.85f,
                p3.x, p3.y, p3.z, faceColor, alpha * 0.85f);
        // Each of the four edges is drawn as a camera-facing segment in the rim color.
        float rivet = 0.075f * scale;
        for (Vec3[] pair : new Vec3[][]{{p0, p1}, {p1, p2}, {p2, p3}, {p3, p0}}) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, pair[0], pair[1], rivet, rimColor, alpha);
        }
        // Center ridge, pushed slightly outward from the face.
        FxGeometry.segment(buffer, cam, camLeft, camUp,
                at.subtract(v).add(out.scale(0.04)), at.add(v).add(out.scale(0.04)), 0.05f * scale,
                FxGeometry.lerpColor(rimColor, FLASH_WHITE, 0.4f), alpha * 0.7f);
    }

    /**
     * Uses the same formula as renderCore with in = 1 and sink = 0, so the landing sparks appear
     * where the plate rests.
     */
    private Vec3 plateSeat(int i) {
        Vec3 out = rotY(face, i * (Math.PI / 3) + 0.26);
        double y = feet().y + height() * (i % 2 == 0 ? 0.34 : 0.62);
        return new Vec3(feet().x, y, feet().z).add(out.scale(reach()));
    }

    /**
     * Smoothstep over PLATE_TRAVEL ticks: k = 0.25 gives about 0.16 and k = 0.5 gives 0.5.
     */
    private float plateIn(int i, float t) {
        float k = (t - (PLATE_START + i * PLATE_STEP)) / PLATE_TRAVEL;
        if (k <= 0f) {
            return 0f;
        }
        float e = Math.min(1f, k);
        return e * e * (3f - 2f * e);
    }

    /**
     * A half sine over two ticks after landing, peaking at 1 one tick in.
     */
    private float plateFlash(int i, float t) {
        float land = PLATE_START + i * PLATE_STEP + PLATE_TRAVEL;
        float k = (t - land) / PLATE_FLASH;
        return k < 0f || k > 1f ? 0f : (float) Math.sin(k * Math.PI);
    }

    /**
     * Not per plate: every plate sinks together over 4 ticks after the settle tick.
     */
    private float plateSink(float t) {
        return Math.min(1f, Math.max(0f, (t - settleTick) / PLATE_SINK));
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (cracks.isEmpty()) {
            return;
        }
        Vec3 f = feet();
        double y = f.y + 0.020;
        for (Crack c : cracks) {
            // A crack grows from its start to full length over 4 ticks after its birth tick.
            float open = Math.min(1f, (t - c.born()) / 4f);
            if (open <= 0f) {
                continue;
            }
            // Seeded so each crack keeps the same zigzag every frame.
            Random r = new Random(c.seed());
            // `perp` is the run direction turned 90°; it sets both the crack's width and the
            // sideways zigzag.
            Vec3 perp = new Vec3(-Math.sin(c.angle()), 0, Math.cos(c.angle()));
            Vec3 run = new Vec3(Math.cos(c.angle()), 0, Math.sin(c.angle()));
            // Cracks start 0.35 times the size out from the feet, leaving the spot directly under
            // the body clear.
            Vec3 prev = new Vec3(f.x, y, f.z).add(run.scale(size() * 0.35));
            float prevW = 0.16f * scale;
            for (int i = 1; i <= CRACK_STEPS; i++) {
                float k = i / (float) CRACK_STEPS;
                Vec3 next = new Vec3(f.x, y, f.z)
                        .add(run.scale(size() * 0.35 + c.len() * k * open))
                        .add(perp.scale((r.nextDouble() - 0.5) * 0.5 * scale));
                // Width tapers linearly to zero at the tip, and each quad joins the previous
                // joint's width to this one's.
                float w = 0.16f * scale * (1f - k);
                FxGeometry.quadFace(fog, cam, prev.x - perp.x * prevW, prev.y, prev.z - perp.z * prevW,
                        prev.x + perp.x * prevW, prev.y, prev.z + perp.z * prevW,
                        next.x + perp.x * w, next.y, next.z + perp.z * w,
                        next.x - perp.x * w, next.y, next.z - perp.z * w,
                        CRACK_DARK, 0.75f * open * fade);
                prev = next;
                prevW = w;
            }
        }
    }
}
