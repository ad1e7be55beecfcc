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
 * HAZE: a dark fog bank poured out from the user's feet.
 *
 * <p>The front spreads out to {@link #reach()} during the pour. Six coloured aura hoops
 * stacked around the body then drain to grey one after another, each spilling a ribbon
 * out into the bank, while short-lived hoops appear elsewhere in the bank (every third
 * one aimed along the facing). After the thin start the bank sinks away.
 *
 * <p>All beats are nominal ticks out of {@code NOMINAL} and are scaled to the effect's
 * duration.
 */
final class HazeFx extends AbstractSelfFx {

    // -- palette: fog greys and the aura hues ------------------------------------
    private static final int GREY        = 0xFF9AA1A8;
    private static final int PALE_GREY   = 0xFFD2D7DB;
    private static final int DEAD_WHITE  = 0xFFF1F3F4;
    private static final int SLATE       = 0xFF5A6067;
    private static final int CHAR        = 0xFF33373C;
    // one hue per aura
    private static final int[] AURA_HUE = {
            0xFFFF5B4A, 0xFF4A9CFF, 0xFF6FE39B, 0xFFFFD34A, 0xFFB98BFF, 0xFF57E7E0,
    };
    private static final int AURAS = AURA_HUE.length;

    // -- NOMINAL-TIME (tuned at 46); scaled by the duration ---------------------
    private static final int    NOMINAL          = 46;
    private static final int    NOMINAL_POUR_END = 14;
    private static final int    NOMINAL_DRAIN_START = 14; /* each aura starts draining at +stagger of this */
    private static final int    NOMINAL_THIN_START  = 30; /* the pour is over, the bank begins to thin */
    private static final int    NOMINAL_END         = 46;
    private static final int    MIN_DRAIN_SPAN = 2;       /* shortest time an aura takes to drain */
    private static final int    FRONT_SECTORS = 24;

    private static final int    BANK_RINGS = 3;
    private static final int    BANK_SEGMENTS = 20;
    private static final int    HOOP_POINTS = 16;
    private static final int    MAX_BLEEDS = 6;
    private static final int    MAX_REMOTES = 6;
    private static final int    BLEED_LIFE = 14;
    private static final int    REMOTE_LIFE = 12;
    private static final int    REMOTE_EVERY = 3;
    private static final double LIFT = 0.05;

    /** each timed beat as a whole tick at this instance's duration. */
    private final int pourEnd, drainStart, thinStart, endTick;
    private final int auraStagger;
    private final int drainSpan;

    private static final class Bleed {
        int hue;
        double angle;
        int born;
    }

    /** a short-lived hoop that appears elsewhere in the bank. */
    private static final class Remote {
        int hue; double angle, radius, lift; double hoopRadius, tilt, spin; int born;
    }

    private final List<Bleed> bleeds = new ArrayList<>();
    private final List<Remote> remotes = new ArrayList<>();
    private int remoteCount;

    // the six fixed auras, stacked up the body
    private final double[] auraHeight = new double[AURAS];
    private final double[] auraRadius = new double[AURAS];
    private final double[] auraTilt = new double[AURAS];
    private final double[] auraSpin = new double[AURAS];
    // front radius and bank depth, refreshed every tick
    private float reach = 12.0f;
    private float bankHeight = 1.0f;

    HazeFx(Entity owner, Vec3 origin, float size, int durationTicks) {
        super(owner, origin, size, durationTicks);
        // round each timed beat to a whole tick against NOMINAL
        this.pourEnd   = beat(NOMINAL_POUR_END);
        this.drainStart = beat(NOMINAL_DRAIN_START);
        this.thinStart = beat(NOMINAL_THIN_START);
        this.endTick   = beat(NOMINAL_END);
        int drainWindow = Math.max(4, thinStart - drainStart);
        // spread the auras over the drain window so they drain one after another
        auraStagger = Math.max(1, (drainWindow - 3) / (AURAS - 1));
        // each aura drains over what is left of the window after the stagger
        drainSpan = Math.max(MIN_DRAIN_SPAN, drainWindow - auraStagger * (AURAS - 1));
        for (int i = 0; i < AURAS; i++) {
            auraHeight[i] = 0.18 + i * 0.13;        // 0.18..0.83 up the column
            auraRadius[i] = 0.55 + (i % 3) * 0.09;
            auraTilt[i] = 0.18 + (i % 4) * 0.16;
            auraSpin[i] = i * (Math.PI / 3.0);
        }
    }

    /** the nominal tick rounded to a whole tick at this instance's duration. */
    private int beat(int nominalTick) {
        // Floored at 1 so a very short duration never yields tick 0, which the age checks in
        // onTick would never match; e.g. duration 23 halves every beat, so pour end 14 becomes 7.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    /** max fog radius: the front saturates at {@code 6×size} (min 12). */
    private double reach() { return Math.max(12.0, size() * 6.0); }

    /** the bank's depth: just over half the height (min 0.9). */
    private double bankDepth() { return Math.max(0.9, height() * 0.55); }

    /** tick this aura's drain is fully bled. */
    private int drainEnd(int i) { return drainStart + i * auraStagger + drainSpan; }

    /** per-aura drain amount 0..1. */
    private float drained(int i, float tick) {
        // Negative before this aura's start, so it is clamped to 0; past drainSpan it saturates at
        // 1.
        float s = (tick - (drainStart + i * auraStagger)) / (float) drainSpan;
        return s <= 0 ? 0 : Math.min(1f, s);
    }

    /** the target's facing on the flat, used to aim some of the remotes. */
    private Vec3 facing() {
        Entity e = targetEntity();
        if (e == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(e.getYRot());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** front radius at {@code tick}: fast slam, then eased bloom. */
    private double front(float tick) {
        // Quadratic ease-out: at half the pour (k=0.5) the front is already at 75% of reach, which
        // gives the fast slam before the slow bloom.
        float k = Math.min(1f, Math.max(0f, tick) / (float) pourEnd);
        return reach * (1f - (1f - k) * (1f - k));
    }

    /** bank envelope 0..1: rises after the first ticks, falls away after the thin start. */
    private float bank(float tick) {
        // The bank stays at zero for the first two ticks so the column and front read first.
        if (tick < 2) return 0;
        // Rises over pourEnd+4 ticks, so with the default beats it is full at tick 20; it holds at
        // 1 until the thin start.
        if (tick < thinStart) return Math.min(1f, (tick - 2f) / (pourEnd + 4f));
        // The fall lasts at least 4 ticks even when the thin start and end round to nearly the
        // same tick.
        return Math.max(0f, 1f - (tick - thinStart)
                / (float) Math.max(4, endTick - thinStart));
    }

    @Override
    protected void onTick() {
        // Refreshed every tick because size() and height() can change while the effect runs;
        // render code reads these cached floats.
        reach = (float) reach();
        bankHeight = (float) bankDepth();

        // -------- open: a soft knock and the fog starting to pour --------
        if (age == 1) {
            channelSelf(pourEnd + 2f);
            sound(feet(), SoundEvents.FIRE_EXTINGUISH, 0.55f, 0.6f);
            sound(feet(), SoundEvents.WOOL_PLACE, 0.5f, 0.65f);
            traumaNear(0.08f, 18.0);
        }
        if (age == 3) {
            stompSelf(0f);
        }

        // -------- pour: grit venting from the spreading front --------
        if (age <= pourEnd) {
            double R = front(age);
            for (int i = 0; i < 4; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = feet().add(Math.cos(ang) * R * 0.92, 0.1 + rnd.nextDouble() * 0.3,
                        Math.sin(ang) * R * 0.92);
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                puff(at, out.scale(0.05 + rnd.nextDouble() * 0.04), 26 + rnd.nextInt(14),
                        0.5f + rnd.nextFloat() * 0.35f, 0.045f, SLATE, 0.26f);
            }
            if (age % 4 == 0) {
                sound(feet(), SoundEvents.WOOL_FALL, 0.18f, 0.6f + rnd.nextFloat() * 0.3f);
            }
        }

        // -------- drain: each aura bleeds out into the bank --------
        if (age >= drainStart && age <= thinStart) {
            // Braced for the whole drain window, including the thin-start tick itself, since the
            // bounds are inclusive.
            braceSelf(0.35f);
            for (int i = 0; i < AURAS; i++) {
                // Each aura reacts only on the exact tick its drain completes, so a completion
                // tick outside this window is skipped.
                if (age != drainEnd(i)) continue;   /* this aura just bled out */
                sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.3f, 1.05f - i * 0.07f);
                sound(center(), SoundEvents.WOOL_HIT, 0.22f, 0.9f);
                // Capped so the list never holds more than MAX_BLEEDS ribbons; a bleed over the
                // cap still plays its sound and motes.
                if (bleeds.size() < MAX_BLEEDS) {
                    Bleed b = new Bleed();
                    b.hue = AURA_HUE[i];
                    b.angle = auraSpin[i] + rnd.nextDouble() * 0.6 - 0.3;
                    b.born = age;
                    bleeds.add(b);
                }
                // grey motes shed by the spent aura
                Vec3 at = center().add(0, (auraHeight[i] - 0.5) * height(), 0);
                for (int k = 0; k < 5; k++) {
                    mote(at.add(jitter(size() * 0.35)), jitter(0.02), 10 + rnd.nextInt(6),
                            0.05f, GREY, PALE_GREY, 0.004f, 0.93f);
                }
            }
            // a new hoop appears elsewhere in the bank; every third one along the facing
            if (age % REMOTE_EVERY == 0 && remotes.size() < MAX_REMOTES) {
                Remote s = new Remote();
                // The counter increments on every spawn, so spawns 1, 4, 7... aim along the
                // facing; the rest get a random angle.
                boolean atThem = (remoteCount++ % REMOTE_EVERY) == 1;
                Vec3 look = facing();
                // Converts the flat facing vector back to the same angle convention as cos/sin
                // placement in the render.
                double toward = Math.atan2(look.z, look.x);
                s.hue = AURA_HUE[rnd.nextInt(AURAS)];
                s.angle = atThem ? toward + (rnd.nextDouble() - 0.5) * 0.6
                        : rnd.nextDouble() * Math.PI * 2;
                // Placed between 40% and 90% of reach, inside the bank's outer ring.
                s.radius = reach * (0.4 + rnd.nextDouble() * 0.5);
                s.lift = 1.0 + rnd.nextDouble() * 0.6;
                s.hoopRadius = 1.1 + rnd.nextDouble() * 0.3;
                s.tilt = 0.2 + rnd.nextDouble() * 0.3;
                s.spin = rnd.nextDouble() * Math.PI * 2;
                s.born = age;
                remotes.add(s);
            }
        }

        // -------- thin end: the bank lingers and thins out --------
        if (age == thinStart) {
            sound(center(), SoundEvents.BEACON_DEACTIVATE, 0.45f, 1.15f);
            sound(feet(), SoundEvents.WOOL_BREAK, 0.3f, 0.7f);
        }
        if (age > thinStart && age % 5 == 0) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            puff(feet().add(Math.cos(ang) * reach * 0.5, 0.2, Math.sin(ang) * reach * 0.5),
                    new Vec3(0, 0.02, 0), 22 + rnd.nextInt(10), 0.55f, -0.01f, CHAR, 0.14f);
        }

        // Pruned after spawning so a bleed added this tick survives; render also skips entries at
        // p >= 1, covering partial ticks before pruning.
        bleeds.removeIf(b -> age - b.born > BLEED_LIFE);
        remotes.removeIf(s -> age - s.born > REMOTE_LIFE);
    }

    /**
     * The glowing layer: aura hoops, bleed ribbons, remote hoops and the bank's
     * surface rings.
     */
    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f l, Vector3f u, float t) {
        Vec3 c = center();
        Vec3 feet = feet();

        // -------- six auras; each drains to grey, then fades out --------
        for (int i = 0; i < AURAS; i++) {
            float d = drained(i, t);
            // Once an aura is fully grey it fades out over 5 ticks and is skipped after that.
            float out = Math.max(0f, (t - drainEnd(i)) / 5f);  /* drained → hoop clears */
            if (out >= 1f) continue;
            int hue = FxGeometry.lerpColor(AURA_HUE[i], GREY, d);
            float alpha = (1f - out) * fade * 0.85f;
            drawAura(vc, cam, l, u, c, i, hue, alpha, t);
        }

        // -------- bleed veins: thin ribbons out to the cloud's edge --------
        for (Bleed b : bleeds) {
            float p = (t - b.born) / (float) BLEED_LIFE;
            if (p < 0 || p >= 1) continue;
            // The ribbon tip reaches the full reach by about 62% of its life, then holds there as
            // it fades.
            double tip = reach * Math.min(1.0, p * 1.6);
            Vec3[] pts = new Vec3[7];
            for (int k = 0; k < pts.length; k++) {
                double f = k / (double) (pts.length - 1);
                double r = tip * f;
                // Seeded by born so ribbons that spawn on different ticks wiggle differently.
                double ang = b.angle + Math.sin(f * 2.2 + b.born) * 0.12;
                pts[k] = feet.add(Math.cos(ang) * r,
                        0.05 + 0.16 * Math.sin(f * Math.PI),
                        Math.sin(ang) * r);
            }
            FxGeometry.ribbon(vc, cam, l, u, pts, 0.2f, 0.05f, b.hue, GREY, 0.55f * (1f - p) * fade, 0f);
        }

        // -------- remote hoops, rising and greying as they fade --------
        for (Remote s : remotes) {
            float p = (t - s.born) / (float) REMOTE_LIFE;
            if (p < 0 || p >= 1) continue;
            Vec3 at = feet.add(Math.cos(s.angle) * s.radius, s.lift + 0.6 * p,
                    Math.sin(s.angle) * s.radius);
            int hue = FxGeometry.lerpColor(s.hue, GREY, p);
            drawHoop(vc, cam, l, u, at, s.hoopRadius, s.tilt, s.spin + t * 0.03, hue,
                    0.7f * (1f - p) * fade);
        }

        // -------- the bank's surface: rings that rise with the bank and thin at the end --------
        float bank = bank(t);
        // Rings below 5% strength are skipped; the dark layer uses a lower 4% cutoff.
        if (bank > 0.05f) {
            for (int r = 0; r < BANK_RINGS; r++) {
                // Ring radii run 0.38, 0.66 and 0.94 of reach; the outermost stays just inside the
                // front.
                float rad = reach * (0.38f + 0.28f * r);
                float h = bankHeight * (0.9f - 0.15f * r) * bank;
                // a faint raised ring; the lift creeps with the bank
                FxGeometry.ring(vc, cam, feet.x, feet.y + h, feet.z, rad, 0.35f, PALE_GREY, 0.07f * bank * fade, 22);
            }
        }
    }

    /** one aura: a tilted, spinning hoop around the body at the aura's height. */
    private void drawAura(VertexConsumer vc, Vec3 cam, Vector3f l, Vector3f u, Vec3 c, int i, int hue, float alpha, float t) {
        Vec3 at = new Vec3(c.x, feet().y + auraHeight[i] * height(), c.z);
        drawHoop(vc, cam, l, u, at, size() * auraRadius[i], auraTilt[i], auraSpin[i] + t * 0.03, hue, alpha);
    }

    /** a 3D hoop: axis along Y, tilted, spinning, with two upright shards on it. */
    private void drawHoop(VertexConsumer vc, Vec3 cam, Vector3f l, Vector3f u, Vec3 at, double r, double tilt, double spin, int hue, float alpha) {
        // Nearly invisible hoops are skipped entirely, which also drops their shards.
        if (alpha <= 0.02f) return;
        // One extra point repeats the first angle so the ribbon closes the loop.
        Vec3[] pts = new Vec3[HOOP_POINTS + 1];
        for (int k = 0; k <= HOOP_POINTS; k++) {
            double a = spin + (Math.PI * 2) * (k / (double) HOOP_POINTS);
            // Lift varies with the sine of the angle, tilting the hoop's plane by a slope of tilt.
            double lift = Math.sin(a) * tilt * r;
            pts[k] = new Vec3(at.x + Math.cos(a) * r, at.y + lift, at.z + Math.sin(a) * r);
        }
        FxGeometry.ribbon(vc, cam, l, u, pts, 0.09f, 0.09f, hue, hue, alpha, alpha * 0.55f);
        for (int k = 0; k < 2; k++) {
            // Points 0 and HOOP_POINTS/2 sit on opposite sides of the hoop.
            Vec3 p = pts[k * (HOOP_POINTS / 2)];
            FxGeometry.shard(vc, cam, p, p.add(0, 0.34, 0), 0.075f, hue, DEAD_WHITE, alpha * 0.8f);
        }
    }

    /**
     * The dark fog layer: a short column at the start (0–4), the front's curtain
     * while it pours, and the breathing bank until it thins away.
     */
    @Override
    protected void renderDark(VertexConsumer vc, Vec3 cam, Vector3f l, Vector3f u, float t) {
        Vec3 feet = feet();
        float bank = bank(t);
        // a dark column from the body down to the feet as the fog is released
        if (t <= 4f) {
            // Ramps in over 1.5 ticks and out linearly to zero at tick 4, so it is gone before the
            // bank appears.
            float grow = Math.min(1f, t / 1.5f) * Math.max(0f, (4f - t) / 4f) * fade;
            FxGeometry.cylinder(vc, cam, center(), feet.add(0, 0.05, 0),
                    (float) (size() * 0.35), (float) (size() * 0.35 * 1.25), 10,
                    CHAR, SLATE, 0.45f * grow, 0.22f * grow);
        }
        // the spreading front: a curtain of walls on the front's circle, gone a few
        // ticks after the pour ends
        if (t <= pourEnd + 4) {
            double R = front(t);
            // The curtain fades over the 4 ticks after the pour ends, matching the t <= pourEnd +
            // 4 bound.
            float leave = Math.max(0f, Math.min(1f, (pourEnd + 4 - t) / 4f));
            float len = Math.min(1f, t / 3f) * leave * fade;   // fades in over 3 ticks
            for (int i = 0; i < FRONT_SECTORS; i++) {
                double a0 = i * (Math.PI * 2 / FRONT_SECTORS);
                double a1 = (i + 1) * (Math.PI * 2 / FRONT_SECTORS);
                Vec3 p0 = feet.add(Math.cos(a0) * R, 0, Math.sin(a0) * R);
                Vec3 p1 = feet.add(Math.cos(a1) * R, 0, Math.sin(a1) * R);
                FxGeometry.shard(vc, cam, p0.add(0, bankHeight * 1.3, 0), p0.add(0, 0.08, 0), 0.30f, SLATE, GREY, 0.30f * len);
                FxGeometry.wall(vc, cam, p0.add(0, 0.05, 0), p1.add(0, 0.05, 0), bankHeight * 0.8f,
                        SLATE, GREY, 0.30f * len, 0.05f * len);
            }
        }
        // the bank: rings of low walls whose height breathes slowly
        if (bank > 0.04f) {
            for (int r = 0; r < BANK_RINGS; r++) {
                float rad = reach * (0.38f + 0.28f * r);
                // The phase offset r keeps the three rings from breathing in step.
                float breathe = 1f + 0.12f * (float) Math.sin(t * 0.09 + r);
                float h = bankHeight * (0.9f - 0.15f * r) * bank * breathe;
                for (int i = 0; i < BANK_SEGMENTS; i++) {
                    double a0 = i * (Math.PI * 2 / BANK_SEGMENTS);
                    double a1 = (i + 1) * (Math.PI * 2 / BANK_SEGMENTS);
                    Vec3 p0 = feet.add(Math.cos(a0) * rad, 0.05, Math.sin(a0) * rad);
                    Vec3 p1 = feet.add(Math.cos(a1) * rad, 0.05, Math.sin(a1) * rad);
                    FxGeometry.wall(vc, cam, p0, p1, h, CHAR, GREY, 0.22f * bank * fade, 0.04f * bank * fade);
                }
            }
        }
    }
}
