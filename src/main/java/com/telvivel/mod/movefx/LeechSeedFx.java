package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Leech Seed: a husk forms on the palm and is thrown in an arc at the target.
 * Where it lands, roots spread across the target's surface and sprout leaves,
 * then a braided vine grows from the seed to the user and beads of sap run
 * along it, each flashing as it reaches the user. Ground hoops mark both ends.
 *
 * Core pass: the glowing husk seam, root seams, the sap seam along the vine,
 * the beads and the hoops. Dark pass: the husk body, roots with their leaves
 * and the two-stranded braid.
 */
final class LeechSeedFx extends AbstractMoveFx {
    private static final int LEAF = 0xFF3FA845;
    private static final int LEAF_DARK = 0xFF1E5E26;
    private static final int LIME = 0xFFB6F04A;
    private static final int PALE_BEAD = 0xFFE6FFB0;
    private static final int ROOT_BROWN = 0xFF5A3A1E;
    private static final int DARK_ROOT = 0xFF2E1D0E;

    // Beats (relative to duration 52)
    private static final int LAUNCH_TICK = 5;       // husk hurls out
    private static final int LAND_TICK = 12;        // hard landing
    private static final int TETHER_TICK = 30;      // vine starts growing to user
    private static final int TETHER_GROW = 10;      // rope rise length
    private static final int TETHER_END = 42;
    private static final int DRAW_TICK = 40;
    private static final int BEAD_PERIOD = 1;
    private static final int BEAD_TRAVEL = 4;       // ticks for a bead's whole target-to-user run
    private static final int BEAD_TAIL = 3;
    private static final int MOVE_END = 52;

    // Fractions matching those ticks at the default duration (52)
    private static final float LAUNCH_FRACTION = 0.096f;
    private static final float LAND_FRACTION = 0.231f;
    private static final float TETHER_FRACTION = 0.577f;
    private static final float TETHER_END_FRACTION = 0.808f;
    private static final float DRAW_FRACTION = 0.770f;

    private static final double APEX = 3.0;

    private static final float HUSK_RADIUS = 0.13f;

    private static final int ROOTS = 9;
    private static final int ROOT_PTS = 6;          // curve resolution of each root path
    private static final int ROOT_GROW = 10;        // ticks for one root branch to reach full length
    private static final int LEAVES_PER_ROOT = 2;
    private static final int LEAF_OPEN = 5;         // ticks for a leaf to open
    private static final double ROOT_REACH = 1.3;   // angular reach of a root branch

    private static final double SHELL_SWELL = 1.07; // roots anchor 7% outside the hit face - they ride the silhouette

    private static final int BRAID_STEPS = 48;
    private static final float BRAID_TURNS = 3.5f;  // twists along the whole rope
    private static final int BRAID_SIDES = 5;
    private static final float BRAID_RADIUS = 0.11f; // braid arc around the rope axis
    private static final int SEAM_STRAND = 2;        // strand index used for the sap seam
    private static final float SEAM_RADIUS = 0.16499999f;
    private static final float BEAD_RADIUS = 0.13f;  // sap bead radius

    private static final float POLE = 1.5708f;

    private static final class Root {
        double yaw1;    // along-the-shell bearing, relative to the seed, radians
        double pitch1;
        double bend;    // cross-shell bulge amplitude at branch middle
        int born;
        float width;
    }

    private static final class Bead {
        int born;
    }

    /** Root branches, spread in bearing around the seed. */
    private final Root[] roots = new Root[ROOTS];
    private final List<Bead> beads = new ArrayList<>();

    private final int launchTick = Math.max(2, Math.min(LAUNCH_TICK, Math.round(duration * LAUNCH_FRACTION)));
    private final int landTick = Math.max(launchTick + 4, Math.min(LAND_TICK, Math.round(duration * LAND_FRACTION)));
    // Never before every root branch has sprouted and finished growing.
    private final int tetherTick = Math.max(landTick + ROOTS + ROOT_GROW, Math.min(TETHER_TICK, Math.round(duration * TETHER_FRACTION)));
    private final int tetherEnd = Math.max(tetherTick + TETHER_GROW, Math.min(TETHER_END, Math.round(duration * TETHER_END_FRACTION)));
    private final int drawTick = Math.max(tetherTick + TETHER_GROW, Math.min(DRAW_TICK, Math.round(duration * DRAW_FRACTION)));
    // Last tick a bead may start so its run finishes before the move ends.
    private final int lastBead = Math.max(drawTick, Math.min(MOVE_END, duration) - BEAD_TRAVEL - BEAD_TAIL);

