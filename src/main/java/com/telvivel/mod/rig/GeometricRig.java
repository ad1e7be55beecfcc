package com.telvivel.mod.rig;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Face;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Geometric fallback for rigs whose bone names did not resolve arms, legs, head or torso.
 *
 * The skinned mesh is measured in root-bone space (vertex bounds, per-node centroids and extents,
 * vote counts) and handed to {@link GeomResolver}; its answer is used for PLACEMENT only, and only
 * when it carries enough votes. Anything unclear is left unrigged.
 */
final class GeometricRig {
    private GeometricRig() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("TelviVel");

    /** Rigs with more nodes than this are not measured. */
    private static final int MAX_NODES = 512;
    /** Bone weights at or below this are ignored. */
    private static final float MIN_WEIGHT = 1.0e-8f;

    /**
     * Once set, this flag suppresses every later failure log for the rest of the session.
     */
    private static boolean loggedFailure;

    /**
     * Fills only the slots the rig is still missing: arms, legs, head and torso. It never throws:
     * any failure is logged once and the rig is left as it was.
     */
    static void fill(final Scene scene, final Matrix4f rootInverse, final PokemonRig.RigMap rig) {
        try {
            final boolean wantArms = rig.right.isEmpty() && rig.left.isEmpty();
            final boolean wantLegs = rig.legRight.isEmpty() && rig.legLeft.isEmpty();
            final boolean wantHead = rig.head == null;
            // A torso is only looked for together with the arms, and kept only if both arms were placed.
            final boolean wantTorso = rig.torso == null && wantArms;
            // A missing torso alone never triggers measuring, because wantTorso already implies
            // wantArms.
            if (!wantArms && !wantLegs && !wantHead) return;

            final String[] distinct = distinctNodes(scene, rig);
            if (distinct == null) return;
            final GeomResolver.Model model = measure(scene, rootInverse, rig, distinct);
            if (model == null) return;
            final GeomResolver.Answer a = GeomResolver.resolve(model);
            if (a == null) return;

            boolean armProposed = false;
            if (wantArms) {
                // Each side is filled into its own slot.
                int got = 0;
                got += proposeLimb(rig.right, a.armR, ARM_MIN_VOTES, distinct, scene, rootInverse, true);
                got += proposeLimb(rig.left,  a.armL, ARM_MIN_VOTES, distinct, scene, rootInverse, true);
                // armProposed is true only when both sides were placed; one arm alone never
                // unlocks the torso.
                armProposed = got == 2;
            }
            if (wantLegs) {
                proposeLimb(rig.legRight, a.legR, LEG_MIN_VOTES, distinct, scene, rootInverse, false);
                proposeLimb(rig.legLeft,  a.legL, LEG_MIN_VOTES, distinct, scene, rootInverse, false);
            }
            // With names resolving neither arms nor legs, one head vote is enough; otherwise two
            // are needed.
            if (wantHead && a.head >= 0 && a.headVotes >= (wantArms && wantLegs ? HEAD_MIN_VOTES : HEAD_MIN_VOTES_BESIDE_NAMES)) {
                // The threshold is higher when names already resolved the arms or the legs.
                rig.head = distinct[a.head];
                // The head's node list is its whole subtree in the rig.
                rig.headNodes = PokemonRig.subtree(rig, rig.head);
            }
            if (wantTorso && armProposed && a.torso >= 0) {
                final String hip = torsoOrNull(rig, distinct[a.torso]);
                if (hip != null) {
                    rig.torso = hip;
                    // The torso's subtree was already checked to hold no leg joint.
                    rig.torsoNodes = PokemonRig.subtree(rig, hip);
                }
            }
        } catch (final Throwable t) {
            // Only the first failure is logged; later ones are swallowed silently.
            if (!loggedFailure) {
                loggedFailure = true;
                LOGGER.warn("[PrimeRig] geometric fallback failed; models with unreadable bone names stay unrigged", t);
            }
        }
    }

    /**
     * The geometric torso, or null if it is the root, sits directly below the root, or carries a leg
     * joint in its subtree (turning it would then turn the legs too).
     */
    private static String torsoOrNull(final PokemonRig.RigMap rig, final String node) {
        // The root itself and any direct child of the root are rejected, so the torso is always at
        // least two levels below the root.
        if (rig.parent.get(node) == null || rig.parent.get(rig.parent.get(node)) == null) return null;
        final List<String> nodes = PokemonRig.subtree(rig, node);
        // A leg joint inside the subtree disqualifies the node, since turning the torso would
        // carry the legs with it.
        for (final PokemonRig.Limb l : rig.legRight) if (nodes.contains(l.joint())) return null;
        for (final PokemonRig.Limb l : rig.legLeft)  if (nodes.contains(l.joint())) return null;
        return node;
    }

