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

final class AcrobaticsFx extends AbstractMoveFx {

    // Palette (ARGB).
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE  = 0xFFE9F7FF;
    private static final int SKY   = 0xFFAFD9FF;
    // DUST (take-off scuff + landing puffs).
    private static final int DUST  = 0xFF6E6252;

    // Nominal beats (ticks) at 42t. Only the relative spacing matters;
    // beat() re-fits them to the effect's actual duration.
    private static final int NOMINAL     = 42;
    private static final int LIFT_END    = 6;    // the "lift" pose (t 0..6)
    private static final int TURN_FIRST  = 8;    // first camber hauled (t ~8)
    private static final int TURN_STEP   = 5;    // ~5 ticks between turns
    private static final int TURNS       = 3;
    private static final int LAND        = 22;   // touchdown (t ~22)
    private static final int ALIGHT      = 28;   // settle to feet (t ~28)

    // Ticks between the end of the self-thrust and the touchdown.
    private static final int THRUST_TO_IMPACT = 4;

    // A camber is a trailing arc of white/periwinkle that opens, rides,
    // and fades.
    private static final float CAMBER_OPEN = 3.0F;
    private static final float CAMBER_LIFE = 20.0F;
    private static final int   CAMBER_SIDES = 18;
    private static final int   CONE_SIDES = 12;
    private static final int   CAMBER_GLINTS = 7;
    private static final int   PLATE_SIDES = 20;
    private static final int   SCUFF_SIDES = 18;

    // Proportions (× measured reach).
    private static final float PASS_REACH = 1.8F;    // a pass flies past, not onto

    private static final double FLOOR_LIFT   = 0.06;
    private static final double TRAVEL_FLOOR = 1.0e-4;

    private final Entity user;

    private static final class Camber {
        Vec3  at;      // ring centre: ahead of the caster at turn time
        Vec3  axis;    // travel direction at turn time — the ring's facing
        float radius;
        int   born;
    }
    private final List<Camber> cambers = new ArrayList<>();

    // Scaled beats (ticks, built by beat()).
    private final int   liftEnd;
    private final int[] turnTick = new int[TURNS];
    private final int   landTick;
    private final int   alightTick;

    // Re-measured each tick from the drawn box.
    private double   reachNow;      // longest bbox side
    private Vec3     lastCentre;    // last tick's centre (travel fallback)

    private Vec3  touchAxis = new Vec3(1, 0, 0);
    private Vec3  touchAt;           // where the pass reached the target
    private Vec3  scuffAt;           // ground point below the target

    private Vec3  casterFloor;       // caster's ground point
    private Vec3  liftAt;            // floor point, set at open and again at alight
    private float lift;              // the leap pose
    private float touch;             // landing glow, decays after impact

    private int     turned;
    private boolean opened;
    private boolean landed;
    private boolean alighted;

    AcrobaticsFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        // Fit the nominal beats to the actual duration.
        liftEnd = Math.max(2, beat(LIFT_END));
        for (int i = 0; i < TURNS; i++) {
            // Each turn lands at least one tick after the lift and after the previous turn, so
            // very short durations still give three distinct, ordered turn ticks even when beat()
            // rounds them together.
            turnTick[i] = Math.max(liftEnd + 1 + i, beat(TURN_FIRST + TURN_STEP * i));
            if (i > 0) turnTick[i] = Math.max(turnTick[i - 1] + 1, turnTick[i]);
        }
        // Touchdown trails the last turn by at least two ticks and alight trails touchdown by two
        // more, so the order lift, turns, land, alight always holds whatever the duration.
        landTick   = Math.max(turnTick[TURNS - 1] + 2, beat(LAND));
        alightTick = Math.max(landTick + 2, beat(ALIGHT));

        contactMove();
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the real duration and never returns below 1. With a duration of
        // 21 the touchdown beat of 22 becomes round(22 * 21 / 42) = 11.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // --- body box ------------------------------------------------------------

