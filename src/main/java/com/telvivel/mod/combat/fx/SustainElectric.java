package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// The electric sustain forms: the lightning rod, the storm lord, the tesla
/// overdrive, energize, the voltaic snare and the EMP detonation. Every bolt
/// is rebuilt from hashes of a beat counter, so it holds its shape for a few
/// ticks and then re-forks.
final class SustainElectric {

    /// The hot core of a spark — near white.
    private static final int WHITE_HOT = 0xFFFFFBE0;
    /// The spark's glow — yellow.
    private static final int YELLOW = 0xFFFFF06A;
    /// Amber edge light.
    private static final int AMBER = 0xFFE8B028;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /// Clearance kept around the middle of a hidden body.
    private static final float CLEAR_OF_OWN_EYES = 1.5F;

    private static final float GROUND_REACH = 3.5F;
    private static final float SKY_HEIGHT = 7.5F;
    private static final int GROUND_FORKS = 6;

    /// Interior nodes of a conductor or ground run.
    private static final int FORK_NODES = 4;

    private static final int GOLD = 0xFFFFC83C;
    private static final int STORM = 0xFF9AB0F0;
    private static final int STORM_DEEP = 0xFF3C4A9A;
    private static final int STORM_LIT = 0xFFDCE6FF;
    private static final int COPPER = 0xFFD9823C;
    private static final int SILVER = 0xFFE6EEF8;
    private static final int PLASMA = 0xFFB98CFF;
    private static final int PLASMA_CORE = 0xFFF7F0FF;
    private static final int TRACE = 0xFFC8F25A;
    private static final int TRACE_DEEP = 0xFF5FA830;
    private static final int TRACE_HOT = 0xFFF4FFD0;
    private static final int ION = 0xFFB8ECFF;
    private static final int ION_DEEP = 0xFF5AA8E8;

    /// Ticks over which a strike's scorch fades out.
    private static final float HIT_TICKS = 10.0F;
    /// Cloud lobes in the storm bank.
    private static final int STORM_LOBES = 8;
    /// Strips of the storm mantle.
    private static final int CLOAK_STRIPS = 3;
    /// Sample rows down each mantle strip.
    private static final int CLOAK_NODES = 6;

    /// Height above the ground a strike starts from.
    private static final float STRIKE_HEIGHT = 11.0F;
    /// How far to look for a foe you just hit, and how many bolts to draw.
    private static final double STRIKE_REACH = 16.0D;
    private static final int MAX_STRIKES = 5;

    /// Tesla: turns of the winding around the body.
    private static final int COIL_TURNS = 9;
    private static final int COIL_STEPS = 8;
    private static final int TOP_LOAD_SEGMENTS = 14;
    /// Streamers off the top load.
    private static final int STREAMERS = 6;

    /// Pace at which movement reads as full speed.
    private static final double SPRINT_PACE = 0.3D;
    /// Ticks per step while standing.
    private static final float IDLE_STEP = 7.0F;

    /// Nodes along each stride leap.
    private static final int LEAP_NODES = 8;
    /// Snare: pins around the body.
    private static final int SNARE_PINS = 4;
    /// Snare: angular offset of a pin's ends from its cross line.
    private static final double PIN_SPREAD = 0.95D;
    /// EMP: burns on the body and sparks off each burn.
    private static final int EMP_BURNS = 2;
    private static final int EMP_SPARKS = 4;
    /// Ticks a free spark flies.
    private static final float SPARK_LIFE = 7.0F;

    private SustainElectric() {
    }

    /// **Lightning Rod** — a mast over the body fed by a bolt from the sky,
    /// conductors down to the ground, ground arcs around the feet, and a
    /// return arc at a non-player attacker while the body is hurt.
    static void lightningRod(SustainFrame f) {

        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6F;

        /* Cull on the full reach of the ground arcs and the sky feed. */
        float reach = GROUND_REACH * scale;
        float fullMast = Math.max(1.6F, tall * 1.25F);
        double span = reach + 8.0D;
        if (!FxGeometry.visible(at.x - span, at.y - 4.0D, at.z - span,
                at.x + span, at.y + tall + fullMast + SKY_HEIGHT * scale + 3.0D,
                at.z + span)) return;

        float clock = f.clock();
        float strength = f.strength();
        float ending = f.ending();
        // A smoothstep of strength, so the mast rises slowly at first and settles without
        // overshoot.
        float raised = strength * strength * (3.0F - 2.0F * strength);

        /* Flickers as it ends. */
        float flutter = 0.5F + 0.5F * Mth.sin(clock * 1.9F)
                * Mth.sin(clock * 0.83F + 1.3F);
        // At full ending the flutter can halve life; with ending 0 life equals strength.
        float life = strength * (1.0F - 0.5F * ending * flutter);

        /* How fresh the body's hurt is, and who dealt it. */
        float hit = 0.0F;
        LivingEntity attacker = null;
        if (body instanceof LivingEntity live && live.hurtTime > 0) {
            // The hurt fraction counts down from 1 toward 0 over hurtDuration; the max(1, …)
            // guards a zero duration.
            hit = Mth.clamp((live.hurtTime - f.partialTick())
                    / (float) Math.max(1, live.hurtDuration), 0.0F, 1.0F);
            DamageSource wound = live.getLastDamageSource();
            if (wound != null && wound.getDirectEntity() instanceof LivingEntity foe
                    && !(foe instanceof Player) && foe != live && foe.isAlive()) attacker = foe;
        }

        double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        // With no ground found the body's own height stands in for the floor.
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;

        /* Mast foot just over the head, tip raised with strength, point above. */
        Vec3 foot = new Vec3(at.x, at.y + tall + 0.14D * scale, at.z);
        Vec3 tip = foot.add(0.0D, fullMast * raised
                        * (1.0F - 0.5F * ending), 0.0D);
        Vec3 point = tip.add(0.0D, 0.6D * scale, 0.0D);

        /* With the body hidden, nothing is drawn below the viewer's clearance. */
        double keepAbove = f.bodyShown() ? foot.y : at.y
                + tall * 0.5D
                + CLEAR_OF_OWN_EYES;
        // The struck point is never below keepAbove, so the sky bolt never ends inside the
        // viewer's clearance.
        Vec3 struck = point.y >= keepAbove ? point
                : new Vec3(point.x, keepAbove, point.z);

        float glow = Math.min(1.0F, life * (1.0F + 0.6F * hit));

        skyFeed(f, struck, scale, life, ending, hit);

        mast(f, foot, tip, point, keepAbove, scale, glow, hit);

        /* Two conductors down the body to the floor. */
        if (f.bodyShown())
            conductors(f, foot, at, floor, girth, tall, scale, life);

        // The ground runs start at 0.45 of the girth when shown, and outside the viewer's
        // clearance when hidden.
        ground(f, at, floor, f.bodyShown() ? girth * 0.45F : CLEAR_OF_OWN_EYES,
                reach, scale, life, ending, hit);

        if (attacker != null) returnArc(f, struck, attacker, scale, hit * strength);
    }

    /// The bolt from the sky into the rod's point, with one fork off it.
    private static void skyFeed(SustainFrame f, Vec3 into, float scale, float life,
                                float ending, float hit) {

        // Two-tick beats keep the bolt's shape fixed between re-rolls; every hash below uses the
        // same beat so the trunk and its fork change together.
        int beat = Mth.floor(f.clock() / 2.0F);
        /* Unhurt, some beats skip the bolt as the effect ends; a hit always draws it. */
        if (hit <= 0.0F && SustainKit.hash(0, beat, 21) < ending * 0.75F) return;

        double drift = 2.4D * scale;
        Vec3 sky = new Vec3(into.x + (SustainKit.hash(1, beat, 22) - 0.5D) * 2.0D * drift,
                into.y + SKY_HEIGHT * scale,
                into.z + (SustainKit.hash(1, beat, 23) - 0.5D) * 2.0D * drift);

        /* The forked bolt, re-rolled every 2 ticks. */
        Vec3[] bolt = jagged(sky, into, FORK_NODES + 5, 0.5D * scale, 1, beat, false);
        float width = (0.16F + 0.16F * hit) * scale * (1.0F - 0.4F * ending);
        stroke(f, bolt, width * 0.6F, width, WHITE_HOT, YELLOW, 0.9F * life);

        /* A fork off the trunk. */
        Vec3 knee = bolt[3 + (int) (SustainKit.hash(2, beat, 24) * 3.0F)];
        Vec3 branch = new Vec3(knee.x + (SustainKit.hash(3, beat, 25) - 0.5D) * 3.4D * scale,
                knee.y - (1.0D + 1.4D * SustainKit.hash(3, beat, 26)) * scale,
                knee.z + (SustainKit.hash(3, beat, 27) - 0.5D) * 3.4D * scale);
        stroke(f, jagged(knee, branch, 5, 0.28D * scale, 2, beat, false),
                width * 0.55F, width * 0.12F, WHITE_HOT, YELLOW, 0.7F * life);
    }

