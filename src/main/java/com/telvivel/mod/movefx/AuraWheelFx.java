/*
 * Plays a timed wheel effect, with sounds and particles, in phases keyed off the inherited tick
 * counter: build, launch, roll, shatter and settle. onTick advances the shared state each tick:
 * build progress, burst strength, spoke count, one-shot flags, touchdown marks and loose bolts.
 * renderCore draws from that state at a fractional time t. The geometry helpers hub, axle, onWheel
 * and contact depend only on t and fixed fields, so tick and render code get the same positions.
 * Design ticks are stretched or shrunk by beatScale, so the phase boundaries follow the effect's
 * duration.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * AURA WHEEL - a spinning wheel of aura, built spoke by spoke behind the caster.
 *
 * <p>Once built, the wheel launches and rolls along the floor toward the target, leaving touchdown
 * rings and sparks where it meets the ground, then climbs up the target's side. At the end of the
 * roll it bursts: the target is struck, an expanding ring and lightning bolts fly out, and a small
 * coin of the wheel settles on the ground, tipping over and spinning out.</p>
 */
final class AuraWheelFx extends AbstractMoveFx {
    private static final int VOLT = 0xFFFFE23A;
    private static final int RIM = 0xFF9A4CE8;
    private static final int RIM_DEEP = 0xFF4A1C77;
    private static final int HUB = 0xFFFFFDEB;

    /**
     * Phase boundaries in design ticks for a nominal 50-tick move; beat and beatF convert them to
     * real ticks.
     */
    private static final int BUILD_END = 14;
    private static final int ROLL_END = 30;
    private static final int BURST_TICK = 30;
    private static final int BURST_END = 40;
    private static final int MOVE_END = 50;

    /**
     * SPOKES sets both the spokes drawn and the bolts thrown at the shatter; a touchdown mark is
     * laid every BITE_EVERY ticks, at most MAX_MARKS are kept, and each ring shows for MARK_LIFE
     * ticks.
     */
    private static final int SPOKES = 8;
    private static final int RIM_SEGMENTS = 20;
    private static final int RIM_SIDES = 5;
    private static final int BITE_EVERY = 3;
    private static final int MAX_MARKS = 5;
    private static final float MARK_LIFE = 6f;
    /** Roll rate, radians per tick (a full turn every 10 ticks). */
    private static final double SPIN_PER_TICK = Math.PI * 2.0 / 10.0;
    /** Point in the roll (0..1) at which the wheel starts climbing the target. */
    private static final float CLIMB_FROM = 0.55f;
    /** Lean of the spin axis off horizontal, radians. */
    private static final double LEAN = 0.34;
    /**
     * Angular rate, in radians per tick, of both the axle's rocking and the hub's bounce, so the
     * two stay in step.
     */
    private static final double LEAN_RATE = 0.55;

    private static final int LOOSE_JOINTS = 6;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * A bolt thrown at the shatter: it starts from a fixed origin at an angle round the axle,
     * drifts by spin radians per tick, reaches out reach blocks, and ages from its birth tick.
     */
    private static final class Loose {
        Vec3 from;
        double angle;
        double spin;
        double reach;
        int born;
    }

    /**
     * A touchdown ring on the floor, drawn from its birth tick for MARK_LIFE ticks.
     */
    private static final class Mark {
        Vec3 at;
        int born;
    }

    /**
     * Filled by onTick and read by the render methods; marks is trimmed oldest-first.
     */
    private final List<Loose> loose = new ArrayList<>();
    private final List<Mark> marks = new ArrayList<>();

    /**
     * build runs 0..1 while the wheel forms, burst starts at 1 on the shatter and decays each
     * tick, and spokesSet counts spokes already announced with a chime.
     */
    private final float beatScale;
    private final double floorY;
    private float build;
    private float burst;
    private int spokesSet;
    private boolean launched;
    private boolean burstDone;
    private boolean settling;
    private Vec3 burstAt = Vec3.ZERO;

    AuraWheelFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Duration over 50, clamped to [0.4, 1]: a 30-tick move gives 0.6, so BUILD_END becomes
        // round(8.4) = 8 and ROLL_END 18, while any move of 50 ticks or more keeps the design
        // timing.
        this.beatScale = Math.max(0.4f, Math.min(1.0f, duration / (float) MOVE_END));
        // The lower of the target box's bottom and the fallback point is taken as the floor.
        this.floorY = Math.min(targetBox.minY, targetFallback.y);
    }

    private int beat(int designTick) {
        // The rounded result is floored at 1, so no phase boundary falls on tick 0; beatF keeps
        // fractions for smooth render interpolation.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    private float beatF(int designTick) {
        return designTick * beatScale;
    }

    /** Size of the target, the yardstick for every measure on the wheel. */
    private double fieldSize() {
        return Math.max(1.0, targetBox.getSize());
    }

    /** The wheel's radius, scaled from the target's size. */
    private float wheelRadius() {
        // With fieldSize at least 1, a size-1 target gives max(0.7, 0.62) = 0.7, and a size-2
        // target gives 1.24.
        return (float) Math.max(0.7, fieldSize() * 0.62);
    }

    /** Where the wheel is born - behind the caster, resting on the floor. */
    private Vec3 birthplace() {
        // The wheel stands 0.55 field sizes back along dir, with its hub one radius above the
        // floor so the rim rests on it.
        Vec3 back = source.subtract(dir.scale(fieldSize() * 0.55));
        return new Vec3(back.x, floorY + wheelRadius(), back.z);
    }

    /** How far the roll has come, 0..1, across [BUILD_END, ROLL_END]. */
    private float run(float t) {
        if (t <= beatF(BUILD_END)) {
            return 0.0f;
        }
        // Linear over the roll window; with beatScale 1, t = 22 gives (22 - 14) / 16 = 0.5, and
        // the denominator is kept at least 1.
        return Math.min(1.0f, (t - beatF(BUILD_END))
                / Math.max(1.0f, beatF(ROLL_END) - beatF(BUILD_END)));
    }

    /** 0 while rolling along, rising to 1 as it climbs the target. */
    private double climbK(float t) {
        float p = run(t);
        // Remaps the last 45% of the roll to 0..1: p = 0.775 gives 0.5, and p = 1 gives 1.
        return p <= CLIMB_FROM ? 0.0 : Math.min(1.0, (p - CLIMB_FROM) / (1.0 - CLIMB_FROM));
    }

    /** Hub position: rolls toward the strike point, then climbs up the target's side. */
    private Vec3 hub(float t) {
        float p = run(t);
        float r = wheelRadius();
        if (p <= 0.0f) {
            return birthplace();
        }
        Vec3 start = birthplace();
        Vec3 land = new Vec3(impactPoint.x, floorY, impactPoint.z);
        Vec3 flat = start.lerp(land, p);
        double k = climbK(t);
        // The rise eases in as k squared times max(0.4, 0.75 of the target's height); for k = 0.5
        // and a height of 2, that is 0.25 × 1.5 = 0.375.
        double climb = k * k * Math.max(0.4, targetBox.getYsize() * 0.75);
        // A small bounce while rolling, settling flat as it climbs.
        double bounce = Math.abs(Math.sin(t * LEAN_RATE)) * r * 0.06 * (1.0 - k);
        return new Vec3(flat.x, floorY + r + climb + bounce, flat.z);
    }

    /** The spin axis: across its travel, rocking while it rolls and steadying as it climbs. */
    private Vec3 axle(float t) {
        // The horizontal perpendicular to the travel direction, with x used instead when dir is
        // vertical and the cross product vanishes.
        Vec3 side = dir.cross(UP);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // The rocking lean is zero at launch, reaches full swing by a third of the roll (run × 3),
        // and fades out as the climb takes over.
        double lean = LEAN * Math.sin(t * LEAN_RATE)
                * Math.min(1.0f, run(t) * 3.0f) * (1.0 - climbK(t));
        // Tilts the side axis toward UP by the lean angle, so the wheel's plane still contains the
        // travel direction.
        return side.scale(Math.cos(lean)).add(UP.scale(Math.sin(lean))).normalize();
    }

    /** A point on the wheel, at a radius and a roll angle, measured round the axle. */
    private Vec3 onWheel(Vec3 centre, Vec3 ax, float radius, double angle) {
        // Builds a basis perpendicular to the axle; for a level dir and no lean, u works out to UP
        // and v to dir, so angle 0 is the top of the wheel and π/2 points forward. Each step falls
        // back if its cross product degenerates.
        Vec3 u = ax.cross(dir);
        u = u.lengthSqr() < 1.0e-6 ? UP : u.normalize();
        Vec3 v = u.cross(ax);
        v = v.lengthSqr() < 1.0e-6 ? dir : v.normalize();
        return centre.add(u.scale(Math.cos(angle) * radius)).add(v.scale(Math.sin(angle) * radius));
    }

    /** The ground patch just under the hub. */
    private Vec3 contact(float t) {
        // Lifted 0.04 above the floor so rings and bolts drawn there sit just above the ground.
        Vec3 c = hub(t);
        return new Vec3(c.x, floorY + 0.04, c.z);
    }

    @Override
    protected void onTick() {
        // Applied every tick: after 26 ticks the value drops under 0.03, and renderBurst stops
        // drawing then.
        burst *= 0.87f;

        if (age == 1) {
            sound(source, SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.7f);
            sound(source, SoundEvents.CONDUIT_ACTIVATE, 0.6f, 1.4f);
        }

        // --- BUILD: the wheel takes shape, spoke by spoke --------------------
        if (age <= beat(BUILD_END)) {
            // Grows by 1/max(2, beat(BUILD_END)) per tick; with beatScale 1 that is 1/14, so build
            // reaches 1 on the last build tick.
            build = Math.min(1.0f, build + 1.0f / Math.max(2, beat(BUILD_END)));
            gatherSelf(0.8f);
            // The loop catches up if more than one spoke falls due in a tick, and each chime rises
            // 0.12 in pitch: 0.87 for the first spoke, 1.71 for the eighth.
            int want = Math.min(SPOKES, Math.round(build * SPOKES));
            while (spokesSet < want) {
                spokesSet++;
                sound(birthplace(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.5f, 0.75f + spokesSet * 0.12f);
                sound(birthplace(), SoundEvents.CONDUIT_ATTACK_TARGET, 0.35f, 1.5f);
            }
            Vec3 c = birthplace();
            // Three motes per tick on the partly grown rim, given an inward velocity so they
            // appear to gather into it.
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 on = onWheel(c, axle(age), wheelRadius() * build, a);
                mote(on, on.subtract(c).normalize().scale(-0.05),
                        8 + rnd.nextInt(4), 0.05f, VOLT, RIM, 0f, 0.93f);
            }
            // Returning here keeps every later phase from running while the wheel is still
            // building.
            return;
        }

        // --- LAUNCH ----------------------------------------------------------
        if (!launched) {
            launched = true;
            thrustSelf(0.0f);
            sound(birthplace(), SoundEvents.BREEZE_SHOOT, 0.9f, 0.8f);
            sound(birthplace(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5f, 1.7f);
            sound(birthplace(), SoundEvents.BEACON_ACTIVATE, 0.5f, 1.2f);
        }

        if (age < beat(ROLL_END)) {
            // --- THE ROLL: it rolls onto them and up them --------------------
            Vec3 patch = contact(age);
            // Marks are laid only on every third tick and only before the climb starts, so no
            // touchdown ring appears on the target's side.
            if (age % BITE_EVERY == 0 && climbK(age) <= 0.0) {
                Mark m = new Mark();
                m.at = patch;
                m.born = age;
                marks.add(m);
                while (marks.size() > MAX_MARKS) {
                    marks.remove(0);
                }
                sound(patch, SoundEvents.CONDUIT_ATTACK_TARGET, 0.55f, 1.1f + run(age) * 0.7f);
                sound(patch, SoundEvents.COPPER_HIT, 0.4f, 1.4f);
                for (int i = 0; i < 6; i++) {
                    // Sparks fly out in a random level direction and get an upward kick of 0.16 to
                    // 0.26.
                    Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0.0,
                            rnd.nextDouble() - 0.5).normalize();
                    mote(patch, out.scale(0.08 + rnd.nextDouble() * 0.1).add(0.0, 0.16 + rnd.nextDouble() * 0.1, 0.0),
                            10 + rnd.nextInt(6), 0.06f, rnd.nextBoolean() ? VOLT : HUB, RIM, 0.012f, 0.94f);
                }
            }
            if (age % 2 == 0) {
                // The pitch climbs with roll progress, from 1.3 to 1.9.
                sound(hub(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.3f + run(age) * 0.6f);
            }
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 on = onWheel(hub(age), axle(age), wheelRadius(), a);
                // Motes on the rim drift back against dir, leaving a trail behind the wheel.
                mote(on, dir.scale(-0.06).add(0.0, 0.03, 0.0),
                        8, 0.05f, VOLT, RIM_DEEP, 0f, 0.94f);
            }
            return;
        }

        // Runs once, on the first tick at or after beat(ROLL_END). burstAt freezes the hub
        // position so the ring and the bolts stay put afterward.
        if (!burstDone) {
            // --- SHATTER -----------------------------------------------------
            burstDone = true;
            burst = 1.0f;
            burstAt = hub(age);
            strikeTarget(1.4f, AbstractMoveFx.React.CONVULSE);
            traumaNear(0.7f, 32.0);
            sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 1.0f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.5f);
            sound(impactPoint, SoundEvents.BEACON_DEACTIVATE, 0.7f, 1.8f);
            // One loose bolt flies off per spoke.
            for (int i = 0; i < SPOKES; i++) {
                Loose l = new Loose();
                l.from = burstAt;
                // Angles are evenly spaced, 45° apart for 8 spokes, and reach is 1.4 to 2.5 wheel
                // radii.
                l.angle = i * (Math.PI * 2.0 / SPOKES);
                l.spin = (rnd.nextDouble() - 0.5) * 0.4;
                l.reach = wheelRadius() * (1.4 + rnd.nextDouble() * 1.1);
                l.born = age;
                loose.add(l);
            }
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.3)).normalize();
                mote(burstAt, out.scale(0.24 + rnd.nextDouble() * 0.34).add(0.0, 0.06, 0.0),
                        13 + rnd.nextInt(9), 0.065f,
                        rnd.nextBoolean() ? HUB : VOLT, RIM, 0.01f, 0.95f);
            }
        }

        // From BURST_END on, ground sparks and chimes play on even ticks; the chime pitch rises
        // 0.05 per tick since the phase began.
        if (age >= beat(BURST_END)) {
            // --- SETTLE: sparks and chimes along the ground
            if (!settling) {
                settling = true;
                sound(ground(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
                sound(ground(), SoundEvents.CHAIN_PLACE, 0.5f, 1.3f);
            }
            if (age % 2 == 0) {
                Vec3 g = ground();
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                // Sparks start on a circle 0.3 field sizes around ground() and drift outward.
                mote(g.add(out.scale(fieldSize() * 0.3)).add(0.0, 0.06, 0.0),
                        out.scale(0.05).add(0.0, 0.02, 0.0), 9, 0.045f, VOLT, RIM_DEEP, 0f, 0.93f);
                sound(g, SoundEvents.COPPER_HIT, 0.3f, 1.3f + (age - beat(BURST_END)) * 0.05f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Touchdown rings are drawn first and the settling coin last.
        renderTouchdowns(buffer, cam, t);
        renderWheel(buffer, cam, camLeft, camUp, t);
        renderBurst(buffer, cam, camLeft, camUp, t);
        renderLoose(buffer, cam, camLeft, camUp, t);
        renderCoin(buffer, cam, t);
    }

    private void renderTouchdowns(VertexConsumer buffer, Vec3 cam, float t) {
        if (marks.isEmpty()) {
            return;
        }
        float r = wheelRadius();
        for (Mark m : marks) {
            // Age as a fraction of the mark's life; for a mark born at 12, t = 15 gives 0.5, which
            // draws a ring of radius 0.25r at 0.35 × fade.
            float k = (t - m.born) / MARK_LIFE;
            if (k < 0.0f || k >= 1.0f) {
                continue;
            }
            FxGeometry.ring(buffer, cam, m.at.x, m.at.y + 0.02, m.at.z,
                    r * 0.5f * (1.0f - k), r * 0.14f, RIM,
                    (1.0f - k) * 0.7f * fade, 16);
        }
    }

    private void renderWheel(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The wheel is hidden once shattered, while barely built, or while dying.
        if (burstDone || build <= 0.03f || dying) {
            return;
        }
        Vec3 ax = axle(t);
        Vec3 c = hub(t);
        float r = wheelRadius() * build;
        float alpha = build * fade;
        // One full turn every 10 ticks; the rim is 20 tubes between consecutive onWheel points,
        // and hot brightens them in three pulses round the wheel.
        double spin = t * SPIN_PER_TICK;

        // The rim, tube by tube round the wheel.
        Vec3 prev = onWheel(c, ax, r, spin);
        for (int i = 1; i <= RIM_SEGMENTS; i++) {
            double ang = spin + (Math.PI * 2.0 / RIM_SEGMENTS) * i;
            Vec3 next = onWheel(c, ax, r, ang);
            float hot = 0.6f + 0.4f * (float) Math.abs(Math.sin(ang * 3.0 + t * 0.6));
            FxGeometry.cylinder(buffer, cam, prev, next, r * 0.12f, r * 0.12f, RIM_SIDES,
                    RIM_DEEP, RIM, 0.85f * alpha, 0.85f * alpha * hot);
            prev = next;
        }

        // The spokes, added as the wheel is built.
        int set = Math.max(1, spokesSet);
        for (int i = 0; i < set; i++) {
            double ang = spin + i * (Math.PI * 2.0 / SPOKES);
            // onWheel at the origin with radius 1 yields a unit direction along the spoke.
            Vec3 out = onWheel(Vec3.ZERO, ax, 1.0f, ang);
            FxGeometry.cylinder(buffer, cam, c, c.add(out.scale(r * 0.95)), r * 0.08f, r * 0.035f,
                    4, HUB, VOLT, 0.85f * alpha, 0.45f * alpha);
        }

        // The hub at the axle.
        FxGeometry.sphereBand(buffer, cam, c, ax, r * 0.2f, -Mth.HALF_PI, Mth.HALF_PI, 3, 10,
                VOLT, HUB, 0.7f * alpha, 1.0f * alpha);

        // The contact patch - lightning bolts rising from where the wheel meets the floor.
        if (launched && run(t) > 0.0f && run(t) < 1.0f && climbK(t) <= 0.0) {
            Vec3 patch = contact(t);
            for (int i = 0; i < 2; i++) {
                Vec3 to = patch.add(new Vec3((rnd.nextDouble() - 0.5) * r, r * 0.5,
                        (rnd.nextDouble() - 0.5) * r));
                FxGeometry.bolt(buffer, cam, camLeft, camUp, patch, to,
                        (long) (t * 31.0f) + i * 977L, r * 0.07f, VOLT, 0.7f * fade, 4);
            }
            FxGeometry.ring(buffer, cam, patch.x, patch.y + 0.02, patch.z, r * 0.55f, r * 0.2f,
                    VOLT, 0.35f * fade, 18);
        }
    }

    private void renderBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst <= 0.03f) {
            return;
        }
        // open grows as burst decays, widening the ring from r to 3.6r; burst = 0.5 gives 2.3r.
        float open = 1.0f - burst;
        float r = wheelRadius() * (1.0f + open * 2.6f);
        float alpha = burst * fade;
        Vec3 ax = axle(t);
        Vec3 prev = onWheel(burstAt, ax, r, 0.0);
        for (int i = 1; i <= RIM_SEGMENTS; i++) {
            Vec3 next = onWheel(burstAt, ax, r, (Math.PI * 2.0 / RIM_SEGMENTS) * i);
            FxGeometry.cylinder(buffer, cam, prev, next, r * 0.06f, r * 0.06f, 5,
                    HUB, RIM, 0.9f * alpha, 0.5f * alpha);
            prev = next;
        }
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, burstAt, r * 0.6f, r * 0.05f,
                VOLT, 0.7f * alpha, 22);
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, (float) (fieldSize() * (0.8 + open * 3.0)),
                0.36f, RIM, 0.45f * alpha, 30);
    }

    private void renderLoose(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (loose.isEmpty()) {
            return;
        }
        Vec3 ax = axle(t);
        // Bolt lifetime is the span from the roll's end to the move's end, at least 4; with
        // beatScale 1 that is 20 ticks.
        int span = Math.max(4, beat(MOVE_END) - beat(ROLL_END));
        for (Loose l : loose) {
            float k = (t - l.born) / span;
            if (k <= 0.0f || k >= 1.0f) {
                continue;
            }
            double ang = l.angle + l.spin * (t - l.born);
            Vec3 out = onWheel(Vec3.ZERO, ax, 1.0f, ang);
            // The bolt slides outward, running from 0.35k of its reach to (0.4 + k) of it, while
            // its tip sags by k² × 0.8 but is held at least 0.08 above the floor.
            Vec3 from = l.from.add(out.scale(l.reach * k * 0.35));
            Vec3 to = l.from.add(out.scale(l.reach * (0.4 + k)));
            to = new Vec3(to.x, Math.max(floorY + 0.08, to.y - k * k * 0.8), to.z);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, (long) (l.angle * 1000.0) + (long) t,
                    wheelRadius() * 0.09f, VOLT, (1.0f - k) * 0.85f * fade, 6);
        }
    }

    private void renderCoin(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < beatF(BURST_END)) {
            return;
        }
        // The coin lives over [BURST_END, MOVE_END], and k runs 0..1 across it.
        float k = (t - beatF(BURST_END)) / Math.max(1.0f, beatF(MOVE_END) - beatF(BURST_END));
        if (k >= 1.0f) {
            return;
        }
        float alpha = (1.0f - k) * fade;
        Vec3 g = ground();
        // A small coin of the wheel, tipping over as it settles.
        float r = wheelRadius() * (0.3f + 0.1f * (1.0f - k));
        // At k = 0 the axis is 1.15 rad off vertical, so the coin stands near edge-on; by k = 1
        // its axis is vertical and the coin lies flat.
        double tip = (1.0 - k) * 1.15; // radians off vertical
        double rate = 0.5 + k * 1.6;   // spins faster as it settles
        double spin = t * rate;
        Vec3 side = dir.cross(UP);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // The lean direction turns with spin, so the tilted axis wobbles round like a settling
        // coin.
        Vec3 lean = side.scale(Math.cos(spin)).add(dir.scale(Math.sin(spin)));
        Vec3 ax = UP.scale(Math.cos(tip)).add(lean.scale(Math.sin(tip))).normalize();
        // Lifting the centre by r × sin(tip), never less than 0.12r, keeps the coin's lower edge
        // above the ground.
        Vec3 centre = g.add(0.0, r * Math.max(0.12, Math.sin(tip)) + 0.04, 0.0);
        FxGeometry.disc(buffer, cam, centre, ax, r, 14, HUB, VOLT, 0.8f * alpha, 0.3f * alpha);
        FxGeometry.cylinder(buffer, cam, centre.subtract(ax.scale(r * 0.05)),
                centre.add(ax.scale(r * 0.05)), r, r, 14, VOLT, RIM, 0.5f * alpha, 0.5f * alpha);
        // The ground ring pulses with twice the spin angle.
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.03, g.z, r * 1.6f, r * 0.4f, RIM,
                0.3f * alpha * (float) (0.5 + 0.5 * Math.sin(spin * 2.0)), 20);
    }
}
