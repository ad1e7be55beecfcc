package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Rollout: the caster tucks, rolls at the foe biting out patches of ground
 * as it goes, and slams into the target on the landing beat.
 *
 * Phases, all at {@link #NOMINAL} beats scaled to the duration:
 *
 *   TUCK (0-6)    tuck in, tan dust off the caster, thud on the first tick
 *   RUN  (6-26)   grit kicked ahead and dust thrown off both sides
 *   BITE (2-23)   bites of ground under the mass: rim ring, dark pit,
 *                 thrown rocks and dust
 *   STRIKE(26)    cylinder/disc shockwave, star burst, spur shards and a
 *                 widening ground crack under the target
 *   CARRY(32,39)  smaller bites after the landing
 *   SETTLE        dust sifting off the bite rims
 *
 * Nothing edits the world; the bites and the crack are drawn only.
 */
final class RolloutFx extends AbstractMoveFx {

    private static final int STONE = 0xFF837A70, SLATE = 0xFF565049, STONE_DARK = 0xFF2B2622;
    private static final int CRACK = 0xFF120F0C, GRIT = 0xFFE6D8BA, TAN_DUST = 0xFF9A8C74, DUST = 0xFF554C40;
    private static final int LIT_EDGE = 0xFFFFCE8A;
    private static final int NOMINAL = 50;
    private static final int TUCK_END = 6;
    /** Beats at which the ground under the rolling mass is bitten. */
    private static final int[] BITE_NOMINAL = {2, 7, 11, 14, 17, 20, 23};
    private static final int LAND = 26;
    /** Smaller bites taken after the landing. */
    private static final int[] CARRY_NOMINAL = {32, 39};
    /** The caster's thrust stops this many ticks short of the landing. */
    private static final int THRUST_TO_IMPACT = 4;
    private static final int RIM_SEGS = 12;
    private static final double BITE_DEPTH = 0.35;
    private static final double BED_LIFT = 0.02;
    private static final float RIM_LIFE = 14f;
    private static final double GRIND_SPAN = 1.5;
    private static final int CRACK_SEGS = 18;
    private static final float CRACK_REACH = 3.1f;
    private static final int SHOCK_SIDES = 14;
    private static final int PLATE_SIDES = 16;
    /** Spur shards thrown from the impact point. */
    private static final int SPURS = 9;
    /** Smallest bite radius, as a share of the body's half-width. */
    private static final double MIN_SHARE = 0.18;

    private static final class Bite {
        Vec3 at;
        Vec3[] rim;
        float radius;
        int born;
    }

    private static final class Rock {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        double yaw, spin;
        int age, life;
        long seed;
        double floor = Double.NaN;
        boolean resting;
    }

    private final List<Bite> bites = new ArrayList<>();
    private final List<Rock> rocks = new ArrayList<>();
    private final Entity user;

    /** Event ticks, scaled from the nominal beats to the effect's duration. */
    private final int[] biteAt;
    private final int[] carryAt;
    private final int tuckEnd;
    private final int landTick;

    private Vec3 patchNow;
    private Vec3 casterFloor;
    private Vec3[] crackAt;

    private float tuck;
    private float grind;
    private float impact;
    private Vec3 crackFrom;
    private float crackR;
    private final List<Vec3> spurs = new ArrayList<>();

    private int nextBite, nextCarry;
    private boolean thrown, struck;
    private boolean settled;

    RolloutFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        tuckEnd = beat(TUCK_END);
        landTick = beat(LAND);
        biteAt = new int[BITE_NOMINAL.length];
        for (int i = 0; i < biteAt.length; i++) {
            // Run bites are clamped to one tick before the landing, so at short durations none can
            // fall on or after the strike beat; several may then share a tick and all fire in
            // order.
            biteAt[i] = Math.min(landTick - 1, beat(BITE_NOMINAL[i]));
        }
        carryAt = new int[CARRY_NOMINAL.length];
        for (int i = 0; i < carryAt.length; i++) {
            // Carry bites are pushed at least two ticks past the landing, so they never coincide
            // with the strike bite even when scaling squeezes the beats together.
            carryAt[i] = Math.max(landTick + 2, beat(CARRY_NOMINAL[i]));
        }
        // Set up before the first tick, since the thrust scheduled in the tuck relies on the
        // contact move being in place.
        contactMove();
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the real duration, rounding and never returning less than 1.
        // With duration 25, beat 26 gives round(13.0) = 13 and beat 2 gives 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The caster's drawn box, or a box around the source once the caster
        is gone. */
    private AABB body() {
        if (user == null || user.isRemoved()) {
            // Fallback box about the source: 1.2 wide, reaching 1.2 below and 0.4 above it, so the
            // bites still have a size once the caster is removed.
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        }
        return drawnBox(user);
    }

    /** What the player SEES, which is what the bite is measured from. */
    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double rollHalf() {
        AABB box = drawn();
        // Half of the wider horizontal side; every bite, arc and crack is sized from this, so a
        // wider pose gives bigger effects.
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private Vec3 forward() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-vertical aim has no usable flat heading, so +X stands in to keep the normalize
        // away from a zero vector.
        return flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 across() {
        Vec3 f = forward();
        // Forward turned a quarter turn about the vertical axis, still of unit length.
        return new Vec3(-f.z, 0, f.x);
    }

    /** Ground under the caster's body, or the caster's ground before the
        first tick has measured it. */
    private Vec3 patch() {
        return patchNow != null ? patchNow : casterGround();
    }

    @Override
    protected void onTick() {
        AABB box = body();
        double px = box.getCenter().x, pz = box.getCenter().z;
        // The patch is measured again on every tick so bites follow the body as it rolls;
        // surfaceUnder is searched from the box's bottom.
        patchNow = new Vec3(px, surfaceUnder(px, pz, box.minY), pz);
        casterFloor = casterGround();

        // Once the tuck ends it eases out by 6% a tick rather than dropping to zero.
        if (age <= tuckEnd) tuckAct(); else tuck *= 0.94f;

        // A while loop rather than an if, so several bites sharing one scaled tick all fire in the
        // same tick.
        while (nextBite < biteAt.length && age >= biteAt[nextBite]) {
            // Run bites widen by index: 0.52 of the half-width for the first, 0.85 for the
            // seventh.
            takeBite(0.52 + nextBite * 0.055, nextBite);
            nextBite++;
        }
        if (age > tuckEnd && age < landTick) runAct();
        // The strike lands on its beat, whether or not anything is hit.
        if (age >= landTick && !struck) strikeAct();

        while (nextCarry < carryAt.length && age >= carryAt[nextCarry]) {
            // Carry bites shrink: 0.72 then 0.56; MIN_SHARE keeps the floor at 0.18.
            takeBite(0.72 - nextCarry * 0.16, -1);
            nextCarry++;
        }
        // Starts on the last carry tick and runs on every tick after it.
        if (age >= carryAt[carryAt.length - 1]) settleAct();

        // Decay runs after the acts, so a bite or strike on this tick still draws at full strength
        // before easing off.
        grind *= 0.82f;
        impact *= 0.85f;
        advanceRocks();
    }

    @Override
    protected void onMissed() {
        // Move the crack under the target's current position.
        if (struck) placeCrack();
    }

    private void tuckAct() {
        // The division guard keeps a zero tuck end from dividing by zero; the tuck is capped at 1.
        tuck = Math.min(1f, tuck + 1f / Math.max(1, tuckEnd));
        // Sound and thrust happen only once, on the first tuck tick.
        if (!thrown) {
            thrown = true;
            sound(casterFloor, SoundEvents.ROOTED_DIRT_BREAK, 0.6f, 0.55f);
            sound(casterFloor, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.55f);
            // The thrust runs out THRUST_TO_IMPACT ticks before the landing and is never scheduled
            // for a negative length.
            thrustSelf(Math.max(0, landTick - 1 - THRUST_TO_IMPACT));
        }
        double r = rollHalf() * 1.2;
        for (int i = 0; i < 3; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * 2 * Math.PI);
            Vec3 at = casterFloor.add(out.scale(r));
            // Dust is drawn slightly inward toward the caster and rises.
            puff(groundAt(at.x, at.z).add(0, 0.06, 0).add(jitter(0.1)),
                    out.scale(-0.02).add(0, 0.035, 0), 16 + rnd.nextInt(8),
                    0.18f, 0.025f, DUST, 0.24f, 0.0016f, 0.94f);
        }
        if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0, -0.015, 0).add(jitter(0.02)),
                    10 + rnd.nextInt(5), 0.045f * scale, TAN_DUST, GRIT, 0.004f, 0.96f);
        }
    }

    private void runAct() {
        double half = rollHalf();
        // Grit is kicked just ahead of the leading edge of the rolling body.
        Vec3 lead = patch().add(forward().scale(half * 1.05));
        if (age % 2 == 0) {
            mote(groundAt(lead.x, lead.z).add(0, half * 0.22, 0).add(jitter(0.16)),
                    forward().scale(0.07).add(jitter(0.02)), 8 + rnd.nextInt(5),
                    0.05f * scale, GRIT, LIT_EDGE, 0.006f, 0.95f);
        }
        Vec3 side = across();
        for (int i = 0; i < 2; i++) {
            // Two puffs, one to each side, pushed away from the body.
            int s = i == 0 ? 1 : -1;
            Vec3 at = patch().add(side.scale(s * half * 0.8));
            puff(groundAt(at.x, at.z).add(0, 0.08, 0).add(jitter(0.1)),
                    side.scale(s * (0.04 + rnd.nextDouble() * 0.03))
                            .add(forward().scale(0.02)).add(0, 0.04, 0),
                    18 + rnd.nextInt(9), 0.22f, 0.03f, DUST, 0.26f, 0.002f, 0.94f);
        }
    }

    /** Bites out a patch of ground under the mass. */
    private void takeBite(double share, int index) {
        double half = rollHalf();
        Bite b = new Bite();
        b.at = patch();
        // MIN_SHARE is a floor under the share, so a bite is never smaller than 0.18 of the
        // half-width.
        b.radius = (float) (half * Math.max(MIN_SHARE, share));
        b.born = age;
        b.rim = new Vec3[RIM_SEGS];
        for (int i = 0; i < RIM_SEGS; i++) {
            double a = i * (Math.PI * 2 / RIM_SEGS);
            double x = b.at.x + Math.cos(a) * b.radius;
            double z = b.at.z + Math.sin(a) * b.radius;
            // Each rim point is fitted to the terrain, so rims and pits follow uneven ground.
            b.rim[i] = groundAt(x, z);
        }
        bites.add(b);
        // Each bite restarts the grind arcs at full strength.
        grind = 1f;

        throwRock(b.at, b.radius, 2 + rnd.nextInt(3));
        for (int i = 0; i < 4; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * 2 * Math.PI);
            Vec3 at = b.at.add(out.scale(b.radius * (0.5 + rnd.nextDouble() * 0.6)));
            puff(groundAt(at.x, at.z).add(0, 0.07, 0).add(jitter(0.1)),
                    out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.04, 0),
                    20 + rnd.nextInt(10), 0.24f, 0.035f, DUST, 0.28f, 0.0018f, 0.94f);
        }
        for (int i = 0; i < 5; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * 2 * Math.PI);
            mote(b.at.add(out.scale(b.radius * 0.7)).add(0, 0.06, 0),
                    out.scale(0.05).add(0, 0.09 + rnd.nextDouble() * 0.05, 0),
                    12 + rnd.nextInt(8), 0.05f * scale, GRIT, LIT_EDGE, 0.012f, 0.95f);
        }
        // Only every other run bite makes a sound; strike and carry bites
        // (index -1) stay silent here.
        if (index >= 0 && index % 2 == 0) {
            // Pitch climbs with the run bite: 0.62, 0.76, 0.90, 1.04 for indices 0, 2, 4, 6.
            float pitch = 0.62f + index * 0.07f;
            sound(b.at, index == 0 ? SoundEvents.ROOTED_DIRT_BREAK : SoundEvents.STONE_BREAK, 0.55f, pitch);
            sound(b.at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f, Math.max(0.5f, pitch - 0.05f));
        }
    }

    private void strikeAct() {
        // Set first so the strike runs once; the onTick guard relies on it.
        struck = true;
        impact = 1f;
        // The strike bite is a full-share bite and carries index -1, so it makes no bite sound of
        // its own.
        takeBite(1.0, -1);
        // The crack is placed before the rubble below is thrown from crackFrom and crackR.
        placeCrack();

        strikeTarget(1.15f, React.RATTLE);
        traumaNear(0.5f, 30);
        sound(impactPoint, SoundEvents.MACE_SMASH_GROUND_HEAVY, 0.95f, 0.75f);
        sound(impactPoint, SoundEvents.DEEPSLATE_BREAK, 0.85f, 0.55f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.85f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 0.8f);

        // Cleared first so the shards are never doubled up.
        spurs.clear();
        for (int i = 0; i < SPURS; i++) {
            spurs.add(aroundAim(rnd.nextDouble() * 2 * Math.PI)
                    .add(jitter(0.3)).add(dir.scale(0.2)).normalize());
        }
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * 2 * Math.PI).add(jitter(0.5))
                    .subtract(dir.scale(0.25 + rnd.nextDouble() * 0.3)).normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.26).add(0, 0.1, 0),
                    16 + rnd.nextInt(12), 0.07f * scale, rnd.nextBoolean() ? GRIT : TAN_DUST,
                    LIT_EDGE, 0.022f, 0.94f);
        }
        // Rubble and dust thrown from the crack under the target.
        throwRock(crackFrom, crackR * 0.6f, 10);
        for (int i = 0; i < 14; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * 2 * Math.PI);
            Vec3 at = crackFrom.add(out.scale(crackR * (0.6 + rnd.nextDouble() * 0.9)));
            puff(groundAt(at.x, at.z).add(0, 0.08, 0).add(jitter(0.14)),
                    out.scale(0.08 + rnd.nextDouble() * 0.06).add(0, 0.045, 0),
                    26 + rnd.nextInt(14), 0.34f, 0.05f, DUST, 0.34f, 0.0018f, 0.94f);
        }
    }

    /** Centres the crack on the target's ground, sized to the larger of the
        caster's and the target's half-widths, with its points fitted onto the
        terrain. */
    private void placeCrack() {
        crackFrom = groundAt(targetCenter.x, targetCenter.z);
        AABB victim = posedTargetBox();
        double foot = victim != null
                ? Math.max(victim.getXsize(), victim.getZsize()) * 0.5
                : rollHalf();
        // The crack is never smaller than the rolling body, even around a thin target.
        crackR = (float) Math.max(rollHalf(), foot);
        double reach = crackR * CRACK_REACH;
        crackAt = new Vec3[CRACK_SEGS];
        for (int i = 0; i < CRACK_SEGS; i++) {
            // The half-step offset puts each point mid-segment, matching the arcs drawn from a0 to
            // a1 in drawStrike.
            double a = (Math.PI * 2 / CRACK_SEGS) * (i + 0.5);
            crackAt[i] = groundAt(crackFrom.x + Math.cos(a) * reach,
                    crackFrom.z + Math.sin(a) * reach);
        }
    }

    /** After the last carry bite, dust slowly sifts off the bite rims.
        Visual only - nothing here is a block. */
    private void settleAct() {
        // Guards the random pick below from an empty list.
        if (bites.isEmpty()) return;
        if (!settled) {
            settled = true;
            sound(bites.get(bites.size() - 1).at, SoundEvents.SAND_FALL, 0.4f, 0.6f);
        }
        if (age % 3 == 0) {
            Bite b = bites.get(rnd.nextInt(bites.size()));
            Vec3 lip = b.rim[rnd.nextInt(RIM_SEGS)];
            puff(lip.add(0, 0.05, 0).add(jitter(0.08)), new Vec3(0, -0.01, 0).add(jitter(0.006)),
                    22 + rnd.nextInt(10), 0.14f, 0.018f, DUST, 0.2f, 0.0014f, 0.95f);
        }
    }

    private void throwRock(Vec3 from, float radius, int count) {
        for (int i = 0; i < count; i++) {
            Rock r = new Rock();
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * 2 * Math.PI);
            // Rocks start within the inner 30–90% of the radius, lifted a quarter radius.
            r.pos = from.add(out.scale(radius * (0.3 + rnd.nextDouble() * 0.6)))
                    .add(0, radius * 0.25, 0);
            r.prev = r.pos;
            // Thrown outward, forward and up.
            r.vel = out.scale(0.09 + rnd.nextDouble() * 0.13)
                    .add(forward().scale(0.03 + rnd.nextDouble() * 0.07))
                    .add(0, 0.15 + rnd.nextDouble() * 0.13, 0);
            // Rock size scales with the radius: 16–32% of it, flattened vertically to 72%.
            float g = (float) (radius * (0.16 + rnd.nextDouble() * 0.16));
            r.hx = g;
            r.hy = g * 0.72f;
            r.hz = g * (0.8f + rnd.nextFloat() * 0.5f);
            r.yaw = rnd.nextDouble() * Math.PI * 2;
            r.spin = (rnd.nextDouble() - 0.5) * 0.45;
            r.seed = rnd.nextLong();
            r.life = 34 + rnd.nextInt(20);
            rocks.add(r);
        }
    }

    private void advanceRocks() {
        Iterator<Rock> it = rocks.iterator();
        while (it.hasNext()) {
            Rock r = it.next();
            r.prev = r.pos;
            if (!r.resting) {
                // Gravity of 0.044 a tick, with 2.6% drag on each tick.
                r.vel = r.vel.add(0, -0.044, 0).scale(0.974);
                Vec3 next = r.pos.add(r.vel);
                if (r.vel.y < 0) {
                    // The floor is looked up once per fall and cached; after a bounce it is
                    // cleared so the next descent measures it again.
                    if (Double.isNaN(r.floor)) r.floor = surfaceUnder(next.x, next.z, next.y);
                    // The rock rests on its half-height, not its centre.
                    double rest = r.floor + r.hy;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Only a fall faster than 0.14 a tick bounces, keeping 26% of the vertical
                        // speed and 40% of the horizontal.
                        if (r.vel.y < -0.14) {
                            // Hard landings bounce; soft ones come to rest.
                            r.vel = new Vec3(r.vel.x * 0.4, -r.vel.y * 0.26, r.vel.z * 0.4);
                            r.spin *= 0.45;
                            r.floor = Double.NaN;
                        } else {
                            r.resting = true;
                            r.vel = Vec3.ZERO;
                            r.spin = 0;
                        }
                    }
                }
                r.pos = next;
                r.yaw += r.spin;
            }
            // Resting rocks still age and are removed once their life runs out.
            if (++r.age >= r.life) it.remove();
        }
    }

    /** Rim ridge: full at the bite and fading quadratically over
        {@link #RIM_LIFE} ticks. */
    private float rim(Bite b) {
        // Quadratic fade: at 7 of 14 ticks the rim stands at 0.25.
        float k = (age - b.born) / RIM_LIFE;
        if (k >= 1f) return 0f;
        return (1f - k) * (1f - k);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the effect has almost faded.
        if (fade <= 0.03f) return;

        drawRims(buffer, cam);
        drawGrind(buffer, cam);
        drawTuck(buffer, cam, camLeft, camUp, t);
        drawStrike(buffer, cam, camLeft, camUp, t);
    }

    /** Fading lit rings around each bite, each segment at its rim point's
        height. */
    private void drawRims(VertexConsumer buffer, Vec3 cam) {
        for (Bite b : bites) {
            float k = rim(b) * fade;
            if (k <= 0.02f) continue;
            for (int i = 0; i < RIM_SEGS; i++) {
                double a0 = i * (Math.PI * 2 / RIM_SEGS);
                double a1 = a0 + Math.PI * 2 / RIM_SEGS;
                Vec3 p = b.rim[i];
                // Each arc uses its own rim point's height, so the ring steps with the ground.
                FxGeometry.ringArc(buffer, cam, b.at.x, p.y + BED_LIFT, b.at.z,
                        b.radius, b.radius * 0.3f,
                        a0, a1, LIT_EDGE, 0.55f * k, 2);
            }
        }
    }

    /** GRIND: scraping arcs around the rolling body's side axis, fading
        after each bite. */
    private void drawGrind(VertexConsumer buffer, Vec3 cam) {
        if (grind <= 0.04f) return;
        double half = rollHalf();
        Vec3 axis = across();
        // The arcs centre one half-width up, on the body's roll axis.
        Vec3 centre = patch().add(0, half, 0);
        float a = 0.45f * grind * fade;
        FxGeometry.ringArcDir(buffer, cam, centre.x, centre.y, centre.z, axis,
                (float) half, (float) (half * 0.22), Math.PI - 0.75, Math.PI + 0.75,
                GRIT, a, 9);
        FxGeometry.ringArcDir(buffer, cam, centre.x, centre.y, centre.z, axis,
                (float) (half * 0.94), (float) (half * 0.09), Math.PI - 0.525, Math.PI + 0.525,
                LIT_EDGE, a * 0.8f, 7);
    }

    /** TUCK: the gather at the base of the cast. */
    private void drawTuck(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Hidden while dying and until the first tick has set the caster's floor.
        if (tuck <= 0.04f || casterFloor == null || dying) return;
        double half = rollHalf();
        FxGeometry.ring(buffer, cam, casterFloor.x, casterFloor.y + BED_LIFT, casterFloor.z,
                (float) (half * 1.15), (float) (half * 0.3), TAN_DUST, 0.34f * tuck * fade, 24);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, casterFloor.x, casterFloor.y + half * 0.16, casterFloor.z,
                (float) (half * 0.45) * tuck, (float) (half * 0.09), 4,
                GRIT, LIT_EDGE, 0.2f * tuck * fade, t * 0.1f);
    }

    /** IMPACT: shockwave, spurs and a crack band that widens as it fades. */
    private void drawStrike(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The crack is checked because impact is only raised once the crack has been placed.
        if (impact <= 0.03f || crackFrom == null || crackAt == null) return;
        double half = rollHalf();
        // open grows from 0 to nearly 1 as the impact decays, and drives every widening below.
        float open = 1f - impact;
        float a = impact * fade;

        // Shockwave: a cylinder back along the aim plus a disc on the
        // striking face.
        float shockR = (float) (half * (0.8 + open * 2.6));
        // 0.05*scale and shockR are the radii of the two ends of the cylinder along the aim.
        FxGeometry.cylinder(buffer, cam, impactPoint, impactPoint.subtract(dir.scale(half * 1.7)),
                0.05f * scale, shockR, SHOCK_SIDES, GRIT, SLATE, 0.6f * a, 0);
        float plate = (float) (half * (0.55 + open * 1.5));
        FxGeometry.disc(buffer, cam, impactPoint, dir, plate, PLATE_SIDES,
                GRIT, SLATE, 0.5f * a, 0);

        // Spur shards out from the impact point.
        for (Vec3 d : spurs) {
            Vec3 tip = impactPoint.add(d.scale(half * (0.5 + open * 1.7)));
            FxGeometry.shard(buffer, cam, impactPoint, tip, (float) (half * 0.16) * impact,
                    SLATE, GRIT, 0.65f * a);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                (float) half * 0.55f * impact, (float) half * 0.13f, 4,
                GRIT, LIT_EDGE, 0.3f * a, t * 0.14f);

        // Ground crack: a widening ring whose segments settle onto the
        // terrain as it opens.
        float reach = crackR * (1f + open * 2.1f);
        // Points begin at the centre height and ease toward their terrain heights as the crack
        // opens.
        float lerp = Math.min(1f, open);
        for (int i = 0; i < CRACK_SEGS; i++) {
            double a0 = (Math.PI * 2 / CRACK_SEGS) * i;
            double a1 = a0 + (Math.PI * 2 / CRACK_SEGS);
            double y = crackFrom.y + (crackAt[i].y - crackFrom.y) * lerp + BED_LIFT;
            FxGeometry.ringArc(buffer, cam, crackFrom.x, y, crackFrom.z,
                    reach, (float) (half * 0.4), a0, a1, TAN_DUST, 0.45f * a, 2);
        }
    }

    /**
     * DARK layer: a shaded pit under each bite, dark at the bottom and
     * lighter at the rim, plus the thrown rocks fading out over their life.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        for (Bite b : bites) {
            // The pit bottom sinks 35% of the radius below the bite centre.
            Vec3 pit = b.at.add(0, -b.radius * BITE_DEPTH, 0);
            for (int i = 0; i < RIM_SEGS; i++) {
                // The modulo closes the ring by joining the last rim point to the first.
                Vec3 p0 = b.rim[i], p1 = b.rim[(i + 1) % RIM_SEGS];
                FxGeometry.quadShaded(fog, cam,
                        pit.x, pit.y, pit.z, CRACK, 0.8f * fade,
                        p0.x, p0.y + BED_LIFT, p0.z, STONE_DARK, 0.55f * fade,
                        p1.x, p1.y + BED_LIFT, p1.z, STONE_DARK, 0.55f * fade,
                        pit.x, pit.y, pit.z, CRACK, 0.8f * fade);
            }
        }
        // The sub-tick fraction, clamped to 0–1, so rocks are placed between their last two
        // positions.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Rock r : rocks) {
            float k = 1f - r.age / (float) r.life;
            Vec3 at = r.prev.lerp(r.pos, partial);
            FxGeometry.boulder(fog, cam, at, r.hx, r.hy, r.hz, 0.38f, r.seed, r.yaw,
                    STONE, STONE_DARK, Math.min(1f, k * 2.2f) * fade);
        }
    }
}
