package com.telvivel.mod.combat.boss.geo;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Ripper, a GeckoLib-animated monster.
 *
 * <p>The controller has two locomotion states, idle and a continuous charge
 * loop, plus a triggerable attack. On the client the horizontal ground speed
 * is measured each tick; it decides whether the body is striding and scales
 * the charge loop's playback speed.
 */
public class RipperEntity extends Monster implements GeoEntity {

    /** Charge speed in blocks per second at scale 1; baseline for charge playback. */
    public static final float CHARGE_SPEED = 6.48f;

    /**
     * These names must match clip names in the Ripper animation file; hasClip looks them up by
     * these exact strings.
     */
    private static final String IDLE = "idle";
    private static final String CHARGE = "charge";
    private static final String ATTACK = "attack";

    private static final RawAnimation IDLE_LOOP = RawAnimation.begin().thenLoop(IDLE);
    private static final RawAnimation CHARGE_LOOP = RawAnimation.begin().thenLoop(CHARGE);
    private static final RawAnimation ATTACK_ONCE = RawAnimation.begin().thenPlay(ATTACK);

    // Stride hysteresis thresholds (blocks/sec), speed smoothing and playback cap.
    private static final float STRIDE_START = 0.5f;
    /**
     * Stop threshold below start threshold gives hysteresis: between 0.3 and 0.5 blocks/sec the
     * previous state holds, so striding does not flicker.
     */
    private static final float STRIDE_STOP = 0.3f;
    /**
     * Each tick closes 35% of the gap to the measured speed; from 0 toward 6.48 the smoothed value
     * reaches about 2.27 after one tick.
     */
    private static final float SPEED_EASE = 0.35f;
    /**
     * Caps charge playback at double speed however fast the body is knocked or pushed.
     */
    private static final float MAX_PLAYBACK = 2.0f;

    private static final int LOCOMOTION_BLEND_TICKS = 4;
    private static final int STRIKE_BLEND_TICKS = 1;
    /**
     * A triggered clip that has not become current within this many ticks is dropped in process.
     */
    private static final int STALE_TRIGGER_TICKS = 5;

    /** Culling margin around the hitbox, scaled with the entity. */
    private static final double CULL_MARGIN = 2.75;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Smoothed horizontal speed in blocks per second; drives striding and playback. */
    private float groundSpeed;
    private boolean striding;
    private float playback = 1.0f;

    public RipperEntity(EntityType<? extends RipperEntity> type, Level level) {
        super(type, level);
    }

