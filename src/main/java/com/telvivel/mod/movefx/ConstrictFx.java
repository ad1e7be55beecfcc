package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Constrict: the caster thrusts toward the target, a collar closes around the victim's middle, tightens once,
 * then widens and lets go while hoops and tethers hold the victim to the ground.
 *
 * <p>Timeline is authored at the nominal 44 ticks and scaled to the actual duration: approach until grabTick,
 * grip and squeeze until releaseTick, then release and drag until the effect fades.
 */
final class ConstrictFx extends AbstractMoveFx {

    // ---- palette ----------------------------------------------------------------------------------------------------------
    private static final int FLASH      = 0xFFFFFFFF;
    private static final int PALE       = 0xFFF0E9DA;
    private static final int BONE       = 0xFFCDC2A8;
    private static final int TAN        = 0xFFB9A688;
    private static final int HIDE       = 0xFF5C5145;
    private static final int HIDE_DARK  = 0xFF2A2420;
    private static final int DUST       = 0xFF6E6154;

    // ---- timing (NOMINAL), scaled ------------------------------------------------------------------------------------------
    private static final int   NOMINAL       = 44;      // nominal duration the timeline is authored at
    private static final int   REACH_END     = 10;      // nominal last tick of the approach grit
    private static final float GRAB_F        = 0.46f;   // grab tick as a fraction of duration
    private static final float SQUEEZE_F     = 0.55f;   // the squeeze tightens the collar once more
    private static final float RELEASE_F     = 0.61f;   // the release: collar widens and the drag begins
    private static final float HOLD_END_F    = 0.62f;   // upper bound for the grab / squeeze / release ticks
    private static final int   THRUST_LAG    = 4;       // ticks the caster's thrust ends before the grab
    private static final float OPEN_RADIUS   = 1.70f;   // the collar's starting radius, × victimRadius
    private static final float GRIP_RADIUS   = 1.12f;   // the collar's radius on the grab, × victimRadius
    private static final float SQUEEZE_RADIUS= 1.04f;   // the collar's radius after the squeeze, × victimRadius
    private static final float LET_GO_RADIUS = 1.55f;   // the collar's radius on release, × victimRadius
    private static final float SEAT_TICKS    = 3f;      // ticks the collar eases to each new radius
    private static final double COLLAR_AT    = 0.5;     // the collar sits mid-body (height fraction)

    // ---- collar / mark geometry -------------------------------------------------------------------------------------------
    private static final int   MARKS            = 8;
    private static final int   MARK_SIDES       = 12;
    private static final float MARK_FADE        = 16f;   // ticks the marks fade over after the release
    private static final int   COLLAR_SIDES     = 24;    // facet count of the collar and hoop rings
    private static final int   PINCH_RINGS      = 2;
    private static final int   PINCH_SIDES      = 14;
    private static final float PINCH_LAT        = 0.45f;

    // ---- the drag hoops ---------------------------------------------------------------------------------------------------
    private static final int   DRAG_HOOPS = 2;
    private static final double[] DRAG_AT = { 0.10, 0.22 };  // hoop heights as fractions of the victim's height
    private static final int   TETHERS   = 6;
    private static final int   TETHER_SIDES = 5;
    private static final float DRAG_ONSET = 7f;            // ticks after the release for the hoops to fade in
    private static final float DRAG_MIN_FALL = 4f;         // minimum ticks the hoops take to fade out
    private static final int   SQUEEZE_EVERY = 5;          // interval of the squeeze sound pulse
    private static final int   DRAG_EVERY = 10;            // interval of the drag sound
    private static final float EMPTY_TICKS = 6f;           // ticks the empty-miss ring shrinks and fades over

    // ---- geometry / grounding ---------------------------------------------------------------------------------------------
    private static final double FLOOR_LIFT = 0.05;
    private static final double GROUND_CLEAR = 0.5;        // minimum clearance still counted as grounded
    private static final double MARK_CLEAR  = 0.05;

