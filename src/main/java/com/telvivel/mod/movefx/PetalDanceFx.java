/*
 * Plays a timed petal-storm effect. The constructor seeds three rings of ten petals, and onTick
 * compares age against tick marks that beat() rescales to the real duration. Each phase's strikes,
 * sounds and motes fire once, guarded by the latches storming, burstDone, released and reeling and
 * the counter cutsDone. While petals are attached to a ring they have no stored position: both
 * onTick and renderCore compute it from the walk, scissor and axis curves at tick t. At release
 * each petal's position is stored, and advancePetals moves it every tick until it lands.
 */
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
 * Petal storm: three counter-rotating rings of petals unfurl around the caster, walk up onto the
 * target while it is struck three times, scissor shut into a burst, then scatter and settle on the floor.
 */
final class PetalDanceFx extends AbstractMoveFx {

    /**
     * Colour constants for motes, petal quads and discs; ROSE_DEEP shades petal bases and CREAM
     * their tips and crests.
     */
    private static final int ROSE = 0xFFE8266F;
    private static final int ROSE_DEEP = 0xFF7A1038;
    private static final int CREAM = 0xFFFFE6F2;

    /** Phase boundaries, in authored ticks: unfurl / storm / burst. */
    private static final int OPENING_END = 16;
    /**
     * Marks are in authored ticks and go through beat()/beatF(); with duration 29, beatScale is
     * 29/58 = 0.5, so STORM_END becomes tick 20.
     */
    private static final int STORM_END = 40;
    /**
     * Must ascend and lie inside the storm window (16..40): onTick fires strike i only once strike
     * i-1 is done (cutsDone == i).
     */
    private static final int[] CUT_TICK = {20, 28, 36}; // three strikes walked as it swirls
    private static final int SCISSOR_TICK = 40; // the point where the storm snaps closed
    /**
     * SCISSOR_TICK equals STORM_END, so the rings start closing on the same tick the burst strike
     * fires; scissor() ramps from 0 to 1 between ticks 40 and 44.
     */
    private static final int SCISSOR_SET = 44; // the rings are fully closed
    private static final int BURST_END = 48;
    /**
     * Reference length for beatScale; renderDizzy ends here, and advancePetals lands every loose
     * petal one beat before it.
     */
    private static final int MOVE_END = 58;

    private static final int RINGS = 3;
    private static final int PER_RING = 10;
    /**
     * At 0.42 rad per tick a petal circles in about 15 ticks; spinSign makes odd rings turn the
     * other way.
     */
    private static final double SWIRL = 0.42; // orbit speed, radians per tick
    /**
     * Each higher ring starts its walk later; ringWalk lags ring 2 by 0.36.
     */
    private static final float RING_LAG = 0.18F;
    private static final double TIP_MAX = 1.05; // ~60° tilt of the ring axis away from vertical
    private static final double PRECESS_SWING = 0.55; // sideways wobble of the tilt, radians
    private static final double PRECESS_RATE = 0.22;

    /**
     * Number of petals renderDizzy draws around the caster after the burst.
     */
    private static final int DIZZY_PETALS = 10;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * While attached, a petal is placed from phase, radiusK, bob and appear; once loose it uses
     * pos, vel, yaw and spin; landed stops it moving.
     */
    private static final class Petal {
        int ring;
        double phase, spin;
        double radiusK;
        double bob;
        double appear;
        Vec3 pos = Vec3.ZERO, vel = Vec3.ZERO;
        double yaw;
        boolean loose, landed;
    }

    /**
     * Floor mark laid at each walked strike; born is the age it was laid, used by renderScores to
     * fade it.
     */
    private static final class Score {
        Vec3 at;
        int born;
    }

    private final List<Petal> petals = new ArrayList<>();
    private final List<Score> scores = new ArrayList<>();
    /**
     * Field initializers run after the super constructor, so duration is already set here;
     * duration 70 gives 1.21, clamped to 1.0, and duration 10 gives 0.17, clamped to 0.4.
     */
    private final float beatScale = Math.max(0.4F, Math.min(1.0F, duration / (float) MOVE_END));

