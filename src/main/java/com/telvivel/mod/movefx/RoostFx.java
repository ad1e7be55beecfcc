package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Roost — feather.
 *
 * <p>The user drops in on spread wings, which push dust down from their tips.
 * On touchdown the wings fold while shedding feathers that drift to the
 * ground. A green light then rises in a ring around the user, and every
 * landed feather the spreading front reaches is briefly rekindled toward
 * green. The timeline is derived from {@value #NOMINAL} nominal ticks.</p>
 */
final class RoostFx extends AbstractSelfFx {

    private static final int GREEN = 0xFF6FD98C;
    private static final int PALE_GREEN = 0xFFD2F7C4;
    private static final int CREAM = 0xFFF6EFDC;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PERCH = 0xFFC08A4A;
    private static final int DUST = 0xFF6B5B45;
    private static final int WING_BROWN = 0xFF8A6A42;
    private static final int WING_DARK = 0xFF5A4530;

    /** Full arc in nominal (unscaled) ticks. */
    private static final int NOMINAL = 48;

    private static final int NOMINAL_TOUCH = 6;
    private static final int NOMINAL_FOLD_END = 14;
    private static final int NOMINAL_LIGHT_END = 32;
    private static final int NOMINAL_END = 48;

    private static final int RANK_PRIMARIES = 6;
    private static final int RANK_SECONDARIES = 5;
    private static final int RANK_COVERTS = 4;
    private static final int RIBS = 8;

    private static final int MAX_FEATHERS = 16;
    /** Shed interval while the light rises. */
    private static final int FEATHER_GATE = 3;
    private static final int FEATHER_LIFE = 46;
    /** Shedding stops this many ticks before the end. */
    private static final int SHED_LEAD = 18;

    private static final int KINDLE_TICKS = 6;

    private static final float HALF_PI = 1.5707963267948966f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * One shed feather: it sways down until it reaches {@code restY}, the
     * ground level captured when the effect started, then lies still and can
     * be kindled by the light front. {@code pos}/{@code prev} are kept for
     * partial-tick interpolation.
     */
    private static final class Feather {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double swayPhase;
        float spin;
        float spinRate;
        float length;
        float restY;
        int age;
        int kindle;                 // ticks of the relight glow left
        boolean kindled;            // already reached by the front
        boolean down;               // landed: no longer moves or spins
    }

    private final List<Feather> feathers = new ArrayList<Feather>();
    private final double groundY;

    private final int touchTick;   // the downwash meets the grass
    private final int foldEnd;     // the wings are fully folded
    private final int lightEnd;    // the light tide is full
    private final int endTick;

    private float touchPulse;
    private boolean landed;
    /** The wings have folded (one-shot). */
    private boolean settled;

    RoostFx(Entity user, Vec3 origin, float scale, int duration) {
        super(user, origin, scale, duration);
        // Ground level is fixed at the start origin, so feathers rest and rings draw there even if
        // the user moves afterwards.
        this.groundY = origin.y;
        this.touchTick = beat(NOMINAL_TOUCH);
        // Each later phase keeps a minimum gap from the one before, so short durations still order
        // touch < fold < light < end. Example: duration 24 gives touch 3, fold max(9, 7) = 9,
        // light max(19, 16) = 19, end max(27, 24) = 27.
        this.foldEnd = Math.max(this.touchTick + 6, beat(NOMINAL_FOLD_END));
        this.lightEnd = Math.max(this.foldEnd + 10, beat(NOMINAL_LIGHT_END));
        this.endTick = Math.max(this.lightEnd + 8, beat(NOMINAL_END));
    }

    /** Beat-derived tick at this duration. */
    private int beat(int nominal) {
        // Scales a nominal beat to the actual duration, never below tick 1. Example: at duration
        // 24, NOMINAL_TOUCH 6 gives round(6*24/48) = 3.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The user's sideways axis. */
    private Vec3 flank() {
        Entity target = targetEntity();
        if (target == null) {
            return new Vec3(1, 0, 0);
        }
        double rad = Math.toRadians(target.getYRot());
        return new Vec3(Math.cos(rad), 0, Math.sin(rad));
    }

    /** The user's horizontal look direction. */
    private Vec3 forward() {
        Entity target = targetEntity();
        if (target == null) {
            return new Vec3(0, 0, 1);
        }
        double rad = Math.toRadians(target.getYRot());
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    /** Base half wingspan from the body footprint. */
    private double halfSpan() {
        return Math.max(0.45, Math.max(body().getXsize(), body().getZsize()) * 0.5);
    }

    /** 1 while the wings are open, easing to 0 across the fold. */
    private float spread(float t) {
        if (t <= touchTick) {
            return 1f;
        }
        if (t >= foldEnd) {
            return 0f;
        }
        // Normalised fold progress from 0 at touchTick to 1 at foldEnd; the gap is at least 6
        // ticks, so this never divides by zero.
        float u = (t - touchTick) / (foldEnd - touchTick);
        // Smoothstep, eased at both ends, inverted so the wings start fully open and end fully
        // closed.
        return 1f - (u * u * (3f - 2f * u));
    }

    /** Wing beat before touchdown. */
    private double flap(float t) {
        return t < touchTick ? Math.sin(t * 0.85) * 0.4 : 0;
    }

    /** Height above the landing pose while still descending. */
    private double descent(float t) {
        if (t >= touchTick) {
            return 0;
        }
        // The clamp keeps the dive fraction in 0..1 for fractional render ticks; the square gives
        // a fast start and a soft arrival at the landing pose.
        float dive = Math.min(1f, Math.max(0f, t / touchTick));
        return height() * 0.9 * (1f - dive) * (1f - dive);
    }

    /** Wing root on the given side, lifted by the descent. */
    private Vec3 shoulder(int side, float t) {
        return center().add(flank().scale(side * halfSpan() * 0.72))
                .add(0, height() * 0.16 + descent(t), 0);
    }

    /**
     * Elbow ({@code tip} false) or wingtip position on the given side. As the
     * wings fold, both joints draw in and sweep back over the body.
     */
    private Vec3 wingJoint(int side, float t, boolean tip) {
        float open = spread(t);
        double clap = flap(t);
        double reach = halfSpan() * (0.55 + 1.55 * open);
        // The flap adds lift only in proportion to how open the wing is, so a folded wing never
        // beats.
        double lift = height() * (0.10 + 0.42 * open) + clap * height() * 0.50 * open;
        // Sweep grows as the wings close, which pulls both joints back over the body.
        double sweep = halfSpan() * (1.35 - 1.05 * open);
        Vec3 root = shoulder(side, t);
        if (!tip) {
            return root.add(flank().scale(side * reach * 0.52))
                    .add(0, lift * 0.72 + height() * 0.10 * open, 0)
                    .subtract(forward().scale(sweep * 0.30));
        }
        return root.add(flank().scale(side * reach))
                .add(0, lift, 0)
                .subtract(forward().scale(sweep));
    }

    @Override
    protected void onTick() {
        // Decays the touchdown pulse by 16% per tick; after about 18 ticks it falls below the 0.05
        // used to drop the shock ring.
        touchPulse *= 0.84f;

        // The opening flap, once.
        if (age == 1) {
            sound(center(), SoundEvents.PHANTOM_FLAP, 0.55f, 0.9f);
            sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.35f, 0.8f);
        }
        if (age < touchTick) {
            if (age % 3 == 0) {
                sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.22f, 0.70f + rnd.nextFloat() * 0.4f);
            }
            downwash();
        }
        // The landed flag makes touchdown fire only once even if this tick is visited again.
        if (age == touchTick && !landed) {
            touchDown();
        }

        // The fold: feathers loosen as the wings close.
        if (age > touchTick && age <= foldEnd && age % 2 == 0) {
            sound(center(), SoundEvents.WOOL_HIT, 0.18f, 1.0f + rnd.nextFloat() * 0.4f);
            shedFeather();
        }

        // Wings folded: a small sway and the light begins.
        if (age == foldEnd && !settled) {
            settled = true;
            swaySelf(2, 18f);
            sound(center(), SoundEvents.WOOL_PLACE, 0.35f, 1.0f);
            beginLight();
        }

        // The light tide rises, feathers keep shedding and motes climb.
        if (age > foldEnd && age <= lightEnd) {
            gatherSelf(0.45f);
            float tide = tide(age);
            if (age % 4 == 0) {
                sound(center(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.16f, 0.9f + tide * 0.8f);
            }
            if (age % FEATHER_GATE == 0) {
                shedFeather();
            }
            Vec3 c = feet();
            for (int i = 0; i < 2; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(c, (float) (halfSpan() * 1.05), ang).add(0, 0.08, 0);
                Vec3 vel = new Vec3(0, 0.055 + rnd.nextDouble() * 0.05, 0).add(jitter(0.012));
                mote(at, vel, 14 + rnd.nextInt(8), 0.045f, rnd.nextBoolean() ? PALE_GREEN : CREAM,
                        GREEN, -0.002f, 0.96f);
            }
        }
        if (age == lightEnd) {
            sound(center(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.3f, 1.3f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.25f, 1.2f);
        }

        // The fade-out: a few more feathers, sparser, until shortly before the end.
        if (age > lightEnd && age <= endTick - SHED_LEAD && age % 6 == 0) {
            shedFeather();
        }

        // Landed feathers the front has reached catch a green glow.
        kindleFallen();
        advanceFeathers();
    }

    /** Dust and motes pushed down from each wingtip while descending. */
    private void downwash() {
        for (int side = -1; side <= 1; side += 2) {
            Vec3 tip = wingJoint(side, age, true);
            Vec3 vel = new Vec3(0, -0.06, 0).add(flank().scale(side * 0.03));
            puff(tip.add(jitter(0.12)), vel, 16 + rnd.nextInt(6), 0.20f, 0.03f, DUST, 0.16f);
            mote(tip.add(jitter(0.10)), new Vec3(0, -0.05, 0).add(jitter(0.02)), 10, 0.04f,
                    CREAM, WHITE, 0.004f, 0.95f);
        }
    }

    /** Landing: impact sounds, a ring of dust and a first burst of feathers. */
    private void touchDown() {
        landed = true;
        touchPulse = 1.0f;
        stompSelf(0.0f);

        Vec3 c = feet();
        sound(c, SoundEvents.WOOL_FALL, 0.7f, 0.7f);
        sound(c, SoundEvents.GRASS_PLACE, 0.5f, 0.8f);
        sound(c, SoundEvents.SAND_STEP, 0.4f, 0.6f);
        traumaNear(0.10f, 16);

        // Dust kicked outward along the ground.
        for (int i = 0; i < 12; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = c.add(out.scale(halfSpan() * 0.5)).add(0, 0.06, 0);
            Vec3 vel = out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.015, 0);
            puff(at, vel, 18 + rnd.nextInt(8), 0.24f, 0.035f, DUST, 0.26f);
        }

        for (int i = 0; i < 4; i++) {
            shedFeather();
        }
    }

    private void beginLight() {
        Vec3 c = feet();
        sound(c, SoundEvents.BONE_MEAL_USE, 0.5f, 1.2f);
        sound(c, SoundEvents.SCULK_CATALYST_BLOOM, 0.3f, 1.4f);
        sound(c, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.35f, 0.9f);
    }

    /** Light tide: a single eased rise from foldEnd to lightEnd. */
    private float tide(float t) {
        if (t <= foldEnd) {
            return 0f;
        }
        // foldEnd and lightEnd are at least 10 ticks apart, so the divisor is never zero.
        float k = (t - foldEnd) / (lightEnd - foldEnd);
        if (k >= 1f) {
            return 1f;
        }
        return k * k * (3f - 2f * k);
    }

    /** The tide up to lightEnd, then a linear fade to zero at endTick. */
    private float held(float t) {
        if (t <= lightEnd) {
            return tide(t);
        }
        // Fades linearly from lightEnd to endTick, with at least 8 ticks between them. Example:
        // with lightEnd 32 and endTick 48, t = 40 gives 0.5.
        return Math.max(0f, 1f - (t - lightEnd) / (endTick - lightEnd));
    }

    /** Releases one feather from a random elbow or wingtip, up to the cap. */
    private void shedFeather() {
        // Cap on live feathers; extra shed requests are dropped rather than queued, and slots free
        // up only as feathers expire.
        if (feathers.size() >= MAX_FEATHERS) {
            return;
        }
        int side = rnd.nextBoolean() ? 1 : -1;
        Vec3 from = wingJoint(side, age, rnd.nextBoolean())
                .add(jitter(halfSpan() * 0.25));
        Feather f = new Feather();
        f.pos = from;
        f.prev = from;
        double fall = 0.045 + rnd.nextDouble() * 0.02;
        // Fall speed scales with body height, though never below the base rate, so larger bodies
        // shed feathers that fall faster.
        f.vel = new Vec3((rnd.nextDouble() - 0.5) * 0.02, -fall * Math.max(1.0, height()),
                (rnd.nextDouble() - 0.5) * 0.02);
        f.swayPhase = rnd.nextDouble() * Math.PI * 2;
        f.spin = rnd.nextFloat() * (float) Math.PI * 2;
        f.spinRate = (rnd.nextBoolean() ? 1 : -1) * (0.05f + rnd.nextFloat() * 0.06f);
        f.length = (float) (halfSpan() * (0.30 + rnd.nextDouble() * 0.22));
        // Rests just above the ground level captured when the effect started.
        f.restY = (float) (groundY + 0.03 + rnd.nextDouble() * 0.02);
        feathers.add(f);

        if (age % 5 == 0) {
            sound(from, SoundEvents.WOOL_FALL, 0.12f, 1.4f + rnd.nextFloat() * 0.3f);
        }
    }

    /**
     * The light front spreads outward from the feet with the tide; each landed
     * feather inside it is kindled once and glows for {@link #KINDLE_TICKS}.
     */
    private void kindleFallen() {
        float tide = tide(age);
        // Before the fold ends the tide is 0, so nothing is kindled and the loop is skipped.
        if (tide <= 0f) {
            return;
        }
        Vec3 c = feet();
        // Front radius grows to 2.4 half-spans at full tide and stays there; the test is
        // horizontal only and compares squared distances to avoid a square root.
        double front = halfSpan() * 2.4 * tide;
        for (Feather f : feathers) {
            // Only landed feathers can be kindled, and only once.
            if (!f.down || f.kindled) {
                continue;
            }
            double dx = f.pos.x - c.x;
            double dz = f.pos.z - c.z;
            if (dx * dx + dz * dz <= front * front) {
                // The kindled flag prevents the glow from restarting on later ticks while the
                // feather stays inside the front.
                f.kindled = true;
                f.kindle = KINDLE_TICKS;
            }
        }
    }

    private void advanceFeathers() {
        Iterator<Feather> it = feathers.iterator();
        while (it.hasNext()) {
            Feather f = it.next();
            // Saving prev before moving lets loose() interpolate between the last two positions by
            // partial tick.
            f.prev = f.pos;
            if (f.kindle > 0) {
                f.kindle--;
            }
            // A landed feather keeps its place until it expires.
            if (!f.down) {
                f.swayPhase += 0.22;
                Vec3 sway = new Vec3(Math.cos(f.swayPhase) * 0.018, 0,
                        Math.sin(f.swayPhase * 0.8) * 0.018);
                f.pos = f.pos.add(f.vel).add(sway);
                f.spin += f.spinRate;
                // Clamped to restY on crossing, so a landed feather never sinks below its rest
                // height.
                if (f.pos.y <= f.restY) {
                    f.pos = new Vec3(f.pos.x, f.restY, f.pos.z);
                    f.down = true;
                    f.spinRate = 0;
                }
            }
            // Feathers expire by total age, whether or not they have landed, so one that is still
            // falling can vanish in mid-air.
            if (++f.age >= FEATHER_LIFE) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        downwashCurls(buffer, cam, camLeft, camUp, t);
        perch(buffer, cam, t);
        risingLight(buffer, cam, t);
        loose(buffer, cam, camLeft, camUp, t);
    }

    /**
     * Air curls from each wingtip down to the ground around the feet, drawn
     * while descending and fading out over four ticks after touchdown.
     */
    private void downwashCurls(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The four ticks here match the tone fade below, so drawing stops once tone reaches 0.
        if (t > touchTick + 4) {
            return;
        }
        float tone = t <= touchTick ? 1f : Math.max(0f, 1f - (t - touchTick) / 4f);
        if (tone <= 0.02f) {
            return;
        }
        Vec3 c = feet();
        Vec3 fwd = forward();
        for (int side = -1; side <= 1; side += 2) {
            Vec3 tip = wingJoint(side, t, true);
            // Two swirl arms curling in opposite directions below the tip.
            for (int arm = 0; arm < 2; arm++) {
                double spin = arm == 0 ? 1 : -1;
                Vec3[] pts = new Vec3[6];
                for (int i = 0; i < pts.length; i++) {
                    double frac = i / (double) (pts.length - 1);
                    double ang = side * Math.PI * 0.5 + spin * frac * 2.2
                            + t * 0.10;
                    Vec3 ground = MoveFxDraw.onFlatRing(c, (float) (halfSpan() * (0.6 + 0.8 * frac)), ang);
                    // The square of frac keeps each arm close to the tip at first and lets it bend
                    // toward the ground near its end.
                    pts[i] = tip.lerp(new Vec3(ground.x, c.y + 0.1, ground.z), frac * frac)
                            .subtract(fwd.scale(frac * halfSpan() * 0.7));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (halfSpan() * 0.26),
                        0.02f, CREAM, WHITE, 0.32f * tone * fade, 0f);
            }
        }
    }

    /**
     * The wings: two tapered bones per side (shoulder to elbow, elbow to tip)
     * with three ranks of feather shards hanging behind them.
     */
    @Override
    protected void renderDark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float open = spread(t);
        float tone = 0.95f * fade;
        if (tone <= 0.02f) {
            return;
        }
        for (int side = -1; side <= 1; side += 2) {
            Vec3 shoulder = shoulder(side, t);
            Vec3 elbow = wingJoint(side, t, false);
            Vec3 tip = wingJoint(side, t, true);

            // The bones: dark at the shoulder, cream toward the tip.
            float bone = (float) (halfSpan() * 0.085);
            FxGeometry.cylinder(buffer, cam, shoulder, elbow, bone * 1.0f, bone * 0.75f,
                    5, WING_DARK, WING_BROWN, tone, tone);
            FxGeometry.cylinder(buffer, cam, elbow, tip, bone * 0.75f, bone * 0.35f,
                    5, WING_BROWN, CREAM, tone, tone * 0.9f);

            // The feather mass: six primaries toward the tip, secondaries along
            // the middle, and shorter coverts nearest the body.
            rank(buffer, cam, side, shoulder, elbow, tip, RANK_PRIMARIES,
                    1.0, 0, 0.5, 1.0, open, tone);
            rank(buffer, cam, side, shoulder, elbow, tip, RANK_SECONDARIES,
                    0.75, 1, 0.25, 0.7, open, tone * 0.95f);
            rank(buffer, cam, side, shoulder, elbow, tip, RANK_COVERTS,
                    0.45, 2, 0.0, 0.4, open, tone * 0.9f);
        }
    }

    /**
     * One rank of feather shards spaced along the wing between {@code t0} and
     * {@code t1}, each rank stepped further back, shortening and drooping as
     * the wing folds.
     */
    private void rank(VertexConsumer buffer, Vec3 cam, int side, Vec3 shoulder, Vec3 elbow, Vec3 tip,
                      int ribs, double lenScale, int rankIdx, double t0, double t1, float open, float tone) {
        Vec3 fwd = forward();
        Vec3 sweepDir = flank();
        // Ranks step back along the sweep — never a flat row of chevrons.
        Vec3 step = fwd.scale(-halfSpan() * 0.12 * rankIdx);
        // Shards run along the bone from t0 to t1, with s = 0 at the shoulder, 0.5 at the elbow
        // and 1 at the tip. Example: primaries with 6 ribs over 0.5..1 sit at s = 0.5, 0.6, ...,
        // 1.0.
        for (int i = 0; i < ribs; i++) {
            // With a single rib the span would divide by zero, so that rib is placed at the
            // midpoint of the range.
            double s = ribs == 1 ? (t0 + t1) * 0.5 : t0 + (t1 - t0) * i / (ribs - 1);
            // Two linear pieces map s onto the bent wing: the first half follows shoulder to
            // elbow, the second elbow to tip.
            Vec3 onBone = s <= 0.5 ? shoulder.lerp(elbow, s * 2) : elbow.lerp(tip, (s - 0.5) * 2);
            Vec3 base = onBone.add(step);
            // Mostly trailing, with a slight outward bend, tipping further
            // downward as the wing folds.
            Vec3 dir = fwd.scale(-(0.55 + 0.45 * s))
                    .add(sweepDir.scale(side * (0.10 + 0.30 * s) * open))
                    .add(0, -0.22 - 0.30 * (1f - open), 0);
            // Feathers further out along the wing are longer.
            double reach = halfSpan() * (0.34 + 0.52 * s);
            // A folded wing keeps 42% of its feather length.
            reach *= 0.42 + 0.58 * open;
            reach *= lenScale;
            Vec3 tipPt = base.add(dir.normalize().scale(reach));
            float w = (float) (halfSpan() * 0.055 * lenScale);
            FxGeometry.shard(buffer, cam, base, tipPt, w, WING_BROWN, CREAM, tone);
        }
    }

    /** Ground rings at the landing spot, with an expanding shock ring right after touchdown. */
    private void perch(VertexConsumer buffer, Vec3 cam, float t) {
        if (!landed) {
            return;
        }
        Vec3 c = feet();
        float held = held(t);
        // The rings swell by up to 35% with the touchdown pulse and settle back as it decays.
        float reach = (float) (halfSpan() * (1.05 + 0.35 * touchPulse));

        FxGeometry.ring(buffer, cam, c.x, groundY + 0.04, c.z, reach, 0.22f, PERCH,
                (0.28f + 0.35f * touchPulse + 0.12f * held) * fade, 30);
        FxGeometry.ring(buffer, cam, c.x, groundY + 0.05, c.z, reach * 0.62f, 0.14f, CREAM,
                (0.16f + 0.25f * touchPulse) * fade, 24);
        if (touchPulse > 0.05f) {
            FxGeometry.ring(buffer, cam, c.x, groundY + 0.05, c.z,
                    reach * (1.2f + (1f - touchPulse) * 1.6f), 0.18f, PERCH,
                    0.3f * touchPulse * fade, 28);
        }
    }

    /**
     * The rising light: a slowly turning ring of columns around the user that
     * grows with the tide, a band at their top with fading rings trailing
     * below it, and a cap over the head once the tide is full.
     */
    private void risingLight(VertexConsumer buffer, Vec3 cam, float t) {
        float tide = tide(t);
        float held = held(t);
        if (held <= 0.02f) {
            return;
        }
        Vec3 c = feet();
        double r = halfSpan() * 1.12;
        // Column height follows the tide but never drops below 0.10, so columns stay visible
        // during the fade.
        double groundLift = Math.max(0.10, height() * tide);
        float breathe = 0.86f + 0.14f * (float) Math.sin(t * 0.30);

        // Each column has a narrow lower part and a wider upper part that
        // tapers to its top.
        double neckLift = Math.max(0.02, groundLift - height() * 0.10);
        for (int i = 0; i < RIBS; i++) {
            // Eight columns spaced π/4 apart make a full circle; this depends on RIBS being 8.
            double angle = (Math.PI * 0.25) * i + t * 0.018;
            Vec3 low = MoveFxDraw.onFlatRing(c, (float) (r * 0.96), angle).add(0, 0.05, 0);
            Vec3 neck = low.add(0, neckLift, 0);
            Vec3 high = low.add(0, groundLift, 0);
            FxGeometry.cylinder(buffer, cam, low, neck, 0.042f, 0.056f,
                    4, GREEN, PALE_GREEN, 0.40f * held * breathe * fade, 0.55f * held * fade);
            FxGeometry.cylinder(buffer, cam, neck, high, 0.08f, 0.026f,
                    5, PALE_GREEN, WHITE, 0.75f * held * breathe * fade, 0.28f * held * fade);
        }

        Vec3 leaves = new Vec3(c.x, c.y + 0.05 + groundLift, c.z);
        FxGeometry.sphereBand(buffer, cam, leaves, UP, (float) (r * 1.05),
                -0.25f, 0.25f, 2, 20, GREEN, PALE_GREEN,
                0.55f * held * breathe * fade, 0.30f * held * fade);

        // Fainter rings trailing below the top, skipped near the ground.
        for (int drift = 0; drift < 3; drift++) {
            double ghostY = c.y + 0.05 + groundLift - drift * height() * 0.13;
            // Trailing rings that would fall near or below the ground are skipped instead of
            // clamped.
            if (ghostY <= c.y + 0.11) {
                continue;
            }
            // Alpha for the trailing rings: 0.62 at the top ring, then 0.19 and 0.12 for the two
            // below.
            float ghostAlpha = (drift == 0 ? 0.62f : 0.26f - drift * 0.07f)
                    * held * breathe * fade;
            FxGeometry.ring(buffer, cam, c.x, ghostY, c.z, (float) r,
                    drift == 0 ? 0.26f : 0.15f, drift == 0 ? PALE_GREEN : GREEN,
                    ghostAlpha, 28);
        }

        // The cap over the head only once the tide is full.
        if (tide >= 1f) {
            Vec3 grace = head().add(0, 0.02, 0);
            FxGeometry.sphereBand(buffer, cam, grace, UP, (float) (r * 0.95), 0.60f, HALF_PI,
                    2, 18, PALE_GREEN, WHITE, 0.34f * held * fade, 0.18f * held * fade);
        }
    }

    /** Draws the shed feathers, interpolated by partial tick. */
    private void loose(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // t is age plus the partial tick; clamping keeps frac in 0..1 so interpolation never
        // overshoots.
        float frac = Math.max(0f, Math.min(1f, t - age));
        for (Feather f : feathers) {
            Vec3 at = f.prev.lerp(f.pos, frac);
            float lifeFrac = f.age / (float) FEATHER_LIFE;
            float km = f.kindle / (float) KINDLE_TICKS;
            // The fade with age only begins once the feather has landed.
            float a = (f.down ? (1f - lifeFrac) * 0.8f : 1f) * (0.85f + 0.5f * km) * fade;
            if (a <= 0.02f) {
                continue;
            }
            // A landed feather has spinRate 0, so this extrapolation leaves it unchanged.
            float spin = f.spin + f.spinRate * frac;
            // Kindled feathers tint from cream toward green.
            int tint = FxGeometry.lerpColor(CREAM, GREEN, km);
            drawFeather(buffer, cam, camLeft, camUp, at, spin, f.length, f.down, a, tint);
        }
    }

    /**
     * One feather: a tapered shaft with a vane on each side and a small spark
     * at its middle. It lies flat once landed and tilts downward while falling.
     */
    private void drawFeather(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             Vec3 at, float spin, float len, boolean down, float alpha, int tint) {
        Vec3 axis = down
                ? new Vec3(Math.cos(spin), 0, Math.sin(spin))
                : new Vec3(Math.cos(spin), -0.45, Math.sin(spin)).normalize();
        // The fallback covers a degenerate cross product; the flat and tilted axes used here
        // always have a horizontal part, so it guards only against rounding.
        Vec3 widthAxis = axis.cross(UP);
        if (widthAxis.lengthSqr() < 1.0e-6) {
            widthAxis = new Vec3(camLeft.x, 0, camLeft.z).normalize();
        } else {
            widthAxis = widthAxis.normalize();
        }
        Vec3 quill = at.subtract(axis.scale(len * 0.5));
        Vec3 tipPt = at.add(axis.scale(len * 0.5));

        // Shaft.
        float vane = len * 0.28f;
        FxGeometry.cylinder(buffer, cam, quill, tipPt, len * 0.035f, len * 0.012f, 4, tint, WHITE, alpha, alpha * 0.8f);

        // Vane on each side of the shaft.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 inner = quill.add(axis.scale(len * 0.18));
            Vec3 wide = quill.add(axis.scale(len * 0.45)).add(widthAxis.scale(side * vane));
            Vec3 mid = quill.add(axis.scale(len * 0.80)).add(widthAxis.scale(side * vane * 0.62f));
            FxGeometry.quadFace(buffer, cam,
                    inner.x, inner.y, inner.z, wide.x, wide.y, wide.z, mid.x, mid.y, mid.z,
                    tipPt.x, tipPt.y, tipPt.z, tint, alpha * 0.75f);
        }
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, len * 0.10f, WHITE, tint, alpha * 0.35f);
    }
}
