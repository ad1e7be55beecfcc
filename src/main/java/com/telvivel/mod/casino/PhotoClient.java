package com.telvivel.mod.casino;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.primeapi.mod.casino.game.Photo;
import com.primeapi.mod.casino.net.PhotoNet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/** Taking a booked photo: turn the view round, count you in, four frames, flash. */
final class PhotoClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The share of the screen's shorter side kept as the square frame, taken from the middle. */
    private static final double CROP = 0.62;

    /** Brightens each frame a little. */
    private static final double FLASH_GAIN = 1.12;

    /** The card that frames the four photos. */
    private static final int CARD = 0xF4EEDC;
    private static final int LINE = 0xC9A227;

    private static final int NAME = 0xD0359E;
    private static final int LETTER = 3;

    private static final String NAME_TEXT = "PRIME CASINO";

    /** 5-wide, 7-tall letters for the name at the foot of the card. */
    private static final Map<Character, String[]> GLYPHS = Map.of(
            'P', new String[] {"####.", "#...#", "#...#", "####.", "#....", "#....", "#...."},
            'R', new String[] {"####.", "#...#", "#...#", "####.", "#.#..", "#..#.", "#...#"},
            'I', new String[] {"#####", "..#..", "..#..", "..#..", "..#..", "..#..", "#####"},
            'M', new String[] {"#...#", "##.##", "#.#.#", "#.#.#", "#...#", "#...#", "#...#"},
            'E', new String[] {"#####", "#....", "#....", "####.", "#....", "#....", "#####"},
            'C', new String[] {".####", "#....", "#....", "#....", "#....", "#....", ".####"},
            'A', new String[] {".###.", "#...#", "#...#", "#####", "#...#", "#...#", "#...#"},
            'S', new String[] {".####", "#....", "#....", ".###.", "....#", "....#", "####."},
            'N', new String[] {"#...#", "##..#", "#.#.#", "#..##", "#...#", "#...#", "#...#"},
            'O', new String[] {".###.", "#...#", "#...#", "#...#", "#...#", "#...#", ".###."});

    /**
     * Null whenever no shoot is running; tick, frame and draw all key off this, and finish puts it
     * back to null.
     */
    private static BlockPos booth; // null when no photo booking is ours
    private static long startedAt = -1L;
    private static long doneAt = -1L; // startedAt of the last shoot that finished its four frames
    private static int taken;
    private static boolean wanted;
    private static CameraType before;
    private static boolean hidBefore;
    private static double flashAt = -1;

    private static NativeImage strip; // the 284×1114 card being developed

    private PhotoClient() {
    }

    static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            return;
        }
        // If more than one booth names this player as a started subject, the last one in the
        // iteration wins.
        Map.Entry<BlockPos, PhotoNet.State> mine = null;
        for (var e : Views.photos()) {
            if (mc.player.getUUID().equals(e.getValue().subject()) && e.getValue().startedAt() >= 0) {
                mine = e;
            }
        }
        if (mine == null) {
            if (booth != null) finish(mc);
            return;
        }
        // A shoot already finished here stays finished until the server state moves on.
        if (booth == null && mine.getValue().startedAt() == doneAt) {
            return;
        }
        // A new startedAt for the same booth counts as a fresh shoot: the count restarts and a new
        // blank card replaces the old one.
        if (booth == null || mine.getValue().startedAt() != startedAt) {
            booth = mine.getKey();
            startedAt = mine.getValue().startedAt();
            taken = 0;
            card();
            // Saved before the camera is turned, so finish can put back exactly what the player
            // had.
            before = mc.options.getCameraType();
            hidBefore = mc.options.hideGui;

            // Turn the camera round to face the player for the shots.
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }

        // Ticks since the shoot began, measured against Photo.shotAt for the next shot.
        long t = mc.level.getGameTime() - startedAt;
        // This only asks for a shot; the capture happens in frame, after a frame has been drawn
        // with the GUI hidden.
        if (taken < 4 && t >= Photo.shotAt(taken) && !wanted) {
            wanted = true;
            // Clear the hotbar and the crosshair out of the frame.
            mc.options.hideGui = true;
        }
    }

    /** Takes the wanted shot once a frame has been drawn without the GUI. */
    static void frame(Minecraft mc) {
        if (!wanted || booth == null || strip == null) {
            return;
        }
        // Cleared before capturing, so each request gives exactly one screenshot.
        wanted = false;

        try (NativeImage shot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            frameInto(shot, taken);
        }
        // The GUI comes back straight after the capture, not at the end of the shoot.
        mc.options.hideGui = hidBefore;

        flashAt = SlotView.clock();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.6F, 0.9F));
        taken++;
        // After the fourth frame the card is sent before finish closes it, because send reads the
        // strip image.
        if (taken == 4) {
            doneAt = startedAt;
            send(booth);
            finish(mc);
        }
    }

    /** Sends the finished card to the server as a PNG, in pieces. */
    private static void send(BlockPos at) {
        byte[] png;
        try {
            png = strip.asByteArray();
        } catch (IOException e) {
            LOGGER.error("The photo strip could not be made into a picture", e);
            return;
        }

        // Oversized cards are dropped rather than sent.
        if (png.length > 900_000) {
            LOGGER.error("The photo strip came out too big to send: {} bytes", png.length);
            return;
        }
        // Ceiling division into 24,000-byte pieces; for example, 50,000 bytes gives 3 pieces of
        // 24,000, 24,000 and 2,000.
        int pieces = (png.length + 24000 - 1) / 24000;
        for (int i = 0; i < pieces; i++) {
            byte[] piece = Arrays.copyOfRange(png, i * 24000, Math.min(png.length, (i + 1) * 24000));
            PacketDistributor.sendToServer(new PhotoNet.Upload(at, i, pieces, piece));
        }
    }

    /**
     * Puts back the camera and GUI setting and frees the card. It is safe to call twice, because
     * the camera is only restored while before is set.
     */
    private static void finish(Minecraft mc) {
        if (before != null) {
            mc.options.setCameraType(before);
        }
        mc.options.hideGui = hidBefore;
        before = null;
        booth = null;
        startedAt = -1L;
        wanted = false;
        if (strip != null) {
            strip.close();
            strip = null;
        }
    }

    /** A blank card carrying the casino's name, to have each frame laid into. */
    private static void card() {
        // The old card is closed first so its native memory is not left behind.
        if (strip != null) strip.close();

        strip = new NativeImage(NativeImage.Format.RGBA, 284, 1114, false);
        strip.fillRect(0, 0, 284, 1114, abgr(CARD));

        // Dark, bordered slots for the four frames.
        for (int shot = 0; shot < 4; shot++) {
            int top = Photo.frameTop(shot);
            // A 260-square border 2 pixels outside a 256 slot. x 12 to 271 leaves 12 pixels of
            // card on each side of the 284 width.
            strip.fillRect(12, top - 2, 260, 260, abgr(LINE));
            strip.fillRect(14, top, 256, 256, abgr(0x1A1024));
        }

        // Each letter is 5 cells of 3 px (15 px) plus a 3 px gap, so it advances 18. The trailing
        // gap is dropped: 12 × 18 − 3 = 213 px, centred at x = 35.
        int wide = NAME_TEXT.length() * (LETTER + 3) * LETTER - 3;
        int x = (284 - wide) / 2;
        // Seven rows of 3 px put the name at 1080 to 1101, inside the 1114 height.
        int y = 1080;
        for (char ch : NAME_TEXT.toCharArray()) {
            // Characters with no glyph, such as the space, draw nothing but still take up their
            // advance.
            String[] rows = GLYPHS.get(ch);
            if (rows != null) {
                for (int r = 0; r < rows.length; r++) {
                    for (int c = 0; c < 5; c++) {
                        if (rows[r].charAt(c) == '#') {
                            strip.fillRect(x + c * LETTER, y + r * LETTER, LETTER, LETTER, abgr(NAME));
                        }
                    }
                }
            }
            x += (LETTER + 3) * LETTER;
        }
    }

    /** Crop the centre square out of the screenshot, shrink it, and lay it into slot {@code index}. */
    private static void frameInto(NativeImage shot, int index) {
        int w = shot.getWidth();
        int h = shot.getHeight();
        // For example, a 1920×1080 shot gives side 669 (0.62 × 1080), x0 625 and y0 205.
        int side = (int) (Math.min(w, h) * CROP);
        int x0 = (w - side) / 2;
        int y0 = (h - side) / 2;

        int top = Photo.frameTop(index);
        int size = 256;
        for (int y = 0; y < size; y++) {
            // Each output pixel covers a source block of about side/256 pixels. The max keeps at
            // least one source pixel when the crop is smaller than 256.
            int sy0 = y0 + y * side / size;
            int sy1 = Math.max(sy0 + 1, y0 + (y + 1) * side / size);
            for (int x = 0; x < size; x++) {
                int sx0 = x0 + x * side / size;
                int sx1 = Math.max(sx0 + 1, x0 + (x + 1) * side / size);

                // Average the block of source pixels behind this one.
                long r = 0, g = 0, b = 0;
                int n = 0;
                // The bounds checks keep rounding at the far edge from reading past the
                // screenshot.
                for (int sy = sy0; sy < sy1 && sy < h; sy++) {
                    for (int sx = sx0; sx < sx1 && sx < w; sx++) {
                        // In ABGR, red is the low byte and blue is bits 16 to 23.
                        int p = shot.getPixelRGBA(sx, sy); // ABGR
                        r += p & 0xFF;
                        g += (p >> 8) & 0xFF;
                        b += (p >> 16) & 0xFF;
                        n++;
                    }
                }

                // Dividing the gain by the pixel count gives the average brightened by 12%. Max(1,
                // n) avoids dividing by zero on an empty block.
                double k = FLASH_GAIN / Math.max(1, n);
                strip.setPixelRGBA(14 + x, top + y,
                        0xFF000000 | clamp(b * k) << 16 | clamp(g * k) << 8 | clamp(r * k));
            }
        }
    }

    private static int clamp(double v) {
        // Keeps the brightened channel within 0 to 255 after rounding.
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** Turns an RRGGBB colour into the image's opaque ABGR order. */
    private static int abgr(int rgb) {
        // Swaps the red and blue bytes and adds full alpha; for example, 0xF4EEDC becomes
        // 0xFFDCEEF4.
        return 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    /** The countdown and the prompt, and the flash on top of them. */
    static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        // With the GUI hidden a shot is pending, so neither the countdown nor the flash is drawn
        // into the screenshot.
        if (mc.options.hideGui) {
            return; // a shot is being taken
        }

        if (booth != null && mc.level != null) {
            long t = mc.level.getGameTime() - startedAt;
            if (taken < 4) {
                long next = Photo.shotAt(taken) - t;
                String word;
                // More than 40 ticks (2 seconds) away shows the pose prompt; from there it counts
                // down in seconds.
                if (next > 40) {
                    word = "Strike a pose!";
                } else if (next > 0) {
                    // For example, 21 ticks shows 2 and 20 ticks shows 1.
                    word = String.valueOf((next + 19) / 20); // seconds, rounded up
                } else {
                    word = "Smile!";
                }

                g.pose().pushPose();
                g.pose().translate(g.guiWidth() / 2f, g.guiHeight() / 4f, 0);
                g.pose().scale(3f, 3f, 1f);
                g.drawString(mc.font, word, -mc.font.width(word) / 2, 0, 0xFFFF4FD8, true);
                g.pose().popPose();

                String count = (taken + 1) + " of 4";
                g.drawString(mc.font, count, (g.guiWidth() - mc.font.width(count)) / 2, g.guiHeight() / 4 + 32,
                        0xFFF2D27A, true);
            }
            flash(g);
            return;
        }

        flash(g);
    }

    private static void flash(GuiGraphics g) {
        if (flashAt < 0) {
            return;
        }
        double since = SlotView.clock() - flashAt;
        if (since > 0.35) {
            flashAt = -1;
            return;
        }
        // Fades linearly from opaque white to clear over 0.35 seconds of SlotView.clock.
        int alpha = (int) (255 * (1.0 - since / 0.35));
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | 0xFFFFFF);
    }

    /** Drops any shoot in progress, the flash and which shoot last finished. */
    static void reset() {
        Minecraft mc = Minecraft.getInstance();
        if (booth != null) {
            finish(mc);
        }
        flashAt = -1;
        doneAt = -1L;
    }
}