    /// The mast: a tapered shaft with two collar plates, a ball at the tip,
    /// a spike to the point and a glow around the tip.
    private static void mast(SustainFrame f, Vec3 foot, Vec3 tip, Vec3 point,
                             double keepAbove, float scale, float glow, float hit) {

        VertexConsumer b = f.b();
        Vec3 cam = f.cam();

        /* The shaft, from where it clears keepAbove up to the tip. */
        double from = Math.max(foot.y, keepAbove);
        // porcelain is the full mast height; it can be near zero at low strength, but the 0.2
        // check below keeps the division from being reached unless the tip clears from.
        double porcelain = tip.y - foot.y;
        if (tip.y - from > 0.2D) {
            // cut is how much of the shaft is hidden under keepAbove, thinning the base; for
            // example with half hidden, thick is 0.065 * scale.
            float cut = (float) ((from - foot.y) / porcelain);
            float thick = (0.085F - 0.04F * cut) * scale;
            float thin = 0.045F * scale;
            Vec3 low = new Vec3(foot.x, from, foot.z);

            FxGeometry.cylinder(b, cam, low, tip, thick * 2.3F, thin * 2.3F,
                    6, AMBER, YELLOW, 0.14F * glow, 0.2F * glow);
            FxGeometry.cylinder(b, cam, low, tip, thick, thin, 6,
                    AMBER, YELLOW, 0.6F * glow, 0.7F * glow);

            /* Two collar plates along the shaft. */
            for (int c = 0; c < 2; c++) {
                double y = foot.y + porcelain * (0.2D + 0.36D * c);
                // A collar under the cleared start is skipped rather than drawn in the viewer's
                // clearance.
                if (y < from) continue;
                FxGeometry.plate(b, cam, new Vec3(foot.x, y, foot.z), UP, null,
                        (0.2F - 0.04F * c) * scale, 0.05F * scale, 0.05F * scale,
                        8, YELLOW, AMBER, 0.6F * glow);
            }
        }

        // With the tip below the clearance, the ball, spike and glow are all left out.
        if (tip.y < keepAbove) return;

        /* The tip ball swells while hurt. */
        FxGeometry.sphereBand(b, cam, tip, UP, (0.13F + 0.1F * hit) * scale,
                -Mth.HALF_PI, Mth.HALF_PI, 4, 8, AMBER, WHITE_HOT,
                0.6F * glow, 0.75F * glow);

        /* Spike up to the point. */
        FxGeometry.shard(b, cam, tip, point, 0.07F * scale, YELLOW, WHITE_HOT,
                0.8F * glow);

        /* Glow around the tip. */
        FxGeometry.puff(b, cam, f.L(), f.U(), tip.x, tip.y, tip.z,
                (0.42F + 0.5F * hit) * scale, YELLOW, AMBER,
                (0.38F + 0.4F * hit) * glow, 16);
    }

    /// The two conductors from the mast foot down the body to the floor.
    private static void conductors(SustainFrame f, Vec3 foot, Vec3 at, double floor,
                                   float girth, float tall, float scale, float life) {

        int beat = Mth.floor(f.clock() / 2.0F);

        for (int c = 0; c < 2; c++) {

            double side = SustainKit.hash(c, beat, 31) * Math.PI * 2.0D;

            // The foot, FORK_NODES body nodes, then the floor point.
            Vec3[] nodes = new Vec3[FORK_NODES + 2];
            nodes[0] = foot;

            for (int k = 1; k <= FORK_NODES; k++) {
                double a = side + (SustainKit.hash(c * 8 + k, beat, 32) - 0.5D) * 0.9D;
                double r = girth * (0.5D + 0.22D * SustainKit.hash(c * 8 + k, beat, 33));

                nodes[k] = new Vec3(at.x + Math.cos(a) * r,
                        at.y + tall * (1.0D - 0.22D * k),
                        at.z + Math.sin(a) * r);
            }

            nodes[nodes.length - 1] = new Vec3(at.x + Math.cos(side) * girth * 0.45D,
                    floor + 0.07D, at.z + Math.sin(side) * girth * 0.45D);

            stroke(f, nodes, 0.06F * scale, 0.09F * scale,
                    YELLOW, AMBER, 0.8F * life);
        }
    }

    /// The ground arcs: runs fanning out over the terrain, each with a riser
    /// at its end and, on every other run, a side branch.
    private static void ground(SustainFrame f, Vec3 at, double floor, float inner,
                               float reach, float scale, float life, float ending, float hit) {

        // Ground arcs re-fork every 3 ticks, slower than the 2-tick sky feed.
        int beat = Mth.floor(f.clock() / 3.0F);

        for (int i = 0; i < GROUND_FORKS; i++) {

            /* Runs drop out and shorten as the effect ends. */
            if (SustainKit.hash(i, beat, 41) < ending * 0.6F) continue;

            float far = reach * (0.72F + 0.28F * SustainKit.hash(i, beat, 42))
                    * (1.0F - 0.55F * ending) * (1.0F + 0.3F * hit);
            // Runs too short to leave the inner radius are dropped.
            if (far < inner + 0.4F) continue;

            double heading = i * (Math.PI * 2.0D / GROUND_FORKS)
                    + (SustainKit.hash(i, beat, 43) - 0.5D) * 0.6D;

            /* Four nodes outward along the ground, with a kinked midpoint
             * between each pair; stops where no ground is found. */
            Vec3[] raw = new Vec3[7];
            int rawPoints = 0;
            double a = heading;

            for (int k = 0; k < 4; k++) {

                double r = inner + (far - inner) * k / 3.0D;
                if (k > 0) a += (SustainKit.hash(i * 8 + k, beat, 44) - 0.5D) * 0.55D;

                double x = at.x + Math.cos(a) * r;
                double z = at.z + Math.sin(a) * r;
                double y = SustainKit.groundNear(f.level(), x, floor, z);
                // A missing ground sample ends the run here, so later nodes never jump past a gap.
                if (Double.isNaN(y)) break;

                Vec3 node = new Vec3(x, y + 0.07D, z);

                if (rawPoints > 0) {
                    Vec3 last = raw[rawPoints - 1];
                    double dx = node.x - last.x;
                    double dz = node.z - last.z;
                    // Guards against a zero step when two nodes land in the same place.
                    double len = Math.max(1.0E-6D, Math.sqrt(dx * dx + dz * dz));
                    double kick = (SustainKit.hash(i * 8 + k, beat, 45) - 0.5D) * 0.5D * scale;
                    raw[rawPoints++] = new Vec3((last.x + node.x) * 0.5D - dz / len * kick,
                            Math.max(last.y, node.y),
                            (last.z + node.z) * 0.5D + dx / len * kick);
                }

                raw[rawPoints++] = node;
            }

            // Fewer than 3 points means no more than one ground node, and path[2] below needs
            // three.
            if (rawPoints < 3) continue;
            // Copied only when a run stopped early; a full run uses the buffer as is.
            Vec3[] path = rawPoints == raw.length ? raw : Arrays.copyOf(raw, rawPoints);

            float width = (0.13F + 0.08F * hit) * scale;
            float alpha = 0.85F * life;

            stroke(f, path, width, width * 0.4F, WHITE_HOT, AMBER, alpha);

            /* A riser up from the run's end. */
            Vec3 end = path[path.length - 1];
            float rise = (0.8F + 1.0F * SustainKit.hash(i, beat, 46)) * scale
                    * (1.0F - ending) * (1.0F + 0.5F * hit);

            if (rise > 0.2F) {
                Vec3 top = new Vec3(end.x + (SustainKit.hash(i, beat, 47) - 0.5D) * 0.5D * scale,
                        end.y + rise,
                        end.z + (SustainKit.hash(i, beat, 48) - 0.5D) * 0.5D * scale);
                stroke(f, jagged(end, top, 4, 0.16D * scale, 20 + i, beat, false),
                        width * 0.7F, width * 0.12F, YELLOW, AMBER, alpha);
            }

            /* Every other run branches sideways from its third point. */
            if ((i & 1) == 0) {
                Vec3 knee = path[2];
                double turn = heading + (SustainKit.hash(i, beat, 49) < 0.5F ? -0.95D : 0.95D);
                double x = knee.x + Math.cos(turn) * 0.95D * scale;
                double z = knee.z + Math.sin(turn) * 0.95D * scale;
                double y = SustainKit.groundNear(f.level(), x, floor, z);
                if (!Double.isNaN(y)) {
                    stroke(f, jagged(knee, new Vec3(x, y + 0.07D, z), 3,
                                    0.14D * scale, 30 + i, beat, true),
                            width * 0.6F, width * 0.15F, WHITE_HOT, AMBER, alpha * 0.85F);
                }
            }
        }
    }

    /// An arc from the rod's point into the attacker, with small arcs over
    /// its body.
    private static void returnArc(SustainFrame f, Vec3 from, LivingEntity foe,
                                  float scale, float power) {

        /* Re-rolled every tick. */
        int flick = Mth.floor(f.clock());
        Vec3 feet = foe.getPosition(f.partialTick());
        float wide = Math.max(0.5F, foe.getBbWidth());
        float high = foe.getBbHeight();
        Vec3 heart = feet.add(0.0D, high * 0.55D, 0.0D);

        double length = from.distanceTo(heart);
        // About 1.5 nodes per block, kept between 4 and 12.
        int nodes = Math.max(4, Math.min(12, (int) (length * 1.5D)));

        float width = (0.1F + 0.14F * power) * scale;
        float alpha = Mth.sqrt(power);

        stroke(f, jagged(from, heart, nodes, Math.min(0.6D, 0.15D + length * 0.06D),
                5, flick, false), width, width * 0.75F, WHITE_HOT, YELLOW, alpha);

        /* Three small arcs across its body. */
        for (int k = 0; k < 3; k++) {
            double a = SustainKit.hash(k, flick, 51) * Math.PI * 2.0D;
            Vec3 skin = new Vec3(feet.x + Math.cos(a) * wide * 0.6D,
                    feet.y + high * (0.12D + 0.76D * SustainKit.hash(k, flick, 52)),
                    feet.z + Math.sin(a) * wide * 0.6D);

            stroke(f, jagged(heart, skin, 3, 0.12D * wide, 6 + k, flick, false),
                    width * 0.5F, width * 0.14F, YELLOW, AMBER, alpha * 0.85F);
        }
    }

    //
    //  Storm Lord — a storm bank around the body, a storm mantle on it, and a
    //  strike from the sky on every non-player it has just hurt.
    //

    /// Storm Lord. Strikes are drawn for non-players the body hurt recently,
    /// and light the nearby clouds and the mantle.
    static void stormLord(SustainFrame f) {

        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        // Capped at 3 so very large bodies do not spread the storm without bound.
        float scale = Math.min(3.0F, girth / 0.6F);
        float ending = f.ending();
        float life = f.strength() * (1.0F - 0.3F * ending);

        /* Strikes first: they are culled on their own, and light the clouds. */
        Lit lit = hitStrikes(f, body, at, scale, life);

        float outer = 3.2F * scale;
        double span = outer + 3.0D * scale;
        if (!FxGeometry.visible(at.x - span, at.y - 4.0D, at.z - span,
                at.x + span, at.y + tall + 3.0D * scale, at.z + span)) return;

        double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;

        float inner = f.bodyShown() ? girth * 0.5F + 0.45F * scale : 1.7F;
        stormBank(f, at, floor, inner, outer, scale, life, ending,
                lit == null ? null : lit.at(), lit == null ? 0.0F : lit.flash());

        if (f.bodyShown())
            mantle(f, body, at, girth, tall, scale, life, ending,
                    lit == null ? 0.0F : lit.brightest());
    }

