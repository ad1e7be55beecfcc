/*
 * Renders one bar station on the client each frame: draw() resolves the station's layout and the
 * view of its core seat, then draws the seat's glass, any tender figures and the menu board this
 * station owns. Positions are worked in sixteenths of a block in the station's own space, and
 * place.point or place.cell turns them into world positions for light lookups. The drink's journey
 * is timed by a view's age against the shared clock: the tender turns away by TURNED_BY, the pour
 * ends at POURED_BY, and the glass fades in over FADE_IN_TICKS. glass() writes where it drew the
 * glass into view.drawn. tender() reads the views of every seat it serves to pick its pose.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.game.Bar;
import com.primeapi.mod.casino.net.BarState;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlockEntity;
import com.primeapi.mod.casino.station.StationKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Paints one bar station: the drink in whatever phase it is in, the tenders,
 * and the menu board.
 */
final class BarPainter {

    /**
     * The counter glass fades in and the tender's in-hand glass fades out over these ticks after
     * POURED_BY, so both cross over between ages 24 and 34.
     */
    private static final int FADE_IN_TICKS = 10;
    /** From behind to the ice. */
    private static final double TURNED_BY = 8;
    /** From the ice to the counter. */
    private static final double POURED_BY = 24;
    /** Turn of a glass's handle per side, in degrees. */
    static final float HANDLE_TURN = 36.87F;
    /**
     * Forward leg of the atan2 that turns the tender's head toward a guest; a guest 35.5 units
     * aside gives atan2 = π/4, about 0.785 rad, inside the ±1 clamp.
     */
    private static final double ACROSS = 35.5;

    /**
     * ARGB text colours for the board: body text, the column headings, and the featured header
     * line or soda title.
     */
    private static final int INK = 0xFF2A0B4A;
    private static final int GOLD_INK = 0xFF8A6A12;
    private static final int PRIME_INK = 0xFF6A1FB0;

    /**
     * One player model shared by every tender, built on first use in tender(); each part's angles
     * are set afresh before each render, so nothing carries over from one figure to the next.
     */
    private static PlayerModel<AbstractClientPlayer> figure;

    private BarPainter() {}

    /**
     * The station's core seat is index 0 in the layout; a level of null means there is no world to
     * light from, so nothing is drawn.
     */
    static void draw(StationBlockEntity station, float partial, PoseStack pose, MultiBufferSource buffers) {
        Level level = station.getLevel();
        if (level == null) return;
        BlockPos core = station.getBlockPos();
        StationKind kind = station.kind();
        Place place = station.place();
        BarLayout layout = BarClient.layout(level, core, place, kind);
        double now = SlotView.clock();
        int serves = layout.tenderOf(0);
        // With no tender serving seat 0 (tenderOf gives a negative index), the glass starts at x =
        // 8, the middle of the first block.
        double tenderX = serves < 0 ? 8 : layout.tenders().get(serves).at() * 16;
        BarView view = Views.bar(core);

        // The glass is lit by the light of the block above the core; it is skipped until the view
        // reports it is ready.
        if (view != null && view.ready()) {
            glass(view, kind, tenderX, pose, buffers,
                    LevelRenderer.getLightColor(level, core.above()), partial, now);
        }
        // The layout decides which tenders and whether the board are drawn from this station, so
        // each is drawn only where draws or drawsBoard says so.
        for (int i = 0; i < layout.tenders().size(); i++) {
            if (layout.draws(0, i)) tender(level, place, kind, layout, i, pose, buffers, now);
        }
        if (layout.drawsBoard(0)) board(level, place, kind, layout, pose, buffers);
    }

