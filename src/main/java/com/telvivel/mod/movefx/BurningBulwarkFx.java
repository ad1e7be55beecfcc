package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Burning Bulwark - a wall of flame raised around the caster. The beat: they DRAW the fire (sparks
 * and smoke loosening off their body), a ring of flame tongues rises around them, leaning in toward
 * the body and breathing while braced, then the ring LASHES outward in a front of fire and dies back
 * to a lower burn, leaving a ring of scorch on the ground.
 * <p>
 * The ring is centred on the caster's grounded position and sized from their measured body, so it
 * stays clear of them; each segment stands on the ground sampled under its own spot.
 */
final class BurningBulwarkFx extends AbstractSelfFx {

    private static final int WHITE_HOT = 0xFFFFF0C6;
    private static final int YELLOW = 0xFFFFC44A;
    private static final int ORANGE = 0xFFFF7A18;
    private static final int DEEP = 0xFFD8380A;
    private static final int SMOKE = 0xFF3A322A;
    private static final int CHAR = 0xFF16110D; // 0xAARRGGBB dark char for the scorch

    private static final int NOMINAL = 46;          // ticks the spec was authored against
    private static final int DRAW_N = 12;           // nominal beat offsets off NOMINAL
    private static final int WALL_N = 18;
    private static final int LASH_N = 34;
    private static final int STOMP_LAG = 5;
    private static final int TONGUES = 18;          // segments around the ring
    private static final float RISE_TICKS = 5f;     // tongues wave up a beat after the WALL stands
    private static final float LASH_TICKS = 7f;
    private static final double GUARD_CLEAR = 0.55; // ring radius = half-width + this * reach (clear of body)
    private static final double WALL_HEIGHT = 1.05; // tongue height vs stance height
    private static final double LEAN_IN = 0.22;     // how far the tongues lean toward the body
    private static final double TONGUE_WIDE = 0.30; // half-width of a flame tongue vs ring radius
    private static final double SURGE_DEPTH = 0.18; // standing tongues breathe by this much
    private static final double SURGE_RATE = 0.16;
    private static final double LASH_OUT = 0.32;    // the swing throws the ring out to this factor
    private static final double LASH_RISE = 0.35;   // and heightens it for the rebuke
    private static final double SETTLE_HEIGHT = 0.72;  // after the swing the ring dies back to this fraction of the burn
    private static final int SCORCH_SEGS = 2;       // arc segments per scorch mark
    private static final float SCORCH_GAIN = 0.05f; // ground darkens over ~20 hold ticks, kept faint
    private static final double FRONT_REACH = 0.85; // the thrown fronts climb onto this far past the ring
    private static final float FRONT_TICKS = 8f;    // lifetime of the thrown front

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int drawEnd;
    private final int wallTick;
    private final int lashTick;
    private final int stompTick;

    private boolean planted;
    private boolean standing;
    private boolean bit;
    private float lashFlash;

    /** Home longitude per tongue so the ring frames don't re-roll each tick. */
    private final double[] lon = new double[TONGUES];
    /** Per-tongue flame/breath phase. */
    private final float[] phase = new float[TONGUES];
    /** Ground elevation under each segment at the ring radius (baseY) and out at the front reach
     *  (frontY). NaN until first framed. */
    private final double[] baseY = new double[TONGUES];
    private final double[] frontY = new double[TONGUES];
    /** 0..1 darkened ground where the flame stood (the burn on the dark pass). */
    private final float[] scorch = new float[TONGUES];

    private double guardR;     // resting ring radius off the casters core (clear of the body)
    private double wallH;      // resting tongue height (body-height based)
    private double reachNow;   // current effective reach the ring is built on; re-measured every tick
    private Vec3 hub = Vec3.ZERO;
    private Vec3 ringHub;      // ring centre pinned when the ground is taken

