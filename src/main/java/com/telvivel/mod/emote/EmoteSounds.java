/*
 * Plays emote sounds on the client: one-shot sounds that frames trigger, and per-entity music that
 * restarts once per phrase. play and keep track one-shots in a bounded oldest-first list, so
 * stopEntity and stopAll can stop them later. Each tick, tick drops finished one-shots and picks
 * up to two playing emote entries for music, nearest to the player first. It then calls phrase for
 * each to start or continue its loop, and stops music for every entity it did not pick. Dance
 * emotes stay silent while DjClient.hearing() is true.
 */
package com.telvivel.mod.emote;

import com.telvivel.mod.casino.DjClient;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Emote sound playback: one-shot sounds fired by emote frames, and looping music phrases that
 * restart on the beat. Music is entity-bound and positional and never drives a frame.
 */
public final class EmoteSounds {

    /** Hard cap on concurrently tracked sound instances. */
    public static final int MAX_INSTANCES = 48;
    /** At most two entities may play music at once. */
    private static final int MAX_MUSIC = 2;

    /**
     * Music tracks bundled with the mod: phrase length and the number of bars in one phrase.
     */
    private static final Map<String, int[]> MUSIC = Map.ofEntries(
            Map.entry("music_victory_shuffle", new int[] {160, 4}),
            Map.entry("music_two_step", new int[] {192, 4}),
            Map.entry("music_robot", new int[] {192, 4}),
            Map.entry("music_disco_point", new int[] {160, 4}),
            Map.entry("music_moonwalk", new int[] {192, 4}),
            Map.entry("music_headspin", new int[] {160, 4}),
            Map.entry("music_worm", new int[] {192, 4}),
            Map.entry("music_jig", new int[] {128, 4}),
            Map.entry("music_sprinkler", new int[] {160, 4}),
            Map.entry("music_arm_wave", new int[] {192, 4}),
            Map.entry("music_hype_bounce", new int[] {128, 4}),
            Map.entry("music_air_guitar", new int[] {128, 4}),
            Map.entry("music_drum_solo", new int[] {128, 4}),
            Map.entry("music_conductor", new int[] {256, 4}),
            Map.entry("music_spinda_stagger", new int[] {180, 4}),
            Map.entry("music_ludicolo_groove", new int[] {192, 4}),
            Map.entry("music_hitmonlee_kicks", new int[] {160, 4}),
            Map.entry("music_machamp_flex", new int[] {192, 4}),
            Map.entry("music_slow_dance", new int[] {192, 4}),
            Map.entry("music_dance_battle", new int[] {320, 8}),
            Map.entry("music_conga", new int[] {160, 4}),
            Map.entry("music_partner_dance", new int[] {192, 4}),
            Map.entry("music_pumpkin_bob", new int[] {192, 4}));

    /**
     * Pairs a one-shot instance with its entity id so stopEntity can find that entity's sounds.
     */
    private record Playing(int entityId, SoundInstance instance) {}

    /**
     * Per-entity music state. phrase holds the index of the last phrase this code handled.
     * Long.MIN_VALUE means none yet, which turns on the join-mid-phrase check in phrase.
     */
    private static final class MusicState {
        SoundInstance instance;
        long phrase = Long.MIN_VALUE;
    }

    /**
     * Kept in insertion order, so index 0 is always the oldest instance that keep evicts first.
     */
    private static final List<Playing> PLAYING = new ArrayList<>();
    /**
     * Keyed by entity id. After tick prunes it, only the entities picked for music that tick
     * remain.
     */
    private static final Map<Integer, MusicState> MUSIC_STATE = new HashMap<>();

    private EmoteSounds() {
    }

    // ---------- frame sounds ----------

    public static ResourceLocation location(String id) {
        // Builds the namespaced id "telvivel:emote.<id>", which both frame sounds and music tracks
        // use.
        return ResourceLocation.fromNamespaceAndPath("telvivel", "emote." + id);
    }

