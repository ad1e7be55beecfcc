// Stand-in for Minecraft's AudioStream: PCM sound read in pieces, as the sound engine streams it.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to size bytes of sound, or null at the end. */
    ByteBuffer read(int size) throws IOException;
}
