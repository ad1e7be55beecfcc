/*
 * Holds one public static KeyMapping per movement or ability key, grouped by category, and fills
 * them all when the key-mapping registration event fires. Every field is null until onRegisterKeys
 * runs, so code that polls them must not read them earlier. Each mapping is built from a
 * translation key, a default GLFW key and a category key, then registered straight away. The
 * defaults reuse a few keys heavily: F and X serve most categories, and Space is taken twice
 * within fighting and once in flying.
 */
package com.telvivel.mod;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = TelviVel.MODID, value = Dist.CLIENT)
public class TelviVelSetup
{
    /**
     * Water's only key, default F; like every field below, it is written once, by onRegisterKeys.
     */
    public static KeyMapping AQUA_JET_KEY;
    // Fighting's keys: the super jump, the kick dash and the double jump.
    public static KeyMapping SUPER_JUMP_KEY;
    public static KeyMapping KICK_DASH_KEY;
    /**
     * Double jump and the wall kick both default to Space inside the fighting category, so the two
     * share one key until a player rebinds one.
     */
    public static KeyMapping DOUBLE_JUMP_KEY;
    // The wall kick — Fighting.
    public static KeyMapping WALL_KICK_KEY;
    // The ground slam — Fighting.
    public static KeyMapping GROUND_SLAM_KEY;
    // The flying keys: slowfall, glide and hover.
    public static KeyMapping FLYING_SLOWFALL_KEY;
    /**
     * Glide also defaults to Space, the same default as both fighting Space keys, while hover
     * takes X and dash F.
     */
    public static KeyMapping FLYING_GLIDE_KEY;
    public static KeyMapping FLYING_HOVER_KEY;
    // The flying dash.
    public static KeyMapping FLYING_DASH_KEY;
    // Fire's ignition key.
    public static KeyMapping FIRE_IGNITION_KEY;
    // Ghost's keys — anchor and phase.
    public static KeyMapping GHOST_ANCHOR_KEY;
    /**
     * Ghost splits F for anchor and X for phase, the F then X pairing that most categories below
     * repeat.
     */
    public static KeyMapping GHOST_PHASE_KEY;
    // Electric's keys — the surge and the dynamo.
    public static KeyMapping ELECTRIC_SURGE_KEY;
    /**
     * Dynamo defaults to G, the only G binding in this class; surge keeps F.
     */
    public static KeyMapping ELECTRIC_DYNAMO_KEY;

    // Ice's keys — sculpt and glaciate.
    public static KeyMapping ICE_SCULPT_KEY;
    public static KeyMapping ICE_GLACIATE_KEY;

    // Psychic's keys — teleport and clairvoyance.
    public static KeyMapping PSYCHIC_TELEPORT_KEY;
    /**
     * Psychic, dark, dragon, steel, rock, ground, bug and normal all follow the same order, F for
     * the first key and X for the second.
     */
    public static KeyMapping PSYCHIC_CLAIRVOYANCE_KEY;

    // Dark's keys — shadowstep and dark matter.
    public static KeyMapping DARK_SHADOWSTEP_KEY;
    public static KeyMapping DARK_MATTER_KEY;

    // Fairy's key — the wish.
    public static KeyMapping FAIRY_WISH_KEY;

    // Dragon's keys — rush and outrage.
    public static KeyMapping DRAGON_RUSH_KEY;
    public static KeyMapping DRAGON_OUTRAGE_KEY;

    // Steel's keys — Metal Sense and Magnet Rise.
    public static KeyMapping STEEL_METALSENSE_KEY;
    public static KeyMapping STEEL_MAGNETRISE_KEY;

    // Poison's key — Sludge Bomb.
    public static KeyMapping POISON_SLUDGEBOMB_KEY;

    // Rock's keys — Stone Path and Boulder.
    public static KeyMapping ROCK_STONEPATH_KEY;
    public static KeyMapping ROCK_BOULDER_KEY;

    // Ground's keys — dig and earthquake.
    public static KeyMapping GROUND_DIG_KEY;
    public static KeyMapping GROUND_EARTHQUAKE_KEY;

    // Bug's keys — spider climb and quiver dance.
    public static KeyMapping BUG_SPIDERCLIMB_KEY;
    public static KeyMapping BUG_QUIVERDANCE_KEY;

    // Normal's keys — Extreme Speed and Metronome.
    public static KeyMapping NORMAL_EXTREMESPEED_KEY;
    public static KeyMapping NORMAL_METRONOME_KEY;

    // Grass's keys — F Sweet Scent, X Overgrowth.
    public static KeyMapping GRASS_SWEET_SCENT_KEY;
    public static KeyMapping GRASS_OVERGROWTH_KEY;

