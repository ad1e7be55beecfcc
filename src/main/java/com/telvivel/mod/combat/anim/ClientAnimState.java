package com.telvivel.mod.combat.anim;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side record of which animation clip each living entity is playing and
 * the tick it started at, keyed by entity id.
 */
public final class ClientAnimState {

    private record ActiveAnim(AnimationClip clip, int startTick) {}

    private static final Map<Integer, ActiveAnim> ACTIVE = new ConcurrentHashMap<>();

    private ClientAnimState() {}

    /** Play command: resolve the animation id to a clip and start it. */
    public static void start(int entityId, String animationId) {
        AnimationClip clip = CombatAnimations.get(animationId);
        if (clip == null) return; // unmapped id: nothing plays
        if (Minecraft.getInstance().level == null) return;
        Entity entity = Minecraft.getInstance().level.getEntity(entityId);
        if (entity instanceof LivingEntity living) {
            // The start is recorded in the entity's tickCount, so the ageInTicks passed to clipFor
            // must use the same clock. This replaces any clip the entity was already playing.
            ACTIVE.put(entityId, new ActiveAnim(clip, living.tickCount));
        }
    }

    /**
     * The live clip for {@code entity} at its current age, or null when none is
     * playing (or it has run past its end — culled lazily here so clips self-expire
     * without a per-tick sweep).
     */
    public static AnimationClip clipFor(LivingEntity entity, float ageInTicks, float[] outTime) {
        ActiveAnim active = ACTIVE.get(entity.getId());
        if (active == null) return null;
        float time = ageInTicks - active.startTick();
        // Negative time, such as an age that went backwards, drops the clip just as running past
        // the end does.
        if (time < 0 || time > active.clip().durationTicks()) {
            ACTIVE.remove(entity.getId());
            return null;
        }
        // The caller supplies an array of at least one element, so the sample time comes back
        // without an allocation.
        outTime[0] = time;
        return active.clip();
    }

    /** Forgets every active clip. */
    public static void clearAll() {
        ACTIVE.clear();
    }
}
