/*
 * Stages a four-vine lash attack against a target and draws it, keyed to the base class's age
 * counter and the render tick t. As age advances, onTick fires one-shot events when age matches a
 * stage tick, with flags keeping each to once: vines sprout, each lashes in turn, all four strike
 * together and knock the target down, the ground tears, thorn furrows are planted and the vines
 * wither. The render methods rebuild vine shapes every frame from t alone; only leaves, gashes,
 * clods, thorns, glows and furrow ends persist between calls, and onTick fills or decays them.
 * Gash, clod and thorn layouts come from fixed-seed Random instances, so they come out the same on
 * every cast relative to the aim, while vine sway phases and particle scatter use rnd.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Vine Lash: four vines rise behind the caster and lash the target one after
 * another, then strike together, tear open the ground and leave furrows of
 * thorns before withering back.
 */
final class GmaxVineLashFx extends AbstractMoveFx {
    /**
     * Packed colour ints with a full top byte; the vine body, dark and lit shades blend toward
     * WITHERED or SOIL during withdrawal.
     */
    private static final int VINE = 0xFF2F7D32, VINE_DARK = 0xFF16451A,
            UNDERSIDE = 0xFF9ED26F, THORN = 0xFF6A4A24, THORN_TIP = 0xFFE3D2A4,
            BRIAR = 0xFF4E7A2E, CRACK = 0xFFFFFFF0, LEAF = 0xFF58B84A,
            TORN_EARTH = 0xFF2A2018, SOIL = 0xFF3A2C1E, WITHERED = 0xFF6B5326;

    /**
     * VINE_POINTS is how many samples make each vine polyline, indexed 0 to 15 by the render
     * loops.
     */
    private static final int VINES = 4, VINE_POINTS = 16;
    private static final int RISE_END = 12;
    /**
     * Vine i lashes at 12 + 8i, so at ticks 12, 20, 28 and 36, all before the combined strike at
     * 44.
     */
    private static final int FIRST_LASH = 12, LASH_SPACING = 8;
    private static final int SNAP_TICKS = 3, RECOIL_TICKS = 7;
    private static final int FOURFOLD_TICK = 44, FOURFOLD_SNAP = 3, FOURFOLD_RECOIL = 10;
    /**
     * TEAR_TICK equals FOURFOLD_TICK + FOURFOLD_SNAP, so the ground tears on the same tick the
     * combined strike lands.
     */
    private static final int TEAR_TICK = 47, TEAR_RISE = 4;
    private static final int THORN_GROW = 10, THORNS_PER_FURROW = 28;
    private static final double FURROW_WIDTH = 1.5;
    private static final int FURROW_POINTS = 9;
    /**
     * Withdrawal runs from tick 54 to 70; vine i starts fading 1.5i ticks after WITHDRAW_START.
     */
    private static final int WITHDRAW_START = 54, WITHDRAW_TICKS = 16;
    private static final int PRICKS = 3, MAX_LEAVES = 60, GASHES = 12, CLODS = 8;

    /**
     * Radian offsets handed to aroundAim for the four weal shards at the impact point; each shard
     * is drawn both ways from that point.
     */
    private static final double[] WEAL_ANGLES = {0.35, 1.25, 2.15, 2.95};

    /**
     * Falling leaf particle; prev holds last tick's position so rendering can interpolate between
     * ticks.
     */
    private static final class Leaf {
        Vec3 pos, prev, vel;
        int age, life;
        float size;
    }

    /**
     * Upthrust slab of earth; born is the tick it was created, from which its rise is timed.
     */
    private static final class Gash {
        Vec3 base, lean;
        float height, width;
        int born;
    }

    private static final class Clod {
        Vec3 at;
        float hx, hy, hz;
        long seed;
        double yaw;
    }

    /**
     * Furrow spike; delay is the ticks after thornStart before it starts to grow, and side is a
     * horizontal unit vector for its barbs.
     */
    private static final class Thorn {
        Vec3 root, tip, side;
        float delay, width;
        int color;
    }

    private final List<Leaf> leaves = new ArrayList<>();
    private final List<Gash> gashes = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    private final List<Thorn> thorns = new ArrayList<>();

    /**
     * Random per-vine phase so the four vines sway out of step.
     */
    private final double[] phase = new double[VINES];
    /**
     * Set to 1 when a lash lands and multiplied by 0.82 each tick; rendering skips it once at or
     * below 0.04, which takes about 17 ticks.
     */
    private final float[] crackGlow = new float[VINES];
    private final Vec3[] crackAt = new Vec3[VINES];
    private final boolean[] landed = new boolean[VINES];
    /**
     * Set only by plantThorns, so both stay null until the thorns are planted.
     */
    private final Vec3[] furrowHead = new Vec3[VINES], furrowTail = new Vec3[VINES];

