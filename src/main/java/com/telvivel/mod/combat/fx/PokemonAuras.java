package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractBaseEntity;
import com.telvivel.mod.combat.halloffame.HallStatueClientEntity;
import com.telvivel.mod.emote.partner.EmotePartnerGestures;
import com.telvivel.mod.rig.BodyVolume;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Client-side Pokémon auras: the phantom storm fog and particles, volcanic auras and fused anomaly
 *  auras. Both render passes read one shared per-frame entity scan (see `scan`). */
public final class PokemonAuras {

    /** Square-distance cull and detail range, measured from the camera. */
    private static final double CULL_RANGE_SQ = 4096.0;          // 64²
    /**
     * Within 32 blocks of the camera an aura gets full detail; beyond that, up to the 64-block
     * cull range, it is drawn with less.
     */
    private static final double LOD_RANGE_SQ = 1024.0;           // 32²
    private static final float REACH_TO_WIDTH = 2.0f; // reach is a radius, the footprint a width
    private static final float REACH_CEILING = 1.75f; // reach widens the footprint at most this much
    /** How many blocks below the body the phantom fog probes for ground. */
    private static final int PHANTOM_GROUND_REACH = 6;
    /**
     * National dex number compared against the species dex in `isWonKing`.
     */
    private static final int CERULEDGE = 937;

    private record Size(float scale, float bodyHeight) {}

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /**
     * Scratch matrices and vectors reused every frame so that deferring a paint allocates nothing;
     * they only ever hold the most recent capture.
     */
    private static final org.joml.Matrix4f DEFER_POSE = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f DEFER_VIEW = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f DEFER_PROJ = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f SAVED_PROJ = new org.joml.Matrix4f();
    private static final org.joml.Vector3f DEFER_LEFT = new org.joml.Vector3f();
    private static final org.joml.Vector3f DEFER_UP = new org.joml.Vector3f();
    private static net.minecraft.world.phys.Vec3 deferCam;
    private static float deferTick;
    /**
     * Set by `deferUnderShaders` and cleared by the next `paintOverShaders`, so one capture feeds
     * at most one late paint.
     */
    private static boolean deferred;
    /**
     * Latches on the first failed late paint and is never reset, so deferral stays off for the
     * rest of the session.
     */
    private static boolean paintFailed;

    private PokemonAuras() {}

