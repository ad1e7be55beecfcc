package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A web bite: seven silk cables run from anchor pegs on a ground ring around
 * the target to struck points on its shell, draw taut, and haul those points
 * down the target's flank (KNOCKDOWN) while a silk girdle binds the ground;
 * two strands then part under the strain and whip apart before the web sheds.
 *
 * <p>Ground-pinned: anchors sit on a ring around the patch under the target,
 * the struck points follow the target's body live, and ground contacts are
 * clamped to the height the target stood on at cast.</p>
 */
final class StickyWebBiteFx extends AbstractSelfFx {
    // Palette
    private static final int SILK       = 0xFFC4CCC0; // fresh silk
    private static final int SILK_DIM   = 0xFF77806F; // heavy cable
    private static final int SILK_BEAD  = 0xFFF2F8E8; // adhesive droplet
    private static final int PEG        = 0xFF4A443A; // anchor pegs (opaque)
    private static final int PEG_DARK   = 0xFF211E18; // anchor pegs (opaque)
    private static final int GRIT      = 0xFF5B5346; // recoil dust (opaque)

    // ── Timeline (30-tick anchor) ────────────────────────────────────────────
    private static final int NOMINAL_TICKS = 30;
    private static final int CATCH_N  = 1;   // cables up
    private static final int SNAP_N   = 4;   // cables taut
    private static final int HAUL_N   = 7;   // haul: knockdown strike
    private static final int LOADED_N = 16;  // hold: wrap tightens, beads slide
    private static final int GIVE_N   = 18;  // strand A snaps
    private static final int GIVE_GAP_N = 2; // strand B snaps just after
    private static final int SETTLE_N = 22;  // survivors slack under load
    private static final int END_N    = 30;

    // ── Geometry ─────────────────────────────────────────────────────────────
    private static final int STRANDS = 7;          // seven cables on a ring
    private static final int PART_A = 2, PART_B = 5; // which strands snap (mod STRANDS)
    private static final int RECOIL_TICKS = 8;      // each part's whip-apart
    private static final int STRAND_SEGS  = 7;      // cable polyline segments
    private static final int STRAND_SIDES = 3;      // strand tube sides (thin)
    private static final int PAD_STRANDS  = 3;      // adhesive strands bonding each pad (fan)
    private static final int GIRDLE_SUBSEGS = 2;    // segments per girdle arc
    private static final int RECOIL_POINTS  = 7;    // recoil curl polyline points

    private static final double ANCHOR_OUT     = 1.9;   // anchor ring distance (x body radius)
    private static final double ANCHOR_SCATTER = 0.26;  // ring jitter (rad)
    private static final double PAD_REACH      = 0.42;  // adhesive pad pull-out (x body radius)
    private static final double CINCH          = 0.10;  // anchor pull-in toward the patch when taut
    private static final double BITE_HIGH      = -0.18; // strike pitch before the haul
    private static final double BITE_LOW_LIFT  = 0.10;  // lift above the floor contact pitch
    private static final double BITE_SWELL     = 1.04;  // cables ride this shell-swell
    private static final double SLACK          = 0.22;  // midpoint sag (x chord) when slack
    private static final double QUIVER         = 0.055; // held-cable quiver (x chord)
    private static final double QUIVER_WAVES   = 3.0;
    private static final double QUIVER_SPEED   = 0.95;  // rad per anim tick
    private static final float  HELD_SURGE     = 0.12f; // tightening surge after a part
    private static final float  HELD_SURGE_TICKS = 4f;

    // ── Look ─────────────────────────────────────────────────────────────────
    private static final double STRAND_WIDTH_OF_BODY = 0.055;
    private static final double STRAND_WIDTH_FLOOR   = 0.020;
    private static final double PEG_WIDTH_OF_BODY    = 0.16;  // anchor peg width
    private static final double BEAD_OF_STRAND = 3.2;             // bead radius vs strand
    private static final int    BEADS_PER_STRAND = 2;
    private static final double BEAD_SPEED       = 0.03;          // strand progress per tick
    private static final double MAT_LIFT         = 0.045;         // mat above ground
    private static final double GIRDLE_OPEN      = 1.30;          // girdle spread vs anchor ring when slack
    private static final float  POLE = 1.5708f;
    private static final double TRAUMA_RANGE = 18.0;

