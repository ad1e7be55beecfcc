package com.telvivel.mod.emote;

import com.telvivel.mod.emote.net.S2C_EmoteEventPacket;
import com.telvivel.mod.emote.net.S2C_EmoteMarkPacket;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * The client's index of the server's emote sessions and entity marks.
 *
 * <p>It answers "which sessions exist, who is in them, and where"; playback is driven by
 * {@link EmotePlayback}. Reception is bounded by the caps below, so malformed packets cannot grow
 * this state without limit.
 */
public final class EmoteSessionsClient {

    /** Hard cap on concurrently tracked sessions. */
    public static final int MAX_SESSIONS = 64;
    /** Hard cap on participants per session. */
    public static final int MAX_PARTICIPANTS = 32;
    /** Hard cap on tracked emote marks. */
    public static final int MAX_MARKS = 256;

    /** Everything the client knows about one session. Updated in place on each snapshot. */
    public static final class Session {
        public final int id;
        public String emoteId;
        public int phase;
        public long phaseStart;
        public long playStart;
        /** Start of the waiting phase; Long.MIN_VALUE until a snapshot sets it. */
        public long waitStart = Long.MIN_VALUE;
        public int waitTicks;
        public boolean canJoin;
        public List<S2C_EmoteSessionPacket.Participant> participants = List.of();
        /** Group seat per participant index (1..31); participants without a seat use their index. */
        public int[] slots = new int[0];
        public int partnerEntityId = -1;
        public Map<String, String> params = Map.of();
        public boolean ended;
        public int endReason;
        public long endTime;

        /** Outcomes of the last round by entity id; empty until one arrives. */
        public final Map<Integer, S2C_EmoteEventPacket.Outcome> outcomes = new HashMap<>();
        public long outcomeTime = -1;

        /** Mirror of the server bar, interpolated for display. */
        private double barFrom, barTo, barTime = Double.NaN;

        /** Clock tick at which this session was first seen. */
        long seenTick;

        Session(int id) {
            this.id = id;
        }

        public EmoteClip.Emote def() {
            return EmoteDefsClient.get(this.emoteId);
        }

        /** Index of the given entity in this session, or -1. */
        public int indexOf(int entityId) {
            for (int i = 0; i < this.participants.size(); i++)
                if (this.participants.get(i).entityId() == entityId)
                    return i;
            return -1;
        }

        /**
         * The group seat of participant {@code index}, or the index itself when it has no seat.
         */
        public int slotAt(int index) {
            // An index past either end of slots falls back to the index itself, so an empty slots
            // array maps every participant to its own position.
            return index >= 0 && index < this.slots.length ? this.slots[index] : index;
        }

        public S2C_EmoteSessionPacket.Participant participant(int index) {
            return index >= 0 && index < this.participants.size() ? this.participants.get(index) : null;
        }

        public S2C_EmoteSessionPacket.Participant byRole(String role) {
            if (role == null)
                return null;
            // A "member:<n>" role looks participants up by group seat; a suffix that is not a
            // number yields null rather than matching by name.
            if (role.startsWith("member:")) {
                try {
                    int slot = Integer.parseInt(role.substring("member:".length()));
                    for (int i = 0; i < this.participants.size(); i++)
                        if (slotAt(i) == slot)
                            return this.participants.get(i);
                } catch (NumberFormatException e) {
                    return null;
                }
                return null;
            }
            for (S2C_EmoteSessionPacket.Participant p : this.participants) {
                if (p.role()
                        .equals(role))
                    return p;
            }
            return null;
        }

        /** Bar in [-1, 1] at {@code now}, interpolated over two units towards the last value. */
        public double bar(double now) {
            if (Double.isNaN(this.barTime))
                return 0;
            // The fraction runs from 0 to 1 over two units of the clock; for example 1 unit after
            // a change from 0.2 to 0.6 the bar reads 0.4, and from 2 units on it stays at 0.6.
            double f = Math.max(0, Math.min(1, (now - this.barTime) / 2.0));
            return this.barFrom + (this.barTo - this.barFrom) * f;
        }

        void setBar(double now, int value) {
            // Starting from the currently displayed value, not the previous target, keeps the bar
            // from jumping when updates arrive faster than the two-unit glide.
            this.barFrom = bar(now);
            // The wire value is in hundredths and is clamped, so 150 becomes 1.0 and -40 becomes
            // -0.4.
            this.barTo = Math.max(-1, Math.min(1, value / 100.0));
            this.barTime = now;
        }

