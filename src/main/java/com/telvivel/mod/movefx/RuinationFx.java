package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// ===========================================================================
//  RuinationFx
//
//      gather  (0–16)  A tablet rises in front of the caster. Twelve runes
//                      burn into its face one at a time.
//      read    (16–30) The runes lift off the tablet one by one and orbit
//                      the target in a tightening halo.
//      break   (30–40) The tablet splits into two halves, the halo implodes
//                      onto the target, seams open in the ground and the
//                      runes drop to the floor around it.
//      settle  (40–56) The fallen runes smoulder and fade.
// ===========================================================================
final class RuinationFx extends AbstractMoveFx {
    /** Tablet fill. */
    private static final int WOOD = 0xFF3A2A1C;
    /** Tablet shadow, cord shading and rising smoke. */
    private static final int DARK_WOOD = 0xFF120D08;
    /** Cords hanging under the tablet. */
    private static final int CORD = 0xFF241B12;
    /** Bright glyph core and spark highlight. */
    private static final int BONE = 0xFFF3EAD0;
    private static final int VIOLET = 0xFF9B5CFF;
    private static final int DEEP_VIOLET = 0xFF3C1970;
    /** Implosion core and break smoke. */
    private static final int VOID = 0xFF07040C;

    // Nominal schedule at 1x duration (= 58). beat() rescales all of it.
    private static final int NOMINAL = 58;
    private static final int TABLET_END = 16; // tablet fully risen
    private static final int READ_END = 30;   // break
    private static final int BREAK_END = 40;  // collapse over
    private static final int SMOULDER_END = 56;

    /** The tablet's twelve carved runes, burned in one at a time. */
    private static final int RUNES = 12;
    private static final int RUNE_COLS = 3;
    private static final int RUNE_STROKES = 5;
    private static final int FLIGHT = 7;
    private static final int COLLAPSE = 6;
    private static final int SETTLE = 8;
    private static final int CORDS = 3;
    private static final int BEADS_PER_CORD = 2;
    private static final int SEAMS = 5;
    private static final int SEAL_MARKS = 3;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float POLE = 1.5708f;

    /** One rune, burned into the tablet and later lifted off it. */
    private static final class Rune {
        double u, v;          // tablet-local slab coordinates (right, up)
        long seed;
        int burnTick;         // tick the glyph burns in
        int liftTick;      // begins flying off the tablet (absolute age)
        double orbitPhase;    // halo position while circling
        double orbitHeight;   // halo band [fraction of target height]
        Vec3 rest;            // where the fallen glyph finally lies
    }

    /** One broken tablet half, thrown at the split. */
    private static final class Half {
        Vec3 pos, vel;
        double yaw, tilt, spin;
        int born;
    }

    private final List<Rune> runes = new ArrayList<>();
    private final List<Half> halves = new ArrayList<>();

    private final Vec3 forward;
    private final Vec3 lateral;
    private final double groundY;
    private final double slabYaw;
    private final double casterH;
    private final Vec3 slabAnchor;

    private final int tabletEnd;
    private final int breakTick;
    private final int breakEnd;
    private final int smoulderEnd;

    private Vec3 seamCenter; // break origin, fixed at split
    private Vec3 slabRest;       // tablet position at the split
    private boolean broken;
    private float implode;        // 0-1 halo-implosion flash
    private float seamGlow;       // 0-1 ground-seam glow

    RuinationFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        Vec3 f = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        this.forward = f;
        this.lateral = new Vec3(-f.z, 0, f.x);
        this.groundY = targetBox.minY;
        this.slabYaw = Math.atan2(-f.x, f.z);
        this.casterH = Math.max(1.0, Math.min(4.0, (source.y - groundY) / 0.75));

        double reach = Math.max(1.2, slabW() * 0.95);
        this.slabAnchor = source.add(f.scale(reach));

