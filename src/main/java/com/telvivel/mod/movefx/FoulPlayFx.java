/*
 * Plays a grab-and-throw effect in stages set by the clamped ratio of age to duration: a coil
 * stage with eyes and smoke around the user, a drive stage that grows a cape behind the user, then
 * a grab that wraps the target and a throw that strikes it. onTick fires each stage's one-time
 * sounds and bursts, guarded by the driving, grabbed and thrown flags, and sets the cape, grip and
 * fling strengths. renderCore and renderDark only read those strengths, and each part is skipped
 * once its strength falls to 0.03 or below.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FoulPlayFx extends AbstractMoveFx {

    private static final int BLACK = 0xFF0D0A12;
    private static final int MURK = 0xFF1A1220;
    private static final int CRIMSON = 0xFFC8143C;
    private static final int VIOLET = 0xFF6A2BB8;
    private static final int PALE = 0xFFE8D0FF;

    /**
     * Thresholds on phase(). With a duration of 40 ticks, coil covers ages 0 to 7, the grab fires
     * at age 19 (0.475) and the throw at age 23 (0.575).
     */
    private static final float COIL_END = 0.18f;
    private static final float DRIVE_END = 0.46f;
    private static final float THROW = 0.56f;

    /**
     * Eight cape ribbons spaced pi/4 apart by ribbonRoot, so they close a full circle; the six
     * fling ribbons are spaced pi/3 apart for the same reason.
     */
    private static final int RIBBONS = 8;
    private static final int COILS = 3;
    private static final int FLING_RIBBONS = 6;

    private final Entity user;

    /**
     * Each flag turns true once and never resets, so its one-time burst and sound cannot repeat.
     */
    private boolean driving;
    private boolean grabbed;
    private boolean thrown;

    /**
     * Strengths from 0 to 1, written in onTick and read by both render passes to scale width,
     * length and alpha.
     */
    private float cape;
    private float grip;
    private float fling;

    /**
     * Target-body points sampled per tick; null when no body shape is available, and the renderers
     * then sample onTargetBody() each frame instead.
     */
    private final Vec3[] gripAt = new Vec3[COILS];
    private final Vec3[] flingAt = new Vec3[FLING_RIBBONS - 1];

    FoulPlayFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        anchor();
    }

    /**
     * Refreshes every anchor together, either all sampled or all null, depending on whether
     * bodyShape() returns a shape.
     */
    private void anchor() {
        boolean measured = bodyShape() != null;
        for (int i = 0; i < gripAt.length; i++) gripAt[i] = measured ? onTargetBody() : null;
        for (int i = 0; i < flingAt.length; i++) flingAt[i] = measured ? onTargetBody() : null;
    }

    /**
     * Clamped so that ticks past the duration keep the last stage rather than pushing the phase
     * beyond 1.
     */
    private float phase() {
        return Math.min(1f, (float) age / duration);
    }

    /**
     * Falls back to a box one block wide that reaches 1.0 below and 0.5 above the source when the
     * user is null or removed.
     */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * The floor of 0.8 keeps the grip rings and fog visible around very small targets.
     */
    private double size() {
        return Math.max(0.8, targetBox.getSize());
    }

    @Override
    protected void onTick() {
        anchor();
        float t = phase();
        AABB box = body();
        Vec3 center = box.getCenter();

        if (t < COIL_END) {
            if (age == 1) {
                sound(center, SoundEvents.WOLF_GROWL, 0.7f, 0.6f);
            }
            // Eyes sit ahead of the box centre by 0.4 of its X size along dir and 0.3 of its
            // height up; the two motes are mirrored by s = -1 and +1 along aroundAim(0).
            Vec3 eyes = center.add(dir.scale(box.getXsize() * 0.4)).add(0, box.getYsize() * 0.3, 0);
            for (int s = -1; s <= 1; s += 2) {
                mote(eyes.add(aroundAim(0).scale(s * 0.12 * scale)), Vec3.ZERO, 3, 0.06f * scale,
                        CRIMSON, CRIMSON, 0f, 1f);
            }
            if (age % 2 == 0) {
                puff(inBox(box), new Vec3(0, 0.04, 0).add(jitter(0.02)), 14, 0.22f, 0.02f, MURK, 0.28f);
            }
        }

        if (t >= COIL_END && t < DRIVE_END) {
            if (!driving) {
                driving = true;
                sound(center, SoundEvents.PHANTOM_SWOOP, 0.7f, 0.5f);
            }
            // Adds 0.2 per tick, so the cape reaches full strength after five drive ticks; outside
            // the drive stage it shrinks by 0.8 per tick and stops drawing after about 16 ticks.
            cape = Math.min(1f, cape + 0.2f);
            for (int i = 0; i < 5; i++) {
                mote(inBox(box), dir.scale(-(0.18 + rnd.nextDouble() * 0.14)).add(jitter(0.04)),
                        10 + rnd.nextInt(6), 0.06f * scale, rnd.nextBoolean() ? VIOLET : PALE, MURK, 0.002f, 0.95f);
            }
            for (int i = 0; i < 3; i++) {
                puff(inBox(box).subtract(dir.scale(0.3)), dir.scale(-0.1).add(jitter(0.02)), 16, 0.3f, 0.04f, MURK, 0.4f);
            }
        } else {
            cape *= 0.8f;
        }

        // Tests t >= DRIVE_END rather than an exact tick, so the grab still fires if the phase
        // jumps past the threshold.
        if (t >= DRIVE_END && !grabbed) {
            grabbed = true;
            grip = 1f;
            sound(impactPoint, SoundEvents.VEX_CHARGE, 0.8f, 0.6f);
            for (int i = 0; i < 12; i++) {
                puff(targetCenter.add(jitter(size() * 0.5)), jitter(0.03), 18 + rnd.nextInt(8), 0.3f, 0.03f, MURK, 0.36f);
            }
        }

        // Orbiting motes move along aroundAim(a + 1.57), a quarter turn from their ring offset, so
        // they travel along the ring instead of away from it.
        if (grabbed && !thrown) {
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 ring = aroundAim(a).scale(size() * 0.55);
                mote(targetCenter.add(ring), aroundAim(a + 1.57).scale(0.08), 8, 0.05f * scale,
                        VIOLET, PALE, 0f, 0.95f);
            }
        }

        if (t >= THROW && !thrown) {
            thrown = true;
            fling = 1f;
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.7f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.4f);
            traumaNear(0.42f, 26);
            // The only gameplay hit in this effect; it happens on the same tick as the throw
            // burst.
            strikeTarget(1.1f, React.KNOCKDOWN);
            for (int i = 0; i < 30; i++) {
                mote(onTargetBody(), dir.scale(0.3 + rnd.nextDouble() * 0.35).add(jitter(0.12)).add(0, 0.1, 0),
                        16 + rnd.nextInt(12), 0.08f * scale, rnd.nextBoolean() ? CRIMSON : PALE, VIOLET,
                        0.02f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(targetCenter.add(jitter(0.5)), dir.scale(0.06).add(jitter(0.03)),
                        24 + rnd.nextInt(10), 0.4f, 0.05f, MURK, 0.34f);
            }
        }

        // Starts on the throw tick itself. At 0.85 per tick, grip drops below 0.03 after 22 ticks,
        // ending the coils and fog.
        if (thrown) {
            grip *= 0.85f;
            if (age % 3 == 0) {
                mote(onTargetBody(), new Vec3(0, -0.01, 0).add(jitter(0.01)), 14, 0.045f * scale,
                        CRIMSON, MURK, 0.01f, 0.97f);
            }
        }

        // Runs every tick, including the throw tick, so fling is already 0.87 when it is first
        // drawn; it stays above 0.03 for 25 more ticks.
        fling *= 0.87f;
    }

    private Vec3 ribbonRoot(AABB box, int i, float t) {
        Vec3 c = box.getCenter();
        // Adding t * 0.05 slowly turns the whole ring of roots. Each root is then moved back
        // against dir by 0.35 of the box's X size so the cape hangs behind the user.
        double a = i * (Math.PI / 4) + t * 0.05;
        Vec3 ring = aroundAim(a).scale(box.getSize() * 0.32);
        return c.add(ring).subtract(dir.scale(box.getXsize() * 0.35));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        float p = phase();

        if (p < COIL_END && !dying) {
            // f grows from 0 to 1 across the coil stage, raising the tendrils from the box floor
            // up to 0.9 of its height.
            float f = Math.min(1f, p / COIL_END);
            for (int i = 0; i < COILS + 1; i++) {
                Vec3 at = inBox(box);
                FxGeometry.tendril(buffer, cam, camLeft, camUp, at.x, box.minY, at.z,
                        (float) box.getYsize() * 0.9f * f, 0.12f * scale, t * 0.3f + i * 1.7f,
                        0.05f * scale, VIOLET, MURK, 0.4f * f * fade, 4);
            }
        }

        if (cape > 0.03f && !dying) {
            for (int i = 0; i < RIBBONS; i++) {
                Vec3 root = ribbonRoot(box, i, t);
                double len = (1.2 + 0.8 * Math.abs(Math.sin(t * 0.4 + i))) * scale * cape;
                Vec3 tail = root.subtract(dir.scale(len)).add(aroundAim(i * 0.8 + t * 0.2).scale(0.18 * scale));
                FxGeometry.segment(buffer, cam, camLeft, camUp, root, tail, 0.06f * scale, VIOLET, 0.4f * cape * fade);
            }
        }

        if (grip > 0.03f) {
            for (int i = 0; i < COILS; i++) {
                // Even and odd coils spin in opposite directions. Each arc spans 1.5 pi, and the
                // three are stacked at -0.28, 0 and +0.28 times size() around the target centre.
                double from = t * 0.25 * (i % 2 == 0 ? 1 : -1) + i * 2.1;
                Vec3 at = targetCenter.add(0, (i - 1) * size() * 0.28, 0);
                MoveFxDraw.camArc(buffer, cam, camLeft, camUp, at, (float) (size() * (0.55 + i * 0.05)),
                        0.07f * scale, VIOLET, 0.55f * grip * fade, 14, from, from + Math.PI * 1.5);
            }
            for (int i = 0; i < COILS; i++) {
                Vec3 at = gripAt[i] != null ? gripAt[i] : onTargetBody();
                FxGeometry.tendril(buffer, cam, camLeft, camUp, at.x, targetBox.minY, at.z,
                        (float) targetBox.getYsize() * 0.8f, 0.12f * scale, t * 0.4f + i * 2.2f,
                        0.05f * scale, VIOLET, PALE, 0.4f * grip * fade, 4);
            }
        }

        if (fling > 0.03f) {
            FxGeometry.cylinder(buffer, cam, impactPoint.subtract(dir.scale(0.6 * scale)),
                    impactPoint.add(dir.scale((1.6 + (1f - fling) * 2.6) * scale)), 0.34f * scale * fling,
                    0.02f * scale, 10, CRIMSON, PALE, 0.55f * fling * fade, 0f);
            for (int i = 0; i < flingAt.length; i++) {
                Vec3 from = flingAt[i] != null ? flingAt[i] : onTargetBody();
                FxGeometry.segment(buffer, cam, camLeft, camUp, from,
                        from.add(dir.scale((1.0 + (1f - fling) * 2.0) * scale)), 0.07f * scale, CRIMSON,
                        0.5f * fling * fade);
            }
            float reach = (1.4f + (1f - fling) * 2.4f) * scale;
            for (int i = 0; i < FLING_RIBBONS; i++) {
                Vec3 out = aroundAim(i * (Math.PI / 3) + t * 0.05);
                Vec3 a0 = impactPoint.add(out.scale(0.25 * scale));
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, new Vec3[]{
                        a0,
                        a0.add(dir.scale(reach * 0.4f)).add(out.scale(0.7 * scale)),
                        a0.add(dir.scale(reach * 0.75f)).add(out.scale(0.95 * scale)),
                        a0.add(dir.scale(reach)).add(out.scale(0.55 * scale)),
                }, 0.3f * scale * fling, 0.03f * scale, CRIMSON, PALE, 0.65f * fling * fade, 0f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.3f * scale * fling, 0.06f * scale, 6, CRIMSON, PALE, 0.3f * fling * fade, t * 0.25f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    (0.5f + (1f - fling) * 2.4f) * scale, 0.2f * scale, CRIMSON, 0.5f * fling * fade, 28);
            Vec3 g = ground();
            FxGeometry.disc(buffer, cam, new Vec3(g.x, g.y + 0.03, g.z), new Vec3(0, 1, 0),
                    (0.7f + (1f - fling) * 1.8f) * scale, 16, CRIMSON, VIOLET, 0.3f * fling * fade, 0.03f * fling * fade);
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (0.8f + (1f - fling) * 2.0f) * scale,
                    0.3f * scale, CRIMSON, 0.4f * fling * fade, 24);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();

        if (cape > 0.03f && !dying) {
            for (int i = 0; i < RIBBONS; i++) {
                Vec3 root = ribbonRoot(box, i, t);
                // Uses the same root, length and tail formula as renderCore, so the dark cape
                // lines up under the bright violet strands for the same t.
                double len = (1.2 + 0.8 * Math.abs(Math.sin(t * 0.4 + i))) * scale * cape;
                Vec3 tail = root.subtract(dir.scale(len)).add(aroundAim(i * 0.8 + t * 0.2).scale(0.18 * scale));
                // The mid-point is pushed a quarter turn sideways so the five-point ribbon bends
                // instead of lying straight along root to tail.
                Vec3 belly = root.lerp(tail, 0.5).add(aroundAim(i * 0.8 + t * 0.2 + 1.57).scale(0.12 * scale));
                FxGeometry.ribbon(fog, cam, camLeft, camUp, new Vec3[]{
                        root, root.lerp(tail, 0.28), belly, root.lerp(tail, 0.76), tail,
                }, 0.42f * scale, 0.05f * scale, BLACK, MURK, 0.7f * cape * fade, 0f);
                FxGeometry.segment(fog, cam, camLeft, camUp, root, tail, 0.2f * scale, BLACK, 0.65f * cape * fade);
            }
        }

        if (grip > 0.03f) {
            // The band runs from -1.57 to 1.57 radians of latitude, which shades the whole sphere
            // around the target.
            FxGeometry.sphereBand(fog, cam, targetCenter, new Vec3(0, 1, 0), (float) (size() * 0.78),
                    -1.57f, 1.57f, 3, 10, BLACK, MURK, 0.5f * grip * fade, 0.26f * grip * fade);
            FxGeometry.puff(fog, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                    (float) (size() * 0.8) * grip, BLACK, BLACK, 0.45f * grip * fade, 12);
        }
    }
}
