package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.gear.ExaltedGear;
import com.telvivel.mod.client.SelfView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gives typed mobs a slow trickle of ambient particles, shaped by their type.
 *
 * <pre>
 *   the server sends a type string, optionally "&lt;type&gt;+&lt;tier&gt;", plus a level
 *        │
 *        ▼   accept()
 *   ┌────────────────────────────┐
 *   │ this map, keyed by id      │  entries expire unless refreshed
 *   └────────────────────────────┘
 *        │
 *        ▼   tick() — one mote per mob every 4 ticks, up to a global cap
 *   ┌────────────────────────────┐
 *   │ ambient motes per type     │  motion and colour come from the type's FxStyle
 *   └────────────────────────────┘
 * </pre>
 */
public final class AmbientAuras {
    /** A typed mob's entry lives this many ticks past its last update. */
    private static final int TYPE_TTL_TICKS = 65;

    private static final int MAX_PARTICLES = 420;

    private record TypedMob(String typeId, int eliteTier, int level, long expiry) {}

    private static final Random RANDOM = new Random();

    private static final Map<Integer, TypedMob> TYPED = new HashMap<>(); // entityId -> type
    /** Entity ids whose always-on glow/aura is hidden. */
    private static final Set<Integer> GLOW_OFF = new HashSet<>();
    private static final List<Mote> MOTES = new ArrayList<>();

    private static final class Mote {
        double x;
        double y;
        double z;
        double px;
        double py;
        double pz;
        double vx;
        double vy;
        double vz;
        int anchorId;
        int age;
        int life;
        float size;
        FxStyle style;
        boolean orbits;
    }

    private AmbientAuras() {}

    /** Records a mob's type, tier and level; a null or empty type clears it. */
    public static void accept(final int entityId, final String typeId, final int level) {
        final Minecraft mc = Minecraft.getInstance();
        // Updates that arrive without a level are dropped, because the expiry is based on the
        // level's game time.
        if (mc.level == null) {
            return;
        }
        if (typeId == null || typeId.isEmpty()) {
            TYPED.remove(entityId);
            return;
        }
        // "<type>+<tier>" — the part before '+' is the type, the rest the elite tier
        String type = typeId;
        int tier = 0;
        int plus = typeId.indexOf('+');
        // plus > 0 is required, so a leading '+' is treated as part of the type name. If the tier
        // is not a number, the tier stays 0 but the type is still cut at the '+'.
        if (plus > 0) {
            try {
                tier = Integer.parseInt(typeId.substring(plus + 1));
            } catch (NumberFormatException ignored) {
            }
            type = typeId.substring(0, plus);
        }
        // Each call refreshes the expiry, so the server has to resend within 65 ticks to keep the
        // mob typed.
        TYPED.put(entityId, new TypedMob(type, tier, level, mc.level.getGameTime() + TYPE_TTL_TICKS));
    }

    /** A mob's prestige level and second type; an empty second type means none. */
    private record Prestige(int level, String secondType) {}

    private static final Map<Integer, Prestige> PRESTIGE = new HashMap<>();
    private static final int PRESTIGE_CAP = 512;

    /** Records a mob's prestige level and second type. A level of 0 or less clears it. */
    public static void acceptPrestige(final int entityId, final int level, final String secondType) {
        if (level <= 0) {
            PRESTIGE.remove(entityId);
            return;
        }
        // Bounded: a new id arriving at the cap empties the map so it cannot grow without limit
        if (PRESTIGE.size() >= PRESTIGE_CAP && !PRESTIGE.containsKey(entityId)) {
            PRESTIGE.clear();
        }
        // A null second type is stored as an empty string, so secondTypeOf reports null for both
        // cases.
        PRESTIGE.put(entityId, new Prestige(level, secondType == null ? "" : secondType));
    }

    /** A mob's prestige level, or 0 for a normal one. */
    public static int prestigeOf(final int entityId) {
        final Prestige p = PRESTIGE.get(entityId);
        return p == null ? 0 : p.level();
    }

    /** A mob's second type, or null when it has none. */
    public static String secondTypeOf(final int entityId) {
        final Prestige p = PRESTIGE.get(entityId);
        return p == null || p.secondType().isEmpty() ? null : p.secondType();
    }

    /** Shows or hides a mob's always-on glow. */
    public static void acceptGlow(final int entityId, final boolean glow) {
        if (glow) {
            GLOW_OFF.remove(entityId);
        } else {
            GLOW_OFF.add(entityId);
        }
    }

    /** Whether the mob's always-on glow should render. */
    public static boolean glowShown(final int entityId) {
        return !GLOW_OFF.contains(entityId);
    }

    /** The mob's type for its surge — null when it has no type or while its glow is hidden. */
    public static String surgeTypeOf(final int entityId) {
        // A hidden glow also suppresses the surge type, while typeOf still returns the type.
        return GLOW_OFF.contains(entityId) ? null : typeOf(entityId);
    }

    public static String typeOf(final int entityId) {
        final TypedMob t = TYPED.get(entityId);
        return t == null ? null : t.typeId();
    }

