/*
 * Defines a large melee boss whose body hitbox, two attached part hitboxes and animations all
 * depend on a synced type string. A type change fires onSyncedDataUpdated, which resizes the body
 * from RIGS and resizes the parts. Each tick, updateParts re-measures the parts when the scale has
 * changed and places them above the feet. For animation, the controller asks SovereignAnimState
 * which ability is active and how far to skip ahead, and StrikeController shifts the playing
 * animation's clock by that amount.
 */
package com.telvivel.mod.combat.boss.geo;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SovereignEntity extends Monster implements GeoEntity {

    /**
     * Synced type id; it keys RIGS here and the asset paths in the model, and starts as "electric"
     * (see defineSynchedData).
     */
    private static final EntityDataAccessor<String> DATA_TYPE =
            SynchedEntityData.defineId(SovereignEntity.class, EntityDataSerializers.STRING);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /**
     * Animation speed multiplier used only while the "slam" ability plays; every other animation
     * runs at 1.0.
     */
    private static final double SLAM_SPEED = 2.0;
    /** Default blend length between animations. */
    private static final int BLEND_TICKS = 5;
    /** Blend length while a strike is being caught up. */
    private static final int STRIKE_TRANSITION_TICKS = 1;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SovereignEntity(EntityType<? extends SovereignEntity> type, Level level) {
        super(type, level);
        // Persistence keeps the boss from despawning when players are far away, and an xpReward of
        // 0 means it drops no experience.
        this.setPersistenceRequired();
        this.xpReward = 0;
        // Re-apply the id so the parts get theirs.
        this.setId(this.getId());
    }

    /**
     * Built on the monster defaults: knockback resistance 1.0 cancels all knockback, and step
     * height 1.0 lets it walk up full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1400.0D)
                .add(Attributes.ATTACK_DAMAGE, 18.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Initial type before any setSovType call; it has a RIGS entry, so a fresh entity gets the
        // electric hull and parts.
        builder.define(DATA_TYPE, "electric");
    }

    public String getSovType() {
        return this.entityData.get(DATA_TYPE);
    }

    /**
     * Changing the value triggers onSyncedDataUpdated, which reshapes the hull and parts; a type
     * missing from RIGS leaves the default hull and zero-size parts.
     */
    public void setSovType(String type) {
        this.entityData.set(DATA_TYPE, type);
    }

    // -------- per-type rig --------------------------

    /**
     * {@code width, height} of the body, then for each of the two parts its Y offset
     * (scaled by the entity scale) followed by its two resize values.
     */
    private static final Map<String, float[]> RIGS = Map.ofEntries(
            Map.entry("bug", new float[] { 1.5F, 3.4F, 0.5F, 1.25F, 3.7F, 2.5F, 0.6F, 2.1F }),
            Map.entry("convergence", new float[] { 2.8F, 3.8F, 1.4F, 1.8F, 3.5F, 0, 0, 0 }),
            Map.entry("dark", new float[] { 1.8F, 4.25F, 0.0F, 0.0F, 0.0F, 0, 0, 0 }),
            Map.entry("dragon", new float[] { 1.7F, 4.4F, 0, 0.8F, 4.6F, 1.05F, 1.55F, 3.6F }),
            Map.entry("electric", new float[] { 2.5F, 4.25F, 4.2F, 0.9F, 0.9F, 0, 0, 0 }),
            Map.entry("fairy", new float[] { 1.6F, 4.2F, 0.65F, 1.45F, 3.3F, 2.4F, 1.8F, 4.0F }),
            Map.entry("fighting", new float[] { 2.35F, 3.65F, 3.55F, 1.3F, 1.0F, 0, 0, 0 }),
            Map.entry("fire", new float[] { 2.5F, 4.2F, 2.45F, 1.35F, 3.0F, 4.15F, 0.85F, 1.05F }),
            Map.entry("flying", new float[] { 1.9F, 4.5F, 1.1F, 1.9F, 6.2F, 0, 0, 0 }),
            Map.entry("ghost", new float[] { 1.9F, 4.8F, 0.0F, 0.0F, 0.0F, 0, 0, 0 }),
            Map.entry("grass", new float[] { 2.55F, 3.95F, 3.85F, 1.35F, 1.7F, 0, 0, 0 }),
            Map.entry("ground", new float[] { 1.7F, 4.0F, 0.0F, 0.0F, 0.0F, 0, 0, 0 }),
            Map.entry("hollow_king", new float[] { 2.5F, 4.0F, 3.8F, 1.7F, 2.4F, 0, 0, 0 }),
            Map.entry("ice", new float[] { 2.15F, 3.8F, 3.7F, 1.3F, 1.5F, 0, 0, 0 }),
            Map.entry("normal", new float[] { 2.55F, 3.55F, 3.45F, 1.25F, 1.5F, 0, 0, 0 }),
            Map.entry("poison", new float[] { 2.7F, 3.2F, 3.05F, 0.75F, 1.6F, 0, 0, 0 }),
            Map.entry("psychic", new float[] { 1.7F, 4.35F, 3.2F, 0.8F, 2.2F, 0, 0, 0 }),
            Map.entry("rock", new float[] { 2.95F, 4.45F, 2.7F, 1.75F, 3.45F, 4.35F, 0.45F, 1.0F }),
            Map.entry("steel", new float[] { 2.55F, 4.0F, 0, 0.9F, 3.0F, 3.9F, 1.35F, 1.1F }),
            Map.entry("water", new float[] { 2.6F, 3.55F, 3.45F, 1.25F, 1.5F, 0, 0, 0 }));

    /**
     * Two hitbox parts owned by this entity; their ids follow the body's (see setId), and their
     * sizes and heights come from RIGS indices 2 to 7.
     */
    private final SovereignPart[] parts = { new SovereignPart(this), new SovereignPart(this) };
    /**
     * Scale the parts were last measured at; -1 makes the next comparison in updateParts fail for
     * any positive scale, forcing a refresh.
     */
    private float lastPartScale = -1.0F;

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        /* the body hull follows the type's rig; unknown types fall back to the default */
        float[] rig = RIGS.get(getSovType());
        // Example: "poison" gives a 2.7 by 3.2 hull, which scalable dimensions multiply by the
        // entity scale; "void" has no entry and takes the superclass size.
        return rig != null ? EntityDimensions.scalable(rig[0], rig[1]) : super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only the type key matters here: the hull is refreshed first, then the parts are resized
        // and flagged for re-measurement.
        if (DATA_TYPE.equals(key)) {
            this.refreshDimensions();
            this.applyRig();
        }
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // The parts field is assigned only after the superclass constructor returns, so an id set
        // before then reaches only the body; the constructor's own setId call covers that.
        // Example: body id 100 gives the parts 101 and 102.
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                this.parts[i].setId(id + i + 1);
            }
        }
    }

    private void applyRig() {
        // Guards calls that arrive before the parts field is assigned.
        if (this.parts == null) {
            return;
        }
        float[] rig = RIGS.get(this.getSovType());
        // Each part gets its two resize values in reverse array order (part 0 takes rig[4], then
        // rig[3]); without a rig, both parts shrink to 0 by 0. Example: "bug" gives part 0
        // resize(3.7, 1.25) and part 1 resize(2.1, 0.6).
        this.parts[0].resize(rig != null ? rig[4] : 0, rig != null ? rig[3] : 0);
        this.parts[1].resize(rig != null ? rig[7] : 0, rig != null ? rig[6] : 0);
        /* force the parts to refresh their dimensions on the next tick */
        this.lastPartScale = -1.0F;
    }

    /** Keeps the parts' size in step with the scale and places them on the body. */
    private void updateParts() {
        float[] rig = RIGS.get(this.getSovType());
        // For unknown types, the zero-size parts stay wherever they last were, and lastPartScale
        // is not updated.
        if (rig == null) {
            return;
        }
        float s = this.getScale();
        /* only refresh the parts' dimensions when the scale changed */
        if (s != this.lastPartScale) {
            for (SovereignPart part : this.parts) {
                part.refreshDimensions();
            }
            this.lastPartScale = s;
        }
        // Offsets are multiplied by the current scale so the parts stay at the same place on a
        // resized body. Example: "fire" at scale 2 puts part 0 at y + 4.9 and part 1 at y + 8.3;
        // types whose part 1 offset is 0 keep that part at the feet.
        this.parts[0].setPos(this.getX(), this.getY() + rig[2] * s, this.getZ());
        this.parts[1].setPos(this.getX(), this.getY() + rig[5] * s, this.getZ());
    }

    @Override
    public void tick() {
        super.tick();
        // The parts are placed after the superclass tick has moved the body, so they sit at this
        // tick's position.
        this.updateParts();
    }

    /**
     * Example: at scale 2, the box grows by 5 blocks on every side.
     */
    public AABB getBoundingBoxForCulling() {
        /* the model reaches beyond the hitbox, so widen the culling box with the scale */
        return this.getBoundingBox().inflate(2.5D * this.getScale());
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence: floating keeps it from sinking, then it attacks, then it
        // closes in on a target within 32 blocks, ahead of idle strolling and looking.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0D, false));
        this.goalSelector.addGoal(2, new MoveTowardsTargetGoal(this, 0.9D, 32.0F));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Retaliation comes first; otherwise it targets the nearest player it can see, since the
        // true flag requires line of sight.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // -------- animation (synced per ability) ----------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The handler runs each time GeckoLib evaluates the controller and picks one animation:
        // the active ability if there is one, otherwise walk or idle.
        controllers.add(new StrikeController(this, state -> {
            // A null ability means nothing is being cast.
            String ability = SovereignAnimState.activeAbility(this);

            /* periodic debug log of the hollow king's animation state */
            if ("hollow_king".equals(this.getSovType()) && this.tickCount % 10 == 0) {
                AnimationController<SovereignEntity> ctrl = state.getController();
                AnimationProcessor.QueuedAnimation current = ctrl.getCurrentAnimation();
                LogUtils.getLogger().info(
                        "[KingAnim] want {} | playing {} | state {} | tick {}",
                        ability,
                        current == null ? "none" : current.animation().name(),
                        ctrl.getAnimationState(),
                        this.tickCount);
            }

            // Speed is reset to 1.0 on every pass, so the slam speed does not carry over into the
            // next animation.
            state.getController().setAnimationSpeed("slam".equals(ability) ? SLAM_SPEED : 1.0D);
            /* strikes being caught up (see SovereignAnimState.skipFor) blend in almost at once */
            boolean striking = ability != null && SovereignAnimState.skipFor(this, ability) > 0.0D;
            // Example: a strike with a positive skip blends over 1 tick, and anything else blends
            // over 5.
            state.getController().transitionLength(striking ? STRIKE_TRANSITION_TICKS : BLEND_TICKS);
            if (ability != null) {
                /* played once, not looped */
                return state.setAndContinue(RawAnimation.begin().thenPlay(ability));
            }
            // state.isMoving() chooses between the two looping fallbacks.
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
    }

    /**
     * Advances the running animation's clock by {@code SovereignAnimState.skipFor} so the body
     * catches up with the ability's phase. Below one tick the clock is scaled instead of offset.
     */
    private static final class StrikeController extends AnimationController<SovereignEntity> {

        /**
         * Registered under the name "main" with the default five-tick blend; the handler then sets
         * the speed and blend on each pass.
         */
        StrikeController(SovereignEntity king, AnimationController.AnimationStateHandler<SovereignEntity> handler) {
            super(king, "main", BLEND_TICKS, handler);
        }

        @Override
        protected double adjustTick(double tick) {
            double base = super.adjustTick(tick);
            // Paused, transitioning or stopped animations keep the unadjusted clock.
            if (this.getAnimationState() != AnimationController.State.RUNNING) {
                return base;
            }
            /* skip is looked up for the animation actually playing */
            AnimationProcessor.QueuedAnimation current = this.getCurrentAnimation();
            if (current == null) {
                return base;
            }
            // The skip is looked up by the name of the animation playing now, so a blend that
            // still shows the previous animation uses that animation's skip.
            double skip = SovereignAnimState.skipFor(this.animatable, current.animation().name());
            if (skip <= 0.0D) {
                return base;
            }
            double catchUp = 1.0D;
            // Both branches give 1 + skip at base 1, so the clock does not jump where they meet,
            // and scaling keeps 0 at 0, so the animation still starts on its first frame. Example
            // with skip 4: base 0.5 gives 2.5, base 1 gives 5, and base 3 gives 7.
            return base < catchUp ? base * (1.0D + skip / catchUp) : base + skip;
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
