package com.telvivel.mod.client.title;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import com.pixelmonmod.pixelmon.api.pokemon.species.palette.ModelAttachment;
import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.Animation;
import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.api.texture.TextureProvider;
import com.pixelmonmod.pixelmon.api.util.ResourceWithFallback;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.EntityRenderer;
import com.pixelmonmod.pixelmon.init.registry.PixelmonModelLoaders;
import com.pixelmonmod.pixelmon.init.registry.PixelmonRenderingTypes;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Resolves a species' real Pixelmon model files from its data file and keeps
 * a rigged, ready-to-draw copy of each.
 *
 * <p>Resolution and rigging run off the render thread; scene loading and GPU
 * upload happen on the render thread in {@link #pump()}. The data-file pick
 * prefers the species' own locator predicate, then {@code pixelmon:always}.
 */
public final class TitleModels {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Normal order is UNRESOLVED, RESOLVING, RESOLVED, RIGGING, RIGGED, READY. releaseAll moves
     * RIGGING, RIGGED and READY back to RESOLVED, and FAILED is terminal.
     */
    enum State { UNRESOLVED, RESOLVING, RESOLVED, RIGGING, RIGGED, READY, FAILED }

    /** Per-species record. Volatile fields are written on one thread and read on another. */
    static final class Entry {
        final TitleSpecies species;
        /** Racing transitions are made while holding {@code this}. */
        volatile State state = State.UNRESOLVED;
        /** Written before the volatile RESOLVED store. */
        volatile List<ModelData> models = List.of();
        volatile String headBone;
        /** One rig per entry of {@link #models}. A species is READY only once all of them uploaded. */
        volatile TitleRig[] rigs = NONE;
        /** Bumped by releaseAll. A rig build finishing for an older generation is discarded and must not resurrect the entry. */
        volatile int generation;

        Entry(TitleSpecies species) {
            this.species = species;
            this.headBone = species.headBone;
        }
    }

    private static final TitleRig[] NONE = new TitleRig[0];
    /**
     * Indexed by ordinal, so each species has exactly one entry for the life of the class.
     */
    private static final Entry[] ENTRIES = new Entry[TitleSpecies.values().length];

    static {
        for (TitleSpecies s : TitleSpecies.values()) {
            ENTRIES[s.ordinal()] = new Entry(s);
        }
    }

    private TitleModels() {
    }

    /** Start resolving a species model asynchronously. Safe to call every frame. */
    static void request(TitleSpecies s) {
        Entry e = ENTRIES[s.ordinal()];
        // The check and the claim happen together under the lock, so two callers cannot both
        // schedule a resolve.
        synchronized (e) {
            if (e.state != State.UNRESOLVED) return;
            e.state = State.RESOLVING;
        }
        try {
            CompletableFuture.runAsync(() -> resolve(e), Util.backgroundExecutor());
        } catch (Throwable t) {
            // Executor rejection must not latch the entry at RESOLVING and
            // keep busy() true forever
            fail(e, t);
        }
    }

    static boolean ready(TitleSpecies s) {
        return ENTRIES[s.ordinal()].state == State.READY;
    }

    /** True while any species is mid-resolve, mid-rig or awaiting upload. */
    static boolean busy() {
        for (Entry e : ENTRIES) {
            State st = e.state;
            // FAILED and READY count as settled, so a failed species never keeps the screen
            // waiting.
            if (st == State.RESOLVING || st == State.RESOLVED || st == State.RIGGING || st == State.RIGGED) {
                return true;
            }
        }
        return false;
    }

    /** The species' rigged models, one per model; empty until ready. */
    static TitleRig[] rigs(TitleSpecies s) {
        Entry e = ENTRIES[s.ordinal()];
        // Readers never see a partially uploaded rig array.
        return e.state == State.READY ? e.rigs : NONE;
    }

    private static void fail(Entry e, Throwable t) {
        synchronized (e) {
            // Only the first failure is logged, which keeps repeated failures from flooding the
            // log.
            if (e.state == State.FAILED) return;
            e.state = State.FAILED;
        }
        LOGGER.warn("[TelviVel] Title screen model for {} is unavailable", e.species.file, t);
    }

    /**
     * Advance the pipeline on the render thread: load a resolved model's
     * scene through Pixelmon's renderer, and upload a rigged model's buffers.
     * At most one species per step, to bound the work per frame.
     */
    static void pump() {
        // Scene loading needs the render thread. Only one species is warmed per call.
        for (Entry e : ENTRIES) {
            if (e.state != State.RESOLVED) continue;
            warm(e);
            break;
        }
        for (Entry e : ENTRIES) {
            if (e.state != State.RIGGED) continue;
            try {
                // If any upload throws, every rig of the entry is released and the species fails.
                // It is never left half-uploaded.
                for (TitleRig r : e.rigs) r.upload();
                e.state = State.READY;
            } catch (Throwable t) {
                releaseRigs(e);
                fail(e, t);
            }
            break;
        }
    }

    /**
     * Release every species' rig buffers and return rigging or rigged
     * entries to RESOLVED, keeping their resolved models.
     */
    static void releaseAll() {
        for (Entry e : ENTRIES) {
            synchronized (e) {
                // Entries in RESOLVING or FAILED are left alone. Entries in RESOLVED already have
                // no rigs.
                if (e.state == State.RIGGING || e.state == State.RIGGED || e.state == State.READY) {
                    // Orphan any build still running; its result must not
                    // resurrect the entry after we retire its rigs
                    e.generation++;
                    releaseRigs(e);
                    e.state = State.RESOLVED;
                }
            }
        }
    }

    private static void releaseRigs(Entry e) {
        for (TitleRig r : e.rigs) {
            try {
                r.release();
            } catch (Throwable ignored) {
            }
        }
        e.rigs = NONE;
    }

    // --- Worker: data file and fallback resolution --------------------------

    private static void resolve(Entry e) {
        try {
            List<ModelData> models = null;
            try {
                models = fromSpeciesFile(e);
            } catch (Throwable ignored) {
                // Fall through to the guessed convention rather than dropping this model entirely.
            }
            // A missing, malformed or empty data-file result all fall back to the guessed file
            // layout.
            if (models == null || models.isEmpty()) {
                models = fallback(e.species);
            }
            // TitleRig renders attachment-free models only. A species that
            // needs attachments fails instead of rendering with parts missing.
            for (ModelData md : models) {
                if (md.attachments() != null && !md.attachments().isEmpty()) {
                    throw new IllegalStateException("model attachments are not supported on the title screen");
                }
            }
            // An immutable copy is made before publishing, so the render thread never sees the
            // list change.
            e.models = List.copyOf(models);
            e.state = State.RESOLVED; // volatile write publishes models/headBone to the render thread
        } catch (Throwable t) {
            fail(e, t);
        }
    }

    // --- Render thread: warm load -------------------------------------------

    private static void warm(Entry e) {
        List<ModelData> models = e.models; // read after the volatile RESOLVED load
        Scene[] scenes = new Scene[models.size()];
        try {
            try {
                for (int i = 0; i < scenes.length; i++) {
                    ModelData md = models.get(i);
                    // SMD models load through the SMD loader directly; every
                    // other type loads through its own renderer
                    if (md.modelType() == null) throw new IllegalStateException("model data without a renderer");
                    // The loader choice is made per model, and a null scene counts as a failure,
                    // not an empty model.
                    scenes[i] = md.modelType() == PixelmonRenderingTypes.SMD
                            ? PixelmonModelLoaders.SMD.loadModel(md)
                            : md.modelType().load(md);
                    if (scenes[i] == null) throw new IllegalStateException("model did not load: " + md.model());
                }
            } finally {
                // Loading may leave buffer state behind; reset the uploader
                BufferUploader.invalidate();
            }
        } catch (Throwable t) {
            fail(e, t);
            return;
        }
        // Build the rigs off the render thread; GPU upload happens later in
        // pump(). Keyed by generation so a releaseAll mid-build discards this
        // result instead of letting it resurrect the entry
        int gen = e.generation;
        // The head bone is read once here because the data-file path may have overwritten the
        // species default.
        String head = e.headBone; // read once for the whole build
        e.state = State.RIGGING;
        CompletableFuture
                .supplyAsync(() -> {
                    TitleRig[] rigs = new TitleRig[scenes.length];
                    try {
                        for (int j = 0; j < scenes.length; j++) {
                            // Every rig uses the same clip names: the even-indexed entries of the
                            // species clip pairs.
                            rigs[j] = TitleRig.build(models.get(j), scenes[j], clipTypes(e.species), head);
                        }
                    } catch (Throwable t) {
                        // Free the ones built before the throw
                        for (TitleRig r : rigs) {
                            if (r != null) r.release();
                        }
                        throw t;
                    }
                    return rigs;
                }, Util.backgroundExecutor())
                .whenComplete((rigs, err) -> {
                    synchronized (e) {
                        // The entry was released or changed mid-build: retire
                        // the fresh rigs right away and leave the entry be
                        if (e.generation != gen || e.state != State.RIGGING) {
                            if (rigs != null) {
                                for (TitleRig r : rigs) r.release();
                            }
                            return;
                        }
                        if (err == null) {
                            e.rigs = rigs; // written before the volatile state store
                            e.state = State.RIGGED; // publish edge for the render thread's pump
                            return;
                        }
                    }
                    // fail is called outside the synchronized block; it takes the same lock
                    // itself, and a repeat failure is ignored there.
                    fail(e, err);
                });
    }

    private static String[] clipTypes(TitleSpecies s) {
        // clips is laid out as name/file pairs. For example, {"idle","idle.smd","walk","walk.smd"}
        // gives {"idle","walk"}. An odd trailing element is ignored.
        String[] out = new String[s.clips.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = s.clips[i * 2];
        }
        return out;
    }

    // --- Worker: data file resolution ---------------------------------------

    /**
     * Read the species data file and pick the locator whose predicate type
     * matches this species' locator, then {@code pixelmon:always}, then the
     * first locator. Returns {@code null} when the data file does not
     * resolve cleanly, in which case the caller falls back to the guessed
     * convention.
     */
    private static List<ModelData> fromSpeciesFile(Entry e) throws Exception {
        TitleSpecies s = e.species;
        Path path = ModList.get().getModFileById("pixelmon").getFile()
                .findResource("data", "pixelmon", "species", s.file + ".json");
        // Returning null here is not an error; the caller falls back to the guessed layout.
        if (path == null || !Files.exists(path)) return null;

        JsonObject root;
        try (Reader r = Files.newBufferedReader(path)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        }
        // Only the first form and first gender are read. A missing key throws, which the caller
        // treats as falling back.
        JsonObject form = root.getAsJsonArray("forms").get(0).getAsJsonObject();
        JsonObject gender = form.getAsJsonArray("genderProperties").get(0).getAsJsonObject();
        // The render information is taken from the palette named "none"
        JsonObject palette = null;
        for (JsonElement p : gender.getAsJsonArray("palettes")) {
            JsonObject po = p.getAsJsonObject();
            if (po.has("name") && "none".equals(po.get("name").getAsString())) { palette = po; break; }
        }
        if (palette == null) return null;
        if (palette.has("head_properties") && palette.getAsJsonObject("head_properties").has("head_bone_name")) {
            e.headBone = palette.getAsJsonObject("head_properties").get("head_bone_name").getAsString();
        }
        JsonArray locators = palette.getAsJsonArray("models");
        if (locators == null || locators.isEmpty()) return null;

        // Pick by predicate type before running any codec parse
        JsonObject chosen = null;
        JsonObject always = null;
        for (JsonElement l : locators) {
            JsonObject lo = l.getAsJsonObject();
            String type = lo.has("model_predicate") && lo.getAsJsonObject("model_predicate").has("type")
                    ? lo.getAsJsonObject("model_predicate").get("type").getAsString() : "";
            // The first match of each kind wins. An exact locator match beats pixelmon:always,
            // which beats the first entry.
            if (s.locator.equals(type) && chosen == null) chosen = lo;
            if ("pixelmon:always".equals(type) && always == null) always = lo;
        }
        if (chosen == null) chosen = always != null ? always : locators.get(0).getAsJsonObject();

        List<ModelData> out = new ArrayList<>();
        for (JsonElement m : chosen.getAsJsonArray("models")) {
            ModelData md = ModelData.MODEL_DATA_CODEC.parse(JsonOps.INSTANCE, m).result().orElse(null);
            // One model that fails to parse rejects the whole locator, so a partial model set is
            // never returned.
            if (md == null) return null;
            out.add(md);
        }
        return out;
    }

    private static List<ModelData> fallback(TitleSpecies s) {
        String folder = s.folder();
        ModelData base = ModelData.builder()
                .model(texturePath(folder + s.modelFile))
                .texture(TextureProvider.resource(texturePath(folder + "texture.png")))
                .scale(s.modelScale)
                .build();
        List<Animation> anims = new ArrayList<>();
        // The i + 1 bound keeps an odd trailing clip name from reading past the end of the array.
        for (int i = 0; i + 1 < s.clips.length; i += 2) {
            anims.add(new Animation(s.clips[i], texturePath(folder + s.clips[i + 1])));
        }
        // Default to the SMD renderer when the builder leaves the type unset
        EntityRenderer type = base.modelType() != null ? base.modelType() : PixelmonRenderingTypes.SMD;
        // The fallback path has no attachments
        List<ModelAttachment> attachments = List.of();
        // The record is rebuilt to set the renderer type and the animations, which the builder did
        // not supply.
        return List.of(new ModelData(type, base.model(), base.texture(),
                base.emissive(), base.normalMap(), base.scale(), base.rotateAngle(),
                base.movementThreshold(), base.animationIncrement(), base.offsets(),
                List.copyOf(anims), attachments));
    }

    private static ResourceWithFallback texturePath(String path) {
        return ResourceWithFallback.from(ResourceLocation.fromNamespaceAndPath("pixelmon", path)).ensureTexture();
    }
}
