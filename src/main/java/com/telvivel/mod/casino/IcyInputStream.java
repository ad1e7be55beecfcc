package com.telvivel.mod.casino;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * A radio station's stream with its ICY metadata taken out. A station asked for metadata puts a
 * block of it after every {@code metaint} bytes of sound: one length byte (times 16) and then
 * that many bytes of text such as {@code StreamTitle='Artist - Song';}. Only the sound is read
 * through; each title found is reported. With no metaint (0), the stream passes as it is.
 */
final class IcyInputStream extends FilterInputStream {

    private final int every;
    private final Consumer<String> titles;
    /** Sound bytes left before the next metadata block. */
    private int left;

    IcyInputStream(InputStream in, int every, Consumer<String> titles) {
        super(in);
        this.every = every;
        this.titles = titles;
        this.left = every;
    }

    @Override
    public int read() throws IOException {
        // This goes through the block read, so single-byte reads also skip metadata and keep the
        // count of sound bytes right.
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (every <= 0) return in.read(b, off, len);
        if (left == 0) {
            if (!metadata()) return -1;
            left = every;
        }
        // A read never asks for more than the sound left, so it never runs into a metadata block.
        int n = in.read(b, off, Math.min(len, left));
        if (n > 0) left -= n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        byte[] waste = new byte[4096];
        while (skipped < n) {
            // Reading instead of skipping the wrapped stream keeps metadata out of the count and
            // keeps left in step.
            int got = read(waste, 0, (int) Math.min(waste.length, n - skipped));
            if (got < 0) break;
            skipped += got;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // This is capped at the sound left, since the bytes after it belong to the next metadata
        // block.
        return every <= 0 ? in.available() : Math.min(in.available(), left);
    }

    @Override
    public boolean markSupported() {
        // A reset would rewind the wrapped stream without rewinding left.
        return false;
    }

    /** Reads one metadata block; false when the stream ended in it. */
    private boolean metadata() throws IOException {
        int size = in.read();
        if (size < 0) return false;
        // The length byte runs 0 to 255, so a block holds at most 4080 bytes; a length of 0 is an
        // empty block with no title.
        byte[] text = in.readNBytes(size * 16);
        if (text.length < size * 16) return false;
        // The block is padded out to a multiple of 16 with zero bytes.
        String said = new String(text, StandardCharsets.UTF_8).replace("\0", "");
        int at = said.indexOf("StreamTitle='");
        if (at >= 0) {
            int from = at + "StreamTitle='".length();
            // Ending at "';" instead of the next quote keeps apostrophes inside a title. With no
            // ending found, the rest of the text is taken.
            int to = said.indexOf("';", from);
            titles.accept(said.substring(from, to < 0 ? said.length() : to));
        }
        return true;
    }
}
