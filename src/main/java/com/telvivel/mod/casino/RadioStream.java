package com.telvivel.mod.casino;

import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;
import org.slf4j.Logger;

/**
 * Opens a radio station and decodes it into sound as the player hears it.
 *
 * Stations send MP3; Minecraft wants PCM. JavaZoom decodes one frame at a time,
 * on a thread of its own, into a ring of held sound. We decode ahead by
 * {@link #HELD} seconds and wait there, and resume when the player has eaten
 * into it. When the connection drops, the station is dialled again.
 *
 * The music's clock is counted here in sound actually handed over, and the
 * beats are fed from that same sound, so that what the beats say matches what
 * the player hears rather than what has merely been decoded.
 */
final class RadioStream implements AudioStream {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How long to wait for the station to answer, in milliseconds. */
    private static final int CONNECT_MS = 8_000;
    /** Long enough to wait out a slow reconnect without leaving the player hanging forever. */
    private static final int READ_MS = 15_000;
    private static final int MOST_REDIRECTS = 5;
    private static final int MOST_RECONNECTS = 5;

    /**
     * Seconds of sound held ready, so that a station that stumbles gives several
     * seconds before anyone hears silence.
     */
    private static final double HELD = 8.0;
    /** Seconds that must be waiting before the player is allowed to hear any. */
    private static final double FIRST = 1.5;

    private static final String AGENT = "TelviVel";

    /** The station being heard right now, if any. */
    private static volatile RadioStream current;

    private final String url;
    private final RadioSound owner;
    private final AudioFormat format;
    private final int frameBytes;

    /** Held sound, as bytes, in a ring so the steady path never allocates. */
    private final byte[] held;
    private int head;
    private int size;
    private volatile boolean closed;
    private final java.util.concurrent.atomic.AtomicReference<String> title;

    /** Fed with the sound as it is handed over to be heard, and at no other time. */
    private final LiveBeats beats = new LiveBeats();

    /**
     * Sound handed over, in frames. Minecraft asks, we answer, the sound is
     * spoken some time later — and this is the number that lets anyone say when.
     */
    private long handedFrames;
    /**
     * Nanotime of the first read that handed sound over; stays -1 until then, which is how
     * playhead() reports nothing heard yet.
     */
    private long firstHanded = -1;

    private InputStream in;
    private Bitstream bitstream;
    private final Decoder decoder;

    private RadioStream(String url, RadioSound owner, InputStream in, Bitstream bitstream, Header first,
            java.util.concurrent.atomic.AtomicReference<String> title) throws DecoderException {
        this.decoder = new Decoder();
        this.url = url;
        this.owner = owner;
        this.title = title;
        this.in = in;
        this.bitstream = bitstream;

        // The first frame tells us what the whole stream is: its rate, its
        // channels. Everything after must match.
        SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(first, bitstream);
        // The frame must be closed before the next readFrame, or the bitstream stays on this
        // frame.
        bitstream.closeFrame();

        int channels = decoder.getOutputChannels();
        float rate = decoder.getOutputFrequency();
        this.format = new AudioFormat(rate, 16, channels, true, false);
        // Two bytes per 16-bit sample, times the channel count: a stereo frame is 4 bytes.
        this.frameBytes = 2 * channels;
        // The ring holds HELD seconds of whole frames: at 44100 Hz stereo that is 352800 frames of
        // 4 bytes, 1411200 bytes.
        this.held = new byte[(int) (HELD * rate) * frameBytes];

        put(pcm.getBuffer(), pcm.getBufferLength());
    }

