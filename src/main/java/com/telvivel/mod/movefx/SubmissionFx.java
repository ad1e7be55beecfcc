package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class SubmissionFx extends AbstractMoveFx {

    // ======================================================================
    // Palette — warm, heavy, dirt-and-submission. No saturated colors.
    // ======================================================================
    private static final int DIRT      = 0xFF4E3B27; // mid earth — weave strands, scar edges
    private static final int DIRT_DARK = 0xFF1C1610; // dark earth — pile, crater, under-shade
    private static final int DUST      = 0xFF8B7A5D; // sun-warmed motes & roll-off
    private static final int DUST_PALE = 0xFFD2BE97; // pale motes at the wrap start and the landing
    private static final int BRUISE    = 0xFF8E2129; // bruise ring body
    private static final int BRUISE_DEEP = 0xFF45080E; // deep edge of the same bruise

    // ======================================================================
    // Timing, as fractions of `duration`; the constructor clamps each beat
    // so they stay in order: strides → grab → twist → throw → thud → crawl-off.
    // ======================================================================
    private static final float[] STRIDE_P = {0.05f, 0.14f, 0.22f, 0.30f, 0.38f}; // trampled approach
    private static final float GRAB_P  = 0.46f;  // both feet dig in → terrain lift + the thrum
    private static final float WRAP_P  = 0.50f;  // the body enters the weave; whirl begins
    private static final float APEX_P  = 0.55f;  // top of the toss
    private static final float LAND_P  = 0.62f;  // the face-plant — the impact
    private static final float COST_P  = 0.70f;  // the user's recoil; the climb-off begins
    private static final float MOVE_END_P = 0.96f;

    // ----------------------------------------------------------------------
    // The weave: two heavy ribbons spiralling around the gripped pair.
    // ----------------------------------------------------------------------
    private static final int   STRANDS = 2;
    private static final int   HELIX_POINTS = 22;   // per strand per frame — segments join without faceting
    private static final float HELIX_TURNS  = 2.4f;
    private static final double FAN_SPAN = 3.455751918948773; // ~198 deg — the roll-off arc

    private static final int  FAN_PANELS   = 16;
    private static final int  FAN_TICKS    = 12;   // dust roll-off lifetime from landing
    private static final int  CRATER_SIDES = 22;   // polygon ring segments for the ragged crater rim
    private static final int  OVAL_SIDES   = 12;   // polygon segments for body-shaped (bruise / shadow) discs
    private static final int  BOWL_SET     = 5;    // ticks after landing the crater finishes setting
    private static final int  WRAP_RELEASE = 10;   // ticks from landing until the weave has faded
    private static final int  SCAR_SET     = 3;    // each climb-off knee-scar sets this many ticks after it is dug
    private static final Vec3 UP = new Vec3(0, 1, 0); // flat discs face the sky

    // Climb-off knee scars: dig where each knee rests, set, never heal.
    private static final class Scar { Vec3 at; int side; int born; }
    private final List<Scar> scars = new ArrayList<>();
    private int kneesDragged;

    // Target-space ground from the original box: minY is the feet, centers
    // give the body's footprint. We never read world heights.
    private final Entity user;
    private final double groundY;   // target feet plane
    private final double bodyW;     // target footprint span
    private final double bodyH;     // target height
    private final int grabAt, wrapAt, apexAt, landAt, costAt, endTick;

    private Vec3 aimFlat;   // unit vector user → target, in the ground plane
    private Vec3 lateral;   // unit vector 90° right of aimFlat
    private Vec3 pile;      // where the gripped pair sets down: the meeting ground
    private final int fanSide;   // +1 / -1 — which way the dust rolls off
    private int  stridesDone;
    private boolean grabbed, landed;
    private float wrap, bruiseTarget, bruiseUser;

    SubmissionFx(Vec3 source, Entity user, Entity target,
                 Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        groundY = targetBox.minY;
        bodyW = Math.max(0.8, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        // Beats snapped to fractions of the real duration, then clamped into
        // a strict increasing order with a minimum gap each.
        grabAt = Math.min(duration - 8, Math.max(3, at(GRAB_P)));
        wrapAt = Math.min(duration - 6, Math.max(grabAt + 1, at(WRAP_P)));
        apexAt = Math.min(duration - 5, Math.max(wrapAt + 2, at(APEX_P)));
        landAt = Math.min(duration - 4, Math.max(apexAt + 2, at(LAND_P)));
        costAt = Math.min(duration - 2, Math.max(landAt + 2, at(COST_P)));
        endTick = Math.min(duration, Math.max(costAt + 4, at(MOVE_END_P)));
        fanSide = rnd.nextBoolean() ? 1 : -1;
        reaim();
        pile = pairFloor(); // provisional until the grab
    }

    /**
     * Never returns less than 1, so even a fraction that rounds to tick 0 fires on tick 1. For
     * example at(0.05f) with duration 10 gives round(0.5) = 1.
     */
    private int at(float p) { return Math.max(1, Math.round(p * duration)); }

    // ======================================================================
    // Geometry helpers
    // ======================================================================

    /** Head-track re-aim + re-plant until a real grab freezes the spot. */
    @Override protected void onMissed() { if (!grabbed) { reaim(); pile = pairFloor(); } }

    private void reaim() {
        Vec3 toT = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // If source and target share an x/z column there is no horizontal direction, so it falls
        // back to +X. Without this, normalize would divide by a near-zero length.
        aimFlat = toT.lengthSqr() > 1.0e-6 ? toT.normalize() : new Vec3(1, 0, 0);
        // (x, z) becomes (-z, x), a quarter turn in the ground plane. It stays unit length because
        // aimFlat is unit length.
        lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
    }

    /** The user's current drawn box, or a box around the source once the
     *  user is gone. */
    private AABB body() {
        // Once the user is removed, a fixed box around the source stands in for it, so feet,
        // userHalf and pairFloor keep working without the entity.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    /**
     * The floor of 0.35 keeps offsets and radii built from this from collapsing for a thin or tiny
     * box.
     */
    private double userHalf() { var b = body(); return Math.max(0.35, Math.max(b.getXsize(), b.getZsize()) * 0.5); }

    private Vec3 feet() {
        var b = body();
        // The height comes from the target's feet plane, not the user's box, so every ground
        // effect sits on one plane.
        return new Vec3(b.getCenter().x, groundY, b.getCenter().z);
    }

    private Vec3 spread(double m) {
        return new Vec3((rnd.nextDouble() - 0.5) * 2 * m, 0, (rnd.nextDouble() - 0.5) * 2 * m);
    }

    /** Where the pair meets the ground — between the two footprints. */
    private Vec3 pairFloor() {
        var b = body().getCenter();
        // This is the midpoint of the two footprints at the target's ground height. It is
        // recomputed each call until the grab (and again at landing) freezes it into pile.
        return new Vec3((b.x + targetCenter.x) * 0.5, groundY, (b.z + targetCenter.z) * 0.5);
    }

    /** Separation of the locked pair — how tight the wrap sits. */
    private double pairRadius() { return Math.max(0.7, (bodyW + userHalf() * 2) * 0.42); }

    /** Height the PAIR (not the grabber) is thrown to. */
    private double apexHeight() { return Math.max(1.2, bodyH * 0.95); }

    /** Lift profile over the pair: locked at the floor, thrown high, slammed
     *  down. Smoothstep up (shove in), fast ease-out down (gravity). */
    private double lift(float t) {
        // The profile is 0 up to wrap, a smoothstep rise to apexHeight at apex, then 1 - k² down
        // to 0 at land, and 0 after that. The Math.max(1, …) guards protect against a zero-length
        // span.
        if (t <= wrapAt) return 0;
        if (t <= apexAt) {
            // Halfway up, k = 0.5 gives 0.5·0.5·(3 - 1) = 0.5 of apexHeight. The rise starts and
            // ends with zero slope.
            float k = (t - wrapAt) / Math.max(1, apexAt - wrapAt);
            return apexHeight() * (k * k * (3 - 2 * k));
        }
        float k = Math.min(1f, (t - apexAt) / Math.max(1, landAt - apexAt));
        // k is capped at 1, so once past landAt the lift stays at 0 instead of going negative.
        return apexHeight() * (1 - k * k);
    }

    private Vec3 pairCenter(float t) {
        // After landing the pair is drawn at the frozen pile. Before that it tracks the live
        // midpoint.
        Vec3 f = landed ? pile : pairFloor(); // after the fall they prone together
        return new Vec3(f.x, groundY + lift(t) + pairRadius() * 0.6, f.z);
    }

    /** One ribbon strand of the weave at frame time t. Radius tightens as the
     *  hands come around to their wrap. */
    private Vec3[] strand(float t, int index) {
        Vec3 mid = pairCenter(t);
        // The radius goes from 1.35× pairRadius at wrap = 0 down to 0.85× at wrap = 1. wrap is
        // capped at 1, so it never tightens further.
        double r = pairRadius() * (1.35 - 0.5 * Math.min(1f, wrap));
        double h = pairRadius() * 1.7;
        // The two strands are π apart, so they sit on opposite sides. The t term spins the helix
        // over time.
        double phase = index * Math.PI + t * 0.22;
        Vec3[] pts = new Vec3[HELIX_POINTS + 1];
        for (int i = 0; i <= HELIX_POINTS; i++) {
            double k = i / (double) HELIX_POINTS;
            double a = phase + k * HELIX_TURNS * Math.PI * 2;
            double rr = r * (0.55 + 0.45 * Math.sin(k * Math.PI)); // bulge mid-strand
            double y = mid.y - h * 0.5 + h * k;
            // Points are clamped 0.05 above the ground so that low helix points never sink below
            // the feet plane.
            pts[i] = new Vec3(mid.x + Math.cos(a) * rr, Math.max(groundY + 0.05, y), mid.z + Math.sin(a) * rr);
        }
        return pts;
    }

    // Ground-plane angle pointing toward the fan side.
    private double fanAngle() { return Math.atan2(lateral.z * fanSide, lateral.x * fanSide); }

    @Override
    protected void onTick() {
        // Aim keeps following the target until the grab. After that, aimFlat and lateral are
        // frozen with the pile.
        if (!grabbed) reaim();
        if (age == 1) sound(feet(), SoundEvents.WOLF_GROWL, 0.8f, 0.7f);

        // ---- The trampled approach ----
        if (age <= grabAt) {
            // At most one stride fires per tick, in order. Each fires on the first tick at or past
            // its fraction of the duration.
            if (stridesDone < STRIDE_P.length && age >= at(STRIDE_P[stridesDone])) {
                int i = stridesDone++;
                // With 5 strides k runs 0, 0.25, 0.5, 0.75, 1, scaling volume, pitch and dust
                // speed.
                float k = i / (float) (STRIDE_P.length - 1); // strides hit harder as it commits
                Vec3 heel = feet().subtract(aimFlat.scale(userHalf() * 0.6))
                        .add(lateral.scale((i % 2 == 0 ? 1 : -1) * userHalf() * 0.45));
                sound(heel, SoundEvents.SAND_STEP, 0.5f + 0.3f * k, 0.55f + 0.35f * k);
                sound(heel, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.3f + 0.2f * k, 0.5f);
                for (int j = 0; j < 5; j++) {
                    puff(heel.add(spread(userHalf() * 0.5)).add(0, 0.06, 0),
                            aimFlat.scale(-0.04 - 0.03 * k).add(0, 0.04, 0), 18 + rnd.nextInt(10), 0.22f, 0.04f, DUST, 0.24f);
                }
            }
            // Nothing after this runs during the approach, so the grab and later beats start at
            // grabAt + 1.
            return;
        }

        // ---- The grab: both feet dig in, the thrum blooms, the target rises ----
        if (!grabbed) {
            grabbed = true;
            pile = pairFloor();
            sound(pile, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.85f, 0.55f);
            sound(pile, SoundEvents.SLIME_SQUISH, 0.6f, 0.6f);
            // The target is held up for the whole span until landing plus a margin, and never for
            // less than 6 ticks.
            liftTarget(Math.max(6f, landAt - grabAt + 2));
        }

        // ---- The wrap: hips low, forearms braced, the weave whirls ----
        if (age >= wrapAt && age < landAt) {
            // wrap rises by 1/(apex - wrap) per tick, so it reaches 1 by the apex. The landing
            // also forces it to 1.
            wrap = Math.min(1f, wrap + 1f / Math.max(1, apexAt - wrapAt));
            braceSelf(0.9f);
            if (age == wrapAt) {
                sound(pile, SoundEvents.RAVAGER_ATTACK, 0.8f, 0.6f);
                for (int i = 0; i < 20; i++) { // dust rising from both pairs of feet
                    Vec3 at = (i % 2 == 0 ? feet() : new Vec3(targetCenter.x, groundY, targetCenter.z))
                            .add(spread(bodyW * 0.4)).add(0, 0.06, 0);
                    mote(at, new Vec3(0, 0.16 + rnd.nextDouble() * 0.14, 0).add(spread(0.05)),
                            18 + rnd.nextInt(12), 0.05f, DUST_PALE, DUST, 0.026f, 0.96f);
                }
            }
            // Dust shed from the whirling weave.
            Vec3 mid = pairCenter(age);
            double a = age * 0.7;
            puff(mid.add(Math.cos(a) * pairRadius(), (rnd.nextDouble() - 0.5) * pairRadius(), Math.sin(a) * pairRadius()),
                    new Vec3(0, -0.02, 0).add(spread(0.03)), 22 + rnd.nextInt(10), 0.3f, 0.045f, DUST, 0.28f);
            if (age % 3 == 0) { // the sandbag sound of a tight wrap
                sound(mid, SoundEvents.TUFF_BREAK, 0.42f, 0.6f + rnd.nextFloat() * 0.4f);
                traumaNear(0.08f, 22);
            }
        }

        // ---- The landing: the pair slams into the ground ----
        if (age >= landAt && !landed) {
            landed = true;
            wrap = 1f;
            bruiseTarget = 1f;
            bruiseUser = 1f;
            // The pile is taken again at impact, so the crater, shadows and scars centre on where
            // the pair actually came down.
            pile = pairFloor();

            // The target is slammed down and knocked over.
            slamTarget();
            strikeTarget(1.6f, React.KNOCKDOWN);
            faceplantTarget(4f);
            traumaNear(0.85f, 44);
            sound(pile, SoundEvents.IRON_GOLEM_DAMAGE, 0.95f, 0.55f);
            sound(pile, SoundEvents.BONE_BLOCK_BREAK, 0.9f, 0.45f);
            sound(pile, SoundEvents.GENERIC_BIG_FALL, 1.0f, 0.55f);
            sound(pile, SoundEvents.SLIME_SQUISH, 0.85f, 0.5f);

            // The roll-off dust, thrown toward the fan side and slightly forward.
            Vec3 forward = lateral.scale(fanSide).add(aimFlat.scale(0.4)).normalize();
            for (int i = 0; i < 34; i++) {
                Vec3 out = forward.scale(0.5 + rnd.nextDouble()).add(spread(0.7)).normalize();
                puff(pile.add(out.scale(bodyW * 0.5)).add(0, 0.09, 0),
                        out.scale(0.09 + rnd.nextDouble() * 0.11).add(0, 0.05, 0),
                        28 + rnd.nextInt(16), 0.42f, 0.07f, DUST, 0.38f);
            }
            // Paler motes kicked up by the impact.
            for (int i = 0; i < 24; i++) {
                Vec3 out = forward.scale(0.6 + rnd.nextDouble()).add(spread(0.6)).normalize();
                mote(pile.add(out.scale(bodyW * 0.4)).add(0, 0.1, 0),
                        out.scale(0.14 + rnd.nextDouble() * 0.2).add(0, 0.14 + rnd.nextDouble() * 0.12, 0),
                        18 + rnd.nextInt(12), 0.055f, DUST_PALE, DUST, 0.034f, 0.96f);
            }
        }

        // ---- Bruises fade; dust drifts down over the pile ----
        if (landed && age > landAt) {
            // These are per-tick decays. The target's bruise drops under the 0.03 draw threshold
            // after about 34 ticks, the user's after about 140.
            bruiseTarget *= 0.9f;
            bruiseUser *= 0.975f;
        }
        if (landed && age % 3 == 0 && age < endTick) {
            Vec3 at = pile.add(spread(bodyW * 0.9)).add(0, 0.9 + rnd.nextDouble() * 0.6, 0);
            puff(at, new Vec3(0, -0.05, 0), 18 + rnd.nextInt(10), 0.26f, 0.02f, DUST, 0.22f);
        }

        // ---- The climb-off: the user heaves a knee up; the pile exhales ----
        if (age == costAt) {
            recoilSelf(1.2f, 0f);
            swaySelf(3, 6f);
            sound(pile, SoundEvents.GRAVEL_BREAK, 0.55f, 0.45f);
        }
        // Two knee plants behind the pile, five ticks apart, each leaving a
        // scar that stays for the rest of the effect.
        if (landed && age > costAt && kneesDragged < 2 && (age - costAt) % 5 == 0 && age < endTick - 2) {
            kneesDragged++;
            // Each knee lands farther back behind the pile, offset away from the fan side.
            Vec3 kneeAt = pile.subtract(aimFlat.scale(userHalf() * (0.6 + kneesDragged * 0.7)))
                    .add(lateral.scale(-fanSide * userHalf() * 0.4));
            Scar sc = new Scar();
            sc.at = new Vec3(kneeAt.x, groundY + 0.025, kneeAt.z);
            // The first scar's berm is on the side away from the fan, the second's on the fan
            // side.
            sc.side = kneesDragged == 1 ? -fanSide : fanSide; // alternating sides
            sc.born = age;
            scars.add(sc);
            sound(kneeAt, kneesDragged == 1 ? SoundEvents.SAND_STEP : SoundEvents.SLIME_SQUISH, 0.45f, 0.5f);
            for (int i = 0; i < 6; i++) {
                puff(kneeAt.add(spread(userHalf() * 0.5)).add(0, 0.05, 0),
                        aimFlat.scale(-0.03).add(0, 0.03, 0), 20 + rnd.nextInt(10), 0.22f, 0.035f, DUST, 0.22f);
            }
        }
    }

    // ======================================================================
    // Rendering
    // ======================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Bruise band around the target's ribs.
        if (bruiseTarget > 0.03f) {
            Vec3 ribs = targetCenter.subtract(0, bodyH * 0.15, 0);
            FxGeometry.sphereBand(buffer, cam, ribs, UP,
                    (float) (bodyW * 0.42), -0.35f, 0.45f, 2, OVAL_SIDES,
                    BRUISE_DEEP, BRUISE, 0.22f * bruiseTarget * fade, 0.55f * bruiseTarget * fade);
        }
        // Bruise band around the user's ribs, fading more slowly.
        if (bruiseUser > 0.03f) {
            var b = body();
            Vec3 ribs = b.getCenter().subtract(0, b.getYsize() * 0.15, 0);
            FxGeometry.sphereBand(buffer, cam, ribs, UP,
                    (float) (Math.max(b.getXsize(), b.getZsize()) * 0.44), -0.35f, 0.45f, 2, OVAL_SIDES,
                    BRUISE_DEEP, BRUISE, 0.22f * bruiseUser * fade, 0.55f * bruiseUser * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ---- Reaching arms before the grab ----
        if (!grabbed) {
            var b = body();
            // t / grabAt goes from 0 to 1 across the approach. grabAt is at least 3, so this never
            // divides by zero.
            float close = Math.min(1f, t / grabAt); // arms reach further as it commits
            for (int i = -1; i <= 1; i += 2) {
                Vec3 from = new Vec3(b.getCenter().x, groundY + b.getYsize() * 0.55, b.getCenter().z)
                        .add(lateral.scale(i * userHalf() * 0.8));
                Vec3 to = from.add(aimFlat.scale((bodyW + userHalf()) * close))
                        .add(lateral.scale(-i * userHalf() * 0.5 * close));
                FxGeometry.cylinder(fog, cam, from, to, (float) (userHalf() * 0.30), (float) (userHalf() * 0.16),
                        8, DIRT, DIRT_DARK, 0.34f * fade, 0.16f * fade);
            }
        }

        // ---- The weave: two ribbons looping the pair; fading after landing ----
        if (wrap > 0.03f && !dying) { // hidden at once while the effect is dying
            // After landing, the alpha falls linearly to 0 over WRAP_RELEASE ticks. At landAt + 5
            // it is half.
            float alpha = (landed ? Math.max(0f, 1f - (t - landAt) / (float) WRAP_RELEASE) : 1f) * wrap;
            if (alpha > 0.02f) {
                for (int s = 0; s < STRANDS; s++) {
                    Vec3[] pts = strand(t, s);
                    FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                            (float) (pairRadius() * 0.30), (float) (pairRadius() * 0.18),
                            DIRT, DIRT_DARK, 0.40f * alpha * fade, 0.22f * alpha * fade);
                }
            }
        }

        // ---- Lifted pair: the shade tightening at their feet IS the throw ----
        double h = lift(t);
        if (grabbed && !landed) {
            Vec3 at = pairFloor().add(0, 0.02, 0);
            // The disc shrinks to 55% of its size at the apex. The Math.min guards against h going
            // above apexHeight.
            float shrink = (float) (1 - 0.45 * Math.min(1, h / apexHeight()));
            FxGeometry.disc(fog, cam, at, UP, (float) (pairRadius() * 1.5 * shrink), 22, DIRT_DARK, DIRT, 0.42f * fade, 0.05f * fade);
        }

        // Everything below is ground damage that exists only after the impact.
        if (!landed) return;
        float set = Math.min(1f, (t - landAt) / (float) BOWL_SET); // the crater forms over ~5 ticks
        double yaw = Math.atan2(aimFlat.z, aimFlat.x); // body axis for the shadow ovals

        // ---- The crater, just above the ground ----
        crater(fog, cam, pile.add(0, 0.02, 0), pairRadius() * 1.3, 0.85f * set * fade);

        // ---- Body shadows: the user's mass behind the pile, the target's ahead ----
        Vec3 shadow = pile.subtract(aimFlat.scale(bodyW * 0.18)).add(0, 0.035, 0); // user's mass (behind the pile)
        Vec3 shadowTop = pile.add(aimFlat.scale(bodyW * 0.22))
                .add(lateral.scale(fanSide * bodyW * 0.16)).add(0, 0.045, 0); // target's mass
        oval(fog, cam, shadow, pairRadius() * 1.05, pairRadius() * 0.52, yaw + 0.35 * fanSide, DIRT_DARK, 0.80f * set * fade);
        oval(fog, cam, shadowTop, pairRadius() * 0.78, pairRadius() * 0.40, yaw - 0.55 * fanSide, DIRT_DARK, 0.64f * set * fade);

        // ---- The scars: knee-gouges left by the climb-off ----
        for (Scar s : scars) {
            // Each scar grows over SCAR_SET ticks after the tick it was dug. A scar born on the
            // current tick is skipped.
            float d = Math.min(1f, Math.max(0f, (t - s.born) / (float) SCAR_SET));
            if (d <= 0.01f) continue;
            float a = 0.62f * d * fade;
            // the gouge itself, plus a low berm along one side
            oval(fog, cam, s.at, userHalf() * 0.5, userHalf() * 0.18, yaw, DIRT_DARK, a);
            Vec3 edge = lateral.scale(s.side * userHalf() * 0.18);
            Vec3 e0 = s.at.add(edge).subtract(aimFlat.scale(userHalf() * 0.5));
            Vec3 e1 = s.at.add(edge).add(aimFlat.scale(userHalf() * 0.5));
            FxGeometry.wall(fog, cam, e0, e1, (float) (userHalf() * 0.10 * d), DIRT_DARK, DIRT, a, a * 0.4f);
        }

        // ---- Dust roll-off: a tapered fan of walls on the fan side that ----
        // ---- spreads outward and sinks over the first ticks after landing ----
        float k = Math.min(1f, (t - landAt) / FAN_TICKS);
        if (k < 1f) {
            double r = bodyW * (0.6 + k * 2.4);    // the fan widens as it rolls out
            float height = (float) (bodyW * 0.5 * (1f - k) + 0.05); // tall at first, then flattening
            float alpha = 0.42f * (1f - k) * fade;
            // The fan is centred on the fan-side direction, so it starts half a span before it.
            double base = Math.atan2(lateral.z * fanSide, lateral.x * fanSide) - 1.7278759594743864; // half of FAN_SPAN
            for (int i = 0; i < FAN_PANELS; i++) {
                double a0 = base + FAN_SPAN * i / FAN_PANELS;
                double a1 = base + FAN_SPAN * (i + 1) / FAN_PANELS;
                Vec3 rim0 = MoveFxDraw.onFlatRing(pile.add(0, 0.03, 0), (float) r, a0);
                Vec3 rim1 = MoveFxDraw.onFlatRing(pile.add(0, 0.03, 0), (float) r, a1);
                // At i = 0 of 16 the taper is sin(π/32) ≈ 0.10, and at the middle panels it is
                // near 1.
                float taper = (float) Math.sin(Math.PI * (i + 0.5) / FAN_PANELS); // peaked mid-fan, ends fading to nothing
                FxGeometry.wall(fog, cam, rim0, rim1, height * taper, DIRT, DUST, alpha, 0f);
            }
        }
    }

    /** Rim radius at angle a: a wobbled circle that leans outward toward the
     *  fan side. */
    private double craterRim(double a, double r) {
        // The rim swells by up to 35% when facing the fan side. On the opposite half cos is
        // negative, so the rim has no lean there.
        double lean = 1 + 0.35 * Math.max(0, Math.cos(a - fanAngle()));
        // The 3- and 5-lobe sine terms make the rim ragged. Radius ranges from about 0.65r to
        // 1.35r before the lean is applied.
        return r * (1 + 0.22 * Math.sin(a * 3) + 0.13 * Math.sin(a * 5)) * lean;
    }

    /** Ragged flat crater: a fan of triangles from the center with a low,
     *  uneven lip wall along the rim. */
    private void crater(VertexConsumer fog, Vec3 cam, Vec3 at, double r, float alpha) {
        for (int i = 0; i < CRATER_SIDES; i++) {
            double a0 = Math.PI * 2 / CRATER_SIDES * i;
            double a1 = Math.PI * 2 / CRATER_SIDES * (i + 1);
            double r0 = craterRim(a0, r);
            double r1 = craterRim(a1, r);
            Vec3 p0 = at.add(Math.cos(a0) * r0, 0, Math.sin(a0) * r0);
            Vec3 p1 = at.add(Math.cos(a1) * r1, 0, Math.sin(a1) * r1);
            // Each slice is a degenerate quad: the centre is repeated as its fourth vertex to draw
            // a triangle.
            FxGeometry.quadFace(fog, cam, at.x, at.y, at.z, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, at.x, at.y, at.z,
                    DIRT_DARK, alpha);
            float lip = (float) (r * (0.09 + 0.12 * Math.abs(Math.sin(a0 * 3 + 1.3))));
            FxGeometry.wall(fog, cam, p0, p1, lip, DIRT_DARK, DIRT, alpha, alpha * 0.35f);
        }
    }

    /** Flat ellipse on the ground: half-length along yaw, half-width across it. */
    private void oval(VertexConsumer fog, Vec3 cam, Vec3 at, double half, double wide, double yaw, int color,
                      float alpha) {
        Vec3 u = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // v is u turned a quarter in the ground plane, so half runs along yaw and wide runs across
        // it.
        Vec3 v = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        for (int i = 0; i < OVAL_SIDES; i++) {
            double a0 = Math.PI * 2 / OVAL_SIDES * i;
            double a1 = Math.PI * 2 / OVAL_SIDES * (i + 1);
            Vec3 p0 = at.add(u.scale(Math.cos(a0) * half)).add(v.scale(Math.sin(a0) * wide));
            Vec3 p1 = at.add(u.scale(Math.cos(a1) * half)).add(v.scale(Math.sin(a1) * wide));
            FxGeometry.quadFace(fog, cam, at.x, at.y, at.z, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, at.x, at.y, at.z,
                    color, alpha);
        }
    }
}
