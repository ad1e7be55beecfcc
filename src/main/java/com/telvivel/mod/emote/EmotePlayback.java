package com.telvivel.mod.emote;

import com.telvivel.mod.emote.net.C2S_EmoteRequestPacket;
import com.telvivel.mod.emote.net.S2C_EmoteEventPacket;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;
import com.telvivel.mod.emote.partner.EmotePartnerGestures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The playback engine: one {@link Entry} per emoting entity, bound to its session. Each tick it
 * picks the timeline the entry plays (the wait loop while the session waits, the main timeline
 * from the play start, a branch once an outcome names one), fires the cues, sounds and partner
 * gestures that come due, and blends the entry in and out. {@link #evaluate} samples the pose
 * channels for a render frame.
 */
public final class EmotePlayback {

    /**
     * Insertion order keeps ticks walking entries in the order they were created.
     */
    private static final Map<Integer, Entry> ENTRIES = new LinkedHashMap<>();

    static {
        // EmoteRoot gets its sampler when this class is initialized, and has none before that.
        EmoteRoot.source = EmotePlayback::root;
    }

    private EmotePlayback() {}

    /** One entity's playback of its session. */
    public static final class Entry {
        public final int entityId;
        public EmoteSessionsClient.Session session;
        /** Participant index in the session. */
        public int slot;
        /** Participant role, "member" for group seats. */
        public String role = "starter";
        /** Group seat; the participant index when it has none. */
        public int groupSlot;
        public boolean ending;
        public double endStart = Double.NaN;
        /** Clock time the entry was created. */
        public double firstSeen;
        /** Body yaw held by {@link EmoteMotion}. */
        public float lockYaw;
        public boolean lockHeld;
        public boolean rpsOpened;
        public boolean slim;
        /** Last posed part rotations (radians) and pivots (model pixels), written by EmotePose. */
        public final float[][] rot = new float[6][3];
        public final float[][] pivot = new float[6][3];
        /** Outcome branch the entry plays, or null. */
        String branch;
        double branchStart;
        /** Clock time a timeline first showed, NaN before. */
        double shownSince = Double.NaN;
        /** The timeline events were last fired on, and up to which time. */
        EmoteClip.Timeline firedOn;
        double cursor;

        public Entry(int entityId) {
            this.entityId = entityId;
            // Pivots start at rest, so anchors can be placed before the first pose is written.
            for (int i = 0; i < 6; i++)
                for (int a = 0; a < 3; a++) pivot[i][a] = (float) EmotePose.REST[i][a];
        }

        public boolean ending() { return ending; }

        public int slot() { return slot; }

        public EmoteSessionsClient.Session session() { return session; }

        public EmoteClip.Emote def() { return session == null ? null : session.def(); }

        /** The role this entry plays, or null while the definition is not known. */
        EmoteClip.Role roleDef() {
            EmoteClip.Emote def = def();
            return def == null ? null : def.role(role, groupSlot);
        }
    }

    /** The pose channels at one instant: weight, values (degrees / pixels) and what they drive. */
    public static final class Frame {
        public double w;
        public final double[] d = new double[EmoteClip.CHANNEL_COUNT];
        public final boolean[] tracked = new boolean[EmoteClip.PARTS];
        public final boolean[] additive = new boolean[EmoteClip.PARTS];
    }

    /** The timeline an entry plays at a time, and the time within it. */
    record Playing(EmoteClip.Timeline timeline, double tau, double wrapTo, boolean main) {}

    // ---------- lookups ----------

    public static Entry get(int entityId) {
        return ENTRIES.get(entityId);
    }

    public static Collection<Entry> entries() {
        return Collections.unmodifiableCollection(ENTRIES.values());
    }

    /** The local player's running (not ending) entry, or null. */
    public static Entry local() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        Entry e = ENTRIES.get(mc.player.getId());
        // An ending entry counts as no local emote.
        return e == null || e.ending ? null : e;
    }

    public static boolean anyBound(EmoteSessionsClient.Session s) {
        for (Entry e : ENTRIES.values()) if (e.session == s) return true;
        return false;
    }

    // ---------- session events ----------

    /** A snapshot arrived: bind every participant, end those who left. */
    static void applySnapshot(EmoteSessionsClient.Session s, List<S2C_EmoteSessionPacket.Participant> previous,
                              double now) {
        // Participants who left first blend out, but only if their entry is still bound to this
        // session.
        for (S2C_EmoteSessionPacket.Participant p : previous) {
            Entry e = ENTRIES.get(p.entityId());
            if (e != null && e.session == s && s.indexOf(p.entityId()) < 0) beginEnd(e, now);
        }
        for (int i = 0; i < s.participants.size(); i++) {
            S2C_EmoteSessionPacket.Participant p = s.participants.get(i);
            Entry e = ENTRIES.get(p.entityId());
            // An entity bound to another session has that entry stopped at once, with no blend,
            // before it is rebound here.
            if (e != null && e.session != s) {
                finish(e);
                e = null;
            }
            if (e == null) {
                e = new Entry(p.entityId());
                e.session = s;
                e.firstSeen = now;
                ENTRIES.put(e.entityId, e);
                Minecraft mc = Minecraft.getInstance();
                EmoteClip.Emote def = s.def();
                if (mc.player != null && mc.player.getId() == e.entityId && def != null) {
                    // The camera is engaged only when the local player's entry is created and the
                    // definition is known.
                    EmoteCamera.engage(def.frontCamera());
                }
            }
            // Slot, role and seat are refreshed on every snapshot, since participant order can
            // change.
            e.slot = i;
            e.role = p.role();
            e.groupSlot = s.slotAt(i);
        }
    }

    /** The session ended: its entries blend out. */
    static void endSession(EmoteSessionsClient.Session s, double now) {
        for (Entry e : ENTRIES.values()) if (e.session == s && !e.ending) beginEnd(e, now);
    }

    /** Outcomes arrived: each entry plays the branch its outcome names, when its role has one. */
    static void onOutcome(EmoteSessionsClient.Session s, double now) {
        for (Entry e : ENTRIES.values()) {
            if (e.session != s || e.ending) continue;
            S2C_EmoteEventPacket.Outcome o = s.outcomes.get(e.entityId);
            EmoteClip.Role role = e.roleDef();
            // An outcome whose branch the role lacks leaves the entry on its current timeline.
            if (o == null || role == null || !role.branches().containsKey(o.branch())) continue;
            e.branch = o.branch();
            e.branchStart = now;
        }
        // Input sees the outcome only after the entries have taken their branches.
        EmoteInput.onOutcome(s);
    }

    /** The session left the index: its entries stop at once. */
    static void dropSession(EmoteSessionsClient.Session s) {
        // This walks a copy, since finish removes from the map.
        for (Entry e : new ArrayList<>(ENTRIES.values())) if (e.session == s) finish(e);
    }

    /** The entity left the level. */
    static void removeEntity(int entityId) {
        Entry e = ENTRIES.get(entityId);
        if (e != null) finish(e);
        EmoteFx.dropEntity(entityId);
        EmoteSounds.stopEntity(entityId, true);
    }

    // ---------- local control ----------

    /** The local player cancels: the server is asked to stop, and the emote blends out here. */
    public static void cancelLocal(double now, int reason) {
        Entry e = local();
        if (e == null) return;
        EmoteClient.request(C2S_EmoteRequestPacket.STOP, e.session.emoteId, reason);
        beginEnd(e, now);
    }

    /** The local emote stops at once, with no blend. */
    static void endLocalNow(double now) {
        Entry e = local();
        if (e != null) finish(e);
    }

    /** Ends the given entry at once (its player entity was replaced). */
    static void endLocalById(Entry old, double now) {
        // An entry already replaced under the same id is left alone.
        if (ENTRIES.get(old.entityId) == old) finish(old);
    }

    static void clear() {
        for (Entry e : new ArrayList<>(ENTRIES.values())) finish(e);
        EmoteSounds.stopAll();
    }

    private static void beginEnd(Entry e, double now) {
        // This runs only once, so the first endStart is kept.
        if (e.ending) return;
        e.ending = true;
        e.endStart = now;
        EmoteFx.stopEntity(e);
        EmotePartnerGestures.release(e);
        if (isLocal(e)) EmoteInput.onLocalEnd();
    }

    private static void finish(Entry e) {
        // The two-argument remove leaves alone a newer entry stored under the same id.
        ENTRIES.remove(e.entityId, e);
        // Marked ending, so anything still holding it treats it as over.
        e.ending = true;
        EmoteFx.stopEntity(e);
        EmoteSounds.stopEntity(e.entityId, false);
        EmotePartnerGestures.release(e);
        EmotePartnerGestures.forget(e);
        if (isLocal(e)) {
            EmoteCamera.release();
            EmoteInput.onLocalEnd();
        }
    }

    private static boolean isLocal(Entry e) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getId() == e.entityId;
    }

    // ---------- the tick ----------

    static void tick(double now) {
        // This walks a copy, because finish removes entries during the loop.
        for (Entry e : new ArrayList<>(ENTRIES.values())) {
            EmoteClip.Emote def = e.def();
            if (e.ending) {
                // Without a definition, the blend-out lasts 5 ticks.
                int out = def == null ? 5 : def.blendOut();
                if (now - e.endStart >= out) finish(e);
                continue;
            }
            EmoteClip.Role role = e.roleDef();
            // With an unknown definition or role, the entry neither fires nor ends; it waits.
            if (def == null || role == null) continue;
            if (over(e, def, role, now)) {
                beginEnd(e, now);
                continue;
            }
            Playing p = playing(e, role, now);
            if (p != null) {
                // Set only once, on the first tick with a timeline; the blend-in counts from here.
                if (Double.isNaN(e.shownSince)) e.shownSince = now;
                fire(e, p, now);
            }
            EmoteInput.tickEntry(e, def, now);
        }
    }

    /** The clip ran its course: the main timeline (capped by max ticks), a branch, or the wait. */
    private static boolean over(Entry e, EmoteClip.Emote def, EmoteClip.Role role, double now) {
        EmoteSessionsClient.Session s = e.session;
        if (e.branch != null) {
            EmoteClip.Timeline b = role.branches().get(e.branch);
            return b != null && now - e.branchStart >= b.length();
        }
        if (s.phase == S2C_EmoteSessionPacket.PHASE_PLAYING) {
            double end = role.duration();
            // A cap of 0 or less means no cap. For example, duration 80 with maxTicks 60 ends at
            // 60.
            if (def.maxTicks() > 0) end = Math.min(end, def.maxTicks());
            return now - s.playStart >= end;
        }
        // A waitStart of Long.MIN_VALUE means no wait start, and the wait never times out.
        return s.phase == S2C_EmoteSessionPacket.PHASE_WAITING && s.waitStart != Long.MIN_VALUE && now - s.waitStart > def.waitMax();
    }

    /** Fires the timeline's cues, sounds and gestures whose time passed since the last tick. */
    private static void fire(Entry e, Playing p, double now) {
        if (e.firedOn != p.timeline()) {
            // Starting on a timeline fires only what falls in this tick, not the whole past.
            e.firedOn = p.timeline();
            // The cursor starts one tick back, so only events in (tau - 1, tau] fire.
            e.cursor = p.tau() - 1;
        }
        double from = e.cursor, to = p.tau();
        e.cursor = to;
        // If no time passed, nothing fires. A branch held at its end does not fire again.
        if (to == from) return;
        // Time going backwards on the same timeline means a loop wrapped.
        boolean wrapped = to < from;
        EmoteClip.Timeline tl = p.timeline();
        for (EmoteClip.Cue c : tl.cues()) if (due(c.t(), from, to, wrapped, p.wrapTo())) EmoteFx.start(e, c);
        for (EmoteClip.Sound s : tl.sounds()) if (due(s.t(), from, to, wrapped, p.wrapTo())) EmoteSounds.play(e, s);
        // Partner gestures fire only from the main timeline.
        if (p.main()) {
            for (EmoteClip.Gesture g : tl.gestures()) {
                if (due(g.t(), from, to, wrapped, p.wrapTo())) EmotePartnerGestures.fire(e, g, now);
            }
        }
    }

    /** Whether {@code t} lies in (from, to], or, after a wrap, in (from, end] or [wrapTo, to]. */
    static boolean due(double t, double from, double to, boolean wrapped, double wrapTo) {
        if (!wrapped) return t > from && t <= to;
        // For example, from 38, to 3 and wrapTo 0 fire t 39 and t 2, but not t 10.
        return t > from || (t >= wrapTo && t <= to);
    }

    /** The timeline an entry plays at {@code now}, or null while it plays none. */
    static Playing playing(Entry e, EmoteClip.Role role, double now) {
        EmoteSessionsClient.Session s = e.session;
        if (e.branch != null) {
            EmoteClip.Timeline b = role.branches().get(e.branch);
            // Branch time is clamped to 0..length, so the branch holds its last frame.
            if (b != null) return new Playing(b, Math.min(Math.max(0, now - e.branchStart), b.length()), 0, false);
        }
        // While playing but before playStart, no timeline shows, not even the wait loop.
        if (s.phase == S2C_EmoteSessionPacket.PHASE_PLAYING && now >= s.playStart) {
            double wrapTo = role.loop() == null ? 0 : role.loop().start();
            return new Playing(role.main(), role.tau(now - s.playStart), wrapTo, true);
        }
        if (s.phase != S2C_EmoteSessionPacket.PHASE_PLAYING && role.waitLoop() != null) {
            double start = s.waitStart == Long.MIN_VALUE ? e.firstSeen : s.waitStart;
            double len = role.waitLoop().length();
            // The double modulo keeps time in 0..len even before the start. For example, -3 with
            // len 40 gives 37.
            return new Playing(role.waitLoop(), ((now - start) % len + len) % len, 0, false);
        }
        return null;
    }

    // ---------- sampling ----------

    /** The pose channels of an entry at clock time {@code tick}, blended in and out. */
    public static Frame evaluate(Entry e, double tick, Entity entity, float partialTick) {
        Frame f = new Frame();
        EmoteClip.Emote def = e.def();
        EmoteClip.Role role = e.roleDef();
        if (def == null || role == null) return f;
        Playing p = playing(e, role, tick);
        if (p == null) return f;
        // The weight stays 0 until a tick has set shownSince.
        double in = Double.isNaN(e.shownSince) ? 0 : EmoteSampler.envelope(tick - e.shownSince, def.blendIn());
        double out = e.ending ? 1 - EmoteSampler.envelope(tick - e.endStart, def.blendOut()) : 1;
        // The weight is the smaller of the blend-in and blend-out, never below 0.
        f.w = Math.max(0, Math.min(in, out));
        EmoteClip.Timeline tl = p.timeline();
        for (int c = 0; c < EmoteClip.CHANNEL_COUNT; c++) {
            // Channels without a track stay 0.
            if (tl.hasTrack(c)) f.d[c] = tl.tracks()[c].sample(tl.defaultEase(), p.tau());
        }
        System.arraycopy(tl.tracked(), 0, f.tracked, 0, EmoteClip.PARTS);
        System.arraycopy(role.additive(), 0, f.additive, 0, EmoteClip.PARTS);
        for (EmoteClip.Drive d : role.drives()) {
            // Drives add on top of the sampled value and mark their part as tracked, even if the
            // timeline left it untracked.
            f.d[d.channel()] += drive(d.var(), e, entity, partialTick, tick) * d.gain();
            f.tracked[EmoteClip.partOf(d.channel())] = true;
        }
        return f;
    }

    /** A drive variable: the session bar (-1..1), or the look pitch / yaw against the body (degrees). */
    private static double drive(String var, Entry e, Entity entity, float partialTick, double now) {
        switch (var) {
            case "bar": return e.session.bar(now);
            case "look_pitch": return entity.getViewXRot(partialTick);
            case "look_yaw": {
                float body = entity instanceof LivingEntity le
                        ? Mth.rotLerp(partialTick, le.yBodyRotO, le.yBodyRot) : entity.getYRot();
                // Wrapped into -180..180, like the head-against-body yaw.
                return Mth.wrapDegrees(entity.getViewYRot(partialTick) - body);
            }
            default: return 0;
        }
    }

    /** The root sample {@link EmoteRoot} lays onto the body. */
    private static EmoteRoot.Sample root(LivingEntity body, float partialTick) {
        Entry e = ENTRIES.get(body.getId());
        if (e == null) return null;
        EmoteClip.Role role = e.roleDef();
        if (role == null) return null;
        Frame f = evaluate(e, EmoteClock.now(partialTick), body, partialTick);
        // No root sample while the root is untracked or the weight is zero.
        if (!f.tracked[EmoteClip.ROOT] || f.w <= 0) return null;
        double[] channels = new double[6];
        // Channels 18 through 23 are handed to EmoteRoot as the root's six values.
        System.arraycopy(f.d, 18, channels, 0, 6);
        return new EmoteRoot.Sample(f.w, channels, role.rootPivot());
    }
}
