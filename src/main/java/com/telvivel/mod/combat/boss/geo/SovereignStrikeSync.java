package com.telvivel.mod.combat.boss.geo;

import com.telvivel.mod.combat.fx.sovereign.SovereignFx;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Measures a clip's strike tick from its GeckoLib keyframes and latches casts and
 * gestures onto the king's animation state on the client.
 */
public final class SovereignStrikeSync {

    private SovereignStrikeSync() {}

    /** Ticks between the start of a skipped instant cast and its strike. */
    public static final int STRIKE_LEAD_TICKS = 1;

    /**
     * Per-animation strike ticks ({@code "<sovType>.<clip>" -> tick}): an
     * entry overrides the measured strike for that animation. Empty by default.
     */
    public static final Map<String, Integer> STRIKE_OVERRIDES = Map.of();

    /** Catch-up delay, in ticks, for effects that follow a latched cast. */
    public static final double CATCH_UP_TICKS = 1.0;

    /** Only ticks inside this window are considered as a strike. */
    private static final double STRIKE_WINDOW_MIN = 3.0;
    private static final double STRIKE_WINDOW_MAX = 14.0;

    /** Priority of gesture animations. */
    private static final int GESTURE_PRIORITY = 0;

    /** clip-> strike tick, computed once from its cached keyframes. */
    private static final Map<Animation, Integer> STRIKES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Animation file of a type; the void type uses the hollow king's file. */
    static ResourceLocation animationsOf(String type) {
        String rig = "void".equals(type) ? "hollow_king" : type;
        return ResourceLocation.fromNamespaceAndPath("telvivel", "animations/sovereign/" + rig + ".animation.json");
    }

    /** The clip {@code name} of a type's animation file, or null. */
    static Animation clip(String type, String name) {
        if (type == null || name == null) return null;
        BakedAnimations baked = GeckoLibCache.getBakedAnimations().get(animationsOf(type));
        return baked == null ? null : baked.getAnimation(name);
    }

    /**
     * Whether the type's animation file ships {@code name}. A type with no loaded
     * file is treated as having every clip.
     */
    static boolean hasClip(String type, String name) {
        if (type == null || name == null) return false;
        BakedAnimations baked = GeckoLibCache.getBakedAnimations().get(animationsOf(type));
        // A missing file counts as having the clip, so callers treat it as present until the
        // animations are loaded.
        return baked == null || baked.getAnimation(name) != null;
    }

    /**
     * Strike tick of {@code a}: an override if one exists, otherwise the tick inside
     * the strike window where the bone rotations change the most. Returns 0 without
     * a clip or when no tick inside the window changes the pose.
     */
    public static int strikeTick(String type, Animation a) {
        if (a == null) return 0;
        // The key is the type, a dot, then the clip name, for example "fire.magmawave". A null
        // type becomes "null.<clip>".
        Integer override = STRIKE_OVERRIDES.get(type + "." + a.name());
        if (override != null) return override;
        // The result is cached per Animation instance. Overrides are looked up before the cache,
        // so an override never gets stored there. Entries are held weakly, so a reloaded clip is a
        // new key and gets measured again.
        return STRIKES.computeIfAbsent(a, SovereignStrikeSync::measure);
    }

    private static int measure(Animation a) {
        Map<Long, Double> change = new TreeMap<>();
        BoneAnimation[] bones = a.boneAnimations();
        if (bones == null) return 0;
        for (BoneAnimation bone : bones) {
            if (bone == null || bone.rotationKeyFrames() == null) continue;
            accumulate(change, bone.rotationKeyFrames().xKeyframes());
            accumulate(change, bone.rotationKeyFrames().yKeyframes());
            accumulate(change, bone.rotationKeyFrames().zKeyframes());
        }
        long best = 0;
        double bestSum = 0;
        for (Map.Entry<Long, Double> e : change.entrySet()) {
            // Ticks outside 3..14 are ignored even when they hold the largest swing.
            if (e.getKey() < STRIKE_WINDOW_MIN || e.getKey() > STRIKE_WINDOW_MAX) continue;
            // A strict greater-than keeps the earliest tick on a tie. An animation where nothing
            // inside the window moves keeps best at 0.
            if (e.getValue() > bestSum) {
                bestSum = e.getValue();
                best = e.getKey();
            }
        }
        return (int) best;
    }

