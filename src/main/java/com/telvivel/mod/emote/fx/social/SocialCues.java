/*
 * Fills an EmoteCueRegistry with the social emote cue set in one static call, binding each string
 * key to a constructor reference of a nested class in ContactCues, HeartCues, SparkleCues,
 * DropletCues, GlyphCues, TrailCues or StageCues. Nothing is stored in this class; the registry
 * passed in is the only thing changed.
 */
package com.telvivel.mod.emote.fx.social;

import com.telvivel.mod.emote.api.EmoteCueRegistry;

/**
 * Registers the reusable cue palette the social emotes reference by key
 * (heart_float, sparkle_pop, ...).
 */
public final class SocialCues {
    /**
     * Private so the class is never instantiated; registerAll is its only use.
     */
    private SocialCues() {
    }

    /**
     * Makes one register call per key, in source order, and every key in this method is distinct.
     * Writing X::new only creates a reference to the constructor, so no cue object is built here;
     * when and how often cues are constructed depends on what the registry does with that
     * reference. A null registry fails at the first call with a NullPointerException.
     */
    public static void registerAll(EmoteCueRegistry r) {
        // ── Particles & small bursts ──
        r.register("spark_burst", ContactCues.SparkBurst::new);
        r.register("heart_float", HeartCues.HeartFloat::new);
        r.register("heart_big", HeartCues.HeartBig::new);
        r.register("knuckle_flash", ContactCues.KnuckleFlash::new);
        r.register("finger_burst", ContactCues.FingerBurst::new);
        r.register("snap_spark", ContactCues.SnapSpark::new);
        r.register("sparkle_pop", SparkleCues.SparklePop::new);
        r.register("puff_small", DropletCues.PuffSmall::new);
        r.register("think_dots", GlyphCues.ThinkDots::new);
        r.register("tear_drops", DropletCues.TearDrops::new);
        r.register("zzz_float", GlyphCues.ZzzFloat::new);
        r.register("sneeze_spray", DropletCues.SneezeSpray::new);

        // ── Small & cute ──
        r.register("whiff_streak", TrailCues.WhiffStreak::new);
        // The section headings group keys by emote theme, not by implementing class. This group
        // alone draws on TrailCues, ContactCues, DropletCues, SparkleCues and HeartCues, so locate
        // a cue's code from the class in its reference, not from the heading above it.
        r.register("chest_burst", ContactCues.ChestBurst::new);
        r.register("dust_kick", DropletCues.DustKick::new);
        r.register("pat_dust", ContactCues.PatDust::new);
        r.register("victory_rays", SparkleCues.VictoryRays::new);
        r.register("pinky_glow", HeartCues.PinkyGlow::new);
        r.register("clink_splash", ContactCues.ClinkSplash::new);
        r.register("beat_lines", ContactCues.BeatLines::new);

        // ── Scissor-Paper-Rock ──
        r.register("rps_rock", GlyphCues.RpsRock::new);
        // Each hand shape has its own key, and win_burst is a separate key rather than a variant
        // of any of the three.
        r.register("rps_paper", GlyphCues.RpsPaper::new);
        r.register("rps_scissors", GlyphCues.RpsScissors::new);
        r.register("win_burst", SparkleCues.WinBurst::new);

        // ── Wrestle ──
        r.register("wrestle_bar", StageCues.WrestleBar::new);
        r.register("slam_dust", ContactCues.SlamDust::new);

        // ── Challenge ──
        r.register("challenge_flare", StageCues.ChallengeFlare::new);

        // ── Tag ──
        r.register("tag_marker", StageCues.TagMarker::new);
        r.register("tag_pop", ContactCues.TagPop::new);

        // ── Verse / Crowd ──
        r.register("confetti_burst", DropletCues.ConfettiBurst::new);
        r.register("photo_flash", SparkleCues.PhotoFlash::new);
        r.register("countdown_digits", GlyphCues.CountdownDigits::new);
        r.register("huddle_glow", HeartCues.HuddleGlow::new);
        r.register("throw_streak", TrailCues.ThrowStreak::new);

        // ── Movement / Misc ──
        r.register("spin_trail", TrailCues.SpinTrail::new);
        r.register("serious_glint", SparkleCues.SeriousGlint::new);
        r.register("scan_sweep", StageCues.ScanSweep::new);
        r.register("badge_shine", SparkleCues.BadgeShine::new);
        r.register("trainer_card_holo", GlyphCues.TrainerCardHolo::new);
        r.register("shiny_stars", SparkleCues.ShinyStars::new);
        r.register("bobber_splash", DropletCues.BobberSplash::new);
        r.register("fishing_line", StageCues.FishingLine::new);
        r.register("roar_wave", TrailCues.RoarWave::new);
        r.register("munch_crumbs", DropletCues.MunchCrumbs::new);
        r.register("swirl_eyes", GlyphCues.SwirlEyes::new);

        // ── Reaction ──
        r.register("dizzy_orbit", GlyphCues.DizzyOrbit::new);
        r.register("gg_sparkle", GlyphCues.GgSparkle::new);
        r.register("sweat_drops", DropletCues.SweatDrops::new);
        r.register("mind_blown_puff", DropletCues.MindBlownPuff::new);
        r.register("salt_sprinkle", DropletCues.SaltSprinkle::new);
        r.register("flex_lines", TrailCues.FlexLines::new);
        r.register("breath_glow", HeartCues.BreathGlow::new);
        r.register("rain_cloud", StageCues.RainCloud::new);
        r.register("spotlight_cone", StageCues.SpotlightCone::new);
        r.register("exclaim_mark", GlyphCues.ExclaimMark::new);

        // ── Casual & joke ──
        r.register("ditto_shimmer", HeartCues.DittoShimmer::new);
        r.register("kick_streak", TrailCues.KickStreak::new);
        r.register("splash_droplets", DropletCues.SplashDroplets::new);
        r.register("disco_sparkle", SparkleCues.DiscoSparkle::new);
        r.register("robot_sparks", SparkleCues.RobotSparks::new);
        r.register("music_notes", GlyphCues.MusicNotes::new);
        r.register("cymbal_flash", SparkleCues.CymbalFlash::new);
        r.register("wisp_trail", TrailCues.WispTrail::new);
        r.register("snow_burst", DropletCues.SnowBurst::new);
        r.register("petal_fall", HeartCues.PetalFall::new);
        // A new cue goes in as another register call inside this method with a key not used above.
        // The headings are only comments, so the group it sits in does not change how it is
        // registered.
        r.register("firework_burst", StageCues.FireworkBurst::new);
    }
}
