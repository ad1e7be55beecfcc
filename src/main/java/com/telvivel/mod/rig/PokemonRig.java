/*
 * Poses a Pixelmon model's skin matrices for the gestures active on an entity, and records where
 * its hands, head, feet and mouth end up in the world along with a joint-based body volume.
 * boneTransforms is the per-draw hook: it resolves the scene's skeleton once into a cached RigMap
 * by matching bone names and structure, builds a Frame from the pose and camera that snapshot
 * stored for the same render context, and then either hands the skeleton to a global gesture or
 * runs the swing pipeline on a held stance and blends the result toward the live pose. Only draws
 * judged to be the main pass, by comparing the drawn origin with the entity's expected position,
 * write the shared per-entity caches of axes, targets, joints and volume; other passes read them.
 * snapshot has to run for a context before the hook can reuse its pose, and onRenderFrame and tick
 * clear the snapshots so they never outlive one frame.
 */
package com.telvivel.mod.rig;

import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Bone;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Node;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderContext;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderableEntity;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractBaseEntity;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.mod.combat.fx.IrisCompat;
import com.telvivel.mod.combat.fx.WorldBossGiant;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The skeleton, read out of the model file. Bone names are not consistent across models, so this
 * works out which bone is which from names and structure, poses the swings onto the skin
 * matrices, and records where body parts end up in the world.
 */
public final class PokemonRig {

    /**
     * Written to only by traceTick, and only while trace is on.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("TelviVel");

    /** Body parts whose world positions are recorded on the main pass. */
    public enum Role {
        /**
         * HAND_R, HAND_L, FOOT_R and FOOT_L are recorded from the tip bone of the lead limb on
         * each side, and HEAD from the resolved head bone.
         */
        HAND_R,
        HAND_L,
        HEAD,
        FOOT_R,
        FOOT_L,
        /** Between the jaw and the upper jaw. */
        MOUTH
    }

    /**
     * One finger: root-to-tip chain of single bones, each with the joints under it.
     * @param segments root to tip, one bone per segment
     * @param segmentNodes joints under each segment
     * @param tip where the finger ends
     * @param segmentKeys cache key per segment
     */
    record Finger(List<String> segments, List<List<String>> segmentNodes, String tip,
                  List<String> segmentKeys) {
        /**
         * Builds one cache key per segment by prefixing its name with "#fing", so a segment named
         * "f1" gets "#fingf1"; closeFist passes these keys to boneSet, which resolves each
         * segment's bone indices once per mesh.
         */
        static Finger of(List<String> segments, List<List<String>> segmentNodes, String tip) {
            List<String> keys = new ArrayList<>(segments.size());
            for (String s : segments) keys.add("#fing" + s);
            return new Finger(segments, segmentNodes, tip, List.copyOf(keys));
        }
    }

    /**
     * One limb: root joint, its hand, the joints that move as a unit, and the fingers.
     * @param joint root of the arm or leg
     * @param hand where the limb ends
     * @param nodes every joint that swings with the limb
     * @param at root position in skeleton space
     * @param fingers finger chains under the hand
     * @param key cache key
     */
    record Limb(String joint, String hand, List<String> nodes, Vector3f at,
                List<Finger> fingers, String key) {
        static Limb of(String joint, String hand, List<String> nodes, Vector3f at,
                       List<Finger> fingers, boolean arm) {
            // The key is the joint name prefixed with "#arm" or "#leg", so an arm rooted at
            // "shoulder_r" gets "#armshoulder_r"; the prefix keeps the cached bone sets of an arm
            // and a leg apart even when a tip-only limb uses the same bone as both joint and hand.
            return new Limb(joint, hand, nodes, at, fingers, (arm ? "#arm" : "#leg") + joint);
        }
    }

    /**
     * The joint a limb bends at.
     * @param elbow bend joint, null when the chain has none
     * @param key cache key
     */
    record Fold(String elbow, String key) {}

    /** One resolved rig, parsed once per scene. */
    static final class RigMap {
        /**
         * Filled by walk in depth-first pre-order, so a parent always comes before its children;
         * every later search (subtree, depth, side) iterates in this order, which is why
         * first-found ties resolve toward bones higher up and earlier in the file.
         */
        final List<String> nodes = new ArrayList<>();
        /**
         * Child name to parent name and parent to children; a node without a parent entry is a
         * root, or sits under a node that has no name.
         */
        final Map<String, String> parent = new HashMap<>();
        final Map<String, List<String>> children = new HashMap<>();

        /**
         * Right-side limbs; arms(side) and legs(side) choose between these lists, with any side
         * above zero meaning right and anything else meaning left.
         */
        final List<Limb> right = new ArrayList<>();
        final List<Limb> left = new ArrayList<>();
        final List<Limb> legRight = new ArrayList<>();
        final List<Limb> legLeft = new ArrayList<>();

        /**
         * Empty node lists instead of null let the gesture code pass them to boneSet without
         * checks; each list is the bone's subtree, the bone itself included.
         */
        String head;
        List<String> headNodes = List.of();
        /** Lower jaw. */
        String jaw;
        List<String> jawNodes = List.of();
        /** Upper jaw bone, used to place the mouth. */
        String jawUpper;
        String torso;
        List<String> torsoNodes = List.of();
        /** Pelvis. */
        String hip;
        List<String> hipNodes = List.of();
        /** Skeleton-space axes: up, and across the shoulders. */
        final Vector3f up = new Vector3f(0, 1, 0);
        /**
         * Start as +Y up and +X lateral; resolveAxes overwrites them with snapped coordinate axes
         * taken from the bind pose.
         */
        final Vector3f lateral = new Vector3f(1, 0, 0);
        /** Where the axes came from, for the dump. */
        String axesNote = "default";
        /** Whether the front limbs move as arms rather than as legs. */
        boolean armsAreArms = true;

        /** bone name -> index, per mesh. */
        final Map<Integer, Map<String, Integer>> boneIndex = new HashMap<>();
        /** affected joints per (mesh, key). */
        final Map<Integer, Map<String, int[]>> boneSets = new HashMap<>();
        /**
         * Per mesh, the rig nodes that have a bone in that mesh, in walk order; captureVolume
         * samples from this list.
         */
        final Map<Integer, List<String>> volumeNodes = new HashMap<>();
        /**
         * Limb key to its resolved elbow, so elbowOf runs once per limb rather than on every draw.
         */
        final Map<String, Fold> folds = new HashMap<>();

        List<Limb> arms(int side) { return side > 0 ? right : left; }
        List<Limb> legs(int side) { return side > 0 ? legRight : legLeft; }
    }

    /** The body's axes in the frame of a render pass. */
    record Axes(Vector3f up, Vector3f lateral, Vector3f forward) {}

    /** A target entity, converted to the skin's local space. */
    record Target(Vector3f head, Vector3f bottom, Vector3f top) {}

    /** The pose and camera captured for one render context. */
    static final class Snapshot {
        final Matrix4f pose;
        final Vec3 cam;
        final boolean shadow;
        /** Entity id the cached main-pass verdict belongs to. */
        int verdictFor = Integer.MIN_VALUE;
        boolean verdict;
        /** The tick fraction the draw was posed at. */
        final float partial;

        /**
         * The pose passed in is a copy made in snapshot, so later changes to the caller's matrix
         * do not reach it.
         */
        Snapshot(Matrix4f pose, Vec3 cam, boolean shadow, float partial) {
            this.pose = pose;
            this.cam = cam;
            this.shadow = shadow;
            this.partial = partial;
        }
    }

    /**
     * Keyed by Scene identity; RIG_ORDER records insertion order for first-in first-out eviction,
     * and both are guarded by synchronizing on RIGS in rigOf.
     */
    private static final Map<Scene, RigMap> RIGS = new IdentityHashMap<>();
    private static final ArrayDeque<Scene> RIG_ORDER = new ArrayDeque<>();

    /** Poses captured per render context this frame. */
    private static final Map<RenderContext, Snapshot> SNAPSHOTS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /** entity id -> mesh index -> held pose the swings are applied to. */
    private static final Map<Integer, Map<Integer, Matrix4f[]>> STANCES =
            Collections.synchronizedMap(new HashMap<>());

    /** Live axes per entity id, seen on the main pass and reused by other draws. */
    private static final Map<Integer, Axes> AXES = Collections.synchronizedMap(new HashMap<>());

    /** Live targets per attacker entity id, seen on the main pass and reused by other draws. */
    private static final Map<Integer, Map<Integer, Target>> TARGETS =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Written only while trace is on; the text is added to trace lines and to describe.
     */
    private static final Map<Integer, String> PASS_NOTE =
            Collections.synchronizedMap(new HashMap<>());

    /** Bounds for the caches; an evicted entry is rebuilt on demand. */
    private static final int CACHE_CAP = 400;
    /**
     * Size past which snapshot empties the whole map before the next put, rather than evicting
     * single entries.
     */
    private static final int SNAPSHOT_CAP = 4096;

    /**
     * Shared scratch vectors; every use reads the result before the next call overwrites it, and
     * values handed back to callers are copied into fresh vectors.
     */
    private static final Vector4f SCRATCH4 = new Vector4f();
    private static final Vector3f SCRATCH3 = new Vector3f();

    /** Largest distance between the drawn and expected model origin for the main pass. */
    private static final double MAIN_PASS_TOLERANCE = 8.0;

    /**
     * Fallback directions of plus or minus one, used when signToward cannot decide a lean, twist
     * or step direction, and as the sign for unaimed arm swings and wobble.
     */
    public static int swingSign = -1;
    public static int twistSign = 1;
    /**
     * At -1 both axes come from the live pose; 0, 1 or 2 force X, Y or Z through axis(), and
     * describe reports the forced letter.
     */
    public static int swingAxis = -1;
    public static int upAxis = -1;
    /**
     * wobble drives a sine test motion of torso, legs, arms and fingers even with no swing active;
     * trace logs one pose line per gesture tick per entity from main-pass draws of mesh 0.
     */
    public static boolean wobble = false;
    public static boolean trace = false;
    /**
     * Counters shown by describe: every hook call, and every draw whose context had a snapshot.
     */
    public static long hookCalls;
    public static long snapshotHits;
    /**
     * Text of the last caught failure, shown by describe; volatile so the latest text written on
     * one thread is seen on others.
     */
    static volatile String lastError = "";
    /**
     * Entity id to the last gesture tick traceTick logged for it; a plain HashMap written only
     * from traceTick.
     */
    private static final Map<Integer, Long> TRACED = new HashMap<>();

    private PokemonRig() {}

    /** Records the pose and camera of a non-shadow draw for its render context. */
    public static void snapshot(RenderContext ctx, Matrix4f pose) {
        // With no snapshot stored, Frame falls back to reading the live pose stack for this
        // context.
        if (ctx == null || pose == null) return;
        try {
            // Shadow passes are never snapshotted, so a shadow draw always builds its Frame from
            // the live pose stack and its own shadow check.
            if (ShaderPass.shadow()) return;
            // Clearing everything rather than evicting keeps the check cheap; lost entries only
            // mean Frame reads the live pose stack instead.
            if (SNAPSHOTS.size() > SNAPSHOT_CAP) SNAPSHOTS.clear();
            // Camera position and partial tick are taken at the same moment as the pose, so
            // Frame's camera-relative math matches what this draw used.
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            SNAPSHOTS.put(ctx, new Snapshot(new Matrix4f(pose), cam, ShaderPass.shadow(), RigGestures.partial()));
        } catch (Throwable t) {
            // Failures are recorded, not thrown, so rendering carries on without a snapshot for
            // this context.
            lastError = "snapshot: " + t;
        }
    }

