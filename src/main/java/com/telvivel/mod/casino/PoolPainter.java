/*
 * Renders one pool table station each frame, working in pixels (block units times 16) around the
 * felt anchor of the station. draw lays down the felt, rails, sights and pockets, then the lamp,
 * then the balls, and then, only when a client view of the game exists, the ball-in-hand ghost,
 * the aiming guide, the called-pocket ring and the cue. Flat quads and balls go into an untextured
 * lit buffer, and textured boxes go into a block-atlas cutout buffer. The lamp asks for the
 * ceiling height, which is cached per table position in a static map shared by every table drawn.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.game.Pool;
import com.primeapi.mod.casino.net.PoolState;
import com.primeapi.mod.casino.station.StationBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;

/**
 * Draws a pool table station: the felt, the wooden rails with their sights, six pockets, the overhead lamp and the
 * balls.
 *
 * <p>Ball positions come from {@link PoolClient}, interpolated by the partial tick. While a shot is being set up the
 * cue is drawn, and the shooter also sees an aiming guide and, on the eight ball, the called pocket.
 */
final class PoolPainter {

    /**
     * Ball colours as signed ARGB ints, indexed by ball number 0 to 8; balls 9 to 15 map back to 1
     * to 7 by subtracting 8, and entry 0 also colours the white pole rows of striped balls.
     */
    private static final int[] COLORS = {
        -724246, -867814, -14856252, -2939346, -9819216, -1016806,
        -14775236, -8775132, -15724526,
    };

    private static final int FELT = -12970920;
    private static final int FELT_EDGE = -14021056;
    private static final int POCKET = -16448506;
    private static final int SIGHT = -724768;
    private static final int LINER = -3562969;
    /**
     * Width in pixels of the coloured liner ring drawn around each pocket.
     */
    private static final float LINER_WIDE = 0.4F;

    /**
     * Rail width in pixels beyond each felt edge; RAIL_UP is the height of the rail top above the
     * felt.
     */
    private static final float RAIL = 2.2F;
    private static final float RAIL_UP = 1.4F;

    /**
     * Lowest block light, on the 0 to 15 scale, used for the felt, pockets and balls, so the table
     * reads as lamp-lit in a dark room.
     */
    private static final int LAMP = 13;
    private static final int ROWS = 6;
    private static final int AROUND = 10;
    /** How high above the felt the lamp shades hang. */
    private static final float LAMP_OVER = 36.0F;
    /**
     * Spacing along z between the three shades, which sit at k = -1, 0 and 1, so the outer ones
     * are 12 pixels from the centre.
     */
    private static final float SHADE_STEP = 12.0F;

    /** The ceiling above each table is cached and looked up again after {@link #CEILING_AGAIN} ticks. */
    private static final int CEILING_REACH = 10;
    /**
     * A cached ceiling older than this many game ticks is scanned again.
     */
    private static final int CEILING_AGAIN = 200;
    private static final int SHADE = -14783686;
    private static final int BULB = -5968;

    /**
     * Table position mapped to {ceiling height in pixels, game time of the scan}; it is only
     * touched from rendering.
     */
    private static final Map<BlockPos, long[]> CEILINGS = new HashMap<>();

    private PoolPainter() {}

