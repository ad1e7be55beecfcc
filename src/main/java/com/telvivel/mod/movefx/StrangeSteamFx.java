/*
 * Runs a timed steam and serpent effect in which onTick walks through vent, roll, squeeze, strike
 * and unwind phases, each gated by beats scaled from a 54-tick nominal timeline. Along the way it
 * spawns particles and sounds, calls the target reactions, and records bank hoops, floor smears
 * and glow state. The render methods read that state with the time t and draw along a spine that
 * runs over the floor from the source to the target's foot, then climbs straight up. head(t) and
 * tail(t) choose the visible stretch of that spine, while coilRadius and tighten set its
 * thickness. floorY is shared by ticking and rendering and is only lowered, during the vent.
 */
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
 * Strange Steam: steam vents at the source, a coiled serpent rolls along the ground
 * to the target, climbs it, squeezes and strikes, then unwinds from the tail.
 */
final class StrangeSteamFx extends AbstractMoveFx {

    // ----- palette (ARGB) -----
    private static final int CANDY   = 0xFFFF8AC8;
    private static final int MINT    = 0xFF9FF3D0;
    private static final int SICK    = 0xFFE9E86A;
    private static final int PALE    = 0xFFFFE3F2;
    /**
     * The two fog colours are darker tones used for puffs and for the fog body in renderDark.
     */
    private static final int FOG_PINK = 0xFF7A5A70;
    private static final int FOG_MINT = 0xFF5A7068;

    // ----- timing (nominal ticks @ duration 54, scaled by `duration`) -----
    private static final int NOMINAL       = 54;
    /**
     * These nominal ticks are turned into scaled beats in the constructor, then pushed apart so
     * each phase keeps a minimum length.
     */
    private static final int VENT_END      = 16;  // 0-16 vent
    private static final int ROLL_END      = 32;  // 17-32 coil unfurl
    private static final int CONFUSE_TICK  = 32;  // squeeze begins
    private static final int STRIKE_TICK   = 36;  // strike
    private static final int CONFUSE_END   = 42;  // squeeze ends
    private static final int TAIL_START    = 42;  // unwind from the tail
    private static final int MOVE_END      = 54;

    // ----- shape params -----
    private static final int COILS = 6;
    /**
     * COIL_POINTS samples each coil ribbon, and COIL_TURNS twists the coils 5.5 times over the
     * full spine from tail to head.
     */
    private static final int COIL_POINTS = 16;
    private static final double COIL_TURNS = 5.5;
    private static final double GROUND_SPAN = 0.62;  // share of spine spent on the ground leg
    private static final double STRAND_LENGTH = 0.55; // longest body behind the head, as spine fraction
    private static final int CORE_SIDES = 10;
    private static final int FOG_SIDES = 12;
    private static final int HOOP_SEGMENTS = 14;
    private static final int HOOP_SIDES = 3;
    private static final int BANK_HOOPS = 6;
    private static final double BANK_TUBE = 0.09;
    private static final int BANK_LET_GO = 7;   // ticks for the bank to fade after the vent
    private static final int HEAD_LOOPS = 2;
    /**
     * With 49 points there are 48 steps around a loop, so the last point lands back on the first
     * and closes the loop.
     */
    private static final int HEAD_POINTS = 49;
    private static final double HEAD_TURNS = 8.0;
    private static final int SMEAR_LIFE = 16;
    /**
     * The smear list is capped here, and markTouch drops the oldest smear first.
     */
    private static final int MAX_SMEARS = 16;
    private static final int SMEAR_SIDES = 30;
    private static final double PULSE_RATE = 1.15; // squeeze pulse radians / tick
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * phase spaces the coils evenly around the spine, pink alternates the edge colour, and sway
     * scales each coil's drift speed.
     */
    private static final class Coil { double phase; boolean pink; double sway; }
    /**
     * tier is the stacking index, which sets height and radius; born is the tick of creation; lean
     * and rate set the wobbling tilt of the hoop axis.
     */
    private static final class Bank { int tier; int born; double lean; double rate; boolean pink; }
    /**
     * A floor ring, placed where the head touched down, with the tick it was made.
     */
    private static final class Smear { Vec3 at; int born; }

