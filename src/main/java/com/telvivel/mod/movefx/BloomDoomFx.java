package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The caster draws life in from around them, sows a root along the ground to
 * the foot of a stalk, and the stalk climbs up beside the target. Atop it,
 * nine leaves unfurl and droop into a closed hood around the target. The hood
 * seals down toward the ground, then detonates: the leaves tear into shreds
 * thrown outward, sixteen pods are flung wide, shock rings run out over the
 * ground, a column rises from the calyx, and the flower finally withers away.
 *
 * All timing is authored at NOMINAL ticks and scales with the duration.
 */
final class BloomDoomFx extends AbstractMoveFx {

    // ---- palette -------------------------------------------------------------
    private static final int LEAF = 0xFF2E8B2E;          // living stalk and hood outside
    private static final int DARK_LEAF = 0xFF1B5E1B;     // hood back and shadow side
    private static final int LIME = 0xFF9BE843;          // new growth and lifted rims
    private static final int GOLD = 0xFFFFD24A;          // seal contact and hot seams
    private static final int POLLEN = 0xFFFFE680;        // pods, petal tips, pollen
    private static final int WHITE = 0xFFFFFCEA;         // heart and shock core
    private static final int PETAL = 0xFFF2FFE0;         // unfurled leaves and petal backs
    private static final int WITHERED = 0xFF6B4F2A;      // the dead stalk
    private static final int SOIL = 0xFF3A2C1E;          // disturbed earth

    // ---- phase timeline, at NOMINAL ticks ---------------------------------------
    private static final int NOMINAL = 96;
    private static final int DRAW_END = 14;              // life drawn in
    private static final int SOW_START = 14;             // planting begins
    private static final int SOW_END = 26;               // planted, stalk starts
    private static final int STALK_START = 26;
    private static final int HOOD_START = 38;            // stalk meets the flower node
    private static final int PETAL_STAGGER = 1;          // ticks between leaf unfurls
    private static final int PETAL_FALL = 10;            // one leaf's unfurl length
    private static final int SEAL_START = 54;            // lips start curling
    private static final int SEAL_TICKS = 8;             // lean -> shut
    private static final int DOOM_TICK = 66;             // the detonation frame
    private static final int OPEN_TICKS = 3;             // shut -> blown leaf range
    private static final int WITHER_START = 72;          // the flower dies
    private static final int WITHER_TICKS = 18;

    // ---- geometry ---------------------------------------------------------------
    private static final int PETALS = 9;
    private static final int SPINE_SEGS = 9;             // sampled midline nodes per leaf
    private static final int SHREDS_PER_PETAL = 4;       // shreds torn from each leaf
    private static final int PODS = 16;
    private static final int SHOCK_WAVES = 3;
    private static final int SHOCK_SPACING = 4;          // nominal ticks between waves
    private static final int SHOCK_TICKS = 22;           // nominal wavefront life
    private static final int SHOCK_SEGS = 24;
    private static final int DRAIN_SEGS = 20;
    private static final int ROOT_NODES = 14;
    private static final int ROOT_FADE = 14;             // nominal root life after planting
    private static final int STALK_NODES = 12;
    private static final int SHRED_BROWN = 34;           // nominal ticks a shred takes to brown
    private static final int HEART_TICKS = 16;

    /** Leaf droop with the hood open, shut, and blown back. */
    private static final float LEAN_OPEN = 0.26f;
    private static final float LEAN_SHUT = 0.96f;
    private static final float LEAN_BLOWN = -0.4f;       // a hard backward fan at the doom tick
    /** How deep a leaf cups toward the axis, relative to its width. */
    private static final float VANE_CUP = 0.3f;
    /** Height of the hood's lips above the ground, as a fraction of the target's reach. */
    private static final double HEM_LIFT = 0.18;
    /** Ground splines ride this far above the measured ground. */
    private static final double FLOOR_LIFT = 0.06;

    /** Petal shreds integrate gravity by hand. */
    private static final float PETAL_GRAVITY = 0.012f;
    private static final float PETAL_DRAG = 0.88f;
    /** Pollen pods fall heavier than shreds. */
    private static final float POD_GRAVITY = 0.048f;
    private static final float POD_DRAG = 0.985f;

    /** One hood leaf: a bowed curve rooted at the stalk head, folding down around the body. */
    private static final class Vane {
        Vec3 hinge;      // root on the stalk head
        Vec3 inward;     // horizontal unit pointing back toward the hub
        int born;        // nominal tick it begins to unfurl
        double twist;    // how far the midline bends sideways, in blocks
        float bow;       // how far it flares out before dropping
        float length;    // hinge to tip
        float width;     // maximum half-width
    }

    /** A torn leaf section in flight; it tumbles until it rests. */
    private static final class Shred {
        Vec3 pos;
        Vec3 vel;
        Vec3 roll;
        Vec3 axis;        // unit, along the shred's length
        double spin;      // rad per tick while in flight
        float len;
        float width;      // full width amidships
        int born;
        double restY = Double.NaN;
        boolean rested;
    }

    /** A pollen pod: a ragged lump flung wide, bouncing once hard enough before it rests. */
    private static final class Pod {
        Vec3 pos;
        Vec3 vel;
        double yaw;
        double spin;      // rad per tick while in flight
        float hx, hy, hz;
        long seed;
        double restY = Double.NaN;
        boolean rested;
    }

    /** One shock ring from the rupture. */
    private static final class Wave {
        int born;
        Vec3[] rim = new Vec3[SHOCK_SEGS + 1];
    }

    private final List<Vane> vanes = new ArrayList<>();
    private final List<Shred> shreds = new ArrayList<>();
    private final List<Pod> pods = new ArrayList<>();
    private final List<Wave> waves = new ArrayList<>();
    /** The ground path of the root, laid once at planting. */
    private final Vec3[] rootPath = new Vec3[ROOT_NODES];
    /** The caster's closed ring, contracting as life is drawn in. */
    private final Vec3[] drainRim = new Vec3[DRAIN_SEGS + 1];

    /** Target center on the ground, measured once. */
    private Vec3 calyxFloor;
    /** Top of the stalk, where every leaf is rooted. */
    private Vec3 head;
    /** Where the stalk stands, on the caster's side of the target. */
    private Vec3 stalkFoot;
    /** Hood radius, derived from the target's reach. */
    private float calyxR;

    /** Glow of the hood's seal line; decays each tick. */
    private float seam;
    /** Strength of the detonation column; decays each tick. */
    private float heart;
    private boolean sown;
    private boolean bloomed;

    BloomDoomFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /** Scales a NOMINAL-based tick count to the live duration. */
    private int beat(int nominal) {
        // Rounds NOMINAL-based ticks to the live duration and never returns less than 1, so
        // callers can divide by it. With duration 48, beat(66) is 33 and beat(1) is 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        // The 1.0e-9 squared-length cutoff keeps a zero or near-zero vector from being normalized;
        // the caller's fallback direction is returned instead.
        return v.lengthSqr() > 1.0e-9 ? v.normalize() : fallback;
    }

    // ---- measurement ---------------------------------------------------------------

    /** Largest extent of the target's box, posed when available. */
    private double targetReach() {
        AABB b = posedTargetBox();
        if (b == null) b = targetBox;
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double userReach() {
        AABB b = posedUserBox();
        // With no posed user box this falls back to 80% of the target's reach, but never below one
        // block.
        if (b == null) return Math.max(1.0, targetReach() * 0.8);
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** The hood's radius, taken from the target's reach on first use. */
    private float calyxRadius() {
        // A zero radius means "not measured yet". cutHood overwrites it with the same formula, so
        // both paths agree.
        if (calyxR <= 0f) {
            calyxR = (float) (targetReach() * 1.18);
        }
        return calyxR;
    }

    /** Radius of the stalk's throat, where the leaves are rooted. */
    private float throatR() {
        return calyxRadius() * 0.34f;
    }

    /** The ground under the target's center: the flower's anchor and hub. Measured once. */
    private Vec3 calyxFloor() {
        // Measured only once, so the hub stays fixed if the target moves after the move starts.
        if (calyxFloor == null) calyxFloor = groundAt(targetCenter.x, targetCenter.z);
        return calyxFloor;
    }

    /** Top of the hood. The node every leaf is rooted at. Frozen once measured. */
    private Vec3 head() {
        if (head == null) {
            AABB b = posedTargetBox();
            if (b == null) b = targetBox;
            Vec3 c = calyxFloor();
            // The top is at least 0.55 reach above the ground, so a squat or unposed box still
            // leaves room under the head.
            double top = Math.max(b.maxY, c.y + targetReach() * 0.55);
            // The node sits well above the target's top.
            head = new Vec3(c.x, top + targetReach() * 0.62, c.z);
        }
        return head;
    }

    /** Where the stalk stands: beside the target, toward the caster. */
    private Vec3 stalkFoot() {
        if (stalkFoot == null) {
            Vec3 c = calyxFloor();
            // This is the horizontal direction from the target toward the caster. If the two stand
            // on the same spot it falls back to +X.
            Vec3 back = new Vec3(casterGround().x - c.x, 0, casterGround().z - c.z);
            Vec3 u = unit(back, new Vec3(1, 0, 0));
            // The stalk stands 1.4 hood radii out, which keeps its foot outside the hood's ground
            // line. For example, reach 2 gives calyxR 2.36 and an offset of about 3.3 blocks.
            stalkFoot = groundAt(c.x + u.x * calyxRadius() * 1.4, c.z + u.z * calyxRadius() * 1.4);
        }
        return stalkFoot;
    }

    // ---- planting ------------------------------------------------------------

    /** The ground path of the root, from the caster to the foot of the stalk. */
    private void layRoot() {
        Vec3 from = casterGround();
        Vec3 to = stalkFoot();
        for (int i = 0; i < ROOT_NODES; i++) {
            // k runs from 0 to 1, so the first node sits on the caster and the last on the stalk
            // foot.
            double k = i / (double) (ROOT_NODES - 1);
            double x = from.x + (to.x - from.x) * k;
            double z = from.z + (to.z - from.z) * k;
            // Each node is snapped to the ground under it, so the root follows terrain rather than
            // a straight line in 3D.
            rootPath[i] = groundAt(x, z).add(0, FLOOR_LIFT, 0);
        }
    }

    // ---- cutting ---------------------------------------------------------------

    /**
     * Cuts PETALS leaves, evenly around the hub with a seeded offset. Every leaf
     * roots on the throat ring at the stalk head and is sized to reach its own
     * patch of ground.
     */
    private void cutHood() {
        // The fixed seed makes every cast lay out the same leaf offsets and sizes. Only the mote
        // effects use rnd.
        Random r = new Random(6421);
        double offset = r.nextDouble() * Math.PI * 2.0;
        double reach = targetReach();
        // This sets the radius directly, so a calyxR read before cutHood gets replaced with the
        // same value.
        calyxR = (float) (reach * 1.18);
        Vec3 h = head();
        Vec3 c = calyxFloor();
        float ring = throatR();
        for (int i = 0; i < PETALS; i++) {
            Vane v = new Vane();
            double a = offset + i * (Math.PI * 2.0 / PETALS);
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            v.inward = out.scale(-1);
            // Rooted on the throat ring.
            v.hinge = h.add(out.scale(ring));
            // born is in nominal ticks; every reader passes it through beat(). The leaves start
            // one nominal tick apart, from HOOD_START up to HOOD_START + 8.
            v.born = HOOD_START + i * PETAL_STAGGER;
            // The twist scales with the target's reach.
            v.twist = (r.nextDouble() - 0.5) * reach * 0.4;
            v.bow = (float) (0.88 + r.nextDouble() * 0.30);
            // The leaf must reach this leaf's own ground, not a global level,
            // so the hood covers both sides of a slope.
            double hem = groundAt(c.x + out.x * calyxR, c.z + out.z * calyxR).y;
            // The length never drops below 0.6 reach. On a steep drop it is 86–96% of the head's
            // height above this leaf's ground.
            v.length = (float) Math.max(reach * 0.60, (h.y - hem) * (0.86 + r.nextDouble() * 0.10));
            v.width = (float) (reach * (0.46 + r.nextDouble() * 0.10));
            vanes.add(v);
        }
    }

    /** The stalk's climb progress, 0 at the foot to 1 at the head. */
    private float stalkUp(float t) {
        int from = beat(STALK_START);
        int to = beat(HOOD_START);
        // The span is clamped to at least one tick, so a very short duration where both beats
        // round to the same value cannot divide by zero.
        return Math.max(0f, Math.min(1f, (t - from) / (float) Math.max(1, to - from)));
    }

    /** A node on the stalk. s in [0,1] ground to head; sag is how much it bows. */
    private Vec3 stalkPoint(double s, double sag) {
        Vec3 a = stalkFoot();
        Vec3 b = head();
        // The control point is lifted half the rise above the midpoint, so the stalk bows upward
        // on its way to the head.
        Vec3 apex = a.lerp(b, 0.5).add(0, (b.y - a.y) * 0.5, 0);
        // This is a quadratic Bézier from foot to head through the lifted apex, built with two
        // nested lerps.
        Vec3 p = a.lerp(apex, s).lerp(apex.lerp(b, s), s);
        if (sag <= 0) return p;
        // Sagging, the middle of the stalk drops the most.
        return p.subtract(0, Math.sin(s * Math.PI) * sag, 0);
    }

    private float grow(Vane v, float t) {
        // Unfurl progress is 0 before this leaf's born beat and 1 once PETAL_FALL beats have
        // passed.
        return Math.max(0f, Math.min(1f, (t - beat(v.born)) / (float) beat(PETAL_FALL)));
    }

    /** Overall leaf droop: open, then closing to shut, then the backward fan at the doom tick. */
    private float lean(float t) {
        float close = Math.max(0f, Math.min(1f, (t - beat(SEAL_START)) / (float) beat(SEAL_TICKS)));
        float l = LEAN_OPEN + (LEAN_SHUT - LEAN_OPEN) * close;
        // Until the doom beat the droop only closes from LEAN_OPEN to LEAN_SHUT. After it, the
        // droop blends toward the negative LEAN_BLOWN over OPEN_TICKS, which fans the leaves
        // backward.
        if (t < beat(DOOM_TICK)) return l;
        float fan = Math.min(1f, (t - beat(DOOM_TICK)) / (float) beat(OPEN_TICKS));
        return l + (LEAN_BLOWN - l) * fan;
    }

    /** 0 when the seal starts, rising to 1 at the detonation. */
    private float strain(float t) {
        int from = beat(SEAL_START);
        int to = beat(DOOM_TICK);
        return Math.max(0f, Math.min(1f, (t - from) / (float) Math.max(1, to - from)));
    }

    /** Radius of the hood's ground line as it closes in on the body. */
    private float hemRadius(float t) {
        // The 0.10 floor keeps the ring from collapsing to a point. With LEAN_SHUT 0.96, 0.93 −
        // lean goes negative, so a shut hood sits at 10% of the radius.
        return (float) (calyxRadius() * Math.max(0.10, 0.93 - lean(t)));
    }

    // ---- the spine: one leaf, from its hub node out to its tip ------------------------

    /**
     * The midline of one leaf. It flares out from the stalk, is pulled back in
     * by the lean, and drops toward the ground; the sideways twist grows toward
     * the tip.
     *
     * u in [0,1] root -> tip. grow is the unfurl.
     */
    private Vec3 spine(Vane v, double u, float grow, float lean) {
        double reach = calyxRadius();
        // Outward flare, minus the pull back toward the hub.
        double flare = Math.sin(u * Math.PI * 0.80) * reach * v.bow * grow;
        // The pull grows with u², so the root stays on the throat while the tip swings in. A
        // positive lean pulls the tip inward and a negative one pushes it outward.
        double pull = reach * lean * u * u;
        // Drop: mixed linear and quadratic in u.
        double drop = v.length * grow * (0.35 * u + 0.65 * u * u);
        Vec3 out = v.inward.scale(-1);
        // side is inward rotated 90° in the horizontal plane, so the twist stays level.
        Vec3 side = new Vec3(-v.inward.z, 0, v.inward.x);
        return v.hinge.add(out.scale(flare - pull)).add(side.scale(v.twist * u * u)).subtract(0, drop, 0);
    }

    /** Half-width at u, narrow at the root and tapering to a point at the tip. */
    private float vaneWidth(Vane v, double u, float grow) {
        // The sine starts at 0.08π rather than zero, so the root keeps a small nonzero width
        // (about 0.25 of the maximum). It reaches zero at the tip.
        return (float) (v.width * grow * Math.sin(Math.PI * (0.08 + 0.92 * u)));
    }

    // ---- authoritative tick -----------------------------------------------------------

    @Override
    protected void onTick() {
        int drawEnd = beat(DRAW_END);
        int sowStart = beat(SOW_START);
        int sowEnd = beat(SOW_END);
        int doom = beat(DOOM_TICK);

        // Age 1 is the first tick. The leaves are cut here so that unfurl and render find them in
        // place.
        if (age == 1) {
            gatherSelf(1.0f);
            sound(casterGround(), SoundEvents.BONE_MEAL_USE, 1.0f, 0.6f);
            sound(casterGround(), SoundEvents.BEACON_ACTIVATE, 0.8f, 1.5f);
            sound(casterGround(), SoundEvents.MOSS_BREAK, 0.7f, 0.7f);
            traumaNear(0.10f, 30.0);
            cutHood();
        }

        // Motes and the contracting rim run every tick through the draw phase.
        if (age <= drawEnd) drawInLife(drawEnd);
        if (age == sowStart) {
            layRoot();
            sound(casterGround(), SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.7f);
        }
        if (age > sowStart && age <= sowEnd) runRoot(sowStart, sowEnd);
        // The sown flag keeps the ground break to a single run even if this tick runs again.
        if (age == sowEnd && !sown) breakGround();
        if (age > sowEnd && age <= beat(HOOD_START)) climbStalk();

        unfurl();
        if (age >= beat(SEAL_START) && age < doom) sealing();
        // bloomed guards the same way, so shreds, pods and the strike happen only once.
        if (age == doom && !bloomed) detonate();
        if (age > doom) aftermath(doom);

        advanceShreds();
        advancePods();
        advanceWaves();

        // The glows decay every tick whatever the phase. Callers raise them with max() or reset
        // them to 1.
        seam *= 0.9f;
        heart *= 0.88f;
    }

    // ---- draw life in ---------------------------------------------------------

    /** Motes pulled in from around the caster, into the caster's body. */
    private void drawInLife(int drawEnd) {
        // k goes from 1/drawEnd up to 1 over the draw. drawEnd is at least 1 because of beat().
        float k = age / (float) drawEnd;
        Vec3 body = onCasterBody();
        double span = userReach();
        // Motes start well beyond the caster's reach.
        double far = span * 5.0 + 4.0;
        for (int i = 0; i < 7; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = span * 1.4 + rnd.nextDouble() * far;
            Vec3 at = groundAt(source.x + Math.cos(a) * r, source.z + Math.sin(a) * r)
                    .add(0, 0.12 + rnd.nextDouble() * span * 0.6, 0);
            Vec3 pull = body.subtract(at);
            // The 0.5 floor keeps the pull speed and mote life finite when a mote spawns on the
            // body. Life is roughly six ticks per block of distance.
            double d = Math.max(0.5, pull.length());
            mote(at, pull.scale((0.10 + 0.05 * k) / d), (int) (d * 6), 0.09f, rnd.nextBoolean() ? LIME : LEAF,
                    POLLEN, 0f, 0.99f);
        }
        // Pollen gathering on the caster.
        for (int i = 0; i < 3; i++) {
            mote(onCasterBody(), jitter(0.03), 10, 0.07f, POLLEN, LIME, -0.002f, 0.94f);
        }
        if (age % 4 == 0) sound(casterGround(), SoundEvents.GRASS_PLACE, 0.4f, 1.4f + k * 0.4f);

        // Dark puffs around the caster's feet.
        if (age % 3 == 0) {
            Vec3 c = casterGround();
            puff(c.add(jitter(span * 0.8)).add(0, 0.05, 0), new Vec3(0, 0.02, 0),
                    20 + rnd.nextInt(10), 0.26f, 0.03f, DARK_LEAF, 0.24f, 0.0012f, 0.92f);
        }
        drawRim(k, span);
    }

    /** The caster's closed ring, contracting as the draw progresses. */
    private void drawRim(float k, double span) {
        Vec3 c = casterGround();
        double r = span * (3.4 - 2.6 * k);
        for (int i = 0; i <= DRAIN_SEGS; i++) {
            double a = i * (2.0 * Math.PI / DRAIN_SEGS);
            drainRim[i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r).add(0, 0.06, 0);
        }
    }

    /** The root creeping along the ground toward the stalk's foot. */
    private void runRoot(int sowStart, int sowEnd) {
        float k = (age - sowStart) / (float) Math.max(1, sowEnd - sowStart);
        // The node index is clamped to the last node, because k reaches 1 on the final sow tick.
        int node = Math.min(ROOT_NODES - 1, (int) (k * ROOT_NODES));
        Vec3 at = rootPath[node];
        for (int i = 0; i < 5; i++) {
            mote(at.add(jitter(0.30)), new Vec3(0, 0.12 + rnd.nextDouble() * 0.14, 0).add(jitter(0.05)),
                    12, 0.08f, LIME, LEAF, -0.004f, 0.93f);
        }
        puff(at.add(jitter(0.30)), new Vec3(0, 0.03, 0), 18, 0.26f, 0.035f, SOIL, 0.30f, 0.0015f, 0.90f);
        if (age % 2 == 0) sound(at, SoundEvents.HANGING_ROOTS_BREAK, 0.45f, 1.1f + k * 0.5f);
    }

    /** The ground splits where the stalk will rise. */
    private void breakGround() {
        sown = true;
        Vec3 f = stalkFoot();
        sound(f, SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.5f);
        sound(f, SoundEvents.BAMBOO_BREAK, 0.9f, 0.5f);
        sound(f, SoundEvents.GRASS_BREAK, 0.8f, 0.55f);
        traumaNear(0.18f, 28.0);
        for (int i = 0; i < 12; i++) {
            Vec3 out = unit(new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5), new Vec3(1, 0, 0));
            puff(f.add(out.scale(0.3)).add(0, 0.08, 0), out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.06, 0),
                    24 + rnd.nextInt(10), 0.30f, 0.04f, SOIL, 0.38f, 0.0022f, 0.90f);
        }
    }

