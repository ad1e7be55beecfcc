package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Acid spit effect. Acid wells up at the caster's mouth through the windup, then
 * two volleys of beads are lobbed forward: some land on the target's body, the
 * rest splash on the ground around it. Every landed bead leaves a boiling crater
 * that grows while the acid eats and then darkens.
 */
final class AcidFx extends AbstractMoveFx {

    // --- Palette ---------------------------------------------------------------
    private static final int ACID = -7348145;       // bright yellow-green body
    private static final int ACID_DEEP = -11656328;
    private static final int ACID_PALE = -1519361;
    private static final int FIZZ = -131088;
    private static final int ETCH = -12375278;      // crater body
    private static final int ETCH_RIM = -8563418;   // crater rim
    private static final int ETCH_DEAD = -12896207; // gutted husk
    private static final int MIST = -6375316;       // scald vapour

    // --- Reference timebase ----------------------------------------------------
    private static final int NOMINAL = 46;
    private static final float CONTACT_MIN = 0.46f, CONTACT_MAX = 0.62f;

    // --- Beats (ticks) ----------------------------------------------------------
    private static final int THRUST_LAG = 4;        // windup → thrust before the first volley
    private static final int VOLLEY_TWO = 17;       // second volley
    private static final int VOLLEY_END = 21;
    private static final int FLIGHT = 10;           // ticks in the air
    private static final int EAT_END = 34;          // craters stop eating

    private static final int BEADS_PER_VOLLEY = 11;
    private static final int MAX_BEADS = 30;
    private static final int MAX_SPOTS = 20;
    private static final double SPREAD = 0.62;      // cone ±half (both volleys)
    private static final float ON_BODY = 0.6f;      // chance a lob goes for the body
    private static final double SCATTER = 1.7;      // half-range × drawn out to/past the body
    private static final double FALL = 0.032;       // per-tick^2 gravity
    private static final double DRAG = 0.992;
    private static final double FLOOR_LIFT = 0.04;  // sit just off what was struck
    private static final double PROBE_LIFT = 0.50;  // how far above a bead the floor scan starts
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY; // open air, never struck
    private static final int PIT_SIDES = 8;
    private static final int PIT_BARBS = 4;         // etched shards per crater
    private static final float BOIL_TICKS = 14f;    // boiling window of a fresh crater
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // --- Live state ---------------------------------------------------------------
    private static final class Bead {
        Vec3 pos, prev, vel;   // launched arc
        Vec3 land, normal;     // contact point & face
        double floor = Double.NaN; // floor it was scanned against; NaN = not yet sampled
        float size;
        int age, flight;
        boolean hide;          // true → lands on the body
    }

    private static final class Spot {
        Vec3 at, normal;       // on the struck surface
        int born;
        float radius;
        long seed;
        boolean hide;          // on the foe's body (taller shards)
    }

    private final List<Bead> beads = new ArrayList<>();
    private final List<Spot> spots = new ArrayList<>();

    // volley schedule, scaled to the firing duration
    private final int wellEnd, thrustAt, volleyOne, volleyTwo, volleyEnd;
    /**
     * Flight is scaled like every other beat but kept at four ticks or more so launch arcs stay
     * readable on short firings.
     */
    private final int flight = Math.max(4, beat(FLIGHT));
    private final int eatEnd;

    // per-tick geometry, gathered once
    private AABB casterNow;
    private double reachNow;
    private AABB victimNow;

    private boolean thrown, bit;
    private float hit; // arrival flash, decays

