/*
 * Plays a timed effect in which two steel plates close on a target from either side, crush it with
 * a burst of particles and sound, then release and scatter falling chips. The constructor scales
 * three phase ticks to the effect's duration. Each tick, onTick re-measures the caster's and
 * target's boxes and then runs phase steps chosen by age: open and load up to openEnd, close until
 * landTick, bite once at landTick, then hold until releaseTick and open afterwards. The tick steps
 * write strain, shut, bite, the seam offsets, the scuff point and the chip list, and renderCore
 * and renderDark only read them.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Vise Grip: two steel plates close on the target from either side,
 * crush it, and let go, throwing steel chips that settle on the ground.
 */
final class ViseGripFx extends AbstractMoveFx {
    /**
     * Motion state for one thrown chip. prev keeps the last position so rendering can interpolate.
     * floor stays NaN until the chip first falls, and resting freezes its position once it lands.
     */
    private static final class Chip {
        Vec3 pos, prev, vel, axis;
        float len, wide;
        double floor = Double.NaN;
        int age, life;
        boolean resting;
    }

    private static final int WHITE = 0xFFFFFFFF;
    private static final int STEEL_PALE = 0xFFE8F2F8;
    private static final int STEEL = 0xFFBFD0DC;
    private static final int GUNMETAL = 0xFF55636F;
    private static final int GRIT = 0xFF4A4238;
    /** Nominal timings in ticks, rescaled to the effect's actual duration. */
    private static final int NOMINAL = 46;
    /**
     * With duration 23, which is half the nominal length, beat gives openEnd 4, landTick 12 and
     * releaseTick 18.
     */
    private static final int OPEN_END = 8;
    private static final int LAND = 24;
    private static final int RELEASE = 36;
    private static final int THRUST_TO_IMPACT = 4;
    private static final int LEAD = 1;
    /** Segment counts for the rendered shapes. */
    private static final int PLATE_SIDES = 20;
    private static final int HOOP_SIDES = 22;
    private static final int CONE_SIDES = 14;
    private static final int SCUFF_SIDES = 18;
    private static final int CHIPS = 12;
    private static final double FLOOR_LIFT = 0.06;
    /** Where the open plates stand: this many grip half-widths from the grip point. */
    private static final double PLATE_START = 1.9;

    private final Entity user;
    private final List<Chip> chips = new ArrayList<>();

    private final int openEnd;
    private final int landTick;
    private final int releaseTick;

    /** Across the throw: the plates slide along it to crush the target's breadth. */
    private Vec3 grabAxis = new Vec3(1, 0, 0);
    private Vec3 seamA, seamB, scuffAt;
    private double reachNow, halfNow;

    private float strain, shut, bite;
    private boolean opened, closing, bitten, released;

    ViseGripFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The max chain keeps the phases apart on very short effects. openEnd is at least 2,
        // landTick at least 2 ticks later, and releaseTick at least 3 after that. With duration 5,
        // beat gives 1, 3 and 4, which the chain turns into 2, 4 and 7.
        openEnd = Math.max(2, beat(OPEN_END));
        landTick = Math.max(openEnd + 2, beat(LAND));
        releaseTick = Math.max(landTick + 3, beat(RELEASE));
        contactMove();
    }

    /** Scales a nominal tick to this effect's duration. */
    private int beat(int t) {
        // The float division rounds instead of truncating. beat(24) with duration 30 is
        // round(15.65) = 16, and the result never drops below 1.
        return Math.max(1, Math.round(t * duration / (float) NOMINAL));
    }

    private AABB body() {
        // If the caster is missing or removed, it falls back to a 1-wide box around source, from 1
        // below it to 0.5 above.
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private AABB drawn() {
        AABB box = posedUserBox();
        return box != null ? box : body();
    }

    /** Largest extent of the caster's drawn box. */
    private double measureReach() {
        AABB box = drawn();
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double reach() {
        // It uses the value cached by the current tick and measures afresh only before the first
        // tick, or when the cached box had zero size.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Half of the target's horizontal width. */
    private double measureHalf() {
        // After a miss, the posed target box is skipped and the stored targetBox is used instead.
        AABB box = missed ? null : posedTargetBox();
        if (box == null) box = targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private double gripHalf() {
        return halfNow > 0 ? halfNow : measureHalf();
    }

    /** Plate radius, scaled from the caster's reach. */
    private double plateR() {
        // A caster reach of 1.8 gives plates of radius 0.648.
        return reach() * 0.36;
    }

    /** Where the plates meet: the move's impact point. */
    private Vec3 grip() {
        return impactPoint;
    }

    private Vec3 chooseAxis() {
        // Returns the horizontal perpendicular to the throw direction. For dir (0,0,1) it gives
        // (-1,0,0). A vertical dir has no horizontal part, so it falls back to f=(1,0,0) and
        // returns (0,0,1).
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        Vec3 f = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        return new Vec3(-f.z, 0, f.x);
    }

    /** A plate's face on the given side, moving inward as the close goes to 1. */
    private Vec3 face(int side, float close) {
        // The slide runs from 1.9 grip half-widths at close 0 down to exactly one half-width at
        // close 1, so the closed plates rest on the target's sides. A half-width of 0.3 at close
        // 0.5 gives 0.3*(1.9-0.45) = 0.435.
        double slide = gripHalf() * (PLATE_START - (PLATE_START - 1.0) * close);
        return grip().add(grabAxis.scale(side * slide));
    }

    /** Close progress from the end of the opening to the landing tick. */
    private float travelled() {
        // Once the bite has happened, progress is pinned at 1 so the plates stay shut until
        // holdAct decays shut.
        if (bitten) return 1f;
        float span = Math.max(1f, landTick - openEnd);
        // With openEnd 8 and landTick 24, age 16 gives 8/16 = 0.5, and the result is clamped to
        // 0–1 outside that span.
        return Math.max(0f, Math.min(1f, (age - openEnd) / span));
    }

    @Override
    protected void onTick() {
        // bite is set to 1 at landing and decays by 0.86 each tick, so it falls under the 0.03
        // draw cutoff after 24 ticks.
        bite *= 0.86f;
        reachNow = measureReach();
        halfNow = measureHalf();

        // The order matters. At landTick, biteAct runs before holdAct on the same tick, so holdAct
        // already sees bitten. openAct runs only at age 1, while loadAct also runs on that tick.
        if (age == 1) openAct();
        if (age <= openEnd) loadAct();
        if (age > openEnd && age < landTick) closeAct();
        if (age >= landTick && !bitten) biteAct();
        if (age >= landTick) holdAct();

        // Chips advance every tick in every phase, including after release.
        advanceChips();
    }

    @Override
    protected void onMissed() {
        // The seam does not exist before the bite, so there is nothing to re-anchor until then.
        if (bitten) {
            // Re-anchor the seam and the scuff to the target's current center.
            seamA = grip().add(grabAxis.scale(gripHalf() * 0.55)).subtract(targetCenter);
            seamB = grip().subtract(grabAxis.scale(gripHalf() * 0.55)).subtract(targetCenter);
            scuffAt = groundAt(targetCenter.x, targetCenter.z);
        }
    }

    private void openAct() {
        opened = true;
        grabAxis = chooseAxis();
        sound(body().getCenter(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.7f, 0.85f);
        sound(body().getCenter(), SoundEvents.CHAIN_BREAK, 0.45f, 0.7f);
        // Start the lunge so it finishes just before the landing tick.
        thrustSelf(Math.max(0, landTick - LEAD - THRUST_TO_IMPACT));
    }

    private void loadAct() {
        // Strain climbs in equal steps and reaches 1 at openEnd. With openEnd 8, that is 0.125 per
        // tick.
        strain = Math.min(1f, strain + 1f / Math.max(1, openEnd));
        Vec3 floor = casterGround();
        double r = reach() * 0.45;
        for (int i = 0; i < 2; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = floor.add(out.scale(r));
            // The negative scale of out makes the grit puffs drift inward toward the caster's feet
            // while rising slightly.
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.1)),
                out.scale(-0.03).add(0, 0.012, 0), 16 + rnd.nextInt(8), 0.17f, 0.02f,
                GRIT, 0.22f, 0.0013f, 0.95f);
        }
        // A steel mote spawns at the main hand on every even tick while loading.
        if (age % 2 == 0) {
            Vec3 at = mainHand(onCasterBody());
            mote(at.add(jitter(reach() * 0.07)), jitter(0.02), 9 + rnd.nextInt(4),
                0.045f * scale, STEEL, WHITE, 0f, 0.95f);
        }
    }

    private void closeAct() {
        strain = 1f;
        shut = travelled();
        // The closing flag latches, so the first clamp sound plays only once per effect.
        if (!closing) {
            closing = true;
            sound(grip(), SoundEvents.SHIELD_BLOCK, 0.55f, 0.75f);
        }
        // This sounds every fourth tick, and its pitch rises from 0.8 to 1.55 as shut goes from 0
        // to 1.
        if (age % 4 == 0) sound(grip(), SoundEvents.COPPER_HIT, 0.3f, 0.8f + shut * 0.75f);
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = seamOut(a);
            // Motes start 0.4–0.9 half-widths from the grip, in the plane across the axis, and
            // leave faster as the plates close.
            Vec3 at = grip().add(out.scale(gripHalf() * (0.4 + rnd.nextDouble() * 0.5)));
            mote(at, out.scale(0.05 + rnd.nextDouble() * 0.05 * shut),
                9 + rnd.nextInt(5), 0.05f * scale, STEEL_PALE, STEEL, 0f, 0.94f);
        }
    }

    /** Radial direction across the throw, for everything that erupts at the seam. */
    private Vec3 seamOut(double angle) {
        // Builds two unit vectors at right angles to grabAxis. For grabAxis (1,0,0), side is
        // (0,0,1) and up is (0,1,0), so angle 0 points along +z and π/2 points straight up.
        Vec3 side = grabAxis.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(grabAxis).normalize();
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    private void biteAct() {
        // Setting bitten makes onTick's guard skip this method after its first run.
        bitten = true;
        bite = 1f;
        shut = 1f;
        Vec3 at = grip();
        // The seam ends sit 0.55 half-widths either side of the grip along the axis. They are
        // stored as offsets from targetCenter, so drawSeam follows the target as it moves.
        seamA = at.add(grabAxis.scale(gripHalf() * 0.55)).subtract(targetCenter);
        seamB = at.subtract(grabAxis.scale(gripHalf() * 0.55)).subtract(targetCenter);
        scuffAt = groundAt(targetCenter.x, targetCenter.z);

        strikeTarget(1.25f, AbstractMoveFx.React.CRUMPLE);
        traumaNear(0.52f, 28);

        sound(at, SoundEvents.ANVIL_LAND, 0.95f, 1.05f);
        sound(at, SoundEvents.IRON_GOLEM_ATTACK, 0.85f, 0.75f);
        sound(at, SoundEvents.BONE_BLOCK_BREAK, 0.8f, 0.6f);
        sound(at, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.5f, 0.9f);

        for (int i = 0; i < 26; i++) {
            Vec3 out = seamOut(rnd.nextDouble() * Math.PI * 2).add(jitter(0.25));
            // Jitter can cancel the direction out, so a near-zero vector is replaced by seamOut(0)
            // before normalizing.
            out = out.lengthSqr() < 1e-6 ? seamOut(0) : out.normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.3).add(0, 0.05, 0),
                14 + rnd.nextInt(10), 0.07f * scale,
                rnd.nextBoolean() ? WHITE : STEEL_PALE, STEEL, 0.02f, 0.95f);
        }
        double r = reach() * 0.4;
        for (int i = 0; i < 9; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            // Dust puffs land within 0.3–1.0 of the radius 0.4 reach around the scuff point and
            // spread outward.
            Vec3 on = scuffAt.add(out.scale(r * (0.3 + rnd.nextDouble() * 0.7)));
            puff(groundAt(on.x, on.z).add(0, FLOOR_LIFT, 0).add(jitter(0.12)),
                out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.03, 0),
                22 + rnd.nextInt(10), 0.24f, 0.035f, GRIT, 0.28f, 0.0016f, 0.94f);
        }

        throwChips();
    }

    private void holdAct() {
        // Strain decays by 0.94 each tick in both halves of the hold, which fades drawStrain.
        strain *= 0.94f;
        if (age >= releaseTick) {
            if (!released) {
                released = true;
                sound(grip(), SoundEvents.SHIELD_BLOCK, 0.45f, 1.3f);
                sound(grip(), SoundEvents.COPPER_BULB_TURN_OFF, 0.4f, 0.8f);
            }
            // After release, shut decays by 0.86 each tick. drawFaces uses shut for both closeness
            // and opacity once bitten, so the plates slide back open while fading.
            shut *= 0.86f;
        } else {
            // The clamp groans its iron shut while it holds.
            if (age % 3 == 0) {
                // Before release, a slow mote leaves the target every third tick and a low clank
                // sounds every fifth.
                mote(onTargetBody(), seamOut(rnd.nextDouble() * Math.PI * 2).scale(0.05).add(0, 0.02, 0),
                    13, 0.045f * scale, STEEL, STEEL_PALE, 0.01f, 0.96f);
            }
            if (age % 5 == 0) sound(grip(), SoundEvents.COPPER_HIT, 0.25f, 0.62f);
        }
    }

    private void throwChips() {
        double half = gripHalf();
        for (int i = 0; i < CHIPS; i++) {
            Chip c = new Chip();
            Vec3 out = seamOut(rnd.nextDouble() * Math.PI * 2);
            // Chips start 0.4–0.8 half-widths out from the grip. Their upward speed is 0.13–0.25
            // on top of a 0.1–0.23 outward push.
            c.pos = grip().add(out.scale(half * (0.4 + rnd.nextDouble() * 0.4)));
            // Setting prev to the spawn point keeps the first frame from drawing a streak from the
            // origin.
            c.prev = c.pos;
            c.vel = out.scale(0.1 + rnd.nextDouble() * 0.13).add(0, 0.13 + rnd.nextDouble() * 0.12, 0);
            Vec3 spin = jitter(1.0);
            c.axis = spin.lengthSqr() > 1e-6 ? spin.normalize() : new Vec3(0, 1, 0);
            // Length is 16–30% of the grip half-width and width is 22–38% of the length. Each chip
            // lives 32–47 ticks.
            c.len = (float) (half * (0.16 + rnd.nextDouble() * 0.14));
            c.wide = c.len * (0.22f + rnd.nextFloat() * 0.16f);
            c.life = 32 + rnd.nextInt(16);
            chips.add(c);
        }
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            if (!c.resting) {
                // Each tick applies 0.04 of gravity first and then scales the whole velocity by
                // 0.976 as drag.
                c.vel = c.vel.add(0, -0.04, 0).scale(0.976);
                Vec3 next = c.pos.add(c.vel);
                if (c.vel.y < 0) {
                    if (Double.isNaN(c.floor)) {
                        // The floor is looked up once, from the next position on the first falling
                        // tick. If the surface found is not below the chip, the floor becomes
                        // negative infinity and the chip never rests.
                        double under = surfaceUnder(next.x, next.z, next.y);
                        c.floor = under < next.y ? under : Double.NEGATIVE_INFINITY;
                    }
                    // The chip rests at floor plus its width so the shard sits on the ground
                    // rather than in it.
                    double rest = c.floor + c.wide;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        c.vel = new Vec3(c.vel.x * 0.38, 0, c.vel.z * 0.38);
                        c.resting = true;
                    }
                }
                c.pos = next;
            }
            // A chip is removed once its age reaches its life, whether it is resting or not.
            if (++c.age >= c.life) it.remove();
        }
    }

    // ---- Rendering ----------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float partialTick) {
        // Nothing draws until openAct has run or once the effect has almost faded out.
        if (fade <= 0.03f || !opened) return;
        drawStrain(buffer, cam, camLeft, camUp, partialTick);
        drawFaces(buffer, cam);
        drawBite(buffer, cam, camLeft, camUp);
        drawSeam(buffer, cam, camLeft, camUp);
        drawScuff(buffer, cam);
        drawChips(buffer, cam, partialTick);
    }

    private void drawStrain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float partialTick) {
        if (strain <= 0.04f || dying) return;
        float a = strain * fade;
        float w = (float) (reach() * 0.055);
        // The side -1 flow is drawn only when the side 1 call returns false.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 240, w, STEEL, WHITE, 0.85f * a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 240, w, STEEL, WHITE, 0.85f * a);
        }
        AABB box = drawn();
        // The burst sits ahead of the caster's box center by 0.45 of the box's x-size along dir,
        // and is then passed through mainHand.
        Vec3 at = mainHand(box.getCenter().add(dir.scale(box.getXsize() * 0.45)));
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
            (float) (reach() * 0.16) * strain, (float) (reach() * 0.04), 4, WHITE, STEEL,
            0.24f * a, partialTick * 0.3f);
    }

    private void drawFaces(VertexConsumer buffer, Vec3 cam) {
        float close = bitten ? shut : travelled();
        // Before the bite, opacity ramps from 0.15 to 0.8 with close. After the bite it follows
        // shut, so the release fades the plates.
        float a = (bitten ? shut : 0.65f * close + 0.15f) * fade;
        if (a <= 0.02f) return;
        // Plate radius grows from 65% to 100% of plateR as the plates close.
        float r = (float) plateR() * (0.65f + 0.35f * close);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 at = face(side, close);
            // in points from each plate toward the grip. The +1 plate sits on +grabAxis and faces
            // -grabAxis.
            Vec3 in = grabAxis.scale(-side);
            FxGeometry.disc(buffer, cam, at, in, r, PLATE_SIDES, STEEL_PALE, STEEL,
                0.5f * a, 0.08f * a);
            // A cone stands behind each plate, from a point 0.85 radii back out to the full radius
            // at the face.
            FxGeometry.cylinder(buffer, cam, at.subtract(in.scale(r * 0.85)), at, 0, r,
                CONE_SIDES, STEEL, STEEL_PALE, 0f, 0.34f * a);
        }
        if (close > 0.15f) {
            // Bar of light linking the two plates.
            Vec3 l = face(1, close), r0 = face(-1, close);
            FxGeometry.cylinder(buffer, cam, l, r0, r * 0.18f, r * 0.18f, CONE_SIDES,
                WHITE, WHITE, 0.3f * a * close, 0.3f * a * close);
        }
    }

    private void drawBite(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (bite <= 0.03f) return;
        // As bite decays, open grows, so the rings expand from 0.9 to 2.9 radii (outer) and from
        // 0.5 to 1.6 radii (inner) while fading.
        float open = 1f - bite;
        float a = bite * fade;
        Vec3 at = grip();
        float r = (float) plateR();
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, grabAxis,
            r * (0.9f + open * 2.0f), r * 0.2f, STEEL_PALE, 0.55f * a, HOOP_SIDES);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, grabAxis,
            r * (0.5f + open * 1.1f), r * 0.12f, WHITE, 0.45f * a, HOOP_SIDES);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
            r * 0.65f, r * 0.14f, 4, WHITE, STEEL_PALE, 0.35f * a, bite * 0.4f);
    }

    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!bitten || seamA == null || seamB == null) return;
        float since = age - landTick;
        // The seam fades linearly from landTick to the end. With duration 46 and landTick 24, age
        // 35 gives life 0.5.
        float life = Math.max(0f, 1f - since / Math.max(1f, duration - landTick));
        if (life <= 0.02f) return;
        Vec3 a = targetCenter.add(seamA), b = targetCenter.add(seamB);
        int color = FxGeometry.lerpColor(STEEL, WHITE, life);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
            (float) (gripHalf() * 0.14) * (0.5f + 0.5f * life), color, 0.85f * life * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
            (float) (gripHalf() * 0.34) * life, STEEL_PALE, 0.24f * life * fade);
    }

    private void drawScuff(VertexConsumer buffer, Vec3 cam) {
        if (bite <= 0.03f || scuffAt == null) return;
        float open = 1f - bite;
        // The ground ring widens from 0.38 to 1.08 reach as the bite decays.
        float r = (float) (reach() * (0.38 + open * 0.7));
        FxGeometry.ring(buffer, cam, scuffAt.x, scuffAt.y + FLOOR_LIFT, scuffAt.z,
            r, (float) (reach() * 0.14), STEEL, 0.3f * bite * fade, SCUFF_SIDES);
    }

    private void drawChips(VertexConsumer buffer, Vec3 cam, float partialTick) {
        if (chips.isEmpty()) return;
        // Chips are drawn between prev and pos by partialTick minus age, clamped to 0–1.
        float partial = Math.max(0f, Math.min(1f, partialTick - age));
        for (Chip c : chips) {
            float k = 1f - c.age / (float) c.life;
            Vec3 at = c.prev.lerp(c.pos, partial);
            FxGeometry.shard(buffer, cam, at, at.add(c.axis.scale(c.len)), c.wide, STEEL, STEEL_PALE,
                Math.min(1f, k * 2f) * 0.75f * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float partialTick) {
        if (fade <= 0.03f || !opened) return;
        // A thick gunmetal core (0.62 radii) joins the plates in the fog pass. It grows more
        // opaque with close and is skipped until close passes 0.06.
        float close = bitten ? shut : travelled();
        if (close <= 0.06f) return;
        float r = (float) plateR() * (0.65f + 0.35f * close);
        Vec3 l = face(1, close), b = face(-1, close);
        FxGeometry.cylinder(fog, cam, l, b, r * 0.62f, r * 0.62f, CONE_SIDES,
            GUNMETAL, GUNMETAL, 0.3f * close * fade, 0.3f * close * fade);
    }
}
