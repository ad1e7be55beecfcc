package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Pool;
import com.primeapi.mod.casino.net.HockeyState;
import com.primeapi.mod.casino.net.PoolState;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Arm poses for players at the tables: both arms holding a cue for the player whose turn it is
 * at pool, and the right arm holding a mallet for anyone seated at hockey.
 */
final class TablePose {
    private TablePose() {}

    // Left arm, the bridge hand.
    private static final float BRIDGE = -1.25f;
    // Right arm at rest, before any draw.
    private static final float BACK_HAND = -0.55f;
    // How far the right arm moves over a full draw.
    private static final float STROKE = 0.5f;
    // The bridge arm turned inward across the body.
    private static final float INWARD = 0.35f;

    // Right arm holding the hockey mallet.
    private static final float MALLET = -0.95f;

    private enum Kind { NONE, CUE, MALLET }

    private static Player posed;
    // What the posed player holds, and how far the cue is drawn back (0 to 1).
    private static Kind kind = Kind.NONE;
    private static float drawn = 0f;

    /** Called per RenderPlayerEvent.Pre — decide whether this one is holding a cue or mallet. */
    static void before(RenderPlayerEvent.Pre event) {
        Player who = event.getEntity();
        // Both fields are cleared first, so a player not at any table is never left with the
        // previous player's pose.
        posed = null;
        kind = Kind.NONE;
        // BarPose.POSE supplies the arm pose used for both cue and mallet; if it is null, no one
        // is posed.
        HumanoidModel.ArmPose arm = (HumanoidModel.ArmPose) (Object) BarPose.POSE.getValue();
        if (arm == null) return;

        for (Map.Entry<?, Views.Pool> entry : Views.pools()) {
            PoolState s = entry.getValue().state();
            // Only the seated player whose turn it is holds the cue.
            int seat = s.seat(who.getUUID());
            if (seat < 0 || s.shooting() != seat) continue;
            kind = Kind.CUE;
            // Our own draw comes from local input; others' from the shared charge.
            boolean mine = who == Minecraft.getInstance().player;
            drawn =
                    mine ? (float) PoolClient.drawnBack()
                            : (s.charging() < 0 ? 0f : (float) Pool.power(s.charging() / 20.0));
        }
        // Pool takes precedence over hockey.
        if (kind == Kind.NONE)
            for (Map.Entry<?, Views.Hockey> entry : Views.hockeys()) {
                HockeyState s = entry.getValue().state();
                if (s.seat(who.getUUID()) >= 0) kind = Kind.MALLET;
            }
        if (kind == Kind.NONE) return;
        posed = who;
        ((PlayerModel<?>) event.getRenderer().getModel()).rightArmPose = arm;
        if (kind == Kind.CUE)
            ((PlayerModel<?>) event.getRenderer().getModel()).leftArmPose = arm;
    }

    /** Poses one arm of the posed player; returns true when this class handled it. */
    static boolean limbs(HumanoidModel<?> model, LivingEntity entity, HumanoidArm side) {
        // Only the player chosen in before() is posed; every other model is left to the default
        // code.
        if (posed != entity || kind == Kind.NONE) return false;
        float t = entity.tickCount;
        // Small slow oscillations from tickCount keep the held arms from looking frozen.
        float sway = Mth.sin(t * 0.067f) * 0.05f;
        float steady = Mth.cos(t * 0.09f) * 0.05f + 0.05f;
        if (kind == Kind.MALLET) {
            // With a mallet the left arm is still reported as handled, so it is not posed
            // elsewhere.
            if (side != HumanoidArm.RIGHT) return true;
            model.rightArm.xRot = MALLET - sway;
            model.rightArm.yRot = -0.1f;
            model.rightArm.zRot = -steady;
            return true;
        }
        // Left hand forms the bridge; the right hand draws back with the charge.
        if (side == HumanoidArm.LEFT) {
            model.leftArm.xRot = BRIDGE + sway;
            model.leftArm.yRot = INWARD;
            model.leftArm.zRot = steady;
        } else {
            // With the arm drawn back fully, xRot goes from −0.55 to −0.05.
            float back = BACK_HAND + STROKE * drawn;
            model.rightArm.xRot = back - sway;
            model.rightArm.yRot = -0.15f;
            model.rightArm.zRot = -steady;
        }
        return true;
    }
}
