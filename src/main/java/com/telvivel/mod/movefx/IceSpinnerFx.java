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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ice Spinner. The user spins on two pale blades over a frozen rink,
 * glides toward the target throwing ice chips, strikes it, and then a
 * frost cut spreads outward from the impact point across the ground,
 * leaving bare floor behind it.
 */
final class IceSpinnerFx extends AbstractMoveFx {
    // Palette.
    private static final int PALE_CYAN = 0xFF9FE8FF;   // blades / shards
    private static final int WHITE_SHAVE = 0xFFF4FCFF; // hot spray core
    private static final int DEEP_BLUE = 0xFF2F6E96;   // shard roots
    private static final int WET_ICE = 0xFF1E4257;     // crack interiors
    private static final int WET_DARK = 0xFF0D1E29;    // crack rims
    private static final int BARE_GROUND = 0xFF3A332A; // exposed floor

    // Phase thresholds (fraction of the duration).
    private static final float RINK_END = 0.28f;
    private static final float STRIKE_AT = 0.52f;
    private static final float STRIKE_END = 0.68f;

    // Spin rates in radians per tick.
    private static final double SPIN_RINK = 0.30;   // wind-up on the rink
    private static final double SPIN_GLIDE = 0.48;  // glide toward the target
    private static final double SPIN_WHIP = 1.05;   // strike whip

    private static final int SCORE_POINTS = 16; // pale skate score per blade
    private static final int RING_SHARDS = 16;  // impact shard burst
    private static final int MAX_CHIPS = 26;    // glide ice-chip cap
    private static final int CHIP_LIFE = 22;    // ticks a chip flies/sticks
    private static final int SCOUR_RINGS = 5;   // impact cut radial rings
    private static final int SCOUR_SPOKES = 14; // cut arc segments
    private static final int PLATE_LIFE = 8;    // ticks one plate matures

    // How much faster than the crack front the plate layout spreads.
    private static final double GROW_LEAD = 2.4;

    private static final int HANDOFF = 3; // ticks the rink eases into the cut

    // Freeze wrap.
    private static final double[] WRAP_HEIGHTS = {0.25, 0.5, 0.75};
    private static final int WRAP_POINTS = 8;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    // Pale skate scores: recent blade-tip positions, newest first.
    private final Deque<Vec3> scoreL = new ArrayDeque<>();
    private final Deque<Vec3> scoreR = new ArrayDeque<>();

    // Glide ice chips: tick-stepped gravity flecks spun off the blades.
    private static final class Chip {
        Vec3 pos, prev, vel, lean;
        float size;
        int age;
        boolean down;
    }

    private final List<Chip> chips = new ArrayList<>();

    // The cut: angular plates laid out once when the cut starts.
    private static final class Plate {
        double a0, a1, r0, r1, dist;
    }

    private final List<Plate> plates = new ArrayList<>();

    private double spin;           // accumulated body spin
    private double spinRate = SPIN_RINK;
    private float rink;            // 0..1 pale rink/score visibility
    private float flat;            // 0..1 impact shard flash
    private float scour;           // 0..1 the cut is alive
    private boolean frozen;
    private boolean gliding;
    private boolean struck;
    private boolean scouring;
    private int scourTick;
    private double scourReach;
    private double scourSpeed = 2.6;
    private double floorY;
    private Vec3 scourAt = Vec3.ZERO;
    private Vec3 struckAt = Vec3.ZERO;

    IceSpinnerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float baseScale, int duration) {
        super(source, target, targetFallback, baseScale, duration);
        this.user = user;
        // Initial floor height until the body is read on the first tick.
        this.floorY = targetFallback.y;
    }

    // ---------------------------------------------------------------- geom

    private float phase() {
        return Math.min(1f, (float) age / (float) duration);
    }

    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private double bulk() {
        // Floors the size at 0.8 so very small bodies still get blades, rings and plates of a
        // visible size.
        return Math.max(0.8, body().getSize());
    }

    /** The feet point at the bottom of the body, swung out toward the aim
     * during the glide. */
    private Vec3 skates() {
        AABB b = body();
        Vec3 at = new Vec3(b.getCenter().x, b.minY + 0.04, b.getCenter().z);
        float p = phase();
        if (p > RINK_END && p < STRIKE_AT) {
            // k runs 0 to 1 across the glide, so sin(k·π) pushes the feet out along the aim and
            // brings them back: zero at both ends and 1.2 × bulk at the midpoint.
            double k = (p - RINK_END) / (STRIKE_AT - RINK_END);
            at = at.add(aroundAim(0).scale(Math.sin(k * Math.PI) * bulk() * 1.2));
        }
        return at;
    }

    private float rinkRadius() {
        return (float) (bulk() * 1.55) * rink;
    }

    private static Vec3 turned(double a) {
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    private double spinAt(float t) {
        // Interpolate within the tick (age advances by 1 per tick) so the
        // motion is continuous at any frame rate.
        return spin + spinRate * Math.max(0, Math.min(1, t - age));
    }

    private Vec3 footAt(int side, double turn) {
        return skates().add(turned(turn + (side < 0 ? 0 : Math.PI)).scale(bulk() * 0.34));
    }

    /** The rink center between the two feet, at skate height; falls back
     * to the skates point when neither foot is known. */
    private Vec3 rinkCenter() {
        Vec3 l = liveFoot(-1);
        Vec3 r = liveFoot(1);
        // Uses the midpoint when both feet are known, otherwise whichever foot is known. The
        // height is always taken from skates(), so the rink sits at skate level.
        Vec3 mid = l != null && r != null ? l.add(r).scale(0.5)
                : l != null ? l : r;
        if (mid == null) return skates();
        Vec3 base = skates();
        return new Vec3(mid.x, base.y, mid.z);
    }

    /** The live foot position when available, otherwise one derived from
     * the body and spin angle. */
    private Vec3 bladeFoot(int side, double turn) {
        Vec3 live = liveFoot(side);
        return live != null ? live : footAt(side, turn);
    }

    /** Blade direction: perpendicular to the spin angle, opposite per side. */
    private Vec3 bladeDir(int side, double turn) {
        return turned(turn + (side < 0 ? Math.PI / 2 : -Math.PI / 2));
    }

    private Vec3 bladeTip(int side, double turn) {
        return bladeFoot(side, turn).add(bladeDir(side, turn).scale(bulk() * 0.30));
    }

    private Vec3 bladeHeel(int side, double turn) {
        return bladeFoot(side, turn).subtract(bladeDir(side, turn).scale(bulk() * 0.24));
    }

    // ------------------------------------------------------------- events

    @Override
    protected void onTick() {
        float p = phase();
        // The floor follows the body only until the strike. After that it is frozen, so chips, the
        // cut and the scores keep a fixed ground level while the user moves.
        if (!struck) floorY = body().minY;
        spin += spinRate;

        if (p < RINK_END) {
            // The wind-up: build the rink, cut the pale score, shave a fine
            // mist off the blades.
            rink = Math.min(1f, rink + 0.10f);
            spinRate = SPIN_RINK;
            braceSelf(0.7f);
            if (!frozen) {
                frozen = true;
                swaySelf(3, Math.max(3f, duration * 0.045f));
                sound(skates(), SoundEvents.GLASS_PLACE, 0.75f, 1.2f);
                sound(skates(), SoundEvents.POWDER_SNOW_BREAK, 0.65f, 0.8f);
                sound(skates(), SoundEvents.PLAYER_HURT_FREEZE, 0.35f, 1.55f);
            }
            if (age % 3 == 0) {
                sound(skates(), SoundEvents.SNOW_BREAK, 0.35f, Math.min(2f, 1.1f + rink * 0.5f));
            }
            score();
            // A faint pale shave off the blades.
            for (int i = 0; i < 2; i++) {
                mote(bladeTip(rnd.nextBoolean() ? -1 : 1, spin).add(jitter(0.08)),
                        jitter(0.05).add(0, 0.04, 0), 10 + rnd.nextInt(6), 0.05f,
                        WHITE_SHAVE, PALE_CYAN, 0.010f, 0.94f);
            }
            // The wind-up returns early, so no chips, strike or cut can happen before RINK_END.
            return;
        }
        // Past the wind-up: the rink stays full until the cut starts, and
        // the user glides toward the target until the strike.
        if (!scouring) rink = 1f;
        if (!struck) {
            spinRate = SPIN_GLIDE;
            if (!gliding) {
                gliding = true;
                // Start of the glide.
                thrustSelf(0f);
                swaySelf(3, Math.max(3f, duration * 0.045f));
                sound(skates(), SoundEvents.BREEZE_WHIRL, 0.7f, 1.35f);
                sound(skates(), SoundEvents.GLASS_PLACE, 0.55f, 0.95f);
            }
            if (age % 2 == 0) {
                sound(skates(), SoundEvents.SNOW_BREAK, 0.3f, Math.min(2f, 1.25f + p));
            }
            score();
            // Glide ice chips flung off the spinning blades.
            for (int i = 0; i < 2 && chips.size() < MAX_CHIPS; i++) {
                int side = rnd.nextBoolean() ? -1 : 1;
                Chip c = new Chip();
                c.pos = bladeTip(side, spin);
                c.prev = c.pos;
                c.vel = bladeDir(side, spin).scale(-(0.10 + rnd.nextDouble() * 0.12))
                        .add(0, 0.10 + rnd.nextDouble() * 0.09, 0).add(jitter(0.05));
                c.lean = jitter(0.7).add(0, 1, 0).normalize();
                c.size = (float) (0.07 + rnd.nextDouble() * 0.06);
                chips.add(c);
            }
            for (int i = 0; i < 3; i++) {
                mote(bladeTip(rnd.nextBoolean() ? -1 : 1, spin),
                        dir.scale(-0.1).add(0, 0.08 + rnd.nextDouble() * 0.06, 0).add(jitter(0.07)),
                        12 + rnd.nextInt(8), 0.055f, WHITE_SHAVE, PALE_CYAN, 0.020f, 0.94f);
            }
        }

        // The strike at the impact point.
        if (p >= STRIKE_AT && !struck) {
            struck = true;
            flat = 1f;
            spinRate = SPIN_WHIP;
            struckAt = impactPoint;
            sound(impactPoint, SoundEvents.GLASS_BREAK, 1f, 0.8f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.9f);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 0.7f);
            traumaNear(0.7f, 32);
            strikeTarget(1.4f, React.SPIN);

            for (int i = 0; i < 30; i++) {
                Vec3 out = turned(rnd.nextDouble() * Math.PI * 2);
                mote(impactPoint.add(jitter(0.35)),
                        out.scale(0.24 + rnd.nextDouble() * 0.36).add(0, (rnd.nextDouble() - 0.4) * 0.1, 0),
                        16 + rnd.nextInt(12), 0.065f + rnd.nextFloat() * 0.04f,
                        rnd.nextInt(3) == 0 ? WHITE_SHAVE : PALE_CYAN, DEEP_BLUE, 0.016f, 0.95f);
            }
            // A ring of chips flung off the impact point.
            for (int i = 0; i < 8 && chips.size() < MAX_CHIPS; i++) {
                Vec3 out = turned(rnd.nextDouble() * Math.PI * 2);
                Chip c = new Chip();
                c.pos = impactPoint.add(jitter(0.2));
                c.prev = c.pos;
                c.vel = out.scale(0.20 + rnd.nextDouble() * 0.22).add(0, 0.06, 0);
                c.lean = jitter(0.7).add(0, 1, 0).normalize();
                c.size = (float) (0.09 + rnd.nextDouble() * 0.07);
                chips.add(c);
            }
        }

        // After the strike: the frost cut spreads outward over the floor
        // from the impact point.
        if (struck && p >= STRIKE_END) {
            if (!scouring) {
                scouring = true;
                scourTick = age;
                // Uses the floor height frozen at the strike, not the target's own height, so the
                // cut lies on the ground even if the impact point was in the air.
                scourAt = new Vec3(struckAt.x, floorY, struckAt.z);
                // The reach is at least 18 blocks, or seven times the target box size if that is
                // larger. The value is fixed once here because buildScour and scourSpeed both
                // depend on it.
                scourReach = Math.max(18.0, targetBox.getSize() * 7.0);
                buildScour();
                stompSelf(0f);
                // GENERIC_EXPLODE is a holder, so its value is unwrapped to get the sound event.
                sound(scourAt, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.45f);
                sound(scourAt, SoundEvents.GLASS_BREAK, 1f, 0.6f);
                sound(scourAt, SoundEvents.STONE_BREAK, 0.9f, 0.5f);
                traumaNear(0.4f, 36);
            }
            scour = Math.min(1f, scour + 0.085f);
            // The rink fades out while the cut takes over.
            rink = Math.max(0f, rink - 0.12f);
            double front = frontRadius(age);
            if (age % 2 == 0) {
                sound(scourAt, SoundEvents.GLASS_BREAK, 0.35f, Math.min(2f, 0.75f + (float) (front / Math.max(1, scourReach)) * 1.1f));
            }
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = scourAt.add(turned(a).scale(front));
                mote(at.add(0, 0.1, 0), turned(a).scale(0.10).add(0, 0.14 + rnd.nextDouble() * 0.10, 0),
                        14 + rnd.nextInt(10), 0.060f, WHITE_SHAVE, PALE_CYAN, 0.024f, 0.95f);
                if ((i & 1) == 0) {
                    puff(at.add(0, 0.05, 0), new Vec3(0, 0.04, 0), 24 + rnd.nextInt(10), 0.34f, 0.045f, WET_ICE, 0.22f);
                }
            }
        }

        advanceChips();
        // The flash decays by 14% each tick, so the shard flash stops drawing after about 23
        // ticks, once it falls below 0.03.
        flat *= 0.86f;
    }

    private void score() {
        scoreL.addFirst(bladeTip(-1, spin));
        scoreR.addFirst(bladeTip(1, spin));
        while (scoreL.size() > SCORE_POINTS) scoreL.removeLast();
        while (scoreR.size() > SCORE_POINTS) scoreR.removeLast();
    }

    private double frontRadius(float t) {
        // Clamped to [0, scourReach], so ticks before the cut start give 0 and the front stops
        // growing at the reach.
        return Math.min(scourReach, Math.max(0, (t - scourTick) * scourSpeed));
    }

    /** How far plates are drawn: runs ahead of the crack front, starting
     * from the current rink radius. */
    private double growRadius(float t) {
        // Runs GROW_LEAD times as fast as the front and starts at the current rink radius, so wet
        // plates are laid out ahead of the cracks and start from the rink edge.
        return Math.max(0, (t - scourTick) * scourSpeed * GROW_LEAD) + rinkRadius();
    }

    // ----------------------------------------------------------- the cut

    private void buildScour() {
        double inner = bulk() * 0.5;
        // The rings are spaced evenly from half the bulk out to the reach. Each ring fills 86% of
        // its step, leaving a gap between rings.
        double step = (scourReach - inner) / SCOUR_RINGS;
        // Front speed chosen so the crack reaches scourReach within the
        // remaining part of the move.
        scourSpeed = scourReach / Math.max(1, duration * 0.32f - 8f - 2f);
        for (int r = 0; r < SCOUR_RINGS; r++) {
            double r0 = inner + step * r;
            double r1 = r0 + step * 0.86;
            for (int s = 0; s < SCOUR_SPOKES; s++) {
                Plate pl = new Plate();
                // An inset of 0.04 radians on each side leaves a seam between neighbouring spokes.
                pl.a0 = s * (Math.PI * 2 / SCOUR_SPOKES) + 0.04;
                pl.a1 = pl.a0 + Math.PI * 2 / SCOUR_SPOKES - 0.08;
                pl.r0 = r0;
                pl.r1 = r1;
                pl.dist = (r0 + r1) * 0.5;
                plates.add(pl);
            }
        }
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            // prev is saved before the move so renderDark can interpolate between the last two
            // tick positions.
            c.prev = c.pos;
            if (!c.down) {
                c.vel = c.vel.add(0, -0.032, 0).scale(0.97);
                c.pos = c.pos.add(c.vel);
                // A chip lands a quarter of its size above the floor, stops moving and lies flat
                // along its last horizontal heading. A chip that fell straight down has no
                // heading, so it uses the spin angle instead.
                if (c.pos.y <= floorY + c.size * 0.25) {
                    c.pos = new Vec3(c.pos.x, floorY + c.size * 0.25, c.pos.z);
                    c.down = true;
                    Vec3 flat = new Vec3(c.vel.x, 0, c.vel.z);
                    c.lean = flat.lengthSqr() < 1e-6
                            ? turned(spin).add(0, 0.1, 0).normalize()
                            : flat.normalize().add(0, 0.1, 0).normalize();
                }
            }
            // A chip is removed after CHIP_LIFE ticks whether or not it has landed.
            if (++c.age >= CHIP_LIFE) it.remove();
        }
    }

    // ----------------------------------------------------------- the rig

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double turn = spinAt(t);

        // The rink: a pale ring plus frost spokes under the feet.
        if (rink > 0.05f) {
            Vec3 pad = new Vec3(rinkCenter().x, floorY + 0.05, rinkCenter().z);
            float r = rinkRadius();
            FxGeometry.ring(b, cam, pad.x, pad.y, pad.z, r, r * 0.12f, PALE_CYAN, 0.65f * rink * fade, 26);
            for (int i = 0; i < 5; i++) {
                double a = turn * 0.2 + i * 1.257;
                Vec3[] pts = new Vec3[5];
                for (int j = 0; j < 5; j++) {
                    double k = j / 4.0;
                    Vec3 out = turned(a + k * 0.35 + Math.sin(i * 2.7 + k * 4.1) * 0.12).scale(r * (0.15 + 0.8 * k));
                    pts[j] = new Vec3(pad.x + out.x, pad.y, pad.z + out.z);
                }
                FxGeometry.ribbon(b, cam, camLeft, camUp, pts, r * 0.05f, r * 0.012f,
                        WHITE_SHAVE, PALE_CYAN, 0.40f * rink * fade, 0f);
            }
        }

        // The freeze wrap: partial rings around the body at several heights.
        if (rink > 0.05f) {
            AABB box = body();
            Vec3 c = box.getCenter();
            for (double h : WRAP_HEIGHTS) {
                Vec3[] pts = new Vec3[WRAP_POINTS];
                double y = box.minY + box.getYsize() * h;
                for (int i = 0; i < WRAP_POINTS; i++) {
                    Vec3 out = turned(turn - 2.2 + i * 0.314)
                            .scale(bulk() * 0.75);
                    pts[i] = new Vec3(c.x + out.x, y, c.z + out.z);
                }
                FxGeometry.ribbon(b, cam, camLeft, camUp, pts, (float) bulk() * 0.11f,
                        (float) bulk() * 0.02f, WHITE_SHAVE, PALE_CYAN, 0.70f * rink * fade, 0f);
            }
        }

        // The pale skate scores: traced arcs through the blade history.
        drawScore(b, cam, camLeft, camUp, scoreL);
        drawScore(b, cam, camLeft, camUp, scoreR);

        // The blades themselves while the rink is visible.
        if (rink > 0.05f) {
            for (int side = -1; side <= 1; side += 2) {
                FxGeometry.segment(b, cam, camLeft, camUp,
                        bladeHeel(side, turn).add(0, 0.015, 0),
                        bladeTip(side, turn).add(0, 0.015, 0),
                        (float) bulk() * 0.03f, WHITE_SHAVE, 0.85f * fade);
            }
        }

        // The impact shard flash, fanning out of the contact point.
        if (flat > 0.03f) {
            float open = 1f - flat;
            // The flash hub is raised to at least 0.3 above the floor so it is not buried in the
            // ground.
            Vec3 hub = new Vec3(struckAt.x, Math.max(struckAt.y, floorY + 0.3), struckAt.z);
            for (int i = 0; i < RING_SHARDS; i++) {
                double a = i * (Math.PI * 2 / RING_SHARDS) + turn * 0.5;
                Vec3 out = turned(a);
                float reach = (float) bulk() * (1f + open * 2.6f);
                Vec3 base = hub.add(out.scale(reach * 0.55));
                Vec3 tip = base.add(out.scale((float) bulk() * (0.55)));
                FxGeometry.shard(b, cam, base, tip, (float) bulk() * 0.07f,
                        PALE_CYAN, WHITE_SHAVE, 0.8f * flat * fade);
            }
            MoveFxDraw.camRing(b, cam, camLeft, camUp, hub, (float) bulk() * (0.9f + open * 2.2f),
                    (float) bulk() * (0.10f), WHITE_SHAVE, 0.5f * flat * fade, 24);
            FxGeometry.ring(b, cam, hub.x, floorY + 0.06, hub.z, (float) bulk() * (1.1f + open * 3.0f),
                    (float) bulk() * 0.26f, PALE_CYAN, 0.5f * flat * fade, 28);
        }

        // The live crack front: a bright leading ring plus a fainter inner ring.
        if (scouring && scour > 0.02f) {
            double front = frontRadius(t);
            if (front > 0.2) {
                FxGeometry.ring(b, cam, scourAt.x, scourAt.y + 0.07, scourAt.z, (float) front,
                        (float) Math.max(0.35, bulk() * 0.45), WHITE_SHAVE, 0.7f * fade, 40);
                FxGeometry.ring(b, cam, scourAt.x, scourAt.y + 0.05, scourAt.z, (float) front * 0.86f,
                        (float) Math.max(0.2, bulk() * 0.25), PALE_CYAN, 0.35f * fade, 36);
            }
        }
    }

    private void drawScore(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, Deque<Vec3> line) {
        if (line.size() < 2 || rink <= 0.05f) {
            return;
        }
        Vec3[] pts = new Vec3[line.size()];
        int i = 0;
        for (Vec3 p : line) pts[i++] = new Vec3(p.x, floorY + 0.06, p.z);
        FxGeometry.ribbon(b, cam, camLeft, camUp, pts, (float) bulk() * 0.09f,
                (float) bulk() * 0.02f, WHITE_SHAVE, PALE_CYAN, 0.65f * rink * fade, 0f);
    }

    @Override
    protected void renderDark(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double turn = spinAt(t);

        // The dark rink disc and blade shards while the rink is visible.
        if (rink > 0.05f) {
            Vec3 pad = new Vec3(rinkCenter().x, floorY + 0.03, rinkCenter().z);
            FxGeometry.disc(b, cam, pad, UP, rinkRadius(), 22, WET_DARK, WET_ICE, 0.72f * fade, 0.3f * fade);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 heel = bladeHeel(side, turn).add(0, 0.03, 0);
                Vec3 toe = bladeTip(side, turn).add(0, 0.03, 0);
                FxGeometry.shard(b, cam, heel, toe, (float) bulk() * 0.055f, WET_ICE, PALE_CYAN, 0.9f * fade);
                FxGeometry.shard(b, cam, toe, heel, (float) bulk() * 0.045f, WET_ICE, DEEP_BLUE, 0.9f * fade);
            }
        }

        if (scouring) {
            double front = frontRadius(t);
            double grow = growRadius(t);
            // Over the first ticks of the cut, the rink's disc widens out to
            // the cut's plate edge while fading away.
            float hand = Math.max(0, (t - scourTick) / HANDOFF);
            if (hand < 1f) {
                double r = rinkRadius() + (grow - rinkRadius()) * hand;
                FxGeometry.disc(b, cam, new Vec3(scourAt.x, floorY + 0.035, scourAt.z), UP,
                        (float) r, 26, WET_DARK, WET_ICE, 0.72f * (1f - hand) * fade, 0.3f * (1f - hand) * fade);
            }
            // A small bare patch right at the impact point.
            FxGeometry.disc(b, cam, new Vec3(scourAt.x, floorY + 0.02, scourAt.z), UP,
                    (float) (bulk() * 0.52), 14, BARE_GROUND, WET_DARK, 0.50f * fade, 0.34f * fade);
            // The cut as plates: wet ice ahead of the front, then a raised
            // plate that falls away over bare floor once the front passes.
            for (Plate pl : plates) {
                // Plates beyond the laid-out edge are not drawn yet.
                if (pl.r0 > grow) continue;
                // Plates are sorted against the front by their mid radius, so a plate flips from
                // wet ice to falling as soon as the front covers half of it.
                if (pl.dist > front) {
                    // Not yet reached by the front: flat wet ice, clipped to
                    // the laid-out edge.
                    quad(b, cam, pl, Math.min(pl.r1, grow), floorY + 0.04, 0, WET_DARK, WET_ICE, 0.68f * fade);
                    continue;
                }
                // A plate's own clock starts when the front reaches its mid radius (dist /
                // scourSpeed ticks after scourTick), and PLATE_LIFE ticks later life hits 1. With
                // scourSpeed 1.0 and dist 6, a plate starts at scourTick + 6 and finishes at
                // scourTick + 14.
                float life = (t - (scourTick + (float) (pl.dist / scourSpeed))) / PLATE_LIFE;
                if (life < 0) life = 0;
                // Bare floor fades in over the first third of a plate's life, holds until life 1,
                // then fades 0.3 per unit of life after that, so it is gone by life about 4.3.
                float bare = 0.45f * Math.min(1f, life * 3f) * Math.max(0f, 1f - (life - 1f) * 0.3f) * fade;
                if (bare > 0.02f) {
                    quad(b, cam, pl, pl.r1, floorY + 0.02, 0, BARE_GROUND, WET_DARK, bare);
                }
                if (life < 1f) {
                    // The plate tips up and settles back as one half sine wave: 0 at life 0, peak
                    // lift 1.05 at life 0.5, back to 0 at life 1. Past that point only the bare
                    // floor is drawn.
                    double tip = Math.sin(life * Math.PI) * 1.05;
                    quad(b, cam, pl, pl.r1, floorY + 0.05 + tip * 0.22, tip, WET_ICE, WET_DARK, 0.75f * (1f - life) * fade);
                }
            }
        }

        // Ice chips, interpolated between ticks.
        double sub = Math.max(0, Math.min(1, t - age));
        for (Chip c : chips) {
            float left = 1f - c.age / (float) CHIP_LIFE;
            if (left <= 0) continue;
            Vec3 at = c.prev.lerp(c.pos, sub);
            FxGeometry.shard(b, cam, at, at.add(c.lean.scale(c.size * 1.8)),
                    c.size * 0.5f, WET_ICE, PALE_CYAN, 0.8f * left * fade);
        }
    }

    /** One cut plate: a quad from the plate's inner radius to {@code outer},
     * with the outer edge raised by {@code lift}. */
    private void quad(VertexConsumer b, Vec3 cam, Plate pl, double outer, double y, double lift,
                      int inColor, int outColor, float alpha) {
        // Nothing is drawn when the clipped outer edge does not reach past the inner edge, which
        // happens when grow has only just passed r0.
        if (outer <= pl.r0) return;
        Vec3 c = new Vec3(scourAt.x, 0, scourAt.z);
        Vec3 i0 = c.add(turned(pl.a0).scale(pl.r0)).add(0, y, 0);
        Vec3 i1 = c.add(turned(pl.a1).scale(pl.r0)).add(0, y, 0);
        Vec3 o0 = c.add(turned(pl.a0).scale(outer)).add(0, y + lift, 0);
        Vec3 o1 = c.add(turned(pl.a1).scale(outer)).add(0, y + lift, 0);
        FxGeometry.quadShaded(b, cam,
                i0.x, i0.y, i0.z, inColor, alpha, i1.x, i1.y, i1.z, inColor, alpha,
                o1.x, o1.y, o1.z, outColor, alpha * 0.85f, o0.x, o0.y, o0.z, outColor, alpha * 0.85f);
    }
}