    static void draw(
        StationBlockEntity station, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Game time and the ceiling scan both need the level.
        if (station.getLevel() == null) return;
        // The anchor is in blocks relative to the station; index 2 is the felt height, and all
        // three are scaled to pixels.
        double[] felt = station.kind().anchor("felt");
        float cx = (float) felt[0] * 16;
        float cz = (float) felt[1] * 16;
        float top = (float) felt[2] * 16;

        // Half-width and half-length of the felt in pixels, 0.78 and 1.56 blocks; the guide's
        // cushions at 0.73 and 1.51 are these minus the 0.05-block ball radius.
        float w = 12.48F;
        float l = 24.96F;

        // Raises only block light to at least LAMP and keeps sky light, so block 4 with sky 15
        // becomes block 13 with sky 15.
        int lit = LightTexture.pack(Math.max(LightTexture.block(light), LAMP), LightTexture.sky(light));
        Matrix4f m = pose.last().pose();

        VertexConsumer glow = buffers.getBuffer(Draw.lit(Draw.WHITE));
        // The edge quad covers felt and rails and sits 0.05 lower, so the felt drawn next lies
        // over it without flickering.
        flat(glow, m, cx - w - RAIL, cz - l - RAIL, cx + w + RAIL, cz + l + RAIL, top - 0.05F, FELT_EDGE, lit);
        flat(glow, m, cx - w, cz - l, cx + w, cz + l, top, FELT, lit);

        VertexConsumer sheet = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite gold = Draw.sprite("fluted_gold");
        TextureAtlasSprite wood = Draw.sprite("deco_panel");
        // Gaps left in the rails for the pockets; they equal the pocket radii, 0.11 and 0.095
        // blocks times 16, so each long side has two runs: from the corner gap to the side gap,
        // and from the side gap to the far corner gap.
        float corner = 1.76F;
        float middle = 1.52F;
        float[][] lengths = {{cz - l + corner, cz - middle}, {cz + middle, cz + l - corner}};
        for (float side : new float[] {-1, 1}) {
            float x0 = side < 0 ? cx - w - RAIL : cx + w;
            float x1 = side < 0 ? cx - w : cx + w + RAIL;
            // e0 and e1 bound a 0.5-pixel gold strip at the outer edge of the rail: for side +1 it
            // spans from cx+w+RAIL-0.5 to cx+w+RAIL, and for side -1 from cx-w-RAIL to
            // cx-w-RAIL+0.5.
            float e0 = cx + side * (w + RAIL) - (side > 0 ? 0.5F : 0);
            float e1 = cx + side * (w + RAIL) + (side < 0 ? 0.5F : 0);
            for (float[] run : lengths) {
                Draw.box(pose, sheet, x0, top - 0.5F, run[0], x1, top + RAIL_UP, run[1], wood, light);
                Draw.box(pose, sheet, e0, top + RAIL_UP, run[0], e1, top + RAIL_UP + 0.3F, run[1], gold, light);
            }
            // The end rails run across x between the corner gaps, one at each short end.
            float z0 = side < 0 ? cz - l - RAIL : cz + l;
            float z1 = side < 0 ? cz - l : cz + l + RAIL;
            Draw.box(pose, sheet, cx - w + corner, top - 0.5F, z0, cx + w - corner, top + RAIL_UP, z1, wood, light);
        }
        lamp(station, pose, sheet, glow, m, cx, cz, top, light);

        // Sights sit at a quarter, a half and three quarters of the half-length, mirrored to both
        // ends and both long rails, 12 in all, centred on each rail and 0.01 above its top.
        for (int k = 1; k <= 3; k++) {
            float along = l * k / 4.0F;
            for (float sx : new float[] {cx - w - RAIL * 0.5F, cx + w + RAIL * 0.5F}) {
                for (float sz : new float[] {cz - along, cz + along}) {
                    flat(glow, m, sx - 0.25F, sz - 0.25F, sx + 0.25F, sz + 0.25F,
                        top + RAIL_UP + 0.01F, SIGHT, lit);
                }
            }
        }

        // Each entry is an x and z offset in pixels plus a radius in blocks; corner pockets are
        // 1.76 pixels wide in radius and side pockets 1.52.
        float[][] pockets = {
            {-w, -l, 0.11F}, {w, -l, 0.11F},
            {-w, l, 0.11F}, {w, l, 0.11F},
            {-w, 0, 0.095F}, {w, 0, 0.095F},
        };
        for (float[] p : pockets) {
            float pr = p[2] * 16;
            // The pocket disc sits at 0.02 and its liner at 0.03 above the felt, so the liner
            // draws over the disc.
            disc(glow, m, cx + p[0], top + 0.02F, cz + p[1], pr, POCKET, lit);
            ring(glow, m, cx + p[0], top + 0.03F, cz + p[1], pr, pr + LINER_WIDE, LINER, lit);
        }

        Views.Pool view = Views.pool(station.getBlockPos());
        // Without a view the balls are shown in the opening rack; otherwise PoolClient.drawn gets
        // positions from the state, game time and partial tick.
        Pool.Rack rack = view == null
            ? Pool.racked()
            : PoolClient.drawn(station.getBlockPos(), view.state(), station.getLevel().getGameTime(), partialTick);
        // Ball radius in pixels, 0.05 blocks; centres sit one radius above the felt.
        float r = 0.8F;
        for (int i = 0; i < 16; i++) {
            // Potted balls are not drawn; rack coordinates are in blocks from the felt centre.
            if (rack.down[i]) continue;
            ball(glow, m, cx + (float) rack.x[i] * 16, top + r, cz + (float) rack.y[i] * 16, r, i, lit);
        }
        // Everything below needs the synced game state.
        if (view == null) return;
        PoolState state = view.state();
        BlockPos core = station.getBlockPos();
        Minecraft mc = Minecraft.getInstance();
        boolean rolling = PoolClient.rolling(core, state, station.getLevel().getGameTime());
        // The ghost cue ball appears only while placing and once the balls have stopped; looking
        // returns a felt spot in blocks, or null when the player is not looking at the table.
        if (mc.player != null && PoolClient.placing(state) && !rolling) {
            double[] spot = PoolClient.looking(mc, core);
            if (spot != null) {
                // behindHead restricts where placement is allowed; the ring colour below switches
                // on whether the spot fits.
                boolean fits = Pool.placeable(rack, spot[0], spot[1], state.behindHead());
                float gx = cx + (float) spot[0] * 16;
                float gz = cz + (float) spot[1] * 16;
                ball(glow, m, gx, top + r, gz, r, 0, lit);
                ring(glow, m, gx, top + 0.03F, gz, r * 1.15F, r * 1.45F, fits ? -12779670 : -50116, lit);
            }
        }
        // The cue needs a seat to shoot (non-negative), no winner yet, and balls at rest.
        if (state.shooting() >= 0 && state.winner() < 0 && !rolling) {
            // The local player aims only from the shooting seat and while StanceClient.at reports
            // them at this table.
            boolean own = mc.player != null && state.seat(mc.player.getUUID()) == state.shooting()
                && StanceClient.at(core);
            // The shooter uses local aim and pull-back, while onlookers see the synced aim and
            // charge; charging counts ticks, divided by 20 into seconds for Pool.power, and a
            // negative value means no charge, giving a pull of 0.
            double angle = own ? PoolClient.aim(mc, core) : state.aim();
            double drawn = own ? PoolClient.drawnBack()
                : (state.charging() < 0
                    ? 0.0 : Pool.power(state.charging() / 20.0));

            if (own) guide(glow, m, rack, angle, cx, cz, top, r, lit);
            // The called pocket is ringed at rail height so the rail does not hide it.
            if (own && PoolClient.onEight(state) && state.called() >= 0) {
                double[] p = Pool.pocket(state.called());
                ring(glow, m, cx + (float) p[0] * 16,
                    top + RAIL_UP + 0.05F, cz + (float) p[1] * 16, 1.6F, 2.3F, -863622, lit);
            }

            cue(pose, sheet, rack, angle, drawn, cx, cz, top, r, light);
        }
    }

