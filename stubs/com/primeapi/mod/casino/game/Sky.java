// Stand-in for PrimeAPI's telescope sky: the figures the stars can be joined into, and where a
// figure's stars stand when it is placed in the sky (yaw and pitch in degrees; a figure's stars
// are given from its middle, -1 to 1 across its size).
package com.primeapi.mod.casino.game;

import java.util.List;

public final class Sky {
    private static final List<Figure> FIGURES = List.of(
            new Figure("Pikachu", "", false, "primeapi:textures/sky/pikachu.png", new int[] {0, 0, 64, 64, 64, 64},
                    new float[][] {{-0.6F, -0.8F}, {0, -0.2F}, {0.6F, -0.8F}, {0.4F, 0.6F}, {-0.4F, 0.6F}}),
            new Figure("Charizard", "mega_x", true, "primeapi:textures/sky/charizard.png", new int[] {0, 0, 64, 64, 64, 64},
                    new float[][] {{-1, -0.2F}, {-0.3F, -0.6F}, {0, 0}, {0.3F, -0.6F}, {1, -0.2F}, {0, 0.9F}}),
            new Figure("Eevee", "", false, "primeapi:textures/sky/eevee.png", new int[] {0, 0, 64, 64, 64, 64},
                    new float[][] {{-0.5F, -0.5F}, {0.5F, -0.5F}, {0, 0.7F}}),
            new Figure("Mewtwo", "mega_y", true, "primeapi:textures/sky/mewtwo.png", new int[] {0, 0, 64, 64, 64, 64},
                    new float[][] {{0, -1}, {-0.5F, -0.2F}, {0.5F, -0.2F}, {0, 0.4F}, {0, 1}}));

    private Sky() {}

    /** A figure: the Pokémon it shows, its picture (crop u0, v0, u1, v1 of a width by height texture) and its stars. */
    public record Figure(String species, String form, boolean mega, String sprite, int[] crop, float[][] stars) {}

    /** A figure placed in tonight's sky: where its middle is, how big (degrees) and how far it is turned. */
    public record Placed(int figure, float yaw, float pitch, float size, float lean) {}

    public static Figure figure(int id) {
        return FIGURES.get(Math.floorMod(id, FIGURES.size()));
    }

    /** Where a placed figure's star stands: {yaw, pitch}. */
    public static float[] star(Placed p, int star) {
        float[] s = figure(p.figure()).stars()[star];
        double lean = Math.toRadians(p.lean());
        double x = s[0] * Math.cos(lean) - s[1] * Math.sin(lean);
        double y = s[0] * Math.sin(lean) + s[1] * Math.cos(lean);
        return new float[] {(float) (p.yaw() + x * p.size() / 2), (float) (p.pitch() + y * p.size() / 2)};
    }

    /** Whether these links (pairs of star indexes) join all of a figure's stars into one. */
    public static boolean joined(int stars, int[][] links) {
        int[] root = new int[stars];
        for (int i = 0; i < stars; i++) root[i] = i;
        for (int[] l : links) {
            int a = find(root, l[0]), b = find(root, l[1]);
            root[a] = b;
        }
        for (int i = 1; i < stars; i++) if (find(root, i) != find(root, 0)) return false;
        return true;
    }

    private static int find(int[] root, int i) {
        while (root[i] != i) i = root[i];
        return i;
    }
}