    private Vec3 husk;       // current husk position
    private Vec3 launch;
    private Vec3 userAnchor; // where the rope ends at the caster
    private double userSpan;

    private double seedYaw;     // shell bearings of the surface point the husk nested into
    private double seedPitch;
    private boolean thrown;
    private boolean rooted;
    private boolean tethered;
    private boolean drawing;

    private float landFlash;    // the landing burst
    private float sinkFlash;    // flash as a bead reaches the user

    LeechSeedFx(Vec3 userPos, Entity target, Vec3 targetPos, float scale, int duration) {
        super(userPos, target, targetPos, scale, duration);
        husk = userPos;
        for (int i = 0; i < ROOTS; i++) {
            Root r = new Root();
            // Evenly spread around the full circle, jittered a little so no two spokes line up.
            double a = 0.6981317007977318 * i + rnd.nextDouble() * 0.45;
            // The reach scales ROOT_REACH by 0.65 to 1.25, giving about 0.85 to 1.6 rad of
            // bearing.
            double reach = ROOT_REACH * (0.65 + rnd.nextDouble() * 0.6);
            r.yaw1 = Math.cos(a) * reach;
            r.pitch1 = Math.sin(a) * reach * 0.62;   // flatter than bearing - roots hug the body
            r.bend = (rnd.nextDouble() - 0.5) * 0.9;
            r.width = (float) (0.03 + rnd.nextDouble() * 0.016);
            // Roots are born one tick apart starting at landing. The ninth finishes growing at
            // landTick + 8 + ROOT_GROW, which the tetherTick floor waits for.
            r.born = landTick + i;
            roots[i] = r;
        }
    }

    // ---- geometry ----

    /** Ground height for the hoops: below the caster, clamped to the target's feet and a floor. */
    private double fieldY() {
        double floor = source.y - Math.max(1.0, targetBox.getSize() * 1.2);
        return Math.max(floor, Math.min(targetBox.minY, source.y - 0.4));
    }

    /**
     * Before the first tick stores userSpan, this falls back to the same formula, so rendering
     * before onTick still gets a span of at least 1.
     */
    private double userSpan() { return userSpan > 0 ? userSpan : Math.max(1.0, (source.y - fieldY()) * 1.6); }

    private Vec3 userEnd() { return userAnchor == null ? source : userAnchor; }

    private Vec3 userFeet() {
        Vec3 u = userEnd();
        return new Vec3(u.x, fieldY() + 0.05, u.z);
    }

    private Vec3 targetFeet() {
        return new Vec3(targetCenter.x, fieldY() + 0.05, targetCenter.z);
    }

    private double bodyRadius() {
        return Math.max(0.5, targetBox.getSize() * 0.5);
    }

    /** A point on the target's surface along a bearing, inflated by SHELL_SWELL. */
    private Vec3 shell(double yaw, double pitch) {
        // The 0.35 minimum half-extent keeps the shell from collapsing on a very thin or small
        // hitbox. The result is then inflated by SHELL_SWELL.
        double hx = Math.max(0.35, targetBox.getXsize() * 0.5) * SHELL_SWELL;
        double hy = Math.max(0.35, targetBox.getYsize() * 0.5) * SHELL_SWELL;
        double hz = Math.max(0.35, targetBox.getZsize() * 0.5) * SHELL_SWELL;
        return targetCenter.add(
                Math.cos(pitch) * Math.cos(yaw) * hx,
                Math.sin(pitch) * hy,
                Math.cos(pitch) * Math.sin(yaw) * hz);
    }

    /** Outward unit normal of the inflated shell at a bearing. */
    private Vec3 shellNormal(double yaw, double pitch) {
        Vec3 out = shell(yaw, pitch).subtract(targetCenter);
        // A degenerate shell offset falls back to the cast direction, so callers always get a
        // usable axis.
        return out.lengthSqr() < 1.0E-6 ? dir : out.normalize();
    }

    private static double clampPitch(double p) {
        // The pitch is kept within ±1.25 rad, short of the poles, because there cos(pitch) goes to
        // zero and yaw would stop moving points on the shell.
        return Math.max(-1.25, Math.min(1.25, p));
    }

