package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Phantom Force. A shadow pools under the target, rises into a horned figure that reaches
 * its arms through a guard pane around the target, clenches them shut on the strike, then
 * sinks back into the shadow while the pane fades.
 */
final class PhantomForceFx extends AbstractMoveFx {

    // ---- the phantom shades ----
    private static final int VOID = 0xFF040209;    // the deepest shade
    private static final int MURK = 0xFF150D22;    // the lighter dark shade
    private static final int VIOLET = 0xFF7B2ADC;
    private static final int VIOLET_PALE = 0xFFC49AFF;
    private static final int COLD_WHITE = 0xFFEFF6FF;

    private static final int GUARD_BLUE = 0xFF9FD8F0;  // guard pane fill
    private static final int GUARD_RIM = 0xFFE4F6FF;

    private static final int NOMINAL = 52;
    private final Entity user;

    private final int shadowEnd, riseAt, riseEnd, strikeAt, strikeEnd, settleEnd;
    private static final int SHADOW_N = 14, RISE_N = 26, STRIKE_END_N = 38, SETTLE_TAIL_N = 2;

    private double groundY;        // live ground-track height the whole effect rides on
    private Vec3 blot;             // the shadow pool's ground-plane position

    // staging state
    private float pane;   // the guard pane's opacity
    private float cut;    // the cutting seam's flash
    private boolean risen, seized, clenched, released;

    /** Segment and element counts for the figure, pane and tethers. */
    private static final int SPINE_STEPS = 8, HEAD_STEPS = 4, ARM_STEPS = 7, ARMS = 2;
    private static final int HORNS = 2, BLOT_LOBES = 13, PANE_SIDES = 6, TETHERS = 6, TETHER_STEPS = 4;
    private static final int PANE_LEAD = 2, PANE_TAIL = 6;   // pane appears PANE_LEAD ticks into the rise

    /** Per-instance random lobe radii and tether angles. TETHERS <= BLOT_LOBES. */
    private final double[] lobe = new double[BLOT_LOBES];
    private final double[] tetherAng = new double[TETHERS];

    // ---- the monster topology ----
    // half-widths of the torso along the spine, in units of figureHalf()
    private static final double[] SPINE_WIDTH = {0.30, 0.22, 0.26, 0.34, 0.40, 0.46, 0.44, 0.30, 0.18};

    PhantomForceFx(Vec3 origin, Entity user, Entity target, Vec3 fallback, float scale, int nominal) {
        super(origin, target, fallback, scale, nominal);
        this.user = user;
        this.groundY = targetBox.minY;
        this.blot = ground();
        this.shadowEnd = beat(SHADOW_N);
        this.riseAt = shadowEnd;
        // Each later phase gets at least 6 ticks after the one before it. On very short durations,
        // beat() values can crowd together, and these floors keep riseEnd, strikeEnd and settleEnd
        // strictly ordered.
        this.riseEnd = Math.max(riseAt + 6, beat(RISE_N));
        this.strikeAt = riseEnd;
        this.strikeEnd = Math.max(strikeAt + 6, beat(STRIKE_END_N));
        // settleEnd sits SETTLE_TAIL_N nominal ticks before the end of the effect. It is still
        // pushed at least 6 ticks past strikeEnd, so on short casts it can fall after duration.
        this.settleEnd = Math.max(strikeEnd + 6, duration - beat(SETTLE_TAIL_N));
        // Lobe radii lie in [0.7, 1.25) of the pool's maximum radius. Tethers also read lobe[i]
        // for i < TETHERS, which is why TETHERS may not exceed BLOT_LOBES.
        for (int i = 0; i < BLOT_LOBES; i++) lobe[i] = 0.7 + rnd.nextDouble() * 0.55;
        // Tethers are spaced evenly around the circle, and each gets a random forward offset of up
        // to 0.45 rad. The offset is smaller than the 60-degree step, so the tether order around
        // the pool is preserved.
        for (int i = 0; i < TETHERS; i++) tetherAng[i] = (Math.PI * 2 / TETHERS) * i + rnd.nextDouble() * 0.45;
    }

