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
 * {@code DEFEND}: an amber glyph and a hexagonal fence mark the order, then a crew of builders flies in
 * from the flank and lays two ranks of honeycomb cells around the user, locking each rank with a gold seam.
 * Once the curtain is set the crew flies off again.
 */
final class DefendOrderFx extends AbstractSelfFx {

    private static final int AMBER = 0xFFFFC23A;
    private static final int GOLD = 0xFFFFE9A0;
    private static final int WAX = 0xFFF3E4BE;
    private static final int WAX_DEEP = 0xFFCDB584;
    private static final int BAND = 0xFF1A1206;
    private static final int CHITIN = 0xFF4A3208;
    private static final int WING_PALE = 0xFFE8D9B0;

    private static final int NOMINAL = 62;

    private static final int ORDER_TICK = 2;
    private static final int ORDER_END = 12;   // glyph and fence have faded
    private static final int ARRIVE_START = 12; // crew leaves the swarm
    private static final int ARRIVE_END = 24;   // everyone is at their cell
    private static final int BUILD_START = 24; // first cell placed
    private static final int CELL_STEP = 2;     // beats per cell
    private static final int BUILD_END = 48;    // last cell sealed
    private static final int WATCH_TICK = 52;   // crew leaves the field, curtain seats
    private static final int MOVE_END = 62;

    private static final int RANKS = 2;
    private static final int CELLS_PER_RANK = 6;
    private static final int CELLS = RANKS * CELLS_PER_RANK; // 12
    private static final int CREW = 12; // one builder per cell

    private static final int FENCE_SIDES = 6;
    private static final int SIGIL_SIDES = 6;

    private static final double FENCE_OUT = 2.6;     // × shell radius — how wide the fence sweeps
    private static final float FENCE_CLOSE = 4.0f;   // beats — then it pulls back in
    private static final double SHELL_CLEAR = 0.30;

    private static final double CELL_RADIUS = 0.26;  // × reach — one big hex cell per builder
    private static final double CELL_DEPTH = 0.34;
    private static final double RANK_RISE = 0.30;    // × reach — height between ranks
    private static final double RANK_LOW = 0.34;     // × body height
    private static final double SEAT_DROP = 0.18;    // × cell radius — the whole curtain sinks in
    private static final float SEAT_TICKS = 4.0f;
    private static final float CELL_TICKS = 4.0f;    // beats for a cell to set solid
    private static final float LOCK_TICKS = 5.0f;    // the seam races along the rank
    private static final int CELL_SIDES = 6;
    private static final int SEAM_STEPS = 30;

    private static final int BODY_SIDES = 5;
    private static final int WING_POINTS = 4;

    private static final double OFF_FIELD = 8.0;     // reach radii — how far the swarm sits out
    private static final int POUR_MIN = 6;            // minimum ticks of a builder's flight in
    private static final double CHIP_GRAVITY = 0.03;
    private static final double CHIP_DRAG = 0.982;
    private static final double CHIP_SKID = 0.42;
    private static final int MAX_CHIPS = 34;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** The mason, by cell. */
    private static final class Builder {
        int cell;
        int side;         // which end of the flank it enters from: 1 or -1
        double standOff;  // cell radii out from the face
        double bow;       // the loop up over the fence
        double phase;
        double sizeK;
        int bornAt;       // leaves the swarm
        int onStationAt;  // hovers above its cell from here
        Vec3 entry = Vec3.ZERO;
        Vec3 exit = Vec3.ZERO;
    }

    /** A chip bitten off a fresh cell, until it comes back down. */
    private static final class Chip {
        Vec3 pos, prev, vel;
        float r;
        double yaw, spin;
        double rest = Double.NaN;
        boolean resting;
    }

    private final List<Builder> crew = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();

    /** Horizontal axis the crew flies in and out along. */
    private final Vec3 flank;
    /** Flash on each rank's seam as it locks, decaying each tick. */
    private final float[] rankLock = new float[RANKS];