    /** Scales the volley timing onto this firing's own length. */
    AcidFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        int contactFrom = (int) Math.ceil(duration * CONTACT_MIN);
        int contactTo = (int) Math.floor(duration * CONTACT_MAX);
        // First volley is launched one flight ahead of the contact window so it arrives as contact
        // opens; with duration 46 that is ceil(21.16)=22 minus flight 10, so tick 12.
        volleyOne = Math.max(3, contactFrom - flight);
        // Welling stops the tick before the first volley, and never before tick 2, so the load
        // division below never divides by zero.
        wellEnd = Math.max(2, volleyOne - 1);
        // Thrust fires THRUST_LAG ticks before the first volley but not before tick 1; in short
        // firings thrust and volley can crowd together.
        thrustAt = Math.max(1, volleyOne - THRUST_LAG);
        // Second volley lands by contactTo when possible, but never earlier than three ticks after
        // the first; on short firings the floor wins and it may land past the contact window.
        volleyTwo = Math.max(volleyOne + 3, Math.min(contactTo - flight, beat(VOLLEY_TWO)));
        // Trailing beads keep coming at least two ticks past the second volley.
        volleyEnd = Math.max(volleyTwo + 2, beat(VOLLEY_END));
        // Craters eat until at least the last bead has had its flight plus two ticks, otherwise
        // until the scaled beat or four ticks before the end, whichever is earlier.
        eatEnd = Math.max(volleyEnd + flight + 2, Math.min(beat(EAT_END), duration - 4));
    }

    /** Scale a NOMINAL-tick beat onto this firing's duration. */
    private int beat(int nominal) {
        // Float division keeps fractional scaling; at duration 23 a 17-tick beat rounds 8.5 to 9.
        // Never below one tick.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : k > 1f ? 1f : k;
    }

    /** The caster box, read live off the avatar, or a box around the source. */
    private AABB measureCaster() {
        AABB p = posedUserBox();
        if (p != null) return p;
        Entity caster = userEntity();
        return caster != null ? drawnBox(caster) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB casterBox() { return casterNow != null ? casterNow : measureCaster(); }

    private double measureReach() {
        AABB b = casterBox();
        // longest axis of the caster box
        double r = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        return r > 1e-3 ? r : 1.0;
    }

    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    /** The victim box for the smear, read on tick. */
    private AABB measureVictim() {
        AABB b = missed ? null : posedTargetBox();
        return b != null ? b : targetBox;
    }

    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    /** Lateral half-width of the struck body. */
    private double victimHalf() {
        AABB v = victim();
        return Math.max(0.1, Math.max(v.getXsize(), v.getZsize()) * 0.5);
    }

    /** Where the acid leaves — the live open mouth. */
    private Vec3 lip() {
        return mouth();
    }

    private static Vec3 rotate(Vec3 v, double a) {
        Vec3 flat = new Vec3(v.x, 0, v.z);
        if (flat.lengthSqr() < 1e-6) return new Vec3(1, 0, 0);
        flat = flat.normalize();
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(flat.x * c - flat.z * s, 0, flat.x * s + flat.z * c);
    }

    /** Launch velocity that carries a bead to {@code to} in about {@code ticks} ticks
     *  under this file's gravity. */
    private Vec3 launchVelocity(Vec3 from, Vec3 to, int ticks) {
        Vec3 d = to.subtract(from);
        double T = Math.max(1, ticks);
        // lift the start to make up for the fall over the flight
        return d.scale(1.0 / T).add(0, FALL * (T - 1) * 0.5, 0);
    }

    /** Spawn one acid bead. {@code hide} aims it at the body for a contact smear;
     *  otherwise it lands on the ground around the target. */
    private void throwBead(boolean hide) {
        // Beads past MAX_BEADS are dropped silently rather than replacing old ones.
        if (beads.size() >= MAX_BEADS) return;
        Vec3 from = lip();
        Bead b = new Bead();
        b.hide = hide;
        // Each bead gets up to two extra ticks of flight so a volley does not land in one frame.
        b.flight = flight + rnd.nextInt(3);
        if (hide) {
            b.land = onTargetBody();
            // hide face turns outward from the body hull
            Vec3 c = victim().getCenter();
            // The 0.28 vertical bias tilts the hide face up; a land point at the body centre falls
            // back to UP.
            Vec3 n = new Vec3(b.land.x - c.x, 0.28, b.land.z - c.z);
            b.normal = n.lengthSqr() < 1e-6 ? UP : n.normalize();
        } else {
            // floor lob — fan around the thrust dir, at, just past or behind the foe
            Vec3 out = rotate(dir, (rnd.nextDouble() - 0.5) * 2.0 * SPREAD);
            // Ground lobs land between 0.6 and 2.3 half-widths from the victim centre, so some
            // fall at its feet and some well past it.
            double away = victimHalf() * (0.6 + rnd.nextDouble() * SCATTER);
            Vec3 c = victim().getCenter();
            double x = c.x + out.x * away, z = c.z + out.z * away;
            // The scan starts at the target's foot height, so ground lobs find the floor at or
            // below where the target stands.
            b.land = new Vec3(x, surfaceUnder(x, z, targetBox.minY) + FLOOR_LIFT, z);
            b.normal = UP;
        }
        b.pos = from;
        b.prev = from;
        // Jitter is added after solving the arc, so a hide bead does not arrive exactly on the
        // body; it is snapped to land when its flight runs out.
        b.vel = launchVelocity(from, b.land, b.flight).add(jitter(0.015));
        b.size = (float) (reach() * (0.045 + rnd.nextDouble() * 0.03));
        beads.add(b);
    }

    /** A small bead dribbled from the lip onto the ground near the caster. */
    private void drool() {
        // Drool shares the bead cap, so heavy welling can use up room the volleys need.
        if (beads.size() >= MAX_BEADS) return;
        Vec3 from = lip().add(jitter(reach() * 0.05)).subtract(0, reach() * 0.04, 0);
        // land on the ground below the lip, with a random offset
        Vec3 g = casterGround();
        double x = from.x + (rnd.nextDouble() - 0.5) * reach() * 0.3;
        double z = from.z + (rnd.nextDouble() - 0.5) * reach() * 0.3;
        Bead b = new Bead();
        b.hide = false;
        b.land = new Vec3(x, surfaceUnder(x, z, g.y) + FLOOR_LIFT, z);
        b.normal = UP;
        b.flight = 10 + rnd.nextInt(6);
        b.pos = from;
        b.prev = from;
        b.vel = launchVelocity(from, b.land, b.flight);
        b.size = (float) (reach() * (0.04 + rnd.nextDouble() * 0.025));
        beads.add(b);
    }

    /** The surface under the point, or {@link #NO_FLOOR} when nothing lies below
     *  the probe. */
    private static double restFloor(Vec3 at) {
        double probe = at.y + PROBE_LIFT;
        double found = surfaceUnder(at.x, at.z, probe);
        // A hit at or above the probe start means the scan found nothing below; that is reported
        // as NO_FLOOR so the bead flies its full arc instead of stopping in mid air.
        return found >= probe - 1e-6 ? NO_FLOOR : found;
    }

    /** Open a crater, dropping the oldest ones past {@link #MAX_SPOTS}. */
    private void openSpot(Vec3 at, Vec3 normal, boolean hide, float radius) {
        Spot s = new Spot();
        s.at = at;
        s.normal = normal;
        s.hide = hide;
        s.born = age;
        s.radius = radius;
        // The seed lets renderDark rebuild the same shard layout every frame without storing it.
        s.seed = rnd.nextLong();
        spots.add(s);
        while (spots.size() > MAX_SPOTS) spots.remove(0);
    }

    /** A bead struck contact: splash, vapour and a crater. */
    private void settle(Bead b) {
        openSpot(b.pos.add(b.normal.scale(0.02)), b.normal, b.hide, b.size * (2.6f + rnd.nextFloat() * 1.6f));
        // splash motes slung off the contact
        for (int i = 0; i < 4; i++) {
            mote(b.pos, b.normal.scale(0.03 + rnd.nextDouble() * 0.04).add(jitter(0.03)), 10 + rnd.nextInt(6), b.size * 0.5f, ACID_PALE, ACID, 0.004f, 0.94f);
        }
        // vapour rising off the splash
        puff(b.pos.add(b.normal.scale(0.05)), b.normal.scale(0.02).add(0, 0.015, 0), 16 + rnd.nextInt(8), (float) (reach() * 0.16), 0.024f, MIST, 0.22f);
        // Only the first body bead strikes, shakes and plays the heavy sounds; later body beads
        // take the cheap splash path.
        if (b.hide && !bit) {
            bit = true;
            hit = 1;
            strikeTarget(1.1f, AbstractMoveFx.React.WOOZY);
            traumaNear(0.42f, 30.0);
            sound(b.pos, SoundEvents.SPLASH_POTION_BREAK, 1.0f, 0.85f);
            sound(b.pos, SoundEvents.SLIME_ATTACK, 0.9f, 1.2f);
            sound(b.pos, SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1.85f);
        } else if (rnd.nextInt(3) == 0) {
            sound(b.pos, SoundEvents.SPLASH_POTION_BREAK, 0.3f, 1.2f + rnd.nextFloat() * 0.45f);
        }
    }

    private void advanceBeads() {
        Iterator<Bead> it = beads.iterator();
        while (it.hasNext()) {
            Bead b = it.next();
            b.prev = b.pos;
            b.vel = b.vel.subtract(0, FALL, 0).scale(DRAG);
            b.pos = b.pos.add(b.vel);
            b.age++;
            // a falling ground bead stops on the first surface below it;
            // impact only registers on the way down
            if (!b.hide && b.vel.y < 0) {
                // The floor is sampled once, at the first descending tick, and reused for the rest
                // of the flight.
                if (Double.isNaN(b.floor)) b.floor = restFloor(b.pos);
                if (b.pos.y < b.floor + FLOOR_LIFT) {
                    // The bead is pinned onto the floor so the crater sits on the surface rather
                    // than below it.
                    b.pos = new Vec3(b.pos.x, b.floor + FLOOR_LIFT, b.pos.z);
                    settle(b);
                    it.remove();
                    continue;
                }
            }
            // Hide beads, and ground beads that never met a floor, always settle at their planned
            // land point when flight runs out.
            if (b.age >= b.flight) {
                b.pos = b.land;
                settle(b);
                it.remove();
            }
        }
    }

    @Override
    protected void onTick() {
        // Boxes and reach are measured once per tick here so every helper below reads the same
        // values within the tick.
        casterNow = measureCaster();
        reachNow = measureReach();
        victimNow = measureVictim();
        // The flash loses 14% each tick and stops drawing below 0.03, roughly 23 ticks after a
        // full hit.
        hit *= 0.86f;

        if (age == 1) {
            sound(lip(), SoundEvents.SLIME_SQUISH, 0.55f, 0.62f);
            sound(lip(), SoundEvents.BREWING_STAND_BREW, 0.45f, 0.7f);
        }

        // --- wind-up: acid wells up at the open mouth ----------------------------
        if (age <= wellEnd) {
            if (age < thrustAt) gatherSelf(0.55f);
            // Load runs from near 0 up to 1 at wellEnd, raising the squish pitch through the
            // windup.
            float load = (float) age / wellEnd;
            int strands = 2;
            for (int i = 0; i < strands; i++) {
                Vec3 at = lip().add(jitter(reach() * 0.09));
                mote(at, new Vec3(0, -0.02, 0).add(jitter(0.012)), 9 + rnd.nextInt(5), (float) (reach() * 0.035), ACID, ACID_PALE, 0.006f, 0.95f);
            }
            if (age % 3 == 0) {
                drool();
                sound(lip(), SoundEvents.SLIME_SQUISH, 0.32f, 0.65f + load * 0.35f);
            }
        }

        // --- THRUST: the jaw drives open and commits the load ----------------------
        if (age == thrustAt) thrustSelf(0f);

        // --- the two volleys ------------------------------------------------------
        if (age == volleyOne || age == volleyTwo) {
            // Only the first volley starts the trailing beads; the second fires on its own beat.
            if (age == volleyOne) thrown = true;
            Vec3 at = lip();
            sound(at, SoundEvents.GENERIC_SPLASH, 0.95f, age == volleyOne ? 1.25f : 1.4f);
            sound(at, SoundEvents.SLIME_ATTACK, 0.8f, 0.8f);
            sound(at, SoundEvents.WIND_CHARGE_THROW, 0.5f, 1.6f);
            for (int i = 0; i < BEADS_PER_VOLLEY; i++) throwBead(rnd.nextFloat() < ON_BODY);
            // aerosol sprayed with each ejection
            for (int i = 0; i < 10; i++) {
                Vec3 out = rotate(dir, (rnd.nextDouble() - 0.5) * 2.0 * SPREAD);
                mote(at.add(jitter(reach() * 0.08)), out.scale(0.1 + rnd.nextDouble() * 0.1).add(0, 0.03, 0), 12 + rnd.nextInt(8), (float) (reach() * 0.03), ACID_PALE, ACID, 0.01f, 0.95f);
            }
            // steam puffs at the lip
            for (int i = 0; i < 4; i++) puff(at.add(jitter(reach() * 0.1)), dir.scale(0.05).add(0, 0.02, 0), 18 + rnd.nextInt(8), (float) (reach() * 0.18), 0.026f, MIST, 0.24f);
        }

        // extra beads trail out until the volleys end
        if (thrown && age < volleyEnd && age % 2 == 0) throwBead(rnd.nextFloat() < ON_BODY);

        advanceBeads();

        // --- after the smear: craters eat at the foe and bubble ---------------------
        if (bit && age < eatEnd) {
            pressTarget(0.2f);
            if (age % 3 == 0 && !spots.isEmpty()) {
                Spot s = spots.get(rnd.nextInt(spots.size()));
                sound(s.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.25f, 1.4f + rnd.nextFloat() * 0.5f);
                mote(s.at.add(s.normal.scale(0.06)), s.normal.scale(0.035).add(jitter(0.015)), 12, (float) (reach() * 0.03), FIZZ, ACID_PALE, -0.002f, 0.96f);
            }
            // occasional vapour wisps from a crater
            if (age % 5 == 0 && !spots.isEmpty()) {
                Spot s = spots.get(rnd.nextInt(spots.size()));
                puff(s.at.add(s.normal.scale(0.08)), s.normal.scale(0.018).add(0, 0.022, 0), 20 + rnd.nextInt(10), (float) (reach() * 0.14), 0.028f, MIST, 0.2f);
            }
        }

        if (age == eatEnd) {
            // With no body hit, the closing sounds play at the impact point instead of the victim.
            sound(bit ? victim().getCenter() : impactPoint, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.55f);
            sound(bit ? victim().getCenter() : impactPoint, SoundEvents.SLIME_SQUISH, 0.35f, 0.65f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawBeads(buffer, cam, t);
        drawArrival(buffer, cam, camLeft, camUp, t);
        drawBoil(buffer, cam, t);
    }

    private void drawBeads(VertexConsumer buffer, Vec3 cam, float t) {
        if (beads.isEmpty()) return;
        // Partial-tick fraction for interpolating between the last two positions, clamped so a
        // stale t does not extrapolate.
        float partial = clamp01(t - age);
        for (Bead b : beads) {
            Vec3 at = b.prev.lerp(b.pos, partial);
            // The wake trails opposite the velocity; a near-stopped bead points its wake up.
            Vec3 back = b.vel.lengthSqr() < 1e-6 ? UP : b.vel.normalize().scale(-1);
            // the bead: a small droplet — forward cap plus a narrow wake, acid green, pale core
            FxGeometry.sphereBand(buffer, cam, at, back, b.size, -(float) (Math.PI / 2), (float) (Math.PI / 2), 2, 8, ACID_DEEP, ACID, 0.55f * fade, 0.8f * fade);
            FxGeometry.shard(buffer, cam, at.add(back.scale(b.size * 3.0)), at, b.size * 0.75f, ACID, ACID_PALE, 0.85f * fade);
        }
    }

    private void drawArrival(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (hit <= 0.03f) return;
        // Rings widen from 0.8 to 3.2 half-widths as the flash fades out.
        float r = (float) (victimHalf() * (0.8 + (1f - hit) * 2.4));
        // expanding splash rings at the impact point
        FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir, r, (float) (reach() * 0.09), ACID, 0.55f * hit * fade, 24);
        FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir, r * 0.62f, (float) (reach() * 0.05), ACID_PALE, 0.4f * hit * fade, 18);
        // brief sheen flickering across the flash
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z, (float) (reach() * 0.3 * hit), (float) (reach() * 0.06), 5, ACID_PALE, FIZZ, 0.3f * hit * fade, t * 0.2f);
    }

    /** Fresh craters boil over their first {@link #BOIL_TICKS} ticks. */
    private void drawBoil(VertexConsumer buffer, Vec3 cam, float t) {
        for (Spot s : spots) {
            float since = t - s.born;
            // Craters born after the render time are skipped.
            if (since < 0) continue;
            float boil = 1f - clamp01(since / BOIL_TICKS); // violent in, quiescing
            if (boil <= 0.03f) continue;
            float r = s.radius * grow(live(s, since));
            // seething disc over the pit
            FxGeometry.disc(buffer, cam, s.at.add(s.normal.scale(0.07)), s.normal, r * 1.25f, PIT_SIDES, FIZZ, ACID_PALE, 0f, 0.55f * boil * fade);
            // bright flash in the crater's first ticks
            if (since < 5f) FxGeometry.disc(buffer, cam, s.at.add(s.normal.scale(0.05)), s.normal, r * 0.8f, PIT_SIDES, FIZZ, ACID, 0.5f * (1f - since / 5f) * fade, 0f);
        }
    }

    /** Crater age, frozen at {@link #eatEnd} so pits stop growing once the acid
     *  stops eating. */
    private float live(Spot s, float since) {
        // Craters born after eatEnd get zero live age, so they stay at base radius.
        return Math.min(since, Math.max(0f, eatEnd - s.born));
    }

    /** Crater growth curve: a fast bloom over the first ~5 ticks, then a slower
     *  creep over the next 13. */
    private static float grow(float since) {
        // Growth ends at 2.5 times the base radius: 1 + 0.85 after five ticks, + 0.65 more by tick
        // 18.
        float open = clamp01(since / 5f), creep = clamp01((since - 5f) / 13f);
        return 1f + open * 0.85f + creep * 0.65f;
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f || spots.isEmpty()) return;
        // crater colour darkens to the dead tone over 8 ticks after eatEnd
        int body = FxGeometry.lerpColor(ETCH, ETCH_DEAD, clamp01(Math.max(0f, t - eatEnd) / 8f));
        for (Spot s : spots) {
            float since = t - s.born;
            if (since < 0) continue;
            float r = s.radius * grow(live(s, since));
            // floor stain — the memory of where acid landed
            FxGeometry.disc(fog, cam, s.at.add(s.normal.scale(0.03)), s.normal, r, PIT_SIDES, body, ETCH_RIM, 0.9f * fade, 0.3f * fade);
            // etched shards radiating off the crater — rebuilt from the stored seed
            Random rr = new Random(s.seed);
            // Crater-plane axes; a normal parallel to UP gives a zero cross, so X is used instead.
            Vec3 u = s.normal.cross(UP);
            u = u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
            Vec3 v = s.normal.cross(u).normalize();
            for (int i = 0; i < PIT_BARBS; i++) {
                // Each shard sits in its own quarter turn with a random offset under one radian,
                // so shards never bunch on one side.
                double a = Math.PI * 0.5 * i + rr.nextDouble();
                Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                Vec3 root = s.at.add(s.normal.scale(0.03)).add(out.scale(r * 0.95));
                // Body craters get taller shards than floor craters.
                FxGeometry.shard(fog, cam, root, root.add(out.scale(r * 0.32)).add(s.normal.scale(r * (s.hide ? 0.36 : 0.28))), r * 0.22f, ETCH_RIM, body, 0.85f * fade);
            }
        }
    }
}
