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
 * The Sacred Sword. The blade is drawn from a scabbard at the user's hip, presented, brought across the
 * target in one diagonal cut and sheathed again; the click of the sheathing bursts the cut open.
 */
final class SacredSwordFx extends AbstractMoveFx {

    // Palette
    private static final int STEEL = 0xFFEAF1F8;       // blade steel
    private static final int STEEL_SHADE = 0xFF8FA4BC; // shaded blade faces
    private static final int FULLER = 0xFF50627A;      // dark central fuller
    private static final int GOLD = 0xFFFFD264;        // guard and trim
    private static final int GOLD_DEEP = 0xFFA97516;   // darker gold
    private static final int GRIP = 0xFF2A1F16;        // grip
    private static final int GOLD_PALE = 0xFFFFE9B0;   // pale gold glow
    private static final int EDGE_WHITE = 0xFFFFFFFF;  // edge highlight
    private static final int SHEATH = 0xFF4E8FD6;      // the mouth lip
    private static final int SCABBARD = 0xFF1E2A3A;    // scabbard body
    private static final int SCABBARD_DEEP = 0xFF0E1622;

    // Timeline, in nominal ticks of a NOMINAL_TICKS-long move
    private static final int NOMINAL_TICKS = 52;
    private static final int DRAW_END = 12;
    private static final int STANCE_END = 20;   // blade presented
    private static final int STROKE_TICKS = 10;
    private static final float CONTACT_P = 0.4f; // stroke fraction at which the cut lands
    private static final int HOLD_TICKS = 6;
    private static final int RETURN_END = 36;
    private static final int CLICK_TICK = 40;   // blade seated in the scabbard
    private static final int BURST_TICKS = 10;

    // The swing: the blade axis leans off the aim by up to SWEEP_CONE while its raise angle runs from
    // PSI_START to PSI_END.
    private static final double SWEEP_CONE = 1.12;  // radians off the aim
    private static final double PSI_START = 2.36;   // raise angle at the start of the stroke
    private static final double PSI_END = -0.79;    // raise angle at its end

    // Trail
    private static final int TRAIL_POINTS = 5;
    private static final float TRAIL_TAIL = 3f;

    private static final int SHEET_SEGS = 9;        // segments along each lip of the cut

    private static final int PETALS_ON_BURST = 24;
    private static final int MAX_PETALS = 30;

    private static final int GUARD_SIDES = 8;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Fragments thrown off the cut when the blade is sheathed. */
    private static final class Petal {
        Vec3 pos, prev;
        Vec3 vel;
        Vec3 axis;
        float len, width;
        int age, life;
    }

    /** Where the blade is: hilt point, unit axis toward the tip and drawn length. */
    private static final class Pose {
        Vec3 hilt;
        Vec3 ax;
        float len;
        Pose(Vec3 hilt, Vec3 ax, float len) { this.hilt = hilt; this.ax = ax; this.len = len; }
    }

    private final Entity user;
    private final double groundY;

    /** Blade length, fitted to the user and target height. */
    private final double bladeLen;

    private final int drawEnd, stanceEnd, strokeEnd, contactTick, returnEnd, clickTick, burstTicks;
    private final int strokeTicks, holdTicks;

    private Vec3 cutAlong;     // in-plane cut direction
    private Vec3 cutThrough;   // along the aim — the depth axis of the cut
    private Vec3 cutNormal;    // out of the cut face — which way the petals fly
    private final List<Vec3> pointTrail = new ArrayList<>();
    private final List<Petal> petals = new ArrayList<>();
    private float flash;
    /** Cut position relative to the target centre, set on contact. */
    private Vec3 markOffset;
    private boolean cut, clicked;

    SacredSwordFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Scaled from the user's drawn height, or the target's height if larger, clamped to 1.8–5.
        double uh = user != null ? Math.max(1.0, drawnHeight(user)) : 1.8;
        // Example: a user height of 2 gives 2.4, and a target 3 high gives 2.55. The blade is the
        // larger, 2.55, inside the 1.8 to 5 clamp.
        this.bladeLen = Math.max(1.8, Math.min(5.0, Math.max(uh * 1.2, targetBox.getYsize() * 0.85)));
        this.groundY = targetBox.minY;

        // Each phase end is forced at least a few ticks past the one before it, so short durations
        // keep the phases in order and every divisor below stays at 1 or more. With a duration of
        // 13, drawEnd = 3, stanceEnd = max(6, 5) = 6, strokeTicks = 4 and strokeEnd = 10.
        drawEnd = Math.max(3, beat(DRAW_END));
        stanceEnd = Math.max(drawEnd + 3, beat(STANCE_END));
        strokeTicks = Math.max(4, beat(STROKE_TICKS));
        strokeEnd = stanceEnd + strokeTicks;
        // Contact is at least one tick into the stroke. With 10 stroke ticks and CONTACT_P 0.4, it
        // lands 4 ticks after stanceEnd.
        contactTick = stanceEnd + Math.max(1, Math.round(strokeTicks * CONTACT_P));
        holdTicks = Math.max(3, beat(HOLD_TICKS));
        // Return and click are held at least two ticks past the phase before them, so the slide
        // home always spans one tick or more.
        returnEnd = Math.max(strokeEnd + 2, beat(RETURN_END));
        clickTick = Math.max(returnEnd + 2, beat(CLICK_TICK));
        burstTicks = Math.max(6, beat(BURST_TICKS));

