package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;

/** the throwing stance posed onto players holding a dart, and the dart drawn in their hand */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
final class DartsPose extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Only the right arm is reposed. The left arm is left to the model.
     */
    private static final float RAISED = 0.25f;      // elbow a touch above horizontal
    private static final float DRAW_BACK = 0.7f;    // radians the arm rocks back at the fullest draw
    private static final float FOLLOW_DOWN = 0.9f;   // radians the follow through swings down
    private static final float INWARD = 0.18f;       // radians the arm comes in across the body

    // where the hand sits on the arm, in model pixels
    private static final float HAND_X = -1f;
    private static final float HAND_Y = 10f;

    /**
     * Set fresh on every player's pre-render. limbs applies the pose only when the entity it is
     * called with is this same player, so the last one set wins.
     */
    private static Player posed;        // who got the pose this frame, the others swing freely
    private static DartsClient.Hold hold; // their state, read once at the start of the pose

    DartsPose(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer player) {
                player.addLayer(new DartsPose(player));
            }
        }
    }

    static void before(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        DartsClient.Hold h = DartsClient.holding(player);
        posed = null;
        hold = null;
        // Players keep the stance while holding a dart, or for 0.22 of a time unit after a throw
        // to finish the follow through.
        if (h == null || !h.dart() && h.sinceThrow() >= DartsClient.FOLLOW) return;
        HumanoidModel.ArmPose pose = BarPose.POSE.getValue();
        if (pose == null) return;
        ((PlayerModel<?>) event.getRenderer().getModel()).rightArmPose = pose;
        posed = player;
        hold = h;
    }

    static boolean limbs(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        if (posed != entity || hold == null) return false;
        if (arm != HumanoidArm.RIGHT) return true; // only the right arm is posed, the other is left as is
        DartsClient.Hold h = hold;
        // drawn back while aiming, then swinging forward and down through the release
        float x = -Mth.HALF_PI + model.head.xRot - RAISED - DRAW_BACK * h.drawn();
        if (!h.dart()) {
            // f runs from 0 to 1 across the follow through window. Ease-out, 1 - (1 - f)^2, swings
            // the arm down quickly at first and then slows it.
            float f = h.sinceThrow() / 0.22f;
            x = Mth.lerp(1f - (1f - f) * (1f - f), -Mth.HALF_PI + model.head.xRot - RAISED,
                    -Mth.HALF_PI + model.head.xRot - RAISED + FOLLOW_DOWN);
        }
        float age = entity.tickCount;
        // A small slow sway is added from the tick count, so the held arm is never quite still.
        model.rightArm.xRot = x - 0.05f * Mth.sin(age * 0.067f);
        model.rightArm.yRot = INWARD + model.head.yRot;
        model.rightArm.zRot = -(0.05f + 0.05f * Mth.cos(age * 0.09f));
        return true;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        DartsClient.Hold h = DartsClient.holding(player);
        // The dart is drawn in the hand only while one is held. After the throw, the arm swings
        // through with an empty hand.
        if (h == null || !h.dart()) return;

        ModelPart arm = getParentModel().rightArm;
        pose.pushPose();
        arm.translateAndRotate(pose);
        pose.translate(HAND_X / 16f, HAND_Y / 16f, 0);
        // The conjugate undoes the arm's rotation after its pivot, so the dart keeps the body's
        // orientation wherever the arm points.
        pose.mulPose(new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot).conjugate());
        pose.mulPose(Axis.XP.rotationDegrees(180));       // the tip out toward the target, laid like the world dart
        pose.scale(0.1f, 0.1f, 0.1f);                     // the dart is built in pixels, down to the hand's size
        // The dart is slid back along its axis so the grip sits in the hand rather than the tip.
        pose.translate(0, 0, DartsPainter.GRIP);
        DartsPainter.dart(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(
                        TextureAtlas.LOCATION_BLOCKS)),
                Draw.sprite("wheel_steel"), Draw.sprite("brass"), DartsPainter.flight(h.seat()), light);
        pose.popPose();
    }
}
