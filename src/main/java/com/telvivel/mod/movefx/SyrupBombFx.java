package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <h2>Syrup Bomb</h2>
 * A heavy globe of syrup loads at the caster's mouth, is hurled along an arc and
 * splats on the target.
 *
 * <ul>
 *   <li><b>Churn</b> - the globe grows at the mouth while drips fall off the
 *       caster.</li>
 *   <li><b>Hurl / flight</b> - the globe leaves the mouth and rides a lofted arc
 *       with a wobbling gloss and a drip tail.</li>
 *   <li><b>Splat</b> - the target crumples; splat ropes are thrown out to the
 *       ground, droplets spray off the body and a dark pool is laid at the
 *       splat point.</li>
 *   <li><b>Set</b> - on a hit, a syrup film clings to the target with drip-strings
 *       hanging down to the ground.</li>
 *   <li><b>Candy</b> - the syrup dries and fades with a final glint.</li>
 * </ul>
 */
final class SyrupBombFx extends AbstractMoveFx {

    // -------- palette --------
    /** Honeyed-lemon body. */
    private static final int SYRUP      = 0xFFF2C438;
    /** Deeper, more honey-dark. */
    private static final int SYRUP_DEEP = 0xFFC08A14;
    /** Sugared highlight. */
    private static final int GLAZE      = 0xFFFFF7DC;
    /** Accent for spray motes. */
    private static final int SAP        = 0xFF7CE04A;
    /** Dark honey pool. */
    private static final int POOL_DARK  = 0xFF4A3618;

    // -------- timing (56-tick nominal) --------
    private static final int NOMINAL      = 56;
    private static final int CHURN_END    = 12;   // windup - syrup loads at the mouth
    private static final int HURL         = 14;   // bolt leaves the mouth
    private static final int LAND         = 29;   // splat on the body
    private static final int SET_END      = 46;   // set phase ends; candy begins

    // -------- budgets --------
    private static final int MAX_BEADS   = 24;
    private static final int MAX_ROPES   = 9;
    private static final int MAX_STRINGS = 7;
    private static final int ROPE_SEGS   = 6;
    private static final int STRING_SEGS = 7;
    private static final int BOLUS_RINGS = 4, BOLUS_SIDES = 12, FILM_RINGS = 3, FILM_SIDES = 14;
    private static final int BED_ARCS    = 14;

    // -------- geometry --------
    private static final double BED_LIFT  = 0.04;   // height of the pool above the ground
    private static final double LOFT      = 0.16;   // arc height as a fraction of distance
    private static final double BOLUS_R   = 0.20;   // travelling globe, x reach
    /** Film shell size as a fraction of the victim's body span. */
    private static final double FILM_R    = 0.62;
    private static final double FILM_UNDER = 0.60;
    private static final double DROP_FALL = 0.032;  // syrup falls slow and heavy
    private static final double DROP_DRAG = 0.985;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A heavy droplet of syrup. */
    private static final class Bead {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float size;
        int age;
        int life;
        double floor = Double.NaN;
        boolean rested;
    }

    /** A splat-rope: a strand thrown from the splat point out to the ground. */
    private static final class Rope {
        Vec3 from;     // at the splat point
        Vec3 to;       // on the ground
        int born;
        float gauge;
    }

    /** A drip-string: a gooey strand hanging from the struck target to the ground. */
    private static final class Strand {
        Vec3 hide;     // on the victim's body
        Vec3 foot;     // on the ground beneath
        float gauge;
        double phase;
    }

    private final List<Bead> beads = new ArrayList<>();
    private final List<Rope> ropes = new ArrayList<>();
    private final List<Strand> strings = new ArrayList<>();

    private Vec3[] bedRing;
    private double bedR;
    /** Live body span - the bolt's reach. */
    private double reachNow;
    /** The fixed splat point; null until {@link #splatAct} sets it. */
    private Vec3 splatAt;
    /** The mouth the bolt left, for the arc's start. */
    private Vec3 hurlFrom;

    // -------- phase ticks --------
    private final int churnEnd;
    private final int hurlTick;
    private final int landTick;
    private final int setEnd;

    // -------- phase + latch state --------
    private float bolus;     // 1 = full globe, 0 = gone
    private float film;      // the clinging film on the target
    private float wet;       // coating wetness
    private float glint;     // sparkle weight
    private boolean churned, shoved, hurled, splatted, stuck;

    SyrupBombFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each phase tick is scaled from the 56-tick plan, then forced to keep at least a 1-tick
        // churn-to-hurl gap, 4 ticks of flight and 6 ticks of set. On a very short duration the
        // later phases can therefore run past durationTicks.
        this.churnEnd = Math.max(3, beat(CHURN_END));
        this.hurlTick = Math.max(churnEnd + 1, beat(HURL));
        this.landTick = Math.max(hurlTick + 4, beat(LAND));
        this.setEnd   = Math.max(landTick + 6, beat(SET_END));
    }

    private int beat(int nominal) {
        // With duration 28, HURL 14 scales to 7 and LAND 29 to round(14.5) = 15. Any value that
        // rounds to 0 is lifted to 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double measureReach() {
        AABB posed = posedUserBox();
        if (posed == null) {
            // Without a posed box, the reach falls back to half the target box height.
            return targetBox.getYsize() * 0.5;
        }
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    private double reach() {
        // This uses the per-tick cached reach when it is set. Before the first tick it measures
        // live.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /** Half the horizontal extent of the victim's body box. */
    private double victimHalf() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    /** The victim's full body span - sizes the film. */
    private double victimSpan() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box falls back to twice the half-width so the film radius is never near
        // zero.
        return longest > 0.001 ? longest : victimHalf() * 2.0;
    }

    /** Where the syrup is - the fixed splat point once it has landed, the aimed
     *  point before. */
    private Vec3 splat() {
        return splatAt != null ? splatAt : impactPoint;
    }

    @Override
    protected void onTick() {
        reachNow = measureReach();
        glint *= 0.86f;

        if (age <= churnEnd) churnAct();
        // Fires once, four ticks before the hurl, or on tick 1 when hurlTick is 4 or less. The
        // shoved latch keeps it from repeating.
        if (age == Math.max(1, hurlTick - 4) && !shoved) {
            shoved = true;
            thrustSelf(0f);
        }
        if (age >= hurlTick && !hurled) hurlAct();
        if (age > hurlTick && age < landTick) flightAct();
        // Uses >= together with a latch, so a frame that skips past landTick still splats exactly
        // once.
        if (age >= landTick && !splatted) splatAct();
        // The set phase runs only after the splat has latched. Because setEnd is at least landTick
        // + 6, it always gets some ticks.
        if (splatted && age > landTick && age <= setEnd) setAct();
        if (age > setEnd) candyAct();
        advanceBeads();
    }

    @Override
    protected void onMissed() {
        stuck = false;
        strings.clear();
        film = 0f;
    }

    // ------------------------------- acts -------------------------------

    /** The globe loads at the mouth while drips fall off the caster. */
    private void churnAct() {
        bolus = Math.min(1f, bolus + 1f / Math.max(1, churnEnd));
        if (!churned) {
            churned = true;
            sound(mouth(), SoundEvents.HONEY_BLOCK_SLIDE, 0.55f, 0.65f);
            sound(mouth(), SoundEvents.SLIME_SQUISH, 0.45f, 0.6f);
        }
        for (int i = 0; i < 2; i++) {
            Vec3 on = onCasterBody();
            drop(on, new Vec3(0, -0.02, 0).add(jitter(0.012)), 0.055f);
        }
        if (age % 4 == 0) sound(mouth(), SoundEvents.BEEHIVE_DRIP, 0.3f, 0.8f + rnd.nextFloat() * 0.3f);
    }

    /** The bolt leaves the mouth with a burst of motes around it. */
    private void hurlAct() {
        hurled = true;
        hurlFrom = mouth();
        sound(mouth(), SoundEvents.SPLASH_POTION_THROW, 0.7f, 0.7f);
        sound(mouth(), SoundEvents.SHULKER_SHOOT, 0.45f, 0.65f);
        Vec3 at = boltAt(age);
        for (int i = 0; i < 8; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(at.add(out.scale(reach() * BOLUS_R * 0.7)),
                out.scale(0.03).add(dir.scale(0.05)), 10 + rnd.nextInt(6),
                0.05f * scale, SYRUP, GLAZE, 0.004f, 0.95f);
        }
    }

    /** The globe rides the arc; drips trickle off its tail. */
    private void flightAct() {
        bolus = 1f;
        Vec3 at = boltAt(age);
        if (age % 2 == 0) {
            drop(at.subtract(dir.scale(reach() * BOLUS_R * 0.9)), jitter(0.02), 0.06f);
        }
        mote(at.add(jitter(reach() * BOLUS_R * 0.5)), jitter(0.01), 8,
            0.05f * scale, GLAZE, SYRUP, 0.004f, 0.95f);
    }

    /** The splat: the target is struck, ropes are thrown to the ground, droplets
     *  spray off the body and the pool is laid. */
    private void splatAct() {
        splatted = true;
        bolus = 0f;
        wet = 1f;
        glint = 1f;
        // This freezes the splat point, so ropes, pool and strings keep their anchor even if
        // impactPoint later moves with the target.
        splatAt = impactPoint;
        // Only a hit sticks: a miss gets no film and no drip-strings.
        if (!missed) {
            stuck = true;
            film = 1f;
        }

        strikeTarget(0.95f, React.CRUMPLE);
        traumaNear(0.24f, 22);

        sound(splat(), SoundEvents.SLIME_ATTACK, 0.85f, 0.7f);
        sound(splat(), SoundEvents.SLIME_BLOCK_BREAK, 0.65f, 0.6f);
        sound(splat(), SoundEvents.HONEY_DRINK, 0.55f, 0.75f);

        double half = victimHalf();

        // splat ropes: strands thrown from the splat point out to the ground, evenly
        // spaced around the aim with a little angular jitter.
        for (int i = 0; i < MAX_ROPES; i++) {
            double a = (Math.PI * 2 / MAX_ROPES) * i + rnd.nextDouble() * 0.3;
            Vec3 out = aroundAim(a);
            double run = half * (1.4 + rnd.nextDouble() * 1.3);
            double x = splat().x + out.x * run;
            double z = splat().z + out.z * run;
            Rope r = new Rope();
            r.from = splat();
            r.to = groundAt(x, z).add(0, 0.04, 0);
            r.gauge = (float) (half * (0.10 + rnd.nextDouble() * 0.06));
            r.born = age;
            ropes.add(r);
        }

        // spray droplets thrown outward and slightly up off the body.
        for (int i = 0; i < 20; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5));
            // A jittered offset can cancel to near zero, and normalizing it would give NaN. In
            // that case the aim direction is used.
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : dir;
            drop(onTargetBody(), out.scale(0.06 + rnd.nextDouble() * 0.10).add(0, 0.10, 0),
                0.06f);
        }
        for (int i = 0; i < 10; i++) {
            mote(onTargetBody(), jitter(0.03).add(0, 0.05, 0), 14 + rnd.nextInt(10),
                0.05f * scale, rnd.nextBoolean() ? SAP : GLAZE, SYRUP, 0f, 0.95f);
        }

        placeBed();

        // Strings are hung only on a hit. onMissed clears them again if a miss is flagged after
        // the splat.
        if (stuck) hangStrings();
    }

    /** The coating clings to the target while drips fall from the strings. */
    private void setAct() {
        // Wetness never drops below 0.35 during the set phase. Only candyAct takes it down to
        // zero.
        wet = Math.max(0.35f, wet - 0.02f);
        if (stuck) {
            film = Math.min(1f, film + 0.06f);
            pressTarget(0.35f);
        }

        // a loose drip falls from a random strand's top.
        if (age % 4 == 0 && stuck && !strings.isEmpty()) {
            Strand s = strings.get(rnd.nextInt(strings.size()));
            drop(s.hide.add(jitter(0.05)), new Vec3(0, -0.01, 0), 0.05f);
        }
        if (age % 5 == 0) {
            sound(splat(), SoundEvents.HONEY_BLOCK_SLIDE, 0.28f, 0.9f + rnd.nextFloat() * 0.25f);
        }
        if (age % 7 == 0) {
            sound(splat(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.25f,
                0.75f + rnd.nextFloat() * 0.4f);
        }
    }

    /** Endgame: the syrup dries and fades, with a glint as it turns to candy. */
    private void candyAct() {
        wet = Math.max(0f, wet - 0.06f);
        film = Math.max(0f, film - 0.04f);
        // This is the first candy tick, so the closing glint and sounds play once.
        if (age == setEnd + 1) {
            glint = 1f;
            sound(splat(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.2f);
            sound(splat(), SoundEvents.GLASS_PLACE, 0.3f, 0.9f);
        }
    }

    /** The globe's point in the air at {@code t}: a straight line to the impact
     *  point bowed upward into an arc. */
    private Vec3 boltAt(float t) {
        // k is the flight fraction clamped to 0..1, so boltAt stays at the impact point after
        // landTick and at the start before hurlTick. The divisor is floored at 1, although the
        // constructor already keeps landTick at least four ticks past hurlTick.
        float k = Math.min(1f, Math.max(0f, (t - hurlTick) / Math.max(1, landTick - hurlTick)));
        Vec3 from = hurlFrom != null ? hurlFrom : mouth();
        Vec3 span = impactPoint.subtract(from);
        // 4k(1-k) peaks at 1 when k = 0.5, so the apex rises LOFT times the horizontal distance.
        // For a 10-block throw the peak is 1.6 blocks above the straight line, and the lift is
        // zero at both ends.
        double loft = span.horizontalDistance() * LOFT * 4.0 * k * (1f - k);
        return from.add(span.scale(k)).add(0, loft, 0);
    }

    // ------------------------------- syrup system -------------------------------

    /** Spawn a droplet only while the budget allows. */
    private void drop(Vec3 at, Vec3 vel, float size) {
        // Once 24 beads are live, new drops are silently discarded rather than replacing old ones.
        if (beads.size() >= MAX_BEADS) return;
        Bead b = new Bead();
        b.pos = at;
        b.prev = at;
        b.vel = vel;
        b.size = size * scale;
        b.life = 40 + rnd.nextInt(24);
        beads.add(b);
    }

    /** Droplets fall slow and heavy and come to rest, spreading, when they reach
     *  the ground. They do not bounce. */
    private void advanceBeads() {
        Iterator<Bead> it = beads.iterator();
        while (it.hasNext()) {
            Bead b = it.next();
            b.prev = b.pos;
            if (!b.rested) {
                b.vel = b.vel.add(0, -DROP_FALL, 0).scale(DROP_DRAG);
                b.pos = b.pos.add(b.vel);
                // The floor is looked up only once the bead is falling, and only once per bead. It
                // is cached in floor, with NaN meaning not yet sampled.
                if (b.vel.y < 0.0) {
                    if (Double.isNaN(b.floor)) b.floor = surfaceUnder(b.pos.x, b.pos.z, targetBox.minY);
                    // A resting bead sits BED_LIFT above the surface, the same height as the pool,
                    // and grows by 1.4x.
                    if (b.pos.y < b.floor + BED_LIFT) {
                        b.pos = new Vec3(b.pos.x, b.floor + BED_LIFT, b.pos.z);
                        b.rested = true;
                        b.size *= 1.4f; // spreads on the ground
                        if (rnd.nextInt(4) == 0) {
                            sound(b.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.22f,
                                0.7f + rnd.nextFloat() * 0.4f);
                        }
                    }
                }
            }
            // Rested beads still age and are removed at the end of their life. The life is 40 to
            // 63 ticks, set in drop.
            if (++b.age >= b.life) it.remove();
        }
    }

    /** Drip-strings: gooey strands from the target's body down to the ground. */
    private void hangStrings() {
        double half = victimHalf();
        for (int i = 0; i < MAX_STRINGS; i++) {
            Strand s = new Strand();
            s.hide = onTargetBody();
            double x = s.hide.x + (rnd.nextDouble() - 0.5) * half * 0.6;
            double z = s.hide.z + (rnd.nextDouble() - 0.5) * half * 0.6;
            s.foot = groundAt(x, z).add(0, 0.04, 0);
            s.gauge = (float) (half * (0.055 + rnd.nextDouble() * 0.04));
            s.phase = rnd.nextDouble() * Math.PI * 2;
            strings.add(s);
        }
    }

    /** The pool around the splat point. */
    private void placeBed() {
        // The pool radius is the larger of 1.7 half-widths and half the caster's reach, so a thin
        // target still gets a visible pool.
        bedR = Math.max(victimHalf() * 1.7, reach() * 0.5);
        bedRing = new Vec3[BED_ARCS];
        for (int i = 0; i < BED_ARCS; i++) {
            // The +0.5 samples the ground at the middle of each arc. renderDark draws arc i from i
            // to i+1 at the height sampled there.
            double a = (Math.PI * 2 / BED_ARCS) * (i + 0.5);
            bedRing[i] = groundAt(splat().x + Math.cos(a) * bedR, splat().z + Math.sin(a) * bedR);
        }
    }

    // ------------------------------- render -------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        if (fade <= 0.03f) return;
        drawBolus(buffer, cam, camLeft, camUp, t);
        drawRopes(buffer, cam, camLeft, camUp, t);
        drawStrings(buffer, cam, camLeft, camUp, t);
        drawFilm(buffer, cam, camLeft, camUp, t);
        drawBeads(buffer, cam, camLeft, camUp, t);
    }

    /** The loading / travelling globe with a tapered drip tail and a sparkle. */
    private void drawBolus(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t) {
        // Once splatted, the globe is hidden even if bolus has not yet been set to zero in that
        // frame.
        if (bolus <= 0.03f || splatted) return;
        boolean flying = t > hurlTick;
        Vec3 at = flying ? boltAt(t) : mouth().add(dir.scale(reach() * BOLUS_R * 1.1));
        float r = (float) (reach() * BOLUS_R) * bolus;
        Vec3 axis = flying ? dir : UP; // a loading globe hangs upright
        // in flight the gloss band sways back and forth along the axis.
        double wob = flying ? Math.sin(t * 0.55) * 0.18 : 0.0;

        // the globe of syrup
        FxGeometry.sphereBand(buffer, cam, at, axis, r, -1.5f, 1.5f, BOLUS_RINGS, BOLUS_SIDES,
            SYRUP_DEEP, SYRUP, 0.55f * bolus * fade, 0.80f * bolus * fade);
        // bright gloss up the front
        FxGeometry.sphereBand(buffer, cam, at.add(axis.scale(r * (0.25 + wob))), axis, r * 0.62f,
            -1.5f, 1.5f, 2, BOLUS_SIDES, SYRUP, GLAZE, 0.60f * bolus * fade, 0.85f * bolus * fade);

        if (flying) {
            // the drip tail trailing behind the flight
            Vec3 tail = at.subtract(dir.scale(r * 3.2));
            FxGeometry.cylinder(buffer, cam, at, tail, r * 0.34f, r * 0.05f, 8,
                SYRUP, SYRUP_DEEP, 0.55f * fade, 0f);
        } else {
            // loading: a drop hangs off the bottom
            Vec3 tip = at.subtract(0, r * 2.1, 0);
            FxGeometry.cylinder(buffer, cam, at, tip, r * 0.42f, r * 0.06f, 8,
                SYRUP, SYRUP_DEEP, 0.60f * bolus * fade, 0f);
        }

        // the sparkle on the globe
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
            r * (0.70f + glint * 0.50f), r * 0.18f, 4,
            GLAZE, GLAZE, (0.16f + glint * 0.20f) * bolus * fade, t * 0.10f);
    }

    /** The splat-ropes: strands arcing from the splat point to the ground,
     *  thinning toward their ends. */
    private void drawRopes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t) {
        if (ropes.isEmpty()) return;
        for (Rope r : ropes) {
            // A rope appears over its first five ticks after splat. Before then run is zero or
            // less and it is skipped.
            float run = Math.min(1f, (t - r.born) / 5f); // extends over five ticks
            if (run <= 0f) continue;
            float alpha = 0.7f * wet * fade;
            for (int i = 0; i < ROPE_SEGS; i++) {
                // Segments cover only the part of the rope drawn so far, from 0 to run, so the
                // strand grows outward from the splat point.
                double s0 = run * i / ROPE_SEGS, s1 = run * (i + 1) / ROPE_SEGS;
                Vec3 a = ropePoint(r, s0), b = ropePoint(r, s1);
                float taper = 1f - (float) s0 * 0.55f;
                FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, r.gauge * taper,
                    SYRUP, alpha);
                FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, r.gauge * 0.35f * taper,
                    GLAZE, alpha * 0.8f);
            }
        }
    }

    /** A point along a rope: lerp from splat point to ground, bowed upward. */
    private Vec3 ropePoint(Rope r, double s) {
        Vec3 span = r.to.subtract(r.from);
        // This uses the same 4s(1-s) bow as boltAt, with a peak at 0.3 times the horizontal
        // distance. A rope running 2 blocks out rises 0.6.
        double lift = span.horizontalDistance() * 0.30 * 4.0 * s * (1.0 - s);
        return r.from.add(span.scale(s)).add(0, lift, 0);
    }

    /** The drip-strings: swaying strands hanging from the target to the ground. */
    private void drawStrings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             float t) {
        if (strings.isEmpty() || film <= 0.03f) return;
        for (Strand s : strings) {
            Vec3 span = s.foot.subtract(s.hide);
            // The sway axis is perpendicular to the strand and vertical. A strand that hangs
            // straight down has a zero cross product, so it falls back to the x axis.
            Vec3 side = span.cross(UP);
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
            Vec3 prev = s.hide;
            for (int i = 1; i <= STRING_SEGS; i++) {
                double k = i / (double) STRING_SEGS;
                // The sin(πk) factor holds both ends still, at the body and the ground, while the
                // middle sways.
                double sway = Math.sin(t * 0.14 + s.phase + k * Math.PI) * s.gauge * 2.2
                    * Math.sin(Math.PI * k);
                Vec3 next = s.hide.add(span.scale(k)).add(side.scale(sway));
                float taper = 1f - (float) k * 0.5f;
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, s.gauge * taper,
                    SYRUP, 0.62f * film * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, s.gauge * 0.34f * taper,
                    GLAZE, 0.7f * film * fade);
                prev = next;
            }
        }
    }

    /** The syrup film: a light shell around the target's centre with a shine ring
     *  that brightens with {@code wet}, and a glint while it is fresh. */
    private void drawFilm(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          float t) {
        if (film <= 0.04f || missed) return;
        AABB victim = posedTargetBox();
        Vec3 centre = victim != null ? victim.getCenter() : targetCenter;
        float r = (float) (victimSpan() * FILM_R);
        // the broad shell
        FxGeometry.sphereBand(buffer, cam, centre, UP, r, -1.25f, 1.25f,
            FILM_RINGS, FILM_SIDES, SYRUP_DEEP, SYRUP, 0.14f * film * fade, 0.26f * film * fade);
        // the shine ring, brighter while the coating is wet
        float shine = 0.30f * film * (0.35f + wet * 0.65f) * fade;
        FxGeometry.ringDir(buffer, cam, centre.x, centre.y, centre.z, UP,
            r * 1.02f, r * 0.20f, GLAZE, shine, 20);
        if (glint > 0.03f) {
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, centre.x, centre.y + r * 0.4,
                centre.z, r * 0.55f * glint, r * 0.14f, 4, GLAZE, GLAZE, 0.30f * glint * fade,
                t * 0.08f);
        }
    }

    /** Falling droplets and rested beads, partial-tick lerped. */
    private void drawBeads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t) {
        // The partial tick is clamped to 0..1, so the lerp between the last two positions never
        // extrapolates.
        double partial = Math.min(1.0, Math.max(0.0, t - age));
        for (Bead b : beads) {
            float lifeF = b.age / (float) b.life;
            // Fade is quadratic in life fraction: a bead halfway through its life still shows at
            // 75% opacity.
            float alpha = (1f - lifeF * lifeF) * fade;
            Vec3 at = b.prev.lerp(b.pos, partial);
            if (b.rested) {
                FxGeometry.ring(buffer, cam, at.x, at.y, at.z, b.size * 1.6f, b.size * 1.5f,
                    SYRUP, 0.55f * alpha, 10);
            } else {
                FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, b.size,
                    SYRUP, SYRUP_DEEP, 0.80f * alpha, 8);
            }
        }
    }

    /** The dark pool at the splat point, and a dark shell around a stuck target. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        if (fade <= 0.03f) return;
        // The pool grows in over six ticks after landing.
        if (bedRing != null && !dying) {
            // This is negative before landTick, but bedRing exists only after the splat, so in
            // practice it ramps from 0 to 1.
            float bed = Math.min(1f, (t - landTick) / 6f);
            for (int i = 0; i < BED_ARCS; i++) {
                double a0 = (Math.PI * 2 / BED_ARCS) * i;
                double a1 = a0 + (Math.PI * 2 / BED_ARCS);
                FxGeometry.ringArc(fog, cam, splat().x, bedRing[i].y + BED_LIFT, splat().z,
                    (float) bedR * 0.62f, (float) (bedR * 0.95), a0, a1,
                    POOL_DARK, 0.34f * bed * fade, 2);
            }
        }
        // the dark shell under the film
        if (film <= 0.05f || missed) return;
        AABB victim = posedTargetBox();
        Vec3 centre = victim != null ? victim.getCenter() : targetCenter;
        float r = (float) (victimSpan() * FILM_UNDER);
        FxGeometry.sphereBand(fog, cam, centre, UP, r, -1.15f, 1.15f,
            2, 10, POOL_DARK, SYRUP_DEEP, 0.22f * film * fade, 0.12f * film * fade);
    }
}
