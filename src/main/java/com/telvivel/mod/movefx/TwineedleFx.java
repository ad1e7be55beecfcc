package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Twineedle: a short load around the caster's hands, then two pricks a beat
// apart onto the target. Each prick leaves a puncture on the victim; after the
// second the two are joined by a seam, venom drips from the wounds and, on a
// grounded target, a dark pool spreads underfoot.
final class TwineedleFx extends AbstractMoveFx {
    // Palette.
    private static final int EMERALD = 0xFF16B85C;
    private static final int EMERALD_DEEP = 0xFF0A6B37;
    private static final int LIME = 0xFFA6FF4E;
    private static final int PALE = 0xFFF2FFE6;
    private static final int CHITIN_DARK = 0xFF13301A;
    private static final int CHAFF = 0xFF3B4032; // dust thrown off by each prick
    private static final int TOXIN = 0xFFB44BFF; // venom peak
    private static final int TOXIN_DEEP = 0xFF4A1070; // darkening into the pool

    /** One puncture left on the target. */
    private static final class Prick {
        Vec3 off;   // position relative to the target's center
        Vec3 axis;  // impact direction at the strike
        int at;     // strike tick
        int side;   // which hand made it
    }

    private final Entity user;

    // Timeline — nominal ticks rescaled to the actual duration.
    private static final int NOMINAL = 44;
    private static final int LOAD_NOMINAL = 12;  // end of the load
    private static final int FIRST_NOMINAL = 21; // first prick
    // Both pricks land between CONTACT_MIN and CONTACT_MAX of the duration,
    // at least PRICK_GAP of it (and never less than 3 ticks) apart.
    private static final float CONTACT_MIN = 0.46F;  // earliest prick, fraction of duration
    private static final float CONTACT_MAX = 0.62F;  // latest prick, fraction of duration
    private static final float PRICK_GAP = 0.09F;    // minimum gap between the two pricks
    private static final float PUNCH_CONTACT = 0.46F; // fraction of the punch gesture at which it connects
    private static final int JAB_LAG = 3; // ticks before the second prick that the jab starts
    private static final int LEAD = 1;    // hand side of the first prick
    private static final float SOCKET_TICKS = 9.0F; // lifetime of the ring flash on each wound
    private static final int SOCKET_SIDES = 12;
    private static final double FLOOR_LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final List<Prick> pricks = new ArrayList<>();

    private final int loadEnd;    // tick the load ends
    private final int firstTick;  // first prick
    private final int secondTick; // second prick
    private final float woundLife; // ticks the wounds stay visible after the second prick

    private float heat;            // glow of the loaded hands
    private int edgeSide = 1;
    private float edge;            // flash along the striking arm, decays every tick

    private boolean loaded, firstDone, secondDone;
    private double woundHalf;      // wound size, locked at the first prick
    private Vec3 poolAt;           // ground point under a grounded target, null otherwise

    // Body box and reach measured once per tick by onTick(). Null/0 until the
    // first tick, in which case body()/reach() measure directly.
    private AABB bodyNow;
    private double reachNow;

    TwineedleFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        // Place both pricks inside the contact window, a gap apart; the second
        // is clamped to the window's end.
        int gap = Math.max(3, Math.round(duration * PRICK_GAP));
        int winLo = Math.round(duration * CONTACT_MIN);
        int winHi = Math.round(duration * CONTACT_MAX);
        // Worked example for duration 44: gap = max(3, round(3.96)) = 4, winLo = round(20.24) =
        // 20, winHi = round(27.28) = 27 and beat(21) = 21. So firstTick = max(20, min(23, 21)) =
        // 21 and secondTick = min(27, 25) = 25. The winHi - gap cap keeps room for the gap unless
        // winLo forces the first prick later.
        this.firstTick = Math.max(winLo, Math.min(winHi - gap, beat(FIRST_NOMINAL)));
        // When firstTick + gap overruns the window, the window's end wins and the two pricks sit
        // closer than gap.
        this.secondTick = Math.min(winHi, firstTick + gap);