    /**
     * Each mapping is stored in its field before event.register is called, so the field and the
     * registered mapping are the same object the rest of the mod reads. Names and categories are
     * translation keys, shown raw unless a language file defines them. Theater keys are not
     * registered here; TelviVel wires TheaterKeys::onRegisterKeys on the mod bus separately.
     */
    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event)
    {
        // The first argument is the mapping's name and must stay unique per mapping; the third
        // groups mappings under one category heading in the controls screen.
        AQUA_JET_KEY = new KeyMapping("key.telvivel.aquajet", GLFW.GLFW_KEY_F, "key.categories.telvivel.water");
        event.register(AQUA_JET_KEY);
        SUPER_JUMP_KEY = new KeyMapping("key.telvivel.superjump", GLFW.GLFW_KEY_X, "key.categories.telvivel.fighting");
        event.register(SUPER_JUMP_KEY);
        KICK_DASH_KEY = new KeyMapping("key.telvivel.kickdash", GLFW.GLFW_KEY_F, "key.categories.telvivel.fighting");
        event.register(KICK_DASH_KEY);
        // Space is also vanilla's default jump key, so this binding starts out shared with
        // jumping.
        DOUBLE_JUMP_KEY = new KeyMapping("key.telvivel.doublejump", GLFW.GLFW_KEY_SPACE, "key.categories.telvivel.fighting");
        event.register(DOUBLE_JUMP_KEY);
        WALL_KICK_KEY = new KeyMapping("key.telvivel.wallkick", GLFW.GLFW_KEY_SPACE, "key.categories.telvivel.fighting");
        event.register(WALL_KICK_KEY);
        // LEFT_SHIFT matches vanilla's default sneak key, so the ground slam starts bound to the
        // same key as sneaking.
        GROUND_SLAM_KEY = new KeyMapping("key.telvivel.groundslam", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.telvivel.fighting");
        event.register(GROUND_SLAM_KEY);
        // Z appears only here, for slowfall.
        FLYING_SLOWFALL_KEY = new KeyMapping("key.telvivel.flying.slowfall", GLFW.GLFW_KEY_Z, "key.categories.telvivel.flying");
        event.register(FLYING_SLOWFALL_KEY);
        FLYING_GLIDE_KEY = new KeyMapping("key.telvivel.flying.glide", GLFW.GLFW_KEY_SPACE, "key.categories.telvivel.flying");
        event.register(FLYING_GLIDE_KEY);
        FLYING_HOVER_KEY = new KeyMapping("key.telvivel.flying.hover", GLFW.GLFW_KEY_X, "key.categories.telvivel.flying");
        event.register(FLYING_HOVER_KEY);
        FLYING_DASH_KEY = new KeyMapping("key.telvivel.flying.dash", GLFW.GLFW_KEY_F, "key.categories.telvivel.flying");
        event.register(FLYING_DASH_KEY);
        FIRE_IGNITION_KEY = new KeyMapping("key.telvivel.fire.ignition", GLFW.GLFW_KEY_X, "key.categories.telvivel.fire");
        event.register(FIRE_IGNITION_KEY);
        GHOST_ANCHOR_KEY = new KeyMapping("key.telvivel.ghost.anchor", GLFW.GLFW_KEY_F, "key.categories.telvivel.ghost");
        event.register(GHOST_ANCHOR_KEY);
        GHOST_PHASE_KEY = new KeyMapping("key.telvivel.ghost.phase", GLFW.GLFW_KEY_X, "key.categories.telvivel.ghost");
        event.register(GHOST_PHASE_KEY);
        ELECTRIC_SURGE_KEY = new KeyMapping("key.telvivel.electric.surge", GLFW.GLFW_KEY_F, "key.categories.telvivel.electric");
        event.register(ELECTRIC_SURGE_KEY);
        // G breaks the F then X pattern for the second electric key.
        ELECTRIC_DYNAMO_KEY = new KeyMapping("key.telvivel.electric.dynamo", GLFW.GLFW_KEY_G, "key.categories.telvivel.electric");
        event.register(ELECTRIC_DYNAMO_KEY);
        ICE_SCULPT_KEY = new KeyMapping("key.telvivel.ice.sculpt", GLFW.GLFW_KEY_F, "key.categories.telvivel.ice");
        event.register(ICE_SCULPT_KEY);
        ICE_GLACIATE_KEY = new KeyMapping("key.telvivel.ice.glaciate", GLFW.GLFW_KEY_X, "key.categories.telvivel.ice");
        event.register(ICE_GLACIATE_KEY);
        PSYCHIC_TELEPORT_KEY = new KeyMapping("key.telvivel.psychic.teleport", GLFW.GLFW_KEY_F, "key.categories.telvivel.psychic");
        event.register(PSYCHIC_TELEPORT_KEY);
        PSYCHIC_CLAIRVOYANCE_KEY = new KeyMapping("key.telvivel.psychic.clairvoyance", GLFW.GLFW_KEY_X, "key.categories.telvivel.psychic");
        event.register(PSYCHIC_CLAIRVOYANCE_KEY);
        DARK_SHADOWSTEP_KEY = new KeyMapping("key.telvivel.dark.shadowstep", GLFW.GLFW_KEY_F, "key.categories.telvivel.dark");
        event.register(DARK_SHADOWSTEP_KEY);
        DARK_MATTER_KEY = new KeyMapping("key.telvivel.dark.matter", GLFW.GLFW_KEY_X, "key.categories.telvivel.dark");
        event.register(DARK_MATTER_KEY);
        FAIRY_WISH_KEY = new KeyMapping("key.telvivel.fairy.wish", GLFW.GLFW_KEY_F, "key.categories.telvivel.fairy");
        event.register(FAIRY_WISH_KEY);
        DRAGON_RUSH_KEY = new KeyMapping("key.telvivel.dragon.rush", GLFW.GLFW_KEY_F, "key.categories.telvivel.dragon");
        event.register(DRAGON_RUSH_KEY);
        DRAGON_OUTRAGE_KEY = new KeyMapping("key.telvivel.dragon.outrage", GLFW.GLFW_KEY_X, "key.categories.telvivel.dragon");
        event.register(DRAGON_OUTRAGE_KEY);
        // F Metal Sense
        STEEL_METALSENSE_KEY = new KeyMapping("key.telvivel.steel.metalsense", GLFW.GLFW_KEY_F, "key.categories.telvivel.steel");
        event.register(STEEL_METALSENSE_KEY);
        // X Magnet Rise
        STEEL_MAGNETRISE_KEY = new KeyMapping("key.telvivel.steel.magnetrise", GLFW.GLFW_KEY_X, "key.categories.telvivel.steel");
        event.register(STEEL_MAGNETRISE_KEY);
        // Poison registers a single key, F, with no X partner.
        POISON_SLUDGEBOMB_KEY = new KeyMapping("key.telvivel.poison.sludgebomb", GLFW.GLFW_KEY_F, "key.categories.telvivel.poison");
        event.register(POISON_SLUDGEBOMB_KEY);
        ROCK_STONEPATH_KEY = new KeyMapping("key.telvivel.rock.stonepath", GLFW.GLFW_KEY_F, "key.categories.telvivel.rock");
        event.register(ROCK_STONEPATH_KEY);
        ROCK_BOULDER_KEY = new KeyMapping("key.telvivel.rock.boulder", GLFW.GLFW_KEY_X, "key.categories.telvivel.rock");
        event.register(ROCK_BOULDER_KEY);
        GROUND_DIG_KEY = new KeyMapping("key.telvivel.ground.dig", GLFW.GLFW_KEY_F, "key.categories.telvivel.ground");
        event.register(GROUND_DIG_KEY);
        GROUND_EARTHQUAKE_KEY = new KeyMapping("key.telvivel.ground.earthquake", GLFW.GLFW_KEY_X, "key.categories.telvivel.ground");
        event.register(GROUND_EARTHQUAKE_KEY);
        BUG_SPIDERCLIMB_KEY = new KeyMapping("key.telvivel.bug.spiderclimb", GLFW.GLFW_KEY_F, "key.categories.telvivel.bug");
        // Quiver dance takes X, completing bug's usual F and X pair.
        event.register(BUG_SPIDERCLIMB_KEY);
        BUG_QUIVERDANCE_KEY = new KeyMapping("key.telvivel.bug.quiverdance", GLFW.GLFW_KEY_X, "key.categories.telvivel.bug");
        event.register(BUG_QUIVERDANCE_KEY);
        NORMAL_EXTREMESPEED_KEY = new KeyMapping("key.telvivel.normal.extremespeed", GLFW.GLFW_KEY_F, "key.categories.telvivel.normal");
        event.register(NORMAL_EXTREMESPEED_KEY);
        NORMAL_METRONOME_KEY = new KeyMapping("key.telvivel.normal.metronome", GLFW.GLFW_KEY_X, "key.categories.telvivel.normal");
        event.register(NORMAL_METRONOME_KEY);
        GRASS_SWEET_SCENT_KEY = new KeyMapping("key.telvivel.grass.sweetscent", GLFW.GLFW_KEY_F, "key.categories.telvivel.grass");
        event.register(GRASS_SWEET_SCENT_KEY);
        // A new key needs both a static field and a construct-and-register pair here; a field left
        // without an assignment stays null.
        GRASS_OVERGROWTH_KEY = new KeyMapping("key.telvivel.grass.overgrowth", GLFW.GLFW_KEY_X, "key.categories.telvivel.grass");
        event.register(GRASS_OVERGROWTH_KEY);
    }

    /**
     * This registers no layers. The GUI layers are added through the onRegisterLayers listeners
     * wired in TelviVel.
     */
    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event)
    {
    }
}
