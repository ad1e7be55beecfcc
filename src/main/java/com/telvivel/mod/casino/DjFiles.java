package com.telvivel.mod.casino;

import com.primeapi.mod.casino.net.DjNet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DJ tracks and their beat data, kept on this computer instead of resent to it.
 * They are asked of the server, arrive in chunks, and are written to a folder once
 * whole; a track whose bytes do not match its SHA-1 is dropped and asked for again.
 * The oldest tracks are removed while the folder holds too much.
 */
final class DjFiles {

    private static final Logger LOG =
            LoggerFactory.getLogger("TelviVel");

    /** How many bytes of tracks are kept before the oldest go. */
    private static final long KEEP = 300L * 1024 * 1024;
    /** A part-fetched file nobody has added a piece to for this many ticks is given up. */
    private static final int STALE = 30 * 20;
    /** A file the server could not send is not asked for again and again. */
    private static final int TRIES = 3;

    /** A file on its way in: it grows until it is whole. */
    private static final class Coming {
        /**
         * The hash that names the file on disk, not the id used to fetch it.
         */
        final String sha1;
        final int kind;
        byte[] data = new byte[0];
        /**
         * Bytes added so far; the file is whole once this reaches data.length.
         */
        int got;
        /**
         * The tick a piece last arrived, measured against STALE.
         */
        int heard;
        Coming(String sha1, int kind, int now) {
            this.sha1 = sha1;
            this.kind = kind;
            this.heard = now;
        }
    }

    /**
     * Keyed by key(id, kind), since pieces arrive under the id they were asked for.
     */
    private static final Map<String, Coming> COMING = new HashMap<>();
    /** How often each file was asked of the server, keyed by the file it would become. */
    private static final Map<String, Integer> TRIED = new HashMap<>();
    /** Files known to be on disk, so they need not be looked up again. */
    private static final Set<String> HAVE = new HashSet<>();
    /**
     * This module's own tick count, advanced even when there is no level.
     */
    private static int ticks;

    private DjFiles() {}

    static final int AUDIO = 0;
    static final int BEATS = 1;