    // ---- debris ------------------------------------------------------------------------------------------------------------
    private static final float GRIT_FALL = 0.0026f;
    private static final float GRIT_DRAG = 0.93f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    // ---- timeline ticks and setpiece flags ----------------------------------------------------------------------------------
    private final int reachEnd;            // last tick the approach grit is spawned
    private final int grabTick;
    private final int squeezeTick;
    private final int releaseTick;
    // ---- the collar radius, eased from radFrom to radTo starting at radAt (× victimRadius) ----------------------------------
    private float radFrom = OPEN_RADIUS;
    private float radTo = OPEN_RADIUS;
    private int radAt = -100;
    private final double[] markAngle = new double[MARKS];
    private boolean reaching;
    private boolean gripped;
    private boolean squeezing;
    private boolean released;
    private int releasedAt = -100;
    private boolean empty;
    private int emptyAt = -100;
    // ---- drag field ---------------------------------------------------------------------------------------------------------
    private final Vec3[] tetherTop = new Vec3[TETHERS];
    private final Vec3[] tetherFoot = new Vec3[TETHERS];   // grounded tether feet, recomputed each drag tick
    private AABB victimNow;              // refreshed at top of tick
    private double reachNow;             // the caster's reach, refreshed at top of tick

    ConstrictFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // hold caps every setpiece tick at 62% of the duration; at the nominal 44 ticks hold is
        // floor(27.28) = 27.
        int hold = (int) Math.floor(duration * HOLD_END_F);
        // The grab lands at ceil(duration × 0.46) but no later than hold - THRUST_LAG, so the
        // thrust can finish before it, and never before tick 2; at 44 ticks that is min(23, 21) =
        // 21.
        this.grabTick = Math.max(2, Math.min(hold - THRUST_LAG, (int) Math.ceil(duration * GRAB_F)));
        // The squeeze comes at least 2 ticks after the grab and at most hold - 2; at 44 ticks
        // round(24.2) = 24, within [23, 25].
        this.squeezeTick = Math.max(grabTick + 2, Math.min(hold - 2, Math.round(duration * SQUEEZE_F)));
        // The release comes at least 2 ticks after the squeeze; that lower bound wins over hold on
        // very short durations, so the release may fall past hold. At 44 ticks round(26.84) = 27.
        this.releaseTick = Math.max(squeezeTick + 2, Math.min(hold, Math.round(duration * RELEASE_F)));
        // The approach grit stops at least 2 ticks before the grab and never before tick 1; at 44
        // ticks beat(10) = 10, and min(19, 10) = 10.
        this.reachEnd = Math.max(1, Math.min(grabTick - 2, beat(REACH_END)));
    }

    /**
     * Scales a tick authored on the 44-tick timeline to the actual duration, never below 1; with a
     * 22-tick duration beat(10) = 5.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private static float clamp01(float k) { return k < 0 ? 0 : (k > 1 ? 1 : k); }
    /**
     * Starts fast and settles: at k = 0.5 it gives 1 - 0.125 = 0.875.
     */
    private static float ease(float k) { float c = 1 - k; return 1 - c * c * c; }   // ease-out cubic

    /** The caster's box: its posed box, else its drawn box, else a box around the source. */
    private AABB casterBox() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    /** The caster's reach — its longest extent. */
    private double measureReach() { AABB b = casterBox(); double r = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())); return (r > 0.001) ? r : 1.0; }
    /**
     * reachNow stays 0 until the first tick, so calls before then measure the box on the spot.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }
    /** Size factor from the caster's reach relative to the victim's height. */
    private double lap() { return Math.min(1.50, Math.max(0.45, reach() / Math.max(0.6, victim().getYsize()))); }

    private AABB measureVictim() {
        // After a miss the posed box is not read and the stored targetBox is used.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }
    /** Cached per tick. */
    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }
    /** The victim's horizontal body radius for sizing the collar. */
    private double victimRadius() { AABB t = victim(); return Math.max(0.05, Math.max(t.getXsize(), t.getZsize()) * 0.5); }
    /** Where the collar sits — mid-body. */
    private Vec3 collarAt() { AABB t = victim(); Vec3 c = t.getCenter(); return new Vec3(c.x, t.minY + t.getYsize() * COLLAR_AT, c.z); }
    /** The eased collar radius (× victimRadius). */
    private float collarRadius(float t) {
        // radAt starts at -100, so before the first driveTo k is 1 and the collar reads
        // OPEN_RADIUS.
        float k = ease(clamp01((t - radAt) / SEAT_TICKS));
        return radFrom + (radTo - radFrom) * k;
    }
    /** Re-seat the collar at a new radius starting at tick {@code at}. */
    private void driveTo(float to, int at) { radFrom = collarRadius(at); radTo = to; radAt = at; }

    /** True when the victim is close enough to the floor beneath it. */
    private boolean victimGrounded() {
        AABB t = victim();
        Vec3 c = t.getCenter();
        double floor = surfaceUnder(c.x, c.z, t.minY);
        // The tolerance grows with the victim's height: a 2-tall victim counts as grounded up to
        // 0.7 above the floor, and a short one up to 0.5.
        return (t.minY - floor) <= Math.max(GROUND_CLEAR, t.getYsize() * 0.35);
    }

    @Override protected void onTick() {
        // Both caches are refreshed before any act runs, so every act and the following frames in
        // this tick see the same box and reach.
        victimNow = measureVictim();
        reachNow = measureReach();

        // reachAct sets reaching, which renderCore requires; it runs at age 1 even when the move
        // has already missed.
        if (age == 1) reachAct();
        // After a miss no act runs, so gripped stays false and only the empty ring is drawn.
        if (missed) return;

        // Each flag is set inside its own act, so the grab and the release each run exactly once,
        // and the squeeze runs on every tick between them.
        if (age > 1 && age < grabTick) closeAct();
        if (age >= grabTick && !gripped) grabAct();
        // On the release tick this runs before releaseAct sets released, so the target is pressed
        // one last time.
        if (gripped && !released) squeezeAct();
        if (age >= releaseTick && !released) releaseAct();
        if (released) dragAct();
    }

    // ---- approach ---------------------------------------------------------------------------------------------------------

    /** Starts the approach: a sound and the caster's thrust, ending shortly before the grab. */
    private void reachAct() {
        reaching = true;
        AABB caster = casterBox();
        Vec3 at = caster.getCenter();
        sound(at, SoundEvents.BREEZE_JUMP, 0.55f, 0.95f);
        // The thrust ends THRUST_LAG ticks before the tick ahead of the grab, and never takes a
        // negative length.
        thrustSelf(Math.max(0, grabTick - 1 - THRUST_LAG));
    }

    /** Floor grit drifting in toward a grounded victim during the approach. */
    private void closeAct() {
        // Grit spawns on even ticks up to reachEnd, and only while the victim stands near the
        // floor.
        if (age > reachEnd || age % 2 != 0 || !victimGrounded()) return;
        AABB t = victim();
        Vec3 c = t.getCenter();
        double r = victimRadius();
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Grit spawns 1.5 to 2.4 victim radii out and drifts inward, toward the body.
            Vec3 spawn = c.add(dir.scale(r * (1.5 + rnd.nextDouble() * 0.9)));
            Vec3 carpet = groundAt(spawn.x, spawn.z).add(0, MARK_CLEAR, 0).add(jitter(0.09));
            puff(carpet, dir.scale(-(0.05 + rnd.nextDouble() * 0.04)).add(0, 0.026, 0), 18 + rnd.nextInt(10),
                    0.17f, 0.024f, DUST, 0.24f, 0.0018f, 0.93f);
        }
    }

    // ---- the grab ---------------------------------------------------------------------------------------------------------

    /** The collar closes, the marks are placed, the target is struck and debris bursts off the body. */
    private void grabAct() {
        gripped = true;
        driveTo(GRIP_RADIUS, age);
        // The marks are spaced evenly with a small random offset (under about 10°) so they don't
        // look machine-placed; they are fixed for the rest of the effect.
        for (int i = 0; i < MARKS; i++) markAngle[i] = i * (Math.PI * 2 / MARKS) + rnd.nextDouble() * 0.18;
        strikeTarget(0.45f, React.CRUMPLE);
        traumaNear(0.2f, 22.0);
        Vec3 at = collarAt();
        sound(at, SoundEvents.SLIME_SQUISH, 0.75f, 0.7f);
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 1.0f);
        sound(at, SoundEvents.WOOL_HIT, 0.5f, 0.7f);
        double r = victimRadius();
        for (int i = 0; i < 16; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.07 + rnd.nextDouble() * 0.12).add(0, 0.05, 0),
                    22 + rnd.nextInt(14), (float) (r * 0.08), BONE, TAN, GRIT_FALL, GRIT_DRAG);
        }
    }

    /** While gripped: press the target, tighten once at squeezeTick, and pulse sound and dust. */
    private void squeezeAct() {
        pressTarget(0.55f);
        if (age >= squeezeTick && !squeezing) {
            squeezing = true;
            driveTo(SQUEEZE_RADIUS, age);
            sound(collarAt(), SoundEvents.PISTON_CONTRACT, 0.7f, 0.75f);
            strikeTarget(0.25f, React.CRUMPLE);
        }
        // The pulse counts from grabTick, not from age 0, so the first one falls SQUEEZE_EVERY
        // ticks after the grab.
        int since = age - grabTick;
        if (since > 0 && since % SQUEEZE_EVERY == 0) {
            // The pitch rises from 0.7 to 1.15 as the grip runs toward the release; the max(1, …)
            // guards against grabTick == releaseTick.
            float intensity = 0.7f + 0.45f * clamp01(since / (float) Math.max(1, releaseTick - grabTick));
            sound(collarAt(), SoundEvents.WOOL_HIT, 0.45f, intensity);
        }
        if (age % 2 == 0) {
            double r = victimRadius();
            mote(onTargetBody(), new Vec3(0, -0.01, 0).add(jitter(0.012)), 24, (float) (r * 0.06),
                    TAN, HIDE, GRIT_FALL, GRIT_DRAG);
        }
    }

    /** The release: the collar widens and bits fly off from the marks. */
    private void releaseAct() {
        released = true;
        releasedAt = age;
        driveTo(LET_GO_RADIUS, age);
        Vec3 at = collarAt();
        sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.75f, 0.8f);
        sound(at, SoundEvents.SLIME_ATTACK, 0.55f, 0.85f);
        double r = victimRadius();
        // The loop count of 8 matches MARKS, so it reads the full markAngle array; changing MARKS
        // means changing this count too.
        for (int i = 0; i < 8; i++) {
            Vec3 out = new Vec3(Math.cos(markAngle[i]), 0, Math.sin(markAngle[i]));
            mote(at.add(out.scale(r * 1.02)), out.scale(0.09 + rnd.nextDouble() * 0.06).add(0, 0.035, 0),
                    18 + rnd.nextInt(10), (float) (r * 0.07), PALE, BONE, 0.0018f, 0.94f);
        }
    }

    // ---- the drag ---------------------------------------------------------------------------------------------------------

    /** After the release: tethers follow the victim, a periodic sound plays, and grit rises under a grounded victim. */
    private void dragAct() {
        readTethers();
        if (age % DRAG_EVERY == 0) sound(victim().getCenter(), SoundEvents.SAND_FALL, 0.35f, 0.6f);
        // The sound plays whatever the victim's height above the floor, while grit rises only
        // every third tick and only when the victim is grounded.
        if (age % 3 != 0 || !victimGrounded()) return;
        AABB t = victim();
        Vec3 c = t.getCenter();
        double r = victimRadius();
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
        Vec3 spawn = c.add(dir.scale(r * (0.7 + rnd.nextDouble() * 0.5)));
        Vec3 floor = groundAt(spawn.x, spawn.z).add(0, 0.27, 0).add(jitter(0.07));
        puff(floor, dir.scale(0.014).add(0, -0.012, 0), 26 + rnd.nextInt(12), 0.18f, 0.022f,
                DUST, 0.26f, 0.0022f, 0.92f);
    }

    /** Places each tether's top around the victim's lower body, slowly turning, and its foot on the ground below. */
    private void readTethers() {
        AABB t = victim();
        Vec3 c = t.getCenter();
        double r = victimRadius();
        Vec3 body = new Vec3(c.x, t.minY + t.getYsize() * DRAG_AT[0], c.z);
        for (int i = 0; i < TETHERS; i++) {
            // The tethers turn slowly, about 0.012 rad per tick, as a group.
            double a = i * (Math.PI * 2 / TETHERS) + age * 0.012;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 top = body.add(dir.scale(r * 1.12));
            tetherTop[i] = top;
            tetherFoot[i] = groundAt(top.x, top.z).add(0, MARK_CLEAR, 0);
        }
    }

    // ---- empty miss ---------------------------------------------------------------------------------------------------------

    @Override protected void onMissed() {
        // The guard makes repeated miss notifications play the sounds and set emptyAt only once.
        if (empty) return;
        empty = true;
        emptyAt = age;
        sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 0.95f);
        sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.4f, 1.3f);
    }

    // ---- rendering ----------------------------------------------------------------------------------------------------------

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing draws before the approach starts, or once the overall fade has all but run out.
        if (!reaching || fade <= 0.03f) return;
        if (empty) { drawEmpty(buffer, cam, t); return; }
        // Before the grab only the effect's base visuals show.
        if (!gripped) return;

        drawCollar(buffer, cam, camLeft, camUp, t);
        drawMarks(buffer, cam, t);
        if (released) drawWeight(buffer, cam, t);
    }

    /** The collar: a band, a lighter core ring, a translucent shell, and a flash while it settles to a new radius. */
    private void drawCollar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float g = collarRadius(t);
        // After the release the collar's own alpha falls to zero over SEAT_TICKS ticks, while it
        // also widens toward LET_GO_RADIUS.
        float grip = released ? 1f - clamp01((t - releasedAt) / SEAT_TICKS) : 1f;
        if (grip <= 0.02f) return;
        double r = victimRadius();
        Vec3 c = collarAt();
        float rad = (float) (r * g);
        float thick = (float) (r * 0.15 * lap());
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, rad, thick,
                TAN, 0.55f * grip * fade, COLLAR_SIDES);
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, rad, thick * 0.35f,
                PALE, 0.72f * grip * fade, COLLAR_SIDES);
        FxGeometry.sphereBand(buffer, cam, c, UP, (float) (r * (g + 0.16)), -PINCH_LAT, PINCH_LAT, PINCH_RINGS, PINCH_SIDES,
                PALE, BONE, 0.15f * grip * fade, 0.24f * grip * fade);
        // seat is 1 on the tick of each driveTo and 0 after SEAT_TICKS ticks, so the flash marks
        // every grab, squeeze and release.
        float seat = 1f - clamp01((t - radAt) / SEAT_TICKS);
        if (seat > 0.02f) {
            Vec3 at = c.add(new Vec3(Math.cos(markAngle[0]), 0, Math.sin(markAngle[0])).scale(rad));
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (r * 0.28 * seat), (float) (r * 0.07), 4, FLASH, PALE,
                    0.42f * seat * fade, t * 0.2f);
        }
    }

    /** The marks around the collar, alternating above and below it, fading after the release. */
    private void drawMarks(VertexConsumer buffer, Vec3 cam, float t) {
        // The same fade curve as renderDark, so the marks and their dark patches vanish together.
        float k = released ? 1f - clamp01((t - releasedAt) / MARK_FADE) : 1f;
        if (k <= 0.02f) return;
        double r = victimRadius();
        double bite = lap();
        Vec3 c = collarAt();
        for (int i = 0; i < MARKS; i++) {
            Vec3 out = new Vec3(Math.cos(markAngle[i]), 0, Math.sin(markAngle[i]));
            // Even-indexed marks sit above the collar line and odd ones below, 0.22 victim radii
            // off.
            Vec3 at = c.add(out.scale(r + 0.05)).add(0, ((i % 2 == 0) ? 1 : -1) * r * 0.22, 0);
            float rad = (float) (r * 0.20 * bite);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, out, rad, rad * 0.45f,
                    PALE, 0.5f * k * fade, MARK_SIDES);
            FxGeometry.disc(buffer, cam, at, out, rad * 0.55f, MARK_SIDES,
                    BONE, TAN, 0.28f * k * fade, 0f);
        }
    }

    /** After the release: hoops around the victim's lower body and tethers down to the ground, fading in then out. */
    private void drawWeight(VertexConsumer buffer, Vec3 cam, float t) {
        float since = t - releasedAt;
        // The fade-out spans whatever remains of the duration after onset, but at least
        // DRAG_MIN_FALL ticks; at 44 ticks with release at 27 that is 44 - 27 - 7 = 10.
        float fall = Math.max(DRAG_MIN_FALL, duration - releaseTick - DRAG_ONSET);
        // The alpha eases in over DRAG_ONSET ticks, then falls linearly over fall ticks.
        float on = ease(clamp01(since / DRAG_ONSET)) * (1f - clamp01((since - DRAG_ONSET) / fall));
        if (on <= 0.02f) return;
        AABB tb = victim();
        Vec3 c = tb.getCenter();
        double r = victimRadius();
        float a = on * fade;
        for (int i = 0; i < DRAG_HOOPS; i++) {
            Vec3 at = new Vec3(c.x, tb.minY + tb.getYsize() * DRAG_AT[i], c.z);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                    (float) (r * 1.12), (float) (r * 0.10), BONE, 0.34f * a, COLLAR_SIDES);
        }
        for (int i = 0; i < TETHERS; i++) {
            Vec3 top = tetherTop[i], foot = tetherFoot[i];
            // The tether arrays are filled only by readTethers during dragAct, so they may still
            // be empty on the first frames after the release.
            if (top == null || foot == null || top.y - foot.y <= 0.02) continue;   // not placed yet, or no height to span
            FxGeometry.cylinder(buffer, cam, top, foot, (float) (r * 0.05), (float) (r * 0.015),
                    TETHER_SIDES, BONE, PALE,
                    0.30f * a, 0.06f * a);
        }
    }

    /** The empty miss: a ring shrinking and fading around where the victim was. */
    private void drawEmpty(VertexConsumer buffer, Vec3 cam, float t) {
        float k = clamp01((t - emptyAt) / EMPTY_TICKS);
        if (k >= 1f) return;
        float a = (1f - k) * fade;
        double r = victimRadius();
        Vec3 c = collarAt();
        // The radius shrinks linearly from OPEN_RADIUS to 0.1 victim radii as k runs from 0 to 1.
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, (float) (r * (OPEN_RADIUS - (OPEN_RADIUS - 0.1) * k)),
                (float) (r * 0.10), TAN, 0.35f * a, COLLAR_SIDES);
    }

    // ---- darkness -----------------------------------------------------------------------------------------------------------

    /** Dark patches under the marks, fading with them after the release. */
    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A miss draws no dark patches, even though the empty ring may still be showing.
        if (!gripped || empty || fade <= 0.03f) return;
        float k = released ? 1f - clamp01((t - releasedAt) / MARK_FADE) : 1f;
        if (k <= 0.02f) return;
        double r = victimRadius();
        double bite = lap();
        Vec3 c = collarAt();
        for (int i = 0; i < MARKS; i++) {
            Vec3 out = new Vec3(Math.cos(markAngle[i]), 0, Math.sin(markAngle[i]));
            // Set slightly inside the lit marks (r + 0.025 against r + 0.05) so each dark patch
            // sits behind its mark.
            Vec3 at = c.add(out.scale(r + 0.025)).add(0, ((i % 2 == 0) ? 1 : -1) * r * 0.22, 0);
            float rad = (float) (r * 0.13 * bite);
            FxGeometry.disc(fog, cam, at, out, rad, MARK_SIDES,
                    HIDE_DARK, HIDE, 0.55f * k * fade, 0.1f * k * fade);
        }
    }

}