    /**
     * Beat ticks are fixed here from the duration, so a later duration change does not move them;
     * measure() runs once so guardR, wallH and hub are set before the first tick.
     */
    BurningBulwarkFx(Entity user, Vec3 feet, float	scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.drawEnd = beat(DRAW_N);
        this.wallTick = Math.max(drawEnd + 2, beat(WALL_N));
        // The lash lands at least 8 ticks after the wall and no later than duration - 6, so the
        // 7-tick lash swell can finish first; the cap is applied last, so on a very short cast it
        // wins over the wall gap.
        this.lashTick = Math.min(duration - 6, Math.max(wallTick + 8, beat(LASH_N)));
        // The stomp runs STOMP_LAG ticks ahead of the wall, but never earlier than tick 1.
        this.stompTick = Math.max(1, wallTick - STOMP_LAG);

        for (int i = 0; i < TONGUES; i++) {
            // Even spacing of 2π/18 (20°) plus up to ±0.06 rad of jitter, rolled once so the ring
            // layout is stable for the whole cast.
            lon[i] = (i * (Math.PI * 2 / TONGUES)) + (rnd.nextDouble() - 0.5) * 0.12;
            phase[i] = (float) (rnd.nextDouble() * Math.PI * 2);
            // NaN marks "not yet sampled"; baseY(i) and frontY(i) fall back to the ring centre's
            // level until takeGround() fills these in.
            baseY[i] = Double.NaN;
            frontY[i] = Double.NaN;
        }
        measure();
    }

    private int beat(int nominal) {
        // Scales a nominal offset to the real duration, e.g. a 23-tick cast gives beat(12) =
        // round(12*23/46) = 6; the result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) { return k < 0 ? 0 : Math.min(1f, k); }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep on the clamped input, so the curve is flat at both 0 and 1.
        return e * e * (3 - 2 * e);
    }

    /**
     * Re-measure the body (the posed box when available) so the ring radius, tongue height and reach
     * follow the caster every tick. The hub is the caster's grounded position.
     */
    private void measure() {
        AABB posed = posedUserBox();
        AABB b = posed != null ? posed : body();
        // Half the wider horizontal extent, so the ring clears the body whichever way it is
        // turned.
        double half = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // Reach is the largest dimension of the box, e.g. a 0.6×1.8×0.6 box gives half 0.3, reach
        // 1.8 and guardR 0.3 + 0.55*1.8 = 1.29.
        reachNow = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        guardR = half + GUARD_CLEAR * reachNow;   // clears the BODY
        wallH = WALL_HEIGHT * b.getYsize();
        hub = casterGround();
    }

    /** The ring centre: pinned once the ground is taken, the live caster ground before that. */
    private Vec3 ringHub() { return ringHub != null ? ringHub : hub; }

    /** Each segments ground elevation under its ring spot, sampled once when the ground is taken;
     *  before that it falls back to the ring centre's level. */
    private double baseY(int i) { return Double.isNaN(baseY[i]) ? ringHub().y : baseY[i]; }

    /**
     * With no front sample, the front stays at the segment's own ring height, so drawFront does
     * not sink.
     */
    private double frontY(int i) { return Double.isNaN(frontY[i]) ? baseY(i) : frontY[i]; }

    /** Tongue root seat (the ring hugging the floor) at this life tick, thrown out by the lash. */
    private Vec3 seat(int i, float t) {
        Vec3 c = ringHub();
        // The lash throws the ring out to at most 1.32× its rest radius at the crest.
        double out = guardR * (1.0 + LASH_OUT * lash(t));
        return new Vec3(c.x + Math.cos(lon[i]) * out, baseY(i), c.z + Math.sin(lon[i]) * out);
    }

    /** The tongue root at rest (factor 1), without the lash throw. */
    private Vec3 restSeat(int i) {
        Vec3 c = ringHub();
        return new Vec3(c.x + Math.cos(lon[i]) * guardR, baseY(i), c.z + Math.sin(lon[i]) * guardR);
    }