    private static int proposeLimb(
        final List<PokemonRig.Limb> into, final GeomResolver.Limb g, final int minVotes,
        final String[] names, final Scene scene, final Matrix4f rootInverse, final boolean arm
    ) {
        // A limb is skipped when the resolver gave nothing, too few votes, or a root outside the
        // names array; a bad tip is handled below instead.
        if (g == null || g.votes < minVotes || g.root < 0 || g.root >= names.length) return 0;
        final List<String> nodes = new ArrayList<>(g.nodes.size());
        for (final int i : g.nodes) nodes.add(names[i]);
        final String root = names[g.root];
        // Falls back to the root when the resolver gave no usable tip.
        final String tip = names[g.tip >= 0 && g.tip < names.length ? g.tip : g.root];
        into.add(PokemonRig.Limb.of(
            root, tip, nodes, PokemonRig.at(scene, rootInverse, root),
            List.of(), arm
        ));
        return 1;
    }

    /**
     * The rig's nodes that some mesh skins and that have a global transform, deduplicated and kept in
     * rig order. Null when there are none worth measuring.
     */
    private static String[] distinctNodes(final Scene scene, final PokemonRig.RigMap rig) {
        // Empty rigs and rigs over MAX_NODES are not measured at all.
        if (rig.nodes.isEmpty() || rig.nodes.size() > MAX_NODES) return null;
        final List<Mesh> meshes = scene.meshes();
        if (meshes == null) return null;
        // Only nodes listed as a bone by some mesh take part.
        final Set<String> rigged = new HashSet<>();
        for (final Mesh m : meshes) {
            final var bones = m == null ? null : m.bones();
            if (bones == null) continue;
            // Null meshes, bones and bone names are skipped rather than failing the scan.
            for (final var b : bones) if (b != null && b.name() != null) rigged.add(b.name());
        }
        if (rigged.isEmpty()) return null;
        final List<String> out = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        // Duplicates are dropped before the transform lookup, so each name is checked for
        // placement at most once, and rig order is kept.
        for (final String n : rig.nodes) if (rigged.contains(n) && seen.add(n) && placeable(scene, n)) out.add(n);
        // At least two nodes are needed, because a single node gives no topology to measure.
        return out.size() < 2 ? null : out.toArray(new String[0]);
    }

    /** Whether the scene can give this node a global transform. */
    private static boolean placeable(final Scene scene, final String node) {
        try {
            // Any exception from the lookup counts as not placeable, so one bad node cannot abort
            // the whole pass.
            return scene.getGlobalTransform(node) != null;
        } catch (final Throwable t) {
            return false;
        }
    }

    /** Measures the topology and the skin, all in the ROOT bone's space. */
    private static GeomResolver.Model measure(
        final Scene scene, final Matrix4f rootInverse,
        final PokemonRig.RigMap rig, final String[] names
    ) {
        final int n = names.length;
        final Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < n; i++) index.put(names[i], i);

        // Nearest kept ancestor and root-space position of every node.
        final int[] parent = new int[n];
        final double[][] pos = new double[n][];
        for (int i = 0; i < n; i++) {
            // A parent skips nodes that were filtered out, so the parent array only points at
            // indices within names.
            parent[i] = keptParent(rig, index, names[i], i);
            final Vector3f at = PokemonRig.at(scene, rootInverse, names[i]);
            // Node positions use the same rootInverse as the vertices, so the two are comparable.
            pos[i] = new double[] { at.x, at.y, at.z };
        }

        final double[] dc = new double[n];
        final double[] vc = new double[n];
        final double[][] sum = new double[n][], dmin = new double[n][], dmax = new double[n][];

        double[] lo = null, hi = null;
        double verts = 0;

        final List<Mesh> meshes = scene.meshes();
        if (meshes == null) return null;
        final Vector3f p = new Vector3f();

