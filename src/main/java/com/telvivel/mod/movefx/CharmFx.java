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
 * Charm: pale motes gather at the caster while a ring of hearts orbits there. The hearts then cross on
 * curving, smoothstep-eased arcs to circle the target's head, threads carry colour from the target's limbs
 * up into them while the limbs dim, and finally the hearts drift away and shrink. The target's size sets
 * the scale.
 */
final class CharmFx extends AbstractMoveFx {
    /**
     * rose pink, the heart rim
     */
    private static final int ROSE = 0xFFFF7FB8;
    /**
     * deep pink, where the fill thickens
     */
    private static final int DEEP_ROSE = 0xFFE0468C;
    /**
     * soft cream, the heart's inner face
     */
    private static final int CREAM = 0xFFFFF2DC;
    /**
     * warm red, the drained limbs and threads
     */
    private static final int WARM_RED = 0xFFFF3B34;
    /**
     * pale blush, the sigil hoops
     */
    private static final int PALE = 0xFFFFD9E8;

    /**
     * The nominal timeline the sequence beats below were tuned against (ticks).
     */
    private static final int NOMINAL_TICKS = 44;
    /**
     * Nominal beat where the charm knits at the caster, then the hearts cross…
     */
    private static final int KNIT_END_N = 12;
    /** …settle around the target's head, draw the threads, then drift off. */
    private static final int CROSS_END_N = 22;
    private static final int DRAIN_END_N = 34;
    private static final int HEARTS = 5;
    private static final int LIMBS = 4;

    /** One heart: its slot on the ring and its wobble phase. */
    private static final class Heart {
        double slot;
        double wobble;
    }

    private final List<Heart> hearts = new ArrayList<>();
    private final Vec3[] limbs = new Vec3[LIMBS];
    private final int knitEnd;
    private final int crossEnd;
    private final int drainEnd;

    CharmFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.knitEnd = beat(KNIT_END_N);
        this.crossEnd = Math.max(knitEnd + 4, beat(CROSS_END_N));
        this.drainEnd = Math.max(crossEnd + 4, beat(DRAIN_END_N));
        for (int i = 0; i < HEARTS; i++) {
            Heart h = new Heart();
            h.slot = i * (Math.PI * 2 / HEARTS);
            h.wobble = rnd.nextDouble() * Math.PI * 2;
            hearts.add(h);
        }
    }

    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /** The target's size sets the scale of the ring and the hearts. */
    private double size() { return Math.max(0.6, targetBox.getSize()) * scale; }

    private Vec3 head() { return new Vec3(targetCenter.x, targetBox.maxY + 0.2, targetCenter.z); }

    /** A heart's centre: orbiting the caster, crossing on a smoothstep arc, circling the head, drifting off. */
    private Vec3 heart(Heart h, float t) {
        double spin = t * 0.12 + h.slot;
        double r = size() * 0.55;
        Vec3 ring = new Vec3(Math.cos(spin) * r, Math.sin(t * 0.2 + h.wobble) * 0.08, Math.sin(spin) * r);
        Vec3 atCaster = source.add(ring.scale(0.7));
        Vec3 atHead = head().add(ring);
        if (t <= knitEnd) return atCaster;
        float k = clamp01((t - knitEnd) / (float) (crossEnd - knitEnd));
        k = k * k * (3 - 2 * k);
        if (t <= crossEnd) return atCaster.lerp(atHead, k).add(0, Math.sin(k * Math.PI) * size() * 0.6, 0);
        float drift = clamp01((t - drainEnd) / 10f);
        return atHead.add(ring.scale(drift * 1.5)).add(0, drift * 0.8, 0);
    }

    private float heartSize(float t) {
        float grow = clamp01(t / Math.max(1f, knitEnd * 0.5f));
        float shrink = 1f - clamp01((t - drainEnd) / 10f);
        return (float) (size() * 0.18) * grow * shrink;
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.6f);
            sound(source, SoundEvents.ALLAY_ITEM_GIVEN, 0.5f, 1.2f);
        }
        if (age < knitEnd) {
            Vec3 from = source.add(jitter(size() * 0.8));
            mote(from, source.subtract(from).scale(0.12), 8, 0.04f, CREAM, PALE, 0f, 0.93f);
        }
        if (age == crossEnd) {
            strikeTarget(0.35f, React.WOOZY);
            sound(head(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.5f);
            for (int i = 0; i < LIMBS; i++) {
                // Limbs sit on the lower half of the body.
                Vec3 p = onTargetBody();
                limbs[i] = new Vec3(p.x, Math.min(p.y, targetBox.minY + targetBox.getYsize() * 0.5), p.z);
            }
        }
        if (age > crossEnd && age < drainEnd && age % 2 == 0 && limbs[0] != null) {
            Vec3 from = limbs[rnd.nextInt(LIMBS)];
            Vec3 to = heart(hearts.get(rnd.nextInt(HEARTS)), age);
            mote(from, to.subtract(from).scale(0.12), 8, 0.035f, WARM_RED, ROSE, 0f, 0.95f);
        }
        if (age == drainEnd) sound(head(), SoundEvents.ALLAY_ITEM_TAKEN, 0.5f, 1.4f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float s = heartSize(t);
        if (s > 0.005f) {
            for (Heart h : hearts) drawHeart(buffer, cam, heart(h, t), s);
        }
        if (t > crossEnd && limbs[0] != null) {
            float thread = clamp01((t - crossEnd) / 4f) * (1f - clamp01((t - drainEnd) / 6f));
            float dim = clamp01((t - crossEnd) / (float) (drainEnd - crossEnd));
            for (int i = 0; i < LIMBS; i++) {
                Vec3 to = heart(hearts.get(i % HEARTS), t);
                FxGeometry.segment(buffer, cam, left, up, limbs[i], to, 0.03f * scale, WARM_RED, 0.5f * thread * fade);
                FxGeometry.spark(buffer, cam, left, up, limbs[i].x, limbs[i].y, limbs[i].z, 0.08f * scale, WARM_RED, DEEP_ROSE,
                        0.6f * (1f - dim) * fade);
            }
        }
        if (t > crossEnd) {
            float a = clamp01((t - crossEnd) / 4f) * (1f - clamp01((t - drainEnd) / 10f));
            Vec3 c = head();
            FxGeometry.ring(buffer, cam, c.x, c.y, c.z, (float) (size() * 0.55), 0.04f, PALE, 0.4f * a * fade, 28);
        }
    }

    /** A heart facing the camera: two lobes over a downward point. */
    private void drawHeart(VertexConsumer buffer, Vec3 cam, Vec3 c, float s) {
        Vec3 view = cam.subtract(c);
        Vec3 n = view.lengthSqr() > 1e-6 ? view.normalize() : new Vec3(0, 0, 1);
        Vec3 side = n.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() > 1e-6 ? side.normalize() : new Vec3(1, 0, 0);
        Vec3 upv = side.cross(n).normalize();
        for (int lobe = -1; lobe <= 1; lobe += 2) {
            Vec3 at = c.add(side.scale(lobe * s * 0.5)).add(upv.scale(s * 0.3));
            FxGeometry.disc(buffer, cam, at, n, s * 0.55f, 10, CREAM, ROSE, 0.85f * fade, 0.8f * fade);
        }
        FxGeometry.shard(buffer, cam, c.add(upv.scale(s * 0.25)), c.subtract(upv.scale(s * 1.1)), s * 1.05f, ROSE, DEEP_ROSE, 0.85f * fade);
    }
}
