/*
 * Plays a head-butt effect in three stages, chosen each tick by the share of its lifetime that has
 * passed: a coil before 0.18, a drive up to 0.46, then a one-shot strike. onTick sets the state:
 * sheen, the driving and struck flags, the impact strength and the spur directions. renderCore and
 * renderDark read that state each frame and draw it with FxGeometry. Positions come from the
 * user's drawn box, or from a fixed box around the source when there is no user or it has been
 * removed.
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
 * An iron head-butt: the caster's head goes metallic and silvered as it winds up, then drives
 * straight into the target with an anvil-heavy smash of shrapnel and a shockwave.
 */
final class IronHeadFx extends AbstractMoveFx {
    /**
     * Colours in ARGB form, all with full alpha.
     */
    private static final int WHITE = 0xFFFFFFFF, SILVER = 0xFFE1E8EE, STEEL = 0xFF9FB2C2, GUNMETAL = 0xFF55636F, DUST = 0xFF4A4A4A;
    /**
     * Stage limits are fractions of the duration. POLE is about a quarter turn in radians and is
     * passed as the end angle of each sphere band.
     */
    private static final float COIL_END = 0.18f, DRIVE_END = 0.46f, POLE = 1.5708f;
    private static final int CAP_RINGS = 3, CAP_SIDES = 10, PLATE_SIDES = 16, GLINT_KEELS = 3, SHOCK_SIDES = 14, BURRS = 10;

    private final Entity user;
    /**
     * Unit directions added only by the strike step, eight of them, and then read each frame to
     * draw the impact spurs.
     */
    private final List<Vec3> spurs = new ArrayList<>();

    /**
     * Ranges from 0 to 1. It rises by 0.15 per coil tick, is held at 1 while driving and shrinks
     * by 0.9 per tick after the strike. Drawing the head needs it above 0.03.
     */
    private float sheen;
    /**
     * Each flag makes its stage's one-time sounds or strike run only once.
     */
    private boolean driving, struck;
    /**
     * Set to 1 on the strike tick, then multiplied by 0.85 in that same tick, so frames first see
     * 0.85. It falls below the 0.03 draw limit after about 22 multiplications.
     */
    private float impact;

    IronHeadFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    /**
     * Clamped to 1 so late ticks stay in the final stage. With age 9 and duration 50 the result is
     * 0.18, the first drive tick.
     */
    private float phase() {
        return Math.min(1f, (float) this.age / this.duration);
    }

    private AABB body() {
        // The fallback box is one block wide and spans from one block below the source to half a
        // block above it.
        return this.user != null && !this.user.isRemoved() ? drawnBox(this.user) : new AABB(this.source.subtract(0.5, 1.0, 0.5), this.source.add(0.5, 0.5, 0.5));
    }

    /** The leading edge the steel "head" tip rides at. */
    private Vec3 front(AABB box) {
        // With a box 0.6 wide and 1.8 tall, the tip sits 0.3 along dir from the centre and 0.36
        // above it. The box's X size is used whatever dir is.
        return box.getCenter().add(this.dir.scale(box.getXsize() * 0.5)).add(0, box.getYsize() * 0.2, 0);
    }

