// Stand-in for Blaze3D's DefaultVertexFormat: the named vertex layouts (bytes per vertex).
package com.mojang.blaze3d.vertex;

/**
 * Each format here holds only a name and a byte size, with no vertex elements.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position", 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", 20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat("position_color_lightmap", 20);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap", 28);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity", 36);

    private DefaultVertexFormat() {}

    public static final VertexFormat PARTICLE = new VertexFormat("particle", 28);
}