        // Placeholder cut frame until the contact sets the real one.
        this.cutAlong = UP;
        this.cutThrough = new Vec3(1, 0, 0);
        this.cutNormal = new Vec3(0, 0, 1);
    }

    private int beat(int nominal) {
        // Maps a nominal tick onto this move's real duration, never below 1. With a duration of
        // 26, a nominal 40 becomes round(40 * 26 / 52) = 20.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // ----------------------------------------------------------------------------------------- math

    private static float clamp01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }

    /** Smooth between keys, so nothing moves at constant speed. */
    private static float smooth(float k) { float c = clamp01(k); return c * c * (3f - 2f * c); }

    private static Vec3 nlerp(Vec3 a, Vec3 b, float k) {
        Vec3 v = a.scale(1 - k).add(b.scale(k));
        // Returns b when a and b nearly cancel, so the direction never normalizes a zero vector
        // halfway through the turn.
        return v.lengthSqr() < 1e-9 ? b : v.normalize();
    }

    /** The user's drawn box, or a stand-in box around the source when the user is gone. */
    private AABB body() {
        if (user != null && !user.isRemoved()) {
            return drawnBox(user);
        }
        return new AABB(source.subtract(0.5, 1.2, 0.5), source.add(0.5, 0.4, 0.5));
    }

    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // When the aim is straight up or down there is no horizontal heading, so +X is used
        // instead of normalizing zero.
        return f.lengthSqr() > 1e-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 flatSide() {
        Vec3 f = flatAim();
        // This is the horizontal aim turned a quarter turn about the vertical. It always stays
        // perpendicular to flatAim and has unit length.
        return new Vec3(-f.z, 0, f.x);
    }

    /** The mouth of the scabbard — hip level, to one side of the body. */
    private Vec3 scabbardMouth() {
        AABB box = body();
        Vec3 c = box.getCenter();
        double side = box.getXsize() * 0.45;   // about half a width to one side
        Vec3 s = c.add(flatSide().scale(side)).add(flatAim().scale(box.getXsize() * 0.1))
                .subtract(0, box.getYsize() * 0.12, 0);
        // Keeps the mouth at least 0.3 above the feet so a short box does not sink the scabbard
        // into the ground.
        return new Vec3(s.x, Math.max(s.y, box.minY + 0.3), s.z);
    }

    private double feetY() { return body().minY; }

    // ------------------------------------------------------------------------------------ the blade

    /** Direction from the scabbard mouth into the scabbard: back across the body and down. */
    private Vec3 drawAxis() {
        // The vector is not unit length until the final normalize. Every caller scales by blade
        // length, so the normalize is required.
        return flatSide().scale(-0.62).add(flatAim().scale(0.2)).subtract(0, 0.75, 0).normalize();
    }

    /** Hilt position while the blade is presented in front of the body. */
    private Vec3 stanceHilt() {
        AABB box = body();
        return box.getCenter().add(flatAim().scale(box.getXsize() * 0.42)).add(0, box.getYsize() * 0.06, 0);
    }

    /** Where the hilt sits during the stroke: forward along the aim, across to the other side and down. */
    private Vec3 strokeHilt(float p) {
        AABB box = body();
        float e = smooth(p);
        return stanceHilt()
                .add(flatAim().scale(box.getXsize() * 0.30 * e))
                .subtract(flatSide().scale(box.getXsize() * 0.48 * e))
                .subtract(0, box.getYsize() * 0.14 * e, 0);

    }

    /** Raise angle of the blade, eased from PSI_START to PSI_END over the stroke. */
    private double psi(float p) {
        return PSI_START + (PSI_END - PSI_START) * smooth(p);
    }

    /** Angle off the aim toward the cut — eased in fast. */
    private double cone(float p) {
        // The lean reaches its full SWEEP_CONE by 35% of the stroke and then holds, so most of the
        // swing happens at full lean while psi keeps turning.
        return SWEEP_CONE * smooth(clamp01(p / 0.35f));
    }

    /** The blade axis during the stroke: leaned off the aim by the cone angle, toward the raise angle. */
    private Vec3 strokeAxis(float p) {
        double a = cone(p);
        double w = psi(p);
        // The rim direction at raise angle psi, around the aim.
        Vec3 rim = flatSide().scale(Math.cos(w)).add(UP.scale(Math.sin(w)));
        // Example: at p = 0.35, a = 1.12 and cos a ≈ 0.44, so the blade points only about 44%
        // along the aim and is mostly swung out to the rim.
        return flatAim().scale(Math.cos(a)).add(rim.scale(Math.sin(a))).normalize();
    }

    private Pose pose(float t) {
        Vec3 mouth = scabbardMouth();
        Vec3 in = drawAxis();
        float len = (float) bladeLen;

        // Draw: the blade grows out of the mouth. The hilt moves back along the reverse of the
        // draw axis, so the tip stays at the mouth while the drawn length rises from 0 to the full
        // length.
        if (t <= drawEnd) {
            float d = smooth(t / drawEnd);
            return new Pose(mouth.subtract(in.scale(len * d)), in, len * d);
        }
        // The hilt position with the blade fully drawn but not yet moved. Both the stance and the
        // return blend through it, so the pose runs without a jump.
        Vec3 sheathed = mouth.subtract(in.scale(len));
        if (t <= stanceEnd) {
            float k = smooth((t - drawEnd) / Math.max(1, stanceEnd - drawEnd));
            return new Pose(sheathed.lerp(stanceHilt(), k), nlerp(in, flatAim(), k), len);
        }
        if (t <= strokeEnd) {
            // Linear here, not eased, because strokeHilt, psi and cone each apply their own
            // easing.
            float p = clamp01((t - stanceEnd) / strokeTicks);
            return new Pose(strokeHilt(p), strokeAxis(p), len);
        }
        if (t <= returnEnd) {
            float k = smooth((t - strokeEnd) / Math.max(1, returnEnd - strokeEnd));
            // Starts from the exact end of the stroke, p = 1, so the pose does not jump when the
            // stroke ends.
            return new Pose(strokeHilt(1).lerp(sheathed, k), nlerp(strokeAxis(1), in, k), len);
        }
        // Slides back into the scabbard until the click.
        float d = 1f - smooth((t - returnEnd) / Math.max(1, clickTick - returnEnd));
        return new Pose(mouth.subtract(in.scale(len * d)), in, len * d);
    }

    /** Blade tip, kept just above the user's feet. */
    private Vec3 point(Pose p) {
        double feet = feetY();
        Vec3 at = p.hilt.add(p.ax.scale(p.len));
        // Only the tip is clamped, so a low swing bends the tip up off the feet rather than
        // sinking it below them.
        return at.y < feet + 0.06 ? new Vec3(at.x, feet + 0.06, at.z) : at;
    }

    /** Axis across the blade's width. */
    private Vec3 wideAxis(Vec3 ax) {
        Vec3 w = ax.cross(flatSide());
        // If the blade lies along the side axis the cross product vanishes, so UP is tried and
        // then the aim is used as a last fallback.
        if (w.lengthSqr() < 1e-6) w = ax.cross(UP);
        return w.lengthSqr() < 1e-6 ? flatAim() : w.normalize();
    }

    // ------------------------------------------------------------------------------------- the mark

    /**
     * Where the cut sits: the impact point, kept as an offset from the target centre once the cut lands,
     * so the cut moves with the target.
     */
    private Vec3 mark() {
        // Before contact the mark follows the live impact point. After contact it is fixed
        // relative to the target's centre.
        return markOffset == null ? impactPoint : targetCenter.add(markOffset);
    }

    /** Half-length of the cut line. */
    private float cutHalfLen() { return (float) Math.max(1.0, targetBox.getSize() * 0.8 + 0.45); }

    /** How far the cut spreads to either side, widening during the burst. */
    private float cutHalfDepth(float t) {
        float base = (float) Math.max(0.5, targetBox.getSize() * 0.5 + 0.3);
        return base * (1f + burst(t) * 0.8f);
    }

    /** Full through the hold, dims toward the click, then fades out over the burst. */
    private float cutGlow(float t) {
        // Stays at 0 until contact has set the cut, even if t has already passed contactTick.
        if (!cut || t < contactTick) return 0f;
        if (t <= contactTick + holdTicks) return 1f;
        if (t < clickTick) {
            float k = (t - (contactTick + holdTicks)) / Math.max(1, clickTick - (contactTick + holdTicks));
            return 1f - 0.6f * clamp01(k);
        }
        // After the click the glow runs from 0.4 down to 0 over burstTicks. The last lines are not
        // continuous: at the click it drops to 1 before fading, in step with the flash.
        return Math.max(0f, 1f - (t - clickTick) / burstTicks);
    }

    /** 0 → 1 over the burst after the click. */
    private float burst(float t) {
        // Stays at 0 until the click tick has actually run, so a render that comes before it never
        // shows the burst.
        if (!clicked || t < clickTick) return 0f;
        return clamp01((t - clickTick) / burstTicks);
    }

    /** How far the two lips of the cut separate during the burst. */
    private float lipSplit(float t) {
        return burst(t) * cutHalfLen() * 0.30f;
    }

    // ----------------------------------------------------------------------------------- primitives

    private static Vec3[] section(Vec3 at, Vec3 wide, Vec3 flat, float w, float th) {
        // A diamond cross-section: the two width points and the two thickness points, in order
        // around the blade, so consecutive pairs make its four faces.
        return new Vec3[]{
                at.add(wide.scale(w)), at.add(flat.scale(th)),
                at.subtract(wide.scale(w)), at.subtract(flat.scale(th))
        };
    }

    private static void bladeRun(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 wide, Vec3 flat,
                                 float wA, float thA, float wB, float thB,
                                 int colorA, int colorB, float alpha) {
        Vec3[] ca = section(a, wide, flat, wA, thA);
        Vec3[] cb = section(b, wide, flat, wB, thB);
        for (int i = 0; i < 4; i++) {
            Vec3 p0 = ca[i], p1 = ca[(i + 1) % 4], q1 = cb[(i + 1) % 4], q0 = cb[i];
            // The width-to-thickness faces alternate light and shaded, giving a faceted look
            // without lighting.
            int c = i % 2 == 0 ? colorA : FxGeometry.lerpColor(colorA, STEEL_SHADE, 0.55f);
            int d = i % 2 == 0 ? colorB : FxGeometry.lerpColor(colorB, STEEL_SHADE, 0.55f);
            FxGeometry.quadShaded(buffer, cam, p0.x, p0.y, p0.z, c, alpha,
                    p1.x, p1.y, p1.z, c, alpha, q1.x, q1.y, q1.z, d, alpha,
                    q0.x, q0.y, q0.z, d, alpha);
        }
    }

    // ---------------------------------------------------------------------------------------- petals

    /** Throws petals off the cut line, spread along it. */
    private void throwPetals(Vec3 along, int count, double speed) {
        Vec3 c = mark();
        // The MAX_PETALS cap counts live petals, so a burst that comes while older petals are
        // still alive throws fewer new ones.
        for (int i = 0; i < count && petals.size() < MAX_PETALS; i++) {
            Petal p = new Petal();
            double u = (rnd.nextDouble() - 0.5) * 2.0 * cutHalfLen();
            // Thrown off either face of the cut, with some spread across and along it.
            Vec3 out = cutNormal.scale(rnd.nextBoolean() ? 1 : -1)
                    .add(cutThrough.scale((rnd.nextDouble() - 0.5) * 1.2))
                    .add(along.scale((rnd.nextDouble() - 0.5) * 0.5))
                    .normalize();
            p.pos = c.add(along.scale(u)).add(jitter(0.12));
            // prev equals pos on the first tick so the interpolation in renderPetals does not
            // streak in from the origin.
            p.prev = p.pos;
            // The small upward kick lets petals arc before gravity in advancePetals pulls them
            // down.
            p.vel = out.scale(speed * (0.6 + rnd.nextDouble() * 0.8)).add(0, 0.020, 0);
            // Tumble axis, wandered every tick.
            p.axis = out.add(jitter(0.6)).normalize();
            p.len = 0.20f + rnd.nextFloat() * 0.26f;
            p.width = 0.045f + rnd.nextFloat() * 0.04f;
            p.life = 12 + rnd.nextInt(9);
            petals.add(p);
        }
    }

    private void advancePetals() {
        Iterator<Petal> it = petals.iterator();
        while (it.hasNext()) {
            Petal p = it.next();
            p.prev = p.pos;
            // Gravity 0.004 is added, then 7% drag is applied each tick. Falling speed settles
            // near 0.004 * 0.93 / 0.07 ≈ 0.053 per tick.
            p.vel = p.vel.add(0, -0.004, 0).scale(0.93);
            p.pos = p.pos.add(p.vel);
            // Ground contact kills vertical speed and cuts horizontal speed to 40%, so petals
            // slide a little and stop.
            if (p.pos.y < groundY + 0.06) {   // settle on the ground
                p.pos = new Vec3(p.pos.x, groundY + 0.06, p.pos.z);
                p.vel = new Vec3(p.vel.x * 0.4, 0, p.vel.z * 0.4);
            }
            p.axis = p.axis.add(jitter(0.1)).normalize();
            // Age counts up before the check, so a petal with life 12 is removed on its 12th
            // advance.
            if (++p.age >= p.life) it.remove();
        }
    }

    // ------------------------------------------------------------------------------------- timeline

    @Override
    protected void onTick() {
        // The flash decays by 20% a tick. From 1 it falls below the 0.02 disc cutoff after about
        // 18 ticks.
        flash *= 0.80f;
        Pose p = pose(age);

        // ---- OUT OF THE SHEATH ----
        if (age == 1) {
            sound(source, SoundEvents.GRINDSTONE_USE, 0.85f, 1.25f);
            sound(source, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.75f, 0.8f);
            sound(source, SoundEvents.CHAIN_PLACE, 0.55f, 1.5f);
        }
        if (age <= drawEnd) {
            gatherSelf(0.3f + 0.55f * ((float) age / drawEnd));
            Vec3 mouth = scabbardMouth();
            if (age % 3 == 0) {
                sound(mouth, SoundEvents.GRINDSTONE_USE, 0.5f, 1.1f + age * 0.06f);
                sound(mouth, SoundEvents.COPPER_HIT, 0.35f, 1.6f);
            }
            // Motes slipping out of the mouth with the blade.
            for (int i = 0; i < 2; i++) {
                // Velocity runs against the blade axis, so the motes leave the mouth outward as
                // the blade comes out.
                mote(mouth.add(jitter(0.10)), p.ax.scale(-0.05).add(jitter(0.035)).add(0, 0.015, 0),
                        8 + rnd.nextInt(5), 0.045f, EDGE_WHITE, SHEATH, 0.004f, 0.93f);
            }
        }

        // ---- THE SET — the blade presented ----
        if (age == drawEnd + 1) {
            sound(source, SoundEvents.BEACON_AMBIENT, 0.7f, 1.35f);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.7f);
        }
        if (age > drawEnd && age <= stanceEnd) {
            gatherSelf(1.0f);
            Vec3 tip = point(p);
            // Glints at the tip while the blade is held.
            mote(tip.add(jitter(0.07)), dir.scale(0.05).add(jitter(0.02)),
                    9, 0.050f, GOLD_PALE, EDGE_WHITE, 0f, 0.94f);
            if (age == stanceEnd) sound(tip, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.65f, 1.85f);
        }

        // ---- THE CUT ----
        if (age == stanceEnd + 1) {
            thrustSelf(0f);
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.3f);
            sound(source, SoundEvents.BREEZE_WHIRL, 0.6f, 1.65f);
        }
        if (age > stanceEnd && age <= strokeEnd) {
            Vec3 tip = point(p);
            // The previous tick's tip, clamped to stanceEnd, so the first stroke tick scatters
            // sparks only from the stance tip.
            Vec3 back = point(pose(Math.max(stanceEnd, age - 1)));
            pointTrail.add(tip);
            while (pointTrail.size() > TRAIL_POINTS) pointTrail.remove(0);
            // Sparks scattered along the tip's path since the last tick.
            for (int i = 0; i < 3; i++) {
                double k = rnd.nextDouble();
                mote(back.lerp(tip, k).add(jitter(0.06)), jitter(0.020),
                        7 + rnd.nextInt(5), 0.055f, EDGE_WHITE, GOLD_PALE, 0f, 0.9f);
            }
        }

        // ---- THE CONTACT ----
        if (age == contactTick && !cut) {
            cut = true;
            flash = 1f;
            // Set here so the cut stays on the target as it moves.
            markOffset = impactPoint.subtract(targetCenter);
            // The cut line at contact; sparks and petals spread across it.
            double w = psi(CONTACT_P);
            cutAlong = UP.scale(Math.cos(w)).subtract(flatSide().scale(Math.sin(w))).normalize();
            cutThrough = flatAim();
            Vec3 n = cutAlong.cross(cutThrough);
            // Vertical is the fallback if the cut line lies along the aim. Both are built
            // perpendicular, so this does not happen with the flat aim.
            cutNormal = n.lengthSqr() < 1e-6 ? UP : n.normalize();
            strikeTarget(1.5f, React.SPIN);
            traumaNear(0.6f, 34);
            sound(mark(), SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 1.15f);
            sound(mark(), SoundEvents.ANVIL_LAND, 0.8f, 1.75f);
            sound(mark(), SoundEvents.NETHERITE_BLOCK_BREAK, 0.7f, 1.45f);
            // The spark fan — sprayed across the cut line in both directions.
            for (int i = 0; i < 18; i++) {
                double u = (rnd.nextDouble() - 0.5) * 2.0 * cutHalfLen();
                Vec3 out = cutNormal.scale((rnd.nextDouble() - 0.5) * 2.0)
                        .add(cutThrough.scale((rnd.nextDouble() - 0.5) * 1.4)).normalize();
                mote(mark().add(cutAlong.scale(u)).add(jitter(0.08)),
                        out.scale(0.08 + rnd.nextDouble() * 0.10),
                        14 + rnd.nextInt(10), 0.070f, EDGE_WHITE, GOLD_PALE, 0.005f, 0.92f);
            }
            // Dust kicked up at the target's feet.
            for (int i = 0; i < 4; i++) {
                puff(ground().add(jitter(0.4)).add(0, 0.05, 0), flatAim().scale(0.05).add(0, 0.025, 0),
                        18 + rnd.nextInt(8), 0.26f, 0.03f, 0xFF5A5148, 0.18f);
            }
        }
        if (age == strokeEnd + 1) {
            sound(source, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.45f, 1.55f);
        }

        // ---- BACK INTO THE SHEATH ----
        if (age > returnEnd && age < clickTick) {
            Vec3 mouth = scabbardMouth();
            if (age % 2 == 0) {
                sound(mouth, SoundEvents.GRINDSTONE_USE, 0.4f, 1.7f - (age - returnEnd) * 0.06f);
            }
            mote(mouth.add(jitter(0.08)), jitter(0.02), 7, 0.04f, SHEATH, GOLD_PALE, 0f, 0.92f);
        }

        // ---- THE CLICK — the blade seats and the cut bursts open ----
        if (age == clickTick && !clicked) {
            clicked = true;
            flash = 1f;
            Vec3 mouth = scabbardMouth();
            sound(mouth, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1f, 1.5f);
            sound(mouth, SoundEvents.CHAIN_PLACE, 0.85f, 1.95f);
            sound(mark(), SoundEvents.GLASS_BREAK, 1f, 1.45f);
            sound(mark(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 1.15f);
            sound(mark(), SoundEvents.BELL_RESONATE, 0.7f, 1.5f);
            traumaNear(0.4f, 30);
            // The petals are thrown before the burst sparks so they take slots under the
            // MAX_PETALS cap first.
            throwPetals(cutAlong, PETALS_ON_BURST, 0.17);
            for (int i = 0; i < 22; i++) {
                double u = (rnd.nextDouble() - 0.5) * 2.0 * cutHalfLen();
                Vec3 out = cutNormal.scale((rnd.nextDouble() - 0.5) * 2.0)
                        .add(cutThrough.scale((rnd.nextDouble() - 0.5) * 1.2))
                        .add(cutAlong.scale((rnd.nextDouble() - 0.5) * 0.6)).normalize();
                mote(mark().add(cutAlong.scale(u)), out.scale(0.12 + rnd.nextDouble() * 0.14),
                        16 + rnd.nextInt(12), 0.075f, rnd.nextInt(3) == 0 ? GOLD : EDGE_WHITE, GOLD_DEEP,
                        0.008f, 0.92f);
            }
        }

        // Twinkles over the cut after the click.
        if (clicked && age > clickTick && age % 5 == 0) {
            sound(mark(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.35f, 1.3f + rnd.nextFloat() * 0.4f);
        }

        // Runs every tick, after any petals thrown this tick, so new petals move once before they
        // are first drawn.
        advancePetals();
    }

    // --------------------------------------------------------------------------------------- render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderScabbard(buffer, cam, camLeft, camUp, t);
        renderEdge(buffer, cam, camLeft, camUp, t);
        renderStrokeArc(buffer, cam, camLeft, camUp, t);
        renderCollar(buffer, cam, t);
        renderCut(buffer, cam, camLeft, camUp, t);
        renderPetals(buffer, cam, t);
        renderClickRing(buffer, cam, camLeft, camUp, t);
    }

    /**
     * Brightness of the scabbard mouth: dims through the draw, stays low while the blade is out, brightens
     * as it slides home, then fades after the click.
     */
    private float scabbardLive(float t) {
        float live;
        // Time is counted in ticks from the start of the move. t can be fractional, so smooth
        // takes values in between.
        if (t <= drawEnd) live = 1f - 0.5f * smooth(t / drawEnd);
        else if (t <= returnEnd) live = 0.18f;
        else live = 0.18f + 0.82f * smooth((t - returnEnd) / Math.max(1, clickTick - returnEnd));
        if (t > clickTick) {
            // The mouth fades over a fixed 6 ticks after the click, whatever the duration.
            float open = Math.max(0f, 1f - (t - clickTick) / 6f);
            live *= open;
        }
        return live;
    }

    /** The glowing rim at the scabbard mouth. */
    private void renderScabbard(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float live = scabbardLive(t);
        if (live <= 0.02f) return;
        Vec3 mouth = scabbardMouth();
        Vec3 in = drawAxis();
        float r = (float) (bladeLen * 0.055);

        // A disc across the mouth with a gold ring tracing it.
        FxGeometry.disc(buffer, cam, mouth, in, r * 2.4f, 12, SHEATH, EDGE_WHITE, 0.0f, 0.90f * live * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mouth, r * 2.1f, r * 0.45f, GOLD, 0.55f * live * fade, 16);
    }

    /** The cutting stroke's trail — a ribbon through the recent tip points, fading after the stroke. */
    private void renderStrokeArc(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The trail lingers TRAIL_TAIL ticks past the stroke and fades linearly. The points
        // themselves stop updating at strokeEnd.
        if (t <= stanceEnd || t > strokeEnd + TRAIL_TAIL) return;
        if (pointTrail.size() < 2) return;
        float k = t > strokeEnd ? Math.max(0f, 1f - (t - strokeEnd) / TRAIL_TAIL) : 1f;
        Vec3[] pts = pointTrail.toArray(new Vec3[0]);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.020f, (float) (bladeLen * 0.14), GOLD_PALE, EDGE_WHITE, 0f, 0.70f * k * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.010f, (float) (bladeLen * 0.05), EDGE_WHITE, EDGE_WHITE, 0f, 0.95f * k * fade);
    }

    /** The bright cutting edge along the blade, with a faint glow around it; brighter during the stroke. */
    private void renderEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Pose p = pose(t);
        if (p.len <= 0.05f) return;
        Vec3 tip = point(p);
        Vec3 wide = wideAxis(p.ax);
        float half = (float) (bladeLen * 0.035);

        // The edge line runs along one side of the blade, narrowing toward the tip.
        Vec3 edgeRoot = p.hilt.add(wide.scale(half * 1.4)).add(p.ax.scale(bladeLen * 0.06));
        Vec3 edgeTip = tip.add(wide.scale(half * 0.25));
        // The edge is at full brightness only during the stroke, and at 55% otherwise.
        float glow = (t > stanceEnd && t <= strokeEnd) ? 1f : 0.55f;
        FxGeometry.segment(buffer, cam, camLeft, camUp, edgeRoot, edgeTip, half * 1.6f, GOLD_PALE, 0.30f * glow * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, edgeRoot, edgeTip, half * 0.42f, EDGE_WHITE, 0.90f * glow * fade);
        FxGeometry.cylinder(buffer, cam, p.hilt, tip, half * 2.2f, half * 0.7f, 6, GOLD_PALE, EDGE_WHITE,
                0.10f * glow * fade, 0.04f * glow * fade);
    }

    /** A glowing ring that runs up the blade while it is presented. */
    private void renderCollar(VertexConsumer buffer, Vec3 cam, float t) {
        if (t <= drawEnd || t > stanceEnd) return;
        float k = clamp01((t - drawEnd) / Math.max(1, stanceEnd - drawEnd));
        Pose p = pose(t);
        float half = (float) (bladeLen * 0.035);

        float u0 = smooth(k);
        // The ring is a tenth of the blade long, and it is capped at the tip once u0 passes 0.9.
        float u1 = Math.min(1f, u0 + 0.10f);
        Vec3 a = p.hilt.add(p.ax.scale(p.len * u0));
        Vec3 b = p.hilt.add(p.ax.scale(p.len * u1));
        // Example: the radius is 2.6 half-widths at the hilt and 0.6 at the tip.
        float r0 = half * (2.6f - 2.0f * u0);   // narrows as it climbs
        FxGeometry.cylinder(buffer, cam, a, b, r0, r0 * 0.75f, 12, GOLD_PALE, EDGE_WHITE, 0.55f * fade, 0.85f * fade);
    }

    /**
     * The glowing cut across the target: a bright line with soft sheets fanning to either side of it,
     * split into two lips that part during the burst.
     */
    private void renderCut(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float g = cutGlow(t);
        if (g <= 0.02f) return;
        Vec3 c = mark();
        float halfLen = cutHalfLen() * (1f + burst(t) * 0.35f);
        float halfDepth = cutHalfDepth(t);
        float split = lipSplit(t);
        // The lips split only once the parting is visible. Each lip's alpha is halved so two lips
        // do not double the brightness.
        int lips = split > 0.01f ? 2 : 1;
        float alpha = g * fade / lips;
        int core = FxGeometry.lerpColor(EDGE_WHITE, GOLD, burst(t) * 0.7f);
        for (int lip = 0; lip < lips; lip++) {
            Vec3 off = lips == 1 ? Vec3.ZERO : cutNormal.scale(lip == 0 ? (double) split : -split);
            Vec3 at = c.add(off);
            for (int i = 0; i < SHEET_SEGS; i++) {
                // Maps segment i to the range −1 to 1 along the cut. Nine segments give ten edges,
                // at k = −1, −0.78, … , 1.
                float k0 = i / (float) SHEET_SEGS * 2f - 1f;
                float k1 = (i + 1) / (float) SHEET_SEGS * 2f - 1f;
                // Elliptical outline: the sheets are widest at the middle of the cut.
                float d0 = halfDepth * (float) Math.sqrt(Math.max(0.0, 1.0 - k0 * k0));
                float d1 = halfDepth * (float) Math.sqrt(Math.max(0.0, 1.0 - k1 * k1));
                Vec3 p0 = lift(at.add(cutAlong.scale(halfLen * k0)));
                Vec3 p1 = lift(at.add(cutAlong.scale(halfLen * k1)));
                float a0 = alpha * (1f - Math.abs(k0) * 0.55f);
                float a1 = alpha * (1f - Math.abs(k1) * 0.55f);
                for (int face = -1; face <= 1; face += 2) {
                    Vec3 o0 = lift(p0.add(cutThrough.scale(d0 * face)));
                    Vec3 o1 = lift(p1.add(cutThrough.scale(d1 * face)));
                    // The sheet is bright at the line and fades to zero alpha at its outer edge.
                    FxGeometry.quadShaded(buffer, cam, p0.x, p0.y, p0.z, core, a0,
                            o0.x, o0.y, o0.z, GOLD_PALE, 0f, o1.x, o1.y, o1.z, GOLD_PALE, 0f,
                            p1.x, p1.y, p1.z, core, a1);
                }
            }
            float line = g * fade;
            Vec3 lo = lift(at.subtract(cutAlong.scale(halfLen)));
            Vec3 hi = lift(at.add(cutAlong.scale(halfLen)));
            FxGeometry.segment(buffer, cam, camLeft, camUp, lo, hi, 0.16f, GOLD_PALE, 0.35f * line);
            FxGeometry.segment(buffer, cam, camLeft, camUp, lo, hi, 0.05f, core, 0.95f * line);
        }
    }

    /** Keeps a point just above the target's ground. */
    private Vec3 lift(Vec3 at) {
        return at.y < groundY + 0.05 ? new Vec3(at.x, groundY + 0.05, at.z) : at;
    }

    private void renderPetals(VertexConsumer buffer, Vec3 cam, float t) {
        for (Petal p : petals) {
            float k = (float) p.age / p.life;
            float a = (1f - k * k) * fade;
            if (a <= 0.02f) continue;
            // Interpolated between the last two ticks by the partial tick.
            Vec3 at = p.prev.lerp(p.pos, Math.min(1f, Math.max(0f, t - (float) Math.floor(t))));
            Vec3 half = p.axis.scale(p.len * 0.5);
            FxGeometry.shard(buffer, cam, at.subtract(half), at.add(half), p.width, GOLD_DEEP, EDGE_WHITE, 0.85f * a);
        }
    }

    /** Expanding rings at the cut and on the ground during the burst, with a flash disc at the cut. */
    private void renderClickRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float b = burst(t);
        // The rings are drawn only while the burst is in progress, strictly between 0 and 1.
        if (b <= 0f || b >= 1f) return;
        float a = (1f - b) * fade;
        Vec3 c = mark();
        float r = (float) (targetBox.getSize() * 0.55 + 0.4 + b * targetBox.getSize() * 1.2);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r, 0.1f + 0.1f * (1f - b),
                FxGeometry.lerpColor(EDGE_WHITE, GOLD, b), 0.65f * a, 28);
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.03, g.z,
                (float) (targetBox.getSize() * 0.5 + b * targetBox.getSize() * 1.6), 0.14f, GOLD, 0.5f * a, 36);
        if (flash > 0.02f) {
            FxGeometry.disc(buffer, cam, c, cutThrough, (float) (targetBox.getSize() * 0.35 * flash), 14,
                    EDGE_WHITE, GOLD, 0.6f * flash * fade, 0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderScabbardBody(fog, cam);

        Pose p = pose(t);
        // A slightly higher threshold than renderEdge uses, so the solid blade vanishes just
        // before its glow does.
        if (p.len <= 0.06f) return;
        float alpha = 0.95f * fade;
        double feet = feetY();
        Vec3 tip = point(p);
        Vec3 wide = wideAxis(p.ax);
        // The cross of two unit vectors that are perpendicular. It completes the blade's own
        // frame: axis, width and thickness.
        Vec3 flat = p.ax.cross(wide).normalize();
        float half = (float) (bladeLen * 0.035);
        float thick = half * 0.34f;

        // Blade body in two tapered runs: hilt to shoulder, then shoulder to the point.
        float ricasso = p.len * 0.82f;   // most of the blade
        Vec3 shoulder = p.hilt.add(p.ax.scale(ricasso));
        // The shoulder is clamped the same way as the tip so the taper does not fold through the
        // floor.
        if (shoulder.y < feet + 0.06) shoulder = new Vec3(shoulder.x, feet + 0.06, shoulder.z);
        bladeRun(fog, cam, p.hilt, shoulder, wide, flat, half, thick, half * 0.88f, thick * 0.80f,
                STEEL, STEEL, alpha);
        bladeRun(fog, cam, shoulder, tip, wide, flat, half * 0.88f, thick * 0.80f, half * 0.10f, thick * 0.12f,
                STEEL, STEEL, alpha);

        // Central fuller — a dark groove on both faces.
        for (int face = -1; face <= 1; face += 2) {
            Vec3 base = p.hilt.add(p.ax.scale(p.len * 0.10)).add(flat.scale(thick * face * 0.9));
            Vec3 end = p.hilt.add(p.ax.scale(ricasso * 0.92)).add(flat.scale(thick * face * 0.6));
            FxGeometry.shard(fog, cam, base, end, half * 0.22f, FULLER, FULLER, alpha);
        }

        // The guard — a gold bar across the blade, capped round at both ends.
        Vec3 guardL = p.hilt.subtract(wide.scale(half * 3.1f));
        Vec3 guardR = p.hilt.add(wide.scale(half * 3.1f));
        FxGeometry.cylinder(fog, cam, guardL, guardR, half * 0.75f, half * 0.75f, GUARD_SIDES, GOLD_DEEP, GOLD, alpha, alpha);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 end = s < 0 ? guardL : guardR;
            FxGeometry.sphereBand(fog, cam, end, p.ax, half * 0.95f, -(float) (Math.PI / 2), (float) (Math.PI / 2),
                    2, 6, GOLD_DEEP, GOLD, alpha, alpha);
        }

        // Grip.
        Vec3 gripEnd = p.hilt.subtract(p.ax.scale(bladeLen * 0.16));
        FxGeometry.cylinder(fog, cam, p.hilt, gripEnd, half * 0.60f, half * 0.52f, GUARD_SIDES - 2,
                GRIP, GRIP, alpha, alpha);
        // Pommel cap.
        FxGeometry.sphereBand(fog, cam, gripEnd.subtract(p.ax.scale(half * 0.5f)), p.ax,
                half * 0.95f, -(float) (Math.PI / 2), (float) (Math.PI / 2), 2, 8, GOLD_DEEP, GOLD, alpha, alpha);
    }

    /** The scabbard body running in from the mouth, with a gold cap at the mouth. */
    private void renderScabbardBody(VertexConsumer fog, Vec3 cam) {
        Vec3 mouth = scabbardMouth();
        Vec3 in = drawAxis();
        double feet = feetY();
        Vec3 deep = mouth.add(in.scale(bladeLen * 0.9));
        // The scabbard end is kept off the floor by a little more than the blade tip, so the blade
        // tip does not show through it.
        if (deep.y < feet + 0.08) deep = new Vec3(deep.x, feet + 0.08, deep.z);
        float a = 0.85f * fade;
        FxGeometry.cylinder(fog, cam, mouth, deep, (float) (bladeLen * 0.075), (float) (bladeLen * 0.05),
                8, SCABBARD, SCABBARD_DEEP, a, a);
        FxGeometry.sphereBand(fog, cam, mouth, in, (float) (bladeLen * 0.09), -(float) (Math.PI / 2), (float) (Math.PI / 2),
                2, 8, GOLD_DEEP, GOLD, a, a);
    }
}