    /**
     * Whether a sound is resolvable at play time. Resolution happens through the resource pack, so
     * the emote index cannot see it.
     */
    public static boolean known(String id) {
        // A RuntimeException from the sound manager is treated the same as an unknown sound.
        try {
            return Minecraft.getInstance()
                    .getSoundManager()
                    .getSoundEvent(location(id)) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static int[] music(String id) {
        return MUSIC.get(id);
    }

    /**
     * True only for emotes in the "dance" category while DjClient reports hearing. Both one-shots
     * and music are skipped then.
     */
    private static boolean danceToTheDj(EmotePlayback.Entry e) {
        EmoteClip.Emote def = e.session.def();
        return def != null && "dance".equals(def.category()) && DjClient.hearing();
    }

    static void play(EmotePlayback.Entry e, EmoteClip.Sound s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || danceToTheDj(e))
            return;
        // The entity may be null. Then the sound plays only if it is anchored and a living entity
        // is found, so the call returns without sound.
        Entity entity = mc.level.getEntity(e.entityId);
        SoundEvent event = SoundEvent.createVariableRangeEvent(location(s.id()));
        // Skip sounds the resource pack does not provide.
        if (!loaded(mc.getSoundManager(), event))
            return;
        RandomSource random = RandomSource.create();
        SoundInstance instance;
        // An anchor on a living entity gives a fixed-position sound. Any other entity gets a sound
        // that follows it. With no entity at all, nothing is played or tracked.
        if (s.at() != null && entity instanceof LivingEntity living) {
            // Anchored sounds play at a fixed point in the world instead of following the body.
            Vec3 at = EmoteAnchors.world(e, living, s.at(), 0);
            // Falls back to the entity's own position when the anchor cannot be resolved.
            if (at == null)
                at = entity.position();
            instance = new SimpleSoundInstance(event, SoundSource.PLAYERS, s.volume(), s.pitch(), random, at.x, at.y,
                    at.z);
        } else if (entity != null) {
            instance = new EntityBoundSoundInstance(event, SoundSource.PLAYERS, s.volume(), s.pitch(), entity,
                    random.nextLong());
        } else {
            return;
        }
        // Recorded before playing, so when the cap is hit the oldest sound stops before the new
        // one starts.
        keep(e.entityId, instance);
        mc.getSoundManager()
                .play(instance);
    }

    private static boolean loaded(SoundManager sm, SoundEvent event) {
        try {
            return sm.getSoundEvent(event.getLocation()) != null;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private static void keep(int entityId, SoundInstance instance) {
        // With 48 instances tracked, a 49th sound stops and removes the oldest, so the list never
        // grows past MAX_INSTANCES.
        if (PLAYING.size() >= MAX_INSTANCES) {
            // Bounded: shed the oldest instance rather than grow.
            Playing oldest = PLAYING.remove(0);
            Minecraft.getInstance()
                    .getSoundManager()
                    .stop(oldest.instance());
        }
        PLAYING.add(new Playing(entityId, instance));
    }

    // ---------- music ----------

    /** Stop an entity's music, and its one-shot sounds too when asked. */
    static void stopEntity(int entityId, boolean oneShotsToo) {
        SoundManager sm = Minecraft.getInstance()
                .getSoundManager();
        // Removing the entry also resets the phrase, so music that starts again later runs the
        // join-mid-phrase check once more.
        MusicState music = MUSIC_STATE.remove(entityId);
        if (music != null && music.instance != null)
            sm.stop(music.instance);
        if (!oneShotsToo)
            return;
        Iterator<Playing> it = PLAYING.iterator();
        while (it.hasNext()) {
            Playing p = it.next();
            if (p.entityId() == entityId) {
                sm.stop(p.instance());
                it.remove();
            }
        }
    }

    static void stopAll() {
        SoundManager sm = Minecraft.getInstance()
                .getSoundManager();
        for (Playing p : PLAYING)
            sm.stop(p.instance());
        PLAYING.clear();
        for (MusicState m : MUSIC_STATE.values()) {
            if (m.instance != null)
                sm.stop(m.instance);
        }
        MUSIC_STATE.clear();
    }

    /** Per client tick: retire finished instances and keep the music phrases running. */
    static void tick(Minecraft mc, double now) {
        SoundManager sm = mc.getSoundManager();
        // Drops the instances the sound manager no longer reports active, which frees room under
        // the cap.
        PLAYING.removeIf(p -> !sm.isActive(p.instance()));
        List<EmotePlayback.Entry> candidates = new ArrayList<>();
        for (EmotePlayback.Entry e : EmotePlayback.entries()) {
            // Only entries that are not ending, have slot 0 and belong to a session in the playing
            // phase can get music.
            if (e.ending || e.slot != 0 || e.session.phase != S2C_EmoteSessionPacket.PHASE_PLAYING)
                continue;
            EmoteClip.Emote def = e.session.def();
            if (def == null || danceToTheDj(e))
                continue;
            EmoteClip.Role role = def.role(e.role, e.groupSlot);
            if (role == null || role.music() == null || music(role.music()
                    .id()) == null)
                continue;
            // Music waits until its start offset after playStart, so elapsed in phrase is never
            // negative.
            if (now - e.session.playStart < role.music()
                    .start())
                continue;
            // Only entities present in the level get music.
            if (mc.level.getEntity(e.entityId) == null)
                continue;
            candidates.add(e);
        }
        // Sorts only when there are too many candidates and a player exists. Otherwise the first
        // two in entries() order win.
        if (mc.player != null && candidates.size() > MAX_MUSIC) {
            // Keep the entities nearest to the listener.
            Vec3 ear = mc.player.position();
            candidates.sort(java.util.Comparator.comparingDouble(e -> {
                Entity entity = mc.level.getEntity(e.entityId);
                return entity == null ? Double.MAX_VALUE : entity.distanceToSqr(ear);
            }));
        }
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < Math.min(MAX_MUSIC, candidates.size()); i++) {
            EmotePlayback.Entry e = candidates.get(i);
            keep.add(e.entityId);
            phrase(mc, e, now);
        }
        // Music for any entity not picked this tick is stopped and forgotten, so an entry that
        // stops qualifying goes silent at once.
        Iterator<Map.Entry<Integer, MusicState>> it = MUSIC_STATE.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, MusicState> m = it.next();
            if (keep.contains(m.getKey()))
                continue;
            if (m.getValue().instance != null)
                sm.stop(m.getValue().instance);
            it.remove();
        }
    }

    /**
     * Works out which phrase the entry is in and restarts the track when that phrase changes. It
     * relies on tick's checks that the role, its music and the loop data exist.
     */
    private static void phrase(Minecraft mc, EmotePlayback.Entry e, double now) {
        EmoteClip.Role role = e.session.def()
                .role(e.role, e.groupSlot);
        EmoteClip.Music music = role.music();
        int[] loop = music(music.id());
        double elapsed = now - e.session.playStart - music.start();
        // With a phrase length of 160 and elapsed 350, phrase is 2 and intoPhrase is 30.
        long phrase = (long) Math.floor(elapsed / loop[0]);
        MusicState state = MUSIC_STATE.computeIfAbsent(e.entityId, k -> new MusicState());
        if (state.phrase == phrase)
            return;
        // When joining mid-phrase, start only within the first unit of a bar.
        double intoPhrase = elapsed - phrase * (double) loop[0];
        // On the first start, music waits for a bar boundary. A 160/4 loop gives bars of 40. At
        // intoPhrase 30 the code returns and tries again next tick. At 40.5, intoBar is 0.5 and
        // the music starts.
        if (state.phrase == Long.MIN_VALUE && intoPhrase >= 1.0) {
            double bar = (double) loop[0] / loop[1];
            double intoBar = intoPhrase % bar;
            if (intoBar >= 1.0)
                return;
        }
        // Set before the end check, so a phrase skipped for lack of time is not checked again
        // until the next phrase.
        state.phrase = phrase;
        // Do not start a phrase when less than half a loop of the emote remains.
        double end = role.duration();
        int cap = e.session.def()
                .maxTicks();
        if (cap > 0)
            end = Math.min(end, (double) cap);
        // With duration 400, no cap, 330 already played and a loop of 160, only 70 remain, which
        // is less than 80. The return comes before the stop, so the current phrase keeps playing.
        if (end - (now - e.session.playStart) < (double) loop[0] / 2.0)
            return;
        SoundManager sm = mc.getSoundManager();
        // The previous phrase's instance is stopped so two loops of one entity never overlap.
        if (state.instance != null)
            sm.stop(state.instance);
        state.instance = null;
        Entity entity = mc.level.getEntity(e.entityId);
        SoundEvent event = SoundEvent.createVariableRangeEvent(location(music.id()));
        if (entity == null || !loaded(sm, event))
            return;
        // Music follows the dancing entity.
        state.instance = new EntityBoundSoundInstance(event, SoundSource.RECORDS, 1f, 1f, entity, 0L);
        sm.play(state.instance);
    }

}
