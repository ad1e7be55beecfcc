/*
 * Tracks client-side monsters that are evolving or mega evolving, and draws a timed cinematic on
 * and around each one. observe() is fed per entity and keeps one Evo entry per entity id, holding
 * the stage, stage timing, live size and owner. kind() can arrive before or after that entry
 * exists, so early kinds wait in NAMED until observe() creates the entry. tick() expires entries
 * and drives a fresnel shader glow on the entity itself. render() and renderSolid() draw the
 * translucent and solid geometry each frame through static scratch state that begin() fills.
 * Normal evolutions dispatch on the primary type's motif to per-type passes through one shared
 * EvoCtx, falling back to grow(); mega entries use mega() and rocks().
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.Codec;
import com.pixelmonmod.pixelmon.api.config.PixelmonConfigProxy;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.api.pokemon.type.Type;
import com.pixelmonmod.pixelmon.client.render.shader.ShaderParameters;
import com.pixelmonmod.pixelmon.comm.packetHandlers.evolution.EvolutionStage;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.combat.fx.evolution.EvoBug;
import com.telvivel.mod.combat.fx.evolution.EvoCtx;
import com.telvivel.mod.combat.fx.evolution.EvoDark;
import com.telvivel.mod.combat.fx.evolution.EvoDragon;
import com.telvivel.mod.combat.fx.evolution.EvoElectric;
import com.telvivel.mod.combat.fx.evolution.EvoFairy;
import com.telvivel.mod.combat.fx.evolution.EvoFighting;
import com.telvivel.mod.combat.fx.evolution.EvoFire;
import com.telvivel.mod.combat.fx.evolution.EvoFlying;
import com.telvivel.mod.combat.fx.evolution.EvoGhost;
import com.telvivel.mod.combat.fx.evolution.EvoGrass;
import com.telvivel.mod.combat.fx.evolution.EvoGround;
import com.telvivel.mod.combat.fx.evolution.EvoIce;
import com.telvivel.mod.combat.fx.evolution.EvoNormal;
import com.telvivel.mod.combat.fx.evolution.EvoPoison;
import com.telvivel.mod.combat.fx.evolution.EvoPsychic;
import com.telvivel.mod.combat.fx.evolution.EvoRock;
import com.telvivel.mod.combat.fx.evolution.EvoShared;
import com.telvivel.mod.combat.fx.evolution.EvoSteel;
import com.telvivel.mod.combat.fx.evolution.EvoWater;
import com.telvivel.mod.rig.BodyVolume;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side visuals for evolution and mega evolution: a fresnel glow on the evolving entity
 * itself, plus strands, puffs, rings and rocks drawn around it, driven by the entity's
 * evolution stage.
 */
public final class EvolutionFx {

    // ---------------- timings (ms / s) ----------------

    /** Length of the build-up animation. */
    private static final float PRE_SECONDS = 7.0F;
    /** Length of the reveal animation. */
    private static final float POST_SECONDS = 3.0F;
    /** How long a monster we stopped hearing about still reads as "still evolving". */
    private static final long STALE_MS = 1500L;
    /** How long a kind received before its entity is tracked is kept. */
    private static final long NAME_TTL_MS = 10_000L;

    /**
     * A full turn in radians, used to turn hash values in [0,1) into angles.
     */
    private static final double TAU = Math.PI * 2;

    // ---------------- palette ----------------

    private static final int WHITE = 0xFFFFFFFF;
    /** Mega's colours, cycled through. */
    private static final int[] PRISM = {0xFFFF3DF0, 0xFF3DEBFF, 0xFFFFD43D, 0xFF9B5CFF};
    private static final int EMBER = 0xFFFF7A2A; // ember orange
    private static final int EMBER_DARK = 0xFF8A1C00; // dark ember
    /**
     * Besides the crack glow, this also tints one in three of the embers that rise during the mega
     * reveal.
     */
    private static final int CRACK_HOT = 0xFFFFE6B0;  // hot glow in the cracks
    /**
     * The two rock shades are passed only to FxGeometry.boulder in the solid pass of rocks().
     */
    private static final int ROCK = 0xFF4A4146;
    private static final int ROCK_DARK = 0xFF231E22;

    /**
     * The pixelmon fresnel shader id that surge() puts into the ShaderParameters it assigns to the
     * evolving entity.
     */
    private static final ResourceLocation FRESNEL =
            ResourceLocation.fromNamespaceAndPath("pixelmon", "rendertype_entity_smooth_cutout_fresnel");

    // ---------------- sounds ----------------