    /** Attribute creation passes this to the attribute event. */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 210.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.MOVEMENT_SPEED, (Math.sqrt(0.169) / 1.15));
    }

    @Override
    public void tick() {
        super.tick();
        // Speed sampling and stride state exist only on the client, where the animation reads
        // them; server copies keep zero and false.
        if (!level().isClientSide()) return;

        // Airborne ticks leave groundSpeed unchanged, so a jump neither starts nor stops striding.
        if (onGround()) {
            double dx = getX() - xo;
            double dz = getZ() - zo;
            // Distance per tick times 20 ticks gives blocks per second; 0.1 blocks moved in one
            // tick is 2.0 blocks/sec.
            float instant = (float) Math.sqrt(dx * dx + dz * dz) * 20.0f;
            groundSpeed += (instant - groundSpeed) * SPEED_EASE;
        }
        // Compares against the stop threshold while already striding and the start threshold
        // otherwise.
        striding = groundSpeed > (striding ? STRIDE_STOP : STRIDE_START);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Scaled so larger bodies are not culled while still on screen.
        double margin = CULL_MARGIN * getScale();
        return getBoundingBox().inflate(margin);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(
                new MainController(this)
                        .triggerableAnim(ATTACK, ATTACK_ONCE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Charge loop while striding, idle otherwise; charge playback follows ground speed. */
    private PlayState locomotion(AnimationState<RipperEntity> state) {
        // Sets the blend for locomotion changes each frame, undoing the one-tick blend a strike
        // trigger set.
        state.getController().transitionLength(LOCOMOTION_BLEND_TICKS);

        // Falls back to idle if the charge clip is absent from the loaded animations.
        if (striding && hasClip(CHARGE)) {
            float baseline = CHARGE_SPEED * getScale();
            // Ground speed relative to charge speed at this scale; 3.24 blocks/sec at scale 1
            // gives playback 0.5, and anything at or above 12.96 is capped at 2.0.
            playback = Math.min(MAX_PLAYBACK, groundSpeed / baseline);
            return state.setAndContinue(CHARGE_LOOP);
        }

        // Idle always plays at normal rate.
        playback = 1.0f;
        return hasClip(IDLE) ? state.setAndContinue(IDLE_LOOP) : PlayState.STOP;
    }

    /**
     * Returns false while the animation file is not yet baked, so missing resources stop animation
     * rather than throw.
     */
    private static boolean hasClip(String name) {
        BakedAnimations clips =
                GeckoLibCache.getBakedAnimations().get(RipperModel.ANIMATIONS);
        return clips != null && clips.getAnimation(name) != null;
    }

    /** Reliable triggers, stale-trigger cleanup and speed-scaled tick accumulation. */
    private static final class MainController extends AnimationController<RipperEntity> {
        /**
         * lastTick and clipTime carry the scaled animation clock between frames.
         */
        private double lastTick;
        private double clipTime;
        private int triggeredAt;

        MainController(RipperEntity ripper) {
            super(ripper, "main", LOCOMOTION_BLEND_TICKS,
                    state -> state.getAnimatable().locomotion(state));
        }

        @Override
        public boolean tryTriggerAnimation(String animName) {
            RawAnimation anim = triggerableAnimations.get(animName);
            if (anim == null) return false;
            for (RawAnimation.Stage stage : anim.getAnimationStages()) {
                // Rejects the trigger if any stage's clip is missing, so a broken file never
                // leaves a half-started trigger.
                if (!hasClip(stage.animationName())) return false;
            }
            // Re-triggering the clip that is already playing restarts it.
            if (triggeredAnimation != null && currentRawAnimation == triggeredAnimation) {
                forceAnimationReset();
            }
            // Strikes blend in over one tick so they snap in quickly.
            transitionLength(STRIKE_BLEND_TICKS);
            // Stamped before the super call so process can judge staleness from this tick.
            triggeredAt = this.animatable.tickCount;
            return super.tryTriggerAnimation(animName);
        }

        @Override
        public void process(GeoModel<RipperEntity> model, AnimationState<RipperEntity> state,
                            Map<String, GeoBone> bones,
                            Map<String, BoneSnapshot> snapshots,
                            double seekTime, boolean crashWhenCantFindBone) {
            // Clears a trigger that was accepted but never became the running animation within
            // STALE_TRIGGER_TICKS, so a later trigger is not blocked by it.
            if (triggeredAnimation != null
                    && currentRawAnimation != triggeredAnimation
                    && this.animatable.tickCount - triggeredAt > STALE_TRIGGER_TICKS) {
                stopTriggeredAnimation();
            }
            super.process(model, state, bones, snapshots, seekTime, crashWhenCantFindBone);
        }

        @Override
        protected double adjustTick(double tick) {
            // On a reset the scaled clock restarts from zero at the new base tick.
            if (shouldResetTick) {
                lastTick = tick;
                clipTime = 0.0;
                return super.adjustTick(tick);
            }
            // Scale only the base locomotion clip, never a triggered strike.
            boolean locomotion =
                    animationState == State.RUNNING && !this.isPlayingTriggeredAnimation();
            // Triggered clips and non-running states advance at real rate.
            double rate = locomotion ? this.animatable.playback : 1.0;
            // Negative steps count as zero, so the scaled clock never runs backward.
            clipTime += Math.max(0.0, tick - lastTick) * rate;
            lastTick = tick;
            return clipTime;
        }
    }
}
