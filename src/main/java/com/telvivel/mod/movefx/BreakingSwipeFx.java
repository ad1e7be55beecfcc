/*
 * Plays a scythe-sweep move effect on a timeline that the constructor rescales from a 50-tick
 * design to the actual duration. Each tick, onTick runs its phase steps in a fixed order: wind-up,
 * release, advancing sweep, one-shot impact, then aftermath. These steps set the shared 0..1
 * levels wind, sweep, edge and impact, and build the marks, lane, gouge, hoop and pieces data. The
 * render methods only read that state. All ground geometry lies on one arc around a pivot below
 * the caster's centre, spread ARC_SPAN radians across the horizontal aim, so marks, wall, slivers
 * and gouge line up.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A wide scythe sweep. The user lays a row of ground marks across an arc in front of them,
 * then a wall rises on that arc and sweeps out to the target. On impact the target is struck,
 * a gouge is cut into the ground along the arc, and a hoop around the target breaks into
 * falling pieces.
 */
final class BreakingSwipeFx extends AbstractMoveFx {

    private static final int VIOLET = 0xFF9B4BFF;
    private static final int VIOLET_DEEP = 0xFF4A1C96;
    private static final int PALE = 0xFFE4CCFF;
    private static final int TEAR_WHITE = 0xFFFFF6E4;
    private static final int GOUGE = 0xFF25092F;
    private static final int GRIT = 0xFF3A2E2A;

    /**
     * Tick values below are authored for a NOMINAL-length effect and rescaled by beat(); with a
     * 20-tick duration, WIND_NOMINAL 12 becomes round(4.8) = 5.
     */
    private static final int NOMINAL = 50;
    private static final int WIND_NOMINAL = 12;     // wind-up length at the nominal duration
    private static final int LAND_NOMINAL = 27;     // impact tick at the nominal duration
    private static final int FALL_NOMINAL = 40;

    /**
     * The impact tick is clamped between these fractions; at 50 ticks that window is
     * round(23.0)..round(31.0), so LAND_NOMINAL 27 passes unchanged.
     */
    private static final float BITE_FROM = 0.46F;   // earliest impact, as a fraction of the duration
    private static final float BITE_TO = 0.62F;
    private static final int THRUST_LAG = 4;        // ticks between the release and the impact

    private static final int LEAD_SIDE = 1;
    /**
     * mintMark divides by WIND_MARKS - 1, so this must stay above 1.
     */
    private static final int WIND_MARKS = 9;
    private static final double ARC_SPAN = 2.5;     // radians the arc spreads around the aim
    /**
     * The lane holds SWEEP_PANELS + 1 points, so each wall panel joins two neighbours; slivers and
     * the crest index into the same array.
     */
    private static final int SWEEP_PANELS = 15;
    private static final int SWEEP_SLIVERS = 8;
    private static final int GOUGE_SEGMENTS = 10;
    /**
     * Each piece covers 84% of its 360/HOOP_PIECES slice: with 6 pieces, 60° slices give 50.4°
     * arcs with 9.6° gaps, each drawn with HOOP_SEGS segments.
     */
    private static final int HOOP_PIECES = 6;
    private static final int HOOP_SEGS = 7;

    private static final double SWEEP_OVERREACH = 1.25; // how far past the target the sweep reaches
    private static final double SWEEP_HEIGHT = 0.52;    // wall height as a fraction of the caster's reach
    private static final double HOOP_CLEAR = 0.15;
    /**
     * PIECE_SKID is the share of horizontal speed kept on a bounce; PIECE_LIFT is the height above
     * the sampled floor where pieces stop and rest.
     */
    private static final double PIECE_SKID = 0.35;
    private static final double PIECE_LIFT = 0.05;

    private final Entity user;

    /**
     * One hoop fragment stepped every tick. mid is its arc midpoint and prev is last tick's
     * midpoint for interpolation. from and to bound the arc around angle, and floor caches the
     * ground height for the current descent, with NaN meaning not yet sampled.
     */
    private static final class Piece {
        Vec3 mid;
        Vec3 prev;
        Vec3 vel;
        double angle;
        double from, to;
        float radius;
        double floor = Double.NaN;
        boolean resting;
    }