    private static final class Strand {
        double yaw;        // anchor direction
        double biteYaw;    // struck-point direction (nearby)
        double out;        // anchor ring radius (x body radius)
        float phase;       // quiver offset
        double breakAt;    // part point along the strand (0..1)
        int partTick = -1; // age when this strand snapped
    }

    private final Strand[] strands = new Strand[STRANDS];
    private Vec3 halfExtents;
    private Vec3 bodyCenter;
    private double narrowR;
    private final double groundY;   // contact height (feet) — all ground touches clamp here
    private final Vec3 patch;       // ground point under the target at cast

    private final int catchTick, snapTick, haulTick, loadedTick;
    private final int giveTick, giveGap, settleTick, endTick;

    StickyWebBiteFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        syncBody();
        this.groundY = targetBox.minY;
        this.patch = new Vec3(targetCenter.x, groundY, targetCenter.z);

        this.catchTick  = beat(CATCH_N);
        // The max() floors keep every phase at least a tick or more after the one before, so short
        // durations still play each beat in order; e.g. a 10-tick cast gives catch 1, snap 3, haul
        // 4, loaded 8.
        this.snapTick   = Math.max(catchTick + 2, beat(SNAP_N));
        this.haulTick   = Math.max(snapTick + 1, beat(HAUL_N));
        this.loadedTick = Math.max(haulTick + 4, beat(LOADED_N));
        this.giveTick   = Math.max(loadedTick + 1, beat(GIVE_N));
        // The gap is a length, not a tick, so it is floored at 1 rather than chained to giveTick;
        // settleTick below then waits for both parts.
        this.giveGap    = Math.max(1, beat(GIVE_GAP_N));
        this.settleTick = Math.max(giveTick + giveGap + 1, beat(SETTLE_N));
        this.endTick    = Math.max(settleTick + 3, beat(END_N));

