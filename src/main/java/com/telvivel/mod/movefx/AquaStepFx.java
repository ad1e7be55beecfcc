/*
 * Plays a water kick effect on a tick timeline: five alternating footprints, a pivot with a spiral
 * rising around one leg, a kick that throws a fan of spray and falling drops through the impact
 * point, and a final settling print. onTick picks the phase from age, adds prints to a capped
 * list, moves the drops, and raises or decays the smear, legCurl and fanAnim levels. renderCore
 * and renderDark read that shared state each frame, using the partial tick to grow prints and to
 * interpolate drops. One-shot flags make each phase's opening burst run once.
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
 * <b>AQUA STEP</b> &mdash; water.
 *
 * <p>The user steps through five water beats, leaving alternating prints whose
 * foam-crested rims pulse as they open. A pivot leaves a larger, smeared print
 * while spray spirals up the leg. Then the kick throws a fan of spray and
 * droplets out through the target, and a final print settles the poise.
 */
final class AquaStepFx extends AbstractMoveFx {

    private static final int DEEP_BLUE = 0xFF1B57C8, WATER = 0xFF3FA0FF, PALE = 0xFFA6E6FF;
    private static final int FOAM = 0xFFF4FFFF, TEAL = 0xFF3FD8C8, WET = 0xFF20343F;

    /**
     * Ages at which step prints land. The step branch adds at most one print per tick, so if age
     * skips past two beats the rest catch up one tick at a time.
     */
    private static final int[] STEP_BEATS = {1, 5, 8, 12, 17};
    /**
     * Phase bounds: steps before 18, pivot from 18 to 27, then the kick fires once on the first
     * tick at or after 28. Its afterglow runs until 38, and the poise lasts through 50 inclusive.
     */
    private static final int STEP_END = 18;
    private static final int PIVOT_END = 28;
    private static final int KICK_END = 38;
    private static final int POISE_END = 50;

    /**
     * A full run adds seven prints (five steps, the pivot plant and the touchdown), so the cap of
     * eight never drops one unless the effect runs longer.
     */
    private static final int PRINT_PANELS = 12, MAX_PRINTS = 8;
    /**
     * PRINT_OPEN is the number of ticks a print takes to reach full size. BEAT_FLARE is the number
     * of ticks its foam rim stays brightened.
     */
    private static final float PRINT_OPEN = 6f, BEAT_FLARE = 4f;
    /**
     * The rim is an ellipse stretched 1.35 times along the heading and squeezed to 0.72 across it.
     * HEEL_GAP is the radians left open on each side of angle zero.
     */
    private static final double PRINT_ALONG = 1.35, PRINT_ACROSS = 0.72, HEEL_GAP = 0.35;

    private static final int FAN_PANELS = 11, FAN_BLADES = 9, MAX_DROPS = 24;
    /**
     * Total fan arc in radians, about 137 degrees, split evenly on either side of the aim.
     */
    private static final double FAN_SPAN = 2.4;
    private static final float LEG_TURNS = 3.0f;
    private static final int LEG_STEPS = 12;

    private final Entity user;
    private final double floorY;

    private final List<Print> prints = new ArrayList<>();
    private final List<Drop> drops = new ArrayList<>();
    /**
     * Flips between 1 and -1 after each step. After five flips it is -1, so the pivot print and
     * the touchdown print both land on that side.
     */
    private int stepSide = 1;

    private int stepIndex = 0;
    /**
     * Animation levels kept between 0 and 1. onTick sets them and the render passes scale alpha by
     * them.
     */
    private float legCurl = 0f, fanAnim = 0f, smear = 0f;
    private boolean opened, turned, kicked, touchdown;

    AquaStepFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
               float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Read once at construction, so drops and the fan keep landing on this height even if the
        // target moves.
        this.floorY = targetBox.minY;
    }

    /**
     * Heading is frozen at mint time, so a print keeps its orientation when the aim later turns.
     */
    private static final class Print {
        Vec3 at;
        Vec3 heading;
        int born;
        float radius;
        boolean plant;
    }

    private static final class Drop {
        /**
         * prev holds the position from before the last tick so rendering can blend between ticks.
         */
        Vec3 pos, prev, vel;
        float size;
        int age, life;
    }

    private AABB body() {
        // Without a live user, falls back to a 1-wide, 1.5-tall box around the source, reaching 1
        // below it and 0.5 above it.
        return user != null && !user.isRemoved()
                ? drawnBox(user) : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** The aim direction flattened onto the floor. */
    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-vertical aim has no usable horizontal part, so the +x axis stands in to keep
        // every later perpendicular defined.
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /**
     * Places a foot just above the floor, offset sideways from the box center. For a 0.6-wide box,
     * 0.6 × 0.32 = 0.192, so the 0.3 minimum gap applies.
     */
    private Vec3 footfall(AABB box, int side) {
        Vec3 heading = flatDir();
        Vec3 side90 = new Vec3(-heading.z, 0, heading.x);
        double gap = Math.max(0.3, box.getXsize() * 0.32);
        Vec3 center = box.getCenter();
        return new Vec3(center.x, box.minY + 0.03, center.z).add(side90.scale(gap * side));
    }

    /**
     * For a 0.6 by 0.6 box, 0.6 × 0.42 = 0.252, so the 0.45 floor is used.
     */
    private float printRadius(AABB box) {
        return (float) Math.max(0.45, Math.max(box.getXsize(), box.getZsize()) * 0.42);
    }

    private void mintPrint(Vec3 at, float radius, boolean plant) {
        Print print = new Print();
        print.at = at;
        print.heading = flatDir();
        print.born = age;
        print.radius = radius;
        print.plant = plant;
        prints.add(print);
        while (prints.size() > MAX_PRINTS) prints.remove(0);
    }

    private static Vec3 onPrint(Print print, float radius, double angle) {
        // Angle zero points along the heading. Cosine drives the stretched axis and sine the
        // squeezed axis.
        Vec3 side90 = new Vec3(-print.heading.z, 0, print.heading.x);
        return print.at.add(print.heading.scale(Math.cos(angle) * radius * PRINT_ALONG))
                .add(side90.scale(Math.sin(angle) * radius * PRINT_ACROSS));
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();

        // Runs on the first tick only, before any phase logic.
        if (!opened) {
            opened = true;
            swaySelf(STEP_BEATS.length, 3.6f);
            sound(center, SoundEvents.WATER_AMBIENT, 0.6f, 1.2f);
        }

        if (age < STEP_END) {
            // A plain if rather than a loop, so at most one beat is consumed per tick.
            if (stepIndex < STEP_BEATS.length && age >= STEP_BEATS[stepIndex]) {
                Vec3 at = footfall(box, stepSide);
                mintPrint(at, printRadius(box), false);
                stompSelf(0f);
                // Pitch climbs by 0.14 per step: 1.0 on the first step and 1.56 on the fifth.
                float tone = 1f + stepIndex * 0.14f;
                sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, tone);
                sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.55f, 0.9f + stepIndex * 0.12f);
                // Seven foam motes evenly spaced on a ring of radius 0.25, each pushed outward and
                // upward with a small random lift.
                for (int i = 0; i < 7; i++) {
                    double spin = (Math.PI * 2 / 7) * i;
                    Vec3 out = new Vec3(Math.cos(spin), 0, Math.sin(spin));
                    mote(at.add(out.scale(0.25)),
                            out.scale(0.07).add(0, 0.13 + rnd.nextDouble() * 0.06, 0),
                            11 + rnd.nextInt(6), 0.065f * scale, FOAM, PALE, 0.016f, 0.94f);
                }
                stepSide = -stepSide;
                stepIndex++;
            }
        } else if (age < PIVOT_END) {
            // smear reaches 1 after ten pivot ticks and legCurl after six. Neither falls back
            // during the pivot.
            smear = Math.min(1f, smear + 0.1f);
            legCurl = Math.min(1f, legCurl + 0.18f);
            braceSelf(0.7f);
            // The pivot plant is the only print with plant set, and is 15% larger than a step
            // print.
            if (!turned) {
                turned = true;
                mintPrint(footfall(box, stepSide), printRadius(box) * 1.15f,
                        true);
                sound(center, SoundEvents.BREEZE_WHIRL, 0.7f, 1.4f);
                sound(center, SoundEvents.BOAT_PADDLE_WATER, 0.6f, 0.8f);
            }
            if (age % 3 == 0) {
                sound(center, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.28f, 1.35f + rnd.nextFloat() * 0.35f);
            }
            // Three motes 2.09 radians (about 120 degrees) apart, with their shared angle
            // advancing 0.9 radians per tick, a quarter of the body height below center.
            for (int i = 0; i < 3; i++) {
                double around = age * 0.9 + i * 2.09;
                Vec3 on = center.add(aroundAim(around).scale(box.getXsize() * 0.4))
                        .subtract(0, box.getYsize() * 0.25, 0);
                mote(on, aroundAim(around).scale(0.08).add(0, 0.04, 0),
                        10, 0.06f * scale, PALE, WATER, 0.012f, 0.93f);
            }
        } else if (!kicked) {
            // Reached on the first tick after the pivot window. The flag keeps this burst from
            // repeating while the later branches run.
            kicked = true;
            fanAnim = 1f;
            legCurl = 0.6f;
            thrustSelf(0f);
            strikeTarget(1.4f, AbstractMoveFx.React.SPIN);
            traumaNear(0.75f, 28);
            sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1f, 0.8f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 1.25f);
            sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 0.85f, 1.35f);
            // Each drop starts 0.25 out along a random fan direction, moving outward at 0.22 to
            // 0.50 and upward at 0.16 to 0.30, and lives 18 to 27 ticks.
            for (int i = 0; i < MAX_DROPS; i++) {
                double spread = (rnd.nextDouble() - 0.5) * FAN_SPAN;
                Vec3 out = fanDirection(spread);
                Drop drop = new Drop();
                drop.pos = impactPoint.add(out.scale(0.25));
                drop.prev = drop.pos;
                drop.vel = out.scale(0.22 + rnd.nextDouble() * 0.28).add(0, 0.16 + rnd.nextDouble() * 0.14, 0);
                drop.size = (0.09f + rnd.nextFloat() * 0.08f) * scale;
                drop.life = 18 + rnd.nextInt(10);
                drops.add(drop);
            }
            for (int i = 0; i < 30; i++) {
                Vec3 out = fanDirection((rnd.nextDouble() - 0.5) * FAN_SPAN);
                mote(impactPoint, out.scale(0.28 + rnd.nextDouble() * 0.42).add(0, 0.1, 0),
                        13 + rnd.nextInt(10), 0.07f * scale,
                        rnd.nextBoolean() ? FOAM : PALE, WATER, 0.026f, 0.95f);
            }
        } else if (age < KICK_END) {
            // From the 0.6 set at the kick, nine ticks of 0.82 leave legCurl near 0.10 when the
            // poise begins.
            legCurl *= 0.82f;
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.05).add(0, -0.03, 0),
                        12, 0.055f * scale, PALE, DEEP_BLUE, 0.02f, 0.94f);
            }
        } else if (age <= POISE_END) {
            // The closing print is 85% of normal size and reuses the current stepSide, with no
            // further flip.
            if (!touchdown) {
                touchdown = true;
                mintPrint(footfall(box, stepSide), printRadius(box) * 0.85f, false);
                swaySelf(2, 5f);
                sound(center, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f, 1.72f);
                sound(center, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 1.5f);
            }
            legCurl *= 0.86f;
            if (age % 4 == 0) {
                sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4f, 1.1f + rnd.nextFloat() * 0.5f);
            }
        }

        // Runs in every phase, so drops keep moving after the kick window closes.
        advanceDrops();
        // Decays on every tick, the kick tick included, so the fan drops below its 0.03 draw
        // threshold about 34 ticks after the kick.
        fanAnim *= 0.9f;
    }

    private Vec3 fanDirection(double spread) {
        Vec3 forward = new Vec3(dir.x, 0, dir.z);
        forward = forward.lengthSqr() > 1.0e-6 ? forward.normalize() : new Vec3(1, 0, 0);
        Vec3 side90 = new Vec3(-forward.z, 0, forward.x);
        // Rotates the flat aim by spread radians toward its left-hand perpendicular. A spread of
        // zero gives the aim itself.
        return forward.scale(Math.cos(spread)).add(side90.scale(Math.sin(spread))).normalize();
    }

    private void advanceDrops() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop drop = it.next();
            drop.prev = drop.pos;
            // Gravity of 0.04 per tick is added first, then 1.4% drag is applied to the whole
            // velocity.
            drop.vel = drop.vel.add(0, -0.04, 0).scale(0.986);
            drop.pos = drop.pos.add(drop.vel);
            // Drops clamp just above floorY, losing their vertical speed and 70% of their
            // horizontal speed, so they slide and settle rather than bounce.
            if (drop.pos.y < floorY + 0.06) {
                drop.pos = new Vec3(drop.pos.x, floorY + 0.06, drop.pos.z);
                drop.vel = new Vec3(drop.vel.x * 0.3, 0, drop.vel.z * 0.3);
            }
            // Age is counted after the move, so a drop with life 18 is removed on its 18th
            // advance.
            if (++drop.age >= drop.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float tick) {
        AABB box = body();

        for (int i = 0; i < prints.size(); i++) {
            Print print = prints.get(i);
            // Zero or less at the birth tick, so a print is first drawn once the partial tick
            // passes it. Two ticks later anim is 1/3, giving 57% radius and a wall of 0.24.
            float anim = Math.min(1f, (tick - print.born) / PRINT_OPEN);
            if (anim <= 0f) continue;

            float radius = print.radius * (0.35f + 0.65f * anim);
            float wall = (0.30f - 0.18f * anim);
            // Starts at 1.2 at birth and falls linearly to 0.75 once four ticks have passed.
            float pulse = 0.75f + 0.45f * Math.max(0f, 1f - (tick - print.born) / BEAT_FLARE);

            // The rim leaves an open gap at the heel.
            double fromAngle = HEEL_GAP;
            // With a 0.35 gap on each side, the rim sweeps about 5.58 radians in twelve panels of
            // about 0.465 radians.
            double sweep = Math.PI * 2 - HEEL_GAP * 2;
            Vec3 prev = onPrint(print, radius, fromAngle);
            for (int step = 1; step <= PRINT_PANELS; step++) {
                Vec3 next = onPrint(print, radius, fromAngle + sweep * step / PRINT_PANELS);
                FxGeometry.wall(vc, cam, prev, next, wall, WATER, FOAM, 0.48f * fade, 0.10f * fade);

                // A thin foam strip lifted 0.015 above the rim, whose alpha carries the beat
                // pulse.
                FxGeometry.wall(vc, cam, prev.add(0, 0.015, 0), next.add(0, 0.015, 0), 0.05f, FOAM, FOAM, 0.55f * pulse * fade, 0.18f * pulse * fade);
                prev = next;
            }
            FxGeometry.disc(vc, cam, print.at.add(0, 0.01, 0), new Vec3(0, 1, 0), radius * 0.85f, 14, TEAL, WATER, 0.22f * fade, 0.05f * fade);

            // The arc's sweep follows smear and never shrinks, so it stays a full ring after the
            // pivot.
            if (print.plant && smear > 0.02f) {
                FxGeometry.ringArc(vc, cam, print.at.x, print.at.y + 0.02, print.at.z, radius * 1.45f, 0.3f, 0, Math.PI * 2 * smear, TEAL, 0.42f * fade, 20);
            }

            // Joins each print to the one before it with a three-point ribbon whose midpoint is
            // raised 0.06.
            if (i > 0) {
                Vec3 a = prints.get(i - 1).at.add(0, 0.05, 0);
                Vec3 b = print.at.add(0, 0.05, 0);
                Vec3[] thread = {a, a.lerp(b, 0.5).add(0, 0.06, 0), b};
                FxGeometry.ribbon(vc, cam, left, up, thread, 0.1f * scale, 0.1f * scale, PALE, TEAL, 0.30f * fade, 0.30f * fade);
            }
        }

        // Skipped once legCurl decays to 0.05. The spiral always roots on the +side90 side,
        // whatever stepSide is.
        if (legCurl > 0.05f) {
            Vec3 center = box.getCenter();
            Vec3 heading = flatDir();
            Vec3 side90 = new Vec3(-heading.z, 0, heading.x);
            double gap = Math.max(0.3, box.getXsize() * 0.3);
            Vec3 root = new Vec3(center.x, box.minY + 0.06, center.z).add(side90.scale(gap));
            double lift = Math.max(0.6, box.getYsize() * 0.58);
            float tubeW = (float) Math.max(0.13, box.getXsize() * 0.14);
            Vec3 prev = root;
            for (int i = 1; i <= LEG_STEPS; i++) {
                double r01 = i / (double) LEG_STEPS;
                // Three full turns over twelve segments, spinning 0.35 radians per tick. The
                // radius tapers to 75% at the top.
                double spin = tick * 0.35 + r01 * LEG_TURNS * Math.PI * 2;
                double radius = Math.max(0.22, box.getXsize() * 0.3) * (1f - 0.25f * (float) r01);
                Vec3 cur = root.add(0, lift * r01, 0)
                        .add(Math.cos(spin) * radius, 0, Math.sin(spin) * radius);
                float a = (float) ((1.05f - 0.5f * r01) * tubeW);
                float b = (float) ((1f - 0.5f * r01) * tubeW);
                FxGeometry.cylinder(vc, cam, prev, cur, a, b, 6, WATER, PALE, 0.50f * legCurl * fade, 0.60f * legCurl * fade);
                prev = cur;
            }
        }

        if (fanAnim > 0.03f) {
            float span = (float) Math.max(0.9, targetBox.getSize());
            // As fanAnim decays from 1 toward 0, the fan widens from 0.75 to 2.85 times span while
            // its wall height shrinks.
            float fan = span * (0.75f + 2.1f * (1f - fanAnim));
            float depth = span * 0.55f * fanAnim;
            // The center is lowered by half the depth but kept at least 0.1 above the floor.
            Vec3 heart = new Vec3(impactPoint.x, Math.max(floorY + 0.1, impactPoint.y - depth * 0.5), impactPoint.z);

            Vec3 rim = heart.add(fanDirection(-FAN_SPAN * 0.5).scale(fan));
            for (int i = 1; i <= FAN_PANELS; i++) {
                double spread = -FAN_SPAN * 0.5 + FAN_SPAN * i / FAN_PANELS;
                Vec3 nxt = heart.add(fanDirection(spread).scale(fan));
                // A sine over the panel index makes the middle panels tallest and the edge panels
                // 45% of that height.
                float dome = (float) Math.sin(i / (double) FAN_PANELS * Math.PI);
                FxGeometry.wall(vc, cam, rim, nxt, depth * (0.45f + 0.55f * dome), WATER, FOAM, 0.55f * fanAnim * fade, 0f);
                rim = nxt;
            }
            for (int i = 0; i < FAN_BLADES; i++) {
                // Offsetting by 0.5 puts each blade in the middle of its slice, so no blade sits
                // on the fan's edges.
                double spread = -FAN_SPAN * 0.5 + FAN_SPAN * (i + 0.5) / FAN_BLADES;
                Vec3 out = fanDirection(spread);
                Vec3 base = heart.add(out.scale(fan * 0.92));
                Vec3 tip = heart.add(out.scale(fan * (1.25f + 0.3f * (1f - fanAnim)))).add(0, depth * 0.35, 0);
                FxGeometry.shard(vc, cam, base, tip, span * 0.09f * fanAnim, PALE, FOAM, 0.7f * fanAnim * fade);
                FxGeometry.shard(vc, cam, base, tip.subtract(0, depth * 0.55, 0), span * 0.06f * fanAnim, DEEP_BLUE, WATER, 0.5f * fanAnim * fade);
            }
            MoveFxDraw.camRing(vc, cam, left, up, impactPoint, span * (0.6f + 2.2f * (1f - fanAnim)), 0.14f * scale, FOAM, 0.45f * fanAnim * fade, 24);
            FxGeometry.ring(vc, cam, targetCenter.x, floorY + 0.04, targetCenter.z, span * (0.7f + 1.9f * (1f - fanAnim)), 0.24f, PALE, 0.4f * fanAnim * fade, 24);
        }

        if (!drops.isEmpty()) {
            // The partial tick past the last simulated age, clamped to 0 to 1, for blending from
            // prev to pos.
            double blend = Math.max(0, Math.min(1, tick - age));
            for (Drop drop : drops) {
                Vec3 place = drop.prev.lerp(drop.pos, blend);
                // Alpha fades linearly from full at birth to zero at the end of the drop's life.
                float life = 1f - drop.age / (float) drop.life;
                Vec3 slant = drop.vel.lengthSqr() > 1.0e-6 ? drop.vel.normalize() : new Vec3(0, 1, 0);
                FxGeometry.shard(vc, cam, place, place.add(slant.scale(drop.size * 3)),
                        drop.size * 0.55f, WATER, FOAM, 0.65f * life * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float tick) {
        // Draws a dark wet patch under each print, growing from 50% to 120% of the print radius as
        // it opens.
        for (Print print : prints) {
            float anim = Math.min(1f, (tick - print.born) / PRINT_OPEN);
            if (anim <= 0f) continue;
            FxGeometry.disc(vc, cam, print.at.subtract(0, 0.01, 0), new Vec3(0, 1, 0),
                    print.radius * (0.5f + 0.7f * anim), 12, WET, WET, 0.30f * fade, 0f);
        }
    }
}
