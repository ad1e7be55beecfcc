/*
 * Plays a mud-jet move effect on a tick timeline scaled from a 46-tick nominal length. A well
 * opens at the caster's ground, a sagging rope of mud grows from the well's lip to a low point on
 * the target, and a mud patch and cake then linger there before draining away. onTick refreshes
 * the anchor points first, runs whichever phase methods the current age selects, and then steps
 * the thrown gobs. The phase methods only set intensity levels, rim outlines and one-shot flags.
 * renderCore and renderDark read that shared state each frame to draw the highlight streaks and
 * rings and the dark mud geometry. A miss skips the patch and cake and sprays gobs at the impact
 * point instead.
 */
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
 * Render methods check the rim arrays and anchors for null because these stay unset until the
 * matching phase has run.
 */
final class MudShotFx extends AbstractMoveFx {

    /**
     * Packed colour constants. MUD_DEEP shades centres, MUD_WET shades rims, MUD_DRY marks resting
     * gobs, and SHEEN is used for highlights and motes.
     */
    private static final int MUD_WET = 0xFF4A3524;
    private static final int MUD_DEEP = 0xFF2B1E13;
    private static final int MUD_DRY = 0xFF7D6C56;
    private static final int GRIT = 0xFF8C8578;
    private static final int DUST = 0xFF6A5C48;
    private static final int SHEEN = 0xFFB59B76;

    /**
     * Phase beats given at a nominal effect length of NOMINAL ticks; beat() rescales each one to
     * the real duration.
     */
    private static final int NOMINAL = 46;
    private static final int WELL = 9;
    private static final int JET = 12;
    private static final int LAND = 23;
    private static final int MIRE_END = 36;

    /**
     * Subtracted from the jet tick to get the thrustSelf length; for example, jetTick 12 gives 12
     * - 1 - 4 = 7.
     */
    private static final int THRUST_TO_IMPACT = 4;
    /**
     * Each tick FALL is taken from a gob's vertical velocity and the whole velocity is then
     * multiplied by GOB_DRAG; BED_LIFT raises the well and mire beds just above their sampled
     * surface points.
     */
    private static final double FALL = 0.032;
    private static final double GOB_DRAG = 0.985;
    private static final double BED_LIFT = 0.03;

    /**
     * Rim point counts for the well and patch outlines, plus the rope's segment count, its
     * downward sag as a fraction of span, and its cylinder side count.
     */
    private static final int WELL_RIM = 14;
    private static final int MIRE_RIM = 20;
    private static final int JET_SEGS = 12;
    private static final double JET_SAG = 0.13;
    private static final int JET_SIDES = 8;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A thrown clump of mud simulated per tick; hx, hy and hz size its drawn shape, and hy is also
     * its resting height above floor. floor is NaN until looked up, and NEGATIVE_INFINITY when
     * nothing lies below, so such a gob falls until its life ends.
     */
    private static final class Gob {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        double yaw, spin;
        long seed;
        double floor = Double.NaN;
        int age, life;
        boolean resting;
    }

    /**
     * Live gobs, appended by throwGobs and removed by advanceGobs once age reaches life.
     */
    private final List<Gob> gobs = new ArrayList<>();

    /**
     * Absolute ages at which the well phase ends, the jet fires, the jet lands and the mire phase
     * ends; all four are fixed in the constructor.
     */
    private final int wellTick;
    private final int jetTick;
    private final int landTick;
    private final int mireEnd;

    /**
     * Rims are cut once. wellAt freezes once the well breaks and mireAt freezes once the hit
     * lands, while shinAt and reachNow are refreshed every tick.
     */
    private Vec3[] wellRim, mireRim;
    private Vec3 wellAt, mireAt, shinAt;
    private double reachNow;

    /**
     * Levels from 0 to 1 that scale each part's alpha, raised in their phases and lowered in
     * drainAct. slaps caps landing sounds at five, and broke, fired and hosed make the well
     * opening, jet launch and hit run once each.
     */
    private float well, jet, cake, mire;
    private int slaps;
    private boolean broke, fired, hosed;

    MudShotFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The max floors keep the phases in order with minimum gaps. For duration 23 the beats are
        // 5, 6, 12 and 18, so wellTick is 5, jetTick is max(7, 6) = 7, landTick is max(12, 12) =
        // 12 and mireEnd is 18.
        wellTick = Math.max(2, beat(WELL));
        jetTick = Math.max(wellTick + 2, beat(JET));
        landTick = Math.max(jetTick + 5, beat(LAND));
        mireEnd = Math.max(landTick + 6, beat(MIRE_END));
    }

    private int beat(int nominal) {
        // Rounds the rescaled tick and returns at least 1; with duration equal to NOMINAL the
        // nominal value comes back unchanged.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Effect size is the largest side of the posed user box, or half the target box height when
     * posedUserBox returns null. Well, rope and gob sizes all scale from it.
     */
    private double measureReach() {
        AABB posed = posedUserBox();
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    private double reach() {
        // Uses the value cached at the start of the tick when it is positive; otherwise it
        // measures again, so calls made before the first tick still get a size.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private Vec3 forward() {
        // Flattens the aim to the horizontal plane; a nearly vertical aim falls back to +X so
        // later cross products and normalisation get a usable axis.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 floorAt(double x, double z, double fallbackY) {
        // Snaps an XZ position onto the height from surfaceUnder, passing fallbackY through to it.
        return new Vec3(x, surfaceUnder(x, z, fallbackY), z);
    }

    private Vec3 shinOf() {
        // On a miss the contact point is the impact point itself. Otherwise it sits 26% up the
        // target box, moved back against forward() by 0.9 of the half width; a box 0.6 wide and
        // 1.8 tall gives minY + 0.468 and a 0.27 offset.
        if (missed) return impactPoint;
        AABB drawn = posedTargetBox();
        AABB box = drawn != null ? drawn : targetBox;
        double half = Math.max(box.getXsize(), box.getZsize()) * 0.5;
        double legY = box.minY + box.getYsize() * 0.26;
        return new Vec3(targetCenter.x, legY, targetCenter.z).subtract(forward().scale(half * 0.9));
    }

    private double mireR() {
        // The patch radius is 1.45 times half the box's wider horizontal side; for example, width
        // 0.6 gives 0.435.
        AABB drawn = posedTargetBox();
        AABB box = drawn != null ? drawn : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5 * 1.45;
    }

    /**
     * Returns a unit direction on the circle across the flight path. u is horizontal and
     * perpendicular to forward(), and v = forward × u works out to straight down, so angle 0
     * points sideways and π/2 points down.
     */
    private Vec3 aroundFlight(double angle) {
        Vec3 a = forward();
        Vec3 u = a.cross(UP);
        u = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = a.cross(u).normalize();
        return u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
    }

    @Override
    protected void onTick() {
        // Anchors are refreshed before any phase runs, so this tick's actions use current
        // positions.
        reachNow = measureReach();
        shinAt = shinOf();
        if (!broke) wellAt = casterGround();
        if (!missed && !hosed) mireAt = groundAt(targetCenter.x, targetCenter.z);

        // fireAct and hoseAct are gated by flags, so each runs once even as age moves past its
        // tick. crossAct covers only the ticks strictly between jetTick and landTick, and mireAct
        // and drainAct split at mireEnd.
        if (age <= wellTick) wellAct();
        if (age >= jetTick && !fired) fireAct();
        if (age > jetTick && age < landTick) crossAct();
        if (age >= landTick && !hosed) hoseAct();
        if (age >= landTick && age < mireEnd) mireAct();
        if (age >= mireEnd) drainAct();

        // Gobs step on every tick, including after the phases finish, so late throws still fall
        // and expire.
        advanceGobs();
    }

    private void wellAct() {
        // Raises the well level by 1/wellTick per tick, so it reaches 1 by about wellTick.
        well = Math.min(1f, well + 1f / Math.max(1, wellTick));
        // The first call cuts the rim around the wellAt that onTick has just set, and starts a
        // caster thrust that ends a few ticks before the jet fires.
        if (!broke) {
            broke = true;
            cutWell();
            thrustSelf(Math.max(0f, jetTick - 1 - THRUST_TO_IMPACT));
            sound(wellAt, SoundEvents.ROOTED_DIRT_BREAK, 0.6f, 0.6f);
            sound(wellAt, SoundEvents.MUD_BREAK, 0.55f, 0.55f);
            sound(wellAt, SoundEvents.GRAVEL_BREAK, 0.45f, 0.65f);
        }
        // Each tick, two small dust puffs rise from random spots within 0.3 reach of the well.
        for (int i = 0; i < 2; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = wellAt.add(out.scale(reach() * 0.3 * rnd.nextDouble()));
            puff(floorAt(at.x, at.z, wellAt.y).add(0, 0.09, 0), out.scale(0.015).add(0, 0.035 + rnd.nextDouble() * 0.02, 0), 14 + rnd.nextInt(8), 0.15f, 0.025f, DUST, 0.26f, 0.0016f, 0.94f);
        }
        if (age % 3 == 0) sound(wellAt, SoundEvents.SLIME_SQUISH, 0.26f, 0.6f + rnd.nextFloat() * 0.25f);
    }

    private void cutWell() {
        // Rim points lie at 0.36 reach, each radius scaled by a random 0.82 to 1.10 and dropped
        // onto the surface, which gives an uneven outline.
        double r = reach() * 0.36;
        wellRim = new Vec3[WELL_RIM];
        for (int i = 0; i < WELL_RIM; i++) {
            double a = Math.PI * 2 / WELL_RIM * i;
            double k = 0.82 + 0.28 * rnd.nextDouble();
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, a).scale(r * k);
            Vec3 at = wellAt.add(out);
            wellRim[i] = floorAt(at.x, at.z, wellAt.y);
        }
    }

    private void fireAct() {
        // Sets the jet to full and bursts 12 dust puffs, pushed forward, from a band 0.3 to 0.7
        // reach around the well. When this runs on the jet tick itself, run() is still 0, so these
        // gobs start at the lip.
        fired = true;
        jet = 1f;
        sound(wellAt, SoundEvents.MUD_BREAK, 0.95f, 0.62f);
        sound(wellAt, SoundEvents.HONEY_BLOCK_SLIDE, 0.7f, 0.55f);
        sound(wellAt, SoundEvents.SPLASH_POTION_THROW, 0.45f, 0.6f);
        sound(wellAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, 0.75f);
        traumaNear(0.14f, 22);
        Vec3 fwd = forward();
        for (int i = 0; i < 12; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = wellAt.add(out.scale(reach() * (0.3 + rnd.nextDouble() * 0.4)));
            puff(floorAt(at.x, at.z, wellAt.y).add(0, 0.09, 0).add(jitter(0.1)), out.scale(0.05).add(fwd.scale(0.07)).add(0, 0.045, 0), 22 + rnd.nextInt(12), 0.26f, 0.04f, DUST, 0.32f, 0.0018f, 0.94f);
        }
        throwGobs(6, 0.34);
    }

    private void crossAct() {
        // While the jet crosses, every even tick throws two gobs from the moving head, and every
        // tick sheds two grit motes there.
        if ((age & 1) == 0) throwGobs(2, 0.26);
        if (age % 3 == 0) sound(jetHead(), SoundEvents.SLIME_ATTACK, 0.3f, 0.6f + rnd.nextFloat() * 0.25f);
        Vec3 head = jetHead();
        for (int i = 0; i < 2; i++) {
            mote(head.add(jitter(reach() * 0.1)), forward().scale(0.07).add(jitter(0.03)).add(0, 0.02, 0), 10 + rnd.nextInt(6), 0.035f * scale, rnd.nextBoolean() ? GRIT : SHEEN, MUD_DRY, 0.014f, 0.95f);
        }
    }

    private void hoseAct() {
        // The flag is set first, so a miss also runs this only once. A miss sprays gobs and plays
        // sounds at the impact point, leaving the cake, the mire level and the patch rim unset.
        hosed = true;
        if (missed) {
            throwGobs(9, 0.42);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.45f, 1.05f);
            sound(impactPoint, SoundEvents.MUD_BREAK, 0.4f, 0.85f);
            return;
        }
        cake = 1f;
        mire = 1f;
        cutMire();
        strikeTarget(0.85f, React.SNAP);
        traumaNear(0.3f, 24);
        sound(shinAt, SoundEvents.MUD_BREAK, 1f, 0.58f);
        sound(shinAt, SoundEvents.SLIME_ATTACK, 0.9f, 0.55f);
        sound(shinAt, SoundEvents.GRAVEL_BREAK, 0.55f, 0.68f);
        sound(shinAt, SoundEvents.HONEY_BLOCK_SLIDE, 0.5f, 0.6f);
        double r = mireR();
        // Twenty puffs burst from the contact point along the across-flight circle, biased
        // backward by 0.35 of forward() and sized from the patch radius.
        for (int i = 0; i < 20; i++) {
            Vec3 out = aroundFlight(rnd.nextDouble() * Math.PI * 2).add(forward().scale(-0.35)).normalize();
            puff(shinAt.add(out.scale(r * 0.35)), out.scale(0.06 + rnd.nextDouble() * 0.08).add(0, 0.04, 0), 24 + rnd.nextInt(12), (float) r * 0.34f, 0.035f, rnd.nextBoolean() ? MUD_WET : DUST, 0.38f, 0.0024f, 0.93f);
        }
        for (int i = 0; i < 10; i++) {
            mote(onTargetBody(), aroundFlight(rnd.nextDouble() * Math.PI * 2).scale(0.05).add(0, 0.03, 0), 14 + rnd.nextInt(8), 0.04f * scale, SHEEN, MUD_DRY, 0.018f, 0.95f);
        }
        throwGobs(7, 0.30);
    }

    private void cutMire() {
        // Each rim radius gets a random 0.8 to 1.1 factor and a lean of 1 + 0.3 times its
        // direction's dot with forward. The outline therefore reaches 1.3 times as far ahead as
        // sideways, and 0.7 times behind.
        double r = mireR();
        Vec3 fwd = forward();
        mireRim = new Vec3[MIRE_RIM];
        for (int i = 0; i < MIRE_RIM; i++) {
            double a = Math.PI * 2 / MIRE_RIM * i;
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, a);
            double lean = 1.0 + 0.30 * out.dot(fwd);
            double k = (0.8 + 0.30 * rnd.nextDouble()) * lean;
            Vec3 at = mireAt.add(out.scale(r * k));
            mireRim[i] = floorAt(at.x, at.z, mireAt.y);
        }
    }

    private void mireAct() {
        if (missed) return;
        // Holds the target every tick of this phase. Every third tick a dust bubble rises from a
        // random spot in the patch, even ticks drop a slow dark drip near the contact point, and
        // every fifth tick adds a drip sound.
        pressTarget(0.3f);
        double r = mireR();
        if (age % 3 == 0) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2);
            Vec3 at = mireAt.add(out.scale(r * rnd.nextDouble()));
            puff(floorAt(at.x, at.z, mireAt.y).add(0, 0.06, 0), new Vec3(0, 0.035, 0).add(jitter(0.012)), 18 + rnd.nextInt(10), 0.16f, 0.03f, DUST, 0.28f, 0.0014f, 0.95f);
            sound(mireAt, SoundEvents.SLIME_SQUISH, 0.24f, 0.55f + rnd.nextFloat() * 0.3f);
        }
        if ((age & 1) == 0) {
            Vec3 lip = shinAt.add(aroundFlight(rnd.nextDouble() * Math.PI * 2).scale(r * 0.3));
            puff(lip, new Vec3(0, -0.02, 0).add(jitter(0.01)), 32 + rnd.nextInt(16), (float) r * 0.15f, 0.005f, MUD_DEEP, 0.44f, 0.003f, 0.985f);
        }
        if (age % 5 == 0) sound(shinAt, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.24f, 0.55f + rnd.nextFloat() * 0.3f);
    }

    private void drainAct() {
        // Per-tick fades after mireEnd. Starting from 1, the jet clears in 10 ticks, the well in
        // 20, the cake in about 23 and the patch in about 84.
        jet = Math.max(0f, jet - 0.10f);
        well = Math.max(0f, well - 0.05f);
        cake = Math.max(0f, cake - 0.045f);
        mire = Math.max(0f, mire - 0.012f);
    }

    private float run() {
        // Fraction of the rope laid out: 0 up to jetTick, then linear to 1 at landTick. For
        // example, jetTick 7, landTick 12 and age 9 give 0.4.
        if (age <= jetTick) return 0f;
        return Math.min(1f, (age - jetTick) / (float) Math.max(1, landTick - jetTick));
    }

    private Vec3 lip() {
        // Start of the rope, 0.26 reach ahead of the well and 0.2 reach up; before the well exists
        // it uses the caster's ground instead.
        Vec3 base = wellAt != null ? wellAt : casterGround();
        return base.add(forward().scale(reach() * 0.26)).add(0, reach() * 0.2, 0);
    }

    private Vec3 jetHead() {
        return ropeAt(run());
    }

    private Vec3 ropeAt(double k) {
        // Point k along the straight line from the lip to the contact point, or to the impact
        // point before the first tick, lowered by sin(πk) times 0.13 of the span. A 10-block span
        // sags 1.3 at k = 0.5 and not at all at either end.
        Vec3 from = lip();
        Vec3 to = shinAt != null ? shinAt : impactPoint;
        Vec3 straight = from.add(to.subtract(from).scale(k));
        double span = from.distanceTo(to);
        return straight.subtract(0, Math.sin(Math.PI * k) * span * JET_SAG, 0);
    }

    private void throwGobs(int count, double speed) {
        Vec3 fwd = forward();
        // side is forward turned 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 from = jetHead();
        for (int i = 0; i < count; i++) {
            Gob g = new Gob();
            // Each gob starts near the head with prev equal to pos, so its first frame does not
            // interpolate from elsewhere. Its velocity is forward at 0.6 to 1.3 times speed, with
            // a small sideways lean and an upward kick of 0.05 to 0.17.
            g.pos = from.add(jitter(reach() * 0.10));
            g.prev = g.pos;
            double lean = (rnd.nextDouble() - 0.5) * 1.4;
            g.vel = fwd.scale(speed * (0.6 + rnd.nextDouble() * 0.7)).add(side.scale(lean * 0.1)).add(0, 0.05 + rnd.nextDouble() * 0.12, 0);
            // Size is 0.035 to 0.08 of reach, hy is flattened to 0.74 of hx, and the lifetime is
            // 44 to 63 ticks.
            float s = (float) (reach() * (0.035 + rnd.nextDouble() * 0.045));
            g.hx = s; g.hy = s * 0.74f; g.hz = s * (0.8f + rnd.nextFloat() * 0.5f);
            g.yaw = rnd.nextDouble() * Math.PI * 2;
            g.spin = (rnd.nextDouble() - 0.5) * 0.55;
            g.seed = rnd.nextLong();
            g.life = 44 + rnd.nextInt(20);
            gobs.add(g);
        }
    }

    private void advanceGobs() {
        Iterator<Gob> it = gobs.iterator();
        while (it.hasNext()) {
            Gob g = it.next();
            // prev is copied every tick, even while resting, so render interpolation holds landed
            // gobs still.
            g.prev = g.pos;
            if (!g.resting) {
                g.vel = g.vel.add(0, -FALL, 0).scale(GOB_DRAG);
                Vec3 next = g.pos.add(g.vel);
                if (g.vel.y < 0) {
                    // The floor is searched once per descent and cached; a surface found at or
                    // above the next position counts as no floor.
                    if (Double.isNaN(g.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        g.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    double rest = g.floor + g.hy;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // A fast impact bounces: vel.y -0.2 becomes +0.026, horizontal speed drops
                        // to 0.3 of its value and spin to 0.35, and the floor is cleared so the
                        // next descent searches again. Slower impacts settle for good and trigger
                        // the landing puffs.
                        if (g.vel.y < -0.12) {
                            g.vel = new Vec3(g.vel.x * 0.3, -g.vel.y * 0.13, g.vel.z * 0.3);
                            g.spin *= 0.35;
                            g.floor = Double.NaN;
                        } else {
                            g.resting = true;
                            g.vel = Vec3.ZERO;
                            g.spin = 0;
                            landed(next);
                        }
                    }
                }
                g.pos = next;
                g.yaw += g.spin;
            }
            // Resting gobs keep aging, so every gob is removed once its age reaches its life.
            g.age++;
            if (g.age >= g.life) it.remove();
        }
    }

    private void landed(Vec3 at) {
        // Only the first five landings of the effect play a sound, but each landing still gets
        // three small dust puffs.
        if (slaps < 5) {
            slaps++;
            sound(at, SoundEvents.MUD_BREAK, 0.28f, 0.8f + rnd.nextFloat() * 0.35f);
        }
        for (int i = 0; i < 3; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2);
            puff(at.add(out.scale(0.06)).add(0, 0.03, 0), out.scale(0.024).add(0, 0.018, 0), 15 + rnd.nextInt(8), 0.12f, 0.02f, DUST, 0.24f, 0.0014f, 0.93f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Below 3% fade nothing is drawn. The rope streak runs along the top of the laid-out part
        // at 0.7 of the radius, and its alpha tapers to 0.45 at the far end of a fully run rope.
        if (fade <= 0.03f) return;
        float run = run();
        if (jet > 0.05f && run > 0.02f) {
            for (int i = 0; i < JET_SEGS; i++) {
                double k0 = run * i / (double) JET_SEGS;
                double k1 = run * (i + 1) / (double) JET_SEGS;
                float taper = 1f - (float) k1 * 0.55f;
                FxGeometry.segment(buffer, cam, camLeft, camUp, ropeAt(k0).add(0, ropeR(k0) * 0.7, 0), ropeAt(k1).add(0, ropeR(k1) * 0.7, 0), (float) (ropeR(k1) * 0.22), SHEEN, 0.26f * jet * taper * fade);
            }
        }
        if (mire > 0.05f && mireRim != null) {
            FxGeometry.ring(buffer, cam, mireAt.x, mireAt.y + 0.09, mireAt.z, (float) (mireR() * 0.85), (float) (mireR() * 0.16), SHEEN, 0.18f * mire * fade, 26);
        }
        if (well > 0.05f && wellAt != null) {
            FxGeometry.ring(buffer, cam, wellAt.x, wellAt.y + 0.09, wellAt.z, (float) (reach() * 0.30), (float) (reach() * 0.07), SHEEN, 0.16f * well * fade, 20);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Each draw method returns early when its level is low or its geometry is not set yet, so
        // all five are called every frame.
        if (fade <= 0.03f) return;
        drawWell(fog, cam);
        drawMire(fog, cam);
        drawRope(fog, cam, camLeft, camUp);
        drawGobs(fog, cam, t);
        drawCake(fog, cam, camLeft, camUp);
    }

    private double ropeR(double k) {
        // Rope radius tapers from 0.2 reach at the lip to 0.1 reach at k = 1.
        return reach() * (0.20 - 0.10 * k);
    }

    private void drawWell(VertexConsumer fog, Vec3 cam) {
        // Builds a fan of triangles, each a quad that repeats the hub, from the dark centre to the
        // wet rim. A raised ridge runs along each rim edge, pushed outward by 0.7 of the rise; a
        // rim point on the centre falls back to +X so normalize never gets a zero vector.
        if (well <= 0.04f || wellRim == null) return;
        float a = well * fade;
        double rise = reach() * 0.06;
        Vec3 lift = new Vec3(0, rise, 0);
        Vec3 hub = wellAt.add(0, BED_LIFT, 0);
        for (int i = 0; i < WELL_RIM; i++) {
            Vec3 startRim = wellRim[i].add(0, BED_LIFT, 0);
            Vec3 endRim = wellRim[(i + 1) % WELL_RIM].add(0, BED_LIFT, 0);
            FxGeometry.quadShaded(fog, cam, hub.x, hub.y, hub.z, MUD_DEEP, 0.8f * a, startRim.x, startRim.y, startRim.z, MUD_WET, 0.62f * a, endRim.x, endRim.y, endRim.z, MUD_WET, 0.62f * a, hub.x, hub.y, hub.z, MUD_DEEP, 0.8f * a);
            Vec3 off = startRim.subtract(wellAt);
            off = off.lengthSqr() < 1.0e-6 ? new Vec3(rise, 0, 0) : off.normalize().scale(rise * 0.7);
            FxGeometry.ridgeSpan(fog, cam, startRim, endRim, off, off, lift, lift, MUD_WET, MUD_DEEP, 0.66f * a, 0.5f * a);
        }
    }

    private void drawMire(VertexConsumer fog, Vec3 cam) {
        // Same fan and ridge build over the 20-point patch rim, with the rise at 0.1 of the patch
        // radius and an outward push of 0.6 of that rise.
        if (mire <= 0.04f || mireRim == null) return;
        float a = mire * fade;
        double rise = mireR() * 0.10;
        Vec3 lift = new Vec3(0, rise, 0);
        Vec3 hub = mireAt.add(0, BED_LIFT, 0);
        for (int i = 0; i < MIRE_RIM; i++) {
            Vec3 startRim = mireRim[i].add(0, BED_LIFT, 0);
            Vec3 endRim = mireRim[(i + 1) % MIRE_RIM].add(0, BED_LIFT, 0);
            FxGeometry.quadShaded(fog, cam, hub.x, hub.y, hub.z, MUD_DEEP, 0.82f * a, startRim.x, startRim.y, startRim.z, MUD_WET, 0.58f * a, endRim.x, endRim.y, endRim.z, MUD_WET, 0.58f * a, hub.x, hub.y, hub.z, MUD_DEEP, 0.82f * a);
            Vec3 off = startRim.subtract(mireAt);
            off = off.lengthSqr() < 1.0e-6 ? new Vec3(rise, 0, 0) : off.normalize().scale(rise * 0.6);
            FxGeometry.ridgeSpan(fog, cam, startRim, endRim, off, off, lift, lift, MUD_WET, MUD_DEEP, 0.54f * a, 0.4f * a);
        }
    }

    private void drawRope(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // Draws the laid-out rope as JET_SEGS tapered cylinders from 0 to run. The head is capped
        // with a ring that faces along the direction from the point 0.08 behind it, plus a puff
        // 1.5 radii wide.
        float run = run();
        if (jet <= 0.04f || run <= 0.02f) return;
        float a = jet * fade;
        for (int i = 0; i < JET_SEGS; i++) {
            double k0 = run * i / (double) JET_SEGS;
            double k1 = run * (i + 1) / (double) JET_SEGS;
            Vec3 startRim = ropeAt(k0);
            Vec3 endRim = ropeAt(k1);
            FxGeometry.cylinder(fog, cam, startRim, endRim, (float) ropeR(k0), (float) ropeR(k1), JET_SIDES, MUD_WET, MUD_DEEP, 0.72f * a, 0.66f * a);
        }
        Vec3 head = ropeAt(run);
        Vec3 axis = head.subtract(ropeAt(Math.max(0, run - 0.08)));
        axis = axis.lengthSqr() > 1.0e-6 ? axis.normalize() : forward();
        FxGeometry.ringDir(fog, cam, head.x, head.y, head.z, axis, (float) (ropeR(run) * 1.6), (float) (ropeR(run) * 0.35), MUD_DEEP, 0.5f * a, 14);
        FxGeometry.puff(fog, cam, camLeft, camUp, head.x, head.y, head.z, (float) (ropeR(run) * 1.5), MUD_WET, MUD_DEEP, 0.4f * a, 9);
    }

    private void drawGobs(VertexConsumer fog, Vec3 cam, float t) {
        if (gobs.isEmpty()) return;
        // The interpolation fraction is t minus age, clamped to 0..1.
        float partial = Math.max(0, Math.min(1, t - age));
        for (Gob g : gobs) {
            // Alpha stays full until the remaining life fraction drops below 1/2.6, then fades, so
            // a 50-tick gob fades over its last 19 ticks.
            float k = 1f - g.age / (float) g.life;
            Vec3 at = g.prev.lerp(g.pos, partial);
            FxGeometry.boulder(fog, cam, at, g.hx, g.hy, g.hz, 0.44f, g.seed, g.yaw, g.resting ? MUD_DRY : MUD_WET, MUD_DEEP, Math.min(1f, k * 2.6f) * fade);
        }
    }

    private void drawCake(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // Draws a sphere band at the contact point facing back along forward(), with a puff over
        // it. Four strands hang from angles π ± 0.31 and π ± 0.93 on the across-flight circle;
        // their lengths run from 0.6 to 1.5 of r and shrink as cake drains.
        if (cake <= 0.04f || shinAt == null || missed) return;
        float r = (float) (mireR() * 0.55);
        float a = cake * fade;
        Vec3 out = forward().scale(-1);
        FxGeometry.sphereBand(fog, cam, shinAt, out, r * 0.95f, 0.15f, 1.5708f, 2, 12, MUD_WET, MUD_DEEP, 0.72f * a, 0.54f * a);
        FxGeometry.puff(fog, cam, camLeft, camUp, shinAt.x, shinAt.y, shinAt.z, r * 1.1f, MUD_DEEP, MUD_WET, 0.42f * a, 10);
        for (int i = 0; i < 4; i++) {
            double ang = Math.PI + (i - 1.5) * 0.62;
            Vec3 hang = shinAt.add(aroundFlight(ang).scale(r * 0.7));
            FxGeometry.shard(fog, cam, hang, hang.subtract(UP.scale(r * (0.6 + 0.3 * i) * cake)), r * 0.20f, MUD_WET, MUD_DEEP, 0.66f * a);
        }
    }
}
