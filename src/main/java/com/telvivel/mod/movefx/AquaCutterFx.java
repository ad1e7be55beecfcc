package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Aqua Cutter: a lens of water forms in front of the user, is hurled at the
 * target, and leaves a cut that sprays jets of water before sealing.
 *
 * <p><b>Beats ({@link #NOMINAL_TICKS}, scaled).</b> 0 form (water gathers
 * into the lens); 14 hurl (lens flies with spin, wake trail, user thrusts);
 * 22 impact (flash, burst, camera trauma, target reaction); 26 spray peak;
 * 32 spray ends (pressure ebbs, drips fall); 38 seal (the cut line shrinks
 * away).</p>
 */
final class AquaCutterFx extends AbstractMoveFx {
    private static final int PALE = -1771265;
    private static final int EDGE_WHITE = -1;
    private static final int BLUE = -11553537;
    private static final int DEEP = -15769954;
    private static final int MIST = -5645073;

    private static final int NOMINAL_TICKS = 44;
    private static final int PRESS_END = 14;
    private static final int ARRIVE_TICK = 22;
    private static final int SPRAY_PEAK = 26;
    private static final int SPRAY_END = 32;
    private static final int SEAL_START = 38;
    private static final int TAIL_END = 44;

    private static final int RIM_SIDES = 22;
    private static final double EDGE_ARC = 1.15;
    private static final int EDGE_STEPS = 7;
    private static final double FLIGHT_ROLL = 7.853981633974483;

    private static final float THICK_FAT = 0.22F;
    private static final float THICK_WIRE = 0.014F;

    private static final int JETS = 5;
    private static final int JET_STRANDS = 3;
    private static final int JET_STEPS = 7;
    private static final int WAKE_POINTS = 8;
    private static final int MAX_DROPS = 6;
    private static final int DROP_LIFE = 44;
    private static final int DROP_RINGS = 2;
    private static final int DROP_SIDES = 7;
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Drop {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float size;
        int age;
    }

    private final Deque<Vec3> wake = new ArrayDeque<>();
    private final List<Drop> drops = new ArrayList<>();

    private Vec3 bladeAt;
    private Vec3 launch;
    private float body = 1;
    private float formed;
    private double roll;
    private boolean thrown;
    private boolean cut;
    private Vec3 cutOffset;
    private Vec3 cutAt;
    private Vec3 cutAxis = new Vec3(0, 1, 0);
    private Vec3 jetOut = new Vec3(1, 0, 0);
    private float pressure;
    private float seam;
    private float flash;

    AquaCutterFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        bladeAt = source;
    }

    /** Show-beat for the authored tick at the current pace (at least a tick). */
    private int beat(int nominal) {
        // Beats scale linearly with the real duration. With duration 22, beat(22) = 11 and
        // beat(14) = 7; the float divide keeps fractional pace before rounding.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    private static float smooth(float k) {
        return k * k * (3 - 2 * k);
    }

    /** Each phase keeps a minimum gap after the previous one so short
     *  durations can't collapse the beats into one tick. */
    private int pressEnd() {
        return Math.max(4, beat(PRESS_END));
    }

    private int arriveTick() {
        return Math.max(pressEnd() + 3, beat(ARRIVE_TICK));
    }

    private int sprayEnd() {
        return Math.max(arriveTick() + 4, beat(SPRAY_END));
    }

    private int sealStart() {
        return Math.max(sprayEnd() + 2, beat(SEAL_START));
    }

    /** Where the lens forms: a little ahead of the source and slightly below. */
    private Vec3 pressPoint() {
        return orbAnchor(source.add(dir.scale(0.45)).subtract(0, 0.2, 0));
    }

    /** Span of the lens: the target's height sets the scale, its width adds a little. */
    private float bladeSpan() {
        return (float) Math.max(0.55, targetBox.getYsize() * 0.42 + targetBox.getXsize() * 0.12);
    }

    /** Lens thickness: thick while the body is full, thinning to a wire as it drains. */
    private float thickness() {
        return THICK_WIRE + (THICK_FAT - THICK_WIRE) * body;
    }

    /**
     * One double-sided lens: both faces fan from an apex offset along the
     * normal out to an elliptical rim, core colour at the apex, rim colour
     * fading at the edge.
     */
    private static void lens(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 nrm, Vec3 axisA, Vec3 axisB,
            float ra, float rb, float thick, int core, int rim, float alpha) {
        Vec3 front = center.add(nrm.scale(thick));
        Vec3 back = center.subtract(nrm.scale(thick));
        // Math.PI / 11 times RIM_SIDES (22) is exactly 2π, so the rim closes; changing RIM_SIDES
        // alone leaves a gap or overlap unless this step changes with it.
        double step = Math.PI / 11;
        for (int i = 0; i < RIM_SIDES; i++) {
            double a0 = step * i;
            double a1 = step * (i + 1);
            Vec3 p0 = center.add(axisA.scale(Math.cos(a0) * ra)).add(axisB.scale(Math.sin(a0) * rb));
            Vec3 p1 = center.add(axisA.scale(Math.cos(a1) * ra)).add(axisB.scale(Math.sin(a1) * rb));
            FxGeometry.quadShaded(buffer, cam, front.x, front.y, front.z, core, alpha,
                    p0.x, p0.y, p0.z, rim, alpha * 0.3F, p1.x, p1.y, p1.z, rim, alpha * 0.3F,
                    front.x, front.y, front.z, core, alpha);
            FxGeometry.quadShaded(buffer, cam, back.x, back.y, back.z, core, alpha,
                    p1.x, p1.y, p1.z, rim, alpha * 0.3F, p0.x, p0.y, p0.z, rim, alpha * 0.3F,
                    back.x, back.y, back.z, core, alpha);
        }
    }

    /** The bright edge-cord tracing an arc of the rim ellipse. */
    private static void edgeCord(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axisA, Vec3 axisB,
            float ra, float rb, float width, float alpha) {
        Vec3 prev = center.add(axisA.scale(Math.cos(-EDGE_ARC) * ra)).add(axisB.scale(Math.sin(-EDGE_ARC) * rb));
        for (int i = 1; i <= EDGE_STEPS; i++) {
            double a = -EDGE_ARC + 2 * EDGE_ARC * i / EDGE_STEPS;
            Vec3 next = center.add(axisA.scale(Math.cos(a) * ra)).add(axisB.scale(Math.sin(a) * rb));
            FxGeometry.cylinder(buffer, cam, prev, next, width, width, 4, EDGE_WHITE, PALE, alpha, alpha * 0.8F);
            prev = next;
        }
    }

    /** The disc's face normal at a roll around the aim. */
    private Vec3 faceNormal(double atRoll) {
        return aroundAim(atRoll);
    }

    /** In-plane span axis, perpendicular to the aim and the face normal;
     *  falls back to up when they are parallel. */
    private Vec3 spanAxis(Vec3 nrm) {
        Vec3 u = dir.cross(nrm);
        // The product is normalised only when it has non-negligible length, because a parallel
        // normal and aim would give a zero vector.
        return u.lengthSqr() > 1.0E-6 ? u.normalize() : new Vec3(0, 1, 0);
    }

    /** The cut's centre, following the target by its stored offset. */
    private Vec3 mark() {
        return cutOffset == null ? cutAt : targetCenter.add(cutOffset);
    }

    /** Half-length of the cut: the lens's own span, capped by the height
     *  between the cut and the bottom of the target box. */
    private float cutHalfLen() {
        float byBlade = bladeSpan() * 0.92F;
        // Before impact there is no mark to measure from, so the lens span alone applies.
        if (cutOffset == null && cutAt == null) return byBlade;
        // The floor of 0.25 keeps a cut placed near the box bottom from having zero length, and
        // 0.12 keeps the lower end just above the bottom.
        double head = Math.max(0.25, (mark().y) - targetBox.minY - 0.12);
        // Dividing by the axis's vertical share caps the vertical reach, not the length along the
        // axis. A flatter cut can be longer, and the 0.2 floor stops a horizontal axis from
        // dividing by nearly zero.
        return (float) Math.min(byBlade, head / Math.max(0.2, Math.abs(cutAxis.y)));
    }

    /** One water jet: a tapered core stream and three waving strands. */
    private void jet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3 from, Vec3 out, float len, float mouth, float power, float t, int seedStep) {
        Vec3[] pts = new Vec3[JET_STEPS + 1];
        /* Weaker jets droop more along their length. */
        Vec3 sag = new Vec3(0, -1, 0);
        for (int i = 0; i <= JET_STEPS; i++) {
            float k = i / (float) JET_STEPS;
            // Droop grows with the square of distance along the jet and vanishes at full power.
            double droop = len * (1 - power) * 0.55 * k * k;
            pts[i] = from.add(out.scale(len * k)).add(sag.scale(droop));
        }
        for (int i = 0; i < JET_STEPS; i++) {
            float k0 = i / (float) JET_STEPS;
            float k1 = (i + 1) / (float) JET_STEPS;
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1],
                    mouth * (1 - 0.72F * k0), mouth * (1 - 0.72F * k1), 5,
                    FxGeometry.lerpColor(EDGE_WHITE, BLUE, k0),
                    FxGeometry.lerpColor(EDGE_WHITE, BLUE, k1), 0.55F * power * fade, 0.12F * power * fade);
        }
        /* Strands wave sideways and vertically around the stream. */
        Vec3 side = spanAxis(out);
        for (int s = 0; s < JET_STRANDS; s++) {
            Vec3[] strand = new Vec3[JET_STEPS + 1];
            double phase = t * 0.55 + s * 2.1 + seedStep;
            for (int i = 0; i <= JET_STEPS; i++) {
                float k = i / (float) JET_STEPS;
                double swing = Math.sin(phase + k * 5.4) * mouth * 1.6 * k;
                strand[i] = pts[i].add(side.scale(swing)).add(0, Math.cos(phase + k * 4.1) * mouth * k, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, strand, mouth * 0.5F, mouth * 0.06F,
                    PALE, BLUE, 0.42F * power * fade, 0);
        }
    }

    @Override
    protected void onTick() {
        int pressEnd = pressEnd();
        int arrive = arriveTick();
        int sprayEnd = sprayEnd();
        int seal = sealStart();

        /* ---- FORM: water gathers into the lens. ---- */
        if (age <= pressEnd) {
            cupSelf(0.55F + 0.45F * formed);
            bladeAt = pressPoint();
            // The lens reaches full form after about 45% of the form phase, and never in fewer
            // than 3 ticks; formed is capped at 1.
            formed = Math.min(1, formed + 1.0F / Math.max(3, pressEnd * 0.45F));
            // body drains from 1 to 0 along a smoothstep over the form phase, so thickness() goes
            // from THICK_FAT down to THICK_WIRE by the hurl.
            body = 1 - smooth(clamp01(age / (float) pressEnd));
            if (age == 1) {
                sound(bladeAt, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.75F, 0.8F);
                sound(bladeAt, SoundEvents.BOTTLE_FILL, 0.6F, 1.4F);
            }
            if (age % 4 == 0) {
                sound(bladeAt, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45F, 1.0F + 0.7F * (1 - body));
            }
            /* Motes drift inward, starting closer as the lens forms. */
            Vec3 nrm = faceNormal(roll);
            Vec3 span = spanAxis(nrm);
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The radius shrinks from 1.9 to 0.8 spans as formed goes from 0 to 1, so motes
                // spawn nearer as the lens takes shape.
                Vec3 off = dir.scale(Math.cos(a)).add(span.scale(Math.sin(a))).scale(bladeSpan() * (1.9 - formed * 1.1));
                mote(bladeAt.add(off), off.normalize().scale(-0.11), 8, 0.05F * scale,
                        PALE, BLUE, 0, 0.96F);
            }
            roll += 0.1;
            return;
        }

        /* ---- HURL: the lens flies with spin. ---- */
        if (!thrown) {
            thrown = true;
            launch = bladeAt;
            thrustSelf(0);
            sound(launch, SoundEvents.TRIDENT_THROW.value(), 0.7F, 1.45F);
            sound(launch, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85F, 1.6F);
            sound(launch, SoundEvents.WIND_CHARGE_THROW, 0.7F, 1.8F);
        }
        if (age < arrive) {
            float k = clamp01((age - pressEnd) / (float) Math.max(1, arrive - pressEnd));
            Vec3 from = launch != null ? launch : pressPoint();
            // This is a straight-line lerp from the launch point to the impact point; the disc
            // arrives exactly at k = 1.
            bladeAt = from.add(impactPoint.subtract(from).scale(k));
            // FLIGHT_ROLL is 2.5π, so the disc turns one and a quarter times in flight.
            roll = FLIGHT_ROLL * k;
            wake.addFirst(bladeAt);
            while (wake.size() > WAKE_POINTS) wake.removeLast();
            if (age % 2 == 0) {
                sound(bladeAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35F, 1.7F + rnd.nextFloat() * 0.25F);
            }
            Vec3 span = spanAxis(faceNormal(roll));
            for (int i = 0; i < 2; i++) {
                mote(bladeAt.add(span.scale((rnd.nextDouble() - 0.5) * bladeSpan() * 1.6)),
                        dir.scale(-0.08).add(jitter(0.03)), 7 + rnd.nextInt(5), 0.045F * scale,
                        PALE, BLUE, 0.004F, 0.95F);
            }
            return;
        }

        /* ---- IMPACT: flash, sounds, camera trauma and the first burst. ---- */
        if (!cut) {
            cut = true;
            flash = 1;
            pressure = 1;
            seam = 1;
            bladeAt = impactPoint;
            // The cut sits slightly in front of the impact point, back toward the source.
            cutAt = impactPoint.subtract(dir.scale(0.05));
            // The offset is stored relative to the target centre so that mark() keeps the cut
            // pinned to a moving target; cutAt only serves when no offset exists.
            cutOffset = cutAt.subtract(targetCenter);
            cutAxis = spanAxis(faceNormal(roll));
            jetOut = dir.scale(-1);
            // The wake is cleared so the flight ribbon stops drawing once the lens has struck.
            wake.clear();
            sound(cutAt, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 1.55F);
            sound(cutAt, SoundEvents.SPLASH_POTION_BREAK, 0.9F, 1.5F);
            sound(cutAt, SoundEvents.GENERIC_SPLASH, 0.8F, 1.1F);
            traumaNear(0.75F, 30);
            strikeTarget(1.4F, AbstractMoveFx.React.SNAP);
            /* The breach bursts outward along the jet axis. */
            for (int i = 0; i < 26; i++) {
                Vec3 out = jetOut.add(jitter(0.55)).normalize();
                mote(mark().add(cutAxis.scale((rnd.nextDouble() - 0.5) * 2 * cutHalfLen())),
                        out.scale(0.26 + rnd.nextDouble() * 0.34), 12 + rnd.nextInt(10), 0.055F * scale,
                        rnd.nextBoolean() ? EDGE_WHITE : PALE, BLUE, 0.022F, 0.94F);
            }
            /* Mist puffs out of the cut and climbs. */
            for (int i = 0; i < 7; i++) {
                puff(mark().add(cutAxis.scale((rnd.nextDouble() - 0.5) * 2 * cutHalfLen())).add(jitter(0.2)),
                        jetOut.scale(0.05).add(0, 0.03, 0), 22 + rnd.nextInt(10), 0.3F, 0.04F, MIST, 0.24F);
            }
            return;
        }

        /* ---- SPRAY: the jet runs while the press holds, then ebbs. ---- */
        if (age <= sprayEnd) {
            /* Full pressure until the peak, then a linear fade floored at 0.25. */
            pressure = age <= beat(SPRAY_PEAK) ? 1
                    : Math.max(0.25F, 1 - (age - beat(SPRAY_PEAK)) / (float) Math.max(1, sprayEnd - beat(SPRAY_PEAK)));
            if (age % 3 == 0) {
                sound(mark(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4F, 1.25F + rnd.nextFloat() * 0.3F);
            }
            /* Continuous spray along the whole cutline. */
            for (int i = 0; i < 4; i++) {
                Vec3 at = mark().add(cutAxis.scale((rnd.nextDouble() - 0.5) * 2 * cutHalfLen()));
                mote(at, jetOut.scale(0.18 + rnd.nextDouble() * 0.2).add(jitter(0.07)).add(0, 0.05, 0),
                        13 + rnd.nextInt(9), 0.05F * scale, PALE, BLUE, 0.018F, 0.95F);
            }
            if (age % 2 == 0) {
                puff(mark().add(jetOut.scale(0.5 + rnd.nextDouble() * 0.6)).add(jitter(0.25)),
                        jetOut.scale(0.03).add(0, 0.035, 0), 24 + rnd.nextInt(10), 0.34F, 0.05F, MIST, 0.2F);
            }
        } else {
            // After the spray, pressure decays by 8% per tick and is floored at 0.1, which stays
            // above the 0.05 draw cutoff, so weak jets remain until the effect ends.
            pressure = Math.max(0.1F, pressure * 0.92F);
            if (age % 6 == 0) {
                Vec3 hang = mark().add(jetOut.scale(0.35)).subtract(0, 0.04, 0);
                sound(hang, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4F, 0.95F);
                shed(hang);
                mote(hang, new Vec3(0, -0.03, 0), 18, 0.05F * scale, PALE, BLUE, 0.03F, 0.99F);
            }
        }
        /* Droplets fall under gravity with light drag; they vanish on
         * reaching the bottom of the target box or at the end of their life. */
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            d.prev = d.pos;
            d.vel = d.vel.add(0, -0.03, 0).scale(0.99);
            d.pos = d.pos.add(d.vel);
            // A drop is removed on the first tick it reaches DROP_LIFE or falls to within 0.02 of
            // the box bottom.
            if (++d.age >= DROP_LIFE || d.pos.y <= targetBox.minY + 0.02) it.remove();
        }

        /* ---- SEAL: the cut line shrinks away. ---- */
        if (age >= seal) {
            // The seam goes from 1 to 0 over the ticks between the seal beat and the tail beat,
            // taking at least two ticks.
            seam = Math.max(0, seam - 1.0F / Math.max(2, beat(TAIL_END) - seal));
        }
        // flash decays geometrically, so it drops below the 0.03 draw cutoff after about 16 ticks.
        flash *= 0.8F;
    }

    private void shed(Vec3 from) {
        // Spawning stops at MAX_DROPS; drops are not replaced until old ones are removed.
        if (drops.size() >= MAX_DROPS) return;
        Drop d = new Drop();
        d.pos = from;
        d.prev = from;
        d.vel = new Vec3(0, -0.02, 0).add(jitter(0.012));
        d.size = 0.042F + rnd.nextFloat() * 0.01F;
        drops.add(d);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        /* A water wake follows the disc in flight. */
        if (wake.size() > 2) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, wake.toArray(new Vec3[0]),
                    0.1F * scale, 0.01F * scale, PALE, DEEP, 0.3F * fade, 0);
        }

        /* The lens / flying disc. */
        if (!cut && formed > 0.02F) {
            // The render pass recomputes flight from partial tick t instead of reading bladeAt, so
            // the disc moves smoothly between ticks; at t = pressEnd it sits at launch and at t =
            // arriveTick it reaches impactPoint.
            float fk = clamp01((t - pressEnd()) / Math.max(1, arriveTick() - pressEnd()));
            // Before the throw, or if launch is still null, the disc is drawn at the position the
            // form phase set on the last tick.
            Vec3 discAt = thrown && launch != null
                    ? launch.add(impactPoint.subtract(launch).scale(fk)) : bladeAt;
            double discRoll = thrown ? FLIGHT_ROLL * fk : roll;
            Vec3 nrm = faceNormal(discRoll);
            Vec3 span = spanAxis(nrm);
            /* The disc widens as its body thins. */
            float ra = bladeSpan() * (0.42F + 0.58F * formed) * (1 + 0.35F * (1 - body));
            // The minor radius is 78% of the major, which makes the disc elliptical.
            float rb = ra * 0.78F;
            float thick = thickness();
            /* Outer shadow lens, inner core lens, then the edge cord. */
            lens(buffer, cam, discAt, nrm, dir, span, rb, ra, thick * 1.6F, BLUE, DEEP, 0.26F * formed * fade);
            lens(buffer, cam, discAt, nrm, dir, span, rb * 0.82F, ra * 0.82F, thick, PALE, BLUE, 0.55F * formed * fade);
            edgeCord(buffer, cam, discAt, dir, span, rb, ra, 0.022F * scale * (0.6F + 0.4F * (1 - body)),
                    0.9F * formed * fade);
            /* A camera-facing ring around the disc that fades as the body thins. */
            if (body > 0.02F) {
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, discAt, ra * (1.35F + 0.9F * body), 0.05F * scale,
                        PALE, 0.22F * body * fade, 18);
            }
        }

        /* The cut filament: a bright core line inside a blue skin, shrinking
         * as it seals. */
        if (cut && seam > 0.01F) {
            Vec3 at = mark();
            float half = cutHalfLen() * seam;
            Vec3 a = at.subtract(cutAxis.scale(half));
            Vec3 b = at.add(cutAxis.scale(half));
            FxGeometry.cylinder(buffer, cam, a, b, 0.05F * scale, 0.05F * scale, 5, BLUE, BLUE, 0.22F * seam * fade, 0.22F * seam * fade);
            FxGeometry.cylinder(buffer, cam, a, b, 0.016F * scale, 0.016F * scale, 4, EDGE_WHITE, PALE, 0.95F * seam * fade, 0.8F * seam * fade);
        }

        /* Pressure jets spread along the cut, fanning outward. */
        if (cut && pressure > 0.05F) {
            Vec3 at = mark();
            float half = cutHalfLen();
            float span = (float) Math.max(1.0, targetBox.getSize() * 0.95);
            for (int i = 0; i < JETS; i++) {
                // The jets are spread evenly along -1..1 over the cut; JETS must stay above 1 or
                // this divides by zero.
                float along = (i / (float) (JETS - 1)) * 2 - 1;
                /* Outer jets drop out first as pressure falls. */
                float own = clamp01((pressure - Math.abs(along) * 0.45F) / 0.55F);
                if (own < 0.03F) continue;
                Vec3 from = at.add(cutAxis.scale(half * along * 0.85));
                /* Fan outward along the cut with an upward lift. */
                Vec3 out = jetOut.add(cutAxis.scale(along * 0.55)).add(0, 0.12 + 0.45 * Math.max(0, -(cutAxis.y * along)), 0).normalize();
                jet(buffer, cam, camLeft, camUp, from, out,
                        span * (0.45F + 0.85F * own), 0.055F * scale * (0.5F + 0.5F * own), own, t, i);
            }
        }

        /* Shed droplets as small spheres at their interpolated positions. */
        if (!drops.isEmpty()) {
            // This is the fraction of the current tick that has elapsed, clamped to 0..1; it
            // blends each drop between its previous and current tick positions.
            double pt = Math.max(0, Math.min(1, t - age));
            for (Drop d : drops) {
                Vec3 at = d.prev.lerp(d.pos, pt);
                FxGeometry.sphereBand(buffer, cam, at, UP, d.size, -POLE, POLE,
                        DROP_RINGS, DROP_SIDES, PALE, BLUE, 0.8F * fade, 0.8F * fade);
            }
        }

        /* Impact flash: a fading slash along the cut + a shock ring. */
        if (flash > 0.03F) {
            Vec3 at = mark();
            float reach = cutHalfLen() * (1.15F + 0.6F * (1 - flash));
            FxGeometry.cylinder(buffer, cam, at.subtract(cutAxis.scale(reach)), at.add(cutAxis.scale(reach)),
                    0.05F * scale * flash, 0.005F * scale, 4, EDGE_WHITE, PALE, 0.9F * flash * fade, 0);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (0.3F + (1 - flash) * 1.6F) * scale,
                    0.08F * scale, PALE, 0.4F * flash * fade, 20);
        }
    }
}
