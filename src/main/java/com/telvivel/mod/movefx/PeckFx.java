/*
 * Plays a peck attack as a sequence of ticks, then draws it from the state those ticks leave
 * behind. onTick moves through the phases by age: sight up to sightEnd, set up to setEnd, a single
 * headbutt gesture at gestureTick, one strike on the first tick at or after dartTick, then
 * withdraw. Each phase tick raises or clears the sight ramp, the darted flag and the offsets that
 * the renderers read. renderCore draws the sight line, wind wedge, impact plate and head wake.
 * renderDark draws the nick and the floor scuff.
 */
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
 * Peck: the caster sights the target, sets a wind cone at its head, then
 * drives the head forward into a single contact.
 *
 * <p><b>Sight + set:</b> a tracer fixes a point on the target while a forward
 * cone tightens at the caster's crown. <b>Gesture:</b> the caster headbutts a
 * few ticks before contact. <b>Contact:</b> a flash plate, spray and dust at
 * the hit point, a dark nick that follows the target, and a ground scuff when
 * the target stands on the floor; a short wake follows the head's recent path
 * while it withdraws.
 *
 * <p>All sizes scale with the caster's drawn body box.
 */
final class PeckFx extends AbstractMoveFx {

    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE = 0xFFE9F7FF;
    private static final int SKY = 0xFFAFD9FF;
    private static final int WIND = 0xFFCBDAE6;
    private static final int HIDE = 0xFF5C5145;
    private static final int HIDE_DARK = 0xFF2A2420;
    private static final int TAN = 0xFFB9A688;
    private static final int DUST = 0xFF6E6154;

    /**
     * Phase lengths are set for a duration of NOMINAL ticks, and beat rescales them to the real
     * duration.
     */
    private static final int NOMINAL = 32;
    private static final int SIGHT_END = 7;
    private static final int SET_END = 13;
    private static final int DART_NOMINAL = 16;
    private static final int WITHDRAW_NOMINAL = 24;
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    private static final int HEADBUTT_LAG = 5;

    private static final double WEDGE_LEAD = 0.34;
    private static final double WEDGE_MOUTH = 0.13;
    private static final int WEDGE_SIDES = 12;
    private static final float PLATE_TICKS = 8f;
    private static final int PLATE_SIDES = 18;
    private static final float NICK_DEPTH = 0.09f;
    private static final float NICK_MOUTH = 0.13f;

    private static final long WAKE_WINDOW_MS = 220L;
    private static final float WAKE_WIDE = 0.038f;
    private static final double FLOOR_LIFT = 0.05;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final int sightEnd;
    private final int setEnd;
    private final int dartTick;
    private final int gestureTick;
    private final int withdrawEnd;
    private final float markLife;

    private float sight;
    private boolean lined;
    private boolean setting;
    private boolean darted;
    private int dartAt = -1;

    private Vec3 aimOffset;
    private Vec3 nickOffset;
    private Vec3 entryAxis = new Vec3(1, 0, 0);
    private Vec3 scuffAt;
    private AABB bodyNow;

    PeckFx(Vec3 source, Entity user, Entity target, net.minecraft.world.phys.Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        contactMove();
        // The strike sits at beat(16), kept between 46% and 62% of the duration; for 32 ticks that
        // range is 15..20, so it stays at 16, and for 20 ticks the range is 9..12 and beat gives
        // 10.
        this.dartTick = Math.max(Math.round(this.duration * CONTACT_MIN), Math.min(Math.round(this.duration * CONTACT_MAX), beat(DART_NOMINAL)));
        // The headbutt leads contact by five ticks but is never earlier than tick 1; for 32 ticks
        // it falls on 11.
        this.gestureTick = Math.max(1, this.dartTick - HEADBUTT_LAG);
        // Sight must end before the gesture and lasts at least two ticks; for 32 ticks this is
        // min(10, 7) = 7.
        this.sightEnd = Math.max(2, Math.min(this.gestureTick - 1, beat(SIGHT_END)));
        // Set always ends at least one tick after sight and before the strike; for 32 ticks it is
        // 13.
        this.setEnd = Math.max(this.sightEnd + 1, Math.min(this.dartTick - 1, beat(SET_END)));
        // Withdraw lasts at least four ticks past the strike and ends two ticks before the effect
        // does; for 32 ticks this is min(30, max(20, 24)) = 24.
        this.withdrawEnd = Math.min(this.duration - 2, Math.max(this.dartTick + 4, beat(WITHDRAW_NOMINAL)));
        // The nick and scuff last for the rest of the effect, but never less than 8 ticks; for 32
        // ticks that is 16.
        this.markLife = Math.max(8f, this.duration - this.dartTick);
    }

