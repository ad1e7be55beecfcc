package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Aromatic Mist</b> — a soft pink fog is breathed out of the caster and lays a wandering trail of
 * seed-puffs along the ground up to the target. At {@link #standTick} a ring is planted under the target
 * and a net of bowed strands rises around it; at {@link #guardTick} a bright band crawls up the strands,
 * and after {@link #hangTick} the net shortens and fades while the trail sheds a few last motes.
 * {@code renderDark} draws the fog discs and strand ribbons; the core pass draws the tread rims, the strand
 * light, the travelling band and the ground ring.
 */
final class AromaticMistFx extends AbstractMoveFx {

    // --- Palette.
    /** Main pink: strand light, tread rims, ground ring. */
    private static final int PINK = 0xFFFF9AD5;
    /** The live band segment on the strands (hot pink). */
    private static final int HOT = 0xFFFF4FB0;
    /** The impact flash + the bright core of the band (near-white). */
    private static final int WHITE = 0xFFFFF4FA;
    /** The mist itself: fog discs, strand fog, puffs (pale lavender). */
    private static final int CLOUD = 0xFFF2D0E6;

    // --- Sequencing on the authored 52-tick beat: breath → creep → stand → guard → hang.
    /** Tick the breath ends. */
    private static final int NOMINAL_BREATH_N = 8;
    /** Tick the seed train starts running toward the victim's feet. */
    private static final int NOMINAL_CREEP_N = 8;
    /** Ticks between successive seed-puffs down the creep track. */
    private static final int NOMINAL_CREEP_STEP_N = 2;
    /** Tick the ring is planted under the target and the strand net starts to rise. */
    private static final int NOMINAL_STAND_N = 34;

    /** Ticks the strands climb from stem to full net (lagged per strand so it rolls, not pops). */
    private static final int STAND_RISE_N = 6;
    /** Tick the guard band starts to crawl the strands. */
    private static final int NOMINAL_GUARD_N = 40;
    /** Ticks the band takes to crawl the strands once. */
    private static final int GUARD_TRAVEL_N = 8;
    /** Tick the net starts to let go. */
    private static final int NOMINAL_HANG_N = 46;
    // --- The net itself.
    /** Seed-puffs laid along the creep track. */
    private static final int TREADS = 13;
    /** Tether strands rising around the target. */
    private static final int STRANDS = 9;
    /** Ribbon joints per strand (root → crown — the bow sags through the middle ones). */
    private static final int STRAND_JOINTS = 7;
    /** Points on the ground ring under the target. */
    private static final int RING_POINTS = 18;
    // --- Placement of the seed track.
    /** Tread radius as a fraction of the creep step. */
    private static final double TREAD_SPREAD = 0.8;
    /** Lateral wander of each tread, as a fraction of the creep step. */
    private static final double TREAD_WANDER = 0.55;
    /** Ticks a tread takes to open up. */
    private static final float TREAD_OPEN = 4.0f;
    // --- Strand geometry: each strand rises to just above the target and bows sideways mid-span.
    /** Ring clearance past the target's footprint (× the reach). */
    private static final double STRAND_CLEAR = 0.26;
    /** Lateral bow amplitude (× the reach) — strands belly outward, not rigidly vertical. */
    private static final double STRAND_BELLY = 0.22;
    /** Hard cap on strand height (× the reach) so huge models don’t draw cartoon spires. */
    private static final double STRAND_CAP = 1.9;
    /** Idle/breath sine sway (× the reach) so the net never stands perfectly still. */
    private static final double STRAND_WOBBLE = 0.055;
    /** World up axis, the normal of the ground discs. */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A seed-puff laid on the creep track: where it sits, how wide it is, when it was laid. */
    private static final class Tread {
        Vec3 at;
        float radius;
        int litAt;
        double phase;
    }

    private final List<Tread> treads = new ArrayList<>();
    /** Strand roots (planted at the stand beat) and each strand's angle, sway phase and rise lag. */
    private final Vec3[] strandRoot = new Vec3[STRANDS];
    private final double[] strandLon = new double[STRANDS];
    private final double[] strandPhase = new double[STRANDS];
    private final float[] strandLag = new float[STRANDS];
    /** The ground ring under the net (pink, with a white arc chasing around). */
    private final Vec3[] ring = new Vec3[RING_POINTS];

    private float standFlash;
    private float guardFlash;

    // Cached per time value, shared by the tick and both render passes.
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoReach;
    private double memoRadius;
    private Vec3 memoGround; // floor point under the victim’s centre

    private final int breathEnd; // nominal 8 — end of the breath
    private final int creepStart; // nominal 8 — first seed leaves
    private final int creepStep; // nominal 2 — per-seed interval
    private final int standTick; // nominal 34 — ribbons rise
    private final float standRise; // nominal 6 — ribbon climb
    private final int guardTick; // nominal 40 — the band starts
    private final float guardTravel; // nominal 8 — band crawl
    private final int hangTick; // nominal 46 — the net lets go

    AromaticMistFx(Vec3 src, Entity tgt, Vec3 fb, float scale, int dur) {
        super(src, tgt, fb, scale, dur);
        // Every cue is clamped so a short duration still plays each phase in order. With duration
        // 52 this gives breath 8, creep 8, step 2, stand 34, rise 6, guard 40, travel 8, hang 46,
        // the same as the nominal beat.
        breathEnd = Math.max(2, Math.min(beat(NOMINAL_BREATH_N), duration / 5));
        creepStart = Math.max(2, Math.min(beat(NOMINAL_CREEP_N), duration / 5));
        // At least one tick per tread, so room / TREADS below is never 0. The 12 keeps space after
        // the creep for the stand and the later phases.
        int room = Math.max(TREADS, duration - creepStart - 12);
        creepStep = Math.max(1, Math.min(beat(NOMINAL_CREEP_STEP_N), room / TREADS));
        int creepEnd = creepStart + creepStep * TREADS; // last seed touches down here
        // The stand never comes before the last seed lands, and it stays at least 6 ticks before
        // the end.
        standTick = Math.min(duration - 6, Math.max(creepEnd, beat(NOMINAL_STAND_N)));
        standRise = Math.max(2.0f, Math.min(beat(STAND_RISE_N), duration - standTick - 3));
        // The guard and hang cues each come at least 2 ticks after the one before. The min against
        // the duration wins when they clash, so very short durations can squeeze these gaps.
        guardTick = Math.min(duration - 4, Math.max(standTick + 2, beat(NOMINAL_GUARD_N)));
        guardTravel = Math.max(3.0f, Math.min(beat(GUARD_TRAVEL_N), duration - guardTick - 2));
        hangTick = Math.min(duration - 1, Math.max(guardTick + 2, beat(NOMINAL_HANG_N)));
        // Nine strands spread evenly around the target with some jitter, each on its own sway phase and
        // rise lag so the net rolls into place instead of erecting in lockstep.
        for (int s = 0; s < STRANDS; s++) {
            // Jitter is ±0.175 rad around the even spacing of 2π/9 (about 0.70 rad), so
            // neighbouring strands never swap order.
            strandLon[s] = (Math.PI * 2 / STRANDS) * s + (rnd.nextDouble() - 0.5) * 0.7 * 0.5;
            strandPhase[s] = rnd.nextDouble() * Math.PI * 2;
            // Lag is kept below 0.3. stood() divides by 1 - 0.3 so that even the most-lagged
            // strand reaches full height at standTick + standRise.
            strandLag[s] = (float) (rnd.nextDouble() * 0.3);
        }
    }

    /** Scales a tick count on the nominal 52-tick beat to the resolved {@link #duration}. */
    private int beat(int nominalTicks) {
        // Maps a tick on the 52-tick authored beat (NOMINAL_HANG_N + 6) onto the real duration,
        // rounded and never below 1. With duration 26, beat(34) is round(17.0) = 17; with duration
        // 104 it is 68.
        return Math.max(1, Math.round(nominalTicks * duration / (float) (NOMINAL_HANG_N + 6)));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    /** Smoothstep so appearances ease in and out instead of wiping on. */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    /** Resolve the target box, reach, ring radius and ground point once per time value, shared by the tick
     * and both render passes. The posed box is preferred over the logical one when available. */
    private void frameAt(float t) {
        // memoT starts as NaN, which equals nothing, so the first call always resolves. Later
        // calls with the same t reuse the cached box for the tick and both render passes.
        if (t == memoT) {
            return;
        }
        memoT = t;
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : targetBox;
        // Reach is the largest box dimension. All strand and ring sizes scale with it, so a wide,
        // flat target gets a net as big as a tall one.
        memoReach = Math.max(memoBox.getYsize(), Math.max(memoBox.getXsize(), memoBox.getZsize()));
        // Half the wider footprint side plus STRAND_CLEAR × reach. For a 0.6 × 1.8 × 0.6 box: 0.3
        // + 1.8 × 0.26 = 0.768.
        memoRadius = Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5 + memoReach * STRAND_CLEAR;
        memoGround = groundAt(targetCenter.x, targetCenter.z);
    }

    /** Cue of the {@code i}-th seed-puff down the creep track. */
    private int treadTick(int i) {
        return creepStart + creepStep * i;
    }

    /** Lay seed {@code i} on the creep line toward the victim, wandering laterally off the line. */
    private void layTread(int i) {
        Vec3 from = casterGround();
        Vec3 to = memoGround;
        // k runs from 1/13 up to 1, so seed 12 sits on the ground point under the target and none
        // sit on the caster.
        double k = (i + 1) / (double) TREADS; // the last seed lands under the feet
        Vec3 line = to.subtract(from);
        Vec3 flat = new Vec3(line.x, 0, line.z);
        // Wander sideways, perpendicular to the flattened travel line, so the seed-train serpentines.
        Vec3 side = flat.lengthSqr() > 1.0e-6 ? new Vec3(-flat.z, 0, flat.x).normalize() : new Vec3(0, 0, 1);
        // Floor of 0.12 × reach, so on a very short track the treads still have a visible size and
        // wander.
        double spanTravel = Math.max(memoReach * 0.12, flat.length() / TREADS);
        double wander = (rnd.nextDouble() - 0.5) * 2 * spanTravel * TREAD_WANDER;
        double x = from.x + line.x * k + side.x * wander;
        double z = from.z + line.z * k + side.z * wander;
        Tread tr = new Tread();
        tr.at = groundAt(x, z).add(0, 0.03, 0);
        tr.radius = (float) (spanTravel * TREAD_SPREAD);
        // Stamped with the current age. The render fades ease in from here, not from the tread's
        // cue.
        tr.litAt = age;
        tr.phase = rnd.nextDouble() * Math.PI * 2;
        treads.add(tr);
    }

    /** Tread strength: eases in after it is laid, then holds between 0.30 and 0.85, fading toward the low
     * end once the net lets go. */
    private float treadAlpha(Tread tr, float t) {
        float in = ease((t - tr.litAt) / TREAD_OPEN);
        // The divisor is at least 4, so this never divides by zero even when hangTick lands on the
        // last tick.
        float out = t < hangTick ? 1.0f : clamp01(1.0f - (t - hangTick) / Math.max(4, duration - hangTick));
        // Before the hang the alpha rises to 0.85. After the hang it sinks toward 0.30 but never
        // reaches zero.
        return in * (0.30f + 0.55f * out);
    }

    /** Plant the ground ring under the victim and the nine strand roots on it.
     * Called ONCE at {@code standTick} — the net rises from a FIXED footprint. */
    private void plant() {
        // Uses the ground point cached for this tick. The footprint stays fixed afterwards even if
        // the target moves.
        Vec3 g = memoGround;
        double r = memoRadius;
        for (int i = 0; i < RING_POINTS; i++) {
            double a = Math.PI * 2 / RING_POINTS * i;
            ring[i] = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r).add(0, 0.03, 0);
        }
        for (int s = 0; s < STRANDS; s++) {
            double a = strandLon[s];
            strandRoot[s] = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r).add(0, 0.02, 0);
        }
    }

    /** Climb fraction 0→1 for strand {@code s} (smoothstep with a per-strand {@link #strandLag}). */
    private float stood(int s, float t) {
        // Strands without a root have not been planted yet, so every draw and mote path treats
        // them as unrisen.
        if (strandRoot[s] == null) {
            return 0.0f;
        }
        // Example with standRise 6 and lag 0.3: the climb starts at standTick + 1.8 and finishes
        // at standTick + 6.
        return ease(((t - standTick) / standRise - strandLag[s]) / (1 - 0.3f));
    }

    /** World point at fraction {@code k} up strand {@code s} (0 = root → 1 = crown): the strand bows
     * sideways through its middle and sways with a slow phase-driven breath. */
    private Vec3 strandPoint(int s, double k, float t) {
        Vec3 root = strandRoot[s];
        if (root == null) {
            // Fallback before plant() has run, so callers always get a point.
            return memoGround;
        }
        // Crown reaches a little above the victim, capped for huge models.
        double span = Math.min(memoBox.maxY + memoReach * 0.06 - root.y, memoReach * STRAND_CAP);
        // Height never drops below 0.45 × reach, even when the root sits at or above the box top.
        // stood() then scales the height from 0 up to the full span.
        span = Math.max(memoReach * 0.45, span) * stood(s, t);
        double a = strandLon[s];
        double cx = Math.cos(a);
        double cz = Math.sin(a);
        // Zero at the root and the crown and largest at k = 0.5, so the ends stay put while the
        // middle bellies out along the strand's own angle.
        double sag = Math.sin(k * Math.PI) * memoReach * STRAND_BELLY;
        double breathe = Math.sin(t * 0.09 + strandPhase[s] + k * 2.4) * memoReach * STRAND_WOBBLE;
        double bx = root.x + cx * (sag + breathe);
        double bz = root.z + cz * (sag + breathe);
        double y = root.y + span * k;
        return new Vec3(bx, y, bz);
    }

    /** The guard band’s position in [0,1] as it crawls the strand net (negative = not active). */
    private float guardBand(float t) {
        if (t < guardTick) {
            return -1;
        }
        float k = (t - guardTick) / guardTravel;
        // Past one full crawl the band switches off with the same -1 as before the cue, so the
        // callers need only check band >= 0.
        return k > 1.0f ? -1 : k;
    }

    @Override
    protected void onTick() {
        frameAt(age);

        // Casting sounds.
        if (age == 1) {
            // Runs at age 1, not 0. The tick count is taken to start at 1.
            sound(mouth(), SoundEvents.BREWING_STAND_BREW, 0.45f, 1.05f);
            sound(mouth(), SoundEvents.BEEHIVE_DRIP, 0.35f, 1.30f);
        }

        // 1) THE BREATH — the mouth exhales sinking pink motes and a puff of mist every tick.
        if (age <= breathEnd) {
            // The gather grows from 0.35 toward 0.75 as the breath ends. breathEnd is at least 2,
            // so this never divides by zero.
            gatherSelf(0.35f + 0.40f * ((float) age / breathEnd));
            Vec3 m = mouth();
            for (int i = 0; i < 3; i++) {
                Vec3 pos = m.add(jitter(0.1));
                Vec3 vel = new Vec3(0, -0.015 - rnd.nextDouble() * 0.02, 0).add(jitter(0.022));
                mote(pos, vel, 20 + rnd.nextInt(10), 0.048f * scale, PINK, CLOUD, 0.004f, 0.945f);
            }
            puff(m.add(jitter(0.12)), new Vec3(0, -0.022, 0).add(jitter(0.018)), 22 + rnd.nextInt(10),
                    0.26f * scale, 0.03f, CLOUD, 0.34f, 0.003f, 0.95f);
            if (age % 3 == 0) {
                sound(m, SoundEvents.SNOW_STEP, 0.16f, 1.2f + rnd.nextFloat() * 0.2f);
            }
        }

        // 2) THE CREEP — at each staggered cue a seed-puff is laid down the track with a few rising motes.
        for (int i = 0; i < TREADS; i++) {
            // The cues are distinct and fire on exact equality, so each tread is laid exactly once
            // and in index order.
            if (age == treadTick(i)) {
                layTread(i);
                // layTread has just appended this tread, so it is the last element.
                Tread tr = treads.get(treads.size() - 1);
                sound(tr.at, SoundEvents.MOSS_PLACE, 0.20f, 1.05f + i * 0.03f); // pitch climbs toward the victim
                for (int k = 0; k < 3; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(tr.at.add(out.scale(tr.radius * rnd.nextDouble())).add(0, 0.04, 0), out.scale(0.01 + rnd.nextDouble() * 0.014).add(0, 0.022, 0), 16 + rnd.nextInt(10), 0.042f * scale, CLOUD, PINK, -0.0012f, 0.96f);
                }
            }
        }

        // 3) Between the breath and the stand, the caster braces with soft footstep sounds.
        if (age > breathEnd && age < standTick) {
            braceSelf(0.45f);
            if (age % 5 == 0) {
                sound(casterGround(), SoundEvents.SNOW_STEP, 0.14f, 0.95f + rnd.nextFloat() * 0.25f);
            }
        }

        // 4) THE STAND — the ring and strand roots are planted, a chime sounds and motes burst off the ring.
        if (age == standTick) {
            // Exact equality makes plant() run once. Ring and roots stay fixed from then on.
            standFlash = 1.0f;
            plant();
            braceSelf(0.7f);
            sound(memoGround, SoundEvents.AMETHYST_BLOCK_CHIME, 0.52f, 1.25f);
            sound(memoGround, SoundEvents.SPORE_BLOSSOM_BREAK, 0.34f, 1.1f);
            for (int i = 0; i < 16; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 at = memoGround.add(out.scale(memoRadius * (0.7 + rnd.nextDouble() * 0.4))).add(0, 0.06, 0);
                mote(at, out.scale(0.01).add(0, 0.055 + rnd.nextDouble() * 0.04, 0), 20 + rnd.nextInt(12), 0.046f * scale, PINK, WHITE, -0.0022f, 0.96f);
            }
        }

        // 5) THE SNARE — the ribbons rise; motes wisp up the climbing stems.
        if (age > standTick && age < guardTick) {
            braceSelf(0.6f);
            for (int m = 0; m < 2; m++) {
                int s = rnd.nextInt(STRANDS);
                // Possible only before the stand. The check is kept for safety.
                if (strandRoot[s] == null) {
                    continue;
                }
                Vec3 at = strandPoint(s, 0.15 + rnd.nextDouble() * 0.7, age);
                mote(at, new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0).add(jitter(0.01)), 14 + rnd.nextInt(8), 0.04f * scale, CLOUD, PINK, -0.0018f, 0.965f);
            }
        }

        // 6) THE GUARD — two chimes, then the band crawls the strands with bell notes.
        if (age == guardTick) {
            guardFlash = 1.0f;
            braceSelf(0.85f);
            sound(memoGround, SoundEvents.BEACON_POWER_SELECT, 0.48f, 1.5f);
            sound(memoGround, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.38f, 1.6f);
        }
        float band = guardBand(age);
        if (band >= 0) {
            braceSelf(0.7f);
            if (age % 4 == 0) {
                sound(memoGround, SoundEvents.NOTE_BLOCK_BELL.value(), 0.24f, 1.3f + band * 0.55f);
            }
            // Motes rise off the target's body while the band travels.
            for (int m = 0; m < 3; m++) {
                mote(onTargetBody(), new Vec3(0, 0.045 + rnd.nextDouble() * 0.035, 0).add(jitter(0.012)), 18 + rnd.nextInt(10), 0.044f * scale, WHITE, PINK, -0.0026f, 0.965f);
            }
        }

        // 7) THE NET LETS GO — one sigh at the cue, then a slow settle with faint motes off the treads.
        if (age == hangTick) {
            braceSelf(0.45f);
            sound(memoGround, SoundEvents.SPORE_BLOSSOM_BREAK, 0.3f, 1.35f);
        }
        if (age > hangTick) {
            braceSelf(0.30f);
            // The empty check guards nextInt, which rejects a bound of 0.
            if (age % 3 == 0 && !treads.isEmpty()) {
                Tread tr = treads.get(rnd.nextInt(treads.size()));
                mote(tr.at.add(jitter(tr.radius * 0.6)).add(0, 0.05, 0), new Vec3(0, 0.02 + rnd.nextDouble() * 0.02, 0).add(jitter(0.008)), 16 + rnd.nextInt(8), 0.036f * scale, CLOUD, PINK, -0.001f, 0.97f);
            }
        }

        // The decay follows the cue tick's setting to 1, so the first frame shows 0.88. The flash
        // disc drops below its 0.04 cutoff after about 26 ticks.
        standFlash *= 0.88f;
        guardFlash *= 0.88f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U, float t) {
        frameAt(t);
        drawTreadRims(buffer, cam, t);
        drawStrandLight(buffer, cam, L, U, t);
        drawRing(buffer, cam, L, U, t);

        // A widening ground flash when the net is planted.
        if (standFlash > 0.04f) {
            Vec3 g = memoGround;
            // The disc widens from 0.8 × radius toward 1.8 × radius as the flash decays.
            FxGeometry.disc(buffer, cam, new Vec3(g.x, g.y + 0.04, g.z), UP, (float) (memoRadius * (0.8 + (1 - standFlash) * 1.0)), 22, WHITE, PINK, 0.26f * standFlash * fade, 0);
        }
    }

    // -- tread rims: pink rings that open up over each laid tread.

    private void drawTreadRims(VertexConsumer buffer, Vec3 cam, float t) {
        for (Tread tr : treads) {
            float a = treadAlpha(tr, t) * 0.55f * fade;
            if (a <= 0.02f) {
                continue;
            }
            // The rim opens from 0.55 to the full radius over the same 4 ticks as the alpha
            // ease-in.
            float r = tr.radius * (0.55f + 0.45f * ease((t - tr.litAt) / TREAD_OPEN));
            FxGeometry.ring(buffer, cam, tr.at.x, tr.at.y + 0.02, tr.at.z, r, tr.radius * 0.3f, PINK, a, 18);
        }
    }

    // -- the strand net: each risen strand is a pink-to-white ribbon; while the guard band travels, a hot
    //   segment with a white core and a spark at its centre marks the band on every strand.

    private void drawStrandLight(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U, float t) {
        float band = guardBand(t);
        for (int s = 0; s < STRANDS; s++) {
            if (strandRoot[s] == null) {
                continue;
            }
            float up = stood(s, t);
            if (up <= 0.03f) {
                continue;
            }
            // guardFlash brightens the strands for a moment at the guard cue. This core ribbon
            // does not fade with the hang; only the dark strand pass shortens.
            float a = (0.42f + 0.34f * guardFlash) * up * fade;
            Vec3[] pts = new Vec3[STRAND_JOINTS];
            for (int i = 0; i < STRAND_JOINTS; i++) {
                pts[i] = strandPoint(s, i / (double) (STRAND_JOINTS - 1), t);
            }
            FxGeometry.ribbon(buffer, cam, L, U, pts, 0.075f * scale, 0.02f * scale, PINK, WHITE, a, a * 0.35f);
            // The band: a hot segment with a white core around the band position.
            if (band >= 0) {
                // The band spans ±0.07 of strand length, clamped at root and crown so it never
                // reaches past the strand.
                Vec3 lo = strandPoint(s, Math.max(0, band - 0.07), t);
                Vec3 hi = strandPoint(s, Math.min(1, band + 0.07), t);
                FxGeometry.segment(buffer, cam, L, U, lo, hi, 0.16f * scale, HOT, 0.70f * up * fade);
                FxGeometry.segment(buffer, cam, L, U, lo, hi, 0.07f * scale, WHITE, 0.85f * up * fade);
                // ...and a spark at the band centre.
                Vec3 mid = lo.lerp(hi, 0.5);
                FxGeometry.spark(buffer, cam, L, U, mid.x, mid.y, mid.z, 0.075f * scale, WHITE, PINK, 0.55f * up * fade);
            }
        }
    }

    // -- the ground ring: a faint pink/white hoop under the planted net.
    private void drawRing(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // plant() fills every point at once, so checking the first point is enough.
        if (ring[0] == null) {
            return;
        }
        float in = clamp01((t - standTick) / 6.0f);
        float alpha = 0.36f * in * fade;
        if (alpha <= 0.02f) {
            return;
        }
        float w = (float) (memoReach * 0.045) * scale;
        // A short white arc keeps chasing around the ring after it is planted.
        double lead = (t - standTick) * 0.22;
        for (int i = 0; i < RING_POINTS; i++) {
            Vec3 a = ring[i];
            Vec3 b = ring[(i + 1) % RING_POINTS];
            // The extra + RING_POINTS and second modulo are needed because Java's % keeps the sign
            // of a negative left side. This keeps d in [0, 18) once lead passes i.
            double d = ((i - lead) % RING_POINTS + RING_POINTS) % RING_POINTS;
            // Only the 4 points behind the lead light up, fading linearly to the tail.
            float lit = d < 4.0 ? 1.0f - (float) d / 4.0f : 0.0f;
            FxGeometry.segment(buffer, cam, L, U, a, b, w * (1 + lit * 0.7f), FxGeometry.lerpColor(PINK, WHITE, lit), alpha * (0.6f + 0.7f * lit));
        }
    }

    // -- renderDark — the fog pass: tread discs and strand ribbons.

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float t) {
        frameAt(t);
        drawTreads(fog, cam, t);
        drawStrands(fog, cam, L, U, t);
    }

    private void drawTreads(VertexConsumer fog, Vec3 cam, float t) {
        for (Tread tr : treads) {
            float a = treadAlpha(tr, t) * 0.5f * fade;
            if (a <= 0.02f) {
                continue;
            }
            float grow = 0.6f + 0.4f * ease((t - tr.litAt) / TREAD_OPEN);
            // A ±6% radius pulse, offset by each tread's own phase so they do not pulse in step.
            float breathe = 1.0f + 0.06f * (float) Math.sin(t * 0.10 + tr.phase);
            FxGeometry.disc(fog, cam, tr.at, UP, tr.radius * grow * breathe, 16, CLOUD, PINK, a, a * 0.1f);
        }
    }

    private void drawStrands(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Same let-go curve as in treadAlpha, here driving both alpha and length.
        float out = t < hangTick ? 1.0f : clamp01(1.0f - (t - hangTick) / Math.max(4, duration - hangTick));
        for (int s = 0; s < STRANDS; s++) {
            if (strandRoot[s] == null) {
                continue;
            }
            float up = stood(s, t);
            if (up <= 0.03f) {
                continue;
            }
            float a = 0.40f * up * out * fade;
            if (a <= 0.02f) {
                continue;
            }
            Vec3[] pts = new Vec3[STRAND_JOINTS];
            for (int i = 0; i < STRAND_JOINTS; i++) {
                // After the hang the sampled fraction shrinks, so the strand shortens toward 35%
                // of its height as it fades.
                pts[i] = strandPoint(s, (i / (double) (STRAND_JOINTS - 1)) * (0.35 + 0.65 * out), t);
            }
            FxGeometry.ribbon(fog, cam, L, U, pts, (float) (memoReach * 0.085) * scale, (float) (memoReach * 0.02) * scale, CLOUD, PINK, a, a * 0.3f);
        }
    }
}
