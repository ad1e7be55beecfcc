package com.telvivel.mod.combat.fx;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.telvivel.mod.combat.fx.globalattack.GaCore;
import com.telvivel.mod.combat.fx.globalattack.GaCtx;
import com.telvivel.mod.combat.fx.globalattack.GaPalette;
import com.telvivel.mod.combat.fx.globalattack.GaQuads;
import com.telvivel.mod.combat.fx.globalattack.GaRing;
import com.telvivel.mod.combat.fx.globalattack.GaShared;
import com.telvivel.mod.combat.fx.globalattack.GaStream;
import com.telvivel.mod.combat.fx.globalattack.GaTarget;
import com.telvivel.mod.combat.fx.globalattack.GaType;
import com.telvivel.mod.rig.BodyVolume;
import com.telvivel.mod.rig.GlobalFocal;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigGestures;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

/** The world boss Global Attack on the client. Reads the {@code wbga|} and {@code wbgalate|} cues,
 *  drives the arena hooks, camera shake and sounds on the client tick, and records the fog and
 *  additive quad passes that the renderer replays.
 *
 *  <p><b>Clock.</b> Fired ticks run locally, one per client tick, and each fire cue corrects the
 *  clock: small errors are slewed in over the next ticks, larger ones jump. */
public final class GlobalAttackFx {

    public static final String PREFIX = "wbga|";
    public static final String LATE_PREFIX = "wbgalate|";

    public enum Beat { GATHER, HUSH, PULL, FORGE, CLENCH, RELEASE, AFTERMATH }

    public record Clock(boolean active, int ga, float tick, char mode,
                        String typeA, String typeB, int giantId, Beat beat) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Clock IDLE = new Clock(false, 0, -1, '-', null, null, -1, Beat.GATHER);

    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** One recorded frame's quad ceiling. */
    private static final int CAP = 3000;
    /** Sub-budgets for the target bodies, the locks and the residue. */
    private static final int CAP_TARGETS = 2000;
    private static final int CAP_LOCK = 600;
    private static final int CAP_RESIDUE = 400;

    private static final int LOCK_FULL = 15;
    private static final int LOCK_MIN = 8;
    /** Per-target cost of the minimal body tier. */
    private static final int MINIMAL = 14;

    /** Per-target cost of the trace tier. */
    private static final int TRACE = 6;
    private static final double END = 190;
    /** Once {@code tick} reaches this the attack is finished. */
    private static final double DROP = 240;
    private static final int ABORT_FADE = 10;
    /** Ticks over which the hooks return after an abort. */
    private static final int HOOK_RETURN = 20;

    // ── the three recorded passes: fog before, additive, fog after ───────────────
    private static final GaQuads FOG1 = new GaQuads();
    private static final GaQuads ADD = new GaQuads();
    private static final GaQuads FOG2 = new GaQuads();
    private static final GaQuads.Budget BUDGET = new GaQuads.Budget();
    private static final GaQuads.Budget SUB_TARGETS = new GaQuads.Budget();
    private static final GaQuads.Budget SUB_LOCK = new GaQuads.Budget();
    private static final GaQuads.Budget SUB_RESIDUE = new GaQuads.Budget();

    private static Attack attack;
    private static LastAttack last;
    /** The world position of the most recent cue; the arena origin falls back to it when no arena
     *  state is present. NaN until the first cue arrives. */
    private static double cueX = Double.NaN, cueY, cueZ;
    /** The configuration of the most recently read fired cue, used by late hits. */
    private record LastAttack(int ga, int arena, char mode,
                              String typeA, String typeB, int giantId) {}
    private static final List<Late> LATE = new ArrayList<>();
    private static int now;
    private static Level seenLevel;
    private static boolean disabled;
    private static boolean capLogged;

    private GlobalAttackFx() {}

    /** One live global attack. */
    private static final class Attack {
        final int ga;
        int arena;
        /** 'g' gather, 'f' fired, 'x' aborted. */
        char phase = 'g';
        char mode = 'n';
        String typeA, typeB;
        GaType a, b;
        int giantId = -1;
        int gatherStart, lastHeard;
        /** Ticks without a cue after which a gathering attack is dropped. */
        int duration = 40;
        /** Fired ticks, or NaN before fire. */
        double tick = Double.NaN, slew;
        /** The fired tick of the first fire cue seen. */
        double firstSeen = Double.NaN;
        /** Gather age when the fire arrived, or NaN if the gather was never seen. */
        double gatherAgeAtFire = Double.NaN;
        boolean gatherSeen;
        int abortAt = -1;
        double tickAtAbort;
        final LinkedHashMap<Integer, GaTarget> targets = new LinkedHashMap<>();
        List<GaTarget> order = List.of();
        boolean allocDirty = true;
        /** Rebuilt on membership change, not per frame. */
        final GaRing ring = new GaRing();
        boolean ringDirty = true;
        final List<GaStream> streams = new ArrayList<>();
        boolean streamsPicked;
        /** Smoothed core center and outward axis, with the previous tick's values for interpolation. */
        Vec3 cDraw, cPrev;
        Vec3 outDraw = UP, outPrev = UP;
        /** Values captured once at tick 120 and used from then on. */
        Vec3 c120, out120;
        /** The giant's heads at tick 120, or null when fewer than two. */
        List<Vec3> heads;
        boolean eruptKick, impactDone, flareDone, soundRumble, soundRise, soundBoom;
        SimpleSoundInstance rumble, rampage, rise;
        final List<SimpleSoundInstance> booms = new ArrayList<>();
        /** Types whose sky energy this attack has written; restored on finish. */
        final Set<String> touched = new HashSet<>();
        long seed;

        Attack(int ga) {
            this.ga = ga;
            this.seed = 753331L + ga * 1000003L;
        }

        /** Fired also covers an abort after fire. */
        boolean fired() { return phase == 'f' || phase == 'x' && !Double.isNaN(tick); }
        double t(float partial) { return abortAt >= 0 ? tickAtAbort : tick + partial; }
    }

    /** One late hit, drawn on its own from the core position captured for it. */
    private static final class Late {
        final int ga;
        final char mode;
        final GaType a, b;
        final GaTarget tg;
        final int start;
        final int giantId;
        /** The landing beat has already fired. */
        boolean landed;

        Late(int ga, char mode, GaType a, GaType b, GaTarget tg, int giantId) {
            this.ga = ga;
            this.mode = mode;
            this.a = a;
            this.b = b;
            this.tg = tg;
            this.start = now;
            this.giantId = giantId;
        }

        /** Starts at the release tick 120 and runs on from there. */
        double t(float partial) { return 120 + (now - start) + partial; }
    }

    public static void accept(String rawKey, double x, double y, double z, int duration) {
        if (disabled) return;
        cueX = x;
        cueY = y;
        cueZ = z;
        try {
            acceptInner(rawKey, duration);
        } catch (RuntimeException e) {
            LOGGER.warn("[TelviVel] world boss attack cue unreadable: {}", rawKey);
        }
    }

