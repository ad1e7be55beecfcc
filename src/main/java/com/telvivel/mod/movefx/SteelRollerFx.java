package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Steel Roller. Steel staves rise from the floor around the user and seat themselves into
 * a drum in front of them, joined to the user's feet by two tread strips. The drum then
 * rolls toward the target, leaving a torn lane, throwing earth sheets, sparks and dust.
 * At the crush moment it strikes the target, flashes a ring on the ground and rolls on
 * past it, and finally sheds its staves, which fall and lie on the ground.
 */
final class SteelRollerFx extends AbstractMoveFx {

    // palette
    private static final int POLISH = 0xFFF2F8FF;      // bright edge: stave seams, rims, lane rails
    private static final int SHEEN = 0xFFBBCEDD;       // pale steel highlight: sparks, the lane
    private static final int STEEL = 0xFF97A0A9;       // steel faces
    private static final int STEEL_DARK = 0xFF23282E;  // dark steel
    private static final int EARTH = 0xFF5E4E3B;       // torn turf
    private static final int EARTH_DARK = 0xFF2A231B;  // compacted furrows under the drum
    private static final int GRIT = 0xFF6B5F4E;        // dust and thrown earth
    private static final int SPARK = 0xFFFFE6A8;       // sparks where steel meets the ground

    // beats (nominal ticks, stretched proportionally to the duration). The roll spans
    // ROLL_AT..SHED_AT; the crush lands at CRUSH_AT or as soon as the drum reaches the
    // target, whichever comes first.
    private static final int NOMINAL = 56;
    private static final int ASSEMBLE_END = 16;
    private static final int ROLL_AT = 16;
    private static final int CRUSH_AT = 32;
    private static final int SHED_AT = 42;        // shedding starts here
    private static final int MOVE_END = 56;

    // plating geometry
    private static final int STAVES = 14;
    private static final int LIFT_TICKS = 6;
    private static final int STAVE_SIDES = 4;     // box-ish stave cross-sections
    private static final int CAP_SIDES = 16;
    private static final int RIM_SEGMENTS = 20;
    private static final int TREADS = 2;
    private static final int STRIP_POINTS = 96;
    private static final int MAX_SHEETS = 20;
    private static final int SHEET_LIFE = 90;
    private static final float SHEET_GRAVITY = 0.04f;
    private static final int CRUSH_SHEETS = 9;
    private static final int TREAD_PLATES = 4;    // plates per tread strip
    private static final int RIDE_TICKS = 6;      // how long the drum takes to roll past the target after the crush

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    private static final class Stave {
        double slot;              // seat around the drum
        int born;                 // assembly tick
        Vec3 floorAt;             // where it lies before assembly, around the user
        double floorYaw;
        int shedAt;               // the tick it breaks loose
        boolean loose;
        boolean landed;
        Vec3 pos, prev, vel;
        double yaw, spin;
    }

    private static final class Sheet {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        long seed;
        int age;
        boolean resting;
    }

    private final List<Stave> staves = new ArrayList<>();
    private final List<Sheet> sheets = new ArrayList<>();
    private final Deque<Vec3> strip = new ArrayDeque<>();
    private final double groundY;
    private final int assembleEnd;   // last tick of drum assembly
    private final int rollAt;        // tick the roll begins
    private final int crushAt;       // tick the crush lands no matter where the drum is
    private final int shedAt;        // tick shedding starts
    private final int endTick;       // end of the move; staves are shed before it
    private Vec3 aimFlat = new Vec3(1, 0, 0);
    private Vec3 lateral = new Vec3(0, 0, 1);
    private double spin;             // drum rotation angle, advanced by the rolled distance
    private Vec3 lastHub;
    private Vec3 crushAtPoint;       // where the target got rolled under
    private Vec3 rolledFrom;         // hub at the start of the roll, for progress measurement
    private int rideAt = -1;         // tick the drum starts rolling past the target, -1 until crushed
    private float press;             // crush flash envelope, decays every tick
    private boolean assembled;
    private boolean crushed;

    SteelRollerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;