    private final double floorY;
    private final double casterH, casterFeet;

    private float open; // field unfurl 0..1
    private float flash;
    private int cutsDone;
    private boolean storming, burstDone, released, reeling;

    PetalDanceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // All ground clamps below are offsets from this lower of the target box bottom and the
        // fallback height.
        this.floorY = Math.min(targetBox.minY, targetFallback.y);
        // A source 1.6 above floorY gives casterH 2.0; it is never below 1.2.
        this.casterH = Math.max(1.2, Math.abs(source.y - floorY) * 1.25);
        // With casterH 2.0 the feet sit 1.44 below source.
        this.casterFeet = source.y - casterH * 0.72;
        for (int r = 0; r < RINGS; r++) {
            for (int i = 0; i < PER_RING; i++) {
                Petal p = new Petal();
                p.ring = r;
                // Petals in a ring are 36° apart, and each ring is offset 0.41 rad so the rings
                // don't line up.
                p.phase = (Math.PI * 2.0 / PER_RING) * i + r * 0.41;
                // Ranges over 0 to 29/30, ring by ring; renderPetals shows a petal once open
                // reaches this value, so the rings fill in order.
                p.appear = (r * PER_RING + i) / (double) (RINGS * PER_RING);
                // spin is in [-0.25, 0.25) rad per tick and radiusK in [0.88, 1.12), so a ring is
                // slightly ragged.
                p.spin = (rnd.nextDouble() - 0.5) * 0.5;
                p.radiusK = 0.88 + rnd.nextDouble() * 0.24;
                p.bob = rnd.nextDouble() * Math.PI * 2.0;
                p.yaw = rnd.nextDouble() * Math.PI * 2.0;
                petals.add(p);
            }
        }
    }

    // ----------------------------------------------------------- timing / field

    private int beat(int designTick) {
        // Rounded and at least 1, so onTick's integer age tests can hit it; beat(16) at scale 0.5
        // is 8.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    private float beatF(int designTick) {
        // Unrounded, for the curves evaluated at partial ticks.
        return designTick * beatScale;
    }

    private double fieldSize() {
        // Floored at 1.0 so small targets still get a visible field; radii, sizes and offsets
        // scale from this.
        return Math.max(1.0, targetBox.getSize());
    }

    private static double spinSign(int ring) {
        return ring % 2 == 0 ? 1.0 : -1.0;
    }

    private double ringHeight(int ring) {
        // Ring centres sit at 0.28, 0.64 and 1.00 of casterH along the axis.
        return casterH * (0.28 + 0.36 * ring); // rings stack up the caster
    }

    // ----------------------------------------------------------- motion curves

    private float walk(float t) {
        // Zero until the unfurl ends, then linear to 1 at STORM_END; at scale 1, t = 28 gives
        // 12/24 = 0.5.
        if (t <= beatF(OPENING_END))
            return 0.0F;
        return Math.min(1.0F, (t - beatF(OPENING_END)) / Math.max(1.0F, beatF(STORM_END) - beatF(OPENING_END)));
    }

    private float ringWalk(int ring, float t) {
        float lag = ring * RING_LAG;
        // At walk 0.5, ring 2 gives 0.5 × 1.36 − 0.36 = 0.32; every ring reaches 1 together when
        // walk does.
        return Math.max(0.0F, Math.min(1.0F, walk(t) * (1.0F + lag) - lag));
    }

    private float scissor(float t) {
        // Same ramp over ticks 40–44; t = 42 at scale 1 gives 0.5.
        if (t <= beatF(SCISSOR_TICK))
            return 0.0F;
        return Math.min(1.0F, (t - beatF(SCISSOR_TICK)) / Math.max(1.0F, beatF(SCISSOR_SET) - beatF(SCISSOR_TICK)));
    }

    private Vec3 topAxis(float t) { // the rings' normal: tips toward the aim as the storm walks on
        // The tilt grows with walk up to 1.05 rad from vertical, toward dir swung sideways by up
        // to ±0.55 rad.
        double tip = walk(t) * TIP_MAX;
        Vec3 side = dir.cross(UP);
        // When dir is vertical its cross with UP vanishes, so the x axis stands in as the side.
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        double swing = PRECESS_SWING * Math.sin(t * PRECESS_RATE); // a slow sideways precession of the tilt
        Vec3 lean = dir.scale(Math.cos(swing)).add(side.scale(Math.sin(swing)));
        Vec3 axis = UP.scale(Math.cos(tip)).add(lean.scale(Math.sin(tip)));
        return axis.lengthSqr() < 1.0E-6 ? UP : axis.normalize();
    }

    private Vec3 ringAxis(float t) { // closes to UP for the scissoring burst
        float s = scissor(t);
        if (s <= 0.0F)
            return topAxis(t);
        // As scissor goes from 0 to 1 the axis is blended linearly onto UP, then normalized, with
        // a zero-length guard.
        Vec3 blend = topAxis(t).scale(1.0 - s).add(UP.scale(s));
        return blend.lengthSqr() < 1.0E-6 ? UP : blend.normalize();
    }

    private Vec3 footPoint(float w) { // caster lerps onto the victim, held just above the floor
        // The foot moves from the caster's feet toward the impact point at floor level as w goes
        // from 0 to 1, kept 0.04 above the floor.
        Vec3 at = new Vec3(source.x, casterFeet, source.z).lerp(new Vec3(impactPoint.x, floorY, impactPoint.z), w);
        return new Vec3(at.x, Math.max(floorY + 0.04, at.y), at.z);
    }

    private Vec3 ringCentre(int ring, float t) {
        // The centre is offset along topAxis, not ringAxis, so the rings stay stacked along the
        // tilt while the scissor closes.
        Vec3 stood = footPoint(ringWalk(ring, t)).add(topAxis(t).scale(ringHeight(ring)));
        float s = scissor(t);
        if (s <= 0.0F)
            return stood;
        // Every ring centre converges on impactPoint as scissor goes to 1, clamped 0.2 above the
        // floor.
        Vec3 at = stood.lerp(impactPoint, s);
        return new Vec3(at.x, Math.max(floorY + 0.2, at.y), at.z);
    }

    private double ringRadius(int ring, float t) {
        // With fieldSize 1, open 1 and no scissor, ring 1 has radius 0.9 × 0.86 = 0.774; the
        // scissor widens it by up to 30%.
        double grown = fieldSize() * (0.25 + 0.65 * open);
        return grown * (0.62 + 0.24 * ring) * (1.0 + 0.30 * scissor(t));
    }

    /** Orthonormal frame for a plane; angle {@code ang} walks one circle in it. */
    private Vec3 onRing(Vec3 centre, Vec3 axis, double radius, double ang) {
        // u is perpendicular to both axis and dir, with fallbacks when they are parallel; v = u ×
        // axis completes the frame, and the point is centre + radius·(cos·u + sin·v).
        Vec3 u = axis.cross(dir);
        if (u.lengthSqr() < 1.0E-6)
            u = axis.cross(new Vec3(1, 0, 0));
        if (u.lengthSqr() < 1.0E-6)
            u = new Vec3(0, 0, 1);
        u = u.normalize();
        Vec3 v = u.cross(axis);
        v = v.lengthSqr() < 1.0E-6 ? dir : v.normalize();
        return centre.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
    }

    private double seatAngle(Petal p, float t) {
        // The angle is linear in t, so it is smooth between ticks.
        return p.phase + t * SWIRL * spinSign(p.ring);
    }

    private Vec3 petalSeat(Petal p, float t) {
        Vec3 axis = ringAxis(t);
        double r = ringRadius(p.ring, t) * p.radiusK;
        // Adds a vertical bob of 5% of fieldSize that dies out as the scissor closes; the result
        // is kept 0.12 above the floor.
        Vec3 at = onRing(ringCentre(p.ring, t), axis, r, seatAngle(p, t))
                .add(0.0, Math.sin(t * 0.3 + p.bob) * fieldSize() * 0.05 * (1.0F - scissor(t)), 0.0);
        return new Vec3(at.x, Math.max(floorY + 0.12, at.y), at.z);
    }

    /** The petal's spine points along the swirl, then along ITS RADIUS as the storm closes. */
    private Vec3 petalSpine(Petal p, float t) {
        Vec3 axis = ringAxis(t);
        // out is the unit radial vector at the petal's angle, and axis × out is its direction of
        // travel around the ring.
        Vec3 out = onRing(Vec3.ZERO, axis, 1.0, seatAngle(p, t));
        Vec3 tangent = axis.cross(out);
        tangent = tangent.lengthSqr() < 1.0E-6 ? dir : tangent.normalize();
        float s = scissor(t);
        // At scissor 0.5 the spine lies halfway between the tangent and the radius.
        Vec3 spine = tangent.scale(1.0 - s).add(out.scale(s));
        return spine.lengthSqr() < 1.0E-6 ? dir : spine.normalize();
    }

    private float petalSize() {
        return (float) Math.max(0.18, fieldSize() * 0.19);
    }

    // ------------------------------------------------------------------ simulation

    @Override
    protected void onTick() {
        // Decays 15% per tick: after 10 ticks a flash of 1.0 is down to about 0.2.
        flash *= 0.85F;

        // Opening cues play once, on the first tick.
        if (age == 1) {
            swaySelf(4, Math.max(3.0F, beatF(OPENING_END) / 2.0F));
            sound(source, SoundEvents.SPORE_BLOSSOM_BREAK, 0.8F, 1.1F);
            sound(source, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.7F, 0.8F);
            sound(source, SoundEvents.BONE_MEAL_USE, 0.6F, 0.9F);
        }

        // Field unfurl: motes trace the growing rings.
        if (age <= beat(OPENING_END)) {
            // Steps by 1/beat(OPENING_END), so open reaches 1 as the unfurl ends; a divisor of at
            // least 2 means each step is at most half.
            open = Math.min(1.0F, open + 1.0F / Math.max(2, beat(OPENING_END)));
            gatherSelf(0.7F);
            if (age % 3 == 0) {
                sound(source, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.5F, 0.9F + open * 0.9F);
                sound(source, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.35F, 1.5F);
            }
            // One mote per ring per tick, on the rim at a random angle, moving along the tangent
            // (a + π/2).
            for (int r = 0; r < RINGS; r++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 centre = ringCentre(r, age);
                mote(onRing(centre, ringAxis(age), ringRadius(r, age), a),
                        onRing(Vec3.ZERO, ringAxis(age), 0.05, a + Math.PI / 2.0),
                        9 + rnd.nextInt(5), 0.045F, CREAM, ROSE, 0.0F, 0.95F);
            }
        }

        // The storm: three walked strikes while the rings swirl onto the target.
        if (age > beat(OPENING_END) && age < beat(STORM_END)) {
            // storming latches so the entry cues play once.
            if (!storming) {
                storming = true;
                thrustSelf(0.0F);
                sound(source, SoundEvents.BREEZE_WHIRL, 0.85F, 1.25F);
                sound(source, SoundEvents.CROP_BREAK, 0.7F, 0.8F);
            }
            // Pins open at 1 for the rest of the move, so every petal (appear ≤ 29/30) stays
            // visible.
            open = 1.0F;
            braceSelf(0.5F);
            if (age % 2 == 0) {
                sound(footPoint(walk(age)), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.4F, 1.2F + walk(age) * 0.7F);
            }
            if (age % 4 == 0) {
                sound(footPoint(walk(age)), SoundEvents.CROP_BREAK, 0.4F, 1.15F);
            }
            // Fires at most one strike per tick, always the next one pending (the break); strikes
            // only happen while age is below beat(STORM_END).
            for (int i = 0; i < CUT_TICK.length; i++) {
                if (cutsDone == i && age >= beat(CUT_TICK[i])) {
                    cutsDone++;
                    strikeTarget(0.4F);
                    traumaNear(0.14F, 24.0);
                    sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 1.6F);
                    sound(targetCenter, SoundEvents.MOSS_BREAK, 0.5F, 1.3F);
                    Score sc = new Score();
                    // The mark is left where the caster's foot is now.
                    sc.at = footPoint(walk(age));
                    sc.born = age;
                    scores.add(sc);
                    for (int k = 0; k < 10; k++) {
                        // Ten motes burst outward from a ring of 0.45 fieldSize around the target
                        // centre.
                        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                        mote(targetCenter.add(out.scale(fieldSize() * 0.45)), out.scale(0.12 + rnd.nextDouble() * 0.12),
                                10 + rnd.nextInt(6), 0.05F, CREAM, ROSE, 0.006F, 0.94F);
                    }
                    break;
                }
            }
        }

        // The burst: the rings slam closed onto the target.
        if (age >= beat(STORM_END) && !burstDone) {
            burstDone = true;
            flash = 1.0F;
            strikeTarget(1.4F, React.SPIN);
            traumaNear(0.75F, 32.0);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 1.7F);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9F, 1.4F);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.85F);
        }
        // Sprays motes from the impact point each tick between the burst and BURST_END.
        if (age >= beat(STORM_END) && age < beat(BURST_END)) {
            pressTarget(0.6F);
            if (age % 2 == 0) {
                sound(impactPoint, SoundEvents.MOSS_BREAK, 0.5F, 0.9F + rnd.nextFloat() * 0.4F);
            }
            for (int i = 0; i < 6; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                mote(impactPoint.add(out.scale(fieldSize() * 0.4)),
                        out.scale(0.22 + rnd.nextDouble() * 0.26).add(0.0, 0.01, 0.0),
                        14 + rnd.nextInt(8), 0.06F, rnd.nextBoolean() ? CREAM : ROSE, ROSE_DEEP, 0.008F, 0.95F);
            }
        }

        // Release: every petal leaves its ring and flies outward from the impact.
        if (age >= beat(BURST_END) && !released) {
            released = true;
            for (Petal p : petals) {
                p.loose = true;
                p.pos = petalSeat(p, age);
                Vec3 out = p.pos.subtract(new Vec3(impactPoint.x, p.pos.y, impactPoint.z));
                out = out.lengthSqr() < 1.0E-6 ? aroundAim(p.phase) : out.normalize();
                // Outward speed is 0.10–0.23, with a vertical push between −0.02 and +0.04.
                p.vel = out.scale(0.10 + rnd.nextDouble() * 0.13).add(0.0, -0.02 + rnd.nextDouble() * 0.06, 0.0);
            }
        }

        // Its own latch, so the reeling cues play once and the periodic chimes below start after.
        if (age >= beat(BURST_END) && !reeling) {
            reeling = true;
            swaySelf(3, 5.0F);
            recoilSelf(0.5F, 4.0F);
            sound(source, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6F, 1.2F);
            sound(source, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5F, 0.95F);
            sound(source, SoundEvents.ALLAY_ITEM_GIVEN, 0.5F, 0.7F);
        }
        if (reeling && age % 5 == 0) {
            // Pitch drops 0.04 per tick after BURST_END, with a floor of 0.6: ten ticks later it
            // is 0.7.
            sound(source, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.35F, Math.max(0.6F, 1.1F - (age - beat(BURST_END)) * 0.04F));
            sound(ground(), SoundEvents.CROP_BREAK, 0.3F, 1.4F);
        }

        // Runs every tick but does nothing until the petals are released.
        advancePetals();
    }

    private void advancePetals() {
        for (Petal p : petals) {
            if (!p.loose || p.landed)
                continue;
            // Gravity of 0.016, then 6% drag each tick.
            p.vel = p.vel.add(0.0, -0.016, 0.0).scale(0.94);
            Vec3 drift = aroundAim(p.phase + age * 0.18).scale(0.012); // a lazy swirl so the fall
            p.pos = p.pos.add(p.vel).add(drift); // reads as flowers, not sand
            p.yaw += p.spin;
            // Lands a petal on the floor, or forces it down one tick before the move ends so all
            // are resting; zeroing spin freezes its yaw.
            if (p.pos.y <= floorY + 0.05 || age >= beat(MOVE_END) - 1) {
                p.pos = new Vec3(p.pos.x, floorY + 0.05, p.pos.z);
                p.landed = true;
                p.spin = 0.0;
            }
        }
    }

    // ----------------------------------------------------------------- geometry

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Scores go first, then petals, the disc and the dizzy ring.
        renderScores(buffer, cam, t);
        renderPetals(buffer, cam, t);
        renderDisc(buffer, cam, t);
        renderDizzy(buffer, cam, t);
    }

    /** Fading rings on the floor, one per walked strike. */
    private void renderScores(VertexConsumer buffer, Vec3 cam, float t) {
        if (scores.isEmpty())
            return;
        // Scores fade linearly over at least 8 ticks; k < 0 skips frames before a score was laid.
        float span = Math.max(8.0F, beatF(MOVE_END) - beatF(OPENING_END));
        for (Score s : scores) {
            float k = (t - s.born) / span;
            if (k < 0.0F || k >= 1.0F)
                continue;
            // Each score starts at half opacity times fade.
            float a = (1.0F - k) * 0.5F * fade;
            FxGeometry.ring(buffer, cam, s.at.x, floorY + 0.03, s.at.z,
                    (float) (fieldSize() * 0.7), (float) (fieldSize() * 0.12), ROSE, a, 26);
        }
    }

    private void renderPetals(VertexConsumer buffer, Vec3 cam, float t) {
        float size = petalSize();
        float s = scissor(t);
        for (Petal p : petals) {
            Vec3 at, spine, face;
            float alpha;
            if (p.loose) {
                // Flying petals are extrapolated by velocity over the partial tick t − age; landed
                // ones stay put.
                Vec3 step = p.landed ? Vec3.ZERO : p.vel.scale(Math.max(0.0F, t - age));
                at = p.pos.add(step);
                spine = p.landed ? dirFromYaw(p.yaw) : (p.vel.lengthSqr() < 1.0E-6 ? dir : p.vel.normalize());
                face = p.landed ? UP : aroundAim(p.yaw + p.spin * Math.max(0.0F, t - age));
                alpha = (p.landed ? 0.55F : 0.90F) * fade;
            } else {
                // Attached petals stay hidden until open passes their appear value.
                if (open < p.appear)
                    continue; // un-grown buds wait for the unfurl
                at = petalSeat(p, t);
                spine = petalSpine(p, t);
                // The petal's cup turns toward UP as the scissor closes.
                face = aroundAim(p.yaw + p.spin * t).scale(1.0 - s).add(UP.scale(s));
                // Fades in from 0.55 at appear to full once open is 0.2 past it.
                alpha = (0.55F + 0.45F * Math.min(1.0F, (open - (float) p.appear) * 5.0F)) * fade;
            }
            if (alpha <= 0.02F)
                continue;
            drawPetal(buffer, cam, at, spine, face, size, alpha);
        }
    }

    private Vec3 dirFromYaw(double yaw) {
        return new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
    }

    /** A single petal of two shaded quads: {@code at} is the centre, {@code spine} its long axis, {@code face} its cup. */
    private void drawPetal(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 spine, Vec3 face, float len, float alpha) {
        // Builds a local frame; side falls back through UP, dir and the x axis when the cross
        // products vanish.
        Vec3 axis = spine.lengthSqr() < 1.0E-6 ? dir : spine.normalize();
        Vec3 normal = face.lengthSqr() < 1.0E-6 ? UP : face.normalize();
        Vec3 side = axis.cross(normal);
        if (side.lengthSqr() < 1.0E-6)
            side = axis.cross(UP);
        if (side.lengthSqr() < 1.0E-6)
            side = axis.cross(dir);
        if (side.lengthSqr() < 1.0E-6)
            side = new Vec3(1, 0, 0);
        side = side.normalize();

        // The petal runs from 0.5·len behind the centre to 0.55·len ahead, with wings ±0.34·len to
        // the side, lifted 35% of the cup.
        Vec3 base = at.subtract(axis.scale(len * 0.5));
        Vec3 tip = at.add(axis.scale(len * 0.55));
        Vec3 bow = normal.scale(len * 0.22); // the cup that opens the petal out of plane
        Vec3 crest = at.add(bow);
        Vec3 wingL = at.add(side.scale(len * 0.34)).add(bow.scale(0.35));
        Vec3 wingR = at.subtract(side.scale(len * 0.34)).add(bow.scale(0.35));

        // Two quads share base, crest and tip to form the left and right halves, shading from a
        // dimmer deep base to a cream tip.
        FxGeometry.quadShaded(buffer, cam, base.x, base.y, base.z, ROSE_DEEP, alpha * 0.7F,
                wingL.x, wingL.y, wingL.z, ROSE, alpha,
                tip.x, tip.y, tip.z, CREAM, alpha,
                crest.x, crest.y, crest.z, CREAM, alpha);
        FxGeometry.quadShaded(buffer, cam, base.x, base.y, base.z, ROSE_DEEP, alpha * 0.7F,
                crest.x, crest.y, crest.z, CREAM, alpha,
                tip.x, tip.y, tip.z, CREAM, alpha,
                wingR.x, wingR.y, wingR.z, ROSE, alpha);
    }

    /** The closed rings as a flat disc over the impact that flares on the burst. */
    private void renderDisc(VertexConsumer buffer, Vec3 cam, float t) {
        float s = scissor(t);
        // The disc is drawn only once the scissor has started.
        if (s <= 0.02F)
            return;
        // flash raises opacity at the burst; as flash decays, the radius grows from 0.95 to 1.4 ×
        // fieldSize.
        float a = s * fade * (0.45F + 0.55F * flash);
        if (a <= 0.02F)
            return;
        float r = (float) (fieldSize() * (0.95 + 0.45 * (1.0F - flash)));
        Vec3 at = new Vec3(impactPoint.x, Math.max(floorY + 0.2, impactPoint.y), impactPoint.z);
        FxGeometry.disc(buffer, cam, at, UP, r, 30, CREAM, ROSE, 0.6F * a, 0.12F * a);
        FxGeometry.disc(buffer, cam, at.add(0.0, fieldSize() * 0.04, 0.0), UP, r * 0.55F, 24, CREAM, ROSE_DEEP,
                0.4F * a, 0.0F);
    }

    /** Payoff: a ring of petals turning around the reeling caster. */
    private void renderDizzy(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < beatF(BURST_END))
            return;
        // Runs 0 to 1 from BURST_END to MOVE_END; at least one tick of span avoids dividing by
        // zero.
        float k = (t - beatF(BURST_END)) / Math.max(1.0F, beatF(MOVE_END) - beatF(BURST_END));
        if (k >= 1.0F)
            return;
        float a = (1.0F - k) * fade;
        float size = petalSize() * 0.85F;
        double r = fieldSize() * (0.55 + 0.3 * k);
        // The tilt reaches 0.9 rad at the end, and the ring sinks below source by 0.15·fieldSize +
        // 0.6·tilt, kept 0.2 above the floor.
        double tilt = k * 0.9;
        for (int i = 0; i < DIZZY_PETALS; i++) {
            double ang = t * 0.30 + i * (Math.PI * 2.0 / DIZZY_PETALS);
            Vec3 ring = aroundAim(ang);
            Vec3 at = source.add(ring.scale(r)).subtract(0.0, fieldSize() * 0.15 + tilt * 0.6, 0.0);
            at = new Vec3(at.x, Math.max(floorY + 0.2, at.y), at.z);
            Vec3 spine = aroundAim(ang + Math.PI / 2.0);
            // Each petal's cup leans outward along its ring direction as the tilt grows.
            drawPetal(buffer, cam, at, spine, UP.scale(Math.cos(tilt)).add(ring.scale(Math.sin(tilt))),
                    size, 0.7F * a);
        }
    }
}
