/*
 * Runs a self-cast buff effect on a tick clock. onTick advances the blade orbit angle and spin
 * rate, spawns motes and plays sounds on fixed ticks, and sets the glint and pop strengths, which
 * both decay every tick. renderCore reads that shared state and passes the partial tick t through
 * pivot, so the blades move smoothly between ticks. Tick 40 is the hinge: forging motes, clinks
 * and sharpening happen only before it, the one-shot pop fires at it, and rise then lifts the
 * blades while their alpha falls to zero by tick 45.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * Swords Dance: six blades orbit the user and spin up, each buff beat
 * sharpens the whole orbit with a spark wave, then the blades rise away
 * while a gold burst pops above the user's head.
 */
final class SwordsDanceFx extends AbstractSelfFx {

    private static final int STEEL = 0xFFE6EEF5;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GOLD = 0xFFFFD866;
    private static final int EDGE = 0xFF9FB6CC;

    /**
     * BLADES also sets how many burst rays the pop draws. The SHARPEN ticks all fall before
     * POP_TICK, and RISE_TICKS is how long the lift takes after the pop.
     */
    private static final int BLADES = 6;
    private static final int[] SHARPEN = {8, 20, 30};
    private static final int POP_TICK = 40;
    private static final int RISE_TICKS = 5;

    /**
     * angle is the orbit rotation in radians accumulated up to the current age, and spinRate is
     * the step last added to it; pivot uses both to extrapolate to fractional render times.
     */
    private float angle, spinRate;
    /**
     * nextRing is the tick of the next forge clink and gap is the spacing after it; both start at
     * 6 and change only when a clink plays.
     */
    private int nextRing = 6, gap = 6;
    /**
     * glint and pop are flash strengths set to 1 on their events and decayed every tick; popped
     * keeps the pop to a single firing.
     */
    private float glint, pop;
    private boolean popped;

    SwordsDanceFx(Entity user, net.minecraft.world.phys.Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
    }

    /** Rise progress 0..1 — zero until the pop, then eases up over a few ticks. */
    private float rise() {
        if (age < POP_TICK) return 0f;
        // For example, at age 42 t is 2 / 5 = 0.4 and rise returns 0.16; from age 45 on it stays
        // at 1.
        float t = Math.min(1f, (age - POP_TICK) / (float) RISE_TICKS);
        return t * t;
    }

    /**
     * Places blade i at render time t. The term (t - age) * spinRate extends the last angle step
     * into the partial tick, and blades sit 2π/6 (60 degrees) apart. The bob phase is offset by
     * the blade index so the blades don't bob in step, and rise adds up to 1.8 * scale of height.
     */
    private net.minecraft.world.phys.Vec3 pivot(int i, float t) {
        net.minecraft.world.phys.Vec3 c = center();
        double a = angle + (t - age) * spinRate + i * (Math.PI * 2 / BLADES);
        double r = size() * 0.8;
        double bob = Math.sin(t * 0.12 + i) * 0.12;
        return new net.minecraft.world.phys.Vec3(c.x + Math.cos(a) * r,
                c.y + bob + rise() * 1.8 * scale, c.z + Math.sin(a) * r);
    }

