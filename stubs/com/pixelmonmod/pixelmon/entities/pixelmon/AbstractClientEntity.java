// Stand-in for Pixelmon's client Pokémon entity: its form and drawn scale.
package com.pixelmonmod.pixelmon.entities.pixelmon;

public class AbstractClientEntity extends AbstractBaseEntity
        implements com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderableEntity,
        com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.BoneTransformSupplier {
    public float scaleFactor = 1.0F;

    public AbstractClientEntity(net.minecraft.world.entity.EntityType<? extends AbstractClientEntity> type,
                                net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** The form of the Pokémon shown, or null without one. */
    public com.pixelmonmod.pixelmon.api.pokemon.species.Stats getForm() {
        return pokemon == null ? null : pokemon.getForm();
    }

    public float getScaleFactor() { return scaleFactor; }

    /** Animation steps this entity has taken (handleAnimation runs one a frame while drawn). */
    public int animationSteps;
    /** Ticks left of the evolution animation, or 0 when not evolving. */
    public int evolvingTicks;
    public boolean spriteModel;
    private final com.pixelmonmod.pixelmon.api.pokemon.species.palette.PaletteProperties palette =
            new com.pixelmonmod.pixelmon.api.pokemon.species.palette.PaletteProperties();
    /** The bone matrices per mesh, as the model's animation last posed them. */
    public org.joml.Matrix4f[][] posedBones = new org.joml.Matrix4f[0][];

    /** One step of the model's animation. */
    protected void handleAnimation() {
        animationSteps++;
    }

    /** The bone matrices of one mesh, for the draw that asks for them. */
    public org.joml.Matrix4f[] boneTransforms(com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderContext ctx, int meshIndex) {
        return meshIndex >= 0 && meshIndex < posedBones.length ? posedBones[meshIndex] : new org.joml.Matrix4f[0];
    }

    /** One tick of the evolution animation: a puff of dust around the Pokémon. */
    public void tickEvolveAnimation() {
        if (evolvingTicks <= 0) return;
        evolvingTicks--;
        level().addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD, getX(), getY() + getBbHeight() / 2, getZ(), 0, 0.1, 0);
    }

    public com.pixelmonmod.pixelmon.api.pokemon.species.palette.PaletteProperties getPalette() { return palette; }

    public boolean isSpriteModel() { return spriteModel; }

    public com.pixelmonmod.pixelmon.api.pokemon.boss.BossTier bossTier = com.pixelmonmod.pixelmon.api.pokemon.boss.BossTier.NOT_BOSS;

    public com.pixelmonmod.pixelmon.api.pokemon.boss.BossTier getBossTier() { return bossTier; }

    public boolean dynamaxed;

    public boolean terastallized;

    public com.pixelmonmod.pixelmon.comm.packetHandlers.evolution.EvolutionStage evoStage;

    private com.pixelmonmod.pixelmon.client.render.shader.ShaderParameters shaderParameters;

    /** The model data the Pokémon's palette draws with. */
    public java.util.List<com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData> models = new java.util.ArrayList<>();

    public boolean isDynamaxed() { return dynamaxed; }

    public boolean isTerastallized() { return terastallized; }

    public com.pixelmonmod.pixelmon.comm.packetHandlers.evolution.EvolutionStage getEvoStage() { return evoStage; }

    public com.pixelmonmod.pixelmon.client.render.shader.ShaderParameters getShaderParameters() { return shaderParameters; }

    public void setShaderParameters(com.pixelmonmod.pixelmon.client.render.shader.ShaderParameters parameters) { shaderParameters = parameters; }

    public java.util.List<com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData> getModel() { return models; }
}