    /**
     * A dotted aim line from the cue ball to the first ball or cushion it would reach, a ring where the cue ball would
     * meet that ball, and a short line in the direction the struck ball would leave.
     */
    private static void guide(
        VertexConsumer glow, Matrix4f m, Pool.Rack rack,
        double angle, float cx, float cz, float top, float r, int lit) {
        // An angle of 0 points along +z of the table; the guide works in blocks from the felt
        // centre.
        double dx = Math.sin(angle);
        double dy = Math.cos(angle);
        double x0 = rack.x[0];
        double y0 = rack.y[0];
        double near = Double.MAX_VALUE;
        int met = -1;
        for (int i = 1; i < 16; i++) {
            if (rack.down[i]) continue;
            double ox = rack.x[i] - x0;
            double oy = rack.y[i] - y0;
            double along = ox * dx + oy * dy;
            // Balls level with or behind the cue ball can't be struck.
            if (along <= 0) continue;
            // Squared sideways distance from the aim line; a hit needs it within 0.1 blocks, two
            // ball radii, the centre distance at contact.
            double across2 = ox * ox + oy * oy - along * along;
            double reach = 0.1;
            if (across2 > reach * reach) continue;
            // Distance the cue ball travels until the centres are 0.1 apart; a ball straight ahead
            // at 0.5 gives t = 0.4.
            double t = along - Math.sqrt(reach * reach - across2);
            if (t < near) {
                near = t;
                met = i;
            }
        }
        // Distance to the cushion line on each axis, taking the nearer; for x0 = 0 and dx = 1 that
        // is 0.73. A zero component never reaches that wall.
        double wall = Math.min(
            dx == 0 ? Double.MAX_VALUE : ((dx > 0 ? 1 : -1) * 0.73 - x0) / dx,
            dy == 0 ? Double.MAX_VALUE : ((dy > 0 ? 1 : -1) * 1.51 - y0) / dy);
        double end = Math.min(near, wall);

        // Dots start at 0.075 blocks, just past the ball's 0.05 edge, and are spaced 0.06 apart up
        // to the first contact or cushion.
        for (double a = 0.07500000000000001; a < end; a += 0.06) {
            float px = cx + (float) (x0 + dx * a) * 16;
            float pz = cz + (float) (y0 + dy * a) * 16;
            flat(glow, m, px - 0.11F, pz - 0.11F, px + 0.11F, pz + 0.11F, top + 0.02F, -1593835521, lit);
        }
        // With no ball hit, or a cushion reached first, only the dotted line is shown.
        if (met < 0 || near > wall) return;

        // Cue ball centre at contact, outlined by the ring.
        double gx = x0 + dx * near;
        double gy = y0 + dy * near;
        ring(glow, m, cx + (float) gx * 16, top + 0.03F, cz + (float) gy * 16, r * 0.85F, r, -788529153, lit);
        // The struck ball leaves along the line from the contact centre to its own centre,
        // normally 0.1 long; a near-zero length has no direction.
        double sx = rack.x[met] - gx;
        double sy = rack.y[met] - gy;
        double n = Math.hypot(sx, sy);
        if (n < 1.0E-9) return;
        // Five dots from 0.06 to 0.26 blocks beyond the struck ball.
        for (double a = 0.06; a < 0.3; a += 0.05) {
            float px = cx + (float) (rack.x[met] + sx / n * a) * 16;
            float pz = cz + (float) (rack.y[met] + sy / n * a) * 16;
            flat(glow, m, px - 0.09F, pz - 0.09F, px + 0.09F, pz + 0.09F, top + 0.02F, -2131570054, lit);
        }
    }

