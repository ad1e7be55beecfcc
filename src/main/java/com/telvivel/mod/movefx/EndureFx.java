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

/**
 * Endure: a fibrous cord anchored in front of the user that draws taut,
 * parts fibre by fibre, and then lands as a single held strand.
 *
 * <p>While the cord is threaded, a shell around the body shrinks in and fades.
 * Each parted fibre flings two torn shreds that fall and lie flat on the ground.
 *
 * <p>Beats are laid out on a {@link #NOMINAL}-tick grammar and rescaled to the
 * real {@code duration}: threading ({@code 0..SET_END}), drawing taut
 * ({@code ..TAUT}), fibre snaps at {@code SNAP}, and the hold at {@code HOLD}.
 */
final class EndureFx extends AbstractSelfFx {

    /* ---- colours ---- */
    private static final int PLAIN_WHITE = 0xFFFFFFFF;
    private static final int WARM_WHITE  = 0xFFFFF4E2;
    private static final int CORD        = 0xFFE8DCBE;
    private static final int CORD_DEEP   = 0xFFB09668;
    private static final int STRAIN      = 0xFFFF9A5A;
    private static final int GRIT        = 0xFF4A4238;

    /* ---- nominal beats on a 40-tick grammar, rescaled to the real duration ---- */
    private static final int END = 40;
    private static final int NOMINAL = 40;
    private static final int SET_END = 8;             // end of the threading beat
    private static final int TAUT = 18;               // cord fully drawn
    private static final int[] SNAP = { 20, 24, 28, 31 };   // fibre snaps
    private static final int HOLD = 33;               // the held strand lands
    private static final int FIBRES = 5;              // fibres in the bundle

    /** Turns of the fibre twist over the cord's height. */
    private static final double TWIST = 1.35;
    /** Segments per fibre. */
    private static final int CORD_SEGS = 18;
    /** Bundle radius as a fraction of the user's reach. */
    private static final double BUNDLE_R = 0.055;
    /** Fibre width as a fraction of the user's reach. */
    private static final double FIBRE_W = 0.016;
    /** Shell radius factor, from wide to tight over the threading beat. */
    private static final double SHELL_FROM = 1.35;
    private static final double SHELL_TO = 1.03;
    /** Gravity / drag for the fallen shreds. */
    private static final float SHRED_FALL = 0.024f;
    private static final float SHRED_DRAG = 0.93f;
    /** Rest height of a shred above the floor. */
    private static final double SHRED_REST = 0.05;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /* ---- cord state ---- */
    private Vec3 face = new Vec3(0, 0, 1);            // unit facing direction
    private final List<Shred> shreds = new ArrayList<>();
    private final boolean[] parted = new boolean[FIBRES];      // fibres already snapped
    private final int[] snapAt = new int[SNAP.length];         // rescaled snap ticks
    private final int setEnd;                         // rescaled end of threading
    private final int tautAt;                         // rescaled TAUT
    private final int holdAt;                         // rescaled HOLD

    /* ---- animated values ---- */
    private float drawn;            // 0 -> 1 as the cord draws taut
    private float load;             // 0 -> 1 strain, drives the cord colour
    private float snapFlash;        // flash after a snap
    private float holdFlash;        // flash at the hold
    private int partedCount;        // fibres snapped so far
    private boolean held;           // the hold has landed

    EndureFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Retime the grammar to the spell's real duration.
        setEnd = beat(SET_END);
        // Taut is kept at least three ticks past threading so the drawing beat never collapses,
        // even when rescaling rounds both to the same tick.
        tautAt = Math.max(setEnd + 3, beat(TAUT));
        for (int i = 0; i < SNAP.length; i++) {
            // Each snap is held at least one tick after taut and one tick after the previous snap,
            // so on a short duration all four snaps still land on distinct ticks in order. With
            // duration 10, beat(20..31) rounds to 5..8 but the ticks become tautAt+1..tautAt+4.
            snapAt[i] = Math.max(tautAt + 1 + i, beat(SNAP[i]));
        }
        // The hold follows the last snap by at least one tick, so it never fires on or before a
        // snap.
        holdAt = Math.max(snapAt[SNAP.length - 1] + 1, beat(HOLD));
    }

    /**
     * Rescales a nominal tick to the real duration, rounding to nearest and never below 1. For
     * example, nominal 18 at duration 60 gives round(27.0) = 27, and nominal 8 at duration 3 gives
     * max(1, round(0.6)) = 1.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * (float) duration / NOMINAL)); }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /* ---- framing ---- */

    /** The posed user box, else the target's posed box, else the body box. */
    private AABB posed() {
        AABB p = posedUserBox();
        if (p == null) p = posedTargetBox();
        return p != null ? p : body();
    }

    /** Largest extent of the posed box. */
    private double reach() {
        AABB p = posed(); return Math.max(p.getYsize(), Math.max(p.getXsize(), p.getZsize()));
    }

    /** Half the horizontal width of the posed box. */
    private double half() {
        AABB p = posed(); return Math.max(p.getXsize(), p.getZsize()) * 0.5;
    }

    /** Cord bundle radius — shrinks a little for each parted fibre. */
    private float bundleRadius() { return (float) (reach() * BUNDLE_R * (1F - 0.12F * partedCount)); }

    /** Track the facing from the target's yaw. */
    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // The facing is only replaced when it has length, so the last good direction survives a
        // degenerate result. If there is no target entity, the previous face is kept.
        if (f.lengthSqr() > 1.0E-6) face = f.normalize();
    }

    /** The cord's axis point: in front of the body along the facing, at the box's centre height,
     * remeasured every tick so it follows the pose. */
    private Vec3 line() {
        AABB p = posed(); Vec3 c = p.getCenter();
        // The offset clears the half-width of the box plus a little more than the bundle diameter,
        // plus 0.10, so the twisted fibres never cut through the body.
        return new Vec3(c.x, c.y, c.z).add(face.scale(half() + bundleRadius() * 2.2 + 0.10));
    }

    /** Bottom anchor, at the box's floor. */
    private Vec3 cordFoot() { Vec3 l = line(); return new Vec3(l.x, posed().minY, l.z); }

    /** Top anchor. */
    private Vec3 cordHead() { return cordFoot().add(0, cordSpan(), 0); }

    /** Height of the cord: the box height, but at least a fifth of the reach. */
    private double cordSpan() { return Math.max(reach() * 0.20, posed().getYsize()); }

    /** A point on fibre {@code i} at height fraction {@code k}, twisted around the
     * cord axis; {@code squeeze} scales the bundle radius. */
    private Vec3 fibreAt(int i, double k, float squeeze) {
        Vec3 foot = cordFoot();
        double span = cordSpan();
        // The angle winds TWIST turns from foot to head, and the fibres are spread evenly at
        // 2π/FIBRES apart.
        double a = TWIST * 2 * Math.PI * k + i * (2 * Math.PI / FIBRES);
        // This is the horizontal perpendicular to face, so cos and sin sweep a circle in the
        // horizontal plane around the vertical axis.
        Vec3 side = new Vec3(-face.z, 0, face.x);
        double r = bundleRadius() * squeeze;
        return foot.add(0, span * k, 0).add(side.scale(Math.cos(a) * r)).add(face.scale(Math.sin(a) * r));
    }

    /* ================================================================= *
     *  TIMELINE — thread the cord, draw it taut, snap the fibres one by
     *  one, then land the held strand.
     * ================================================================= */

    @Override protected void onTick() {
        updateFace();
        snapFlash *= 0.80f;
        holdFlash *= 0.88f;
        // The brace grows until the cord is taut.
        braceSelf(0.45f + 0.55f * clamp01(age / (float) Math.max(1, tautAt)));

        /* Threading: motes drift in onto the body. */
        if (age == 1) {
            sound(center(), SoundEvents.WOOL_PLACE, 0.50f, 0.70f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.38f, 0.58f);
        }
        if (age <= setEnd) {
            for (int i = 0; i < 3; i++) {
                Vec3 on = onBody();
                Vec3 out = on.subtract(center());
                // A point at the centre has no outward direction, so it falls back to UP rather
                // than normalising a zero vector.
                out = out.lengthSqr() > 1.0E-6 ? out.normalize() : UP;
                Vec3 from = on.add(out.scale(reach() * 0.30));     // start off the skin
                mote(from, out.scale(-(0.035 + rnd.nextDouble() * 0.025)),   // drift in toward the body
                        10 + rnd.nextInt(6), 0.04f * scale, WARM_WHITE, CORD_DEEP, 0f, 0.94f);
            }
            if (age % 3 == 0) sound(center(), SoundEvents.HANGING_ROOTS_PLACE, 0.26f, 0.8f + age * 0.03f);
        }

        /* Drawing: the cord tightens. */
        if (age > setEnd) drawn = clamp01((age - setEnd) / (float) Math.max(1, tautAt - setEnd));
        if (age > setEnd) load = Math.max(load, drawn * 0.45f);
        if (age == setEnd + 1) sound(cordFoot(), SoundEvents.CHAIN_PLACE, 0.45f, 0.95f);
        if (age > setEnd && age <= tautAt && age % 3 == 0) {
            sound(line(), SoundEvents.CHAIN_PLACE, 0.28f, 0.95f + drawn * 0.55f);              // taking up the slack
        }
        if (age == tautAt) {
            sound(line(), SoundEvents.CHAIN_HIT, 0.50f, 0.85f);
            sound(line(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.34f, 0.62f);
        }

        /* Snaps: one fibre parts at each snap tick. */
        for (int i = 0; i < snapAt.length; i++) {
            // The partedCount guard keeps a snap tick from parting a second fibre if it is reached
            // again. Since FIBRES exceeds the snap count, one fibre always survives to become the
            // held strand.
            if (age == snapAt[i] && partedCount <= i) partFibre(i);
        }

        /* Between taut and hold, motes rise off the fibres. */
        if (age > tautAt && age < holdAt && age % 2 == 0) {
            Vec3 at = fibreAt(rnd.nextInt(FIBRES), rnd.nextDouble(), 1f);
            mote(at, jitter(0.01).add(0, 0.012, 0), 10 + rnd.nextInt(6),
                    0.03f * scale, STRAIN, CORD_DEEP, 0f, 0.95f);
        }

        /* Hold: the remaining strand lands with a flash. */
        if (age == holdAt && !held) {
            held = true;
            holdFlash = 1f;
            load = 1f;                                  // full strain at the hold
            sound(line(), SoundEvents.ANVIL_LAND, 0.52f, 0.90f);
            sound(line(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.70f);
            sound(line(), SoundEvents.COPPER_BULB_TURN_ON, 0.36f, 1.40f);
            traumaNear(0.08f, 16);
            for (int k = 0; k < 12; k++) {
                Vec3 at = fibreAt(lastFibre(), rnd.nextDouble(), 1f);
                mote(at.add(jitter(0.05)), jitter(0.03).add(0, 0.02, 0),
                        18 + rnd.nextInt(10), 0.04f * scale, PLAIN_WHITE, WARM_WHITE, 0f, 0.96f);
            }
        }

        advanceShreds();
    }

    /** The lowest fibre still intact, or the last slot if all have parted. */
    private int lastFibre() {
        for (int i = 0; i < FIBRES; i++) if (!parted[i]) return i;
        return FIBRES - 1;
    }

    /** A fibre snaps: sounds and trauma at the break, two shreds flung from the
     * broken ends, sparks and a puff of grit. */
    private void partFibre(int index) {
        // take the lowest still-intact fibre slot.
        int fibre = -1;
        // The slot is found afresh rather than taken from index, which only picks the pitch. A
        // repeat call after every fibre has parted returns early and changes nothing.
        for (int i = 0; i < FIBRES && fibre < 0; i++) if (!parted[i]) fibre = i;
        if (fibre < 0) return;
        parted[fibre] = true;
        partedCount++;
        snapFlash = 1f;
        load = Math.min(1f, load + 0.18f);

        // the break point, somewhere along the middle of the fibre.
        double where = 0.35 + rnd.nextDouble() * 0.30;
        Vec3 at = fibreAt(fibre, where, 1f);
        // Each later snap sounds lower, with the pitch floored at 0.6: index 0 gives 1.55 and
        // index 3 gives 1.07.
        float pitch = Math.max(0.6f, 1.55f - index * 0.16f);
        sound(at, SoundEvents.CHAIN_BREAK, 0.62f, pitch);
        sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.34f, Math.max(0.55f, 0.90f - index * 0.10f));
        traumaNear(0.05f, 14);

        // one shred from each broken end.
        Vec3 side = new Vec3(-face.z, 0, face.x);
        double span = cordSpan();
        for (int end : new int[] {-1, 1}) {
            Shred s = new Shred();
            s.pos = at.add(0, span * 0.06 * end, 0);
            s.len = span * (0.10 + rnd.nextDouble() * 0.10);
            // end is -1 or 1, so the lower shred points down and the upper one points up, each
            // tilted sideways at random.
            s.axis = new Vec3(0, end, 0).add(side.scale((rnd.nextDouble() - 0.5) * 0.8)).normalize();
            s.vel = side.scale((rnd.nextDouble() - 0.5) * 0.22)
                    .add(face.scale(0.04 + rnd.nextDouble() * 0.08))
                    .add(0, 0.05 + rnd.nextDouble() * 0.07, 0);
            shreds.add(s);
        }
        // sparks off the break.
        for (int k = 0; k < 8; k++) {
            mote(at.add(jitter(bundleRadius() * 1.4)),
                    side.scale((rnd.nextDouble() - 0.5) * 0.10).add(0, 0.03 + rnd.nextDouble() * 0.04, 0),
                    16 + rnd.nextInt(10), 0.035f * scale, STRAIN, CORD_DEEP, 0.01f, 0.94f);
        }
        // a puff of grit at the break.
        puff(at.add(jitter(0.08)), face.scale(0.02).add(0, 0.01, 0), 20,
                0.10f, 0.012f, GRIT, 0.16f, 0.0012f, 0.93f);
    }

    /** Shreds fall with drag, turn along their motion, and lie flat once they reach the floor. */
    private void advanceShreds() {
        for (Shred s : shreds) {
            if (s.rested) continue;
            s.vel = s.vel.add(0, -SHRED_FALL, 0).scale(SHRED_DRAG);
            s.pos = s.pos.add(s.vel);
            // The axis eases 18% per tick toward the motion direction, so shreds turn smoothly
            // rather than snapping to their velocity.
            if (s.vel.lengthSqr() > 1.0E-6) s.axis = s.axis.scale(0.82).add(s.vel.normalize().scale(0.18)).normalize();
            // Ground is only tested while a shred is descending, so a rising shred just after its
            // launch is never caught by the floor.
            if (s.vel.y >= 0) continue;
            // The floor is looked up once, at the first descending tick, and cached; NaN marks
            // that it has not been looked up yet.
            if (Double.isNaN(s.floor)) s.floor = groundAt(s.pos.x, s.pos.z).y;
            // The lower end of a shred, its centre minus half its length, is what touches the
            // floor.
            if (s.pos.y - s.len * 0.5 <= s.floor + SHRED_REST) {
                s.pos = new Vec3(s.pos.x, s.floor + SHRED_REST + s.len * 0.12, s.pos.z);
                s.vel = Vec3.ZERO;
                Vec3 flat = new Vec3(s.axis.x, 0, s.axis.z);
                // A shred that was moving straight up or down has no horizontal heading, so it
                // lies along face instead.
                s.axis = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : face;
                s.rested = true;
                sound(s.pos, SoundEvents.WOOL_FALL, 0.20f, 1.25f + rnd.nextFloat() * 0.30f);
            }
        }
    }

    /* ================================================================= *
     *  PAINT — the shell, the cord with its anchors, then the shreds.
     * ================================================================= */

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawShell(buffer, cam, t);
        // The cord and anchors are skipped until the draw has visibly begun, so nothing is painted
        // before setEnd.
        if (drawn > 0.01f) {
            drawCord(buffer, cam, camLeft, camUp, t);
            drawAnchors(buffer, cam, camLeft, camUp);
        }
        drawShreds(buffer, cam);
    }

    /** The shell around the body, shrinking and fading over the threading beat. */
    private void drawShell(VertexConsumer buffer, Vec3 cam, float t) {
        // This uses the render time t rather than age, so the shrink keeps in step with frames
        // between ticks.
        float in = clamp01(t / (float) Math.max(1, setEnd));
        float a = 0.26f * (1f - 0.55f * in) * fade;
        if (a <= 0.02f) return;
        AABB p = posed();
        Vec3 c = p.getCenter();
        float r = (float) (reach() * 0.5 * (SHELL_FROM + (SHELL_TO - SHELL_FROM) * in));
        // The band is cut off symmetrically short of the poles, leaving the top and bottom of the
        // shell open.
        FxGeometry.sphereBand(buffer, cam, c, UP, r, -1.4279966f, 1.4279966f,
                4, 16, CORD_DEEP, WARM_WHITE, a * 0.5f, a);
    }

    /** The cord, revealed outward from its middle as it draws; the fibres warm with
     * {@code load} and flash white at the hold, over a central column that thickens
     * with the strain. */
    private void drawCord(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Revealing starts at setEnd and completes at tautAt, mirroring drawn but on the render
        // time t.
        float reveal = clamp01((t - setEnd) / (float) Math.max(1, tautAt - setEnd));
        double lo = 0.5 - 0.5 * reveal;                 // grows from the middle outward
        double hi = 0.5 + 0.5 * reveal;
        float w = (float) (reach() * FIBRE_W);          // fibre width
        float heat = load;
        int hot = FxGeometry.lerpColor(CORD, STRAIN, heat * 0.7f);   // warms with the strain
        int lit = FxGeometry.lerpColor(hot, PLAIN_WHITE, holdFlash); // flashes white at the hold
        float a = (0.78f + 0.22f * holdFlash) * fade;

        // once only one fibre is left, the bundle closes onto the axis at the hold.
        float squeeze = partedCount >= FIBRES - 1 ? 1f - clamp01(holdFlash + (held ? 1f : 0f)) : 1f;
        for (int i = 0; i < FIBRES; i++) {
            if (parted[i]) continue;
            Vec3 prev = fibreAt(i, lo, squeeze);
            for (int k = 1; k <= CORD_SEGS; k++) {
                double f = lo + (hi - lo) * k / CORD_SEGS;
                Vec3 at = fibreAt(i, f, squeeze);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w * 2.4f, CORD_DEEP, a * 0.30f);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w, lit, a);
                prev = at;
            }
        }

        // the central column, thicker and warmer with the load.
        Vec3 fromY = cordFoot().add(0, cordSpan() * lo, 0);
        Vec3 toY = cordFoot().add(0, cordSpan() * hi, 0);
        FxGeometry.segment(buffer, cam, camLeft, camUp, fromY, toY, w * (1.6f + heat * 1.2f),
                FxGeometry.lerpColor(CORD_DEEP, STRAIN, heat), a * (0.22f + 0.28f * heat));
        // a warm flash down the column after each snap.
        if (snapFlash > 0.03f) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, fromY, toY, w * 3f, WARM_WHITE, snapFlash * 0.45f * fade);
        }
    }

    /** The anchors at both ends of the cord: a disc, a ring and a spark each,
     * brightening at the hold. */
    private void drawAnchors(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        float r = bundleRadius() * 2.1f;
        float a = (0.55f + 0.45f * holdFlash) * fade;  // brighten at the hold
        int c = FxGeometry.lerpColor(CORD, PLAIN_WHITE, holdFlash);
        for (int end = 0; end <= 1; end++) {
            Vec3 at = end == 0 ? cordFoot() : cordHead();
            FxGeometry.disc(buffer, cam, at, UP, r, 14, c, CORD_DEEP, a * 0.70f, a * 0.25f);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r * 1.15f, r * 0.30f, c, a, 14);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.55f, WARM_WHITE, CORD, a * 0.8f);
        }
    }

    /** The torn shreds, a little dimmer once they have come to rest. */
    private void drawShreds(VertexConsumer buffer, Vec3 cam) {
        float w = (float) (reach() * FIBRE_W * 1.4);
        for (Shred s : shreds) {
            Vec3 half = s.axis.scale(s.len * 0.5);
            Vec3 a = s.pos.subtract(half), b = s.pos.add(half);
            float alpha = (s.rested ? 0.70f : 0.85f) * fade;
            FxGeometry.cylinder(buffer, cam, a, b, w * 0.9f, w * 0.5f, 5, CORD, CORD_DEEP, alpha, alpha * 0.8f);
        }
    }

    /** A torn piece of fibre flung off a snap. */
    private static final class Shred {
        Vec3 pos;
        Vec3 vel;
        Vec3 axis;
        double len;
        double floor = Double.NaN;
        boolean rested;
    }
}