    /** Fields: [2] ga, [3] arena, [4] phase, [5] age, [6] mode, [7] typeA, [8] typeB, [9] giantId,
     *  [10] target count, then one field per target. */
    private static void acceptInner(String rawKey, int duration) {
        String[] t = rawKey.split("\\|");
        // Field 1 must parse as a number of at least 1, and fewer than 11 fields means no target
        // count, so either case drops the cue. A field that does not parse throws, and accept logs
        // the cue as unreadable.
        if (t.length < 11 || Integer.parseInt(t[1]) < 1) return;
        int ga = Integer.parseInt(t[2]);
        int arena = Integer.parseInt(t[3]);
        char phase = t[4].isEmpty() ? 'g' : t[4].charAt(0);
        int age = Integer.parseInt(t[5]);
        char mode = t[6].isEmpty() ? '-' : t[6].charAt(0);
        String typeA = type(t[7]);
        String typeB = type(t[8]);
        int giantId = Integer.parseInt(t[9]);
        int n = Integer.parseInt(t[10]);
        // While an arena is live, a cue stamped with another arena serial is ignored. Without a
        // live arena, any serial is accepted.
        if (WorldBossArenaState.live() && WorldBossArenaState.serial() != arena) return;

        Attack a = attack;
        // Attack ids only move forward. A cue for an older ga is dropped, and a newer ga finishes
        // the current attack so its sky values are restored before the new one writes.
        if (a != null && ga < a.ga) return;
        if (a != null && ga > a.ga) { finish(a); a = null; attack = null; }
        if (a == null) {
            // An abort with no known attack has nothing to abort.
            if (phase == 'x') return;
            a = new Attack(ga);
            attack = a;
        }
        a.arena = arena;
        a.lastHeard = now;
        a.duration = Math.max(1, duration);
        if (giantId >= 0) a.giantId = giantId;
        if (phase == 'x') { abort(a); return; }
        if (phase == 'g') {
            // Gather cues only move the gather start while still gathering; a late gather cue
            // after fire or abort must not rewind the ripples.
            if (a.phase == 'g') {
                a.gatherStart = now - age;
                a.gatherSeen = true;
            }
            return;
        }
        if (phase != 'f') return;
        if (a.phase == 'g') {
            a.gatherAgeAtFire = a.gatherSeen ? (double) (now - a.gatherStart) : Double.NaN;
            a.phase = 'f';
            a.tick = age;
            a.firstSeen = age;
        } else if (a.abortAt < 0) {
            // The fire cue's age is the authoritative fired tick. An error of up to 4 ticks goes
            // into slew and is absorbed at most one tick per client tick; a larger error jumps.
            // For example, local 50 and cue 53 gives slew 3, so the next three ticks advance by 2
            // each.
            double err = age - a.tick;
            if (Math.abs(err) <= 4) a.slew = err;
            else { a.tick = age; a.slew = 0; }
        }
        // Any mode other than d or o is normal; typeB is only resolved in duo mode.
        a.mode = (mode == 'd' || mode == 'o') ? mode : 'n';
        // Resolve the types only on change. If only the secondary type resolves, it becomes the primary.
        if (!Objects.equals(a.typeA, typeA) || !Objects.equals(a.typeB, typeB)) {
            a.typeA = typeA;
            a.typeB = typeB;
            a.a = GaType.of(typeA);
            a.b = a.mode == 'd' ? GaType.of(typeB) : null;
            // If only the secondary type resolves, it is promoted, so code that reads a.a can use
            // it without the other.
            if (a.a == null && a.b != null) { a.a = a.b; a.b = null; }
        }
        readTargets(a, t, n);
        last = new LastAttack(a.ga, a.arena, a.mode, a.typeA, a.typeB, a.giantId);
    }

    private static String type(String s) { return (s == null || s.isEmpty() || s.equals("-")) ? null : s.toLowerCase(Locale.ROOT); }

    /** Reads the target fields: eid, owner, feet x/y/z (x100), width/height (x10), the two
     *  result digits and the late flag. Targets not in the cue are dropped. */
    private static void readTargets(Attack a, String[] t, int n) {
        Set<Integer> seen = new HashSet<>();
        boolean changed = false;
        for (int i = 0; i < n && 11 + i < t.length; i++) {
            String[] f = t[11 + i].split(",");
            if (f.length < 9) continue;
            int eid = Integer.parseInt(f[0]);
            GaTarget tg = a.targets.get(eid);
            if (tg == null) {
                tg = new GaTarget(eid);
                tg.seed = a.seed * 131L + eid * 7919L;
                a.targets.put(eid, tg);
                changed = true;
            }
            tg.owner = Integer.parseInt(f[1]);
            Vec3 feet = new Vec3(Integer.parseInt(f[2]) / 100.0, Integer.parseInt(f[3]) / 100.0,
                    Integer.parseInt(f[4]) / 100.0);
            // While the entity is loaded its real position, set on the client tick, wins over the
            // cue's rounded position.
            if (!tg.loaded) tg.feet = feet;
            double w = Integer.parseInt(f[5]) / 10.0, h = Integer.parseInt(f[6]) / 10.0;
            // A width or height of 0 or less keeps the previous value.
            if (w > 0) tg.w = w;
            if (h > 0) tg.h = h;
            String m = f[7];
            // A missing or non-digit result digit becomes 4. The second digit falls back to the
            // first.
            int mA = m.length() >= 1 && Character.isDigit(m.charAt(0)) ? m.charAt(0) - '0' : 4;
            int mB = m.length() >= 2 && Character.isDigit(m.charAt(1)) ? m.charAt(1) - '0' : mA;
            boolean late = "1".equals(f[8]);
            // Only a new target, a late flag flip or a removal forces tier and ring rebuilds.
            // Position changes do not.
            if (tg.late != late) changed = true;
            tg.mA = mA;
            tg.mB = mB;
            tg.late = late;
            seen.add(eid);
        }
        // Targets absent from this cue are removed, which also marks the allocation dirty.
        if (a.targets.keySet().removeIf(id -> !seen.contains(id))) changed = true;
        if (changed) {
            a.allocDirty = true;
            a.ringDirty = true;
        }
    }

    /** A late hit. It takes its configuration from the live attack with the same ga, else from the
     *  last read one; with neither it is dropped. */
    public static void acceptLate(String rawKey, double x, double y, double z, int duration) {
        if (disabled) return;
        cueX = x;
        cueY = y;
        cueZ = z;
        try {
            String[] t = rawKey.split("\\|");
            if (t.length < 12 || Integer.parseInt(t[1]) < 1) return;
            int ga = Integer.parseInt(t[2]);
            int arena = Integer.parseInt(t[3]);
            if (WorldBossArenaState.live() && WorldBossArenaState.serial() != arena) return;
            LastAttack la = last;
            Attack a = attack;
            char mode;
            String typeA, typeB;
            int giantId;
            // The live attack is used only once its type has resolved.
            if (a != null && a.ga == ga && a.a != null) {
                mode = a.mode; typeA = a.typeA; typeB = a.typeB; giantId = a.giantId;
            } else if (la != null && la.ga == ga) {
                mode = la.mode; typeA = la.typeA; typeB = la.typeB; giantId = la.giantId;
            } else return;
            GaType ta = GaType.of(typeA);
            GaType tb = mode == 'd' ? GaType.of(typeB) : null;
            // A late hit whose primary type does not resolve is dropped.
            if (ta == null) return;
            int eid = Integer.parseInt(t[4]);
            GaTarget tg = new GaTarget(eid);
            tg.owner = Integer.parseInt(t[5]);
            tg.feet = new Vec3(Integer.parseInt(t[6]) / 100.0, Integer.parseInt(t[7]) / 100.0,
                    Integer.parseInt(t[8]) / 100.0);
            double w = Integer.parseInt(t[9]) / 10.0, h = Integer.parseInt(t[10]) / 10.0;
            if (w > 0) tg.w = w;
            if (h > 0) tg.h = h;
            String m = t[11];
            tg.mA = m.length() >= 1 && Character.isDigit(m.charAt(0)) ? m.charAt(0) - '0' : 4;
            tg.mB = m.length() >= 2 && Character.isDigit(m.charAt(1)) ? m.charAt(1) - '0' : tg.mA;
            // This is the same seed an Attack with this ga gives its target. It keeps a late hit's
            // visuals consistent with the main attack's.
            tg.seed = (753331L + ga * 1000003L) * 131L + eid * 7919L;
            tg.tier = 0;
            // The late list holds at most 65 entries; the oldest is evicted first.
            if (LATE.size() > 64) LATE.remove(0);
            LATE.add(new Late(ga, mode, ta, tb, tg, giantId));
        } catch (RuntimeException e) {
            LOGGER.warn("[TelviVel] world boss late hit unreadable: {}", rawKey);
        }
    }

    /** Marks a target of a fired attack (or a late hit) as fainted or endured, no earlier than tick 128. */
    public static void onResult(int ga, int eid, boolean fainted, boolean endured) {
        Attack a = attack;
        // A target not in the live attack is looked up among the late hits of the same ga.
        if (a != null && a.ga == ga && a.fired()) {
            GaTarget tg = a.targets.get(eid);
            if (tg != null) {
                // Results are stamped no earlier than the impact tick 128, so an early result
                // cannot show before the hit lands.
                double t = Math.max(128, a.t(0));
                if (fainted) tg.faintedAt = t;
                if (endured) tg.enduredAt = t;
                return;
            }
        }
        for (Late l : LATE) {
            if (l.ga == ga && l.tg.eid == eid) {
                double t = Math.max(128, l.t(0));
                if (fainted) l.tg.faintedAt = t;
                if (endured) l.tg.enduredAt = t;
            }
        }
    }

    public static Clock clock() {
        return clock(FxClock.subTick());
    }

