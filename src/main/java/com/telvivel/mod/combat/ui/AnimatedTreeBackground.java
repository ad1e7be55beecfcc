package com.telvivel.mod.combat.ui;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * An animated backdrop tinted to a type colour: a dark gradient, a slowly breathing glow band
 * along the bottom, rising ember sparks, and a top/bottom vignette.
 */
public final class AnimatedTreeBackground {
    /** Sparks alive at once. */
    private static final int EMBER_COUNT = 70;

    /**
     * Base colour, 0xRRGGBB. Every tint on the backdrop is derived from it.
     */
    private final int typeRgb;

    private final float[] emberX = new float[EMBER_COUNT];
    private final float[] emberY = new float[EMBER_COUNT];
    private final float[] emberSpeed = new float[EMBER_COUNT];
    private final float[] emberSize = new float[EMBER_COUNT];
    private final float[] emberPhase = new float[EMBER_COUNT];

    /**
     * Unseeded, so spark placement differs between instances.
     */
    private final Random random = new Random();
    private float time;
    private boolean seeded;

    public AnimatedTreeBackground(int typeRgb) {
        this.typeRgb = typeRgb;
    }

    /** Draw the backdrop, advancing the animation by {@code partialTick}. */
    public void render(GuiGraphics g, int width, int height, float partialTick) {
        // Animation clock. It grows by partialTick on every frame and is never reset.
        time += partialTick;
        // Sparks are seeded once, using the size from the first frame. A later resize does not
        // reseed them; they only take the new size as they respawn.
        if (!seeded) {
            for (int i = 0; i < EMBER_COUNT; i++) respawn(i, width, height, true);
            seeded = true;
        }

        // base gradient, darkened from the type colour
        int top = 0xff000000 | TypeColors.darken(typeRgb, 0.93F);
        int bottom = 0xff000000 | TypeColors.darken(typeRgb, 0.78F);
        g.fillGradient(0, 0, width, height, top, bottom);
        // the breathing glow band along the bottom
        float pulse = 0.5F + 0.5F * Mth.sin(time * 0.035F);
        // pulse runs 0..1, so the glow alpha breathes between 26 and 48.
        int glowAlpha = (int) (26.0F + 22.0F * pulse);
        // The band covers the bottom 38% of the screen. For a height of 400 it starts at y=248.
        int bandTop = (int) (height * 0.62F);
        g.fillGradient(0, bandTop, width, height,
                TypeColors.withAlpha(TypeColors.darken(typeRgb, 0.35F), 0),
                TypeColors.withAlpha(TypeColors.darken(typeRgb, 0.25F), glowAlpha));

        // updates and draws every spark in one pass
        for (int i = 0; i < EMBER_COUNT; i++) {
            // Sparks only rise. The sideways drift below is a small sine wobble, at most 0.15 px
            // per tick.
            emberY[i] -= emberSpeed[i] * partialTick;
            emberX[i] += Mth.sin((time + emberPhase[i]) * 0.06F) * 0.15F * partialTick;
            // Respawn only after a spark is fully above the top edge, so it never pops out while
            // still visible.
            if (emberY[i] < -4) respawn(i, width, height, false);
            // a spark fades out as it crosses the top quarter of the screen
            float life = Mth.clamp(emberY[i] / (height * 0.25F), 0, 1);
            float flicker = 0.6F + 0.4F * Mth.sin((time + emberPhase[i]) * 0.25F);
            int a = (int) (150 * life * flicker);
            // Peak alpha is 150. Faint sparks at 4 or below are skipped instead of drawn.
            if (a <= 4) continue;
            // emberSize runs 1..3, so the square is 1 or 2 px after truncation.
            int s = Math.max(1, (int) emberSize[i]);
            g.fill((int) emberX[i], (int) emberY[i],
                    (int) emberX[i] + s, (int) emberY[i] + s,
                    TypeColors.withAlpha(TypeColors.brighten(typeRgb, 0.35F), a));
        }
        // Edge vignette: darken the top and bottom fifths so the centred content keeps its focus.
        int dim = TypeColors.withAlpha(0x000000, 120);
        // Drawn after the sparks so that the vignette also dims sparks near the edges.
        int clear = TypeColors.withAlpha(0x000000, 0);
        g.fillGradient(0, 0, width, height / 5, dim, clear);
        g.fillGradient(0, height - height / 5, width, height, clear, dim);
    }

    /** (Re)place a spark at a random x, scattered across the height the first time and at/below the bottom thereafter. */
    private void respawn(int i, int width, int height, boolean anywhere) {
        emberX[i] = random.nextFloat() * width;
        // New sparks start 0..20 px below the bottom, so they rise into view instead of appearing
        // on screen.
        emberY[i] = anywhere ? random.nextFloat() * height : height + random.nextFloat() * 20;
        // Speed is 0.25..0.95 px per tick.
        emberSpeed[i] = 0.25F + random.nextFloat() * 0.7F;
        emberSize[i] = 1.0F + random.nextFloat() * 2.0F;
        // A random phase desynchronises the drift and flicker of each spark.
        emberPhase[i] = random.nextFloat() * 400F;
    }
}