    /** Sum each keyframe's start->end swing into the tick where it ENDS (the frame it lands on). */
    private static void accumulate(Map<Long, Double> change, List<Keyframe<MathValue>> frames) {
        if (frames == null) return;
        double t = 0;
        for (Keyframe<MathValue> k : frames) {
            t += k.length();
            double delta;
            try {
                // A keyframe whose value can't be evaluated here is skipped. Its length has
                // already been added to t, so the keyframes after it still land on the right tick.
                delta = Math.abs(k.endValue().get() - k.startValue().get());
            } catch (RuntimeException e) {
                continue;
            }
            // Math.round puts a keyframe ending at 7.6 into tick 8, so swings on different bones
            // that land within half a tick of each other add up in the same bucket.
            change.merge(Math.round(t), delta, Double::sum);
        }
    }

    /**
     * Ticks to skip into an instant cast: the measured strike minus the lead, i.e.
     * "the strike lands {@code STRIKE_LEAD_TICKS} ticks in". Other casts get no skip.
     */
    public static int skipFor(String type, String act, Animation a) {
        if (!SovereignFx.isInstant(type, act)) return 0;
        // Example: strike at tick 9 with a lead of 1 gives a skip of 8, so the strike plays one
        // tick after the cast starts. A strike of 0, from no clip or no motion, is clamped to no
        // skip.
        return Math.max(0, strikeTick(type, a) - STRIKE_LEAD_TICKS);
    }

    /** Slot ticks for a cast: the clip's length after the skip, clamped to 16..40 ticks. */
    private static int slot(Animation a, int skip) {
        int len = a == null ? 16 : (int) Math.ceil(a.length());
        return Math.max(16,
                Math.min(40, len - skip));
    }

