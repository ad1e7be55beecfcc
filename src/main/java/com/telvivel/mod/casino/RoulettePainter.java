/*
 * Draws the roulette table each frame from the table kind's anchors and the client's RouletteView:
 * the dealer, the turning wheel with the ball, then the highlighted layout cells and the players'
 * chip piles. The wheel part is drawn even with no view or state. Layout and chips need a received
 * state. The ball and dealer use the view's throw clock, so they follow whatever
 * RouletteView.accept last recorded. The layout anchor is read as x, z, cell size, height, the
 * same order RouletteScreen uses to turn clicks back into spots.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.game.Roulette;
import com.primeapi.mod.casino.net.RouletteState;
import com.primeapi.mod.casino.station.StationKind;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/** Draws the layout, the chip stacks, the dealer, the wheel and the ball of the roulette table. */
final class RoulettePainter {
    private static final ResourceLocation ROTOR = Draw.game("roulette_rotor");
    private static final ResourceLocation BALL = Draw.game("ball");

    private static final float[] RIGHT = {-1, 0, 0};
    private static final float[] NEAR = {0, 0, -1};
    private static final float[] UP = {0, 1, 0};

    private static final int MOST_CHIPS = 8;

    private RoulettePainter() {
    }

    static void draw(BlockPos core, StationKind kind, PoseStack pose, MultiBufferSource buffers, int light) {
        RouletteView view = Views.roulette(core);
        double now = SlotView.clock();
        double[] wheel = kind.anchor("wheel");
        double[] layout = kind.anchor("layout");
        double[] dealer = kind.anchor("dealer");
        // The wheel anchor's fourth value is its radius, used both for the rotor picture and to
        // scale the ball's fractional radius.
        float r = (float) wheel[3];

        // the dealer runs the ball: reaches out as it is thrown, draws back over half a second
        float reach = view == null ? 0f : (float) Mth.clamp(1 - view.thrown(now) / .5, 0, 1);
        TableArt.dealer(pose, buffers, dealer[0], dealer[1], dealer[2], "dealer_croupier", reach, .35f, light);

        pose.pushPose();
        Draw.surface(pose, wheel[0], wheel[1] + .6, wheel[2], RIGHT, NEAR, UP);

        // the wheel turns; the ball rides the rim of it, then settles into its pocket
        pose.pushPose();
        // Rotates the rotor picture only, about the surface's own Z. The ball is placed after the
        // pop using rotor angles RouletteView has already worked into its angle.
        pose.mulPose(Axis.ZP.rotationDegrees((float) RouletteView.rotor(now)));
        int rim = 0xffe8e8e8;
        Draw.picture(pose, buffers.getBuffer(Draw.lit(ROTOR)), -r, -r, r, r, 0, 0, 0, 1, 1, rim, rim, LightTexture.FULL_BRIGHT);
        pose.popPose();

        double[] ballAt = view == null ? null : view.ball(now);
        if (ballAt != null) {
            double ang = Math.toRadians(ballAt[0]);
            // Angle 0 lies along -y and angle 90 along +x. For example, angle 90 at radius 0.74
            // puts the ball at x = 0.74 r, y = 0.
            float bx = (float) (Math.sin(ang) * ballAt[1] * r);
            float by = (float) (-Math.cos(ang) * ballAt[1] * r);
            float d = .42f;
            Draw.picture(pose, buffers.getBuffer(Draw.lit(BALL)), bx - d, by - d, bx + d, by + d, .35f,
                    0, 0, 1, 1, 0xffffffff, 0xffffffff, LightTexture.FULL_BRIGHT);
        }
        pose.popPose();

        if (view == null || view.state == null) {
            return;
        }
        RouletteState state = view.state;
        // The sound plays once per throw: dropped is cleared only when a new round's throw
        // arrives, and set here once the ball has landed.
        if (!view.dropped && view.landed(now)) {
            view.dropped = true;
            TableSounds.play(core, SoundEvents.NOTE_BLOCK_HAT.value(), .7f, .6f);
        }

        // the layout on top of the cloth; the winning cells burn while it shows
        pose.pushPose();
        Draw.surface(pose, layout[0], layout[3] + .04, layout[1], RIGHT, NEAR, UP);
        float cell = (float) layout[2];
        VertexConsumer white = buffers.getBuffer(Draw.lit(Draw.WHITE));
        // Java's && binds tighter than ||, so this reads (phase >= 2 and landed) or phase 3.
        boolean settled = state.phase() >= 2 && view.landed(now) || state.phase() == 3;
        if (settled && view.number() >= 0) {
            // Alpha swings 0x6e ± 0x46, so between 0x28 and 0xb4, pulsing with time.
            int glow = (int) (0x6e + 0x46 * Math.sin(now * 8));
            // A single-bit mask, so only the winning number's cell is lit.
            cells(pose, white, 1L << view.number(), cell, (glow << 24) | 0xfff0b0);
        }
        if (view.hover >= 0 && state.phase() < 2) {
            Roulette.Spot hover = Roulette.layout().get(view.hover);
            cells(pose, white, hover.covers(), cell, 0x55ffd23a);
            float x = (float) hover.x() * cell;
            float y = (float) hover.y() * cell;
            Draw.fill(pose, white, x - .7f, y - .7f, x + .7f, y + .7f, .02f, 0xaaffffff, 0xaaffffff, LightTexture.FULL_BRIGHT);
        }
        pose.popPose();

        // the chips, one pile of a few chips per player per spot
        for (int s = 0; s < state.seats().length; s++) {
            RouletteState.Seat seat = state.seats()[s];
            for (int k = 0; k < seat.spots().length; k++) {
                Roulette.Spot spot = Roulette.layout().get(seat.spots()[k]);
                boolean wrong = settled && view.number() >= 0 && !spot.wins(view.number());
                if (wrong && state.phase() == 3) {
                    continue; // the losing stakes are off the felt once the round is settled
                }
                // Spreads seats side by side around the spot. With three seats the offsets are
                // -0.45, 0 and 0.45.
                double x = layout[0] - spot.x() * cell + (s - (state.seats().length - 1) / 2.0) * .45;
                double z = layout[1] - spot.y() * cell;
                // One chip per table minimum staked, kept between 1 and 8. For example, 500 on a
                // 100 minimum gives 5 chips.
                int chips = (int) Mth.clamp(seat.amounts()[k] / Math.max(1, state.least()), 1, MOST_CHIPS);
                TableArt.stack(pose, buffers, x, layout[3] + .05, z, s, chips, light);
            }
        }
    }

    /**
     * Lights each number 0 to 36 whose bit is set in covers. Numbers run three to a column: column
     * (n - 1) / 3 and row 2 - (n - 1) % 3. So 1 sits at row 2 and 3 at row 0, and 4 starts the
     * next column. Zero sits left of column 0 and is three cells tall.
     */
    private static void cells(PoseStack pose, VertexConsumer white, long covers, float cell, int color) {
        for (int n = 0; n < 37; n++) {
            if ((covers >> n & 1) == 0) {
                continue;
            }
            float x;
            float y;
            if (n == 0) {
                x = -cell;
                y = 0;
            } else {
                x = ((n - 1) / 3) * cell;
                y = (2 - (n - 1) % 3) * cell;
            }
            Draw.fill(pose, white, x, y, x + cell, y + (n == 0 ? cell * 3 : cell), .01f, color, color, LightTexture.FULL_BRIGHT);
        }
    }
}
