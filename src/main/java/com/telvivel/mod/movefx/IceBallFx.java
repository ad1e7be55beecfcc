package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ice Ball: frost gathers around the caster, ice plates are laid on the ground
 * under the caster as it rolls, and on landing the target is struck with a
 * frost shatter of shards, hail and a spreading ring of cold. The plates then
 * thaw off as mist.
 */
final class IceBallFx extends AbstractMoveFx {

    private static final int RIME = 0xFFF2FDFF;
    private static final int ICE = 0xFF9FE4FF;
    private static final int GLACIER = 0xFF3FA0E0;
    private static final int DEEP_BLUE = 0xFF1E4C7A;
    private static final int FROST_MIST = 0xFF9FC8DC;
    /** Dark-pass colours for the plate undersides. */
    private static final int WET_ICE = 0xFF1E4257;
    private static final int WET_DARK = 0xFF0D1E29;

    /** Nominal duration, in ticks, that the beat ticks below are written against. */
    private static final int NOMINAL = 50;
    /** End of the gather beat, in nominal ticks. */
    private static final int DRAW_END = 8;
    /** Nominal ticks at which plates are laid before the landing. */
    private static final int[] PLATE_NOMINAL = {3, 8, 12, 16, 20, 24};
    /** Nominal landing (shatter) tick. */
    private static final int LAND = 26;
    /** Nominal ticks of the split plates laid after the landing. */
    private static final int[] CARRY_NOMINAL = {32, 39};
    /** Ticks by which the caster's thrust stops short of the landing. */
    private static final int THRUST_TO_IMPACT = 4;

    private static final int RIM_SEGS = 12;
    private static final int LATTICE = 5;
    private static final double LATTICE_IN = 0.18;
    private static final double BED_LIFT = 0.02;

    private static final float RIM_LIFE = 16f;

    private static final float SLEEVE_TURNS = 2.4f;
    private static final int SLEEVE_STEPS = 16;

    private static final int COLD_SEGS = 18;
    private static final float COLD_REACH = 2.8f;
    private static final int SHOCK_SIDES = 14;
    private static final int PLATE_SIDES = 16;

    private static final double MIN_SHARE = 0.18;

    private final Entity user;

    // ---- state ---------------------------------------------------------

    private static final class Plate {
        Vec3 at;
        Vec3[] rim;
        int[] crackA;
        int[] crackB;
        float radius;
        int born;
        boolean split;
    }

    private static final class Shard {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        Vec3 roll;
        float len;
        float wide;
        double floor = Double.NaN;
        int age;
        int life;
        boolean resting;
    }

    private static final class Stone {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float r;
        double floor = Double.NaN;
        int age;
        int life;
        boolean resting;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Shard> shards = new ArrayList<>();
    private final List<Stone> hail = new ArrayList<>();
    private final int[] plateAt;
    private final int[] carryAt;
    private final int drawEnd;
    private final int landTick;

    /** This tick's ground point under the centre of the caster's body. */
    private Vec3 patchNow;
    /** This tick's ground point at the caster. */
    private Vec3 casterFloor;
    private Vec3[] coldAt;
    private float gather;
    private float sleeve;
    private float burst;
    private Vec3 burstAt;
    private float burstR;
    private int nextPlate;
    private int nextCarry;
    private boolean gathered;
    private boolean shattered;
    private boolean thawed;

    IceBallFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
              float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        drawEnd = beat(DRAW_END);
        landTick = beat(LAND);
        plateAt = new int[PLATE_NOMINAL.length];
        // Clamped to one tick before the landing, so every scheduled plate is laid before the
        // shatter even when rounding in beat() pushes a short cast's ticks together. With a
        // 10-tick cast, landTick is 5, and the plates at nominal 20 and 24 (beats 4 and 5) both
        // land on tick 4.
        for (int i = 0; i < plateAt.length; i++) plateAt[i] = Math.min(landTick - 1, beat(PLATE_NOMINAL[i]));
        carryAt = new int[CARRY_NOMINAL.length];
        // Carry plates come at least two ticks after the landing.
        for (int i = 0; i < carryAt.length; i++) carryAt[i] = Math.max(landTick + 2, beat(CARRY_NOMINAL[i]));
        contactMove();
    }

