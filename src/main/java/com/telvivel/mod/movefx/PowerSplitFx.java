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
 * PowerSplit: a balance is rigged between the user and the target. Six ingots
 * drop onto the user's pan and two onto the target's, so the beam tips toward
 * the user. Two of the user's ingots then cross the beam to the target's pan
 * until it levels. Afterwards the beam breaks and every ingot sinks into the
 * chest of the side it ended on.
 * <p>
 * The tilt depends only on the loads and the rig geometry:
 * <pre>
 * tilt(t)       = clamp(-1, 1, [load(user) - load(foe)] / 4) * maxTilt
 * beamEnd(side) = pivot + lateral * halfSpan * cos(tilt)
 *                        + up      * halfSpan * sin(tilt)
 * </pre>
 * where the user's end is mirrored through the pivot.
 */
final class PowerSplitFx extends AbstractMoveFx {

    // Ingot colours per starting side, both blending to the fused pair; steel
    // for the rig, white for highlights.
    private static final int RED = 0xFFFF4B3C;
    private static final int RED_DEEP = 0xFF8A1710;
    private static final int ORANGE = 0xFFFF9A2E;
    private static final int ORANGE_DEEP = 0xFF8A4A06;
    private static final int FUSED = 0xFFFF7033;
    private static final int FUSED_DEEP = 0xFF8A3009;
    private static final int STEEL = 0xFFB7C3D2;
    private static final int STEEL_DARK = 0xFF3F4854;
    private static final int WHITE = 0xFFFFF4E8;

    /** Reference timeline in ticks; beat() scales it to the actual duration. */
    private static final int NOMINAL = 48;
    private static final int NOMINAL_RIG_END = 16;
    private static final int NOMINAL_DROP_END = 30;
    private static final int NOMINAL_LEVEL_END = 40;
    private static final int NOMINAL_END = 48;

    private static final int USER_LOAD = 6;
    private static final int FOE_LOAD = 2;
    /**
     * Imbalance at full load (6 - 2 = 4); tilt() divides by it, so a fully loaded rig sits at
     * exactly maxTilt. Each crossing moves one ingot from one side to the other, changing the
     * difference by 2, so two crossings bring it to 0.
     */
    private static final int LEVEL_LOAD = USER_LOAD - FOE_LOAD;
    private static final int CROSSERS = 2;
    /** Largest gap in ticks between two crossings. */
    private static final int CROSS_GAP = 3;
    private static final int CROSS_TICKS = 6;
    private static final int DROP_GAP = 2;

    /** Polygon sides of the beam, post and pan; counts of cords, break motes and trail points. */
    private static final int BEAM_SIDES = 6;
    private static final int POST_SIDES = 8;
    private static final int PAN_SIDES = 12;
    private static final int CORDS = 3;
    private static final int FILINGS = 18;
    private static final int SKID_POINTS = 5;
    private static final int SINK_TICKS = 4;
    private static final float TIP_TICKS = 6F;
    private static final float TIP_ANGLE = 1.222F;
    private static final float STRIKE_TICKS = 3F;

    /** Pieces the beam falls apart into once broken. */
    private static final int BAR_CHUNKS = 3;
    private static final float CORD_LENGTH = 0.62F;
    private static final float MAX_TILT = 0.34F;      // ~19.5 degrees of chord angle
    private static final float OVERSHOOT = 0.32F;
    private static final float SETTLE_RATE = 0.16F;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** One ingot on the balance; its schedule is fixed when the load is built. */
    private static final class Weight {
        int side;          // 0 = user rack, 1 = foe rack
        int slot;
        int destSide;      // the far end, if it crosses
        int destSlot;
        int landAt;
        int crossAt = -1;  // -1 = rests where it landed
        int sinkAt;        // when the ingot starts sinking into its owner
        // Where it ends up: the destination if it crosses, else where it landed.
        int finalSide;
        int finalSlot;
        long seed;
        double yaw;
    }

    private final List<Weight> weights = new ArrayList<>();
    private final double floorY = targetBox.minY;

    // Ramp durations scale the reference choreography.
    private final int rigEnd = beat(NOMINAL_RIG_END);
    private final int dropEnd;
    private final int levelEnd;
    private final int endTick;
    private final int loadedAt;
    private final int dropGap;
    private final int crossGap;
    private final int crossTicks;

    // Rig anchors, pinned once the rig is built so later movement does not
    // drag the built geometry around.
    private Vec3 rigUser;
    private Vec3 rigFoe;
    private float levelFlash;
    private float tipFlash;
    private boolean tipped;
    private boolean levelled;
    private boolean broken;
    private float breakTilt;

    PowerSplitFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        int drop = beat(NOMINAL_DROP_END);
        // Drop spacing: (drop - rigEnd - 4) split over the five gaps between six user ingots, kept
        // within 1..DROP_GAP. At 48 ticks: (30 - 16 - 4) / 5 = 2.
        dropGap = Math.max(1, Math.min(DROP_GAP, (drop - rigEnd - 4) / (USER_LOAD - 1)));
        // The last user ingot lands at rigEnd + 2 + dropGap * 5, so loadedAt is one tick after it,
        // when the user's pan holds all six. At 48 ticks: 16 + 3 + 10 = 29.
        loadedAt = rigEnd + 3 + dropGap * (USER_LOAD - 1);
        // Keeps at least two ticks between full load and the start of the crossings.
        dropEnd = Math.max(loadedAt + 2, drop);
        int level = Math.max(dropEnd + 4, beat(NOMINAL_LEVEL_END));
        int end = Math.max(level + 6, beat(NOMINAL_END));
        // Short durations squeeze the tail: the end is clamped to the duration and levelling
        // pulled to at least four ticks before it, but never earlier than three ticks after the
        // drop.
        if (end > duration) {
            end = duration;
            level = Math.min(level, Math.max(dropEnd + 3, end - 4));
        }
        levelEnd = level;
        endTick = end;

