/*
 * Draws per-emote props on players: props register by id in a static insertion-ordered map, and
 * onAddLayers attaches one layer to each player renderer. Each frame, render asks playback for the
 * player's playing timeline and its time tau, and visits every timeline prop whose span contains
 * tau and whose id is registered. For each such prop it pushes the pose, moves it with place
 * (anchor, then offset, rotation and scale plus sampled tracks), and hands a Context to the prop's
 * own render. Context gives the prop its parameters, colours, item drawing and a Mesh that emits
 * block-atlas quads in model pixels.
 */
package com.telvivel.mod.emote;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.emote.api.EmoteProp;
import com.telvivel.mod.emote.api.EmotePropContext;
import com.telvivel.mod.emote.api.EmotePropRegistry;
import com.telvivel.mod.emote.api.PropMesh;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The emote props: the registry props are named from, and the player render layer that draws the
 * props of the timeline an emote plays, each within its span, at its anchor, with its static
 * transform and its tracks. A prop with no anchor draws from the model root.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class EmotePropLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final Logger LOGGER = LoggerFactory.getLogger("TelviVel");
    /**
     * Insertion order is kept, so ids() iterates props in the order they were first registered.
     */
    private static final Map<String, EmoteProp> PROPS = new LinkedHashMap<>();
    /** Prop ids that failed once; each is logged a single time. */
    private static final Set<String> FAILED = new HashSet<>();

    /** Registers a prop under its id; a repeated id replaces the earlier prop. */
    public static final EmotePropRegistry REGISTRY = (id, prop) -> {
        // Null ids or props are dropped without a warning.
        if (id == null || prop == null) return;
        // put answers the replaced prop, so a non-null result means the id was already taken.
        if (PROPS.put(id, prop) != null) LOGGER.warn("Emotes: prop '{}' was registered twice; the later one stands", id);
    };

    public EmotePropLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    public static boolean known(String id) {
        return PROPS.containsKey(id);
    }

    /**
     * The key set is a live view of the map: later registrations show through it.
     */
    public static Set<String> ids() {
        return PROPS.keySet();
    }

    @SubscribeEvent
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Only renderers that are PlayerRenderer instances get the layer; any other skin renderer
        // is left as it is.
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            if (renderer instanceof PlayerRenderer player) {
                // The raw cast is needed because the renderer's parent type is only known as a
                // wildcard player type.
                player.addLayer(new EmotePropLayer((RenderLayerParent) player));
            }
        }
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Each of the early returns below leaves the pose untouched: an invisible player, no
        // playback entry, no role, or no timeline playing at this time.
        if (player.isInvisible()) return;
        EmotePlayback.Entry e = EmotePlayback.get(player.getId());
        if (e == null) return;
        EmoteClip.Role role = e.roleDef();
        if (role == null) return;
        double now = EmoteClock.now(partialTick);
        EmotePlayback.Playing playing = EmotePlayback.playing(e, role, now);
        if (playing == null) return;
        double tau = playing.tau();
        EmoteClip.Timeline tl = playing.timeline();
        for (EmoteClip.Prop prop : tl.props()) {
            // Both ends are inclusive, and a negative end means open-ended. With from 10 and to
            // 20, tau 20 draws and 20.5 is skipped; with to -1, every tau from 10 on draws.
            if (tau < prop.from() || (prop.to() >= 0 && tau > prop.to())) continue;
            EmoteProp impl = PROPS.get(prop.id());
            if (impl == null) continue;
            // One push per prop keeps its transforms from leaking into the next prop, and the
            // finally pops even when drawing throws.
            pose.pushPose();
            try {
                place(pose, prop, tl.defaultEase(), tau, player);
                impl.render(pose, buffers, light, new Context(e, player, prop, tau, partialTick));
            } catch (RuntimeException ex) {
                if (FAILED.add(prop.id())) LOGGER.error("Emotes: prop '{}' failed to draw", prop.id(), ex);
            } finally {
                pose.popPose();
            }
        }
    }

    /** Moves the pose to the prop's anchor, then applies its offset, rotation and scale (static plus tracked). */
    private void place(PoseStack pose, EmoteClip.Prop prop, int ease, double tau, AbstractClientPlayer player) {
        if (prop.at() != null) {
            EmoteAnchors.Point p = EmoteAnchors.BODY.get(prop.at());
            if (p != null) {
                // A part index of zero or more first moves into that model part's frame; the point
                // is then given in pixels, and dividing by 16 gives model units.
                if (p.part() >= 0) part(p.part()).translateAndRotate(pose);
                pose.translate(p.x() / 16.0, p.y() / 16.0, p.z() / 16.0);
            } else if ("above".equals(prop.at())) {
                // Model y points down, and the feet sit at FEET_Y / 16 = 1.5. The entity height
                // plus half a block is divided by PIXEL * 16 = 0.9375 to turn blocks into model
                // units. For a height of 1.8 that is 2.3 / 0.9375 ≈ 2.453, giving y ≈ -0.953, half
                // a block above the head.
                pose.translate(0, EmoteRoot.FEET_Y / 16.0 - (player.getBbHeight() + 0.5) / (EmoteRoot.PIXEL * 16), 0);
            }
        }
        // Seven slots, one per track index; a null track, a missing track array or a slot beyond
        // its length leaves 0, so it adds nothing.
        double[] t = new double[7];
        EmoteClip.Track[] tracks = prop.tracks();
        for (int i = 0; i < 7; i++) {
            if (tracks != null && i < tracks.length && tracks[i] != null) t[i] = tracks[i].sample(ease, tau);
        }
        double[] off = prop.offset(), rot = prop.rot();
        pose.translate((off[0] + t[EmoteClip.Prop.TX]) / 16.0, (off[1] + t[EmoteClip.Prop.TY]) / 16.0,
                (off[2] + t[EmoteClip.Prop.TZ]) / 16.0);
        // rotationZYX takes the z, y and x angles in that order, giving Rz * Ry * Rx, the same
        // order model parts use; the static and tracked angles are summed in degrees first.
        pose.mulPose(new Quaternionf().rotationZYX(
                (float) Math.toRadians(rot[2] + t[EmoteClip.Prop.RZ]),
                (float) Math.toRadians(rot[1] + t[EmoteClip.Prop.RY]),
                (float) Math.toRadians(rot[0] + t[EmoteClip.Prop.RX])));
        // A missing scale track leaves its slot at 0, so 1 is used instead. A present track
        // multiplies the static scale: scale 2 with a track value of 0.5 gives 1.
        boolean scaled = tracks != null && tracks.length > EmoteClip.Prop.S && tracks[EmoteClip.Prop.S] != null;
        float s = (float) (prop.scale() * (scaled ? t[EmoteClip.Prop.S] : 1.0));
        pose.scale(s, s, s);
    }

    private ModelPart part(int index) {
        PlayerModel<AbstractClientPlayer> m = getParentModel();
        // Any index not matched, including an unexpected one, falls through to the left leg.
        return switch (index) {
            case EmoteClip.HEAD -> m.head;
            case EmoteClip.BODY -> m.body;
            case EmoteClip.RIGHT_ARM -> m.rightArm;
            case EmoteClip.LEFT_ARM -> m.leftArm;
            case EmoteClip.RIGHT_LEG -> m.rightLeg;
            default -> m.leftLeg;
        };
    }

    /** What a prop draws against: its emote, parameters, time and the ways to draw. */
    private final class Context implements EmotePropContext {
        /**
         * A new Context is built for each prop on each frame, holding that frame's entry, prop and
         * times.
         */
        private final EmotePlayback.Entry entry;
        private final AbstractClientPlayer player;
        private final EmoteClip.Prop prop;
        private final double tau;
        private final float partialTick;

        Context(EmotePlayback.Entry entry, AbstractClientPlayer player, EmoteClip.Prop prop, double tau,
                float partialTick) {
            this.entry = entry;
            this.player = player;
            this.prop = prop;
            this.tau = tau;
            this.partialTick = partialTick;
        }

        @Override public AbstractClientPlayer player() { return player; }

        @Override public String emoteId() { return entry.session.emoteId; }

        /** Ticks since the prop's span began. */
        @Override public int age() { return (int) Math.max(0, Math.floor(tau - prop.from())); }

        @Override public float partialTick() { return partialTick; }

        /**
         * A missing or unparsable value gives the fallback: "1.5" gives 1.5, and "abc" gives the
         * fallback.
         */
        @Override public float param(String key, float fallback) {
            String v = prop.params().get(key);
            if (v == null) return fallback;
            try {
                return Float.parseFloat(v);
            } catch (NumberFormatException ex) {
                return fallback;
            }
        }

        @Override public String param(String key, String fallback) {
            return prop.params().getOrDefault(key, fallback);
        }

        @Override public int color(String key, int fallback) {
            String v = prop.params().get(key);
            if (v == null) return fallback;
            // The result is always fully opaque. The parser gets only the fallback's low 24 bits
            // and sessionParam as a lookup, so a fallback of 0x80FF0000 comes back as 0xFFFF0000.
            return 0xFF000000 | EmoteFx.EmoteColors.parse(v, this::sessionParam, fallback & 0xFFFFFF);
        }

        @Override public String sessionParam(String key) {
            return entry.session.params.get(key);
        }

        @Override public void renderHeld(ItemStack stack, HumanoidArm hand, PoseStack pose,
                                         MultiBufferSource buffers, int light) {
            boolean left = hand == HumanoidArm.LEFT;
            pose.pushPose();
            // The pose moves into the arm's hand frame, turns -90° about x, then half round y,
            // then shifts forward; the x shift is mirrored for the left hand.
            getParentModel().translateToHand(hand, pose);
            pose.mulPose(new Quaternionf().rotationX((float) Math.toRadians(-90)));
            pose.mulPose(new Quaternionf().rotationY((float) Math.PI));
            pose.translate((left ? -1F : 1F) / 16F, 0.125F, -0.625F);
            renderItem(stack, left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                    : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, pose, buffers, light);
            pose.popPose();
        }

        @Override public void renderItem(ItemStack stack, ItemDisplayContext display, PoseStack pose,
                                         MultiBufferSource buffers, int light) {
            // The player's level and entity id are passed along with the item, display context,
            // light and pose.
            Minecraft.getInstance().getItemRenderer().renderStatic(stack, display, light,
                    OverlayTexture.NO_OVERLAY, pose, buffers, player.level(), player.getId());
        }

        @Override public PropMesh mesh() {
            // Time is counted in ticks, with the partial tick added so that motion runs smoothly
            // between ticks.
            return new Mesh(player.tickCount + partialTick);
        }
    }

    /** Block-textured geometry in model pixels, drawn on the block atlas. */
    static final class Mesh implements PropMesh {
        /**
         * Drives only the flutter wave in cloth.
         */
        private final float time;

        Mesh(float time) {
            this.time = time;
        }

        private static TextureAtlasSprite sprite(String name) {
            // The texture name is parsed as a resource location; a malformed name throws, which
            // render catches and logs once per prop.
            return Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .apply(ResourceLocation.parse(name));
        }

        private static VertexConsumer buffer(MultiBufferSource buffers) {
            // The buffer is fetched again for every quad; the cutout no-cull type keeps both sides
            // of a face visible.
            return buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        }

        @Override
        public void box(PoseStack pose, MultiBufferSource buffers, int light, String color,
                        float x0, float y0, float z0, float x1, float y1, float z1, int argb) {
            Vector3f[] c = new Vector3f[8];
            for (int i = 0; i < 8; i++) {
                // Bit 0 of the index picks x1, bit 1 picks y1 and bit 2 picks z1: index 5 (binary
                // 101) is (x1, y0, z1).
                c[i] = new Vector3f((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
            }
            // The six faces, in order: z0, z1, y0, y1, x0, x1.
            int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
            for (int[] f : faces) quad(pose, buffers, light, color, c[f[0]], c[f[1]], c[f[2]], c[f[3]], argb);
        }

        @Override
        public void quad(PoseStack pose, MultiBufferSource buffers, int light, String color,
                         Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, int argb) {
            TextureAtlasSprite s = sprite(color);
            // The normal is the cross product of the edges p0→p1 and p0→p3. A degenerate quad,
            // with squared length at most 1e-12, falls back to +y.
            Vector3f n = new Vector3f(p1).sub(p0).cross(new Vector3f(p3).sub(p0));
            if (n.lengthSquared() > 1e-12f) n.normalize();
            else n.set(0, 1, 0);
            VertexConsumer out = buffer(buffers);
            PoseStack.Pose last = pose.last();
            Vector3f[] ps = {p0, p1, p2, p3};
            // The whole sprite is stretched over the quad: p0 takes (U0, V0), p1 (U0, V1), p2 (U1,
            // V1) and p3 (U1, V0).
            float[][] uv = {{s.getU0(), s.getV0()}, {s.getU0(), s.getV1()}, {s.getU1(), s.getV1()}, {s.getU1(), s.getV0()}};
            for (int i = 0; i < 4; i++) {
                // Positions go from pixels to model units, and the normal is carried through the
                // same pose.
                out.addVertex(last, ps[i].x() / 16F, ps[i].y() / 16F, ps[i].z() / 16F).setColor(argb)
                        .setUv(uv[i][0], uv[i][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(last, n.x(), n.y(), n.z());
            }
        }

        /**
         * A sheet hanging down (+y) from the origin, {@code width} across x: each row swings back
         * by {@code sway} times its depth squared, and ripples by {@code flutter} over time.
         */
        @Override
        public void cloth(PoseStack pose, MultiBufferSource buffers, int light, String color,
                          float width, float length, int columns, int rows, float sway, float flutter, int argb) {
            // At least two columns and rows, so the divisions by cols - 1 and rs - 1 below are
            // never by zero; a columns value of 1 becomes 2.
            int cols = Math.max(2, columns), rs = Math.max(2, rows);
            Vector3f[][] grid = new Vector3f[rs][cols];
            for (int r = 0; r < rs; r++) {
                float v = r / (float) (rs - 1);
                for (int c = 0; c < cols; c++) {
                    float u = c / (float) (cols - 1);
                    // Both terms scale with v, so the top row stays at z = 0. With sway 3 and no
                    // flutter, the bottom row swings to z = 3 and the middle row to 0.75.
                    float z = sway * v * v + flutter * v * (float) Math.sin(time * 0.3F + u * 4F + v * 3F);
                    // u runs from 0 to 1, so x spans from -width/2 to +width/2, centred on the
                    // origin.
                    grid[r][c] = new Vector3f((u - 0.5F) * width, v * length, z);
                }
            }
            // Neighbouring rows and columns are joined by one quad each, (rs - 1) * (cols - 1) in
            // all: a 4 by 3 grid gives 6 quads.
            for (int r = 0; r < rs - 1; r++) {
                for (int c = 0; c < cols - 1; c++) {
                    quad(pose, buffers, light, color, grid[r][c], grid[r + 1][c], grid[r + 1][c + 1], grid[r][c + 1], argb);
                }
            }
        }
    }
}