    /** Under shader packs: captures this frame's matrices and camera for a later paint. False when
     *  shaders are off or a late paint has failed before. */
    public static boolean deferUnderShaders(org.joml.Matrix4f fxPose, net.minecraft.world.phys.Vec3 cam,
                                            org.joml.Vector3f camLeft, org.joml.Vector3f camUp,
                                            float partialTick) {
        if (paintFailed || !SpiritSky.shadersOn()) return false;
        DEFER_POSE.set(fxPose);
        // The model-view and projection are captured too, because by the time the shader pack has
        // finished they no longer describe this frame's camera.
        DEFER_VIEW.set(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix());
        DEFER_PROJ.set(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        deferCam = cam;
        DEFER_LEFT.set(camLeft);
        DEFER_UP.set(camUp);
        deferTick = partialTick;
        deferred = true;
        return true;
    }

    public static boolean deferredThisFrame() { return deferred; }

    /** Paints the deferred fog layer (`STORM_FOG`) and then the light layer (`FX_ADDITIVE`) over the
     *  shader pack's output, using the matrices captured by `deferUnderShaders`. */
    public static void paintOverShaders() {
        if (!deferred) return;
        // Cleared before the early returns below, so a capture that is skipped is never painted on
        // a later frame.
        deferred = false;
        Minecraft mc = Minecraft.getInstance();
        if (paintFailed || mc.level == null) return;
        // Paint straight into the main target without changing the viewport, on top of what the
        // shader pack has produced.
        mc.getMainRenderTarget().bindWrite(false);
        SAVED_PROJ.set(RenderSystem.getProjectionMatrix());
        com.mojang.blaze3d.vertex.VertexSorting saved = RenderSystem.getVertexSorting();
        // DISTANCE_TO_ORIGIN matches the captured view, which is relative to the camera; the
        // previous sorting is saved and put back in the finally block.
        RenderSystem.setProjectionMatrix(DEFER_PROJ,
                com.mojang.blaze3d.vertex.VertexSorting.DISTANCE_TO_ORIGIN);
        org.joml.Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        // Pushed before it is overwritten, so the popMatrix in the finally block restores the
        // caller's view even if painting throws.
        view.set(DEFER_VIEW);
        RenderSystem.applyModelViewMatrix();
        // Kept so the geometry helper can be pointed back at the caller's pose once painting is
        // done.
        org.joml.Matrix4f previous = FxGeometry.viewMatrix();
        FxGeometry.begin(DEFER_POSE);
        // Both layers, each its own batch: the fog (`StormRenderTypes`) then the light (`FxRenderTypes`).
        try {
            net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            try {
                com.mojang.blaze3d.vertex.VertexConsumer fog = buffers.getBuffer(StormRenderTypes.STORM_FOG);
                renderFog(fog, deferCam, DEFER_LEFT, DEFER_UP, deferTick);
                SupportStreamFx.renderFog(
                        fog, deferCam, DEFER_LEFT, DEFER_UP, deferTick);
            } finally {
                // Each batch is flushed in its own finally, so one failing layer still ends its
                // batch and leaves nothing half-built in the shared buffer source.
                buffers.endBatch(StormRenderTypes.STORM_FOG);
            }
            try {
                com.mojang.blaze3d.vertex.VertexConsumer fx = buffers.getBuffer(FxRenderTypes.FX_ADDITIVE);
                render(fx, deferCam, DEFER_LEFT, DEFER_UP, deferTick);
                ChampionCrowns.render(fx, deferCam, DEFER_LEFT, DEFER_UP, deferTick);
                PlayerAuras.renderStatues(fx, deferCam, DEFER_LEFT, DEFER_UP, deferTick);
                SupportStreamFx.render(
                        fx, deferCam, DEFER_LEFT, DEFER_UP, deferTick);
            } finally {
                buffers.endBatch(FxRenderTypes.FX_ADDITIVE);
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; Errors still propagate, although the finally block
            // below restores the render state either way.
            paintFailed = true; // stand down, never repeat a crashing late paint
            LOGGER.error("Pokemon auras stood down over shader packs after a render error", e);
        } finally {
            // restore the view, model-view and projection state that was active before the paint
            FxGeometry.begin(previous);
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(SAVED_PROJ, saved);
        }
    }

    // ======== PHANTOM / LEGENDARY STORM FOG ========

    /** Per-phantom storm state, keyed by entity id. Entries for phantoms not seen this pass are dropped. */
    private static final java.util.Map<Integer, PhantomAuras.State> PHANTOMS = new java.util.HashMap<>();
    private static final java.util.Set<Integer> PHANTOMS_SEEN = new java.util.HashSet<>();

    /** The phantom-fog pass for every phantom form in range and on screen. */
    public static void renderFog(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
                                 org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            PHANTOMS.clear();
            return;
        }

        // Wall-clock time converted to 20 units per second (one per 50 ms tick). Taking the modulo
        // 2^23 ms first keeps the value small enough for float precision; the clock therefore
        // wraps roughly every 2.3 hours.
        float clock = (net.minecraft.Util.getMillis() % 8_388_608L) / 50f;

        // Cleared before the loop so that the retainAll at the end removes the state of every
        // phantom that has left range or the level.
        PHANTOMS_SEEN.clear();
        scan(mc); // shared per-frame entity scan
        for (int i = 0; i < SCAN_MONS.size(); i++) {
            if (!SCAN_PHANTOM.get(i)) continue;
            AbstractBaseEntity mon = SCAN_MONS.get(i);
            Pokemon pokemon = SCAN_POKEMON.get(i);
            // Requested before the distance cull, so the measured reach is still being gathered
            // for bodies that are just out of range.
            BodyVolume.want(mon.getId());
            Vec3 at = drawnAt(mon, partialTick);
            double distSq = cam.distanceToSqr(at);
            if (distSq > CULL_RANGE_SQ) continue;
            PHANTOMS_SEEN.add(mon.getId());
            // A per-entity phase taken from the UUID, between 0 and about 64 units × 37, so nearby
            // phantoms do not animate in step.
            float age = clock + ((mon.getUUID().hashCode() & 0xFFFF) / 1024f) * 37f;
            PhantomAuras.State st = PHANTOMS.computeIfAbsent(mon.getId(), k -> new PhantomAuras.State());
            // The ground and light probe runs only when the state reports that an update is due,
            // not on every frame.
            if (st.update(age, at.x, at.z)) probe(mc.level, mon, at, st);
            Size size = size(mon, pokemon);
            // Culling happens after the state update, so a phantom coming back on screen already
            // has fresh ground and light values.
            if (!onScreen(at, size)) continue; // state stays updated, drawing is skipped off screen
            PhantomAuras.renderFog(buffer, cam, camLeft, camUp, at, age, distSq <= LOD_RANGE_SQ,
                    size.scale(), size.bodyHeight(), inkOf(pokemon), st,
                    PokeAuraPieces.hidden(mon.getId()));
        }
        PHANTOMS.keySet().retainAll(PHANTOMS_SEEN);
    }

    /** Refreshes a phantom's ground and light: searches down from just above its feet for the first
     *  collision surface not above `at.y + 0.5`, within `PHANTOM_GROUND_REACH` blocks, and samples the
     *  raw brightness at the body. Runs only when the state asks for an update. */
    private static void probe(net.minecraft.client.multiplayer.ClientLevel level, AbstractBaseEntity mon,
                              Vec3 at, PhantomAuras.State st) {
        // NaN means no ground was found; it stays NaN in water and when the search finds no
        // surface within the reach.
        st.ground = Double.NaN;
        if (!mon.isInWater()) { // in water there is no ground to rest on
            net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
            int x = net.minecraft.util.Mth.floor(at.x), z = net.minecraft.util.Mth.floor(at.z);
            // Starts half a block above the feet, so slabs and partial blocks the body stands in
            // are found. Example: at.y = 64.3 gives top 64, and the search covers y = 64 down to
            // 58.
            int top = net.minecraft.util.Mth.floor(at.y + 0.5);
            for (int y = top; y >= top - PHANTOM_GROUND_REACH; y--) {
                p.set(x, y, z);
                net.minecraft.world.phys.shapes.VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
                if (shape.isEmpty()) continue; // non-colliding blocks are not ground
                double surface = y + shape.max(net.minecraft.core.Direction.Axis.Y);
                // Skips colliding blocks whose top lies above the body, such as an overhang in the
                // start block, and keeps searching further down.
                if (surface <= at.y + 0.5) {
                    st.ground = surface;
                    break;
                }
            }
        }
        // Raw brightness (0 to 15), darkened by the sky, scaled to 0 to 1.
        st.lum = level.getRawBrightness(
                net.minecraft.core.BlockPos.containing(at.x, at.y + 0.5, at.z), level.getSkyDarken()) / 15f;
    }

    // ======== AURA RENDER ========

    public static void render(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
                              org.joml.Vector3f camLeft, org.joml.Vector3f camUp, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        float clock = (net.minecraft.Util.getMillis() % 8_388_608L) / 50f;

        scan(mc); // one entity walk serves all aura kinds below
        for (int i = 0; i < SCAN_MONS.size(); i++) {
            AbstractBaseEntity mon = SCAN_MONS.get(i);
            Pokemon pokemon = SCAN_POKEMON.get(i);
            boolean volcanic = SCAN_VOLCANIC.get(i);
            boolean phantom = SCAN_PHANTOM.get(i);
            // Anomaly membership comes from a separate client set rather than from the scan, so
            // any Pixelmon body in the scan can carry it.
            boolean anomaly = AnomalyAuraClient.contains(mon.getId());
            if (!volcanic && !phantom && !anomaly) continue;

            BodyVolume.want(mon.getId());
            Vec3 at = drawnAt(mon, partialTick);
            double distSq = cam.distanceToSqr(at);
            if (distSq > CULL_RANGE_SQ) continue;

            boolean detail = distSq <= LOD_RANGE_SQ;
            float phase = (mon.getUUID().hashCode() & 0xFFFF) / 1024f;
            float age = clock + phase * 37f;
            // Example: a horizontal speed of 0.125 blocks per tick gives a motion of 0.5; from
            // 0.25 upward it is 1.
            float motion = net.minecraft.util.Mth.clamp( // horizontal speed mapped to 0..1
                    (float) mon.getDeltaMovement().horizontalDistance() * 4f, 0f, 1f);

            Size size = size(mon, pokemon);
            if (!onScreen(at, size)) continue;

            float bodyHeight = size.bodyHeight();
            float scale = size.scale();

            int hidden = PokeAuraPieces.hidden(mon.getId());

            if (volcanic) VolcanicAuras.render(buffer, cam, camLeft, camUp, at, age, motion,
                    detail, scale, hidden, shiny(pokemon));
            if (phantom) {
                // Null until the fog pass has created the state this frame, or while it is out of
                // fog range; in that case the phantom layer is skipped.
                PhantomAuras.State st = PHANTOMS.get(mon.getId()); // created by the fog pass
                if (st != null) PhantomAuras.render(buffer, cam, camLeft, camUp, at, age, detail, scale,
                        bodyHeight, inkOf(pokemon),
                        st, isWonKing(mon, pokemon), hidden);
            }

            if (anomaly) {
                List<String> types = typesOf(pokemon);
                if (!types.isEmpty()) {
                    String tA = types.get(0);
                    // Fusing a type with itself gives a single type's profile.
                    String tB = types.size() > 1 ? types.get(1) : tA; // single type: both slots the same
                    AnomalyAuraFusion.Profile profile = AnomalyAuraFusion.profile(tA, tB);
                    FusedAuras.render(buffer, cam, camLeft, camUp, at, profile, age, motion, detail, scale, bodyHeight, hidden);
                }
            }
        }
    }

    /** Where the body is currently drawn: interpolated position plus any emote visual offset. */
    private static Vec3 drawnAt(AbstractBaseEntity mon, float partialTick) {
        return mon.getPosition(partialTick).add(EmotePartnerGestures.visualOffset(mon.getId(), partialTick));
    }

    /** Frustum gate for the whole aura: from the ground probe depth below the feet up to the aura's
     *  tallest point, with horizontal padding scaled by the body. */
    private static boolean onScreen(Vec3 at, Size size) {
        // The box reaches 8 blocks below the feet: the 6-block ground probe depth plus 2. Example:
        // scale 1 and height 2 give a padding of 2.5 + 4 + 3 = 9.5 blocks.
        double pad = size.scale() * 2.5 + size.bodyHeight() * 2.0 + 3.0;
        return FxGeometry.visible(at.x - pad, at.y - 6.0 - 2.0, at.z - pad,
                at.x + pad, at.y + size.bodyHeight() * 3.0 + 4.0, at.z + pad);
    }

    // ======== ONE SCAN, THREE CONSUMERS ========
    //
    // `scan()` classifies each visible Pixelmon body once per frame into flat lists; `renderFog`,
    // `render` and `bearers` all read the cached result.

    private static final java.util.List<AbstractBaseEntity> SCAN_MONS = new java.util.ArrayList<>();
    private static final java.util.List<com.pixelmonmod.pixelmon.api.pokemon.Pokemon> SCAN_POKEMON =
            new java.util.ArrayList<>();
    private static final java.util.BitSet SCAN_PHANTOM = new java.util.BitSet();
    private static final java.util.BitSet SCAN_VOLCANIC = new java.util.BitSet();
    /** Every visible living non-player body, Pixelmon included. */
    private static final java.util.List<net.minecraft.world.entity.LivingEntity> SCAN_BEARERS =
            new java.util.ArrayList<>();

    private static net.minecraft.client.multiplayer.ClientLevel scanLevel;
    private static int scanFrame;

    /** Walks `entitiesForRendering` at most once per (level, frame), so callers can query in any order. */
    private static void scan(Minecraft mc) {
        int fid = FxEngine.frame();
        // The frame id alone is not enough, because a level change within the same frame number
        // must also force a rescan. A null level never counts as cached.
        if (scanLevel == mc.level && scanFrame == fid && scanLevel != null) return;
        scanLevel = mc.level;
        scanFrame = fid;
        SCAN_MONS.clear();
        SCAN_POKEMON.clear();
        SCAN_PHANTOM.clear();
        SCAN_VOLCANIC.clear();
        SCAN_BEARERS.clear();
        if (mc.level == null) return;
        for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
            // Players are never bearers. Invisible bodies, dead bodies and bodies hidden by the
            // self-view rule are skipped before any list is filled.
            if (e instanceof net.minecraft.world.entity.player.Player
                    || !(e instanceof net.minecraft.world.entity.LivingEntity living)
                    || !living.isAlive() || living.isInvisible()
                    || com.telvivel.mod.client.SelfView.hidden(mc, living)) continue;
            SCAN_BEARERS.add(living);
            if (!(e instanceof AbstractBaseEntity mon)) continue;
            Pokemon pokemon = mon.getPokemon();
            if (pokemon == null) continue;
            // The index is shared by SCAN_MONS, SCAN_POKEMON and both bitsets, so the lists must
            // always be appended together.
            int i = SCAN_MONS.size();
            SCAN_MONS.add(mon);
            SCAN_POKEMON.add(pokemon);
            if (isPhantom(pokemon)) SCAN_PHANTOM.set(i);
            if (isVolcanic(pokemon)) SCAN_VOLCANIC.set(i);
        }
    }