    /** Per-tongue rise 0..1, staggered around the ring, starting when the wall stands. */
    private float grow(int i, float t) {
        // The stagger runs up to 3 ticks around the ring (0.6 × RISE_TICKS), so the tongues rise
        // one after another rather than all at once.
        float delay = (float) (i / (double) TONGUES) * RISE_TICKS * 0.6f;
        return ease((t - wallTick - delay) / RISE_TICKS);
    }

    /** Extra throw for the swing: ~0 until the lash, a swell that crests and dies down. */
    private float lash(float t) {
        if (t < lashTick) return 0f;
        float k = (t - lashTick) / LASH_TICKS;
        if (k >= 1f) return 0f;   // returns to a clean rest
        // A half sine: it is 0 at the lash, 1 at mid-swell and back to 0 at LASH_TICKS, so the
        // throw has no jump at either end.
        return (float) Math.sin(k * Math.PI);
    }

    /** Tongue height (blocks): the burning surge breathing on the risen wall. After the swing the
     *  burn dies back to SETTLE_HEIGHT of its height over 14 ticks. */
    private float tongueHeight(int i, float t) {
        float g = grow(i, t);
        if (g <= 0f) return 0f;
        // The breathing ranges from 0.64 to 1.0 of the full height and never goes up past it.
        double surge = (1.0 - SURGE_DEPTH) + SURGE_DEPTH * Math.sin(phase[i] + t * SURGE_RATE);
        double settle = (t <= lashTick) ? 1.0
                : (SETTLE_HEIGHT + (1 - SETTLE_HEIGHT) * (1 - clamp01((t - lashTick) / 14f)));
        return (float) (wallH * g * surge * settle * (1 + LASH_RISE * lash(t)));
    }

    /** Direction a tongue leans: steep, biased inward toward the body. */
    private Vec3 leanAt(int i) {
        // Negated cos/sin point back toward the hub; normalising keeps the lean a unit direction
        // so that h scales it in blocks.
        return new Vec3(-Math.cos(lon[i]) * LEAN_IN, 1.0, -Math.sin(lon[i]) * LEAN_IN).normalize();
    }

    private Vec3 outward(int i) {
        return new Vec3(Math.cos(lon[i]), 0, Math.sin(lon[i]));
    }

    @Override
    protected void onTick() {
        measure();   // body-measured so the ring and the tongues grow together
        lashFlash *= 0.84f;

        // The ground is sampled on tick 1, after the first measure(), so the ring is pinned at the
        // radius and hub measured on that tick.
        if (age == 1) { takeGround(); }

        if (age <= drawEnd) drawAct();
        // The planted, standing and bit flags make each beat fire at most once, even if its tick
        // test were to match again.
        if (age == stompTick && !planted) { planted = true; stompSelf(0f); }

        if (age == wallTick && !standing) stand();
        if (age > wallTick) {
            // The brace is held stronger before the lash and looser once it has landed.
            braceSelf(age <= lashTick ? 0.85f : 0.45f);
            hold();
        }

        if (age == lashTick && !bit) bite();
    }

    /** Ground the fire once, at the caster: pin the ring centre and sample the real floor under every
     *  ring spot and under the far front spot. */
    private void takeGround() {
        // From here on ringHub() ignores the live hub, so the ring stays put even if the caster
        // moves; guardR still changes each tick.
        ringHub = hub;
        double far = guardR * (1.0 + FRONT_REACH);
        for (int i = 0; i < TONGUES; i++) {
            double c = Math.cos(lon[i]), s = Math.sin(lon[i]);
            baseY[i] = surfaceUnder(ringHub().x + c * guardR, ringHub().z + s * guardR, ringHub().y);
            frontY[i] = surfaceUnder(ringHub().x + c * far, ringHub().z + s * far, ringHub().y);
        }
    }

