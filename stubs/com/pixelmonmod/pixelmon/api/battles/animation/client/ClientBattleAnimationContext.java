// Stand-in for Pixelmon's client battle animation context: the subjects of one animation (entity,
// position, Pokémon id, as the battle or a test sets them). play starts an action's client side
// and, in a battle, hands the playback to the battle manager, which ticks it each client tick.
package com.pixelmonmod.pixelmon.api.battles.animation.client;

import com.pixelmonmod.pixelmon.api.battles.animation.BattleAnimationSubject;
import com.pixelmonmod.pixelmon.client.ClientProxy;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientBattleAnimationContext {
    private final Map<BattleAnimationSubject, Entity> entities = new EnumMap<>(BattleAnimationSubject.class);
    private final Map<BattleAnimationSubject, Vec3> positions = new EnumMap<>(BattleAnimationSubject.class);
    private final Map<BattleAnimationSubject, UUID> pokemon = new EnumMap<>(BattleAnimationSubject.class);

    public ClientBattleAnimationContext entity(BattleAnimationSubject subject, Entity entity) {
        entities.put(subject, entity);
        return this;
    }

    public ClientBattleAnimationContext position(BattleAnimationSubject subject, Vec3 at) {
        positions.put(subject, at);
        return this;
    }

    public ClientBattleAnimationContext pokemon(BattleAnimationSubject subject, UUID id) {
        pokemon.put(subject, id);
        return this;
    }

    public Entity entity(BattleAnimationSubject subject) { return entities.get(subject); }

    /** The subject's set position, else its entity's position. */
    public Optional<Vec3> position(BattleAnimationSubject subject) {
        Vec3 at = positions.get(subject);
        Entity e = entities.get(subject);
        return Optional.ofNullable(at != null ? at : e != null ? e.position() : null);
    }

    public Optional<UUID> pokemonId(BattleAnimationSubject subject) { return Optional.ofNullable(pokemon.get(subject)); }

    public ClientBattleAnimationPlayback play(ClientBackedBattleAnimationAction action) {
        ClientBattleAnimationPlayback playback = action.play(this);
        if (ClientProxy.battleManager != null && !playback.isFinished()) ClientProxy.battleManager.animations.add(playback);
        return playback;
    }
}
