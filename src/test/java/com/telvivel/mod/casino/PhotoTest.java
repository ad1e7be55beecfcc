/*
 * Tests the photo booth client. A booth state names the player and a start time in game ticks.
 * Ticking at each shot time hides the GUI, and each end-of-frame event takes a shot. The finished
 * strip is then sent as ordered Upload pieces, which the test joins back into a 284 by 1114 PNG. A
 * shoot that has finished is not taken again while the state still names it. Asking to view a
 * photo sends one Ask and shows "Developing..." until a Picture arrives. A picture of the wrong
 * size is dropped without asking again.
 */
package com.telvivel.mod.casino;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;
import com.primeapi.mod.casino.CasinoHooks;
import com.primeapi.mod.casino.game.Photo;
import com.primeapi.mod.casino.net.PhotoNet;
import com.telvivel.TestClient;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The photo booth: four shots made into a strip and uploaded in pieces; a strip's picture shown. */
class PhotoTest {
    @BeforeEach
    void join() {
        Casino.join();
    }

    @AfterEach
    void leave() {
        Casino.leave();
    }

    @Test
    void theStripIsBuiltFromFourShotsAndUploadedInPieces() throws Exception {
        Casino.station("photo_booth", Map.of());
        // Shot times come from Photo.shotAt as offsets from this start time.
        long start = TestClient.MC.level.getGameTime();
        Casino.view(new PhotoNet.State(TestClient.MC.player.getUUID(), start)::write);
        for (int shot = 0; shot < 4; shot++) {
            TestClient.MC.level.setGameTime(start + Photo.shotAt(shot));
            TestClient.MC.runTick();
            // Each tick at a shot time must hide the GUI, so the shot is taken without it.
            assertTrue(TestClient.MC.options.hideGui, "the GUI is hidden for the shot");
            // Posts the end-of-frame event that a rendered frame would fire, since no frame is
            // drawn in the test.
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(DeltaTracker.ONE));
        }
        List<PhotoNet.Upload> pieces = TestClient.sent(PhotoNet.Upload.class);
        assertFalse(pieces.isEmpty());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        for (int i = 0; i < pieces.size(); i++) {
            // Each piece is round-tripped through its codec and must carry its own index and the
            // total count.
            PhotoNet.Upload piece = Casino.wire(PhotoNet.Upload.STREAM_CODEC, pieces.get(i));
            assertEquals(i, piece.piece());
            assertEquals(pieces.size(), piece.pieces());
            // Joined in order, the pieces must form a PNG that NativeImage.read can parse.
            png.writeBytes(piece.data());
        }
        NativeImage strip = NativeImage.read(new ByteArrayInputStream(png.toByteArray()));
        assertEquals(284, strip.getWidth());
        assertEquals(1114, strip.getHeight());
        // The GUI must be shown again once the fourth shot is taken.
        assertFalse(TestClient.MC.options.hideGui);
    }

    @Test
    void aFinishedShootIsNotTakenAgainWhileTheBoothStillNamesThePlayer() {
        Casino.station("photo_booth", Map.of());
        // The camera type is kept so the test can check that no new shoot changed it.
        CameraType camera = TestClient.MC.options.getCameraType();
        long start = TestClient.MC.level.getGameTime();
        Casino.view(new PhotoNet.State(TestClient.MC.player.getUUID(), start)::write);
        // The clock is set to the last shot time, so four tick and frame pairs finish the shoot.
        TestClient.MC.level.setGameTime(start + Photo.shotAt(3));
        for (int shot = 0; shot < 4; shot++) {
            TestClient.MC.runTick();
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(DeltaTracker.ONE));
        }
        // the server has not moved on yet: the booth still names this shoot
        TestClient.MC.runTick();
        assertEquals(camera, TestClient.MC.options.getCameraType());
        assertFalse(TestClient.MC.options.hideGui);
    }

    @Test
    void aReceivedPictureBecomesTheStripTextureAndViewPhotoShowsIt() throws Exception {
        // Asking to view an id with no picture yet opens the screen and sends one Ask.
        CasinoHooks.CLIENT.viewPhoto("abc123");
        assertInstanceOf(PhotoScreen.class, TestClient.MC.screen);
        assertTrue(TestClient.draw().text().contains("Developing..."));
        assertEquals(1, TestClient.sent(PhotoNet.Ask.class).size());

        // A blank image of the strip's own size, 284 by 1114, is enough to be accepted.
        NativeImage card = new NativeImage(284, 1114, true);
        CasinoHooks.CLIENT.photo(Casino.wire(PhotoNet.Picture.STREAM_CODEC, new PhotoNet.Picture("abc123", card.asByteArray())));
        var g = TestClient.draw();
        assertFalse(g.text().contains("Developing..."));
        // The strip texture must be the first thing the screen blits.
        assertEquals(PhotoStrips.texture("abc123"), g.blits.get(0));
        assertNotNull(TestClient.MC.getTextureManager().getTexture(PhotoStrips.texture("abc123")));
    }

    @Test
    void aPictureOfTheWrongSizeIsNotKeptNorAskedForAgain() throws Exception {
        // A 10 by 10 image is the wrong size: no texture is registered, and no new Ask is sent for
        // it.
        CasinoHooks.CLIENT.photo(new PhotoNet.Picture("odd1", new NativeImage(10, 10, true).asByteArray()));
        assertNull(PhotoStrips.texture("odd1"));
        assertTrue(TestClient.sent(PhotoNet.Ask.class).isEmpty());
    }
}
