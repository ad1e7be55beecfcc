package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.game.Ferris;
import com.primeapi.mod.casino.station.StationBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/**
 * Draws the Ferris wheel station: the two standing frames, the turning wheel with its hub, the swinging cars
 * and the light bulbs. Car interiors and the lacing between the rings are only drawn up close.
 */
final class FerrisPainter {
    private static final float PX = 16f;
    /** Rim segments per ring. */
    private static final int JOINTS = 48;
    /** Half-widths of the wheel's beams, in blocks. */
    private static final double RING = 0.13;
    private static final double INNER_RING = 0.1;
    private static final double LACE = 0.05;
    private static final double TIE = 0.08;
    private static final double AXLE = 0.1;
    private static final double CABLE = 0.045;
    /** Half-widths of the frame's legs and cross braces. */
    private static final double LEG = 0.3;
    private static final double BRACE = 0.12;
    /** Half-width of each leg's foot plate. */
    private static final double FOOTING = 0.7;
    /** Heights of the frame's cross braces below the hub. */
    private static final double[] BRACES = { -6, -14, -22 };
    /** Height of a car's lower walls above its floor. */
    private static final double SILL = 1.1;
    /** Bench half-length, and how far a bench sits from the car's middle. */
    private static final double BENCH_X = 1.2;
    private static final double BENCH_IN = 0.55;
    /** Top of the bench backs above the floor. */
    private static final double BACK = 1.15;
    /** The full interior of a car is only drawn up close. */
    private static final double INSIDE_SEEN = 64;
    /** The lacing between the wheel's chords is only drawn up close. */
    private static final double LACE_SEEN = 128;
    /** Block light inside a car at night, and the colour of its ceiling lamp. */
    private static final int CABIN_LIGHT = 12;
    private static final int CABIN_LAMP = 0xFFFFE6B0;
    /** How strongly a bulb's glow raises block light, and how far it tints the beams near it. */
    private static final float LIT_BY = 13f;
    private static final float TINT_BY = 0.6f;
    /** Bulbs are drawn larger further away: one size step per this many blocks ... */
    private static final double BULB_NEAR = 24;
    /** ... up to this many times their size. */
    private static final double BULB_GROW = 3.5;

    /** Height of a car's roof above its floor. */
    static final double ROOF = 2.5;
    /** Body paints, one per car in turn. */
    private static final String[] PAINTS = {
            "wheel_car_red", "wheel_car_yellow", "wheel_car_blue",
            "wheel_car_green", "wheel_car_orange", "wheel_car_purple"
    };

    private static final class Sprites {
        final TextureAtlasSprite paint = Draw.sprite("wheel_paint");
        final TextureAtlasSprite steel = Draw.sprite("wheel_steel");
        final TextureAtlasSprite bulb = Draw.sprite("wheel_bulb");
        final TextureAtlasSprite window = Draw.sprite("wheel_window");
        final TextureAtlasSprite velvet = Draw.sprite("velvet_cushion");
        final TextureAtlasSprite planks = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(ResourceLocation.withDefaultNamespace("block/spruce_planks"));
        final TextureAtlasSprite[] cars = new TextureAtlasSprite[PAINTS.length];

        Sprites() { for (int i = 0; i < PAINTS.length; i++) cars[i] = Draw.sprite(PAINTS[i]); }
    }

    private FerrisPainter() {}

