package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class AerialAceFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFE9F7FF;
    private static final int SKY = 0xFFAFD9FF;
    private static final int GHOST = 0xFFC8E4FF;
    private static final int DUST = 0xFF6E6252;

    /** Reference (scale-1) 44-tick grammar; rescaled onto the real duration. */
    private static final int NOMINAL_TICKS = 44;
    /** Body fully dissolved into phantom copies by here (reference). */
    private static final int VANISH_NOMINAL = 10;
    /** Spawn-to-spawn gap between the four blades (reference). */
    private static final int BLADE_STEP_NOMINAL = 3;
    /** 2 frames after the last spawn, the self also sweeps forward (reference). */
    private static final int LAST_NOMINAL = 24;
    /** Copies begin to fold back toward the body (reference). */
    private static final int FOLD_NOMINAL = 30;
    private static final int FOLD_TICKS_NOMINAL = 10;

    /** A thrown blade cuts across this many ticks. */
    private static final int BLADE_FLIGHT = 6;
    /** Damage lands this many ticks after a blade is thrown. */
    private static final int BLADE_BITE = 3;

    private static final float SMALL_POWER = 0.4f;
    private static final float LAST_POWER = 1.2f;
    private static final float LAST_TRAUMA = 0.6f;

    /** Cut seams linger for this many ticks, then fade out. */
    private static final int CUT_LIFE = 22;
    /** Impact slab shown along a seam. */
    private static final int SLAB_TICKS = 3;
    private static final float SLAB_HALF = 0.25f;

    /// Blade azimuth / roll offsets from the momentum-line facing.
    private static final double[] BLADE_YAW = {0.85, 2.45, 3.95, 5.45};
    private static final double[] BLADE_ROLL = {0.38, -0.92, 1.24, -0.32};
    private static final double LAST_ROLL = 0.14;

    private static final int GHOSTS = 3;
    private static final int GHOST_RINGS = 3;
    private static final int GHOST_SIDES = 12;
    private static final int GHOST_RIBBONS = 2;
    private static final int GHOST_POINTS = 7;
    private static final float POLE = 1.5708f;

    private static final int BLADE_SEGS = 6;
    private static final int EDGE_SIDES = 6;
    private static final int MAX_CUTS = 6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final double floorY;

    /** One phantom copy: fixed direction off the body, fixed undulation phase. */
    private static final class Ghost {
        Vec3 out;
        double phase;
    }

    /** One thrown blade straight. */
    private static final class Blade {
        Vec3 in;       // horizontal xz travel direction
        Vec3 along;    // edge axis horizontal perp of in, pitched by roll
        Vec3 anchor;   // world anchor point, snapshotted when thrown
        int born;
        boolean last;
        boolean bit;
    }

    /** A wind seam this move cut into the target. */
    private static final class Cut {
        /** Endpoints as offsets around the target's center at cut time. */
        Vec3 aOff, bOff;
        Vec3 in;       // blade direction, for the impact slab
        int born;
        boolean last;
    }

    /** Outward unit directions of the three phantom copies. */
    private final Ghost[] ghosts = new Ghost[GHOSTS];

    /** Scaled beat times, precomputed once. */
    private final int vanishEnd;
    private final int[] bladeTick = new int[4];
    private final int lastTick;
    private final int foldStart;
    private final int foldTicks;
    private final int moveEnd;

    /** Burst-gate level: set to 1 on the final bite, eased out each tick. */
    private float flash;
    private final List<Blade> blades = new ArrayList<>();
    private int thrown;
    private final List<Cut> cuts = new ArrayList<>();

    /** Age of the final bite, or MAX while it has not landed. */
    private int lastBite = Integer.MAX_VALUE;

    AerialAceFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;

        this.vanishEnd = beat(VANISH_NOMINAL);
        for (int i = 0; i < bladeTick.length; i++) {
            bladeTick[i] = beat(VANISH_NOMINAL + BLADE_STEP_NOMINAL * i);
            // Rounding can make short durations map two nominal beats onto one tick, so each blade
            // is forced at least one tick after the previous one. Without this, one tick's pass
            // could throw several blades together, since throws only happen while `thrown` equals
            // the index.
            if (i > 0) bladeTick[i] = Math.max(bladeTick[i - 1] + 1, bladeTick[i]);
        }
        // The final lunge comes at least 2 ticks after the fourth blade, even when rescaling would
        // squeeze the beats together.
        this.lastTick = Math.max(bladeTick[3] + 2, beat(LAST_NOMINAL));
        int fold = Math.max(lastTick + 4, beat(FOLD_NOMINAL));
        // The fold always lasts at least 2 ticks, so peel() never divides by zero and the copies
        // still visibly retract.
        int folds = Math.max(2, beat(FOLD_TICKS_NOMINAL));
        // Fold normally starts at the scaled beat, but is pulled earlier so it still finishes
        // before the duration ends, and never starts less than 2 ticks after the final lunge. With
        // a 44-tick duration the beats are unscaled: fold starts at max(28, 30) = 30 and ends by
        // tick 40.
        this.foldStart = Math.min(fold, Math.max(lastTick + 2, duration - folds - 1));
        this.foldTicks = folds;
        this.moveEnd = duration;

        double base = Math.atan2(dir.z, dir.x);
        for (int i = 0; i < GHOSTS; i++) {
            Ghost g = new Ghost();
            // The three copies fan out behind the facing direction, 1.05 rad apart, with the
            // middle copy directly opposite `dir`.
            double a = base + Math.PI + (i - 1) * 1.05;
            // The y components rise per copy (0.1, 0.22, 0.34), so the copies sit at staggered
            // heights. Normalizing keeps `out` a unit vector.
            g.out = new Vec3(Math.cos(a), 0.1 + i * 0.12, Math.sin(a)).normalize();
            g.phase = rnd.nextDouble() * Math.PI * 2;
            ghosts[i] = g;
        }
    }

    /** Reference-grammar beat rescaled onto the real duration (never 0). */
    private int beat(int nominal) {
        // Scales a nominal tick to the real duration, rounding to the nearest tick. Example:
        // duration 22 maps VANISH_NOMINAL 10 to round(5.0) = 5. The floor of 1 keeps divisions by
        // vanishEnd and foldTicks in peel() off zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** The user's current box, or a box around the source when the user is gone. */
    private AABB body() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    private double bodySpan() { return Math.max(0.9, targetBox.getSize()); }
    private double reach() { return Math.max(9.0, bodySpan() * 4.5); }

    /** Half-length of a flying blade. */
    private double bladeHalf() { return Math.max(1.0, bodySpan() * 1.15); }

    /** Blade half-length inside a cut; shorter than the blade's. */
    private double seamHalf() { return Math.max(0.45, bodySpan() * 0.55); }

    private Vec3 above(Vec3 p) {
        // Lifts any point that would sit below the floor (taken from the target box's minY at
        // construction) up to 0.12 above it, so effects never sink into the ground.
        return p.y >= floorY + 0.12 ? p : new Vec3(p.x, floorY + 0.12, p.z);
    }

    /** Copy spread: rises to 1 while vanishing, holds, then falls back to 0 over the fold. */
    private float peel(float t) {
        // t is partial ticks in rendering, so the spread rises smoothly from 0 at age 0 to 1 at
        // vanishEnd.
        if (t <= vanishEnd) return Math.max(0f, t / vanishEnd);
        if (t <= foldStart) return 1f;
        // Falls linearly to 0 over foldTicks after foldStart. It is clamped so the copies never
        // pass through the body.
        return Math.max(0f, 1f - (t - foldStart) / foldTicks);
    }

    /** Max outward copy distance, growing with the body. */
    private double peelDistance(AABB box) { return Math.max(1.6, box.getSize() * 1.6); }

    @Override
    protected void onTick() {
        // Decay per tick: after about 18 ticks the burst falls below renderFlash's 0.04 cutoff.
        flash *= 0.84f;
        AABB box = body();
        Vec3 center = box.getCenter();

        if (age == 1) {
            gatherSelf(0.8f);
            sound(center, SoundEvents.PHANTOM_SWOOP, 0.9f, 1.45f);
            sound(center, SoundEvents.ELYTRA_FLYING, 0.8f, 1.6f);
            sound(center, SoundEvents.BREEZE_SHOOT, 0.6f, 1.7f);
            traumaNear(0.1f, 26);
        }

        // Dissolve: copies swarm outward, breaking into white/sky dust.
        if (age < vanishEnd) {
            gatherSelf(0.5f);
            for (int i = 0; i < 3; i++) {
                Ghost g = ghosts[rnd.nextInt(GHOSTS)];
                Vec3 at = center.add(g.out.scale(peelDistance(box) * peel(age) * rnd.nextDouble()));
                mote(above(at.add(jitter(0.35))),
                        g.out.scale(0.07).add(jitter(0.03)),
                        9 + rnd.nextInt(5), 0.055f * scale, PALE, SKY, 0f, 0.95f);
            }
            if (age % 3 == 0) {
                sound(center, SoundEvents.BREEZE_IDLE_AIR, 0.35f, 1.5f + rnd.nextFloat() * 0.3f);
            }
        }

        // The blades.
        for (int i = 0; i < bladeTick.length; i++) {
            // At most one throw per index per tick. `thrown` advances inside throwBlade, so the
            // loop can still catch up on a later index in the same tick if its beat has already
            // passed.
            if (thrown == i && age >= bladeTick[i]) {
                throwBlade(BLADE_YAW[i], BLADE_ROLL[i], false, i);
            }
        }
        // The final lunge fires only once all four ordinary blades have been thrown. After it
        // `thrown` becomes 5, so this condition never holds again.
        if (thrown == bladeTick.length && age >= lastTick) {
            thrustSelf(0f);
            throwBlade(0, LAST_ROLL, true, bladeTick.length);
        }
        for (Blade b : blades) {
            // Every blade bites exactly once, BLADE_BITE ticks after its throw. The `bit` flag
            // stops repeated damage on later ticks.
            if (!b.bit && age >= b.born + BLADE_BITE) bite(b);
        }

        // Fold: copies collapse back onto the body, the self returning.
        if (age == foldStart) {
            sound(center, SoundEvents.BREEZE_DEFLECT, 0.55f, 1.35f);
            sound(center, SoundEvents.ELYTRA_FLYING, 0.45f, 1.25f);
        }
        if (age > foldStart && age < moveEnd) {
            if (age % 4 == 0) {
                sound(center, SoundEvents.BREEZE_IDLE_AIR, 0.28f, 1.1f + rnd.nextFloat() * 0.4f);
            }
            for (int i = 0; i < 2; i++) {
                Ghost g = ghosts[rnd.nextInt(GHOSTS)];
                Vec3 at = center.add(g.out.scale(peelDistance(box) * peel(age)));
                mote(above(at.add(jitter(0.3))),
                        g.out.scale(-0.09).add(jitter(0.02)),
                        8 + rnd.nextInt(4), 0.05f * scale, PALE, SKY, 0f, 0.94f);
            }
        }
    }

    /** Throw one blade: thrown direction only ever touches horizontal xz plane. */
    private void throwBlade(double yawOffset, double roll, boolean last, int index) {
        thrown++;
        Blade b = new Blade();
        double base = Math.atan2(dir.z, dir.x);
        double a = base + yawOffset;
        b.in = new Vec3(Math.cos(a), 0, Math.sin(a)).normalize();
        // Edge axis: horizontal perpendicular of `in`, pitched by blade roll
        // (about the travel axis).
        Vec3 side = b.in.cross(UP);
        // The guard covers a degenerate cross product. `in` is always horizontal, so it normally
        // has unit length.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // Rotates the horizontal side axis toward UP by `roll` radians. Positive and negative roll
        // tilt the edge opposite ways.
        b.along = side.scale(Math.cos(roll)).add(UP.scale(Math.sin(roll))).normalize();
        // Snapshot the anchor so the blade's path stays fixed while the target moves.
        b.anchor = targetCenter;
        b.born = age;
        b.last = last;
        blades.add(b);

        // Sounds play where the blade starts, one reach behind the anchor along its travel
        // direction.
        Vec3 from = b.anchor.subtract(b.in.scale(reach()));
        if (last) {
            sound(from, SoundEvents.MACE_SMASH_AIR, 1.0f, 0.75f);
            sound(from, SoundEvents.BREEZE_SHOOT, 0.9f, 0.85f);
        } else {
            // Each successive small blade drops the sweep pitch by 0.09 and raises the gust pitch
            // by 0.08.
            sound(from, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.55f - index * 0.09f);
            sound(from, SoundEvents.BREEZE_SHOOT, 0.5f, 1.35f + index * 0.08f);
        }
    }

    /** A blade reaches the anchor: the damage lands, the seam is cut. */
    private void bite(Blade b) {
        b.bit = true;
        Vec3 half = b.along.scale(seamHalf());
        Cut c = new Cut();
        // Offsets are stored relative to the target center so the seam rides along with the target
        // as it moves.
        c.aOff = impactPoint.add(half).subtract(targetCenter);
        c.bOff = impactPoint.subtract(half).subtract(targetCenter);
        c.in = b.in;
        c.born = age;
        c.last = b.last;
        // At most MAX_CUTS seams are kept. Further bites still deal damage but leave no seam.
        if (cuts.size() < MAX_CUTS) cuts.add(c);

        if (b.last) {
            flash = 1f;
            lastBite = age;
            strikeTarget(LAST_POWER, React.SPIN);
            traumaNear(LAST_TRAUMA, 34);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.8f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1f, 0.65f);
            sound(impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 1f, 0.8f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.7f);
            spray(b, 34, 0.42);
            // Wind-charge blast: a dust-kicking ground ring out of the cut.
            for (int i = 0; i < 10; i++) {
                Vec3 out = b.in.scale(0.3).add(jitter(0.6)).normalize();
                puff(above(ground().add(out.scale(bodySpan() * 0.6)).add(0, 0.15, 0)),
                        out.scale(0.16 + rnd.nextDouble() * 0.12).add(0, 0.03, 0),
                        20 + rnd.nextInt(10), 0.4f, 0.05f, DUST, 0.26f);
            }
        } else {
            strikeTarget(SMALL_POWER);
            traumaNear(0.14f, 24);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.35f + rnd.nextFloat() * 0.2f);
            sound(impactPoint, SoundEvents.BREEZE_DEFLECT, 0.6f, 1.45f);
            spray(b, 12, 0.24);
        }
    }

    private void spray(Blade b, int count, double power) {
        for (int i = 0; i < count; i++) {
            Vec3 out = b.along.scale(rnd.nextBoolean() ? 1.0 : -1.0)
                    .add(b.in.scale(0.5)).add(jitter(0.5)).normalize();
            mote(above(onTargetBody()), out.scale(power + rnd.nextDouble() * power).add(0, 0.05, 0),
                    12 + rnd.nextInt(10), 0.07f * scale,
                    rnd.nextBoolean() ? WHITE : PALE, SKY, 0.004f, 0.95f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderGhosts(buffer, cam, camLeft, camUp, t);
        renderBlades(buffer, cam, camLeft, camUp, t);
        renderCuts(buffer, cam, camLeft, camUp, t);
        renderFlash(buffer, cam, camLeft, camUp, t);
    }

    /** Phantom copies: faint sky lattices while stitched, retracing as they fold. */
    private void renderGhosts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float p = peel(t);
        // Copies hidden at near-zero spread and while dying.
        if (p <= 0.02f || dying) return;
        AABB box = body();
        Vec3 center = box.getCenter();
        float r = (float) Math.max(0.45, Math.max(box.getXsize(), box.getZsize()) * 0.55);
        float tall = (float) Math.max(0.6, box.getYsize() * 0.55);
        double dist = peelDistance(box);

        for (int i = 0; i < GHOSTS; i++) {
            Ghost g = ghosts[i];
            Vec3 at = above(center.add(g.out.scale(dist * p)));
            float alpha = 0.22f * p * fade;
            // Faint body: a sphere band plus a tapered body cylinder.
            FxGeometry.sphereBand(buffer, cam, at, UP, r,
                    -POLE, POLE, GHOST_RINGS, GHOST_SIDES, SKY, GHOST, alpha * 0.7f, alpha);
            FxGeometry.cylinder(buffer, cam, at.subtract(0, tall * 0.5, 0), at.add(0, tall * 0.5, 0),
                    r * 0.55f, r * 0.25f, GHOST_SIDES, GHOST, PALE, alpha * 0.6f, alpha * 0.25f);
            // Streamers: two ribbons undulating from the copy toward the body,
            // retracing the fold motion as it pulls in.
            for (int k = 0; k < GHOST_RIBBONS; k++) {
                Vec3[] pts = new Vec3[GHOST_POINTS];
                for (int m = 0; m < GHOST_POINTS; m++) {
                    double s = m / (double) (GHOST_POINTS - 1);
                    double wave = Math.sin(g.phase + s * 4.2 + t * 0.35) * 0.35 * (1 - s);
                    Vec3 on = at.lerp(center, s);
                    // Ribbons wave along the camera's left axis so the undulation always faces the
                    // viewer. The ±0.18 separates the two ribbons vertically.
                    pts[m] = above(on.add(camLeft.x * wave, wave * 0.25 + (k == 0 ? 0.18 : -0.18), camLeft.z * wave));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.24f, 0.03f, PALE, SKY, 0.55f * p * fade, 0f);
            }
        }
    }

    /** Thrown blades: sky/white lens quads cutting across, painted lightest at the edge. */
    private void renderBlades(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        double reach = reach();
        double half = bladeHalf();
        double trail = Math.max(1.8, half * 1.4);
        for (Blade b : blades) {
            // A blade is drawn only during its BLADE_FLIGHT ticks. k runs 0→1 while the edge
            // travels from -reach to +reach through the anchor, crossing it at k=0.5.
            float k = (t - b.born) / BLADE_FLIGHT;
            if (k < 0f || k > 1f) continue;
            // Brightness peaks mid-flight but never drops below 0.35. The final blade is held at
            // least at 0.85.
            float env = (float) Math.sin(k * Math.PI) * 0.65f + 0.35f;
            if (b.last) env = Math.max(env, 0.85f);
            float alpha = env * fade * (b.last ? 1.0f : 0.8f);
            Vec3 anchor = b.anchor != null ? b.anchor : targetCenter;
            Vec3 edge = anchor.add(b.in.scale(-reach + 2.0 * reach * k));
            Vec3 arm = b.along.scale(half);
            Vec3 back = b.in.scale(-1.0);
            int face = b.last ? WHITE : PALE;

            // The blade IS its trail: a lens of overlapping back-quads, each
            // narrowing and softening from the bright edge to vapor.
            for (int s = 0; s < BLADE_SEGS; s++) {
                double d0 = trail * s / BLADE_SEGS;
                double d1 = trail * (s + 1) / BLADE_SEGS;
                float f0 = s / (float) BLADE_SEGS, f1 = (s + 1) / (float) BLADE_SEGS;
                // Each quad narrows by up to 38% toward the tail, and alpha falls from 0.42 to
                // 0.08 of the full value.
                double w0 = 1.0 - f0 * 0.38, w1 = 1.0 - f1 * 0.38;
                Vec3 p0 = edge.add(back.scale(d0)), p1 = edge.add(back.scale(d1));
                Vec3 c0 = above(p0.add(arm.scale(w0))), c1 = above(p0.subtract(arm.scale(w0)));
                Vec3 c2 = above(p1.subtract(arm.scale(w1))), c3 = above(p1.add(arm.scale(w1)));
                float a0 = alpha * (0.42f - f0 * 0.34f);
                float a1 = alpha * (0.42f - f1 * 0.34f);
                FxGeometry.quadShaded(buffer, cam,
                        c0.x, c0.y, c0.z, face, a0,
                        c1.x, c1.y, c1.z, face, a0,
                        c2.x, c2.y, c2.z, SKY, Math.max(0f, a1),
                        c3.x, c3.y, c3.z, SKY, Math.max(0f, a1));
            }
            // The leading edge itself, thin and saturated sky.
            Vec3 tipA = above(edge.add(arm)), tipB = above(edge.subtract(arm));
            float cord = (float) (b.last ? half * 0.055 : half * 0.038);
            FxGeometry.cylinder(buffer, cam, tipA, tipB, cord, cord, EDGE_SIDES,
                    SKY, SKY, 0.55f * alpha, 0.55f * alpha);
            FxGeometry.cylinder(buffer, cam, tipA, tipB, cord * 0.4f, cord * 0.4f, EDGE_SIDES,
                    WHITE, WHITE, 0.95f * alpha, 0.95f * alpha);
        }
    }

    /** A cut endpoint, re-seated on the (moving) target every frame. */
    private Vec3 cutA(Cut c) { return above(targetCenter.add(c.aOff)); }
    private Vec3 cutB(Cut c) { return above(targetCenter.add(c.bOff)); }

    /** Wind seams cut into the target: bare-wire lines fading from white to sky. */
    private void renderCuts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Cut c : cuts) {
            // Earlier seams stop aging a few ticks after the final blade;
            // only the final seam keeps fading.
            float since = c.last ? t - c.born : Math.max(0f, Math.min(t, lastTick + SLAB_TICKS) - c.born);
            // Skips seams whose birth is later than the render time t, which can happen for the
            // last bite during interpolation.
            if (t < c.born) continue; // bitten later this frame by the last lunge
            float life = Math.max(0f, 1f - since / (float) CUT_LIFE);
            if (life <= 0.02f) continue;
            // During the burst every seam widens.
            float boost = flash > 0.05f ? 1f + flash * 0.8f : 1f;
            // Opens bright, settles to a thinner healing seam.
            int color = FxGeometry.lerpColor(SKY, WHITE, life);
            Vec3 a = cutA(c), b = cutB(c);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
                    (c.last ? 0.16f : 0.10f) * (0.5f + life * 0.5f) * boost, color, 0.85f * life * fade);
            // Pale aura around the seam, narrowing as it fades.
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
                    (c.last ? 0.38f : 0.24f) * life, PALE, 0.26f * life * fade);
        }
    }

    /** Contact burst: on the last bite a wide facing-the-camera ring flashes. */
    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.04f) return;
        // Ring radius grows by up to 5.2 blocks as flash decays.
        float k = 1f - flash; // 0 at the bite -> 1 as it dies out
        // Burst gate: a white ring expanding from the impact.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                (float) (bodySpan() * 0.55 + k * 5.2), 0.22f, WHITE, 0.8f * flash * fade, 32);

        // Impact slab: for a few ticks after the final bite, each earlier
        // seam flares as a slab across its blade's path.
        float held = t - lastBite;
        // Slabs show only for SLAB_TICKS after the final bite. lastBite stays at MAX_VALUE until
        // then, which makes `held` negative.
        if (held < 0 || held > SLAB_TICKS) return;
        float slab = (1f - held / (float) SLAB_TICKS) * fade;
        float half = (float) Math.max(SLAB_HALF, bodySpan() * 0.22);
        for (Cut c : cuts) {
            // Only earlier seams get a slab. The final seam is left to the ring.
            if (c.last || c.in == null) continue;
            renderSeamSlab(buffer, cam, c, half, 0.9f * slab);
        }
    }

    private void renderSeamSlab(VertexConsumer buffer, Vec3 cam, Cut c, float half, float alpha) {
        Vec3 a = cutA(c), b = cutB(c);
        // The slab spans the seam endpoints and extends half its width forward and back along the
        // blade's travel. It is brighter on the leading side.
        Vec3 w = c.in.scale(half);
        Vec3 c0 = a.subtract(w), c1 = b.subtract(w);
        Vec3 c2 = b.add(w), c3 = a.add(w);
        FxGeometry.quadShaded(buffer, cam,
                c0.x, c0.y, c0.z, PALE, alpha * 0.3f,
                c1.x, c1.y, c1.z, PALE, alpha * 0.3f,
                c2.x, c2.y, c2.z, WHITE, alpha,
                c3.x, c3.y, c3.z, WHITE, alpha);
    }
}
