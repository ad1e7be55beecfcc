package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Secret Power: the user stamps, a line of earth mounds runs out to the target, the ground under the
 * target erupts in a column, and a turning sigil settles on the spot.
 *
 * <pre>
 *   PHASE 1 — STAMP: the user stomps; motes gather at its feet beforehand.
 *   PHASE 2 — RUN: seven mounds light one after another along the line to the target, throwing dust and clods.
 *   PHASE 3 — ERUPTION: the ground opens under the target, a column rises and the target is knocked down.
 *   PHASE 4 — SIGIL: a glyph turns in on the ground under the target and fades.
 * </pre>
 */
final class SecretPowerFx extends AbstractMoveFx {

    // ── palette: earth, soil, fire-rock ─────────────────────────────────────────
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFF2E9D8;     // mound tops in the light
    private static final int GOLD = 0xFFFFD98A;     // molten crack, erupted flame
    private static final int DUST = 0xFF6E6154;     // displaced earth dust
    private static final int SOIL = 0xFF5C4C3A;     // DARK shadow rock
    private static final int PRESSED = 0xFF352C22;  // shadow rim

    // ── timing, authored at 56t ─────────────────────────────────────────────────
    private static final int NOMINAL = 56;
    private static final int LISTEN_NOMINAL = 12;   // the stamp lands after this
    private static final int ERUPT_NOMINAL = 31;    // the ground opens under the target
    private static final int SIGIL_LEAD_NOMINAL = 5;
    private static final int SIGIL_TICKS_NOMINAL = 16;
    private static final int STOMP_LAG = 5;         // carry: the stomp prints just before the earth runs
    private static final float BITE_FROM = 0.46f;   // eruption kept within this share of the duration
    private static final float BITE_TO = 0.62f;

    // ── geometry ────────────────────────────────────────────────────────────────
    private static final int NODES = 7;             // mounds along the line
    private static final int PLATES = 8;            // eruption crown plates
    private static final double COLUMN_CLEAR = 0.14;
    private static final int COLUMN_HOOPS = 5;
    private static final int COLUMN_SIDES = 14;
    private static final double COLUMN_RISE = 2.1;
    private static final int SIGIL_SIDES = 6;
    private static final double SIGIL_TURN = 1.7;
    private static final int MAX_CLODS = 30;

    private static final class Node {
        Vec3 at; Vec3 along; int lit = -1; float radius; double tilt;
    }
    private static final class Clod {
        Vec3 pos, prev, vel; double floor = Double.NaN; float size; double yaw, spin; long seed; int age, life; boolean rested;
    }

    private final Entity user;
    private final List<Clod> clods = new ArrayList<>();
    private final Node[] nodes = new Node[NODES];
    private final int stampTick, runStart, erupt, nodeGap, sigilStart, sigilEnd;

    private boolean stamped, ran, erupted;
    private int litNodes;
    private Vec3 hole;
    private Vec3[] plateRoots;
    private float column, burst, sigil;

    SecretPowerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The eruption beat is scaled to the duration, then held between 46% and 62% of it so the
        // run and sigil keep room on either side. At 56 ticks that is ticks 26..35, and the
        // nominal 31 passes unchanged.
        this.erupt = Mth.clamp(beat(ERUPT_NOMINAL), Math.round(duration * BITE_FROM), Math.round(duration * BITE_TO));
        // The stamp must land early enough that the stomp lag plus one tick per mound still fits
        // before the eruption. When the duration is too short to allow that, the upper bound
        // collapses to 1 and the stamp happens on the first tick.
        this.stampTick = Mth.clamp(beat(LISTEN_NOMINAL), 1, Math.max(1, erupt - STOMP_LAG - NODES));
        this.runStart = stampTick + STOMP_LAG;
        // Integer division spreads the seven mounds over the gap between the run and the eruption.
        // At 56 ticks the run starts at 17 and erupts at 31, so 14 / 7 gives one mound every 2
        // ticks. The gap is floored at 1, so mounds that have not lit before the eruption are lit
        // by it instead.
        this.nodeGap = Math.max(1, (erupt - runStart) / NODES);
        this.sigilStart = erupt + Math.max(1, beat(SIGIL_LEAD_NOMINAL));
        this.sigilEnd = sigilStart + Math.max(4, beat(SIGIL_TICKS_NOMINAL));
    }

    /**
     * Rescales a tick count authored against 56 ticks to the real duration, rounded and never
     * below 1. For example, 12 at 112 ticks becomes 24.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private net.minecraft.world.phys.AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new net.minecraft.world.phys.AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }
    private net.minecraft.world.phys.AABB drawnUser() {
        net.minecraft.world.phys.AABB posed = posedBox(user);
        return posed != null ? posed : body();
    }
    private net.minecraft.world.phys.AABB drawnVictim() {
        net.minecraft.world.phys.AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }
    private double userReach() {
        net.minecraft.world.phys.AABB b = drawnUser();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }
    private double victimSpan() {
        net.minecraft.world.phys.AABB b = drawnVictim();
        return Math.max(b.getXsize(), b.getZsize());
    }
    /** Ground under a point. */
    private Vec3 floorAt(Vec3 at) { return groundAt(at.x, at.z); }
    /** The stomp's ground: beneath the posed lead foot, or under the caster when there is none. */
    private Vec3 stampGround() {
        Vec3 foot = leadFoot(null);
        return foot != null ? groundAt(foot.x, foot.z) : casterGround();
    }

    @Override protected void onTick() {
        // The feet keep gathering motes through the stamp and up to the tick the run is laid,
        // including that tick.
        if (age <= runStart) listen();
        // Each beat fires on an exact age and is also latched by a flag, so it happens at most
        // once. A beat whose tick is passed over is skipped.
        if (age == stampTick && !stamped) stamp();
        if (age == runStart && !ran) layRun();
        if (age > runStart && age < erupt) run();
        // Uses >= rather than == so the eruption still fires once if the exact tick is missed.
        if (age >= erupt && !erupted) openTheGround();
        if (age > erupt) settle();
        advanceClods();
        // The column grows by 0.22 per tick, so it reaches full height five ticks after the
        // eruption. The burst decays by 13% every tick.
        if (erupted) column = Math.min(1f, column + 0.22f);
        burst *= 0.87f;
        if (age >= sigilStart && age <= sigilEnd) {
            // k runs 0..1 across the sigil window, and sin(k·π) fades the sigil in and back out.
            // Afterwards any remainder decays by 18% per tick.
            float k = (float) (age - sigilStart) / Math.max(1, sigilEnd - sigilStart);
            sigil = (float) Math.sin(k * Math.PI);
        } else if (age > sigilEnd) {
            sigil *= 0.82f;
        }
    }

    private void listen() {
        if (age == 1) { // the opening call
            sound(body().getCenter(), SoundEvents.SCULK_BLOCK_CHARGE, 0.45f, 0.8f);
            sound(body().getCenter(), SoundEvents.ROOTED_DIRT_PLACE, 0.4f, 0.7f);
        }
        // soft motes rising from the ground around the feet
        Vec3 feet = casterGround();
        double r = drawnUser().getXsize() * 0.5 + userReach() * 0.22;
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 on = floorAt(feet.add(Math.cos(a) * r, 0, Math.sin(a) * r));
            mote(on.add(0, 0.05, 0), new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.012)),
                    16 + rnd.nextInt(8), 0.045f * scale, GOLD, PALE, -0.0015f, 0.96f);
        }
        if (age % 4 == 0) sound(feet, SoundEvents.SCULK_BLOCK_CHARGE, 0.28f, 0.88f + rnd.nextFloat() * 0.3f);
    }

    private void stamp() {
        stamped = true;
        // the user's own stomp
        stompSelf(0f);
    }

    private void layRun() {
        ran = true;
        Vec3 from = stampGround(), to = groundAt(targetCenter.x, targetCenter.z);
        Vec3 flat = new Vec3(to.x - from.x, 0, to.z - from.z);
        // When the target stands directly above or at the stamp, the horizontal direction is
        // undefined, so +X is used in its place.
        Vec3 along = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        double startOut = drawnUser().getXsize() * 0.5 + userReach() * 0.25;
        // The run starts just outside the user's footprint rather than at the stamp point, so the
        // first mound does not sit under the user.
        Vec3 head = new Vec3(from.x, 0, from.z).add(along.scale(startOut));
        // the run reaches the target, but is never shorter than the user's reach
        double runLength = Math.max(userReach(), new Vec3(to.x - head.x, 0, to.z - head.z).length());
        for (int i = 0; i < NODES; i++) {
            // k goes from 1/7 to 1, so the last mound sits at the far end of the run and none sits
            // at its head.
            double k = (i + 1) / (double) NODES;
            Vec3 at = head.add(along.scale(runLength * k));
            Node n = new Node();
            n.at = groundAt(at.x, at.z).add(0, 0.02, 0);
            n.along = along;
            // The mounds widen as they approach the target, from 0.28 to 0.64 of the victim's
            // span.
            n.radius = (float) (victimSpan() * (0.28 + 0.06 * i));
            n.tilt = (rnd.nextDouble() - 0.5) * 0.9;
            nodes[i] = n;
        }
        sound(from, SoundEvents.GRAVEL_BREAK, 0.7f, 0.62f);
        sound(from, SoundEvents.STONE_BREAK, 0.55f, 0.66f);
        sound(from, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.56f);
        traumaNear(0.14f, 20);
        // earth whirl at the caster: a ring of dust billowing out as the quake leaves
        for (int i = 0; i < 10; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
            puff(from.add(out.scale(userReach() * 0.28)).add(0, 0.06, 0), out.scale(0.05).add(0, 0.05, 0),
                    20 + rnd.nextInt(8), 0.26f, 0.035f, DUST, 0.28f, 0.002f, 0.94f);
        }
    }

    private void run() {
        // light the nodes one by one as the wave reaches them
        while (litNodes < NODES && age >= runStart + (litNodes + 1) * nodeGap) {
            Node n = nodes[litNodes];
            if (n != null) {
                n.lit = age;
                // step runs 0..1 across the mounds, so each one sounds at a higher pitch than the
                // last.
                float step = (float) litNodes / Math.max(1, NODES - 1);
                sound(n.at, SoundEvents.ROOTED_DIRT_BREAK, 0.5f, 0.72f + step * 0.38f);
                sound(n.at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.8f + step * 0.55f);
                for (int i = 0; i < 6; i++) {
                    Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
                    puff(n.at.add(out.scale(n.radius * 0.7)).add(0, 0.05, 0),
                            out.scale(0.04).add(0, 0.06 + rnd.nextDouble() * 0.04, 0), 18 + rnd.nextInt(10),
                            0.24f, 0.035f, DUST, 0.26f, 0.0022f, 0.93f);
                }
                for (int i = 0; i < 4; i++)
                    mote(n.at.add(jitter(n.radius * 0.5)).add(0, 0.05, 0),
                            new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                            14 + rnd.nextInt(8), 0.05f * scale, GOLD, WHITE, -0.001f, 0.95f);
                throwClods(n.at, 2, n.radius * 0.35);
            }
            litNodes++;
        }
    }

    private void openTheGround() {
        erupted = true;
        burst = 1f;
        hole = groundAt(targetCenter.x, targetCenter.z);
        double span = victimSpan();
        // crown plates rise around the hole
        plateRoots = new Vec3[PLATES];
        for (int i = 0; i < PLATES; i++) {
            double a = Math.PI * 2 * i / PLATES;
            plateRoots[i] = floorAt(hole.add(Math.cos(a) * span * 0.85, 0, Math.sin(a) * span * 0.85));
        }
        // Any mounds the wave has not reached yet light together at the eruption, so the seam is
        // always complete from then on.
        for (int i = litNodes; i < NODES; i++) // the quake reached them — open the gap behind
            if (nodes[i] != null && nodes[i].lit < 0) nodes[i].lit = age;
        // Setting the count to NODES stops run() from lighting anything more. run() is also gated
        // off once the age reaches the eruption.
        litNodes = NODES;

        sound(hole, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.74f);
        sound(hole, SoundEvents.GRAVEL_BREAK, 0.9f, 0.58f);
        sound(hole, SoundEvents.MACE_SMASH_GROUND, 0.8f, 1.1f);
        sound(hole, SoundEvents.SCULK_CATALYST_BLOOM, 0.55f, 0.88f);
        traumaNear(0.7f, 30);

        strikeTarget(1.3f, React.KNOCKDOWN); // the eruption knocks the target down

        // fire-rock flower bursting off the target
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(onTargetBody(), out.scale(0.1 + rnd.nextDouble() * 0.2).add(0, 0.28, 0),
                    18 + rnd.nextInt(14), 0.07f * scale, rnd.nextBoolean() ? GOLD : PALE, WHITE,
                    0.028f, 0.95f);
        }
        for (int i = 0; i < 14; i++) { // settling dust ring
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = hole.add(Math.cos(a) * span * 0.6, 0.08, Math.sin(a) * span * 0.6);
            puff(floorAt(at).add(0, 0.08, 0), new Vec3(Math.cos(a) * 0.05, 0.09 + rnd.nextDouble() * 0.05, Math.sin(a) * 0.05),
                    28 + rnd.nextInt(12), 0.42f, 0.055f, DUST, 0.36f, 0.0022f, 0.93f);
        }
        throwClods(hole, 14, span * 0.5);
    }

    private void settle() {
        // a slow ember sift off the target while the column settles
        if (age % 3 == 0 && hole != null)
            mote(onTargetBody(), new Vec3(0, -0.03, 0).add(jitter(0.015)), 16,
                    0.045f * scale, PALE, GOLD, 0.0035f, 0.96f);
        if (age == erupt + Math.max(2, beat(6))) sound(hole != null ? hole : ground(), SoundEvents.GRAVEL_HIT, 0.45f, 0.68f);
    }

    private void throwClods(Vec3 from, int count, double spread) {
        // Stops once MAX_CLODS are alive, so a request can add fewer clods than count, or none at
        // all.
        for (int i = 0; i < count && clods.size() < MAX_CLODS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Clod c = new Clod();
            c.pos = from.add(Math.cos(a) * spread * rnd.nextDouble(), 0.1, Math.sin(a) * spread * rnd.nextDouble());
            c.prev = c.pos;
            c.vel = new Vec3(Math.cos(a) * (0.05 + rnd.nextDouble() * 0.1), 0.16 + rnd.nextDouble() * 0.16,
                    Math.sin(a) * (0.05 + rnd.nextDouble() * 0.1));
            c.size = (float) (0.06 + rnd.nextDouble() * 0.07) * scale;
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.spin = (rnd.nextDouble() - 0.5) * 0.35;
            c.seed = rnd.nextLong();
            c.life = 56 + rnd.nextInt(30);
            clods.add(c);
        }
    }

    private void advanceClods() {
        for (Iterator<Clod> it = clods.iterator(); it.hasNext(); ) {
            Clod c = it.next();
            // prev is stored every tick, even for a resting clod, so render interpolation between
            // prev and pos stays still.
            c.prev = c.pos;
            if (!c.rested) {
                // Gravity first, then 3.5% drag, applied to the velocity before the move.
                c.vel = c.vel.add(0, -0.032, 0).scale(0.965);
                c.pos = c.pos.add(c.vel);
                c.yaw += c.spin;
                if (c.vel.y < 0) {
                    // The landing height is looked up once, on the first falling tick, and cached.
                    // NaN marks it as not yet known.
                    if (Double.isNaN(c.floor)) c.floor = surfaceUnder(c.pos.x, c.pos.z, c.pos.y);
                    if (c.pos.y < c.floor + 0.05) {
                        c.pos = new Vec3(c.pos.x, c.floor + 0.05, c.pos.z);
                        // On landing, vertical speed is dropped and horizontal speed kept at 35%,
                        // so a clod slides and settles. It is marked at rest once its horizontal
                        // speed falls below 0.01 per tick.
                        c.vel = new Vec3(c.vel.x * 0.35, 0, c.vel.z * 0.35);
                        c.spin *= 0.25;
                        c.rested = c.vel.horizontalDistanceSqr() < 1.0e-4;
                    }
                }
            }
            // Every clod is removed when its life runs out, including one that is still in the
            // air.
            if (++c.age >= c.life) it.remove();
        }
    }

    // ── baked stone core ────────────────────────────────────────────────────────

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderSeam(buffer, cam, camLeft, camUp, t);
        renderColumn(buffer, cam, camLeft, camUp, t);
        renderSigil(buffer, cam, t);
    }

    private void renderSeam(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        Vec3 prev = null;
        for (int i = 0; i < NODES; i++) {
            Node n = nodes[i];
            // An unlit or faded mound resets prev, so no connecting segment is drawn across it.
            if (n == null || n.lit < 0) { prev = null; continue; } // not lit yet: break the seam here
            float since = t - n.lit;
            float open = Math.min(1f, since / 4f);
            // After the eruption the mounds fade over max(6, beat(14)) ticks. Each later mound
            // loses 0.06 more, so the seam goes out from the far end first. A floor of 0.18 then
            // keeps the seam faintly visible until the global fade takes it.
            float out = erupted ? Math.max(0f, 1f - (t - erupt) / Math.max(6, beat(14)) - i * 0.06f) : 1f;
            float lit = open * Math.max(out, 0.18f) * fade;
            if (lit <= 0.02f) { prev = null; continue; }
            Vec3 lateral = new Vec3(-n.along.z, 0, n.along.x);
            // a cracking slab per node: flat plate raised into a jagged tooth
            FxGeometry.ringArc(b, cam, n.at.x, n.at.y, n.at.z, n.radius * (0.5f + 0.5f * open),
                    0.14f * scale, 0, Math.PI * 2, GOLD, 0.4f * lit, 16);
            FxGeometry.segment(b, cam, l, u, n.at.subtract(n.along.scale(n.radius * 0.8)).add(0, 0.03, 0),
                    n.at.add(n.along.scale(n.radius * 0.8)).add(0, 0.03, 0), 0.09f * scale, WHITE, 0.55f * lit);
            Vec3 lip = n.at.add(lateral.scale(n.radius * 0.55));
            Vec3 crest = lip.add(lateral.scale(n.radius * 0.25 * Math.cos(n.tilt))).add(0, n.radius * 0.55 * open, 0);
            FxGeometry.shard(b, cam, lip, crest, n.radius * 0.3f, n.along, GOLD, PALE, 0.45f * lit);
            if (prev != null)
                FxGeometry.segment(b, cam, l, u, prev.add(0, 0.03, 0), n.at.add(0, 0.03, 0), 0.05f * scale, GOLD, 0.28f * lit);
            prev = n.at;
        }
    }

    private void renderColumn(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        if (hole == null || column <= 0.02f) return;
        net.minecraft.world.phys.AABB vb = drawnVictim();
        double span = victimSpan();
        // Once the burst has decayed, the column still holds at 35% of its growth.
        float held = Math.max(burst, column * 0.35f);
        float alpha = held * fade;
        if (alpha <= 0.02f) return;
        double rise = Math.max(vb.getYsize(), span) * COLUMN_RISE * column;
        Vec3 foot = hole.add(0, 0.04, 0);
        Vec3 crown = foot.add(0, rise, 0);
        float r = (float) (span * 0.5 + COLUMN_CLEAR);
        // the pillar: a clear cone rising out of the ground
        FxGeometry.cylinder(b, cam, foot, crown, r, r * 0.55f, COLUMN_SIDES, PALE, WHITE, 0.45f * alpha, 0f);
        // molten core riding up the axis
        FxGeometry.cylinder(b, cam, foot, crown, r * 0.35f, r * 0.1f, 10, WHITE, GOLD, 0.7f * alpha, 0.1f * alpha);
        // hoops climbing the column
        for (int i = 0; i < COLUMN_HOOPS; i++) {
            // Each hoop keeps a fixed phase offset of i/5 plus a slow drift over time. Wrapping
            // the sum into 0..1 makes the hoops climb and restart at the foot. They narrow and
            // fade as they rise.
            double k = ((i / (double) COLUMN_HOOPS) + t * 0.035 % 1.0) % 1.0;
            Vec3 on = foot.add(0, rise * k, 0);
            FxGeometry.ringDir(b, cam, on.x, on.y, on.z, new Vec3(0, 1, 0), (float) (r * (1.15 - 0.45 * k)),
                    0.09f * scale, GOLD, 0.45f * (1f - (float) k) * alpha, 18);
        }
        // the crown bloom with star points
        FxGeometry.disc(b, cam, crown, new Vec3(0, 1, 0), r * 0.9f, 16, WHITE, GOLD, 0.4f * alpha, 0f);
        FxGeometry.starBurst(b, cam, l, u, crown.x, crown.y, crown.z, 0.3f * scale * held, 0.07f * scale,
                4, WHITE, GOLD, 0.28f * alpha, t * 0.25f);
        // the shockwave ring out along the floor
        FxGeometry.ring(b, cam, hole.x, hole.y + 0.04, hole.z, (float) (span * (0.7 + (1f - held) * 1.6)),
                0.26f * scale, GOLD, 0.4f * alpha, 26);
        for (int i = 0; i < PLATES; i++) {
            double a = Math.PI * 2 * i / PLATES;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // plateRoots is set only by the eruption, which also sets hole. The hole check above
            // therefore guarantees the roots exist.
            Vec3 root = plateRoots[i];
            FxGeometry.segment(b, cam, l, u, root.add(0, 0.03, 0), root.add(out.scale(span * 0.35)).add(0, 0.03, 0),
                    0.07f * scale, GOLD, 0.45f * alpha);
        }
    }

    private void renderSigil(VertexConsumer b, Vec3 cam, float t) {
        if (hole == null || sigil <= 0.03f) return;
        double span = victimSpan();
        float alpha = sigil * fade;
        // The sigil turns by up to 1.7 radians while it is faint and sits still at full strength.
        double turn = SIGIL_TURN * (1 - sigil); // the seal spins in as it locks
        // the glyph on the ground, ringed by an arc above it
        FxGeometry.glyph(b, cam, hole.x, hole.y + 0.05, hole.z, (float) (span * (0.9 + 0.25 * sigil)),
                SIGIL_SIDES, 0.16f * scale, turn, GOLD, 0.42f * alpha, true);
        FxGeometry.ringArc(b, cam, hole.x, hole.y + 0.06, hole.z, (float) (span * 1.15), 0.1f * scale,
                turn, turn + Math.PI * 2 * Math.min(0.82, sigil + 0.2), PALE, 0.35f * alpha, 22);
    }

    // ── DARK shadow ─────────────────────────────────────────────────────────────

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.04f) return;
        // flying shadow rocks off the mounds
        double pt = Math.max(0, Math.min(1, t - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            // The clod shadow's opacity falls with remaining life. It has a 0.25 offset and a 0.85
            // cap, so the shadow stays fully visible for most of a clod's life.
            float left = 1f - c.age / (float) c.life;
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.75f, c.size * 0.9f, 0.32f, c.seed, c.yaw,
                    SOIL, PRESSED, Math.min(0.85f, 0.85f * left + 0.25f) * fade);
        }
        // the run leaves a shadow road: each lit node's mound casts its dark blob on the stone
        for (Node n : nodes)
            if (n != null && n.lit >= 0)
                FxGeometry.disc(fog, cam, n.at.subtract(0, 0.012, 0), new Vec3(0, 1, 0), n.radius * 0.9f,
                        12, PRESSED, SOIL, 0.3f * fade, 0f);
        // the hole casts a wide umbra and the plates their long shadow teeth
        if (hole != null && column > 0.02f) {
            double span = victimSpan();
            FxGeometry.disc(fog, cam, hole.subtract(0, 0.015, 0), new Vec3(0, 1, 0), (float) (span * 0.85),
                    16, PRESSED, SOIL, 0.42f * fade, 0f);
            for (int i = 0; i < PLATES; i++) {
                double a = Math.PI * 2 * i / PLATES;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 root = plateRoots[i];
                Vec3 crest = root.add(out.scale(span * 0.3)).add(0, span * 0.34 * column, 0);
                FxGeometry.shard(fog, cam, root, crest, (float) (span * 0.26), new Vec3(-out.z, 0, out.x),
                        SOIL, PRESSED, 0.65f * fade);
            }
        }
    }
}