    /** Draws the whole station, centred on its block. */
    static void draw(StationBlockEntity station, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Only a client level carries the render-side views and lights, so a station in any other
        // level draws nothing.
        if (!(station.getLevel() instanceof ClientLevel level)) return;
        FerrisView view = Views.ferris(station.getBlockPos());
        double t = FerrisLights.drawnAt(level, partialTick);
        // Without a view from the server the wheel still turns by the cruising motion, and every
        // car hangs straight with a swing of 0.
        double turn = (view == null ? FerrisView.UNTOLD : view.motion()).angle(t);
        float night = FerrisLights.night(level, partialTick);
        VertexConsumer sheet = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        Sprites s = new Sprites();
        double far = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(station.getBlockPos().getCenter());
        // The lights are timed in seconds: t is in ticks, 20 to the second.
        FerrisLights.Lit lit = FerrisLights.lit(turn, t / 20.0, night);
        pose.pushPose();
        // Pose units are pixels, 16 to a block; this moves the origin from the block's corner to
        // its centre, so every part below is placed around the hub.
        pose.translate(8f, 8f, 8f);
        frames(pose, sheet, s, light);
        wheel(pose, sheet, s, turn, light, far < LACE_SEEN, lit);
        // Twelve cars, matching the twelve swing slots FerrisView keeps.
        for (int car = 0; car < 12; car++) {
            car(pose, sheet, s, turn, car, view == null ? 0.0 : view.swing(car, partialTick), night, light, far < INSIDE_SEEN, lit);
        }
        // Scale from 1 to BULB_GROW: at 48 blocks a bulb is twice its size, and from 84 blocks on
        // it stays at 3.5 times.
        double grow = Math.max(1.0, Math.min(BULB_GROW, far / BULB_NEAR));
        FerrisLights.each(lit, turn, (x, y, z, size, color, glow, spills) -> {
            double r = size * grow;
            // After dusk the bulbs are drawn at full brightness so they glow regardless of the
            // surrounding light.
            box(pose, sheet, x - r, y - r, z - r, x + r, y + r, z + r, s.bulb, night > 0.25f ? LightTexture.FULL_BRIGHT : light, 0xFF000000 | color);
        });
        pose.popPose();
    }

    /** The two A-frames holding the axle, one on each side of the wheel, standing on foot plates. */
    private static void frames(PoseStack pose, VertexConsumer v, Sprites s, int light) {
        for (int side = -1; side <= 1; side += 2) {
            // The frames stand 3.5 blocks either side of the wheel plane, outside the rings at 2.0
            // and the hub's reach to 2.35.
            double z = side * 3.5;
            for (int lr = -1; lr <= 1; lr += 2) {
                // Each leg runs from just below the axle out to a foot 10.5 blocks aside and 34.5
                // blocks down.
                beam(pose, v, 0, -0.1, z, lr * 10.5, -34.5, z, LEG, s.paint, light);
                double fx = lr * 10.5;
                box(pose, v, fx - FOOTING, -34.5, z - FOOTING, fx + FOOTING, -34.5 + FOOTING * 0.5, z + FOOTING, s.steel, light);
            }
            for (int b = 0; b < BRACES.length; b++) {
                double y = BRACES[b];
                // Braces end on the legs: at -14 the half-spread is 10.5 * 14 / 34.5, about 4.26
                // blocks.
                double x = legX(y);
                beam(pose, v, -x, y, z, x, y, z, BRACE, s.paint, light);
                // The last brace has no neighbour below it, so it gets no diagonals.
                if (b + 1 < BRACES.length) {
                    double y2 = BRACES[b + 1];
                    double x2 = legX(y2);
                    beam(pose, v, -x, y, z, x2, y2, z, BRACE * 0.8, s.paint, light); // diagonals between neighbouring braces
                    beam(pose, v, x, y, z, -x2, y2, z, BRACE * 0.8, s.paint, light);
                }
            }
        }
    }

    /** Half-spread of the frame's legs at height {@code y}. */
    private static double legX(double y) { return 10.5 * y / -34.5; }