    /** Re-time a nominal phase boundary (`at` of `NOMINAL`) to this instance's duration. */
    private int beat(int atOfNominal) {
        // Scales a phase boundary given on the NOMINAL 52-tick timeline to this instance's
        // duration, never below tick 1. With duration 26, SHADOW_N 14 maps to round(14 * 26 / 52)
        // = 7. The float cast stops integer division from truncating before the rounding.
        return Math.max(1, Math.round(atOfNominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    private static float smooth(float v) {
        v = clamp01(v);
        return v * v * (3f - 2f * v);
    }

    /** Size of the target body, at least 0.9. */
    private double bodyW() {
        return Math.max(0.9, targetBox.getSize());
    }

    private double bodyH() {
        return Math.max(0.9, targetBox.getYsize());
    }

    private Vec3 side() {
        Vec3 s = new Vec3(-dir.z, 0, dir.x);
        // Falls back to +X when the aim is vertical or zero, so that normalize() never divides by
        // a near-zero length.
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // Same +X fallback as side(). Both fall back together, which keeps the pair perpendicular
        // only when dir has a horizontal part.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /**
     * Where the upright figure stands: just beyond the shadow pool along the aim, or at the
     * user's feet when the user is close enough to that spot.
     */
    private Vec3 standBase() {
        Vec3 grown = new Vec3(blot.x, groundY, blot.z).add(flat().scale(bodyW() * 0.55));
        if (user != null && !user.isRemoved()) {
            AABB u = drawnBox(user);
            Vec3 at = new Vec3(u.getCenter().x, groundY, u.getCenter().z);
            double wall = bodyW() * 1.3;
            // The figure stands at the user's feet only when the user is within 1.3 body widths of
            // the grown spot. Otherwise it stands just beyond the pool. A removed or null user
            // always gives the grown spot.
            return at.distanceToSqr(grown) <= wall * wall ? at : grown;
        }
        return grown;
    }

    /** 0 = lying in the shadow, 1 = erect over the target. */
    private float stand(float age) {
        if (age < riseAt) return 0f;
        // The float age is divided by an int span, so the result is a float fraction. riseEnd -
        // riseAt is at least 6 because of the constructor floors.
        if (age < riseEnd) return smooth((age - riseAt) / (riseEnd - riseAt));
        if (age < strikeEnd) return 1f;
        // The settle span is floored at 4 so the division never hits zero. smooth() clamps, so
        // ages past settleEnd stay at 0.
        return 1f - smooth((age - strikeEnd) / Math.max(4, settleEnd - strikeEnd));
    }

    /** Fades the figure back into the shadow after the strike. */
    private float release(float age) {
        if (age < strikeEnd) return 1f;
        return 1f - smooth((age - strikeEnd) / Math.max(4, settleEnd - strikeEnd));
    }

    /** Arms-reaching-forward blend across the rise: grasp the moment the pane appears, not before. */
    private float wrap(float age) {
        if (age < riseAt + PANE_LEAD) return 0f;
        // The grasp finishes 3 ticks before the strike, but no earlier than riseAt + 3. The
        // divisor is floored at 3 so a short rise cannot divide by zero or a negative span.
        int shut = Math.max(riseAt + 3, strikeAt - 3);
        // Multiplying by release() folds the arms back in during the settle phase, in step with
        // the figure sinking.
        return smooth((age - (riseAt + PANE_LEAD)) / Math.max(3, shut - riseAt - PANE_LEAD)) * release(age);
    }

    /** Grip strength: rises at the strike, eases off after it ends. */
    private float clench(float age) {
        if (age < strikeAt) return 0f;
        // The grip ramps up over 4 ticks from strikeAt and eases off over 6 ticks from strikeEnd.
        // Before strikeEnd the second term is 1, because smooth() clamps negative input to 0.
        return smooth((age - strikeAt) / 4f) * (1f - smooth((age - strikeEnd) / 6f));
    }

    /** Cinch progress: 0 before the strike, 1 once it has closed. */
    private float cinch(float age) {
        if (age < strikeAt) return 0f;
        return smooth((age - strikeAt) / 4f);   // 4 ticks to full band size on every cast
    }

    /** Band radius: shrinks from 1.3 to 0.45 body sizes as the cinch closes. */
    private float cinchRadius(float age) {
        // At cinch 0 the band radius is 1.3 body widths, and at cinch 1 it is 1.3 - 0.85 = 0.45.
        // For a 0.9-wide body that is about 1.17 shrinking to 0.41.
        return (float) (bodyW() * (1.3 - 0.85 * cinch(age)));
    }

    // ---- the geometry, parameterized over the LIVE ground track ----
    // u runs along the figure from its feet (0) to the top of the head (1); v runs across it.

    /** Height of the upright figure. */
    private double figureH() {
        return bodyH() * 1.45;
    }

    /** Length of the figure while it lies in the shadow. */
    private double figureLen() {
        return bodyH() * 1.65;
    }

    /** Half-width of the figure. */
    private double figureHalf() {
        return bodyW() * 0.62;
    }

    private float figureFade(float age) {
        // The figure starts fading in 6 ticks before the shadow phase ends, so it is already
        // visible when the rise begins.
        return clamp01((age - (shadowEnd - 6)) / 6f) * release(age);
    }

    /** A point on the robed figure; u runs along the spine from ankle to cowl, v along the shoulders. */
    private Vec3 place(double u, double v, float stand) {
        Vec3 s = side();
        Vec3 f = flat();
        Vec3 root = new Vec3(blot.x, groundY + 0.05, blot.z);
        Vec3 lying = root.add(f.scale(figureLen() * u)).add(s.scale(figureHalf() * v));
        Vec3 base = standBase();
        Vec3 upright = new Vec3(base.x, groundY + 0.02 + figureH() * u, base.z)
                .add(s.scale(figureHalf() * v));
        // stand blends between the figure lying flat along the aim from the pool and standing
        // upright at standBase(). Every body point passes through this method, so the whole figure
        // rises as one.
        return lying.lerp(upright, stand);
    }

    /**
     * Where arm {@code arm} is reaching at {@code age}: from the shoulder toward a point in
     * front of the target at pane height, pulled closer in as the grip clenches.
     */
    private Vec3 armTip(int arm, float age) {
        int sgn = arm == 0 ? 1 : -1;
        float w = wrap(age);
        float c = clench(age);
        Vec3 shoulder = place(0.74, sgn * 0.85, stand(age));
        Vec3 front = new Vec3(targetCenter.x, paneAt().y, targetCenter.z)
                .subtract(flat().scale(bodyW() * (1.45 - 0.55 * c)))
                .add(side().scale(sgn * bodyW() * (0.35 - 0.28 * c)));
        // w = 0 keeps the tip at the shoulder. A full clench pulls the reach point from 1.45 to
        // 0.9 body widths in front of the target and narrows the gap between the hands.
        return shoulder.lerp(front, w);
    }

    /** The arm as a BENT path: shoulder -> tip with a sideways bow that also lifts as the figure stands. */
    private Vec3[] armPath(int arm, float age) {
        int sgn = arm == 0 ? 1 : -1;
        float st = stand(age);
        Vec3 shoulder = place(0.74, sgn * 0.85, st);
        Vec3 tip = armTip(arm, age);
        Vec3 bow = side().scale(sgn * bodyW() * 0.75).subtract(flat().scale(bodyW() * 0.15));
        Vec3[] pts = new Vec3[ARM_STEPS + 1];
        for (int i = 0; i <= ARM_STEPS; i++) {
            double t = i / (double) ARM_STEPS;
            double sag = Math.sin(t * Math.PI);
            // the bow is strongest mid-arm and vanishes at the shoulder and tip
            pts[i] = shoulder.lerp(tip, t).add(bow.scale(sag * 0.55)).add(0, sag * bodyH() * 0.1 * st, 0);
        }
        return pts;
    }

    private double paneRadius() {
        // sized by the wider horizontal span of the target box
        return 0.5 * Math.max(targetBox.getXsize(), targetBox.getZsize()) * 1.6;
    }

    /** Where the guard pane stands: in front of the target along the aim, at least chest-high. */
    private Vec3 paneAt() {
        // The pane stays high enough that its lower corner clears the ground by 0.25 above
        // groundY. It also stands at least 55% of body height up.
        return new Vec3(targetCenter.x, groundY + Math.max(bodyH() * 0.55, paneRadius() + 0.25), targetCenter.z)
                .subtract(flat().scale(bodyW() * 0.95));
    }


    @Override
    protected void onTick() {
        // Runs before any branch, so every phase, and every renderer reading groundY afterwards,
        // follows the target's current ground.
        groundY = targetBox.minY;                   // the shadow tracks the victim's live ground
        // The strike flash decays geometrically: after 10 ticks about 0.11 of it remains, and
        // renderCutLine stops drawing it below 0.03.
        cut *= 0.80f;

        if (age < shadowEnd) {
            blot = ground();
            gatherSelf(0.5f);
            // Both opening sounds play on age 1 only, and not on age 0.
            if (age == 1) {
                sound(blot, SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.4f);
                sound(blot, SoundEvents.SCULK_CATALYST_BLOOM, 0.75f, 0.4f);
            }
            if (age % 3 == 0) sound(blot, SoundEvents.SOUL_SAND_STEP, 0.5f, 0.35f + age * 0.012f);
            // motes rise from anywhere inside the pool
            for (int i = 0; i < 2; i++) {
                double th = rnd.nextDouble() * Math.PI * 2;
                double rad = Math.sqrt(rnd.nextDouble()) * bodyW() * 0.9;
                mote(blot.add(Math.cos(th) * rad, 0.07, Math.sin(th) * rad),
                        new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0).add(jitter(0.012)),
                        13, 0.045f * scale, VIOLET, VIOLET_PALE, -0.002f, 0.96f);
            }
            if (age % 4 == 0) {
                puff(blot.add(jitter(bodyW() * 0.6)).add(0, 0.09, 0), jitter(0.015).add(0, 0.015, 0),
                        18 + rnd.nextInt(8), 0.24f, 0.028f, MURK, 0.30f);
            }
            traumaNear(0.05f, 18);
            // The early return keeps the rise and strike logic from running during the shadow
            // phase.
            return;
        }
        // After the shadow phase the pool follows the ground's horizontal position, pinned to the
        // live groundY.
        blot = new Vec3(ground().x, groundY, ground().z);

        if (age < strikeAt) {
            // The one-shot flags make each cue play exactly once, even though its phase spans many
            // ticks.
            if (!risen) {
                risen = true;
                thrustSelf(0f);
                sound(blot, SoundEvents.PHANTOM_BITE, 0.85f, 0.45f);
                sound(blot, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.4f);
                sound(blot, SoundEvents.ENDERMAN_TELEPORT, 0.9f, 0.5f);
                traumaNear(0.24f, 26);
            }
            // This equality fires on a single tick only. If riseAt + PANE_LEAD is already at or
            // past strikeAt, the pane never appears.
            if (age == riseAt + PANE_LEAD) {
                pane = 1f;
                sound(paneAt(), SoundEvents.GLASS_PLACE, 0.9f, 1.25f);
                sound(paneAt(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 1.1f);
            }
            // The target is seized once, when the arms pass 55% of their reach. After that it is
            // pressed more lightly on every tick.
            if (!seized && wrap(age) > 0.55f) {
                seized = true;
                pressTarget(1f);
                sound(targetCenter, SoundEvents.SOUL_SAND_STEP, 0.8f, 0.35f);
                sound(targetCenter, SoundEvents.CHAIN_HIT, 0.6f, 0.5f);
            }
            if (seized) pressTarget(0.7f);
            if (age % 3 == 0) sound(standBase().add(0, figureH() * 0.6, 0),
                    SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.4f);
            if (age % 4 == 0) sound(blot, SoundEvents.SOUL_SAND_STEP, 0.45f, 0.45f);
            // the cloak keeps streaming over the figure as it gathers itself up
            float st = stand(age);
            for (int i = 0; i < 3; i++) {
                double u = rnd.nextDouble();
                Vec3 at = place(u, (rnd.nextDouble() - 0.5) * 1.7, st);
                mote(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.015)),
                        11, 0.05f * scale, VIOLET, VIOLET_PALE, -0.003f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(place(rnd.nextDouble(), (rnd.nextDouble() - 0.5) * 1.4, st).add(jitter(0.12)),
                        new Vec3(0, 0.03, 0).add(jitter(0.015)), 20 + rnd.nextInt(8), 0.28f, 0.03f, MURK, 0.34f);
            }
            return;
        }

        if (!clenched) {
            clenched = true;
            cut = 1f;
            // The hit lands on the first tick at or after strikeAt and nowhere else.
            strikeTarget(1.6f, React.COWER);
            traumaNear(0.85f, 36);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.45f);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.5f);
            sound(targetCenter, SoundEvents.ENDERMAN_SCREAM, 0.9f, 0.4f);
            sound(targetCenter, SoundEvents.BONE_BLOCK_BREAK, 0.7f, 0.45f);
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.2 + rnd.nextDouble() * 0.28).add(0, 0.07, 0),
                        16 + rnd.nextInt(10), 0.07f * scale, rnd.nextInt(5) == 0 ? COLD_WHITE : VIOLET,
                        MURK, 0.014f, 0.95f);
            }
            for (int i = 0; i < 9; i++) {
                puff(targetCenter.add(jitter(bodyW() * 0.6)), jitter(0.04),
                        24 + rnd.nextInt(10), 0.38f, 0.045f, MURK, 0.36f);
            }
        }

        if (age < strikeEnd) {
            pressTarget(0.9f);
            if (age % 4 == 0) sound(targetCenter, SoundEvents.CHAIN_HIT, 0.35f, 0.5f);
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.SOUL_SAND_STEP, 0.3f, 0.4f);
                mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.02)),
                        13, 0.05f * scale, VIOLET, MURK, 0.006f, 0.96f);
            }
            return;
        }

        if (!released) {
            released = true;
            sound(blot, SoundEvents.SOUL_SAND_STEP, 0.9f, 0.35f);
            sound(blot, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.35f);
            sound(paneAt(), SoundEvents.GLASS_HIT, 0.5f, 1.3f);
            traumaNear(0.12f, 22);
        }
        // The pane fades slowly (0.01 per tick) until 6 ticks before settleEnd, then quickly (0.14
        // per tick) to reach zero. It is clamped at 0.
        pane = Math.max(0f, pane - (age >= settleEnd - PANE_TAIL ? 0.14f : 0.01f));
        if (age % 3 == 0) {
            double th = rnd.nextDouble() * Math.PI * 2;
            double rad = Math.sqrt(rnd.nextDouble()) * bodyW();
            mote(blot.add(Math.cos(th) * rad, 0.07, Math.sin(th) * rad),
                    new Vec3(0, 0.035, 0).add(jitter(0.012)),
                    20 + rnd.nextInt(8), 0.04f * scale, VIOLET, VIOLET_PALE, -0.002f, 0.97f);
        }
        if (age % 7 == 0) sound(blot, SoundEvents.SOUL_SAND_STEP, 0.35f, 0.5f + rnd.nextFloat() * 0.2f);
    }

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float ticks) {
        // Nothing is drawn once the effect is dying, even though the state may still be nonzero.
        if (dying) return;
        renderBlotRim(c, cam, ticks);
        renderFigureRim(c, cam, left, up, ticks);
        renderArmEdges(c, cam, left, up, ticks);
        renderPane(c, cam, left, up, ticks);
        renderCrossing(c, cam, left, up, ticks);
        renderCutLine(c, cam, left, up, ticks);
        renderCinchRim(c, cam, ticks);
    }

    /** The shadow's bright lobed rim, shown while the figure still lies in it. */
    private void renderBlotRim(VertexConsumer c, Vec3 cam, float age) {
        float st = stand(age);
        float lying = 1f - st;
        // Skipped once the figure is nearly upright, because the pool is gone by then.
        if (lying <= 0.03f) return;   // the erect robe carries its own rim
        Vec3 centre = new Vec3(blot.x, groundY + 0.035, blot.z);
        float maxR = (float) (bodyW() * 0.95);
        for (int k = 0; k < BLOT_LOBES; k++) {
            double t0 = Math.PI * 2 / BLOT_LOBES * k;
            double t1 = Math.PI * 2 / BLOT_LOBES * (k + 1);
            FxGeometry.ringArc(c, cam, centre.x, centre.y, centre.z,
                    (float) (maxR * lobe[k]), 0.16f * scale, t0, t1, VIOLET, 0.5f * lying * fade, 3);
        }
    }

    /** The living silhouette: root-to-crown bones + the two-horn crown. */
    private void renderFigureRim(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float age) {
        float grown = figureFade(age);
        if (grown <= 0.02f) return;
        float st = stand(age);
        float a = 0.80f * grown * fade;
        // bright seams along both edges of the torso, alternating shades per segment
        for (int side = -1; side <= 1; side += 2) {
            Vec3 prev = null;
            for (int i = 0; i <= SPINE_STEPS; i++) {
                double u = (double) i / SPINE_STEPS;
                // Only the spine up to 0.82 is torso, and the head covers the remaining part.
                // SPINE_WIDTH has SPINE_STEPS + 1 entries, one for each vertex row.
                Vec3 p = place(u * 0.82, side * SPINE_WIDTH[i], st);
                if (prev != null) {
                    FxGeometry.segment(c, cam, left, up, prev, p,
                            (float) (bodyW() * 0.035), i % 2 == 0 ? VIOLET : VIOLET_PALE, a);
                }
                prev = p;
            }
        }
        // the horns: shards from the top of the head, angled outward and up
        Vec3 crown = place(0.98, 0.0, st);
        Vec3 neck = place(0.82, 0.0, st);
        for (int i = 0; i < HORNS; i++) {
            int side = i == 0 ? 1 : -1;
            Vec3 root = place(0.90, side * 0.20, st);
            Vec3 tip = place(1.16, side * 0.52, st);
            FxGeometry.shard(c, cam, root, tip, (float) (bodyW() * 0.05),
                    VIOLET, VIOLET_PALE, 0.85f * grown * fade);
        }
        FxGeometry.segment(c, cam, left, up, neck, crown, (float) (bodyW() * 0.05),
                VIOLET_PALE, 0.6f * grown * fade);
    }

    /** Bright edges along the reaching arms. */
    private void renderArmEdges(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float age) {
        float w = wrap(age);
        if (w <= 0.03f) return;
        for (int arm = 0; arm < ARMS; arm++) {
            Vec3[] path = armPath(arm, age);
            FxGeometry.ribbon(c, cam, left, up, path,
                    (float) (bodyW() * 0.10), (float) (bodyW() * 0.03),
                    VIOLET, VIOLET_PALE, 0.75f * w * fade, 0.35f * w * fade);
        }
    }

    /**
     * The guard pane: a hexagon facing along the aim, with a bright rim, seams across it
     * and a small disc at its centre.
     */
    private void renderPane(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (pane <= 0.03f) return;
        Vec3 at = paneAt();
        Vec3 n = flat();
        Vec3 s = side();
        float rr = (float) paneRadius();
        Vec3[] corner = new Vec3[PANE_SIDES];
        // Rotating by half a segment puts the vertices at 30 degrees and 90 degrees, so that the
        // hexagon has flat sides at left and right.
        double phase = Math.PI / PANE_SIDES;   // puts a corner at the top and bottom
        for (int i = 0; i < PANE_SIDES; i++) {
            double th = phase + (2 * Math.PI / PANE_SIDES) * i;
            corner[i] = at.add(s.scale(Math.cos(th) * rr)).add(0, Math.sin(th) * rr, 0);
        }
        // fill: strongest at the centre, fading toward the rim
        for (int i = 0; i < PANE_SIDES; i++) {
            Vec3 p0 = corner[i];
            Vec3 p1 = corner[(i + 1) % PANE_SIDES];
            FxGeometry.quadShaded(c, cam, at.x, at.y, at.z, GUARD_BLUE, 0.16f * pane * fade,
                    p0.x, p0.y, p0.z, GUARD_BLUE, 0.06f * pane * fade,
                    p1.x, p1.y, p1.z, GUARD_BLUE, 0.06f * pane * fade,
                    at.x, at.y, at.z, GUARD_BLUE, 0.16f * pane * fade);
            // the bright rim
            FxGeometry.cylinder(c, cam, p0, p1, rr * 0.045f, rr * 0.045f, 5,
                    GUARD_RIM, GUARD_RIM, 0.70f * pane * fade, 0.70f * pane * fade);
        }
        // seams joining opposite corners
        for (int i = 0; i < PANE_SIDES - 3; i++) {
            FxGeometry.segment(c, cam, left, up, corner[i], corner[i + 3], rr * 0.03f,
                    GUARD_RIM, 0.30f * pane * fade);
        }
        // the central disc
        FxGeometry.disc(c, cam, at.add(n.scale(-0.04)), n, rr * 0.28f, 12,
                GUARD_RIM, GUARD_BLUE, 0.30f * pane * fade, 0f);
    }

    /** The moment the arms' stroke crosses the guard: a flash where they break through. */
    private void renderCrossing(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (pane <= 0.03f) return;
        float w = wrap(age);
        if (w <= 0.5f) return;
        Vec3 n = flat();
        Vec3 at = paneAt();
        Vec3 s = side().scale(bodyW() * 0.28);
        for (int arm = 0; arm < ARMS; arm++) {
            Vec3[] path = armPath(arm, age);
            for (int i = 0; i < ARM_STEPS; i++) {
                double da = path[i].subtract(at).dot(n);
                double db = path[i + 1].subtract(at).dot(n);
                // A sign change across the pane plane means this arm segment crosses it. The hit
                // point comes from linear interpolation. da - db is nonzero because the signs
                // differ, and only the first crossing per arm is drawn.
                if ((da > 0) != (db > 0)) {
                    Vec3 hit = path[i].lerp(path[i + 1], da / (da - db));
                    FxGeometry.segment(c, cam, left, up, hit.subtract(s), hit.add(s),
                            (float) (bodyW() * 0.06), VIOLET, 0.8f * w * pane * fade);
                    break;
                }
            }
        }
    }

    /** The strike flash: a bright seam along each arm, decaying with {@code cut}. */
    private void renderCutLine(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (cut <= 0.03f) return;
        for (int arm = 0; arm < ARMS; arm++) {
            Vec3[] path = armPath(arm, age);
            FxGeometry.ribbon(c, cam, left, up, path,
                    (float) (bodyW() * 0.05), (float) (bodyW() * 0.015),
                    COLD_WHITE, VIOLET_PALE, 0.95f * cut * fade, 0.4f * cut * fade);
        }
    }

    /** Bright hoops at the two cinch band heights. */
    private void renderCinchRim(VertexConsumer c, Vec3 cam, float age) {
        float ca = clench(age);
        if (ca <= 0.03f) return;
        float r = cinchRadius(age);
        for (int k = 0; k < 2; k++) {
            double h = k == 0 ? bodyH() * 0.22 : bodyH() * 0.78;
            FxGeometry.ring(c, cam, targetCenter.x, groundY + h, targetCenter.z,
                    r, (float) (bodyW() * 0.05), VIOLET, 0.7f * ca * fade, 24);
        }
    }

    // ---- the dark ----

    @Override
    protected void renderDark(VertexConsumer d, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (dying) return;
        float st = stand(age);
        float lying = 1f - st;
        // the shadow pool dies where the robed figure stands up
        if (lying > 0.03f) {
            Vec3 centre = new Vec3(blot.x, groundY + 0.03, blot.z);
            float maxR = (float) (bodyW() * 0.95);
            for (int k = 0; k < BLOT_LOBES; k++) {
                double t0 = Math.PI * 2 / BLOT_LOBES * k;
                double t1 = Math.PI * 2 / BLOT_LOBES * (k + 1);
                double r0 = maxR * lobe[k];
                double r1 = maxR * lobe[(k + 1) % BLOT_LOBES];
                Vec3 p0 = centre.add(Math.cos(t0) * r0, 0, Math.sin(t0) * r0);
                Vec3 p1 = centre.add(Math.cos(t1) * r1, 0, Math.sin(t1) * r1);
                FxGeometry.quadShaded(d, cam, centre.x, centre.y, centre.z, VOID, 0.85f * lying * fade,
                        p0.x, p0.y, p0.z, MURK, 0.45f * lying * fade,
                        p1.x, p1.y, p1.z, MURK, 0.45f * lying * fade,
                        centre.x, centre.y, centre.z, VOID, 0.85f * lying * fade);
            }
        }
        float grown = figureFade(age);
        // When the figure is hidden, the cinch and tethers still draw on their own, because they
        // depend on clench and not on the figure.
        if (grown <= 0.02f) { renderCinch(d, cam, age); renderTethers(d, cam, left, up, age); return; }
        renderTorso(d, cam, st, grown);
        renderHead(d, cam, st, grown);
        renderArms(d, cam, age, grown);
        renderCinch(d, cam, age);
        renderTethers(d, cam, left, up, age);
    }

    /**
     * The cinch: two dark bands around the target, one low and one high, shrinking onto
     * the body as the cinch closes.
     */
    private void renderCinch(VertexConsumer d, Vec3 cam, float age) {
        float ca = clench(age);
        if (ca <= 0.03f) return;
        float r = cinchRadius(age);
        float th = (float) (bodyH() * 0.09);   // half the band's height
        for (int k = 0; k < 2; k++) {
            double h = k == 0 ? bodyH() * 0.22 : bodyH() * 0.78;
            Vec3 lp = new Vec3(targetCenter.x, groundY + h - th, targetCenter.z);
            Vec3 up2 = new Vec3(targetCenter.x, groundY + h + th, targetCenter.z);
            FxGeometry.cylinder(d, cam, lp, up2, r, r * 0.94f, 20,
                    MURK, VOID, 0.55f * ca * fade, 0.75f * ca * fade);
        }
    }

    /**
     * Dark tethers from the shadow's rim toward the arms' grip, drawn in, arched and
     * thinned as the strike pulls them.
     */
    private void renderTethers(VertexConsumer d, Vec3 cam, Vector3f left, Vector3f up, float age) {
        float ca = clench(age);
        if (ca <= 0.03f) return;
        // The tethers pull in over the whole strike span. That span is floored at 4, so the
        // division stays positive.
        float pull = smooth((age - strikeAt) / Math.max(4, strikeEnd - strikeAt));
        Vec3 grip = armTip(0, age).lerp(armTip(1, age), 0.5);
        Vec3 rim = new Vec3(blot.x, groundY + 0.05, blot.z);
        for (int i = 0; i < TETHERS; i++) {
            // Each tether starts on the pool rim at its own lobe radius, which is why TETHERS <=
            // BLOT_LOBES must hold.
            Vec3 base = MoveFxDraw.onFlatRing(rim, (float) (bodyW() * 0.95 * lobe[i]), tetherAng[i]);
            Vec3 root = base.lerp(grip, 0.15 + 0.6 * pull);
            Vec3 head = base.lerp(grip, 0.45 + 0.5 * pull);
            Vec3[] pts = new Vec3[TETHER_STEPS];
            for (int k = 0; k < TETHER_STEPS; k++) {
                // TETHER_STEPS must be at least 2, otherwise this divides by zero.
                double u = k / (double) (TETHER_STEPS - 1);
                pts[k] = root.lerp(head, u).add(0, Math.sin(u * Math.PI) * bodyH() * 0.12 * pull, 0);
            }
            FxGeometry.ribbon(d, cam, left, up, pts, (float) (bodyW() * 0.13 * (1.0 - 0.5 * pull)),
                    (float) (bodyW() * 0.03), VOID, MURK, 0.85f * ca * fade, 0.35f * ca * fade);
        }
    }

    // ---- the body itself ----

    /** The torso: panels stacked along the spine, shaded from murk on one edge to void on the other. */
    private void renderTorso(VertexConsumer d, Vec3 cam, float st, float grown) {
        for (int i = 0; i < SPINE_STEPS; i++) {
            double u0 = (double) i / SPINE_STEPS * 0.82;
            double u1 = (double) (i + 1) / SPINE_STEPS * 0.82;
            Vec3 p0 = place(u0, -SPINE_WIDTH[i], st);
            Vec3 p1 = place(u0, SPINE_WIDTH[i], st);
            Vec3 p2 = place(u1, SPINE_WIDTH[i + 1], st);
            Vec3 p3 = place(u1, -SPINE_WIDTH[i + 1], st);
            FxGeometry.quadShaded(d, cam, p0.x, p0.y, p0.z, MURK, 0.92f * grown * fade,
                    p1.x, p1.y, p1.z, VOID, 0.96f * grown * fade,
                    p2.x, p2.y, p2.z, VOID, 0.96f * grown * fade,
                    p3.x, p3.y, p3.z, MURK, 0.92f * grown * fade);
        }
    }

    /** Neck rising into the head, with the two horns. */
    private void renderHead(VertexConsumer d, Vec3 cam, float st, float grown) {
        // head panels, built like the torso's
        for (int i = 0; i < HEAD_STEPS; i++) {
            double k0 = (double) i / HEAD_STEPS;
            double k1 = (double) (i + 1) / HEAD_STEPS;
            double u0 = 0.82 + k0 * 0.18, u1 = 0.82 + k1 * 0.18;
            // The head width follows sin from 45 degrees to 180 degrees. It starts at about 0.21
            // at the neck, peaks at 0.30, and narrows to zero at the top.
            double w0 = 0.30 * Math.sin((0.25 + k0 * 0.75) * Math.PI);   // pinched at the neck and the top
            double w1 = 0.30 * Math.sin((0.25 + k1 * 0.75) * Math.PI);
            Vec3 p0 = place(u0, -w0, st);
            Vec3 p1 = place(u0, w0, st);
            Vec3 p2 = place(u1, w1, st);
            Vec3 p3 = place(u1, -w1, st);
            FxGeometry.quadShaded(d, cam, p0.x, p0.y, p0.z, MURK, 0.92f * grown * fade,
                    p1.x, p1.y, p1.z, VOID, 0.96f * grown * fade,
                    p2.x, p2.y, p2.z, VOID, 0.96f * grown * fade,
                    p3.x, p3.y, p3.z, MURK, 0.92f * grown * fade);
        }
        // the two horns, angled outward and up
        for (int i = 0; i < HORNS; i++) {
            int side = i == 0 ? 1 : -1;
            Vec3 root = place(0.90, side * 0.20, st);
            Vec3 tip = place(1.16, side * 0.52, st);
            FxGeometry.shard(d, cam, root, tip, (float) (bodyW() * 0.08),
                    VOID, MURK, 0.94f * grown * fade);
        }
    }

    /** The reaching arms as solid dark limbs, tapering toward the tip and thickening with the grip. */
    private void renderArms(VertexConsumer d, Vec3 cam, float age, float grown) {
        float w = wrap(age) * grown;
        if (w <= 0.03f) return;
        float c = clench(age);
        for (int arm = 0; arm < ARMS; arm++) {
            Vec3[] path = armPath(arm, age);
            // limb height narrows from shoulder to tip
            for (int i = 0; i < ARM_STEPS; i++) {
                double s0 = (double) i / ARM_STEPS;
                double s1 = (double) (i + 1) / ARM_STEPS;
                // The arm is thinnest at the tip (15% of its shoulder height) and is up to 25%
                // thicker at full clench.
                double hg0 = bodyH() * 0.26 * (1 - 0.85 * s0) * (1 + 0.25 * c);
                double hg1 = bodyH() * 0.26 * (1 - 0.85 * s1) * (1 + 0.25 * c);
                Vec3 p1 = path[i];
                Vec3 p2 = path[i + 1];
                FxGeometry.quadShaded(d, cam, p1.x, p1.y - hg0 * 0.5, p1.z, MURK, 0.9f * w * fade,
                        p1.x, p1.y + hg0 * 0.5, p1.z, VOID, 0.95f * w * fade,
                        p2.x, p2.y + hg1 * 0.5, p2.z, VOID, 0.95f * w * fade,
                        p2.x, p2.y - hg1 * 0.5, p2.z, MURK, 0.9f * w * fade);
            }
        }
    }
}
