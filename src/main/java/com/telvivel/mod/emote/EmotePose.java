package com.telvivel.mod.emote;

import com.telvivel.mod.combat.boss.MonarchCarry;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.LivingEntity;

/**
 * Overlays the current emote frame onto a player's humanoid model and records
 * the resulting part transforms on the playback entry.
 */
public final class EmotePose {
    /** Limit applied to the vanilla head yaw before the clip is layered on. */
    private static final double MAX_HEAD_YAW = Math.toRadians(60);

    /** Resting pivots of head, body, arms and legs. */
    static final double[][] REST = {
        {0, 0, 0}, {0, 0, 0}, {-5, 2, 0}, {5, 2, 0}, {-1.9, 12, 0}, {1.9, 12, 0},
    };
    /**
     * Weak keys let models that are no longer referenced drop out without an explicit removal; the
     * value is only a marker.
     */
    private static final Map<HumanoidModel<?>, Boolean>
            DIRTY = new WeakHashMap<>();

    /**
     * Resets the transforms the pose wrote onto a shared model, if it was
     * posed since the last reset.
     */
    public static void cleanShared(
            HumanoidModel<?> model,
            LivingEntity e) {
        // A null from remove means this model was not posed since the last reset, so its
        // transforms are left untouched and the map entry is consumed in the same step.
        if (DIRTY.remove(model) == null) {
            return;
        }
        model.head.zRot = 0.0F;
        model.head.x = 0.0F;
        model.head.z = 0.0F;
        model.body.zRot = 0.0F;
        model.body.x = 0.0F;
        model.body.z = 0.0F;
        // The legs get their resting side offsets back, matching REST, rather than zero, because
        // the pose may have moved them there when the torso was tracked.
        model.rightLeg.x = -1.9F;
        model.leftLeg.x = 1.9F;
    }

    private EmotePose() {
    }

    /**
     * Blends each model part from the vanilla pose toward the clip frame by
     * the frame's weight, composing head and arms onto a tracked torso.
     */
    public static void apply(HumanoidModel<?> model,
            LivingEntity e, float ageInTicks) {
        if (!(e instanceof AbstractClientPlayer player)) {
            return; // non-players keep vanilla posing
        }
        EmotePlayback.Entry en = EmotePlayback.get(e.getId());
        if (en == null) {
            return;
        }
        // Only pose when ageInTicks lies within the current tick's partial.
        float partial = ageInTicks - e.tickCount;
        // The small margin on both sides tolerates float error in ageInTicks minus tickCount, so
        // calls for other ticks are skipped without rejecting this one.
        if (partial < -0.01f || partial > 1.01f) {
            return;
        }
        if (MonarchCarry.armOf(e) != null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Snap to the frame's partial tick when close, otherwise clamp.
        float frame = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Within 0.02 of the frame's partial tick the frame value is used so every posed player
        // samples the clip at the same instant; otherwise the value is clamped to 0..1.
        partial = Math.abs(frame - partial) < 0.02f
                ? frame
                : Math.max(0f, Math.min(1f, partial));
        double tick = EmoteClock.now(partial);
        EmotePlayback.Frame f = EmotePlayback.evaluate(en, tick, e, partial);
        en.slim = player.getSkin().model() == PlayerSkin.Model.SLIM;

        ModelPart[] parts = {
            model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg
        };
        // With zero or negative weight the vanilla pose is recorded as is and the model is not
        // marked dirty, so cleanShared leaves it alone.
        if (f.w <= 0) {
            for (int i = 0; i < 6; i++) {
                store(en, i, parts[i]);
            }
            return;
        }
        double w = f.w;

        // Vanilla rotations and pivots are copied before any part is written, because the final
        // blend needs the untouched vanilla values for all six parts.
        double[][] vRot = new double[6][3];
        double[][] vPiv = new double[6][3];
        for (int i = 0; i < 6; i++) {
            ModelPart p = parts[i];
            vRot[i][0] = p.xRot;
            vRot[i][1] = p.yRot;
            vRot[i][2] = p.zRot;
            vPiv[i][0] = p.x;
            vPiv[i][1] = p.y;
            vPiv[i][2] = p.z;
        }

        // Per-part local rotations: tracked channels replace the vanilla
        // rotation, or add to it when the channel is additive.
        double[][] local = new double[6][3];
        double[][] composed = new double[6][3];
        double[][] pivot = new double[6][3];
        for (int i = 0; i < 6; i++) {
            boolean tracked = f.tracked[i];
            boolean additive = f.additive[i];
            for (int a = 0; a < 3; a++) {
                double base = vRot[i][a];
                // Only the head yaw (part 0, axis 1) is clamped, to plus or minus 60 degrees,
                // before the clip offset is added.
                if (i == 0 && a == 1) {
                    // Keep the vanilla head yaw within range.
                    base = Math.max(-MAX_HEAD_YAW,
                            Math.min(MAX_HEAD_YAW, base));
                }
                // Clip channels are stored in degrees, three per part, so part i axis a sits at
                // index i * 3 + a.
                double d = Math.toRadians(f.d[i * 3 + a]);
                local[i][a] = tracked ? (additive ? base + d : d) : base;
            }
            System.arraycopy(local[i], 0, composed[i], 0, 3);
            System.arraycopy(vPiv[i], 0, pivot[i], 0, 3);
        }
        // A tracked torso moves its own pivot and carries head and arms.
        if (f.tracked[1]) {
            double[] bodyLocal = local[1];
            EmoteSampler.bodyPivot(bodyLocal, pivot[1]);
            // Head and arms are composed from the torso rotation and their own REST pivots, so
            // they follow the torso instead of keeping vanilla pivots.
            for (int c : new int[] {0, 2, 3}) { // head + arms inherit the torso
                EmoteSampler.composeOnTorso(bodyLocal, local[c], REST[c],
                        composed[c], pivot[c]);
            }
            // Legs go back to their resting pivots.
            System.arraycopy(REST[4], 0, pivot[4], 0, 3);
            System.arraycopy(REST[5], 0, pivot[5], 0, 3);
        }

        // Blend from the vanilla pose toward the composed one by the frame weight.
        for (int i = 0; i < 6; i++) {
            ModelPart p = parts[i];
            p.xRot = (float) EmoteSampler.blendRotation(
                    vRot[i][0], composed[i][0], w);
            p.yRot = (float) EmoteSampler.blendRotation(
                    vRot[i][1], composed[i][1], w);
            p.zRot = (float) EmoteSampler.blendRotation(
                    vRot[i][2], composed[i][2], w);
            p.x = (float) EmoteSampler.blendPivot(vPiv[i][0], pivot[i][0], w);
            p.y = (float) EmoteSampler.blendPivot(vPiv[i][1], pivot[i][1], w);
            p.z = (float) EmoteSampler.blendPivot(vPiv[i][2], pivot[i][2], w);
            store(en, i, p);
        }
        // Marked only after a weighted pose was written, so the next cleanShared on this shared
        // model resets what this call changed.
        DIRTY.put(model, Boolean.TRUE);
    }

    /**
     * Keeps the final part transforms on the playback entry so they remain available after the
     * shared model is reset.
     */
    private static void store(EmotePlayback.Entry en, int i, ModelPart p) {
        en.rot[i][0] = p.xRot;
        en.rot[i][1] = p.yRot;
        en.rot[i][2] = p.zRot;
        en.pivot[i][0] = p.x;
        en.pivot[i][1] = p.y;
        en.pivot[i][2] = p.z;
    }
}
