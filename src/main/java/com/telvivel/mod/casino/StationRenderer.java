/*
 * Draws a station block entity. The pose is turned about the block's centre by its placement
 * quarters, scaled so painters work in sixteenths of a block, and lifted by any table-slam jump
 * before the painter for the station's game draws. Unknown games draw nothing. The bounding box,
 * off-screen flag and distance checks keep the harbor wheel, city clock and DJ booth drawn when
 * their block is out of view or far off. Those three are recognised by the block's kind, not the
 * entity's.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;
import com.primeapi.mod.casino.station.StationBlockEntity;
import com.primeapi.mod.casino.station.StationKind;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws every station, each game through its own painter.
 */
public final class StationRenderer implements BlockEntityRenderer<StationBlockEntity> {
    /**
     * Distances in blocks within which the harbor wheel and city clock are drawn, in place of the
     * 48 from getViewDistance.
     */
    private static final int WHEEL_SEEN = 384;
    private static final int CLOCK_SEEN = 192;

    public StationRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(StationBlockEntity se, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // Every painter below receives the wrapped buffers, never the ones passed in.
        buffers = new LateBuffers(buffers);
        StationKind kind = se.kind();
        Place p = se.place();

        pose.pushPose();
        pose.translate(0.5, 0, 0.5); // turn about the block's centre
        // Each quarter turns the model by -90 degrees about Y; two quarters give -180. Translating
        // to the centre first keeps the turned model inside its own block cell.
        pose.mulPose(Axis.YP.rotationDegrees(-90f * p.quarters()));
        pose.translate(-0.5, 0, -0.5);
        // Scaling after the turn keeps the 0.5 pivot in block units; from here on one unit is a
        // sixteenth of a block.
        pose.scale(1f / 16f, 1f / 16f, 1f / 16f);
        // lift the model by the table-slam jump, if any
        float slide = TableSlam.jump(se.getBlockPos(), SlotView.clock());
        // The jump is in blocks but the pose is already in sixteenths, so it is multiplied by 16:
        // a jump of 0.25 becomes a lift of 4 units.
        if (slide != 0) pose.translate(0, slide * 16f, 0);

        switch (kind.game()) {
            case "triple_crown", "prime_wheel" -> SlotPainter.draw(se.getBlockPos(), kind, pose, buffers, light);
            case "anomaly_rift" -> RiftPainter.draw(se.getBlockPos(), kind, pose, buffers);
            case "volcanic_forge" -> ForgePainter.draw(se.getBlockPos(), kind, pose, buffers);
            case "guardians_hoard" -> HoardPainter.draw(se.getBlockPos(), kind, pose, buffers);
            case "blackjack" -> BlackjackPainter.draw(se.getBlockPos(), kind, pose, buffers, light);
            case "roulette" -> RoulettePainter.draw(se.getBlockPos(), kind, pose, buffers, light);
            case "holdem" -> PokerPainter.draw(se.getBlockPos(), kind, pose, buffers, light);
            case "bar" -> BarPainter.draw(se, partial, pose, buffers);
            case "telescope" -> ScopePainter.draw(se, pose, buffers, light);
            case "harbor_wheel" -> FerrisPainter.draw(se, partial, pose, buffers, light);
            case "city_clock" -> ClockPainter.draw(se, partial, pose, buffers, light);
            case "vip_rope" -> RopePainter.draw(se, partial, pose, buffers, light);
            case "dj_booth" -> DjPainter.draw(se, partial, pose, buffers, light);
            case "speaker_stack" -> SpeakerPainter.draw(se, pose, buffers, light);
            case "dart_board" -> DartsPainter.draw(se, partial, pose, buffers, light);
            case "air_hockey" -> HockeyPainter.draw(se, partial, pose, buffers, light);
            case "pool_table" -> PoolPainter.draw(se, partial, pose, buffers, light);
            case "arcade_hoops" -> HoopsPainter.draw(se, partial, pose, buffers, light);
            case "alley_roller" -> AlleyPainter.draw(se, partial, pose, buffers, light);
            case "trophy_wall" -> TrophyPainter.draw(se, pose, buffers, light);
            case "shuffleboard" -> ShufflePainter.draw(se, partial, pose, buffers, light);
            case "photo_booth" -> PhotoPainter.draw(se, partial, pose, buffers, light);
            case "booth_table" -> BoothPainter.draw(se, partial, pose, buffers, light);
            default -> {} // nothing to draw
        }
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(StationBlockEntity se) {
        // The harbor wheel reaches far around, above and below its block.
        if (wheel(se)) {
            // The wheel's box is 26.25 blocks out to each side and above, and 35.5 below. It
            // returns early, so it skips the other growth and the one-block margin at the end.
            double r = 26.25;
            return new AABB(se.getBlockPos()).inflate(r, 0, r).expandTowards(0, r, 0).expandTowards(0, -35.5, 0);
        }
        Place p = se.place();
        AABB bb = new AABB(se.getBlockPos());
        // cover every cell the station occupies
        for (int[] o : se.kind().cells()) {
            // Each cell offset is mapped to world coordinates by the placement, and its unit box
            // is merged in.
            int[] w = p.cell(o);
            bb = bb.minmax(new AABB(w[0], w[1], w[2], w[0] + 1, w[1] + 1, w[2] + 1));
        }
        // the bar's layout is worked out at render time, so the box grows to cover it
        if (se.kind().game().equals("bar") && se.getLevel() != null) {
            BarLayout l = BarClient.layout(se.getLevel(), se.getBlockPos(), p, se.kind());
            // The bar spans from four cells before its first position to four past its last, 0 to
            // 5 up and -2 to 3 deep. The turn can swap the corners' order on x and z, so min and
            // max are taken per axis.
            int[] min = p.cell(new int[]{l.first() - 4, 0, -2});
            int[] max = p.cell(new int[]{l.last() + 4, 5, 3});
            bb = bb.minmax(new AABB(Math.min(min[0], max[0]), min[1], Math.min(min[2], max[2]),
                    Math.max(min[0], max[0]) + 1, max[1] + 1, Math.max(min[2], max[2]) + 1));
        }
        if (se.kind().game().equals("telescope")) bb = bb.inflate(3);
        if (clock(se)) bb = bb.inflate(3.5);
        // the DJ booth's floor, truss and ball reach outside its cells
        if (booth(se)) {
            double[] floor = se.kind().anchor("floor"), bal = se.kind().anchor("ball"),
                    tr = se.kind().anchor("truss");
            // Points to cover: the floor's two corners, both truss ends at the ball's height, and
            // the ball itself. Each is merged as a box of zero size.
            for (double[] v : new double[][]{
                    {floor[0], 0, floor[1]}, {floor[0] + floor[2], 1, floor[1] + floor[3]},
                    {tr[2], bal[3], tr[0] - 1d}, {tr[3], bal[3], tr[0] + 1d},
                    {bal[0], bal[3], bal[2]}}) {
                double[] w = p.point(v[0], v[1], v[2]);
                bb = bb.minmax(new AABB(w[0], w[1], w[2], w[0], w[1], w[2]));
            }
        }
        // A one-block margin around everything gathered above.
        return bb.inflate(1);
    }

    public int getViewDistance() { return 48; }

    @Override
    public boolean shouldRenderOffScreen(StationBlockEntity se) {
        // These three stay drawn even when their own block is outside the view.
        return wheel(se) || clock(se) || booth(se);
    }

    @Override
    public boolean shouldRender(StationBlockEntity se, Vec3 cam) {
        // the wheel and the clock are seen from much farther away than other stations
        int r = wheel(se) ? WHEEL_SEEN : clock(se) ? CLOCK_SEEN : getViewDistance();
        // Distance is measured from the block's centre and must be strictly less than the range.
        return Vec3.atCenterOf(se.getBlockPos()).closerThan(cam, r);
    }

    private static boolean wheel(StationBlockEntity se) {
        return game(se, "harbor_wheel");
    }

    private static boolean clock(StationBlockEntity se) {
        return game(se, "city_clock");
    }

    private static boolean booth(StationBlockEntity se) {
        return game(se, "dj_booth");
    }

    /**
     * The game is read from the block state's block, so any block that is not a StationBlock gives
     * false.
     */
    private static boolean game(StationBlockEntity se, String id) {
        return se.getBlockState().getBlock() instanceof StationBlock b && b.kind().game().equals(id);
    }
}
