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
 * Caltrop bite: a handful of iron caltrops scattered around the feet kick up off the ground,
 * tumble, bite at the top of their arc, then drop back, hop once and settle, leaving scraped
 * divots behind. The first two caltrops are heavy and carry the main bite.
 */
final class SpikesBiteFx extends AbstractSelfFx {

    private static final int IRON = 0xFF8A929C;
    private static final int IRON_DARK = 0xFF343B44;
    private static final int POINT = 0xFFEFF6FF;
    private static final int DUST = 0xFF6B6055;
    private static final int SCUFF = 0xFF241E18;

    private static final int NOMINAL = 26;    // reference run length the tick offsets below are laid out against
    private static final int ARRIVE_TICK = 1;
    private static final int KICK_FIRST = 4;
    private static final int KICK_SPREAD = 3;
    private static final int RISE_TICKS = 3;
    private static final int MAIN_BITE = 9;
    private static final float SETTLE_DELAY = 5f;
    private static final int HANG_TICKS = 2;
    private static final int FALL_TICKS = 4;
    private static final int BOUNCE_TICKS = 4;
    private static final int SETTLE_END = 24;
    private static final float FLARE_TICKS = 6f;

    private static final int CALTROPS = 7;
    private static final int HEAVIES = 2;

    private static final double TRIPOD_LIFT = 0.5773502691896258; // 1/√3
    private static final double LEG_SPREAD = 0.816496580927726;   // √(2/3)
    private static final double REST_CLEAR = 0.02;
    private static final double ARM_SPAN = 0.135;
    private static final double HEAVY_SCALE = 1.45;
    private static final double PATCH_MIN = 0.18;
    private static final double PATCH_SPAN = 0.54;
    private static final double HEAVY_RIM = 0.55;
    private static final double BITE_CEILING = 0.2;
    private static final double KICK_RISE = 0.34;
    private static final double HANG_SHIVER = 0.12;
    private static final double PRESS_SHARE = 0.35;
    private static final double BOUNCE_HEIGHT = 0.18;
    private static final double SPIN_MIN = 0.32;
    private static final double SPIN_SPAN = 0.34;

    private static final int DIVOT_LIPS = 5;
    private static final int DIVOT_LIFE = 18;
    private static final double DIVOT_LIP_MIN = 0.35;
    private static final double DIVOT_LIP_SPAN = 0.35;

    private static final int SCUFF_SIDES = 10;
    private static final int COLLAR_LIFE = 14;
    private static final int COLLAR_SIDES = 24;
    private static final float TRAUMA_PRICK = 0.06f;
    private static final float TRAUMA_MAIN = 0.20f;
    private static final double TRAUMA_RANGE = 18;

    private static final class Caltrop {
        double offX, offZ;     // landing spot, relative to the caster's feet
        double arm;            // leg length
        double yaw;            // leg orientation at rest
        Vec3 spinAxis;
        double spinSpeed;
        double spinPhase;
        int kick, bite, land, still; // phase ticks: kick-off, bite, landing, settled
        double peak;
        boolean heavy;
        boolean bitten;
    }

    /** A scraped hole left where a caltrop kicks off; its lips sink back as it ages. */
    private static final class Divot {
        double offX, offZ, radius;
        double[] lip; // lip heights around the ring
        int born;
    }

    private final List<Caltrop> caltrops = new ArrayList<>();
    private final List<Divot> divots = new ArrayList<>();
    private final double groundY;
    private final int arriveTick, mainBite, settleEnd;
    private int collarBorn = Integer.MIN_VALUE;
    private int lastNote = Integer.MIN_VALUE;
    private int lastStrike = Integer.MIN_VALUE;
    private int lastScrape = Integer.MIN_VALUE;
    private boolean mainStruck;

    SpikesBiteFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        groundY = targetBox.minY;
        arriveTick = beat(ARRIVE_TICK);
        mainBite = beat(MAIN_BITE);
        // The grit window always reaches at least 4 ticks past the main bite, even when rounding
        // on a short run would pull SETTLE_END close to it.
        settleEnd = Math.max(mainBite + 4, beat(SETTLE_END));
        buildCaltrops();
    }

    /** Rescales a tick offset laid out against a NOMINAL-tick run to this run's duration. */
    private int beat(int nominal) {
        // The result is never below 1. Example: duration 13, nominal 9 gives 13 * 9/26 = 4.5,
        // which rounds to 5.
        return Math.max(1, Math.round(duration * (nominal / (float) NOMINAL)));
    }

    private double span() {
        return Math.max(0.6, size());
    }

    private void buildCaltrops() {
        double unit = span();
        // Each phase length is rescaled like beat() but with its own floor. That keeps the rise,
        // fall and hop at least two ticks long and the hang at least one, even on very short runs.
        int rise = Math.max(2, Math.round(RISE_TICKS * duration / (float) NOMINAL));
        int fall = Math.max(2, Math.round(FALL_TICKS * duration / (float) NOMINAL));
        int hang = Math.max(1, Math.round(HANG_TICKS * duration / (float) NOMINAL));
        int bounce = Math.max(2, Math.round(BOUNCE_TICKS * duration / (float) NOMINAL));
        double seedYaw = rnd.nextDouble() * Math.PI * 2;
        for (int i = 0; i < CALTROPS; i++) {
            Caltrop c = new Caltrop();
            c.heavy = i < HEAVIES;
            // The heavies sit opposite each other on a rim; the rest scatter inside the patch.
            double a = c.heavy ? seedYaw + Math.PI * i : rnd.nextDouble() * Math.PI * 2;
            double r = unit * (c.heavy ? HEAVY_RIM : PATCH_MIN + PATCH_SPAN * Math.sqrt(rnd.nextDouble()));
            c.offX = Math.cos(a) * r;
            c.offZ = Math.sin(a) * r;
            c.arm = unit * ARM_SPAN * (c.heavy ? HEAVY_SCALE : 0.85 + rnd.nextDouble() * 0.3);
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.spinAxis = new Vec3(rnd.nextDouble() - 0.5, 0.35 + rnd.nextDouble() * 0.5, rnd.nextDouble() - 0.5)
                    .normalize();
            c.spinSpeed = SPIN_MIN + rnd.nextDouble() * SPIN_SPAN;
            c.spinPhase = rnd.nextDouble() * Math.PI * 2;
            // Small caltrops bite 2 to 4 ticks before the main bite, but never before the rescaled
            // kick start plus one. Example: mainBite 9 gives bite 5..7, clamped to at least 5 when
            // KICK_FIRST rescales to 4.
            c.bite = c.heavy ? mainBite : Math.max(beat(KICK_FIRST) + 1, mainBite - 2 - rnd.nextInt(KICK_SPREAD));
            // Kick-off is rise ticks before the bite but always after arrival, so kickAct never
            // fires on or before the arrival tick. When the clamp applies, the flight is shorter
            // than rise.
            c.kick = Math.max(arriveTick + 1, c.bite - rise);
            // The phase ticks are strictly increasing, kick < bite < land < still, because hang is
            // at least 1, and fall and bounce are at least 2. caltropAt and airborne rely on this
            // order.
            c.land = c.bite + hang + fall;
            c.still = c.land + bounce;
            caltrops.add(c);
        }
    }

    private Vec3 spotOf(Caltrop c) {
        Vec3 f = feet();
        return new Vec3(f.x + c.offX, groundY, f.z + c.offZ);
    }

    /** Centre height of a caltrop resting on three legs. */
    private double restY(Caltrop c) {
        return groundY + c.arm * TRIPOD_LIFT + REST_CLEAR;
    }

    /** Top of the kick arc, capped below a fraction of the target's height but always a little above rest. */
    private double peakY(Caltrop c) {
        // The ceiling is lowered by one leg length so that an upright leg tip stays under the
        // capped height.
        double ceiling = groundY + height() * BITE_CEILING - c.arm;
        double want = restY(c) + span() * KICK_RISE;
        // The lower bound wins over the ceiling. On a short target, the ceiling can fall below
        // rest, and the caltrop still rises by 0.4 of a leg.
        return Math.max(restY(c) + c.arm * 0.4, Math.min(ceiling, want));
    }

    private double pressEnd(Caltrop c) {
        return c.bite + (c.land - c.bite) * PRESS_SHARE;
    }

    /** Where the caltrop itself sits: the kick flight, the pressed bite (vibrating), then the drop and a hop into rest. */
    private Vec3 caltropAt(Caltrop c, float t) {
        Vec3 spot = spotOf(c);
        double rest = restY(c);
        double peak = peakY(c);
        double press = pressEnd(c);
        double y;
        if (t <= c.kick) {
            y = rest;
        } else if (t < c.bite) {
            // Uses the integer tick span with a floor of 1, so an equal kick and bite can't divide
            // by zero.
            double k = (double) (t - c.kick) / Math.max(1, c.bite - c.kick);
            y = rest + (peak - rest) * (1 - (1 - k) * (1 - k)); // out-quad rise
        } else if (t < press) {
            y = peak + Math.sin(t * 2.7 + c.spinPhase) * c.arm * HANG_SHIVER; // shiver while pressed
        } else if (t < c.land) {
            // The 0.5 floor guards the divide when the press end sits almost on the landing tick.
            double k = (t - press) / Math.max(0.5, c.land - press);
            y = peak + (rest - peak) * k * k; // accelerating drop
        } else if (t < c.still) {
            double k = (double) (t - c.land) / Math.max(1, c.still - c.land);
            // sin(πk)·(1−k) is 0 at both ends of the hop, so the height joins rest smoothly at
            // land and at still.
            y = rest + c.arm * BOUNCE_HEIGHT * Math.sin(Math.PI * k) * (1 - k); // a single damped hop
        } else {
            y = rest;
        }
        return new Vec3(spot.x, y, spot.z);
    }

    /** 1 between kick and landing, fading to 0 over the hop, 0 at rest. */
    private float airborne(Caltrop c, float t) {
        if (t <= c.kick) return 0;
        if (t < c.land) return 1;
        if (t >= c.still) return 0;
        // The divisor is the hop length, which is at least 2 when built, so the fade runs from 1
        // at landing to 0 at still.
        return 1 - (t - c.land) / Math.max(1, c.still - c.land);
    }

    /** Unit direction of leg k: the resting tripod direction, blended toward the tumbled one while airborne. */
    private Vec3 armAxis(Caltrop c, int k, float t) {
        // The three legs are spaced 120° (2π/3 rad) apart. Each leg is drawn through the centre to
        // both sides (s = ±1), which gives six points.
        double a = c.yaw + 2.0943951023931953 * k;
        // With horizontal LEG_SPREAD √(2/3) and vertical TRIPOD_LIFT 1/√3, the vector has unit
        // length. The downward tips then sit arm/√3 below the centre, which matches restY.
        Vec3 rest = new Vec3(Math.cos(a) * LEG_SPREAD, TRIPOD_LIFT, Math.sin(a) * LEG_SPREAD);
        float air = airborne(c, t);
        if (air <= 0.001f) return rest;
        // The tumble only advances between kick and bite.
        double spun = Math.min(t, c.bite) - c.kick;
        Vec3 tumbled = rotate(rest, c.spinAxis, c.spinPhase + c.spinSpeed * Math.max(0, spun));
        Vec3 out = rest.lerp(tumbled, air);
        // The blend of two unit vectors can nearly cancel. In that case this falls back to the
        // rest direction instead of normalizing a near-zero vector.
        return out.lengthSqr() < 1.0E-9 ? rest : out.normalize();
    }

    /** The highest of the caltrop's centre and its leg tips. */
    private Vec3 highestPoint(Caltrop c, float t) {
        Vec3 base = caltropAt(c, t);
        Vec3 best = base;
        for (int k = 0; k < 3; k++) {
            Vec3 axis = armAxis(c, k, t);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 tip = base.add(axis.scale(c.arm * s));
                if (tip.y > best.y) best = tip;
            }
        }
        return best;
    }

    /** Rodrigues: rotate v about a unit axis through an angle. */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        // The axis must be unit length for this formula to keep the length of v. spinAxis is
        // normalized when built.
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    // The bite

    @Override
    protected void onTick() {
        // The acts fire only on exact age matches, so each one fires once per tick value.
        if (age == arriveTick) arriveAct();
        for (Caltrop c : caltrops) {
            if (age == c.kick) kickAct(c);
            // The bitten flag keeps the bite from firing twice for one caltrop.
            if (age == c.bite && !c.bitten) biteAct(c);
            if (age == c.land) landAct(c);
        }
        if (age > arriveTick && age <= settleEnd && age % 3 == 0) gritAct();

        // Divots are dropped once they are older than DIVOT_LIFE. This matches drawDivots, which
        // hides them past k = 1.
        divots.removeIf(d -> age - d.born > DIVOT_LIFE);
    }

    /** The cast lands: ground hit sounds, a light shake, the dust collar and a ring of dust puffs. */
    private void arriveAct() {
        collarBorn = age;
        sound(feet(), SoundEvents.GRAVEL_HIT, 0.6f, 0.55f);
        sound(feet(), SoundEvents.STONE_HIT, 0.45f, 0.7f);
        traumaNear(TRAUMA_PRICK, TRAUMA_RANGE);
        double r = span() * 0.5;
        for (int i = 0; i < 7; i++) {
            double a = Math.PI * 2 / 7 * i;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(feet().add(out.scale(r)).add(0, 0.05, 0), out.scale(0.035 + rnd.nextDouble() * 0.02).add(0, 0.012, 0),
                    20 + rnd.nextInt(8), 0.22f, 0.028f, DUST, 0.26f);
        }
    }

    /** A caltrop kicks off: it leaves a divot, scrapes the gravel and throws a little dust. */
    private void kickAct(Caltrop c) {
        Divot d = new Divot();
        d.offX = c.offX;
        d.offZ = c.offZ;
        d.radius = c.arm * 1.35;
        d.lip = new double[DIVOT_LIPS];
        for (int i = 0; i < DIVOT_LIPS; i++) d.lip[i] = c.arm * (DIVOT_LIP_MIN + rnd.nextDouble() * DIVOT_LIP_SPAN);
        d.born = age;
        divots.add(d);
        // lastScrape starts at Integer.MIN_VALUE, so the first kick always sounds.
        if (age != lastScrape) { // caltrops kicking on the same tick share one scrape sound
            lastScrape = age;
            sound(spotOf(c), SoundEvents.GRAVEL_BREAK, 0.45f, 1.15f + rnd.nextFloat() * 0.35f);
        }
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(spotOf(c).add(out.scale(c.arm)).add(0, 0.04, 0), out.scale(0.025).add(0, 0.03, 0),
                    16 + rnd.nextInt(8), 0.15f, 0.026f, DUST, 0.26f);
        }
    }

    /** The bite at the top of the arc: sparks and dust from the highest point, then sound, shake and target reaction. */
    private void biteAct(Caltrop c) {
        c.bitten = true;
        Vec3 at = highestPoint(c, age);
        for (int i = 0; i < (c.heavy ? 6 : 3); i++) {
            mote(at.add(jitter(c.arm * 0.4)),
                    jitter(0.045).add(0, 0.035 + rnd.nextDouble() * 0.02, 0),
                    9 + rnd.nextInt(5), (float) (c.arm * 0.26), POINT, IRON, 0.02f, 0.9f);
        }
        for (int i = 0; i < 2; i++) {
            puff(at.add(jitter(c.arm * 0.5)), jitter(0.02).add(0, 0.012, 0),
                    14 + rnd.nextInt(6), 0.12f, 0.022f, DUST, 0.22f);
        }

        // Only the first small caltrop biting on a given tick sounds and strikes.
        boolean firstOnThisTick = age != lastStrike;
        lastStrike = age;
        if (c.heavy) {
            // The heavy crunch plays once, however many heavies bite.
            if (!mainStruck) {
                mainStruck = true;
                sound(at, SoundEvents.METAL_BREAK, 0.85f, 0.7f);
                sound(at, SoundEvents.ANVIL_LAND, 0.55f, 0.85f);
                sound(at, SoundEvents.STONE_BREAK, 0.55f, 0.6f);
                // Setting lastNote here mutes a small caltrop's note or a landing clink on the
                // same tick as the main crunch.
                lastNote = age;
                traumaNear(TRAUMA_MAIN, TRAUMA_RANGE);
                strikeTarget(1.25f, React.RATTLE);
                strikeTarget(0.7f, SETTLE_DELAY, React.CRUMPLE);
            }
        } else if (firstOnThisTick) {
            // lastNote is shared with landAct, so a bite and a landing on the same tick produce
            // one note.
            if (age != lastNote) {
                lastNote = age;
                sound(at, SoundEvents.COPPER_HIT, 0.55f, 1.45f + rnd.nextFloat() * 0.35f);
                sound(at, SoundEvents.CHAIN_HIT, 0.4f, 1.1f + rnd.nextFloat() * 0.3f);
            }
            traumaNear(TRAUMA_PRICK, TRAUMA_RANGE);
            strikeTarget(0.45f, React.SNAP);
        }
    }

    /** A caltrop lands back on the ground: a clink and a couple of dust puffs. */
    private void landAct(Caltrop c) {
        Vec3 at = spotOf(c).add(0, 0.03, 0);
        if (age != lastNote) {
            lastNote = age;
            sound(at, SoundEvents.COPPER_HIT, 0.38f, 0.85f + rnd.nextFloat() * 0.3f);
        }
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(at.add(out.scale(c.arm * 0.8)), out.scale(0.02).add(0, 0.01, 0),
                    16 + rnd.nextInt(8), 0.13f, 0.024f, DUST, 0.22f);
        }
    }

    /** A stray grit puff drifting outward around the feet. */
    private void gritAct() {
        double a = rnd.nextDouble() * Math.PI * 2;
        double r = span() * (0.4 + rnd.nextDouble() * 0.3);
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        puff(feet().add(out.scale(r)).add(0, 0.05, 0), out.scale(0.018).add(0, 0.006, 0),
                24 + rnd.nextInt(10), 0.2f, 0.026f, DUST, 0.18f);
    }

    // Draw

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawEdges(buffer, cam, t);
        drawFlare(buffer, cam, t);
    }

    /** Bright edges along the outer part of each leg, stronger while airborne. */
    private void drawEdges(VertexConsumer buffer, Vec3 cam, float t) {
        for (Caltrop c : caltrops) {
            Vec3 at = caltropAt(c, t);
            float a = (0.26f + 0.34f * airborne(c, t)) * fade;
            if (a <= 0.02f) continue;
            for (int k = 0; k < 3; k++) {
                Vec3 axis = armAxis(c, k, t);
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 tip = at.add(axis.scale(c.arm * s));
                    // A leg tip at or below the scuff height is not drawn, so resting tips don't
                    // poke through the ground.
                    if (tip.y <= groundY + REST_CLEAR) continue; // skip tips buried in the ground
                    FxGeometry.cylinder(buffer, cam,
                            at.add(axis.scale(c.arm * 0.55 * s)), tip,
                            (float) (c.arm * 0.16), 0, 3, IRON, POINT, a * 0.7f, a);
                }
            }
        }
    }

    /** A short bright flare extending each leg tip after the bite, stronger on the heavies. */
    private void drawFlare(VertexConsumer buffer, Vec3 cam, float t) {
        for (Caltrop c : caltrops) {
            // hot exceeds 1 only before the bite, and those frames are skipped. After the bite, it
            // falls linearly to 0 over FLARE_TICKS.
            float hot = 1 - (t - c.bite) / FLARE_TICKS;
            if (hot <= 0.05f || t < c.bite) continue;
            if (hot > 1) hot = 1;
            if (!c.heavy) hot *= 0.7f;
            Vec3 at = caltropAt(c, t);
            for (int k = 0; k < 3; k++) {
                Vec3 axis = armAxis(c, k, t);
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 out = axis.scale(s);
                    Vec3 tip = at.add(out.scale(c.arm));
                    if (tip.y <= groundY + REST_CLEAR) continue;
                    FxGeometry.shard(buffer, cam, tip, at.add(out.scale(c.arm * (1.35 + 0.2 * hot))),
                            (float) (c.arm * 0.14), IRON, POINT, 0.75f * hot * fade);
                }
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawCollar(fog, cam, t);
        drawScuffs(fog, cam);
        drawIron(fog, cam, t);
        drawDivots(fog, cam, t);
    }

    /** Ground-hugging dust ring from the arrival, widening outward as it fades. */
    private void drawCollar(VertexConsumer fog, Vec3 cam, float t) {
        // Until arrival, collarBorn holds its sentinel value, and nothing is drawn.
        if (collarBorn == Integer.MIN_VALUE) return;
        // The ring widens from 0.35 to 1.2 spans over COLLAR_LIFE ticks while its alpha fades to
        // 0.
        float k = (t - collarBorn) / (float) COLLAR_LIFE;
        if (k < 0 || k > 1) return;
        float a = (1 - k) * 0.34f * fade;
        if (a <= 0.02f) return;
        Vec3 f = feet();
        FxGeometry.ring(fog, cam, f.x, groundY + 0.04, f.z,
                (float) (span() * (0.35 + k * 0.85)), (float) (span() * 0.12), DUST, a, COLLAR_SIDES);
    }

    /** A dark scuff disc on the ground under each caltrop's spot. */
    private void drawScuffs(VertexConsumer fog, Vec3 cam) {
        for (Caltrop c : caltrops) {
            Vec3 spot = spotOf(c);
            FxGeometry.disc(fog, cam, new Vec3(spot.x, groundY + 0.02, spot.z), new Vec3(0, 1, 0),
                    (float) (c.arm * 1.15), SCUFF_SIDES, SCUFF, DUST, 0.3f * fade, 0);
        }
    }

    /** The iron body: one dark shard per leg, running slightly through the centre. */
    private void drawIron(VertexConsumer fog, Vec3 cam, float t) {
        for (Caltrop c : caltrops) {
            Vec3 at = caltropAt(c, t);
            for (int k = 0; k < 3; k++) {
                Vec3 axis = armAxis(c, k, t);
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 out = axis.scale(s);
                    FxGeometry.shard(fog, cam, at.subtract(out.scale(c.arm * 0.22)), at.add(out.scale(c.arm)),
                            (float) (c.arm * 0.26), IRON_DARK, IRON, 0.95f * fade);
                }
            }
        }
    }

    private void drawDivots(VertexConsumer fog, Vec3 cam, float t) {
        Vec3 f = feet();
        for (Divot d : divots) {
            float k = (t - d.born) / (float) DIVOT_LIFE;
            if (k < 0 || k > 1) continue;
            float slump = 1 - k; // lips settle back in as it dies
            float a = 0.8f * slump * fade;
            if (a <= 0.02f) continue;
            Vec3 hole = new Vec3(f.x + d.offX, groundY, f.z + d.offZ);
            // One shard per lip, rising outward from the hole's rim.
            for (int i = 0; i < DIVOT_LIPS; i++) {
                // Adding the birth tick turns each divot's lip ring by a fixed angle, so divots
                // born on different ticks don't line up.
                double ang = Math.PI * 2 / DIVOT_LIPS * i + d.born;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 base = hole.add(out.scale(d.radius * 0.6));
                // The lips lean outward from 0.6 to 1.1 of the radius and sink linearly as the
                // divot ages.
                Vec3 tip = hole.add(out.scale(d.radius * 1.1)).add(0, d.lip[i] * slump, 0);
                FxGeometry.shard(fog, cam, base, tip, (float) (d.radius * 0.22), SCUFF, DUST, a);
            }
        }
    }
}