        this.tabletEnd = beat(TABLET_END);
        // The break is kept at least 8 ticks after the tablet finishes rising, so a very short
        // duration still leaves a read phase. Each later phase is pushed back the same way, so the
        // ticks never go backwards.
        this.breakTick = Math.max(tabletEnd + 8, beat(READ_END));
        this.breakEnd = Math.max(breakTick + COLLAPSE + 2, beat(BREAK_END));
        this.smoulderEnd = Math.max(breakEnd + 8, beat(SMOULDER_END));
        cut();
    }

    private int beat(int nominal) {
        // Rescales a nominal tick to the real duration, never below 1. At duration 29, READ_END 30
        // becomes round(30*29/58) = 15.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ---- geometry ----

    private double bodyW() { return Math.max(1.0, targetBox.getSize()); }
    /** Tablet height follows the caster's height. */
    private float slabH() { return (float) Math.max(1.4, casterH * 0.90); }
    private float slabW() { return slabH() / 1.55f; }
    /** Slow yaw sway around the facing. */
    private double slabYawAt(float t) { return slabYaw + Math.sin(t * 0.12) * 0.04; }
    private float cell() { return slabW() * 0.26f; }

    private void cut() {
        int burnSpan = Math.max(1, tabletEnd - 2);
        // The last rune lifts early enough to finish its flight before the
        // break.
        int liftSpan = Math.max(1, breakTick - FLIGHT - tabletEnd);
        for (int i = 0; i < RUNES; i++) {
            Rune r = new Rune();
            // Three columns, filled row by row from the top.
            int col = i % RUNE_COLS;
            int row = i / RUNE_COLS;
            r.u = (col - 1) * 0.90;
            r.v = (1.5 - row) * 0.95;
            r.seed = rnd.nextLong();
            // The runes burn in from tick 1 to tick 1+burnSpan. The first burns at tick 1 and the
            // last at tabletEnd-1 (with tabletEnd 16, that is tick 15), so every rune burns while
            // the gather branch of onTick still runs.
            r.burnTick = 1 + Math.round(i * burnSpan / (float) (RUNES - 1));
            // Lift ticks run from tabletEnd up to breakTick-FLIGHT. With 16, 30 and FLIGHT 7, the
            // last rune lifts at tick 23 and reaches the halo at tick 30.
            r.liftTick = tabletEnd + Math.round(i * liftSpan / (float) (RUNES - 1));
            // Pi/6 times twelve runes spaces the runes evenly around one full turn of the halo.
            r.orbitPhase = i * (Math.PI / 6);
            // Four height bands at 0.2, 0.4, 0.6 and 0.8 of the target height, matching the four
            // rings drawn in renderRing.
            r.orbitHeight = 0.20 + (i % 4) * 0.20;
            runes.add(r);
        }
    }

    // ---- motion ----

    private Vec3 tabletAt(float t) {
        Vec3 base = slabAnchor;
        // The top is at least 0.6 of the slab height above the ground, so the tablet does not sink
        // into the floor when the caster stands low.
        double top = Math.max(groundY + slabH() * 0.60, base.y + 0.15);
        double low = Math.max(groundY + 0.15, top - slabH());
        float k = Math.min(1f, t / tabletEnd);
        // A smoothstep ease. The rise starts and ends with zero speed and stays at the top once t
        // reaches tabletEnd.
        float ease = k * k * (3f - 2f * k);
        return new Vec3(base.x, low + (top - low) * ease, base.z);
    }

    /** Where a rune sits on the tablet face before it lifts off. */
    private Vec3 onSlab(Rune r, float t) {
        // After the split, runes still on the slab stay at the frozen split position and no longer
        // follow the rise curve.
        Vec3 at = broken && slabRest != null ? slabRest : tabletAt(t);
        return at.add(lateral.scale(r.u * cell()))
                .add(0, r.v * cell(), 0)
                .add(forward.scale(slabW() * 0.10));
    }

    /** Halo radius: narrows from wide to tight during the read, then
     * collapses onto the target after the break. */
    private float ringRadius(float t) {
        float wide = (float) (bodyW() * 1.55);
        float tight = (float) (bodyW() * 0.75);
        if (t < breakTick) {
            // The denominator is at least 1, so the narrowing still works when breakTick sits
            // right after tabletEnd.
            float k = Math.max(0f, Math.min(1f, (t - tabletEnd) / Math.max(1, breakTick - tabletEnd)));
            return wide + (tight - wide) * k;
        }
        float k = Math.min(1f, (t - breakTick) / 6f);
        // The halo collapses over 6 ticks but never goes below a radius of 0.12, so the orbit
        // never shrinks to a single point.
        return Math.max(0.12f, tight * (1f - k));
    }

    private Vec3 orbitAt(Rune r, float t) {
        double a = r.orbitPhase + t * 0.13;
        double rad = ringRadius(t);
        double y = targetBox.minY + targetBox.getYsize() * r.orbitHeight;
        return new Vec3(targetCenter.x + Math.cos(a) * rad, y,
                targetCenter.z + Math.sin(a) * rad);
    }

    /** Full motion for one rune: sit on the tablet, lift, ride the halo,
     * then drop to its resting spot on the ground. */
    private Vec3 runeAt(Rune r, float t) {
        float drop = breakTick + COLLAPSE;
        // The drop runs only once scatter() has set rest, which happens at the break. Before that,
        // runes keep orbiting.
        if (t >= drop && r.rest != null) {
            float k = Math.min(1f, (t - drop) / (float) SETTLE);
            // The drop starts from the halo position at the drop tick, so the rune leaves the
            // orbit without a jump.
            Vec3 from = orbitAt(r, drop);
            Vec3 to = r.rest;
            // Easing with k*k speeds up toward the ground. The sine term adds a small arc of up to
            // 0.3 that is back to zero on landing.
            return from.lerp(to, k * k).add(0, Math.sin(k * Math.PI) * 0.30, 0);
        }
        if (t < r.liftTick) return onSlab(r, t);
        float k = Math.min(1f, (t - r.liftTick) / (float) FLIGHT);
        Vec3 orbit = orbitAt(r, t);
        if (k >= 1f) return orbit;
        float ease = k * k * (3f - 2f * k);
        // The arc rises to 0.9 at mid-flight and is gone again by the time the rune joins the
        // orbit.
        return onSlab(r, t).lerp(orbit, ease).add(0, Math.sin(k * Math.PI) * 0.9, 0);
    }

    /** Glyphs stand upright until they have settled, then lie flat with
     * their up axis along the facing. */
    private Vec3 runeUp(float t) {
        // This must match the end of the drop in runeAt (breakTick+COLLAPSE+SETTLE). If the glyphs
        // turned flat earlier, they would tip over in mid-air.
        return t >= breakTick + COLLAPSE + SETTLE ? forward : UP;
    }

    // ---- tick ----

    @Override
    protected void onTick() {
        // Both flash values decay every tick. They only reset when the break happens, so the
        // implosion fades faster than the seams.
        implode *= 0.88f;
        seamGlow *= 0.96f;

        if (age <= tabletEnd) {
            if (age == 1) {
                channelSelf(breakTick);
                sound(tabletAt(age), SoundEvents.WOOD_PLACE, 0.9f, 0.65f);
                sound(tabletAt(age), SoundEvents.CHAIN_PLACE, 0.7f, 0.8f);
                sound(tabletAt(age), SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.6f);
            }
            gatherSelf(0.5f);

            for (int i = 0; i < runes.size(); i++) {
                Rune r = runes.get(i);
                if (r.burnTick != age) continue;
                Vec3 at = onSlab(r, age);
                // Each burn chimes a little lower than the last.
                float step = 1.9f - i * 0.07272727f;
                sound(at, (i % 2 == 0) ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.AMETHYST_CLUSTER_BREAK,
                        0.4f, step);
                for (int k = 0; k < 3; k++) {
                    mote(at.add(jitter(cell() * 0.5)), jitter(0.02).add(0, 0.02, 0),
                            12 + rnd.nextInt(6), 0.045f * scale, BONE, VIOLET, -0.002f, 0.95f);
                }
            }
            if (age == tabletEnd) {
                sound(tabletAt(age), SoundEvents.SCULK_CATALYST_BLOOM, 0.6f, 0.95f);
            }
            if (age % 4 == 0) {
                puff(tabletAt(age).subtract(0, slabH() * 0.55, 0).add(jitter(0.30)),
                        new Vec3(0, 0.02, 0), 24 + rnd.nextInt(10), 0.26f, 0.03f,
                        DARK_WOOD, 0.22f);
            }
            traumaNear(0.04f, 24.0);
            // The early return keeps the gather phase separate from every later branch.
            return;
        }

        if (age < breakTick) {
            if (age == tabletEnd + 1) {
                sound(tabletAt(age), SoundEvents.WITHER_AMBIENT, 0.6f, 0.65f);
            }
            for (Rune r : runes) {
                if (r.liftTick != age) continue;
                Vec3 at = onSlab(r, age);
                sound(at, SoundEvents.SOUL_SAND_STEP, 0.45f, 0.65f + rnd.nextFloat() * 0.2f);
                // A chime as the rune lifts off.
                sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 1.2f + rnd.nextFloat() * 0.5f);
                for (int k = 0; k < 4; k++) {
                    mote(at, dir.scale(0.05).add(jitter(0.04)).add(0, 0.05, 0),
                            14 + rnd.nextInt(8), 0.05f * scale, VIOLET, DEEP_VIOLET, -0.003f, 0.94f);
                }
            }
            // A soft bell every few ticks while the halo circles.
            if (age % 5 == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.25f, 0.8f + rnd.nextFloat() * 0.3f);
            }
            traumaNear(0.05f, 26.0);
            return;
        }

        // The broken flag makes the split run only once, even if breakTick were hit again.
        if (age == breakTick && !broken) {
            broken = true;
            implode = 1f;
            seamGlow = 1f;
            seamCenter = new Vec3(targetCenter.x, groundY + 0.05, targetCenter.z);

            // snap() must run before the halves are simulated on the next tick. scatter() must run
            // before runeAt, because runeAt starts the drop only once rest is set.
            snap();
            scatter();

            strikeTarget(1.5f, React.COWER);
            traumaNear(0.75f, 38.0);

            sound(tabletAt(age), SoundEvents.WOOD_BREAK, 1.0f, 0.60f);
            sound(tabletAt(age), SoundEvents.SCULK_CATALYST_BLOOM, 0.8f, 0.7f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.6f);
            sound(impactPoint, SoundEvents.WITHER_BREAK_BLOCK, 0.9f, 0.85f);
            sound(impactPoint, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.8f, 0.95f);

            // Spark burst from the target's center.
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(targetCenter, out.scale(0.20 + rnd.nextDouble() * 0.36).add(0, 0.06, 0),
                        18 + rnd.nextInt(14), (0.06f + rnd.nextFloat() * 0.05f) * scale,
                        rnd.nextInt(4) == 0 ? BONE : VIOLET, DEEP_VIOLET, 0.012f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(seamCenter.add(jitter(bodyW() * 0.7)).add(0, 0.08, 0),
                        jitter(0.03).add(0, 0.02, 0), 28 + rnd.nextInt(14),
                        0.42f, 0.05f, VOID, 0.32f);
            }
            return;
        }

        if (broken) {
            Iterator<Half> it = halves.iterator();
            while (it.hasNext()) {
                Half h = it.next();
                h.vel = h.vel.add(0, -0.032, 0).scale(0.99);
                h.pos = h.pos.add(h.vel);
                h.yaw += h.spin;
                h.tilt += h.spin * 0.7;
                // A half is removed after 22 ticks or once it nears the ground. This matches the
                // 22-tick life used in renderDark.
                if (age - h.born > 22 || h.pos.y < groundY + 0.2) it.remove();
            }
            if (age == breakEnd) {
                sound(seamCenter, SoundEvents.WOOD_BREAK, 0.5f, 0.9f);
                sound(seamCenter, SoundEvents.FIRE_EXTINGUISH, 0.4f, 0.7f);
            }
            // Every few ticks a random fallen rune gives off an ember.
            if (age > breakEnd && age % 4 == 0 && !runes.isEmpty()) {
                // A random fallen rune gives off each ember, so repeats are possible. Runes
                // without a rest spot are skipped.
                Rune r = runes.get(rnd.nextInt(runes.size()));
                if (r.rest != null) {
                    mote(r.rest.add(0, 0.06, 0),
                            new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0).add(jitter(0.015)),
                            20 + rnd.nextInt(12), 0.05f * scale, VIOLET, DEEP_VIOLET, -0.003f, 0.96f);
                    sound(r.rest, SoundEvents.FIRE_EXTINGUISH, 0.25f, 1.3f + rnd.nextFloat() * 0.4f);
                }
            }
        }
    }

    private void snap() {
        Vec3 at = tabletAt(breakTick);
        slabRest = at;
        for (int s = -1; s <= 1; s += 2) {
            Half h = new Half();
            h.pos = at.add(0, slabH() * 0.26 * s, 0);
            h.vel = lateral.scale(0.06 * s).add(forward.scale(-0.03)).add(0, 0.05 * s, 0);
            h.yaw = slabYaw;
            h.tilt = 0;
            h.spin = 0.08 * s;
            h.born = breakTick;
            halves.add(h);
        }
    }

    private void scatter() {
        for (int i = 0; i < runes.size(); i++) {
            Rune r = runes.get(i);
            // Even angles around the target plus up to 0.4 rad of jitter, spread 0.8 to 1.7 body
            // widths out.
            double a = i * (Math.PI * 2 / runes.size()) + rnd.nextDouble() * 0.4;
            double d = bodyW() * (0.8 + rnd.nextDouble() * 0.9);
            r.rest = new Vec3(targetCenter.x + Math.cos(a) * d,
                    groundY + 0.05, targetCenter.z + Math.sin(a) * d);
        }
    }

    // ---- render ----

    @Override
    protected void renderCore(VertexConsumer b, Vec3 c, Vector3f l, Vector3f u, float t) {
        renderRunes(b, c, l, u, t);
        renderRing(b, c, l, u, t);
        renderImplosion(b, c, l, u, t);
        renderSeams(b, c, l, u, t);
    }

    /** The twelve rune glyphs: burning in, flying, orbiting, and finally
     * lying on the ground while they fade. */
    private void renderRunes(VertexConsumer b, Vec3 c, Vector3f l, Vector3f u, float t) {
        Vec3 up = runeUp(t);
        // After the collapse, alpha falls linearly to 0 at smoulderEnd. The span is at least 1 to
        // avoid dividing by zero.
        float smoulder = t > breakEnd
                ? Math.max(0f, 1f - (t - breakEnd) / (float) Math.max(1, smoulderEnd - breakEnd))
                : 1f;
        for (Rune r : runes) {
            if (t < r.burnTick) continue;
            float born = Math.min(1f, (t - r.burnTick) / 3f);
            Vec3 at = runeAt(r, t);
            Vec3 right;
            if (t < r.liftTick) {
                right = lateral;
            } else {
                // Once lifted, the glyph's right axis follows the orbit tangent.
                double a = r.orbitPhase + t * 0.13;
                // This angle is the same one orbitAt uses, so the glyph's right axis stays tangent
                // to its orbit.
                right = new Vec3(-Math.sin(a), 0, Math.cos(a));
            }
            character(b, c, l, u, at, right, up, cell() * 0.42f, r.seed, 0.90f * born * smoulder * fade);
        }
    }

    private void character(VertexConsumer b, Vec3 c, Vector3f l, Vector3f u,
                           Vec3 at, Vec3 right, Vec3 up, float size, long seed, float a) {
        // Glyphs that are almost invisible are skipped, so no Random is built and no strokes are
        // drawn for them.
        if (a <= 0.02f) return;
        // A fixed seed per rune means the same glyph shape is drawn every frame.
        Random g = new Random(seed);
        for (int i = 0; i < RUNE_STROKES; i++) {
            boolean across = g.nextBoolean();
            double a0 = (g.nextInt(3) - 1) * size;
            double b0 = (g.nextInt(2) - 1) * size;
            // The stroke end is clamped to size, so strokes stay inside the glyph box.
            double b1 = Math.min(size, b0 + size * (1 + g.nextInt(2)));
            Vec3 from, to;
            if (across) {
                from = at.add(right.scale(b0)).add(up.scale(a0));
                to = at.add(right.scale(b1)).add(up.scale(a0));
            } else {
                from = at.add(right.scale(a0)).add(up.scale(b0));
                to = at.add(right.scale(a0)).add(up.scale(b1));
            }
            // A wide faint violet pass is drawn under a thin bright bone core to give a glow.
            FxGeometry.segment(b, c, l, u, from, to, size * 0.34f, VIOLET, a * 0.4f);
            FxGeometry.segment(b, c, l, u, from, to, size * 0.13f, BONE, a);
        }
    }

    /** Four halo bands around the target: they brighten once the read
     * starts and fade out shortly after the collapse. */
    private void renderRing(VertexConsumer b, Vec3 c, Vector3f l, Vector3f u, float t) {
        // The halo shows until 3 ticks after the collapse and fades out over those ticks.
        float last = breakTick + COLLAPSE + 3;
        if (t < tabletEnd || t > last) return;
        float r = ringRadius(t);
        float lit = t < breakTick
                ? Math.min(1f, (t - tabletEnd) / 8f)
                : Math.max(0f, 1f - Math.max(0f, t - (breakTick + COLLAPSE)) / 3f);
        if (lit <= 0.02f) return;
        for (int i = 0; i < 4; i++) {
            double y = targetBox.minY + targetBox.getYsize() * (0.2 + i * 0.2);
            FxGeometry.ring(b, c, targetCenter.x, y, targetCenter.z, r, 0.09f * scale,
                    i % 2 == 0 ? VIOLET : DEEP_VIOLET, 0.34f * lit * fade, 26);
        }
    }

    /** The implosion flash on the target: shards, a shrinking shell, three
     * glyphs facing the camera and a starburst. */
    private void renderImplosion(VertexConsumer b, Vec3 c, Vector3f l, Vector3f u, float t) {
        if (implode <= 0.03f) return;
        float f = implode;
        float spread = 1f - f;
        float r = (float) bodyW();
        // The shell shrinks from 0.9 to 0.4 body widths as implode decays from 1 to 0.
        float shell = r * (0.90f - 0.5f * spread);

        // Ten shards spinning around the shell.
        for (int i = 0; i < 10; i++) {
            double a = i * (Math.PI * 2 / 10) - t * 0.16;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double y = targetBox.minY + targetBox.getYsize() * (0.25 + (i % 3) * 0.25);
            Vec3 base = new Vec3(targetCenter.x, y, targetCenter.z).add(out.scale(shell * 0.95));
            Vec3 tip = base.add(out.scale(shell * (0.5 + 0.9 * f))).add(0, (i % 2 == 0 ? 0.25 : -0.2) * f, 0);
            FxGeometry.shard(b, c, base, tip, 0.07f * scale, VIOLET, BONE, 0.65f * f * fade);
        }

        FxGeometry.sphereBand(b, c, targetCenter, UP, r * (0.90f - 0.5f * spread),
                -POLE, POLE, 3, 12, DEEP_VIOLET, VIOLET, 0.30f * f * fade, 0.45f * f * fade);

        // Three glyphs on the side of the shell facing the camera.
        Vec3 toCam = new Vec3(c.x - targetCenter.x, 0, c.z - targetCenter.z);
        // If the camera is straight above or below, the direction cannot be normalised, so the
        // facing direction is used instead.
        boolean flat = toCam.lengthSqr() < 1.0e-6;
        Vec3 face = flat ? forward : toCam.normalize();
        Vec3 right = flat ? lateral : new Vec3(-face.z, 0, face.x);
        for (int i = 0; i < SEAL_MARKS; i++) {
            Vec3 at = targetCenter.add(face.scale(shell * 0.85)).add(right.scale((i - 1) * r * 0.62))
                    .add(0, (i % 2 == 0 ? 0.22 : -0.18) * r, 0);
            // Fixed seeds give the same three glyph shapes every time.
            character(b, c, l, u, at, right, UP, r * (0.22f + 0.10f * f), 9917L + i * 31L, 0.85f * f * fade);
        }

        FxGeometry.starBurst(b, c, l, u, targetCenter.x, targetCenter.y, targetCenter.z,
                0.30f, 0.11f, 7, VIOLET, BONE, 0.28f * f * fade, -t * 0.2f);
    }

    /** Glowing cracks spreading over the ground from the break point. */
    private void renderSeams(VertexConsumer b, Vec3 c, Vector3f l, Vector3f u, float t) {
        if (seamCenter == null || seamGlow <= 0.03f) return;
        // The cracks grow out over 6 ticks after the break, from 0.8 to 2.2 body widths.
        float grow = Math.min(1f, (t - breakTick) / 6f);
        float reach = (float) bodyW() * (0.8f + grow * 1.4f);
        for (int i = 0; i < SEAMS; i++) {
            double a = i * (Math.PI * 2 / SEAMS) + 0.3;
            Vec3 outer = MoveFxDraw.onFlatRing(seamCenter, reach, a);
            Vec3 mid = MoveFxDraw.onFlatRing(seamCenter, reach * 0.55f, a + 0.25);
            FxGeometry.segment(b, c, l, u, seamCenter, mid, 0.16f * scale, VIOLET, 0.55f * seamGlow * fade);
            FxGeometry.segment(b, c, l, u, mid, outer, 0.09f * scale, DEEP_VIOLET, 0.40f * seamGlow * fade);
        }
        FxGeometry.ring(b, c, seamCenter.x, seamCenter.y + 0.01, seamCenter.z,
                reach * 0.90f, 0.30f * scale, DEEP_VIOLET, 0.35f * seamGlow * fade, 30);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 c, Vector3f l, Vector3f u, float t) {
        if (fade <= 0.03f) return;

        // The whole tablet is drawn only until the split. After that, only the halves are drawn.
        if (!broken) {
            Vec3 at = tabletAt(t);
            FxGeometry.boulder(fog, c, at, slabW() * 0.50f, slabH() * 0.50f, slabW() * 0.07f,
                    0.04f, 8811L, slabYawAt(t), WOOD, DARK_WOOD, 0.95f * fade);
            // Cords hanging from the tablet's underside.
            renderCords(fog, c, at, t);
        }

        for (Half h : halves) {
            float life = (t - h.born) / 22f;
            if (life < 0 || life >= 1) continue;
            FxGeometry.boulder(fog, c, h.pos, slabW() * 0.50f, slabH() * 0.24f, slabW() * 0.07f,
                    0.05f, 4407L + h.born, h.yaw + h.tilt, WOOD, DARK_WOOD, 0.95f * (1f - life) * fade);
        }

        // Dark core behind the implosion flash.
        if (implode > 0.03f) {
            float blank = (float) bodyW() * (0.75f - 0.45f * (1f - implode));
            FxGeometry.sphereBand(fog, c, targetCenter, UP, Math.max(0.12f, blank),
                    -POLE, POLE, 3, 12, VOID, VOID, 0.9f * implode * fade, 0.55f * implode * fade);
        }
    }

    /** Beaded cords swaying below the tablet, kept above the ground. */
    private void renderCords(VertexConsumer fog, Vec3 c, Vec3 at, float t) {
        double swing = Math.sin(t * 0.12) * 0.10;
        for (int i = 0; i < CORDS; i++) {
            double u = (i - 1) * slabW() * 0.33;
            Vec3 top = at.add(lateral.scale(u)).subtract(0, slabH() * 0.5, 0);
            double drop = slabH() * (0.30 + i * 0.06);
            Vec3 bottom = top.subtract(0, drop, 0).add(lateral.scale(swing * (i + 1)));
            // Cord ends are clamped to 0.1 above the ground, so a low tablet does not push its
            // cords into the floor.
            if (bottom.y < groundY + 0.1) bottom = new Vec3(bottom.x, groundY + 0.1, bottom.z);
            FxGeometry.cylinder(fog, c, top, bottom, 0.035f * scale, 0.03f * scale, 5,
                    CORD, DARK_WOOD, 0.95f * fade, 0.95f * fade);
            for (int b = 0; b < BEADS_PER_CORD; b++) {
                double k = 0.45 + b * 0.35;
                Vec3 bead = top.lerp(bottom, k);
                FxGeometry.sphereBand(fog, c, bead, UP, 0.11f * scale, -POLE, POLE,
                        2, 6, DARK_WOOD, WOOD, 0.95f * fade, 0.95f * fade);
            }
        }
    }
}