        for (final Mesh mesh : meshes) {
            final var vertices = mesh == null ? null : mesh.vertices();
            if (vertices == null) continue;
            verts += vertices.size();

            for (final var vert : vertices) {
                if (vert == null || vert.pos() == null) continue;
                // Bounding box over every vertex, in root-bone space.
                p.set(vert.pos());
                // Vertex positions are brought into root-bone space, the same space as the node
                // positions.
                rootInverse.transformPosition(p);
                if (lo == null) {
                    lo = new double[] { p.x, p.y, p.z };
                    hi = new double[] { p.x, p.y, p.z };
                } else {
                    if (p.x < lo[0]) lo[0] = p.x;
                    if (p.y < lo[1]) lo[1] = p.y;
                    if (p.z < lo[2]) lo[2] = p.z;
                    if (p.x > hi[0]) hi[0] = p.x;
                    if (p.y > hi[1]) hi[1] = p.y;
                    if (p.z > hi[2]) hi[2] = p.z;
                }

            }

            final var weights = mesh.boneWeights();
            final var bones = mesh.bones();
            if (weights == null || bones == null) continue;

            final int[] toNode = new int[bones.size()];
            for (int b = 0; b < bones.size(); b++) {
                final var bone = bones.get(b);
                final Integer at = bone == null ? null : index.get(bone.name());
                // Bones whose name is not among the kept nodes map to -1 and cast no votes.
                toNode[b] = at != null ? at : -1;
            }

            // Which vertices the mesh actually renders with
            final boolean[] used = usedVertices(mesh, vertices.size());
            // Only vertices that have both a position and a weight entry are scanned; extra
            // entries on either side are ignored.
            final int count = Math.min(vertices.size(), weights.length);
            for (int v = 0; v < count; v++) {
                // A null mask means the mesh has no faces, and then every weighted vertex counts.
                if (used != null && !used[v]) continue;
                final var w = weights[v];
                if (w == null) continue;
                final var vert = vertices.get(v);
                if (vert == null || vert.pos() == null) continue;
                // Unweighted vertices still count toward the bounding box but cast no votes.
                float total = 0;
                // Null weight entries add nothing to the total.
                for (final var bw : w) if (bw != null) total += bw.weight();
                // The vertex is dropped when its total weight is at or below MIN_WEIGHT.
                if (total <= MIN_WEIGHT) continue;

                // Every bone the vertex touches gets a vote; the vertex itself belongs to the heaviest one.
                int best = -1;
                float bestW = -1;
                for (final var bw : w) {
                    if (bw == null) continue;
                    final int b = bw.boneId();
                    if (b < 0 || b >= toNode.length || bw.weight() <= MIN_WEIGHT) continue;
                    final int node = toNode[b];
                    if (node < 0) continue;
                    // vc counts each vertex once per bone it touches above MIN_WEIGHT, so one
                    // vertex can vote for several nodes.
                    vc[node] += 1;
                    // The strict comparison gives a tie to the bone listed first in the vertex's
                    // weight list.
                    if (bw.weight() > bestW) { bestW = bw.weight(); best = node; }
                }
                if (best >= 0) {
                    p.set(vert.pos());
                    rootInverse.transformPosition(p);

                    final double px = p.x, py = p.y, pz = p.z;
                    // dc counts each vertex only for its heaviest node, so dc never exceeds vc for
                    // a node.
                    dc[best] += 1;
                    if (sum[best] == null) {
                        sum[best]  = new double[] { px, py, pz };
                        dmin[best] = new double[] { px, py, pz };
                        dmax[best] = new double[] { px, py, pz };
                    } else {
                        sum[best][0] += px; sum[best][1] += py; sum[best][2] += pz;
                        if (px < dmin[best][0]) dmin[best][0] = px;
                        if (py < dmin[best][1]) dmin[best][1] = py;
                        if (pz < dmin[best][2]) dmin[best][2] = pz;
                        if (px > dmax[best][0]) dmax[best][0] = px;
                        if (py > dmax[best][1]) dmax[best][1] = py;
                        if (pz > dmax[best][2]) dmax[best][2] = pz;
                    }
                }
            }
        }

        // No vertex had a position, so there is nothing to measure.
        if (lo == null || verts <= 0) return null;