    private Vec3 seedAt() {
        return shell(seedYaw, seedPitch);
    }

    private Vec3 palm() {
        // A little out front of the caster and slightly below.
        return orbAnchor(source.add(dir.scale(0.3)).subtract(0.0, 0.1, 0.0));
    }

    private float huskRadius(float t) {
        // t is a float, so this is a true fraction. The husk grows from 35% to full size over the
        // forming phase. For example, at t = 2.5 with launchTick 5 the factor is 0.675.
        float grow = t < launchTick ? 0.35f + 0.65f * (t / launchTick) : 1.0f;
        return HUSK_RADIUS * scale * grow;
    }

    /** Where the husk is at time t: held on the palm, or flung to the impact point in an arc. */
    private Vec3 huskAt(float t) {
        // While the husk is being formed, huskAt returns the palm position that formAct last
        // stored. The arc only exists once flightAct has recorded the launch point.
        if (t < launchTick) return husk;
        if (launch == null) return husk;
        // The max(1, ...) keeps the divisor positive, although landTick already sits at least 4
        // ticks after launchTick.
        float p = Math.min(1.0f, (t - launchTick) / Math.max(1, landTick - launchTick));
        Vec3 straight = launch.add(impactPoint.subtract(launch).scale(p));
        // The lift is 12 * scale * p * (1 - p), which is 0 at both ends and peaks at 3 * scale
        // when p = 0.5.
        return straight.add(0, 12.0 * scale * p * (1 - p), 0);
    }

    /** The braided rope: a sagging curve from the seed to the user's end. */
    private Vec3 ropeAt(double u) {
        Vec3 a = seedAt();
        Vec3 b = userEnd();
        // Sag is capped by the room the lower endpoint leaves above the field floor.
        double lowest = Math.min(a.y, b.y);
        double room = lowest - (fieldY() + 0.35);
        // Sag is 16% of the span, never below 0.6, then capped by the room above the floor, and
        // never below 0.15. A 10-block span gives 1.6 if there is room. If the lower end already
        // sits near or below the floor, room goes negative and the 0.15 floor applies.
        double sag = Math.max(0.15, Math.min(Math.max(0.6, a.distanceTo(b) * 0.16), room));
        return a.lerp(b, u).subtract(0.0, Math.sin(u * Math.PI) * sag, 0.0);
    }

    /** Rope frame at u: a perpendicular pair (side, up) for offsetting the braid strands. */
    private Vec3[] ropeFrame(double u) {
        Vec3 c = ropeAt(u);
        // Near u = 1 the look-ahead is clamped, so `ahead` equals `c` at the very end. The tangent
        // then falls back to the cast direction.
        Vec3 ahead = ropeAt(Math.min(1.0, u + 0.04));
        Vec3 tan = ahead.subtract(c);
        if (tan.lengthSqr() < 1.0E-6) tan = dir;
        tan = tan.normalize();
        // A vertical tangent makes this cross product vanish, which is why the x axis is
        // substituted.
        Vec3 side = tan.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(tan).normalize();
        if (up.y < 0) up = up.scale(-1); // keep the frame's up pointing skyward
        return new Vec3[] {c, side, up};
    }

    /** Braid strand position at u: the rope axis offset by a whirling cross-section. */
    private Vec3 strandAt(double u, int strand, float radius) {
        Vec3[] f = ropeFrame(u);
        // Each strand is offset by strand * PI. Strands 0 and 1 sit on opposite sides of the axis,
        // and the phase advances BRAID_TURNS full turns from seed to user.
        double a = u * BRAID_TURNS * Math.PI * 2.0 + strand * Math.PI;
        return f[0].add(f[1].scale(Math.cos(a) * radius))
                .add(f[2].scale(Math.sin(a) * radius));
    }

    /** Rope point at u, lifted along the frame's up axis. */
    private Vec3 ropeCrown(double u, float lift) {
        Vec3[] f = ropeFrame(u);
        return f[0].add(f[2].scale(lift));
    }

    /** How far the vine has reached its user: 0..1, grown over TETHER_GROW ticks. */
    private float ropeGrown(float t) {
        if (t < tetherTick) return 0f;
        return Math.min(1f, (t - tetherTick) / (float) TETHER_GROW);
    }

    // ---- sim ----

