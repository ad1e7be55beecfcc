package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.sovereign.SovereignWorldFx;
import com.telvivel.mod.cutscene.AscensionCutscene;
import com.telvivel.mod.cutscene.DuelCutscene;
import com.telvivel.mod.cutscene.theater.TaleDirection;
import com.telvivel.mod.cutscene.theater.WickTheater;
import com.telvivel.mod.movefx.HazardGroundFx;
import com.telvivel.mod.movefx.TerrainFieldFx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * World effects at a position, as the server sends them in a world-fx packet. The key's prefix
 * picks the family that takes it: terrain and weather fields, ground hazards, the world boss's
 * global attacks, their results and the arena heartbeat, the spirit veil, the spirit and invasion
 * rifts, the Ripper's bleed, the phantom mobs, the Phantom King, the king duel, the sovereign's world moves and the
 * cutscene directions. The king deliveries (falls,
 * impacts, strikes and the like) are kept and drawn here.
 */
public final class PositionalFx {

    /** At most this many king deliveries stand at once; the oldest goes first. */
    private static final int MAX_LIVE = 48;
    /** Lifetime of a delivery whose packet gives none. */
    private static final int DEFAULT_DURATION = 40;
    /**
     * These are matched exactly against the family part of a key; see isDelivery.
     */
    private static final String[] DELIVERIES = {"kingfall", "kingimpact", "kingstrike", "kingcrack", "kingerupt",
            "kingswarm", "kingsweep", "kinggale", "kingpull", "kinghowl", "kingbreath"};

    private record Live(KingDeliveries.Fx fx, float born) {}

    private static final List<Live> LIVE = new ArrayList<>();
    /**
     * Each delivery gets a fresh random seed, so two deliveries with the same key look different.
     */
    private static final Random SEEDS = new Random();

    private PositionalFx() {
    }

    /** Routes one world effect by its key; unknown keys are dropped. */
    public static void accept(double x, double y, double z, String key, int duration) {
        // A null or empty key is dropped before any prefix test.
        if (key == null || key.isEmpty()) {
            return;
        }
        // The first matching branch takes the key, so a prefix must come before any shorter prefix
        // that it starts with. The late global-attack prefix is tested ahead of the plain one.
        if (key.startsWith("primeterrain|") || key.startsWith("primeweather|")) {
            TerrainFieldFx.accept(key, x, y, z, duration);
        } else if (key.startsWith("primehazard|")) {
            HazardGroundFx.accept(key, x, y, z, duration);
        } else if (key.startsWith(GlobalAttackFx.LATE_PREFIX)) {
            GlobalAttackFx.acceptLate(key, x, y, z, duration);
        } else if (key.startsWith(GlobalAttackFx.PREFIX)) {
            GlobalAttackFx.accept(key, x, y, z, duration);
        } else if (key.startsWith(GlobalAttackResult.PREFIX)) {
            GlobalAttackResult.accept(key, x, y, z);
        } else if (key.startsWith(WorldBossArenaState.PREFIX)) {
            WorldBossArenaState.accept(key, x, y, z, duration);
        } else if (key.startsWith("spiritveil|") || key.startsWith("spiritripple|")) {
            SpiritVeilFx.accept(key, x, y, z, duration);
        } else if (SpiritRiftFx.accepts(key)) {
            SpiritRiftFx.accept(key, x, y, z);
        } else if (InvasionRiftFx.accepts(key)) {
            InvasionRiftFx.accept(key, x, y, z);
        } else if (RipperBleedFx.accepts(key)) {
            RipperBleedFx.accept(key);
        } else if (PhantomMobs.accepts(key)) {
            PhantomMobs.accept(key);
        } else if (PhantomKingFx.accepts(key)) {
            PhantomKingFx.accept(key, x, y, z, duration);
        } else if (KingDuelFx.accepts(key)) {
            KingDuelFx.accept(key, x, y, z);
        } else if (key.startsWith(SovereignWorldFx.PREFIX)) {
            SovereignWorldFx.accept(key, x, y, z, duration);
        } else if (key.equals("cutscene_end")) {
            DuelCutscene.direct(key, x, y, z);
            AscensionCutscene.direct(key, x, y, z);
        } else if (key.startsWith("cutscene_kingduel_")) {
            DuelCutscene.direct(key, x, y, z);
        } else if (key.startsWith("cutscene_ascension_")) {
            AscensionCutscene.direct(key, x, y, z);
        } else if (TaleDirection.accepts(key)) {
            WickTheater.direct(key);
        } else if (isDelivery(key) && !SovereignWorldFx.isLegacyEcho(key, x, y, z)) {
            spawn(x, y, z, key, duration);
        }
    }

    /** A king delivery key: its family, before the first '_' and any '#type'. */
    private static boolean isDelivery(String key) {
        // "kingfall#ice_2" cuts to "kingfall#ice" and then to "kingfall". "kingstrike_left#x"
        // gives "kingstrike".
        int end = key.indexOf('_');
        String family = end < 0 ? key : key.substring(0, end);
        int hash = family.indexOf('#');
        if (hash >= 0) family = family.substring(0, hash);
        for (String d : DELIVERIES) {
            if (d.equals(family)) return true;
        }
        return false;
    }

    /** Keeps a delivery; a "#type" suffix picks its style, else the normal style. */
    private static void spawn(double x, double y, double z, String key, int duration) {
        int hash = key.indexOf('#');
        // The kind keeps everything before '#', including any '_' part: "kingstrike_left#frost"
        // gives the kind "kingstrike_left" and the style "frost".
        String kind = hash < 0 ? key : key.substring(0, hash);
        FxStyle style = FxStyle.of(hash < 0 ? null : key.substring(hash + 1));
        // The list is in arrival order, so index 0 is the oldest delivery. This keeps at most
        // MAX_LIVE deliveries.
        if (LIVE.size() >= MAX_LIVE) {
            LIVE.remove(0);
        }
        // A duration of 0 or less falls back to DEFAULT_DURATION.
        int life = duration > 0 ? duration : DEFAULT_DURATION;
        // The birth time is whole ticks, and the partial tick is added only when drawing.
        LIVE.add(new Live(new KingDeliveries.Fx(x, y, z, kind, style, SEEDS.nextLong(), life), FxClock.ticks()));
    }

    /** Drops the deliveries that have run their course. */
    public static void tick() {
        float now = FxClock.ticks();
        // The comparison is strict, so a delivery is still kept when its age equals its duration.
        LIVE.removeIf(l -> now - l.born() > l.fx().duration());
    }

    public static void clearAll() {
        LIVE.clear();
    }

    /** The live deliveries, as the server placed them. */
    static List<KingDeliveries.Fx> live() {
        return LIVE.stream().map(Live::fx).toList();
    }

    /** Nothing of the deliveries is light only: they are drawn whole in the fog pass. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
    }

    /** The deliveries: rock, smoke, flame and ice, blended over the scene after the light pass. */
    public static void renderFog(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        float now = FxClock.ticks();
        for (Live l : LIVE) {
            // The age includes the partial tick, so deliveries move smoothly between ticks.
            float age = now - l.born() + partialTick;
            KingDeliveries.render(buffer, cam, camLeft, camUp, l.fx(), age, now + partialTick);
        }
    }
}