    /**
     * axis is the horizontal unit direction from the caster's feet to the target ground point,
     * lateral is axis turned a quarter-turn in the horizontal plane, and castFeet is fixed at
     * construction.
     */
    private final Vec3 axis, lateral, castFeet;
    private final double fieldLength, groundY;
    /**
     * Example: duration 100 gives thornStart 52 and thornEnd 96; duration 70 gives thornStart 40.
     */
    private final int thornStart, thornEnd;

    private float fourfoldGlow;
    private boolean fourfoldLanded, torn, planted;
    private Vec3 tearCenter;
    private double tearHalf;

    GmaxVineLashFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // The caster's feet take the target box's floor height, so vines root on the same ground
        // level the target stands on.
        Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        // Falls back to +X when the target is almost straight above or on the caster, where
        // normalising would divide by near zero.
        this.axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        this.lateral = new Vec3(-axis.z, 0.0, axis.x);
        this.castFeet = feet;
        // Clamped to at least 6 so nearby targets still get thorn furrows of usable size.
        this.fieldLength = Math.max(6.0, flat.length());
        this.groundY = targetBox.minY;
        this.thornStart = Math.min(52, duration - 30);
        this.thornEnd = duration - 4;

        for (int i = 0; i < VINES; i++) phase[i] = rnd.nextDouble() * Math.PI * 2.0;
    }

    private double bodyW() { return Math.max(1.2, targetBox.getSize()); }

    private double bodyH() { return Math.max(1.5, targetBox.getYsize()); }

    private double vineLength() { return Math.max(8.0, bodyH() * 1.6); }

    private Vec3 userFeet() { return castFeet; }

    private Vec3 vineRoot(int i) {
        // (i - 1.5) gives -1.5, -0.5, 0.5 and 1.5, so the roots sit symmetric about the caster;
        // with bodyW 1.2 the spacing is 1.6, placing them at -2.4, -0.8, 0.8 and 2.4, then pushed
        // back behind the caster by at least 1.4.
        double spread = (i - 1.5) * Math.max(1.6, bodyW() * 0.55);
        return userFeet().add(lateral.scale(spread)).subtract(axis.scale(Math.max(1.4, bodyW() * 0.5)));
    }

    private Vec3 lashHit(int i) {
        // Hits climb the target at 24, 43, 62 and 81 percent of its height, alternate left for
        // even i and right for odd i, and sit 0.3 box widths back toward the caster.
        double h = targetBox.minY + targetBox.getYsize() * (0.24 + 0.19 * i);
        Vec3 side = lateral.scale((i % 2 == 0 ? -1 : 1) * targetBox.getXsize() * 0.24);
        return new Vec3(targetCenter.x, h, targetCenter.z).add(side)
                .subtract(axis.scale(targetBox.getXsize() * 0.3));
    }

    private int lashTick(int i) { return FIRST_LASH + i * LASH_SPACING; }

    /**
     * Ramps 0 to 1 over SNAP_TICKS after the lash tick, then back to 0 over RECOIL_TICKS; for vine
     * 0, t = 13.5 gives 0.5, t = 15 gives 1, t = 18.5 gives 0.5 and t = 22 gives 0.
     */
    private float lashSnap(int i, float t) {
        float since = t - lashTick(i);
        if (since < 0.0f) return 0.0f;
        if (since <= SNAP_TICKS) return since / SNAP_TICKS;
        return Math.max(0.0f, 1.0f - (since - SNAP_TICKS) / RECOIL_TICKS);
    }

    /**
     * Same ramp as lashSnap, timed from FOURFOLD_TICK with a longer 10-tick recoil.
     */
    private float fourfoldSnap(float t) {
        float since = t - FOURFOLD_TICK;
        if (since < 0.0f) return 0.0f;
        if (since <= FOURFOLD_SNAP) return since / FOURFOLD_SNAP;
        return Math.max(0.0f, 1.0f - (since - FOURFOLD_SNAP) / FOURFOLD_RECOIL);
    }

    private float grown(int i, float t) {
        // Vine i starts at t = 1 + 1.2i and is fully grown 9 ticks later, so vine 3 starts at 4.6
        // and is full by 13.6; the product with (1 - back) lets it shrink again during withdrawal.
        float up = Math.max(0.0f, Math.min(1.0f, (t - 1.0f - i * 1.2f) / 9.0f));
        float back = Math.max(0.0f, Math.min(1.0f, (t - WITHDRAW_START - i * 1.5f) / (float) WITHDRAW_TICKS));
        return up * (1.0f - back);
    }

    private Vec3 raisedPoint(int i, double s, float t, Vec3 root) {
        double len = vineLength();
        // s runs 0 at the root to 1 at the tip; the tip reaches full height, and at s = 0.5 the
        // along term is 0.055 - 0.18 = -0.125 of the length, bowing the middle back away from the
        // target before the tip leans 0.22 of the length forward.
        double y = len * Math.sin(s * Math.PI * 0.5);
        double along = len * 0.22 * s * s - len * 0.18 * Math.sin(s * Math.PI);
        double side = Math.sin(s * Math.PI * 1.7 + phase[i] + t * 0.1) * len * 0.13;
        return root.add(axis.scale(along)).add(lateral.scale(side)).add(0.0, y, 0.0);
    }

    private Vec3 struckPoint(double s, Vec3 root, Vec3 hit) {
        // A straight line from root to hit with an arch that peaks at 0.2 of the vine length at s
        // = 0.5 and falls to zero at both ends.
        return root.add(hit.subtract(root).scale(s)).add(0.0, Math.sin(s * Math.PI) * vineLength() * 0.2, 0.0);
    }

    private void vinePoints(int i, float t, Vec3[] out) {
        // Taking the larger snap makes every vine swing to its hit point during the combined
        // strike as well as at its own lash.
        float snap = Math.max(lashSnap(i, t), fourfoldSnap(t));
        float reveal = grown(i, t);
        Vec3 root = vineRoot(i), hit = lashHit(i);
        for (int k = 0; k < out.length; k++) {
            // Scaling s by reveal makes a partly grown vine trace only the lower part of its
            // curve; with reveal 0.5 the last point k = 15 sits at s = 0.5.
            double s = (double) (reveal * k) / (out.length - 1);
            out[k] = raisedPoint(i, s, t, root).lerp(struckPoint(s, root, hit), snap);
        }
    }

    private Vec3 thornOut(Vec3[] pts, int k, int sign) {
        // Central-difference tangent, clamped to one-sided at the ends so k - 1 and k + 1 stay
        // inside the array.
        Vec3 tangent = pts[Math.min(k + 1, pts.length - 1)].subtract(pts[Math.max(k - 1, 0)]);
        Vec3 out = tangent.cross(new Vec3(0.0, 1.0, 0.0));
        // A vertical tangent crossed with up gives near zero, so lateral stands in as the outward
        // direction.
        if (out.lengthSqr() < 1.0e-6) out = lateral;
        // Adding 0.45 up before normalising tilts each barb upward from horizontal.
        return out.normalize().scale(sign).add(0.0, 0.45, 0.0).normalize();
    }

    @Override
    protected void onTick() {
        // Glows decay before this tick's hits are applied, so a glow set below starts at full
        // strength.
        for (int i = 0; i < VINES; i++) crackGlow[i] *= 0.82f;
        fourfoldGlow *= 0.86f;
        advanceLeaves();

        if (age == 1) {
            channelSelf(50.0f);
            sound(userFeet(), SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.55f);
            sound(userFeet(), SoundEvents.CAVE_VINES_BREAK, 1.0f, 0.5f);
            sound(userFeet(), SoundEvents.HANGING_ROOTS_BREAK, 0.9f, 0.6f);
            traumaNear(0.14f, 30.0);
        }

        if (age <= RISE_END) {
            gatherSelf(0.7f);
            for (int i = 0; i < VINES; i++) {
                // floor(1 + 1.2i) gives ticks 1, 2, 3 and 4, each at or just before the tick vine
                // i starts to show in grown.
                if ((int) Math.floor(1 + i * 1.2f) == age) {
                    Vec3 root = vineRoot(i);
                    sound(root, SoundEvents.VINE_BREAK, 0.9f, 0.55f + i * 0.06f);
                    sound(root, SoundEvents.BAMBOO_BREAK, 0.6f, 0.65f);
                    for (int k = 0; k < 6; k++) {
                        puff(root.add(jitter(0.3)),
                                new Vec3(0.0, 0.07 + rnd.nextDouble() * 0.05, 0.0).add(jitter(0.03)),
                                18 + rnd.nextInt(8), 0.34f, 0.045f, SOIL, 0.4f);
                    }
                    for (int k = 0; k < 4; k++) {
                        mote(root.add(0.0, 0.25, 0.0), jitter(0.12).add(0.0, 0.18, 0.0),
                                12 + rnd.nextInt(6), 0.06f, UNDERSIDE, VINE, 0.02f, 0.95f);
                    }
                }
            }
        }

        for (int i = 0; i < VINES; i++) {
            // The swing sound plays at the lash tick; the hit is applied SNAP_TICKS later, when
            // lashSnap reaches 1 and the vine touches the target.
            if (age == lashTick(i)) {
                thrustSelf(0.0f);
                Vec3 mid = vineRoot(i).lerp(lashHit(i), 0.6);
                sound(mid, SoundEvents.MACE_SMASH_AIR, 1.0f, 0.75f + i * 0.06f);
                sound(mid, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.7f);
            }
            // landed keeps each vine's hit to one application even if the same age is seen again.
            if (age == lashTick(i) + SNAP_TICKS && !landed[i]) {
                landed[i] = true;
                crack(i);
            }
        }

        if (age > RISE_END && age < FOURFOLD_TICK) braceSelf(0.5f);

        if (age == FOURFOLD_TICK) {
            thrustSelf(0.0f);
            sound(targetCenter, SoundEvents.MACE_SMASH_AIR, 1.2f, 0.45f);
            sound(userFeet(), SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.55f);
        }

        // Lands when fourfoldSnap reaches 1, lighting all four cracks at their own hit points and
        // using the knockdown reaction.
        if (age == FOURFOLD_TICK + FOURFOLD_SNAP && !fourfoldLanded) {
            fourfoldLanded = true;
            fourfoldGlow = 1.0f;
            for (int i = 0; i < VINES; i++) {
                crackGlow[i] = 1.0f;
                crackAt[i] = lashHit(i);
            }
            strikeTarget(1.5f, React.KNOCKDOWN);
            traumaNear(0.8f, 40.0);
            sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.25f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.15f);
            sound(impactPoint, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.6f);
            sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 1.0f, 0.5f);
            // Adds up to 32 leaves, fewer if the MAX_LEAVES cap on the shared list is reached.
            for (int i = 0; i < VINES; i++) flingLeaves(lashHit(i), 8);
        }

        // Runs after the combined strike within the same tick, so tearCenter is set before
        // renderCracks looks for it.
        if (age == TEAR_TICK && !torn) tearOpen();

        if (age == thornStart && !planted) {
            plantThorns();
            sound(ground(), SoundEvents.SWEET_BERRY_BUSH_BREAK, 1.0f, 0.5f);
            sound(ground(), SoundEvents.CROP_BREAK, 1.0f, 0.45f);
            sound(ground(), SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.6f);
            traumaNear(0.2f, 32.0);
        }

        // While planted and before thornEnd, a random thorn crackles every 5 ticks and sheds a
        // glint every 3; the isEmpty guards keep nextInt from getting a zero bound.
        if (planted && age < thornEnd) {
            if (age % 5 == 0 && !thorns.isEmpty()) {
                Thorn th = thorns.get(rnd.nextInt(thorns.size()));
                sound(th.root, SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.4f, 1.1f + rnd.nextFloat() * 0.4f);
            }
            if (age % 3 == 0 && !thorns.isEmpty()) {
                Thorn th = thorns.get(rnd.nextInt(thorns.size()));
                mote(th.tip, new Vec3(0.0, 0.03, 0.0).add(jitter(0.02)), 10, 0.05f,
                        THORN_TIP, BRIAR, -0.001f, 0.95f);
            }
        }

        if (age == WITHDRAW_START) {
            sound(userFeet(), SoundEvents.VINE_BREAK, 0.8f, 0.4f);
            sound(userFeet(), SoundEvents.HANGING_ROOTS_BREAK, 0.7f, 0.45f);
        }
        // Soil puffs at a random vine root on ticks 56, 60, 64 and 68.
        if (age > WITHDRAW_START && age < WITHDRAW_START + WITHDRAW_TICKS && age % 4 == 0) {
            int i = rnd.nextInt(VINES);
            Vec3 root = vineRoot(i);
            puff(root.add(jitter(0.4)), new Vec3(0.0, 0.03, 0.0).add(jitter(0.02)),
                    20 + rnd.nextInt(8), 0.3f, 0.04f, SOIL, 0.3f);
        }
    }

    /**
     * Applies one vine's hit at its lashHit point and starts its crack glow there.
     */
    private void crack(int i) {
        crackGlow[i] = 1.0f;
        Vec3 hit = lashHit(i);
        crackAt[i] = hit;
        strikeTarget(0.9f);
        traumaNear(0.24f, 30.0);
        sound(hit, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 1.3f - i * 0.06f);
        sound(hit, SoundEvents.BAMBOO_BREAK, 0.9f, 0.55f + i * 0.08f);
        sound(hit, SoundEvents.AZALEA_LEAVES_BREAK, 0.8f, 0.8f);
        flingLeaves(hit, 10);
        for (int k = 0; k < 10; k++) {
            Vec3 out = jitter(1.0).normalize();
            mote(hit, out.scale(0.14 + rnd.nextDouble() * 0.2), 12 + rnd.nextInt(8), 0.06f,
                    CRACK, UNDERSIDE, 0.01f, 0.94f);
        }
    }

    private void flingLeaves(Vec3 at, int count) {
        // The loop stops early once the list holds MAX_LEAVES, so count is a most and not a
        // guarantee.
        for (int i = 0; i < count && leaves.size() < MAX_LEAVES; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Leaf l = new Leaf();
            l.pos = at.add(jitter(0.4));
            // prev starts equal to pos so the first interpolated frame draws no streak from
            // elsewhere.
            l.prev = l.pos;
            l.vel = new Vec3(Math.cos(a), 0.0, Math.sin(a))
                    .scale(0.18 + rnd.nextDouble() * 0.3)
                    .add(0.0, 0.14 + rnd.nextDouble() * 0.18, 0.0);
            l.life = 20 + rnd.nextInt(14);
            l.size = (float) (0.22 + rnd.nextDouble() * 0.2);
            leaves.add(l);
        }
    }

    private void advanceLeaves() {
        for (Iterator<Leaf> it = leaves.iterator(); it.hasNext(); ) {
            Leaf l = it.next();
            l.prev = l.pos;
            // Gravity of 0.016 per tick is added before the 0.93 drag, so the drag damps the fall
            // as well.
            l.vel = l.vel.add(0.0, -0.016, 0.0).scale(0.93);
            l.pos = l.pos.add(l.vel);
            // Each leaf lives 20 to 33 ticks before removal through the iterator, which is what
            // allows removing while looping.
            if (++l.age >= l.life) it.remove();
        }
    }

    private void tearOpen() {
        torn = true;
        tearCenter = ground();
        // A fixed seed gives the same gash and clod layout relative to tearCenter on every cast.
        Random seeded = new Random(9911);
        double half = Math.max(3.5, bodyW() * 1.5);
        tearHalf = half;
        for (int i = 0; i < GASHES; i++) {
            // Gashes are stratified across the tear width, each in its own twelfth jittered by up
            // to 0.6 of a slot; with half 3.5, gash 0 at zero jitter sits at -3.5 and gash 11 at
            // full jitter near 3.27.
            double u = -half + (2.0 * half) * (i + seeded.nextDouble() * 0.6) / GASHES;
            Gash g = new Gash();
            g.base = tearCenter.add(lateral.scale(u)).subtract(axis.scale(0.4 + seeded.nextDouble() * 0.8));
            // The lean is mostly upward and tips outward in proportion to u, so slabs splay away
            // from the tear's middle.
            g.lean = new Vec3(lateral.x * u * 0.18, 2.4 + seeded.nextDouble(), lateral.z * u * 0.18).normalize();
            g.height = (float) (0.9 + seeded.nextDouble() * 1.4);
            g.width = (float) (0.28 + seeded.nextDouble() * 0.26);
            g.born = age;
            gashes.add(g);
        }
        for (int i = 0; i < CLODS; i++) {
            Clod c = new Clod();
            double u = (seeded.nextDouble() - 0.5) * 2.0 * half;
            // Clods scatter across the full tear width, 1 to 2.4 behind the tear toward the caster
            // and lifted 0.2.
            c.at = tearCenter.add(lateral.scale(u))
                    .subtract(axis.scale(1.0 + seeded.nextDouble() * 1.4))
                    .add(0.0, 0.2, 0.0);
            c.hx = (float) (0.22 + seeded.nextDouble() * 0.3);
            c.hy = (float) (0.18 + seeded.nextDouble() * 0.22);
            c.hz = (float) (0.22 + seeded.nextDouble() * 0.3);
            c.seed = seeded.nextLong();
            c.yaw = seeded.nextDouble() * Math.PI * 2.0;
            clods.add(c);
        }
        sound(tearCenter, SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.4f);
        sound(tearCenter, SoundEvents.GRAVEL_BREAK, 0.9f, 0.45f);
        for (int i = 0; i < 16; i++) {
            // The dust puffs use rnd, so they vary from cast to cast, unlike the seeded slabs.
            puff(tearCenter.add(lateral.scale((rnd.nextDouble() - 0.5) * 2.0 * half)).add(0.0, 0.2, 0.0),
                    new Vec3(0.0, 0.09 + rnd.nextDouble() * 0.06, 0.0).add(jitter(0.05)),
                    26 + rnd.nextInt(14), 0.5f, 0.07f, SOIL, 0.4f);
        }
    }

    private void plantThorns() {
        planted = true;
        // A fixed seed gives the same thorn layout relative to the aim each cast.
        Random seeded = new Random(3313);
        // Example: fieldLength 10 gives radius 4.5, nose 1.35 beyond the ground point and a run of
        // min(3 bodyW, 8.1).
        double radius = Math.min(fieldLength * 0.45, 9.0);
        Vec3 nose = ground().add(axis.scale(radius * 0.3));
        double run = Math.min(bodyW() * 3.0, radius * 1.8);
        for (int i = 0; i < VINES; i++) {
            double u = (i - 1.5) * Math.max(1.8, bodyW() * 0.8);
            Vec3 head = new Vec3(nose.x, groundY + 0.02, nose.z).add(lateral.scale(u));
            // Each tail runs back toward the caster and is pulled a quarter of u inward, so the
            // four furrows converge behind the target.
            Vec3 tail = head.subtract(axis.scale(run)).subtract(lateral.scale(u * 0.25));
            furrowHead[i] = head;
            furrowTail[i] = tail;
            Vec3 along = tail.subtract(head);
            for (int k = 0; k < THORNS_PER_FURROW; k++) {
                // Stratified along the furrow: thorn k sits in its own 1/28 slot with up to 0.8 of
                // a slot of jitter.
                double s = (k + seeded.nextDouble() * 0.8) / THORNS_PER_FURROW;
                double off = (seeded.nextDouble() - 0.5) * FURROW_WIDTH;
                Thorn th = new Thorn();
                th.root = head.add(along.scale(s)).add(lateral.scale(off));
                // Each thorn leans a little toward a random direction.
                double leanA = seeded.nextDouble() * Math.PI * 2.0;
                double len = 0.55 + seeded.nextDouble() * 0.9;
                th.tip = th.root.add(Math.cos(leanA) * len * 0.4, len,
                        Math.sin(leanA) * len * 0.4);
                // Built from two orthogonal horizontal unit vectors with cos and sin weights, so
                // side is itself a horizontal unit vector.
                th.side = lateral.scale(Math.cos(leanA)).add(axis.scale(Math.sin(leanA)));
                th.width = (float) (0.09 + seeded.nextDouble() * 0.07);
                // Thorns further along the furrow sprout later.
                th.delay = (float) (s * THORN_GROW);
                th.color = FxGeometry.lerpColor(THORN, BRIAR, seeded.nextFloat());
                thorns.add(th);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The glowing strands, crack flashes and thorn glints go to buffer; the solid bodies are
        // drawn into fog by renderDark.
        renderVineLight(buffer, cam, camLeft, camUp, t);
        renderCracks(buffer, cam, camLeft, camUp, t);
        renderPricks(buffer, cam, camLeft, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderVineBodies(fog, cam, camLeft, camUp, t);
        renderLeaves(fog, cam, t);
        renderTear(fog, cam, t);
        renderBriars(fog, cam, camLeft, camUp, t);
        renderThorns(fog, cam, t);
    }

    private void renderVineBodies(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // brown is 0 before tick 54 and reaches 1 at tick 70, withering the vine colours in step
        // with withdrawal.
        float brown = Math.max(0.0f, Math.min(1.0f, (t - WITHDRAW_START) / (float) WITHDRAW_TICKS));
        int body = FxGeometry.lerpColor(VINE, WITHERED, brown);
        int dark = FxGeometry.lerpColor(VINE_DARK, SOIL, brown);
        Vec3[] pts = new Vec3[VINE_POINTS];
        for (int i = 0; i < VINES; i++) {
            // Vines at or below 2 percent grown are skipped rather than drawn as near-zero
            // ribbons.
            if (grown(i, t) <= 0.02f) continue;
            vinePoints(i, t, pts);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.52f, 0.16f, dark, body,
                    0.95f * fade, 0.85f * fade);
            // Briar thorns jutting along the vine.
            for (int k = 2; k < VINE_POINTS - 1; k += 3) {
                // k takes 2, 5, 8, 11 and 14, and k % 2 alternates the barb side as +1, -1, +1,
                // -1, +1.
                Vec3 out = thornOut(pts, k, k % 2 == 0 ? 1 : -1);
                FxGeometry.shard(fog, cam, pts[k], pts[k].add(out.scale(0.42)),
                        0.1f, THORN, THORN_TIP, 0.92f * fade);
            }
        }
    }

    private void renderVineLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float brown = Math.max(0.0f, Math.min(1.0f, (t - WITHDRAW_START) / (float) WITHDRAW_TICKS));
        int lit = FxGeometry.lerpColor(UNDERSIDE, WITHERED, brown);
        Vec3[] pts = new Vec3[VINE_POINTS];
        for (int i = 0; i < VINES; i++) {
            if (grown(i, t) <= 0.02f) continue;
            vinePoints(i, t, pts);
            // Dropping the strand 0.12 below the body places the thin lit ribbon along the vine's
            // underside.
            for (int k = 0; k < pts.length; k++) pts[k] = pts[k].subtract(0.0, 0.12, 0.0);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.2f, 0.06f,
                    VINE, lit, 0.45f * fade, 0.8f * fade);
        }
    }

    private void renderCracks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3[] pts = new Vec3[VINE_POINTS];
        for (int i = 0; i < VINES; i++) {
            float glow = crackGlow[i];
            if (glow <= 0.04f) continue;
            vinePoints(i, t, pts);
            // Glowing crack along the outer part of the vine.
            for (int k = 9; k < VINE_POINTS - 1; k++) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, pts[k], pts[k + 1],
                        0.3f * glow, CRACK, 0.85f * glow * fade);
            }
            // Falls back to the vine tip when no hit has been recorded.
            Vec3 hit = crackAt[i] != null ? crackAt[i] : pts[VINE_POINTS - 1];
            // Rings grow as the glow fades; glow 1 gives radius 0.5 and glow 0.5 gives 2.5.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hit, 0.5f + (1.0f - glow) * 4.0f,
                    0.16f, CRACK, 0.6f * glow * fade, 26);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hit, 0.3f + (1.0f - glow) * 2.2f,
                    0.1f, UNDERSIDE, 0.5f * glow * fade, 20);
        }
        if (fourfoldGlow > 0.04f) {
            Vec3 at = impactPoint;
            float g = fourfoldGlow;
            // Weals lengthen from 0.9 to 1.7 body widths as fourfoldGlow decays by 0.86 per tick.
            float len = (float) (bodyW() * (0.9 + 0.8 * (1.0f - g)));
            for (int j = 0; j < WEAL_ANGLES.length; j++) {
                Vec3 across = aroundAim(WEAL_ANGLES[j]);
                FxGeometry.shard(buffer, cam, at, at.add(across.scale(len)),
                        0.16f * g, UNDERSIDE, CRACK, 0.9f * g * fade);
                FxGeometry.shard(buffer, cam, at, at.subtract(across.scale(len)),
                        0.16f * g, UNDERSIDE, CRACK, 0.9f * g * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    0.3f, 0.08f, 8, CRACK, UNDERSIDE, 0.3f * g * fade, t * 0.18f);
            // The ground ring uses tearCenter once the tear exists and the current ground point
            // before that.
            Vec3 feet = tearCenter != null ? tearCenter : ground();
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.06,
                    feet.z, (float) (bodyW() * 0.7 + (1.0f - g) * 7.0), 0.55f,
                    UNDERSIDE, 0.55f * g * fade, 34);
        }
    }

    private void renderPricks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (thorns.isEmpty() || t - thornStart <= 0.0f) return;
        float since = t - thornStart;
        // step changes every two ticks, picking a new set of thorns; k then falls from 1 to 0
        // across each two-tick window, so at t = 52 it is 1 and at t = 53 it is 0.5.
        int step = (int) (t * 0.5f);
        float k = 1.0f - Math.max(0.0f, Math.min(1.0f, (t - step * 2.0f) * 0.5f));
        if (k <= 0.05f) return;
        for (int g = 0; g < PRICKS; g++) {
            // Spreads PRICKS picks across the thorn list by mixing step and g, and floorMod keeps
            // the index inside the list size.
            int idx = Math.floorMod(step * 37 + g * 613, thorns.size());
            Thorn th = thorns.get(idx);
            // A thorn reaches full height 4 ticks after its delay; with delay 5 and 7 ticks since
            // thornStart it is half grown.
            float up = Math.min(1.0f, (since - th.delay) / 4.0f);
            if (up <= 0.0f) continue;
            Vec3 tip = th.root.add(th.tip.subtract(th.root).scale(up));
            Vec3 across = th.side.lengthSqr() < 1.0e-6 ? lateral : th.side.normalize();
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    tip.subtract(across.scale(0.3)), tip.add(across.scale(0.3)),
                    0.1f * k, CRACK, 0.9f * k * fade);
        }
    }

    private void renderBriars(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!planted || t - thornStart <= 0.0f) return;
        // Each furrow stretches from its head toward its tail over THORN_GROW ticks, matching the
        // thorn delays that run from 0 to 10.
        float run = Math.min(1.0f, (t - thornStart) / THORN_GROW);
        Vec3[] pts = new Vec3[FURROW_POINTS];
        for (int i = 0; i < VINES; i++) {
            if (furrowHead[i] == null || furrowTail[i] == null) continue;
            Vec3 along = furrowTail[i].subtract(furrowHead[i]);
            for (int k = 0; k < FURROW_POINTS; k++) {
                double s = k / (double) (FURROW_POINTS - 1);
                // A sine wobble of up to 0.35 furrow widths, offset by i so neighbouring furrows
                // do not wiggle in step.
                double wobble = Math.sin(s * Math.PI * 2.4 + i * 1.3) * FURROW_WIDTH * 0.35;
                pts[k] = furrowHead[i].add(along.scale(s * run))
                        .add(lateral.scale(wobble)).add(0.0, 0.07, 0.0);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.25f, 0.18f,
                    VINE_DARK, THORN, 0.9f * fade, 0.78f * fade);
        }
    }

    /**
     * Draws each thorn stem growing from root to tip, with two barbs that scale with it.
     */
    private void renderThorns(VertexConsumer fog, Vec3 cam, float t) {
        float since = t - thornStart;
        if (since <= 0.0f || thorns.isEmpty()) return;
        for (Thorn th : thorns) {
            float up = Math.min(1.0f, (since - th.delay) / 4.0f);
            if (up <= 0.0f) continue;
            Vec3 stem = th.tip.subtract(th.root).scale(up);
            Vec3 tip = th.root.add(stem);
            FxGeometry.shard(fog, cam, th.root, tip, th.width * up,
                    SOIL, th.color, 0.95f * fade);
            // Two barbs reaching out from the stem.
            Vec3 barbRoot = th.root.add(stem.scale(0.6));
            Vec3 side = th.side.lengthSqr() < 1.0e-6 ? lateral : th.side.normalize();
            Vec3 lift = stem.scale(0.22);
            FxGeometry.shard(fog, cam, barbRoot, barbRoot.add(side.scale(0.3 * up)).add(lift),
                    th.width * 0.55f * up, SOIL, THORN_TIP, 0.92f * fade);
            FxGeometry.shard(fog, cam, barbRoot, barbRoot.subtract(side.scale(0.3 * up)).add(lift),
                    th.width * 0.55f * up, SOIL, THORN_TIP, 0.92f * fade);
        }
    }

    private void renderTear(VertexConsumer fog, Vec3 cam, float t) {
        if (!torn || tearCenter == null) return;
        for (Gash g : gashes) {
            // Each slab rises over TEAR_RISE ticks from its born tick and widens in step with its
            // height.
            float rise = Math.min(1.0f, (t - g.born) / TEAR_RISE);
            if (rise <= 0.0f) continue;
            Vec3 tip = g.base.add(g.lean.scale(g.height * rise));
            FxGeometry.shard(fog, cam, g.base, tip, g.width * rise * 1.6f,
                    TORN_EARTH, SOIL, 0.95f * fade);
        }
        // Raised lip of torn earth along the tear.
        float lipUp = Math.min(1.0f, (t - TEAR_TICK) / TEAR_RISE);
        if (lipUp > 0.0f) {
            // The lip is two walls meeting at the centre, spanning -tearHalf to +tearHalf, 0.4
            // behind the tear toward the caster.
            Vec3 lip = tearCenter.subtract(axis.scale(0.4)).add(0.0, 0.02, 0.0);
            Vec3 a = lip.add(lateral.scale(-tearHalf));
            Vec3 m = lip;
            Vec3 b = lip.add(lateral.scale(tearHalf));
            FxGeometry.wall(fog, cam, a, m, 0.5f * lipUp, TORN_EARTH, SOIL,
                    0.95f * fade, 0.78f * fade);
            FxGeometry.wall(fog, cam, m, b, 0.5f * lipUp, TORN_EARTH, SOIL,
                    0.95f * fade, 0.78f * fade);
        }
        // Clods appear at full size from the moment of the tear, without a rise.
        for (Clod c : clods) {
            FxGeometry.boulder(fog, cam, c.at, c.hx, c.hy, c.hz, 0.35f, c.seed, c.yaw,
                    SOIL, TORN_EARTH, 0.95f * fade);
        }
    }

    private void renderLeaves(VertexConsumer fog, Vec3 cam, float t) {
        // Uses the fraction of t past age to blend each leaf between its last two tick positions,
        // clamped to 0 to 1.
        float partial = Math.max(0.0f, Math.min(1.0f, t - age));
        for (Leaf l : leaves) {
            Vec3 at = l.prev.lerp(l.pos, partial);
            // Each leaf is drawn as a shard aligned with its velocity, with straight up used when
            // it is nearly still.
            Vec3 along = l.vel.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 1.0, 0.0) : l.vel.normalize();
            FxGeometry.shard(fog, cam, at.subtract(along.scale(l.size * 0.5)),
                    at.add(along.scale(l.size * 0.5)), l.size * 0.4f, VINE_DARK, LEAF, 0.9f * fade);
        }
    }
}
