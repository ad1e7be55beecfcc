package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * CRUSH-GRIP — a giant gauntlet reaches from behind the user to above the
 * target and closes around it. Three grip stages (each a crunch of the fist,
 * a strike on the target and a thump of dust underfoot), then a full crush:
 * the fingers close almost completely, the target crumples, knuckle bosses
 * flash and seams of light crack up off the body, while a dust ring spreads
 * along the ground. The fist then opens and the fingers fade one by one.
 *
 * Every joint of the hand is clamped to a horizontal shell just outside the
 * target's body, so the fingers wrap around it instead of passing through.
 * Each finger is a chain of three tapered bones bent down by the current curl.
 */
final class CrushGripFx extends AbstractMoveFx {

    // ---- palette -------------------------------------------------------
    private static final int GOLD       = 0xFFFFD06A;  // molten highlight
    private static final int RED_GOLD   = 0xFFFF8A2E;
    private static final int DEEP_RED   = 0xFFC7220E;
    private static final int KNUCKLE    = 0xFFFFF3DA;  // hot-metal knuckle glow
    private static final int DUST       = 0xFF5C5145;

    // ---- choreography (ticks) -------------------------------------------
    private static final int REACH_TICK      = 14;   // fist is at the body
    private static final int CRUSH_TICK      = 30;   // the slam
    private static final int OPEN_TICK       = 40;   // begins releasing
    private static final int MOVE_END        = 54;   // casting lock frees here

    // ---- finger rig -----------------------------------------------------
    /** Per-finger splay off the palm forward axis (four fingers, then the
     *  opposed thumb). */
    private static final double[] FINGER_ANGLE = { -1.02, -0.34, 0.34, 1.02, 2.55 };
    /** Curl reached by each grip stage (fraction of a full fold). */
    private static final float[] STAGE_CURL = { 0.34f, 0.56f, 0.74f };
    /**
     * Stage offsets must stay below crushAt - gripAt (14 at the default timing). A stage scheduled
     * later is never reached, because gripAct stops running at crushAt.
     */
    private static final int[]   STAGE_AT   = { 0, 6, 12 };   // ticks after gripAt
    private static final float SNAP_TICKS   = 2.5f;  // each stage's curl eases over this
    /** Resting curl and the terminal crush curl (fraction of a full fold). */
    private static final float CURL_OPEN    = 0.08f;
    private static final float CURL_SHUT    = 0.98f;
    /** Bend per joint at a full fold, in radians. */
    private static final float JOINT_MAX    = 0.70f;
    /** Joint ladder from base to tip: knuckle-1, knuckle-2, tip. */
    private static final float[] JOINT_SHARE = { 0.75f, 1.0f, 1.25f };
    /** Bone lengths (× finger length), base → tip: proximal, middle, distal. */
    private static final float[] BONE_LEN   = { 0.42f, 0.34f, 0.24f };
    /** Tube radius at joint 0..3 (× palm radius), tapering to the tip. */
    private static final float[] BONE_RADIUS = { 0.30f, 0.24f, 0.18f, 0.11f };
    /** Order in which the fingers fade while the fist opens; the thumb goes last. */
    private static final int[] OPEN_ORDER   = { 0, 1, 3, 2, 4 };
    private static final int BONE_SIDES     = 6;
    private static final int KNUCKLE_RINGS  = 2;
    private static final int KNUCKLE_SIDES  = 6;

    // ---- crush state -----------------------------------------------------
    private static final int   SEAM_BLADES   = 9;
    private static final float SEAM_LIFE     = 11f;
    private static final int   DUST_PANELS   = 16;
    private static final float DUST_PUSH_TICKS = 6f;
    private static final float DUST_LIFE       = 16f;
    /** Half-sweep of the knuckle sphere bands. */
    private static final float   POLE         = 1.5708f;
    private static final Vec3    UP           = new Vec3(0, 1, 0);

    private static final class Seam { Vec3 at; Vec3 out; int born; }

    // ---- live state ------------------------------------------------------
    private final Entity user;
    private final List<Seam> seams = new ArrayList<>();
    private final int gripAt;    // tick the hand first closes on the body
    private final int crushAt;   // tick of the full crush
    private final int openAt;

    private float appear;        // 0..1 hand/arm materialise
    private float curl = CURL_OPEN; // current per-bone flex fraction
    private float knuckleFlash;  // 1 → 0 after the crush
    private int   stagesDone;
    private boolean crushed;

    CrushGripFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Fit the beats into the available duration.
        this.crushAt = Math.min(CRUSH_TICK, Math.max(12, duration - 20));
        // The grip starts 14 ticks before the crush, but never before tick 4 and never after
        // REACH_TICK. With crushAt 20 this gives gripAt 6, so the three stages at 0, 6 and 12
        // ticks all land before the slam.
        this.gripAt = Math.max(4, Math.min(REACH_TICK, crushAt - 14));
        // The fist opens at least 6 ticks after the crush and at most at OPEN_TICK. It leaves
        // about 12 ticks before the end, or before MOVE_END on a long cast. Example: duration 80
        // gives min(40, max(36, 42)) = 40.
        this.openAt = Math.min(OPEN_TICK, Math.max(crushAt + 6, Math.min(duration, MOVE_END) - 12));
    }

    // ---- geometry helpers ------------------------------------------------

    /** Rendering centre of the casting user, or the source once the user is gone. */
    private Vec3 userCenter() {
        if (user == null || user.isRemoved()) return source;
        return drawnBox(user).getCenter();
    }

    private double bodyHalf() {
        // The 0.45 floor keeps the hand from collapsing on thin targets. Hand size, palm radius
        // and finger length all scale from this value.
        return Math.max(0.45, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    /** Overall hand scale: wrist-to-fingertip length. */
    private float handScale() {
        // Hand length is the body width, or 55% of the height on tall, narrow targets. Example: a
        // 0.6 × 1.8 box gives max(0.9, 0.99) = 0.99.
        return (float) Math.max(bodyHalf() * 2.0, targetBox.getYsize() * 0.55);
    }

    /** Palm (base plate) radius. */
    private float palmRadius() {
        return Math.max(0.55f, handScale() * 0.46f);
    }

    /** One finger's full extended reach from its root to its tip. */
    private float fingerLength() {
        return handScale() * 1.00f;
    }

    /** Palm centre: travels from behind the user to above the target, then stays there. */
    private Vec3 palm() {
        Vec3 over = new Vec3(targetCenter.x, targetBox.maxY + palmRadius() * 0.7, targetCenter.z);
        if (age >= gripAt) return over;
        Vec3 flat = flatAim();
        Vec3 from = userCenter().add(0, targetBox.getYsize() * 0.85, 0)
                .subtract(flat.scale(bodyHalf() * 1.6));
        // The reach is eased with smoothstep over the ticks before gripAt. After gripAt the palm
        // is pinned above the target by the early return.
        float k = Math.min(1f, (float) age / Math.max(1, gripAt));
        k = k * k * (3f - 2f * k);
        return from.lerp(over, k);
    }

    /**
     * Keeps a hand point out of the target's body: the point is lifted to at
     * least just above the body's floor and, while at or below the crown, pushed
     * horizontally out to the shell {@code bodyHalf × GRIP} around the target's
     * vertical axis.
     */
    private Vec3 keepOutside(Vec3 p) {
        // GRIP above 1 keeps fully closed fingers a little outside the widest horizontal
        // half-extent. This is what makes them wrap instead of sinking in.
        double edge = bodyHalf() * GRIP;   // fully closed: just outside the surface
        double y = Math.max(p.y, targetBox.minY + 0.05);
        // Points more than 0.05 above the crown are only floored, so the palm and the upper finger
        // bones can hover over the head.
        if (y > targetBox.maxY + 0.05) return new Vec3(p.x, y, p.z);
        double dx = p.x - targetCenter.x, dz = p.z - targetCenter.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d >= edge) return new Vec3(p.x, y, p.z);
        // A point on the vertical axis has no outward direction. It is pushed out along the
        // forward ray, which avoids a divide by zero.
        if (d < 1e-4) {
            Vec3 out = radial(0);
            return new Vec3(targetCenter.x + out.x * edge, y, targetCenter.z + out.z * edge);
        }
        // The point is projected radially onto the shell while its height is kept. Example: edge
        // 0.5 and d 0.25 give k 2.
        double k = edge / d;
        return new Vec3(targetCenter.x + dx * k, y, targetCenter.z + dz * k);
    }

    /** How far out the fingertips close (× the body's half-width). */
    private static final double GRIP        = 1.04;

    /** Horizontal forward (flat unit) from the user to the target. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the aim is vertical, fall back to +X so that radial() and the palm slab still get a
        // usable horizontal frame.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** Forward rotated toward +side by {@code angle} rad in the horizontal plane. */
    private Vec3 radial(double angle) {
        Vec3 fwd = flatAim();
        Vec3 side = fwd.cross(UP);
        // This guard is reached only if flatAim returned a degenerate vector. flatAim is always
        // unit horizontal, so the cross product with UP is non-zero in practice.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        return fwd.scale(Math.cos(angle)).add(side.scale(Math.sin(angle)));
    }

    /**
     * A chain of three bones from the palm edge, each turned further down by
     * its share of {@code bend}. Returns {base, joint1, joint2, tip}.
     */
    private Vec3[] fingerJoints(int finger, float bend) {
        Vec3 fwd = radial(FINGER_ANGLE[finger]);
        Vec3 down = UP.scale(-1);
        // The unclamped point is carried through the chain, and only the stored joints are pushed
        // outside. Bone lengths therefore stay fixed, while the drawn bones may stretch where the
        // clamp moves a joint.
        Vec3 at = palm().add(fwd.scale(palmRadius()));           // base rides the palm edge
        Vec3 d = fwd;
        Vec3[] pts = new Vec3[4];
        pts[0] = keepOutside(at);
        for (int k = 0; k < 3; k++) {
            // The tip joint bends most: 0.525, 0.70 and 0.875 rad at a full fold. This makes the
            // finger hook inward.
            double a = JOINT_MAX * JOINT_SHARE[k] * bend;
            d = d.scale(Math.cos(a)).add(down.scale(Math.sin(a)));
            // Falling back to straight down protects normalize() from a zero vector, which the
            // cos/sin blend can produce at extreme angles.
            d = d.lengthSqr() < 1e-6 ? down : d.normalize();
            at = at.add(d.scale(BONE_LEN[k] * fingerLength()));
            pts[k + 1] = keepOutside(at);
        }
        return pts;
    }

    /** Per-finger fade during the opening sequence: 0 = whole, 1 = gone. */
    private float fingerFade(int finger, float t) {
        if (t < openAt) return 0f;
        int slot = 0;
        // The slot is the position of this finger in OPEN_ORDER, so the fingers fade in sequence.
        // A finger missing from the order fades first, in slot 0.
        for (int i = 0; i < OPEN_ORDER.length; i++) if (OPEN_ORDER[i] == finger) slot = i;
        // The time from openAt to 4 ticks before the end is split into five equal fade slots of at
        // least 1 tick each. Example: openAt 40 and end 54 give span 2.
        float span = Math.max(1f, (Math.min(duration, MOVE_END) - openAt - 4) / 5f);
        return Math.max(0f, Math.min(1f, (t - openAt - slot * span) / span));
    }

    // ---- state machine ---------------------------------------------------

    @Override
    protected void onTick() {
        // Fade-in is slower during the reach (about 8 ticks) and quicker afterwards (4 ticks).
        appear = Math.min(1f, appear + (age < gripAt ? 0.14f : 0.25f));
        if (age == 1) {
            sound(source, SoundEvents.EVOKER_PREPARE_ATTACK, 0.8f, 0.7f);
            sound(source, SoundEvents.BEACON_POWER_SELECT, 0.6f, 0.6f);
        }
        if (age < gripAt) {
            reachAct();
        } else if (age < crushAt) {
            gripAct();
        } else if (!crushed) {
            crushAct();
        } else {
            openAct();
        }
    }

    private void reachAct() {
        // The same 0..1 reach fraction that drives palm() is passed here.
        cupSelf((float) age / Math.max(1, gripAt));
        curl = CURL_OPEN;
        Vec3 p = palm();
        for (int i = 0; i < 3; i++) {
            Vec3 at = p.add(radial(rnd.nextDouble() * Math.PI * 2)
                    .scale(palmRadius() * rnd.nextDouble()));
            mote(at, new Vec3(0, -0.04, 0).add(jitter(0.02)),
                    10 + rnd.nextInt(6), 0.055f, rnd.nextBoolean() ? GOLD : RED_GOLD, DEEP_RED, 0f, 0.94f);
        }
        if (age % 4 == 0) sound(p, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 0.6f + age * 0.02f);
    }

    private void gripAct() {
        braceSelf(0.8f);
        pressTarget(0.7f);
        int since = age - gripAt;
        // Each stage eases its finger curls in over SNAP_TICKS; the fold grows.
        float target = CURL_OPEN;
        for (int s = 0; s < STAGE_AT.length; s++) {
            if (since >= STAGE_AT[s]) {
                float k = Math.min(1f, (since - STAGE_AT[s]) / SNAP_TICKS);
                k = k * k * (3f - 2f * k);
                float prev = s == 0 ? CURL_OPEN : STAGE_CURL[s - 1];
                // Each stage eases from the previous stage's curl to its own. A later stage
                // overwrites target, so the newest active stage decides the curl.
                target = prev + (STAGE_CURL[s] - prev) * k;
                // stagesDone == s makes each stage's sounds, shake, strike and dust fire exactly
                // once, on its first tick. It also keeps the stages firing in order.
                if (since == STAGE_AT[s] && stagesDone == s) {
                    stagesDone++;
                    sound(targetCenter, SoundEvents.CHAIN_PLACE, 0.8f, 0.6f + s * 0.25f);
                    sound(targetCenter, SoundEvents.COPPER_HIT, 0.7f, 0.7f + s * 0.3f);
                    traumaNear(0.14f + s * 0.06f, 24);
                    strikeTarget(0.35f + s * 0.1f);
                    squeezeDust(5 + s * 3);
                }
            }
        }
        // The curl is set every grip tick. Rendering reads this field directly and does not
        // interpolate it.
        curl = target;
        if (age % 3 == 0) {
            Vec3 at = onTargetBody();
            mote(at, new Vec3(0, 0.05, 0).add(jitter(0.04)),
                    9, 0.05f, GOLD, RED_GOLD, -0.002f, 0.94f);
        }
    }

    private void crushAct() {
        crushed = true;
        curl = CURL_SHUT;
        knuckleFlash = 1f;
        crushSelf();
        strikeTarget(1.6f, AbstractMoveFx.React.CRUMPLE);
        traumaNear(0.7f, 32);
        sound(targetCenter, SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
        sound(targetCenter, SoundEvents.BONE_BLOCK_BREAK, 1.0f, 0.65f);
        sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.35f);
        // Crack seams erupt between neighbouring crushing fingers.
        for (int i = 0; i < SEAM_BLADES; i++) {
            // Nine seams cycle through the five finger gaps, with the thumb next to finger 0. The
            // i % 3 step lifts them to three heights.
            int a = i % 5, b = (a + 1) % 5;
            Vec3[] ja = fingerJoints(a, CURL_SHUT);
            Vec3[] jb = fingerJoints(b, CURL_SHUT);
            Vec3 mid = ja[3].add(jb[3]).scale(0.5).add(0, (i % 3) * 0.18 * bodyHalf(), 0);
            Vec3 out = mid.subtract(targetCenter);
            // The horizontal part is shrunk to 30% before normalising, so the seams shoot mostly
            // upward.
            out = new Vec3(out.x * 0.3, 0.9, out.z * 0.3).normalize();
            Seam s = new Seam();
            s.at = mid;
            s.out = out;
            // The birth tick is compared against the frame time in renderCore to age each seam.
            // The list only grows and is never pruned, so expired seams are skipped there.
            s.born = age;
            seams.add(s);
        }
        squeezeDust(18);
        for (int i = 0; i < 22; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(targetCenter.add(jitter(bodyHalf() * 0.8)),
                    out.scale(0.16 + rnd.nextDouble() * 0.28).add(0, 0.08, 0),
                    14 + rnd.nextInt(10), 0.07f, rnd.nextBoolean() ? KNUCKLE : GOLD, RED_GOLD,
                    0.012f, 0.93f);
        }
    }

    private void openAct() {
        // The flash decays by 14% per tick. The knuckle pass stops drawing once it falls under
        // 0.04, after about 21 ticks.
        knuckleFlash *= 0.86f;
        if (age == openAt) {
            sound(targetCenter, SoundEvents.CHAIN_BREAK, 0.7f, 0.8f);
            sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.5f, 1.3f);
        }
        if (age > openAt) {
            // The bones spring back toward straight as the fist opens.
            curl = Math.max(0.26f, curl - 0.06f);
            if (age % 3 == 0) {
                Vec3 at = palm().add(radial(rnd.nextDouble() * Math.PI * 2)
                        .scale(palmRadius() * 1.2)).subtract(0, rnd.nextDouble() * fingerLength(), 0);
                mote(at, new Vec3(0, -0.03, 0).add(jitter(0.03)),
                        12 + rnd.nextInt(8), 0.05f, RED_GOLD, DEEP_RED, 0.002f, 0.95f);
            }
        }
    }

    /** Dust squeezed out radially along the ground when fingers close. */
    private void squeezeDust(int count) {
        Vec3 feet = ground();
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(feet.add(out.scale(bodyHalf() * 0.8)).add(0, 0.08, 0),
                    out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.025, 0),
                    20 + rnd.nextInt(12), 0.3f, 0.045f, DUST, 0.3f);
        }
    }

    // ---- rendering core ------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The whole frame bends to the same stored curl, so the fingers and the knuckle flashes
        // line up.
        float bend = curl;
        float base = appear * fade;
        Vec3 p = palm();
        float pr = palmRadius();
        // Finger joints once per frame.
        Vec3[][] joints = new Vec3[5][];
        // Joints are computed once per frame and shared by the finger and knuckle passes, so both
        // draw at the same points.
        for (int f = 0; f < 5; f++) joints[f] = fingerJoints(f, bend);

        if (base > 0.02f) {
            // Palm base plate.
            float palmGone = fingerFade(4, t); // palm vanishes with the thumb
            // The palm keeps 10% of its alpha even after the thumb has fully faded.
            float palmA = base * (1f - Math.min(1f, palmGone * 0.9f));
            drawPalm(buffer, cam, p, pr, palmA);
            // Wrist: a tapered stub off the palm's rear.
            Vec3 back = p.subtract(flatAim().scale(pr * 1.5)).add(0, pr * 0.5, 0);
            FxGeometry.cylinder(buffer, cam, back, p, pr * 0.28f, pr * 0.52f, 6,
                    DEEP_RED, RED_GOLD, 0f, 0.42f * palmA);

            for (int f = 0; f < 5; f++) {
                float fade2 = fingerFade(f, t);
                // A finger that has fully faded is skipped. Its knuckle flash can still draw,
                // because that pass ignores the fade.
                if (fade2 >= 1f) continue;
                float fa = base * (1f - fade2);
                drawFinger(buffer, cam, camLeft, camUp, joints[f], f, bend, fa, fade2, t);
            }
        }
        // Knuckle bosses flash at the crush.
        if (knuckleFlash > 0.04f) {
            for (int f = 0; f < 5; f++) {
                Vec3[] j = joints[f];
                for (int k = 1; k <= 3; k++) { // the three knuckle bosses
                    FxGeometry.sphereBand(buffer, cam, j[k], UP,
                            pr * 0.26f * knuckleFlash, -POLE, POLE,
                            2, KNUCKLE_SIDES, KNUCKLE, KNUCKLE, 0.75f * knuckleFlash * fade, 0.55f * knuckleFlash * fade);
                }
            }
        }
        // Crack light seams: hot blade from a fixed edge straight off the body.
        for (Seam s : seams) {
            float life = t - s.born;
            // Seams are drawn only during their first SEAM_LIFE ticks. The early-frame check
            // guards against a birth tick ahead of the frame time.
            if (life < 0 || life >= SEAM_LIFE) continue;
            float k = 1f - life / SEAM_LIFE;
            double run = pr * (0.4 + life * 0.3);
            Vec3 tip = s.at.add(s.out.scale(run));
            FxGeometry.shard(buffer, cam, s.at, tip, pr * 0.16f * k, KNUCKLE, RED_GOLD, 0.7f * k * fade);
            FxGeometry.shard(buffer, cam, s.at, tip.add(s.out.scale(run * 0.35)),
                    pr * 0.06f * k, KNUCKLE, GOLD, 0.45f * k * fade);
        }
    }

    /** A faceted box slab for the palm, with a glow disc beneath it. */
    private void drawPalm(VertexConsumer buffer, Vec3 cam, Vec3 center, float r, float alpha) {
        Vec3 fwd = flatAim().scale(r);
        Vec3 side = radial(Math.PI / 2).scale(r * 0.85);
        Vec3 up = UP.scale(r * 0.22);
        Vec3[] c = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the -/+ sign along forward, side and up, which gives the
            // eight slab corners.
            c[i] = center.add(fwd.scale((i & 1) == 0 ? -1 : 1))
                    .add(side.scale((i & 2) == 0 ? -1 : 1))
                    .add(up.scale((i & 4) == 0 ? -1 : 1));
        }
        // Six faces of the slab, each lit a different warmth for a panelled feel.
        int[][] faces = {
                {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4},
                {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}
        };
        // The values are matched by index to faces: the top face (bit 2 set, face 1) is darker
        // than the bottom (face 0).
        float[] shade = { 1f, 0.5f, 0.7f, 0.7f, 0.6f, 0.6f };
        for (int f = 0; f < faces.length; f++) {
            Vec3 a = c[faces[f][0]], b = c[faces[f][1]], d = c[faces[f][2]], e = c[faces[f][3]];
            int col = FxGeometry.lerpColor(DEEP_RED, GOLD, shade[f]);
            FxGeometry.quadFace(buffer, cam, a.x, a.y, a.z, b.x, b.y, b.z, d.x, d.y, d.z,
                    e.x, e.y, e.z, col, 0.55f * alpha * shade[f]);
        }
        // Golden glow disc under the palm.
        FxGeometry.disc(buffer, cam, center.subtract(0, r * 0.24, 0), UP,
                r * 1.05f, 14, GOLD, DEEP_RED, 0.4f * alpha, 0f);
    }

    private void drawFinger(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Vec3[] j, int finger, float bend, float alpha, float gone, float t) {
        float pr = palmRadius();
        // Bones (3 segments), tapering knuckle to tip.
        for (int k = 0; k < 3; k++) {
            // Tip bone drops first (gone>0.66), base last — the dissolve rolls
            // from tip to knuckle so the finger pinches off at the palm.
            float boneGone = Math.max(0f, Math.min(1f, gone * 3f - (2 - k)));
            float a = alpha * (1f - boneGone);
            if (a <= 0.02f) continue;
            FxGeometry.cylinder(buffer, cam, j[k], j[k + 1],
                    pr * BONE_RADIUS[k], pr * BONE_RADIUS[k + 1], BONE_SIDES,
                    RED_GOLD, GOLD, 0.8f * a, 0.65f * a);
            // Knuckle boss at this joint hinge.
            FxGeometry.sphereBand(buffer, cam, j[k], UP, pr * BONE_RADIUS[k] * 1.25f,
                    -POLE, POLE, KNUCKLE_RINGS,
                    BONE_SIDES, RED_GOLD, GOLD, 0.55f * a, 0.7f * a);
        }
        // Nail claw on the tip.
        float tipGone = Math.max(0f, Math.min(1f, gone * 3f - 2f));
        if (tipGone < 1f) {
            float a = alpha * (1f - tipGone);
            Vec3 tipDir = j[3].subtract(j[2]).normalize();
            FxGeometry.shard(buffer, cam, j[2], j[3].add(tipDir.scale(pr * 0.22)),
                    pr * BONE_RADIUS[3] * 1.1f, GOLD, KNUCKLE, 0.75f * a);
            // Glow strand along the tip, stronger as the finger bends.
            FxGeometry.segment(buffer, cam, camLeft, camUp, j[2], j[3],
                    pr * 0.1f * bend, KNUCKLE, 0.35f * a * bend);
        }
        // Fingertip heat, pulsing out of phase per finger.
        FxGeometry.puff(buffer, cam, camLeft, camUp, j[3].x, j[3].y, j[3].z,
                pr * 0.3f * (1f - gone), GOLD, DEEP_RED,
                0.22f * alpha * (0.6f + 0.4f * (float) Math.sin(t * 0.4 + finger)), 10);
    }

    // ---- the dust ring (fog) -----------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The ring appears only after the crush. It grows to 3× the body half-width within
        // DUST_PUSH_TICKS and fades over DUST_LIFE.
        if (!crushed) return;
        float life = t - crushAt;
        if (life < 0 || life >= DUST_LIFE) return;
        float push = Math.min(1f, life / DUST_PUSH_TICKS);
        float k = 1f - life / DUST_LIFE;
        double half = bodyHalf();
        float radius = (float) (half * (1.3 + 1.7 * push));
        float height = (float) (half * 0.35 * (0.55 + 0.45 * push));
        Vec3 g = ground().add(0, 0.02, 0);
        Vec3 prev = MoveFxDraw.onFlatRing(g, radius, 0.0);
        // DUST_PANELS wall segments close the loop. The last one ends at angle 2π, back at the
        // start point.
        for (int i = 1; i <= DUST_PANELS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(g, radius, Math.PI * 2 / DUST_PANELS * i);
            FxGeometry.wall(fog, cam, prev, next, height,
                    DUST, DUST, 0.55f * k * fade, 0f);
            prev = next;
        }
    }
}