    @Override
    protected void onTick() {
        float t = phase();
        AABB box = body();
        Vec3 front = front(box);

        if (t < COIL_END) {
            // The head takes on its sheen while coiling.
            this.sheen = Math.min(1f, this.sheen + 0.15f);
            // These sounds play only if age 1 still falls inside the coil stage.
            if (this.age == 1) {
                sound(box.getCenter(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.9f, 0.8f);
                sound(box.getCenter(), SoundEvents.CHAIN_BREAK, 0.5f, 0.7f);
            }
            for (int i = 0; i < 2; i++)
                mote(front.add(jitter(0.25 * this.scale)), jitter(0.02), 8, 0.05f * this.scale, SILVER, WHITE, 0f, 0.95f);
        }

        if (t >= COIL_END && t < DRIVE_END) {
            // The head drives forward.
            this.sheen = 1f;
            if (!this.driving) {
                this.driving = true;
                sound(box.getCenter(), SoundEvents.BREEZE_JUMP, 0.8f, 0.7f);
            }
            // Trail motes start just behind the tip and move backward along dir.
            for (int i = 0; i < 3; i++)
                mote(front.subtract(this.dir.scale(0.2)).add(jitter(0.15)), this.dir.scale(-0.2).add(jitter(0.02)), 7,
                        0.05f * this.scale, STEEL, SILVER, 0f, 0.96f);
        }

        // The struck flag keeps this block to one tick even though the stage lasts to the end.
        if (t >= DRIVE_END && !this.struck) {
            this.struck = true;
            this.impact = 1f;
            Vec3 at = this.impactPoint;
            sound(at, SoundEvents.ANVIL_LAND, 1.0f, 0.9f);
            sound(at, SoundEvents.IRON_GOLEM_ATTACK, 0.9f, 0.7f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.2f);
            sound(at, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.5f, 1.3f);
            traumaNear(0.6f, 30);
            headbuttSelf(0f);
            strikeTarget(1.3f, React.RATTLE);
            for (int i = 0; i < 8; i++)
                this.spurs.add(aroundAim(this.rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).add(this.dir.scale(0.25)).normalize());
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                // Shrapnel speed is random between 0.2 and 0.55 with a fixed upward push of 0.16.
                mote(onTargetBody(), out.scale(0.2 + this.rnd.nextDouble() * 0.35).add(0, 0.16, 0), 18 + this.rnd.nextInt(14),
                        0.08f * this.scale, this.rnd.nextBoolean() ? WHITE : STEEL, SILVER, 0.03f, 0.94f);
            }
            for (int i = 0; i < 14; i++)
                puff(ground().add(jitter(0.6)), jitter(0.05).add(0, 0.06, 0), 26 + this.rnd.nextInt(12), 0.45f, 0.06f, DUST, 0.36f);
        }
        // After the strike the sheen fades, and a lingering mote appears on every second tick.
        if (t >= DRIVE_END) {
            this.sheen *= 0.9f;
            if (this.age % 2 == 0)
                mote(onTargetBody(), jitter(0.01), 14, 0.045f * this.scale, STEEL, SILVER, 0.02f, 0.97f);
        }
        // This runs every tick. It has no effect until the strike sets impact to 1.
        this.impact *= 0.85f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        Vec3 front = front(box);
        float p = phase();

        // -- The steel head: a forward-facing cap that grows with the sheen --
        if (this.sheen > 0.03f && !this.dying) {
            // Full-sheen cap radius is 0.45 times the box size, with a floor of 0.8 on the size. A
            // box size of 1.0 gives r = 0.45 and a face radius of about 0.35.
            float r = (float) Math.max(0.8, box.getSize()) * 0.45f * this.sheen;
            FxGeometry.sphereBand(buffer, cam, front, this.dir, r * 0.78f, 0f, POLE, CAP_RINGS, CAP_SIDES, STEEL, SILVER, 0.5f * this.sheen * this.fade, 0.8f * this.sheen * this.fade);
            FxGeometry.disc(buffer, cam, front, this.dir, r * 0.78f, CAP_SIDES, GUNMETAL, SILVER, 0.3f * this.sheen * this.fade, 0.55f * this.sheen * this.fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, front.x, front.y, front.z, r, SILVER, STEEL, 0.55f * this.sheen * this.fade, 12);
            // Three rotating struts meeting at the crown, and two counter-spinning glints on the face.
            Vec3 crown = front.add(this.dir.scale(r * 0.78f));
            for (int i = 0; i < 3; i++) {
                // Struts sit 120 degrees apart and turn 0.09 radians per unit of t.
                double a = t * 0.09 + i * (Math.PI * 2 / 3);
                FxGeometry.cylinder(buffer, cam, front.add(aroundAim(a).scale(r * 0.78f)), crown, 0.06f * r, 0.015f * r, 4, SILVER, WHITE, 0.55f * this.sheen * this.fade, 0.85f * this.sheen * this.fade);
            }
            // The two glints turn in opposite directions at different rates, 0.4 and -0.55.
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, front.x, front.y, front.z, 0.30f * this.scale * this.sheen, 0.06f * this.scale, 4, WHITE, WHITE, 0.30f * this.sheen * this.fade, t * 0.4f);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, front.x, front.y, front.z, 0.30f * this.scale * this.sheen, 0.05f * this.scale, 4, SILVER, WHITE, 0.30f * this.sheen * this.fade, -t * 0.55f);

