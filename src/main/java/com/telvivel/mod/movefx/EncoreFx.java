/*
 * Plays a timed stage act around a target. On each of three clap ticks, onTick spawns a hoop at
 * the caster's hands, and each hoop glides onto the target's floor over hoopFlight ticks, raising
 * ringSet when it lands. The constructor rescales every beat from a 46-tick script to the real
 * duration, then pushes later beats back so the applause, lamps and ghost never start before what
 * they follow. onTick makes every state change: the flashes, the hoop list, the landing count and
 * the single cower. renderCore and renderDark only read that state at a partial-tick time t, with
 * ringSet gating the ring and curtains and lampsTick driving each lamp.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Encore — a clap-and-hoop stage act.  Each of three claps throws a hoop out
 * of the caster's hands; the hoops sink over the target, growing as they go,
 * and settle into a ring on the stage floor.  Lamps come up above the stage
 * one after another, curtains rise at its sides, and over steady applause a
 * ghost of light steps out beside the target and bows while the target cowers.
 */
final class EncoreFx extends AbstractMoveFx {
    private static final int GOLD = 0xFFFFC24D;
    private static final int WARM = 0xFFFFE3A8;
    private static final int STAGE_WHITE = 0xFFFFF7E4;
    private static final int CURTAIN = 0xFFC03246;
    private static final int CURTAIN_DEEP = 0xFF4A0E18;
    private static final int LAMP_DARK = 0xFF1E1812;
    private static final int GHOST = 0xFFE8F0FF;

    /**
     * Length of the script, in ticks, that the beat constants below are written against; beat()
     * scales them to the real duration.
     */
    private static final int NOMINAL = 46;
    private static final int[] CLAP_N = {2, 7, 12};   // each clap throws a hoop
    private static final int ARRIVE_N = 14;              // ...the applause arrives
    private static final int LAMPS_N = 18;               // the lamps ignite above the stage
    private static final int GHOST_N = 28;               // the ghost takes the floor
    private static final int GHOST_END_N = 38;           // ...and takes its bow

    private static final int LAMPS = 4;
    private static final int LAMP_GAP = 2;
    private static final int HOOP_SIDES = 16;
    private static final int HOOP_TUBE_SIDES = 4;
    private static final int CURTAIN_FOLDS = 6;
    private static final int RING_SEGS = 28;
    private static final int CURB_POSTS = 20;

    /** nominal flight time of a hoop, ticks */
    private static final float HOOP_FLIGHT = 12f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * One thrown hoop: where the clap released it, the tick it was thrown, and a random starting
     * angle for its spin.
     */
    private static final class Hoop {
        Vec3 from;
        int born;
        float spin;
    }

    /**
     * Filled by onTick at each clap and pruned two ticks after each hoop lands, so renderCore only
     * walks hoops that are still flying or fading out.
     */
    private final List<Hoop> hoops = new ArrayList<>();
    private final int[] clapTick = new int[CLAP_N.length];
    private final Vec3 aim;            // horizontal, toward the target
    private final float hoopFlight;    // ticks for a hoop to sink over the target
    private final int arriveTick;      // the applause begins
    private final int lampsTick;       // the lamps come up
    private final int ghostStart;      // the ghost takes the floor
    private final int ghostEnd;        // ...and takes its bow

    /**
     * Each landing adds 0.40, capped at 1, so three landings give 0.4, 0.8 and then 1.0.
     */
    private float ringSet;   // 0..1 — how far the stage ring has built up
    /**
     * These three flashes are set to 1 on an event and decay every tick; the renderer skips them
     * once they fall below 0.04.
     */
    private float clapFlash;
    private float pattFlash;
    private float seatFlash; // footstamp when a hoop lands
    /**
     * Counts landings, only ever increases, and picks the first-landing sound and the later
     * pitches.
     */
    private int seated;
    /**
     * Ensures the cower reaction fires at most once per act.
     */
    private boolean cowed;

    EncoreFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        Vec3 d = targetCenter.subtract(source);
        // When the target is straight above or below, the horizontal part is near zero, so aim
        // falls back to +x rather than normalising a zero vector.
        this.aim = d.x * d.x + d.z * d.z > 1.0e-6
                ? new Vec3(d.x, 0, d.z).normalize() : new Vec3(1, 0, 0);
        for (int i = 0; i < CLAP_N.length; i++) clapTick[i] = beat(CLAP_N[i]);
        // For example, duration 23 gives 12*23/46 = 6 ticks of flight; the floor of 4 keeps very
        // short acts from making hoops snap into place.
        this.hoopFlight = Math.max(4f, HOOP_FLIGHT * duration / (float) NOMINAL);
        // Worked with duration 46: claps at 2, 7 and 12, flight 12, applause at max(8, 14) = 14,
        // lamps at max(12+12+1, 18) = 25, ghost at max(33, 28) = 33, bow ending at max(39, 38) =
        // 39.
        this.arriveTick = Math.max(clapTick[0] + 6, beat(ARRIVE_N));
        // lamps wait until the whole hoop act has landed
        this.lampsTick = Math.max(clapTick[CLAP_N.length - 1] + Math.round(hoopFlight) + 1, beat(LAMPS_N));
        // The +8 and +6 floors keep the ghost clear of the lamp ramps and give it at least six
        // ticks, even when scaled beats would overlap.
        this.ghostStart = Math.max(lampsTick + 8, beat(GHOST_N));
        this.ghostEnd = Math.max(ghostStart + 6, beat(GHOST_END_N));
    }

    private int beat(int nominal) {
        // Rounds the proportional tick and clamps it to at least 1. With duration 5, clap beats 2,
        // 7 and 12 all map to tick 1, so three hoops are thrown in the same tick.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double bodyW() {
        // Floors the body width at 0.9 so small targets still get a stage of usable size.
        return Math.max(0.9, targetBox.getSize());
    }

    private double stageR() {
        // The stage radius is also the final size of every landed hoop (see hoopRadius).
        return bodyW() * 0.95;
    }

    private Vec3 stageFloor() {
        return new Vec3(targetCenter.x, targetBox.minY + 0.05, targetCenter.z);
    }

    /** between the caster's hands */
    private Vec3 hands() {
        // The point 0.35 along dir from the source is passed through the base class's orbAnchor
        // before use.
        return orbAnchor(source.add(dir.scale(0.35)));
    }

    private Vec3 lateral() {
        // aim is horizontal, so crossing it with UP gives the horizontal sideways direction; the
        // fallback only matters if aim were vertical.
        Vec3 side = aim.cross(UP);
        return side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
    }

    private Vec3 hoopAt(Hoop h, float t) {
        // k is the flight fraction, held at 1 once the hoop has landed.
        float k = Math.min(1f, (t - h.born) / hoopFlight);
        Vec3 to = stageFloor();
        // Smoothstep easing: k = 0.25 moves 15.6% of the way, k = 0.5 moves half. The destination
        // is re-read each call, so in-flight hoops follow a target that moves.
        return h.from.lerp(to, k * k * (3f - 2f * k));
    }

    /** a hoop sinks over the stage, growing as it goes */
    private float hoopRadius(Hoop h, float t) {
        float k = Math.min(1f, (t - h.born) / hoopFlight);
        // Grows linearly from a quarter of the body width to stageR; with bodyW 0.9 that is 0.225
        // at release and 0.855 on landing.
        return (float)(bodyW() * 0.25 + (stageR() - bodyW() * 0.25) * k);
    }

    @Override
    protected void onTick() {
        // Decay runs before this tick's events, so a flash set to 1 below is still at full
        // strength when rendered. A clap flash falls below the 0.04 draw threshold after about 17
        // ticks (0.82^16 ≈ 0.042).
        clapFlash *= 0.82f;
        pattFlash *= 0.80f;
        seatFlash *= 0.86f;

        // ---------- the clapping beats ----------
        for (int i = 0; i < clapTick.length; i++) {
            // Equality test: a clap fires only on its exact tick, and the loop index i raises each
            // clap's sound pitch.
            if (age == clapTick[i]) {
                clapFlash = 1f;
                thrustSelf(0f);
                Hoop h = new Hoop();
                h.from = hands();
                h.born = age;
                h.spin = rnd.nextFloat() * 6.28f;
                hoops.add(h);
                Vec3 at = hands();
                sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.1f + i * 0.12f);
                sound(at, SoundEvents.WOOL_HIT, 0.9f, 0.9f + i * 0.15f);
                sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 1.2f + i * 0.2f);
                for (int k = 0; k < 12; k++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                    // Sparks leave in a ring around the aim axis with a small push along dir.
                    mote(at.add(out.scale(0.15)), out.scale(0.10 + rnd.nextDouble() * 0.10).add(dir.scale(0.06)),
                            10 + rnd.nextInt(6), 0.05f * scale, WARM, GOLD, 0.004f, 0.94f);
                }
            }
        }

        // cupped hands before the first clap, braced until the applause
        if (age < clapTick[0]) cupSelf(0.6f);
        // Runs from the tick after the first clap up to and including arriveTick.
        if (age > clapTick[0] && age <= arriveTick) braceSelf(0.35f);

        // a hoop sinks over the stage — a footstamp
        for (Hoop h : hoops) {
            // Landing uses the rounded flight time, so a fractional hoopFlight lands on a whole
            // tick; more than one hoop landing in the same tick each counts separately.
            if (age == h.born + Math.round(hoopFlight)) {
                seated++;
                seatFlash = 1f;
                ringSet = Math.min(1f, ringSet + 0.40f);
                Vec3 at = stageFloor();
                // Only the first landing gets the resonate sound; later ones rise in pitch with
                // the landing count.
                if (seated == 1) sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 1.1f);
                else sound(at, SoundEvents.GLASS_PLACE, 0.3f, 1.0f + seated * 0.15f);
                sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.0f + seated * 0.2f);
                for (int k = 0; k < 10; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    // Motes start on the rim of the stage ring and drift slightly outward and
                    // upward.
                    mote(at.add(out.scale(stageR())), out.scale(0.04).add(0, 0.09 + rnd.nextDouble() * 0.06, 0),
                            13 + rnd.nextInt(7), 0.05f * scale, GOLD, WARM, 0.003f, 0.95f);
                }
            }
        }

        // ---------- the lamps come up, one after another ----------
        if (age == lampsTick) sound(stageFloor(), SoundEvents.BEACON_ACTIVATE, 0.7f, 1.3f);
        for (int i = 0; i < LAMPS; i++) {
            // Lamps light LAMP_GAP ticks apart; with lampsTick 25 they fire at 25, 27, 29 and 31.
            if (age == lampsTick + i * LAMP_GAP) {
                Vec3 at = lampAt(i);
                sound(at, SoundEvents.COPPER_BULB_TURN_ON, 0.7f, 0.85f + i * 0.12f);
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.5f + i * 0.15f);
                for (int k = 0; k < 4; k++) {
                    mote(at.add(jitter(0.12)), new Vec3(0, -0.03, 0).add(jitter(0.02)),
                            12, 0.045f * scale, STAGE_WHITE, WARM, 0.002f, 0.95f);
                }
            }
        }

        // ---------- the applause ----------
        if (age > arriveTick && age % 3 == 0) {
            // Applause sounds come from about body height above the stage floor; the wool hit
            // plays every third tick and the note every ninth.
            Vec3 at = stageFloor().add(0, bodyW() * 0.8, 0);
            sound(at, SoundEvents.WOOL_HIT, 0.22f, 1.3f + rnd.nextFloat() * 0.6f);
            if (age % 9 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.7f + rnd.nextFloat() * 0.3f);
        }
        if (age > arriveTick && age % 6 == 0) {
            // Every sixth tick after arrival the caster pats and the smaller applause pulse is
            // drawn at the hands.
            thrustSelf(0f);
            pattFlash = 1f;
        }

        // ---------- the ghost takes the floor ----------
        if (age == ghostStart) {
            sound(targetCenter, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.55f, 1.25f);
            sound(targetCenter, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.4f, 0.8f);
        }
        if (age > ghostStart && age < ghostEnd) {
            if (age % 2 == 0) {
                // a pale shimmer rising off the target
                mote(onTargetBody(), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        12, 0.045f * scale, GHOST, STAGE_WHITE, -0.002f, 0.96f);
            }
            // Integer midpoint of the ghost window: with 33 and 39 the cower fires at tick 36.
            if (!cowed && age >= (ghostStart + ghostEnd) / 2) {
                cowed = true;
                strikeTarget(0.4f, React.COWER);
                traumaNear(0.12f, 18);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 0.6f);
                sound(targetCenter, SoundEvents.WOOL_BREAK, 0.45f, 0.7f);
                sound(targetCenter, SoundEvents.VILLAGER_NO, 0.4f, 1.3f);
            }
        }
        if (age == ghostEnd) {
            sound(stageFloor(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.4f);
        }
        // After the bow, a gold mote rises every sixth tick from a random point on the stage ring.
        if (age > ghostEnd && age % 6 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(stageFloor().add(out.scale(stageR())), new Vec3(0, 0.05, 0).add(jitter(0.015)),
                    16, 0.04f * scale, GOLD, WARM, -0.002f, 0.97f);
        }

        // Hoops stay two ticks past their nominal flight so renderCore can fade them out after
        // landing.
        hoops.removeIf(h -> age - h.born > hoopFlight + 2);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawClap(buffer, cam, camLeft, camUp, t);

        // ---------- the hoops, sinking ----------
        for (Hoop h : hoops) {
            float k = Math.min(1f, (t - h.born) / hoopFlight);
            // Skips a hoop whose birth tick is later than the render time t.
            if (k < 0f) continue;
            // Alpha holds at 1 in flight and then falls linearly to 0 over the two ticks after
            // landing.
            float a = k >= 1f ? Math.max(0f, 1f - (t - h.born - hoopFlight) / 2f) : 1f;
            a *= fade;
            // upright in the air, flat over the stage
            Vec3 axis = aim.scale(1f - k).add(UP.scale(k));
            hoop(buffer, cam, hoopAt(h, t), axis, hoopRadius(h, t), (float)(bodyW() * 0.055),
                    h.spin + t * 0.08f, GOLD, WARM, 0.80f * a);
        }

        // ---------- the stage ring ----------
        if (ringSet > 0.02f) drawRing(buffer, cam, camLeft, camUp, t);

        // ---------- the lamps ----------
        for (int i = 0; i < LAMPS; i++) {
            float lit = lampLit(i, t);
            if (lit > 0.02f) drawLampLight(buffer, cam, camLeft, camUp, i, lit, t);
        }

        // ---------- the curtains, swaying ----------
        if (ringSet > 0.3f) drawCurtains(buffer, cam, camLeft, camUp, t);

        // ---------- the ghost, stepping out then bowing ----------
        drawGhost(buffer, cam, camLeft, camUp, t);
    }

    /** the clap flash, plus the smaller applause pulse, at the hands */
    private void drawClap(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 at = hands();
        if (clapFlash > 0.04f) {
            // The flash disc widens as it fades: at 1 its radius is 0.14 bodyW, and at the 0.04
            // cutoff it is about 0.48 bodyW.
            float r = (float)(bodyW() * 0.35 * (1.4f - clapFlash));
            FxGeometry.disc(buffer, cam, at, dir, r, 12, STAGE_WHITE, GOLD, 0.7f * clapFlash * fade, 0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * 1.3f,
                    (float)(bodyW() * 0.05), WARM, 0.55f * clapFlash * fade, 20);
        }
        if (pattFlash > 0.04f) {
            // The pat pulse uses the same growth at a third of the size and lower alpha.
            float r = (float)(bodyW() * 0.35 * (1.4f - pattFlash) / 3.0);
            FxGeometry.disc(buffer, cam, at, dir, r, 10, STAGE_WHITE, GOLD, 0.30f * pattFlash * fade, 0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * 1.3f,
                    (float)(bodyW() * 0.03), WARM, 0.30f * pattFlash * fade, 16);
        }
    }

    /** a hoop = an arc tube closed into a loop */
    private void hoop(VertexConsumer buffer, Vec3 cam, Vec3 centre, Vec3 axis, float radius,
                      float tube, float phase, int color, int rimColor, float alpha) {
        // Builds an orthonormal pair u, v across the axis. When the axis is vertical, the cross
        // product with UP vanishes and u falls back to +x.
        Vec3 a = axis.lengthSqr() < 1.0e-6 ? UP : axis.normalize();
        Vec3 u = a.cross(UP);
        u = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = a.cross(u).normalize();
        Vec3 prev = centre.add(u.scale(Math.cos(phase) * radius)).add(v.scale(Math.sin(phase) * radius));
        // Sixteen tube segments. The last one ends at phase + 2π, exactly where the first began,
        // which closes the loop.
        for (int i = 1; i <= HOOP_SIDES; i++) {
            double ang = phase + Math.PI * 2 * i / HOOP_SIDES;
            Vec3 next = centre.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_TUBE_SIDES,
                    color, rimColor, alpha, alpha * 0.7f);
            prev = next;
        }
    }

    // ---------- the stage ring ----------

    private void drawRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 f = stageFloor();
        // The breath sways the ring's alpha between 0.64 and 1.0 of its built-up strength.
        float breath = 0.82f + 0.18f * (float) Math.sin(t * 0.16);
        float a = ringSet * breath * fade;
        float r = (float) stageR();
        // the ring on the stage floor, with a bright inner edge
        FxGeometry.ring(buffer, cam, f.x, f.y, f.z, r, (float)(bodyW() * 0.14), GOLD, 0.55f * a, RING_SEGS);
        // The lift of 0.01 keeps the inner edge from sharing a plane with the outer ring.
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.01, f.z, r * 0.94f,
                (float)(bodyW() * 0.05), STAGE_WHITE, 0.40f * a, RING_SEGS);
        // the curb posts, slowly turning
        float post = (float)(bodyW() * 0.16);
        for (int i = 0; i < CURB_POSTS; i++) {
            // The posts advance 0.01 radians per tick around the ring.
            double ang = Math.PI * 2 * i / CURB_POSTS + t * 0.01;
            Vec3 at = MoveFxDraw.onFlatRing(f, r, ang);
            FxGeometry.cylinder(buffer, cam, at, at.add(0, post, 0),
                    (float)(bodyW() * 0.035), (float)(bodyW() * 0.015), 4, GOLD, WARM, 0.60f * a, 0f);
        }
        // a hoop landing snaps a pulse around the ring
        if (seatFlash > 0.04f) {
            // The landing pulse expands from half the ring radius to 1.8 times it as seatFlash
            // falls from 1 to 0.
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.02, f.z,
                    r * (0.5f + (1f - seatFlash) * 1.3f), (float)(bodyW() * 0.22), WARM,
                    0.50f * seatFlash * fade, RING_SEGS);
        }
    }

    /** 0..1 — a lamp waking, then holding */
    private float lampLit(int i, float t) {
        // Ramps from 0 to 1 over the 3 ticks after this lamp's own lighting tick; lamp 2 with
        // lampsTick 25 starts at 29 and is full at 32.
        return Math.max(0f, Math.min(1f, (t - (lampsTick + i * LAMP_GAP)) / 3f));
    }

    private Vec3 lampAt(int i) {
        // The spreads are -0.63, -0.21, 0.21 and 0.63 radians. Starting from -aim, this fans the
        // four lamps in an arc on the caster's side of the target, 1.35 stage radii out.
        double spread = (i - 1.5) * 0.42;
        Vec3 out = aim.scale(-Math.cos(spread)).add(lateral().scale(Math.sin(spread)));
        return stageFloor().add(out.scale(stageR() * 1.35)).add(0, targetBox.getYsize() + stageR() * 1.25, 0);
    }

    private void drawLampLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                               int i, float lit, float t) {
        Vec3 hang = lampAt(i);
        Vec3 toward = targetCenter.subtract(hang);
        // downN points from the lamp toward the target centre and is used to aim the body, cone
        // and hanger.
        Vec3 downN = toward.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : toward.normalize();
        Vec3 pool = new Vec3(targetCenter.x, targetBox.minY + 0.06, targetCenter.z)
                .add(downN.scale(0.10));
        float a = lit * fade;
        // A phase offset of i makes each lamp's flicker run out of step with the others, between
        // 0.8 and 1.0.
        float flick = 0.9f + 0.1f * (float) Math.sin(t * 0.3 + i);
        // the lamp body
        FxGeometry.disc(buffer, cam, hang.add(downN.scale(stageR() * 0.16)), downN,
                (float)(stageR() * 0.16), 10, STAGE_WHITE, GOLD, 0.90f * a * flick, 0.20f * a);
        // the cone of light
        FxGeometry.cylinder(buffer, cam, hang.add(downN.scale(stageR() * 0.20)), pool,
                (float)(stageR() * 0.12), (float)(stageR() * 0.55), 10, STAGE_WHITE, WARM,
                0.13f * a * flick, 0f);
        // A warm pool ring on the floor where each cone lands.
        FxGeometry.ring(buffer, cam, pool.x, targetBox.minY + 0.04, pool.z,
                (float)(stageR() * 0.55), (float)(bodyW() * 0.08), WARM, 0.35f * a, 18);
        FxGeometry.segment(buffer, cam, camLeft, camUp, hang,
                hang.add(downN.scale(stageR() * 0.22)),
                (float)(stageR() * 0.06), STAGE_WHITE, 0.6f * a);
    }

    // ---------- the curtains, swaying ----------

    private void drawCurtains(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 f = stageFloor();
        Vec3 side = lateral();
        Vec3 along = aim;
        // Curtains fade in from ringSet 0.3; alpha is 0.14 after one landing, 0.71 after two and
        // full after three.
        float a = (ringSet - 0.3f) / 0.7f * fade;
        if (a <= 0.02f) return;
        double h = targetBox.getYsize() * 1.5 + stageR() * 0.6;
        double run = stageR() * 1.5;
        // s = -1 and s = 1 place one curtain on each side of the stage, 1.45 stage radii out.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 base = f.add(side.scale(s * stageR() * 1.45));
            // the curtain face, draped in folds — each fold a live column
            Vec3 prev = base.subtract(along.scale(run * 0.5));
            for (int k = 1; k <= CURTAIN_FOLDS; k++) {
                double at = -run * 0.5 + run * k / CURTAIN_FOLDS;
                // The fold offset is scaled by s, so the two curtains bulge as mirror images; the
                // first edge point of each curtain is not displaced.
                double fold = Math.sin(k * 1.9 + t * 0.07) * stageR() * 0.16;
                Vec3 next = base.add(along.scale(at)).add(side.scale(s * fold));
                FxGeometry.wall(buffer, cam, prev, next, (float) h, CURTAIN, CURTAIN_DEEP,
                        0.20f * a, 0.05f * a);
                FxGeometry.cylinder(buffer, cam, next, next.add(0, h, 0),
                        (float)(stageR() * 0.045), (float)(stageR() * 0.02), 4, CURTAIN,
                        CURTAIN_DEEP, 0.45f * a, 0.10f * a);
                prev = next;
            }
        }
    }

    // ---------- the ghost ----------

    private void drawGhost(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Outside the ghost window nothing is drawn; k then runs from 0 to 1 across it.
        if (t < ghostStart || t > ghostEnd) return;
        float k = (t - ghostStart) / Math.max(1, ghostEnd - ghostStart);
        // Both the envelope and the stride follow sin(πk), so the ghost is brightest and farthest
        // out at mid-window and back in place at the end.
        float env = (float) Math.sin(Math.PI * k) * fade;
        float a = 0.55f * env;
        if (a <= 0.02f) return;
        Vec3 side = lateral();
        // it steps out beside the target, then back in
        double stride = bodyW() * 1.3 * Math.sin(Math.PI * k);
        // The ghost stands sideways of the target and slightly back along -dir.
        Vec3 off = side.scale(stride).add(dir.scale(-stride * 0.35));
        double ys = targetBox.getYsize(), xs = targetBox.getXsize();

        Vec3 c = targetCenter.add(off);
        // the body: stacked bands, broadest near the bottom
        double[] lvl = {0.20, 0.45, 0.70, 0.90};
        double[] rad = {0.42, 0.46, 0.34, 0.22};
        for (int i = 0; i < 4; i++) {
            Vec3 at = new Vec3(c.x, targetBox.minY + ys * lvl[i], c.z);
            FxGeometry.sphereBand(buffer, cam, at, UP,
                    (float)(xs * rad[i]), -1.2f, 1.2f, 2, 10, GHOST, STAGE_WHITE, 0.20f * env, 0.30f * env);
        }
        // the arm sweeping through the bow
        float sweep = (float)(-1.1 + 2.2 * k);
        Vec3 shoulder = new Vec3(c.x, targetBox.minY + ys * 0.72, c.z);
        double reach = xs * 0.8;
        Vec3[] arm = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            double f2 = i / 3.0;
            // Joints nearer the shoulder lag the sweep by up to 0.7 radians and sit closer in (15%
            // of reach at the shoulder, full at the tip); the tip drops by a tenth of the target
            // height.
            double ang = sweep - 0.7 * (1.0 - f2);
            Vec3 out = dir.scale(Math.cos(ang)).add(side.scale(Math.sin(ang)));
            arm[i] = shoulder.add(out.scale(reach * (0.15 + 0.85 * f2))).add(0, -ys * 0.10 * f2, 0);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, arm, (float)(bodyW() * 0.10),
                (float)(bodyW() * 0.04), STAGE_WHITE, GHOST, 0.85f * a, 0.35f * a);
        // An arc spanning the sweep angle ±0.5 radians, around a heading taken from dir, traces
        // the bow.
        FxGeometry.arc(buffer, cam, c.x, targetBox.minY + ys * 0.68, c.z,
                (float) Math.atan2(-dir.x, dir.z), sweep - 0.5f, sweep + 0.5f,
                (float)(bodyW() * 0.80), (float)(bodyW() * 0.22), STAGE_WHITE, 0.60f * a, 12);
    }

    // ---------- the dark lamp housings and their hangers ----------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < LAMPS; i++) {
            float lit = lampLit(i, t);
            // Housings appear only once their lamp has started lighting, matching the lit lamps in
            // renderCore.
            if (lit <= 0.01f) continue;
            Vec3 hang = lampAt(i);
            Vec3 toward = targetCenter.subtract(hang);
            Vec3 downN = toward.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : toward.normalize();
            float a = 0.9f * fade;
            FxGeometry.cylinder(fog, cam, hang.subtract(downN.scale(stageR() * 0.20)),
                    hang.add(downN.scale(stageR() * 0.16)),
                    (float)(stageR() * 0.09), (float)(stageR() * 0.19), 7, LAMP_DARK, LAMP_DARK, a, a);
            // The hanger rod runs back from the housing, away from the target, to 0.9 stage radii
            // from the lamp.
            FxGeometry.cylinder(fog, cam, hang.subtract(downN.scale(stageR() * 0.20)),
                    hang.subtract(downN.scale(stageR() * 0.9)),
                    (float)(stageR() * 0.03), (float)(stageR() * 0.03), 4, LAMP_DARK, LAMP_DARK,
                    a, a * 0.6f);
        }
    }
}
