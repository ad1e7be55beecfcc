package com.telvivel.mod.casino;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.primeapi.mod.casino.net.DjNet;
import com.primeapi.mod.casino.net.DjState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import org.slf4j.Logger;

/**
 * The DJ booth, on the client's side. Every booth sends its state with the server's
 * clock, so every player hears the same moment of the show. Only the booth that
 * reaches the player loudest is played: either its current track, fetched and kept
 * on disk, or a live radio stream. The beat data of the track drives the light show.
 */
public final class DjClient {

    /** Full volume within this many blocks of the booth, across. */
    private static final double FULL_ACROSS = 36.0;
    /** Full volume within this many blocks above or below it. */
    private static final double FULL_UP = 4.0;
    /** Silent this many blocks above or below it. */
    private static final double GONE_UP = 14.0;

    /** How many ticks a broadcast stays believed without another word about that booth. */
    private static final int FRESH = 100;

    /** Seconds a started track may take to become active before it is started again. */
    private static final double RETRY = 5.0;
    /** Seconds a tuned-in radio may take to become active before it is tuned in again. */
    private static final double RADIO_RETRY = 15.0;

    private DjClient() {}

    /** The loudest booth this tick, or null when none is close enough to hear. */
    private static BlockPos heard;
    /** That booth's state. */
    private static DjState heardState = DjState.QUIET;
    /** The sound playing the booth's current track. */
    private static DjSound sound;
    /** The track the sound was built for: rebuilt when this changes. */
    private static String soundSha1 = "";
    /**
     * The booth's start tick the sound was built for; with soundSha1 it tells a replay of the same
     * track from the one already running.
     */
    private static long soundStarted;
    /** When the sound was started — one that never becomes active is not kept past RETRY. */
    private static double soundBegun = -1;
    /** True from hearing a booth until the last has gone: the game's own music is kept out. */
    private static boolean hushing;
    /** The track the beat analysis below is for. */
    private static String beatsSha1 = "";
    private static Beats beats = Beats.NONE;
    /** The radio tuned in, against the stream it is tuned in to. */
    private static RadioSound radio;
    /**
     * Empty while no radio is tuned in, so any stream counts as a new one.
     */
    private static String radioUrl = "";
    /** When the tuning in began — one that never becomes active is not kept waiting. */
    private static double radioBegun = -1;
    /** The song last read off the stream, so each new song is announced once. */
    private static String songShown = "";

