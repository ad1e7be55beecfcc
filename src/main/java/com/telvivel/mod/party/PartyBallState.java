package com.telvivel.mod.party;

import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBallRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Client-side cache of each player's six party-ball display items, keyed by
 * entity id. Backed by concurrent collections so it can be written and read
 * from different threads.
 *
 * <p>Besides the items it remembers two render preferences per player:
 * whether they wear a backpack and whether their ball sash is shown at all.
 */
public final class PartyBallState {

    public static final int SLOTS = 6;
    private static final ResourceLocation EMPTY = ResourceLocation.withDefaultNamespace("air");

    /**
     * Each stored array always has SLOTS entries, with ItemStack.EMPTY in slots that have no ball.
     */
    private static final Map<Integer, ItemStack[]> SASHES = new ConcurrentHashMap<>();
    private static final Set<Integer> PACKED = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> HIDDEN = ConcurrentHashMap.newKeySet();

    private PartyBallState() {}

    public static void accept(int entityId, List<ResourceLocation> balls,
                              boolean wearsBackpack, boolean showStrap) {
        if (wearsBackpack) PACKED.add(entityId); else PACKED.remove(entityId);
        // HIDDEN holds the opt-outs, so an entity never seen reads as shown.
        if (showStrap) HIDDEN.remove(entityId); else HIDDEN.add(entityId);

        // With the sash hidden or no balls given, the items are dropped while the backpack and
        // visibility flags above are still kept.
        if (!showStrap || balls == null || balls.isEmpty()) {
            SASHES.remove(entityId);
            return;
        }
        ItemStack[] out = new ItemStack[SLOTS];
        boolean any = false;
        for (int i = 0; i < SLOTS; i++) {
            out[i] = ItemStack.EMPTY;
            // Lists shorter than SLOTS leave the trailing slots empty, and entries past SLOTS are
            // ignored.
            ResourceLocation id = i < balls.size() ? balls.get(i) : null;
            if (id == null || EMPTY.equals(id)) continue;
            // Lookup is by path only, so the namespace of the id plays no part.
            PokeBall ball = PokeBallRegistry.getPokeBall(id.getPath())
                    .getValue().orElse(null);
            if (ball == null) continue;
            ItemStack stack = ball.getBallItem();
            if (stack != null && !stack.isEmpty()) {
                out[i] = stack;
                any = true;
            }
        }
        // A list made only of air or unknown balls stores nothing, so of() returns null and the
        // layer skips the player.
        if (any) {
            SASHES.put(entityId, out);
        } else {
            SASHES.remove(entityId);
        }
    }

    /** True when the player wants their ball sash drawn (default). */
    public static boolean sashShown(int entityId) {
        return !HIDDEN.contains(entityId);
    }

    /** True when the player wears a backpack. */
    public static boolean wearsBackpack(int entityId) {
        return PACKED.contains(entityId);
    }

    /** The six held balls for a player, or null if none to render. */
    public static ItemStack[] of(int entityId) {
        return SASHES.get(entityId);
    }

    public static void clearAll() {
        SASHES.clear();
        PACKED.clear();
        HIDDEN.clear();
    }

    /** Drops a leaving entity's entries on the client side. */
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Server-side leave events share this handler and must not clear client entries.
        if (!event.getLevel().isClientSide()) return;
        int id = event.getEntity().getId();
        SASHES.remove(id);
        PACKED.remove(id);
        HIDDEN.remove(id);
    }

    /** Clears the whole cache on disconnect. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }
}