    public static Clock clock(float partial) {
        Attack a = attack;
        // An aborted attack reports idle at once, even while its hooks are still easing back.
        if (a == null || a.abortAt >= 0) return IDLE;
        if (a.phase == 'g') return new Clock(true, a.ga, -1, '-', null, null, a.giantId, Beat.GATHER);
        if (a.phase != 'f' || Double.isNaN(a.tick)) return IDLE;
        float tick = (float) (a.tick + partial);
        if (tick >= DROP) return IDLE;
        // Beats by fired tick: 0-20 hush, 20-80 pull, 80-116 forge, 116-120 clench, 120-160
        // release, then aftermath until DROP.
        Beat beat = tick < 20 ? Beat.HUSH
                : tick < 80 ? Beat.PULL
                : tick < 116 ? Beat.FORGE
                : tick < 120 ? Beat.CLENCH
                : tick < 160 ? Beat.RELEASE : Beat.AFTERMATH;
        return new Clock(true, a.ga, tick, a.mode, a.typeA, a.mode == 'd' ? a.typeB : null, a.giantId, beat);
    }

    /** The core radius, scaled by the boss height and clamped to 0.6..3. */
    public static double coreRadius() {
        double h = WorldBossArenaState.boxH();
        // The negated test also treats NaN as missing.
        if (!(h > 0)) {
            Entity g = WorldBossGiant.current();
            h = g == null ? 14 : g.getBbHeight();
        }
        // For example, a height of 14 gives 0.085*14 = 1.19. The clamp is reached at heights of
        // about 7.1 and 35.3.
        return Math.max(0.6, Math.min(3.0, 0.085 * h));
    }

    public static void tick() {
        if (disabled) return;
        try { tickInner(); }
        catch (Throwable t) { standDown(t); }
    }

    private static void tickInner() {
        now++;
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        // A level change, including leaving the world, ends the attack and all late hits.
        // Otherwise sky values and sounds from the old level would leak into the new one.
        if (level != seenLevel) {
            seenLevel = level;
            if (attack != null) finish(attack);
            attack = null;
            LATE.clear();
        }
        if (level == null) return;

        Attack a = attack;
        if (a != null) {
            if (a.abortAt >= 0) {
                hooksAbort(a);
                // The attack stays alive for HOOK_RETURN ticks after an abort so hooksAbort can
                // ease the hooks back to neutral before finish resets them.
                if (now - a.abortAt > HOOK_RETURN) { finish(a); attack = null; }
            } else if (a.phase == 'g') {
                // A gathering attack that hears no cue for its cue duration (at least 1 tick) is
                // dropped.
                if (now - a.lastHeard > a.duration) { finish(a); attack = null; }
            } else if (a.phase == 'f') {
                // The clamp keeps each tick's advance between 0 and 2, so the clock never runs
                // backwards while slewing.
                double step = Math.max(-1, Math.min(1, a.slew));
                a.tick += 1 + step;
                a.slew -= step;
                // The attack ends at DROP (240), well after END (190). This lets residue (to 220)
                // and the drain fade (to 240) finish first.
                if (a.tick >= DROP) {
                    finish(a);
                    attack = null;
                } else tickFired(mc, level, a);
            }
        }
        LATE.removeIf(l -> tickLate(mc, level, l));
    }

    /** Everything of a fired attack that reads the world at the client tick. */
    private static void tickFired(Minecraft mc, Level level, Attack a) {
        double t = a.tick;
        // Requesting the body volume each tick keeps the giant's shape available to coreCenter.
        if (a.giantId >= 0) BodyVolume.want(a.giantId);
        Entity giant = a.giantId >= 0 ? level.getEntity(a.giantId) : null;
        for (GaTarget tg : a.targets.values()) {
            Entity e = level.getEntity(tg.eid);
            tg.loaded = e != null && !e.isRemoved();
            if (tg.loaded) tg.feet = e.position();
            tg.own = mc.player != null && tg.owner == mc.player.getId();
        }
        if (a.ringDirty) {
            List<double[]> ra = new ArrayList<>();
            GaCtx frame = frameOf(a, mc.gameRenderer.getMainCamera().getPosition(), 0);
            for (GaTarget tg : a.targets.values()) ra.add(new double[]{frame.radialOf(tg.feet), frame.azOf(tg.feet)});
            a.ring.build(ra);
            a.ringDirty = false;
        }
        if (a.allocDirty) allocate(a, mc.gameRenderer.getMainCamera().getPosition());
        anchor(a, giant, t);
        // Streams are picked once, at the start of the pull, from the camera position at that
        // moment.
        if (!a.streamsPicked && t >= 20) pickStreams(a, mc.gameRenderer.getMainCamera().getPosition());
        // The core, axis and heads are captured on the first tick at or after 120 and stay fixed
        // for the release.
        if (t >= 120 && a.c120 == null) {
            a.c120 = a.cDraw;
            a.out120 = a.outDraw;
            List<Vec3> heads = a.giantId >= 0 ? GlobalFocal.heads(a.giantId) : List.of();
            a.heads = heads.size() >= 2 ? List.copyOf(heads) : null;
        }
        hooks(a, t);
        camera(mc, a, t);
        sounds(mc, a, t, giant);
        if (!a.impactDone && t >= 128) {
            a.impactDone = true;
            // Reactions only when the impact tick was reached in time.
            if (t < 131) reactions(a);
        }
    }

    /** The core center and outward axis: the focal anchor pushed out past the body's surface, else a
     *  point above the giant. Null when neither is available. */
    private static Vec3[] coreCenter(int giantId, Entity giant, char mode) {
        GlobalFocal.Anchor an = giantId >= 0 ? GlobalFocal.anchor(giantId) : null;
        double H = WorldBossArenaState.boxH() > 0 ? WorldBossArenaState.boxH()
                : (giant == null ? 14 : giant.getBbHeight());
        Vec3 point, out;
        boolean cradled;
        if (an != null && an.live() && an.point() != null) {
            point = an.point();
            out = an.outward();
            cradled = an.cradled();
        } else if (giant != null) {
            point = giant.position().add(0, 1.08 * H, 0);
            out = UP;
            cradled = false;
        } else return null;
        double rcMode = coreRadius() * (mode == 'o' ? 1.25 : mode == 'd' ? 1.15 : 1.0);
        double dExit = -1;
        BodyVolume.Shape shape = giantId >= 0 ? BodyVolume.body(giantId) : null;
        if (shape != null) dExit = shape.extent(point.x, point.y, point.z, out.x, out.y, out.z, null);
        // With a body shape the core sits past the exit surface plus its radius and 0.25 margin. A
        // cradled anchor without a shape sits on the point itself.
        return new Vec3[]{point.add(out.scale(dExit > 0
                ? dExit + rcMode + 0.25
                : (cradled ? 0 : rcMode + 0.25))), out};
    }

    private static void anchor(Attack a, Entity giant, double t) {
        Vec3[] co = coreCenter(a.giantId, giant, a.mode);
        if (co == null) return;
        Vec3 c = co[0];
        Vec3 out = co[1];
        a.cPrev = a.cDraw;
        a.outPrev = a.outDraw;
        // A jump of more than 3 blocks snaps instead of smoothing.
        if (a.cDraw == null || a.cDraw.distanceTo(c) > 3.0) {
            a.cDraw = c;
            a.outDraw = out;
            a.cPrev = c;
            a.outPrev = out;
            return;
        }
        // The position moves 35% of the way to the new value each tick. The axis is renormalized
        // and replaced by the new axis if the blend nearly cancels out.
        a.cDraw = a.cDraw.add(c.subtract(a.cDraw).scale(0.35));
        Vec3 o = a.outDraw.add(out.subtract(a.outDraw).scale(0.35));
        a.outDraw = o.lengthSqr() < 1e-8 ? out : o.normalize();
    }

    // ── the global dials: each is a pure curve over the fired tick ───────────────

    private static double hushK(double t) {
        if (t < 20) return 1 - 0.85 * GaShared.ss(0, 20, t);
        if (t < 170) return 0.15;
        return 0.15 + 0.85 * GaShared.ss(170, 190, t);
    }

    private static double gainChosen(double t) {
        // 1.6 through the pull, a short extra 0.4 at the release, back to 1.0 after 160.
        double g = 1.0 + 0.6 * GaShared.ss(0, 20, t);
        // The release bump rises over 120-121 and falls over 121-126, adding up to 0.4.
        if (t >= 120 && t <= 126) g += 0.4 * GaShared.ss(120, 121, t) * (1 - GaShared.ss(121, 126, t));
        if (t > 160) g = GaShared.lerp(g, 1.0, GaShared.ss(160, 190, t));
        return g;
    }

    private static double gainOther(double t) {
        double g = 1.0 - 0.5 * GaShared.ss(0, 20, t);
        if (t > 160) g = GaShared.lerp(g, 1.0, GaShared.ss(160, 190, t));
        return g;
    }

    private static double drain(char mode, double t) {
        double d = (mode == 'o' ? 1.0 : 0.85) * GaShared.ss(20, 80, t);
        // The drain eases out over 160-240, so it reaches 0 exactly at DROP.
        if (t > 160) d *= 1.0 - GaShared.ss(160, 240, t);
        return d;
    }