        final double[][] cen = new double[n][];
        for (int i = 0; i < n; i++) {
            if (dc[i] <= 0 || sum[i] == null) continue;
            // Mean position of the vertices owned by this node; for example, owned vertices at x=1
            // and x=3 give a centroid x of 2. Nodes that own no vertex keep a null centroid.
            cen[i] = new double[] { sum[i][0] / dc[i], sum[i][1] / dc[i], sum[i][2] / dc[i] };
        }
        return new GeomResolver.Model(n, parent, pos, dc, vc, cen, dmin, dmax, lo, hi, verts);
    }

    /**
     * The index of the nearest ancestor that is itself kept, or -1. The walk is capped so a parent
     * cycle cannot loop forever, and a node that reaches itself gets no parent.
     */
    private static int keptParent(
        final PokemonRig.RigMap rig, final Map<String, Integer> index, final String name, final int self
    ) {
        String p = rig.parent.get(name);
        // At most 64 ancestors are walked; deeper chains or cycles end with no parent.
        for (int guard = 0; p != null && guard < 64; guard++, p = rig.parent.get(p)) {
            final Integer at = index.get(p);
            // Reaching the node's own index means the parent chain loops back to itself.
            if (at != null) return at == self ? -1 : at;
        }
        return -1;
    }

    /** Marks the vertices some face references; null when the mesh has no faces. */
    private static boolean[] usedVertices(final Mesh mesh, final int count) {
        final List<Face> faces = mesh.faces();
        if (faces == null || faces.isEmpty()) return null;

        final boolean[] used = new boolean[count];
        for (final Face f : faces) {
            final int[] vi = f == null ? null : f.vertices();
            if (vi == null) continue;
            for (final int i : vi) if (i >= 0 && i < count) used[i] = true;
        }
        return used;
    }

    /**
     * Compares the arm sides the names resolved with the ones the geometry finds, tallies the
     * result for the session and returns a one-line report.
     */
    static String sideCheck(final Scene scene, final Matrix4f rootInverse, final PokemonRig.RigMap rig) {
        // Both name-resolved arms are needed, because the report reads the first joint of each
        // side.
        if (rig.right.isEmpty() || rig.left.isEmpty())
            return "side-check: the names did not resolve both arms here, so there is nothing to check against";
        final String[] names = distinctNodes(scene, rig);
        if (names == null) return "side-check: no readable bone table";
        final GeomResolver.Model model = measure(scene, rootInverse, rig, names);
        if (model == null) return "side-check: no mesh to measure";
        final GeomResolver.Answer a = GeomResolver.resolve(model);
        // Both geometric arms are needed before their roots can be looked up.
        if (a == null || a.armR == null || a.armL == null) return "side-check: the geometry found no arm pair here";

        final String geomR = names[a.armR.root];
        final String geomL = names[a.armL.root];
        // One matching side is enough to count as agreement, and agreement takes precedence when
        // the result would also read as swapped.
        final boolean agree = holds(rig.right, geomR) || holds(rig.left, geomL);
        final boolean swapped = holds(rig.left, geomR) || holds(rig.right, geomL);
        if (agree) sideAgree++;
        else if (swapped) sideSwapped++;
        // Undecided results are left out of the ratio; for example, 3 agree and 1 swapped gives
        // 3/4 = 75%.
        final int decided = sideAgree + sideSwapped;
        return String.format("side-check: geom R=%s L=%s vs names R=%s L=%s -> %s  (session %d/%d = %.0f%% agree)",
            geomR, geomL, rig.right.get(0).joint(), rig.left.get(0).joint(),
            agree ? "AGREE" : swapped ? "SWAPPED" : "undecided", sideAgree,
            decided, decided == 0 ? 0.0 : 100.0 * sideAgree / decided);
    }

    private static boolean holds(final List<PokemonRig.Limb> limbs, final String node) {
        for (final PokemonRig.Limb l : limbs) if (l.nodes().contains(node)) return true;
        return false;
    }

    /** Votes an arm needs before it is placed. */
    private static final int ARM_MIN_VOTES = 3;
    /** Votes a leg needs before it is placed. */
    private static final int LEG_MIN_VOTES = 3;
    private static final int UNANIMOUS = 3;
    /** Votes a head needs when names already resolved the arms or the legs. */
    private static final int HEAD_MIN_VOTES_BESIDE_NAMES = 2;
    /** Votes a head needs when names resolved neither arms nor legs. */
    private static final int HEAD_MIN_VOTES = 1;

    /** Session tallies for {@link #sideCheck}. */
    static int sideAgree, sideSwapped;
}
