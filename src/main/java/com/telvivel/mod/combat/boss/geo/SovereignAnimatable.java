package com.telvivel.mod.combat.boss.geo;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Shared GeckoLib animatable for The Sovereign. The entity being rendered and its type are set
 * in {@link #current} and {@link #currentType}; the controller plays the active cast's clip,
 * otherwise walk or idle.
 */
public final class SovereignAnimatable implements GeoAnimatable {

    /**
     * One instance serves every Sovereign, so per-body state arrives through the static fields,
     * set before each render.
     */
    public static final SovereignAnimatable INSTANCE = new SovereignAnimatable();

    /** The body being rendered this frame. */
    static LivingEntity current;
    /** Sovereign type id of the body being rendered. */
    static String currentType = "normal";

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");

    /** The only ability clips the "void" body plays; other abilities fall through to walk/idle. */
    private static final Set<String> VOID_CLIPS = Set.of(
            "roar", "collapse", "cataclysm",
            "singularity", "rift", "maw", "starfall", "novapulse",
            "doom", "risen", "shift", "bloodnova", "ascend", "crownroar",
            "grab_stoop", "grab_lift", "grab_bite", "grab_drop", "stagger");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private SovereignAnimatable() {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 5 is the transition length in ticks; pick reads current, so it must be set for the
        // body being drawn.
        controllers.add(new AnimationController<>(this, "main", 5, state -> state.setAndContinue(pick(current))));
    }

    private static RawAnimation pick(LivingEntity le) {
        if (le != null) {
            String ability = SovereignAnimState.activeAbility(le);
            // For the void type, abilities outside VOID_CLIPS are ignored and the body walks or
            // idles.
            if (ability != null && (!"void".equals(currentType) || VOID_CLIPS.contains(ability))) {
                return RawAnimation.begin().thenPlay(ability);
            }
            // Walking needs a walk speed above 0.02, so tiny drift still shows idle.
            if (le.walkAnimation.speed() > 0.02f) return WALK;
        }
        return IDLE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        // Animation time follows the current body's own tick count, which keeps bodies that share
        // this instance on separate clocks.
        return current == null ? 0 : current.tickCount;
    }
}
