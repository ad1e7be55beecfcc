package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Arm thrust: a flurry of alternating palm jabs. The caster braces and the
 * palms heat up, then a short volley of jabs lands on the target, each one
 * leaving a fading impact print. While the caster stands on ground, every
 * thrust kicks grit up around the bracing foot.
 */
final class ArmThrustFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFFFF2DA;              // highlights (#fff2da)
    private static final int ORANGE = 0xFFFF9A2E;            // "burning orange" (#ff9a2e)
    private static final int DEEP_ORANGE = 0xFFE2570C;       // deep orange (#e2570c)
    private static final int PALE_TAN = 0xFFDCC49B;          // pale tan dust (#dcc49b)
    private static final int DUST = 0xFF6E5E4A;              // ground dust (#6e5e4a)
    private static final int PRESSED = 0xFF2E2620;           // pressed darkness (#2e2620)

    /** Duration the beats are authored for. */
    private static final int NOMINAL = 42;
    /** Nominal end of the set phase. */
    private static final int SET_END = 8;

    private static final float CONTACT_MIN = 0.46f;          // contact window, as fractions of the duration
    private static final float CONTACT_MAX = 0.62f;
    /** Jabs in each strength flurry. */
    private static final int THRUSTS = 4;
    /** Strength wave: flurry jabs strike in a steady one-two cadence (ticks apart). */
    private static final int THRUST_SPACING = 2;
    /** Ticks the jab gesture is queued ahead of its strike. */
    private static final int FLURRY_LAG = 2;

    /** Lifetime of an impact print, in ticks. */
    private static final float PRINT_TICKS = 11.0f;
    private static final int PRINT_SIDES = 18;
    private static final int HOOP_SIDES = 22;
    private static final int CONE_SIDES = 14;
    private static final int MAX_PRINTS = THRUSTS;

    private static final int PALM_RINGS = 2;
    private static final int PALM_SIDES = 10;
    private static final float HALF_PI = (float) (Math.PI / 2d);

    private static final double FLOOR_LIFT = 0.05;
    private static final double GROUND_CLEAR = 0.5;
    private static final float GRIT_FALL = 0.0021f;
    private static final float GRIT_DRAG = 0.93f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** The caster's own body bounds, captured in {@link #onTick}. */
    private AABB bodyNow;
    /** The caster's body reach (longest footprint axis), cached per tick. */
    private double reachNow;

    private static final class Print {
        Vec3 offset; Vec3 axis; int born; float weight;
    }

    private final Entity user;
    private final List<Print> prints = new ArrayList<>();

    private float heat;
    private int palm = 1;
    private int landed;
    private int nextThrustAt;
    private final int setEnd, firstThrust, spacing, holdEnd;
    private boolean set;
    private boolean scheduled;

    ArmThrustFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float intensity, int durationTicks) {
        super(source, target, targetFallback, intensity, durationTicks);
        this.user = user;
        contactMove();
        // Stretch the contact + thrust waves over the effect span.
        int cAt = (int) Math.ceil(duration * CONTACT_MIN);
        int cEnd = (int) Math.floor(duration * CONTACT_MAX);
        // Jab spacing is a third of the contact window, capped at THRUST_SPACING and at least 1.
        // Example: duration 42 gives cAt 20 and cEnd 26, so spacing is min(2, 6/3) = 2.
        spacing = Math.max(1, Math.min(THRUST_SPACING, (cEnd - cAt) / 3));
        // The first jab never lands before tick 2, so the set act on tick 1 always runs before any
        // thrust.
        firstThrust = Math.max(2, cAt);
        // holdEnd never precedes firstThrust, so even a very short effect has a window for at
        // least one jab.
        holdEnd = Math.max(firstThrust, cEnd);
        // The set phase ends at least three ticks before the first jab so the close act has time
        // to run, but never before tick 1. Example: duration 42 gives beat(8) = 8 and firstThrust
        // - 3 = 17, so setEnd is 8.
        setEnd = Math.max(1, Math.min(firstThrust - 3, beat(SET_END)));
        nextThrustAt = firstThrust;
    }

    /** Scales a beat authored for a 42-tick duration to the actual duration. */
    private int beat(int nominal) {
        // Example: nominal 8 at duration 21 rounds 4.0 to 4, and a result is never below one tick.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    private AABB hitbox() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** The caster's visible body bounds: the posed box, else the hitbox. */
    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    /** Cached caster body bounds, updated in {@link #onTick}. */
    private AABB body() {
        return bodyNow != null ? bodyNow : measureBody();
    }

    /** Caster's body reach: longest of height / width / depth. */
    private double measureReach() {
        AABB b = body();
        double r = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate box with no extent falls back to a reach of 1, so the sizes scaled from
        // reach never collapse to zero.
        return r > 1.0e-3 ? r : 1.0;
    }

    /** Cached caster body reach, updated in {@link #onTick}. */
    private double reach() {
        // The cached reach is zero until the first tick, so calls made earlier measure it on the
        // spot.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /** Horizontal aim direction. */
    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // Aiming straight up or down has no horizontal part, so +X stands in for the aim.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Horizontal side vector. */
    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 floorUnder(double x, double z) {
        return new Vec3(x, surfaceUnder(x, z, casterGround().y), z);
    }

    /** Is the caster planted on solid ground? */
    private boolean casterGrounded() {
        AABB b = body();
        double ground = surfaceUnder(b.getCenter().x, b.getCenter().z, b.minY);
        // Grounded means the feet sit within half a block of the surface, or within 30% of the
        // body reach for large bodies.
        return b.minY - ground <= Math.max(GROUND_CLEAR, reach() * 0.3);
    }

    /** Palm position: live hand, with a body-relative fallback when none is available. */
    private Vec3 palmAt(int hand) {
        Vec3 live = handAt(hand);
        if (live != null) return live;
        AABB b = body();
        // With no live hand the palm sits ahead of the body center and to one side, with hand = +1
        // or -1 choosing the side.
        return b.getCenter()
                .add(flatAim().scale(b.getXsize() * 0.52))
                .add(flatSide().scale(b.getXsize() * 0.22 * hand))
                .add(0, b.getYsize() * 0.06, 0);
    }

    /** Id of the live struck target, or -1. */
    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /** The point a strike lands for a palm: the nearest point on the target's
     *  box, so the hit renders on the body. Falls back to the crosshair
     *  {@code impactPoint} when the target is too far to be a real melee
     *  strike from this palm. */
    private Vec3 contact(Vec3 hand) {
        AABB box = targetBox.inflate(0.08);
        Vec3 near = new Vec3(Math.max(box.minX, Math.min(hand.x, box.maxX)),
                Math.max(box.minY, Math.min(hand.y, box.maxY)),
                Math.max(box.minZ, Math.min(hand.z, box.maxZ)));
        // A palm farther than 90% of the body reach from the target is no real melee hit, so the
        // crosshair point is used.
        if (near.distanceTo(hand) > reach() * 0.9) return impactPoint;
        // A palm inside the box is traced back along the aim to the surface.
        if (!box.contains(hand)) return near;
        // The trace starts far enough back along the aim to lie outside the box, and uses the
        // clamped point if it misses.
        return box.clip(hand.subtract(dir.scale(box.getSize() + 1.0)), hand)
                .orElse(near);
    }

    @Override
    protected void onTick() {
        // Refresh the caster's body bounds first so every phase below uses them.
        bodyNow = measureBody();
        reachNow = measureReach();
        // The phase tests below run in order on each tick, and at most one of set, warm or close
        // fires on any tick.
        if (age == 1) setAct();
        if (age > 1 && age <= setEnd) warmAct();
        if (age > setEnd && age < firstThrust) closeAct();

        // The strength wave: jabs land on a steady cadence inside the contact window.
        boolean thrust = age >= firstThrust && age <= holdEnd && landed < THRUSTS
                && age >= nextThrustAt;
        if (thrust) thrustAct();

        // Recovery is skipped on a tick that lands a jab, and runs once the window ends or every
        // jab has landed.
        if (!thrust && (age > holdEnd || landed >= THRUSTS)) recoverAct();
    }

    // ------------------------------------------------------------- readings -

    /** SET: the stance settles, the palms start to heat and the jab volley is queued. */
    private void setAct() {
        set = true;
        heat = 0.25f;
        Vec3 at = hitbox().getCenter();
        // A soft thud and a gravel scuff as the body braces.
        sound(at, SoundEvents.WOOL_HIT, 0.55f, 0.9f);
        sound(at, SoundEvents.GRAVEL_STEP, 0.5f, 0.75f);
        scheduleVolley();
    }

    /** Queues the whole volley of alternating jab gestures once, each timed
     *  a little ahead of the tick its strike lands. */
    private void scheduleVolley() {
        // The volley is queued only once, and never when there is no caster entity to pose.
        if (scheduled || user == null) return;
        scheduled = true;
        int id = user.getId();
        int tid = targetId();
        for (int i = 0; i < THRUSTS; i++) {
            int at = firstThrust + spacing * i;
            // Jabs that would fall after holdEnd are not queued, so a short window gets fewer
            // gestures than THRUSTS.
            if (at > holdEnd) break;
            // Gestures alternate hands starting with +1, matching the palm field's starting value
            // and its flip in thrustAct.
            int hand = (i % 2 == 0) ? 1 : -1;
            // The delay is the ticks until the strike minus FLURRY_LAG, clamped at zero. Example:
            // firstThrust 20 queued at age 1 gives 17.
            RigGestures.flurryJab(id, hand, tid, Math.max(0f, at - age - FLURRY_LAG));
        }
    }

    /** WARM: motes gather around both palms, and dust is kicked back from the
     *  lead foot while the caster is grounded. */
    private void warmAct() {
        // Warm heat climbs toward a cap of 0.85 over the set phase, leaving the close phase room
        // to reach 1.
        heat = Math.min(0.85f, heat + 0.6f / Math.max(2, setEnd));
        for (int h = -1; h <= 1; h += 2) {
            Vec3 p = palmAt(h);
            mote(p.add(jitter(reach() * 0.07)), jitter(0.012).add(0, 0.018, 0),
                    9, (float) (reach() * 0.032), ORANGE, PALE, -0.0015f, 0.94f);
        }
        if (age % 2 == 0 && casterGrounded()) {
            Vec3 foot = leadFoot(body().getCenter());
            Vec3 on = floorUnder(foot.x, foot.z);
            for (int i = 0; i < 2; i++) {
                Vec3 out = flatAim().scale(-1)
                        .add(flatSide().scale((rnd.nextDouble() - 0.5) * 0.9)).normalize();
                puff(on.add(0, FLOOR_LIFT, 0).add(jitter(reach() * 0.09)),
                        out.scale(0.045 + rnd.nextDouble() * 0.035).add(0, 0.03, 0),
                        18 + rnd.nextInt(8), 0.17f, 0.028f, DUST, 0.24f, GRIT_FALL, GRIT_DRAG);
            }
        }
    }

    /** CLOSE: heat builds toward the first jab and motes stream back from
     *  the leading palm. */
    private void closeAct() {
        // Close heat adds 0.3 spread over the close ticks, capped at 1.
        heat = Math.min(1f, heat + 0.3f / Math.max(2, firstThrust - setEnd));
        // The breeze cue plays only on the first close tick.
        if (age == setEnd + 1) {
            sound(hitbox().getCenter(), SoundEvents.BREEZE_JUMP, 0.6f, 1.35f);
        }
        Vec3 p = palmAt(palm);
        for (int i = 0; i < 2; i++) {
            mote(p.subtract(flatAim().scale(reach() * (0.06 + rnd.nextDouble() * 0.14)))
                    .add(jitter(reach() * 0.06)),
                    flatAim().scale(-0.07).add(jitter(0.015)),
                    7, (float) (reach() * 0.03), ORANGE, PALE, 0f, 0.95f);
        }
    }

    /** A flurry jab: one punch lands from the current palm. The last jab of
     *  the volley hits harder and louder than the others. */
    private void thrustAct() {
        // A jab is the finisher if it is the last of THRUSTS or if the next jab would fall past
        // the window.
        boolean finisher = (landed == THRUSTS - 1) || age + spacing > holdEnd;
        Vec3 hand = palmAt(palm);
        Vec3 at = contact(hand);
        double r = reach();
        // Prints, impact sounds, sparks and dust depend on a hit. Target reaction, trauma, the
        // whoosh and ground grit still happen on a miss.
        boolean strike = !missed;

        // Each landed jab leaves an impact print anchored to the target.
        if (strike) {
            Print pr = new Print();
            // Prints keep an offset from the target center, so they follow the target as it moves.
            pr.offset = at.subtract(targetCenter);
            pr.axis = dir;
            pr.born = age;
            pr.weight = finisher ? 1.35f : 0.85f;
            prints.add(pr);
            while (prints.size() > MAX_PRINTS) prints.remove(0);
        }

        strikeTarget(finisher ? 0.8f : 0.42f,
                finisher ? React.CRUMPLE : React.SNAP);
        traumaNear(finisher ? 0.30f : 0.16f, 24);

        // The pitch climbs as the combo rolls on, so the volley sings.
        float rise = 1.05f + landed * 0.07f;
        // The strike whoosh plays even on a miss.
        sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.45f, 1.45f);
        if (strike) {
            sound(at, SoundEvents.PLAYER_ATTACK_STRONG, finisher ? 0.85f : 0.6f,
                    finisher ? 0.95f : rise);
            if (finisher) {
                sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 0.95f);
                sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.35f, 1.55f);
            }
        }

        // The blow lands: sparks burst off the target body, dust puffs at the contact.
        if (strike) {
            int burst = finisher ? 22 : 12;
            for (int i = 0; i < burst; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.45)).add(dir.scale(-0.18)).normalize();
                mote(onTargetBody(), out.scale(0.13 + rnd.nextDouble() * 0.26).add(0, 0.09, 0),
                        14 + rnd.nextInt(10), (float) (r * 0.036),
                        rnd.nextBoolean() ? PALE : ORANGE, DEEP_ORANGE, 0.026f, 0.94f);
            }
            for (int i = 0; i < (finisher ? 7 : 4); i++) {
                puff(at.add(jitter(r * 0.16)),
                        dir.scale(0.045).add(jitter(0.02)).add(0, 0.03, 0),
                        18 + rnd.nextInt(10), 0.20f, 0.032f, PALE_TAN, 0.22f, 0.0014f, 0.94f);
            }
        }

        // While grounded, each thrust scuffs gravel and pushes grit out from
        // under the bracing foot.
        if (casterGrounded()) {
            // The foot opposite the striking palm braces the thrust.
            Vec3 braced = liveFoot(-palm);
            Vec3 foot = braced != null ? braced : leadFoot(body().getCenter());
            Vec3 on = floorUnder(foot.x, foot.z);
            sound(on, SoundEvents.GRAVEL_STEP, 0.42f, 0.8f + rnd.nextFloat() * 0.2f);
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 p = on.add(flat.scale(r * 0.14 * rnd.nextDouble()));
                puff(floorUnder(p.x, p.z).add(0, FLOOR_LIFT, 0).add(jitter(0.08)),
                        flat.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.038, 0),
                        20 + rnd.nextInt(10), 0.19f, 0.032f, DUST, 0.26f, GRIT_FALL, GRIT_DRAG);
            }
        }

        // Counting the jab, flipping the palm and setting the next due tick happen after all
        // effects, so this jab's effects use the palm that struck. The palm flips only when
        // another jab follows, so the last palm stays the one that struck.
        landed++;
        if (!finisher) palm = -palm;
        nextThrustAt = age + spacing;
    }

    /** RECOVER: the heat cools while embers drift up from the target and the last palm. */
    private void recoverAct() {
        // Heat decays by 14% per recovery tick, so the palms drop below their draw limit after
        // about a dozen ticks.
        heat *= 0.86f;
        if (age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                    14, (float) (reach() * 0.028), ORANGE, DEEP_ORANGE, -0.0018f, 0.96f);
        }
        if (heat > 0.08f && age % 2 == 0) {
            Vec3 p = palmAt(palm);
            mote(p.add(jitter(reach() * 0.06)), new Vec3(0, 0.03, 0).add(jitter(0.012)),
                    10, (float) (reach() * 0.026), ORANGE, PALE, -0.0016f, 0.94f);
        }
    }

    // --------------------------------------------------------------- render -

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Nothing draws before the set act has run, or once the fade is almost gone.
        if (!set || fade <= 0.03f) return;
        drawPalms(b, cam, left, up, t);
        drawEdge(b, cam, left, up);
        drawPrints(b, cam, left, up, t);
    }

    /** Glowing palms scaled by heat; the striking palm burns brighter than the other. */
    private void drawPalms(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (heat <= 0.04f || dying) return;
        double r = reach();
        for (int h = -1; h <= 1; h += 2) {
            Vec3 p = palmAt(h);
            // The idle palm shows 55% of the heat, so it drops out of drawing before the striking
            // palm.
            float mine = heat * (h == palm ? 1f : 0.55f);
            if (mine <= 0.04f) continue;
            float hr = (float) (r * 0.14 * mine);
            FxGeometry.sphereBand(b, cam, p, dir, hr, 0f, HALF_PI, PALM_RINGS, PALM_SIDES,
                    ORANGE, PALE, 0.30f * mine * fade, 0.55f * mine * fade);
            FxGeometry.disc(b, cam, p.add(dir.scale(hr * 0.35)), dir, hr * 1.05f,
                    PALM_SIDES, PALE, ORANGE, 0.36f * mine * fade, 0f);
            FxGeometry.puff(b, cam, left, up, p.x, p.y, p.z,
                    hr * 1.5f, ORANGE, DEEP_ORANGE, 0.34f * mine * fade, 10);
            FxGeometry.starBurst(b, cam, left, up, p.x, p.y, p.z,
                    hr * 1.7f, hr * 0.35f, 4, PALE, WHITE, 0.26f * mine * fade, t * 0.35f);
        }
    }

    /** Edge flow along the striking arm, falling back to the other arm when
     *  the striking one can't be drawn. */
    private void drawEdge(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up) {
        if (heat <= 0.05f || dying) return;
        float w = (float) (reach() * 0.055);
        float a = 0.5f * heat * fade;
        // The other arm is drawn only if the striking arm's edge flow reports it could not be
        // drawn.
        if (!edgeFlow(b, cam, left, up, palm, 220, w, ORANGE, PALE, a)) {
            edgeFlow(b, cam, left, up, -palm, 220, w, ORANGE, PALE, a);
        }
    }

    /** Impact prints on the struck target: a flare disc face-on to each blow,
     *  a hoop, a cone pushed along the aim and a star. Prints grow and fade. */
    private void drawPrints(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        double r = reach();
        for (Print p : prints) {
            // k runs from 0 at the print's birth to 1 after PRINT_TICKS. Both ends are skipped, so
            // a print shows only strictly inside its life.
            float k = clamp01((t - p.born) / PRINT_TICKS);
            if (k <= 0f || k >= 1f) continue;
            float a = (1f - k) * fade;
            // The print grows from 13% to 43% of reach, scaled by weight, so finisher prints are
            // about 1.6 times larger.
            float hr = (float) (r * (0.13 + k * 0.30) * p.weight);
            // The print is pulled slightly back along its axis, toward the incoming blow.
            Vec3 at = targetCenter.add(p.offset).subtract(p.axis.scale(r * 0.04));
            FxGeometry.disc(b, cam, at, p.axis, hr, PRINT_SIDES, PALE, ORANGE,
                    0.55f * a, 0f);
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, p.axis, hr * 1.22f,
                    (float) (r * 0.035 * (1f - k) + 0.01), ORANGE, 0.50f * a, HOOP_SIDES);
            // The cone reaches back along the blow axis, its length scaled by print weight.
            FxGeometry.cylinder(b, cam, at, at.subtract(p.axis.scale(r * 0.55 * p.weight)),
                    hr * 0.2f, hr * 1.35f, CONE_SIDES, WHITE, DEEP_ORANGE, 0.34f * a, 0f);
            FxGeometry.starBurst(b, cam, left, up, at.x, at.y, at.z,
                    hr * 0.85f, hr * 0.2f, 4, PALE, WHITE, 0.30f * a, t * 0.18f + p.born);
        }
    }

    @Override
    protected void renderDark(VertexConsumer f, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (!set || fade <= 0.03f) return;
        double r = reach();
        for (Print p : prints) {
            float k = clamp01((t - p.born) / PRINT_TICKS);
            if (k <= 0f || k >= 1f) continue;
            float a = (1f - k) * fade;
            // The dark print grows more slowly and sits a bit closer than the bright print, so it
            // stays beneath the flare.
            float hr = (float) (r * (0.10 + k * 0.16) * p.weight);
            Vec3 at = targetCenter.add(p.offset).subtract(p.axis.scale(r * 0.02));
            FxGeometry.disc(f, cam, at, p.axis, hr, PRINT_SIDES, PRESSED, PALE_TAN,
                    0.40f * a, 0f);
        }
    }
}
