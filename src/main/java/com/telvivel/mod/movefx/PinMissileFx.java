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

/**
 * Pin missile volley. Needles bristle up from the caster and loose from a gate
 * just ahead of it in four salvos of six, followed by a reserve of twelve. Each
 * needle either embeds in the target's body or lands on the floor around it,
 * quivers while stuck, and finally dissolves.
 */
final class PinMissileFx extends AbstractMoveFx {

    private static final int QUILL = 0xFFE3C878;      // warm bamboo
    private static final int QUILL_DARK = 0xFF5E4A1E;  // dark quill core
    private static final int POINT = 0xFFFFF8DC;       // bright tip
    private static final int SHEEN = 0xFFAEDD7A;       // green sheen
    private static final int GRIT = 0xFF6A5D45;        // floor dust

    /** Beat timings are authored for 50 ticks and scaled to the painter's duration. */
    private static final int NOMINAL_TICKS = 50;
    private static final int BRISTLE_END = 10;
    private static final int BRISTLE_RISE = 4;
    private static final int SALVO_FIRST = 10;
    private static final int SALVO_SPACING = 7;
    private static final int SALVOS = 4;
    private static final int PER_SALVO = 6;
    private static final int FLIGHT = 4;
    private static final int LAST_BRISTLE = 31;
    private static final int LAST_SALVO = 36;
    private static final int LAST_COUNT = 12;
    private static final int FLIGHT_LAST = 5;
    private static final int DISSOLVE_AT = 42;
    private static final int DISSOLVE_TICKS = 8;
    private static final int NEEDLES = 24 + LAST_COUNT; // 36
    private static final int LAST_SALVO_INDEX = 4;
    private static final int LANES = 3;

    private static final float SHAFT_W = 0.034F;
    private static final float FLETCH_LEN = 0.26F;
    private static final float POINT_SPAN = 0.34F;
    private static final double GATE_REACH = 0.75;
    private static final double GATE_LIFT = 0.18;
    private static final int COLLAR_TICKS = 7;
    private static final int LAST_FLASH = 10;

    /** Stuck needles quiver — a sideways sway of the embedded field. */
    private static final double QUIVER_AMP = 0.075;
    private static final double QUIVER_RATE = 0.85;

    /** A box standing in for the caster's body, which the needles bristle from. */
    private final AABB userBody;
    private final double floorY;
    private final double unit;
    private final Vec3 flat;
    private final Vec3 side;

    /** A needle's full lifecycle: bristle -> fire -> flight -> stuck -> dissolve. */
    private static final class Needle {
        int salvo;            // 0..3, LAST_SALVO_INDEX for the reserve
        int seatIndex;
        int born;
        int launch;
        int land;
        int stuckAt = -1;
        boolean fired;
        boolean landed;
        boolean inBody;
        double lane;          // 0 centre, +/- side spread
        double rankK;         // 0 nose .. 1 tail, along the body
        double ex;
        double ey;
        double ez;            // embed point in the body, in unit fractions
        double scatterAngle;
        double scatterK;

        Vec3 seat;            // bristle roost on the player
        Vec3 seatAxis;
        Vec3 from;            // world point at launch
        Vec3 floorPoint;      // scatter point on the floor
        Vec3 stuckAxis;
        Vec3 stuckPerp;       // sideways axis for the quiver sway
        double wobblePhase;
        double wobbleRate;
        double quiverPhase;   // own quiver phase so the stuck field never sways in unison
        double quiverRate;
        float len;
    }

    private final List<Needle> needles = new ArrayList<>();

    /** Scaled beat boundaries. */
    private final int bristleEnd;
    private final int salvoFirst;
    private final int salvoSpacing;
    private final int lastBristle;
    private final int lastSalvo;
    private final int dissolveAt;

    private float lastBristleRise;
    private int rasps;
    private int lastImpactAt = -1;
    private final boolean[] salvoFired = new boolean[SALVOS + 1];
    private final boolean[] salvoLanded = new boolean[SALVOS + 1];

    PinMissileFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        bristleEnd = Math.max(2, beat(BRISTLE_END));
        salvoFirst = Math.max(bristleEnd, beat(SALVO_FIRST));
        // Spacing is scaled directly rather than through beat(), so it keeps a floor of 2 ticks
        // instead of 1.
        salvoSpacing = Math.max(2, Math.round(SALVO_SPACING * duration / (float) NOMINAL_TICKS));
        // Derive the later beats so the ordering survives scaling to short clips.
        lastBristle = Math.max(salvoFirst + (SALVOS - 1) * salvoSpacing, beat(LAST_BRISTLE));
        // The second term leaves the reserve at least FLIGHT_LAST - 2 ticks to rise. At 50 ticks
        // this is 36; at 20 ticks it is max(16, 14) = 16.
        lastSalvo = Math.max(lastBristle + FLIGHT_LAST - 2, beat(LAST_SALVO));
        // Dissolving starts only after the reserve has landed (lastSalvo + FLIGHT_LAST) plus one
        // tick. At 50 ticks that is 42; at 20 ticks it is 22, past the clip's nominal end.
        dissolveAt = Math.max(lastSalvo + FLIGHT_LAST + 1, beat(DISSOLVE_AT));

        floorY = targetBox.minY;
        // The floor of 1.0 keeps embed rings, scatter radii and the gate lift readable on small
        // targets.
        unit = Math.max(1.0, targetBox.getYsize());

        // Size the shell from the source's height above the floor.
        double h = Math.max(1.2, (source.y - floorY) * 1.25);
        double w = Math.max(0.55, h * 0.42);
        Vec3 c = new Vec3(source.x, floorY + h * 0.5, source.z);
        userBody = new AABB(c.subtract(w, h * 0.5, w), c.add(w, h * 0.5, w));

        Vec3 f = new Vec3(dir.x, 0.0, dir.z);
        // A vertical or zero aim has no horizontal part, so +X is used as a fixed forward
        // direction.
        flat = f.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : f.normalize();
        // This is the horizontal left-hand perpendicular of flat, so it is always unit length and
        // level.
        side = new Vec3(-flat.z, 0.0, flat.x);

