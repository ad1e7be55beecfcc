package com.telvivel.mod.emote;

import java.util.List;
import java.util.Map;

/**
 * Emote definitions and their timelines.
 *
 * <p>A {@link Role} is one posable body; an emote composes one or more roles,
 * each with a {@link Slot} describing where that body stands.
 */
public final class EmoteClip {

    private EmoteClip() {}

    /* ── channels ── */

    /** Animated channel names; the index is the channel id. */
    public static final String[] CHANNELS = {
        "head.rx", "head.ry", "head.rz",
        "body.rx", "body.ry", "body.rz",
        "right_arm.rx", "right_arm.ry", "right_arm.rz",
        "left_arm.rx", "left_arm.ry", "left_arm.rz",
        "right_leg.rx", "right_leg.ry", "right_leg.rz",
        "left_leg.rx", "left_leg.ry", "left_leg.rz",
        "root.tx", "root.ty", "root.tz",
        "root.rx", "root.ry", "root.rz",
    };

    public static final int HEAD = 0, BODY = 1, RIGHT_ARM = 2, LEFT_ARM = 3,
            RIGHT_LEG = 4, LEFT_LEG = 5, ROOT = 6, PARTS = 7;
    public static final String[] PART_NAMES =
            { "head", "body", "right_arm", "left_arm", "right_leg", "left_leg", "root" };
    /**
     * Must equal CHANNELS.length; partOf and per-channel arrays rely on 24.
     */
    public static final int CHANNEL_COUNT = 24;

    public static int channel(String name) {
        for (int i = 0; i < CHANNELS.length; i++) if (CHANNELS[i].equals(name)) return i;
        return -1;
    }

    public static int part(String name) {
        for (int i = 0; i < PART_NAMES.length; i++) if (PART_NAMES[i].equals(name)) return i;
        return -1;
    }

    /** Channels from 18 on belong to the root; the rest go three per body part. */
    public static int partOf(int channel) {
        // For example body.ry is channel 4, giving 4/3 = 1 = BODY.
        return channel >= 18 ? ROOT : channel / 3;
    }

    /* ── tracks ── */

    /** Keyframe times, values and per-key easing for one channel. */
    public record Track(double[] t, double[] v, int[] ease) {
        /**
         * tau is the time within the timeline; keys with no easing fall back to defaultEase.
         */
        public double sample(int defaultEase, double tau) {
            return EmoteSampler.sample(t, v, ease, defaultEase, tau);
        }
    }

    /** A timed effect cue. */
    public record Cue(double t, String fx, String at, String of, int dur,
                      Map<String, String> params, int index) {}

    /** A timed sound. */
    public record Sound(double t, String id, String at, float volume, float pitch,
                        Map<String, String> params) {}

    /**
     * A scene prop. {@code at} names an anchor ({@link EmoteAnchors});
     * {@code from}/{@code to} bound its live span, {@code offset}/{@code rot}/{@code scale}
     * are the static local transform, {@code tracks} animate it, and
     * {@code params} are passed to the prop.
     */
    public record Prop(String id, String at, double from, double to,
                       double[] offset, double[] rot, double scale,
                       Track[] tracks, Map<String, String> params) {
        /**
         * Index of each animated prop channel within tracks.
         */
        public static final int TX = 0, TY = 1, TZ = 2, RX = 3, RY = 4, RZ = 5, S = 6;
    }

    /** A timed gesture on a role's timeline. */
    public record Gesture(double t, String gesture, Map<String, String> params) {}

    /** {@code var} drives {@code channel} by {@code gain} times its value. */
    public record Drive(String var, int channel, double gain) {}

    /** Where a role stands relative to the slot centre, and its yaw. */
    public record Slot(double f, double r, double yaw) {}

    public record Music(String id, double start) {}

    public record Timeline(double length, int defaultEase, Track[] tracks,
                           boolean[] tracked, List<Cue> cues, List<Sound> sounds,
                           List<Prop> props, List<Gesture> gestures) {
        /**
         * Channel is a CHANNELS index; tracks holds null for channels with no keys.
         */
        public boolean hasTrack(int channel) { return tracks[channel] != null; }
    }

    /** The repeatable span of a role's main timeline. */
    public record Loop(double start, double end, int count) {}

    /**
     * One posable body. {@link #main} plays, with the loop span repeating when
     * present; {@link #waitLoop} and {@link #branches} are alternative timelines.
     */
    public record Role(String name, Slot slot, Timeline main, Loop loop,
                       Timeline waitLoop, Map<String, Timeline> branches,
                       double[] rootPivot, boolean[] additive, Music music,
                       List<Drive> drives) {
        /**
         * With a loop, the length includes the repeated span count times, computed by
         * EmoteSampler.
         */
        public double duration() {
            return loop == null ? main.length()
                    : EmoteSampler.duration(main.length(), true,
                            loop.start(), loop.end(), loop.count());
        }

        /**
         * Maps wall time since start to a timeline time, folding repeats of the loop span.
         */
        public double tau(double elapsed) {
            return loop == null
                    ? EmoteSampler.loopTau(main.length(), false, 0, 0, 0, elapsed)
                    : EmoteSampler.loopTau(main.length(), true,
                            loop.start(), loop.end(), loop.count(), elapsed);
        }
    }

    public record Group(int countdownTicks, List<Slot> slots, double line) {}

    public record Minigame(String type, double revealAt, int mashTicks, double gain) {}

    public record Partner(Slot slot, double maxHeight, double maxWidth) {}

    /**
     * One emote, normalised. {@link #role} resolves the body a requester or
     * member occupies.
     */
    public record Emote(String id, String name, String tier, String category, String kind,
                        String mechanic, String pack, String description, String howToGet,
                        String prompt,
                        int minParticipants, int maxParticipants,
                        boolean frontCamera, boolean hideHeld,
                        int blendIn, int blendOut, int alignTicks, int waitMax, int maxTicks,
                        boolean mobile, Group group, Minigame minigame, Partner partner,
                        double tagAt, Map<String, Role> roles) {

        /**
         * For {@code member}, prefers {@code member_<slotIndex>}; otherwise the
         * role by name, falling back to {@code starter}.
         */
        public Role role(String roleName, int slotIndex) {
            // Members get a slot-specific role when one is defined, e.g. member_2 for slot 2.
            if ("member".equals(roleName)) {
                Role exact = roles.get("member_" + slotIndex);
                if (exact != null) return exact;
            }
            Role role = roles.get(roleName);
            // May still return null when no starter role exists.
            return role != null ? role : roles.get("starter");
        }

        public boolean earned() {
            return "earned".equals(tier);
        }
    }

}
