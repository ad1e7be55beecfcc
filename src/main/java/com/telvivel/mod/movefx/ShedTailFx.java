/*
 * Plays a self-targeted effect in timed beats. onTick fires one-off sounds, scale motes and puffs
 * at whipAt, standAt and slipAt, and streams motes from the tail toward the decoy between whip and
 * stand. renderCore draws the decoy as rings and a cylinder that grow with render time t over the
 * same whipAt-to-standAt span. It also draws a glow shell around the body that rises and fades
 * over the twelve ticks after slipAt. The constructor computes the facing, the decoy spot and the
 * three beat ticks once, so ticking and rendering stay in step.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shed Tail: the user whips its tail, the tail's husk peels off in a shower of scales and
 * stands up behind it as a pale decoy shell, and the user slips back out of the battle while the
 * decoy keeps its place.
 */
final class ShedTailFx extends AbstractSelfFx {

    private static final int HUSK = 0xFFE8E0C8;
    private static final int HUSK_DEEP = 0xFFA89C7E;
    private static final int SCALE = 0xFFFFF7E0;
    private static final int GLOW = 0xFFB8F0FF;

    /**
     * Side count for the decoy's cylinder; the rings are drawn with twice as many sides for a
     * smoother outline.
     */
    private static final int HUSK_SIDES = 8;

    private final Vec3 forward;
    private final Vec3 decoyFeet;
    private final int whipAt;
    private final int standAt;
    private final int slipAt;

    ShedTailFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.forward = facingOf(user);
        // The decoy stands just in front of where the user stood; the user slips away behind it.
        this.decoyFeet = feet().add(forward.scale(Math.max(body().getXsize(), body().getZsize()) * 0.5 + 0.4));
        // Each beat is a fraction of the duration, but it must also fall a minimum gap after the
        // one before. Duration 20 gives whipAt 3, standAt max(7, 8) = 8 and slipAt max(11, 12) =
        // 12. Duration 10 gives 2, max(6, 4) = 6 and max(9, 6) = 9. The gaps keep standAt - whipAt
        // at least 4, so renderCore never divides by zero.
        this.whipAt = Math.max(2, Math.round(duration * 0.15f));
        this.standAt = Math.max(whipAt + 4, Math.round(duration * 0.4f));
        this.slipAt = Math.max(standAt + 3, Math.round(duration * 0.6f));
    }

    /**
     * Turns the user's yaw into a horizontal unit vector: yaw 0 gives +Z and yaw 90 gives -X. It
     * falls back to +X for a null user or a near-zero vector.
     */
    private static Vec3 facingOf(Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /**
     * Recomputed on every call from feet(), size() and height(). It sits behind the feet along
     * -forward by 60% of size, at least 0.4, and is lifted to a quarter of the height.
     */
    private Vec3 tail() { return feet().subtract(forward.scale(Math.max(0.4, size() * 0.6))).add(0, height() * 0.25, 0); }

    private double huskHeight() { return height() * 0.9; }

    private double huskRadius() { return Math.max(0.3, size() * 0.35); }

    @Override
    protected void onTick() {
        if (age == 1) swaySelf(1, 4f);
        if (age == whipAt) {
            thrustSelf(0f);
            sound(tail(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.4f);
            sound(tail(), SoundEvents.SILVERFISH_HURT, 0.5f, 0.8f);
            // A single burst of 14 scale motes around the tail on the whip tick. Each drifts
            // slightly upward and gets a random third argument between 14 and 19.
            for (int i = 0; i < 14; i++) {
                mote(tail().add(jitter(0.2)), jitter(0.1).add(0, 0.06, 0), 14 + rnd.nextInt(6), 0.04f, SCALE, HUSK, 0.008f, 0.94f);
            }
        }
        if (age > whipAt && age < standAt) {
            // Scales stream from the tail to where the decoy stands up.
            Vec3 to = decoyFeet.add(0, huskHeight() * rnd.nextDouble(), 0);
            Vec3 from = tail().add(jitter(0.15));
            // The velocity is 16% of the gap per tick, so each mote heads toward a random height
            // on the decoy's vertical axis.
            mote(from, to.subtract(from).scale(0.16), 8, 0.04f, SCALE, HUSK_DEEP, 0f, 0.92f);
        }
        if (age == standAt) {
            sound(decoyFeet, SoundEvents.WOOL_PLACE, 0.8f, 0.9f);
            sound(decoyFeet, SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 1.3f);
        }
        if (age == slipAt) {
            sound(center(), SoundEvents.ENDERMAN_TELEPORT, 0.4f, 1.6f);
            for (int i = 0; i < 8; i++) {
                puff(onBody(), forward.scale(-0.05).add(jitter(0.02)), 14, 0.25f, 0.03f, HUSK_DEEP, 0.25f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Growth fraction of the decoy: 0 up to whipAt and 1 from standAt on. With whipAt 3 and
        // standAt 8, t = 5.5 gives 0.5. Returning at 0 skips all drawing before the whip.
        float stand = clamp01((t - whipAt) / (float) (standAt - whipAt));
        if (stand <= 0f) return;
        // The decoy: a stack of pale rings building up from the ground into a husk.
        double h = huskHeight() * stand;
        float r = (float) huskRadius() * scale;
        for (int i = 0; i <= 5; i++) {
            double y = h * i / 5.0;
            // Bulge follows sin over 0.2π to π, giving about 0.59 at the base ring, about 1.0 at
            // ring 2 and 0 at the top. The radius factor 0.6 + 0.5·bulge therefore swells low and
            // narrows to 0.6r at the top.
            float bulge = (float) Math.sin(Math.PI * (0.2 + 0.8 * i / 5.0));
            FxGeometry.ring(buffer, cam, decoyFeet.x, decoyFeet.y + y, decoyFeet.z, r * (0.6f + 0.5f * bulge), 0.08f,
                    i % 2 == 0 ? HUSK : HUSK_DEEP, 0.6f * fade, HUSK_SIDES * 2);
        }
        Vec3 top = decoyFeet.add(0, h, 0);
        FxGeometry.cylinder(buffer, cam, decoyFeet, top, r * 0.7f, r * 0.45f, HUSK_SIDES, HUSK_DEEP, HUSK, 0.35f * fade, 0.3f * fade);
        // Slip envelope: it ramps 0 to 1 over the six ticks after slipAt, then back to 0 over the
        // next six, so it is zero outside slipAt to slipAt+12. For example, t = slipAt+9 gives 1 ×
        // 0.5 = 0.5.
        float slip = clamp01((t - slipAt) / 6f) * (1f - clamp01((t - slipAt - 6) / 6f));
        if (slip > 0f) {
            FxGeometry.sphereBand(buffer, cam, center(), new Vec3(0, 1, 0), (float) size() * 0.7f * scale, -1.2f, 1.2f, 3, 12,
                    GLOW, SCALE, 0.25f * slip * fade, 0.1f * slip * fade);
        }
    }
}
