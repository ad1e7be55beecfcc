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
 * Stone Axe: a chipped blade knapped from the head piece by piece, heaved
 * overhead and brought down until it fractures with a stone crack and kicks up
 * a ring of dust.
 */
final class StoneAxeFx extends AbstractMoveFx {

    private static final int STONE = 0xFF8B8578;
    private static final int STONE_DARK = 0xFF423E38;
    private static final int SLATE = 0xFF2B2823;
    private static final int FRACTURE = 0xFFE4DCC4;
    private static final int SPARK = 0xFFFFD8A2;
    private static final int DUST = 0xFF6E6354;

    // The phases below are built for a cast at `duration` 48 and are scaled to
    // the actual `duration`, so the haul/knap/raise/land spacing holds at any
    // charge.
    private static final int NOMINAL_TICKS = 48;
    private static final int HAUL_END = 4;
    private static final int KNAP_END = 19;
    private static final int KNAPS = 5;
    private static final int KNAP_FIRST = 5;
    private static final int KNAP_STEP = 3;
    private static final int RAISE_END = 21;
    private static final int LAND_TICK = 26;
    private static final int CHUNKS = 7;
    private static final int CHUNK_FLIGHT = 5;
    private static final int FLAKES_PER_KNAP = 3;
    private static final int MAX_FLAKES = 12;
    private static final int STUB_DROP = 38;
    private static final double ANGLE_WORK = 1.45;     // head held forward while knapping
    private static final double ANGLE_COCKED = -0.62;  // back over, just before the fall
    private static final double ANGLE_LANDED = 1.95;   // buried past horizontal
    private static final int MOUNT_TICKS = 3;    // blend from the work point into the swing
    private static final int WAKE_POINTS = 8;
    private static final int PROFILE_POINTS = 6; // axe-head silhouette vertices
    private static final int SPLINTERS = 8;

    /** A chip flung from the blade as it is knapped. */
    private static final class Flake {
        Vec3 pos, prev, vel, axis;
        double spin;
        float len, width;
        int age, life;
    }

    /** A lump left behind when the rock shatters — it hops along the ground and sits there. */
    private static final class Chunk {
        Vec3 from, to, pos, prev;
        double spin, turn;
        double hop;
        float len, width;
        long seed;
        int fly, flight;
        boolean landed;
    }

    private final Entity user;
    private final List<Flake> flakes = new ArrayList<>();
    private final List<Chunk> chunks = new ArrayList<>();
    private final Deque<Vec3> wake = new ArrayDeque<>();

    // The target's floor, taken once at creation, and the floor under the socket.
    private final double groundFloor;
    private double socketFloor;
    private final int haulEnd, knapEnd, raiseEnd, landTick, stubDrop;
    private float sharp;       // 0 blunt … 1 fully knapped
    private float wear;        // blade-length loss from the knaps
    private float knapKick;    // recoil set off by the last knap
    private boolean hauled, broken, stubbed;
    private float flash;       // the fracture burst
    private float dustRing;    // ground ring kicked up as the head lands
    private Vec3 socket;       // where the axe is hauled from

    StoneAxeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundFloor = targetBox.minY;
        // Rescale the nominal timeline to this charge, keeping a minimum gap
        // between consecutive phases.
        this.haulEnd = Math.max(2, beat(HAUL_END));
        // The knapping phase must hold all KNAPS strikes at distinct ticks, so it is at least
        // haulEnd + 5; each later phase keeps a gap so no division below sees a zero span.
        this.knapEnd = Math.max(haulEnd + KNAPS, beat(KNAP_END));
        this.raiseEnd = Math.max(knapEnd + 2, beat(RAISE_END));
        this.landTick = Math.max(raiseEnd + 3, beat(LAND_TICK));
        this.stubDrop = Math.max(landTick + 6, beat(STUB_DROP));
    }

    /** A nominal beat stretched to this charge, never below a tick. */
    private int beat(int nominal) {
        // Float division keeps short casts from rounding early beats to zero; at duration 24,
        // KNAP_END 19 becomes round(9.5) = 10.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : k > 1 ? 1 : k;
    }

    private static float smooth(float k) {
        return k * k * (3 - 2 * k);
    }

    private AABB body() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // Looking straight up or down leaves no horizontal aim, so +X is used to keep every
        // derived basis non-degenerate.
        return f.lengthSqr() > 1.0E-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 flatSide() {
        Vec3 f = flatAim();
        return new Vec3(-f.z, 0, f.x);
    }

    private double userFloor() {
        return body().minY;
    }

    // Where the rubble settles: the lower of the target's floor and the impact height.
    private double rubbleFloor() {
        return Math.min(groundFloor, impactPoint.y);
    }

    // Tick of each knap, rescaled with `duration` and kept inside the knapping phase.
    private int knapTick(int index) {
        // Clamped so every knap fires while age is still within knapEnd; at short durations
        // several knaps can share one tick, and only the last index that matches sets sharp.
        return Math.min(knapEnd - 1, beat(KNAP_FIRST + KNAP_STEP * index));
    }

    // The axe scales with the wielder, and shrinks as it chips.
    private float headLen() {
        // Wear is taken off the length, so after five knaps the head is 17.5% shorter; the floor
        // of 0.55 keeps a narrow wielder's axe visible.
        return (float) Math.max(0.55, body().getXsize() * 0.62) * (1f - wear);
    }

    private float headHeight() {
        return headLen() * 0.78f;
    }

    private float headThick() {
        return headLen() * 0.26f;
    }

    private Vec3 grip(AABB box) {
        return box.getCenter().add(flatAim().scale(box.getXsize() * 0.30)).add(0, box.getYsize() * 0.16, 0);
    }

    private double haftLen(AABB box) {
        return Math.max(0.75, box.getYsize() * 0.55);
    }

    /** Swing direction from the grip to the head, angle radians from straight up. */
    private Vec3 swingDir(double angle) {
        return new Vec3(0, Math.cos(angle), 0).add(flatAim().scale(Math.sin(angle))).normalize();
    }

    private double swingAngle(float t) {
        if (t <= knapEnd) return ANGLE_WORK;
        if (t <= raiseEnd) {
            // raiseEnd exceeds knapEnd by at least 2, so this span is never zero; with duration 48
            // the head turns from 1.45 to -0.62 rad over ticks 19 to 21.
            float k = smooth(clamp01((t - knapEnd) / (raiseEnd - knapEnd)));
            return ANGLE_WORK + (ANGLE_COCKED - ANGLE_WORK) * k;
        }
        if (t <= landTick) {
            float k = clamp01((t - raiseEnd) / (landTick - raiseEnd));
            // Squared progress makes the fall speed up toward the blow; halfway through the span
            // the head has covered only a quarter of the 2.57 rad drop.
            return ANGLE_COCKED + (ANGLE_LANDED - ANGLE_COCKED) * (k * k); // accelerate down
        }
        return ANGLE_LANDED;
    }

    /** Where the head is held while it is worked. */
    private Vec3 workPoint(AABB box) {
        return grip(box).add(flatAim().scale(haftLen(box) * 0.85)).subtract(0, box.getYsize() * 0.04, 0);
    }

    /** Head position over the whole cast — also what the wake tracks. */
    private Vec3 headAt(float t) {
        AABB box = body();
        if (t <= haulEnd) {
            // Dragged along the ground from the socket to the work point.
            Vec3 from = socket != null ? socket
                    : new Vec3(box.getCenter().x, box.minY + 0.05, box.getCenter().z)
                            .add(flatAim().scale(box.getXsize() * 0.45));
            // Uses the socket once onTick has set it; before that, a point matching the socket's
            // placement stands in, so the path does not jump when the socket appears.
            float k = smooth(clamp01(t / haulEnd));
            return from.lerp(workPoint(box), k);
        }
        if (t <= knapEnd) {
            // Seated at the work point, with a small recoil after each knap lands.
            return workPoint(box).subtract(flatAim().scale(knapKick * 0.18));
        }
        Vec3 swung = grip(box).add(swingDir(swingAngle(t)).scale(haftLen(box)));
        // For the first MOUNT_TICKS ticks of the swing the head blends from the work point to the
        // swung position, hiding the jump between the two placements.
        if (t < knapEnd + MOUNT_TICKS) {
            float k = smooth(clamp01((t - knapEnd) / (float) MOUNT_TICKS));
            return workPoint(box).lerp(swung, k);
        }
        return swung;
    }

    private Vec3 headAlong(float t) {
        if (t <= knapEnd) return flatAim();
        return swingDir(swingAngle(t));
    }

    // --- drawing --------------------------------------------------------

    /**
     * The axe head: a six-point profile extruded along the normal, with shaded
     * rim and faces, tapering toward the edge as it sharpens.
     */
    private void axeHead(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 along, Vec3 nrm,
                         float len, float height, float thick, int base, int edgeColor, float alpha) {
        Vec3 up = nrm.cross(along);
        up = up.lengthSqr() > 1.0E-6 ? up.normalize() : new Vec3(0, 1, 0);
        // Blunt (sharp 0) the edge is 0.61 of the back's thickness; fully knapped it is 0.06,
        // giving a wedge.
        double taper = 0.55 * (1 - sharp) + 0.06; // edge thickness relative to the back
        double edgeY = 0.30 * (1 - 0.45 * sharp);
        // profile around the center, from the back to the edge and around
        double[] px = {-0.5, -0.5, 0.05, 0.5, 0.5, 0.05};
        double[] py = {-0.42, 0.42, 0.50, edgeY, -edgeY, -0.50};
        double[] tw = {1.0, 1.0, 0.92, taper, taper, 0.92};
        Vec3[] front = new Vec3[PROFILE_POINTS];
        Vec3[] back = new Vec3[PROFILE_POINTS];
        for (int i = 0; i < PROFILE_POINTS; i++) {
            Vec3 on = center.add(along.scale(px[i] * len)).add(up.scale(py[i] * height));
            front[i] = on.add(nrm.scale(thick * tw[i]));
            back[i] = on.subtract(nrm.scale(thick * tw[i]));
        }
        for (int i = 0; i < PROFILE_POINTS; i++) {
            int j = (i + 1) % PROFILE_POINTS;
            // Colour runs from base at the back (px -0.5) to edgeColor at the edge (px 0.5).
            int c0 = FxGeometry.lerpColor(base, edgeColor, (float) Math.max(0, px[i] + 0.5));
            int c1 = FxGeometry.lerpColor(base, edgeColor, (float) Math.max(0, px[j] + 0.5));
            FxGeometry.quadShaded(buffer, cam,
                    front[i].x, front[i].y, front[i].z, c0, alpha,
                    back[i].x, back[i].y, back[i].z, c0, alpha,
                    back[j].x, back[j].y, back[j].z, c1, alpha,
                    front[j].x, front[j].y, front[j].z, c1, alpha);
        }
        // The two long faces, shaded away from each other.
        Vec3 fc = center.add(nrm.scale(thick * 0.7));
        Vec3 bc = center.subtract(nrm.scale(thick * 0.7));
        for (int i = 0; i < PROFILE_POINTS; i++) {
            int j = (i + 1) % PROFILE_POINTS;
            // Winding runs i to j on the front and j to i on the back, so the two faces point away
            // from each other.
            FxGeometry.quadShaded(buffer, cam,
                    fc.x, fc.y, fc.z, base, alpha,
                    front[i].x, front[i].y, front[i].z, base, alpha * 0.85f,
                    front[j].x, front[j].y, front[j].z, base, alpha * 0.85f,
                    fc.x, fc.y, fc.z, base, alpha);
            FxGeometry.quadShaded(buffer, cam,
                    bc.x, bc.y, bc.z, STONE_DARK, alpha,
                    back[j].x, back[j].y, back[j].z, STONE_DARK, alpha * 0.85f,
                    back[i].x, back[i].y, back[i].z, STONE_DARK, alpha * 0.85f,
                    bc.x, bc.y, bc.z, STONE_DARK, alpha);
        }
    }

    /** The striking edge line, both ends. */
    private Vec3[] edgeEnds(Vec3 center, Vec3 along, Vec3 nrm, float len, float height) {
        Vec3 up = nrm.cross(along);
        up = up.lengthSqr() > 1.0E-6 ? up.normalize() : new Vec3(0, 1, 0);
        // Must match the edgeY in axeHead so the bright edge line sits on the drawn blade.
        double edgeY = 0.30 * (1 - 0.45 * sharp);
        return new Vec3[] {
                center.add(along.scale(0.50 * len)).add(up.scale(edgeY * height)),
                center.add(along.scale(0.50 * len)).subtract(up.scale(edgeY * height))};
    }

    // --- simulation ----------------------------------------------------

    /**
     * The striking stone during a knap: it comes down onto the blade and lifts
     * away again. Only live inside the strike window of each knap.
     */
    private Vec3 hammerAt(float t) {
        for (int i = 0; i < KNAPS; i++) {
            int at = knapTick(i);
            // The strike window spans KNAP_STEP ticks on either side of a knap; the first knap
            // whose window holds t wins.
            if (t <= at - KNAP_STEP || t >= at + KNAP_STEP) continue;
            Vec3 head = headAt(t);
            Vec3 nrm = flatSide();
            Vec3 up = nrm.cross(headAlong(t)).normalize();
            Vec3 edge = head.add(headAlong(t).scale(headLen() * 0.42)).add(up.scale(headHeight() * 0.12));
            // The stone rests 0.22 above the edge at the strike and rises to 0.77 at the window's
            // edge.
            float k = Math.abs(t - at) / (float) KNAP_STEP; // 0 at the strike, 1 at the window's edge
            return edge.add(up.scale(0.22 + 0.55 * k)).add(flatAim().scale(-0.08 * k));
        }
        return null;
    }

    private void throwFlake(Vec3 from, Vec3 away) {
        // Extra flakes past MAX_FLAKES are dropped rather than replacing older ones.
        if (flakes.size() >= MAX_FLAKES) return;
        Flake f = new Flake();
        f.pos = from.add(jitter(0.05));
        f.prev = f.pos;
        f.vel = away.scale(0.12 + rnd.nextDouble() * 0.14).add(0, 0.08 + rnd.nextDouble() * 0.06, 0)
                .add(jitter(0.04));
        f.axis = away.add(jitter(0.5)).normalize();
        f.spin = (rnd.nextDouble() - 0.5) * 0.5;
        f.len = 0.10f + rnd.nextFloat() * 0.12f;
        f.width = 0.018f + rnd.nextFloat() * 0.020f;
        f.life = 18 + rnd.nextInt(10);
        flakes.add(f);
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        // All three decays run every tick, before any trigger below sets a value back to 1.
        flash *= 0.80f;
        dustRing *= 0.90f;
        knapKick *= 0.72f;

        // --- the haul: dragged into place from the ground ---
        if (!hauled) {
            // Runs on the first tick only; the socket stays fixed even if the wielder moves
            // afterwards.
            hauled = true;
            // The socket sits just above the floor; its disc is drawn a little lower.
            socket = new Vec3(center.x, box.minY + 0.04, center.z).add(flatAim().scale(box.getXsize() * 0.45));
            socketFloor = box.minY + 0.02;
            sound(socket, SoundEvents.ROOTED_DIRT_BREAK, 0.85f, 0.65f);
            sound(socket, SoundEvents.GRAVEL_BREAK, 0.8f, 0.7f);
            for (int i = 0; i < 8; i++) {
                puff(socket.add(jitter(0.3)), jitter(0.03).add(0, 0.04, 0), 22 + rnd.nextInt(10),
                        0.28f, 0.035f, DUST, 0.30f);
            }
        }

        // --- the knapping: chips flake from the head with a knock on each ---
        if (age <= knapEnd) {
            // Held close while it is worked.
            gatherSelf(0.35f + 0.45f * sharp);
            for (int i = 0; i < KNAPS; i++) {
                // Compared to age by equality, so each knap fires on a single tick.
                if (age == knapTick(i)) {
                    // sharp is set from the knap index rather than added to, so it ends at exactly
                    // 1 after the fifth knap.
                    sharp = (i + 1) / (float) KNAPS;
                    wear += 0.035f;
                    knapKick = 1f;
                    Vec3 head = headAt(age);
                    Vec3 nrm = flatSide();
                    Vec3 up = nrm.cross(headAlong(age)).normalize();
                    // A knap is the moment of contact: the strike point rings at it.
                    Vec3 edge = head.add(headAlong(age).scale(headLen() * 0.45));
                    sound(edge, SoundEvents.TUFF_BREAK, 0.70f, 1.25f + i * 0.09f);
                    sound(edge, SoundEvents.STONE_HIT, 0.55f, 1.40f + i * 0.08f);
                    if (i % 2 == 0) sound(edge, SoundEvents.DEEPSLATE_BREAK, 0.45f, 0.85f);
                    // Flakes, sparks and dust only while the axe is drawn free, not carried.
                    if (!hasHands()) {
                        for (int f = 0; f < FLAKES_PER_KNAP; f++) {
                            throwFlake(edge, up.scale(0.4).add(flatAim().scale(0.8))
                                    .add(jitter(0.3)).normalize());
                        }
                        // bright stone sparks
                        for (int s = 0; s < 6; s++) {
                            mote(edge.add(jitter(0.06)),
                                    up.scale(0.05 + rnd.nextDouble() * 0.08).add(flatAim().scale(0.06)).add(jitter(0.05)),
                                    6 + rnd.nextInt(5), 0.035f * scale, SPARK, FRACTURE, 0.012f, 0.92f);
                        }
                        puff(edge, flatAim().scale(0.03).add(0, 0.03, 0), 16, 0.16f, 0.02f, DUST, 0.22f);
                    }
                }
            }
        }

        // --- the swing: long, overshot, obviously telegraphed ---
        if (age > knapEnd && age <= landTick) {
            // On the first tick of the swing the body gathers fully before the raise.
            if (age == knapEnd + 1) {
                sound(center, SoundEvents.STONE_FALL, 0.6f, 0.7f);
                gatherSelf(1f);
            }
            if (age == raiseEnd) {
                // The downswing starts, with a rush of air.
                thrustSelf(0f);
                sound(center, SoundEvents.MACE_SMASH_AIR, 0.8f, 0.8f);
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 0.6f);
            }
            Vec3 head = headAt(age);
            // Newest position first; the wake keeps only the last WAKE_POINTS head positions.
            wake.addFirst(head);
            while (wake.size() > WAKE_POINTS) wake.removeLast();
            if (age > raiseEnd && !hasHands()) {
                puff(head.add(jitter(0.12)), jitter(0.02), 14 + rnd.nextInt(6),
                        0.18f, 0.03f, DUST, 0.20f);
            }
        }

        // --- the fracture ---
        if (age == landTick && !broken) {
            broken = true;
            flash = 1f;
            dustRing = 1f;
            sound(impactPoint, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1f, 0.9f);
            sound(impactPoint, SoundEvents.DEEPSLATE_BREAK, 1f, 0.55f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.55f, 0.75f);
            sound(impactPoint, SoundEvents.GRAVEL_BREAK, 0.85f, 0.8f);
            traumaNear(0.75f, 32.0);
            strikeTarget(1.4f, React.RATTLE);
            double fanR = Math.max(0.6, targetBox.getXsize() * 1.2);
            // Chunks rest on the lower of the target's floor and the impact height.
            double rest = rubbleFloor();
            for (int i = 0; i < CHUNKS; i++) {
                Chunk c = new Chunk();
                c.from = impactPoint.add(jitter(0.18));
                c.width = 0.13f + rnd.nextFloat() * 0.07f;
                c.len = 0.18f + rnd.nextFloat() * 0.12f;
                // Spreads the chunks evenly across about ±0.85 rad around the aim, each nudged by
                // up to ±0.175 rad.
                double a = (i / (float) (CHUNKS - 1) - 0.5) * 1.7 + (rnd.nextDouble() - 0.5) * 0.35;
                double out = fanR * (0.35 + rnd.nextDouble() * 0.65);
                // Raised by three quarters of the width so the chunk rests on the floor rather
                // than sinking into it.
                c.to = new Vec3(impactPoint.x, rest + c.width * 0.75, impactPoint.z)
                        .add(flatAim().scale(Math.cos(a) * out))
                        .add(flatSide().scale(Math.sin(a) * out));
                c.pos = c.from;
                c.prev = c.from;
                c.hop = 0.35 + rnd.nextDouble() * 0.45;
                c.spin = (rnd.nextDouble() - 0.5) * 0.9;
                c.turn = rnd.nextDouble() * Math.PI * 2;
                c.seed = rnd.nextLong();
                c.flight = CHUNK_FLIGHT + rnd.nextInt(3);
                chunks.add(c);
            }
            // The burst: bright shards plus a heavy dust cloud.
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                mote(impactPoint, out.scale(0.18 + rnd.nextDouble() * 0.30).add(0, 0.10, 0),
                        12 + rnd.nextInt(10), 0.05f * scale, FRACTURE, SPARK, 0.03f, 0.94f);
            }
            for (int i = 0; i < 12; i++) {
                puff(impactPoint.add(jitter(0.5)),
                        aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.06).add(0, 0.03, 0),
                        28 + rnd.nextInt(14), 0.42f, 0.06f, DUST, 0.34f);
            }
        }

        // --- the stub of the haft clatters to the ground after the fall ---
        if (broken && age == stubDrop && !stubbed) {
            stubbed = true;
            sound(grip(box), SoundEvents.STONE_FALL, 0.5f, 0.9f);
        }

        for (Iterator<Flake> it = flakes.iterator(); it.hasNext(); ) {
            Flake f = it.next();
            f.prev = f.pos;
            f.vel = f.vel.add(0, -0.028, 0).scale(0.95);
            f.pos = f.pos.add(f.vel);
            // chips settle on the floor the user stands on
            double floor = userFloor();
            if (f.pos.y < floor + 0.04) {
                f.pos = new Vec3(f.pos.x, floor + 0.04, f.pos.z);
                f.vel = new Vec3(f.vel.x * 0.35, 0, f.vel.z * 0.35);
                f.spin *= 0.3;
            }
            if (++f.age >= f.life) it.remove();
        }

        int landedThisTick = 0;
        for (Chunk c : chunks) {
            if (c.landed) continue;
            c.prev = c.pos;
            c.fly++;
            float k = clamp01((float) c.fly / c.flight);
            // A sine arc over a straight glide: the hop peaks halfway and returns to zero at the
            // landing point.
            c.pos = c.from.lerp(c.to, k).add(0, Math.sin(k * Math.PI) * c.hop, 0);
            c.turn += c.spin;
            if (k >= 1f) {
                c.landed = true;
                // Snapped to the target so the render lerp holds a landed chunk still.
                c.pos = c.to;
                c.spin = 0;
                if (landedThisTick++ < 2) {
                    // At most two landing sounds and puffs per tick.
                    sound(c.pos, SoundEvents.STONE_HIT, 0.5f, 0.7f + rnd.nextFloat() * 0.3f);
                    puff(c.pos, new Vec3(0, 0.03, 0), 18, 0.2f, 0.03f, DUST, 0.26f);
                }
            }
        }
    }

    // --- rendering ------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Partial tick between the last simulated age and t, clamped to 0..1 for interpolation.
        double pt = Math.max(0, Math.min(1, t - age));
        boolean carried = hasHands();

        if (carried && !broken) {
            // While carried, an edge flow is drawn instead of the axe; the other
            // direction is tried if the first one draws nothing.
            float ew = (float) Math.max(0.10, body().getXsize() * 0.11);
            float a = (0.30f + 0.55f * sharp) * fade;
            // edgeFlow reports whether it drew anything; the reverse direction is the fallback.
            if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 0x104L, ew, STONE, FRACTURE, a)) {
                edgeFlow(buffer, cam, camLeft, camUp, -1, 0x104L, ew, STONE, FRACTURE, a);
            }
        }

        // The edge. It sharpens as the knaps work in.
        if (!broken && sharp > 0.02f && !carried) {
            Vec3 head = headAt(t);
            Vec3 along = headAlong(t);
            Vec3 nrm = flatSide();
            Vec3[] ends = edgeEnds(head, along, nrm, headLen(), headHeight());
            FxGeometry.cylinder(buffer, cam, ends[0], ends[1], 0.020f * scale * sharp, 0.020f * scale * sharp,
                    4, FRACTURE, FRACTURE, 0.75f * sharp * fade, 0.75f * sharp * fade);
            FxGeometry.cylinder(buffer, cam, ends[0], ends[1], 0.055f * scale * sharp, 0.055f * scale * sharp,
                    4, FRACTURE, STONE, 0.18f * sharp * fade, 0.10f * sharp * fade);
        }

        // The swing leaves a wake along the head's recent positions.
        if (wake.size() > 2 && !broken && !carried) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, wake.toArray(new Vec3[0]),
                    0.06f * scale, 0.012f * scale, FRACTURE, STONE, 0.35f * fade, 0f);
        }

        // The break: a flash and the cleave pattern fanned out from the impact.
        if (flash > 0.03f) {
            cleave(buffer, cam, flash);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.24f * flash, 0.07f * flash, 5, FRACTURE, FRACTURE, 0.26f * flash * fade, t * 0.12f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (0.4f + (1f - flash) * 2.0f) * scale,
                    0.10f * scale, FRACTURE, 0.35f * flash * fade, 22);
        }

        // Flake chips.
        for (Flake f : flakes) {
            Vec3 at = f.prev.lerp(f.pos, pt);
            float left = 1f - (float) f.age / f.life;
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.add(f.axis.scale(f.len)),
                    f.width * 0.8f, FRACTURE, 0.35f * left * fade);
        }
    }

    /** The fracture: shards along the cleave lines and a crack axis through the impact. */
    private void cleave(VertexConsumer buffer, Vec3 cam, float f) {
        float a = f * fade;
        Vec3 down = swingDir(ANGLE_LANDED);
        Vec3 nrm = flatSide();
        Vec3 up = nrm.cross(down);
        up = up.lengthSqr() > 1.0E-6 ? up.normalize() : flatAim();
        // At full flash the cracks reach 0.45 head lengths; as flash drops toward 0.03 they grow
        // toward about 2.1.
        float reach = headLen() * (0.45f + 1.7f * (1f - f)); // the cracks run outward as the flash fades

        // At least two splinters per side, so the k divisor below is never zero.
        int perSide = Math.max(2, SPLINTERS / 2);
        for (int i = 0; i < SPLINTERS; i++) {
            int side = (i % 2 == 0) ? 1 : -1;
            // Integer division pairs splinters, one per side at each spread angle from 0.35 to
            // 2.55 rad.
            double k = (i / 2) / (double) (perSide - 1);
            double ang = 0.35 + k * 2.2;
            Vec3 out = down.scale(Math.cos(ang)).add(up.scale(Math.sin(ang) * side)).normalize();
            Vec3 base = impactPoint.add(out.scale(headThick() * 0.7))
                    .add(nrm.scale(side * headThick() * 0.35));
            FxGeometry.shard(buffer, cam, base, base.add(out.scale(reach)),
                    headHeight() * 0.15f, FRACTURE, STONE, 0.55f * a);
        }
        // A crack axis driven straight through where it struck.
        Vec3 e0 = impactPoint.add(up.scale(reach * 0.55));
        Vec3 e1 = impactPoint.subtract(up.scale(reach * 0.55));
        FxGeometry.cylinder(buffer, cam, impactPoint, e0, headHeight() * 0.05f, 0.012f,
                5, FRACTURE, STONE, 0.60f * a, 0f);
        FxGeometry.cylinder(buffer, cam, impactPoint, e1, headHeight() * 0.05f, 0.012f,
                5, FRACTURE, STONE, 0.60f * a, 0f);
    }

    /** The split halves, spreading outward from the crack line. */
    private void brokenHead(VertexConsumer buffer, Vec3 cam, float f) {
        float a = 0.92f * f * fade;
        if (a <= 0.02f) return;
        Vec3 along = swingDir(ANGLE_LANDED);
        Vec3 nrm = flatSide();
        float part = 1f - f;
        float len = headLen(), height = headHeight(), thick = headThick() * 0.5f;
        for (int s = -1; s <= 1; s += 2) {
            // The halves turn apart by up to 0.55 rad each and drift outward as the flash fades.
            double swing = part * 0.55 * s;
            Vec3 half = along.scale(Math.cos(swing)).add(nrm.scale(Math.sin(swing))).normalize();
            Vec3 center = impactPoint.subtract(along.scale(len * 0.30))
                    .add(half.scale(len * 0.30)).add(nrm.scale(s * thick * (1 + 2.6 * part)));
            axeHead(buffer, cam, center, half, nrm, len, height, thick, STONE, STONE_DARK, a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        double pt = Math.max(0, Math.min(1, t - age));
        boolean carried = hasHands();

        // The mark on the floor where the axe was hauled from.
        if (socket != null) {
            // Drawn at socketFloor, a little below the socket itself, so the disc lies on the
            // floor.
            FxGeometry.disc(buffer, cam, new Vec3(socket.x, socketFloor, socket.z), new Vec3(0, 1, 0),
                    (float) Math.max(0.3, headLen() * 0.9), 12, SLATE, DUST, 0.55f * fade, 0f);
        }

        // The wake's dark underlay, only while the axe itself is drawn.
        if (wake.size() > 2 && !broken && !carried) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, wake.toArray(new Vec3[0]),
                    headHeight() * 0.8f, 0.05f * scale, DUST, SLATE, 0.45f * fade, 0f);
        }

        // The landing ring of dust under the impact.
        if (dustRing > 0.03f) {
            Vec3 g = ground();
            Vec3 at = new Vec3(g.x, g.y + 0.03, g.z);
            // The ring starts at 0.9 and widens toward 4.1 times scale as it fades.
            float r = (0.9f + (1f - dustRing) * 3.2f) * scale;
            FxGeometry.disc(buffer, cam, at, new Vec3(0, 1, 0), r,
                    26, DUST, SLATE, 0.40f * dustRing * fade, 0f);
            FxGeometry.disc(buffer, cam, at.add(0, 0.01, 0), new Vec3(0, 1, 0), r * 0.55f,
                    20, DUST, SLATE, 0.40f * dustRing * fade, 0.12f * dustRing * fade);
        }

        // Everything that draws the axe itself stands down while it is held.
        if (!carried) {
            if (!broken) {
                Vec3 head = headAt(t);
                Vec3 along = headAlong(t);
                axeHead(buffer, cam, head, along, flatSide(), headLen(), headHeight(), headThick(),
                        STONE, STONE_DARK, 0.92f * fade);

                // The haft: from the grip to just behind the head.
                Vec3 handEnd = grip(box);
                Vec3 buttEnd = head.subtract(along.scale(headLen() * 0.42));
                FxGeometry.cylinder(buffer, cam, handEnd, buttEnd, 0.075f * scale, 0.095f * scale,
                        5, STONE_DARK, SLATE, 0.90f * fade, 0.90f * fade);

                // The striker mid-blow against the head's edge.
                Vec3 hammer = hammerAt(t);
                if (hammer != null) {
                    FxGeometry.boulder(buffer, cam, hammer, 0.13f, 0.11f, 0.12f, 0.35f,
                            0x5A7E33L, t * 0.35, STONE, SLATE, 0.90f * fade);
                }
            } else if (!stubbed) {
                // The ruined axe: only the stub of the haft is left at the grip.
                Vec3 stub = grip(box).add(swingDir(ANGLE_LANDED).scale(haftLen(box) * 0.45));
                FxGeometry.cylinder(buffer, cam, grip(box), stub, 0.075f * scale, 0.060f * scale,
                        5, STONE_DARK, SLATE, 0.85f * fade, 0.70f * fade);
            }

        }

        // The broken head and the rubble are drawn whether or not a body is holding it.
        if (broken) {
            // The split halves last only as long as the flash; afterwards only the rubble remains.
            if (flash > 0.03f) brokenHead(buffer, cam, flash);
        }

        for (Flake f : flakes) {
            Vec3 at = f.prev.lerp(f.pos, pt);
            float left = 1f - (float) f.age / f.life;
            FxGeometry.shard(buffer, cam, at, at.add(f.axis.scale(f.len)),
                    f.width, STONE, SLATE, 0.80f * left * fade);
        }
        for (Chunk c : chunks) {
            // A landed chunk is drawn at its rest point with no interpolation.
            Vec3 at = c.landed ? c.pos : c.prev.lerp(c.pos, pt);
            double yaw = c.turn + c.spin * pt;
            // Chunks settle onto the rubble floor, lying where they landed.
            FxGeometry.boulder(buffer, cam, at, c.len, c.width * 0.7f, c.width, 0.35f,
                    c.seed, yaw, STONE, SLATE, 0.92f * fade);
            if (c.landed) {
                // The shadow disc sits on the rubble floor under each landed chunk.
                FxGeometry.disc(buffer, cam, new Vec3(at.x, rubbleFloor() + 0.02, at.z),
                        new Vec3(0, 1, 0), Math.max(c.len, c.width) * 1.6f, 10, SLATE, SLATE, 0.5f * fade, 0f);
            }
        }
    }
}
