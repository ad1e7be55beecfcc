package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** "Parabolic Charge": a charged arc thrown from the caster's mouth to
 *  the target along a parabola.
 *
 *  Cast timeline:
 *   WIND   (to {@link #windEnd})   : charge gathers on the caster, the
 *                                    charge ring lights on the floor.
 *   THROW  (to {@link #landTick})  : the arc grows from the mouth towards
 *                                    the grip point.
 *   LAND   (@ {@link #landTick})   : impact on the target, ground crawls
 *                                    and a scorch mark under it.
 *   RETURN (to {@link #drainEnd})  : while held, charge beads flow back
 *                                    along the arc into the mouth.
 *   FALL   (after drainEnd)        : everything fades out.
 *
 *  All phase windows are scaled from the nominal duration via
 *  {@link #beat(int)}. */
final class ParabolicChargeFx extends AbstractMoveFx {

    // Palette: violet dark states, copper light states.
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CORE = 0xFFFFFDE8;
    private static final int VOLT = 0xFFFFE23A;
    private static final int PALE_VIOLET = 0xFFC3A4FF;
    private static final int DEEP_VIOLET = 0xFF5F32B8;
    private static final int SCORCH = 0xFF262019;

    private static final int NOMINAL = 50;
    private static final int WIND_END = 11;   // end of the wind-up
    private static final int LAND = 26;       // impact tick
    private static final int DRAIN_END = 42;  // end of the return flow

    private static final int ARC_POINTS = 22;
    private static final double APEX_OF_REACH = 0.9;   // apex height as fraction of reach
    private static final double APEX_OF_SPAN = 0.34;
    private static final double BORE = 0.055;          // bore as fraction of reach
    private static final int JOINTS = 3;
    private static final int MAX_BEADS = 24;           // cap on beads in flight
    private static final int BEADS_PER_TICK = 2;       // beads spawned per tick while held
    private static final float BEAD_TICKS = 10f;       // grip -> mouth flight time
    private static final float BEAD_WORTH = 0.045f;    // feed gained per arriving bead
    private static final int RING_ARCS = 14;           // arcs in the charge ring
    private static final int EARTH_ARCS = 5;           // ground crawls at the impact
    private static final int EARTH_STEPS = 6;          // crawl vertices
    private static final double BED_LIFT = 0.05;       // lift of ground-hugging draws
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private final List<Bead> beads = new ArrayList<>();
    private final List<Crawl> crawls = new ArrayList<>();
    private Vec3[] chargeRing;     // floor points of the charge ring
    private double ringR;
    private Vec3 casterFloor;      // floor under the caster, re-latched per tick

    private final int windEnd;
    private final int landTick;
    private final int drainEnd;

    // Latched live geometry.
    private double reachNow;       // measured reach, re-latched per tick
    private Vec3 victimFloorNow;   // floor under the victim, re-latched per tick
    private Vec3 gripAt;           // where the arc is held (null until held)

    // Live intensities.
    private float wind;       // wind-up charge, rises then falls
    private float reveal;     // fraction of the arc shown
    private float live;       // arc vitality
    private float strike;     // impact flash, decays each tick
    private float feed;       // charge fed back into the caster
    private int arrived;      // beads arrived since the last flare
    private boolean gathered;
    private boolean thrown;   // the arc has been launched
    private boolean earthed;
    private boolean held;     // the arc is holding the target

    ParabolicChargeFx(Vec3 source, Entity target, Vec3 targetFallback,
                      float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.windEnd = Math.max(2, beat(WIND_END));
        this.landTick = Math.max(windEnd + 4, beat(LAND));
        // Floors keep the phases ordered at any duration: the throw lasts at least 4 ticks and so
        // does the hold. With duration 10, beat gives 2, 5 and 8, so landTick becomes 6 and
        // drainEnd 10.
        this.drainEnd = Math.max(landTick + 4, beat(DRAIN_END));
    }

    private int beat(int nominalTick) {
        // Rescales a nominal tick to the real duration and never returns below 1. With duration
        // 100, WIND_END 11 becomes round(22.0) = 22.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    // Measured, not ranged: the caster's own posed extent, or half the
    // target box height when there is no posed box.
    private double measureReach() {
        AABB box = posedUserBox();
        if (box == null) {
            return targetBox.getYsize() * 0.5;
        }
        return Math.max(box.getYsize(),
                Math.max(box.getXsize(), box.getZsize()));
    }

    private double reach() {
        // A non-positive latched reach means it has not been measured yet, so it is measured on
        // demand instead.
        return reachNow > 0 ? reachNow : measureReach();
    }

    // The victim's measured posed footprint radius, for the impact bloom.
    private double victimHalf() {
        AABB box = posedTargetBox();
        if (box == null) {
            box = targetBox;
        }
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private Vec3 victimFloor() {
        return victimFloorNow != null ? victimFloorNow
                : groundAt(targetCenter.x, targetCenter.z);
    }

    // A charge-ring point: the surface under (x, z), searched from the
    // caster's floor level.
    private Vec3 casterFloorAt(double x, double z) {
        double floor = casterFloor != null ? casterFloor.y : targetBox.minY;
        return new Vec3(x, surfaceUnder(x, z, floor), z);
    }

    private Vec3 grip() {
        // Until the arc is held, it aims at the live impactPoint. After landing it stays pinned to
        // the point latched at impact.
        return gripAt != null ? gripAt : impactPoint;
    }

    private double apex() {
        double span = grip().subtract(mouth()).horizontalDistance();
        // The arc is lifted by at least 0.9 of reach, and more on long spans. With reach 2 and
        // span 10, the apex is max(1.8, 3.4) = 3.4.
        return Math.max(reach() * APEX_OF_REACH, span * APEX_OF_SPAN);
    }

    private Vec3 arcPoint(double t) {
        return onArc(mouth(), grip().subtract(mouth()), apex(), t);
    }

    // Point on the parabola along the span; the lift peaks at apex halfway.
    private static Vec3 onArc(Vec3 mouth, Vec3 span, double apex, double t) {
        // The lift 4*t*(1-t) is 0 at both ends and 1 at t = 0.5, so the arc starts at the mouth,
        // ends at the grip and peaks at apex height.
        return mouth.add(span.scale(t))
                .add(0.0, apex * 4.0 * t * (1.0 - t), 0.0);
    }

    private float bore() {
        return (float) (reach() * BORE);
    }

    @Override
    protected void onTick() {
        // Geometry is re-measured every tick, so the arc and floors follow moving entities.
        // reach() falls back to measuring only before the first tick has run.
        reachNow = measureReach();
        casterFloor = casterGround();
        victimFloorNow = groundAt(targetCenter.x, targetCenter.z);
        // The strike decays geometrically every tick, to about 0.22 after 10 ticks. Rendering
        // skips it below 0.03, which is reached after roughly 23 ticks.
        strike *= 0.86f;

        if (age <= windEnd) {
            windAct();
        }
        if (age > windEnd && age < landTick) {
            throwAct();
        }
        // Impact fires on exactly one tick. Since landTick is at least windEnd + 4, the windows of
        // the wind, throw and land never overlap.
        if (age == landTick) {
            earthAct();
        }
        // The return flow runs only when the arc actually landed. A miss leaves held false, and
        // onMissed clears it again along with the beads and crawls.
        if (held && age > landTick && age <= drainEnd) {
            returnAct();
        }
        if (age > drainEnd) {
            fallAct();
        }
        advanceBeads();

    }

    @Override
    protected void onMissed() {
        held = false;
        gripAt = null;
        beads.clear();
        crawls.clear();
    }

    // --- the wind: charge gathers on the caster ---

    private void windAct() {
        // Adds 1/windEnd per tick, so the charge reaches full just as the wind-up ends. The max
        // guards against division by zero.
        wind = Math.min(1f, wind + 1f / Math.max(1, windEnd));
        // Ring placement, self-channel and the opening sounds happen once per cast, on the first
        // wind tick.
        if (!gathered) {
            gathered = true;
            placeChargeRing();
            channelSelf(Math.max(6f, duration - 8f));
            sound(mouth(), SoundEvents.CONDUIT_ACTIVATE, 0.55f, 0.6f);
            sound(casterFloor, SoundEvents.BEACON_POWER_SELECT, 0.4f, 0.7f);
        }
        // Sparks drawn inward onto the caster's body.
        for (int i = 0; i < 3; i++) {
            Vec3 on = onCasterBody();
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(on.add(out.scale(reach() * 0.3 * (0.4 + rnd.nextDouble()))),
                    out.scale(-0.055 - rnd.nextDouble() * 0.03),
                    8 + rnd.nextInt(5), 0.05f * scale,
                    rnd.nextBoolean() ? VOLT : PALE_VIOLET, CORE, 0f, 0.94f);
        }
        if (age % 3 == 0) {
            sound(casterFloor, SoundEvents.COPPER_BULB_TURN_ON, 0.28f,
                    0.7f + wind * 0.6f);
        }
    }

    // --- the throw: the arc grows from the mouth towards the grip ---

    private void throwAct() {
        if (!thrown) {
            thrown = true;
            live = 1f;
            sound(mouth(), SoundEvents.CONDUIT_ATTACK_TARGET, 0.85f, 1.1f);
            sound(mouth(), SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.55f, 0.9f);
        }
        wind = Math.max(0f, wind - 0.08f);
        float span = landTick - windEnd;
        // Reveal runs from 1/span on the first throw tick up to (span-1)/span. earthAct then sets
        // it to exactly 1.
        reveal = clamp01((age - windEnd) / Math.max(1f, span));
        // Sparks burst outward from the arc's leading point.
        Vec3 head = arcPoint(reveal);
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.3)).normalize();
            mote(head.add(out.scale(reach() * 0.12)),
                    out.scale(0.07 + rnd.nextDouble() * 0.05),
                    8 + rnd.nextInt(5), 0.055f * scale,
                    rnd.nextBoolean() ? WHITE : VOLT, PALE_VIOLET, 0.004f, 0.93f);
        }
        if (age % 2 == 0) {
            sound(head, SoundEvents.COPPER_BULB_TURN_ON, 0.3f, 1.2f + reveal * 0.6f);
        }
    }

    // --- the strike: the arc lands, one hard impact, scorch on the ground ---

    private void earthAct() {
        reveal = 1f;
        live = 1f;
        strike = 1f;
        // A missed strike still flashes and calls strikeTarget, but it never holds, pins the grip,
        // scorches or spawns ground crawls.
        if (!missed) {
            held = true;
            earthed = true;
            gripAt = impactPoint;
            placeCrawls();
        }
        strikeTarget(1f, React.CONVULSE);
        traumaNear(0.42f, 26);

        // The discharge: a thunder-strike plus its crack.
        sound(grip(), SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 1.1f);
        sound(grip(), SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.45f);
        sound(victimFloor(), SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 0.7f);

        for (int i = 0; i < 28; i++) {
            Vec3 on = onTargetBody();
            Vec3 out = on.subtract(targetCenter);
            // Guards normalize against a body point sitting on the target centre, falling back to
            // a random drift.
            Vec3 slow = out.lengthSqr() > 1.0e-6 ? out.normalize().scale(0.1)
                    : jitter(0.08);
            mote(on, slow.add(jitter(0.05)),
                    12 + rnd.nextInt(10), 0.06f * scale, rnd.nextBoolean() ? WHITE : VOLT,
                    PALE_VIOLET, 0.006f, 0.94f);
        }
        Vec3 floor = victimFloor();
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(floor.add(out.scale(victimHalf() * 0.8))
                            .add(0, 0.08 , 0),
                    out.scale(0.06).add(0, 0.05 + rnd.nextDouble() * 0.04, 0),
                    26 + rnd.nextInt(12), 0.28f, 0.045f, SCORCH, 0.3f, 0.0016f, 0.93f);
        }
    }

    // --- held: charge flows back along the arc ---

    private void returnAct() {
        live = Math.min(1f, live + 0.1f);
        pressTarget(0.26f);                  // the arc keeps pressing the target
        
        // Spawn charge beads at the grip end of the arc.
        for (int i = 0; i < BEADS_PER_TICK && beads.size() < MAX_BEADS; i++) {
            Bead b = new Bead();
            b.born = age;
            b.speed = 0.85f + rnd.nextFloat() * 0.35f;
            beads.add(b);
        }
        
        // Some electricity leaks off the target while it is held
        if (age % 3 == 0) {
            Vec3 on = onTargetBody();
            mote(on, jitter(0.03), 10 + rnd.nextInt(6),
                    0.045f * scale, VOLT, CORE, 0.004f, 0.95f);
            sound(targetCenter, SoundEvents.COPPER_BULB_TURN_OFF, 0.22f, 1.1f + rnd.nextFloat() * 0.5f);
        }
    }

    // --- fading out ---

    private void fallAct() {
        live = Math.max(0f, live - 0.11f);
        wind = Math.max(0f, wind - 0.06f);
        feed = Math.max(0f, feed - 0.03f);
        // The closing sounds play only on the first tick of the fade.
        if (age == drainEnd + 1) {
            sound(grip(), SoundEvents.BEACON_DEACTIVATE, 0.45f, 0.9f);
            sound(mouth(), SoundEvents.COPPER_BULB_TURN_OFF, 0.35f, 0.8f);
        }
        // Cold embers off the held target.
        if (age % 4 == 0 && held) {
            Vec3 on = onTargetBody();
            mote(on, jitter(0.02), 12, 0.04f * scale, PALE_VIOLET, CORE, 0.003f, 0.96f);
        }
    }

    // --- beads flow grip -> mouth and feed the charge ---

    private void advanceBeads() {
        Iterator<Bead> it = beads.iterator();
        while (it.hasNext()) {
            Bead b = it.next();
            // Removal uses the same beadAt formula as drawBeads, so a bead stops being drawn in
            // the same tick it is counted as arrived. With speed 1.0 a bead takes 10 ticks to
            // arrive, and with speed 0.85 it takes about 11.8.
            if (beadAt(b, age) <= 0.0) {   // reached the mouth
                it.remove();
                feed = Math.min(1f, feed + BEAD_WORTH);
                arrived++;
            }
        }
        // Arrivals accumulate across ticks and are only flushed every third tick. This drives one
        // batched sound whose volume grows by 0.07 per bead, capped at 0.45.
        if (arrived > 0 && age % 3 == 0) {
            Vec3 at = mouth();
            sound(at, SoundEvents.COPPER_BULB_TURN_ON,
                    Math.min(0.45f, 0.14f + arrived * 0.07f), 1.0f + feed * 0.6f);
            // a flare at the mouth as the charge arrives
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(reach() * 0.1)),
                        new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        12 + rnd.nextInt(6), 0.05f * scale, CORE, VOLT, -0.003f, 0.95f);
            }
            mote(onCasterBody(), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                    16, 0.045f * scale, VOLT, CORE, -0.002f, 0.96f);
            arrived = 0;
        }
    }

    // fx-clock position of a bead on the arc: 1 at the grip, 0 at the mouth.
    private double beadAt(Bead b, float fxTime) {
        // Position is linear in time from the bead's birth tick. Values above 1 happen only before
        // birth, and drawBeads skips those and anything at or below 0.
        return 1.0 - (fxTime - b.born) * b.speed / BEAD_TICKS;
    }

    // --- the charge ring: floor points around the caster ---

    private void placeChargeRing() {
        Vec3 centre = casterFloor;
        ringR = reach() * 0.58;
        chargeRing = new Vec3[RING_ARCS];
        for (int i = 0; i < RING_ARCS; i++) {
            // The half-step offset puts each floor point mid-way along its ring arc, whose height
            // drawFeed takes from that point.
            double a = (2 * Math.PI / RING_ARCS) * (i + 0.5);
            chargeRing[i] = casterFloorAt(centre.x + Math.cos(a) * ringR,
                    centre.z + Math.sin(a) * ringR);
        }
    }

    // --- the ground crawls: short random walks on the ground around the
    // impact ---

    private void placeCrawls() {
        Vec3 foot = victimFloor();
        double run = Math.max(reach() * 1.1, victimHalf() * 3.4);
        for (int i = 0; i < EARTH_ARCS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Crawl c = new Crawl();
            c.born = age;
            c.path = new Vec3[EARTH_STEPS];
            double x = foot.x, z = foot.z;
            for (int s = 0; s < EARTH_STEPS; s++) {
                // Each step turns by up to ±0.45 rad, so crawls wander rather than run straight.
                // The total length is run spread over EARTH_STEPS.
                a += (rnd.nextDouble() - 0.5) * 0.9;
                double step = run / EARTH_STEPS;
                x += Math.cos(a) * step;
                z += Math.sin(a) * step;
                c.path[s] = groundAt(x, z);
            }
            crawls.add(c);
        }
    }

    // =====================================================================
    //  Rendering
    // =====================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float fxTime) {
        // Fully faded effects skip every draw call.
        if (fade <= 0.03f) {
            return;
        }
        drawWind(buffer, cam, left, up, fxTime);
        drawArc(buffer, cam, left, up, fxTime);
        drawBeads(buffer, cam, fxTime);
        drawEarth(buffer, cam, left, up, fxTime);
        drawFeed(buffer, cam, fxTime);
    }

    private void drawWind(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float fxTime) {
        if (wind <= 0.04f) {
            return;
        }
        Vec3 at = mouth();
        float r = (float) (reach() * 0.16) * wind;

        // the charge gathering at the mouth
        FxGeometry.puff(buffer, cam, left, up, at.x, at.y, at.z,
                r * 1.5f, PALE_VIOLET, DEEP_VIOLET, 0.3f * wind * fade, 12);
        FxGeometry.puff(buffer, cam, left, up, at.x, at.y, at.z,
                r * 0.7f, CORE, VOLT, 0.5f * wind * fade, 12);
        Vec3 toStone = throatAxis();
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, toStone,
                r * 1.8f, r * 0.26f, VOLT, 0.4f * wind * fade, 18);
        FxGeometry.starBurst(buffer, cam, left, up, at.x, at.y, at.z,
                r * 1.1f, r * 0.2f, 4, CORE, WHITE, 0.3f * wind * fade, fxTime * 0.22f);
    }

    // Direction the arc leaves the mouth; falls back to the aim direction.
    private Vec3 throatAxis() {
        // Samples the arc at t = 0.1. It falls back to dir when the mouth and that point coincide.
        Vec3 span = arcPoint(0.1).subtract(mouth());
        return span.lengthSqr() > 1.0e-6 ? span.normalize() : dir;
    }

    private void drawArc(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float fxTime) {
        if (live <= 0.03f || reveal <= 0.02f) {
            return;
        }
        float shown = reveal * live;
        float w = bore() * (0.7f + 0.5f * live);
        // The arc up to the shown fraction: a violet glow under a jagged bolt;
        // the seed changes every two ticks.
        long seed = (age / 2) * 2654435769L;
        Vec3 mouth = mouth();
        Vec3 span = grip().subtract(mouth);
        double apex = apex();
        // Segment count scales with the shown fraction, from 2 up to 21 at full reveal.
        int seg = Math.max(2, Math.round(21 * shown));
        for (int i = 0; i < seg; i++) {
            double t0 = (double) (shown * i) / seg;
            double t1 = (double) (shown * (i + 1)) / seg;
            Vec3 a = onArc(mouth, span, apex, t0);
            Vec3 b = onArc(mouth, span, apex, t1);
            // thinner towards the grip end
            float taper = 0.55f + 0.45f * (float) (1.0 - t0);
            FxGeometry.segment(buffer, cam, left, up, a, b,
                    w * 2.6f * taper, DEEP_VIOLET, 0.24f * live * fade);
            FxGeometry.bolt(buffer, cam, left, up, a, b,
                    seed + i * 31L, w * taper,
                    i % 2 == 0 ? CORE : WHITE, 0.72f * live * fade, 3);
        }
        // Head of the arc at its leading point, facing along the tangent.
        Vec3 head = onArc(mouth, span, apex, shown);
        // The tangent is taken backwards, clamped at t = 0, so the head faces away from the mouth.
        Vec3 before = onArc(mouth, span, apex, Math.max(0, shown - 0.06));
        Vec3 tangent = head.subtract(before);
        Vec3 hd = tangent.lengthSqr() > 1.0e-6 ? tangent.normalize() : dir;
        float hr = bore() * (3.2f + 2.0f * strike);
        FxGeometry.ringDir(buffer, cam, head.x, head.y, head.z, hd,
                hr, hr * 0.22f, VOLT, 0.5f * live * fade, 16);
        FxGeometry.disc(buffer, cam, head, hd, hr * 0.7f, 14,
                WHITE, VOLT, 0.35f * live * fade, 0);
    }

    // The beads: bright shards racing grip -> mouth along the arc, with
    // the same flight time the tick logic counts arrivals by.
    private void drawBeads(VertexConsumer buffer, Vec3 cam, float fxTime) {
        if (beads.isEmpty() || live <= 0.03f) {
            return;
        }
        float w = bore();
        Vec3 mouth = mouth();
        Vec3 span = grip().subtract(mouth);
        double apex = apex();
        // Shards are oriented by the horizontal normal of the span.
        Vec3 horizontal = new Vec3(span.x, 0, span.z);
        // The span can be vertical, for example when the grip is straight above the mouth, making
        // the cross product zero. The x axis is used then.
        Vec3 spin = (horizontal.lengthSqr() > 1.0e-6
                ? horizontal.cross(UP).normalize() : new Vec3(1, 0, 0));
        for (Bead b : beads) {
            double t = beadAt(b, fxTime);
            if (t <= 0.0 || t > 1.0) {
                continue;
            }
            Vec3 p = onArc(mouth, span, apex, t);
            Vec3 fwd = onArc(mouth, span, apex, Math.max(0, t - 0.07)).subtract(p);
            // A zero-length forward vector falls back to a short upright shard.
            Vec3 spark = fwd.lengthSqr() < 1.0e-8 ? UP.scale(w) : fwd.normalize().scale(w * 3.6);
            FxGeometry.shard(buffer, cam, p.subtract(spark.scale(0.5)), p.add(spark), w * 1.05f, spin,
                    VOLT, CORE, 0.92f * fade);
        }
    }

    private void drawEarth(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float fxTime) {
        if (strike > 0.03f) {
            Vec3 at = grip();
            // The bloom widens as the strike decays, from 1.1 to about 2.9 times victimHalf.
            float r = (float) (victimHalf() * (1.1 + (1f - strike) * 1.8));
            Vec3 toward = at.subtract(arcPoint(0.9));
            Vec3 bearing = toward.lengthSqr() > 1.0e-6 ? toward.normalize() : dir;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, bearing, r,
                    r * 0.16f, WHITE, 0.55f * strike * fade, 22);
            FxGeometry.sphereBand(buffer, cam, at, bearing, r * 0.55f,
                    -1.4f, 1.4f, 2, 12, PALE_VIOLET, CORE,
                    0.18f * strike * fade, 0.38f * strike * fade);
            FxGeometry.starBurst(buffer, cam, left, up, at.x, at.y, at.z,
                    r * 0.9f, r * 0.16f, 5, WHITE, VOLT,
                    0.42f * strike * fade, fxTime * 0.12f);
        }
        // bolts crawling over the ground around the impact
        if (crawls.isEmpty()) {
            return;
        }
        for (Crawl c : crawls) {
            float g = clamp01((fxTime - c.born) / 7f);   // the crawl races out
            if (g <= 0f) {
                continue;
            }
            // A crawl reaches full length after 7 ticks, holds until tick 12, then fades out over
            // 14 more.
            float fade0 = 1f - clamp01((fxTime - c.born - 12f) / 14f);
            if (fade0 <= 0.02f) {
                continue;
            }
            // Segments join path[i] to path[i+1], so at most length-1 are lit, which keeps i+1
            // within the array.
            int lit = Math.max(1, Math.round((c.path.length - 1) * g));
            for (int i = 0; i < lit; i++) {
                Vec3 a = c.path[i].add(0, BED_LIFT, 0);
                Vec3 b = c.path[i + 1].add(0, BED_LIFT, 0);
                FxGeometry.bolt(buffer, cam, left, up, a, b,
                        c.born * 131L + i * 17L, bore() * 0.8f,
                        i % 2 == 0 ? VOLT : CORE, 0.6f * fade0 * fade, 2);
            }
        }
    }

    // The charge ring on the caster's floor, lit by the wind-up and by the
    // charge fed back; while feeding, rings rise from the floor.
    private void drawFeed(VertexConsumer buffer, Vec3 cam, float fxTime) {
        // The ring exists only after the first wind tick.
        if (chargeRing == null) {
            return;
        }
        float lit = Math.max(wind * 0.5f, feed);
        if (lit <= 0.03f) {
            return;
        }
        Vec3 core = casterFloor;
        // the ring, one arc per floor point at that point's height
        for (int i = 0; i < RING_ARCS; i++) {
            double a0 = i * (2 * Math.PI / RING_ARCS);
            double a1 = a0 + 2 * Math.PI / RING_ARCS;
            FxGeometry.ringArc(buffer, cam, core.x, chargeRing[i].y + 0.05, core.z,
                    (float) ringR, (float) (ringR * 0.30), a0, a1, VOLT,
                    0.42f * lit * fade, 2);
        }
        // The rising rings stop once the effect is dying, even if feed remains.
        if (feed <= 0.03f || dying) {
            return;
        }
        // rings rising from the caster's floor while charge feeds in
        double climb = reach() * 0.95;
        for (int e = 0; e < 3; e++) {
            // Three rings are staggered a third apart and loop every 25 ticks, shrinking and
            // fading as they climb.
            float f = ((fxTime * 0.04f) + e / 3f) % 1f;
            FxGeometry.ringDir(buffer, cam, core.x, core.y + climb * f, core.z,
                    UP, (float) (ringR * 0.74 * (1 - f * 0.45)), (float) (ringR * 0.15),
                    CORE, 0.34f * feed * (1 - f) * fade, 16);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float fxTime) {
        // Scorch mark under the victim, fading over the rest of the effect.
        if (earthed && fade > 0.03f) {
            Vec3 floor = victimFloor();
            float r = (float) (victimHalf() * 1.5);
            float a = 0.26f * fade
                    * (1f - 0.6f * clamp01((fxTime - landTick) / Math.max(1, duration - landTick)));
            FxGeometry.disc(fog, cam, floor.add(0, 0.025, 0), UP, r, 20,
                    SCORCH, SCORCH, a, a * 0.15f);
        }
    }

    // =====================================================================
    //  State
    // =====================================================================

    private static final class Bead {
        float born;
        float speed;   // flight speed multiplier
    }

    private static final class Crawl {
        Vec3[] path;
        int born;
    }
}
