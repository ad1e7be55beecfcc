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
 * A living sun band.
 *
 * <p>A warm golden band opens on the ground around the user, climbs up the body, and wherever it
 * passes the body kindles with plates of warm light. At the top it crowns the head with a corona
 * of rays, holds, and then sinks back down to the feet.
 */
final class MorningSunFx extends AbstractSelfFx {

    // palette
    private static final int GOLD = 0xFFFFC24A, CREAM = 0xFFFFF0C8, EMBER = 0xFFFF9A2E, WHITE = 0xFFFFFDF0;
    private static final int HUSK = 0xFF4A4038;

    // phase beats on a 50-tick nominal arc (scaled by `duration`)
    private static final int NOMINAL_TICKS = 50;
    private static final int DAWN_START = 1, DAWN_END = 16;
    private static final int CLIMB_START = 16, CLIMB_END = 34;
    private static final int CROWN_START = 34, CROWN_END = 44;
    private static final int SINK_START = 44, MOVE_END = 50;

    // band geometry
    private static final double HORIZON_SPAN = 6.2;
    private static final double BAND_TALL_FAR = 1.25, BAND_TALL_NEAR = 0.40;
    private static final int BAND_PANELS = 28;
    private static final double CLIMB_TOP = 1.00;
    private static final int WARM_PLATES = 9;
    private static final int RAYS = 14, RAY_EVERY = 2, RAY_LIFE = 7, CROWN_RAYS = 16;
    private static final int SHEATH_SIDES = 14;

    // how far the warm plates swell past the body
    private static final double WARM_PROUD = 1.12;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Ray {
        double yaw, y, reach, tilt;
        int bornAt;
    }

    private final List<Ray> rays = new ArrayList<>();

    private final int dawnStart;
    private final int dawnEnd;
    private final int climbStart;
    private final int climbEnd;
    private final int crownStart;
    private final int crownEnd;
    private final int sinkStart;
    private final int moveEnd;

    /** Brightness of the warm kindling, 0..1 — eases up from the dawn, fades once the band sinks. */
    private float warmth;
    private float crown;
    private boolean dawned, climbed, crowned, sank;

    MorningSunFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.dawnStart = beat(DAWN_START);
        // Dawn lasts at least 6 ticks, so the gather loop and its note run still play when the
        // scaled beats would collapse together.
        this.dawnEnd = Math.max(dawnStart + 6, beat(DAWN_END));
        this.climbStart = Math.max(dawnEnd, beat(CLIMB_START));
        this.climbEnd = Math.max(climbStart + 8, beat(CLIMB_END));
        this.crownStart = Math.max(climbEnd, beat(CROWN_START));
        this.crownEnd = Math.max(crownStart + 5, beat(CROWN_END));
        this.sinkStart = Math.max(crownEnd, beat(SINK_START));
        // Phase bounds are derived in order, each at least the one before, so the cues always run
        // dawn, climb, crown, sink even when duration is short. Example: duration 25 gives
        // dawnStart 1, dawnEnd 8, climbStart 8, climbEnd 17, crownStart 17, crownEnd 22, sinkStart
        // 22, moveEnd 25.
        this.moveEnd = Math.max(sinkStart + 5, Math.min(duration, beat(MOVE_END)));
    }

    /**
     * Scales a nominal 50-tick beat to the real duration, rounding and never returning below 1.
     * Example: beat 34 at duration 100 gives 68.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * (float) duration / NOMINAL_TICKS)); }
    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    /**
     * Smoothstep: 0 and 1 at the ends with zero slope at both, so motion eases in and out. Expects
     * k already in 0..1.
     */
    private static float ease(float k) { return k * k * (3 - 2 * k); }

    /** The climb's rise fraction at cue {@code t} — 0 before it starts, 1 once the climb ends. */
    private float drawnIn(float t) {
        if (t < climbStart) return 0;
        if (t >= climbEnd) return 1;
        // The divisor is held at 1 or more so the fraction stays finite if the climb has no
        // length.
        return ease((t - climbStart) / Math.max(1f, climbEnd - climbStart));
    }

    /** The sweeping horizontal radius of the band at cue {@code t}. */
    private float bandRadius(float t) {
        double far = size() * HORIZON_SPAN;
        // it closes toward the body as it rises, so it reads as climbing the same figure
        double near = Math.max(0.40, body().getXsize() * 0.5) * 1.18;
        float in = drawnIn(t);
        return (float) (far + (near - far) * in);
    }

    /** The band's world height at cue {@code t}: ground, then climbing the torso, then resting at the crown. */
    private double bandY(float t) {
        double floor = feet().y + 0.04;
        double top = body().minY + height() * CLIMB_TOP;
        if (t < climbStart) return floor;
        // This division needs no guard because the constructor keeps climbEnd at least 8 past
        // climbStart.
        if (t < climbEnd) return floor + (top - floor) * ease((t - climbStart) / (float) (climbEnd - climbStart));
        if (t < sinkStart) return top;
        // and it sinks back toward the feet as the warmth is given
        float k = ease(clamp01((t - sinkStart) / (float) Math.max(1, moveEnd - sinkStart)));
        return top + (floor - top) * k;
    }

    /** The band's own brightness envelope — rises with the dawn, gone by the sink's end. */
    private float bandAlpha(float t) {
        // Fades in over the first 4 ticks after dawnStart. Before dawnStart the value clamps to 0,
        // so nothing shows early.
        float in = clamp01((t - dawnStart) / 4f);
        // The fade-out span is at least 2 ticks, so the band cannot vanish in a single frame.
        float out = 1f - clamp01((t - sinkStart) / Math.max(2f, moveEnd - sinkStart));
        return in * out * fade;
    }

    // ---- story beats -------------------------------------------------------

    @Override
    protected void onTick() {
        // warmth builds from the dawn, then goes with the sink
        warmth = Math.min(1f, warmth + (age >= dawnStart && age < sinkStart ? 0.08f : -0.16f));
        // Warmth falls twice as fast as it rises: 0.08 per tick up, 0.16 down. This clamps it to 0
        // at the bottom, and Math.min caps it at 1.
        if (warmth < 0) warmth = 0;
        // The crown flash decays about 10% per tick after it is set to 1, so drawCrown's 0.03
        // cutoff comes after roughly 33 ticks.
        crown *= 0.90f;

        // dawn — light gathers at the feet and opens the band
        if (age == dawnStart) {
            dawned = true;
            sound(feet(), SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.1f);
            sound(feet(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 0.85f);
        }
        if (age > dawnStart && age < dawnEnd) {
            gatherSelf(0.40f);
            // a rising run of notes as the first of the warmth catches
            if (age % 4 == 0) sound(feet(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.10f, 0.9f + (age - dawnStart) * 0.035f);
            Vec3 f = feet();
            double r = size() * HORIZON_SPAN;
            for (int i = 0; i < 2; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                mote(new Vec3(f.x + Math.cos(ang) * r, f.y + 0.06, f.z + Math.sin(ang) * r),
                        new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0),
                        20 + rnd.nextInt(10), 0.05f * scale, GOLD, EMBER, -0.0006f, 0.985f);
            }
        }

        // the climb begins — the channel holds to the crown
        if (age >= climbStart && !climbed) {
            climbed = true;
            // The channel lasts from the climb until the crown ends, but never less than 12 ticks.
            channelSelf(Math.max(12f, crownEnd - climbStart));
            sound(feet(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.45f, 0.8f);
            sound(feet(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.05f);
        }

        // rays are cast along the way until the move ends
        if (age >= climbStart && age < moveEnd && (age - climbStart) % RAY_EVERY == 0) {
            castRays(age);
        }

        // body kindles while the band climbs and holds
        if (age >= climbStart && age < crownEnd) {
            braceSelf(0.30f);
            if ((age - climbStart) % 3 == 0) {
                // Bell pitch rises from 0.9 to 1.75 as the climb nears the crown, and stays at the
                // top while the crown holds.
                float k = clamp01((float) (age - climbStart) / Math.max(1, crownStart - climbStart));
                sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.16f, 0.9f + k * 0.85f);
            }
            // rising sparks carried up with the band
            Vec3 at = new Vec3(center().x, bandY(age), center().z);
            double r = bandRadius(age);
            for (int i = 0; i < 3; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                mote(at.add(Math.cos(ang) * r, 0, Math.sin(ang) * r),
                        new Vec3(0, 0.042 + rnd.nextDouble() * 0.03, 0).add(jitter(0.01)),
                        16 + rnd.nextInt(8), 0.045f * scale, rnd.nextBoolean() ? CREAM : GOLD, EMBER,
                        -0.0008f, 0.975f);
            }
        }

        // CROWN — the sun rises up around the head
        if (age >= crownStart && !crowned) {
            crowned = true;
            crown = 1f;
            traumaNear(0.09f, 20);
            sound(head(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.55f, 1.35f);
            sound(head(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.50f, 1.70f);
            sound(head(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.35f, 1.30f);
            Vec3 h = head();
            for (int i = 0; i < 26; i++) {
                // The y part always stays positive (0.2 to 1.1), so after normalizing, the burst
                // sprays upward from the head.
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.9 + 0.2, rnd.nextDouble() - 0.5).normalize();
                mote(h.add(jitter(size() * 0.2)), out.scale(0.09 + rnd.nextDouble() * 0.12),
                        18 + rnd.nextInt(10), 0.055f * scale, CREAM, GOLD, -0.0004f, 0.965f);
            }
        }

        // SINK — the warmth is all delivered
        if (age >= sinkStart && !sank) {
            sank = true;
            swaySelf(2, 7f);
            sound(feet(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.38f, 0.78f);
            sound(feet(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.32f, 0.70f);
        }
    }

    private void castRays(int now) {
        double y = bandY(now);
        double base = bandRadius(now);
        for (int i = 0; i < RAYS; i++) {
            Ray r = new Ray();
            // Each batch turns 0.06 radians per tick with a small random offset, so batches never
            // stack exactly on each other.
            r.yaw = (Math.PI * 2 / RAYS) * i + now * 0.06 + rnd.nextDouble() * 0.12;
            r.y = y;
            r.reach = base + size() * (1.6 + rnd.nextDouble() * 2.1);
            // The offset is weighted upward: tilt runs from about -0.105 to +0.195.
            r.tilt = (rnd.nextDouble() - 0.35) * 0.30;
            r.bornAt = now;
            rays.add(r);
        }
        while (rays.size() > RAYS * 3) rays.remove(0);
    }

    // ---- render ------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawBand(buffer, cam, camLeft, camUp, t);
        drawRays(buffer, cam, t);
        drawWarmed(buffer, cam, t);
        drawCrown(buffer, cam, t);
    }

    /** The climbing hoop itself — a wide ring on the ground, then a tight drum around the body. */
    private void drawBand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = bandAlpha(t);
        // The band stays hidden until the dawn tick has run, even if interpolation gives a
        // positive alpha.
        if (!dawned || a <= 0.02f) return;
        Vec3 c = center();
        double floor = feet().y + 0.04;
        float r = bandRadius(t);
        // the band's own height tracks how far along the climb it is — a wide ring low, a tight drum high
        float tall = (float) (size() * (BAND_TALL_FAR + (BAND_TALL_NEAR - BAND_TALL_FAR) * drawnIn(t))
                * (0.7 + 0.5 * warmth));
        // The wall is at least as tall as the band's rise above the floor, so its rim always
        // reaches the current band height.
        float stand = (float) Math.max(tall, bandY(t) - floor);
        double spin = t * 0.012;
        Vec3 hub = new Vec3(c.x, floor, c.z);
        Vec3 prev = MoveFxDraw.onFlatRing(hub, r, spin);
        for (int i = 1; i <= BAND_PANELS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(hub, r, spin + (Math.PI * 2 / BAND_PANELS) * i);
            // the band's wall of warm light
            FxGeometry.wall(buffer, cam, prev, next, stand, EMBER, GOLD, 0.35f * a, 0.85f * a);
            // its bright rim along the top
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev.add(0, stand, 0), next.add(0, stand, 0),
                    (float) (size() * 0.05), WHITE, 0.9f * a);
            prev = next;
        }
    }

    /** The sun-rays it casts as it goes — short bright spikes that reach out and fade in place. */
    private void drawRays(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 c = center();
        for (Ray r : rays) {
            // A ray lives RAY_LIFE ticks. Its alpha falls with the square of its age, while its
            // length grows from 35% to 100%.
            float k = clamp01((t - r.bornAt) / (float) RAY_LIFE);
            if (k >= 1f) continue;
            float a = (1f - k) * (1f - k) * fade;
            if (a <= 0.02f) continue;
            double grow = 0.35 + 0.65 * ease(k);
            Vec3 from = new Vec3(c.x + Math.cos(r.yaw) * (r.reach * 0.1),
                    r.y, c.z + Math.sin(r.yaw) * (r.reach * 0.1));
            double floor = feet().y + 0.03;
            Vec3 to = new Vec3(c.x + Math.cos(r.yaw) * r.reach * grow,
                    Math.max(floor, r.y + r.tilt * size() * grow),
                    c.z + Math.sin(r.yaw) * r.reach * grow);
            FxGeometry.shard(buffer, cam, from, to, (float) (size() * 0.085), GOLD, CREAM, 0.45f * a);
        }
    }

    /** The warmed body — a radiant silhouette held over the real shape, plus blooms that grew with the climb. */
    private void drawWarmed(VertexConsumer buffer, Vec3 cam, float t) {
        float a = bandAlpha(t);
        if (a <= 0.02f) return;
        double y = bandY(t);
        double base = body().minY;
        double rBody = Math.max(0.35, body().getXsize() * 0.5);
        Vec3 c = center();
        // warm plates stacked up the body, lit more the further the band has gone past them
        for (int i = 0; i < WARM_PLATES; i++) {
            double py = base + height() * ((i + 0.5) / WARM_PLATES);
            // A plate is drawn only once the band is at or above its centre height. It is fully
            // lit once the band is 30% of the body height, but at least 0.2, past it.
            if (py > y) continue;                  // only where the band has already passed
            float lit = clamp01((float) ((y - py) / Math.max(0.2, height() * 0.3)));
            double bulge = Math.sin(Math.PI * ((i + 0.5) / WARM_PLATES)) * 0.25 + 0.80;
            FxGeometry.sphereBand(buffer, cam, new Vec3(c.x, py, c.z), UP,
                    (float) (rBody * bulge * WARM_PROUD), -0.35f, 0.35f, 1, SHEATH_SIDES,
                    EMBER, CREAM, 0.30f * a * lit, 0.22f * a * lit);
        }
        // at the crown the whole body is one radiant form
        if (crown > 0.03f || (t >= crownStart && t < sinkStart)) {
            // During the crown hold the body glow stays at least 0.55, even after the crown flash
            // has decayed below that.
            float hold = Math.max(crown, t >= crownStart && t < sinkStart ? 0.55f : 0f);
            FxGeometry.sphereBand(buffer, cam, center(), UP, (float) (rBody * 1.22), -1.3f, 1.3f, 2, 14,
                    EMBER, CREAM, 0.14f * hold * fade, 0.22f * hold * fade);
        }
    }

    /** The rising corona of rays around and above the head at the crown. */
    private void drawCrown(VertexConsumer buffer, Vec3 cam, float t) {
        if (crown <= 0.03f) return;
        float a = crown * fade;
        Vec3 h = head();
        // Open goes from 0 to 1 as crown decays, so the rays and foot ring widen while they fade.
        float open = 1f - crown;             // rays start tight to the head and spread as the crown fades
        for (int i = 0; i < CROWN_RAYS; i++) {
            double ang = (Math.PI * 2 / CROWN_RAYS) * i + t * 0.04;
            // Every third ray is lifted more (i % 3 gives 0, 1 or 2), which staggers the corona's
            // height.
            double lift = 0.35 + 0.65 * (i % 3 / 2.0);
            Vec3 to = h.add(Math.cos(ang) * size() * (0.7 + open * 1.5),
                    lift * size() * (0.8 + open * 1.4),
                    Math.sin(ang) * size() * (0.7 + open * 1.5));
            FxGeometry.shard(buffer, cam, h, to, (float) (size() * 0.075), CREAM, WHITE, 0.55f * a);
        }
        // and a widening ring at the feet
        FxGeometry.ringArc(buffer, cam, feet().x, feet().y + 0.03, feet().z,
                (float) (size() * (0.9 + open * 2.4)), (float) (size() * 0.28),
                0, Math.PI * 2, GOLD, 0.30f * a, 24);
    }

    /** Dark husk bands over the part of the body the band hasn't reached yet, gone soon after the crown. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double y = bandY(t);
        double base = body().minY;
        double rBody = Math.max(0.35, body().getXsize() * 0.5);
        Vec3 c = center();
        // The husk fades out over 4 ticks from crownStart. Before then it clamps to 1, so the dark
        // bands show at full strength.
        float gone = clamp01((t - crownStart) / 4f);
        float a = (1f - gone) * fade;
        if (a <= 0.03f) return;
        for (int i = 0; i < WARM_PLATES; i++) {
            double py = base + height() * ((i + 0.5) / WARM_PLATES);
            // Husk plates cover only the body above the band, the reverse of the warm plates, so
            // each plate is either lit or dark, never both.
            if (py <= y) continue;             // only above the band
            double bulge = Math.sin(Math.PI * ((i + 0.5) / WARM_PLATES)) * 0.25 + 0.82;
            FxGeometry.cylinder(fog, cam, new Vec3(c.x, py - height() * 0.04, c.z),
                    new Vec3(c.x, py + height() * 0.04, c.z),
                    (float) (rBody * bulge * 1.04), (float) (rBody * bulge * 1.04), 10,
                    HUSK, HUSK, 0.30f * a, 0.20f * a);
        }
    }
}
