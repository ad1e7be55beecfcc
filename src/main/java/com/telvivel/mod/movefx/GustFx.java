package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Gust Shot</b> — a gust of wind is gathered into a seed of air in front of the
 * caster, hurled down the line of sight, then bursts against the target while the
 * ground beneath its path is scoured.
 *
 * <ul>
 *   <li><b>Gather</b> — for the first beats air motes fall inward onto the caster
 *       and dust is drawn off the ground around their feet, while a disc of air
 *       grows over a pale seed just in front of their body.</li>
 *   <li><b>Loose</b> — on the release beat the seed lets go: a pop of air motes
 *       rings the muzzle and dust kicks up under the caster.</li>
 *   <li><b>Transit</b> — the front streams down the flight line as a disc with a
 *       rim, a set of receding ribs, a hollow shell and spinning strands, while a
 *       line of dust is raked up from the ground across its width.</li>
 *   <li><b>Rupture</b> — against the victim the front bursts: wind motes swirl back
 *       across their body, puffs of air are thrown off the impact, and earth is
 *       thrown clear around the struck point.</li>
 *   <li><b>Sweep</b> — two counter-wound horns lance forward from the struck point
 *       while swirling motes wheel off both sides of it.</li>
 * </ul>
 *
 * <p>In the dark pass, the ground points recorded by {@link #onTick} while the front
 * crosses are joined into a raised trough of scoured earth.
 */
final class GustFx extends AbstractMoveFx {

    // ---- palette ---------------------------------------------------------
    private static final int AIR = 0xFFF4FBFF;        // seed core, burst body
    private static final int PALE = 0xFFD6EBFA;       // gust body, spray mist
    private static final int SKY = 0xFFA9CFE8;        // air pressure, ring rim
    private static final int DUST = 0xFFC9C3B8;       // wind-thrown earth, scour plumes
    private static final int DUST_DARK = 0xFF7C766C;  // heavy dirt, trough cuts

    // ---- timing (ticks @ NOMINAL=48) -------------------------------------
    private static final int NOMINAL = 48;
    private static final int DRAW_END = 12;    // load grows, seed tightens and brightens
    private static final int BEAT_NOMINAL = 13;   // release bloom ignites on this beat
    private static final int CROSS_NOMINAL = 14;  // ticks over which the ring travels
    private static final int HORN_NOMINAL = 16;   // readable long enough to count as the spike

    // ---- metrics -----------------------------------------------------------
    private static final float BUFFET_POWER = 0.9F;
    private static final float BUFFET_TRAUMA = 0.3F;

    private static final int FRONT_RIBS = 3;          // receding bands trailing the main ring
    private static final int FRONT_SIDES = 22;        // ring + cylinder tessellation
    private static final int SCOUR_SPOKES = 9;        // ground dust plumes kicked as it passes
    private static final double FRONT_OPEN = 0.55;    // main ring radius = reach * 0.55 at launch
    private static final double FRONT_SPREAD = 1.35;

    private static final float WASH_TICKS = 12F;
    private static final int HORN_SEGS = 26;
    private static final float HORN_TURNS = 2.3F;     // corkscrew coils per horn

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int drawEnd;
    private final int beatAt;
    private final int crossTicks;
    private final int hornTicks;

    private double reach = 1.0;

    // The flight line is frozen at the release beat; the caster's feet are re-read every tick.
    private Vec3 stand;        // caster's feet
    private Vec3 muzzle;       // where the wave left from
    private Vec3 landing;      // world contact point
    private Vec3 flightAxis = new Vec3(1, 0, 0);
    private Vec3 flightSide = new Vec3(0, 0, 1);
    private Vec3 flightLift = new Vec3(0, 1, 0);

    // Ground points across the width of the front, one per spoke, refreshed each crossing tick.
    private final Vec3[] scour = new Vec3[SCOUR_SPOKES];

    private boolean launched;
    private boolean broke;
    private int brokeAt = -1;

    // Offset of the impact point from the victim's centre, so the wash follows the body.
    private Vec3 washOffset;

    // Load growth, 0..1 over the draw stroke.
    private float draw;

    GustFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Scales nominal beats to the real duration, floored so there is always room for a draw
        // stroke before release. At duration 24, the beat is round(13*24/48)=7 and the draw ends
        // at round(6)=6.
        beatAt = Math.max(3, beat(BEAT_NOMINAL));
        // The draw must end strictly before the release beat, or onTick would route the beat tick
        // into drawStroke and launch would never run. It is floored at 2 for a short duration.
        drawEnd = Math.max(2, Math.min(beatAt - 1, beat(DRAW_END)));
        crossTicks = Math.max(4, beat(CROSS_NOMINAL));
        // Horns get whatever is left after release and crossing, but never fewer than 6 ticks.
        // With a short duration this floor can carry them past the nominal end.
        hornTicks = Math.max(6, Math.min(duration - beatAt - crossTicks, beat(HORN_NOMINAL)));
    }

    private int beat(int nominal) {
        // Float division before rounding keeps short durations from truncating to zero. The result
        // is never below 1 tick.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    // --- geometry --------------------------------------------------------

    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        Entity user = userEntity();
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        }
        return drawnBox(user);
    }

    private double measureReach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A zero-size box falls back to 1.0 so every reach-scaled radius and particle size stays
        // visible rather than collapsing to nothing.
        return longest > 0.001 ? longest : 1.0;
    }

    private double victimHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        double span = Math.max(box.getXsize(), box.getYsize());
        // Uses the larger of width and height, halved, so the burst and horns scale to the
        // victim's bulk. A degenerate box counts as span 1.0.
        return (span > 0.001 ? span : 1.0) * 0.5;
    }

    private Vec3 stand() {
        if (stand == null) {
            stand = casterGround();
        }
        return stand;
    }

    /** Horizontal aim direction — wind rides along the ground, so the shot flies level. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-vertical look direction has no horizontal part, so +X is used to avoid
        // normalizing a zero vector.
        return (flat.lengthSqr() < 1.0e-6) ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** The frozen, level flight line. */
    private Vec3 flatFlight() {
        Vec3 flat = new Vec3(flightAxis.x, 0, flightAxis.z);
        // Same guard for a flight line that runs almost straight up or down.
        return (flat.lengthSqr() < 1.0e-6) ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** Unit direction at the given angle around the flight axis — the column's skin points. */
    private Vec3 aroundFlight(double angle) {
        return flightSide.scale(Math.cos(angle)).add(flightLift.scale(Math.sin(angle)));
    }

    /** 0 while held, ramping to 1 over the crossing ticks. */
    private float travel(float t) {
        if (!launched) {
            return 0F;
        }
        // Goes from 0 at the release beat to 1 after crossTicks. It is clamped, so later ticks
        // hold the front at the landing point.
        return clamp01((t - beatAt) / crossTicks);
    }

    /** The column's leading centre at progress k ∈ [0, 1]. */
    private Vec3 frontAt(float k) {
        return muzzle.lerp(landing, k);
    }

    /** The main wave ring's radius at progress k — opens as it travels. */
    private double frontRadius(float k) {
        // Widens linearly from 0.55 to 1.35 times reach over the flight, matching FRONT_OPEN and
        // FRONT_SPREAD.
        return reach * (FRONT_OPEN + 0.8 * k);
    }

    /** Orthonormal plane spanning the axis's normal directions — the wave's rim frame. */
    private static Vec3[] planeOf(Vec3 axis) {
        Vec3 a = (axis.lengthSqr() < 1.0e-9) ? UP : axis.normalize();
        // UP is swapped for +X when the axis is within about 25° of vertical, because the cross
        // product would otherwise approach zero.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        // u is perpendicular to the axis, and axis×u finishes a right-handed frame, so the pair
        // spans the ring plane.
        return new Vec3[]{u, a.cross(u).normalize()};
    }

    // --- tick --------------------------------------------------------------

    @Override
    protected void onTick() {
        reach = measureReach();
        // Overwrites the cached feet each tick, so stand() only computes a fresh value if this
        // assignment left it null.
        stand = casterGround(); // follow the caster's feet every tick

        // The order matters: the draw stroke takes every tick up to drawEnd, the beat tick
        // launches, and later ticks cross, then break, then settle. The drawEnd < beatAt rule
        // keeps these branches disjoint.
        if (age <= drawEnd) {
            drawStroke();
        } else if (age == beatAt) {
            launch();
        } else if (launched && !broke) {
            cross();
            // The break fires on the first tick the front has fully arrived, which is also the
            // same tick cross last updates the scour points.
            if (age >= beatAt + crossTicks) {
                buffet();
            }
        } else if (broke) {
            settle();
        }
    }

    /** Gather: air motes fall in onto the caster while dust is drawn off the ground. */
    private void drawStroke() {
        // Steps linearly so draw reaches 1 on tick drawEnd. The clamp holds it there if the draw
        // stroke were entered again.
        draw = Math.min(1F, draw + 1F / drawEnd);
        gatherSelf(0.75F);

        if (age == 1) {
            sound(body().getCenter(), SoundEvents.BREEZE_INHALE, 0.7F, 0.85F);
        }
        for (int i = 0; i < 3; i++) { // gather motes fall inward toward the body
            Vec3 on = onCasterBody();
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.6, rnd.nextDouble() - 0.5);
            // A zero random offset cannot be normalized, so it is replaced with straight up.
            if (out.lengthSqr() < 1.0e-6) {
                out = UP;
            }
            out = out.normalize();
            Vec3 from = on.add(out.scale(reach * (0.45 + rnd.nextDouble() * 0.55)));
            // The velocity is the negated outward offset, so motes drift back onto the body, in
            // line with the gather.
            mote(from, from.subtract(on).scale(-0.12), 10 + rnd.nextInt(6),
                    (float) (reach * 0.03 * scale), PALE, SKY, 0F, 0.95F);
        }
        if (age % 2 == 0) { // dust the gather lifts off the ground while the wind feeds
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double r = reach * (0.8 + rnd.nextDouble() * 0.8);
            Vec3 foot = stand();
            Vec3 at = groundAt(foot.x + out.x * r, foot.z + out.z * r);
            puff(at.add(0, 0.05, 0), out.scale(-0.055).add(0, 0.018, 0),
                    16 + rnd.nextInt(8), (float) (reach * 0.16), 0.022F, DUST, 0.2F, 0.0018F, 0.94F);
        }
    }

    /** Release: the flight line is frozen and the gust snaps out the muzzle. */
    private void launch() {
        launched = true;

        thrustSelf(0F);

        AABB box = body();
        Vec3 aim = flatAim();
        // The muzzle sits just beyond the front face of the body along the level aim: half the box
        // width plus 0.2 reach.
        muzzle = box.getCenter().add(aim.scale(box.getXsize() * 0.5 + reach * 0.2));
        // The target point is captured once here, so the flight line stays frozen even if the
        // victim moves during transit.
        landing = impactPoint;

        Vec3 line = landing.subtract(muzzle);
        // If muzzle and landing coincide, the raw aim is used instead of normalizing a zero
        // vector.
        flightAxis = line.lengthSqr() > 1.0e-8 ? line.normalize() : dir;
        Vec3[] plane = planeOf(flightAxis);
        flightSide = plane[0];
        flightLift = plane[1];

        sound(muzzle, SoundEvents.WIND_CHARGE_THROW, 0.9F, 0.95F);
        sound(box.getCenter(), SoundEvents.PHANTOM_FLAP, 0.95F, 0.8F);
        sound(box.getCenter(), SoundEvents.WOOL_BREAK, 0.5F, 0.6F);
        sound(muzzle, SoundEvents.BREEZE_WHIRL, 0.55F, 0.75F);
        traumaNear(0.14F, 22);

        for (int i = 0; i < 16; i++) { // release pop ringing the muzzle
            Vec3 out = aroundFlight(rnd.nextDouble() * Math.PI * 2);
            mote(muzzle.add(out.scale(reach * 0.55 * rnd.nextDouble())),
                    flightAxis.scale(0.16 + rnd.nextDouble() * 0.1).add(out.scale(0.06)),
                    12 + rnd.nextInt(8), (float) (reach * 0.032 * scale), AIR, PALE, 0F, 0.96F);
        }
        Vec3 foot = stand();
        for (int i = 0; i < 8; i++) { // launch kick of dust under the caster
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = groundAt(foot.x + out.x * reach * 0.5, foot.z + out.z * reach * 0.5);
            puff(at.add(0, 0.05, 0), out.scale(0.06).add(flightAxis.scale(0.05)).add(0, 0.035, 0),
                    22 + rnd.nextInt(10), (float) (reach * 0.24), 0.045F, DUST, 0.26F, 0.002F, 0.93F);
        }
    }

    /** Transit: a column of air rolling down the line, an eddy line raked across the ground. */
    private void cross() {
        float k = travel(age);
        Vec3 at = frontAt(k);
        double r = frontRadius(k);

        if (age == beatAt + 1) {
            sound(at, SoundEvents.BREEZE_IDLE_AIR, 0.4F, 0.9F);
        } else if (age % 4 == 0) {
            sound(at, SoundEvents.SAND_BREAK, 0.26F, 0.7F + rnd.nextFloat() * 0.3F);
        }

        for (int i = 0; i < 4; i++) { // core draft churning ahead of the ring
            Vec3 out = aroundFlight(rnd.nextDouble() * Math.PI * 2);
            mote(at.add(out.scale(r * rnd.nextDouble())), flightAxis.scale(0.22).add(out.scale(0.05)),
                    10 + rnd.nextInt(6), (float) (reach * 0.03 * scale), AIR, SKY, 0F, 0.96F);
        }

        // The level line perpendicular to flight, which lays the scour spokes across the width of
        // the front.
        Vec3 flat = flatFlight().cross(UP);
        if (flat.lengthSqr() < 1.0e-6) {
            flat = new Vec3(0, 0, 1);
        }
        flat = flat.normalize();

        for (int i = 0; i < SCOUR_SPOKES; i++) { // the eddy line raking the ground
            // Spreads the spokes evenly from -r to +r. With 9 spokes, index 0 sits at -r, index 4
            // at the centre and index 8 at +r.
            double lateral = ((i / (double) (SCOUR_SPOKES - 1)) - 0.5) * 2 * r;
            double x = at.x + flat.x * lateral;
            double z = at.z + flat.z * lateral;
            scour[i] = groundAt(x, z);
            // Dust is thrown only on even ticks, and from one spoke in three each time, rotating
            // through the groups so the row is kicked in sequence.
            if (age % 2 == 0 && i % 3 == (age / 2) % 3) {
                puff(scour[i].add(0, 0.05, 0), flightAxis.scale(0.07).add(0, 0.03, 0).add(jitter(0.015)),
                        20 + rnd.nextInt(10), (float) (reach * 0.2), 0.038F, DUST, 0.24F, 0.002F, 0.93F);
                mote(scour[i].add(0, 0.06, 0), flightAxis.scale(0.1).add(0, 0.045, 0),
                        14 + rnd.nextInt(8), (float) (reach * 0.024 * scale), DUST_DARK, DUST, 0.026F, 0.95F);
            }
        }
    }

    /** Rupture: the column bursts, wind rakes the victim, earth is thrown clear around the hit. */
    private void buffet() {
        broke = true;
        brokeAt = age;

        // Stored relative to the victim's centre so the wash can be redrawn on the body as it
        // moves after being hit.
        washOffset = impactPoint.subtract(targetCenter);
        strikeTarget(BUFFET_POWER, React.SPIN);
        traumaNear(BUFFET_TRAUMA, 26);

        Vec3 at = impactPoint;
        sound(at, SoundEvents.WIND_CHARGE_BURST.value(), 0.95F, 0.85F);
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7F, 0.8F);
        sound(at, SoundEvents.SAND_BREAK, 0.5F, 0.7F);

        for (int i = 0; i < 24; i++) { // gust rebound swirling back across the hurt body
            Vec3 out = aroundFlight(rnd.nextDouble() * Math.PI * 2).add(flightAxis.scale(0.25)).normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.26).add(0, 0.06, 0),
                    14 + rnd.nextInt(10), (float) (reach * 0.026 * scale),
                    rnd.nextBoolean() ? AIR : SKY, PALE, 0.012F, 0.95F);
        }
        for (int i = 0; i < 8; i++) { // the breath of wind thrown off impact
            puff(at.add(jitter(victimHalf() * 0.7)), flightAxis.scale(0.06).add(jitter(0.02)).add(0, 0.022, 0),
                    20 + rnd.nextInt(10), (float) (victimHalf() * 0.55), 0.042F, PALE, 0.22F, 0.001F, 0.95F);
        }
        for (int i = 0; i < 10; i++) { // earth thrown clear by the bursting ring
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double r = victimHalf() * (0.6 + rnd.nextDouble() * 1.1);
            Vec3 g = groundAt(at.x + out.x * r, at.z + out.z * r);
            puff(g.add(0, 0.05, 0), out.scale(0.06).add(flightAxis.scale(0.04)).add(0, 0.032, 0),
                    24 + rnd.nextInt(10), (float) (victimHalf() * 0.4), 0.046F, DUST, 0.26F, 0.0018F, 0.94F);
        }
    }

    /** Sweep: swirling motes wheel off alternating sides beyond the struck point. */
    private void settle() {
        // The sweep lasts hornTicks ticks, matching how long drawHorns renders.
        if (age - brokeAt > hornTicks) {
            return;
        }
        if (age % 2 == 0) {
            // The side alternates every two ticks, so the motes wheel off left and right in turn.
            int side = (age / 2) % 2 == 0 ? 1 : -1;
            double along = victimHalf() * (0.8 + rnd.nextDouble() * 1.8);
            Vec3 at = impactPoint.add(flightAxis.scale(along))
                    .add(flightSide.scale(side * victimHalf() * (0.7 + rnd.nextDouble() * 0.5)));
            Vec3 swirl = flightLift.scale(side * 0.09).add(flightAxis.scale(0.06));
            mote(at, swirl, 14 + rnd.nextInt(8), (float) (reach * 0.024 * scale), PALE, SKY, 0F, 0.96F);
        }
    }

    @Override
    protected void onMissed() {
        // Clearing this makes drawWash bail out, since it requires a non-null offset.
        washOffset = null; // never roll a wash over a body that no longer exists
    }

    // --- renderCore ------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the effect has almost faded.
        if (fade <= 0.03F) {
            return;
        }
        drawLoad(buffer, cam, camLeft, camUp);
        drawFront(buffer, cam, camLeft, camUp, t);
        drawWash(buffer, cam, camLeft, camUp, t);
        drawHorns(buffer, cam, t);
    }

    /** The held load: a disc of churning air growing over a pale seed at the caster's hands. */
    private void drawLoad(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The load disc exists only before release. Once launched, the front takes over.
        if (draw <= 0.03F || launched) {
            return;
        }
        AABB box = body();
        Vec3 aim = flatAim();
        Vec3 at = box.getCenter().add(aim.scale(box.getXsize() * 0.5 + reach * 0.14));
        float r = (float) (reach * 0.55 * draw);
        float a = 0.26F * draw * fade;
        FxGeometry.disc(buffer, cam, at, aim, r, FRONT_SIDES, PALE, SKY, a, 0F);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, aim, r, (float) (reach * 0.035), AIR, a * 1.5F, FRONT_SIDES);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.7F, PALE, SKY, a * 0.8F, 10);
    }

    /** The wave front streaming down the line: ring, receding ribs, shell, spinning strands. */
    private void drawFront(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The muzzle and landing checks cover a render that happens before launch has set them.
        if (!launched || broke || muzzle == null || landing == null) {
            return;
        }
        float k = travel(t);
        // At full travel the front has arrived and the wash takes over, so the ring is not held on
        // screen at the landing point.
        if (k >= 1F) {
            return;
        }
        Vec3 at = frontAt(k);
        float r = (float) frontRadius(k);
        // Opacity drops from 0.42 to 0.22 as the front travels.
        float a = (0.42F - 0.2F * k) * fade;

        // The charged core, then its rim.
        FxGeometry.disc(buffer, cam, at, flightAxis, r, FRONT_SIDES, AIR, SKY, a * 0.55F, 0F);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, flightAxis, r, r * 0.16F, AIR, a * 1.4F, FRONT_SIDES);

        // The hollow shell the wind rolls — open in the middle so the wake shows through.
        FxGeometry.cylinder(buffer, cam, at.subtract(flightAxis.scale(r * 0.55)), at,
                r * 0.45F, r, FRONT_SIDES, SKY, AIR, a * 0.3F, a * 0.55F);

        // Trailing ribs pull the eye down the column and sell it as a body, not a sign.
        for (int i = 1; i <= FRONT_RIBS; i++) {
            // f runs 1/3, 2/3, 1, so each rib sits further back and is narrower and fainter than
            // the one before.
            float f = i / (float) FRONT_RIBS;
            Vec3 back = at.subtract(flightAxis.scale(r * 0.42 * f));
            FxGeometry.ringDir(buffer, cam, back.x, back.y, back.z, flightAxis,
                    r * (1F - 0.22F * f), r * 0.07F, PALE, a * (0.7F - 0.2F * f), FRONT_SIDES);
        }

        // Spinning strands trailing back from the rim, long enough to read as wind, not a laser.
        for (int i = 0; i < 6; i++) {
            // Six strands are spaced 60° apart, and the partial tick t makes them rotate smoothly.
            double ang = (Math.PI * 2 / 6) * i + t * 0.11;
            Vec3 out = aroundFlight(ang);
            Vec3 on = at.add(out.scale(r * 0.92));
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    on, on.subtract(flightAxis.scale(r * (0.7 + 0.5 * k))).add(out.scale(r * 0.18)),
                    r * 0.1F, PALE, a * 0.8F);
        }
    }

    /** The blast: a forward shockwave ring with a starburst flash where the wave struck. */
    private void drawWash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!broke || missed || washOffset == null) {
            return;
        }
        // t is the partial-tick age, so this is measured in fractional ticks since the break.
        float since = t - brokeAt;
        if (since < 0F || since >= WASH_TICKS) {
            return;
        }
        float k = clamp01(since / WASH_TICKS);
        double r = victimHalf();
        // Pulled back slightly against the flight direction, by 0.14 of the victim's half-size, so
        // the pressure plane sits just in front of the struck surface.
        Vec3 at = targetCenter.add(washOffset).subtract(flightAxis.scale(r * 0.14));
        float a = (1F - k) * fade;

        // A forward-facing plane of pressure, not a top-down halo, so the eye reads
        // the shot as going somewhere rather than exploding in place.
        float wide = (float) (r * (0.6 + 1.2 * k));
        // The disc faces along the flight axis. It widens from 0.6 to 1.8 times the victim's
        // half-size while fading.
        FxGeometry.disc(buffer, cam, at, flightAxis, wide, 20, AIR, SKY, 0.34F * a, 0F);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, flightAxis, wide, (float) (r * 0.14 * (1F - k) + 0.02), PALE, 0.48F * a, FRONT_SIDES);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (r * 0.45 * (0.5F + k)), (float) (r * 0.09), 4, AIR, PALE, 0.32F * (1F - k) * fade, t * 0.2F);
    }

    /** The spike: the shockwave forked into two counter-wound horns that lance forward. */
    private void drawHorns(VertexConsumer buffer, Vec3 cam, float t) {
        if (!broke) {
            return;
        }
        float since = t - brokeAt;
        // This uses the same hornTicks window as settle, so the horns and the swirling motes end
        // together.
        if (since < 0F || since >= hornTicks) {
            return;
        }
        float k = clamp01(since / hornTicks);
        double r = victimHalf();
        float a = (1F - k) * 0.42F * fade;
        float len = (float) (r * (1.6 + 2.4 * k));

        // Two horns bursting forward from where the main ring broke, mirrored about
        // the flight axis so the spike reads as a deliberate fork, not one stray arc.
        for (int s = -1; s <= 1; s += 2) {
            // Each root is pushed ahead of the impact and out to side s. As k grows, the roots
            // spread further apart.
            Vec3 root = impactPoint.add(flightAxis.scale(r * 0.8))
                    .add(flightSide.scale(s * r * (0.65 + 0.35 * k)));
            // A negative s flips both the turn direction and the spin, so the two horns are
            // mirrored and wound in opposite directions.
            FxGeometry.spiralDir(buffer, cam, root.x, root.y, root.z, flightAxis,
                    (float) (r * 0.45 * (1F - 0.3F * k)), len, s * HORN_TURNS, (float) (s * (t * 0.16)),
                    (float) (r * 0.12), PALE, a, HORN_SEGS, 1F);
            FxGeometry.cylinder(buffer, cam, root, root.add(flightAxis.scale(len)),
                    (float) (r * 0.3), (float) (r * 0.06), 10, SKY, AIR, a * 0.35F, 0F);
        }
    }

    // --- renderDark --------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Windcarve: as the wave crosses, the scoured ground points across its width
        // are joined into a raised trough in the darkness.
        if (fade <= 0.03F || !launched || broke || scour[0] == null) {
            // scour[0] stays null until the first crossing tick fills it, so the trough is skipped
            // on the beat tick itself.
            return;
        }
        float k = travel(t);
        if (k >= 1F) {
            return;
        }
        // The trough fades from 0.34 to 0.2 as the front travels, and it disappears once the front
        // arrives.
        float a = (0.34F - 0.14F * k) * fade;
        double rise = reach * 0.1;
        Vec3 off = flatFlight().scale(reach * 0.14);

        for (int i = 0; i + 1 < SCOUR_SPOKES; i++) {
            Vec3 startPt = scour[i];
            Vec3 endPt = scour[i + 1];
            // This guard covers spokes that cross has not filled yet.
            if (startPt != null && endPt != null) {
                FxGeometry.ridgeSpan(fog, cam,
                        startPt.add(0, 0.02, 0), endPt.add(0, 0.02, 0),
                        off, off, new Vec3(0, rise, 0), new Vec3(0, rise, 0),
                        DUST_DARK, DUST, a, a);
            }
        }
    }
}
