package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draining Kiss: a contact move that builds a bloom at the caster's mouth, then headbutts the
 * target and drains it.
 *
 * <ol>
 *   <li><b>GATHER (0 → kiss)</b>: motes drift from her body into a growing bloom at her mouth,
 *       while her headbutt is scheduled to land on the kiss tick.</li>
 *   <li><b>KISS (kiss tick)</b>: the target is struck and left woozy, a clasp of rings opens at its
 *       front face, and energy strands start flowing from its body into her mouth.</li>
 *   <li><b>SIPHON</b>: strands keep streaming in and are reseeded when swallowed, ash falls off the
 *       target, and a ring and column rise at her feet.</li>
 *   <li><b>EMPTY (missed)</b>: the strands are dropped and a soft puff fades out at the target.</li>
 * </ol>
 */
final class DrainingKissFx extends AbstractMoveFx {

    private static final int PINK = 0xFFFF9AD5;       // kiss / bloom
    private static final int HOT = 0xFFFF4FB0;        // siphon strand / return
    private static final int WHITE = 0xFFFFF4FA;      // kiss-flash sparkle
    private static final int CLOUD = 0xFFF2D0E6;      // bloom and empty puff
    private static final int ASH = 0xFF5B5158;        // ash falling off the victim
    private static final int ASH_DARK = 0xFF29242A;   // that ash, in shadow

    private static final int NOMINAL = 50;

    /** Tick (at the NOMINAL duration) by which the bloom is fully gathered. */
    private static final int GATHER_END = 18;

    /** The kiss lands at KISS_F of the duration, and always before HOLD_END_F of it. */
    private static final float KISS_F = 0.50f, HOLD_END_F = 0.62f;

    /** The headbutt's motion lags behind its start: it is started this many ticks before the kiss
     *  so the two land on the same impact frame. */
    private static final int HEADBUTT_LAG = 5;

    // ---- BLOOM: the gathering mouth ---------------------------------------------------------
    private static final double BLOOM_OF_BODY = 0.130;
    private static final int BLOOM_RINGS = 3, BLOOM_SIDES = 12;

    // ---- KISS: the clasp at the victim's front face ----------------------------------------
    private static final int CLASP_RINGS = 3, CLASP_SIDES = 18;
    private static final double CLASP_CLEAR = 0.06;
    private static final float CLASP_SPAN = 0.85f;
    private static final float CLASP_FADE = 18f;

    // ---- SIPHON: energy-strands streaming into the kiss -------------------------------------
    private static final int STRANDS = 10, STRAND_HISTORY = 8;
    private static final double STRAND_SPEED = 0.34, SWALLOW = 0.30;
    private static final int GATHER_EVERY = 8, SIP_EVERY = 10, ASH_EVERY = 2;

    // ---- timings ------------------------------------------------------------------------------
    private static final float RETURN_TICKS = 12f;
    private static final float ASH_HOLD = 14f;
    private static final float CLASP_OPEN = 4f;
    private static final float BLOOM_OUT = 5f;
    private static final float EMPTY_TICKS = 8f;
    private static final double FLOOR_LIFT = 0.05;
    private static final float ASH_FALL = 0.0022f;
    private static final float ASH_DRAG = 0.94f;

    private final Entity user;
    private final int gatherEnd, kissTick;

    private static final class Strand {
        Vec3 head; final Deque<Vec3> path = new ArrayDeque<>();
    }

    private final List<Strand> strands = new ArrayList<>();

    private boolean kissed; private int kissedAt = -100;
    private double seatLift = 0.72;
    private float bloom;
    private boolean empty; private int emptyAt = -100;
    private AABB victimNow;
    private Vec3 returnFloor;

