package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Noble Roar: the user draws air in at the throat, throws it as a tawny wedge slab that slides to
 * the target and knocks it down, then the slab breaks into fading afterslabs while spindles fly off
 * the target's hull.
 *
 * <ol>
 *   <li><b>Fill (0..{@code fillEnd}).</b> A lumpy mass with four bowed ribs swells at the throat while
 *       tawny motes gather there.</li>
 *   <li><b>Throw ({@code fillEnd}).</b> The roar sounds and the wedge leaves the mouth along the
 *       horizontal line to the target.</li>
 *   <li><b>Travel + impact (to {@code arriveAt}).</b> The wedge slides toward the target trailing motes
 *       and puffs; on arrival it strikes once with a knockdown and raises a dust ring.</li>
 *   <li><b>Stab (to {@code drainEnd}).</b> Three hits two ticks apart, alternating forelimb and hindlimb
 *       points, over a low bass pulse.</li>
 *   <li><b>Break-up (after {@code drainEnd}).</b> The slab splits into five narrow wedges that fan apart
 *       and fade.</li>
 *   <li><b>Impact spindles.</b> Three red spindles leave the lower hull and three violet ones the upper
 *       hull, tumbling and falling until they rest on the ground.</li>
 * </ol>
 */
final class NobleRoarFx extends AbstractMoveFx {

    // Tawny coat colours, a pale face colour and the two spindle colours.
    private static final int TAWNY = 0xFFD9A253;
    private static final int TAWNY_DEEP = 0xFF8C5A1C;
    private static final int FACE_WHITE = 0xFFFFF6E2;
    /** Colour of the lower (forelimb) spindles; the upper (hindlimb) ones use the violet. */
    private static final int DRAIN_RED = 0xFFE23A28;
    private static final int DRAIN_VIOLET = 0xFF9C5CE6;

    /** Reference duration the authored beats are expressed against; scaled to the cast at runtime. */
    private static final int NOMINAL_TICKS = 48;
    private static final int FILL_END_N = 14;
    private static final int ARRIVE_N = 30;
    private static final int DRAIN_END_N = 40;

    /** Fixed seed so the throat lump keeps the same shape every frame. */
    private static final long LUMP_SEED = 5_114_654L;

    // The throat ribs and the thrown wedge slab.
    private static final int RIBS = 4;
    private static final int RIB_JOINTS = 6;
    private static final int RIB_SIDES = 3;
    private static final int WEDGE_RAIL_SIDES = 3;
    private static final double WEDGE_LEAN = 0.55;
    private static final double WEDGE_LENGTH = 1.35;
    private static final double WEDGE_HALF_W = 0.95;
    private static final double WEDGE_HALF_H = 0.8;
    private static final double SPINE_W = 0.22;
    private static final double SPINE_H = 0.16;
    /** Vertical bob of the slab in flight, relative to the user's size. */
    private static final double BOB = 0.11;

    // Afterslabs once the slab breaks up.
    private static final int SLABS = 5;
    /** Sideways spread rate of the afterslabs. */
    private static final double SLAB_FAN = 0.1;
    private static final double SLAB_RUN = 0.16;

    // Impact spindles.
    private static final int SPINDLES = 3;
    private static final int SPINDLE_SIDES = 4;
    private static final float SPINDLE_LIFE = 14f;
    /** Spindle speed along its heading per tick, scaled by the target's size. */
    private static final double SPINDLE_SPEED = 0.15;
    private static final double GROUND_CLEAR = 0.05;

    private final int fillEnd;
    private final int arriveAt;
    private final int drainEnd;

    private Vec3 launch;                // where the slab leaves the mouth
    private Vec3 axis = new Vec3(1, 0, 0);
    private Vec3 side = new Vec3(0, 0, 1);
    private double run = 5.0;           // horizontal launch -> target distance
    private double bodySpan = 1.0;
    private double userSpan = 1.0;
    private double floorY;
    private float fillAmount;           // 0..1 as the air gathers - drives the throat mass
    private boolean thrown;
    private boolean landed;

    NobleRoarFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fillEnd = beat(FILL_END_N);
        // The floor keeps at least 8 ticks of flight after the throw even when scaling squeezes
        // the beats together. It also keeps arriveAt above fillEnd, so the division in frontDist
        // never sees zero.
        this.arriveAt = Math.max(fillEnd + 8, beat(ARRIVE_N));
        // The floor keeps at least 6 ticks between landing and break-up. That leaves room for the
        // three hits two ticks apart in bleed(), and keeps the alphaOf fade span positive.
        this.drainEnd = Math.max(arriveAt + 6, beat(DRAIN_END_N));
        this.launch = source;
        this.floorY = targetFallback.y;
        aimWedge();
    }

    /** A NOMINAL_TICKS beat scaled to this cast, never below one tick. */
    private int beat(int nominal) {
        // Integer beats are rescaled to the real duration and rounded, e.g. FILL_END_N 14 on a
        // 24-tick cast gives round(14 * 24 / 48) = 7. A floor of one tick stops a very short cast
        // from collapsing a beat to zero, which would divide by zero in fill().
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Re-point the slab at the target's current centre from the launch point. */
    private void aimWedge() {
        Vec3 flat = new Vec3(targetCenter.x - launch.x, 0, targetCenter.z - launch.z);
        // If the target sits almost directly above or below the launch point, the flat vector has
        // no usable direction. The shooter's look direction, flattened, is used instead, so
        // normalize never runs on a near-zero vector.
        this.axis = flat.lengthSqr() < 1.0E-6 ? new Vec3(dir.x, 0, dir.z).normalize() : flat.normalize();
        // Side is the horizontal perpendicular to axis. It has unit length because axis is a flat
        // unit vector.
        this.side = new Vec3(-axis.z, 0, axis.x);
        // The run is never shorter than 3 blocks, so a target standing at the mouth still gets a
        // visible slide.
        this.run = Math.max(3.0, flat.length());
    }

    @Override
    protected void onMissed() {
        // Until the slab is thrown, keep it aimed at where the target was.
        if (!thrown) aimWedge();
    }

    private void measure() {
        // The floor only ever moves down across ticks. This keeps the rest height of the slab and
        // spindles from jumping up when the target hops.
        floorY = Math.min(floorY, targetBox.minY);
        bodySpan = Math.max(0.9, targetBox.getSize());
        // The user's size is clamped to 0.9..4.0. It takes the larger of the source height above
        // the floor and 70% of the target's size. For example, a source 1.6 above the floor gives
        // 1.6 * 1.1 + 0.6 = 2.36.
        userSpan = Math.max(0.9, Math.min(4.0, Math.max((source.y - floorY) * 1.1 + 0.6, bodySpan * 0.7)));
    }

    /** The slab's lead face advance from the launch point at tick {@code t} (crosses run at arriveAt). */
    private double frontDist(float t) {
        // Until the throw the slab stays at the launch point.
        if (t <= fillEnd) return 0.0;
        // The slab advances linearly so it covers exactly the run between fillEnd and arriveAt.
        if (t <= arriveAt) return run * (t - fillEnd) / (arriveAt - fillEnd);
        // After arrival the slab keeps creeping at a quarter of SLAB_RUN * run per tick. This
        // drives the drift of the afterslabs past the target.
        return run + ((t - arriveAt) * run * SLAB_RUN * 0.25); // the rest creeps into the body
    }

    private Vec3 faceAt(float t) {
        double d = frontDist(t);
        // The bob is zeroed before the throw. The sine uses render-time t, so it stays smooth
        // between ticks.
        double bob = Math.sin(t * 0.55) * BOB * userSpan * (thrown ? 1.0 : 0.0);
        Vec3 p = launch.add(axis.scale(d)).add(0, bob, 0);
        // The face is clamped so the bottom edge of the slab stays GROUND_CLEAR above the floor.
        double minY = floorY + GROUND_CLEAR + halfHeight();
        return new Vec3(p.x, Math.max(p.y, minY), p.z);
    }

    private double halfWidth() { return WEDGE_HALF_W * Math.max(userSpan, bodySpan * 0.8); }
    /**
     * The half height is capped by the source height above the floor. This keeps a low caster's
     * slab from pushing the face up through the minY clamp. It never drops below 0.3.
     */
    private double halfHeight() { return Math.min(WEDGE_HALF_H * Math.max(userSpan, bodySpan * 0.8), Math.max(0.3, (source.y - floorY) * 1.6)); }
    private double length() { return WEDGE_LENGTH * Math.max(userSpan, bodySpan * 0.8); }

    @Override
    protected void onTick() {
        measure();
        // The phases run in this order and each returns early. The throw has to fire on the first
        // tick after fill, before fly() reads launch and axis.
        if (age <= fillEnd) { fill(); return; }
        if (!thrown) throwIt();
        if (age < arriveAt) { fly(); return; }
        // This is an exact-tick check, so the strike fires only once.
        if (age == arriveAt) land();
        if (age <= drainEnd) { bleed(); return; }
        breakUp();
    }

    // -- Fill: the air gathers at the throat while the user winds up; the roar waits for the throw.

    private void fill() {
        // The mouth is re-read every fill tick so the gathering mass follows the user as they turn
        // or move.
        launch = mouth();
        aimWedge();
        // fillEnd is at least 1 because beat() has a floor, so this ratio stays finite and reaches
        // 1 at fillEnd.
        fillAmount = (float) age / fillEnd;
        gatherSelf(0.5f + fillAmount * 0.5f);
        if (age == 1) {
            sound(source, SoundEvents.POLAR_BEAR_WARNING, 0.45f, 0.62f); // low growl
            sound(source, SoundEvents.BREEZE_INHALE, 0.35f, 0.7f);
        }
        if (age % 3 == 0) {
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.26f, 0.5f + fillAmount * 0.45f);
        }
        // Tawny motes gathering at the throat.
        Vec3 mouth = throatAt().add(jitter(userSpan * 0.18));
        mote(mouth, axis.scale(0.02).add(0, 0.01, 0), 10 + rnd.nextInt(6), 0.05f, TAWNY, TAWNY_DEEP, -0.002f, 0.93f);
    }

    // -- Throw: the slab leaves the mouth toward the target.

    private void throwIt() {
        thrown = true;
        // The launch and aim are set one last time here. After this only onMissed can skip
        // re-aiming, and the axis stays fixed for travel, break-up and the spindles.
        launch = mouth();
        aimWedge();
        thrustSelf(0f);
        sound(launch, SoundEvents.WARDEN_ROAR, 0.75f, 0.85f); // the roar itself
        sound(launch, SoundEvents.RAVAGER_STEP, 0.45f, 0.55f);
        sound(launch, SoundEvents.WIND_CHARGE_BURST.value(), 0.5f, 0.6f); // the air tears free
        traumaNear(0.08f, 26);
        for (int i = 0; i < 14; i++) {
            Vec3 o = launch.add(axis.scale(0.3 + rnd.nextDouble() * 0.9))
                    .add(side.scale((rnd.nextDouble() - 0.5) * halfWidth() * 1.4))
                    .add(0, (rnd.nextDouble() - 0.5) * halfHeight() * 1.2, 0);
            mote(o, axis.scale(0.16 + rnd.nextDouble() * 0.14), 13 + rnd.nextInt(7), 0.055f, TAWNY, FACE_WHITE, 0.003f, 0.95f);
        }
    }

    // -- Travel: the slab slides toward the target, trailing tawny motes and puffs from its back,
    //    with a whoosh at its face every third tick.

    private void fly() {
        if (age % 3 == 0) sound(faceAt(age), SoundEvents.WIND_CHARGE_THROW, 0.26f, 0.52f);
        // The tail sits one slab length behind the face, which is where the wedge spine is drawn.
        Vec3 tail = faceAt(age).subtract(axis.scale(length()));
        for (int i = 0; i < 2; i++) {
            mote(tail.add(jitter(halfHeight() * 0.35)), axis.scale(-0.04).add(jitter(0.02)),
                    11 + rnd.nextInt(6), 0.05f, TAWNY_DEEP, TAWNY, 0.004f, 0.94f);
        }
        if (age % 2 == 0) {
            puff(tail.add(jitter(halfWidth() * 0.4)), axis.scale(-0.02), 18 + rnd.nextInt(8),
                    0.22f, 0.03f, TAWNY_DEEP, 0.14f);
        }
    }

    // -- Impact: the strike with a knockdown, a boom and a ring of dust on the ground.

    private void land() {
        landed = true;
        strikeTarget(0.5f, React.KNOCKDOWN);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.62f);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.5f); // deep boom on impact
        sound(ground(), SoundEvents.GRAVEL_BREAK, 0.55f, 0.65f);
        traumaNear(0.12f, 22);
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(ground().add(out.scale(bodySpan * 0.4)).add(0, 0.08, 0), out.scale(0.05).add(0, 0.02, 0),
                    22 + rnd.nextInt(10), 0.26f, 0.04f, TAWNY_DEEP, 0.24f);
        }
    }

    // -- Stab: three hits after landing.

    private void bleed() {
        int since = age - arriveAt;
        // Three hits two ticks apart, alternating forelimb and hindlimb points.
        if (since % 2 == 0 && since / 2 < 3) {
            int i = since / 2;
            sound(i % 2 == 0 ? forelimb(i) : hindLimb(i), i % 2 == 0 ? SoundEvents.WOOL_HIT : SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, i % 2 == 0 ? 0.55f : 1.35f);
        }
        // A low bass pulse every four ticks while the stab lasts.
        if (age % 4 == 0) sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.16f, 0.55f);
    }

    // -- Break-up: the slab comes apart with a crack just past the target, shedding tawny motes
    //    across its width.

    private void breakUp() {
        int since = age - drainEnd;
        // The crack plays once, on the first tick after drainEnd.
        if (since == 1) {
            sound(targetCenter.add(axis.scale(bodySpan)), SoundEvents.WOOD_BREAK, 0.34f, 0.55f);
            sound(targetCenter.add(axis.scale(bodySpan)), SoundEvents.SAND_FALL, 0.28f, 0.7f);
        }
        if (age % 3 == 0) {
            Vec3 from = faceAt(age).add(side.scale((rnd.nextDouble() - 0.5) * halfWidth() * 2.4));
            mote(from, axis.scale(0.05).add(jitter(0.03)), 12 + rnd.nextInt(6), 0.045f, TAWNY, TAWNY_DEEP, 0.004f, 0.94f);
        }
    }

    // -- Geometry ----------------------------------------------------------------------------------

    /** A point just ahead of and below the mouth where the drawn air gathers. */
    private Vec3 throatAt() {
        return mouth().add(axis.scale(userSpan * 0.16)).subtract(0, userSpan * 0.07, 0);
    }

    /** Forelimb strike point i (0..2) spread across the target's front, low on the body. */
    private Vec3 forelimb(int i) {
        // The value u spreads i = 0, 1, 2 across -2/3, 0 and +2/3 of the lane.
        double u = -1.0 + 2.0 * (i + 0.5) / 3.0;
        return targetCenter.add(side.scale(u * bodySpan * 0.32)).subtract(axis.scale(bodySpan * 0.10))
                .subtract(0, targetBox.getYsize() * 0.26, 0);
    }

    /** Hindlimb strike point i (0..2) spread across the target's rear. */
    private Vec3 hindLimb(int i) {
        double u = -1.0 + 2.0 * (i + 0.5) / 3.0;
        return targetCenter.add(side.scale(u * bodySpan * 0.30)).add(axis.scale(bodySpan * 0.22))
                .subtract(0, targetBox.getYsize() * 0.15, 0);
    }

    /** Project a point radially out to the target's hull, so limb bases sit on its surface rather
     *  than inside the body. */
    private Vec3 onHull(Vec3 p) {
        Vec3 radial = p.subtract(targetCenter);
        // A point at the centre has no radial direction, so it is returned unchanged.
        if (radial.lengthSqr() < 1.0E-6) return p;
        // The hull radius is 55% of the wider horizontal extent. Points already outside it are
        // kept at their own distance, not pulled in.
        double hull = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.55;
        return targetCenter.add(radial.normalize().scale(Math.max(hull, radial.length())));
    }

    // -- Rendering ---------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Rendering keys off thrown, set in onTick, rather than t. This means the throat mass
        // shows until the tick logic has actually thrown.
        if (!thrown) {
            // Before the throw only the gathering mass at the throat shows.
            throatMass(buffer, cam, t);
            return;
        }
        if (t <= drainEnd) wedge(buffer, cam, faceAt(t), 1.0f, 0.0, alphaOf(t));
        else slabs(buffer, cam, t);
        if (landed) spindles(buffer, cam, t);
    }

    private float alphaOf(float t) {
        // The slab fades in over two ticks after the throw. After arrival it fades linearly but
        // never below 35%, until the afterslabs take over.
        float in = Math.min(1f, (t - fillEnd) / 2f);
        float outK = t <= arriveAt ? 1f
                : Math.max(0.35f, 1f - (t - arriveAt) / Math.max(1, (drainEnd - arriveAt)));
        return in * outK * fade;
    }

    /** The gathering mass at the throat: a lumpy core, a pale disc in front of it and four bowed ribs
     *  running from its front to behind it. */
    private void throatMass(VertexConsumer buffer, Vec3 cam, float t) {
        float a = 0.8f * fillAmount * fade;
        // The early return skips geometry while the mass is nearly empty, for example at tick 0.
        if (a <= 0.02f) return;
        Vec3 mouth = throatAt();
        float r = (float) (userSpan * 0.13 * (0.5 + fillAmount));
        // The lump and the disc in front of it.
        FxGeometry.boulder(buffer, cam, mouth, r * 1.25f, r, r * 1.1f,
                0.3f, LUMP_SEED, Math.atan2(axis.z, axis.x), TAWNY, TAWNY_DEEP, a);
        FxGeometry.disc(buffer, cam, mouth.add(axis.scale(r * 1.3)), axis, r * 1.6f, 12, FACE_WHITE, TAWNY, 0.45f * a, 0f);
        // Four ribs a quarter turn apart, each bowing outward more as the mass fills.
        Vec3 up = new Vec3(0, 1, 0);
        float tube = (float) (0.022 * userSpan);
        for (int i = 0; i < RIBS; i++) {
            // The ribs sit a quarter turn apart with a 0.4 rad offset, so none lines up exactly
            // with side or up.
            double roll = (Math.PI / 2.0) * i + 0.4;
            Vec3 out = side.scale(Math.cos(roll)).add(up.scale(Math.sin(roll)));
            Vec3 head = mouth.add(axis.scale(r * 1.15));          // ahead of the lump
            Vec3 tail = mouth.subtract(axis.scale(r * 1.5));      // behind the lump
            Vec3 prev = head;
            for (int j = 1; j <= RIB_JOINTS; j++) {
                double k = j / (double) RIB_JOINTS;
                // The sine bow is zero at both ends, so each rib starts and ends on the axis line
                // and bulges most at its midpoint.
                double bow = Math.sin(k * Math.PI) * r * (0.9 + fillAmount * 1.1);
                Vec3 p = head.lerp(tail, k).add(out.scale(bow));
                FxGeometry.cylinder(buffer, cam, prev, p, tube, tube, RIB_SIDES, TAWNY_DEEP, TAWNY, a * 0.75f, a * 0.55f);
                prev = p;
            }
        }
    }

    /** The tawny wedge slab: a leaning front face tapering back to a small spine, with framing rails,
     *  four ribs from the face corners toward the spine and a faint cross-section halfway along. */
    private void wedge(VertexConsumer buffer, Vec3 cam, Vec3 centre, float widthK, double offset, float alpha) {
        if (alpha <= 0.02f) return;
        Vec3 up = new Vec3(0, 1, 0);
        double hw = halfWidth() * widthK, hh = halfHeight();
        // The top edge leans forward along the axis in proportion to the height, which gives the
        // face its slant.
        double lean = WEDGE_LEAN * hh;
        // The offset is in units of the full half width. Afterslabs pass their lane u here, so
        // each sits in its own strip.
        Vec3 mid = centre.add(side.scale(offset * halfWidth()));
        Vec3 fbl = mid.subtract(side.scale(hw)).subtract(up.scale(hh));
        Vec3 fbr = mid.add(side.scale(hw)).subtract(up.scale(hh));
        Vec3 ftr = mid.add(side.scale(hw)).add(up.scale(hh)).add(axis.scale(lean));
        Vec3 ftl = mid.subtract(side.scale(hw)).add(up.scale(hh)).add(axis.scale(lean));
        Vec3 spine = mid.subtract(axis.scale(length()));
        double sw = SPINE_W * halfWidth() * widthK, sh = SPINE_H * halfHeight();
        Vec3 sbl = spine.subtract(side.scale(sw)).subtract(up.scale(sh));
        Vec3 sbr = spine.add(side.scale(sw)).subtract(up.scale(sh));
        Vec3 str = spine.add(side.scale(sw)).add(up.scale(sh));
        Vec3 stl = spine.subtract(side.scale(sw)).add(up.scale(sh));
        // Leading face, pale at the bottom shading to tawny at the top.
        FxGeometry.quadShaded(buffer, cam, fbl.x, fbl.y, fbl.z, FACE_WHITE, alpha * 0.9f,
                fbr.x, fbr.y, fbr.z, FACE_WHITE, alpha * 0.9f, ftr.x, ftr.y, ftr.z, TAWNY, alpha * 0.7f,
                ftl.x, ftl.y, ftl.z, TAWNY, alpha * 0.7f);
        // Top, bottom and side panels back to the spine.
        panel(buffer, cam, ftl, ftr, str, stl, alpha * 0.55f);
        panel(buffer, cam, fbl, fbr, sbr, sbl, alpha * 0.4f);
        panel(buffer, cam, fbl, ftl, stl, sbl, alpha * 0.5f);
        panel(buffer, cam, fbr, ftr, str, sbr, alpha * 0.5f);
        float r = (float) (0.035 * Math.max(userSpan, bodySpan * 0.8));
        // Face frame, then the four edges back to the spine.
        rail(buffer, cam, fbl, fbr, r, FACE_WHITE, alpha); rail(buffer, cam, fbr, ftr, r, FACE_WHITE, alpha);
        rail(buffer, cam, ftr, ftl, r, FACE_WHITE, alpha); rail(buffer, cam, ftl, fbl, r, FACE_WHITE, alpha);
        rail(buffer, cam, ftl, stl, r * 0.7f, TAWNY, alpha * 0.7f); rail(buffer, cam, ftr, str, r * 0.7f, TAWNY, alpha * 0.7f);
        rail(buffer, cam, fbl, sbl, r * 0.7f, TAWNY, alpha * 0.7f); rail(buffer, cam, fbr, sbr, r * 0.7f, TAWNY, alpha * 0.7f);
        // Four ribs from partway in from the face corners toward the spine.
        rib(buffer, cam, fbl.lerp(mid, 0.45), sbl.lerp(spine, 0.45), r, alpha);
        rib(buffer, cam, fbr.lerp(mid, 0.45), sbr.lerp(spine, 0.45), r, alpha);
        rib(buffer, cam, ftl.lerp(mid, 0.45), stl.lerp(spine, 0.45), r, alpha);
        rib(buffer, cam, ftr.lerp(mid, 0.45), str.lerp(spine, 0.45), r, alpha);
        // A faint cross-section halfway between face and spine.
        Vec3 bbl = fbl.lerp(sbl, 0.5), bbr = fbr.lerp(sbr, 0.5);
        Vec3 btr = ftr.lerp(str, 0.5), btl = ftl.lerp(stl, 0.5);
        FxGeometry.quadShaded(buffer, cam, bbl.x, bbl.y, bbl.z, TAWNY_DEEP, alpha * 0.25f,
                bbr.x, bbr.y, bbr.z, TAWNY_DEEP, alpha * 0.25f, btr.x, btr.y, btr.z, TAWNY, alpha * 0.25f,
                btl.x, btl.y, btl.z, TAWNY, alpha * 0.25f);
    }

    /** One tapering rib along the wedge. */
    private void rib(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, float r, float alpha) {
        FxGeometry.cylinder(buffer, cam, a, b, r * 0.45f, r * 0.3f, RIB_SIDES, TAWNY, TAWNY_DEEP, alpha * 0.6f, alpha * 0.35f);
    }

    private void panel(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha) {
        FxGeometry.quadShaded(buffer, cam, a.x, a.y, a.z, TAWNY, alpha, b.x, b.y, b.z, TAWNY, alpha,
                c.x, c.y, c.z, TAWNY_DEEP, alpha * 0.45f, d.x, d.y, d.z, TAWNY_DEEP, alpha * 0.45f);
    }

    private void rail(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, float r, int color, float alpha) {
        FxGeometry.cylinder(buffer, cam, a, b, r, r, WEDGE_RAIL_SIDES, color, color, alpha, alpha);
    }

    // -- Afterslabs: five narrow wedges fanning sideways (the outer ones lifting a little), fading
    //    over twelve ticks.

    private void slabs(VertexConsumer buffer, Vec3 cam, float t) {
        float since = t - drainEnd;
        // The afterslabs fade linearly to zero over 12 ticks after drainEnd. Nothing renders past
        // about tick 11.6 because of the 0.02 cutoff.
        float alpha = Math.max(0f, 1f - since / 12f) * 0.65f * fade;
        if (alpha <= 0.02f) return;
        Vec3 base = faceAt(t);
        for (int i = 0; i < SLABS; i++) {
            double u = -1.0 + 2.0 * (i + 0.5) / SLABS;
            // The sideways spread grows linearly with time. The u * u term lifts the outer slabs
            // more than the inner ones.
            Vec3 c = base.add(side.scale(u * halfWidth() * SLAB_FAN * since))
                    .add(0, u * u * 0.03 * since * halfHeight(), 0);
            wedge(buffer, cam, c, 0.2f, u, alpha);
        }
    }

    // -- Impact spindles: three leave the lower hull heading forward and down, three the upper hull
    //    heading up; they tumble, fall and rest on the ground while they fade.

    private void spindles(VertexConsumer buffer, Vec3 cam, float t) {
        // No spindles are drawn once the target has been missed.
        if (missed) return;
        for (int i = 0; i < SPINDLES * 2; i++) {
            boolean high = i >= SPINDLES;          // upper three fly up, lower three forward and down
            int k = high ? i - SPINDLES : i;
            // Each pair shares an index k, so a lower spindle and an upper spindle launch
            // together, with pairs starting 0, 2 and 4 ticks after arrival.
            float since = t - arriveAt - k * 2f;   // staggered two ticks apart
            // Spindles exist only during the open interval (0, SPINDLE_LIFE) of their own clock.
            if (since <= 0 || since >= SPINDLE_LIFE) continue;
            // Each fades in quickly and then fades out over its life.
            float a = Math.min(1f, since / 2f) * (1f - since / SPINDLE_LIFE) * fade;
            // Start on the hull, then fly out along a heading fanned across the lane.
            Vec3 base = high ? hindLimb(k) : forelimb(k);
            base = onHull(base);
            double lane = -1.0 + 2.0 * (k + 0.5) / SPINDLES;
            Vec3 dirv = high
                    ? new Vec3(0, 0.85, 0).add(side.scale(lane * 0.7)).add(axis.scale(0.3)).normalize()
                    : axis.scale(0.85).add(side.scale(lane * 0.6)).subtract(0, 0.25, 0).normalize();
            // Constant launch speed plus a quadratic drop.
            Vec3 at = base.add(dirv.scale(SPINDLE_SPEED * since * bodySpan)) // distance covered so far
                    .subtract(0, 0.006 * since * since * bodySpan, 0);       // accumulated downward pull
            // Only the centre is clamped, so the tumbling tips can still dip under the rest
            // height.
            double rest = floorY + GROUND_CLEAR; // the ground stops the fall - no bounce
            if (at.y < rest) at = new Vec3(at.x, rest, at.z);
            // Tumble end over end about a horizontal axis perpendicular to the heading.
            double spin = since * (high ? 0.34 : 0.26) + k;
            // Heading crossed with up gives the tumble plane. A straight-up heading has no cross
            // product, so side is used instead.
            Vec3 along = dirv.scale(Math.cos(spin))
                    .add(dirv.cross(new Vec3(0, 1, 0)).lengthSqr() < 1.0E-6
                            ? side.scale(Math.sin(spin))
                            : dirv.cross(new Vec3(0, 1, 0)).normalize().scale(Math.sin(spin))).normalize();
            // Each spindle is two cones back to back, meeting at its centre. The total length is
            // 0.6 of the target's size and the tips taper to zero width.
            double half = bodySpan * 0.3;
            float w = (float) (bodySpan * 0.075);
            int hot = high ? DRAIN_VIOLET : DRAIN_RED;
            Vec3 tipA = at.add(along.scale(half));
            Vec3 tipB = at.subtract(along.scale(half));
            FxGeometry.cylinder(buffer, cam, at, tipA, w, 0f, SPINDLE_SIDES, hot, FACE_WHITE, a, a * 0.3f);
            FxGeometry.cylinder(buffer, cam, at, tipB, w, 0f, SPINDLE_SIDES, hot, FACE_WHITE, a, a * 0.3f);
        }
    }

}
