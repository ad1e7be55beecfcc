package com.telvivel.mod.rig;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads arms, legs, head and torso from a measured skeleton and skin (see {@link GeometricRig}),
 * in root-bone space: Y up, the model facing +Z, so its right side lies toward -X.
 *
 * <p>The candidates are the chains that branch off the tree: from a node whose parent has more than
 * one child, down its single-child line to the tip. Three voters each pick the roles from their own
 * reading of a chain's place: the bones' positions, the centroids of the skin each chain owns, and
 * the skin's extent. A role's answer is the chain most voters chose, with the number of votes it
 * got (three is unanimous).</p>
 */
final class GeomResolver {
    private GeomResolver() {}

    /** The measured model; arrays are indexed by node (see GeometricRig.measure). */
    record Model(int n, int[] parent, double[][] pos, double[] dc, double[] vc, double[][] cen,
                 double[][] dmin, double[][] dmax, double[] lo, double[] hi, double verts) {}

    /** A limb: its root node, its tip, the nodes along it and how many voters chose it. */
    static final class Limb {
        final int root;
        final int tip;
        final List<Integer> nodes;
        final int votes;

        Limb(int root, int tip, List<Integer> nodes, int votes) {
            this.root = root;
            this.tip = tip;
            this.nodes = nodes;
            this.votes = votes;
        }
    }

    /** The roles found; absent ones are null or -1. */
    static final class Answer {
        Limb armR, armL, legR, legL;
        int head = -1;
        int headVotes;
        int torso = -1;
    }

    /** A branch chain and where each voter places it. */
    private record Chain(int root, int tip, List<Integer> nodes, double[][] at) {}

    /** The three readings of a chain's place. */
    private static final int VOTERS = 3;

    static Answer resolve(Model m) {
        // Fewer than two nodes or two branch chains cannot hold any pair of limbs, so there is no
        // answer at all.
        if (m == null || m.n() < 2) return null;
        List<Chain> chains = chains(m);
        if (chains.size() < 2) return null;
        // Floored so that a flat model cannot divide by zero in pick.
        double height = Math.max(1e-6, m.hi()[1] - m.lo()[1]);
        double width = Math.max(1e-6, m.hi()[0] - m.lo()[0]);

        // Each voter picks its roles: chain indices for armR, armL, legR, legL, head.
        int[][] picks = new int[VOTERS][];
        // The voter index also selects which of a chain's three places that voter reads.
        for (int v = 0; v < VOTERS; v++) picks[v] = pick(chains, v, m.lo()[1], height, width);

        Answer a = new Answer();
        a.armR = tally(chains, picks, 0);
        a.armL = tally(chains, picks, 1);
        a.legR = tally(chains, picks, 2);
        a.legL = tally(chains, picks, 3);
        Limb head = tally(chains, picks, 4);
        if (head != null) {
            a.head = head.root;
            a.headVotes = head.votes;
        }
        // The torso is the nearest node both arms hang from, and is set only when both arms were
        // found.
        if (a.armR != null && a.armL != null) a.torso = commonAncestor(m.parent(), a.armR.root, a.armL.root);
        return a;
    }

