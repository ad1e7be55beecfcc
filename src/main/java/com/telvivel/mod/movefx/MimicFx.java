package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <h2>Mimic — a copy that is run, then taken</h2>
 *
 * A translucent double assembles beside the user, throws three strokes that the user
 * repeats with a shrinking lag, is then pulled into the user's hands, and finally
 * collapses into a small mark that settles at the user's chest.
 *
 * <p>Sequence:
 * <ul>
 *   <li><b>appear</b> — the double's shell of staves grows upward from its feet while
 *       motes rise through it.</li>
 *   <li><b>reps</b> — the double swings; the user's copy of each stroke trails behind
 *       by a lag that shrinks every rep, until the last rep syncs with a flash.</li>
 *   <li><b>take</b> — the shell is drawn into the user's hands and fades as a mark forms.</li>
 *   <li><b>sink</b> — the mark moves from the hands to the chest and fades out.</li>
 * </ul>
 */
final class MimicFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int GHOST       = 0xFFB9BFCB; // pale blue-grey envelope (packed ARGB)
    private static final int GHOST_DEEP  = 0xFF5F6775; // dark slate
    private static final int TRACE       = 0xFFD7DCE6; // light grey after-image spark
    private static final int WHITE       = 0xFFF7F9FF; // near-white mote
    private static final int MARK        = 0xFFFFFFFF; // pure white — the held mark

    // ---- beats ----
    private static final int NOMINAL     = 46;
    /**
     * The 46-tick layout is: appear 0..14, reps 14..28, take 28..38, sink 38..46. The constructor
     * rescales all of these to the real duration.
     */
    private static final int APPEAR_N    = 14, REPS_N = 28;   // rep ticks = (REPS_N - APPEAR_N) / 3
    private static final int TAKE_N      = 38;                // take ends, sink begins
    private static final int END_N       = 46;                // sternum → blink
    /**
     * Number of strokes the double throws.
     */
    private static final int REPS = 3;
    /**
     * The lag of each rep, as a fraction of the rep length.
     */
    private static final float[] LAG_FRACTION = {0.55f, 0.28f, 0.00f};

    // ---- body shells ----
    private static final int STAVES        = 9;       // ribs of shell around the double
    private static final int STAVE_POINTS  = 7;
    private static final int SKULL_STAVES  = 5;
    private static final int HOOP_SIDES    = 14;
    private static final int STROKE_POINTS = 7;
    private static final int MARK_SIDES    = 5;
    private static final int MARK_TUBE_SIDES = 4;

    private static final double STAND_OFF = 1.45;     // body-widths the doppelgänger stands beside the user
    private static final double USER_PROBE = 3.0;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    // ---- beats measured off this instance's real duration ----

    private final int appearEnd, repsEnd, takeEnd, endTick;
    private final float repSpan;

    // ---- resolved geometry ----
    private Vec3 userFeet;
    private double userSpan = 1.0, userHeight = 1.4;   // horizontal span / vertical height
    private double ghostSpan = 1.0, ghostHeight = 1.4;
    private Vec3 ghostFeet;

    // ---- per-tick state ----
    private float syncFlash;    // bright sync pop on the final rep
    private float takeFlash;    // bright pop on the take
    private float sinkFlash;    // sternum-sink flash
    private int rungRep = -1;
    private boolean synced, tookGhost;

    MimicFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        appearEnd = beat(APPEAR_N);
        // Each later beat is forced at least a few ticks past the one before, so a short duration
        // cannot collapse a phase to zero length. For example, the reps always get at least 9
        // ticks.
        repsEnd   = Math.max(appearEnd + 9, beat(REPS_N));
        takeEnd   = Math.max(repsEnd + 3, beat(TAKE_N));
        endTick   = Math.max(takeEnd + 4, beat(END_N));
        // One rep is a third of the reps phase, never under 3 ticks. Example: appearEnd 14 and
        // repsEnd 28 give 14 / 3 ≈ 4.67 ticks per rep.
        repSpan   = Math.max(3f, (repsEnd - appearEnd) / (float) REPS);
    }

    private int beat(int nominal) {
        // Scales a beat written for a 46-tick run to this instance's duration, never below tick 1.
        // Example: with duration 23, beat(14) = round(14 * 23 / 46) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    // ---------------------------------------------------------------------
    // Resolve the user "inside" the source box and lay out the doppelgänger
    // ---------------------------------------------------------------------

    private void findUser() {
        ClientLevel level = Minecraft.getInstance().level;
        Entity foe = targetEntity();
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        if (level != null) {
            // The user is the closest non-player living entity whose box (slightly inflated)
            // contains the source; the target itself is never picked.
            AABB probe = new AABB(source.subtract(USER_PROBE, USER_PROBE, USER_PROBE),
                    source.add(USER_PROBE, USER_PROBE, USER_PROBE));
            for (Entity e : level.getEntities((Entity) null, probe)) {
                // Players and the struck target are skipped, so the user is never the target
                // itself or another player.
                if (e.isRemoved() || e == foe || !(e instanceof LivingEntity) || e instanceof Player) {
                    continue;
                }
                // A 0.75 inflate accepts a source that sits just outside the user's box, such as a
                // point in front of the face.
                if (!drawnBox(e).inflate(0.75).contains(source)) continue;
                double d = drawnBox(e).getCenter().distanceToSqr(source);
                if (d < bestD) {
                    bestD = d;
                    best = e;
                }
            }
        }
        if (best != null) {
            AABB b = drawnBox(best);
            userFeet = new Vec3(b.getCenter().x, b.minY, b.getCenter().z);
            userSpan = Math.max(0.8, Math.max(b.getXsize(), b.getZsize()));
            userHeight = Math.max(0.8, b.getYsize());
        } else {
            // No user resolved: size the user from the target box and hang it below the source.
            userHeight = Math.max(0.8, targetBox.getYsize());
            userSpan = Math.max(0.8, targetBox.getSize());
            // With no user found, the source is taken to be at 72% of the user's height, so the
            // feet are hung that far below it.
            userFeet = new Vec3(source.x, source.y - userHeight * 0.72, source.z);
        }
        ghostSpan = Math.max(0.8, Math.max(targetBox.getXsize(), targetBox.getZsize()));
        ghostHeight = Math.max(0.8, targetBox.getYsize());
        // The doppelgänger stands at the user's SIDE, clear of the user's body.
        ghostFeet = userFeet.add(side().scale(userSpan * STAND_OFF + ghostSpan * 0.5));
    }

    /**
     * Horizontal unit vector perpendicular to the strike, pointing to the doppelgänger's side.
     */
    private Vec3 side() {
        Vec3 s = new Vec3(-dir.z, 0, dir.x);
        // If the strike direction is vertical or zero, the perpendicular collapses to zero length.
        // +X is used instead so normalize never divides by zero.
        return s.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    // ---------------------------------------------------------------------
    // Timing — the mimic swing and its lag
    // ---------------------------------------------------------------------

    private int rep(float a) {
        if (a <= appearEnd) return -1;
        // Caps the rep at REPS - 1, so ticks that floating-point rounding pushes past the third
        // span still count as the last rep, not a fourth.
        return Math.min(REPS - 1, (int) ((a - appearEnd) / repSpan));
    }

    /**
     * Progress 0..1 through the current rep's swing; 1 once the reps are over.
     */
    private float swing(float a) {
        if (a <= appearEnd) return 0f;
        // Wraps progress within the current span. Once the reps are over it is pinned at 1, so a
        // stroke drawn after repsEnd shows fully swept instead of restarting.
        float k = ((a - appearEnd) % repSpan) / repSpan;
        return a >= repsEnd ? 1f : k;
    }

    /**
     * How many ticks the user's copy trails the doppelgänger's stroke on the current rep.
     */
    private float lag(float a) {
        return lagOf(rep(a));
    }

    private float lagOf(int rep) {
        // Indices below 0 map to the first lag and indices above the table map to the last, so a
        // lag computed before the reps or after them never indexes out of bounds.
        return repSpan * LAG_FRACTION[rep < 0 ? 0 : Math.min(LAG_FRACTION.length - 1, rep)];
    }

    /**
     * 0 until the reps end, then easing up to 1 over the take beat.
     */
    private float taken(float a) {
        if (a <= repsEnd) return 0f;
        float k = clamp01((a - repsEnd) / Math.max(1, takeEnd - repsEnd));
        // Smoothstep (3k² - 2k³) gives zero slope at both ends. The shell starts and finishes its
        // pull-in gently.
        return k * k * (3f - 2f * k);
    }

    // ---------------------------------------------------------------------
    // Geometry — doppelgänger shell, its strokes, and the held mark
    // ---------------------------------------------------------------------

    /**
     * The user's sternum — where the mark settles during the sink.
     */
    private Vec3 chest() {
        return userFeet.add(0, userHeight * 0.58, 0).add(dir.scale(userSpan * 0.30));
    }

    /**
     * The point in front of the user's chest where the shell is drawn in and the mark forms.
     */
    private Vec3 hands() {
        return orbAnchor(chest().add(dir.scale(userSpan * 0.15)));
    }

    /**
     * Where the mark sits for this tick: over the hands through the take, then easing to the
     * sternum during the sink.
     */
    private Vec3 markAt(float a) {
        Vec3 held = hands();
        if (a <= takeEnd) return held;
        // The sink ends two ticks before endTick, so the mark is already on the chest before the
        // effect finishes. The Math.max(1, …) guards against a zero divisor.
        float k = clamp01((a - takeEnd) / Math.max(1, (endTick - 2) - takeEnd));
        // Squaring k makes the move start slowly and speed up into the chest.
        return held.lerp(chest(), k * k);
    }

    /**
     * One vertical stave of the doppelgänger shell: a line of points from feet to crown,
     * pulled toward the hands as {@link #taken} rises.
     */
    private Vec3[] stave(int idx, float a) {
        double theta = (Math.PI * 2.0 / STAVES) * idx + a * 0.012; // the shell slowly turns
        Vec3 base = ghostFeet.add(0, 0.03, 0);
        float haul = taken(a);
        Vec3 mark = hands();
        Vec3[] pts = new Vec3[STAVE_POINTS];
        for (int i = 0; i < STAVE_POINTS; i++) {
            double t = i / (double) (STAVE_POINTS - 1);          // 0 feet → 1 crown
            // The radius swells toward the middle and narrows again near the top.
            double girth = 0.3 + 0.7 * Math.sin(Math.min(Math.PI, t * 2.35));
            double rad = ghostSpan * 0.46 * girth;
            double breathe = 1.0 + 0.045 * Math.sin(a * 0.14 + idx + t * 3.1);
            Vec3 shell = base.add(Math.cos(theta) * rad * breathe,
                    ghostHeight * t,
                    Math.sin(theta) * rad * breathe);
            // Upper points are pulled harder (up to the full haul at the crown, 45% at the feet),
            // so the shell is drawn in top first.
            pts[i] = haul <= 0f ? shell : shell.lerp(mark, haul * (0.45 + 0.55 * t));
        }
        return pts;
    }

    private Vec3 ghostShoulder(float a) {
        return ghostFeet.add(side().scale(ghostSpan * 0.30))
                .add(0, ghostHeight * 0.74, 0)
                .add(0, taken(a) * 0.20, 0); // shoulder drifts up during the take
    }

    private Vec3 userShoulder() {
        return userFeet.add(0, userHeight * 0.7, 0).add(dir.scale(userSpan * 0.55))
                .add(side().scale(userSpan * 0.30));
    }

    /**
     * A stroke: the path a hand sweeps from the shoulder at swing progress {@code k},
     * arcing from behind round to the side, sagging in the middle and kept above the feet.
     * Used for the ghost (leading) and for the user's lagged copy.
     */
    private Vec3[] gesture(Vec3 shoulder, double span, float k, float a, double feetY) {
        // The point count grows with swing progress but never drops below 2, because a ribbon
        // needs two ends. Example: k = 0.5 gives (int)(3.5) + 1 = 4 points.
        int points = Math.max(2, (int) (STROKE_POINTS * Math.max(0.1f, k)) + 1);
        Vec3[] pts = new Vec3[points];
        Vec3 out = side();
        for (int i = 0; i < points; i++) {
            double t = (i / (double) (points - 1)) * k;          // 0 at shoulder → k at the head
            // The arc sweeps from -1.15 to +1.15 radians as t goes 0→1, so a full swing crosses
            // the strike axis from behind one side to the other.
            double arc = -1.15 + 2.3 * t;                        // sweep angle across the arc
            double lift = Math.sin(t * Math.PI) * span * 0.28;   // sag through the swing
            Vec3 p = shoulder.add(limb(arc, out).scale(span * (0.3 + 0.7 * t)))
                    .add(0, -lift + Math.sin(a * 0.2 + i) * span * 0.015, 0);
            // Each point is clamped 0.12 above the feet so the sag never buries the stroke in the
            // ground.
            pts[i] = new Vec3(p.x, Math.max(feetY + 0.12, p.y), p.z);
        }
        return pts;
    }

    /**
     * Direction of the swing at angle {@code arc}: along the strike axis at 0, toward {@code out} at π/2.
     */
    private Vec3 limb(double arc, Vec3 out) {
        return dir.scale(Math.cos(arc)).add(out.scale(Math.sin(arc)));
    }

    // ---------------------------------------------------------------------
    // Tick: appear, mirror, take, sink
    // ---------------------------------------------------------------------

    @Override
    protected void onTick() {
        // userFeet stays null until the first tick, and renderCore skips drawing until then. All
        // the geometry is resolved once and held for the rest of the effect.
        if (userFeet == null) {
            findUser();
            channelSelf(takeEnd);
            sound(ghostFeet, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.5f, 1.35f);
            sound(ghostFeet, SoundEvents.GLASS_PLACE, 0.35f, 1.75f);
            traumaNear(0.05f, 14);
        }
        // The flashes decay geometrically each tick. A pop set to 1 falls below the 0.03 draw
        // threshold after about 20 ticks for syncFlash.
        syncFlash *= 0.84f;
        takeFlash *= 0.86f;
        sinkFlash *= 0.86f;

        if (age <= appearEnd) {
            appearAct();
        } else if (age <= repsEnd) {
            repsAct();
        } else if (age <= takeEnd) {
            takeAct();
        } else {
            sinkAct();
        }
    }

    private void appearAct() {
        float k = age / (float) appearEnd;
        // Motes rising at random points around the shell, reaching higher as it assembles.
        if (age % 3 == 0) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = ghostFeet.add(Math.cos(ang) * ghostSpan * 0.45, ghostHeight * k * rnd.nextDouble(),
                    Math.sin(ang) * ghostSpan * 0.45);
            mote(at, new Vec3(0, 0.035, 0).add(jitter(0.012)), 12 + rnd.nextInt(6), 0.040f, GHOST, TRACE, -0.001f, 0.96f);
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.15f + k * 0.55f);
        }
        if (age == appearEnd) {
            sound(ghostFeet, SoundEvents.GLASS_PLACE, 0.35f, 1.65f); // the double is whole
            sound(ghostFeet, SoundEvents.NOTE_BLOCK_BELL.value(), 0.32f, 1.45f);
        }
    }

    private void repsAct() {
        int rep = rep(age);
        float k = swing(age);

        // Start of each rep: the ghost's stroke sounds and the user's own motion follows.
        if (rep > rungRep) {
            rungRep = rep;
            Vec3 impact = ghostShoulder(age);
            sound(impact, SoundEvents.WOOL_HIT, 0.3f, 1.15f + rep * 0.18f);
            sound(impact, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.35f + rep * 0.2f);
            thrustSelf(lagOf(rep));
            swaySelf(1, Math.max(4f, repSpan));
        }
        if (age % 2 == 0) {
            Vec3[] s = gesture(ghostShoulder(age), ghostSpan * 0.95, Math.max(0.12f, k), age, ghostFeet.y);
            Vec3 tip = s[s.length - 1]; // sparks trail from the stroke's tip
            mote(tip.add(jitter(0.06)), jitter(0.02), 8, 0.038f, TRACE, GHOST, 0f, 0.93f);
        }
        // On the final rep, past mid-swing, the two strokes sync once.
        if (!synced && rep == REPS - 1 && k > 0.55f) {
            synced = true;
            syncFlash = 1f;
            Vec3 at = userShoulder().lerp(ghostShoulder(age), 0.5);
            sound(at, SoundEvents.NOTE_BLOCK_BANJO.value(), 0.5f, 1.0f);
            // The identical banjo call is played twice on the same tick.
            sound(at, SoundEvents.NOTE_BLOCK_BANJO.value(), 0.5f, 1.0f);
            sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.55f);
            traumaNear(0.09f, 18);
            for (int i = 0; i < 12; i++) {
                mote(at.add(jitter(0.28)), jitter(0.07), 12 + rnd.nextInt(6), 0.045f, WHITE, TRACE, -0.002f, 0.94f);
            }
        }
    }

    private void takeAct() {
        // One-shot at the first take tick. The cupSelf below is a weaker hold that is repeated
        // every tick of the take.
        if (!tookGhost) {
            tookGhost = true;
            takeFlash = 1f;
            cupSelf(1.0f);
            Vec3 at = hands();
            sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.45f, 1.85f); // the copy leaving its body
            sound(at, SoundEvents.ITEM_PICKUP, 0.55f, 1.25f);         // ...and being caught
            sound(at, SoundEvents.GLASS_PLACE, 0.4f, 1.8f);
            traumaNear(0.10f, 16);
        }
        cupSelf(0.9f);
        // Motes streaming from random points on the shell into the hands.
        if (age % 2 == 0) {
            Vec3[] s = stave(rnd.nextInt(STAVES), age);
            Vec3 at = s[rnd.nextInt(s.length)];
            mote(at, hands().subtract(at).normalize().scale(0.10 + rnd.nextDouble() * 0.06),
                    9, 0.040f, GHOST, WHITE, 0f, 0.95f);
        }
        if (age % 4 == 0) {
            sound(hands(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.6f + rnd.nextFloat() * 0.3f);
        }
    }

    private void sinkAct() {
        // The sink burst fires only on the first sink tick, since sinkAct starts at takeEnd + 1.
        if (age == takeEnd + 1) {
            sinkFlash = 1f;
            gatherSelf(0.9f);
            sound(markAt(age), SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 1.05f);
            sound(markAt(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 0.95f);
            traumaNear(0.06f, 14);
        }
        gatherSelf(0.5f);
        // motes drifting with the mark toward the sternum
        if (age % 3 == 0) {
            Vec3 at = markAt(age);
            // at - chest scaled by a negative amount points toward the chest. If the mark already
            // sits on the chest, normalize yields zero.
            mote(at.add(jitter(0.2)), at.subtract(chest()).normalize().scale(-0.05), 10, 0.038f, WHITE, MARK, 0f, 0.95f);
        }
    }

    // ---------------------------------------------------------------------
    // Client draw
    // ---------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        if (userFeet == null) return;
        drawGhost(buffer, cam, camLeft, camUp, age);
        drawStrokes(buffer, cam, camLeft, camUp, age);
        drawMark(buffer, cam, camLeft, camUp, age);
    }

    private void drawGhost(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
        float stand = clamp01(a / appearEnd);            // the assemble
        float haul = taken(a);                           // being drawn in
        float alpha = stand * (1f - haul) * fade;        // the shell thins as it is taken
        if (alpha <= 0.02f) {
            return;
        }
        float rib = (float) (ghostSpan * 0.035);

        // Body shell: staves running feet→crown, growing upward as the double assembles;
        // each segment shades from dark slate to pale blue-grey.
        for (int s = 0; s < STAVES; s++) {
            Vec3[] pts = stave(s, a);
            // At least one segment is always drawn. keep never exceeds STAVE_POINTS - 1, so pts[j
            // + 1] stays in range.
            int keep = Math.max(1, (int) Math.ceil((STAVE_POINTS - 1) * stand));
            for (int j = 0; j < keep; j++) {
                FxGeometry.cylinder(buffer, cam, pts[j], pts[j + 1], rib, rib * 0.75f, 4,
                        GHOST_DEEP, GHOST, 0.55f * alpha, 0.45f * alpha);
            }
        }

        // The head only shows once the double is mostly there.
        if (stand > 0.6f) {
            // Ring around its head — drawn toward the hands and shrunk during the take.
            Vec3[] hoop = new Vec3[HOOP_SIDES + 1];
            double skull = ghostSpan * 0.40 * (1f - haul * 0.8f);
            Vec3 head = ghostFeet.add(0, ghostHeight * 0.78, 0).lerp(hands(), haul);
            for (int i = 0; i <= HOOP_SIDES; i++) {
                double th = (i / (double) HOOP_SIDES) * Math.PI * 2.0 + a * 0.05;
                hoop[i] = head.add(Math.cos(th) * skull, 0, Math.sin(th) * skull);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, hoop, rib * 1.6f, rib * 1.6f, GHOST, TRACE, 0.5f * alpha, 0.3f * alpha);
            // Rays from around the ring up to a crown point above the head.
            Vec3 crown = head.add(0, ghostHeight * 0.16 * (1f - haul), 0);
            for (int i = 0; i < SKULL_STAVES; i++) {
                double th = (i / (double) SKULL_STAVES) * Math.PI * 2.0 + a * 0.05;
                Vec3 out = new Vec3(Math.cos(th), 0, Math.sin(th)).scale(ghostSpan * 0.22 * (1f - haul));
                FxGeometry.cylinder(buffer, cam, head.add(out), crown, rib * 0.8f, rib * 0.3f, 4,
                        GHOST, TRACE, 0.45f * alpha, 0.25f * alpha);
            }
        }

        // The ghost's arm, following the current swing.
        if (stand >= 1f && haul < 0.5f) {
            Vec3[] s = gesture(ghostShoulder(a), ghostSpan * 0.95, Math.max(0.08f, swing(a)), a, ghostFeet.y);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, s, (float) (ghostSpan * 0.11), (float) (ghostSpan * 0.05),
                    GHOST_DEEP, GHOST, 0.7f * alpha, 0.35f * alpha);
        }
    }

    private void drawStrokes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
        if (a <= appearEnd || a > takeEnd) return;
        float alpha = (1f - taken(a)) * fade;            // strokes fade out during the take
        if (alpha <= 0.02f) return;
        float k = swing(a);

        // The ghost's leading stroke.
        Vec3[] lead = gesture(ghostShoulder(a), ghostSpan * 0.95, Math.max(0.08f, k), a, ghostFeet.y);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, lead, (float) (ghostSpan * 0.05), (float) (ghostSpan * 0.16),
                GHOST_DEEP, TRACE, 0.10f * alpha, 0.65f * alpha);

        // The user's copy of it — the same swing, started late by the current rep's lag.
        float catchUp = swing(a - lag(a));
        // The copy is drawn only once its lagged time is inside the reps. The 0.04 floor skips
        // degenerate strokes, and gesture guarantees at least 2 points, so copy.length - 2 is
        // valid.
        if (a - lag(a) > appearEnd && catchUp > 0.04f) {
            Vec3[] copy = gesture(userShoulder(), userSpan * 0.95, catchUp, a, userFeet.y);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, copy, (float) (userSpan * 0.04), (float) (userSpan * 0.14),
                    TRACE, WHITE, 0.10f * alpha, 0.8f * alpha);
            // A bright shard at the tip of the copied stroke.
            FxGeometry.shard(buffer, cam, copy[copy.length - 2], copy[copy.length - 1], (float) (userSpan * 0.06),
                    WHITE, MARK, 0.85f * alpha);
            // A link between the two stroke tips once they have synced.
            if (synced) {
                FxGeometry.cylinder(buffer, cam, copy[copy.length - 1], lead[lead.length - 1], (float) (userSpan * 0.03),
                        (float) (userSpan * 0.03), 4, WHITE, MARK, 0.55f * alpha * (0.4f + 0.6f * syncFlash),
                        0.55f * alpha * (0.4f + 0.6f * syncFlash));
            }
        }

        // Sync pop: an expanding ring and a star burst between the ghost's stroke tip and the user.
        if (syncFlash > 0.03f) {
            Vec3 mid = lead[lead.length - 1].lerp(userShoulder(), 0.5);
            // The ring grows from 0.35 to 1.55 user spans as syncFlash decays toward 0, while its
            // alpha fades with it.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mid, (float) (userSpan * (0.35 + 1.2 * (1f - syncFlash))),
                    (float) (userSpan * 0.06), WHITE, 0.6f * syncFlash * fade, 22);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z, 0.28f * syncFlash, 0.08f, 5,
                    WHITE, MARK, 0.28f * syncFlash * fade, a * 0.22f);
        }
    }

    private void drawMark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float a) {
        if (a <= repsEnd) return;
        float form = clamp01((a - repsEnd) / Math.max(1, takeEnd - repsEnd));       // ghost → mark
        float sink = a <= takeEnd ? 0f : clamp01((a - takeEnd) / Math.max(1, (endTick - 2) - takeEnd));
        float alpha = form * (1f - sink) * fade;
        if (alpha <= 0.02f) return;
        Vec3 at = markAt(a);
        // The mark reaches 0.2 user spans when fully formed, and shrinks to 30% of that by the end
        // of the sink.
        float r = (float) (userSpan * 0.2 * form * (1f - sink * 0.7f));
        Vec3 L = new Vec3(camLeft.x, camLeft.y, camLeft.z);
        Vec3 U = new Vec3(camUp.x, camUp.y, camUp.z);
        double rot = a * 0.09;

        // The mark itself: a rotating camera-facing pentagon.
        Vec3 prev = MoveFxDraw.onRing(at, L, U, r, rot);
        for (int i = 1; i <= MARK_SIDES; i++) {
            Vec3 next = MoveFxDraw.onRing(at, L, U, r, rot + (Math.PI * 2.0 / MARK_SIDES) * i);
            FxGeometry.cylinder(buffer, cam, prev, next, r * 0.13f, r * 0.13f, MARK_TUBE_SIDES, WHITE, MARK, 0.9f * alpha, 0.9f * alpha);
            // Spokes from the centre to each corner.
            FxGeometry.cylinder(buffer, cam, at, next, r * 0.07f, r * 0.07f, MARK_TUBE_SIDES, MARK, WHITE, 0.45f * alpha, 0.25f * alpha);
            prev = next;
        }
        // Soft glow behind the lines.
        FxGeometry.disc(buffer, cam, at, at.subtract(cam).lengthSqr() < 1e-6 ? UP : at.subtract(cam),
                r * 0.45f, 10, MARK, WHITE, 0.85f * alpha, 0f);
        // A pulsing halo around the mark.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * (1.7f + 0.3f * (float) Math.sin(a * 0.2)), r * 0.1f,
                WHITE, 0.45f * alpha, 18);

        // Take pop: an expanding ring as the mark forms.
        if (takeFlash > 0.03f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * (2.0f + 5f * (1f - takeFlash)), r * 0.16f,
                    WHITE, 0.5f * takeFlash * fade, 20);
        }
        // Sink flash: streaks fanning out from the mark and a star burst.
        if (sinkFlash > 0.03f) {
            float t = (1f - sinkFlash);
            for (int i = 0; i < 5; i++) { // streaks pushing outward and fading as they leave
                double th = rot + (Math.PI * 2.0 / 5) * i + 0.6;
                Vec3 from = MoveFxDraw.onRing(at, L, U, r * (1.1f + t * 1.0f), th);
                Vec3 to = MoveFxDraw.onRing(at, L, U, r * (2.1f + t * 3.4f), th);
                FxGeometry.cylinder(buffer, cam, from, to, r * 0.11f, 0f, 4, WHITE, MARK,
                        0.65f * sinkFlash * fade, 0f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.24f, 0.07f, 6, WHITE, MARK,
                    0.28f * sinkFlash * fade, a * 0.3f);
        }
    }

}
