/*
 * Turns a scene's cast list into client-side entities once, then redraws them each frame at the
 * poses the scene's channels give for a time in seconds. cast builds player figures, other living
 * entities and Pixelmon entities, and logs and skips any member that fails. drawSet draws the cast
 * on a lit set under a view's own projection. drawWorld places it around an anchor in the level,
 * under the world's block light. Every member is pinned still at the viewer and gets its look only
 * through the pose matrix, animation clock, part angles and tint. While a member renders, the
 * static current slot holds it, so beforeBody and onNameTag can pose its parts, tint it or hide
 * its name tag.
 */
package com.telvivel.mod.cutscene.theater;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.api.config.PixelmonConfigProxy;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.growth.GrowthData;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.client.storage.ClientStorageManager;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.mod.cutscene.scene.Scene;
import com.telvivel.mod.cutscene.scene.SceneChannel;
import com.telvivel.mod.cutscene.scene.SceneMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

public final class TheaterCast {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * STEVE_WIDE and ALEX_WIDE are the offsets castPlayer adds to multiples of SKINS when it
     * builds a default figure's profile id.
     */
    private static final int STEVE_WIDE = 15, ALEX_WIDE = 9, SKINS = 18;
    /**
     * FACING_SHARE is passed to TaleLights.addAt for every tint, and MODELS_UP cancels Pixelmon's
     * model scale-up.
     */
    private static final double FACING_SHARE = 0.5, MODELS_UP = 1.3;
    /**
     * Each created entity takes this id and moves it down by one, so every cast member gets its
     * own id.
     */
    private static int nextId = -1464401920;

    /**
     * A common handle for the current slot, so onNameTag can check whichever kind of member is
     * rendering.
     */
    private abstract static class Body {
        abstract Entity entity();
    }

    /**
     * A non-Pokemon cast member; draw writes time and tint just before each render, and beforeBody
     * reads them during it.
     */
    private static final class Actor extends Body {
        final Scene.Actor spec;
        final LivingEntity entity;
        /**
         * Scene time in seconds of the draw in progress, at which beforeBody samples the part
         * channels.
         */
        double time;
        /**
         * Packed ARGB light tint, or -1 when the set's lights do not light the member, in which
         * case beforeBody leaves the model color unchanged.
         */
        int tint = -1;

        Actor(Scene.Actor spec, LivingEntity entity) {
            this.spec = spec;
            this.entity = entity;
        }

        @Override
        Entity entity() {
            return entity;
        }
    }

    /**
     * A Pokemon cast member, with the animation state draw keeps so the entity's animation
     * restarts only when it changes.
     */
    private static final class Mon extends Body {
        final Scene.Pokemon spec;
        final PixelmonEntity entity;
        /**
         * Name of the animation last set on the entity; it is null before the first draw, so the
         * first draw always sets one.
         */
        String anim;
        /**
         * Last tick pushed into the entity; Integer.MIN_VALUE means none yet, and no computed tick
         * (always zero or more) can equal it, so the next draw re-initialises the animation.
         */
        int tick = Integer.MIN_VALUE;

        Mon(Scene.Pokemon spec, PixelmonEntity entity) {
            this.spec = spec;
            this.entity = entity;
        }

        @Override
        Entity entity() {
            return entity;
        }
    }

    /**
     * Filled only by cast; members whose entity could not be built are absent, and draw walks both
     * lists in order each frame.
     */
    private final List<Actor> actors = new ArrayList<>();
    private final List<Mon> pokemon = new ArrayList<>();
    /** Summed light of the scene's rig; null for scenes played in the world. */
    private final float[] rigLight;
    /**
     * Post-processing exposure that TaleColor.display uses when it converts summed light to a
     * tint.
     */
    private final double exposure;

    private TheaterCast(Scene scene) {
        // World scenes keep the level's own lighting, so they skip the rig sum and are never
        // tinted.
        rigLight = scene.world() ? null : rigLight(scene);
        exposure = scene.post().exposure();
    }