        // Needles are seated in three lanes, ranked front to back along the body.
        int firstWave = NEEDLES - LAST_COUNT;
        // 24 first-wave needles over 3 lanes give 8 ranks. The max only guards a first wave
        // smaller than LANES.
        int firstRanks = Math.max(1, firstWave / LANES);
        for (int i = 0; i < NEEDLES; i++) {
            Needle n = new Needle();
            boolean last = i >= firstWave;
            // i / 6 maps the first 24 needles to salvos 0..3. The reserve shares index 4, which is
            // why the salvo flag arrays hold SALVOS + 1 entries.
            n.salvo = last ? LAST_SALVO_INDEX : i / PER_SALVO;
            n.seatIndex = i;

            int lane = i % LANES;
            int rank = i / LANES;
            // staggered along the gather phase so the rising curtain reads as a cascade
            n.born = last
                    ? lastBristle + lane
                    : 1 + lane + (int) Math.round(
                    (double) rank / Math.max(1, firstRanks - 1) * Math.max(1, bristleEnd - 1 - LANES));
            // Every needle in a salvo shares one launch and land tick. drawGateCone relies on this
            // when it reads the timings of the first needle it finds.
            n.launch = last ? lastSalvo : salvoFirst + n.salvo * salvoSpacing;
            n.land = n.launch + (last ? FLIGHT_LAST : FLIGHT);
            // every third bristle (every other reserve needle) is driven into the body
            n.inBody = last ? ((i - firstWave) % 2 == 0) : (i % LANES == 0);
            // Lanes 0, 1, 2 map to -0.55, 0, +0.55.
            n.lane = (lane - 1) * 0.55;
            // This divides by 36 / 3 - 1 = 11 over the ranks of all needles. The first wave spans
            // 0..0.64, and the reserve (ranks 8..11) sits toward the tail.
            n.rankK = (double) rank / Math.max(1, NEEDLES / LANES - 1);
            n.seat = seatOf(n);
            n.seatAxis = new Vec3(0.0, 1.0, 0.0).add(flat.scale(-0.35))
                    .add(side.scale(n.lane * 0.28)).normalize();

            // Embed fractions stay in 0.25..0.75 of each box axis, away from the edges.
            n.ex = 0.25 + rnd.nextDouble() * 0.5;
            n.ey = 0.25 + rnd.nextDouble() * 0.5;
            n.ez = 0.25 + rnd.nextDouble() * 0.5;
            n.scatterAngle = rnd.nextDouble() * Math.PI * 2.0;
            n.scatterK = rnd.nextDouble();
            n.wobblePhase = rnd.nextDouble() * Math.PI * 2.0;
            n.wobbleRate = 0.55 + rnd.nextDouble() * 0.45;
            n.quiverPhase = rnd.nextDouble() * Math.PI * 2.0;
            n.quiverRate = QUIVER_RATE * (0.75 + rnd.nextDouble() * 0.6);
            n.len = (float) Math.max(0.42, userBody.getYsize()
                    * (last ? 0.40 : 0.32));
            needles.add(n);
        }
    }

    @Override
    protected void onMissed() {
        // Needles already in flight keep their target. Only unfired ones are redirected to the
        // floor.
        for (Needle n : needles) if (!n.fired) n.inBody = false;
    }

    /** Authored beat {@code nominal}, scaled to this painter's duration. */
    private int beat(int nominal) {
        // Example: nominal 10 at 20 ticks gives round(4.0) = 4. Never less than 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0.0F ? 0.0F : (f > 1.0F ? 1.0F : f);
    }

    private Vec3 seatOf(Needle n) {
        double half = userBody.getXsize() * 0.5;
        return userBody.getCenter()
                .add(flat.scale((0.35 - 1.1 * n.rankK) * half))
                .add(side.scale(n.lane * half * 0.7))
                .add(0.0, userBody.getYsize() * 0.48, 0.0);
    }

    /** The still gate the needles fly out through — just ahead of the source, slightly raised. */
    private Vec3 gate() {
        return source.add(dir.scale(GATE_REACH)).add(0.0, unit * GATE_LIFT, 0.0);
    }

    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    private Vec3 innerOf(Needle n) {
        return new Vec3(targetBox.minX + n.ex * targetBox.getXsize(),
                targetBox.minY + n.ey * targetBox.getYsize(),
                targetBox.minZ + n.ez * targetBox.getZsize());
    }

    /** The skin crossing of a body-bound needle's line from the launch point. */
    private Vec3 entryOf(Needle n) {
        // Once stuck, ex/ey/ez already hold the entry point as box fractions (set at landing), so
        // the needle rides along with the moving target.
        if (n.stuckAt >= 0) return innerOf(n);
        Vec3 inner = innerOf(n);
        Vec3 from = n.from != null ? n.from : gate();
        // The box is inflated slightly so the crossing sits just outside the skin. If the line
        // starts inside the box, clip finds nothing and the inner point is used.
        return targetBox.inflate(0.05).clip(from, inner).orElse(inner);
    }

    /** A settling point on the floor in a ring around the target. */
    private Vec3 scatterFloor(Needle n) {
        double r = bodyW() * (0.55 + 1.15 * n.scatterK);
        // This uses the current target centre. It is therefore called once at launch and stored in
        // floorPoint, so floor needles do not slide after the target moves.
        return MoveFxDraw.onFlatRing(new Vec3(targetCenter.x, floorY + 0.02, targetCenter.z), (float) r, n.scatterAngle);
    }

    private Vec3 targetOf(Needle n) {
        if (n.inBody) return entryOf(n);
        return n.floorPoint != null ? n.floorPoint : scatterFloor(n);
    }

    /** A needle travelling from its launch point through the gate to its landing point. */
    private Vec3 flightAt(Needle n, float t) {
        // Requires n.from to be set, which only happens at launch. land - launch is FLIGHT or
        // FLIGHT_LAST, so it is never zero.
        float k = clamp01((t - n.launch) / (n.land - n.launch));
        Vec3 g = gate();
        Vec3 a = n.from.lerp(g, k);
        Vec3 b = g.lerp(targetOf(n), k);
        // Quadratic curve through the gate, with a sideways wobble that peaks mid-flight.
        Vec3 on = a.lerp(b, k);
        double amp = 0.16 * Math.sin(k * Math.PI);
        Vec3 perp = aroundAim(n.wobblePhase);
        return on.add(perp.scale(Math.sin(n.wobblePhase + t * n.wobbleRate) * amp));
    }

    /** A needle's point this tick: stuck, in flight, or a rising bristle. */
    private Vec3 pointAt(Needle n, float t) {
        // Stuck needles sit at their landing point from this tick on. targetOf re-reads the live
        // body position for embedded ones.
        if (n.stuckAt >= 0) return targetOf(n);
        if (n.fired && n.from != null) return flightAt(n, t);
        float rise = clamp01((t - n.born) / (float) BRISTLE_RISE);
        double breathe = 1.0 + 0.06 * Math.sin(t * 0.3 + n.wobblePhase);
        return n.seat.add(n.seatAxis.scale(n.len * rise * breathe));
    }

    /** The axis of a needle this tick — stuck axis, flight tangent, or seat axis. */
    private Vec3 axisAt(Needle n, float t) {
        if (n.stuckAt >= 0) return n.stuckAxis;
        if (n.fired && n.from != null) {
            // Samples are clamped to the flight window so the tangent at either end is not
            // flattened by clamp01. A zero-length tangent falls back to the aim.
            Vec3 ahead = flightAt(n, Math.min(t + 0.5F, n.land));
            Vec3 behind = flightAt(n, Math.max(t - 0.5F, n.launch));
            Vec3 tangent = ahead.subtract(behind);
            return tangent.lengthSqr() > 1.0e-6 ? tangent.normalize() : dir;
        }
        return n.seatAxis;
    }

    /** An axis perpendicular to {@code axis}, for the quiver sway. */
    private static Vec3 perpOf(Vec3 axis) {
        // The reference flips to X near vertical so the cross product never collapses to zero.
        Vec3 ref = Math.abs(axis.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 p = axis.cross(ref);
        return p.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : p.normalize();
    }

    /** 1 until the dissolve begins, falling to 0 over {@link #DISSOLVE_TICKS}. */
    private float shaftLeft(float t) {
        // Example: with dissolveAt 42, at t = 46 the result is 1 - 4/8 = 0.5.
        return 1.0F - clamp01((t - dissolveAt) / (float) DISSOLVE_TICKS);
    }

    /**
     * The butt of a shaft drawn at the fraction {@code left} of its length. Stuck
     * shafts quiver sideways, and the butt never dips below the floor.
     */
    private Vec3 buttOf(Needle n, Vec3 point, Vec3 axis, float t, float left) {
        Vec3 butt = point.subtract(axis.scale(n.len * left));
        if (n.stuckAt >= 0 && n.stuckPerp != null) {
            // The sway scales with left, so it dies away as the shaft dissolves.
            double q = QUIVER_AMP * left * Math.sin(n.quiverPhase + t * n.quiverRate);
            butt = butt.add(n.stuckPerp.scale(q));
        }
        // Only the butt is lifted, so floor needles tilt rather than sink.
        return butt.y < floorY + 0.04 ? new Vec3(butt.x, floorY + 0.04, butt.z) : butt;
    }

    @Override
    protected void onTick() {
        float t = age;

        // a rasp, rising in pitch, on each tick that a needle starts to rise
        if (age <= lastSalvo) {
            boolean rose = false;
            for (Needle n : needles) if (n.born == age) { rose = true; break; }
            if (rose) {
                sound(userBody.getCenter(), SoundEvents.BAMBOO_BREAK, 0.55F,
                        Math.min(2.0F, 1.2F + 0.09F * rasps));
                rasps++;
            }
        }

        // the bristle rises around the caster before it flies
        if (age <= bristleEnd) {
            if (age == 1) {
                sound(userBody.getCenter(), SoundEvents.BEE_POLLINATE, 0.8F, 0.7F);
                sound(userBody.getCenter(), SoundEvents.AZALEA_LEAVES_BREAK, 0.5F, 1.5F);
            }
            // The two motes are drawn only from first-wave needles. The reserve has not risen yet.
            gatherSelf(0.85F);
            if (age % 4 == 0) sound(userBody.getCenter(), SoundEvents.BEE_POLLINATE, 0.45F, 0.85F);
            for (int i = 0; i < 2; i++) {
                Needle n = needles.get(rnd.nextInt(NEEDLES - LAST_COUNT));
                mote(pointAt(n, t), n.seatAxis.scale(0.03).add(jitter(0.02)), 9 + rnd.nextInt(5),
                        0.04F * scale, POINT, QUILL, 0.002F, 0.95F);
            }
        }

        // the reserve gathers — the wind-up
        if (age >= lastBristle && age <= lastSalvo) {
            if (age == lastBristle) sound(userBody.getCenter(), SoundEvents.BEE_POLLINATE, 0.9F, 0.55F);
            gatherSelf(1.0F);
            // This reaches 1 by lastSalvo. At 50 ticks it steps by 1/5 per tick. The max keeps the
            // divisor non-zero.
            lastBristleRise = Math.min(1.0F, lastBristleRise + 1.0F / Math.max(1, lastSalvo - lastBristle));
        }

        // launches
        for (Needle n : needles) {
            if (n.fired || age < n.launch) continue;
            // The origin must be read before fired is set, so pointAt still returns the bristle
            // tip rather than a flight point.
            n.from = pointAt(n, t);
            n.fired = true;
            // The floor point is fixed here; see scatterFloor.
            n.floorPoint = scatterFloor(n);
            // The sound and strike play once per salvo, on the first needle of that salvo to
            // launch.
            if (!salvoFired[n.salvo]) {
                salvoFired[n.salvo] = true;
                fireSalvo(n.salvo == LAST_SALVO_INDEX);
            }
            for (int i = 0; i < 2; i++) {
                mote(n.from, n.seatAxis.scale(0.06).add(jitter(0.05)), 8 + rnd.nextInt(5),
                        0.045F * scale, QUILL, SHEEN, 0.004F, 0.94F);
            }
        }

        // the body braces while the volley flies
        if (age > bristleEnd && age <= lastSalvo + FLIGHT_LAST) braceSelf(0.55F);

        // tracers shed sparks along the flight
        if (age % 2 == 0) {
            for (Needle n : needles) {
                if (!n.fired || n.landed) continue;
                mote(flightAt(n, t).add(jitter(0.05)), dir.scale(-0.05).add(jitter(0.02)),
                        7 + rnd.nextInt(4), 0.035F * scale, SHEEN, QUILL, 0.002F, 0.96F);
            }
        }

        // landings + embeds
        for (Needle n : needles) {
            // Each needle lands exactly once. landed and stuckAt stop both tracers and re-landing.
            if (!n.fired || n.landed || age < n.land) continue;
            n.landed = true;
            Vec3 point = targetOf(n);
            if (n.inBody) {
                // The entry point is rewritten as clamped box fractions. The 0.05 floor avoids
                // dividing by a zero-size box.
                n.ex = clamp01((float) ((point.x - targetBox.minX) / Math.max(0.05, targetBox.getXsize())));
                n.ey = clamp01((float) ((point.y - targetBox.minY) / Math.max(0.05, targetBox.getYsize())));
                n.ez = clamp01((float) ((point.z - targetBox.minZ) / Math.max(0.05, targetBox.getZsize())));
            }
            n.stuckAt = age;
            Vec3 line = point.subtract(n.from);
            // A zero-length line (launched from its own landing point) falls back to the aim
            // direction.
            n.stuckAxis = line.lengthSqr() > 1.0e-6 ? line.normalize() : dir;
            n.stuckPerp = perpOf(n.stuckAxis);
            stick(n, point);
        }

        // the dissolve: a chime, then motes drifting up off the stuck shafts
        if (age >= dissolveAt) {
            if (age == dissolveAt) {
                sound(ground(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55F, 1.9F);
                sound(ground(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.45F, 1.2F);
            }
            for (int i = 0; i < 3; i++) {
                // There are three random picks per tick. Unstuck picks are skipped rather than
                // retried, so the mote count varies.
                Needle n = needles.get(rnd.nextInt(needles.size()));
                if (n.stuckAt < 0) continue;
                Vec3 point = targetOf(n);
                // Motes rise from the middle of what is left of the shaft.
                mote(point.subtract(n.stuckAxis.scale(n.len * 0.5 * shaftLeft(t))).add(jitter(0.05)),
                        new Vec3(0.0, 0.035 + rnd.nextDouble() * 0.03, 0.0).add(jitter(0.015)),
                        12 + rnd.nextInt(8), 0.04F * scale, QUILL, SHEEN, -0.001F, 0.96F);
            }
        }
    }

    private void fireSalvo(boolean last) {
        Vec3 g = gate();
        thrustSelf(0.0F);
        if (last) {
            sound(g, SoundEvents.SHULKER_SHOOT, 0.95F, 0.85F);
            sound(g, SoundEvents.BREEZE_SHOOT, 0.85F, 0.75F);
            sound(g, SoundEvents.BAMBOO_BREAK, 0.8F, 1.1F);
            strikeTarget(1.0F, 5.0F, AbstractMoveFx.React.SNAP);
        } else {
            sound(g, SoundEvents.SHULKER_SHOOT, 0.7F, 1.25F + rnd.nextFloat() * 0.2F);
            sound(g, SoundEvents.BREEZE_SHOOT, 0.55F, 1.4F);
            sound(g, SoundEvents.BAMBOO_BREAK, 0.5F, 1.75F);
            strikeTarget(0.35F, 4.0F, AbstractMoveFx.React.SNAP);
        }
        for (int i = 0; i < (last ? 14 : 8); i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.06 + rnd.nextDouble() * 0.07);
            mote(g, out.add(dir.scale(0.1 + rnd.nextDouble() * 0.08)), 9 + rnd.nextInt(6),
                    0.05F * scale, SHEEN, QUILL, 0.003F, 0.95F);
        }
    }

    private void stick(Needle n, Vec3 point) {
        boolean last = n.salvo == LAST_SALVO_INDEX;
        // The first needle of a salvo to land plays the heavy impact. Later ones play a quiet tick
        // one time in three.
        if (!salvoLanded[n.salvo]) {
            salvoLanded[n.salvo] = true;
            if (last) {
                // The reserve's first landing starts the shock-ring drawn in renderCore.
                lastImpactAt = age;
                sound(point, SoundEvents.PLAYER_ATTACK_STRONG, 0.95F, 1.15F);
                sound(point, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8F, 1.45F);
                sound(point, SoundEvents.GRAVEL_BREAK, 0.85F, 0.7F);
                traumaNear(0.5F, 28.0);
            } else {
                sound(point, SoundEvents.COPPER_HIT, 0.7F, 1.5F + rnd.nextFloat() * 0.3F);
                sound(point, SoundEvents.PLAYER_ATTACK_CRIT, 0.45F, 1.6F);
                traumaNear(0.1F, 22.0);
            }
        } else if (rnd.nextInt(3) == 0) {
            sound(point, n.inBody ? SoundEvents.COPPER_HIT : SoundEvents.GRAVEL_BREAK,
                    0.35F, 1.5F + rnd.nextFloat() * 0.5F);
        }

        // chips and ricochet off the skin
        int chips = last ? 5 : 3;
        for (int i = 0; i < chips; i++) {
            // Chips spray sideways and back along the incoming line, with a small upward kick.
            Vec3 out = perpOf(n.stuckAxis).scale((rnd.nextDouble() - 0.5) * 2.0)
                    .subtract(n.stuckAxis.scale(0.3 + rnd.nextDouble() * 0.5))
                    .add(jitter(0.3)).normalize();
            mote(point, out.scale(0.1 + rnd.nextDouble() * 0.18).add(0.0, 0.06, 0.0),
                    11 + rnd.nextInt(8), (0.045F + rnd.nextFloat() * 0.03F) * scale,
                    rnd.nextBoolean() ? POINT : QUILL, SHEEN, 0.016F, 0.95F);
        }
        if (!n.inBody) {
            puff(point.add(jitter(0.12)), jitter(0.02).add(0.0, 0.015, 0.0),
                    18 + rnd.nextInt(10), last ? 0.24F : 0.18F, 0.028F, GRIT, 0.22F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float left = shaftLeft(t);
        // the iron: rising bristles, flights in, buried shafts quivering
        for (Needle n : needles) {
            if (t < n.born) continue;
            // Stuck shafts are skipped once the dissolve is nearly done. Unfired bristles are not
            // affected by the dissolve.
            if (n.stuckAt >= 0 && left <= 0.02F) continue;
            float rise = n.fired ? 1.0F : clamp01((t - n.born) / (float) BRISTLE_RISE);
            if (rise <= 0.02F) continue;
            Vec3 point = pointAt(n, t);
            Vec3 axis = axisAt(n, t);
            // Stuck shafts shrink with the dissolve; unfired ones grow with their rise. Fired
            // needles in flight keep rise = 1.
            float shaft = n.len * (n.stuckAt >= 0 ? left : rise);
            Vec3 butt = buttOf(n, point, axis, t, n.stuckAt >= 0 ? left : rise);
            float a = (n.fired ? 0.95F : 0.8F) * fade;
            // Reserve bristles start at 35% alpha and reach full alpha as the wind-up completes.
            if (!n.fired && n.salvo == LAST_SALVO_INDEX) a *= 0.35F + 0.65F * lastBristleRise;
            FxGeometry.shard(buffer, cam, point.subtract(axis.scale(shaft * POINT_SPAN)), point,
                    SHAFT_W * 0.85F, QUILL, POINT, a);
            // a faint sheen along the full shaft
            FxGeometry.segment(buffer, cam, camLeft, camUp, butt, point,
                    SHAFT_W * 1.9F, SHEEN, 0.22F * a);
        }

        // the gate the needles fly out through
        drawStandingGate(buffer, cam, camLeft, camUp, t);

        // tracer cones
        for (int s = 0; s <= LAST_SALVO_INDEX; s++) {
            drawGateCone(buffer, cam, camLeft, camUp, s, t);
        }

        // the spreading embed ring on the skin
        for (Needle n : needles) {
            if (n.stuckAt < 0) continue;
            float k = (t - n.stuckAt) / (float) COLLAR_TICKS;
            if (k < 0.0F || k > 1.0F) continue;
            Vec3 point = targetOf(n);
            float r = (float) (n.len * (0.25 + 0.85 * k));
            FxGeometry.disc(buffer, cam, point.subtract(n.stuckAxis.scale(0.03)), n.stuckAxis,
                    r, 10, POINT, SHEEN, 0.0F, 0.55F * (1.0F - k) * fade);
        }

        // the reserve's landing — a shock-ring and a ground-ring
        if (lastImpactAt >= 0) {
            float k = (t - lastImpactAt) / (float) LAST_FLASH;
            if (k >= 0.0F && k < 1.0F) {
                // This is ease-out: at k = 0.5, open = 0.75, so the rings expand fast and then
                // settle.
                float open = 1.0F - (1.0F - k) * (1.0F - k);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                        (float) (bodyW() * (0.4 + 1.5 * open)), 0.16F * scale, POINT,
                        0.55F * (1.0F - k) * fade, 26);
                FxGeometry.ring(buffer, cam, targetCenter.x, floorY + 0.05, targetCenter.z,
                        (float) (bodyW() * (0.6 + 1.8 * open)), 0.28F * scale, QUILL,
                        0.45F * (1.0F - k) * fade, 28);
            }
        }
    }

    /** The gate ahead of the source, breathing slowly; drawn until shortly after the reserve lands. */
    private void drawStandingGate(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The gate stays two ticks past the reserve's landing.
        if (t > lastSalvo + FLIGHT_LAST + 2) return;
        float breathe = 0.85F + 0.15F * (float) Math.sin(t * 0.22);
        Vec3 g = gate();
        // a short throat flaring out to the gate mouth
        float mouth = (float) (bodyW() * 0.24 * breathe);
        FxGeometry.cylinder(buffer, cam, source.add(dir.scale(0.12)), g.add(dir.scale(0.4)),
                0.03F, mouth, 14, SHEEN, QUILL, 0.18F * fade, 0.04F * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, g, mouth * 1.1F, 0.05F * scale,
                SHEEN, 0.26F * breathe * fade, 20);
    }

    private void drawGateCone(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, int salvo, float t) {
        if (!salvoFired[salvo]) return;
        int launch = -1;
        int land = -1;
        for (Needle n : needles) {
            if (n.salvo == salvo) {
                launch = n.launch;
                land = n.land;
                break;
            }
        }
        if (launch < 0) return;
        float k = (t - launch) / (float) (land - launch);
        // The cone is drawn only strictly inside its salvo's flight window.
        if (k <= 0.0F || k >= 1.0F) return;
        Vec3 g = gate();
        double reach = Math.max(1.0, g.distanceTo(targetCenter)) * k;
        float spread = (float) (bodyW() * (salvo == LAST_SALVO_INDEX ? 0.95 : 0.7) * k);
        float a = 0.2F * (1.0F - k) * fade;
        FxGeometry.cylinder(buffer, cam, g, g.add(dir.scale(reach)), 0.06F, spread, 12, SHEEN, QUILL, a, 0.0F);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, g, (float) (0.25 + 0.5 * k),
                0.06F * scale, SHEEN, 0.35F * (1.0F - k) * fade, 18);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // the dark quill of each needle, hidden once its shaft has dissolved
        float left = shaftLeft(t);
        for (Needle n : needles) {
            if (t < n.born) continue;
            float rise = n.fired ? 1.0F : clamp01((t - n.born) / (float) BRISTLE_RISE);
            if (rise <= 0.02F) continue;
            // This uses the same span rule as renderCore, so the dark quill and the bright tip
            // shrink together.
            float span = n.stuckAt >= 0 ? left : rise;
            if (span <= 0.02F) continue;
            Vec3 point = pointAt(n, t);
            Vec3 axis = axisAt(n, t);
            Vec3 butt = buttOf(n, point, axis, t, span);
            drawQuill(fog, cam, butt, point, n.len * span, 0.95F * fade);
        }
    }

    /**
     * A needle drawn base-to-tip: a dark quill down the line, with two fletching
     * vanes fanning back from the butt.
     */
    private void drawQuill(VertexConsumer fog, Vec3 cam, Vec3 butt, Vec3 point, float len, float alpha) {
        FxGeometry.shard(fog, cam, butt, point, SHAFT_W, QUILL_DARK, QUILL, alpha);
        Vec3 axis = point.subtract(butt);
        // A degenerate shaft falls back to an up axis so perpOf and the cross product stay
        // defined.
        axis = axis.lengthSqr() > 1.0e-6 ? axis.normalize() : new Vec3(0.0, 1.0, 0.0);
        Vec3 p = perpOf(axis);
        // p and q are both perpendicular to the axis and to each other, so the two vanes fan at a
        // right angle.
        Vec3 q = axis.cross(p).normalize();
        float fl = len * FLETCH_LEN;
        FxGeometry.shard(fog, cam, butt.add(axis.scale(fl * 0.9)), butt.add(p.scale(fl * 0.55)),
                SHAFT_W * 0.6F, QUILL, QUILL_DARK, alpha * 0.9F);
        FxGeometry.shard(fog, cam, butt.add(axis.scale(fl * 0.9)), butt.subtract(q.scale(fl * 0.55)),
                SHAFT_W * 0.6F, QUILL, QUILL_DARK, alpha * 0.9F);
    }
}
