// Stand-in for GeckoLib's AnimationController: picks the animation each frame (its handler, or a
// triggered one), and runs its clock: blend in over the transition length, then run.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.model.GeoModel;

/**
 * A set animation queues only its first stage and no bone is ever posed; GeckoLib's controller
 * plays each stage in turn and applies keyframes to the bones.
 */
public class AnimationController<T extends GeoAnimatable> {
    public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected RawAnimation triggeredAnimation;
    protected RawAnimation currentRawAnimation;
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected State animationState = State.STOPPED;
    protected boolean shouldResetTick;
    protected double tickOffset;
    protected double transitionLength;
    protected double animationSpeed = 1.0;
    private GeoModel<T> model;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public AnimationController(T animatable, AnimationStateHandler<T> handler) {
        this(animatable, "base_controller", 0, handler);
    }

    public String getName() { return name; }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerableAnimations.put(animName, animation);
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        if (animationState == State.STOPPED) {
            animationState = State.TRANSITIONING;
            shouldResetTick = true;
        }
        return true;
    }

    public void stopTriggeredAnimation() { triggeredAnimation = null; }

    public boolean isPlayingTriggeredAnimation() {
        return triggeredAnimation != null && currentRawAnimation == triggeredAnimation;
    }

    public void forceAnimationReset() { currentRawAnimation = null; }

    public AnimationController<T> transitionLength(int ticks) {
        transitionLength = ticks;
        return this;
    }

    public void setAnimationSpeed(double speed) { animationSpeed = speed; }

    public State getAnimationState() { return animationState; }

    public AnimationProcessor.QueuedAnimation getCurrentAnimation() { return currentAnimation; }

    /** Sets the animation to play; a different one restarts the clock with a blend. */
    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            animationState = State.STOPPED;
            currentRawAnimation = null;
            currentAnimation = null;
            return;
        }
        if (animation.equals(currentRawAnimation) && animationState != State.STOPPED) return;
        currentRawAnimation = animation;
        RawAnimation.Stage first = animation.getAnimationStages().get(0);
        software.bernie.geckolib.animation.Animation clip = null;
        if (model != null) {
            BakedAnimations baked = GeckoLibCache.getBakedAnimations().get(model.getAnimationResource(animatable));
            if (baked != null) clip = baked.getAnimation(first.animationName());
        }
        if (clip == null) clip = new software.bernie.geckolib.animation.Animation(first.animationName(), 0, new software.bernie.geckolib.animation.keyframe.BoneAnimation[0]);
        currentAnimation = new AnimationProcessor.QueuedAnimation(clip, first.loopType());
        animationState = transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
        shouldResetTick = true;
    }

    /** One frame: the handler (or the trigger) picks the animation, then the clock advances. */
    public void process(GeoModel<T> model, AnimationState<T> state, Map<String, GeoBone> bones,
                        Map<String, BoneSnapshot> snapshots, double seekTime, boolean crashWhenCantFindBone) {
        // The bones, snapshots and crash flag passed in are ignored here.
        this.model = model;
        state.withController(this);
        if (triggeredAnimation != null) {
            setAnimation(triggeredAnimation);
        } else if (stateHandler.handle(state) == PlayState.STOP) {
            animationState = State.STOPPED;
            currentRawAnimation = null;
            currentAnimation = null;
            return;
        }
        double adjusted = adjustTick(seekTime);
        if (animationState == State.TRANSITIONING && adjusted >= transitionLength) {
            animationState = State.RUNNING;
            shouldResetTick = true;
            adjustTick(seekTime);
        }
        if (animationState == State.RUNNING && currentAnimation != null && triggeredAnimation != null
                && currentRawAnimation == triggeredAnimation && currentAnimation.animation().length() > 0
                && adjustTick(seekTime) >= currentAnimation.animation().length()) {
            triggeredAnimation = null;
        }
    }

    /** The controller's clock: ticks since the current animation (or blend) began, times the speed. */
    protected double adjustTick(double tick) {
        if (shouldResetTick) {
            tickOffset = tick;
            shouldResetTick = false;
        }
        return animationSpeed * Math.max(tick - tickOffset, 0.0);
    }
}