    /** The mob's elite tier, or 0 when none is known. */
    public static int eliteTier(final int entityId) {
        final TypedMob t = TYPED.get(entityId);
        return t == null ? 0 : t.eliteTier();
    }

    /** The mob's level; 0 when unknown. */
    public static int levelOf(final int entityId) {
        final TypedMob t = TYPED.get(entityId);
        return t == null ? 0 : t.level();
    }

    public static void clearAll() {
        TYPED.clear();
        GLOW_OFF.clear();
        MOTES.clear();
        PRESTIGE.clear();
    }

    public static void tick() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the world wipes all state, so ids from the previous level do not carry over.
            clearAll();
            return;
        }
        final long now = mc.level.getGameTime();
        // Expire types whose entry timed out or whose mob is gone; emit motes for the rest.
        for (final Iterator<Map.Entry<Integer, TypedMob>> it = TYPED.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<Integer, TypedMob> e = it.next();
            final Entity en = mc.level.getEntity(e.getKey());
            // An entry is dropped after TYPE_TTL_TICKS ticks without an accept(), or as soon as
            // its entity is missing or dead.
            if (now > e.getValue().expiry() || en == null || !en.isAlive()) {
                it.remove();
                // When an entry expires, its hidden-glow flag is cleared along with it.
                GLOW_OFF.remove(e.getKey()); // a recycled id must not inherit a hidden glow
                continue;
            }
            // One mote per mob every 4 ticks, ids staggered across the window; skip hidden glows.
            if (now % 4 == e.getKey() % 4 && MOTES.size() < MAX_PARTICLES && !GLOW_OFF.contains(e.getKey())) {
                if (en instanceof Player p) {
                    // Players get the aura on their gear instead of around the body.
                    emitEquipment(p, FxStyle.of(e.getValue().typeId()));
                } else {
                    emit(en, FxStyle.of(e.getValue().typeId()));
                }
            }
        }
        // Step + fade.
        MOTES.removeIf(m -> ++m.age > m.life);
        for (final Mote m : MOTES) {
            // The previous position has to be saved before any movement this tick, because render
            // interpolates from px to x.
            m.px = m.x; m.py = m.y; m.pz = m.z; // remember where we were — render lerps between these
            if (m.orbits) {
                // Spin around the anchor's vertical axis.
                final Entity a = mc.level.getEntity(m.anchorId);
                if (a != null) {
                    final double ddx = m.x - a.getX(), ddz = m.z - a.getZ();
                    // The mote rotates by a fixed 0.14 radians per tick around the anchor, which
                    // is about 45 ticks per full turn. If the anchor is gone, the mote stops
                    // orbiting but keeps drifting.
                    final double spin = 0.14, c = Math.cos(spin), s = Math.sin(spin);
                    m.x = a.getX() + ddx * c - ddz * s;
                    m.z = a.getZ() + ddx * s + ddz * c;
                }
            }
            // Horizontal speed decays faster than vertical speed, so motes slow sideways while
            // their rise lasts longer.
            m.vx *= 0.93; m.vy *= 0.96; m.vz *= 0.93;
            m.x += m.vx; m.y += m.vy; m.z += m.vz;
        }
    }

    private static void emit(final Entity mob, final FxStyle style) {
        final Mote m = new Mote();
        // Scatter around the mob's body, not its centre.
        final double ang = RANDOM.nextDouble() * Math.PI * 2;
        // The spread is 0.55 to 0.95 of the bounding-box width, which keeps motes outside the
        // body.
        final double spread = mob.getBbWidth() * (0.55 + RANDOM.nextDouble() * 0.4);
        m.x = mob.getX() + Math.cos(ang) * spread;
        m.y = mob.getY() + RANDOM.nextDouble() * mob.getBbHeight();
        m.z = mob.getZ() + Math.sin(ang) * spread;
        m.px = m.x; m.py = m.y; m.pz = m.z; // spawn in place this frame; the first step moves it
        m.anchorId = mob.getId();
        m.life = 14 + RANDOM.nextInt(10);
        // The size scales with width only for mobs wider than one block, and never shrinks for
        // narrower ones.
        m.size = (0.035f + RANDOM.nextFloat() * 0.04f) * Math.max(1f, mob.getBbWidth());
        m.style = style;
        // Each motif moves the way its element does.
        switch (style.motif()) {
            case PETALS, RUNES, GUSTS, WISPS, HELIX -> {
                // Swirl around the body — tick() spins orbiting motes around their anchor.
                m.orbits = true;
            }
            case VOID -> {
                m.vx = (mob.getX() - m.x) * 0.1;
                m.vz = (mob.getZ() - m.z) * 0.1; // get pulled toward the mob, then gone
            }
            case EMBERS, STARS -> {
                m.vy = 0.045 + RANDOM.nextDouble() * 0.03; // fast rise
            }
            case SHARDS, GLINTS -> {
                m.vx = Math.cos(ang) * 0.05; // kicked outward
                m.vz = Math.sin(ang) * 0.05;
                m.vy = 0.015;
            }
            case DUST, STONES -> {
                m.vy = 0.008; // slow scatter
            }
            default -> {
                m.vy = 0.03; // plain vertical drift
            }
        }
        if (m.orbits) {
            // This overrides any vertical speed set earlier for orbiting motifs.
            m.vy = 0.02; // a gentle rise so the swirl breathes upward as it turns
        }
        MOTES.add(m);
    }

    /** Non-empty gear that is not exalted. */
    private static boolean bears(final ItemStack stack) {
        return !stack.isEmpty() && !(stack.getItem() instanceof ExaltedGear);
    }

    /** Emits one mote at a randomly chosen piece of the player's gear. */
    private static void emitEquipment(final Player player, final FxStyle style) {
        final Minecraft mc = Minecraft.getInstance();
        // Nothing is emitted for a player hidden from this view, and nothing is queued for one
        // either.
        if (SelfView.hidden(mc, player)) {
            return;
        }
        // One anchor per bearing slot, each at its body part; one of them is picked at random.
        final List<Vec3> spots = new ArrayList<>(5);
        final double yaw = Math.toRadians(player.yBodyRot);
        final double side = 0.4; // out to the hand
        if (bears(player.getMainHandItem())) spots.add(new Vec3(
            player.getX() + Math.cos(yaw) * side, player.getY() + 1.0, player.getZ() + Math.sin(yaw) * side));
        if (bears(player.getOffhandItem())) spots.add(new Vec3(
            player.getX() - Math.cos(yaw) * side, player.getY() + 1.0, player.getZ() - Math.sin(yaw) * side));
        if (bears(player.getItemBySlot(EquipmentSlot.HEAD))) spots.add(
            new Vec3(player.getX(), player.getY() + player.getBbHeight() + 0.08, player.getZ()));
        if (bears(player.getItemBySlot(EquipmentSlot.CHEST))) {
            final double around = RANDOM.nextDouble() * Math.PI * 2;
            spots.add(new Vec3(
                player.getX() + Math.cos(around) * 0.34, player.getY() + 1.15, player.getZ() + Math.sin(around) * 0.34));
        }
        if (bears(player.getItemBySlot(EquipmentSlot.FEET))) spots.add(
            new Vec3(player.getX(), player.getY() + 0.08, player.getZ()));
        // If a player has no qualifying gear, no mote is produced and the 4-tick slot for this
        // tick is skipped.
        if (spots.isEmpty()) {
            return;
        }
        final Vec3 spot = spots.get(RANDOM.nextInt(spots.size()));
        final Mote m = new Mote();
        m.x = spot.x; m.y = spot.y; m.z = spot.z;
        m.px = m.x; m.py = m.y; m.pz = m.z;
        m.anchorId = player.getId();
        m.life = 10 + RANDOM.nextInt(8);
        m.size = 0.03f + RANDOM.nextFloat() * 0.028f; // smaller than a mob body, so held gear reads cleanly
        m.style = style;
        switch (style.motif()) {
            case PETALS, RUNES, GUSTS, WISPS, HELIX -> { m.orbits = true; m.vy = 0.02; }
            case VOID -> {
                m.vx = (player.getX() - spot.x) * 0.12;
                m.vz = (player.getZ() - spot.z) * 0.12;
            }
            case EMBERS, STARS -> m.vy = 0.04 + RANDOM.nextDouble() * 0.025;
            case SHARDS, GLINTS -> {
                m.vx = (RANDOM.nextDouble() - 0.5) * 0.06;
                m.vz = (RANDOM.nextDouble() - 0.5) * 0.06;
                m.vy = 0.02;
            }
            default -> m.vy = 0.025; // drifts up off the item
        }
        MOTES.add(m);
    }

    /** Render the motes as camera-facing sparks. */
    public static void render(final VertexConsumer buf, final Vec3 camPos, final Vector3f camLeft, final Vector3f up, final float partialTick) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        for (final Mote m : MOTES) {
            final Entity anchor = mc.level.getEntity(m.anchorId);
            // If the anchor is missing, the mote is still drawn; only a hidden anchor is skipped.
            if (anchor != null && SelfView.hidden(mc, anchor)) {
                continue; // anchor hidden from this view
            }
            final float t = (m.age + partialTick) / m.life;
            // Alpha fades in over the first quarter of the mote's life up to 0.75, then fades
            // linearly to 0. For example, t=0.125 gives 0.375.
            final float alpha = 0.75f * (t < 0.25f ? t / 0.25f : 1f - (t - 0.25f) / 0.75f);
            // Interpolate between the last two ticks so slow drift does not stutter.
            final double px = m.px + (m.x - m.px) * partialTick;
            final double py = m.py + (m.y - m.py) * partialTick;
            final double pz = m.pz + (m.z - m.pz) * partialTick;
            FxGeometry.spark(buf, camPos, camLeft, up, px, py, pz, m.size,
                m.style.core(), m.style.glow(), alpha);
        }
    }
}