    /**
     * Every beat's time in seconds, plus how loud the music is, sampled {@code rate}
     * times a second.
     */
    record Beats(double[] times, byte[] energy, int rate) {
        static final Beats NONE = new Beats(new double[0], new byte[0], 20);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Whether the booths are muted. Saved where {@link #mutedMarker} says, so it lasts
     * between sessions; held in memory even when that file cannot be written.
     */
    private static Boolean muted;

    /**
     * Read lazily from whether the marker file exists, then held in memory for the rest of the
     * session.
     */
    static boolean muted() {
        if (muted == null) {
            muted = Files.exists(mutedMarker());
        }
        return muted;
    }

    /**
     * The in-memory value changes first, so muting takes effect even when the file write below
     * fails.
     */
    static void mute(boolean on) {
        muted = on;
        try {
            if (on) {
                Files.writeString(mutedMarker(), "muted");
            } else {
                Files.deleteIfExists(mutedMarker());
            }
        } catch (IOException e) {
            LOGGER.warn("TelviVel: the DJ mute holds for this session only; "
                    + "its marker could not be written", e);
        }
    }

    private static Path mutedMarker() {
        return FMLPaths.CONFIGDIR.get()
                .resolve("telvivel-dj-muted.txt");
    }

    /**
     * Runs every client tick; with no level or player, everything that sounds is stopped.
     */
    static void tick(Minecraft mc) {
        DjFiles.tick();
        if (mc.level == null || mc.player == null) {
            stop(mc);
            return;
        }
        // One booth at a time: the loudest reaching us wins, and a booth whose
        // word is stale is no booth at all.
        BlockPos best = null;
        DjState state = null;
        float loudest = 0;
        // Game time is in ticks, so FRESH (100) lets a booth go five seconds at 20 ticks a second
        // without word.
        long now = mc.level.getGameTime();
        for (Map.Entry<BlockPos, Views.Dj> e : Views.djs()) {
            Views.Dj view = e.getValue();
            // Booths that are not playing, or have not been heard from within FRESH ticks, are
            // skipped.
            if (!view.state().playing() || now - view.told() > FRESH) continue;
            float loud = loudness(mc, e.getKey());
            // The comparison is strict and loudest starts at 0, so a booth at zero loudness is
            // never chosen, and on a tie the first one found wins.
            if (loud > loudest) {
                loudest = loud;
                best = e.getKey();
                state = view.state();
            }
        }
        if (best == null) {
            stop(mc);
            return;
        }
        // hush runs only on the step from silent to heard, not on every tick.
        if (!hushing) {
            hush(mc);
        }
        heard = best;
        heardState = state;

        // A live booth plays a radio stream instead of tracks.
        if (state.live()) {
            if (sound != null) {
                mc.getSoundManager().stop(sound);
                sound = null;
                soundSha1 = "";
            }
            tune(mc, state, loudest);
            return;
        }
        stopRadio(mc);

        // The track that follows is fetched before it is wanted, so the next one
        // never meets a silence.
        DjFiles.want(state.id(), state.sha1());
        // The next track is fetched ahead, so it is on disk by the time the show moves on.
        DjFiles.want(state.nextId(), state.nextSha1());

        // Ticks since the show began, in seconds: started 1000 and now 1100 gives 5.0.
        double at = (now - state.started()) / 20.0;
        boolean same = sound != null
                && soundSha1.equals(state.sha1()) && soundStarted == state.started();
        if (sound != null && !same) {
            // The show moved on: a track left running would fight the new one.
            mc.getSoundManager().stop(sound);
            sound = null;
        }
        // Both start times and retries are measured on this clock, not on game ticks.
        double clock = SlotView.clock();
        boolean stillOn = sound != null && mc.getSoundManager().isActive(sound);
        // The sound engine takes a few ticks to get a stream going, so a sound that
        // is not active yet is only dropped once it has had RETRY seconds to start.
        if (sound != null && !stillOn && clock - soundBegun > RETRY) {
            sound = null;
        }
        // The track is joined at the show's current position, so every listener hears
        // the same moment. Nothing starts before the show does or in its last second,
        // and a sound that is already there is not started a second time.
        if (sound == null && at >= 0 && at < state.seconds() - 1.0
                && DjFiles.has(state.sha1(), DjFiles.AUDIO)
                && (!soundSha1.equals(state.sha1()) || soundStarted != state.started()
                        || clock - soundBegun > RETRY)) {
            sound = new DjSound(DjFiles.audio(state.sha1()), at);
            // Loudness is set before play, so a muted sound is never briefly heard at full volume.
            sound.loudness(muted() ? 0 : loudest);
            soundSha1 = state.sha1();
            soundStarted = state.started();
            soundBegun = clock;
            mc.getSoundManager().play(sound);
            // Marks this track as recently played and trims the cache around it.
            DjFiles.played(state.sha1(), state.nextSha1());
        }
        if (sound != null) {
            sound.loudness(muted() ? 0 : loudest);
        }

        // The beat data is read only once per track, and only after its file has arrived.
        if (!beatsSha1.equals(state.sha1()) && DjFiles.has(state.sha1(), DjFiles.BEATS)) {
            beatsSha1 = state.sha1();
            beats = readBeats(state.sha1());
        }
    }

    /**
     * Tunes the radio to the booth's stream, or holds it. Tracks and radio are never
     * both playing. A radio that does not become active within RADIO_RETRY seconds is
     * tuned in again. Nothing is tuned in while the music volume is off.
     */
    private static void tune(Minecraft mc, DjState state, float loudest) {
        // With music volume at zero no stream is opened at all, and any radio already tuned in is
        // ended.
        if (mc.options.getSoundSourceVolume(SoundSource.MUSIC) <= 0f) {
            stopRadio(mc);
            return;
        }
        // A booth that changed stream drops the old radio before tuning in to the new one.
        if (radio != null && !radioUrl.equals(state.radio())) stopRadio(mc);
        double clock = SlotView.clock();
        // A radio that never got going is ended, so it can be tuned in again.
        if (radio != null && !mc.getSoundManager().isActive(radio)
                && clock - radioBegun > RADIO_RETRY) {
            radio.end();
            radio = null;
        }
        // A radio is tuned in again only for a new URL, or after RADIO_RETRY seconds from the last
        // attempt.
        if (radio == null && (!radioUrl.equals(state.radio()) || clock - radioBegun > RADIO_RETRY)) {
            radio = new RadioSound(state.radio());
            radioUrl = state.radio();
            radioBegun = clock;
            LOGGER.info("TelviVel: the DJ booth tunes in to {}", state.radio());
            mc.getSoundManager().play(radio);
        }
        if (radio != null) radio.loudness(muted() ? 0 : loudest);
        // The song title comes from the stream itself, when it is this booth's stream.
        RadioStream stream = RadioStream.current();
        String means = stream != null && stream.url().equals(state.radio())
                ? stream.title() : "";
        // A title is announced only when it changes, and never while muted.
        if (!means.isEmpty() && !means.equals(songShown) && !muted()) {
            mc.gui.setOverlayMessage(Component
                    .literal("Now playing: " + means)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
        // The title is recorded even while muted, so unmuting does not announce the song already
        // playing.
        songShown = means;
    }

    private static void stopRadio(Minecraft mc) {
        if (radio != null) {
            radio.end();
            mc.getSoundManager().stop(radio);
        }
        radio = null;
        // Clearing radioUrl makes the next tune start a fresh radio.
        radioUrl = "";
        songShown = "";
    }

    /**
     * The song the heard booth's stream reports. Empty when no live booth is heard or
     * the current stream is another one.
     */
    static String song() {
        RadioStream stream = RadioStream.current();
        // The title is given only while the heard booth is live and the current stream is that
        // booth's URL.
        return stream != null && heardState.live()
                && stream.url().equals(heardState.radio()) ? stream.title() : "";
    }

    /** Whether the heard booth's radio stream is actually playing now. */
    static boolean radioPlaying() {
        RadioStream stream = RadioStream.current();
        return stream != null && heardState.live()
                && stream.url().equals(heardState.radio()) && stream.playhead() >= 0;
    }

    /**
     * Full volume close to the booth, fading to nothing over a run of blocks beyond
     * that, across and up separately, so walking away never cuts a track off.
     */
    private static float loudness(Minecraft mc, BlockPos booth) {
        double dx = mc.player.getX() - (booth.getX() + 0.5);
        double dz = mc.player.getZ() - (booth.getZ() + 0.5);
        double across = Math.sqrt(dx * dx + dz * dz);
        double up = Math.abs(mc.player.getY() - booth.getY());

        // Across, loudness fades over 12 blocks past FULL_ACROSS. At 42 blocks, for example, it is
        // 1 − 6/12 = 0.5, and it reaches zero at 48.
        double acrossFade = across <= FULL_ACROSS ? 1.0
                : 1.0 - (across - FULL_ACROSS) / 12.0;
        // Up and down, loudness fades between FULL_UP and GONE_UP. At 9 blocks it is 1 − 5/10 =
        // 0.5.
        double upFade = up <= FULL_UP ? 1.0 : 1.0 - (up - FULL_UP) / (GONE_UP - FULL_UP);
        // The two fades multiply, so 0.5 across and 0.5 up give 0.25. Negative fades are clamped
        // to 0.
        return (float) Mth.clamp(Math.min(acrossFade, 1.0) * Math.min(upFade, 1.0), 0, 1);
    }

    /**
     * Stops the game's own music and any record while a booth is heard. The music
     * manager would start the next track a moment later, so {@link #onPlaySound}
     * keeps new ones out for as long as {@code hushing} holds.
     */
    private static void hush(Minecraft mc) {
        hushing = true;
        mc.getMusicManager().stopPlaying();
        // The null sound id stops every sound of that source.
        mc.getSoundManager().stop(null, SoundSource.MUSIC);
        // A disc in a jukebox means the same: the booth's music alone is heard.
        mc.getSoundManager().stop(null, SoundSource.RECORDS);
        sound = null;
    }

    /**
     * While a booth is heard, cancels any music or record sound that is not the
     * booth's own track or radio.
     */
    static void onPlaySound(PlaySoundEvent event) {
        SoundInstance playing = event.getSound();
        // While no booth is heard, every sound passes through untouched.
        if (!hushing || playing == null) return;
        // The booth's own sounds are also MUSIC or RECORDS, so they must be let through before the
        // source check below.
        if (playing instanceof DjSound || playing instanceof RadioSound) return;
        if (playing.getSource() == SoundSource.MUSIC
                || playing.getSource() == SoundSource.RECORDS) {
            // A null sound cancels the play.
            event.setSound(null);
        }
    }

    private static void stop(Minecraft mc) {
        if (sound != null) mc.getSoundManager().stop(sound);
        sound = null;
        soundSha1 = "";
        stopRadio(mc);
        // Clearing hushing lets the game's music start again.
        hushing = false;
        heard = null;
        heardState = DjState.QUIET;
    }

    /**
     * Leaves the server: stops all sound and forgets the beat data and whatever was
     * being fetched. The files already on disk stay.
     */
    static void reset() {
        Minecraft mc = Minecraft.getInstance();
        stop(mc);
        // Clearing beatsSha1 makes the beat data load again for the next track heard.
        beatsSha1 = "";
        beats = Beats.NONE;
        DjFiles.reset();
    }

    /** The booth's library came on the wire: open the screen over it. */
    static void library(DjNet.Library library) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, the library is not shown.
        if (mc.player == null) return;
        mc.setScreen(new DjScreen(library.core(), library.tracks()));
    }

    static BlockPos heard() { return heard; }

    /** Whether any booth is audible to you right now. */
    public static boolean hearing() { return heard != null && heardState.playing(); }

    static DjState heardState() { return heardState; }

    /**
     * Where in the show it is right now, in seconds. -1 when nothing is sounding.
     */
    static double position(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (heard == null || mc.level == null || !heardState.playing()) return -1;
        if (heardState.live()) {
            // The radio is its own clock, told by what is actually playing.
            RadioStream stream = RadioStream.current();
            if (stream != null && stream.url().equals(heardState.radio())
                    && stream.playhead() >= 0) {
                // The stream's playhead is its own time in seconds, not tied to the booth's start.
                return stream.playhead();
            }
            // Until the stream plays, the booth's clock stands in for it.
            return Math.max(0, (mc.level.getGameTime() + partialTick
                    - heardState.started()) / 20.0);
        }
        double at = (mc.level.getGameTime() + partialTick - heardState.started()) / 20.0;
        // Outside the track, that is before it starts or after its length, nothing is sounding, so
        // -1.
        return at < 0 || at > heardState.seconds() ? -1 : at;
    }

    /**
     * Where the music is and how it strikes — recomputed every frame, so the lights
     * move on the music and not on the tick. {@link #OFF} when nothing is sounding.
     */
    record Pulse(boolean on, double at, int beat, double phase,
            float energy, float hit, float drive, float build, float drop, double motion) {
        static final Pulse OFF = new Pulse(false, -1, -1, 0, 0f, 0f, 0f, 0f, 0f, 0);
    }

    /** Kept between frames: keeps time from the beats it is fed. */
    private static final ShowClock CLOCK = new ShowClock();

    static Pulse pulse(float partialTick) {
        double at = position(partialTick);
        if (at < 0) return Pulse.OFF;
        // Where the beat is, and how long until the next.
        double gap = 0.5;
        double phase = Double.NaN;
        float energy = 0.7f;
        if (heardState.live()) {
            RadioStream stream = RadioStream.current();
            if (stream != null && stream.url().equals(heardState.radio())) {
                LiveBeats live = stream.beats();
                gap = live.beatGap();
                double last = live.lastOnset(at);
                if (Double.isFinite(last)) {
                    // Time since the last onset, in beats, kept in [0, 1). For example, 1.3 s
                    // after an onset with a 0.5 s gap gives 2.6, so 0.6.
                    phase = ((at - last) / gap) % 1.0;
                }
                energy = live.energy(at);
            }
        } else {
            Beats beatData = beats();
            // where[0] is the beat index, or -1 before the first beat or when there is too little
            // beat data.
            double[] where = beatAt(beatData, at);
            if (where[0] >= 0) {
                phase = where[1];
                gap = gapAt(beatData, (int) where[0]);
            }
            if (beatData.energy().length > 0) energy = energyAt(beatData, at);
        }
        CLOCK.advance(at, gap, phase, energy);
        double beats = CLOCK.beats();
        // The whole beats counted so far; along is how far the show is into the current one.
        int beat = (int) Math.floor(beats);
        double along = beats - beat;
        // A hit that decays over each beat, stronger when the music is loud.
        float hit = (float) Math.exp(-along * 4.0) * (0.45f + 0.55f * energy);
        return new Pulse(true, at, beat, along, energy, hit, (float) CLOCK.drive(),
                (float) CLOCK.build(), (float) CLOCK.drop(), CLOCK.motion());
    }

    private static double gapAt(Beats beats, int beat) {
        double[] t = beats.times();
        // The last beat takes the gap before it. With fewer than two beats, the gap is 0.5 s.
        return beat + 1 < t.length ? t[beat + 1] - t[beat]
                : t.length >= 2 ? t[t.length - 1] - t[t.length - 2] : 0.5;
    }

    /** The beats of the heard booth's track, or {@link Beats#NONE} while they are not loaded. */
    static Beats beats() {
        // No beat data is given out while it belongs to another track than the one heard.
        return heard != null && beatsSha1.equals(heardState.sha1()) ? beats : Beats.NONE;
    }

    private static Beats readBeats(String sha1) {
        try {
            JsonObject o = JsonParser
                    .parseString(Files.readString(
                            DjFiles.beats(sha1), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonArray list = o.getAsJsonArray("beats");
            double[] times = new double[list.size()];
            for (int i = 0; i < times.length; i++) times[i] = list.get(i).getAsDouble();
            String letters = o.get("energy").getAsString();
            byte[] energy = new byte[letters.length()];
            for (int i = 0; i < energy.length; i++) {
                // Each character is a base-36 digit from 0 to 35, so 'z' is 35. A character that
                // is not a digit gives -1, which is clamped to 0.
                energy[i] = (byte) Math.max(0, Character.digit(letters.charAt(i), 36));
            }
            return new Beats(times, energy, o.has("energy_rate")
                    ? o.get("energy_rate").getAsInt() : 20);
        } catch (IOException | RuntimeException e) {
            return Beats.NONE;
        }
    }

    /** Where 'at' falls in the beat grid: the beat and how far toward the next. {-1, 0} before it. */
    static double[] beatAt(Beats beats, double at) {
        double[] t = beats.times();
        // With fewer than two beats there is no grid to place 'at' in.
        if (t.length < 2 || at < 0) return new double[] {-1, 0};
        int lo = 0;
        int hi = t.length - 1;
        if (at < t[0]) return new double[] {-1, 0};
        while (lo < hi) {
            // Rounding mid up keeps lo moving forward, so the loop ends at the last beat at or
            // before 'at'.
            int mid = (lo + hi + 1) >>> 1;
            if (t[mid] <= at) lo = mid;
            else hi = mid - 1;
        }
        // After the last beat, the span before it is used. The span is kept at least 0.05 s, so
        // the fraction never divides by nearly zero.
        double span = lo + 1 < t.length ? t[lo + 1] - t[lo] : t[lo] - t[lo - 1];
        return new double[] {lo, Mth.clamp((at - t[lo]) / Math.max(0.05, span), 0, 1)};
    }

    static float energyAt(Beats beats, double at) {
        if (beats.energy().length == 0 || at < 0) return 0f;
        // The sample is chosen by time. At 2.5 s and rate 20 it is sample 50; past the end, the
        // last sample is used.
        int i = Mth.clamp((int) (at * beats.rate()), 0, beats.energy().length - 1);
        // Samples run from 0 to 35, so this gives 0 to 1.
        return beats.energy()[i] / 35f;
    }
}
