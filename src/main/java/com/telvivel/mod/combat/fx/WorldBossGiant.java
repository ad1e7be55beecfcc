package com.telvivel.mod.combat.fx;

import com.pixelmonmod.pixelmon.api.config.PixelmonConfigProxy;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.client.ClientProxy;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.mod.rig.GlobalGesture;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Client-only render and tick helpers for the arena giant: who counts as the giant, how it is
 * drawn, sized, turned and animated. All state is static and keyed by entity id.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class WorldBossGiant {
    // Without live arena state, an unowned arena Pixelmon above this scale counts as the giant
    private static final float MIN_SCALE = 1.1f;
    private static final float TURN = 0.25f;
    private static final Int2DoubleOpenHashMap CLOCK = new Int2DoubleOpenHashMap();
    private static final Int2FloatOpenHashMap DISPLAY = new Int2FloatOpenHashMap();
    private static int fallbackId = -1;
    private static Level seenLevel;
    /**
     * Held as fields so unregister receives the very same listener instances that were added; a
     * fresh method reference would not match.
     */
    private static final Consumer<EntityTickEvent.Pre> TICK_PRE = WorldBossGiant::onEntityTickPre;
    private static final Consumer<EntityTickEvent.Post> TICK_POST = WorldBossGiant::onEntityTickPost;
    private static boolean listening;

    private WorldBossGiant() {}

    public static boolean isGiant(Entity e) {
        if (e == null) return false;
        // While arena state is live its giant id is the only answer; the scale heuristic applies
        // only otherwise.
        if (WorldBossArenaState.live()) return e.getId() == WorldBossArenaState.giantId();
        return fallback(e);
    }

    public static PixelmonEntity current() {
        Level level = Minecraft.getInstance().level;
        if (level == null) return null;
        // A negative id means no giant is known, so the level lookup is skipped.
        int id = WorldBossArenaState.live() ? WorldBossArenaState.giantId() : fallbackId;
        if (id < 0) return null;
        Entity e = level.getEntity(id);
        // The id alone is not trusted: the entity must still be a live Pixelmon that passes
        // isGiant now.
        return e instanceof PixelmonEntity p && !p.isRemoved() && isGiant(p) ? p : null;
    }

    /** The giant is always drawn; any other Pixelmon only while a battle is running in the arena
     *  or the tutorial dimension. */
    public static boolean alwaysDraw(PixelmonEntity e) {
        if (isGiant(e)) return true;
        return (WorldBossArenaState.inArena(e.level()) || inTutorial(e.level()))
                && ClientProxy.battleManager != null
                && !ClientProxy.battleManager.battleEnded();
    }

    private static boolean inTutorial(Level level) {
        return level != null
                && "primecombat".equals(level.dimension().location().getNamespace())
                && "tutorial".equals(level.dimension().location().getPath());
    }

    /** Render offset of the giant: the arena pivot distance along its interpolated body yaw. */
    public static Vec3 drawOffset(Entity e, float partial) {
        float pivot = WorldBossArenaState.pivot();
        // A zero pivot or a non-giant gives no offset, so other entities render unchanged.
        if (pivot == 0.0f || !isGiant(e)) return Vec3.ZERO;
        float yaw = e instanceof LivingEntity le
                ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : e.getYRot();
        double r = Math.toRadians(yaw);
        // Uses the same interpolated body yaw as rendering; at yaw 0 and pivot 2 the offset is (0,
        // 0, 2), at yaw 90 it is (-2, 0, 0).
        return new Vec3(-Math.sin(r) * pivot, 0.0, Math.cos(r) * pivot);
    }

    /** The giant's animation clock, advanced once per client tick. */
    public static double clock(PixelmonEntity e) {
        // Ids never ticked read as the map's default value of 0.
        return CLOCK.get(e.getId());
    }

    public static boolean isGiantId(int entityId) {
        if (entityId < 0) return false;
        Level level = Minecraft.getInstance().level;
        return level != null && isGiant(level.getEntity(entityId));
    }

    /** Visible width: the larger of the bounding box and the scaled species width. */
    public static double volumeWidth(PixelmonEntity e) {
        double w = e.getBbWidth();
        Stats form = e.getForm();
        if (form == null) return w;
        // Matches the 1.3 factor used for the hitbox in box, so width and hitbox agree.
        double k = PixelmonConfigProxy.getGraphics().isScaleModelsUp() ? 1.3 : 1.0;
        return Math.max(w, form.getDimensions().getWidth() * k * e.getPixelmonScale());
    }

    private static boolean fallback(Entity e) {
        return e instanceof PixelmonEntity p && WorldBossArenaState.inArena(p.level())
                && p.getPixelmonScale() > MIN_SCALE && !p.hasOwner();
    }

    // Attaches the entity tick listeners only while a boss is present or the player is in the arena.
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Level level = Minecraft.getInstance().level;
        boolean wanted = level != null && (WorldBossArenaState.present() || WorldBossArenaState.inArena(level));
        // Listeners are added or removed only when the wanted state changes, never twice in a row.
        if (wanted == listening) return;
        listening = wanted;
        if (wanted) {
            NeoForge.EVENT_BUS.addListener(TICK_PRE);
            NeoForge.EVENT_BUS.addListener(TICK_POST);
        } else {
            NeoForge.EVENT_BUS.unregister(TICK_PRE);
            NeoForge.EVENT_BUS.unregister(TICK_POST);
        }
    }

    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        if (!e.level().isClientSide() || !(e instanceof PixelmonEntity)) return;
        if (!isGiant(e)) return;
        // Remembers the heuristic giant so current() can find it without live state.
        if (!WorldBossArenaState.live()) fallbackId = e.getId();
        // The giant is kept grounded on the client every tick.
        e.setOnGround(true);
    }

    public static void onEntityTickPost(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        if (!e.level().isClientSide() || !(e instanceof PixelmonEntity giant)) return;
        if (!isGiant(giant)) return;
        box(giant);
        turn(giant);
        // Larger giants animate slower: 1/sqrt(scale), clamped to [0.3, 1]
        float s = giant.getPixelmonScale();
        // Scale 4 gives 0.5; scale 0.5 gives 1.41, clamped to 1; scale 100 gives 0.1, clamped to
        // 0.3. A zero or negative scale avoids the division and uses 1.
        double factor = s > 0.0f ? Math.max(0.3, Math.min(1.0, 1.0 / Math.sqrt(s))) : 1.0;
        // Gestures can scale the clock further
        factor *= GlobalGesture.clockScale(giant);
        int id = giant.getId();
        // Added after box and turn so the clock advances once per giant tick.
        CLOCK.put(id, CLOCK.get(id) + factor);
    }

    // Giant hitbox: the size broadcast by the arena state when live, otherwise the scaled species size
    private static void box(PixelmonEntity e) {
        float w;
        float h;
        if (WorldBossArenaState.live() && WorldBossArenaState.giantId() == e.getId()) {
            w = WorldBossArenaState.boxW();
            h = WorldBossArenaState.boxH();
        } else {
            Stats form = e.getForm();
            if (form == null) return;
            float k = PixelmonConfigProxy.getGraphics().isScaleModelsUp() ? 1.3f : 1.0f;
            float s = e.getPixelmonScale();
            w = (float) form.getDimensions().getWidth() * k * s;
            h = (float) form.getDimensions().getHeight() * k * s;
        }
        // Non-positive sizes, from broadcast state or species data, leave the current box
        // untouched.
        if (w <= 0.0f || h <= 0.0f) return;
        // The 0.01 tolerance avoids rebuilding the box every tick over float rounding.
        if (Math.abs(e.getBbHeight() - h) > 0.01f || Math.abs(e.getBbWidth() - w) > 0.01f) {
            e.setDimensions(EntityDimensions.fixed(w, h));
            e.setPos(e.getX(), e.getY(), e.getZ()); // re-park the freshly sized bounding box
        }
    }

    /** Smoothed body turn: head and body move together toward the entity's yaw, closing TURN of
     *  the remaining gap each tick. */
    private static void turn(PixelmonEntity e) {
        int id = e.getId();
        float target = e.getYRot();
        // A first tick starts at the target yaw, so there is no turn from 0.
        float prev = DISPLAY.containsKey(id) ? DISPLAY.get(id) : target;
        // wrapDegrees takes the short way round: from 350 to 10 the gap is +20, so display becomes
        // 355 with TURN 0.25.
        float display = prev + Mth.wrapDegrees(target - prev) * TURN;
        DISPLAY.put(id, display);
        e.yBodyRotO = prev; // rendering interpolates from prev to display
        e.yHeadRotO = prev;
        // Head follows the body exactly
        e.yBodyRot = display;
        e.yHeadRot = display;
    }

    public static void tick() {
        Level level = Minecraft.getInstance().level;
        // A level change only clears state this tick; pruning starts on the next one.
        if (level != seenLevel) { // world left / new level: the ids die with the old one
            seenLevel = level;
            clear();
            return;
        }
        if (level == null) return;
        IntIterator it = CLOCK.keySet().iterator();
        while (it.hasNext()) if (level.getEntity(it.nextInt()) == null) it.remove();
        it = DISPLAY.keySet().iterator();
        while (it.hasNext()) if (level.getEntity(it.nextInt()) == null) it.remove();
        // Forgets the heuristic giant once it is no longer in the level.
        if (fallbackId >= 0 && level.getEntity(fallbackId) == null) fallbackId = -1;
    }

    /** Leaving every world / disconnect: clocks keyed by reusable entity ids must not leak */
    public static void clearAll() {
        seenLevel = null;
        clear();
    }

    private static void clear() {
        CLOCK.clear();
        DISPLAY.clear();
        fallbackId = -1;
    }
}
