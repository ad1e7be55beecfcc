package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.game.HomeGames;
import com.primeapi.mod.casino.net.DjState;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;
import com.primeapi.mod.casino.station.StationBlockEntity;
import com.primeapi.mod.casino.station.StationKind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * Draws the DJ booth in code: two turntables, a mixer with level meters, a
 * laptop showing the current song, and a mirror ball. In the city it also
 * draws the lit dance floor and a lighting truss with moving heads; elsewhere
 * the ball hangs under the home's own ceiling.
 *
 * Everything that moves follows the {@link DjClient.Pulse} of the booth being
 * heard; the idle floor follows the game time.
 */
final class DjPainter {

    static final ResourceLocation VINYL = Draw.game("vinyl");

    /** The floor's colours. */
    private static final int[] PALETTE = {
            0xFF2EC4, 0x29E3FF, 0xFFC93C, 0x8A4BFF, 0xFF5E8A,
    };
    private static final int IDLE = 0x1C1030;
    private static final int GROUT = 0x08060C;

    /** A vinyl's half-width, in pixels. */
    private static final float RECORD = 6.6f;

    /** Record turns per second of song. */
    private static final float TURNS = 0.555f;

    private static final float DECK_W = 8.5f, DECK_D = 7.5f;
    private static final float TILE_UP = 0.12f, TILE_GAP = 0.45f;

    /** Mirror-ball radius, in pixels. */
    private static final float BALL_RADIUS = 8.8f;

    /** Sphere tessellation: latitude rows x longitude segments. */
    private static final int BALL_ROWS = 12;
    private static final int BALL_RING = 20;

    /** The ball's turns per second of song. */
    static final double BALL_TURNS = 0.08;

    /** The highest the home ball hangs, in blocks above the booth. */
    private static final double HOME_BALL_Y = 2.6;

    /** The highest block the home ceiling search reaches. */
    private static final double HOME_CEILING_MOST = 6.0;

    private DjPainter() {
    }

