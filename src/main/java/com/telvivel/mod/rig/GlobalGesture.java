package com.telvivel.mod.rig;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Bone;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.mod.combat.fx.GlobalAttackFx;
import com.telvivel.mod.combat.fx.WorldBossArenaState;
import com.telvivel.mod.combat.fx.WorldBossGiant;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role-based attack gesture layer: while the global attack clock runs for a
 * giant, its bones are posed from the {@link GlobalChoreo} channels of its
 * {@link GlobalPlans} variant; when the clock is lost the gesture holds its
 * tau and fades out over {@link #FADE} ticks.
 */
public final class GlobalGesture {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("TelviVel");

    // -- Tuning ------------------------------------------------------
    private static final double MAX_AIM = 150;
    private static final double ELBOW_MAX = 110;
    private static final double ARM_MAX = 160;   // clamp for the arm aim delta
    private static final int FADE = 10;          // gesture fade length in ticks

    private static final Map<Integer, GlobalGesture> LIVE = new ConcurrentHashMap<>();
    private static final Map<PokemonRig.RigMap, Map<String, Parts>> PARTS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static int ticks;
    private static Level seenLevel;
    private static volatile DumpRequest dump;
    private static volatile int warmFor = -1;
    private static volatile int warmUntil;

    // -- Instance state ----------------------------------------------

    final int entityId;
    final int ga;
    final char mode;                      // 'n', 'd', or 'o'
    final String typeA, typeB;
    final GlobalPlans.Variant variant;
    final GlobalChoreo.Keys keys;
    final int lead;                       // favored side: +1 right, -1 left
    final double gain;                    // mode gain
    final boolean spinOn;                 // floater spin
    final Map<String, Double> amps;       // group->amp (armsSlam replaces the "arms" group on slams)
    // Per-key direction cache; only main frames decide and store a sign.
    final Map<String, Integer> signs = new ConcurrentHashMap<>();
    final float tau0;               // anchor tau (above 2 the gesture fades in)
    volatile float tauTick;         // last clock tick seen while owned
    volatile int abortAt = -1;      // tick at which the gesture lost its clock
    volatile Vector3d floorSkin;    // arena floor point in skin space
    volatile double rcSkin;         // arena core radius in skin units

    private GlobalGesture(PixelmonEntity giant, GlobalAttackFx.Clock c) {
        this(giant.getId(), c.ga(), c.mode(), c.typeA(), c.typeB(),
                GlobalPlans.lookup(giant), c.tick());
    }

    /** Plain fields; truth comes from {@link GlobalPlans}/{@link GlobalChoreo}. */
    GlobalGesture(int entityId, int ga, char mode, String typeA, String typeB,
                  GlobalPlans.Variant variant, float tick) {
        this.entityId = entityId;
        this.ga = ga;
        this.mode = mode;
        this.typeA = typeA;
        // typeB is kept only in dual mode 'd'.
        this.typeB = mode == 'd' ? typeB : null;
        this.variant = variant;
        this.keys = GlobalChoreo.keysFor(variant.plan, mode, typeA, this.typeB);
        // An even ga leads with the right side, an odd ga with the left.
        this.lead = (ga & 1) == 0 ? 1 : -1;
        this.gain = GlobalChoreo.modeGain(mode);
        this.spinOn = variant.spin && "FLOATER".equals(variant.plan);
        Map<String, Double> a = new HashMap<>(variant.amps);
        // On slam keys, armsSlam replaces the arms amp when the variant defines it.
        if (keys.slam() && variant.amps.containsKey("armsSlam")) {
            a.put("arms", variant.amps.get("armsSlam"));
        }
        this.amps = a;
        this.tau0 = tick;
        this.tauTick = tick;
    }

    static GlobalGesture active(int entityId) { return LIVE.get(entityId); }

    /** True while a gesture is live for {@code entityId}. */
    public static boolean owns(int entityId) { return LIVE.containsKey(entityId); }

    /** The owning gesture's clock scale for {@code giant} (1 = normal),
     *  blended back to neutral across the fade. */
    public static float clockScale(Entity giant) {
        GlobalGesture g = giant == null ? null : LIVE.get(giant.getId());
        if (g == null) return 1;
        // gaClock gives the clock rate at the gesture's tau. During the fade it is blended
        // linearly back to 1 over FADE ticks.
        double s = GlobalChoreo.gaClock(g.tauTick);
        if (g.abortAt >= 0) {
            s += (1 - s) * Math.min(1.0, (ticks - g.abortAt) / (double) FADE);
        }
        return (float) s;
    }

    // -- Tick discovery and hygiene ----------------------------------

    /** Once per game tick: adopt new gestures and drop finished or abandoned ones. */
    static void tick() {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        // A level change drops every gesture and cached part set, because entity ids and rigs do
        // not carry over between levels.
        if (level != seenLevel) {
            seenLevel = level;
            LIVE.clear();
            PARTS.clear();
            GlobalFocal.clearAll();
        }
        if (level == null) return;
        if (ticks % 40 == 0) {
            GlobalFocal.prune();
        }

        GlobalAttackFx.Clock c = GlobalAttackFx.clock(0);
        // The gesture runs only outside GATHER and only for clock ticks in [0, 190).
        boolean running = c.active() && c.beat() != GlobalAttackFx.Beat.GATHER
                && c.tick() >= 0 && c.tick() < 190;
        if (running) {
            GlobalGesture cur = LIVE.get(c.giantId());
            // A new GA, or a new moment for an aborted gesture, re-anchors at the current tau.
            if (cur == null || cur.ga != c.ga() || cur.abortAt >= 0) {
                Entity e = level.getEntity(c.giantId());
                if (e instanceof PixelmonEntity giant && !giant.isRemoved()) {
                    // The other gesture layer is cleared so the two never pose the same giant at
                    // once.
                    RigGestures.clear(giant.getId());       // one layer at a time
                    LIVE.put(giant.getId(), new GlobalGesture(giant, c));
                }
            }
        }
        // Advance / retire. A gesture that loses its clock keeps advancing
        // locally and fades out over FADE ticks; a gone entity is dropped
        // straight away, and the moment's end removes it at once.
        Iterator<Map.Entry<Integer, GlobalGesture>> it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            GlobalGesture g = it.next().getValue();
            Entity e = level.getEntity(g.entityId);
            if (g.abortAt < 0) {
                boolean same = c.active() && c.beat() != GlobalAttackFx.Beat.GATHER
                        && c.ga() == g.ga && c.giantId() == g.entityId;
                // Reaching tick 190 while still owning the clock ends the gesture at once, with no
                // fade.
                if (same && c.tick() >= 190) { it.remove(); continue; }   // moment done - nothing to fade
                if (same && e != null && !e.isRemoved()) {
                    g.tauTick = c.tick();                                 // still owning - advance
                } else {
                    g.abortAt = ticks;                                    // dropped out - fade
                }
            }
            if (g.abortAt >= 0) {
                // After losing the clock, tau keeps advancing by one per tick so the motion
                // continues smoothly while it fades.
                g.tauTick += 1;
                // A removed or missing entity is dropped right away instead of waiting for the
                // fade.
                if (ticks - g.abortAt >= FADE || e == null || e.isRemoved()) it.remove();
            }
        }
    }

    /** Clock tau while live; otherwise the locally advanced tau. */
    private float tauAt(float partial) {
        if (abortAt < 0) {
            GlobalAttackFx.Clock c = GlobalAttackFx.clock(partial);
            if (c.active() && c.ga() == ga && c.giantId() == entityId) {
                return c.tick();
            }
        }
        return tauTick + partial;
    }

    /** Entry fade (when anchored after tau 2) times the abort fade-out. */
    private double fadeAt(float tau, float partial) {
        double f = 1;
        // A gesture anchored past tau 2 joined midway, so it ramps in over FADE ticks instead of
        // snapping in. For example, with tau0 = 50, tau 55 gives an entry fade of 0.5.
        if (tau0 > 2) f = Math.min(1, Math.max(0, (tau - tau0) / (double) FADE));
        if (abortAt >= 0) {
            // partial makes the fade-out smooth between ticks.
            f *= Math.max(0, 1 - (ticks - abortAt + partial) / (double) FADE);
        }
        return f;
    }

    // -- The per-frame application ------------------------------------

    /**
     * Apply this frame: rebuild matrices from {@code base}. Outside the
     * gesture's span, or when fully faded, {@code base} is returned as is.
     */
    Matrix4f[] apply(PokemonRig.RigMap rig, Mesh mesh, int meshIndex,
                     Matrix4f[] base, PokemonRig.Frame frame) {
        float tau = tauAt(frame.partial);
        double fade = fadeAt(tau, frame.partial);
        if (frame.main) {
            refreshUnits(frame);         // skin-space floor/core radius
        }

        if (dump != null && frame.main && meshIndex == 0) runDump(rig, mesh, base, frame);

        // The window (0, 190) matches the running test in tick().
        if (tau <= 0 || tau >= 190 || fade <= 0.0001) return base;
        Map<String, Object> ch = GlobalChoreo.sample(keys.keys(), tau);
        if (ch.isEmpty()) return base;

        Parts parts = parts(rig, mesh, meshIndex, variant);
        Pose pose = new Pose(this, signs, parts, base, mesh, frame.axesOf(rig),
                frame.main, gain * fade, fade, floorSkin, rcSkin);
        double spin = spinOn ? GlobalChoreo.spinAt(tau) * fade : 0;
        return pose.run(ch, tau, spin);
    }

    /** Floor point (arena anchor height, or 67 without an arena) and arena
     *  core radius, converted to skin space via the frame's pose scale. */
    private void refreshUnits(PokemonRig.Frame frame) {
        Entity self = frame.self;
        Vec3 at = self.getPosition(frame.partial);
        // Without an arena, the floor is taken as y = 67.
        double floorY = WorldBossArenaState.present()
                ? WorldBossArenaState.anchorY() : 67;
        Vector3f f = frame.toSkinPoint(new Vec3(at.x, floorY, at.z));
        if (f != null) floorSkin = new Vector3d(f.x, f.y, f.z);
        Vector3f sc = frame.pose.getScale(new Vector3f());
        double s = (Math.abs(sc.x) + Math.abs(sc.y) + Math.abs(sc.z)) / 3.0;
        // The core radius is converted to skin units by the mean absolute pose scale; near-zero
        // scales keep the previous value.
        if (s > 1e-6) rcSkin = GlobalAttackFx.coreRadius() / s;
    }

    // =====================================================================
    // Body contract (resolved once per rig+mesh+variant)
    // =====================================================================

    record LimbIdx(int side, int joint, int tip, int[] nodes,
                   Set<Integer> nodeSet, int elbow, int[] fold) {}

    record HeadIdx(int head, int[] neck, boolean primary) {}

    static final class Parts {
        final PokemonRig.RigMap rig;
        final Mesh mesh;
        final Map<String, Integer> index;
        final int n;
        final int head, chest, jaw;
        final int[] neck;
        final Map<Integer, LimbIdx> arms = new LinkedHashMap<>();        // side -> primary
        final Map<Integer, List<LimbIdx>> armsExtra = new HashMap<>();   // side -> extras
        final Map<Integer, LimbIdx> legs = new LinkedHashMap<>();
        final Map<Integer, LimbIdx> front = new LinkedHashMap<>();
        final Map<Integer, List<LimbIdx>> wings = new HashMap<>();
        final Map<Integer, List<LimbIdx>> fins = new HashMap<>();
        final int[][] tails;
        final int[] spine;
        final List<HeadIdx> heads = new ArrayList<>();
        final int[] pivot;
        final int[] chestSet;                 // chest subtree with its arms/wings, without legs (lean)
        final int[] headSet;
        final List<String> misses = new ArrayList<>();
        private final Map<Integer, int[]> subtrees = new ConcurrentHashMap<>();

        Parts(PokemonRig.RigMap rig, Mesh mesh, int meshIndex, GlobalPlans.Variant v) {
            this.rig = rig;
            this.mesh = mesh;
            this.index = PokemonRig.boneIndex(rig, mesh, meshIndex);
            this.n = mesh.bones().size();

            head = ix(v.head, "head");
            chest = ix(v.chest, "chest");
            jaw = ix(v.mouthBone, "mouth_bone");
            neck = ixs(v.neck, "neck");
            limb(arms, 1, v.armR, "arm_r");
            limb(arms, -1, v.armL, "arm_l");
            armsExtra.put(1, limbs(1, v.armsExtraR, "arms_extra_r"));
            armsExtra.put(-1, limbs(-1, v.armsExtraL, "arms_extra_l"));
            limb(legs, 1, v.legR, "leg_r");
            limb(legs, -1, v.legL, "leg_l");
            limb(front, 1, v.frontR, "front_r");
            limb(front, -1, v.frontL, "front_l");
            wings.put(1, limbs(1, v.wingsR, "wings_r"));
            wings.put(-1, limbs(-1, v.wingsL, "wings_l"));
            fins.put(1, limbs(1, v.finsR, "fins_r"));
            fins.put(-1, limbs(-1, v.finsL, "fins_l"));
            List<int[]> ts = new ArrayList<>();
            for (List<String> t : v.tails) {
                int[] chain = ixs(t, "tails");
                // Tail chains that resolve to fewer than two bones are dropped.
                if (chain.length >= 2) ts.add(chain);
            }
            tails = ts.toArray(new int[0][]);
            spine = ixs(v.spine, "spine");
            for (GlobalPlans.Head h : v.heads) {
                int hi = ix(h.head(), "heads");
                if (hi >= 0) heads.add(new HeadIdx(hi, ixs(h.neck(), "heads.neck"), h.primary()));
            }
            pivot = ixs(v.pivot, "pivot");

            // Chest set for LEAN: subtree(chest) plus arms/wings rooted in it,
            // minus every leg and front-limb node.
            Set<Integer> legSet = new HashSet<>();
            for (LimbIdx l : legs.values()) legSet.addAll(l.nodeSet());
            for (LimbIdx l : front.values()) legSet.addAll(l.nodeSet());
            if (chest >= 0) {
                Set<Integer> sub = new HashSet<>();
                for (int b : subtree(chest)) sub.add(b);
                for (LimbIdx a : arms.values()) if (sub.contains(a.joint())) sub.addAll(a.nodeSet());
                for (int s : new int[]{1, -1})
                    for (LimbIdx w : wings.get(s)) if (sub.contains(w.joint())) sub.addAll(w.nodeSet());
                // Leg and front-limb nodes are removed so the lean does not tip the legs that
                // stand on the floor.
                sub.removeAll(legSet);
                chestSet = sorted(sub);
            } else {
                chestSet = new int[0];
            }
            headSet = head >= 0 ? subtree(head) : new int[0];

        }

        String name(int b) {
            return b >= 0 && b < n ? mesh.bones().get(b).name() : "";
        }

        // -- resolution helpers -------------------------------------

        private int ix(String name, String role) {
            if (name == null) return -1;
            Integer b = index.get(name);
            if (b == null) { misses.add(role + ":" + name); return -1; }
            return b;
        }

        private int[] ixs(List<String> names, String role) {
            List<Integer> out = new ArrayList<>();
            for (String nm : names) {
                int b = ix(nm, role);
                if (b >= 0) out.add(b);
            }
            int[] a = new int[out.size()];
            for (int i = 0; i < a.length; i++) a[i] = out.get(i);
            return a;
        }

        int[] subtree(int b) {
            if (b < 0) return new int[0];
            return subtrees.computeIfAbsent(b, k -> {
                List<Integer> out = new ArrayList<>();
                for (String node : PokemonRig.subtree(rig, name(k))) {
                    Integer i = index.get(node);
                    if (i != null) out.add(i);
                }
                int[] a = new int[out.size()];
                for (int i = 0; i < a.length; i++) a[i] = out.get(i);
                return a;
            });
        }

        private void limb(Map<Integer, LimbIdx> into, int side, GlobalPlans.Limb l, String role) {
            LimbIdx li = limbOf(side, l, role);
            if (li != null) into.put(side, li);
        }

        private List<LimbIdx> limbs(int side, List<GlobalPlans.Limb> ls, String role) {
            List<LimbIdx> out = new ArrayList<>();
            for (GlobalPlans.Limb l : ls) {
                LimbIdx li = limbOf(side, l, role);
                if (li != null) out.add(li);
            }
            return out;
        }

        private LimbIdx limbOf(int side, GlobalPlans.Limb l, String role) {
            if (l == null) return null;
            int joint = ix(l.joint(), role);
            if (joint < 0) return null;
            Set<Integer> nodes = new HashSet<>();
            for (int b : subtree(joint)) nodes.add(b);
            for (String o : l.attach()) {
                Integer oi = index.get(o);
                if (oi != null) for (int b : subtree(oi)) nodes.add(b);
            }
            int tip = l.tip() == null ? -1 : index.getOrDefault(l.tip(), -1);
            if (tip < 0 && l.tip() != null) misses.add(role + ".tip:" + l.tip());
            int elbow = tip >= 0 ? elbowOf(joint, tip, nodes) : -1;
            int[] fold = new int[0];
            if (elbow >= 0) {
                Set<Integer> f = new HashSet<>();
                for (int b : subtree(elbow)) f.add(b);
                for (String o : l.attach()) {
                    Integer oi = index.get(o);
                    if (oi != null) for (int b : subtree(oi)) f.add(b);
                }
                // If the tip is not below the elbow, walk the hand up toward
                // the joint while it stays inside the limb and outside the
                // fold set, and fold that hand's subtree too.
                if (!f.contains(tip)) {
                    String hand = name(tip);
                    while (true) {
                        String par = rig.parent.get(hand);
                        Integer pi = par == null ? null : index.get(par);
                        // The walk stops at the joint, at a bone outside the limb, or at a bone
                        // already in the fold set.
                        if (pi == null || !nodes.contains(pi) || f.contains(pi)
                                || pi == joint) break;
                        hand = par;
                    }
                    Integer hi = index.get(hand);
                    if (hi != null) for (int b : subtree(hi)) f.add(b);
                }
                // The fold set is limited to the limb's own nodes.
                f.retainAll(nodes);
                fold = sorted(f);
            }
            return new LimbIdx(side, joint, tip, sorted(nodes),
                    Collections.unmodifiableSet(nodes), elbow, fold);
        }

        /** If tip descends from joint, the middle bone of the path between
         *  them; otherwise the first child of joint inside the limb that is
         *  not the tip; -1 if neither exists. */
        private int elbowOf(int joint, int tip, Set<Integer> nodes) {
            String jn = name(joint);
            List<String> path = new ArrayList<>();
            String c = rig.parent.get(name(tip));
            // The 12-step cap bounds the parent walk. A tip further than that from the joint falls
            // through to the first-child rule.
            while (c != null && !c.equals(jn) && path.size() < 12) {
                path.add(c);
                c = rig.parent.get(c);
            }
            if (c != null && c.equals(jn) && !path.isEmpty()) {
                // This picks the middle bone of the path from the tip up to the joint:
                // path[size/2], counting from just above the tip.
                Integer b = index.get(path.get(path.size() / 2));
                if (b != null) return b;
            }
            List<String> kids = rig.children.get(jn);
            if (kids != null) {
                for (String k : kids) {
                    Integer b = index.get(k);
                    if (b != null && nodes.contains(b) && b != tip) return b;
                }
            }
            return -1;
        }

        /** Greedy largest-subtree chain from root, restricted to {@code bones}. */
        List<Integer> chain(int root, Set<Integer> bones) {
            List<Integer> path = new ArrayList<>();
            path.add(root);
            int b = root;
            // The 64 guard bounds the walk. At each step the child with the largest subtree wins,
            // with ties going to the earlier child.
            for (int guard = 0; guard < 64; guard++) {
                List<String> kids = rig.children.get(name(b));
                int best = -1, bestN = -1;
                if (kids != null) {
                    for (String k : kids) {
                        Integer ki = index.get(k);
                        if (ki == null || !bones.contains(ki)) continue;
                        int sz = subtree(ki).length;
                        if (sz > bestN) { bestN = sz; best = ki; }
                    }
                }
                if (best < 0) break;
                path.add(best);
                b = best;
            }
            return path;
        }

        private static int[] sorted(Set<Integer> s) {
            int[] a = new int[s.size()];
            int i = 0;
            for (int b : s) a[i++] = b;
            Arrays.sort(a);
            return a;
        }
    }

    private static Parts parts(PokemonRig.RigMap rig, Mesh mesh, int meshIndex,
                               GlobalPlans.Variant v) {
        Map<String, Parts> per = PARTS.computeIfAbsent(rig, k -> new ConcurrentHashMap<>());
        // The variant identity keeps distinct variant objects with the same key apart.
        String key = meshIndex + "|" + v.key + "|" + System.identityHashCode(v);
        Parts p = per.get(key);
        if (p == null) {
            p = new Parts(rig, mesh, meshIndex, v);
            per.put(key, p);
            // Past 64 rigs the whole cache is cleared rather than evicted entry by entry. The part
            // set just built is still returned.
            if (PARTS.size() > 64) PARTS.clear();
        }
        return p;
    }

    // =====================================================================
    // The edit stack - one rotation op per channel; each op's direction is
    // chosen once per key against the pose that exists when it is first met.
    // =====================================================================

    static final class Pose {
        final GlobalGesture g;
        final Map<String, Integer> signs;
        final Parts P;
        final Matrix4f[] base;
        final List<Bone> bones;
        final Matrix4d[] D;
        final Vector3d[] J0;
        final Vector3d up, lat, fwd;
        final Vector3d gLean, gNod, gCurl, gRear;   // rotation goal directions
        final boolean main;
        final double gain;
        final double fade;
        final Vector3d floor;
        final double rc;
        final Map<String, Double> amps;
        final double pitchCap, hs, ls;
        final int lead;
        double armsAmpNow;
        final Map<String, Object> trace;      // optional diagnostic dump sink

        Pose(GlobalGesture g, Map<String, Integer> signs, Parts parts,
             Matrix4f[] base, Mesh mesh, PokemonRig.Axes axes, boolean main,
             double gain, double fade, Vector3d floor, double rc) {
            this(g, signs, parts, base, mesh, axes, main, gain, fade, floor, rc, null);
        }

        Pose(GlobalGesture g, Map<String, Integer> signs, Parts parts,
             Matrix4f[] base, Mesh mesh, PokemonRig.Axes axes, boolean main,
             double gain, double fade, Vector3d floor, double rc,
             Map<String, Object> trace) {
            this.g = g;
            this.signs = signs;
            this.P = parts;
            this.base = base;
            this.bones = mesh.bones();
            this.D = new Matrix4d[base.length];
            this.J0 = new Vector3d[base.length];
            this.up = vec(axes.up());
            this.lat = vec(axes.lateral());
            this.fwd = vec(axes.forward());
            // Goal directions in the rig's own frame: each signed rotation
            // picks the sense that swings its reference point toward these.
            this.gLean = new Vector3d(fwd).sub(new Vector3d(up).mul(0.5));
            this.gNod = new Vector3d(fwd).mul(0.5).sub(up);
            this.gCurl = new Vector3d(up).sub(new Vector3d(fwd).mul(0.5));
            this.gRear = new Vector3d(up).sub(new Vector3d(fwd).mul(0.5));
            this.main = main;
            this.gain = gain;
            this.fade = fade;
            this.floor = floor;
            this.rc = rc;
            this.amps = g.amps;
            this.pitchCap = g.variant.pitchCap;
            this.hs = g.variant.hs;
            this.ls = g.variant.ls;
            this.lead = g.lead;
            this.trace = trace;
        }

        private static Vector3d vec(Vector3f v) { return new Vector3d(v.x, v.y, v.z); }

        double amp(String group) {
            Double v = amps.get(group);
            return v == null ? 0 : v;
        }

        // -- Op primitives ------------------------------------------

        Matrix4d D(int b) {
            Matrix4d m = D[b];
            if (m == null) { m = new Matrix4d(); D[b] = m; }
            return m;
        }

        Vector3d J(int b) {
            // Returns null for out-of-range or absent bones. Every caller checks for null before
            // using the point as a pivot.
            if (b < 0 || b >= base.length || base[b] == null) return null;
            Vector3d j0 = J0[b];
            if (j0 == null) {
                Vector3f p = PokemonRig.jointPosition(base[b], bones.get(b));
                j0 = new Vector3d(p.x, p.y, p.z);
                J0[b] = j0;
            }
            Matrix4d m = D[b];
            // Joint positions come from base once, are cached in J0, and are then moved through
            // the current running edit D.
            return m == null ? new Vector3d(j0) : m.transformPosition(new Vector3d(j0));
        }

        /** Left-multiply {@code M} onto each bone's running edit;
         *  invalid/absent bones are skipped. */
        void turn(int[] set, Matrix4d M) {
            for (int b : set) {
                if (b >= 0 && b < base.length && base[b] != null) {
                    // Pre-multiplication stacks edits in application order: later ops act on the
                    // already edited pose, and J() reports positions after all earlier edits.
                    D[b] = new Matrix4d(M).mul(D(b));
                }
            }
        }

        /** Rotation of {@code deg} about {@code axis} through point {@code p}. */
        static Matrix4d rot(Vector3d p, Vector3d axis, double deg) {
            Vector3d a = new Vector3d(axis);
            double l = a.length();
            // A near-zero axis yields the identity matrix, so degenerate rig axes leave bones
            // untouched instead of producing NaNs.
            if (l < 1e-12) return new Matrix4d();
            a.div(l);
            return new Matrix4d().translation(p)
                    .rotate(Math.toRadians(deg), a.x, a.y, a.z)
                    .translate(-p.x, -p.y, -p.z);
        }

        /** Rotate v about axis at origin. */
        static Vector3d rotated(Vector3d v, Vector3d axis, double deg) {
            Vector3d a = new Vector3d(axis);
            double l = a.length();
            if (l < 1e-12) return new Vector3d(v);
            a.div(l);
            return new Matrix4d().rotate(Math.toRadians(deg), a.x, a.y, a.z)
                    .transformDirection(new Vector3d(v));
        }

        /** Remove the {@code axis} (unit) component from {@code v}. */
        static Vector3d flatten(Vector3d v, Vector3d axis) {
            return new Vector3d(v).sub(new Vector3d(axis).mul(v.dot(axis)));
        }

        /**
         * Which sense of rotation about {@code axis} moves {@code point}
         * (relative to {@code pivot}) further along {@code goal}: probes
         * +5 and -5 degrees and returns +1, -1, or 0 when both are equal.
         */
        static int signMoves(Vector3d pivot, Vector3d point, Vector3d axis, Vector3d goal) {
            Vector3d v = new Vector3d(point).sub(pivot);
            double plus = rotated(v, axis, 5).dot(goal);
            double minus = rotated(v, axis, -5).dot(goal);
            // The 1e-9 margin turns near-equal probes into a 0 (tie) instead of letting
            // floating-point noise pick a direction.
            if (plus > minus + 1e-9) return 1;
            if (minus > plus + 1e-9) return -1;
            return 0;
        }

        /**
         * Resolve a channel's sign once per key: a cached sign is reused;
         * otherwise only a main frame with both points present decides it
         * (a tie counts as +1) and caches it. Non-main frames without a
         * cached sign get 0 and make no edit.
         */
        int sgn(String key, Vector3d pivot, Vector3d point, Vector3d axis, Vector3d goal) {
            // Signs persist for the whole gesture through the instance's signs map. Once the first
            // main frame has chosen a direction, the limb never flips mid-gesture, even as the
            // pose moves through the probe's tie point.
            Integer v = signs.get(key);
            if (v != null) return v;
            if (!main || pivot == null || point == null) return 0;
            int s = signMoves(pivot, point, axis, goal);
            // A tie is stored as +1 so the key is decided exactly once and not re-probed on every
            // later main frame.
            if (s == 0) s = 1;
            signs.put(key, s);
            return s;
        }

        // -- Channel access -----------------------------------------

        double g(Map<String, Object> ch, String name) {
            Object v = ch.get(name);
            if (!(v instanceof Double d)) return 0;
            // The channel "surge" is scaled by the "body" amp. Any other name without a group maps
            // to "" and so gets amp 0 unless the variant defines an amp for "".
            String grp = name.equals("surge") ? "body"
                    : GlobalChoreo.GROUP_OF.getOrDefault(name, "");
            return d * amp(grp) * gain;
        }

        // Lateral centre of the body: the chest joint, else the floor point,
        // else 0. Limb swings push each limb away from this centre.
        double cx() {
            Vector3d c = P.chest >= 0 ? J(P.chest) : null;
            if (c != null) return lateralOf(c);
            return floor != null ? lateralOf(floor) : 0;
        }

        double lateralOf(Vector3d p) {
            return p.dot(lat);
        }

        // -- Order: lean -> spine -> legs -> front limbs -> neck/head ->
        //    heads -> arms -> wings -> tails -> fins -> whole body

        Matrix4f[] run(Map<String, Object> ch, double tau, double spin) {
            int head = P.head;
            int chest = P.chest;

            // -- Forward lean: one chest rotation. When the head is the
            // chest, the head pitch is added to the lean instead.
            double lean = g(ch, "lean");
            // When the head is the chest, the head pitch is merged into the single chest lean,
            // because a separate headSet rotation would rotate the same bones twice.
            if (head >= 0 && head == chest) {
                lean += clamp(g(ch, "pitch"), -pitchCap, pitchCap);
            }
            if (chest >= 0 && Math.abs(lean) > 1e-6 && P.chestSet.length > 0) {
                Vector3d p = J(chest);
                // Without a distinct head, the lean direction is judged against a point one unit
                // above the chest.
                Vector3d ref = (head >= 0 && head != chest) ? J(head)
                        : p == null ? null : new Vector3d(p).add(up);
                int s = sgn("lean:" + P.name(chest), p, ref, lat, gLean);
                if (s != 0 && p != null) {
                    turn(P.chestSet, rot(p, lat, lean * s));
                }
            }

            // -- The spine: rear bends the upper chain, coil the lower one.
            if (P.spine.length > 0) {
                spine(g(ch, "spineRear"), g(ch, "spineCoil"));
            }

            // -- Step: each leg pitches about the lateral axis; the lead
            // side takes stepLead, the other stepTrail.
            for (LimbIdx l : P.legs.values()) {
                double step = l.side() == lead ? g(ch, "stepLead") : g(ch, "stepTrail");
                if (Math.abs(step) > 1e-6) {
                    Vector3d p = J(l.joint());
                    Vector3d tip = J(l.tip());
                    int s = sgn("step:" + P.name(l.joint()), p, tip, lat, fwd);
                    if (s != 0 && p != null) turn(l.nodes(), rot(p, lat, step * s));
                }
            }
            double cx = cx();
            for (LimbIdx l : P.front.values()) {
                double spread = g(ch, "foreSpread");
                if (Math.abs(spread) > 1e-6) {
                    Vector3d p = J(l.joint());
                    Vector3d tip = J(l.tip());
                    if (p != null && tip != null) {
                        // The outward side is the side of the body centre the tip lies on. A tip
                        // exactly on the centre falls back to −side.
                        double sg = Math.signum(lateralOf(tip) - cx);
                        Vector3d out = new Vector3d(lat).mul(sg != 0 ? sg : -l.side());
                        int s = sgn("fspread:" + P.name(l.joint()), p, tip, fwd, out);
                        if (s != 0) turn(l.nodes(), rot(p, fwd, spread * s));
                    }
                }
                double raise = g(ch, "foreLead");
                if (l.side() == lead && Math.abs(raise) > 1e-6) {
                    Vector3d p = J(l.joint());
                    int s = sgn("fraise:" + P.name(l.joint()),
                            p, J(l.tip()), lat, new Vector3d(up).add(fwd));
                    if (s != 0 && p != null) turn(l.nodes(), rot(p, lat, raise * s));
                }
            }

            // -- Neck bend split over the neck bones, then head pitch.
            double neck = g(ch, "neck");
            if (P.neck.length > 0 && head >= 0 && Math.abs(neck) > 1e-6) {
                // The bend is split evenly, so each of n neck bones turns neck/n. Because each
                // rotation also carries the bones below it, the head ends up with the full bend.
                double per = neck / P.neck.length;
                for (int b : P.neck) {
                    Vector3d p = J(b);
                    int s = sgn("neck:" + P.name(b), p, J(head), lat, gNod);
                    if (s != 0 && p != null) turn(P.subtree(b), rot(p, lat, per * s));
                }
            }
            double pitch = clamp(g(ch, "pitch"), -pitchCap, pitchCap);
            if (head >= 0 && head != chest && Math.abs(pitch) > 1e-6) {
                Vector3d p = J(head);
                Vector3d snout = P.jaw >= 0 ? J(P.jaw) : frontPoint(head);
                int s = sgn("pitch:" + P.name(head), p, snout, lat, gNod);
                if (s != 0 && p != null) turn(P.headSet, rot(p, lat, pitch * s));
            }

            // -- Multi-head rigs ------------------------------------
            if (!P.heads.isEmpty()) heads(ch);

            // -- Arms: aim + cup + spread + elbow fold -----------------
            if (!P.arms.isEmpty()) {
                armsAmpNow = amp("arms") * fade;   // also scales the cup solve
                arms(ch, amp("arms") * gain);
            }

            // -- Wings: span (+ beat) and sweep at the root, fold along the chain
            for (int side : new int[]{1, -1}) {
                for (LimbIdx w : P.wings.get(side)) {
                    double span = g(ch, "wingSpan");
                    if (ch.get("wingBeat") instanceof GlobalChoreo.Osc beat
                            && beat.period() > 0) {
                        span += beat.amp() * amp("wings") * gain
                                * Math.sin(2 * Math.PI * tau / beat.period());
                    }
                    swingRoot(w, span, g(ch, "wingSweep"));
                    // Fold is split evenly over the chain bones after the root.
                    double fold = g(ch, "wingFold");
                    List<Integer> chain = P.chain(w.joint(), w.nodeSet());
                    // A chain of one bone has no bones after the root, so fold is skipped and a
                    // division by zero is avoided.
                    if (Math.abs(fold) > 1e-6 && chain.size() >= 2) {
                        double per = fold / (chain.size() - 1);
                        for (int i = 1; i < chain.size(); i++) {
                            int b = chain.get(i);
                            Vector3d p = J(b);
                            Vector3d tipp = far(b, P.subtree(b));
                            int s = sgn("wfold:" + P.name(b), p, tipp, up, fwd);
                            if (s != 0 && p != null) {
                                turn(P.subtree(b), rot(p, up, per * s));
                            }
                        }
                    }
                }
            }

            // -- Tail curl split over the chain; lash is a travelling wave
            // about the up axis.
            double curl = g(ch, "tailCurl");
            GlobalChoreo.Osc lash = ch.get("tailLash") instanceof GlobalChoreo.Osc o ? o : null;
            for (int[] t : P.tails) {
                int k = t.length;
                if (Math.abs(curl) > 1e-6) {
                    // Curl is likewise split evenly, curl/k per tail bone. A bone's reference is
                    // the tail end, or for the last bone its own farthest subtree joint.
                    double per = curl / k;
                    for (int b : t) {
                        Vector3d p = J(b);
                        Vector3d tipp = b != t[k - 1] ? J(t[k - 1]) : far(b, P.subtree(b));
                        int s = sgn("curl:" + P.name(b), p, tipp, lat, gCurl);
                        if (s != 0 && p != null) turn(P.subtree(b), rot(p, lat, per * s));
                    }
                }
                if (lash != null && Math.abs(lash.amp()) > 1e-6 && lash.period() > 0) {
                    double amp = lash.amp() * amp("tail") * gain;
                    for (int i = 0; i < k; i++) {
                        int b = t[i];
                        // The lash direction follows the lead side.
                        double th = amp * (2.0 / k)
                                * Math.sin(2 * Math.PI * tau / lash.period() - 0.6 * i) * lead;
                        Vector3d p = J(b);
                        if (p != null) turn(P.subtree(b), rot(p, up, th));
                    }
                }
            }

            // -- Side fins: span + sweep
            for (int side : new int[]{1, -1}) {
                for (LimbIdx f : P.fins.get(side)) {
                    swingRoot(f, g(ch, "finSpan"), g(ch, "finSweep"));
                }
            }

            // -- Whole-body pitch + squash/swell + rise/surge + spin ---
            Matrix4d B = body(ch, spin);
            if (trace != null) {
                trace.put("channels", new TreeMap<>(ch));
                trace.put("B", B);
            }

            // -- Bake: B * D * base per bone; bones with no edit keep base
            // when B is the identity.
            Matrix4f[] out = base.clone();
            // The identity property bit lets untouched bones keep the very same base matrix object
            // instead of being rebuilt.
            boolean bIdentity = (B.properties() & Matrix4dc.PROPERTY_IDENTITY) != 0;
            for (int b = 0; b < out.length; b++) {
                if (base[b] == null) continue;
                Matrix4d d = D[b];
                if (d == null && bIdentity) continue;   // nothing to apply
                Matrix4d m = new Matrix4d(B);
                if (d != null) m.mul(d);
                // The order B·D·base applies the whole-body transform last, after the per-bone
                // edits.
                m.mul(new Matrix4d(base[b]));
                out[b] = new Matrix4f(m);
            }
            return out;
        }

        // -- Wing/fin root swing: SPAN about the forward axis, then SWEEP
        // about the up axis, each applied to the whole limb.

        private void swingRoot(LimbIdx w, double span, double sweep) {
            Vector3d p = J(w.joint());
            if (p == null) return;
            double cx = cx();
            if (Math.abs(span) > 1e-6) {
                Vector3d tip = far(w.joint(), w.nodes());
                double sg = Math.signum(lateralOf(p) - cx);
                Vector3d out = new Vector3d(lat).mul(sg != 0 ? sg : 1).add(up);
                int s = sgn("span:" + P.name(w.joint()), p, tip, fwd, out);
                if (s != 0) turn(w.nodes(), rot(p, fwd, span * s));
            }
            if (Math.abs(sweep) > 1e-6) {
                Vector3d tip = far(w.joint(), w.nodes());
                int s = sgn("sweep:" + P.name(w.joint()), p, tip, up, fwd);
                if (s != 0) turn(w.nodes(), rot(p, up, sweep * s));
            }
        }

        /** Farthest-forward joint in a bone's subtree. */
        private Vector3d frontPoint(int b) {
            Vector3d best = null;
            double bf = -Double.MAX_VALUE;
            for (int x : P.subtree(b)) {
                Vector3d v = J(x);
                if (v == null) continue;
                double f = v.dot(fwd);
                if (f > bf) { bf = f; best = v; }
            }
            return best;
        }

        /** Joint in {@code set} farthest from {@code root}'s joint. */
        private Vector3d far(int root, int[] set) {
            Vector3d p = J(root);
            if (p == null) return null;
            Vector3d best = p;
            double bd = -1;
            for (int b : set) {
                Vector3d v = J(b);
                if (v == null) continue;
                double d = v.distance(p);
                if (d > bd) { bd = d; best = v; }
            }
            return best;
        }

        // -- The spine: split at its shallowest bone. Rear bends the upper
        // part about the lateral axis with angles growing toward the end;
        // coil bends the lower part about the up axis with a sine profile.
        // Rotations accumulate down each part.

        private void spine(double rear, double coil) {
            int[] path = P.spine;
            // Root = shallowest spine bone; split UPPER from LOWER there.
            int r = 0, best = Integer.MAX_VALUE;
            for (int i = 0; i < path.length; i++) {
                int d = depth(P.name(path[i]));
                if (d < best) { best = d; r = i; }
            }
            int[] upper = Arrays.copyOfRange(path, r + 1, path.length);
            // The lower chain is stored in reverse, so index 0 is the bone next to the root and
            // rotations accumulate outward from the root in both passes.
            int[] lower = new int[r];
            for (int i = 0; i < r; i++) lower[i] = path[r - 1 - i];
            Set<Integer> onChain = new HashSet<>();
            for (int b : path) onChain.add(b);
            int headEnd = path[path.length - 1];

            for (int pass = 0; pass < 2; pass++) {
                int[] side = pass == 0 ? upper : lower;
                Vector3d axis = pass == 0 ? lat : up;   // REAR lateral / COIL vertical
                double total = pass == 0 ? rear : coil;
                int m = side.length;
                if (m == 0 || Math.abs(total) < 1e-6) continue;

                double[] angles = new double[m];
                if (pass == 0) {
                    // Linearly increasing weights that sum to the total.
                    double sum = m * (m + 1) / 2.0;
                    for (int i = 0; i < m; i++) angles[i] = total * (i + 1) / sum;
                } else {
                    // One full sine period spread over the chain.
                    for (int i = 0; i < m; i++) {
                        // Each angle is total·(π/m)·sin(2π(i+0.5)/m). Over one full period the
                        // sines cancel, so the lower chain bends one way and then back, and the
                        // net coil sums to roughly zero rather than to the total.
                        angles[i] = total * (Math.PI / m) * Math.sin(2 * Math.PI * (i + 0.5) / m);
                    }
                }

                // Accumulate each segment's rotation into M and apply it to
                // that segment's own bones (its subtree minus the next
                // segment's subtree and other chain bones).
                Matrix4d M = new Matrix4d();
                boolean stop = false;
                for (int i = 0; i < m && !stop; i++) {
                    int seg = side[i];
                    Vector3d j = J(seg);
                    if (j == null) continue;
                    // The segment's joint is first moved by the rotations already accumulated up
                    // the chain, so each bend pivots where its joint actually sits after the
                    // parent segments have turned.
                    Vector3d p = M.transformPosition(new Vector3d(j));
                    int d = 1;
                    if (pass == 0) {
                        // Rear sign: aim the chain end toward gRear; an
                        // unresolved sign stops the chain.
                        Vector3d he = J(headEnd);
                        d = sgn("rear:" + P.name(seg), p,
                                he == null ? null : M.transformPosition(he), axis, gRear);
                        // Once a rear sign is unresolved, the rest of the upper chain gets no edit
                        // at all. This stops the chain from bending only partway with an undecided
                        // direction.
                        if (d == 0) { stop = true; continue; }
                    }
                    // Pre-multiplying makes this segment's rotation act after the parent
                    // rotations, which matches the pivot already moved by M.
                    M = rot(p, axis, angles[i] * d).mul(M);
                    Set<Integer> own = new HashSet<>();
                    for (int b : P.subtree(seg)) own.add(b);
                    Integer next = i + 1 < m ? side[i + 1] : null;
                    if (next != null && own.contains(next)) {
                        // Bones under the next segment are left for later iterations, because they
                        // receive the larger cumulative M there. Applying M to them here as well
                        // would rotate them twice.
                        for (int b : P.subtree(next)) own.remove(b);   // next uses its cumulative M
                    }
                    for (int b : own) {
                        // Other spine bones are skipped here since each one takes its own
                        // segment's cumulative M in turn.
                        if (onChain.contains(b) && b != seg) continue;
                        if (b < 0 || b >= base.length || base[b] == null) continue;
                        D[b] = new Matrix4d(M).mul(D(b));
                    }
                }
            }
        }

        private int depth(String node) {
            int d = 0;
            String c = P.rig.parent.get(node);
            while (c != null && d < 64) { d++; c = P.rig.parent.get(c); }
            return d;
        }

        // -- Heads: every head aims relative to one virtual core point
        // projected ahead of the primary head.

        private void heads(Map<String, Object> ch) {
            double hp = g(ch, "headsPitch");
            double npitch = g(ch, "necksPitch");
            double conv = g(ch, "converge");
            double spread = g(ch, "headsSpread");

            HeadIdx prim = null;
            for (HeadIdx h : P.heads) if (h.primary()) { prim = h; break; }
            if (prim == null) prim = P.heads.get(0);
            int ph = prim.head();
            Vector3d phJ = J(ph);
            Vector3d front = frontPoint(ph);
            if (phJ == null || front == null) return;

            double hl = Math.max(1e-6, front.distance(phJ));
            // The virtual core sits ahead of the primary head by 0.8 × head length (joint to
            // farthest-forward point) plus 0.25 × hs.
            Vector3d core = new Vector3d(phJ)
                    .add(new Vector3d(fwd).mul(0.8 * hl + 0.25 * hs));

            for (HeadIdx h : P.heads) {
                int[] neck = h.neck();
                if (neck.length > 0 && Math.abs(npitch) > 1e-6) {
                    double per = npitch / neck.length;
                    for (int b : neck) {
                        Vector3d p = J(b);
                        int s = sgn("hneck:" + P.name(b), p, J(h.head()), lat, gNod);
                        if (s != 0 && p != null) turn(P.subtree(b), rot(p, lat, per * s));
                    }
                }
                // The primary head is never yawed; only the other heads converge or spread around
                // the core.
                if (h != prim && neck.length > 0) {
                    Vector3d base0 = J(neck[0]);
                    Vector3d hj = J(h.head());
                    if (base0 != null && hj != null) {
                        Vector3d hv = flatten(new Vector3d(hj).sub(base0), up);
                        Vector3d cv = flatten(new Vector3d(core).sub(base0), up);
                        double yaw = 0;
                        if (hv.lengthSquared() > 1e-12 && cv.lengthSquared() > 1e-12) {
                            // Signed yaw about up from the head's flat direction to the core's
                            // flat direction, taken from atan2(cross·up, dot).
                            yaw = Math.toDegrees(Math.atan2(new Vector3d(hv).cross(cv).dot(up), hv.dot(cv)));
                        }
                        // Outward = the yaw sense that moves this head away
                        // from the core, cached like every other sign.
                        int out = sgn("hout:" + P.name(h.head()), base0, hj, up,
                                flatten(new Vector3d(hj).sub(core), up));
                        if (out != 0) {
                            // converge scales the yaw toward the core, and spread adds a fixed
                            // outward turn. The total is split evenly over this head's neck bones.
                            double total = conv * yaw + spread * out;
                            if (Math.abs(total) > 1e-6) {
                                double per = total / neck.length;
                                for (int b : neck) {
                                    Vector3d p = J(b);
                                    if (p != null) turn(P.subtree(b), rot(p, up, per));
                                }
                            }
                        }
                    }
                }
                if (Math.abs(hp) > 1e-6) {
                    Vector3d p = J(h.head());
                    int d = sgn("hpitch:" + P.name(h.head()), p, frontPoint(h.head()), lat, gNod);
                    if (d != 0 && p != null) {
                        turn(P.subtree(h.head()), rot(p, lat, clamp(hp, -pitchCap, pitchCap) * d));
                    }
                }
            }
        }

        // -- Arms: aim, cup, spread and elbow; extras on a side follow
        //    their primary arm.

        private void arms(Map<String, Object> ch, double armAmp) {
            GlobalChoreo.ArmBlend aims = ch.get("arms") instanceof GlobalChoreo.ArmBlend a ? a : null;
            double spread = g(ch, "spread");
            double elbow = g(ch, "elbow");
            double cx = cx();

            if (aims != null) {
                // AIM: rotate each primary arm about the lateral axis toward
                // the blended elevation targets. An arm whose joint->tip
                // vector lies mostly along the lateral axis is not aimable;
                // that verdict is decided once on a main frame and cached.
                for (LimbIdx l : P.arms.values()) {
                    Vector3d p = J(l.joint());
                    Vector3d tipJ = J(l.tip());
                    if (p == null || tipJ == null) continue;
                    Vector3d v = new Vector3d(tipJ).sub(p);
                    Vector3d fv = flatten(v, lat);
                    String key = "aimable:" + P.name(l.joint());
                    Integer aimable = signs.get(key);
                    if (aimable == null) {
                        // Non-main frames leave the arm unaimed until a main frame has made and
                        // cached the aimable decision, so every frame uses the same verdict.
                        if (!main) continue;   // the first decision is the main frame's
                        double nv = v.length();
                        // An arm counts as aimable only if its joint→tip vector keeps at least 30%
                        // of its length after the lateral component is removed. For example, a
                        // vector (lat 0.9, fwd 0.3) has length ≈0.95 and a flat length of 0.3,
                        // about 32%, so it is still aimable.
                        aimable = nv > 0 && fv.length() >= 0.30 * nv ? 1 : 0;
                        signs.put(key, aimable);
                    }
                    if (aimable == 0) continue;
                    if (fv.lengthSquared() < 1e-12) continue;
                    // Elevation is measured from straight down (−up) toward forward: 0° means
                    // hanging, 90° means pointing forward.
                    double cur = Math.toDegrees(Math.atan2(fv.dot(fwd), -fv.dot(up)));
                    double th = 0;
                    if (aims.targetA() != null && (1 - aims.e()) > 0 && aims.kA() != 0) {
                        th += (1 - aims.e()) * aims.kA()
                                * GlobalChoreo.elevationDelta(cur, GlobalChoreo.ARM_TARGETS.get(aims.targetA()));
                    }
                    if (aims.targetB() != null && aims.e() > 0 && aims.kB() != 0) {
                        th += aims.e() * aims.kB()
                                * GlobalChoreo.elevationDelta(cur, GlobalChoreo.ARM_TARGETS.get(aims.targetB()));
                    }
                    th *= armAmp * g.variant.armsGain;
                    th = clamp(th, -ARM_MAX, ARM_MAX);
                    if (Math.abs(th) > 1e-6) {
                        // The negated angle matches the elevation convention above. Extra arms on
                        // the same side reuse the primary arm's angle about their own joints
                        // rather than solving their own.
                        turn(l.nodes(), rot(p, lat, -th));
                        // Extra arms on the same side turn with the primary.
                        for (LimbIdx x : P.armsExtra.get(l.side())) {
                            Vector3d xj = J(x.joint());
                            if (xj != null) turn(x.nodes(), rot(xj, lat, -th));
                        }
                    }
                }
            }

            // Cup: with exactly two arms, blend the spread toward the angle
            // that brings the two tips to (2.2 + 1.3 * cupDual) * rc * cupScale
            // apart, clamped to [-30, 25] degrees and scaled by the arms amp.
            double cup = P.arms.size() == 2 && ch.get("cup") instanceof Double c ? c : 0;
            // With rc at 0, which is its value until refreshUnits sets it, the target gap would be
            // zero, so the cup is skipped.
            if (cup > 1e-6 && rc > 0) {
                LimbIdx r = P.arms.get(1);
                LimbIdx l = P.arms.get(-1);
                Vector3d rt = J(r.tip());
                Vector3d lt = J(l.tip());
                Vector3d rj = J(r.joint());
                Vector3d lj = J(l.joint());
                if (rt != null && lt != null && rj != null && lj != null) {
                    double gap0 = rt.distance(lt);
                    double armLen = 0.5 * (rt.distance(rj) + lt.distance(lj));
                    double dual = clamp(
                            ch.get("cupDual") instanceof Double d ? d : 0,
                            0, 1);
                    double cs = ch.get("cupScale") instanceof Double d1 ? d1 : 1.0;
                    double want = (2.2 + 1.3 * dual) * rc * cs;
                    if (armLen > 1e-6) {
                        // This is a small-angle estimate. Turning both arms by θ radians about
                        // their shoulders changes the tip gap by about 2·armLen·θ, so θ ≈ −(gap0 −
                        // want)/(2·armLen). For example, a gap of 10, a wanted gap of 6 and an arm
                        // length of 4 give −0.5 rad, about −28.6°.
                        double solved = -Math.toDegrees((gap0 - want) / (2 * armLen));
                        // The result is clamped to [-30, 25] degrees and then scaled by arms amp ×
                        // fade. The clamp is applied before scaling, so a faded gesture gets a
                        // proportionally smaller cup.
                        solved = clamp(solved, -30, 25) * armsAmpNow;
                        // At cup = 1 the solved angle fully replaces the channel spread, and at
                        // cup = 0 the channel spread is used unchanged.
                        spread = (1 - cup) * spread + cup * solved;
                    }
                }
            }

            for (LimbIdx l0 : P.arms.values()) {
                List<LimbIdx> all = new ArrayList<>();
                all.add(l0);
                all.addAll(P.armsExtra.get(l0.side()));
                for (LimbIdx l : all) {
                    // SPREAD: rotate the whole limb about the forward axis,
                    // away from the body's lateral centre.
                    if (Math.abs(spread) > 1e-6) {
                        Vector3d p = J(l.joint());
                        Vector3d tip = J(l.tip());
                        if (p != null && tip != null) {
                            double sg = Math.signum(lateralOf(tip) - cx);
                            Vector3d out = new Vector3d(lat).mul(sg != 0 ? sg : -l.side());
                            int s = sgn("spread:" + P.name(l.joint()), p, tip, fwd, out);
                            if (s != 0) turn(l.nodes(), rot(p, fwd, spread * s));
                        }
                    }
                    // ELBOW fold: rotate the fold set about the elbow hinge in
                    // the sense that brings the hand closer to the shoulder.
                    if (Math.abs(elbow) > 1e-6 && l.elbow() >= 0 && l.fold().length > 0) {
                        Vector3d e = J(l.elbow());
                        Vector3d hand = J(l.tip());
                        Vector3d sp = J(l.joint());
                        if (e == null || hand == null || sp == null) continue;
                        Vector3d fore = new Vector3d(hand).sub(e);
                        if (fore.lengthSquared() <= 1e-12) continue;
                        Vector3d hinge = elbowHinge(new Vector3d(e).sub(sp));
                        String key = "elbow:" + P.name(l.elbow());
                        Integer es = signs.get(key);
                        if (es == null) {
                            if (!main) continue;
                            double plus = new Vector3d(e).add(rotated(fore, hinge, 10)).distance(sp);
                            double minus = new Vector3d(e).add(rotated(fore, hinge, -10)).distance(sp);
                            // The elbow folds in the sense whose 10° probe brings the hand closer
                            // to the shoulder. A tie counts as −1 here, unlike sgn, where a tie
                            // counts as +1.
                            es = plus < minus ? 1 : -1;
                            signs.put(key, es);
                        }
                        // Only the fold amount is capped at ELBOW_MAX; negative elbow values are
                        // not clamped.
                        turn(l.fold(), rot(e, hinge, Math.min(ELBOW_MAX, elbow) * es));
                    }
                }
            }
        }

        private Vector3d elbowHinge(Vector3d upper) {
            Vector3d h = new Vector3d(upper).cross(fwd);
            double n = h.length();
            double u = upper.length();
            // If the upper arm is nearly parallel to forward, its cross product with forward is
            // short, under a quarter of the arm length. The lateral axis is then used as the hinge
            // instead, so the hinge direction stays stable.
            if (u < 1e-9 || n < 0.25 * u) return new Vector3d(lat);
            return h.div(n);   // upper arm x forward
        }

        // -- Whole-body pivot on the floor line --------------------------

        private Vector3d pivot() {
            if (P.pivot.length == 0 || floor == null) return null;
            double zMin = Double.MAX_VALUE;
            double zSum = 0;
            int nz = 0;
            for (int b : P.pivot) {
                Vector3d j = J(b);
                if (j != null) {
                    double z = new Vector3d(j).sub(floor).dot(fwd);
                    zMin = Math.min(zMin, z);
                    zSum += z;
                    nz++;
                }
            }
            if (nz == 0) return null;
            Vector3d p;
            // "rear": behind the rearmost pivot joint by pivotBack * ls;
            // otherwise the mean forward offset of the pivot joints.
            if ("rear".equals(g.variant.pivotMode)) {
                // In "rear" mode the pivot is pivotBack·ls behind the rearmost pivot joint,
                // measured along forward from the floor point.
                p = new Vector3d(floor).add(new Vector3d(fwd)
                        .mul(zMin - g.variant.pivotBack * ls));
            } else {
                p = new Vector3d(floor).add(new Vector3d(fwd).mul(zSum / nz));
            }
            return p;
        }

        private Matrix4d body(Map<String, Object> ch, double spin) {
            Matrix4d B = new Matrix4d();

            // Whole-body pitch about the lateral axis through the pivot.
            double pitch = g(ch, "pitchB");
            if (Math.abs(pitch) > 1e-6) {
                Vector3d piv = pivot();
                if (piv != null) {
                    Vector3d hj = P.head >= 0 ? J(P.head) : null;
                    Vector3d ref = hj != null ? hj : new Vector3d(piv).add(fwd).add(up);
                    // The sign makes positive pitch lift the head, or the fallback point
                    // forward-up of the pivot, along up.
                    int s = sgn("bpitch", piv, ref, lat, up);
                    if (s != 0) B = rot(piv, lat, pitch * s).mul(B);
                }
            }

            // Squash/swell: scale about the floor point, sy = (1+sq)(1+sw)
            // along up and sxz = (1-sq/2)(1+sw) across it.
            double sq = g(ch, "squash");
            double sw = g(ch, "swell");
            if ((Math.abs(sq) > 1e-9 || Math.abs(sw) > 1e-9) && floor != null) {
                // With squash 0.2 and swell 0, sy = 1.2 and sxz = 0.9, so the body gets taller and
                // narrower. Both are multiplied by (1 + swell).
                double sy = (1 + sq) * (1 + sw);
                double sxz = (1 - 0.5 * sq) * (1 + sw);
                double k = sy - sxz;
                // This is sxz·I + (sy − sxz)·up·upᵀ, which scales by sy along up and by sxz across
                // it. It assumes up is a unit vector.
                Matrix4d S = new Matrix4d(
                        sxz + k * up.x * up.x, k * up.y * up.x, k * up.z * up.x, 0,
                        k * up.x * up.y, sxz + k * up.y * up.y, k * up.z * up.y, 0,
                        k * up.x * up.z, k * up.y * up.z, sxz + k * up.z * up.z, 0,
                        0, 0, 0, 1);
                // Scaling happens about the floor point so the feet stay on the floor line.
                Matrix4d M = new Matrix4d().translation(floor).mul(S).translate(-floor.x, -floor.y, -floor.z);
                B = M.mul(B);
            }

            double rise = g(ch, "rise");
            double surge = g(ch, "surge");
            if (Math.abs(rise) > 1e-9 || Math.abs(surge) > 1e-9) {
                // Rise is in units of hs and surge in units of ls, the variant's height and length
                // scales.
                Vector3d t = new Vector3d(up).mul(rise * hs)
                        .add(new Vector3d(fwd).mul(surge * ls));
                B = new Matrix4d().translation(t).mul(B);
            }
            // Floater spin about the up axis through the floor point.
            if (Math.abs(spin) > 1e-9) {
                Vector3d c = floor != null ? floor : new Vector3d();
                B = rot(c, up, spin).mul(B);
            }
            return B;
        }

        private static double clamp(double v, double lo, double hi) {
            return v < lo ? lo : v > hi ? hi : v;
        }
    }

    // =====================================================================
    // /primerig ga describe|dump - on-demand only
    // =====================================================================

    private record DumpRequest(int entityId, float tau, long requested) {}

    /** One-line reads for {@code /primerig ga describe}. */
    public static List<String> describe(PixelmonEntity giant) {
        List<String> out = new ArrayList<>();
        GlobalPlans.Variant v = GlobalPlans.lookup(giant);
        // Ask dumpIdle to build this giant's parts over the next few ticks,
        // so a repeated describe can list them.
        warmFor = giant.getId();
        // Warming lasts three ticks; dumpIdle builds the part set during that window.
        warmUntil = ticks + 3;
        out.add("GA body: " + v.key + " plan=" + v.plan + " focal=" + v.focal.anchor()
                + " amps=" + new TreeMap<>(v.amps) + " spin=" + v.spin
                + " pitchCap=" + v.pitchCap + " hs=" + v.hs + " ls=" + v.ls
                + (GlobalPlans.loaded() ? "" : " (table not loaded)"));
        synchronized (PARTS) {
            for (Map.Entry<PokemonRig.RigMap, Map<String, Parts>> e : PARTS.entrySet()) {
                for (Map.Entry<String, Parts> pe : e.getValue().entrySet()) {
                    // Entries are matched by the variant key between the '|' separators of the
                    // cache key.
                    if (!pe.getKey().contains("|" + v.key + "|")) continue;
                    Parts p = pe.getValue();
                    out.add(" part " + pe.getKey().substring(0, pe.getKey().indexOf('|'))
                            + ": head=" + p.head + " chest=" + p.chest + " jaw=" + p.jaw
                            + " neck=" + p.neck.length
                            + " arms=" + limbsLine(p.arms.values())
                            + " legs=" + limbsLine(p.legs.values())
                            + " front=" + limbsLine(p.front.values())
                            + " wings=" + (p.wings.get(1).size() + p.wings.get(-1).size())
                            + " fins=" + (p.fins.get(1).size() + p.fins.get(-1).size())
                            + " tails=" + p.tails.length + " spine=" + p.spine.length
                            + " heads=" + p.heads.size()
                            + " pivot=" + p.pivot.length
                            + (p.misses.isEmpty() ? "" : " MISSES=" + p.misses));
                }
            }
        }
        if (out.size() == 1) out.add(" roles resolve on the giant's next frame: run /primerig ga again");
        GlobalGesture g = LIVE.get(giant.getId());
        if (g == null) {
            out.add(" no gesture live (it plays from FIRE to FIRE+190)");
        } else {
            float tau = g.tauAt(0);
            out.add(" ga=" + g.ga + " mode=" + g.mode + " types=" + g.typeA + "/" + g.typeB
                    + " slam=" + g.keys.slam() + " lead=" + (g.lead > 0 ? "right" : "left")
                    + " tau=" + String.format(Locale.ROOT, "%.1f", tau)
                    + " fade=" + String.format(Locale.ROOT, "%.2f", g.fadeAt(tau, 0))
                    + " clock=" + clockScale(giant));
            out.add(" signs=" + new TreeMap<>(g.signs));
            out.add(" channels=" + new TreeMap<>(GlobalChoreo.sample(g.keys.keys(), tau)));
        }
        return out;
    }

    private static String limbsLine(Collection<LimbIdx> limbs) {
        StringBuilder b = new StringBuilder("[");
        for (LimbIdx l : limbs) {
            if (b.length() > 1) b.append(' ');
            b.append(l.side() > 0 ? "R" : "L").append(l.joint()).append('>')
                    .append(l.tip()).append(" e").append(l.elbow());
        }
        return b.append(']').toString();
    }

    /** Arm the next main frame of {@code giant} for a matrix dump. */
    public static void requestDump(PixelmonEntity giant, float tau) {
        dump = new DumpRequest(giant.getId(), tau, Util.getMillis());
    }

    /** Write a pending dump requested for this gesture's entity. */
    private void runDump(PokemonRig.RigMap rig, Mesh mesh, Matrix4f[] base, PokemonRig.Frame frame) {
        DumpRequest d = dump;
        if (d == null || d.entityId() != entityId) return;
        dump = null;
        writeDump(frame.self, rig, mesh, base, frame, d.tau(), typeA, typeB);
    }

    static void dumpIdle(Entity entity, PokemonRig.RigMap rig, Mesh mesh, int meshIndex,
                         Matrix4f[] base, PokemonRig.Frame frame) {
        // Build the parts for the giant a describe asked about.
        if (warmFor == entity.getId() && ticks <= warmUntil && entity instanceof PixelmonEntity pe) {
            parts(rig, mesh, meshIndex, GlobalPlans.lookup(pe));
        }
        DumpRequest d = dump;
        if (d == null || meshIndex != 0 || d.entityId() != entity.getId()) return;
        // When a gesture is live, runDump inside apply() handles the request instead.
        if (LIVE.containsKey(entity.getId())) return;   // the live gesture's own dump path owns it
        dump = null;
        // No live gesture: use the arena's current types.
        String a = WorldBossArenaState.type1(), b = WorldBossArenaState.type2();
        writeDump(entity, rig, mesh, base, frame, d.tau(), a, b);
    }

    private static void writeDump(Entity entity, PokemonRig.RigMap rig, Mesh mesh,
                                  Matrix4f[] base, PokemonRig.Frame frame,
                                  float tau, String typeA, String typeB) {
        if (!(entity instanceof PixelmonEntity giant)) return;
        try {
            GlobalPlans.Variant v = GlobalPlans.lookup(giant);
            double idle = WorldBossGiant.clock(giant);
            LOGGER.info("[Rig] GA dump {} plan={} tau={} idleClock={}",
                    v.key, v.plan, tau, idle);
            for (char mode : new char[]{'n', 'd', 'o'}) {
                // Each of the three modes is replayed at the requested tau with ga 2 and a fresh
                // gesture, so signs are decided from this frame alone.
                GlobalAttackFx.Clock c = new GlobalAttackFx.Clock(true, 2, tau,
                        mode, typeA, mode == 'd' ? typeB : null,
                        giant.getId(), GlobalAttackFx.Beat.PULL);
                GlobalGesture g = new GlobalGesture(giant, c);
                g.refreshUnits(frame);
                Parts parts = parts(rig, mesh, 0, v);
                Map<String, Object> ch = GlobalChoreo.sample(g.keys.keys(), tau);
                Map<String, Object> trace = new LinkedHashMap<>();
                Pose pose = new Pose(g, g.signs, parts, base, mesh,
                        frame.axesOf(rig), true, g.gain, 1.0, g.floorSkin, g.rcSkin, trace);
                Matrix4f[] out = ch.isEmpty() ? base : pose.run(ch, tau,
                        g.spinOn ? GlobalChoreo.spinAt(tau) : 0);
                LOGGER.info("[Rig] GA dump mode={} slam={} rcSkin={} channels={}",
                        mode, g.keys.slam(), g.rcSkin, new TreeMap<>(ch));
                LOGGER.info("[Rig] GA dump mode={} signs={}", mode, new TreeMap<>(g.signs));
                // Sample a few bones: head, chest, the right-arm tip, and the
                // first tail's tip (or the first spine bone).
                int[] picks = {parts.head, parts.chest,
                        parts.arms.containsKey(1) ? parts.arms.get(1).tip() : -1,
                        parts.tails.length > 0 ? parts.tails[0][parts.tails[0].length - 1]
                                : parts.spine.length > 0 ? parts.spine[0] : -1};
                for (int b : picks) {
                    if (b < 0 || b >= out.length || out[b] == null) continue;
                    LOGGER.info("[Rig] GA dump mode={} bone={} matrix={}",
                            mode, parts.name(b),
                            out[b].toString(new java.text.DecimalFormat("0.00000")).replace('\n', ' '));
                }
            }
        } catch (Throwable t) {
            LOGGER.error("[Rig] GA dump failed", t);
        }
    }
}
