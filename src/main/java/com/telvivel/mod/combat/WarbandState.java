package com.telvivel.mod.combat;

import com.telvivel.mod.network.S2C_WarbandPacket;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client mirror of the server warband snapshot, plus the server's link echo.
 *
 * <p>The statuses travel as byte fractions (0..255). HP/shield additionally get client-side
 * interpolation toward each new target ({@link #display}) so damage reads as a smooth
 * drain instead of stair-steps.
 */
public final class WarbandState {

    /** Client-side staleness guard: no packet for this long ⇒ the snapshot is considered gone. */
    private static final long STALE_MS = 3_000L;

    /** Lerp rate toward the per-tick health target (range-fraction per tick). */
    private static final float CHASE = 0.35f;

    /**
     * Used both for a null declared sprite and for one whose resource is absent.
     */
    private static final ResourceLocation MISSINGNO = ResourceLocation.fromNamespaceAndPath(
            "pixelmon", "textures/pokemon/000_missingno/all/base/none/sprite.png");

    private static volatile List<S2C_WarbandPacket.Mate> rows = List.of();
    private static volatile int hidden;
    private static volatile long lastUpdateMs;
    /** The server's echo — the linked mate, or the owner of the linked pet. */
    private static volatile UUID linked;
    private static volatile boolean linkedPet;
    /** The server's echo — whether you may link a mate. */
    private static volatile boolean canLink;
    /** The server's echo — UUIDs of mates linked to you. */
    private static volatile Set<UUID> supporters = Set.of();

    /** Per-mate interpolated display fractions, keyed by mate UUID. */
    private static final Map<UUID, Display> DISPLAY =
            new ConcurrentHashMap<>();

    /** sprite rl → resolved actual resource (MISSINGNO when the resource doesn't exist). */
    private static final Map<ResourceLocation, ResourceLocation> RESOLVED =
            new ConcurrentHashMap<>();

    private WarbandState() {}

    /** Render-time interpolated fractions for one mate (0..1). */
    public static final class Display {
        public float hp;
        public float shield;
        /** The mate's pet bars. */
        public float petHp;
        public float petShield;
    }

    /** Replace the snapshot. Display smoothers track the mates still present. */
    public static void accept(List<S2C_WarbandPacket.Mate> mates, int truncated) {
        // A null list becomes empty. The copy keeps later changes to the caller's list out of
        // rows.
        List<S2C_WarbandPacket.Mate> snapshot = mates == null ? List.of() : List.copyOf(mates);
        rows = snapshot;
        // A negative count is clamped so hidden() never reports below zero.
        hidden = Math.max(0, truncated);
        lastUpdateMs = System.currentTimeMillis();
        Set<UUID> present = new HashSet<>(snapshot.size());
        for (S2C_WarbandPacket.Mate m : snapshot) present.add(m.id());
        // Smoothers for departed mates are dropped, so a mate who returns snaps to its bars
        // instead of draining from old values.
        DISPLAY.keySet().retainAll(present);
    }

    public static List<S2C_WarbandPacket.Mate> rows() {
        return rows;
    }

    /** Record the server's link echo; a nil mate UUID means nothing is linked. */
    public static void link(UUID mate, boolean pet, boolean allowed, List<UUID> linkedToMe) {
        // Mapping NIL to null makes isLinked and isPetLinked false for every mate, because
        // equals(null) is false.
        linked = Util.NIL_UUID.equals(mate) ? null : mate;
        // Decides whether linked names a mate or the owner of a linked pet.
        linkedPet = pet;
        canLink = allowed;
        // Immutable copy of the echo; isSupporter reads only this set.
        supporters = Set.copyOf(linkedToMe);
    }

    /** True when {@code mate} is linked to you. */
    public static boolean isSupporter(UUID mate) {
        return supporters.contains(mate);
    }

    /** True when the server allows you to link a mate right now. */
    public static boolean canLink() {
        return canLink;
    }

    /** True when {@code mate} is the echoed currently-linked MATE (a linked pet never matches). */
    public static boolean isLinked(UUID mate) {
        // The argument must be non-null, since equals is called on it.
        return !linkedPet && mate.equals(linked);
    }

    /** True when {@code mate} owns the echoed currently-linked pet. */
    public static boolean isPetLinked(UUID mate) {
        return linkedPet && mate.equals(linked);
    }

    /** True when YOUR pet is the one currently linked. */
    public static boolean ownPetLinked() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me != null && isPetLinked(me.getUUID());
    }

    /** True when the snapshot is fresh and lists at least one mate. */
    public static boolean inWarband() {
        // An empty but fresh snapshot still counts as not being in a warband.
        return !stale() && !rows.isEmpty();
    }

    /** Number of mates the server left out of the snapshot. */
    public static int hidden() {
        return hidden;
    }

    /** True when the snapshot is too old to trust. */
    public static boolean stale() {
        return System.currentTimeMillis() - lastUpdateMs > STALE_MS;
    }

    /** Advance + return the smoothed display fractions for {@code mate} at this frame. */
    public static Display display(S2C_WarbandPacket.Mate mate, float deltaTicks) {
        // Byte fraction to 0..1: 255 becomes 1.0 and 128 becomes about 0.502.
        float hpTarget = mate.hpFrac() / 255f;
        float shieldTarget = mate.shieldFrac() / 255f;
        float petHpTarget = mate.petHpFrac() / 255f;
        float petShieldTarget = mate.petShieldFrac() / 255f;
        Display d = DISPLAY.get(mate.id());
        if (d == null) {
            d = new Display();
            d.hp = hpTarget;
            d.shield = shieldTarget;
            d.petHp = petHpTarget;
            d.petShield = petShieldTarget;
            DISPLAY.put(mate.id(), d);
            return d; // first sighting snaps — no drain animation from 0
        }
        // Fraction of the remaining gap closed this frame. With deltaTicks 1 it closes 35% of the
        // gap; from about 2.86 ticks upward it clamps to 1 and snaps to the target.
        float t = Mth.clamp(deltaTicks * CHASE, 0f, 1f);
        d.hp = Mth.lerp(t, d.hp, hpTarget);
        d.shield = Mth.lerp(t, d.shield, shieldTarget);
        d.petHp = Mth.lerp(t, d.petHp, petHpTarget);
        d.petShield = Mth.lerp(t, d.petShield, petShieldTarget);
        return d;
    }

    /** The sprite resource to draw for a declared rl — MISSINGNO when that resource doesn't exist. */
    public static ResourceLocation sprite(ResourceLocation declared) {
        if (declared == null) return MISSINGNO;
        // Each result is cached, including a MISSINGNO result, so a given location is checked
        // against the resource manager only once until clearAll.
        return RESOLVED.computeIfAbsent(declared, rl ->
                Minecraft.getInstance().getResourceManager().getResource(rl).isPresent() ? rl : MISSINGNO);
    }

    public static void clearAll() {
        rows = List.of();
        hidden = 0;
        lastUpdateMs = 0L;
        linked = null;
        linkedPet = false;
        canLink = false;
        supporters = Set.of();
        DISPLAY.clear();
        // Clearing the cache makes sprites re-resolve against the resources of the next session.
        RESOLVED.clear();
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }
}