    static void draw(StationBlockEntity station, float partialTick, PoseStack pose,
                     MultiBufferSource buffers, int light) {
        StationKind demo = station.kind();
        DjState state = Views.dj(station.getBlockPos());
        // Only the booth being heard animates; every other booth gets Pulse.OFF and shows its
        // resting pose.
        boolean hearing = station.getBlockPos().equals(DjClient.heard());
        DjClient.Pulse pulse = hearing ? DjClient.pulse(partialTick) : DjClient.Pulse.OFF;

        VertexConsumer sheet = buffers.getBuffer(RenderType.entityCutoutNoCull(
                TextureAtlas.LOCATION_BLOCKS));
        VertexConsumer glow = buffers.getBuffer(Draw.lit(Draw.WHITE));

        TextureAtlasSprite deco = Draw.sprite("deco_panel");
        TextureAtlasSprite brass = Draw.sprite("brass");
        TextureAtlasSprite steel = Draw.sprite("wheel_steel");

        // --- the two turntables ---------------------------------------------

        double[] decks = demo.anchor("decks");
        for (int deck = 0; deck < 2; deck++) {
            float x = (float) decks[deck * 3];
            float y = (float) decks[deck * 3 + 1];
            float z = (float) decks[deck * 3 + 2];

            // The deck body.
            Draw.box(pose, sheet, x - DECK_W, y, z - DECK_D,
                    x + DECK_W, y + 1.2f, z + DECK_D, deco, light);

            // The record turns with the song's position; the second deck runs
            // a touch faster and starts a little further round.
            double turns = pulse.on() ? pulse.at() * TURNS * (deck == 0 ? 1.0 : 1.02) : 0.0;
            // Adding the deck index (in radians) gives the second record its starting offset.
            record(pose, buffers, x, y + 1.25f, z, (float) (turns * Math.PI * 2 + deck), light);

            // The tonearm: pivot at the shell's rear corner, swung onto the
            // record while the music plays.
            pose.pushPose();
            pose.translate(x + DECK_W - 1.5f, y + 1.8f, z - DECK_D + 1.5f);
            pose.mulPose(Axis.YP.rotationDegrees(pulse.on() ? -34f : -10f));
            Draw.box(pose, sheet, -0.3f, 0f, 0f, 0.3f, 0.4f, DECK_D + 1.5f, steel, light);
            Draw.box(pose, sheet, -0.6f, -0.6f, -0.6f, 0.6f, 0.6f, 0.6f, brass, light);
            pose.popPose();

            // Lamp: cyan while playing, dark otherwise.
            int lamp = pulse.on() ? 0xFF29E3FF : 0xFF203040;
            float lampZ = z + DECK_D - 2f;
            flat(pose, glow, x - DECK_W + 1f, lampZ, x - DECK_W + 2f, z + DECK_D - 1f,
                    y + 1.22f, lamp);
        }

        // --- the mixer ------------------------------------------------------

        double[] mixer = demo.anchor("mixer");
        float mx = (float) mixer[0], my = (float) mixer[1], mz = (float) mixer[2];
        Draw.box(pose, sheet, mx - 5f, my, mz - 5.5f, mx + 5f, my + 1.6f, mz + 5.5f, deco, light);
        meters(pose, glow, mx, my + 1.62f, mz, pulse);

        // The crossfader swings side to side with the beat.
        float fader = pulse.on()
                ? Mth.sin((float) (pulse.beat() + pulse.phase()) * Mth.PI * 0.5f) * 2.5f
                : 0f;
        Draw.box(pose, sheet, mx + fader - 0.6f, my + 1.6f, mz - 4.6f,
                mx + fader + 0.6f, my + 2.4f, mz - 3.6f, steel, light);

        // --- the laptop -----------------------------------------------------

        laptop(pose, buffers, sheet, glow, demo.anchor("laptop"), state, pulse,
                partialTick, brass, steel, light);

        // --- outside the city: only the ball, hung under the home's ceiling

        Level level = station.getLevel();
        // Outside the city only the ball is drawn, under the home's own ceiling; the floor and
        // truss are left out.
        if (level != null && !HomeGames.inCity(level.dimension())
                && station.getBlockState().getBlock() instanceof StationBlock block) {
            Place place = block.place(station.getBlockPos(), station.getBlockState());
            // The anchor's y and ceiling are replaced by the ceiling search; x and z stay as they
            // are.
            ball(pose, sheet, homeBall(level, place, demo), pulse, steel, light);
            return;
        }

        // --- the floor ------------------------------------------------------

        floor(station, pose, glow, demo.anchor("floor"), pulse);
        ball(pose, sheet, demo.anchor("ball"), pulse, steel, light);
        truss(pose, sheet, glow, demo, pulse, brass, steel, light);
    }