    /**
     * Connects to a station and waits until some sound is held, so that a dead
     * station is an error rather than silence.
     */
    static RadioStream open(String url, RadioSound owner) throws IOException {
        java.util.concurrent.atomic.AtomicReference<String> title = new java.util.concurrent.atomic.AtomicReference<>("");
        Opened opened = connect(url, title);
        try {
            Header first = opened.bitstream().readFrame();
            if (first == null) throw new IOException("the station sent no sound");

            RadioStream stream = new RadioStream(url, owner, opened.in(), opened.bitstream(), first, title);
            // The decoder pulls from another thread because the network blocks and
            // the audio thread must not. Daemon, so it dies with the game.
            Thread reader = new Thread(stream::decodeAll, "TelviVel radio");
            reader.setDaemon(true);
            reader.start();

            long until = System.currentTimeMillis() + READ_MS;
            // Returns after FIRST seconds are held, after the decoder gives up, or after READ_MS,
            // whichever comes first; a timeout still returns the stream, perhaps with little or
            // nothing held.
            while (stream.buffered() < FIRST && !stream.closed && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            current = stream;
            return stream;
        } catch (javazoom.jl.decoder.BitstreamException | DecoderException e) {
            opened.in().close();
            throw new IOException("the station's sound could not be read: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            opened.in().close();
            Thread.currentThread().interrupt();
            throw new IOException("tuning in was interrupted", e);
        }
    }

    private record Opened(InputStream in, Bitstream bitstream) {}

    /** Follows redirects by hand, so the agent and the metadata header survive the hop. */
    private static Opened connect(String url, java.util.concurrent.atomic.AtomicReference<String> title) throws IOException {
        String at = url;
        for (int hop = 0; hop <= MOST_REDIRECTS; hop++) {
            HttpURLConnection c = (HttpURLConnection) URI.create(at).toURL().openConnection();
            // Redirects are followed in connect so the same request headers go out on every hop.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            c.setRequestProperty("User-Agent", AGENT);
            c.setRequestProperty("Icy-MetaData", "1");

            int code = c.getResponseCode();
            // A 3xx without a Location header falls through and is reported as a failed answer
            // below.
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                at = URI.create(at).resolve(c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            if (code != 200) {
                c.disconnect();
                throw new IOException("the station answered " + code);
            }
            // Zero is passed on when the header is missing or unreadable.
            int every = 0;
            try {
                every = Integer.parseInt(c.getHeaderField("icy-metaint"));
            } catch (NumberFormatException ignored) {}

            // The metadata is stripped ahead of the bitstream so the MP3 decoder only ever sees
            // sound bytes.
            InputStream in = new IcyInputStream(new BufferedInputStream(c.getInputStream(), 65536), every, title::set);
            return new Opened(in, new Bitstream(in));
        }
        throw new IOException("the station redirected too many times");
    }

    private void decodeAll() {
        int reconnects = 0;
        while (!closed) {
            try {
                Header header = bitstream.readFrame();
                if (header == null) throw new IOException("the station's stream ended");

                SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();

                // The frame rate and channel count are fixed by the first frame, since held and
                // format were sized from them.
                if (decoder.getOutputFrequency() != (int) format.getSampleRate()
                        || decoder.getOutputChannels() != format.getChannels()) {
                    // Carrying on after a format change produces noise. Start over properly.
                    throw new IOException("the station changed its sound's format");
                }

                put(pcm.getBuffer(), pcm.getBufferLength());
                // The reconnect count resets only after a frame lands, so MOST_RECONNECTS bounds
                // consecutive failures, not the total.
                reconnects = 0;
            } catch (DecoderException e) {
                // A frame that will not decode is skipped; the next one is nearly
                // always fine, and quitting here is far worse than losing a note.
                try { bitstream.closeFrame(); } catch (RuntimeException ignored) {}
            } catch (IOException | javazoom.jl.decoder.BitstreamException | RuntimeException e) {
                if (closed) return;  // we let go; this was expected
                if (++reconnects > MOST_RECONNECTS) {
                    LOGGER.warn("TelviVel: the radio station {} could not be reached again: {}", url, e.getMessage());
                    closed = true;
                    return;
                }
                try { in.close(); } catch (IOException ignored) {}
                try {
                    // The wait grows with each failed try: 1.5 s, 3 s, 4.5 s and so on up to 7.5
                    // s.
                    Thread.sleep(1500L * reconnects);
                    Opened again = connect(url, title);
                    in = again.in();
                    bitstream = again.bitstream();
                } catch (IOException | InterruptedException retry) {
                    // An interrupt ends the reader thread without marking the stream closed.
                    if (retry instanceof InterruptedException) return;
                    // Try again on the next pass, while we still can.
                }
            }
        }
    }

    /** Little-endian 16-bit, as Minecraft's own streams are. */
    private void put(short[] samples, int count) {
        // Each short becomes two bytes, low byte first.
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            bytes[i * 2] = (byte) samples[i];
            bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        int done = 0;
        synchronized (this) {
            while (done < bytes.length && !closed) {
                // The ring is full: wait, polling every 100 ms, until read() takes some out or
                // close() wakes us.
                while (size == held.length && !closed) {
                    try { wait(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
                // Copies as much as fits now; a frame larger than the free room is written over
                // several waits.
                int room = Math.min(held.length - size, bytes.length - done);
                for (int i = 0; i < room; i++) held[(head + size + i) % held.length] = bytes[done + i];
                size += room;
                done += room;
            }
        }
    }

    /** Seconds since the first sound was handed over, or -1 before any was. */
    double playhead() {
        return firstHanded < 0 ? -1
                : (System.nanoTime() - firstHanded) / 1_000_000_000.0;
    }

    LiveBeats beats() { return beats; }

    String title() { return title.get(); }

    String url() { return url; }

    /** True once the station has been given up for dead. */
    boolean failed() { return closed; }

    /** The station being heard right now, or null. */
    static RadioStream current() { return current; }

    private synchronized double buffered() {
        // Bytes to frames to seconds: 176400 bytes of stereo at 44100 Hz is 1.0 s.
        return (double) size / frameBytes / format.getSampleRate();
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public java.nio.ByteBuffer read(int want) {
        // Whole frames only: Minecraft treats what we return as a steady stream
        // and will not forgive a torn one.
        int bytes = want - want % frameBytes;
        byte[] out = new byte[bytes];
        synchronized (this) {
            // Only after the decoder has stopped and the ring is empty; a closed stream still
            // plays out what it holds.
            if (closed && size == 0) return null;  // the end: the audio engine stands down
            // The listener walked away: end the sound now.
            if (owner.over()) return null;
            int n = Math.min(size, bytes);
            // Redundant with bytes already being whole frames, but keeps n whole when size is
            // short.
            n -= n % frameBytes;
            for (int i = 0; i < n; i++) out[i] = held[(head + i) % held.length];
            head = (head + n) % held.length;
            size -= n;
            notifyAll();   // give the decoder thread room to reload
        }

        // The beats are fed from what is handed over, not from what is decoded.
        short[] pcm = new short[bytes / 2];
        java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        if (firstHanded < 0) firstHanded = System.nanoTime();
        // The time passed is the start of this chunk in heard-sound seconds.
        beats.feed(pcm, pcm.length, format.getChannels(), format.getSampleRate(), handedFrames / format.getSampleRate());
        handedFrames += bytes / frameBytes;

        ByteBuffer buffer = BufferUtils.createByteBuffer(bytes);
        buffer.put(out).flip();
        return buffer;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        synchronized (this) { notifyAll(); }   // wake the decoder
        if (current == this) current = null;
        // Closing the input makes the blocked read in decodeAll throw, and the closed flag then
        // stops it from reconnecting.
        in.close();
    }
}