    private final int orderTick = beat(ORDER_TICK);
    /**
     * The fence gets at least 5 ticks to fade, however short the run is.
     */
    private final int orderEnd = Math.max(orderTick + 5, beat(ORDER_END));
    private final int arriveStart = Math.max(orderEnd, beat(ARRIVE_START));
    /**
     * The arrival window is always wide enough for POUR_MIN ticks of flight plus 2. At 62 ticks
     * the phases chain to 12, 24, 24, since every max picks the nominal beat.
     */
    private final int arriveEnd = Math.max(arriveStart + POUR_MIN + 2, beat(ARRIVE_END));
    private final int buildStart = Math.max(arriveEnd, beat(BUILD_START));
    private final int cellStep;
    private final int buildEnd;
    private final int watchTick;
    private final int moveEnd;
    private float sigil; // amber glyph decay
    private boolean ordered;

    DefendOrderFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);

        // However little time is left, the curtain always fits: cells come
        // faster when the build is tight.
        int buildRoom = Math.max(CELLS, duration - buildStart - 7);
        // The curtain always fits the time left. At 62 ticks buildRoom is 31, so 31 / 12 = 2 and
        // the step stays at the nominal 2 beats. When time is tight, buildRoom never drops below
        // CELLS, so the step stays at least 1 and all twelve cells are still laid.
        this.cellStep = Math.max(1, Math.min(beat(CELL_STEP), buildRoom / CELLS));
        // The build always lasts at least twelve steps, even past the nominal end. At 62 ticks
        // this is max(24 + 2 * 12, min(48, 57)) = 48.
        this.buildEnd = Math.max(buildStart + cellStep * CELLS,
                Math.min(beat(BUILD_END), duration - 5));
        // Watch comes after the last cell and, where duration allows, 3 ticks before the end. At
        // 62 ticks this is max(49, min(59, 52)) = 52.
        this.watchTick = Math.max(buildEnd + 1, Math.min(duration - 3, beat(WATCH_TICK)));
        // At least 3 ticks are left after watch for the crew to fly off. If duration is short,
        // moveEnd can run past duration.
        this.moveEnd = Math.max(watchTick + 3, Math.min(duration, beat(MOVE_END)));

        double axis = rnd.nextDouble() * Math.PI * 2.0;
        this.flank = new Vec3(Math.cos(axis), 0, Math.sin(axis));

        buildCrew();
    }

    private int beat(int t) {
        // Scales a nominal 62-tick timeline to the real duration, and never returns less than 1.
        // For a 31-tick run, beat(2) = round(2 * 31 / 62) = 1 and beat(24) = 12.
        return Math.max(1, Math.round(t * (float) duration / NOMINAL));
    }

    private static float clamp01(float x) {
        return x < 0f ? 0f : Math.min(1f, x);
    }

    /** Smoothstep — every motion in this is eased, the brick never snaps. */
    private static float ease(float x) {
        float t = clamp01(x);
        return t * t * (3f - 2f * t);
    }

    // ── Geometry ─────────────────────────────────────────────────────────────

    /** The posed user box, falling back to the body box. */
    private AABB drawnBody() {
        AABB b = posedUserBox();
        return b != null ? b : body();
    }

    private double reach() {
        AABB b = drawnBody();
        // Never smaller than 0.6, so a tiny or flat box still gives visible geometry.
        return Math.max(0.6, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Radius of the body's footprint — cells stand off around this. */
    private double shellRadius() {
        AABB b = drawnBody();
        // Half the widest horizontal extent, plus a 30% margin of reach so the cells clear the
        // body.
        return Math.max(b.getXsize(), b.getZsize()) * 0.5 + reach() * SHELL_CLEAR;
    }

    private double cellRadius() {
        return reach() * CELL_RADIUS;
    }

    // ── The fence: swept out, then drawn back in ─────────────────────────────

    /** Horizontal radius of the fence at tick {@code t}. */
    private double fenceSpan(float t) {
        // Before the order the fence has zero span.
        if (t < orderTick) return 0.0;
        // Sweeps out wide, then pulls most of the way back in.
        float sweep = ease((t - orderTick) / 3.0f);
        // The pull-back starts once the 3-beat sweep has finished. The span peaks at 0.4 + 2.6 =
        // 3.0 shell radii and settles at 0.4 + 2.6 * 0.22, about 0.97.
        float seat = ease((t - (orderTick + 3)) / FENCE_CLOSE);
        return shellRadius() * (0.4 + FENCE_OUT * sweep * (1.0 - 0.78 * seat));
    }

    private float fenceAlpha(float t) {
        // Alpha falls linearly from 1 at the order to 0 at orderEnd. The divisor never drops below
        // 2, so it cannot be zero.
        return clamp01(1f - (t - orderTick) / Math.max(2, orderEnd - orderTick));
    }

    // ── The crew: one builder per cell ───────────────────────────────────────

    private void buildCrew() {
        double span = reach();
        for (int i = 0; i < CREW; i++) {
            Builder b = new Builder();
            b.cell = i;
            b.side = (i % 2 == 0) ? 1 : -1;            // alternating ends of the flank
            b.standOff = 1.3 + rnd.nextDouble() * 0.45;
            b.bow = 0.7 + rnd.nextDouble() * 1.0;
            b.phase = rnd.nextDouble() * Math.PI * 2.0;
            b.sizeK = 0.85 + rnd.nextDouble() * 0.3;
            // Builders leave the swarm staggered across the arrival window.
            b.bornAt = arriveStart + i * Math.max(1, (arriveEnd - arriveStart) - POUR_MIN) / CREW;
            // Each flight takes 6 to 8 ticks, and the builder is always on station by arriveEnd,
            // even if that cuts the flight short.
            b.onStationAt = Math.min(arriveEnd, b.bornAt + 6 + rnd.nextInt(3));
            // The swarm sits 8 reaches out along the flank, on this builder's side. It is spread
            // up to 1.5 reaches either way across the flank.
            Vec3 off = flank.scale(b.side * span * OFF_FIELD)
                    .add(new Vec3(-flank.z, 0, flank.x).scale((rnd.nextDouble() - 0.5) * span * 3.0));
            b.entry = new Vec3(center().x + off.x, feet().y + span * (0.8 + rnd.nextDouble() * 1.4),
                    center().z + off.z);
            // The exit continues 3 more reaches outward along the same side the builder came from.
            b.exit = b.entry.add(flank.scale(b.side * span * 3.0));
            crew.add(b);
        }
    }

    private float builderSize(Builder b) {
        return (float) (reach() * 0.17 * b.sizeK);
    }

    private Vec3 above(Vec3 spot, double clear) {
        double floor = feet().y;
        // Lifts a point to at least clear above the feet level. Points that are already higher
        // pass through unchanged.
        return spot.y < floor + clear ? new Vec3(spot.x, floor + clear, spot.z) : spot;
    }

    /** Where a builder hovers over its cell once it is on station. */
    private Vec3 station(Builder b, float t) {
        Vec3 cell = cellCentre(b.cell, t);
        Vec3 out = cellOut(b.cell);
        // The bob is up to 18% of a cell radius, offset per builder by its phase so the crew does
        // not move in step.
        double hover = Math.sin(t * 0.32 + b.phase) * cellRadius() * 0.18;
        return above(cell.add(out.scale(cellRadius() * b.standOff)).add(0, hover, 0),
                builderSize(b) * 1.3);
    }

    private Vec3 builderAt(Builder b, float t) {
        // Until it is born, a builder waits at its entry point in the swarm.
        if (t <= b.bornAt) return b.entry;
        Vec3 st = station(b, t);

        // Leaving wins over everything else, so a late flight is cut off at watch.
        if (t >= watchTick) {
            // Once set, fly off along the flank.
            float g = ease((t - watchTick) / Math.max(1, moveEnd - watchTick));
            return above(st.lerp(b.exit, g), builderSize(b) * 1.2);
        }
        if (t < b.onStationAt) {
            // The loop up and over the fence, down onto the cell.
            float g = ease((t - b.bornAt) / Math.max(1, b.onStationAt - b.bornAt));
            Vec3 on = b.entry.lerp(st, g);
            // The arc is a half sine of the flight progress. It is highest mid-flight and zero at
            // both ends, so it lands exactly on the station.
            return above(on.add(UP.scale(Math.sin(g * Math.PI) * reach() * b.bow * 0.4)),
                    builderSize(b) * 1.4);
        }
        return st;
    }

    private Vec3 builderHeading(Builder b, float t) {
        if (t < b.onStationAt || t >= watchTick) {
            // Heading is estimated from the position 0.6 tick earlier, clamped at tick 0. A
            // builder that is not moving falls through to facing its wall.
            Vec3 vel = builderAt(b, t).subtract(builderAt(b, Math.max(0, t - 0.6f)));
            if (vel.lengthSqr() > 1.0e-8) return vel.normalize();
        }
        // On its cell the builder faces the wall it is raising.
        return cellOut(b.cell).scale(-1);
    }

    // ── The curtain: two ranks of honeycomb ──────────────────────────────────

    private int rankOf(int cell) {
        return cell / CELLS_PER_RANK;
    }

    /** Outward direction of a cell's face — every rank is a full ring of the wall. */
    private Vec3 cellOut(int cell) {
        int rank = rankOf(cell);
        // Faces are 60 degrees apart within a rank. Rank 1 is turned a further 30 degrees, so its
        // cells sit between the cells below them like honeycomb.
        double ang = (Math.PI / 3.0) * (cell % CELLS_PER_RANK) + (Math.PI / 6.0) * rank;
        return new Vec3(Math.cos(ang), 0, Math.sin(ang));
    }

    private int cellLaidAt(int cell) {
        return buildStart + cellStep * cell;
    }

    /** How far a cell has set, 0 → 1. */
    private float laid(int cell, float t) {
        return ease((t - cellLaidAt(cell)) / CELL_TICKS);
    }

    /** How far a rank has hard-locked its seam, 0 → 1. */
    private float locked(int rank, float t) {
        // This must match lockAt in onTick: one tick after the rank's last cell is laid. Rank 0
        // waits on cell 5 and rank 1 on cell 11.
        int lastAt = cellLaidAt((rank + 1) * CELLS_PER_RANK - 1) + 1;
        return ease((t - lastAt) / LOCK_TICKS);
    }

    /** How far the curtain has dropped onto its footing. */
    private float seated(float t) {
        return t < watchTick ? 0f : ease((t - watchTick) / SEAT_TICKS);
    }

    /** A cell's centre at tick {@code t}, sunk as the curtain seats. */
    private Vec3 cellCentre(int cell, float t) {
        int rank = rankOf(cell);
        AABB b = drawnBody();
        double base = b.minY + b.getYsize() * RANK_LOW + RANK_RISE * reach() * rank;
        // The whole curtain sinks by up to 18% of a cell radius over SEAT_TICKS after watch.
        double seat = seated(t) * SEAT_DROP * cellRadius();
        Vec3 out = cellOut(cell);
        // The cell face stands half a cell depth outside the shell, so the body of the cell
        // reaches back toward the user.
        double depth = shellRadius() + CELL_DEPTH * cellRadius() * 0.5;
        return new Vec3(center().x + out.x * depth, base - seat, center().z + out.z * depth);
    }

    // ── Chips: shaved off when a cell comes down ─────────────────────────────

    private void shave(int cell, int count) {
        Vec3 here = cellCentre(cell, age);
        Vec3 out = cellOut(cell);
        // New chips are dropped silently once MAX_CHIPS exist. Chips are never removed here, so
        // the cap holds for the whole run.
        for (int i = 0; i < count && chips.size() < MAX_CHIPS; i++) {
            Chip c = new Chip();
            c.pos = here.add(out.scale(cellRadius() * 0.6)).add(jitter(cellRadius() * 0.4));
            c.prev = c.pos;
            // Kicked outward and up off the wall.
            c.vel = out.scale(0.03 + rnd.nextDouble() * 0.04)
                    .add(0, 0.02 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02));
            c.r = (float) (cellRadius() * (0.10 + rnd.nextDouble() * 0.10));
            c.yaw = rnd.nextDouble() * Math.PI;
            c.spin = (rnd.nextDouble() - 0.5) * 0.35;
            chips.add(c);
        }
    }

    // A chip's rest height stays NaN until it starts falling; until then it has no floor.
    private void advanceChips() {
        double fallback = casterGround().y;
        for (Chip c : chips) {
            c.prev = c.pos;
            if (c.resting) {
                if (c.vel.lengthSqr() > 1.0e-6) {
                    c.pos = c.pos.add(c.vel);
                    c.vel = c.vel.scale(0.5);
                    c.yaw += c.spin * 0.25;
                }
                continue;
            }
            c.vel = c.vel.add(0, -CHIP_GRAVITY, 0).scale(CHIP_DRAG);
            // The ground under a chip is sampled once, on the first tick it descends. It then
            // keeps that floor even if it drifts over other terrain.
            if (Double.isNaN(c.rest) && c.vel.y < 0) {
                c.rest = surfaceUnder(c.pos.x, c.pos.z, fallback);
            }
            Vec3 next = c.pos.add(c.vel);
            // While rest is NaN there is no floor, so a rising chip can never land.
            double floor = Double.isNaN(c.rest) ? Double.NEGATIVE_INFINITY : c.rest + c.r;
            if (next.y <= floor) {
                next = new Vec3(next.x, floor, next.z);
                c.resting = true;
                // On landing the vertical speed is zeroed and the sideways speed is cut to 42%.
                // The resting branch then halves it each tick until it falls under 1e-3 per tick.
                c.vel = new Vec3(c.vel.x * CHIP_SKID, 0, c.vel.z * CHIP_SKID);
                c.spin *= 0.25;
            }
            c.pos = next;
            c.yaw += c.spin;
        }
    }

    private Vec3 chipAt(Chip c, float t) {
        if (c.prev == null) return c.pos;
        // Interpolates between the last two physics positions by the partial tick. The fraction is
        // clamped to 0..1 so the chip cannot extrapolate.
        return c.prev.lerp(c.pos, Math.max(0, Math.min(1, t - age)));
    }

    @Override
    protected void onTick() {
        // Every flash decays from the start of each tick. Sigil loses 6% per tick and a rank lock
        // loses 12%.
        sigil *= 0.94f;
        for (int r = 0; r < RANKS; r++) rankLock[r] *= 0.88f;
        advanceChips();

        // Runs once. channelSelf gets watchTick, the moment the curtain is set.
        if (!ordered && age >= orderTick) {
            ordered = true;
            sigil = 1f;
            channelSelf(watchTick);
            Vec3 drop = mouth();
            sound(drop, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.6f);
            for (int i = 0; i < 8; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                mote(drop.add(dir.scale(reach() * 0.18)),
                        dir.scale(0.06 + rnd.nextDouble() * 0.06).add(0, 0.02, 0),
                        10 + rnd.nextInt(5), 0.045f * scale, GOLD, AMBER, 0.002f, 0.94f);
            }
        }
        if (age > orderTick && age <= orderEnd && age % 3 == 0) {
            sound(casterGround(), SoundEvents.BEEHIVE_WORK, 0.14f, 1.45f);
        }

        // Everything below this line waits for the crew to leave the swarm.
        if (age < arriveStart) return;
        if (age == arriveStart) {
            sound(center(), SoundEvents.BEE_POLLINATE, 0.4f, 0.85f);
        }
        if (age < buildStart && age % 4 == 0) {
            // The swarm breaks loose around the body.
            sound(center(), SoundEvents.BEEHIVE_WORK, 0.22f, 1.0f + rnd.nextFloat() * 0.25f);
        }

        // Each cell lands the beat its builder lays it.
        for (int i = 0; i < CELLS; i++) {
            // This matches on exact integer ticks, so each cell sounds and sheds chips exactly
            // once. The pitch drops for the upper rank and rises along the ring.
            if (age == cellLaidAt(i)) {
                Vec3 place = cellCentre(i, age);
                int rank = rankOf(i);
                sound(place, SoundEvents.HONEY_BLOCK_PLACE, 0.38f, 1.05f - rank * 0.14f);
                sound(place, SoundEvents.SLIME_SQUISH, 0.22f, 0.95f + (i % CELLS_PER_RANK) * 0.06f);
                shave(i, 2);
            }
        }

        // A rank locks the tick after its last cell is laid, ranks in turn.
        for (int r = 0; r < RANKS; r++) {
            // Fires on an exact tick. Each lockAt is at least buildStart + 1, so it always comes
            // after the age < arriveStart return and is reached.
            int lockAt = cellLaidAt((r + 1) * CELLS_PER_RANK - 1) + 1;
            if (age == lockAt) {
                rankLock[r] = 1f;
                Vec3 ground = casterGround();
                sound(ground, SoundEvents.SHIELD_BLOCK, 0.55f, 0.85f - r * 0.12f);
                sound(ground, SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.45f, 0.8f - r * 0.1f);
                sound(ground, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.2f - r * 0.18f);
                traumaNear(0.05f, 14);
                for (int i = 0; i < CELLS_PER_RANK; i++) {
                    shave(r * CELLS_PER_RANK + i, 1);
                    Vec3 at = cellCentre(r * CELLS_PER_RANK + i, age);
                    mote(at.add(cellOut(r * CELLS_PER_RANK + i).scale(cellRadius() * 0.7)),
                            new Vec3(0, 0.03, 0).add(jitter(0.02)), 14 + rnd.nextInt(8),
                            0.045f * scale, GOLD, AMBER, 0.0012f, 0.94f);
                }
            }
        }

        // Hive noise runs between the first cell and watch, every third tick.
        if (age > buildStart && age < watchTick && age % 3 == 0) {
            sound(center(), SoundEvents.BEEHIVE_WORK, 0.18f, 0.9f + rnd.nextFloat() * 0.3f);
        }

        if (age == watchTick) {
            // Set: the field goes honey quiet.
            Vec3 ground = casterGround();
            sound(ground, SoundEvents.BEEHIVE_ENTER, 0.4f, 0.9f);
            sound(ground, SoundEvents.HONEY_BLOCK_PLACE, 0.5f, 0.7f);
            sound(ground, SoundEvents.SHIELD_BLOCK, 0.35f, 0.62f);
            // Each cell sheds one chip as the curtain seats. This is subject to the chip cap.
            for (int i = 0; i < CELLS; i++) shave(i, 1);
        }
        if (age > watchTick && age < moveEnd && age % 6 == 0) {
            sound(center(), SoundEvents.BEE_POLLINATE, 0.12f, 1.3f);
        }
    }

    // ── Rendering: emissive (no fog) ─────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer core, Vec3 cam, Vector3f left, Vector3f upw, float t) {
        drawSigil(core, cam, t);
        drawFence(core, cam, left, upw, t);
        drawSeams(core, cam, left, upw, t);
    }

    /** The amber glyph at the mouth as the order is given. */
    private void drawSigil(VertexConsumer core, Vec3 cam, float t) {
        // Below 0.04 the glyph is skipped. At 0.94 per tick that is after about 52 ticks.
        if (sigil <= 0.04f) return;
        Vec3 drop = mouth();
        float size = (float) (reach() * CELL_RADIUS * (0.6f + 0.4f * sigil));
        FxGeometry.glyph(core, cam, drop.x, drop.y, drop.z, size, SIGIL_SIDES,
                (float) (reach() * 0.02), t * 0.1, AMBER, 0.5f * sigil * fade, true);
        FxGeometry.glyph(core, cam, drop.x, drop.y, drop.z, size * 0.55f, SIGIL_SIDES,
                (float) (reach() * 0.015), -t * 0.14, GOLD, 0.4f * sigil * fade, false);
    }

    /** The hexagonal fence that sweeps out around the caster and pulls back in. */
    private void drawFence(VertexConsumer core, Vec3 cam, Vector3f left, Vector3f upw, float t) {
        float fence = fenceAlpha(t) * fade;
        if (fence <= 0.03f) return;
        double span = fenceSpan(t);
        Vec3 drop = casterGround();
        float height = (float) (reach() * 0.16);

        for (int i = 0; i < FENCE_SIDES; i++) {
            double a0 = (2.0 * Math.PI / FENCE_SIDES) * i;
            double a1 = (2.0 * Math.PI / FENCE_SIDES) * (i + 1);
            // Each fence corner follows the ground under it, 0.03 up so it does not sit flush with
            // the surface.
            Vec3 p0 = groundAt(drop.x + Math.cos(a0) * span, drop.z + Math.sin(a0) * span).add(0, 0.03, 0);
            Vec3 p1 = groundAt(drop.x + Math.cos(a1) * span, drop.z + Math.sin(a1) * span).add(0, 0.03, 0);
            FxGeometry.wall(core, cam, p0, p1, height, AMBER, GOLD, 0.45f * fence, 0f);
            FxGeometry.segment(core, cam, left, upw, p0, p1,
                    (float) (reach() * 0.03) * scale, GOLD, 0.55f * fence);
        }
    }

    /** Race gold along each locked rank as it sets. */
    private void drawSeams(VertexConsumer core, Vec3 cam, Vector3f left, Vector3f upw, float t) {
        for (int r = 0; r < RANKS; r++) {
            float set = locked(r, t);
            if (set <= 0.02f) continue;
            // A locked seam keeps a 0.3 base glow after its flash has decayed.
            float bright = (0.3f + 0.55f * rankLock[r]) * fade;
            if (bright <= 0.02f) continue;

            // One loop around the ring the rank locks into.
            Vec3 cell0 = cellCentre(r * CELLS_PER_RANK, t);
            // The seam circles the user at the height of the rank's first cell, on the shell
            // radius rather than the cell faces.
            Vec3 ring0 = new Vec3(center().x, cell0.y, center().z);
            float radius = (float) shellRadius();
            Vec3 prev = MoveFxDraw.onFlatRing(ring0, radius, 0);
            // The seam grows around the ring as the rank locks. It always draws at least 2
            // segments and a full loop of 30 at lock 1.
            int segs = Math.max(2, Math.round(SEAM_STEPS * set));
            for (int i = 1; i <= segs; i++) {
                Vec3 next = MoveFxDraw.onFlatRing(ring0, radius, (2.0 * Math.PI / SEAM_STEPS) * i);
                FxGeometry.segment(core, cam, left, upw, prev, next,
                        (float) (reach() * 0.028) * scale, AMBER, bright);
                FxGeometry.segment(core, cam, left, upw, prev, next,
                        (float) (reach() * 0.011) * scale, GOLD, bright * 0.85f);
                prev = next;
            }
        }
    }

    // ── Rendering: fog-affected ──────────────────────────────────────────────

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f upw, float t) {
        // The curtain — cells go in brick by brick.
        for (int i = 0; i < CELLS; i++) {
            float on = laid(i, t);
            if (on <= 0.03f) continue;
            drawCell(fog, cam, i, on, t);
        }

        // Fade the crewmen in out of the swarm, and out again over the field.
        for (Builder b : crew) {
            if (t <= b.bornAt) continue;
            // A builder fades in over 2 ticks after leaving the swarm and out over 4 ticks after
            // moveEnd.
            float seat = clamp01((t - b.bornAt) * 0.5f)
                    * clamp01(1f - (t - moveEnd) / 4f);
            if (seat <= 0.03f) continue;
            drawBuilder(fog, cam, left, upw, b, t, seat * fade);
        }

        // Bitten-off chips, still falling + spinning.
        for (Chip c : chips) {
            Vec3 at = chipAt(c, t);
            FxGeometry.boulder(fog, cam, at, c.r, c.r * 0.45f, c.r * 0.8f, 0.3f,
                    Double.doubleToLongBits(c.spin), c.yaw, WAX, WAX_DEEP, 0.85f * fade);
        }
    }

    /** A cell growing in: wax wall, dark comb floor, pale rim on the face. */
    private void drawCell(VertexConsumer fog, Vec3 cam, int cell, float on, float t) {
        Vec3 out = cellOut(cell);
        Vec3 face = cellCentre(cell, t);
        float r = (float) (cellRadius() * on);
        float depth = (float) (CELL_DEPTH * cellRadius());
        Vec3 bot = face.subtract(out.scale(depth));
        float a = 0.9f * on * fade;

        // The cell wall, deep wax at the back to pale wax at the face.
        FxGeometry.cylinder(fog, cam, bot, face, r * 0.94f, r, CELL_SIDES, WAX_DEEP, WAX, a, a);
        FxGeometry.disc(fog, cam, bot.add(out.scale(depth * 0.12)), out, r * 0.88f,
                CELL_SIDES, CHITIN, WAX_DEEP, a * 0.95f, a * 0.8f);
        FxGeometry.ringDir(fog, cam, face.x, face.y, face.z, out, r * 0.97f,
                (float) (cellRadius() * 0.12), WAX, a, CELL_SIDES);
    }

    /** The mason in profile, oriented along its flight. */
    private void drawBuilder(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f upw, Builder b, float t, float a) {
        Vec3 at = builderAt(b, t);
        Vec3 fore = builderHeading(b, t);
        Vec3 side = fore.cross(UP);
        // fore can be vertical, for example when a builder drops straight down. Then the cross
        // product vanishes and a fixed X side is used.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        float s = builderSize(b);
        Vec3 tail = at.subtract(fore.scale(s * 1.15));
        Vec3 head = at.add(fore.scale(s * 0.35));

        // Abdomen banded over chitin, then the thorax and the hood.
        FxGeometry.cylinder(fog, cam, tail, at, s * 0.30f, s * 0.52f, BODY_SIDES, BAND, CHITIN, a, a);
        FxGeometry.cylinder(fog, cam, at, head, s * 0.52f, s * 0.44f, BODY_SIDES, AMBER, CHITIN, a, a);
        FxGeometry.sphereBand(fog, cam, head.add(fore.scale(s * 0.30)), fore, s * 0.34f, -1.3f, 1.3f,
                2, BODY_SIDES, CHITIN, BAND, a, a);

        // Dark bands across the back — the mason's marks.
        for (int i = 1; i <= 2; i++) {
            Vec3 at2 = tail.lerp(at, i / 3.0);
            FxGeometry.ringDir(fog, cam, at2.x, at2.y, at2.z, fore, s * (0.34f + 0.06f * i),
                    s * 0.14f, BAND, a, BODY_SIDES);
        }

        // The wings, beating hardest while it comes and goes.
        float beat = airborne(b, t);
        if (beat > 0.05f) {
            double flap = Math.sin(t * 2.2 + b.phase) * 0.55 * beat;
            for (int w = -1; w <= 1; w += 2) {
                Vec3 root = head.subtract(fore.scale(s * 0.15)).add(side.scale(w * s * 0.3));
                Vec3 prev = root;
                for (int i = 1; i <= WING_POINTS; i++) {
                    double f = i / (double) WING_POINTS;
                    Vec3 next = root
                            .add(side.scale(w * s * 1.35 * f))
                            .add(UP.scale(Math.sin(f * Math.PI) * s * 0.5 * flap))
                            .subtract(fore.scale(s * 0.55 * f));
                    FxGeometry.segment(fog, cam, left, upw, prev, next,
                            s * (0.2f - 0.1f * (float) f), WING_PALE, a * 0.55f);
                    prev = next;
                }
            }
        }

        // Carrying wax — a pellet held low until the cell takes it.
        if (t < cellLaidAt(b.cell)) {
            Vec3 held = at.subtract(UP.scale(s * 0.72));
            FxGeometry.sphereBand(fog, cam, held, UP, s * 0.4f, -1.2f, 1.2f, 2, CELL_SIDES,
                    WAX_DEEP, WAX, a, a);
        }
    }

    /** Wings beat full in flight and idle while on station. */
    private float airborne(Builder b, float t) {
        // In flight, meaning before station and from watch on, the wings beat full. On station
        // they idle between 0.1 and 0.6.
        if (t <= b.onStationAt || t >= watchTick) return 1f;
        return 0.35f + 0.25f * (float) Math.sin(t * 0.4 + b.phase);
    }
}