    /** The DRAW: sparks and smoke loosen off the caster's body and drift outward. */
    private void drawAct() {
        if (age < stompTick) gatherSelf(0.6f);

        if (age == 1) {
            sound(hub, SoundEvents.FIRE_AMBIENT, 0.5f, 0.7f);
            sound(hub, SoundEvents.CAMPFIRE_CRACKLE, 0.4f, 0.75f);
        }
        if (age % 4 == 0) sound(hub, SoundEvents.LAVA_POP, 0.24f, 0.6f + rnd.nextFloat() * 0.35f);

        float k = age / (float) Math.max(1, drawEnd); // grows as the draw progresses -> faster sparks
        for (int i = 0; i < 3; i++) {
            Vec3 from = onCasterBody();   // sparks loosen from the casters body, so they read as drawn off the caster
            Vec3 out = new Vec3(from.x - hub.x, 0, from.z - hub.z);
            // A spark sitting on the hub axis has no horizontal direction, so a random ring
            // direction is used instead of normalising a near-zero vector.
            Vec3 push = out.lengthSqr() < 1.0e-6 ? outward(rnd.nextInt(TONGUES)) : out.normalize();
            mote(from,
                    push.scale(0.045 + rnd.nextDouble() * 0.05 * k).add(0, -0.01, 0),
                    16 + rnd.nextInt(10), 0.055f * scale, YELLOW, ORANGE, 0.01f, 0.95f);
        }
        if (age % 3 == 0) {
            Vec3 from = onCasterBody();   // smoke loosens from across the casters body
            puff(from, new Vec3(0, 0.02, 0).add(jitter(0.012)), 18 + rnd.nextInt(10),
                    (float) (reachNow * 0.10), 0.018f, SMOKE, 0.2f);
        }
    }

    /**
     * The wall stands: sounds and a screen shake near the caster, with sparks and smoke kicked up at
     * every ring spot at once.
     */
    private void stand() {
        standing = true;
        sound(hub, SoundEvents.FIRECHARGE_USE, 0.85f, 0.75f);
        sound(hub, SoundEvents.BLAZE_SHOOT, 0.55f, 0.65f);
        sound(hub, SoundEvents.GRAVEL_BREAK, 0.5f, 0.55f);
        traumaNear(0.12f, 20.0);

        for (int i = 0; i < TONGUES; i++) {
            // The rest radius is used because lash(t) is still 0 when the wall stands.
            Vec3 at = restSeat(i);                  // rest radius: clear of the body from the first frame
            Vec3 out = outward(i);
            for (int k = 0; k < 2; k++) {
                mote(at.add(0, reachNow * 0.05, 0),
                        out.scale(0.02 + rnd.nextDouble() * 0.03).add(0, 0.09 + rnd.nextDouble() * 0.07, 0),
                        14 + rnd.nextInt(8), 0.05f * scale, WHITE_HOT, YELLOW, -0.0015f, 0.96f);
            }
            puff(at.add(0, reachNow * 0.08, 0), out.scale(0.015).add(0, 0.035, 0),
                    20 + rnd.nextInt(10), (float) (reachNow * 0.14), 0.022f, SMOKE, 0.26f);
        }
    }

