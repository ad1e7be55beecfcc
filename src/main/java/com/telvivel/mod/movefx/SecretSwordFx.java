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
 * A glass blade drawn out of the user's hand: the blade grows during the draw,
 * the user plants and a ground wave rises around the feet, one horizontal cut
 * strikes the target and leaves a sweep plane, then the blade fades out while
 * drips and sparks fall from it.
 */
final class SecretSwordFx extends AbstractMoveFx {

    /** Palette (ARGB). */
    private static final int GLASS = 0xFFBFEFFF;
    private static final int GLASS_DEEP = 0xFF6FB6CE;
    private static final int CORE = 0xFF3FD8C8;
    private static final int CORE_DEEP = 0xFF176C82;
    private static final int EDGE_WHITE = 0xFFFFFFFF;
    private static final int FOAM = 0xFFE8FFFF;
    private static final int TINT = 0xFF2C5A6E;

    /** Duration the phase ticks below are authored for; beat() rescales them
     *  onto the actual duration. */
    private static final int NOMINAL = 52;

    // Phase map in nominal ticks (ages are 1-based).
    private static final int DRAW_END = 16;     // blade fully drawn
    private static final int STEP_END = 26;     // heel plants, stance holds
    private static final int STROKE_TICKS = 6;  // length of the cut
    private static final float CONTACT_P = 0.5f; // fraction of the cut at which the hit lands
    private static final int SHED_START = 36;   // blade and plane start fading
    private static final int MOVE_END = 52;     // end of the fade

    // Curve constants.
    private static final double CUT_FROM = 0.95;     // start angle of the cut from the aim (rad)
    private static final double CUT_TO = -0.95;      // end angle of the cut from the aim (rad)
    private static final double CUT_DROP = 0.22;     // downward tilt at the end of the cut (rad)
    private static final int SUB_SAMPLES = 3;        // stroke samples recorded per tick
    private static final int MAX_SWEEP = 40;         // max recorded sweep segments

    private static final int BLADE_SECTIONS = 7;
    private static final float POINT_AT = 0.78f;     // section position where the point taper begins

    private static final int HELIX_POINTS = 14;      // points per helix strand
    private static final float HELIX_TURNS = 2.6f;

    private static final int WAVE_PANELS = 12;       // ground wave panels
    private static final float WAVE_HEIGHT = 0.35f;
    private static final int WAVE_FALL = 6;          // ticks for the wave to wither after the stance

    private static final int MAX_DRIPS = 10;         // drips alive at once
    private static final float SPRAY_SPAN = 1.15f;
    private static final int SPRAY_SLIVERS = 9;      // shards in the flash spray

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Swept {
        final Vec3 root;
        final Vec3 tip;

        Swept(Vec3 root, Vec3 tip) {
            this.root = root;
            this.tip = tip;
        }
    }