    /**
     * Float division keeps fractions until rounding, so for duration 40, beat(16) = round(20.0) =
     * 20; the result is never below 1.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private static float clamp01(float k) { return k < 0f ? 0f : (k > 1f ? 1f : k); }

    /**
     * Tries the posed box first, then a fixed box one block wide and 1.5 tall around source when
     * the user is gone, and only then the user's drawn box.
     */
    private AABB measureBody() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
        }
        return drawnBox(user);
    }

    /**
     * Uses the box cached for this tick, so every caller in one tick sees the same box, and
     * measures fresh before the first tick has run.
     */
    private AABB body() {
        return this.bodyNow != null ? this.bodyNow : measureBody();
    }

    /**
     * Falls back to 1.0 for a degenerate box, so sizes scaled by reach never collapse to zero.
     */
    private double reach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        return longest > 1.0E-3 ? longest : 1.0;
    }

    /**
     * Falls back to +X when the aim is nearly vertical, so normalizing never divides by zero.
     */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /**
     * The crown sits 20% of the box width ahead of the head marker, or, without one, half a width
     * ahead of the box center and 26% of its height up.
     */
    private Vec3 crown() {
        AABB box = body();
        // Prefer the animated head marker; fall back to a point on the body box.
        Entity u = userEntity();
        net.minecraft.world.phys.Vec3 live = u == null
                ? null : RigPose.part(u.getId(), PokemonRig.Role.HEAD);
        if (live != null) {
            return live.add(flatAim().scale(box.getXsize() * 0.20));
        }
        return box.getCenter()
                .add(flatAim().scale(box.getXsize() * 0.50))
                .add(0, box.getYsize() * 0.26, 0);
    }

    /**
     * The offset is stored relative to targetCenter, so the aim point moves with the target; a
     * null offset falls back to impactPoint.
     */
    private Vec3 aimAt() {
        return aimOffset == null ? impactPoint : targetCenter.add(aimOffset);
    }

    private Vec3 nick() {
        return nickOffset == null ? impactPoint : targetCenter.add(nickOffset);
    }

    /**
     * Counts as grounded when the box bottom is within max(0.5, 35% of height) of the surface; a
     * target two blocks tall gets 0.7.
     */
    private boolean targetGrounded() {
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        return targetBox.minY - floor <= Math.max(0.5, targetBox.getYsize() * 0.35);
    }

    @Override
    protected void onTick() {
        // The body is measured once per tick, so the phase code and later renders share one box.
        this.bodyNow = measureBody();
        // Set runs only after sight has ended; past setEnd neither phase runs.
        if (age <= sightEnd) sightAct();
        else if (age <= setEnd) setAct();
        if (age == gestureTick) {
            headbuttSelf(0f);
            sound(body().getCenter(), SoundEvents.MACE_SMASH_AIR, 0.7f, 1.75f);
        }
        // The darted flag makes the strike fire exactly once.
        if (age >= dartTick && !darted) dartAct();
        // Withdraw begins on the tick after the strike fires.
        if (darted && age > dartTick) withdrawAct();
    }

    private void sightAct() {
        // Sight rises by 0.5/sightEnd per call and is capped at 0.5, so with sightEnd 7 it gains
        // about 0.071 a tick.
        sight = Math.min(0.5f, sight + (0.5f / sightEnd));
        // The aim point and the swoop sound are fixed only on the first sight tick.
        if (!lined) {
            lined = true;
            aimOffset = onTargetBody().subtract(targetCenter);
            sound(body().getCenter(), SoundEvents.PHANTOM_SWOOP, 0.45f, 1.55f);
        }
        // Motes spawn on even ticks only.
        if (age % 2 == 0)
            mote(onCasterBody(), flatAim().scale(0.05).add(jitter(0.015)), 10,
                    0.032f * scale, PALE, WIND, 0.01f, 0.94f);
    }

    private void setAct() {
        // Set adds 0.55 across its span, which carries sight from 0.5 past 1.0, where it is
        // capped; six ticks give about 0.092 each.
        sight = Math.min(1.0f, sight + (0.55f / Math.max(2, setEnd - sightEnd)));
        if (!setting) {
            setting = true;
            sound(body().getCenter(), SoundEvents.BREEZE_SHOOT, 0.5f, 1.7f);
        }
        Vec3 head = crown();
        double mouth = reach() * WEDGE_MOUTH;
        // Motes start on a ring 1.2 to 1.8 mouth widths around the crown and move forward and
        // inward, so they converge on the wedge.
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
        Vec3 from = head.add(out.scale(mouth * (1.2 + rnd.nextDouble() * 0.6)));
        mote(from, dir.scale(0.05).subtract(out.scale(0.03)).add(jitter(0.01)), 9,
                0.030f * scale, SKY, PALE, 0f, 0.93f);
    }

    private void dartAct() {
        darted = true;
        dartAt = age;
        // Zeroing sight, together with darted, hides the sight line and the wedge from this tick
        // on.
        sight = 0f;

        // The axis and the nick offset are frozen at contact, so later marks keep this orientation
        // and follow the target.
        entryAxis = dir;
        nickOffset = impactPoint.subtract(targetCenter);
        // A scuff is placed only on a hit against a grounded target.
        scuffAt = (!missed && targetGrounded()) ? groundAt(targetCenter.x, targetCenter.z) : null;

        strikeTarget(0.75f, AbstractMoveFx.React.SNAP);
        traumaNear(0.3f, 26.0);
        sound(nick(), SoundEvents.PLAYER_ATTACK_CRIT, 0.85f, 1.35f);
        sound(nick(), SoundEvents.BONE_BLOCK_HIT, 0.7f, 1.45f);
        sound(nick(), SoundEvents.WIND_CHARGE_BURST.value(), 0.55f, 1.6f);

        Vec3 back = entryAxis.scale(-1);
        // Each of the 18 spray motes points back along the entry axis with a sideways spread of
        // 0.26 to 0.52 before normalizing, moves at 0.16 to 0.40 speed and gets a lift of 0.08.
        for (int i = 0; i < 18; i++) {
            Vec3 spray = back.add(aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .scale(0.26 + rnd.nextDouble() * 0.26)).normalize();
            mote(nick(), spray.scale(0.16 + rnd.nextDouble() * 0.24)
                            .add(0, 0.08, 0),
                    14 + rnd.nextInt(10), 0.050f * scale, rnd.nextBoolean() ? PALE : TAN, HIDE, 0.028f, 0.94f);
        }

        for (int i = 0; i < 6; i++) {
            puff(nick().add(jitter(reach() * 0.10)),
                    back.scale(0.04 + rnd.nextDouble() * 0.04).add(0, 0.02, 0),
                    18 + rnd.nextInt(10), 0.18f, 0.03f, HIDE_DARK, 0.28f, 0.0016f, 0.94f);
        }

        if (scuffAt != null) {
            sound(scuffAt, SoundEvents.GRAVEL_HIT, 0.35f, 1.2f);
            // Seven dust puffs land 12% to 40% of reach from the scuff, each snapped to the ground
            // and raised 0.05.
            for (int i = 0; i < 7; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 at = scuffAt.add(flat.scale(reach() * (0.12 + rnd.nextDouble() * 0.28)));
                puff(groundAt(at.x, at.z).add(0, 0.05, 0).add(jitter(0.08)),
                        flat.scale(0.045 + rnd.nextDouble() * 0.035).add(0, 0.025, 0),
                        18 + rnd.nextInt(10), 0.18f, 0.03f, DUST, 0.24f, 0.0018f, 0.94f);
            }
        }
    }

    private void withdrawAct() {
        // Until withdrawEnd, a mote drifts back and down from the nick every third tick; after
        // that, a sparser mote falls from the target body every fourth tick.
        if (age <= withdrawEnd) {
            if (age % 3 == 0)
                mote(nick().add(jitter(reach() * 0.05)),
                        entryAxis.scale(-0.03).add(0, -0.02, 0).add(jitter(0.012)),
                        16, 0.032f * scale, TAN, HIDE, 0.018f, 0.95f);
        } else if (age % 4 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.012)),
                    18, 0.028f * scale, TAN, HIDE, 0.016f, 0.96f);
        }
    }

    @Override
    protected void onMissed() {
        // Clearing aimOffset stops drawSight; after a strike, clearing the nick offset and the
        // scuff also stops the plate, nick and scuff draws.
        aimOffset = null;
        if (!darted) return;
        nickOffset = null;
        scuffAt = null;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once fade falls to 0.03 or below.
        if (fade <= 0.03f) return;
        drawSight(buffer, cam, camLeft, camUp, t);
        drawWedge(buffer, cam, t);
        drawPlate(buffer, cam, camLeft, camUp, t);
        drawWake(buffer, cam, camLeft, camUp);
    }

    private void drawSight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A wide faint segment under a thin bright one forms the line, and a thicker stub swings
        // between 8% and 28% of the way to the target.
        if (sight <= 0.02f || darted || aimOffset == null) return;
        Vec3 head = crown();
        Vec3 to = aimAt();
        double r = reach();
        float a = 0.34f * sight * fade;
        FxGeometry.segment(buffer, cam, camLeft, camUp, head, to, (float) (r * 0.011), WIND, a * 0.55f);
        FxGeometry.segment(buffer, cam, camLeft, camUp, head, to, (float) (r * 0.004), PALE, a);
        Vec3 near = head.lerp(to, 0.18 + 0.10 * Math.sin(t * 0.35));
        FxGeometry.segment(buffer, cam, camLeft, camUp, head, near, (float) (r * 0.016), PALE, a * 0.7f);
    }

    private void drawWedge(VertexConsumer buffer, Vec3 cam, float t) {
        if (sight <= 0.05f || darted) return;
        Vec3 head = crown();
        double r = reach();
        // As sight goes from 0 to 1, the cone's length grows from 65% to 100% of 0.34·reach and
        // its mouth shrinks to 65%; with reach 2 and sight 1 that gives a length of 0.68 and a
        // mouth of 0.169.
        double lead = r * WEDGE_LEAD * (0.65 + 0.35 * sight);
        float mouth = (float) (r * WEDGE_MOUTH * (1.0 - 0.35 * sight));
        float a = 0.36f * sight * fade;
        Vec3 tip = head.add(dir.scale(lead));
        FxGeometry.cylinder(buffer, cam, head.subtract(dir.scale(r * 0.05)), tip,
                mouth, 0f, WEDGE_SIDES, WIND, PALE, a, 0f);
        Vec3 hoop = head.add(dir.scale(lead * 0.55));
        FxGeometry.ringDir(buffer, cam, hoop.x, hoop.y, hoop.z, dir,
                mouth * (0.72f + 0.10f * (float) Math.sin(t * 0.3)), (float) (r * 0.016), SKY, 0.30f * sight * fade, WEDGE_SIDES);
    }

    private void drawPlate(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!darted || dartAt < 0 || missed || nickOffset == null) return;
        // Uses the partial tick t, so the plate animates between ticks; over 8 ticks the disc
        // grows from 0.10 to 0.44 of reach and alpha falls linearly.
        float since = t - dartAt;
        if (since < 0f || since >= PLATE_TICKS) return;
        float k = since / PLATE_TICKS;
        float a = (1f - k) * fade;
        double r = reach();
        // The plate sits 4% of reach back along the entry axis from the nick.
        Vec3 at = nick().subtract(entryAxis.scale(r * 0.04));
        FxGeometry.disc(buffer, cam, at, entryAxis,
                (float) (r * (0.10 + 0.34 * k)), PLATE_SIDES, FLASH, SKY, 0.45f * a, 0f);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, entryAxis,
                (float) (r * (0.12 + 0.48 * k)), (float) (r * 0.026 * (1f - k) + 0.008), PALE, 0.50f * a, PLATE_SIDES + 2);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (r * 0.15 * (0.6f + k)), (float) (r * 0.032), 4, FLASH, PALE, 0.36f * a, t * 0.22f);
    }

    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The wake is drawn only from the strike through withdrawEnd, from the head's last 220 ms
        // of trail.
        if (!darted || age > withdrawEnd) return;
        Entity u = userEntity();
        if (u == null) return;
        List<Vec3> path = RigPose.trail(u.getId(), PokemonRig.Role.HEAD, WAKE_WINDOW_MS);
        if (path.size() < 3) return;
        double r = reach();
        double maxSeg = Math.max(0.8, r * 0.40);
        double maxSqr = maxSeg * maxSeg;
        float w = (float) (r * WAKE_WIDE);
        // Alpha falls linearly from the strike to withdrawEnd; with dartTick 16 and withdrawEnd
        // 24, age 20 gives 0.21·fade.
        float a = 0.42f * fade * clamp01(1f - (float) (age - dartTick) / Math.max(2, withdrawEnd - dartTick));
        // Split the trail wherever it jumps further than one segment.
        List<Vec3> run = new ArrayList<>();
        for (Vec3 p : path) {
            if (!run.isEmpty()) {
                double d = p.distanceToSqr(run.get(run.size() - 1));
                // Near-duplicate points are skipped so the ribbon has no zero-length segments.
                if (d < 1.0E-5) continue;
                // A jump longer than maxSeg, which is at least 0.8, closes the current run, so a
                // leap never draws one long streak.
                if (d > maxSqr) {
                    wake(buffer, cam, camLeft, camUp, run, w, a);
                    run.clear();
                }
            }
            run.add(p);
        }
        wake(buffer, cam, camLeft, camUp, run, w, a);
    }

    private void wake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, List<Vec3> run, float w, float a) {
        // Runs of fewer than three points are dropped.
        if (run.size() < 3) return;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, run.toArray(new Vec3[0]),
                w, w, PALE, PALE, a, 0f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawNick(fog, cam, t);
        drawScuff(fog, cam, t);
    }

    private void drawNick(VertexConsumer fog, Vec3 cam, float t) {
        if (!darted || dartAt < 0 || missed || nickOffset == null) return;
        float since = t - dartAt;
        // Alpha follows 1 − k², so the nick stays dark longer and then drops; its opening widens
        // from 60% to full size within the first 1.7 ticks.
        if (since < 0f || since >= markLife) return;
        float k = clamp01(since / markLife);
        float a = (1f - k * k) * 0.72f * fade;
        double r = reach();
        Vec3 at = nick();
        float open = (float) (r * NICK_MOUTH * (0.6 + 0.4 * Math.min(1f, since * 0.6f)));
        float deep = (float) (r * NICK_DEPTH);
        // The cavity runs from one depth into the target along the entry axis out to 40% of that
        // depth, and narrows to 14% of the opening at its inner end.
        FxGeometry.cylinder(fog, cam, at.add(entryAxis.scale(deep)),
                at.subtract(entryAxis.scale(deep * 0.4)), open * 0.14f, open, 10, HIDE_DARK, HIDE, a, a * 0.5f);
        FxGeometry.disc(fog, cam, at.subtract(entryAxis.scale(deep * 0.35)), entryAxis,
                open * 0.5f, 10, HIDE_DARK, HIDE_DARK, a, a * 0.22f);
    }

    private void drawScuff(VertexConsumer fog, Vec3 cam, float t) {
        if (!darted || dartAt < 0 || scuffAt == null) return;
        float since = t - dartAt;
        if (since < 0f || since >= markLife) return;
        // The scuff is lifted 0.05 to clear the floor, grows from 16% to 46% of reach, and fades
        // linearly over markLife.
        float a = (1f - since / markLife) * 0.42f * fade;
        double r = reach();
        FxGeometry.disc(fog, cam, scuffAt.add(0, FLOOR_LIFT, 0), UP,
                (float) (r * (0.16 + 0.30 * (since / markLife))), 12, HIDE_DARK, DUST, a, 0f);
    }
}