    private final List<Coil> coils = new ArrayList<>();
    private final List<Bank> bank = new ArrayList<>();
    private final List<Smear> smears = new ArrayList<>();

    // scaled beats
    private final int ventEnd, rollEnd, confuseAt, strikeAt, confuseEnd, tailStart, moveEnd;

    /**
     * Starts at the target box floor and is only lowered, with Math.min, during the vent phase.
     */
    private double floorY;
    /**
     * pulse stays in 0..1 and is set only during the squeeze; coreGlow decays by 10% a tick and is
     * topped up by the squeeze and the strike.
     */
    private float pulse, coreGlow;
    /**
     * Guards the strike so its burst runs once.
     */
    private boolean struck;
    /**
     * MIN_VALUE makes sure the first touch markTouch computes always counts as new.
     */
    private int lastTouch = Integer.MIN_VALUE;

    StrangeSteamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        // At duration 54 the beats equal the nominal values. At duration 18 they become ventEnd 5,
        // rollEnd 11, confuseAt 11, strikeAt 13, confuseEnd 15, tailStart 15 and moveEnd 21; the
        // minimum gaps push moveEnd past the duration.
        this.ventEnd = beat(VENT_END);
        this.rollEnd = Math.max(ventEnd + 6, beat(ROLL_END));
        this.confuseAt = Math.max(rollEnd, beat(CONFUSE_TICK));
        this.strikeAt = Math.max(confuseAt + 2, beat(STRIKE_TICK));
        this.confuseEnd = Math.max(strikeAt + 2, beat(CONFUSE_END));
        this.tailStart = Math.max(confuseEnd, beat(TAIL_START));
        this.moveEnd = Math.max(tailStart + 6, beat(MOVE_END));

