package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * {@code revival-blessing} — a call of light answered from the sky.
 * <p>
 * Read it in phases:
 * <ul>
 *   <li><b>The Vow</b> — a low ring of pale gold glows around the user's feet
 *       while motes lift from their body.</li>
 *   <li><b>The Call</b> — a slim pillar of gold rises from the user's head into
 *       the sky, narrowing as it climbs, with a spark at its tip. When it reaches
 *       its height a ring blooms out from the tip.</li>
 *   <li><b>The Descent</b> — a shaft of light falls from the sky onto a seat
 *       beside the user and lands with a flash and a burst of motes.</li>
 *   <li><b>Heartbeat</b> — two pulses at the seat, each with a ring and a bloom
 *       of rising motes.</li>
 *   <li><b>Leave</b> — the shaft lifts back into the sky and the seat fades.</li>
 * </ul>
 */
final class RevivalBlessingFx extends AbstractSelfFx {

    /* ── light & story hinges ─────────────────────────────────────────────── */
    private static final int GOLD         = 0xFFFFD980; // main gold
    private static final int PALE_GOLD    = 0xFFFFEFC0; // pale gold
    private static final int WHITE        = 0xFFFFFFFF; // brightest core
    private static final int WARM         = 0xFFFFC66B; // heartbeat warmth
    private static final int NOMINAL = 56;         // length the beat ticks below are laid out for

    private static final int VOW_END_N      = 14;    // end of The Vow
    private static final int CALL_END_N     = 24;    // end of The Call
    private static final int DESCENT_END_N  = 34;    // The Descent lands
    private static final int[] BEAT_N       = {37, 43};   // the two heartbeats
    private static final int LEAVE_START_N  = 48;    // shaft starts to lift away
    private static final int END_N          = 56;

    private static final int SETTLE_N       = 6;     // fade-out length of the vow ring and the call

    private static final int COLUMN_SIDES = 12;      // descending + ascending shaft
    private static final int COLUMN_HOOPS = 3;       // hoops riding the shaft
    private static final int SEAT_SIDES   = 24;      // seat disc detail
    private static final int RING_SEGMENTS = 28;     // ring detail
    private static final int BEAT_SPARKS   = 14;     // heartbeat bloom at the seat

    /** Sky height as a multiple of the drawn body height. */
    private static final double SKY = 4.0;

    /** Lift of the seat above the ground. */
    private static final double LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Phase boundaries in ticks, scaled to the effect's duration. */
    private final int vowEnd, callEnd, descentEnd;
    private final int[] beatTick;
    private final int leaveStart, endTick, settle;

    /** Cached horizontal direction from the user to the seat. */
    private Vec3 seatDir;
    /** Where the shaft settles, refreshed every tick. */
    private Vec3 seat;

    private boolean calling, descending, landed, leaving;
    private int beatsStruck;
    private float beatPulse;   // pulses with the heartbeat
    private float landFlash;   // one-shot at touchdown
    private float callRing;    // sky-crown ring bloom

    RevivalBlessingFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each boundary is forced at least 4 ticks past the one before, so on a short duration the
        // phases keep their order and never collapse into each other even if they overrun the
        // duration.
        this.vowEnd     = Math.max(4, beat(VOW_END_N));
        this.callEnd    = Math.max(vowEnd + 4, beat(CALL_END_N));
        this.descentEnd = Math.max(callEnd + 4, beat(DESCENT_END_N));
        this.beatTick   = new int[BEAT_N.length];
        int prev = descentEnd;
        for (int i = 0; i < BEAT_N.length; i++) {
            // Heartbeats are kept at least 2 ticks apart and after the landing, so heartbeat() can
            // match each one against an exact age and strike them in order.
            beatTick[i] = Math.max(prev + 2, beat(BEAT_N[i]));
            prev = beatTick[i];
        }
        // The lift starts at least 3 ticks after the last heartbeat, so every beat falls inside
        // the heartbeat phase before leave() takes over.
        this.leaveStart = Math.max(prev + 3, beat(LEAVE_START_N));
        this.endTick    = Math.max(leaveStart + 4, beat(END_N));
        this.settle     = Math.max(2, beat(SETTLE_N));
    }

    /**
     * Scales a beat tick laid out for NOMINAL to the real duration, never below 1; with a duration
     * of 28, beat(14) is 7 and beat(37) rounds 18.5 up to 19.
     */
    private int beat(int n) { return Math.max(1, Math.round(n * this.duration / (float) NOMINAL)); }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** Smoothstep ease, 0..1. */
    private static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3 - 2 * t);
    }

    /** the silhouette light forms at — the posed box when there is one. */
    private AABB drawn() {
        AABB box = posedUserBox();
        return box != null ? box : body();
    }

    /** Horizontal body reach of the drawn silhouette. */
    private double reach() {
        AABB b = drawn();
        return Math.max(b.getXsize(), b.getZsize()) * 0.5;
    }

    /** Stature of the drawn silhouette. */
    private double bodyHeight() {
        return drawn().getYsize();
    }

    /**
     * The user's crown — at the top of the drawn box, over the live head when it
     * is known, else over the box centre.
     */
    private Vec3 crown() {
        AABB b = drawn();
        Vec3 head = liveHead();
        Vec3 h = head != null ? head : b.getCenter();
        return new Vec3(h.x, b.maxY, h.z);
    }

    /**
     * the live rig HEAD world position, or null when there is none or it lies too
     * far from the drawn box.
     */
    private Vec3 liveHead() {
        Entity u = userEntity();
        if (u == null) return null;
        Vec3 h = RigPose.part(u.getId(), PokemonRig.Role.HEAD);
        if (h == null) return null;
        AABB b = drawn();
        double window = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A rig head farther from the box centre than the box's largest side is treated as stale,
        // and the crown falls back to the box centre.
        return h.distanceToSqr(b.getCenter()) < window * window ? h : null;
    }

    /** How far up the sky column climbs, relative to the body height. */
    private double sky() {
        return bodyHeight() * SKY;
    }

    /** Radius of the seat — never smaller than a share of the body height. */
    private float seatRadius() {
        return (float) Math.max(reach(), bodyHeight() * 0.45);
    }

    /** Stand-off distance from the user to the seat. */
    private double seatDistance() {
        return reach() * 1.2 + seatRadius() * 1.5;
    }

    /**
     * Horizontal unit vector from the user to the seat, square to the target's
     * facing. Cached once a target is known; +X until then.
     */
    private Vec3 seatDir() {
        // Once a target has been seen, the direction stays cached even if the target later turns,
        // so the seat keeps to one side.
        if (seatDir != null) return seatDir;
        Entity u = targetEntity();
        // With no target, +X is returned without caching, so a target that appears later still
        // sets the direction.
        if (u == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(u.getYRot());
        Vec3 flow = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // The seat goes square to the target's facing: a facing of (fx, 0, fz) turns to (-fz, 0,
        // fx), so yaw 0 faces +Z and the seat lies toward -X.
        seatDir = flow.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : new Vec3(-flow.z, 0, flow.x).normalize();
        return seatDir;
    }

    /** Where the shaft settles — just above the ground beside the user. */
    private Vec3 seatAt() {
        Vec3 f = feet();
        Vec3 d = seatDir();
        double x = f.x + d.x * seatDistance();
        double z = f.z + d.z * seatDistance();
        return groundAt(x, z).add(0, LIFT, 0);
    }

    /** The seat, computed fresh before the first tick has stored it. */
    private Vec3 seat() {
        // Before onTick has stored the seat, render calls work it out on the spot, so drawing
        // never sees a null seat.
        return seat != null ? seat : seatAt();
    }

    /** Where the shaft stands high above the seat. */
    private Vec3 skyOver(Vec3 seat) {
        return seat.add(0, sky(), 0);
    }

    /** Rise t of the call, eased. */
    private float callK(float t) {
        // callEnd - vowEnd is at least 4 from the constructor; the max(1, ...) guard only keeps
        // the division away from zero.
        return smooth((t - vowEnd) / Math.max(1, callEnd - vowEnd));
    }

    /**
     * The shaft's lower end — held in the sky during the call, falling to the
     * seat, resting there, then lifting back up.
     */
    private Vec3 shaftFoot(float t) {
        Vec3 seat = seat();
        Vec3 top = skyOver(seat);
        // The shaft foot stays at the sky point until the call ends, so the shaft has no length
        // and drawShaft skips it.
        if (t <= callEnd) return top;                       // held high during The Call
        if (t <= descentEnd) {                               // the descent: sky → seat
            return top.lerp(seat, smooth((t - callEnd) / Math.max(1, descentEnd - callEnd)));
        }
        if (t < leaveStart) return seat;                     // settled at the seat
        // The lift uses endTick, which may be later than the duration on short effects, so the
        // shaft may not reach the sky before the effect stops.
        return seat.lerp(top, smooth((t - leaveStart) / Math.max(1, endTick - leaveStart)));
    }

    /** Seat glow — faint while the shaft falls, full while settled, fading as it lifts. */
    private float seatLit(float t) {
        if (t <= callEnd) return 0f;
        if (t <= descentEnd) {
            return 0.25f * smooth((t - callEnd) / Math.max(1, descentEnd - callEnd));
        }
        if (t < leaveStart) return 1f;
        return 1f - smooth((t - leaveStart) / Math.max(1, endTick - leaveStart));
    }

    @Override
    protected void onTick() {
        // These pulses decay every tick no matter the phase; with 0.86 per tick, a pulse of 1
        // drops below the 0.03 draw cutoff after about 23 ticks.
        beatPulse *= 0.86f;
        landFlash *= 0.86f;
        callRing  *= 0.88f;
        // The seat is worked out again each tick so it follows the user's feet and the ground
        // height under the seat.
        seat = seatAt();

        if (age == 1) {
            // Hold the user until the descent lands, and open with a charge-up.
            channelSelf(descentEnd);
            sound(center(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f, 1.15f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.4f);
        }

        // The ranges here must match the render tests in drawCall, drawShaft, shaftFoot and
        // seatLit, which use the same boundaries, so ticks and visuals stay in step.
        if (age <= vowEnd) vow();
        else if (age <= callEnd) call();
        else if (age <= descentEnd) descend();
        else if (age < leaveStart) heartbeat();
        else leave();
    }

    /** The Vow — reverent motes lifting from the user's body. */
    private void vow() {
        for (int i = 0; i < 2; i++) {
            Vec3 at = onBody();
            Vec3 vel = new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0).add(jitter(0.01));
            mote(at, vel, 14 + rnd.nextInt(6), 0.04f * scale, PALE_GOLD, GOLD, -0.001f, 0.97f);
        }
        // A bell every four ticks, rising in pitch.
        if (age % 4 == 0) sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.2f, 1.0f + 0.6f * ((float) age / Math.max(1, vowEnd)));
    }

    /** The Call — motes at the rising tip and a ring blooming when it tops out. */
    private void call() {
        // The flag makes the opening bell sound only on the first call tick.
        if (!calling) {
            calling = true;
            sound(crown(), SoundEvents.BELL_BLOCK, 0.5f, 1.2f);
        }
        float k = callK(age);
        Vec3 skyTip = crown().add(0, sky() * k, 0);
        // A mote at the climbing tip.
        mote(skyTip.add(jitter(0.05 * scale)), new Vec3(0, 0.04, 0).add(jitter(0.02)),
                10 + rnd.nextInt(6), 0.045f * scale, WHITE, PALE_GOLD, -0.001f, 0.95f);
        if (age % 4 == 0) sound(skyTip, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.3f, 1.2f + k * 0.7f);
        // This only fires if a tick has age equal to callEnd exactly; the call covers ages up to
        // and including callEnd, so it always does.
        if (age == callEnd) {
            callRing = 1f; // the response begins
            sound(skyTip, SoundEvents.BELL_RESONATE, 0.45f, 1.3f);
        }
    }

    /**
     * The Descent — motes falling at the shaft's foot, then a burst of light
     * where it lands on the seat.
     */
    private void descend() {
        if (!descending) {
            descending = true;
            sound(skyOver(seat()), SoundEvents.BEACON_ACTIVATE, 0.5f, 1.2f);
        }
        Vec3 foot = shaftFoot(age);
        float r = seatRadius();
        // Light FALLING through the column — fast, with a down-drift the call lacked.
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = foot.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            Vec3 vel = new Vec3(0, -0.06, 0).add(jitter(0.01));
            mote(at, vel, 8 + rnd.nextInt(4), 0.045f * scale, PALE_GOLD, GOLD, 0f, 1.0f);
        }
        // The landed flag guards against a second burst if descend() ran twice at descentEnd.
        if (age == descentEnd && !landed) {
            landed = true;
            landFlash = 1f;
            Vec3 seat = seat();
            // Touchdown: a bright strike and a soft clear — the blessing holds.
            sound(seat, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 1.25f);
            sound(seat, SoundEvents.SCULK_CATALYST_BLOOM, 0.45f, 1.3f);
            traumaNear(0.08f, 18);
            // A bright bloom out from where it touches + motes settling.
            for (int i = 0; i < 16; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(seat.add(out.scale(r * 0.5)), out.scale(0.08 + rnd.nextDouble() * 0.06).add(0, 0.05, 0),
                        16 + rnd.nextInt(8), 0.045f * scale, WHITE, GOLD, 0.008f, 0.95f);
            }
        }
    }

    /** Heartbeat — two pulses at the seat. */
    private void heartbeat() {
        // beatsStruck moves forward only when age matches the next beat tick exactly, so a skipped
        // tick would drop that beat and every later one.
        if (beatsStruck < beatTick.length && age == beatTick[beatsStruck]) {
            beatPulse = 1f;
            // The first beat is pitched lower than the second; the pitch tops out at two beats,
            // matching BEAT_N.
            float pitch = beatsStruck == 0 ? 0.55f : 0.75f;   // two close thumps
            Vec3 seat = seat();
            sound(seat, SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, pitch);
            sound(seat, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, pitch + 0.1f);
            sound(seat, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 1.2f + beatsStruck * 0.4f);
            // A quick bloom of light rising from the seat.
            float r = seatRadius();
            for (int i = 0; i < BEAT_SPARKS; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double d = rnd.nextDouble() * r * 0.7;
                Vec3 at = seat.add(Math.cos(a) * d, 0, Math.sin(a) * d);
                Vec3 vel = new Vec3(0, 0.12 + rnd.nextDouble() * 0.1, 0).add(jitter(0.03));
                mote(at, vel, 22 + rnd.nextInt(10), 0.05f * scale, WARM, GOLD, 0.008f, 0.96f);
            }
            beatsStruck++;
        }
        // A slow tide of light drifting up around the seat.
        if (age % 3 == 0) {
            Vec3 seat = seat();
            double a = rnd.nextDouble() * Math.PI * 2;
            mote(seat.add(Math.cos(a) * seatRadius() * 0.8, 0, Math.sin(a) * seatRadius() * 0.8),
                    new Vec3(0, 0.03, 0).add(jitter(0.01)), 14 + rnd.nextInt(6),
                    0.04f * scale, PALE_GOLD, GOLD, -0.001f, 0.97f);
        }
    }

    /** Leave — the shaft draws off into the sky. */
    private void leave() {
        if (!leaving) {
            leaving = true;
            Vec3 seat = seat();
            sound(seat, SoundEvents.PLAYER_LEVELUP, 0.5f, 1.35f);
            sound(seat, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.35f);
        }
        // Motes drifting off above the seat.
        if (age % 2 == 0) {
            Vec3 seat = seat();
            double a = rnd.nextDouble() * Math.PI * 2;
            mote(seat.add(Math.cos(a) * seatRadius() * 0.6, bodyHeight() * 0.4, Math.sin(a) * seatRadius() * 0.6),
                    jitter(0.02), 16 + rnd.nextInt(8), 0.04f * scale, WHITE, PALE_GOLD, 0.006f, 0.96f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawVow(buffer, cam, t);
        drawCall(buffer, cam, camLeft, camUp, t);
        drawShaft(buffer, cam, t);
        drawSeat(buffer, cam, t);
    }

    /** Low vow ring at the feet. */
    private void drawVow(VertexConsumer buffer, Vec3 cam, float t) {
        float in = smooth(t / Math.max(1, vowEnd));
        // The vow ring fades over `settle` ticks once the call ends; settle is at least 2, so this
        // never divides by zero.
        float out = t <= callEnd ? 1f : 1f - smooth((t - callEnd) / settle);
        float a = 0.30f * in * out * fade;
        if (a <= 0.02f) return;
        Vec3 g = casterGround().add(0, 0.05, 0);
        float r = (float) (reach() * 1.15);
        FxGeometry.ring(buffer, cam, g.x, g.y, g.z, r, r * 0.16f, PALE_GOLD, a, RING_SEGMENTS);
    }

    /** The Call — the rising prayer pillar, tip spark, and sky-crown ring. */
    private void drawCall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= vowEnd) return;
        // The pillar lasts through the descent, then fades over `settle` ticks.
        float gone = t <= descentEnd ? 1f : 1f - smooth((t - descentEnd) / settle);
        if (gone <= 0.02f) return;
        float k = callK(t);
        Vec3 base = crown().add(0, bodyHeight() * 0.08, 0);
        Vec3 tip = crown().add(0, sky() * k, 0);
        // The rising prayer, narrowing toward its tip.
        float w = (float) (reach() * 0.10 + 0.01);
        FxGeometry.cylinder(buffer, cam, base, tip, w, w * 0.5f, 6, PALE_GOLD, WHITE,
                0.45f * gone * fade, 0.85f * gone * fade);
        // Spark at the reaching tip.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                w * 4f * (0.6f + 0.4f * k), w * 1.2f, 4, WHITE, PALE_GOLD,
                0.6f * gone * fade, t * 0.25f);
        // Ring blooming out from the tip once the call tops out.
        if (callRing > 0.03f) {
            // The ring grows from 1 to 5 times the reach as callRing decays from 1 to 0, so it
            // spreads out while it fades.
            float r = (float) (reach() * (1.0 + (1f - callRing) * 4.0));
            FxGeometry.ring(buffer, cam, tip.x, tip.y, tip.z, r, r * 0.12f, GOLD,
                    0.5f * callRing * fade, RING_SEGMENTS);
        }
    }

    /**
     * The shaft from the sky down to its foot — breathing, swelling at its foot
     * with the heartbeat, with hoops travelling down it.
     */
    private void drawShaft(VertexConsumer buffer, Vec3 cam, float t) {
        if (t <= callEnd) return;   // no shaft before the descent starts

        Vec3 seat = seat();
        Vec3 high = skyOver(seat);
        Vec3 low  = shaftFoot(t);
        // Skips the shaft once it has almost no length, which happens when the foot has gone back
        // up to the sky.
        if (high.y - low.y <= 0.05) return;

        float r = seatRadius();
        float breathe = 0.9f + 0.1f * (float) Math.sin(t * 0.3);
        float pulse = 1.0f + 0.35f * beatPulse;

        // Outer column, wide at the sky and swelling at its foot on each heartbeat.
        FxGeometry.cylinder(buffer, cam, high, low, r * 1.5f, r * pulse, COLUMN_SIDES,
                PALE_GOLD, WHITE, 0.06f * breathe * fade, 0.32f * breathe * fade);

        // Inner shaft — the bright heart of the column, coaxial and small.
        FxGeometry.cylinder(buffer, cam, high, low, r * 0.45f, r * 0.35f * pulse, 6, GOLD, WHITE,
                0.10f * breathe * fade, 0.55f * breathe * fade);

        // Hoops travelling down the column, drawn only above its foot.
        double full = high.y - seat.y;
        for (int i = 0; i < COLUMN_HOOPS; i++) {
            // Each hoop runs from the sky down to the seat with a period of about 22 ticks (1 /
            // 0.045); the i / COLUMN_HOOPS offset spaces the three hoops a third of a run apart.
            double run = ((t * 0.045) + i / (double) COLUMN_HOOPS) % 1.0;
            double y = high.y - run * full;
            // Hoops below the falling or rising foot are left out, so they never show under the
            // shaft.
            if (y < low.y) continue;
            float hr = (float) (r * (1.5 - 0.5 * run) * 1.15);
            FxGeometry.ring(buffer, cam, seat.x, y, seat.z, hr, r * 0.16f,
                    GOLD, 0.35f * (float) Math.sin(run * Math.PI) * fade, RING_SEGMENTS);
        }
    }

    /** The glowing seat disc and rim, plus the heartbeat and landing rings. */
    private void drawSeat(VertexConsumer buffer, Vec3 cam, float t) {
        float lit = seatLit(t);
        Vec3 seat = seat();
        float r = seatRadius();
        if (lit > 0.02f) {
            float breathe = 0.85f + 0.15f * (float) Math.sin(t * 0.25);
            float swell = 1.0f + 0.5f * beatPulse;
            float domeR = r * swell;
            FxGeometry.disc(buffer, cam, seat, UP, domeR, SEAT_SIDES, WHITE, GOLD,
                    (0.22f + 0.30f * beatPulse) * lit * breathe * fade, 0.04f * lit * fade);
            FxGeometry.ring(buffer, cam, seat.x, seat.y + 0.01, seat.z, r * 1.05f * swell,
                    r * 0.14f, GOLD, 0.4f * lit * breathe * fade, RING_SEGMENTS);
        }
        // Heartbeat bloom on each thump.
        if (beatPulse > 0.03f) {
            FxGeometry.ring(buffer, cam, seat.x, seat.y + 0.02, seat.z,
                    r * (1.1f + (1f - beatPulse) * 2f), r * 0.18f, WARM,
                    0.5f * beatPulse * fade, RING_SEGMENTS);
        }
        // Landing flash at touchdown.
        if (landFlash > 0.03f) {
            FxGeometry.ring(buffer, cam, seat.x, seat.y + 0.02, seat.z,
                    r * (1.0f + (1f - landFlash) * 3f), r * 0.25f, WHITE,
                    0.6f * landFlash * fade, RING_SEGMENTS);
        }
    }
}