    @Override
    protected void onTick() {
        if (age == 1) swaySelf(6, 10f);
        if (age == 1) {
            sound(center(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.8f, 1.1f);
        }

        // The orbit spins up while the blades forge.
        spinRate = 0.05f + Math.min(age, POP_TICK - 2) * 0.006f;
        // The rate is capped at age 38, giving 0.05 + 38 * 0.006 = 0.278 radians per tick from
        // then on. angle is advanced after the rate is updated, so pivot extrapolates with the
        // same rate that was just applied.
        angle += spinRate;

        // Forging: steel motes above each blade.
        if (age % 2 == 0 && age < POP_TICK) {
            // One mote per blade on even ticks, placed 0.7 * size above each pivot.
            for (int i = 0; i < BLADES; i++) {
                net.minecraft.world.phys.Vec3 p = pivot(i, age);
                mote(p.add(0, size() * 0.7, 0), jitter(0.015), 5, 0.05f * scale, WHITE, STEEL, 0f, 0.9f);
            }
        }

        // Forge clinks come quicker as the gap shrinks; each buff beat sends out a spark wave.
        if (age == nextRing && age < POP_TICK) {
            sound(center(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.35f, 1.5f + rnd.nextFloat() * 0.3f);
            // gap drops by one per clink down to a floor of 3, so clinks land on ticks 6, 11, 15
            // and 18, then every 3 ticks up to 39.
            gap = Math.max(3, gap - 1);
            nextRing += gap;
        }
        for (int i = 0; i < SHARPEN.length; i++) {
            // Each beat pitches the grindstone higher (1.2, 1.3, 1.4) and sends 4 motes per blade,
            // 24 in all, out along the line from the centre through that blade.
            if (age == SHARPEN[i]) {
                glint = 1f;
                sound(center(), SoundEvents.GRINDSTONE_USE, 0.7f, 1.2f + i * 0.1f);
                for (int b = 0; b < BLADES; b++) {
                    net.minecraft.world.phys.Vec3 p = pivot(b, age);
                    net.minecraft.world.phys.Vec3 out = p.subtract(center()).normalize();
                    for (int k = 0; k < 4; k++) {
                        // The vertical offset spans -0.16 to 0.64 times size, so sparks sit mostly
                        // along the upper blade.
                        mote(p.add(0, (rnd.nextDouble() - 0.2) * size() * 0.8, 0),
                                out.scale(0.08 + rnd.nextDouble() * 0.12).add(jitter(0.04)).add(0, 0.05, 0),
                                10 + rnd.nextInt(8), 0.05f * scale,
                                rnd.nextBoolean() ? WHITE : GOLD, STEEL, 0.02f, 0.94f);
                    }
                }
            }
        }

        // Pop: a gold burst above the user's head.
        if (age >= POP_TICK && !popped) {
            // Setting popped first means every later tick past POP_TICK skips this block.
            popped = true;
            pop = 1f;
            sound(center(), SoundEvents.FIREWORK_ROCKET_BLAST, 0.8f, 1.3f);
            sound(center(), SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 1.1f);
            sound(center(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 1.0f, 0.7f);
            traumaNear(0.10f, 18);
            net.minecraft.world.phys.Vec3 h = head().add(0, 1.2 * scale, 0);
            // 36 gold motes scatter in random directions from a point 1.2 * scale above the head,
            // each with a slight upward push.
            for (int k = 0; k < 36; k++) {
                mote(h.add(jitter(0.4 * scale)),
                        jitter(1).normalize().scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.04, 0),
                        20 + rnd.nextInt(12), 0.06f * scale, GOLD, WHITE, 0.012f, 0.96f);
            }
        }

        // Decay runs on every tick, including the tick that set the value. Glint therefore reads
        // 0.8 after a beat tick. Pop drops below the 0.03 render cutoff 28 ticks after it fires
        // (0.88^27 ≈ 0.032, 0.88^28 ≈ 0.028).
        glint *= 0.80f;
        pop *= 0.88f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        center();
        net.minecraft.world.phys.Vec3 left = new net.minecraft.world.phys.Vec3(camLeft.x, camLeft.y, camLeft.z);
        // The blade length never drops below 1 * scale, even when size() is small.
        float len = (float) Math.max(1.0, size() * 1.1) * scale;
        float lift = rise();
        // Blade alpha falls from fade to zero as rise goes from 0 to 1, so the blades vanish by
        // tick 45. The 0.03 floor skips drawing geometry that would be nearly invisible.
        float bladeAlpha = (1f - lift) * fade;

        if (bladeAlpha > 0.03f && !dying) {
            for (int i = 0; i < BLADES; i++) {
                net.minecraft.world.phys.Vec3 p = pivot(i, t);
                // Each blade spans from 35% of its length below the pivot to 65% above it.
                net.minecraft.world.phys.Vec3 base = p.subtract(0, len * 0.35, 0);
                net.minecraft.world.phys.Vec3 tip = p.add(0, len * 0.65, 0);

                // Tapered body: a shard, a steel spike and a thinner inner edge spike.
                FxGeometry.shard(buffer, cam, base, tip, 0.085f * scale, EDGE, WHITE, 0.55f * bladeAlpha);
                FxGeometry.spike(buffer, cam, camLeft, camUp, base, tip, 0.09f * scale, STEEL, WHITE, 0.85f * bladeAlpha);
                FxGeometry.spike(buffer, cam, camLeft, camUp, base.add(0, len * 0.1, 0),
                        tip.subtract(0, len * 0.1, 0), 0.035f * scale, EDGE, WHITE, 0.6f * bladeAlpha);
                // Guard crossbar + gold pommel.
                net.minecraft.world.phys.Vec3 guard = base.add(0, len * 0.22, 0);
                // The crossbar runs along the camera's left axis, 0.17 * scale each way, so it
                // reads as horizontal on screen from any view angle.
                FxGeometry.cylinder(buffer, cam,
                        guard.subtract(left.scale(0.17 * scale)), guard.add(left.scale(0.17 * scale)),
                        0.055f * scale, 0.055f * scale, 6, EDGE, EDGE, 0.7f * bladeAlpha, 0.7f * bladeAlpha);
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        guard.subtract(left.scale(0.17 * scale)), guard.add(left.scale(0.17 * scale)),
                        0.06f * scale, STEEL, 0.85f * bladeAlpha);
                // The pommel is a gold spark at the blade's base.
                FxGeometry.spark(buffer, cam, camLeft, camUp, base.x, base.y, base.z,
                        0.06f * scale, GOLD, STEEL, 0.7f * bladeAlpha);
                // A white-hot glint at each tip.
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                        (0.10f + glint * 0.2f) * scale, 0.04f * scale, 4, WHITE, WHITE,
                        (0.2f + glint * 0.1f) * bladeAlpha, t * 0.2f);
            }

            // The sharpened glint ring.
            net.minecraft.world.phys.Vec3 f = feet();
            // The ring radius matches the orbit radius, and the ring brightens on each glint.
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.04, f.z, (float) (size() * 0.8),
                    0.14f * scale, STEEL, (0.2f + glint * 0.2f) * bladeAlpha, 24);
        }

