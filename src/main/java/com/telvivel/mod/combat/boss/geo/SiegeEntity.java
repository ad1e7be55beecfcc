package com.telvivel.mod.combat.boss.geo;

import com.telvivel.mod.combat.fx.AmbientAuras;
import com.telvivel.mod.combat.fx.SiegeFx;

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
 * The Siege, a GeckoLib-animated monster.
 *
 * <p>Locomotion is idle or walk, decided from the measured ground speed with
 * hysteresis; death is a held, terminal state. Load, lob and stomp are
 * triggered clips; the load pose is held until the load window expires, and a
 * stomp plays its shockwave a few ticks after the trigger. Walk playback speed
 * follows the ground speed.
 */
public class SiegeEntity extends Monster implements GeoEntity {

    /** Walk speed in blocks per second at scale 1; baseline for walk playback. */
    private static final float WALK_SPEED = 0.947f;

    /** Length of the load window in ticks. */
    private static final int LOAD_TICKS = 12;

    /** Extra ticks the load pose is kept past LOAD_TICKS. */
    private static final int LOAD_GRACE_TICKS = 8;

    /** Ticks after the stomp trigger when the shockwave plays. */
    private static final int STOMP_IMPACT_TICK = 8;

    // ── Animation names ──

    private static final String IDLE = "idle";
    /**
     * These names must match clips in the Siege animation file and the trigger names callers pass.
     */
    private static final String WALK = "walk";
    private static final String LOAD = "load";
    private static final String LOB = "lob";
    private static final String STOMP = "stomp";

    private static final String DEATH = "death";

    private static final RawAnimation IDLE_LOOP = RawAnimation.begin().thenLoop(IDLE);
    private static final RawAnimation WALK_LOOP = RawAnimation.begin().thenLoop(WALK);
    /**
     * Play-and-hold keeps the final load frame until process ends the trigger.
     */
    private static final RawAnimation LOAD_HELD = RawAnimation.begin().thenPlayAndHold(LOAD);
    private static final RawAnimation LOB_ONCE = RawAnimation.begin().thenPlay(LOB);
    private static final RawAnimation STOMP_ONCE = RawAnimation.begin().thenPlay(STOMP);
    private static final RawAnimation DEATH_HELD = RawAnimation.begin().thenPlayAndHold(DEATH);

    // Stride hysteresis thresholds (blocks/sec), speed smoothing and playback cap.
    private static final float STRIDE_START = 0.3f;
    /**
     * Hysteresis band of 0.15 to 0.3 blocks/sec holds the previous stride state.
     */
    private static final float STRIDE_STOP = 0.15f;
    private static final float SPEED_EASE = 0.35f;
    /**
     * Walk baseline is slow, so the cap allows up to three times speed; 2.841 blocks/sec or more
     * hits it at scale 1.
     */
    private static final float MAX_PLAYBACK = 3.0f;

    private static final int LOCOMOTION_BLEND_TICKS = 5;
    private static final int STRIKE_BLEND_TICKS = 1;
    private static final int STALE_TRIGGER_TICKS = 5;

    /** Culling margins around the hitbox, scaled with the entity: sideways on
     * each side and upward. */
    private static final double CULL_SIDE = 5.7;
    private static final double CULL_UP = 6.4;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Smoothed horizontal speed in blocks per second; drives striding and playback. */
    private float groundSpeed;
    private boolean striding;
    private float playback = 1.0f;

    /** Last synced boss type id. */
    private String typeId;

    /** Tick the load animation was triggered, or -1. */
    private int loadAt = -1;
    /** Tick the stomp was triggered, or -1 once its shockwave has played. */
    private int stompAt = -1;

    public SiegeEntity(EntityType<? extends SiegeEntity> type, Level level) {
        super(type, level);
    }