    /**
     * A body move the server cast: latch it onto a remodeled king's animation state
     * right away. Returns whether the cast was latched.
     */
    public static boolean latchCast(int entityId, String act) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || act == null) return false;
        Entity e = mc.level.getEntity(entityId);
        // Only remodeled types are latched. For any other entity or type this returns false, and
        // the caller can fall back.
        if (!(e instanceof SovereignEntity king) || !SovereignFx.isRemodeledType(king.getSovType())) return false;
        String type = king.getSovType();
        Animation a = clip(type, act);
        int skip = skipFor(type, act, a);
        // The slot is worked out after the skip, so the time the cast holds shrinks by the skipped
        // ticks and is still at least 16.
        SovereignAnimState.onCast(entityId, act, slot(a, skip), 0, skip);
        return true;
    }

    /** Gesture clip names per type, one per {@link #column} index. */
    private static final Map<String, String[]> GESTURES = Map.ofEntries(
            Map.entry("fire",
                    new String[]{"magmawave", "cinderrush", "meteorrain", "eruption", "magmawave", "forgeguard"}),
            Map.entry("normal", new String[]{"trample", "stampede", "bellow", "bellow", "gorehook", "guardherd"}),
            Map.entry("fighting",
                    new String[]{"sweepingfists", "flurryrush", "kiai", "kiai", "quadbreaker", "ironstance"}),
            Map.entry("ground",
                    new String[]{"sandblast", "burrowambush", "fissure", "tectonicgrip", "quakestomp", "dustveil"}),
            Map.entry("rock",
                    new String[]{"landslide", "boulderhurl", "boulderhurl", "mountainroar", "avalanche", "stoneskin"}),
            Map.entry("steel", new String[]{"gavelshock", "sentence", "tribunal", "tribunal", "verdict", "shieldwall"}),
            Map.entry("water",
                    new String[]{"crushwave", "tidalrush", "depthsurge", "riptide", "drownedgrip", "brinemist"}),
            Map.entry("grass", new String[]{"rootlash", "vinehaul", "seedvolley", "thorncage", "rootlash", "barkshell"}),
            Map.entry("flying",
                    new String[]{"wingscythe", "divebomb", "tempestcall", "skyshriek", "wingscythe", "galewall"}),
            Map.entry("dragon",
                    new String[]{"wyrmbreath", "dragonsnatch", "skyfall", "doomroar", "tailquake", "ancientscale"}),
            Map.entry("bug",
                    new String[]{"acidspray", "skitterlunge", "acidspray", "broodcall", "cocoonsnare", "chitinshell"}),
            Map.entry("poison",
                    new String[]{"plaguebreath", "venomlash", "blightpool", "pandemicwail", "blightpool", "miasmashroud"}),
            Map.entry("electric",
                    new String[]{"stormlash", "railburst", "thundercall", "ionfield", "overcharge", "staticveil"}),
            Map.entry("ice",
                    new String[]{"wintersedict", "hoarfrostmarch", "hoarfrostmarch", "permafrost", "glacialtomb", "mirrorshell"}),
            Map.entry("psychic",
                    new String[]{"psywave", "thoughtsteal", "dronesurge", "gravitywell", "mindspike", "nullfield"}),
            Map.entry("ghost",
                    new String[]{"hauntwave", "spectralgrasp", "dreadmarch", "gravecall", "soulflay", "crownveil"}),
            Map.entry("dark",
                    new String[]{"crossslash", "shadowstep", "nightfall", "terrorwail", "executionersmark", "duskveil"}),
            Map.entry("fairy",
                    new String[]{"charmweave", "pixieburst", "starfall", "dreamdust", "radiantdecree", "gossamershield"}));

    // Columns of a GESTURES row.
    private static final int CONE = 0;
    private static final int GAP = 1;
    private static final int REMOTE = 2;
    private static final int RAID = 3;
    private static final int DUEL = 4;
    private static final int BRACE = 5;

    /** Gesture column for a server cue, or -1 when the cue has no gesture. */
    private static int column(String part) {
        // A null part would throw here. latchGesture only checks the "break" case before this
        // call.
        switch (part) {
            case "rage_cleave":
                return CONE;
            case "rage_charge":
            case "rage_burrow":
            case "rage_talondive":
            case "rage_jawfall":
            case "surge":
                return GAP;
            case "rage_skyfall":
            case "rage_volley":
                return REMOTE;
            case "rage_cyclone":
            case "rage_wingstorm":
            case "rage_gale":
            case "enrage":
            case "fury":
            case "heralds":
            case "rise":
            case "takeoff":
            case "rage_eruption":
                return RAID;
            case "rage_seize":
            case "rage_tail":
            case "rage_breath":
            case "crownstrike":
                return DUEL;
            case "rage_molt":
                return BRACE;
            default:
                return -1;
        }
    }

    /** Plays the type's gesture for a server cue on the king; "break" releases the current one. */
    public static void latchGesture(int entityId, String type, String part) {
        // "break" releases whatever animation is playing, whatever the type and whether or not the
        // entity is loaded.
        if ("break".equals(part)) {
            SovereignAnimState.release(entityId);
            return;
        }
        int col = column(part);
        if (col < 0) return;
        String[] row = GESTURES.get(type);
        if (row == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(entityId);
        // The cue's type has to match the king's current type, so a cue meant for another type
        // doesn't play the wrong row's clip.
        if (!(e instanceof SovereignEntity king) || !type.equals(king.getSovType())) return;
        String name = row[col];
        Animation a = clip(type, name);
        // A clip that isn't in the file is dropped without a fallback, unlike latchCast.
        if (a == null) return;
        SovereignAnimState.onCast(entityId, name, slot(a, 0), 0, 0);
    }
}
