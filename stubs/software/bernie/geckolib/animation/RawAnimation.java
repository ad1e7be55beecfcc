// Stand-in for GeckoLib's RawAnimation: the stages (clip names and how they loop) to play in order.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;
import software.bernie.geckolib.animation.Animation.LoopType;

public final class RawAnimation {
    public record Stage(String animationName, LoopType loopType, int additionalTicks) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenPlay(String name) { return then(name, LoopType.PLAY_ONCE); }

    public RawAnimation thenLoop(String name) { return then(name, LoopType.LOOP); }

    public RawAnimation thenPlayAndHold(String name) { return then(name, LoopType.HOLD_ON_LAST_FRAME); }

    public RawAnimation then(String name, LoopType loopType) {
        // Every stage gets zero extra ticks here; GeckoLib's wait stages carry a tick count.
        stages.add(new Stage(name, loopType, 0));
        return this;
    }

    public List<Stage> getAnimationStages() { return stages; }

    @Override
    public boolean equals(Object o) { return o instanceof RawAnimation other && stages.equals(other.stages); }

    @Override
    public int hashCode() { return stages.hashCode(); }

    @Override
    public String toString() { return "RawAnimation" + stages; }
}
