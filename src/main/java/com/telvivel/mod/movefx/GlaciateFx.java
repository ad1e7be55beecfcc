/*
 * Runs a timed frost effect from a caster toward a target. Each tick, onTick refreshes the caster,
 * jaw and target floor positions and then runs exactly one phase chosen by age: chill, advance,
 * lock, hold or thaw. Each phase updates shared intensity fields, the plate list and the sampled
 * frost front. The render methods only read that state: they interpolate the front between its
 * last two builds by the partial tick and scale sizes and alphas by the intensities and the
 * inherited fade. takeLine fixes the front's path on the first advance tick, and buildFront does
 * nothing until it has run.
 */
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

// Glaciate: a hoarfrost ring forms under the caster, a frost front walks across the ground
// toward the target, an ice collar snaps on around the target and holds it, then everything thaws.
final class GlaciateFx extends AbstractMoveFx {

    /**
     * Packed colour ints passed straight to the particle and geometry calls.
     */
    private static final int CORE  = 0xFFF4FEFF;
    private static final int ICE   = 0xFF9FE8FF;
    private static final int DEEP  = 0xFF3FA8DE;
    private static final int RIME  = 0xFFD8F6FF;
    private static final int MIST  = 0xFF3E4A52;

    // timeline at nominal duration (ticks), scaled to the actual duration
    private static final int NOMINAL     = 54;
    /**
     * These tick marks are stated against NOMINAL and only take effect after beat rescales them in
     * the constructor.
     */
    private static final int DRAW_END    = 11;  // chill creeps the floor, breath falls off the jaw
    private static final int LOCK        = 28;  // frost front reaches the target — catch + collar snap on
    private static final int HOLD_END    = 44;  // hold ends, thaw begins
    private static final int FRONT_POINTS = 15; // frost front samples
    private static final double BOW      = 0.30; // front bows AHEAD at the centre
    private static final double LIP      = 0.13; // ice lip height ×reach
    private static final double OVERRUN  = 0.55; // front keeps creeping past the target during the hold
    /**
     * At three plates per tick the cap of 96 is reached after 32 advance ticks, and then no more
     * plates are added.
     */
    private static final int PLATES_PER_TICK = 3;
    private static final int MAX_PLATES      = 96;
    private static final int PLATE_SIDES     = 7;   // heptagonal plates
    private static final double BED_LIFT = 0.04;
    private static final int HOAR_ARCS   = 14;  // hoarfrost ring segments under the caster
    /**
     * The collar height also scales with the collar intensity, so the collar sinks toward the
     * floor as collar decays during the thaw.
     */
    private static final double COLLAR_RISE   = 0.48; // collar height as a fraction of the target's height
    /**
     * holdAct uses the same 1.06 factor as a literal, so frost falls from the drawn rim; change
     * both together.
     */
    private static final double COLLAR_CLEAR  = 1.06; // clears the body by ~6%
    private static final int    COLLAR_SPIKES = 11;
    private static final int    COLLAR_RINGS  = 3;
    private static final int    COLLAR_SIDES  = 16;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Filled only by advanceAct, drained one plate at a time by thawAct, and drawn by drawPlates
     * each frame.
     */
    private final List<Plate> plates = new ArrayList<>();

    /**
     * Stores a ground point, a final radius and the tick of creation; drawPlates grows the disc
     * from that tick over five ticks.
     */
    private static final class Plate {
        Vec3 at; float radius; int born;
    }

    /**
     * These three ticks split the lifetime into phases and are fixed at construction, so later
     * changes to duration do not move them.
     */
    private final int drawEnd;
    private final int lockTick;
    private final int holdEnd;

    // — armed state —
    private Vec3[] frontNow, frontPrev;
    private Vec3[] hoarRing;
    private Vec3 casterFloor, jawFloor;
    private Vec3 victimFloorNow;
    /**
     * heading and lateral start as fixed unit axes so that rendering has a direction before
     * takeLine replaces them.
     */
    private Vec3 origin, heading = new Vec3(1, 0, 0), lateral = new Vec3(0, 0, 1);
    private double span, halfWide, hoarR;
    /**
     * Stays zero until the first tick, and reach() treats zero as not yet measured.
     */
    private double reachNow;