    /**
     * marks fills only during wind-up, in arc order from one end to the other; pieces fills once
     * at impact.
     */
    private final List<Vec3> marks = new ArrayList<>();
    private final List<Piece> pieces = new ArrayList<>();

    /**
     * Fixed in the constructor. throwTick is at least windEnd + 1 and, when there is room, before
     * land. fallEnd is at least land + 3.
     */
    private final int windEnd;
    private final int land;
    private final int throwTick;
    private final int fallEnd;

    /**
     * Stays null until the first sampleLane call; renderSweep draws nothing until then.
     */
    private Vec3[] lane;        // ground points along the aim arc
    private double laneHigh;    // wall top, metres above the lane
    private Vec3[] gouge;
    private Vec3 hoopAt;
    private float hoopRadius;

    /**
     * wind ramps during wind-up and sweep across the run. edge is held at 1 from release and
     * decays after land. impact jumps to 1 at the strike and decays every tick.
     */
    private float wind;
    private float sweep;
    private float edge;
    private float impact;
    /**
     * minted counts the marks laid so far; thrown and struck make release and breakThrough run
     * once each.
     */
    private int minted;
    private boolean thrown;
    private boolean struck;

    BreakingSwipeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        this.windEnd = Math.max(2, beat(WIND_NOMINAL));
        // At duration 50 the result is windEnd 12, land 27, throwTick 23 and fallEnd 40. At
        // duration 5 it is windEnd 2 and land 3, and throwTick is also 3.
        int bite = Mth.clamp(beat(LAND_NOMINAL), Math.round(duration * BITE_FROM), Math.round(duration * BITE_TO));
        this.land = bite;
        // The Math.max keeps the upper bound at or above windEnd + 1, so the clamp range never
        // inverts; for short durations throwTick can then reach land.
        this.throwTick = Mth.clamp(bite - THRUST_LAG, windEnd + 1, Math.max(windEnd + 1, bite - 1));
        // The same guard keeps the range valid when duration - 1 falls below land + 3.
        this.fallEnd = Mth.clamp(beat(FALL_NOMINAL), bite + 3, Math.max(bite + 3, duration - 1));
    }

    private int beat(int nominal) {
        // Float division avoids integer truncation before rounding; the result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        // When the user is missing or removed, a 1.2-wide box from 1.2 below to 0.4 above source
        // stands in for the body.
        return (user != null && !user.isRemoved())
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB drawnBody() {
        // The posed box is preferred; a null result falls back to body().
        AABB posed = posedBox(user);
        return posed != null ? posed : body();
    }

    /** Largest extent of the caster's drawn box. */
    private double userReach() {
        AABB box = drawnBody();
        // Most distances and widths in the effect are multiples of this value, so the whole sweep
        // scales with the caster's size.
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double victimSpan() {
        AABB victim = posedTargetBox();
        // Uses the larger horizontal side of the posed target box, or of targetBox when no posed
        // box is returned.
        return victim != null ? Math.max(victim.getXsize(), victim.getZsize()) : Math.max(targetBox.getXsize(), targetBox.getZsize());
    }

    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // With a near-vertical aim the horizontal part vanishes, so +X is used to keep
        // arcDirection defined.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 pivot() {
        AABB box = drawnBody();
        Vec3 c = box.getCenter();
        // Horizontal centre of the caster on the caster's ground height; every arc is measured
        // from this point.
        return new Vec3(c.x, casterGround().y, c.z);
    }

    private double wallHeight() {
        return userReach() * SWEEP_HEIGHT;
    }

    private double sweepRadius() {
        AABB box = drawnBody();
        // Grows from just outside the caster's body to past the target as the sweep advances.
        double from = box.getXsize() * 0.5 + userReach() * 0.20;
        Vec3 p = pivot();
        // Example: body width 0.6 and reach 1.8 give from = 0.66. A target 4 m away with span 0.6
        // gives gap = 4.3, so to = 5.375. At sweep 0.5 the radius is about 3.02.
        double gap = Math.hypot(targetCenter.x - p.x, targetCenter.z - p.z) + victimSpan() * 0.5;
        double to = Math.max(from + userReach() * 0.40, gap * SWEEP_OVERREACH);
        return from + (to - from) * sweep;
    }

    /** Offset in radians from the flat aim; 0 = straight down the aim. */
    private Vec3 arcDirection(double offset) {
        Vec3 fwd = flatAim();
        // lateral is fwd turned 90° in the XZ plane, so the sum is a unit vector rotated by offset
        // from the aim.
        Vec3 lateral = new Vec3(-fwd.z, 0, fwd.x);
        return fwd.scale(Math.cos(offset)).add(lateral.scale(Math.sin(offset)));
    }

    @Override
    protected void onTick() {
        // Phase checks run in order on the same tick, so when throwTick equals land, release and
        // breakThrough both fire and run() is skipped.
        if (age == 1) {
            sound(body().getCenter(), SoundEvents.ENDER_DRAGON_GROWL, 0.45F, 0.72F);
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.40F, 0.55F);
        }
        if (age < throwTick) windUp();
        if (age == throwTick && !thrown) release();
        if (age > throwTick && age < land) run();
        if (age >= land && !struck) breakThrough();
        if (age > land) spend();

        // Runs after the phase steps so the lane sees this tick's sweep; release sets edge to 1,
        // so the lane exists by the first frame the wall can draw.
        if (edge > 0.03F) sampleLane();
        advancePieces();

        // impact falls to 0.85^n after n ticks, so the impact shapes pass their 0.03 cut-off after
        // about 22 ticks.
        impact *= 0.85F;
        if (age > land) edge *= 0.88F;
    }

    private void windUp() {
        // Wind-up can continue past windEnd when throwTick is later; wind then stays at 1.
        wind = Mth.clamp(age / (float) windEnd, 0, 1);
        // Motes drift down off the caster while winding up.
        for (int i = 0; i < 2; i++) {
            Vec3 on = onCasterBody();
            Vec3 down = new Vec3(0, -0.035, 0).add(jitter(0.012));
            mote(on, down, 22 + rnd.nextInt(10), 0.045F * scale, VIOLET, VIOLET_DEEP, 0.003F, 0.958F);
        }
        // Marks are laid in order across the arc as the wind-up progresses.
        int want = Math.min(WIND_MARKS, 1 + (age * WIND_MARKS) / Math.max(1, windEnd));
        // Example with windEnd 12: age 1 wants 1 mark, age 6 wants 1 + 54/12 = 5, and age 11 wants
        // 9. The loop catches up if ticks jump.
        while (minted < want) {
            mintMark(minted);
            minted++;
        }
    }

    private void mintMark(int index) {
        Vec3 p = pivot();
        // Index 0 sits at -1.25 rad, index 4 straight ahead and index 8 at +1.25 rad.
        double a = -ARC_SPAN / 2.0 + ARC_SPAN * index / (double) (WIND_MARKS - 1);
        double out = drawnBody().getXsize() * 0.5 + userReach() * 0.32;
        Vec3 aim = arcDirection(a);
        Vec3 at = groundAt(p.x + aim.x * out, p.z + aim.z * out);
        marks.add(at.add(0, 0.02, 0));

        // A sound plays on every other mark, rising in pitch with the index.
        if (index % 2 == 0) {
            sound(at, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.24F, 0.52F + index * 0.06F);
        }
        for (int i = 0; i < 3; i++) {
            puff(at.add(jitter(userReach() * 0.08)).add(0, 0.05, 0),
                    aim.scale(0.02).add(0, 0.015, 0), 18 + rnd.nextInt(8), 0.16F, 0.022F, GRIT, 0.22F, 0.0016F, 0.942F);
        }
    }

    private void release() {
        thrown = true;
        // Setting edge here makes the wall appear on the release tick.
        edge = 1;
        thrustSelf(0F);
        sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 1F, 0.58F);
        sound(body().getCenter(), SoundEvents.ENDER_DRAGON_FLAP, 0.75F, 0.85F);

        // Grit kicked up at random points along the arc.
        Vec3 p = pivot();
        for (int i = 0; i < 10; i++) {
            double a = -ARC_SPAN / 2.0 + ARC_SPAN * rnd.nextDouble();
            Vec3 aim = arcDirection(a);
            Vec3 at = p.add(aim.scale(userReach() * (0.35 + rnd.nextDouble() * 0.30)));
            puff(groundAt(at.x, at.z).add(0, 0.06, 0),
                    aim.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.05, 0),
                    22 + rnd.nextInt(10), 0.26F, 0.040F, GRIT, 0.30F, 0.002F, 0.936F);
        }
    }

    private void run() {
        // Guards against division by zero and sets sweep from 0 just after release toward 1 at
        // land.
        float span = Math.max(1, land - throwTick);
        sweep = Mth.clamp((age - throwTick) / span, 0, 1);
        edge = 1;
        Vec3 p = pivot();
        double r = sweepRadius();

        // Motes thrown off the advancing wall.
        for (int i = 0; i < 3; i++) {
            double a = -ARC_SPAN / 2.0 + ARC_SPAN * rnd.nextDouble();
            Vec3 aim = arcDirection(a);
            Vec3 at = p.add(aim.scale(r)).add(0, wallHeight() * (0.3 + rnd.nextDouble() * 0.9), 0);
            mote(at, aim.scale(0.09).add(0, 0.02, 0), 10 + rnd.nextInt(6), 0.055F * scale, PALE, VIOLET, 0.008F, 0.940F);
        }
    }

    private void sampleLane() {
        Vec3 p = pivot();
        double r = sweepRadius();
        // The lane array is allocated once and overwritten every tick. laneHigh runs from 55% of
        // wallHeight at sweep 0 to 100% at sweep 1.
        if (lane == null) lane = new Vec3[SWEEP_PANELS + 1];
        for (int i = 0; i <= SWEEP_PANELS; i++) {
            double a = -ARC_SPAN / 2.0 + ARC_SPAN * i / SWEEP_PANELS;
            Vec3 aim = arcDirection(a);
            lane[i] = groundAt(p.x + aim.x * r, p.z + aim.z * r);
        }
        // The wall grows taller as the sweep advances.
        laneHigh = wallHeight() * (0.55 + 0.45 * sweep);
    }

    private void breakThrough() {
        // Setting sweep to 1 first makes the gouge below, and this tick's sampleLane, use the full
        // sweep radius.
        struck = true;
        impact = 1;
        sweep = 1;
        edge = 1;

        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1F, 0.62F);
        sound(impactPoint, SoundEvents.WOOL_BREAK, 0.85F, 0.52F);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55F, 0.80F);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55F, 0.50F);
        traumaNear(0.55F, 28.0);
        strikeTarget(1.2F, React.SPIN);

        // Burst of motes off the target.
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.30).add(0, 0.12, 0),
                    16 + rnd.nextInt(12), 0.065F * scale, rnd.nextBoolean() ? PALE : TEAR_WHITE, VIOLET, 0.026F, 0.944F);
        }

        // The rip's mark on the ground.
        Vec3 p = pivot();
        double r = sweepRadius();
        // The gouge lies at 86% of the full radius, just inside the wall's last position, over 10
        // segments.
        gouge = new Vec3[GOUGE_SEGMENTS + 1];
        for (int i = 0; i <= GOUGE_SEGMENTS; i++) {
            double a = -ARC_SPAN / 2.0 + ARC_SPAN * i / GOUGE_SEGMENTS;
            Vec3 aim = arcDirection(a);
            gouge[i] = groundAt(p.x + aim.x * r * 0.86, p.z + aim.z * r * 0.86);
        }
        sound(gouge[GOUGE_SEGMENTS / 2], SoundEvents.ROOTED_DIRT_BREAK, 0.55F, 0.55F);

        // A hoop around the target that breaks into falling pieces.
        AABB victim = posedTargetBox();
        AABB vb = victim != null ? victim : targetBox;
        // The hoop is 0.65 of the target's larger horizontal side and sits at 55% of its height.
        hoopRadius = (float) (Math.max(vb.getXsize(), vb.getZsize()) * 0.65);
        hoopAt = new Vec3(vb.getCenter().x, vb.minY + vb.getYsize() * 0.55, vb.getCenter().z);
        double slice = Math.PI * 2.0 / HOOP_PIECES;
        for (int i = 0; i < HOOP_PIECES; i++) {
            Piece piece = new Piece();
            // Pieces are centred at slice midpoints (30°, 90°, ... for 6 pieces).
            piece.angle = slice * i + slice * 0.5;
            piece.from = -slice * 0.42;
            piece.to = slice * 0.42;
            piece.radius = hoopRadius;
            Vec3 out = new Vec3(Math.cos(piece.angle), 0, Math.sin(piece.angle));
            piece.mid = hoopAt.add(out.scale(hoopRadius));
            piece.prev = piece.mid;
            // Each piece starts moving outward at 0.03..0.055 and upward at 0.02..0.05 per tick.
            piece.vel = out.scale(0.03 + rnd.nextDouble() * 0.025).add(0, 0.02 + rnd.nextDouble() * 0.03, 0);
            pieces.add(piece);
        }
        sound(hoopAt, SoundEvents.AMETHYST_BLOCK_BREAK, 0.65F, 0.66F);
    }

    private void spend() {
        // Motes fall off the target every second tick and gouge grit rises every third; the gouge
        // null check covers ticks before any impact.
        if (age % 2 == 0) {
            mote(onTargetBody(), jitter(0.018).add(0, -0.015, 0), 16, 0.042F * scale, PALE, VIOLET_DEEP, 0.0035F, 0.958F);
        }
        // Grit keeps rising from the gouge.
        if (age % 3 == 0 && gouge != null) {
            Vec3 at = gouge[rnd.nextInt(gouge.length)];
            puff(at.add(jitter(userReach() * 0.10)).add(0, 0.05, 0),
                    jitter(0.02).add(0, 0.02, 0), 24 + rnd.nextInt(10), 0.22F, 0.030F, GRIT, 0.26F, 0.0018F, 0.944F);
        }
        if (age == fallEnd) {
            // Falls back to ground() if no hoop was built.
            sound(hoopAt != null ? hoopAt : ground(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.40F, 0.60F);
        }
    }

    private void advancePieces() {
        for (Piece piece : pieces) {
            // prev is copied even for resting pieces, so their interpolation has no motion.
            piece.prev = piece.mid;
            if (piece.resting) continue;
            // Gravity is 0.028 per tick, then 2% drag.
            piece.vel = piece.vel.add(0, -0.028, 0).scale(0.98);
            piece.mid = piece.mid.add(piece.vel);
            // Bounce off the ground under the piece until it lands too slowly, then rest.
            if (piece.vel.y >= 0) continue;
            // The floor is sampled once per descent at the point where the piece starts falling,
            // and reset after each bounce.
            if (Double.isNaN(piece.floor)) piece.floor = surfaceUnder(piece.mid.x, piece.mid.z, targetBox.minY);
            if (piece.mid.y > piece.floor + PIECE_LIFT) continue;
            piece.mid = new Vec3(piece.mid.x, piece.floor + PIECE_LIFT, piece.mid.z);
            // A landing faster than 0.10 bounces: at vel.y -0.2 the piece rebounds at 0.052 and
            // keeps 35% of its horizontal speed. Slower landings rest.
            if (piece.vel.y < -0.10) {
                piece.vel = new Vec3(piece.vel.x * PIECE_SKID, -piece.vel.y * 0.26, piece.vel.z * PIECE_SKID);
                piece.floor = Double.NaN;
            } else {
                piece.resting = true;
                piece.vel = Vec3.ZERO;
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order: ground marks, wall, impact shapes, then hoop pieces.
        renderWind(buffer, cam, camLeft, camUp, t);
        renderSweep(buffer, cam, camLeft, camUp, t);
        renderImpact(buffer, cam, camLeft, camUp, t);
        renderPieces(buffer, cam, t);
    }

    private void renderWind(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (marks.isEmpty() || fade <= 0.04F) return;
        // The marks dim as the sweep advances and vanish once sweep reaches 1 at impact.
        float lit = Math.max(wind * (1F - sweep), 0F);
        if (lit <= 0.03F) return;
        // The pulse swings the alpha between 0.44 and 1.0.
        float pulse = 0.72F + 0.28F * (float) Math.sin(t * 0.22);
        // The marks joined in the order they were laid.
        for (int i = 0; i + 1 < marks.size(); i++) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, marks.get(i), marks.get(i + 1),
                    (float) (userReach() * 0.035), VIOLET, 0.45F * lit * pulse * fade);
        }
        for (Vec3 m : marks) {
            FxGeometry.disc(buffer, cam, m.add(0, 0.008, 0), new Vec3(0, 1, 0),
                    (float) (userReach() * 0.09), 10, PALE, VIOLET_DEEP, 0.22F * lit * fade, 0.04F * lit * fade);
        }
    }

    private void renderSweep(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (edge <= 0.03F || dying || lane == null) return;
        double reach = userReach();
        double high = laneHigh;

        // A wall standing on the arc, tallest at its middle.
        float lit = edge * fade;
        for (int i = 1; i <= SWEEP_PANELS; i++) {
            Vec3 prev = lane[i - 1];
            Vec3 next = lane[i];
            // Height uses each panel's end index: panel 1 gets 0.40 + 0.60 * sin(π/15) ≈ 0.52 of
            // high, the middle panels nearly 1.0, and the last exactly 0.40.
            float bow = (float) Math.sin((i / (double) SWEEP_PANELS) * Math.PI);
            float h = (float) (high * (0.40 + 0.60 * bow));
            FxGeometry.wall(buffer, cam, prev, next, h, VIOLET_DEEP, VIOLET, 0.50F * lit, 0.18F * lit);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev.add(0, h, 0), next.add(0, h, 0), (float) (reach * 0.045), PALE, 0.70F * lit);
        }

        // Slivers spaced along the wall, pointing along the sweep.
        for (int i = 0; i < SWEEP_SLIVERS; i++) {
            // Slots spread evenly: sliver 0 lands on lane point 1 and sliver 7 on 14. The clamp
            // keeps the index inside the lane.
            int slot = Mth.clamp((int) Math.round((i + 0.5) * SWEEP_PANELS / (double) SWEEP_SLIVERS), 0, SWEEP_PANELS);
            double a = -ARC_SPAN / 2.0 + ARC_SPAN * slot / SWEEP_PANELS;
            Vec3 aim = arcDirection(a);
            Vec3 tangent = new Vec3(-aim.z, 0, aim.x);
            // Bases sit between 20% and 90% of the wall height, varied by a sine of the sliver
            // index.
            Vec3 base = lane[slot].add(0, high * (0.55 + 0.35 * Math.sin(i * 1.3)), 0);
            // The tip leans mostly along the arc tangent, a little outward and upward, and shrinks
            // with edge as the wall fades.
            Vec3 tip = base.add(tangent.scale(reach * 0.30 * edge)).add(aim.scale(reach * 0.12 * edge))
                    .add(0, reach * 0.10 * edge, 0);
            FxGeometry.shard(buffer, cam, base, tip, (float) (reach * 0.035 * edge), VIOLET, TEAR_WHITE, 0.62F * lit);
            FxGeometry.spike(buffer, cam, camLeft, camUp, base, tip, (float) (reach * 0.030 * edge), VIOLET_DEEP, PALE, 0.50F * lit);
        }

        // Edge flow off one hand, falling back to the other hand if the first draws nothing.
        if (hasHands()) {
            float wide = (float) (reach * 0.055);
            // edgeFlow returns whether it drew; the second call tries the other side only when the
            // first drew nothing.
            if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, wide, VIOLET, TEAR_WHITE, 0.90F * lit)) {
                edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, wide, VIOLET, TEAR_WHITE, 0.90F * lit);
            }
        }

        // A star on top of the wall near its middle.
        Vec3 crest = lane[SWEEP_PANELS / 2].add(0, high, 0);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, crest.x, crest.y, crest.z,
                (float) (reach * 0.14 * edge), 0.05F * scale, 4, TEAR_WHITE, VIOLET, 0.24F * lit, t * 0.25F);
    }

    private void renderImpact(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (impact > 0.03F) {
            // The shapes grow as impact decays: the sphere band radius goes from 0.5 span at
            // impact 1 toward 1.65 span.
            float span = (float) victimSpan();
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir, span * (0.5F + (1F - impact) * 1.15F),
                    -1.5708F, 1.5708F, 3, 10, VIOLET, PALE, 0.26F * impact * fade, 0.68F * impact * fade);
            FxGeometry.cylinder(buffer, cam, impactPoint, impactPoint.subtract(dir.scale(span * 1.1)),
                    0.04F * scale, span * (0.4F + (1F - impact) * 1.3F), 14, PALE, VIOLET, 0.55F * impact * fade, 0F);
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                    span * (0.5F + (1F - impact) * 1.8F), 0.13F * scale, TEAR_WHITE, 0.42F * impact * fade, 24);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.30F * scale * impact, 0.06F * scale, 4, TEAR_WHITE, VIOLET, 0.28F * impact * fade, t * 0.2F);
        }
        // After the strike tick impact is 0.85^n, so this ring lasts about nine ticks.
        if (hoopAt != null && impact > 0.2F) {
            // Ring where the hoop stood, fading with the impact.
            FxGeometry.ringDir(buffer, cam, hoopAt.x, hoopAt.y, hoopAt.z, new Vec3(0, 1, 0),
                    hoopRadius * (1F + 0.10F * (1F - impact)), 0.09F * scale, VIOLET, 0.35F * impact * fade, 22);
        }
    }

    private void renderPieces(VertexConsumer buffer, Vec3 cam, float t) {
        if (pieces.isEmpty() || fade <= 0.04F) return;
        // t is read as age plus the partial tick, so the fraction interpolates moving pieces
        // between ticks.
        double partial = Mth.clamp(t - age, 0.0, 1.0);
        for (Piece piece : pieces) {
            Vec3 at = piece.resting ? piece.mid : piece.prev.lerp(piece.mid, partial);
            Vec3 out = new Vec3(Math.cos(piece.angle), 0, Math.sin(piece.angle));
            // The ring is centred back toward the hoop's axis, so the drawn arc keeps its original
            // curve around the piece's position.
            Vec3 center = at.subtract(out.scale(piece.radius));
            // Each fragment is an arc on the ring it came from.
            float lit = piece.resting ? 0.42F : 0.68F;
            FxGeometry.ringArcDir(buffer, cam, center.x, center.y, center.z, new Vec3(0, 1, 0),
                    piece.radius, 0.10F * scale, piece.angle + piece.from, piece.angle + piece.to,
                    piece.resting ? VIOLET_DEEP : VIOLET, lit * fade, HOOP_SEGS);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The gouge is only built at impact, so nothing darkens the ground before the strike.
        if (gouge == null || fade <= 0.04F) return;
        double width = Math.max(0.06, userReach() * 0.10);
        for (int i = 0; i + 1 < gouge.length; i++) {
            Vec3 a = gouge[i];
            Vec3 b = gouge[i + 1];
            Vec3 run = b.subtract(a);
            Vec3 lateral = new Vec3(-run.z, 0, run.x);
            // Segments whose two points share the same horizontal position have no sideways
            // direction and are skipped.
            if (lateral.lengthSqr() < 1.0e-6) continue;
            lateral = lateral.normalize().scale(width);
            FxGeometry.ridgeSpan(fog, cam, a.add(0, 0.02, 0), b.add(0, 0.02, 0),
                    lateral, lateral, new Vec3(0, 0.03, 0), new Vec3(0, 0.03, 0),
                    GOUGE, GRIT, 0.52F * fade, 0.52F * fade);
        }
    }
}
