/*
 * Plays a timed leech-bite animation built from sounds, particles, target and self reactions, and
 * drawn geometry. The constructor turns the phase fractions into three beat ticks. onTick compares
 * age against those beats, runs at most one phase block per tick, and updates the shared fields
 * latched, full, fullSteps, dull and clamp. renderCore and renderDark read those fields but never
 * store needle geometry: each frame they rebuild it from the same smoothstep and linear phase
 * curves evaluated at the partial tick t. The abdomen's size depends on full, which only onTick
 * writes, so it grows in discrete steps while drinking and eases back toward a residual level on
 * detach.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Leech bite effect. Six chitin needles open out of the user's mouth, fasten
 * into the target, pump blood back along their length into a swelling abdomen
 * behind the user, then let go and recede while the abdomen stays partly full.
 *
 * <p>Phases, as fractions of the duration:
 * <ol>
 *   <li><b>OPEN (0 - 0.28):</b> the needles splay out from the mouth with glass tinks.</li>
 *   <li><b>FASTEN (0.28 - 0.46):</b> the needles close on the impact point and sink in;
 *       on the latch the target is struck and a blood burst sprays out.</li>
 *   <li><b>DRINK (0.46 - 0.76):</b> blood beads pump up the needles; the abdomen fills
 *       in five audible steps and a sick haze gathers on the target.</li>
 *   <li><b>DETACH (0.76 - 1.0):</b> the needles pull free and recede, the wounds drip.</li>
 * </ol>
 */
final class LeechLifeFx extends AbstractMoveFx {

    private static final int CHITIN = 0xFF6FBF4A;       // the leech's plates
    private static final int CHITIN_DARK = 0xFF24401A;  // chitin seam shadow
    private static final int SEAM = 0xFFCBF58A;         // pale chitin seam-glass
    private static final int BLOOD = 0xFFB03A32;        // the deepest red
    private static final int BLOOD_HOT = 0xFFE86A52;    // bright vein highlight
    private static final int SICK = 0xFFBFDE96;         // sickening pulse — low & dull
    private static final int WHITE = 0xFFFFFFFF;
    private static final int OOZE = 0xFF2E3A20;         // dark ooze

    /**
     * beat turns each fraction into a tick, e.g. duration 50 gives openEnd 14, fastenTick 23,
     * drinkEnd 38.
     */
    private static final float OPEN_F = 0.28f;

    private static final float FASTEN_F = 0.46f;

    private static final float DRINK_END_F = 0.76f;

    private static final int NEEDLES = 6;

    private static final int BEADS = 2;
    /**
     * Ticks for one bead to cross the whole needle: phase grows by 1/9 per tick and wraps at 1.
     */
    private static final float BEAD_TRAVEL = 9.0f;

    /**
     * The sink ramp starts this many ticks before fastenTick. After the latch, the abdomen also
     * fades in over the same span.
     */
    private static final float SINK_TICKS = 4.0f;       

    private static final double SINK_DEPTH = 0.13;      

    /**
     * Fill level the abdomen settles at by the end of detach; full eases from 1 down to this
     * value.
     */
    private static final float RESIDUAL_FULL = 0.78f;   

    private static final int ABDOMEN_BANDS = 3;         
    private static final int BAND_SEGS = 12;

    private static final int FULL_STEPS = 5;            

    private static final int PUMP_SEGS = 3;

    /**
     * Bead swell reach, as a fraction of needle length; a point 0.34 or more from a bead gets no
     * swell.
     */
    private static final float PUMP_WIDTH = 0.34f;

    private static final double TAU = Math.PI * 2.0;

