package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Mud slap, in three phases:
 * <ol>
 * <li><b>the fling</b> — the caster digs a furrow, then throws clods on
 * ballistic arcs: a volley aimed at the target's face and a spray of loose
 * strays thrown forward;</li>
 * <li><b>the mask</b> — on a hit the face is covered in mud
 * ({@link FxGeometry#sphereBand}, {@link FxGeometry#disc}, a puff and
 * {@link FxGeometry#shard drips}) and the target reacts woozy;</li>
 * <li><b>the clear</b> — drips and flecks fall off until the mask fades.</li>
 * </ol>
 * The dark pass draws the furrow bed, the clods and the mask.
 */
final class MudSlapFx extends AbstractMoveFx {

    // Mud palette.
    private static final int MUD_WET    = 0xFF4A3524;   // freshly flung mud
    private static final int MUD_DEEP   = 0xFF2B1E13;   // the dark side / mud bed
    private static final int MUD_DRY    = 0xFF7D6C56;   // crumb — clods as they settle
    private static final int GRIT       = 0xFF8C8578;   // fleck
    private static final int DUST       = 0xFF6A5C48;   // lifted powder
    private static final int SHEEN      = 0xFFB59B76;   // the lit ridge on wet mud

    private static final int NOMINAL = 38;
    private static final int TEAR = 8;                  // the soil tears loose and is thrown
    private static final int LAND = 18;                 // the aimed clods land
    private static final int MASK_END = 30;
    private static final int STOMP_TO_IMPACT = 5;       // ticks the stomp leads the tear
    private static final int AIMED = 7;                 // clods on a true flight line
    private static final int STRAYS = 8;                // loose handfuls, scattershot

    private static final double FALL = 0.030;           // gravity per tick
    private static final double STRAY_DRAG = 0.985;     // per-tick drag on stray clods
    private static final int FURROW_SEGS = 7;
    private static final double FURROW_ARC = 1.7;
    private static final double BED_LIFT = 0.03;
    private static final int MASK_SIDES = 16;
    private static final double MASK_SHARE = 0.55;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * One flung clod: previous/current positions for interpolated rendering,
     * a floor sample cached while descending, and a spin so it tumbles.
     */
    private static final class Clod {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        double yaw, spin;
        long seed;
        double floor = Double.NaN;
        double drag;
        int age, life;
        boolean aimed, resting;
    }

    private final List<Clod> clods = new ArrayList<>();
    /** Onsets — every beat scales to {@code duration/38}, keeping the
     *  fling, the mask and the clear in order. */
    private final int tearTick = Math.max(2, beat(TEAR));
    /**
     * Each onset sits at least 4 ticks after the one before. At very short durations this keeps
     * tear < land < maskEnd even when beat() would collapse them together.
     */
    private final int landTick = Math.max(tearTick + 4, beat(LAND));
    private final int maskEnd = Math.max(landTick + 4, beat(MASK_END));

    /** The furrow: left/right rails sampled along the drag line behind the
     *  caster, floor-snapped once at the throw, drawn during the dark pass. */
    private Vec3[] furrowIn, furrowOut;
    /** The scrape patch and reach, refreshed every tick. */
    private Vec3 scrapeAt;
    private double reachNow;
    private Vec3 faceAt, faceOut;
    private float scrape, mask;
    private int landings;
    private boolean dug, thrown, splat, cleared;

    MudSlapFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /** Scale a nominal-{@link #NOMINAL}-tick onset to this instance's window. */
    private int beat(int nominalTick) {
        // Uses float division and rounds, with a floor of 1 tick. For example, duration 19 gives
        // beat(LAND) = round(18*19/38) = 9.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    // ---------------------------------------------------------------- geometry

    /** The caster's largest posed extent; half the target's height when
     *  there is no posed box. */
    private double measureReach() {
        AABB out = posedUserBox();
        return out == null ? targetBox.getYsize() * 0.5
                : Math.max(out.getYsize(), Math.max(out.getXsize(), out.getZsize()));
    }

    private double reach() {
        // Falls back to measuring directly when called before the first tick has cached reachNow.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** The surface point under (x, z), searched from {@code y}. */
    private Vec3 floorAt(double x, double z, double y) {
        return new Vec3(x, surfaceUnder(x, z, y), z);
    }

    /** The caster's footprint on the floor — the tread patch. */
    private Vec3 patch() {
        Vec3 u = casterGround();
        Vec3 foot = leadFoot(null);
        return foot == null ? u : floorAt(foot.x, foot.z, u.y);
    }

    private Vec3 forward() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // With a near-vertical or zero dir there is no horizontal heading, so +X is used.
        return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    /** The target's head when it lies within its (posed) box; the impact
     *  point on a miss or otherwise. */
    private Vec3 faceOf() {
        if (missed) {
            return impactPoint;
        }
        Entity target = targetEntity();
        if (target != null) {
            Vec3 head = RigPose.part(target.getId(), PokemonRig.Role.HEAD);
            if (head != null) {
                AABB out = posedTargetBox();
                // The box is inflated by 0.5 so a head bone slightly outside the posed box still
                // counts. A head position beyond that falls back to impactPoint.
                AABB head_box = (out == null ? targetBox : out).inflate(0.5);
                if (head_box.contains(head)) {
                    return head;
                }
            }
        }
        return impactPoint;
    }

    /** Direction around the face normal {@code faceOut} at angle theta. */
    private Vec3 aroundFace(double theta) {
        Vec3 n = faceOut != null ? faceOut : forward().scale(-1);
        // The cross product with UP degenerates when the normal is vertical. An arbitrary X axis
        // then stands in, so the basis stays usable.
        Vec3 u = n.cross(UP);
        if (u.lengthSqr() < 1.0e-6) {
            u = new Vec3(1, 0, 0);
        }
        u = u.normalize();
        Vec3 v = n.cross(u).normalize();
        return u.scale(Math.cos(theta)).add(v.scale(Math.sin(theta)));
    }

    /** The mask's radius — half the target's widest horizontal extent,
     *  narrowed (a mask hugs, it doesn't box). */
    private double maskR() {
        AABB out = posedTargetBox();
        AABB box = out != null ? out : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5 * MASK_SHARE;
    }

    // ------------------------------------------------------------------- tick

    @Override
    protected void onTick() {
        reachNow = measureReach();
        scrapeAt = patch();
        // The face is refreshed only after a hit has set mask, so faceAt stays null on a miss and
        // render code guards on that.
        if (mask > 0) {
            // Keep the mask pinned to the face while it lasts.
            faceAt = faceOf();
            Vec3 out = source.subtract(faceAt);
            // The vertical part is damped to 35%, so the mask faces mostly horizontally toward the
            // caster even when there is a height gap.
            Vec3 flat = new Vec3(out.x, out.y * 0.35, out.z);
            // Falls back to facing backward along forward() when the caster and face coincide, so
            // normalize never sees a zero vector.
            faceOut = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : forward().scale(-1);
        }

        // Both this test and the next one include tearTick, so on that tick the scrape finishes
        // ramping and the throw fires in the same tick.
        if (age <= tearTick) scrapeAct();
        // The thrown flag makes the throw fire once. It must come before splatAct, or there would
        // be no aimed clods on the land beat.
        if (age >= tearTick && !thrown) throwAct();
        if (age >= landTick && !splat) splatAct();
        // Drips only run once the mask is set and faceAt/faceOut are non-null, which only happens
        // on a hit.
        if (mask > 0 && age < maskEnd) blindAct();
        if (age >= maskEnd) clearAct();
        advanceClods();
    }

    /** The dig: the furrow ramps up and dust is kicked out behind the
     *  caster. */
    private void scrapeAct() {
        scrape = Math.min(1f, scrape + 1f / Math.max(1, tearTick));
        if (!dug) {
            dug = true;
            // The stomp delay is clamped to 0, so a short tearTick (for example 2) cannot give a
            // negative delay.
            stompSelf(Math.max(0, tearTick - 1 - STOMP_TO_IMPACT)); // the stomp lands ahead of the throw
            sound(scrapeAt, SoundEvents.ROOTED_DIRT_BREAK, 0.55f, 0.6f);
            sound(scrapeAt, SoundEvents.GRAVEL_HIT, 0.45f, 0.7f);
        }
        // Dust kicked out behind the caster.
        Vec3 aft = forward().scale(-1);
        for (int i = 0; i < 2; i++) {
            Vec3 at = scrapeAt.add(aft.scale(reach() * (0.10 + rnd.nextDouble() * 0.30)));
            puff(floorAt(at.x, at.z, scrapeAt.y).add(0, 0.09, 0).add(jitter(0.09)),
                    aft.scale(0.03 + rnd.nextDouble() * 0.03).add(0, 0.03, 0),
                    16 + rnd.nextInt(8), 0.17f, 0.020f, DUST, 0.26f, 0.0016f, 0.94f);
        }

        if (age % 3 == 0) {
            sound(scrapeAt, SoundEvents.GRAVEL_HIT, 0.28f, 0.75f + rnd.nextFloat() * 0.35f);
        }
    }

    /**
     * The fling. Cuts the furrow, throws the aimed clods on ballistic arcs
     * at the face, throws the strays forward, and raises a dust ring at the
     * patch.
     */
    private void throwAct() {
        thrown = true;
        cutFurrow();

        sound(scrapeAt, SoundEvents.MUD_BREAK, 0.85f, 0.7f);
        sound(scrapeAt, SoundEvents.ROOTED_DIRT_BREAK, 0.7f, 0.55f);
        sound(scrapeAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 0.85f);
        sound(scrapeAt, SoundEvents.SPLASH_POTION_THROW, 0.35f, 0.75f);
        traumaNear(0.14f, 22);

        // The flight time is whatever is left until the land beat, with at least 3 ticks. This
        // keeps solve() from dividing by a tiny n when the throw happens late.
        int flight = Math.max(3, landTick - age);
        // The aimed volley, scattered around the face within the mask's
        // radius and timed to land on the land beat.
        Vec3 at = faceOf();
        double spread = maskR() * 0.9;
        for (int i = 0; i < AIMED; i++) {
            Vec3 to = at.add(aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .scale(spread * rnd.nextDouble()));
            Clod c = born(true);
            c.vel = solve(c.pos, to, flight);
            // Life runs two ticks past the flight, so an aimed clod still exists when splatAct
            // removes it on the land beat.
            c.life = flight + 2;
            clods.add(c);
        }

        // The strays — loose handfuls thrown forward with some sideways lean.
        Vec3 fwd = forward();
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        for (int i = 0; i < STRAYS; i++) {
            Clod c = born(false);
            double s = (rnd.nextDouble() - 0.5) * 1.5;
            c.vel = fwd.scale(0.22 + rnd.nextDouble() * 0.22)
                    .add(side.scale(s * 0.12))
                    .add(0, 0.16 + rnd.nextDouble() * 0.16, 0);
            c.life = 40 + rnd.nextInt(20);
            clods.add(c);
        }

        // The powder cloud around the patch.
        for (int i = 0; i < 10; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 p = scrapeAt.add(out.scale(reach() * (0.20 + rnd.nextDouble() * 0.40)));
            puff(floorAt(p.x, p.z, scrapeAt.y).add(0, 0.09, 0).add(jitter(0.12)),
                    out.scale(0.05).add(fwd.scale(0.05)).add(0, 0.05, 0),
                    24 + rnd.nextInt(12), 0.28f, 0.04f, DUST, 0.32f, 0.0018f, 0.94f);
        }
    }

    /** A new clod at the front lip of the patch. */
    private Clod born(boolean aimed) {
        Clod c = new Clod();
        Vec3 lip = scrapeAt.add(forward().scale(reach() * 0.18))
                .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(reach() * 0.10));
        c.pos = new Vec3(lip.x, scrapeAt.y + reach() * 0.16, lip.z);
        c.prev = c.pos;
        float s = (float) (reach() * (aimed ? 0.055 + rnd.nextDouble() * 0.035
                : 0.040 + rnd.nextDouble() * 0.050));
        c.hx = s;
        c.hy = s * 0.78f;
        c.hz = s * (0.80f + rnd.nextFloat() * 0.5f);
        c.yaw = rnd.nextDouble() * Math.PI * 2;
        c.spin = (rnd.nextDouble() - 0.5) * 0.6;      // tumble
        c.seed = rnd.nextLong();                       // the fleck pattern
        // Aimed clods must keep drag at exactly 1.0 or solve() no longer lands them on the face.
        // Only strays get STRAY_DRAG.
        c.drag = aimed ? 1.0 : STRAY_DRAG;
        c.aimed = aimed;
        return c;
    }

    /**
     * Initial velocity so that after {@code n} ticks of
     * {@code vel.y -= FALL; pos += vel} the clod reaches {@code to}.
     */
    private Vec3 solve(Vec3 from, Vec3 to, int n) {
        Vec3 d = to.subtract(from);
        // Closed form of the per-tick gravity loss: over n ticks the drops are FALL*1 + ... +
        // FALL*n = FALL*n(n+1)/2, because gravity is applied to vel before pos moves. For n = 10
        // that is 0.030*55 = 1.65 blocks, which is added to the rise so the arc still ends at the
        // target.
        double ySum = FALL * n * (n + 1) * 0.5;
        // Horizontal speed is constant, since aimed clods have drag 1.0. With any drag below 1
        // this solution would fall short of the target.
        return new Vec3(d.x / n, (d.y + ySum) / n, d.z / n);
    }

    /**
     * Lay out the furrow: left/right rails sampled along a slightly bowed
     * line running back from the patch, each point snapped to the floor.
     */
    private void cutFurrow() {
        Vec3 u = scrapeAt;
        Vec3 aft = forward().scale(-1);               // the drag direction
        Vec3 side = new Vec3(-aft.z, 0, aft.x);       // its width
        double len = reach() * 0.75;
        double span = reach() * 0.22;
        // Sets the array sizes to n + 1.
        int n = FURROW_SEGS;
        double arc = FURROW_ARC;                      // a slight bow
        furrowIn = new Vec3[n + 1];
        furrowOut = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double t = i / (double) n;
            // sin(t*0.85) climbs steadily from 0 to about 0.75, so the furrow bows to one side and
            // does not wave.
            double bow = Math.sin(t * arc * 0.5);     // bows to one side
            Vec3 at = u.add(aft.scale(len * t)).add(side.scale(bow * span * 0.6));
            double w = span * (1 - t * 0.55);         // narrows toward the tail
            Vec3 l = at.add(side.scale(w));
            Vec3 r = at.subtract(side.scale(w));
            furrowIn[i] = floorAt(l.x, l.z, u.y);
            furrowOut[i] = floorAt(r.x, r.z, u.y);
        }
    }

    /**
     * The impact. On a hit the aimed clods burst into the mask over the
     * face and the target reacts woozy; on a miss they fall on as strays.
     */
    private void splatAct() {
        splat = true;
        if (missed) {
            // On a miss the aimed clods fly on and drop as strays.
            for (Clod c : clods) {
                if (!c.aimed) continue;
                c.aimed = false;
                c.drag = STRAY_DRAG;
                // Life is measured from the clod's current age, so a redirected clod gets a fresh
                // 40 to 59 ticks instead of expiring right away at its short aimed life.
                c.life = c.age + 40 + rnd.nextInt(20);
            }
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.45f, 1.2f);
            return;
        }
        mask = 1f;
        faceAt = faceOf();
        Vec3 out = source.subtract(faceAt);
        Vec3 flat = new Vec3(out.x, out.y * 0.35, out.z);
        faceOut = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : forward().scale(-1);

        strikeTarget(0.75f, React.WOOZY);
        traumaNear(0.30f, 24);
        sound(faceAt, SoundEvents.MUD_BREAK, 1.0f, 0.55f);
        sound(faceAt, SoundEvents.SLIME_ATTACK, 0.9f, 0.6f);
        sound(faceAt, SoundEvents.HONEY_BLOCK_SLIDE, 0.5f, 0.6f);
        sound(faceAt, SoundEvents.GRAVEL_BREAK, 0.55f, 0.7f);

        // This must run before the splatter loop. The aimed clods are removed here so they never
        // touch the ground after the burst.
        clods.removeIf(c -> c.aimed);                 // the aimed clods burst on impact
        double r = maskR();
        for (int i = 0; i < 18; i++) {                // the splatter burst
            Vec3 dirOut = aroundFace(rnd.nextDouble() * Math.PI * 2).add(faceOut.scale(0.4)).normalize();
            puff(faceAt.add(dirOut.scale(r * 0.6)), dirOut.scale(0.05 + rnd.nextDouble() * 0.07)
                            .add(0, 0.02, 0), 22 + rnd.nextInt(12), (float) r * 0.55f,
                    0.030f, (rnd.nextBoolean() ? MUD_WET : DUST),
                    0.38f, 0.0022f, 0.93f);
        }
        for (int i = 0; i < 8; i++) {                 // leaping flecks off the mask
            mote(faceAt.add(jitter(r * 0.5)),
                    aroundFace(rnd.nextDouble() * Math.PI * 2).scale(0.06).add(0, 0.05, 0),
                    14 + rnd.nextInt(8), 0.040f * scale, SHEEN, MUD_DRY, 0.018f, 0.95f);
        }
    }

    /**
     * While the mask holds: mud drips from its lower rim, drip sounds, and
     * dry flecks fly off its outer rim.
     */
    private void blindAct() {
        double r = maskR();
        if (age % 2 == 0) {
            // Mud dripping from below the mask.
            Vec3 rim = faceAt.add(faceOut.scale(r * 0.5))
                    .add(aroundFace(rnd.nextDouble() * Math.PI * 2).scale(r * 0.7))
                    .subtract(0, r * 0.55, 0);
            puff(rim, new Vec3(0, -0.02, 0).add(jitter(0.012)),
                    34 + rnd.nextInt(16), (float) r * 0.22f, 0.006f,
                    MUD_DEEP, 0.44f, 0.0030f, 0.985f);
        }
        if (age % 5 == 0) {
            sound(faceAt, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.26f, 0.55f + rnd.nextFloat() * 0.35f);
        }
        if (age % 3 == 0) {
            // A dry fleck peels off the mask's outer rim.
            Vec3 dirOut = aroundFace(rnd.nextDouble() * Math.PI * 2).add(faceOut.scale(0.6)).normalize();
            mote(faceAt.add(dirOut.scale(r * 0.8)), dirOut.scale(0.07).add(0, 0.04, 0),
                    16 + rnd.nextInt(8), 0.035f * scale, GRIT, MUD_DRY, 0.020f, 0.95f);
        }
    }

    private void clearAct() {
        // A step of 0.055 per tick fades a full mask in about 19 ticks. The 0.03 step on the
        // furrow takes about 34 ticks.
        mask = Math.max(0f, mask - 0.055f);     // the mask fades
        scrape = Math.max(0f, scrape - 0.03f);  // the furrow fades
        if (!cleared) {
            cleared = true;
            // faceAt is null on a miss, so the sound plays at the target center instead.
            sound(faceAt != null ? faceAt : targetCenter, SoundEvents.MUD_BREAK, 0.45f, 0.95f);
        }
    }

    /** Ballistic clods; the floor is probed once per descent. */
    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            c.prev = c.pos;
            if (!c.resting) {
                c.vel = c.vel.add(0, -FALL, 0).scale(c.drag);
                Vec3 next = c.pos.add(c.vel);
                if (c.vel.y < 0) {
                    // The floor is probed only once per descent and cached. A bounce resets it to
                    // NaN so the next descent probes again.
                    if (Double.isNaN(c.floor)) {
                        double f = surfaceUnder(next.x, next.z, next.y);
                        // If the surface is not below the clod, the floor is treated as absent
                        // (negative infinity). The clod then never lands and is removed by its
                        // life limit.
                        c.floor = f < next.y ? f : Double.NEGATIVE_INFINITY;
                    }
                    double landY = c.floor + c.hy;
                    if (next.y <= landY) {
                        next = new Vec3(next.x, landY, next.z);
                        // Only landings faster than 0.12 per tick bounce, and each bounce keeps
                        // 14% of the vertical speed. The speed therefore drops below the threshold
                        // within a few bounces, and the clod rests.
                        if (c.vel.y < -0.12) {
                            // Hard landings bounce low; slow ones come to
                            // rest, so every clod eventually settles.
                            c.vel = new Vec3(c.vel.x * 0.32, -c.vel.y * 0.14,
                                    c.vel.z * 0.32);
                            c.spin *= 0.35;
                            c.floor = Double.NaN;
                        } else {
                            c.resting = true;
                            c.vel = Vec3.ZERO;
                            c.spin = 0;
                            landed(next);
                        }
                    }
                }
                c.pos = next;
                c.yaw += c.spin;
            }
            // Age advances even while a clod is resting, so resting clods still expire at their
            // life.
            if (++c.age >= c.life) {
                it.remove();
            }
        }
    }

    /** A clod comes to rest — a thud (only the first few) and a small dust
     *  ring. */
    private void landed(Vec3 at) {
        // Only the first four landings play a thud; later ones just raise dust.
        if (landings < 4) {
            landings++;
            sound(at, SoundEvents.MUD_BREAK, 0.30f, 0.85f + rnd.nextFloat() * 0.35f);
        }
        for (int i = 0; i < 3; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            puff(at.add(out.scale(0.06)).add(0, 0.03, 0), out.scale(0.025).add(0, 0.02, 0),
                    16 + rnd.nextInt(8), 0.13f, 0.020f, DUST, 0.24f, 0.0014f, 0.93f);
        }
    }

    // ----------------------------------------------------------------- render

    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ageF) {
        if (fade <= 0.03f) {
            return;
        }
        // A faint sheen ring around the mask.
        if (mask > 0.05f && faceAt != null) {
            float rr = (float) maskR();
            FxGeometry.ringDir(vc, cam, faceAt.x, faceAt.y, faceAt.z, faceOut,
                    rr * 1.02f, rr * 0.14f, SHEEN, 0.22f * mask * fade, 18);
        }
        // A sheen line along the middle of the furrow.
        if (scrape > 0.05f && furrowIn != null && !dying) {
            // Seven spans link the eight rail points made by cutFurrow (n = 7, arrays of n + 1).
            for (int i = 0; i < 7; i++) {
                Vec3 a = furrowIn[i].add(furrowOut[i]).scale(0.5).add(0, 0.06, 0);
                Vec3 b = furrowIn[i + 1].add(furrowOut[i + 1]).scale(0.5).add(0, 0.06, 0);
                FxGeometry.segment(vc, cam, camLeft, camUp, a, b,
                        (float) (reach() * 0.035), SHEEN, 0.20f * scrape * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ageF) {
        if (fade <= 0.03f) {
            return;
        }
        drawFurrow(vc, cam);
        drawClods(vc, cam, ageF);
        drawMask(vc, cam, camLeft, camUp);
    }

    /** The furrow — a darkened earth bed with two raised crests along its
     *  rails. */
    private void drawFurrow(VertexConsumer vc, Vec3 cam) {
        if (scrape <= 0.04f || furrowIn == null) {
            return;
        }
        double side = reach() * 0.10;
        Vec3 up = new Vec3(0, side * 0.55, 0);
        float a = scrape * fade;
        for (int i = 0; i < FURROW_SEGS; i++) {
            Vec3 l0 = furrowIn[i], l1 = furrowIn[i + 1];
            Vec3 r0 = furrowOut[i], r1 = furrowOut[i + 1];
            FxGeometry.quadShaded(vc, cam,
                    l0.x, l0.y + BED_LIFT, l0.z, MUD_DEEP, 0.68f * a,
                    r0.x, r0.y + BED_LIFT, r0.z, MUD_DEEP, 0.68f * a,
                    r1.x, r1.y + BED_LIFT, r1.z, MUD_DEEP, 0.55f * a,
                    l1.x, l1.y + BED_LIFT, l1.z, MUD_DEEP, 0.55f * a);
            // Raised crests along both rails.
            Vec3 off = l0.subtract(r0);
            // When the rails meet, the crest offset falls back to X so normalize is never given a
            // zero vector.
            off = off.lengthSqr() < 1.0e-6 ? new Vec3(side, 0, 0)
                    : off.normalize().scale(side * 0.5);
            FxGeometry.ridgeSpan(vc, cam, l0, l1, off, off, up, up,
                    MUD_WET, MUD_DEEP, 0.72f * a, 0.58f * a);
            FxGeometry.ridgeSpan(vc, cam, r0, r1, off, off, up, up,
                    MUD_WET, MUD_DEEP, 0.72f * a, 0.58f * a);
        }
    }

    /** The clods as {@link FxGeometry#boulder}s, interpolated between ticks
     *  and fading out toward the end of their life. */
    private void drawClods(VertexConsumer vc, Vec3 cam, float ageF) {
        if (clods.isEmpty()) {
            return;
        }
        // Clamped so that an ageF behind or ahead of the tick count never extrapolates the
        // interpolation.
        float partial = Math.max(0f, Math.min(1f, ageF - age));
        for (Clod c : clods) {
            // Alpha stays full until the last roughly 38% of a clod's life (life*2.6 reaches 1 at
            // life = 0.385), then fades to zero.
            float life = 1f - c.age / (float) c.life;
            Vec3 p = c.prev.lerp(c.pos, partial);
            // Clods in flight are wet mud; resting ones turn dry.
            FxGeometry.boulder(vc, cam, p, c.hx, c.hy, c.hz, 0.42f,
                    c.seed, c.yaw,
                    c.resting ? MUD_DRY : MUD_WET, MUD_DEEP,
                    Math.min(1f, life * 2.6f) * fade);
        }
    }

    /** The mud mask — a {@link FxGeometry#sphereBand} bulging along the face
     *  normal, a disc and a puff over it, and drips hanging from the rim
     *  that shrink as the mask fades. */
    private void drawMask(VertexConsumer vc, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (mask <= 0.04f || faceAt == null) {
            return;
        }
        float r = (float) maskR();
        Vec3 bulge = faceAt.add(faceOut.scale(r * 0.5));   // convex bellying out
        float a = mask * fade;
        FxGeometry.sphereBand(vc, cam, faceAt, faceOut,
                r * 0.92f, 0.25f, 1.5708f, 2, 12,
                MUD_WET, MUD_DEEP, 0.80f * a, 0.62f * a);
        // The flat heart of the mask — a wet smear across the face.
        FxGeometry.disc(vc, cam, bulge, faceOut, r, MASK_SIDES, MUD_DEEP, MUD_WET,
                0.88f * a, 0.35f * a);
        // A soft puff over the mask.
        FxGeometry.puff(vc, cam, camLeft, camUp, bulge.x, bulge.y, bulge.z,
                r * 1.15f, MUD_DEEP, MUD_WET, 0.45f * a, 10);
        // The drips clinging to the rim.
        for (int i = 0; i < 3; i++) {
            // The three drips sit at π−0.75, π and π+0.75 around the face normal, hanging at the
            // mask's lower side.
            double theta = Math.PI + (i - 1) * 0.75;
            Vec3 rim = bulge.add(aroundFace(theta).scale(r * 0.75));
            // Drip length scales with mask, so the drips shrink to nothing as the mask fades.
            FxGeometry.shard(vc, cam, rim, rim.subtract(UP.scale(r * (0.70 + i * 0.35) * mask)),
                    r * 0.22f, MUD_WET, MUD_DEEP, 0.70f * a);
        }
    }
}