    /** One open bar: the glass in whatever phase of its small journey it is in. */
    private static void glass(BarView view, StationKind kind, double tenderX, PoseStack pose,
            MultiBufferSource buffers, int light, float partial, double now) {
        BarState state = view.state;
        // In phase 0 no drink is under way; the glass that just left fades out over 1.2, at the
        // place, side and fill it was left with; 0.3 after leaving its alpha is 1 - 0.3/1.2 =
        // 0.75.
        if (state.phase() == 0) {
            // The glass just left fades out where it stood.
            Bar.Drink left = BarView.drink(view.leftDrink);
            double gone = now - view.leftAt;
            if (left != null && gone < 1.2) {
                standing(pose, buffers, Glasses.of(left.glass()), view.leftPlace, view.side,
                        view.leftLevel, (float) (1 - gone / 1.2), light, now);
            }
            return;
        }

        Bar.Drink drink = view.drink();
        // Phases 1 and up need the current drink; without one nothing is drawn.
        if (drink == null) return;

        Glasses.Shape shape = Glasses.of(drink.glass());
        // The glass starts where the serving tender stands, at the y and z of the "lane" anchor,
        // and ends at the seat's counter spot for the view's side.
        double[] lane = kind.anchor("lane");
        double[] from = {tenderX, lane[0], lane[1]};
        double[] to = view.seat().onCounter(view.side);
        double age = view.age(now);

        // Phase 1 draws a full glass at the tender's spot whose alpha is clamp((age - 24) / 10): 0
        // before age 24, 0.5 at 29 and 1 at 34, as the tender turns back.
        if (state.phase() == 1) {
            // The glass waits at the tender's spot and fades in once poured.
            System.arraycopy(from, 0, view.drawn, 0, 3);
            standing(pose, buffers, shape, from, view.side, 1, (float) Mth.clamp(
                    (age - POURED_BY) / FADE_IN_TICKS, 0, 1), light, now);
        } else if (state.phase() == 2) {
            // The slide takes 22 ticks with a cubic ease-out; at age 11, k = 0.5 becomes 1 - 0.5³
            // = 0.875 of the way.
            double k = Mth.clamp(age / 22.0, 0, 1);
            k = 1 - Math.pow(1 - k, 3); // settles; never overshoots
            double[] at = {
                    Mth.lerp(k, from[0], to[0]),
                    Mth.lerp(k, from[1], to[1]),
                    Mth.lerp(k, from[2], to[2])
            };
            System.arraycopy(at, 0, view.drawn, 0, 3);
            standing(pose, buffers, shape, at, view.side, 1, 1, light, now);
        } else {
            // Once the glass is in the sitter's hand, view.drawn stays at the counter spot while
            // the glass is drawn from the seat's hand pose.
            System.arraycopy(to, 0, view.drawn, 0, 3);
            // Skipped while the viewer lifts their own glass in first person.
            if (view.own() && view.lift() > 0 && BarPose.ownEyes()) return;
            // A null hand pose draws nothing; the lifted flag is passed through so Glasses.draw
            // can treat a glass being drunk from differently.
            BarSeat.Glass g = view.glass(partial);
            if (g != null) held(pose, buffers, shape, g, view.side, view.level(), light, now,
                    view.lift() > 0);
        }
    }

    private static void standing(PoseStack pose, MultiBufferSource buffers, Glasses.Shape shape,
            double[] at, int side, float level, float alpha, int light, double now) {
        // The glass is moved to its spot, then turned about Y by side × HANDLE_TURN; push and pop
        // leave the caller's pose unchanged.
        pose.pushPose();
        pose.translate(at[0], at[1], at[2]);
        pose.mulPose(Axis.YP.rotationDegrees(side * HANDLE_TURN));
        Glasses.draw(pose, buffers, shape, level, alpha, light, now, false);
        pose.popPose();
    }

    /** A glass in a sitter's hand. */
    static void held(PoseStack pose, MultiBufferSource buffers, Glasses.Shape shape,
            BarSeat.Glass g, int side, float level, int light, double now, boolean lifted) {
        // The turns apply in order: yaw by -turn in degrees, pitch by -tilt in radians, then the
        // handle turn for the side. A held glass is always fully opaque.
        pose.pushPose();
        pose.translate(g.x(), g.y(), g.z());
        pose.mulPose(Axis.YP.rotationDegrees((float) -g.turn()));
        pose.mulPose(Axis.XP.rotation((float) -g.tilt()));
        pose.mulPose(Axis.YP.rotationDegrees(side * HANDLE_TURN));
        Glasses.draw(pose, buffers, shape, level, 1, light, now, lifted);
        pose.popPose();
    }

    // ---- the tender --------------------------------------------------------