    private static double hushDim(char mode, double t) {
        double h = 1 - 0.15 * GaShared.ss(0, 20, t);
        if (mode == 'o') h -= 0.1 * GaShared.ss(20, 80, t);
        if (t > 160) h = GaShared.lerp(h, 1.0, GaShared.ss(160, 190, t));
        return h;
    }

    private static double light(double t) {
        double l = 1 - 0.2 * GaShared.ss(0, 20, t);
        if (t > 160) l = GaShared.lerp(l, 1.0, GaShared.ss(160, 190, t));
        return l;
    }

    private static double auraMul(double t, double low) {
        if (t < 20) return 1 - (1 - low) * GaShared.ss(0, 20, t);
        if (t < 160) return low;
        return low + (1 - low) * GaShared.ss(160, 190, t);
    }

    /** Writes the absolute hook values for the fired tick. */
    private static void hooks(Attack a, double t) {
        if (t < END) {
            WorldBossConduits.gaHush((float) hushK(t));
            WorldBossConduits.gaSurge(new WorldBossConduits.GaSurgeView(a.ga, (float) t, a.mode, a.typeA, a.mode == 'd' && a.typeB != null ? a.typeB : "-"));
            WorldBossAura.globalAttack((float) auraMul(t, 0.5), (float) auraMul(t, 0.6));
        }
        if (!a.flareDone && t >= 120) {
            a.flareDone = true;
            if (t < 126) WorldBossAura.flare();
        }
        sky(a, t, 1.0);
    }

    /** The sky-energy values; {@code k} blends from neutral (0) to the full curve (1). */
    private static void sky(Attack a, double t, double k) {
        for (String chosen : chosen(a)) {
            a.touched.add(chosen);
            BossArenaSky.energyGain(chosen, (float) GaShared.lerp(1.0, gainChosen(t), k));
            BossArenaSky.drainEnergy(chosen, (float) (drain(a.mode, t) * k));
        }
        for (String other : others(a)) {
            a.touched.add(other);
            BossArenaSky.energyGain(other, (float) GaShared.lerp(1.0, gainOther(t), k));
        }
        BossArenaSky.hushDim((float) GaShared.lerp(1.0, hushDim(a.mode, t), k));
        BossArenaSky.lightFactor((float) GaShared.lerp(1.0, light(t), k));
    }

    /** The attack's own types; {@code typeB} only in duo mode and only when it differs. */
    private static List<String> chosen(Attack a) {
        List<String> out = new ArrayList<>(2);
        if (a.typeA != null) out.add(a.typeA);
        // Duo with two equal types writes that type once.
        if (a.mode == 'd' && a.typeB != null && !a.typeB.equals(a.typeA)) out.add(a.typeB);
        return out;
    }

    private static List<String> others(Attack a) {
        List<String> out = new ArrayList<>(2);
        List<String> chosen = chosen(a);
        String t1 = WorldBossArenaState.type1(), t2 = WorldBossArenaState.type2();
        if (t1 != null && !chosen.contains(t1)) out.add(t1);
        // Arena types already chosen by the attack are not also dimmed as others.
        if (t2 != null && !chosen.contains(t2) && !t2.equals(t1)) out.add(t2);
        return out;
    }

    /** After an abort, the hooks return from their values at the abort tick to neutral. */
    private static void hooksAbort(Attack a) {
        double r = GaShared.ss(0, HOOK_RETURN, now - a.abortAt);
        double t = a.tickAtAbort;
        // An abort before fire has no tick to return from, so the hooks are left untouched.
        if (Double.isNaN(t)) return;
        double k = 1 - r;
        WorldBossConduits.gaHush((float) GaShared.lerp(1.0, hushK(t), k));
        // The surge hook is pushed toward END as the return runs. An abort before 160 starts from
        // 160, so surgeT goes from max(t,160) to 190 as r goes from 0 to 1.
        double surgeT = Math.max(t, 160) + (END - Math.max(t, 160)) * r;
        if (t < END) WorldBossConduits.gaSurge(new WorldBossConduits.GaSurgeView(a.ga, (float) surgeT, a.mode, a.typeA, a.mode == 'd' && a.typeB != null ? a.typeB : "-"));
        WorldBossAura.globalAttack((float) GaShared.lerp(1.0, auraMul(t, 0.5), k),
                (float) GaShared.lerp(1.0, auraMul(t, 0.6), k));
        sky(a, t, k);
    }

    /** Restores every sky value this attack wrote and stops its sounds. */
    private static void finish(Attack a) {
        for (String type : a.touched) {
            BossArenaSky.energyGain(type, 1.0f);
            BossArenaSky.drainEnergy(type, 0.0f);
        }
        // hushDim and lightFactor are reset only if this attack wrote the sky or got past gather.
        // A gather that was dropped leaves them as another writer set them.
        if (!a.touched.isEmpty() || a.phase != 'g') {
            BossArenaSky.hushDim(1.0f);
            BossArenaSky.lightFactor(1.0f);
        }
        stopSounds(a);
    }

    private static void abort(Attack a) {
        if (a.abortAt >= 0) return;
        a.abortAt = now;
        a.tickAtAbort = a.phase == 'f' ? a.tick : Double.NaN;
        a.phase = 'x';
        stopSounds(a);
    }

    // ── streams ─────────────────────────────────────────────────────────────────

    private static void pickStreams(Attack a, Vec3 eye) {
        a.streamsPicked = true;
        a.streams.clear();
        if (a.a == null) return;
        if (a.mode == 'd' && a.b != null) {
            // Duo: five streams for the first type, four for the second.
            addStreams(a, a.a, a.typeA, 5, eye, 0);
            addStreams(a, a.b, a.typeB, 4, eye, 5);
        } else {
            // Overcharge uses 9 streams and normal uses 6.
            addStreams(a, a.a, a.typeA != null ? a.typeA : a.typeB, a.mode == 'o' ? 9 : 6, eye, 0);
        }
    }

    private static void addStreams(Attack a, GaType t, String key, int n, Vec3 eye, int seedBase) {
        // Sampled sky directions first; any missing ones are filled with clear fallback directions.
        List<Vec3> picks = new ArrayList<>();
        try { picks.addAll(BossArenaSky.sampleEnergy(key, n, 14.0, 10.0, 1.7)); }
        catch (RuntimeException e) {
            LOGGER.debug("[TelviVel] world boss stream sampling failed", e);
        }
        // The second arena type spreads its fallbacks over a 100 degree sector around its conduit.
        boolean sector = key.equals(WorldBossArenaState.type2());
        double az0 = conduitAzimuth(key);
        int missing = n - picks.size();
        List<Vec3> fallbacks = new ArrayList<>();
        for (int i = 0; i < missing; i++) {
            double az = sector
                    ? az0 - 50.0 + 100.0 * (i + 0.5) / Math.max(1, missing)
                    : az0 + 360.0 * i / Math.max(1, missing);
            // Alternating elevations of 16 and 28 degrees keep neighbouring fallbacks apart
            // vertically.
            double el = (i % 2 == 0) ? 16.0 : 28.0;
            Vec3 d = clearDirection(a, eye, az, el, picks, fallbacks);
            fallbacks.add(d);
        }
        int k = 0;
        // The stream index k runs through the picks and then the fallbacks, so every stream's seed
        // differs.
        for (Vec3 d : picks) a.streams.add(new GaStream(t, k, n, d, false, a.seed * 977L + seedBase + k++));
        for (Vec3 d : fallbacks) a.streams.add(new GaStream(t, k, n, d, true, a.seed * 977L + seedBase + k++));
    }

