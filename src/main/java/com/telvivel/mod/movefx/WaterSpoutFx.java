package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Water Spout: a tornado of water that rises at the user, walks to the foe, drops on them and
 * ends as a wide tidepool.
 *
 * <p>Reads at a glance: a whirling helix of spiralling streams stacked under a flaring crown.
 *
 * <ol>
 *   <li><b>SPOUT</b> (0 → {@code spoutEnd}) — the helix rises out of the vent behind the user
 *       and grows to its full height.</li>
 *   <li><b>WALK</b> (until {@code walkEnd}) — the column glides toward the target's feet with a
 *       soft trailing curtain.</li>
 *   <li><b>COLLAPSE</b> (until {@code collapseEnd}) — the column drops on the target with a
 *       splash tremor and a knockdown strike; it slumps into a spreading tidepool the target
 *       stands in.</li>
 *   <li><b>DRAIN</b> (to {@code duration}) — the spent sheet shallows and bleeds into dripping
 *       puddles around the foe.</li>
 * </ol>
 */
final class WaterSpoutFx extends AbstractMoveFx {

    // --- sea palette ---------------------------------------------------------------------------
    private static final int FOAM = 0xFFEDF8FF;     // foam at the crown / sheet edge
    private static final int CYAN = 0xFF8FD8FF;     // bright crown stream
    private static final int SEA = 0xFF2E7FD4;      // mid streams
    private static final int DEEP_SEA = 0xFF11408F; // deep helix strands
    private static final int WET = 0xFF232830;      // wisps / wet ground

    // --- timing and shape ----------------------------------------------------------------------
    private static final float SPOUT_END_F = 0.29f;
    private static final float WALK_END_F = 0.58f;
    private static final float COLLAPSE_END_F = 0.774f;
    private static final int COLUMN_SEGS = 7;      // segments up the helix spine
    private static final int COLUMN_SIDES = 8;     // faceted drum wall
    private static final int STRANDS = 3;          // three intertwined streams
    private static final double STRAND_TURNS = 1.5; // turns each strand makes up the column
    private static final float STRAND_FOOT = 0.45f; // strand thickness where the strands pinch
    private static final float STRAND_HEAD = 1.0f;  // …and where they flare at the crown
    private static final int CROWN_SHARDS = 8;     // the morning-glory petals
    private static final float CROWN_LENGTH = 2.5f; // shard reach
    private static final double CROWN_TILT = 0.61;  // rad (~35°) — petals lay back like a wind-bent glory
    private static final double VENT_BACK = 0.5;   // meters behind the user for the vent
    private static final double VENT_LIFT = 0.35;  // meters up for the vent
    private static final float PLANT_TICKS = 6f;   // the foot slides out ahead, then plants
    private static final float FOOT_RADIUS = 0.95f; // column radius at the foot
    private static final float HEAD_RADIUS = 2.6f;  // crown radius
    private static final double LEAN_REACH = 5.0;  // meters the column tips toward the target
    private static final int FLANK_RIBBONS = 8;    // freefall ribbons along the column
    private static final int RIBBON_POINTS = 5;
    private static final int LANE_POINTS = 18;     // trail points of the walked lane
    private static final double LANE_HALF = 1.5;   // walk surface half-width
    private static final float CURTAIN_HEIGHT = 3.2f;
    private static final int MAX_SPRAY = 20;       // detached drops, capped so it never litters
    private static final int RIM_COLUMNS = 8;
    private static final int MAX_PUDDLES = 10;
    private static final float PUDDLE_LIFE = 26f;
    private static final float HALF_PI = 1.5708f;

    /** A detached drop flung off the column in a foamy arc. */
    private static final class Spray {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        float len;
        int age;
        int life;
    }

    /** A drip that left the sheet and holds its shape near the foe for a while. */
    private static final class Puddle {
        Vec3 at;
        float radius;
        int born;
    }

    private final int spoutEnd;
    private final int walkEnd;
    private final int collapseEnd;

    // the walked path, newest point first
    private final Deque<Vec3> lane = new ArrayDeque<>();
    private final List<Spray> spray = new ArrayList<>();
    private final List<Puddle> puddles = new ArrayList<>();
    private float height;
    private float lean;
    private float sheet;       // spent sheet surface radius factor (COLLAPSE)
    private float drain;       // 0 → 1 across DRAIN, the sheet bleeding down
    private float rimGlow;
    private boolean risen, walking, fallen, draining;

    WaterSpoutFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Phase ends are fractions of the duration with a minimum gap, so a short effect still
        // gets every phase. With 40 ticks: spoutEnd = max(6, 12) = 12, walkEnd = max(20, 23) = 23,
        // collapseEnd = max(29, 31) = 31.
        this.spoutEnd = Math.max(6, Math.round(duration * SPOUT_END_F));
        // The +8 floor keeps the walk at least eight ticks long, so foot() never divides by zero
        // and each later phase end stays after the one before it.
        this.walkEnd = Math.max(spoutEnd + 8, Math.round(duration * WALK_END_F));
        // The +6 floor gives the collapse at least six ticks. Over six ticks height drops by 0.34
        // a tick and reaches zero, and sheet climbs by 0.22 a tick and reaches 1.
        this.collapseEnd = Math.max(walkEnd + 6, Math.round(duration * COLLAPSE_END_F));
    }

    // ---- geometry helpers ---------------------------------------------------------------------

    /** Ground beneath the foe — every sea rests here. */
    private double floorY() { return targetBox.minY; }

    /** The spot under the user. */
    private Vec3 userFoot() { return new Vec3(source.x, floorY(), source.z); }

    /** The vent ring: behind the user, slightly raised — where the helix is born. */
    private Vec3 vent() {
        return source.subtract(dir.scale(VENT_BACK)).add(0, VENT_LIFT, 0);
    }

    /** The target's foot. */
    private Vec3 targetFoot() { return new Vec3(targetCenter.x, floorY(), targetCenter.z); }

    /** The walking axis: horizontal, user → target (+X if the aim is straight up or down). */
    private Vec3 walkDir() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // This fallback avoids normalizing a near-zero vector when the aim is vertical. Without
        // it, the lean, the strands and the lane side vector would all come out as NaN.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** Where the column stands this tick — under the user until the walk, then gliding to targetFoot. */
    private Vec3 foot() {
        if (age <= spoutEnd) return userFoot();                 // the water climbs out where you stand
        if (age >= walkEnd) return targetFoot();                // and it ends planted on the foe
        // The divisor is at least 8 because of the constructor floors. At this point age is
        // strictly between spoutEnd and walkEnd, so f stays in (0,1).
        float f = (float) (age - spoutEnd) / (walkEnd - spoutEnd);
        // Smoothstep 3f²−2f³ keeps 0 and 1 as 0 and 1 and flattens the speed at both ends. For
        // example f = 0.25 becomes 0.156.
        f = f * f * (3f - 2f * f);                              // smoothstep glide
        return userFoot().lerp(targetFoot(), f);
    }

    /** Full column height: at least 16 blocks, or seven times the target's height. */
    private float fullHeight() {
        return (float) Math.max(16.0, targetBox.getYsize() * 7.0);
    }

    /** The rooted base: the vent, sliding out to the walking spot after the spout. */
    private Vec3 columnBase() {
        if (age <= spoutEnd) return vent();
        // plant reaches 1 six ticks after spoutEnd. renderVentCollar fades over the same
        // PLANT_TICKS, so the collar is gone just as the base sits fully on foot().
        float plant = Math.min(1f, (age - spoutEnd) / PLANT_TICKS); // ease the foot down and out
        return vent().lerp(foot(), plant);
    }

    /** Centerline point at v ∈ [0,1] height fraction: planted at the foot, tipped downstream up high. */
    private Vec3 columnPoint(float v) {
        // The lean offset grows with v², so the foot stays planted and only the upper column tips.
        // At v = 0.5 and full lean, the centerline is 1.25 m downstream.
        return columnBase().add(walkDir().scale(lean * LEAN_REACH * v * v)) // the column tips as it climbs
                .add(0, height * fullHeight() * v, 0);
    }

    /** Column radius at height fraction v: widening linearly from the foot to the crown. */
    private float columnRadius(float v) {
        return FOOT_RADIUS + (HEAD_RADIUS - FOOT_RADIUS) * v;
    }

    /** Strand s ∈ [0,3), along-fraction v ∈ [0,1]: three intertwined streams. */
    private Vec3 strandPoint(int s, float v) {
        // Strands start evenly spaced 120° apart and each turns 1.5 times from foot to crown.
        // Strand 1 at v = 1 sits at 2π/3 + 3π.
        double ang = s * (Math.PI * 2 / STRANDS) + v * STRAND_TURNS * Math.PI * 2;
        // Strands sit at 55% of the column radius, well inside the surface where spray and ribbons
        // are placed.
        return columnPoint(v).add(MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, ang).scale(columnRadius(v) * 0.55));
    }

    // ---- simulation ---------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Each phase bound includes its own end tick. The tick equal to spoutEnd still runs
        // spoutTick, and the walk starts at spoutEnd + 1.
        if (age <= spoutEnd) spoutTick();
        else if (age <= walkEnd) walkTick();
        else if (age <= collapseEnd) collapseTick();
        else drainTick();

        advanceSpray();
        // Puddles are removed on the tick their age reaches PUDDLE_LIFE. The fade factor k in
        // renderSheet therefore never goes negative.
        puddles.removeIf(p -> age - p.born >= PUDDLE_LIFE);
        // This decays every tick in every phase. It only matters after collapseTick sets it to 1;
        // 0.92ⁿ drops below the 0.03 draw cutoff after about 42 ticks.
        rimGlow *= 0.92f;
    }

    private void spoutTick() {
        // The risen, walking, fallen and draining flags make each phase's opening sounds and
        // bursts fire exactly once, on the first tick of that phase.
        if (!risen) {
            risen = true;
            sound(source, SoundEvents.GENERIC_SPLASH, 1.0f, 0.5f);
            sound(source, SoundEvents.DOLPHIN_SPLASH, 0.85f, 0.6f);
            sound(source, SoundEvents.BREEZE_SHOOT, 0.6f, 0.5f);
            traumaNear(0.2f, 30);
        }
        // The step is sized so the column reaches full height about two ticks before the spout
        // ends. The Math.max(6, …) floor stops short spouts from jumping up in one or two ticks.
        height = Math.min(1f, height + 1f / Math.max(6, spoutEnd - 2));
        gatherSelf(0.85f);
        // The lane is kept newest-first and capped at LANE_POINTS. The curtain and the wet strip
        // both assume index 0 is the current foot.
        lane.addFirst(foot());
        while (lane.size() > LANE_POINTS) lane.removeLast();
        throwSpray(0.75f);                             // foam tears off as it climbs
        // sparse rising wisps from the surface — it reads as a living current
        for (int i = 0; i < 2; i++) {
            float v = rnd.nextFloat();
            mote(columnPoint(v).add(jitter(0.6)), new Vec3(0, 0.22 + rnd.nextDouble() * 0.16, 0).add(jitter(0.05)),
                    14 + rnd.nextInt(8), 0.08f, FOAM, CYAN, -0.004f, 0.96f);
        }
        if (age % 3 == 0) sound(source, SoundEvents.SPLASH_POTION_BREAK, 0.4f, 0.8f + rnd.nextFloat() * 0.5f);
        if (age % 3 == 0) traumaNear(0.08f, 28);
    }

    private void walkTick() {
        if (!walking) {
            walking = true;
            sound(foot(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.85f, 0.7f);
            sound(foot(), SoundEvents.BOAT_PADDLE_WATER, 0.7f, 0.5f);
        }
        // Height is forced to 1 here, in case the spout ended before the growth step got there.
        height = 1f;
        lean = Math.min(1f, lean + 0.09f);
        braceSelf(0.75f);
        lane.addFirst(foot());
        while (lane.size() > LANE_POINTS) lane.removeLast();
        throwSpray(1.0f);
        throwSpray(1.0f);
        // a low wet wash around the moving foot
        Vec3 at = foot();
        for (int i = 0; i < 2; i++) {
            puff(at.add(jitter(1.1)).add(0, 0.25, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                    24 + rnd.nextInt(12), 0.5f, 0.05f, WET, 0.24f);
        }
        if (age % 3 == 0) sound(at, SoundEvents.SPLASH_POTION_BREAK, 0.4f, 0.7f + rnd.nextFloat() * 0.5f);
        if (age % 5 == 0) sound(at, SoundEvents.BOAT_PADDLE_WATER, 0.45f, 0.8f);
        if (age % 3 == 0) traumaNear(0.12f, 28);
    }

    private void collapseTick() {
        // This is captured before fallen is set, so the burst below runs only on the first
        // collapse tick.
        boolean first = !fallen;
        if (first) {
            fallen = true;
            rimGlow = 1f;
            sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.45f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.6f);
            sound(impactPoint, SoundEvents.GENERIC_SPLASH, 1.0f, 0.8f);
            traumaNear(0.85f, 36);                     // impact tremor
            // The target's foot is used for the knockdown strike and the foam burst. By this point
            // foot() has already finished gliding onto targetFoot().
            strikeTarget(1.6f, React.KNOCKDOWN);       // the impact bowls them over
            // burst of foam at the landing point
            for (int i = 0; i < 34; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
                mote(targetFoot().add(0, 0.4, 0),
                        out.scale(0.24 + rnd.nextDouble() * 0.4).add(0, 0.2 + rnd.nextDouble() * 0.24, 0),
                        18 + rnd.nextInt(12), 0.09f, FOAM, CYAN, 0.03f, 0.96f);
            }
            // throwSpray returns early at MAX_SPRAY, so this burst may add fewer than eight drops
            // if spray from the walk is still alive.
            for (int i = 0; i < 8; i++) throwSpray(1.4f); // the spent crown bursting outward
        }
        // Height is clamped at zero. renderTower skips drawing at or below 0.03, so the column
        // vanishes after about three collapse ticks.
        height = Math.max(0f, height - 0.34f);
        sheet = Math.min(1f, sheet + 0.22f);           // spreads fast — that's the tidepool
        pressTarget(0.5f);
        if (age % 3 == 0) sound(targetFoot(), SoundEvents.SPLASH_POTION_BREAK, 0.5f, 1.1f + rnd.nextFloat() * 0.4f);
    }

    private void drainTick() {
        if (!draining) {
            draining = true;
            sound(targetFoot(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.7f, 1.2f);
        }
        height = 0f;
        // drain rises 0.075 a tick and reaches 1 after 14 ticks. From then on sheetRadius() is 0,
        // and only the puddles remaining are still drawn.
        drain = Math.min(1f, drain + 0.075f);          // ~13 ticks to bleed out
        sheet = Math.max(0f, sheet - 0.05f);
        // New puddles are placed using the current, shrinking sheet radius, so later puddles land
        // closer to the sheet center.
        if (age % 3 == 0 && puddles.size() < MAX_PUDDLES) {
            Puddle p = new Puddle();
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 c = sheetCenter();
            p.at = MoveFxDraw.onFlatRing(c, sheetRadius() * (0.2f + rnd.nextFloat() * 0.7f), a);
            p.radius = 0.4f + rnd.nextFloat() * 0.6f;
            p.born = age;
            puddles.add(p);
        }
        if (age % 5 == 0) {
            sound(sheetCenter(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.55f, 0.8f + rnd.nextFloat() * 0.5f);
        }
    }

    private Vec3 sheetCenter() {
        // the sheet slides from the landing point toward the user as it bleeds down the gap
        Vec3 landing = targetFoot();
        // At full drain the center has moved 55% of the way from the target's foot back toward the
        // user.
        return landing.lerp(userFoot(), drain * 0.55);
    }

    private float sheetRadius() {
        // This has a 5 m minimum. The result is scaled by the sheet spread, then by (1 − drain),
        // so it is zero before the collapse and after a full drain.
        float full = (float) Math.max(5.0, targetBox.getSize() * 3.2);
        return full * sheet * (1f - drain);
    }

    private void throwSpray(float power) {
        // When the cap is reached, new drops are simply skipped rather than replacing old ones, so
        // the drops already in flight finish their arcs.
        if (spray.size() >= MAX_SPRAY) return;
        float v = 0.35f + rnd.nextFloat() * 0.6f;
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, a);
        Spray s = new Spray();
        s.pos = columnPoint(v).add(out.scale(columnRadius(v)));
        // prev starts equal to pos, so on the first render frame the drop does not smear from the
        // origin.
        s.prev = s.pos;
        s.vel = out.scale((0.10 + rnd.nextDouble() * 0.16) * power)
                .add(0, (0.08 + rnd.nextDouble() * 0.14) * power, 0);
        s.axis = out.add(0, 0.6, 0).normalize();       // foam blades lean up as they arc out
        s.len = (0.7f + rnd.nextFloat() * 0.7f) * power;
        s.life = 16 + rnd.nextInt(10);
        spray.add(s);
    }

    private void advanceSpray() {
        Iterator<Spray> it = spray.iterator();
        while (it.hasNext()) {
            Spray s = it.next();
            // prev is saved before the move, so renderSpray can interpolate between the last two
            // tick positions.
            s.prev = s.pos;
            s.vel = s.vel.add(0, -0.03, 0).scale(0.985); // ballistic arc with a touch of air
            s.pos = s.pos.add(s.vel);
            // The axis only updates when the speed is above zero, so a stalled drop keeps its last
            // heading instead of normalizing a zero vector.
            if (s.vel.lengthSqr() > 1.0e-6) s.axis = s.vel.normalize(); // the blade swings with the arc
            // ++s.age is only evaluated when the drop is still above the ground, so its age isn't
            // touched on the tick it's removed for landing.
            if (s.pos.y <= floorY() + 0.12 || ++s.age >= s.life) it.remove();
        }
    }

    // ---- rendering ----------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderTower(buffer, cam, camLeft, camUp, t);
        renderCurtain(buffer, cam);
        renderSpray(buffer, cam, t);
        renderSheet(buffer, cam, camLeft, camUp, t);
    }

    /** The helix tower (three strands), the morning-glory crown, the vent collar and the flank ribbons. */
    private void renderTower(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // This skips the whole tower, including its vent collar and flank ribbons, once the column
        // has collapsed.
        if (height <= 0.03f) return;
        float a = fade;
        // the helix: three strands wound around the spine, each drawn as a dark underlay 1.35x
        // wider with a bright face on top, so the column keeps a deep-sea core inside a water skin
        for (int s = 0; s < STRANDS; s++) {
            Vec3 prev = strandPoint(s, 0f);
            for (int i = 1; i <= COLUMN_SEGS; i++) {
                float v0 = (i - 1f) / COLUMN_SEGS, v1 = (float) i / COLUMN_SEGS;
                Vec3 next = strandPoint(s, v1);
                float r0 = STRAND_FOOT + (STRAND_HEAD - STRAND_FOOT) * v0;
                float r1 = STRAND_FOOT + (STRAND_HEAD - STRAND_FOOT) * v1;
                FxGeometry.cylinder(buffer, cam, prev, next, r0 * 1.35f, r1 * 1.35f, COLUMN_SIDES,
                        DEEP_SEA, SEA, 0.16f * height * a, 0.14f * height * a); // dark outline underlay
                FxGeometry.cylinder(buffer, cam, prev, next, r0, r1, COLUMN_SIDES,
                        FxGeometry.lerpColor(DEEP_SEA, FOAM, v0), FxGeometry.lerpColor(DEEP_SEA, FOAM, v1),
                        0.36f * height * a, 0.44f * height * a); // bright body — the visible shell
                prev = next;
            }
        }
        // the morning-glory crown: petals flare radially from the crown ring and lay back, slowly
        // turning, under a foam cap
        Vec3 head = columnPoint(1f);
        for (int i = 0; i < CROWN_SHARDS; i++) {
            double ang = i * (Math.PI * 2 / CROWN_SHARDS) + t * 0.05;
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, ang);
            Vec3 base = head.add(out.scale(HEAD_RADIUS));
            Vec3 tip = base.add(out.scale(CROWN_LENGTH * Math.sin(CROWN_TILT)))
                    .add(0, CROWN_LENGTH * Math.cos(CROWN_TILT) * (0.8 + 0.3 * Math.abs(Math.sin(t * 0.22 + i))), 0);
            FxGeometry.shard(buffer, cam, base, tip, 0.30f * height, SEA, FOAM, 0.55f * height * a);
        }
        FxGeometry.disc(buffer, cam, head.add(0, 0.2, 0), new Vec3(0, 1, 0), HEAD_RADIUS * 1.7f, 18,
                FOAM, CYAN, 0.30f * height * a, 0f);
        renderVentCollar(buffer, cam, a);
        // flank ribbons: fine ribbons peel off the column and curl toward the ground
        for (int i = 0; i < FLANK_RIBBONS; i++) {
            double ang = t * 0.06 + i * (Math.PI * 2 / FLANK_RIBBONS);
            float start = 0.25f + (i % 4) * 0.18f;
            Vec3[] pts = new Vec3[RIBBON_POINTS];
            for (int k = 0; k < RIBBON_POINTS; k++) {
                float f = (float) k / (RIBBON_POINTS - 1);
                // The ribbon's height fraction is clamped to 1, so ribbons starting high don't
                // climb past the crown.
                float v = Math.min(1f, start + f * 0.35f);
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, ang + f * 0.9);
                pts[k] = columnPoint(v).add(out.scale(columnRadius(v) * (1f + f * 0.9f)))
                        .subtract(0, f * f * 1.6, 0);
                // Ribbon points are held 0.15 m above the floor, so the falling tail doesn't sink
                // into the ground.
                if (pts[k].y < floorY() + 0.15) pts[k] = new Vec3(pts[k].x, floorY() + 0.15, pts[k].z);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.45f, 0.06f, FOAM, CYAN, 0.35f * height * a, 0f);
        }
    }

    /** The collar at the vent the helix visibly rises out of; fades once the foot plants. */
    private void renderVentCollar(VertexConsumer buffer, Vec3 cam, float a) {
        // The collar is fully shown through the spout, then fades linearly over PLANT_TICKS while
        // the base slides out.
        float k = age <= spoutEnd ? 1f : Math.max(0f, 1f - (age - spoutEnd) / PLANT_TICKS);
        if (k <= 0.03f) return;
        Vec3 v = vent();
        Vec3 up = new Vec3(0, 1, 0);
        FxGeometry.sphereBand(buffer, cam, v, up, 0.9f * k, -0.2f, HALF_PI, 2, 10, FOAM, CYAN, 0.40f * k * a, 0.55f * k * a);
        for (int i = 0; i < 4; i++) {
            Vec3 out = aroundAim(i * (Math.PI / 2) + 0.4);
            Vec3 base = v.add(out.scale(0.8));
            FxGeometry.shard(buffer, cam, base, base.add(out.scale(0.6)).add(0, 1.0, 0),
                    0.18f * k, SEA, FOAM, 0.5f * k * a);
        }
    }

    /** The trailing curtain: water hanging off the column, thinning behind the walking spot. */
    private void renderCurtain(VertexConsumer buffer, Vec3 cam) {
        if (lane.size() < 2 || height <= 0.03f) return;
        Vec3[] pts = lane.toArray(new Vec3[0]);
        // The segment count is tied to the lane cap, so at most LANE_POINTS − 1 curtain segments
        // are drawn.
        int n = Math.min(pts.length - 1, LANE_POINTS - 1);
        for (int i = 0; i < n; i++) {
            // Index 0 is the newest point. For n = 17 the last segment gets k = 1/17, so the
            // curtain thins behind the walker.
            float k = 1f - (float) i / n;          // strongest at the walking spot, dying out behind
            Vec3 a = pts[i].add(0, 0.05, 0), b = pts[i + 1].add(0, 0.05, 0);
            FxGeometry.wall(buffer, cam, a, b, CURTAIN_HEIGHT * k, SEA, FOAM, 0.22f * k * fade, 0.05f * k * fade);
            FxGeometry.wall(buffer, cam, a, b, CURTAIN_HEIGHT * k * 0.45f, FOAM, CYAN, 0.26f * k * fade, 0.08f * k * fade);
        }
    }

    /** Splashdrops flung off the column, interpolated between ticks. */
    private void renderSpray(VertexConsumer buffer, Vec3 cam, float t) {
        // Only the fractional part of t is used to interpolate within the current tick.
        float pt = t - (float) Math.floor(t);
        for (Spray s : spray) {
            // left runs from 1 down toward 0. A drop is removed before age reaches life, so the
            // alpha stays positive.
            float left = 1f - (float) s.age / s.life;
            Vec3 at = s.prev.lerp(s.pos, pt);
            Vec3 tip = at.add(s.axis.scale(s.len));
            if (tip.y < floorY() + 0.1) tip = new Vec3(tip.x, floorY() + 0.1, tip.z);
            FxGeometry.shard(buffer, cam, at, tip, s.len * 0.18f, SEA, FOAM, 0.5f * left * fade);
        }
    }

    /** Sheet + puddles: the spent column as a rim/fill disc that bleeds out into strays. */
    private void renderSheet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // strays first (they outlive the sheet); each a small grounded ring
        for (Puddle p : puddles) {
            float k = 1f - (float) (age - p.born) / PUDDLE_LIFE;
            FxGeometry.ring(buffer, cam, p.at.x, floorY() + 0.06, p.at.z, p.radius * (1f + (1f - k) * 1.5f),
                    0.14f, FOAM, 0.38f * k * fade, 14);
        }
        // The puddles are drawn before this early return, so they stay visible after the sheet is
        // gone.
        if (sheet <= 0.03f) return;
        Vec3 c = sheetCenter();
        Vec3 at = new Vec3(c.x, floorY() + 0.05, c.z);
        float r = sheetRadius();
        if (r <= 0.15f) return;
        // the fill disc, then the foam rim
        FxGeometry.disc(buffer, cam, at, new Vec3(0, 1, 0), r, 24, CYAN, DEEP_SEA, 0.34f * sheet * fade, 0.10f * sheet * fade);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.02, at.z, r, 0.55f, FOAM, 0.45f * sheet * fade, 30);
        // gently breathing rim lip so the wall reads as foam-edged moving water
        Vec3 prev = MoveFxDraw.onFlatRing(at, r, 0);
        for (int i = 1; i <= 20; i++) {
            double a = i * (Math.PI * 2 / 20);
            Vec3 next = MoveFxDraw.onFlatRing(at, r, a);
            float h = 0.45f + 0.3f * (float) Math.abs(Math.sin(a * 3 + t * 0.25));
            FxGeometry.wall(buffer, cam, prev, next, h, SEA, FOAM, 0.30f * sheet * fade, 0.10f * sheet * fade);
            prev = next;
        }
        // the collapse moment: columns at the rim that sink back into the sheet
        if (rimGlow > 0.03f) {
            for (int i = 0; i < RIM_COLUMNS; i++) {
                double a = i * (Math.PI * 2 / RIM_COLUMNS) + t * 0.04;
                Vec3 foot = MoveFxDraw.onFlatRing(at, r * 0.92f, a);
                float h = (3.6f + 1.8f * (float) Math.sin(a * 2 + t * 0.3)) * rimGlow;
                FxGeometry.cylinder(buffer, cam, foot, foot.add(0, h, 0), 0.55f, 0.16f,
                        COLUMN_SIDES, SEA, FOAM, 0.34f * rimGlow * fade, 0f);
                FxGeometry.sphereBand(buffer, cam, foot.add(0, h, 0), new Vec3(0, 1, 0),
                        0.55f * rimGlow, -0.3f, HALF_PI, 2, 8, CYAN, FOAM, 0.26f * rimGlow * fade, 0.36f * rimGlow * fade);
            }
            // The screen-facing ring grows as rimGlow decays: 0.8r at the impact, up to 2.4r as it
            // fades out.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, r * (0.8f + 1.6f * (1f - rimGlow)),
                    0.3f, FOAM, 0.4f * rimGlow * fade, 26);
        }
    }

    /** The walked water on the ground: a dark wet strip along the lane and a shadow under the sheet. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (lane.size() < 2) return;
        Vec3[] pts = lane.toArray(new Vec3[0]);
        // walkDir is always horizontal and unit length, so this cross product is a unit vector
        // sideways to the lane. The check below only protects against a degenerate value.
        Vec3 side = walkDir().cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0e-6) return;
        side = side.normalize().scale(LANE_HALF);
        double y = floorY() + 0.02;
        int n = pts.length - 1;
        for (int i = 0; i < n; i++) {
            // The lane fades toward its oldest point and is dimmed further as the sheet drains.
            float k = (1f - (float) i / n) * (1f - drain);
            if (k <= 0.03f) continue;
            Vec3 a = pts[i], b = pts[i + 1];
            FxGeometry.quadFace(fog, cam,
                    a.x - side.x, y, a.z - side.z, a.x + side.x, y, a.z + side.z,
                    b.x + side.x, y, b.z + side.z, b.x - side.x, y, b.z - side.z,
                    WET, 0.32f * k * fade);
        }
        if (sheet > 0.03f) {
            Vec3 c = sheetCenter();
            FxGeometry.ring(fog, cam, c.x, y, c.z, sheetRadius() * 0.85f, 1.1f,
                    WET, 0.26f * sheet * (1f - drain) * fade, 22);
        }
    }
}