        // Load ends ahead of the first prick, clamped so it always fits before it.
        this.loadEnd = Math.max(2, Math.min(firstTick - 2, beat(LOAD_NOMINAL)));
        // Wounds last to the end of the duration, but never less than 10 ticks. For duration 44
        // and secondTick 25 that is max(10, 19) = 19.
        this.woundLife = Math.max(10.0F, duration - secondTick);
    }

    /** Nominal tick rescaled to the total duration. */
    private int beat(int nominalTick) {
        // nominalTick * duration is an int product, divided in float and then rounded. With a
        // duration of 22, beat(21) = round(10.5) = 11. Never returns below 1.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private int targetId() {
        Entity target = targetEntity();
        return target == null ? -1 : target.getId();
    }

    /** Perpendicular to {@code axis}, rotated around it by {@code angle}. */
    private static Vec3 perp(Vec3 axis, double angle) {
        Vec3 side = axis.cross(UP);
        // An axis parallel to UP gives a zero cross product, which cannot be normalized, so world
        // X stands in as the side vector.
        if (side.lengthSqr() < 1.0E-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        // side and axis are both perpendicular to this vector, so side and up span the plane
        // across the axis. The result is unit length only when axis is unit length.
        Vec3 up = side.cross(axis).normalize();
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    private AABB hitbox() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5)) : drawnBox(user);
    }

    /** Live posed body — falls back to the hitbox when no posed box is available. */
    private AABB measureBody() {
        AABB live = posedUserBox();
        return live != null ? live : hitbox();
    }

    /** The caster's body box as measured at the last {@link #onTick()}; measured
     *  directly if no tick has run yet. */
    private AABB body() {
        return bodyNow != null ? bodyNow : measureBody();
    }

    /** The caster's longest body extent — the effect's sizes scale off it. */
    private double measureReach() {
        AABB b = body();
        double m = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate box would make every size derived from reach collapse to zero, so it falls
        // back to 1.0.
        return m > 0.001 ? m : 1.0;
    }

    /** {@link #measureReach()} as of the last {@link #onTick()}; measured
     *  directly if no tick has run yet. */
    private double reach() {
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /** Target's longest dimension, from its posed box when available. */
    private double victimSpan() {
        // After a miss the posed target box is ignored and the frozen targetBox is used.
        AABB b = missed ? null : posedTargetBox();
        if (b == null) b = targetBox;
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Wound size, kept small relative to both the caster and the target. */
    private double woundReach() {
        return Math.min(reach() * 0.30, victimSpan() * 0.34);
    }

    /** Live position of a hand (1 = main/right, -1 = off/left), falling back to
     *  a main-hand estimate in front of the chest. */
    private Vec3 limb(int side) {
        AABB box = body();
        Vec3 chest = box.getCenter().add(dir.scale(box.getXsize() * 0.44))
                .add(0, box.getYsize() * 0.04, 0);
        Vec3 hand = handAt(side);
        return hand != null ? hand : mainHand(chest);
    }

    /** Whether the target's frozen box stands on or near the ground. */
    private boolean victimGrounded() {
        double floorY = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        // The target counts as grounded within max(0.5, 35% of its height) of the floor. A
        // 1.8-tall target may hover up to 0.63 above it.
        return targetBox.minY - floorY <= Math.max(0.5, targetBox.getYsize() * 0.35);
    }

    // ---------------------------------------------------------------- simulation

    @Override
    protected void onTick() {
        // These are cached first, so every body()/reach() call in this tick sees the same
        // measurement.
        bodyNow = measureBody();
        reachNow = measureReach();
        // The strike flash decays geometrically: 0.86^20 is about 0.049, so drawEdge drops it
        // roughly 20 ticks after a prick.
        edge *= 0.86F;

        if (age == 1) loadAct();

        // --- Load: motes rise off the caster's body -----------------------------
        if (age > 1 && age <= loadEnd) {
            // Heat climbs to 0.6 over the load, then to 1.0 over the lead-in. Each prick resets it
            // to 0.
            heat = Math.min(0.6F, heat + 0.6F / Math.max(2, loadEnd));
            if (age % 2 == 0) {
                Vec3 chest = onCasterBody();
                mote(chest, new Vec3(0, 0.032, 0).add(jitter(0.014)),
                        12, 0.028F * scale, EMERALD_DEEP, LIME, -0.002F, 0.95F);
            }
        }

        // --- Lead-in: motes trail back from the leading hand ------------------
        if (age > loadEnd && age < firstTick) {
            heat = Math.min(1.0F, heat + 0.5F / Math.max(2, firstTick - loadEnd));
            Vec3 mb = limb(LEAD);
            for (int i = 0; i < 2; i++) {
                double fwd = 0.03 + rnd.nextDouble() * 0.08;
                Vec3 from = mb.subtract(dir.scale(reach() * fwd))
                        .add(jitter(reach() * 0.035));
                mote(from, dir.scale(-0.045).add(jitter(0.014)),
                        7, 0.030F * scale, LIME, PALE, 0.004F, 0.94F);
            }
        }

        // --- The off hand jabs, started JAB_LAG ticks before the second prick.
        if (age == Math.max(2, secondTick - JAB_LAG) && user != null) {
            RigGestures.jab(user.getId(), -LEAD, targetId());
        }

        // --- First prick ------------------------------------------------------
        if (age >= firstTick && !firstDone) prickAct(LEAD, true);

        // --- Second prick -----------------------------------------------------
        if (age >= secondTick && !secondDone) prickAct(-LEAD, false);

        // --- Venom, after both pricks -----------------------------------------
        if (secondDone) venomAct();
    }

    // ----------------------------------------------------------------------------

    private void loadAct() {
        loaded = true;
        heat = 0.12F;
        Vec3 chest = hitbox().getCenter();
        sound(chest, SoundEvents.HONEY_BLOCK_SLIDE, 0.4F, 1.7F);
        sound(chest, SoundEvents.SLIME_SQUISH, 0.4F, 0.7F);
        if (user != null) {
            // The punch is sized so its contact point meets the first prick.
            RigGestures.punch(user.getId(), LEAD, Math.round((firstTick - 1) / PUNCH_CONTACT), targetId());
        }
    }

    private void prickAct(int side, boolean first) {
        if (first) {
            firstDone = true;
            // The wound size and pool are fixed at the first prick. Both wounds, the seam and the
            // holes share this size even if the bodies change pose afterwards.
            woundHalf = woundReach();
            poolAt = missed || !victimGrounded() ? null : groundAt(targetCenter.x, targetCenter.z);
        } else {
            secondDone = true;
        }
        heat = 0.0F; // the load is spent on the prick
        edgeSide = side;
        edge = 1.0F;

        // The two pricks sit on opposite sides of the impact point, across the
        // strike direction. A miss leaves no wound.
        Vec3 at = impactPoint;
        if (!missed) {
            Prick p = new Prick();
            p.axis = dir;
            p.at = age;
            p.side = side;
            // Angles 0.6 and PI + 0.6 are opposite directions across the strike axis. The two
            // wounds end up 1.7 * woundHalf apart.
            Vec3 across = perp(dir, first ? 0.6 : Math.PI + 0.6);
            at = impactPoint.add(across.scale(woundHalf * 0.85));
            // Only the offset is stored, and every draw adds it to the current targetCenter.
            p.off = at.subtract(targetCenter); // the wound follows the body
            pricks.add(p);
        }

        strikeTarget(first ? 0.55F : 0.65F, first ? React.SNAP : React.CRUMPLE);
        traumaNear(first ? 0.18F : 0.24F, 24.0);

        sound(at, SoundEvents.BEE_STING, 0.7F, first ? 1.25F : 1.40F);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.75F, first ? 1.3F : 1.5F);
        sound(at, SoundEvents.WOOL_BREAK, 0.4F, first ? 0.75F : 0.85F);

        // Spray of motes thrown back from the prick.
        for (int i = 0; i < 14; i++) {
            double az = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = perp(dir, az).add(dir.scale(-0.35)).add(jitter(0.25)).normalize();
            mote(at.add(jitter(woundHalf * 0.2)),
                    out.scale(0.09 + rnd.nextDouble() * 0.17).add(0, 0.09, 0),
                    16 + rnd.nextInt(10), 0.040F * scale, rnd.nextBoolean() ? PALE : LIME,
                    EMERALD_DEEP, 0.028F, 0.94F);
        }

        // A small dust cloud at the prick.
        for (int i = 0; i < 5; i++) {
            puff(at.add(jitter(woundHalf * 0.5)), dir.scale(-0.03).add(jitter(0.016)).add(0, 0.016, 0),
                    18 + rnd.nextInt(10), 0.15F, 0.026F, CHAFF, 0.26F, 0.0016F, 0.94F);
        }
    }

    private void venomAct() {
        // A missed strike adds no Prick, so the venom drips, body drops and pool vapor all stop
        // here.
        if (pricks.isEmpty()) return;
        // Venom drips from a random wound.
        if (age % 2 == 0) {
            Prick p = pricks.get(rnd.nextInt(pricks.size()));
            Vec3 on = targetCenter.add(p.off);
            mote(on.add(jitter(woundHalf * 0.22)), new Vec3(0, -0.022, 0).add(jitter(0.01)),
                    20, 0.03F * scale, TOXIN, TOXIN_DEEP, 0.022F, 0.96F);
        }

        // Green drops slide off the body.
        if (age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.01)),
                    18, 0.026F * scale, EMERALD, LIME, 0.016F, 0.96F);
        }

        // Vapor creeps low over the pool.
        if (poolAt != null && age % 5 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2, s = victimSpan() * (0.08 + rnd.nextDouble() * 0.22);
            Vec3 at = poolAt.add(Math.cos(a) * s, 0, Math.sin(a) * s);
            // The vapor is re-grounded at its own x/z so it follows uneven floor instead of the
            // pool center's height.
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0), new Vec3(Math.cos(a) * 0.02, 0.012, Math.sin(a) * 0.02),
                    22 + rnd.nextInt(10), 0.14F, 0.022F,
                    TOXIN_DEEP, 0.22F, 0.0016F, 0.93F);
        }
    }

    @Override
    protected void onMissed() {
        // Nothing hit — drop the wounds and the pool.
        pricks.clear();
        poolAt = null;
    }

    // ================================================================================
    // Rendering
    // ================================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        if (fade <= 0.03F) return;
        // loaded is set on tick 1, so nothing bright is drawn before the effect's first tick.
        if (loaded) {
            drawLoad(buffer, cam, camLeft, camUp, pt);
            drawEdge(buffer, cam, camLeft, camUp);
            drawSockets(buffer, cam, pt);
            drawSeam(buffer, cam, camLeft, camUp, pt);
        }
    }

    /** Glow around each of the caster's hands while the load builds. */
    private void drawLoad(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        if (heat <= 0.05F || dying) return;
        float base = heat * fade;

        float r = (float) (reach() * 0.09) * scale * heat;
        // s steps 1 then -1: one pass per hand. The sign also flips the star spin direction.
        for (int s = 1; s >= -1; s -= 2) {
            Vec3 h = handAt(s);
            if (h == null) continue;
            // An emerald puff with spinning spark spokes; the hands spin opposite ways.
            FxGeometry.puff(buffer, cam, camLeft, camUp, h.x, h.y, h.z,
                    r * 1.5F, EMERALD, EMERALD_DEEP, 0.34F * base, 8);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, h.x, h.y, h.z,
                    r * 1.4F, r * 0.26F, 4, PALE, LIME, 0.28F * base, pt * 0.3F * s);
        }
    }

    /** A flowing edge along the striking arm while the hands are loaded or
     *  just after a prick. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        float e = Math.max(heat * 0.8F, edge) * fade;
        if (e <= 0.05F || dying) return;
        float r = (float) (reach() * 0.034);
        // Draw on the striking arm; fall back to the other when it can't be drawn.
        if (!edgeFlow(buffer, cam, camLeft, camUp, edgeSide, 200L, r, LIME, PALE, 0.85F * e)) {
            edgeFlow(buffer, cam, camLeft, camUp, -edgeSide, 200L, r, LIME, PALE, 0.85F * e);
        }
    }

    /** A short ring flash at each fresh wound: an outer and inner ring on the
     *  wound axis plus a disc in front of them, shrinking and fading over
     *  {@link #SOCKET_TICKS}. */
    private void drawSockets(VertexConsumer buffer, Vec3 cam, float pt) {
        for (Prick p : pricks) {
            // pt is compared directly with strike ticks, so it runs on the same tick timeline as
            // age.
            float since = pt - p.at;
            if (since < 0 || since >= SOCKET_TICKS) continue;
            float k = since / SOCKET_TICKS;
            float a = (1.0F - k) * fade;
            Vec3 pinned = targetCenter.add(p.off);
            // The ring shrinks from 0.42 to 0.12 of woundHalf over its life. The +0.020 floor
            // keeps it visible on tiny targets.
            float r = (float) (woundHalf * (0.42 - 0.30 * k) + 0.020);

            // Outer ring.
            FxGeometry.ringDir(buffer, cam, pinned.x, pinned.y, pinned.z, p.axis, r,
                    (float) (woundHalf * 0.090 * (1.0F - k) + 0.008), LIME, 0.6F * a, SOCKET_SIDES);
            // Inner ring.
            FxGeometry.ringDir(buffer, cam, pinned.x, pinned.y, pinned.z, p.axis, r * 0.55F,
                    (float) (woundHalf * 0.035 * (1.0F - k) + 0.005), PALE, 0.7F * a, SOCKET_SIDES);
            // Disc pulled back along the axis, in front of the rings.
            Vec3 plugAt = pinned.subtract(p.axis.scale(r));
            FxGeometry.disc(buffer, cam, plugAt, p.axis, r * 0.70F, SOCKET_SIDES,
                    PALE, EMERALD_DEEP, 0.45F * a, 0);
        }
    }

    /** The seam joining the two wounds after the second prick, with a small
     *  spinning spark at its middle, fading over {@link #woundLife}. */
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        // Pricks are only added in order, first then second, so index 1 is always the second
        // prick.
        if (pricks.size() < 2) return;
        Prick a0 = pricks.get(0);
        Prick a1 = pricks.get(1);
        float since = pt - a1.at; // the seam appears with the second prick
        if (since < 0 || since >= woundLife) return;
        float k = clamp01(since / woundLife);
        // Fading with k squared keeps the seam bright for most of its life, then drops it quickly
        // near the end.
        float a = (1.0F - k * k) * fade;
        Vec3 p0 = targetCenter.add(a0.off);
        Vec3 p1 = targetCenter.add(a1.off);
        // Lift the seam off the wounds, back along the strike axis.
        Vec3 lift = a1.axis.scale(-woundHalf * 0.08);
        p0 = p0.add(lift);
        p1 = p1.add(lift);
        Vec3 mid = p0.lerp(p1, 0.5);
        float thick = (float) (woundHalf * 0.13);

        FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1, thick, EMERALD, 0.45F * a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1, thick * 0.35F, PALE, 0.55F * a);

        FxGeometry.starBurst(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                (float) (woundHalf * 0.30), (float) (woundHalf * 0.08), 4,
                PALE, LIME, 0.26F * a, pt * 0.18F);
    }

    /** Dark pass: the puncture holes and the venom pool. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        if (fade <= 0.03F) return;
        drawHoles(fog, cam, pt);
        drawPool(fog, cam, pt);
    }

    private void drawHoles(VertexConsumer fog, Vec3 cam, float pt) {
        for (Prick p : pricks) {
            float since = pt - p.at;
            // Each hole fades over woundLife from its own strike. The first hole therefore ends
            // before the second and the seam, which are timed from the second prick.
            if (since < 0 || since >= woundLife) continue;
            float k = clamp01(since / woundLife);
            float a = (1.0F - k) * 0.75F * fade;
            Vec3 on = targetCenter.add(p.off);
            // The hole: a dark disc on the wound axis.
            FxGeometry.disc(fog, cam, on, p.axis,
                    (float) (woundHalf * (0.24 - 0.11 * k) + 0.012), SOCKET_SIDES,
                    CHITIN_DARK, TOXIN_DEEP, a, 0);
        }
    }

    private void drawPool(VertexConsumer fog, Vec3 cam, float pt) {
        if (poolAt == null || !secondDone) return;
        // The pool is timed from the planned secondTick, not from the stored prick age, so it
        // starts fully opaque when the prick fires on schedule.
        float since = pt - secondTick;
        if (since < 0 || since >= woundLife) return;
        float k = clamp01(since / woundLife);
        float a = (1.0F - k) * 0.36F * fade; // spreads while it fades
        FxGeometry.disc(fog, cam, poolAt.add(0, FLOOR_LIFT, 0), UP,
                (float) (victimSpan() * (0.10 + 0.20 * k)), SOCKET_SIDES,
                TOXIN_DEEP, CHAFF, a, 0);
    }
}