    /**
     * Where the home ball hangs, as {@code [x, y, z, ceiling]} in block
     * coordinates. Walks up from two blocks over the ball's anchor, through
     * {@link Place#point}, until it meets a solid block and hangs the ball
     * just below it; with no ceiling within reach it uses a fixed height.
     */
    static double[] homeBall(Level level, Place place, StationKind demo) {
        double[] ball = demo.anchor("ball");
        double x = ball[0], z = ball[2];
        double want = HOME_BALL_Y;
        double most = HOME_CEILING_MOST;

        // The search starts two blocks up, so nothing lower can be taken for the ceiling. It only
        // reaches HOME_CEILING_MOST.
        for (int up = 2; up <= most; up++) {
            // Each probe goes through the booth's placement, so the same search works whichever
            // way the booth is turned.
            double[] w = place.point(x, up + 0.5, z);
            BlockPos at = BlockPos.containing(w[0], w[1], w[2]);
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                // The ball hangs 0.7 below the first solid block, but never above HOME_BALL_Y. For
                // example, a ceiling at up = 3 gives y = 2.3 and a rod top at 3.
                return new double[]{x, Math.min(want, up - 0.7), z, up};
            }
        }
        // With no ceiling in reach the rod ends one block above the ball.
        return new double[]{x, want, z, want + 1.0};
    }

    // --- the mirror ball ----------------------------------------------------

    /** The mirror ball on its rod, turning with the song. */
    private static void ball(PoseStack pose, VertexConsumer sheet, double[] ball, DjClient.Pulse pulse,
                             TextureAtlasSprite steel, int light) {
        // The anchors are in blocks and the pose is in pixels, so each is multiplied by 16.
        float x = (float) ball[0] * 16f;
        float y = (float) ball[1] * 16f;
        float z = (float) ball[2] * 16f;
        float top = (float) ball[3] * 16f;
        float r = BALL_RADIUS;

        // The rod that carries it...
        Draw.box(pose, sheet, x - 0.35f, y + r - 0.5f, z - 0.35f,
                x + 0.35f, top, z + 0.35f, steel, light);
        // ...and the hanger plate between ball and rod.
        Draw.box(pose, sheet, x - 1.2f, y + r - 0.6f, z - 1.2f,
                x + 1.2f, y + r + 0.6f, z + 1.2f, steel, light);

        // The sphere: every patch carries the whole mirror sprite, full bright.
        TextureAtlasSprite glass = Draw.sprite("disco_mirror");
        // Full-bright light, so the mirror ignores the world light.
        int lit = LightTexture.FULL_BRIGHT;
        pose.pushPose();
        pose.translate(x, y, z);
        if (pulse.on()) {
            // The ball only turns while music plays; otherwise it holds its rest angle.
            pose.mulPose(Axis.YP.rotation((float) (pulse.at() * BALL_TURNS * Math.PI * 2)));
        }

        float u0 = glass.getU0(), v0 = glass.getV0(), u1 = glass.getU1(), v1 = glass.getV1();
        PoseStack.Pose last = pose.last();
        for (int a = 0; a < BALL_ROWS; a++) {
            // Latitude runs from -pi/2 to pi/2 over BALL_ROWS rows, so the rows cover pole to
            // pole.
            double t0 = Math.PI * a / BALL_ROWS - Math.PI / 2;
            double t1 = Math.PI * (a + 1) / BALL_ROWS - Math.PI / 2;
            for (int b = 0; b < BALL_RING; b++) {
                double p0 = Math.PI * 2 * b / BALL_RING;
                double p1 = Math.PI * 2 * (b + 1) / BALL_RING;
                float[] q00 = sphere(r, t0, p0), q01 = sphere(r, t0, p1);
                float[] q11 = sphere(r, t1, p1), q10 = sphere(r, t1, p0);
                // Outward normal at the patch centre.
                float[] n = sphere(1f, (t0 + t1) / 2, (p0 + p1) / 2);
                corner(sheet, last, q00, u0, v1, n, lit);
                corner(sheet, last, q01, u1, v1, n, lit);
                corner(sheet, last, q11, u1, v0, n, lit);
                corner(sheet, last, q10, u0, v0, n, lit);
            }
        }
        pose.popPose();
    }

    /** lat -pi/2..pi/2 (south pole to north), lon around the vertical axis. */
    private static float[] sphere(float r, double lat, double lon) {
        return new float[]{
                (float) (Math.cos(lat) * Math.cos(lon) * r),
                (float) (Math.sin(lat) * r),
                (float) (Math.cos(lat) * Math.sin(lon) * r)};
    }

    private static void corner(VertexConsumer to, PoseStack.Pose last, float[] p,
                               float u, float v, float[] n, int light) {
        to.addVertex(last, p[0], p[1], p[2]).setColor(0xFFFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(last, n[0], n[1], n[2]);
    }

    // --- the lighting truss -------------------------------------------------

    /**
     * The truss over the hall, hung from the ceiling, and the six moving heads
     * riding it. Each head pans and tilts toward the spot {@link DiscoShow}
     * picks for it, and its lens takes a palette colour that changes every bar.
     */
    private static void truss(PoseStack pose, VertexConsumer sheet, VertexConsumer glow, StationKind demo,
                              DjClient.Pulse pulse, TextureAtlasSprite brass, TextureAtlasSprite steel, int light) {
        double[] truss = demo.anchor("truss");
        double[] floor = demo.anchor("floor");
        float z = (float) truss[0] * 16f, y = (float) truss[1] * 16f;
        float west = (float) truss[2] * 16f, east = (float) truss[3] * 16f;
        float half = 2.5f;

        float tall = 4f;
        TextureAtlasSprite black = Draw.sprite("deco_panel");
        // The chords and their verticals.
        for (float dz : new float[]{-half, half}) {
            for (float dy : new float[]{0f, tall}) {
                Draw.box(pose, sheet, west, y + dy - 0.4f, z + dz - 0.4f,
                        east, y + dy + 0.4f, z + dz + 0.4f, brass, light);
            }
        }
        // A vertical and a cross brace go every 8 pixels from west to east. The east end gets one
        // only when the span is a multiple of 8.
        for (float x = west; x <= east; x += 8f) {
            for (float dz : new float[]{-half, half}) {
                Draw.box(pose, sheet, x - 0.3f, y, z + dz - 0.3f,
                        x + 0.3f, y + tall, z + dz + 0.3f, brass, light);
            }
            Draw.box(pose, sheet, x - 0.3f, y - 0.3f, z - half,
                    x + 0.3f, y + 0.3f, z + half, brass, light);
        }
        // Hangers from the ceiling down to the truss.
        float ceiling = (float) demo.anchor("ball")[3] * 16f;
        for (float x : new float[]{west + 8f, (west + east) / 2f, east - 8f}) {
            Draw.box(pose, sheet, x - 0.3f, y + tall, z - 0.3f,
                    x + 0.3f, ceiling, z + 0.3f, steel, light);
        }

        for (int head = 0; head < 6; head++) {
            double[] lens = DiscoShow.lens(head, truss);

            // Without music a head rests aimed at the floor just ahead of it.
            double[] aim = pulse.on() ? DiscoShow.aim(head, pulse, truss, floor)
                    : new double[]{lens[0], 0, lens[2] + 2};
            double dx = aim[0] - lens[0], dy = aim[1] - lens[1], dz = aim[2] - lens[2];
            float pan = (float) Math.atan2(dx, dz);
            // Tilt is measured from straight down, so aiming directly below gives zero tilt.
            float tilt = (float) Math.atan2(Math.sqrt(dx * dx + dz * dz), -dy);

            float hx = (float) lens[0] * 16f, lensY = y - 0.4f, lensZ = z;
            pose.pushPose();
            pose.translate(hx, lensY, lensZ);
            pose.mulPose(Axis.YP.rotation(pan));
            // Yoke and arms.
            Draw.box(pose, sheet, -2.6f, -1.2f, -0.6f, 2.6f, 0f, 0.6f, black, light);
            Draw.box(pose, sheet, -2.6f, -5.0f, -0.6f, -2.0f, -1.2f, 0.6f, black, light);
            Draw.box(pose, sheet, 2.0f, -5.0f, -0.6f, 2.6f, -1.2f, 0.6f, black, light);
            // The housing, tilted on the yoke.
            pose.translate(0f, -4.2f, 0f);
            // The tilt is negated because the housing hangs below the yoke, so the lens face
            // points downward.
            pose.mulPose(Axis.XP.rotation(-tilt));
            Draw.box(pose, sheet, -1.8f, -2.4f, -1.8f, 1.8f, 1.6f, 1.8f, black, light);
            Draw.box(pose, sheet, -1.9f, -2.5f, -1.9f, 1.9f, -2.0f, 1.9f, steel, light);

            // The lens: the bar's palette colour, brighter on a hit; dark
            // without music.
            int lensColor = pulse.on()
                    ? 0xFF000000 | lerp(0x404040,
                    PALETTE[(Math.max(0, pulse.beat()) / 4 + head) % PALETTE.length],
                    0.6f + 0.4f * pulse.hit())
                    : 0xFF202028;
            Matrix4f m = pose.last().pose();
            glow.addVertex(m, -1.4f, -2.55f, -1.4f).setColor(lensColor).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
            glow.addVertex(m, 1.4f, -2.55f, -1.4f).setColor(lensColor).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
            glow.addVertex(m, 1.4f, -2.55f, 1.4f).setColor(lensColor).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
            glow.addVertex(m, -1.4f, -2.55f, 1.4f).setColor(lensColor).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
    }

    private static void record(PoseStack pose, MultiBufferSource buffers, float x, float y, float z, float angle, int light) {
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotation(-angle));

        VertexConsumer to = buffers.getBuffer(RenderType.entityCutoutNoCull(VINYL));
        PoseStack.Pose last = pose.last();
        int c = 0xFFFFFFFF;
        to.addVertex(last, -RECORD, 0f, -RECORD).setColor(c).setUv(0, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, 0, 1, 0);
        to.addVertex(last, -RECORD, 0f, RECORD).setColor(c).setUv(0, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, 0, 1, 0);
        to.addVertex(last, RECORD, 0f, RECORD).setColor(c).setUv(1, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, 0, 1, 0);
        to.addVertex(last, RECORD, 0f, -RECORD).setColor(c).setUv(1, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, 0, 1, 0);
        pose.popPose();
    }

    /**
     * Eight LEDs per side, lit to the mix: green, then amber, then two red
     * at the top.
     */
    private static void meters(PoseStack pose, VertexConsumer glow, float mx, float y,
                               float mz, DjClient.Pulse pulse) {
        int segments = 8;
        for (int side = 0; side < 2; side++) {
            // The second side reads 0.06 lower, so the two meters do not move as one.
            float level = pulse.on()
                    ? Mth.clamp(pulse.energy() * 0.75f + pulse.hit() * 0.45f - side * 0.06f, 0f, 1f)
                    : 0f;
            float x0 = mx - 3.2f + side * 4.8f, x1 = x0 + 1.6f;
            for (int s = 0; s < segments; s++) {
                float z1 = mz + 4f - s * 1f, z0 = z1 - 0.7f;
                // A segment lights once the level passes its share of the meter. For example, a
                // level of 0.5 lights segments 0..3.
                boolean lit = level * segments > s;
                int color = s >= 6 ? 0xFF3A3A : s >= 4 ? 0xFFC93C : 0x3CFF7A;
                flat(pose, glow, x0, z0, x1, z1, y, lit ? 0xFF000000 | color : 0xFF000000 | dim(color, 0.18f));
            }
        }
    }

    /**
     * The laptop on its stand, lid tilted back, its screen showing the song
     * and its progress.
     */
    private static void laptop(PoseStack pose, MultiBufferSource buffers, VertexConsumer sheet, VertexConsumer glow,
                               double[] at, DjState state, DjClient.Pulse pulse, float partialTick,
                               TextureAtlasSprite brass, TextureAtlasSprite steel, int light) {
        float x = (float) at[0], y = (float) at[1], z = (float) at[2];
        float w = 6.5f, d = 4f;

        // Stand legs either side, and the stand's top.
        for (float lx : new float[]{x - w + 0.8f, x + w - 1.6f}) {
            // The legs run from a fixed height of 14 pixels up to the stand's top.
            Draw.box(pose, sheet, lx, 14f, z - 1f, lx + 0.8f, y, z + 1f, brass, light);
        }
        Draw.box(pose, sheet, x - w, y - 0.4f, z - d, x + w, y, z + d, brass, light);
        // The laptop's base.
        Draw.box(pose, sheet, x - w, y, z - d, x + w, y + 0.5f, z + d, steel, light);

        // The lid, tilted back at its hinge.
        pose.pushPose();
        pose.translate(x, y + 0.5f, z + d);
        pose.mulPose(Axis.XP.rotationDegrees(-12f));
        Draw.box(pose, sheet, -w, 0f, -0.4f, w, 8.5f, 0f, steel, light);
        // The screen, a dark gradient.
        Matrix4f m = pose.last().pose();
        int bezelHi = 0xFF1A0E2E, bezelLo = 0xFF0A0614;
        quadNorth(glow, m, -w + 0.5f, 0.6f, w - 0.5f, 8f, -0.42f, bezelHi, bezelLo);

        Font font = Minecraft.getInstance().font;
        // The text, scaled down and flipped to read on the screen's face.
        pose.pushPose();
        pose.translate(w - 1f, 7.4f, -0.45f);
        // The negative scale flips the font, which draws y-down, so it reads upright on the
        // screen's face.
        pose.scale(-0.075f, -0.075f, -0.075f);
        font.drawInBatch("PRIME DJ", 0f, 0f, 0xFFFF4FD8, false, pose.last().pose(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        String line = state.playing() ? state.title() : state.on() ? "Starting..." : "Music off";
        // The title is cut to 140 font pixels so it fits on the screen.
        line = font.plainSubstrByWidth(line, 140);
        font.drawInBatch(line, 0f, 14f, 0xFFE8E0F0, false, pose.last().pose(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();

        // The progress bar through the song.
        if (state.playing() && state.seconds() > 0 && pulse.on()) {
            float done = (float) Mth.clamp(pulse.at() / state.seconds(), 0.0, 1.0);
            quadNorth(glow, m, -w + 1f, 1.6f, w - 1f, 2f, -0.44f, 0xFF3A2A50, 0xFF3A2A50);
            // The bar fills from the +x side because the screen faces north, which is mirrored in
            // local x.
            quadNorth(glow, m, -w + 1f + (2 * w - 2) * (1 - done), 1.6f, w - 1f, 2f, -0.45f,
                    0xFFFF4FD8, 0xFFFF4FD8);
        }

        // A mark on the back of the lid that flashes on the hits.
        int mark = pulse.on() ? 0xFF000000 | lerp(0x5A1050, 0xFF4FD8, 0.35f + 0.65f * pulse.hit())
                : 0xFF3A0C34;
        quadSouth(glow, m, -2.2f, 3f, 2.2f, 6.2f, 0.02f, mark);

        pose.popPose();
    }

    /**
     * The dance floor: two quads per tile -- the dark grout and the lit face
     * just above it, so the two never z-fight.
     */
    private static void floor(StationBlockEntity station, PoseStack pose, VertexConsumer glow,
                              double[] floor, DjClient.Pulse pulse) {
        // The floor anchor is x, z, width and depth in whole blocks, not a point.
        int x0 = (int) floor[0], z0 = (int) floor[1];
        int across = (int) floor[2], deep = (int) floor[3];
        boolean[][] danced = dancers(station, x0, z0, across, deep);

        for (int dx = 0; dx < across; dx++) {
            for (int dz = 0; dz < deep; dz++) {
                int color = pulse.on() ? tile(dx, dz, across, deep, pulse) : idle(dx, dz, station);
                if (danced[dx][dz]) {
                    // Somebody's on it: the tile brightens toward white.
                    color = lerp(color, 0xFFFFFF, 0.55f);
                }
                float tx = (x0 + dx) * 16f, tz = (z0 + dz) * 16f;
                // The grout sits at 0.06 and the tile face at TILE_UP. This gap stops them from
                // z-fighting.
                flat(pose, glow, tx, tz, tx + 16f, tz + 16f, 0.06f, 0xFF000000 | GROUT);
                flat(pose, glow, tx + TILE_GAP, tz + TILE_GAP,
                        tx + 16f - TILE_GAP, tz + 16f - TILE_GAP, TILE_UP, 0xFF000000 | color);
            }
        }
    }

    /** Which tiles a dancer is standing on, through the booth's own placement. */
    private static boolean[][] dancers(StationBlockEntity station, int x0, int z0, int across, int deep) {
        boolean[][] out = new boolean[across][deep];
        if (station.getLevel() == null) {
            return out;
        }
        Place place = station.place();
        for (Player p : station.getLevel().players()) {
            // A player who is airborne and dropping faster than 0.5 does not count.
            if (!p.onGround() && p.getDeltaMovement().y < -0.5) {
                continue; // falling past it, not dancing on it
            }
            double[] at = place.local(p.getX(), p.getY(), p.getZ());
            int dx = Mth.floor(at[0]) - x0, dz = Mth.floor(at[2]) - z0;
            // A player counts only within 1.5 blocks vertically of the floor's level, in the
            // booth's local space.
            if (dx >= 0 && dx < across && dz >= 0 && dz < deep && Math.abs(at[1]) < 1.5) {
                out[dx][dz] = true;
            }
        }
        return out;
    }

    /**
     * One tile of the floor. Four patterns take turns, 32 beats each:
     * <ul>
     *   <li>a checkerboard flipping every beat, one colour per bar;</li>
     *   <li>a ring rolling out from the floor's centre through each beat;</li>
     *   <li>lanes of light running across from both sides;</li>
     *   <li>a scatter seeded from the beat count.</li>
     * </ul>
     */
    static int tile(int dx, int dz, int across, int deep, DjClient.Pulse pulse) {
        // A negative beat, before the song starts, is clamped to 0 so that the bar and palette
        // indices never go negative.
        int beat = Math.max(0, pulse.beat());
        int bar = beat / 4;
        float hit = 0.3f + 0.7f * pulse.hit();
        float energy = 0.5f + 0.5f * pulse.energy();
        float lit;
        int color;
        // Each pattern lasts 32 beats and the four repeat in turn, so the whole cycle is 128
        // beats. For example, beat 70 falls in case 2.
        switch (beat / 32 % 4) {
            case 0 -> {
                lit = ((dx + dz + beat) % 2 == 0) ? hit : 0.12f;
                color = PALETTE[bar % PALETTE.length];
            }
            case 1 -> {
                double cx = (across - 1) / 2.0, cz = (deep - 1) / 2.0;
                // Depth counts double, so the ring is an ellipse stretched
                // along the floor's length.
                double ring = Math.hypot(dx - cx, (dz - cz) * 2.0);
                // Through each beat the crest runs from the centre to a little
                // past the floor's edge.
                double front = pulse.phase() * (across / 2.0 + 2);
                // The tile lights fully where the ring crest lies and fades to nothing 2.6 tiles
                // away. It never drops below 0.1 of the energy.
                lit = (float) Math.max(0.1, 1 - Math.abs(ring - front) / 2.6) * energy;
                color = PALETTE[(int) (ring / 3 + bar) % PALETTE.length];
            }
            case 2 -> {
                // Two-tile lanes every ten columns, one set running from each
                // side; every five columns take the next colour.
                int run = Math.floorMod(dx - beat * 4, 10);
                // This mirrors the column, so the second set of lanes runs in from the other side.
                int mir = Math.floorMod((across - 1 - dx) - beat * 4, 10);
                lit = (run < 2 || mir < 2) ? hit : 0.1f;
                color = PALETTE[(dx / 5 + bar) % PALETTE.length];
            }
            default -> {
                int h = hash(dx, dz, beat);
                // About 90 of every 256 hash values light, so roughly a third of the tiles are lit
                // each beat.
                lit = (h & 0xff) < 90 ? hit : 0.1f;
                // The bits above the lit test pick the colour, so the lit state and the colour do
                // not depend on each other.
                color = PALETTE[(h >>> 8) % PALETTE.length];
            }
        }

        // lit is clamped because hit and energy scale it, and lerp expects 0..1.
        return lerp(IDLE, color, Mth.clamp(lit, 0f, 1f));
    }

    /**
     * Without music the floor still glows: a slow wash drifting across it,
     * driven by the game time so every player sees the same light.
     */
    private static int idle(int dx, int dz, StationBlockEntity station) {
        // The idle wash follows the game time at 20 ticks per second, so every client shows the
        // same wash.
        double t = station.getLevel() == null ? 0 : station.getLevel().getGameTime() / 20.0;
        float wash = (float) (0.5 + 0.5 * Math.sin(dx * 0.35 - t * 1.2 + dz * 0.2));
        return lerp(IDLE, 0x4A2070, wash * 0.5f);
    }

    private static void flat(PoseStack pose, VertexConsumer to, float x0, float z0, float x1, float z1,
                             float y, int argb) {
        Matrix4f m = pose.last().pose();
        to.addVertex(m, x0, y, z0).setColor(argb).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x0, y, z1).setColor(argb).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x1, y, z1).setColor(argb).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x1, y, z0).setColor(argb).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
    }

    private static void quadNorth(VertexConsumer to, Matrix4f m, float x0, float y0, float x1, float y1,
                                  float z, int top, int bottom) {
        to.addVertex(m, x1, y1, z).setColor(top).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x1, y0, z).setColor(bottom).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x0, y0, z).setColor(bottom).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x0, y1, z).setColor(top).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
    }

    private static void quadSouth(VertexConsumer to, Matrix4f m, float x0, float y0, float x1, float y1,
                                  float z, int argb) {
        to.addVertex(m, x0, y1, z).setColor(argb).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x0, y0, z).setColor(argb).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x1, y0, z).setColor(argb).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
        to.addVertex(m, x1, y1, z).setColor(argb).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
    }

    /**
     * Blends per channel and drops any alpha, so callers OR in 0xFF000000 themselves. t = 0 gives
     * a and t = 1 gives b.
     */
    static int lerp(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 0xff, (b >> 16) & 0xff);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xff, (b >> 8) & 0xff);
        int bl = (int) Mth.lerp(t, a & 0xff, b & 0xff);
        return (r << 16) | (g << 8) | bl;
    }

    private static int dim(int rgb, float much) {
        return lerp(0, rgb, much);
    }

    /** A non-negative hash of tile and beat, the same on every client. */
    private static int hash(int x, int y, int h) {
        // Spreads tile, beat and seed with three large multipliers, then mixes the high bits down;
        // int overflow wraps, so the result is the same on every client.
        int v = x * 73856093 ^ y * 19349663 ^ h * 83492791;
        v ^= v >>> 13;
        v *= 0x5BD1E995;
        v ^= v >>> 15;
        // Clearing the sign bit keeps the result non-negative, so the callers' modulo by
        // PALETTE.length always gives a valid index.
        return v & 0x7fffffff;
    }
}