    DrainingKissFx(Vec3 startFeet, Entity user, Entity target, Vec3 fallbackAim, float scale, int durationTicks) {
        super(startFeet, target, fallbackAim, scale, durationTicks);
        this.user = user;
        contactMove();
        // hold is the last tick before HOLD_END_F of the duration; at 50 ticks it is floor(31.0) =
        // 31, so the kiss can land no later than tick 30.
        int hold = (int) Math.floor(duration * HOLD_END_F);
        // The kiss: headbutt impact and drain start on this same frame, never earlier than tick 3
        // and always before the hold ends; the headbutt motion is started HEADBUTT_LAG ticks early.
        kissTick = Math.max(3, Math.min(hold - 1, Math.round(duration * KISS_F)));
        // gatherEnd scales GATHER_END to this duration but stays at least one tick before the
        // kiss; at 50 ticks kissTick is 25 and gatherEnd is 18, at 10 ticks kissTick is 5 and
        // gatherEnd is 4.
        gatherEnd = Math.max(1, Math.min(kissTick - 1, beat(GATHER_END)));
    }

    /**
     * Rescales a tick count written for NOMINAL to the real duration, never below 1; 18 at a
     * 100-tick duration gives 36.
     */
    private int beat(int nominalTicks) { return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL)); }

    private static float clamp01(float t) { return t < 0f ? 0f : t > 1f ? 1f : t; }

    /**
     * Smoothstep: 0 and 1 stay fixed, 0.5 stays 0.5, and the slope is zero at both ends.
     */
    private static float ease(float t) { return t * t * (3f - 2f * t); }

    // ------------------------------------------------------------- geometry

    private AABB casterBox() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        // Without a posed box or a live caster, a fixed box around source stands in for the body
        // so every size derived from it stays finite.
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    private double reach() {
        AABB box = casterBox();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate caster box falls back to a reach of 1 so bloom and return sizes never
        // collapse to zero.
        return longest > 1.0e-3 ? longest : 1.0;
    }

    private float bloomRadius() { return (float) (reach() * BLOOM_OF_BODY); }

    private AABB measureVictim() {
        // After a miss the posed target box is ignored and the stored targetBox is used.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    /** Outward horizontal normal at the contact face, from the shared stand-off axis. */
    private Vec3 outward() {
        Vec3 o = new Vec3(-dir.x, 0, -dir.z);
        // When dir has no horizontal part the outward normal falls back to +X, so normalize never
        // divides by zero.
        return o.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : o.normalize();
    }

    private float headRadius() {
        AABB v = victim();
        // Never below 0.10, so clasp, strand and puff sizes stay visible on very thin victims.
        return (float) Math.max(0.10, Math.max(v.getXsize(), v.getZsize()) * 0.5);
    }

    /** Stand-off from the victim centre to the contact face, along the outward normal. */
    private Vec3 headCenter() {
        AABB v = victim();
        Vec3 c = v.getCenter();
        return new Vec3(c.x, v.minY + v.getYsize() * seatLift, c.z);
    }

    /** Stand-off from the victim centre to the contact face, along the outward normal. */
    private double standoff() {
        AABB v = victim();
        Vec3 out = outward();
        // Half the box extent projected on the outward normal; facing along X on a 0.6-wide box
        // gives 0.3, and diagonals add both half-extents.
        return Math.abs(out.x) * v.getXsize() * 0.5 + Math.abs(out.z) * v.getZsize() * 0.5;
    }

    /** The nose-to-nose seat: just out from the victim's front face, at the seat height. */
    private Vec3 claspSeat() {
        return headCenter().add(outward().scale(standoff() + CLASP_CLEAR));
    }

    /** Bloom size: grows 0 → 1 while gathering, then falls back to 0 after the kiss or a miss. */
    private float gathered(float t) {
        // After the kiss the bloom shrinks to nothing over BLOOM_OUT ticks; after a miss it
        // shrinks over EMPTY_TICKS; neither branch returns below 0.
        if (kissed) return Math.max(0f, 1f - clamp01((t - kissedAt) / BLOOM_OUT));
        if (empty) return Math.max(0f, 1f - clamp01((t - emptyAt) / EMPTY_TICKS));
        return ease(clamp01(t / (float) gatherEnd));
    }

    // ------------------------------------------------------------- simulation

    @Override
    protected void onTick() {
        // The victim box is re-measured every tick so the seat, strands and ash follow the target
        // while it is posed or knocked back.
        victimNow = measureVictim();
        if (age == 1) leanAct();
        if (!kissed) {
            // A miss before kissTick keeps the kiss from ever firing, and once empty no more motes
            // gather, so a missed move only fades out.
            if (!missed && age >= kissTick) kissAct();
            else if (!empty) gatherAct();
            return;
        }
        siphonAct();
    }

    // ---------------------------------------------------------------- acts

    private void leanAct() {
        sound(casterBox().getCenter(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.42f, 1.55f);
        sound(casterBox().getCenter(), SoundEvents.BEE_POLLINATE, 0.35f, 1.30f);
        // The ram is started HEADBUTT_LAG ticks ahead so its impact frame meets kissTick; at
        // kissTick 25 it starts at tick 19, and short moves clamp the start to 0 rather than a
        // negative tick.
        headbuttSelf(Math.max(0f, kissTick - 1 - HEADBUTT_LAG));   // her real ram, in sync with the kiss
    }

    /** Before the kiss: motes drift from her body into the mouth. */
    private void gatherAct() {
        Vec3 mouth = mouth();
        for (int i = 0; i < 2; i++) {
            Vec3 from = onCasterBody();
            Vec3 pull = mouth.subtract(from);
            if (pull.lengthSqr() < 1.0e-6) continue;
            mote(from, pull.normalize().scale(0.05 + rnd.nextDouble() * 0.045), 12 + rnd.nextInt(6),
                    bloomRadius() * 0.30f, PINK, WHITE, 0.0f, 0.95f);
        }
        if (age % GATHER_EVERY == 0) sound(mouth, SoundEvents.AMETHYST_BLOCK_CHIME, 0.26f, 1.20f + age * 0.02f);
    }

    /** The lips meet: on this very frame the target is struck and the drain starts. A burst of motes
     *  flies out around the seat. */
    private void kissAct() {
        kissed = true; kissedAt = age;
        AABB v = victim();
        // The seat height is read off the victim's height once, on the kiss tick; a 1.8-tall
        // victim gives 0.58 + 0.09 = 0.67, and it is capped at 0.86 for very tall victims.
        seatLift = Math.min(0.86, 0.58 + v.getYsize() * 0.05);   // the face-to-face height, read off his size
        Vec3 seat = claspSeat();

        strikeTarget(0.7f, React.WOOZY);
        traumaNear(0.18f, 16.0);
        sound(seat, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.85f);
        sound(seat, SoundEvents.AMETHYST_BLOCK_CHIME, 0.60f, 1.55f);
        sound(seat, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.50f, 1.40f);
        sound(seat, SoundEvents.ALLAY_ITEM_GIVEN, 0.45f, 0.95f);   // the energy leaving him

        float r = headRadius();
        for (int i = 0; i < 20; i++) {
            Vec3 dir = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).normalize();
            mote(seat, dir.scale(0.05 + rnd.nextDouble() * 0.08), 14 + rnd.nextInt(8),
                    r * 0.16f, PINK, WHITE, 0.0f, 0.94f);
        }

        for (int i = 0; i < STRANDS; i++) spawnStrand();
    }

    /** Kiss held: the strands travel from his body into her mouth and are reseeded once swallowed,
     *  while ash motes fall off him. */
    private void siphonAct() {
        // Ramps 0 to 1 over twelve siphon ticks and drives the ring and column alpha at her feet.
        bloom = Math.min(1.0f, bloom + 1.0f / 12.0f);
        returnFloor = casterGround().add(0, FLOOR_LIFT, 0);
        Vec3 mouth = mouth();

        for (Strand s : strands) {
            Vec3 pull = mouth.subtract(s.head);
            // A strand within SWALLOW of the mouth is swallowed and restarted on the target body
            // instead of moved, so it never overshoots or oscillates around the mouth.
            if (pull.lengthSqr() < SWALLOW * SWALLOW) { swallow(mouth); reseed(s); continue; }
            s.head = s.head.add(pull.normalize().scale(STRAND_SPEED)).add(jitter(0.03));
            s.path.addFirst(s.head);
            while (s.path.size() > STRAND_HISTORY) s.path.removeLast();
            mote(s.head, Vec3.ZERO, 4, headRadius() * 0.13f, HOT, WHITE, 0.0f, 0.90f);
        }

        // Ash drifting down off him.
        if (age % ASH_EVERY == 0) {
            puff(onTargetBody(), new Vec3(0, -0.020, 0).add(jitter(0.014)), 26 + rnd.nextInt(12),
                    headRadius() * 0.22f, 0.014f, ASH, 0.30f, ASH_FALL, ASH_DRAG);
        }

        // Motes rising along her body.
        if (age % ASH_EVERY == 0)
            mote(onCasterBody(), new Vec3(0, 0.035, 0).add(jitter(0.012)),
                    16 + rnd.nextInt(8), bloomRadius() * 0.26f, PINK, WHITE, 0.0f, 0.96f);

        int since = age - kissedAt;
        // Chimes every SIP_EVERY ticks after the kiss with pitch rising by 0.1 per chime, from 1.4
        // at tick 10 up to a cap of 1.9 at tick 60.
        if (since > 0 && since % SIP_EVERY == 0) sound(mouth, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.34f, Math.min(1.9f, 1.3f + 0.1f * (since / SIP_EVERY)));
    }

    /** One strand reaches the mouth: a small sparkle bursts there. */
    private void swallow(Vec3 mouth) {
        for (int i = 0; i < 3; i++)
            mote(mouth.add(jitter(bloomRadius() * 0.5)), jitter(0.02).add(0, 0.02, 0), 10 + rnd.nextInt(5),
                    bloomRadius() * 0.22f, WHITE, HOT, 0.0f, 0.93f);
    }

    private void spawnStrand() { Strand s = new Strand(); s.head = onTargetBody(); s.path.addFirst(s.head); strands.add(s); }

    private void reseed(Strand s) { s.path.clear(); s.head = onTargetBody(); s.path.addFirst(s.head); }

    /** Missed: the strands are dropped and a parting breath plays at the target. */
    @Override protected void onMissed() {
        // Guards against a second miss call restarting the fade or replaying the sounds.
        if (empty) return;
        empty = true; emptyAt = age;
        // Clearing the strands makes drawStrands draw nothing from here on.
        strands.clear();
        sound(targetCenter, SoundEvents.PLAYER_BREATH, 0.45f, 1.30f);
        sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.30f, 0.90f);
    }

    // -------------------------------------------------------------- render

    @Override protected void renderCore(VertexConsumer buf, Vec3 eye, Vector3f left, Vector3f up, float time) {
        // Below this fade nothing is drawn, so a faded-out move skips all geometry.
        if (fade <= 0.03f) return;
        drawBloom(buf, eye, left, up, time);
        // After a miss only the bloom and the puff are drawn; clasp, strands and the return ring
        // are skipped even if bloom is above zero.
        if (empty) { drawEmpty(buf, eye, left, up, time); return; }
        drawClasp(buf, eye, time);
        drawStrands(buf, eye, left, up);
        drawReturn(buf, eye, time);
    }

    private void drawBloom(VertexConsumer buf, Vec3 eye, Vector3f left, Vector3f up, float time) {
        float g = gathered(time);
        if (g <= 0.03f) return;
        Vec3 mouth = mouth();
        float r = bloomRadius() * g;

        FxGeometry.sphereBand(buf, eye, mouth, dir, r, -1.5708f, 1.5708f,
                BLOOM_RINGS, BLOOM_SIDES, HOT, PINK, 0.30f * g * fade, 0.55f * g * fade);

        FxGeometry.puff(buf, eye, left, up, mouth.x, mouth.y, mouth.z, r * 1.5f, PINK, CLOUD, 0.40f * g * fade, 12);
        FxGeometry.starBurst(buf, eye, left, up, mouth.x, mouth.y, mouth.z, r * 1.8f, r * 0.35f, 4,
                WHITE, PINK, 0.28f * g * fade, time * 0.30f);
    }

    private void drawClasp(VertexConsumer buf, Vec3 eye, float time) {
        if (!kissed) return;
        // The clasp is fully visible on the kiss tick and gone CLASP_FADE ticks later.
        float k = 1f - clamp01((time - kissedAt) / CLASP_FADE);
        if (k <= 0.02f) return;

        Vec3 axis = outward();
        Vec3 center = claspSeat();
        float r = headRadius() * CLASP_SPAN;

        // Expanding lips: the rings open out right after the kiss and fade over CLASP_FADE.
        float open = ease(clamp01((time - kissedAt) / CLASP_OPEN));
        for (int i = 0; i < CLASP_RINGS; i++) {
            // Ring radii step 0.34, 0.64, 0.94 of the span and open from 40% to full size over
            // CLASP_OPEN ticks.
            float rr = r * (0.34f + 0.30f * i) * (0.4f + 0.6f * open);
            FxGeometry.ringDir(buf, eye, center.x, center.y, center.z, axis, rr, r * 0.08f,
                    i == 0 ? WHITE : HOT, (0.60f - 0.14f * i) * k * fade, CLASP_SIDES);
        }
        FxGeometry.disc(buf, eye, center, axis, r * 0.30f * (0.4f + 0.6f * open), CLASP_SIDES, WHITE, PINK, 0.40f * k * fade, 0f);
    }

    private void drawStrands(VertexConsumer buf, Vec3 eye, Vector3f left, Vector3f up) {
        if (strands.isEmpty()) return;
        float w = headRadius() * 0.16f;
        for (Strand s : strands) {
            // A single-point path cannot form a ribbon, so freshly seeded strands are skipped for
            // one frame.
            if (s.path.size() < 2) continue;
            FxGeometry.ribbon(buf, eye, left, up, s.path.toArray(new Vec3[0]),
                    w, w * 0.15f, HOT, PINK, 0.55f * fade, 0f);
        }
    }

    private void drawReturn(VertexConsumer buf, Vec3 eye, float time) {
        // returnFloor is only set by the siphon, so nothing is drawn before the first siphon tick.
        if (bloom <= 0.03f || returnFloor == null) return;
        Vec3 ground = returnFloor;
        float span = (float) (reach() * 0.75);
        float a = bloom * fade;

        float open = ease(clamp01((time - kissedAt) / RETURN_TICKS));
        FxGeometry.ring(buf, eye, ground.x, ground.y, ground.z, span * (0.35f + 0.65f * open), span * 0.18f,
                PINK, 0.42f * a, 26);
        FxGeometry.cylinder(buf, eye, ground, ground.add(0, span * 0.55 * open, 0),
                span * (0.30f + 0.55f * open), span * (0.36f + 0.62f * open), 22, HOT, PINK, 0.22f * a, 0f);
    }

    private void drawEmpty(VertexConsumer buf, Vec3 eye, Vector3f left, Vector3f up, float time) {
        float k = clamp01((time - emptyAt) / EMPTY_TICKS);
        if (k >= 1f) return;
        float a = (1f - k) * fade;

        // The parting breath: one soft puff at the target that widens as it fades.
        Vec3 feet = targetCenter;
        FxGeometry.puff(buf, eye, left, up, feet.x, feet.y, feet.z, headRadius() * (0.5f + 1.1f * k),
                CLOUD, PINK, 0.28f * a, 12);
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 eye, Vector3f left, Vector3f up, float time) {
        if (!kissed || empty || fade <= 0.03f) return;
        // The ash weeping off him while the siphon drains.
        float k = clamp01((time - kissedAt) / 12f) * (1f - clamp01((time - kissedAt - 12f) / ASH_HOLD));
        if (k <= 0.02f) return;
        AABB v = victim();
        Vec3 c = v.getCenter();
        float r = (float) (Math.max(v.getXsize(), v.getZsize()) * 0.52);
        FxGeometry.sphereBand(fog, eye, new Vec3(c.x, v.minY + v.getYsize() * 0.45, c.z), new Vec3(0, 1, 0),
                r, -0.6f, 0.6f, 3, 14, ASH_DARK, ASH, 0.34f * k * fade, 0.10f * k * fade);
    }
}