    /** Builds every cast member the scene names; placement happens per draw. */
    static TheaterCast cast(Scene scene) {
        TheaterCast theater = new TheaterCast(scene);
        // Running actor index for castPlayer's profile ids; i++ is evaluated before the call, so
        // it advances even for actors that fail and stays tied to each actor's place in the scene
        // list.
        int i = 0;
        for (Scene.Actor actor : scene.actors()) {
            // Each member is tried on its own, so one bad entry is logged and dropped and the rest
            // of the cast is still built.
            try {
                LivingEntity living = actorEntity(actor, i++);
                if (living != null) theater.actors.add(new Actor(actor, living));
                else LOGGER.warn("[TelviVel] Wick's Tale scene {}: cannot draw {} ({})",
                        scene.id(), actor.id(), actor.type());
            } catch (Throwable error) {
                LOGGER.warn("[TelviVel] Wick's Tale scene {}: cannot draw {}",
                        scene.id(), actor.id(), error);
            }
        }
        for (Scene.Pokemon spec : scene.pokemon()) {
            try {
                PixelmonEntity pixelmon = pokemonEntity(spec);
                // For a partner a null entity is dropped without a warning; only other Pokemon log
                // one.
                if (pixelmon != null) theater.pokemon.add(new Mon(spec, pixelmon));
                else if (!spec.partner())
                    LOGGER.warn("[TelviVel] Wick's Tale scene {}: no Pokemon {}",
                            scene.id(), spec.species());
            } catch (Throwable error) {
                LOGGER.warn("[TelviVel] Wick's Tale scene {}: cannot draw {}",
                        scene.id(), spec.id(), error);
            }
        }
        return theater;
    }

    /** Sums the rig's sun, hemisphere and fill light, built once per set. */
    private static float[] rigLight(Scene s) {
        Scene.Rig rig = s.rig();
        // The sun counts at half its intensity, the hemisphere as the mean of its sky and ground
        // colors, and the fill at a third; hemisphere and fill are skipped when null.
        float[] sum = TaleColor.light(rig.sun().color(), rig.sun().intensity() * 0.5);
        if (rig.hemi() != null) {
            float[] sky = TaleColor.light(rig.hemi().sky(), rig.hemi().intensity());
            float[] ground = TaleColor.light(rig.hemi().ground(), rig.hemi().intensity());
            for (int i = 0; i < 3; i++) sum[i] += (sky[i] + ground[i]) / 2f;
        }
        if (rig.fill() != null) {
            float[] f = TaleColor.light(rig.fill().color(), rig.fill().intensity() / 3.0);
            for (int i = 0; i < 3; i++) sum[i] += f[i];
        }
        return sum;
    }

    /** The rig light plus the scene's lamps at a point, as an opaque ARGB tint. */
    private int tintAt(TaleLights lights, double x, double y, double z) {
        // Cloned so adding the lamps never changes the shared rig sum; this is only reached when
        // rigLight is non-null, which draw checks through lit.
        float[] sum = rigLight.clone();
        lights.addAt(x, y, z, FACING_SHARE, sum);
        // Divided by pi before display; each channel is then scaled by 255, rounded and packed, so
        // display values of 1, 0.5 and 0 give 0xFFFF8000.
        for (int i = 0; i < 3; i++) sum[i] /= (float) Math.PI;
        float[] d = TaleColor.display(sum, exposure);
        return 0xFF000000
                | Math.round(d[0] * 255) << 16 | Math.round(d[1] * 255) << 8 | Math.round(d[2] * 255);
    }