    @Override
    protected void onTick() {
        // The anchor is computed once on the first tick and then stays fixed. It sits 12% of the
        // span below the caster, so the rope does not re-aim if the source moves.
        if (userAnchor == null) {
            userSpan = Math.max(1.0, (source.y - fieldY()) * 1.6);
            userAnchor = source.subtract(0.0, userSpan * 0.12, 0.0);
        }
        // The flashes decay before the acts run, so a flash set this tick starts from a full 1 for
        // the next render.
        landFlash *= 0.86f;
        sinkFlash *= 0.84f;

        if (age < launchTick) {
            formAct();
        } else if (age < landTick) {
            flightAct();
        } else {
            if (!rooted) root();
            // At age == tetherTick both rootAct and tetherAct run, and they overlap for that tick.
            if (age <= tetherTick) rootAct();
            if (age >= tetherTick && age <= tetherEnd) tetherAct();
            if (age >= drawTick) drawAct();
        }
        // This pruning must run after drawAct. A bead whose age equals BEAD_TRAVEL is still in the
        // list that tick, which is when its arrival flash and sounds fire. It is dropped on the
        // following tick.
        beads.removeIf(b -> age - b.born > BEAD_TRAVEL);
    }

    private void formAct() {
        gatherSelf(0.6f);
        husk = palm();
        if (age == 1) {
            sound(source, SoundEvents.CROP_BREAK, 0.6f, 0.85f);
            sound(source, SoundEvents.BONE_MEAL_USE, 0.55f, 1.15f);
            sound(source, SoundEvents.MOSS_BREAK, 0.45f, 1.3f);
        }
        // Leaves gather around the forming husk.
        Vec3 h = husk;
        mote(h.add(jitter(huskRadius(age) * 1.6)), jitter(0.02), 10,
                0.035f * scale, LIME, LEAF, -0.002f, 0.94f);
    }