        /** True while the session is still waiting for its peer. */
        public boolean waiting() {
            return !this.ended && this.phase == S2C_EmoteSessionPacket.PHASE_WAITING;
        }
    }

    private static final Map<Integer, Session> SESSIONS = new LinkedHashMap<>();
    /** entity id -> mark id. */
    private static final Map<Integer, Integer> MARKS = new LinkedHashMap<>();

    private EmoteSessionsClient() {
    }

    public static Session get(int sessionId) {
        return SESSIONS.get(sessionId);
    }

    public static Collection<Session> all() {
        return SESSIONS.values();
    }

    // ---------- reception ----------

    static void accept(S2C_EmoteSessionPacket msg, double now) {
        // Op 1 ends a session; ending an unknown or already ended session is ignored, so repeated
        // end packets only reach playback once.
        if (msg.op() == S2C_EmoteSessionPacket.OP_END) {
            Session s = SESSIONS.get(msg.sessionId());
            if (s == null || s.ended)
                return;
            s.ended = true;
            s.endReason = msg.reason();
            s.endTime = msg.endTime();
            EmotePlayback.endSession(s, now);
            return;
        }
        S2C_EmoteSessionPacket.Snapshot snap = msg.snapshot();
        if (snap == null)
            return;
        Session s = SESSIONS.get(msg.sessionId());
        // An ended session with the same id is replaced by a fresh Session, so outcomes, bar and
        // waitStart from the earlier run are not carried over.
        if (s == null || s.ended) {
            // A restart with the same id, or a fresh session. Never reuse the old one's outcomes.
            if (s != null)
                SESSIONS.remove(s.id);
            s = new Session(msg.sessionId());
            s.seenTick = tick();
            // Room is made before the put, so the map never holds more than MAX_SESSIONS entries.
            evictFor(1);
            SESSIONS.put(s.id, s);
        }
        // The old participant list is kept so playback can compare who joined or left.
        List<S2C_EmoteSessionPacket.Participant> previous = s.participants;

        s.emoteId = snap.emoteId();
        s.phase = snap.phase();
        s.phaseStart = snap.phaseStart();
        s.playStart = snap.playStart();
        // waitStart is set only once per Session, from the first snapshot's phaseStart, whatever
        // phase that snapshot is in; later snapshots leave it alone.
        if (s.phase == S2C_EmoteSessionPacket.PHASE_WAITING && s.waitStart == Long.MIN_VALUE)
            s.waitStart = s.phaseStart;
        if (s.waitStart == Long.MIN_VALUE)
            s.waitStart = s.phaseStart;
        s.waitTicks = snap.waitTicks();
        s.canJoin = snap.canJoin();
        List<S2C_EmoteSessionPacket.Participant> list = snap.participants();
        // Extra participants beyond the cap are dropped from the tail; slots and participants stay
        // the same length.
        if (list.size() > MAX_PARTICIPANTS)
            list = list.subList(0, MAX_PARTICIPANTS);
        // Group seats arrive inside the role; they are split out into slots and the role becomes
        // plain "member".
        List<S2C_EmoteSessionPacket.Participant> normalized = new ArrayList<>(list.size());
        int[] slots = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            S2C_EmoteSessionPacket.Participant p = list.get(i);
            int slot = memberSlot(p.role());
            // A participant without a seat gets its own index as seat, which can coincide with a
            // real seat number held by another participant.
            slots[i] = slot > 0 ? slot : i;
            normalized.add(slot > 0
                    ? new S2C_EmoteSessionPacket.Participant(p.entityId(), "member", p.x(), p.y(), p.z(), p.yaw())
                    : p);
        }
        s.participants = List.copyOf(normalized);
        s.slots = slots;
        s.partnerEntityId = snap.partnerEntityId();
        s.params = java.util.Map.copyOf(snap.params());

