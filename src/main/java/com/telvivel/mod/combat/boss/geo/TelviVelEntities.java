/*
 * Declares seven entity types in one DeferredRegister: three bosses, the siege projectile, and
 * three client NPC figures. Each DeferredHolder resolves only after the registry has been
 * populated. onAttributes then calls get() on six of those holders and pairs each with the map
 * built by its class's createAttributes. SIEGE_SHOT is the one type given no attribute map.
 */
package com.telvivel.mod.combat.boss.geo;

import com.telvivel.mod.combat.halloffame.HallStatueClientEntity;
import com.telvivel.mod.combat.story.StorytellerClientEntity;
import com.telvivel.mod.combat.story.TownsfolkClientEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entity types and attributes for the boss mobs, their shots and the client NPCs. */
public final class TelviVelEntities {

    /**
     * Every type here registers under the "primecombat" namespace. get() on any holder below works
     * only after this register has run.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "primecombat");

    /** Fire-immune boss. */
    public static final DeferredHolder<EntityType<?>, EntityType<SovereignEntity>> SOVEREIGN =
            ENTITIES.register("sovereign", () ->
                    EntityType.Builder.of(SovereignEntity::new, MobCategory.MONSTER)
                            .sized(1.8f, 4.2f)
                            .clientTrackingRange(12)
                            .fireImmune()
                            .build("sovereign"));

    /**
     * A 1.0 by 2.75 block hitbox; unlike SOVEREIGN, the Ripper is not fire immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RipperEntity>> RIPPER =
            ENTITIES.register("ripper", () ->
                    EntityType.Builder.of(RipperEntity::new, MobCategory.MONSTER)
                            .sized(1.0f, 2.75f)
                            .clientTrackingRange(10)
                            .build("ripper"));

    /**
     * The name tag sits at 7.6 blocks, well above the 4.0-block hitbox, matching the tall upward
     * culling margin in SiegeEntity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SiegeEntity>> SIEGE =
            ENTITIES.register("siege", () ->
                    EntityType.Builder.of(SiegeEntity::new, MobCategory.MONSTER)
                            .sized(2.4f, 4.0f)
                            .nameTagOffset(7.6f)
                            .clientTrackingRange(10)
                            .build("siege"));

    /** Unsaved projectile used by the siege. */
    public static final DeferredHolder<EntityType<?>, EntityType<SiegeShotEntity>> SIEGE_SHOT =
            ENTITIES.register("siege_shot", () ->
                    EntityType.Builder.<SiegeShotEntity>of(SiegeShotEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(10)
                            .noSave()
                            .build("siege_shot"));

    // ── Storyteller NPC ────────────────────────────────────────────────────────

    public static final DeferredHolder<EntityType<?>, EntityType<StorytellerClientEntity>> STORYTELLER =
            ENTITIES.register("storyteller", () ->
                    EntityType.Builder.of(StorytellerClientEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.95f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build("storyteller"));

    /**
     * CREATURE category, sized 0.05 blocks shorter than the storyteller.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TownsfolkClientEntity>> TOWNSFOLK =
            ENTITIES.register("townsfolk", () ->
                    EntityType.Builder.of(TownsfolkClientEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.9f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build("townsfolk"));

    /** Unsaved, fire-immune statue figure. */
    public static final DeferredHolder<EntityType<?>, EntityType<HallStatueClientEntity>> HALL_STATUE =
            ENTITIES.register("hall_statue", () ->
                    EntityType.Builder.of(HallStatueClientEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.8f)
                            .eyeHeight(1.62f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .noSave()
                            .build("hall_statue"));

    /**
     * Holds static registrations only, so no instances are created.
     */
    private TelviVelEntities() {}

    /**
     * Must run after entity registration, because each put() resolves a holder through get(). A
     * type missing from this method gets no attribute map here.
     */
    public static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(SOVEREIGN.get(), SovereignEntity.createAttributes().build());
        event.put(RIPPER.get(), RipperEntity.createAttributes().build());
        // The Siege map also carries STEP_HEIGHT 1.0, which the Ripper's does not.
        event.put(SIEGE.get(), SiegeEntity.createAttributes().build());
        // Townsfolk share the storyteller's attributes.
        event.put(STORYTELLER.get(), StorytellerClientEntity.createAttributes().build());
        event.put(TOWNSFOLK.get(), StorytellerClientEntity.createAttributes().build());
        // The statue is unsaved, so it is not written with the world and needs respawning after a
        // reload.
        event.put(HALL_STATUE.get(), HallStatueClientEntity.createAttributes().build());
    }
}