        // Each beat is pushed at least LIFT_TICKS past the previous one, so on a very short
        // duration the phases still keep their order and each has room to animate.
        assembleEnd = Math.max(LIFT_TICKS, beat(ASSEMBLE_END));
        rollAt = Math.max(assembleEnd, beat(ROLL_AT));
        crushAt = Math.max(rollAt + LIFT_TICKS, beat(CRUSH_AT));
        shedAt = Math.max(crushAt + LIFT_TICKS, beat(SHED_AT));
        // The end is capped at the duration but kept at least 8 ticks past shedAt when the
        // duration allows, so staves have time to fall.
        endTick = Math.min(duration, Math.max(shedAt + 8, beat(MOVE_END)));

        reaim();
        lastHub = hub();
        crushAtPoint = new Vec3(targetCenter.x, groundY, targetCenter.z);
        buildStaves();
    }

    private int beat(int nominal) {
        // Integer beat scaled to the real duration, rounded and never below tick 1; e.g. with a
        // duration of 28, CRUSH_AT 32 maps to 16 and ASSEMBLE_END 16 maps to 8.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /** Smoothstep: the staves seat themselves, they do not snap. */
    private static float ease(float k) {
        return k * k * (3 - 2 * k);
    }

    private void reaim() {
        Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // Falls back to +X when the target is straight above or below the source, so normalize
        // never runs on a zero vector.
        aimFlat = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1, 0, 0);
        // Horizontal perpendicular to the aim, a quarter turn around the vertical axis; the drum
        // axle and lane width run along it.
        lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
    }

    private AABB body() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        // Fallback box once the user is gone, hung mostly below the source point.
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    private double userHeight() {
        return Math.max(1.0, body().getYsize());
    }

    private double userHalf() {
        AABB b = body();
        return Math.max(0.4, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    private float radius() {
        return (float) (Math.max(1.0, userHeight() * 0.6) * scale);
    }

    private float halfWidth() {
        return (float) (Math.max(1.4, userHeight() * 0.95) * scale);
    }

    /**
     * The drum centre: one radius above the ground, just in front of the user until the roll,
     * then rolling onto the target by crushAt. From the crush onward it rolls on across the
     * target and off its far side over RIDE_TICKS.
     */
    private Vec3 hub() {
        Vec3 c = body().getCenter();
        Vec3 h = new Vec3(c.x, groundY + radius(), c.z)
                .add(aimFlat.scale(radius() + userHalf() + 0.15));
        if (age >= rollAt) {
            // progress toward the target is held at the value it had on the crush tick
            int until = rideAt >= 0 ? rideAt : age;
            float k = ease(clamp01((until - rollAt) / (float) (crushAt - rollAt)));
            h = h.lerp(new Vec3(targetCenter.x, groundY + radius(), targetCenter.z), k);
        }
        if (rideAt >= 0) {
            // roll out across the target's width and off the far side, then stop
            double overrun = radius() * 2f + Math.max(targetBox.getXsize(), targetBox.getZsize());
            // Eased over RIDE_TICKS from the tick of the crush, then held, so the hub stops just
            // past the target.
            h = h.add(aimFlat.scale(overrun * ease(clamp01((age - rideAt) / (float) RIDE_TICKS))));
        }
        return h;
    }

    /** True when the drum horizontally overlaps the target; used for roll-impact detection. */
    private boolean drumOnBody(Vec3 h) {
        // Counts as overlapping once the hub is within a drum radius plus half the target's widest
        // side, measured on the ground plane only.
        double reach = radius() + Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
        return Math.hypot(h.x - targetCenter.x, h.z - targetCenter.z) <= reach;
    }

    /** Point on a circle of radius r around the hub, at the given angle in the aim/up plane. */
    private Vec3 onDrum(Vec3 hub, double angle, double r) {
        // Angle 0 points along the aim and PI/2 straight up; the circle has no lateral component.
        return hub.add(aimFlat.scale(Math.cos(angle) * r)).add(0, Math.sin(angle) * r, 0);
    }

    private void buildStaves() {
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        for (int i = 0; i < STAVES; i++) {
            Stave s = new Stave();
            s.slot = i * (2 * Math.PI / STAVES);
            // Births are spread over assembleEnd - LIFT_TICKS so the last stave still finishes its
            // LIFT_TICKS rise by assembleEnd; e.g. assembleEnd 16 gives births at ticks 1 through
            // 10.
            s.born = Math.max(1, 1 + Math.round(i * (assembleEnd - LIFT_TICKS) / (float) STAVES));
            double a = rnd.nextDouble() * Math.PI * 2;
            // Floor positions sit at least 1.6 blocks out, and up to 1.9 user heights away, so the
            // staves start clear of the user's own box.
            double r = Math.max(1.6, userHeight() * (1.0 + rnd.nextDouble() * 0.9));
            s.floorAt = feet.add(Math.cos(a) * r, 0.05, Math.sin(a) * r);
            s.floorYaw = rnd.nextDouble() * Math.PI * 2;
            // Stave i breaks loose i % 7 ticks after shedAt, so pairs of staves go together, but
            // never later than two ticks before the end.
            s.shedAt = Math.min(endTick - 2, shedAt + (i % 7));
            staves.add(s);
        }
    }

    /** Seat progress of a stave at moving tick t: 0 = lying on the floor, 1 = seated in the drum. */
    private float seated(Stave s, float t) {
        return ease(clamp01((t - s.born) / (float) LIFT_TICKS));
    }

    /** Ends of a stave at moving tick t: as a seated drum segment, or mid-rise as a lifted bar. */
    private Vec3[] staveEnds(Stave s, float t) {
        Vec3 h = hub();
        Vec3 seat = onDrum(h, s.slot + spin, radius());
        Vec3 slotA = seat.subtract(lateral.scale(halfWidth()));
        Vec3 slotB = seat.add(lateral.scale(halfWidth()));
        float k = seated(s, t);
        if (k >= 1f) return new Vec3[]{slotA, slotB};
        Vec3 axis = new Vec3(Math.cos(s.floorYaw), 0, Math.sin(s.floorYaw)).scale(halfWidth());
        Vec3 floorA = s.floorAt.subtract(axis);
        Vec3 floorB = s.floorAt.add(axis);
        // The sine arc is zero at both ends of the rise, so a stave leaves the floor and reaches
        // its seat with no vertical jump.
        double lift = Math.sin(k * Math.PI) * radius() * 0.45; // springs up, seats down
        return new Vec3[]{floorA.lerp(slotA, k).add(0, lift, 0), floorB.lerp(slotB, k).add(0, lift, 0)};
    }

    private float staveRadius() {
        return radius() * 0.115f;
    }

    /** Start and end of the tread strips: from just ahead of the user's feet up onto the back of the drum. */
    private Vec3[] treadRun() {
        Vec3 c = body().getCenter();
        Vec3 foot = new Vec3(c.x, groundY + 0.05, c.z).add(aimFlat.scale(userHalf() * 0.7));
        // This fixed angle lies past straight up, on the user's side of the drum, where the treads
        // meet it.
        Vec3 deck = onDrum(hub(), 2.5132741228718345, radius()).add(0, 0.05, 0);
        return new Vec3[]{foot, deck};
    }

    /** Rise progress of the treads, 0 to 1 over the assembly. */
    private float treadUp(float t) {
        // Starts at tick 2 and spans at least 2 ticks, so a short assembly cannot divide by zero.
        return ease(clamp01((t - 2f) / Math.max(2, assembleEnd - 2)));
    }

    /** Moves the crush point to the current target position unless the crush has already happened. */
    @Override
    protected void onMissed() {
        // Once crushed, the flash stays where the impact happened even if the target moves.
        if (!crushed) crushAtPoint = new Vec3(targetCenter.x, groundY, targetCenter.z);
    }

    @Override
    protected void onTick() {
        reaim();
        Vec3 h = hub();
        // Only horizontal travel is counted, since the drum does not roll vertically.
        double moved = new Vec3(h.x - lastHub.x, 0, h.z - lastHub.z).length();
        // The negative sign turns the drum forward for travel along the aim; the radius floor of
        // 0.3 keeps the spin rate bounded.
        spin -= moved / Math.max(0.3, radius()); // rolling without slipping: angle by distance / radius
        lastHub = h;
        // The roll start is recorded only on the exact rollAt tick; until then rolledFrom stays
        // null and the early-crush test is skipped.
        if (age == rollAt) rolledFrom = h;

        // opening gesture
        if (age == 1) {
            gatherSelf(0.6f);
            sound(source, SoundEvents.ANVIL_PLACE, 0.75f, 0.6f);
        }

        if (age <= assembleEnd) {
            assembleAct(h);
        } else {
            // Runs once, on the first tick after assembly.
            if (!assembled) {
                assembled = true;
                thrustSelf(0f);
                sound(h, SoundEvents.ANVIL_LAND, 0.9f, 0.55f);
                sound(h, SoundEvents.NETHERITE_BLOCK_PLACE, 0.85f, 0.5f);
            }
            if (age >= rollAt && age <= shedAt) rollAct(h);
        }

        // the crush: at the configured moment, or as soon as the drum has rolled some way
        // and overlaps the target - whichever comes first
        if (!crushed && age >= rollAt + 2
                && (age >= crushAt
                || (rolledFrom != null && drumOnBody(h)
                && h.distanceToSqr(rolledFrom) > radius() * radius() * 4f))) {
            crushAct();
        }

        // Runs on every tick from shedAt on; shedAct skips staves that are already loose.
        if (age >= shedAt) shedAct();

        advanceSheets();
        advanceLoose();

        // Decays by 0.87 per tick, so the flash drops below the 0.03 drawing cutoff in about 26
        // ticks.
        press *= 0.87f;
    }

    /** Staves rise from the floor and seat themselves into the drum. */
    private void assembleAct(Vec3 h) {
        gatherSelf(0.55f);
        if (age == assembleEnd) stompSelf(0f); // the drum is complete

        for (Stave s : staves) {
            if (age != s.born) continue;
            sound(s.floorAt, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.38f, 0.75f + rnd.nextFloat() * 0.5f);
            sound(s.floorAt, SoundEvents.CHAIN_HIT, 0.3f, 0.8f + rnd.nextFloat() * 0.6f);
            for (int i = 0; i < 3; i++) {
                puff(s.floorAt.add(jitter(0.3)).add(0, 0.05, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        18 + rnd.nextInt(8), 0.22f, 0.025f, GRIT, 0.2f);
            }
        }

        // glints on the drum as it forms
        if (age % 3 == 0) {
            Vec3 at = onDrum(h, rnd.nextDouble() * Math.PI * 2, radius())
                    .add(lateral.scale((rnd.nextDouble() - 0.5) * 2 * halfWidth()));
            mote(at, jitter(0.03), 8, 0.05f * scale, POLISH, SHEEN, 0.004f, 0.95f);
        }

        traumaNear(0.04f, 20.0);
    }

    private void rollAct(Vec3 h) {
        braceSelf(0.85f); // the user leans into it for the whole roll

        // lane along the ground beneath the drum
        Vec3 lane = new Vec3(h.x, groundY + 0.02, h.z);
        // A new point is added only after the hub moves past about 0.14 blocks; the newest point
        // sits at the front and the oldest drop off past STRIP_POINTS.
        if (strip.isEmpty() || strip.getFirst().distanceToSqr(lane) > 0.02) {
            strip.addFirst(lane);
            while (strip.size() > STRIP_POINTS) strip.removeLast();
        }

        // earth sheets thrown off the drum edges, left or right
        if (age % 2 == 0 && sheets.size() < MAX_SHEETS) {
            int side = rnd.nextBoolean() ? 1 : -1;
            Sheet sh = new Sheet();
            sh.pos = h.add(lateral.scale(side * halfWidth() * 0.95))
                    .subtract(0, radius() - 0.1, 0);
            sh.prev = sh.pos;
            sh.vel = lateral.scale(side * (0.16 + rnd.nextDouble() * 0.16))
                    .add(aimFlat.scale(0.04)).add(0, 0.16 + rnd.nextDouble() * 0.12, 0);
            sh.yaw = rnd.nextDouble() * Math.PI * 2;
            sh.spin = (rnd.nextDouble() - 0.5) * 0.45;
            sh.size = (float) (radius() * (0.3 + rnd.nextDouble() * 0.22));
            sh.seed = rnd.nextLong();
            sheets.add(sh);
        }

        // dust blooming under the contact patch
        Vec3 contact = new Vec3(h.x, groundY + 0.06, h.z);
        for (int i = 0; i < 2; i++) {
            Vec3 out = lateral.scale((rnd.nextBoolean() ? 1 : -1) * halfWidth() * (0.4 + rnd.nextDouble() * 0.6));
            puff(contact.add(out), out.normalize().scale(0.07).add(0, 0.035, 0),
                    22 + rnd.nextInt(10), 0.26f, 0.035f, GRIT, 0.24f);
        }

        // sparks thrown where steel meets the ground, streaming back behind the drum
        if (age % 2 == 0) {
            mote(contact.add(lateral.scale((rnd.nextDouble() - 0.5) * 2 * halfWidth())),
                    aimFlat.scale(-0.08).add(0, 0.05, 0).add(jitter(0.03)),
                    9 + rnd.nextInt(5), 0.05f * scale, SPARK, POLISH, 0.012f, 0.94f);
            sound(contact, SoundEvents.STONE_BREAK, 0.22f, 0.55f + rnd.nextFloat() * 0.2f);
        }
        if (age % 3 == 0) sound(contact, SoundEvents.GRAVEL_BREAK, 0.24f, 0.55f + rnd.nextFloat() * 0.25f);
        if (age % 5 == 0) sound(contact, SoundEvents.METAL_BREAK, 0.28f, 0.6f);

        if (age % 3 == 0) traumaNear(0.10f, 26.0);
    }

    /** The drum strikes the target and starts rolling on past it. */
    private void crushAct() {
        crushed = true;
        rideAt = age;
        press = 1f;
        crushAtPoint = new Vec3(targetCenter.x, groundY, targetCenter.z);
        strikeTarget(1.6f, AbstractMoveFx.React.CRUMPLE);
        traumaNear(0.75f, 36.0);
        sound(crushAtPoint, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.5f);
        sound(crushAtPoint, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1f, 0.7f);
        sound(crushAtPoint, SoundEvents.ANVIL_LAND, 1f, 0.55f);

        // earth sheets fanning out from the impact
        for (int i = 0; i < CRUSH_SHEETS && sheets.size() < MAX_SHEETS; i++) {
            // Angles run from -PI/2 to just under PI/2, a half fan facing forward along the aim,
            // from one lateral side to the other.
            double a = Math.PI * (i / (double) CRUSH_SHEETS) - Math.PI * 0.5;
            Vec3 out = lateral.scale(Math.cos(a)).add(aimFlat.scale(Math.sin(a)));
            Sheet sh = new Sheet();
            sh.pos = crushAtPoint.add(out.scale(halfWidth() * 0.6)).add(0, 0.1, 0);
            sh.prev = sh.pos;
            sh.vel = out.scale(0.28 + rnd.nextDouble() * 0.22).add(0, 0.09, 0);
            sh.yaw = rnd.nextDouble() * Math.PI * 2;
            sh.spin = (rnd.nextDouble() - 0.5) * 0.5;
            sh.size = (float) (radius() * (0.34 + rnd.nextDouble() * 0.2));
            sh.seed = rnd.nextLong();
            sheets.add(sh);
        }
        for (int i = 0; i < 26; i++) {
            Vec3 out = lateral.scale((rnd.nextDouble() - 0.5) * 2).add(aimFlat.scale((rnd.nextDouble() - 0.5) * 2));
            // Falls back when both random factors come out near zero, so normalize does not get a
            // zero vector.
            if (out.lengthSqr() < 1.0e-6) out = lateral;
            mote(crushAtPoint.add(0, 0.12, 0), out.normalize().scale(0.3 + rnd.nextDouble() * 0.4).add(0, 0.04, 0),
                    14 + rnd.nextInt(10), 0.07f * scale, rnd.nextBoolean() ? POLISH : SPARK, SHEEN, 0.012f, 0.95f);
        }
        for (int i = 0; i < 12; i++) {
            Vec3 out = lateral.scale((rnd.nextDouble() - 0.5) * 2).add(aimFlat.scale((rnd.nextDouble() - 0.5) * 2));
            if (out.lengthSqr() < 1.0e-6) out = aimFlat;
            puff(crushAtPoint.add(0, 0.1, 0), out.normalize().scale(0.14).add(0, 0.02, 0),
                    30 + rnd.nextInt(14), 0.44f, 0.06f, GRIT, 0.32f);
        }
    }

    /** The drum comes apart: each stave breaks loose at its own tick and flies outward. */
    private void shedAct() {
        if (age == shedAt) swaySelf(2, 9.0f);

        Vec3 h = hub();
        for (Stave s : staves) {
            if (s.loose || age < s.shedAt) continue;
            s.loose = true;
            // The stave is released at its current seat on the turning drum, so it leaves from
            // where it was drawn.
            Vec3 seat = onDrum(h, s.slot + spin, radius());
            s.pos = seat;
            s.prev = seat;
            Vec3 out = seat.subtract(h);
            s.vel = (out.lengthSqr() < 1.0e-6 ? aimFlat : out.normalize()).scale(0.1 + rnd.nextDouble() * 0.1)
                    .add(0, 0.06, 0);
            // A loose stave lies along the lateral axis, as it sat in the drum.
            s.yaw = Math.atan2(lateral.z, lateral.x);
            s.spin = (rnd.nextDouble() - 0.5) * 0.22;
        }

        // soft dust under the drum while it comes apart
        if (age % 4 == 0) {
            puff(h.add(jitter(0.5)).subtract(0, radius() * 0.7, 0), new Vec3(0, 0.03, 0),
                    24 + rnd.nextInt(10), 0.26f, 0.03f, GRIT, 0.18f);
        }
    }

    // -------------------------------------------------------------------------------------
    // Physics - staves and sheets
    // -------------------------------------------------------------------------------------

    private void advanceLoose() {
        for (Stave s : staves) {
            if (!s.loose || s.landed) continue;
            s.prev = s.pos;
            s.vel = s.vel.add(0, -0.04f, 0).scale(0.985);
            s.pos = s.pos.add(s.vel);
            s.yaw += s.spin;
            // Stops once the stave's underside reaches the ground; after that it is fixed and
            // never moves again.
            if (s.pos.y <= groundY + staveRadius()) {
                s.pos = new Vec3(s.pos.x, groundY + staveRadius(), s.pos.z);
                s.landed = true;
                s.spin = 0;
                sound(s.pos, SoundEvents.METAL_BREAK, 0.45f, 0.55f + rnd.nextFloat() * 0.45f);
                sound(s.pos, SoundEvents.NETHERITE_BLOCK_BREAK, 0.3f, 0.7f);
                for (int i = 0; i < 3; i++) {
                    puff(s.pos.add(jitter(0.25)), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                            20 + rnd.nextInt(8), 0.2f, 0.025f, GRIT, 0.18f);
                }
            }
        }
    }

    private void advanceSheets() {
        Iterator<Sheet> it = sheets.iterator();
        while (it.hasNext()) {
            Sheet sh = it.next();
            if (!sh.resting) {
                sh.prev = sh.pos;
                sh.vel = sh.vel.add(0, -SHEET_GRAVITY, 0).scale(0.98);
                sh.pos = sh.pos.add(sh.vel);
                sh.yaw += sh.spin;
                // A sheet rests when its bottom, 0.18 of its size below the centre, reaches the
                // ground; it is still removed at SHEET_LIFE.
                if (sh.pos.y <= groundY + sh.size * 0.18) {
                    sh.pos = new Vec3(sh.pos.x, groundY + sh.size * 0.18, sh.pos.z);
                    sh.resting = true;
                    sh.spin = 0;
                }
            }
            // Age counts up on resting sheets too, so every sheet goes after SHEET_LIFE ticks.
            if (++sh.age >= SHEET_LIFE) it.remove();
        }
    }

    // -------------------------------------------------------------------------------------
    // Render
    // -------------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawLane(buffer, cam, camLeft, camUp, t);
        drawDrumLight(buffer, cam, camLeft, camUp, t);
        drawCrush(buffer, cam, camLeft, camUp, t);
    }

    private void drawLane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (strip.size() < 2) return;
        Vec3[] pts = strip.toArray(new Vec3[0]);
        float w = halfWidth();
        // a bright band sweeping along the lane
        double sheenAt = (t * 0.055 % 1.0) * (pts.length - 1);
        for (int i = 0; i < pts.length - 1; i++) {
            Vec3 a = pts[i];
            Vec3 b = pts[i + 1];
            Vec3 side = b.subtract(a);
            // Zero-length steps fall back to the lateral axis so the width stays defined.
            side = side.lengthSqr() < 1.0e-6 ? lateral.scale(w) : new Vec3(-side.z, 0, side.x).normalize().scale(w);
            float ageScale = 1f;
            float glow = (float) Math.max(0, 1.0 - Math.abs(i - sheenAt) / 3.0);
            int c = FxGeometry.lerpColor(SHEEN, POLISH, glow);
            float alpha = (0.16f + 0.4f * glow) * ageScale * fade;
            FxGeometry.quadShaded(buffer, cam,
                    a.x - side.x, a.y, a.z - side.z, c, alpha * 0.25f,
                    a.x + side.x, a.y, a.z + side.z, c, alpha * 0.25f,
                    b.x + side.x, b.y, b.z + side.z, c, alpha * 0.25f,
                    b.x - side.x, b.y, b.z - side.z, c, alpha * 0.25f);
            // twin rail lines along the lane edges
            FxGeometry.segment(buffer, cam, camLeft, camUp, a.subtract(side), b.subtract(side),
                    0.1f * scale, POLISH, alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a.add(side), b.add(side),
                    0.1f * scale, POLISH, alpha);
        }
    }

    private void drawDrumLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawing stops four ticks after shedding starts, a window that covers the later stave
        // releases.
        if (t > shedAt + 4) return;
        Vec3 h = hub();
        float r = radius();

        // seated staves on the upper half of the drum catch the light along their outer crest
        for (Stave s : staves) {
            if (s.loose) continue;
            Vec3[] e = staveEnds(s, t);
            // Only staves above the hub (sine positive) catch the light, weighted by how far they
            // have seated.
            float lit = (float) Math.max(0, Math.sin(s.slot + spin)) * seated(s, t);
            if (lit <= 0.02f) continue;
            Vec3 spoke = onDrum(h, s.slot + spin, 1.0).subtract(h);
            Vec3 outward = spoke.lengthSqr() < 1.0e-9 ? UP : spoke.normalize();
            Vec3 crestA = e[0].add(outward.scale(staveRadius() * 1.15));
            Vec3 crestB = e[1].add(outward.scale(staveRadius() * 1.15));
            FxGeometry.segment(buffer, cam, camLeft, camUp, crestA, crestB, staveRadius() * 0.55f,
                    POLISH, 0.55f * lit * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, crestA, crestB, staveRadius() * 1.4f,
                    POLISH, 0.18f * lit * fade);
        }

        // rim circles at both ends of the drum
        for (int side = -1; side <= 1; side += 2) {
            Vec3 c = h.add(lateral.scale(side * halfWidth()));
            Vec3 prev = onDrum(c, spin, r);
            for (int i = 1; i <= RIM_SEGMENTS; i++) {
                Vec3 next = onDrum(c, spin + (Math.PI * 2 / RIM_SEGMENTS) * i, r);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.1f * scale, POLISH, 0.42f * fade);
                prev = next;
            }
        }

        // edge lines of the tread strips running from the user's feet up onto the drum
        if (t >= 2f && t <= shedAt) {
            float up = treadUp(t);
            if (up > 0.02f) {
                Vec3[] run = treadRun();
                for (int i = 0; i < TREADS; i++) {
                    int s = i == 0 ? -1 : 1;
                    Vec3 edge = lateral.scale(s * halfWidth() * 0.46);
                    FxGeometry.segment(buffer, cam, camLeft, camUp,
                            run[0].add(edge), run[1].add(edge), 0.06f * scale, POLISH, 0.45f * up * fade);
                }
            }
        }
    }

    /** The impact flash: a disc and two expanding rings on the ground under the target. */
    private void drawCrush(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (press <= 0.03f) return;
        // Grow runs from 0 at the crush toward 1 as press decays, widening the rings while they
        // fade.
        float grow = 1f - press;
        FxGeometry.disc(buffer, cam, crushAtPoint.add(0, 0.05, 0), UP,
                halfWidth() * (1.2f) * (0.7f + 1.1f * grow), RIM_SEGMENTS, POLISH, SHEEN,
                0.5f * press * fade, 0f);
        FxGeometry.ring(buffer, cam, crushAtPoint.x, groundY + 0.06, crushAtPoint.z,
                (float) (halfWidth() * (1.2 + 4.0 * grow)), 0.5f * scale, POLISH, 0.55f * press * fade, 30);
        FxGeometry.ring(buffer, cam, crushAtPoint.x, groundY + 0.05, crushAtPoint.z,
                (float) (halfWidth() * (0.8 + 2.4 * grow)), 0.32f * scale, SHEEN, 0.4f * press * fade, 26);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Partial tick within the current age, clamped to 0..1, for interpolating falling pieces
        // between prev and pos.
        double pt = Math.max(0, Math.min(1, t - age));
        Vec3 h = hub();
        float r = radius();

        if (t <= shedAt + 4) {
            // staves still on the drum or rising into it
            for (Stave s : staves) {
                if (s.loose) continue;
                Vec3[] e = staveEnds(s, t);
                FxGeometry.cylinder(fog, cam, e[0], e[1], staveRadius(), staveRadius(),
                        STAVE_SIDES, STEEL, STEEL_DARK, 0.92f * fade, 0.8f * fade);
            }
            // the drum end caps
            for (int side = -1; side <= 1; side += 2) {
                Vec3 c = h.add(lateral.scale(side * halfWidth()));
                FxGeometry.disc(fog, cam, c, lateral, r * 0.94f, CAP_SIDES, STEEL_DARK, STEEL,
                        0.85f * fade, 0.7f * fade);
            }
        }

        drawTreads(fog, cam, t);

        // shed staves, falling or lying on the ground
        for (Stave s : staves) {
            if (!s.loose) continue;
            // Landed pieces are drawn at their final spot with no interpolation.
            Vec3 at = s.landed ? s.pos : s.prev.lerp(s.pos, pt);
            Vec3 axis = new Vec3(Math.cos(s.yaw), 0, Math.sin(s.yaw)).scale(halfWidth());
            FxGeometry.cylinder(fog, cam, at.subtract(axis), at.add(axis),
                    staveRadius(), staveRadius(), STAVE_SIDES, STEEL, STEEL_DARK, 0.9f * fade, 0.78f * fade);
        }
        // thrown earth sheets, fading as they age
        for (Sheet sh : sheets) {
            Vec3 at = sh.resting ? sh.pos : sh.prev.lerp(sh.pos, pt);
            // Sheets fade to half opacity over their life rather than vanishing.
            float left = 1f - clamp01(sh.age / (float) SHEET_LIFE) * 0.5f;
            FxGeometry.boulder(fog, cam, at, sh.size, sh.size * 0.16f, sh.size * 0.8f,
                    0.3f, sh.seed, sh.yaw, EARTH, EARTH_DARK, 0.88f * left * fade);
        }
        // the torn lane under the drum
        if (strip.size() >= 2) {
            Vec3[] pts = strip.toArray(new Vec3[0]);
            float w = halfWidth();
            float a0 = 0.3f * fade;
            for (int i = 0; i < pts.length - 1; i++) {
                // Raised slightly above the lane points so the dark face does not flicker against
                // the ground.
                Vec3 a = pts[i].add(0, 0.005, 0);
                Vec3 b = pts[i + 1].add(0, 0.005, 0);
                Vec3 side = b.subtract(a);
                side = side.lengthSqr() < 1.0e-6 ? lateral.scale(w) : new Vec3(-side.z, 0, side.x).normalize().scale(w);
                FxGeometry.quadFace(fog, cam,
                        a.x - side.x, a.y, a.z - side.z, a.x + side.x, a.y, a.z + side.z,
                        b.x + side.x, b.y, b.z + side.z, b.x - side.x, b.y, b.z - side.z, EARTH_DARK, a0);
                // low furrow walls along both lane edges
                FxGeometry.wall(fog, cam, a.subtract(side), b.subtract(side),
                        0.1f * scale, EARTH_DARK, EARTH, 0.45f * fade, 0.45f * fade);
                FxGeometry.wall(fog, cam, a.add(side), b.add(side),
                        0.1f * scale, EARTH_DARK, EARTH, 0.45f * fade, 0.45f * fade);
            }
        }
    }

    /** Two tread strips of alternating steel plates from the user's feet up onto the drum. */
    private void drawTreads(VertexConsumer fog, Vec3 cam, float t) {
        if (t < 2f || t > shedAt) return;
        float up = treadUp(t);
        if (up <= 0.02f) return;
        Vec3[] run = treadRun();
        Vec3 half = lateral.scale(halfWidth() * 0.11);
        for (int i = 0; i < TREADS; i++) {
            Vec3 off = lateral.scale((i == 0 ? -1 : 1) * halfWidth() * 0.35);
            for (int p = 0; p < TREAD_PLATES; p++) {
                float k0 = p / (float) TREAD_PLATES;
                // Each plate fills 0.82 of its slot, leaving gaps between the alternating plates.
                float k1 = (p + 0.82f) / TREAD_PLATES;
                Vec3 a = run[0].lerp(run[1], k0).add(off);
                Vec3 b = run[0].lerp(run[1], k1).add(off);
                int c = (p & 1) == 0 ? STEEL : STEEL_DARK;
                FxGeometry.quadFace(fog, cam,
                        a.x - half.x, a.y, a.z - half.z, a.x + half.x, a.y, a.z + half.z,
                        b.x + half.x, b.y, b.z + half.z, b.x - half.x, b.y, b.z - half.z,
                        c, 0.85f * up * fade);
            }
        }
    }

}