        // Ticks available for crossing between drop and level. At 48 ticks: 40 - 31 - 1 = 8.
        int span = Math.max(3, levelEnd - dropEnd - 1);
        // Spacing between crossings, at most 3. At 48 ticks: (8 - 2) / 2 = 3, so the two ingots
        // start at 32 and 35.
        crossGap = Math.max(1, Math.min(3, (span - 2) / Math.max(1, CROSSERS)));
        // Each crossing gets what remains after the gaps, within 2..CROSS_TICKS. At 48 ticks:
        // min(6, 8 - 3) = 5, so the second one finishes exactly at levelEnd = 40.
        crossTicks = Math.max(2, Math.min(CROSS_TICKS, span - crossGap * (CROSSERS - 1)));
        buildLoad();
    }

    private int beat(int nominal) {
        // Scales a reference tick proportionally, never below 1. At 96 ticks, beat(16) = 32.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL_END));
    }

    /**
     * User ingots land one after another, then the foe's two; the last two
     * user ingots are scheduled to cross to the foe's pan. Finally every ingot
     * gets the tick at which it sinks into its owner.
     */
    private void buildLoad() {
        for (int i = 0; i < USER_LOAD; i++) {
            Weight w = new Weight();
            w.side = 0;
            w.slot = i;
            w.landAt = rigEnd + 2 + dropGap * i;
            w.seed = rnd.nextLong();
            w.yaw = rnd.nextDouble() * Math.PI;
            weights.add(w);
        }
        for (int i = 0; i < FOE_LOAD; i++) {
            Weight w = new Weight();
            w.side = 1;
            w.slot = i;
            w.landAt = rigEnd + 3 + dropGap * i;
            w.seed = rnd.nextLong();
            w.yaw = rnd.nextDouble() * Math.PI;
            weights.add(w);
        }
        int order = 0;
        for (Weight w : weights) {
            // Only the last CROSSERS user slots cross (slots 4 and 5). They take foe slots
            // FOE_LOAD, FOE_LOAD + 1, after the two foe ingots already there.
            if (w.side == 0 && w.slot >= USER_LOAD - CROSSERS) {
                w.crossAt = dropEnd + 1 + crossGap * order;
                w.destSide = 1;
                w.destSlot = FOE_LOAD + order;
                order++;
            }
        }
        // Ingots sink in turn after levelling, ordered by their final slot.
        float window = Math.max(4F, endTick - levelEnd);
        for (Weight w : weights) {
            boolean travels = w.crossAt >= 0;
            w.finalSide = travels ? w.destSide : w.side;
            w.finalSlot = travels ? w.destSlot : w.slot;
            // Final slots run 0..3 on either side, hence the divisor USER_LOAD - 2 = 4. At 48
            // ticks (window 8): slots 0..3 start sinking at 41, 43, 44 and 46; both sides sink the
            // same slot at the same time.
            w.sinkAt = levelEnd + 1 + Math.round(w.finalSlot * (window - 2F) / (USER_LOAD - 2));
        }
    }

    // ---------------- rig geometry (recomputed until pinned) ----------------

    /** Floor under the user: the target's floor or a block below the source,
     *  whichever is lower. */
    private double userFloorY() {
        return Math.min(floorY, source.y - 1.0);
    }

    private double rigFloorY() {
        return Math.min(floorY, userFloorY());
    }

    private Vec3 userChest() {
        Vec3 c = source.subtract(0.0, Math.max(0.28, targetBox.getYsize() * 0.24), 0.0)
                .add(dir.scale(0.18));
        double fy = userFloorY() + 0.6;
        // Keeps the chest target at least 0.6 above the user's floor.
        return c.y < fy ? new Vec3(c.x, fy, c.z) : c;
    }

    private Vec3 foeChest() {
        Vec3 c = impactPoint.subtract(dir.scale(0.22)).add(0.0, targetBox.getYsize() * 0.1, 0.0);
        double fy = floorY + 0.6;
        return c.y < fy ? new Vec3(c.x, fy, c.z) : c;
    }

    private Vec3 anchorUser() {
        return rigUser != null ? rigUser : userChest();
    }

    private Vec3 anchorFoe() {
        return rigFoe != null ? rigFoe : foeChest();
    }

    private Vec3 lateral() {
        Vec3 u = anchorFoe().subtract(anchorUser());
        u = new Vec3(u.x, 0.0, u.z);
        // Falls back to the x axis when the anchors are stacked vertically, so normalize() never
        // gets a zero vector.
        return u.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : u.normalize();
    }

    private Vec3 across() {
        Vec3 u = lateral();
        return new Vec3(-u.z, 0.0, u.x);
    }

    private double halfSpan() {
        // The half span is a third of the anchor distance, kept within 1.1..4.5 blocks.
        return Math.max(1.1, Math.min(4.5, anchorUser().distanceTo(anchorFoe()) * 0.34));
    }

    /** Midway between the anchors, lifted so the lower pan still clears the
     *  floor at full tilt. */
    private Vec3 pivot() {
        Vec3 mid = anchorUser().lerp(anchorFoe(), 0.5);
        // Pivot height leaves room for the cord, the full-tilt drop and a block of clearance above
        // the lower floor.
        double clear = rigFloorY() + CORD_LENGTH + tipDrop() + 1.0;
        return new Vec3(mid.x, Math.max(clear, mid.y + 0.45), mid.z);
    }

    /** How far a beam end sinks below the pivot at full tilt. */
    private double tipDrop() {
        return halfSpan() * Math.sin(maxTilt());
    }

    /** Largest beam angle: capped at MAX_TILT and kept small enough that the
     *  low end drops only about a block. */
    private float maxTilt() {
        // With halfSpan at h, the low end drops h * sin(atan(1.05 / h)), which stays under 1.05
        // blocks. The MAX_TILT cap takes over once halfSpan exceeds about 2.97.
        return (float) Math.min(MAX_TILT, Math.atan(1.05 / Math.max(1.0, halfSpan())));
    }

    // ---------------- the mechanism: loads and tilt ----------------

    /** Ingots on one side at time t; a crossing ingot is split between both
     *  sides by its progress. */
    private float load(int side, float t) {
        float sum = 0F;
        for (Weight w : weights) {
            // An ingot counts toward a load only once it has landed.
            if (t < w.landAt) {
                continue;
            }
            float k = crossK(w, t);
            if (k <= 0F) {
                if (w.side == side) {
                    sum += 1F;
                }
                continue;
            }
            // While crossing, an ingot counts 1 - k on its start side and k on its destination, so
            // the total load stays constant.
            if (w.side == side) {
                sum += 1F - k;
            }
            if (w.destSide == side) {
                sum += k;
            }
        }
        return sum;
    }

    private float crossK(Weight w, float t) {
        if (w.crossAt < 0 || t < w.crossAt || t < w.landAt) {
            return 0F;
        }
        float k = Math.min(1F, (t - w.crossAt) / (float) crossTicks);
        // Smoothstep: eases the crossing in and out, so the beam tilt changes without jumps.
        return k * k * (3F - 2F * k);
    }

    /** Beam angle from the load imbalance, plus a damped wobble once the
     *  user's side is fully loaded. */
    private float tilt(float t) {
        float diff = load(0, t) - load(1, t);
        float raw = Math.max(-1F, Math.min(1F, diff / LEVEL_LOAD));
        float angle = raw * maxTilt();
        // Damped wobble after full load; it decays at SETTLE_RATE per tick and adds at most
        // OVERSHOOT of maxTilt.
        if (t > loadedAt) {
            float since = t - loadedAt;
            angle += maxTilt() * OVERSHOOT * (float) (Math.sin(since * 0.85) * Math.exp(-since * SETTLE_RATE));
        }
        return angle;
    }

    /** End of the beam on one side, rotated about the pivot by the current tilt. */
    private Vec3 beamEnd(int side, float t) {
        double a = tilt(t);
        Vec3 u = lateral().scale(halfSpan() * Math.cos(a));
        double rise = halfSpan() * Math.sin(a);
        // Positive tilt (user heavier) raises the foe's end and lowers the user's end by the same
        // amount.
        return side == 1 ? pivot().add(u).add(0.0, rise, 0.0) : pivot().subtract(u).subtract(0.0, rise, 0.0);
    }

    private Vec3 panAt(int side, float t) {
        Vec3 hung = beamEnd(side, t).subtract(0.0, CORD_LENGTH, 0.0);
        double fy = rigFloorY() + 0.35;
        // Pans never sink below 0.35 above the rig floor, even if the beam end would take them
        // lower.
        return hung.y < fy ? new Vec3(hung.x, fy, hung.z) : hung;
    }

    private float panRadius() {
        return (float) Math.max(0.7, Math.min(1.7, Math.max(targetBox.getSize() * 0.45, halfSpan() * 0.26)));
    }

    private float ingotSize() {
        return panRadius() * 0.45F;
    }

    /** Resting spot of a slot in a pan: three per row, the second row stacked above. */
    private Vec3 slotIn(int side, int slot, float t) {
        Vec3 pan = panAt(side, t);
        // Three slots per row: slots 0..2 sit in the bottom row, 3..5 in the row above. The column
        // offset (col - 1) places them at -1, 0 and +1 across the pan.
        int row = slot / 3;
        int col = slot % 3;
        double lift = ingotSize() * (row == 0 ? 0.9 : 2.2);
        return pan.add(across().scale((col - 1) * panRadius() * 0.45))
                .add(0.0, lift, 0.0);
    }

    /** Where an ingot is at time t: falling in from above its owner, resting
     *  in its pan, arcing over the beam to the other pan, or sinking into the
     *  chest of the side it ended on. */
    private Vec3 ingotAt(Weight w, float t) {
        float sink = sinkK(w, t);
        // Sinking takes precedence over everything else; it starts from the final slot and uses
        // smoothstep easing toward the chest of the final side.
        if (sink > 0F) {
            Vec3 out = slotIn(w.finalSide, w.finalSlot, t);
            Vec3 chest = w.finalSide == 0 ? userChest() : foeChest();
            return out.lerp(chest, sink * sink * (3F - 2F * sink));
        }
        float k = crossK(w, t);
        if (k <= 0F) {
            Vec3 home = slotIn(w.side, w.slot, t);
            if (t >= w.landAt) {
                return home;
            }
            // Falling in from just above the owner's chest.
            Vec3 from = (w.side == 0 ? userChest() : foeChest()).add(0.0, 0.35, 0.0);
            // The fall starts 2 * dropGap ticks before landing; renderCore skips ingots before
            // that same tick. Squaring the progress makes the fall accelerate.
            float fall = Math.max(0F, Math.min(1F, (t - (w.landAt - dropGap * 2F)) / (dropGap * 2F)));
            return from.lerp(home, fall * fall);
        }
        Vec3 from = slotIn(w.side, w.slot, t);
        Vec3 to = slotIn(w.destSide, w.destSlot, t);
        // Control points ride above the beam ends, so the arc follows the beam as it tilts.
        Vec3 onBeamA = beamEnd(w.side, t).add(0.0, ingotSize() * 1.4, 0.0);
        Vec3 onBeamB = beamEnd(w.destSide, t).add(0.0, ingotSize() * 1.4, 0.0);
        return bezier(from, onBeamA, onBeamB, to, k);
    }

    private static Vec3 bezier(Vec3 start, Vec3 first, Vec3 second, Vec3 end, float k) {
        Vec3 a = start.lerp(first, k);
        Vec3 b = first.lerp(second, k);
        Vec3 c = second.lerp(end, k);
        // Cubic Bezier by repeated interpolation; it passes through start at k = 0 and end at k =
        // 1.
        return a.lerp(b, k).lerp(b.lerp(c, k), k);
    }

    /** Build progress of the rig, 0 to 1 over the rigging phase. */
    private float rigged(float t) {
        // rigEnd is at least 1 from beat(), so the division is defined.
        return Math.min(1F, t / rigEnd);
    }

    private float tipK(float t) {
        if (t <= levelEnd) {
            return 0F;
        }
        return Math.min(1F, (t - levelEnd) / TIP_TICKS);
    }

    private float sinkK(Weight w, float t) {
        if (t <= w.sinkAt) {
            return 0F;
        }
        return Math.min(1F, (t - w.sinkAt) / (float) SINK_TICKS);
    }

    /** Eased fade-out of the rig after the beam levels. */
    private float returnK(float t) {
        if (t <= levelEnd) {
            return 0F;
        }
        float k = Math.min(1F, (t - levelEnd) / (float) (endTick - levelEnd));
        return k * k * (3F - 2F * k);
    }

    private int hueOf(Weight w, float t) {
        // Colours blend toward the fused pair from the end of the drop to levelling; the max(1,
        // ...) guards against a zero-length span.
        float mix = t <= dropEnd ? 0F : Math.min(1F, (t - dropEnd) / (float) Math.max(1, levelEnd - dropEnd));
        return FxGeometry.lerpColor(w.side == 0 ? RED : ORANGE, FUSED, mix);
    }

    private int deepOf(Weight w, float t) {
        float mix = t <= dropEnd ? 0F : Math.min(1F, (t - dropEnd) / (float) Math.max(1, levelEnd - dropEnd));
        return FxGeometry.lerpColor(w.side == 0 ? RED_DEEP : ORANGE_DEEP, FUSED_DEEP, mix);
    }

    /** Seed for one piece of the broken beam, derived from an ingot's seed. */
    private long chunkSeed(int chunk) {
        // Chunks beyond the ingot count wrap around; the index is mixed in so that chunks sharing
        // an ingot still get different seeds.
        return weights.get(chunk % weights.size()).seed ^ ((long) chunk * 0x9E3779B97F4A7C15L);
    }

    // ---------------- choreography ----------------

    @Override
    protected void onTick() {
        levelFlash *= 0.86F;
        tipFlash *= 0.88F;

        // Pinned before the rigging branch runs, so on the last rigging tick pivot() already uses
        // the pinned anchors. Before that, the rig follows the user and target as they move.
        if (age == rigEnd) {                                          // rig pins
            rigUser = userChest();
            rigFoe = foeChest();
        }

        if (age <= rigEnd) {
            if (age == 1) {
                stompSelf(0.0F);
                sound(pivot(), SoundEvents.ANVIL_PLACE, 0.45F, 0.9F);
                sound(pivot(), SoundEvents.CHAIN_PLACE, 0.4F, 1.2F);
                sound(pivot(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3F, 1.4F);
            }
            cupSelf(0.25F);
            if (age % 4 == 0) {
                sound(pivot(), SoundEvents.CHAIN_HIT, 0.18F, 0.9F + rnd.nextFloat() * 0.5F);
            }
            if (age % 3 == 0) {
                Vec3 up = pivot().subtract(0.0, (1F - rigged(age)) * 1.2, 0.0);
                mote(up.add(jitter(0.25)), new Vec3(0.0, 0.03, 0.0), 10, 0.045F, STEEL, WHITE, -0.002F, 0.94F);
            }
            if (age == rigEnd) {
                sound(pivot(), SoundEvents.SMITHING_TABLE_USE, 0.35F, 1.2F);
            }
            return;
        }

        if (age <= dropEnd) {
            gatherSelf(0.4F);
            for (Weight w : weights) {
                if (w.landAt == age) {
                    Vec3 at = slotIn(w.side, w.slot, age);
                    sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45F, 0.75F + rnd.nextFloat() * 0.3F);
                    if (w.slot == 0) {
                        sound(at, SoundEvents.ANVIL_LAND, 0.4F, 0.85F);
                    }
                    for (int i = 0; i < 4; i++) {
                        mote(at.add(jitter(ingotSize())), jitter(0.05).add(0.0, 0.03, 0.0),
                                10 + rnd.nextInt(5), 0.05F, hueOf(w, age), WHITE, 0.004F, 0.93F);
                    }
                }
            }
            // The tipped flag makes this one-shot even if loadedAt is revisited.
            if (age == loadedAt && !tipped) {
                tipped = true;
                tipFlash = 1F;
                thrustSelf(0.0F);
                sound(beamEnd(0, age), SoundEvents.ANVIL_USE, 0.45F, 0.8F);
                sound(pivot(), SoundEvents.CHAIN_HIT, 0.35F, 0.6F);
                sound(pivot(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4F, 0.6F);
                traumaNear(0.14F, 16.0);
            }
            if (age > loadedAt && age % 3 == 0) {
                sound(pivot(), SoundEvents.CHAIN_HIT, 0.14F, 0.7F + rnd.nextFloat() * 0.4F);
            }
            return;
        }

        if (age <= levelEnd) {
            boolean mid = false;
            for (Weight w : weights) {
                float k = crossK(w, age);
                if (k > 0F && k < 1F) {
                    mid = true;
                    break;
                }
            }
            if (mid) {
                braceSelf(0.25F);
            }
            for (Weight w : weights) {
                if (w.crossAt == age) {
                    sound(slotIn(w.side, w.slot, age), SoundEvents.COPPER_HIT, 0.35F, 1.3F);
                    sound(pivot(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.25F, 1.55F);
                }
                if (w.crossAt >= 0 && age == w.crossAt + crossTicks) {
                    Vec3 at = slotIn(w.destSide, w.destSlot, age);
                    sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45F, 1.0F);
                    sound(at, SoundEvents.COPPER_HIT, 0.3F, 0.9F);
                    for (int i = 0; i < 5; i++) {
                        mote(at.add(jitter(ingotSize())), jitter(0.05).add(0.0, 0.03, 0.0),
                                10 + rnd.nextInt(5), 0.05F, FUSED, WHITE, 0.004F, 0.93F);
                    }
                }
            }
            if (age % 3 == 0) {
                Vec3 run = pivot().add(0.0, ingotSize() * 1.4, 0.0);
                sound(run, SoundEvents.CHAIN_HIT, 0.16F, 1.1F + rnd.nextFloat() * 0.5F);
            }
            // Fires once at the levelling tick; strike and the needle snap both key off levelled.
            if (age == levelEnd && !levelled) {
                levelled = true;
                levelFlash = 1F;
                stompSelf(0.0F);
                Vec3 p = pivot();
                sound(p, SoundEvents.ANVIL_LAND, 0.5F, 0.9F);
                sound(p, SoundEvents.COPPER_HIT, 0.4F, 1.1F);
                sound(p, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45F, 0.6F);
                traumaNear(0.14F, 18.0);
                for (int i = 0; i < 14; i++) {
                    Vec3 along = lateral().scale((rnd.nextDouble() - 0.5) * halfSpan() * 2.0);
                    mote(p.add(along).add(jitter(0.15)), jitter(0.05).add(0.0, 0.03, 0.0),
                            14 + rnd.nextInt(6), 0.05F, FUSED, WHITE, 0.003F, 0.93F);
                }
            }
            return;
        }

        // After levelling: the beam breaks and every ingot sinks into the
        // chest of the side it ended on.
        if (!broken) {
            broken = true;
            breakTilt = tilt(age);
            sound(pivot(), SoundEvents.CHAIN_BREAK, 0.4F, 0.85F);
            sound(pivot(), SoundEvents.METAL_BREAK, 0.35F, 0.95F);
            sound(pivot(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.35F, 1.3F);
            for (int i = 0; i < FILINGS; i++) {
                Vec3 along = lateral().scale((rnd.nextDouble() - 0.5) * halfSpan() * 2.0);
                mote(pivot().add(along).add(jitter(0.2)), jitter(0.06).add(0.0, -0.01, 0.0),
                        12 + rnd.nextInt(8), 0.04F, STEEL, WHITE, 0.012F, 0.95F);
            }
        }
        if (age % 4 == 0) {
            sound(pivot(), SoundEvents.CHAIN_HIT, 0.14F, 0.6F + rnd.nextFloat() * 0.3F);
        }
        for (Weight w : weights) {
            if (age == w.sinkAt) {
                sound(ingotAt(w, age), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4F, 1.2F);
            }
            // The impact cue plays when sinking completes, SINK_TICKS after sinkAt.
            if (age == w.sinkAt + SINK_TICKS) {
                Vec3 chest = w.finalSide == 0 ? userChest() : foeChest();
                sound(chest, SoundEvents.COPPER_HIT, 0.28F, 0.95F + rnd.nextFloat() * 0.3F);
                for (int i = 0; i < 4; i++) {
                    mote(chest.add(jitter(ingotSize())), jitter(0.05).add(0.0, 0.02, 0.0),
                            10 + rnd.nextInt(5), 0.045F, FUSED, WHITE, 0.003F, 0.93F);
                }
            }
        }
        if (age == endTick - 4) {
            sound(pivot(), SoundEvents.ANVIL_LAND, 0.3F, 0.6F);
            sound(foeChest(), SoundEvents.COPPER_BULB_TURN_ON, 0.3F, 1.2F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float built = rigged(t);
        float frame = 1F - returnK(t);   // fades out once levelled

        // Disc at the pivot, pulsing when the beam first tips.
        if (built > 0.05F && frame > 0.02F) {
            Vec3 p = pivot();
            FxGeometry.disc(buffer, cam, p.add(0.0, 0.02, 0.0), UP, panRadius() * (0.35F + tipFlash * 0.25F) * built,
                    12, WHITE, STEEL, (0.55F + 0.35F * tipFlash) * frame * fade, 0.0F);
        }

        // Needle over the pivot showing the tilt; it snaps upright on the
        // levelling strike.
        float strike = levelled ? Math.max(0F, 1F - Math.max(0F, t - levelEnd) / STRIKE_TICKS) : 0F;
        if (built > 0.5F && frame > 0.02F) {
            pointer(buffer, cam, t, frame * fade, strike);
        }

        // Ingots, shrinking as they sink, with a trail while crossing and a
        // glint as they pass over the pivot.
        for (Weight w : weights) {
            // Matches the start of the fall in ingotAt; earlier ingots are not drawn.
            if (t < w.landAt - dropGap * 2F) {
                continue;
            }
            Vec3 at = ingotAt(w, t);
            float k = crossK(w, t);
            float s = ingotSize() * (1F - sinkK(w, t));
            // Skips ingots that have almost finished sinking.
            if (s <= 0.004F) {
                continue;
            }
            double spin = w.yaw + t * (k > 0F && k < 1F ? 0.22 : 0.04);
            int hue = hueOf(w, t);
            int deep = deepOf(w, t);
            FxGeometry.boulder(buffer, cam, at, s, s * 0.62F, s, 0.06F, w.seed, spin, hue, deep, 0.95F * fade);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, s * 0.35F, WHITE, hue, 0.35F * fade);
            if (k > 0F && k < 1F) {
                // Trail behind a crossing ingot.
                Vec3[] trail = new Vec3[SKID_POINTS];
                for (int i = 0; i < SKID_POINTS; i++) {
                    // Samples earlier positions 1.2 ticks apart, oldest first, so the trail
                    // reaches 4.8 ticks back.
                    trail[i] = ingotAt(w, t - (SKID_POINTS - 1 - i) * 1.2F);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail, ingotSize() * 0.15F, ingotSize() * 0.6F,
                        deep, FUSED, 0.25F * fade, 0.85F * fade);
                // The glint shows only in the middle of a crossing, k between 0.38 and 0.62; it
                // peaks at k = 0.5 and falls to 0 at both edges.
                if (k > 0.38F && k < 0.62F) {
                    Vec3 p = pivot();
                    float edge = 1F - Math.abs(k - 0.5F) / 0.12F;
                    FxGeometry.shard(buffer, cam, p, p.add(0.0, 0.4, 0.0), 0.05F, WHITE, WHITE, 0.9F * edge * fade);
                }
            }
        }

        // Level flash: the beam glows briefly.
        if (levelFlash > 0.03F) {
            Vec3 a = beamEnd(0, t);
            Vec3 b = beamEnd(1, t);
            FxGeometry.cylinder(buffer, cam, a, b, 0.05F + levelFlash * 0.07F, 0.05F + levelFlash * 0.07F,
                    6, WHITE, WHITE, 0.75F * levelFlash * fade, 0.75F * levelFlash * fade);
        }
    }

    /** Tilt needle over the pivot: white when level or striking, otherwise
     *  shading from fused to red as the tilt grows. */
    private void pointer(VertexConsumer buffer, Vec3 cam, float t, float alpha, float strike) {
        Vec3 p = pivot();
        double a = tilt(t) * (1F - strike);
        float len = (float) Math.max(0.35, halfSpan() * 0.22);
        // The needle is perpendicular to the beam: upright at zero tilt, leaning toward the
        // lowered end as the tilt grows.
        Vec3 needleTip = p.add(new Vec3(-lateral().x * Math.sin(a), Math.cos(a), -lateral().z * Math.sin(a))
                .scale(len));
        int needle = strike > 0.05F || Math.abs(a) < 0.02
                ? WHITE
                : FxGeometry.lerpColor(FUSED, RED, Math.min(1F, (float) Math.abs(a) * 3F));
        FxGeometry.shard(buffer, cam, p, needleTip, 0.05F + strike * 0.04F, needle, WHITE, (0.85F + 0.15F * strike) * alpha);
        FxGeometry.cylinder(buffer, cam, p.add(0.0, len * 0.15, 0.0), p.add(0.0, len * 1.1, 0.0),
                0.018F + strike * 0.03F, 0.018F + strike * 0.03F, 4, strike > 0.05F ? WHITE : STEEL,
                WHITE, (0.45F + 0.5F * strike) * alpha, (0.25F + 0.6F * strike) * alpha);
    }

    /**
     * The rig itself: the post, the beam, the pans and their cords, and the
     * beam's pieces once it breaks.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float built = rigged(t);
        float frame = 1F - returnK(t);
        if (built <= 0.02F) {
            return;
        }
        Vec3 p = pivot();
        float a = 0.92F * fade;

        // The post rises from the floor to the pivot, with a cap on top.
        if (frame > 0.02F) {
            Vec3 foot = new Vec3(p.x, rigFloorY() + 0.02, p.z);
            Vec3 headOfPost = foot.lerp(p, Math.min(1.0, built * 1.3));
            FxGeometry.cylinder(fog, cam, foot, headOfPost, 0.13F, 0.07F, POST_SIDES, STEEL_DARK, STEEL,
                    a * frame, a * frame);
            FxGeometry.shard(fog, cam, headOfPost.subtract(0.0, 0.06, 0.0), headOfPost.add(0.0, 0.12, 0.0),
                    0.08F, STEEL, WHITE, a * frame);
        }

        // The beam grows out from the pivot, with a rail on top and end caps.
        if (built > 0.45F && frame > 0.02F && !broken) {
            float show = Math.min(1.0F, (built - 0.45F) / 0.35F);
            Vec3 e0 = beamEnd(0, t);
            Vec3 e1 = beamEnd(1, t);
            Vec3 a0 = p.lerp(e0, show);
            Vec3 a1 = p.lerp(e1, show);
            FxGeometry.cylinder(fog, cam, a0, a1, 0.075F, 0.075F, BEAM_SIDES, STEEL, STEEL,
                    a * frame, a * frame);
            FxGeometry.cylinder(fog, cam, a0.add(0.0, 0.085, 0.0), a1.add(0.0, 0.085, 0.0), 0.028F, 0.028F, 4,
                    STEEL_DARK, STEEL_DARK, a * frame, a * frame);
            FxGeometry.disc(fog, cam, a0, a1.subtract(a0), 0.1F, POST_SIDES, STEEL, STEEL_DARK, a * frame, a * frame);
            FxGeometry.disc(fog, cam, a1, a0.subtract(a1), 0.1F, POST_SIDES, STEEL, STEEL_DARK, a * frame, a * frame);
        }

        if (broken && frame > 0.02F) {
            // The broken beam: its pieces tumble and fall.
            double ang = breakTilt + returnK(t) * 0.9;
            double drop = Math.max(0F, t - levelEnd) * 0.07;
            Vec3 axle = p.subtract(0.0, drop, 0.0);
            Vec3 along = lateral().scale(halfSpan() * Math.cos(ang));
            double rise = halfSpan() * Math.sin(ang);
            Vec3 e0 = axle.subtract(along).subtract(0.0, rise, 0.0);
            Vec3 e1 = axle.add(along).add(0.0, rise, 0.0);
            for (int i = 0; i < 3; i++) {
                float k = (i + 0.5F) / 3F;
                // The outer pieces fall faster than the inner ones, so the beam spreads apart as
                // it falls.
                Vec3 at = e0.lerp(e1, k).subtract(0.0, drop * (0.4 + i * 0.5), 0.0);
                FxGeometry.boulder(fog, cam, at, 0.075F, 0.075F, (float) halfSpan() / 6F, 0.1F, chunkSeed(i),
                        ang * (i - 1) * 1.6 + t * 0.09, STEEL, STEEL_DARK, a * frame);
            }
        }

        // Pans with their cords; the cords go when the beam breaks, and the
        // pans tip over once the beam has levelled.
        if (built > 0.7F && frame > 0.02F) {
            float show = Math.min(1.0F, (built - 0.7F) / 0.3F);
            float tipped = tipK(t) * TIP_ANGLE;
            // Tipping rotates the pan axis from up toward across(), reaching TIP_ANGLE after
            // TIP_TICKS.
            Vec3 axis = UP.scale(Math.cos(tipped)).add(across().scale(Math.sin(tipped)));
            for (int side = 0; side < 2; side++) {
                Vec3 pan = panAt(side, t);
                Vec3 end = beamEnd(side, t);
                float r = panRadius() * show;
                if (!broken) {
                    for (int c = 0; c < CORDS; c++) {
                        // Three cords spaced a third of a turn apart, turning slowly.
                        double ang = 2.0943951023931953 * c + t * 0.01;
                        Vec3 hook = pan.add(Math.cos(ang) * r, panRadius() * 0.22, Math.sin(ang) * r);
                        FxGeometry.cylinder(fog, cam, end, hook, 0.02F, 0.02F, 3, STEEL_DARK, STEEL,
                                a * frame, a * frame);
                    }
                }
                // The pan: a bowl widening along its axis, over a base disc.
                FxGeometry.cylinder(fog, cam, pan, pan.add(axis.scale(panRadius() * 0.22)), r * 0.55F, r,
                        PAN_SIDES, STEEL_DARK, STEEL, a * frame, a * frame);
                FxGeometry.disc(fog, cam, pan, axis, r * 0.58F, PAN_SIDES, STEEL_DARK, STEEL, a * frame, a * frame);
            }
        }
    }
}
