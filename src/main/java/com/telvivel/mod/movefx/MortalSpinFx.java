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
 * Mortal Spin: the caster winds up, spins with three venom vanes and a low ground curtain
 * that flings sand and spit, strikes the target with a venom ring, then settles.
 *
 * <p>Shape: wind-up, spin, catch, settle. Spit flecks arc out, land and stain the ground;
 * sand flecks land dry. The dark pass draws the flecks and their stains.</p>
 *
 * <p>Everything anchored on the caster derives from the caster's drawn box (posed when
 * available, otherwise {@link #drawnBox(net.minecraft.world.entity.Entity)}).</p>
 */
final class MortalSpinFx extends AbstractMoveFx {

    private static final int VENOM = 0xFF9B2FE0, DEEP_VIOLET = 0xFF3C0A5E, BILE = 0xFF150320, TOXIC_GREEN = 0xFF86F03A, SLICK = 0xFFE07BFF, GRIT = 0xFF6B6050;

    private static final int NOMINAL = 46, WIND_END = 8, LAND = 24, SETTLE = 32;
    private static final int SWAY_BEATS = 3;
    private static final int VANES = 3;
    private static final double VANE_SPAN = 1.15;
    private static final float SPIN_RATE = 0.42f;
    private static final int VANE_SEGS = 12;
    private static final double VANE_HEIGHT = 0.55;
    private static final int CURTAIN_PANELS = 14;
    private static final double BED_LIFT = 0.02;
    private static final double SWEEP_REACH = 2.3;
    private static final float RING_REACH = 1.9f;
    private static final int RING_SEGS = 18;

    private static final class Fleck {
        Vec3 pos, prev, vel;
        float r;
        double floor = Double.NaN;
        int age;
        int life;
        boolean resting;
        /** Spit stains the floor on impact; sand just rolls dry. */
        boolean stains;
    }

    private final Entity user;
    private final List<Fleck> flecks = new ArrayList<>();
    private final int windEnd, landTick, settleTick;

    private Vec3 casterFloor;
    /** Ground points at the edges of the curtain's panels. */
    private Vec3[] curtainFeet;
    private Vec3[] ringAt;
    private float wind, spin, shear;
    private Vec3 ringFrom;
    private float ringR;
    private boolean loaded, opened, caught, settled;

    MortalSpinFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        /* Beat marks scaled from the nominal timing, each kept at least two ticks after the previous one. */
        this.windEnd = beat(WIND_END);
        // Clamping keeps the beats strictly ordered at short durations. With duration 4, wind ends
        // at 1, landing would round to 2 and is pushed to 3, and settling is pushed to 5.
        this.landTick = Math.max(windEnd + 2, beat(LAND));
        this.settleTick = Math.max(landTick + 2, beat(SETTLE));
        contactMove();
    }

    /**
     * Scales a nominal tick count by duration / NOMINAL, rounded and never below 1. With duration
     * 23, LAND 24 gives round(24 * 23 / 46) = 12.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    /** The caster's live drawn box, or a box around the source once the caster is gone. */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** The caster box as drawn this frame: the animation-posed box when there is one,
     *  the live bounds otherwise. */
    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double spinHalf() {
        AABB b = drawn();
        return Math.max(b.getXsize(), b.getZsize()) * 0.5;
    }

    private double vaneRise() {
        return drawn().getYsize() * VANE_HEIGHT;
    }

    private float open() {
        // Ramps from 0 after the wind-up to 1 at the landing beat. The Math.max guard stops a zero
        // divisor if the two beats ever coincide.
        return age <= windEnd ? 0f : Math.min(1f, (age - windEnd) / (float) Math.max(1, landTick - windEnd));
    }

    /**
     * Sweep radius grows from the body's half-width at open 0 to SWEEP_REACH times it at open 1. A
     * 0.6 half-width reaches 0.6 * 2.3 = 1.38.
     */
    private double sweepR() { return spinHalf() * (1 + (SWEEP_REACH - 1) * open()); }

    /** The caster's ground point for this tick, or a fresh lookup before the first tick. */
    private Vec3 pivot() { return casterFloor != null ? casterFloor : casterGround(); }

    @Override
    protected void onTick() {
        // Refreshed first every tick so that every act and draw below reads this tick's ground
        // point through pivot().
        casterFloor = casterGround();
        // After the wind-up the glow decays about 7% per tick instead of cutting off. drawWind
        // hides it once it falls to 0.04.
        if (age <= windEnd) windAct(); else wind *= 0.93f;
        if (age > windEnd && age < settleTick) spinAct();
        // The caught flag makes the strike fire exactly once, even though the spin continues until
        // settleTick.
        if (age >= landTick && !caught) catchAct();
        if (age >= settleTick) settleAct();
        // Shear is set to 1 at the catch and decays here. drawShear uses 1 - shear to grow the
        // ring and disc outward as the flash fades.
        shear *= 0.86f;
        advanceFlecks();
    }

    /** Once the strike has landed, a miss re-grounds the venom ring. */
    @Override
    protected void onMissed() {
        // Before the catch the ring has not been placed, so a miss has nothing to re-ground.
        if (caught) placeRing();
    }

    private void windAct() {
        // Fills to 1 over windEnd ticks. The Math.max guard protects the division even though
        // beat() already returns at least 1.
        wind = Math.min(1f, wind + 1f / Math.max(1, windEnd));
        if (!loaded) {
            loaded = true;
            sound(casterFloor, SoundEvents.GRINDSTONE_USE, 0.55f, 0.6f);
            sound(casterFloor, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.55f);
            // Sway the caster through the wind-up toward the landing beat.
            swaySelf(SWAY_BEATS, Math.max(SWAY_BEATS, (landTick - 1) / 3.25f));
        }
        /* Grit kicked up around the caster's feet. */
        double r = spinHalf() * 1.1;
        for (int i = 0; i < 3; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, ang);
            Vec3 from = casterFloor.add(out.scale(r));
            puff(groundAt(from.x, from.z).add(0, 0.06, 0).add(jitter(0.10)), out.scale(0.018).add(0, 0.035, 0),
                    18 + rnd.nextInt(8), 0.17f, 0.024f, GRIT, 0.22f, 0.0016f, 0.94f);
        }
        /* Venom motes drifting down off the caster. */
        if (age % 2 == 0) {
            Vec3 mid = onCasterBody();
            mote(mid, new Vec3(0, -0.012, 0).add(jitter(0.02)), 12 + rnd.nextInt(6), 0.045f * scale,
                    VENOM, TOXIC_GREEN, 0.004f, 0.96f);
        }
    }

    private void spinAct() {
        // Reaches full strength in about 6 ticks, since 0.17 * 6 is just over 1.
        spin = Math.min(1f, spin + 0.17f);
        if (!opened) {
            opened = true;
            sound(pivot(), SoundEvents.BREEZE_WHIRL, 0.6f, 0.9f);
            traumaNear(0.12f, 22f);
        }
        /* Resample the curtain's foot points for the current sweep. */
        footCurtain();
        double r = sweepR(), rise = vaneRise();
        /* Sand flung off the curtain, heading out. */
        for (int i = 0; i < 2; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, ang);
            // The XZ tangent, a quarter turn from out, so flecks leave sideways along the spin
            // direction.
            Vec3 tan = new Vec3(-out.z, 0, out.x);
            Vec3 at = pivot().add(out.scale(r * (0.7 + rnd.nextDouble() * 0.3)));
            throwFleck(groundAt(at.x, at.z).add(0, rise * 0.2, 0),
                    tan.scale(0.10 + rnd.nextDouble() * 0.08).add(out.scale(0.05)).add(0, 0.09, 0), false);
            puff(groundAt(at.x, at.z).add(0, 0.06, 0).add(jitter(0.1)),
                    tan.scale(0.05).add(out.scale(0.03)).add(0, 0.025, 0), 20 + rnd.nextInt(10), 0.2f, 0.03f, GRIT, 0.24f, 0.0018f, 0.94f);
        }
        /* Spit flung from the rotating sweep edge, arcs that stain the ground on landing. */
        if (age % 2 == 0) {
            // Uses the same angular rate as the vanes' draw angle, so spit leaves from where a
            // vane is drawn.
            double ang = age * SPIN_RATE;
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, ang);
            Vec3 tan = new Vec3(-out.z, 0, out.x);
            throwFleck(pivot().add(out.scale(r)).add(0, rise * 0.5, 0),
                    tan.scale(0.13).add(out.scale(0.06)).add(0, 0.07, 0), true);
        }
        /* The whirl itself — a sand rattle over the storm. */
        if (age % 9 == 0) sound(pivot(), SoundEvents.GRAVEL_HIT, 0.38f, 0.85f + rnd.nextFloat() * 0.25f);
    }

    /** Resample the ground points of the swept band around the pivot. */
    private void footCurtain() {
        double r = sweepR();
        Vec3 pivot = pivot();
        // The array holds CURTAIN_PANELS + 1 points. Angle 0 and angle 2π give both ends of the
        // last panel, so the band closes.
        if (curtainFeet == null) curtainFeet = new Vec3[CURTAIN_PANELS + 1];
        for (int i = 0; i <= CURTAIN_PANELS; i++) {
            double a = Math.PI * 2 / CURTAIN_PANELS * i;
            double mx = pivot.x + Math.cos(a) * r, mz = pivot.z + Math.sin(a) * r;
            curtainFeet[i] = groundAt(mx, mz).add(0, BED_LIFT, 0);
        }
    }

    private void catchAct() {
        caught = true;
        shear = 1;
        /* Ground the venom ring under the target. */
        placeRing();
        strikeTarget(1.0f, AbstractMoveFx.React.SPIN);
        traumaNear(0.38f, 26f);
        /* Impact sounds. */
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.75f);
        sound(impactPoint, SoundEvents.SLIME_ATTACK, 0.75f, 0.6f);
        sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 0.65f, 0.8f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1.05f);
        // Horizontal direction from caster to target, falling back to +X when they stand on the
        // same spot so that normalize is never given a zero vector.
        Vec3 push = targetCenter.subtract(pivot());
        Vec3 outN = new Vec3(push.x, 0, push.z);
        Vec3 out = outN.lengthSqr() > 1e-6 ? outN.normalize() : new Vec3(1, 0, 0);
        Vec3 tan = new Vec3(-out.z, 0, out.x);
        for (int i = 0; i < 28; i++) {
            Vec3 v = tan.scale(0.18 + rnd.nextDouble() * 0.26).add(out.scale(0.05 + rnd.nextDouble() * 0.10))
                    .add(0, 0.03 + rnd.nextDouble() * 0.06, 0);
            mote(onTargetBody(), v, 18 + rnd.nextInt(12), 0.065f * scale, rnd.nextBoolean() ? VENOM : SLICK, TOXIC_GREEN, 0.018f, 0.95f);
        }
        /* Spit chunks arcing off the struck body. */
        for (int i = 0; i < 12; i++) {
            throwFleck(onTargetBody(), tan.scale(0.12 + rnd.nextDouble() * 0.16).add(out.scale(rnd.nextDouble() * 0.10))
                    .add(0, 0.08 + rnd.nextDouble() * 0.08, 0), true);
        }
        /* Dark vapour spreading out around the ring. */
        for (int i = 0; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 dir = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, a);
            // Uses ringFrom and ringR, which placeRing has just set. placeRing must therefore run
            // before this loop.
            Vec3 at = ringFrom.add(dir.scale(ringR * (0.6 + rnd.nextDouble() * 0.8)));
            puff(groundAt(at.x, at.z).add(0, 0.07, 0).add(jitter(0.12)),
                    dir.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.025, 0), 26 + rnd.nextInt(12), 0.28f, 0.045f, BILE, 0.30f, 0.0018f, 0.94f);
        }
    }

    /**
     * Grounds the venom ring under the target, sized to the larger of the caster's and the
     * target's footprint, and samples the ground height under each ring segment at full reach.
     */
    private void placeRing() {
        ringFrom = groundAt(targetCenter.x, targetCenter.z);
        AABB box = posedTargetBox();
        // Without a posed target box, the caster's half-width stands in, so the ring is never
        // smaller than the spin.
        double spread = box != null ? Math.max(box.getXsize(), box.getZsize()) * 0.5 : spinHalf();
        ringR = (float) Math.max(spinHalf(), spread);
        double reach = ringR * RING_REACH;
        ringAt = new Vec3[RING_SEGS];
        for (int i = 0; i < RING_SEGS; i++) {
            // The half-step offset samples each segment at its mid-angle, matching the a0..a1 span
            // drawn in drawShear.
            double a = Math.PI * 2 / RING_SEGS * (i + 0.5);
            ringAt[i] = groundAt(ringFrom.x + Math.cos(a) * reach, ringFrom.z + Math.sin(a) * reach);
        }
    }

    private void settleAct() {
        spin *= 0.9f;
        if (!settled) {
            settled = true;
            sound(pivot(), SoundEvents.FIRE_EXTINGUISH, 0.4f, 0.65f);
        }
        /* Low vapour lingering over the swept ground. */
        if (age % 3 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = pivot().add(MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, a).scale(sweepR() * (0.4 + rnd.nextDouble() * 0.7)));
            puff(groundAt(at.x, at.z).add(0, 0.07, 0).add(jitter(0.10)), new Vec3(0, 0.008, 0).add(jitter(0.006)),
                    26 + rnd.nextInt(12), 0.17f, 0.024f, BILE, 0.20f);
        }
    }

    private void throwFleck(Vec3 from, Vec3 vel, boolean stains) {
        Fleck f = new Fleck();
        f.pos = from;
        f.prev = from;
        f.vel = vel;
        // Fleck size follows the caster's width. Spit is larger than sand, and each is randomized
        // from 0.7 to 1.4 times the base.
        f.r = (float) (spinHalf() * (stains ? 0.07 : 0.05) * (0.7 + rnd.nextDouble() * 0.7));
        f.stains = stains;
        f.life = 40 + rnd.nextInt(24);
        flecks.add(f);
    }

    private void advanceFlecks() {
        Iterator<Fleck> it = flecks.iterator();
        while (it.hasNext()) {
            Fleck f = it.next();
            f.prev = f.pos;
            if (!f.resting) {
                // Gravity is applied first, then drag, so terminal fall speed settles near 0.038 *
                // 0.978 / 0.022, about 1.7 per tick.
                f.vel = f.vel.add(0, -0.038, 0).scale(0.978);
                Vec3 next = f.pos.add(f.vel);
                if (f.vel.y < 0) {
                    // The floor is looked up once, on the first falling tick, and cached. Later
                    // ticks compare against that stored height.
                    if (Double.isNaN(f.floor)) f.floor = surfaceUnder(next.x, next.z, next.y);
                    // Rests the fleck with its centre half a radius above the floor, so it sits on
                    // the ground rather than in it.
                    double g = f.floor + f.r * 0.5;
                    if (next.y <= g) {
                        next = new Vec3(next.x, g, next.z);
                        f.resting = true;
                        // On landing, vertical speed is dropped and horizontal speed is cut to
                        // 30%. The resting branch then slides the fleck a little further.
                        f.vel = new Vec3(f.vel.x * 0.3, 0, f.vel.z * 0.3);
                    }
                }
                f.pos = next;
            } else if (f.vel.lengthSqr() > 1e-6) {
                f.pos = f.pos.add(f.vel);
                f.vel = f.vel.scale(0.7);
            }
            // A fleck expires after 40 to 63 ticks whether or not it has landed.
            if (++f.age >= f.life) it.remove();
        }
    }

    // ---- render ------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawVanes(buf, cam, t);
        drawCurtain(buf, cam);
        drawWind(buf, cam, camLeft, camUp, t);
        drawShear(buf, cam, camLeft, camUp, t);
    }

    private void drawVanes(VertexConsumer buf, Vec3 cam, float t) {
        // Vanes and curtain stop at once when dying. Flecks in the dark pass keep fading with
        // fade.
        if (spin <= 0.04f || dying) return;
        Vec3 c = pivot();
        float r = (float) sweepR();
        float rise = (float) vaneRise();
        float a = 0.5f * spin * fade;
        double y = c.y + rise * 0.55;
        for (int i = 0; i < VANES; i++) {
            float ang = (float) (t * SPIN_RATE + Math.PI * 2 / VANES * i);
            float half = (float) (VANE_SPAN / 2);
            FxGeometry.arc(buf, cam, c.x, y, c.z, ang, -half, half, r, rise, VENOM, a, VANE_SEGS);
            // A shorter green inner arc, 44% of the vane's span and slightly beyond its radius,
            // drawn over each vane.
            FxGeometry.arc(buf, cam, c.x, y, c.z, ang, -half * 0.44f, half * 0.44f, r * 1.01f, rise * 0.35f, TOXIC_GREEN, a * 0.85f, VANE_SEGS / 2);
        }
    }

    private void drawCurtain(VertexConsumer buf, Vec3 cam) {
        if (spin <= 0.04f || curtainFeet == null || dying) return;
        float wallH = (float) (vaneRise() * 0.30 * spin);
        float a = 0.26f * spin * fade;
        for (int i = 0; i < CURTAIN_PANELS; i++) {
            Vec3 f0 = curtainFeet[i], f1 = curtainFeet[i + 1];
            // Guards against an unfilled array, although footCurtain always fills every slot
            // before this runs.
            if (f0 == null || f1 == null) continue;
            FxGeometry.wall(buf, cam, f0, f1, wallH, DEEP_VIOLET, VENOM, a, a * 0.30f);
        }
    }

    private void drawWind(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wind <= 0.04f || casterFloor == null || dying) return;
        double b = spinHalf();
        FxGeometry.ring(buf, cam, casterFloor.x, casterFloor.y + 0.02, casterFloor.z,
                (float) (b * 1.1), (float) (b * 0.30), VENOM, 0.32f * wind * fade, 24);
        FxGeometry.starBurst(buf, cam, camLeft, camUp, casterFloor.x, casterFloor.y + b * 0.2, casterFloor.z,
                (float) (b * 0.5) * wind, (float) (b * 0.11), 3, TOXIC_GREEN, SLICK, 0.22f * wind * fade, t * 0.2f);
    }

    private void drawShear(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shear <= 0.03f || ringFrom == null || ringAt == null) return;
        double b = spinHalf();
        float g = 1f - shear, a = shear * fade;
        FxGeometry.starBurst(buf, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                (float) b * 0.6f * shear, (float) b * 0.14f, 3, SLICK, TOXIC_GREEN, 0.32f * a, t * 0.22f);
        /* Drag disc expanding along the hit. */
        Vec3 push = targetCenter.subtract(pivot());
        Vec3 out = new Vec3(push.x, 0, push.z);
        Vec3 outN = out.lengthSqr() > 1e-6 ? out.normalize() : new Vec3(1, 0, 0);
        FxGeometry.disc(buf, cam, impactPoint, outN, (float) (b * (0.5 + g * 1.2)), 16, SLICK, VENOM, 0.45f * a, 0f);
        /* The venom ring spreading outward, each segment easing onto its sampled ground height. */
        float r = ringR * (1f + g * 0.9f), grow = Math.min(1f, g);
        for (int i = 0; i < RING_SEGS; i++) {
            double a0 = Math.PI * 2 / RING_SEGS * i, a1 = a0 + Math.PI * 2 / RING_SEGS;
            double y = ringFrom.y + (ringAt[i].y - ringFrom.y) * grow + 0.02;
            FxGeometry.ringArc(buf, cam, ringFrom.x, y, ringFrom.z, r, (float) (b * 0.36), a0, a1, TOXIC_GREEN, 0.45f * a, 2);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        // The partial tick, clamped to 0..1, used to interpolate each fleck between its last two
        // positions.
        float pt = Math.max(0f, Math.min(1f, t - age));
        for (Fleck f : flecks) {
            // Alpha holds at full until about 55% of the fleck's life, then falls linearly to zero
            // at its end.
            float a = Math.min(1f, (1f - f.age / (float) f.life) * 2.2f) * fade;
            if (a <= 0.02f) continue;
            Vec3 at = f.prev.lerp(f.pos, pt);
            // Only landed spit draws a flat stain. Airborne flecks and all sand draw as puffs.
            if (f.resting && f.stains) {
                FxGeometry.disc(fog, cam, at, new Vec3(0, 1, 0), f.r * 2.2f, 10, BILE, DEEP_VIOLET, 0.6f * a, 0.15f * a);
            } else {
                FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z, f.r, f.stains ? DEEP_VIOLET : GRIT, BILE, 0.55f * a, 7);
            }
        }
    }
}
