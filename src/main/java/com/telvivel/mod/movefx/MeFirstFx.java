package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "Me First": a small knot hangs between the caster and the target. It
 * gathers at the target's side, is snatched back to the caster's side and
 * holds there while three chevrons flip one after another with rising pitch,
 * then a wedge is thrown from the caster's side to the target. Every beat
 * scales to the live duration.
 */
final class MeFirstFx extends AbstractMoveFx {

    // Palette ---------------------------------------------------------------
    private static final int WHITE = 0xFFFF_FFFF;
    private static final int CREAM = 0xFFFF_F8E4;
    private static final int PALE_GOLD = 0xFFFF_EFB4;
    private static final int GOLD = 0xFFFF_D866;
    private static final int SPENT = 0xFF8B_93A6;

    /** Nominal edit timeline; absolute cuts scale with the live duration. */
    private static final int NOMINAL = 42;
    private static final int TELL_N = 11;      // knot gathers
    private static final int SNATCH_N = 18;    // knot pulled to the caster's side
    private static final int TURN_N = 28;      // hold + chevrons turn sequentially
    private static final int WORD_N = 35;      // wedge thrown to the target

    private static final int THRUST_LAG = 4;   // ticks before the turn band ends that the lean lands

    private static final int CHEVRONS = 3;

    /** Inset of both ends of the gap from the caster and the impact, in reach units. */
    private static final double STANDOFF = 0.55;
    /** Knot radius, in caster-reach units at full scale. */
    private static final double KNOT_R = 0.16;

    private static final int RAIL_POINTS = 9;
    /** Number of ribs across the wedge. */
    private static final int WEDGE_RIBS = 5;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // Absolute frame timeline (live duration).
    private final int tellEnd;
    private final int snatchEnd;
    private final int turnEnd;
    private final int wordEnd;
    /** Tick on which the self-lean thrust lands. */
    private final int leanAt;
    /** The three chevron-flip cuts, spread across the turn band. */
    private final int[] flipAt = new int[CHEVRONS];

    // Per-tick geometry — recomputed at the start of every onTick().
    private AABB casterNow;
    private double reachNow;
    /** The caster-side and target-side ends of the gap, inset along the measure. */
    private Vec3 homeNow;
    private Vec3 awayNow;
    /** Measure tangent home→away, and the plane basis riding it. */
    private Vec3 tanNow;
    private Vec3 sideNow;
    private Vec3 upNow;

    // Effect state.
    /** Decaying flashes for the cuts. */
    private float pullFlash;
    private float clickFlash;
    private float wordFlash;
    /** Number of chevrons flipped so far. */
    private int flipped;
    /** First-touch latches so each cut's sounds fire once. */
    private boolean told;
    private boolean snatched;
    private boolean leaned;
    private boolean spoken;

    MeFirstFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each cut is clamped to leave room for the later ones: at least 3 ticks after the
        // previous cut, and 14, 10, 5 and 2 ticks before the end. For short durations the lower
        // bound wins, so a cut can fall past duration. For example, duration 42 gives cuts of 11,
        // 18, 28 and 35.
        this.tellEnd = Math.max(3, Math.min(duration - 14, beat(TELL_N)));
        this.snatchEnd = Math.max(tellEnd + 3, Math.min(duration - 10, beat(SNATCH_N)));
        this.turnEnd = Math.max(snatchEnd + 3, Math.min(duration - 5, beat(TURN_N)));
        this.wordEnd = Math.max(turnEnd + 3, Math.min(duration - 2, beat(WORD_N)));
        // The lean lands THRUST_LAG ticks before the turn band ends, and never before tick 1.
        this.leanAt = Math.max(1, turnEnd - THRUST_LAG);
        // Integer division spreads the three flips evenly over the turn band. For example, a band
        // from 18 to 28 gives step 3 and flips at 21, 24 and 27; the clamp to turnEnd keeps a flip
        // inside the band when the step was forced up to 1.
        int step = Math.max(1, (turnEnd - snatchEnd) / CHEVRONS);
        for (int i = 0; i < CHEVRONS; i++) {
            this.flipAt[i] = Math.min(turnEnd, snatchEnd + step * (i + 1));
        }
    }

    /** A nominal-frame beat, scaled to the live duration. */
    private int beat(int nominal) {
        // The float divide rounds instead of truncating. For example, duration 30 gives beat(11) =
        // round(7.86) = 8; the floor of 1 keeps every cut past tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : k > 1f ? 1f : k;
    }

    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        // Near-zero vectors take the fallback instead of normalizing, which would give NaN or
        // infinite components.
        return v.lengthSqr() > 1.0e-9 ? v.normalize() : fallback;
    }

    // ---- proportions, measured once per tick ------------------------------

    /** Caster form: the posed user, else the drawn user, else a box around the source. */
    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        Entity user = userEntity();
        if (user != null) {
            return drawnBox(user);
        }
        // This is the last resort when there is no posed or drawn user: a box reaching 1.2 below
        // and 0.4 above the source.
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB casterBox() {
        // The cached box from onTick is used when present, so render-time calls before the first
        // tick still get a box.
        return casterNow != null ? casterNow : measureCaster();
    }

    private double measureReach() {
        AABB b = casterBox();
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate box falls back to a reach of 1, so every reach-scaled size stays nonzero.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Both ends of the gap: a step out from the mouth and a shorter step back
     *  from the impact point, plus the basis along the line between them. */
    private void measureGap() {
        homeNow = mouth().add(dir.scale(reach() * STANDOFF));
        // The target-side inset is only 0.6 of the caster-side one, so the far end sits nearer the
        // impact point.
        awayNow = impactPoint.subtract(dir.scale(reach() * STANDOFF * 0.6));
        // The line from mouth to impact can collapse when they are close, so the fallbacks keep
        // the basis defined: dir for the tangent, +Z for the side, and world up for the plane
        // normal.
        tanNow = unit(awayNow.subtract(homeNow), dir);
        // A tangent parallel to UP makes the cross product zero, which is why the fixed side axis
        // is needed.
        sideNow = unit(tanNow.cross(UP), new Vec3(0, 0, 1));
        upNow = unit(sideNow.cross(tanNow), UP);
    }

    private Vec3 home() {
        if (homeNow == null) {
            measureGap();
        }
        return homeNow;
    }

    private Vec3 away() {
        if (awayNow == null) {
            measureGap();
        }
        return awayNow;
    }

    private Vec3 tangent() {
        if (tanNow == null) {
            measureGap();
        }
        return tanNow;
    }

    private Vec3 side() {
        if (sideNow == null) {
            measureGap();
        }
        return sideNow;
    }

    private Vec3 plane() {
        if (upNow == null) {
            measureGap();
        }
        return upNow;
    }

    // ---- the motion arc (pure functions of the age timeline) -----------

    /** Knot parameter along the measure: 0 = caster side, 1 = target side. */
    private float knotParam(float t) {
        // The knot rests at the target side through the tell and again after the wedge lands.
        if (t <= tellEnd) {
            return 1f;
        }
        if (t >= wordEnd) {
            return 1f;
        }
        if (t <= snatchEnd) {
            float k = clamp01((t - tellEnd) / Math.max(1, snatchEnd - tellEnd));
            // Smoothstep eases the snatch from 1 down to 0, starting and ending at rest.
            return 1f - k * k * (3f - 2f * k);
        }
        if (t <= turnEnd) {
            return 0f;
        }
        float k = clamp01((t - turnEnd) / Math.max(1, wordEnd - turnEnd));
        // k squared makes the thrown wedge accelerate toward the target.
        return k * k;
    }

    private Vec3 knotAt(float t) {
        return home().lerp(away(), knotParam(t));
    }

    private double knotRadius() {
        return reach() * KNOT_R;
    }

    /** Chevron i's centre along the measure from the knot, before/after its flip. */
    private Vec3 chevronAt(int i, float t) {
        Vec3 knot = knotAt(t);
        // Each chevron sits further out along the measure than the last, at 2.1, 3.6 and 5.1 knot
        // radii. A flip moves it from behind the knot to in front of it.
        double back = knotRadius() * (2.1 + i * 1.5);
        boolean turned = t >= flipAt[i];
        return knot.add(tangent().scale(turned ? back : -back));
    }

    private boolean turned(int i, float t) {
        return t >= flipAt[i];
    }

    /** Wedge progress from the end of the turn band to wordEnd. */
    private float word(float t) {
        if (t <= turnEnd) {
            return 0f;
        }
        // The denominator floor is 2 here, not 1 as in knotParam, so a one-tick band still takes
        // two ticks to reach 1.
        return clamp01((t - turnEnd) / Math.max(2, wordEnd - turnEnd));
    }

    /** Fade-out progress after wordEnd. */
    private float close(float t) {
        if (t <= wordEnd) {
            return 0f;
        }
        // This stays 0 until wordEnd. When wordEnd has been clamped to the end of the effect, the
        // fade-out never completes before the effect does.
        return clamp01((t - wordEnd) / Math.max(2, duration - wordEnd));
    }

    // ---- act-by-act edit, fired on the age clock -----------------------

    @Override
    protected void onTick() {
        // Geometry is re-measured every tick so all acts and the renderer read one consistent
        // frame. The caster box must come first, because reach and the gap depend on it.
        casterNow = measureCaster();
        reachNow = measureReach();
        measureGap();
        // Each flash decays at its own rate, so the snatch, click and word flashes fade at
        // different speeds.
        pullFlash *= 0.84f;
        clickFlash *= 0.8f;
        wordFlash *= 0.88f;

        // The latch matters because age can equal leanAt only once per tick, and it keeps a
        // repeated tick from thrusting twice.
        if (age == leanAt && !leaned) {
            leaned = true;
            thrustSelf(0f);
        }

        if (age <= tellEnd) {
            tellAct();
        } else if (age <= snatchEnd) {
            snatchAct();
        } else if (age <= turnEnd) {
            turnAct();
        } else {
            wordAct();
        }
    }

    // ---- acts -----------------------------------------------------------

    /** Tell: the knot gathers on the target side with a note and a charge
     *  sound, then chimes as the tell ends. */
    private void tellAct() {
        if (!told) {
            told = true;
            sound(away(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 0.75f);
            sound(away(), SoundEvents.VEX_CHARGE, 0.3f, 1.2f);
        }
        // tellEnd is at least 3, so the division is safe.
        float k = clamp01((float) age / tellEnd);

        // Every other tick a mote flies in toward the knot from a shrinking distance.
        Vec3 at = knotAt(age);
        if (age % 2 == 0) {
            // The mote's start distance shrinks from 0.8 reach to 0.45 reach as the tell builds.
            Vec3 from = at.add(unit(jitter(1.0), UP).scale(reach() * (0.45 + 0.35 * (1f - k))));
            mote(from, at.subtract(from).scale(0.12), 12,
                    (float) (reach() * 0.02) * scale, CREAM, PALE_GOLD, 0f, 0.95f);
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 0.9f + k * 0.6f);
        }
        if (age == tellEnd) {
            sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.38f, 1.25f);
        }
    }

    /** Snatch: the knot is pulled from the target side back to the caster side. */
    private void snatchAct() {
        if (!snatched) {
            snatched = true;
            pullFlash = 1f;
            sound(away(), SoundEvents.WIND_CHARGE_THROW, 0.55f, 1.45f);
            sound(away(), SoundEvents.ITEM_PICKUP, 0.45f, 0.85f);
        }
        // The moving knot sheds a few motes along the tangent.
        Vec3 at = knotAt(age);
        for (int m = 0; m < 2; m++) {
            mote(at.add(jitter(knotRadius() * 0.8)), tangent().scale(0.05 + rnd.nextDouble() * 0.05),
                    12 + rnd.nextInt(6), (float) (reach() * 0.022) * scale,
                    PALE_GOLD, GOLD, 0f, 0.93f);
        }
        // The closing sounds play at home because knotParam reaches 0 exactly at snatchEnd.
        if (age == snatchEnd) {
            pullFlash = 1f;
            sound(home(), SoundEvents.ITEM_PICKUP, 0.52f, 1.3f);
            sound(home(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.42f, 0.95f);
        }
    }

    /** Turn: the knot holds and its three chevrons flip in sequence — each
     *  flip a note + copper click with pitches rising chevron by chevron,
     *  shedding a few motes. */
    private void turnAct() {
        for (int i = 0; i < CHEVRONS; i++) {
            // Only the exact tick fires a flip. A flipAt outside the turn band, which is possible
            // when step is clamped, never fires here, although drawing still flips by time.
            if (age == flipAt[i]) {
                flipped = i + 1;
                clickFlash = 1f;
                Vec3 at = chevronAt(i, age);
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.4f, 0.85f + i * 0.2f);
                sound(at, SoundEvents.COPPER_HIT, 0.28f, 1.1f + i * 0.15f);
                for (int m = 0; m < 4; m++) {
                    mote(at.add(jitter(knotRadius() * 0.6)), unit(jitter(1.0), UP).scale(0.03),
                            10 + rnd.nextInt(6), (float) (reach() * 0.018) * scale,
                            WHITE, GOLD, 0f, 0.94f);
                }
            }
        }
        // A faint shimmer around the knot while it holds.
        if (age % 3 == 0) {
            mote(knotAt(age).add(jitter(knotRadius())),
                    jitter(0.012), 10, (float) (reach() * 0.018) * scale,
                    GOLD, CREAM, 0f, 0.95f);
        }
    }

    /** Word: the wedge flies to the target and lands with a chime and burst. */
    private void wordAct() {
        if (!spoken) {
            spoken = true;
            wordFlash = 1f;
            sound(home(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.3f);
            sound(home(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.55f, 1.35f);
            traumaNear(0.05f, 16);
        }
        float w = word(age);
        Vec3 at = knotAt(age);
        // The wedge sheds sparks behind it as it flies.
        if (age % 2 == 0 && w < 1f) {
            mote(at.add(jitter(knotRadius() * 0.7)), tangent().scale(-0.04).add(jitter(0.012)),
                    10 + rnd.nextInt(6), (float) (reach() * 0.02) * scale,
                    WHITE, PALE_GOLD, 0f, 0.94f);
        }
        // When wordEnd is clamped past duration this never fires, and no landing burst plays.
        if (age == wordEnd) {
            wordFlash = 1f;
            sound(away(), SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.2f);
            for (int m = 0; m < 14; m++) {
                mote(at.add(jitter(knotRadius() * 1.2)), unit(jitter(1.0), UP).scale(0.02 + rnd.nextDouble() * 0.02),
                        14 + rnd.nextInt(8), (float) (reach() * 0.02) * scale,
                        GOLD, WHITE, 0f, 0.95f);
            }
        }
    }

    // ---- stages, drawn in world space ----------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawRail(buffer, cam, camLeft, camUp, t);   // 1 measure
        drawKnot(buffer, cam, camLeft, camUp, t);   // 2 the knot
        drawChevrons(buffer, cam, camLeft, camUp, t); // 3 the chevrons turning
        drawWedge(buffer, cam, camLeft, camUp, t);  // 4 the thrown wedge
    }

    /** The measure itself: a thin sagging line from the caster side to the
     *  target side, receding toward the caster as the effect closes. */
    private void drawRail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float gone = close(t);
        if (gone >= 1f) {
            return;
        }
        float a = (0.22f + 0.22f * pullFlash) * fade;
        if (a <= 0.02f) {
            return;
        }
        Vec3 from = home();
        Vec3 to = home().lerp(away(), 1f - gone); // recedes toward the caster as the effect closes
        Vec3[] path = new Vec3[RAIL_POINTS];
        Vec3 up = plane();
        double h = knotRadius() * 0.55;
        for (int i = 0; i < RAIL_POINTS; i++) {
            float k = i / (float) (RAIL_POINTS - 1);
            // The rail sags downward along the plane normal by a sine arch, deepest at the
            // midpoint and zero at both ends.
            path[i] = from.lerp(to, k).subtract(up.scale(Math.sin(Math.PI * k) * h * 0.5));
        }
        float w = (float) (reach() * 0.016) * scale;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, w * 1, w * 1,
                SPENT, CREAM, a * 0.6f, a);
    }

    /** The knot: a glow, a bright core and a ring facing along the measure,
     *  growing during the tell and brightening with each flipped chevron. */
    private void drawKnot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (close(t) >= 1f) {
            return;
        }
        // Mirrors the tell timing so the knot grows from 45% to full size over the tell.
        float grow = t <= tellEnd ? clamp01(t / tellEnd) : 1f;
        // flipped is set only by turnAct, so drawing brightens in tick steps while the chevron
        // flips themselves follow the partial-tick time t.
        float owned = flipped / (float) CHEVRONS;
        float a = (0.4f + 0.18f * owned + 0.35f * pullFlash + 0.35f * wordFlash) * fade;
        Vec3 at = knotAt(t);
        float r = (float) (knotRadius() * (0.45 + 0.55 * grow)) * scale;
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 2f,
                CREAM, GOLD, a * 0.4f, 12);
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r,
                WHITE, PALE_GOLD, a);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, tangent(), r * 1.8f, r * 0.3f,
                GOLD, a * 0.55f, 16);
    }

    /** The three chevrons riding the measure around the knot. SPENT-coloured
     *  until flipped; each flip turns it to the other side, bright white with
     *  a gold tip spark. */
    private void drawChevrons(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The chevrons are hidden on the very first tick or two so they do not pop in at the same
        // moment as the knot.
        if (t <= 1f || close(t) >= 1f) {
            return;
        }
        Vec3 tan = tangent();
        Vec3 up = plane();
        Vec3 sd = side();
        double arm = knotRadius() * 1.5;
        for (int i = 0; i < CHEVRONS; i++) {
            boolean turn = turned(i, t);
            float a = (((turn ? 0.55f : 0.34f) + 0.35f * clickFlash) * fade) * (1f - close(t));
            if (a <= 0.02f) {
                continue;
            }
            Vec3 at = chevronAt(i, t);
            Vec3 point = at.add(tan.scale(turn ? arm : -arm)); // tip points along the tangent once turned
            Vec3 w1 = at.add(up.scale(arm * 0.85)).add(sd.scale(arm * 0.25));
            Vec3 w2 = at.subtract(up.scale(arm * 0.85)).subtract(sd.scale(arm * 0.25));
            int c = turn ? WHITE : SPENT;
            float wd = (float) (reach() * 0.022) * scale;
            FxGeometry.segment(buffer, cam, camLeft, camUp, w1, point, wd, c, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, w2, point, wd, c, a);
            FxGeometry.spark(buffer, cam, camLeft, camUp, point.x, point.y, point.z,
                    wd * 1.1f, turn ? GOLD : SPENT, CREAM, a * 0.8f);
        }
    }

    /** The thrown wedge: ribs fanned from a trailing tail to the knot's nose,
     *  a ring at the nose, and a growing ring at the target as it lands. */
    private void drawWedge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float w = word(t);
        if (w <= 0.02f) {
            return;
        }
        float out = t <= wordEnd ? 1f : (1f - close(t));
        float a = (0.3f + 0.4f * wordFlash) * out * fade;
        if (a <= 0.02f) {
            return;
        }
        Vec3 nose = knotAt(t);
        // The tail trails the nose by 0.45 of the measure once the wedge is far enough along, and
        // is pinned at home before that.
        Vec3 tail = home().lerp(away(), Math.max(0f, w - 0.45f));
        Vec3 up = plane();
        Vec3 sd = side();
        double half = knotRadius() * (1.0 + 2.2 * w);
        for (int i = 0; i < WEDGE_RIBS; i++) {
            // The ribs fan evenly from -90 to +90 degrees. The side component is squashed to 0.35,
            // so the fan reads as a flat wedge in the up plane.
            double ang = Math.PI * i / (WEDGE_RIBS - 1) - Math.PI / 2; // fan from -90° to +90°
            Vec3 off = up.scale(Math.sin(ang) * half).add(sd.scale(Math.cos(ang) * half * 0.35));
            Vec3 base = tail.add(off);
            FxGeometry.segment(buffer, cam, camLeft, camUp, base, nose,
                    (float) (reach() * 0.02) * scale, i % 2 == 0 ? WHITE : PALE_GOLD, a);
        }
        FxGeometry.ringDir(buffer, cam, nose.x, nose.y, nose.z, tangent(),
                (float) half, (float) (reach() * 0.03) * scale, CREAM, a * 0.7f, 18);
        // This only draws after landing; the ring grows as wordFlash decays and its alpha falls
        // with it.
        if (wordFlash > 0.05f && t >= wordEnd) {
            // Ring at the target: growing as the flash decays, 0.4 alpha at most.
            FxGeometry.ringDir(buffer, cam, away().x, away().y, away().z, tangent(),
                    (float) (half * (1.0 + 1.4 * (1f - wordFlash))),
                    (float) (reach() * 0.035) * scale, GOLD, 0.4f * wordFlash * fade, 20);
        }
    }
}
