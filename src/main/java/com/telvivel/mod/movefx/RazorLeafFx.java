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
 * Razor Leaf: the caster whets a glow of leaf motes, then flicks three ranks of spinning leaves at the
 * target. Body leaves cut into the victim and open a short-lived wound disc; the rest fly past. Every
 * leaf then drops, skids to rest on the ground and browns as the effect fades.
 */
final class RazorLeafFx extends AbstractMoveFx {

    // palette — leaf / dark leaf, vein, cut highlight, chip
    private static final int LEAF = 0xFF3FA13A, LEAF_DARK = 0xFF16511D, VEIN = 0xFFB6FF57;
    private static final int CUT_WHITE = 0xFFF3FFE4, CHIP = 0xFF74C64A;

    // ── nominal beats, scaled to the actual duration ──
    private static final int NOMINAL = 50;
    private static final int WHET_END = 11;        // whetting ends
    private static final int RANK_FIRST = 12;      // first rank is thrown
    private static final int RANK_SPACING = 7;     // ticks between ranks
    private static final int RANKS = 3;
    private static final int[] RANK_COUNT = { 5, 6, 7 };
    private static final int FLIGHT = 6;
    private static final int BROWN_NOMINAL = 42;   // resting leaves start to brown
    private static final int THRUST_LAG = 4;       // caster thrust starts this many ticks before the first rank
    // tuning (nominal)
    private static final double LEAF_LEN = 0.34;   // × reach
    private static final float LEAF_W = 0.16F;     // × leaf length
    private static final double SPIN_RATE = 0.62;  // rad/tick
    private static final double SPIN_KEEN = 0.88;  // rad/tick, keen leaf spins faster
    private static final double FAN = 0.34;        // lateral bow × reach
    private static final double LIFT = 0.16;       // arc lift × reach (keen leaf stays lower)
    private static final float CUT_TICKS = 9F;     // wound life after a landing
    private static final int CUT_SIDES = 14;
    private static final double FALL_GRAVITY = 0.017;
    private static final double FALL_DRAG = 0.945;
    private static final double FALL_SKID = 0.35;
    private static final double FALL_REST = 0.04;
    private static final double FLOOR_LIFT = 0.04; // resting leaf rides the surface
    private static final double TWO_PI = Math.PI * 2D;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int whetEnd;
    private final int rankFirst;
    private final int rankSpacing;
    private final int brownAt;

    private static final class Leaf {
        int rank;
        double lane, spinPhase, spinRate, ex, ey, ez;
        boolean keen, inBody;
        int launch, land;
        boolean fired, done, resting;
        int cutAt = -1, downAt = -1;
        Vec3 from, to;                 // launch point / landing target
        Vec3 pos, prev, vel;           // free fall after landing
        double floor = Double.NaN;
        float len;
        Vec3 cutAxis;                  // flight direction at the cut
    }

    private final List<Leaf> leaves = new ArrayList<>();
    private final boolean[] rankFired = new boolean[RANKS];
    private final boolean[] rankLanded = new boolean[RANKS];
    private float whet, throwFlash;
    private int lastCutAt = -1;
    // sizes measured once per tick in onTick; renders reuse them
    private AABB casterNow;
    private double casterReachNow, victimSpanNow;

    RazorLeafFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // At least three ticks of whetting, however short the effect is.
        whetEnd = Math.max(3, beat(WHET_END));
        // The first rank is always thrown after whetting ends, even when rounding puts both beats
        // on the same tick.
        rankFirst = Math.max(whetEnd + 1, beat(RANK_FIRST));
        // The spacing is scaled like beat() but floored at 3 rather than 1. At duration 20, 7 × 20
        // / 50 = 2.8 rounds to 3, so ranks stay visibly apart. FLIGHT itself is never scaled.
        rankSpacing = Math.max(3, Math.round(RANK_SPACING * duration / (float) NOMINAL));
        // The floor keeps browning from starting before the last rank has landed. With nominal
        // beats, rankFirst 12 and spacing 7 put the floor at 12 + 14 + 6 + 2 = 34, so the nominal
        // 42 wins. The duration - 2 cap is applied last, so on short durations it can pull brownAt
        // below that floor.
        brownAt = Math.min(duration - 2, Math.max(rankFirst + 2 * rankSpacing + FLIGHT + 2, beat(BROWN_NOMINAL)));
        for (int r = 0; r < RANKS; r++) {
            int n = RANK_COUNT[r];
            for (int i = 0; i < n; i++) {
                Leaf l = new Leaf();
                l.rank = r;
                l.launch = rankFirst + r * rankSpacing;
                l.land = l.launch + FLIGHT;
                // Lanes spread evenly from -1 to 1 across the rank. With 5 leaves, i = 0..4 gives
                // -1, -0.5, 0, 0.5, 1.
                l.lane = n == 1 ? 0 : (2D * i / (n - 1)) - 1;   // -1..1 across the rank
                // With the counts 5, 6, 7, the keen leaf is index 2, 3 and 3. For 6 leaves it sits
                // just right of centre, at lane 0.2.
                l.keen = i == n / 2;                             // middle leaf of the rank is the keen one
                // Index 0, every third leaf after it, and the keen one fly into the body. For a
                // rank of 5 that is i = 0, 2 and 3.
                l.inBody = l.keen || (i % 3 == 0);               // the rest fly past the target
                // The landing point is drawn from the middle half of each box axis, so entry lines
                // aim into the body and not at a corner.
                l.ex = 0.25 + rnd.nextDouble() * 0.5;            // random body-local landing point
                l.ey = 0.25 + rnd.nextDouble() * 0.5;
                l.ez = 0.25 + rnd.nextDouble() * 0.5;
                l.spinPhase = rnd.nextDouble() * TWO_PI;
                // Each leaf spins at ±85..115% of its base rate, in a random direction.
                l.spinRate = (l.keen ? SPIN_KEEN : SPIN_RATE) * (0.85 + rnd.nextDouble() * 0.3)
                        * (rnd.nextBoolean() ? 1 : -1);
                leaves.add(l);
            }
        }
    }

    /**
     * Maps a tick on the 50-tick nominal timeline onto the actual duration, never below 1. For
     * example, 11 at duration 100 gives 22.
     */
    private int beat(int nominalTicks) {
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    // ─── measured parts ───

    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity u = userEntity();
        // With no posed box and no user entity, a box of 1.2 wide by 1.6 tall is built around
        // source. Most of it lies below source.
        return u != null ? drawnBox(u) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double measureCasterReach() {
        AABB box = casterBox();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box would make every reach-scaled size vanish, so the reach falls back to
        // 1.
        return longest > 1e-3 ? longest : 1;
    }

    private double measureVictimSpan() {
        AABB v = posedTargetBox();
        AABB box = v != null ? v : targetBox;
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        return longest > 1e-3 ? longest : 1;
    }

    /**
     * These getters prefer the values measured this tick. They measure on demand only before the
     * first onTick.
     */
    private AABB casterBox() {
        return casterNow != null ? casterNow : measureCaster();
    }

    private double casterReach() {
        return casterReachNow > 0 ? casterReachNow : measureCasterReach();
    }

    private double victimSpan() {
        return victimSpanNow > 0 ? victimSpanNow : measureVictimSpan();
    }

    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the aim is straight up or down it has no horizontal part, so +X stands in for it.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 innerOf(Leaf l) {
        return new Vec3(targetBox.minX + l.ex * targetBox.getXsize(),
                targetBox.minY + l.ey * targetBox.getYsize(),
                targetBox.minZ + l.ez * targetBox.getZsize());
    }

    /** The body entry point: where the line from the launch point to the inner landing point crosses
     *  the (slightly inflated) target box, or the inner point itself if it doesn't. */
    private Vec3 entryOf(Leaf l) {
        Vec3 inner = innerOf(l);
        Vec3 from = l.from != null ? l.from : source;
        // The box is inflated slightly so a line that grazes an edge still registers an entry. If
        // the line misses, the leaf aims at the inner point itself.
        return targetBox.inflate(0.05).clip(from, inner).orElse(inner);
    }

    /** Off-body landing: beyond and beside the target, spread by the leaf's lane. */
    private Vec3 pastOf(Leaf l) {
        double span = victimSpan();
        // Outer lanes land farther beyond the target and farther to the side. Lane ±1 lands 2.3
        // spans ahead, 2 spans aside and 0.15 span low.
        return targetCenter.add(flatAim().scale(span * (0.9 + 1.4 * Math.abs(l.lane))))
                .add(flatSide().scale(span * 2.0 * l.lane))
                .subtract(0, span * 0.15, 0);
    }

    // ─── flight ───

    private Vec3 flightAt(Leaf l, float t) {
        // k runs 0..1 over the flight and is clamped, so the leaf holds at its landing point after
        // land.
        float k = clamp01((t - l.launch) / (float) (l.land - l.launch));
        Vec3 straight = l.from.lerp(l.to, k);
        // The sine bow is zero at both ends, so the side fan and the lift never move the
        // endpoints.
        double bow = Math.sin(k * Math.PI);
        double reach = l.from.distanceTo(l.to);
        return straight
                .add(flatSide().scale(l.lane * reach * FAN * bow))
                .add(0, reach * LIFT * bow * (l.keen ? 0.45 : 1.0), 0);
    }

    /** A leaf's position at partial tick t: falling/resting, in flight, or at its launch point. */
    private Vec3 leafAt(Leaf l, float t) {
        // Once a leaf is falling, its position is interpolated between the last two physics ticks.
        // Flight is computed from t directly.
        if (l.pos != null) return l.prev != null ? l.prev.lerp(l.pos, clamp01(t - age)) : l.pos;
        if (l.fired && l.from != null) return flightAt(l, t);
        return l.from != null ? l.from : source;
    }

    /** Blade spin axis — frozen at the moment the leaf came to rest. */
    private Vec3 bladeAxis(Leaf l, float t) {
        // A resting leaf uses the tick it came down, so its blade keeps the last flight angle and
        // does not snap to a new one.
        double a = l.spinPhase + l.spinRate * (l.resting ? l.downAt : t);
        Vec3 flat = flatAim().scale(Math.cos(a)).add(flatSide().scale(Math.sin(a)));
        double cant = l.resting ? 0 : 0.18 * Math.sin(a * 2 + l.spinPhase);   // a whirl twists off-plane
        return flat.add(0, cant, 0).normalize();
    }

    // ─── reactions ───

    @Override
    protected void onMissed() {
        // leaves not yet thrown fly past instead of cutting in
        for (Leaf l : leaves) if (!l.fired) l.inBody = false;
    }

    @Override
    protected void onTick() {
        // These are measured once here so that every render this tick sees the same sizes.
        casterNow = measureCaster();
        casterReachNow = measureCasterReach();
        victimSpanNow = measureVictimSpan();
        // The opening runs at age 1 and not 0. The sequence below depends on this order: leaves
        // are thrown before arrival, and arrival comes before the fall step, so a leaf lands and
        // starts falling on the same tick.
        if (age == 1) open();
        if (age <= whetEnd) whetAct();
        throwAct();
        arriveAct();
        fallAct();
        if (age >= brownAt) brownAct();
        throwFlash *= 0.86F;
        if (age > whetEnd) whet *= 0.93F;
    }

    private void open() {
        Vec3 c = casterBox().getCenter();
        sound(c, SoundEvents.AZALEA_LEAVES_BREAK, 0.55F, 1.35F);
        sound(c, SoundEvents.MOSS_BREAK, 0.45F, 0.9F);
        // The caster's thrust lasts until THRUST_LAG ticks before the first rank. It is clamped at
        // 0 when the first rank comes early.
        thrustSelf(Math.max(0F, rankFirst - 1 - THRUST_LAG));
    }

    /** WHETTING: the glow builds while motes are spat sideways off the caster, with a grindstone rasp. */
    private void whetAct() {
        // The glow reaches full over whetEnd ticks. The divisor of at least 2 keeps a single tick
        // from filling it.
        whet = Math.min(1F, whet + 1F / Math.max(2, whetEnd));
        if (age % 3 == 0) {
            sound(casterBox().getCenter(), SoundEvents.GRINDSTONE_USE, 0.4F,
                    Math.min(2F, 1.25F + 0.1F * (age / 3F)));
        }
        Vec3 side = flatSide();
        for (int i = 0; i < 3; i++) {
            Vec3 on = onCasterBody();
            mote(on, side.scale((rnd.nextBoolean() ? 1 : -1) * (0.045 + rnd.nextDouble() * 0.035))
                            .add(0, 0.012, 0),
                    9 + rnd.nextInt(5), 0.04F * scale, VEIN, CUT_WHITE, 0F, 0.94F);
        }
    }

    private void throwAct() {
        double r = casterReach();
        for (Leaf l : leaves) {
            if (!l.fired && age >= l.launch) {
                l.fired = true;
                // The launch point and target are fixed only at the moment of the throw. A miss
                // reported earlier therefore turns later leaves into fly-pasts.
                l.from = onCasterBody();
                l.to = l.inBody ? entryOf(l) : pastOf(l);
                l.len = (float) (r * LEAF_LEN * (l.keen ? 1.15 : 1.0));
                // Rank sounds and the strike fire once per rank, on its first leaf.
                if (!rankFired[l.rank]) {
                    rankFired[l.rank] = true;
                    fireRank(l.rank);
                }
                for (int i = 0; i < 2; i++) {                  // launch chips
                    mote(l.from, dir.scale(0.05).add(jitter(0.04)), 8 + rnd.nextInt(4), 0.038F * scale,
                            CHIP, VEIN, 0.004F, 0.94F);
                }
            }
        }
        if (age % 2 == 0) {                                    // trail motes behind each leaf in flight
            for (Leaf l : leaves) {
                if (l.fired && l.pos == null && age <= l.land) {
                    mote(flightAt(l, age).add(jitter(0.05)), dir.scale(-0.04).add(jitter(0.02)),
                            7 + rnd.nextInt(4), 0.03F * scale, l.keen ? CUT_WHITE : VEIN,
                            LEAF, 0.002F, 0.96F);
                }
            }
        }
    }

    private void fireRank(int rank) {
        boolean last = rank == RANKS - 1;
        Vec3 c = casterBox().getCenter();
        throwFlash = 1F;
        sound(c, SoundEvents.PLAYER_ATTACK_SWEEP, last ? 0.9F : 0.7F, 1.45F + 0.1F * rank);
        sound(c, SoundEvents.AZALEA_LEAVES_BREAK, last ? 0.85F : 0.65F, 1.2F + 0.15F * rank);
        sound(c, SoundEvents.BREEZE_SHOOT, 0.5F, 1.6F);
        // the last rank spins the target, earlier ranks snap it
        if (last) strikeTarget(0.9F, 6.0F, React.SPIN);
        else strikeTarget(0.4F, 6.0F, React.SNAP);
    }

    private void arriveAct() {
        for (Leaf l : leaves) {
            if (l.fired && !l.done && age >= l.land) {
                l.done = true;
                // Body leaves recompute their entry because the target may have moved. Fly-pasts
                // keep their flight end.
                Vec3 at = l.inBody ? entryOf(l) : flightAt(l, l.land);
                // The direction comes from the final tick of flight, so it includes the bow.
                Vec3 run = flightAt(l, l.land).subtract(flightAt(l, l.land - 1F));
                Vec3 line = run.lengthSqr() > 1e-6 ? run.normalize() : flatAim();
                if (l.inBody) {
                    // re-anchor the leaf's body-local point to the actual entry point
                    l.ex = clamp01((float) ((at.x - targetBox.minX) / Math.max(0.05, targetBox.getXsize())));
                    l.ey = clamp01((float) ((at.y - targetBox.minY) / Math.max(0.05, targetBox.getYsize())));
                    l.ez = clamp01((float) ((at.z - targetBox.minZ) / Math.max(0.05, targetBox.getZsize())));
                    l.cutAxis = line;
                    l.cutAt = age;
                    lastCutAt = age;
                    cut(l, at);
                }
                l.pos = at;
                l.prev = at;
                // Body leaves drop almost in place, while fly-pasts carry on with more of their
                // speed. Both get a slight pop upward.
                l.vel = line.scale(l.inBody ? 0.05 : 0.16).add(0, 0.02, 0);
            }
        }
    }

    private void cut(Leaf l, Vec3 at) {
        if (!rankLanded[l.rank]) {                             // one shake per rank, not per leaf
            rankLanded[l.rank] = true;
            traumaNear(l.rank == RANKS - 1 ? 0.30F : 0.10F, 24.0);
        }
        if (l.keen) {
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.8F, 1.3F);
            sound(at, SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.6F, 1.55F);
        } else {
            if (rnd.nextInt(2) == 0) sound(at, SoundEvents.GRASS_BREAK, 0.4F, 1.4F + rnd.nextFloat() * 0.35F);
        }
        int chips = l.keen ? 10 : 6;
        for (int i = 0; i < chips; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * TWO_PI).add(jitter(0.35)).normalize();
            mote(onTargetBody(), out.scale(0.1 + rnd.nextDouble() * 0.2).add(0, 0.08, 0),
                    14 + rnd.nextInt(10), 0.045F * scale, l.keen ? CUT_WHITE : CHIP, VEIN, 0.02F, 0.95F);
        }
    }

    // ─── falling and browning ───

    private void fallAct() {
        for (Leaf l : leaves) {
            if (l.pos != null && !l.resting) {
                l.prev = l.pos;
                l.vel = l.vel.add(0, -FALL_GRAVITY, 0).scale(FALL_DRAG);
                l.pos = l.pos.add(l.vel);
                if (l.vel.y < 0) {
                    // The floor is sampled once per descent and reset whenever the leaf rises, so
                    // a bounce samples it again.
                    if (Double.isNaN(l.floor)) l.floor = surfaceUnder(l.pos.x, l.pos.z, l.pos.y);
                    if (l.pos.y < l.floor + FLOOR_LIFT) {
                        l.pos = new Vec3(l.pos.x, l.floor + FLOOR_LIFT, l.pos.z);
                        // Each ground contact keeps 35% of the horizontal speed. The leaf rests
                        // once that speed drops below 0.01.
                        l.vel = new Vec3(l.vel.x * FALL_SKID, 0, l.vel.z * FALL_SKID);
                        if (l.vel.lengthSqr() < 1e-4) {
                            l.resting = true;
                            l.prev = l.pos;                    // no replay of the last step
                            l.downAt = age;                    // spin freezes here
                            if (rnd.nextInt(4) == 0) sound(l.pos, SoundEvents.GRASS_PLACE, 0.22F,
                                    1.5F + rnd.nextFloat() * 0.35F);
                        }
                    }
                } else {
                    l.floor = Double.NaN;
                }
            }
        }
    }

    private void brownAct() {
        if (age % 2 != 0) return;
        for (int i = 0; i < 2; i++) {
            // Two random picks every other tick. Picks that are not resting produce nothing, so
            // browning motes thin out while leaves are still airborne.
            Leaf l = leaves.get(rnd.nextInt(leaves.size()));
            if (l.resting) {
                mote(l.pos.add(jitter(0.08)), new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0).add(jitter(0.012)),
                        16 + rnd.nextInt(10), 0.032F * scale, CHIP, LEAF_DARK, -0.001F, 0.96F);
            }
        }
    }

    // ─── rendering ───

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float t) {
        if (fade <= 0.03F) return;
        drawWhet(buf, cam, L, U, t);
        drawEdges(buf, cam, L, U, t);
        drawCuts(buf, cam, L, U, t);
    }

    /** Whet glow: two horizontal rings around the caster, plus a flash ring and star on each throw. */
    private void drawWhet(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float t) {
        if (whet <= 0.04F || dying) return;
        AABB box = casterBox();
        Vec3 c = box.getCenter();
        double r = casterReach();
        float a = whet * fade;
        float band = (float) (r * 0.54);
        FxGeometry.ringDir(buf, cam, c.x, c.y, c.z, UP, band, (float) (r * 0.045), VEIN, 0.34F * a, 28);
        FxGeometry.ringDir(buf, cam, c.x, c.y + r * 0.22, c.z, UP, band * 0.78F, (float) (r * 0.03),
                CHIP, 0.24F * a, 24);
        if (throwFlash > 0.04F) {                        // flash at every throw
            FxGeometry.ringDir(buf, cam, c.x, c.y, c.z, UP, (float) (band * (1.0 + 1.4 * (1 - throwFlash))),
                    (float) (r * 0.05 * throwFlash), CUT_WHITE, 0.45F * throwFlash * fade, 30);
            FxGeometry.starBurst(buf, cam, L, U, c.x, c.y, c.z, (float) (r * 0.3 * throwFlash),
                    (float) (r * 0.06), 4, CUT_WHITE, VEIN, 0.26F * throwFlash * fade, t * 0.3F);
        }
    }

    /** Bright edges of thrown leaves that are not yet resting. */
    private void drawEdges(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float t) {
        for (Leaf l : leaves) {
            if (!l.fired || l.resting) continue;
            float a = (l.keen ? 0.95F : 0.75F) * fade;
            Vec3 at = leafAt(l, t);
            Vec3 axis = bladeAxis(l, t);
            Vec3 tip = at.add(axis.scale(l.len * 0.62));
            Vec3 base = at.subtract(axis.scale(l.len * 0.38));
            float w = l.len * LEAF_W;
            FxGeometry.segment(buf, cam, L, U, base, tip, w * (l.keen ? 0.9F : 0.7F),
                    l.keen ? CUT_WHITE : VEIN, a);            // the cutting line
            FxGeometry.spike(buf, cam, L, U, at, tip, w * 0.55F, VEIN, l.keen ? CUT_WHITE : CHIP, a * 0.7F);
            if (l.keen && l.pos == null) {                    // the keen leaf trails a streak in flight
                Vec3 back = at.subtract(dir.scale(l.len * 1.6));
                FxGeometry.segment(buf, cam, L, U, at, back, w * 0.45F, CUT_WHITE, 0.3F * fade);
            }
        }
    }

    /** Wounds opened by body leaves, and a ground ring under the target after the latest cut. */
    private void drawCuts(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float t) {
        for (Leaf l : leaves) {
            if (l.cutAt < 0) continue;
            // Each wound lasts CUT_TICKS after its own cut. Its disc grows from 0.4 to 1.3 times
            // the base size over that span.
            float k = (t - l.cutAt) / CUT_TICKS;
            if (k < 0 || k > 1) continue;
            float a = (1 - k) * fade;
            Vec3 at = innerOf(l);
            // the wound faces along the leaf's own flight direction
            Vec3 axis = l.cutAxis != null ? l.cutAxis : dir;
            float r = (float) (victimSpan() * (l.keen ? 0.40 : 0.26) * (0.4 + 0.9 * k));
            FxGeometry.disc(buf, cam, at, axis, r, CUT_SIDES, l.keen ? CUT_WHITE : VEIN, LEAF, 0.4F * a, 0F);
            // rim ring that thins as the wound closes
            FxGeometry.ringDir(buf, cam, at.x, at.y, at.z, axis, r * 1.05F,
                    (float) (r * 0.10 * (1 - k) + 0.01), l.keen ? CUT_WHITE : VEIN, 0.48F * a, 18);
            // slash line across the wound
            Vec3 across = axis.cross(UP);
            // A wound axis pointing straight up has no cross with UP, so the flat side is used
            // instead.
            across = across.lengthSqr() < 1e-6 ? flatSide() : across.normalize();
            FxGeometry.segment(buf, cam, L, U, at.subtract(across.scale(r * 1.1)), at.add(across.scale(r * 1.1)),
                    (l.keen ? 0.055F : 0.035F) * scale, CUT_WHITE, 0.7F * a);
        }
        if (lastCutAt >= 0) {      // spreading ground ring under the target
            // The ground ring restarts at every new cut and spreads over about 16 ticks.
            float k = (t - lastCutAt) / 16.199999F;
            if (k >= 0 && k < 1) {
                Vec3 g = groundAt(targetCenter.x, targetCenter.z);
                FxGeometry.ring(buf, cam, g.x, g.y + 0.04, g.z, (float) (victimSpan() * (0.5 + 1.5 * k)),
                        (float) (victimSpan() * 0.1), VEIN, 0.3F * (1 - k) * fade, 26);
            }
        }
    }

    /** Leaf bodies; resting leaves brown and fade after brownAt. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float t) {
        if (fade <= 0.03F) return;
        // Browning ramps over the remaining duration, taking at least 8 ticks. Resting leaves fade
        // to 15% opacity.
        float brown = clamp01((t - brownAt) / Math.max(8F, duration - brownAt));
        for (Leaf l : leaves) {
            if (!l.fired) continue;
            float a = 0.9F * fade * (l.resting ? (1 - brown * 0.85F) : 1);
            if (a <= 0.02F) continue;
            Vec3 at = leafAt(l, t);
            Vec3 axis = bladeAxis(l, t);
            Vec3 tip = at.add(axis.scale(l.len * 0.62));
            Vec3 base = at.subtract(axis.scale(l.len * 0.38));
            int body = l.resting ? FxGeometry.lerpColor(LEAF_DARK, CHIP, brown * 0.6F) : LEAF_DARK;
            FxGeometry.shard(fog, cam, base, tip, l.len * LEAF_W, UP, body, LEAF, a);
        }
    }
}
