/*
 * Runs a timed blade-cut effect, advancing it each tick and drawing it each frame. The constructor
 * scales nominal 40-tick beats to the real duration. onTick then measures the user and target
 * boxes and dispatches by age: open once at LEAD, edge glow up to keenEnd, the drawn stroke until
 * landTick, a single cutAct from landTick, and follow-through after. cutAct fixes the cut line,
 * thrust, seam ends and floor point in fields that onMissed may re-anchor and that the render
 * methods read. Chaff pieces are simulated in advanceChaff and interpolated in drawChaff, and
 * nothing renders until open has run.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Blade cut: edge glow while arming, a drawn stroke, then a severance plane through the target, a target-local seam,
 * a ground scuff and thrown chaff.
 */
final class CutFx extends AbstractMoveFx {
    /** Colour palette. */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int STEEL_PALE = 0xFFE8F2F8;
    private static final int STEEL = 0xFFBFD0DC;
    private static final int GRIT = 0xFF6E6252;

    /** Nominal beats on a 40-tick timeline; contact lands at 0.46 of the duration. */
    private static final int NOMINAL = 40;
    private static final int KEEN_END = 6;
    private static final int LAND = 19;
    private static final int FOLLOW = 26;
    private static final float PUNCH_CONTACT = 0.46F;
    /**
     * Tick at which open() fires and the hand gesture starts.
     */
    private static final int LEAD = 1;
    /** Plane visibility length and target-local seam fade after severance. */
    private static final float PLANE_RUN = 7F;
    private static final int PLANE_SEGS = 6;
    private static final int CORD_SIDES = 6;
    /**
     * PLANE_PAST and PLANE_TRAIL are multiples of the plane half-length: how far past the cut
     * point the plane travels, and how long its trailing sheet is.
     */
    private static final double PLANE_PAST = 1.9D;
    private static final double PLANE_TRAIL = 1.5D;
    private static final float SEAM_LIFE = 22F;
    /** Ground scuff and chaff. */
    private static final int SCUFF_SIDES = 18;
    private static final int GRIT_PIECES = 14;
    private static final double FLOOR_LIFT = 0.06D;
    /**
     * Weight of the forward aim added to the sideways fallback direction in strokeLine.
     */
    private static final double RAKE = 0.62D;

    /**
     * One thrown fragment. prev holds the position before the last advance so drawChaff can
     * interpolate, floor stays NaN until first sampled on a falling tick, and age counts up to
     * life, when advanceChaff removes it.
     */
    private static final class Chaff {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        float len;
        float wide;
        double floor = Double.NaN;
        int age;
        int life;
        boolean resting;
    }

    /**
     * May be null; body() then uses a box around source, and open() skips the gesture.
     */
    private final Entity user;
    /**
     * Filled only by throwChaff and emptied piece by piece in advanceChaff.
     */
    private final List<Chaff> chaff = new ArrayList<Chaff>();

    private final int keenEnd;
    private final int landTick;
    private final int followTick;

    /** Cut line direction and thrust direction, set at the cut beat. */
    private Vec3 cutAlong = new Vec3(0, 1, 0);
    private Vec3 cutInto = new Vec3(1, 0, 0);
    /** Target-local seam ends, world cut point and floor patch centre, captured at the cut beat. */
    private Vec3 seamA, seamB, cutAt, scuffAt;
    /** Per-tick measurements, reused by the render path. */
    private double reachNow, halfNow;

    private float keen; // edge light 0..1 through arming
    /**
     * Stays at Integer.MAX_VALUE until cutAct records the tick; the render timers measure from it
     * and are only read once cut is set.
     */
    private int cutTick = Integer.MAX_VALUE;
    /**
     * opened gates all rendering, drawing makes the stroke sounds play once, and cut makes cutAct
     * run once.
     */
    private boolean opened, drawing, cut;

    CutFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // With a 20-tick duration: keenEnd = max(2, 3) = 3; landTick = max(5, max(round(9.5)=10,
        // ceil(9.2)=10)) = 10; followTick = max(12, 13) = 13. The +2 floors keep at least one
        // drawing tick between keen and land, and put followTick after landTick even for very
        // short durations.
        this.keenEnd = Math.max(2, beat(KEEN_END));
        this.landTick = Math.max(keenEnd + 2, Math.max(beat(LAND), (int) Math.ceil(duration * PUNCH_CONTACT)));
        this.followTick = Math.max(landTick + 2, beat(FOLLOW));
        contactMove();
    }

    /** Scale a nominal beat to the actual duration. */
    private int beat(int nominal) {
        // Rounds the proportional tick and never goes below 1; e.g. nominal 26 at duration 30
        // gives round(19.5) = 20.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Id of the contact target, or -1. */
    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /**
     * When the user is absent or removed, falls back to a box 1 block wide and 1.5 tall, spanning
     * from one block below source to half a block above.
     */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5D, 1.0D, 0.5D), source.add(0.5D, 0.5D, 0.5D));
    }

    /** Posed user box, falling back to the body box. */
    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    /**
     * Largest side of the drawn box, used as the scale for most sizes in the effect; e.g. a 0.6 x
     * 1.8 x 0.6 box gives 1.8.
     */
    private double measureReach() {
        AABB box = drawn();
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double reach() {
        // reachNow is 0 until the first onTick, so a render before then measures directly.
        return reachNow > 0D ? reachNow : measureReach();
    }

    private double measureHalf() {
        // Uses the posed target box unless the cut missed, then the plain targetBox; the
        // half-width is 55% of its wider horizontal side, e.g. 0.6 wide gives 0.33.
        AABB victim = missed ? null : posedTargetBox();
        AABB frame = victim != null ? victim : targetBox;
        return Math.max(frame.getXsize(), frame.getZsize()) * 0.55D;
    }

    private double seamHalf() {
        return halfNow > 0D ? halfNow : measureHalf();
    }

    private double planeHalf() {
        // The plane half-length is at least the seam half, so the plane always spans the seam;
        // e.g. reach 1.8 and seam half 0.33 give 0.99.
        return Math.max(reach() * 0.55D, seamHalf());
    }

    /** Blade edge point: the front of the drawn box, placed at the main hand. */
    private Vec3 edge() {
        AABB box = drawn();
        // Starts at the box centre, steps half the X size along dir and rises 12% of the height,
        // then mainHand places the point.
        Vec3 front = box.getCenter().add(dir.scale(box.getXsize() * 0.5D)).add(0D, box.getYsize() * 0.12D, 0D);
        return mainHand(front);
    }

    /**
     * The stroke line: the hand sweep over the swing window with its component along the thrust removed,
     * falling back to a raked sideways direction around the aim.
     */
    private Vec3 strokeLine() {
        // Tries hand 1, then hand -1, with window argument 200L; with no sweep it uses aroundAim
        // at a quarter turn plus RAKE times aroundAim at zero.
        Vec3 sweep = handSweep(1, 200L);
        if (sweep == null) sweep = handSweep(-1, 200L);
        Vec3 raw = sweep != null
                ? sweep
                : aroundAim(Math.PI * 0.5D).add(aroundAim(0D).scale(RAKE));
        // Removes the component along cutInto so the line is perpendicular to the thrust; cutAct
        // sets cutInto just before calling this. A near-zero result, meaning the line ran along
        // the thrust, falls back to the quarter-turn aim direction.
        Vec3 along = raw.subtract(cutInto.scale(raw.dot(cutInto)));
        return along.lengthSqr() > 1.0e-6D ? along.normalize() : aroundAim(Math.PI * 0.5D);
    }

    @Override
    protected void onTick() {
        // Refreshed first so every act below, and the renders until the next tick, share one
        // measurement.
        reachNow = measureReach();
        halfNow = measureHalf();
        // The age checks are independent: at landTick both cutAct and followAct run in the same
        // tick.
        if (age == LEAD) open();
        if (age <= keenEnd) keenAct();
        if (age > keenEnd && age < landTick) drawAct();
        if (age >= landTick && !cut) cutAct();
        if (age >= landTick) followAct();
        advanceChaff();
    }

    @Override
    protected void onMissed() {
        // Before the cut there is nothing to move; afterwards the seam keeps the stroke direction
        // chosen at the cut and is rebuilt around impactPoint, still stored relative to
        // targetCenter.
        if (!cut) return;
        // Re-anchor the seam and scuff to the impact point.
        seamA = impactPoint.add(cutAlong.scale(seamHalf())).subtract(targetCenter);
        seamB = impactPoint.subtract(cutAlong.scale(seamHalf())).subtract(targetCenter);
        cutAt = impactPoint;
        scuffAt = groundAt(targetCenter.x, targetCenter.z);
    }

    private void open() {
        opened = true;
        sound(body().getCenter(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.55F, 1.55F);
        sound(body().getCenter(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35F, 1.85F);
        if (user != null) {
            // The length argument is (landTick - LEAD) / 0.46; e.g. 18 / 0.46 rounds to 39 for
            // landTick 19, so 0.46 of that span, starting at LEAD, ends near the contact tick.
            RigGestures.punch(user.getId(), LEAD, Math.round((landTick - LEAD) / PUNCH_CONTACT), targetId());
        }
    }

    private void keenAct() {
        // Rises by 1/keenEnd per call and is capped at 1, so it reaches full near keenEnd.
        keen = Math.min(1F, keen + 1F / Math.max(1, keenEnd));
        Vec3 at = edge();
        for (int i = 0; i < 2; i++) {
            mote(at.add(jitter(reach() * 0.08D)), jitter(0.02D), 8 + rnd.nextInt(4),
                    0.045F * scale, STEEL, WHITE, 0F, 0.95F);
        }
    }

    /** The drawn stroke: one-time swing sounds and motes streaming forward from the edge. */
    private void drawAct() {
        // Held at full so the glow does not dip while drawing; followAct decays it later.
        keen = 1F;
        if (!drawing) {
            drawing = true;
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.65F);
            sound(body().getCenter(), SoundEvents.BREEZE_SHOOT, 0.5F, 1.8F);
        }
        Vec3 at = edge();
        for (int i = 0; i < 3; i++) {
            mote(at.add(jitter(reach() * 0.07D)), dir.scale(0.05D).add(jitter(0.02D)), 7 + rnd.nextInt(4),
                    0.05F * scale, STEEL_PALE, WHITE, 0F, 0.94F);
        }
    }

    /** Contact: fixes the cut line and seam, strikes the target, and throws motes, ground puffs and chaff. */
    private void cutAct() {
        cut = true;
        cutTick = age;
        // cutInto must be set before strokeLine, which strips the thrust component from the line.
        cutInto = dir;
        cutAlong = strokeLine();
        cutAt = impactPoint;
        double half = seamHalf();
        // Seam ends are stored relative to targetCenter, so drawSeam, which adds the current
        // centre, keeps the seam on a moving target.
        seamA = cutAt.add(cutAlong.scale(half)).subtract(targetCenter);
        seamB = cutAt.subtract(cutAlong.scale(half)).subtract(targetCenter);
        scuffAt = groundAt(targetCenter.x, targetCenter.z);

        strikeTarget(1.1F, AbstractMoveFx.React.SPIN);
        traumaNear(PUNCH_CONTACT, 28D);
        sound(cutAt, SoundEvents.PLAYER_ATTACK_CRIT, 1F, 1.1F);
        sound(cutAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.95F);
        sound(cutAt, SoundEvents.MACE_SMASH_AIR, 0.7F, 1.45F);
        sound(cutAt, SoundEvents.WOOL_BREAK, 0.6F, 0.7F);

        for (int i = 0; i < 28; i++) {
            // Each mote goes to one side of the cut line, tipped forward by 0.45 of the thrust and
            // jittered, at a speed of 0.18 to 0.52 with a small upward kick; the length check
            // avoids normalizing a zero vector.
            Vec3 out = cutAlong.scale(rnd.nextBoolean() ? 1D : -1D)
                    .add(cutInto.scale(0.45D)).add(jitter(0.35D));
            out = out.lengthSqr() < 1.0e-6D ? cutInto : out.normalize();
            mote(onTargetBody(), out.scale(0.18D + rnd.nextDouble() * 0.34D).add(0D, 0.05D, 0D),
                    13 + rnd.nextInt(10), 0.07F * scale,
                    rnd.nextBoolean() ? WHITE : STEEL_PALE, STEEL, 0.018F, 0.95F);
        }
        // Puffs land 30% to 100% of r from the scuff centre, where r is 40% of reach; each is
        // snapped to the ground at its own spot and lifted by FLOOR_LIFT.
        double r = reach() * 0.4D;
        for (int i = 0; i < 8; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1F, rnd.nextDouble() * Math.PI * 2D);
            Vec3 on = scuffAt.add(out.scale(r * (0.30D + rnd.nextDouble() * 0.70D)));
            puff(groundAt(on.x, on.z).add(0D, FLOOR_LIFT, 0D).add(jitter(0.12D)),
                    out.scale(0.05D + rnd.nextDouble() * 0.04D).add(0D, 0.03D, 0D),
                    20 + rnd.nextInt(10), 0.22F, 0.035F, GRIT, 0.26F, 0.0016F, 0.94F);
        }
        throwChaff();
    }

    private void followAct() {
        // The glow loses 10% per tick; drawKeen stops below 0.04, about 31 ticks after full.
        keen *= 0.9F;
        // Plays once, because followTick matches only one age; the fallback covers a null cutAt.
        if (age == followTick) sound(cutAt != null ? cutAt : impactPoint, SoundEvents.BREEZE_DEFLECT, 0.45F, 1.2F);
    }

    /** Throws chaff off both sides of the cut in one burst. */
    private void throwChaff() {
        double half = seamHalf();
        for (int i = 0; i < GRIT_PIECES; i++) {
            Chaff c = new Chaff();
            // One side of the cut line plus 0.4 to 0.9 of the thrust; since cutAlong is a unit
            // vector perpendicular to cutInto, the sum never has zero length before normalize.
            Vec3 out = cutAlong.scale(rnd.nextBoolean() ? 1D : -1D)
                    .add(cutInto.scale(0.40D + rnd.nextDouble() * 0.50D)).normalize();
            // Spawns 30% to 80% of the seam half from the cut point; the piece is 16% to 30% of
            // that half long, 20% to 35% of its length wide, and lives 32 to 47 ticks.
            c.pos = cutAt.add(out.scale(half * (0.30D + rnd.nextDouble() * 0.50D)));
            c.prev = c.pos;
            c.vel = out.scale(0.11D + rnd.nextDouble() * 0.14D).add(0D, 0.14D + rnd.nextDouble() * 0.12D, 0D);
            Vec3 spin = jitter(1D);
            c.axis = spin.lengthSqr() > 1.0e-6D ? spin.normalize() : new Vec3(0, 1, 0);
            c.len = (float) (half * (0.16D + rnd.nextDouble() * 0.14D));
            c.wide = c.len * (0.20F + rnd.nextFloat() * 0.15F);
            c.life = 32 + rnd.nextInt(16);
            chaff.add(c);
        }
    }

    /** Moves chaff under gravity and drag; the floor is sampled once and a piece stops when it reaches it. */
    private void advanceChaff() {
        Iterator<Chaff> it = chaff.iterator();
        while (it.hasNext()) {
            Chaff c = it.next();
            // prev is copied every tick, resting or not, so a resting piece interpolates to a
            // standstill.
            c.prev = c.pos;
            if (!c.resting) {
                // Gravity of 0.04 per tick, then 2.4% drag on all axes.
                c.vel = c.vel.add(0D, -0.040D, 0D).scale(0.976D);
                Vec3 next = c.pos.add(c.vel);
                // Landing is tested only while falling, so a piece rising past a ledge is not
                // caught.
                if (c.vel.y < 0D) {
                    if (Double.isNaN(c.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        // A surface at or above the piece counts as no floor: negative infinity
                        // lets it fall until its life ends.
                        c.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    // Rests the piece its own width above the floor; e.g. floor 64 and width 0.05
                    // give 64.05.
                    double rest = c.floor + c.wide;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        c.vel = new Vec3(c.vel.x * 0.36D, 0D, c.vel.z * 0.36D);
                        c.resting = true;
                    }
                }
                c.pos = next;
            }
            // Removal depends only on age, so resting pieces still expire.
            if (++c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A fade at or below 0.03, or any frame before open(), skips everything; otherwise the
        // layers draw in this order.
        if (fade <= 0.03F || !opened) return;
        drawKeen(buffer, cam, camLeft, camUp, t);
        drawPlane(buffer, cam, t);
        drawSeam(buffer, cam, camLeft, camUp, t);
        drawScuff(buffer, cam, t);
        drawChaff(buffer, cam, t);
    }

    /**
     * Edge glow along one hand's recent path, the other hand as fallback, and a plain cylinder at the edge if neither
     * draws; a star burst marks the edge point.
     */
    private void drawKeen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Also hidden once dying; alpha scales with both keen and fade.
        if (keen <= 0.04F || dying) return;
        float a = keen * fade;
        float w = (float) (reach() * 0.055D);
        // Tries edgeFlow for one hand, then the other; the cylinder below is drawn only if neither
        // draws.
        boolean drew = edgeFlow(buffer, cam, camLeft, camUp, 1, 240L, w, STEEL, WHITE, 0.9F * a);
        if (!drew) {
            drew = edgeFlow(buffer, cam, camLeft, camUp, -1, 240L, w, STEEL, WHITE, 0.9F * a);
        }
        Vec3 at = edge();
        if (!drew) {
            // Runs from 14% of reach behind the edge to 30% ahead, with a radius of 9% of reach
            // scaled by keen, tapering to 0.
            FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(reach() * 0.14D)),
                    at.add(dir.scale(reach() * 0.30D)), (float) (reach() * 0.09D) * keen, 0F, CORD_SIDES,
                    STEEL, STEEL_PALE, 0.3F * a, 0F);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (reach() * 0.17D) * keen, (float) (reach() * 0.04D), 4, WHITE, STEEL_PALE, 0.26F * a,
                t * 0.4F);
    }

    /** Severance plane sweeping through the cut point along the thrust, trailing a fading sheet. */
    private void drawPlane(VertexConsumer buffer, Vec3 cam, float t) {
        if (!cut || cutAt == null) return;
        // k runs from 0 to 1 over PLANE_RUN ticks after the cut, using the fractional time t;
        // outside that window the plane is not drawn.
        float k = (t - cutTick) / PLANE_RUN;
        if (k < 0F || k > 1F) return;
        // The alpha envelope is 0.45 at both ends and 1.0 midway, so the plane never fades in from
        // zero.
        float env = (float) Math.sin(k * Math.PI) * 0.55F + 0.45F;
        float a = env * fade;
        double half = planeHalf();
        double past = half * PLANE_PAST;
        double trail = half * PLANE_TRAIL;
        // The leading edge moves from half/2 behind the cut point at k=0 to past ahead at k=1,
        // since -h/2 + (h/2 + past) = past; with half 1 it goes from -0.5 to 1.9 along the thrust.
        Vec3 lead = cutAt.add(cutInto.scale(-half * 0.5D + (half * 0.5D + past) * k));
        Vec3 arm = cutAlong.scale(half * 1.15D);
        Vec3 back = cutInto.scale(-1D);

        // Six strips trail back along -cutInto over the trail length, narrowing from full arm
        // width to 65% and fading from 0.44a to 0.08a; the near edge of each strip is white, the
        // far edge steel.
        for (int seg = 0; seg < PLANE_SEGS; seg++) {
            double d0 = trail * seg / PLANE_SEGS;
            double d1 = trail * (seg + 1) / PLANE_SEGS;
            float f0 = seg / (float) PLANE_SEGS;
            float f1 = (seg + 1) / (float) PLANE_SEGS;
            double w0 = 1D - f0 * 0.35D;
            double w1 = 1D - f1 * 0.35D;
            Vec3 p0 = lead.add(back.scale(d0));
            Vec3 p1 = lead.add(back.scale(d1));
            Vec3 c0 = p0.add(arm.scale(w0));
            Vec3 c1 = p0.subtract(arm.scale(w0));
            Vec3 c2 = p1.subtract(arm.scale(w1));
            Vec3 c3 = p1.add(arm.scale(w1));
            float a0 = a * (0.44F - f0 * 0.36F);
            float a1 = Math.max(0F, a * (0.44F - f1 * 0.36F));
            FxGeometry.quadShaded(buffer, cam,
                    c0.x, c0.y, c0.z, WHITE, a0, c1.x, c1.y, c1.z, WHITE, a0,
                    c2.x, c2.y, c2.z, STEEL, a1, c3.x, c3.y, c3.z, STEEL, a1);
        }
        Vec3 tipA = lead.add(arm);
        Vec3 tipB = lead.subtract(arm);
        // Two nested cords mark the leading edge: a pale outer one and a brighter core 40% as
        // thick.
        float cord = (float) (half * 0.055D);
        FxGeometry.cylinder(buffer, cam, tipA, tipB, cord, cord, CORD_SIDES, STEEL_PALE, STEEL_PALE, 0.55F * a, 0.55F * a);
        FxGeometry.cylinder(buffer, cam, tipA, tipB, cord * 0.4F, cord * 0.4F, CORD_SIDES, WHITE, WHITE, 0.95F * a, 0.95F * a);
    }

    /** Target-local seam line that fades after the cut. */
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!cut || seamA == null || seamB == null) return;
        // life falls linearly from 1 to 0 over SEAM_LIFE ticks after the cut, and the seam is
        // skipped near zero.
        float life = Math.max(0F, 1F - (t - cutTick) / SEAM_LIFE);
        if (life <= 0.02F) return;
        Vec3 a = targetCenter.add(seamA);
        Vec3 b = targetCenter.add(seamB);
        // The colour blends between STEEL and WHITE by life; the inner line narrows to half width
        // and the outer halo shrinks to nothing.
        int color = FxGeometry.lerpColor(STEEL, WHITE, life);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
                (float) (seamHalf() * 0.13D) * (0.5F + 0.5F * life), color, 0.85F * life * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
                (float) (seamHalf() * 0.32D) * life, STEEL_PALE, 0.24F * life * fade);
    }

    /** Ground ring that widens and fades after the cut. */
    private void drawScuff(VertexConsumer buffer, Vec3 cam, float t) {
        if (!cut || scuffAt == null) return;
        float since = t - cutTick;
        // held falls from 1 to 0 over PLANE_RUN ticks while the ring widens; with reach 2 the
        // radius grows from 0.64 to about 2.0.
        float held = Math.max(0F, 1F - since / PLANE_RUN);
        if (held <= 0.03F) return;
        float open = 1F - held;
        float r = (float) (reach() * (0.32D + open * 0.70D));
        FxGeometry.ring(buffer, cam, scuffAt.x, scuffAt.y + FLOOR_LIFT, scuffAt.z,
                r, (float) (reach() * 0.12D), STEEL, 0.28F * held * fade, SCUFF_SIDES);
    }

    /**
     * Draws each piece between prev and pos at the partial-tick fraction t - age, as a shard along
     * its spin axis; alpha stays at full until half its life, then falls linearly.
     */
    private void drawChaff(VertexConsumer buffer, Vec3 cam, float t) {
        if (chaff.isEmpty()) return;
        float partial = Math.max(0F, Math.min(1F, t - age));
        for (Chaff c : chaff) {
            float k = 1F - c.age / (float) c.life;
            Vec3 at = c.prev.lerp(c.pos, partial);
            FxGeometry.shard(buffer, cam, at, at.add(c.axis.scale(c.len)), c.wide, STEEL, STEEL_PALE,
                    Math.min(1F, k * 2F) * 0.70F * fade);
        }
    }
}
