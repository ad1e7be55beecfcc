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

/**
 * Pounce: the caster crouches, springs off a shove ring, pins the target and
 * clamps it with closing bands, leaving a print on the ground until release.
 *
 * <p>Layout:
 * <pre>
 *   0 ──────── CROUCH ──────── SPRING   crouch dust, self-thrust starts
 *   SPRING ───────────────────── PIN    shove ring, launch dust
 *   PIN ──────── BEAR ────────── OFF    strike, bands close, print holds
 *   OFF ─────────────────────── end     release, print fades
 * </pre>
 */
final class PounceFx extends AbstractMoveFx {

    // -----------------------------------------------------------------------
    // Palette
    // -----------------------------------------------------------------------
    private static final int CHITIN           = 0xFF4E8F3A;
    private static final int CHITIN_DARK      = 0xFF1E3D18;
    private static final int LIME             = 0xFFB6F05A;
    private static final int PALE             = 0xFFE6FFC8;
    private static final int DUST             = 0xFF6B6050;
    private static final int DUST_DARK        = 0xFF39332A;

    // -----------------------------------------------------------------------
    // Beats (38-tick nominal).
    // -----------------------------------------------------------------------
    private static final int NOMINAL            = 38;
    private static final int CROUCH_END         = 6;
    private static final int SPRING             = 7;
    private static final int PIN                = 20;
    private static final int OFF                = 30;
    /** Ticks the self-thrust stops short of the pin. */
    private static final int THRUST_TO_IMPACT   = 4;
    private static final int BANDS              = 3;
    private static final int BAND_SIDES         = 20;

    private static final float SHOVE_LIFE       = 16F;
    private static final float SHOVE_OPEN       = 3.0F;
    private static final float BAND_OPEN        = 1.26F;
    /** Where the clamp settles, relative to the victim's half-width. */
    private static final float BAND_SHUT        = 1.04F;

    /** Ring tessellation. */
    private static final int PLATE_SIDES        = 18;
    private static final int CONE_SIDES         = 12;
    private static final int PRINT_SIDES        = 18;

    /** How far the dust sits above the ground it was kicked up off. */
    private static final double FLOOR_LIFT      = 0.06D;

    /** Ground grit: falls slowly and is dragged down each tick. */
    private static final float GRIT_FALL        = 0.0016F;
    private static final float GRIT_DRAG        = 0.94F;
    private static final float SHED_FALL        = 0.026F;
    /** Squared per-tick motion of the centre below which the caster counts as still. */
    private static final double TRAVEL_FLOOR    = 1.0E-4D;

    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

    /** A shove ring left behind at the spring. */
    private static final class Shove {
        Vec3 at;
        Vec3 axis;
        float radius;
        int born;
    }

    private final Entity user;
    private final List<Shove> shoves = new ArrayList<>();


    // Beats, in ticks, scaled from the nominal layout at construction.
    private final int crouchEnd;
    private final int springTick;
    private final int pinTick;
    private final int offTick;
    private final float bandStep;


    /** Reach off the caster, re-measured every tick. */
    private double reachNow;
    /** Where the caster stands this tick, fetched from the world rather than assumed. */
    private Vec3 casterFloor;
    /** Where the caster's centre was last tick, to read which way it is travelling. */
    private Vec3 lastCentre;
    /** Ground point the launch kicks up from. */
    private Vec3 launchAt;
    /** The point of contact, the embed axis, and where the print settles. */
    private Vec3 pinAt;
    private Vec3 pinAxis = new Vec3(1.0D, 0.0D, 0.0D);
    private Vec3 printAt;

    /** Running phase magnitudes, integrated per tick. */
    private float crouch;
    private float pin;
    private float print;
    private float bear;

    private boolean opened;
    private boolean sprang;
    private boolean pinned;
    private boolean released;

    PounceFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;


