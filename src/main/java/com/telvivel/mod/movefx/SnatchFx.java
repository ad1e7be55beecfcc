package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self-cast snatch effect. The user's hands cup together and a dark lid wipes across the body
 * while a prize is caught out in front. It is revealed in a bright burst, carried back into
 * the hands and finally tucked away into the chest.
 */
final class SnatchFx extends AbstractSelfFx {

    private static final int      BLACK      = 0xFF07060A;
    private static final int      PITCH      = 0xFF17131F;
    private static final int      WHITE      = 0xFFFFFFFF;
    // one of these is picked at random per cast as the prize colour
    private static final int[] SPOILS = {
            0xFF4FE3C8, 0xFFFFC93C, 0xFF7ED957, 0xFFFF6B8A,
            0xFF6FA8FF, 0xFFC77DFF
    };

    private static final int NOMINAL = 44;
    private static final int READY_END_N = 14;
    private static final int SEALED_N = 18;
    private static final int DEAD_TICKS = 4;
    private static final int SHOWN_N = 26;
    private static final int HOLD_END_N = 36;
    private static final int SUNK_N = 40;
    private static final int CORE_RINGS = 3;
    private static final int CORE_SIDES = 10;
    private static final int PRISM_SPIKES = 6;
    private static final int FINGERS = 4;
    private static final int FINGER_SIDES = 5;
    private static final int STREAK_POINTS = 7;
    private static final int CHEST_BANDS = 3;
    private static final int SEAM_BARS = 3;
    private static final float HALF_PI = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final Vec3 forward;
    private final int  stolenColor;

    private final int readyEnd;     // hands coming together while the user channels and holds still
    private final int sealed;       // the lid has shut; the prize is caught on the next tick
    private final int returned;     // end of the hidden hold after the catch
    private final int shown;        // the reveal burst
    private final int standEnd;     // the carry home starts after this tick
    private final int foldEnd;      // the outline has folded back to the user
    private final int holdEnd;      // the prize is held in the hands until here
    private final int sunk;         // the prize is swallowed into the chest

    private float flash;
    private float catchKick;        // extra swell of the far shell right after the catch
    private boolean caught;         // set once the prize has been taken

    SnatchFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.forward = facingOf(user);
        this.stolenColor = SPOILS[this.rnd.nextInt(SPOILS.length)];

        // The beats are fixed in this order: sunk first, capped at duration - 2, then each earlier
        // one capped just below the next. At the nominal 44 ticks they come out as sunk 40,
        // holdEnd 36, shown 26, returned 25, sealed 21, readyEnd 14, standEnd 30 and foldEnd 34.
        this.sunk     = Math.min(this.duration - 2, Math.max(10, beat(SUNK_N)));
        this.holdEnd  = Math.min(this.sunk - 3, Math.max(8, beat(HOLD_END_N)));