    /** Drops the cached scan, its entity references and the form mark cache. */
    static void clearScan() {
        scanLevel = null;
        SCAN_MONS.clear();
        SCAN_POKEMON.clear();
        SCAN_PHANTOM.clear();
        SCAN_VOLCANIC.clear();
        SCAN_BEARERS.clear();
        // The form cache holds references to form objects, so it is dropped here along with the
        // entity references.
        FORM_MARKS.clear();
    }

    /** The visible living non-player bodies from the shared scan. */
    static java.util.List<net.minecraft.world.entity.LivingEntity> bearers() {
        scan(Minecraft.getInstance());
        return SCAN_BEARERS;
    }

    // ======== PER-ENTITY HELPERS ========

    /** Visual scale and body height for one body. Giants use scale 1; other Pixelmon scales are
     *  clamped, and unreadable ones fall back to 1. */
    private static Size size(AbstractBaseEntity mon, com.pixelmonmod.pixelmon.api.pokemon.Pokemon pokemon) {
        float mul = mon.getPixelmonScale();
        // Giants ignore their Pixelmon scale. A scale of 0.01 or less is treated as unreadable and
        // becomes 1; any other scale is clamped to 0.35 to 4.
        if (WorldBossGiant.isGiant(mon)) mul = 1f;
        else if (mul > 0.01f) mul = net.minecraft.util.Mth.clamp(mul, 0.35f, 4f);
        else mul = 1f;
        // hitbox width, corrected by the species model span
        float gw = mon.getBbWidth() * mul * ModelSpan.correction(pokemon);
        // a measured reach widens the footprint, bounded by the hitbox width and REACH_CEILING times it
        double reach = BodyVolume.reach(mon.getId());
        // Example: hitbox width 1.0 and reach 0.7 give 1.4, which is inside the allowed range of
        // 1.0 to 1.75, so the width becomes 1.4. A reach of 0 or less leaves the width unchanged.
        if (reach > 0) gw = net.minecraft.util.Mth.clamp(
                (float) reach * REACH_TO_WIDTH, gw, gw * REACH_CEILING);
        float bodyHeight = mon.getBbHeight() * mul;
        // Width is normalised against 0.6, so a width of 0.6 gives scale 1; the result is clamped
        // to 0.45 to 6.
        return new Size(net.minecraft.util.Mth.clamp(gw / 0.6f, 0.45f, 6f), bodyHeight);
    }

