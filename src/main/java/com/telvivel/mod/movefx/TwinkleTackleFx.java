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
 * "Twinkle Tackle": fairy light converges from the air into a star above the caster, the star
 * dives onto the target and bursts into shards, and small stars twinkle around the target
 * afterwards. Reuses the combat-FX geometry library ({@link FxGeometry}) throughout.
 * <p>
 * Beats (on a nominal 100-tick scale): <b>charm</b> 0-{@value #CHARM_END} (light converges) ·
 * <b>star</b> to {@value #STAR_END} (the star grows and hangs) · <b>dive</b> to
 * {@value #HIT} (the star dives) · <b>burst</b> at {@value #HIT} (detonation, the five
 * points fly as shards) · <b>twinkle</b> to {@value #TWINKLE_END}.
 */
final class TwinkleTackleFx extends AbstractMoveFx {

    // palette
    private static final int WHITE = 0xFFFFF7FB;
    private static final int PINK = 0xFFFFC6E4;
    private static final int ROSE = 0xFFFF8FC8;
    private static final int GOLD = 0xFFFFD478;
    private static final int PALE_GOLD = 0xFFFFF0C4;
    private static final int DEEP_ROSE = 0xFFC4407F;
    private static final int HAZE = 0xFF8C6680;

    // nominal 100-tick beat boundaries
    private static final int NOMINAL = 100;
    private static final int CHARM_END = 22;
    private static final int STAR_END = 46;
    private static final int HIT = 58;
    private static final int TWINKLE_END = 94;

    // star geometry
    private static final double STAR_R = 2.15;    // outer reach, in reach-multiples
    private static final double CORE_R = 0.34;    // core radius, in star radii
    private static final int STAR_POINTS = 5;
    private static final double NOTCH = 0.40;     // inner-notch radius, in star radii
    private static final double POINT_W = 0.22;   // individual point width, in star radii

    // charm gather
    private static final int HOOPS = 3;
    private static final double GATHER_UP = 1.15;
    private static final double GATHER_OUT = 0.65;
    private static final int CONVERGE = 14;
    private static final int CONVERGE_POINTS = 9;
    private static final double CONVERGE_REACH = 7.0;

    private static final int BLOOM_LIFE = 26;

    // shards rain
    private static final double SHARD_FALL = 0.026;
    private static final double SHARD_DRAG = 0.981;

    // twinklers — the tiny star fairies that drift around the foe afterwards
    private static final int TWINKLERS = 9;

    // ground haze
    private static final int HAZE_RINGS = 5;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final List<Converge> incoming = new ArrayList<>();
    private final List<Shard> shards = new ArrayList<>();
    private final List<Bloom> blooms = new ArrayList<>();
    private final List<Twinkler> twinklers = new ArrayList<>();

    /** A fairy mote drawn in from the air into the forming star. */
    private static final class Converge {
        Vec3 from;
        double phase, speed, lift;
        float gauge;
        int shade;
    }

    /**
     * A star point flung off at the burst; falls, bounces off hard landings and lies where it
     * settles until its {@code life} runs out.
     */
    private static final class Shard {
        Vec3 pos, prev, vel;
        Vec3 axis, roll;
        float len, wide, spin, phase;
        /** Cached settle floor; {@code NaN} until probed, negative infinity when nothing lies below. */
        double floorY = Float.NaN;
        boolean resting;
        int age, life;
    }

    /** A star glyph left on the ground under the diving star. */
    private static final class Bloom {
        Vec3 at;
        int born;
        float r;
        double turn;
    }

    /** A surviving star fairy orbiting the foe after the impact. */
    private static final class Twinkler {
        double angle, radius, height, speed, bob;
        float size;
    }

    /** Cached tick beat ends, clamped to sane ordering (computed once; duration is fixed). */
    private final int charmEnd = Math.max(4, beat(CHARM_END));
    private final int starEnd = Math.max(charmEnd + 6, beat(STAR_END));
    /**
     * The hit lands at least 3 ticks after starEnd and, where that still fits, 6 ticks before the
     * end. The lower bound wins, so on very short durations the hit can land after duration - 6.
     */
    private final int hitTick = Math.max(starEnd + 3, Math.min(duration - 6, beat(HIT)));
    /**
     * The twinkle phase lasts at least 8 ticks past the hit but never runs past duration. For
     * example, with duration 100 the beats come out as 22, 46, 58 and 94.
     */
    private final int twinkleEnd = Math.min(duration, Math.max(hitTick + 8, beat(TWINKLE_END)));

    // reach, measured each tick (needs the posed box)
    private double reach;
    private Vec3 forge;          // where the star is born / sits during the charm
    private Vec3 mark;           // the point its dive is locked to
    private Vec3 pad;            // the ground under the mark

    // per-instance star variation
    private final Vec3 starRoll;     // random roll of the star's plane
    private final double starPhase;  // random spin phase of the star

    private float grown;
    private float burst;
    private float ringOut;
    private float hazeUp;
    private boolean struck;
    private int chimes;

    TwinkleTackleFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // a degenerate jitter falls back to UP instead of normalising into NaN
        Vec3 r = jitter(1);
        starRoll = r.lengthSqr() > 1e-6 ? r.normalize() : UP;
        starPhase = rnd.nextDouble() * Math.PI * 2;
    }

    /** A 100-tick beat scaled to this instance's duration. */
    private int beat(int nominal) {
        // Integer math runs first, then the float divide: with duration 40, beat(58) is 40*58 =
        // 2320, /100 = 23.2, rounded to 23. It is floored at 1 so a short duration never yields a
        // zero-length beat.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double measureReach() {
        AABB b = posedUserBox();
        if (b == null) b = casterStand();
        // Reach is the largest side of the box, floored at 0.1, so every size derived from it
        // stays positive.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private AABB casterStand() {
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** Reach measured this tick, or measured on demand before the first tick. */
    private double reach() {
        // Before the first tick, reach is still 0, so it is measured on demand. This lets the
        // constructor and the early helpers get a positive size.
        return reach > 0 ? reach : measureReach();
    }

    private Vec3 casterFeet() {
        return casterGround();
    }

    private Vec3 targetFloor() {
        // Once the dive is launched, the ground under the locked mark is used. Before that, the
        // ground is probed under the live target each call.
        return pad != null ? pad : groundAt(targetCenter.x, targetCenter.z);
    }

    /** The caster-to-target ground heading — where the star climbs, and where the dive leaves. */
    private Vec3 heading() {
        Vec3 flat = new Vec3(targetCenter.x - casterFeet().x, 0, targetCenter.z - casterFeet().z);
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /** Where the star is born — off the caster's shoulder, high above. */
    private Vec3 forgePoint() {
        // Until the fold locks forge, the point follows the caster and the target every call.
        if (forge != null) return forge;
        // The max with 2.26 always wins over GATHER_UP, so the star is born 2.26 reaches up.
        double up = reach() * Math.max(GATHER_UP, 2.26);
        return casterFeet().add(heading().scale(reach() * GATHER_OUT)).add(0, up, 0);
    }

    /** The dive's mark, locked at launch; the live target centre before that. */
    private Vec3 aimPoint() {
        return mark != null ? mark : targetCenter;
    }

    /** Star radius at age {@code t}: nothing during the charm, then scaled by the growth. */
    private float starRadius(float t) {
        if (t < charmEnd) return 0f;
        return (float) (reach() * STAR_R * grown);
    }

    /** Where the star is at age {@code t} — hanging over the forge point, then off on its dive. */
    private Vec3 starAt(float t) {
        if (t <= starEnd) {
            // hangs over the forge point and bobs gently, never static
            double bob = Math.sin(t * 0.22 + starPhase) * reach() * 0.10;
            return forgePoint().add(0, bob, 0);
        }
        // the dive: ease in toward the mark
        float k = Math.max(0f, Math.min(1f, (t - starEnd) / Math.max(1, hitTick - starEnd)));
        return forgePoint().lerp(aimPoint(), Math.pow(k, 1.9));
    }

    /** The star's axis: from the forge point toward the mark. */
    private Vec3 starAxis() {
        Vec3 toward = aimPoint().subtract(forgePoint());
        return toward.lengthSqr() > 1.0e-6 ? toward.normalize() : heading();
    }

    /** Right/up unit basis perpendicular to {@code axis}, twisted by {@code roll}. */
    private static Vec3[] basis(Vec3 axis, Vec3 roll) {
        // A zero axis falls back to UP. The roll vector is tried first, and if it is parallel to
        // the axis, UP and then +X are tried in turn. The two returned vectors are unit length and
        // perpendicular to the axis and to each other.
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        Vec3 u = a.cross(roll);
        if (u.lengthSqr() < 1.0e-8) u = a.cross(UP);
        if (u.lengthSqr() < 1.0e-8) u = a.cross(new Vec3(1, 0, 0));
        u = u.normalize();
        return new Vec3[]{u, a.cross(u).normalize()};
    }

    // =====================================================================================
    //  State machine
    // =====================================================================================

    private Converge newConverge() {
        Converge c = new Converge();
        double a = rnd.nextDouble() * Math.PI * 2;
        // far out around the caster, drifting in to the forge point
        double d = reach() * CONVERGE_REACH * (0.75 + rnd.nextDouble() * 0.5);
        double ox = casterFeet().x + Math.cos(a) * d;
        double oz = casterFeet().z + Math.sin(a) * d;
        c.from = new Vec3(ox, surfaceUnder(ox, oz, casterFeet().y) + reach() * 0.25, oz);
        c.phase = rnd.nextDouble() * Math.PI * 2;
        c.speed = 0.055 + rnd.nextDouble() * 0.035;
        c.lift = reach() * (0.30 + rnd.nextDouble() * 0.90);
        c.gauge = (float) (reach() * (0.07 + rnd.nextDouble() * 0.07));
        c.shade = rnd.nextFloat() < 0.4f ? GOLD : ROSE;
        return c;
    }

    private Twinkler newTwinkler(int i) {
        Twinkler w = new Twinkler();
        w.angle = i * (Math.PI * 2 / TWINKLERS) + starPhase;
        w.radius = victimHalf() * (1.3 + rnd.nextDouble() * 0.7);
        w.height = victimHalf() * (0.9 + rnd.nextDouble() * 0.8);
        w.speed = 0.045 + rnd.nextDouble() * 0.035;
        w.bob = rnd.nextDouble() * Math.PI * 2;
        w.size = (float) (victimHalf() * (0.10 + rnd.nextDouble() * 0.08));
        return w;
    }

    private double victimHalf() {
        AABB b = posedTargetBox();
        if (b == null) b = targetBox;
        return Math.max(0.3, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    @Override
    protected void onTick() {
        // Reach is re-measured every tick, because the posed box can change as the caster
        // animates.
        reach = measureReach();

        // ---- phase 1 · charm (0 .. charmEnd) ----
        if (age == 1) charmOpen();
        if (age <= charmEnd) charmAct();
        // The fold runs on the last charm tick, after that tick's charmAct, and locks the forge
        // point for the rest of the move.
        if (age == charmEnd) fold();

        // ---- phase 2 · star hangs (charmEnd .. starEnd) ----
        if (age > charmEnd && age <= starEnd) forgeAct();
        // The launch locks the mark and pad on the last hanging tick, so the first dive tick
        // already aims at a fixed point.
        if (age == starEnd) launch();

        // ---- phase 3 · the tackle (starEnd .. hitTick) ----
        if (age > starEnd && age < hitTick) tackleAct();

        // ---- phase 4 · impact (hitTick) ----
        if (age == hitTick) burstAct();

        // ---- phase 5 · settle + twinkle (hitTick .. end) ----
        if (age > hitTick) twinkleAct();

        // ---- the whole time: shards fall + land, blooms breathe ----
        advanceShards();
        blooms.removeIf(b -> age - b.born > BLOOM_LIFE);

        // linear star growth across the star phase
        if (age > charmEnd && age <= starEnd) {
            // Growth is linear over the star phase, reaching 1 at starEnd. For example, with beats
            // 22 and 46, tick 34 gives 0.5.
            grown = Math.min(1f, (age - charmEnd) / (float) Math.max(1, starEnd - charmEnd));
        }

        // After the hit, the star shrinks by 0.25 a tick and is gone within 4 ticks. The burst
        // flash decays by 12% a tick, while the ring and the haze ramp up to 1.
        if (struck) {
            grown = Math.max(0f, grown - 0.25f);
            burst *= 0.88f;
            ringOut = Math.min(1f, ringOut + 0.075f);
            hazeUp = Math.min(1f, hazeUp + 0.05f);
        }
    }

    // --- charm: fold the light in from the air --------------------------------------------

    private void charmOpen() {
        gatherSelf(1f);
        Vec3 f = casterFeet();
        sound(f, SoundEvents.BEACON_ACTIVATE, 0.9f, 1.15f);
        sound(f, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.80f);
        sound(f, SoundEvents.ALLAY_ITEM_GIVEN, 0.7f, 1.3f);
        for (int i = 0; i < CONVERGE; i++) incoming.add(newConverge());
    }

    private void charmAct() {
        Vec3 g = forgePoint();
        if (age % 4 == 0) {
            sound(g, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 0.9f + age * 0.02f);
            sound(casterFeet(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.3f, 1.2f + rnd.nextFloat() * 0.4f);
        }
        // motes drawn in from the open air on all sides to the forge point
        for (int i = 0; i < 4; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double d = reach() * (1.6 + rnd.nextDouble() * 3.4);
            double ox = g.x + Math.cos(a) * d;
            double oz = g.z + Math.sin(a) * d;
            Vec3 from = new Vec3(ox, surfaceUnder(ox, oz, casterFeet().y)
                    + reach() * (0.2 + rnd.nextDouble() * 1.0), oz);
            Vec3 in = g.subtract(from);
            // Distance is floored at 0.3 before the divide, so a mote spawned at the forge point
            // gets no huge velocity. Its lifetime grows with distance, capped at 30 ticks.
            double len = Math.max(0.3, in.length());
            mote(from, in.scale(1.0 / len).scale(0.16 + rnd.nextDouble() * 0.10),
                    (int) Math.min(30.0, len * 6.0),
                    (float) (reach() * 0.06),
                    rnd.nextFloat() < 0.35f ? PALE_GOLD : WHITE,
                    rnd.nextFloat() < 0.35f ? GOLD : ROSE, 0f, 0.97f);
        }
    }

    /**
     * The fold: the forge point is locked and the gathered light flashes out from it as the
     * star takes shape over the caster's shoulder.
     */
    private void fold() {
        forge = forgePoint();
        Vec3 g = forgePoint();
        sound(g, SoundEvents.AMETHYST_CLUSTER_PLACE, 1.0f, 0.9f);
        sound(g, SoundEvents.NOTE_BLOCK_PLING.value(), 0.9f, 0.75f);
        sound(g, SoundEvents.BELL_BLOCK, 0.7f, 1.3f);
        traumaNear(0.12f, 26);
        for (int i = 0; i < 24; i++) {
            Vec3 out = jitter(1);
            if (out.lengthSqr() < 1.0e-6) out = UP;
            mote(g, out.normalize().scale(0.22 + rnd.nextDouble() * 0.20),
                    12 + rnd.nextInt(8), (float) (reach() * 0.07),
                    WHITE, ROSE, 0f, 0.94f);
        }
    }

    // --- star hangs: the star grows at the forge -------------------------------------------

    private void forgeAct() {
        Vec3 g = starAt(age);
        // chime up the gathering star (one chime per quantised growth step)
        int step = (int) (grown * STAR_POINTS);
        if (step > chimes) {
            chimes = step;
            sound(g, SoundEvents.AMETHYST_BLOCK_CHIME, 0.75f, 0.75f + chimes * 0.22f);
            sound(g, SoundEvents.BELL_RESONATE, 0.45f, 0.80f + chimes * 0.18f);
        }
        if (age % 6 == 0) sound(g, SoundEvents.CHORUS_FLOWER_GROW, 0.35f, 1.4f);
        // motes around the star's rim drift inward toward it
        float r = starRadius(age);
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3[] b = basis(starAxis(), starRoll);
            Vec3 off = b[0].scale(Math.cos(a)).add(b[1].scale(Math.sin(a)));
            mote(g.add(off.scale(r * (0.8 + rnd.nextDouble() * 0.4))), off.scale(-0.1).add(0, 0.03, 0),
                    12 + rnd.nextInt(8), (float) (reach() * 0.06), PALE_GOLD, ROSE, 0f, 0.95f);
        }
    }

    // --- launch: the dive begins, locked on the target ------------------------------------

    private void launch() {
        mark = targetCenter;
        pad = groundAt(targetCenter.x, targetCenter.z);
        Vec3 g = starAt(age);
        sound(g, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.9f, 1.25f);
        sound(g, SoundEvents.BEACON_POWER_SELECT, 0.9f, 1.5f);
        sound(g, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 1.35f);
        traumaNear(0.20f, 30);
    }

    // --- tackle: the star hurtles down the light, shedding sparks ----------------------------

    private void tackleAct() {
        Vec3 g = starAt(age);
        // lay a small ground bloom under the star as it falls
        Bloom b = new Bloom();
        // The ground is probed under the star itself, starting from the target's floor height.
        double surf = surfaceUnder(g.x, g.z, targetFloor().y);
        b.at = new Vec3(g.x, surf + 0.05, g.z);
        b.born = age;
        b.r = starRadius(age) * 0.7f;
        b.turn = rnd.nextDouble() * Math.PI;
        blooms.add(b);

        if (age % 4 == 0) {
            sound(g, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.55f);
            sound(g, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.35f, 1.4f);
        }
        // sparks stream off the falling star
        Vec3[] basis = basis(starAxis(), starRoll);
        for (int i = 0; i < 6; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 off = basis[0].scale(Math.cos(a)).add(basis[1].scale(Math.sin(a)));
            mote(g.add(off.scale(starRadius(age) * (0.5 + rnd.nextDouble() * 0.6))),
                    off.scale(0.10).subtract(starAxis().scale(0.22)),
                    10 + rnd.nextInt(8), (float) (reach() * 0.07),
                    rnd.nextFloat() < 0.4f ? GOLD : WHITE, ROSE, 0f, 0.95f);
        }
    }

    // --- impact: the tackle hits, the star bursts into shards ---------------------------------

    private void burstAct() {
        struck = true;
        burst = 1f;
        ringOut = 0f;
        strikeTarget(1.7f, React.SPIN);
        Vec3 f = targetFloor();

        sound(targetCenter, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.0f, 1.1f);
        sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.45f);
        sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 0.8f);
        sound(f, SoundEvents.BELL_BLOCK, 0.8f, 0.6f);
        sound(f, SoundEvents.PLAYER_LEVELUP, 0.55f, 1.2f);
        traumaNear(0.75f, 38);

        // ---- the struck star shatters into shards flying off on all five points ----
        Vec3 burstAxis = starAxis();
        Vec3[] bb = basis(burstAxis, starRoll);
        float r = (float) (reach() * STAR_R);
        for (int i = 0; i < STAR_POINTS; i++) {
            double a = starPhase + i * (Math.PI * 2 / STAR_POINTS);
            Vec3 out = bb[0].scale(Math.cos(a)).add(bb[1].scale(Math.sin(a)));
            Shard s = new Shard();
            // Each of the five shards starts on one star point, 0.4 of the star radius out from
            // the target centre, with the same phase as the drawn star.
            s.pos = targetCenter.add(out.scale(r * 0.4));
            s.prev = s.pos;
            // fling radially outward and up, then the shard arcs down onto the ground
            s.vel = out.scale(0.34 + rnd.nextDouble() * 0.26).add(0, 0.22 + rnd.nextDouble() * 0.18, 0);
            s.axis = out;
            s.roll = starRoll;
            s.len = r * (0.35f + rnd.nextFloat() * 0.25f);
            s.wide = (float) (r * POINT_W * 0.8);
            s.spin = (rnd.nextFloat() - 0.5f) * 0.22f;
            s.phase = rnd.nextFloat() * (float) (Math.PI * 2);
            s.life = 70 + rnd.nextInt(40);
            shards.add(s);
        }

        // a spray of sparks bursting out of the target
        for (int i = 0; i < 34; i++) {
            Vec3 out = jitter(1);
            if (out.lengthSqr() < 1.0e-6) out = UP;
            out = out.normalize();
            mote(targetCenter.add(out.scale(victimHalf() * 0.7)),
                    out.scale(0.30 + rnd.nextDouble() * 0.45).add(0, 0.1, 0),
                    18 + rnd.nextInt(14), (float) (reach() * 0.08),
                    rnd.nextFloat() < 0.35f ? PALE_GOLD : WHITE,
                    rnd.nextFloat() < 0.35f ? GOLD : ROSE, 0f, 0.96f);
        }

        // a fairy-dust haze puffs up and lingers around the target's feet
        for (int i = 0; i < 16; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double d = victimHalf() * (1.0 + rnd.nextDouble());
            double ox = f.x + out.x * d;
            double oz = f.z + out.z * d;
            puff(new Vec3(ox, surfaceUnder(ox, oz, f.y) + 0.15, oz),
                    out.scale(0.10 + rnd.nextDouble() * 0.12).add(0, 0.02, 0),
                    34 + rnd.nextInt(18), (float) (victimHalf() * 0.8), 0.06f, HAZE, 0.26f);
        }

        // the surviving star fairies take up their orbit
        for (int i = 0; i < TWINKLERS; i++) twinklers.add(newTwinkler(i));
    }

    // --- twinkle: stars drift off, little sparkles in the aftermath ----------------------------

    private void twinkleAct() {
        if (age > twinkleEnd) return;
        for (Twinkler w : twinklers) w.angle += w.speed;
        if (age % 3 == 0) {
            Vec3 out = jitter(1);
            if (out.lengthSqr() < 1.0e-6) out = UP;
            mote(targetCenter.add(out.normalize().scale(victimHalf() * 1.4)),
                    new Vec3(0, 0.03 + rnd.nextDouble() * 0.03, 0), 20 + rnd.nextInt(14),
                    (float) (reach() * 0.05), WHITE, PINK, 0f, 0.97f);
        }
        if (age % 8 == 0) {
            sound(targetCenter, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.3f, 1.25f + rnd.nextFloat() * 0.4f);
            sound(targetFloor(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.25f, 1.6f);
        }
    }

    /** Advance the flung shards: gravity, drag, bounces off hard landings, then rest on the ground. */
    private void advanceShards() {
        Iterator<Shard> it = shards.iterator();
        while (it.hasNext()) {
            Shard s = it.next();
            // prev is copied every tick, even for resting shards, so the render-time lerp between
            // prev and pos stays still once a shard has landed.
            s.prev = s.pos;
            if (!s.resting) {
                s.vel = s.vel.add(0, -SHARD_FALL, 0).scale(SHARD_DRAG);
                s.phase += s.spin;
                Vec3 next = s.pos.add(s.vel);
                if (s.vel.y < 0) {
                    // only probe the landing spot on a falling shard, and cache the floor
                    // until the shard bounces
                    if (Double.isNaN(s.floorY)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        // A surface found at or above the next position counts as no floor.
                        // Negative infinity makes the rest height unreachable, so the shard keeps
                        // falling until its life runs out.
                        s.floorY = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    // The shard rests one width above the floor so its flat body does not sink
                    // into the ground.
                    double rest = s.floorY + s.wide;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Only a landing faster than 0.12 down bounces. It keeps 38% of its
                        // horizontal speed and 18% of its fall speed, turned upward, so bounces
                        // die out within a few hops.
                        if (s.vel.y < -0.12) {
                            // a hard landing bounces; a soft one settles into a lying shard
                            s.vel = new Vec3(s.vel.x * 0.38, -s.vel.y * 0.18, s.vel.z * 0.38);
                            s.spin *= 0.5f;
                            // The cached floor is cleared because the bounce may carry the shard
                            // over different ground. A NaN stored from a float still tests true
                            // for Double.isNaN.
                            s.floorY = Float.NaN; // re-probe its next hop
                        } else {
                            s.resting = true;
                            s.vel = Vec3.ZERO;
                            s.spin = 0;
                            sparkle(next);
                        }
                    }
                }
                s.pos = next;
            }
            s.age++;
            // Shards are removed by age alone, whether they are still flying or resting.
            if (s.age >= s.life) it.remove();
        }
    }

    private void sparkle(Vec3 at) {
        for (int i = 0; i < 5; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            mote(at, new Vec3(Math.cos(a) * 0.08, 0.05 + rnd.nextDouble() * 0.04, Math.sin(a) * 0.08),
                    14 + rnd.nextInt(8), (float) (reach() * 0.04), WHITE, GOLD, 0f, 0.96f);
        }
    }

    // =====================================================================================
    //  Rendering — the core translucent pass
    // =====================================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The charm keeps drawing 2 ticks past its end so the rings and ribbons do not cut off on
        // the fold tick.
        if (t <= charmEnd + 2) drawCharm(buffer, cam, camLeft, camUp, t);
        drawBlooms(buffer, cam, t);
        if (grown > 0.02f) drawStar(buffer, cam, camLeft, camUp, t);
        if (t > starEnd && t < hitTick + 4) drawWake(buffer, cam, camLeft, camUp, t);
        if (struck) drawBurst(buffer, cam, camLeft, camUp, t);
        drawShards(buffer, cam, t);
        if (!twinklers.isEmpty()) drawTwinklers(buffer, cam, camLeft, camUp, t);
    }

    /** The charm rings at the caster's feet plus the light drawn in from the air. */
    private void drawCharm(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 f = casterFeet();
        float u = Math.max(0f, Math.min(1f, t / charmEnd));

        // rose and gold rings closing in on the caster's feet, pulsing as the charm builds
        for (int i = 0; i < HOOPS; i++) {
            // The phase wraps twice across the charm, with each hoop offset by a third. Its alpha
            // 4·p·(1−p) peaks at 1 when p is 0.5 and is 0 at the wrap, which hides the jump back
            // to full radius.
            float phase = (u * 2f + i / (float) HOOPS) % 1f;
            float r = (float) (reach() * CONVERGE_REACH * (1f - phase));
            float a = phase * (1f - phase) * 4f;
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, r, (float) (reach() * 0.16),
                    i % 2 == 0 ? ROSE : GOLD, 0.45f * a * (1f - u * 0.3f) * fade, 44);
        }

        // the light pouring in: each mote a swirling ribbon into the forming star
        Vec3 g = forgePoint();
        for (Converge c : incoming) {
            Vec3[] pts = new Vec3[CONVERGE_POINTS];
            // Each ribbon starts partly extended, by 2 times its speed, and is fully drawn in once
            // u reaches about 0.8.
            double travel = Math.min(1.0, u * 1.25 + c.speed * 2.0);
            for (int m = 0; m < CONVERGE_POINTS; m++) {
                double k = Math.min(1.0, travel * (m / (double) (CONVERGE_POINTS - 1)));
                Vec3 on = c.from.lerp(g, k);
                // a swirl that settles as it nears the star
                double swing = Math.sin(k * Math.PI) * c.lift;
                Vec3 side = new Vec3(-(g.z - c.from.z), 0, g.x - c.from.x);
                side = side.lengthSqr() > 1.0e-6 ? side.normalize() : new Vec3(1, 0, 0);
                pts[m] = on.add(side.scale(Math.sin(k * Math.PI * 1.5 + c.phase) * swing * 0.5))
                        .add(0, swing * 0.5, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, c.gauge * 0.40f, c.gauge, c.shade, WHITE,
                    0.30f * fade, 0.8f * fade);
        }

        // the forming star brightens as the light collects into it
        FxGeometry.spark(buffer, cam, camLeft, camUp, g.x, g.y, g.z,
                (float) (reach() * 0.5 * (0.3 + u)), WHITE, ROSE, 0.9f * fade);
    }

    /** THE centerpiece — the pentagram fairy star, with its glowing heart. */
    private void drawStar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 c = starAt(t);
        Vec3 axis = starAxis();
        float r = starRadius(t);
        if (r < 0.05f) return;

        double spin = starPhase + t * 0.1;
        Vec3[] b = basis(axis, starRoll);

        // ---- five slender points: a star-shard run from centre to tip ----
        drawPentagram(buffer, cam, c, b[0], b[1], r, spin, WHITE, ROSE, 0.95f);
        // a second, slightly smaller pentagram in a crossing plane, turning the other way
        drawPentagram(buffer, cam, c, axis, b[0], r * 0.88f, -spin * 0.8, PALE_GOLD, GOLD, 0.8f);

        // ---- the fairy heart: a glowing sphere band at the star's core ----
        float cr = (float) (r * CORE_R);
        FxGeometry.sphereBand(buffer, cam, c, axis, cr, -(float) Math.PI / 2f, (float) Math.PI / 2f,
                5, 14, DEEP_ROSE, WHITE,
                0.35f * fade, 0.75f * fade);
        // three tilted hoops around the heart
        for (int h = 0; h < 3; h++) {
            double tilt = h * (Math.PI / 3);
            Vec3 hoopAxis = axis.scale(Math.cos(tilt)).add(b[0].scale(Math.sin(tilt)));
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, hoopAxis, r * (0.55f + h * 0.1f),
                    (float) (reach() * 0.06), h % 2 == 0 ? ROSE : GOLD, 0.55f * fade, 30);
        }
    }

    /** Five slender star-shards from a centre cap to five tips, plus a light cap ring. */
    private void drawPentagram(VertexConsumer buffer, Vec3 cam, Vec3 c, Vec3 u, Vec3 v,
                               float r, double spin, int edge, int tip, float alpha) {
        Vec3 axis = u.cross(v);
        for (int i = 0; i < STAR_POINTS; i++) {
            double a = spin + i * (Math.PI * 2 / STAR_POINTS);
            Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 base = c.add(out.scale(r * NOTCH)); // off the central cap
            Vec3 point = c.add(out.scale(r));        // out to the point
            FxGeometry.shard(buffer, cam, base, point, (float) (r * POINT_W), axis, edge, tip, alpha * fade);
        }
        // the little cap tying the five points at their centre
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis, (float) (r * NOTCH), (float) (r * POINT_W * 0.8), tip,
                0.55f * alpha * fade, 24);
    }

    /** The dive's comet wake — a streak trailing the falling star, with a gold seam. */
    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // sample the trail backwards along the dive so the wake falls behind the star
        float back = Math.min(t, hitTick);
        int n = 8;
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // The wake samples the dive path back in steps of 1.2 ticks, clamped to starEnd, so it
            // never reaches back into the hanging phase. After the hit, the first sample stays
            // pinned at hitTick.
            float k = back - i * 1.2f;
            pts[i] = starAt(Math.max(starEnd, k));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, starRadius(t) * 0.55f,
                starRadius(t) * 0.12f, WHITE, ROSE, 0.7f * fade, 0f);
        // a narrower hot seam down the middle of the wake
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, starRadius(t) * 0.22f,
                starRadius(t) * 0.05f, PALE_GOLD, GOLD, 0.55f * fade, 0f);
    }

    /** Star glyphs left on the ground under the diving star. */
    private void drawBlooms(VertexConsumer buffer, Vec3 cam, float t) {
        for (Bloom b : blooms) {
            float life = (t - b.born) / BLOOM_LIFE;
            // Blooms are drawn only inside their 26-tick life. The tick logic removes them one
            // tick after that.
            if (life <= 0 || life >= 1) continue;
            float a = (1f - life) * (1f - life);
            FxGeometry.glyph(buffer, cam, b.at.x, b.at.y, b.at.z, b.r * (0.7f + life * 0.9f),
                    STAR_POINTS, (float) (reach() * 0.07), b.turn + life * 0.6, ROSE, 0.5f * a * fade, true);
        }
    }

    /** The landing — ground shock rings and a star glyph, a camera ring and the exploding star. */
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 f = targetFloor();

        if (ringOut < 1f) {
            float a = (1f - ringOut) * (1f - ringOut);
            // rose shock ring firing along the ground from the impact
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.07, f.z,
                    (float) (victimHalf() * (1 + ringOut * 14)), (float) (reach() * 0.36),
                    ROSE, 0.60f * a * fade, 48);
            // a tighter pale-gold ring inside it
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.07, f.z,
                    (float) (victimHalf() * (0.6 + ringOut * 9)), (float) (reach() * 0.16),
                    PALE_GOLD, 0.50f * a * fade, 40);
            // the wide star flower blooming over the pad
            FxGeometry.glyph(buffer, cam, f.x, f.y + 0.08, f.z, (float) (victimHalf() * (1.2 + ringOut * 5)),
                    STAR_POINTS, (float) (reach() * 0.10), starPhase + ringOut, WHITE, 0.45f * a * fade, true);
        }

        if (burst > 0.03f) {
            // an expanding camera-facing ring over the target
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (victimHalf() * (1 + (1f - burst) * 5)), (float) (reach() * 0.14),
                    WHITE, 0.65f * burst * fade, 40);
            // the star exploding — a five-point burst flaring out of the core
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                    (float) (reach() * STAR_R * burst), (float) (reach() * STAR_R * 0.4 * burst),
                    STAR_POINTS, ROSE, WHITE, 0.7f * burst * fade, (float) starPhase + t * 0.04f);
        }
    }

    /** The flung star shards, in flight and at rest. */
    private void drawShards(VertexConsumer buffer, Vec3 cam, float t) {
        for (Shard s : shards) {
            float left = 1f - s.age / (float) s.life;
            if (left <= 0) continue;
            // Partial-tick progress toward the current tick is clamped to 0..1, so the shard is
            // drawn between its last two simulated positions.
            float pt = Math.max(0, Math.min(1, t - age));
            Vec3 at = s.prev.lerp(s.pos, pt);
            // point along the flight; lie flat on the ground once resting
            Vec3 head = s.resting ? lying(s.axis) : (s.vel.lengthSqr() > 1.0e-6 ? s.vel.normalize() : s.axis);
            Vec3 tip = at.add(head.scale(s.resting ? s.len * 0.7 : s.len));
            FxGeometry.shard(buffer, cam, at, tip, s.wide, s.roll, s.resting ? ROSE : WHITE,
                    s.resting ? DEEP_ROSE : GOLD, Math.min(1f, left * 2.2f) * 0.8f * fade);
        }
    }

    /** A shard's resting pose — its axis flattened onto the ground plane. */
    private static Vec3 lying(Vec3 axis) {
        Vec3 flat = new Vec3(axis.x, 0, axis.z);
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /** The little star fairies circling the foe after the hit. */
    private void drawTwinklers(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The twinklers fade linearly from full at the hit to zero at twinkleEnd. They are skipped
        // once below 2%.
        float lifeLeft = Math.max(0, 1f - Math.max(0, t - hitTick) / Math.max(1, twinkleEnd - hitTick));
        if (lifeLeft <= 0.02f) return;
        for (Twinkler w : twinklers) {
            // The draw adds a slow render-time rotation on top of the per-tick angle step, which
            // keeps the motion smooth between ticks.
            double a = w.angle + t * w.speed * 0.15;
            Vec3 at = targetCenter.add(Math.cos(a) * w.radius,
                    w.height + Math.sin(t * 0.09 + w.bob) * w.radius * 0.18,
                    Math.sin(a) * w.radius);
            float pulse = 0.65f + 0.35f * (float) Math.sin(t * 0.25 + w.bob);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    w.size * pulse, w.size * 0.3f, 4, WHITE, PINK, 0.85f * lifeLeft * fade, (float) a);
        }
    }

    // =====================================================================================
    //  Rendering — the dark fog pass
    // =====================================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying || hazeUp <= 0.02f) return;
        Vec3 f = targetFloor();
        float out = hazeUp;
        // a low fairy-dust haze hugging the ground around the target's feet
        float alpha = (1f - out * 0.75f) * 0.28f;
        for (int i = 0; i < HAZE_RINGS; i++) {
            float u = i / (float) (HAZE_RINGS - 1);
            double r = victimHalf() * (1 + u * 3) * (0.5 + out * 1.6);
            double h = victimHalf() * (0.5 - u * 0.3) * (0.4 + out);
            Vec3 lo = new Vec3(f.x, surfaceUnder(f.x, f.z, f.y) + 0.04, f.z);
            FxGeometry.cylinder(fog, cam, lo, lo.add(0, h, 0), (float) r, (float) (r * 1.12),
                    22, HAZE, DEEP_ROSE, alpha * (1f - u * 0.5f) * fade, 0f);
        }
    }
}
