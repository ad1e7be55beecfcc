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
 * Dig - the user burrows into the ground. A hole tears open at the feet while the bore throws clods
 * backward onto a growing spoil heap; then the walls cave in over the user, and afterwards loose dirt
 * keeps trickling over the lip into the hole.
 */
final class DigBurrowFx extends AbstractSelfFx {

    private static final int EARTH = 0xFF7A5228;
    private static final int SOIL = 0xFF573A1C;
    private static final int EARTH_DEEP = 0xFF2E1D0E;
    private static final int STONE = 0xFF6B665C;
    private static final int FLECK = 0xFFCFC8B4;
    private static final int HOLE = 0xFF06050A;
    private static final int DUST = 0xFFA89578;
    private static final int SCOUR = 0xFFBFA778;
    // Beat lengths below are authored against this nominal duration and rescaled by beat().
    private static final int NOMINAL = 36;
    private static final int TEAR_END = 14;        // the surface tears open and dirt is thrown
    private static final int SINK_END = 26;        // the walls cave in over the hole
    private static final int RIM_PLATES = 9;
    private static final double THROAT_DEPTH = 1.05;
    private static final int THROAT_SIDES = 12;
    private static final int MOUTH_PANELS = 12;
    private static final int SINK_PANELS = 12;
    private static final int SINK_LUMPS = 8;
    private static final int TRICKLE_GRAINS = 4;
    private static final int LIP_PANELS = 5;
    private static final int CLODS_PER_TICK = 2;
    private static final int MAX_CLODS = 26;
    private static final int STREAM_POINTS = 8;
    private static final int HEAP_LUMPS = 12;
    private static final int COLLARS = 4;
    private static final int COLLAR_CLUMPS = 8;
    private static final int TRICKLE_POINTS = 7;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A thrown clump of dirt, moved with simple gravity and drag. */
    private static final class Clod {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        double yaw, spin;
        long seed;
        int age, life;
    }

    private final List<Clod> clods = new ArrayList<>();
    private final int tearEnd;
    private final int sinkEnd;
    private final double fieldY;      // floor height, frozen at construction

    private Vec3 face = new Vec3(0, 0, 1);   // horizontal facing of the user
    private Vec3 mouthAt;          // where the hole opens; fixed on the first tick
    private Vec3 heapAt;           // centre of the spoil heap behind the user; fixed on the first tick
    private double rim;
    private float open, heap, sink;  // open: throat opening 0..1 | heap: pile size 0..1 | sink: wall collapse 0..1
    private int landed;
    private boolean flicked;

    DigBurrowFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.tearEnd = beat(TEAR_END);
        // The sink beat always runs at least four ticks past the tear, so even a very short
        // duration leaves room for the collapse, the flick near its end and a nonzero divisor in
        // the sink ramp.
        this.sinkEnd = Math.max(tearEnd + 4, beat(SINK_END));
        // The floor height is taken once from the feet so the hole, heap and landings stay on one
        // plane even if the user moves vertically afterwards.
        this.fieldY = feet.y;
    }

    private int beat(int nominalTicks) {
        // Rescales a nominal beat to the actual duration, never below one tick; e.g. with duration
        // 72, TEAR_END 14 becomes round(14 * 72 / 36) = 28, and with duration 10 it becomes
        // round(3.89) = 4.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    private void updateFace() {
        Entity user = targetEntity();
        if (user == null) return;
        double rad = Math.toRadians(user.getYRot());
        Vec3 horizontal = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        // The facing is only replaced when the horizontal vector has length, so the last good
        // facing, or the initial +Z, is kept otherwise.
        if (horizontal.lengthSqr() > 1.0e-6) face = horizontal.normalize();
    }

    private Vec3 floorAt(Vec3 at) {
        return new Vec3(at.x, fieldY, at.z);
    }

    /** The bore's vent: a point just ahead of the mouth centre, where clods and dust are thrown from. */
    private Vec3 vent() {
        // Before the first tick places the mouth, the vent falls back to the feet, so it can be
        // asked for early without a null check.
        return floorAt(mouthAt == null ? feet() : mouthAt).add(face.scale(rim * 0.35)).add(0, 0.18, 0);
    }

    /** A point on the arc from the vent to the heap, lifted in the middle. */
    private Vec3 streamPoint(double k) {
        Vec3 from = vent();
        Vec3 to = heapAt == null ? from : heapAt;
        Vec3 flat = from.lerp(to, k);
        // The lift is zero at both ends and largest mid-arc; e.g. with rim 0.45 the peak at k =
        // 0.5 is 0.55 + 0.225 = 0.775 above the vent height, then scaled by 1 - k * 0.25, so the
        // far end sits a little lower.
        double lift = Math.sin(k * Math.PI) * (0.55 + rim * 0.5);
        return new Vec3(flat.x, fieldY + 0.18 + lift * (1.0 - k * 0.25), flat.z);
    }

    @Override
    protected void onTick() {
        updateFace();
        if (mouthAt == null) {
            // The rim radius follows the larger horizontal extent of the body but is never under
            // 0.45; a body 0.6 wide gives max(0.45, 0.36) = 0.45, one 1.4 wide gives 0.84.
            rim = Math.max(0.45, Math.max(body().getXsize(), body().getZsize()) * 0.6);
            mouthAt = floorAt(feet());
            // Mouth and heap are fixed once, using the facing updated just above, so later turning
            // of the user does not move the hole or the pile.
            heapAt = floorAt(feet()).subtract(face.scale(rim * 2.3));   // the dirt is thrown backward
        }

        if (age <= tearEnd) {
            // TEAR: the surface opens and dirt is thrown backward onto the heap.
            open = Math.min(1f, open + 1f / Math.max(1, tearEnd));
            gatherSelf(0.35f + 0.35f * open);
            if (age == 1) {
                stompSelf(0f);
                sound(mouthAt, SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.62f);
                sound(mouthAt, SoundEvents.GRAVEL_BREAK, 0.95f, 0.55f);
                sound(mouthAt, SoundEvents.RAVAGER_STEP, 0.6f, 0.7f);
            }
            for (int c = 0; c < CLODS_PER_TICK; c++) {
                throwClod();
            }
            if (age % 2 == 0) sound(vent(), SoundEvents.TUFF_BREAK, 0.35f, 0.85f + rnd.nextFloat() * 0.35f);
            if (age % 4 == 0) sound(vent(), SoundEvents.GRAVEL_BREAK, 0.45f, 0.7f + rnd.nextFloat() * 0.45f);
            if (age % 3 == 0) sound(heapAt, SoundEvents.ROOTED_DIRT_BREAK, 0.4f, 0.6f + rnd.nextFloat() * 0.3f);   // at the heap
            if (age % 5 == 0) sound(mouthAt, SoundEvents.SAND_BREAK, 0.35f, 0.55f + rnd.nextFloat() * 0.25f);
            for (int i = 0; i < 2; i++) {
                Vec3 at = vent().add(jitter(0.25));
                puff(at, face.scale(-0.05 - rnd.nextDouble() * 0.05).add(0, 0.04, 0),
                        22 + rnd.nextInt(10), 0.30f, 0.045f, DUST, 0.22f);
            }
            mote(vent().add(jitter(0.30)), face.scale(-0.10 - rnd.nextDouble() * 0.08).add(0, 0.10, 0),
                    12 + rnd.nextInt(6), 0.045f, FLECK, STONE, 0.010f, 0.95f);
            traumaNear(0.06f, 14);
            // Clods are advanced in every phase, so any still airborne when a beat ends keep
            // flying and landing, and the heap keeps growing.
            advanceClods();
            return;
        }

        if (age <= sinkEnd) {
            // SINK: the walls cave in over the hole.
            sink = clamp01((age - tearEnd) / (float) Math.max(1, sinkEnd - tearEnd));
            open = Math.min(1f, open + 0.02f);
            if (age == tearEnd + 1) {
                sound(mouthAt, SoundEvents.STONE_FALL, 0.85f, 0.55f);
                sound(mouthAt, SoundEvents.SAND_FALL, 0.80f, 0.60f);
                sound(mouthAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.70f, 0.55f);
            }
            if (age % 2 == 0) sound(mouthAt, SoundEvents.GRAVEL_HIT, 0.40f, 0.60f + sink * 0.35f);
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(mouthAt, (float) (rim * 0.9), a).add(0, 0.05, 0);
                puff(at, new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        24 + rnd.nextInt(10), 0.26f, 0.04f, DUST, 0.20f);
            }
            // Using >= sinkEnd - 1 together with the flag makes the flick fire once even if that
            // exact age is skipped.
            if (!flicked && age >= sinkEnd - 1) {   // a last handful of clods pops out once
                flicked = true;
                sound(mouthAt, SoundEvents.ROOTED_DIRT_PLACE, 0.75f, 0.70f);
                sound(mouthAt, SoundEvents.GRAVEL_BREAK, 0.60f, 0.85f);
                for (int c = 0; c < 6; c++) throwFlick();
            }
            traumaNear(0.05f, 12);
            advanceClods();
            return;
        }

        // AFTERMATH: loose dirt trickles over the lip and dust settles.
        if (age % 6 == 0) sound(mouthAt, SoundEvents.SAND_FALL, 0.30f, 0.80f + rnd.nextFloat() * 0.30f);
        if (age % 9 == 0) sound(mouthAt, SoundEvents.GRAVEL_HIT, 0.24f, 1.05f + rnd.nextFloat() * 0.25f);
        if (age % 3 == 0) {
            Vec3 lip = mouthAt.add(face.scale(rim * 0.95)).add(0, rim * 0.3, 0);
            puff(lip.add(jitter(0.12)), new Vec3(0, -0.02, 0), 18 + rnd.nextInt(8),
                    0.18f, 0.020f, DUST, 0.18f);
            mote(lip.add(jitter(0.15)), new Vec3(0, -0.04, 0).add(jitter(0.01)), 14 + rnd.nextInt(6),
                    0.040f, FLECK, STONE, 0.004f, 0.96f);
        }
        if (age % 4 == 0) {
            puff(mouthAt.add(0, 0.07, 0).add(jitter(rim * 0.18)), new Vec3(0, 0.025, 0),
                    16 + rnd.nextInt(8), 0.160f, 0.022f, DUST, 0.16f);
        }
        advanceClods();
    }

    /** Throws a clod from the vent backward, with enough speed to land on the heap. */
    private void throwClod() {
        // Both throw methods refuse new clods once MAX_CLODS are alive, which bounds the list;
        // throws beyond the cap are simply dropped.
        if (clods.size() >= MAX_CLODS) return;
        Clod c = new Clod();
        Vec3 side = new Vec3(-face.z, 0, face.x);   // sideways axis
        c.pos = vent().add(side.scale((rnd.nextDouble() - 0.5) * rim * 0.7)).add(jitter(0.08));
        c.prev = c.pos;
        Vec3 back = face.scale(-1.0);
        // horizontal speed scaled by the distance to the heap
        double reach = heapAt.subtract(vent()).horizontalDistance();
        // Dividing the reach by 11 gives roughly the horizontal step per tick for a flight of
        // about eleven ticks, about the time this upward speed and the gravity in advanceClods
        // take to bring a clod back down near the floor.
        c.vel = back.scale(reach / 11.0 + rnd.nextDouble() * 0.05)
                .add(side.scale((rnd.nextDouble() - 0.5) * 0.06)).add(0, 0.17 + rnd.nextDouble() * 0.05, 0);
        c.hx = (float) (0.09 + rnd.nextDouble() * 0.09);
        c.hy = (float) (0.06 + rnd.nextDouble() * 0.07);
        c.hz = (float) (0.09 + rnd.nextDouble() * 0.09);
        c.yaw = rnd.nextDouble() * Math.PI * 2;
        c.spin = (rnd.nextDouble() - 0.5) * 0.5;
        c.seed = rnd.nextInt(100000);
        c.life = 40;
        clods.add(c);
    }

    /** Pops a smaller clod up out of the mouth in a random horizontal direction. */
    private void throwFlick() {
        if (clods.size() >= MAX_CLODS) return;
        Clod c = new Clod();
        c.pos = mouthAt.add(jitter(rim * 0.4)).add(0, 0.10, 0);
        c.prev = c.pos;
        // The random horizontal direction is normalized; if both components were zero the
        // normalize would not give a unit vector, so the outward speed would be lost.
        Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
        c.vel = out.scale(0.06 + rnd.nextDouble() * 0.06).add(0, 0.21 + rnd.nextDouble() * 0.07, 0);
        c.hx = (float) (0.07 + rnd.nextDouble() * 0.06);
        c.hy = (float) (0.05 + rnd.nextDouble() * 0.05);
        c.hz = (float) (0.07 + rnd.nextDouble() * 0.06);
        c.yaw = rnd.nextDouble() * Math.PI * 2;
        c.spin = (rnd.nextDouble() - 0.5) * 0.6;
        c.seed = rnd.nextInt(100000);
        c.life = 30;
        clods.add(c);
    }

    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            // The previous position is saved before moving so drawClods can interpolate between
            // the two ticks.
            c.prev = c.pos;
            // Gravity is applied before drag: each tick removes 0.03 from the vertical speed, then
            // the whole velocity keeps 98.5 percent.
            c.vel = c.vel.add(0, -0.03, 0).scale(0.985);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            // comes to rest on the heap's surface (or the floor); every landing grows the heap
            double rest = fieldY + heapHeight(c.pos) + c.hy * 0.8;
            if (c.pos.y <= rest) {
                landed++;
                // The heap reaches full size after 22 landings and stays at 1 after that.
                heap = Math.min(1f, landed / 22f);
                sound(c.pos, SoundEvents.GRAVEL_HIT, 0.22f, 0.75f + rnd.nextFloat() * 0.4f);
                puff(new Vec3(c.pos.x, rest, c.pos.z), jitter(0.03).add(0, 0.02, 0),
                        20 + rnd.nextInt(8), 0.20f, 0.030f, DUST, 0.20f);
                it.remove();
                continue;
            }
            // Clods that never reach the ground are removed after their life in ticks, without
            // growing the heap.
            if (++c.age >= c.life) it.remove();
        }
    }

    /** Heap surface height above the floor at a world point: a cone centred on the heap. */
    private double heapHeight(Vec3 at) {
        if (heapAt == null) return 0;
        double d = Math.hypot(at.x - heapAt.x, at.z - heapAt.z);
        double r = heapRadius();
        // Outside the cone radius the heap adds no height, so landings there settle on the bare
        // floor.
        if (d >= r) return 0;
        // The height falls linearly from heapTop at the centre to zero at the radius; e.g. halfway
        // out it is half the top.
        return (1.0 - d / r) * heapTop();
    }

    private double heapRadius() {
        return rim * (0.75 + 0.75 * heap);   // the pile widens as it grows
    }

    private double heapTop() {
        return rim * (0.25 + 0.85 * heap);
    }

    private double throat() {
        // The throat starts at 35 percent of full depth and deepens with the opening; with rim
        // 0.45 it goes from about 0.165 to 0.4725.
        return THROAT_DEPTH * rim * (0.35 + 0.65 * open);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The light layer is skipped while dying, while the dark layer still draws until fade
        // takes it away.
        if (mouthAt == null || dying) return;
        float a = fade;
        // scoured ring around the mouth, fixed on the ground
        FxGeometry.ring(buffer, cam, mouthAt.x, fieldY + 0.04, mouthAt.z,
                (float) (rim * 1.22), (float) (rim * 0.10), SCOUR, 0.26f * open * a, 26);
        if (heap > 0.05f) {
            FxGeometry.ringArc(buffer, cam, heapAt.x, fieldY + heapTop() * 0.45, heapAt.z,
                    (float) (heapRadius() * 0.55), (float) (rim * 0.10), 0, Math.PI * 2,
                    FLECK, 0.16f * heap * a, 18);
        }
        if (age > sinkEnd) {   // light highlight over the trickle strand
            Vec3[] strand = trickle(t);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, strand,
                    (float) (rim * 0.09), (float) (rim * 0.03), SCOUR, FLECK, 0.20f * a, 0.0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer vm, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (mouthAt == null) return;
        float a = fade;
        drawMouth(vm, cam, t, a);
        drawHeap(vm, cam, a);
        drawStream(vm, cam, camLeft, camUp, t, a);
        drawClods(vm, cam, t);
        // The collapse geometry keeps drawing for four ticks after sinkEnd, the span over which
        // the collapse factor in drawSinkCone has already brought it down.
        if (sink > 0.01f && age <= sinkEnd + 4) {
            drawSinkCone(vm, cam, a);
            drawCollars(vm, cam, a);
        }
        if (age > sinkEnd) {
            Vec3[] strand = trickle(t);
            FxGeometry.ribbon(vm, cam, camLeft, camUp, strand,
                    (float) (rim * 0.13), (float) (rim * 0.05), SOIL, EARTH_DEEP, 0.85f * a, 0.35f * a);
            for (int g = 0; g < TRICKLE_GRAINS; g++) {   // grains riding the trickle
                double k = ((t * 0.045 + g / (double) TRICKLE_GRAINS) % 1.0);
                Vec3 grain = trickleAt(t, k);
                FxGeometry.boulder(vm, cam, grain, (float) (rim * 0.06), (float) (rim * 0.05), (float) (rim * 0.06),
                        0.35f, 9100 + g * 17L, t * 0.05 + g, EARTH, EARTH_DEEP, 0.85f * a);
            }
        }
    }

    /**
     * The collapse: a ring of wall panels rising over the mouth and leaning inward, topped with rubble,
     * and closed by a dark cap near the end before it drops away.
     */
    private void drawSinkCone(VertexConsumer vm, Vec3 cam, float a) {
        float close = clamp01(sink);
        // Over the last two ticks of the sink beat the cone height is scaled toward zero, reaching
        // 0 at sinkEnd, so the walls drop away instead of popping out.
        float collapse = age >= sinkEnd - 2 ? Math.max(0f, (sinkEnd - age) / 2f) : 1f;
        // The cone height blends from a low ring of 0.35 rim up to 95 percent of the user's height
        // as the walls close.
        double h = (rim * 0.35 + (height() * 0.95 - rim * 0.35) * close) * collapse;
        if (h <= 0.03) return;
        double r = rim * 1.25;
        double lean = rim * 0.9 * close;   // the top edge leans inward as the walls close
        float wallAlpha = 0.95f * a;
        for (int i = 0; i < SINK_PANELS; i++) {
            // Twelve panels of 30 degrees each close the full circle; this step is tied to
            // SINK_PANELS being 12.
            double a0 = Math.PI / 6 * i, a1 = Math.PI / 6 * (i + 1);
            Vec3 o0 = new Vec3(Math.cos(a0), 0, Math.sin(a0));
            Vec3 o1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));
            Vec3 b0 = mouthAt.add(o0.scale(r)).add(0, 0.03, 0);
            Vec3 b1 = mouthAt.add(o1.scale(r)).add(0, 0.03, 0);
            Vec3 p0 = b0.add(0, h, 0).subtract(o0.scale(lean));
            Vec3 p1 = b1.add(0, h, 0).subtract(o1.scale(lean));
            FxGeometry.quadShaded(vm, cam,
                    b0.x, b0.y, b0.z, SOIL, wallAlpha, b1.x, b1.y, b1.z, SOIL, wallAlpha,
                    p1.x, p1.y, p1.z, EARTH_DEEP, wallAlpha, p0.x, p0.y, p0.z, EARTH_DEEP, wallAlpha);
        }
        // rubble lumps along the top edge
        for (int i = 0; i < SINK_LUMPS; i++) {
            double ang = Math.PI / 4 * i + close * 0.8;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // The rubble radius follows the leaning top edge but never goes under 0.2 rim, so the
            // lumps do not pile up on the centre once the lean nearly closes the top.
            Vec3 on = mouthAt.add(out.scale(Math.max(rim * 0.2, r - lean))).add(0, 0.03 + h, 0);
            FxGeometry.boulder(vm, cam, on, (float) (rim * 0.18), (float) (rim * 0.14), (float) (rim * 0.18),
                    0.40f, 8800 + i * 31L, ang, EARTH, EARTH_DEEP, wallAlpha);
        }
        // dark cap fades in over the last fifth of the collapse
        if (close > 0.8f) {
            // The cap ramps from 0 at close 0.8 to full at close 1.0.
            float k = clamp01((close - 0.8f) / 0.2f);
            FxGeometry.disc(vm, cam, mouthAt.add(0, 0.03 + h, 0), UP, (float) Math.max(0.05, r - lean),
                    12, HOLE, EARTH_DEEP, 0.95f * k * a, 0.90f * k * a);
        }
    }

    /** The hole: a black floor, a raised torn rim, the throat down to its bottom, rim shards and the back lip. */
    private void drawMouth(VertexConsumer vm, Vec3 cam, float t, float a) {
        float alpha = Math.min(1f, open * 1.6f) * a;
        // The heave is driven by render time rather than by the tick age, so the rim rises
        // smoothly between ticks and stays at 1 after the tear beat.
        float heave = clamp01(t / Math.max(1, tearEnd));   // the rim and shards rise over the tear beat
        double depth = throat();
        Vec3 top = mouthAt.add(0, 0.02, 0);

        // black floor disc
        Vec3 black = new Vec3(mouthAt.x, fieldY + 0.06, mouthAt.z);
        FxGeometry.disc(vm, cam, black, UP, (float) (rim * 0.88), 12, HOLE, EARTH_DEEP, 1.0f * alpha, 0.90f * alpha);

        // torn rim: a ring of wall panels with dark faces sloping into the hole
        double lipRise = rim * 0.28 * heave;
        for (int i = 0; i < MOUTH_PANELS; i++) {
            double a0 = i * (Math.PI * 2 / MOUTH_PANELS);
            double a1 = (i + 1) * (Math.PI * 2 / MOUTH_PANELS);
            Vec3 o0 = new Vec3(Math.cos(a0), 0, Math.sin(a0));
            Vec3 o1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));
            Vec3 b0 = mouthAt.add(o0.scale(rim)).add(0, 0.04, 0);
            Vec3 b1 = mouthAt.add(o1.scale(rim)).add(0, 0.04, 0);
            FxGeometry.wall(vm, cam, b0, b1, (float) lipRise, EARTH_DEEP, SOIL, 0.95f * alpha, 0.95f * alpha);
            Vec3 i0 = mouthAt.add(o0.scale(rim * 0.55)).add(0, 0.05, 0);
            Vec3 i1 = mouthAt.add(o1.scale(rim * 0.55)).add(0, 0.05, 0);
            FxGeometry.quadFace(vm, cam,
                    b0.x, b0.y + lipRise, b0.z, b1.x, b1.y + lipRise, b1.z,
                    i1.x, i1.y, i1.z, i0.x, i0.y, i0.z, HOLE, 0.95f * alpha);
        }

        // the throat: a tapering tube down to the bottom
        FxGeometry.cylinder(vm, cam, top, top.subtract(0, depth, 0), (float) (rim * 0.92), (float) (rim * 0.55),
                MOUTH_PANELS, EARTH_DEEP, HOLE, 0.92f * alpha, 1.0f * alpha);
        // the bottom
        FxGeometry.disc(vm, cam, top.subtract(0, depth, 0), UP, (float) (rim * 0.58), 12, HOLE, HOLE,
                1.0f * alpha, 1.0f * alpha);

        // torn soil shards around the rim
        double tipIn = sink * 0.22;   // the shards lean back into the hole as the walls give
        for (int i = 0; i < RIM_PLATES; i++) {
            double ang = i * (Math.PI * 2 / RIM_PLATES) + 0.17;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // Shards whose outward direction points more than about 110 degrees away from the
            // facing are skipped, to leave room for the back lip.
            if (out.dot(face) < -0.35) continue;   // none on the back side, where the lip stands
            Vec3 base = mouthAt.add(out.scale(rim * 0.95)).add(0, 0.02, 0);
            Vec3 tip = base.add(out.scale(rim * (0.55 - tipIn)))
                    .add(0, rim * (0.42 + 0.18 * Math.sin(i * 1.7)) * heave, 0)
                    .subtract(out.scale(tipIn * rim * 1.4));
            FxGeometry.shard(vm, cam, base, tip, (float) (rim * 0.26), EARTH, SOIL, 0.95f * alpha);
            FxGeometry.boulder(vm, cam, base.add(out.scale(rim * 0.18)),
                    (float) (rim * 0.20), (float) (rim * 0.12), (float) (rim * 0.20), 0.38f, 4400 + i * 29L,
                    ang, EARTH, EARTH_DEEP, 0.95f * alpha);
        }

        // the back lip: raised segments behind the user, each with a sloped top step
        Vec3 lipMid = mouthAt.add(face.scale(-rim * 0.95));
        Vec3 side = new Vec3(-face.z, 0, face.x);
        for (int i = 0; i < LIP_PANELS; i++) {
            double k0 = i / (double) LIP_PANELS - 0.5;
            double k1 = (i + 1) / (double) LIP_PANELS - 0.5;
            Vec3 p0 = lipMid.add(side.scale(k0 * rim * 1.9)).add(0, 0.03, 0);
            Vec3 p1 = lipMid.add(side.scale(k1 * rim * 1.9)).add(0, 0.03, 0);
            // The lip is tallest in the middle and lower toward the ends, and it reaches full
            // height once the opening passes two thirds.
            float h = (float) (rim * (0.30 + 0.16 * Math.cos(k0 * Math.PI)) * Math.min(1f, open * 1.5f));
            float wa = 0.95f * alpha;
            FxGeometry.wall(vm, cam, p0, p1, h, EARTH_DEEP, EARTH, wa, 0.9f * alpha);
            FxGeometry.quadFace(vm, cam, p0.x, p0.y + h, p0.z, p1.x, p1.y + h, p1.z,
                    p1.x + face.x * rim * 0.42, p1.y + h * 0.72, p1.z + face.z * rim * 0.42,
                    p0.x + face.x * rim * 0.42, p0.y + h * 0.72, p0.z + face.z * rim * 0.42,
                    SOIL, 0.92f * alpha);   // top step
        }
    }

    /** The spoil heap: a low cone with lumps that grow in number as the heap grows. */
    private void drawHeap(VertexConsumer vm, Vec3 cam, float a) {
        if (heap <= 0.02f) return;
        float alpha = 0.95f * a;
        double r = heapRadius();
        double h = heapTop();
        FxGeometry.cylinder(vm, cam, heapAt.add(0, 0.02, 0), heapAt.add(0, h, 0),
                (float) r, (float) (r * 0.12), 12, SOIL, EARTH, alpha, alpha);
        // At least two lumps are shown once the heap is drawn, up to HEAP_LUMPS at full size.
        int lumps = Math.max(2, Math.round(HEAP_LUMPS * heap));
        for (int i = 0; i < lumps; i++) {
            double ang = i * 2.399;   // golden angle: lumps spread evenly around the pile
            // The lumps climb toward the top and move inward as i grows, so they sit on the cone's
            // surface.
            double k = (i + 1) / (double) (lumps + 1);
            Vec3 at = heapAt.add(Math.cos(ang) * r * (1 - k) * 0.85, h * k * 0.9 + 0.05,
                    Math.sin(ang) * r * (1 - k) * 0.85);
            FxGeometry.boulder(vm, cam, at, (float) (r * 0.19), (float) (r * 0.14), (float) (r * 0.19),
                    0.40f, 7700 + i * 37L, ang * 1.3, EARTH, EARTH_DEEP, alpha);
        }
    }

    /** The arc of loose dirt from the vent to the heap, shown while digging. */
    private void drawStream(VertexConsumer vm, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float a) {
        // The stream keeps showing for two ticks past the tear so it does not cut off on the same
        // tick the last clods are thrown.
        if (age > tearEnd + 2) return;
        float alpha = Math.min(1f, open * 2.0f) * a;
        Vec3[] pts = new Vec3[STREAM_POINTS];
        for (int i = 0; i < STREAM_POINTS; i++) {
            double k = i / (double) (STREAM_POINTS - 1);
            Vec3 p = streamPoint(k);
            double wob = Math.sin(t * 0.55 + k * 5.0) * rim * 0.06;
            pts[i] = p.add(-face.z * wob, 0, face.x * wob);
        }
        FxGeometry.ribbon(vm, cam, camLeft, camUp, pts,
                (float) (rim * 0.34), (float) (rim * 0.16), SOIL, EARTH, 0.85f * alpha, 0.45f * alpha);
    }

    /** The flying clods, interpolated between ticks. */
    private void drawClods(VertexConsumer vm, Vec3 cam, float t) {
        // The render time past the current tick is clamped to 0..1 so interpolation never
        // extrapolates past the latest position.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(vm, cam, at, c.hx, c.hy, c.hz, 0.42f, c.seed, c.yaw,
                    EARTH, EARTH_DEEP, 0.95f * fade);
        }
    }

    /** Rings of inward-pointing shards sliding down the throat one after another as the walls give. */
    private void drawCollars(VertexConsumer vm, Vec3 cam, float a) {
        double depth = throat();
        for (int c = 0; c < COLLARS; c++) {
            // Each collar slides during its own quarter of the sink ramp; e.g. at sink 0.6 the
            // third collar (c = 2) is at k = 0.4 and the others are hidden.
            float k = clamp01(sink * COLLARS - c);
            if (k <= 0 || k >= 1) continue;   // only drawn while this collar is sliding
            double y = fieldY + 0.02 - depth * k;
            // Each later collar is twelve percent narrower, and every collar narrows as it goes
            // deeper.
            double r = rim * (0.88 - 0.35 * k) * (1.0 - c * 0.12);
            for (int i = 0; i < COLLAR_CLUMPS; i++) {
                double ang = i * (Math.PI / 4) + c * 0.4 + k * 0.9;   // twisting as it slides
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 base = new Vec3(mouthAt.x, y, mouthAt.z).add(out.scale(r));
                Vec3 tip = base.subtract(out.scale(r * 0.42)).subtract(0, rim * 0.16, 0);
                FxGeometry.shard(vm, cam, base, tip, (float) (rim * 0.12), SOIL, EARTH_DEEP,
                        0.90f * (1f - k * 0.35f) * a);
            }
        }
    }

    /** Point on the trickle from the front lip (k = 0) down to the mouth floor (k = 1). */
    private Vec3 trickleAt(float t, double k) {
        // k is clamped because the scrolled values from trickle can go a little past 1.
        if (k < 0) k = 0;
        if (k > 1) k = 1;
        Vec3 lip = mouthAt.add(face.scale(rim * 0.95)).add(0, rim * 0.3, 0);
        Vec3 bottom = mouthAt.add(0, 0.06, 0);
        Vec3 at = lip.lerp(bottom, k);
        double wob = Math.sin(t * 0.22 + k * 6.0) * rim * 0.05;
        return at.add(-face.z * wob, 0, face.x * wob);
    }

    /** The trickle strand of loose dirt sliding from the lip into the hole. */
    private Vec3[] trickle(float t) {
        Vec3[] pts = new Vec3[TRICKLE_POINTS];
        double scroll = (t * 0.06) % 1.0;   // slowly shifts the strand along its path
        for (int i = 0; i < TRICKLE_POINTS; i++) {
            double k = i / (double) (TRICKLE_POINTS - 1);
            // The scroll moves the strand by at most 0.12 of its length, so the points beyond 1
            // bunch up at the floor through the clamp in trickleAt.
            pts[i] = trickleAt(t, k + scroll * 0.12);
        }
        return pts;
    }
}