        // Each beat is clamped against the one before it, so at any duration the order crouch end
        // < spring < pin < off holds even when scaling would collapse them. For example, with a
        // duration of 10, beat(6)=2, beat(7)=2 raised to 3, beat(20)=5 raised to 6, beat(30)=8
        // raised to 10.
        this.crouchEnd = Math.max(2, beat(CROUCH_END));
        this.springTick = Math.max(crouchEnd + 1, beat(SPRING));
        this.pinTick = Math.max(springTick + 3, beat(PIN));
        // The off beat leaves at least BANDS + 1 ticks after the pin so each band gets a start
        // tick before release.
        this.offTick = Math.max(pinTick + BANDS + 1, beat(OFF));
        // Ticks between band starts; at nominal timing (30 - 20) / 3 is about 3.33. The 1.5 floor
        // keeps drawBands from dividing by a tiny step when the pin-to-off gap is short.
        this.bandStep = Math.max(1.5F, (offTick - pinTick) / (float) BANDS);


        contactMove();
    }

    private int beat(int nominal) {
        // Scales a nominal tick onto this cast's duration, never below 1. For example, beat(20) at
        // duration 19 rounds 10.0 to 10, and at duration 57 gives 30.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Caster box, or a fixed box around the source once the caster is gone. */
    private AABB body() {
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.5D, 1.0D, 0.5D), source.add(0.5D, 0.5D, 0.5D));
        }
        return drawnBox(user);
    }

    /** The caster's posed box when there is one, otherwise its plain box. */
    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double measureReach() {
        AABB box = drawn();
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    /**
     * How far the caster reaches: the largest side of its box. reachNow is cached
     * in onTick; before the first tick it is measured directly.
     */
    private double reach() {
        // A zero cache means onTick has not run yet, so the box is measured live instead of
        // reporting zero reach.
        return reachNow > 0.0D ? reachNow : measureReach();
    }

    private Vec3 centre() {
        return drawn().getCenter();
    }

    /** Ground under the caster's leading foot. */
    private Vec3 launchFloor() {
        Vec3 foot = leadFoot(casterFloor != null ? casterFloor : casterGround());
        return groundAt(foot.x, foot.z);
    }

    /** Which way the caster is moving, read from their motion. */
    private Vec3 travel() {
        if (lastCentre != null) {
            Vec3 d = centre().subtract(lastCentre);
            // Below this squared step (0.01 blocks per tick) the motion is treated as noise and
            // the cast direction is used instead, so normalize never runs on a near-zero vector.
            if (d.lengthSqr() > TRAVEL_FLOOR) {
                return d.normalize();
            }
        }
        return dir;
    }

    private AABB victim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    // -----------------------------------------------------------------------
    // Simulation — once per tick.
    // -----------------------------------------------------------------------
    @Override
    protected void onTick() {
        // The pin flash decays every tick, including before it is set, so it fades on its own
        // after pinAct sets it to 1.
        pin *= 0.86F;
        // The reach and the floor are refreshed before any beat runs, so every act this tick uses
        // the same measurements.
        reachNow = measureReach();
        casterFloor = casterGround();

        if (age == 1) {
            open();
        }
        // The crouch coils over its own time, so it completes at every cast rate.
        if (age <= crouchEnd) {
            crouchAct();
        }
        if (age > crouchEnd) {
            crouch *= 0.9F;
        }
        // The sprang and pinned flags make each beat fire once, even if a tick skips past its
        // exact age.
        if (age >= springTick && !sprang) {
            springAct();
        }
        if (age >= pinTick && !pinned) {
            pinAct();
        }
        // The bands only work between the pin and release; once age reaches offTick, releaseAct
        // takes over every tick.
        if (pinned && age < offTick) {
            bearAct();
        }
        if (age >= offTick) {
            releaseAct();
        }

        // Stored last, so travel() in the next tick compares against this tick's centre.
        lastCentre = centre();
    }

    @Override
    protected void onMissed() {
        // Once pinned, re-anchor the impact and the print to the resolved target.
        if (pinned) {
            // Runs only after the pin, since before it pinAt and printAt are unset and pinAct will
            // read the resolved target itself.
            pinAt = impactPoint;
            printAt = groundAt(targetCenter.x, targetCenter.z);
        }
    }

    // -----------------------------------------------------------------------
    // Beat entries.
    // -----------------------------------------------------------------------
    private void open() {
        opened = true;
        launchAt = launchFloor();
        sound(centre(), SoundEvents.GRAVEL_BREAK, 0.45F, 0.7F);
        // The run itself, ending shortly before the pin.
        thrustSelf(Math.max(0, pinTick - 1 - THRUST_TO_IMPACT));
    }

    private void crouchAct() {
        // It climbs by 1/crouchEnd per tick, so it reaches 1 exactly at crouchEnd. The max(1)
        // guards the division, though crouchEnd is already at least 2.
        crouch = Math.min(1.0F, crouch + 1.0F / Math.max(1, crouchEnd));
        // Re-read every crouch tick so the dust and crouch ring follow the caster's lead foot
        // while it coils.
        launchAt = launchFloor();
        double r = reach() * 0.38D;
        for (int i = 0; i < 2; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0D);
            Vec3 at = launchAt.add(out.scale(r * (0.5D + rnd.nextDouble() * 0.7D)));
            puff(
                groundAt(at.x, at.z).add(0.0D, FLOOR_LIFT, 0.0D).add(jitter(0.08D)),
                out.scale(0.05D + rnd.nextDouble() * 0.03D).add(0.0D, 0.012D, 0.0D),
                18 + rnd.nextInt(8),
                0.17F,
                0.024F,
                DUST,
                0.24F,
                GRIT_FALL,
                GRIT_DRAG
            );
        }
        // Motes trickling down the caster's body as it coils.
        if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0.0D, -0.02D, 0.0D).add(jitter(0.015D)),
                10 + rnd.nextInt(5), 0.045F * scale, LIME, CHITIN, SHED_FALL, 0.94F);
        }
    }

    private void springAct() {
        sprang = true;

        Shove s = new Shove();
        // The axis comes from actual motion when the caster is moving, so the ring faces the way
        // the caster is heading, not only the aim.
        s.axis = travel();
        s.at = centre().subtract(s.axis.scale(reach() * 0.35D));   // behind the caster
        s.radius = (float) (reach() * 0.46D);
        s.born = age;
        shoves.add(s);

        sound(s.at, SoundEvents.PHANTOM_SWOOP, 0.8F, 1.55F);
        sound(s.at, SoundEvents.BREEZE_JUMP, 0.55F, 1.6F);

        // Launch dust kicked up around the take-off point.
        double r = reach() * 0.44D;
        for (int i = 0; i < 7; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0D);
            Vec3 at = launchAt.add(out.scale(r * (0.4D + rnd.nextDouble() * 0.8D)));
            puff(
                groundAt(at.x, at.z).add(0.0D, FLOOR_LIFT, 0.0D).add(jitter(0.1D)),
                out.scale(0.055D + rnd.nextDouble() * 0.035D).add(0.0D, 0.038D, 0.0D),
                20 + rnd.nextInt(10),
                0.2F,
                0.03F,
                DUST,
                0.26F,
                GRIT_FALL,
                GRIT_DRAG
            );
        }
    }

    private void pinAct() {
        // pinAt and printAt are first set here; the draw methods and releaseAct check them for
        // null until then.
        pinned = true;
        pin = 1.0F;
        print = 1.0F;
        bear = 0.0F;

        // Every point that follows rests on the body, or in the ground it stands on.
        pinAxis = travel();
        pinAt = impactPoint;
        printAt = groundAt(targetCenter.x, targetCenter.z);

        strikeTarget(1.0F, React.KNOCKDOWN);
        traumaNear(0.34F, 26.0D);

        sound(pinAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.95F, 1.05F);
        sound(pinAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7F, 0.9F);
        sound(pinAt, SoundEvents.SAND_BREAK, 0.6F, 0.8F);

        for (int i = 0; i < 22; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0D)
                .add(jitter(0.4D)).subtract(UP.scale(0.4D));
            // A near-zero mix of aim and jitter would not normalize, so the embed axis stands in.
            out = out.lengthSqr() < 1.0E-6D ? pinAxis : out.normalize();
            mote(onTargetBody(), out.scale(0.14D + rnd.nextDouble() * 0.26D),
                12 + rnd.nextInt(9), 0.062F * scale,
                rnd.nextBoolean() ? LIME : PALE, CHITIN, SHED_FALL, 0.95F);
        }

        // Dust thrown out around the victim's feet.
        AABB v = victim();
        double r = Math.max(v.getXsize(), v.getZsize()) * 0.55D;
        for (int i = 0; i < 11; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0D);
            Vec3 at = printAt.add(out.scale(r * (0.4D + rnd.nextDouble() * 0.9D)));
            puff(
                groundAt(at.x, at.z).add(0.0D, FLOOR_LIFT, 0.0D).add(jitter(0.1D)),
                out.scale(0.06D + rnd.nextDouble() * 0.04D).add(0.0D, 0.030D, 0.0D),
                22 + rnd.nextInt(10),
                0.23F,
                0.034F,
                DUST,
                0.28F,
                GRIT_FALL,
                GRIT_DRAG
            );
        }
    }

    private void bearAct() {
        // It rises by 1/(offTick - pinTick) per tick, reaching 1 around release. For example, at
        // nominal timing it rises 0.1 per tick.
        bear = Math.min(1.0F, bear + 1.0F / Math.max(1.0F, offTick - pinTick));
        // The print holds while the clamp works; it fades only after release.
        print = Math.max(0.45F, print);

        if (age % 3 == 0) {
            // A crack and a little dust kicked sideways with every notch of the clamp.
            sound(pinAt, SoundEvents.ROOTED_DIRT_BREAK, 0.34F, 0.62F);
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0D);
            Vec3 at = printAt.add(out.scale(Math.max(victim().getXsize(), victim().getZsize()) * 0.4D));
            puff(
                groundAt(at.x, at.z).add(0.0D, FLOOR_LIFT, 0.0D).add(jitter(0.06D)),
                out.scale(0.02D),
                24 + rnd.nextInt(8),
                0.16F,
                0.018F,
                DUST_DARK,
                0.24F,
                GRIT_FALL,
                GRIT_DRAG
            );
        }

        if (age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0.0D, -0.03D, 0.0D).add(jitter(0.008D)),
                14 + rnd.nextInt(6), 0.044F * scale, LIME, CHITIN_DARK, SHED_FALL, 0.96F);
        }
    }

    private void releaseAct() {
        // The release sounds and dust fire once, but the decay below runs on every tick from
        // offTick on.
        if (!released) {
            released = true;
            // Falls back to impactPoint in case the pin never set pinAt.
            sound(pinAt != null ? pinAt : impactPoint, SoundEvents.BREEZE_JUMP, 0.5F, 1.7F);
            sound(casterFloor, SoundEvents.WOOL_FALL, 0.38F, 1.4F);

            if (printAt != null) {
                double r = Math.max(victim().getXsize(), victim().getZsize()) * 0.5D;
                for (int i = 0; i < 8; i++) {
                    Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0D);
                    Vec3 at = printAt.add(out.scale(r * (0.5D + rnd.nextDouble() * 0.6D)));
                    puff(
                        groundAt(at.x, at.z).add(0.0D, FLOOR_LIFT, 0.0D).add(jitter(0.09D)),
                        out.scale(0.045D + rnd.nextDouble() * 0.03D).add(0.0D, 0.024D, 0.0D),
                        20 + rnd.nextInt(10),
                        0.19F,
                        0.028F,
                        DUST,
                        0.24F,
                        GRIT_FALL,
                        GRIT_DRAG
                    );
                }
            }
        }

        bear *= 0.86F;
        print *= 0.92F;
    }

    // -----------------------------------------------------------------------
    // Open render — keyed to the simulation, gated on opened.
    // -----------------------------------------------------------------------
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the first tick opens the effect, because the anchors are still
        // unset.
        if (fade <= 0.03F || !opened) {
            return;
        }
        drawCrouch(buffer, cam, camLeft, camUp, t);
        drawShoves(buffer, cam, camLeft, camUp, t);
        drawPin(buffer, cam, camLeft, camUp);
        drawBands(buffer, cam, t);
        drawPrint(buffer, cam);
    }

    private void drawCrouch(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (crouch <= 0.04F || launchAt == null) {
            return;
        }
        float r = (float) (reach() * (0.22D + crouch * 0.16D));
        FxGeometry.ring(buffer, cam, launchAt.x, launchAt.y + FLOOR_LIFT, launchAt.z,
            r, (float) (reach() * 0.12D), LIME, 0.28F * crouch * fade, PLATE_SIDES);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, launchAt.x, launchAt.y + reach() * 0.06D, launchAt.z,
            r * 0.5F, r * 0.13F, 4, PALE, LIME, 0.18F * crouch * fade, t * 0.09F);
    }

    private void drawShoves(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Each shove opens fast, then widens and fades out over its life.
        for (Shove s : shoves) {
            // t is a partial-tick age, so a shove born this tick can read slightly negative and is
            // skipped.
            float since = t - s.born;
            if (since < 0.0F) {
                continue;
            }
            float open = Math.min(1.0F, since / SHOVE_OPEN);        // erupt fast, then hang
            float left = Math.max(0.0F, 1.0F - since / SHOVE_LIFE); // linear remaining life
            if (left <= 0.02F) {
                continue;
            }
            // The scale eases up to 1 within 3 ticks, then grows toward 2 as its life runs out.
            // For example, at since = 8: open = 1, left = 0.5, k = 1.5.
            float k = open * (1.0F + (1.0F - left) * 1.0F);
            float a = left * left * fade;                           // quadratic fade to nothing

            // A disc facing along the travel axis, a cone trailing behind it, a rim ring
            // and a small star pop.
            FxGeometry.disc(buffer, cam, s.at, s.axis, s.radius * k, 18, PALE, LIME, 0.22F * a, 0.0F);
            FxGeometry.cylinder(buffer, cam, s.at.subtract(s.axis.scale(s.radius * 1.1D * k)), s.at,
                0.0F, s.radius * k, CONE_SIDES, CHITIN, LIME, 0.0F, 0.30F * a);
            FxGeometry.ringDir(buffer, cam, s.at.x, s.at.y, s.at.z, s.axis,
                s.radius * k, s.radius * 0.15F, PALE, 0.48F * a, 18);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, s.at.x, s.at.y, s.at.z,
                s.radius * 0.4F * open, s.radius * 0.10F, 4, PALE, LIME, 0.20F * a, t * 0.24F);
        }
    }

    private void drawPin(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (pin <= 0.03F || pinAt == null) {
            return;
        }
        float a = pin * fade;

        // Grows as the pin flash decays.
        float r = (float) (reach() * 0.36D) * (1.0F + (1.0F - pin) * 0.85F);

        // Flash disc at the contact point, facing along the embed axis, with a widening rim.
        FxGeometry.disc(buffer, cam, pinAt, pinAxis, r, 18, PALE, LIME, 0.50F * a, 0.08F * a);
        FxGeometry.ringDir(buffer, cam, pinAt.x, pinAt.y, pinAt.z, pinAxis,
            r * (1.05F + (1.0F - pin) * 1.2F), r * 0.17F, LIME, 0.46F * a, 18);

        // A tapering column driven down from the contact point.
        FxGeometry.cylinder(buffer, cam, pinAt, pinAt.subtract(UP.scale(r * 1.5D * (0.5F + (1.0F - pin)))),
            r * 0.60F, r * 0.12F, 12, LIME, CHITIN, 0.30F * a, 0.0F);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, pinAt.x, pinAt.y, pinAt.z,
            r * 0.55F, r * 0.12F, 4, PALE, LIME, 0.32F * a, pin * 0.5F);
    }

    private void drawBands(VertexConsumer buffer, Vec3 cam, float t) {
        if (bear <= 0.04F || !pinned) {
            return;
        }
        AABB v = victim();
        float wide = (float) Math.max(v.getXsize(), v.getZsize()) * 0.5F;

        // Three belts, staggered in time and height (46/31/16% of the victim's height),
        // each starting one band step after the previous.
        for (int i = 0; i < BANDS; i++) {
            // Band i starts i * bandStep ticks after the pin and closes over one bandStep.
            float since = t - pinTick - i * bandStep;
            if (since < 0.0F) {
                continue;
            }
            float close = Math.min(1.0F, since / bandStep);
            // Each band sinks a quarter of its height as it closes.
            double y = v.minY + v.getYsize() * (0.46D - i * 0.15D) * (1.0D - close * 0.25D);

            // Closing from an open ring onto its target; each later band settles tighter.
            float shut = BAND_SHUT + (BANDS - 1 - i) * 0.03F;
            // The radius goes from BAND_OPEN * wide down to shut * wide as close goes from 0 to 1.
            float r = wide * (BAND_OPEN - (BAND_OPEN - shut) * close);
            float a = bear * fade * (1.0F - i * 0.18F);

            FxGeometry.ringDir(buffer, cam, v.getCenter().x, y, v.getCenter().z, UP,
                r, wide * 0.16F, LIME, 0.42F * a, BAND_SIDES);
            // A thinner pale rim just under each band.
            FxGeometry.ringDir(buffer, cam, v.getCenter().x, y - wide * 0.05D, v.getCenter().z, UP,
                r * 1.06F, wide * 0.09F, PALE, 0.26F * a, BAND_SIDES);
        }
    }

    private void drawPrint(VertexConsumer buffer, Vec3 cam) {
        if (print <= 0.04F || printAt == null) {
            return;
        }
        AABB v = victim();
        float wide = (float) Math.max(v.getXsize(), v.getZsize()) * 0.5F;
        // Widens as the clamp bears down.
        float r = wide * (0.85F + bear * 0.75F);
        FxGeometry.ring(buffer, cam, printAt.x, printAt.y + FLOOR_LIFT, printAt.z,
            r, wide * 0.30F, LIME, 0.30F * print * fade, PRINT_SIDES);
        // A smaller, darker inner ring set a little lower.
        FxGeometry.ring(buffer, cam, printAt.x, printAt.y + FLOOR_LIFT * 0.5D, printAt.z,
            r * 0.55F, wide * 0.20F, CHITIN, 0.20F * print * fade, PRINT_SIDES);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The shadow pass stops as soon as the effect is dying, while the core pass keeps drawing
        // until the fade falls below 0.03.
        if (dying || fade <= 0.03F) {
            return;
        }

        // The crouch shadow under the caster.
        if (crouch > 0.04F && launchAt != null) {
            float r = (float) (reach() * (0.18D + crouch * 0.12D));
            FxGeometry.disc(fog, cam, launchAt.add(0.0D, FLOOR_LIFT * 0.5D, 0.0D), UP, r,
                18, DUST_DARK, DUST, 0.34F * crouch * fade, 0.0F);
        }

        // A dark dust disc under the print, widening as the clamp bears down.
        if (print > 0.04F && printAt != null) {
            AABB v = victim();
            float wide = (float) Math.max(v.getXsize(), v.getZsize()) * 0.5F;
            FxGeometry.disc(fog, cam, printAt.add(0.0D, FLOOR_LIFT * 0.5D, 0.0D), UP,
                wide * (0.70F + bear * 0.60F), 18, DUST_DARK, DUST, 0.38F * print * fade,
                0.05F * print * fade);
        }
    }
}
