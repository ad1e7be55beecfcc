// Stand-in for Pixelmon's AbstractPokemonRenderer: the label over a Pokémon (name and level, drawn
// through the font so it is kept), the emissive and sprite decisions, the sprite draw, and the
// Pokémon's draw on a pose of its own (kept).
package com.pixelmonmod.pixelmon.client.render.entity.renderers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.RandomSource;

public class AbstractPokemonRenderer {
    protected String lvlTag;
    protected String bossTag;
    /** Glow is drawn up to this many blocks away. */
    public double emissiveDistance = 64.0;
    /** How many sprites were drawn, and the last sprite wobble. */
    public int spritesDrawn;
    public float lastSpriteWobble;
    /** The pose the last Pokémon was drawn on. */
    public final org.joml.Matrix4f lastPose = new org.joml.Matrix4f();

    /** Draws a Pokémon on a pose of its own, pushed for the draw and popped after it. */
    public void render(AbstractClientEntity entity, float entityYaw, float partialTicks, PoseStack matrix,
                       MultiBufferSource buffer, int light) {
        // This stub draws nothing and only records the pose, where Pixelmon's renderer draws the
        // model.
        matrix.pushPose();
        lastPose.set(matrix.last().pose());
        matrix.popPose();
    }

    public boolean shouldRenderEmissive(AbstractClientEntity entity, ModelData model, double distance) {
        return model != null && distance < emissiveDistance;
    }

    public void renderLabel(AbstractClientEntity entity, PoseStack matrix, MultiBufferSource buffer, int light,
                            boolean owned, float partialTicks) {
        if (lvlTag == null) lvlTag = I18n.get("gui.screenpokechecker.lvl");
        Font font = Minecraft.getInstance().font;
        String name = entity.getPokemon() == null ? entity.getName().getString() : entity.getPokemon().getSpecies().getName();
        matrix.pushPose();
        font.drawInBatch(name, -font.width(name) / 2f, 0f, -1, false, matrix.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, light);
        if (entity.getPokemon() != null) {
            String level = lvlTag + " " + entity.getPokemon().getPokemonLevel();
            font.drawInBatch(level, -font.width(level) / 2f, -9f, -1, false, matrix.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, light);
        }
        matrix.popPose();
    }

    public boolean shouldRenderAsSprite(AbstractClientEntity entity) {
        return entity.isSpriteModel();
    }

    public void renderSprite(AbstractClientEntity entity, PoseStack matrix, MultiBufferSource buffer, int light) {
        // Again nothing is drawn; the stub only counts sprites.
        RandomSource random = RandomSource.create();
        lastSpriteWobble = random.nextFloat();
        spritesDrawn++;
    }
}