        // The pop: a gold star-burst above the head.
        if (pop > 0.03f) {
            net.minecraft.world.phys.Vec3 h = head().add(0, 1.2 * scale, 0);
            // reach grows from 0.5 * scale at pop 1 toward 2.1 * scale as pop decays, so the rays
            // lengthen as they thin and fade.
            float reach = (0.5f + (1 - pop) * 1.6f) * scale;
            // Several burst rays erupting outward, star-like.
            for (int i = 0; i < BLADES; i++) {
                // The rays reuse BLADES for a count of six, and t * 0.05 turns them slowly.
                double a = i * (Math.PI * 2 / BLADES) + t * 0.05;
                net.minecraft.world.phys.Vec3 out = new net.minecraft.world.phys.Vec3(
                        Math.cos(a) * 0.75, 0.66, Math.sin(a) * 0.75).normalize();
                // Each ray direction has a horizontal part of 0.75 and a vertical part of 0.66,
                // about 41 degrees above horizontal.
                net.minecraft.world.phys.Vec3 tip = h.add(out.scale(reach));
                FxGeometry.shard(buffer, cam, h, tip, 0.11f * scale * pop, GOLD, WHITE, 0.7f * pop * fade);
                FxGeometry.spike(buffer, cam, camLeft, camUp, h, tip, 0.09f * scale * pop, WHITE, GOLD, 0.6f * pop * fade);
            }
            // Gold star over a gold-to-white puff.
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, h.x, h.y, h.z,
                    0.30f * scale * pop, 0.06f * scale, 8, GOLD, WHITE, 0.3f * pop * fade, t * 0.2f);
            FxGeometry.puff(buffer, cam, camLeft, camUp, h.x, h.y, h.z,
                    0.9f * scale * pop, GOLD, WHITE, 0.5f * pop * fade, 12);
            net.minecraft.world.phys.Vec3 f = feet();
            // The foot ring widens from 0.6 to 2.6 times scale as pop decays.
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.04, f.z,
                    (0.6f + (1 - pop) * 2.0f) * scale, 0.28f * scale, GOLD, 0.45f * pop * fade, 24);
        }
    }

}
