package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Horn Attack: the caster paws the ground and lowers its head while a funnel
 * of streaks closes along the aim, then gores the target at {@code goreTick},
 * hooks it with a head flick and leaves a socket, divots and a ground ring.
 */
final class HornAttackFx extends AbstractMoveFx {

    // --- palette: packed ARGB ---
    private static final int FLASH     = 0xFFFFFFFF; // funnel cores, keen star
    private static final int PALE      = 0xFFF0E9DA; // funnel streaks, keen ring, head wake
    private static final int BONE      = 0xFFCDC2A8; // mote fade-to colour
    private static final int HIDE      = 0xFF5C5145; // socket wall
    private static final int HIDE_DARK = 0xFF2A2420; // socket core, scuff and divot centres
    private static final int TAN       = 0xFFB9A688; // scuff motes, hook motes, ground puffs
    private static final int DUST      = 0xFF6E6154; // paw dust, divot and ring edges

    // --- the timings, in nominal cast ticks (scaled by beat()) ---
    private static final int NOMINAL = 44;
    private static final int LEVEL_END = 12;  // head lowers, paw scrapes
    private static final int CLOSE_END = 22;  // aim closes, braced feet scuff
    private static final int GORE_NOMINAL = 24; // contact
    private static final int HOOK_NOMINAL = 32; // end of the hook

    /** Contact is kept within this fraction of the cast duration. */
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    /** The headbutt gesture starts this many ticks before contact. */
    private static final int HEADBUTT_LAG = 5;

    private static final float FUNNEL_LEAD = 0.55f; // nose lead, fractions of reach
    private static final float FUNNEL_MOUTH = 0.30f;
    private static final float FUNNEL_RUN = 0.70f;
    private static final int FUNNEL_STREAKS = 6;

    // --- sizes, relative to reach unless named otherwise ------------
    private static final int FUNNEL_SIDES = 16;   // segments of the funnel's mouth ring
    private static final float SOCKET_DEPTH = 0.22f;
    private static final float SOCKET_MOUTH = 0.30f;

    /** Lifetimes, in ticks, of the keen flash and the socket. */
    private static final float KEEN_TICKS = 7f, SOCKET_TICKS = 22f;

    // --- timing tunes, precise --------------------------------------------
    private static final long WAKE_WINDOW_MS = 280; // head trail window

    private static final float WAKE_WIDE = 0.055f, DIVOT_TICKS = 26f, SCUFF_TICKS = 30f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private final Entity user;
    /** Beat ticks, resolved once in the constructor. */
    private final int levelEnd, closeEnd, goreTick, gestureTick, hookEnd;

    private float sight;          // lowered-head amount 0..1
    private boolean pawed, closing, gored;
    /** Age at contact; the marks below are frozen at that moment. */
    private int goreAt = -1;
    private Vec3 markOffset;      // impact minus the target's centre
    private Vec3 goreAxis = new Vec3(1, 0, 0);
    private Vec3 goreGround;
    private Vec3 divotR;
    private Vec3 divotL;
    private int pawSide = 1;
    private Vec3 scuffAt;         // ground mark of the pawing foot

