/*
 * Plays a timed acid-jet attack in three phases: charge at the user's mouth, a jet that grows
 * toward the impact point, then a corrosive bore that peels flakes off the target. onTick advances
 * the ticks, fires the sounds and entity reactions, and updates the state that the render methods
 * draw each frame. A constructor maps every phase tick from a 50-tick reference onto the real
 * duration. Drops and flakes are small per-tick simulated particles. They fall under drag, find a
 * surface once, settle onto it, skid briefly and expire. renderCore draws the lit geometry, while
 * renderDark draws the flakes into a separate fog buffer.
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

final class AcidSprayFx extends AbstractMoveFx {

    private static final int ACID = 0xFF8FE04F;
    private static final int ACID_DEEP = 0xFF4E2378;
    private static final int ACID_PALE = 0xFFE8D0FF;
    private static final int FIZZ = 0xFFFDFFF0;
    private static final int MIST = 0xFF9EB86C;
    private static final int PEEL = 0xFF6B5A3E;
    private static final int PEEL_DARK = 0xFF2A2318;
    private static final int BARED = 0xFF3B3831;

    /**
     * Reference duration the phase constants are written against; beat() rescales them, and the
     * impact tick is then clamped into the fraction band CONTACT_MIN..CONTACT_MAX of the real
     * duration.
     */
    private static final int NOMINAL = 50;
    private static final float CONTACT_MIN = 0.46F;
    private static final float CONTACT_MAX = 0.62F;

    /**
     * Nominal ticks on the 50-tick scale, except THRUST_LAG, which is an absolute gap between the
     * thrust reaction and the fire tick.
     */
    private static final int THRUST_LAG = 4;
    private static final int PRESS_END = 14;
    private static final int LAND_TICK = 24;
    private static final int STRIP_ONE = 27;
    private static final int STRIP_TWO = 31;
    private static final int BORE_END = 34;

    /**
     * Jet radii are fractions of reach(), so the lance scales with the caster's box size.
     */
    private static final double CORE_R = 0.045;
    private static final double SHEATH_R = 0.14;
    private static final int JET_SIDES = 10;
    private static final int SPIRAL_SEGS = 18;

    /**
     * Flake counts for the two strip ticks; together they are 18, under the cap of 22.
     */
    private static final int FLAKES_ONE = 7;
    private static final int FLAKES_TWO = 11;
    private static final int MAX_FLAKES = 22;
    private static final int MAX_DROPS = 22;
    private static final int CURL_TICKS = 7;
    private static final double CURL_OUT = 0.90;
    private static final double FALL = 0.034;
    private static final double DRAG = 0.972;
    private static final double FLOOR_LIFT = 0.04;
    private static final double PROBE_LIFT = 0.5;
    /**
     * A floor of negative infinity makes the landing test never pass, so a particle with no
     * surface below keeps falling until its life runs out.
     */
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
    private static final double SKID = 0.36;

    /**
     * About pi over two; passed as both angle bounds to FxGeometry.sphereBand.
     */
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A falling acid droplet; floor is NaN until first measured, and prev holds last tick's
     * position for render interpolation.
     */
    private static final class Drop {
        Vec3 pos; Vec3 prev; Vec3 vel; float size; int age; int life; double floor = Double.NaN; boolean landed;
    }

    /**
     * A peeled skin flake: it curls on the body for CURL_TICKS, then is freed and falls; normal
     * and roll are its outward and hinge axes.
     */
    private static final class Flake {
        Vec3 at, prev, normal, roll, vel; float size; int born, age, life; long seed; boolean free, landed; double floor = Double.NaN;
    }

    private final List<Drop> drops = new ArrayList<>();
    private final List<Flake> flakes = new ArrayList<>();

    private final int pressEnd;
    private final int thrustAt;
    private final int fireTick;
    private final int landTick;
    private final int stripOne;
    private final int stripTwo;
    private final int boreEnd;

    /**
     * Per-tick caches set at the top of onTick so rendering reuses one measurement; the accessors
     * below measure live while these are still unset.
     */
    private AABB casterNow;
    private double reachNow;
    private AABB victimNow;

    /**
     * Animation state written by onTick and read by the render methods: pressure 0..1 during
     * charge, jet 0..1 for lance length, bore fades from 1 to 0.65, hit decays after impact.
     */
    private float pressure;
    private float jet;
    private float bore;
    private boolean fired;
    private boolean landed;
    private float hit;

    /**
     * Jet direction frozen at the fire tick; stays +x if lip and impact point coincide then.
     */
    private Vec3 lanceAxis = new Vec3(1, 0, 0);

    /**
     * Derives the phase ticks with minimum gaps between them. For duration 40 this gives pressEnd
     * 11, fireTick 12, thrustAt 8, landTick 19, stripOne 22, stripTwo 26 and boreEnd 28, so the
     * minimum gaps can push the later ticks past the contact band's upper edge of 24.
     */
    AcidSprayFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        pressEnd = Math.max(THRUST_LAG, beat(PRESS_END));
        fireTick = pressEnd + 1;
        thrustAt = Math.max(1, fireTick - THRUST_LAG);
        int bandFrom = (int) Math.ceil(duration * CONTACT_MIN);
        int bandTo = (int) Math.floor(duration * CONTACT_MAX);
        landTick = Math.max(fireTick + 3, Math.min(bandTo, Math.max(bandFrom, beat(LAND_TICK))));
        stripOne = Math.max(landTick + 2, Math.min(bandTo, beat(STRIP_ONE)));
        stripTwo = Math.max(stripOne + 4, Math.min(bandTo, beat(STRIP_TWO)));
        boreEnd = Math.max(stripTwo + 2, Math.min(beat(BORE_END), duration - 6));
    }

    /**
     * Rescales a nominal tick to the real duration, rounded and at least 1; e.g. duration 40 turns
     * 14 into round(11.2) = 11.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) { return k < 0 ? 0 : k > 1 ? 1 : k; }
    /**
     * Smoothstep on the clamped input: 0.25 gives 0.15625, 0.5 gives 0.5.
     */
    private static float ease(float k) { float e = clamp01(k); return e * e * (3 - 2 * e); }

    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity user = userEntity();
        // With no posed box and no user entity, falls back to a box 1.2 wide, spanning 1.2 below
        // to 0.4 above the source.
        return user != null ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB casterBox() { return casterNow != null ? casterNow : measureCaster(); }

    private double measureReach() {
        AABB b = casterBox();
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // Uses the longest side of the caster box as the size unit for every effect; a degenerate
        // box yields 1.0 so sizes never collapse to zero.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private AABB measureVictim() {
        // A miss skips the posed target box and uses the plain targetBox.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    /**
     * Half the wider horizontal side of the victim box, never below 0.1; used to size flakes and
     * the arrival ring.
     */
    private double victimHalf() { AABB v = victim(); return Math.max(0.1, Math.max(v.getXsize(), v.getZsize()) * 0.5); }

    private Vec3 lip() { return mouth(); }

    /**
     * Moves from the mouth to impactPoint as jet grows from 0 to 1.
     */
    private Vec3 tip() { return lip().lerp(impactPoint, jet); }

    // Height of the surface below the point, or NO_FLOOR when nothing was found under it.
    private static double restFloor(Vec3 at) {
        // The probe starts PROBE_LIFT above the point, and any result at or above that height
        // counts as no surface.
        double probe = at.y + PROBE_LIFT;
        double found = surfaceUnder(at.x, at.z, probe);
        return found >= probe - 1e-6 ? NO_FLOOR : found;
    }

    private void splash(Vec3 at, Vec3 vel, float size) {
        // Once the cap of 22 is reached, further splashes are dropped silently until older drops
        // expire.
        if (drops.size() >= MAX_DROPS) return;
        Drop d = new Drop();
        d.pos = at; d.prev = at; d.vel = vel; d.size = size;
        // Lifetime 50 to 73 ticks.
        d.life = 50 + rnd.nextInt(24);
        drops.add(d);
    }

    private void advanceDrops() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            d.prev = d.pos;
            if (!d.landed) {
                // Gravity is applied before drag, so the drag also shrinks this tick's added fall
                // speed.
                d.vel = d.vel.subtract(0, FALL, 0).scale(DRAG);
                d.pos = d.pos.add(d.vel);
                if (d.vel.y < 0) {
                    // The floor is measured once, on the first descending tick, and reused after
                    // that even if the drop drifts sideways.
                    if (Double.isNaN(d.floor)) d.floor = restFloor(d.pos);
                    if (d.pos.y < d.floor + FLOOR_LIFT) {
                        d.pos = new Vec3(d.pos.x, d.floor + FLOOR_LIFT, d.pos.z);
                        // Landing zeroes the vertical speed and keeps 36% of the horizontal speed,
                        // which the landed branch then bleeds off at 0.7 per tick.
                        d.vel = new Vec3(d.vel.x * SKID, 0, d.vel.z * SKID);
                        d.landed = true;
                        if (age < duration - 4 && rnd.nextInt(3) == 0)
                            sound(d.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.24F, 1.05F + rnd.nextFloat() * 0.55F);
                    }
                }
            } else if (d.vel.lengthSqr() > 1e-5) {
                d.vel = d.vel.scale(0.7);
                d.pos = d.pos.add(d.vel);
            }
            // Age counts in every state, so landed drops are also removed when their life ends.
            if (++d.age >= d.life) it.remove();
        }
    }

    private void lift(float size) {
        if (flakes.size() >= MAX_FLAKES) return;
        Flake f = new Flake();
        Vec3 on = onTargetBody();
        Vec3 c = victim().getCenter();
        // Normal points outward from the victim's center through the body point, with a fixed
        // upward bias of 0.3.
        Vec3 n = new Vec3(on.x - c.x, 0.3, on.z - c.z);
        f.normal = n.lengthSqr() < 1e-6 ? UP : n.normalize();
        // Roll is the horizontal hinge axis across the normal; a vertical normal falls back to +x.
        Vec3 r = f.normal.cross(UP);
        f.roll = r.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : r.normalize();
        f.at = on; f.prev = on; f.vel = Vec3.ZERO;
        f.size = size; f.born = age;
        // Lifetime 70 to 109 ticks, counted from the lift.
        f.life = 70 + rnd.nextInt(40);
        f.seed = rnd.nextLong();
        flakes.add(f);
    }

    private void advanceFlakes() {
        Iterator<Flake> it = flakes.iterator();
        while (it.hasNext()) {
            Flake f = it.next();
            f.prev = f.at;
            if (!f.free) {
                // A flake stays pinned for CURL_TICKS ticks after birth, which is the span curl()
                // animates over.
                if (age - f.born >= CURL_TICKS) {
                    f.free = true;
                    // Release speed: 0.03 to 0.06 along the normal, 0.02 to 0.05 extra upward,
                    // plus jitter.
                    f.vel = f.normal.scale(0.03 + rnd.nextDouble() * 0.03)
                            .add(0, 0.02 + rnd.nextDouble() * 0.03, 0)
                            .add(jitter(0.015));
                }
            } else if (!f.landed) {
                f.vel = f.vel.subtract(0, 0.0238, 0).scale(0.965);
                f.at = f.at.add(f.vel);
                if (f.vel.y < 0) {
                    if (Double.isNaN(f.floor)) f.floor = restFloor(f.at);
                    // Rests at half its size above the floor and lies flat by switching normal to
                    // UP.
                    if (f.at.y < f.floor + f.size * 0.5) {
                        f.at = new Vec3(f.at.x, f.floor + f.size * 0.5, f.at.z);
                        f.vel = new Vec3(f.vel.x * SKID, 0, f.vel.z * SKID);
                        f.landed = true; f.normal = UP;
                        if (age < duration - 4 && rnd.nextInt(3) == 0)
                            sound(f.at, SoundEvents.MOSS_BREAK, 0.28F, 0.85F + rnd.nextFloat() * 0.35F);
                    }
                }
            } else if (f.vel.lengthSqr() > 1e-5) {
                f.vel = f.vel.scale(0.68);
                f.at = f.at.add(f.vel);
            }
            if (++f.age >= f.life) it.remove();
        }
    }

    /**
     * Gets its input from the render time t, so curling is smooth between ticks; once freed it
     * stays fully curled.
     */
    private float curl(Flake f, float t) {
        return f.free ? 1F : ease((t - f.born) / (float) CURL_TICKS);
    }

    @Override
    protected void onTick() {
        // Refresh the per-tick caches before any phase logic reads them.
        casterNow = measureCaster();
        reachNow = measureReach();
        victimNow = measureVictim();
        // Decays the impact flash about 14% per tick; it drops below the 0.03 draw threshold after
        // about 24 ticks.
        hit *= 0.86F;

        if (age == 1) {
            sound(lip(), SoundEvents.BREEZE_INHALE, 0.55F, 0.7F);
            sound(lip(), SoundEvents.SLIME_SQUISH, 0.45F, 0.6F);
        }

        // Fires once, THRUST_LAG ticks before the jet.
        if (age == thrustAt) thrustSelf(0F);

        if (age <= pressEnd) {
            if (age < thrustAt) gatherSelf(0.65F);
            // Pressure eases from near 0 to 1 at pressEnd.
            pressure = ease(age / (float) pressEnd);
            Vec3 at = lip();
            for (int i = 0; i < 2; i++)
                mote(at.add(jitter(reach() * 0.06)), dir.scale(0.05 + rnd.nextDouble() * 0.05).add(jitter(0.012)),
                        8 + rnd.nextInt(5), (float) (reach() * 0.022), ACID_PALE, ACID, 0.002F, 0.94F);
            if (age % 3 == 0) {
                sound(at, SoundEvents.SLIME_SQUISH, 0.30F, 0.70F + pressure * 0.55F);
                puff(at.add(dir.scale(reach() * 0.12)).add(jitter(reach() * 0.06)),
                        dir.scale(0.035).add(0, 0.012, 0), 14 + rnd.nextInt(6), (float) (reach() * 0.10),
                        0.018F, MIST, 0.18F);
            }
            // The charge phase ends the tick here, so drops, flakes and later phases are not
            // touched until fireTick.
            return;
        }

        // fireTick is the first tick after charging; fired gates every later phase.
        if (age == fireTick) {
            fired = true;
            pressure = 1F;
            Vec3 line = impactPoint.subtract(lip());
            if (line.lengthSqr() > 1e-6) lanceAxis = line.normalize();
            Vec3 at = lip();
            sound(at, SoundEvents.WIND_CHARGE_THROW, 0.9F, 1.75F);
            sound(at, SoundEvents.GENERIC_SPLASH, 0.85F, 1.5F);
            sound(at, SoundEvents.BREEZE_SHOOT, 0.7F, 1.6F);
            for (int i = 0; i < 12; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(at.add(out.scale(reach() * 0.05)), out.scale(0.03 + rnd.nextDouble() * 0.03).add(dir.scale(-0.04)),
                        10 + rnd.nextInt(6), (float) (reach() * 0.026), ACID_PALE, ACID, 0.006F, 0.94F);
            }
        }

        if (fired && age < boreEnd) {
            // Jet grows linearly from 0 at fireTick to 1 at landTick; e.g. fireTick 12 and
            // landTick 19 give 3/7 at tick 15.
            jet = clamp01((float) (age - fireTick) / Math.max(1, landTick - fireTick));
            for (int i = 0; i < 3; i++) {
                // Motes are spread only over the part of the line the jet has already covered.
                double k = rnd.nextDouble() * jet;
                Vec3 on = lip().lerp(impactPoint, (float) k);
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(reach() * SHEATH_R * 0.6);
                mote(on.add(out), dir.scale(0.16 + rnd.nextDouble() * 0.10).add(out.scale(0.05)),
                        7 + rnd.nextInt(4), (float) (reach() * 0.024), ACID, ACID_PALE, 0.004F, 0.95F);
            }
        }

        // Impact runs once, on the first tick at or after landTick.
        if (fired && age >= landTick && !landed) {
            landed = true;
            hit = 1F;
            bore = 1F;
            strikeTarget(1.2F, React.WOOZY);
            traumaNear(0.55F, 32.0);
            Vec3 at = impactPoint;
            sound(at, SoundEvents.SPLASH_POTION_BREAK, 1.0F, 0.9F);
            sound(at, SoundEvents.SLIME_ATTACK, 0.85F, 1.25F);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.45F, 1.9F);
            // Eighteen drops splash outward, tilted back against the aim and thrown upward; with
            // the cap of 22, only a few more from the bore phase fit.
            for (int i = 0; i < 18; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(-0.45)).normalize();
                splash(at, out.scale(0.09 + rnd.nextDouble() * 0.11).add(0, 0.10 + rnd.nextDouble() * 0.08, 0),
                        (float) (reach() * (0.03 + rnd.nextDouble() * 0.025)));
            }
            for (int i = 0; i < 6; i++)
                puff(at.add(jitter(reach() * 0.14)), dir.scale(-0.03).add(0, 0.045, 0).add(jitter(0.02)),
                        22 + rnd.nextInt(10), (float) (reach() * 0.18), 0.03F, MIST, 0.26F);
        }

        if (landed && age < boreEnd) {
            pressTarget(0.32F);
            // Bore fades linearly from 1 at landTick to 0.65 at boreEnd, which dims the lance in
            // drawLance.
            bore = 1F - clamp01((float) (age - landTick) / Math.max(1, boreEnd - landTick)) * 0.35F;
            if (age % 2 == 0) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(-0.55)).normalize();
                splash(impactPoint, out.scale(0.07 + rnd.nextDouble() * 0.09).add(0, 0.07 + rnd.nextDouble() * 0.06, 0),
                        (float) (reach() * (0.024 + rnd.nextDouble() * 0.02)));
                sound(impactPoint, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.22F, 1.5F + rnd.nextFloat() * 0.4F);
            }
            if (age % 4 == 0)
                puff(impactPoint.add(jitter(reach() * 0.12)), dir.scale(-0.02).add(0, 0.04, 0),
                        20 + rnd.nextInt(10), (float) (reach() * 0.14), 0.026F, MIST, 0.22F);
        }

        // Two peel bursts; the second lifts more and larger flakes and hits the target again.
        if (age == stripOne || age == stripTwo) {
            boolean second = age == stripTwo;
            int count = second ? FLAKES_TWO : FLAKES_ONE;
            // Flake sizes vary from 0.7 to 1.3 times this span.
            double span = victimHalf() * (second ? 0.3 : 0.22);
            for (int i = 0; i < count; i++)
                lift((float) (span * (0.7 + rnd.nextDouble() * 0.6)));
            Vec3 at = missed ? impactPoint : victim().getCenter();
            sound(at, SoundEvents.MOSS_BREAK, second ? 0.9F : 0.7F, second ? 0.55F : 0.65F);
            sound(at, SoundEvents.SLIME_SQUISH, 0.55F, second ? 0.58F : 0.68F);
            sound(at, SoundEvents.CALCITE_BREAK, 0.4F, second ? 0.6F : 0.75F);
            traumaNear(second ? 0.3F : 0.2F, 26.0);
            if (second) strikeTarget(0.8F, React.WOOZY);
        }

        // Runs every tick after charging, including after boreEnd, so particles keep falling until
        // they expire.
        advanceDrops();
        advanceFlakes();

        if (age == boreEnd) {
            jet = 0F;
            Vec3 at = missed ? impactPoint : victim().getCenter();
            sound(at, SoundEvents.FIRE_EXTINGUISH, 0.5F, 1.5F);
            sound(at, SoundEvents.SLIME_SQUISH, 0.35F, 0.62F);
        }

        // Lingering mist rises from the body every fifth tick after the bore, only on a hit.
        if (age > boreEnd && age % 5 == 0 && !missed)
            puff(onTargetBody(), new Vec3(0, 0.035, 0).add(jitter(0.015)), 22 + rnd.nextInt(10),
                    (float) (reach() * 0.12), 0.024F, MIST, 0.18F);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skips all drawing once the fade is nearly zero.
        if (fade <= 0.03F) return;

        if (!fired && pressure > 0.02F) drawCharge(buffer, cam, camLeft, camUp, t);
        // The lance is hidden after boreEnd, matching jet being zeroed on that tick.
        if (fired && jet > 0.02F && age <= boreEnd) drawLance(buffer, cam, t);
        if (hit > 0.03F) drawArrival(buffer, cam, camLeft, camUp, t);
        drawDrops(buffer, cam, t);
    }

    private void drawCharge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The charge ball shrinks as pressure rises while its alpha grows; at pressure 0.5 the
        // radius is 0.115 times reach.
        float r = (float) (reach() * (0.16 - 0.09 * pressure));
        Vec3 at = lip().add(dir.scale(r * 1.1));
        float a = 0.35F + 0.50F * pressure;
        FxGeometry.sphereBand(buffer, cam, at, dir, r, -POLE, POLE, 3, 10, ACID_DEEP, ACID, 0.45F * a * fade, 0.70F * a * fade);
        FxGeometry.sphereBand(buffer, cam, at, dir, r * 0.5F, -POLE, POLE, 2, 8, ACID, ACID_PALE, 0.70F * a * fade, 0.95F * a * fade);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.3F, r * 0.16F, ACID_PALE, 0.50F * pressure * fade, 16);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.8F, ACID, ACID_PALE, 0.30F * a * fade, 12);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.6F * pressure, r * 0.35F, 4,
                ACID_PALE, FIZZ, 0.28F * pressure * fade, t * 0.35F);
    }

    private void drawLance(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 from = lip();
        Vec3 to = tip();
        if (from.distanceToSqr(to) < 1e-4) return;
        // Before impact, bore is still 0, so the jet draws at full strength.
        float live = bore > 0F ? bore : 1F;
        float core = (float) (reach() * CORE_R);
        float sheath = (float) (reach() * SHEATH_R);
        FxGeometry.cylinder(buffer, cam, from, to, sheath * 0.65F, sheath, JET_SIDES,
                ACID_DEEP, ACID, 0.22F * live * fade, 0.34F * live * fade);
        FxGeometry.cylinder(buffer, cam, from, to, core, core * 1.25F, JET_SIDES,
                ACID, ACID_PALE, 0.85F * live * fade, 0.95F * live * fade);
        // The spiral uses the frozen lanceAxis, while the cylinders follow the live lip-to-tip
        // line.
        FxGeometry.spiralDir(buffer, cam, from.x, from.y, from.z, lanceAxis, sheath * 0.85F, (float) to.subtract(from).length(),
                2.6F, t * 0.55F, core * 1.1F, ACID_PALE, 0.30F * live * fade, SPIRAL_SEGS, 1F);
        FxGeometry.sphereBand(buffer, cam, to, dir, core * 2.4F, -POLE, POLE, 2, 8,
                ACID_PALE, FIZZ, 0.70F * live * fade, 0.90F * live * fade);
    }

    private void drawArrival(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The ring widens as the flash fades, from 0.6 to 2.6 times victimHalf.
        float r = (float) (victimHalf() * (0.6 + (1F - hit) * 2.0));
        FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                r, (float) (reach() * 0.08), ACID, 0.55F * hit * fade, 24);
        // A backward cone from the impact point lengthens as hit decays, and its far end is drawn
        // at zero alpha.
        FxGeometry.cylinder(buffer, cam, impactPoint, impactPoint.subtract(dir.scale(reach() * 0.55 * (1F - hit) + reach() * 0.15)),
                (float) (reach() * 0.06), r * 0.75F, JET_SIDES, ACID_PALE, ACID, 0.55F * hit * fade, 0F);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                (float) (reach() * 0.34 * hit), (float) (reach() * 0.06), 5,
                ACID_PALE, FIZZ, 0.32F * hit * fade, t * 0.25F);
    }

    private void drawDrops(VertexConsumer buffer, Vec3 cam, float t) {
        if (drops.isEmpty()) return;
        // The fraction of the current tick elapsed, used to interpolate between prev and pos.
        float partial = clamp01(t - age);
        for (Drop d : drops) {
            Vec3 at = d.prev.lerp(d.pos, partial);
            if (d.landed) {
                FxGeometry.disc(buffer, cam, at, UP, d.size * 1.8F, 7, ACID, ACID_DEEP, 0.45F * fade, 0.10F * fade);
                continue;
            }
            // The streak trails opposite the velocity; a near-still drop points it up.
            Vec3 back = d.vel.lengthSqr() < 1e-6 ? UP : d.vel.normalize().scale(-1);
            FxGeometry.shard(buffer, cam, at.add(back.scale(d.size * 2.6)), at, d.size * 0.8F, ACID, ACID_PALE, 0.85F * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Flakes go to the fog buffer, separate from the core geometry.
        if (fade <= 0.03F || flakes.isEmpty()) return;
        for (Flake f : flakes) {
            float c = curl(f, t);
            // Landed flakes draw at their current position without interpolation.
            Vec3 at = f.landed ? f.at : f.prev.lerp(f.at, clamp01(t - age));
            Vec3 hinge = at.subtract(f.roll.scale(f.size * 0.5));
            // The free edge lifts along the normal by CURL_OUT of the size as curl goes from 0 to
            // 1, pivoting about the hinge edge.
            Vec3 lipEdge = at.add(f.roll.scale(f.size * 0.5)).add(f.normal.scale(f.size * CURL_OUT * c));
            int tipColor = FxGeometry.lerpColor(PEEL, PEEL_DARK, f.free ? 1F : c * 0.6F);
            FxGeometry.shard(fog, cam, hinge, lipEdge, f.size * 0.55F, f.roll, PEEL, tipColor,
                    (f.landed ? 0.75F : 0.90F) * fade);
            // While pinned, a disc just off the body marks the bared patch under the flake.
            if (!f.free)
                FxGeometry.disc(fog, cam, at.add(f.normal.scale(0.02)), f.normal, f.size * 0.75F, 8,
                        BARED, PEEL_DARK, 0.80F * fade, 0.25F * fade);
        }
    }
}
