package com.telvivel.mod.combat;

import com.telvivel.mod.network.S2C_WarbandPositionsPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client mirror of the server's warband position snapshots, one entry per mate
 * with its dimension.
 */
public final class WarbandPositions {

    /** Most mates kept from one snapshot; any beyond this are dropped. */
    public static final int MAX_MATES = 7;

    /** No update within this window ⇒ the snapshot is stale, render nothing. */
    private static final long STALE_MS = 3_000L;

    /** Seven distinct hues — the mate at slot N always uses color(N). */
    private static final int[] COLORS = {
        0xFF00E5FF, 0xFFFF3DF5, 0xFFFFC400, 0xFF76FF03,
        0xFFFF8A00, 0xFF9C6BFF, 0xFFF5F5F5,
    };

    /**
     * Pet-slot tints: the mate's hue rotated 25° on the color wheel and
     * lightened, so the pet marker inherits its owner's colour family
     * while reading as a distinct, brighter marker beside the player's.
     */
    private static final float PET_HUE_SHIFT = 0.06944445f; // 25° of the wheel
    private static final float PET_LIGHTEN = 0.2f;
    private static final int[] PET_COLORS = new int[COLORS.length];

    static {
        // Built once at class load so petColor is an array lookup; PET_COLORS[i] is always the
        // tint of COLORS[i], so both tables share slot indices.
        for (int i = 0; i < COLORS.length; i++) PET_COLORS[i] = petTint(COLORS[i]);
    }

    /** Latest snapshot (≤7 entries, in slot order). Replaced wholesale. */
    private static volatile List<S2C_WarbandPositionsPacket.Mate> mates = List.of();

    /** Client time of the last packet — staleness gate for the whole layer. */
    private static volatile long lastUpdateMs;

    private WarbandPositions() {}

    /** Replace the snapshot (truncated to {@link #MAX_MATES}). */
    public static void accept(List<S2C_WarbandPositionsPacket.Mate> snapshot) {
        if (snapshot == null) snapshot = List.of();
        // Keeps the first seven in server order, so a mate's slot is its index in this list and
        // the same as its colour index.
        if (snapshot.size() > MAX_MATES) snapshot = snapshot.subList(0, MAX_MATES);
        // The immutable copy also detaches the subList view, so readers of the volatile field
        // never see the list change under them.
        mates = List.copyOf(snapshot);
        // Stamped on every packet, including an empty one, so an empty snapshot still counts as
        // fresh.
        lastUpdateMs = System.currentTimeMillis();
    }

    public static List<S2C_WarbandPositionsPacket.Mate> mates() {
        return mates;
    }

    /** True when the snapshot is old enough that the warband should no longer render. */
    public static boolean stale() {
        // After clearAll the stamp is 0, so this stays true until the next packet arrives.
        return System.currentTimeMillis() - lastUpdateMs > STALE_MS;
    }

    /** Per-slot colour — the same slot always gets the same hue. */
    public static int color(int slot) {
        return COLORS[slot];
    }

    /** The pet-slot tint of {@code slot} — its owner's hue, brightened. */
    public static int petColor(int slot) {
        return PET_COLORS[slot];
    }

    /**
     * The slot colour of {@code mateId}, or {@code 0} when there is no level,
     * the mate is absent, or the mate is NOT in your dimension.
     */
    public static int colorOf(UUID mateId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        String here = mc.level.dimension().location().toString();
        // The volatile field is read once so the index i and the list stay consistent if accept
        // swaps the snapshot during the loop.
        List<S2C_WarbandPositionsPacket.Mate> snap = mates;
        for (int i = 0; i < snap.size(); i++) {
            S2C_WarbandPositionsPacket.Mate m = snap.get(i);
            // The first entry with this id decides; a mate in another dimension gets 0, the same
            // as an absent one.
            if (m.id().equals(mateId)) return here.equals(m.dimension()) ? COLORS[i] : 0;
        }
        return 0;
    }

    public static void clearAll() {
        mates = List.of();
        // A zero stamp forces stale() to report true.
        lastUpdateMs = 0L;
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    /** Rotate {@code argb}'s hue by {@link #PET_HUE_SHIFT} and lighten it. */
    private static int petTint(int argb) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue = 0f;
        if (delta > 0) {
            // RGB to HSV hue on a 0..1 scale. The red branch can go negative, and positiveModulo
            // below wraps it. For 0xFF00E5FF, b is the max, giving hue ≈ (4 + (0 − 0.898)) / 6 ≈
            // 0.517.
            if (max == r) hue = ((g - b) / delta) / 6f;
            else if (max == g) hue = (2f + (b - r) / delta) / 6f;
            else hue = (4f + (r - g) / delta) / 6f;
        }
        // HSV value is the max channel, so the rotated colour keeps the original brightness before
        // it is lightened.
        float sat = max == 0f ? 0f : delta / max;
        hue = Mth.positiveModulo(hue + PET_HUE_SHIFT, 1f);
        int shifted = Mth.hsvToRgb(hue, sat, max);
        int sr = lighten((shifted >> 16) & 0xFF);
        int sg = lighten((shifted >> 8) & 0xFF);
        int sb = lighten(shifted & 0xFF);
        // Alpha is forced fully opaque whatever the input alpha was.
        return 0xFF000000 | (sr << 16) | (sg << 8) | sb;
    }

    private static int lighten(int channel) {
        // Moves a channel 20% of the way toward 255, so 0 becomes 51 and 200 becomes 211.
        return Math.round(channel + (255 - channel) * PET_LIGHTEN);
    }
}
