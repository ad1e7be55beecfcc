/*
 * Draws per-player emote body effects for four styles on top of the player model. Callers post a
 * request per entity and style each tick through request; tick advances a shared counter and drops
 * requests older than one tick, so an effect lasts only while it keeps being re-requested. For
 * GHOST, the Pre render event hides the model's skin parts and records their visibility, render
 * shows them again for its translucent and surge passes, and Post restores them. The other styles
 * draw inflated, full-bright additive copies of the six body parts through shell, which puts each
 * part's transform back after drawing.
 */
package com.telvivel.mod.emote;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxRenderTypes;
import com.telvivel.mod.combat.fx.IrisCompat;
import com.telvivel.mod.emote.api.EmoteBodyStyle;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Player render layer drawing emote body overlays: ghost, surge, shell and slice.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class EmoteBodyLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Upper bound on entities held in REQUESTS; when it is reached, request evicts the entity
     * whose map was created earliest.
     */
    private static final int MAX_ENTITIES = 64;
    /** Shell inflation in model pixels. */
    private static final float SHELL_PX = 0.3f;
    /** Max jitter per slice copy, model pixels. */
    private static final float SLICE_PX = 1.5f;
    /** Shell colour drawn around a GHOST body. */
    private static final int GHOST_SHELL = 0x9A6CFF;
    /**
     * Colours for the second and third SLICE copies; the first copy uses the request's own colour.
     */
    private static final int SLICE_B = 0xFF2BD6;
    private static final int SLICE_C = 0x7CF7FF;

    /**
     * strength is at most 1 because request clamps it; tick is the counter value when posted, and
     * live and tick compare against it.
     */
    private record Request(int argb, float strength, long tick) {}

    /**
     * Insertion order makes the first key the entity whose map was created earliest. Later
     * requests for the same entity do not move it, so a still-active entity can be the one
     * evicted.
     */
    private static final Map<Integer, EnumMap<EmoteBodyStyle, Request>> REQUESTS = new LinkedHashMap<>();
    /** Client ticks elapsed; requests older than one tick expire. */
    private static long tick;
    /**
     * Visibility of the twelve skin parts before Pre hid them, indexed as skinParts returns them;
     * set and cleared together with ghostModel.
     */
    private static boolean[] ghostSaved;
    /**
     * Model whose parts Pre hid. Post and render compare it by identity so only that model's parts
     * are restored from ghostSaved.
     */
    private static PlayerModel<?> ghostModel;

    public EmoteBodyLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Adds one layer to each player renderer the event offers per skin model. The raw cast
        // bridges the wildcard renderer type to the layer's parent type.
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            if (renderer instanceof PlayerRenderer player) {
                player.addLayer(new EmoteBodyLayer((RenderLayerParent) player));
            }
        }
    }

    /**
     * A null style or non-positive strength is ignored. A second request for the same entity and
     * style replaces the first. Example: with 64 entities stored, a new 65th id evicts the
     * earliest-inserted entity even if its requests are still live.
     */
    static void request(int entityId, EmoteBodyStyle style, int argb, float strength) {
        if (style == null || strength <= 0f) return;
        EnumMap<EmoteBodyStyle, Request> map = REQUESTS.get(entityId);
        if (map == null) {
            if (REQUESTS.size() >= MAX_ENTITIES) {
                // Drop the oldest entity to keep the map bounded.
                Iterator<Integer> it = REQUESTS.keySet().iterator();
                // The size check guarantees at least 64 keys, so next() has an element.
                it.next();
                it.remove();
            }
            map = new EnumMap<>(EmoteBodyStyle.class);
            REQUESTS.put(entityId, map);
        }
        // Only the upper bound needs clamping, since strengths of 0 or less already returned.
        map.put(style, new Request(argb, Math.min(1f, strength), tick));
    }

    /**
     * Increments tick, then removes requests stamped before tick - 1. Example: a request at tick 5
     * survives the step to 6 (5 < 5 is false) and is dropped at 7 (5 < 6). Entities left with no
     * requests are removed entirely.
     */
    static void tick() {
        tick++;
        REQUESTS.values().removeIf(map -> {
            map.values().removeIf(r -> r.tick() < tick - 1);
            return map.isEmpty();
        });
    }

    static void clear() {
        REQUESTS.clear();
    }

    private static Request live(int entityId, EmoteBodyStyle style) {
        EnumMap<EmoteBodyStyle, Request> map = REQUESTS.get(entityId);
        if (map == null) return null;
        Request r = map.get(style);
        // Uses the same cutoff as tick's pruning, so a request is visible from when it is posted
        // until two ticks later.
        return r != null && r.tick() >= tick - 1 ? r : null;
    }

    /**
     * Hide the skin while a live GHOST overlay applies. The saved visibility
     * is recorded here and restored in the matching Post event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        // Cleared first so a Pre that returns early never leaves an earlier render's hidden state
        // for Post or render to restore.
        ghostModel = null;
        ghostSaved = null;
        // Skips the Iris shadow pass and invisible players; render checks the same two conditions,
        // so it never expects parts that were not hidden here.
        if (IrisCompat.shadowPass()
                || event.getEntity().isInvisible()) return;
        if (live(event.getEntity().getId(), EmoteBodyStyle.GHOST) == null) return;
        PlayerModel<?> model = (PlayerModel<?>) event.getRenderer().getModel();
        ModelPart[] parts = skinParts(model);
        boolean[] saved = new boolean[parts.length];
        // Each part's visibility is saved before hiding so Post can put back parts that were
        // already hidden for other reasons.
        for (int i = 0; i < parts.length; i++) {
            saved[i] = parts[i].visible;
            parts[i].visible = false;
        }
        ghostSaved = saved;
        ghostModel = model;
    }

    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        // Restores only when this Post's renderer uses the exact model Pre hid.
        if (ghostModel == null || ghostModel != event.getRenderer().getModel()) return;
        ModelPart[] parts = skinParts(ghostModel);
        // Clearing afterwards makes a repeated Post a no-op.
        for (int i = 0; i < parts.length; i++) parts[i].visible = ghostSaved[i];
        ghostModel = null;
        ghostSaved = null;
    }

    /**
     * Six body parts, each followed by its outer layer; this order defines the indexing of
     * ghostSaved.
     */
    private static ModelPart[] skinParts(PlayerModel<?> m) {
        return new ModelPart[] { m.head, m.hat, m.body, m.jacket, m.rightArm, m.rightSleeve,
                m.leftArm, m.leftSleeve, m.rightLeg, m.rightPants, m.leftLeg, m.leftPants };
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Cheap exit for the usual case of no active requests at all.
        if (REQUESTS.isEmpty()) return;
        if (IrisCompat.shadowPass()) return;
        if (player.isInvisible()) return;
        int id = player.getId();
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // Selects the narrower arm boxes in boxes.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;

        Request ghost = live(id, EmoteBodyStyle.GHOST);
        // ghostModel == model confirms Pre hid this model for this render, so ghostSaved holds its
        // saved visibility.
        if (ghost != null && ghostModel == model) {
            // Restore the skin hidden in Pre, draw it translucent, then hide
            // it again until Post.
            ModelPart[] parts = skinParts(model);
            for (int i = 0; i < parts.length; i++) parts[i].visible = ghostSaved[i];
            // Fade the skin by alpha only.
            int alpha = Math.round(255f * (1f - 0.65f * ghost.strength()));
            model.renderToBuffer(pose, buffers.getBuffer(
                            RenderType.entityTranslucent(player.getSkin().texture())),
                    light, OverlayTexture.NO_OVERLAY,
                    (alpha << 24) | 0xFFFFFF);
            for (ModelPart p : parts) p.visible = false;
            // Example: a full-strength ghost gets a shell alpha of round(255 * 0.55) = 140.
            shell(pose, buffers.getBuffer(FxRenderTypes.FX_ADDITIVE),
                    model, slim, GHOST_SHELL, ghost.strength() * 0.55f, SHELL_PX, null);
        }

        Request surge = live(id, EmoteBodyStyle.SURGE);
        if (surge != null) {
            // Skin parts hidden for GHOST are shown for this pass only.
            boolean ghostHidden = ghost != null && ghostModel == model;
            ModelPart[] surgeParts = skinParts(model);
            if (ghostHidden) {
                // Parts take their pre-ghost visibility for the surge pass, so hidden layers stay
                // hidden here too.
                for (int i = 0; i < surgeParts.length; i++) surgeParts[i].visible = ghostSaved[i];
            }
            // Alpha comes from strength alone; the request's own alpha byte is replaced, keeping
            // only its RGB. Example: strength 0.4 gives 102.
            int a = Math.round(255f * surge.strength());
            model.renderToBuffer(pose, buffers.getBuffer(
                    FxRenderTypes.BODY_SURGE),
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY,
                    (a << 24) | (surge.argb() & 0xFFFFFF));
            if (ghostHidden) {
                // Re-hidden so the state Post expects is unchanged.
                for (ModelPart p : surgeParts) p.visible = false;
            }
        }

        Request shell = live(id, EmoteBodyStyle.SHELL);
        if (shell != null) {
            shell(pose, buffers.getBuffer(FxRenderTypes.FX_ADDITIVE),
                    model, slim, shell.argb(), shell.strength(), SHELL_PX, null);
        }

        Request slice = live(id, EmoteBodyStyle.SLICE);
        if (slice != null) {
            // Seeded from tick and entity id, so the jitter holds still across frames within one
            // tick and differs between players. Example: tick 10, id 3 gives seed 313.
            RandomSource random = RandomSource.create(tick * 31L + id);
            VertexConsumer additive = buffers.getBuffer(FxRenderTypes.FX_ADDITIVE);
            int[] colors = { slice.argb(), SLICE_B, SLICE_C };
            for (int color : colors) {
                float[] jitter = new float[6];
                // Each offset lies in [-1.5, 1.5) model pixels; shell applies entry i only to part
                // i's x.
                for (int i = 0; i < 6; i++) jitter[i] = (random.nextFloat() * 2f - 1f) * SLICE_PX;
                // Example: strength 1 gives each copy alpha round(255 * 0.7) = 179.
                shell(pose, additive, model, slim, color, slice.strength() * 0.7f, SHELL_PX, jitter);
            }
        }
    }

    /** Box centre offset and size per {head, body, rightArm, leftArm, rightLeg, leftLeg}. */
    private static float[][] boxes(boolean slim) {
        // Each row holds box centre x, y, z then width, height, depth in model pixels, relative to
        // the part's pivot. Slim arms are 3 wide and their centre moves half a pixel toward the
        // body.
        float armW = slim ? 3f : 4f;
        float rightX = slim ? -0.5f : -1f;
        float leftX = slim ? 0.5f : 1f;
        return new float[][] {
                {0, -4, 0, 8, 8, 8},
                {0, 6, 0, 8, 12, 4},
                {rightX, 4, 0, armW, 12, 4},
                {leftX, 4, 0, armW, 12, 4},
                {0, 6, 0, 4, 12, 4},
                {0, 6, 0, 4, 12, 4}
        };
    }

    /**
     * A uniform scale about a box centre maps every corner to
     * {@code pivot + scale * (corner - pivot)}, so each part is scaled about
     * its own box centre and then translated by {@code box * (1 - scale)}.
     * {@code jitter} shifts the copy sideways in model pixels.
     */
    private static void shell(PoseStack pose, VertexConsumer consumer, PlayerModel<?> model,
                              boolean slim, int rgb, float strength, float inflate, float[] jitter) {
        // Order must match the rows of boxes; only base parts are inflated, not their outer
        // layers.
        ModelPart[] parts = { model.head, model.body, model.rightArm, model.leftArm,
                model.rightLeg, model.leftLeg };
        float[][] boxes = boxes(slim);
        // Clamped so any strength yields a valid alpha byte.
        int alpha = Math.max(0, Math.min(255, Math.round(255f * strength)));
        int color = (alpha << 24) | (rgb & 0xFFFFFF);
        Quaternionf q = new Quaternionf();
        Vector3f shift = new Vector3f();
        for (int i = 0; i < parts.length; i++) {
            ModelPart p = parts[i];
            float[] b = boxes[i];
            // Scales each dimension so it grows by inflate on both sides. Example: head width 8
            // with 0.3 gives 1 + 0.6/8 = 1.075, so 8.6 pixels.
            float sx = 1f + 2f * inflate / b[3];
            float sy = 1f + 2f * inflate / b[4];
            float sz = 1f + 2f * inflate / b[5];
            // Save and restore: skin parts are shared with the real body and
            // must come out of here unchanged.
            float x = p.x, y = p.y, z = p.z, xs = p.xScale, ys = p.yScale, zs = p.zScale;
            boolean visible = p.visible;
            // Example: head centre y -4 with sy 1.075 gives shift y = -4 * -0.075 = 0.3.
            shift.set(b[0] * (1f - sx), b[1] * (1f - sy), b[2] * (1f - sz));
            // The shift is in the part's rotated frame while x, y, z are in the parent's, so it is
            // rotated by the part's own rotation first.
            q.rotationZYX(p.zRot, p.yRot, p.xRot).transform(shift);
            p.x = x + shift.x + (jitter == null ? 0f : jitter[i]);
            p.y = y + shift.y;
            p.z = z + shift.z;
            p.xScale = sx;
            p.yScale = sy;
            p.zScale = sz;
            // Parts may be hidden (e.g. by GHOST); the shell draws every part.
            p.visible = true;
            p.render(pose, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
            // Every field changed above is restored, including visibility forced on for the draw.
            p.x = x;
            p.y = y;
            p.z = z;
            p.xScale = xs;
            p.yScale = ys;
            p.zScale = zs;
            p.visible = visible;
        }
    }

}
