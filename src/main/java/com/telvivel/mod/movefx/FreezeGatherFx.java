package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>CRYO GENESIS</b> &mdash; a crystal ball is grown above your head, charged,
 * then made to flash.
 *
 * <p><b>Gather (0 &rarr; {@link #SHELL_END}).</b> Ten crystal plates dive in from
 * every direction and settle against the skin of a sphere above the head while
 * frost motes are drawn in toward it.
 * <p><b>Charge (to {@link #CURRENT_END}).</b> The sealed sphere flashes once,
 * then current arcs inside it, frost drips from its underside with mist below,
 * and the ice-creak is {@link SoundEvents#COPPER_HIT}.
 * <p><b>Climax.</b> Three spaced flashes light up the plate seams, each with
 * impact sounds and screen shake; the last one adds a beacon tone. A frost skirt
 * and rings on the floor stay under the ball until the end.
 */
final class FreezeGatherFx extends AbstractSelfFx {

    // palette --------------------------------------------------------------
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RIME = 0xFFE6FAFF;
    private static final int ICE = 0xFFA8E4FF;
    private static final int DEEP_ICE = 0xFF2A6FB8;
    private static final int CURRENT = 0xFFFFF6A8;
    private static final int VIOLET = 0xFFC9B4FF;
    private static final int MIST = 0xFF7E93A0;

    // beat map (40f nominal) -----------------------------------------------
    private static final int NOMINAL = 40;
    private static final int SHELL_END = 14;     // forming ends
    private static final int CURRENT_END = 28;   // charge hold ends

    private static final int PLATES = 10;
    private static final int PLATE_SIDES = 6;
    private static final int RIM_SPLINTERS = 3;
    private static final int MAX_ARCS = 6;
    private static final int ARC_LIFE = 4;
    private static final int ARC_JOINTS = 7;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // one crystal plate: flies from `from` (ball-relative) to its seat on the
    // ball's surface; `spin` is its rotation phase.
    private static final class Plate {
        int index;      // its seated position on the 10-point site lattice
        Vec3 from;      // ball-relative flight origin
        int born;
        double spin;
        float radius;
    }

    // one inner current bolt: a chord between two points inside the ball.
    private static final class Arc {
        Vec3 a;       // ball-relative
        Vec3 b;
        long seed;
        int born;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Arc> arcs = new ArrayList<>();
    private final double fieldY;
    private final int shellEnd;
    private final int currentEnd;
    private final int[] flashes;
    private float flash;

    FreezeGatherFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.fieldY = targetBox.minY;
        this.shellEnd = beat(SHELL_END);
        // The charge stretch is at least six ticks however short the duration, so it always holds
        // the opening flash and a few arcs.
        this.currentEnd = Math.max(shellEnd + 6, beat(CURRENT_END));
        // three climax flashes after the charge stretch, spaced by `gap`,
        // each kept apart and no later than two ticks before the end.
        int gap = Math.max(2, Math.round(4 * duration / (float) NOMINAL));
        // Worked example at duration 40: shellEnd 14, currentEnd 28, gap 4 and last 38 give
        // flashes at 30, 34 and 38. At duration 20 (currentEnd 14, gap 2, last 18) they fall at
        // 15, 16 and 18.
        int last = duration - 2;
        // Each outer max keeps its flash at least 1, 2 or 3 ticks past currentEnd, so the three
        // stay strictly increasing and never land in the charge stretch, even when `last` is too
        // close to spread them by `gap`.
        this.flashes = new int[] {
                Math.max(currentEnd + 1, Math.min(last - 2 * gap, currentEnd + gap)),
                Math.max(currentEnd + 2, Math.min(last - gap, currentEnd + 2 * gap)),
                Math.max(currentEnd + 3, Math.min(last, currentEnd + 3 * gap))
        };
    }

    /**
     * Scales a tick count from the 40-tick plan to the real duration, never below 1. For example,
     * 14 at duration 20 gives 7.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    // smoothstep
    private static float ease(float t) { return t * t * (3 - 2 * t); }

    private Vec3 ball() { return head().add(0, radius() * 1.35 + 0.35, 0); }

    private float radius() { return (float) Math.max(0.55, size() * 0.44); }

    // the ball's shared spin phase — the crystal turns faster over time
    private static double spin(float t) { return 0.045 * t + 0.0014 * t * t; }

    // the Fibonacci sphere lattice: the seat of plate `i`, y-up, turned by
    // the shared spin.
    private static Vec3 seat(int i, float t) {
        // y runs evenly from 0.9 down to -0.9 across the ten plates, so no seat sits exactly on a
        // pole.
        double y = 1 - 2 * (i + 0.5) / PLATES;
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        // 2.399963 radians is the golden angle, which spreads consecutive seats around the sphere.
        // Every seat shares spin(t), so the whole shell turns as one.
        double a = i * 2.399963 + spin(t);
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    // a plate's 0..1 settle at field time t (settles over 5 ticks)
    private float seated(Plate p, float t) {
        return ease(clamp01((t - p.born) / 5f));
    }

    private void addPlate(int index) {
        Plate p = new Plate();
        p.index = index;
        p.born = age;
        p.spin = rnd.nextDouble() * Math.PI * 2;
        p.radius = radius() * (0.52f + rnd.nextFloat() * 0.14f);
        Vec3 dirOut = seat(index, age);
        p.from = dirOut.scale(3.2 + rnd.nextDouble() * 1.6).add(jitter(0.8));
        // dives stay above the floor plane
        double lowest = fieldY + 0.4 - ball().y;
        // Clamping y alone would pull the origin toward the ball, so x and z are widened by 1.35
        // to keep the dive long.
        if (p.from.y < lowest) p.from = new Vec3(p.from.x, lowest, p.from.z).multiply(1.35, 1.0, 1.35);
        plates.add(p);
        Vec3 at = ball().add(p.from);
        sound(at, SoundEvents.GLASS_PLACE, 0.55f, 1.3f + index * 0.05f);
        for (int k = 0; k < RIM_SPLINTERS; k++)
            mote(at, dirOut.scale(-0.1).add(jitter(0.04)), 9 + rnd.nextInt(5),
                    0.05f, RIME, ICE, 0f, 0.96f);
    }

    // one inner current bolt between two jittered points inside the ball
    private void strikeInside() {
        // Drops the oldest arc so the list never exceeds MAX_ARCS. Arcs past ARC_LIFE are already
        // skipped at render time.
        if (arcs.size() >= MAX_ARCS) arcs.remove(0);
        Arc a = new Arc();
        double r = radius() * 0.82;
        // Both endpoints are projected onto a sphere at 82% of the radius, so the chord stays
        // inside the shell.
        a.a = jitter(1).normalize().scale(r);
        a.b = jitter(1).normalize().scale(r);
        a.seed = rnd.nextLong();
        a.born = age;
        arcs.add(a);
    }

    @Override
    protected void onTick() {
        // -- forming: ten plates dive in and seal around the ball -----------
        if (age <= shellEnd) {
            if (age == 1) {
                channelSelf(duration - 3f);
                sound(feet(), SoundEvents.POWDER_SNOW_BREAK, 0.8f, 0.7f);
                sound(head(), SoundEvents.GLASS_PLACE, 0.7f, 0.6f);
                sound(head(), SoundEvents.BEACON_ACTIVATE, 0.6f, 1.6f);
            }
            // plates are added evenly so the last one still gets its 5-tick
            // settle before the shell closes.
            int want = Math.min(PLATES,
                    Math.round(PLATES * (age - 1) / (float) Math.max(1, shellEnd - 5)));
            while (plates.size() < want) addPlate(plates.size());
            gatherSelf(0.5f);
            // frost motes drawn in toward the ball
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = size() * (1.0 + rnd.nextDouble() * 1.6);
                Vec3 at = ball().add(Math.cos(a) * r, (rnd.nextDouble() - 0.5) * 1.6, Math.sin(a) * r);
                mote(at, ball().subtract(at).normalize().scale(0.14),
                        10, 0.05f, ICE, RIME, 0f, 0.97f);
            }
            return;
        }

        // -- current: arcs crackle inside the sealed ball ------------------
        if (age <= currentEnd) {
            gatherSelf(0.7f);
            // This runs only on the first tick after the shell closes, which is the single sealing
            // flash.
            if (age == shellEnd + 1) {
                flash = 1f;
                sound(ball(), SoundEvents.GLASS_BREAK, 0.5f, 1.9f);
                sound(ball(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.55f, 1.8f);
                sound(feet(), SoundEvents.POWDER_SNOW_BREAK, 0.6f, 0.9f);
                traumaNear(0.08f, 18);
            }
            // a new inner arc every other tick
            if (age % 2 == 0) {
                strikeInside();
                sound(ball(), SoundEvents.COPPER_HIT, 0.3f, 1.5f + rnd.nextFloat() * 0.5f);
                // The max keeps each arc's glow from cutting short a brighter flash that is still
                // decaying.
                flash = Math.max(flash, 0.45f);
            }
            for (int i = 0; i < 3; i++) {   // frost drips from the ball's underside
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = ball().add(Math.cos(a) * radius() * 0.9, -radius() * 0.8, Math.sin(a) * radius() * 0.9);
                mote(at, new Vec3(0, -0.1 - rnd.nextDouble() * 0.06, 0).add(jitter(0.02)),
                        16 + rnd.nextInt(8), 0.05f, RIME, ICE, 0.006f, 0.98f);
            }
            if (age % 2 == 0)
                puff(ball().add(jitter(radius() * 0.9)).subtract(0, radius(), 0),
                        new Vec3(0, -0.05, 0).add(jitter(0.015)),
                        26 + rnd.nextInt(10), 0.42f, 0.04f, MIST, 0.24f);
            // flash decays by a factor of 0.8 per tick, so it drops from 1 to below 0.04 (where
            // seams stop drawing) in about 15 ticks.
            flash *= 0.80f;
            return;
        }

        // -- climax: unstable edge, pops in the plate seams -----------------
        gatherSelf(0.85f);
        if (age % 2 == 0) strikeInside();
        for (int i = 0; i < flashes.length; i++) {
            if (age == flashes[i]) {
                flash = 1f;
                sound(ball(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.7f, 1.4f + i * 0.2f);
                sound(ball(), SoundEvents.GLASS_BREAK, 0.45f, 1.7f + i * 0.15f);
                sound(feet(), SoundEvents.PLAYER_HURT_FREEZE, 0.35f, 1.4f);
                traumaNear(0.10f, 20);
                if (i == flashes.length - 1)
                    sound(ball(), SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.35f);
            }
        }
        if (age % 3 == 0) {
            Vec3 at = ball().add(jitter(radius() * 1.1));
            mote(at, jitter(0.05).add(0, -0.04, 0), 14, 0.05f, CURRENT, VIOLET, 0.004f, 0.96f);
        }
        if (age % 6 == 0)
            sound(ball(), SoundEvents.COPPER_HIT, 0.25f, 1.8f);
        // The climax decays more slowly, by 0.84 per tick, so the spaced flashes linger longer.
        flash *= 0.84f;
    }

    // -- render -------------------------------------------------------
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        Vec3 c = ball();
        float r = radius();

        // the ten plates: they fly in and settle onto their turning seats
        float closed = 0f;
        for (Plate p : plates) {
            float in = seated(p, t);
            // Each plate adds up to 1/10, so `closed` reaches 1 only once all ten plates are fully
            // seated.
            closed += in / PLATES;
            Vec3 outward = seat(p.index, t);
            // Moves the plate from its flight origin to its current seat on the surface as `in`
            // goes from 0 to 1.
            Vec3 at = c.add(p.from.lerp(outward.scale(r), in));
            plate(buffer, cam, at, outward, p.radius, p.spin + t * 0.03, (0.55f + 0.35f * flash) * fade);
        }

        // translucent sealing skin: fades in with closure, charge-bright
        if (closed > 0.05f)
            FxGeometry.sphereBand(buffer, cam, c, UP, r * 0.96f, -1.5708f,
                    1.5708f, 3, 14, DEEP_ICE, ICE,
                    (0.14f + 0.30f * flash) * closed * fade, (0.22f + 0.40f * flash) * closed * fade);

        // inner current bolts: a wide violet glow under a thin bright core
        for (Arc a : arcs) {
            // k falls linearly from 1 at birth to 0 after ARC_LIFE ticks. Expired arcs stay in the
            // list but draw nothing.
            float k = 1f - (t - a.born) / (float) ARC_LIFE;
            if (k <= 0) continue;
            Vec3 from = c.add(a.a);
            Vec3 to = c.add(a.b);
            // Both passes use the same seed, so the glow and the core trace the same jagged path.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, a.seed, r * 0.16f,
                    VIOLET, 0.4f * k * fade, ARC_JOINTS);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, a.seed, r * 0.06f,
                    CURRENT, 0.85f * k * fade, ARC_JOINTS);
        }

        // during a flash, current lines the edges of every seated plate
        if (flash > 0.04f) {
            float seamA = 0.85f * flash * fade;
            for (Plate p : plates) {
                // Only plates that are at least 85% settled get seam lines.
                if (seated(p, t) < 0.85f) continue;
                Vec3 outward = seat(p.index, t);
                // the plate's own hexagonal outline, re-derived deterministically
                Vec3 ref = Math.abs(outward.y) < 0.9 ? UP : new Vec3(1, 0, 0);
                Vec3 u = outward.cross(ref).normalize();
                Vec3 v = outward.cross(u).normalize();
                Vec3 on = c.add(outward.scale(r));
                Vec3 prev = null;
                // The loop runs to PLATE_SIDES inclusive so the last edge closes back to the first
                // corner.
                for (int i = 0; i <= PLATE_SIDES; i++) {
                    double a = p.spin + t * 0.03 + (Math.PI * 2 / PLATE_SIDES) * i;
                    Vec3 corner = on.add(u.scale(Math.cos(a) * p.radius))
                            .add(v.scale(Math.sin(a) * p.radius));
                    if (prev != null)
                        FxGeometry.cylinder(buffer, cam, prev, corner, r * 0.03f, r * 0.03f,
                                4, WHITE, CURRENT, seamA, seamA * 0.6f);
                    prev = corner;
                }
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                    0.28f * flash, 0.09f, 6, CURRENT, WHITE, 0.28f * flash * fade, t * 0.12f);
            FxGeometry.sphereBand(buffer, cam, c, UP, r * 0.45f * flash, -1.5708f,
                    1.5708f, 2, 10, CURRENT, WHITE,
                    0.30f * flash * fade, 0.45f * flash * fade);
        }

        // after the shell closes: a frost skirt from the ball down to the
        // feet and two frost rings on the floor
        if (age > shellEnd) {
            // The skirt fades in over the six ticks after the shell closes.
            float skirt = clamp01((t - shellEnd) / 6f) * fade;
            FxGeometry.cylinder(buffer, cam, c.subtract(0, r * 0.7, 0), feet().add(0, 0.06, 0),
                    r * 0.75f, r * 1.5f, 12, ICE, RIME, 0.16f * skirt, 0f);
            Vec3 f = feet();
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, (float) (size() * 1.25), 0.22f,
                    ICE, 0.28f * skirt, 28);
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, (float) (size() * 0.85), 0.12f,
                    RIME, 0.22f * skirt, 22);
        }
    }

    // a crystal plate: a flat hexagonal disc with three frost spines rising
    // near its rim.
    private static void plate(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 outward,
                              float radius, double spin, float alpha) {
        FxGeometry.disc(buffer, cam, at, outward, radius, 6, RIME, ICE, 0.55f * alpha, 0.20f * alpha);
        // The reference axis is swapped when the normal is near vertical, so u and v stay well
        // defined.
        Vec3 ref = Math.abs(outward.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = outward.cross(ref).normalize();
        Vec3 v = outward.cross(u).normalize();
        for (int i = 0; i < 3; i++) {
            double a = spin + (Math.PI * 2 / 3) * i;
            Vec3 base = at.add(u.scale(Math.cos(a) * radius * 0.75)).add(v.scale(Math.sin(a) * radius * 0.75));
            Vec3 tip = base.add(outward.scale(radius * 0.55)).add(u.scale(Math.cos(a) * radius * 0.25))
                    .add(v.scale(Math.sin(a) * radius * 0.25));
            FxGeometry.shard(buffer, cam, base, tip, radius * 0.16f, DEEP_ICE, WHITE, 0.8f * alpha);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // Nothing is drawn in the dark pass until the shell has formed.
        if (age < shellEnd) return;
        Vec3 c = ball();
        float r = radius();
        // negative frost: the core stays readably cold in the dark
        FxGeometry.sphereBand(fog, cam, c, UP, r * 0.32f, -1.5708f,
                1.5708f, 2, 10, DEEP_ICE, DEEP_ICE, 0.32f * fade, 0.20f * fade);
    }
}