    private static SoundEvent sound(String name) {
        // Builds the SoundEvent directly from an id in the telvivel namespace, as a variable-range
        // event, instead of fetching it from a registry.
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("telvivel", name));
    }

    /**
     * The build sounds play when an entry enters PreAnimation, and the reveal or shatter sounds
     * play when it enters PostAnimation; mega() chooses the mega pair, and an entry marked failed
     * plays neither.
     */
    private static final SoundEvent GROW_BUILD = sound("evolution.build");
    private static final SoundEvent GROW_REVEAL = sound("evolution.reveal");
    private static final SoundEvent MEGA_BUILD = sound("mega.build");
    private static final SoundEvent MEGA_SHATTER = sound("mega.shatter");

    /**
     * Static-only holder; every piece of state lives in the static maps and fields below.
     */
    private EvolutionFx() {
    }

    /**
     * A buffered kind and the millisecond clock when it arrived; tick() discards it once it is
     * older than NAME_TTL_MS.
     */
    private record Named(String kind, long at) {
    }

    /**
     * Per-entity state. observe() writes it, and tick(), render() and renderSolid() read it. It
     * stays alive until tick() expires it or observe() sees the evolution end with no reveal
     * running.
     */
    private static final class Evo {
        final int id;
        String kind;         // animation kind; "mega" selects the mega effect
        EvolutionStage stage;
        /**
         * Util.getMillis() time when the current stage was first observed; each pass computes t as
         * the seconds elapsed since then.
         */
        long stageStart;
        /**
         * Refreshed on every observe() call; tick() drops the entry when this goes stale.
         */
        long lastSeen;
        /**
         * Stays -1 until PostAnimation is first observed, and is then set once. A non-negative
         * value keeps the entry alive after the stage ends, so the reveal can play out on its own
         * clock.
         */
        long postStart = -1L;
        boolean failed;      // a render pass threw once — stop drawing this one
        boolean struck;   // the opening mega jolt has fired for this entry

        /** Drawn size, sampled live off the monster's stats — see {@link #drawnHeight}. */
        float h = 1.8F;
        float w = 1.0F;
        /**
         * Stays -1 until BodyVolume reports a positive reach for a non-mega entry; later
         * non-positive reports leave the last good value in place.
         */
        double reach = -1.0;

        /** Size snapshot taken during the build-up. */
        float preH = -1.0F;
        /**
         * Both pre-sizes stay -1 until the first PreAnimation observe() copies them. They stop
         * updating once the stage moves on, so during the reveal they hold the last build-up size
         * while h and w keep following the live form.
         */
        float preW = -1.0F;
        double preReach = -1.0;

        /** Rolled once, when the build-up starts. */
        double sunX = 1, sunZ;
        /**
         * The default (1, 0) points along +x. sunSet makes sure only one roll happens, either from
         * the PETALS branch in evolve() or from headingAcross().
         */
        boolean sunSet;

        /** The owning trainer. */
        UUID owner;

        /** The glow we last assigned, kept so we only ever clear our own. */
        ShaderParameters glow;

        /**
         * Fields other than id start at their declared defaults; kind stays null until kind()
         * supplies one.
         */
        Evo(int id) {
            this.id = id;
        }

        /**
         * Compares from the literal side, so a null kind, meaning none has arrived yet, reads as a
         * normal evolution. A kind that arrives mid-animation switches the effect from then on.
         */
        boolean mega() {
            return "mega".equals(kind);
        }
    }

    /** monster entity id → the cinematic running on it. */
    private static final Map<Integer, Evo> EVOS = new HashMap<>();
    /** Kinds received for entities not tracked yet. */
    private static final Map<Integer, Named> NAMED = new HashMap<>();

    // ---------------- api ----------------

    /** Sets the animation kind, or holds it until the entity is tracked. */
    public static void kind(int entityId, String kind) {
        // A tracked entry takes the new kind at once. Otherwise the kind is buffered with a
        // timestamp, and a repeated call overwrites the earlier kind and restarts its time to
        // live.
        Evo e = EVOS.get(entityId);
        if (e != null) {
            e.kind = kind;
        } else {
            NAMED.put(entityId, new Named(kind, Util.getMillis()));
        }
    }

    /** Called for each loaded pixelmon; tracks its evolution stage. */
    public static void observe(AbstractClientEntity entity) {
        // Instances in a server-side level are ignored; only client entities are tracked.
        if (!entity.level().isClientSide) return;
        EvolutionStage stage = entity.getEvoStage();
        int id = entity.getId();
        Evo e = EVOS.get(id);
        long now = Util.getMillis();

        // A null, End or None stage is terminal. An entry with no reveal is released and removed
        // here. An entry whose reveal has started is left in place for tick() to expire, so the
        // reveal keeps drawing after the stage ends.
        if (stage == null || stage == EvolutionStage.End || stage == EvolutionStage.None) {
            if (e != null && e.postStart < 0) {
                // Ended without a reveal running — let go at once; a running reveal decays on its own.
                release(entity, e);
                EVOS.remove(id);
            }
            return;
        }
        // First sighting: the entry takes over any buffered kind and removes it from NAMED, so the
        // kind applies only once.
        if (e == null) {
            e = new Evo(id);
            Named named = NAMED.remove(id);
            if (named != null) e.kind = named.kind();
            EVOS.put(id, e);
        }
        // Size and owner are resampled on every call, so h and w follow the live form. If the form
        // changes during the reveal, the drawn size follows it.
        e.lastSeen = now;
        e.h = drawnHeight(entity);
        e.w = drawnWidth(entity);
        e.owner = entity.getOwnerUUID();
        // Stage-change actions run once per transition. Seeing the same stage again does not
        // restart stageStart or replay sounds.
        if (stage != e.stage) {
            e.stage = stage;
            e.stageStart = now;
            if (stage == EvolutionStage.PreAnimation) {
                if (!e.failed) play(entity, e.mega() ? MEGA_BUILD : GROW_BUILD);
            } else if (stage == EvolutionStage.PostAnimation) {
                e.postStart = now;
                if (!e.failed) play(entity, e.mega() ? MEGA_SHATTER : GROW_REVEAL);
                // The shatter hit is scaled by distance; at 12 blocks from the camera the falloff
                // is 0.5, giving 0.425 trauma.
                if (e.mega() && !e.failed) FxEngine.addTrauma(0.85F * shakeFalloff(entity));
            }
        }

        // Only normal evolutions ask BodyVolume for a reach. want(id) is called before reach(id)
        // is read, and a non-positive reply keeps the previous value.
        if (!e.mega()) {
            BodyVolume.want(id);
            double reach = BodyVolume.reach(id);
            if (reach > 0) e.reach = reach;
            // Keep the pre-evolution size while the build-up runs.
            if (stage == EvolutionStage.PreAnimation) {
                e.preH = e.h;
                e.preW = e.w;
                e.preReach = e.reach;
            }
        }

        // Camera shake during the mega build-up, also skipped for failed entries.
        if (e.mega() && !e.failed && stage == EvolutionStage.PreAnimation) {
            float t = (now - e.stageStart) / 1000F;
            // One jolt shortly after the build-up starts, then a swelling shake toward its end.
            if (!e.struck && t > 0.15F) {
                e.struck = true;
                FxEngine.addTrauma(0.22F * shakeFalloff(entity));
            }
            // The surge rises from u = 0.74 to 0.94, which is 5.18 s to 6.58 s of the 7 s
            // build-up. At t = 5.88 s, u = 0.84, the argument is 0.5 and smooth gives 0.5, so the
            // held trauma is 0.24 times the distance falloff.
            float surge = smooth((t / PRE_SECONDS - 0.74F) / 0.20F);
            if (surge > 0) FxEngine.holdTrauma((0.10F + 0.28F * surge) * shakeFalloff(entity));
        }
    }

    /** Shake strength, fading linearly to zero at {@link #SHAKE_RANGE} blocks from the camera. */
    private static float shakeFalloff(Entity entity) {
        // Measured from the main camera position, not from the local player.
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Linear falloff clamped to [0,1]: 6 blocks gives 0.75, and 24 blocks or more gives 0.
        return (float) Mth.clamp(1.0 - eye.distanceTo(entity.position()) / SHAKE_RANGE, 0, 1);
    }

    /**
     * Range in blocks at which shakeFalloff reaches zero.
     */
    private static final double SHAKE_RANGE = 24;

    private static void play(Entity entity, SoundEvent event) {
        // Plays a local sound one block above the entity's feet, at volume and pitch 1; nothing
        // plays when no level is loaded.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) level.playLocalSound(entity.getX(), entity.getY() + 1, entity.getZ(),
                event, SoundSource.NEUTRAL, 1F, 1F, false);
    }

    // ---------------- tick ----------------

    public static void tick() {
        // Runs once per client tick: expires finished or stale entries, drives the glow on the
        // live ones, then prunes buffered kinds.
        long now = Util.getMillis();
        ClientLevel level = Minecraft.getInstance().level;
        Iterator<Evo> it = EVOS.values().iterator();
        while (it.hasNext()) {
            Evo e = it.next();
            // The body is null when no level is loaded or the entity is not present in it; an
            // entry in that state only ages toward expiry.
            Entity body = level != null ? level.getEntity(e.id) : null;
            // The reveal counts as done 3.2 s after postStart, 0.2 s past POST_SECONDS, so the
            // last faded frames can still draw.
            boolean postDone = e.postStart >= 0 && now - e.postStart > (POST_SECONDS + 0.2F) * 1000;
            // An entry is also stale after 1.5 s without an observe() call, or 4.5 s once a reveal
            // has started. The extra time lets a reveal that outlives its stage reports finish.
            if (postDone || now - e.lastSeen > STALE_MS + (e.postStart >= 0 ? 3000 : 0)) {
                // Gone or finished: hand the shader back and drop the entry.
                if (body instanceof AbstractClientEntity mon) release(mon, e);
                it.remove();
            } else if (body instanceof AbstractClientEntity mon && !e.failed) {
                // Failed entries get no glow, but they stay tracked until they expire.
                surge(mon, e, now);
            }
        }
        // Buffered kinds whose entity never showed up are dropped after 10 s.
        NAMED.values().removeIf(n -> now - n.at() > NAME_TTL_MS);
    }

    /**
     * Forgets every tracked entry and every buffered kind in one step.
     */
    public static void clearAll() {
        EVOS.clear();
        NAMED.clear();
    }

    /** Whether this evolution is currently being drawn. */
    public static boolean drawing(int entityId) {
        // False both for an untracked id and for an entry retired after a render failure.
        Evo e = EVOS.get(entityId);
        return e != null && !e.failed;
    }

    /** Whether our glow is currently assigned for this entity. */
    public static boolean glowing(int entityId) {
        // True only while the entry holds a glow instance; release() resets it to null.
        Evo e = EVOS.get(entityId);
        return e != null && e.glow != null;
    }

    // ---------------- the pixelmon's own surge ----------------

    private static float drawnHeight(AbstractClientEntity e) {
        // Scales the form's height by 1.3 when the graphics config scales models up, then by the
        // entity's scale factor and pixelmon scale, with a floor of 0.6. For example, height 1.0
        // with scale-up and both factors at 1 gives 1.3. Without form dimensions it uses the
        // bounding box height.
        Stats form = e.getForm();
        float models = PixelmonConfigProxy.getGraphics().isScaleModelsUp() ? 1.3F : 1.0F;
        if (form != null && form.getDimensions() != null)
            return Math.max(0.6F, (float) (form.getDimensions().getHeight() * models
                    * e.getScaleFactor() * e.getPixelmonScale()));
        return Math.max(0.6F, e.getBbHeight());
    }

    /**
     * Same scaling as drawnHeight, applied to width, with a floor of 0.5.
     */
    private static float drawnWidth(AbstractClientEntity e) {
        Stats form = e.getForm();
        float models = PixelmonConfigProxy.getGraphics().isScaleModelsUp() ? 1.3F : 1.0F;
        if (form != null && form.getDimensions() != null)
            return Math.max(0.5F, (float) (form.getDimensions().getWidth() * models
                    * e.getScaleFactor() * e.getPixelmonScale()));
        return Math.max(0.5F, e.getBbWidth());
    }

    /** Drives the fresnel glow on the evolving entity itself, per stage. */
    private static void surge(AbstractClientEntity body, Evo e, long now) {
        // Someone else's shader is on the entity — leave it alone.
        ShaderParameters current = body.getShaderParameters();
        // The check compares identity, so only the exact instance this class assigned counts as
        // its own. Any other shader blocks the glow until that shader is cleared.
        if (current != null && current != e.glow) return;

        float r, g, b, strength, bias;
        // While waiting for the choice, the glow takes the primary type's core colour and its
        // strength breathes between 0.2 and 0.5, with a period of about 2.09 s.
        if (e.stage == EvolutionStage.PreChoice || e.stage == EvolutionStage.Choice) {
            int c = typeStyle(body)[0].core();
            r = FxGeometry.red(c);
            g = FxGeometry.green(c);
            b = FxGeometry.blue(c);
            // Waiting for the choice — a gentle breathing glow.
            strength = 0.35F + 0.15F * (float) Math.sin(now / 1000.0 * 3.0);
            bias = 0;
        } else if (e.stage == EvolutionStage.PreAnimation) {
            // t is seconds into the build-up and u is that time normalised over the 7 s build-up.
            float t = (now - e.stageStart) / 1000F;
            float u = Mth.clamp(t / PRE_SECONDS, 0, 1);
            // pulse is 1 on a beat and decays exponentially; 0.14 s after a beat it is about 0.37.
            float pulse = (float) Math.exp(-sinceBeat(t) / 0.14);
            if (e.mega()) {
                // The mega tint steps through PRISM every 90 ms. It is pulled toward white by the
                // pulse and, over the last 20% of the build-up, fully whitened.
                int c = FxGeometry.lerpColor(prism(now / 90L), WHITE, 0.35F * pulse + smooth((u - 0.8F) / 0.2F));
                r = FxGeometry.red(c);
                g = FxGeometry.green(c);
                b = FxGeometry.blue(c);
                // A hashed flicker between 0.85 and 1, re-rolled every 50 ms.
                float flicker = 0.85F + 0.15F * (float) hash(e.id, now / 50L);
                strength = Math.min(1, (0.35F + 0.45F * u + 0.3F * pulse) * flicker);
                // Over the final 6% of the build-up, the smooth term pushes the bias to its cap of
                // 1.
                bias = Math.min(1, 0.10F + 0.45F * u + 0.30F * pulse + smooth((u - 0.94F) / 0.06F));
            } else {
                // Type colour fading to white, peaking into the implosion.
                float implode = smooth((u - 0.86F) / 0.14F);
                // The type colour blends to white between u = 0.45 and 1.
                int c = FxGeometry.lerpColor(typeStyle(body)[0].core(), WHITE, smooth((u - 0.45F) / 0.55F));
                r = FxGeometry.red(c);
                g = FxGeometry.green(c);
                b = FxGeometry.blue(c);
                // For example, at u = 0.5 with no pulse and no implosion, strength is 0.55 and
                // bias is 0.275.
                strength = Math.min(1, 0.30F + 0.50F * u + 0.25F * pulse + implode);
                bias = Math.min(1, 0.05F + 0.45F * u + 0.20F * pulse + implode);
            }
        } else {
            // This branch handles PostAnimation. If no reveal has started, postStart is -1, v
            // clamps to 1, the fade is 0, and the glow is released just below.
            float v = Mth.clamp((now - e.postStart) / 1000F / POST_SECONDS, 0, 1);
            // The glow fades over the first 40% of the reveal, which is 1.2 s, or over 60%, 1.8 s,
            // for a mega.
            float fade = 1 - smooth(v / (e.mega() ? 0.60F : 0.40F));
            // A mega reveal shifts from white to the prism colours between v = 0.05 and 0.25.
            int c = e.mega() && v > 0.05F
                    ? FxGeometry.lerpColor(WHITE, prism(now / 70L), smooth((v - 0.05F) / 0.20F)) : WHITE;
            r = FxGeometry.red(c);
            g = FxGeometry.green(c);
            b = FxGeometry.blue(c);
            // The mega flicker ranges from 0.6 to 1 and is re-rolled every 40 ms.
            float flicker = e.mega() ? 0.6F + 0.4F * (float) hash(e.id, now / 40L) : 1.0F;
            strength = fade * flicker;
            bias = fade;
        }
        // Below 0.02 strength the glow is dropped instead of assigning a near-invisible shader.
        if (strength < 0.02F) {
            // Faded out — put the surface back.
            release(body, e);
            return;
        }

        // A new instance is built on every tick and stored in e.glow, so the identity checks in
        // surge() and release() recognise it. Strength travels as the alpha of FresnelColor, and
        // additive SRC_ALPHA/ONE blending lays it over the model.
        e.glow = ShaderParameters.builder()
                .id(FRESNEL)
                .noTexture()
                .modelAndShader()
                .fullbright()
                .withParameter("FresnelBias", Codec.FLOAT, bias)
                .withParameter("FresnelScale", Codec.FLOAT, 1.0F)
                .withParameter("FresnelPower", Codec.FLOAT, 2.0F)
                .withParameter("FresnelColor", Codec.FLOAT.listOf(), List.of(r, g, b, strength))
                .renderColor(new Color(1F, 1F, 1F, 1F))
                .blendFactors("SRC_ALPHA", "ONE")
                .build();
        body.setShaderParameters(e.glow);
    }

    /** Hand the pixelmon back a clean surface, but only while it's still wearing our assignment. */
    private static void release(AbstractClientEntity body, Evo e) {
        // The entity's shader is cleared only while it still holds this entry's instance. The
        // entry forgets its own reference either way.
        if (e.glow != null && body.getShaderParameters() == e.glow) body.setShaderParameters(null);
        e.glow = null;
    }

    // ---------------- render ----------------

    private static VertexConsumer out;
    /**
     * Scratch state for one draw pass. begin() sets out, cam, LEFT, UP and fsec, and every drawing
     * helper reads them, so they are valid only inside render() or renderSolid().
     */
    private static Vec3 cam;
    private static final Vector3f LEFT = new Vector3f();
    private static final Vector3f UP = new Vector3f();
    /**
     * Frame time in seconds, used for animation that does not depend on the stage.
     */
    private static double fsec;
    /** Clock of the last translucent pass, reused by the solid pass so both stay in step. */
    private static long frameNow;

    /**
     * The translucent pass: glows, strands, puffs, discs and arcs.
     */
    public static void render(VertexConsumer b, Vec3 camPos, Vector3f camLeft, Vector3f camUp, float partialTick) {
        // Returns before touching any scratch state when nothing is tracked or no level is loaded.
        if (EVOS.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = Util.getMillis();
        // Saved so renderSolid can reuse the same clock value.
        frameNow = now;
        begin(b, camPos, camLeft, camUp, now);

        for (Evo e : EVOS.values()) {
            if (e.failed) continue;
            Entity body = level.getEntity(e.id);
            if (body == null) continue;
            // Interpolated position, so the effect moves smoothly between ticks.
            Vec3 at = body.getPosition(partialTick);
            // t counts from the start of the current stage, not from the start of the evolution.
            float t = (now - e.stageStart) / 1000F;
            // One entity failing must not take the loop down; it is retired for the rest of its effect.
            try {
                if (e.mega())
                    mega(e, at, t, now, level, partialTick);
                else
                    evolve(e, at, t, now, body, level, partialTick);
            } catch (RuntimeException ex) {
                // A failure retires the entry: later passes, the glow and the stage sounds all
                // skip it, and its glow is handed back now.
                e.failed = true;
                if (body instanceof AbstractClientEntity mon) release(mon, e);
            }
        }
    }

    /** The solid pass: boulders and the per-type solid parts. */
    public static void renderSolid(VertexConsumer b, Vec3 camPos, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (EVOS.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = Util.getMillis();
        // Reuses the translucent pass's clock when it is under 100 ms old; otherwise this pass
        // keeps its own clock.
        if (now - frameNow < 100) now = frameNow; // same clock as the translucent pass
        begin(b, camPos, camLeft, camUp, now);
        for (Evo e : EVOS.values()) {
            if (e.failed) continue;
            Entity body = level.getEntity(e.id);
            if (body == null) continue;
            Vec3 at = body.getPosition(partialTick);
            float t = (now - e.stageStart) / 1000F;
            try {
                // For a mega, rocks() with glow off draws the boulders themselves; the translucent
                // pass drew only their ember glow.
                if (e.mega()) rocks(e, at, t, now, false);
                else evolveSolid(e, at, t, now, body);
            } catch (RuntimeException ex) {
                // Only the failed flag is set here; the glow is left to tick() or the next
                // release.
                e.failed = true;
            }
        }
    }

    /**
     * Must run before any helper draws. It fills the static scratch fields and hands the same
     * camera and time to EvoShared for the per-type passes.
     */
    private static void begin(VertexConsumer b, Vec3 camPos, Vector3f camLeft, Vector3f camUp, long now) {
        out = b;
        cam = camPos;
        LEFT.set(camLeft);
        UP.set(camUp);
        fsec = now / 1000.0;
        EvoShared.begin(b, camPos, camLeft, camUp, fsec);
    }

    // One scratch context for every evolution pass, refilled per call — passes must not keep a reference.
    private static final EvoCtx CTX = new EvoCtx();

    /**
     * Chooses the pass from the primary type's motif; a motif with no case here falls back to the
     * built-in grow() effect.
     */
    private static void evolve(Evo e, Vec3 at, float t, long now, Entity body, ClientLevel level, float partialTick) {
        FxStyle[] styles = typeStyle(body);
        switch (styles[0].motif()) {
            case EMBERS -> typed(e, at, t, now, styles, EvoFire::render);
            case FLOW -> typed(e, at, t, now, styles, EvoWater::render);
            case PETALS -> {
                // Fix the sun direction once, when the build-up starts (or the reveal, if that comes first).
                if (!e.sunSet && (e.stage == EvolutionStage.PreAnimation || e.postStart >= 0)) {
                    // With no owner, or an owner not found in the level, EvoGrass.sunYaw receives
                    // null for the trainer position.
                    Player trainer = e.owner != null ? level.getPlayerByUUID(e.owner) : null;
                    double yaw = EvoGrass.sunYaw(e.id, at, trainer != null ? trainer.getPosition(partialTick) : null);
                    e.sunX = Math.cos(yaw);
                    e.sunZ = Math.sin(yaw);
                    e.sunSet = true;
                }
                typed(e, at, t, now, styles, EvoGrass::render);
            }
            case VOLTAGE -> typed(e, at, t, now, styles, EvoElectric::render);
            case SHARDS -> typed(e, at, t, now, styles, EvoIce::render);
            case IMPACT -> typed(e, at, t, now, styles, EvoFighting::render);
            case VENOM -> typed(e, at, t, now, styles, EvoPoison::render);
            case DUST -> typed(e, at, t, now, styles, EvoGround::render);
            case GUSTS -> typed(e, at, t, now, styles, EvoFlying::render);
            case RUNES -> {
                // Psychic rolls its heading across the camera view before drawing.
                headingAcross(e, at);
                typed(e, at, t, now, styles, EvoPsychic::render);
            }
            case SWARM -> typed(e, at, t, now, styles, EvoBug::render);
            case STONES -> typed(e, at, t, now, styles, EvoRock::render);
            case WISPS -> typed(e, at, t, now, styles, EvoGhost::render);
            case HELIX -> typed(e, at, t, now, styles, EvoDragon::render);
            case VOID -> typed(e, at, t, now, styles, EvoDark::render);
            case GLINTS -> typed(e, at, t, now, styles, EvoSteel::render);
            case STARS -> typed(e, at, t, now, styles, EvoFairy::render);
            case SHOCK -> typed(e, at, t, now, styles, EvoNormal::render);
            default -> grow(e, at, t, now, body);
        }
    }

    /** The solid passes, typed the same way. */
    private static void evolveSolid(Evo e, Vec3 at, float t, long now, Entity body) {
        // Mirrors evolve() for the solid geometry. EMBERS, VOLTAGE, RUNES, DUST, STARS and any
        // other motif have no solid part and draw nothing here.
        FxStyle[] styles = typeStyle(body);
        switch (styles[0].motif()) {
            case FLOW -> typed(e, at, t, now, styles, EvoWater::renderSolid);
            case PETALS -> typed(e, at, t, now, styles, EvoGrass::renderSolid);
            case SHARDS -> typed(e, at, t, now, styles, EvoIce::renderSolid);
            case IMPACT -> typed(e, at, t, now, styles, EvoFighting::renderSolid);
            case VENOM -> typed(e, at, t, now, styles, EvoPoison::renderSolid);
            case GUSTS -> typed(e, at, t, now, styles, EvoFlying::renderSolid);
            case SWARM -> typed(e, at, t, now, styles, EvoBug::renderSolid);
            case STONES -> typed(e, at, t, now, styles, EvoRock::renderSolid);
            case WISPS -> typed(e, at, t, now, styles, EvoGhost::renderSolid);
            case HELIX -> typed(e, at, t, now, styles, EvoDragon::renderSolid);
            case VOID -> typed(e, at, t, now, styles, EvoDark::renderSolid);
            case GLINTS -> typed(e, at, t, now, styles, EvoSteel::renderSolid);
            case SHOCK -> typed(e, at, t, now, styles, EvoNormal::renderSolid);
            default -> {
            }
        }
    }

    /**
     * Runs a per-type pass only when ctx() reports a phase to draw.
     */
    private static void typed(Evo e, Vec3 at, float t, long now, FxStyle[] styles,
                              Consumer<EvoCtx> pass) {
        // The returned context is the single shared CTX, so a pass must finish with it before the
        // next entry is processed.
        EvoCtx c = ctx(e, at, t, now, styles);
        if (c != null) pass.accept(c);
    }

    /** Roll {@link Evo#sunX}/{@link Evo#sunZ} once: perpendicular to the camera→entity line,
     *  or a hashed direction when the camera sits right on top of it. */
    private static void headingAcross(Evo e, Vec3 at) {
        // Rolls only once, and only after the build-up or the reveal has begun; before then the
        // default (1, 0) stays in place.
        if (e.sunSet || (e.stage != EvolutionStage.PreAnimation && e.postStart < 0)) return;
        // (-fz, fx)/l is the horizontal camera-to-entity direction turned 90°. An entity 5 blocks
        // along +x from the camera (fx = 5, fz = 0) gets a sun direction of (0, 1).
        double fx = at.x - cam.x, fz = at.z - cam.z;
        double l = Math.sqrt(fx * fx + fz * fz);
        if (l > 1e-4) {
            e.sunX = -fz / l;
            e.sunZ = fx / l;
        } else {
            // With the camera straight above or below, the angle comes from a per-entity hash with
            // a fixed salt, so each entity gets a stable direction.
            double a = TAU * EvoShared.hash(e.id, 3901);
            e.sunX = Math.cos(a);
            e.sunZ = Math.sin(a);
        }
        e.sunSet = true;
    }

    /**
     * Fills the shared context from the entry, or returns null when nothing should draw.
     */
    private static EvoCtx ctx(Evo e, Vec3 at, float t, long now, FxStyle[] styles) {
        // The one shared instance is overwritten field by field on each call, and every field is
        // rewritten.
        EvoCtx c = CTX;
        if (e.stage == EvolutionStage.PreChoice || e.stage == EvolutionStage.Choice) {
            c.phase = EvoCtx.Phase.IDLE;
        } else if (e.stage == EvolutionStage.PreAnimation) {
            c.phase = EvoCtx.Phase.BUILD;
        } else if (e.postStart >= 0) {
            // Reached for PostAnimation, or for any later stage while the reveal is still running.
            c.phase = EvoCtx.Phase.REVEAL;
        } else {
            return null; // no reveal started
        }
        // arriving is true only during PreChoice, not during Choice.
        c.arriving = e.stage == EvolutionStage.PreChoice;
        c.id = e.id;
        c.at = at;
        c.t = t;
        // v stays 0 until the reveal starts, then runs 0 to 1 over POST_SECONDS.
        c.v = e.postStart >= 0 ? Mth.clamp((now - e.postStart) / 1000F / POST_SECONDS, 0, 1) : 0;
        c.h = e.h;
        c.w = e.w;
        c.reach = e.reach;
        c.preH = e.preH;
        c.preW = e.preW;
        c.preReach = e.preReach;
        c.sunX = e.sunX;
        c.sunZ = e.sunZ;
        c.st = styles[0];
        c.st2 = styles[1];
        // A monotype gets the same style reference twice from typeStyle, which makes dual false.
        c.dual = styles[1] != styles[0];
        return c;
    }

    // ---------------- evolve ----------------

    private static void grow(Evo e, Vec3 at, float t, long now, Entity body) {
        // The built-in effect for motifs without their own pass, with separate branches for
        // waiting, build-up and reveal.
        FxStyle[] styles = typeStyle(body);
        FxStyle st = styles[0];
        FxStyle st2 = styles[1];

        float h = e.h;
        // The working radius is the larger of half the width and 0.3 of the height; for h = 2 and
        // w = 1 that is max(0.5, 0.6) = 0.6.
        float r = Math.max(e.w * 0.5F, h * 0.3F);
        // The disc centre sits 0.04 above the feet, just over the ground surface.
        Vec3 ground = new Vec3(at.x, at.y + 0.04, at.z);
        // The heart is 55% of the way up the body; bursts, strands and glows centre on it.
        Vec3 heart = new Vec3(at.x, at.y + h * 0.55, at.z);

        if (e.stage == EvolutionStage.PreChoice || e.stage == EvolutionStage.Choice) {
            // Waiting for the choice: a breathing ground disc and motes drifting up around the body.
            float breathe = 0.5F + 0.5F * (float) Math.sin(fsec * 2.6);
            // The waiting disc spans 2.2 times the radius, with alpha breathing between 0.28 and
            // 0.42.
            FxGeometry.disc(out, cam, ground, UP_AXIS, r * 2.2F, 40,
                    st.core(), st.glow(), 0.28F + 0.14F * breathe, 0);
            // Each of the 18 motes has its own life of 2.4 to 3.2 s and a hashed phase. Over each
            // cycle, u climbs from 0 to 1, lifting the mote to 1.35h and drawing its orbit in by
            // 25%.
            for (int i = 0; i < 18; i++) {
                double life = 2.4 + 0.8 * hash(e.id, i);
                double u = frac(fsec / life + hash(e.id, i + 50));
                double ang = TAU * hash(e.id, i + 100) + u * 2.2;
                double rr = r * (1.15 + 0.6 * hash(e.id, i + 150)) * (1 - 0.25 * u);
                // Colours rotate through secondary core, primary accent and primary core by index.
                int col = i % 3 == 0 ? st2.core() : i % 3 == 1 ? st.accent() : st.core();
                FxGeometry.puff(out, cam, LEFT, UP,
                        at.x + Math.cos(ang) * rr, at.y + u * h * 1.35, at.z + Math.sin(ang) * rr,
                        0.05F + 0.025F * h, col, col, 0.85F * bell((float) u, 0, 0.25F, 1), 12);
            }
            return;
        }

        if (e.stage == EvolutionStage.PreAnimation) {
            // implode covers the last 14% of the build-up, about 6.02 s to 7 s, and gather is its
            // complement for elements that must vanish.
            float u = Mth.clamp(t / PRE_SECONDS, 0, 1);
            float implode = smooth((u - 0.86F) / 0.14F); // everything collapses together at the end
            float gather = 1 - implode;

            // 1) the ground disc under it
            FxGeometry.disc(out, cam, ground, UP_AXIS, r * (2.0F + 1.2F * u) * (1 - 0.6F * implode), 48,
                    st.core(), st.glow(), (0.30F + 0.45F * u) * (1 - 0.5F * implode), 0);

            // 2) ribbons spiralling up the body; the first four fade in at once, the last two later
            double swirl = ramp(t, 0.80, 4.20);
            // Ribbons 0 to 3 fade in over the first 0.8 s, and ribbons 4 and 5 from u = 0.45 to
            // 0.57.
            for (int k = 0; k < 6; k++) {
                float show = k < 4 ? smooth(t / 0.8F) : smooth((u - 0.45F) / 0.12F);
                if (show > 0.01F) ribbon(e, k, at, h, r, u, implode, swirl, t, st, st2, show);
            }

            // 3) motes riding the helix upward
            for (int i = 0; i < 44; i++) {
                // Each mote gets its own speed band for ramp, so motes do not climb in lockstep.
                double own = 0.32 + 0.22 * hash(e.id, i + 300);
                // s wraps through [0,1) along the helix; bell() hides the mote at the bottom and
                // top of its path.
                double s = frac(hash(e.id, i + 200) + ramp(t, own, own + 0.80));
                // i % 4 takes only the values 0 to 3, so motes ride the first four ribbons and
                // never the late pair.
                Vec3 p = helix(at, h, r, u, implode, swirl, i % 4, s);
                int col = i % 3 == 0 ? WHITE : st.accent();
                FxGeometry.puff(out, cam, LEFT, UP, p.x, p.y, p.z,
                        0.045F + 0.02F * h, col, st.core(),
                        0.95F * bell((float) s, 0, 0.15F, 1) * smooth(t / 0.6F), 10);
            }

            // 4) a burst of puffs out of the heart on every beat
            double since = sinceBeat(t);
            // The beat index joins the per-burst seed, so each beat fires in fresh directions.
            long beat = (long) Math.floor(beats(t));
            // puffU runs from 0 to 1 over 0.5 s after each beat, pushing the burst out while it
            // fades.
            float puffU = (float) Math.min(1, since / 0.50);
            // Bursts stop once the implosion passes 0.9.
            if (implode < 0.9F)
                for (int i = 0; i < 12; i++) {
                    double a = TAU * hash(beat * 31 + e.id, i);
                    // Elevation is biased upward: (hash - 0.3) × 1.6 lies in [-0.48, 1.12)
                    // radians.
                    double el = (hash(beat * 31 + e.id, i + 40) - 0.3) * 1.6;
                    // The burst distance grows with the square root of puffU, so it moves quickly
                    // at first and slows later.
                    double d = r * (0.7 + 1.4 * Math.sqrt(puffU));
                    Vec3 p = heart.add(Math.cos(a) * Math.cos(el) * d, Math.sin(el) * d * 0.8,
                            Math.sin(a) * Math.cos(el) * d);
                    FxGeometry.puff(out, cam, LEFT, UP, p.x, p.y, p.z,
                            0.045F + 0.02F * h, st.accent(), st.core(),
                            0.85F * (1 - puffU) * (0.45F + 0.55F * u) * gather, 10);
                }

            // 5) light shafts rising around the body
            if (u > 0.40F) {
                // Shafts fade in from u = 0.40 to 0.65, and gather removes them during the
                // implosion.
                float shafts = smooth((u - 0.40F) / 0.25F) * gather;
                for (int k = 0; k < 5; k++) {
                    // Five shafts at jittered fifth-turn angles, turning slowly at 0.15 rad/s.
                    double a = TAU * (k + hash(e.id, k + 500)) / 5.0 + fsec * 0.15;
                    double rr = r * (1.5 + 0.3 * hash(e.id, k + 520));
                    double height = h * (1.5 + 0.9 * hash(e.id, k + 540));
                    float flicker = 0.75F + 0.25F * (float) Math.sin(fsec * (5 + k) + k);
                    shaft(new Vec3(at.x + Math.cos(a) * rr, at.y, at.z + Math.sin(a) * rr),
                            height, 0.12F + 0.06F * h, st.core(), st.glow(), 0.6F * shafts * flicker);
                }
            }

            // 6) strands spiralling into the core during the implosion
            if (implode > 0.01F)
                for (int i = 0; i < 28; i++) {
                    // ph cycles 1.6 times per second. Each strand's radius and vertical offset
                    // shrink toward the heart as ph nears 1.
                    double ph = frac(hash(e.id, i + 600) + t * 1.6);
                    double a0 = TAU * hash(e.id, i + 650) + ph * 3.0;
                    double y0 = (hash(e.id, i + 700) - 0.5) * h * 1.2;
                    Vec3[] pts = new Vec3[6];
                    float[] widths = new float[6];
                    float[] alphas = new float[6];
                    int[] colors = new int[6];
                    for (int n = 0; n < 6; n++) {
                        double q = n / 5.0;
                        // At the tail, q = 0, the radius is 3r(1 - ph) + 0.7r; at the head, q = 1,
                        // it is 3r(1 - ph). The head therefore leads inward.
                        double rr = r * 3.0 * (1 - ph) + r * 0.7 * (1 - q);
                        double a = a0 - (1 - q) * 0.6;
                        pts[n] = heart.add(Math.cos(a) * rr, y0 * (1 - ph), Math.sin(a) * rr);
                        widths[n] = (float) (0.02 + 0.05 * q) * (0.6F + 0.4F * h);
                        colors[n] = q > 0.6 ? WHITE : st.core();
                        // Alpha is zero at the tail and scales with the implosion and with a bell
                        // over each cycle.
                        alphas[n] = (float) (q * implode * bell((float) ph, 0, 0.30F, 1));
                    }
                    FxGeometry.softStrand(out, cam, LEFT, UP, pts, widths, colors, alphas);
                }

            // 7) the core glow, swelling with the implosion
            Vec3 core = front(heart, r);
            FxGeometry.puff(out, cam, LEFT, UP, core.x, core.y, core.z, h * (0.18F + 0.40F * implode),
                    WHITE, st.accent(), Math.min(1, 0.25F + 0.35F * u + implode), 20);
            return;
        }

        if (e.postStart >= 0) {
            // v is normalised reveal time, clamped to [0,1].
            float v = Mth.clamp((now - e.postStart) / 1000F / POST_SECONDS, 0, 1);
            Vec3 face = front(heart, r);

            // The opening flash, drawn on the camera-facing side of the body.
            float flash = 1 - smooth(v / 0.18F);
            // The flash lasts the first 18% of the reveal, 0.54 s, while both puffs swell outward.
            if (flash > 0) {
                FxGeometry.puff(out, cam, LEFT, UP, face.x, face.y, face.z,
                        h * (1.0F + 2.4F * (1 - flash)), WHITE, st.accent(), flash, 32);
                FxGeometry.puff(out, cam, LEFT, UP, face.x, face.y, face.z,
                        h * (2.0F + 3.0F * (1 - flash)), st.core(), st.glow(), 0.6F * flash, 32);
            }

            // Petals opening out of the heart, then fading.
            if (v < 0.75F) {
                // Petals open with an ease-out over the first 60% of the reveal and fade from v =
                // 0.25 to 0.75.
                float open = easeOut(Math.min(1, v / 0.60F));
                float fade = 1 - smooth((v - 0.25F) / 0.50F);
                // A fixed per-entity rotation for the seven petals; even-indexed petals use the
                // primary style.
                double turn = TAU * hash(e.id, 700);
                for (int k = 0; k < 7; k++)
                    petal(heart, turn + TAU * k / 7.0, open, h, fade, k % 2 == 0 ? st : st2);
            }

            // A flat shockwave ring expanding across the ground.
            if (v < 0.70F) {
                // The ring grows from 1.6r to 8.6r over the first 60% of the reveal and fades as
                // it grows.
                float g = smooth(v / 0.6F);
                FxGeometry.disc(out, cam, ground, UP_AXIS, r * (1.6F + 7.0F * g), 56,
                        st.core(), st.glow(), 0.55F * (1 - g), 0);
            }

            double tt = v * POST_SECONDS; // seconds since the flash

            // Sparks launched outward, slowing and falling.
            for (int i = 0; i < 70; i++) {
                double a = TAU * hash(e.id, i + 800);
                double el = hash(e.id, i + 850) * 1.3 - 0.2;
                // Distance approaches speed / 1.8 while the drop grows as 0.175·tt². For speed 4
                // at tt = 1, that gives about 1.86 out and 0.175 down.
                double speed = (2.0 + 3.5 * hash(e.id, i + 900)) * (0.5 + 0.5 * h);
                double d = speed * (1 - Math.exp(-1.8 * tt)) / 1.8;
                double fall = 0.175 * tt * tt;
                Vec3 p = heart.add(Math.cos(a) * Math.cos(el) * d,
                        Math.sin(el) * d - fall, Math.sin(a) * Math.cos(el) * d);
                float twinkle = 0.7F + 0.3F * (float) Math.sin(fsec * 9 + i);
                // Colours rotate by index through white, secondary core, primary accent and
                // primary core.
                int col = i % 4 == 0 ? WHITE : i % 4 == 1 ? st2.core() : i % 4 == 2 ? st.accent() : st.core();
                // Sparks fade out from v = 0.65 to the end of the reveal.
                FxGeometry.puff(out, cam, LEFT, UP, p.x, p.y, p.z, 0.05F + 0.025F * h, col, col,
                        (1 - smooth((v - 0.65F) / 0.35F)) * twinkle, 10);
            }

            // a lingering glow on the body
            FxGeometry.puff(out, cam, LEFT, UP, face.x, face.y, face.z, h * 0.7F,
                    st.core(), st.glow(), 0.4F * (1 - smooth(v)), 24);
        }
    }

    /**
     * World up, used as the normal for ground discs and the dome.
     */
    private static final Vec3 UP_AXIS = new Vec3(0, 1, 0);

    /**
     * The radius shrinks with u and falls to 8% at full implosion, with a slight bulge mid-strand.
     * Strands 0 to 3 start at quarter turns; strands 4 and 5 start half a turn apart, offset by
     * π/4, so k = 5 starts at 1.25π. Along s, each strand sweeps 1.3 turns and rises to 1.25h.
     */
    private static Vec3 helix(Vec3 at, float h, float r, float u, float implode, double swirl, int k, double s) {
        double rr = r * (1.45 - 0.5 * u) * (1 - 0.92 * implode)
                * (0.85 + 0.15 * Math.sin(s * Math.PI));
        double base = k < 4 ? TAU * k / 4.0 : TAU * (k - 4) / 2.0 + Math.PI * 0.25;
        double ang = base + swirl + s * 2.6 * Math.PI;
        double y = at.y + 0.05 + s * h * 1.25;
        y += (at.y + h * 0.55 - y) * implode; // pulled in to the heart height as it implodes
        return new Vec3(at.x + Math.cos(ang) * rr, y, at.z + Math.sin(ang) * rr);
    }

    private static void ribbon(Evo e, int k, Vec3 at, float h, float r, float u, float implode,
                               double swirl, float t, FxStyle st, FxStyle st2, float show) {
        // 26 sample points give each ribbon a smooth curve.
        int n = 26;
        Vec3[] pts = new Vec3[n];
        float[] widths = new float[n];
        float[] alphas = new float[n];
        int[] colors = new int[n];
        // Even ribbons take the primary style and odd ribbons the secondary.
        FxStyle own = k % 2 == 0 ? st : st2;
        for (int i = 0; i < n; i++) {
            double s = (double) i / (n - 1);
            pts[i] = helix(at, h, r, u, implode, swirl, k, s);
            // fat through the middle, pinched off at both ends — and the light runs along the strand
            float taper = (float) Math.pow(Math.sin(Math.PI * s), 0.6);
            // A travelling brightness wave between 0.1 and 1, phase-shifted per ribbon.
            float flow = 0.55F + 0.45F * (float) Math.sin(TAU * (s * 2.2 - t * 1.2 - k * 0.25));
            widths[i] = (0.05F + 0.045F * h) * taper;
            // Colour bands run glow, then core, then accent, from base to tip.
            colors[i] = s < 0.33 ? own.glow() : s < 0.72 ? own.core() : own.accent();
            alphas[i] = show * (0.5F + 0.5F * u) * flow * taper;
        }
        FxGeometry.softStrand(out, cam, LEFT, UP, pts, widths, colors, alphas);
    }

    /**
     * A three-point vertical strand that narrows and fades to zero alpha at the top; a shaft that
     * is nearly invisible is skipped.
     */
    private static void shaft(Vec3 base, double height, float width, int core, int glow, float alpha) {
        if (alpha < 0.01F) return;
        Vec3[] pts = {base, base.add(0, height * 0.5, 0), base.add(0, height, 0)};
        FxGeometry.softStrand(out, cam, LEFT, UP, pts, new float[]{width, width * 0.8F, width * 0.5F},
                new int[]{core, glow, glow}, new float[]{alpha, alpha * 0.6F, 0});
    }

    /**
     * A fully faded petal is skipped before anything is allocated.
     */
    private static void petal(Vec3 heart, double angle, float open, float h, float fade, FxStyle st) {
        if (fade < 0.01F) return;
        int n = 12;
        Vec3[] pts = new Vec3[n];
        float[] widths = new float[n];
        float[] alphas = new float[n];
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) {
            double q = (double) i / (n - 1);
            // Reach grows to 2h when fully open, and lift arches up before drooping. With q = 1
            // and open = 1, lift is 0.9h·sin(0.9π) - 0.25h, about 0.028h.
            double reach = h * (0.4 + 1.6 * open) * q;
            double lift = h * 0.9 * open * Math.sin(Math.PI * q * 0.9) - h * 0.25 * q * q * open;
            pts[i] = heart.add(Math.cos(angle) * reach, lift, Math.sin(angle) * reach);
            widths[i] = (0.06F + 0.07F * h) * (float) Math.pow(Math.sin(Math.PI * q), 0.7);
            colors[i] = q < 0.25 ? WHITE : q < 0.6 ? st.core() : st.accent();
            // Petals are most opaque at the heart and thin to 0.5 of the fade at the tip.
            alphas[i] = fade * (float) (0.95 - 0.45 * q);
        }
        FxGeometry.softStrand(out, cam, LEFT, UP, pts, widths, colors, alphas);
    }

    // ---------------- mega ----------------

    private static void mega(Evo e, Vec3 at, float t, long now, ClientLevel level, float partialTick) {
        // Draws the translucent parts of the mega effect: a build-up branch and a reveal branch.
        float h = e.h;
        float r = Math.max(e.w * 0.5F, h * 0.3F);
        Vec3 ground = new Vec3(at.x, at.y + 0.03, at.z);
        Vec3 heart = new Vec3(at.x, at.y + h * 0.58, at.z);
        Vec3 center = new Vec3(at.x, at.y + h * 0.50, at.z);
        // flick advances every 42 ms; it steps the prism colours and re-seeds the lightning arcs.
        long flick = now / 42L;

        if (e.stage == EvolutionStage.PreAnimation) {
            // surge spans u = 0.74 to 0.94 and squeeze the last 6% of the build-up.
            float u = Mth.clamp(t / PRE_SECONDS, 0, 1);
            float surge = smooth((u - 0.74F) / 0.20F);
            float squeeze = smooth((u - 0.94F) / 0.06F); // compresses hard right before the flash
            // This pulse decays a little faster than the glow pulse in surge(), with a time
            // constant of 0.12 s instead of 0.14 s.
            float pulse = (float) Math.exp(-sinceBeat(t) / 0.12);

            // the beam from the trainer's key band to the monster, during the opening moments
            Player trainer = e.owner != null ? level.getPlayerByUUID(e.owner) : null;
            // The beam fades in over 0.08 s and out between 1.35 s and 1.70 s; without a
            // resolvable trainer no beam is drawn.
            float link = smooth(t / 0.08F) * (1 - smooth((t - 1.35F) / 0.35F));
            if (trainer != null && link > 0.01F) {
                // The beam starts at keyBand() on the trainer and ends at the monster's heart.
                Vec3 band = keyBand(trainer, partialTick);
                MegaLinkFx.draw(out, cam, LEFT, UP, band, heart,
                        smooth(t / 0.22F), link, fsec, e.id);
                // a flickering bloom where the beam hits the body
                float jitter = 0.7F + 0.3F * (float) hash(e.id, flick);
                // The bloom where the beam hits starts only after 0.2 s.
                if (t > 0.2F) {
                    Vec3 hit = front(heart, r);
                    FxGeometry.puff(out, cam, LEFT, UP, hit.x, hit.y, hit.z,
                            0.55F + 0.20F * h, WHITE, prism(flick + 1), link * jitter, 20);
                }
            }

            // the heated ground: a glowing disc and cracks, warming up over the first seconds
            float heat = smooth((t - 0.6F) / 1.2F);
            // A per-entity flicker between 0.85 and 1, re-rolled every 42 ms.
            float flicker = 0.85F + 0.15F * (float) hash(e.id, flick + 3);
            // The disc widens from 1.6r to 3.2r across the build-up, with alpha warming in from
            // 0.6 s to 1.8 s.
            FxGeometry.disc(out, cam, ground, UP_AXIS, r * (1.6F + 1.6F * u), 48,
                    EMBER, EMBER_DARK, (0.35F + 0.45F * u) * heat * flicker, 0);
            // The crack alpha follows the heat, so the cracks also warm in, and brighten as u
            // rises.
            cracks(e, ground, r, h, heat * (0.35F + 0.65F * u), 0, CRACK_HOT, EMBER);

            // glow under the rising rocks
            rocks(e, at, t, now, true);

            // strands pulled in from afar toward the heart
            float pull = smooth((t - 1.0F) / 1.0F) * (1 - squeeze);
            // The pull fades in from 1 s to 2 s and drops away as the squeeze begins.
            if (pull > 0.01F) {
                double phase = ramp(t, 70.0 / 63.0, 200.0 / 70.0);
                for (int i = 0; i < 26; i++)
                    inflow(e, heart, r, h, i, phase, pull);
            }

            // the glowing shell around the body, squeezed in right before the flash
            float shell = smooth((t - 1.20F) / 1.0F);
            // The shell's half-axes shrink from 1.15r to 0.85r across and from 0.60h to 0.45h up
            // through the squeeze.
            double sx = r * (1.15 - 0.30 * squeeze);
            double sy = h * (0.60 - 0.15 * squeeze);
            // Both shell puffs sit on the camera-facing side of the shell centre and are sized by
            // the larger half-axis.
            Vec3 face = front(center, sx);
            float span = (float) Math.max(sx, sy);
            FxGeometry.puff(out, cam, LEFT, UP, face.x, face.y, face.z,
                    span * (1.2F + 0.3F * pulse), WHITE, prism(flick),
                    shell * Math.min(1, 0.25F + 0.35F * u + 0.35F * pulse), 28);
            FxGeometry.puff(out, cam, LEFT, UP, face.x, face.y, face.z,
                    span * (2.0F + 0.5F * pulse), prism(flick + 1), prism(flick + 2),
                    shell * (0.15F + 0.20F * u + 0.15F * pulse), 28);
            // lightning arcs across the shell, more of them as the charge builds
            int arcs = 4 + Math.round(10.0F * u);
            // The arc count climbs from 4 at the start of the build-up to 14 at its end.
            for (int k = 0; k < arcs; k++) {
                long seed = flick * 13L + k; // re-strike every flicker
                // Both ends lie on the ellipsoid shell, and the second end is within ±1.1 rad of
                // the first in azimuth.
                double a1 = TAU * hash(seed, 1), el1 = (hash(seed, 2) - 0.5) * 2.4;
                double a2 = a1 + (hash(seed, 3) - 0.5) * 2.2, el2 = (hash(seed, 4) - 0.5) * 2.4;
                FxGeometry.bolt(out, cam, LEFT, UP,
                        shellPoint(center, sx, sy, a1, el1), shellPoint(center, sx, sy, a2, el2),
                        seed, 0.030F + 0.012F * h, k % 3 == 0 ? WHITE : prism(seed),
                        shell * 0.9F, 6);
            }

            // a light column shooting up during the late surge
            if (surge > 0.01F) {
                // A fast ±10% wobble in the column radius.
                float wobble = 1.0F + 0.10F * (float) Math.sin(fsec * 40);
                float rad = r * (0.35F + 0.25F * surge) * (1 - 0.55F * squeeze) * wobble;
                // The column's top climbs from 2.5h to 6.5h as the surge rises.
                Vec3 top = new Vec3(at.x, at.y + h * (2.5 + 4.0 * surge), at.z);
                FxGeometry.cylinder(out, cam, ground, top, rad, rad * 0.6F, 16,
                        WHITE, prism(flick), 0.6F * surge, 0);
                FxGeometry.cylinder(out, cam, ground, top, rad * 2.2F, rad * 1.4F, 16,
                        prism(flick + 1), prism(flick + 2), 0.25F * surge, 0);
            }
            return;
        }

        if (e.postStart >= 0) {
            // v is the normalised reveal time and tt is seconds since the reveal began.
            float v = Mth.clamp((now - e.postStart) / 1000F / POST_SECONDS, 0, 1);
            double tt = v * POST_SECONDS;
            Vec3 face = front(center, r);

            // one brief flash
            float flash = 1 - smooth(v / 0.12F);
            // A single flash over the first 12% of the reveal, 0.36 s.
            if (flash > 0)
                FxGeometry.puff(out, cam, LEFT, UP, face.x, face.y, face.z,
                        h * (1.6F + 3.4F * (1 - flash)), WHITE, prism(flick), flash, 32);

            // one shockwave dome expanding out across the ground
            if (v < 0.45F) {
                // The dome grows from 1.2r to 11.2r over the first 40% of the reveal, fading as it
                // grows, and is gone after 45%.
                float wave = smooth(v / 0.40F);
                // The band runs from 0 to π/2, so only the upper hemisphere is drawn.
                FxGeometry.sphereBand(out, cam, ground, UP_AXIS, r * (1.2F + 10.0F * wave),
                        0, (float) (Math.PI * 0.5), 8, 32, WHITE, prism(flick), 0.5F * (1 - wave), 0);
            }

            // sparks flying out and then falling under gravity
            if (v < 0.80F)
                for (int i = 0; i < 48; i++)
                    spark(e, heart, h, i, tt, 1 - smooth((v - 0.35F) / 0.45F));

            // the ground cooling down
            float cool = 1 - smooth(v / 0.85F);
            // The cooling disc fades out over the first 85% of the reveal.
            FxGeometry.disc(out, cam, ground, UP_AXIS, r * 3.4F, 48, EMBER, EMBER_DARK, 0.80F * cool, 0);
            // The white term starts at 1 and reaches 0 at v = 0.3, so the cracks begin white-hot
            // and settle toward the ember-white mix.
            cracks(e, ground, r, h, cool, smooth(1 - v / 0.30F), WHITE, EMBER);
            rocks(e, at, t, now, true);

            // lightning still forking off the shell, dying away
            float after = 1 - smooth(v / 0.90F);
            // Arcs thin from 8 to 0 over 90% of the reveal, re-seeded every flick as in the
            // build-up.
            int arcs = Math.round(8.0F * after);
            for (int k = 0; k < arcs; k++) {
                long seed = flick * 13L + k;
                double sx = r * 1.10, sy = h * 0.60;
                double a1 = TAU * hash(seed, 1);
                double el1 = (hash(seed, 2) - 0.5) * 2.4;
                double a2 = a1 + (hash(seed, 3) - 0.5) * 2.0;
                double el2 = (hash(seed, 4) - 0.5) * 2.4;
                FxGeometry.bolt(out, cam, LEFT, UP,
                        shellPoint(center, sx, sy, a1, el1), shellPoint(center, sx, sy, a2, el2),
                        seed, 0.030F, k % 2 == 0 ? WHITE : prism(seed), after * 0.8F, 6);
            }
            // embers rising around the body
            for (int i = 0; i < 22; i++) {
                // Each ember loops on its own 1.2 to 2.0 s life, rising to 1.6h, and the whole set
                // fades out over the last 30% of the reveal.
                double life = 1.2 + 0.8 * hash(e.id, i + 1100);
                double q = frac(hash(e.id, i + 1150) + tt / life);
                double a = TAU * hash(e.id, i + 1200);
                double rr = r * (0.5 + 1.8 * hash(e.id, i + 1250));
                FxGeometry.puff(out, cam, LEFT, UP, at.x + Math.cos(a) * rr,
                        at.y + q * h * 1.6, at.z + Math.sin(a) * rr,
                        0.035F + 0.02F * h, i % 3 == 0 ? CRACK_HOT : EMBER, EMBER,
                        bell((float) q, 0, 0.2F, 1) * (1 - smooth((v - 0.7F) / 0.3F)), 10);
            }
        }
    }

    /**
     * Seven jittered radial cracks start 0.3r from the centre and run out to a hashed length. The
     * colour blends from cool to hot by 0.4 + 0.6 × white, so the cracks keep at least 40% of the
     * hot colour.
     */
    private static void cracks(Evo e, Vec3 ground, float r, float h, float alpha, float white, int hot, int cool) {
        if (alpha < 0.01F) return;
        for (int k = 0; k < 7; k++) {
            double a = TAU * (k + 0.6 * hash(e.id, k + 1300)) / 7.0;
            double len = r * (1.4 + 1.8 * hash(e.id, k + 1350));
            Vec3 from = ground.add(Math.cos(a) * r * 0.3, 0, Math.sin(a) * r * 0.3);
            Vec3 to = ground.add(Math.cos(a) * len, 0, Math.sin(a) * len);
            int color = FxGeometry.lerpColor(cool, hot, 0.4F + 0.6F * white);
            // Each crack's seed depends only on the entity and crack index, unlike the arcs, which
            // are re-seeded every flick.
            long seed = e.id * 977L + k;
            FxGeometry.bolt(out, cam, LEFT, UP, from, to, seed, 0.07F + 0.02F * h,
                    color, alpha, 8, len * 0.12, 2.0);
            // one side branch, like a real break
            Vec3 mid = from.add(to.subtract(from).scale(0.5));
            // The branch leaves the crack's midpoint within ±0.8 rad of its heading and runs 0.4
            // of its length.
            double b = a + (hash(e.id, k + 1400) - 0.5) * 1.6;
            Vec3 branch = mid.add(Math.cos(b) * len * 0.4, 0, Math.sin(b) * len * 0.4);
            FxGeometry.bolt(out, cam, LEFT, UP, mid, branch, seed + 31, 0.045F + 0.015F * h,
                    color, alpha * 0.8F, 5, len * 0.06, 2.0);
        }
    }

    /**
     * Shared by both passes. With glow true it draws the ember puffs under held rocks in the
     * translucent pass; with glow false it draws the boulders in the solid pass.
     */
    private static void rocks(Evo e, Vec3 at, float t, long now, boolean glow) {
        float h = e.h;
        float r = Math.max(e.w * 0.5F, h * 0.3F);
        // Rocks count as blown once a reveal has started and the stage is no longer PreAnimation.
        boolean blown = e.postStart >= 0 && e.stage != EvolutionStage.PreAnimation;
        double tt = blown ? (now - e.postStart) / 1000.0 : 0;
        // Once blown, u is pinned to 1, so every rock has fully risen before it is flung.
        float u = blown ? 1 : Mth.clamp(t / PRE_SECONDS, 0, 1);
        float surge = smooth((u - 0.74F) / 0.20F);
        for (int i = 0; i < 10; i++) {
            double a = TAU * (i + 0.5 * hash(e.id, i + 1500)) / 10.0;
            double rr = r * (1.5 + 0.9 * hash(e.id, i + 1550));
            // Rock i starts rising at 1.30 + 0.25i seconds and takes 2.2 s; rock 4, for example,
            // rises from 2.3 s to 4.5 s.
            double lift = smooth((u * PRE_SECONDS - 1.30F - 0.25F * i) / 2.2F);
            // Rocks rise one after another, their height scaled to the monster.
            double height = h * (0.15 + 0.9 * hash(e.id, i + 1600)) * lift;
            // Size grows with height, but the height term is capped at 3, so large monsters do not
            // get huge boulders.
            float size = (0.12F + 0.18F * (float) hash(e.id, i + 1650)) * (0.7F + 0.3F * Math.min(h, 3));
            double x = at.x + Math.cos(a) * rr;
            double y = at.y + 0.10 + height;
            double z = at.z + Math.sin(a) * rr;
            double spin = fsec * (0.4 + hash(e.id, i + 1700));
            // A rock becomes fully opaque once a third of its lift is done.
            float alpha = (float) Math.min(1, lift * 3.0);

            if (blown) {
                // flung outward along each rock's own angle, then falling
                double speed = 6.0 + 6.0 * hash(e.id, i + 1750);
                x += Math.cos(a) * speed * tt;
                z += Math.sin(a) * speed * tt;
                y += (3.0 + 4.0 * hash(e.id, i + 1800)) * tt - 9.0 * tt * tt;
                spin += tt * 8.0;
                alpha *= 1 - smooth((float) ((tt - 0.9) / 0.6));
            } else if (surge > 0) {
                // trembling as the climax nears
                double amp = 0.08 * surge;
                // The tremble is re-rolled every 40 ms, with up to ±0.04 of offset at full surge.
                x += (hash(e.id, now / 40L + i) - 0.5) * amp;
                y += (hash(e.id, (now / 40L) + i + 50) - 0.5) * amp;
            }
            // Rocks that have not yet risen, or have faded away, are skipped.
            if (alpha < 0.02F) continue;

            if (glow) {
                // ember glow beneath each rock while it's still held up
                if (!blown)
                    FxGeometry.puff(out, cam, LEFT, UP, x, y - size * 0.6, z, size * 2.2F,
                            EMBER, EMBER_DARK, 0.45F * alpha, 12);
            } else {
                // The boulder seed is fixed per entity and rock index, so each rock keeps its
                // shape from frame to frame.
                FxGeometry.boulder(out, cam, new Vec3(x, y, z), size, size * 0.8F, size * 0.9F,
                        0.35F, e.id * 131L + i, spin, ROCK, ROCK_DARK, alpha);
            }
        }
    }

    /**
     * q is the strand's position along its inward path. lap is the integer part of the same sum,
     * and it re-rolls the direction each time the strand completes a run.
     */
    private static void inflow(Evo e, Vec3 heart, float r, float h, int i, double phase, float alpha) {
        double q = frac(hash(e.id, i + 1900) + phase * (0.7 + 0.6 * hash(e.id, i + 1950)));
        long lap = (long) Math.floor(hash(e.id, i + 1900) + phase * (0.7 + 0.6 * hash(e.id, i + 1950)));
        double a = TAU * hash(lap * 17 + e.id, i);
        double el = (hash(lap * 17 + e.id, i + 60) - 0.25) * 1.4;
        // Strands start at 4.5r + h from the heart and end at 1.1r.
        double far = r * 4.5 + h;
        int n = 6;
        Vec3[] pts = new Vec3[n];
        float[] widths = new float[n];
        float[] alphas = new float[n];
        int[] colors = new int[n];
        for (int k = 0; k < n; k++) {
            // Each point lags the next by 0.04 of q, so the strand trails behind its white head.
            double qq = Math.max(0, q - (n - 1 - k) * 0.04);
            // The power of 1.4 makes the approach slow at first and faster near the heart.
            double d = far + (r * 1.1 - far) * Math.pow(qq, 1.4);
            double twist = a + qq * 1.2;
            pts[k] = heart.add(Math.cos(twist) * Math.cos(el) * d, Math.sin(el) * d * 0.7,
                    Math.sin(twist) * Math.cos(el) * d);
            widths[k] = (0.025F + 0.05F * k / (n - 1.0F)) * (0.6F + 0.4F * h);
            colors[k] = k == n - 1 ? WHITE : prism(i + k);
            // The strand fades in over the first 10% of q and out over the last 8%, and always
            // fades toward its tail.
            alphas[k] = alpha * (k / (n - 1.0F)) * smooth((float) q / 0.1F) * (1 - smooth(((float) q - 0.92F) / 0.08F));
        }
        FxGeometry.softStrand(out, cam, LEFT, UP, pts, widths, colors, alphas);
    }

    /**
     * A five-point streak whose points trail by 35 ms each. Its distance levels off at speed / 2.2
     * while the 4·ts² drop keeps growing.
     */
    private static void spark(Evo e, Vec3 heart, float h, int i, double tt, float alpha) {
        if (alpha < 0.01F) return;
        double a = TAU * hash(e.id, i + 2000);
        double el = hash(e.id, i + 2050) * 1.2 - 0.15;
        double speed = (6.0 + 7.0 * hash(e.id, i + 2100)) * (0.6 + 0.4 * h);
        int n = 5;
        Vec3[] pts = new Vec3[n];
        float[] widths = new float[n];
        float[] alphas = new float[n];
        int[] colors = new int[n];
        for (int k = 0; k < n; k++) {
            double ts = Math.max(0, tt - (n - 1 - k) * 0.035);
            // At speed 10 and ts = 0.5, the distance is 10 × (1 - e^-1.1) / 2.2, about 3.03.
            double d = speed * (1 - Math.exp(-2.2 * ts)) / 2.2;
            pts[k] = heart.add(Math.cos(a) * Math.cos(el) * d, Math.sin(el) * d - 4.0 * ts * ts,
                    Math.sin(a) * Math.cos(el) * d);
            widths[k] = 0.02F + 0.035F * k / (n - 1.0F);
            colors[k] = k == n - 1 ? WHITE : prism(i);
            alphas[k] = alpha * (k / (n - 1.0F));
        }
        FxGeometry.softStrand(out, cam, LEFT, UP, pts, widths, colors, alphas);
    }

    // ---------------- internals ----------------

    /** Roughly where the trainer's main-hand wrist is: 47% up the body, off to the main-arm side. */
    private static Vec3 keyBand(Player trainer, float partialTick) {
        Vec3 feet = trainer.getPosition(partialTick);
        // The yaw is interpolated between last tick's and this tick's body rotation, then
        // converted to radians.
        double yaw = Math.toRadians(Mth.rotLerp(partialTick, trainer.yBodyRotO, trainer.yBodyRot));
        double side = trainer.getMainArm() == HumanoidArm.LEFT ? -1.0 : 1.0;
        // Forward follows the Minecraft yaw convention, (-sin, 0, cos), and right is that vector
        // turned a quarter turn. The band sits 0.36 to the main-arm side and 0.1 forward.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        return feet.add(0.0, trainer.getBbHeight() * 0.47, 0.0).add(right.scale(0.36 * side)).add(forward.scale(0.1));
    }

    private static Vec3 shellPoint(Vec3 c, double ex, double ey, double a, double el) {
        // A point on an ellipsoid around c, with horizontal radius ex and vertical radius ey, at
        // azimuth a and elevation el.
        return c.add(Math.cos(a) * Math.cos(el) * ex, Math.sin(el) * ey, Math.sin(a) * Math.cos(el) * ex);
    }

    private static Vec3 front(Vec3 p, double by) {
        // Moves p toward the camera by up to `by`, but never more than half the distance. At 10
        // blocks with by = 0.6 it moves 0.6; at 1 block it moves 0.5. If the camera is on p, p is
        // returned unchanged.
        Vec3 d = cam.subtract(p);
        double m = d.length();
        return m < 1e-4 ? p : p.add(d.scale(Math.min(by, m * 0.5) / m));
    }

    /** Styles for the entity's {@code [primary, secondary]} type; the secondary falls back to the
     *  primary, and anything without types reads as normal. */
    private static FxStyle[] typeStyle(Entity body) {
        // Type names are read from the form's type holders and lower-cased with Locale.ROOT before
        // FxStyle.of looks them up.
        String type = "normal";
        String second = null;
        if (body instanceof AbstractClientEntity mon && mon.getForm() != null
                && mon.getForm().getTypes() != null && !mon.getForm().getTypes().isEmpty()) {
            List<Holder<Type>> types = mon.getForm().getTypes();
            type = types.get(0).value().name().getString().toLowerCase(Locale.ROOT);
            if (types.size() > 1) second = types.get(1).value().name().getString().toLowerCase(Locale.ROOT);
        }
        FxStyle st = FxStyle.of(type);
        return new FxStyle[]{st, second != null ? FxStyle.of(second) : st};
    }

    private static int prism(long n) {
        // floorMod keeps negative counters in range; n = -1 selects the last colour.
        return PRISM[Math.floorMod(n, PRISM.length)];
    }

    // Timing helpers, shared with the per-type passes through EvoShared.
    private static double beats(float t) {
        return EvoShared.beats(t);
    }

    private static double ramp(float t, double from, double to) {
        return EvoShared.ramp(t, from, to);
    }

    private static double sinceBeat(float t) {
        return EvoShared.sinceBeat(t);
    }

    /**
     * Clamped smoothstep: x = 0.5 gives 0.5, x = 0.25 gives 0.15625, and anything outside [0,1]
     * gives 0 or 1.
     */
    private static float smooth(float x) {
        float k = Mth.clamp(x, 0, 1);
        return k * k * (3 - 2 * k);
    }

    private static float easeOut(float x) {
        // Clamped cubic ease-out: x = 0.5 gives 0.875.
        float k = Mth.clamp(x, 0, 1);
        return 1 - (1 - k) * (1 - k) * (1 - k);
    }

    private static float bell(float t, float a, float peak, float b) {
        // Zero outside (a, b); it rises smoothly to 1 at peak and falls back. For example,
        // bell(0.1, 0, 0.25, 1) = smooth(0.4) ≈ 0.352.
        if (t <= a || t >= b) return 0;
        if (t < peak) return smooth((t - a) / (peak - a));
        return 1 - smooth((t - peak) / (b - peak));
    }

    private static double frac(double x) {
        // Always in [0,1), including for negative input: frac(-0.25) = 0.75.
        return x - Math.floor(x);
    }

    /** Deterministic 0..1 from the same (seed, n). */
    private static double hash(long seed, long n) {
        // Seed and n are combined with two odd multipliers, and three xor-shift-multiply rounds
        // then scatter the bits. Equal (seed, n) pairs give equal results.
        long h = seed * 0x9E3779B97F4A7C15L + n * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h = h ^ (h >>> 31);
        // The top 53 bits are scaled by 2^-53, which gives a double in [0,1) that is represented
        // exactly.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

}