    /** Cached form marks per form instance, so the form name is only lowercased and searched once. */
    private static final it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap<
            com.pixelmonmod.pixelmon.api.pokemon.species.Stats> FORM_MARKS =
            new it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap<>();
    /** ≥ 0 == cached marks (0 = plain); −1 == not cached. */
    static { FORM_MARKS.defaultReturnValue((byte) -1); }
    /**
     * Bit flags combined in one byte, so a single cache lookup answers the phantom, volcanic and
     * mega checks.
     */
    private static final byte FORM_PHANTOM = 1, FORM_VOLCANIC = 2, FORM_MEGA = 4;

    /** Returns the form's marks, or 0 when the form is missing or unreadable. */
    private static byte marksOf(com.pixelmonmod.pixelmon.api.pokemon.Pokemon pokemon) {
        com.pixelmonmod.pixelmon.api.pokemon.species.Stats form;
        try {
            form = pokemon.getForm();
        } catch (Throwable ignored) {
            return 0;
        }
        if (form == null) return 0; // nothing to cache for a missing form
        // Entries are keyed by object identity; a form object that compares equal but is a
        // different instance gets its own entry.
        byte cached = FORM_MARKS.getByte(form);
        if (cached >= 0) return cached;
        try {
            String key = form.getName().toLowerCase(java.util.Locale.ROOT);
            byte m = 0;
            if (key.contains("phantom")) m |= FORM_PHANTOM;
            if (key.contains("volcanic")) m |= FORM_VOLCANIC;
            if (key.contains("mega")) m |= FORM_MEGA;
            FORM_MARKS.put(form, m);
            return m;
        } catch (Throwable ignored) {
            return 0; // an unreadable form counts as plain and is not cached
        }
    }

