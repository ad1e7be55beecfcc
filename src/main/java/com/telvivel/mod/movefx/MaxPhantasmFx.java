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
 * Max-tier phantasm move: a ring of shadow hands rising out of a dark pool
 * beneath the target, a spectral face forming above it, and a wail that
 * bursts the pool before everything dissolves.
 *
 * Timeline (ticks):
 *   0–10    EMERGE — the hands rise out of the floor.
 *   12      GRASP — the fingers close; STRIKE at 14, slam at 18.
 *   12–44   GRIP — the target is held while the pool opens beneath it.
 *   34      FACE — a spectral face forms above the target.
 *   44      WAIL — the face screams, the hands fling wide and the pool bursts.
 *   52–84   DISSOLVE — hands, face and pool fade, strands peeling away.
 */
final class MaxPhantasmFx extends AbstractMoveFx {

    private static final int VIOLET = 0xFF8C3BFF;
    private static final int GLOW = 0xFFB98BFF;
    private static final int SPECTRAL = 0xFFC9F6FF;
    private static final int PALE = 0xFFEADFFF;
    private static final int BLACK = 0xFF07040C;
    private static final int MURK = 0xFF1A1026;

    private static final int RISE_TICKS = 10;
    private static final int GRASP = 12;
    private static final int CLOSE_TICKS = 6;
    /** STRIKE — the grip snaps shut. */
    private static final int GRIP_STRIKE = 14;
    private static final int DRAG_END = 34;
    private static final int FACE = 34;
    private static final int FACE_FORM = 8;
    private static final int WAIL = 44;
    private static final int CRY_TICKS = 12;
    private static final int RELEASE_TICKS = 4;
    private static final int DISSOLVE = 52;
    private static final int UNRAVEL_TICKS = 22;
    private static final int POOL_CLOSE_TICKS = 12;
    private static final int DISSOLVE_END = DISSOLVE + UNRAVEL_TICKS + 10;

    private static final int HANDS = 6;
    private static final int FINGERS = 5;
    private static final int FINGER_POINTS = 6;
    private static final int TEETH = 5;
    private static final int CRY_RINGS = 3;
    private static final int CROWN_WISPS = 5;
    private static final int STRAND_POINTS = 6;
    private static final int STRAND_LIFE = 20;
    private static final int CROWN_STRANDS = 6;

    /** A strand peeling off the hands or the face during the dissolve. */
    private static final class Strand {
        Vec3 from;
        Vec3 away;
        Vec3 curl;
        int born;
        double phase, length;
        float width;
    }

    private final List<Strand> strands = new ArrayList<>();
    /**
     * Chosen once per instance so each cast's ring of hands faces a different way, while each hand
     * stays put from tick to tick.
     */
    private final double ringPhase = rnd.nextDouble() * Math.PI * 2;
    private final double groundY;

    private float grip;
    private float cry;
    private float poolBurst;
    private boolean grasped;
    private boolean wailed;

    MaxPhantasmFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Captured once at construction so the pool and hands stay on the original floor even
        // after the target is slammed or pressed down.
        this.groundY = targetBox.minY;
    }

    /**
     * The size never drops below 1, so small targets still get a readable ring of hands and face.
     */
    private double size() { return Math.max(1.0, targetBox.getSize()); }
    private Vec3 floor() { return new Vec3(targetCenter.x, groundY, targetCenter.z); }
    /** Palm radius, scaled with the target's size. */
    private float palmRadius() { return (float) Math.max(0.85, size() * 0.45 + 0.2); }
    /**
     * The face is at least 7 blocks wide; it only grows past that once size() exceeds about 2.92.
     */
    private float faceWidth() { return (float) Math.max(7.0, size() * 2.4); }
    private Vec3 faceCenter() { return floor().add(0, size() * 1.0 + faceWidth() * 0.4, 0); }

    private float rise(float t) {
        float f = Math.min(1f, Math.max(0f, t / RISE_TICKS));
        // Smoothstep of the rise fraction: 0 at tick 0, 0.5 at tick 5, 1 from tick 10 on, with
        // zero slope at both ends so the hands ease in and settle.
        return f * f * (3f - 2f * f);
    }
    private float curl(float t) {
        if (t < GRASP) return 0f;
        // The fingers close over CLOSE_TICKS and then hold shut until the wail; e.g. at tick 15,
        // (15-12)/6 = 0.5. After WAIL they open again over RELEASE_TICKS, fully open by tick 48.
        if (t < WAIL) return Math.min(1f, (t - GRASP) / CLOSE_TICKS);
        return Math.max(0f, 1f - (t - WAIL) / RELEASE_TICKS);
    }
    private float sink(float t) {
        if (t < GRASP) return 0f;
        // Sinking runs from GRASP over UNRAVEL_TICKS, not RISE_TICKS, so the hands retreat slowly:
        // 0.5 at tick 23, 1 from tick 34 onward.
        return Math.min(1f, (t - GRASP) / (float) UNRAVEL_TICKS);
    }
    private float handPresence(float t) {
        if (t < DISSOLVE) return 1f;
        return Math.max(0f, 1f - (t - DISSOLVE) / (float) UNRAVEL_TICKS);
    }
    private float facePresence(float t) {
        if (t < FACE) return 0f;
        float inn = Math.min(1f, (t - FACE) / (float) FACE_FORM);
        float out = t < DISSOLVE ? 1f : Math.max(0f, 1f - (t - DISSOLVE) / (float) UNRAVEL_TICKS);
        return inn * out;
    }
    private float jawOpen(float t) {
        if (t < FACE) return 0f;
        float form = Math.min(1f, (t - FACE) / (float) FACE_FORM) * 0.25f;
        // The jaw's 0.25 from forming is topped by a 0.75 gape that starts RELEASE_TICKS before
        // WAIL (tick 40), so the mouth is fully open at tick 44, right as the scream lands.
        float gape = t < WAIL - RELEASE_TICKS ? 0f
                : Math.min(1f, (t - (WAIL - RELEASE_TICKS)) / (float) RELEASE_TICKS) * 0.75f;
        // Every presence curve fades over the same span from DISSOLVE, so hands, face and jaw
        // reach zero together at tick 74.
        float fade = t < DISSOLVE ? 1f : Math.max(0f, 1f - (t - DISSOLVE) / (float) UNRAVEL_TICKS);
        return (form + gape) * fade;
    }
    /** The dark pool's radius — opening at the grasp, held through the wail,
     *  and closing from the rim inward at the dissolve. */
    private float poolRadius(float t) {
        // The pool opens over RISE_TICKS after the grasp (full at tick 22) and closes faster, over
        // POOL_CLOSE_TICKS, from DISSOLVE (shut at tick 64), before the hands have finished
        // fading.
        double maxR = size() * 1.3;
        if (t < GRASP) return 0f;
        if (t < DISSOLVE) return (float) (maxR * Math.min(1f, (t - GRASP) / (float) RISE_TICKS));
        return (float) (maxR * Math.max(0f, 1f - (t - DISSOLVE) / (float) POOL_CLOSE_TICKS));
    }

    /** World position of palm {@code i} — one of a ring of hands rising out of
     *  the pool around the target. */
    private Vec3 palm(int i, float t) {
        // Spaced evenly, 60° apart for six hands, starting from the random ringPhase.
        double a = ringPhase + i * (Math.PI * 2 / HANDS);
        double s = size();
        float sinkNow = sink(t);
        // This stays 0 until DISSOLVE and then grows one per tick, so the outward and upward drift
        // only happens during the dissolve.
        float drift = Math.max(0f, t - DISSOLVE);
        // At the wail the hands fling wide, then drift outward as they dissolve.
        double wail = 0.8 * Math.min(1.0, Math.max(0.0, (t - WAIL) / (double) RELEASE_TICKS));
        // Radius with size 1 and palm 0.85: 0.95+1.7 = 2.65 at rest, shrinking by 1.0 once fully
        // sunk to 1.65, then pushed out 0.8 by the wail.
        double radius = s * 0.95 + palmRadius() * 2.0 - (s * 0.4 + 0.6) * sinkNow + wail
                + drift * 0.05;
        // It rises clear of the pool, then retreats back under the surface.
        double y = (s * 0.6 + palmRadius()) * rise(t) * (1.0 - sinkNow * 0.8) + drift * 0.09;
        Vec3 f = floor();
        // The hand is lifted 0.3 palm radii so the palm sphere is never sunk below the floor, even
        // at rise 0.
        return new Vec3(f.x + Math.cos(a) * radius,
                groundY + palmRadius() * 0.3 + y,
                f.z + Math.sin(a) * radius);
    }

    /** Finger splines for a palm: {@code [finger][point]}, world space.
     *  {@link #curl} closes them around the target; {@code t} ripples the idle sway. */
    private Vec3[][] fingers(Vec3 palm, float t) {
        float pr = palmRadius();
        float c = curl(t);
        Vec3 in = new Vec3(targetCenter.x - palm.x, 0, targetCenter.z - palm.z);
        in = in.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : in.normalize();
        Vec3 side = new Vec3(-in.z, 0, in.x);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3[][] out = new Vec3[FINGERS][FINGER_POINTS];
        for (int k = 0; k < FINGERS; k++) {
            // Fingers fan out symmetrically about the middle one: offsets of -2..2 times 0.42 palm
            // radii.
            double spread = (k - (FINGERS - 1) / 2.0) * pr * 0.42;
            // The middle finger is longest at 2.3 palm radii and the outer ones 2.0; the divisor
            // is the half-width, 2 for five fingers.
            double length = pr * (2.0 + 0.3 * (1.0 - Math.abs(k - (FINGERS - 1) / 2.0) / ((FINGERS - 1) / 2.0)));
            Vec3 base = palm.add(side.scale(spread)).add(up.scale(pr * 0.55)).add(in.scale(pr * 0.2));
            for (int m = 0; m < FINGER_POINTS; m++) {
                double s = m / (double) (FINGER_POINTS - 1);
                // The bend grows with the square of the position along the finger, so the tips
                // curl in most while the bases stay upright.
                double bend = c * s * s;
                // The idle sway dies out as the fingers close (1-c), so a full grip holds still.
                double wave = Math.sin(t * 0.3 + k * 1.3 + m) * pr * 0.06 * (1.0 - c);
                out[k][m] = base.add(up.scale(length * s * (1.0 - c * 0.55 * s) + wave))
                        .add(in.scale(length * (0.25 * s + bend * 0.9)))
                        .add(side.scale(spread * 0.25 * s));
            }
        }
        return out;
    }

    /** Strands peeling off the fingertips and the face's rim as everything
     *  dissolves. */
    private void spawnStrands() {
        for (int i = 0; i < HANDS; i++) {
            Vec3 p = palm(i, age);
            Vec3[][] fs = fingers(p, age);
            // Only fingers 1 and 3 get strands, matching the tendril fingers in drawHandLight.
            for (int k = 1; k < FINGERS; k += 2) { // every other finger
                Vec3 tip = fs[k][FINGER_POINTS - 1];
                Vec3 away = tip.subtract(p);
                away = away.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : away.normalize();
                addStrand(tip, away, palmRadius() * 0.35f, 2.5 + rnd.nextDouble());
            }
        }
        // Strands around the upper rim of the face.
        Vec3 fc = faceCenter();
        float w = faceWidth();
        for (int i = 0; i < CROWN_STRANDS; i++) {
            // Six points span 27° to 153°, the upper arc of the face; the face is drawn in the XY
            // plane here, not turned to the camera.
            double a = Math.PI * (0.15 + 0.7 * i / 5.0);
            Vec3 at = fc.add(Math.cos(a) * w * 0.46, Math.sin(a) * w * 0.46, 0);
            addStrand(at, at.subtract(fc).normalize(), w * 0.035f, 3.0 + rnd.nextDouble() * 0.5);
        }
    }

    private void addStrand(Vec3 from, Vec3 away, float width, double length) {
        Strand s = new Strand();
        s.from = from;
        s.away = away;
        // Crossing with world up gives a sideways axis for the sway; this collapses when away is
        // vertical, so +X stands in.
        Vec3 c = away.cross(new Vec3(0, 1, 0));
        s.curl = c.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : c.normalize();
        s.born = age;
        s.phase = rnd.nextDouble() * Math.PI * 2;
        s.length = length;
        s.width = width;
        strands.add(s);
    }

    // ---- tick ----------------------------------------------------------------

    @Override
    protected void onTick() {
        // Runs on tick 1, not 0, so this happens once at the start of the first tick.
        if (age == 1) {
            // The channel lasts until the wail, which is the point the caster's part ends.
            channelSelf(WAIL);
            Vec3 f = floor();
            sound(f, SoundEvents.SOUL_ESCAPE.value(), 1.0f, 0.4f);
            sound(f, SoundEvents.SCULK_CATALYST_BLOOM, 1.0f, 0.5f);
            sound(f, SoundEvents.ELDER_GUARDIAN_CURSE, 0.6f, 0.7f);
            sound(f, SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.6f);
            traumaNear(0.12f, 30);
        }

        // ---- EMERGE --------------------------------------------------------
        if (age <= RISE_TICKS) {
            if (age % 3 == 0) sound(floor(), SoundEvents.SOUL_SAND_STEP, 0.6f, 0.4f);
            if (age % 5 == 2) sound(floor(), SoundEvents.PHANTOM_AMBIENT, 0.5f, 0.5f);
            // Dark water lifting with the hand, the light surfacing beneath it.
            for (int i = 0; i < HANDS; i++) {
                Vec3 p = palm(i, age);
                puff(new Vec3(p.x, groundY + 0.1, p.z).add(jitter(0.5)),
                        new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        18 + rnd.nextInt(8), 0.45f, 0.05f, MURK, 0.4f);
                if (age % 2 == 0) {
                    mote(p.add(jitter(palmRadius())), new Vec3(0, 0.10, 0).add(jitter(0.03)),
                            12, 0.07f, VIOLET, GLOW, -0.004f, 0.95f);
                }
            }
        }

        // ---- GRASP — the fingers close; STRIKE — the grip snaps shut --------
        if (age == GRASP && !grasped) {
            grasped = true;
            grip = 1f;
            sound(targetCenter, SoundEvents.PHANTOM_BITE, 1.0f, 0.5f);
            sound(targetCenter, SoundEvents.VEX_CHARGE, 0.9f, 0.5f);
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.6f);
            traumaNear(0.25f, 30);
        }
        if (age == GRIP_STRIKE) strikeTarget(0.8f, React.CRUMPLE);
        // The slam: the target is driven face-down into the floor.
        if (age == GRIP_STRIKE + 4) {
            slamTarget();
            faceplantTarget(3.0f);
            sound(targetCenter, SoundEvents.GENERIC_BIG_FALL, 0.9f, 0.5f);
            sound(floor(), SoundEvents.SCULK_CATALYST_BLOOM, 0.8f, 0.4f);
            traumaNear(0.35f, 30);
        }

        // ---- GRIP — held down, the pool welling beneath ---------------------
        if (grasped && age < WAIL) {
            pressTarget(0.8f);
            if (age % 6 == 0) sound(targetCenter, SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.7f);
            if (age % 4 == 1) sound(floor(), SoundEvents.SOUL_SAND_STEP, 0.5f, 0.35f);
            // Crush shudder: small impulses while the grip holds.
            if (age % 9 == 0) traumaNear(0.08f, 26);
            // Light sinking through the held body.
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), new Vec3(0, -0.08, 0).add(jitter(0.03)),
                        10, 0.07f, VIOLET, MURK, 0.004f, 0.95f);
            }
            // The pool keeps welling up under the grip.
            if (age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                float r = poolRadius(age);
                Vec3 f = floor();
                // A pool radius of 0 at the exact grasp tick puts these puffs at the center; they
                // spread out as the pool opens.
                puff(f.add(Math.cos(a) * r * 0.8, 0.1, Math.sin(a) * r * 0.8),
                        new Vec3(-Math.cos(a), 0.4, -Math.sin(a)).scale(0.03),
                        18 + rnd.nextInt(8), 0.4f, 0.03f, MURK, 0.36f);
            }
        }

        // ---- FACE — the face forms above the target -------------------------
        if (age == FACE) {
            Vec3 fc = faceCenter();
            sound(fc, SoundEvents.ENDERMAN_STARE, 1.0f, 0.5f);
            sound(fc, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.6f, 0.5f);
            sound(fc, SoundEvents.WITHER_AMBIENT, 0.6f, 0.6f);
            traumaNear(0.10f, 34);
        }
        // Starts one tick after FACE, so this loop does not double up on the tick that plays the
        // formation sounds.
        if (age > FACE && age < WAIL) {
            if (age % 3 == 0) sound(faceCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.4f, 0.5f);
            // Light gathering inward to form the face.
            Vec3 fc = faceCenter();
            float w = faceWidth();
            for (int i = 0; i < 4; i++) {
                // jitter gives a random offset that is then normalized, so motes start 0.6 to 1.0
                // face widths out in a random direction and drift inward.
                Vec3 out = jitter(1.0).normalize().scale(w * (0.6 + rnd.nextDouble() * 0.4));
                mote(fc.add(out), out.normalize().scale(-0.3), 10, 0.09f,
                        rnd.nextBoolean() ? SPECTRAL : VIOLET, GLOW, 0.0f, 0.95f);
            }
        }

        // ---- WAIL -----------------------------------------------------------
        if (age == WAIL && !wailed) {
            wailed = true;
            // cry and poolBurst are set to 1 and decay each tick at the end of onTick; the
            // renderers read them as envelopes.
            cry = 1f;
            poolBurst = 1f;
            Vec3 fc = faceCenter();
            sound(fc, SoundEvents.GHAST_SCREAM, 1.0f, 0.45f);
            sound(fc, SoundEvents.WARDEN_ROAR, 0.9f, 0.6f);
            sound(fc, SoundEvents.ENDERMAN_SCREAM, 0.9f, 0.45f);
            sound(fc, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.8f, 0.7f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 0.5f);
            traumaNear(0.8f, 36);
            // The wail's hit: the target cowers.
            strikeTarget(1.5f, React.COWER);
            // A spray of light from the mouth down at the target.
            Vec3 mouth = fc.subtract(0, faceWidth() * 0.24, 0);
            for (int i = 0; i < 30; i++) {
                Vec3 down = targetCenter.subtract(mouth).normalize().add(jitter(0.5)).normalize();
                mote(mouth.add(jitter(faceWidth() * 0.1)), down.scale(0.5 + rnd.nextDouble() * 0.4),
                        14 + rnd.nextInt(8), 0.10f, rnd.nextBoolean() ? SPECTRAL : PALE, VIOLET,
                        0f, 0.96f);
            }
            // Beneath it, the bared pool erupts — a dark fountain ringing the hole.
            Vec3 f = floor();
            for (int i = 0; i < 26; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(f.add(out.scale(size() * 0.6)).add(0, 0.2, 0),
                        out.scale(0.25 + rnd.nextDouble() * 0.3).add(0, 0.2 + rnd.nextDouble() * 0.2, 0),
                        16 + rnd.nextInt(10), 0.08f, VIOLET, GLOW, 0.02f, 0.95f);
                puff(f.add(out.scale(size() * 0.5)).add(0, 0.15, 0),
                        out.scale(0.12).add(0, 0.06, 0),
                        24 + rnd.nextInt(10), 0.5f, 0.06f, MURK, 0.40f);
            }
        }

        // ---- DISSOLVE -------------------------------------------------------
        if (age == DISSOLVE) {
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.9f, 0.5f);
            sound(faceCenter(), SoundEvents.PHANTOM_SWOOP, 0.7f, 0.5f);
            sound(floor(), SoundEvents.SCULK_CATALYST_BLOOM, 0.6f, 0.7f);
            spawnStrands();
        }
        // Strands are dropped once older than STRAND_LIFE, so the list is empty again 21 ticks
        // after DISSOLVE.
        strands.removeIf(s -> age - s.born > STRAND_LIFE);
        // DISSOLVE_END is 84, ten ticks past the point hands and face reach zero; the hp check
        // below stops the particles first.
        if (age > DISSOLVE && age < DISSOLVE_END) {
            if (age % 6 == 0) {
                sound(faceCenter(), SoundEvents.SOUL_ESCAPE.value(), 0.3f, 0.7f + rnd.nextFloat() * 0.3f);
            }
            float hp = handPresence(age);
            if (hp > 0.05f) {
                // Light draining from the dissolving hands down into the pool.
                Vec3 pool = floor();
                for (int i = 0; i < 3; i++) {
                    Vec3 p = palm(rnd.nextInt(HANDS), age);
                    Vec3 down = pool.subtract(p);
                    down = down.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : down.normalize();
                    mote(p.add(jitter(palmRadius() * 1.5)),
                            down.scale(0.10 + rnd.nextDouble() * 0.06).add(jitter(0.03)),
                            16 + rnd.nextInt(10), 0.075f,
                            rnd.nextBoolean() ? VIOLET : GLOW, MURK, 0.004f, 0.96f);
                }
                // Torn light drifting down from the fading face.
                Vec3 fc = faceCenter();
                for (int i = 0; i < 2; i++) {
                    mote(fc.add(jitter(faceWidth() * 0.4)), new Vec3(0, -0.12, 0).add(jitter(0.05)),
                            16 + rnd.nextInt(8), 0.08f,
                            rnd.nextBoolean() ? SPECTRAL : VIOLET, GLOW, 0.004f, 0.96f);
                }
            }
        }

        // The decay is per tick. grip is at 1 from tick 12 and falls below 0.03 about 48 ticks
        // later. cry needs about 27 ticks and poolBurst about 23.
        grip *= 0.93f;
        cry *= 0.88f;
        poolBurst *= 0.86f;
    }

    // ---- client render: light -------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The hands.
        float hp = handPresence(t) * fade;
        // The dying check keeps the hand light from being drawn once the effect is ending, however
        // far the fade has got.
        if (hp > 0.02f && !dying) drawHandLight(c, cam, left, up, t, hp);

        // The dark pool's rim lights and its bursts.
        drawPoolLight(c, cam, left, up, t);

        // The face.
        float fp = facePresence(t) * fade;
        if (fp > 0.02f && !dying) drawFaceLight(c, cam, left, up, t, fp);

        // The wail's rings + muzzle flare.
        drawCry(c, cam, left, up, t);

        // The dissolve's strands.
        drawStrands(c, cam, left, up, t);
    }

    private void drawStrands(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        Vec3 l = new Vec3(left.x, left.y, left.z);
        for (Strand s : strands) {
            // The render time t is fractional, so life changes smoothly between ticks; the sine
            // envelope fades each strand in and out.
            float life = (t - s.born) / STRAND_LIFE;
            if (life <= 0f || life >= 1f) continue;
            float env = (float) Math.sin(life * Math.PI);
            Vec3[] pts = new Vec3[STRAND_POINTS];
            for (int m = 0; m < STRAND_POINTS; m++) {
                double k = m / (double) (STRAND_POINTS - 1);
                // Strands start at 35% of their length and unroll to full length by the end of
                // their life.
                double run = s.length * k * (0.35 + 0.65 * life);
                double sway = Math.sin(s.phase + k * 4.2 + t * 0.35) * s.length * 0.22 * k;
                pts[m] = s.from.add(s.away.scale(run))
                        .add(s.curl.scale(sway))
                        .add(l.scale(sway * 0.4));
            }
            FxGeometry.ribbon(c, cam, left, up, pts, s.width, 0f, VIOLET, SPECTRAL, 0.75f * env * fade, 0f);
        }
    }

    private void drawHandLight(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t, float hp) {
        float pr = palmRadius();
        float pulse = 0.8f + 0.2f * (float) Math.sin(t * 0.4);
        for (int i = 0; i < HANDS; i++) {
            Vec3 p = palm(i, t);
            // Palm: a pulsing halo of light.
            MoveFxDraw.camRing(c, cam, left, up, p, pr * 1.12f, pr * 0.14f,
                    VIOLET, 0.55f * pulse * hp, 20);
            // Fingers: lit tubes, star flares on the outer fingertips and
            // tendrils off every other one.
            Vec3[][] fs = fingers(p, t);
            for (int k = 0; k < FINGERS; k++) {
                FxGeometry.ribbon(c, cam, left, up, fs[k], pr * 0.46f, pr * 0.20f,
                        VIOLET, GLOW, 0.32f * hp, 0.5f * hp);
                Vec3 tip = fs[k][FINGER_POINTS - 1];
                // Only the two outer fingers get star flares, so the middle three stay plain.
                if (k == 0 || k == FINGERS - 1) {
                    FxGeometry.starBurst(c, cam, left, up, tip.x, tip.y, tip.z, pr * 0.28f,
                            pr * 0.07f, 4, SPECTRAL, PALE, 0.85f * hp, t * 0.3f + k);
                }
                if (k % 2 == 1) {
                    FxGeometry.tendril(c, cam, left, up, tip.x, tip.y, tip.z, pr * 1.3f, pr * 0.2f,
                            t * 0.3f + i * 1.1f + k, pr * 0.09f, VIOLET, PALE, 0.5f * hp, 5);
                }
            }
            // A light ring on the floor below the wrist.
            Vec3 foot = new Vec3(p.x, groundY + 0.05, p.z);
            FxGeometry.ring(c, cam, foot.x, foot.y, foot.z, pr * 1.6f, pr * 0.25f,
                    VIOLET, 0.4f * hp, 12);
        }
        // A bright ring widening from the target as the grip fades.
        if (grip > 0.03f) {
            // As grip decays the ring widens: with size 1 it goes from 0.5 to 2.0 blocks across
            // the grip's life.
            MoveFxDraw.camRing(c, cam, left, up, targetCenter, (float) (size() * (0.5 + (1 - grip) * 1.5)),
                    0.20f, GLOW, 0.5f * grip * fade, 26);
        }
    }

    private void drawPoolLight(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float r = poolRadius(t);
        Vec3 f = floor();
        // Surfacing/sealing rim light.
        if (r > 0.1f && !dying) {
            FxGeometry.ring(c, cam, f.x, f.y + 0.06, f.z, r, 0.30f, VIOLET, 0.6f * fade, 32);
            // Slow ripples running inward from the rim.
            for (int i = 0; i < 3; i++) {
                // Three ripples are evenly staggered along the 25-tick cycle; each one shrinks
                // from the rim to 15% of the radius, dimming to nothing as it goes.
                float k = (float) ((t * 0.04 + i / 3.0) % 1.0);
                FxGeometry.ring(c, cam, f.x, f.y + 0.07, f.z, r * (1f - k * 0.85f), 0.12f, GLOW,
                        0.35f * (1f - k) * fade, 24);
            }
        }
        // The dissolve: a closing iris of ring light as the pool seals.
        if (t >= DISSOLVE && !dying) {
            // Mirrors the closing branch of poolRadius, so the iris shrinks in step with the
            // pool's dark disc.
            float shut = Math.min(1f, Math.max(0f, (t - DISSOLVE) / (float) POOL_CLOSE_TICKS));
            if (shut < 1f) {
                float irisR = (float) (size() * 1.3 * (1f - shut));
                // The minimum radius keeps a pinpoint of light visible up to the last moment
                // before shut reaches 1.
                FxGeometry.ring(c, cam, f.x, f.y + 0.09, f.z, Math.max(0.15f, irisR), 0.5f,
                        SPECTRAL, 0.85f * fade, 40);
                FxGeometry.ring(c, cam, f.x, f.y + 0.10, f.z, Math.max(0.1f, irisR * 0.7f), 0.2f,
                        PALE, 0.6f * fade, 28);
            }
        }
        // The wail bares the pool: a burst ring, twin spirals climbing from the
        // hole, a flare over it and a ring spreading from the target.
        if (poolBurst > 0.03f) {
            // The burst ring spreads outward as poolBurst decays, reaching about 9 blocks past its
            // start once spent.
            FxGeometry.ring(c, cam, f.x, f.y + 0.06, f.z, (float) (size() * 0.6 + (1 - poolBurst) * 9),
                    0.8f, VIOLET, 0.55f * poolBurst * fade, 36);
            // Counter-rotating twin spirals that climb as the burst spends itself.
            float spent = 1f - poolBurst;
            float climb = (float) (size() * (1.4 + spent * 2.2));
            // The two spirals turn in opposite directions and at different rates, so they never
            // lock together.
            FxGeometry.spiral(c, cam, f.x, f.y + 0.05, f.z, (float) (size() * 0.85), climb, 1.6f,
                    t * 0.28f, (float) (size() * 0.16), VIOLET, 0.55f * poolBurst * fade, 26, 1f);
            FxGeometry.spiral(c, cam, f.x, f.y + 0.05, f.z, (float) (size() * 0.55), climb * 1.25f,
                    -1.9f, -t * 0.34f, (float) (size() * 0.10), SPECTRAL, 0.45f * poolBurst * fade, 26, 1f);
            FxGeometry.starBurst(c, cam, left, up, f.x, f.y + 0.6, f.z, 0.28f, 0.09f,
                    6, GLOW, PALE, 0.28f * poolBurst * fade, t * 0.2f);
            MoveFxDraw.camRing(c, cam, left, up, targetCenter,
                    (float) (size() * 0.5 + (1 - poolBurst) * 5), 0.25f, SPECTRAL, 0.45f * poolBurst * fade, 28);
        }
    }

    private void drawFaceLight(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t, float fp) {
        Vec3 fc = faceCenter();
        float w = faceWidth();
        float open = jawOpen(t);
        Vec3 l = new Vec3(left.x, left.y, left.z);
        Vec3 u = new Vec3(up.x, up.y, up.z);
        Vec3 toViewer = cam.subtract(fc);
        toViewer = toViewer.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : toViewer.normalize();
        float flicker = 0.85f + 0.15f * (float) Math.sin(t * 0.9);

        // A faint halo behind the face, with two rim rings.
        FxGeometry.disc(c, cam, fc, toViewer, w * 0.52f, 24, SPECTRAL, SPECTRAL, 0.10f * fp, 0f);
        MoveFxDraw.camRing(c, cam, left, up, fc, w * 0.50f, w * 0.045f, SPECTRAL, 0.30f * fp, 36);
        MoveFxDraw.camRing(c, cam, left, up, fc, w * 0.43f, w * 0.020f, GLOW, 0.22f * fp, 36);

        // Eyes: glowing cores with flames and a brow arc.
        for (int s = -1; s <= 1; s += 2) {
            // Sockets sit 0.26 widths to either side and 0.13 widths above center; drawFaceDark
            // uses the same offset, so the lit cores land in the dark eye rings.
            Vec3 socket = fc.add(l.scale(w * 0.26 * s)).add(u.scale(w * 0.16)).subtract(u.scale(w * 0.03));
            // A burning core just in front of each socket.
            Vec3 core = socket.add(toViewer.scale(w * 0.02));
            FxGeometry.sphereBand(c, cam, core, u, w * 0.05f, (float) -Math.PI / 2, (float) Math.PI / 2, 4, 10,
                    VIOLET, PALE, 0.7f * fp * flicker, 0.95f * fp * flicker);
            FxGeometry.flameLick(c, cam, left, up, core.x, core.y, core.z, w * 0.16f * flicker,
                    w * 0.06f, (float) (l.x * w * 0.02 * s), (float) (l.z * w * 0.02 * s),
                    VIOLET, GLOW, SPECTRAL, 0.7f * fp, t * 0.6f + s, 5);
            MoveFxDraw.camArc(c, cam, left, up, socket.add(u.scale(w * 0.05)), w * 0.2f, w * 0.03f,
                    SPECTRAL, 0.5f * fp, 10, Math.PI * 0.15, Math.PI * 0.85);
        }

        // Mouth: jaw + teeth, the jaw dropping as it opens.
        Vec3 jaw = fc.subtract(u.scale(w * (0.24 + 0.26 * open)));
        MoveFxDraw.camArc(c, cam, left, up, jaw, w * 0.33f, w * 0.06f, VIOLET, 0.55f * fp, 16,
                Math.PI + 0.35, Math.PI * 2 - 0.35);
        // The upper lip stays fixed while the jaw drops.
        Vec3 lip = fc.subtract(u.scale(w * 0.22));
        MoveFxDraw.camArc(c, cam, left, up, lip, w * 0.30f, w * 0.03f, SPECTRAL, 0.5f * fp, 16,
                Math.PI + 0.45, Math.PI * 2 - 0.45);
        Vec3 toothOut = toViewer.scale(w * 0.03);
        for (int k = 0; k < TEETH; k++) {
            // Teeth span the bottom of the lip arc from π+0.55 to 2π-0.55 in TEETH-1 equal steps.
            double a = (Math.PI + 0.55) + (Math.PI - 1.1) * k / (TEETH - 1);
            Vec3 base = MoveFxDraw.onRing(lip, l, u, w * 0.28f, a).add(toothOut);
            // Teeth lengthen as the jaw opens, from 0.05 to 0.09 face widths.
            Vec3 tip = base.subtract(u.scale(w * (0.05 + 0.04 * open)));
            FxGeometry.spike(c, cam, left, up, base, tip, w * 0.018f, SPECTRAL, PALE, 0.8f * fp);
        }

        // A few idle tendrils trailing off the face.
        for (int i = 0; i < 5; i++) {
            Vec3 at = MoveFxDraw.onRing(fc, l, u, w * 0.46f, Math.PI * (0.25 + 0.5 * i / 4.0));
            FxGeometry.tendril(c, cam, left, up, at.x, at.y, at.z, w * 0.3f, w * 0.05f,
                    t * 0.25f + i * 1.4f, w * 0.02f, VIOLET, SPECTRAL, 0.5f * fp, 5);
        }
    }

    private void drawCry(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (cry <= 0.03f) return;
        Vec3 mouth = faceCenter().subtract(0, faceWidth() * 0.24, 0);
        // The rings travel from the mouth to the target over CRY_TICKS, with each later ring
        // lagging 0.15 behind the one before it.
        float p = Math.min(1f, Math.max(0f, (t - WAIL) / (float) CRY_TICKS));
        for (int k = 0; k < CRY_RINGS; k++) {
            float q = Math.max(0f, p - k * 0.15f);
            Vec3 at = mouth.lerp(targetCenter, q);
            float r = (float) (faceWidth() * 0.15 + q * size() * 2.5);
            MoveFxDraw.camRing(c, cam, left, up, at, r, 0.25f + k * 0.05f,
                    k % 2 == 0 ? SPECTRAL : VIOLET, 0.6f * (1f - q) * cry * fade, 30);
        }
        // Muzzle flare inside the mouth.
        FxGeometry.starBurst(c, cam, left, up, mouth.x, mouth.y, mouth.z, 0.3f * cry, 0.09f,
                7, PALE, SPECTRAL, 0.3f * cry * fade, t * 0.3f);
        FxGeometry.cylinder(c, cam, mouth, targetCenter, faceWidth() * 0.12f * cry,
                (float) (size() * 0.5), 12, SPECTRAL, VIOLET, 0.3f * cry * fade, 0.05f * cry * fade);
    }

    // ---- client render: absorber veil -----------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The dark veil is skipped entirely while dying, so no black shapes linger after the light
        // is gone.
        if (dying) return;
        // The hands: dark palms, wrists and fingers.
        float hp = handPresence(t) * fade;
        if (hp > 0.02f) drawHandsDark(fog, cam, left, up, t, hp);

        // The pool: a dark disc widening under the target, like a slick.
        float r = poolRadius(t);
        if (r > 0.1f) {
            Vec3 f = floor();
            // The pool is a nearly opaque black-to-murk disc set just above the floor to avoid
            // z-fighting with the ground.
            FxGeometry.disc(fog, cam, f.add(0, 0.04, 0), new Vec3(0, 1, 0), r, 28, BLACK, MURK,
                    0.96f * fade, 0.7f * fade);
            // Fresh depth under it — this is a hole opening in the world.
            FxGeometry.cylinder(fog, cam, f.subtract(0, 0.25, 0), f.add(0, 0.03, 0), 0.2f,
                    r * 0.8f, 16, BLACK, BLACK, 0.9f * fade, 0.96f * fade);
        }

        // The face: a dark head-shape with a maw eating the light.
        float fp = facePresence(t) * fade;
        if (fp > 0.02f) drawFaceDark(fog, cam, left, up, t, fp);
    }

    private void drawHandsDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up,
                               float t, float hp) {
        float pr = palmRadius();
        Vec3 u = new Vec3(0, 1, 0);
        for (int i = 0; i < HANDS; i++) {
            Vec3 p = palm(i, t);
            // Palm: a dark sphere.
            FxGeometry.sphereBand(fog, cam, p, u, pr, (float) -Math.PI / 2, (float) Math.PI / 2, 3, 8,
                    BLACK, MURK, 0.94f * hp, 0.88f * hp);
            // The wrist descends into the pool — a dark column down to ground.
            Vec3 foot = new Vec3(p.x, groundY, p.z);
            // The wrist column is only drawn once the palm has risen more than 0.2 above the
            // floor, so no zero-height cylinder is drawn.
            if (p.y - foot.y > 0.2) {
                FxGeometry.cylinder(fog, cam, foot, p, pr * 0.75f, pr * 0.55f, 10,
                        BLACK, BLACK, 0.94f * hp, 0.9f * hp);
            }
            FxGeometry.ring(fog, cam, foot.x, foot.y + 0.03, foot.z, pr * 0.9f, pr * 1.4f,
                    BLACK, 0.85f * hp, 12);
            // Dark fingers.
            Vec3[][] fs = fingers(p, t);
            for (int k = 0; k < FINGERS; k++) {
                FxGeometry.ribbon(fog, cam, left, up, fs[k], pr * 0.32f, pr * 0.12f,
                        BLACK, MURK, 0.94f * hp, 0.8f * hp);
            }
        }
    }

    private void drawFaceDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up,
                              float t, float fp) {
        Vec3 fc = faceCenter();
        float w = faceWidth();
        float open = jawOpen(t);
        Vec3 l = new Vec3(left.x, left.y, left.z);
        Vec3 u = new Vec3(up.x, up.y, up.z);
        Vec3 toViewer = cam.subtract(fc);
        toViewer = toViewer.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : toViewer.normalize();

        // The dark silhouette head-shape (the space light can't fill).
        FxGeometry.sphereBand(fog, cam, fc.subtract(toViewer.scale(w * 0.25)), u, w * 0.55f,
                (float) -Math.PI / 2, (float) Math.PI / 2, 5, 18, BLACK, MURK, 0.75f * fp, 0.55f * fp);

        // Eyes: dark rings set back behind the face plane.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 socket = fc.add(l.scale(w * 0.26 * s)).subtract(u.scale(w * 0.03))
                    .add(u.scale(w * 0.16)).subtract(toViewer.scale(w * 0.06));
            camAnnulus(fog, cam, left, up, socket, w * 0.06f, w * 0.15f, 18, BLACK, 0.92f * fp);
        }
        // Mouth: the maw, opening downward.
        if (open > 0.05f) {
            Vec3 mouth = fc.subtract(u.scale(w * (0.23 + 0.13 * open)))
                    .subtract(toViewer.scale(w * 0.10));
            FxGeometry.disc(fog, cam, mouth, toViewer, w * 0.24f * open, 20, BLACK, BLACK,
                    0.95f * fp, 0.8f * fp);
            // The jaw shape itself so the maw has a frame.
            Vec3 jaw = fc.subtract(u.scale(w * (0.24 + 0.26 * open)));
            MoveFxDraw.camArc(fog, cam, left, up, jaw, w * 0.33f, w * 0.09f, BLACK, 0.9f * fp, 16,
                    Math.PI + 0.35, Math.PI * 2 - 0.35);
        }
    }

    /** A camera-facing ring band (annulus) — the eye-holes. */
    private static void camAnnulus(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up,
                                   Vec3 center, float rIn, float rOut, int sides, int color, float alpha) {
        Vec3 l = new Vec3(left.x, left.y, left.z);
        Vec3 u = new Vec3(up.x, up.y, up.z);
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 / sides * i;
            double a1 = Math.PI * 2 / sides * (i + 1);
            Vec3 i0 = MoveFxDraw.onRing(center, l, u, rIn, a0);
            Vec3 i1 = MoveFxDraw.onRing(center, l, u, rIn, a1);
            Vec3 o0 = MoveFxDraw.onRing(center, l, u, rOut, a0);
            Vec3 o1 = MoveFxDraw.onRing(center, l, u, rOut, a1);
            FxGeometry.quadFace(c, cam, i0.x, i0.y, i0.z, o0.x, o0.y, o0.z,
                    o1.x, o1.y, o1.z, i1.x, i1.y, i1.z, color, alpha);
        }
    }
}
