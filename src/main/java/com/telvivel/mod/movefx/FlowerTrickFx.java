/*
 * Runs a timed spell effect. onTick advances its state once per tick, and renderCore draws each
 * frame from that state alone. The constructor rescales the nominal beats to the configured
 * duration and then forces each mark (patter, run, thrust, bloom, rise, wilt) to come after the
 * one before. onTick walks that schedule: flourish ramps up and then decays, seam nodes are
 * appended, plant() fills the stem and petal lists once, and advancePetals integrates the petals.
 * The render methods only read those lists and fields, so anything drawn must first have been laid
 * down by a tick.
 */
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
 * "Flower trick": a flourish around the caster, then a seam of soil laid from the caster's feet toward
 * the victim. When it arrives a bouquet of seven stems, each crowned with a five-petal blossom, is
 * planted at the victim's feet; it knocks the victim down, shakes the camera nearby and throws
 * rose petals that drift down and settle on the ground. A short glare marks the moment of planting.
 *
 * <p>Sizes are scaled from the caster's posed box and the victim's box.</p>
 */
final class FlowerTrickFx extends AbstractMoveFx {

    private static final int LEAF_GREEN = 0xFF4E9B34, LEAF_DARK = 0xFF1F4A18, VEIN = 0xFFCDF58F;
    private static final int ROSE = 0xFFE8266F, ROSE_DEEP = 0xFF7A1038, CREAM = 0xFFFFE6F2;
    private static final int WHITE = 0xFFFFFFFF, SOIL = 0xFF4A3B2A;

    /**
     * Reference length the nominal tick constants below were laid out against; beat() rescales
     * each of them to the actual duration.
     */
    private static final int NOMINAL_TICKS = 48;

    private static final int PATTER_NOMINAL = 12;
    private static final int RUN_NOMINAL = 24;
    private static final int BLOOM_NOMINAL = 26;
    private static final int RISE_NOMINAL = 4;
    private static final int WILT_NOMINAL = 38;
    private static final int WILT_TICKS_NOMINAL = 10;
    /**
     * Used unscaled, so the thrust comes four ticks before the bloom, clamped to tick 1.
     */
    private static final int THRUST_LAG = 4;

    private static final float BLOOM_POWER = 1.2F, BLOOM_TRAUMA = 0.4F;
    private static final double TRAUMA_RANGE = 26.0;

    /**
     * The seam ends with this many nodes; node i sits at fraction (i+1)/10 of the way, so the
     * caster's own spot is never a node.
     */
    private static final int SEAM_NODES = 10;
    private static final int SEAM_SOUND_EVERY = 3;

    private static final int STEMS = 7;
    private static final int HEAD_PETALS = 5;
    private static final int BURST_PETALS = 30;
    private static final int STEM_LEAVES = 2;
    private static final int STEM_SIDES = 6;
    /**
     * Height and lean are fractions of the victim's largest box extent, not absolute lengths.
     */
    private static final double STEM_HEIGHT = 0.86, STEM_LEAN = 0.16;
    private static final double STEM_THICK = 0.030;
    /**
     * Fraction of half the victim's wider horizontal extent used as the outer radius of the stem
     * ring.
     */
    private static final double PLANT_SPREAD = 0.62;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * One planted stalk: lean is the head's outward offset at full height, side is the horizontal
     * tangent to the ring used for sway and leaves, and phase staggers each stem's sway.
     */
    private static final class Stem {
        Vec3 base;
        Vec3 lean;
        Vec3 side;
        double height;
        double phase;
    }

    /**
     * A burst petal moved once per tick; prev keeps the last position for frame interpolation.
     */
    private static final class Petal {
        Vec3 pos, prev, vel;
        double yaw, spin, phase;
        /**
         * NaN until the petal first moves downward; then the ground height under it is sampled
         * once and reused.
         */
        double floor = Double.NaN;
        boolean landed;
    }

