package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Hex: twelve shaped eyes hang on a tilted ring around the target and are read
 * in turn. The marked ones light up and fire lances into the target inside a
 * closing shell, then the ring breaks and the eyes fall away.
 */
final class HexFx extends AbstractMoveFx {

    private static final int RIM = 0xFF5E36A0;    // rim / unmarked eyes
    private static final int LIT = 0xFF9BE07A;    // green — a marked eye's lighting
    private static final int FIRE = 0xFFF6FFD0;   // pale cores
    private static final int UNLIT = 0xFF080310;  // eyes in the dark pass
    private static final int UNLIT_DEEP = 0xFF02010A;

    private static final int NOMINAL = 48;
    private static final int OPEN_N = 16;         // opening ends, the read begins
    private static final int READ_N = 28;         // read ends, the marked eyes fire
    private static final int BREAK_N = 38;        // ring breaks and falls
    private static final int MOVE_END_N = 48;

    private static final int MARKS = 12;          // twelve eyes
    private static final int[] MARKED = {2, 3, 7, 11};
    private static final int[] SIDES = {3, 4, 5, 6, 3, 4, 5, 6, 3, 4, 5, 6};
    private static final int[] INNER = {0, 1, 2, 3, 4, 5, 1, 0, 3, 2, 5, 4};
    private static final int PUPIL_FORMS = 6;
    private static final int FRAME_SIDES = 3;
    private static final int LENS_SIDES = 10;
    private static final int LID_SIDES = 8;

    private static final double RING_SPIN = 0.035;
    private static final double RING_TILT = 0.50;
    private static final double RING_PRECESS = 0.012;

    private static final double SCAN_WAKE = 0.60;
    private static final float LANCE_LIFE = 7f;
    private static final int LANCE_SIDES = 7;

    private static final int SHELL_RINGS = 4;
    private static final int SHELL_SIDES = 12;
    private static final float POLE = 1.5708f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final double GROUND_CLEAR = 0.18;
    private static final long LAYOUT_SEED = 0x4845580CL;

    private static final class Mark {
        int sides, inner;
        double bearing, lift;
        boolean marked;
        int seenAt = -1, litAt = -1;
        Vec3 fallOut;
        double spin;
        long seed;
    }

    private final Mark[] marks = new Mark[MARKS];
    private final int openEnd, readEnd, breakAt, moveEnd;
    private final double floorY;

    private boolean opened, fired, broken;
    private float shell;
    private int scanned = -1;

    HexFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each phase gets at least 6 ticks after the one before, so short durations still keep
        // open < read < break in order; moveEnd is then capped at duration and may fall below
        // breakAt + 6.
        openEnd = Math.max(4, beat(OPEN_N));
        readEnd = Math.max(openEnd + 6, beat(READ_N));
        breakAt = Math.max(readEnd + 6, beat(BREAK_N));
        moveEnd = Math.min(duration, Math.max(breakAt + 6, beat(MOVE_END_N)));
        floorY = targetBox.minY;

