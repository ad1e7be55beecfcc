package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Dragon Breath. The caster's throat swells, then a rolling line of
 * billowing clouds wells from the mouth and flows toward the foe. Each
 * cloud is a {@link FxGeometry#sphereBand} with two bright belts spinning
 * about it, and neighbouring clouds are linked into one continuous gout.
 *
 * <p>On arrival the breath strikes the foe: clouds close to its body curl
 * away from it, a dome of breath wraps the foe, and an impact burst of
 * lobes, rings and a star flash spreads from the impact point before the
 * breath slows and disperses.
 */
final class DragonBreathFx extends AbstractMoveFx {

    private static final int VENOM = 0xFF8FDE63;
    private static final int VIOLET = 0xFF7B3FD4;       // the breath's color
    private static final int DEEP_VIOLET = 0xFF3A1670;
    private static final int GOLD = 0xFFFFD45C;
    private static final int WHITE = 0xFFF4FFE6;
    private static final int MURK = 0xFF231038;         // the residue lingering in the fog

    private static final float FILL_END = 0.30f;        // swell + spit
    private static final float GOUT_END = 0.65f;        // the gout uncoils
    private static final float WASH_END = 0.83f;        // the breath reads the body
    private static final int MAX_BILLOWS = 20;          // a rolling line, not a spray
    private static final int BILLOWS_PER_TICK = 1;      // bursts emit double
    private static final int BILLOW_BURST_TICKS = 6;

    private static final int BILLOW_SIDES = 9;
    private static final int BILLOW_RINGS = 2;
    private static final int BELT_SIDES = 10;
    private static final float BELT_LAT = 0.26f;
    private static final float POLE = 1.5708f;
    private static final int EARTH_BOLTS = 4;
    private static final int EARTH_LOBES = 7;           // lobes pushed out around the impact

    private static final class Billow {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double rollA, rollB;   // belt axis angles — two perpendicular bright bands
        double spinA, spinB;
        float radius;
        float grow;
        int age;
        int life;
        boolean curling;
    }

    private final List<Billow> gout = new ArrayList<>();

    private final int fillEnd = beat(FILL_END);
    private final int goutEnd = beat(GOUT_END);
    private final int washEnd = beat(WASH_END);

    private float throat;
    private float shell;
    private float earth;

    private boolean roared;
    private boolean breathing;
    private boolean earthed;
    private boolean emptied;

    DragonBreathFx(Vec3 origin, Entity target, Vec3 cachedTarget, float scale, int chargeTicks) {
        super(origin, target, cachedTarget, scale, chargeTicks);
    }

    /**
     * Turns a fraction of the move's duration into a tick count, never below 2. With duration 40,
     * FILL_END gives round(12.0) = 12 ticks.
     */
    private int beat(float f) {
        return Math.max(2, Math.round(duration * f));
    }

    private Vec3 lips() {
        // The lips sit just ahead of the mouth, 0.25 to 0.45 units along the aim, scaled by the
        // foe's width.
        return mouth().add(dir.scale(Math.min(0.45, Math.max(0.25, targetBox.getXsize() * 0.12))));
    }

    private double head() {
        return Math.max(0.45, Math.min(1.1, targetBox.getSize() * 0.35));
    }

    private double gas() {
        return Math.max(0.4, targetBox.getSize() * 0.38);
    }

    /**
     * The lowest floor the gout may roll on away from the foe: the lower
     * of the foe's feet and a ledge just below the caster.
     */
    private double floorY() {
        // Takes the lower of the foe's feet and a point 1.2 below the caster, so the gout can
        // follow ground that slopes away.
        return Math.min(targetBox.minY, source.y - 1.2);
    }

    /**
     * Lifts a cloud so it never sinks below the floor: the foe's feet when
     * close to it, the lower floor when far away.
     */
    private Vec3 clearFloor(Vec3 at, double r) {
        // Within three box widths of the foe, clouds rest on its feet. Farther away they may sink
        // to the lower floor from floorY. Both compare squared distances, so no square root is
        // taken.
        double floor = at.distanceToSqr(targetCenter) > Math.pow(targetBox.getXsize() * 3.0, 2.0)
                ? floorY() + r * 0.6 : targetBox.minY + r * 0.6;
        // A cloud is only ever lifted, never pushed down. The returned vector is unchanged when
        // the cloud is already above the floor.
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    // ===================================================================
    // Phases
    // ===================================================================

    @Override
    protected void onTick() {
        // The impact burst decays by 10% each tick. wash sets it back to 1 only once, so the burst
        // fades out on its own.
        earth *= 0.90f;

        // The phases test ages with <=, so a boundary tick belongs to the earlier phase. Between
        // goutEnd and washEnd, clouds are still emitted while the impact runs.
        if (age <= fillEnd) {
            fill();
        } else if (age <= goutEnd) {
            breatheOut();
        } else if (age <= washEnd) {
            breatheOut();
            wash();
        } else {
            disperse();
        }
        // Clouds are advanced every tick, in every phase, after the phase logic. This means
        // velocity changes from wash and disperse take effect on the same tick.
        advanceBillows();
    }

    /** Swell — the throat fills, the spit gathers at the lips. */
    private void fill() {
        // The throat fills at 1.6 / fillEnd per tick, so it reaches 1 partway through the fill
        // phase and then stays clamped at 1.
        throat = Math.min(1f, throat + 1.6f / fillEnd);
        gatherSelf(0.75f);
        if (!roared) {
            roared = true;
            sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.70f, 0.72f);
        }
        if (age % 4 == 0) {
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.60f + throat * 0.40f);
        }
        Vec3 mouth = lips();
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2D)
                    .scale((1.20 - throat * 0.8) * scale);
            mote(mouth.add(out), out.normalize().scale(-0.09), 8, 0.05f * scale,
                    rnd.nextBoolean() ? VENOM : GOLD, VIOLET, 0f, 0.95f);
        }
    }

    /**
     * Uncoil — clouds well from the lips and roll toward the foe with a
     * slight sideways wag, up to a fixed number of clouds at once.
     */
    private void breatheOut() {
        // While breathing out, the throat shrinks by 6% per tick but never falls below 0.25, so
        // the neck stays visible.
        throat = Math.max(0.25f, throat * 0.94f);
        braceSelf(0.8f);
        if (!breathing) {
            breathing = true;
            sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.90f, 0.55f);
            sound(source, SoundEvents.BREEZE_SHOOT, 0.90f, 0.55f);
        }
        if (age % 6 == 0) {
            sound(lips(), SoundEvents.WIND_CHARGE_THROW, 0.45f, 1.0f + rnd.nextFloat() * 0.2f);
        }
        double gasLen = Math.max(1.2, surfaceDist);
        double billowSize = gas();
        // For the first BILLOW_BURST_TICKS ticks of the gout, twice as many clouds are emitted, so
        // the line fills quickly before settling to one per tick.
        int perTick = age - fillEnd < BILLOW_BURST_TICKS ? BILLOWS_PER_TICK * 2 : BILLOWS_PER_TICK;
        // MAX_BILLOWS caps the live clouds. Once the cap is reached, new clouds appear only after
        // advanceBillows removes old ones.
        for (int i = 0; i < perTick && gout.size() < MAX_BILLOWS; i++) {
            Billow b = new Billow();
            b.pos = lips().add(jitter(0.10 * scale));
            b.prev = b.pos;
            double wag = Math.sin(age * 0.55) * 0.10;
            // The speed is chosen so a cloud covers gasLen over the gout phase. The divisor is at
            // least 6 ticks, so a short phase cannot launch clouds too fast. For example, gasLen 3
            // over 10 ticks gives 0.3 per tick.
            b.vel = dir.scale(gasLen / Math.max(6, goutEnd - fillEnd))
                    .add(aroundAim(0).scale(wag))
                    .add(0, -0.012, 0);
            b.radius = (float) (billowSize * (0.85 + rnd.nextDouble() * 0.35));
            b.grow = (float) (billowSize * 0.10);
            b.rollA = rnd.nextDouble() * Math.PI * 2D;
            b.rollB = rnd.nextDouble() * Math.PI * 2D;
            b.spinA = 0.22 + rnd.nextDouble() * 0.12;
            b.spinB = -(0.16 + rnd.nextDouble() * 0.12);
            // Clouds live at least until the wash phase ends plus 10 ticks, and never fewer than
            // 12 ticks. This lets them reach the foe and curl before they are dropped.
            b.life = Math.max(12, washEnd - fillEnd + 10);
            gout.add(b);
        }
        // murky smoke puffing from the lips
        for (int i = 0; i < 2; i++) {
            puff(lips().add(jitter(0.25)), dir.scale(0.08).add(jitter(0.03)),
                    16 + rnd.nextInt(8), 0.28f, 0.035f, MURK, 0.26f);
        }
    }

    /** Impact — the breath strikes the foe and clouds near it curl away from its body. */
    private void wash() {
        shell = Math.min(1f, shell + 0.22f);
        pressTarget(0.55f);
        if (!earthed) {
            earthed = true;
            earth = 1f;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.70f);
            sound(impactPoint, SoundEvents.RAVAGER_ROAR, 0.80f, 0.60f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.80f, 0.75f);
            traumaNear(0.70f, 30.0);
            strikeTarget(1.30f, React.CONVULSE);
            // a shower of motes flung from the impact
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2D).add(jitter(0.5)).normalize();
                mote(impactPoint, out.scale(0.18 + rnd.nextDouble() * 0.30).add(0, 0.10, 0),
                        14 + rnd.nextInt(12), 0.07f * scale, rnd.nextBoolean() ? WHITE : VENOM,
                        VIOLET, 0.020f, 0.94f);
            }
        }
        for (Billow b : gout) {
            // Each cloud is turned only once: already-curling clouds and clouds farther than 0.75
            // of the box size from the foe's centre are skipped.
            if (b.curling || b.pos.distanceToSqr(targetCenter) >= Math.pow(targetBox.getSize() * 0.75, 2.0)) {
                continue;
            }
            b.curling = true;
            Vec3 out = b.pos.subtract(targetCenter);
            // A cloud sitting exactly on the centre has no usable direction away from it, so it
            // falls back to the sideways aim axis instead of normalizing a zero vector.
            out = out.lengthSqr() > 1.0e-6 ? out.normalize() : aroundAim(0);
            b.vel = out.scale(0.10).add(0, 0.03, 0);
            b.grow = (float) (gas() * 0.16);
        }
        if (age % 3 == 0) {
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.70f);
            mote(onTargetBody(), jitter(0.03).add(0, 0.05, 0), 12, 0.05f * scale,
                    WHITE, VENOM, -0.004f, 0.95f);
        }
    }

    /** Thin — the breath slows, spreads out and disperses. */
    private void disperse() {
        shell = Math.max(0f, shell - 0.08f);
        if (!emptied) {
            emptied = true;
            swaySelf(1, 8f);
        }
        for (Billow b : gout) {
            // The same grow value is set again every tick. Each cloud therefore swells by a
            // constant amount per tick while its speed falls 10% per tick.
            b.grow = (float) (gas() * 0.22);
            b.vel = b.vel.scale(0.90);
        }
        if (age % 3 == 0) {
            mote(ground().add(jitter(targetBox.getXsize() * 0.6)).add(0, 0.08, 0), new Vec3(0, 0.03, 0),
                    14, 0.05f * scale, VENOM, GOLD, -0.003f, 0.96f);
        }
    }

    /**
     * An explicit iterator is used so that expired clouds can be removed while the list is being
     * walked.
     */
    private void advanceBillows() {
        Iterator<Billow> it = gout.iterator();
        while (it.hasNext()) {
            Billow b = it.next();
            // The position is saved before moving so that the renders can interpolate between the
            // last two ticks.
            b.prev = b.pos;
            b.pos = clearFloor(b.pos.add(b.vel), b.radius);
            b.radius += b.grow;
            b.rollA += b.spinA;
            b.rollB += b.spinB;
            b.age++;
            if (b.age >= b.life) {
                it.remove();
            }
        }
    }

    // ===================================================================
    // Renders
    // ===================================================================

    @Override
    protected void renderCore(VertexConsumer v, Vec3 cam, Vector3f left, Vector3f upv, float ft) {
        // This is the fraction of the current tick that has elapsed, clamped to 0..1. It is used
        // to blend each cloud from prev to pos.
        float age2 = Math.max(0f, Math.min(1f, ft - age));

        // ---- the swelling throat: a conic neck of breath filling the mouth
        if (throat > 0.03f && !dying) {
            Vec3 mouth = lips();
            double h = head();
            Vec3 base = source.subtract(dir.scale(0.55 * scale)).subtract(0, 0.45 * scale, 0);
            FxGeometry.cylinder(v, cam, base, mouth, (float) (h * 0.20 * throat),
                    (float) (h * 0.31 * throat), 7, DEEP_VIOLET, GOLD, 0.35f * throat * fade, 0.7f * throat * fade);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 flank = mouth.add(aroundAim(0).scale(side * h * 0.95)).add(0, -h * 0.15, 0);
                // The band runs from -POLE to POLE, about -π/2 to π/2, so it covers a full sphere
                // rather than a belt.
                FxGeometry.sphereBand(v, cam, flank, new Vec3(0, 1, 0), (float) (h * 0.55 * throat),
                        -POLE, POLE, 3, 10, VIOLET, VENOM, 0.30f * throat * fade, 0.48f * throat * fade);
            }
            FxGeometry.disc(v, cam, mouth, dir, (float) (h * 0.44 * throat), 10, GOLD, VENOM,
                    0.60f * throat * fade, 0f);
        }

        // ---- the gout: overlapping clouds, each with rolling bright belts,
        //      linked by tapering cylinders for a continuous rolling line
        Vec3 b0 = aroundAim(0);
        Vec3 b1 = aroundAim(Math.PI / 2D);
        Billow prevB = null;
        Vec3 prevAt = null;
        for (Billow b : gout) {
            Vec3 at = b.prev.lerp(b.pos, age2);
            float ageBi = (float) b.age / b.life;
            float fade = Math.max(0f, 1f - ageBi) * this.fade;
            // A nearly faded cloud is not drawn, but it still becomes the previous neighbour. The
            // next cloud's link therefore still starts from this cloud's position.
            if (fade <= 0.02f) {
                prevB = b;
                prevAt = at;
                continue;
            }
            // the cloud body: deep violet fading to violet
            FxGeometry.sphereBand(v, cam, at, new Vec3(0, 1, 0), b.radius,
                    -POLE, POLE, BILLOW_RINGS, BILLOW_SIDES, DEEP_VIOLET, VIOLET,
                    0.18f * fade, 0.26f * fade);
            // tumbling bright belts — two perpendicular turns of the cloud
            Vec3 rollAx = b0.scale(Math.cos(b.rollA)).add(b1.scale(Math.sin(b.rollA)));
            // The second belt axis turns in the vertical plane, while the first turns about the
            // aim. This keeps the two belts roughly crossed.
            Vec3 rollBx = new Vec3(0, 1, 0).scale(Math.cos(b.rollB)).add(b0.scale(Math.sin(b.rollB)));
            FxGeometry.sphereBand(v, cam, at, rollAx, b.radius * 1.04f, -BELT_LAT, BELT_LAT,
                    1, BELT_SIDES, VENOM, VIOLET, 0.45f * fade, 0.30f * fade);
            FxGeometry.sphereBand(v, cam, at, rollBx, b.radius * 1.02f, -BELT_LAT, BELT_LAT,
                    1, BELT_SIDES, VIOLET, VENOM, 0.38f * fade, 0.26f * fade);
            // roll of cloud between neighbors -> a continuous banked gout
            if (prevB != null && prevAt != null && !b.curling && !prevB.curling) {
                FxGeometry.cylinder(v, cam, prevAt, at, prevB.radius * 0.88f, b.radius * 0.88f, 7,
                        VIOLET, VENOM, 0.16f * fade, 0.16f * fade);
                // a bright gold seam along the underside of the gout
                FxGeometry.cylinder(v, cam, prevAt.subtract(0, prevB.radius * 0.55, 0),
                        at.subtract(0, b.radius * 0.55, 0), prevB.radius * 0.16f, b.radius * 0.16f, 6,
                        GOLD, WHITE, 0.70f * fade, 0.55f * fade);
            }
            prevB = b;
            prevAt = at;
        }

        // ---- the shell: a breath dome around the foe, bolts down to the
        //      ground and a pulsing ground ring
        if (shell > 0.03f && !dying) {
            float radius = (float) Math.max(0.7, targetBox.getSize() * 0.62);
            FxGeometry.sphereBand(v, cam, targetCenter, new Vec3(0, 1, 0), radius * (0.9f + 0.15f * shell),
                    -POLE, POLE, 3, 10, DEEP_VIOLET, VENOM, 0.20f * shell * fade, 0.32f * shell * fade);
            FxGeometry.disc(v, cam, impactPoint.subtract(dir.scale(0.05)), dir, radius * 0.55f * shell,
                    12, GOLD, VENOM, 0.45f * shell * fade, 0f);
            // bolts arcing from the body down to the ground around it
            Vec3 u = ground();
            for (int i = 0; i < EARTH_BOLTS; i++) {
                double ang = ft * 0.16 + i * Math.PI / 2D;
                Vec3 side = targetCenter.add(new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(radius * 0.55))
                        .add(0, radius * 0.25, 0);
                Vec3 foot = u.add(new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(radius * 0.95)).add(0, 0.05, 0);
                // The seed changes with the whole-tick part of ft and with the bolt index. Each
                // bolt therefore keeps its shape within a tick and reshapes on the next.
                FxGeometry.bolt(v, cam, left, upv, side, foot, 4411 + i * 97L + (long) ft, 0.07f * scale,
                        i % 2 == 0 ? WHITE : VENOM, 0.55f * shell * fade, 6);
            }
            FxGeometry.ring(v, cam, u.x, u.y + 0.05, u.z, radius * (1f + 0.35f * (float) Math.sin(ft * 0.3)),
                    0.22f * scale, VENOM, 0.40f * shell * fade, 24);
        }

        // ---- the impact burst: lobes pushed out around the impact point,
        //      a bright core, expanding rings and a star flash
        if (earth > 0.04f) {
            // grow rises from 0 to 1 as earth decays, so the rings and lobes spread out while
            // their alpha falls.
            float grow = Math.max(0f, 1f - earth);
            float lobe = (float) Math.max(0.25, gas() * 0.40) * (0.60f + 0.40f * earth);
            double rim = gas() * (0.7 + 1.5 * grow);
            // lobes drift outward and rise as the burst fades
            for (int i = 0; i < EARTH_LOBES; i++) {
                // The step 0.8975979 is 2π/7, so the seven lobes sit evenly around a full turn,
                // and the ft term slowly rotates the whole ring.
                Vec3 out = aroundAim(0.8975979010256552 * i + ft * 0.05);
                Vec3 at = impactPoint.add(out.scale(rim)).add(0, 0.12 * grow, 0);
                FxGeometry.sphereBand(v, cam, at, new Vec3(0, 1, 0), lobe, -POLE, POLE, 1, 7,
                        DEEP_VIOLET, VIOLET, 0.20f * earth * fade, 0.28f * earth * fade);
                FxGeometry.sphereBand(v, cam, at, out, lobe * 1.05f, -0.26f, 0.26f, 1, 10,
                        VENOM, VIOLET, 0.50f * earth * fade, 0.30f * earth * fade);
            }
            // a bright core along the aim through the impact point
            FxGeometry.cylinder(v, cam, impactPoint.subtract(dir.scale(gas() * 0.55)),
                    impactPoint.add(dir.scale(gas() * (1.2 - earth * 0.5))),
                    (float) (gas() * 0.30 * earth), 0.02f, 8, GOLD, WHITE, 0.70f * earth * fade, 0f);
            // shockwave rings rolling out
            MoveFxDraw.camRing(v, cam, left, upv, impactPoint, (0.5f + grow * 2.4f) * scale,
                    0.20f * scale, VENOM, 0.55f * earth * fade, 26);
            MoveFxDraw.camRing(v, cam, left, upv, impactPoint, (0.3f + grow * 1.4f) * scale,
                    0.12f * scale, GOLD, 0.50f * earth * fade, 20);
            // star wisps hanging in the air
            FxGeometry.starBurst(v, cam, left, upv, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.30f * scale * earth, 0.09f * scale, 6, WHITE, GOLD, 0.28f * earth * fade, ft * 0.2f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer f, Vec3 cam, Vector3f left, Vector3f upv, float ft) {
        if (dying) {
            return;
        }
        float age2 = Math.max(0f, Math.min(1f, ft - age));
        // the breath's residue lingering in the fog
        for (Billow b : gout) {
            // Clouds in their last 15% of life leave no residue, so the dark pass thins out before
            // the clouds themselves vanish.
            float life = 1f - (float) b.age / b.life;
            if (life <= 0.15f) {
                continue;
            }
            Vec3 at = b.prev.lerp(b.pos, age2);
            FxGeometry.sphereBand(f, cam, at, new Vec3(0, 1, 0), b.radius * 0.5f,
                    -POLE, POLE, 2, 8, MURK, MURK,
                    0.26f * life * fade, 0.14f * life * fade);
        }
    }
}