    private static void ring(
        VertexConsumer to, Matrix4f m, float x, float y, float z,
        float inner, float outer, int argb, int lit) {
        // Twenty quads, each spanning one slice between the inner and outer radius, flat at height
        // y.
        int pieces = 20;
        for (int i = 0; i < pieces; i++) {
            double a0 = 2 * Math.PI * i / pieces;
            double a1 = 2 * Math.PI * (i + 1) / pieces;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            to.addVertex(m, x + c0 * inner, y, z + s0 * inner)
                .setColor(argb).setUv(0, 0).setLight(lit);
            to.addVertex(m, x + c1 * inner, y, z + s1 * inner)
                .setColor(argb).setUv(0, 1).setLight(lit);
            to.addVertex(m, x + c1 * outer, y, z + s1 * outer)
                .setColor(argb).setUv(1, 1).setLight(lit);
            to.addVertex(m, x + c0 * outer, y, z + s0 * outer)
                .setColor(argb).setUv(1, 0).setLight(lit);
        }
    }

    /**
     * The cue behind the cue ball, pointing along the aim and pulled back further the more the shot is charged.
     */
    private static void cue(
        PoseStack pose, VertexConsumer sheet, Pool.Rack rack,
        double angle, double drawn, float cx, float cz, float top, float r, int light) {
        float bx = cx + (float) rack.x[0] * 16;
        float bz = cz + (float) rack.y[0] * 16;
        float by = top + r;
        float dx = (float) Math.sin(angle);
        float dz = (float) Math.cos(angle);
        // Distance of the tip behind the ball centre: 1.28 pixels with no pull, 7.28 at a pull of
        // 1.
        float back = r * 1.6F + (float) drawn * 6.0F;
        float length = 22.0F;

        pose.pushPose();
        // The cue starts at the tip point, 0.3 pixels above the ball centre.
        pose.translate(bx - dx * back, by + 0.3F, bz - dz * back);
        // Turns local +z to point away from the ball, so the segments built along +z extend back
        // from the tip.
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(-dx, -dz)));
        // The -6 degree turn about x lifts the butt end.
        pose.mulPose(Axis.XP.rotationDegrees(-6.0F));

        // Steel tip from 0 to 0.6, brass shaft to 13.2 and wooden butt to 22 pixels, each wider
        // than the last.
        Draw.box(pose, sheet, -0.18F, -0.18F, 0, 0.18F, 0.18F, 0.6F,
            Draw.sprite("wheel_steel"), light);
        Draw.box(pose, sheet, -0.22F, -0.22F, 0.6F, 0.22F, 0.22F, length * 0.6F,
            Draw.sprite("brass"), light);
        Draw.box(pose, sheet, -0.32F, -0.32F, length * 0.6F, 0.32F, 0.32F, length,
            Draw.sprite("deco_panel"), light);
        // Popping keeps the cue's rotation out of later geometry.
        pose.popPose();
    }

    static int color(int ball) {
        // Same colour lookup as ball, with alpha removed.
        return COLORS[ball > 8 ? ball - 8 : ball] & 0xFFFFFF;
    }

    private static void ball(
        VertexConsumer to, Matrix4f m, float x, float y, float z, float r, int number, int lit) {
        int color = COLORS[number > 8 ? number - 8 : number];
        boolean stripe = number > 8;

        // Ten longitude by six latitude cells, with latitude running from -π/2 at the bottom to
        // π/2 at the top.
        int lon = 10;
        int lat = 6;
        for (int a = 0; a < lat; a++) {
            double t0 = Math.PI * a / lat - Math.PI / 2;
            double t1 = Math.PI * (a + 1) / lat - Math.PI / 2;
            // Striped balls get white polar rows.
            int c = stripe && (a == 0 || a == lat - 1) ? COLORS[0] : color;
            for (int b = 0; b < lon; b++) {
                double p0 = 2 * Math.PI * b / lon;
                double p1 = 2 * Math.PI * (b + 1) / lon;
                // One quad per cell.
                vertex(to, m, x, y, z, r, t1, p0, c, lit);
                vertex(to, m, x, y, z, r, t1, p1, c, lit);
                vertex(to, m, x, y, z, r, t0, p1, c, lit);
                vertex(to, m, x, y, z, r, t0, p0, c, lit);
            }
        }
    }

    private static void vertex(
        VertexConsumer to, Matrix4f m, float x, float y, float z, float r,
        double lat, double lon, int argb, int lit) {
        float px = (float) (Math.cos(lat) * Math.cos(lon));
        float py = (float) Math.sin(lat);
        float pz = (float) (Math.cos(lat) * Math.sin(lon));
        // Darkens toward black with a weight of 0.35 times how far down the point is: 0 at the
        // top, 0.175 at the equator, 0.35 at the bottom; alpha is forced opaque.
        int shade = 0xFF000000 | DjPainter.lerp(argb & 0xFFFFFF, 0x000000, 0.35F * (1 - (py + 1) / 2F));
        to.addVertex(m, x + px * r, y + py * r, z + pz * r)
            .setColor(shade).setUv(0.5F, 0.5F).setLight(lit);
    }

    private static void flat(
        VertexConsumer to, Matrix4f m, float x0, float z0, float x1, float z1, float y,
        int argb, int lit) {
        // A horizontal quad at height y spanning the given x and z range.
        to.addVertex(m, x0, y, z0).setColor(argb).setUv(0, 0).setLight(lit);
        to.addVertex(m, x0, y, z1).setColor(argb).setUv(0, 1).setLight(lit);
        to.addVertex(m, x1, y, z1).setColor(argb).setUv(1, 1).setLight(lit);
        to.addVertex(m, x1, y, z0).setColor(argb).setUv(1, 0).setLight(lit);
    }

    private static void disc(
        VertexConsumer to, Matrix4f m, float x, float y, float z, float r, int argb, int lit) {
        // Fourteen wedges, each sent as a quad whose first and last corners are both the centre,
        // so each renders as a triangle.
        int pieces = 14;
        for (int i = 0; i < pieces; i++) {
            double a0 = 2 * Math.PI * i / pieces;
            double a1 = 2 * Math.PI * (i + 1) / pieces;
            to.addVertex(m, x, y, z).setColor(argb).setUv(0.5F, 0.5F).setLight(lit);
            to.addVertex(m, x + (float) Math.cos(a1) * r, y, z + (float) Math.sin(a1) * r)
                .setColor(argb).setUv(1, 0).setLight(lit);
            to.addVertex(m, x + (float) Math.cos(a0) * r, y, z + (float) Math.sin(a0) * r)
                .setColor(argb).setUv(0, 0).setLight(lit);
            to.addVertex(m, x, y, z).setColor(argb).setUv(0.5F, 0.5F).setLight(lit);
        }
    }

    /**
     * Height in pixels of the first non-air block above the table, up to {@link #CEILING_REACH} blocks, cached per
     * table.
     */
    private static float ceiling(StationBlockEntity station) {
        BlockPos at = station.getBlockPos();
        long now = station.getLevel().getGameTime();
        long[] known = CEILINGS.get(at);
        // The cached height is reused for CEILING_AGAIN ticks after its scan.
        if (known != null && now - known[1] < CEILING_AGAIN) return known[0];
        // If no solid block is found within reach, the height stays at CEILING_REACH blocks, 160
        // pixels.
        int up = CEILING_REACH;
        for (int k = 1; k <= CEILING_REACH; k++) {
            if (!station.getLevel().getBlockState(at.above(k)).isAir()) {
                up = k;
                break;
            }
        }
        // The whole cache is dropped once it holds more than 64 tables, which bounds its size.
        if (CEILINGS.size() > 64) CEILINGS.clear();
        // An immutable copy of the position is stored as the key, paired with the height in pixels
        // and the scan time.
        CEILINGS.put(at.immutable(), new long[] {up * 16L, now});
        return up * 16;
    }

    /**
     * A brass bar along the table's long axis with three green shades hanging from it, each with a bright quad under
     * it; when there is room above, two rods run from the bar up to the ceiling.
     */
    private static void lamp(
        StationBlockEntity station, PoseStack pose, VertexConsumer sheet, VertexConsumer glow,
        Matrix4f m, float cx, float cz, float top, int light) {
        // The bar hangs 3 pixels above the bottom of the shades.
        float bar = top + LAMP_OVER + 3.0F;
        float ceiling = ceiling(station);
        TextureAtlasSprite brass = Draw.sprite("brass");
        TextureAtlasSprite green = Draw.sprite("neon_block_green");

        Draw.box(pose, sheet, cx - 0.6F, bar, cz - SHADE_STEP - 4.0F, cx + 0.6F, bar + 0.8F,
            cz + SHADE_STEP + 4.0F, brass, light);
        // Rods are drawn only when the ceiling is more than a pixel above the bar; otherwise they
        // would have no length.
        if (ceiling > bar + 1.0F) {
            // Rods sit 14 pixels either side of centre, just inside the bar ends at 16.
            for (float z : new float[] {cz - SHADE_STEP - 2.0F, cz + SHADE_STEP + 2.0F}) {
                Draw.box(pose, sheet, cx - 0.15F, bar + 0.8F, z - 0.15F, cx + 0.15F, ceiling,
                    z + 0.15F, brass, light);
            }
        }
        for (int k = -1; k <= 1; k++) {
            float z = cz + k * SHADE_STEP;
            float y = top + LAMP_OVER;
            // Stem from the top of the shade up to the bar.
            Draw.box(pose, sheet, cx - 0.25F, y + 2.6F, z - 0.25F, cx + 0.25F, bar,
                z + 0.25F, brass, light);
            // Two stacked green boxes tinted with SHADE, the lower one wider.
            Draw.box(pose, sheet, cx - 1.5F, y + 1.4F, z - 1.5F, cx + 1.5F, y + 2.6F,
                z + 1.5F, green, light, SHADE);
            Draw.box(pose, sheet, cx - 2.3F, y, z - 2.3F, cx + 2.3F, y + 1.4F,
                z + 2.3F, green, light, SHADE);
            // The bulb quad sits 0.02 below the shade's bottom face.
            flatUnder(glow, m, cx - 2.0F, z - 2.0F, cx + 2.0F, z + 2.0F, y - 0.02F, BULB);
        }
    }

    /** A full-bright quad facing down, under a lamp shade. */
    private static void flatUnder(
        VertexConsumer to, Matrix4f m, float x0, float z0, float x1, float z1, float y, int argb) {
        // FULL_BRIGHT is full block and sky light, so the bulb quad ignores the room's light.
        to.addVertex(m, x0, y, z0).setColor(argb).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
        // Corners go in the opposite order to flat, so the winding is reversed.
        to.addVertex(m, x1, y, z0).setColor(argb).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x1, y, z1).setColor(argb).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x0, y, z1).setColor(argb).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
    }
}