    private final Entity user;
    private final int openEnd;       
    private final int fastenTick;    
    private final int drinkEnd;      
    /**
     * Per-needle bead phase offset in [0, 0.4), drawn once so the needles don't pump in lockstep
     * and frames stay stable.
     */
    private final double[] needleRoll = new double[NEEDLES];
    /**
     * Set on the first fasten-phase tick at or past fastenTick. It gates the strike and
     * abdomenShow. If the duration is so short that fastenTick equals openEnd, that tick falls in
     * the open block and this stays false.
     */
    private boolean latched;
    private float full;              
    /**
     * Fill steps already voiced, so each step's sounds play once.
     */
    private int fullSteps;           
    /**
     * Target haze strength: rises 0.075 per drink tick and falls 0.05 per detach tick.
     */
    private float dull;              
    /**
     * Wound strength: rises 0.14 per fasten tick and is multiplied by 0.88 per detach tick.
     */
    private float clamp;             

    LeechLifeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.openEnd = beat(OPEN_F);
        this.fastenTick = beat(FASTEN_F);
        this.drinkEnd = beat(DRINK_END_F);
        // Rolls come from rnd after super, so they use the base class's random source.
        for (int i = 0; i < NEEDLES; i++) {
            needleRoll[i] = rnd.nextDouble() * 0.4;
        }
    }

    /**
     * Rounds and floors at 1 so short durations still get a nonzero beat, e.g. duration 3 gives
     * round(0.84) = 1. Beats can coincide, which is why the phase curves divide by max(1, gap).
     */
    private int beat(float fraction) {
        return Math.max(1, Math.round(duration * fraction));
    }

    /**
     * When the user is null or removed, falls back to a box 1 wide and 1.5 tall whose top sits 0.5
     * above source.
     */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * AABB.getSize is the mean edge length; the floor of 0.7 keeps needles and abdomen visible on
     * small users.
     */
    private double userSize() {
        return Math.max(0.7, body().getSize());
    }

    /**
     * Smoothstep of progress over openEnd ticks: f 0.25 gives 0.156, f 0.5 gives 0.5.
     */
    private float open(float t) {
        float f = Math.min(1f, t / (float) openEnd);
        return f * f * (3f - 2f * f);
    }

    /**
     * Same smoothstep shape, but over the ticks from openEnd to fastenTick.
     */
    private float fasten(float t) {
        if (t <= openEnd) return 0f;
        float f = Math.min(1f, (t - openEnd) / (float) Math.max(1, fastenTick - openEnd));
        return f * f * (3f - 2f * f);
    }

    /**
     * Linear ramp over the last SINK_TICKS before fastenTick; with fastenTick 23 it is 0 up to
     * tick 19, 0.5 at 21 and 1 at 23.
     */
    private float sink(float t) {
        if (t <= fastenTick - SINK_TICKS) return 0f;
        return Math.min(1f, (t - (fastenTick - SINK_TICKS)) / SINK_TICKS);
    }

    private float drink(float t) {
        if (t <= fastenTick) return 0f;
        return Math.min(1f, (t - fastenTick) / (float) Math.max(1, drinkEnd - fastenTick));
    }

    private float detach(float t) {
        if (t <= drinkEnd) return 0f;
        return Math.min(1f, (t - drinkEnd) / (float) Math.max(1, duration - drinkEnd));
    }

    /**
     * Spreads the needles evenly, 60 degrees apart around the aim axis.
     */
    private double needleAngle(int i) {
        return TAU * i / NEEDLES;
    }

    /**
     * Opening times what remains of detach, so the needles splay out, then fold back to the mouth
     * as detach reaches 1.
     */
    private float rig(float t) {
        return open(t) * (1f - detach(t));
    }

    private double biteRadius() {
        return Math.max(0.1, targetBox.getSize() * 0.12);
    }

    /**
     * The base ring around the mouth widens from 40% to 100% of its radius as rig grows and sits
     * slightly ahead along dir.
     */
    private Vec3 needleBase(int i, float t) {
        double r = userSize() * 0.11 * (0.4 + 0.6 * rig(t));
        return mouth().add(aroundAim(needleAngle(i)).scale(r)).add(dir.scale(userSize() * 0.06));
    }

    /**
     * Blends from a loose point (forward reach plus outward splay from the mouth) to a set point
     * on the bite ring around impactPoint, pushed in along dir by sink. The fastened weight and
     * the sink both drop with detach, so the tip pulls out and then returns to the loose pose.
     */
    private Vec3 needleTip(int i, float t) {
        float openness = rig(t);
        float fastened = fasten(t) * (1f - detach(t));
        double reach = userSize() * 0.68 * openness;
        double splay = userSize() * (0.05 + 0.32 * openness);
        Vec3 out = aroundAim(needleAngle(i));
        Vec3 loose = mouth().add(dir.scale(reach)).add(out.scale(splay));
        Vec3 set = impactPoint.add(out.scale(biteRadius())).add(dir.scale(SINK_DEPTH * sink(t) * (1f - detach(t))));
        return loose.add(set.subtract(loose).scale(fastened));
    }

    /**
     * Uses the same angle and radius as the tip's set point, backed out 0.03 toward the user so
     * the wound sits at the entry.
     */
    private Vec3 wound(int i) {
        return impactPoint.add(aroundAim(needleAngle(i)).scale(biteRadius())).subtract(dir.scale(0.03));
    }

    /**
     * The base radius tapers from 0.028 at the tip (position 0) to 0.014 at the base. Bead phases
     * match the render bead loop, and distance wraps, so a bead at 0.95 also swells position 0.05.
     * For example, position 0.5 with a bead at 0.6 gives d 0.1, k 0.706, swell 0.498 and radius
     * 0.021 × 1.398 ≈ 0.029.
     */
    private float pumpRadius(float position, float t, double roll) {
        float base = 0.028f - 0.014f * position;
        float swell = 0f;
        for (int b = 0; b < BEADS; b++) {
            double phase = ((t / BEAD_TRAVEL) + roll + b / (double) BEADS) % 1.0;
            double d = Math.abs(position - phase);
            d = Math.min(d, 1.0 - d);
            float k = (float) Math.max(0.0, 1.0 - d / PUMP_WIDTH);
            swell = Math.max(swell, k * k);
        }
        return base * (1f + 0.8f * swell);
    }

    /**
     * Barb length is 22% of the needle: it runs back 55% of that along the needle and 85% inward
     * toward the aim axis. A near-zero needle returns the tip so normalize never sees a zero
     * vector.
     */
    private Vec3 hookEnd(int i, Vec3 base, Vec3 tip) {
        Vec3 along = tip.subtract(base);
        if (along.lengthSqr() < 1.0e-6) return tip;
        double len = along.length() * 0.22;
        Vec3 inward = aroundAim(needleAngle(i)).scale(-1.0);
        return tip.add(along.normalize().scale(-len * 0.55)).add(inward.scale(len * 0.85));
    }

    /**
     * Sits behind the body centre, opposite dir, and moves further back as full grows.
     */
    private Vec3 abdomen() {
        return body().getCenter().subtract(dir.scale(userSize() * (0.45 + 0.22 * full)));
    }

    /**
     * Radius runs from 0.16 to 0.64 of userSize as full goes from 0 to 1.
     */
    private float abdomenRadius() {
        return (float) (userSize() * (0.16 + 0.48 * full));
    }

    /**
     * Zero until latched, then ramps linearly to 1 over SINK_TICKS after fastenTick.
     */
    private float abdomenShow(float t) {
        if (!latched) return 0f;
        return Math.max(0f, Math.min(1f, (t - fastenTick) / SINK_TICKS));
    }

    /**
     * Returns two perpendicular unit vectors across axis. A zero axis is treated as up, and the
     * reference switches to x near vertical so the cross product never collapses.
     */
    private static Vec3[] frame(Vec3 axis) {
        Vec3 unit = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 ref = Math.abs(unit.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = unit.cross(ref).normalize();
        Vec3 v = unit.cross(u).normalize();
        return new Vec3[] {u, v};
    }

    /**
     * Draws a closed loop of BAND_SEGS cylinders in the plane across axis; the last point, at
     * angle TAU, meets the first.
     */
    private static void segmentRing(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                    float radius, float tube, int color, int dark, float alpha) {
        Vec3[] basis = frame(axis);
        Vec3 prev = center.add(basis[0].scale(radius));
        for (int i = 1; i <= BAND_SEGS; i++) {
            double angle = TAU * i / BAND_SEGS;
            Vec3 next = center.add(basis[0].scale(Math.cos(angle) * radius))
                    .add(basis[1].scale(Math.sin(angle) * radius));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, 3, color, dark, alpha, alpha);
            prev = next;
        }
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.6f);
            sound(source, SoundEvents.GLASS_PLACE, 0.45f, 1.8f);
        }

        // Each phase block returns, so only one phase's effects run per tick.
        if (age <= openEnd) {
            if (age % 3 == 0) sound(source, SoundEvents.GLASS_PLACE, 0.22f, 1.55f + rnd.nextFloat() * 0.35f);
            for (int i = 0; i < 2; i++) {
                int n = rnd.nextInt(NEEDLES);
                mote(needleTip(n, age), dir.scale(0.02).add(jitter(0.02)), 8, 0.04f, SEAM, CHITIN, 0f, 0.94f);
            }
            return;
        }

        if (age <= fastenTick) {
            // Runs once, on the first fasten tick; with openEnd 14 and fastenTick 23 the argument
            // is 23 - 15 - 5 = 3.
            if (age == openEnd + 1) headbuttSelf(fastenTick - age - 5f);
            clamp = Math.min(1f, clamp + 0.14f);

            // Bite sounds on the tick the sink ramp begins.
            if (age == fastenTick - (int) SINK_TICKS) {
                sound(impactPoint, SoundEvents.PHANTOM_BITE, 0.9f, 0.7f);
                sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 0.8f, 0.6f);
            }
            if (age >= fastenTick - SINK_TICKS && age % 2 == 0) {
                for (int i = 0; i < NEEDLES; i++) {
                    mote(needleTip(i, age), jitter(0.03), 10, 0.045f, BLOOD_HOT, BLOOD, 0.01f, 0.94f);
                }
            }

            // latched limits the strike, burst and ooze to a single tick.
            if (!latched && age >= fastenTick) {
                latched = true;
                sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.7f);
                sound(impactPoint, SoundEvents.SLIME_SQUISH, 1.0f, 0.55f);
                sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.8f, 0.5f);
                traumaNear(0.75f, 26.0);
                strikeTarget(1.4f, React.COWER);
                sound(impactPoint, SoundEvents.SCULK_CATALYST_BLOOM, 0.7f, 0.75f);
                for (int i = 0; i < 20; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * TAU).add(jitter(0.4)).normalize();
                    mote(impactPoint, out.scale(0.07 + rnd.nextDouble() * 0.1).add(0, 0.03, 0),
                            16 + rnd.nextInt(10), 0.055f, BLOOD_HOT, BLOOD, 0.02f, 0.94f);
                }

                for (int i = 0; i < 6; i++) {
                    puff(impactPoint.add(jitter(0.3)), jitter(0.02).add(0, 0.015, 0),
                            24 + rnd.nextInt(10), 0.24f, 0.025f, OOZE, 0.26f);
                }
            }
            return;
        }

        if (age <= drinkEnd) {
            pressTarget(0.5f);
            braceSelf(0.45f);
            float d = drink(age);

            // The 1e-4 nudge lets a product like 2.9999 from float error count as step 3; d 0.45
            // gives 2 steps. The while loop voices every skipped step, each one higher in pitch.
            int want = Math.min(FULL_STEPS, (int) Math.floor(d * FULL_STEPS + 1e-4));
            while (fullSteps < want) {
                fullSteps++;
                sound(abdomen(), SoundEvents.SLIME_SQUISH, 0.45f, 0.65f + fullSteps * 0.11f);
                sound(abdomen(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.3f, 0.6f + fullSteps * 0.13f);
            }
            // Fill is quantized to fifths, so the abdomen grows in visible jumps.
            full = fullSteps / (float) FULL_STEPS;
            dull = Math.min(1f, dull + 0.075f);
            if (age % 2 == 0) {
                sound(abdomen(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.22f, 0.85f + d * 0.8f);
            }
            if (age % 5 == 0) sound(abdomen(), SoundEvents.HONEY_BLOCK_SLIDE, 0.3f, 0.7f + d * 0.3f);
            for (int i = 0; i < 2; i++) {
                mote(abdomen().add(jitter(abdomenRadius() * 0.7)), jitter(0.012), 10, 0.05f, BLOOD_HOT, CHITIN, 0f, 0.95f);
            }

            if (age % 3 == 0) {
                mote(onTargetBody(), new Vec3(0, 0.02, 0).add(jitter(0.015)), 14, 0.045f, SICK, CHITIN_DARK,
                        -0.002f, 0.96f);
            }
            return;
        }

        // Release sounds and recoil fire once, on the first detach tick.
        if (age == drinkEnd + 1) {
            sound(impactPoint, SoundEvents.SLIME_SQUISH, 0.8f, 1.3f);
            sound(impactPoint, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6f, 0.55f);
            sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 0.5f, 0.8f);
            recoilSelf(0.35f, 0f);
        }
        clamp *= 0.88f;
        // At detach 0 this is 1, the fill left by the drink, and it falls linearly to
        // RESIDUAL_FULL.
        full = RESIDUAL_FULL + (1f - RESIDUAL_FULL) * (1f - detach(age));
        dull = Math.max(0f, dull - 0.05f);
        if (age % 4 == 0) {
            sound(impactPoint, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.16f, 1.5f);
            mote(impactPoint.add(jitter(0.2)), new Vec3(0, -0.03, 0), 12, 0.04f, BLOOD, OOZE, 0.02f, 0.95f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float show = rig(t);

        for (int i = 0; i < NEEDLES; i++) {
            Vec3 base = needleBase(i, t);
            Vec3 tip = needleTip(i, t);
            FxGeometry.segment(buffer, cam, camLeft, camUp, base, tip, 0.022f, SEAM, 0.55f * show * fade);
            Vec3 hook = hookEnd(i, base, tip);
            FxGeometry.segment(buffer, cam, camLeft, camUp, tip, hook, 0.018f, WHITE, 0.45f * show * fade);
        }

        // Wounds follow clamp, and also fade with detach; tiny values skip drawing.
        float bitten = clamp * (1f - detach(t));
        if (bitten > 0.02f) {
            for (int i = 0; i < NEEDLES; i++) {
                Vec3 at = wound(i);
                // The wound size is floored at 0.09 and then scaled by bitten, so it grows and
                // shrinks with the bite.
                float r = (float) Math.max(0.09, targetBox.getSize() * 0.085) * bitten;
                FxGeometry.disc(buffer, cam, at, dir, r * 2.1f, 8, BLOOD_HOT, BLOOD, 0.45f * bitten * fade, 0f);
                FxGeometry.sphereBand(buffer, cam, at, dir, r, -(float) (Math.PI / 2), (float) (Math.PI / 2),
                        2, 6, BLOOD, BLOOD_HOT, 0.35f * bitten * fade, 0.55f * bitten * fade);
            }
        }

        float d = drink(t);
        // Pumping starts after fastenTick. drink stays 1 through detach, so pumping continues
        // until detach reaches 0.9.
        if (d > 0.001f && detach(t) < 0.9f) {
            for (int i = 0; i < NEEDLES; i++) {
                Vec3 base = needleBase(i, t);
                Vec3 tip = needleTip(i, t);

                // Splits each needle into three pieces from tip (k 0) to base; alpha falls from
                // 0.3 at the tip to 0.12 at the base.
                for (int k = 0; k < PUMP_SEGS; k++) {
                    float kStart = k / (float) PUMP_SEGS;
                    float kEnd = (k + 1) / (float) PUMP_SEGS;
                    Vec3 startPt = tip.add(base.subtract(tip).scale(kStart));
                    Vec3 endPt = tip.add(base.subtract(tip).scale(kEnd));
                    FxGeometry.cylinder(buffer, cam, startPt, endPt,
                            pumpRadius(kStart, t, needleRoll[i]), pumpRadius(kEnd, t, needleRoll[i]),
                            5, BLOOD, BLOOD_HOT, (0.3f - 0.18f * kStart) * fade, (0.3f - 0.18f * kEnd) * fade);
                }

                for (int b = 0; b < BEADS; b++) {
                    // Same phase as pumpRadius, so each drawn bead sits on a swelling; it is
                    // largest mid-needle, where sin(phase·π) peaks.
                    double phase = ((t / BEAD_TRAVEL) + needleRoll[i] + b / (double) BEADS) % 1.0;
                    Vec3 at = tip.add(base.subtract(tip).scale(phase));
                    float grow = 0.035f + 0.018f * (float) Math.sin(phase * Math.PI);
                    FxGeometry.sphereBand(buffer, cam, at, dir, grow, -(float) (Math.PI / 2), (float) (Math.PI / 2),
                            2, 6, BLOOD, BLOOD_HOT, 0.6f * fade, 0.8f * fade);
                }
            }

            // The glowing core sits inside the dark shell at 72% radius; its alpha follows full
            // rather than abdomenShow.
            Vec3 gut = abdomen();
            float r = abdomenRadius();
            FxGeometry.sphereBand(buffer, cam, gut, dir, r * 0.72f, -(float) (Math.PI / 2), (float) (Math.PI / 2),
                    ABDOMEN_BANDS, 10, BLOOD, BLOOD_HOT, 0.22f * full * fade, 0.32f * full * fade);

            segmentRing(buffer, cam, gut, dir, r * 1.05f, 0.022f, SEAM, BLOOD_HOT, 0.3f * full * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark shards are about twice the width of the core segments, so the glow sits inside
        // a chitin outline.
        float alpha = 0.9f * rig(t) * fade;
        for (int i = 0; i < NEEDLES; i++) {
            Vec3 base = needleBase(i, t);
            Vec3 tip = needleTip(i, t);
            FxGeometry.shard(fog, cam, base, tip, 0.042f, CHITIN_DARK, CHITIN, alpha);
            FxGeometry.shard(fog, cam, tip, hookEnd(i, base, tip), 0.024f, CHITIN, CHITIN_DARK, alpha);
        }

        float grown = abdomenShow(t);
        if (grown > 0.02f) {
            Vec3 gut = abdomen();
            float r = abdomenRadius();
            FxGeometry.sphereBand(fog, cam, gut, dir, r, -(float) (Math.PI / 2), (float) (Math.PI / 2),
                    ABDOMEN_BANDS + 1, 10, CHITIN_DARK, CHITIN, 0.88f * grown * fade, 0.88f * grown * fade);
            // Rings sit at k 0.25, 0.5 and 0.75; k 0.25 puts a ring 0.5r forward along dir with
            // radius 0.707 × 0.98 × r.
            for (int b = 0; b < ABDOMEN_BANDS; b++) {
                float k = (b + 1) / (float) (ABDOMEN_BANDS + 1);
                float lat = (float) Math.cos((k - 0.5) * Math.PI);
                Vec3 at = gut.add(dir.scale(-r * (k - 0.5) * 2.0));
                segmentRing(fog, cam, at, dir, r * lat * 0.98f, 0.03f, CHITIN_DARK, OOZE, 0.9f * grown * fade);
            }
        }

        if (dull > 0.02f) {
            // The haze shrinks from 0.62 to 0.46 of target size as drinking completes, with its
            // radius floored at 0.42.
            float shrink = 0.62f - 0.16f * drink(t);
            FxGeometry.sphereBand(fog, cam, targetCenter, new Vec3(0, 1, 0),
                    (float) Math.max(0.42, targetBox.getSize() * shrink),
                    -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 10,
                    SICK, SICK, 0.26f * dull * fade, 0.18f * dull * fade);
        }
    }
}