    // ---- climb the stalk --------------------------------------------------------------

    private void climbStalk() {
        float up = stalkUp(age);
        Vec3 at = stalkPoint(up, 0);
        for (int i = 0; i < 3; i++) {
            mote(at.add(jitter(0.25)), jitter(0.05).add(0, 0.04, 0), 12, 0.07f, LIME, LEAF, -0.003f, 0.93f);
        }
        if (age % 3 == 0) sound(at, SoundEvents.BAMBOO_BREAK, 0.35f, 0.55f + up * 0.45f);
        // Checking up >= 1 ties the sound to the tick when the stalk reaches the head.
        if (up >= 1f && age == beat(HOOD_START)) {
            sound(head(), SoundEvents.CHORUS_FLOWER_GROW, 0.9f, 0.65f);
            sound(head(), SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.7f, 0.8f);
        }
    }

    // ---- unfurl ------------------------------------------------------------------------

    private void unfurl() {
        for (int i = 0; i < vanes.size(); i++) {
            Vane v = vanes.get(i);
            int born = beat(v.born);
            if (age == born) {
                if (i % 3 == 0) sound(v.hinge, SoundEvents.AZALEA_LEAVES_BREAK, 0.6f, 0.55f + i * 0.05f);
                for (int k = 0; k < 6; k++) {
                    // The outward direction is jittered; if the jitter cancels it out, it falls
                    // back to plain outward.
                    Vec3 out = unit(v.inward.scale(-1).add(jitter(0.35)), v.inward.scale(-1));
                    mote(v.hinge.add(out.scale(throatR() * 0.5)), out.scale(0.05).add(0, -0.03, 0),
                            14 + rnd.nextInt(8), 0.07f, PETAL, LIME, 0.002f, 0.93f);
                }
            }
            if (age > born && age <= born + beat(PETAL_FALL) && age % 2 == 0) {
                float g = grow(v, age);
                Vec3 tip = spine(v, 1.0, g, lean(age));
                mote(tip.add(jitter(0.12)), jitter(0.03).add(0, -0.02, 0), 10, 0.07f, PETAL, LIME, 0.002f, 0.90f);
            }
        }
    }

