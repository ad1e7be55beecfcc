/*
 * Binds string cue ids to the constructors of the showpiece effect classes, each passed as a
 * constructor reference. The registry is expected to create an instance with the cue context when
 * that id plays. The id strings are the only link between a cue name and its class, so renaming a
 * string changes which name reaches the effect.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.telvivel.mod.emote.api.EmoteCueRegistry;

/** Registers every showpiece cue with the emote cue registry. */
public final class ShowpieceCues {
    /**
     * The private constructor means the class is only used through its static method and is never
     * instantiated.
     */
    private ShowpieceCues() {
    }

    /**
     * Makes one register call per cue, 32 in all, each pairing a snake_case id with its class.
     * Adding a showpiece needs a line here, or it never reaches the registry.
     */
    public static void registerAll(EmoteCueRegistry registry) {
        registry.register("champion_sparkle", ChampionSparkle::new);
        registry.register("ignite_flames", IgniteFlames::new);
        registry.register("tidal_arc", TidalArc::new);
        registry.register("bloom_flowers", BloomFlowers::new);
        registry.register("overcharge_arcs", OverchargeArcs::new);
        registry.register("ice_encase", IceEncase::new);
        registry.register("ice_shatter", IceShatter::new);
        registry.register("kata_shockwave", KataShockwave::new);
        registry.register("toxic_cloud", ToxicCloud::new);
        // QuakeCrack's constructor takes an EmoteCueContext, which matches the shape of the
        // constructor reference.
        registry.register("quake_crack", QuakeCrack::new);
        registry.register("gust_spiral", GustSpiral::new);
        registry.register("levitate_aura", LevitateAura::new);
        registry.register("swarm_motes", SwarmMotes::new);
        registry.register("stone_chips", StoneChips::new);
        registry.register("fade_ghost", FadeGhost::new);
        registry.register("dragon_outline", DragonOutline::new);
        registry.register("shadow_cape", ShadowCape::new);
        registry.register("iron_sheen", IronSheen::new);
        registry.register("twirl_trail", TwirlTrail::new);
        registry.register("crown_of_light", CrownOfLight::new);
        registry.register("crown_crush_burst", CrownCrushBurst::new);
        registry.register("storm_cloud", StormCloud::new);
        registry.register("storm_bolt", StormBolt::new);
        registry.register("glitch_body", GlitchBody::new);
        registry.register("glitch_shards", GlitchShards::new);
        registry.register("magma_cracks", MagmaCracks::new);
        registry.register("ember_rise", EmberRise::new);
        registry.register("mega_rainbow", MegaRainbow::new);
        registry.register("gold_statue", GoldStatue::new);
        registry.register("gold_dust", GoldDust::new);
        registry.register("gold_backlight", GoldBacklight::new);
        registry.register("trophy_glint", TrophyGlint::new);
    }
}
