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
 * A translucent indigo dome grows over the target while a dark thread crawls out from the
 * source. Its tip pokes and slides over the shell, finds a seam and pushes inside with a flash;
 * then jaws, crawlers, eyes and claws drift inside the dome while pulse rings climb its wall,
 * and the target cowers.
 */
final class NightmareFx extends AbstractMoveFx {

    // Palette.
    private static final int INDIGO      = 0xFF241A52;   // dome fill hot
    private static final int DEEP_INDIGO = 0xFF0C0822;   // dome fill cool / far wall
    private static final int SEAM_PALE   = 0xFFBDBBE8;   // rim lines, seam, entry flash
    private static final int THREAD_BLACK = 0xFF060409;  // crawling body
    private static final int THREAD_RIM  = 0xFF3A2050;   // thread rim
    private static final int SHAPE_RED   = 0xFFB4262E;   // shape mid
    private static final int SHAPE_HOT   = 0xFFFF7355;   // shape hot

    // Element schedule (nominal ticks, scaled by duration).
    private static final int NOMINAL_TICKS = 52;
    private static final int THREAD_N = 16;
    private static final int TOUCH_N = 22;
    private static final int SEAM_N = 24;
    private static final int ENTER_N = 26;
    private static final int INSIDE_N = 30;
    private static final int COWER_N = 34;
    private static final int HEARTBEAT_2_N = 34;
    private static final int HOLD_N = 42;
    private static final int END_N = 52;

    private static final int SHAPE_STEP = 3;     // ticks between shapes drifting in
    private static final int SHAPES = 4;
    private static final int PULSE_PERIOD = 10;  // inner pulse ring cadence

    // Geometry.
    private static final int DOME_RINGS = 5;
    private static final int DOME_SIDES = 18;
    private static final int RIM_SEGS = 18;
    private static final int SEAM_SEGS = 8;
    private static final int THREAD_SEGS = 18;
    private static final int TEETH = 7;
    private static final int LEGS = 6;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // Kind tags of the shapes inside the dome.
    private static final int KIND_JAW = 0;       // a snapping jaw on an axis
    private static final int KIND_CRAWLER = 1;   // a crawling legged thing
    private static final int KIND_EYE = 2;       // an open awful eye
    private static final int KIND_CLAW = 3;      // a gripping claw

    private record Horror(int kind, int born, double orbit, double lat,
                          double spin, double tilt) { }

    private final List<Horror> horrors = new ArrayList<>();

    // Scaled element ticks (strictly increasing).
    private final int threadTick  = Math.max(2, beat(THREAD_N));
    /**
     * Each tick is clamped to at least a few ticks after the one before, so the order survives
     * short durations. For a duration of 26: thread 8, touch 11, seam 12, enter 13, inside 16,
     * heartbeat 18, cower 19, hold 24, end 30.
     */
    private final int touchTick   = Math.max(threadTick + 3, beat(TOUCH_N));
    private final int seamTick    = Math.max(touchTick + 1, beat(SEAM_N));
    private final int enterTick   = Math.max(seamTick + 1, beat(ENTER_N));
    private final int insideTick  = Math.max(enterTick + 3, beat(INSIDE_N));
    private final int shapeStart  = insideTick;                 // first shape tick
    private final int heartbeat2  = Math.max(shapeStart + 2, beat(HEARTBEAT_2_N));
    private final int cowerTick   = Math.max(shapeStart + 3, beat(COWER_N));
    private final int holdTick    = Math.max(cowerTick + 5, beat(HOLD_N));
    private final int endTick     = Math.max(holdTick + 6, beat(END_N));

    // State.
    private float domeLen;
    private float dome;        // 0->1 growth
    private float seam;        // 0->1 seam opening
    private float inside;      // 0->1 inside brightening
    private float entryFlash;  // 1 at entry, decays
    private boolean entered;
    private boolean cowered;

    NightmareFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The dome gains 1/domeLen per tick, so it is full after domeLen ticks, never fewer than
        // 4. With threadTick at 8, it fills in 6 ticks, before the thread arrives.
        this.domeLen = Math.max(4f, threadTick - 2f);
    }

    private int beat(int nominal) {
        // This scales a nominal tick from the 52-tick schedule to the real duration, with a
        // minimum of 1. The float division keeps the fraction before rounding, so beat(16) with a
        // duration of 26 gives 8. This field initializer runs after the super constructor, so it
        // depends on duration already being set there.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // ===== Geometry ===========================================================================

    private double girth() {
        // Thin targets still get a dome at least 0.6 wide.
        return Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize()));
    }

    /** Base centre of the dome, just above the top of the target's box. */
    private Vec3 domeBase() {
        return new Vec3(targetCenter.x, targetBox.maxY + girth() * 0.05, targetCenter.z);
    }

    private float domeRadius(float t) {
        // The radius is capped by both the width and 55% of the height, then scaled by the dome
        // growth. The sine term makes it breathe by about ±3.5%.
        return (float) (Math.min(girth(), targetBox.getYsize() * 0.55) * 0.75 * dome
                * (1.0 + 0.035 * Math.sin(t * 0.09)));
    }

    /** A point on the dome shell: longitude lon around the arrival axis, latitude lat up. */
    private Vec3 shellPoint(double lon, double lat, double radius) {
        Vec3 fwd = new Vec3(dir.x, 0, dir.z);
        // When dir has no horizontal part, this falls back to +X so normalize never sees a zero
        // vector.
        fwd = fwd.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : fwd.normalize();
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        double h = Math.sin(lat) * radius;                  // height above the base centre
        double w = Math.cos(lat) * radius;                  // horizontal distance from axis
        // Longitude 0 lies on the side opposite the horizontal dir, and latitude 0 lies in the
        // base plane.
        return domeBase().add(fwd.scale(-Math.cos(lon) * w)).add(side.scale(Math.sin(lon) * w)).add(0, h, 0);
    }

    /** Latitude of the point where the thread touches the shell. */
    private double touchLat() { return 0.55; }             // ~31° above horizon

    private double touchLon(float t) {
        // This returns 0 until the touch, so the sliding starts from the same longitude where the
        // approach landed.
        if (t <= touchTick) return 0;
        return Math.sin((t - touchTick) * 0.9) * 0.55;     // slow slide over the skin
    }

    /** The tip of the thread (the nose / crawling front). */
    private Vec3 nose(float t) {
        float r = domeRadius(t);
        if (t < threadTick) return source;
        if (t < touchTick) {
            // The divisor is at least 3, because touchTick is clamped to threadTick + 3.
            float k = (t - (float) threadTick) / (touchTick - (float) threadTick);
            Vec3 land = shellPoint(0, touchLat(), r * 1.06);
            return source.lerp(land, smooth(k)).add(0, -Math.sin(k * Math.PI) * girth() * 0.18, 0);
        }
        if (t < enterTick) {
            // Poking and sliding over the shell before it finds the seam.
            double push = 1.05 + 0.13 * Math.max(0, Math.sin((t - touchTick) * 2.1));
            return shellPoint(touchLon(t), touchLat() + Math.sin((t - touchTick) * 1.4) * 0.12,
                    r * push);
        }
        // Inside: slide from the seam to a moving anchor point well within the dome.
        Vec3 seamOut = shellPoint(0, touchLat(), r * 1.02);
        Vec3 anchor = insideAnchor(t);
        if (t < insideTick) {
            // The divisor is at least 3, because insideTick is clamped to enterTick + 3.
            float k = (t - (float) enterTick) / (insideTick - (float) enterTick);
            return seamOut.lerp(anchor, smooth(k));
        }
        return anchor;
    }

    private Vec3 insideAnchor(float t) {
        float r = domeRadius(t);
        // A slow drift inside the dome volume, well clear of the shell.
        return domeBase().add(Math.cos(t * 0.06) * r * 0.30,
                r * (0.42 + 0.08 * Math.sin(t * 0.08)),
                Math.sin(t * 0.06) * r * 0.30);
    }

    /** A point of the crawling thread body at normalized position u (0 source .. 1 nose). */
    private Vec3 threadPoint(double u, float t, Vec3 head, Vec3 side) {
        Vec3 a = this.source;
        // Sags slightly and snakes sideways over time.
        double sag = Math.sin(Math.PI * u) * a.distanceTo(head) * 0.10;
        double snake = Math.sin(u * 7 + t * 0.2) * 0.06 * girth();
        Vec3 p = a.lerp(head, u).add(side.scale(snake)).subtract(0, sag, 0);
        double floor = targetBox.minY + 0.15;
        // The sag and the snaking are clamped so the body never dips below 0.15 above the target's
        // feet.
        return new Vec3(p.x, Math.max(floor, p.y), p.z);
    }

    private Vec3 sideAxis() {
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        return side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
    }

    /** Smoothstep easing of k in 0..1. */
    private static float smooth(float k) {
        return k * k * (3f - 2f * k);
    }

    // ===== Simulation ==========================================================================

    @Override
    protected void onTick() {
        // Growth starts on the very first tick and saturates at 1.
        dome = Math.min(1, dome + 1 / domeLen);

        if (age == 1) {
            sound(domeBase(), SoundEvents.WARDEN_HEARTBEAT, 0.55f, 0.8f);
            sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.35f, 1.1f);
        }
        if (age == heartbeat2) sound(domeBase(), SoundEvents.WARDEN_HEARTBEAT, 0.45f, 0.7f);

        // Dark fog seeping from the dome shell.
        if (age % 3 == 0) {
            float r = domeRadius(age);
            Vec3 at = shellPoint(rnd.nextDouble() * Math.PI * 2, rnd.nextDouble() * 1.4, r * 0.95);
            puff(at, new Vec3(0, 0.006, 0).add(jitter(0.006)), 22 + rnd.nextInt(10),
                    0.18f, 0.010f, DEEP_INDIGO, 0.24f);
        }

        // The thread crawls out.
        if (age == threadTick) {
            // The channel ends a few ticks before holdTick.
            channelSelf(holdTick - 4f);
            sound(source, SoundEvents.SCULK_VEIN_BREAK, 0.35f, 0.7f);
            sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.3f, 0.9f);
        }

        // Poking at the seam: stings and scrapes.
        if (age >= touchTick && age < enterTick) {
            // The source braces on every poking tick between the touch and the entry.
            braceSelf(0.25f);
            if (age % 2 == 0) {
                sound(nose(age), SoundEvents.SOUL_SAND_STEP, 0.18f, 0.7f + rnd.nextFloat() * 0.3f);
            }
            for (int i = 0; i < 2; i++) {
                puff(nose(age).add(jitter(0.10)), jitter(0.008), 14,
                        0.12f, 0.008f, THREAD_BLACK, 0.30f);
            }
        }
        // At +0.18 per tick, the seam is fully open after 6 ticks.
        if (age >= seamTick) seam = Math.min(1, seam + 0.18f);

        // Through the seam: a flash and the body crawls in.
        if (age == enterTick && !entered) {
            entered = true;
            entryFlash = 1f;
            Vec3 at = shellPoint(0, touchLat(), domeRadius(age));
            sound(at, SoundEvents.SCULK_CATALYST_BLOOM, 0.60f, 1.30f);
            sound(at, SoundEvents.SLIME_SQUISH, 0.50f, 0.5f);
            sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 0.5f);
            for (int k = 0; k < 12; k++) {
                mote(at.add(jitter(0.12)), jitter(0.04), 14 + rnd.nextInt(8),
                        0.045f * scale, SEAM_PALE, INDIGO, 0.002f, 0.93f);
            }
        }

        // Inside: the dome brightens and the shapes appear one by one.
        if (age >= shapeStart) {
            inside = Math.min(1, inside + 0.10f);
            // The shape count is derived from elapsed ticks, so a missed tick catches up. For
            // example, 7 ticks after shapeStart gives 7/3+1 = 3 shapes, capped at SHAPES.
            int wanted = Math.min(SHAPES, (age - shapeStart) / SHAPE_STEP + 1);
            while (horrors.size() < wanted) {
                // The kind cycles through the four kind tags in spawn order, so each appears once
                // when SHAPES is 4.
                int kind = horrors.size() % 4;
                // The birth tick comes from the index rather than age, so shapes added late still
                // keep their scheduled fade-in.
                horrors.add(new Horror(kind, shapeStart + horrors.size() * SHAPE_STEP,
                        rnd.nextDouble() * Math.PI * 2,
                        rnd.nextDouble() * 0.9 - 0.15,
                        rnd.nextDouble() * Math.PI * 2,
                        rnd.nextDouble() * 1.2 - 0.6));
                sound(domeBase(), SoundEvents.PHANTOM_BITE, 0.45f, 0.5f + horrors.size() * 0.08f);
            }
            // Low inner knocks.
            if (age % 5 == 0) {
                sound(domeBase(), SoundEvents.BONE_BLOCK_HIT, 0.18f, 0.5f + rnd.nextFloat() * 0.3f);
            }
            if (age % 2 == 0) {
                mote(insideAnchor(age).add(jitter(domeRadius(age) * 0.45)), jitter(0.012), 14,
                        0.040f * scale, SHAPE_RED, SHAPE_HOT, -0.001f, 0.94f);
            }
        }

        // The cower: the target flinches under a burst of sounds.
        if (age == cowerTick && !cowered) {
            cowered = true;
            strikeTarget(0.5f, React.COWER);
            Vec3 at = domeBase();
            sound(at, SoundEvents.PHANTOM_BITE, 0.75f, 0.55f);
            sound(at, SoundEvents.ENDERMAN_SCREAM, 0.50f, 0.6f);
            sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.5f);
            traumaNear(0.15f, 20);
        }
        if (age == holdTick) sound(domeBase(), SoundEvents.WARDEN_TENDRIL_CLICKS, 0.30f, 0.7f);
        if (age == endTick) {
            sound(domeBase(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.30f, 0.5f);
            sound(domeBase(), SoundEvents.BONE_BLOCK_HIT, 0.22f, 0.5f);
        }

        // The decay is applied after this tick's logic, so the entry tick still renders at full 1.
        // At 0.82 per tick, the flash falls below the 0.04 draw threshold after about 17 ticks.
        entryFlash *= 0.82f;
    }

    // ===== Rendering ===========================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = domeRadius(t);

        // A barely started dome is skipped so a zero-size rim and shell are not drawn.
        if (dome > 0.02f) {
            drawRim(buffer, cam, r);
            if (seam > 0.02f) drawSeam(buffer, cam, r, t);
            if (t >= insideTick) drawPulse(buffer, cam, r, t);
        }

        // Drifting shapes inside the dome.
        for (Horror h : horrors) drawHorror(buffer, cam, h, t, r);

        // Entry flash ring at the seam.
        if (entryFlash > 0.04f) {
            Vec3 at = shellPoint(0, touchLat(), r);
            // The ring expands from 0.2r to 1.3r as the flash decays, and it fades with it.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * (0.2f + (1 - entryFlash) * 1.1f),
                    0.07f * scale, SEAM_PALE, 0.55f * entryFlash * fade, 20);
        }

        // Crawling thread body.
        if (t >= threadTick) {
            // This uses the same head, side axis and segment count as the dark pass, so the rim
            // lines sit on the dark body.
            Vec3 head = nose(t);
            Vec3 side = sideAxis();
            Vec3 prev = threadPoint(0, t, head, side);
            for (int i = 1; i <= THREAD_SEGS; i++) {
                Vec3 next = threadPoint(i / (double) THREAD_SEGS, t, head, side);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.030f * scale,
                        THREAD_RIM, 0.35f * fade);
                prev = next;
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = domeRadius(t);

        // The dome shell: an outer and an inner hemisphere.
        if (dome > 0.02f) {
            FxGeometry.sphereBand(fog, cam, domeBase(), UP, r, 0f, POLE, DOME_RINGS, DOME_SIDES,
                    INDIGO, DEEP_INDIGO, 0.46f * fade, 0.34f * fade);
            // Inner counter-shell gives the pocket a second wall.
            FxGeometry.sphereBand(fog, cam, domeBase(), UP, r * 0.78f, 0f, POLE, 3, 12,
                    DEEP_INDIGO, INDIGO, 0.22f * fade, 0.16f * fade);
        }

        // Each eye gets a dark sphere as its pupil, set slightly forward along its frame.
        for (Horror h : horrors) {
            // Only eyes get a pupil here. It is drawn in the dark pass and follows the same
            // position, frame and size as the iris drawn in the core pass.
            if (h.kind() != KIND_EYE) continue;
            float life = t - h.born();
            // Shapes not yet born are skipped. After birth, they grow in over 5 ticks.
            if (life < 0) continue;
            float in = Math.min(1f, life / 5f);
            Vec3 at = horrorAt(h, t, r);
            Vec3[] f = horrorFrame(h, t);
            float size = r * 0.26f * in;
            // The pupil is pushed 6% of size along the facing axis so it sits in front of the iris
            // disc.
            FxGeometry.sphereBand(fog, cam, at.add(f[0].scale(size * 0.06)),
                    f[0], size * 0.30f, -POLE, POLE, 2, 8, DEEP_INDIGO, THREAD_BLACK,
                    0.85f * in * inside * fade, 0.85f * in * inside * fade);
        }

        // The dark body of the thread, following the same line as the core thread.
        if (t >= threadTick) {
            Vec3 head = nose(t);
            Vec3 side = sideAxis();
            Vec3 prev = threadPoint(0, t, head, side);
            for (int i = 1; i <= THREAD_SEGS; i++) {
                Vec3 next = threadPoint(i / (double) THREAD_SEGS, t, head, side);
                FxGeometry.cylinder(fog, cam, prev, next, 0.032f * scale, 0.032f * scale, 3,
                        THREAD_BLACK, THREAD_BLACK, 0.88f * fade, 0.88f * fade);
                prev = next;
            }
        }
    }

    // ===== Primitives ==========================================================================

    private void drawRim(VertexConsumer buffer, Vec3 cam, float r) {
        Vec3 b = domeBase();
        Vec3 prev = b.add(r, 0, 0);
        for (int i = 1; i <= RIM_SEGS; i++) {
            double a = (Math.PI * 2 / RIM_SEGS) * i;
            Vec3 next = b.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            FxGeometry.cylinder(buffer, cam, prev, next, 0.035f * scale, 0.035f * scale, 3,
                    SEAM_PALE, SEAM_PALE, 0.34f * dome * fade, 0.34f * dome * fade);
            prev = next;
        }
    }

    private void drawSeam(VertexConsumer buffer, Vec3 cam, float r, float t) {
        // Seam line up the front of the shell; flickers until entry, then dims.
        float a = seam * fade * (entered ? 0.55f : 0.85f + 0.15f * (float) Math.sin(t * 0.5));
        // The seam starts slightly above the base and runs 1% outside the shell so it is not
        // hidden by the fill.
        Vec3 prev = shellPoint(0, 0.02, r * 1.01);
        for (int i = 1; i <= SEAM_SEGS; i++) {
            double lat = 1.530799946784973 * i / SEAM_SEGS;
            Vec3 next = shellPoint(0, lat, r * 1.01);
            FxGeometry.cylinder(buffer, cam, prev, next, 0.022f * scale, 0.022f * scale, 3,
                    SEAM_PALE, SEAM_PALE, a, a * 0.7f);
            prev = next;
        }
    }

    private void drawPulse(VertexConsumer buffer, Vec3 cam, float r, float t) {
        // Ring climbing up the dome interior, repeating.
        float k = ((t - shapeStart) % PULSE_PERIOD) / PULSE_PERIOD;
        double lat = k * 1.470799946784973;
        float a = (1f - k) * 0.30f * inside * fade;
        Vec3 b = domeBase();
        // Ring in the horizontal plane at that latitude.
        double h = Math.sin(lat) * r * 0.94;
        double w = Math.cos(lat) * r * 0.94;
        FxGeometry.ring(buffer, cam, b.x, b.y + h, b.z, (float) w, r * 0.10f,
                SHAPE_RED, a, 18);
    }

    // The horrors: each drifts on a slow orbit inside the dome and tumbles in its own frame.

    /** Position inside the dome volume on a slow, bounded orbit. */
    private Vec3 horrorAt(Horror h, float t, float r) {
        float life = t - h.born();
        // Each shape circles at its own start angle, and its latitude wobbles by ±0.25 around its
        // spawn value.
        double orbit = h.orbit() + life * 0.055;
        double lat = h.lat() + Math.sin(life * 0.06 + h.spin()) * 0.25;
        double rad = r * 0.46;
        return domeBase().add(Math.cos(orbit) * Math.cos(lat) * rad,
                r * 0.40 + Math.sin(lat) * rad * 0.45,
                Math.sin(orbit) * Math.cos(lat) * rad);
    }

    /** The horror's body frame, slowly turning over its life. */
    private Vec3[] horrorFrame(Horror h, float t) {
        return frameOf(h.spin() + (t - h.born()) * 0.09, h.tilt());
    }

    private void drawHorror(VertexConsumer buffer, Vec3 cam, Horror h, float t, float r) {
        float life = t - h.born();
        // Shapes added on a catch-up tick may have a born value ahead of t, so they are skipped
        // until it arrives.
        if (life < 0) return;
        float in = Math.min(1f, life / 5f);
        Vec3 at = horrorAt(h, t, r);
        float size = r * 0.26f * in;
        float a = 0.42f * in * inside * fade;
        Vec3[] f = horrorFrame(h, t);
        switch (h.kind()) {
            case KIND_JAW -> drawJaw(buffer, cam, at, f, size, a);
            case KIND_CRAWLER -> drawCrawler(buffer, cam, at, f, size, a, life);
            case KIND_EYE -> drawEye(buffer, cam, at, f, size, a, life);
            case KIND_CLAW -> drawClaw(buffer, cam, at, f, size, a, life);
            default -> { }
        }
    }

    /** A jaw: a gum bar along the frame's first axis with a row of shard teeth, longest in the
        middle. */
    private void drawJaw(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3[] f, float size, float a) {
        Vec3 gumA = at.subtract(f[0].scale(size));
        Vec3 gumB = at.add(f[0].scale(size));
        FxGeometry.cylinder(buffer, cam, gumA, gumB, size * 0.16f, size * 0.16f, 4,
                SHAPE_RED, SHAPE_RED, a, a);
        for (int i = 0; i < TEETH; i++) {
            // k runs from -0.5 to 0.5 across the teeth, so TEETH must stay above 1. The middle
            // tooth is 0.55·size long and the end teeth are 0.35·size.
            double k = i / (double) (TEETH - 1) - 0.5;
            Vec3 root = at.add(f[0].scale(k * size * 2));
            double len = size * (0.55 - Math.abs(k) * 0.4);
            FxGeometry.shard(buffer, cam, root, root.subtract(f[1].scale(len)),
                    size * 0.10f, SHAPE_RED, SHAPE_HOT, a);
        }
    }

    /** A crawling thing: a tapered body with legs on both sides that kick as it moves. */
    private void drawCrawler(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3[] f, float size,
                             float a, float life) {
        Vec3 head = at.add(f[0].scale(size * 0.75));
        Vec3 tail = at.subtract(f[0].scale(size * 0.85));
        FxGeometry.cylinder(buffer, cam, head, at, size * 0.16f, size * 0.30f, 5,
                SHAPE_HOT, SHAPE_RED, a, a);
        FxGeometry.cylinder(buffer, cam, at, tail, size * 0.30f, size * 0.12f, 5,
                SHAPE_RED, SHAPE_RED, a, a);
        for (int i = 0; i < LEGS; i++) {
            int sideSign = (i % 2 == 0) ? 1 : -1;
            // Integer division pairs the legs, giving offsets of -0.55, 0 and +0.55 times size.
            // The even/odd sign puts one leg of each pair on each side, which assumes LEGS is 6.
            double along = ((i / 2) - 1) * size * 0.55;
            Vec3 hip = at.add(f[0].scale(along)).add(f[2].scale(sideSign * size * 0.22));
            double kick = Math.sin(life * 0.5 + i * 1.1) * 0.35;
            Vec3 foot = hip.add(f[2].scale(sideSign * size * 0.7))
                    .subtract(f[1].scale(size * (0.45 + kick * 0.3)));
            FxGeometry.cylinder(buffer, cam, hip, foot, size * 0.08f, size * 0.04f, 3,
                    SHAPE_RED, SHAPE_HOT, a, a * 0.8f);
        }
    }

    /** An eye: an iris disc with slowly turning lashes around its rim. */
    private void drawEye(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3[] f, float size,
                         float a, float life) {
        // Iris: a disc facing along the frame's first axis.
        FxGeometry.disc(buffer, cam, at, f[0], size * 0.8f, 12,
                SHAPE_HOT, SHAPE_RED, a, a * 0.5f);
        for (int i = 0; i < 8; i++) {
            double ang = Math.PI / 4 * i + life * 0.03;
            Vec3 rim = at.add(f[1].scale(Math.cos(ang) * size * 0.8))
                    .add(f[2].scale(Math.sin(ang) * size * 0.8));
            Vec3 tip = at.add(f[1].scale(Math.cos(ang) * size * 1.1))
                    .add(f[2].scale(Math.sin(ang) * size * 1.1));
            FxGeometry.cylinder(buffer, cam, rim, tip, size * 0.05f, size * 0.02f, 3,
                    SHAPE_RED, SHAPE_HOT, a, a * 0.7f);
        }
    }

    /** A claw: a wrist and three hooked fingers opening and closing with a slow grip rhythm. */
    private void drawClaw(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3[] f, float size,
                          float a, float life) {
        Vec3 wrist = at.subtract(f[0].scale(size * 0.6));
        FxGeometry.cylinder(buffer, cam, wrist, at, size * 0.18f, size * 0.26f, 5,
                SHAPE_RED, SHAPE_HOT, a, a);
        // Grip swings between 0.05 and 0.65, so the outward reach of a tip, 0.5 − grip, goes from
        // 0.45 down to −0.15, curling the fingers back past the axis.
        double grip = 0.35 + 0.30 * Math.sin(life * 0.22);
        for (int i = 0; i < 3; i++) {
            double ang = Math.PI * 2 / 3 * i;
            Vec3 out = f[1].scale(Math.cos(ang)).add(f[2].scale(Math.sin(ang)));
            Vec3 mid = at.add(f[0].scale(size * 0.45)).add(out.scale(size * 0.5));
            Vec3 tip = mid.add(f[0].scale(size * 0.35)).add(out.scale(size * (0.5 - grip)));
            FxGeometry.cylinder(buffer, cam, at, mid, size * 0.12f, size * 0.08f, 4,
                    SHAPE_RED, SHAPE_RED, a, a);
            FxGeometry.shard(buffer, cam, mid, tip, size * 0.07f, SHAPE_RED, SHAPE_HOT, a);
        }
    }

    /** Orthonormal frame: a horizontal axis turned by spin, plus two axes tipped by tilt. */
    private static Vec3[] frameOf(double spin, double tilt) {
        // ax and az are horizontal and perpendicular. Tilt then rotates az and world up together
        // about ax, so the three returned axes stay orthonormal.
        Vec3 ax = new Vec3(Math.cos(spin), 0, Math.sin(spin));
        Vec3 az = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
        double c = Math.cos(tilt), s = Math.sin(tilt);
        Vec3 ay = new Vec3(az.x * s, c, az.z * s);
        Vec3 az2 = new Vec3(az.x * c, -s, az.z * c);
        return new Vec3[]{ax, ay, az2};
    }
}