        EmotePlayback.applySnapshot(s, previous, now);
    }

    /**
     * The seat in a {@code member_<slot>} role, or 0 when the role is not a group seat. Seats outside
     * 1..31 are rejected rather than trusted from the wire.
     */
    static int memberSlot(String role) {
        if (role == null || !role.startsWith("member_"))
            return 0;
        try {
            int slot = Integer.parseInt(role.substring("member_".length()));
            // Seat 0 and seats of MAX_PARTICIPANTS or more count as no seat, so a valid seat is
            // always 1..31.
            return slot >= 1 && slot < MAX_PARTICIPANTS ? slot : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void accept(S2C_EmoteEventPacket msg, double now) {
        Session s = SESSIONS.get(msg.sessionId());
        if (s == null)
            return;
        if (msg.kind() == S2C_EmoteEventPacket.KIND_BAR) {
            s.setBar(now, msg.bar());
            return;
        }
        // Outcomes are replaced, not merged: an entity missing from this round loses its old
        // outcome.
        s.outcomes.clear();
        for (S2C_EmoteEventPacket.Outcome o : msg.outcomes()) {
            // Duplicate entity ids overwrite one another, so the cap counts distinct entities.
            if (s.outcomes.size() >= MAX_PARTICIPANTS)
                break;
            s.outcomes.put(o.entityId(), o);
        }
        s.outcomeTime = msg.gameTime();
        EmotePlayback.onOutcome(s, now);
    }

    static void accept(S2C_EmoteMarkPacket msg) {
        if (msg.mark() == S2C_EmoteMarkPacket.MARK_NONE) {
            MARKS.remove(msg.entityId());
        } else {
            // Updating an existing entity never evicts; only a new entity at the cap does, and
            // insertion order keeps its original position.
            if (!MARKS.containsKey(msg.entityId()) && MARKS.size() >= MAX_MARKS) {
                // Bounded: drop the oldest mark rather than grow.
                Iterator<Integer> it = MARKS.keySet().iterator();
                it.next();
                it.remove();
            }
            MARKS.put(msg.entityId(), msg.mark());
        }
        // Playback effects are synced even for a removal of a mark that was never stored.
        EmoteFx.syncMark(msg.entityId(), msg.mark());
    }

    /** Mark id for an entity, 0 when none. */
    public static int mark(int entityId) {
        return MARKS.getOrDefault(entityId, 0);
    }

    public static Map<Integer, Integer> marks() {
        return MARKS;
    }

    // ---------- housekeeping ----------

    /** Expire ended sessions that no playback entry is bound to any more. */
    static void tick(double now) {
        // An ended session leaves the index only after its last entry has actually finished.
        SESSIONS.values()
                .removeIf(s -> s.ended && now - s.endTime > 60 && !EmotePlayback.anyBound(s));
    }

    private static void evictFor(int incoming) {
        while (SESSIONS.size() + incoming > MAX_SESSIONS) {
            // Evict something that has ended if possible; otherwise the oldest session.
            Session victim = null;
            // An ended session is preferred as victim; otherwise the first in insertion order, the
            // longest tracked, is dropped even if live.
            for (Session s : SESSIONS.values()) {
                if (s.ended) {
                    victim = s;
                    break;
                }
            }
            if (victim == null)
                victim = SESSIONS.values()
                        .iterator()
                        .next();
            SESSIONS.remove(victim.id);
            // Playback is told about every evicted session so no entry keeps pointing at a session
            // the index no longer has.
            EmotePlayback.dropSession(victim);
        }
    }

    /** The live session an entity participates in, or null. */
    public static Session liveSessionOf(int entityId) {
        for (Session s : SESSIONS.values()) {
            if (!s.ended && s.indexOf(entityId) >= 0)
                return s;
        }
        return null;
    }

    /** A copy of all known sessions. */
    public static List<Session> snapshotList() {
        return new ArrayList<>(SESSIONS.values());
    }

    /** Drop sessions that reference a removed entity, unless the local player is in them. */
    static void forgetEntity(int entityId) {
        List<Session> gone = new ArrayList<>();
        for (Session s : SESSIONS.values()) {
            if (s.indexOf(entityId) >= 0) {
                // Sessions the local player takes part in are kept.
                int index = s.indexOf(Minecraft.getInstance().player == null ? Integer.MIN_VALUE
                        : Minecraft.getInstance().player.getId());
                if (index >= 0)
                    continue;
                gone.add(s);
            }
        }
        // Removal happens after the loop; removing from SESSIONS while iterating its values would
        // fail.
        for (Session s : gone) {
            SESSIONS.remove(s.id);
            EmotePlayback.dropSession(s);
        }
        EmotePlayback.removeEntity(entityId);
    }

    static void clear() {
        SESSIONS.clear();
        MARKS.clear();
    }

    private static long tick() {
        Minecraft mc = Minecraft.getInstance();
        // Ticks are floored, and the clock is only read while a level is loaded; otherwise 0.
        return mc.level == null ? 0 : (long) Math.floor(EmoteClock.now());
    }
}