    /** A falling droplet. */
    private static final class Drip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float len;
        int age;
        int life;
    }

    private final Entity user;

    private final List<Swept> sweep = new ArrayList<>();
    private final List<Drip> drips = new ArrayList<>();

    private final double groundY;
    private final double bladeLen;

    private final int drawEnd;
    private final int stepEnd;
    private final int strokeTicks;
    private final int strokeEnd;
    private final int contactTick;
    private final int shedStart;
    private final int moveEnd;

    private Vec3 plantAt;
    private float planeAlpha;
    private float flash;

    private boolean set;
    private boolean stepped;
    private boolean cut;

    SecretSwordFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                  float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The ground height is taken once from the target box at construction. Everything lifted
        // or laid on the ground later uses this height.
        this.groundY = targetBox.minY;
        // A user with no entity falls back to 1.8. A user's height is raised to at least 1.0
        // before scaling, so a tiny hitbox can't shrink the blade below the clamp.
        double uh = user != null ? Math.max(1.0, drawnHeight(user)) : 1.8;
        // Blade length follows the user's height, clamped.
        this.bladeLen = Math.max(1.7, Math.min(4.0, uh * 1.15));

        this.drawEnd = Math.max(4, beat(DRAW_END));
        // Each phase boundary is clamped against the one before it, so with a short duration the
        // phases still stay in order with at least a few ticks each. For example, at duration 8,
        // beat(16)=2, drawEnd becomes 4 and stepEnd becomes 8.
        this.stepEnd = Math.max(drawEnd + 4, beat(STEP_END));
        this.strokeTicks = Math.max(3, beat(STROKE_TICKS));
        this.strokeEnd = stepEnd + strokeTicks;
        // The contact tick always lands at least one tick after stepEnd, and at or before
        // strokeEnd because CONTACT_P is at most 1. With strokeTicks 6 and CONTACT_P 0.5, the hit
        // lands at stepEnd+3.
        this.contactTick = stepEnd + Math.max(1, Math.round(strokeTicks * CONTACT_P));
        this.shedStart = Math.max(strokeEnd + 2, beat(SHED_START));
        // The fade gets at least 8 ticks, so bladeLive's divisor (moveEnd - shedStart - 4) stays
        // at 4 or more.
        this.moveEnd = Math.max(shedStart + 8, beat(MOVE_END));

        this.plantAt = feet();
    }

    /** Scale a nominal phase tick (authored for NOMINAL ticks) onto this
     *  instance's duration. */
    private int beat(int nominal) {
        // Float division keeps the scaling exact before rounding; at a 26-tick duration DRAW_END
        // 16 becomes round(16*26/52)=8. The result is never below 1, so a phase tick can't fall to
        // zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    private static float smooth(float k) {
        float c = clamp01(k);
        return c * c * (3f - 2f * c);
    }

    /** The user's as-drawn box, or a box around the source when the user is
     *  missing or removed. */
    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.2, 0.5), source.add(0.5, 0.4, 0.5));
    }

    /** Foot-level centre of the body box. */
    private Vec3 feet() {
        AABB b = body();
        return new Vec3(b.getCenter().x, b.minY + 0.03, b.getCenter().z);
    }

    /** The aim projected flat; a near-vertical aim falls back to +X. */
    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // For an aim straight up or down, the flat projection is nearly zero, so +X is used to
        // keep later cross products and angles defined.
        return f.lengthSqr() > 1.0E-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 flatSide() {
        Vec3 f = flatAim();
        return new Vec3(-f.z, 0, f.x);
    }

    /** The grip: slightly ahead of the source, never below mid-body. */
    private Vec3 hornRoot() {
        AABB b = body();
        Vec3 at = source.add(flatAim().scale(b.getXsize() * 0.12))
                .add(0, b.getYsize() * 0.1, 0);
        // The grip is never below the gut.
        return new Vec3(at.x, Math.max(at.y, b.minY + b.getYsize() * 0.45), at.z);
    }

    /** The blade's axis at tick {@code t}: raised during the draw, lowered to
     *  level through the stance, swept along the cut, then eased back to
     *  level until the shed starts. */
    private Vec3 hornAxis(float t) {
        Vec3 lying = flatAim();
        // During the draw the blade is raised toward the sky. The mix is 0.62 forward and 0.78 up
        // before normalizing, which is about 52 degrees above level.
        Vec3 up = flatAim().scale(0.62).add(UP.scale(0.78)).normalize();
        if (t <= drawEnd) {
            return up;
        }
        if (t <= stepEnd) {
            float k = smooth((t - drawEnd) / (float) Math.max(1, stepEnd - drawEnd));
            Vec3 v = up.scale(1 - k).add(lying.scale(k));
            // This guards normalize against a zero-length blend. The up and lying axes are never
            // opposite, so the guard is only a fallback.
            return v.lengthSqr() < 1.0E-9 ? lying : v.normalize();
        }
        if (t <= strokeEnd) {
            return strokeAxis(clamp01((t - stepEnd) / (float) strokeTicks));
        }
        // After the cut, the axis eases from the end of the stroke back to level over the span
        // from strokeEnd to shedStart. After shedStart, k stays at 1, so the blade lies level.
        float k = smooth((t - strokeEnd) / (float) Math.max(1, shedStart - strokeEnd));
        Vec3 v = strokeAxis(1f).scale(1 - k).add(lying.scale(k));
        return v.lengthSqr() < 1.0E-9 ? lying : v.normalize();
    }

    /** The blade's axis at stroke progress p: a horizontal arc from CUT_FROM
     *  to CUT_TO around the aim, tilting down by up to CUT_DROP. */
    private Vec3 strokeAxis(float p) {
        float e = smooth(p);
        // The cut sweeps from +0.95 rad to -0.95 rad about the flat aim, passing through the aim
        // at progress 0.5. This matches CONTACT_P.
        double a = CUT_FROM + (CUT_TO - CUT_FROM) * e;
        double drop = -CUT_DROP * e;
        Vec3 flat = flatAim().scale(Math.cos(a)).add(flatSide().scale(Math.sin(a)));
        return flat.scale(Math.cos(drop)).add(UP.scale(Math.sin(drop))).normalize();
    }

    /** 0 = no blade yet, 1 = full sword. Grows out of the grip during the
     *  draw, then fades out after the shed starts. */
    private float bladeLive(float t) {
        if (t <= drawEnd) {
            return smooth(t / (float) drawEnd);
        }
        if (t <= shedStart) {
            return 1f;
        }
        // The blade reaches zero 4 ticks before moveEnd, so it is gone before the plane finishes
        // fading.
        return Math.max(0f, 1f - (t - shedStart) / Math.max(1, moveEnd - shedStart - 4));
    }

    /** The blade's tip at tick t, kept above the ground. */
    private Vec3 bladeTip(float t) {
        Vec3 at = hornRoot().add(hornAxis(t).scale(bladeLen * bladeLive(t)));
        return lift(at);
    }

    private Vec3 lift(Vec3 at) {
        // Points are kept 0.1 above groundY, so blade tips and sweep points never sink below the
        // ground.
        return at.y < groundY + 0.1 ? new Vec3(at.x, groundY + 0.1, at.z) : at;
    }

    /** Records this tick's grip→tip segments of the cut for the sweep plane. */
    private void recordSweep() {
        Vec3 root = hornRoot();
        for (int i = 1; i <= SUB_SAMPLES; i++) {
            // Sub-sample times span the whole tick that ends at age, from (age-1)+1/3 to age. This
            // gives three evenly spaced points per tick, so the plane has no gaps between ticks.
            float sub = (age - 1) + i / (float) SUB_SAMPLES;
            // Progress is clamped, so the samples taken in the first tick of the cut (at or before
            // stepEnd) record the start angle.
            float p = clamp01((sub - stepEnd) / strokeTicks);
            Vec3 ax = strokeAxis(p);
            // The list is capped at MAX_SWEEP by dropping the oldest segment. The newest segments
            // are therefore always at the end, which renderPlane relies on for brightness.
            if (sweep.size() >= MAX_SWEEP) {
                sweep.remove(0);
            }
            sweep.add(new Swept(lift(root), lift(root.add(ax.scale(bladeLen)))));
        }
    }

    /** The plane keeps f of the sweep: intact until shed-start, then eaten
     *  from the grip outward. */
    private float planeFill(float t) {
        if (t <= shedStart) {
            return 1f;
        }
        return Math.max(0f, 1f - (t - shedStart) / Math.max(1, moveEnd - shedStart));
    }

    // ===================== simulation =====================

    private void spawnDrip(Vec3 at) {
        // New drips are ignored, not queued, once MAX_DRIPS are alive.
        if (drips.size() >= MAX_DRIPS) {
            return;
        }
        Drip d = new Drip();
        d.pos = at;
        d.prev = at;
        d.vel = new Vec3(0, -0.02, 0).add(jitter(0.012));
        d.len = 0.12f + rnd.nextFloat() * 0.18f;
        d.life = 8 + rnd.nextInt(6);
        drips.add(d);
    }

    private void advanceDrips() {
        Iterator<Drip> it = drips.iterator();
        while (it.hasNext()) {
            Drip d = it.next();
            d.prev = d.pos;
            d.vel = d.vel.add(0, -0.022, 0).scale(0.99);
            d.pos = d.pos.add(d.vel);
            if (d.pos.y <= groundY + 0.04) {
                d.pos = new Vec3(d.pos.x, groundY + 0.04, d.pos.z);
                d.vel = Vec3.ZERO;
                // A landed drip jumps forward to its last 3 ticks, so it rests briefly on the
                // ground and then expires. An age already past that point is kept.
                d.age = Math.max(d.age, d.life - 3); // lands, finishes out
            }
            // Age is incremented before the check, so a drip lives at most life ticks.
            if (++d.age >= d.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void onTick() {
        // The flash decays by 20% each tick. From 1 it drops below renderFlash's 0.03 cutoff after
        // about 16 ticks.
        flash *= 0.8f;

        // The world acknowledges the draw.
        if (age == 1) {
            sound(source, SoundEvents.CONDUIT_ACTIVATE, 0.65f, 1.7f);
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.7f, 1.45f);
        }

        // ---- the draw: the blade grows out of the grip ----
        if (age <= drawEnd) {
            gatherSelf(0.9f);
            Vec3 along = hornAxis(age);
            Vec3 at = hornRoot().add(along.scale(bladeLen * bladeLive(age) * rnd.nextDouble()));
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(0.1)), along.scale(0.05 + rnd.nextDouble() * 0.05)
                                .add(jitter(0.02)), 9 + rnd.nextInt(5), 0.05f,
                        rnd.nextBoolean() ? FOAM : CORE, GLASS, -0.002f, 0.93f);
            }
            if (age % 3 == 0) {
                float pr = (float) age / drawEnd;
                sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f, 0.9f + 0.7f * pr);
            }
            // The set flag makes the draw-complete burst fire once, even if onTick runs again at
            // the same age.
            if (age == drawEnd && !set) {
                set = true;
                flash = 1f;
                sound(bladeTip(age), SoundEvents.GLASS_PLACE, 0.75f, 1.55f);
                sound(bladeTip(age), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.8f);
                for (int i = 0; i < 12; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                            .add(jitter(0.3)).normalize();
                    mote(bladeTip(age), out.scale(0.07 + rnd.nextDouble() * 0.1),
                            10 + rnd.nextInt(6), 0.05f, FOAM, GLASS_DEEP, 0.01f, 0.92f);
                }
            }
            // Returning here keeps every later phase from running during the draw.
            return;
        }

        // ---- the heel plants; a ground bloom + faint report seal the step ----
        if (!stepped) {
            stepped = true;
            plantAt = feet();
            stompSelf(0f);
            sound(feet(), SoundEvents.WIND_CHARGE_THROW, 0.7f, 1.55f);
            sound(feet(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.4f, 1.85f);
            for (int i = 0; i < 10; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                mote(feet().add(Math.cos(a) * 0.3, 0.04, Math.sin(a) * 0.3),
                        new Vec3(Math.cos(a) * 0.05, 0.03 + rnd.nextDouble() * 0.03,
                                Math.sin(a) * 0.05),
                        10 + rnd.nextInt(6), 0.045f, FOAM, GLASS, 0.004f, 0.92f);
            }
        }

        // ---- the stance holds ----
        if (age > drawEnd && age <= stepEnd) {
            plantAt = feet();
            braceSelf(0.55f);
            if (age == stepEnd) {
                sound(bladeTip(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 2f);
            }
            mote(bladeTip(age).add(jitter(0.06)), jitter(0.015), 8, 0.045f,
                    EDGE_WHITE, CORE, 0f, 0.92f);
        }

        // ---- the cut starts ----
        if (age == stepEnd + 1) {
            thrustSelf(0f);
            sound(hornRoot(), SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.45f);
            sound(hornRoot(), SoundEvents.BREEZE_WHIRL, 0.55f, 1.8f);
        }

        // ---- the stroke cuts: record the sweep, tip sparks ----
        if (age > stepEnd && age <= strokeEnd) {
            recordSweep();
            planeAlpha = 1f;
            Vec3 tip = bladeTip(age);
            for (int i = 0; i < 3; i++) {
                mote(tip.add(jitter(0.08)), jitter(0.03), 7 + rnd.nextInt(5), 0.05f,
                        EDGE_WHITE, CORE, 0.002f, 0.9f);
            }
        }

        // ---- contact: strike the target, spray and drips ----
        if (age == contactTick && !cut) {
            cut = true;
            flash = 1f;
            strikeTarget(1.5f, React.SNAP);
            traumaNear(0.8f, 34.0);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 1.35f);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 0.85f, 1.6f);
            sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 0.8f, 1.2f);
            for (int i = 0; i < 26; i++) {
                Vec3 out = flatSide().scale((rnd.nextDouble() - 0.5) * 2.2)
                        .add(UP.scale((rnd.nextDouble() - 0.35) * 1.4))
                        .add(flatAim().scale((rnd.nextDouble() - 0.2) * 1.2)).normalize();
                mote(impactPoint.add(jitter(0.22)), out.scale(0.16 + rnd.nextDouble() * 0.3),
                        14 + rnd.nextInt(10), 0.065f, rnd.nextInt(3) == 0 ? EDGE_WHITE : FOAM,
                        GLASS_DEEP, 0.02f, 0.93f);
            }
            for (int i = 0; i < 5; i++) {
                spawnDrip(impactPoint.add(jitter(0.35)));
            }
        }

        // ---- shed: the plane fades; drips fall from the blade ----
        if (age > shedStart) {
            if (age == shedStart + 1) {
                sound(hornRoot(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.55f, 0.85f);
            }
            if (age % 4 == 0) {
                sound(hornRoot(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.35f,
                        1.2f + rnd.nextFloat() * 0.5f);
            }
            if (age % 2 == 0) {
                // Drips fall from somewhere between the grip and up to 85% of the way to the feet.
                spawnDrip(hornRoot().lerp(feet(), rnd.nextDouble() * 0.85).add(jitter(0.1)));
            }
            // Slow sparks sink somewhere between the grip and the feet.
            Vec3 run = hornRoot().lerp(feet(), rnd.nextDouble() * 0.9);
            mote(run.add(jitter(0.08)), new Vec3(0, -0.04, 0).add(jitter(0.02)),
                    10 + rnd.nextInt(6), 0.045f, GLASS, CORE_DEEP, 0.014f, 0.95f);
            // The plane fades by 4% per tick. Together with planeFill, this makes it dim and
            // shrink at the same time.
            planeAlpha *= 0.96f;
        }

        // Drips keep moving every tick after the draw, so drips from the contact tick fall even
        // before the shed.
        advanceDrips();
    }

    // ===================== render =====================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        renderHelix(buffer, cam, camLeft, camUp, t);
        renderBladeLight(buffer, cam, camLeft, camUp, t);
        renderBowWave(buffer, cam, t);
        renderPlane(buffer, cam, camLeft, camUp, t);
        renderDrips(buffer, cam, t);
        renderFlash(buffer, cam, camLeft, camUp, t);
    }

    /** Two counter-rotating strands spiralling along the blade while it is
     *  drawn, fading out shortly after. */
    private void renderHelix(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        // The helix stays visible for 2 ticks past the draw, fading linearly over those ticks.
        if (t > drawEnd + 2) {
            return;
        }
        float reveal = bladeLive(Math.min(t, drawEnd));
        if (reveal <= 0.03f) {
            return;
        }
        float a = (t <= drawEnd ? 1f : Math.max(0f, 1f - (t - drawEnd) / 2f)) * fade;
        Vec3 root = hornRoot();
        Vec3 ax = hornAxis(t);
        Vec3 u = ax.cross(UP);
        // When the axis is vertical, cross(UP) is degenerate, so flatSide is used as the first
        // basis vector.
        u = u.lengthSqr() < 1.0E-6 ? flatSide() : u.normalize();
        Vec3 v = ax.cross(u).normalize();
        float r = (float) (bladeLen * 0.075);

        for (int strand = 0; strand < 2; strand++) {
            double spin = strand == 0 ? 1 : -1;
            Vec3[] pts = new Vec3[HELIX_POINTS];
            for (int i = 0; i < HELIX_POINTS; i++) {
                double k = i / (double) (HELIX_POINTS - 1);
                double ang = spin * (k * HELIX_TURNS * Math.PI * 2 + t * 0.35)
                        + strand * Math.PI;
                double rad = r * (1.0 - k * 0.55); // thins toward the point
                pts[i] = root.add(ax.scale(bladeLen * reveal * k))
                        .add(u.scale(Math.cos(ang) * rad)).add(v.scale(Math.sin(ang) * rad));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    r * 0.9f, r * 0.2f, GLASS, CORE, 0.55f * a, 0.85f * a);
        }
    }

    /** The lit blade: a core prism plus glowing edge lines on both sides,
     *  brighter during the cut. */
    private void renderBladeLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                  Vector3f camUp, float t) {
        float live = bladeLive(t);
        if (live <= 0.04f) {
            return;
        }
        Vec3 root = hornRoot();
        Vec3 ax = hornAxis(t);
        Vec3 wide = bladeWide(ax);
        float len = (float) (bladeLen * live);
        Vec3 tip = lift(root.add(ax.scale(len)));
        float half = (float) (bladeLen * 0.085);
        // The blade is drawn at full brightness only during the stroke, and at 62% otherwise.
        float hot = (t > stepEnd && t <= strokeEnd) ? 1f : 0.62f;

        // Core prism, tapering toward the tip.
        FxGeometry.cylinder(buffer, cam, root, tip, half * 0.42f, half * 0.1f, 6,
                CORE_DEEP, CORE, 0.55f * hot * fade, 0.85f * hot * fade);

        // Glowing edges on both sides, converging toward the tip.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 a = root.add(wide.scale(half * s)).add(ax.scale(bladeLen * 0.05));
            Vec3 b = tip.add(wide.scale(half * 0.12 * s));
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, half * 0.5f,
                    GLASS, 0.28f * hot * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, half * 0.16f,
                    EDGE_WHITE, 0.9f * hot * fade);
        }
    }

    /** A perpendicular to the blade's axis for its flats. */
    private Vec3 bladeWide(Vec3 ax) {
        Vec3 w = ax.cross(UP);
        if (w.lengthSqr() < 1.0E-6) {
            // When the axis is vertical, the perpendicular is taken against flatSide instead. The
            // final check keeps a non-zero result in every case.
            w = ax.cross(flatSide()); // axis vertical
        }
        return w.lengthSqr() < 1.0E-6 ? flatSide() : w.normalize();
    }

    /** The ground wave: a half-ring of panels in front of the plant point,
     *  rising during the stance and spreading and sinking after the cut. */
    private void renderBowWave(VertexConsumer buffer, Vec3 cam, float t) {
        // The wave appears from the end of the draw until WAVE_FALL ticks after the stance. It
        // takes 3 ticks to rise fully.
        if (t < drawEnd || t > stepEnd + WAVE_FALL) {
            return;
        }
        float rise = clamp01((t - drawEnd) / 3f);
        float fall = t <= stepEnd ? 1f : Math.max(0f, 1f - (t - stepEnd) / WAVE_FALL);
        float a = rise * fall * fade;
        if (a <= 0.02f) {
            return;
        }
        // The ring widens as the wave falls.
        double r = 0.42 + 0.45 * (1f - fall);
        float h = WAVE_HEIGHT * fall;

        double base = Math.atan2(flatAim().z, flatAim().x);
        // The half-ring spans from -90 degrees to +90 degrees about the flat aim, so it stays in
        // front of the plant point.
        Vec3 prev = onWave(base - Math.PI / 2, r);
        for (int i = 1; i <= WAVE_PANELS; i++) {
            double u0 = (i - 1) / (double) WAVE_PANELS;
            double u1 = i / (double) WAVE_PANELS;
            Vec3 next = onWave(base - Math.PI / 2 + Math.PI * u1, r);
            // Panel height peaks at the middle of the ring, the aim direction, and drops to 45% at
            // the two ends.
            float h0 = h * (0.45f + 0.55f * (float) Math.sin(Math.PI * u0));
            float h1 = h * (0.45f + 0.55f * (float) Math.sin(Math.PI * u1));
            // Deep colour at the ground, foam at the crest.
            FxGeometry.quadShaded(buffer, cam,
                    prev.x, prev.y, prev.z, GLASS_DEEP, 0.3f * a,
                    next.x, next.y, next.z, GLASS_DEEP, 0.3f * a,
                    next.x, next.y + h1, next.z, FOAM, 0.85f * a,
                    prev.x, prev.y + h0, prev.z, FOAM, 0.85f * a);
            prev = next;
        }
    }

    /** The wave's ground point at angle ang, radius r, around the plant. */
    private Vec3 onWave(double ang, double r) {
        return new Vec3(plantAt.x + Math.cos(ang) * r, groundY + 0.03,
                plantAt.z + Math.sin(ang) * r);
    }

    /** The sweep plane: panels between the recorded grip→tip segments of the
     *  cut, plus a bright rail along the tips. */
    private void renderPlane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        // At least two segments are needed to span one panel.
        if (sweep.size() < 2 || planeAlpha <= 0.03f) {
            return;
        }
        float fill = planeFill(t);
        float a = planeAlpha * fade;
        if (a <= 0.02f) {
            return;
        }
        int n = sweep.size() - 1;

        // Body panels, drawn until the shed starts; newer segments are brighter.
        for (int i = 0; i < n && t <= shedStart; i++) {
            Swept s0 = sweep.get(i);
            Swept s1 = sweep.get(i + 1);
            float age0 = 1f - (float) i / n;
            float band = a * (0.2f + 0.55f * (1f - age0));
            // As fill drops, the inner edge moves from near the grip toward the tip. At fill 1 it
            // sits 8% of the way out, and at fill 0 it sits at the tip.
            Vec3 r0 = s0.root.lerp(s0.tip, 1.0 - fill * 0.92);
            Vec3 r1 = s1.root.lerp(s1.tip, 1.0 - fill * 0.92);
            FxGeometry.quadShaded(buffer, cam,
                    r0.x, r0.y, r0.z, GLASS_DEEP, band * 0.25f,
                    s0.tip.x, s0.tip.y, s0.tip.z, GLASS, band,
                    s1.tip.x, s1.tip.y, s1.tip.z, GLASS, band,
                    r1.x, r1.y, r1.z, GLASS_DEEP, band * 0.25f);
        }

        // The rail along the tips.
        Vec3[] rail = new Vec3[sweep.size()];
        for (int i = 0; i < sweep.size(); i++) {
            rail[i] = sweep.get(i).tip;
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, rail, 0.035f,
                (float) (bladeLen * 0.055), CORE, EDGE_WHITE, 0.3f * a, 0.95f * a);
    }

    /** Drips as small vertical shards, interpolated between ticks and fading
     *  with age. */
    private void renderDrips(VertexConsumer buffer, Vec3 cam, float t) {
        // pt is the partial-tick fraction, clamped to 0..1. It is used to interpolate drips
        // between their previous and current positions.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Drip d : drips) {
            float k = d.age / (float) d.life;
            float a = (1f - k * k) * fade;
            if (a <= 0.02f) {
                continue;
            }
            Vec3 at = d.prev.lerp(d.pos, pt);
            FxGeometry.shard(buffer, cam, at.add(0, d.len, 0), at, 0.035f,
                    GLASS, FOAM, 0.85f * a);
        }
    }

    /** The flash at the blade tip (after the draw) or at the impact point
     *  (after the cut): a camera-facing ring, an arc facing the aim, a fan of
     *  shards and a small star. */
    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        if (flash <= 0.03f) {
            return;
        }
        float k = 1f - flash;
        // Before the cut, the flash follows the blade tip. After the cut it stays at the impact
        // point.
        Vec3 at = cut ? impactPoint : bladeTip(t);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                (float) (0.4 + k * 2.4), 0.1f + 0.1f * flash, FOAM, 0.55f * flash * fade, 24);
        // An arc across the aim, widening as the flash fades.
        Vec3 out = flatAim();
        // The yaw is computed from the flat aim so the arc faces along the aim.
        float yaw = (float) Math.atan2(-out.x, out.z);
        double r = 0.25 + k * 1.35;
        FxGeometry.arc(buffer, cam, at.x, at.y, at.z, yaw, -1.15f, 1.15f,
                (float) r, 0.35f + k * 0.55f, FOAM, 0.55f * flash * fade, 14);
        for (int i = 0; i < SPRAY_SLIVERS; i++) {
            // The nine slivers are spread evenly from -1.15 rad to +1.15 rad. The i % 3 term tilts
            // them up, level and down in turn.
            double a = -SPRAY_SPAN + 2.0 * SPRAY_SPAN * i / (SPRAY_SLIVERS - 1);
            Vec3 way = out.scale(Math.cos(a)).add(flatSide().scale(Math.sin(a)))
                    .add(UP.scale(0.45 - 0.45 * (i % 3))).normalize();
            Vec3 root = lift(at.add(way.scale(r * 0.55)));
            Vec3 point = lift(at.add(way.scale(r * (1.0 + 0.6 * k))));
            FxGeometry.shard(buffer, cam, root, point, 0.05f, GLASS, FOAM, 0.9f * flash * fade);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                0.28f * flash, 0.07f, 4, GLASS, EDGE_WHITE, 0.28f * flash * fade, t * 0.18f);
    }

    // ===================== far-dark pass =====================

    /**
     * The blade's dark body: four-sided glass sections along the blade axis,
     * with a fuller middle tapering to a point.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float live = bladeLive(t);
        if (live <= 0.05f) {
            return;
        }
        Vec3 root = hornRoot();
        Vec3 ax = hornAxis(t);
        Vec3 wide = bladeWide(ax);
        // flat is the blade's thickness axis, perpendicular to both the axis and its width.
        Vec3 flat = ax.cross(wide).normalize();
        double len = bladeLen * live;
        float half = (float) (bladeLen * 0.085);
        float thick = half * 0.3f;

        float alpha = 0.42f * fade;
        Vec3 prev = root;
        // The first ring at the grip is narrower than the body, so the blade starts from a short
        // taper.
        float pw = half * 0.55f;
        float pt = thick * 0.6f;
        for (int i = 1; i <= BLADE_SECTIONS; i++) {
            double k = i / (double) BLADE_SECTIONS;
            Vec3 at = lift(root.add(ax.scale(len * k)));
            float w = half * sectionWidth((float) k);
            float th = thick * sectionWidth((float) k);
            glassRun(fog, cam, prev, at, wide, flat, pw, pt, w, th, alpha);
            prev = at;
            pw = w;
            pt = th;
        }
    }

    /** Shard taper with a fuller middle and a needle point past POINT_AT. */
    private static float sectionWidth(float k) {
        if (k <= POINT_AT) {
            // Up to POINT_AT, the width swells from 0.86 to 1.0 at mid-span and back to 0.86. Past
            // that point it tapers linearly to a floor of 0.04, so the tip keeps some width.
            return 0.86f + 0.14f * (float) Math.sin(k / POINT_AT * Math.PI);
        }
        return Math.max(0.04f, 0.86f * (1f - (k - POINT_AT) / (1f - POINT_AT)));
    }

    /** Four facet quads between consecutive diamond-shaped section rings;
     *  alternate faces use a lighter tint so the blade reads faceted. */
    private static void glassRun(VertexConsumer buf, Vec3 cam, Vec3 a, Vec3 b,
                                 Vec3 wide, Vec3 flat, float wA, float tA, float wB, float tB,
                                 float alpha) {
        // Ring corners go around in order: +wide, +flat, -wide, -flat. Consecutive pairs form the
        // four facets.
        Vec3[] ca = {a.add(wide.scale(wA)), a.add(flat.scale(tA)),
                a.subtract(wide.scale(wA)), a.subtract(flat.scale(tA))};
        Vec3[] cb = {b.add(wide.scale(wB)), b.add(flat.scale(tB)),
                b.subtract(wide.scale(wB)), b.subtract(flat.scale(tB))};
        for (int i = 0; i < 4; i++) {
            Vec3 p0 = ca[i];
            Vec3 p1 = ca[(i + 1) % 4];
            Vec3 q1 = cb[(i + 1) % 4];
            Vec3 q0 = cb[i];
            int c = (i % 2 == 0) ? TINT : FxGeometry.lerpColor(TINT, GLASS_DEEP, 0.6f);
            FxGeometry.quadFace(buf, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z,
                    q1.x, q1.y, q1.z, q0.x, q0.y, q0.z, c, alpha);
        }
    }
}
