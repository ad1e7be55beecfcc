package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Mean Look: two eyes open on the caster's face, a ribbed tube reaches from
 * each one to the target's head, and a ring of posts closes around the
 * target's feet and holds it before everything fades out.
 *
 * <p>
 * Stages: the eyes open until {@code stareEnd}, the tubes reach until
 * {@code reachEnd}, the foot ring locks and shuts until {@code holdEnd}, then
 * the tubes fade away.
 */
final class MeanLookFx extends AbstractMoveFx {

    /** Near-black void. */
    private static final int VOID = 0xFF07070B;
    /** The dark at the edges of the void shapes. */
    private static final int VOID_EDGE = 0xFF15121C;
    /** Bone-white eye rims, leading rib and post tips. */
    private static final int BONE = 0xFFF2EDDF;
    /** Tube ribs, foot ring and posts. */
    private static final int VIOLET = 0xFF6A4E8C;
    /** Inner foot ring and the colour motes fade to. */
    private static final int VIOLET_DIM = 0xFF2E2140;

    /** Nominal beat layout at 44 ticks; every stage scales from here. */
    private static final int NOMINAL_TICKS = 44;
    /** The eyes opening. */
    private static final int STARE_END_N = 12;
    /** The tubes travelling their length to your head. */
    private static final int REACH_END_N = 26;
    /** Closing the foothold around you. */
    private static final int HOLD_END_N = 36;

    /** Stations down one tube; finer is prettier, coarser is lighter. */
    private static final int TUBE_SEGS = 5;
    private static final int TUBE_SIDES = 10;
    /** Bone rings swarming each tube while it crosses. */
    private static final int RIBS = 5;
    private static final int RIB_SIDES = 8;
    private static final int RIB_TUBE_SIDES = 3;

    /** Sides of each eye's dark disc. */
    private static final int EYE_SIDES = 14;

    private static final int RING_POSTS = 12;
    private static final int RING_SEGS = 34;

    /** Eye geometry, all in face spans. */
    private static final double EYE_OPEN = 0.40;
    private static final double EYE_REST = 0.09;
    private static final double EYE_SPREAD = 0.19;
    private static final double EYE_LIFT = 0.10;

    /** Tube bore, as a fraction of the body -- the tubes are thick worms. */
    private static final double TUBE_BORE = 0.30;
    /** How far a rib swells above the bore at its widest. */
    private static final double RIB_SWELL = 1.18;
    /** Fraction of the tube length a rib advances per tick. */
    private static final double RIB_SPEED = 0.055;

    /** Footprint multiplier for the ring when it opens and when it shuts. */
    private static final double RING_OPEN = 2.00;
    private static final double RING_SHUT = 1.05;
    /** Post height as a fraction of the body. */
    private static final double POST_HEIGHT = 0.26;

    /** Ticks over which the tubes fade out after the hold. */
    private static final float RELEASE_FADE = 6f;

    private static final float HALF_PI = (float) (Math.PI / 2);

    private final int stareEnd;
    private final int reachEnd;
    private final int holdEnd;
    private final double bodySpan;

    private boolean locked;
    private boolean released;

    /** 1 the tick the ring snaps shut, decaying to 0 -- the lock flash. */
    private float ringKick;

    MeanLookFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        stareEnd = beat(STARE_END_N);
        // Each stage is forced to outlast the one before, so a short duration cannot collapse a
        // stage to zero ticks; at least 6 ticks of reach and 5 of hold always remain.
        reachEnd = Math.max(stareEnd + 6, beat(REACH_END_N));
        holdEnd = Math.max(reachEnd + 5, beat(HOLD_END_N));
        // Smaller bodies are treated as 0.9 blocks, so eyes, tubes and posts never shrink below a
        // readable size.
        bodySpan = Math.max(0.9, targetBox.getSize());
    }

    private int beat(int nominalTicks) {
        // Scales a nominal tick to the actual duration, e.g. at 22 ticks STARE_END_N 12 becomes 6;
        // never below 1, which also keeps the divisions by stareEnd from dividing by zero.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL_TICKS));
    }

    /** The face plane stretches with the body, but not to infinity. */
    private double faceSpan() {
        return Math.max(0.7, Math.min(2.0, bodySpan));
    }

    private float bore() {
        // The bore is a third of the body but kept between 0.38 and 1.1, so a tiny target still
        // gets a visible worm and a huge one does not swallow the screen.
        return (float) Math.max(0.38, Math.min(1.1, bodySpan * TUBE_BORE));
    }

    /** Horizontal unit vector across the face. */
    private Vec3 flatSide() {
        // Perpendicular to dir in the horizontal plane; when dir points straight up or down this
        // is near zero, so a fixed x axis is used instead of normalizing a zero vector.
        Vec3 s = new Vec3(-dir.z, 0, dir.x);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /**
     * Eye {@code s} is -1 (left) or 1 (right): spread sideways from the mouth
     * and lifted a little above it.
     */
    private Vec3 eye(int s) {
        return mouth()
                .add(flatSide().scale(s * faceSpan() * EYE_SPREAD))
                .add(0, faceSpan() * EYE_LIFT, 0);
    }

    /**
     * Where eye {@code s} looks: near the top of your body, pulled slightly
     * toward the caster and offset sideways by {@code s}; 0 is the middle.
     */
    private Vec3 stareAt(int s) {
        // Targets under 0.6 blocks tall are treated as 0.6, so the meeting point stays above the
        // feet.
        double h = Math.max(0.6, targetBox.getYsize());
        Vec3 meet = new Vec3(impactPoint.x, targetBox.maxY - h * 0.22, impactPoint.z);
        return meet
                .subtract(dir.scale(h * 0.06))
                .add(flatSide().scale(s * Math.max(0.16, targetBox.getXsize() * 0.22)));
    }

    private static float ease(float k) {
        // Clamps to 0..1 before the smoothstep, so callers may pass ages outside a stage and get 0
        // or 1.
        float c = k < 0 ? 0 : (k > 1 ? 1 : k);
        return c * c * (3 - 2 * c);
    }

    /** How open the eyes are, 0 shut to 1 fully staring. */
    private float open(float t) {
        return ease(t / stareEnd);
    }

    /** How far the tubes have travelled, 0 at the eye, 1 at your head. */
    private float reach(float t) {
        if (t <= stareEnd) {
            return 0f;
        }
        // The divisor is at least 1 even if the two stage ends coincide.
        return ease((t - stareEnd) / Math.max(1, reachEnd - stareEnd));
    }

    /** Tube strength, full until the hold ends, then a short taper into nothing. */
    private float tubeAlpha(float t) {
        if (t <= holdEnd) {
            return 1f;
        }
        // Falls linearly from 1 to 0 over RELEASE_FADE ticks after holdEnd and stays at 0.
        return Math.max(0f, 1f - (t - holdEnd) / RELEASE_FADE);
    }

    /** How far the foothold has closed, 0 fully open to 1 at your body. */
    private float shut(float t) {
        if (t <= reachEnd) {
            return 0f;
        }
        return ease((t - reachEnd) / Math.max(1, holdEnd - reachEnd));
    }

    /** Ring footprint radius at age {@code t}: wide and shrinking. */
    private double ringRadius(float t) {
        // The footprint is half the wider horizontal side, at least 0.55, so the ring clears the
        // target's box.
        double foot = Math.max(0.55, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
        // Interpolates the multiplier from RING_OPEN down to RING_SHUT as the ring shuts, e.g.
        // 2.00 at 0 and 1.05 at 1.
        double k = RING_OPEN + (RING_SHUT - RING_OPEN) * shut(t);
        // A slow shiver, so it never reads as a CAD circle.
        return foot * k * (1 + 0.03 * Math.sin(t * 0.13));
    }

    /**
     * Two orthonormal vectors spanning the plane perpendicular to
     * {@code axis}, returned as {@code [u, v]}. Switches the reference vector
     * when the axis points nearly straight up.
     */
    private static Vec3[] planeOf(Vec3 axis) {
        Vec3 up = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // A reference vector close to parallel with the axis would make the cross product vanish,
        // so x is used once |y| reaches 0.9.
        Vec3 ref = Math.abs(up.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = up.cross(ref).normalize();
        // u and up are already unit and perpendicular, so v is unit too; normalizing only guards
        // rounding.
        Vec3 v = up.cross(u).normalize();
        return new Vec3[] { u, v };
    }

    /**
     * A hoop -- a ring of {@code sides} chord cylinders around {@code axis},
     * so from the front it reads as a round frame with real thickness, not a
     * flat disc. Used for the ribs of a tube and for the rim of each eye.
     */
    private static void hoop(VertexConsumer buffer, Vec3 cam, Vec3 centre,
                             Vec3 axis, float radius, float tube, int sides,
                             int color, float alpha) {
        // Skips nearly invisible hoops entirely, since each one costs sides cylinders.
        if (alpha <= 0.01f) {
            return;
        }
        Vec3[] f = planeOf(axis);
        // The walk starts at angle 0 and ends at i == sides, which lands back on the start and
        // closes the loop.
        Vec3 prev = centre.add(f[0].scale(radius));
        for (int i = 1; i <= sides; i++) {
            double a = (2 * Math.PI / sides) * i;
            Vec3 next = centre.add(f[0].scale(Math.cos(a) * radius)).add(f[1].scale(Math.sin(a) * radius));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, 3, color, color, alpha, alpha);
            prev = next;
        }
    }

    @Override
    protected void onTick() {
        // Decays every tick whether or not anything is locked, so the lock flash fades by about
        // 14% per tick.
        ringKick *= 0.86f;

        // The branches below are independent ifs, not else-ifs, so the tick at stareEnd both
        // widens and sends the tubes.
        if (age == 1) {
            flatten();
        }
        if (age <= stareEnd) {
            widen();
        }
        if (age == stareEnd) {
            sendTubes();
        }
        if (age > stareEnd && age < reachEnd) {
            closing();
        }
        // locked makes this fire once; using >= rather than == still locks if reachEnd is passed
        // without a tick landing on it.
        if (age >= reachEnd && !locked) {
            lock();
        }
        // Only runs after lock() has set locked, which on the reachEnd tick happens just above, so
        // hold starts that same tick.
        if (locked && age <= holdEnd) {
            hold();
        }
        // released keeps the release sound to a single play.
        if (age > holdEnd && !released) {
            release();
        }
    }

    private void flatten() {
        // Channels until holdEnd, the same point where the tubes start to fade.
        channelSelf(holdEnd);
        Vec3 m = mouth();

        sound(m, SoundEvents.WARDEN_TENDRIL_CLICKS, 0.30f, 0.60f);
        // The mouth opening: layered hits so the moment has thickness rather
        // than being a single UI-style ping.
        sound(m, SoundEvents.CANDLE_EXTINGUISH, 0.32f, 0.60f);
        sound(m, SoundEvents.NOTE_BLOCK_BASS.value(), 0.28f, 0.50f);
    }

    private void widen() {
        gatherSelf(0.40f);

        if (age % 4 == 0) {
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.09f, 0.52f);
            // Bone motes welling at the rims of each opening eye.
            for (int s = -1; s <= 1; s += 2) {
                // Places each mote at the current edge of its eye: s picks the side, and the
                // offset grows with how open the eye is.
                Vec3 rim = eye(s).add(flatSide().scale(s * faceSpan() * EYE_OPEN * open(age)));
                mote(rim, jitter(0.015), 10 + rnd.nextInt(5), 0.030f, BONE, VIOLET_DIM,
                        0f, 0.96f);
            }
        }
    }

    private void sendTubes() {
        braceSelf(0.55f);
        Vec3 m = mouth();
        sound(m, SoundEvents.SOUL_ESCAPE.value(), 0.32f, 0.75f);
        sound(m, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.30f, 0.62f);
        sound(m, SoundEvents.NOTE_BLOCK_BASS.value(), 0.25f, 0.50f);
    }

    private void closing() {
        braceSelf(0.45f);
        if (age % 3 == 0) {
            float k = reach(age);
            // The clicks follow the tube head and drop in pitch as it nears you.
            Vec3 firstAtYou = eye(1).lerp(stareAt(1), k);
            // Pitch falls from 0.85 toward 0.55 as the tube nears, floored at 0.5.
            sound(firstAtYou, SoundEvents.NOTE_BLOCK_BASS.value(), 0.10f, Math.max(0.5f, 0.85f - k * 0.30f));
        }
    }

    private void lock() {
        locked = true;
        ringKick = 1f;

        Vec3 grip = stareAt(0);
        // The lock clack: two hits in the same tick, the second a touch louder
        // and lower.
        sound(grip, SoundEvents.PLAYER_HURT_FREEZE, 0.32f, 0.55f);
        sound(grip, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.50f);
        sound(ground(), SoundEvents.SOUL_SAND_PLACE, 0.32f, 0.60f);

        traumaNear(0.09f, 14.0);
        strikeTarget(0.40f, React.FREEZE);

        // Ground reaction: violet motes and dark smoke at each post position.
        for (int i = 0; i < RING_POSTS; i++) {
            double a = (2 * Math.PI / RING_POSTS) * i;
            // Uses the ring radius at the lock age, so the motes land where the ring is first
            // drawn.
            Vec3 foot = MoveFxDraw.onFlatRing(ground().add(0, 0.05, 0), (float) ringRadius(age), a);
            mote(foot, new Vec3(0, 0.03, 0), 14 + rnd.nextInt(6), 0.032f,
                    VIOLET, VIOLET_DIM, 0.002f, 0.96f);
            puff(foot, new Vec3(0, 0.012, 0), 20 + rnd.nextInt(8), 0.16f, 0.02f,
                    VOID_EDGE, 0.22f);
        }
    }

    private void hold() {
        braceSelf(0.35f);
        if (age % 6 == 0) {
            sound(ground(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.08f, 0.55f);
        }
        if (age % 4 == 0) {
            // The ring breathes: thin violet motes curling up from random points on it.
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 foot = MoveFxDraw.onFlatRing(ground().add(0, 0.06, 0), (float) ringRadius(age), a);
            mote(foot, new Vec3(0, 0.018, 0), 16, 0.028f, VIOLET, VIOLET_DIM, 0.001f, 0.97f);
        }
    }

    private void release() {
        released = true;
        sound(mouth(), SoundEvents.CANDLE_EXTINGUISH, 0.28f, 0.80f);
        sound(mouth(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.18f, 0.50f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        // The order follows the stages: rims, then tubes, then the foot ring.
        eyeRims(buffer, cam, t);
        tubeRibs(buffer, cam, t);
        footRing(buffer, cam, t);
    }

    /**
     * The two eye rims, each a hoop growing with the eye's opening. The rim is
     * drawn as a real torus so it has depth when the camera comes in close.
     */
    private void eyeRims(VertexConsumer buffer, Vec3 cam, float t) {
        float o = open(t);
        // A rim only stays visible while its eye is still small-ish; once it
        // is gaping wide it fades out.
        float left = Math.max(0f, 1f - o * 1.35f);
        float a = 0.85f * left * fade * tubeAlpha(t);
        if (a <= 0.02f) {
            return;
        }
        for (int s = -1; s <= 1; s += 2) {
            Vec3 at = eye(s);
            float r = (float) (faceSpan() * (EYE_REST + (EYE_OPEN - EYE_REST) * o));
            hoop(buffer, cam, at, dir, r, (float) (faceSpan() * 0.022),
                    8, BONE, a);
        }
    }

    /**
     * The tubes. Each tube is a string of rings, swollen spots that slide
     * from the eye to the head, with one larger ring leading it the way a
     * head leads a creature. They are drawn as hoops, not whole cylinders.
     */
    private void tubeRibs(VertexConsumer buffer, Vec3 cam, float t) {
        float k = reach(t);
        float a = tubeAlpha(t);
        // Nothing is drawn before the tubes start or after they have faded.
        if (k <= 0.02f || a <= 0.02f) {
            return;
        }
        for (int s = -1; s <= 1; s += 2) {
            Vec3 from = eye(s);
            Vec3 to = from.lerp(stareAt(s), k);
            Vec3 axis = to.subtract(from);
            // Skips a tube with no length; planeOf would otherwise have no axis to work from.
            if (axis.lengthSqr() < 1.0E-6) {
                continue;
            }
            float bore = bore();

            // The swarm: ribs spaced evenly down the length, advancing with
            // time, so the tube reads as a living worm rather than a pipe.
            for (int i = 0; i < RIBS; i++) {
                // Each rib starts evenly spaced and wraps at 1.0, so ribs leave at the head and
                // reappear at the eye, e.g. rib 2 at t 10 sits at 0.4 + 0.55 = 0.95.
                double f = (i / (double) RIBS + t * RIB_SPEED) % 1.0;
                Vec3 at = from.add(axis.scale(f));
                // Swell bulges mid-tube and is smallest at either end: sin over
                // half a period gives exactly that.
                float swell = (float) (bore * (1.0 + (RIB_SWELL - 1.0) * Math.sin(Math.PI * f)));
                hoop(buffer, cam, at, axis, swell, bore * 0.09f,
                        RIB_TUBE_SIDES + 5, VIOLET, 0.42f * a * fade * (float) (1.0 - f * 0.4));
            }

            // The leading rib, larger and brighter -- the head of the worm.
            hoop(buffer, cam, to, axis, bore * 1.04f, bore * 0.12f,
                    RIB_TUBE_SIDES + 5, BONE, 0.70f * a * fade);
            // Inside it, a smaller violet ring -- the neck.
            hoop(buffer, cam, to, axis, bore * 0.62f, bore * 0.07f,
                    RIB_TUBE_SIDES + 5, VIOLET, 0.40f * a * fade);
        }
    }

    /**
     * The foothold: a violet ring on the ground with posts standing on it,
     * growing up and leaning toward your body. Open at the start, shut around
     * you by the time you are held.
     */
    private void footRing(VertexConsumer buffer, Vec3 cam, float t) {
        // The ring appears only once the tubes arrive, matching the tick where lock() runs.
        if (t < reachEnd) {
            return;
        }
        Vec3 g = ground().add(0, 0.05, 0);
        float r = (float) ringRadius(t);
        float pull = shut(t);
        // The ring brightens as it shuts and flashes on the lock.
        float a = (0.30f + 0.35f * pull + 0.35f * ringKick) * fade;

        // The grip itself: a wide band across the floor.
        FxGeometry.ring(buffer, cam, g.x, g.y, g.z, r, 0.22f, VIOLET, a, RING_SEGS);
        // A darker, narrower band just inside it.
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.02, g.z, r * 0.78f, 0.10f, VIOLET_DIM, a * 0.6f, RING_SEGS);

        // Posts rising from the ring, each leaning toward the centre as it shuts.
        double lean = 0.16 * pull;
        for (int i = 0; i < RING_POSTS; i++) {
            // The slow angular drift makes the posts creep around the ring over time.
            double ang = (2 * Math.PI / RING_POSTS) * i + t * 0.008;
            Vec3 foot = MoveFxDraw.onFlatRing(g, r, ang);
            Vec3 inward = g.subtract(foot);
            // A post exactly at the centre has no inward direction, so it is given no lean.
            inward = inward.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 0)
                    : inward.normalize().scale(r * lean);
            // Posts grow from half their height to full height as the ring shuts.
            Vec3 tip = foot.add(inward).add(0, bodySpan * POST_HEIGHT * (0.5 + 0.5 * pull), 0);
            FxGeometry.cylinder(buffer, cam, foot, tip, 0.055f, 0.018f, 4,
                    VIOLET, BONE, 0.65f * a, 0.35f * a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        // Dark shapes: the eye sockets, the tube cores and the foothold.
        float o = open(t);
        float a = tubeAlpha(t);
        if (o > 0.02f && a > 0.02f) {
            for (int s = -1; s <= 1; s += 2) {
                Vec3 at = eye(s);
                // Seated just in front of the face, growing with the same
                // eased opening the rims use.
                Vec3 front = at.add(dir.scale(Math.max(0.12, faceSpan() * 0.08)));
                // Uses the same radius formula as eyeRims, so each socket lines up with its rim.
                float r = (float) (faceSpan() * (EYE_REST + (EYE_OPEN - EYE_REST) * o));
                FxGeometry.disc(fog, cam, front, dir, r, EYE_SIDES, VOID, VOID_EDGE,
                        0.94f * a * fade, 0.88f * a * fade);
                // The socket itself, receding -- gives the eye depth from
                // any angle instead of reading as a decal.
                FxGeometry.sphereBand(fog, cam, front, dir, r * 0.86f,
                        -0.5f, HALF_PI, 1, EYE_SIDES, VOID, VOID_EDGE,
                        0.9f * a * fade, 0.8f * a * fade);
            }
        }
        // A dark core along each tube's reached length.
        float k = reach(t);
        if (k > 0.02f && a > 0.02f) {
            float bore = bore();
            for (int s = -1; s <= 1; s += 2) {
                Vec3 from = eye(s);
                Vec3 to = from.lerp(stareAt(s), k);
                Vec3 prev = from;
                // Five segments, matching TUBE_SEGS, each with TUBE_SIDES sides.
                for (int i = 1; i <= TUBE_SEGS; i++) {
                    Vec3 next = from.lerp(to, i / (double) TUBE_SEGS);
                    FxGeometry.cylinder(fog, cam, prev, next, bore, bore, TUBE_SIDES,
                            VOID, VOID_EDGE, 0.90f * a * fade, 0.90f * a * fade);
                    prev = next;
                }
            }
        }
        // A dark band under the foothold ring.
        if (t >= reachEnd) {
            Vec3 g = ground().add(0, 0.03, 0);
            FxGeometry.ring(fog, cam, g.x, g.y, g.z, (float) ringRadius(t), 0.4f,
                    VOID, 0.45f * fade, RING_SEGS);
        }
    }

}