    private AABB body() {
        // Without a live user, fall back to a box around the source point.
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /** The posed user box when one is available, else the plain body box. */
    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double measureReach() {
        AABB bb = drawn();
        return Math.max(bb.getYsize(), Math.max(bb.getXsize(), bb.getZsize()));
    }

    private double reach() {
        // Falls back to measuring directly when called before the first tick has stored reachNow,
        // such as during construction.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private Vec3 centre() {
        return drawn().getCenter();
    }

    /** The travel direction: last tick's centre → this tick's. Returns the
     *  effect's facing until the first delta exists. */
    private Vec3 travel() {
        if (lastCentre != null) {
            Vec3 d = centre().subtract(lastCentre);
            // Deltas below TRAVEL_FLOOR are treated as no movement, because normalising a
            // near-zero vector would give an unstable direction.
            if (d.lengthSqr() > TRAVEL_FLOOR) return d.normalize();
        }
        return dir;
    }

    // --- simulation ----------------------------------------------------------

    @Override
    protected void onTick() {
        // The landing glow decays by 15% per tick, starting from the 1.0 set at touchdown, so
        // after 20 ticks it is about 0.04 and the touch and scuff draws soon cut out at 0.03.
        touch *= 0.85F;
        // Reach is measured before any act runs, so every act in this tick sizes itself from the
        // same box.
        reachNow = measureReach();
        casterFloor = casterGround();

        if (age == 1) open();

        if (age <= liftEnd) liftAct();
        // Once the lift phase ends, the pose decays by 10% per tick. It climbs back to 0.85 at
        // alight and then decays again.
        if (age > liftEnd) lift *= 0.9F;

        // At most one turn fires per tick, so a tick that passes several due turn ticks catches up
        // on the following ticks, not all at once.
        if (turned < TURNS && age >= turnTick[turned]) turnAct();

        if (age >= landTick && !landed) touchAct();

        if (age >= alightTick) alightAct();

        // This must run after the acts: travel() inside them compares against the previous tick's
        // centre, and updating earlier would make the delta zero.
        lastCentre = centre();
    }

    // --- the acts -------------------------------------------------------------

    @Override
    protected void onMissed() {
        // Only after touchdown does a miss move the touch and scuff to the impact point. Before
        // that the drawn touch stays hidden because touchAt is still null.
        if (landed) {
            touchAt = impactPoint;
            scuffAt = groundAt(targetCenter.x, targetCenter.z);
        }
    }

    /** OPEN — the take-off (t ~1): two swoop sounds and the self-thrust
     *  that carries the caster toward the contact frame. */
    private void open() {
        opened  = true;
        liftAt  = casterFloor;
        sound(centre(), SoundEvents.PHANTOM_SWOOP, 0.85F, 1.5F);
        sound(centre(), SoundEvents.BREEZE_SHOOT, 0.55F, 1.75F);
        // The launch punch: go where the leap goes.
        thrustSelf(Math.max(0, landTick - 1 - THRUST_TO_IMPACT));
    }

    /** THE LIFT — you rise (t 0..LIFT_END): the take-off scuff strewn
     *  around your feet, and a sliver of pale motes rising past you. */
    private void liftAct() {
        // Lift rises by 1/liftEnd per tick and is capped at 1, so it is full by the final lift
        // tick.
        lift = Math.min(1.0F, lift + 1.0F / Math.max(1, liftEnd));
        double r = reach() * 0.55;
        // Take-off dust kicked out around the caster's feet.
        for (int i = 0; i < 3; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = casterFloor.add(out.scale(r * (0.5 + rnd.nextDouble() * 0.7)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.10)),
                    out.scale(0.035 + rnd.nextDouble() * 0.025).add(0, 0.045, 0),
                    18 + rnd.nextInt(8), 0.18F, 0.025F,
                    DUST, 0.22F, 0.0013F, 0.95F);
        }
        // The updraft you're riding.
        if (age % 2 == 0)
            mote(onCasterBody(), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    10 + rnd.nextInt(5), 0.045F * scale, PALE, SKY, -0.002F, 0.95F);
    }

    /** A TURN — every TURN_STEP ticks (t ~8, 13, 18): a fresh camber opens
     *  ahead of you, a sweep sounds on the edge, and motes spray off the
     *  ring. */
    private void turnAct() {
        turned++;
        Camber c = new Camber();
        c.axis = travel();
        // The edge being thrown: around you, ahead in the swing.
        c.at = centre().add(c.axis.scale(reach() * 0.45));
        c.radius = (float) (reach() * 0.58);
        c.born = age;
        cambers.add(c);

        sound(c.at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 1.6F + turned * 0.08F);
        sound(c.at, SoundEvents.BREEZE_DEFLECT, 0.45F, 1.45F + turned * 0.1F);
        // Motes spray off the ring.
        for (int i = 0; i < CAMBER_GLINTS; i++) {
            double a = i * (Math.PI * 2 / CAMBER_GLINTS) + rnd.nextDouble() * 0.4;
            Vec3 out = onCamber(c, 1.0F, a).subtract(c.at);
            // A zero offset can't be normalised, so the mote falls back to flying along the ring's
            // axis.
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : c.axis;
            mote(c.at.add(out.scale(c.radius * 0.8)),
                    out.scale(0.07 + rnd.nextDouble() * 0.06).subtract(c.axis.scale(0.05)),
                    11 + rnd.nextInt(6), 0.055F * scale,
                    rnd.nextBoolean() ? WHITE : PALE, SKY, 0.0F, 0.94F);
        }
    }

