package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Bind: three rope loops close around the victim, tighten in notches and hold
// while squeezing the body. A cast that misses collapses the loops instead.
final class BindFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0E9DA;     // bright rim
    private static final int BONE = 0xFFCDC2A8;
    private static final int TAN = 0xFFB9A688;      // outer loop rope
    private static final int HIDE = 0xFF5C5145;     // shadow rings
    private static final int HIDE_DARK = 0xFF2A2420;
    private static final int DUST = 0xFF6E6154;     // ground dust

    private static final int NOMINAL = 52;
    private static final int CLOSE_END = 12;          // last tick of the ground draw-in
    private static final float TAKE_F = 0.46f;        // first wrap connects
    private static final float NOTCH_TWO_F = 0.54f;   // second notch
    private static final float NOTCH_THREE_F = 0.60f; // third notch
    private static final float HOLD_END_F = 0.62f;    // upper bound for the notch ticks

    private static final int THRUST_LAG = 4;          // caster's lunge ends this many ticks before the take
    private static final int BANDS = 3;
    private static final double[] BAND_AT = {0.26, 0.50, 0.74}; // band heights, fraction of the victim box from the bottom
    private static final float[] NOTCH = {1.30f, 1.16f, 1.06f}; // ring radius × victim radius per notch
    private static final float OPEN_FACTOR = 2.1f;    // ring radius before the take
    private static final float SEAT_TICKS = 4f;       // notch re-seat time
    private static final int HOOP_SIDES = 26;
    private static final int BULGE_RINGS = 2;         // sphereBand slices between two bands
    private static final int BULGE_SIDES = 14;
    private static final float BULGE_LAT = 0.5f;
    private static final int CREAK_EVERY = 9;
    private static final float CLUTCH_TICKS = 7f;
    private static final double FLOOR_LIFT = 0.05;
    private static final double GROUND_CLEAR = 0.5;
    private static final float GRIT_FALL = 0.0026f;
    private static final float GRIT_DRAG = 0.93f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    private final int closeEnd;
    private final int takeTick;                       // tick the first wrap connects
    private final int notchTwo;
    private final int notchThree;

    private float gripFrom = OPEN_FACTOR, gripTo = OPEN_FACTOR; // tightening, tweened
    /**
     * Starts far in the past so grip() and the notch flash start fully settled.
     */
    private int gripAt = -100;
    /**
     * Counts seated notches after the take. It also indexes NOTCH, so it must stay within 0..2.
     */
    private int notchesIn;                            // notches seated after the take (0..2)
    private boolean taken;                            // first wrap connected
    private boolean clutched;
    private int clutchAt = -100;

    private AABB victimNow;                           // victim box, refreshed each tick
    private double reachNow;                          // caster hitbox size, refreshed each tick

    BindFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();

        // Keyframe ticks scale with duration but stay ordered and inside the hold window. With
        // duration 52: hold = 32, take = min(28, 24) = 24, notchTwo = max(26, min(30, 28)) = 28,
        // notchThree = max(30, min(32, 31)) = 31, closeEnd = min(22, 12) = 12.
        int hold = (int) Math.floor(duration * HOLD_END_F);
        // Take is at least tick 2, since tick 1 runs closeAct, and at most THRUST_LAG before the
        // hold end, so the lunge fits ahead of it.
        takeTick = Math.max(2, Math.min(hold - THRUST_LAG, (int) Math.ceil(duration * TAKE_F)));
        // Each notch is at least two ticks after the one before it. With very short durations the
        // lower bound wins over the hold cap, so the notches can fall past hold.
        notchTwo = Math.max(takeTick + 2, Math.min(hold - 2, Math.round(duration * NOTCH_TWO_F)));
        notchThree = Math.max(notchTwo + 2, Math.min(hold, Math.round(duration * NOTCH_THREE_F)));
        // The ground draw-in stops at least two ticks before the take. It is never below 1.
        closeEnd = Math.max(1, Math.min(takeTick - 2, beat(CLOSE_END)));
    }

    // ---- motion beats ----

    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    /**
     * Clamps to 0..1. A NaN input passes through unchanged.
     */
    private static float clamp01(float k) { return k < 0f ? 0f : k > 1f ? 1f : k; }

    /**
     * Ease-out cubic: quick at first, then settles. ease(0)=0, ease(0.5)=0.875, ease(1)=1.
     */
    private static float ease(float k) { float o = 1f - k; return 1f - o * o * o; }

    // The caster's body: the posed model box when it exists, else its drawn box,
    // else a box around the source.
    private AABB casterBox() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double measureReach() {
        AABB b = casterBox();
        double r = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // Falls back to 1.0 for a degenerate box so later reach divisions and scales stay finite.
        return r > 0.001 ? r : 1.0;
    }

    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private AABB measureVictim() {
        // After a miss the posed target box is ignored and the recorded targetBox is used.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    private double victimRadius() {
        AABB b = victim();
        // Half the wider horizontal side, at least 0.05, so rings and particles never collapse to
        // zero size.
        return Math.max(0.05, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    private Vec3 bandAt(int i) {
        AABB b = victim();
        Vec3 c = b.getCenter();
        return new Vec3(c.x, b.minY + b.getYsize() * BAND_AT[i], c.z);
    }

    // Ring radius multiplier at a tick, tweening toward the current notch target.
    private float grip(float t) {
        // Tweens over SEAT_TICKS from gripAt. Before gripAt the clamp keeps it at gripFrom.
        float k = ease(clamp01((t - gripAt) / SEAT_TICKS));
        return gripFrom + (gripTo - gripFrom) * k;
    }

    // Grounded = the hitbox's bottom rests near the floor. Airborne victims get
    // no ground dust.
    private boolean victimGrounded() {
        AABB b = victim();
        double floor = surfaceUnder(b.getCenter().x, b.getCenter().z, b.minY);
        // Grounded if the gap to the floor is within 0.5, or within 35% of the box height for tall
        // victims. A 1.8-tall box allows 0.63.
        return b.minY - floor <= Math.max(GROUND_CLEAR, b.getYsize() * 0.35);
    }

    // ---- tick ----

    @Override
    protected void onTick() {
        // Refreshed first so every act this tick sees the same boxes.
        victimNow = measureVictim();
        reachNow = measureReach();
        // Runs before the miss check, so a missed cast still plays the opening sound and lunge.
        if (age == 1) closeAct();
        if (missed) return;

        if (age > 1 && age < takeTick) drawInAct();           // dust drawn in toward the victim
        // The !taken guard makes the take fire once, even if ticks are skipped past takeTick.
        if (age >= takeTick && !taken) takeAct();             // first wrap connects
        // When both notch ticks pass together, notchAct jumps straight to the third notch.
        if (taken && notchesIn < 2 && age >= notchTwo) notchAct();
        if (taken) holdAct();
    }

    // Opening sound and the caster's lunge, timed to end just before the take.
    private void closeAct() {
        sound(casterBox().getCenter(), SoundEvents.BREEZE_JUMP, 0.55f, 0.85f);
        // The lunge lasts until THRUST_LAG ticks before the take. It is never negative.
        thrustSelf(Math.max(0f, takeTick - 1 - THRUST_LAG));
    }

    // Dust drawn in along the floor toward a grounded victim during the close.
    private void drawInAct() {
        // Every other tick, only until closeEnd, and only over a grounded victim.
        if (age % 2 != 0 || age > closeEnd || !victimGrounded()) return;
        AABB b = victim();
        Vec3 c = b.getCenter();
        double r = victimRadius();
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Spawn 1.6–2.7 victim radii out. The velocity then points back inward.
            Vec3 out = c.add(flat.scale(r * (1.6 + rnd.nextDouble() * 1.1)));
            Vec3 on = groundAt(out.x, out.z).add(0, FLOOR_LIFT, 0);
            puff(on.add(jitter(0.10)), flat.scale(-(0.055 + rnd.nextDouble() * 0.045)).add(0, 0.03, 0),
                    20 + rnd.nextInt(10), 0.19f, 0.026f, DUST, 0.26f, GRIT_FALL, GRIT_DRAG);
        }
    }

    // ---- acts ----

    // First wrap lands: hit, shake, sounds and a squeeze burst.
    private void takeAct() {
        taken = true;
        gripFrom = OPEN_FACTOR;
        // The first tighten is from the open radius (2.1×) to the first notch (1.30×).
        gripTo = NOTCH[0];
        gripAt = age;
        strikeTarget(0.55f, React.CRUMPLE);
        traumaNear(0.26f, 24);
        Vec3 at = victim().getCenter();
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.75f, 0.85f);
        sound(at, SoundEvents.CHAIN_PLACE, 0.8f, 0.7f);
        sound(at, SoundEvents.WOOL_HIT, 0.55f, 0.65f);
        squeeze(1f);
    }

    // Notch two/three seats: click, the grip tightens.
    private void notchAct() {
        // Picks the highest notch reached so far. The check below skips a notch already seated.
        int want = age >= notchThree ? 2 : 1;
        if (want <= notchesIn) return;
        notchesIn = want;
        // Starts the new tween from the current, possibly mid-tween, radius so the ring does not
        // jump.
        gripFrom = grip(age);
        gripTo = NOTCH[notchesIn];
        gripAt = age;
        Vec3 at = victim().getCenter();
        // Pitch rises per notch: 1.05 for the second, 1.30 for the third.
        sound(at, SoundEvents.CHAIN_HIT, 0.85f, 0.80f + 0.25f * notchesIn);
        if (notchesIn == 2) sound(at, SoundEvents.ANVIL_USE, 0.50f, 0.9f);
        else sound(at, SoundEvents.CHAIN_PLACE, 0.45f, 0.65f);
        strikeTarget(0.3f, React.CRUMPLE);
        traumaNear(0.16f, 20);
        // Each notch squeezes harder.
        squeeze(0.8f + 0.3f * notchesIn);
    }

    // Motes off the body, plus dust kicked outward from the floor under a
    // grounded victim.
    private void squeeze(float force) {
        double r = victimRadius();
        // Truncated: force 1.0 gives 14 motes, 1.4 gives 19.
        int n = (int) (14 * force);
        for (int i = 0; i < n; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(onTargetBody(),
                    out.scale(0.07 + rnd.nextDouble() * 0.13).add(0, 0.05, 0),
                    22 + rnd.nextInt(16), (float) (r * 0.09), BONE, TAN, GRIT_FALL, GRIT_DRAG);
        }
        // Ground dust for grounded victims only.
        if (!victimGrounded()) return;
        AABB b = victim();
        Vec3 c = b.getCenter();
        // Truncated: force 1.0 gives 8 puffs, 1.4 gives 11.
        for (int i = 0; i < (int) (8 * force); i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = c.add(flat.scale(r * (0.9 + rnd.nextDouble() * 0.7)));
            puff(groundAt(p.x, p.z).add(0, FLOOR_LIFT, 0).add(jitter(0.09)),
                    flat.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.042, 0),
                    22 + rnd.nextInt(12), 0.22f, 0.036f, DUST, 0.30f, 0.0020f, GRIT_DRAG);
        }
    }

    // Hold: press the victim, creak now and then, shed small motes.
    private void holdAct() {
        // Pressure grows with notches: 0.55, 0.75, 0.95.
        pressTarget(0.55f + 0.2f * notchesIn);
        if (age % CREAK_EVERY == 0)
            sound(victim().getCenter(), SoundEvents.STONE_HIT, 0.4f, 0.6f);
        if (age % 3 == 0) {
            double r = victimRadius();
            mote(onTargetBody(), new Vec3(0, -0.012, 0).add(jitter(0.01)), 26,
                    (float) (r * 0.06), TAN, HIDE, GRIT_FALL, GRIT_DRAG);
        }
    }

    // ---- miss ----

    @Override
    protected void onMissed() {
        // Guard so repeated miss callbacks play the sounds and restart the collapse only once.
        if (clutched) return;
        clutched = true;
        clutchAt = age;
        sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 0.8f);
        sound(targetCenter, SoundEvents.CHAIN_HIT, 0.45f, 1.2f);
    }

    // ---- light render ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skips near-invisible frames.
        if (fade <= 0.03f) return;
        // The miss collapse replaces the normal bands completely.
        if (clutched) {
            drawClutch(buffer, cam, t);
            return;
        }
        // Nothing is drawn before the first wrap lands.
        if (!taken) return;
        drawCinches(buffer, cam, camLeft, camUp, t);
        drawBulges(buffer, cam, t);
    }

    // Three bands that shrink as the notches bite: an outer ring with a bright
    // inner rim. Thickness grows with the caster's size relative to the victim.
    private void drawCinches(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float g = grip(t);
        double r = victimRadius();
        // Caster size over victim height, capped at 1. The height floor of 0.6 keeps tiny victims
        // from maxing it.
        double weight = Math.min(1.0, reach() / Math.max(0.6, victim().getYsize()));
        for (int i = 0; i < BANDS; i++) {
            Vec3 at = bandAt(i);
            // The same radius for all three bands. Only thickness and alpha differ.
            float rad = (float) (r * g);
            // The middle band is the broadest and brightest.
            float k = i == 1 ? 1.0f : 0.78f;
            float thick = (float) (r * (0.10 + 0.06 * weight) * k);
            float a = fade * k;
            // Outer ring.
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                    rad, thick, TAN, 0.55f * a, HOOP_SIDES);
            // Bright rim.
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                    rad, thick * 0.35f, PALE, 0.70f * a, HOOP_SIDES);
            // Fresh-notch flash on the middle band.
            if (i == 1) {
                // The flash is strongest at a fresh seat and fades linearly over SEAT_TICKS.
                float seat = 1f - clamp01((t - gripAt) / SEAT_TICKS);
                if (seat > 0.02f) {
                    // Placed on the ring's +X edge.
                    FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                            at.x + rad, at.y, at.z, (float) (r * 0.30 * seat), (float) (r * 0.07),
                            4, FLASH, PALE, 0.45f * seat * fade, t * 0.2f);
                }
            }
        }
    }

    /**
     * Soft bulges of the body pushing out between adjacent bands, slightly wider than the rings (g
     * + 0.16).
     */
    private void drawBulges(VertexConsumer buffer, Vec3 cam, float t) {
        float g = grip(t);
        double r = victimRadius();
        // Loops over band pairs, so there is one bulge fewer than bands.
        for (int i = 0; i + 1 < BANDS; i++) {
            Vec3 a = bandAt(i), b = bandAt(i + 1);
            Vec3 mid = a.add(b).scale(0.5);
            float rad = (float) (r * (g + 0.16));
            FxGeometry.sphereBand(buffer, cam, mid, UP, rad, -BULGE_LAT, BULGE_LAT,
                    BULGE_RINGS, BULGE_SIDES, PALE, BONE, 0.16f * fade, 0.26f * fade);
        }
    }

    // Miss: the loops shrink and fade out around the victim.
    private void drawClutch(VertexConsumer buffer, Vec3 cam, float t) {
        // Collapse progress over CLUTCH_TICKS. Once it is done, nothing more is drawn.
        float k = clamp01((t - clutchAt) / CLUTCH_TICKS);
        if (k >= 1f) return;
        float a = (1f - k) * fade;
        double r = victimRadius();
        AABB b = victim();
        Vec3 c = b.getCenter();
        for (int i = 0; i < BANDS; i++) {
            // Same heights as bandAt, computed inline from one victim box.
            Vec3 at = new Vec3(c.x, b.minY + b.getYsize() * BAND_AT[i], c.z);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                    (float) (r * (OPEN_FACTOR - (OPEN_FACTOR - 0.1) * k)),
                    (float) (r * 0.08), TAN, 0.35f * a, HOOP_SIDES);
        }
    }

    // ---- dark pass: shadow rings under the tightened loops ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!taken || clutched || fade <= 0.03f) return;
        float g = grip(t);
        // At 1.45× and above the shadow is off. That covers the open 2.1× and the early part of
        // the take tween.
        if (g > 1.45f) return;                     // no shadow while the loops are loose
        double r = victimRadius();
        // Ramps from 0 at 1.45× to 1 at 1.03×. At NOTCH values 1.30, 1.16, 1.06 it gives about
        // 0.36, 0.69 and 0.93.
        float bite = clamp01((1.45f - g) / 0.42f); // tight loops cast the most shadow
        for (int i = 0; i < BANDS; i++) {
            Vec3 at = bandAt(i);
            // Capped just outside the body so shadows hug the victim even while the loops are
            // still loose.
            float rad = (float) (r * Math.min(g, 1.02f));
            float thick = (float) (r * 0.075 * (i == 1 ? 1.0 : 0.8));
            FxGeometry.ringDir(fog, cam, at.x, at.y, at.z, UP,
                    rad, thick, HIDE_DARK, 0.55f * bite * fade, HOOP_SIDES);
            FxGeometry.ringDir(fog, cam, at.x, at.y, at.z, UP,
                    rad * 1.04f, thick * 0.45f, HIDE, 0.30f * bite * fade, HOOP_SIDES);
        }
    }
}