    static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("telvivel").resolve("dj");
    }

    static Path audio(String sha1) { return folder().resolve(sha1 + ".ogg"); }

    static Path beats(String sha1) { return folder().resolve(sha1 + ".beats.json"); }

    /**
     * Only files that were found are remembered in HAVE; a file that is missing is looked for
     * again on the next call.
     */
    static boolean has(String sha1, int kind) {
        if (!inFolder(sha1)) return false;
        String file = name(sha1, kind);
        if (HAVE.contains(file)) return true;
        if (Files.isRegularFile(path(sha1, kind))) {
            HAVE.add(file);
            return true;
        }
        return false;
    }

    /** Asks for whatever of this is not here and is not already coming. */
    static void want(String id, String sha1) {
        // Nothing is asked for when either file named after the hash would land outside the
        // folder.
        if (id.isEmpty() || sha1.isEmpty() || !inFolder(sha1)) return;
        for (int kind : new int[] {AUDIO, BEATS}) {
            String part = key(id, kind);
            if (has(sha1, kind) || COMING.containsKey(part)
                    || TRIED.getOrDefault(name(sha1, kind), 0) >= TRIES) continue;
            TRIED.merge(name(sha1, kind), 1, Integer::sum);
            COMING.put(part, new Coming(sha1, kind, ticks));
            PacketDistributor.sendToServer(new DjNet.Need(id, kind));
        }
    }

    /** Adds a piece to the file being built for it, and keeps the file once it is whole. */
    static void piece(DjNet.Chunk chunk) {
        Coming file = COMING.get(key(chunk.id(), chunk.kind()));
        // Pieces for nothing asked for, for files over 64 MiB, or lying outside the stated size
        // are ignored.
        if (file == null || chunk.total() <= 0 || chunk.total() > 64 * 1024 * 1024
                || chunk.offset() < 0 || chunk.offset() + chunk.data().length > chunk.total()) {
            return;
        }
        if (file.data.length != chunk.total()) {
            // The file changed size in the sending: what was gathered is of another
            // version of it.
            file.data = new byte[chunk.total()];
            file.got = 0;
        }
        // A piece is placed at its offset, so pieces may come in any order.
        System.arraycopy(chunk.data(), 0, file.data, chunk.offset(), chunk.data().length);
        file.got += chunk.data().length;
        file.heard = ticks;
        if (file.got < file.data.length) return;
        COMING.remove(key(chunk.id(), chunk.kind()));
        byte[] whole = file.data;
        // Only audio is checked against its hash; beat data is kept as it arrived.
        if (file.kind == AUDIO && !file.sha1.equals(sha1(whole))) {
            // The bytes are not the track: nothing is kept, so it is asked for again.
            LOG.warn("[TelviVel] A DJ track came in damaged and is asked for again: {}", chunk.id());
            return;
        }
        Path to = path(file.sha1, file.kind);
        String name = name(file.sha1, file.kind);
        // Disk writes run off the main thread. HAVE is a plain HashSet, so it is changed only back
        // on the main thread.
        Util.ioPool().execute(() -> {
            try {
                Files.createDirectories(to.getParent());
                // Writing to a .part file and then moving it means no half-written file is ever
                // seen under the final name.
                Path part = to.resolveSibling(to.getFileName() + ".part");
                Files.write(part, whole);
                Files.move(part, to,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                Minecraft.getInstance().execute(() -> HAVE.add(name));
            } catch (IOException e) {
                LOG.warn("[TelviVel] A DJ track could not be kept: {}", to, e);
            }
        });
    }

    /** Counts the tick and gives up on fetches that went stale. */
    static void tick() {
        ticks++;
        // STALE is 600 ticks, or 30 s. A fetch given up here may be asked for again while tries
        // remain.
        COMING.values().removeIf(c -> ticks - c.heard > STALE);
    }

    /**
     * Touches what is playing, and takes the least recently played tracks away while
     * too much is kept. The playing track and the next one are never taken.
     */
    static void played(String sha1, String next) {
        try {
            // The modification time serves as "last played", which prune sorts on.
            Files.setLastModifiedTime(audio(sha1),
                    FileTime.fromMillis(System.currentTimeMillis()));
        } catch (IOException ignored) {}
        Path dir = folder();
        Util.ioPool().execute(() -> prune(dir, sha1, next));
    }

    private static void prune(Path dir, String keep, String next) {
        if (!Files.isDirectory(dir)) return;
        List<Path> files = new ArrayList<>();
        try (Stream<Path> all = Files.list(dir)) {
            all.filter(f -> f.getFileName().toString().endsWith(".ogg")).forEach(files::add);
        } catch (IOException e) {
            return;
        }
        long total = 0;
        for (Path f : files) total += size(f);
        // Oldest first; a file whose time cannot be read counts as 0, so it goes first.
        files.sort(Comparator.comparingLong(DjFiles::touched));
        for (Path f : files) {
            // Stops once the folder is at or under KEEP (300 MiB) of audio; beat files are not
            // counted.
            if (total <= KEEP) break;
            String sha1 = f.getFileName().toString().replace(".ogg", "");
            // The playing track and the next one are kept, even if the folder stays over KEEP.
            if (sha1.equals(keep) || sha1.equals(next)) continue;
            // The file is counted as gone before it is deleted, so a failed delete still ends the
            // pruning sooner.
            total -= size(f);
            try {
                Files.deleteIfExists(f);
                Files.deleteIfExists(dir.resolve(sha1 + ".beats.json"));
                Minecraft.getInstance().execute(() -> {
                    HAVE.remove(name(sha1, AUDIO));
                    HAVE.remove(name(sha1, BEATS));
                });
            } catch (IOException ignored) {}
        }
    }

    private static long size(Path p) {
        try { return Files.size(p); } catch (IOException e) { return 0; }
    }

    private static long touched(Path p) {
        try { return Files.getLastModifiedTime(p).toMillis(); }
        catch (IOException e) { return 0; }
    }

    private static Path path(String sha1, int kind) {
        return kind == BEATS ? beats(sha1) : audio(sha1);
    }

    /** Whether both files named after this stay inside the folder. */
    private static boolean inFolder(String sha1) {
        Path dir = folder().toAbsolutePath().normalize();
        Path audio = audio(sha1).toAbsolutePath().normalize();
        Path beats = beats(sha1).toAbsolutePath().normalize();
        // Both the audio and the beat file must sit under the folder and not be the folder itself.
        return !audio.equals(dir) && audio.startsWith(dir)
                && !beats.equals(dir) && beats.startsWith(dir);
    }

    /** The name a file is known by in HAVE and TRIED. */
    private static String name(String sha1, int kind) {
        return sha1 + (kind == BEATS ? ".beats" : ".ogg");
    }

    /** The key a fetch in progress is known by. */
    private static String key(String id, int kind) {
        return id + "/" + kind;
    }

    /** Leaves the server: holds nothing that is coming, and trusts nothing that was held. */
    static void reset() {
        COMING.clear();
        TRIED.clear();
        HAVE.clear();
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // An empty digest never equals a hash, so every audio file is then dropped as damaged.
            return "";
        }
    }
}