    /** Point on the camber ring at radius scale k and angle a. */
    private Vec3 onCamber(Camber c, float k, double a) {
        Vec3 side = c.axis.cross(new Vec3(0, 1, 0));
        // If the travel direction is nearly vertical, the cross product with up collapses, so a
        // fixed x axis is used for the ring plane instead.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // The result is perpendicular to both side and axis, so side and up span the ring's plane
        // facing along the axis.
        Vec3 up = side.cross(c.axis).normalize();
        double r = c.radius * k;
        return c.at.add(side.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r));
    }

    /** TOUCHDOWN — the pass reaches the target (t ~22): the strike lands
     *  here, motes burst off the target and dust puffs on the ground
     *  below it. */
    private void touchAct() {
        landed  = true;
        touch   = 1.0F;
        touchAxis = travel();
        touchAt   = impactPoint;
        scuffAt   = groundAt(targetCenter.x, targetCenter.z);

        strikeTarget(0.95F, React.SNAP);
        traumaNear(0.32F, 26.0);
        sound(touchAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.95F, 1.35F);
        sound(touchAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85F, 1.55F);
        sound(touchAt, SoundEvents.WIND_CHARGE_BURST.value(), 0.75F, 1.3F);
        sound(touchAt, SoundEvents.BREEZE_JUMP, 0.5F, 1.6F);

        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(touchAxis.scale(0.65))
                    .add(jitter(0.3));
            // Same guard as for the ring motes: a cancelled-out burst direction falls back to the
            // travel axis.
            out = out.lengthSqr() < 1.0e-6 ? touchAxis : out.normalize();
            mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.34),
                    12 + rnd.nextInt(9), 0.065F * scale,
                    rnd.nextBoolean() ? WHITE : PALE, SKY, 0.0F, 0.95F);
        }
        double r = reach() * 0.45;
        for (int i = 0; i < 9; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = scuffAt.add(out.scale(r * (0.4 + rnd.nextDouble() * 0.8)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.10)),
                    out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.025, 0),
                    20 + rnd.nextInt(10), 0.22F, 0.035F,
                    DUST, 0.24F, 0.0015F, 0.94F);
        }
    }

    /** ALIGHT — the caster settles (t ~28): a soft landing sound and a
     *  nudge of dust at the caster's feet. */
    private void alightAct() {
        // alightAct is called on every tick from alightTick onward, so this guard makes its sound
        // and dust play once.
        if (alighted) return;
        alighted = true;
        liftAt = casterFloor; // settle toward ground space
        lift  = 0.85F;        // hold a breath of the pose as it gathers
        sound(casterFloor, SoundEvents.BREEZE_LAND, 0.55F, 1.25F);
        sound(casterFloor, SoundEvents.WOOL_FALL, 0.4F, 1.4F);
        double r = reach() * 0.40;
        for (int i = 0; i < 8; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = casterFloor.add(out.scale(r * (0.5 + rnd.nextDouble() * 0.6)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.10)),
                    out.scale(0.045 + rnd.nextDouble() * 0.03).add(0, 0.02, 0),
                    22 + rnd.nextInt(10), 0.20F, 0.03F,
                    DUST, 0.22F, 0.0015F, 0.94F);
        }
    }

    // --- render --------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing draws before open(), because liftAt and the other anchors are still unset until
        // then.
        if (fade <= 0.03F || !opened) return;
        drawLift(buffer, cam, camLeft, camUp, t);
        drawCambers(buffer, cam, camLeft, camUp, t);
        drawTouch(buffer, cam, camLeft, camUp);
        drawScuff(buffer, cam);
    }

    /** The take-off: the leap ring flung at your feet, a four-point star
     *  kicked up off it — both fold to nothing as the lift decays. */
    private void drawLift(VertexConsumer buffer, Vec3 cam,
                          Vector3f camLeft, Vector3f camUp, float t) {
        if (lift <= 0.04F || liftAt == null) return;
        // The leap ring widens from 0.34 toward 0.64 of reach as the lift decays, while its alpha
        // and star shrink with the lift.
        float r = (float) (reach() * (0.34 + (1F - lift) * 0.3));
        FxGeometry.ring(buffer, cam, liftAt.x, liftAt.y + FLOOR_LIFT, liftAt.z, r,
                (float) (reach() * 0.11), PALE, 0.26F * lift * fade, SCUFF_SIDES);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                liftAt.x, liftAt.y + reach() * 0.1, liftAt.z,
                (float) (reach() * 0.22) * lift, (float) (reach() * 0.05),
                4, WHITE, SKY, 0.18F * lift * fade, t * 0.1F);
    }

    /** The cambers: each an expanding, facing ring of white and periwinkle,
     *  fading hard in its last breath. */
    private void drawCambers(VertexConsumer buffer, Vec3 cam,
                             Vector3f camLeft, Vector3f camUp, float t) {
        for (Camber c : cambers) {
            float since = t - c.born;
            // Render time t can fall just before a ring's birth tick, and such rings are skipped
            // rather than drawn with negative growth.
            if (since < 0) continue;
            float open = Math.min(1F, since / CAMBER_OPEN);
            float left = Math.max(0F, 1F - since / CAMBER_LIFE);
            if (left <= 0.02F) continue;
            // The ring opens over CAMBER_OPEN ticks and then keeps growing to 2.1 times its size
            // as its life runs out. At since = 10 the scale is 1 * (1 + 0.5 * 1.1) = 1.55.
            float k = open * (1F + (1F - left) * 1.1F);
            // Alpha falls with the square of the remaining life, so a ring fades hard near its
            // end: at half life it is a quarter as bright.
            float a = left * left * fade;
            FxGeometry.disc(buffer, cam, c.at, c.axis, c.radius * k,
                    CAMBER_SIDES, PALE, SKY, 0.26F * a, 0F);
            // The hauled edge.
            FxGeometry.cylinder(buffer, cam,
                    c.at.subtract(c.axis.scale(c.radius * 1.15 * k)),
                    c.at, 0F, c.radius * k, CONE_SIDES, SKY, PALE, 0F, 0.34F * a);
            FxGeometry.ringDir(buffer, cam, c.at.x, c.at.y, c.at.z, c.axis,
                    c.radius * k, c.radius * 0.16F, WHITE, 0.55F * a, CAMBER_SIDES);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.at.x, c.at.y, c.at.z,
                    c.radius * 0.45F * open, c.radius * 0.1F,
                    4, WHITE, PALE, 0.22F * a, t * 0.25F);
        }
    }

    /** THE TOUCH: a bright disc punched at the impact, a ring flung along
     *  your travel, the pass-through wake down the line. */
    private void drawTouch(VertexConsumer buffer, Vec3 cam,
                           Vector3f camLeft, Vector3f camUp) {
        if (touch <= 0.03F || touchAt == null) return;
        float open = 1F - touch;
        float a = touch * fade;
        // The touch disc widens from 0.4 to 0.8 of reach as the glow fades.
        float r = (float) (reach() * 0.40) * (1F + open * 1.0F);
        FxGeometry.disc(buffer, cam, touchAt, touchAxis, r, PLATE_SIDES,
                WHITE, PALE, 0.55F * a, 0.08F * a);
        FxGeometry.ringDir(buffer, cam, touchAt.x, touchAt.y, touchAt.z, touchAxis,
                r * (1.05F + open * 1.4F), r * 0.18F, PALE, 0.5F * a, PLATE_SIDES);
        // The wake.
        Vec3 through = touchAt.add(touchAxis.scale(r * PASS_REACH * (0.4F + open)));
        FxGeometry.cylinder(buffer, cam, touchAt, through,
                r * 0.7F, r * 0.14F, CONE_SIDES, PALE, SKY, 0.32F * a, 0F);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, touchAt.x, touchAt.y, touchAt.z,
                r * 0.6F, r * 0.13F, 4, WHITE, PALE, 0.34F * a, touch * 0.5F);
    }

    /** The landing scuff: a ground ring below the target, widening as the
     *  touch glow fades. */
    private void drawScuff(VertexConsumer buffer, Vec3 cam) {
        if (touch <= 0.03F || scuffAt == null) return;
        float open = 1F - touch;
        float r = (float) (reach() * (0.35 + open * 0.7));
        FxGeometry.ring(buffer, cam, scuffAt.x, scuffAt.y + FLOOR_LIFT, scuffAt.z, r,
                (float) (reach() * 0.13), PALE, 0.28F * touch * fade, SCUFF_SIDES);
    }
}