    HornAttackFx(Vec3 source, Entity user, Entity target,
                 Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // Contact lands on the nominal beat but is clamped into 46%..62% of the cast; for a
        // 44-tick cast, beat(24) = 24 lies inside 20..27 and is kept as is.
        goreTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), beat(GORE_NOMINAL)));
        // The headbutt gesture leads contact by five ticks, floored at tick 1 so a very short cast
        // still plays it on a reachable tick.
        gestureTick = Math.max(1, goreTick - HEADBUTT_LAG);
        // The level phase ends before the gesture and never earlier than tick 2, which keeps the
        // division by levelEnd in level() away from zero and one.
        levelEnd = Math.max(2, Math.min(gestureTick - 1, beat(LEVEL_END)));
        // Closing always outlasts levelling by at least one tick and ends before contact, so the
        // funnel can tighten before gore() hides it.
        closeEnd = Math.max(levelEnd + 1, Math.min(goreTick - 1, beat(CLOSE_END)));
        // The hook spans at least four ticks past contact but stops two ticks short of the end; on
        // a very short cast the cap can put hookEnd at or before goreTick, which flick() treats as
        // no flick.
        hookEnd = Math.min(duration - 2, Math.max(goreTick + 4, beat(HOOK_NOMINAL)));
    }

    /** A nominal-44 beat rescaled to this cast's duration. */
    private int beat(int nominalTick) {
        // Multiplying before dividing by the float keeps the ratio exact; with 30 ticks, beat(24)
        // = round(720 / 44) = round(16.36) = 16.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    // --- shared motion language --------------------------------------------
    private static float clamp01(float k) { return k < 0 ? 0 : (k > 1 ? 1 : k); }

    /** The caster's body: the posed box if available, else the drawn box,
     * else a box around the source. */
    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        // With no posed box and no live user, a fixed box 1.2 wide and 1.6 tall is hung around the
        // source, its top 0.4 above it.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    /** Largest body dimension: the scale-invariant unit for every effect. */
    private double reach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box falls back to 1 so every size scaled by reach stays visible and
        // nonzero.
        return longest > 0.001 ? longest : 1;
    }

    /** The aim, flattened onto the ground plane. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A straight up or down aim has no ground direction, so +X stands in rather than
        // normalising a zero vector.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** Horizontal side axis of the aim. */
    private Vec3 flatSide() {
        Vec3 side = flatAim().cross(UP);
        // Once flatAim is normalised and horizontal its cross with UP is never zero; the +Z
        // fallback only guards against rounding.
        return side.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : side.normalize();
    }

    /** Front of the head: the live HEAD bone pushed forward, else a box estimate. */
    private Vec3 crown() {
        AABB box = body();
        Entity user = userEntity();
        Vec3 live = user == null ? null : RigPose.part(user.getId(), PokemonRig.Role.HEAD);
        // The live head bone sits at the skull's centre, so it is pushed 22% of the box width
        // along the aim to reach the front.
        if (live != null) return live.add(flatAim().scale(box.getXsize() * 0.22));
        return box.getCenter().add(flatAim().scale(box.getXsize() * 0.5))
                .add(0, box.getYsize() * 0.22, 0);
    }

    /** The point snapped down to the floor at its own x,z. */
    private Vec3 floorUnder(Vec3 at) {
        // The caster's ground height serves as the search reference, so every mark snaps to the
        // floor level the caster stands on.
        return new Vec3(at.x, surfaceUnder(at.x, at.z, casterGround().y), at.z);
    }

    /** The pawing foot: the live foot on the paw side, else the other live
     * foot, else a stance estimated from the body box. */
    private Vec3 pawFoot() {
        Vec3 live = liveFoot(pawSide);
        if (live == null) live = liveFoot(-pawSide);
        if (live != null) return live;
        AABB box = body();
        return casterGround().add(flatAim().scale(box.getXsize() * 0.38))
                .add(flatSide().scale(box.getXsize() * 0.22 * pawSide));
    }

    /** A braced rear foot: the live one if present, else its estimated stance. */
    private Vec3 braceFoot(int side) {
        Vec3 live = liveFoot(side);
        if (live != null) return live;
        AABB box = body();
        return casterGround().subtract(flatAim().scale(box.getXsize() * 0.30))
                .add(flatSide().scale(box.getXsize() * 0.26 * side));
    }

    /** The impact mark: follows the target's centre once contact froze the
     * offset, else the raw impact point. */
    private Vec3 mark() {
        // After contact the stored offset makes the mark move with the target; before contact, or
        // after a miss clears it, the raw impact point is used.
        return markOffset == null ? impactPoint : targetCenter.add(markOffset);
    }

    /** The head flick: one damped sine cycle between contact and the hook's end. */
    private float flick(float t) {
        // Before contact, or with no hook span left, there is no flick, which also avoids dividing
        // by zero.
        if (t < goreTick || hookEnd <= goreTick) return 0f;
        float k = (t - goreTick) / (float) (hookEnd - goreTick);
        // One full sine period with linear decay: at k = 0.25 the value is 1 * 0.75 = 0.75, at k =
        // 0.75 it is -1 * 0.25 = -0.25, and from k = 1 on it is 0.
        return k >= 1 ? 0f : (float) Math.sin(k * Math.PI * 2) * (1 - k);
    }

    @Override
    protected void onTick() {
        // Level and close share ticks through else-if; ages past closeEnd run neither, so sight
        // stops changing until gore() clears it.
        if (age <= levelEnd) level();
        else if (age <= closeEnd) close();

        if (age == gestureTick) {
            headbuttSelf(0f);
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.70f, 0.55f);
        }
        // The gored flag makes contact fire once even when age steps past goreTick without landing
        // on it.
        if (age >= goreTick && !gored) gore();
        // The hook starts the tick after contact, so gore() and hook() never both run in one tick.
        if (gored && age > goreTick) hook();
    }

    // --- LEVEL: the head lowers while one foot paws the ground ----------
    private void level() {
        // Over the level beat sight climbs in even steps to a cap of 0.45; close() brings it the
        // rest of the way to 1.
        sight = Math.min(0.45f, sight + 0.45f / levelEnd);

        if (!pawed) {
            pawed = true;
            // The paw side is derived from the timings rather than rnd, so a cast with given
            // duration and goreTick always paws with the same foot.
            pawSide = ((duration + goreTick) & 1) == 0 ? 1 : -1;
            sound(body().getCenter(), SoundEvents.GOAT_PREPARE_RAM, 0.70f, 0.70f);
            sound(body().getCenter(), SoundEvents.POLAR_BEAR_WARNING, 0.55f, 0.65f);
        }
        Vec3 foot = floorUnder(pawFoot());
        scuffAt = foot;
        Vec3 back = flatAim().scale(-1);

        // the scrape: dust and motes kicked rearward from the pawing foot
        if ((age & 1) == 0) sound(foot, SoundEvents.GRAVEL_HIT, 0.34f, 0.55f + rnd.nextFloat() * 0.15f);
        for (int i = 0; i < 2; i++) {
            // Each puff heads rearward, swung sideways by at most 0.25 of the side axis before
            // renormalising.
            Vec3 out = back.add(flatSide().scale((rnd.nextDouble() - 0.5) * 0.5)).normalize();
            puff(foot.add(jitter(0.12)).add(0, 0.04, 0), out.scale(0.07 + rnd.nextDouble() * 0.05)
                            .add(0, 0.035, 0), 20 + rnd.nextInt(10), 0.20f, 0.030f, DUST,
                    0.26f, 0.0022f, 0.93f);
        }
        mote(foot.add(jitter(0.10)).add(0, 0.05, 0), back.scale(0.10 + rnd.nextDouble() * 0.06)
                        .add(0, 0.07, 0),
                16 + rnd.nextInt(8), 0.035f * scale, TAN, BONE, 0.028f, 0.95f);
    }

    // --- CLOSE: the aim tightens, the braced feet scuff -------
    private void close() {
        // Sight rises by 0.55 spread over the close span, floored at two ticks, and is capped at
        // 1.
        sight = Math.min(1f, sight + 0.55f / Math.max(2, closeEnd - levelEnd));

        if (!closing) {
            closing = true;
            sound(body().getCenter(), SoundEvents.HOGLIN_ANGRY, 0.65f, 0.80f);
        }
        // alternate the two braced feet tick by tick
        Vec3 foot = floorUnder(braceFoot((age & 1) == 0 ? 1 : -1));
        puff(foot.add(jitter(0.20)).add(0, 0.04, 0), flatAim().scale(-0.05).add(0, 0.03, 0),
                20 + rnd.nextInt(8), 0.24f, 0.034f, DUST, 0.24f, 0.0018f, 0.94f);
        if (age % 3 == 0) {
            sound(foot, SoundEvents.SAND_STEP, 0.45f, 0.55f);
            // The camera shake and sand step fire every third tick to mark a steady rhythm.
            traumaNear(0.05f, 18f);
        }

        // small forward motes off the caster's body
        if ((age & 1) == 0) mote(onCasterBody(), flatAim().scale(0.060).add(jitter(0.02)), 12,
                0.035f * scale, PALE, BONE, 0.014f, 0.94f);
    }

    // --- THE GORE: contact, marks frozen, the target is struck ------
    private void gore() {
        gored = true;
        goreAt = age;
        // Clearing sight is what turns the funnel off at contact, alongside the gored check in
        // drawFunnel.
        sight = 0f;

        // Aim, offset, ground point and divots are all captured here once, so the marks no longer
        // follow later aim changes.
        goreAxis = dir;
        markOffset = impactPoint.subtract(targetCenter);
        goreGround = groundAt(impactPoint.x, impactPoint.z);
        // both braced feet leave divots
        divotR = floorUnder(braceFoot(1));
        divotL = floorUnder(braceFoot(-1));

        strikeTarget(1.25f, React.SPIN);
        traumaNear(0.70f, 30f);
        sound(mark(), SoundEvents.GOAT_RAM_IMPACT, 0.95f, 0.85f);
        sound(mark(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.90f, 0.70f);
        sound(mark(), SoundEvents.BONE_BLOCK_HIT, 0.80f, 0.60f);
        sound(goreGround, SoundEvents.GRAVEL_BREAK, 0.65f, 0.90f);

        // spray of motes along the gore axis
        Vec3 out = goreAxis;
        for (int i = 0; i < 26; i++) {
            // Each spray direction tilts off the gore axis by 0.30 to 0.58 of a unit sideways
            // vector before normalising, making a cone.
            Vec3 spray = out.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.30 + rnd.nextDouble() * 0.28))
                    .normalize();
            mote(mark(), spray.scale(0.20 + rnd.nextDouble() * 0.30).add(0, 0.10, 0),
                    16 + rnd.nextInt(12), 0.060f * scale, rnd.nextBoolean() ? PALE : TAN,
                    BONE, 0.030f, 0.94f);
        }
        // dark dust at the impact
        for (int i = 0; i < 10; i++) {
            puff(mark().add(jitter(0.30)), out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                    24 + rnd.nextInt(12), 0.30f, 0.045f, HIDE_DARK, 0.34f, 0.0016f, 0.94f);
        }
        // a ring of dust thrown out from the ground under the impact
        for (int i = 0; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(goreGround.add(flat.scale(0.35 + rnd.nextDouble() * 0.55)).add(0, 0.05, 0),
                    flat.scale(0.070 + rnd.nextDouble() * 0.05).add(0, 0.025, 0),
                    26 + rnd.nextInt(12), 0.32f, 0.050f, TAN, 0.30f, 0.0018f, 0.94f);
        }
        // dust at the two divots
        for (Vec3 divot : new Vec3[] {divotR, divotL}) {
            for (int i = 0; i < 5; i++) {
                puff(divot.add(jitter(0.16)).add(0, 0.04, 0),
                        flatAim().scale(-0.04).add(jitter(0.02)).add(0, 0.045, 0),
                        22 + rnd.nextInt(10), 0.22f, 0.036f, DUST, 0.30f, 0.0020f, 0.93f);
            }
        }
    }

    // --- HOOK and SETTLE --
    private void hook() {
        if (age <= hookEnd) {
            pressTarget(0.45f);
            // The sideways push on the hook motes follows the flick, so motes swing one way and
            // then the other as it decays.
            if ((age & 1) == 0) mote(mark().add(jitter(0.12)),
                    flatSide().scale(0.050 * flick(age)).add(0, -0.03, 0).add(jitter(0.02)),
                    18, 0.045f * scale, TAN, BONE, 0.020f, 0.95f);
            // The crit sound plays three ticks after contact, and only while still inside the
            // hook.
            if (age == goreTick + 3) sound(mark(), SoundEvents.PLAYER_ATTACK_CRIT, 0.65f, 0.75f);
        } else if (age % 3 == 0) {
            // After the hook, motes settle off the target's body every third tick.
            mote(onTargetBody(), new Vec3(0, -0.020, 0).add(jitter(0.015)), 20, 0.035f * scale,
                    TAN, HIDE, 0.016f, 0.96f);
        }
    }

    // --- misses: after contact, the marks fall back to the raw impact point
    @Override protected void onMissed() {
        // A miss before contact changes nothing, because no marks have been frozen yet.
        if (!gored) return;
        markOffset = null;
        // The ground point is taken again under the raw impact point to match the mark, which now
        // falls back to it.
        goreGround = groundAt(impactPoint.x, impactPoint.z);
    }

    // --- bright layer: funnel, keen flash and head wake ----------
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark layer also stops when fade is at or below 0.03, so both layers cut out
        // together.
        if (fade <= 0.03f) return;
        drawFunnel(buffer, cam, camLeft, camUp, t);
        drawKeen(buffer, cam, camLeft, camUp, t);
        drawWake(buffer, cam, camLeft, camUp, t);
    }

    /** The aim funnel: streaks from the head converging on a point ahead,
     * narrowing as sight grows. */
    private void drawFunnel(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (sight <= 0.02f || gored) return;
        Vec3 head = crown();
        double r = reach();
        double lead = r * FUNNEL_LEAD;
        // The mouth narrows by up to 45% as sight reaches 1.
        double mouth = r * FUNNEL_MOUTH * (1 - 0.45 * sight);
        Vec3 point = head.add(dir.scale(lead));
        float a = 0.42f * sight * fade;

        for (int i = 0; i < FUNNEL_STREAKS; i++) {
            // The streaks turn with time and sit evenly spaced, 60 degrees apart for six streaks.
            double ang = t * 0.11 + i * (Math.PI * 2 / FUNNEL_STREAKS);
            Vec3 out = aroundAim(ang);
            // Each streak slides forward from its start over 0 to 0.3 of the lead, looping, with
            // phases staggered by 0.17.
            double slide = ((t * 0.045 + i * 0.17) % 1) * 0.3;
            Vec3 from = head.add(out.scale(mouth)).add(dir.scale(lead * slide));
            Vec3 to = from.lerp(point, FUNNEL_RUN); // runs toward the tip
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to,
                    (float) (r * 0.020), PALE, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to,
                    (float) (r * 0.007), FLASH, a * 0.7f);
        }
        // a pale ring around the funnel's mouth
        Vec3 hoop = head.add(dir.scale(lead * FUNNEL_RUN));
        FxGeometry.ringDir(buffer, cam, hoop.x, hoop.y, hoop.z, dir,
                (float) (mouth * 0.62), (float) (r * 0.030), PALE, 0.30f * sight * fade, FUNNEL_SIDES);
    }

    /** A short star burst and expanding ring at the impact mark. */
    private void drawKeen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The flash needs a frozen offset, so it is hidden after a miss.
        if (!gored || goreAt < 0 || missed || markOffset == null) return;
        float since = t - goreAt;
        // The flash lasts KEEN_TICKS and uses the partial tick t, so it fades smoothly between
        // ticks.
        if (since < 0 || since >= KEEN_TICKS) return;
        float k = since / KEEN_TICKS;
        float a = (1 - k) * fade;
        double r = reach();
        Vec3 at = mark().subtract(goreAxis.scale(r * 0.05)); // just in front of the mark

        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (r * 0.22 * (0.5f + k)), (float) (r * 0.045), 4,
                FLASH, PALE, 0.42f * a, t * 0.18f);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, goreAxis,
                (float) (r * (0.16 + 0.55 * k)), (float) (r * 0.035 * (1 - k) + 0.010),
                PALE, 0.45f * a, 20);
    }

    /** The head flick's wake: a pale ribbon along the head's recent trail,
     * split where consecutive points jump too far. */
    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!gored || age > hookEnd) return;
        Entity user = userEntity();
        if (user == null) return;
        List<Vec3> path = RigPose.trail(user.getId(), PokemonRig.Role.HEAD, WAKE_WINDOW_MS);
        if (path.size() < 3) return;

        double r = reach();
        // A trail jump longer than 0.8 blocks or 40% of reach, whichever is larger, is taken as a
        // teleport and starts a new ribbon.
        double maxSeg = Math.max(0.8, r * 0.40); // longer jumps split the ribbon
        double maxSqr = maxSeg * maxSeg;
        float w = (float) (r * WAKE_WIDE);
        // Alpha never drops below 30% of its peak and rises with how strongly the flick swings.
        float a = 0.45f * fade * (0.30f + 0.7f * Math.abs(flick(t)));
        List<Vec3> run = new ArrayList<>();
        for (Vec3 p : path) {
            if (!run.isEmpty()) {
                double d = p.distanceToSqr(run.get(run.size() - 1));
                if (d < 1e-5) continue;     // skip duplicate points
                if (d > maxSqr) {
                    wake(buffer, cam, camLeft, camUp, run, w, a);
                    run.clear();
                }
            }
            run.add(p);
        }
        wake(buffer, cam, camLeft, camUp, run, w, a);
    }

    private void wake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      List<Vec3> run, float w, float a) {
        // Runs shorter than three points are dropped, including the empty run left when the first
        // point is also the last.
        if (run.size() < 3) return;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, run.toArray(new Vec3[0]),
                w, w, PALE, PALE, a, 0f);
    }

    // --- dark layer: the scuff, the socket, the divots
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawScuff(fog, cam, t);
        drawSocket(fog, cam, t);
        drawDivots(fog, cam, t);
    }

    /** The pawed ground mark, fading after the level beat. */
    private void drawScuff(VertexConsumer fog, Vec3 cam, float t) {
        if (!pawed || scuffAt == null || t > levelEnd + SCUFF_TICKS) return;
        // Until levelEnd passes the scuff stays at full strength, then fades linearly over
        // SCUFF_TICKS.
        float k = clamp01((t - levelEnd) / SCUFF_TICKS); // fades over the scuff window
        float a = (1 - k) * 0.45f * fade;
        Vec3 at = scuffAt;
        double r = reach();
        FxGeometry.disc(fog, cam, at.add(0, 0.02, 0), UP, (float) (r * 0.22), 12, HIDE_DARK, DUST, a, 0f);
        FxGeometry.disc(fog, cam, at.subtract(flatAim().scale(r * 0.16)).add(0, 0.02, 0), UP,
                (float) (r * 0.14), 10, HIDE_DARK, DUST, a * 0.8f, 0f);
    }

    private void drawSocket(VertexConsumer fog, Vec3 cam, float t) {
        if (!gored || goreAt < 0 || missed || markOffset == null) return;
        float since = t - goreAt;
        if (since < 0 || since >= SOCKET_TICKS) return;
        float k = clamp01(since / SOCKET_TICKS);
        // A squared fade keeps the socket dark for longer before it drops off quickly at the end.
        float a = (1 - k * k) * 0.80f * fade;
        double r = reach();
        Vec3 at = mark();
        // The mouth starts at 55% of its width and fully opens two ticks after contact.
        float open = (float) (r * SOCKET_MOUTH * (0.55 + 0.45 * Math.min(1, since * 0.5f)));
        float deep = (float) (r * SOCKET_DEPTH);
        // the hole the horn drove in: a cone along the gore axis
        FxGeometry.cylinder(fog, cam, at.add(goreAxis.scale(deep)), at.subtract(goreAxis.scale(deep * 0.35)),
                open * 0.16f, open, 12, HIDE_DARK, HIDE, a, a * 0.55f);
        // the dark rim at the socket's mouth
        FxGeometry.disc(fog, cam, at.subtract(goreAxis.scale(deep * 0.3)), goreAxis,
                open * 0.55f, 12, HIDE_DARK, HIDE_DARK, a, a * 0.25f);
    }

    /** Both divots and an expanding ground ring under the impact. */
    private void drawDivots(VertexConsumer fog, Vec3 cam, float t) {
        // Divots and the ring stay after a miss, as they mark the ground rather than the target.
        if (!gored || goreAt < 0 || divotR == null) return;
        float since = t - goreAt;
        if (since < 0 || since >= DIVOT_TICKS) return;
        float a = (1 - since / DIVOT_TICKS) * 0.55f * fade;
        double r = reach();
        for (Vec3 divot : new Vec3[] {divotR, divotL}) {
            FxGeometry.disc(fog, cam, divot.add(0, 0.02, 0), UP,
                    (float) (r * 0.16), 10, HIDE_DARK, DUST, a, 0f);
        }
        // the ground ring spreading from under the impact
        if (goreGround != null) {
            // The ring grows from 0.35 to 1.5 reach over the divot lifetime.
            float open = (float) (r * (0.35 + 1.15 * (since / DIVOT_TICKS)));
            FxGeometry.ring(fog, cam, goreGround.x, goreGround.y + 0.02, goreGround.z,
                    open, (float) (r * 0.30), DUST, 0.38f * a, 24);
        }
    }
}