    /** A nominal tick scaled to this cast's duration, at least one. */
    private int beat(int nominal) {
        // Rounds nominal * duration / 50 and never returns zero. A 30-tick cast maps the landing
        // at 26 to round(15.6) = 16 and the gather end at 8 to round(4.8) = 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** The posed user box when there is one, else the body. */
    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    /** Half the larger horizontal extent of the drawn box: the size this move scales from. */
    private double rollHalf() {
        AABB box = drawn();
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    /** Horizontal aim direction, falling back to +X when the aim is vertical. */
    private Vec3 forward() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /** Ground point under the caster, or the caster ground before the first tick. */
    private Vec3 patch() {
        return patchNow != null ? patchNow : casterGround();
    }

    @Override
    protected void onTick() {
        AABB box = body();
        double px = box.getCenter().x;
        double pz = box.getCenter().z;
        patchNow = new Vec3(px, surfaceUnder(px, pz, box.minY), pz);
        casterFloor = casterGround();

        if (age <= drawEnd) {
            gatherAct();
        } else {
            gather *= 0.93f;
        }
        // A while rather than an if: after beat() rounding, several plates can share one tick, or
        // a tick can be skipped, and every plate due by now is laid in order.
        while (nextPlate < plateAt.length && age >= plateAt[nextPlate]) {
            // The share grows with the index, from 0.5 for the first plate to 0.85 for the sixth,
            // so later plates are wider. The index is passed on and decides the sound.
            layPlate(0.5 + nextPlate * 0.07, nextPlate, false);
            nextPlate++;
        }
        if (age > drawEnd && age < landTick) runAct();

        // Fires once, guarded by shattered. It lays the final plate and places the cold ring
        // before the carry plates and thaw below can look at plates.
        if (age >= landTick && !shattered) shatterAct();

        // Split plates laid after the landing, then the thaw.
        while (nextCarry < carryAt.length && age >= carryAt[nextCarry]) {
            // Shares of 0.7, then 0.54. The index of -1 keeps these plates silent.
            layPlate(0.7 - nextCarry * 0.16, -1, true);
            nextCarry++;
        }
        // The thaw starts at the last carry tick, which is always after the landing because of the
        // max in the constructor.
        if (age >= carryAt[carryAt.length - 1]) thawAct();

        sleeve *= 0.9f;
        burst *= 0.86f;
        advanceShards();
        advanceHail();
    }

    @Override
    protected void onMissed() {
        // Only re-places the cold ring once a landing has happened; before the shatter there is
        // nothing to place.
        if (shattered) placeCold();
    }

    // ---- beats ---------------------------------------------------------

    /** Frost motes converge on the caster while the move winds up. */
    private void gatherAct() {
        // Reaches full gather at drawEnd. The max keeps the division off zero, although beat()
        // already returns at least one.
        gather = Math.min(1f, gather + 1f / Math.max(1, drawEnd));
        if (!gathered) {
            gathered = true;
            sound(casterFloor, SoundEvents.POWDER_SNOW_PLACE, 0.6f, 0.6f);
            sound(casterFloor, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.55f);
            // The thrust length is set so the caster stops THRUST_TO_IMPACT ticks before the tick
            // ahead of the landing. It is clamped at zero for short casts: with landTick 3 it is
            // max(0, -2) = 0.
            thrustSelf(Math.max(0, landTick - 1 - THRUST_TO_IMPACT));
        }
        double reach = rollHalf() * 2.4;
        Vec3 centre = drawn().getCenter();
        for (int i = 0; i < 4; i++) {
            Vec3 out = jitter(1.0);
            // A near-zero jitter cannot be normalised, so it falls back to +X.
            out = out.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : out.normalize();
            Vec3 from = centre.add(out.scale(reach));
            mote(from, out.scale(-(0.10 + rnd.nextDouble() * 0.06)),
                    10 + rnd.nextInt(6), 0.045f * scale, RIME, ICE, 0f, 0.97f);
        }
        // A cold breath from the mouth, sinking slowly, and frost dripping off the body.
        if (age % 2 == 0) {
            puff(mouth().add(jitter(0.1)), forward().scale(0.03).add(0, -0.012, 0),
                    16 + rnd.nextInt(8), 0.16f, 0.028f, FROST_MIST, 0.22f);
            mote(onCasterBody(), new Vec3(0, -0.012, 0).add(jitter(0.015)),
                    12 + rnd.nextInt(6), 0.04f * scale, ICE, RIME, 0.003f, 0.96f);
        }
    }

    /** The roll: the sleeve builds, hail and motes are thrown, mist fans to the sides. */
    private void runAct() {
        sleeve = Math.min(1f, sleeve + 0.16f);
        double half = rollHalf();

        // Hail kicked up from under the caster.
        if (age % 3 == 0) throwHail(patch(), half, 1 + rnd.nextInt(2));

        // Frost motes ahead of the roll.
        if (age % 2 == 0) {
            Vec3 lead = patch().add(forward().scale(half * 1.05));
            mote(groundAt(lead.x, lead.z).add(0, half * 0.24, 0).add(jitter(0.16)),
                    forward().scale(0.06).add(0, 0.02, 0).add(jitter(0.02)),
                    10 + rnd.nextInt(6), 0.05f * scale, RIME, ICE, 0f, 0.96f);
        }
        // Mist puffs fanning out to each side.
        Vec3 side = new Vec3(-forward().z, 0, forward().x);
        for (int i = 0; i < 2; i++) {
            int s = (i == 0) ? 1 : -1;
            Vec3 at = patch().add(side.scale(s * half * 0.8));
            puff(groundAt(at.x, at.z).add(0, 0.07, 0).add(jitter(0.10)),
                    side.scale(s * (0.035 + rnd.nextDouble() * 0.025)).add(0, 0.012, 0),
                    22 + rnd.nextInt(10), 0.22f, 0.034f, FROST_MIST, 0.24f);
        }
    }

    /**
     * Lays one ice plate under the caster: a rim following the ground, a crack
     * lattice and a few kicked-up motes. Even-indexed scheduled plates also
     * play a sound; a negative index plays none.
     */
    private void layPlate(double share, int carryLeft, boolean trail) {
        double half = rollHalf();

        Plate p = new Plate();
        p.at = patch();
        // MIN_SHARE is the floor for the share, so a plate's radius is never under 0.18 of
        // rollHalf().
        p.radius = (float) (half * Math.max(MIN_SHARE, share));
        p.born = age;
        p.split = trail;
        p.rim = new Vec3[RIM_SEGS];
        for (int i = 0; i < RIM_SEGS; i++) {
            double a = (Math.PI * 2 / RIM_SEGS) * i;
            // Each rim point sits on the ground below it.
            p.rim[i] = groundAt(p.at.x + Math.cos(a) * p.radius, p.at.z + Math.sin(a) * p.radius);
        }
        p.crackA = new int[LATTICE];
        p.crackB = new int[LATTICE];
        for (int i = 0; i < LATTICE; i++) {
            p.crackA[i] = rnd.nextInt(RIM_SEGS);
            // The offset runs from 3 to RIM_SEGS - 3 (3 to 9 of 12), so a crack never joins a rim
            // point to itself or to a near neighbour.
            p.crackB[i] = (p.crackA[i] + 3 + rnd.nextInt(RIM_SEGS - 5)) % RIM_SEGS;
        }
        plates.add(p);

        // Snow kicked off as it landed.
        for (int i = 0; i < 6; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            mote(p.at.add(out.scale(p.radius * 0.8)).add(0, 0.05, 0),
                    out.scale(0.04).add(0, 0.07 + rnd.nextDouble() * 0.04, 0),
                    12 + rnd.nextInt(8), 0.045f * scale, RIME, ICE, 0.008f, 0.95f);
        }

        // Even scheduled indices (0, 2, 4) play a sound; odd and negative ones stay silent. Index
        // 0 gets the step sound, and the pitch rises 0.09 per index: 0.7, 0.88, 1.06.
        if (carryLeft >= 0 && (carryLeft % 2 == 0)) {
            float pitch = 0.7f + carryLeft * 0.09f;
            sound(p.at, carryLeft == 0 ? SoundEvents.POWDER_SNOW_STEP : SoundEvents.SNOW_BREAK, 0.55f, pitch);
            // The glass hit is pitched 0.1 lower but never below 0.5.
            sound(p.at, SoundEvents.GLASS_HIT, 0.4f, Math.max(0.5f, pitch - 0.1f));
        }
    }

    /**
     * The landing: lays the final plate, strikes and freezes the target, and
     * throws frost motes, shards, hail and ground mist.
     */
    private void shatterAct() {
        shattered = true;
        burst = 1f;
        // The landing plate is laid before placeCold, throwShards and throwHail, so the thaw sees
        // it. placeCold must run before throwHail because throwHail reads burstAt and burstR.
        layPlate(1.0, -1, false);

        placeCold();
        strikeTarget(1.05f, React.FREEZE);
        traumaNear(0.42f, 28);

        sound(impactPoint, SoundEvents.GLASS_BREAK, 1f, 0.85f);
        sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.65f, 0.6f);
        sound(impactPoint, SoundEvents.PLAYER_HURT_FREEZE, 0.7f, 0.7f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.15f);

        // Radial frost burst off the target's body.
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5))
                    .subtract(dir.scale(0.2 + rnd.nextDouble() * 0.28)).normalize();
            mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.24).add(0, 0.09, 0),
                    18 + rnd.nextInt(14), 0.065f * scale, rnd.nextBoolean() ? RIME : ICE, GLACIER,
                    0.016f, 0.95f);
        }
        throwShards(impactPoint, (float) rollHalf(), 16);
        throwHail(burstAt, burstR, 8);
        // Mist rolling out over the ground around the target.
        for (int i = 0; i < 12; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = burstAt.add(out.scale(burstR * (0.6 + rnd.nextDouble() * 0.9)));
            puff(groundAt(at.x, at.z).add(0, 0.08, 0).add(jitter(0.14)),
                    out.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.02, 0),
                    28 + rnd.nextInt(14), 0.3f, 0.05f, FROST_MIST, 0.3f);
        }
    }

    /**
     * Places the ring of cold on the ground around the target, sized to the
     * larger of the caster's and the target's footprint.
     */
    private void placeCold() {
        burstAt = groundAt(targetCenter.x, targetCenter.z);
        // The target's posed box when there is one.
        AABB victim = posedTargetBox();
        double foot = victim != null ? Math.max(victim.getXsize(), victim.getZsize()) * 0.5 : rollHalf();
        // The radius is the larger of the caster's and the target's footprint. Without a posed
        // target box, both terms are rollHalf().
        burstR = (float) Math.max(rollHalf(), foot);

        double reach = burstR * COLD_REACH;
        coldAt = new Vec3[COLD_SEGS];
        for (int i = 0; i < COLD_SEGS; i++) {
            // The + 0.5 puts each sample at the middle of its arc segment, and drawBurst lifts
            // that segment to that height.
            double a = (Math.PI * 2 / COLD_SEGS) * (i + 0.5);
            coldAt[i] = groundAt(burstAt.x + Math.cos(a) * reach, burstAt.z + Math.sin(a) * reach);
        }
    }

    /** The plates thaw: mist drifts off random rim points. */
    private void thawAct() {
        // Thaw needs at least one plate. The landing always lays one, so this only guards the case
        // where no plate exists yet.
        if (plates.isEmpty()) return;
        if (!thawed) {
            thawed = true;
            sound(plates.get(plates.size() - 1).at, SoundEvents.POWDER_SNOW_BREAK, 0.4f, 0.7f);
        }
        if (age % 3 == 0) {
            Plate p = plates.get(rnd.nextInt(plates.size()));
            Vec3 lip = p.rim[rnd.nextInt(RIM_SEGS)];
            puff(lip.add(0, 0.05, 0).add(jitter(0.08)), new Vec3(0, -0.008, 0).add(jitter(0.005)),
                    24 + rnd.nextInt(10), 0.13f, 0.02f, FROST_MIST, 0.18f);
        }
    }

    // ---- simulations ---------------------------------------------------

    private void throwShards(Vec3 from, float span, int count) {
        for (int i = 0; i < count; i++) {
            Shard s = new Shard();
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4))
                    .subtract(dir.scale(rnd.nextDouble() * 0.4));
            // Falls back to straight up when the direction has no usable length.
            out = out.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : out.normalize();
            s.pos = from.add(out.scale(span * 0.25));
            s.prev = s.pos;
            s.vel = out.scale(0.11 + rnd.nextDouble() * 0.16).add(0, 0.10 + rnd.nextDouble() * 0.10, 0);
            s.axis = s.vel.normalize();
            s.roll = jitter(1.0);
            if (s.roll.lengthSqr() < 1.0e-6) s.roll = new Vec3(0, 1, 0);
            s.len = (float) (span * (0.22 + rnd.nextDouble() * 0.20));
            s.wide = s.len * (0.22f + rnd.nextFloat() * 0.14f);
            s.life = 36 + rnd.nextInt(20);
            shards.add(s);
        }
    }

    private void advanceShards() {
        Iterator<Shard> it = shards.iterator();
        while (it.hasNext()) {
            Shard s = it.next();
            s.prev = s.pos;
            if (!s.resting) {
                s.vel = s.vel.add(0, -0.040, 0).scale(0.976);
                Vec3 next = s.pos.add(s.vel);
                // Only a falling shard is checked against the floor under it.
                if (s.vel.y < 0) {
                    if (Double.isNaN(s.floor)) s.floor = surfaceUnder(next.x, next.z, next.y);
                    // The shard rests its half-width above the floor: it stops at floor + wide.
                    double rest = s.floor + s.wide;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        s.resting = true;
                        // On landing the shard keeps 35% of its horizontal speed to skid. The
                        // sliding branch below then decays that by 0.72 each tick.
                        s.vel = new Vec3(s.vel.x * 0.35, 0, s.vel.z * 0.35);
                        Vec3 flat = new Vec3(s.vel.x, 0, s.vel.z);
                        // With no horizontal speed left, the shard lies along the aim direction.
                        s.axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : forward();
                    }
                }
                s.pos = next;
                if (!s.resting && s.vel.lengthSqr() > 1.0e-6) s.axis = s.vel.normalize();
            } else if (s.vel.lengthSqr() > 1.0e-6) {
                s.pos = s.pos.add(s.vel);
                s.vel = s.vel.scale(0.72);
            }
            if (++s.age >= s.life) it.remove();
        }
    }

    private void throwHail(Vec3 from, double span, int count) {
        for (int i = 0; i < count; i++) {
            Stone h = new Stone();
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            h.pos = from.add(out.scale(span * (0.2 + rnd.nextDouble() * 0.6))).add(0, span * 0.3, 0);
            h.prev = h.pos;
            h.vel = out.scale(0.06 + rnd.nextDouble() * 0.09).add(0, 0.11 + rnd.nextDouble() * 0.09, 0);
            h.r = (float) (span * (0.07 + rnd.nextDouble() * 0.06));
            h.life = 30 + rnd.nextInt(18);
            hail.add(h);
        }
    }

    private void advanceHail() {
        Iterator<Stone> it = hail.iterator();
        while (it.hasNext()) {
            Stone h = it.next();
            h.prev = h.pos;
            if (!h.resting) {
                h.vel = h.vel.add(0, -0.046, 0).scale(0.98);
                Vec3 next = h.pos.add(h.vel);
                if (h.vel.y < 0) {
                    // Each stone samples its floor once per flight. A bounce below clears the
                    // value to NaN, so the next descent samples again at the new spot.
                    if (Double.isNaN(h.floor)) h.floor = surfaceUnder(next.x, next.z, next.y);
                    double rest = h.floor + h.r;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Fast stones bounce; slow ones come to rest.
                        if (h.vel.y < -0.12) {
                            h.vel = new Vec3(h.vel.x * 0.55, -h.vel.y * 0.34, h.vel.z * 0.55);
                            h.floor = Double.NaN;
                        } else {
                            h.resting = true;
                            h.vel = Vec3.ZERO;
                        }
                    }
                }
                h.pos = next;
            }
            if (++h.age >= h.life) it.remove();
        }
    }

    private float rim(Plate p) {
        // Brightness falls off quadratically from 1 at birth to 0 after RIM_LIFE ticks. At 8 ticks
        // it is (0.5)² = 0.25.
        float k = (age - p.born) / RIM_LIFE;
        return k >= 1f ? 0f : (1f - k) * (1f - k);
    }

    // ---- rendering -----------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;

        // The order matters only visually: plates first, shards last, so shards draw over the
        // floor effects.
        drawPlateLight(buffer, cam, camLeft, camUp);
        drawSleeve(buffer, cam, t);
        drawGather(buffer, cam, camLeft, camUp, t);
        drawBurst(buffer, cam, camLeft, camUp, t);
        drawShardLight(buffer, cam, t);
    }

    /** Bright rims, crack lattices and split lines of the plates on the floor. */
    private void drawPlateLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        for (Plate p : plates) {
            float k = rim(p) * fade;
            // Plates older than about RIM_LIFE ticks are skipped here but still filled in the dark
            // pass.
            if (k <= 0.02f) continue;
            // The rim, segment by segment, at each rim point's height.
            for (int i = 0; i < RIM_SEGS; i++) {
                double a0 = (Math.PI * 2 / RIM_SEGS) * i;
                double a1 = a0 + (Math.PI * 2 / RIM_SEGS);
                Vec3 r0 = p.rim[i];
                // The arc is centred on the plate at each rim point's own height, so the ring
                // steps with uneven ground.
                FxGeometry.ringArc(buffer, cam, p.at.x, r0.y + 0.02, p.at.z,
                        p.radius, p.radius * 0.26f, a0, a1, RIME, 0.6f * k, 2);
            }
            // Crack chords between rim points, pulled in toward the centre.
            for (int i = 0; i < LATTICE; i++) {
                Vec3 pa = p.rim[p.crackA[i]];
                Vec3 pb = p.rim[p.crackB[i]];
                // Both ends are pulled LATTICE_IN (18%) of the way toward the centre and lifted
                // above the fill.
                Vec3 from = pa.add(p.at.subtract(pa).scale(LATTICE_IN)).add(0, 0.04, 0);
                Vec3 to = pb.add(p.at.subtract(pb).scale(LATTICE_IN)).add(0, 0.04, 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, from, to,
                        p.radius * 0.07f, ICE, 0.45f * k);
            }
            // Split plates get a line across the travel direction.
            if (p.split) {
                // The split line uses the current aim, not the aim at the time the plate was laid.
                Vec3 across = new Vec3(-forward().z, 0, forward().x).scale(p.radius);
                FxGeometry.segment(buffer, cam, camLeft, camUp, p.at.add(across).add(0, 0.06, 0),
                        p.at.subtract(across).add(0, 0.06, 0), p.radius * 0.14f, RIME, 0.55f * k);
            }
        }
    }

    private void drawSleeve(VertexConsumer buffer, Vec3 cam, float t) {
        if (sleeve <= 0.04f || dying) return;
        double half = rollHalf();
        Vec3 f = forward();
        // The sleeve is anchored behind the ground patch, along -forward, and raised to about body
        // height.
        Vec3 tail = patch().add(0, half * 0.85, 0).subtract(f.scale(half * 2.2));
        FxGeometry.spiralDir(buffer, cam, tail.x, tail.y, tail.z, f,
                (float) (half * 0.75), (float) (half * 2.2), SLEEVE_TURNS, t * 0.22f,
                (float) (half * 0.13), FROST_MIST, 0.30f * sleeve * fade, SLEEVE_STEPS, 1f);
        FxGeometry.spiralDir(buffer, cam, tail.x, tail.y, tail.z, f,
                (float) (half * 0.62), (float) (half * 2.0), SLEEVE_TURNS, t * 0.22f + 1.2f,
                (float) (half * 0.08), ICE, 0.22f * sleeve * fade, SLEEVE_STEPS, 1f);
    }

    private void drawGather(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (gather <= 0.04f || casterFloor == null || dying) return;
        double half = rollHalf();
        // A ring and a star on the floor under the caster, growing with the gather.
        FxGeometry.ring(buffer, cam, casterFloor.x, casterFloor.y + 0.02, casterFloor.z,
                (float) (half * 1.2), (float) (half * 0.28), ICE, 0.34f * gather * fade, 26);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, casterFloor.x, casterFloor.y + half * 0.18,
                casterFloor.z, (float) (half * 0.48) * gather, (float) (half * 0.10), 6,
                RIME, ICE, 0.22f * gather * fade, t * 0.08f);
    }

    /**
     * The landing burst: a shock cylinder and disc at the impact point, a star,
     * and the ring of cold spreading and settling onto the ground.
     */
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst <= 0.03f || burstAt == null || coldAt == null) return;
        double half = rollHalf();
        // open rises from 0 toward 1 as burst decays by 0.86 per tick. After 5 ticks burst is
        // about 0.47, so open is about 0.53.
        float open = 1f - burst;
        float a = burst * fade;
        // Shock cylinder widening back along the aim from the impact.
        float shockR = (float) (half * (0.7 + open * 2.4));
        FxGeometry.cylinder(buffer, cam,
                impactPoint,
                impactPoint.subtract(dir.scale(half * 1.5)),
                0.05f * scale,
                shockR, SHOCK_SIDES, RIME, GLACIER, 0.55f * a, 0f);
        float plate = (float) (half * (0.5 + open * 1.4));
        FxGeometry.disc(buffer, cam, impactPoint, dir, plate, PLATE_SIDES, RIME, GLACIER, 0.5f * a, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                (float) half * 0.55f * burst, (float) half * 0.12f, 6, RIME, ICE, 0.32f * a, t * 0.12f);
        // The ring of cold spreading out and settling onto its ground points.
        float reach = burstR * (1f + open * 1.8f);
        float lerp = Math.min(1f, open);
        for (int i = 0; i < COLD_SEGS; i++) {
            double a0 = (Math.PI * 2 / COLD_SEGS) * i;
            double a1 = a0 + (Math.PI * 2 / COLD_SEGS);
            // Each arc segment's height blends from the burst centre to its own sampled ground
            // point as the ring opens, then sits BED_LIFT above it.
            double y = burstAt.y + (coldAt[i].y - burstAt.y) * lerp + BED_LIFT;
            FxGeometry.ringArc(buffer, cam, burstAt.x, y, burstAt.z, reach,
                    (float) (half * 0.34), a0, a1, ICE, 0.42f * a, 2);
        }
    }

    /** Bright pass of the flying and resting shards. */
    private void drawShardLight(VertexConsumer buffer, Vec3 cam, float t) {
        // Subtick fraction for interpolating between prev and pos, clamped to [0, 1].
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Shard s : shards) {
            float k = (1f - s.age / (float) s.life) * fade;
            if (k <= 0.03f) continue;
            Vec3 at = s.prev.lerp(s.pos, partial);
            FxGeometry.shard(buffer, cam, at, at.add(s.axis.scale(s.len)), s.wide * 0.55f,
                    s.roll, ICE, RIME, 0.45f * k);
        }
    }

    /** Dark pass: plate bodies, shard bodies and hail stones. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        for (Plate p : plates) {
            // Each plate filled as a fan from its centre out to the rim.
            Vec3 mid = p.at.add(0, 0.04, 0);
            for (int i = 0; i < RIM_SEGS; i++) {
                Vec3 p0 = p.rim[i];
                // The modulo closes the fan: the last segment joins back to the first rim point.
                Vec3 p1 = p.rim[(i + 1) % RIM_SEGS];
                FxGeometry.quadShaded(fog, cam,
                        mid.x, mid.y, mid.z, WET_ICE, 0.55f * fade,
                        p0.x, p0.y + 0.02, p0.z, WET_DARK, 0.38f * fade,
                        p1.x, p1.y + 0.02, p1.z, WET_DARK, 0.38f * fade,
                        mid.x, mid.y, mid.z, WET_ICE, 0.55f * fade);
            }
        }
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Shard s : shards) {
            // Dark bodies stay at full strength until about 55% of their life, then fade out. The
            // bright pass fades linearly from birth.
            float k = Math.min(1f, (1f - s.age / (float) s.life) * 2.2f) * fade;
            Vec3 at = s.prev.lerp(s.pos, partial);
            FxGeometry.shard(fog, cam, at, at.add(s.axis.scale(s.len)), s.wide,
                    s.roll, DEEP_BLUE, WET_ICE, 0.6f * k);
        }
        for (Stone h : hail) {
            float k = Math.min(1f, (1f - h.age / (float) h.life) * 2.4f) * fade;
            Vec3 at = h.prev.lerp(h.pos, partial);
            FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z, h.r,
                    WET_ICE, DEEP_BLUE, 0.55f * k, 7);
        }
    }
}
