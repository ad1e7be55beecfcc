package com.telvivel.mod.rig;

import com.telvivel.mod.combat.fx.WorldBossGiant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Timed gestures for the rig. A gesture is a short <i>timeline</i> of scheduled swings
 * that the renderer samples each frame to bend the trunk and drive the arms.
 *
 * <p>All times are client ticks, advanced by {@link #onClientTick}; {@link #now()} adds
 * the frame's partial tick for render-rate motion. A swing is never cut short by the
 * next: {@link #active} returns every live swing for the entity and the renderer layers
 * them. {@link #clear} drops an entity's swings.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class RigGestures {

    /** How far a drive carries past its target, as a share of the stroke. */
    static final float OVERSHOOT = 0.12f;
    /** How many ticks the torso response sits behind the arm. */
    static final float TORSO_LEAD = 1.5f;

    // The smash timeline, in ticks: haul (wind-up), fall (drive), buried (hold), heavy (recover).
    /** The haul: the raise before the slam. */
    public static final float SMASH_HAUL = 10f;
    /** The share of the haul spent climbing; the rest holds at the top. */
    public static final float SMASH_TOP_SHARE = 0.62f;
    /** The slam down. */
    public static final float SMASH_FALL = 3f;
    /** Rest on the fists, buried. */
    public static final float SMASH_BURIED = 4f;
    /** The loft home. */
    public static final float SMASH_HEAVY = 22f;
    /** Ticks from the smash's start to the impact: haul + fall. */
    public static final int SMASH_TO_IMPACT = Math.round(SMASH_HAUL + SMASH_FALL);
    private static final float SMASH_WIND = 14f;
    private static final float SMASH_FOLD = 30f;

    /** Gesture strength; scales the angles of every stroke. */
    public static float power = 5f;

    /** How a stroke treats the body. */
    public enum Style {
        /** A clean punch — wind up, drive the fist out, recover. */
        STRIKE,
        /** Take a hit — snapped away, then home. */
        FLINCH,
        /** A held shove-back. */
        PRESS,
        /** Lifted clear. */
        LIFT,
        /** Slammed down. */
        SLAM,
        /** Driven flat. */
        FACEPLANT,
        /** Brace into a held stance. */
        BRACE,
        /** A sustained cast from the body. */
        CHANNEL,
        /** Surge in and return. */
        HEADBUTT,
        /** One foot cracks down. */
        STOMP,
        /** Easing back and forth. */
        SWAY,
        /** Drawing in before a release. */
        GATHER,
        /** A straight jab with the trunk leaning in. */
        THRUST,
        /** Both hands cupped. */
        CUP,
        /** Two arms closing in. */
        CRUSH,
        /** Winding up, then slamming into the ground. */
        SMASH,
        /** The whole frame seizing. */
        CONVULSE,
        /** Burning — fold and a slow shake. */
        SCORCH,
        /** Locking up with a fine shake. */
        FREEZE,
        /** Folding at the spine. */
        CRUMPLE,
        /** A slow sway. */
        WOOZY,
        /** Knocked over. */
        KNOCKDOWN,
        /** Turned about. */
        SPIN,
        /** Drawn in. */
        COWER,
        /** A two-stage shake. */
        RATTLE,
        /** A held bow. */
        BOW,
        /** Rearing up, held at the apex. */
        REAR
    }

    /** What the victim does on being hit. */
    public enum Reaction {
        /** The plain flinch: snap back, settle. */
        SNAP(Style.FLINCH),
        /** A fast shake. */
        CONVULSE(Style.CONVULSE),
        /** Fold and a slow shake. */
        SCORCH(Style.SCORCH),
        /** Locks, holds, thaws. */
        FREEZE(Style.FREEZE),
        /** Going down. */
        CRUMPLE(Style.CRUMPLE),
        /** Wobbling. */
        WOOZY(Style.WOOZY),
        /** Hard fall. */
        KNOCKDOWN(Style.KNOCKDOWN),
        /** Turned about. */
        SPIN(Style.SPIN),
        /** Shrinks back. */
        COWER(Style.COWER),
        /** Shakes twice. */
        RATTLE(Style.RATTLE);

        final Style style;
        Reaction(Style style) { this.style = style; }
    }

    /**
     * One scheduled stroke: wind-up, drive, hold and recover phases in ticks, with the
     * wind-up ({@code back}) and drive ({@code forward}) extents in degrees.
     */
    public static final class Swing {
        final int side;          // arm side, ±1
        final int target;        // entity id of the target, or -1
        final float start;       // scheduled start, ticks — may be in the future for a follow-up
        final float windup;
        final float drive;
        final float hold;
        final float recover;
        final float back;        // wind-up extent, always positive
        final float forward;     // drive extent, always negative
        final boolean full;      // whole-body weight shift (steps)
        final Style style;       // how this stroke treats the body

        // Shape modifiers a Reaction stamps on (see shake/fold/turn setters). Zero means
        // the stroke is unshaped, so every modifier guards on it.
        private float extraHold;
        private float tremor;    // sinusoid amplitude, 0 = still
        private float tremorHz;
        private float foldDeg;   // held fold over the whole stroke, 0 = none
        private float spin;      // held turn over the whole stroke, 0 = none

        Swing(int side, int target, float start, float windup, float drive,
              float hold, float recover, float back, float forward, boolean full) {
            this(side, target, start, windup, drive, hold, recover, back, forward, full, Style.STRIKE);
        }

        Swing(int side, int target, float start, float windup, float drive,
              float hold, float recover, float back, float forward, boolean full, boolean react) {
            this(side, target, start, windup, drive, hold, recover, back, forward, full, react ? Style.FLINCH : Style.STRIKE);
        }

        Swing(int side, int target, float start, float windup, float drive,
              float hold, float recover, float back, float forward, boolean full, Style style) {
            this.side = side;
            this.target = target;
            this.start = start;
            this.full = full;
            this.style = style;
            // Each phase is at least one tick, except the hold, which may be zero. The easing
            // divides by windup, drive and recover, so these must stay non-zero.
            this.windup = Math.max(1f, windup);
            this.drive = Math.max(1f, drive);
            this.hold = Math.max(0f, hold);
            this.recover = Math.max(1f, recover);
            this.back = Math.abs(back);
            // Signs are fixed whatever the caller passes. Callers that give a positive forward,
            // such as press, lift and smash, still get a negative drive extent.
            this.forward = -Math.abs(forward);
        }

        /** Add a shake over the pose weight — see {@link #tremor()}. */
        Swing shake(float amplitude, float hz) {
            this.tremor = amplitude;
            this.tremorHz = hz;
            return this;
        }

        /** Add a held fold over the whole stroke — see {@link #fold()}. */
        Swing fold(float degrees) {
            this.foldDeg = degrees;
            return this;
        }

        /** Add a held turn over the whole stroke — see {@link #spin()}. */
        Swing turn(float degrees) {
            this.spin = degrees;
            return this;
        }

        public int side() {
            return side;
        }

        public int target() {
            return target;
        }

        /** Whether this stroke is a victim's response. */
        public boolean react() {
            return style == Style.FLINCH || style == Style.PRESS || style == Style.LIFT
                    || style == Style.SLAM || style == Style.FACEPLANT
                    || style == Style.CONVULSE || style == Style.SCORCH || style == Style.FREEZE
                    || style == Style.CRUMPLE || style == Style.WOOZY || style == Style.KNOCKDOWN
                    || style == Style.SPIN || style == Style.COWER || style == Style.RATTLE;
        }

        /**
         * The shake: a sinusoidal oscillation riding {@link #weight()}, so it lives while
         * the stroke does and settles with it. 0 for unshaped strokes.
         */
        public float tremor() {
            // The phase is (now − start) × tremorHz × π/10. At 20 client ticks a second that makes
            // tremorHz roughly cycles per second. For example, 7.5 gives a period of 20 / 7.5 ≈
            // 2.7 ticks. Both amplitude and rate must be positive, or the shake is off.
            if (tremor <= 0f || tremorHz <= 0f) return 0f;
            return tremor * weight() * (float) Math.sin((now() - start) * tremorHz * 0.3141592653589793);
        }

        /** The held fold in degrees, scaled by {@link #weight}. 0 for unfolded strokes. */
        public float fold() {
            return foldDeg <= 0f ? 0f : foldDeg * weight();
        }

        /** The held turn in degrees, signed by side and scaled by {@link #weight}. 0 for unturned strokes. */
        public float spin() {
            // The turn takes its sign from side, so alternating reaction sides turn the body
            // alternately left and right.
            return spin == 0f ? 0f : spin * side * weight();
        }

        /** Whether this stroke is a cast that involves the whole body. */
        public boolean cast() {
            return style == Style.BRACE || style == Style.CHANNEL || style == Style.HEADBUTT
                    || style == Style.STOMP || style == Style.SWAY || style == Style.GATHER
                    || style == Style.THRUST || style == Style.CUP || style == Style.CRUSH
                    || style == Style.SMASH || style == Style.BOW || style == Style.REAR;
        }

        public Style style() {
            return style;
        }

        /**
         * Stretch the hold of an in-progress stroke so it lasts at least {@code ticks}
         * more past now, instead of restarting its wind-up. Never ends it early.
         */
        void holdAtLeast(float ticks) {
            // own is how far into the hold the stroke already is. It is negative while still
            // winding up or driving. For example, 5 ticks into a 6-tick hold with ticks = 4 needs
            // 9 hold ticks, so extraHold becomes 3. extraHold only ever grows here.
            float own = now() - start - windup - drive;
            // The hold is stretched only when the request goes past the current end, so a repeat
            // never shortens a stroke.
            if (own + ticks > hold + extraHold) extraHold = own + ticks - hold;
        }

        float end() {
            return start + windup + drive + hold + extraHold + recover;
        }

        /** The trunk whip for this swing, capped by {@link #cap}. */
        public float angle(float lag) {
            // The inputs are scaled by power before capping. For example, a punch's back of 65 at
            // power 5 asks for 325 and is held to 100 × 1.35 = 135. The forward side asks for 600
            // and is held to 216.
            return curve(lag, cap(back * power, 100f), -cap(-forward * power, 160f));
        }

        /**
         * The trunk whip for a swing that must face something: the wind-up dips opposite
         * {@code theta}, the drive ends at it.
         */
        public float aimed(float lag, float theta) {
            // The wind-up dips to the side opposite theta, and a theta of zero is treated as
            // positive.
            float toward = theta < 0 ? -1f : 1f;
            return curve(lag, -toward * cap(back * power, 100f), theta);
        }

        /** The torso twist through the stroke, lagging the arm by {@link #TORSO_LEAD}. */
        public float twist(float lag) {
            return curve(lag - TORSO_LEAD,
                    -cap(0.36f * back * power, 40f), cap(0.36f * -forward * power, 48f));
        }

        /** The torso lean through the stroke, lagging the arm by {@link #TORSO_LEAD}. */
        public float lean(float lag) {
            return curve(lag - TORSO_LEAD, -cap(8f * power, 12f), cap(18f * power, 30f));
        }

        /** The trunk turn riding the lead arm, a fraction of the swing's range. */
        public float counter(float lag) {
            return curve(lag, -cap(0.30f * back * power, 45f), cap(0.45f * -forward * power, 70f));
        }

        /** The back foot's step for a whole-body stroke. 0 unless {@code full}. */
        public float stepBack(float lag) {
            // Only whole-body strokes step. The back foot pulls away on the wind-up and comes
            // forward on the drive, delayed like the torso.
            if (!full) return 0f;
            float shifted = lag - TORSO_LEAD;
            return curve(shifted, -cap(24f * power, 38f), cap(16f * power, 26f));
        }

        /** The front foot's step for a whole-body stroke. 0 unless {@code full}. */
        public float stepFront(float lag) {
            if (!full) return 0f;
            float shifted = lag - TORSO_LEAD;
            return curve(shifted, cap(18f * power, 30f), -cap(12f * power, 20f));
        }

        /**
         * Clamp an angle to {@code knee}, with the knee stretched up to 1.35× as
         * {@link #power} rises past 3.
         */
        private static float cap(float degrees, float knee) {
            // Headroom is 1 for power at or below 3 and grows by 0.175 per point above that. It
            // reaches the 1.35 ceiling at power 5, the default, so at default power a knee of 100
            // becomes 135.
            float headroom = Math.min(1.35f, Math.max(1f, 1f + (power - 3f) * 0.175f));
            return Math.min(degrees, knee * headroom);
        }

        /** The stroke's back-and-forward curve for non-strike styles; 0 for a strike. */
        public float reel(float lag) {
            if (style == Style.STRIKE) return 0f;
            return curve(lag, back, forward);
        }

        /** The strike's wrist turn: rises through the wind-up, drops through the drive. 0 for other styles. */
        public float hook() {
            if (style != Style.STRIKE) return 0f;
            float t = now() - start;
            if (t <= 0f) return 0f;
            if (t < windup) return easeInOut(t / windup);
            t -= windup;
            if (t < drive) return 1f - easeIn(t / drive) * 0.88f;
            t -= drive;
            if (t < hold + extraHold) return 0.12f;
            t -= hold + extraHold;
            if (t < recover) return 0.12f * (1f - easeInOut(t / recover));
            return 0f;
        }

        /**
         * A raise-and-slam's whole arc on one axis, −1 … +1: −1 with the fists raised,
         * +1 once they land, 0 at home.
         */
        public float smashArc() {
            if (style != Style.SMASH) return 0f;
            float t = now() - start;
            if (t <= 0f) return 0f;
            // For a smash's 10-tick haul, the fists climb for 6.2 ticks and hold at the top for 3.8.
            float rise = windup * SMASH_TOP_SHARE;
            if (t < rise) return -easeOut(t / rise);            // climbing high
            if (t < windup) return -1f;                         // raised and held a beat
            t -= windup;
            if (t < drive) return -1f + 2f * easeIn(t / drive); // slamming through
            t -= drive;
            float buried = hold + extraHold;
            if (t < buried) return 1f;                          // wedged in, buried
            t -= buried;
            if (t < recover) return 1f - easeIn(t / recover);   // loft home
            return 0f;
        }

        /**
         * The fist curl, 0 (open) … 1 (fist), for strikes and smashes: closes through the
         * wind-up, stays clenched through drive and hold, opens on the recover.
         */
        public float curl() {
            if (style != Style.STRIKE && style != Style.SMASH) return 0f;
            float t = now() - start;
            if (t <= 0f) return 0f;
            if (t < windup) return easeInOut(t / windup);       // closing to a fist as it cocks
            t -= windup;
            if (t < drive + hold) return 1f;                    // clenched through the strike
            t -= drive + hold;
            if (t < recover) return 1f - easeInOut(t / recover);
            return 0f;
        }

        /** 0 → 1 weight of the body behind the stroke: rises to the apex, holds, settles home. */
        public float weight() {
            // This shifts earlier by TORSO_LEAD, while twist, lean and the steps read later by the
            // same amount. So the body weight rises before the arm and the torso follows after it.
            float t = now() - start + TORSO_LEAD;     // the body answers a beat before the arm
            if (t <= 0f) return 0f;
            if (t < windup) return easeInOut(t / windup);
            t -= windup;
            // Weight includes extraHold, so a stance extended by holdAtLeast stays at full weight,
            // and so do the tremor, fold and spin riding on it.
            if (t < drive + hold + extraHold) return 1f;
            t -= drive + hold + extraHold;
            if (t < recover) return 1f - easeInOut(t / recover);
            return 0f;
        }

        /**
         * The shared stroke curve, read {@code lag} ticks behind now: eases out to
         * {@code a} on the wind-up, drives through to {@code b} with an overshoot, settles
         * through the hold, and eases home on the recover.
         */
        private float curve(float lag, float a, float b) {
            float hold = this.hold + extraHold;
            float t = now() - start - lag;
            // A negative or zero t covers strokes scheduled ahead, such as follow-ups, delayed
            // reactions and sway beats. It also covers the torso-lagged reads just after the
            // start.
            if (t <= 0f) return 0f;                                       // scheduled, not started
            if (t < windup) return a * easeOut(t / windup);               // cock back: ease off the rest
            t -= windup;
            // The overshoot is measured on the whole stroke from a to b. For example, a = 50 and b
            // = −120 give over = −20.4, so the drive peaks at −140.4. The hold then settles toward
            // −120 + 0.35 × (−20.4) ≈ −127.1.
            float over = (b - a) * OVERSHOOT;
            if (t < drive) return a + (b + over - a) * easeIn(t / drive);  // drive out and through
            t -= drive;
            float settle = b + over * 0.35f;                              // rebound just shy of the overshoot
            if (t < hold) {
                // Ease the rebound across the hold rather than springing back at once.
                float window = Math.max(1f, hold * 0.5f);
                // Over the first half of the hold (at least one tick), this runs from the full
                // overshoot down to 35% of it. The hold's last value then matches settle, which is
                // where the recover starts.
                return b + over * (1f - 0.65f * easeOut(Math.min(1f, t / window)));
            }
            t -= hold;
            // The recover starts from settle, not b, so the hand-off from the hold does not jump
            // when the hold is at least two ticks.
            if (t < recover) return settle * (1f - easeInOut(t / recover)); // ease the rest of the way home
            return 0f;
        }
    }

    /**
     * The smash arc of {@link Swing#smashArc()} for a smash started {@code sinceStart}
     * ticks ago with no extra hold.
     */
    public static float smashArc(float sinceStart) {
        if (sinceStart <= 0f) return 0f;
        // 6.2 is SMASH_HAUL × SMASH_TOP_SHARE (10 × 0.62). This static copy matches a live smash
        // only while that smash has no extra hold and uses the smash constants.
        float climb = 6.2f;
        if (sinceStart < climb) return -easeOut(sinceStart / climb);
        if (sinceStart < SMASH_HAUL) return -1f;
        float t = sinceStart - SMASH_HAUL;
        if (t < SMASH_FALL) return -1f + 2f * easeIn(t / SMASH_FALL);
        t -= SMASH_FALL;
        if (t < SMASH_BURIED) return 1f;
        t -= SMASH_BURIED;
        if (t < SMASH_HEAVY) return 1f - easeIn(t / SMASH_HEAVY);
        return 0f;
    }

    private static final Map<Integer, List<Swing>> ACTIVE = new HashMap<>();
    /** Whole client ticks, advanced in {@link #onClientTick}. */
    private static long ticks;

    /** While set, every gesture for a giant is suppressed. */
    private static boolean bystander;

    /**
     * The tick of the giant's last accepted gesture; a new one is only accepted
     * {@link #GIANT_GAP} ticks later.
     */
    private static long giantLast = Long.MIN_VALUE / 2;
    /**
     * This counts whole ticks. A giant may start at most one new gesture every 10 ticks, while
     * extensions of a held stance pass freely.
     */
    private static final int GIANT_GAP = 10;

    private RigGestures() {}

    /** The frame's partial tick, or 0 if it cannot be read. */
    public static float partial() {
        // Any failure reading the timer, for example before the client is fully set up, falls back
        // to a zero partial tick.
        try {
            return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    /** Client ticks plus the frame's partial tick. */
    public static float now() {
        return ticks + partial();
    }

    public static void bystander(boolean value) {
        bystander = value;
    }

    /**
     * Whether a gesture for {@code entityId} is refused. Only giants are gated: all of
     * them while {@link #bystander} is set, otherwise one new gesture per
     * {@link #GIANT_GAP} ticks.
     *
     * @param held a live stance is being extended — always allowed, and the clock is not reset
     */
    private static boolean berserk(int entityId, boolean held) {
        if (!WorldBossGiant.isGiantId(entityId)) return false;
        if (bystander) return true;
        if (held) return false;
        // A refused call leaves giantLast as it is, so only accepted gestures restart the gap.
        if (ticks - giantLast < GIANT_GAP) return true;
        // The slot is taken here, before add runs. A gesture that add later drops because a global
        // gesture owns the entity still uses up the giant's gap.
        giantLast = ticks;
        return false;
    }

    /**
     * A full punch: wind up, drive the fist out, and recover, with a whole-body step.
     * @param target the entity id punched, or {@code -1} to punch straight ahead
     */
    public static synchronized void punch(int entityId, int side, int duration, int target) {
        if (berserk(entityId, false)) return;
        // The four phase shares add to 1.0 (0.36 + 0.10 + 0.16 + 0.38). The punch therefore lasts
        // exactly total ticks, and never less than 20.
        float total = Math.max(20, duration);
        add(entityId, new Swing(side, target, now(),
                total * 0.36f, total * 0.10f, total * 0.16f, total * 0.38f, 65f, -120f, true));
    }

    /** {@link #punch(int, int, int, int)} aimed straight ahead. */
    public static void punch(int entityId, int side, int duration) {
        punch(entityId, side, duration, -1);
    }

    /**
     * Two punches, one per arm: the lead arm first, the other once the first has had
     * {@code total + 1} ticks. Clears any casts and strikes still running first.
     */
    public static synchronized void slash(int userId, int targetId, int duration, float gap, int leadSide) {
        if (berserk(userId, false)) return;
        int lead = leadSide >= 0 ? 1 : -1;

        List<Swing> held = ACTIVE.get(userId);
        // Held casts and strikes are removed first so the two punches do not layer on a lingering
        // stance or an earlier punch. Reactions are kept.
        if (held != null) held.removeIf(s -> s.style == Style.GATHER || s.style == Style.CUP
                || s.style == Style.CHANNEL || s.style == Style.SMASH || s.style == Style.THRUST
                || s.style == Style.BRACE || s.style == Style.STRIKE);

        // The duration is halved before the 20-tick floor applies. For example, 60 gives two
        // 30-tick punches, while 30 still gives 20 each.
        float total = Math.max(20f, duration * 0.5f);
        add(userId, new Swing(lead, targetId, now(), total * 0.36f, total * 0.10f, total * 0.16f, total * 0.38f, 65f, -120f, true));
        // The phase shares add to one, so total is the lead punch's full length. The second arm
        // starts one tick after the first finishes.
        add(userId, new Swing(-lead, targetId, now() + total + 1f, total * 0.36f, total * 0.10f, total * 0.16f, total * 0.38f, 65f, -120f, true));
    }

    /** {@link #slash} with the near arm leading. */
    public static void slash(int userId, int targetId, int duration) {
        slash(userId, targetId, duration, 0f, 1);
    }

    /** A quick, light jab with the {@code side} arm. */
    public static synchronized void jab(int entityId, int side, int target) {
        if (berserk(entityId, false)) return;
        add(entityId, new Swing(side, target, now(), 1.5f, 1.5f, 2f, 6f, 50f, -105f, false));
    }

    /** A flurry jab, {@code delay} ticks out. */
    public static synchronized void flurryJab(int entityId, int side, int target, float delay) {
        if (berserk(entityId, false)) return;
        add(entityId, new Swing(side, target, now() + delay, 1f, 1f, 1f, 4f, 30f, -95f, false));
    }

    /** The slow, heavy finisher with a whole-body step, {@code delay} ticks out. */
    public static synchronized void finisher(int entityId, int side, int target, float delay) {
        if (berserk(entityId, false)) return;
        add(entityId, new Swing(side, target, now() + delay, 4f, 2f, 6f, 12f, 80f, -130f, true));
    }

    /** The victim's flinch, {@code delay} ticks out. */
    public static synchronized void hit(int victimId, int attackerId, float power, float delay) {
        if (berserk(victimId, false)) return;
        addHit(victimId, attackerId, power, delay);
    }

    private static void addHit(int victimId, int attackerId, float power, float delay) {
        // Power is clamped to 0.2 … 2. Only power of 1 or more adds the whole-body step. For
        // example, p = 1 gives a 14-tick recover with back 32 and forward −12.
        float p = Math.max(0.2f, Math.min(2f, power));
        // Alternate the flinch side per victim.
        int side = REACT_FLIP.merge(Integer.valueOf(victimId), Integer.valueOf(1),
                (a, b) -> -a.intValue()).intValue() > 0 ? 1 : -1;
        add(victimId, new Swing(side, attackerId,
                now() + delay, 2f, 5f, 0f, 6f + 8f * p, 12f + 20f * p, -(4f + 8f * p), p >= 1f, true));
    }

    /** The last reaction side per victim, flipped on every hit. */
    private static final Map<Integer, Integer> REACT_FLIP = new HashMap<>();

    /**
     * A shaped response to an incoming hit, {@code delay} ticks out. {@code null} and
     * {@link Reaction#SNAP} fall back to {@link #hit}.
     */
    public static synchronized void react(int victimId, int attackerId, Reaction kind, float power, float delay) {
        // A null or SNAP reaction goes through hit, which does its own giant check, so the gate is
        // not applied twice.
        if (kind == null || kind == Reaction.SNAP) {
            hit(victimId, attackerId, power, delay);
            return;
        }
        if (berserk(victimId, false)) return;
        // This is the same clamp and side flip as addHit, so shaped and plain reactions share one
        // alternation per victim.
        float p = Math.max(0.2f, Math.min(2f, power));
        int side = REACT_FLIP.merge(Integer.valueOf(victimId), Integer.valueOf(1),
                (a, b) -> -a.intValue()).intValue() > 0 ? 1 : -1;
        float t = now() + delay;
        switch (kind) {
            case CONVULSE -> add(victimId, new Swing(side, attackerId, t,
                    1f, 3f, 10f, 9f, 5f + 6f * p, -(3f + 4f * p), false, Style.CONVULSE)
                    .shake(3.5f + 4.5f * p, 7.5f));
            case SCORCH -> add(victimId, new Swing(side, attackerId, t,
                    2f, 4f, 9f, 14f, 8f + 12f * p, -(3f + 5f * p), p >= 1f, Style.SCORCH)
                    .fold(10f + 12f * p).shake(1.6f, 3.2f));
            case FREEZE -> add(victimId, new Swing(side, attackerId, t,
                    2f, 3f, 18f, 12f, 7f + 10f * p, -(2f + 3f * p), false, Style.FREEZE)
                    .shake(1.1f, 11f));
            case CRUMPLE -> add(victimId, new Swing(side, attackerId, t,
                    2f, 4f, 7f, 18f, 4f + 6f * p, -(10f + 16f * p), true, Style.CRUMPLE)
                    .fold(16f + 20f * p));
            case WOOZY -> add(victimId, new Swing(side, attackerId, t,
                    5f, 6f, 16f, 14f, 6f + 7f * p, -(4f + 5f * p), false, Style.WOOZY)
                    .fold(6f + 7f * p).shake(4.5f + 3f * p, 0.9f));
            case KNOCKDOWN -> add(victimId, new Swing(side, attackerId, t,
                    2f, 3f, 8f, 22f, 12f + 16f * p, -(16f + 22f * p), true, Style.KNOCKDOWN)
                    .fold(8f + 10f * p));
            case SPIN -> add(victimId, new Swing(side, attackerId, t,
                    1f, 4f, 5f, 13f, 5f + 7f * p, -(4f + 6f * p), true, Style.SPIN)
                    .turn(40f + 70f * p));
            case COWER -> add(victimId, new Swing(side, attackerId, t,
                    4f, 5f, 16f, 16f, 9f + 11f * p, -(2f + 3f * p), false, Style.COWER)
                    .fold(14f + 16f * p).shake(1.2f, 2.1f));
            case RATTLE -> {
                add(victimId, new Swing(side, attackerId, t,
                        1f, 2f, 3f, 7f, 10f + 16f * p, -(6f + 9f * p), p >= 1f, Style.RATTLE));
                // The second shake starts 7 ticks in, on the opposite side, while the first (13
                // ticks long) is still recovering. The renderer layers the two.
                add(victimId, new Swing(-side, attackerId, t + 7f,
                        1f, 2f, 1f, 6f, 4f + 6f * p, -(2f + 3f * p), false, Style.RATTLE));
            }
            default -> addHit(victimId, attackerId, power, delay);
        }
    }

    /**
     * The still-live swing of {@code style} for {@code entityId}, if any — what lets a
     * re-cast extend a held stance instead of restarting its wind-up.
     */
    private static Swing liveOf(int entityId, Style style) {
        List<Swing> list = ACTIVE.get(entityId);
        if (list == null) return null;
        float t = now();
        // The check uses end(), which includes any extra hold, so a stance stretched by earlier
        // repeats still counts as live.
        for (Swing s : list) if (s.style == style && t <= s.end()) return s;
        return null;
    }

    /** PRESS: a held shove-back; a repeat while live extends the hold. */
    public static synchronized void press(int victimId, int attackerId, float strength) {
        Swing live = liveOf(victimId, Style.PRESS);
        // A live stance passes held = true, so extending it is allowed inside the giant gap and
        // does not reset the clock. Only a fresh stance is rate-limited.
        if (berserk(victimId, live != null)) return;
        if (live != null) { live.holdAtLeast(4f); return; }
        // Strength is clamped to 0.2 … 1.2, so the push ranges from 10.8 to 24.8 degrees.
        float mag = Math.max(0.2f, Math.min(1.2f, strength));
        float away = 8f + 14f * mag;
        add(victimId, new Swing(1, attackerId, now(), 4f, 2f, 8f, 9f, away, away * 0.9f, false, Style.PRESS));
    }

    /** LIFT: held clear for about {@code durationTicks}. */
    public static synchronized void lift(int victimId, int attackerId, float durationTicks) {
        if (berserk(victimId, false)) return;
        // The hold is the requested length less 12. The other phases add 16, so the lift lasts
        // about the request plus 4 ticks, with at least a 4-tick hold.
        add(victimId, new Swing(1, attackerId, now(), 8f, 2f, Math.max(4f, durationTicks - 12f), 6f, 12f, 11f, false, Style.LIFT));
    }

    /** SLAM: ends any lift and slams the victim down. */
    public static synchronized void slam(int victimId, int attackerId) {
        if (berserk(victimId, false)) return;
        List<Swing> held = ACTIVE.get(victimId);
        // Any lift is ended first so the slam is not layered over a held lift.
        if (held != null) held.removeIf(s -> s.style == Style.LIFT);
        add(victimId, new Swing(1, attackerId, now(), 2f, 2f, 2f, 6f, 30f, 26f, false, Style.SLAM));
    }

    /** FACEPLANT: driven flat, {@code delay} ticks out. */
    public static synchronized void faceplant(int victimId, int attackerId, float delay) {
        if (berserk(victimId, false)) return;
        add(victimId, new Swing(1, attackerId, now() + delay, 2f, 3f, 4f, 14f, 34f, 30f, false, Style.FACEPLANT));
    }

    /** BRACE: lean into a held stance; a repeat while live extends the hold. */
    public static synchronized void brace(int userId, int targetId, float strength) {
        Swing live = liveOf(userId, Style.BRACE);
        if (berserk(userId, live != null)) return;
        if (live != null) { live.holdAtLeast(4f); return; }
        float mag = Math.max(0.2f, Math.min(1.2f, strength));
        float lean = 5f + 7f * mag;
        add(userId, new Swing(1, targetId, now(), 4f, 2f, 8f, 8f, lean, lean * 0.9f, false, Style.BRACE));
    }

    /** CHANNEL: a sustained cast from the body, held for about {@code durationTicks}. */
    public static synchronized void channel(int userId, float durationTicks) {
        if (berserk(userId, false)) return;
        add(userId, new Swing(1, -1, now(), 6f, 2f, Math.max(4f, durationTicks - 14f), 8f, 10f, 10f, false, Style.CHANNEL));
    }

    /** HEADBUTT: the trunk surges forward into the contact and comes back. */
    public static synchronized void headbutt(int userId, int targetId, float delay) {
        if (berserk(userId, false)) return;
        add(userId, new Swing(1, targetId, now() + delay, 3f, 2f, 3f, 8f, 16f, 14f, false, Style.HEADBUTT));
    }

    /** STOMP: one foot crashed down at the beat. */
    public static synchronized void stomp(int userId, float delay) {
        if (berserk(userId, false)) return;
        add(userId, new Swing(1, -1, now() + delay, 3f, 2f, 2f, 8f, 26f, 22f, false, Style.STOMP));
    }

    /** GATHER: drawing in before a release; a repeat while live extends the hold. */
    public static synchronized void gather(int userId, int targetId, float strength) {
        Swing live = liveOf(userId, Style.GATHER);
        if (berserk(userId, live != null)) return;
        if (live != null) { live.holdAtLeast(3f); return; }   // held, not re-wound
        float mag = Math.max(0.2f, Math.min(1.2f, strength));
        float draw = 7f + 8f * mag;
        add(userId, new Swing(1, targetId, now(), 4f, 2f, 6f, 6f, draw, draw * 0.9f, false, Style.GATHER));
    }

    /** THRUST: a short, committed jab; ends any gather or cup it releases. */
    public static synchronized void thrust(int userId, int targetId, float delay) {
        if (berserk(userId, false)) return;
        List<Swing> held = ACTIVE.get(userId);
        // A thrust releases a gather or cup, so those are dropped rather than left to finish their
        // hold.
        if (held != null) held.removeIf(s -> s.style == Style.GATHER || s.style == Style.CUP);
        add(userId, new Swing(1, targetId, now() + delay, 2f, 2f, 3f, 9f, 14f, 12f, false, Style.THRUST));
    }

    /** CUP: both hands cupped; a repeat while live extends the hold. */
    public static synchronized void cup(int userId, int targetId, float strength) {
        Swing live = liveOf(userId, Style.CUP);
        if (berserk(userId, live != null)) return;
        if (live != null) { live.holdAtLeast(3f); return; }
        float mag = Math.max(0.2f, Math.min(1.2f, strength));
        float draw = 8f + 8f * mag;
        add(userId, new Swing(1, targetId, now(), 5f, 2f, 6f, 7f, draw, draw * 0.9f, false, Style.CUP));
    }

    /** CRUSH: two arms closing in; ends any channel or cup. */
    public static synchronized void crush(int userId, int targetId) {
        if (berserk(userId, false)) return;
        List<Swing> held = ACTIVE.get(userId);
        if (held != null) held.removeIf(s -> s.style == Style.CHANNEL || s.style == Style.CUP);
        add(userId, new Swing(1, targetId, now(), 2f, 2f, 4f, 10f, 20f, 18f, false, Style.CRUSH));
    }

    /** SMASH: wind up, then slam into the ground; replaces any gather, cup, channel or earlier smash. */
    public static synchronized void smash(int userId, int targetId, float delay) {
        if (berserk(userId, false)) return;
        List<Swing> held = ACTIVE.get(userId);
        // An earlier smash is removed too, so only one smash arc is live and the smashArc readers
        // see a single stroke.
        if (held != null) held.removeIf(s -> s.style == Style.GATHER || s.style == Style.CUP || s.style == Style.CHANNEL || s.style == Style.SMASH);
        add(userId, new Swing(1, targetId, now() + delay, SMASH_HAUL, SMASH_FALL, SMASH_BURIED, SMASH_HEAVY, 14f, 30f, false, Style.SMASH));
    }

    /** SWAY: {@code beats} alternating back-and-forth beats, {@code period} ticks apart. */
    public static synchronized void sway(int userId, int beats, float period) {
        if (berserk(userId, false)) return;
        for (int i = 0; i < beats; i++) {
            // Each beat's phases add to 1.25 × period while beats start one period apart, so every
            // beat overlaps the next by a quarter period. A beats value of 0 or less schedules
            // nothing.
            add(userId, new Swing(i % 2 == 0 ? 1 : -1, -1, now() + i * period, period * 0.45f, period * 0.30f, 0f, period * 0.50f, 9f, 8f, false, Style.SWAY));
        }
    }

    /** BOW: the trunk eases forward into a held bow, then settles home. */
    public static synchronized void bow(int userId, float ticks) {
        if (berserk(userId, false)) return;
        // The phase shares add to 1.0, so the bow lasts its given length, and at least 8 ticks.
        float t = Math.max(8f, ticks);
        add(userId, new Swing(1, -1, now(), t * 0.30f, t * 0.10f, t * 0.25f, t * 0.35f, 3f, 22f, false, Style.BOW));
    }

    /** REAR: the trunk eases back and up, held at the apex, then settles home. */
    public static synchronized void rearUp(int userId, float ticks) {
        if (berserk(userId, false)) return;
        float t = Math.max(8f, ticks);
        add(userId, new Swing(1, -1, now(), t * 0.30f, t * 0.10f, t * 0.25f, t * 0.35f, 4f, 20f, false, Style.REAR));
    }

    /** Schedule a swing, unless a global gesture owns the entity. */
    private static void add(int entityId, Swing swing) {
        // Swings for an entity that a global gesture owns are dropped, not queued, so nothing
        // builds up to replay later.
        if (GlobalGesture.owns(entityId)) return;
        ACTIVE.computeIfAbsent(entityId, k -> new ArrayList<>()).add(swing);
    }

    /** A copy of every scheduled swing for the entity. */
    static synchronized List<Swing> active(int entityId) {
        List<Swing> list = ACTIVE.get(entityId);
        // A copy is returned so the renderer can walk it outside the lock while ticks prune the
        // live list.
        return list != null && !list.isEmpty() ? new ArrayList<>(list) : List.of();
    }

    /** The largest {@link Swing#weight()} among {@code swings}. */
    static float weight(List<Swing> swings) {
        float w = 0f;
        for (Swing s : swings) w = Math.max(w, s.weight());
        return w;
    }

    /** {@code limit} stretched by power, as the swings' caps are. */
    static float torsoCeiling(float limit) {
        // This is the same headroom as Swing.cap, so torso limits scale with power the same way
        // the stroke angles do.
        float headroom = Math.min(1.35f, Math.max(1f, 1f + (power - 3f) * 0.175f));
        return limit * headroom;
    }

    static synchronized boolean anyActive(int entityId) {
        List<Swing> list = ACTIVE.get(entityId);
        return list != null && !list.isEmpty();
    }

    public static synchronized void clear(int entityId) {
        ACTIVE.remove(Integer.valueOf(entityId));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ticks++;
        PokemonRig.tick();
        GlobalGesture.tick();
        // The tick counter advances outside the lock. Only the sweep of the map shares the lock
        // with the synchronized schedulers and readers.
        synchronized (RigGestures.class) {
            float t = ticks;
            // Drop swings that finished more than two ticks ago, and emptied entries.
            ACTIVE.entrySet().removeIf(e -> {
                // The cutoff uses whole ticks without the partial tick, with two ticks of grace. A
                // swing is therefore kept until its curves have surely reached zero on every
                // frame.
                e.getValue().removeIf(s -> t > s.end() + 2f);
                return e.getValue().isEmpty();
            });
        }
        // Pose and stance pruning run every 40 ticks rather than every tick.
        if (ticks % 40L == 0L) {
            RigPose.prune();
            PokemonRig.pruneStances();
        }
    }

    /** Ease-out quadratic. */
    private static float easeOut(float f) {
        float g = 1f - f;
        return 1f - g * g;
    }

    private static float easeIn(float f) {
        return f * f * f;
    }

    private static float easeInOut(float f) {
        return f < 0.5f ? 2f * f * f : 1f - (float) Math.pow(-2f * f + 2f, 2.0) / 2f;
    }
}
