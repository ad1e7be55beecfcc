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
 * Mind Reader: thoughts unfurl from the user's brow, three boxed futures of the target form in a row off to one side,
 * then collapse back into the target one by one, leaving a lock-on line to a mark and a ring on the ground.
 */
final class MindReaderFx extends AbstractMoveFx {
    private static final int PLAIN_WHITE = 0xFFFFFFFF;
    private static final int WARM_WHITE = 0xFFFFF4E2;
    private static final int PALE_TRAIL = 0xFFFFE9A8;
    private static final int GOLD = 0xFFFFC53A;

    private static final int NOMINAL = 44;
    private static final int STILL_END_N = 10;
    private static final int READ_END_N = 24;
    private static final int CLOSE_END_N = 34;
    private static final int HOLD_N = 36;

    private static final int FUTURES = 3;
    private static final int THOUGHTS = 3;
    private static final int THOUGHT_GAP = 3;
    private static final float THOUGHT_LIFE = 7.0F;
    private static final float APPEAR_TICKS = 3.0F;
    private static final float CLOSE_TICKS = 3.0F;
    private static final double STEP = 1.15;
    private static final int BAR_SIDES = 5;
    private static final float BOX_BAR = 0.045F;
    private static final float THREAD_BAR = 0.035F;
    private static final int DASHES = 9;
    private static final int BEAD_PERIOD = 6;
    private static final float BEAD_TICKS = 4.0F;
    private static final int RING_TICKS = 4;
    private static final double LIFT = 0.05;

    /** The tick the still phase ends (10/44 of the duration). */
    private final int stillEnd;
    /** First tick each future is formed. */
    private final int[] futureTick = new int[FUTURES];
    /** First tick each future starts to collapse. */
    private final int[] closeTick = new int[FUTURES];
    /** The tick the mark opens. */
    private final int holdStart;

    /** +1 or -1: which side of the target the futures all line up on. */
    private int side;
    /** Futures collapsed into the target so far. */
    private int arrived;

    private float ringFlash;
    private float swallow;
    private boolean held;
    /** Per-tick cache of the ground height under the target. */
    private int floorAge = -1;
    private double floorY;

    MindReaderFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Phase ends come from beat(), which scales the 44-tick layout to the real duration; a
        // 22-tick effect gives stillEnd 5, and the floor of 4 keeps the still phase long enough
        // for the first thoughts.
        this.stillEnd = Math.max(4, beat(STILL_END_N));
        // Splits the read window evenly among the futures, at least 2 ticks apart; for 44 ticks
        // this is (24 - 10) / 3 = 4, so futures form at 10, 14 and 18.
        int readGap = Math.max(2, (beat(READ_END_N) - stillEnd) / FUTURES);
        for (int i = 0; i < FUTURES; i++) {
            futureTick[i] = stillEnd + i * readGap;
        }
        // The read window is stretched so the last future has APPEAR_TICKS to form; for 44 ticks
        // this is max(18 + 3, 24) = 24.
        int readEnd = Math.max(futureTick[FUTURES - 1] + Math.round(APPEAR_TICKS), beat(READ_END_N));
        int closeGap = Math.max(2, (beat(CLOSE_END_N) - readEnd) / FUTURES);
        for (int i = 0; i < FUTURES; i++) {
            // Futures close in reverse order, the farthest first: for 44 ticks closeGap is (34 -
            // 24) / 3 = 3, so closeTick is {30, 27, 24}.
            closeTick[FUTURES - 1 - i] = readEnd + i * closeGap;
        }
        // The hold waits until future 0, the last to close, has had APPEAR_TICKS to collapse
        // (max(33, 36) = 36 for 44 ticks), but opens no later than three ticks before the end so
        // the mark is seen.
        this.holdStart = Math.min(duration - 3,
                Math.max(closeTick[0] + Math.round(APPEAR_TICKS), beat(HOLD_N)));
        this.side = 1;
    }

    private int beat(int nominal) {
        // Rounds in float before taking the floor of 1, so no scaled beat reaches tick 0, which
        // onTick never sees; 10 over 30 ticks gives round(6.82) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0.0F ? 0.0F : Math.min(1.0F, k);
    }

    /** Smoothstep ease. */
    private static float ease(float k) {
        float c = clamp01(k);
        return c * c * (3.0F - 2.0F * c);
    }

    /** Point just ahead of the user's head; falls back to the source when the head pose is missing or too far off. */
    private Vec3 brow() {
        Entity u = userEntity();
        if (u == null) {
            return source;
        }
        Vec3 h = RigPose.part(u.getId(), PokemonRig.Role.HEAD);
        if (h == null) {
            return source;
        }
        float growth = bodyGrowth(u);
        // Reject a head pose that is implausibly far from the source.
        double window = u.getBbHeight() * growth * 1.5 + u.getBbWidth();
        // Compares squared distances, which avoids a square root and keeps the test exact.
        if (h.distanceToSqr(source) >= window * window) {
            return source;
        }
        // Push slightly forward along the flattened heading.
        return h.add(flatDir().scale(u.getBbWidth() * growth * 0.3));
    }

    /** Posed target box if there is one, else the plain target box. */
    private AABB drawn() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Larger footprint side of the target; the spacing unit for the futures. */
    private double bodyW() {
        AABB b = drawn();
        return Math.max(b.getXsize(), b.getZsize());
    }

    /** The move's heading flattened onto the ground plane. */
    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // A heading that is straight up or down has no horizontal part; +X is used so normalize
        // never divides by zero.
        return flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
    }

    /** The horizontal side axis the futures line up along. */
    private Vec3 across() {
        Vec3 f = flatDir();
        // Rotates the flat heading a quarter turn about Y, so the row stands at right angles to
        // the move; side mirrors it.
        return new Vec3(-f.z, 0.0, f.x).scale(side);
    }

    /** Picks the side the futures all lie on, deterministically from the entity ids. */
    private void chooseSide() {
        Entity u = userEntity();
        Entity t = targetEntity();
        // Mixing both ids with large odd multipliers and the class-name hash makes a pair of
        // entities always get the same side, while bit 33 gives an even split across pairs.
        // Missing entities count as id 0.
        long k = ((t != null ? t.getId() : 0L) * -7046029254386353131L
                + (u != null ? u.getId() : 0L) * 7146057691288625177L)
                ^ getClass().getName().hashCode();
        side = ((k >>> 33) & 1L) == 0L ? 1 : -1;
    }

    /** Point on the target's near face at about 62% of its height, where the lock-on line ends. */
    private Vec3 mark() {
        AABB b = drawn();
        Vec3 c = b.getCenter();
        return new Vec3(c.x, b.minY + b.getYsize() * 0.62, c.z)
                .subtract(flatDir().scale(bodyW() * 0.5));
    }

    /** Floor under the target, cached per tick. */
    private double targetFloor() {
        // floorAge starts at -1 so the first call always samples the ground; later calls in the
        // same tick reuse floorY.
        if (floorAge != age) {
            floorAge = age;
            floorY = groundAt(targetCenter.x, targetCenter.z).y;
        }
        return floorY;
    }

    /** How far future i has collapsed back (0 = out in line, 1 = fully home). */
    private float home(int i, float t) {
        // Negative before closeTick and clamped, so a future stays fully out until it starts to
        // close, then settles home in CLOSE_TICKS.
        return ease((t - closeTick[i]) / CLOSE_TICKS);
    }

    /** Appearance of future i: 0 = unformed, 1 = fully formed. */
    private float appeared(int i, float t) {
        return clamp01((t - futureTick[i]) / APPEAR_TICKS);
    }

    /**
     * The box future i occupies at time t. It stands in a row to one side of the target,
     * then glides back into the target box as it closes, sitting on the ground beneath it at the target's own clearance.
     */
    private AABB future(int i, float t) {
        AABB b = drawn();
        Vec3 c = b.getCenter();
        // Future i stands i + 1 steps of 1.15 body widths out, so the row never overlaps the
        // target, and it slides in as home goes to 1.
        double out = bodyW() * STEP * (i + 1) * (1.0F - home(i, t)); // further collapsed → closer in.
        Vec3 at = new Vec3(c.x, 0.0, c.z).add(across().scale(out));
        // Clamped at 0 so a target sunk below the sampled floor does not push the futures
        // underground.
        double clearance = Math.max(0.0, b.minY - targetFloor()); // the target's own height above its floor.
        double floor = groundAt(at.x, at.z).y + clearance;
        double hx = b.getXsize() * 0.5;
        double hz = b.getZsize() * 0.5;
        return new AABB(at.x - hx, floor, at.z - hz, at.x + hx, floor + b.getYsize(), at.z + hz);
    }

    /**
     * Fades a future in as it appears and out over the last 30% of its collapse.
     */
    private float futureAlpha(int i, float t) {
        float in = appeared(i, t);
        if (in <= 0.0F) {
            return 0.0F;
        }
        float h = home(i, t);
        // Full alpha until 70% home, then a linear fade to 0 at fully home; at h = 0.85 alpha is
        // 0.5.
        float left = h < 0.7F ? 1.0F : 1.0F - (h - 0.7F) / 0.3F;
        return in * Math.max(0.0F, left) * fade;
    }

    @Override
    protected void onTick() {
        ringFlash *= 0.82F;
        swallow *= 0.8F;

        // The opening beat runs on tick 1, so age is taken to start at 1 here.
        if (age == 1) {
            still();
        }
        if (age <= stillEnd) {
            thoughtTick();
        }
        for (int i = 0; i < FUTURES; i++) {
            if (age == futureTick[i]) {
                seen(i);
            }
            // Fires APPEAR_TICKS after the close starts, matching CLOSE_TICKS, when home() reaches
            // 1 and the future has faded out.
            if (age == closeTick[i] + Math.round(APPEAR_TICKS)) {
                swallowed(i);
            }
        }
        // The held flag makes hold() run once even though the age test stays true.
        if (age >= holdStart && !held) {
            hold();
        }
        // The bead note fires on holdStart and every BEAD_PERIOD ticks after, in step with the
        // bead drawn in drawThreads.
        if (held && (age - holdStart) % BEAD_PERIOD == 0) {
            beadTick();
        }
    }

    /** Opening beat: pick the side, channel, and go still. */
    private void still() {
        chooseSide();
        channelSelf(duration - 2); // channel for almost the whole effect.
        Vec3 at = brow();
        sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.35F, 0.9F);
        sound(at, SoundEvents.PLAYER_BREATH, 0.4F, 0.6F);
    }

    /** During the still phase a thought leaves the brow every THOUGHT_GAP ticks, THOUGHTS in all. */
    private void thoughtTick() {
        // Thoughts leave on ticks 1, 4 and 7; k counts them, and the check stops it after
        // THOUGHTS.
        int k = (age - 1) / THOUGHT_GAP;
        if ((age - 1) % THOUGHT_GAP != 0 || k >= THOUGHTS) {
            return;
        }
        Vec3 at = brow();
        // each thought a touch higher in pitch.
        sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.18F, 1.5F + k * 0.12F);
        mote(at.add(dir.scale(0.10)), dir.scale(0.06).add(jitter(0.01)),
                6, 0.035F * scale, PLAIN_WHITE, WARM_WHITE, 0.0F, 0.92F);
    }

    /** Future i appears: a note and motes rising from its base. */
    private void seen(int i) {
        // Read at the tick of forming, when home is 0, so the motes rise from the box at its full
        // distance out.
        AABB f = future(i, age);
        Vec3 c = f.getCenter();
        sound(c, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22F, 1.1F + i * 0.15F);
        for (int k = 0; k < 4; k++) {
            mote(new Vec3(f.minX + rnd.nextDouble() * f.getXsize(), f.minY + 0.05,
                            f.minZ + rnd.nextDouble() * f.getZsize()),
                    new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.04, 0.0),
                    8 + rnd.nextInt(4), 0.035F * scale, WARM_WHITE, PALE_TRAIL, 0.0F, 0.94F);
        }
    }

    /** Future i has collapsed into the target: flash, sounds, a little shake and motes pulled into the body. */
    private void swallowed(int i) {
        // arrived counts up over the close order, so the pitch rises with each swallow whatever
        // the future's index.
        arrived++;
        ringFlash = 1.0F;
        swallow = 1.0F;
        Vec3 c = drawn().getCenter();
        sound(c, SoundEvents.CHAIN_HIT, 0.4F, 1.3F + arrived * 0.15F);
        sound(c, SoundEvents.NOTE_BLOCK_BIT.value(), 0.2F, 0.9F + arrived * 0.2F);
        traumaNear(0.04F, 16.0);
        Vec3 in = across().scale(-1.0); // from the futures' side in toward the body.
        for (int k = 0; k < 6; k++) {
            Vec3 at = onTargetBody();
            mote(at, in.scale(0.04).add(jitter(0.015)),
                    8, 0.035F * scale, PLAIN_WHITE, PALE_TRAIL, 0.0F, 0.92F);
        }
    }

    /** All futures home: the mark locks on. */
    private void hold() {
        held = true;
        sound(mark(), SoundEvents.BEACON_POWER_SELECT, 0.35F, 0.8F);
    }

    /** Periodic soft note while the mark is held. */
    private void beadTick() {
        sound(brow(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.08F, 1.9F);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawThoughts(buffer, cam, t);
        drawFutures(buffer, cam, t);
        drawThreads(buffer, cam, camLeft, camUp, t);
        drawFloor(buffer, cam, camLeft, camUp, t);
    }

    /** Rings unfurling from the brow out along the move's direction. */
    private void drawThoughts(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 from = brow();
        double run = Math.max(bodyW(), surfaceDist * 0.45); // how far a thought travels out ahead.
        float w = (float) (bodyW() * 0.06);
        for (int k = 0; k < THOUGHTS; k++) {
            // Each ring starts on the tick its thought sound fired and lives THOUGHT_LIFE ticks;
            // the sine keeps alpha 0 at both ends.
            float life = (t - (1 + k * THOUGHT_GAP)) / THOUGHT_LIFE;
            if (life <= 0.0F || life >= 1.0F) {
                continue;
            }
            Vec3 at = from.add(dir.scale(run * ease(life)));
            float r = (float) (bodyW() * (0.12 + 0.45 * life));
            float a = (float) Math.sin(life * Math.PI) * 0.65F * fade;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r, w, WARM_WHITE, a, 18);
        }
    }

    /**
     * Wireframe boxes for each visible future, their uprights growing from the base as the future appears.
     */
    private void drawFutures(VertexConsumer buffer, Vec3 cam, float t) {
        float bar = (float) (bodyW() * BOX_BAR);
        for (int i = 0; i < FUTURES; i++) {
            float a = futureAlpha(i, t);
            // Skips near-invisible futures so no geometry is sent for them.
            if (a <= 0.02F) {
                continue;
            }
            AABB f = future(i, t);
            float grow = appeared(i, t); // the top rises from the ground as it forms.
            // Uprights and top edge grow from the base while the future forms; the base edges draw
            // at full size from the start.
            double top = f.minY + f.getYsize() * grow;
            Vec3[] lo = new Vec3[]{
                    new Vec3(f.minX, f.minY, f.minZ), new Vec3(f.maxX, f.minY, f.minZ),
                    new Vec3(f.maxX, f.minY, f.maxZ), new Vec3(f.minX, f.minY, f.maxZ)};
            Vec3[] hi = new Vec3[4];
            for (int k = 0; k < 4; k++) {
                hi[k] = new Vec3(lo[k].x, top, lo[k].z);
            }
            for (int k = 0; k < 4; k++) {
                // Wraps the last corner back to the first to close each square.
                int n = (k + 1) % 4;
                FxGeometry.cylinder(buffer, cam, lo[k], lo[n], bar, bar, BAR_SIDES,
                        PALE_TRAIL, PALE_TRAIL, 0.85F * a, 0.85F * a);
                FxGeometry.cylinder(buffer, cam, hi[k], hi[n], bar, bar, BAR_SIDES,
                        WARM_WHITE, WARM_WHITE, 0.85F * a, 0.85F * a);
                FxGeometry.cylinder(buffer, cam, lo[k], hi[k], bar * 0.8F, bar * 0.8F, BAR_SIDES,
                        PALE_TRAIL, WARM_WHITE, 0.7F * a, 0.85F * a);
            }
        }
    }

    /**
     * Dashed threads from the brow to each visible future; once the last future starts closing, a solid line
     * to the mark, thicker and carrying a sliding bead while held.
     */
    private void drawThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 from = brow();
        float bar = (float) (bodyW() * THREAD_BAR);

        // Dashed thread from the brow to each visible future.
        for (int i = 0; i < FUTURES; i++) {
            float a = futureAlpha(i, t);
            if (a <= 0.02F) {
                continue;
            }
            AABB f = future(i, t);
            dashed(buffer, cam, from, f.getCenter(), bar, 0.55F * a);
        }

        // Future FUTURES - 1 is the first to close, so the solid line starts with the first
        // collapse.
        if (t < closeTick[FUTURES - 1]) {
            return;
        }
        float in = clamp01((t - closeTick[FUTURES - 1]) / CLOSE_TICKS);
        // thicker once held.
        float weight = held ? 1.6F : 1.0F;
        Vec3 to = mark();
        FxGeometry.cylinder(buffer, cam, from, to, bar * 0.6F * weight, bar * weight,
                BAR_SIDES, WARM_WHITE, PLAIN_WHITE, 0.55F * in * fade, 0.9F * in * fade);
        if (held) {
            // a bead slides along the line over BEAD_TICKS of every BEAD_PERIOD.
            float k = ((t - holdStart) % (float) BEAD_PERIOD) / BEAD_TICKS;
            if (k >= 0.0F && k <= 1.0F) {
                Vec3 at = from.lerp(to, ease(k));
                FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                        at.x, at.y, at.z, bar * 5.0F, bar * 1.5F, 4, PLAIN_WHITE, GOLD, 0.6F * fade, t * 0.3F);
            }
        }
    }

    /** Dashed line from a to b: every other one of DASHES segments. */
    private void dashed(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, float bar, float alpha) {
        // d steps over even segments only, so for 9 segments the five dashes 0, 2, 4, 6 and 8 are
        // drawn, starting and ending at the endpoints.
        for (int d = 0; d < DASHES; d += 2) {
            Vec3 p = a.lerp(b, d / (double) DASHES);
            Vec3 q = a.lerp(b, (d + 1) / (double) DASHES);
            FxGeometry.cylinder(buffer, cam, p, q, bar, bar, BAR_SIDES,
                    WARM_WHITE, WARM_WHITE, alpha, alpha);
        }
    }

    /** Ground ring under the target that tightens with each collapsed future, a widening ring on each swallow, and four tick marks once held. */
    private void drawFloor(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // No ring until the first swallow has happened.
        if (arrived == 0) {
            return;
        }
        Vec3 c = drawn().getCenter();
        double y = targetFloor() + LIFT;
        // Fades in over 4 ticks from when the first future to close is fully home, the same tick
        // as the first swallow.
        float in = clamp01((t - closeTick[FUTURES - 1] - CLOSE_TICKS) / 4.0F);
        // Shrinks by a quarter body width per swallow, from 1.45 to 0.70 after all three; the
        // flash briefly widens it.
        float r = (float) (bodyW() * (1.45 - 0.25 * arrived + 0.35 * ringFlash));
        float band = (float) (bodyW() * 0.06);
        float a = (0.45F + 0.45F * ringFlash) * in * fade;
        FxGeometry.ring(buffer, cam, c.x, y, c.z, r, band, WARM_WHITE, a, 26);

        // the swallow: a thin ring widening out as it fades.
        if (swallow > 0.03F) {
            // The outer ring grows as swallow decays, up to 1.6 times r.
            FxGeometry.ring(buffer, cam, c.x, y, c.z, r * (1.0F + (1.0F - swallow) * 0.6F), band * 0.6F,
                    PALE_TRAIL, 0.5F * swallow * fade, 26);
        }
        if (!held) {
            return;
        }
        // the mark: four tick marks across the ring at the quadrants.
        Vec3 f = flatDir();
        Vec3 s = new Vec3(-f.z, 0.0, f.x);
        double tick = bodyW() * 0.22;
        Vec3[] outs = new Vec3[]{f, f.scale(-1.0), s, s.scale(-1.0)};
        for (Vec3 o : outs) {
            // The small lift over the ring keeps the tick marks from z-fighting with it.
            Vec3 p = new Vec3(c.x, y + 0.005, c.z).add(o.scale(r - tick * 0.5));
            Vec3 q = new Vec3(c.x, y + 0.005, c.z).add(o.scale(r + tick * 0.5));
            FxGeometry.segment(buffer, cam, camLeft, camUp, p, q, band * 1.4F, PLAIN_WHITE, 0.8F * fade);
        }
    }
}