        // the remaining beats are derived backwards from the reveal so they always stay ordered
        this.shown    = Math.min(this.holdEnd - 4, Math.max(6, beat(SHOWN_N)));
        this.returned = this.shown - 1;
        // Sealed sits four ticks before returned, so the catch on sealed + 1 always lands inside
        // the hidden hold. It never drops below 3.
        this.sealed   = Math.max(3, this.returned - 4);
        // ReadyEnd stays at least two ticks before sealed, so the lid's shut stroke always has
        // some length. It never goes below tick 1.
        this.readyEnd = Math.max(1, Math.min(this.sealed - 2, beat(READY_END_N)));
        // StandEnd is at most shown + 4 and stays below holdEnd, so the carry home always starts
        // after the reveal.
        this.standEnd = Math.min(this.holdEnd - 1, this.shown + 4);
        this.foldEnd  = Math.min(this.holdEnd, this.standEnd + 4);
    }

    /** Scales a nominal tick count to this effect's duration, never below one tick. */
    private int beat(int nominal) {
        // The product is taken in int and then divided in float before rounding. For example, 40 *
        // 20 / 44 = 18.18, which rounds to 18.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    /** Horizontal look direction of the user; defaults to +X. */
    private static Vec3 facingOf(Entity user) {
        // A missing user falls back to +X, so a direction always exists.
        if (user == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(user.getYRot());
        // Yaw 0 gives +Z and yaw 90 gives -X. The vector has no Y part, so pitch never tilts the
        // effect.
        Vec3 f = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 right() {
        // This is the horizontal perpendicular of forward, rotated a quarter turn about Y. It has
        // the same length as forward, which is 1.
        return new Vec3(this.forward.z, 0.0, -this.forward.x);
    }

    private double halfDepth() {
        return Math.max(this.body().getXsize(), this.body().getZsize()) * 0.5;
    }

    /** Hand point in front of the user's body, a little below the center. */
    private Vec3 hands() {
        double    front   = Math.max(this.body().getXsize(), this.body().getZsize()) * 0.5;
        double    reach   = front + this.size() * 0.22;
        final Vec3 fallback = this.center().add(this.forward.scale(reach)).subtract(0.0, this.height() * 0.16, 0.0);
        return orbAnchor(fallback);
    }

    /** Where the prize settles at the end - just in front of the user's chest. */
    private Vec3 chest() {
        double front = Math.max(this.body().getXsize(), this.body().getZsize()) * 0.5;
        return this.center().add(this.forward.scale(front + this.size() * 0.12)).add(0.0, this.height() * 0.06, 0.0);
    }

    /** Where the prize is caught - a little over a block in front of the user. */
    private Vec3 intercept() {
        return this.feet().add(this.forward.scale(
                Math.max(this.body().getXsize(), this.body().getZsize()) * 0.5 + INTERCEPT_STANDOFF))
                .add(0.0, this.height() * INTERCEPT_HEIGHT, 0.0);
    }

    private static final double INTERCEPT_STANDOFF = 1.15;
    private static final double INTERCEPT_HEIGHT   = 0.55;
    private static final double ENCLOSE            = 1.06;

    private float enclose() {
        double half = Math.max(Math.max(this.body().getXsize(), this.body().getZsize()),
                this.body().getYsize()) * 0.5;
        return (float) (half * ENCLOSE);
    }

    private static final double WIPE_REACH = 0.70;   // lip stroke half-reach, as a fraction of the body width

    /** 0-1 progress of the lid lip's shut stroke. */
    private float wipeShut(float t) {
        // Progress is 0 through readyEnd, ramps linearly until sealed, and stays at 1 afterwards.
        // The Math.max guards against a zero-length span.
        if (t <= this.readyEnd) return 0f;
        if (t >= this.sealed) return 1f;
        return (t - this.readyEnd) / Math.max(1, this.sealed - this.readyEnd);
    }

    /** 0-1 progress of the lid lip's open stroke. */
    private float wipeOpen(float t) {
        // Progress is 0 through standEnd and reaches 1 at foldEnd. With the nominal beats the ramp
        // runs from 30 to 34.
        if (t <= this.standEnd) return 0f;
        if (t >= this.foldEnd) return 1f;
        return (t - this.standEnd) / Math.max(1, this.foldEnd - this.standEnd);
    }

    /**
     * Lip offset along the right axis: it sweeps from one side to the other while shutting,
     * then back again while opening.
     */
    private double wipeLip(float t) {
        // Half is 0.70 of the wider footprint side; for a 0.6-wide body it is 0.42.
        double half = WIPE_REACH * Math.max(this.body().getXsize(), this.body().getZsize());
        // The lip goes from -half to +half while shutting, then back to -half while opening.
        // Because the two strokes never overlap in time, the sum stays within plus or minus half.
        return -half + 2.0 * half * wipeShut(t) - 2.0 * half * wipeOpen(t);
    }

    /** Feet of the thief outline: out at the catch point, then drawn back to the user with a small hop. */
    private Vec3 outlineFeet(float t) {
        // This uses the same standoff as INTERCEPT_STANDOFF, so the outline starts directly under
        // the catch point. It is at foot height, not at the prize's height.
        Vec3 out = this.feet().add(this.forward.scale(
                Math.max(this.body().getXsize(), this.body().getZsize()) * 0.5 + 1.15));
        if (t <= this.standEnd) return out;
        float k = Math.min(1f, (t - this.standEnd) / Math.max(1, this.foldEnd - this.standEnd));
        // Smoothstep k*k*(3-2k) eases the return. The sine adds a hop of up to 10% of the user's
        // height, which peaks at k = 0.5 and is back to 0 at both ends.
        return out.lerp(this.feet(), k * k * (3f - 2f * k)).add(0.0, Math.sin(k * Math.PI) * this.height() * 0.10, 0.0);
    }

    /** Outline visibility: fades in at the reveal and fades out while it folds back. */
    private float outlineShow(float t) {
        if (t < this.shown || t >= this.foldEnd) return 0f;
        // The fade-in takes 1.5 ticks. After standEnd it is multiplied by a linear fade that
        // reaches 0 at foldEnd.
        float in = Math.min(1f, (t - this.shown) / 1.5f);
        if (t <= this.standEnd) return in;
        return in * (1f - (t - this.standEnd) / Math.max(1, this.foldEnd - this.standEnd));
    }

    /**
     * Where the prize is at time t: flying in to the catch point, held there until the reveal,
     * carried back into the hands, and finally sunk toward the chest.
     */
    private Vec3 prizeAt(float t) {
        Vec3 land = this.intercept();
        // travelling: swoops in from above and beyond to the catch point
        if (t < this.sealed + 1) {
            float run = Math.min(1f, Math.max(0f, (t - this.readyEnd)
                    / Math.max(1, (this.sealed + 1) - this.readyEnd)));
            // The flight starts 6 blocks further forward and 1.6 blocks higher than the catch
            // point.
            Vec3 from = land.add(this.forward.scale(6.0)).add(0.0, 1.6, 0.0);
            return from.lerp(land, run * run * (3f - 2f * run));
        }
        // caught and held at the catch point until the reveal
        if (t < this.shown) return land;
        // carried along with the outline, then pulled into the hands
        if (t <= this.foldEnd) {
            float k = Math.min(1f, Math.max(0f, (t - this.standEnd) / Math.max(1, this.foldEnd - this.standEnd)));
            Vec3 held = outlineFeet(t).add(0.0, this.height() * 0.55, 0.0).add(this.forward.scale(this.size() * 0.22));
            return held.lerp(hands(), k * k);
        }
        // back home: in the hands, then on into the chest
        if (t <= this.holdEnd) return hands();
        // From holdEnd to sunk the prize moves to the chest on a k*k curve, so it speeds up as it
        // goes.
        float run = Math.min(1f, (t - this.holdEnd) / Math.max(1, this.sunk - this.holdEnd));
        return hands().lerp(chest(), run * run);
    }

    /** Prize radius, shrinking to nothing as it sinks into the chest. */
    private float prizeRadius(float t) {
        float r = (float) (this.size() * 0.20);
        if (t <= this.holdEnd) return r;
        float run = Math.min(1f, (t - this.holdEnd) / Math.max(1, this.sunk - this.holdEnd));
        // The radius falls linearly to 0 at sunk. Because prize() skips anything at or below 0.01,
        // the prize disappears just before that tick.
        return r * (1f - run);
    }

    @Override
    protected void onTick() {
        // The decay is applied on every tick before any new trigger. A flash set to 1 falls below
        // the 0.03 draw cutoff after about 14 ticks, since 0.78^14 is roughly 0.031.
        this.flash     *= 0.78f;
        this.catchKick *= 0.86f;

        if (this.age == 1) goStill();

        // hands coming together
        if (this.age <= this.readyEnd) {
            gatherSelf(0.45f);
            if (this.age % 4 == 0) sound(hands(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.16f, 0.52f);
            if (this.age % 2 == 0) {
                Vec3 at = hands().add(jitter(this.size() * 0.12));
                mote(at, new Vec3(0.0, -0.012, 0.0).add(jitter(0.008)),
                        12 + this.rnd.nextInt(6), 0.030f, PITCH, BLACK, 0.0f, 0.96f);
            }
            return;
        }

        // The lid sound plays once, on the first tick after gathering; the shut stroke runs from
        // here until sealed.
        if (this.age == this.readyEnd + 1) shut();

        // the lid closing; the catch follows right after
        if (this.age < this.sealed) return;
        // This check comes before the hidden-hold return below, so the catch still fires even
        // though that tick is inside the hold.
        if (this.age == this.sealed + 1) take();

        // hidden hold before the reveal
        if (this.age > this.sealed && this.age <= this.returned) return;

        // This is placed before the held-phase return. Otherwise the carry-home sound at standEnd
        // + 1 would be skipped, because that tick lies inside the held range.
        if (this.age == this.standEnd + 1) carryHome();

        // Reveal fires on exactly shown. The held branch below only starts at shown + 1, so reveal
        // is never cut off by it.
        if (this.age == this.shown) reveal();

        // the prize held in the hands
        if (this.age > this.shown && this.age <= this.holdEnd) {
            cupSelf(0.85f);
            if (this.age % 5 == 0) sound(hands(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.25f + this.rnd.nextFloat() * 0.3f);
            if (this.age % 2 == 0) {
                Vec3 at = prizeAt(this.age);
                mote(at.add(jitter(this.size() * 0.16)), jitter(0.01), 10 + this.rnd.nextInt(6), 0.035f, this.stolenColor, WHITE, 0.0f, 0.95f);
            }
            return;
        }

        // The put-away cue fires on the first tick after the held branch stops returning. The
        // swallowed flash follows at sunk.
        if (this.age == this.holdEnd + 1) putAway();
        if (this.age == this.sunk) swallowed();
    }

    private void goStill() {
        channelSelf(this.readyEnd);
        Vec3 h = hands();
        sound(h, SoundEvents.WOOL_PLACE, 0.35f, 0.7f);
        sound(h, SoundEvents.NOTE_BLOCK_BASS.value(), 0.40f, 0.55f);
    }

    private void shut() {
        Vec3 c = center();
        sound(c, SoundEvents.PISTON_CONTRACT, 0.55f, 0.70f);
        sound(c, SoundEvents.NOTE_BLOCK_BASS.value(), 0.50f, 0.50f);
        sound(c, SoundEvents.CANDLE_EXTINGUISH, 0.65f, 0.80f);
        // dark motes drawn inward from a ring around the feet
        for (int i = 0; i < 10; i++) {
            double a  = this.rnd.nextDouble() * Math.PI * 2.0;
            Vec3   out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            mote(feet().add(out.scale(enclose() * 0.80)).add(0.0, 0.08, 0.0),
                    out.scale(-0.05).add(0.0, 0.04, 0.0), 10 + this.rnd.nextInt(5),
                    0.035f, PITCH, BLACK, 0.0f, 0.94f);
        }
    }

    private void take() {
        this.caught = true;
        this.catchKick = 1.0f;
        Vec3 at = this.intercept();
        sound(at, SoundEvents.ITEM_PICKUP, 0.35f, 0.55f);
        sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.20f, 0.50f);
        // a small burst of prize-coloured motes at the catch point
        for (int i = 0; i < 6; i++) {
            Vec3 out = jitter(1.0).normalize();
            mote(at.add(out.scale(this.size() * 0.18)), out.scale(0.04 + this.rnd.nextDouble() * 0.04),
                    10 + this.rnd.nextInt(6), 0.035f, this.stolenColor, PITCH, 0.0f, 0.95f);
        }
    }

    private void carryHome() {
        Vec3 at = this.center();
        sound(at, SoundEvents.PISTON_EXTEND, 0.50f, 0.85f);
        sound(at, SoundEvents.WOOL_HIT, 0.40f, 0.70f);
    }

    private void reveal() {
        this.flash = 1.0f;
        Vec3 at = this.intercept();
        sound(at, SoundEvents.ITEM_PICKUP, 0.90f, 0.70f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.55f, 1.65f);
        sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.50f, 1.80f);
        sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.55f);
        traumaNear(0.14f, 18.0);
        // bright fragments around the prize at the instant it is revealed
        for (int i = 0; i < 20; i++) {
            Vec3 out = jitter(1.0).normalize();
            mote(at.add(out.scale(this.size() * 0.20)), out.scale(0.10 + this.rnd.nextDouble() * 0.10),
                    12 + this.rnd.nextInt(8), 0.045f, this.rnd.nextInt(3) == 0 ? this.stolenColor : WHITE,
                    PITCH, 0.004f, 0.93f);
        }
    }

    private void putAway() {
        gatherSelf(0.9f);
        Vec3 c = chest();
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 0.62f);
        sound(c, SoundEvents.NOTE_BLOCK_BASS.value(), 0.40f, 0.50f);
    }

    private void swallowed() {
        this.flash = 1.0f;
        Vec3 c = chest();
        sound(c, SoundEvents.ITEM_PICKUP, 0.65f, 0.55f);
        sound(c, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.50f);
        traumaNear(0.09f, 14.0);
        for (int i = 0; i < 10; i++) {
            mote(c.add(jitter(this.size() * 0.18)), jitter(0.02),
                    12 + this.rnd.nextInt(6), 0.035f, this.stolenColor, WHITE, 0.0f, 0.94f);
        }
    }

    // ---- bright VFX --------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // thin white line between the hands
        hairline(buffer, cam, t);

        // the prize itself
        prize(buffer, cam, camLeft, camUp, t);

        // ring, seams and star on the catch/reveal/swallow flashes
        catchFlash(buffer, cam, camLeft, camUp, t);

        // bands wrapping the chest as the prize sinks in
        chestBands(buffer, cam, t);
    }

    /** White line between the hands, widening as they come together; gone once the lid is shut. */
    private void hairline(VertexConsumer buffer, Vec3 cam, float t) {
        if (t > this.sealed) return;
        // The width ramps from 0 at tick 0 to full at readyEnd. The line stays visible at full
        // width until sealed.
        float k = Math.min(1f, t / Math.max(1f, this.readyEnd));
        Vec3 h = hands();
        Vec3 r = right().scale(this.size() * 0.16 * k);
        FxGeometry.cylinder(buffer, cam, h.subtract(r), h.add(r), 0.018f, 0.018f, 4,
                WHITE, WHITE, 0.55f * k * this.fade, 0.55f * k * this.fade);
    }

    /** The prize: a prism with a soft puff, dimmed while it is held hidden before the reveal. */
    private void prize(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < this.readyEnd || t >= this.sunk) return;
        float rr = prizeRadius(t);
        // This skips the prize once it has shrunk to almost nothing during the sink into the
        // chest.
        if (rr <= 0.01f) return;
        Vec3 at = prizeAt(t);
        // dimmed between the catch and the reveal
        boolean hidden = this.caught && t < this.shown;
        float alpha = (hidden ? 0.45f : 1.0f) * this.fade;

        prism(buffer, cam, at, rr, t * 0.11f, alpha);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rr * 2.2f,
                this.stolenColor, WHITE, 0.30f * alpha, 12);
        // The streak is only drawn while the prize is being pulled back, in the range standEnd < t
        // < foldEnd.
        if (t > this.standEnd && t < this.foldEnd) streak(buffer, cam, camLeft, camUp, t);
    }

    /** Spinning core sphere with six alternately tilted shards. */
    private void prism(VertexConsumer buffer, Vec3 cam, Vec3 at, float rr, float spin, float alpha) {
        FxGeometry.sphereBand(buffer, cam, at, UP, rr * 0.55f, -HALF_PI, HALF_PI, CORE_RINGS, CORE_SIDES,
                this.stolenColor, WHITE, 0.75f * alpha, 0.95f * alpha);
        for (int i = 0; i < PRISM_SPIKES; i++) {
            double a = spin + i * (Math.PI * 2.0 / PRISM_SPIKES);
            // The shards alternate their tilt by plus or minus 0.45 in Y, which gives a zigzag
            // crown before normalising.
            double tilt = (i % 2 == 0) ? 0.45 : -0.45;
            Vec3 out = new Vec3(Math.cos(a), tilt, Math.sin(a)).normalize();
            FxGeometry.shard(buffer, cam, at.add(out.scale(rr * 0.25)), at.add(out.scale(rr * 1.5)),
                    rr * 0.30f, this.stolenColor, WHITE, 0.8f * alpha);
        }
    }

    /** Arcing ribbon from the catch point to where the prize is being carried. */
    private void streak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 from = intercept();
        Vec3 to = prizeAt(t);
        Vec3[] pts = new Vec3[STREAK_POINTS];
        for (int i = 0; i < STREAK_POINTS; i++) {
            // These are seven points at u = 0, 1/6, ... 1, raised by a sine arch of up to 10% of
            // the size at the middle.
            double u = i / 6.0;
            pts[i] = from.lerp(to, u).add(0.0, Math.sin(u * Math.PI) * this.size() * 0.10, 0.0);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.04f, 0.14f, PITCH, this.stolenColor, 0.0f, 0.65f * this.fade);
    }

    /** A bright ring swelling outward from the prize, or from the chest once it is held. */
    private void catchFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (this.flash <= 0.03f) return;
        // Before holdEnd the flash follows the prize, covering the catch and the reveal. After
        // that it sits on the chest, which is where the swallowed flash belongs.
        Vec3 at = (t < this.holdEnd) ? prizeAt(t) : this.chest();
        // Grow is 0 at the instant of the flash and rises as the flash decays, so the ring and
        // seams expand while they fade.
        float grow = 1.0f - this.flash;
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) (this.size() * (0.20 + 1.30 * grow)),
                0.07f, WHITE, 0.7f * this.flash * this.fade, 26);
        seams(buffer, cam, at, grow);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                0.22f * this.flash, 0.07f * this.flash, 4, WHITE,
                this.stolenColor, 0.28f * this.flash * this.fade, t * 0.2f);
    }

    /** Three orthogonal, double-ended tapering arms shooting out from the flash point. */
    private void seams(VertexConsumer buffer, Vec3 cam, Vec3 at, float grow) {
        float a = this.flash * this.fade;
        double len = this.size() * (0.20 + 1.15 * grow);
        float w = (float) (this.size() * 0.045);
        Vec3[] axes = { UP, right(), this.forward };
        for (int i = 0; i < SEAM_BARS; i++) {
            Vec3 ax = axes[i];
            FxGeometry.cylinder(buffer, cam, at, at.add(ax.scale(len)),
                    w, 0.006f, 5, WHITE, this.stolenColor, 0.85f * a, 0.0f);
            FxGeometry.cylinder(buffer, cam, at, at.subtract(ax.scale(len)),
                    w, 0.006f, 5, WHITE, this.stolenColor, 0.85f * a, 0.0f);
        }
    }

    /** Three bands across the chest, widening as the prize sinks and fading out afterwards. */
    private void chestBands(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < this.holdEnd) return;
        float k = Math.min(1f, (t - this.holdEnd) / Math.max(1, this.sunk - this.holdEnd));
        // The bands widen over holdEnd to sunk, then fade out linearly from sunk to the end of the
        // duration.
        float left = 1f - Math.max(0f, (t - this.sunk) / Math.max(1, this.duration - this.sunk));
        if (left <= 0.02f) return;
        Vec3 c = chest();
        Vec3 r = right().scale(this.size() * 0.26 * k);
        for (int i = 0; i < CHEST_BANDS; i++) {
            // The bands sit at offsets of -1, 0 and +1 times 12% of the size, centred on the chest
            // point.
            double y = (i - 1) * this.size() * 0.12;
            Vec3 a = c.subtract(r).add(0.0, y, 0.0);
            Vec3 b = c.add(r).add(0.0, y, 0.0);
            FxGeometry.cylinder(buffer, cam, a, b, 0.03f, 0.03f, 4, this.stolenColor, WHITE,
                    0.45f * k * left * this.fade, 0.30f * k * left * this.fade);
        }
    }

    // ---- dark VFX ----------------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // the cupped hands - two dark half-bowls
        cupped(fog, cam, t);

        // the dark lid sweeping across the body, and its bright leading edge
        lidWipe(fog, cam, t);
        lidLip(fog, cam, t);

        // the thief outline, shown from the reveal until it folds back
        thiefOutline(fog, cam, t);

        // dark shell around the prize at the catch point
        farShell(fog, cam, t);

        // dark fingers cupped around the prize while it is held
        fingers(fog, cam, t);
    }

    /** Two near-black half-bowls beside each other at the hands, growing as the hands come together. */
    private void cupped(VertexConsumer fog, Vec3 cam, float t) {
        // The bowls stay two ticks past readyEnd so they overlap briefly with the lid starting to
        // shut.
        if (t > this.readyEnd + 2) return;
        float k = Math.min(1f, t / Math.max(1f, this.readyEnd));
        Vec3  h = hands();
        float r = (float) (this.size() * 0.20 * k);

        for (int s = -1; s <= 1; s += 2) {
            Vec3 at = h.add(right().scale(s * this.size() * 0.10));
            // The s = -1 bowl covers the lower latitudes, -pi/2 to -0.10, and the other covers
            // 0.10 to pi/2. Together they form a sphere with a thin gap at the equator.
            FxGeometry.sphereBand(fog, cam, at, UP, r, (s < 0) ? -HALF_PI : 0.10f,
                    (s < 0) ? -0.10f : HALF_PI, 2, 10, BLACK, PITCH, 0.85f * k * this.fade, 0.60f * k * this.fade);
        }
    }

    /** The lid: a dark box from the far side up to the live lip position, capped on top. */
    private void lidWipe(VertexConsumer fog, Vec3 cam, float t) {
        double half = WIPE_REACH * Math.max(this.body().getXsize(), this.body().getZsize());
        double lip  = wipeLip(t);
        // nothing to draw while the lip sits at its starting edge
        if (lip <= -half + 0.01) return;
        double d   = this.halfDepth() * 1.25 + 0.10;
        float  h   = (float) (this.body().getYsize() + 0.30);
        Vec3   f   = this.feet().subtract(0.0, 0.05, 0.0);
        Vec3   r   = this.right();
        // four vertical walls plus a top cap
        Vec3 frontA = f.add(r.scale(-half)).add(this.forward.scale(d));
        Vec3 frontB = f.add(r.scale(lip)).add(this.forward.scale(d));
        Vec3 backA  = f.add(r.scale(-half)).subtract(this.forward.scale(d));
        Vec3 backB  = f.add(r.scale(lip)).subtract(this.forward.scale(d));
        float a0 = 0.97f * this.fade;
        float a1 = 0.90f * this.fade;
        FxGeometry.wall(fog, cam, frontA, frontB, h, BLACK, PITCH, a0, a1);
        // BackB comes before backA so that this wall winds the same way as the front wall.
        FxGeometry.wall(fog, cam, backB, backA, h, BLACK, PITCH, a0, a1);
        FxGeometry.wall(fog, cam, backA, frontA, h, BLACK, PITCH, a0, a1);
        FxGeometry.wall(fog, cam, frontB, backB, h, BLACK, PITCH, a0, a1);
        FxGeometry.quadShaded(fog, cam, frontA.x, frontA.y + h, frontA.z, PITCH, a1,
                frontB.x, frontB.y + h, frontB.z, PITCH, a1,
                backB.x, backB.y + h, backB.z, PITCH, a1,
                backA.x, backA.y + h, backA.z, PITCH, a1);
    }

    /** The lid's bright vertical leading edge. */
    private void lidLip(VertexConsumer fog, Vec3 cam, float t) {
        float shut = wipeShut(t);
        // The leading edge is hidden before the shut starts and once the open stroke has finished.
        // It stays visible during the hold even though the lip is not moving.
        if (shut <= 0.01f || wipeOpen(t) >= 1f) return;
        float h = (float) (this.body().getYsize() + 0.30);
        Vec3  at = this.feet().subtract(0.0, 0.05, 0.0).add(this.right().scale(wipeLip(t)));
        FxGeometry.cylinder(fog, cam, at, at.add(0.0, h, 0.0),
                0.030f, 0.030f, 6, WHITE, WHITE, 0.95f * this.fade, 0.80f * this.fade);
    }

    /** The thief outline: curved vertical rails around a body-sized shape, tied by three hoops. */
    private void thiefOutline(VertexConsumer fog, Vec3 cam, float t) {
        float k = outlineShow(t);
        if (k <= 0.02f) return;
        Vec3 base = outlineFeet(t);
        double h = this.height();
        float a = 0.92f * k * this.fade;

        // eight rails, 45 degrees apart
        for (int m = 0; m < OUTLINE_STRANDS; m++) {
            double ang = (Math.PI * 0.25) * m;
            Vec3 prev = outlinePoint(base, ang, 0f, h);
            for (int seg = 1; seg <= OUTLINE_SEGS; seg++) {
                float s = seg / 7f;
                Vec3 next = outlinePoint(base, ang, s, h);
                FxGeometry.cylinder(fog, cam, prev, next, 0.03f, 0.03f, 4,
                        BLACK, PITCH, a, a);
                prev = next;
            }
        }
        for (float s : OUTLINE_HOOPS) {
            FxGeometry.ring(fog, cam, base.x, base.y + h * s, base.z,
                    (float) outlineHalfWidth(s), 0.048f, PITCH, a * 0.90f, 18);
        }
    }

    private static final int   OUTLINE_STRANDS = 8;
    private static final int   OUTLINE_SEGS   = 7;
    private static final float[] OUTLINE_HOOPS = { 0.22f, 0.50f, 0.76f };
    private static final float OUTLINE_BAR = 0.03f;
    private static final float LIP_BAR = 0.03f;

    private double outlineHalfWidth(float s) {
        double w = Math.max(0.28, Math.max(this.body().getXsize(), this.body().getZsize()) * 0.5);
        // The bottom is clamped to s = 0.05 so the base keeps some width. At the base the factor
        // is 0.45 + 0.55 * sin(0.05 * pi), about 0.54, and at mid-height it is 1.0. The width is
        // never below 0.28.
        return w * (0.45 + 0.55 * Math.sin(Math.max(0.05f, s) * Math.PI));
    }

    private Vec3 outlinePoint(Vec3 base, double ang, float s, double h) {
        double r = outlineHalfWidth(s);
        return new Vec3(base.x + Math.cos(ang) * r, base.y + h * s, base.z + Math.sin(ang) * r);
    }

    /**
     * Dark shell around the catch point: it swells when the catch lands and shrinks away
     * between the reveal and the start of the carry home.
     */
    private void farShell(VertexConsumer fog, Vec3 cam, float t) {
        // The shell exists only after the catch and up to standEnd.
        if (!this.caught || t > this.standEnd) return;
        // Open holds at 1 until the reveal, then drops linearly to 0 at standEnd. The alpha
        // follows open, while the radius only shrinks to 60%.
        float open = (t <= this.shown) ? 1f : 1f - (t - this.shown) / Math.max(1, this.standEnd - this.shown);
        // CatchKick swells the shell by up to 35% on the catch and decays by 0.86 each tick.
        float r    = (float) (this.size() * 0.42) * (0.6f + 0.4f * open) * (1f + 0.35f * this.catchKick);
        FxGeometry.sphereBand(fog, cam, this.intercept(), UP, r, -HALF_PI, HALF_PI, 3, 12,
                BLACK, PITCH, 0.88f * open * this.fade, 0.70f * open * this.fade);
    }

    /**
     * Four dark fingers curled around the prize, closing in after the reveal and fading as it
     * sinks into the chest.
     */
    private void fingers(VertexConsumer fog, Vec3 cam, float t) {
        if (t < this.shown || t > this.sunk) return;
        // The fingers close over 3 ticks after the reveal. They fade linearly from holdEnd to
        // reach 0 at sunk.
        float k = Math.min(1f, (t - this.shown) / 3f)
                * (1f - Math.max(0f, (t - this.holdEnd) / Math.max(1, this.sunk - this.holdEnd)));
        if (k <= 0.02f) return;
        Vec3  at = prizeAt(t);
        float r  = prizeRadius(t);
        // each finger runs from a knuckle below and outside to a nail above and inside
        for (int i = 0; i < FINGERS; i++) {
            // The four fingers are a quarter turn apart, rotated by 0.6 rad so none lines up with
            // the world axes.
            double a = i * (Math.PI / 2.0) + 0.6;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 knuckle = at.add(out.scale(r * 1.35)).subtract(0.0, r * 1.10, 0.0);
            Vec3 nail    = at.add(out.scale(r * 0.75)).add(0.0, r * 0.95, 0.0);
            FxGeometry.cylinder(fog, cam, knuckle, nail, r * 0.30f, r * 0.10f, FINGER_SIDES, BLACK, PITCH,
                    0.90f * k * this.fade, 0.75f * k * this.fade);
        }
    }
}