    private static LivingEntity actorEntity(Scene.Actor a, int index) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, no entity can be created, so the actor is reported as undrawable.
        if (level == null) return null;
        Object created;
        // Player figures are built by hand; any other type string is looked up in the entity type
        // registry, and an unknown id gives null.
        if (a.type().equals("minecraft:player")) created = castPlayer(level, a.skin(), index);
        else {
            EntityType<?> type = EntityType.byString(a.type()).orElse(null);
            created = type == null ? null : type.create(level);
        }
        // Types that create a non-living entity, or no entity, are rejected.
        if (created instanceof LivingEntity living) {
            living.setId(nextId--);
            return living;
        }
        return null;
    }

    /**
     * A player figure: the default Steve or Alex skin is chosen through the profile id, any other
     * skin is loaded from the mod's bundled textures.
     */
    private static RemotePlayer castPlayer(ClientLevel level, String skin, int index) {
        // For a default skin the id's low bits are the offset plus SKINS times index plus one.
        // Index 0 gives 33 for Steve and 27 for Alex, and the remainder by 18 stays at the chosen
        // offset for every index.
        if (skin == null || skin.equals("steve") || skin.equals("alex")) {
            int offset = "alex".equals(skin) ? ALEX_WIDE : STEVE_WIDE;
            return new RemotePlayer(level, new GameProfile(new UUID(0L, offset + (long) SKINS * (index + 1)), ""));
        }
        // Arm width comes from the Scene.SKINS entry for the skin; anything other than "slim",
        // including no entry, gives wide arms.
        PlayerSkin.Model arms = "slim".equals(Scene.SKINS.get(skin)) ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("telvivel", "textures/entity/wicktale/" + skin + ".png");
        // CastPlayer returns this skin itself, so its profile id only needs to be index plus one.
        return new CastPlayer(level, new GameProfile(new UUID(0L, index + 1L), ""), new PlayerSkin(texture, null, null, null, arms, false));
    }

    /** A player wearing the given skin, with every model layer shown. */
    private static final class CastPlayer extends RemotePlayer {
        private final PlayerSkin skin;

        CastPlayer(ClientLevel level, GameProfile profile, PlayerSkin skin) {
            super(level, profile);
            this.skin = skin;
            // 0x7F sets the seven low bits of the customisation byte, which turns every outer
            // layer on.
            getEntityData().set(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0x7F);
        }

        @Override
        public PlayerSkin getSkin() {
            return skin;
        }
    }

    /**
     * A copy of the party lead for the partner, or a new Pokemon of the scene's species, form and
     * palette.
     */
    private static PixelmonEntity pokemonEntity(Scene.Pokemon p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        Pokemon mon;
        if (p.partner()) {
            Pokemon lead = partyLead();
            // An empty or unreadable party leaves the partner uncast.
            if (lead == null) return null;
            mon = PokemonFactory.copy(lead);
        } else {
            Species species = PixelmonSpecies.get(p.species())
                    .flatMap(RegistryValue::getValue)
                    .orElse(null);
            if (species == null) return null;
            mon = PokemonFactory.create(species);
            // An empty form or "base" keeps the species' default form.
            if (!p.form().isEmpty() && !p.form().equals("base")) mon.setForm(p.form());
            GrowthData growth = mon.getForm().getGrowthData();
            // Read after setForm, so the size comes from the chosen form's growth data; a form
            // with no growth data keeps the size it was created with.
            if (growth != null) mon.setSize(growth.mean()); // an average size
            mon.setPalette(p.palette());
        }
        PixelmonEntity e = new PixelmonEntity(mc.level, mon);
        // Name tag and shadow are switched off on the entity itself, and onNameTag also hides the
        // tag of whichever member is rendering.
        e.setId(nextId--);
        e.setDisableNametag(true);
        e.setDisableShadow(true);
        return e;
    }

    /** The first Pokemon of the client's party, or null. */
    private static Pokemon partyLead() {
        try {
            List<Pokemon> team = ClientStorageManager.party().getTeam();
            // Any failure reading the client party, as well as an empty team, yields null.
            return team.isEmpty() ? null : team.get(0);
        } catch (Throwable error) {
            return null;
        }
    }

    /** Draws the set under the camera rotation of {@code view} onto its target. */
    void drawSet(StageRenderer.View view, double t, Vector3f sunDir, Vector3f fillDir, TaleLights lights) {
        // With nothing to draw, no render state is touched at all.
        if (actors.isEmpty() && pokemon.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Projection, model-view and fog start are saved here and each is restored in the finally
        // block, so a failing draw still hands the world renderer its own state back.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(view.projection(), VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        // The model-view holds only the camera rotation, and draw adds each member's translation
        // relative to view.eye().
        mv.set(view.rotation());
        RenderSystem.applyModelViewMatrix();
        float fogStart = RenderSystem.getShaderFogStart();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE); // no fog on the set
        RenderSystem.setShaderLights(sunDir, fillDir);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        try {
            // With no anchor and null world light, set positions are already absolute and every
            // member is full bright before the rig and lamps tint it.
            draw(buffers, t, view.eye(), null, 0f, lights);
            // Flushed while the set's matrices and lights are still in place, because buffered
            // vertices are drawn at endBatch.
            buffers.endBatch();
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.setShaderFogStart(fogStart);
            // restore vanilla's item lighting
            Lighting.setupFor3DItems();
        }
    }

    /** Draws the cast into the world around the scene's anchor. */
    void drawWorld(Vec3 camera, double t, double[] anchor, float anchorYaw) {
        if (actors.isEmpty() && pokemon.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Lights are null here, so world members take the level's block light at their spot and
        // are never tinted.
        draw(buffers, t, new double[]{camera.x, camera.y, camera.z}, anchor, anchorYaw, null);
        // Flushed here, so the cast's batched vertices are drawn before this returns.
        buffers.endBatch();
    }

    private void draw(MultiBufferSource.BufferSource buffers, double t,
                      double[] eye, double[] anchor, float anchorYaw, TaleLights lights) {
        Minecraft mc = Minecraft.getInstance();
        Entity viewer = mc.getCameraEntity();
        // The three scratch arrays are reused for every member; place fills world, and the tint
        // then reads it.
        double[] pos = new double[3], rot = new double[3], world = new double[3];
        // Scene seconds become ticks at 20 per second, so t = 1.23 gives age 24.6, a tick count of
        // 24 and a partial of about 0.6.
        float age = (float) (t * 20.0), partial = age - (int) Math.floor(age);
        // Set tinting needs both a rig sum and lamps, and applies only when there is no anchor.
        boolean lit = anchor == null && rigLight != null && lights != null;
        for (Actor actor : actors) {
            // Hidden members keep their last state and are skipped.
            if (!actor.spec.visible(t)) continue;
            LivingEntity entity = actor.entity;
            actor.spec.pos().sample(t, pos);
            actor.spec.rot().sample(t, rot);
            double scale = actor.spec.scale().sample(t);
            // Pinned before posing, so the renderer's own interpolation adds no movement or turn.
            standStill(entity, viewer);
            // whole ticks for the entity clock, the fraction as the partial tick
            entity.tickCount = (int) Math.floor(age);
            Scene.Walk walk = actor.spec.walk();
            TaleWalk.set(entity.walkAnimation, walk == null ? 0f : (float) walk.position(t),
                    walk == null ? 0f : (float) walk.amount().sample(t), partial);
            actor.time = t; // read by beforeBody during the render
            PoseStack pose = new PoseStack();
            int light = place(pose, pos, rot, scale, eye, anchor, anchorYaw, world);
            // The tint point is the placed world position raised by half the scaled height.
            actor.tint = lit ? tintAt(lights, world[0], world[1] + middle(entity, scale), world[2]) : -1;
            render(actor, entity, partial, pose, buffers, light);
        }
        // undo Pixelmon's optional model scale-up
        double models = PixelmonConfigProxy.getGraphics().isScaleModelsUp() ? MODELS_UP : 1.0;
        for (Mon mon : pokemon) {
            if (!mon.spec.visible(t)) continue;
            PixelmonEntity entity = mon.entity;
            mon.spec.pos().sample(t, pos);
            mon.spec.rot().sample(t, rot);
            // When scale-up is on, dividing by 1.3 cancels it, so a scene scale of 1 draws at
            // about 0.77.
            double scale = mon.spec.scale().sample(t) / models;
            standStill(entity, viewer);
            Scene.Anim anim = mon.spec.animAt(t);
            // A new animation name resets the stored tick, which forces initAnimation below even
            // when the new tick equals the old one.
            if (!anim.name().equals(mon.anim)) {
                entity.setAnimation(anim.name());
                mon.anim = anim.name();
                mon.tick = Integer.MIN_VALUE;
            }
            // the animation's tick follows the scene clock from the animation's start
            int animTick = (int) Math.floor(Math.max(0.0, t - anim.t()) * mon.spec.animRate() * 20.0);
            // At t = 3, for an animation starting at 2 with rate 1.5, the tick is 30; before the
            // start it stays 0. The animation is re-initialised only when this whole-tick value
            // changes.
            if (animTick != mon.tick) {
                entity.tickCount = animTick;
                entity.initAnimation();
                mon.tick = animTick;
            }
            PoseStack pose = new PoseStack();
            int light = place(pose, pos, rot, scale, eye, anchor, anchorYaw, world);
            // Only lit set draws recolor a Pokemon, through Pixelmon's render color rather than
            // beforeBody, which handles only actors.
            if (lit) {
                int color = tintAt(lights, world[0], world[1] + middle(entity, scale), world[2]);
                entity.setRenderColor(new float[]{
                        ((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, 1.0f});
            }
            // Pokemon always render with a frame value of 1, and their motion comes from tickCount
            // above.
            render(mon, entity, 1f, pose, buffers, light);
        }
    }

    /** Half the drawn height, where the body reads on screen. */
    private static double middle(Entity e, double scale) {
        // A zero height falls back to 1: height 1.8 at scale 2 gives 1.8, and height 0 at scale 2
        // gives 1.
        double height = e.getBbHeight();
        return (height > 0 ? height : 1.0) * scale * 0.5;
    }

    /**
     * The draw matrix for a spot: translate to the camera-relative position, turn by the anchor's
     * yaw, rotate and scale. Writes the world position into {@code w} and returns the packed light.
     */
    private static int place(PoseStack pose, double[] p, double[] r, double scale,
                             double[] eye, double[] anchor, float anchorYaw, double[] w) {
        // Without an anchor the spot is already in world units and is drawn full bright.
        int light = LightTexture.FULL_BRIGHT;
        float turn = 0;
        if (anchor != null) {
            // The anchor's yaw in degrees becomes a negative Y turn, so 90 gives minus pi over 2;
            // it is applied before the spot's own rotation.
            turn = (float) -Math.toRadians(anchorYaw);
            SceneMath.anchorToWorld(p, anchor, anchorYaw, w);
            // the world's own light, sampled where the spot stands
            ClientLevel level = Minecraft.getInstance().level;
            // Light is sampled half a block above the feet, in whichever block contains that
            // point.
            if (level != null)
                light = LevelRenderer.getLightColor(level, BlockPos.containing(w[0], w[1] + 0.5, w[2]));
        } else System.arraycopy(p, 0, w, 0, 3);
        // Positions are made relative to eye, so the pose is camera-relative.
        pose.translate(w[0] - eye[0], w[1] - eye[1], w[2] - eye[2]);
        if (turn != 0) pose.mulPose(new Quaternionf().rotationY(turn));
        // Rotation applies in X, Y, Z order, in radians, and a uniform scale follows.
        pose.mulPose(new Quaternionf().rotationXYZ((float) r[0], (float) r[1], (float) r[2]));
        pose.scale((float) scale, (float) scale, (float) scale);
        return light;
    }

    private static void render(Body body, Entity entity, float frame,
                               PoseStack pose, MultiBufferSource buffers, int light) {
        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) Minecraft.getInstance()
                .getEntityRenderDispatcher().getRenderer(entity);
        // Set just before rendering and cleared in finally, so beforeBody and onNameTag see this
        // body only while it draws.
        current = body;
        try {
            // Yaw is 0 because facing comes from the pose; frame is the partial tick for actors.
            renderer.render(entity, 0f, frame, pose, buffers, light);
        } catch (Throwable error) {
            LOGGER.debug("[TelviVel] Wick's Tale: a cast member failed to draw", error);
        } finally {
            current = null;
        }
    }

    /** Puts the entity at the viewer's position with no motion and zeroes every rotation. */
    private static void standStill(LivingEntity e, Entity viewer) {
        // Without a camera entity the position stays where it was, but rotations are zeroed either
        // way.
        if (viewer != null) {
            e.setPos(viewer.getX(), viewer.getY(), viewer.getZ());
            // Old and current positions are set alike, so interpolation at any partial tick gives
            // the same spot.
            e.xo = e.xOld = viewer.getX();
            e.yo = e.yOld = viewer.getY();
            e.zo = e.zOld = viewer.getZ();
        }
        // Current and previous angles are zeroed, so every interpolated rotation is zero and only
        // the pose matrix turns the body.
        e.setYRot(0f);
        e.yRotO = 0f;
        e.setXRot(0f);
        e.xRotO = 0f;
        e.yBodyRotO = 0f;
        e.yBodyRot = 0f;
        e.yHeadRotO = 0f;
        e.yHeadRot = 0f;
    }

    /** The body being rendered, or null. */
    private static Body current;

    /**
     * Poses the actor's animated model parts before its body draws and returns the color tinted
     * by the actor's light.
     */
    public static int beforeBody(EntityModel<?> model, int color) {
        // Only actors are posed and tinted; for a Pokemon, or when nothing is rendering, the color
        // passes through unchanged.
        if (current instanceof Actor actor) {
            Map<String, SceneChannel> parts = actor.spec.parts();
            if (!parts.isEmpty()) pose(model, parts, actor.time);
            // Multiplied channel by channel, so a tint of 0xFFFF8000 keeps red, roughly halves
            // green and removes blue.
            return actor.tint == -1 ? color : FastColor.ARGB32.multiply(color, actor.tint);
        }
        return color;
    }

    private static void pose(EntityModel<?> model, Map<String, SceneChannel> parts, double t) {
        double[] values = new double[3], angles = new double[3];
        for (Map.Entry<String, SceneChannel> entry : parts.entrySet()) {
            // Part names the model lacks are skipped.
            ModelPart part = part(model, entry.getKey());
            if (part == null) continue;
            entry.getValue().sample(t, values);
            // SceneMath.partAngles converts the channel values into x, y and z rotations, which
            // overwrite the part's own angles.
            SceneMath.partAngles(values[0], values[1], values[2], angles);
            part.xRot = (float) angles[0];
            part.yRot = (float) angles[1];
            part.zRot = (float) angles[2];
        }
        // the hat follows a posed head unless it is posed itself
        if (model instanceof HumanoidModel<?> humanoid
                && parts.containsKey("head") && !parts.containsKey("hat"))
            humanoid.hat.copyFrom(humanoid.head);
        // the outer layers follow their limbs
        if (model instanceof PlayerModel<?> pm) {
            // These copies run for every player model, whether the parts were posed or not, so
            // each overlay matches its limb's current angles.
            pm.leftSleeve.copyFrom(pm.leftArm);
            pm.rightSleeve.copyFrom(pm.rightArm);
            pm.leftPants.copyFrom(pm.leftLeg);
            pm.rightPants.copyFrom(pm.rightLeg);
            pm.jacket.copyFrom(pm.body);
        }
    }

    static ModelPart part(EntityModel<?> model, String name) {
        // A humanoid model answers only these seven names, and any other name gives null.
        if (model instanceof HumanoidModel<?> humanoid) return switch (name) {
            case "head" -> humanoid.head;
            case "hat" -> humanoid.hat;
            case "body" -> humanoid.body;
            case "right_arm" -> humanoid.rightArm;
            case "left_arm" -> humanoid.leftArm;
            case "right_leg" -> humanoid.rightLeg;
            case "left_leg" -> humanoid.leftLeg;
            default -> null;
        };
        // Other hierarchical models are searched by name through the whole part tree; any other
        // model gives null.
        if (model instanceof HierarchicalModel<?> hierarchical)
            return hierarchical.getAnyDescendantWithName(name).orElse(null);
        return null;
    }

    /** Hides the name tag of the cast member being drawn. */
    public static void onNameTag(RenderNameTagEvent event) {
        Body b = current;
        // Compared by identity with the rendering body's entity, so only that member's tag is
        // hidden.
        if (b != null && event.getEntity() == b.entity())
            event.setCanRender(TriState.FALSE);
    }
}