    /// The nearest strike's ground point and flash, and the brightest flash.
    private record Lit(Vec3 at, float flash, float brightest) {
    }

    /// Draws a strike at every non-player the body recently hurt, up to
    /// [#MAX_STRIKES], and returns how they light the storm.
    private static Lit hitStrikes(SustainFrame f, Entity body, Vec3 at, float scale,
                                  float life) {

        double r = STRIKE_REACH;
        List<LivingEntity> near = f.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(at.x - r, at.y - r, at.z - r, at.x + r, at.y + r, at.z + r),
                e -> e != body && !e.isRemoved() && e.hurtTime > 0
                        && !(e instanceof Player));
        if (near.isEmpty()) return null;

        Vec3 nearest = null;
        float nearestFlash = 0.0F;
        float brightest = 0.0F;
        double best = Double.MAX_VALUE;
        int strikes = 0;

        for (LivingEntity foe : near) {
            // At most MAX_STRIKES strikes are drawn, in the order the level returns them; a culled
            // or skipped foe does not count.
            if (strikes >= MAX_STRIKES) break;

            /* Only foes this body hurt. */
            DamageSource wielded = foe.getLastDamageSource();
            // getEntity is the source's owner, not the direct entity, so hits made through a
            // projectile count too.
            if (wielded == null || wielded.getEntity() != body) continue;

            /* Ticks since the hit, from the foe's hurt timer. */
            int sinceHit = Math.max(0, foe.hurtDuration - foe.hurtTime);
            float since = sinceHit + f.partialTick();

            Vec3 feet = foe.getPosition(f.partialTick());
            double y = SustainKit.groundNear(f.level(), feet.x, feet.y, feet.z);
            // A floor more than 1.5 blocks below the feet is ignored and the strike lands at the
            // feet instead.
            Vec3 ground = new Vec3(feet.x, ((Double.isNaN(y) || feet.y - y > 1.5D) ? feet.y : y) + 0.05D, feet.z);

            /* With the body hidden, skip strikes right at the viewer. */
            if (!f.bodyShown() && Math.hypot(ground.x - at.x, ground.z - at.z) < 2.1D) continue;

            double pad = 3.5D * scale;
            if (!FxGeometry.visible(ground.x - pad, ground.y - 1.0D, ground.z - pad,
                    ground.x + pad, ground.y + STRIKE_HEIGHT * scale + 1.0D, ground.z + pad)) continue;
            strikes++;

            /* Stable per foe and per hit. */
            int seed = foe.getId() * 7919 + (int) (f.level().getGameTime() - sinceHit);
            float flash = strikeFlash(since);

            strike(f, ground, at, scale, since, seed, flash, life);

            brightest = Math.max(brightest, flash);
            double d = ground.distanceToSqr(at);
            if (d < best) {
                best = d;
                nearest = ground;
                nearestFlash = flash;
            }
        }
        // Null when every foe was skipped, so callers treat a null as no light at all.
        return nearest == null ? null : new Lit(nearest, nearestFlash, brightest);
    }

    /// A strike's brightness over time: a first flash, then a weaker second
    /// one from tick 3.
    private static float strikeFlash(float since) {
        // Full for 1.2 ticks, then down to 0 by tick 2.6.
        float first = since < 1.2F ? 1.0F : Math.max(0.0F, 1.0F - (since - 1.2F) / 1.4F);
        // 0.8 from tick 3 to 3.8, then down to 0 by tick 7; for example at tick 5.4 it is 0.4.
        float again = since < 3.0F ? 0.0F : since < 3.8F ? 0.8F
                : Math.max(0.0F, 0.8F * (1.0F - (since - 3.8F) / 3.2F));
        return Math.max(first, again);
    }

    /// The storm bank: cloud lobes swelling and fading around a ring between
    /// `inner` and `outer`, lit by a nearby strike, with bolts down to the
    /// floor.
    private static void stormBank(SustainFrame f, Vec3 at, double floor, float inner,
                                  float outer, float scale, float life, float ending,
                                  Vec3 struck, float flash) {

        float clock = f.clock();
        /* Bolts re-fork every 3 ticks. */
        int flick = Mth.floor(clock / 3.0F);

        for (int i = 0; i < STORM_LOBES; i++) {

            /* Each lobe on its own cycle; each cycle re-seeds its place. */
            float turn = (clock + i * 13.1F) / (52.0F + (i * 7) % 17);
            int cycle = Mth.floor(turn);
            // The swell runs 0, 1, 0 over a cycle, so a lobe's place changes only while it is
            // small.
            float swell = Mth.sin(Mth.PI * (turn - cycle));

            float size = (0.55F + 0.4F * SustainKit.hash(i, cycle, 61)) * scale
                    * (0.5F + 0.5F * swell) * (1.0F - 0.4F * ending);

            /* Kept clear of the inner ring by its own size. */
            float near = inner + size;
            // The square root spreads lobes evenly over the ring's area rather than crowding them
            // inward.
            float r = (near + (outer - near) * Mth.sqrt(SustainKit.hash(i, cycle, 62)))
                    * (1.0F + 0.3F * ending);
            double a = SustainKit.hash(i, cycle, 63) * Math.PI * 2.0D + clock * 0.01D;

            Vec3 c = new Vec3(at.x + Math.cos(a) * r, floor + size * 0.2D, at.z + Math.sin(a) * r);
            float glow = life * Math.min(1.0F, swell * 2.5F);
            if (glow < 0.02F) continue;

            /* Lit by a strike within 2.4 blocks (scaled). */
            float lit = struck == null ? 0.0F
                    : flash * (float) Math.max(0.0D, 1.0D - c.distanceTo(struck) / (2.4D * scale));

            FxGeometry.sphereBand(f.b(), f.cam(), c, UP, size, -0.3F, Mth.HALF_PI,
                    3, 12, FxGeometry.lerpColor(STORM, STORM_LIT, lit), STORM_DEEP,
                    Math.min(1.0F, (0.58F + 0.4F * lit) * glow), (0.24F + 0.3F * lit) * glow);

            if (lit > 0.05F) {
                FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), c.x, c.y + size * 0.3D,
                        c.z, size * 0.9F, STORM_LIT, STORM, 0.55F * lit * life, 12);
            }

            /* Sometimes a bolt from the lobe down to the floor; rarer as it ends. */
            if (SustainKit.hash(i, flick, 64) < 0.72F + 0.2F * ending) continue;

            double on = a + (SustainKit.hash(i, flick, 65) < 0.5F ? -0.7D : 0.7D);
            Vec3 from = c.add(0.0D, size * 0.75D, 0.0D);
            Vec3 to = new Vec3(at.x + Math.cos(on) * r, floor + 0.35D * scale, at.z + Math.sin(on) * r);
            stroke(f, jagged(from, to, 6, 0.25D * scale, 70 + i, flick, false),
                    0.09F * scale, 0.05F * scale, WHITE_HOT, STORM_LIT, 0.85F * glow);
        }
    }

    /// One strike: while it flashes, a forked bolt from the sky and a light
    /// pool on the ground; then scorch lines that outlast the flash.
    private static void strike(SustainFrame f, Vec3 ground, Vec3 at, float scale,
                               float since, int beat, float flash, float life) {

        /* Horizontal direction from the body to the strike. */
        double ox = ground.x - at.x;
        double oz = ground.z - at.z;
        // Guards a strike right under the body; the direction is then arbitrary but finite.
        double ol = Math.max(1.0E-3D, Math.sqrt(ox * ox + oz * oz));
        ox /= ol;
        oz /= ol;

        if (flash > 0.02F) {

            /* The second flash gets a new bolt shape. */
            int path = beat * 2 + (since >= 3.0F ? 1 : 0);

            Vec3 sky = new Vec3(ground.x + (ox * 1.2D + (SustainKit.hash(3, beat, 74) - 0.5D) * 1.6D) * scale,
                    ground.y + STRIKE_HEIGHT * scale,
                    ground.z + (oz * 1.2D + (SustainKit.hash(3, beat, 75) - 0.5D) * 1.6D) * scale);

            Vec3[] bolt = jagged(sky, ground, 11, 0.6D * scale, 80, path, false);
            float width = 0.22F * scale;
            stroke(f, bolt, width * 0.8F, width, WHITE_HOT, STORM, flash * life);

            /* Two forks off the bolt. */
            for (int k = 0; k < 2; k++) {
                // The bolt has 12 points, so knees at 3 and 6 stay inside.
                Vec3 knee = bolt[3 + k * 3];
                double turn = (SustainKit.hash(k, path, 76) - 0.5D) * 1.4D;
                double bx = ox * Math.cos(turn) - oz * Math.sin(turn);
                double bz = ox * Math.sin(turn) + oz * Math.cos(turn);
                double reach = (1.4D + 1.2D * SustainKit.hash(k, path, 77)) * scale;
                Vec3 end = knee.add(bx * reach, -(1.6D + 1.4D * SustainKit.hash(k, path, 78)) * scale,
                        bz * reach);
                stroke(f, jagged(knee, end, 5, 0.3D * scale, 81 + k, path, false),
                        width * 0.6F, width * 0.12F, WHITE_HOT, STORM, 0.8F * flash * life);
            }

            /* Pool of light at the mark. */
            FxGeometry.disc(f.b(), f.cam(), ground, UP, (0.8F + 0.6F * flash) * scale,
                    18, WHITE_HOT, STORM, 0.75F * flash * life, 0.0F);
        }

        /* Scorch lines spreading away from the body, fading over 10 ticks. */
        float scorch = Math.max(flash, 0.45F * Math.max(0.0F, 1.0F - since / HIT_TICKS)) * life;
        double out = Math.atan2(oz, ox);
        for (int k = 0; k < 4; k++) {
            double a = out + (SustainKit.hash(k, beat, 79) - 0.5D) * 2.4D;
            double reach = (0.8D + 0.9D * SustainKit.hash(k, beat, 80)) * scale;
            Vec3 end = ground.add(Math.cos(a) * reach, 0.0D, Math.sin(a) * reach);
            stroke(f, jagged(ground, end, 4, 0.18D * scale, 85 + k, beat, true),
                    0.12F * scale, 0.03F * scale, WHITE_HOT, STORM, scorch);
        }
    }

    /// The storm mantle: three strips hanging down the back, arcs running
    /// down them, and cloud heaps on the shoulders, all brightened by a
    /// strike's flash.
    private static void mantle(SustainFrame f, Entity body, Vec3 at, float girth,
                               float tall, float scale, float life, float ending, float flash) {

        float clock = f.clock();

        /* The torso frame, and a lean against movement. */
        float yaw = body instanceof LivingEntity live
                ? Mth.rotLerp(f.partialTick(), live.yBodyRotO, live.yBodyRot) : body.getYRot();
        double rad = Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(rad), 0.0D, Math.cos(rad));
        Vec3 right = new Vec3(-fwd.z, 0.0D, fwd.x);

        // The lean is against the last tick's movement, four times its length, capped at 0.8
        // blocks.
        double leanX = -(body.getX() - body.xo) * 4.0D;
        double leanZ = -(body.getZ() - body.zo) * 4.0D;
        double lean = Math.sqrt(leanX * leanX + leanZ * leanZ);
        if (lean > 0.8D) {
            leanX *= 0.8D / lean;
            leanZ *= 0.8D / lean;
        }

        double shoulder = at.y + tall * 0.8D;
        float hem = 1.0F - 0.7F * ending;   // the drape shortens as it ends

        Vec3[][] cloth = new Vec3[CLOAK_STRIPS][];

        for (int s = 0; s < CLOAK_STRIPS; s++) {
            float across = s - 1.0F;               // -1, 0, 1 across the shoulders

            Vec3[] pts = new Vec3[CLOAK_NODES];
            Vec3[] sides = new Vec3[CLOAK_NODES];
            float[] half = new float[CLOAK_NODES];
            int[] colors = new int[CLOAK_NODES];
            float[] alphas = new float[CLOAK_NODES];

            for (int k = 0; k < CLOAK_NODES; k++) {
                float t = k / (float) (CLOAK_NODES - 1);

                double billow = Math.sin(clock * 0.17D + k * 0.9D + s * 1.7D) * 0.08D * scale * t;
                double back = girth * 0.34D + 0.32D * scale * t * t + billow;
                double wide = across * girth * 0.3D * (1.0D + 0.5D * t);

                pts[k] = new Vec3(at.x - fwd.x * back + right.x * wide + leanX * t * t,
                        shoulder - tall * 0.74D * t,
                        at.z - fwd.z * back + right.z * wide + leanZ * t * t);
                sides[k] = right;
                half[k] = girth * 0.27F * (1.0F + 0.5F * t);
                colors[k] = FxGeometry.lerpColor(
                        FxGeometry.lerpColor(STORM, STORM_DEEP, t * 0.6F), STORM_LIT, flash * 0.6F);
                /* Fades out below the hem. */
                alphas[k] = Math.min(1.0F, (0.62F - 0.12F * t + 0.3F * flash) * life
                        * Mth.clamp((hem - t) / 0.25F, 0.0F, 1.0F));
            }

            FxGeometry.sheet(f.b(), f.cam(), pts, sides, half, colors, alphas);
            cloth[s] = pts;
        }

        /* Arcs down the strips to the hem, re-forked every 2 ticks; always
         * drawn during a bright flash. */
        int beat = Mth.floor(clock / 2.0F);
        // Arcs run only as far as the hem, never fewer than 2 nodes; with hem 1 that is all 6.
        int down = Math.max(2, Math.round((CLOAK_NODES - 1) * hem) + 1);
        for (int s = 0; s < CLOAK_STRIPS; s++) {
            // During a flash of 0.3 or more every strip draws its arc.
            if (flash < 0.3F && SustainKit.hash(s, beat, 91) < 0.55F + 0.3F * ending) continue;

            Vec3[] vein = new Vec3[down];
            for (int k = 0; k < down; k++) {
                Vec3 p = cloth[s][k];
                double kick = k == 0 ? 0.0D
                        : (SustainKit.hash(s * 8 + k, beat, 92) - 0.5D) * 0.24D * girth;
                /* Pushed slightly behind the strip. */
                vein[k] = new Vec3(p.x + right.x * kick - fwd.x * 0.03D,
                        p.y, p.z + right.z * kick - fwd.z * 0.03D);
            }
            stroke(f, vein, 0.07F * scale, 0.03F * scale, WHITE_HOT, STORM_LIT, Math.min(1.0F, (0.75F + 0.25F * flash) * life));
        }

        /* Shoulder cloud heaps, one on each side. */
        for (int side = -1; side <= 1; side += 2) {
            Vec3 c = new Vec3(at.x + right.x * side * girth * 0.42D, shoulder + tall * 0.03D, at.z + right.z * side * girth * 0.42D);

            float churn = 0.5F + 0.5F * Mth.sin(clock * 0.21F + side * 1.3F);
            float r = girth * (0.34F + 0.06F * churn) * (1.0F - 0.3F * ending);

            FxGeometry.sphereBand(f.b(), f.cam(), c, UP, r, -0.4F, Mth.HALF_PI, 3, 10,
                    FxGeometry.lerpColor(STORM, STORM_LIT, flash), STORM_DEEP,
                    Math.min(1.0F, (0.6F + 0.3F * flash) * life), 0.3F * life);

            /* A second, smaller lobe up and behind. */
            Vec3 heap = c.add(-fwd.x * girth * 0.2D, r * 0.5D, -fwd.z * girth * 0.2D);
            FxGeometry.sphereBand(f.b(), f.cam(), heap, UP, r * 0.7F, -0.4F, Mth.HALF_PI,
                    3, 10, STORM, STORM_DEEP, 0.5F * life, 0.2F * life);
        }
    }

    //
    //  Tesla — a coil winding the body, a ring-shaped top load above it, and
    //  streamers off the load.
    //

    /// Tesla Overdrive. A fresh pulse (`sincePulse`) surges every part for a
    /// few ticks.
    static void teslaOverdrive(SustainFrame f) {

        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = Math.min(3.0F, girth / 0.6F);

        double span = 5.0D * scale + 1.5D;
        if (!FxGeometry.visible(at.x - span, at.y - 3.0D, at.z - span,
                at.x + span, at.y + tall + 3.0D + 3.5D * scale, at.z + span)) return;

        float clock = f.clock();
        float ending = f.ending();

        float flutter = 0.5F + 0.5F * Mth.sin(clock * 2.3F) * Mth.sin(clock * 0.71F + 0.4F);

        /* Flickers as it ends; the surge fades over 4 ticks after a pulse. */
        float life = f.strength() * (1.0F - 0.5F * ending * flutter);
        // Fades from 1 at the pulse to 0 at 4 ticks; a negative sincePulse would push it above 1.
        float surge = Math.max(0.0F, 1.0F - f.sincePulse() / 4.0F) * (1.0F - 0.6F * ending);

        double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;

        float major = Math.max(0.42F * scale, girth * 0.62F);
        float tube = 0.14F * scale;
        double loadY = at.y + tall + 0.35D * scale;
        /* With the body hidden, keep the load above the viewer's clearance. */
        if (!f.bodyShown())
            loadY = Math.max(loadY, at.y + tall * 0.5D + 1.5D + tube + 0.1D);
        Vec3 load = new Vec3(at.x, loadY, at.z);

        if (f.bodyShown())
            winding(f, at, girth, tall, scale, life, ending, surge);

        topLoad(f, load, at, tall, major, tube, scale, life, surge, f.bodyShown());

        streamers(f, load, at, floor, major, scale, life, ending,
                surge, f.bodyShown());
    }

    /// The coil around the body, with a bright pulse running up it; it cools
    /// from the top down as the effect ends.
    private static void winding(SustainFrame f, Vec3 at, float girth, float tall,
                                float scale, float life, float ending, float surge) {

        // 73 points give 8 samples per turn over 9 turns plus the closing point.
        Vec3[] pts = new Vec3[73];
        float[] wire = new float[pts.length];
        float[] halo = new float[pts.length];
        int[] colors = new int[pts.length];
        float[] alphas = new float[pts.length];
        float[] glows = new float[pts.length];

        double r = girth * 0.68D;
        double low = at.y + tall * 0.1D;
        double high = at.y + tall * 0.78D;
        float run = Mth.frac(f.clock() * 0.06F);
        float warmTo = 1.0F - ending;

        for (int k = 0; k < pts.length; k++) {
            float t = k / (float) (pts.length - 1);
            double a = t * COIL_TURNS * Math.PI * 2.0D;
            pts[k] = new Vec3(at.x + Math.cos(a) * r, low + (high - low) * t, at.z + Math.sin(a) * r);

            /* The running pulse. */
            float d = (t - run) / 0.07F;
            float lit = Math.min(1.0F, (float) Math.exp(-d * d) + 0.6F * surge);

            // Warmth falls off over 0.15 of the coil above 1 - ending, so the top cools first.
            float warm = t <= warmTo ? 1.0F : Math.max(0.0F, 1.0F - (t - warmTo) / 0.15F);
            wire[k] = 0.075F * scale * (1.0F + 0.4F * lit);
            halo[k] = wire[k] * 2.8F;
            colors[k] = FxGeometry.lerpColor(COPPER, PLASMA_CORE, lit * warm);
            alphas[k] = Math.min(1.0F, (0.72F + 0.28F * lit) * life * (0.4F + 0.6F * warm));
            /* A cooled winding does not glow. */
            glows[k] = (0.16F + 0.3F * lit) * life * warm;
        }

        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, halo, colors, glows);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, wire, colors, alphas);
    }

    /// The top load: a stalk up from the head (body shown), a ring of
    /// overlapping cylinders, and a glow around it (body shown).
    private static void topLoad(SustainFrame f, Vec3 load, Vec3 at, float tall, float major, float tube,
                                float scale, float life, float surge, boolean bodyShown) {
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        float shine = Math.min(1.0F, life * (1.0F + 0.4F * surge));

        if (bodyShown) {
            FxGeometry.cylinder(b, cam, new Vec3(at.x, at.y + tall, at.z), load,
                    0.05F * scale, 0.07F * scale, 6, COPPER, SILVER, 0.65F * shine, 0.75F * shine);
        }

        /* Segments are lengthened so their ends overlap at the joints. */
        double overlap = tube * Math.tan(Math.PI / TOP_LOAD_SEGMENTS);
        for (int i = 0; i < TOP_LOAD_SEGMENTS; i++) {
            double a0 = i * (Math.PI * 2.0D / TOP_LOAD_SEGMENTS);
            double a1 = (i + 1) * (Math.PI * 2.0D / TOP_LOAD_SEGMENTS);
            Vec3 p0 = new Vec3(load.x + Math.cos(a0) * major, load.y, load.z + Math.sin(a0) * major);
            Vec3 p1 = new Vec3(load.x + Math.cos(a1) * major, load.y, load.z + Math.sin(a1) * major);
            Vec3 run = p1.subtract(p0).normalize().scale(overlap);
            FxGeometry.cylinder(b, cam, p0.subtract(run), p1.add(run), tube, tube, 8,
                    SILVER, PLASMA, 0.62F * shine, 0.5F * shine);
        }

        if (bodyShown) {
            FxGeometry.puff(b, cam, f.L(), f.U(), load.x, load.y, load.z,
                    (major + tube) * (1.3F + 0.5F * surge), PLASMA, PLASMA, Math.min(1.0F, (0.22F + 0.4F * surge) * life), 18);
        }
    }

    /// Streamers off the top load: every third one tries to reach the
    /// ground, the rest arc into the air; each carries a small fork.
    private static void streamers(SustainFrame f, Vec3 load, Vec3 at, double floor,
                                  float major, float scale, float life, float ending,
                                  float surge, boolean bodyShown) {

        /* Re-forked every 2 ticks. */
        int beat = Mth.floor(f.clock() / 2.0F);
        double jag = (bodyShown ? 0.3D : 0.18D) * scale;

        for (int i = 0; i < STREAMERS; i++) {

            /* Thinning as the effect ends, less so during a surge. */
            if (SustainKit.hash(i, beat, 101) < ending * 0.7F - surge * 0.3F) continue;

            double a = (i + 0.8D * SustainKit.hash(i, beat, 102)) * (Math.PI * 2.0D / STREAMERS);
            double ca = Math.cos(a);
            double sa = Math.sin(a);
            Vec3 root = new Vec3(load.x + ca * major, load.y, load.z + sa * major);

            /* Every third streamer grounds where ground is found. */
            Vec3 end = null;
            if (i % 3 == 0) {
                double r = ((bodyShown ? 2.0D : 3.6D) + SustainKit.hash(i, beat, 103)) * scale;
                double x = at.x + ca * r;
                double z = at.z + sa * r;
                double y = SustainKit.groundNear(f.level(), x, floor, z);
                if (!Double.isNaN(y)) {
                    end = new Vec3(x, y + 0.04D, z);
                }
            }
            boolean grounds = end != null;
            if (!grounds) {
                double len = (1.3D + 1.5D * SustainKit.hash(i, beat, 104)) * scale * (1.0D + 0.4D * surge) * (1.0D - 0.45D * ending);
                double rise = (SustainKit.hash(i, beat, 105) - 0.25D) * 0.9D;
                end = root.add(ca * len, rise * len, sa * len);
            }

            float width = (0.09F + 0.06F * surge) * scale;
            float alpha = Math.min(1.0F, (0.8F + 0.3F * surge) * life);

            Vec3[] streamer = jagged(root, end, grounds ? 8 : 6, grounds ? jag * 1.2D : jag, 110 + i, beat, false);
            stroke(f, streamer, width, width * 0.25F, PLASMA_CORE, PLASMA, alpha);

            /* A fork off the streamer. */
            Vec3 knee = streamer[2 + (int) (SustainKit.hash(i, beat, 106) * 2.0F)];
            double fa = a + (SustainKit.hash(i, beat, 107) - 0.5D) * 1.6D;
            double reach = (0.6D + 0.7D * SustainKit.hash(i, beat, 108)) * scale;
            Vec3 tip = knee.add(Math.cos(fa) * reach,
                    (SustainKit.hash(i, beat, 109) - 0.4D) * reach,
                    Math.sin(fa) * reach);
            stroke(f, jagged(knee, tip, 4, jag * 0.55D, 120 + i, beat, false),
                    width * 0.6F, width * 0.1F, PLASMA_CORE, PLASMA, 0.85F * alpha);
            if (grounds) {
                FxGeometry.disc(f.b(), f.cam(), end, UP, (0.35F + 0.3F * surge) * scale,
                        14, PLASMA_CORE, PLASMA, 0.7F * alpha, 0.0F);
            }
        }
    }

    //
    //  Energize — arcs leaping ahead of each step, an arc between the hands,
    //  a trail behind a swing, and a charged core on the chest.
    //

    /// Energize. Steps throw arcs forward along the ground; with the body
    /// shown, the hands, the swing and the chest carry charge too.
    static void energize(SustainFrame f) {

        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = Math.min(3.0F, girth / 0.6F);

        double span = girth * 0.5D + 3.6D * scale;
        if (!FxGeometry.visible(at.x - span, at.y - 2.0D, at.z - span,
                at.x + span, at.y + tall + 1.0D, at.z + span)) return;

        float pt = f.partialTick();
        float ending = f.ending();
        float life = f.strength() * (1.0F - 0.3F * ending);

        LivingEntity living = body instanceof LivingEntity l ? l : null;
        float yaw = living != null ? Mth.rotLerp(pt, living.yBodyRotO, living.yBodyRot) : body.getYRot();
        double rad = Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(rad), 0.0D, Math.cos(rad));
        Vec3 right = new Vec3(-fwd.z, 0.0D, fwd.x);

        double vx = body.getX() - body.xo;
        double vz = body.getZ() - body.zo;
        double pace = Math.sqrt(vx * vx + vz * vz);
        float move = Mth.clamp((float) (pace / SPRINT_PACE), 0.0F, 1.0F);
        Vec3 heading = pace > 0.02D ? new Vec3(vx / pace, 0.0D, vz / pace) : fwd;

        float limb = living != null ? living.walkAnimation.position(pt) : 0.0F;
        float stepping = living != null ? Math.min(1.0F, living.walkAnimation.speed(pt)) : 0.0F;

        stride(f, at, girth, tall, fwd, right, heading, scale, limb, stepping, move, life, ending);

        if (!f.bodyShown()) return;

        /* Which arm swings: main arm, flipped for an off-hand swing. */
        int main = 1;
        float blow = 0.0F;
        if (living != null) {
            main = living.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
            if (living.swingingArm == InteractionHand.OFF_HAND) main = -main;
            blow = living.getAttackAnim(pt);
        }

        Vec3 leftHand = hand(at, fwd, right, girth, tall, -1, limb, stepping, main < 0 ? blow : 0.0F);
        Vec3 rightHand = hand(at, fwd, right, girth, tall, 1, limb, stepping, main > 0 ? blow : 0.0F);
        /* In front of the chest. */
        Vec3 core = at.add(fwd.scale(girth * 0.55D)).add(0.0D, tall * 0.62D, 0.0D);

        handArc(f, leftHand, rightHand, core, fwd, girth, scale, limb, stepping, move, life, ending);

        if (blow > 0.02F && blow < 0.98F) {
            whip(f, at, fwd, right, girth, tall, main, limb, stepping, blow, scale, life, ending);
        }

        chestCore(f, core, fwd, scale, move, life, ending);
    }

    /// Per step, alternating feet: sparks kicked up at the heel while
    /// walking, and an arc that leaps forward from the heel to the ground.
    private static void stride(SustainFrame f, Vec3 at, float girth, float tall,
                               Vec3 fwd, Vec3 right, Vec3 heading, float scale,
                               float limb, float stepping, float move,
                               float life, float ending) {

        float clock = f.clock();

        /* Steps follow the walk animation while walking, the clock otherwise. */
        boolean striding = stepping > 0.12F;
        // 0.6662 is the walk-cycle rate used with limb here, so one count matches half a limb
        // swing, one step per foot.
        float count = striding ? (limb * 0.6662F) / Mth.PI : clock / IDLE_STEP;
        int step = Mth.floor(count);
        float since = count - step;

        int side = (step & 1) == 0 ? -1 : 1;                  // the foot alternates
        int salt = striding ? 170 : 180;                       // standing steps draw their own
        // Walking steps count the gait, standing steps count the clock.
        int flick = step * 31 + Mth.floor(clock / 2.0F);

        Vec3 heel = at.add(right.scale(side * girth * 0.22D)).add(0.0D, 0.05D, 0.0D);

        /* Heel sparks right after each walking step. */
        float drive = striding ? (0.6F + 0.4F * move) * Math.min(1.0F, stepping * 2.0F) : 0.7F;
        float kick = Math.max(0.0F, 1.0F - since / 0.45F);
        if (f.bodyShown() && striding && kick > 0.0F) {
            float alpha = Math.min(1.0F, life * kick * drive);
            if (f.body().onGround()) {
                FxGeometry.disc(f.b(), f.cam(), heel.add(0.0D, -0.02D, 0.0D), UP,
                        (0.24F + 0.14F * move) * scale, 12, TRACE_HOT, TRACE, 0.85F * alpha, 0.0F);
            }
            for (int k = 0; k < 2; k++) {
                float h = SustainKit.hash(k, step, salt + 5);
                Vec3 top = heel.add(heading.scale(-(0.3D + 0.3D * h) * scale))
                        .add(right.scale(side * (0.08D + 0.18D * k) * scale))
                        .add(0.0D, (0.45D + 0.4D * h) * scale * (0.6D + 0.4D * kick), 0.0D);
                stroke(f, jagged(heel, top, 4, 0.1D * scale, 175 + k, flick, false),
                        0.11F * scale, 0.02F * scale, TRACE_HOT, TRACE, alpha);
            }
        }

        if (SustainKit.hash(side, step, salt + 1) < ending * 0.5F) return;  // steps drop out as it ends

        float head = Math.min(1.0F, since / 0.22F);                        // how far the leap has reached
        float fade = since < 0.55F ? 1.0F : Math.max(0.0F, 1.0F - (since - 0.55F) / 0.35F);
        float alpha = Math.min(1.0F, life * fade * drive * 1.15F);
        if (head < 0.05F || alpha < 0.02F) return;

        /* Aimed along the heading while walking, wider around facing otherwise. */
        Vec3 base = striding ? heading : fwd;
        // Walking leaps fan out 0.3 either side of the heading; standing leaps spread wider around
        // facing.
        double turn = side * (striding ? 0.3D : 0.6D) + (SustainKit.hash(side, step, salt + 2) - 0.5D) * (striding ? 0.4D : 0.9D);
        double c = Math.cos(turn);
        double s = Math.sin(turn);
        double dx = base.x * c - base.z * s;
        double dz = base.z * c + base.x * s;
        float reach = (1.7F + 1.3F * move) * scale * (1.0F - 0.4F * ending);

        double lx = heel.x + dx * reach;
        double lz = heel.z + dz * reach;
        double ly = SustainKit.groundNear(f.level(), lx, at.y, lz);
        if (Double.isNaN(ly)) return;   // needs ground to land on

        Vec3 land = new Vec3(lx, ly + 0.05D, lz);
        /* A jagged arch from heel to landing, higher when moving. */
        double bow = (0.35D + 0.3D * move) * scale;
        Vec3[] path = new Vec3[LEAP_NODES];
        for (int k = 0; k < path.length; k++) {
            double t = k / (double) (path.length - 1);
            double jag = k == 0 || k == path.length - 1 ? 0.0D
                    : 0.3D * scale * (1.0D - 0.5D * Math.abs(t * 2.0D - 1.0D));
            double across = (SustainKit.hash(k, flick, salt + 3) - 0.5D) * jag;
            double lift = bow * 4.0D * t * (1.0D - t) + (SustainKit.hash(k, flick, salt + 4) - 0.5D) * jag * 0.6D;
            Vec3 p = heel.lerp(land, t);
            path[k] = new Vec3(p.x - dz * across, p.y + lift, p.z + dx * across);
        }

        /* Only the part the leap has reached so far is drawn. */
        float along = head * (path.length - 1);
        // Holds at least one whole segment, so shown has at least 2 points and the last one is the
        // interpolated head.
        int full = Math.min(path.length - 2, (int) along);
        Vec3[] shown = Arrays.copyOf(path, full + 2);
        shown[full + 1] = path[full].lerp(path[full + 1], along - full);
        Vec3 middle = at.add(0.0D, tall * 0.5D, 0.0D);
        int from = 0;
        // With the body hidden, leading points inside the viewer's clearance are dropped; the
        // stroke is skipped if fewer than two remain.
        if (!f.bodyShown()) while (from < shown.length && shown[from].distanceTo(middle) < CLEAR_OF_OWN_EYES)
            from++;

        float width = (0.12F + 0.05F * move) * scale * (1.0F - 0.4F * ending);
        if (shown.length - from >= 2) {
            stroke(f, from == 0 ? shown : Arrays.copyOfRange(shown, from, shown.length),
                    width * 0.75F, width, TRACE_HOT, TRACE, alpha);
        }

        if (head < 1.0F) return;   // the landing only once it has arrived

        /* The landing: a disc and a small spark up. */
        if (!f.bodyShown() && land.distanceTo(middle) < CLEAR_OF_OWN_EYES + 0.3D * scale) return;
        FxGeometry.disc(f.b(), f.cam(), land.add(0.0D, -0.02D, 0.0D), UP,
                (0.3F + 0.15F * move) * scale, 12, TRACE_HOT, TRACE, 0.85F * alpha, 0.0F);
        Vec3 spit = land.add((SustainKit.hash(0, flick, salt + 6) - 0.5D) * 0.2D * scale,
                (0.35D + 0.25D * SustainKit.hash(1, flick, salt + 6)) * scale,
                (SustainKit.hash(2, flick, salt + 6) - 0.5D) * 0.2D * scale);
        if (!f.bodyShown() && spit.distanceTo(middle) < CLEAR_OF_OWN_EYES) return;
        stroke(f, jagged(land, spit, 3, 0.08D * scale, 178, flick, false),
                width * 0.7F, width * 0.12F, TRACE_HOT, TRACE, 0.9F * alpha);
    }

    /// A hand's position: swinging with the walk at rest, pulled toward the
    /// slash path while `blow` (the attack animation) runs.
    private static Vec3 hand(Vec3 at, Vec3 fwd, Vec3 right, float girth, float tall,
                             int side, float limb, float stepping, float blow) {
        // The walk swing runs opposite for the two hands, half a cycle apart.
        double reach = Mth.cos(limb * 0.6662F + (side > 0 ? 0.0F : Mth.PI)) * stepping * tall * 0.21D;
        Vec3 rest = at.add(right.scale(side * girth * 0.62D))
                .add(fwd.scale(reach))
                .add(0.0D, tall * 0.41D, 0.0D);
        return blow <= 0.0F ? rest
                : rest.lerp(slash(at, fwd, right, girth, tall, side, blow), Mth.sin(blow * Mth.PI));
    }

    /// A point on the slash: from high on the hand's side, across and down
    /// in front of the body.
    private static Vec3 slash(Vec3 at, Vec3 fwd, Vec3 right, float girth, float tall,
                              int side, float u) {
        return at.add(right.scale(side * girth * (0.75D - 1.4D * u)))
                .add(fwd.scale(girth * 0.45D + tall * 0.3D * Mth.sin(u * Mth.PI)))
                .add(0.0D, tall * (0.78D - 0.42D * u), 0.0D);
    }

    /// Glows at both hands, an arc bowed forward between them, a second arc
    /// when moving or when the arms cross, and an arc from the chest core.
    private static void handArc(SustainFrame f, Vec3 leftHand, Vec3 rightHand, Vec3 core,
                                Vec3 fwd, float girth, float scale, float limb,
                                float stepping, float move, float life, float ending) {
        int beat = Mth.floor(f.clock() / 2.0F);   // re-forked every 2 ticks
        /* Peaks as the swinging arms pass each other. */
        float pass = 1.0F - Math.abs(Mth.cos(limb * 0.6662F));
        float cross = stepping * pass * pass;

        float alpha = Math.min(1.0F, life * (0.7F + 0.2F * move + 0.4F * cross));

        for (int k = 0; k < 2; k++) {
            Vec3 h = k == 0 ? leftHand : rightHand;
            FxGeometry.sphereBand(f.b(), f.cam(), h, UP, (0.085F + 0.035F * move) * scale,
                    -Mth.HALF_PI, Mth.HALF_PI, 3, 8, TRACE, TRACE_HOT, 0.9F * life, 0.9F * life);
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), h.x, h.y, h.z,
                    (0.26F + 0.1F * move) * scale, TRACE_HOT, TRACE_DEEP, 0.4F * life, 12);
        }

        /* The arcs drop out on some beats as it ends. */
        if (SustainKit.hash(3, beat, 162) < ending * 0.6F) return;

        Vec3 mid = leftHand.add(rightHand).scale(0.5D).add(fwd.scale(girth * 0.42D + 0.14D * scale));
        double jag = 0.09D * scale;
        float width = (0.09F + 0.04F * move + 0.05F * cross) * scale * (1.0F - 0.4F * ending);

        Vec3[] arc = bowed(leftHand, mid, rightHand, jag, 160, beat);
        stroke(f, arc, width, width, TRACE_HOT, TRACE, alpha);

        /* A dimmer second arc. */
        if (move > 0.35F || cross > 0.3F) {
            stroke(f, bowed(leftHand, mid, rightHand, jag, 162, beat),
                    width * 0.6F, width * 0.6F, TRACE_HOT, TRACE, 0.7F * alpha);
        }

        /* And one from the core to the arc's middle. */
        Vec3[] bolt = jagged(core, arc[4], 3, 0.06D * scale, 165, beat, false);
        stroke(f, bolt, width * 0.7F, width * 0.5F, TRACE_HOT, TRACE, 0.8F * alpha);
    }

    /// A trail behind the swinging hand, with a spark off its head.
    private static void whip(SustainFrame f, Vec3 at, Vec3 fwd, Vec3 right, float girth,
                             float tall, int side, float limb, float stepping, float blow,
                             float scale, float life, float ending) {
        Vec3[] trail = new Vec3[5];
        for (int k = 0; k < trail.length; k++) {
            // Five samples trail the blow by up to 0.36, clamped at 0 so the start stays at rest.
            float u = Math.max(0.0F, blow - 0.36F + 0.09F * k);
            trail[k] = hand(at, fwd, right, girth, tall, side, limb, stepping, u);
        }
        float alpha = Math.min(1.0F, life * Math.min(1.0F, (1.0F - blow) * 3.0F + 0.2F));
        float width = 0.16F * scale * (1.0F - 0.3F * ending);
        stroke(f, trail, 0.03F * scale, width, TRACE_HOT, TRACE, 0.95F * alpha);

        /* A spark onward from the head of the trail. */
        Vec3 head = trail[trail.length - 1];
        Vec3 on = head.subtract(trail[trail.length - 2]);
        // A trail head with no motion has no direction to throw a spark along.
        if (on.lengthSqr() < 1.0E-6D) return;
        int beat = Mth.floor(f.clock() / 2.0F);
        Vec3 tip = head.add(on.normalize().scale(0.45D * scale))
                .add(0.0D, (SustainKit.hash(0, beat, 166) - 0.5D) * 0.3D * scale, 0.0D);
        stroke(f, jagged(head, tip, 3, 0.1D * scale, 167, beat, false),
                width * 0.6F, width * 0.1F, TRACE_HOT, TRACE, 0.85F * alpha);
    }

    /// The chest core: a throbbing glow and a plate; it sputters on some
    /// beats as the effect ends.
    private static void chestCore(SustainFrame f, Vec3 core, Vec3 fwd, float scale,
                                  float move, float life, float ending) {
        float clock = f.clock();
        float throb = 0.5F + 0.5F * Mth.sin(clock * 0.35F);
        float sputter = SustainKit.hash(f.body().getId(),
                Mth.floor(clock / 2.0F), 164) < ending * 0.55F ? 0.3F : 1.0F;
        float charge = Math.min(1.0F, life * (0.7F + 0.3F * throb + 0.3F * move))
                * (1.0F - 0.5F * ending) * sputter;
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), core.x, core.y, core.z,
                (0.3F + 0.12F * move) * scale, TRACE_HOT, TRACE,
                0.45F * charge, 14);
        FxGeometry.plate(f.b(), f.cam(), core, fwd, UP, 0.12F * scale, 0.09F * scale,
                0.03F * scale, 4, TRACE, TRACE_HOT, 0.95F * charge);
    }

    /// Two jagged legs joined through `via`.
    private static Vec3[] bowed(Vec3 from, Vec3 via, Vec3 to, double jag, int id, int beat) {
        Vec3[] a = jagged(from, via, 4, jag, id, beat, false);
        Vec3[] b = jagged(via, to, 4, jag, id + 1, beat, false);
        // The shared via point is kept once: two 5-point legs make a 9-point path with via at
        // index 4, which handArc reads as the arc's middle.
        Vec3[] path = Arrays.copyOf(a, a.length + b.length - 1);
        System.arraycopy(b, 1, path, a.length, b.length - 1);
        return path;
    }

    //
    //  Voltaic Snare — pins driven from around the body down into the floor,
    //  linked by arcs; as it ends, the pins loosen and drop out one by one.
    //

    /// Voltaic Snare. Each pin runs zig-zag from near the body's top down to
    /// a bite mark on the floor, with a bead climbing it. With the body
    /// hidden only the floor marks are drawn.
    static void voltaicSnare(SustainFrame f) {

        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.5F, body.getBbWidth());
        float tall = Math.max(0.6F, body.getBbHeight());
        float scale = Mth.clamp(girth / 0.6F, 0.85F, 3.0F);

        double foot = girth * 0.5D + 0.55D * scale;
        double head = girth * 0.5D + 0.3D * scale;
        double pad = foot + 1.0D;
        if (!FxGeometry.visible(at.x - pad, at.y - 2.0D, at.z - pad,
                at.x + pad, at.y + tall + 1.0D, at.z + pad)) return;

        float clock = f.clock();
        float strength = f.strength();
        float ending = f.ending();

        double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        // As with strikes, a floor more than 1.5 blocks down is ignored.
        double floor = Double.isNaN(ownFloor) || at.y - ownFloor > 1.5D ? at.y : ownFloor;

        int seed = body.getId();
        double face = SustainKit.hash(0, seed, 131) * Math.PI * 2.0D;
        int beat = Mth.floor(clock / 2.0F);

        Vec3[][] pins = new Vec3[SNARE_PINS][];
        float[] holds = new float[SNARE_PINS];

        for (int p = 0; p < SNARE_PINS; p++) {

            /* Pins loosen in turn as it ends, and flicker out while loosening. */
            float loose = Mth.clamp((ending - 0.25F - p * 0.15F) / 0.3F, 0.0F, 1.0F);
            float hold = strength * (1.0F - loose);
            if (loose > 0.0F && SustainKit.hash(p, beat, 132) < loose * 0.5F) hold = 0.0F;

            /* Two crossing pairs; each pin runs from one side of its cross
             * line at the top to the other side at the floor. */
            double cross = face + (p / 2) * Math.PI;
            double side = (p & 1) == 0 ? -1.0D : 1.0D;
            double ga = cross + side * PIN_SPREAD;
            double ha = cross - side * PIN_SPREAD;

            Vec3 bite = new Vec3(at.x + Math.cos(ga) * foot, floor + 0.02D, at.z + Math.sin(ga) * foot);
            if (!f.bodyShown()) {
                floorBite(f, bite, ga, scale, beat, p, hold);
                continue;
            }
            if (hold < 0.02F) continue;

            /* A loosening pin is pulled back up along its own line. */
            Vec3 top = new Vec3(at.x + Math.cos(ha) * head, at.y + tall * 0.86D, at.z + Math.sin(ha) * head);
            Vec3 drive = bite.subtract(top);
            Vec3 lift = drive.normalize().scale(-loose * 0.6D * scale);
            Vec3 high = top.add(lift);

            /* One zig-zag across the pin's plane. */
            Vec3 n = new Vec3(Math.cos(cross), 0.0D, Math.sin(cross));
            Vec3 w = drive.cross(n);
            // Falls back to the horizontal normal when the pin lies along n and the cross product
            // vanishes.
            w = w.lengthSqr() < 1.0E-6D ? new Vec3(-n.z, 0.0D, n.x) : w.normalize();
            double zig = 0.13D * scale;
            Vec3[] pin = {high,
                    high.add(drive.scale(0.44D)).add(w.scale(zig)),
                    high.add(drive.scale(0.56D)).subtract(w.scale(zig)),
                    bite.add(lift)};

            /* The pin, with a thin hot core. */
            stroke(f, pin, 0.26F * scale, 0.05F * scale, YELLOW, GOLD, 0.9F * hold);
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), pin,
                    0.1F * scale, 0.02F * scale, WHITE_HOT, WHITE_HOT, hold, hold);

            if (loose < 0.6F) floorBite(f, bite, ga, scale, beat, p, hold * (1.0F - loose));

            /* A bead running along the pin, offset per pin. */
            Vec3 bead = along(pin, Mth.frac(clock * 0.08F + p * 0.25F));
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), bead.x, bead.y, bead.z,
                    0.2F * scale, WHITE_HOT, YELLOW, 0.9F * hold, 10);

            // Pins that are skipped stay null, and lock leaves them out.
            pins[p] = pin;
            holds[p] = hold;
        }

        if (f.bodyShown()) lock(f, at, tall, foot, pins, holds, scale, beat, ending);
    }

    /// A pin's floor mark: a disc and three short furrows.
    private static void floorBite(SustainFrame f, Vec3 g, double heading, float scale,
                                  int beat, int id, float alpha) {
        if (alpha < 0.02F) return;
        Vec3 from = g.add(0.0D, 0.03D, 0.0D);
        FxGeometry.disc(f.b(), f.cam(), from, UP, 0.3F * scale, 12,
                WHITE_HOT, GOLD, 0.7F * alpha, 0.0F);
        for (int k = 0; k < 3; k++) {
            double a = heading + (k - 1) * 0.9D + (SustainKit.hash(id * 4 + k, beat, 133) - 0.5D) * 0.5D;
            double len = (0.35D + 0.35D * SustainKit.hash(id * 4 + k, beat, 134)) * scale;
            Vec3 end = from.add(Math.cos(a) * len, 0.0D, Math.sin(a) * len);
            stroke(f, jagged(from, end, 3, 0.08D * scale, 140 + id * 4 + k, beat, true),
                    0.07F * scale, 0.02F * scale, WHITE_HOT, GOLD, 0.85F * alpha);
        }
    }

    /// Arcs linking neighbouring pins, bowed out around the body, and now
    /// and then an arc from one pin into the body.
    private static void lock(SustainFrame f, Vec3 at, float tall, double foot,
                             Vec3[][] pins, float[] holds, float scale, int beat, float ending) {

        for (int p = 0; p < SNARE_PINS; p++) {
            int q = (p + 1) % SNARE_PINS;
            // A link needs both neighbouring pins; q wraps pin 3 back to pin 0.
            if (pins[p] == null || pins[q] == null
                    || SustainKit.hash(p, beat, 136) < 0.35F + 0.4F * ending) continue;

            Vec3 a = along(pins[p], 0.62F);
            Vec3 c = along(pins[q], 0.38F);
            Vec3 mid = a.add(c).scale(0.5D);
            /* The link passes through a point pushed out to the pins' radius. */
            double ox = mid.x - at.x, oz = mid.z - at.z;
            double ol = Math.max(1.0E-3D, Math.sqrt(ox * ox + oz * oz));
            Vec3 bow = new Vec3(at.x + ox / ol * foot, mid.y, at.z + oz / ol * foot);
            float alpha = 0.85F * Math.min(holds[p], holds[q]);
            stroke(f, jagged(a, bow, 3, 0.1D * scale, 150 + p, beat, false),
                    0.08F * scale, 0.08F * scale, WHITE_HOT, GOLD, alpha);
            stroke(f, jagged(bow, c, 3, 0.1D * scale, 154 + p, beat, false),
                    0.08F * scale, 0.08F * scale, WHITE_HOT, GOLD, alpha);
        }

        /* One random pin arcs into the body, less often as it ends. */
        int p = (int) (SustainKit.hash(9, beat, 137) * SNARE_PINS);
        if (pins[p] != null && SustainKit.hash(8, beat, 138) > 0.4F + 0.4F * ending) {
            Vec3 heart = new Vec3(at.x, at.y + tall * 0.55D, at.z);
            stroke(f, jagged(along(pins[p], 0.5F), heart, 4, 0.12D * scale, 158, beat, false),
                    0.1F * scale, 0.03F * scale, WHITE_HOT, GOLD, 0.9F * holds[p]);
        }
    }

    //
    //  EMP Detonation — burns flaring on the body, throwing sparks and fumes,
    //  with an arc jumping between them; without a body, sparks skitter over
    //  the floor.
    //

    /// EMP Detonation. Two burns wander over the body's surface, each
    /// flaring and fading on its own cycle, and cool from white toward amber
    /// as the effect ends.
    static void empDetonation(SustainFrame f) {

        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.5F, body.getBbWidth());
        float tall = Math.max(0.5F, body.getBbHeight());
        float scale = Mth.clamp(girth / 0.6F, 0.85F, 3.0F);
        double pad = girth * 0.5D + 1.6D * scale;
        if (!FxGeometry.visible(at.x - pad, at.y - 2.0D, at.z - pad,
                at.x + pad, at.y + tall + 1.8D * scale, at.z + pad)) return;

        float clock = f.clock();
        float ending = f.ending();
        float life = f.strength() * (1.0F - 0.35F * ending);
        double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);

        int seed = body.getId();
        if (!f.bodyShown()) {
            skitter(f, at, Double.isNaN(ownFloor) ? at.y : ownFloor, scale, clock, seed, ending, life);
            return;
        }
        // With no ground found, sparks drop out 2 blocks below the body.
        double floor = Double.isNaN(ownFloor) ? at.y - 2.0D : ownFloor;

        Vec3[] burns = new Vec3[EMP_BURNS];
        double[] angles = new double[EMP_BURNS];
        int hot = FxGeometry.lerpColor(WHITE_HOT, AMBER, ending);

        for (int k = 0; k < EMP_BURNS; k++) {
            // The body id offsets the cycle so bodies do not flare in step; each burn lasts 26
            // ticks.
            float turn = (clock + k * 11.0F + (seed & 0xF)) / 26.0F;
            int cycle = Mth.floor(turn);
            float age = turn - cycle;
            int id = seed * EMP_BURNS + k;

            double a = SustainKit.hash(id, cycle, 151) * Math.PI * 2.0D;
            Vec3 burn = new Vec3(at.x + Math.cos(a) * girth * 0.5D,
                    at.y + tall * (0.3D + 0.45D * SustainKit.hash(id, cycle, 152)),
                    at.z + Math.sin(a) * girth * 0.5D);
            burns[k] = burn;
            angles[k] = a;

            /* Fades in and out at the ends of its cycle. */
            float heat = life * Math.min(1.0F, age * 6.0F) * Math.min(1.0F, (1.0F - age) * 6.0F);
            if (heat < 0.02F) continue;
            float bead = 0.2F * scale * (1.0F - 0.3F * ending);
            FxGeometry.sphereBand(f.b(), f.cam(), burn, UP, bead, -Mth.HALF_PI, Mth.HALF_PI,
                    3, 8, hot, GOLD, 0.9F * heat, 0.9F * heat);
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), burn.x, burn.y, burn.z,
                    0.45F * scale, GOLD, ION_DEEP, 0.5F * heat, 12);

            sparks(f, burn, a, floor, scale, clock, id, ending, heat);

            /* Fumes rise from the first burn only. */
            if (k == 0) fumes(f, burn, scale, clock, id, heat);
        }

        /* An arc around the body between the two burns, during the first half
         * of each 4-tick window; rarer as it ends. */
        int jolt = Mth.floor(clock / 4.0F);
        if (Mth.frac(clock / 4.0F) < 0.5F && SustainKit.hash(seed, jolt, 157) > 0.25F + 0.5F * ending) {
            // The shortest signed turn between burns, so the arc takes the nearer way round the
            // body.
            double turn = Math.IEEEremainder(angles[1] - angles[0], Math.PI * 2.0D);
            double r = girth * 0.56D;

            Vec3[] path = new Vec3[7];
            for (int n = 0; n < path.length; n++) {
                double t = n / (double) (path.length - 1);
                double a = angles[0] + turn * t;
                double kick = (SustainKit.hash(n, jolt + seed, 158) - 0.5D) * 0.18D * scale;
                path[n] = new Vec3(at.x + Math.cos(a) * (r + kick),
                        burns[0].y + (burns[1].y - burns[0].y) * t + kick,
                        at.z + Math.sin(a) * (r + kick));
            }
            // The ends are set exactly on the burns after the loop, which overrides the kick
            // there.
            path[0] = burns[0];
            path[path.length - 1] = burns[1];

            stroke(f, path, 0.08F * scale, 0.08F * scale, WHITE_HOT, ION, 0.9F * life);
        }
    }

    /// Sparks thrown outward from a burn on ballistic flights, dropped once
    /// below the floor, thinning as the effect ends.
    private static void sparks(SustainFrame f, Vec3 from, double heading, double floor,
                               float scale, float clock, int id, float ending, float alpha) {

        double ox = Math.cos(heading);
        double oz = Math.sin(heading);

        for (int s = 0; s < EMP_SPARKS; s++) {

            /* Each spark on its own staggered cycle. */
            float turn = (clock + s * 1.75F) / SPARK_LIFE;
            int cycle = Mth.floor(turn);
            float t = (turn - cycle) * SPARK_LIFE;   // ticks into this flight
            // Counting from the flight's start lets all the sparks of one 3-tick eruption drop out
            // together.
            int eruption = Mth.floor((clock - t) / 3.0F);
            if (SustainKit.hash(id, eruption, 153) < 0.3F + 0.5F * ending) continue;

            int piece = id * 8 + s;
            /* Spread around the burn's outward direction. */
            double spread = (SustainKit.hash(piece, cycle, 154) - 0.5D) * 1.6D;
            double dx = ox * Math.cos(spread) - oz * Math.sin(spread);
            double dz = ox * Math.sin(spread) + oz * Math.cos(spread);
            double speed = (0.09D + 0.08D * SustainKit.hash(piece, cycle, 155)) * scale;
            double lift = (0.05D + 0.09D * SustainKit.hash(piece, cycle, 156)) * scale;
            double fall = 0.022D * scale;

            /* The streak samples the same flight at earlier times. */
            Vec3 head = flight(from, dx, dz, speed, lift, fall, t);
            // A spark is dropped once its head is below the floor, rather than clipped.
            if (head.y < floor) continue;
            Vec3[] streak = new Vec3[3];
            for (int k = 0; k < 3; k++)
                streak[k] = flight(from, dx, dz, speed, lift, fall, Math.max(0.0F, t - (2 - k) * 1.25F));

            stroke(f, streak, 0.06F * scale, 0.15F * scale, WHITE_HOT, GOLD, alpha * (1.0F - t / SPARK_LIFE));
        }
    }

    /// A point on a ballistic flight at time `t`.
    private static Vec3 flight(Vec3 from, double dx, double dz, double speed, double lift,
                               double fall, float t) {
        return new Vec3(from.x + dx * speed * t, from.y + lift * t - fall * t * t, from.z + dz * speed * t);
    }

    /// A plume of fumes rising from a burn, swaying more as it climbs.
    private static void fumes(SustainFrame f, Vec3 from, float scale, float clock, int id, float alpha) {
        int n = 6;
        Vec3[] pts = new Vec3[n];
        float[] widths = new float[n];
        int[] colors = new int[n];
        float[] alphas = new float[n];
        for (int k = 0; k < n; k++) {
            float t = k / (float) (n - 1);
            double sway = Math.sin(clock * 0.13D + id * 1.9D + t * 3.2D) * 0.18D * scale * t;
            double drift = Math.cos(clock * 0.09D + id * 2.7D + t * 2.4D) * 0.14D * scale * t;
            pts[k] = from.add(sway, (0.05D + 1.3D * t) * scale, drift);
            widths[k] = (0.16F + 0.5F * t) * scale;
            colors[k] = FxGeometry.lerpColor(ION, ION_DEEP, t);
            alphas[k] = alpha * 0.55F * (1.0F - t) * Math.min(1.0F, t * 5.0F + 0.3F);
        }
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, widths, colors, alphas);
    }

    /// With the body hidden: sparks skittering outward over the floor.
    private static void skitter(SustainFrame f, Vec3 at, double floor, float scale,
                                float clock, int id, float ending, float life) {
        for (int s = 0; s < 3; s++) {
            float turn = (clock + s * 2.3F) / SPARK_LIFE;
            int cycle = Mth.floor(turn);
            float t = (turn - cycle) * SPARK_LIFE;
            if (SustainKit.hash(id + s, cycle, 159) < 0.3F + 0.5F * ending) continue;

            double a = SustainKit.hash(id + s, cycle, 160) * Math.PI * 2.0D;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            Vec3 from = new Vec3(at.x + dx * 0.45D, floor + 0.04D, at.z + dz * 0.45D);
            Vec3 head = flight(from, dx, dz, 0.12D * scale, 0.06D, 0.012D, t);
            Vec3 tail = flight(from, dx, dz, 0.12D * scale, 0.06D, 0.012D, Math.max(0.0F, t - 2.5F));
            /* Kept just above the floor. */
            Vec3[] streak = {new Vec3(tail.x, Math.max(floor + 0.03D, tail.y), tail.z),
                    new Vec3(head.x, Math.max(floor + 0.03D, head.y), head.z)};
            stroke(f, streak, 0.05F * scale, 0.13F * scale, WHITE_HOT, GOLD,
                    life * (1.0F - t / SPARK_LIFE));
        }
    }

    /// The point a fraction of the way along a path, by node index.
    private static Vec3 along(Vec3[] pts, float s) {
        // The fraction is clamped and mapped onto node index, not arc length, so uneven segments
        // move the point at uneven speed; for example 0.5 on a 4-node pin lands halfway along the
        // middle segment.
        float k = Mth.clamp(s, 0.0F, 1.0F) * (pts.length - 1);
        // Capped at length - 2 so s = 1 lerps fully along the last segment instead of reading past
        // the end; paths need at least two points.
        int i = Math.min(pts.length - 2, (int) k);
        return pts[i].lerp(pts[i + 1], k - i);
    }

    //
    //  Stroke — the line look every form is made of.
    //

    /// A stroke: a wide dim glow ribbon under a narrow bright core ribbon.
    private static void stroke(SustainFrame f, Vec3[] pts, float widthStart, float widthEnd,
                               int core, int glow, float alpha) {
        // Below this threshold both ribbons are skipped, so callers may pass faded alphas without
        // checking first.
        if (alpha < 0.02F) return;
        // The glow goes first, 2.6 times as wide at 30% alpha, so the core is laid over it.
        FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), pts,
                widthStart * 2.6F, widthEnd * 2.6F, glow, glow, alpha * 0.3F, alpha * 0.3F);
        FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), pts,
                widthStart, widthEnd, core, core, alpha, alpha);
    }

    //
    //  Jagged — a chord split into `joints` pieces, each inner point pushed
    //  off by hashed noise, strongest mid-chord. The same id and beat always
    //  give the same shape; `flat` keeps the height on the chord.
    //

    private static Vec3[] jagged(Vec3 from, Vec3 to, int joints, double jag, int id, int beat, boolean flat) {
        // Returns joints + 1 points with the ends exactly on from and to, so callers may index up
        // to joints; the noise envelope is 1 at the middle and 0.5 at the ends before doubling, so
        // the largest offset is jag either way of the chord.
        Vec3[] pts = new Vec3[joints + 1];
        pts[0] = from;
        for (int i = 1; i < joints; i++) {
            double t = i / (double) joints;
            double kick = jag * (1.0D - 0.5D * Math.abs(t * 2.0D - 1.0D)) * 2.0D;
            // The 37 stride keeps neighbouring ids from sharing pieces while joints stay under 37;
            // a larger joint count would reuse another id's noise.
            int piece = id * 37 + i;
            pts[i] = new Vec3(
                    from.x + (to.x - from.x) * t + (SustainKit.hash(piece, beat, 1) - 0.5D) * kick,
                    from.y + (to.y - from.y) * t + (flat ? 0.0D : (SustainKit.hash(piece, beat, 2) - 0.5D) * kick),
                    from.z + (to.z - from.z) * t + (SustainKit.hash(piece, beat, 3) - 0.5D) * kick);
        }
        // Set outside the loop so the last point is exact even when joints is 1, which gives just
        // the two ends.
        pts[joints] = to;
        return pts;
    }
}