        for (int i = 0; i < STRANDS; i++) {
            Strand s = new Strand();
            // Even spacing around the ring plus up to ANCHOR_SCATTER either way, so neighbouring
            // anchors stay apart but never line up exactly.
            s.yaw = Math.PI * 2.0 / STRANDS * i + (rnd.nextDouble() - 0.5) * 2.0 * ANCHOR_SCATTER;
            s.biteYaw = s.yaw + (rnd.nextDouble() - 0.5) * 0.45;
            s.out = ANCHOR_OUT * (0.86 + rnd.nextDouble() * 0.28);
            s.phase = i * 1.13f;
            // Part point falls in 0.35..0.65 along the cable, keeping the snap away from both the
            // peg and the struck point.
            s.breakAt = 0.35 + rnd.nextDouble() * 0.30;
            strands[i] = s;
        }
    }

    /**
     * Scales a beat from the 30-tick layout to this cast's duration, rounding and never returning
     * below 1; e.g. nominal 16 at duration 15 gives 8.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // ── Target body geometry (re-measured live: the target is moving) ────────

    private void syncBody() {
        // Each half-extent is floored at 0.3 so tiny or zero-size bodies still give a ring, cables
        // and pegs of visible size.
        this.halfExtents = new Vec3(Math.max(0.3, body().getXsize() * 0.5),
                                    Math.max(0.3, body().getYsize() * 0.5),
                                    Math.max(0.3, body().getZsize() * 0.5));
        this.bodyCenter = center();
        // Uses the narrower of width and depth so strand and peg widths do not balloon on long,
        // thin bodies.
        this.narrowR = Math.max(0.3, Math.min(body().getXsize(), body().getZsize()) * 0.5);
    }

    private double bodyR() { return narrowR; }

    /** Ray distance from the body center to the hull at this yaw. */
    private double hullR(double yaw) {
        double c = Math.abs(Math.cos(yaw));
        double s = Math.abs(Math.sin(yaw));
        double byX = c > 1e-4 ? halfExtents.x / c : 1e9;
        double byZ = s > 1e-4 ? halfExtents.z / s : 1e9;
        return Math.min(byX, byZ);
    }

    private Vec3 shell(double yaw, double pitch, double swell) {
        double r = hullR(yaw) * Math.cos(pitch) * swell;
        return bodyCenter.add(Math.cos(yaw) * r,
                              Math.sin(pitch) * halfExtents.y * swell,
                              Math.sin(yaw) * r);
    }

    /** Pitch at the floor footprint for a given swell-ellipsoid half-height. */
    private double floorPitch(double swell) {
        double hy = halfExtents.y * swell;
        // Sine of the pitch that reaches 0.05 above the body's base; clamped to -1..1 so asin
        // never sees an out-of-range value on short bodies.
        double sin = (body().minY + 0.05 - bodyCenter.y) / Math.max(1e-4, hy);
        return Math.asin(Math.max(-1.0, Math.min(1.0, sin)));
    }

    // ── Motion ────────────────────────────────────────────────────────────────

    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /**
     * Smoothstep: 0 below 0, 1 above 1, with flat ends so phase starts and stops do not jerk.
     */
    private static float ease(float k) {
        float c = clamp01(k);
        return c * c * (3f - 2f * c);
    }

    /** Cable tension: taut after the catch, surges once strands start to part, sheds at the end. */
    private float tension(float t) {
        // Each phase divisor is floored at 1 so equal ticks from short durations never divide by
        // zero.
        float taut = ease((t - catchTick) / Math.max(1, snapTick - catchTick));
        float shed = ease((t - settleTick) / Math.max(1, endTick - settleTick));
        // Right after the first part, tension overshoots to 1.12 and eases back to 1 over
        // HELD_SURGE_TICKS, so survivors visibly snap tighter.
        float held = t >= giveTick ? 1f + HELD_SURGE * (1f - ease((t - giveTick) / HELD_SURGE_TICKS)) : 1f;
        // Shedding only relaxes tension to 55% rather than zero, so cables still sag but stay
        // present until the fade finishes them.
        return taut * held * (1f - shed * 0.45f);
    }

    private float haul(float t) { // drag of the struck point down the flank
        return ease((t - haulTick) / Math.max(1, loadedTick - haulTick));
    }

    private float quiver(float t) { // loaded-cable vibration envelope
        float on = ease((t - snapTick) / Math.max(1, haulTick - snapTick));
        float off = ease((t - loadedTick) / Math.max(1, settleTick - loadedTick));
        // Quiver never fully dies after loading; it settles at 10% of its peak.
        return on * (1f - off * 0.90f);
    }

    private float shed(float t) {
        return clamp01((t - settleTick) / Math.max(1, endTick - settleTick));
    }

    private float strandWidth() { return (float) Math.max(STRAND_WIDTH_FLOOR, bodyR() * STRAND_WIDTH_OF_BODY); }

    /** Anchor peg on a ring around the patch, pulled in toward it as the wrap cinches. */
    private Vec3 anchor(Strand s, float t) {
        // Anchor distance is measured off the hull at that yaw, so rings on long bodies stretch
        // along the long axis; it shrinks by up to 10% at full tension, more during the surge.
        double r = hullR(s.yaw) * s.out * (1.0 - CINCH * tension(t));
        // Anchors sit on the cast-time ground height, not the live body, so the web stays pinned
        // where the target stood.
        return new Vec3(patch.x + Math.cos(s.yaw) * r, groundY + 0.02, patch.z + Math.sin(s.yaw) * r);
    }

    /** The struck point on the flank: its pitch drops toward the floor during the haul. */
    private Vec3 bite(Strand s, float t) {
        double low = floorPitch(BITE_SWELL) + BITE_LOW_LIFT;
        double pitch = BITE_HIGH + (low - BITE_HIGH) * haul(t);
        // Keep the pitch between the two endpoints.
        pitch = Math.max(Math.min(BITE_HIGH, low), Math.min(Math.max(BITE_HIGH, low), pitch));
        return shell(s.biteYaw, pitch, BITE_SWELL);
    }

    /**
     * A point on the cable arc (k=0 anchor → k=1 bite): lerped straight line,
     * sagging below the chord (slack), plus quiver waves when loaded, clamped
     * to the ground.
     */
    private Vec3 strandPoint(Strand s, double k, float t) {
        return strandPoint(s, anchor(s, t), bite(s, t), k, t, tension(t), quiver(t));
    }

    /** The arc through supplied endpoints. */
    private Vec3 strandPoint(Strand s, Vec3 from, Vec3 to, double k, float t, float taut, float shake) {
        Vec3 p = from.lerp(to, k);
        double span = from.distanceTo(to);
        // Sag is zero at both ends via sin(pi*k) and zero when fully taut; it goes negative and
        // lifts the cable during the tension surge.
        double belly = span * SLACK * (1.0 - taut) * Math.sin(Math.PI * k); // slack sag
        double wave = span * QUIVER * shake
                * Math.sin(k * Math.PI * QUIVER_WAVES - t * QUIVER_SPEED + s.phase)
                * Math.sin(Math.PI * k);                                    // quiver, pinned at both ends
        // Quiver is lateral — the strand line vibrates sideways.
        Vec3 axis = to.subtract(from);
        // Horizontal perpendicular to the cable; a vertical cable has none, so the x axis is used
        // instead of normalizing a zero vector.
        Vec3 side = new Vec3(-axis.z, 0.0, axis.x);
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        p = p.subtract(0.0, belly, 0.0).add(side.scale(wave));
        // Ground clamp keeps sag and quiver from pushing the cable under the cast-time floor.
        if (p.y < groundY + 0.03) p = new Vec3(p.x, groundY + 0.03, p.z);
        return p;
    }

    /**
     * A strand counts as holding until the tick it parts, so frames earlier than its part tick
     * still draw it whole.
     */
    private boolean holding(Strand s, float t) { return s.partTick < 0 || t < s.partTick; }

    /** 0 at the snap (curled apart), 1 once fully whipped clear. */
    private float recoil(Strand s, float t) {
        return s.partTick < 0 ? 0f : ease((t - s.partTick) / (float) RECOIL_TICKS);
    }

    // ── Timeline ─────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // Re-measured every tick since the struck points ride the moving body.
        syncBody();
        if (age == catchTick) {
            sound(feet(), SoundEvents.HONEY_BLOCK_SLIDE, 0.3f, 1.20f);
            sound(feet(), SoundEvents.WOOL_HIT, 0.3f, 1.40f);
        }
        if (age == snapTick) {
            sound(feet(), SoundEvents.WOOL_PLACE, 0.55f, 0.70f);
            sound(feet(), SoundEvents.CROSSBOW_LOADING_START.value(), 0.45f, 1.60f); // the cinch pull
            sound(feet(), SoundEvents.SLIME_ATTACK, 0.35f, 1.45f);
            traumaNear(0.08f, TRAUMA_RANGE);
        }
        if (age == haulTick) {
            sound(feet(), SoundEvents.HONEY_BLOCK_SLIDE, 0.40f, 0.60f); // the haul down the flank
            sound(feet(), SoundEvents.WOOL_FALL, 0.50f, 0.70f);
            sound(feet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.60f, 0.55f);
            traumaNear(0.18f, TRAUMA_RANGE);
            // The knockdown lands once, exactly on the haul beat.
            strikeTarget(0.55f, AbstractMoveFx.React.KNOCKDOWN);
        }
        if (age > snapTick && age < settleTick) {
            // Pull grows from 40% to 100% of 0.50 as the haul progresses.
            pressTarget(0.50f * (0.4f + 0.6f * haul(age))); // drawn inward toward the anchors
            if (age % 3 == 0) {
                // A random strand strums, pitched up by the quiver.
                Strand s = strands[rnd.nextInt(STRANDS)];
                sound(strandPoint(s, 0.5, age), SoundEvents.CHAIN_HIT, 0.16f, 0.85f + quiver(age) * 0.75f);
            }
            if (age % 2 == 0) slideBead();
        }
        // PART_A and PART_B are reduced mod STRANDS so a changed strand count still picks valid
        // strands.
        if (age == giveTick) part(strands[PART_A % STRANDS]);
        if (age == giveTick + giveGap) part(strands[PART_B % STRANDS]);
        if (age == settleTick) {
            sound(feet(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.55f); // settled under loaded slack
            sound(feet(), SoundEvents.WOOL_FALL, 0.35f, 0.60f);
        }
        if (age >= settleTick && age < endTick) pressTarget(0.22f); // sagging, still bound below
    }

    /** A droplet of bonding agent drips off a held strand. */
    private void slideBead() {
        Strand s = strands[rnd.nextInt(STRANDS)];
        if (!holding(s, age)) return;
        Vec3 at = strandPoint(s, 0.30 + rnd.nextDouble() * 0.45, age);
        mote(at, new Vec3(0, -0.01, 0), 14 + rnd.nextInt(6), 0.016f * scale,
             SILK_BEAD, SILK_DIM, 0.002f, 0.96f);
    }

    private void part(Strand s) {
        // Guards against a second part of the same strand, which would reset its recoil and replay
        // the effects.
        if (s.partTick >= 0) return;
        s.partTick = age;
        Vec3 at = strandPoint(s, s.breakAt, age);
        sound(at, SoundEvents.WOOL_BREAK, 0.50f, 1.50f);
        sound(at, SoundEvents.NOTE_BLOCK_GUITAR.value(), 0.35f, 1.85f); // out-of-tune twang
        sound(at, SoundEvents.CHAIN_BREAK, 0.25f, 1.80f);
        traumaNear(0.06f, TRAUMA_RANGE);
        for (int i = 0; i < 4; i++) {
            mote(at.add(jitter(0.06)), jitter(0.05), 10 + rnd.nextInt(5),
                 0.035f * scale, SILK, SILK_DIM, 0.008f, 0.93f); // fibres spring outward
        }
        Vec3 peg = anchor(s, age);
        Vec3 out = new Vec3(Math.cos(s.yaw), 0, Math.sin(s.yaw));
        puff(peg.add(0, 0.06, 0), out.scale(0.03).add(0, 0.03, 0), 18 + rnd.nextInt(8),
             0.18f, 0.026f, GRIT, 0.26f); // anchor kicks up grit
    }

    // ── Visuals ───────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Re-measured per frame too, since render frames fall between ticks.
        syncBody();
        drawStrands(buffer, cam, t);
        drawRecoils(buffer, cam, camLeft, camUp, t);
        drawGirdle(buffer, cam, t);
        drawPads(buffer, cam, t);
        drawBeads(buffer, cam, t);
    }

    /** The held cable lines: quivering silk tubes that brighten as they load. */
    private void drawStrands(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < catchTick) return;
        float w = strandWidth() * scale;
        float taut = tension(t);
        float shake = quiver(t);
        // Alpha rises from 0.48 to 0.80 with tension and drops to 15% while shedding.
        float a = (0.48f + 0.32f * taut) * (1f - shed(t) * 0.85f) * fade;
        if (a <= 0.02f) return;
        int hot = FxGeometry.lerpColor(SILK_DIM, SILK, taut); // tightens as it loads
        for (Strand s : strands) {
            if (!holding(s, t)) continue;
            Vec3 from = anchor(s, t);
            Vec3 to = bite(s, t);
            Vec3 prev = strandPoint(s, from, to, 0.0, t, taut, shake);
            for (int i = 1; i <= STRAND_SEGS; i++) {
                Vec3 next = strandPoint(s, from, to, i / (double) STRAND_SEGS, t, taut, shake);
                FxGeometry.cylinder(buffer, cam, prev, next, w, w, STRAND_SIDES,
                                    hot, SILK, a, a * 0.85f);
                prev = next;
            }
        }
    }

    /** Snapped strands whip back toward their roots, curling clear before they dissolve. */
    private void drawRecoils(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float w = strandWidth() * scale;
        for (Strand s : strands) {
            // Only snapped strands, and only from their part tick on, until the recoil completes.
            if (s.partTick < 0 || t < s.partTick) continue;
            float k = recoil(s, t);
            if (k >= 1f) continue;
            float a = (1f - k) * 0.70f * fade;
            // The snap point is frozen at the part tick so both stubs recoil from where the break
            // actually happened.
            Vec3 broke = strandPoint(s, s.breakAt, s.partTick);
            Vec3 up = new Vec3(0, 1, 0);
            // The two stubs curl up as they race back toward the anchor and the bite.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp,
                              curl(anchor(s, t), broke, up, k), w * 1.2f, w * 0.3f, SILK, SILK_DIM, a, a * 0.3f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp,
                              curl(bite(s, t), broke, up, k), w * 1.2f, w * 0.3f, SILK, SILK_DIM, a, a * 0.3f);
        }
    }

    /** A recoiling stub: from its root toward the snap point, bending upward as it recoils. */
    private Vec3[] curl(Vec3 root, Vec3 loose, Vec3 bend, float k) {
        Vec3[] pts = new Vec3[RECOIL_POINTS];
        // The stub's tip pulls back to 65% of the way to the snap point as recoil completes.
        Vec3 end = root.lerp(loose, 1.0 - 0.35 * k); // the stub shortens toward its root
        for (int i = 0; i < pts.length; i++) {
            double f = i / (double) (pts.length - 1);
            Vec3 p = root.lerp(end, f).add(bend.scale(f * f * k * root.distanceTo(loose) * 0.3));
            if (p.y < groundY + 0.03) p = new Vec3(p.x, groundY + 0.03, p.z);
            pts[i] = p;
        }
        return pts;
    }

    /** A ground ring of silk joining neighbouring strands' girdle points. */
    private void drawGirdle(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < catchTick) return;
        float a = 0.42f * tension(t) * (1f - shed(t)) * fade;
        if (a <= 0.02f) return;
        float w = strandWidth() * scale * 0.8f;
        for (int i = 0; i < STRANDS; i++) {
            Vec3 from = girdlePoint(strands[i], t);
            Vec3 to = girdlePoint(strands[(i + 1) % STRANDS], t);
            Vec3 prev = from;
            for (int s = 1; s <= GIRDLE_SUBSEGS; s++) {
                Vec3 next = from.lerp(to, s / (double) GIRDLE_SUBSEGS);
                FxGeometry.cylinder(buffer, cam, prev, next, w, w, STRAND_SIDES,
                                    SILK_DIM, SILK, a, a * 0.8f);
                prev = next;
            }
        }
    }

    /** A ground point beyond the strand's anchor, closing in on it as the wrap cinches. */
    private Vec3 girdlePoint(Strand s, float t) {
        Vec3 at = anchor(s, t);
        // Girdle points start 1.3x the anchor distance out and close in onto the anchors at full
        // tension, beyond them during the surge.
        double open = GIRDLE_OPEN - (GIRDLE_OPEN - 1.0) * tension(t);
        return new Vec3(patch.x + (at.x - patch.x) * open, groundY + 0.045, patch.z + (at.z - patch.z) * open);
    }

    /** A small fan of adhesive strands at each girdle point, bonding it to the ground. */
    private void drawPads(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < catchTick) return;
        float a = 0.34f * tension(t) * (1f - shed(t)) * fade;
        if (a <= 0.02f) return;
        float w = strandWidth() * scale * 0.7f;
        double reach = bodyR() * PAD_REACH;
        for (Strand s : strands) {
            // Each pad fans around its own strand's direction.
            Vec3 at = girdlePoint(s, t);
            for (int i = 0; i < PAD_STRANDS; i++) {
                // Three pad strands at -0.72, 0 and +0.72 rad about the strand's yaw.
                double yaw = s.yaw + (i - 1) * 0.72;
                Vec3 out = new Vec3(at.x + Math.cos(yaw) * reach, groundY + 0.027, at.z + Math.sin(yaw) * reach);
                FxGeometry.cylinder(buffer, cam, at, out, w, w * 0.4f, STRAND_SIDES, SILK, SILK_DIM, a, 0f);
            }
        }
    }

    /** Adhesive droplets sliding down the held cables toward the bite. */
    private void drawBeads(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < snapTick) return;
        float taut = tension(t);
        float shake = quiver(t);
        float a = 0.75f * taut * (1f - shed(t)) * fade;
        if (a <= 0.02f) return;
        float r = strandWidth() * scale * (float) BEAD_OF_STRAND;
        for (Strand s : strands) {
            if (!holding(s, t)) continue;
            Vec3 from = anchor(s, t);
            Vec3 to = bite(s, t);
            for (int i = 0; i < BEADS_PER_STRAND; i++) {
                // Beads move from the bite end toward the anchor as k falls; the two beads are
                // spread half a strand apart and each strand is offset by its phase so beads do
                // not march in step.
                double k = 1.0 - (((t - snapTick) * BEAD_SPEED) + i / (double) BEADS_PER_STRAND + s.phase * 0.17) % 1.0;
                Vec3 at = strandPoint(s, from, to, k, t, taut, shake);
                FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r,
                                      -POLE, POLE, STRAND_SIDES, 8, SILK, SILK_BEAD, a * 0.6f, a);
            }
        }
    }

    /** Anchor pegs driven into the ground at each strand. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        syncBody();
        if (t < catchTick) return;
        float a = 0.88f * (1f - shed(t) * 0.75f) * fade;
        if (a <= 0.02f) return;
        float w = (float) (bodyR() * PEG_WIDTH_OF_BODY) * scale;
        for (Strand s : strands) {
            Vec3 at = anchor(s, t);
            // Parted pegs sink to 45% height as their strand recoils.
            float driven = holding(s, t) ? 1f : (1f - recoil(s, t) * 0.55f); // parted pegs stand down
            // Peg shard from its head down to the ground.
            Vec3 head = at.add(0, bodyR() * 0.34 * driven, 0);
            FxGeometry.shard(fog, cam, head, new Vec3(at.x, groundY, at.z),
                             w, PEG, PEG_DARK, a);
        }
    }
}