            // -- The drive: a trailing cone behind the body and speed streaks off the head --
            if (p >= COIL_END && p < DRIVE_END) {
                // Mirror of front(): the point is half the X size behind the centre.
                Vec3 rear = box.getCenter().subtract(this.dir.scale(box.getXsize() * 0.5)).add(0, box.getYsize() * 0.2, 0);
                FxGeometry.cylinder(buffer, cam, rear, rear.subtract(this.dir.scale(1.3 * this.scale)), 0.3f * this.scale * this.sheen, 0.04f * this.scale, 10, SILVER, STEEL, 0.28f * this.sheen * this.fade, 0f);
                // Four streaks at quarter-turn angles around the tip, reaching back 0.6 to 1.2
                // times scale.
                for (int i = 0; i < 4; i++)
                    FxGeometry.segment(buffer, cam, camLeft, camUp, front.add(aroundAim(i * 1.57).scale(0.12 * this.scale)),
                            front.subtract(this.dir.scale((0.6 + i * 0.2) * this.scale)), 0.05f * this.scale, SILVER, 0.35f * this.sheen * this.fade);
            }
        }

        // -- The smash: a shockwave cone, a flattening shock plate, shrapnel, a burst --
        if (this.impact > 0.03f) {
            Vec3 at = this.impactPoint;
            // Radius grows from 0.6 to 3.0 times scale as impact fades. At impact 0.85 it is 0.96
            // times scale.
            float shockR = (0.6f + (1f - this.impact) * 2.4f) * this.scale;
            FxGeometry.cylinder(buffer, cam, at, at.subtract(this.dir.scale(1.5 * this.scale)), 0.05f * this.scale, shockR, SHOCK_SIDES, WHITE, STEEL, 0.65f * this.impact * this.fade, 0f);
            // Shards flung from the rim.
            for (int i = 0; i < BURRS; i++) {
                // Shards are spaced evenly around the rim and twist slightly as impact falls.
                double a = i * (Math.PI * 2 / BURRS) + this.impact * 0.6;
                Vec3 out = aroundAim(a);
                Vec3 lip = at.add(out.scale(shockR * 0.55f));
                FxGeometry.shard(buffer, cam, lip, lip.add(out.scale(0.35 * this.scale)).subtract(this.dir.scale(0.45 * this.scale)), 0.11f * this.scale * this.impact, GUNMETAL, SILVER, 0.75f * this.impact * this.fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.30f * this.scale * this.impact, 0.06f * this.scale, 4, WHITE, SILVER, 0.30f * this.impact * this.fade, t * 0.15f);
            // A widening arc across the impact, turned to the drive direction.
            float yaw = (float) Math.atan2(-this.dir.x, this.dir.z);
            FxGeometry.arc(buffer, cam, at.x, at.y, at.z, yaw, -1.4f, 1.4f, (0.5f + (1f - this.impact) * 0.8f) * this.scale, 0.6f * this.scale, STEEL, 0.55f * this.impact * this.fade, 16);
            // A shock plate that widens as the hit fades, rim to face.
            float plate = (0.5f + (1f - this.impact) * 1.6f) * this.scale;
            FxGeometry.cylinder(buffer, cam, at.subtract(this.dir.scale(0.1 * this.scale)), at.add(this.dir.scale(0.35 * this.scale)), plate * 0.55f, plate, PLATE_SIDES, WHITE, STEEL, 0.55f * this.impact * this.fade, 0f);
            FxGeometry.disc(buffer, cam, at, this.dir, plate, PLATE_SIDES, WHITE, STEEL, 0.55f * this.impact * this.fade, 0f);
            // The bright core and the long impact spurs.
            FxGeometry.disc(buffer, cam, at.subtract(this.dir.scale(0.12 * this.scale)), this.dir, plate * 0.55f, PLATE_SIDES, SILVER, WHITE, 0.6f * this.impact * this.fade, 0.15f * this.impact * this.fade);
            for (Vec3 d : this.spurs) {
                // Spurs lengthen from 0.4 to 1.7 times scale while their width shrinks with
                // impact.
                Vec3 tip = at.add(d.scale((0.4 + (1f - this.impact) * 1.3) * this.scale));
                FxGeometry.shard(buffer, cam, at, tip, 0.10f * this.scale * this.impact, GUNMETAL, WHITE, 0.7f * this.impact * this.fade);
                FxGeometry.spike(buffer, cam, camLeft, camUp, at, tip, 0.09f * this.scale * this.impact, STEEL, WHITE, 0.8f * this.impact * this.fade);
            }
            Vec3 g = ground();
            // Two ground rings just above the floor spread outward at different rates as impact
            // fades.
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (0.7f + (1f - this.impact) * 2.4f) * this.scale, 0.35f * this.scale, SILVER, 0.5f * this.impact * this.fade, 26);
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (0.3f + (1f - this.impact) * 1.2f) * this.scale, 0.2f * this.scale, GUNMETAL, 0.4f * this.impact * this.fade, 20);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Same gate as the head in renderCore, so the dark layer appears and disappears with the
        // cap.
        if (this.dying || this.sheen <= 0.03f)
            return;
        AABB box = body();
        Vec3 front = front(box);
        float r = (float) Math.max(0.8, box.getSize()) * 0.45f * this.sheen;
        // A darker inner band at 0.56 r against the visible cap's 0.78 r.
        FxGeometry.sphereBand(fog, cam, front, this.dir, r * 0.56f, 0f, POLE, CAP_RINGS, CAP_SIDES, GUNMETAL, STEEL, 0.35f * this.sheen * this.fade, 0.55f * this.sheen * this.fade);
    }
}
