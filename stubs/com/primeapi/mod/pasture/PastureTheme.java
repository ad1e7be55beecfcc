// Stand-in for PrimeAPI's pasture themes: the colours a stall's owner picks from, with their
// names; the palette is the stand-in's own.
package com.primeapi.mod.pasture;

public final class PastureTheme {
    /** Swatches per row, as the stall screen lays them out. */
    private static final int PER_ROW = 18;
    private static final String[] NAMES = {
            "Meadow", "Clover", "Moss", "Fern", "Sage", "Lagoon", "Sky", "Ocean", "Dusk", "Lavender", "Orchid", "Rose",
            "Blossom", "Coral", "Sunset", "Amber", "Honey", "Wheat", "Sand", "Clay", "Bark", "Stone", "Slate", "Snow"};
    public static final int[] COLORS = {
            0x6CC04A, 0x3FA34D, 0x5A7D2A, 0x4E9A6B, 0x9CB98A, 0x2FB7A8, 0x6EC6FF, 0x2F6FD6, 0x5B4E9E, 0xB39DDB,
            0xC05FC0, 0xE86A92, 0xF7B6D2, 0xFF7F50, 0xF25C2A, 0xFFB300, 0xE8C547, 0xDCC48E, 0xE2D3A0, 0xB5651D,
            0x7A4E2D, 0x8A8A8A, 0x5A6B7A, 0xF0F4F8};

    private PastureTheme() {}

    public static int count() { return COLORS.length; }

    /** The theme's colour; a theme outside the palette shows the first. */
    public static int color(int theme) { return COLORS[valid(theme)]; }

    public static String name(int theme) { return NAMES[valid(theme)]; }

    /** How many swatch rows the palette fills. */
    public static int rows() { return (count() + PER_ROW - 1) / PER_ROW; }

    private static int valid(int theme) { return theme >= 0 && theme < count() ? theme : 0; }
}