        // A fixed seed gives every cast the same layout of lifts, spins and seeds; the draw order
        // (lift, seed, spin) must stay as is, or every value after a change shifts.
        Random seeded = new Random(LAYOUT_SEED);
        for (int i = 0; i < MARKS; i++) {
            Mark m = new Mark();
            m.sides = SIDES[i];
            m.inner = INNER[i];
            // Bearings are evenly spaced at 2π/12, so eye i sits at i*30° before spin; only lift,
            // spin and seed come from the seeded Random.
            m.bearing = Math.PI * 2.0 / MARKS * i;
            m.lift = (seeded.nextDouble() - 0.5) * 0.28;
            m.marked = isMarked(i);
            m.seed = seeded.nextLong();
            m.spin = (seeded.nextDouble() - 0.5) * 0.30;
            // where a falling eye drifts: straight away from the body
            m.fallOut = new Vec3(Math.cos(m.bearing), 0, Math.sin(m.bearing));
            marks[i] = m;
        }
        // This runs after all twelve marks exist, because clashes(i) compares mark i only against
        // marks 0..i-1 that are already final.
        makeFiguresUnique();
    }

    /** Polygon+mark combos stay distinct around the ring. */
    private void makeFiguresUnique() {
        // Mark 0 is never changed; each later mark steps its inner form until its (sides, inner)
        // pair differs from every earlier one, giving up after PUPIL_FORMS tries.
        for (int i = 1; i < MARKS; i++) {
            for (int attempt = 0; attempt < PUPIL_FORMS && clashes(i); attempt++) {
                marks[i].inner = (marks[i].inner + 1) % PUPIL_FORMS;
            }
        }
    }

    private boolean clashes(int i) {
        for (int j = 0; j < i; j++) {
            // sides*8+inner is a unique key only while inner stays below 8; PUPIL_FORMS is 6, so
            // two marks share a key only when both sides and inner match.
            if (marks[i].sides * 8 + marks[i].inner == marks[j].sides * 8 + marks[j].inner) return true;
        }
        return false;
    }

    private static boolean isMarked(int i) {
        for (int k : MARKED) if (k == i) return true;
        return false;
    }

    private int beat(int nominal) {
        // Scales a beat written for a 48-tick move to the real duration, e.g. nominal 16 over 24
        // ticks rounds to 8; never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // --- the ring ---

    private double bodySpan() {
        return Math.max(0.8, targetBox.getSize());
    }

    private double ringRadius() {
        return Math.max(0.9, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 + bodySpan() * 0.55);
    }

    private double ringY() {
        return targetBox.minY + targetBox.getYsize() * 0.55;
    }

    private double ringSpin(float t) {
        return t * RING_SPIN;
    }

    /** The tilted circle's basis at time t — precesses slowly so time reads. */
    private Vec3[] ringPlane(float t) {
        double prec = t * RING_PRECESS;
        Vec3 axis = new Vec3(Math.sin(RING_TILT) * Math.cos(prec),
                Math.cos(RING_TILT),
                Math.sin(RING_TILT) * Math.sin(prec));
        return axisPlane(axis);
    }

    /** A point on the tilted ring. */
    private Vec3 onOrbit(Vec3[] f, double a, double r) {
        return targetCenter.add(f[0].scale(Math.cos(a) * r)).add(f[1].scale(Math.sin(a) * r));
    }

    /** Eye centre at time t: orbits the tilted ring, then falls on break, never below the floor. */
    private Vec3 markAt(Mark m, float t) {
        Vec3[] f = ringPlane(t);
        Vec3 p = onOrbit(f, m.bearing + ringSpin(t), ringRadius())
                .add(0, m.lift * bodySpan(), 0);
        // The broken flag is checked as well as t, so the fall starts only once breakRing has run,
        // even if a render frame's t is already past breakAt.
        if (broken && t > breakAt) {
            // k runs 0 to 1 over the fall; outward drift is linear in k and the drop is quadratic,
            // so eyes slide out first and then sink faster.
            float k = (t - breakAt) / Math.max(1, moveEnd - breakAt);
            Vec3 flat = new Vec3(p.x - targetCenter.x, 0, p.z - targetCenter.z);
            // An eye directly above or below the centre has no horizontal offset to normalize, so
            // it falls along its fixed bearing direction instead.
            Vec3 out = flat.lengthSqr() < 1e-6 ? m.fallOut : flat.normalize();
            p = p.add(out.scale(bodySpan() * 1.6 * k)).add(0, -bodySpan() * 0.9 * k * k, 0);
        }
        double low = floorY + GROUND_CLEAR;
        // Clamps every eye, ring or falling, to GROUND_CLEAR above the target's feet so none sinks
        // into the floor.
        return p.y < low ? new Vec3(p.x, low, p.z) : p;
    }

    /** Which figure the hex is reading this beat, or -1. */
    private int scanIndex() {
        // Reading covers ages openEnd+1 through readEnd; k maps that span onto indices 0..11,
        // clamped so the last tick still reads eye 11.
        if (age <= openEnd || age > readEnd) return -1;
        float k = (age - openEnd - 1f) / Math.max(1, readEnd - openEnd - 1);
        return Math.max(0, Math.min(MARKS - 1, (int) (k * MARKS)));
    }

    /** Bearing of the eye being read at t. */
    private double scanBearing(float t) {
        // Same mapping as scanIndex but continuous in t, so the sweep beam glides between eyes
        // rather than jumping.
        float k = Math.max(0f, Math.min(1f, (t - openEnd - 1f) / Math.max(1, readEnd - openEnd - 1)));
        double idx = Math.min(MARKS - 1f, k * MARKS);
        return Math.PI * 2.0 / MARKS * idx + ringSpin(t);
    }

    @Override
    protected void onTick() {
        if (age <= openEnd) open();
        else if (age <= readEnd) read();

        // These checks are independent ifs, not else-ifs, so a move short enough to pass several
        // phase edges in one tick still fires, settles and breaks in order.
        if (!fired && age > readEnd) fire();
        if (fired && age < breakAt) settle();
        if (!broken && age >= breakAt) breakRing();
        if (broken) fall();

        // The shell flashes to 1 on fire and then decays by 14% a tick, e.g. about 0.22 after ten
        // ticks; rendering stops it below 0.03.
        shell *= 0.86f;
    }

    /** Opening: the ring gathers and motes draw inward toward the target. */
    private void open() {
        if (!opened) {
            opened = true;
            channelSelf(breakAt);
            sound(targetCenter, SoundEvents.SCULK_CLICKING, 0.55f, 0.95f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.6f, 0.6f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.4f, 0.55f);
        }
        gatherSelf(0.35f);
        if (age % 4 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 0.55f + age * 0.02f);
        }
        if (age % 2 == 0) {
            // motes drawing inward from a random eye
            Mark m = marks[rnd.nextInt(MARKS)];
            Vec3 at = markAt(m, age);
            Vec3 inward = targetCenter.subtract(at);
            if (inward.lengthSqr() > 1e-6) {
                mote(at.add(jitter(0.10)), inward.normalize().scale(0.02),
                        12 + rnd.nextInt(6), 0.04f * scale, RIM, LIT, -0.002f, 0.95f);
            }
        }
    }

    /** Reads the eyes in turn; the marked ones light up. */
    private void read() {
        gatherSelf(0.45f);
        // Reissued at the read's midpoint so the self channel lasts out to breakAt.
        if (age == (openEnd + readEnd) / 2) channelSelf(breakAt - age);

        int at = scanIndex();
        // The read is idempotent per index; a tick that skips ahead several eyes reads every eye
        // in between, so none is left with seenAt unset.
        if (at < 0 || at == scanned) return;
        for (int i = scanned + 1; i <= at; i++) {
            Mark m = marks[i];
            Vec3 p = markAt(m, age);
            m.seenAt = age;
            sound(p, SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f, 0.7f);
            if (m.marked) {
                m.litAt = age;
                sound(p, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.5f);
                sound(p, SoundEvents.AMETHYST_BLOCK_PLACE, 0.3f, 1.8f);
                for (int k = 0; k < 8; k++) { // pale sparks around the lit eye
                    mote(p.add(jitter(0.12)), jitter(0.05), 10 + rnd.nextInt(6),
                            0.04f * scale, LIT, FIRE, -0.002f, 0.94f);
                }
            }
        }
        scanned = at;
    }

    /** The marked eyes fire: the strike, a burst of motes, the shell closes. */
    private void fire() {
        fired = true;
        // Starting the shell at 1 is what triggers the closing-shell draw in renderCore.
        shell = 1f;

        strikeTarget(1.3f, React.COWER);
        traumaNear(0.7f, 28.0);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.85f);
        sound(impactPoint, SoundEvents.SOUL_ESCAPE.value(), 0.9f, 0.65f);
        sound(impactPoint, SoundEvents.CHAIN_HIT, 0.6f, 0.6f);

        // scatter shards radiating from the shell
        for (int i = 0; i < 28; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
            mote(targetCenter.add(out.scale(bodySpan() * 0.4)), out.scale(0.10 + rnd.nextDouble() * 0.16),
                    14 + rnd.nextInt(10), 0.05f * scale, FIRE, LIT, 0.004f, 0.95f);
        }
        // dark puffs around the body
        for (int i = 0; i < 8; i++) {
            puff(onTargetBody(), jitter(0.03).add(0, 0.02, 0), 26 + rnd.nextInt(10), 0.28f, 0.035f, UNLIT, 0.28f);
        }
    }

    /** Holds the target down until the ring breaks. */
    private void settle() {
        pressTarget(0.3f);
        if (age % 3 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 0.52f);
            mote(onTargetBody(), jitter(0.04), 10, 0.04f * scale, LIT, FIRE, 0f, 0.94f);
        }
    }

    /** The ring breaks — glass and amethyst shatter met by a bell. */
    private void breakRing() {
        broken = true;
        sound(targetCenter, SoundEvents.GLASS_BREAK, 0.8f, 0.8f);
        sound(targetCenter, SoundEvents.AMETHYST_BLOCK_BREAK, 0.7f, 0.85f);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 0.55f);
    }

    /** Fading ticks while motes drift off the falling eyes. */
    private void fall() {
        if (age % 3 == 0) {
            float k = Math.min(1f, (age - breakAt) / (float) Math.max(1, moveEnd - breakAt));
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f * (1f - k), 0.5f);
        }
        if (age % 2 == 0) {
            // a mote drifting off a falling eye
            Mark m = marks[rnd.nextInt(MARKS)];
            Vec3 at = markAt(m, age);
            mote(at, m.fallOut.scale(0.03).add(0, -0.02, 0), 12 + rnd.nextInt(6),
                    0.035f * scale, m.marked ? LIT : RIM, RIM, 0.004f, 0.96f);
        }
    }

    // --- rendering ---

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float on = presence(t);

        if (on > 0.02f) {
            for (Mark m : marks) {
                if (m.litAt < 0) {
                    drawSocket(buffer, cam, m, t, RIM, 0.10f * on * fade);
                } else {
                    // A lit eye brightens from rim to green over three ticks after it was read.
                    float heat = Math.min(1f, (t - m.litAt) / 3f);
                    drawEye(buffer, cam, camLeft, camUp, m, t, FxGeometry.lerpColor(RIM, LIT, heat), FIRE, heat * on * fade);
                }
            }
        }
        drawScan(buffer, cam, camLeft, camUp, t);
        drawLances(buffer, cam, t);

        // the closing shell after the eyes fire
        if (shell > 0.03f) {
            float close = 1f - shell;
            // The shell shrinks as it closes, from 0.85 to 0.30 body spans.
            float r = (float) (bodySpan() * (0.85 - 0.55 * close));
            // The lower latitude is cut where the sphere would pass below GROUND_CLEAR; the ratio
            // is clamped to [-1, 0] so asin stays defined and the band never starts above the
            // equator.
            float latLow = (float) Math.asin(Math.max(-1.0, Math.min(0.0, -(targetCenter.y - (floorY + GROUND_CLEAR)) / r)));
            FxGeometry.sphereBand(buffer, cam, targetCenter, UP, r, latLow, POLE, SHELL_RINGS, SHELL_SIDES,
                    RIM, LIT, 0.35f * shell * fade, 0.55f * shell * fade);
            Vec3 ringAt = new Vec3(targetCenter.x, Math.max(targetCenter.y, floorY + bodySpan() * 0.5), targetCenter.z);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, ringAt,
                    (float) (bodySpan() * (0.5 + close * 1.9)), (float) (bodySpan() * 0.07),
                    FIRE, 0.5f * shell * fade, 22);
        }
    }

    /** The read sweep: a vertical beam at the current bearing with a trailing arc. */
    private void drawScan(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= openEnd || t > readEnd + 1f) return;
        // The sweep fades out over the two ticks after readEnd instead of vanishing at once.
        float on = Math.min(1f, (readEnd + 1f - t) / 2f);
        if (on <= 0.02f) return;
        double b = scanBearing(t);
        Vec3 at = onOrbit(ringPlane(t), b, ringRadius());
        Vec3 foot = new Vec3(at.x, floorY + 0.10, at.z);
        Vec3 crown = new Vec3(at.x, ringY() + bodySpan() * 0.5, at.z);
        FxGeometry.cylinder(buffer, cam, foot, crown, (float) (bodySpan() * 0.05), 0f, 6, FIRE, RIM, 0.8f * on * fade, 0f);
        // the arc trailing behind the sweep
        MoveFxDraw.camArc(buffer, cam, camLeft, camUp, targetCenter, (float) ringRadius(),
                (float) (bodySpan() * 0.05), FIRE, 0.4f * on * fade, 8, b - SCAN_WAKE, b);
    }

    /** How visible the ring is right now — riding the open/break/finish curve. */
    private float presence(float t) {
        if (dying) return fade;
        // Fades in over openEnd-2 ticks so the ring is fully shown a little before the read
        // starts; the max guards the division when openEnd is small.
        if (t <= openEnd) return Math.min(1f, t / Math.max(1, openEnd - 2));
        if (!broken) return 1f;
        // After the break, visibility falls linearly to zero by moveEnd.
        return Math.max(0f, 1f - (t - breakAt) / Math.max(1, moveEnd - breakAt));
    }

    /** An eye: lens disc, polygon socket, lid seam, pupil mark and lid arc. */
    private void drawEye(VertexConsumer out, Vec3 cam, Vector3f camLeft, Vector3f camUp, Mark m, float t,
                         int lens, int markColor, float alpha) {
        if (alpha <= 0.01f) return;
        Vec3 at = markAt(m, t);
        Vec3[] f = eyePlane(at);
        // Shapes stay fixed to the eye plane until the break, then each eye tumbles at its own
        // seeded rate.
        double turn = broken ? m.spin * (t - breakAt) : 0.0;
        double r = lensR();
        float tube = (float) (r * 0.13);
        float open = 1f - lid(m, t);

        // the lens disc, dimming as the lid comes down
        FxGeometry.disc(out, cam, at, faceOf(at), (float) r, LENS_SIDES,
                lens, markColor, alpha * (0.35f + 0.55f * open), alpha * 0.15f);
        drawSocketAt(out, cam, at, f, m, turn, r, tube, lens, markColor, alpha);

        // the seam: two strokes that part as the eye opens
        double slit = r * (0.05 + 0.05 * open);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 a = at.add(f[0].scale(slit * s)).add(f[1].scale(-r * 0.62));
            Vec3 b = at.add(f[0].scale(slit * s)).add(f[1].scale(r * 0.62));
            FxGeometry.cylinder(out, cam, a, b, tube * 0.8f, tube * 0.8f, 3, markColor, lens, alpha, alpha * 0.7f);
        }
        drawPupilMark(out, cam, at, f, m, turn, r, tube, lens, markColor, alpha);

        // the lid arc, widening as the eye closes
        double span = Math.PI * (0.35 + 1.6 * (1f - open));
        MoveFxDraw.camArc(out, cam, camLeft, camUp, at, (float) (r * 1.05), tube * 1.6f, lens, alpha * 0.85f,
                LID_SIDES, POLE - span * 0.5, POLE + span * 0.5);
    }

    /** A bare polygon socket for an eye that is not lit. */
    private void drawSocket(VertexConsumer out, Vec3 cam, Mark m, float t, int color, float alpha) {
        if (alpha <= 0.01f) return;
        Vec3 at = markAt(m, t);
        Vec3[] f = eyePlane(at);
        double r = lensR();
        drawSocketAt(out, cam, at, f, m, broken ? m.spin * (t - breakAt) : 0.0, r, (float) (r * 0.13), color, color, alpha);
    }

    /** The socket rim: an n-gon of stroke cylinders in the eye plane. */
    private void drawSocketAt(VertexConsumer out, Vec3 cam, Vec3 at, Vec3[] f, Mark m, double turn,
                              double r, float tube, int color, int markColor, float alpha) {
        Vec3 prev = corner(at, f, r * 1.05, turn, 0, m.sides);
        for (int i = 1; i <= m.sides; i++) {
            Vec3 next = corner(at, f, r * 1.05, turn, i, m.sides);
            FxGeometry.cylinder(out, cam, prev, next, tube, tube, FRAME_SIDES, color, markColor, alpha, alpha);
            prev = next;
        }
    }

    /** The pupil mark: one of six forms — none, bar, hexagon, three rays, inner polygon, chord. */
    private void drawPupilMark(VertexConsumer out, Vec3 cam, Vec3 at, Vec3[] f, Mark m, double turn,
                               double r, float tube, int color, int markColor, float alpha) {
        switch (m.inner) {
            case 0 -> { }
            case 1 -> FxGeometry.cylinder(out, cam, at.add(f[0].scale(-r * 0.7)),
                    at.add(f[0].scale(r * 0.7)), tube * 0.7f, tube * 0.7f, 3, markColor, color, alpha, alpha);
            case 2 -> {
                Vec3 p = corner(at, f, r * 0.42, turn, 0, 6);
                for (int i = 1; i <= 6; i++) {
                    Vec3 n = corner(at, f, r * 0.42, turn, i, 6);
                    FxGeometry.cylinder(out, cam, p, n, tube * 0.6f, tube * 0.6f, 3, markColor, color, alpha, alpha);
                    p = n;
                }
            }
            case 3 -> {
                for (int i = 0; i < 3; i++) {
                    FxGeometry.cylinder(out, cam, corner(at, f, r * 1.05, turn, i, 3),
                            corner(at, f, r * 1.45, turn, i, 3), tube * 0.7f, 0f, 3,
                            markColor, color, alpha, alpha * 0.3f);
                }
            }
            case 4 -> {
                // Turning by half a side puts the inner polygon's corners between the socket's
                // corners.
                double off = Math.PI / m.sides;
                Vec3 p = corner(at, f, r * 0.72, turn + off, 0, m.sides);
                for (int i = 1; i <= m.sides; i++) {
                    Vec3 n = corner(at, f, r * 0.72, turn + off, i, m.sides);
                    FxGeometry.cylinder(out, cam, p, n, tube * 0.6f, tube * 0.6f, 3, markColor, color, alpha, alpha);
                    p = n;
                }
            }
            // The default case covers inner form 5: a chord from corner 0 to corner 2 of the
            // socket.
            default -> FxGeometry.cylinder(out, cam, corner(at, f, r * 1.05, turn, 0, m.sides),
                    corner(at, f, r * 1.05, turn, 2, m.sides), tube * 0.7f, tube * 0.7f, 3, markColor, color, alpha, alpha);
        }
    }

    /** Lid closure, 0 open to 1 shut. */
    private float lid(Mark m, float t) {
        // An eye that was never read stays shut; a read eye opens over two ticks.
        if (m.seenAt < 0) return 1f; // never read: shut
        float since = t - m.seenAt;
        if (since <= 0f) return 1f;
        float open = Math.min(1f, since / 2f);
        // Lit eyes stay open; unmarked ones start closing two ticks after the read and are shut
        // again three ticks later.
        if (m.litAt >= 0) return 1f - open;
        float reseal = Math.max(0f, Math.min(1f, (since - 2f) / 3f)); // unmarked eyes close again
        return Math.min(1f, (1f - open) + reseal);
    }

    private double lensR() {
        return bodySpan() * 0.18;
    }

    private Vec3 faceOf(Vec3 at) {
        Vec3 face = targetCenter.subtract(at);
        return face.lengthSqr() < 1e-6 ? dir : face.normalize();
    }

    private Vec3[] eyePlane(Vec3 at) {
        return planeOf(faceOf(at));
    }

    /** Lances from each lit eye into the target, dying down after the fire. */
    private void drawLances(VertexConsumer buffer, Vec3 cam, float t) {
        if (!fired) return;
        float k = 1f - Math.max(0f, Math.min(1f, (t - readEnd) / LANCE_LIFE));
        if (k <= 0.03f) return;
        for (Mark m : marks) {
            if (m.litAt < 0) continue;
            Vec3 from = markAt(m, t);
            // Lances stop short of the centre, at least 0.3 blocks out, so they end on the body
            // surface instead of meeting at one point.
            Vec3 into = targetCenter.add(from.subtract(targetCenter).normalize().scale(Math.max(0.3, bodySpan() * 0.3)));
            FxGeometry.cylinder(buffer, cam, from, into, (float) (bodySpan() * 0.10 * k), 0f,
                    LANCE_SIDES, LIT, FIRE, 0.7f * k * fade, 0.95f * k * fade);
            FxGeometry.cylinder(buffer, cam, from, into, (float) (bodySpan() * 0.20 * k),
                    (float) (bodySpan() * 0.03 * k), LANCE_SIDES, RIM, LIT, 0.2f * k * fade, 0.1f * k * fade);
        }
    }

    // --- dark pass ---

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float on = presence(t);
        if (on <= 0.02f) return;
        for (Mark m : marks) {
            // unlit eyes always; lit eyes only shortly after lighting
            if (m.litAt >= 0 && t - m.litAt > 3f) continue;
            drawEye(fog, cam, camLeft, camUp, m, t, UNLIT, UNLIT_DEEP, 0.8f * on * fade);
        }
    }

    // --- geometry ---

    /** Polygon corner i of n at turn offset, in the eye plane. */
    private static Vec3 corner(Vec3 centre, Vec3[] f, double radius, double turn, int i, int n) {
        double a = turn + Math.PI * 2.0 / n * i;
        return centre.add(f[0].scale(Math.cos(a) * radius)).add(f[1].scale(Math.sin(a) * radius));
    }

    private static Vec3[] axisPlane(Vec3 axis) {
        // A zero axis falls back to world up; the reference switches to the x axis when the axis
        // is almost vertical, so the cross product never collapses.
        Vec3 up = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
        Vec3 ref = Math.abs(up.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = up.cross(ref).normalize();
        return new Vec3[] { u, up.cross(u).normalize() };
    }

    /** In-plane basis (side, up) perpendicular to the face direction. */
    private static Vec3[] planeOf(Vec3 face) {
        Vec3 side = face.cross(UP);
        // A face pointing straight up or down has no horizontal side, so the x axis is used
        // instead.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(face);
        return new Vec3[] { side, up.lengthSqr() < 1e-6 ? UP : up.normalize() };
    }
}