    /** The branch chains of the tree. */
    private static List<Chain> chains(Model m) {
        int n = m.n();
        List<List<Integer>> children = new ArrayList<>();
        for (int i = 0; i < n; i++) children.add(new ArrayList<>());
        // A negative parent marks a root.
        for (int i = 0; i < n; i++) if (m.parent()[i] >= 0) children.get(m.parent()[i]).add(i);
        List<Chain> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int p = m.parent()[i];
            // Chains start only below a branching node, so a lone root or a node on a single-child
            // line never starts one.
            if (p < 0 || children.get(p).size() < 2) continue;
            List<Integer> nodes = new ArrayList<>();
            int at = i;
            nodes.add(at);
            // The walk follows single children and stops at a tip or a branch, which becomes the
            // chain's tip. Capping it at n nodes ends the walk if the parents loop.
            while (children.get(at).size() == 1 && nodes.size() < n) {
                at = children.get(at).get(0);
                nodes.add(at);
            }
            out.add(new Chain(i, at, nodes, place(m, nodes)));
        }
        return out;
    }

    /** Where each voter sees a chain: its bones' mean position, its skin's centroid, its skin's far corner. */
    private static double[][] place(Model m, List<Integer> nodes) {
        double[] bones = new double[3];
        for (int i : nodes) for (int k = 0; k < 3; k++) bones[k] += m.pos()[i][k] / nodes.size();
        double[] skin = null;
        double owned = 0;
        double[] far = null;
        for (int i : nodes) {
            // Nodes with no skin centroid are skipped. If none has one, the skin and far readings
            // fall back to the bone mean.
            if (m.cen()[i] == null) continue;
            if (skin == null) skin = new double[3];
            for (int k = 0; k < 3; k++) skin[k] += m.cen()[i][k] * m.dc()[i];
            owned += m.dc()[i];
            double[] lo = m.dmin()[i], hi = m.dmax()[i];
            // The skin's reach farthest out sideways, at its lowest.
            double side = Math.abs(lo[0]) > Math.abs(hi[0]) ? lo[0] : hi[0];
            if (far == null) {
                // The depth is the middle of the first skinned node's box; later nodes only widen
                // x and lower y.
                far = new double[]{side, lo[1], (lo[2] + hi[2]) / 2};
            } else {
                if (Math.abs(side) > Math.abs(far[0])) far[0] = side;
                far[1] = Math.min(far[1], lo[1]);
            }
        }
        if (skin != null) for (int k = 0; k < 3; k++) skin[k] /= owned;
        return new double[][]{bones, skin == null ? bones : skin, far == null ? bones : far};
    }

    /**
     * One voter's roles. Legs are the two lowest chains reaching the lower third, one on each side;
     * arms the two chains farthest out sideways above the legs, one on each side; the head the
     * highest chain near the middle.
     */
    private static int[] pick(List<Chain> chains, int voter, double floor, double height, double width) {
        int legR = -1, legL = -1, armR = -1, armL = -1, head = -1;
        double bestLegR = Double.MAX_VALUE, bestLegL = Double.MAX_VALUE;
        for (int c = 0; c < chains.size(); c++) {
            double[] p = chains.get(c).at()[voter];
            // Legs must sit in the lowest 34% of the model, and the lowest on each side wins.
            // Right is x < 0, and a chain exactly on x = 0 is on neither side.
            if ((p[1] - floor) / height > 0.34) continue;
            if (p[0] < 0 && p[1] < bestLegR) { bestLegR = p[1]; legR = c; }
            if (p[0] > 0 && p[1] < bestLegL) { bestLegL = p[1]; legL = c; }
        }
        // An arm must reach more than 8% of the width out from the centre line, and the farthest
        // one wins.
        double bestArmR = 0.08 * width, bestArmL = 0.08 * width;
        for (int c = 0; c < chains.size(); c++) {
            if (c == legR || c == legL) continue;
            double[] p = chains.get(c).at()[voter];
            // Arms sit at least a quarter of the way up.
            if ((p[1] - floor) / height < 0.25) continue;
            if (p[0] < 0 && -p[0] > bestArmR) { bestArmR = -p[0]; armR = c; }
            if (p[0] > 0 && p[0] > bestArmL) { bestArmL = p[0]; armL = c; }
        }
        double bestHead = Double.NEGATIVE_INFINITY;
        for (int c = 0; c < chains.size(); c++) {
            if (c == legR || c == legL || c == armR || c == armL) continue;
            double[] p = chains.get(c).at()[voter];
            // The head lies within 20% of the width of the centre line, and the highest chain left
            // over wins.
            if (Math.abs(p[0]) > 0.2 * width) continue;
            if (p[1] > bestHead) { bestHead = p[1]; head = c; }
        }
        // The order is the role index that tally uses: 0 armR, 1 armL, 2 legR, 3 legL, 4 head.
        return new int[]{armR, armL, legR, legL, head};
    }

    /** The chain most voters chose for a role, with its votes; null when no voter chose one. */
    private static Limb tally(List<Chain> chains, int[][] picks, int role) {
        int best = -1, bestVotes = 0;
        for (int[] p : picks) {
            int c = p[role];
            if (c < 0) continue;
            int votes = 0;
            for (int[] q : picks) if (q[role] == c) votes++;
            // The comparison is strictly greater, so a tie goes to the earliest voter's pick.
            // Picks 2, 5 and none give chain 2 with one vote; picks 2, 5 and 5 give chain 5 with
            // two.
            if (votes > bestVotes) {
                bestVotes = votes;
                best = c;
            }
        }
        if (best < 0) return null;
        Chain chain = chains.get(best);
        return new Limb(chain.root(), chain.tip(), chain.nodes(), bestVotes);
    }

    /** The nearest node that both a and b descend from, or -1. */
    private static int commonAncestor(int[] parent, int a, int b) {
        List<Integer> up = new ArrayList<>();
        // Collects a's ancestors, a itself included. The guard stops after parent.length steps if
        // the parents loop.
        for (int i = a, guard = 0; i >= 0 && guard < parent.length; i = parent[i], guard++) up.add(i);
        for (int i = b, guard = 0; i >= 0 && guard < parent.length; i = parent[i], guard++) {
            // The first node of b's line found there is the nearest shared ancestor. It is a
            // itself when b descends from a.
            if (up.contains(i)) return i;
        }
        return -1;
    }
}