        // Six coils spaced 60 degrees apart; even indices are pink, and sway falls in [0.6, 1.1).
        for (int i = 0; i < COILS; i++) {
            Coil c = new Coil();
            c.phase = (Math.PI * 2.0 / COILS) * i;
            c.pink = (i % 2 == 0);
            c.sway = 0.6 + rnd.nextDouble() * 0.5;
            coils.add(c);
        }
    }

    /**
     * Scales a nominal tick to the duration, rounding and never going below 1; for example,
     * beat(16) at duration 27 gives 8.
     */
    private int beat(int n) { return Math.max(1, Math.round(n * duration / (float) NOMINAL)); }
    /**
     * Floored at 1.0 so that small targets still get full-size shapes.
     */
    private double bodySize() { return Math.max(1.0, targetBox.getSize()); }
    /**
     * Both spine ends sit 0.18 above floorY, one at the source's x/z and the other at the target
     * centre's x/z.
     */
    private Vec3 vents() { return new Vec3(source.x, floorY + 0.18, source.z); }
    private Vec3 foot() { return new Vec3(targetCenter.x, floorY + 0.18, targetCenter.z); }

    /** Spine world point at normalized u∈[0,1] (tail→head): ground leg to the target, then a vertical column. */
    private Vec3 spine(double u, float t) {
        // On the ground leg, u runs from 0 to 0.62 and is mapped linearly from vents to foot, so u
        // 0.31 is halfway; y is lifted by the coil radius so the coils rest on the floor.
        if (u <= GROUND_SPAN) {
            Vec3 a = vents(), b = foot();
            Vec3 flat = a.lerp(b, u / GROUND_SPAN);
            double y = floorY + coilRadius(u, t) + 0.12;
            return new Vec3(flat.x, y, flat.z);
        }
        // On the column, k runs from 0 to 1 and rises to 1.1 times the target height. The base
        // uses the radius at GROUND_SPAN, so the column joins the end of the ground leg.
        double k = (u - GROUND_SPAN) / (1.0 - GROUND_SPAN);
        double baseY = floorY + coilRadius(GROUND_SPAN, t) + 0.12;
        double y = baseY + targetBox.getYsize() * 1.1 * k;
        return new Vec3(targetCenter.x, y, targetCenter.z);
    }

    /**
     * Takes a central difference 0.02 to each side, clamped to [0,1]; if both samples coincide it
     * falls back to dir.
     */
    private Vec3 spineTangent(double u, float t) {
        Vec3 a = spine(Math.max(0.0, u - 0.02), t);
        Vec3 b = spine(Math.min(1.0, u + 0.02), t);
        Vec3 d = b.subtract(a);
        return d.lengthSqr() < 1.0e-8 ? dir : d.normalize();
    }

    /**
     * The vent term is 1 at u 0 and fades to 0 by u 0.2, and the climb term grows from 0 at the
     * column base to 1 at the top. With bodySize 1 this gives radius 0.50 at u 0, 0.16 on the
     * middle of the ground leg and 0.68 at u 1, before tighten.
     */
    private double coilRadius(double u, float t) {
        double vent = Math.max(0.0, 1.0 - u / 0.20);
        double climb = Math.max(0.0, (u - GROUND_SPAN) / (1.0 - GROUND_SPAN));
        double r = bodySize() * (0.16 + 0.34 * vent + 0.52 * climb);
        return r * tighten(t);
    }

    /**
     * Returns 1 before the squeeze. Afterwards g ramps from 0 to 1 by strikeAt, shrinking the
     * radius by up to 30%, with a 16% sine pulse on top. At the default strikeAt (t 36) this is
     * 0.7 × (1 − 0.159), about 0.59. Nothing resets the pulse after confuseEnd.
     */
    private double tighten(float t) {
        if (t < confuseAt) return 1.0;
        double g = Math.min(1.0, (t - confuseAt) / (float) Math.max(1, strikeAt - confuseAt));
        double pulseAmt = 0.16 * Math.sin((t - confuseAt) * PULSE_RATE);
        return (1.0 - 0.30 * g) * (1.0 + pulseAmt);
    }

    /** Spine fraction reached by the head at time t (smoothstep unfurl after the vent). */
    private double head(float t) {
        // During the vent the head only creeps from 0.02 to 0.06.
        if (t <= ventEnd) return 0.02 + 0.04 * (t / (float) Math.max(1, ventEnd));
        float k = clamp01((t - ventEnd) / (float) Math.max(1, rollEnd - ventEnd));
        // Smoothstep from 0.06 to 1.0 by rollEnd; k 0.5 gives 0.5, so the head is at 0.53.
        return 0.06 + 0.94 * (k * k * (3.0F - 2.0F * k));
    }

    /**
     * Returns 0 during the vent. It then reels in to 0.62 by confuseAt, and after tailStart it
     * runs on to 1.0 by moveEnd. It never trails the head by more than STRAND_LENGTH. At default t
     * 24 the head is at 0.53 and the tail at 0.31. At moveEnd head and tail both reach 1, so
     * drawing stops.
     */
    private double tail(float t) {
        if (t <= ventEnd) return 0.0;
        float k = clamp01((t - ventEnd) / (float) Math.max(1, confuseAt - ventEnd));
        double reeled = 0.62 * k;
        if (t > tailStart) {
            float q = clamp01((t - tailStart) / (float) Math.max(1, moveEnd - tailStart));
            reeled = 0.62 + 0.38 * q;
        }
        return Math.max(reeled, head(t) - STRAND_LENGTH);
    }

    private static float clamp01(float v) { return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v); }

    @Override
    protected void onTick() {
        // Decays every tick, before any phase can refresh the glow.
        coreGlow *= 0.90F;

        // ---- phase A: VENT + bank hoops pile up ----
        if (age <= ventEnd) {
            // The floor can only drop here and is never raised, so a target that lifts off does
            // not lift the drawing.
            floorY = Math.min(floorY, targetBox.minY);
            // Bracing ramps from 0.30 to 0.70 across the vent.
            braceSelf(0.30F + 0.40F * ((float) age / Math.max(1, ventEnd)));
            if (age == 1) {
                sound(source, SoundEvents.FIRE_EXTINGUISH, 0.95F, 0.85F);
                sound(source, SoundEvents.BREWING_STAND_BREW, 0.85F, 0.80F);
                sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.50F, 1.70F);
            }
            if (age % 3 == 0) {
                sound(source, SoundEvents.FIRE_EXTINGUISH, 0.35F, 0.7F + rnd.nextFloat() * 0.4F);
                sound(source, SoundEvents.CANDLE_EXTINGUISH, 0.3F, 1.4F);
            }
            pileBank();
            ventSteam();
            // This early return skips all later phases during the vent, including smear pruning.
            return;
        }

        // ---- phase B: ROLL — ground-leg unfurl + floor smears ----
        if (age > ventEnd && age <= rollEnd) {
            // These sounds play once, on the first tick of the roll.
            if (age == ventEnd + 1) {
                sound(vents(), SoundEvents.HONEY_BLOCK_SLIDE, 0.70F, 0.70F);
                sound(vents(), SoundEvents.SLIME_BLOCK_FALL, 0.60F, 0.75F);
                sound(vents(), SoundEvents.CANDLE_EXTINGUISH, 0.50F, 0.90F);
            }
            if (age % 4 == 0) {
                // Every fourth tick, sounds play at the head's current spine point.
                Vec3 h = spine(head(age), age);
                sound(h, SoundEvents.SLIME_SQUISH, 0.35F, 1.30F);
                sound(h, SoundEvents.HONEY_BLOCK_SLIDE, 0.30F, 0.9F + rnd.nextFloat() * 0.3F);
            }
            markTouch();
            rollSteam();
        }
        // Runs on every tick after the vent, so smears older than SMEAR_LIFE are removed even once
        // the roll is over.
        smears.removeIf(s -> age - s.born > SMEAR_LIFE);

        // ---- phase C: CONFUSE — squeeze pulse ----
        if (age >= confuseAt && age <= confuseEnd) {
            // A sine in 0..1 at PULSE_RATE radians per tick, matching the radius pulse in tighten.
            pulse = 0.5F + 0.5F * (float) Math.sin((age - confuseAt) * PULSE_RATE);
            pressTarget(0.40F);
            if (age == confuseAt) {
                sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.9F, 0.70F);
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.80F, 0.90F);
            }
            if (age % 3 == 0) {
                // Every third tick, coreGlow is held at 0.70 or higher against the decay.
                coreGlow = Math.max(coreGlow, 0.70F);
                sound(targetCenter, SoundEvents.CANDLE_EXTINGUISH, 0.35F, 0.80F + pulse * 0.60F);
            }
            columnSteam();
        }
        // ---- phase C2: STRIKE + burst ----
        if (!struck && age >= strikeAt) {
            struck = true;
            coreGlow = 1.0F;
            strikeTarget(1.4F, AbstractMoveFx.React.WOOZY);
            traumaNear(0.70F, 30.0);
            sound(targetCenter, SoundEvents.SPLASH_POTION_BREAK, 0.95F, 0.80F);
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 1.00F, 0.50F);
            sound(targetCenter, SoundEvents.WIND_CHARGE_THROW, 0.70F, 0.50F);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.55F, 1.75F);
            sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.60F, 0.70F);
            // 26 motes burst outward around the aim with a small upward lift, mixing candy and
            // mint.
            for (int i = 0; i < 26; i++) {
                Vec3 d = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.30)).normalize();
                mote(onTargetBody(), d.scale(0.14 + rnd.nextDouble() * 0.20).add(0, 0.05, 0),
                        18 + rnd.nextInt(12), 0.06F, rnd.nextBoolean() ? CANDY : MINT, PALE, -0.002F, 0.95F);
            }
            // Ten slow fog puffs follow the burst.
            for (int i = 0; i < 10; i++) {
                puff(onTargetBody(), aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.05).add(0, 0.03, 0),
                        26 + rnd.nextInt(14), 0.34F, 0.05F, rnd.nextBoolean() ? FOG_PINK : FOG_MINT, 0.30F);
            }
        }

        // ---- phase D: unwind + motes over the head ----
        if (age > tailStart && age < moveEnd) {
            // Every fifth tick, bell and didgeridoo sounds play; their volume and pitch fall as k
            // runs from 0 to 1.
            if (age % 5 == 0) {
                float k = (float) (age - tailStart) / Math.max(1, moveEnd - tailStart);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.32F * (1.0F - k), 1.50F - k * 0.60F);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.30F * (1.0F - k), 1.20F - k * 0.50F);
            }
            // Two motes per tick rise from a circle over the target's head, 0.42 bodySize across.
            for (int i = 0; i < 2; i++) {
                Vec3 p = new Vec3(targetCenter.x, targetBox.maxY, targetCenter.z)
                        .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(bodySize() * 0.42));
                mote(p, new Vec3(0, 0.02, 0).add(jitter(0.015)), 14 + rnd.nextInt(8),
                        0.05F, rnd.nextBoolean() ? CANDY : SICK, PALE, -0.002F, 0.95F);
            }
        }
    }

    private void pileBank() {
        // Integer step; at default ventEnd 16 this is 2, so hoops appear on every second tick
        // until six exist. Short vents drop to a step of 1.
        int step = Math.max(1, ventEnd / BANK_HOOPS);
        if (age % step != 0 || bank.size() >= BANK_HOOPS) return;
        Bank b = new Bank();
        // The tier is the list index, so tiers run from 0 to 5 upward and pink alternates by tier.
        b.tier = bank.size();
        b.born = age;
        b.lean = rnd.nextDouble() * Math.PI * 2.0;
        b.rate = 0.05 + rnd.nextDouble() * 0.09;
        b.pink = (b.tier % 2 == 0);
        bank.add(b);
        sound(vents(), SoundEvents.SLIME_SQUISH, 0.35F, 0.9F + b.tier * 0.12F);
    }

    /**
     * Only acts while the head is on the ground leg.
     */
    private void markTouch() {
        double h = head(age);
        if (h > GROUND_SPAN) return; // only while touching the floor
        // Counts the half-turns of coil 0 reached at the head. Each half-turn is about 0.091 of
        // the spine, so heads from 0.06 to 0.62 give touches 0 to 6. If the head crosses more than
        // one half-turn in a single tick, the smears in between are skipped.
        int touch = (int) Math.floor((coils.get(0).phase + h * COIL_TURNS * Math.PI * 2.0) / Math.PI);
        if (touch == lastTouch) return;
        lastTouch = touch;
        // Drops the oldest smear first when the cap is reached.
        if (smears.size() >= MAX_SMEARS) smears.remove(0);
        Smear s = new Smear();
        Vec3 p = spine(h, age);
        s.at = new Vec3(p.x, floorY + 0.04, p.z);
        s.born = age;
        smears.add(s);
    }

    private void ventSteam() {
        // Three motes per tick are spread 0.2 to 0.6 bodySize out from the vents and up to 0.5
        // bodySize high; only the first also gets a fog puff.
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            Vec3 p = vents().add(out.scale(bodySize() * (0.20 + rnd.nextDouble() * 0.40)))
                    .add(0, rnd.nextDouble() * bodySize() * 0.50, 0);
            mote(p, out.scale(0.03).add(0, 0.02, 0), 14 + rnd.nextInt(8),
                    0.05F, rnd.nextBoolean() ? CANDY : MINT, PALE, -0.002F, 0.95F);
            if (i == 0) {
                puff(p, out.scale(0.025).add(0, 0.012, 0), 24 + rnd.nextInt(12),
                        0.30F, 0.035F, rnd.nextBoolean() ? FOG_PINK : FOG_MINT, 0.26F);
            }
        }
    }

    private void rollSteam() {
        double h = head(age);
        for (int i = 0; i < 2; i++) {
            // Samples within 0.2 behind the head, but never behind the tail.
            double u = Math.max(tail(age), h - rnd.nextDouble() * 0.2);
            Vec3 p = spine(u, age).add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(coilRadius(u, age) * 0.8));
            mote(p, new Vec3(0, 0.02 + rnd.nextDouble() * 0.02, 0).add(jitter(0.015)),
                    12 + rnd.nextInt(8), 0.045F, rnd.nextBoolean() ? CANDY : MINT, PALE, -0.002F, 0.95F);
            puff(p, new Vec3(0, 0.015, 0), 22 + rnd.nextInt(10),
                    0.26F, 0.03F, rnd.nextBoolean() ? FOG_PINK : FOG_MINT, 0.24F);
        }
    }

    private void columnSteam() {
        for (int i = 0; i < 2; i++) {
            // Samples evenly along the column leg and places each particle on the coil surface.
            double u = GROUND_SPAN + (1.0 - GROUND_SPAN) * rnd.nextDouble();
            Vec3 p = spine(u, age).add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(coilRadius(u, age)));
            mote(p, new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0), 12 + rnd.nextInt(6),
                    0.05F, rnd.nextBoolean() ? SICK : CANDY, PALE, -0.003F, 0.95F);
            puff(p, new Vec3(0, 0.025, 0), 20 + rnd.nextInt(10), 0.28F, 0.04F,
                    rnd.nextBoolean() ? FOG_PINK : FOG_MINT, 0.24F);
        }
    }

    // ---------------- render ----------------

    @Override
    protected void renderCore(VertexConsumer p, Vec3 cam, Vector3f left, Vector3f up, float t) {
        drawBank(p, cam, t);
        drawSmears(p, cam, t);
        drawCore(p, cam, t);
        drawCoils(p, cam, left, up, t);
        drawHeadLoops(p, cam, left, up, t);
    }

    private void drawBank(VertexConsumer p, Vec3 cam, float t) {
        // Nothing is drawn until pileBank has added a hoop.
        if (bank.isEmpty()) return;
        // full opacity through the vent, then fades over BANK_LET_GO ticks
        float go = t <= ventEnd ? 1.0F : Math.max(0.0F, 1.0F - (t - ventEnd) / (float) BANK_LET_GO);
        if (go <= 0.02F) return;
        Vec3 vent = vents();
        Vec3 crib = new Vec3(vent.x, floorY, vent.z);
        for (Bank b : bank) {
            // Each hoop grows in over 3 ticks from its birth.
            float grow = clamp01((t - b.born) / 3.0F);
            if (grow <= 0.02F) continue;
            // With bodySize 1, a fully grown tier-2 hoop has radius 0.69, and the last factor
            // widens it by up to 55% as go falls.
            double r = bodySize() * (0.45 + 0.12 * b.tier) * (0.45 + 0.55 * grow)
                    * (1.0 + 0.55 * (1.0F - go)); // hoops swell as they fade
            // Tiers are stacked 0.22 bodySize apart above the floor.
            double y = floorY + 0.15 + b.tier * bodySize() * 0.22;
            double pitch = b.lean + t * b.rate;
            // The axis leans from vertical by 0.2 + 0.05 × tier and turns at the hoop's own rate.
            Vec3 axis = UP.add(new Vec3(Math.cos(pitch), 0, Math.sin(pitch)).scale(0.2 + 0.05 * b.tier));
            hoop(p, cam, new Vec3(crib.x, y, crib.z), axis, r, (float) (bodySize() * BANK_TUBE),
                    b.pink ? CANDY : MINT, PALE, 0.75F * grow * go * fade);
        }
    }

    private void drawSmears(VertexConsumer p, Vec3 cam, float t) {
        for (Smear s : smears) {
            // As the smear ages, its radius grows from 0.75 to 1.25 times 0.25 bodySize while its
            // alpha falls from 0.45 to 0.
            float age01 = clamp01((t - s.born) / (float) SMEAR_LIFE);
            if (age01 >= 1.0F) continue;
            float alpha = (1.0F - age01) * 0.45F * fade;
            FxGeometry.ring(p, cam, s.at.x, s.at.y, s.at.z, (float) (bodySize() * 0.25 * (0.75 + 0.5 * age01)),
                    0.10F, CANDY, alpha, SMEAR_SIDES);
        }
    }

    private void drawCore(VertexConsumer p, Vec3 cam, float t) {
        double h = head(t), a = tail(t);
        // Skips drawing when the visible strand is shorter than 0.03.
        if (h - a < 0.03) return;
        float alpha = (0.22F + 0.45F * coreGlow) * fade;
        int segs = 8;
        Vec3 prevPoint = spine(a, t);
        for (int i = 1; i <= segs; i++) {
            double u = a + (h - a) * i / segs;
            Vec3 point = spine(u, t);
            // r0 recomputes the radius at the previous sample, so neighbouring segments meet at
            // the same width.
            float r0 = (float) (coilRadius(u - (h - a) / segs, t) * 0.28);
            float r1 = (float) (coilRadius(u, t) * 0.28);
            FxGeometry.cylinder(p, cam, prevPoint, point, r0, r1, CORE_SIDES, SICK, PALE, alpha, alpha * 0.7F);
            prevPoint = point;
        }
        // The floor ring at the foot widens as the glow fades: 0.8 bodySize at full glow and about
        // 2.3 near 0.05.
        if (coreGlow > 0.05F) {
            Vec3 gp = foot();
            FxGeometry.ring(p, cam, gp.x, floorY + 0.06, gp.z,
                    (float) (bodySize() * (0.8 + 1.6 * (1.0F - coreGlow))), (float) (bodySize() * 0.18),
                    CANDY, 0.45F * coreGlow * fade, 30);
        }
    }

    private void drawCoils(VertexConsumer p, Vec3 cam, Vector3f left, Vector3f up, float t) {
        double h = head(t), a = tail(t);
        if (h - a < 0.03) return;
        // fades out while the serpent unwinds
        float dissolve = t > tailStart ? Math.max(0.0F, 1.0F - (t - tailStart) / (float) Math.max(1, moveEnd - tailStart)) : 1.0F;
        float alpha = (0.55F + 0.30F * pulse) * dissolve * fade;
        if (alpha <= 0.02F) return;
        Vec3[] pts = new Vec3[COIL_POINTS];
        for (Coil c : coils) {
            for (int k = 0; k < COIL_POINTS; k++) {
                // Sixteen samples run from tail to head. The twist angle is measured on the whole
                // spine, so the coils stay fixed to it as the strand slides, and they drift by
                // 0.09 × sway radians each tick.
                double u = a + (h - a) * k / (COIL_POINTS - 1);
                double ang = c.phase + u * COIL_TURNS * Math.PI * 2.0 + t * 0.09 * c.sway;
                Vec3 tang = spineTangent(u, t);
                // On the vertical column the tangent is parallel to UP and the cross product
                // vanishes, so the x axis is used as the side instead.
                Vec3 side = tang.cross(UP);
                side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                Vec3 upv = side.cross(tang).normalize();
                double r = coilRadius(u, t);
                pts[k] = spine(u, t).add(side.scale(Math.cos(ang) * r)).add(upv.scale(Math.sin(ang) * r));
            }
            int edge = c.pink ? CANDY : MINT;
            float w = (float) (bodySize() * 0.20);
            // The inner ribbon narrows from 0.20 to 0.12 bodySize, and the halo is about twice as
            // wide and much fainter.
            FxGeometry.ribbon(p, cam, left, up, pts, w * 0.60F, w, PALE, edge, alpha * 0.85F, alpha);
            // wide faint halo around the coil
            FxGeometry.ribbon(p, cam, left, up, pts,
                    w * 1.9F, w * 2.3F, edge, SICK, alpha * 0.16F, alpha * 0.10F);
        }
    }

    private void drawHeadLoops(VertexConsumer p, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Drawn only after the strike, fading in over 5 ticks.
        if (t < strikeAt) return;
        float wake = clamp01((t - strikeAt) / 5.0F);
        float dissolve = t > tailStart ? Math.max(0.0F, 1.0F - (t - tailStart) / (float) Math.max(1, moveEnd - tailStart)) : 1.0F;
        float alpha = 0.72F * wake * dissolve * fade;
        if (alpha <= 0.02F) return;
        Vec3 crown = new Vec3(targetCenter.x, targetBox.maxY + bodySize() * 0.14, targetCenter.z);
        double radius = bodySize() * 0.46;
        double tube = bodySize() * 0.085;
        Vec3[] pts = new Vec3[HEAD_POINTS];
        for (int i = 0; i < HEAD_LOOPS; i++) {
            // The two loops spin at 0.10 and 0.15 radians per tick and are tilted 0.45 and 1.20
            // radians from vertical.
            double spin = t * (0.10 + i * 0.05) + i * 2.1;
            double tilt = 0.45 + i * 0.75;
            Vec3 axis = UP.scale(Math.cos(tilt))
                    .add(new Vec3(Math.cos(spin), 0, Math.sin(spin)).scale(Math.sin(tilt))).normalize();
            // Picks a helper vector away from the axis so the cross product never collapses.
            Vec3 pref = Math.abs(axis.y) < 0.9 ? UP : new Vec3(1, 0, 0);
            Vec3 u2 = axis.cross(pref).normalize();
            Vec3 v2 = axis.cross(u2).normalize();
            // The second loop is 14% smaller.
            double r = radius * (1.0 - i * 0.14);
            // two strands wound around each loop, half a turn apart
            for (int strand = 0; strand < 2; strand++) {
                double phase = strand * Math.PI;
                for (int k = 0; k < HEAD_POINTS; k++) {
                    double a = Math.PI * 2.0 * k / (HEAD_POINTS - 1);
                    Vec3 ring = u2.scale(Math.cos(a)).add(v2.scale(Math.sin(a)));
                    // Each strand winds 8 times around the loop tube while both scroll over time.
                    double wind = a * HEAD_TURNS + t * 0.25 + i * 1.3 + phase;
                    pts[k] = crown.add(ring.scale(r + Math.cos(wind) * tube))
                            .add(axis.scale(Math.sin(wind) * tube));
                }
                int edge = strand == 0 ? CANDY : MINT;
                FxGeometry.ribbon(p, cam, left, up, pts,
                        (float) (tube * 0.72), (float) (tube * 0.72), PALE, edge, alpha, alpha * 0.85F);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer p, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The fog body is dropped entirely once dying is set.
        if (dying) return;
        double h = head(t), a = tail(t);
        if (h - a < 0.03) return;
        // the fog body fades with the coils while unwinding
        float dissolve = t > tailStart ? Math.max(0.0F, 1.0F - (t - tailStart) / (float) Math.max(1, moveEnd - tailStart)) : 1.0F;
        // Six fog segments, each 0.85 times the coil radius, make a soft body under the coils.
        int segs = 6;
        Vec3 prevPoint = spine(a, t);
        for (int i = 1; i <= segs; i++) {
            double u = a + (h - a) * i / segs;
            Vec3 point = spine(u, t);
            float r0 = (float) (coilRadius(u - (h - a) / segs, t) * 0.85);
            float r1 = (float) (coilRadius(u, t) * 0.85);
            FxGeometry.cylinder(p, cam, prevPoint, point, r0, r1, FOG_SIDES,
                    FOG_PINK, FOG_MINT, 0.20F * dissolve * fade, 0.16F * dissolve * fade);
            prevPoint = point;
        }
    }

    /** Ring of tube segments around {@code axis}. */
    private static void hoop(VertexConsumer p, Vec3 cam, Vec3 center, Vec3 axis, double radius,
                             float tube, int edge, int core, float alpha) {
        // Hoops that are too faint or too small are skipped.
        if (alpha <= 0.02F || radius <= 0.03) return;
        // A zero-length axis falls back to UP.
        Vec3 w = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        Vec3 pref = Math.abs(w.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = w.cross(pref).normalize();
        Vec3 v = w.cross(u).normalize();
        // Fourteen segments; the last one ends at an angle of 2π, back on the start point, which
        // closes the ring.
        Vec3 prevPoint = center.add(u.scale(radius));
        for (int i = 1; i <= HOOP_SEGMENTS; i++) {
            double a = Math.PI * 2.0 / HOOP_SEGMENTS * i;
            Vec3 point = center.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
            // The end alpha swings between 0.6 and 1.0 around the ring.
            float breathe = 0.6F + 0.4F * (float) Math.abs(Math.sin(a));
            FxGeometry.cylinder(p, cam, prevPoint, point, tube, tube, HOOP_SIDES, edge, core, alpha, alpha * breathe);
            prevPoint = point;
        }
    }
}