    private static boolean isPhantom(com.pixelmonmod.pixelmon.api.pokemon.Pokemon pokemon) {
        return (marksOf(pokemon) & FORM_PHANTOM) != 0;
    }

    private static boolean isWonKing(AbstractBaseEntity mon, com.pixelmonmod.pixelmon.api.pokemon.Pokemon pokemon) {
        try {
            // The dex must match, and the body must also either have an owner or be in the hall
            // dimension. Any failure to read counts as false.
            return pokemon.getSpecies().getDex() == CERULEDGE
                    && (mon.getOwnerUUID() != null || HallStatueClientEntity.HALL.equals(mon.level().dimension()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The phantom storm's ink colour, by dex number, mega form and shininess. */
    private static int inkOf(com.pixelmonmod.pixelmon.api.pokemon.Pokemon pokemon) {
        try {
            // The same fallback ink is used when the form is missing and when reading fails.
            if (pokemon.getForm() == null) return 0xFF54F1FF; // default ink
            boolean mega = (marksOf(pokemon) & FORM_MEGA) != 0;
            return PhantomAuras.inkOf(pokemon.getSpecies().getDex(), mega, pokemon.isShiny());
        } catch (Throwable ignored) {
            return 0xFF54F1FF;
        }
    }

    private static boolean shiny(com.pixelmonmod.pixelmon.api.pokemon.Pokemon pokemon) {
        try {
            return pokemon.isShiny();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isVolcanic(com.pixelmonmod.pixelmon.api.pokemon.Pokemon pokemon) {
        return (marksOf(pokemon) & FORM_VOLCANIC) != 0;
    }

    /** Up to two distinct lowercase type names of the form, in form order, keeping only types with a
     *  non-plain fusion nature or "normal". */
    private static java.util.List<String> typesOf(com.pixelmonmod.pixelmon.api.pokemon.Pokemon pokemon) {
        java.util.List<String> result = new java.util.ArrayList<>(2);
        try {
            for (net.minecraft.core.Holder<com.pixelmonmod.pixelmon.api.pokemon.type.Type> t
                    : pokemon.getForm().getTypes()) {
                String id = t.value().name().getString().toLowerCase(java.util.Locale.ROOT);
                if (AnomalyAuraFusion.natureOf(id) != AnomalyAuraFusion.Nature.PLAIN
                        || id.equals("normal")) {
                    if (!result.contains(id)) result.add(id);
                }
                // Stops after two types are accepted; later types of the form are never checked.
                if (result.size() == 2) break;
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

}
