package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * {@code mat_block} — a straw mat unrolls in front of the caster, slaps flat, stands up into his
 * hands, takes a blow, and is let go to fall flat again.
 *
 * The grid: {@code c14 slap ▸ c20 stand ▸ c26 strike ▸ c32 drop}, scaled to the actual duration.
 * While held, the mat's whole state is a single lean angle; every point on it is projected off
 * that angle and the hinge.
 */
final class MatBlockFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int FLASH = 0xFFFFE9B8;   // straw catching the light
    private static final int ORANGE = 0xFFFFA23A;  // the impact ring
    private static final int DUST = 0xFF5A4E44;    // puffs kicked up off the floor
    private static final int STRAW = 0xFFC9A75C;
    private static final int STRAW_DARK = 0xFF8C7038;
    private static final int BINDING = 0xFF23281E; // dark rope at the binding

    /** The beats were drawn against a 2-second cast; scale from there. */
    private static final int NOMINAL = 40;

    private static final int SLAP_N = 14;
    /** c20. */
    private static final int STAND_N = 20;
    /** c26 — the strike. */
    private static final int HIT_N = 26;
    /** c32. */
    private static final int DROP_N = 32;

    /** Standing lean, and the extra swing past it on the way up. */
    private static final double STAND_ANGLE = Math.toRadians(82.0);
    private static final double OVERSHOOT = Math.toRadians(9.0);
    /** Range the hand-driven lean is clamped to. */
    private static final double HAND_LEAN_MIN = Math.toRadians(55.0);
    private static final double HAND_LEAN_MAX = Math.toRadians(90.0);
    /** Ticks over which the hands take the mat over from the standing pose. */
    private static final float HAND_TAKE = 3f;
    /** Per-tick easing of the held lean toward the hands. */
    private static final double HAND_FOLLOW = 0.35;
    private static final double HINGE_STAND = 0.2;

    /** The snap at the strike: radians of angular kick on the held angle, and how quickly the
     *  whip damps. */
    private static final double FLEX_ANGLE = Math.toRadians(14.0);
    private static final float FLEX_DECAY = 0.8f;

    /** Ticks for the dropped mat to fall flat. ~⅓ s reads as a crash. */
    private static final float DROP_TICKS = 6f;

    /** The weave divides the face into seven bands. */
    private static final int WEAVE_LINES = 7;
    /** Sides of the rolled-up cylinder. */
    private static final int ROLL_SIDES = 8;

    /** Height the mat rests above the floor it reads. */
    private static final double LIFT = 0.04;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Unit, horizontal, the way he is facing. The whole display lives in this frame. */
    private final Vec3 forward;
    /** {@code up × forward}. */
    private final Vec3 right;

    /** c14, but never before the smash can land. */
    private final int slapTick;
    /** c20, at least four ticks after the slap. */
    private final int standTick;
    private final int hitTick;
    private final int dropTick;
    private final int landTick;

    /** Floor height under the mat, re-read every tick. */
    private double restY;

    private float slapFlash;
    private float plantFlash;
    private float hitFlash;

    /** Decaying kick on the held angle at the strike. */
    private float flex;
    private float flexPhase;

    /** The angle the mat settled to at the plant — where the swing begins. */
    private double flipEnd = STAND_ANGLE;
    /** Last written hand lean, and the one before it — interpolated between for partial ticks. */
    private double heldLean = STAND_ANGLE;
    private double heldPrev = STAND_ANGLE;

    private boolean slapped;
    private boolean planted;
    private boolean struck;
    private boolean landed;

    /** Target box, cached once per game tick. */
    private int drawnAge = -1;
    private AABB drawnBox;

    MatBlockFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.forward = facingOf(user);
        // This is up × forward with up = (0,1,0), which works out to (f.z, 0, -f.x). It is
        // horizontal and unit length because forward is.
        this.right = new Vec3(forward.z, 0, -forward.x);

        // The slap waits until the caster's smash can have landed.
        this.slapTick = Math.max(beat(SLAP_N), 1 + RigGestures.SMASH_TO_IMPACT);
        // The stand is held at least four ticks behind the slap, so the rise in leanAt never
        // divides by zero.
        this.standTick = Math.max(slapTick + 4, beat(STAND_N));
        // Drop is computed before hit because hit is clamped against it. The cap at duration - 4
        // applies last, so it wins over standTick + 4 on a short cast.
        this.dropTick = Math.min(duration - 4, Math.max(standTick + 4, beat(DROP_N)));
        // The strike stays at least 2 ticks before the drop and at least 3 after the stand. Where
        // those limits cross, the drop-side cap applies last.
        this.hitTick = Math.min(dropTick - 2, Math.max(standTick + 3, beat(HIT_N)));
        // Fixed length whatever the duration: the fall always takes DROP_TICKS (6) ticks.
        this.landTick = dropTick + Math.round(DROP_TICKS);

        this.restY = feet().y;
    }

    private int beat(int nominal) {
        // Converts a tick on the 40-tick design grid to this cast's duration, never below 1. For
        // example, 14 on a 30-tick cast gives 14 × 30 / 40 = 10.5, which rounds to 11.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static Vec3 facingOf(Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(user.getYRot());
        // Yaw 0 faces +Z; the sign makes increasing yaw turn toward -X.
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // A missing or degenerate facing falls back to +X, so forward is always unit length.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : Math.min(1f, k);
    }

    /** The posed target box if there is one, else the body box; read once per tick. */
    private AABB drawn() {
        // Caches per tick, because bodyW/bodyH are called many times per frame and all must agree
        // on one box.
        if (drawnAge != age) {
            drawnAge = age;
            AABB posed = posedTargetBox();
            drawnBox = posed != null ? posed : body();
        }
        return drawnBox;
    }

    /** The wider footprint axis. */
    private double bodyW() {
        AABB b = drawn();
        return Math.max(b.getXsize(), b.getZsize());
    }

    private double bodyH() {
        return drawn().getYsize();
    }

    /** Mat length along the tile: long enough to wrap him, and a sane slab out of a small
     *  scale. */
    private double matLength() {
        // Worked example for a 1.8-tall, 0.6-wide box: length = max(1.53, 0.78) = 1.53 and width =
        // max(0.84, 1.08) = 1.08. That gives halfThick 0.0306 and standOff 0.3 + 0.306 = 0.606.
        return Math.max(bodyH() * 0.85, bodyW() * 1.3);
    }

    private double matWidth() {
        return Math.max(bodyW() * 1.4, bodyH() * 0.6);
    }

    /** Half the mat's thickness. */
    private double halfThick() {
        return matLength() * 0.02;
    }

    /** Distance from the body's centre to the base of the mat, along the facing. */
    private double standOff() {
        return bodyW() * 0.5 + matLength() * HINGE_STAND;
    }

    /** Where the mat's base meets the floor, in front of the body. */
    private Vec3 hinge() {
        Vec3 c = center();
        return new Vec3(c.x, restY, c.z).add(forward.scale(standOff()));
    }

    /** Unrolled fraction, 0 → 1, smoothstepped over the ticks before the slap. */
    private float unrolled(float t) {
        // The roll finishes two ticks before the slap. The max(1, …) guards a slapTick of 2 or
        // less from a zero or negative divisor.
        float k = clamp01(t / Math.max(1, slapTick - 2));
        return k * k * (3f - 2f * k);
    }

    /** The lean that points the mat at the caster's hand anchor, clamped; NaN without hands. */
    private double handLean() {
        if (!hasHands()) return Double.NaN;
        Vec3 h = orbAnchor(null);
        if (h == null) return Double.NaN;
        Vec3 rel = h.subtract(hinge());
        double along = rel.x * forward.x + rel.z * forward.z;
        // Height over horizontal reach along the facing. A lean of 0 is flat forward; π/2 is
        // upright over the hinge.
        double lean = Math.atan2(rel.y, along);
        // The clamp keeps the mat between 55° and 90°, so it can't fold back over the caster or
        // lie down while held.
        return Math.max(HAND_LEAN_MIN, Math.min(HAND_LEAN_MAX, lean));
    }

    /** The lean the mat is drawn at. This IS the state — everything else is projected off it. */
    private double leanAt(float t) {
        // t is on the same clock as age; t - age below is the fraction into the current tick. At
        // or before the slap the mat lies flat.
        if (t <= slapTick) return 0;

        if (t < standTick) {
            // Ease up to standing, swinging a little past it on the way.
            float k = clamp01((t - slapTick) / (standTick - slapTick));
            // Ease-out. The sin term is 0 at both ends, so the rise lands exactly on STAND_ANGLE.
            // Halfway through, k = 0.5 gives 0.75 × 82° + 9° = 70.5°.
            float out = 1f - (1f - k) * (1f - k);
            return STAND_ANGLE * out
                    + OVERSHOOT * Math.sin(k * Math.PI);
        }

        if (t < dropTick) {
            // Blend from the standing pose over to the hands' lean.
            float take = clamp01((t - standTick) / HAND_TAKE);
            double hands = heldPrev + (heldLean - heldPrev)
                    * clamp01(t - age);   // one step per tick, interpolated within it
            // flipEnd is near STAND_ANGLE because the overshoot is 0 at k = 1. The take blend
            // therefore starts without a jump.
            double held = flipEnd + (hands - flipEnd) * take;
            // The strike's decaying wobble.
            held += FLEX_ANGLE * flex * Math.sin(flexPhase + (t - age) * 0.9);
            return held;
        }

        // Dropped: fall from the last held lean, picking up speed.
        float k = clamp01((t - dropTick) / DROP_TICKS);
        // Quadratic, so the fall speeds up. Halfway through, the lean is 75% of the last held
        // value. The flex wobble is not carried into the drop.
        return heldLean * (1f - k * k);
    }

    /** Unit vector from the hinge to the tip at a given lean: {@code (cos, sin)} along the tile,
     *  {@code 0} across it. */
    private Vec3 along(double lean) {
        return forward.scale(Math.cos(lean)).add(UP.scale(Math.sin(lean)));
    }

    /**
     * This is perpendicular to along() in the forward/up plane. It points up when the mat is flat
     * and back toward the caster when it stands.
     */
    private Vec3 normal(double lean) {
        return UP.scale(Math.cos(lean)).subtract(forward.scale(Math.sin(lean)));
    }

    /** Where the blow lands: a bit over halfway up the mat, on its back face. */
    private Vec3 blowPoint(float t) {
        double lean = leanAt(t);
        // The back face is the side facing the caster, hence the minus normal.
        return hinge().add(along(lean).scale(matLength() * 0.58))
                .subtract(normal(lean).scale(halfThick()));
    }

    @Override
    protected void onTick() {
        slapFlash *= 0.80f;
        plantFlash *= 0.84f;
        hitFlash *= 0.86f;
        // The kick shrinks as 0.8ⁿ: after 10 ticks it is about 0.11 of its start.
        flex *= FLEX_DECAY;
        flexPhase += 0.9f;

        // Runs before any event, so the hinge and sounds this tick use this tick's floor.
        readFloor();

        if (age == 1) begin();

        // A rustle every few ticks while the mat unrolls.
        if (age < slapTick && age % 5 == 3) unrollTick();

        // A flag rather than ==, so the slap still fires once even if the exact tick is passed.
        if (age >= slapTick && !slapped) slap();

        if (age >= standTick && !planted) plant();
        // Runs after plant() on the same tick. The first hold therefore starts from the
        // STAND_ANGLE values plant just wrote.
        if (age >= standTick && age < dropTick) hold();

        // These two fire only on their exact tick.
        if (age == hitTick && !struck) blow();
        if (age == dropTick) letGo();
        if (age >= landTick && !landed) land();
    }

    /** Floor under the mat: the higher of its two ends, plus a small lift. */
    private void readFloor() {
        Vec3 c = center();
        double stand = standOff();
        Vec3 near = c.add(forward.scale(stand));
        Vec3 far = c.add(forward.scale(stand + matLength()));
        double nearY = groundAt(near.x, near.z).y;
        double farY = groundAt(far.x, far.z).y;
        // The higher end wins, so the mat doesn't sink into a step at either end.
        restY = Math.max(nearY, farY) + LIFT;
    }

    private void begin() {
        // Start the caster's smash so it lands on the slap.
        smashSelf(Math.max(0, slapTick - 1 - RigGestures.SMASH_TO_IMPACT));
        Vec3 h = hinge();
        sound(h, SoundEvents.GRASS_PLACE, 0.55f, 0.75f);
        sound(h, SoundEvents.WOOL_PLACE, 0.45f, 0.7f);
    }

    /** Rustle and straw motes at the unrolling lip. */
    private void unrollTick() {
        Vec3 lip = hinge().add(forward.scale(matLength() * unrolled(age)));

        sound(lip, SoundEvents.GRASS_PLACE, 0.22f, 1.1f + unrolled(age) * 0.3f);

        for (int i = 0; i < 3; i++) {
            Vec3 at = lip.add(right.scale((rnd.nextDouble() - 0.5) * matWidth()));
            // Up and forward, each with its own jitter.
            mote(at.add(0, halfThick() * 2.0, 0),
                    forward.scale(0.03).add(jitter(0.01)).add(0, 0.03, 0),
                    10 + rnd.nextInt(6), 0.030f * scale, FLASH, STRAW, 0.004f, 0.95f);
        }
    }

    /** The unrolled mat slaps flat onto the floor. */
    private void slap() {
        slapped = true;
        slapFlash = 1f;

        Vec3 h = hinge();
        sound(h, SoundEvents.WOOL_PLACE, 0.90f, 0.55f);
        sound(h, SoundEvents.PLAYER_ATTACK_STRONG, 0.55f, 0.85f);
        traumaNear(0.060f, 16);

        // Flash the face that meets the floor, and kick the straw up off that floor.
        double hw = matWidth() * 0.5;
        for (int i = 0; i < 10; i++) {
            Vec3 at = h.add(right.scale((rnd.nextDouble() - 0.5) * 2.0 * hw));
            mote(at.add(0, halfThick() * 2.0, 0), jitter(0.03).add(0, 0.08 + rnd.nextDouble() * 0.06, 0),
                    12 + rnd.nextInt(8), 0.040f * scale, FLASH, STRAW, 0.006f, 0.94f);
        }
        for (int i = 0; i < 6; i++) {
            double x = h.x + right.x * (rnd.nextDouble() - 0.5) * 2.0 * hw;
            double z = h.z + right.z * (rnd.nextDouble() - 0.5) * 2.0 * hw;
            Vec3 g = groundAt(x, z);
            puff(g.add(0, 0.08, 0), forward.scale(-0.03).add(jitter(0.02)).add(0, 0.03, 0),
                    16 + rnd.nextInt(8), 0.22f, 0.03f, DUST, 0.24f, 0.0016f, 0.94f);
        }
    }

    /** The mat has stood up; the hands take over its lean from here. */
    private void plant() {
        planted = true;
        plantFlash = 1f;
        // Sampled just under standTick: at standTick itself leanAt switches to the held branch,
        // which reads flipEnd.
        flipEnd = leanAt(standTick - 0.01f);   // the lean just before standing
        // Both reset, so the first interpolation step has no stale jump.
        heldLean = STAND_ANGLE;
        heldPrev = STAND_ANGLE;

        Vec3 top = hinge().add(along(flipEnd).scale(matLength()));
        sound(top, SoundEvents.BAMBOO_WOOD_HIT, 0.8f, 0.6f);
        sound(hinge(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.9f);
        traumaNear(0.080f, 18);
    }

    /** Eases the held lean toward the hands each tick. */
    private void hold() {
        heldPrev = heldLean;
        double lean = handLean();
        // No hand means no grip, and the mat keeps its last angle.
        if (Double.isNaN(lean)) return;
        heldLean += (lean - heldLean) * HAND_FOLLOW;
    }

    /** The blow lands on the standing mat. */
    private void blow() {
        struck = true;
        hitFlash = 1f;
        // Kick off the wobble on the held angle.
        flex = 1f;
        flexPhase = 0f;

        Vec3 at = blowPoint(age);
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.85f, 0.75f);
        sound(at, SoundEvents.WOOL_PLACE, 0.90f, 0.50f);
        sound(hinge(), SoundEvents.BAMBOO_WOOD_HIT, 0.45f, 0.80f);
        traumaNear(0.140f, 20);

        Vec3 n = normal(leanAt(age));

        // Straw sprays off the struck face.
        for (int i = 0; i < 14; i++) {
            // The spray leaves the back face, matching blowPoint, and is jittered into a cone
            // before it is renormalised.
            Vec3 out = n.scale(-1).add(jitter(0.6)).normalize();
            mote(at.add(jitter(matWidth() * 0.15)), out.scale(0.08 + rnd.nextDouble() * 0.10)
                            .add(0, 0.05, 0),
                    14 + rnd.nextInt(8), 0.040f * scale, FLASH, STRAW, 0.006f, 0.94f);
        }

        // Dust kicked up along the base.
        Vec3 h = hinge();
        double hw = matWidth() * 0.5;
        for (int i = 0; i < 8; i++) {
            double x = h.x + right.x * (rnd.nextDouble() - 0.5) * 2.0 * hw;
            double z = h.z + right.z * (rnd.nextDouble() - 0.5) * 2.0 * hw;
            Vec3 g = groundAt(x, z);
            puff(g.add(0, 0.08, 0), forward.scale(0.04).add(jitter(0.02)).add(0, 0.04, 0),
                    18 + rnd.nextInt(8), 0.26f, 0.04f, DUST, 0.26f, 0.0016f, 0.94f);
        }
    }

    private void letGo() {
        // No impact yet — the drop is a fall.
        sound(hinge(), SoundEvents.GRASS_PLACE, 0.35f, 0.65f);
    }

    private void land() {
        landed = true;
        Vec3 far = hinge().add(forward.scale(matLength()));
        sound(far, SoundEvents.WOOL_PLACE, 0.75f, 0.60f);
        sound(far, SoundEvents.GRASS_PLACE, 0.55f, 0.70f);
        traumaNear(0.050f, 14);

        double hw = matWidth() * 0.5;
        for (int i = 0; i < 10; i++) {
            // Dust along the far end, where the mat lands.
            double x = far.x + right.x * (rnd.nextDouble() - 0.5) * 2.0 * hw;
            double z = far.z + right.z * (rnd.nextDouble() - 0.5) * 2.0 * hw;
            Vec3 g = groundAt(x, z);
            puff(g.add(0, 0.08, 0), forward.scale(0.05).add(jitter(0.02)).add(0, 0.04, 0),
                    20 + rnd.nextInt(8), 0.26f, 0.04f, DUST, 0.28f, 0.0016f, 0.94f);
        }
    }

    /** The four corners the mat is drawn from. */
    private Vec3[] corners(float t) {
        double lean = leanAt(t);
        // Before the slap only the unrolled part has length.
        double len = matLength() * (t < slapTick ? unrolled(t) : 1.0);
        Vec3 h = hinge();
        Vec3 a = along(lean).scale(len);
        Vec3 r = right.scale(matWidth() * 0.5);
        return new Vec3[]{
                h.subtract(r), h.add(r), h.add(r).add(a), h.subtract(r).add(a)};
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 camPos, Vector3f left, Vector3f up, float tickDelta) {
        Vec3[] c = corners(tickDelta);
        double lean = leanAt(tickDelta);
        Vec3 n = normal(lean);
        // Off the face, so the decals never z-fight the skin.
        double lift = halfThick() * 1.5;

        // The weave: six lines across the face, brighter while any flash is live.
        float weave = (0.10f + 0.25f * Math.max(slapFlash, Math.max(plantFlash, hitFlash))) * fade;
        for (int i = 1; i < WEAVE_LINES; i++) {
            // i runs from 1 to 6, so the lines split the face into seven bands with none on the
            // edges.
            double k = i / (double) WEAVE_LINES;
            Vec3 l = c[0].lerp(c[3], k).add(n.scale(lift));
            Vec3 r = c[1].lerp(c[2], k).add(n.scale(lift));
            FxGeometry.segment(b, camPos, left, up, l, r, (float) (matWidth() * 0.012), FLASH, weave);
        }

        // The slap — a band along the base edge and a widening ring on the floor at the caster.
        if (slapFlash > 0.03f) {
            FxGeometry.segment(b, camPos, left, up,
                    c[0].add(0, lift, 0), c[1].add(0, lift, 0),
                    (float) (matWidth() * 0.05), ORANGE, 0.8f * slapFlash * fade);
            Vec3 g = casterGround();
            // The ring widens as the flash decays: 0.5 body widths at full flash, up to 1.1 as it
            // fades.
            float rr = (float) (bodyW() * (0.5 + (1f - slapFlash) * 0.6));
            FxGeometry.ring(b, camPos, g.x, g.y + 0.04, g.z, rr, rr * 0.16f, ORANGE, 0.45f * slapFlash * fade, 22);
        }

        // The plant — a band along the top edge and a widening ring around it.
        if (plantFlash > 0.03f) {
            Vec3 top = c[3].lerp(c[2], 0.5);
            FxGeometry.segment(b, camPos, left, up,
                    c[3].add(n.scale(lift)), c[2].add(n.scale(lift)),
                    (float) (matWidth() * 0.05), FLASH, 0.85f * plantFlash * fade);
            FxGeometry.ringDir(b, camPos, top.x, top.y, top.z, along(lean),
                    (float) (matWidth() * (0.30 + (1f - plantFlash) * 0.50)),
                    (float) (matWidth() * 0.04), ORANGE, 0.5f * plantFlash * fade, 20);
        }

        // The strike — a flash disc, ring and star at the blow point.
        if (hitFlash > 0.03f) {
            Vec3 at = blowPoint(tickDelta);
            Vec3 face = n.scale(-1);
            float r = (float) (matWidth() * (0.10 + (1f - hitFlash) * 0.22));
            FxGeometry.disc(b, camPos, at.subtract(n.scale(lift)),
                    face, r, 14, WHITE, ORANGE, 0.75f * hitFlash * fade, 0.10f * hitFlash * fade);
            FxGeometry.ringDir(b, camPos, at.x - n.x * lift, at.y - n.y * lift, at.z - n.z * lift,
                    face, (float) (matWidth() * (0.15 + (1f - hitFlash) * 0.45)),
                    (float) (matWidth() * 0.035), ORANGE, 0.6f * hitFlash * fade, 20);
            FxGeometry.starBurst(b, camPos, left, up,
                    at.x - n.x * lift * 2, at.y - n.y * lift * 2, at.z - n.z * lift * 2,
                    r * 1.6f, r * 0.30f, 4, FLASH, ORANGE, 0.35f * hitFlash * fade, tickDelta * 0.3f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer f, Vec3 camPos, Vector3f camLeft, Vector3f up, float tickDelta) {
        float a = 0.92f * fade;
        // Skips all geometry once the effect has nearly faded.
        if (a <= 0.02f) return;
        Vec3[] c = corners(tickDelta);
        Vec3 n = normal(leanAt(tickDelta));
        // Offset each face by half the thickness, so the slab reads as matter and not a panel.
        Vec3 up2 = n.scale(halfThick());

        Vec3[] top = new Vec3[4], bot = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            top[i] = c[i].add(up2);
            bot[i] = c[i].subtract(up2);
        }

        // Both faces, the two long edges and the far end.
        quad(f, camPos, top[0], top[1], top[2], top[3], STRAW, a);
        quad(f, camPos, bot[0], bot[1], bot[2], bot[3], STRAW_DARK, a);
        // Sides and far end only; the hinge end is not capped.
        quad(f, camPos, top[0], bot[0], bot[3], top[3], BINDING, a);
        quad(f, camPos, top[1], bot[1], bot[2], top[2], BINDING, a);
        quad(f, camPos, top[3], bot[3], bot[2], top[2], STRAW_DARK, a);

        // Binding strips along both long edges, on both faces.
        Vec3 inset = right.scale(matWidth() * 0.07);
        // A tiny outward offset, so the binding strips sit above the faces they lie on.
        Vec3 skin = n.scale(halfThick() * 0.15);
        quad(f, camPos, top[0].add(skin), top[0].add(inset).add(skin), top[3].add(inset).add(skin), top[3].add(skin), BINDING, a);
        quad(f, camPos, top[1].add(skin), top[1].subtract(inset).add(skin), top[2].subtract(inset).add(skin), top[2].add(skin), BINDING, a);
        quad(f, camPos, bot[0].subtract(skin), bot[0].add(inset).subtract(skin), bot[3].add(inset).subtract(skin), bot[3].subtract(skin), BINDING, a);
        quad(f, camPos, bot[1].subtract(skin), bot[1].subtract(inset).subtract(skin), bot[2].subtract(inset).subtract(skin), bot[2].subtract(skin), BINDING, a);

        // The part still rolled up, as a cylinder at the lip.
        if (tickDelta < slapTick) {
            float left = 1f - unrolled(tickDelta);
            if (left > 0.02f) {
                // Shrinks with what is left to unroll. It never goes below the mat's
                // half-thickness.
                float rollR = (float) (matLength() * 0.06 * left + halfThick());
                Vec3 lip = c[3].lerp(c[2], 0.5).add(0, rollR, 0);
                Vec3 r = right.scale(matWidth() * 0.5);
                FxGeometry.cylinder(f, camPos, lip.subtract(r), lip.add(r), rollR, rollR, ROLL_SIDES, STRAW_DARK, STRAW, a, a);
            }
        }
    }

    private static void quad(VertexConsumer f, Vec3 camPos, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int color, float a) {
        FxGeometry.quadFace(f, camPos, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z, color, a);
    }
}
