// Stand-in for Minecraft's Ogg Vorbis stream. Decoding Vorbis is the game's sound engine's work
// and is not rebuilt: this stream reads the file it is given and hands over no sound.
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private final InputStream in;

    public JOrbisAudioStream(InputStream in) throws IOException {
        this.in = in;
    }

    @Override
    public AudioFormat getFormat() {
        // A fixed format here; Minecraft reads it from the file's Vorbis header.
        return new AudioFormat(44100, 16, 2, true, false);
    }

    /** Hands each decoded sample to the consumer; false at the end (here: at once). */
    public boolean readChunk(FloatConsumer samples) throws IOException {
        return false;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        return null;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