    /** Steps the azimuth in 14 degree increments until the direction clears the giant, seen from the
     *  eye, and stays apart from the directions already chosen; returns the last candidate otherwise. */
    private static Vec3 clearDirection(Attack a, Vec3 eye, double az, double el, List<Vec3> picks, List<Vec3> more) {
        // The giant's center for this test is a fixed point 74 above the arena origin, not the
        // live entity.
        Vec3 giant = new Vec3(ox() + 0.5, oy() + 74.0, oz() + 0.5);
        Vec3 g = giant.subtract(eye);
        double gd = g.length();
        Vec3 gdir = gd < 1e-6 ? UP : g.scale(1.0 / gd);
        // Angular half-size of the giant seen from the eye.
        double rho = Math.toDegrees(Math.atan2(8.5, Math.max(1e-6, gd)));
        // A candidate within 14 degrees of any chosen direction counts as not apart.
        double cosSep = Math.cos(Math.toRadians(14.0));
        Vec3 d = null;
        // 26 steps of 14 degrees cover 364 degrees, a full turn.
        for (int i = 0; i < 26; i++) {
            double azr = Math.toRadians(az + 14.0 * i);
            double elr = Math.toRadians(el);
            d = new Vec3(Math.sin(azr) * Math.cos(elr), Math.sin(elr), Math.cos(azr) * Math.cos(elr));
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, d.dot(gdir)))));
            boolean apart = true;
            for (Vec3 p : picks) if (p.dot(d) > cosSep) apart = false;
            for (Vec3 p : more) if (p.dot(d) > cosSep) apart = false;
            if (ang >= 1.7 * rho && apart) return d;
        }
        return d;
    }

    /** The declared conduit azimuth (degrees) for a type, or 0. */
    private static double conduitAzimuth(String type) {
        JsonObject layout = WorldBossArenaState.layout();
        try {
            if (layout == null || !layout.has("conduits")) return 0.0;
            JsonObject c = layout.getAsJsonObject("conduits").getAsJsonObject(type);
            if (c == null || !c.has("azimuth")) return 0.0;
            return c.get("azimuth").getAsDouble();
        } catch (RuntimeException e) { return 0.0; }
    }

    // ── target tiers ────────────────────────────────────────────────────────────

    private static int fullCost(Attack a) {
        // Without a resolved type, fixed costs of 44 (full) and 30 (lite) are used.
        if (a.a == null) return 44;
        if (a.mode == 'd' && a.b != null) return a.a.cost(2) + a.b.cost(2);
        return a.a.cost(a.mode == 'o' ? 1 : 0);
    }

    private static int liteCost(Attack a) {
        if (a.a == null) return 30;
        return a.a.cost(3);
    }

    /** Assigns the draw tiers (0 full, 1 lite, 2 minimal, 3 trace, 4 none) within the target budget. */
    private static void allocate(Attack a, Vec3 eye) {
        a.allocDirty = false;
        List<GaTarget> ts = new ArrayList<>();
        for (GaTarget tg : a.targets.values()) if (!tg.late) ts.add(tg);
        // Own targets first, then nearest to the eye.
        ts.sort(Comparator.comparing((GaTarget tg) -> !tg.own)
                .thenComparingDouble(tg -> tg.feet.distanceToSqr(eye)));
        // Ring index by azimuth around the arena.
        GaCtx frame = frameOf(a, eye, 0);
        List<GaTarget> az = new ArrayList<>(a.targets.values());
        az.sort(Comparator.comparingDouble(tg -> frame.azOf(tg.feet)));
        // The index is the target's position by azimuth. It is reassigned on each allocation, and
        // the body draw order and the head choice in sourceFor use it.
        for (int i = 0; i < az.size(); i++) az.get(i).index = i;

        int full = fullCost(a);
        // The lite cost is at least LOCK_FULL and never more than the full cost. When it is not
        // above MINIMAL, the lite tier is skipped.
        int lite = Math.min(full, Math.max(LOCK_FULL, liteCost(a)));
        // Own targets always draw in full and are paid first.
        int budget = CAP_TARGETS;
        int own = 0;
        for (GaTarget tg : ts) if (tg.own) { own++; budget -= full; }
        List<GaTarget> rest = ts.subList(own, ts.size());
        int n = rest.size();
        int f, l, m, tr;
        // Own targets can overspend the budget. The remainder is floored at 0 so the other targets
        // fall to trace or none instead of a negative count.
        if (budget < 0) budget = 0;
        // Allocation works in three regimes after own targets are paid at full cost. If even the
        // trace tier does not fit, only budget/TRACE targets get traces and the rest draw nothing.
        // If trace fits but minimal does not, targets are upgraded from trace to minimal with what
        // is left. Otherwise every target gets minimal, and the surplus buys full upgrades first,
        // then lite.
        if (n * TRACE > budget) {
            f = 0;
            l = 0;
            m = 0;
            tr = budget / TRACE;
        } else if (n * MINIMAL > budget) {
            f = 0;
            l = 0;
            // Worked example: 200 targets with a budget of 2000. Trace costs 1200 and minimal
            // would cost 2800, so m = 800/8 = 100 minimal and 100 trace.
            m = (budget - n * TRACE) / (MINIMAL - TRACE);
            tr = n - m;
        } else {
            int left = budget - n * MINIMAL;
            // Worked example: 20 targets, full 44, lite 30. left = 2000 - 280 = 1720, so f =
            // min(20, 1720/30) = 20 and everything draws in full.
            f = Math.min(n, left / Math.max(1, full - MINIMAL));
            left -= f * (full - MINIMAL);
            l = lite > MINIMAL ? Math.min(n - f, left / (lite - MINIMAL)) : 0;
            m = n - f - l;
            tr = 0;
        }
        for (int i = 0; i < own; i++) ts.get(i).tier = 0;
        // The rest list is in priority order, nearest first, so the nearest targets take the
        // richer tiers. Tier 4 draws nothing.
        for (int i = 0; i < n; i++) rest.get(i).tier = i < f ? 0 : i < f + l ? 1 : i < f + l + m ? 2 : i < f + l + m + tr ? 3 : 4;
        // Late targets never draw in the main pass; their Late entry draws them.
        for (GaTarget tg : a.targets.values()) if (tg.late) tg.tier = 4;
        a.order = List.copyOf(ts);
    }

    // ── arena origin; falls back to the last cue position when no arena state is present ──

    private static double ox() {
        // Without arena state, the origin is derived from the last cue position: 0.5 off on x and
        // z, and 67 below on y. The same 67 and 74 offsets are used for the fallback giant
        // position elsewhere.
        return (!WorldBossArenaState.present() && !Double.isNaN(cueX)) ? cueX - 0.5 : WorldBossArenaState.offsetX();
    }
    private static double oy() {
        return (!WorldBossArenaState.present() && !Double.isNaN(cueX)) ? cueY - 67.0 : WorldBossArenaState.offsetY();
    }
    private static double oz() {
        return (!WorldBossArenaState.present() && !Double.isNaN(cueX)) ? cueZ - 0.5 : WorldBossArenaState.offsetZ();
    }

    /** Horizontal distance from the arena axis. */
    private static double axisDistance(Vec3 p) {
        double dx = p.x - (ox() + 0.5);
        double dz = p.z - (oz() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ── camera ──────────────────────────────────────────────────────────────────

    private static void camera(Minecraft mc, Attack a, double t) {
        if (mc.player == null) return;
        double d = axisDistance(mc.player.position());
        // A held shake floor through the pull and forge, fading out with distance from the axis.
        if (t >= 20 && t < 116 && d < 48.0) {
            // The held shake floor rises to 0.22 by 80, to 0.3 by 116, and falls linearly to 0 at
            // 48 blocks from the axis.
            double floor = t < 80 ? 0.22 * GaShared.ss(20, 80, t)
                    : GaShared.lerp(0.22, 0.3, GaShared.ss(80, 116, t));
            FxEngine.holdTrauma((float) (floor * (1 - d / 48.0)));
        }
        if (!a.eruptKick && t >= 120) {
            a.eruptKick = true;
            // The eruption kick falls off with the square of distance: 0.45 on the axis and about
            // 0.34 at 32 blocks.
            if (t < 123 && d < 64.0) FxEngine.addTrauma((float) (0.45 * (1 - d / 64.0 * d / 64.0)));
        }
        // This runs before tickFired marks impactDone, so the kick fires on the same tick as the
        // reactions.
        if (t >= 128 && !a.impactDone && t < 131) impactKick(mc, a.order, a.mode);
    }

    private static void impactKick(Minecraft mc, List<GaTarget> targets, char mode) {
        boolean ownHit = false, ownWard = false;
        double nearest = Double.MAX_VALUE;
        for (GaTarget tg : targets) {
            if (tg.late) continue;
            boolean landed = GaTarget.lands(tg.mA) || (mode == 'd' && GaTarget.lands(tg.mB));
            if (tg.own) { if (landed) ownHit = true; else ownWard = true; }
            nearest = Math.min(nearest, mc.player.position().distanceTo(tg.feet));
        }
        // Own targets only get the nearest-target kick when none of them is present.
        if (ownHit) FxEngine.addTrauma(mode == 'd' || mode == 'o' ? 0.72f : 0.6f);
        else if (ownWard) FxEngine.addTrauma(0.12f);
        else if (nearest < 20) FxEngine.addTrauma((float) (0.30 * (1 - nearest / 20)));
    }

    // ── reactions ───────────────────────────────────────────────────────────────

    private static final float[] POWER = {0f, 0f, 0.7f, 0.9f, 1.2f, 1.5f, 1.7f};

    private static void reactions(Attack a) {
        for (GaTarget tg : a.targets.values()) if (!tg.late && tg.loaded) react(a.a, a.b, a.mode, tg, a.giantId);
    }

    /** The landing reaction. A duo reacts to the stronger landed side; duo and overcharge add 0.2. */
    private static void react(GaType ta, GaType tb, char mode, GaTarget tg, int giantId) {
        if (ta == null) return;
        GaType kind;
        int m;
        if (mode == 'd' && tb != null) {
            // Digits of 2 and up count as landed for the reaction. Ties in a duo go to the first
            // type.
            boolean la = tg.mA >= 2, lb = tg.mB >= 2;
            if (!la && !lb) return;
            if (la && (!lb || tg.mA >= tg.mB)) { kind = ta; m = tg.mA; }
            else { kind = tb; m = tg.mB; }
        } else {
            if (tg.mA < 2) return;
            kind = ta;
            m = tg.mA;
        }
        // The digit is clamped into the table's 0..6 range.
        float power = POWER[Math.max(0, Math.min(6, m))] + (mode == 'd' || mode == 'o' ? 0.2f : 0);
        RigGestures.react(tg.eid, giantId, kind.reaction, power, 0.0f);
    }

    // ── sounds ──────────────────────────────────────────────────────────────────

    private static boolean soundExists(SoundManager sm, ResourceLocation loc) {
        // A lookup failure counts as a missing sound.
        try { return sm.getSoundEvent(loc) != null; }
        catch (RuntimeException e) { return false; }
    }

    private static SimpleSoundInstance play(Minecraft mc, String name, Vec3 at, float volume, float pitch, long seed) {
        SoundManager sm = mc.getSoundManager();
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("telvivel", name);
        // A sound that is not registered returns null and is skipped, so callers null-check the
        // result.
        if (!soundExists(sm, loc)) return null;
        SimpleSoundInstance s = new SimpleSoundInstance(SoundEvent.createVariableRangeEvent(loc),
                SoundSource.HOSTILE, volume, pitch, RandomSource.create(seed), at.x, at.y, at.z);
        sm.play(s);
        return s;
    }

    private static void sounds(Minecraft mc, Attack a, double t, Entity giant) {
        Vec3 center = giant != null ? giant.position().add(0, giant.getBbHeight() * 0.5, 0)
                : new Vec3(ox() + 0.5, oy() + 74.0, oz() + 0.5);
        // Each sound plays only if the attack was seen before its beat and the beat is reached in time.
        boolean ahead = a.firstSeen < 20;
        if (!a.soundRumble && t >= 20) {
            a.soundRumble = true;
            if (ahead && t < 23) {
                a.rumble = play(mc, "worldboss.ga.rumble", center, 1.0f, 1.0f, a.seed);
                if (a.mode == 'd' || a.mode == 'o') a.rampage = play(mc, "worldboss.ga.rampage", center, 0.8f, 1.0f, a.seed + 1);
            }
        }
        if (!a.soundRise && t >= 80) {
            a.soundRise = true;
            if (a.firstSeen < 80 && t < 83) a.rise = play(mc, "worldboss.ga.rise", a.cDraw != null ? a.cDraw : center, 1.0f, 1.0f, a.seed + 2);
        }
        // The rise sound is cut at release so the boom replaces it.
        if (a.rise != null && t >= 120) {
            mc.getSoundManager().stop(a.rise);
            a.rise = null;
        }
        if (!a.soundBoom && t >= 128) {
            a.soundBoom = true;
            if (a.firstSeen < 128 && t < 131) {
                if (a.mode == 'd' && a.b != null) {
                    add(a.booms, play(mc, "worldboss.ga.boom", center, 0.75f, a.a.pitch, a.seed + 3));
                    add(a.booms, play(mc, "worldboss.ga.boom", center, 0.75f, a.b.pitch, a.seed + 4));
                } else if (a.a != null) add(a.booms, play(mc, "worldboss.ga.boom", center, 1.2f, a.a.pitch, a.seed + 3));
            }
        }
    }

    private static void add(List<SimpleSoundInstance> list, SimpleSoundInstance s) {
        if (s != null) list.add(s);
    }

    private static void stopSounds(Attack a) {
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        if (a.rumble != null) sm.stop(a.rumble);
        if (a.rampage != null) sm.stop(a.rampage);
        if (a.rise != null) sm.stop(a.rise);
        for (SimpleSoundInstance s : a.booms) sm.stop(s);
        a.rumble = a.rampage = a.rise = null;
        a.booms.clear();
    }

    // ── late hits ───────────────────────────────────────────────────────────────

    /** Returns true when the late hit is done. */
    private static boolean tickLate(Minecraft mc, Level level, Late l) {
        double te = l.t(0);
        Entity e = level.getEntity(l.tg.eid);
        l.tg.loaded = e != null && !e.isRemoved();
        if (l.tg.loaded) l.tg.feet = e.position();
        l.tg.own = mc.player != null && l.tg.owner == mc.player.getId();
        if (l.giantId >= 0) BodyVolume.want(l.giantId);
        if (l.tg.src == null) {
            // The source is captured once; without a core position the late hit is dropped.
            Vec3[] co = coreCenter(l.giantId, l.giantId >= 0 ? level.getEntity(l.giantId) : null, l.mode);
            // Returning true removes the late hit when no core position can be found on its first
            // tick.
            if (co == null) return true;
            l.tg.src = co[0];
        }
        // The landing fires once: the reaction needs the entity loaded, the shake needs a player,
        // and the boom always plays.
        if (!l.landed && te >= 128) {
            l.landed = true;
            if (l.tg.loaded) react(l.a, l.b, l.mode, l.tg, l.giantId);
            if (mc.player != null) impactKick(mc, List.of(l.tg), l.mode);
            Vec3 at = l.tg.center();
            play(mc, "worldboss.ga.boom", at, 0.6f, l.a.pitch,
                    l.tg.seed);
        }
        // A late hit lives 100 ticks from its start at 120, enough for the 128 landing and
        // residue.
        return te > 220;
    }

    // ── the renderer face ───────────────────────────────────────────────────────

    /** Records all three passes and replays the fog-before pass. */
    public static void renderFogBefore(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        // The recorded flag gates the other two replays. If recording fails or nothing is live,
        // render and renderFogAfter replay nothing instead of a stale frame.
        recorded = false;
        if (disabled || attack == null && LATE.isEmpty()) return;
        try {
            record(cam, camLeft, camUp, partialTick);
            recorded = true;
            FOG1.replay(fog, FxGeometry.viewMatrix());
        } catch (Throwable t) { standDown(t); }
    }

    private static boolean recorded;

    /** Replays the additive pass recorded by {@link #renderFogBefore}. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (!recorded) return;
        ADD.replay(buffer, FxGeometry.viewMatrix());
    }

    /** Replays the fog-after pass recorded by {@link #renderFogBefore}. */
    public static void renderFogAfter(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (recorded) FOG2.replay(fog, FxGeometry.viewMatrix());
        // Clearing the flag after the last pass means a frame that skips renderFogBefore replays
        // nothing.
        recorded = false;
    }

    private static void record(Vec3 cam, Vector3f left, Vector3f up, float partial) {
        // Up to three tries: when the cap is exceeded, first the residue is dropped, then the lite detail.
        boolean residue = true, lite = true;
        // The cap check runs the whole record again: first without residue, then also without lite
        // detail. If the third try still exceeds the cap, its capped output is kept.
        for (int pass = 0; pass < 3; pass++) {
            FOG1.reset();
            ADD.reset();
            FOG2.reset();
            BUDGET.reset(CAP);
            FOG1.budget = ADD.budget = FOG2.budget = BUDGET;
            drawAll(cam, left, up, partial, residue, lite);
            if (!BUDGET.exceeded) return;
            if (!capLogged) {
                capLogged = true;
                LOGGER.warn("[TelviVel] world boss attack held a frame at its quad cap");
            }
            if (residue) residue = false;
            else if (lite) lite = false;
            else return;
        }
    }

    private static GaCtx frameOf(Attack a, Vec3 cam, float partial) {
        return frameOf(a, a == null ? -1 : a.giantId, cam, partial);
    }

    /** The frame context, with or without a live attack. */
    private static GaCtx frameOf(Attack a, int giantId, Vec3 cam, float partial) {
        GaCtx c = new GaCtx();
        c.cam = cam;
        c.partial = partial;
        c.ox = ox();
        c.oy = oy();
        c.oz = oz();
        c.axisX = c.ox + 0.5;
        c.axisZ = c.oz + 0.5;
        if (a != null) {
            c.ga = a.ga;
            c.mode = a.mode;
            c.seed = a.seed;
        }
        c.giantId = giantId;
        Level level = Minecraft.getInstance().level;
        Entity giant = level != null && c.giantId >= 0 ? level.getEntity(c.giantId) : null;
        double H = WorldBossArenaState.boxH();
        if (!(H > 0)) H = giant == null ? 14.0 : giant.getBbHeight();
        c.H = H;
        c.boxW = WorldBossArenaState.boxW() > 0 ? WorldBossArenaState.boxW() : (giant == null ? 8.0 : giant.getBbWidth());
        if (giant != null) {
            c.giant = giant.getPosition(partial);
            float yaw = giant instanceof LivingEntity le ? le.yBodyRot : giant.getYRot();
            double r = Math.toRadians(yaw);
            // The facing is the horizontal unit vector for the body yaw.
            c.facing = new Vec3(-Math.sin(r), 0, Math.cos(r));
        }
        else c.giant = new Vec3(c.axisX, c.oy + 67.0, c.axisZ);
        // The crown line: the measured body top when it is higher than the box top.
        double top = c.giant.y + H;
        double measured = c.giantId >= 0 ? BodyVolume.top(c.giantId) : Double.NaN;
        // The crown uses the measured body top only when it is above the box top; NaN compares
        // false and falls back to the box top.
        c.crown = measured > top ? measured : top;
        c.rc = coreRadius();
        // Line widths scale with height relative to 14, never below 0.3.
        c.lineScale = Math.max(H / 14.0, 0.3);
        return c;
    }

    /** One full pass: the live attack, then the late hits. */
    private static void drawAll(Vec3 cam, Vector3f left, Vector3f up, float partial,
                                boolean residue, boolean lite) {
        Attack a = attack;
        if (a != null) {
            GaCtx c = frameOf(a, cam, partial);
            c.fogBefore = FOG1;
            c.add = ADD;
            c.fogAfter = FOG2;
            c.camLeft = left;
            c.camUp = up;
            // After an abort everything fades out over ABORT_FADE ticks.
            float fade = a.abortAt >= 0 ? Math.max(0, 1 - (now - a.abortAt + partial) / ABORT_FADE) : 1f;
            FOG1.alphaMul = ADD.alphaMul = FOG2.alphaMul = fade;
            // A gather aborted before fire has tickAtAbort NaN. It keeps drawing ripples frozen at
            // the abort age while it fades.
            if (fade > 0.003f) {
                // Gathering (or aborted before fire): the gather ripples, one every 30 ticks.
                if (a.phase == 'g' || a.abortAt >= 0 && Double.isNaN(a.tickAtAbort)) {
                    double age = (a.abortAt >= 0 ? a.abortAt : now) - a.gatherStart + (a.abortAt >= 0 ? 0 : partial);
                    c.t = -1;
                    // Ripples start every 30 ticks and each lasts 30 ticks, so at most the one
                    // started in the current window is drawn. For example, age 75 draws the ripple
                    // at age 15.
                    for (int i = (int) Math.floor(age / 30.0); i >= 0 && age - 30.0 * i < 30.0; i--) {
                        GaShared.ripple(c, age - 30.0 * i);
                    }
                } else if (!Double.isNaN(a.tick)) drawFired(c, a, partial, residue, lite);
            }
        }
        FOG1.alphaMul = ADD.alphaMul = FOG2.alphaMul = 1.0f;

        if (!LATE.isEmpty()) for (Late l : LATE) drawLate(cam, left, up, partial, l, residue);
    }

    /** The core at the fired tick; {@code factor} scales the core radius. */
    private static GaCore core(GaCtx c, Attack a, Vec3 center, Vec3 out, double factor, double t) {
        GaCore k = new GaCore();
        k.c = center;
        k.axis(out);
        double full = c.rc * factor;
        // Grows to 0.6 by 96 and to 1.0 by 112, holds to 116, then clenches to 0.82 by 120.
        double s;
        // Core scale: 0 until 80, 0.6 at 96, 1.0 from 112, down to 0.82 at 120 for the clench.
        if (t < 96) s = 0.6 * GaShared.ss(80, 96, t);
        else if (t < 112) s = GaShared.lerp(0.6, 1.0, GaShared.ss(96, 112, t));
        else if (t < 116) s = 1.0;
        else if (t < 120) s = GaShared.lerp(1.0, 0.82, GaShared.ss(116, 120, t));
        else s = 0.82;
        k.full = full;
        k.r = full * s;
        k.clench = GaShared.ss(116, 120, t);
        k.bright = 1.0 + 0.5 * k.clench * (t < 120 ? 1 : 0);
        // After release the core is a faint 0.3 that fades to 0 by 140.
        k.alpha = t < 120 ? 1.0
                : 0.3 * (1 - GaShared.ss(120, 140, t));
        k.grow = GaShared.ss(80, 112, t);
        k.overcharged = a.mode == 'o';
        k.seed = a.seed;
        k.t = t;
        return k;
    }

    private static void drawFired(GaCtx c, Attack a, float partial, boolean residue, boolean lite) {
        double t = a.t(partial);
        c.t = t;
        if (a.a == null) return;
        // The smoothed core, frozen at its tick-120 value from then on.
        Vec3 center = a.c120 != null && t >= 120 ? a.c120 : (a.cDraw == null ? c.giant.add(0, 1.08 * c.H, 0)
                : a.cPrev == null ? a.cDraw : a.cPrev.lerp(a.cDraw, partial));
        Vec3 out = a.out120 != null && t >= 120 ? a.out120 : a.outDraw;
        c.release = center;
        c.heads = a.heads;
        List<GaTarget> struck = new ArrayList<>();
        for (GaTarget tg : a.targets.values()) if (!tg.late) struck.add(tg);
        struck.sort(Comparator.comparingInt((GaTarget tg) -> tg.index));
        c.targets = struck;

        GaPalette pa = a.a.p;
        GaPalette pb = a.b != null ? a.b.p : null;

        // Gather ripples that were still running at fire carry on.
        if (!Double.isNaN(a.gatherAgeAtFire)) {
            // The gather age keeps counting from the fire moment, so ripples continue without a
            // jump.
            double age = a.gatherAgeAtFire + t;
            for (int i = (int) Math.floor(age / 30.0); i >= 0 && age - 30.0 * i < 30.0; i--) {
                double ra = age - 30.0 * i;
                // Only ripples already running at fire continue (ra - t is the ripple's age at
                // fire). Ripples that would have started after fire are not drawn.
                if (ra - t >= 0) GaShared.ripple(c, ra);
            }
        }
        GaShared.hushRing(c);
        if (t >= 22 && t < 104) {
            for (GaStream s : a.streams) {
                s.build(c, center, out);
                if (s.bloomA > 0.003) s.type.bloom(c, s, s.bloomA);
                if (s.visible()) s.type.stream(c, s, s.alpha);
            }
        }
        // Inflow from the conduit inlets, colored by the type that drives each inlet, and the climb from the feet.
        if (t >= 55 && t < 108) {
            double[] az = new double[8], lit = new double[8];
            String[] by = new String[8];
            int n = WorldBossConduits.gaInlets(az, lit, by);
            int[] col = new int[n], hot = new int[n];
            for (int i = 0; i < n; i++) {
                // An inlet is colored by the second type only when its driver names typeB; every
                // other inlet uses the first type.
                GaType ty = by[i] != null && pb != null && by[i].equals(a.typeB) ? a.b : a.a;
                col[i] = ty.p.core();
                hot[i] = ty.p.hot();
            }
            // The inflow radius is 45% of the box width, at least 1.5.
            double rf = Math.max(1.5, 0.45 * c.boxW);
            GaShared.inflow(c, az, lit, col, hot, n, rf);
            Vec3[] feet = feet(a);
            if (a.mode == 'd' && pb != null) GaShared.climb(c, center, feet, 6, new int[]{pa.core(), pb.core()}, new int[]{pa.hot(), pb.hot()}, rf);
            else GaShared.climb(c, center, feet, a.mode == 'o' ? 6 : 4, new int[]{pa.core()}, new int[]{pa.hot()}, rf);
        }
        GaShared.seed(c, center, c.rc, pa);
        if (t >= 80 && t < 140) drawCores(c, a, center, out, t);
        if (t >= 120 && t < 134) {
            GaCore k = core(c, a, center, out, a.mode == 'o' ? 1.25 : a.mode == 'd' ? 1.15 : 1.0, t);
            if (a.mode == 'd' && a.b != null) {
                Vec3 line = orbitLine(k, t);
                GaShared.eruptionShell(c, center, k.full, pa, pb, line);
                a.a.erupt(c, k, 0.6);
                a.b.erupt(c, k, 0.6);
            } else {
                GaShared.eruptionShell(c, center, k.full, pa, null, null);
                a.a.erupt(c, k, 1.0);
            }
        }
        // The carriers, faded out over 165..170.
        if (t >= 120 && t < 170) {
            // The carrier fade multiplies the current alpha, which may already be the abort fade.
            // The previous value is restored so the passes drawn after it are not dimmed.
            float keep = ADD.alphaMul;
            float carrierFade = (float) (keep * (1.0 - GaShared.ss(165, 170, t)));
            FOG2.alphaMul = FOG1.alphaMul = ADD.alphaMul = carrierFade;
            a.a.carrier(c, a.ring, 1.0);
            if (a.mode == 'd' && a.b != null) {
                a.b.carrier(c, a.ring, 0.5);
            }
            FOG2.alphaMul = FOG1.alphaMul = ADD.alphaMul = keep;
        }

        // The target bodies, by tier.
        if (t >= 120 && t < 190) {
            SUB_TARGETS.reset(CAP_TARGETS);
            setSub(SUB_TARGETS);
            for (GaTarget tg : a.order) {
                if (tg.late) continue;
                // Each target's source is captured once, at the first frame at or after release.
                if (tg.src == null && t >= 120) tg.src = sourceFor(c, a, tg, center);
                GaShared.drawTarget(c, a.mode, a.a, a.b, tg, lite);
            }
            setSub(null);
        }

        // The target locks; minimal locks once a full one no longer fits.
        if (t >= 86 && t < 124) {
            SUB_LOCK.reset(CAP_LOCK);
            setSub(SUB_LOCK);
            int used = 0;
            for (GaTarget tg : a.order) {
                if (tg.late) continue;
                // Switching to minimal locks when a full lock no longer fits lets more targets get
                // a lock. With 600 quads, 40 full locks use the whole budget, and later targets
                // get minimal only while 8 more still fit.
                boolean minimal = used + LOCK_FULL > CAP_LOCK;
                int cost = minimal ? LOCK_MIN : LOCK_FULL;
                if (used + cost > CAP_LOCK) break;
                GaShared.lock(c, tg, pa, a.mode == 'd' ? pb : null, minimal);
                used += cost;
            }
            setSub(null);
        }

        if (residue && t >= 128 && t < 220) {
            SUB_RESIDUE.reset(CAP_RESIDUE);
            setSub(SUB_RESIDUE);
            for (GaTarget tg : a.order) {
                // Residue scales down on lite targets and is skipped for minimal, trace and none.
                if (tg.late || tg.tier > 1) continue; // residue only on the full and lite tiers
                double density = tg.tier == 0 ? 1.0 : 0.5;
                if (a.mode == 'd' && a.b != null) {
                    if (GaTarget.lands(tg.mA)) a.a.residue(c, tg, 0.6 * density);
                    if (GaTarget.lands(tg.mB)) a.b.residue(c, tg, 0.6 * density);
                } else {
                    if (GaTarget.lands(tg.mA)) a.a.residue(c, tg, density);
                }
            }
            setSub(null);
        }
    }

    /** Points all three passes at one sub-budget, or at none. */
    private static void setSub(GaQuads.Budget sub) {
        FOG1.sub = sub;
        ADD.sub = sub;
        FOG2.sub = sub;
    }

    /** Both feet of the giant, each standing in for the other when missing; null when neither is known. */
    private static Vec3[] feet(Attack a) {
        if (a.giantId < 0) return null;
        Vec3 r = RigPose.part(a.giantId, PokemonRig.Role.FOOT_R);
        Vec3 l = RigPose.part(a.giantId, PokemonRig.Role.FOOT_L);
        if (r == null && l == null) return null;
        // A single known foot is used for both sides.
        return new Vec3[]{r != null ? r : l, l != null ? l : r};
    }

    /** A target's source: one of the heads, by ring index, when there are several and the route is
     *  neither ring nor from the ground; else the core center. */
    private static Vec3 sourceFor(GaCtx c, Attack a, GaTarget tg, Vec3 center) {
        if (a.heads != null && a.heads.size() >= 2 && a.a.route != GaType.Route.RING
                && a.a.route != GaType.Route.FROM_GROUND) {
            // Heads are assigned round-robin by ring index; floorMod keeps the index in range.
            return a.heads.get(Math.floorMod(tg.index, a.heads.size()));
        }
        return center;
    }

    /** The duo's orbit as an in-plane direction of the core. */
    private static Vec3 orbitLine(GaCore k, double t) { return k.inPlane(orbitAngle(t)); }

    /** The orbit angle speeds up quadratically from 80 to 110 and turns at a steady rate after. */
    private static double orbitAngle(double t) {
        // The angle speeds up from 0.12 to 0.5 rad per tick by 110, which matches the steady 0.5
        // rate after it. At 110 the angle is 3.6 + 5.7 = 9.3 rad.
        double x = Math.max(0, Math.min(t, 110.0) - 80.0);
        double ang = 0.12 * x + (0.19 * x * x) / 30.0;
        if (t > 110.0) ang += 0.5 * (t - 110.0);
        return ang;
    }

    /** The cores. A duo draws two orbiting cores that close in over 104..110 and fuse after 110. */
    private static void drawCores(GaCtx c, Attack a, Vec3 center, Vec3 out, double t) {
        if (a.mode == 'd' && a.b != null) {
            GaCore base = core(c, a, center, out, 1.0, t);
            double ang = orbitAngle(t);
            if (t < 110) {
                // The two duo cores orbit at 1.1 core radii, close to 0.25 over 104-110 and hold
                // there once fused.
                double orbit = ((t < 104 ? 1.1 : GaShared.lerp(1.1, 0.25,
                        GaShared.ss(104, 110, t))) * c.rc);
                for (int i = 0; i < 2; i++) {
                    Vec3 at = center.add(base.inPlane(ang + Math.PI * i).scale(orbit));
                    GaCore k = core(c, a, at, out, 0.8, t);
                    (i == 0 ? a.a : a.b).core(c, k);
                }
            } else {
                GaShared.fusion(c, center, c.rc, base.inPlane(ang),
                        a.a.p, a.b.p);
                for (int i = 0; i < 2; i++) {
                    Vec3 at = center.add(base.inPlane(ang + Math.PI * i).scale(0.25 * c.rc));
                    GaCore k = core(c, a, at, out, 0.9, t);
                    k.detail = 0.7;
                    (i == 0 ? a.a : a.b).core(c, k);
                }
            }
            return;
        }
        GaCore k = core(c, a, center, out, a.mode == 'o' ? 1.25 : 1.0, t);
        a.a.core(c, k);
        if (a.mode == 'o') a.a.overcharge(c, k);
    }

    /** One late hit: its target body from the captured source, then its residue. */
    private static void drawLate(Vec3 cam, Vector3f left, Vector3f up, float partial, Late l, boolean residue) {
        GaCtx c = frameOf(null, l.giantId, cam, partial);
        c.ga = l.ga;
        c.seed = l.tg.seed;
        c.mode = l.mode;
        c.fogBefore = FOG1;
        c.add = ADD;
        c.fogAfter = FOG2;
        c.camLeft = left;
        c.camUp = up;
        c.t = l.t(partial);
        // The release point is the captured source; without one the draw returns before any quad.
        c.release = l.tg.src == null ? c.giant : l.tg.src;
        c.targets = List.of(l.tg);
        // Nothing is drawn until a source has been captured.
        if (l.tg.src == null) return;
        GaShared.drawTarget(c, l.mode, l.a, l.b, l.tg, true);
        if (residue && c.t >= 128) {
            if (l.mode == 'd' && l.b != null) {
                if (GaTarget.lands(l.tg.mA)) l.a.residue(c, l.tg, 0.6);
                if (GaTarget.lands(l.tg.mB)) l.b.residue(c, l.tg, 0.6);
            } else if (GaTarget.lands(l.tg.mA)) l.a.residue(c, l.tg, 1.0);
        }
    }

    // ── bookkeeping ─────────────────────────────────────────────────────────────

    public static void clearAll() {
        if (attack != null) finish(attack);
        attack = null;
        last = null;
        LATE.clear();
        seenLevel = null;
        recorded = false;
        // Resetting the cue position makes the origin fall back to arena state until a new cue
        // arrives.
        cueX = Double.NaN;
    }

    private static void standDown(Throwable t) {
        // Any failure disables the effect until restart, since every entry point checks disabled
        // first; sky values are restored and sounds stopped.
        disabled = true;
        recorded = false;
        if (attack != null) finish(attack);
        attack = null;
        LATE.clear();
        LOGGER.error("[TelviVel] world boss attack FX disabled after an error", t);
    }
}