    /** Steady burn: breathe the risen tongues, and darken the ground where the flame holds. */
    private void hold() {
        // char the ground under tongues that have risen
        for (int i = 0; i < TONGUES; i++) {
            // A tongue starts to char only after it is 30% risen; the charring caps at 1 after
            // about 20 ticks at 0.05 a tick.
            if (grow(i, age) > 0.3f) scorch[i] = Math.min(1f, scorch[i] + SCORCH_GAIN);
        }
        if (age % 5 == 0) sound(hub, SoundEvents.CAMPFIRE_CRACKLE, 0.26f, 0.85f + rnd.nextFloat() * 0.25f);
        if (age % 7 == 0) sound(hub, SoundEvents.LAVA_POP, 0.22f, 0.55f + rnd.nextFloat() * 0.4f);
        int i = rnd.nextInt(TONGUES);
        float h = tongueHeight(i, age);
        // This also skips tongues that have not risen yet, since a zero height would place effects
        // at the root.
        if (h <= 0.01f) return;
        Vec3 at = seat(i, age).add(leanAt(i).scale(h * (0.4 + rnd.nextDouble() * 0.5)));
        mote(at.subtract(outward(i).scale(reachNow * 0.05)),
                new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.015)),
                18 + rnd.nextInt(10), 0.045f * scale, WHITE_HOT, YELLOW, -0.0018f, 0.97f);
        if (age % 2 == 0) {
            mote(at.add(outward(i).scale(reachNow * 0.05)),
                    outward(i).scale(0.03 + rnd.nextDouble() * 0.04).add(0, 0.02, 0),
                    26 + rnd.nextInt(14), 0.045f * scale, ORANGE, DEEP, 0.014f, 0.94f);
        }
        if (age % 3 == 0) {
            puff(at, new Vec3(0, 0.035, 0).add(jitter(0.01)), 22 + rnd.nextInt(10),
                    (float) (reachNow * 0.12), 0.024f, SMOKE, 0.22f);
        }
    }

    /** The SWING: flash the ring and throw sparks and smoke outward from every segment. */
    private void bite() {
        bit = true;
        lashFlash = 1f;
        sound(hub, SoundEvents.FIRECHARGE_USE, 0.9f, 0.6f);
        sound(hub, SoundEvents.PLAYER_ATTACK_STRONG, 0.75f, 0.6f);
        sound(hub, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 0.7f);
        traumaNear(0.16f, 22.0);
        for (int i = 0; i < TONGUES; i++) {
            Vec3 out = outward(i);
            // The sparks start halfway up each tongue's current height.
            Vec3 at = restSeat(i).add(0, tongueHeight(i, age) * 0.5, 0);   // sparks off the rest ring, not the thrown flame
            for (int k = 0; k < 2; k++) {
                mote(at, out.scale(0.10 + rnd.nextDouble() * 0.09).add(0, 0.03, 0),
                        20 + rnd.nextInt(12), 0.055f * scale, WHITE_HOT, ORANGE, 0.011f, 0.94f);
            }
            puff(at, out.scale(0.06).add(0, 0.02, 0), 22 + rnd.nextInt(10),
                    (float) (reachNow * 0.16), 0.03f, SMOKE, 0.28f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Until the wall stands, only the seed glow is drawn; the wall, the front and the scorch
        // all wait on standing.
        if (!standing) { seedGlow(b, cam, t); return; }
        drawWall(b, cam, L, U, t);
        drawFront(b, cam, t);
    }



    /** DRAW: a low glow ring seeding on the ground where the wall will stand. */
    private void seedGlow(VertexConsumer b, Vec3 cam, float t) {
        // The glow ramps up over the draw phase and holds at full strength after it.
        float k = ease(t / Math.max(1, drawEnd));
        float a = 0.45f * k * fade;
        if (a <= 0.02f) return;
        Vec3 c = ringHub();
        double step = Math.PI * 2 / TONGUES;
        for (int i = 0; i < TONGUES; i++) {
            double a0 = lon[i] - step * 0.5;
            FxGeometry.ringArc(b, cam, c.x, baseY(i) + 0.05, c.z, (float) guardR,
                    (float) (guardR * 0.22), a0, a0 + step, ORANGE, a, 2);
            FxGeometry.ringArc(b, cam, c.x, baseY(i) + 0.06, c.z, (float) (guardR * 0.98),
                    (float) (guardR * 0.08), a0, a0 + step, YELLOW, a * 0.7f, 2);
        }
    }

    /**
     * The WALL: the ring of flame tongues standing around the caster. Each rises in turn, leans toward
     * the body, breathes, and throws out on the swing; a glowing ring lies under them.
     */
    private void drawWall(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float base = fade;
        if (base <= 0.02f) return;
        float w = (float) (guardR * TONGUE_WIDE);

        for (int i = 0; i < TONGUES; i++) {
            float h = tongueHeight(i, t);
            if (h <= 0.02f) continue;
            Vec3 at = seat(i, t);
            Vec3 rise = leanAt(i);
            float flick = (float) (0.35 + 0.3 * Math.sin(phase[i] + t * 0.42));
            // outer tongue, a brighter inner core and a glowing root disc
            FxGeometry.flameTongueDir(b, cam, L, U, at.x, at.y, at.z, rise, h, w, DEEP, ORANGE, 0.80f * base, flick);
            FxGeometry.flameTongueDir(b, cam, L, U, at.x, at.y + h * 0.05, at.z, rise, h * 0.62f, w * 0.55f, ORANGE, WHITE_HOT, 0.85f * base, flick * 0.7f);
            FxGeometry.disc(b, cam, at.add(0, 0.04, 0), UP, w * 0.9f, 12, WHITE_HOT, ORANGE, 0.55f * base, 0f);
        }

        Vec3 c = ringHub();
        // lashFlash jumps to 1 on the lash and decays by 0.84 each tick, so the ring glow flares
        // briefly on top of a 0.35 base.
        float lit = (0.35f + 0.3f * lashFlash) * base;
        for (int i = 0; i < TONGUES; i++) {
            // π/18 is half a segment's arc, so each arc is centred on its tongue's longitude.
            double a0 = lon[i] - Math.PI / TONGUES;
            FxGeometry.ringArc(b, cam, c.x, baseY(i) + 0.05, c.z, (float) (guardR * 0.88),
                    (float) (guardR * 0.26), a0, a0 + Math.PI * 2 / TONGUES, ORANGE, lit * grow(i, t), 2);
        }
    }

    /**
     * The THROWN FRONT: after the lash a bright ring expands out past the wall, each segment sinking
     * from its ring ground level onto the ground sampled at the far reach, fading as it goes.
     */
    private void drawFront(VertexConsumer b, Vec3 cam, float t) {
        if (t < lashTick) return;
        float k = (t - lashTick) / FRONT_TICKS;   // short-lived: it builds, flashes, fades
        if (k >= 1f) return;
        float a = (1f - k) * 0.7f * fade;
        if (a <= 0.02f) return;
        // The same eased value drives both the radius and the drop in height, so a segment reaches
        // frontY just as it reaches 1.85× guardR.
        float out = ease(k);             // wheel out + lower to the floor at full energy
        float r = (float) (guardR * (1 + FRONT_REACH * out));
        Vec3 c = ringHub();
        double step = Math.PI * 2 / TONGUES;
        for (int i = 0; i < TONGUES; i++) {
            double y = baseY(i) + (frontY(i) - baseY(i)) * out;   // segment sinks onto its own footprint
            double a0 = lon[i] - step * 0.5;
            FxGeometry.ringArc(b, cam, c.x, y + 0.07, c.z, r, (float) (guardR * 0.2 * (1 - k * 0.5f)),
                    a0, a0 + step, WHITE_HOT, a, 2);
        }
    }

    /** Scorch on the ground under the ring where the flame has stood. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float t) {
        if (!standing) return;
        Vec3 c = ringHub();
        double step = Math.PI * 2 / TONGUES;
        for (int i = 0; i < TONGUES; i++) {
            // Nearly unburnt segments are skipped; the band widens from 0.28 to 0.44 of guardR as
            // the scorch grows.
            if (scorch[i] <= 0.03f) continue;
            double a0 = lon[i] - step * 0.5;
            float a = 0.7f * scorch[i] * fade;
            FxGeometry.ringArc(fog, cam, c.x, baseY(i) + 0.02, c.z, (float) guardR,
                    (float) (guardR * (0.28 + 0.16 * scorch[i])), a0, a0 + step, CHAR, a, SCORCH_SEGS);
        }
    }
}