    /**
     * The bartender figure, posed for pouring, sending or wiping, with
     * whatever is in its hands.
     */
    private static void tender(Level level, Place place, StationKind kind, BarLayout layout,
            int which, PoseStack pose, MultiBufferSource buffers, double now) {
        // The tender's x comes from its layout offset × 16, and its y and z from the kind's
        // "tender" anchor. The head point, 28 units above the feet, is converted to world space
        // for the light and the nameplate distance.
        BarLayout.Tender tender = layout.tenders().get(which);
        double[] stands = kind.anchor("tender");
        double x = tender.at() * 16, y = stands[0], z = stands[1];
        double[] head = place.point(x / 16, (y + 28) / 16, z / 16);
        int light = LevelRenderer.getLightColor(level,
                BlockPos.containing(head[0], head[1], head[2]));

        // The newest pour and send among the seats served, and the nearest
        // occupied seat.
        BarView pouring = null;
        BarView sent = null;
        double nearest = Double.MAX_VALUE;
        double lookAt = 0;
        boolean anyone = false;
        // Each served seat's view is found at the world cell of (seat, 0, 0). The newest pour or
        // send is the one with the smallest age, and the first seen wins ties.
        for (int seat : layout.seatsOf(which)) {
            int[] cell = place.cell(new int[] {seat, 0, 0});
            BarView view = Views.bar(new BlockPos(cell[0], cell[1], cell[2]));
            if (view == null || view.state == null) continue;
            if (view.state.phase() == 1
                    && (pouring == null || view.age(now) < pouring.age(now))) pouring = view;
            if (view.state.phase() == 2
                    && (sent == null || view.age(now) < sent.age(now))) sent = view;
            // aside is the offset from the tender to the seat's centre; for seat 2 and a tender at
            // x = 24 it is 40 - 24 = 16. Only seats whose sitter is 0 or more count, and equal
            // distances keep the first.
            double aside = seat * 16 + 8 - x;
            if (view.state.sitter() >= 0 && Math.abs(aside) < nearest) {
                nearest = Math.abs(aside);
                lookAt = aside;
                anyone = true;
            }
        }

        // Faces the nearest guest; otherwise the head sways slowly.
        float turn = 0;
        // With a guest, the yaw is clamp(-atan2(aside, 35.5), -1, 1); aside 16 gives about -0.42
        // rad. With no guest, it swings by ±0.35 rad.
        float look = anyone ? (float) Mth.clamp(-Math.atan2(lookAt, ACROSS), -1, 1)
                : (float) Math.sin(now * 0.35) * 0.35F;

        // Rest: wiping the counter.
        float rx = -1.0F + 0.07F * (float) Math.sin(now * 6);
        float ry = -0.5F + 0.10F * (float) Math.cos(now * 6);
        float lx = -1.0F, ly = 0.45F;
        Glasses.Shape inHand = Glasses.of("tumbler");
        float inHandLevel = 0F, inHandAlpha = 1;
        boolean bottle = false, cloth = true;

        if (pouring != null) {
            double t = pouring.age(now);
            // away eases from 0 to 1 over ages 0–8, holds at 1 until 24, then eases back over the
            // next 10; the body turn is 180 × away.
            float away = t < TURNED_BY ? (float) BarSeat.ease(t / TURNED_BY)
                    : t < POURED_BY ? 1
                    : (float) (1 - BarSeat.ease((t - POURED_BY) / FADE_IN_TICKS));
            turn = 180 * away;
            look = 0; // eyes on the ice, not on the guest at their back
            // Arms reach out to the pour.
            rx = Mth.lerp(away, rx, -2.0F + 0.06F * (float) Math.sin(now * 9));
            ry = Mth.lerp(away, ry, -0.35F);
            lx = Mth.lerp(away, lx, -1.25F);
            ly = Mth.lerp(away, ly, 0.25F);
            Bar.Drink d = pouring.drink();
            if (d != null) inHand = Glasses.of(d.glass());
            // The glass in the hand fills from age 8 to 22, so it is half full at 15. It stays
            // opaque until 24 and is gone at 34, the moment the counter glass is full.
            inHandLevel = (float) Mth.clamp((t - TURNED_BY) / 14.0, 0, 1);
            inHandAlpha = (float) Mth.clamp((34 - t) / FADE_IN_TICKS, 0, 1);
            if (t > POURED_BY) lx = Mth.lerp((float) BarSeat.ease((t - POURED_BY) / FADE_IN_TICKS), lx, -0.8F);
            // The bottle shows from age 6 to 26 inclusive, just before the turn ends until just
            // after the pour.
            bottle = t >= TURNED_BY - 2 && t <= 26;
            cloth = false; // both hands are on something
        } else if (sent != null && sent.age(now) < 10) {
            // Sending one off: a short push of the right arm.
            float push = (float) Math.sin(Math.PI * Mth.clamp(sent.age(now) / 10, 0, 1));
            rx = Mth.lerp(push, rx, -1.4F);
            ry = Mth.lerp(push, ry, 0F);
            inHandAlpha = 0;
            cloth = false;
        }

        // Baking the layer needs the client's entity models, so the model is built lazily at first
        // draw rather than at class load.
        if (figure == null) {
            figure = new PlayerModel<>(Minecraft.getInstance().getEntityModels()
                    .bakeLayer(ModelLayers.PLAYER), false);
        }
        PlayerModel<AbstractClientPlayer> m = figure;
        // Every part is reset because the model is shared. The overlay parts copy from their base
        // parts only after the base angles are set, so the sleeves and other layers follow them.
        m.setAllVisible(true);
        m.young = false;
        m.head.xRot = 0.1F;
        m.head.yRot = look;
        m.head.zRot = 0;
        m.body.zRot = m.body.yRot = m.body.xRot = 0;
        m.rightArm.xRot = rx; m.rightArm.yRot = ry; m.rightArm.zRot = 0;
        m.leftArm.xRot = lx;  m.leftArm.yRot = ly;  m.leftArm.zRot = 0;
        m.rightLeg.zRot = m.rightLeg.yRot = m.rightLeg.xRot = 0;
        m.leftLeg.zRot = m.leftLeg.yRot = m.leftLeg.xRot = 0;
        m.hat.copyFrom(m.head);
        m.jacket.copyFrom(m.body);
        m.rightSleeve.copyFrom(m.rightArm);
        m.leftSleeve.copyFrom(m.leftArm);
        m.rightPants.copyFrom(m.rightLeg);
        m.leftPants.copyFrom(m.leftLeg);

        // The figure's transform scales model units up to sixteenths and turns the body by turn.
        // It then applies the flip, scale and offset vanilla uses for players, so the feet land at
        // (x, y, z).
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(16, 16, 16);
        pose.mulPose(Axis.YP.rotationDegrees(turn));
        pose.scale(-1, -1, 1);          // vanilla's model-space flip
        pose.scale(0.9375F, 0.9375F, 0.9375F); // vanilla player scale
        pose.translate(0, -1.501F, 0);

        // The skin comes from tender.skin() through Draw.game and is drawn cutout with no culling.
        VertexConsumer skin = buffers.getBuffer(
                RenderType.entityCutoutNoCull(Draw.game(tender.skin())));
        m.renderToBuffer(pose, skin, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        pose.popPose();

        // ---- the glass, in the hand that answers for it ----
        // Hand positions follow the arm angles set above.
        double[] left = handOf(x, y, z, turn, 1, lx, ly);
        double[] right = handOf(x, y, z, turn, -1, rx, ry);

        // The glass hangs below the left hand by 0.45 of its height. Glasses with an alpha of 0.01
        // or less are skipped.
        if (inHandAlpha > 0.01F) {
            pose.pushPose();
            pose.translate(left[0], left[1] - inHand.height() * 0.45, left[2]);
            Glasses.draw(pose, buffers, inHand, inHandLevel, inHandAlpha, light, now, true);
            pose.popPose();
        }

        // The bottle and the cloth never show together, since cloth is false whenever a pour sets
        // bottle. The bottle turns with the body, then tips 115° about Z.
        if (bottle || cloth) {
            pose.pushPose();
            pose.translate(right[0], right[1], right[2]);
            if (bottle) {
                pose.mulPose(Axis.YP.rotationDegrees(turn));
                pose.mulPose(Axis.ZP.rotationDegrees(-115)); // neck down over the glass
                Glasses.block(pose, buffers, -0.8F, -1, -0.8F, 0.8F, 3.6F, 0.8F, 0xF21E3A26, light);
                Glasses.block(pose, buffers, -0.35F, 3.6F, -0.35F, 0.35F, 5.4F, 0.35F, 0xF21E3A26, light);
                Glasses.block(pose, buffers, -0.86F, 0.6F, -0.86F, 0.86F, 2.4F, 0.86F, 0xFFE2B33A, light);
            } else {
                Glasses.block(pose, buffers, -1.1F, -1.3F, -1.1F, 1.1F, -0.8F, 1.1F, 0xFFF4F4F0, light);
            }
            pose.popPose();
        }

        // The nameplate sits 34 units above the feet. The head point is passed so the distance
        // check uses world coordinates.
        name(pose, buffers, place, tender.name(), x, y + 34, z, head);
    }

    /** Where a hand of the posed model ends up, in the space the figure is
     *  drawn in, turned with the body. */
    private static double[] handOf(double x, double y, double z, float turn, int side,
            float a, float b) {
        // The model-space hand is the shoulder (5 to the side, 2 down) plus a 10-long arm turned
        // by xRot a and yRot b; zRot is 0, as set in tender(). It is then flipped and scaled by
        // 0.9375, measured upward from the feet, and turned about Y. For a = b = 0 and side 1: mx
        // = 5, my = 12 and mz = 0, so px = -4.6875 and py = 0.9375 × 12 = 11.25.
        double mx = side * 5 + side * Math.cos(b) + 10 * Math.sin(a) * Math.sin(b);
        double my = 2 + 10 * Math.cos(a);
        double mz = -side * Math.sin(b) + 10 * Math.sin(a) * Math.cos(b);
        double px = -0.9375 * mx, py = 0.9375 * (24 - my), pz = 0.9375 * mz;
        double t = Math.toRadians(turn);
        return new double[] {x + px * Math.cos(t) + pz * Math.sin(t),
                y + py,
                z - px * Math.sin(t) + pz * Math.cos(t)};
    }

    /** The nameplate, over the head, read from whichever side faces it. */
    private static void name(PoseStack pose, MultiBufferSource buffers, Place place, String name,
            double x, double y, double z, double[] head) {
        Minecraft mc = Minecraft.getInstance();
        // The distance is squared, so 36 here compares against 6 blocks.
        if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(head[0], head[1], head[2]) > 36) {
            return; // 6 blocks
        }
        pose.pushPose();
        pose.translate(x, y, z);
        // The text turns by the station's quarter turns before taking the camera orientation, so
        // it faces the viewer. The negative y scale sets it upright, it is centred on half its
        // width, and it is drawn full bright.
        pose.mulPose(Axis.YP.rotationDegrees(90 * place.quarters()));
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        pose.scale(0.4F, -0.4F, 0.4F);
        Font font = mc.font;
        font.drawInBatch(name, -font.width(name) / 2F, 0, 0xFFFFFFFF, true, pose.last().pose(),
                buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    // ---- the chalk board ---------------------------------------------------

    /**
     * The menu board: a wood and brass frame with a lamp down each side, and a
     * card listing the drinks by shelf.
     */
    private static void board(Level level, Place place, StationKind kind, BarLayout layout,
            PoseStack pose, MultiBufferSource buffers) {
        // The "board" anchor gives the frame's bottom, top, wall depth and width in sixteenths;
        // the layout's board offset gives its centre.
        double[] b = kind.anchor("board");
        float low = (float) b[0], high = (float) b[1], wall = (float) b[2], wide = (float) b[3];
        float mid = (float) (layout.board() * 16);
        float west = mid - wide / 2, east = mid + wide / 2;

        // Light is sampled half a block out from the wall, at the board's middle height, since
        // (low + high)/32 is the midpoint in blocks.
        double[] before = place.point(mid / 16, (low + high) / 32, (wall - 8) / 16);
        int light = LevelRenderer.getLightColor(level,
                BlockPos.containing(before[0], before[1], before[2]));
        // The card and its text use block light raised to at least 13, keeping the sky light, so
        // the menu stays readable in the dark; the frame keeps the raw light.
        int lit = LightTexture.pack(Math.max(LightTexture.block(light), 13),
                LightTexture.sky(light));

        VertexConsumer black = buffers.getBuffer(RenderType.entityCutoutNoCull(
                TextureAtlas.LOCATION_BLOCKS));
        TextureAtlasSprite brass = Draw.sprite("brass");
        TextureAtlasSprite wood = Draw.sprite("dark_wood");
        TextureAtlasSprite neon = Draw.sprite("neon_block_gold");
        float front = wall - 1.4F;

        // the frame: wood backing, brass rails top and bottom and stiles down
        // the sides, drawn in segments of at most a block
        for (float x = west; x < east; x += 16) {
            float to = Math.min(east, x + 16);
            Draw.box(pose, black, x, low, wall - 0.5F, to, high, wall, wood, light);
            Draw.box(pose, black, x, high - 2, front, to, high, wall - 0.5F, brass, light);
            Draw.box(pose, black, x, low, front, to, low + 2, wall - 0.5F, brass, light);
        }
        // The stiles fill the space between the rails in pieces at most 14 tall.
        for (float y = low + 2; y < high - 2; y += 14) {
            float to = Math.min(high - 2, y + 14);
            Draw.box(pose, black, west, y, front, west + 2, to, wall - 0.5F, brass, light);
            Draw.box(pose, black, east - 2, y, front, east, to, wall - 0.5F, brass, light);
        }
        // the crest at the top of the frame, with a lit pink stone
        Draw.box(pose, black, mid - 4, high - 2.5F, front - 0.5F,
                mid + 4, high + 0.4F, front, brass, light);
        // The lit stone at the crest and the neon tubes use full-bright light, unlike the brass
        // around them.
        Draw.box(pose, black, mid - 1.3F, high - 3.1F, front - 0.5F,
                mid + 1.3F, high - 2.5F, front, brass, light);
        Draw.box(pose, black, mid - 1, high - 1.9F, front - 0.75F,
                mid + 1, high - 0.3F, front - 0.5F, Draw.sprite("neon_block_hot_pink"), LightTexture.FULL_BRIGHT);

        // the lamps: a brass-cased neon tube down each side, held by two brackets
        for (int end = -1; end <= 1; end += 2) {
            float edge = end < 0 ? west : east;
            float x0 = Math.min(edge + end * 1, edge + end * 3.4F);
            float x1 = Math.max(edge + end * 1, edge + end * 3.4F);
            float f0 = Math.min(edge + end * 0.7F, edge + end * 1.0F);
            float f1 = Math.max(edge + end * 0.7F, edge + end * 1.0F);
            Draw.box(pose, black, x0, low + 5, wall - 3.6F,
                    x1, high - 5, wall - 1.4F, brass, light);
            Draw.box(pose, black, f0, low + 5.6F, wall - 3.3F,
                    f1, high - 5.6F, wall - 1.7F, neon, LightTexture.FULL_BRIGHT);
            for (float y : new float[] {low + 8, high - 9}) {
                Draw.box(pose, black, x0 + 0.7F, y, wall - 1.4F,
                        x1 - 0.7F, y + 1, wall, brass, light);
            }
        }

        // the menu card inside the frame
        float cardW = wide - 4;
        float cardH = (high - low) - 4;
        pose.pushPose();
        // The card's origin sits at the frame's inner top corner (east - 2, high - 2), just in
        // front of the backing; rows then run from y = 0 toward cardH.
        Draw.wall(pose, east - 2, high - 2, wall - 0.52F); // facing the room
        VertexConsumer white = buffers.getBuffer(Draw.lit(Draw.WHITE));
        int paper = 0xFFF6EEDA;
        Draw.fill(pose, white, 0, 0, cardW, cardH, 0, paper, 0xFFEADFC6, lit);
        int rule = 0xFFC9A227; // divider lines
        // The rules sit below the header and above the footer at z 0.02, over the paper. The
        // middle divider is drawn only on two-column boards.
        Draw.fill(pose, white, 6, 4.55F, cardW - 6, 4.7F, 0.02F, rule, rule, lit);
        Draw.fill(pose, white, 6, cardH - 4.4F, cardW - 6, cardH - 4.25F,
                0.02F, rule, rule, lit);
        if (!"soda_seat".equals(kind.id())) {
            Draw.fill(pose, white, cardW / 2 - 0.07F, 5.6F,
                    cardW / 2 + 0.07F, cardH - 5.2F, 0.02F, rule, rule, lit);
        }
        Font font = Minecraft.getInstance().font;

        // The soda board lists only shelf-5 drinks, in one column from a quarter to three quarters
        // of the width; it pops the pose before returning so the push stays balanced.
        if ("soda_seat".equals(kind.id())) {
            // the fountain: one column of sodas, across the middle
            List<Bar.Drink> sodas = new ArrayList<>();
            for (Bar.Drink d : BarClient.menu()) if (d.shelf() == 5) sodas.add(d);
            words(pose, buffers, font, "SODA FOUNTAIN", cardW / 2, 1.1F, 0.36F, PRIME_INK, lit, 0);
            column(pose, buffers, font, sodas, cardW / 4, cardW * 3 / 4, cardH, lit);
            pose.popPose();
            return;
        }

        // Two columns, classics and Prime drinks; the first drinks of shelves
        // 2 and 3 are featured on the header and footer lines.
        List<Bar.Drink> classics = new ArrayList<>();
        List<Bar.Drink> primes = new ArrayList<>();
        Bar.Drink top = null, bottom = null;
        // Shelf 0 fills the left column and shelf 1 the right; only the first drink of shelf 2 and
        // of shelf 3 is used, and drinks on other shelves are not shown.
        for (Bar.Drink d : BarClient.menu()) {
            if (d.shelf() == 0) classics.add(d);
            else if (d.shelf() == 1) primes.add(d);
            else if (d.shelf() == 2 && top == null) top = d;
            else if (d.shelf() == 3 && bottom == null) bottom = d;
        }
        if (top != null) pair(pose, buffers, font, top, cardW / 2, 1.1F, 0.36F, PRIME_INK, lit);
        if (bottom != null) pair(pose, buffers, font, bottom, cardW / 2, cardH - 3.6F,
                0.30F, INK, lit);
        words(pose, buffers, font, "CLASSICS", cardW / 4, 5.5F, 0.22F, GOLD_INK, lit, 0);
        words(pose, buffers, font, "PRIME DRINKS", cardW * 3 / 4, 5.5F, 0.22F, GOLD_INK, lit, 0);
        column(pose, buffers, font, classics, 2.4F, cardW / 2 - 2.6F, cardH, lit);
        column(pose, buffers, font, primes, cardW / 2 + 2.6F, cardW - 2.4F, cardH, lit);
        pose.popPose();
    }

    /**
     * One column, pinned left and right: the name up against the left edge
     * and the price up against the right one. The rows split the space
     * between the header and the footer, up to a fixed line height.
     */
    private static void column(PoseStack pose, MultiBufferSource buffers, Font font,
                               List<Bar.Drink> drinks, float from, float to, float cardH, int light) {
        // Rows fill the space from y = 8 to cardH - 5.2 with a pitch of at most 2.72. With cardH =
        // 40 the room is 26.8, so 12 drinks get 2.233 each and 5 drinks get the full 2.72.
        if (drinks.isEmpty()) return;
        float room = cardH - 5.2F - 8.0F;
        float pitch = Math.min(2.72F, room / drinks.size());
        for (int i = 0; i < drinks.size(); i++) {
            Bar.Drink d = drinks.get(i);
            float y = 8.0F + i * pitch;
            String price = PlayScreen.money(d.price());
            // names shrink to fit; the row is never ellipsized
            float scale = Math.min(0.27F, pitch / 9.4F);
            float priceW = font.width(price) * scale;
            float space = to - from - priceW - 1.2F;
            float nameScale = Math.min(scale, space / Math.max(1, font.width(d.name())));
            words(pose, buffers, font, d.name(), from, y + (scale - nameScale) * 4F, nameScale, INK, light, -1);
            words(pose, buffers, font, price, to, y, scale, INK, light, 1);
        }
    }

    /** One featured drink: name ending left of the middle, price starting right of it. */
    private static void pair(PoseStack pose, MultiBufferSource buffers, Font font,
                             Bar.Drink drink, float middle, float y, float scale, int ink, int light) {
        // The name takes the given ink, but the price is always drawn in INK.
        words(pose, buffers, font, drink.name(), middle - 1.6F, y, scale, ink, light, 1);
        words(pose, buffers, font, PlayScreen.money(drink.price()), middle + 1.6F, y, scale, INK, light, -1);
    }

    /** align: -1 left at {@code x}, 1 right to it, 0 centred on it. */
    private static void words(PoseStack pose, MultiBufferSource buffers, Font font, String text,
                              float x, float y, float scale, int argb, int light, int align) {
        // The width in card units is the font width × scale; a width of 20 aligned right to x = 50
        // starts at 30. z 0.04 keeps the text in front of the paper at 0 and the rules at 0.02.
        float wide = font.width(text) * scale;
        pose.pushPose();
        pose.translate(align < 0 ? x : align == 0 ? x - wide / 2 : x - wide, y, 0.04F);
        pose.scale(scale, scale, 1);
        font.drawInBatch(text, 0, 0, argb, false, pose.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0, light);
        pose.popPose();
    }

}
