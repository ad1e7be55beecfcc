package com.telvivel.mod.combat.fx;

/**
 * The look of a siege's matter for a type: its shape, body, shade and hot colours, the colour of
 * its shots, and its motif.
 */
public record SiegeMatter(SiegeMatter.Shape shape, int body, int shade, int hot, int color,
    FxStyle.Motif motif) {

  public enum Shape { ROCK, GLOB, ORB, SHARD, BOLT }

  private record Row(Shape shape, int body, int shade, int hot) {}

  // Poison's shot colour, used instead of its lifted glow.
  private static final int POISON_LIGHT = 0xFF5CFF3C;

  private static final java.util.Map<String, Row> ROWS = java.util.Map.ofEntries(
      java.util.Map.entry("fire", new Row(Shape.ROCK, 0xFF3A1C12, 0xFF140806, 0xFFFFB648)),
      java.util.Map.entry("ground", new Row(Shape.ROCK, 0xFF8A6A3E, 0xFF3E2C17, 0xFFF7D98A)),
      java.util.Map.entry("rock", new Row(Shape.ROCK, 0xFF9A8F78, 0xFF4A4234, 0xFFF2E2B4)),
      java.util.Map.entry("fighting", new Row(Shape.ROCK, 0xFF8C4B3A, 0xFF40201A, 0xFFFFC2A0)),
      java.util.Map.entry("normal", new Row(Shape.ROCK, 0xFFC6C2AE, 0xFF6A6658, 0xFFFFFFF0)),
      java.util.Map.entry("poison", new Row(Shape.GLOB, 0xFF6FD62E, 0xFF1F5A12, 0xFFD4FF8C)),
      java.util.Map.entry("water", new Row(Shape.GLOB, 0xFF4F9BE8, 0xFF123A78, 0xFFD2F0FF)),
      java.util.Map.entry("bug", new Row(Shape.GLOB, 0xFFB8CC3A, 0xFF4C5A12, 0xFFF2FFC2)),
      java.util.Map.entry("ice", new Row(Shape.ORB, 0xFFE4F7FF, 0xFF86C6E0, 0xFFFFFFFF)),
      java.util.Map.entry("psychic", new Row(Shape.ORB, 0xFFFF9CC4, 0xFF9A2E68, 0xFFFFE0EF)),
      java.util.Map.entry("ghost", new Row(Shape.ORB, 0xFF6A5AA8, 0xFF241A44, 0xFFD9CFFF)),
      java.util.Map.entry("dark", new Row(Shape.ORB, 0xFF1A1224, 0xFF07040B, 0xFFC8A4F0)),
      java.util.Map.entry("fairy", new Row(Shape.ORB, 0xFFFFD2E2, 0xFFD0709C, 0xFFFFFFE0)),
      java.util.Map.entry("steel", new Row(Shape.SHARD, 0xFFD6D8E6, 0xFF5C5E72, 0xFFFFFFFF)),
      java.util.Map.entry("grass", new Row(Shape.SHARD, 0xFF6FCB4A, 0xFF1F5C22, 0xFFE4FFC9)),
      java.util.Map.entry("dragon", new Row(Shape.SHARD, 0xFF7E58E8, 0xFF2C1488, 0xFFD0BFFF)),
      java.util.Map.entry("electric", new Row(Shape.BOLT, 0xFFFFF6A0, 0xFFC89A18, 0xFFFFFFFF)),
      java.util.Map.entry("flying", new Row(Shape.BOLT, 0xFFE6E2FF, 0xFF8478D8, 0xFFFFFFFF)));

  public static SiegeMatter of(String typeId) {
    // Unknown or null types fall back to the normal row's look.
    Row row = ROWS.getOrDefault(named(typeId), ROWS.get("normal"));
    // The shot colour is looked up with the raw id, so a null id still takes the lifted glow path
    // instead of the poison colour.
    return new SiegeMatter(row.shape, row.body, row.shade, row.hot, shotColor(typeId),
        FxStyle.of(named(typeId)).motif());
  }

  /** The type's glow, pushed to full brightness while keeping its hue. */
  public static int maskColor(String typeId) {
    return lifted(FxStyle.of(named(typeId)).glow());
  }

  /** The colour of a shot of this type. */
  public static int shotColor(String typeId) {
    return "poison".equals(typeId) ? POISON_LIGHT : maskColor(typeId);
  }

  private static String named(String typeId) {
    return typeId == null ? "normal" : typeId;
  }

  // Scales the channels so the brightest reaches 255, fully opaque; black becomes white.
  private static int lifted(int argb) {
    int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
    int top = Math.max(r, Math.max(g, b));
    // A black glow has no hue to keep, so it maps to white rather than dividing by zero.
    if (top == 0) return 0xFFFFFFFF;
    // Ratios between channels are kept; for example 80, 40, 0 becomes 255, 128, 0.
    float k = 255f / top;
    return 0xFF000000
        | (Math.round(r * k) << 16)
        | (Math.round(g * k) << 8)
        | Math.round(b * k);
  }
}