    /** Per-frame state cleanup. */
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        // Context objects from the previous frame must never match draws of this one, so all
        // snapshots go at the start of each frame.
        SNAPSHOTS.clear();
    }

    /** Clears the snapshots, and the per-entity caches when the level changes. */
    static void tick() {
        // Snapshots are dropped on every tick as well as every frame.
        SNAPSHOTS.clear();
        ClientLevel level = Minecraft.getInstance().level;
        // The level is compared by identity through a weak reference; any change, including to or
        // from no level, clears the per-entity body volumes, arms plans and classification ticks,
        // while the per-scene rig caches survive.
        if (cacheLevel.get() != level) {
            cacheLevel = new WeakReference<>(level);
            BodyVolume.clearAll();
            TRUE_ARMS.clear();
            CLASSIFIED.clear();
        }
    }

    /**
     * Render hook that returns the skin matrices to draw for one mesh: base itself when nothing
     * applies or on any failure, the global gesture's output, or a copy where only swung bones
     * carry new matrices. Parented or attached draws, non-entity renderables, unloadable scenes
     * and out-of-range mesh indices all get base back unchanged.
     */
    public static Matrix4f[] boneTransforms(Object renderable, RenderContext ctx, int meshIndex, Matrix4f[] base) {
        // Counted before any check, so describe shows every invocation, including ones that return
        // early.
        hookCalls++;
        try {
            if (base == null || base.length == 0 || ctx == null) return base;
            // Parented and attached draws are left as they are.
            if (ctx.parentModel() != null || ctx.attachmentPoint() != null) return base;
            if (!(renderable instanceof Entity self)) return base;

            // The mesh index must fall inside the scene's mesh list before anything indexes into
            // it.
            Scene scene = sceneOf(ctx.modelData());
            if (scene == null || meshIndex < 0 || meshIndex >= scene.meshes().size()) return base;

            // The head names only matter the first time a scene is resolved; a cached rig is
            // returned whatever names are passed later.
            RigMap rig = rigOf(scene, headNames(renderable));
            Mesh mesh = scene.meshes().get(meshIndex);
            // The Frame is built before any gesture runs, so the main-pass verdict, pose, camera
            // and tick fraction are settled for every step that follows.
            Frame frame = new Frame(ctx, self);
            List<RigGestures.Swing> swings = RigGestures.active(self.getId());
            GlobalGesture ga = GlobalGesture.active(self.getId());

            // a global gesture poses the whole skeleton itself and skips the swing pipeline
            if (ga != null) {
                // The global gesture gets the untouched base and its result is returned as is; the
                // stance and blend steps are skipped.
                Matrix4f[] posed = ga.apply(rig, mesh, meshIndex, base, frame);
                if (frame.main) {
                    try {
                        // Joints are always captured under a global gesture, and the focal record
                        // follows only when capture succeeded.
                        capture(self, frame, rig, mesh, meshIndex, posed, true);
                        GlobalFocal.record(self, frame, rig, mesh, meshIndex, posed);
                        return posed;
                    } catch (Throwable t) {
                        lastError = "capture: " + t;
                        return posed;
                    }
                }
                return posed;
            }

            // Runs only while no swing is active, so the hand-above-feet test sees the model's own
            // animation rather than a swung pose.
            if (frame.main && swings.isEmpty()) classifyLivePlan(self, frame, rig, mesh, meshIndex, base);

            Matrix4f[] result;
            if (swings.isEmpty() && !wobble) {
                // Dropping the stance when idle means the next gesture copies a fresh stance from
                // the live pose instead of an old one.
                if (!STANCES.isEmpty()) STANCES.remove(self.getId());
                result = base;
            } else {
                // One flag per bone slot, published through TOUCHED so rotate can mark each bone
                // it moves; blend then mixes only those bones.
                boolean[] touched = new boolean[base.length];
                TOUCHED.set(touched);
                try {
                    if (swings.isEmpty()) {
                        // wobble alone poses the live bones directly and seeds no stance
                        result = applySwings(rig, mesh, meshIndex, base, swings, frame);
                    } else {
                        float weight = RigGestures.weight(swings);
                        // Swings are applied to the held stance, a copy of the live pose kept
                        // since the gesture began, and blend then carries each touched live bone
                        // toward that result by weight.
                        Matrix4f[] stance = stance(self.getId(), meshIndex, base);
                        Matrix4f[] posed = applySwings(rig, mesh, meshIndex, stance, swings, frame);
                        result = blend(rig, mesh, meshIndex, base, posed, weight, touched);
                    }
                } finally {
                    // Removing the array in finally keeps a stale touched array from being seen by
                    // a later call on the same thread.
                    TOUCHED.remove();
                }
            }
            // Only the main pass records positions, so shadow and other passes never overwrite the
            // world positions other code reads.
            if (frame.main) {
                try {
                    boolean giant = WorldBossGiant.isGiant(self);
                    // Joints are captured only when something reads them: a giant, wobble, an
                    // active swing, or RigPose reporting it wants this entity; the volume is
                    // captured every main pass.
                    capture(self, frame, rig, mesh, meshIndex, result,
                            giant || wobble || !swings.isEmpty() || RigPose.wanted(self.getId()));
                    // Giants additionally get a focal record and an idle dump from the posed and
                    // base skins.
                    if (giant) {
                        GlobalFocal.record(self, frame, rig, mesh, meshIndex, result);
                        GlobalGesture.dumpIdle(self, rig, mesh, meshIndex, base, frame);
                    }
                } catch (Throwable t) {
                    lastError = "capture: " + t;
                }
            }
            return result;
        } catch (Throwable t) {
            // Any failure falls back to the unmodified base so the model still draws.
            lastError = t.toString();
            return base;
        }
    }

    /** One draw's resolved matrices. */
    static final class Frame {
        /**
         * Per-draw state built once in the constructor; inverse and the answers of axes and target
         * are derived from it on demand.
         */
        final Entity self;
        final Vec3 cam;
        final Matrix4f pose;
        final float partial;
        /** Only the main pass writes the caches. */
        final boolean main;
        /**
         * True when SNAPSHOTS had an entry for this context; used only in trace notes.
         */
        final boolean snapped;
        /**
         * Lazily computed inverse of pose; inverseTried makes a singular pose cost one determinant
         * check per Frame instead of one per call.
         */
        Matrix4f inverse;
        boolean inverseTried;

        /**
         * Takes pose, camera, tick fraction and shadow flag from the context's snapshot when one
         * exists, else from the live pose stack, camera and shader state, then decides whether
         * this draw is the main pass.
         */
        Frame(RenderContext ctx, Entity self) {
            this.self = self;
            Snapshot snap = SNAPSHOTS.get(ctx);
            this.snapped = snap != null;
            final boolean shadow;
            if (snap != null) {
                snapshotHits++;
                pose = snap.pose;
                cam = snap.cam;
                partial = snap.partial;
                shadow = snap.shadow;
            } else {
                // no snapshot for this context: read the live pose stack
                pose = new Matrix4f(ctx.poseStack().last().pose());
                cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
                partial = RigGestures.partial();
                shadow = ShaderPass.shadow();
            }
            int id = self.getId();
            // Shadow draws are never main and return before the distance test, so no verdict is
            // cached for them.
            if (shadow) {
                main = false;
                if (trace) PASS_NOTE.put(id, "pass other shadow" + (snapped ? "" : " NO-SNAPSHOT"));
                return;
            }
            // the verdict is cached in the snapshot; traced sessions recompute it every draw
            if (!trace && snap != null && snap.verdictFor == id) {
                main = snap.verdict;
                return;
            }
            // Expected origin relative to the camera: the interpolated entity position plus the
            // giant draw offset, minus the camera. Entity at (10, 64, 5), no offset, camera at
            // (10, 65, 0) gives (0, -1, 5); a pose translating to (0.2, -1, 5) is 0.2 off and
            // counts as main.
            Vec3 expected = self.getPosition(partial)
                    .add(WorldBossGiant.drawOffset(self, partial)).subtract(cam);
            Vector3f at = pose.getTranslation(SCRATCH3);
            double off = expected.distanceTo(new Vec3(at.x, at.y, at.z));
            main = off < MAIN_PASS_TOLERANCE;
            // Caching the verdict on the snapshot lets every later mesh of the same context and
            // entity reuse it.
            if (snap != null) {
                snap.verdictFor = id;
                snap.verdict = main;
            }
            // Trace note such as "pass MAIN off=0.20", with " NO-SNAPSHOT" added when the pose was
            // read live.
            if (trace) PASS_NOTE.put(id, String.format("pass %s off=%.2f%s", main ? "MAIN" : "other",
                    off, snapped ? "" : " NO-SNAPSHOT"));
        }

        /**
         * Null when the pose's determinant is at or below 1e-9 in magnitude; callers treat null as
         * no skin-space conversion for this draw.
         */
        Matrix4f inverse() {
            if (!inverseTried) {
                inverseTried = true;
                Matrix4f m = new Matrix4f(pose);
                if (Math.abs(m.determinant()) > 1e-9f) inverse = m.invert();
            }
            return inverse;
        }

        /**
         * Axes in skin space, from this draw's render matrices and the entity's body yaw. Other
         * passes reuse the last main-pass answer; the skeleton's own axes are the last fallback.
         */
        Axes axes(RigMap rig) {
            // On the main pass, builds forward from body yaw as (-sin, 0, cos), so yaw 0 gives (0,
            // 0, 1) and yaw 90 gives (-1, 0, 0), then moves up and forward into skin space through
            // the inverse pose.
            if (main) {
                Matrix4f inv = inverse();
                if (inv != null) {
                    // Living entities use body yaw interpolated between last and current tick with
                    // rotLerp, which takes the short way round the circle; other entities use
                    // their current yaw.
                    float yaw = self instanceof LivingEntity le
                            ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : self.getYRot();
                    double rad = Math.toRadians(yaw);
                    Vector3f up = inv.transformDirection(new Vector3f(0, 1, 0));
                    Vector3f forward = inv.transformDirection(
                            new Vector3f((float) -Math.sin(rad), 0f, (float) Math.cos(rad)));
                    if (up.lengthSquared() > 1e-8f && forward.lengthSquared() > 1e-8f) {
                        up.normalize();
                        // Removes forward's component along up, so the two axes are orthogonal
                        // even when the pose tilts the model.
                        forward.sub(new Vector3f(up).mul(forward.dot(up)));
                        if (forward.lengthSquared() > 1e-8f) {
                            forward.normalize();
                            // lateral = up × forward; with up (0, 1, 0) and forward (0, 0, 1) it
                            // comes out as (1, 0, 0).
                            Vector3f lateral = up.cross(forward, new Vector3f()).normalize();
                            Axes axes = new Axes(up, lateral, forward);
                            // The whole cache is cleared once it holds more than CACHE_CAP
                            // entities.
                            if (AXES.size() > CACHE_CAP) AXES.clear();
                            AXES.put(self.getId(), axes);
                            return axes;
                        }
                    }
                }
            }
            // Non-main passes, and main passes whose pose could not be inverted or whose axes were
            // degenerate, reuse the last main-pass axes for this entity.
            Axes cached = AXES.get(self.getId());
            if (cached != null) return cached;
            // No main pass seen yet: resolved skeleton axes, forward from their cross product.
            Vector3f forward = rig.up.cross(rig.lateral, new Vector3f());
            return new Axes(new Vector3f(rig.up), new Vector3f(rig.lateral),
                    forward.lengthSquared() > 1e-8f ? forward.normalize() : new Vector3f(0, 0, 1));
        }

        /**
         * The target entity's body in this draw's skin space. Only main-pass draws read the
         * entity live; every other draw reuses the main pass's answer or gets nothing.
         */
        Target target(int id) {
            // A negative id means the swing has no target.
            if (id < 0) return null;
            Map<Integer, Target> mine = TARGETS.get(self.getId());
            // Non-main passes never read the world; they get the main pass's stored answer or
            // null.
            if (!main) return mine == null ? null : mine.get(id);

            Target target = null;
            try {
                Matrix4f inv = inverse();
                ClientLevel level = Minecraft.getInstance().level;
                Entity t = level == null ? null : level.getEntity(id);
                if (inv != null && t != null && t != self && !t.isRemoved()) {
                    Vec3 pos = t.getPosition(partial);
                    // Shifts the current bounding box by the gap between the interpolated and
                    // current position, so the box matches where the target is drawn this frame.
                    AABB box = t.getBoundingBox().move(pos.subtract(t.position()));
                    double cx = (box.minX + box.maxX) * 0.5;
                    double cz = (box.minZ + box.maxZ) * 0.5;
                    // Head is taken at 78% of the box height: a box from y 64 to 66 puts it at
                    // 65.56, with bottom at 64 and top at 66, all on the box's centre column.
                    target = new Target(
                            toSkin(inv, new Vec3(cx, box.minY + (box.getYsize()) * 0.78, cz)),
                            toSkin(inv, new Vec3(cx, box.minY, cz)),
                            toSkin(inv, new Vec3(cx, box.maxY, cz)));
                }
            } catch (Throwable ignored) {
                // no target this draw
            }
            // Clears every attacker's stored targets once more than CACHE_CAP attackers are held.
            if (TARGETS.size() > CACHE_CAP) TARGETS.clear();
            Map<Integer, Target> store = TARGETS.computeIfAbsent(self.getId(),
                    k -> Collections.synchronizedMap(new HashMap<>()));
            // A null result removes the stored entry, so other passes stop aiming at a target that
            // is gone or could not be converted.
            if (target == null) store.remove(id);
            else store.put(id, target);
            return target;
        }

        /**
         * The world point is made camera-relative and multiplied by the inverse pose, reversing
         * the pose-then-add-camera path that toWorld and worldOf use.
         */
        private Vector3f toSkin(Matrix4f inv, Vec3 world) {
            Vector4f v = SCRATCH4.set(
                    (float) (world.x - cam.x), (float) (world.y - cam.y), (float) (world.z - cam.z), 1f)
                    .mul(inv);
            return new Vector3f(v.x, v.y, v.z);
        }

        /**
         * Same answer as axes, under another name.
         */
        Axes axesOf(RigMap rig) {
            return axes(rig);
        }

        /**
         * Null when this draw's pose is singular.
         */
        Vector3f toSkinPoint(Vec3 world) {
            Matrix4f inv = inverse();
            return inv == null ? null : toSkin(inv, world);
        }

        /**
         * Skin-space point through this draw's pose, then shifted by the camera position back into
         * world space.
         */
        Vec3 toWorld(Vector3f skin) {
            Vector4f w = SCRATCH4.set(skin.x, skin.y, skin.z, 1f).mul(pose);
            return new Vec3(w.x + cam.x, w.y + cam.y, w.z + cam.z);
        }
    }

    /** Whether the current draw is a shader shadow pass. */
    private static final class ShaderPass {
        /**
         * Delegates to IrisCompat.shadowPass for the shadow-pass check.
         */
        static boolean shadow() { return IrisCompat.shadowPass(); }
    }

    /** Scene this model draws with. A model that fails to load yields null. */
    private static Scene sceneOf(ModelData data) {
        if (data == null) return null;
        try {
            // Loading goes through the model type; any throw is recorded in lastError and yields
            // null, which every caller treats as no scene.
            return data.modelType().load(data);
        } catch (Throwable t) {
            lastError = "load: " + t;
            return null;
        }
    }

    /**
     * Weak so an unloaded level can be collected; it starts empty, and the first tick that sees a
     * level clears the per-entity caches and stores it.
     */
    private static WeakReference<ClientLevel> cacheLevel = new WeakReference<>(null);

    /**
     * Head bone names from the renderable's head properties; empty on any failure or when there
     * are none. resolve matches them against lower-cased node names exactly.
     */
    private static Set<String> headNames(Object renderable) {
        try {
            if (renderable instanceof RenderableEntity re && re.hasHeadProperties()) {
                return re.getHeadProperties().headBoneNames();
            }
        } catch (Throwable ignored) {
            // no head bone names
        }
        return Set.of();
    }

    /**
     * Resolution runs under the RIGS lock, so two threads never resolve the same scene twice; past
     * CACHE_CAP the oldest scene is evicted, so the 401st scene pushes out the first.
     */
    static RigMap rigOf(Scene scene, Set<String> headNames) {
        synchronized (RIGS) {
            RigMap rig = RIGS.get(scene);
            if (rig != null) return rig;
            rig = resolve(scene, headNames);
            RIGS.put(scene, rig);
            RIG_ORDER.addLast(scene);
            while (RIG_ORDER.size() > CACHE_CAP) RIGS.remove(RIG_ORDER.removeFirst());
            return rig;
        }
    }

    /** Records body-part positions and the body volume from the final posed skin. */
    private static void capture(Entity entity, Frame frame, RigMap rig, Mesh mesh, int meshIndex,
                                Matrix4f[] base, boolean joints) {
        // Built lazily per mesh and shared by the joint and volume captures.
        Map<String, Integer> index = boneIndex(rig, mesh, meshIndex);
        // Joints only when something will read them.
        if (joints) captureJoints(entity, frame, rig, mesh, index, base);
        // The volume on every main pass.
        captureVolume(entity, frame, rig, mesh, meshIndex, base, index);
        // Keep the per-entity plan in step with the rig.
        if (!Boolean.valueOf(rig.armsAreArms).equals(TRUE_ARMS.get(entity.getId())))
            TRUE_ARMS.put(entity.getId(), rig.armsAreArms);
    }

    /**
     * Records world positions of the lead hand on each side, the head, the lead foot on each side
     * and the mouth through RigPose.record. Lead limbs are chosen with this draw's up axis, so it
     * is the one whose root sits lowest.
     */
    private static void captureJoints(Entity entity, Frame frame, RigMap rig, Mesh mesh,
                                      Map<String, Integer> index, Matrix4f[] base) {
        Axes axes = frame.axes(rig);

        Limb r = primary(rig.right, axes.up());
        Limb l = primary(rig.left, axes.up());

        if (r != null) captureNode(entity, Role.HAND_R, r.hand(), index, mesh, base, frame);
        if (l != null) captureNode(entity, Role.HAND_L, l.hand(), index, mesh, base, frame);
        if (rig.head != null) captureNode(entity, Role.HEAD, rig.head, index, mesh, base, frame);

        Limb lr = primary(rig.legRight, axes.up());
        Limb ll = primary(rig.legLeft, axes.up());
        if (lr != null) captureNode(entity, Role.FOOT_R, lr.hand(), index, mesh, base, frame);
        if (ll != null) captureNode(entity, Role.FOOT_L, ll.hand(), index, mesh, base, frame);

        // Mouth: midway between the jaw and the upper jaw when both exist.
        if (rig.jaw != null) {
            Vector3f jaw = worldOf(rig.jaw, index, mesh, base, frame);
            Vector3f top = rig.jawUpper == null ? null
                    : worldOf(rig.jawUpper, index, mesh, base, frame);
            Vector3f at = jaw;
            // jaw is a fresh vector from worldOf, so adding top into it in place is harmless; with
            // no upper jaw, or an upper jaw without a posed bone, the mouth is the jaw position
            // alone.
            if (jaw != null && top != null) at = jaw.add(top).mul(0.5f);
            if (at != null) RigPose.record(entity.getId(), Role.MOUTH,
                    new Vec3(at.x, at.y, at.z));
        }
    }

    /** Where a skeleton node is in the world for this draw; {@code null} when it has no posed bone. */
    static Vector3f worldOf(String node, Map<String, Integer> index, Mesh mesh,
                            Matrix4f[] base, Frame frame) {
        // Null for a node with no bone in this mesh, a slot outside the array, or a null matrix;
        // otherwise the joint's skin-space position goes through the pose and gets the camera
        // added back, returned as a fresh vector.
        Integer b = index.get(node);
        if (b == null || b < 0 || b >= base.length || base[b] == null) return null;
        Vector3f p = jointPosition(base[b], mesh.bones().get(b), SCRATCH3);
        Vector4f w = SCRATCH4.set(p.x, p.y, p.z, 1).mul(frame.pose);
        return new Vector3f((float) (w.x + frame.cam.x), (float) (w.y + frame.cam.y),
                (float) (w.z + frame.cam.z));
    }

    /**
     * Skeleton-derived hit volume: a sphere per sampled joint, plus spheres bridging it to up to
     * {@link #VOLUME_BRIDGES} posed ancestors.
     */
    private static void captureVolume(Entity entity, Frame frame, RigMap rig, Mesh mesh,
                                      int meshIndex, Matrix4f[] base, Map<String, Integer> index) {
        // Spheres are added per sampled joint, with radii scaled from bone length and bounded by
        // limits derived from the entity's size and scale.
        try {
            List<String> nodes = volumeNodes(rig, mesh, meshIndex);
            if (nodes.isEmpty()) return;

            // A null shape from BodyVolume.open means nothing is captured this time.
            BodyVolume.Shape shape = BodyVolume.open(entity.getId(), entity.tickCount, meshIndex);
            if (shape == null) return;

            // sample at most VOLUME_JOINTS joints
            int stride = Math.max(1, (nodes.size() + VOLUME_JOINTS - 1) / VOLUME_JOINTS);
            double growth = growthOf(entity);
            double width = volumeWidth(entity);
            // Radius limits for a body 2 tall and 1 wide at growth 1: cap = max(0.05, min(0.44,
            // 0.45)) = 0.44 and floor = min(0.44, max(0.05, 0.06)) = 0.06.
            double cap = Math.max(VOLUME_MIN_RADIUS,
                    Math.min(entity.getBbHeight() * growth * VOLUME_CAP_SHARE,
                            width * growth * VOLUME_WIDTH_SHARE));
            double floor = Math.min(cap, Math.max(VOLUME_MIN_RADIUS,
                    width * growth * VOLUME_MIN_SHARE));

            // Reused per joint; only the first links entries are valid for the current node.
            Vector3f[] chain = new Vector3f[VOLUME_BRIDGES];
            for (int i = 0; i < nodes.size(); i += stride) {
                String node = nodes.get(i);
                // Nodes the shape already reports holding are skipped.
                if (shape.holds(node)) continue;
                Vector3f at = worldOf(node, index, mesh, base, frame);
                if (at == null) continue;

                // climb past ancestors that have no posed bone
                int links = 0;
                String parent = rig.parent.get(node);
                for (int step = 0; parent != null && step < VOLUME_CLIMB_LIMIT
                        && links < VOLUME_BRIDGES; step++) {
                    Vector3f parentAt = worldOf(parent, index, mesh, base, frame);
                    parent = rig.parent.get(parent);
                    if (parentAt == null) continue;
                    chain[links++] = parentAt;
                    if (links >= stride) break;
                }

                // With no posed ancestor the joint gets VOLUME_ROOT_RADIUS scaled by growth and
                // held between floor and cap; otherwise 0.4 of the distance to the nearest posed
                // ancestor, so a 0.5 gap gives 0.2.
                double radius = links == 0
                        ? Math.max(floor, Math.min(cap, VOLUME_ROOT_RADIUS * growth))
                        : boneRadius(at.distance(chain[0]), floor, cap);
                shape.add(node, at.x, at.y, at.z, radius);

                // one bridging sphere at the midpoint of each hop
                Vector3f from = at;
                for (int k = 0; k < links; k++) {
                    Vector3f to = chain[k];
                    double span = from.distance(to);
                    // Hops of 0.02 or less add no bridging sphere.
                    if (span > VOLUME_MIN_BONE)
                        shape.add(null, (from.x + to.x) * 0.5, (from.y + to.y) * 0.5,
                                (from.z + to.z) * 0.5, boneRadius(span, floor, cap));
                    from = to;
                }
            }

            // The shape's horizontal origin is the entity's interpolated position for this draw.
            Vec3 origin = entity.getPosition(frame.partial);
            shape.origin(origin.x, origin.z);
        } catch (Throwable t) {
            lastError = "volume: " + t;
        }
    }

    private static final double VOLUME_ROOT_RADIUS = 0.12;

    /**
     * Clamps 0.4 of the span into [floor, cap]: span 2 gives 0.8, held to a cap of 0.44; span 0.1
     * gives 0.04, raised to a floor of 0.06.
     */
    private static double boneRadius(double span, double floor, double cap) {
        double r = span * VOLUME_THICKNESS;
        if (r < floor) r = floor;
        if (r > cap) r = cap;
        return r;
    }

    /** Giants report their own volume width. */
    private static double volumeWidth(Entity entity) {
        // Giant pixelmon take their width from WorldBossGiant; everything else uses its
        // bounding-box width.
        if (entity instanceof PixelmonEntity giant && WorldBossGiant.isGiant(giant))
            return WorldBossGiant.volumeWidth(giant);
        return entity.getBbWidth();
    }

    /** Volume radius limits as shares of the body size. */
    private static final double VOLUME_MIN_RADIUS = 0.05;
    private static final double VOLUME_CAP_SHARE = 0.22;
    private static final double VOLUME_WIDTH_SHARE = 0.45;
    private static final double VOLUME_MIN_SHARE = 0.06;
    /**
     * Minimum hop length for a bridging sphere, radius per unit of bone length, joints sampled per
     * draw, ancestor spheres per joint, and ancestors climbed per joint.
     */
    private static final double VOLUME_MIN_BONE = 0.02;
    private static final double VOLUME_THICKNESS = 0.4;
    private static final int VOLUME_JOINTS = 26;
    private static final int VOLUME_BRIDGES = 2;
    private static final int VOLUME_CLIMB_LIMIT = 8;

    /** Giants count as unscaled; other pokemon use their clamped pixelmon scale. */
    private static double growthOf(Entity entity) {
        // A scale of 0.01 or less counts as unscaled; others are held in [0.35, 4], so 6 gives 4
        // and 0.2 gives 0.35.
        if (WorldBossGiant.isGiant(entity)) return 1.0;
        if (entity instanceof AbstractBaseEntity mon) {
            float raw = mon.getPixelmonScale();
            if (raw > 0.01f) return Mth.clamp(raw, 0.35f, 4f);
        }
        return 1.0;
    }

    private static List<String> volumeNodes(RigMap rig, Mesh mesh, int meshIndex) {
        // Cached per mesh for the life of the rig; only nodes whose name has a bone slot in this
        // mesh are kept, in walk order.
        return rig.volumeNodes.computeIfAbsent(meshIndex, k -> {
            Map<String, Integer> index = boneIndex(rig, mesh, meshIndex);
            List<String> out = new ArrayList<>();
            for (String node : rig.nodes)
                if (index.containsKey(node)) out.add(node);
            return List.copyOf(out);
        });
    }

    /**
     * Promotes a rig to the arms plan when, in the live pose, the hands sit clearly above the
     * feet. Checked at most once per entity and mesh per game tick.
     */
    private static void classifyLivePlan(Entity entity, Frame frame, RigMap rig, Mesh mesh,
                                         int meshIndex, Matrix4f[] base) {
        // Only promotes a rig to arms and never demotes it, so once set the arms plan holds for
        // every entity sharing this scene.
        if (rig.armsAreArms) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // Packs the entity id into the high 32 bits and the mesh index into the low 32, so id
            // 5 and mesh 2 give (5 << 32) | 2.
            long key = ((long) entity.getId() << 32) | (meshIndex & 0xffffffffL);
            long tick = level.getGameTime();
            // put returns the previous tick; a match means this entity and mesh were already
            // checked this game tick. With no level there is no throttle at all.
            Long last = CLASSIFIED.put(key, tick);
            if (last != null && last == tick) return;
        }
        Map<String, Integer> index = boneIndex(rig, mesh, meshIndex);
        Axes axes = frame.axes(rig);
        Double hand = meanWorldY(new Limb[] {primary(rig.right, axes.up()),
                primary(rig.left, axes.up())}, index, mesh, base, frame);
        Double foot = meanWorldY(new Limb[] {primary(rig.legRight, axes.up()),
                primary(rig.legLeft, axes.up())}, index, mesh, base, frame);
        if (hand == null || foot == null) return;
        // Height is at least 0.4; for a body 1.5 tall the hands need to sit 0.27 above the feet,
        // so a mean gap of 0.3 promotes the rig.
        double height = Math.max(0.4, (double) entity.getBbHeight());
        if (hand - foot >= 0.18 * height) {
            rig.armsAreArms = true;
            TRUE_ARMS.put(entity.getId(), true);
        }
    }

    /**
     * Mean world Y of the given limbs' tip bones in this draw; null limbs and tips without a posed
     * bone are skipped, and null comes back when none remain.
     */
    private static Double meanWorldY(Limb[] limbs, Map<String, Integer> index, Mesh mesh,
                                     Matrix4f[] base, Frame frame) {
        double sum = 0;
        int n = 0;
        for (Limb limb : limbs) {
            if (limb == null) continue;
            Integer b = index.get(limb.hand());
            if (b == null || b < 0 || b >= base.length || base[b] == null) continue;
            Vector3f p = jointPosition(base[b], mesh.bones().get(b));
            Vector4f w = SCRATCH4.set(p.x, p.y, p.z, 1).mul(frame.pose);
            sum += w.y + frame.cam.y;
            n++;
        }
        return n == 0 ? null : sum / n;
    }

    /** Per-entity arms plan, and the last game tick each (entity, mesh) was classified. */
    private static final Map<Integer, Boolean> TRUE_ARMS =
            Collections.synchronizedMap(new HashMap<>());
    private static final Map<Long, Long> CLASSIFIED =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * False for ids with no recorded plan as well as ids recorded as not having arms.
     */
    public static boolean armsAreArms(int entityId) {
        return Boolean.TRUE.equals(TRUE_ARMS.get(entityId));
    }

    private static void captureNode(Entity entity, Role role, String node, Map<String, Integer> index,
                                    Mesh mesh, Matrix4f[] base, Frame frame) {
        // Silently does nothing when the node has no posed bone, so a stale position stays in
        // place rather than being overwritten.
        Integer b = index.get(node);
        if (b == null || b < 0 || b >= base.length || base[b] == null) return;
        Vector3f p = jointPosition(base[b], mesh.bones().get(b), SCRATCH3);
        Vector4f w = SCRATCH4.set(p.x, p.y, p.z, 1).mul(frame.pose);
        RigPose.record(entity.getId(), role, new Vec3(
                w.x + frame.cam.x,
                w.y + frame.cam.y,
                w.z + frame.cam.z));
    }

    /** A joint's position in skin space: the skin transform applied to the inverse bind offset. */
    static Vector3f jointPosition(Matrix4f skin, Bone bone) {
        // Returns a fresh vector, unlike the three-argument form, which writes into dest.
        return jointPosition(skin, bone, new Vector3f());
    }

    static Vector3f jointPosition(Matrix4f skin, Bone bone, Vector3f dest) {
        // Fast path: an affine inverse offset reduces to its translation, so the joint is that
        // point through the skin matrix; otherwise the full skin × inverse-offset product is built
        // and its translation taken.
        Vector3f t = inverseOffsetTranslation(bone);
        if (t != null) return skin.transformPosition(t.x, t.y, t.z, dest);
        Matrix4f pose = new Matrix4f(skin).mul(inverseOffset(bone));
        return pose.getTranslation(dest);
    }

    /** Affine inverse offsets reduce to their translation; others keep the full product. */
    private static final Vector3f NOT_AFFINE = new Vector3f();
    private static final Map<Bone, Vector3f> INVERSE_OFFSET_TRANSLATIONS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private static Vector3f inverseOffsetTranslation(Bone bone) {
        Vector3f t = INVERSE_OFFSET_TRANSLATIONS.get(bone);
        if (t == null) {
            Matrix4f inv = inverseOffset(bone);
            // Affine when JOML's property flag is set and the last row is exactly 0, 0, 0, 1; the
            // column holding m30, m31, m32 is then where the matrix sends the origin.
            boolean affine = (inv.properties() & Matrix4fc.PROPERTY_AFFINE) != 0
                    && inv.m03() == 0f && inv.m13() == 0f && inv.m23() == 0f && inv.m33() == 1f;
            t = affine ? new Vector3f(inv.m30(), inv.m31(), inv.m32()) : NOT_AFFINE;
            // The cache is emptied once it holds more than 20000 bones; entries are rebuilt on
            // demand.
            if (INVERSE_OFFSET_TRANSLATIONS.size() > 20000) INVERSE_OFFSET_TRANSLATIONS.clear();
            INVERSE_OFFSET_TRANSLATIONS.put(bone, t);
        }
        return t == NOT_AFFINE ? null : t;
    }

    /**
     * Inverse of each bone's offset matrix, keyed by Bone identity and emptied past 20000 entries.
     */
    private static final Map<Bone, Matrix4f> INVERSE_OFFSETS = Collections.synchronizedMap(new IdentityHashMap<>());

    /** Largest aim angle from the arm's rest direction, degrees. */
    private static final float MAX_AIM = 150f;

    /**
     * Aim height limits: arm lengths above and below the shoulder, and the band of the target's
     * body height the aim stays inside.
     */
    private static final float REACH_UP = 0.95f;
    private static final float REACH_DOWN = 0.65f;
    private static final float BODY_LOW = 0.12f;
    private static final float BODY_HIGH = 0.9f;

    /** Aim elevation limits out of the shoulder, degrees. */
    private static final float ELEVATION_UP = 70f, ELEVATION_DOWN = -45f;

    private static Matrix4f inverseOffset(Bone bone) {
        Matrix4f inv = INVERSE_OFFSETS.get(bone);
        if (inv == null) {
            // Inverted from a copy so the bone's own offset matrix is left unchanged.
            inv = new Matrix4f(bone.offset()).invert();
            if (INVERSE_OFFSETS.size() > 20000) INVERSE_OFFSETS.clear();
            INVERSE_OFFSETS.put(bone, inv);
        }
        return inv;
    }

    private static Fold foldOf(RigMap rig, Limb limb) {
        // Cached per limb key; a limb with no elbow is stored with an empty key and a null elbow,
        // so the search is not repeated.
        Fold fold = rig.folds.get(limb.key());
        if (fold == null) {
            String elbow = elbowOf(rig, limb);
            fold = new Fold(elbow, elbow == null ? "" : "#fold" + elbow);
            rig.folds.put(limb.key(), fold);
        }
        return fold;
    }

    /**
     * The joint to bend: the middle of the parent path from the hand up to the limb root, else
     * the root's first child that belongs to the limb and is not the hand.
     */
    private static String elbowOf(RigMap rig, Limb limb) {
        // Walks from the hand's parent up toward the limb root; with hand → forearm → elbow →
        // upperarm → shoulder the path is [forearm, elbow, upperarm] and index 3 / 2 = 1 picks
        // elbow.
        List<String> path = new ArrayList<>();
        String n = rig.parent.get(limb.hand());
        while (n != null && !n.equals(limb.joint())) {
            path.add(n);
            n = rig.parent.get(n);
            // A chain of more than 12 bones without reaching the root falls through to the child
            // search below.
            if (path.size() > 12) break; // too long to be an arm
        }
        if (n != null && n.equals(limb.joint()) && !path.isEmpty()) {
            return path.get(path.size() / 2);
        }
        // Fallback: the root's first child in walk order that belongs to the limb and is not the
        // hand; null when no such child exists.
        String cur = limb.joint();
        for (int depth = 0; depth < 12; depth++) {
            List<String> kids = rig.children.get(cur);
            if (kids == null || kids.isEmpty()) break;
            String next = null;
            for (String kid : kids)
                if (limb.nodes().contains(kid) && !kid.equals(limb.hand())) { next = kid; break; }
            if (next == null) return null;
            if (depth == 0) return next;
            cur = next;
        }
        return null;
    }

    /** The limb that leads: the one whose root is lowest along {@code up}. */
    private static Limb primary(List<Limb> limbs, Vector3f up) {
        // The limb whose root has the smallest projection on up; ties keep the earlier limb, and
        // an empty list returns null. Roots at 1.2 and 0.9 along up pick the one at 0.9.
        Limb best = null;
        float bestH = 0;
        for (Limb l : limbs) {
            float h = l.at().dot(up);
            if (best == null || h < bestH) { best = l; bestH = h; }
        }
        return best;
    }

    /** The held pose swings are applied to, copied from the live pose when first needed. */
    private static Matrix4f[] stance(int entityId, int meshIndex, Matrix4f[] live) {
        // A held copy per entity and mesh, recreated when the bone count differs from the live
        // pose; it lives until boneTransforms sees no swings or pruneStances drops the entity.
        Map<Integer, Matrix4f[]> perMesh = STANCES.computeIfAbsent(entityId,
                k -> Collections.synchronizedMap(new HashMap<>()));
        Matrix4f[] held = perMesh.get(meshIndex);
        if (held == null || held.length != live.length) {
            held = new Matrix4f[live.length];
            for (int i = 0; i < live.length; i++) held[i] = live[i] == null ? null : new Matrix4f(live[i]);
            perMesh.put(meshIndex, held);
        }
        return held;
    }

    /** Drops per-entity state for entities with no active gesture or no longer in the level. */
    static void pruneStances() {
        // Stances and targets are dropped for entities with no active gesture, arms plans for
        // entities the level no longer has, and classification ticks wholesale once past
        // CACHE_CAP.
        STANCES.keySet().removeIf(id -> !RigGestures.anyActive(id));
        TARGETS.keySet().removeIf(id -> !RigGestures.anyActive(id));
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) TRUE_ARMS.keySet().removeIf(id -> level.getEntity(id) == null);
        if (CLASSIFIED.size() > CACHE_CAP) CLASSIFIED.clear();
    }

    /**
     * Per touched bone, carry the live pose toward the swung pose by {@code weight} as a rigid
     * motion rather than interpolating matrix elements.
     */
    private static Matrix4f[] blend(RigMap rig, Mesh mesh, int meshIndex,
                                    Matrix4f[] live, Matrix4f[] posed, float weight, boolean[] touched) {
        // A weight of 0.001 or less returns live itself; at 0.999 or more touched bones take the
        // posed matrix outright, and in between each is carried by mix.
        if (weight <= 0.001f) return live;
        // A shallow clone: untouched slots keep the very matrices of the live array, and the live
        // array itself comes back when no bone was touched.
        Matrix4f[] out = live.clone();
        boolean any = false;
        for (int b = 0; b < out.length; b++) {
            if (touched == null || b >= touched.length || !touched[b]
                    || b >= posed.length || out[b] == null || posed[b] == null) continue;
            out[b] = weight >= 0.999f ? posed[b] : mix(out[b], posed[b], weight);
            any = true;
        }
        return any ? out : live;
    }

    /** Rigid carry from {@code live} toward {@code posed}; degenerate bones snap past half. */
    private static Matrix4f mix(Matrix4f live, Matrix4f posed, float w) {
        // live identity, posed a translation of (2, 0, 0), w 0.25: delta is that translation, phi
        // is 0, and the result translates by (0.5, 0, 0).
        Matrix4f inv = new Matrix4f(live);
        // A singular live matrix has no inverse, so the bone snaps to posed at half weight or more
        // and stays live below.
        if (Math.abs(inv.determinant()) < 1e-10f) return w >= 0.5f ? posed : live;
        inv.invert();
        Matrix4f delta = new Matrix4f(posed).mul(inv); // live -> posed
        // A non-positive 3×3 determinant means delta flips or flattens space and has no rotation
        // to interpolate, so it snaps at half weight as well.
        if (delta.determinant3x3() <= 0f) return w >= 0.5f ? posed : live; // not a rigid motion

        Quaternionf q = delta.getUnnormalizedRotation(new Quaternionf()).normalize();
        // Flipping the quaternion so w is not negative keeps phi in [0, π], the shorter way round.
        if (q.w < 0f) q.set(-q.x, -q.y, -q.z, -q.w);
        // Rotation angle from the quaternion's scalar part, with w clamped to [-1, 1] so acos
        // never gets an out-of-range value from rounding.
        float phi = 2f * (float) Math.acos(Math.min(1f, Math.max(-1f, q.w)));
        Vector3f d = delta.getTranslation(new Vector3f());

        Matrix4f partial;
        // Near-zero rotation is treated as a pure translation and scaled by w.
        if (phi < 1e-3f || q.x * q.x + q.y * q.y + q.z * q.z < 1e-12f) {
            partial = new Matrix4f().translation(d.mul(w));
        } else {
            Vector3f n = new Vector3f(q.x, q.y, q.z).normalize();
            // screw motion: rotate about an axis through the pivot, slide along it
            float along = d.dot(n);
            Vector3f dperp = new Vector3f(d).sub(new Vector3f(n).mul(along));
            float halfTan = (float) Math.tan(phi * 0.5f);
            // pivot = dperp / 2 + (n × dperp) / (2 tan(phi / 2)); at phi = 90° tan is 1, so the
            // pivot sits half of dperp plus half of n × dperp from the origin.
            Vector3f pivot = new Vector3f(dperp).mul(0.5f)
                    .add(n.cross(dperp, new Vector3f()).mul(0.5f / halfTan));
            // Rotates w·phi about the axis through the pivot and slides w·along, so w = 1 gives
            // back delta and w = 0 the identity; partial is then applied on top of live.
            partial = new Matrix4f()
                    .translate(pivot).rotate(w * phi, n).translate(-pivot.x, -pivot.y, -pivot.z)
                    .translate(n.x * along * w, n.y * along * w, n.z * along * w);
        }
        return partial.mul(live);
    }

    /** Every bone the gestures move. */
    private static List<String> ownedNodes(RigMap rig) {
        // Union of torso, head, hip and every limb's nodes in insertion order, each name once.
        Set<String> set = new LinkedHashSet<>(rig.torsoNodes);
        set.addAll(rig.headNodes);
        set.addAll(rig.hipNodes);
        for (Limb l : rig.right) set.addAll(l.nodes());
        for (Limb l : rig.left) set.addAll(l.nodes());
        for (Limb l : rig.legRight) set.addAll(l.nodes());
        for (Limb l : rig.legLeft) set.addAll(l.nodes());
        return new ArrayList<>(set);
    }

    /** Reactions that also make the legs step back. */
    private static final EnumSet<RigGestures.Style> STAGGERS = EnumSet.of(
            RigGestures.Style.CONVULSE, RigGestures.Style.SCORCH, RigGestures.Style.CRUMPLE,
            RigGestures.Style.WOOZY, RigGestures.Style.KNOCKDOWN, RigGestures.Style.SPIN,
            RigGestures.Style.COWER, RigGestures.Style.RATTLE);

    /** Share of the torso twist the hip follows. */
    private static final float HIP_FOLLOW = 0.4f;

    /** Finger fold per segment, degrees, by the number of segments in the finger. */
    private static final float[] CURL = {60f, 70f, 50f, 40f};
    private static final float[] CURL_TWO = {65f, 55f};
    private static final float CURL_ONE = 70f;

    /** Smash tuning: overhead and follow-through reach in arm lengths, body motion, brace step and elbow fold. */
    private static final float SMASH_UP_REACH = 1.9f;
    private static final float SMASH_BACK_REACH = 0.85f;
    private static final float SMASH_DOWN_REACH = 0.90f;
    private static final float SMASH_DOWN_DROP = 1.25f;
    /**
     * Degrees a smash's follow-through goes past the aimed angle, in the aim's own direction.
     */
    private static final float SMASH_THROUGH = 14f;
    private static final float SMASH_LEAN = 0.8f;
    private static final float SMASH_HEAD = 1.0f;
    private static final float SMASH_TWIST = 0.35f;
    private static final float SMASH_BRACE = 7f;
    private static final float SMASH_ELBOW = 62f;

    /** Poses the torso, hip, legs, head, arms, elbows and fingers for the active swings. */
    private static Matrix4f[] applySwings(RigMap rig, Mesh mesh, int meshIndex, Matrix4f[] base,
                                          List<RigGestures.Swing> swings, Frame frame) {
        // Order: torso twist and lean and head pitch are summed over all swings and clamped, then
        // torso, hip, legs, head and, per side, arm swing, elbow and fingers are applied. Each
        // rotation pre-multiplies the bone's current matrix about a joint read from out at that
        // moment, so later steps pivot about joints that earlier steps have already moved.
        Map<String, Integer> index = boneIndex(rig, mesh, meshIndex);
        List<Bone> bones = mesh.bones();
        Axes axes = frame.axes(rig);
        // Forced axes from swingAxis and upAxis replace the live lateral and up; forward always
        // comes from the live axes.
        Vector3f lateral = swingAxis >= 0 ? axis(swingAxis) : axes.lateral();
        Vector3f up = upAxis >= 0 ? axis(upAxis) : axes.up();
        Vector3f forward = axes.forward();
        // Works on a clone so base stays as passed; base itself is returned when no step moved a
        // bone.
        Matrix4f[] out = base.clone();
        boolean moved = false;
        // A trace line is built only for the main pass of mesh 0, and only while trace is on.
        StringBuilder traceLine = trace && frame.main && meshIndex == 0 ? new StringBuilder() : null;

        Integer torsoBone = rig.torso == null ? null : index.get(rig.torso);
        // With no torso bone torsoAt stays null, the swing loop below breaks at once, and only
        // wobble can add twist or lean; even then the torso itself is not turned.
        Vector3f torsoAt = torsoBone != null && valid(out, torsoBone)
                ? jointPosition(out[torsoBone], bones.get(torsoBone)) : null;
        Integer headBone = rig.head == null ? null : index.get(rig.head);
        Integer hipBone = rig.hip == null ? null : index.get(rig.hip);

        float twist = 0f, lean = 0f, headPitch = 0f;
        for (RigGestures.Swing s : swings) {
            if (torsoAt == null) break;
            Target target = frame.target(s.target());
            // An attack is a swing that is neither a reaction nor a cast; it twists and leans
            // toward the aim point and skips the style switches.
            if (!s.react() && !s.cast()) {
                // an attack: twist and lean toward the aim point
                Limb lead = primary(rig.arms(s.side()), up);
                Vector3f aim = null;
                Vector3f shoulder = null;
                if (lead != null) {
                    Integer j = index.get(lead.joint());
                    Integer hb = index.get(lead.hand());
                    if (j != null && valid(out, j)) {
                        shoulder = jointPosition(out[j], bones.get(j));
                        if (target != null && hb != null && valid(out, hb))
                            aim = aimPoint(shoulder, jointPosition(out[hb], bones.get(hb)), target, up, lateral);
                    }
                }
                // No aim from the lead arm: the target's head, else a point 10 units ahead of the
                // torso.
                if (aim == null)
                    aim = target != null ? target.head() : new Vector3f(torsoAt).add(new Vector3f(forward).mul(10f));
                // Twist sign is the turn about up that brings the shoulder's direction from the
                // torso toward the aim; without a shoulder it stays 0 and falls back to twistSign
                // times the swing's side.
                int twistDir = shoulder != null
                        ? signToward(shoulder.sub(torsoAt, new Vector3f()), aim.sub(torsoAt, new Vector3f()), up) : 0;
                Vector3f headDir = headBone != null && valid(out, headBone)
                        ? jointPosition(out[headBone], bones.get(headBone)).sub(torsoAt)
                        : new Vector3f(up);
                // Lean sign is the turn about lateral that tips the torso-to-head direction toward
                // the aim; up stands in when there is no posed head bone.
                int leanDir = signToward(headDir, aim.sub(torsoAt, new Vector3f()), lateral);
                if (twistDir == 0) twistDir = twistSign * s.side();
                if (leanDir == 0) leanDir = swingSign;
                twist += s.twist(0f) * twistDir;
                lean += s.lean(0f) * leanDir;
                continue;
            }
            // Reactions and casts take their direction from the target's head, or a point 10 units
            // ahead when there is no target.
            Vector3f from = target != null ? target.head() : new Vector3f(torsoAt).add(new Vector3f(forward).mul(10f));
            Vector3f headDirR = headBone != null && valid(out, headBone)
                    ? jointPosition(out[headBone], bones.get(headBone)).sub(torsoAt, new Vector3f())
                    : new Vector3f(up);
            int toward = signToward(headDirR, from.sub(torsoAt, new Vector3f()), lateral);
            if (toward == 0) toward = swingSign;
            float r = s.reel(0f);
            // Adds each style's share of reel to lean and head pitch; toward > 0 means toward the
            // source, so FLINCH with reel 10 and toward 1 adds -10 to lean.
            switch (s.style()) {
                case FLINCH, PRESS -> lean += r * -toward;
                case LIFT, SLAM, FACEPLANT -> lean += r * toward;
                case BRACE -> { lean += r * toward; headPitch += r * toward * 0.55f; }
                case CHANNEL -> {
                    lean += r * -toward * (rig.armsAreArms ? 0.35f : 0.7f);
                    headPitch += r * -toward * (rig.armsAreArms ? 0.8f : 1.4f);
                }
                case HEADBUTT -> { lean += r * toward * 0.5f; headPitch += r * toward * 1.3f; }
                case STOMP -> lean += r * toward * 0.3f;
                case GATHER -> { lean += r * -toward * 0.5f; headPitch += r * -toward * 0.45f; }
                // CUP uses the swing's weight instead of reel, and tips the head the opposite way
                // for rigs without arms.
                case CUP -> {
                    float w = s.weight();
                    if (rig.armsAreArms) {
                        lean += w * -toward * 6f;
                        headPitch += w * toward * 10f;
                    } else {
                        lean += w * -toward * 10f;
                        headPitch += w * -toward * 14f;
                    }
                }
                case CRUSH -> { lean += r * toward * 0.9f; headPitch += r * toward * 1.1f; }
                // SMASH reads reel at -1.5 and leans and pitches against toward, while twisting by
                // the swing's side.
                case SMASH -> {
                    float led = s.reel(-1.5f);
                    lean += -led * toward * SMASH_LEAN;
                    headPitch += -led * toward * SMASH_HEAD;
                    twist += led * s.side() * SMASH_TWIST;
                }
                case THRUST -> { lean += r * toward * 0.8f; headPitch += r * toward * 0.9f; }
                case SWAY -> { twist += r * s.side() * 0.9f; lean += r * -toward * 0.15f; }
                case BOW -> { lean += r * toward * 0.35f; headPitch += r * toward * 1.0f; }
                case REAR -> { lean += r * -toward * 0.4f; headPitch += r * -toward * 0.9f; }
                case CONVULSE -> { lean += r * -toward * 0.55f; headPitch += r * -toward * 0.5f; }
                case SCORCH -> {
                    lean += r * -toward + s.fold() * toward * 0.55f;
                    headPitch += s.fold() * toward * 0.75f;
                }
                case FREEZE -> { lean += r * -toward; headPitch += r * -toward * 0.25f; }
                case CRUMPLE -> {
                    lean += r * toward * 0.6f + s.fold() * toward;
                    headPitch += s.fold() * toward * 1.1f;
                }
                case WOOZY -> { lean += r * -toward * 0.5f; headPitch += s.fold() * 1.2f; }
                case KNOCKDOWN -> {
                    lean += r * toward + s.fold() * toward * 0.7f;
                    headPitch += r * toward * 0.7f;
                }
                case SPIN -> { lean += r * -toward * 0.3f; headPitch += r * -toward * 0.35f; }
                case COWER -> { lean += r * -toward; headPitch += s.fold() * 0.9f; }
                case RATTLE -> { lean += r * -toward * 1.1f; headPitch += r * -toward * 0.3f; }
                default -> { }
            }
            // A second pass adds twist and shake to the lean already summed above.
            switch (s.style()) {
                case FLINCH -> twist += r * 0.35f * s.side();
                case PRESS, BRACE -> {
                    // Shake is capped at 3 degrees: reel 10 gives 1.8, and two sine waves at
                    // different rates drive lean and twist with it.
                    float shake = Math.min(3f, Math.abs(r) * 0.18f);
                    lean += shake * (float) Math.sin(RigGestures.now() * 2.1);
                    twist += shake * (float) Math.sin(RigGestures.now() * 1.7 + 1.3);
                }
                case WOOZY -> {
                    double w = RigGestures.now() * 0.16;
                    twist += s.fold() * 0.7f * (float) Math.sin(w);
                    lean += s.fold() * 0.4f * (float) Math.cos(w);
                }
                case SPIN -> twist += s.spin();
                case RATTLE -> twist += r * 0.25f * s.side();
                default -> { }
            }
            // Tremor adds to all three angles whatever the style.
            float shiver = s.tremor();
            if (shiver != 0f) {
                lean += shiver * 0.7f;
                twist += shiver * 0.6f;
                headPitch += shiver * 0.5f;
            }
        }
        if (wobble) {
            double w = RigGestures.now() * 0.35;
            twist += 12f * (float) Math.sin(w) * twistSign;
            lean += 5f * (float) Math.sin(w) * swingSign;
        }
        // Caps come from RigGestures.torsoCeiling applied to 48° twist, 30° lean and 60° head
        // pitch.
        float twistMax = RigGestures.torsoCeiling(48f);
        float leanMax = RigGestures.torsoCeiling(30f);
        twist = Mth.clamp(twist, -twistMax, twistMax);
        lean = Mth.clamp(lean, -leanMax, leanMax);
        headPitch = Mth.clamp(headPitch, -RigGestures.torsoCeiling(60f), RigGestures.torsoCeiling(60f));

        if (torsoAt != null && (Math.abs(twist) > 0.01f || Math.abs(lean) > 0.01f)) {
            // Translate to the torso joint, twist about up, lean about lateral, translate back, so
            // the torso subtree turns about that joint and not the skin origin.
            Matrix4f m = new Matrix4f().translate(torsoAt).rotate((float) Math.toRadians(twist), up)
                    .rotate((float) Math.toRadians(lean), lateral).translate(-torsoAt.x, -torsoAt.y, -torsoAt.z);
            rotate(out, boneSet(rig, mesh, meshIndex, "#torso", () -> rig.torsoNodes), m);
            moved = true;
        }
        // The hip turns only for twist; lean leaves it.
        if (hipBone != null && valid(out, hipBone) && Math.abs(twist) > 0.01f) {
            Vector3f p = jointPosition(out[hipBone], bones.get(hipBone));
            Matrix4f m = new Matrix4f().translate(p).rotate((float) Math.toRadians(twist * HIP_FOLLOW), up)
                    .translate(-p.x, -p.y, -p.z);
            rotate(out, boneSet(rig, mesh, meshIndex, "#hip", () -> rig.hipNodes), m);
            moved = true;
        }

        // legs: step forward or back about each hip joint
        for (int side : new int[] {1, -1}) {
            List<Limb> legs = rig.legs(side);
            if (legs.isEmpty()) continue;
            float step = 0f;
            for (RigGestures.Swing s : swings) {
                if (!s.react() && !s.cast()) {
                    // An attack steps the same-side leg back and the other leg forward.
                    step += s.side() == side ? s.stepBack(0f) : s.stepFront(0f);
                } else if (s.style() == RigGestures.Style.FLINCH) {
                    // Flinch steps both legs back, the other side at 60% strength.
                    step -= s.reel(0f) * 0.4f * (s.side() == side ? 1f : 0.6f);
                } else if (STAGGERS.contains(s.style())) {
                    // Stagger weights scale how far each style steps back; a KNOCKDOWN at reel 10
                    // steps the same-side leg back 8.5 degrees.
                    float weight = switch (s.style()) {
                        case CONVULSE -> 0.18f;
                        case SCORCH, SPIN -> 0.35f;
                        case CRUMPLE, RATTLE -> 0.55f;
                        case KNOCKDOWN -> 0.85f;
                        case COWER -> 0.3f;
                        default -> 0.25f;
                    };
                    step -= s.reel(0f) * weight * (s.side() == side ? 1f : 0.6f);
                } else if (s.style() == RigGestures.Style.STOMP && s.side() == side) {
                    step += s.reel(0f) * 0.8f;
                } else if (s.style() == RigGestures.Style.SMASH) {
                    // A smash steps the same-side leg back 7 and the other forward 5.6 degrees,
                    // both scaled by weight.
                    step += s.weight() * (s.side() == side ? -7f : 5.6f);
                }
            }
            // Wobble legs run half a cycle out of phase with each other.
            if (wobble) step += 14f * (float) Math.sin(RigGestures.now() * 0.35 + (side > 0 ? Math.PI : 0.0));
            float stepMax = RigGestures.torsoCeiling(38f);
            step = Mth.clamp(step, -stepMax, stepMax);
            if (Math.abs(step) < 0.01f) continue;
            for (Limb leg : legs) {
                Integer j = index.get(leg.joint());
                Integer fb = index.get(leg.hand());
                if (j == null || !valid(out, j)) continue;
                Vector3f hipJoint = jointPosition(out[j], bones.get(j));
                Vector3f foot = fb != null && valid(out, fb) ? jointPosition(out[fb], bones.get(fb)) : null;
                // Direction is the turn about lateral that brings hip-to-foot toward forward; legs
                // without a posed foot use swingSign.
                int dir = foot != null ? signToward(foot.sub(hipJoint, new Vector3f()), forward, lateral) : 0;
                if (dir == 0) dir = swingSign;
                Matrix4f m = new Matrix4f().translate(hipJoint)
                        .rotate((float) Math.toRadians(step * dir), lateral)
                        .translate(-hipJoint.x, -hipJoint.y, -hipJoint.z);
                rotate(out, boneSet(rig, mesh, meshIndex, leg.key(), leg::nodes), m);
                moved = true;
            }
            if (traceLine != null)
                traceLine.append(side > 0 ? " stepR:" : " stepL:").append(String.format("%.0f", step));
        }

        if (headBone != null && valid(out, headBone) && (Math.abs(twist) > 0.01f || Math.abs(headPitch) > 0.01f)) {
            Vector3f p = jointPosition(out[headBone], bones.get(headBone));
            // The head turns back half the torso twist, so a 20° twist turns it -10°, then pitches
            // about lateral.
            Matrix4f m = new Matrix4f().translate(p).rotate((float) Math.toRadians(-twist * 0.5f), up)
                    .rotate((float) Math.toRadians(headPitch), lateral).translate(-p.x, -p.y, -p.z);
            rotate(out, boneSet(rig, mesh, meshIndex, "#head", () -> rig.headNodes), m);
        }

        // arms: swing about the shoulder, bend the elbow, curl the fingers
        for (int side : new int[] {1, -1}) {
            List<Limb> limbs = rig.arms(side);
            if (limbs.isEmpty()) continue;
            // Limbs is not empty here, so lead is never null; its shoulder and hand drive the aim
            // for every limb on this side.
            Limb lead = primary(limbs, up);
            float[] theta = new float[swings.size()];
            Integer lj = index.get(lead.joint());
            Integer lh = index.get(lead.hand());
            Vector3f leadShoulder = lj != null && valid(out, lj) ? jointPosition(out[lj], bones.get(lj)) : null;
            Vector3f leadHand = lh != null && valid(out, lh) ? jointPosition(out[lh], bones.get(lh)) : null;
            // One aim angle per swing, NaN when the lead shoulder or hand has no posed bone or the
            // geometry is degenerate.
            for (int si = 0; si < swings.size(); si++) {
                theta[si] = Float.NaN;
                if (leadShoulder == null || leadHand == null) continue;
                Target target = frame.target(swings.get(si).target());
                float armLen = leadHand.distance(leadShoulder);
                Vector3f aim = target != null ? aimPoint(leadShoulder, leadHand, target, up, lateral)
                        : new Vector3f(leadShoulder).add(new Vector3f(forward).mul(Math.max(armLen, 0.001f) * 3f));
                if (aim != null) theta[si] = aimAngle(leadShoulder, leadHand, aim, lateral);
            }

            float angle = 0f;
            for (int si = 0; si < swings.size(); si++) {
                RigGestures.Swing s = swings.get(si);
                float th = theta[si];
                // Rigs that are not on the arms plan swing their front limbs at 45%.
                float armScale = rig.armsAreArms ? 1f : 0.45f;
                if (!s.react() && !s.cast()) {
                    if (s.side() == side) {
                        // Own-side attacks use the aimed angle when one exists, else a fixed swing
                        // signed by swingSign; the off arm counter-swings only on arms rigs,
                        // against the aim's sign.
                        angle += (Float.isNaN(th) ? s.angle(0f) * swingSign : s.aimed(0f, th)) * armScale;
                    } else if (rig.armsAreArms) {
                        angle += Float.isNaN(th) ? s.counter(0f) * swingSign : (th < 0f ? 1f : -1f) * s.counter(0f);
                    }
                    continue;
                }
                float r = s.reel(0f) * armScale;
                // Reaction direction: the aim's sign, treating exactly 0 as positive, or
                // -swingSign when there is no aim.
                float toward = Float.isNaN(th) ? -swingSign : Math.signum(th == 0f ? 1f : th);
                switch (s.style()) {
                    case FLINCH -> angle += -toward * r * 0.6f;
                    case PRESS -> angle += -toward * r * 0.3f;
                    case LIFT -> angle += toward * r * 0.3f;
                    case SLAM -> angle += -toward * r * 0.8f;
                    case FACEPLANT -> angle += toward * r * 0.5f;
                    case BRACE -> angle += -toward * r * 0.25f;
                    // CHANNEL raises the lead arm toward a point two arm lengths straight up,
                    // scaled by weight.
                    case CHANNEL -> {
                        if (rig.armsAreArms && leadShoulder != null && leadHand != null) {
                            float armLen = Math.max(0.001f, leadHand.distance(leadShoulder));
                            float thUp = aimAngle(leadShoulder, leadHand,
                                    new Vector3f(leadShoulder).add(new Vector3f(up).mul(armLen * 2f)), lateral);
                            if (!Float.isNaN(thUp)) angle += thUp * s.weight();
                        }
                    }
                    case HEADBUTT -> angle += -toward * r * 0.5f;
                    case GATHER -> angle += -toward * r * 0.45f;
                    // CUP reaches toward a point 0.9 arm lengths ahead and 0.1 up.
                    case CUP -> {
                        if (rig.armsAreArms && leadShoulder != null && leadHand != null) {
                            float armLen = Math.max(0.001f, leadHand.distance(leadShoulder));
                            Vector3f cupAt = new Vector3f(leadShoulder)
                                    .add(new Vector3f(forward).mul(armLen * 0.9f))
                                    .add(new Vector3f(up).mul(armLen * 0.1f));
                            float thCup = aimAngle(leadShoulder, leadHand, cupAt, lateral);
                            if (!Float.isNaN(thCup)) angle += thCup * s.weight();
                        }
                    }
                    // CRUSH moves from straight up to ahead-and-down as k goes 0 to 1 over windup
                    // plus drive: start 10, windup 2, drive 2 and now 11 give k = 0.25.
                    case CRUSH -> {
                        if (rig.armsAreArms && leadShoulder != null && leadHand != null) {
                            float armLen = Math.max(0.001f, leadHand.distance(leadShoulder));
                            Vector3f upAt = new Vector3f(leadShoulder).add(new Vector3f(up).mul(armLen * 2f));
                            Vector3f downAt = new Vector3f(leadShoulder)
                                    .add(new Vector3f(forward).mul(armLen * 0.6f))
                                    .sub(new Vector3f(up).mul(armLen * 1.2f));
                            float thUp = aimAngle(leadShoulder, leadHand, upAt, lateral);
                            float thDown = aimAngle(leadShoulder, leadHand, downAt, lateral);
                            if (!Float.isNaN(thUp) && !Float.isNaN(thDown)) {
                                float k = Math.min(1f,
                                        Math.max(0f, (RigGestures.now() - s.start) / (s.windup + s.drive)));
                                angle += ((1f - k) * thUp + k * thDown) * s.weight();
                            }
                        }
                    }
                    // SMASH winds up toward a point 1.9 arm lengths up and 0.85 back, then drives
                    // either toward a point ahead and below or 14° past the aim; a negative arc
                    // weights the wind-up, a positive one the drive.
                    case SMASH -> {
                        if (rig.armsAreArms && leadShoulder != null && leadHand != null) {
                            float armLen = Math.max(0.001f, leadHand.distance(leadShoulder));
                            Vector3f overhead = new Vector3f(leadShoulder)
                                    .add(new Vector3f(up).mul(armLen * SMASH_UP_REACH))
                                    .sub(new Vector3f(forward).mul(armLen * SMASH_BACK_REACH));
                            float thUp = aimAngle(leadShoulder, leadHand, overhead, lateral);
                            float thDown;
                            if (Float.isNaN(th)) {
                                Vector3f below = new Vector3f(leadShoulder)
                                        .add(new Vector3f(forward).mul(armLen * SMASH_DOWN_REACH))
                                        .sub(new Vector3f(up).mul(armLen * SMASH_DOWN_DROP));
                                thDown = aimAngle(leadShoulder, leadHand, below, lateral);
                            } else {
                                thDown = th + SMASH_THROUGH * Math.signum(th == 0f ? 1f : th);
                            }
                            if (!Float.isNaN(thUp) && !Float.isNaN(thDown)) {
                                float arc = s.smashArc();
                                angle += (arc < 0f ? -arc * thUp : arc * thDown) * s.weight();
                            }
                        }
                    }
                    case THRUST -> angle += toward * r * 0.9f;
                    default -> { }
                }
            }
            if (wobble)
                angle += 30f * (float) Math.sin(RigGestures.now() * 0.35 + (side > 0 ? 0.0 : Math.PI)) * swingSign;
            // A hard limit of ±160 degrees before the ceiling clamp below.
            angle = Math.max(-160f, Math.min(160f, angle));
            if (traceLine != null) {
                traceLine.append(side > 0 ? " R:" : " L:").append(String.format("%.0f", angle));
                for (float th : theta)
                    traceLine.append(Float.isNaN(th) ? " aim=none" : String.format(" aim=%.0f", th));
            }
            float armMax = RigGestures.torsoCeiling(160f);
            if (!Float.isNaN(angle)) angle = Mth.clamp(angle, -armMax, armMax);
            if (Math.abs(angle) >= 0.01f) {
                // Every limb on the side turns by the same angle about its own shoulder joint.
                for (Limb limb : limbs) {
                    Integer j = index.get(limb.joint());
                    if (j == null || !valid(out, j)) continue;
                    Vector3f shoulder = jointPosition(out[j], bones.get(j));
                    Matrix4f m = new Matrix4f().translate(shoulder)
                            .rotate((float) Math.toRadians(angle), lateral)
                            .translate(-shoulder.x, -shoulder.y, -shoulder.z);
                    rotate(out, boneSet(rig, mesh, meshIndex, limb.key(), limb::nodes), m);
                    moved = true;
                }
            }

            // Elbow flex: casts bend only on arms rigs, reactions never, and attacks bend by hook,
            // the off side at 28 instead of 52.
            float flex = 0f;
            for (RigGestures.Swing s : swings) {
                if (s.react()) continue;
                if (s.cast()) {
                    if (!rig.armsAreArms) continue;
                    if (s.style() == RigGestures.Style.CUP) {
                        flex += 55f * s.weight();
                    } else if (s.style() == RigGestures.Style.CHANNEL) {
                        flex += 14f * s.weight();
                    } else if (s.style() == RigGestures.Style.SMASH) {
                        // cock = (1 - arc) / 2, so arc -1 gives full flex 62 × weight, and arc 1
                        // leaves 62 × 0.12 = 7.44 × weight.
                        float cock = (1f - s.smashArc()) * 0.5f;
                        flex += SMASH_ELBOW * (0.12f + 0.88f * cock) * s.weight();
                    }
                    continue;
                }
                if (s.side() == side) flex += 52f * s.hook();
                else if (rig.armsAreArms) flex += 28f * s.hook();
            }
            if (flex > 0.5f) {
                // Capped at 110 degrees, and scaled to 40% on rigs without arms.
                float deg = Math.min(110f, flex) * (rig.armsAreArms ? 1f : 0.4f);
                for (Limb limb : limbs) {
                    Fold fold = foldOf(rig, limb);
                    String elbowName = fold.elbow();
                    if (elbowName == null) continue;
                    Integer eb = index.get(elbowName);
                    Integer jj = index.get(limb.joint());
                    Integer hb = index.get(limb.hand());
                    if (eb == null || !valid(out, eb) || jj == null || !valid(out, jj)
                            || hb == null || !valid(out, hb)) continue;
                    Vector3f ePos = jointPosition(out[eb], bones.get(eb));
                    Vector3f sPos = jointPosition(out[jj], bones.get(jj));
                    Vector3f fore = jointPosition(out[hb], bones.get(hb)).sub(ePos, new Vector3f());
                    if (fore.lengthSquared() < 1e-6f) continue;
                    // bend the way that brings the hand toward the shoulder
                    float sign = new Vector3f(ePos).add(rotated(fore, lateral, deg)).distanceSquared(sPos)
                            < new Vector3f(ePos).add(rotated(fore, lateral, -deg)).distanceSquared(sPos) ? 1f : -1f;
                    Matrix4f em = new Matrix4f().translate(ePos)
                            .rotate((float) Math.toRadians(sign * deg), lateral)
                            .translate(-ePos.x, -ePos.y, -ePos.z);
                    // The fold bends the elbow's subtree; when the hand is not under the elbow its
                    // subtree is added, so the hand still follows. The list is built once and
                    // cached under the fold key.
                    rotate(out, boneSet(rig, mesh, meshIndex, fold.key(), () -> {
                        List<String> folded = subtree(rig, elbowName);
                        if (!folded.contains(limb.hand())) {
                            folded = new ArrayList<>(folded);
                            folded.addAll(subtree(rig, limb.hand()));
                        }
                        return folded;
                    }), em);
                    moved = true;
                }
            }

            // Curl is the strongest of all swings, with the other side's swings counted at 70%.
            float curl = 0f;
            for (RigGestures.Swing s : swings) curl = Math.max(curl, s.side() == side ? s.curl() : 0.7f * s.curl());
            if (wobble) curl = Math.max(curl, 0.5f + 0.5f * (float) Math.sin(RigGestures.now() * 0.35));
            if (curl > 0.01f) {
                for (Limb limb : limbs)
                    if (closeFist(rig, mesh, meshIndex, out, limb, curl, lateral)) moved = true;
                if (traceLine != null) traceLine.append(String.format(" curl=%.2f", curl));
            }
        }
        if (traceLine != null) traceTick(frame, axes, twist, lean, swings, traceLine.toString());
        // Returns base when nothing moved, so blend and capture see the original array.
        return moved ? out : base;
    }

    /** Folds each finger segment toward the wrist, about the axis across the finger roots. */
    private static boolean closeFist(RigMap rig, Mesh mesh, int meshIndex, Matrix4f[] out, Limb limb,
                                     float curl, Vector3f lateral) {
        // Only limbs whose hand has finger chains can close, and the hand bone must be posed to
        // serve as the wrist.
        if (limb.fingers().isEmpty()) return false;
        Map<String, Integer> index = boneIndex(rig, mesh, meshIndex);
        List<Bone> bones = mesh.bones();
        Integer hb = index.get(limb.hand());
        if (hb == null || !valid(out, hb)) return false;
        Vector3f wrist = jointPosition(out[hb], bones.get(hb));
        List<Vector3f> roots = new ArrayList<>();
        for (Finger f : limb.fingers()) {
            Integer rb = index.get(f.segments().get(0));
            if (rb != null && valid(out, rb)) roots.add(jointPosition(out[rb], bones.get(rb)));
        }
        // the axis through the two finger roots farthest apart
        Vector3f across = null;
        float best = 0f;
        for (int i = 0; i < roots.size(); i++) {
            for (int k = i + 1; k < roots.size(); k++) {
                float d = roots.get(i).distanceSquared(roots.get(k));
                if (d > best) {
                    best = d;
                    across = roots.get(k).sub(roots.get(i), new Vector3f());
                }
            }
        }
        // With fewer than two posed finger roots, or roots at the same point, the fold axis is the
        // body's lateral.
        if (across == null || across.lengthSquared() < 1e-8f) across = new Vector3f(lateral);
        across.normalize();
        boolean moved = false;
        for (Finger f : limb.fingers()) {
            int n = f.segments().size();
            Integer tb = index.get(f.tip());
            if (tb == null || !valid(out, tb)) continue;
            for (int k = 0; k < n; k++) {
                Integer jb = index.get(f.segments().get(k));
                if (jb == null || !valid(out, jb)) continue;
                // Fold for segment k: CURL_ONE for one-segment fingers, CURL_TWO[k] for two, else
                // CURL up to its last entry; all scaled by curl and skipped below 0.05 degrees.
                float fold = (n == 1 ? CURL_ONE : n == 2 ? CURL_TWO[k] : CURL[Math.min(k, CURL.length - 1)]) * curl;
                if (fold < 0.05f) continue;
                Vector3f joint = jointPosition(out[jb], bones.get(jb));
                Vector3f tip = jointPosition(out[tb], bones.get(tb));
                // Direction is the one that brings the finger tip nearer the wrist; an undecided
                // tie skips the segment.
                int dir = signCloser(joint, tip, wrist, across);
                if (dir == 0) continue;
                Matrix4f m = new Matrix4f().translate(joint)
                        .rotate((float) Math.toRadians(fold * dir), across)
                        .translate(-joint.x, -joint.y, -joint.z);
                // Copied into an effectively final local so the lambda can read it.
                int seg = k;
                rotate(out, boneSet(rig, mesh, meshIndex, f.segmentKeys().get(k),
                        () -> f.segmentNodes().get(seg)), m);
                moved = true;
            }
        }
        return moved;
    }

    /** Logs the traced pose at most once per gesture tick per entity. */
    private static void traceTick(Frame frame, Axes axes, float twist, float lean,
                                  List<RigGestures.Swing> swings, String limbs) {
        // Gesture time is truncated to a whole tick; one line per entity per tick, whatever the
        // number of draws.
        long tick = (long) RigGestures.now();
        Long last = TRACED.get(frame.self.getId());
        if (last != null && last == tick) return;
        TRACED.put(frame.self.getId(), tick);
        LOGGER.info("[Rig] {} t={} {} up={} lat={} fwd={} twist={} lean={} weight={} swings={}{}",
                frame.self.getName().getString(), tick,
                PASS_NOTE.getOrDefault(frame.self.getId(), "pass ?"), fmt(axes.up()),
                fmt(axes.lateral()), fmt(axes.forward()), String.format("%.0f", twist),
                String.format("%.0f", lean), String.format("%.2f", RigGestures.weight(swings)),
                swings.size(), limbs);
    }

    /**
     * Where the arm aims at a target: the target's head height held inside its body band and the
     * arm's reach, with the elevation out of the shoulder clamped.
     */
    private static Vector3f aimPoint(Vector3f shoulder, Vector3f hand, Target t, Vector3f up, Vector3f lateral) {
        // Shoulder 1.0 up, arm 0.5, target from 0 to 2 with its head at 1.56: the body band is
        // 0.24 to 1.8 so 1.56 stays, and the reach band 0.675 to 1.475 lowers it to 1.475. A
        // near-zero arm length returns null.
        float armLen = hand.distance(shoulder);
        if (armLen < 1e-4f) return null;
        float shoulderUp = shoulder.dot(up);
        float bottom = Math.min(t.bottom().dot(up), t.top().dot(up));
        float top = Math.max(t.bottom().dot(up), t.top().dot(up));
        float bodyLow = bottom + (top - bottom) * BODY_LOW;
        float bodyHigh = bottom + (top - bottom) * BODY_HIGH;
        float want = t.head().dot(up);
        float aimUp = Math.max(bodyLow, Math.min(bodyHigh, want));
        aimUp = Math.max(shoulderUp - armLen * REACH_DOWN, Math.min(shoulderUp + armLen * REACH_UP, aimUp));
        // The aim point is the target's head moved along up to the clamped height, keeping its
        // horizontal place.
        Vector3f aim = new Vector3f(t.head()).add(new Vector3f(up).mul(aimUp - want));
        Vector3f d = aim.sub(shoulder, new Vector3f());
        float rise = d.dot(up);
        // run is the shoulder-to-aim direction with both the up and the lateral components
        // removed, so the elevation is measured in the forward-up plane.
        Vector3f run = new Vector3f(d).sub(new Vector3f(up).mul(rise)).sub(new Vector3f(lateral).mul(d.dot(lateral)));
        float runLen = run.length();
        // Aim straight above or below the shoulder has no run, so the arm's own flattened
        // direction, scaled to arm length, stands in; null when that is flat too.
        if (runLen < 1e-4f) {
            // straight above or below: run along the arm's own direction
            Vector3f a = hand.sub(shoulder, new Vector3f());
            run = a.sub(new Vector3f(up).mul(a.dot(up))).sub(new Vector3f(lateral).mul(a.dot(lateral)));
            runLen = run.length();
            if (runLen < 1e-4f) return null;
            run.normalize().mul(armLen);
            runLen = armLen;
        }
        // Rise 1 over run 0.2 is 78.7°, clamped to 70°, so rise becomes 0.2 × tan 70° ≈ 0.55.
        float elevation = (float) Math.toDegrees(Math.atan2(rise, runLen));
        float clamped = Math.max(ELEVATION_DOWN, Math.min(ELEVATION_UP, elevation));
        if (clamped != elevation) rise = runLen * (float) Math.tan(Math.toRadians(clamped));
        return new Vector3f(shoulder).add(run).add(new Vector3f(up).mul(rise));
    }

    private static Vector3f rotated(Vector3f v, Vector3f axis, float deg) {
        // Rotates a copy, so v is left as it was.
        return new Matrix4f().rotate((float) Math.toRadians(deg), axis).transformDirection(new Vector3f(v));
    }

    /** Signed degrees about {@code axis} that turn the arm toward the target; NaN when degenerate. */
    private static float aimAngle(Vector3f shoulder, Vector3f hand, Vector3f target, Vector3f axis) {
        // Both the arm and the shoulder-to-target direction are flattened onto the plane across
        // the axis; arm pointing ahead and target straight up about lateral gives 90°.
        Vector3f a = flatten(hand.sub(shoulder, new Vector3f()), axis);
        Vector3f d = flatten(target.sub(shoulder, new Vector3f()), axis);
        if (a.lengthSquared() < 1e-6f || d.lengthSquared() < 1e-6f) return Float.NaN;
        float theta = (float) Math.toDegrees(Math.atan2(a.cross(d, new Vector3f()).dot(axis), a.dot(d)));
        theta = Math.max(-MAX_AIM, Math.min(MAX_AIM, theta));
        // After clamping to ±MAX_AIM, keeps whichever sign, turned through rotated, brings the arm
        // closer to the target, so the result matches how rotate turns bones.
        if (rotated(a, axis, -theta).dot(d) > rotated(a, axis, theta).dot(d)) theta = -theta;
        return theta;
    }

    /** Which way about {@code axis} turns {@code from} toward {@code to}: 1, -1, or 0 when undecided. */
    private static int signToward(Vector3f from, Vector3f to, Vector3f axis) {
        // Probes ±5° turns of the flattened from vector and picks the one closer to the target
        // direction; differences within 1e-6 return 0.
        Vector3f a = flatten(from, axis);
        Vector3f d = flatten(to, axis);
        if (a.lengthSquared() < 1e-6f || d.lengthSquared() < 1e-6f) return 0;
        d.normalize();
        float plus = rotated(a, axis, 5f).dot(d);
        float minus = rotated(a, axis, -5f).dot(d);
        return plus > minus + 1e-6f ? 1 : minus > plus + 1e-6f ? -1 : 0;
    }

    /** Which way about {@code axis} moves the tip closer to {@code goal}: 1, -1, or 0. */
    private static int signCloser(Vector3f joint, Vector3f tip, Vector3f goal, Vector3f axis) {
        // Probes ±10° turns of the joint-to-tip vector and picks the one that lands the tip nearer
        // the goal; near-ties and a zero-length vector return 0.
        Vector3f arm = tip.sub(joint, new Vector3f());
        if (arm.lengthSquared() < 1e-8f) return 0;
        float plus = new Vector3f(joint).add(rotated(arm, axis, 10f)).distanceSquared(goal);
        float minus = new Vector3f(joint).add(rotated(arm, axis, -10f)).distanceSquared(goal);
        return plus < minus - 1e-7f ? 1 : minus < plus - 1e-7f ? -1 : 0;
    }

    private static Vector3f flatten(Vector3f v, Vector3f axis) {
        // Removes the component along the axis; exact for the unit-length axes every caller
        // passes.
        return v.sub(new Vector3f(axis).mul(v.dot(axis)), new Vector3f());
    }

    private static boolean valid(Matrix4f[] out, int b) {
        return b >= 0 && b < out.length && out[b] != null;
    }

    /** Applies {@code m} to each listed bone and marks it touched. */
    private static void rotate(Matrix4f[] out, int[] bones, Matrix4f m) {
        // Each matrix is pre-multiplied by m, so the rotation acts on the bone's already posed
        // skin-space result; null and out-of-range slots are skipped.
        for (int b : bones) {
            if (b < 0 || b >= out.length || out[b] == null) continue;
            out[b] = new Matrix4f(m).mul(out[b]);
            // Marks the bone in the current touched array, if a swing pass has one open on this
            // thread.
            if (TOUCHED.get() != null && b < TOUCHED.get().length) TOUCHED.get()[b] = true;
        }
    }

    /** Bones the current swing pass has moved. */
    private static final ThreadLocal<boolean[]> TOUCHED = new ThreadLocal<>();

    private static Vector3f axis(int which) {
        // 1 gives Y, 2 gives Z, any other value X.
        return which == 1 ? new Vector3f(0, 1, 0)
                : which == 2 ? new Vector3f(0, 0, 1) : new Vector3f(1, 0, 0);
    }

    static Map<String, Integer> boneIndex(RigMap rig, Mesh mesh, int meshIndex) {
        // Cached per mesh for the life of the rig; when two bones share a name, the later slot
        // wins.
        return rig.boneIndex.computeIfAbsent(meshIndex, k -> {
            Map<String, Integer> m = new HashMap<>();
            List<Bone> bones = mesh.bones();
            for (int i = 0; i < bones.size(); i++) m.put(bones.get(i).name(), i);
            return m;
        });
    }

    private static int[] boneSet(RigMap rig, Mesh mesh, int meshIndex, String key, Supplier<List<String>> nodes) {
        // The supplier runs only on a cache miss; names with no bone slot in this mesh are
        // dropped, and an empty result is cached too.
        Map<String, int[]> per = rig.boneSets.computeIfAbsent(meshIndex, k -> new HashMap<>());
        int[] cached = per.get(key);
        if (cached != null) return cached;
        Map<String, Integer> index = boneIndex(rig, mesh, meshIndex);
        List<Integer> found = new ArrayList<>();
        for (String node : nodes.get()) {
            Integer b = index.get(node);
            if (b != null) found.add(b);
        }
        int[] arr = found.stream().mapToInt(Integer::intValue).toArray();
        per.put(key, arr);
        return arr;
    }

    /** Name fragments that mark each body part. */
    private static final String[] ARM_WORDS = {"arm", "shoulder", "elbow", "forearm", "bicep", "upperarm"};
    private static final String[] HAND_WORDS = {"hand", "fist", "claw", "palm", "wrist"};
    private static final String[] LEG_WORDS = {"leg", "thigh", "knee", "shin", "calf", "femur"};
    private static final String[] FOOT_WORDS = {"foot", "feet", "toe", "ankle", "heel", "paw"};
    private static final String[] HEAD_WORDS = {"head", "skull"};
    private static final String[] JAW_WORDS = {"jaw", "mandible", "beak", "mouth", "chin", "maw", "snout", "lip"};
    /** Names that merely contain a jaw word. */
    private static final String[] JAW_NOT = {"flip", "clip", "slip", "blip"};
    private static final String[] JAW_UPPER = {"upper", "top", "up_"};
    private static final String[] JAW_LOWER = {"lower", "bottom", "low_"};
    /**
     * "waist" appears in both the torso and hip lists, so the hip search separately skips the
     * chosen torso.
     */
    private static final String[] TORSO_WORDS = {"chest", "spine", "torso", "upperbody", "upper_body", "body", "waist"};
    private static final String[] HIP_WORDS = {"hip", "pelvis", "waist"};

    /** Bones near the ground, averaged for the up-axis fallback. */
    private static final String[] GROUND_WORDS = {"foot", "feet", "toe", "leg", "hip", "pelvis"};

    /**
     * Order matters: head, then jaw inside the head, limbs, torso from the arms' ancestors, hip
     * from the legs' ancestors, GeometricRig.fill, the hip check, a jaw retry, then axes, which
     * need torso, head and limbs, and last the arms plan, which needs the axes.
     */
    private static RigMap resolve(Scene scene, Set<String> headNames) {
        RigMap rig = new RigMap();
        Node root = scene.rootNode();
        if (root != null) walk(root, null, rig);
        Matrix4f rootInverse = rootInverse(scene);

        // Depth of each node by counting parents, used for every shallowest and deepest choice
        // below.
        Map<String, Integer> depth = new HashMap<>();
        for (String n : rig.nodes) depth.put(n, depthOf(rig, n));

        // Head: the shallowest bone the model names as its head, else the shallowest head-named bone.
        int headDepth = Integer.MAX_VALUE;
        for (String n : rig.nodes) {
            String lower = n.toLowerCase(Locale.ROOT);
            // With head names from the model only exact matches count; the word list is used only
            // when the model gives none.
            boolean named = headNames.contains(lower) || (headNames.isEmpty() && hasAny(lower, HEAD_WORDS));
            if (named && depth.get(n) < headDepth) {
                rig.head = n;
                headDepth = depth.get(n);
            }
        }
        // Falls back to head-named words when none of the model's names matched.
        if (rig.head == null) {
            for (String n : rig.nodes) {
                if (hasAny(n.toLowerCase(Locale.ROOT), HEAD_WORDS) && depth.get(n) < headDepth) {
                    rig.head = n;
                    headDepth = depth.get(n);
                }
            }
        }
        if (rig.head != null) rig.headNodes = subtree(rig, rig.head);

        resolveJaw(rig, depth);

        // Right then left; arms skip bones named like legs or feet, and legs skip bones named like
        // arms or hands.
        for (int side : new int[] {1, -1}) {
            rig.arms(side).addAll(resolveLimbs(rig, scene, rootInverse, depth, side,
                    ARM_WORDS, HAND_WORDS, LEG_WORDS, FOOT_WORDS, true));
            rig.legs(side).addAll(resolveLimbs(rig, scene, rootInverse, depth, side,
                    LEG_WORDS, FOOT_WORDS, ARM_WORDS, HAND_WORDS, false));
        }

        // Torso: a named ancestor of the arms, else the shallowest torso-named bone.
        List<Limb> arms = new ArrayList<>(rig.right);
        arms.addAll(rig.left);
        // Torso is the nearest named ancestor of the arms, else the shallowest torso-named bone in
        // the skeleton.
        rig.torso = ancestorNamed(rig, depth, arms, TORSO_WORDS);
        if (rig.torso == null)
            for (String n : rig.nodes)
                if (isNamed(n, TORSO_WORDS) && (rig.torso == null || depth.get(n) < depth.get(rig.torso)))
                    rig.torso = n;
        if (rig.torso != null) rig.torsoNodes = subtree(rig, rig.torso);

        // Hip: a named ancestor of the legs, else the shallowest hip-named bone that is not the torso.
        List<Limb> legs = new ArrayList<>(rig.legRight);
        legs.addAll(rig.legLeft);
        rig.hip = ancestorNamed(rig, depth, legs, HIP_WORDS);
        if (rig.hip == null)
            for (String n : rig.nodes)
                if (isNamed(n, HIP_WORDS) && !n.equals(rig.torso) && (rig.hip == null || depth.get(n) < depth.get(rig.hip)))
                    rig.hip = n;
        // GeometricRig.fill works on the rig after the name-based pass, before the hip check and
        // axis resolution.
        GeometricRig.fill(scene, rootInverse, rig);

        // A hip that is the torso, inside it, or above it would move the torso with it.
        if (rig.hip != null && (rig.hip.equals(rig.torso) || rig.torsoNodes.contains(rig.hip)
                || (rig.torso != null && subtree(rig, rig.hip).contains(rig.torso))))
            rig.hip = null;
        if (rig.hip != null) rig.hipNodes = subtree(rig, rig.hip);

        // Runs the jaw search again when none was found, against whatever head the rig holds after
        // fill.
        if (rig.jaw == null && rig.head != null) resolveJaw(rig, depth);

        resolveAxes(scene, rootInverse, rig);

        // Arms plan: the front limbs are arms when they sit clearly above the legs.
        List<Limb> armLimbs = new ArrayList<>(rig.right);
        armLimbs.addAll(rig.left);
        List<Limb> legLimbs = new ArrayList<>(rig.legRight);
        legLimbs.addAll(rig.legLeft);
        // No arms at all means the four-legged plan; with arms but no legs the default arms plan
        // stands.
        if (armLimbs.isEmpty()) {
            rig.armsAreArms = false;
        }
        // Mean root height of arms and of legs along the resolved up axis.
        if (!armLimbs.isEmpty() && !legLimbs.isEmpty()) {
            float armUp = 0f, legUp = 0f;
            for (Limb l : armLimbs) armUp += l.at().dot(rig.up);
            for (Limb l : legLimbs) legUp += l.at().dot(rig.up);
            armUp /= armLimbs.size();
            legUp /= legLimbs.size();
            // body height: head above the legs, else the farthest node from them
            float span = rig.head != null ? Math.abs(at(scene, rootInverse, rig.head).dot(rig.up) - legUp) : 0f;
            if (span < 1e-3f)
                for (String n : rig.nodes) span = Math.max(span, Math.abs(at(scene, rootInverse, n).dot(rig.up) - legUp));

            float handUp = 0f, footUp = 0f;
            int hands = 0, feet = 0;
            for (Limb l : armLimbs) {
                Vector3f p = at(scene, rootInverse, l.hand());
                if (p != null) { handUp += p.dot(rig.up); hands++; }
            }
            for (Limb l : legLimbs) {
                Vector3f p = at(scene, rootInverse, l.hand());
                if (p != null) { footUp += p.dot(rig.up); feet++; }
            }
            // Hands hang clear when their mean height is at least 12% of the body above the feet's
            // mean.
            boolean handsHang = hands > 0 && feet > 0
                    && handUp / hands - footUp / feet >= 0.12f * span;

            // Arms when the body height is degenerate, when arm roots sit 22% of it above leg
            // roots (span 2, gap 0.5 ≥ 0.44), or when the hands hang clear.
            rig.armsAreArms = span < 1e-3f || armUp - legUp >= 0.22f * span || handsHang;
        }

        return rig;
    }

    /** The jaw: the bone that opens, and the upper jaw to place the mouth with. */
    private static void resolveJaw(RigMap rig, Map<String, Integer> depth) {
        // Searches the head's subtree only, so a rig without a head gets no jaw.
        if (rig.head == null) return;
        int jawDepth = Integer.MAX_VALUE;
        boolean namedLower = false;
        int upperDepth = Integer.MAX_VALUE;
        for (String n : rig.headNodes) {
            if (n.equals(rig.head)) continue; // a jaw bone is never the head itself
            String lower = n.toLowerCase(Locale.ROOT);
            if (!hasAny(lower, JAW_WORDS) || hasAny(lower, JAW_NOT)) continue;
            // Nodes missing from the depth map rank just above the Integer.MAX_VALUE start, so
            // they can still win when they are the only candidate.
            int d = depth.getOrDefault(n, Integer.MAX_VALUE - 1);
            // Upper-jaw names go to jawUpper, shallowest first, and never compete for the lower
            // jaw.
            if (hasAny(lower, JAW_UPPER)) {
                if (d < upperDepth) { rig.jawUpper = n; upperDepth = d; }
                continue;
            }
            // a bone named as the lower jaw wins over any other; otherwise the shallowest
            boolean isLower = hasAny(lower, JAW_LOWER);
            // A lower-named bone beats any unnamed one: "jaw_lower" at depth 6 wins over "jaw" at
            // depth 5; among bones of the same kind the shallowest wins.
            if (isLower && !namedLower) {
                rig.jaw = n;
                jawDepth = d;
                namedLower = true;
            } else if (isLower == namedLower && d < jawDepth) {
                rig.jaw = n;
                jawDepth = d;
            }
        }
        if (rig.jaw != null) rig.jawNodes = subtree(rig, rig.jaw);
    }

    /** Every arm or leg on one side, each root matched with its tip. */
    private static List<Limb> resolveLimbs(RigMap rig, Scene scene, Matrix4f rootInverse,
                                           Map<String, Integer> depth,
                                           int side, String[] rootWords, String[] tipWords,
                                           String[] otherRoot, String[] otherTip, boolean arm) {
        // Collects root-named and tip-named bones for one side, then pairs each root with a tip by
        // name, else by distance.
        List<String> roots = new ArrayList<>();
        List<String> tips = new ArrayList<>();
        for (String n : rig.nodes) {
            String lower = n.toLowerCase(Locale.ROOT);
            boolean isRoot = hasAny(lower, rootWords);
            boolean isTip = hasAny(lower, tipWords);
            if (!isRoot && !isTip) continue;
            // A bone carrying words of the other limb kind is skipped, so "legarm" counts for
            // neither.
            if (hasAny(lower, otherRoot) || hasAny(lower, otherTip)) continue;
            // a marker bone under another marker bone is part of that limb
            String p = rig.parent.get(n);
            // A marker bone whose parent is also a marker belongs to that parent's limb rather
            // than starting a new one.
            if (p != null && (hasAny(p.toLowerCase(Locale.ROOT), rootWords) || hasAny(p.toLowerCase(Locale.ROOT), tipWords))) continue;
            // Only bones whose name gives this exact side count; unsided bones are dropped.
            if (sideOf(lower) != side) continue;
            if (isRoot) roots.add(n); else tips.add(n);
        }

        List<Limb> limbs = new ArrayList<>();
        for (String r : roots) {
            List<String> nodes = new ArrayList<>(subtree(rig, r));
            String tip = null;
            for (String t : tips) {
                // Tips already inside this root's subtree, or claimed by an earlier limb, are
                // skipped; the first name-matched tip wins.
                if (nodes.contains(t) || claimed(limbs, t)) continue;
                if (sameLimb(r, t, rootWords, tipWords)) { tip = t; break; }
            }
            if (tip == null) {
                // no name match: the free tip nearest the root's deepest bone
                Vector3f end = at(scene, rootInverse, deepest(rig, r, depth));
                float best = Float.MAX_VALUE;
                for (String t : tips) {
                    if (nodes.contains(t) || claimed(limbs, t)) continue;
                    float d = at(scene, rootInverse, t).distance(end);
                    if (d < best) { best = d; tip = t; }
                }
            }
            // The tip's subtree is merged into the limb's nodes, so a tip sitting outside the
            // root's subtree still moves with the limb.
            if (tip != null)
                for (String n : subtree(rig, tip))
                    if (!nodes.contains(n)) nodes.add(n);
            // still no tip: the first tip-named bone inside the limb
            for (String n : tip == null ? nodes : List.<String>of()) {
                if (hasAny(n.toLowerCase(Locale.ROOT), tipWords)) { tip = n; break; }
            }
            // Last resort: the deepest bone under the root serves as hand.
            if (tip == null) tip = deepest(rig, r, depth);
            limbs.add(Limb.of(r, tip, nodes, at(scene, rootInverse, r), arm ? fingersOf(rig, depth, tip) : List.of(), arm));
        }
        // tips no root claimed become limbs of their own
        for (String t : tips) {
            if (claimed(limbs, t)) continue;
            limbs.add(Limb.of(t, t, subtree(rig, t), at(scene, rootInverse, t),
                        arm ? fingersOf(rig, depth, t) : List.of(), arm));
        }
        return limbs;
    }

    /** The fingers under a hand, each following its deepest child chain. */
    private static List<Finger> fingersOf(RigMap rig, Map<String, Integer> depth, String hand) {
        // Each finger follows from its root the child with the deepest descendant, for at most 16
        // segments, and its tip is the root's deepest descendant.
        List<Finger> out = new ArrayList<>();
        List<String> roots = new ArrayList<>();
        fingerRoots(rig, hand, roots, 0);
        for (String root : roots) {
            List<String> segments = new ArrayList<>();
            List<List<String>> segmentNodes = new ArrayList<>();
            String cur = root;
            for (int guard = 0; cur != null && guard++ < 16; ) {
                segments.add(cur);
                segmentNodes.add(subtree(rig, cur));
                String next = null;
                int nextDepth = -1;
                for (String c : rig.children.getOrDefault(cur, List.of())) {
                    int d = depth.get(deepest(rig, c, depth));
                    if (d > nextDepth) { nextDepth = d; next = c; }
                }
                cur = next;
            }
            out.add(Finger.of(segments, segmentNodes, deepest(rig, root, depth)));
        }
        return out;
    }

    /** Finger roots under a hand, looking through nested hand-named bones. */
    private static void fingerRoots(RigMap rig, String node, List<String> roots, int guard) {
        // Hand-named children are looked through, down to five levels, and every other child
        // becomes a finger root.
        if (guard > 4) return;
        for (String c : rig.children.getOrDefault(node, List.of())) {
            if (isNamed(c, HAND_WORDS)) fingerRoots(rig, c, roots, guard + 1);
            else roots.add(c);
        }
    }

    /** The nearest named ancestor of the first limb that has one. */
    private static String ancestorNamed(RigMap rig, Map<String, Integer> depth, List<Limb> limbs, String[] words) {
        // Climbs from each limb root's parent until a named bone appears, stopping at a parentless
        // node or at depth 1 or less.
        for (Limb l : limbs) {
            String p = rig.parent.get(l.joint());
            while (p != null && !isNamed(p, words) && rig.parent.get(p) != null && depth.get(p) > 1)
                p = rig.parent.get(p);
            if (p != null && isNamed(p, words)) return p;
        }
        // No named ancestor: the first limb's parent, when it sits below the top levels.
        if (!limbs.isEmpty()) {
            String p = rig.parent.get(limbs.get(0).joint());
            if (p != null && rig.parent.get(p) != null && depth.get(p) > 1) return p;
        }
        return null;
    }

    private static boolean isNamed(String node, String[] words) {
        return hasAny(node.toLowerCase(Locale.ROOT), words);
    }

    /**
     * Linear scan over every limb's node list.
     */
    private static boolean claimed(List<Limb> limbs, String node) {
        for (Limb l : limbs) if (l.nodes().contains(node)) return true;
        return false;
    }

    /** True when a root and a tip name the same limb once the marker words are stripped. */
    private static boolean sameLimb(String root, String tip, String[] rootWords, String[] tipWords) {
        // "LeftArm2" and "LeftHand" both become "left#" once markers and digits go, so they pair
        // as one limb.
        return limbKey(root, rootWords, tipWords).equals(limbKey(tip, rootWords, tipWords));
    }

    /** The limb a bone names, with every marker word and digit gone. */
    private static String limbKey(String name, String[] rootWords, String[] tipWords) {
        String k = name.toLowerCase(Locale.ROOT);
        // Every marker word becomes "#" and digits are removed; a root and a tip name the same
        // limb when what remains is equal.
        for (String w : rootWords) k = k.replace(w, "#");
        for (String w : tipWords) k = k.replace(w, "#");
        return k.replaceAll("[0-9]", "");
    }

    private static String deepest(RigMap rig, String root, Map<String, Integer> depth) {
        // The first node in walk order at the greatest depth; the root itself when nothing lies
        // under it.
        String best = root;
        for (String n : subtree(rig, root))
            if (depth.get(n) > depth.get(best)) best = n;
        return best;
    }

    private static void walk(Node node, String parent, RigMap rig) {
        // Unnamed nodes are left out, and their children are recorded without a parent, so they
        // become roots of their own.
        String name = node.name();
        if (name != null) {
            rig.nodes.add(name);
            if (parent != null) {
                rig.parent.put(name, parent);
                rig.children.computeIfAbsent(parent, k -> new ArrayList<>()).add(name);
            }
        }
        List<Node> children = node.children();
        if (children != null) for (Node c : children) walk(c, name, rig);
    }

    /** Skeleton-space axes from the bind pose, snapped to the nearest coordinate axis. */
    private static void resolveAxes(Scene scene, Matrix4f rootInverse, RigMap rig) {
        // Up points from the torso to the head; failing that, from the mean of ground-named bones
        // to the torso; failing both, it stays at the default.
        String base = rig.torso;
        Vector3f upGuess = null;
        // Up: torso to head, else the ground-named bones to the torso.
        if (rig.head != null && base != null)
            upGuess = at(scene, rootInverse, rig.head).sub(at(scene, rootInverse, base));
        if ((upGuess == null || upGuess.length() < 1e-4f) && base != null) {
            Vector3f feet = null;
            int count = 0;
            for (String n : rig.nodes) {
                if (!hasAny(n.toLowerCase(Locale.ROOT), GROUND_WORDS)) continue;
                Vector3f p = at(scene, rootInverse, n);
                feet = feet == null ? p : feet.add(p);
                count++;
            }
            if (feet != null) upGuess = at(scene, rootInverse, base).sub(feet.div(count));
        }
        String note;
        if (upGuess == null || upGuess.length() < 1e-4f) {
            note = "up default";
        } else {
            // Snapping makes up an exact coordinate axis: (0.1, 0.9, 0.05) becomes (0, 1, 0).
            rig.up.set(snap(upGuess));
            note = "up from skeleton";
        }

        // Lateral: left limbs to right limbs, with the up component removed.
        Vector3f r = new Vector3f(), l = new Vector3f();
        int rc = 0, lc = 0;
        for (Limb limb : rig.right) { r.add(limb.at()); rc++; }
        for (Limb limb : rig.left) { l.add(limb.at()); lc++; }
        if (rc > 0 && lc > 0) {
            // Lateral runs from the mean left root to the mean right root, with its up component
            // removed before snapping.
            Vector3f across = r.div(rc).sub(l.div(lc));
            across.sub(new Vector3f(rig.up).mul(across.dot(rig.up)));
            if (across.length() >= 1e-4f) {
                rig.lateral.set(snap(across));
                note += ", lateral from limbs";
            } else {
                // A degenerate left-to-right direction falls back to a fixed axis perpendicular to
                // up.
                rig.lateral.set(perpendicular(rig.up));
                note += ", lateral default";
            }
        } else {
            rig.lateral.set(perpendicular(rig.up));
            note += ", lateral default";
        }
        // The note tells describe which of these sources supplied the axes.
        rig.axesNote = note;
    }

    /** Snaps a vector to its dominant coordinate axis. */
    private static Vector3f snap(Vector3f v) {
        // Picks the largest absolute component, preferring x, then y, on ties, and keeps only its
        // sign.
        float ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az) return new Vector3f(Math.signum(v.x), 0, 0);
        if (ay >= az) return new Vector3f(0, Math.signum(v.y), 0);
        return new Vector3f(0, 0, Math.signum(v.z));
    }

    private static Vector3f perpendicular(Vector3f up) {
        // Z when up lies along X, else X.
        return Math.abs(up.x) > 0.5f ? new Vector3f(0, 0, 1) : new Vector3f(1, 0, 0);
    }

    /**
     * Identity when the root has no transform, when it is singular, or when reading it fails, so
     * positions from at stay in the root's own frame.
     */
    private static Matrix4f rootInverse(Scene scene) {
        try {
            Node root = scene.rootNode();
            if (root == null || root.transformation() == null) return new Matrix4f();
            Matrix4f m = new Matrix4f(root.transformation());
            return Math.abs(m.determinant()) < 1e-8f ? new Matrix4f() : m.invert();
        } catch (Throwable t) {
            return new Matrix4f();
        }
    }

    /**
     * Substring test against an already lower-cased name.
     */
    private static boolean hasAny(String lower, String[] words) {
        for (String w : words) if (lower.contains(w)) return true;
        return false;
    }

    /** The side a bone name claims: 1 right, -1 left, 0 none. */
    static int sideOf(String lower) {
        // "right" is checked before "left"; then a lone "r" or "l" token such as "arm_r", then a
        // trailing letter such as "armr" or "footl"; one-letter names yield 0.
        if (lower.contains("right")) return 1;
        if (lower.contains("left")) return -1;
        // a lone "r" or "l" segment between separators
        for (String p : lower.split("[^a-z0-9]+")) {
            if (p.equals("r")) return 1;
            if (p.equals("l")) return -1;
        }
        // a trailing "r" or "l" on the letters of the name
        String s = lower.replaceAll("[^a-z]", "");
        if (s.length() > 1 && s.endsWith("r")) return 1;
        if (s.length() > 1 && s.endsWith("l")) return -1;
        return 0;
    }

    /** A node and every bone under it. */
    static List<String> subtree(RigMap rig, String root) {
        // Collects every node whose parent chain reaches root within 64 steps, in walk order and
        // including root itself, scanning the whole node list each call.
        List<String> out = new ArrayList<>();
        for (String n : rig.nodes) {
            String c = n;
            int guard = 0;
            while (c != null && guard++ < 64) {
                if (c.equals(root)) { out.add(n); break; }
                c = rig.parent.get(c);
            }
        }
        return out;
    }

    private static int depthOf(RigMap rig, String n) {
        int d = 0;
        // Counts parents up to 64, so a longer or looping chain reports 64.
        for (String c = rig.parent.get(n); c != null && d < 64; c = rig.parent.get(c)) d++;
        return d;
    }

    /** Where a node sits at rest: root-inverse applied to its global transform. */
    static Vector3f at(Scene scene, Matrix4f rootInverse, String node) {
        // Rest position: the root inverse times the node's global transform, keeping the
        // translation; a zero vector for a missing node or any failure.
        try {
            Matrix4f g = scene.getGlobalTransform(node);
            if (g == null) return new Vector3f();
            return new Matrix4f(rootInverse).mul(g).getTranslation(new Vector3f());
        } catch (Throwable t) {
            return new Vector3f();
        }
    }

    /**
     * Diagnostic: returns the GeometricRig side check for a model, or one line naming why there is
     * no scene.
     */
    public static List<String> sideCheck(ModelData data, Object renderable) {
        List<String> out = new ArrayList<>();
        Scene scene = sceneOf(data);
        if (scene == null) {
            out.add("no scene (" + lastError + ")");
            return out;
        }
        RigMap rig = rigOf(scene, headNames(renderable));
        try {
            out.add(GeometricRig.sideCheck(scene, rootInverse(scene), rig));
        } catch (Throwable t) {
            out.add("side-check failed: " + t);
        }
        return out;
    }

    /** Diagnostic dump of the resolved rig and the live recorded parts. */
    public static List<String> describe(ModelData data, Object renderable) {
        // Lines list counters, axes (live or fallback), the node tree with rest positions, every
        // limb with its lead marked, head, torso and hip, the plan, recorded hand and mouth
        // positions, jaw, and the first right arm's elbow.
        List<String> out = new ArrayList<>();
        Scene scene = sceneOf(data);
        if (scene == null) {
            out.add("no scene (" + lastError + ")");
            return out;
        }
        RigMap rig = rigOf(scene, headNames(renderable));
        Matrix4f rootInverse = rootInverse(scene);
        // Non-entity renderables use id -1, which matches no recorded entity.
        int id = renderable instanceof Entity e ? e.getId() : -1;
        Axes live = AXES.get(id);
        out.add("meshes=" + scene.meshes().size() + " nodes=" + rig.nodes.size() + " hookCalls=" + hookCalls
                + " snapshots=" + snapshotHits + " power=" + RigGestures.power
                + (lastError.isEmpty() ? "" : " lastError=" + lastError));
        out.add("axes: " + (live != null
                ? "LIVE up=" + fmt(live.up()) + " lateral=" + fmt(live.lateral()) + " forward=" + fmt(live.forward())
                        + " (from the render pose)"
                : "fallback up=" + fmt(rig.up) + " lateral=" + fmt(rig.lateral) + " (" + rig.axesNote
                        + ") - no main pass seen yet")
                + (swingAxis >= 0 ? " swingAxis forced " + "XYZ".charAt(swingAxis) : "")
                + (upAxis >= 0 ? " upAxis forced " + "XYZ".charAt(upAxis) : "") + " "
                + PASS_NOTE.getOrDefault(id, ""));
        Vector3f up = live != null ? live.up() : rig.up;
        for (String n : rig.nodes) {
            out.add("  ".repeat(depthOf(rig, n)) + n + " @" + fmt(at(scene, rootInverse, n)));
        }
        Limb pr = primary(rig.right, up);
        Limb pl = primary(rig.left, up);
        for (Limb l : rig.right) {
            out.add("LIMB R: joint=" + l.joint() + " hand=" + l.hand() + " nodes=" + l.nodes().size() + " fingers="
                    + l.fingers().size() + " at=" + fmt(l.at()) + (l == pr ? " LEAD" : ""));
        }
        for (Limb l : rig.left) {
            out.add("LIMB L: joint=" + l.joint() + " hand=" + l.hand() + " nodes=" + l.nodes().size() + " fingers="
                    + l.fingers().size() + " at=" + fmt(l.at()) + (l == pl ? " LEAD" : ""));
        }
        for (Limb l : rig.legRight) {
            out.add("LEG R: joint=" + l.joint() + " foot=" + l.hand() + " nodes=" + l.nodes().size() + " at="
                    + fmt(l.at()));
        }
        for (Limb l : rig.legLeft) {
            out.add("LEG L: joint=" + l.joint() + " foot=" + l.hand() + " nodes=" + l.nodes().size() + " at="
                    + fmt(l.at()));
        }
        out.add("HEAD: " + rig.head + " (" + rig.headNodes.size() + ")  TORSO: " + rig.torso + " ("
                + rig.torsoNodes.size() + ")  HIP: " + rig.hip + " (" + rig.hipNodes.size() + ")  PLAN: "
                + (rig.armsAreArms ? "arms" : "four-legged (swipes, head-channel)"));
        Vec3 hr = RigPose.part(id, Role.HAND_R);
        Vec3 hl = RigPose.part(id, Role.HAND_L);
        out.add("ORB: recorded=" + TRUE_ARMS.get(id)
                + "  handR=" + (hr == null ? "NEVER/stale" : String.format("(%.2f, %.2f, %.2f)", hr.x, hr.y, hr.z))
                + "  handL=" + (hl == null ? "NEVER/stale" : String.format("(%.2f, %.2f, %.2f)", hl.x, hl.y, hl.z)));
        Vec3 mouth = RigPose.part(id, Role.MOUTH);
        out.add("RIG BUILD: v7-mouth  JAW: " + (rig.jaw == null ? "none" : rig.jaw) + " / "
                + (rig.jawUpper == null ? "-" : rig.jawUpper) + "  MOUTH: " + (mouth == null ? "NEVER/stale"
                : String.format("(%.2f, %.2f, %.2f)", mouth.x, mouth.y, mouth.z)) + "  ELBOW R: "
                + (rig.right.isEmpty() ? "-" : String.valueOf(elbowOf(rig, rig.right.get(0)))));
        return out;
    }

    /**
     * Two decimals per component, used in trace lines and the dump.
     */
    private static String fmt(Vector3f v) {
        return String.format("(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }
}