    /**
     * The turning wheel: two rings, each an outer and an inner chord laced together, with spokes,
     * cross ties between the rings, and the hub.
     */
    private static void wheel(PoseStack pose, VertexConsumer v, Sprites s, double turn, int light, boolean lace, FerrisLights.Lit lit) {
        // The inner chord runs 0.9 blocks inside the outer one, at radius 22.
        double inner = FerrisLights.INNER;
        // Two light positions per rim joint, so the 48 joints cover positions 0 to 95 of each
        // ring.
        int per = 2;

        for (int side = -1; side <= 1; side += 2) {
            double z = side * 2.0;
            // Side -1 gives 0 and side +1 gives 1, the ring index the lights take.
            int r = (side + 1) / 2; // 0 for the back ring, 1 for the front
            for (int j = 0; j < JOINTS; j++) {
                double a = joint(turn, j), b = joint(turn, j + 1);
                double ox = 22.0 * Math.cos(a), oy = 22.0 * Math.sin(a);
                double nx = 22.0 * Math.cos(b), ny = 22.0 * Math.sin(b);
                double ix = inner * Math.cos(a), iy = inner * Math.sin(a);
                double jx = inner * Math.cos(b), jy = inner * Math.sin(b);
                int near = lit.rimLight(r, j * per, per);
                float glow = lit.rimGlow(r, j * per, per);
                int ring = lightUp(light, glow);
                // The inner chord and the lacing take only TINT_BY of the rim's glow, so they stay
                // dimmer than the outer chord.
                int back = lightUp(light, glow * TINT_BY);
                beam(pose, v, ox, oy, z, nx, ny, z, RING, s.paint, ring, tint(near, glow)); // outer chord
                beam(pose, v, ix, iy, z, jx, jy, z, INNER_RING, s.paint, back, tint(near, glow * TINT_BY)); // inner chord
                if (lace) { // diagonals between the two chords
                    int laceTint = tint(near, glow * TINT_BY);
                    beam(pose, v, ix, iy, z, ox, oy, z, LACE, s.paint, back, laceTint);
                    // The second diagonal alternates direction from joint to joint, so the lacing
                    // zigzags around the ring.
                    if (j % 2 == 0) beam(pose, v, ox, oy, z, jx, jy, z, LACE, s.paint, back, laceTint);
                    else beam(pose, v, ix, iy, z, nx, ny, z, LACE, s.paint, back, laceTint);
                }
            }
            // Spokes from the hub out to the rim.
            for (int k = 0; k < FerrisLights.SPOKES; k++) {
                double[] from = FerrisLights.spokeFrom(turn, k), to = FerrisLights.spokeTo(turn, k);
                float glow = lit.spokeGlow(r, k);
                beam(pose, v, from[0], from[1], z, to[0], to[1], z, CABLE, s.paint, lightUp(light, glow), tint(lit.spokeLight(r, k), glow));
            }
        }

        // Cross ties joining the two rings; every other one is a steel axle.
        for (int j = 0; j < JOINTS; j += 2) {
            double a = joint(turn, j);
            double x = 22.0 * Math.cos(a), y = 22.0 * Math.sin(a);
            // Every fourth joint carries an axle and the other even joints a tie, giving 12 of
            // each.
            boolean axle = j % 4 == 0;
            // A tie spans both rings, so it takes the average of their glow at that joint.
            float glow = (lit.rimGlow(0, j * per, per) + lit.rimGlow(1, j * per, per)) * 0.5f;
            beam(pose, v, x, y, -2.0, x, y, 2.0,
                    axle ? AXLE : TIE, axle ? s.steel : s.paint, lightUp(light, glow), tint(lit.rimLight(0, j * per, per), glow));
        }

        // The hub: two housings turned 45 degrees apart, each with a plate on either ring.
        float hubGlow = lit.hubGlow();
        int hubLight = lightUp(light, hubGlow);
        int hubTint = tint(lit.hubLight(), hubGlow * 0.7f);
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotation((float) turn));
        // Two square housings turned 45 degrees apart make an eight-sided hub.
        for (int k = 0; k < 2; k++) {
            box(pose, v, -0.9, -0.9, -2.35, 0.9, 0.9, 2.35, s.steel, hubLight, hubTint);
            for (int side = -1; side <= 1; side += 2) {
                double z = side * 2.0;
                box(pose, v, -1.5, -1.5, z - 0.1, 1.5, 1.5, z + 0.1, s.steel, hubLight, hubTint);
            }
            pose.mulPose(Axis.ZP.rotation((float) (Math.PI / 4)));
        }
        pose.popPose();
    }

    /** {@code light} with its block light raised by {@code glow} (0..1 of the lit brightness). */
    private static int lightUp(int light, float glow) {
        // Zero glow keeps the incoming light exactly.
        if (glow <= 0) return light;
        // Block light only rises, never falls, and is capped at 15; sky light is kept. Full glow
        // gives 13.
        return LightTexture.pack(Math.max(LightTexture.block(light), Math.min(15, Math.round(glow * LIT_BY))), LightTexture.sky(light));
    }

    /** A vertex colour blended from white toward {@code rgb} by {@code glow}. */
    private static int tint(int rgb, float glow) {
        // The blend is capped at 1; full glow gives a blend of 0.6, so the colour stays 40% of the
        // way to white.
        float w = Math.min(1f, glow * TINT_BY);
        int r = Math.round(255 + (((rgb >> 16) & 0xFF) - 255) * w);
        int g = Math.round(255 + (((rgb >> 8) & 0xFF) - 255) * w);
        int b = Math.round(255 + ((rgb & 0xFF) - 255) * w);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Angle of rim joint {@code j} at wheel angle {@code turn}. */
    private static double joint(double turn, int j) {
        // 48 joints make each step 7.5 degrees around the rim.
        return turn + j * Math.PI * 2 / JOINTS;
    }

    /** One car hanging from its pivot on the rim, swung by {@code swing}. */
    private static void car(PoseStack pose, VertexConsumer v, Sprites s, double turn, int car, double swing, float night, int light, boolean inside, FerrisLights.Lit lit) {
        double[] p = Ferris.pivot(turn, car);
        // The rim's light near the car's pivot lights its hanger and roof.
        int at = car * FerrisLights.RIM_BULBS / 12 - 1;
        float rimGlow = (lit.rimGlow(0, at, 3) + lit.rimGlow(1, at, 3)) * 0.5f;
        int armLight = lightUp(light, rimGlow);
        int armTint = tint(lit.rimLight(0, at, 3), rimGlow);
        int roofLight = lightUp(light, rimGlow * 0.7f);
        TextureAtlasSprite body = s.cars[car % s.cars.length];
        // The walls stand 0.15 outside the bench ends and 0.9 outside the bench fronts, so the
        // benches fit inside.
        double cx = BENCH_X + 0.15, cz = BENCH_IN + 0.9, fl = -3.25; // fl = the floor, below the pivot
        double sill = fl + SILL, roof = fl + ROOF;
        boolean dark = night > 0.25f;
        // At night the cars are lit from within.
        int cabin = dark ? LightTexture.pack(Math.max(LightTexture.block(light), CABIN_LIGHT), LightTexture.sky(light)) : light;

        pose.pushPose();
        // The pivot from Ferris.pivot is in blocks and the pose is in pixels, hence the factor of
        // 16.
        pose.translate(p[0] * 16, p[1] * 16, 0); // the pivot, out on the wheel
        // The swing turns the car about its pivot, so it leans as a whole.
        pose.mulPose(Axis.ZP.rotation((float) swing));

        // The hanger rods from the pivot down to the roof.
        for (int side = -1; side <= 1; side += 2)
            beam(pose, v, 0, 0, side * 1.1, 0, roof + 0.2, side * 1.1, 0.06, s.steel, armLight, armTint);

        // The roof and its cap.
        box(pose, v, -cx - 0.1, roof, -cz - 0.1, cx + 0.1, roof + 0.2, cz + 0.1, body, roofLight);
        // The cap is tinted like the hanger rods, so it takes on the rim's colour when lit.
        box(pose, v, -0.9, roof + 0.2, -1.0, 0.9, roof + 0.33, 1.0, s.paint, roofLight, armTint);

        // The steel underframe.
        box(pose, v, -cx, fl - 0.35, -cz, cx, fl - 0.12, cz, s.steel, light);

        // The plank floor.
        box(pose, v, -cx, fl - 0.12, -cz, cx, fl, cz, s.planks, cabin);

        // The front wall on either side of the doorway, and the door panel.
        double door = 0.42;
        box(pose, v, -cx, fl, -cz, -door, sill, -cz + 0.08, body, cabin);
        box(pose, v, door, fl, -cz, cx, sill, -cz + 0.08, body, cabin);
        // The door panel stands 0.03 proud of the wall on the outside, so its faces do not overlap
        // the wall's.
        box(pose, v, -door, fl + 0.05, -cz - 0.03, door, sill - 0.05, -cz + 0.05, s.paint, cabin);
        // The back and side walls, and the corner posts holding up the roof.
        box(pose, v, -cx, fl, cz - 0.08, cx, sill, cz, body, cabin);
        for (int side = -1; side <= 1; side += 2) { double x = side * cx;
            // Taking min and max keeps x0 below x1 for both sides, since the wall runs inward from
            // either edge.
            box(pose, v, Math.min(x, x - side * 0.08), fl, -cz, Math.max(x, x - side * 0.08), sill, cz, body, cabin); }
        for (int a = -1; a <= 1; a += 2) for (int b = -1; b <= 1; b += 2) { double x = a * (cx - 0.05), z = b * (cz - 0.05);
            box(pose, v, x - 0.07, fl, z - 0.07, x + 0.07, roof, z + 0.07, s.paint, cabin); }

        // Four glazed walls.
        box(pose, v, -cx, sill, -cz, cx, roof, -cz + 0.02, s.window, cabin);   // the front
        box(pose, v, -cx, sill, cz - 0.02, cx, roof, cz, s.window, cabin);     // the back
        box(pose, v, -cx, sill, -cz, -cx + 0.02, roof, cz, s.window, cabin);   // the side
        box(pose, v, cx - 0.02, sill, -cz, cx, roof, cz, s.window, cabin);     // the other

        // Far off the interior cannot be seen through the glass, so it is skipped.
        if (inside) { // the interior, drawn only up close
            // A bench along the back wall and one on either side of the doorway.
            double wall = cz - 0.08;
            box(pose, v, -BENCH_X, fl, BENCH_IN, BENCH_X, fl + 0.5, wall, s.velvet, cabin);        // seat
            box(pose, v, -BENCH_X, fl + 0.5, cz - 0.2, BENCH_X, fl + BACK, wall, s.velvet, cabin); // back
            for (int side = -1; side <= 1; side += 2) {
                // Each side bench runs from just past the doorway to the side wall, mirrored by
                // side.
                double near = side * (door + 0.13), far = side * (cx - 0.08);
                box(pose, v, Math.min(near, far), fl, -wall, Math.max(near, far), fl + 0.5, -BENCH_IN, s.velvet, cabin); // seat
                box(pose, v, Math.min(near, far), fl + 0.5, -wall, Math.max(near, far), fl + BACK, -(cz - 0.2), s.velvet, cabin); // back
            }
            // The ceiling lamp.
            box(pose, v, -0.45, roof - 0.05, -0.55, 0.45, roof, 0.55, s.bulb, dark ? LightTexture.FULL_BRIGHT : light, dark ? CABIN_LAMP : 0xFFB4B0A6);
        }

        // The roof lamp: the car's own colour at night, grey by day.
        int lamp = dark ? 0xFF000000 | FerrisLights.LAMPS[car % FerrisLights.LAMPS.length] : 0xFFB4B0A6;
        box(pose, v, -0.09, roof + 0.33, -0.09, 0.09, roof + 0.45, 0.09, s.bulb, dark ? LightTexture.FULL_BRIGHT : light, lamp);

        pose.popPose();
    }

    private static void box(PoseStack pose, VertexConsumer v, double x0, double y0, double z0, double x1, double y1, double z1,
                            TextureAtlasSprite sprite, int light) {
        box(pose, v, x0, y0, z0, x1, y1, z1, sprite, light, 0xFFFFFFFF);
    }

    private static void box(PoseStack pose, VertexConsumer v, double x0, double y0, double z0, double x1, double y1, double z1,
                            TextureAtlasSprite sprite, int light, int color) {
        // Sizes here are in blocks; Draw.box takes pixels.
        Draw.box(pose, v, (float) (x0 * 16), (float) (y0 * 16), (float) (z0 * 16),
                (float) (x1 * 16), (float) (y1 * 16), (float) (z1 * 16), sprite, light, color);
    }

    private static void beam(PoseStack pose, VertexConsumer v, double ax, double ay, double az, double bx, double by, double bz,
                             double half, TextureAtlasSprite sprite, int light) {
        beam(pose, v, ax, ay, az, bx, by, bz, half, sprite, light, 0xFFFFFFFF);
    }

    private static void beam(PoseStack pose, VertexConsumer v, double ax, double ay, double az, double bx, double by, double bz,
                             double half, TextureAtlasSprite sprite, int light, int color) {
        // The beam is drawn from point a to point b, with a square cross section of half-width
        // half, in blocks.
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A beam of near-zero length has no direction to turn toward, so nothing is drawn.
        if (length < 1e-4) return;
        pose.pushPose();
        pose.translate(ax * 16, ay * 16, az * 16);
        // Turn +Z onto the beam's direction, then draw a box along it.
        pose.mulPose(new Quaternionf().rotationTo(0, 0, 1, (float) (dx / length), (float) (dy / length), (float) (dz / length)));
        float h = (float) (half * 16);
        // The beam's box starts at its origin and runs along +Z for its full length.
        Draw.box(pose, v, -h, -h, 0, h, h, (float) (length * 16), sprite, light, color);
        pose.popPose();
    }
}