    /**
     * Intensities run from 0 to 1: chill drives the hoar ring and plates, crest the front wall,
     * collar the collar, and pad the foot sheet.
     */
    private float chill, crest, collar, pad;
    /**
     * One-shot latches: opened, walking and thawing each let their phase's setup run only on its
     * first tick, and locked records a lock that was not a miss.
     */
    private boolean opened, walking, locked, thawing;

    GlaciateFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The max clamps keep at least four ticks between phases on short durations; with duration
        // 10, beat gives 2, 5 and 8, which become 2, 6 and 10.
        this.drawEnd  = Math.max(2, beat(DRAW_END));
        this.lockTick = Math.max(drawEnd + 4, beat(LOCK));
        this.holdEnd  = Math.max(lockTick + 4, beat(HOLD_END));
    }

    /**
     * Rounds to the nearest tick and never returns less than 1; with duration 27, beat(11) is
     * round(5.5) = 6 and beat(28) is 14.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    // — extents from the posed bodies —
    private double measureReach() {
        // Reach is the largest side of the caster's posed box, so a wide or tall user gives a
        // larger effect.
        AABB ua = posedUserBox();
        // Without a posed user box, half the target's height serves as the size.
        if (ua == null) return targetBox.getYsize() * 0.5;
        return Math.max(ua.getYsize(), Math.max(ua.getXsize(), ua.getZsize()));
    }

    /**
     * Before the first onTick fills reachNow, this measures directly so the constructor-time and
     * early calls still get a size.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private double victimHalf() {
        AABB tb = posedTargetBox();
        tb = tb != null ? tb : targetBox;
        // Half of the wider horizontal side is used as the body radius for the collar and the
        // crystal bursts.
        return Math.max(tb.getXsize(), tb.getZsize()) * 0.5;
    }

    private double victimTall() {
        AABB tb = posedTargetBox();
        return (tb != null ? tb : targetBox).getYsize();
    }

    private Vec3 victimFloor() {
        // Falls back to a fresh ground sample until onTick has stored the current floor.
        return victimFloorNow != null ? victimFloorNow : groundAt(targetCenter.x, targetCenter.z);
    }

    private Vec3 casterFloorAt(double x, double z) {
        // Samples near the caster's floor height; before the caster floor is known, the target box
        // bottom serves as the reference height.
        return new Vec3(x, surfaceUnder(x, z, casterFloor != null ? casterFloor.y : targetBox.minY), z);
    }

    @Override
    protected void onTick() {
        // These are refreshed before the phase acts run, so every act and the following frames see
        // this tick's floors and sizes.
        reachNow = measureReach();
        casterFloor = casterGround();
        Vec3 jaw = mouth();
        jawFloor = casterFloorAt(jaw.x, jaw.z);
        victimFloorNow = groundAt(targetCenter.x, targetCenter.z);

        // The ranges do not overlap and cover every age because lockTick exceeds drawEnd and
        // holdEnd exceeds lockTick, so exactly one act runs per tick.
        if (age <= drawEnd)                chillAct();
        if (age > drawEnd && age < lockTick) advanceAct();
        if (age == lockTick)               lockAct();
        if (age > lockTick && age <= holdEnd) holdAct();
        if (age > holdEnd)                 thawAct();

        if (age <= lockTick) {              // brace ramps up until the lock
            // The brace climbs linearly from 0.30 at age 0 to 0.85 at the lock; with lockTick 14
            // and age 7 it is 0.575.
            float wind = 0.30f + 0.55f * clamp01(age / (float) lockTick);
            braceSelf(wind);
        }
    }

    @Override
    protected void onMissed() {
        // Clearing these stops holdAct's press and hides the collar and its dark band, since both
        // render paths test collar first.
        locked = false; collar = 0; pad = 0;
    }

    // ══════ DRAW — chill creeps the floor, breath falls off the jaw ══════
    private void chillAct() {
        // With drawEnd 6 the chill gains 1/6 per tick and is capped at 1.
        chill = Math.min(1f, chill + 1f / Math.max(1, drawEnd));
        // The hoar ring must be placed before the mist loop below, because that loop reads hoarR.
        if (!opened) {
            opened = true;
            placeHoarRing();
            sound(mouth(), SoundEvents.POWDER_SNOW_STEP, 0.55f, 0.55f);
            sound(mouth(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.40f, 0.55f);
            sound(casterFloor, SoundEvents.SNOW_PLACE, 0.45f, 0.7f);
        }
        Vec3 jaw = mouth();
        Vec3 floor = casterFloor;
        // This is the jaw's height above the floor, but never less than 8% of reach, so a caster
        // at floor level still lifts the mist a little.
        double span2 = Math.max(reach() * 0.08, jaw.y - floor.y);

        // cold breath falling off the jaw
        for (int i = 0; i < PLATES_PER_TICK; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            Vec3 at  = jaw.add(out.scale(reach() * 0.18 * rnd.nextDouble()));
            mote(at, new Vec3(0, -0.035 - rnd.nextDouble() * 0.03, 0).add(out.scale(0.012)),
                    12 + rnd.nextInt(6), 0.05f * scale, ICE, CORE, 0.004f, 0.95f);
        }
        // mist creeping over the hoarfrost ring under the caster
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The mist lands between 35% and 100% of the ring radius from the caster's floor
            // point.
            double r = hoarR * (0.35 + rnd.nextDouble() * 0.65);
            Vec3 seat = casterFloorAt(floor.x + Math.cos(a) * r, floor.z + Math.sin(a) * r);
            puff(seat.add(0, 0.08 + rnd.nextDouble() * span2 * 0.15, 0),
                    new Vec3(Math.cos(a) * 0.028, -0.004, Math.sin(a) * 0.028),
                    20 + rnd.nextInt(10), 0.30f, 0.035f, MIST, 0.26f, 0.0012f, 0.93f);
        }
        if (age % 3 == 0) sound(floor, SoundEvents.POWDER_SNOW_BREAK, 0.28f, 0.6f + rnd.nextFloat() * 0.2f);
    }

    // ══════ ADVANCE — the frost front walks toward the target, plates seat along it ══════
    private void advanceAct() {
        if (!walking) {
            walking = true;
            takeLine();
            crest = 1f;
            sound(origin, SoundEvents.GLASS_PLACE, 0.8f, 0.6f);
            sound(origin, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 0.55f);
        }
        // Progress runs from 0 at drawEnd toward 1 at lockTick; with drawEnd 6, lockTick 14 and
        // age 10, p is 0.5, the front reaches 0.525 of span and crest is 0.825.
        float p = clamp01((age - drawEnd) / (float) Math.max(1, lockTick - drawEnd));
        buildFront(0.05 + 0.95 * p);
        chill = 1f;
        crest = 0.65f + 0.35f * p;

        // The front stays null when no origin was taken, and then this tick spawns nothing.
        Vec3[] line = frontNow;
        if (line == null) return;

        // plates seat around the front
        for (int i = 0; i < PLATES_PER_TICK && plates.size() < MAX_PLATES; i++) {
            Vec3 on = line[rnd.nextInt(line.length)];
            Plate pl = new Plate();
            double ox = (rnd.nextDouble() - 0.5) * halfWide * 0.3;
            double oz = (rnd.nextDouble() - 0.5) * halfWide * 0.3;
            pl.at = groundAt(on.x + ox, on.z + oz);
            // The final radius is 10% to 24% of reach.
            pl.radius = (float) (reach() * (0.10 + rnd.nextDouble() * 0.14));
            pl.born = age;
            plates.add(pl);
        }
        for (int i = 0; i < 3; i++) {                       // rolling mist above the front
            Vec3 on = line[rnd.nextInt(line.length)];
            Vec3 seat = groundAt(on.x + heading.x * halfWide * 0.25, on.z + heading.z * halfWide * 0.25);
            puff(seat.add(0, 0.1 + rnd.nextDouble() * reach() * 0.12, 0),
                    heading.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.006, 0),
                    22 + rnd.nextInt(12), 0.36f, 0.05f, MIST, 0.30f, 0.0014f, 0.93f);
        }
        for (int i = 0; i < 2; i++) {                       // cold motes drifting up off the front
            Vec3 on = line[rnd.nextInt(line.length)];
            mote(on.add(0, reach() * (0.05 + rnd.nextDouble() * 0.18), 0),
                    heading.scale(0.03).add(0, 0.015 + rnd.nextDouble() * 0.02, 0),
                    14 + rnd.nextInt(8), 0.05f * scale, rnd.nextBoolean() ? RIME : ICE, CORE, 0.006f, 0.94f);
        }
        // Sounds come from the centre sample, index 7 of 15, and the pitch rises as the front
        // advances.
        if (age % 3 == 0) sound(line[line.length / 2], SoundEvents.POWDER_SNOW_STEP, 0.42f, 0.55f + p * 0.3f);
        if (age % 5 == 0) sound(line[line.length / 2], SoundEvents.GLASS_HIT, 0.30f, 0.6f + rnd.nextFloat() * 0.25f);
    }

    // ══════ LOCK — the front reaches the target: freeze, shake, the collar snaps on ══════
    private void lockAct() {
        // Advance stops at p below 1, so this rebuild puts the front exactly at the full span on
        // the lock tick.
        buildFront(1.0);
        crest = 1f;
        // The collar and pad appear only on a hit, but the strike, shake, sounds and bursts below
        // run either way.
        if (!missed) { locked = true; collar = 1f; pad = 1f; }

        strikeTarget(1f, React.FREEZE);         // seized where it stands
        traumaNear(0.38f, 26);
        Vec3 at = victimFloor();
        sound(at, SoundEvents.GLASS_PLACE, 1.0f, 0.6f);
        sound(at, SoundEvents.PLAYER_HURT_FREEZE, 0.85f, 0.7f);
        sound(at, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.60f, 0.55f);
        sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.50f, 0.5f);

        // crystals burst off the body
        double half = victimHalf();
        for (int i = 0; i < 26; i++) {
            Vec3 on = onTargetBody();
            mote(on, jitter(0.02).add(0, 0.012, 0), 22 + rnd.nextInt(14), 0.055f * scale,
                    rnd.nextBoolean() ? CORE : RIME, ICE, 0.004f, 0.96f);
        }
        // mist bursting out around the feet
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 seat = groundAt(at.x + out.x * half * 1.1, at.z + out.z * half * 1.1);
            puff(seat.add(0, 0.08, 0), out.scale(0.055).add(0, 0.02, 0),
                    26 + rnd.nextInt(12), 0.34f, 0.055f, MIST, 0.32f, 0.0015f, 0.92f);
        }
        // ice chips thrown up and outward
        for (int i = 0; i < 18; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(at.add(out.scale(half * 0.6)).add(0, 0.12, 0), out.scale(0.09 + rnd.nextDouble() * 0.07)
                    .add(0, 0.10 + rnd.nextDouble() * 0.08, 0),
                    30 + rnd.nextInt(16), 0.05f * scale, RIME, CORE, 0.016f, 0.95f);
        }
    }

    // ══════ HOLD — the collar holds the target while the front creeps on ══════
    private void holdAct() {
        crest = Math.max(0, crest - 0.06f);
        // The front keeps going past the target by up to 55% of span; with lockTick 14, holdEnd 22
        // and age 18 it reaches 1.275 of span.
        buildFront(1.0 + OVERRUN * clamp01((age - lockTick) / (float) Math.max(1, holdEnd - lockTick)));
        // After a miss the hold only moves the front and decays the crest.
        if (!locked) return;

        pressTarget(0.22f);
        if (age % 2 == 0) {                                 // needles pricking through the body
            Vec3 on = onTargetBody();
            mote(on, jitter(0.012).add(0, 0.008, 0), 18 + rnd.nextInt(10), 0.045f * scale,
                    ICE, CORE, 0.003f, 0.96f);
        }
        if (age % 3 == 0) {                                 // frost falling off the collar rim
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // The frost falls from the collar's top edge at the same 1.06 clearance and rise that
            // drawCollar uses.
            Vec3 rim = victimFloor().add(out.scale(victimHalf() * 1.06)).add(0, victimTall() * COLLAR_RISE * collar, 0);
            mote(rim, out.scale(0.03).add(0, -0.01, 0), 28 + rnd.nextInt(14), 0.05f * scale,
                    RIME, CORE, 0.014f, 0.96f);
        }
        if (age % 5 == 0) sound(targetCenter, SoundEvents.GLASS_HIT, 0.32f, 0.55f + rnd.nextFloat() * 0.3f);
        if (age % 9 == 0) sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.30f, 0.5f);
    }

    // ══════ THAW — everything fades, plates clear out one by one ══════
    private void thawAct() {
        crest = Math.max(0, crest - 0.09f);
        chill = Math.max(0, chill - 0.07f);
        collar = Math.max(0, collar - 0.07f);
        pad = Math.max(0, pad - 0.06f);
        if (!thawing) {
            thawing = true;
            sound(targetCenter, SoundEvents.POWDER_SNOW_BREAK, 0.45f, 0.75f);
            sound(casterFloor, SoundEvents.SNOW_BREAK, 0.35f, 0.65f);
        }
        // the plates plume off and clear out
        if (age % 3 == 0 && !plates.isEmpty()) {
            Plate pl = plates.remove(rnd.nextInt(plates.size()));
            puff(pl.at.add(0, 0.06, 0), new Vec3(0, 0.012, 0).add(jitter(0.01)),
                    24 + rnd.nextInt(10), 0.26f, 0.04f, MIST, 0.22f, 0.001f, 0.94f);
        }
    }

    // — geometry builders —

    private void takeLine() {
        origin = casterFloor;
        Vec3 to = victimFloor();
        Vec3 flat = new Vec3(to.x - origin.x, 0, to.z - origin.z);
        // The heading is the flat direction from caster to target; when the two are within about
        // 0.001 horizontally, the inherited dir is flattened instead.
        heading = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(dir.x, 0, dir.z).normalize();
        lateral = new Vec3(-heading.z, 0, heading.x);
        // The front travels at least 80% of reach even when the target stands closer.
        span = Math.max(reach() * 0.80, flat.length());
        // The half-width covers at least 1.15 reach or 2.6 body radii, whichever is larger.
        halfWide = Math.max(reach() * 1.15, victimHalf() * 2.6);
    }

    private void buildFront(double reached) {
        if (origin == null) return;
        // reached above 1, used by the hold, pushes the centre beyond the target along the same
        // heading.
        double run = span * reached;
        // Width grows from 45% at reached 0 to 100% at reached 1 and is capped there; at 0.5 it is
        // 72.5% of halfWide.
        double wide = halfWide * Math.min(1.0, 0.45 + 0.55 * reached);
        Vec3[] line = new Vec3[FRONT_POINTS];
        for (int i = 0; i < FRONT_POINTS; i++) {
            double k = (i / (double) (FRONT_POINTS - 1)) * 2 - 1;
            // k runs from -1 at point 0 through 0 at point 7 to 1 at point 14; because the setback
            // grows with k squared, the ends lag 30% of the width behind the centre.
            double back = wide * BOW * k * k;
            double x = origin.x + heading.x * (run - back) + lateral.x * wide * k;
            double z = origin.z + heading.z * (run - back) + lateral.z * wide * k;
            line[i] = groundAt(x, z);
        }
        // The previous front is kept for frontAt; on the first build both refer to the same array,
        // so no interpolation happens.
        frontPrev = frontNow != null ? frontNow : line;
        frontNow = line;
    }

    private void placeHoarRing() {
        Vec3 centre = casterFloor;
        hoarR = reach() * 0.62;
        hoarRing = new Vec3[HOAR_ARCS];
        for (int i = 0; i < HOAR_ARCS; i++) {
            // Each point sits at the middle angle of its arc, and drawHoar uses that point's
            // height for the whole segment.
            double a = ((i + 0.5) / (double) HOAR_ARCS) * Math.PI * 2;
            hoarRing[i] = casterFloorAt(centre.x + Math.cos(a) * hoarR, centre.z + Math.sin(a) * hoarR);
        }
    }

    private Vec3[] frontAt(float t) {
        if (frontNow == null) return null;
        if (frontPrev == null || frontPrev.length != frontNow.length) return frontNow;
        // t is treated as age plus the partial tick; at age 10 and t 10.4 each point lies 40% of
        // the way from the previous front to the current one.
        double pt = Math.max(0, Math.min(1, t - age));
        Vec3[] out = new Vec3[frontNow.length];
        for (int i = 0; i < out.length; i++) out[i] = frontPrev[i].lerp(frontNow[i], pt);
        return out;
    }

    // ══════ RENDER ══════

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Below this fade nothing is drawn at all, including the collar.
        if (fade <= 0.03f) return;
        drawHoar(buffer, cam);
        drawPlates(buffer, cam, t);
        drawFront(buffer, cam, camLeft, camUp, t);
        drawCollar(buffer, cam, camLeft, camUp, t);
    }

    private void drawHoar(VertexConsumer buffer, Vec3 cam) {
        if (chill <= 0.04f || hoarRing == null || jawFloor == null) return;
        Vec3 centre = casterFloor;
        for (int i = 0; i < HOAR_ARCS; i++) {
            double a0 = (i / (double) HOAR_ARCS) * Math.PI * 2;
            double a1 = ((i + 1) / (double) HOAR_ARCS) * Math.PI * 2;
            // Each arc spans one fourteenth of the circle and is lifted by BED_LIFT above its
            // sampled ground height.
            FxGeometry.ringArc(buffer, cam, centre.x, hoarRing[i].y + BED_LIFT, centre.z,
                    (float) hoarR, (float) (hoarR * 0.34), a0, a1, ICE, 0.36f * chill * fade, 2);
        }
        // a faint frost column from the jaw down to the floor
        Vec3 jaw = mouth();
        Vec3 foot = new Vec3(jaw.x, jawFloor.y, jaw.z);
        // The column is drawn only when the jaw is more than 10% of reach above its floor, and its
        // radii shrink with chill.
        if (jaw.y - foot.y > reach() * 0.10) {
            FxGeometry.cylinder(buffer, cam, jaw, foot.add(0, BED_LIFT, 0), (float) (reach() * 0.10) * chill,
                    (float) (reach() * 0.34) * chill, 12, CORE, ICE, 0.22f * chill * fade, 0f);
        }
    }

    private void drawPlates(VertexConsumer buffer, Vec3 cam, float t) {
        if (plates.isEmpty()) return;
        for (Plate pl : plates) {
            // Growth uses the render tick, so the plates expand smoothly; a plate born at 12 is
            // half size at t 14.5.
            float grow = Math.min(1f, (t - pl.born) / 5f);
            if (grow <= 0) continue;
            float r = pl.radius * grow;
            // The alpha follows chill and fade, so plates dim during the thaw before they are
            // removed.
            float a = 0.34f * chill * fade;
            FxGeometry.disc(buffer, cam, pl.at.add(0, BED_LIFT, 0), UP, r, PLATE_SIDES, RIME, DEEP, a, a * 0.25f);
            // hard rim: a thin core seam caught at the edge
            FxGeometry.ringDir(buffer, cam, pl.at.x, pl.at.y + BED_LIFT + 0.005, pl.at.z,
                    UP, r * 0.96f, r * 0.16f, CORE, a * 0.85f, PLATE_SIDES);
        }
    }

    private void drawFront(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3[] line = frontAt(t);
        if (line == null || crest <= 0.03f) return;
        // The lip height ranges from 60% to 100% of reach times LIP as crest goes from 0 to 1.
        float lip = (float) (reach() * LIP) * (0.6f + 0.4f * crest);
        // low ice wall along the front, tallest at the centre
        for (int i = 0; i + 1 < line.length; i++) {
            // edge is a sine over the segment midpoints; segment 0 gives about 0.11 and segment 6
            // about 0.99, so walls are lowest at the tips.
            float edge = (float) Math.sin(Math.PI * (i + 0.5) / (line.length - 1));
            FxGeometry.wall(buffer, cam, line[i].add(0, BED_LIFT, 0), line[i + 1].add(0, BED_LIFT, 0),
                    lip * (0.35f + 0.65f * edge), DEEP, RIME, 0.30f * crest * fade, 0.55f * crest * edge * fade);
        }
        // a thin core seam riding the very lip
        Vec3[] pts = new Vec3[line.length];
        for (int i = 0; i < line.length; i++) pts[i] = line[i].add(0, BED_LIFT + lip * 0.35, 0);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, lip * 0.22f, lip * 0.22f, CORE, CORE, 0.7f * crest * fade, 0.7f * crest * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, lip * 0.55f, lip * 0.55f, ICE, DEEP, 0.26f * crest * fade, 0.26f * crest * fade);
        // ice teeth rising off the lip
        for (int i = 1; i + 1 < line.length; i += 2) {
            float edge = (float) Math.sin(Math.PI * i / (line.length - 1));
            Vec3 base = line[i].add(0, BED_LIFT, 0);
            // Each tooth leans forward along the heading by 45% of the lip.
            Vec3 tip = base.add(heading.scale(lip * 0.45)).add(0, lip * (0.7 + 1.1 * edge), 0);
            FxGeometry.shard(buffer, cam, base, tip, lip * 0.24f * edge, DEEP, CORE, 0.6f * crest * fade);
        }
    }

    private void drawCollar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (collar <= 0.03f) return;
        Vec3 floor = victimFloor();
        double half = victimHalf() * COLLAR_CLEAR;
        // With a target 1.8 tall and collar 1 the rise is 0.864, and the band centre sits 0.432
        // above the floor.
        double rise = victimTall() * COLLAR_RISE * collar;
        // the band is centred halfway up the collar
        Vec3 centre = floor.add(0, rise * 0.5, 0);

        // the frost band around the body
        FxGeometry.sphereBand(buffer, cam, centre, UP, (float) half, -1.3f, 0.25f, COLLAR_RINGS, COLLAR_SIDES,
                DEEP, ICE, 0.30f * collar * fade, 0.16f * collar * fade);
        // bright ring at the collar's top
        FxGeometry.ringDir(buffer, cam, floor.x, floor.y + rise, floor.z, UP,
                (float) half, (float) (half * 0.20), CORE, 0.65f * collar * fade, 20);
        // rime ring lower on the band
        FxGeometry.ringDir(buffer, cam, floor.x, floor.y + rise * 0.45, floor.z, UP,
                (float) (half * 1.04), (float) (half * 0.13), RIME, 0.42f * collar * fade, 20);
        // spikes off the band, leaning outward and slowly turning
        for (int i = 0; i < COLLAR_SPIKES; i++) {
            // The eleven spikes are spaced evenly and rotate by 0.006 radians per tick of t.
            double a = (i / (double) COLLAR_SPIKES) * Math.PI * 2 + t * 0.006;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 base = floor.add(out.scale(half * 0.92)).add(0, rise * 0.15, 0);
            // Spike height cycles with i mod 3 through 0.55, 0.725 and 0.9 of the rise.
            Vec3 tip = base.add(out.scale(half * 0.30)).add(0, rise * (0.55 + 0.35 * ((i % 3) / 2.0)), 0);
            FxGeometry.shard(buffer, cam, base, tip, (float) (half * 0.13) * collar, out.cross(UP),
                    DEEP, CORE, 0.70f * collar * fade);
        }
        // the FOOT PAD — pale sheet at the feet that spreads as it fades
        if (pad > 0.03f) {
            // As pad falls from 1 to 0, the sheet widens from 1.5 to 2.4 body radii and the ring
            // from 1.6 to 2.9.
            FxGeometry.disc(buffer, cam, floor.add(0, BED_LIFT, 0), UP, (float) (half * (1.5 + (1 - pad) * 0.9)), 22,
                    RIME, DEEP, 0.40f * pad * fade, 0.08f * pad * fade);
            FxGeometry.ring(buffer, cam, floor.x, floor.y + BED_LIFT + 0.01, floor.z,
                    (float) (half * (1.6 + (1 - pad) * 1.3)), (float) (half * 0.24), CORE, 0.45f * pad * fade, 26);
        }
        // glint on the caster-facing side of the collar
        float glint = (float) (half * 0.7) * collar;
        // heading points from caster to target, so subtracting it sets the glint on the caster's
        // side, just beyond the collar's edge.
        Vec3 face = floor.add(0, rise, 0).subtract(heading.scale(half + glint));
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, face.x, face.y, face.z, glint, (float) (half * 0.14), 4,
                CORE, RIME, 0.26f * collar * fade, t * 0.05f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (collar <= 0.05f || fade <= 0.03f) return;
        Vec3 floor = victimFloor();
        // The radius of 1.03, against the collar's 1.06, keeps the dark band inside the bright
        // shell, and the higher 0.05 threshold drops it slightly before the collar.
        double half = victimHalf() * 1.03;
        double rise = victimTall() * COLLAR_RISE * collar;
        // dark band sitting just inside the collar shell
        FxGeometry.sphereBand(fog, cam, floor.add(0, rise * 0.5, 0), UP, (float) half, -1.3f, 0.20f,
                2, 12, MIST, DEEP, 0.26f * collar * fade, 0.10f * collar * fade);
    }
}