    /** Attribute creation passes this to the attribute event. */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 420.0)
                .add(Attributes.ATTACK_DAMAGE, 20.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.75)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.MOVEMENT_SPEED, 0.15)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) return;

        String synced = AmbientAuras.typeOf(getId());
        // Keeps the last known type when the sync has no entry, rather than clearing it.
        if (synced != null) this.typeId = synced;

        if (onGround()) {
            double dx = getX() - xo;
            double dz = getZ() - zo;
            float instant = (float) Math.sqrt(dx * dx + dz * dz) * 20.0f;
            groundSpeed += (instant - groundSpeed) * SPEED_EASE;
        }
        striding = groundSpeed > (striding ? STRIDE_STOP : STRIDE_START);

        // Play the stomp shockwave a few ticks into the stomp.
        if (stompAt >= 0 && tickCount - stompAt >= STOMP_IMPACT_TICK) {
            stompAt = -1;
            SiegeFx.stomp(this);
        }
    }

    /** Synced boss type id, or null before the first sync. */
    public String typeId() { return typeId; }

    /** Whether a load was triggered within the last LOCK_TICKS ticks. */
    public boolean isLoading() {
        // Counts the trigger tick as 0; true through tickCount - loadAt of 20, false from 21.
        return loadAt >= 0 && tickCount - loadAt <= LOCK_TICKS;
    }

    /** How long after a load trigger the load pose counts as active. */
    private static final int LOCK_TICKS = LOAD_TICKS + LOAD_GRACE_TICKS;

    @Override
    public AABB getBoundingBoxForCulling() {
        // Scaled so larger bodies are not culled while still on screen.
        double side = CULL_SIDE * getScale();
        // Grows 5.7 outward on each side and 6.4 upward only, never downward, times scale.
        return getBoundingBox().inflate(side, 0.0, side)
                .expandTowards(0.0, CULL_UP * getScale(), 0.0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new MainController(this)
                .triggerableAnim(LOAD, LOAD_HELD)
                .triggerableAnim(LOB, LOB_ONCE)
                .triggerableAnim(STOMP, STOMP_ONCE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** The whole locomotion state: walk/idle from the measured ground speed,
     * with death overriding everything else. */
    private PlayState locomotion(AnimationState<SiegeEntity> state) {
        state.getController().transitionLength(LOCOMOTION_BLEND_TICKS);

        // Death overrides walking and idle; the held clip keeps the last death frame.
        if (isDeadOrDying()) {
            playback = 1.0f;
            return hasClip(DEATH) ? state.setAndContinue(DEATH_HELD) : PlayState.STOP;
        }

        if (striding && hasClip(WALK)) {
            float baseline = WALK_SPEED * getScale();
            // 0.4735 blocks/sec at scale 1 gives playback 0.5.
            playback = Math.min(MAX_PLAYBACK, groundSpeed / baseline);
            return state.setAndContinue(WALK_LOOP);
        }

        playback = 1.0f;
        // Without an idle clip, stop instead.
        return hasClip(IDLE) ? state.setAndContinue(IDLE_LOOP) : PlayState.STOP;
    }

    private static boolean hasClip(String name) {
        BakedAnimations clips = GeckoLibCache.getBakedAnimations().get(SiegeModel.ANIMATIONS);
        return clips != null && clips.getAnimation(name) != null;
    }

    /** Reliable triggers, stale-trigger and load-hold cleanup, and speed-scaled
     * tick accumulation. No triggers are accepted while dying. */
    private static final class MainController extends AnimationController<SiegeEntity> {
        private double lastTick;
        private double clipTime;
        private int triggeredAt;

        MainController(SiegeEntity siege) {
            super(siege, "main", LOCOMOTION_BLEND_TICKS,
                    state -> state.getAnimatable().locomotion(state));
        }

        @Override
        public boolean tryTriggerAnimation(String animName) {
            RawAnimation anim = triggerableAnimations.get(animName);
            if (anim == null) return false;
            // While dying no trigger is accepted, and loadAt and stompAt stay as they were.
            if (this.animatable.isDeadOrDying()) return false;
            // Record the load trigger; any other trigger ends the load window.
            this.animatable.loadAt = LOAD.equals(animName)
                    ? this.animatable.tickCount : -1;
            // Record the stomp for its delayed shockwave.
            if (STOMP.equals(animName)) this.animatable.stompAt = this.animatable.tickCount;
            for (RawAnimation.Stage stage : anim.getAnimationStages()) {
                if (!hasClip(stage.animationName())) return false;
            }
            // Restarts a triggered clip when it is already the one playing.
            if (triggeredAnimation != null && currentRawAnimation == triggeredAnimation) {
                forceAnimationReset();
            }
            transitionLength(STRIKE_BLEND_TICKS);
            triggeredAt = this.animatable.tickCount;
            return super.tryTriggerAnimation(animName);
        }

        @Override
        public void process(GeoModel<SiegeEntity> model, AnimationState<SiegeEntity> state,
                            Map<String, GeoBone> bones,
                            Map<String, BoneSnapshot> snapshots,
                            double seekTime, boolean crashWhenCantFindBone) {
            if (triggeredAnimation != null) {
                boolean staleStart = currentRawAnimation != triggeredAnimation
                        && this.animatable.tickCount - triggeredAt > STALE_TRIGGER_TICKS;
                // The load hold ends once the load window has expired.
                boolean loadSpent = triggeredAnimation == LOAD_HELD
                        && !this.animatable.isLoading();
                // Any of the three ends the trigger; dying drops it so the death pose takes over.
                if (staleStart || loadSpent || this.animatable.isDeadOrDying()) stopTriggeredAnimation();
            }
            super.process(model, state, bones, snapshots, seekTime, crashWhenCantFindBone);
        }

        @Override
        protected double adjustTick(double tick) {
            if (shouldResetTick) {
                lastTick = tick;
                clipTime = 0.0;
                return super.adjustTick(tick);
            }
            // Scale only the base locomotion clip, never a triggered one.
            boolean locomotion = animationState == State.RUNNING && !this.isPlayingTriggeredAnimation();
            double rate = locomotion ? this.animatable.playback : 1.0;
            // Accumulates scaled time instead of using the raw tick, so a playback change does not
            // jump the clip position.
            clipTime += Math.max(0.0, tick - lastTick) * rate;
            lastTick = tick;
            return clipTime;
        }
    }
}