    /**
     * Ground points laid so far, in order from the caster toward the victim; appended only during
     * the run and never cleared.
     */
    private final List<Vec3> seam = new ArrayList<>();
    private final List<Stem> stems = new ArrayList<>();
    private final List<Petal> petals = new ArrayList<>();

    private final int patterEnd;
    private final int runEnd;
    private final int bloomAt;
    private final int thrustAt;
    private final int riseTicks;
    private final int wiltAt;
    private final int wiltTicks;

    /**
     * Captured on the first seam tick and kept, so later caster movement does not shift the seam's
     * start.
     */
    private Vec3 seamStart;
    /** Where the bouquet is planted. Captured the instant it blooms — that's what the glare needs. */
    private Vec3 plantFloor;
    /**
     * Largest extent of the victim box at planting; sizes the glare and the petals.
     */
    private double plantSpan;
    private double plantWide;

    /**
     * Strength from 0 to 1; after the patter it loses 0.10 per tick, so from full it is gone ten
     * ticks later.
     */
    private float flourish;
    /**
     * Set to 1 on planting and multiplied by 0.8 each tick; 0.8^15 is about 0.035, so it drops
     * under the 0.04 render cutoff about fifteen ticks after the bloom.
     */
    private float glare;
    private boolean bloomed;

    FlowerTrickFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // Short durations still keep the marks in order: with duration 10, patterEnd is 3, runEnd
        // max(5, 5) = 5, bloomAt max(6, 5) = 6, thrustAt 2, riseTicks 2, wiltAt max(10, 8) = 10
        // and wiltTicks max(3, 2) = 3.
        this.patterEnd = beat(PATTER_NOMINAL);
        this.runEnd = Math.max(patterEnd + 2, beat(RUN_NOMINAL));
        this.bloomAt = Math.max(runEnd + 1, beat(BLOOM_NOMINAL));
        this.thrustAt = Math.max(1, bloomAt - THRUST_LAG);
        this.riseTicks = Math.max(2, beat(RISE_NOMINAL));
        // The wilt waits for the rise plus two ticks, so the bouquet stands at full height for at
        // least two ticks before it shrinks.
        this.wiltAt = Math.max(bloomAt + riseTicks + 2, beat(WILT_NOMINAL));
        this.wiltTicks = Math.max(3, beat(WILT_TICKS_NOMINAL));
    }

    /**
     * Scales a nominal tick by duration/48 and rounds it, never going below 1; at duration 96 a
     * nominal 12 becomes 24, and at 24 it becomes 6.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** The victim's posed box if known, the captured box otherwise. */
    private AABB victimBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /**
     * Largest of the three extents; a 0.6 × 1.8 × 0.6 box gives 1.8.
     */
    private static double span(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Half the largest extent of the caster's posed box, or of a default box around the source. */
    private double userReach() {
        AABB b = posedUserBox();
        if (b == null) {
            // The fallback box is 1.2 wide and 1.8 tall, with the source 0.6 below its top, so the
            // reach becomes 0.9.
            b = new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
        }
        return span(b) * 0.5;
    }

    /** Ground point under the victim's center. */
    private Vec3 victimFloor() {
        return groundAt(targetCenter.x, targetCenter.z);
    }

    @Override
    protected void onTick() {
        // The decay comes before planting can reset glare, so the planting tick renders at full
        // strength.
        glare *= 0.80f; // the glare fades a little every tick

        // ---- flourish: builds up during the patter phase, with motes around the caster ----
        if (age <= patterEnd) {
            // Linear ramp that reaches 1 at patterEnd; with patterEnd 12, tick 3 gives 0.25.
            flourish = clamp01(age / (float) Math.max(1, patterEnd));
            // The two chimes play only on tick 1.
            if (age == 1) {
                sound(casterGround(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.5f);
                sound(casterGround(), SoundEvents.ALLAY_ITEM_GIVEN, 0.4f, 1.2f);
            }
            for (int i = 0; i < 2; i++) {
                mote(onCasterBody(), new Vec3(0, 0.03, 0).add(jitter(0.02)), 10, 0.045f * scale,
                    LEAF_GREEN, VEIN, -0.002f, 0.95f);
            }
            // Ground motes appear only every fourth tick.
            if (age % 4 == 0) {
                Vec3 heel = casterGround();
                mote(heel.add(jitter(0.35)).add(0, 0.06, 0), new Vec3(0, 0.04, 0), 12, 0.04f * scale,
                    VEIN, LEAF_GREEN, -0.002f, 0.96f);
            }
        } else {
            flourish = Math.max(0f, flourish - 0.10f);
        }

        // ---- the seam: grows node by node from the caster's feet toward the victim ----
        if (age > patterEnd && age <= runEnd) {
            if (seamStart == null) {
                seamStart = casterGround();
            }
            // Nodes due so far grow in step with run progress; with patterEnd 12 and runEnd 24,
            // tick 13 wants round(0.83) = 1 and tick 24 wants 10. When short runs make this jump,
            // the loop lays several nodes in one tick, and min caps the total at 10.
            int want = Math.round(SEAM_NODES * (age - patterEnd) / (float) Math.max(1, runEnd - patterEnd));
            while (seam.size() < Math.min(SEAM_NODES, want)) {
                layStep();
            }
        }

        // Fires only on the tick equal to thrustAt.
        if (age == thrustAt) {
            thrustSelf(0f);
        }

        // The flag makes planting happen once, on the first tick at or after bloomAt.
        if (age >= bloomAt && !bloomed) {
            bloomed = true;
            plant();
        }

        // Dirt crumbs at the stems' feet while the bouquet stands.
        if (bloomed && age < wiltAt && age % 3 == 0 && !stems.isEmpty()) {
            // Runs between planting and wiltAt, every third tick; the isEmpty test keeps nextInt
            // from receiving 0, which would throw.
            Stem s = stems.get(rnd.nextInt(stems.size()));
            puff(s.base.add(jitter(0.16)).add(0, 0.05, 0), jitter(0.02).add(0, 0.03, 0), 18,
                0.16f, 0.025f, SOIL, 0.26f, 0.014f, 0.92f);
        }

        // Runs every tick, including before planting, while the list is still empty.
        advancePetals();
    }

    /** Lays the next seam node on the ground, on the way toward the victim. */
    private void layStep() {
        int i = seam.size();
        // The victim's ground point is read again for every node, so the seam bends toward a
        // victim that moves during the run.
        Vec3 end = victimFloor();
        // Successive calls walk k from 0.1 to 1.0, because the new node's index is the current
        // count.
        double k = (i + 1) / (double) SEAM_NODES;
        // Wander gently off the straight line so it reads as growth, not a ruled line.
        double x = seamStart.x + (end.x - seamStart.x) * k;
        double z = seamStart.z + (end.z - seamStart.z) * k;
        // Horizontal perpendicular to dir; each node is pushed along it by sin(i·1.7)·0.18.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        double wobble = Math.sin(i * 1.7) * 0.18;
        x += side.x * wobble;
        z += side.z * wobble;
        // groundAt puts the wobbled point back at terrain height.
        Vec3 at = groundAt(x, z);
        seam.add(at);

        for (int n = 0; n < 3; n++) {
            mote(at.add(jitter(0.14)).add(0, 0.05, 0),
                new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0), 12, 0.04f * scale, VEIN, LEAF_GREEN, -0.002f, 0.95f);
        }
        puff(at.add(jitter(0.12)).add(0, 0.04, 0), jitter(0.015).add(0, 0.025, 0), 14,
            0.14f, 0.02f, SOIL, 0.22f, 0.012f, 0.92f);
        // Nodes 0, 3, 6 and 9 sound, with pitch rising 0.06 per index: 1.05, 1.23, 1.41 and 1.59.
        if (i % SEAM_SOUND_EVERY == 0) {
            sound(at, SoundEvents.ROOTED_DIRT_BREAK, 0.35f, 1.05f + i * 0.06f);
        }
    }

    private void plant() {
        glare = 1f;
        AABB box = victimBox();
        Vec3 feet = victimFloor();
        double s = span(box);
        // These fields freeze the planting spot and sizes, so the glare and petals keep describing
        // that moment even if the victim moves.
        plantFloor = feet;
        plantSpan = s;
        plantWide = Math.max(box.getXsize(), box.getZsize()) * 0.5;

        // A 0.6-wide, 1.8-tall victim gives plantWide 0.3, spread 0.186, and stem radii between
        // about 0.065 and 0.186.
        double spread = plantWide * PLANT_SPREAD;
        for (int i = 0; i < STEMS; i++) {
            // Stems sit 2π/7 apart plus up to 0.4 rad of random turn, so they stay roughly evenly
            // ringed.
            double a = i * (Math.PI * 2 / STEMS) + rnd.nextDouble() * 0.4;
            double r = spread * (0.35 + rnd.nextDouble() * 0.65);
            double x = feet.x + Math.cos(a) * r;
            double z = feet.z + Math.sin(a) * r;

            Stem stem = new Stem();
            stem.base = groundAt(x, z);
            // For a span of 1.8 the height ranges from about 1.21 to 1.89.
            stem.height = s * STEM_HEIGHT * (0.78 + rnd.nextDouble() * 0.44);
            // Lean points outward along the stem's own angle, at 0.5 to 1.5 times 16% of the span,
            // so the heads splay away from the centre.
            stem.lean = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(s * STEM_LEAN * (0.5 + rnd.nextDouble()));
            stem.side = new Vec3(-Math.sin(a), 0, Math.cos(a));
            stem.phase = rnd.nextDouble() * Math.PI * 2;
            stems.add(stem);

            // Dust kicked up where the shoot breaks through the soil.
            for (int n = 0; n < 5; n++) {
                puff(stem.base.add(jitter(0.14)).add(0, 0.05, 0),
                    jitter(0.03).add(0, 0.05, 0), 20, 0.20f, 0.03f, SOIL, 0.32f, 0.016f, 0.92f);
            }
        }

        // Knockdown and nearby camera shake land on the same tick as the planting.
        strikeTarget(BLOOM_POWER, React.KNOCKDOWN);
        traumaNear(BLOOM_TRAUMA, TRAUMA_RANGE);

        sound(feet, SoundEvents.GRASS_BREAK, 0.9f, 0.7f);
        sound(feet, SoundEvents.BONE_MEAL_USE, 0.85f, 1.1f);
        sound(feet, SoundEvents.SPORE_BLOSSOM_BREAK, 0.7f, 0.9f);
        sound(feet, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.65f, 1.6f);
        sound(feet, SoundEvents.PLAYER_ATTACK_CRIT, 0.85f, 1.0f);

        // The bloom — petals thrown outward from the stem heads, plus motes around the heads.
        for (int i = 0; i < BURST_PETALS; i++) {
            // Round-robin over the seven stems: 30 petals give the first two stems five each and
            // the rest four.
            Stem host = stems.get(i % stems.size());
            Vec3 head = host.base.add(UP.scale(host.height)).add(host.lean);
            // Falls back to dir only when the lean is zero, which needs a zero-size victim box.
            Vec3 out = host.lean.lengthSqr() < 1e-9 ? dir : host.lean.normalize();

            Petal p = new Petal();
            p.pos = head.add(jitter(host.height * 0.14));
            // Until the first advance, the petal is drawn exactly at its spawn point.
            p.prev = p.pos;
            // Starting speed per tick: 0.05 to 0.12 outward, up to ±0.03 sideways, and 0.075 to
            // 0.16 upward.
            p.vel = out.scale(0.05 + rnd.nextDouble() * 0.07)
                .add(host.side.scale((rnd.nextDouble() - 0.5) * 0.06))
                .add(0, 0.075 + rnd.nextDouble() * 0.085, 0);
            p.yaw = rnd.nextDouble() * Math.PI * 2;
            p.spin = (rnd.nextDouble() - 0.5) * 0.3;
            p.phase = rnd.nextDouble() * Math.PI * 2;
            petals.add(p);
        }
        for (int i = 0; i < 20; i++) {
            Stem host = stems.get(rnd.nextInt(stems.size()));
            Vec3 head = host.base.add(UP.scale(host.height)).add(host.lean);
            mote(head.add(jitter(host.height * 0.22)),
                jitter(0.05).add(0, 0.04, 0), 20 + rnd.nextInt(14), 0.05f * scale,
                CREAM, VEIN, -0.002f, 0.95f);
        }
    }

    private void advancePetals() {
        for (Petal p : petals) {
            // prev is copied before the landed check, so a landed petal has prev equal to pos and
            // holds still between frames.
            p.prev = p.pos;
            if (p.landed) {
                continue;
            }
            // Light stuff: falls easy, catches a lazy breeze, and settles just above the ground.
            p.vel = p.vel.add(0, -0.016, 0).scale(0.94);
            // After gravity and 6% drag, a falling petal tends toward 0.016·0.94/0.06 ≈ 0.25 per
            // tick. The floor is sampled under where the petal starts to fall, and drift may carry
            // it over other ground before it lands.
            if (Double.isNaN(p.floor) && p.vel.y < 0) {
                p.floor = groundAt(p.pos.x, p.pos.z).y;
            }
            // Circular drift of 0.013 per tick whose heading turns 0.19 rad per tick, one full
            // turn about every 33 ticks.
            Vec3 drift = new Vec3(Math.cos(p.phase + age * 0.19), 0, Math.sin(p.phase + age * 0.19)).scale(0.013);
            p.pos = p.pos.add(p.vel).add(drift);
            p.yaw += p.spin;

            // Before the floor is known the rest height is negative infinity, so a rising petal
            // can never land.
            double rest = Double.isNaN(p.floor) ? Double.NEGATIVE_INFINITY : p.floor + 0.04;
            if (p.pos.y <= rest) {
                p.pos = new Vec3(p.pos.x, rest, p.pos.z);
                p.landed = true;
                p.spin = 0;
                p.vel = Vec3.ZERO;
            }
        }
    }

    /** How far up the bouquet stands right now — eased up from the soil, gone again in a wilt. */
    private float standing(float t) {
        // Smoothstep over riseTicks: with riseTicks 4, one tick after bloom gives up 0.25 and
        // eased 0.156, and two ticks give 0.5 and 0.5. The result is 0 before bloomAt and again
        // from wiltAt + wiltTicks on.
        float up = clamp01((t - bloomAt) / riseTicks);
        float eased = up * up * (3 - 2 * up);
        float down = 1f - clamp01((t - wiltAt) / wiltTicks);
        return eased * down;
    }

    private Vec3 stemHead(Stem s, float t, float k) {
        // Sway is a sine with amplitude 5% of the height, a per-stem phase and a rate of 0.16 rad
        // per tick; height, lean and sway all scale by k, so a rising stem grows straight out of
        // its base.
        double sway = Math.sin(s.phase + t * 0.16) * s.height * 0.05;
        return s.base.add(UP.scale(s.height * k)).add(s.lean.scale(k)).add(s.side.scale(sway * k));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Each layer returns early while its state is empty or faded, so all five can be called
        // every frame from the start.
        renderFlourish(buffer, cam, camLeft, camUp, t);
        renderSeam(buffer, cam, camLeft, camUp);
        renderBouquet(buffer, cam, t);
        renderPetals(buffer, cam, t);
        renderGlare(buffer, cam, camLeft, camUp, t);
    }

    /** The flourish: an edge flow around the caster (either direction) plus a ring at his feet. */
    private void renderFlourish(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Hidden once flourish falls to 0.03 or below, and while dying.
        if (flourish <= 0.03f || dying) {
            return;
        }
        float w = (float) (userReach() * 0.13);
        float a = 0.75f * flourish * fade;
        // When the first call returns false, the same flow is drawn in the opposite direction
        // instead.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 260, w, LEAF_GREEN, VEIN, a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 260, w, LEAF_GREEN, VEIN, a);
        }
        Vec3 heel = casterGround();
        // The radius grows from 0.55 to 0.9 of the reach as flourish goes from 0 to 1; the ring's
        // width is 18% of that radius.
        float r = (float) (userReach() * (0.55 + 0.35 * flourish));
        FxGeometry.ring(buffer, cam, heel.x, heel.y + 0.03, heel.z, r, r * 0.18f, LEAF_GREEN, 0.4f * flourish * fade, 26);
    }

    /** The seam: glowing soil from the caster's feet toward the victim, brightest at its head. */
    private void renderSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // A single node has no segment to draw.
        if (seam.size() < 2) {
            return;
        }
        int n = seam.size();
        // Dimmed from 0.85 to 0.45 once the bouquet has bloomed.
        float base = (bloomed ? 0.45f : 0.85f) * fade;
        float w = (float) Math.max(0.04, userReach() * 0.16);
        // Alpha rises as (i+1)/n, so with 10 nodes the nine segments run from 0.1 to 0.9 of base
        // and the newest end is brightest. Each segment is a wide dark stroke under a bright one
        // at 45% width.
        for (int i = 0; i + 1 < n; i++) {
            float k = (i + 1) / (float) n;
            Vec3 a = seam.get(i).add(0, 0.035, 0);
            Vec3 b = seam.get(i + 1).add(0, 0.035, 0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w, LEAF_DARK, base * k * 0.7f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * 0.45f, VEIN, base * k);
        }
        Vec3 head = seam.get(n - 1);
        FxGeometry.ring(buffer, cam, head.x, head.y + 0.035, head.z, w * 3f, w * 1.2f, LEAF_GREEN, base * 0.8f, 18);
    }

    private void renderBouquet(VertexConsumer buffer, Vec3 cam, float t) {
        if (stems.isEmpty()) {
            return;
        }
        float k = standing(t);
        // Skips drawing before the rise starts and after the wilt ends.
        if (k <= 0.02f) {
            return;
        }
        float a = 0.92f * fade;
        for (Stem s : stems) {
            Vec3 head = stemHead(s, t, k);
            // Thickness is 3% of the stem height, at least 0.02, and the stem tapers from 1.4
            // times that at its base.
            float thick = (float) Math.max(0.02, s.height * STEM_THICK);
            FxGeometry.cylinder(buffer, cam, s.base, head, thick * 1.4f, thick, STEM_SIDES,
                LEAF_DARK, LEAF_GREEN, a, a);

            Vec3 axis = head.subtract(s.base);
            // UP guards a head sitting on the base.
            Vec3 rise = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
            for (int i = 0; i < STEM_LEAVES; i++) {
                // Leaves sit 34% and 62% of the way up on alternating sides, each pushed out 10%
                // of the stem height and tilted up by the 0.35 rise term.
                double up = 0.34 + i * 0.28;
                Vec3 at = s.base.lerp(head, up);
                Vec3 out = s.side.scale(i % 2 == 0 ? 1 : -1).add(rise.scale(0.35)).normalize();
                leaf(buffer, cam, at.add(out.scale(s.height * 0.10)), out, rise, (float) (s.height * 0.26), a * 0.9f);
            }
            head(buffer, cam, head, rise, s.side, (float) (s.height * 0.22), a);
        }
    }

    /** A blossom: five rose petals around a cream disc. */
    private void head(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 rise, Vec3 ref, float size, float alpha) {
        // Builds an orthonormal frame around rise, falling back to UP and then the x axis when a
        // cross product vanishes.
        Vec3 side = rise.cross(ref);
        if (side.lengthSqr() < 1e-9) {
            side = rise.cross(UP);
        }
        if (side.lengthSqr() < 1e-9) {
            side = new Vec3(1, 0, 0);
        }
        side = side.normalize();
        Vec3 other = rise.cross(side).normalize();

        // Five petals 72° apart; each spine is tilted toward rise by 0.55, centred 0.55 of size
        // out, with its face turned inward.
        for (int i = 0; i < HEAD_PETALS; i++) {
            double ang = i * (Math.PI * 2 / HEAD_PETALS);
            Vec3 out = side.scale(Math.cos(ang)).add(other.scale(Math.sin(ang)));
            Vec3 spine = out.add(rise.scale(0.55)).normalize();
            petal(buffer, cam, at.add(spine.scale(size * 0.55)), spine, out.scale(-1), size, alpha);
        }
        // Cream disc lifted 10% of size along rise, with radius 26% of size.
        FxGeometry.disc(buffer, cam, at.add(rise.scale(size * 0.1)), rise, size * 0.26f, 8, CREAM, VEIN, alpha, alpha * 0.6f);
    }

    private void leaf(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 out, Vec3 rise, float size, float alpha) {
        // The blade faces across both the outward and rising directions; UP is used when they are
        // parallel.
        Vec3 face = out.cross(rise);
        if (face.lengthSqr() < 1e-9) {
            face = UP;
        }
        lens(buffer, cam, at, out, face.normalize(), size, LEAF_DARK, LEAF_GREEN, VEIN, alpha);
    }

    private void petal(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 spine, Vec3 face, float size, float alpha) {
        lens(buffer, cam, at, spine, face, size, ROSE_DEEP, ROSE, CREAM, alpha);
    }

    /** A lens-shaped petal/leaf: two shaded quads meeting along the spine, coloured root→rim→tip. */
    private void lens(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 spine, Vec3 face,
            float len, int root, int rim, int tipColor, float alpha) {
        // Degenerate inputs fall back in turn: a zero spine to dir, a zero face to UP, and a side
        // that vanishes to UP, dir, then the x axis.
        Vec3 axis = spine.lengthSqr() < 1e-9 ? dir : spine.normalize();
        Vec3 normal = face.lengthSqr() < 1e-9 ? UP : face.normalize();
        Vec3 side = axis.cross(normal);
        if (side.lengthSqr() < 1e-9) {
            side = axis.cross(UP);
        }
        if (side.lengthSqr() < 1e-9) {
            side = axis.cross(dir);
        }
        if (side.lengthSqr() < 1e-9) {
            side = new Vec3(1, 0, 0);
        }
        side = side.normalize();

        // In units of len: base 0.5 behind at, tip 0.55 ahead, crest lifted 0.22 along the normal,
        // wings 0.34 to each side lifted 0.077.
        Vec3 base = at.subtract(axis.scale(len * 0.5));
        Vec3 tip = at.add(axis.scale(len * 0.55));
        Vec3 bow = normal.scale(len * 0.22);
        Vec3 crest = at.add(bow);
        Vec3 wingL = at.add(side.scale(len * 0.34)).add(bow.scale(0.35));
        Vec3 wingR = at.subtract(side.scale(len * 0.34)).add(bow.scale(0.35));

        // Both quads share the base-crest-tip ridge, so the blade folds along its spine; the root
        // corner is drawn at 70% alpha.
        FxGeometry.quadShaded(buffer, cam, base.x, base.y, base.z, root, alpha * 0.7f,
            wingL.x, wingL.y, wingL.z, rim, alpha,
            tip.x, tip.y, tip.z, tipColor, alpha,
            crest.x, crest.y, crest.z, tipColor, alpha);
        FxGeometry.quadShaded(buffer, cam, base.x, base.y, base.z, root, alpha * 0.7f,
            crest.x, crest.y, crest.z, tipColor, alpha,
            tip.x, tip.y, tip.z, tipColor, alpha,
            wingR.x, wingR.y, wingR.z, rim, alpha);
    }

    private void renderPetals(VertexConsumer buffer, Vec3 cam, float t) {
        if (petals.isEmpty()) {
            return;
        }
        // Fraction between the last tick and the next, clamped to 0..1, used to interpolate each
        // petal from prev to pos.
        float partial = Math.max(0f, Math.min(1f, t - age));
        // plantSpan is always set before any petal exists; a span of 1.8 gives petals 0.252 long.
        float size = (float) (plantSpan * 0.14);
        for (Petal p : petals) {
            Vec3 at = p.prev.lerp(p.pos, partial);
            Vec3 spine;
            Vec3 face;
            if (p.landed) {
                // A landed petal lies flat, facing up, along its last yaw.
                spine = new Vec3(Math.cos(p.yaw), 0, Math.sin(p.yaw));
                face = UP;
            } else {
                // Flying petals point along their velocity, with the face tilted 0.35 upward
                // around the spinning yaw.
                spine = p.vel.lengthSqr() < 1e-6 ? dir : p.vel.normalize();
                face = new Vec3(Math.cos(p.yaw), 0.35, Math.sin(p.yaw)).normalize();
            }
            // Landed petals are drawn at 0.60 alpha instead of 0.92.
            petal(buffer, cam, at, spine, face, size, (p.landed ? 0.60f : 0.92f) * fade);
        }
    }

    /** Fading highlight at the moment of planting: a bright pop, a column of rose light rising
     *  from the planting spot, and two rings widening across the ground. */
    private void renderGlare(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn only after planting, until the decaying glare drops to 0.04.
        if (glare <= 0.04f || plantFloor == null) {
            return;
        }
        Vec3 feet = plantFloor;
        double s = plantSpan;
        float g = glare * fade;
        // The pop: a puff and star burst at bouquet height, set back against the move direction.
        float r = (float) (s * (0.26 + (1 - glare) * 0.55));
        Vec3 heart = feet.add(0, s * STEM_HEIGHT * 0.7, 0).subtract(dir.scale(s * 0.45 + r));
        FxGeometry.puff(buffer, cam, camLeft, camUp, heart.x, heart.y, heart.z, r, WHITE, CREAM, 0.6f * g, 14);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, heart.x, heart.y, heart.z,
            r * 1.5f, r * 0.3f, 5, CREAM, WHITE, 0.45f * g, t * 0.22f);
        // ...and the column of light, fading out toward the top.
        Vec3 crown = feet.add(0, s * (0.75 + (1 - glare) * 0.45), 0);
        // Wide enough to clear the victim's box.
        double clear = plantWide * 1.15;
        // The column top climbs from 0.75 to 1.2 of the span; wall and lip radii never drop below
        // 1.15 and about 1.44 times half the victim's width, and the top edge is drawn at zero
        // alpha.
        float wall = (float) Math.max(clear, s * 0.48);
        float lip = (float) Math.max(clear * 1.25, s * (0.62 + (1 - glare) * 0.55));
        FxGeometry.cylinder(buffer, cam, feet.add(0, 0.03, 0), crown, wall, lip, 18, ROSE, CREAM, 0.34f * g, 0f);
        // Two rings widening off the soil as the glare fades.
        FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.04, feet.z,
            (float) (s * (0.35 + (1 - glare) * 1.1)), (float) (s * 0.16), ROSE, 0.45f * g, 28);
        // This inner ring widens from 0.2 to 0.9 of the span, while the outer one goes from 0.35
        // to 1.45.
        FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z,
            (float) (s * (0.2 + (1 - glare) * 0.7)), (float) (s * 0.1), CREAM, 0.35f * g, 22);
    }
}