    // ---- the seal -------------------------------------------------------------------------

    /** The hood's lips curl inward and down over the target, pressing it. */
    private void sealing() {
        float pull = strain(age);
        seam = Math.max(seam, 0.45f + 0.45f * pull);
        pressTarget(0.5f + 0.45f * pull);

        Vec3 c = calyxFloor();
        double reach = targetReach();
        Vec3 hem = c.add(0, reach * HEM_LIFT, 0);
        // The seal has three stages: lips closing before shut, a single shut tick, then pollen
        // inside until doom.
        int shut = beat(SEAL_START) + beat(SEAL_TICKS);
        if (age < shut) {
            // Motes off the closing lip, drifting in toward the body.
            double r = hemRadius(age);
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(hem.add(out.scale(r)).add(jitter(0.15)), out.scale(-0.04).add(0, 0.03, 0),
                        12, 0.08f, GOLD, POLLEN, -0.002f, 0.92f);
            }
            if (age % 3 == 0) sound(hem, SoundEvents.VINE_STEP, 0.5f, 0.55f);
        } else if (age == shut) {
            // The hood shuts.
            sound(c, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.9f, 0.5f);
            sound(c, SoundEvents.CAVE_VINES_BREAK, 0.7f, 0.5f);
            traumaNear(0.14f, 26.0);
        } else if (age % 4 == 0) {
            // Pollen rising inside the shut hood.
            mote(c.add(jitter(calyxRadius() * 0.5)).add(0, reach * (0.2 + rnd.nextDouble() * 0.4), 0),
                    new Vec3(0, 0.02, 0).add(jitter(0.01)), 16, 0.06f, POLLEN, GOLD, -0.001f, 0.97f);
        }
    }

    // ---- the detonation ------------------------------------------------------------------

    /**
     * The hood bursts: every leaf tears into shreds thrown outward, sixteen pods
     * are flung wide, pollen blows out of the heart, and a ring of smoke lifts
     * off the ground around the target.
     */
    private void detonate() {
        bloomed = true;
        Vec3 c = calyxFloor();
        double reach = targetReach();
        Vec3 heartAt = c.add(0, reach * 0.9, 0);
        strikeTarget(2.0f, React.CRUMPLE);
        heart = 1.0f;
        seam = 1.0f;
        traumaNear(0.95f, 40.0);

        sound(heartAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.62f);
        sound(heartAt, SoundEvents.SPORE_BLOSSOM_BREAK, 1.0f, 0.55f);
        sound(heartAt, SoundEvents.AZALEA_LEAVES_BREAK, 1.0f, 0.50f);
        sound(heartAt, SoundEvents.SCULK_CATALYST_BLOOM, 0.9f, 0.6f);
        sound(c, SoundEvents.CROP_BREAK, 0.8f, 0.55f);

        // Every leaf tears into shreds at once.
        for (Vane v : vanes) shredVane(v, reach);

        throwPods(c, reach);

        // Pollen blown outward and up from the heart.
        for (int i = 0; i < 40; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double p = 0.14 + rnd.nextDouble() * 0.26;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(heartAt.add(out.scale(reach * 0.4)), out.scale(p).add(0, 0.05 + rnd.nextDouble() * 0.22, 0),
                    18 + rnd.nextInt(14), 0.10f, rnd.nextBoolean() ? POLLEN : WHITE, GOLD, 0.004f, 0.95f);
        }

        // A smoke ring lifts off the ground around the target.
        for (int i = 0; i < 12; i++) {
            Vec3 out = unit(new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5), new Vec3(1, 0, 0));
            puff(c.add(out.scale(calyxRadius() * 0.8)).add(0, 0.1, 0),
                    out.scale(0.09 + rnd.nextDouble() * 0.06).add(0, 0.05, 0),
                    30 + rnd.nextInt(14), 0.46f, 0.055f, DARK_LEAF, 0.34f, 0.0018f, 0.91f);
        }
    }

    /** Throws every pod from near the heart, wide and high. */
    private void throwPods(Vec3 c, double reach) {
        for (int i = 0; i < PODS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Pod p = new Pod();
            p.pos = c.add(Math.cos(a) * calyxRadius() * 0.3, reach * 0.9, Math.sin(a) * calyxRadius() * 0.3);
            // Thrown outward and upward.
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            p.vel = out.scale(0.22 + rnd.nextDouble() * 0.34).add(0, 0.30 + rnd.nextDouble() * 0.22, 0);
            p.hx = (float) (reach * (0.07 + rnd.nextDouble() * 0.05));
            p.hy = p.hx * (0.8f + rnd.nextFloat() * 0.5f);
            p.hz = p.hx * (0.8f + rnd.nextFloat() * 0.5f);
            p.yaw = rnd.nextDouble() * Math.PI;
            p.spin = (rnd.nextDouble() - 0.5) * 0.30;
            p.seed = rnd.nextLong();
            pods.add(p);
        }
    }

    /** Tears SHREDS_PER_PETAL shreds off one leaf and throws them outward. */
    private void shredVane(Vane v, double reach) {
        for (int i = 0; i < SHREDS_PER_PETAL; i++) {
            // Cut along the leaf, from a quarter of the way out toward the tip.
            double u = 0.25 + 0.70 * (i / (double) SHREDS_PER_PETAL);
            Shred s = new Shred();
            // Shreds are placed on the shut pose, whatever the live lean is.
            s.pos = spine(v, u, 1f, LEAN_SHUT);
            // Thrown outward, away from the hub, plus lift.
            Vec3 out = unit(v.inward.scale(-1).add(jitter(0.6)), v.inward.scale(-1));
            s.vel = out.scale(0.16 + rnd.nextDouble() * 0.22).add(0, 0.14 + rnd.nextDouble() * 0.20, 0);
            // The shred's length points outward and up, like the leaf it was torn from.
            s.axis = unit(out.add(0, 0.5, 0), out);
            // roll is a horizontal perpendicular to the axis. It sets the shred's width direction
            // before any spin.
            s.roll = unit(new Vec3(-s.axis.z, 0, s.axis.x), new Vec3(1, 0, 0));
            s.spin = (rnd.nextDouble() - 0.5) * 0.36;
            s.len = (float) (reach * (0.35 + rnd.nextDouble() * 0.30));
            s.width = (float) (reach * (0.16 + rnd.nextDouble() * 0.12));
            s.born = age;
            shreds.add(s);
        }
    }

    // ---- the aftermath -----------------------------------------------------------------------

    private void aftermath(int doom) {
        int since = age - doom;

        // A new wave starts every SHOCK_SPACING beats after doom until SHOCK_WAVES exist, so
        // spawning on since == 0 makes the first wave coincide with the detonation.
        if (since % beat(SHOCK_SPACING) == 0 && waves.size() < SHOCK_WAVES) {
            Wave w = new Wave();
            w.born = age;
            waves.add(w);
            sound(calyxFloor(), SoundEvents.GRASS_BREAK, 0.55f, 0.9f + waves.size() * 0.12f);
        }

        if (since < beat(HEART_TICKS)) {
            Vec3 c = calyxFloor();
            double reach = targetReach();
            for (int i = 0; i < 4; i++) {
                mote(c.add(jitter(reach * 0.5)).add(0, reach * (0.4 + rnd.nextDouble()), 0),
                        new Vec3(0, 0.06 + rnd.nextDouble() * 0.10, 0).add(jitter(0.04)),
                        20, 0.08f, POLLEN, GOLD, -0.002f, 0.96f);
            }
        }

        // Slow pollen drifting over a wide area around the calyx.
        if (age % 3 == 0) {
            Vec3 c = calyxFloor();
            mote(c.add(jitter(calyxRadius() * 2.2)).add(0, 0.4 + rnd.nextDouble() * 2.0, 0),
                    new Vec3(0, 0.012, 0).add(jitter(0.012)), 40, 0.06f, POLLEN, GOLD, -0.0006f, 0.99f);
        }

        if (age == beat(WITHER_START)) {
            sound(stalkFoot(), SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.6f, 0.5f);
            sound(stalkFoot(), SoundEvents.VINE_BREAK, 0.7f, 0.5f);
        }
    }

    // ---- physics --------------------------------------------------------------------------

    private void advanceShreds() {
        for (Shred s : shreds) {
            if (s.rested) continue;
            s.vel = s.vel.add(0, -PETAL_GRAVITY, 0).scale(PETAL_DRAG);
            // The rest height is sampled once, the first tick the shred falls, under where it is
            // at that moment; later drift does not move it. calyxFloor's height is the fallback.
            if (s.vel.y < 0 && Double.isNaN(s.restY)) s.restY = surfaceUnder(s.pos.x, s.pos.z, calyxFloor().y) + 0.06;
            Vec3 next = s.pos.add(s.vel);
            // A shred that crosses its rest height is snapped flat and never moves again, so it
            // does not bounce.
            if (!Double.isNaN(s.restY) && next.y <= s.restY) {
                s.pos = new Vec3(next.x, s.restY, next.z);
                s.vel = Vec3.ZERO;
                s.spin = 0;
                s.rested = true;
                // Lie flat: project the axis onto the ground plane.
                Vec3 flat = new Vec3(s.axis.x, 0, s.axis.z);
                // If the shred was flying straight up or down, the flat axis falls back to +X.
                s.axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
                continue;
            }
            s.pos = next;
            if (s.vel.lengthSqr() > 1.0e-6) {
                Vec3 v = s.vel.normalize();
                // The axis eases 25% per tick toward the direction of flight, so the shred turns
                // into its path.
                s.axis = unit(s.axis.scale(0.75).add(v.scale(0.25)), s.axis);
            }
        }
    }

    private void advancePods() {
        for (Pod p : pods) {
            if (p.rested) continue;
            p.vel = p.vel.add(0, -POD_GRAVITY, 0).scale(POD_DRAG);
            // A pod rests with its centre 0.7 of its half-height above the surface.
            if (p.vel.y < 0 && Double.isNaN(p.restY)) p.restY = surfaceUnder(p.pos.x, p.pos.z, calyxFloor().y) + p.hy * 0.7;
            Vec3 next = p.pos.add(p.vel);
            if (!Double.isNaN(p.restY) && next.y <= p.restY) {
                // A hard landing bounces; a soft one stops the pod.
                next = new Vec3(next.x, p.restY, next.z);
                // Only landings faster than 0.13 blocks per tick bounce. A bounce keeps 30% of the
                // vertical speed and 42% of the horizontal. Because gravity adds speed on each
                // fall, a pod can bounce more than once before a soft landing stops it.
                if (p.vel.y < -0.13) {
                    p.vel = new Vec3(p.vel.x * 0.42, -p.vel.y * 0.30, p.vel.z * 0.42);
                    p.spin *= 0.5;
                    sound(next, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.35f, 0.8f + rnd.nextFloat() * 0.3f);
                } else {
                    p.vel = Vec3.ZERO;
                    p.spin = 0;
                    p.rested = true;
                }
            }
            p.pos = next;
            p.yaw += p.spin;
        }
    }

    private void advanceWaves() {
        Vec3 c = calyxFloor();
        for (Wave w : waves) {
            float k = (age - w.born) / (float) beat(SHOCK_TICKS);
            // Finished waves are skipped, so their rims stay at the last radius and renderWaves
            // hides them by k.
            if (k > 1f) continue;
            // Over its life the ring grows from 0.6 to 9.6 hood radii.
            float r = (float) (calyxRadius() * (0.6 + k * 9.0));
            for (int i = 0; i <= SHOCK_SEGS; i++) {
                double a = i * (2.0 * Math.PI / SHOCK_SEGS);
                w.rim[i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r).add(0, 0.06, 0);
            }
        }
    }

    // ---- render: the front-most pass ---------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderDrain(buffer, cam, camLeft, camUp, t);
        renderRoot(buffer, cam, camLeft, camUp, t);
        renderStalkLight(buffer, cam, camLeft, camUp, t);
        renderSpines(buffer, cam, camLeft, camUp, t);
        renderSeam(buffer, cam, t);
        renderHeart(buffer, cam, t);
        renderWaves(buffer, cam, camLeft, camUp, t);
    }

    private void renderDrain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        int drawEnd = beat(DRAW_END);
        // A null first rim node means drawRim has not run yet. The three extra ticks let the rim
        // stay visible slightly past the draw.
        if (t > drawEnd + 3 || drainRim[0] == null) return;
        float k = Math.min(1f, t / (float) drawEnd);
        float a = 0.55f * (1f - k * 0.3f) * fade;
        float width = (float) (userReach() * 0.14);
        for (int i = 0; i < DRAIN_SEGS; i++) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, drainRim[i], drainRim[i + 1], width, LIME, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, drainRim[i], drainRim[i + 1], width * 0.4f, POLLEN, a);
        }
        Vec3 c = casterGround();
        FxGeometry.glyph(buffer, cam, c.x, c.y + 0.06 + 0.01, c.z, (float) (userReach() * (0.9 + 0.5 * k)),
                6, (float) (userReach() * 0.10), t * 0.05, LEAF, 0.4f * k * fade, true);
    }

    private void renderRoot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (rootPath[0] == null) return;
        int sowStart = beat(SOW_START);
        int sowEnd = beat(SOW_END);
        float k = Math.min(1f, Math.max(0f, (t - sowStart) / (float) Math.max(1, sowEnd - sowStart)));
        float tail = Math.min(1f, Math.max(0f, 1f - (t - sowEnd) / (float) beat(ROOT_FADE)));
        if (k <= 0f || tail <= 0f) return;
        // At least one segment is drawn. lit never exceeds ROOT_NODES − 1, so rootPath[i + 1]
        // stays in bounds.
        int lit = Math.max(1, (int) (k * (ROOT_NODES - 1)));
        for (int i = 0; i < lit; i++) {
            float a = 0.80f * tail * fade * (0.45f + 0.55f * (i / (float) (ROOT_NODES - 1)));
            FxGeometry.segment(buffer, cam, camLeft, camUp, rootPath[i], rootPath[i + 1], 0.22f, LEAF, a * 0.6f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, rootPath[i], rootPath[i + 1], 0.09f, LIME, a);
        }
        Vec3 tip = rootPath[Math.min(ROOT_NODES - 1, lit)];
        FxGeometry.ring(buffer, cam, tip.x, tip.y, tip.z, 0.5f + 0.4f * (float) Math.sin(t * 0.8), 0.14f, WHITE, 0.7f * tail * fade, 18);
    }

    private void renderStalkLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float up = stalkUp(t);
        float wither = witherFade(t);
        if (up <= 0.02f || wither <= 0.02f) return;
        double sag = stalkSag(t);
        // Bright while the hood forms, dimming to a floor afterward.
        float lit = Math.max(0.25f, 1.0f - (t - beat(HOOD_START)) / (float) beat(10));
        float a = 0.55f * lit * wither * fade;
        if (a <= 0.03f) return;
        Vec3 prev = stalkPoint(0.0, sag);
        for (int i = 1; i <= STALK_NODES; i++) {
            double s = up * i / STALK_NODES;
            Vec3 at = stalkPoint(s, sag);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, (float) (targetReach() * 0.05),
                    LIME, a * (0.4f + 0.6f * (float) s));
            prev = at;
        }
    }

    private void renderSpines(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float l = lean(t);
        float wither = witherFade(t);
        // The ribs fade out with the flower.
        if (wither <= 0.02f) return;
        float pull = strain(t);
        for (Vane v : vanes) {
            float g = grow(v, t) * wither;
            if (g <= 0.02f) continue;
            Vec3 prev = spine(v, 0.0, g, l);
            for (int i = 1; i <= SPINE_SEGS; i++) {
                double u = i / (double) SPINE_SEGS;
                Vec3 at = spine(v, u, g, l);
                float a = (0.30f + 0.45f * seam) * fade * (float) (0.4 + 0.6 * u);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, (float) (v.width * 0.16), PETAL, a);
                prev = at;
            }
            // A spark at each leaf's tip.
            FxGeometry.spark(buffer, cam, camLeft, camUp, prev.x, prev.y, prev.z, 0.14f + 0.10f * pull, WHITE, LIME, (0.5f + 0.5f * seam) * fade);
        }
    }

    /**
     * The hood's margin as it closes: a glowing ring around the target's center
     * at the lip height, with a disc and a spiral climbing toward the head. It is
     * a closed-form circle, not derived from the live spines.
     */
    private void renderSeam(VertexConsumer buffer, Vec3 cam, float t) {
        float wither = witherFade(t);
        float a = seam * wither;
        if (a <= 0.05f) return;
        double reach = targetReach();
        Vec3 c = calyxFloor();
        Vec3 hem = c.add(0, reach * HEM_LIFT, 0);
        float r = hemRadius(t);
        float pull = strain(t);
        FxGeometry.ringDir(buffer, cam, hem.x, hem.y, hem.z, new Vec3(0, 1, 0), r, (float) (reach * 0.09), GOLD, 0.65f * a * fade, 26);
        // A disc over the seal line, brightening with the strain, and a spiral winding up.
        FxGeometry.disc(buffer, cam, hem.add(0, reach * 0.03, 0), new Vec3(0, 1, 0), r * 0.95f, 22, WHITE, GOLD, 0.32f * a * pull * fade, 0f);
        FxGeometry.spiralDir(buffer, cam, hem.x, hem.y, hem.z, new Vec3(0, 1, 0), calyxRadius() * 0.9f, (float) Math.max(reach * 0.5, head().y - hem.y), 1.1f, t * 0.09f, (float) (reach * 0.06), POLLEN, 0.26f * a * fade, 30, 1);
    }

    private void renderHeart(VertexConsumer buffer, Vec3 cam, float t) {
        if (heart <= 0.03f) return;
        double reach = targetReach();
        Vec3 c = calyxFloor();
        // The column's height follows the decaying heart.
        Vec3 top = c.add(0, reach * 6.5 * heart, 0);
        float r = (float) (reach * 0.55);
        // Three nested tapered columns, outer to core.
        FxGeometry.cylinder(buffer, cam, c, top, r * 1.60f, r * 0.50f, 18, LEAF, LIME, 0.20f * heart * fade, 0f);
        FxGeometry.cylinder(buffer, cam, c, top, r * 0.80f, r * 0.22f, 14, LIME, WHITE, 0.45f * heart * fade, 0.02f);
        FxGeometry.cylinder(buffer, cam, c, top, r * 0.30f, r * 0.08f, 10, WHITE, POLLEN, 0.90f * heart * fade, 0.05f);

        float spread = 1f - heart;
        // The cap rises and widens as the heart decays.
        Vec3 cap = c.add(0, reach * (1.5 + 5.6 * spread), 0);
        float capR = (float) (calyxRadius() * (0.55 + 3.0 * spread));
        FxGeometry.disc(buffer, cam, cap, new Vec3(0, 1, 0), capR, 26, POLLEN, GOLD, 0.30f * heart * fade, 0f);
        FxGeometry.ringDir(buffer, cam, cap.x, cap.y, cap.z, new Vec3(0, 1, 0), capR, (float) (reach * 0.10), GOLD, 0.5f * heart * fade, 30);
        FxGeometry.disc(buffer, cam, c.add(0, FLOOR_LIFT + 0.01, 0), new Vec3(0, 1, 0), (float) (calyxRadius() * (1.0 + 2.2 * spread)), 26, POLLEN, LIME, 0.5f * heart * fade, 0f);
    }

    private void renderWaves(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Wave w : waves) {
            float k = (t - w.born) / (float) beat(SHOCK_TICKS);
            if (k <= 0f || k >= 1f || w.rim[0] == null) continue;
            float a = (1f - k) * (1f - k) * fade;
            float width = (float) (targetReach() * 0.16 * (1f - k * 0.5f));
            for (int i = 0; i < SHOCK_SEGS; i++) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, w.rim[i], w.rim[i + 1], width, LIME, 0.5f * a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, w.rim[i], w.rim[i + 1], width * 0.4f, POLLEN, a);
            }
        }
    }

    // ---- solid geometry -------------------------------------------------------------

    /** How far the stalk's middle sags as it withers, in blocks. */
    private double stalkSag(float t) {
        // Sag rises from 0 to a quarter of the stalk's height as it withers.
        return (1f - witherFade(t)) * (head().y - stalkFoot().y) * 0.25;
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderStalk(fog, cam, t);
        renderVanes(fog, cam, t);
        renderShreds(fog, cam, t);
        renderPods(fog, cam, t);
    }

    /** The stalk: tapering toward the head, swollen at the throat, browning and sagging as it withers. */
    private void renderStalk(VertexConsumer fog, Vec3 cam, float t) {
        float up = stalkUp(t);
        float wither = witherFade(t);
        if (up <= 0.02f || wither <= 0.02f) return;
        // One green end to end, shifting to the withered tone; the underside stays deeper.
        int body = FxGeometry.lerpColor(LEAF, WITHERED, 1f - wither);
        int under = FxGeometry.lerpColor(DARK_LEAF, WITHERED, 1f - wither);
        double sag = stalkSag(t);
        float foot = (float) (targetReach() * 0.17);
        float a = 0.95f * fade;
        Vec3 prev = stalkPoint(0.0, sag);
        for (int i = 1; i <= STALK_NODES; i++) {
            double s = up * i / STALK_NODES;
            Vec3 at = stalkPoint(s, sag);
            // Tapers to just over half its foot radius at the head.
            float ra = foot * (float) (1.0 - 0.45 * (i - 1) / STALK_NODES);
            float rb = foot * (float) (1.0 - 0.45 * i / STALK_NODES);
            FxGeometry.cylinder(fog, cam, prev, at, ra, rb, 8, under, body, a, a);
            prev = at;
        }
        // The throat swells at the flower end: the node the hood is rooted to.
        float throat = throatR() * up;
        // The throat cone points downward into the stalk top and scales with climb progress, so it
        // is absent until the stalk rises.
        FxGeometry.cylinder(fog, cam, prev.add(0, throat * 0.9, 0), prev, throat * 0.35f, throat, 12, under, body, a, a);
    }

    /**
     * The leaves, each tapering to a tip. Each strip cups toward the vertical
     * axis through the head so the hood curls around the body.
     */
    private void renderVanes(VertexConsumer fog, Vec3 cam, float t) {
        float l = lean(t);
        float wither = witherFade(t);
        if (wither <= 0.02f) return;
        int shade = FxGeometry.lerpColor(LEAF, WITHERED, 1f - wither);
        int deep = FxGeometry.lerpColor(DARK_LEAF, WITHERED, 1f - wither);
        Vec3 axis = head();
        for (Vane v : vanes) {
            float g = grow(v, t) * wither;
            if (g <= 0.02f) continue;
            Vec3 prev = spine(v, 0.0, g, l);
            float prevW = vaneWidth(v, 0.0, g);
            for (int i = 1; i <= SPINE_SEGS; i++) {
                double u = i / (double) SPINE_SEGS;
                Vec3 at = spine(v, u, g, l);
                float w = vaneWidth(v, u, g);
                // run = direction along the leaf, from the previous node to this one.
                Vec3 run = unit(at.subtract(prev), new Vec3(0, -1, 0));
                // If the run is vertical its cross product with up is zero, so side falls back to
                // the leaf's horizontal perpendicular.
                Vec3 side = unit(run.cross(new Vec3(0, 1, 0)), new Vec3(-v.inward.z, 0, v.inward.x));
                // Cup toward the axis, with the along-run part projected out so
                // it stays perpendicular to the run.
                Vec3 toAxis = new Vec3(axis.x - at.x, 0, axis.z - at.z);
                // When the node lies on the axis, or the run points at it, the cup falls back to
                // the leaf's inward direction.
                Vec3 cup = unit(toAxis.subtract(run.scale(toAxis.dot(run))), v.inward);
                FxGeometry.ridgeSpan(fog, cam, prev, at, side.scale(prevW), side.scale(w),
                        cup.scale(prevW * VANE_CUP), cup.scale(w * VANE_CUP), shade, deep, 0.95f * fade, 0.95f * fade);
                prev = at;
                prevW = w;
            }
        }
    }

    private void renderShreds(VertexConsumer fog, Vec3 cam, float t) {
        for (Shred s : shreds) {
            float aged = Math.min(1f, (t - s.born) / (float) beat(SHRED_BROWN));
            int c0 = FxGeometry.lerpColor(PETAL, WITHERED, aged);
            int c1 = FxGeometry.lerpColor(LEAF, WITHERED, aged);
            // Roll is computed in closed form from the birth tick, so a partial-tick t renders
            // smoothly. A rested shred lies unrolled.
            double roll = s.rested ? 0 : s.spin * (t - s.born);
            // Spin in flight: rotate the width direction round the axis.
            Vec3 side = s.rested
                    ? unit(new Vec3(-s.axis.z, 0, s.axis.x), new Vec3(1, 0, 0))
                    : unit(s.roll.cross(s.axis), new Vec3(1, 0, 0));
            Vec3 up = unit(s.axis.cross(side), new Vec3(0, 1, 0));
            Vec3 across = unit(side.scale(Math.cos(roll)).add(up.scale(Math.sin(roll))), side);
            Vec3 cup = unit(s.axis.cross(across), new Vec3(0, 1, 0));
            Vec3 a = s.pos.subtract(s.axis.scale(s.len * 0.5));
            Vec3 b = s.pos.add(s.axis.scale(s.len * 0.5));
            Vec3 mid = s.pos;
            // Widest amidships, narrowing to a point at the far end.
            float w = s.width * (s.rested ? 1.15f : 1f);
            FxGeometry.ridgeSpan(fog, cam, a, mid, across.scale(w * 0.35), across.scale(w), cup.scale(w * 0.1), cup.scale(w * 0.30f), c0, c1, 0.92f * fade, 0.92f * fade);
            FxGeometry.ridgeSpan(fog, cam, mid, b, across.scale(w), across.scale(w * 0.06), cup.scale(w * 0.30f), cup.scale(w * 0.02), c0, c1, 0.92f * fade, 0.92f * fade);
        }
    }

    private void renderPods(VertexConsumer fog, Vec3 cam, float t) {
        for (Pod p : pods) {
            // Interpolate the spin in flight; a rested pod keeps its last yaw.
            double yaw = p.rested ? p.yaw : p.yaw + p.spin * (t - age);
            FxGeometry.boulder(fog, cam, p.pos, p.hx, p.hy, p.hz, 0.30f, p.seed, yaw,
                    DARK_LEAF, SOIL, 0.95f * fade);
        }
    }

    /** How much of the flower is still standing, 1 fresh to 0 gone. */
    private float witherFade(float t) {
        int start = beat(WITHER_START);
        if (t < start) return 1f;
        // Fade drops from 1 to 0 over WITHER_TICKS beats and then stays at 0. Every flower part
        // returns early below 0.02.
        return Math.max(0f, 1f - (t - start) / (float) beat(WITHER_TICKS));
    }
}
