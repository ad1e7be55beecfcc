/*
 * Fills the given registry with the built-in props, each stored under a string id. Held and
 * head-worn entries wrap an existing item id, while the rest are procedurally drawn props from
 * MeshProps, ClothProps and BadgeCaseProp.
 */
package com.telvivel.mod.emote.prop.impl;

import com.telvivel.mod.emote.api.EmotePropRegistry;

import net.minecraft.world.entity.HumanoidArm;

/**
 * Registers the built-in prop set.
 */
public final class PropCatalog {

    /**
     * Only holds the static registerAll method and is never instantiated.
     */
    private PropCatalog() {
    }

    /**
     * Each call creates a single prop instance for its id.
     */
    public static void registerAll(EmotePropRegistry r) {
        // held items
        r.register("poke_ball", new ItemProps.Held("pixelmon:poke_ball", HumanoidArm.RIGHT));
        r.register("pokedex", new ItemProps.Held("pixelmon:pokedex", HumanoidArm.RIGHT));
        r.register("camera", new ItemProps.Held("pixelmon:camera", HumanoidArm.RIGHT));
        r.register("rare_candy", new ItemProps.Held("pixelmon:rare_candy", HumanoidArm.RIGHT));
        r.register("super_rod", new ItemProps.Held("pixelmon:super_rod", HumanoidArm.RIGHT));
        r.register("oran_berry", new ItemProps.Held("pixelmon:oran_berry", HumanoidArm.RIGHT));
        r.register("moomoo_milk", new ItemProps.Held("pixelmon:moomoo_milk", HumanoidArm.RIGHT));
        r.register("gift_box", new ItemProps.Held("pixelmon:gift_box", HumanoidArm.RIGHT));
        // The key stone is the only held item bound to the left arm; every other held item here
        // uses the right.
        r.register("key_stone", new ItemProps.Held("pixelmon:key_stone", HumanoidArm.LEFT));
        r.register("snowball", new ItemProps.Held("minecraft:snowball", HumanoidArm.RIGHT));
        // The "rose" prop id renders the poppy item, so the id and the item name differ.
        r.register("rose", new ItemProps.Held("minecraft:poppy", HumanoidArm.RIGHT));
        r.register("firework_rocket", new ItemProps.Held("minecraft:firework_rocket", HumanoidArm.RIGHT));
        // items worn on the head
        r.register("pumpkin_head", new ItemProps.Worn("minecraft:carved_pumpkin"));
        r.register("lily_pad", new ItemProps.FlatHat("minecraft:lily_pad", 0.7f, 11.5f));
        // baton
        r.register("baton", new ItemProps.Held("minecraft:stick", HumanoidArm.RIGHT));

        // procedural props
        r.register("trainer_cap", new MeshProps.TrainerCap());
        r.register("top_hat", new MeshProps.TopHat());
        r.register("table", new MeshProps.Table());
        r.register("microphone", new MeshProps.Microphone());
        // Its kernel scatter is computed once when the class loads, so every render of this one
        // instance draws the same layout.
        r.register("popcorn_bucket", new MeshProps.PopcornBucket());
        r.register("ghost_sheet", new ClothProps.GhostSheet());
        r.register("champion_cape", new ClothProps.ChampionCape());
        r.register("trophy", new MeshProps.Trophy());
        r.register("clan_banner", new ClothProps.ClanBanner());
        r.register("badge_case", new BadgeCaseProp());
    }
}
