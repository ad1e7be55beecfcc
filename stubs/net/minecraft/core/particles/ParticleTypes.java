// Stand-in for Minecraft's ParticleTypes.
package net.minecraft.core.particles;

/**
 * Each type here is a bare named object that no registry holds, unlike the game, which registers
 * every particle type under its id; SimpleParticleType here also lacks the game's flag for
 * overriding the particle limiter.
 */
public class ParticleTypes {

    public static final SimpleParticleType PORTAL = new SimpleParticleType("portal");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("small_flame");
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
    public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType("white_smoke");
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType("snowflake");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>("item");

    public static final SimpleParticleType ASH = new SimpleParticleType("ash");

    public static final SimpleParticleType CHERRY_LEAVES = new SimpleParticleType("cherry_leaves");

    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");

    public static final SimpleParticleType COMPOSTER = new SimpleParticleType("composter");

    public static final SimpleParticleType CRIT = new SimpleParticleType("crit");

    public static final SimpleParticleType DRAGON_BREATH = new SimpleParticleType("dragon_breath");

    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");

    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType("enchanted_hit");

    public static final ParticleType<BlockParticleOption> FALLING_DUST = new ParticleType<>("falling_dust");

    public static final SimpleParticleType GLOW = new SimpleParticleType("glow");

    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");

    public static final SimpleParticleType SCRAPE = new SimpleParticleType("scrape");

    public static final SimpleParticleType SNEEZE = new SimpleParticleType("sneeze");

    public static final SimpleParticleType SOUL = new SimpleParticleType("soul");

    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame");

    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");

    public static final SimpleParticleType WITCH = new SimpleParticleType("witch");
}
