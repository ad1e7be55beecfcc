package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Drinks in glasses, built from boxes.
 *
 * <p>Each glass is a {@link Shape}. Its {@link Part}s are tagged by {@link Kind}:<ul>
 * <li>{@code LIQUID} rises as the drink is poured - {@link #draw} scales it to the fill level;</li>
 * <li>{@code GLOWING_LIQUID} is liquid that is lit from within;</li>
 * <li>{@code FOAM} sits on the liquid's surface and grows in with the pour;</li>
 * <li>{@code SOLID} is drawn before the glass - rims, garnishes, straws;</li>
 * <li>{@code GLASS} is translucent, drawn last, so the liquid shows through the wall;</li>
 * <li>{@code LIT} is always drawn full bright.</li></ul>
 *
 * <p>Some drinks also get {@link #extras}: rising bubbles, twinkling specks, flames.
 *
 * <p>To add a drink, append one {@code new Make()...as("yourId", rimRadius, rimHeight, handle)}
 * line to the static block.
 */
final class Glasses {

    private Glasses() {}

    // -- colour vocabulary ---------------------------------------------------------------------

    // glass tints
    private static final int CLEAR       = 0x5AE6F2FF;
    private static final int THICK       = 0x78DDEAF5;
    // gold for the goblet and the crowned cup
    private static final int GOLD        = 0xFFE2B33A;
    private static final int GOLD_DEEP   = 0xFFB8862B;
    private static final int GOLD_PALE   = 0xFFF2D572;
    /** The shape, its rim radius, its rim height, whether it has a handle, and its geometry. */
    record Shape(String id, double radius, double height, boolean handle, List<Part> parts) {}

    private enum Kind { LIQUID, GLOWING_LIQUID, FOAM, SOLID, GLASS, LIT }

    private record Part(Kind kind, float x0, float y0, float z0, float x1, float y1, float z1,
                        int argb, float more) {}

    // -- builder -------------------------------------------------------------------------------

    private static final class Make {
        private final List<Part> parts = new ArrayList<>();

        /** An axis-aligned box between two corners. */
        Make box(Kind kind, double x0, double y0, double z0, double x1, double y1, double z1,
                 int argb) {
            parts.add(new Part(kind, (float) x0, (float) y0, (float) z0,
                    (float) x1, (float) y1, (float) z1, argb, 0));
            return this;
        }

        /** A cup: a square wall {@code wall} thick and {@code from}..{@code to} tall, with an
         *  optional floor slab {@code floor} thick sitting on {@code from}. */
        Make cup(Kind kind, double r, double from, double to, double wall, double floor,
                 int argb) {
            // The floor covers the full square, and the walls start on top of it so they don't
            // overlap it.
            if (floor > 0) box(kind, -r, from, -r, r, from + floor, r, argb);
            double base = from + floor;
            box(kind, -r,        base, -r,        -r + wall, to, r, argb);   // west
            box(kind, r - wall,  base, -r,        r,         to, r, argb);   // east
            // North and south are inset by the wall thickness on x, so the corners are not covered
            // twice. Overlapping translucent boxes would show darker corners.
            box(kind, -r + wall, base, -r,        r - wall,  to, -r + wall, argb); // north
            box(kind, -r + wall, base, r - wall,  r - wall,  to, r, argb);   // south
            return this;
        }

        /** A solid block of liquid standing on a floor. */
        Make fill(Kind kind, double r, double from, double to, int argb) {
            return box(kind, -r, from, -r, r, to, r, argb);
        }

        /** A head of foam on the liquid's surface, {@code thick} tall when the glass is full. */
        Make foam(double r, double from, double to, double thick, int argb) {
            // The stored more value is the full head depth. The box itself spans the liquid's
            // range, so the head can follow the surface.
            parts.add(new Part(Kind.FOAM, (float) -r, (float) from, (float) -r,
                    (float) r, (float) to, (float) r, argb, (float) thick));
            return this;
        }

        /** A foot slab and a thin stem up to {@code to}. */
        Make stem(double foot, double to, int argb) {
            // The foot is 0.35 tall and the stem is a fixed 0.44 wide, so every stemmed glass
            // shares these proportions.
            box(Kind.GLASS, -foot, 0, -foot, foot, 0.35, foot, argb);
            return box(Kind.GLASS, -0.22, 0.35, -0.22, 0.22, to, 0.22, argb);
        }

        /**
         * The radius and height are stored as given rather than measured from the parts. For
         * "coupe" the radius is 2.0 though its bowl is 2.4 wide.
         */
        void as(String id, double radius, double height, boolean handle) {
            // The parts are copied, so the registered shape is not affected by later calls on this
            // builder. A repeated id replaces the earlier shape.
            ALL.put(id, new Shape(id, radius, height, handle, List.copyOf(parts)));
        }
    }

    /** Highest point of a shape, a full foam head included. */
    static float tall(Shape s) {
        float top = (float) s.height();
        for (Part p : s.parts()) {
            // For foam, y1 is the liquid's top, and the head adds its depth above it.
            float y1 = p.kind() == Kind.FOAM ? p.y1() + p.more() : p.y1();
            top = Math.max(top, y1);
        }
        return top;
    }

    // -- the shapes ----------------------------------------------------------------------------

    private static final Map<String, Shape> ALL = new HashMap<>();

    static {
        // Pint glass with a head of foam.
        new Make()
                .cup(Kind.GLASS, 1.75, 0, 6.2, 0.30, 0.45, CLEAR)
                .fill(Kind.LIQUID, 1.42, 0.45, 5.2, 0xE8E8A21C)
                .foam(1.42, 0.45, 5.2, 0.9, 0xF4FFF8EE)
                .as("pint", 1.75, 6.2, false);

        // Beer stein: thick walls and a handle.
        new Make()
                .cup(Kind.GLASS, 2.0, 0, 5.5, 0.45, 0.6, 0x86D8E4EE)
                .fill(Kind.LIQUID, 1.52, 0.6, 4.6, 0xF42A1408)
                .foam(1.52, 0.6, 4.6, 0.8, 0xF4D9B38C)
                // handle - a C of three boxes
                .box(Kind.GLASS, -0.32, 4.0, -3.1, 0.32, 4.6, -2.0, 0x96D8E4EE)
                .box(Kind.GLASS, -0.32, 1.2, -3.1, 0.32, 1.8, -2.0, 0x96D8E4EE)
                .box(Kind.GLASS, -0.32, 1.2, -3.7, 0.32, 4.6, -3.1, 0x96D8E4EE)
                .as("stein", 2.0, 5.5, true);

        // Wine glass on a stem.
        new Make()
                .stem(1.25, 3.0, CLEAR)
                .cup(Kind.GLASS, 1.6, 3.0, 6.6, 0.25, 0.3, CLEAR)
                .fill(Kind.LIQUID, 1.32, 3.3, 5.0, 0xF07A0E1E)
                .as("wine", 1.6, 6.6, false);

        // Champagne flute: tall and thin, on a stem.
        new Make()
                .stem(1.1, 3.2, CLEAR)
                .cup(Kind.GLASS, 0.95, 3.2, 8.0, 0.22, 0.3, CLEAR)
                .fill(Kind.LIQUID, 0.7, 3.5, 7.2, 0xD0F2DC8A)
                .as("flute", 1.0, 8.0, false);

        // Short tumbler in thick glass.
        new Make()
                .cup(Kind.GLASS, 1.75, 0, 3.6, 0.30, 0.7, THICK)
                .fill(Kind.LIQUID, 1.42, 0.7, 2.2, 0xE8B5651D)
                // an ice cube the liquid nearly covers
                .box(Kind.GLASS, -0.9, 0.75, -0.6, 0.6, 2.35, 0.9, 0xB4F4FBFF)
                .as("tumbler", 1.75, 3.6, false);

        // Coupe. A wide, shallow bowl on a stem.
        new Make()
                .stem(1.3, 2.6, CLEAR)
                .cup(Kind.GLASS, 2.4, 2.6, 4.4, 0.25, 0.30, CLEAR)
                .fill(Kind.LIQUID, 2.12, 2.9, 4.0, 0xE8D9E86A)
                // the frosted rim
                .cup(Kind.SOLID, 2.45, 4.4, 4.55, 0.30, 0, 0xFFFFFFFF)
                // a garnish on the rim
                .box(Kind.SOLID, 1.7, 4.2, -0.5, 2.7, 5.1, 0.5, 0xFF6FBF3A)
                .box(Kind.SOLID, 1.9, 4.4, -0.3, 2.5, 4.9, 0.3, 0xFFCDE86A)
                .as("coupe", 2.0, 4.4, false);

        // Shot glass.
        new Make()
                .cup(Kind.GLASS, 1.0, 0, 2.6, 0.25, 0.6, THICK)
                .fill(Kind.LIQUID, 0.72, 0.6, 2.2, 0xF4FF5A1C)
                .as("shot", 1.0, 2.6, false);

        // Highball. Tall and thin.
        new Make()
                .cup(Kind.GLASS, 1.4, 0, 7.4, 0.28, 0.45, CLEAR)
                .fill(Kind.LIQUID, 1.1, 0.45, 6.6, 0xE41B2F9E)
                .as("tall", 1.4, 7.4, false);

        // Stemmed glass.
        new Make()
                .stem(1.25, 2.8, CLEAR)
                .cup(Kind.GLASS, 1.5, 2.8, 6.8, 0.25, 0.3, CLEAR)
                .fill(Kind.LIQUID, 1.22, 3.1, 5.8, 0xD4C9A8FF)
                .as("stemmed", 1.5, 6.8, false);

        // Ember tumbler: a dark solid cup with a lit rim.
        new Make()
                .cup(Kind.SOLID, 1.75, 0, 3.6, 0.30, 0.7, 0xFF18141C)
                .fill(Kind.LIQUID, 1.42, 0.7, 2.4, 0xF47A2A08)
                .cup(Kind.LIT, 1.78, 3.6, 3.76, 0.34, 0, 0xFFFF7A1C)
                .as("ember_tumbler", 1.75, 3.6, false);

        // Goblet: a gold foot, a knopped stem, a gold bowl and rim, and four lit gems.
        new Make()
                // square foot, a knopped stem
                .box(Kind.SOLID, -1.5, 0, -1.5, 1.5, 0.4, 1.5, GOLD)
                .box(Kind.SOLID, -0.35, 0.4, -0.35, 0.35, 3.0, 0.35, GOLD_DEEP)
                .box(Kind.SOLID, -0.62, 1.5, -0.62, 0.62, 2.05, 0.62, GOLD_PALE) // knop
                // the bowl
                .cup(Kind.SOLID, 1.7, 3.0, 6.4, 0.30, 0.35, GOLD)
                // the rim band
                .cup(Kind.SOLID, 1.76, 6.1, 6.4, 0.36, 0, GOLD_PALE)
                .fill(Kind.LIQUID, 1.38, 3.35, 5.9, 0xF4FFD766)
                // the gems, one on each side of the bowl
                .box(Kind.LIT, -0.3, 4.3, -1.78, 0.3, 4.9, -1.69, 0xFFE0202F)
                .box(Kind.LIT, -0.3, 4.3, 1.69, 0.3, 4.9, 1.78, 0xFFE0202F)
                .box(Kind.LIT, -1.78, 4.3, -0.3, -1.69, 4.9, 0.3, 0xFFE0202F)
                .box(Kind.LIT, 1.69, 4.3, -0.3, 1.78, 4.9, 0.3, 0xFFE0202F)
                .as("goblet", 1.7, 6.4, false);

        // Round-bottomed glass: a small foot, a wide body, a neck, and a garnish.
        new Make()
                .cup(Kind.GLASS, 1.3, 0, 0.95, 0.25, 0.3, CLEAR)             // foot
                .box(Kind.GLASS, -2.0, 0.9, -2.0, 2.0, 1.1, 2.0, CLEAR)      // body floor
                .cup(Kind.GLASS, 2.0, 1.1, 3.7, 0.25, 0, CLEAR)               // body wall
                .box(Kind.GLASS, -2.0, 3.7, -2.0, 2.0, 3.86, 2.0, 0x30E6F2FF) // body top
                .cup(Kind.GLASS, 1.6, 3.86, 4.6, 0.25, 0, CLEAR)              // neck
                .fill(Kind.LIQUID, 1.02, 0.3, 0.9, 0xE08FD3FF)                // liquid in the foot
                .fill(Kind.LIQUID, 1.72, 1.1, 3.3, 0xE08FD3FF)                // liquid in the body
                .foam(1.72, 1.1, 3.3, 0.45, 0xF4FFFFFF)
                // the garnish sticking out of the neck
                .box(Kind.SOLID, 1.05, 4.5, -0.08, 1.2, 7.2, 0.08, 0xFFE8EEF8)
                .box(Kind.SOLID, 0.55, 5.2, -0.04, 1.7, 6.9, 0.04, 0xFFF8FBFF)
                .as("round", 2.0, 4.6, false);

        // Crowned cup: a gold foot and stem, a tinted bowl of glowing liquid, and a gold crown
        // with lit gems.
        new Make()
                .box(Kind.SOLID, -1.55, 0, -1.55, 1.55, 0.4, 1.55, GOLD)            // foot
                .box(Kind.SOLID, -0.35, 0.4, -0.35, 0.35, 3.2, 0.35, GOLD_DEEP)     // stem
                .box(Kind.SOLID, -0.65, 1.6, -0.65, 0.65, 2.2, 0.65, GOLD_PALE)     // knop
                .cup(Kind.GLASS, 1.8, 3.2, 6.8, 0.30, 0.35, 0xC4582CA0)
                .fill(Kind.GLOWING_LIQUID, 1.48, 3.55, 6.2, 0xF48A3CFF)
                // the crown band over the rim
                .cup(Kind.SOLID, 1.88, 6.5, 6.9, 0.40, 0, GOLD)
                // the crown's corner points
                .box(Kind.SOLID, -1.88, 6.9, -1.88, -1.3, 7.9, -1.3, GOLD_PALE)
                .box(Kind.SOLID, 1.3, 6.9, -1.88, 1.88, 7.9, -1.3, GOLD_PALE)
                .box(Kind.SOLID, -1.88, 6.9, 1.3, -1.3, 7.9, 1.88, GOLD_PALE)
                .box(Kind.SOLID, 1.3, 6.9, 1.3, 1.88, 7.9, 1.88, GOLD_PALE)
                .box(Kind.SOLID, -0.3, 6.9, -1.88, 0.3, 7.5, -1.5, GOLD) // mid-edge bars
                .box(Kind.SOLID, -0.3, 6.9, 1.5, 0.3, 7.5, 1.88, GOLD)
                .box(Kind.SOLID, -1.88, 6.9, -0.3, -1.5, 7.5, 0.3, GOLD)
                .box(Kind.SOLID, 1.5, 6.9, -0.3, 1.88, 7.5, 0.3, GOLD)
                // lit gems on the crown band
                .box(Kind.LIT, -0.28, 6.56, -1.95, 0.28, 6.86, -1.86, 0xFFB15CFF)
                .box(Kind.LIT, -0.28, 6.56, 1.86, 0.28, 6.86, 1.95, 0xFFB15CFF)
                .as("crowned", 1.8, 6.8, false);

        // Water glass. Tall and plain, with a sprig of mint.
        new Make()
                .cup(Kind.GLASS, 1.4, 0, 7.0, 0.28, 0.45, CLEAR)
                .fill(Kind.LIQUID, 1.1, 0.45, 6.2, 0x74BFE8FF)
                // the sprig: a stem and three leaves
                .box(Kind.SOLID, -0.1, 2.6, -0.1, 0.1, 8.3, 0.1, 0xFF3E8F3A)
                .box(Kind.SOLID, 0.1, 7.3, -0.4, 0.95, 7.65, 0.4, 0xFF58B04A)
                .box(Kind.SOLID, -0.95, 6.5, -0.4, -0.1, 6.85, 0.4, 0xFF58B04A)
                .box(Kind.SOLID, 0.1, 5.6, -0.3, 0.7, 5.9, 0.3, 0xFF4CA043)
                .as("water", 1.4, 7.0, false);

        // Soda glass with a head and a bent straw. The bubbles rising through it are the
        // extras below.
        new Make()
                .cup(Kind.GLASS, 1.45, 0, 6.6, 0.28, 0.5, CLEAR)
                .fill(Kind.LIQUID, 1.17, 0.5, 5.6, 0xF0361A0C)
                .foam(1.17, 0.5, 5.6, 0.5, 0xF4D8B48A)
                // a bent straw
                .box(Kind.SOLID, 0.35, 2.0, 0.2, 0.6, 8.4, 0.45, 0xFFE0303A)
                .box(Kind.SOLID, 0.35, 8.1, 0.2, 1.4, 8.4, 0.45, 0xFFE0303A)
                .as("soda", 1.45, 6.6, false);

        // Lemonade glass with a lemon slice on the rim and a straw.
        new Make()
                .cup(Kind.GLASS, 1.4, 0, 7.2, 0.28, 0.45, CLEAR)
                .fill(Kind.LIQUID, 1.12, 0.45, 6.4, 0xD8F6E27A)
                // a lemon slice on the rim
                .box(Kind.SOLID, 1.0, 6.3, -0.65, 1.6, 7.7, 0.65, 0xFFF5D838)
                .box(Kind.SOLID, 1.05, 6.45, -0.5, 1.62, 7.55, 0.5, 0xFFFFF2A0)
                // a straw
                .box(Kind.SOLID, -0.6, 2.2, -0.35, -0.35, 8.6, -0.1, 0xFFF4F4F4)
                .as("lemonade", 1.4, 7.2, false);

        // Fizz: a stemmed glass with a head and a cherry on top.
        new Make()
                .stem(1.2, 1.8, CLEAR)
                .cup(Kind.GLASS, 1.6, 1.8, 6.4, 0.25, 0.3, CLEAR)
                .fill(Kind.LIQUID, 1.32, 2.1, 5.8, 0xE0FF7AB4)
                .foam(1.32, 2.1, 5.8, 0.45, 0xF4FFE0F0)
                // the cherry and its stalk
                .box(Kind.SOLID, -0.35, 6.25, -0.35, 0.35, 6.95, 0.35, 0xFFD01030)
                .box(Kind.SOLID, -0.05, 6.95, -0.05, 0.05, 7.6, 0.05, 0xFF3E8F3A)
                .as("fizz", 1.6, 6.4, false);

        // Milk - a bottle of white liquid with a narrow neck and a cap.
        new Make()
                .cup(Kind.GLASS, 1.35, 0, 5.0, 0.30, 0.5, THICK)
                .cup(Kind.GLASS, 0.8, 5.0, 6.4, 0.25, 0, THICK)
                .fill(Kind.LIQUID, 1.05, 0.5, 4.8, 0xF4F8F6EE)
                .fill(Kind.LIQUID, 0.55, 4.8, 6.0, 0xF4F8F6EE)
                .box(Kind.SOLID, -0.88, 6.4, -0.88, 0.88, 6.85, 0.88, 0xFFC8202A)
                .as("milk", 1.35, 6.4, false);

        // Ice-cream float - a tall glass, a scoop riding on the head, a cherry and a straw.
        new Make()
                .cup(Kind.GLASS, 1.5, 0, 6.0, 0.28, 0.5, CLEAR)
                .fill(Kind.LIQUID, 1.22, 0.5, 5.0, 0xE03A7CE8)
                .foam(1.22, 0.5, 5.0, 0.4, 0xF4E8F2FF)
                // the scoop - two boxes
                .box(Kind.SOLID, -1.25, 5.3, -1.25, 1.25, 6.7, 1.25, 0xFFFFF4DC)
                .box(Kind.SOLID, -0.85, 6.7, -0.85, 0.85, 7.2, 0.85, 0xFFFFF8E8)
                // the cherry
                .box(Kind.SOLID, -0.3, 7.2, -0.3, 0.3, 7.75, 0.3, 0xFFD01030)
                // the straw
                .box(Kind.SOLID, 0.5, 2.0, 0.4, 0.75, 8.6, 0.65, 0xFF29B8E8)
                .as("float", 1.5, 6.0, false);
    }

    // -- lookup and helpers --------------------------------------------------------------------

    // a cheap stateless hash - every speck moves from itself and the clock, not from stored state
    private static float noise(int n) {
        // Its output is in 0..1 and depends only on n, so the same index gives the same position
        // every frame.
        float v = (float) Math.sin(n * 12.9898) * 43758.547f;
        return v - (float) Math.floor(v);
    }

    /** The named drink's shape; an unknown id is the tall glass. */
    static Shape of(String id) {
        Shape s = ALL.get(id);
        // This falls back to "tall", so that id must always stay defined in the static block.
        return s != null ? s : ALL.get("tall");
    }

    // -- drawing -------------------------------------------------------------------------------

    /** The colour with its alpha scaled by {@code alpha}, clamped to 0..255. */
    private static int faded(int argb, float alpha) {
        // The alpha is scaled and clamped, while the RGB is kept as is. 0x80 at alpha 0.5 gives
        // 0x40, and alpha above 1 saturates at 255.
        int aa = Mth.clamp((int) ((argb >>> 24) * alpha), 0, 255) << 24;
        return aa | (argb & 0xFFFFFF);
    }

    /**
     * Draw a shape, its liquid filled to {@code fill} (0..1) and every part faded by
     * {@code overt}.
     */
    static void draw(PoseStack pose, MultiBufferSource buffers, Shape shape, float fill,
                     float overt, int light, double time, boolean lifted) {
        // A part faded this far would be nearly invisible, so nothing is emitted at all.
        if (overt <= 0.01f) return;
        // Every part shares one translucent buffer and a plain white texture, so colour comes only
        // from the vertex ARGB and draw order decides what shows through.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(Draw.WHITE));
        PoseStack.Pose pose0 = pose.last();
        float level = Mth.clamp(fill, 0, 1);
        float surfaceY = 0;
        float bodyBottom = 0;
        float bodyRadius = 0;

        // the liquid, scaled to the fill level, and the foam standing on it
        for (Part p : shape.parts()) {
            if (p.kind() == Kind.LIQUID || p.kind() == Kind.GLOWING_LIQUID) {
                // Linear rise from the part's floor: with floor 0.45, top 5.2 and level 0.5 the
                // surface sits at 0.45 + 4.75 * 0.5 = 2.825. The per-liquid height is kept, so
                // each liquid part of a shape fills in proportion.
                float y1 = p.y0() + (p.y1() - p.y0()) * level;
                surfaceY = Math.max(surfaceY, y1);
                // When a shape has several liquid parts, the last one listed sets the body the
                // extras use, while the surface is the highest of them. In "round" the body part
                // follows the foot part, so specks rise from 1.1 and not from 0.3.
                bodyBottom = p.y0();
                // The radius is taken from x1, which assumes the liquid box is centred on the axis
                // as fill() builds it.
                bodyRadius = p.x1();
                // Below this level the liquid box is skipped, so an empty glass draws no flat
                // sheet on its floor; the surface is still tracked for the extras.
                if (level > 0.004f) {
                    box(pose0, vc, p.x0(), p.y0(), p.z0(), p.x1(), y1, p.z1(),
                            faded(p.argb(), overt),
                            p.kind() == Kind.GLOWING_LIQUID ? LightTexture.FULL_BRIGHT : light);
                }
            } else if (p.kind() == Kind.FOAM && level > 0.03f) {
                // the head stands on the surface, and grows in with the pour
                float base = p.y0() + (p.y1() - p.y0()) * level;
                // The head grows over the first third of the pour and then stays at full depth: at
                // level 0.1 it is 0.3 of its depth, at 0.34 and above it is full.
                float depth = p.more() * Math.min(1.0f, level * 3.0f);
                box(pose0, vc, p.x0(), base, p.z0(), p.x1(), base + depth, p.z1(),
                        faded(p.argb(), overt), light);
            }
        }

        // Extras are drawn after the liquid and before the solids and glass, so specks inside the
        // drink are overlaid by the walls in the same buffer.
        extras(pose0, vc, shape.id(), level, bodyBottom, surfaceY,
                bodyRadius, overt, time, lifted);

        // solid parts go before the transparent glass pass
        for (Part p : shape.parts()) {
            if (p.kind() == Kind.SOLID) {
                box(pose0, vc, p.x0(), p.y0(), p.z0(), p.x1(), p.y1(), p.z1(),
                        faded(p.argb(), overt), light);
            }
        }

        // the shell, drawn last so the liquid shows through it
        for (Part p : shape.parts()) {
            // Glass and lit parts share the last pass, in the order they were added to the shape.
            if (p.kind() == Kind.GLASS) {
                box(pose0, vc, p.x0(), p.y0(), p.z0(), p.x1(), p.y1(), p.z1(),
                        faded(p.argb(), overt), light);
            } else if (p.kind() == Kind.LIT) {
                box(pose0, vc, p.x0(), p.y0(), p.z0(), p.x1(), p.y1(), p.z1(),
                        faded(p.argb(), overt), LightTexture.FULL_BRIGHT); // lit parts, always full bright
            }
        }
    }

    /** Per-drink animated specks and flames drawn with the liquid. */
    private static void extras(PoseStack.Pose pose0, VertexConsumer vc, String id,
                               float fill, float bodyBottom, float surfaceY, float bodyRadius,
                               float overt, double time, boolean lifted) {
        // Height is zero when the shape has no liquid or the fill left the surface at the floor,
        // and the height guards below then draw no specks.
        float height = surfaceY - bodyBottom;
        switch (id) {
            case "flute" -> {
                // bubbles rising through the wine, fading as they climb
                for (int i = 0; i < 4 && height > 0.3f; i++) {
                    // Each speck loops from floor to surface; noise(i) offsets its phase so they
                    // don't rise in step. Since time is non-negative the remainder stays in 0..1.
                    float u = (float) ((time * 0.55 + noise(i)) % 1);
                    speck(pose0, vc, (noise(i + 7) - 0.5f) * bodyRadius * 1.4f, bodyBottom + u * height,
                            (noise(i + 13) - 0.5f) * bodyRadius * 1.4f, 0.09f,
                            faded(0xFFFFFFFF, overt * (1.0f - u * 0.5f)));
                }
            }
            case "tall" -> {
                // four tones of twinkling specks drifting up through the drink
                int[] palette = new int[]{0xFFFFFFFF, 0xFF7FE9FF, 0xFFFFE08A, 0xFFB9A4FF};
                for (int i = 0; i < 7 && height > 0.3f; i++) {
                    float u = (float) ((time * 0.22 + noise(i)) % 1);
                    float twinkle = 0.55f + 0.45f * (float) Math.sin(time * 5.0 + i * 2.1);
                    float x = (noise(i + 3) - 0.5f) * bodyRadius * 1.6f;
                    float z = (noise(i + 9) - 0.5f) * bodyRadius * 1.6f;
                    speck(pose0, vc, x, bodyBottom + u * height,
                            z, 0.11f, faded(palette[i % palette.length], overt * twinkle));
                }
            }
            case "shot" -> {
                // three flickering tongues of flame - only on a full glass that is not lifted
                if (lifted || fill < 0.97f) break;
                for (int i = 0; i < 3; i++) {
                    float flame = 0.9f + 0.5f * (float) Math.sin(time * (9.0 + i * 2.3) + i);
                    // Each tongue is narrower and taller than the one before: half-widths 0.5,
                    // 0.36, 0.22.
                    float half = 0.5f - i * 0.14f;
                    box(pose0, vc, -half, surfaceY, -half, half, surfaceY + flame * (0.6f + i * 0.35f), half,
                            faded(i == 0 ? 0xD0FF5A1C : i == 1 ? 0xE0FFA02A : 0xF0FFE48A, overt), LightTexture.FULL_BRIGHT);
                }
            }
            case "stemmed" -> {
                // puffs drift down and outward around the bowl, fading as they go
                for (int i = 0; i < 5; i++) {
                    float u = (float) ((time * 0.30 + noise(i)) % 1);
                    // The heading is fixed per puff by its index, so each one always drifts along
                    // the same line.
                    double heading = noise(i + 5) * Math.PI * 2;
                    float radius = 1.5f + u * 0.7f;
                    float x = (float) Math.cos(heading) * radius;
                    float z = (float) Math.sin(heading) * radius;
                    // The drop eases in, so a puff falls 3.4 over one cycle, from 6.8 at u = 0 to
                    // 3.4 at u = 1.
                    float y = 6.8f - u * u * 3.4f;
                    float size = 0.32f - u * 0.10f;
                    speck(pose0, vc, x, y, z, size, faded(0xFFEDE4FF, overt * 0.5f * (1.0f - u)));
                }
            }
            case "ember_tumbler" -> {
                // embers glowing in the liquid
                for (int i = 0; i < 4 && height > 0.2f; i++) {
                    float glow = 0.5f + 0.5f * (float) Math.sin(time * (3.0 + i) + i * 1.7);
                    // Embers hold a fixed height from noise rather than rising; only their glow
                    // changes over time.
                    speck(pose0, vc, (noise(i + 2) - 0.5f) * bodyRadius * 1.5f, bodyBottom + noise(i + 6) * height,
                            (noise(i + 11) - 0.5f) * bodyRadius * 1.5f, 0.13f, faded(0xFFFF8A2A, overt * glow));
                }
            }
            case "soda", "lemonade", "fizz", "float" -> {
                // bubbles rising through the drink
                for (int i = 0; i < 5 && height > 0.3f; i++) {
                    // The seeds are offset by 17..21 so these drinks don't reuse the same spots as
                    // the other cases.
                    float u = (float) ((time * 0.5 + noise(i + 21)) % 1);
                    speck(pose0, vc, (noise(i + 17) - 0.5f) * bodyRadius * 1.4f, bodyBottom + u * height,
                            (noise(i + 19) - 0.5f) * bodyRadius * 1.4f, 0.08f,
                            faded(0xE0FFFFFF, overt * (1.0f - u * 0.6f)));
                }
            }
            case "crowned" -> {
                // sparkles rising through the glowing liquid
                for (int i = 0; i < 5 && height > 0.3f; i++) {
                    float u = (float) ((time * 0.18 + noise(i)) % 1);
                    speck(pose0, vc, (noise(i + 4) - 0.5f) * bodyRadius * 1.6f, bodyBottom + u * height,
                            (noise(i + 8) - 0.5f) * bodyRadius * 1.6f, 0.1f, faded(0xFFFFE08A, overt));
                }
            }
            default -> {
            }
        }
    }

    static void block(PoseStack pose, MultiBufferSource buffers, float x0, float y0, float z0,
                      float x1, float y1, float z1, int argb, int light) {
        // This uses the same translucent white-texture buffer as draw, so blocks batch with the
        // glasses.
        box(pose.last(), buffers.getBuffer(RenderType.entityTranslucent(Draw.WHITE)),
                x0, y0, z0, x1, y1, z1, argb, light);
    }

    /** A small full-bright cube centred on a point. */
    private static void speck(PoseStack.Pose entry, VertexConsumer vc, float x, float y, float z,
                              float half, int argb) {
        box(entry, vc, x - half, y - half, z - half, x + half, y + half, z + half, argb, LightTexture.FULL_BRIGHT);
    }

    private static void box(PoseStack.Pose entry, VertexConsumer vc, float x0, float y0, float z0,
                            float x1, float y1, float z1, int argb, int light) {
        // six faces, each with its flat normal
        quad(entry, vc, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, argb, light);
        quad(entry, vc, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, argb, light);
        quad(entry, vc, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, argb, light);
        quad(entry, vc, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, argb, light);
        quad(entry, vc, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, argb, light);
        quad(entry, vc, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0, argb, light);
    }

    private static void quad(PoseStack.Pose entry, VertexConsumer vc,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, int argb, int light) {
        // The UV points at the centre of the white texture, so every vertex samples the same
        // texel.
        vc.addVertex(entry, ax, ay, az).setColor(argb).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, nx, ny, nz);
        vc.addVertex(entry, bx, by, bz).setColor(argb).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, nx, ny, nz);
        vc.addVertex(entry, cx, cy, cz).setColor(argb).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, nx, ny, nz);
        vc.addVertex(entry, dx, dy, dz).setColor(argb).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(entry, nx, ny, nz);
    }

    /**
     * A flat side-on icon of a shape for the GUI, standing on {@code base}: liquid and foam
     * first, then solids, then glass on top. Parts other than liquid and foam are drawn only
     * from the near half (x0 below 0), so opposite walls don't stack up.
     */
    static void icon(GuiGraphics g, Shape shape, float x, float base, float size, float alpha) {
        g.pose().pushPose();
        g.pose().translate(x, base, 0.0f);
        // One shape unit maps to size pixels: the scale divides by 8 and the fills below multiply by 8.
        g.pose().scale(size / 8.0f, size / 8.0f, 1.0f);
        for (int pass = 0; pass < 3; pass++) {
            for (Part p : shape.parts()) {
                boolean inside = p.kind() == Kind.LIQUID || p.kind() == Kind.GLOWING_LIQUID || p.kind() == Kind.FOAM;
                boolean glass = p.kind() == Kind.GLASS;
                int drawnIn = inside ? 0 : glass ? 2 : 1;
                // Inside parts are always drawn. Other parts are kept only when they start on the
                // negative x side, which drops the east wall and the far garnish pieces.
                if (pass != drawnIn || p.x0() >= 0 && !inside) continue;
                float y0 = p.y0();
                float y1 = p.y1();
                if (p.kind() == Kind.FOAM) {
                    // the head sits on top of the full liquid
                    y0 = p.y1();
                    y1 = p.y1() + p.more();
                }
                // The side view maps z to screen x and negates y, because screen y grows downward.
                g.fill(Math.round(p.z0() * 8.0f), Math.round(-y1 * 8.0f), Math.round(p.z1() * 8.0f),
                        Math.round(-y0 * 8.0f), faded(p.argb() | (glass ? 0 : 0xFF000000), alpha));
            }
        }
        // The pop matches the push at the start, so the caller's pose is restored.
        g.pose().popPose();
    }
}
