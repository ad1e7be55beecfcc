package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Confide — a whispered word.
 *
 * <p>The word gathers at the user's mouth, travels on a bowed arc to the target's ear, and lands with a
 * small flash. After that it unravels: a cord rising off the target's crown sags and dims, marks circle
 * the target and drift outward, and a stain spreads on the ground beneath it.
 */
final class ConfideFx extends AbstractMoveFx {

    // --- palette ---------------------------------------------------------------------------------
    private static final int GLASS      = 0xFFD5DAE2;   // pale, the word itself
    private static final int GLASS_RIM  = 0xFFF2F5FA;   // bright rim on the glass threads
    private static final int FOCUS      = 0xFF7FB4E8;   // light blue, the cord and marks
    private static final int FOCUS_DIM  = 0xFF3E5D80;   // deeper, the slack decay
    private static final int HUSH       = 0xFF8C93A0;   // grey-blue hush

    // --- phase timeline --------------------------------------------------------------------------
    /** Nominal length the beats below are tuned against. */
    private static final int NOMINAL = 42;
    private static final float CONTACT_MIN = 0.46F;
    private static final float CONTACT_MAX = 0.62F;
    private static final float TELL_AT = 0.54F;
    /** Nominal ticks the word spends travelling before the tell. */
    private static final int TRAVEL_N = 12;
    /** Nominal tick by which the slack has fully sagged. */
    private static final int SAG_END_N = 38;

    // --- travel arc shape ------------------------------------------------------------------------
    /** How far the word bows off the straight line to the ear, sideways, as a fraction of the gap. */
    private static final double BOW = 0.30;

    // --- counts -----------------------------------------------------------------------------------
    private static final int PATH_POINTS = 15;
    private static final int STRANDS = 3;
    private static final double STRAND_TURNS = 2.4;
    private static final double CORD_REACH = 0.85;
    private static final int CORD_NODES = 9;
    private static final int MARKS = 6;
    private static final int STAIN_POINTS = 19;
    private static final double STAIN_LIFT = 0.045;

    private final int tellAt;
    private final int releaseAt;
    private final int sagEnd;

    /** Per-tick measurements, refreshed in onTick. */
    private AABB victimNow;
    private double reachNow;
    private Vec3[] arcNow;
    private Vec3[] stainIn;
    private Vec3[] stainOut;

    /** Side the travel curve bows to, fixed per target. */
    private final int bowSide;
    /** Per-mark drift rate, and the side count of each mark's disc. */
    private final double[] markDrift = new double[MARKS];
    private final int[] markSides = new int[MARKS];

    /** True from the tell onward. */
    private boolean told;
    /** The ear-flash: set to 1 when the word lands, decaying each tick. */
    private float open;

    ConfideFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Clamp the tell into the contact window: ceil/floor keep it strictly inside. With
        // duration 42, lo is 20, hi is 26 and the tell lands at 23.
        int contactLo = (int) Math.ceil(duration * CONTACT_MIN);
        int contactHi = (int) Math.floor(duration * CONTACT_MAX);
        tellAt = Math.max(contactLo, Math.min(contactHi, Math.round(duration * TELL_AT)));
        // The release comes at least four ticks before the tell, but never earlier than tick 2.
        // With duration 42, TRAVEL_N gives 12, so the release is at 11.
        releaseAt = Math.max(2, tellAt - Math.max(4, beat(TRAVEL_N)));
        // The sag ends at least four ticks after the tell and two ticks before the end. The lower
        // bound wins when the duration is too short for both. With duration 42 it is min(40, 38) =
        // 38.
        sagEnd = Math.max(tellAt + 4, Math.min(duration - 2, beat(SAG_END_N)));
        // A null target hashes as id 0, so every untargeted instance of this class gets the same
        // side.
        long h = (target != null ? target.getId() : 0L) * 0x9E3779B97F4A7C15L
            ^ getClass().getName().hashCode();
        // Bit 33 of the mixed hash picks the bow side. The side depends only on target id and
        // class, so it is stable for the effect's whole life.
        bowSide = ((h >>> 33) & 1L) == 0 ? 1 : -1;
        for (int i = 0; i < MARKS; i++) {
            // Drift lies in [0.25, 0.80) and disc sides lie in [3, 7]. Both are drawn once, so
            // each mark keeps its shape and pace.
            markDrift[i] = 0.25 + rnd.nextDouble() * 0.55;
            markSides[i] = 3 + rnd.nextInt(5);
        }
    }

    private int beat(int nominalTicks) {
        // The float divide keeps rounding honest, and the floor of 1 stops tiny durations
        // collapsing a beat to zero. With duration 21, beat(12) = 6.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : (v > 1F ? 1F : v);
    }

    /** Normalised vector, or the fallback when it is too short to normalise. */
    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        // The 1e-9 threshold on squared length avoids normalising a near-zero vector into NaN.
        return v.lengthSqr() > 1e-09 ? v.normalize() : fallback;
    }

    // ==============================================================================================
    // Anatomy. Lip → ear is one long bowed line; everything reads off it.
    // ==============================================================================================

    private AABB measureVictim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() {
        // The cached box is used when onTick has run. The fallback covers render calls before the
        // first tick.
        return victimNow != null ? victimNow : measureVictim();
    }

    private static final net.minecraft.world.phys.Vec3 UP = new net.minecraft.world.phys.Vec3(0, 1, 0);

    private double measureReach() {
        AABB box = posedUserBox();
        if (box == null) {
            Entity caster = userEntity();
            box = caster != null ? drawnBox(caster) : null;
        }
        if (box == null) {
            // With no user box, the target's height stands in, floored at 0.8.
            return Math.max(0.8, targetBox.getYsize());
        }
        double reach = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box would scale every size to nothing, so reach falls back to 1.
        return reach > 1.0E-3 ? reach : 1.0;
    }

    private double reach() {
        // Zero means "not measured yet"; measureReach never returns a non-positive value.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Where the word is said: right at the mouth. */
    private Vec3 lip() {
        return mouth();
    }

    /** Where the word finds its way: the mark's ear, on the side facing the source. */
    private Vec3 ear() {
        AABB v = victim();
        // The 0.2 floor keeps the ear above the feet on flat or zero-height boxes.
        double height = Math.max(0.2D, v.getYsize());
        // A fixed fraction of the height puts the ear at head level on any body.
        double y = Math.min(v.maxY - height * 0.12D, Math.max(impactPoint.y, v.minY + height * 0.62D));
        Vec3 centre = v.getCenter();
        // Inward points from source to target centre on the horizontal plane. If they coincide,
        // the flat facing is used, then +X. Subtracting half the width puts the ear on the near
        // face.
        Vec3 inward = unit(new Vec3(centre.x - source.x, 0, centre.z - source.z),
            unit(new Vec3(dir.x, 0, dir.z), new Vec3(1, 0, 0)));
        double half = victimHalf();
        return new Vec3(centre.x - inward.x * half, y, centre.z - inward.z * half);
    }

    /** Top of the head, where the cord is rooted. */
    private Vec3 crown() {
        AABB v = victim();
        return new Vec3(v.getCenter().x, v.maxY, v.getCenter().z);
    }

    private double victimHalf() {
        AABB box = victim();
        // The half-width is floored at 0.15 so rings and stains stay visible on thin boxes.
        return Math.max(0.15D, Math.max(box.getXsize(), box.getZsize()) * 0.5D);
    }

    // ==============================================================================================
    // The travel path — lip to ear on a bowed curve, so the word arcs over instead of tracking flat.
    // ==============================================================================================

    /** Bezier control point: the straight line lifted and bowed to one side. */
    private Vec3 control(Vec3 from, Vec3 to) {
        Vec3 along = to.subtract(from);
        Vec3 horizontal = unit(new Vec3(along.x, 0, along.z), new Vec3(1, 0, 0));
        Vec3 side = new Vec3(-horizontal.z, 0, horizontal.x).scale(bowSide);
        // Travel is floored at 0.5, so a very short gap still bows visibly. At gap 4 the control
        // point sits 1.2 sideways and 0.4 up from the midpoint.
        double travel = Math.max(0.5D, along.length());
        return from.lerp(to, 0.5D).add(side.scale(travel * BOW)).add(0, travel * 0.10D, 0);
    }

    private Vec3[] buildArc() {
        Vec3 from = lip();
        Vec3 to = ear();
        return new Vec3[] { from, control(from, to), to };
    }

    private Vec3[] arc() {
        return arcNow != null ? arcNow : buildArc();
    }

    /** Point on the word's path at path fraction {@code u}. */
    private Vec3 pathAt(float u) {
        Vec3[] c = arc();
        double t = clamp01(u);
        double m = 1.0D - t;
        // This is the quadratic Bezier B(t) = (1-t)²P0 + 2t(1-t)P1 + t²P2 over the lip–control–ear
        // triple.
        return c[0].scale(m * m).add(c[1].scale(2 * t * m)).add(c[2].scale(t * t));
    }

    private Vec3 tangentAt(float u) {
        // A central difference of ±0.02, clipped at the ends, gives the tangent. At the endpoints
        // it becomes one-sided.
        float a = Math.max(0F, u - 0.02F);
        float b = Math.min(1F, u + 0.02F);
        return unit(pathAt(b).subtract(pathAt(a)), dir);
    }

    /** World frame around a tangent, for laying rings and filaments. */
    private static Vec3[] frameOf(Vec3 tangent) {
        // Near-vertical tangents would make the cross product with UP vanish, so X is used as the
        // reference instead.
        Vec3 up = Math.abs(tangent.y) > 0.9 ? new Vec3(1, 0, 0) : UP;
        Vec3 u = unit(tangent.cross(up), new Vec3(1, 0, 0));
        Vec3 v = unit(tangent.cross(u), new Vec3(0, 0, 1));
        return new Vec3[] { u, v };
    }

    // ==============================================================================================
    // Progress curves: the word's flight before the tell, then the slack after it (0 → 1).
    // ==============================================================================================

    private float flight(float ticks) {
        if (ticks <= releaseAt) {
            return 0F;
        }
        // The divisor is floored at 1 in case release and tell coincide.
        return clamp01((ticks - releaseAt) / Math.max(1, tellAt - releaseAt));
    }

    private float slack(float ticks) {
        if (ticks <= tellAt) {
            return 0F;
        }
        // The floor of 2 prevents a zero or negative span; sagEnd is already at least tellAt + 4.
        return clamp01((ticks - tellAt) / Math.max(2, sagEnd - tellAt));
    }

    /** Cord node along the filament, sagging further as the slack grows. */
    private Vec3 cordNode(int i, float ticks) {
        Vec3 root = crown().add(0, reach() * 0.06, 0);
        Vec3 out = unit(new Vec3(dir.x, 0, dir.z), new Vec3(1, 0, 0));
        double len = reach() * CORD_REACH;
        Vec3 tip = root.add(out.scale(len * 0.55D)).add(0, len * 0.62D, 0);
        double frac = i / (double) (CORD_NODES - 1);
        Vec3 node = root.lerp(tip, frac);
        // The sine sag is zero at root and tip and deepest mid-cord. At full slack the midpoint
        // drops 0.55 of the cord length.
        double sink = Math.sin(frac * Math.PI) * slack(ticks) * len * 0.55D;
        return node.subtract(0, sink, 0);
    }

    private void layStain() {
        AABB v = victim();
        double radius = victimHalf() * (0.90D + 0.50D * slack(age));
        stainIn = layRing(v.getCenter().x, v.getCenter().z, radius * 0.32D, v.minY);
        stainOut = layRing(v.getCenter().x, v.getCenter().z, radius, v.minY);
    }

    /** A closed ring on the ground: the last point repeats the first. */
    private static Vec3[] layRing(double cx, double cz, double radius, double fallbackY) {
        Vec3[] nodes = new Vec3[STAIN_POINTS];
        for (int i = 0; i < STAIN_POINTS; i++) {
            // This divides by STAIN_POINTS - 1 so the last angle is exactly 2π and the ring closes
            // on itself.
            double a = (Math.PI * 2D) / (STAIN_POINTS - 1) * i;
            double x = cx + Math.cos(a) * radius;
            double z = cz + Math.sin(a) * radius;
            nodes[i] = new Vec3(x, surfaceUnder(x, z, fallbackY) + STAIN_LIFT, z);
        }
        return nodes;
    }

    private Vec3 markAt(int i, float ticks) {
        AABB v = victim();
        double height = Math.max(0.2D, v.getYsize());
        float s = slack(ticks);
        // The angle has three parts: an even spread per mark, a slow orbit of 0.035 rad per tick,
        // and an extra swing scaled by slack and each mark's drift.
        double angle = Math.PI * 2D / MARKS * i + ticks * 0.035D + s * markDrift[i] * 2.4D;
        double radius = victimHalf() * (1.35D + 0.45D * s);
        double y = v.minY + height * (0.66D + 0.10D * s * markDrift[i]);
        return new Vec3(v.getCenter().x + Math.cos(angle) * radius, y,
            v.getCenter().z + Math.sin(angle) * radius);
    }

    // ==============================================================================================
    // Simulation
    // ==============================================================================================

    @Override
    protected void onTick() {
        // Measurements are refreshed before any act, so every helper this tick reads the same box,
        // reach and arc.
        victimNow = measureVictim();
        reachNow = measureReach();
        arcNow = buildArc();
        // The flash decays by 16% a tick, so it falls below the 0.03 draw threshold after about 20
        // ticks.
        open *= 0.84F;

        if (age == 1) {
            sound(lip(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.22F, 0.70F);
        }
        // Quiet work: a thin brace while the word is being made.
        if (age <= tellAt) {
            braceSelf(0.35F + 0.25F * clamp01(age / (float) Math.max(1, tellAt)));
        }

        // The acts are split by tick. Only the exact tell tick runs tellAt, which sets told before
        // unravelAct can do anything.
        if (age < releaseAt) {
            leanAct();
        } else if (age < tellAt) {
            crossAct();
        } else if (age == tellAt) {
            tellAct();
        } else {
            unravelAct();
        }
        // After the tell the stain is laid once, then refreshed every fourth tick.
        if (told && (stainOut == null || age % 4 == 0)) {
            layStain();
        }
    }

    private void leanAct() {
        float rise = clamp01(age / (float) Math.max(1, releaseAt));
        for (int i = 0; i < 2; i++) {
            Vec3 at = lip().add(unit(jitter(1D), UP).scale(reach() * (0.16D + rnd.nextDouble() * 0.12D)));
            Vec3 toward = unit(lip().subtract(at), dir).scale(0.03D + rnd.nextDouble() * 0.02D);
            mote(at, toward, 8 + rnd.nextInt(4), (float) (reach() * 0.022D), HUSH, GLASS, 0F, 0.94F);
        }
        if (age % 3 == 0) {
            sound(lip(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.13F, 0.70F + rise * 0.25F);
        }
        // This plays once, on the last lean tick just before release.
        if (age == releaseAt - 1) {
            sound(lip(), SoundEvents.WIND_CHARGE_THROW, 0.22F, 0.75F);
            sound(lip(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.18F, 0.95F);
        }
    }

    /** The word in flight: a sparse mote trail along the path. */
    private void crossAct() {
        float u = flight(age);
        Vec3 head = pathAt(u);
        if (age % 2 == 0) {
            mote(head.add(jitter(reach() * 0.05D)), tangentAt(u).scale(0.012D).add(jitter(0.01D)),
                7 + rnd.nextInt(4), (float) (reach() * 0.018D), GLASS_RIM, HUSH, 0F, 0.95F);
        }
        if (age % 4 == 0) {
            sound(head, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.09F, 0.88F);
        }
    }

    private void tellAct() {
        told = true;
        open = 1F;
        Vec3 at = ear();
        strikeTarget(0.35F, React.WOOZY);
        sound(at, SoundEvents.ALLAY_ITEM_GIVEN, 0.45F, 0.85F);
        sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.28F, 0.65F);
        traumaNear(0.04F, 14D);
        for (int i = 0; i < 8; i++) {
            mote(at.add(jitter(reach() * 0.06D)), unit(jitter(1D), UP).scale(0.03D + rnd.nextDouble() * 0.025D),
                9 + rnd.nextInt(6), (float) (reach() * 0.020D), GLASS_RIM, FOCUS, 0F, 0.93F);
        }
    }

    /** After the tell: the target is pressed while the slack builds, with three falling pulses and a snuff. */
    private void unravelAct() {
        // This guards the case where age skips past tellAt without tellAct having run.
        if (!told) {
            return;
        }
        float s = slack(age);
        if (s < 1F) {
            pressTarget(0.12F);
        }
        // Motes drift down off the target's body.
        if (age % 2 == 0) {
            Vec3 foot = onTargetBody();
            mote(foot, new Vec3(0, -0.012D, 0).add(jitter(0.012D)), 18 + rnd.nextInt(10),
                (float) (reach() * 0.022D), FxGeometry.lerpColor(FOCUS, FOCUS_DIM, s), HUSH, 0.0035F, 0.95F);
        }
        // Three pulses spread evenly across the sag, each a little lower.
        int pulse = Math.max(2, (sagEnd - tellAt) / 3);
        for (int i = 0; i < 3; i++) {
            if (age == tellAt + pulse * (i + 1)) {
                sound(victim().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.30F, 0.75F - i * 0.11F);
                sound(victim().getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.14F, 0.9F - i * 0.10F);
            }
        }
        if (age == sagEnd) {
            sound(victim().getCenter(), SoundEvents.CANDLE_EXTINGUISH, 0.20F, 1.3F);
        }
    }

    // ==============================================================================================
    // Rendering
    // ==============================================================================================

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float ticks) {
        // Nothing draws when almost fully faded. The same cutoff guards renderDark.
        if (fade <= 0.03F) {
            return;
        }
        // The draw order is cord, marks, word, then arrival, so the flash and word layer over the
        // decay.
        drawCord(buf, cam, left, up, ticks);
        drawMarks(buf, cam, ticks);
        drawWord(buf, cam, left, up, ticks);
        drawArrival(buf, cam, ticks);
    }

    /** The cord: a ribbon rising off the crown that sags, thins and dims with the slack. */
    private void drawCord(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float ticks) {
        float s = slack(ticks);
        float alpha = (0.42F - 0.30F * s) * fade;
        if (alpha <= 0.02F) {
            return;
        }
        Vec3[] nodes = new Vec3[CORD_NODES];
        for (int i = 0; i < CORD_NODES; i++) {
            nodes[i] = cordNode(i, ticks);
        }
        float width = (float) (reach() * 0.030D * (1F - s * 0.35F));
        FxGeometry.ribbon(buf, cam, left, up, nodes, width, width * 0.5F,
            FOCUS, FxGeometry.lerpColor(FOCUS, FOCUS_DIM, s), alpha, alpha * 0.4F);
    }

    /** Marks: small focus rings circling the victim and drifting outward as the slack spreads. */
    private void drawMarks(VertexConsumer buf, Vec3 cam, float ticks) {
        float s = slack(ticks);
        for (int i = 0; i < MARKS; i++) {
            // Staggered so they say "moved", not "appeared".
            float alive = clamp01(1F - (s - (float) (i / (double) MARKS) * 0.55F) / 0.45F);
            float alpha = 0.40F * alive * fade;
            if (alpha <= 0.02F) {
                continue;
            }
            Vec3 at = markAt(i, ticks);
            Vec3 axis = unit(at.subtract(victim().getCenter()), dir);
            float size = (float) (victimHalf() * 0.22D);
            FxGeometry.ringDir(buf, cam, at.x, at.y, at.z, axis, size, size * 0.3F,
                FxGeometry.lerpColor(FOCUS, FOCUS_DIM, s), alpha, 14);
            FxGeometry.disc(buf, cam, at, axis, size * 0.62F, markSides[i], GLASS_RIM, FOCUS, alpha * 0.5F, 0F);
        }
    }

    /** The word itself: a pale ring riding the path, with spiralling strands trailing it. */
    private void drawWord(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float ticks) {
        // This runs on render ticks, which can be fractional. told hides the word from the tell
        // onward even between ticks.
        if (ticks <= releaseAt || told) {
            return; // Not made yet; after the tell the word has gone in.
        }
        float u = flight(ticks);
        Vec3 head = pathAt(u);
        Vec3 fwd = tangentAt(u);
        float size = (float) (reach() * 0.10D);
        FxGeometry.ringDir(buf, cam, head.x, head.y, head.z, fwd, size * 1.25F, size * 0.22F, GLASS_RIM,
            0.28F * fade, 14);
        // A tight whorl trailing the head: gives the word a hand you can track.
        Vec3[] pts = new Vec3[PATH_POINTS];
        for (int s = 0; s < STRANDS; s++) {
            double spin = (Math.PI * 2D) / STRANDS * s;
            for (int i = 0; i < PATH_POINTS; i++) {
                // Strand samples run from the lip up to the current head, so the whorl only covers
                // distance already travelled.
                float uu = u * i / (PATH_POINTS - 1);
                Vec3 p = pathAt(uu);
                Vec3[] frame = frameOf(tangentAt(uu));
                double a = spin + uu * STRAND_TURNS * Math.PI * 2D;
                // The radius widens from 35% at the lip to full at the head, so the trail tapers
                // behind the word.
                double r = size * 0.9D * (0.35D + 0.65D * (i / (double) (PATH_POINTS - 1)));
                pts[i] = p.add(frame[0].scale(Math.cos(a) * r)).add(frame[1].scale(Math.sin(a) * r));
            }
            FxGeometry.ribbon(buf, cam, left, up, pts, (float) (reach() * 0.010D), (float) (reach() * 0.020D),
                HUSH, GLASS_RIM, 0.10F * fade, 0.32F * fade);
        }
    }

    /** The word landing at the ear: two rings that widen as the flash fades. */
    private void drawArrival(VertexConsumer buf, Vec3 cam, float ticks) {
        if (open <= 0.03F) {
            return;
        }
        Vec3 at = ear();
        // Ring size grows as the flash decays: 0.45 half-widths at open=1, up to 1.55 as it goes
        // out.
        float size = (float) (victimHalf() * (0.45D + (1F - open) * 1.10D));
        FxGeometry.ringDir(buf, cam, at.x, at.y, at.z, dir, size, (float) (reach() * 0.035D), GLASS_RIM,
            0.32F * open * fade, 22);
        FxGeometry.ringDir(buf, cam, at.x, at.y, at.z, dir, size * 0.55F, (float) (reach() * 0.020D), FOCUS,
            0.22F * open * fade, 16);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float ticks) {
        if (fade <= 0.03F) {
            return;
        }
        // A soft dark band around the word while it is in flight.
        if (ticks > releaseAt && !told) {
            float u = flight(ticks);
            Vec3 head = pathAt(u);
            FxGeometry.sphereBand(fog, cam, head, tangentAt(u), (float) (reach() * 0.085D), -1.5708F, 1.5708F,
                2, 10, GLASS, HUSH, 0.16F * fade, 0.10F * fade);
        }
        // The stain on the ground spreads and darkens with the slack.
        float s = slack(ticks);
        // The stain needs both rings laid. The test on stainIn alone is enough because layStain
        // assigns both together.
        if (stainIn == null || s <= 0.05F) {
            return;
        }
        float alpha = 0.16F * s * fade;
        if (alpha <= 0.02F) {
            return;
        }
        // Points i and i+1 span each segment. Because the ring is closed, STAIN_POINTS - 1 quads
        // cover it fully.
        for (int i = 0; i + 1 < STAIN_POINTS; i++) {
            Vec3 a0 = stainIn[i], a1 = stainIn[i + 1];
            Vec3 b0 = stainOut[i], b1 = stainOut[i + 1];
            // Alpha runs from the inner ring out to zero at the outer ring, so the stain's edge
            // blends away.
            FxGeometry.quadShaded(fog, cam, a0.x, a0.y, a0.z, FOCUS_DIM, alpha, a1.x, a1.y, a1.z, FOCUS_DIM, alpha,
                b1.x, b1.y, b1.z, HUSH, 0F, b0.x, b0.y, b0.z, HUSH, 0F);
        }
    }
}