    private void flightAct() {
        if (!thrown) {
            thrown = true;
            launch = palm();
            thrustSelf(0f);
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.4f);
            sound(source, SoundEvents.GRASS_BREAK, 0.5f, 1.25f);
            sound(source, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.45f, 1.05f);
        }
        husk = huskAt(age);
        mote(husk.add(jitter(0.07)), jitter(0.015).add(0, -0.01, 0), 9,
                0.032f * scale, LIME, LEAF, 0.003f, 0.94f);
        if (age % 3 == 0) puff(husk.add(jitter(0.1)), jitter(0.01), 14 + rnd.nextInt(6),
                0.11f, 0.018f, DARK_ROOT, 0.14f);
    }

    private void root() {
        rooted = true;
        landFlash = 1f;
        husk = impactPoint;
        // Bearing of the impact point in box-normalized space around the target's center;
        // asin's argument and the resulting pitch are clamped so tall boxes can't yield NaN.
        Vec3 d = impactPoint.subtract(targetCenter);
        double hx = Math.max(0.35, targetBox.getXsize() * 0.5);
        double hy = Math.max(0.35, targetBox.getYsize() * 0.5);
        double hz = Math.max(0.35, targetBox.getZsize() * 0.5);
        // Dividing by the half-extents maps the box to a unit-ish sphere. This way the bearing
        // matches the parametrisation used by shell(), which scales by the same extents.
        double nx = d.x / hx, ny = d.y / hy, nz = d.z / hz;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1.0E-4) { // impact point at dead center: face back along the cast
            // The husk faces back toward the caster, opposite the cast direction.
            seedYaw = Math.atan2(-dir.z, -dir.x);
            seedPitch = 0;
        } else {
            seedYaw = Math.atan2(nz, nx);
            seedPitch = clampPitch(Math.asin(Math.max(-1, Math.min(1, ny / len))));
        }
        sound(impactPoint, SoundEvents.ROOTED_DIRT_PLACE, 0.75f, 0.95f);
        sound(impactPoint, SoundEvents.MOSS_BREAK, 0.65f, 0.8f);
        sound(impactPoint, SoundEvents.CROP_BREAK, 0.55f, 0.7f);
        strikeTarget(0.4f, React.SNAP);
        traumaNear(0.1f, 16.0);

        // Landing burst: the husk bursts into leaves.
        for (int i = 0; i < 10; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(seedAt(), out.scale(0.08 + rnd.nextDouble() * 0.12).add(0, 0.04, 0),
                    14 + rnd.nextInt(8), 0.042f * scale, LIME, LEAF, 0.006f, 0.94f);
        }
    }

    private void rootAct() {
        // Root sprouting sounds, every other tick while branches are being born.
        int grown = Math.max(0, Math.min(ROOTS, age - landTick));
        // The sound plays on even offsets 2, 4, 6 and 8 after landing. Past ROOTS ticks it stops
        // even though rootAct keeps running until tetherTick.
        if (grown > 0 && age - landTick <= ROOTS && (age - landTick) % 2 == 0) {
            Vec3 at = shell(seedYaw + roots[grown - 1].yaw1 * 0.5,
                    clampPitch(seedPitch + roots[grown - 1].pitch1 * 0.5));
            sound(at, SoundEvents.CHORUS_FLOWER_GROW, 0.35f, 1.15f + rnd.nextFloat() * 0.35f);
            sound(at, SoundEvents.CAVE_VINES_BREAK, 0.28f, 1.35f);
        }
        // The seam leaks sap.
        if (age % 3 == 0) {
            Vec3 at = shell(seedYaw + (rnd.nextDouble() - 0.5) * ROOT_REACH * 2,
                    clampPitch(seedPitch + (rnd.nextDouble() - 0.5) * ROOT_REACH));
            mote(at, new Vec3(0, 0.03, 0).add(jitter(0.015)), 12,
                    0.035f * scale, LIME, LEAF, -0.002f, 0.95f);
        }
        if (age % 6 == 0) sound(targetCenter, SoundEvents.VINE_STEP, 0.25f, 0.9f + rnd.nextFloat() * 0.3f);
    }

    private void tetherAct() {
        if (!tethered) {
            tethered = true;
            sound(seedAt(), SoundEvents.CAVE_VINES_BREAK, 0.65f, 0.7f);
            sound(seedAt(), SoundEvents.CHORUS_FLOWER_GROW, 0.6f, 0.65f);
            sound(seedAt(), SoundEvents.HANGING_ROOTS_BREAK, 0.5f, 0.8f);
        }
        // The vine grows from the seed toward you.
        float g = ropeGrown(age);
        if (age % 2 == 0 && g < 1f) {
            Vec3 at = ropeAt(g);
            sound(at, SoundEvents.VINE_STEP, 0.3f, 0.8f + g * 0.6f);
            mote(at.add(jitter(0.1)), jitter(0.02), 11, 0.035f * scale, LIME, LEAF, 0.004f, 0.94f);
        }
        // This fires exactly once, on the tick the vine reaches full growth, because ropeGrown
        // hits 1 after TETHER_GROW ticks.
        if (age == tetherTick + TETHER_GROW) {
            // The vine reaches the user.
            sound(userFeet(), SoundEvents.MOSS_BREAK, 0.55f, 0.9f);
            sound(userFeet(), SoundEvents.BONE_MEAL_USE, 0.5f, 0.8f);
            cupSelf(0.6f);
        }
    }

    /** Spawns sap beads at the seed every BEAD_PERIOD ticks and flashes as each reaches the user. */
    private void drawAct() {
        if (!drawing) {
            drawing = true;
            sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.45f, 1.45f);
        }
        // With BEAD_PERIOD 1 a bead starts every tick from drawTick through lastBead. With the
        // default numbers that is ticks 41 to 45, five beads in all.
        if ((age - drawTick) % BEAD_PERIOD == 0 && age <= lastBead) {
            Bead b = new Bead();
            b.born = age;
            beads.add(b);
            // Bright sap leaves the wound.
            sound(seedAt(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.55f + rnd.nextFloat() * 0.25f);
            sound(seedAt(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.3f, 1.4f);
            for (int i = 0; i < 4; i++) {
                // The normal does not change inside the loop. Only the jittered spawn point
                // differs between the four motes.
                Vec3 u = shellNormal(seedYaw, seedPitch);
                mote(seedAt().add(jitter(0.1)), u.scale(0.05), 10,
                        0.035f * scale, PALE_BEAD, LIME, 0f, 0.93f);
            }
        }
        for (Bead b : beads) {
            // The check for exact equality means each bead triggers its arrival only once, on the
            // tick its run completes.
            if (age - b.born != BEAD_TRAVEL) continue;
            sinkFlash = 1f;
            sound(userEnd(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.55f, 0.95f + rnd.nextFloat() * 0.25f);
            sound(userEnd(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.2f);
            Vec3 h = userEnd();
            for (int i = 0; i < 5; i++) {
                mote(h.add(jitter(0.12)), jitter(0.04).add(0, 0.03, 0),
                        12, 0.038f * scale, PALE_BEAD, LIME, -0.002f, 0.94f);
            }
        }
    }

    // ---- rendering: core pass ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawHuskSeam(buffer, cam, t);
        drawRootSeams(buffer, cam, camLeft, camUp, t);
        drawBraidSeam(buffer, cam, t);
        drawBeads(buffer, cam, t);
        drawHoops(buffer, cam, t);
    }

    /** The husk's glowing seam: a band in flight, a pulsing band on the shell once rooted,
     *  plus an expanding flash disc on landing. */
    private void drawHuskSeam(VertexConsumer buffer, Vec3 cam, float t) {
        if (!rooted) {
            Vec3 at = huskAt(t);
            float r = huskRadius(t);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0),
                    r * 1.35f, -0.22f, 0.22f, 1, 9, LIME, PALE_BEAD,
                    0.7f * fade, 0.30f * fade);
            return;
        }

        Vec3 at = seedAt();
        Vec3 n = shellNormal(seedYaw, seedPitch);
        float r = huskRadius(t);
        float pulse = 0.65f + 0.35f * (float) Math.sin(t * 0.35);
        FxGeometry.sphereBand(buffer, cam, at, n, r * 1.4f, -0.24f, 0.24f,
                1, 9, LIME, PALE_BEAD, 0.75f * pulse * fade, 0.30f * pulse * fade);

        // Landing flash: a disc on the shell that widens as it fades.
        if (landFlash > 0.04f) {
            float flash = landFlash;
            FxGeometry.disc(buffer, cam, at.add(n.scale(0.04)), n,
                    (float) (bodyRadius() * 0.7 * (1 - flash) + 0.2), 14, PALE_BEAD, LIME,
                    0.35f * flash * fade, 0f);
        }
    }

    /** Bright pulsing seams along each root. */
    private void drawRootSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!rooted) return;
        for (int i = 0; i < ROOTS; i++) {
            Vec3[] pts = rootPath(i, t);
            if (pts == null) continue;
            float pulse = 0.6f + 0.4f * (float) Math.sin(t * 0.3 - i * 0.6);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    roots[i].width * 0.55f * scale, roots[i].width * 0.18f * scale,
                    PALE_BEAD, LIME, 0.7f * pulse * fade, 0.18f * pulse * fade);
        }
    }

    /** The sap seam: a thin bright strand winding along the grown part of the vine. */
    private void drawBraidSeam(VertexConsumer buffer, Vec3 cam, float t) {
        float g = ropeGrown(t);
        // Under 2% of growth nothing is drawn. This avoids a degenerate zero-length strand at the
        // seed.
        if (g <= 0.02f) return;

        // The number of segments scales with growth, with at least 2. At g = 0.5 that is 24
        // segments covering u 0 to 0.5.
        int steps = Math.max(2, (int) (BRAID_STEPS * g));
        float r = SEAM_RADIUS * scale;
        Vec3 prev = strandAt(0.0, SEAM_STRAND, r);
        for (int i = 1; i <= steps; i++) {
            double u = g * i / (double) steps;
            Vec3 next = strandAt(u, SEAM_STRAND, r);
            FxGeometry.cylinder(buffer, cam, prev, next, 0.03f * scale, 0.03f * scale, BRAID_SIDES,
                    LIME, PALE_BEAD, 0.75f * fade, 0.45f * fade);
            prev = next;
        }
    }

    /** Sap beads running along the top of the rope, each with a short trail, and the sink
     *  glow at the user when one arrives. */
    private void drawBeads(VertexConsumer buffer, Vec3 cam, float t) {
        float lift = 0.24f * scale;
        for (Bead b : beads) {
            // k runs from 0 at the seed to 1 at the user over BEAD_TRAVEL ticks. Any bead outside
            // that window is skipped rather than clamped.
            float k = (t - b.born) / (float) BEAD_TRAVEL;
            if (k < 0f || k > 1f) continue;
            Vec3 at = ropeCrown(k, lift);
            // The bead swells from 70% of its radius at the ends to full size mid-run.
            float r = BEAD_RADIUS * scale * (0.7f + 0.3f * (float) Math.sin(k * Math.PI));
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r,
                    -POLE, POLE, 2, 9, PALE_BEAD, LIME, 0.95f * fade, 0.55f * fade);

            // A short trail behind each bead.
            Vec3 behind = ropeCrown(Math.max(0.0, k - 0.1), lift);
            FxGeometry.cylinder(buffer, cam, behind, at, 0.012f * scale, r * 0.7f, 6,
                    LIME, PALE_BEAD, 0f, 0.6f * fade);
        }
        // The sink: a brief glow at the user when a bead is taken up.
        if (sinkFlash > 0.04f) {
            Vec3 u = userEnd();
            FxGeometry.sphereBand(buffer, cam, u, new Vec3(0, 1, 0),
                    (float) (userSpan() * 0.28 * sinkFlash), -POLE, POLE, 2, 10,
                    LIME, PALE_BEAD, 0.25f * sinkFlash * fade, 0.55f * sinkFlash * fade);
        }
    }

    /** Ground hoops at both feet: the target's, breathing gently, and the user's, pumping on
     *  each sink. */
    private void drawHoops(VertexConsumer buffer, Vec3 cam, float t) {
        float g = ropeGrown(t);
        if (g <= 0.02f) return;
        // Hoop alpha reaches full once the vine is about 71% grown, since 1 / 1.4 ≈ 0.71.
        float a = Math.min(1f, g * 1.4f) * fade;

        // Target hoop.
        Vec3 tf = targetFeet();
        double breathe = Math.sin(t * 0.2);
        double tr = bodyRadius() * (1.05 + 0.08 * breathe);
        FxGeometry.ring(buffer, cam, tf.x, tf.y, tf.z, (float) tr, 0.2f * scale,
                LEAF, 0.45f * a, 30);

        // User hoop.
        Vec3 uf = userFeet();
        // The user hoop breathes opposite to the target hoop because the sign of the breathe term
        // is flipped.
        double ur = userSpan() * (0.62 - 0.05 * breathe);
        float pump = 0.45f + 0.55f * sinkFlash;
        FxGeometry.ring(buffer, cam, uf.x, uf.y, uf.z, (float) ur, 0.2f * scale,
                LIME, pump * a, 30);
    }

    // ---- rendering: dark pass ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawHusk(fog, cam, t);
        drawRoots(fog, cam, camLeft, camUp, t);
        drawBraid(fog, cam, t);
    }

    /** The husk body: a dark sphere with a spike, spinning in flight, set along the shell normal once rooted. */
    private void drawHusk(VertexConsumer fog, Vec3 cam, float t) {
        Vec3 at = rooted ? seedAt() : huskAt(t);
        float r = huskRadius(t);
        // A radius this small skips the husk entirely. The shard below depends on r, so it would
        // degenerate.
        if (r <= 0.005f) return;
        Vec3 axis = rooted ? shellNormal(seedYaw, seedPitch) : new Vec3(0, 1, 0);

        FxGeometry.sphereBand(fog, cam, at, axis, r, -POLE, POLE,
                3, 9, DARK_ROOT, ROOT_BROWN, 0.95f * fade, 0.85f * fade);

        // A spike poking out the top.
        double spin = rooted ? seedYaw : t * 0.3;
        // Once rooted, the spike tilts up from the shell normal and stops spinning. Its fixed yaw
        // is reused only as the spin value.
        Vec3 tipDir = rooted
                ? axis.add(0, 0.6, 0).normalize()
                : new Vec3(Math.cos(spin) * 0.5, 1, Math.sin(spin) * 0.5).normalize();
        FxGeometry.shard(fog, cam, at.add(tipDir.scale(r * 0.8)), at.add(tipDir.scale(r * 3.2)),
                r * 0.6f, LEAF_DARK, LEAF, 0.9f * fade);
    }

    /** Dark roots along the target's shell, each with its leaves. */
    private void drawRoots(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!rooted) return;
        for (int i = 0; i < ROOTS; i++) {
            Vec3[] pts = rootPath(i, t);
            if (pts == null) continue;
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                    roots[i].width * 1.9f * scale, roots[i].width * 0.5f * scale,
                    ROOT_BROWN, DARK_ROOT, 0.88f * fade, 0.55f * fade);
            drawRootLeaves(fog, cam, i, pts, t);
        }
    }

    /** Two leaves per root, opening once the root has grown past them, alternating sides. */
    private void drawRootLeaves(VertexConsumer fog, Vec3 cam, int i, Vec3[] pts, float t) {
        Root r = roots[i];
        for (int k = 0; k < LEAVES_PER_ROOT; k++) {
            double u = 0.38 + k * 0.34;
            // The leaves sit at u = 0.38 and 0.72 along the full path. With 7 points they fall on
            // indices 2 and 4. While the root is short the index can fall off the path, and then
            // the leaf is skipped.
            int idx = (int) (u * (pts.length - 1));
            if (idx < 1 || idx >= pts.length) continue;
            // A leaf starts opening when the root's growth front passes its position, at born +
            // ROOT_GROW * u, and takes LEAF_OPEN ticks to open fully.
            float open = Math.min(1f, (t - (r.born + ROOT_GROW * (float) u)) / LEAF_OPEN);
            if (open <= 0f) continue;
            Vec3 at = pts[idx];
            Vec3 along = pts[idx].subtract(pts[idx - 1]);
            if (along.lengthSqr() < 1.0E-6) continue;
            along = along.normalize();
            // The leaf normal is taken radially from the target's center rather than from
            // shellNormal. That is a close match on the inflated box-ellipsoid.
            Vec3 n = at.subtract(targetCenter);
            n = n.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : n.normalize();
            Vec3 side = along.cross(n);
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
            // Alternating on i + k flips each leaf's side along a root. It also offsets the
            // pattern between neighbouring roots.
            int sign = (i + k) % 2 == 0 ? 1 : -1;
            double blade = bodyRadius() * 0.22 * open;
            Vec3 tip = at.add(side.scale(sign * blade)).add(n.scale(blade * 0.55))
                    .add(along.scale(blade * 0.35));
            FxGeometry.shard(fog, cam, at, tip, (float) (blade * 0.32),
                    LEAF_DARK, LEAF, 0.9f * fade);
        }
    }

    /** Shell-hugging branch path for root i at time t (growing outward from the seed),
     *  or null before it has sprouted. */
    private Vec3[] rootPath(int i, float t) {
        Root r = roots[i];
        float g = Math.min(1f, (t - r.born) / ROOT_GROW);
        // Under 4% growth the root returns null. Callers treat null as not yet sprouted.
        if (g <= 0.04f) return null;
        // Curve points scale with growth, with at least 2 segments. At g = 0.5 that is 3 segments,
        // 4 points, covering u 0 to 0.5 of the full branch.
        int n = Math.max(2, (int) (ROOT_PTS * g));
        Vec3[] pts = new Vec3[n + 1];
        for (int k = 0; k <= n; k++) {
            double u = g * k / (double) n;
            // The bow is zero at both ends of the branch. It pushes the path sideways,
            // perpendicular to its own bearing, by swapping yaw and pitch.
            double bow = Math.sin(u * Math.PI) * r.bend;
            pts[k] = shell(seedYaw + r.yaw1 * u - r.pitch1 * bow,
                    clampPitch(seedPitch + r.pitch1 * u + r.yaw1 * bow * 0.4));
        }
        return pts;
    }

    /** The braided tether: two dark strands, thinning toward the user. */
    private void drawBraid(VertexConsumer fog, Vec3 cam, float t) {
        float g = ropeGrown(t);
        if (g <= 0.02f) return;
        float radius = BRAID_RADIUS * scale;

        float thick = 0.075f * scale;
        int steps = Math.max(2, (int) (BRAID_STEPS * g));
        for (int strand = 0; strand < 2; strand++) {
            Vec3 prev = strandAt(0, strand, radius);
            for (int i = 1; i <= steps; i++) {
                double u = g * i / (double) steps;
                Vec3 next = strandAt(u, strand, radius);
                // The strands thin to 65% of their thickness at the user end.
                float taper = 1f - 0.35f * (float) u;
                FxGeometry.cylinder(fog, cam, prev, next, thick * taper, thick * taper, BRAID_SIDES,
                        strand == 0 ? LEAF_DARK : ROOT_BROWN, LEAF_DARK, 0.9f * fade, 0.82f * fade);
                prev = next;
            }
        }
    }
}
