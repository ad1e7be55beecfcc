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

// ══════════════════════════════════════════════════════════════════════════════
//  Three pools open in turn. The user dives into each one, travels under the
//  ground as a moving mound and erupts as a leaning water column by the
//  target. The first two columns strike lightly; the last one lifts the
//  target, and the crest that follows knocks it down.
// ══════════════════════════════════════════════════════════════════════════════
final class TripleDiveFx extends AbstractMoveFx {

    // ── Palette ───────────────────────────────────────────────────────────────
    private static final int DEEP    = 0xFF0A3E7C;
    private static final int BLUE    = 0xFF2478C8;
    private static final int PALE    = 0xFF8ADCFF;
    private static final int FOAM    = 0xFFF0FDFF;
    private static final int WHITE   = 0xFFFFFFFF;
    private static final int MIST    = 0xFF7E96A4;
    private static final int WELL    = 0xFF091A2C;   // dark water in an open pool
    private static final int WET     = 0xFF16222E;   // damp ground ring

    // ── Timing — authored at SCHEDULE_TICKS, scaled at runtime ────────────────
    private static final int   SCHEDULE_TICKS = 50;
    private static final int[] POOL_OPEN  = { 0,  16, 30 };
    private static final int[] DIVE_IN    = { 5,  20, 33 };
    private static final int[] ERUPT      = { 11, 25, 36 };
    private static final int   CREST_LAG  = 3;     // ticks from the last eruption to the crest, before scaling
    private static final int   CLOSE_FIRST = 40;
    private static final int   CLOSE_STEP  = 3;

    /** Strike power per dive; the last one hits hardest. */
    private static final float[] DIVE_POWER  = { 0.5f, 0.5f, 1.1f };
    private static final float[] DIVE_TRAUMA = { 0.18f, 0.22f, 0.60f };

    private static final int   OPEN_TICKS   = 5;
    private static final int   CLOSE_TICKS  = 5;
    private static final int   RIM_SEGMENTS = 18;
    private static final float RIM_HEIGHT   = 0.30f;

    /** The earlier columns are thinner, shorter and shorter-lived than the last. */
    private static final int   COLUMN_LIFE  = 10;
    private static final int   COLUMN_LIFE_LAST = 14;
    private static final int   COLUMN_RISE  = 3;
    private static final int   COLUMN_FALL  = 4;
    private static final int   COLUMN_STACK = 4;   // cylinder bands up the stem
    private static final int   COLUMN_SIDES = 12;
    private static final int   CORE_SIDES   = 8;
    private static final int   SKIRT_TEETH  = 10;
    private static final int   TEAR_SHEETS  = 8;
    private static final int   TEAR_POINTS  = 4;
    private static final int   SEAM_SEGMENTS = 20;
    private static final float SEAM_TURNS   = 2.2f;
    /** Lean of the column axis toward her arrival direction, in radians. */
    private static final double COLUMN_TILT = 0.39;
    private static final float COLUMN_FLARE = 0.60f;
    private static final int   FLANK_TEETH  = 6;

    private static final int   SPLASH_PANELS = 6;
    private static final double SPLASH_ARC   = 2.2;
    private static final int   WAKE_POINTS   = 5;
    private static final int   MOUND_LINKS   = 4;

    private static final int   DROP_MAX = 40;

    private static final float POLE  = 1.5708f;
    private static final Vec3 UP    = new Vec3(0, 1, 0);

    private static final class Pool {
        Vec3 at; int born; int closeAt;
        float radius; float splash;
    }

    private static final class Column {
        Vec3 foot, lean;
        int born, life;
        /** The tick the column's strike landed; -1 until then. */
        int hitAt = -1;
        float radius, height;
        boolean last;
    }

    private static final class Drop {
        Vec3 pos, prev, vel; float len, girth; int age, life;
    }

    private final int[] poolOpen = new int[3];
    private final int[] diveIn   = new int[3];
    private final int[] erupt    = new int[3];
    private final int   crestTick;
    private final int   closeFirst;
    private final int   closeStep;

    private final Entity user;
    private final double floorY;
    private final Vec3 homeMark;

    private final Pool[]   pools   = new Pool[3];
    private final Column[] columns = new Column[3];
    private final List<Drop> drops = new ArrayList<>();
    private final boolean[] landed = new boolean[3];
    private boolean crested;

    TripleDiveFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;

        AABB box = body();
        this.homeMark = new Vec3(box.getCenter().x, floorY, box.getCenter().z);

        // ── Scale the schedule to the real cast length, keeping the rhythm ──
        poolOpen[0] = beat(POOL_OPEN[0]);
        // Each step is forced at least a couple of ticks after the one before it, so rounding on
        // short casts never merges or reorders dive, eruption and next pool. With duration 50 the
        // beats match the authored table; with duration 25 the table halves, so the third dive's
        // authored 15/17/18 become 15/17/19 under the +2 floors.
        diveIn[0]   = Math.max(poolOpen[0] + 2, beat(DIVE_IN[0]));
        erupt[0]    = Math.max(diveIn[0] + 3, beat(ERUPT[0]));
        // Pool h+1 opens only after column h has erupted, which keeps the three dives strictly
        // sequential.
        poolOpen[1] = Math.max(erupt[0] + 2, beat(POOL_OPEN[1]));
        diveIn[1]   = Math.max(poolOpen[1] + 2, beat(DIVE_IN[1]));
        erupt[1]    = Math.max(diveIn[1] + 3, beat(ERUPT[1]));
        poolOpen[2] = Math.max(erupt[1] + 2, beat(POOL_OPEN[2]));
        // The last dive gets tighter gaps (+1, +2) than the first two, so it still fits when the
        // schedule is compressed.
        diveIn[2]   = Math.max(poolOpen[2] + 1, beat(DIVE_IN[2]));
        erupt[2]    = Math.max(diveIn[2] + 2, beat(ERUPT[2]));
        // Clamped from both sides: never earlier than a tick after the last eruption, and no later
        // than six ticks before the end. If duration - 6 is below erupt[2] + 1, the outer max
        // wins, so the crest can sit past that margin on very short casts.
        crestTick   = Math.max(erupt[2] + 1,
                               Math.min(duration - 6, erupt[2] + Math.max(2, beat(CREST_LAG))));
        // Pools only start closing after the crest, and at least four ticks before the end when
        // the cast allows it.
        closeFirst  = Math.max(crestTick + 1, Math.min(duration - 4, beat(CLOSE_FIRST)));
        // Spacing between pool closures, scaled like the other beats but never under two ticks. At
        // duration 50 this is 3; at duration 20 it rounds to 1 and is raised to 2.
        closeStep   = Math.max(2, Math.round(CLOSE_STEP * duration / (float) SCHEDULE_TICKS));
    }

    /**
     * Maps an authored tick onto the real duration, never below tick 1. For example, authored 11
     * at duration 40 gives round(8.8) = 9.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) SCHEDULE_TICKS)); }

    private static float clamp01(float f) { return f < 0 ? 0 : f > 1 ? 1 : f; }

    private static float smooth(float f) {
        // Smoothstep: eases in and out, mapping 0 to 0 and 1 to 1 with flat ends.
        return f * f * (3 - 2 * f);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Geometry — ground plane, relative to wherever she stands
    // ══════════════════════════════════════════════════════════════════════

    private AABB body() {
        // Falls back to a fixed box around the source once the user is gone, so geometry still has
        // somewhere to anchor.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    private static Vec3 flatten(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A direction with almost no horizontal part would normalize to garbage, so +X is used
        // instead.
        return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Flat direction from her to the target — where the dives GO. */
    private Vec3 heading() {
        return flatten(new Vec3(targetCenter.x - homeMark.x, 0, targetCenter.z - homeMark.z));
    }

    private Vec3 lateral() { Vec3 h = heading(); return new Vec3(-h.z, 0, h.x); }

    private double bodyWidth() { return Math.max(0.8, targetBox.getXsize()); }

    private float poolRadius() {
        // Sized from the larger of the two bodies, with 0.85 as the floor.
        return (float) Math.max(0.85, Math.max(body().getXsize(), targetBox.getXsize()) * 0.8);
    }

    /**
     * Where pool h opens: the first under her feet, the second past the
     * target, the third just short of it.
     */
    private Vec3 poolSpot(int h) {
        double w = bodyWidth();
        return switch (h) {
            case 0 -> homeMark;
            case 1 -> new Vec3(targetCenter.x, floorY, targetCenter.z)
                    .add(heading().scale(w * 1.15 + 0.6));
            // The fallback branch covers every h other than 0 and 1.
            default -> ground().subtract(heading().scale(w));
        };
    }

    /** Where column h erupts: the first two flank the target, the last is under it. */
    private Vec3 columnSpot(int h) {
        double w = bodyWidth();
        Vec3 g = ground();
        return switch (h) {
            case 0 -> g.add(lateral().scale(w * 0.7)).subtract(heading().scale(w * 0.25));
            case 1 -> g.subtract(lateral().scale(w * 0.7)).add(heading().scale(w * 0.25));
            default -> g;
        };
    }

    /**
     * The way she is travelling when she goes up — a flat chord from the
     * pool she dived into toward where the column erupts. Every column
     * leans this way.
     */
    private Vec3 arrivalDir(int h) {
        // Uses the pool's recorded spot once it has opened, so the lean matches where she actually
        // dived in even if the target has moved since.
        Vec3 from = pools[h] != null ? pools[h].at : poolSpot(h);
        Vec3 to = columnSpot(h).subtract(from);
        // When the pool and column coincide there is no chord, so the heading is used instead.
        return to.x * to.x + to.z * to.z < 0.0001 ? heading() : flatten(to);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Things that happen at a tick
    // ══════════════════════════════════════════════════════════════════════

    @Override protected void onTick() {
        for (int h = 0; h < 3; h++) {
            if (age == poolOpen[h]) openPool(h);
            if (age == diveIn[h])   enterPool(h);
            if (age == erupt[h])    erupt(h);
            // Only the first two columns strike here, one tick after erupting; the last one's
            // strike is left to crest(). The landed flag keeps a repeated tick from striking
            // twice.
            if (h < 2 && age == erupt[h] + 1 && !landed[h]) land(h);
            // Pools close in order, one closeStep apart, starting at closeFirst.
            if (age == closeFirst + h * closeStep) closePool(h);
        }
        if (age == crestTick && !crested) crest();

        // While she runs under the ground from pool to column, the surface
        // boils above her.
        for (int h = 0; h < 3; h++) {
            // The mound boils only strictly after the dive tick and up to the eruption tick.
            if (age <= diveIn[h] || age > erupt[h]) continue;
            Vec3 nose = moundNose(h, age);

            for (int k = 0; k < 2; k++) {
                mote(nose.add(jitter(0.25)).add(0, 0.12, 0),
                     jitter(0.05).add(0, 0.06, 0),
                     9 + rnd.nextInt(5), 0.055f * scale, FOAM, PALE, 0.016f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(nose.add(jitter(0.3)).add(0, 0.14, 0),
                     new Vec3(0, 0.03, 0), 16 + rnd.nextInt(8),
                     0.24f, 0.03f, MIST, 0.18f);
                sound(nose, SoundEvents.WATER_AMBIENT, 0.45f, 1.1f + rnd.nextFloat() * 0.3f);
            }
        }

        // Spray and bubbling off the live columns.
        for (Column c : columns) {
            // Dead columns stay in the array but stop emitting.
            if (c == null || age - c.born >= c.life) continue;
            float h = columnHeight(c, age);
            if (h <= 0.2f) continue;
            for (int k = 0; k < 3; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(c.foot.add(out.scale(c.radius * 0.9)).add(0, rnd.nextDouble() * h, 0),
                     out.scale(0.10 + rnd.nextDouble() * 0.08).add(0, 0.09, 0),
                     12 + rnd.nextInt(8), 0.07f * scale,
                     rnd.nextBoolean() ? FOAM : PALE, BLUE, 0.026f, 0.95f);
            }
            if (age % 3 == 0) {
                sound(c.foot.add(0, h * 0.5, 0), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE,
                      0.55f, 0.75f + rnd.nextFloat() * 0.25f);
            }
        }

        // Once the pools start closing, they drip.
        if (age >= closeFirst && age % 4 == 0) {
            // Picks a pool at random each time, so a slot that has not opened just skips that
            // drip.
            Pool p = pools[rnd.nextInt(3)];
            if (p != null) {
                puff(p.at.add(jitter(p.radius * 0.8)).add(0, 0.1, 0),
                     new Vec3(0, 0.035, 0), 22 + rnd.nextInt(10),
                     0.26f, 0.035f, MIST, 0.2f);
                sound(p.at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4f, 0.9f + rnd.nextFloat() * 0.4f);
            }
        }

        advanceDrops();
        // The splash set by a dive decays each tick; for example, after ten ticks 0.85^10 is about
        // 0.20.
        for (Pool p : pools) if (p != null) p.splash *= 0.85f;
    }

    /** Opens pool h with a ring of bubbles at its rim. */
    private void openPool(int h) {
        Pool p = new Pool();
        p.at = poolSpot(h);
        p.born = age;
        // Stays open with no end tick until closePool sets a real one.
        p.closeAt = Integer.MAX_VALUE;
        p.radius = poolRadius();
        pools[h] = p;

        sound(p.at, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.75f, 0.85f + h * 0.12f);
        sound(p.at, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.65f, 0.7f);
        sound(p.at, SoundEvents.WATER_AMBIENT, 0.55f, 0.9f);

        // Bubbles boiling up around the rim.
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2 / 12 * i;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(p.at.add(out.scale(p.radius * 0.9)).add(0, 0.06, 0),
                 out.scale(0.06).add(0, 0.10, 0),
                 12 + rnd.nextInt(6), 0.06f * scale, PALE, BLUE, 0.016f, 0.95f);
        }
    }

    /** She dives into pool h. */
    private void enterPool(int h) {
        Pool p = pools[h];
        if (p == null) return;
        p.splash = 1f;

        // No forward thrust; she braces as she goes under.
        thrustSelf(0f);
        braceSelf(0.7f);

        sound(p.at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.9f - h * 0.08f);
        sound(p.at, SoundEvents.GENERIC_SPLASH, 0.85f, 1.1f);
        sound(p.at, SoundEvents.DOLPHIN_SPLASH, 0.7f, 1.25f);
        traumaNear(0.10f, 20);

        // Spray thrown up around the pool.
        for (int i = 0; i < 20; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(p.at.add(out.scale(p.radius * 0.7)).add(0, 0.1, 0),
                 out.scale(0.12 + rnd.nextDouble() * 0.12).add(0, 0.22 + rnd.nextDouble() * 0.12, 0),
                 14 + rnd.nextInt(10), 0.07f * scale,
                 rnd.nextBoolean() ? FOAM : WHITE, PALE, 0.028f, 0.955f);
        }
        for (int i = 0; i < 8; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            throwDrop(p.at.add(out.scale(p.radius * 0.6)).add(0, 0.15, 0),
                      out.scale(0.16 + rnd.nextDouble() * 0.12).add(0, 0.26, 0));
        }
        for (int i = 0; i < 6; i++) {     // the ring exhales as she submerges
            puff(p.at.add(jitter(p.radius)).add(0, 0.2, 0),
                 new Vec3(0, 0.05, 0).add(jitter(0.03)),
                 20 + rnd.nextInt(10), 0.3f, 0.04f, MIST, 0.24f);
        }
    }

    /** The water opens and shoots her back out as column h. */
    private void erupt(int h) {
        boolean last = h == 2;

        Column c = new Column();
        c.foot = columnSpot(h);
        c.lean = arrivalDir(h);
        c.born = age;
        c.life = last ? COLUMN_LIFE_LAST : COLUMN_LIFE;
        c.radius = (float) Math.max(0.45, targetBox.getXsize() * (last ? 0.62 : 0.38));
        c.height = (float) Math.max(last ? 3.0 : 1.6,
                                    targetBox.getYsize() * (last ? 3.0 : 1.6));
        c.last = last;
        columns[h] = c;

        sound(c.foot, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.9f, 0.6f);
        sound(c.foot, SoundEvents.GENERIC_SPLASH, 1.0f, last ? 0.6f : 0.85f);
        sound(c.foot, SoundEvents.PLAYER_SPLASH, 0.7f, 1.0f + h * 0.1f);

        if (last) {
            // Holds the target aloft until four ticks after the crest, so it is still up when the
            // crest knocks it down.
            liftTarget(crestTick - age + 4f);
            sound(c.foot, SoundEvents.CONDUIT_ATTACK_TARGET, 0.7f, 0.75f);
        }

        // A ring of spray lifting off the column's foot.
        for (int i = 0; i < 18; i++) {
            double a = Math.PI * 2 / 18 * i;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(c.foot.add(out.scale(c.radius * 0.8)).add(0, 0.12, 0),
                 out.scale(0.16 + rnd.nextDouble() * 0.14).add(0, 0.3 + rnd.nextDouble() * 0.2, 0),
                 16 + rnd.nextInt(10), 0.08f * scale, FOAM, PALE, 0.03f, 0.955f);
        }
        for (int i = 0; i < 8; i++) {
            puff(c.foot.add(jitter(c.radius * 1.2)).add(0, 0.18, 0),
                 new Vec3(0, 0.07, 0).add(jitter(0.03)),
                 22 + rnd.nextInt(10), 0.34f, 0.045f, MIST, 0.26f);
        }
    }

    /** One of the first two dives strikes, a tick after its column erupts. */
    private void land(int h) {
        landed[h] = true;
        // Mark the column so it flares with the hit.
        if (columns[h] != null) columns[h].hitAt = age;
        strikeTarget(DIVE_POWER[h], React.SNAP);
        traumaNear(DIVE_TRAUMA[h], 24);

        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.75f, 1.15f + h * 0.12f);
        sound(impactPoint, SoundEvents.GENERIC_SPLASH, 0.8f, 1.2f);

        splashOffBody(20, 6);
    }

    /** The real impact — the big one lands here, and it should look like it. */
    private void crest() {
        crested = true;
        // Marks the last dive as landed so the per-tick strike check never fires for it.
        landed[2] = true;
        if (columns[2] != null) columns[2].hitAt = age;

        slamTarget();
        // The slam runs before the knockdown strike; the last dive's power and trauma come from
        // index 2 of the tables.
        strikeTarget(DIVE_POWER[2], React.KNOCKDOWN);
        faceplantTarget(3f);
        traumaNear(DIVE_TRAUMA[2], 32);

        sound(impactPoint, SoundEvents.GENERIC_SPLASH, 1.0f, 0.6f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.85f);
        sound(impactPoint, SoundEvents.DOLPHIN_SPLASH, 1.0f, 0.6f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.35f);

        splashOffBody(34, 12);

        // Drops flung off the impact.
        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            throwDrop(impactPoint, out.scale(0.20 + rnd.nextDouble() * 0.22).add(0, 0.3, 0));
        }
    }

    /** Spray off the target's body, plus mist on the ground around it. */
    private void splashOffBody(int sparks, int mists) {
        for (int i = 0; i < sparks; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(onTargetBody(),
                 out.scale(0.20 + rnd.nextDouble() * 0.30).add(0, 0.24, 0),
                 16 + rnd.nextInt(12), (0.07f + rnd.nextFloat() * 0.05f) * scale,
                 rnd.nextBoolean() ? WHITE : PALE, BLUE, 0.030f, 0.96f);
        }
        for (int i = 0; i < mists; i++) {
            puff(ground().add(jitter(1.0)).add(0, 0.25, 0),
                 new Vec3(0, 0.055, 0).add(jitter(0.03)),
                 24 + rnd.nextInt(12), 0.36f, 0.05f, MIST, 0.26f);
        }
    }

    private void closePool(int h) {
        Pool p = pools[h];
        if (p == null) return;
        p.closeAt = age;
        sound(p.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6f, 0.8f + h * 0.15f);
        sound(p.at, SoundEvents.WATER_AMBIENT, 0.45f, 0.7f);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 / 8 * i;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(p.at.add(out.scale(p.radius * 0.8)).add(0, 0.08, 0),
                 out.scale(-0.05).add(0, 0.03, 0),
                 12 + rnd.nextInt(6), 0.05f * scale, PALE, DEEP, 0.01f, 0.95f);
        }
    }

    // ── Water drops ───────────────────────────────────────────────────────────

    private void throwDrop(Vec3 at, Vec3 vel) {
        // Drops past the cap are dropped silently, which bounds render cost.
        if (drops.size() >= DROP_MAX) return;
        Drop d = new Drop();
        d.pos = at; d.prev = at; d.vel = vel;
        d.len = (float) (0.4 + rnd.nextDouble() * 0.5);
        d.girth = 0.07f + rnd.nextFloat() * 0.06f;
        d.life = 16 + rnd.nextInt(10);
        drops.add(d);
    }

    private void advanceDrops() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // Keeps the previous position so rendering can interpolate between ticks.
            d.prev = d.pos;
            // Gravity first, then drag. Starting from rest, the speed after one tick is 0.032 *
            // 0.985, about 0.0315 down.
            d.vel = d.vel.add(0, -0.032, 0).scale(0.985);
            d.pos = d.pos.add(d.vel);
            // Drops come to rest just above the floor rather than sinking through it.
            if (d.pos.y < floorY + 0.05) { d.pos = new Vec3(d.pos.x, floorY + 0.05, d.pos.z); }
            if (++d.age >= d.life) it.remove();
        }
    }

    // ── Animation curves ──────────────────────────────────────────────────────

    /** 0 until she is submerged, 1 once she has breached. */
    private float moundRun(int h, float t) {
        // Span is at least 1, so the division cannot be by zero.
        int span = Math.max(1, erupt[h] - diveIn[h]);
        return smooth(clamp01((t - diveIn[h]) / span));
    }

    private Vec3 moundNose(int h, float t) {
        Vec3 from = pools[h] != null ? pools[h].at : poolSpot(h);
        return from.lerp(columnSpot(h), moundRun(h, t));
    }

    /** 0..1 as a pool fades in after opening and out after closing. */
    private float poolOpenness(Pool p, float t) {
        float in = clamp01((t - p.born) / OPEN_TICKS);
        // closeAt is MAX_VALUE until the pool closes, which makes this term stay 1 until then.
        float out = 1f - clamp01((t - p.closeAt) / CLOSE_TICKS);
        return smooth(in) * out;
    }

    /** Shaft height: jets up, holds with a slight ripple, then falls away. */
    private float columnHeight(Column c, float t) {
        float k = t - c.born;
        if (k < 0) return 0;
        if (k < COLUMN_RISE) {
            float f = k / COLUMN_RISE;
            // Ease-out cubic: the column jets up fast and slows near full height.
            return c.height * (1 - (1 - f) * (1 - f) * (1 - f));
        }
        int fallAt = c.life - COLUMN_FALL;
        // The hold phase ripples by ±4% around full height.
        if (k < fallAt) return c.height * (1f + 0.04f * (float) Math.sin(k * 0.9));
        if (k < c.life) return c.height * (1f - (k - fallAt) / COLUMN_FALL);
        return 0f;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Rendering
    // ══════════════════════════════════════════════════════════════════════

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Pool p : pools) {
            if (p == null) continue;
            float open = poolOpenness(p, t);
            if (open > 0.02f) drawBasin(buffer, cam, camLeft, camUp, p, open, t);
        }
        for (int h = 0; h < 3; h++) {
            // Drawn one tick past the eruption, though drawMound stops by itself once the run
            // reaches 1.
            if (t <= diveIn[h] || t > erupt[h] + 1) continue;
            drawMound(buffer, cam, camLeft, camUp, h, t);
        }
        for (Column c : columns) {
            if (c == null) continue;
            float h = columnHeight(c, t);
            if (h > 0.15f) drawColumn(buffer, cam, camLeft, camUp, c, h, t);
        }

        // Interpolation fraction within the current tick, forced to the end position once the
        // effect is dying.
        double pt = dying ? 1.0 : Math.max(0.0, Math.min(1.0, t - age));
        for (Drop d : drops) {
            Vec3 at = d.prev.lerp(d.pos, pt);
            float left = 1f - (float) d.age / d.life;
            // A drop with no velocity points straight down.
            Vec3 along = d.vel.lengthSqr() > 1e-6 ? d.vel.normalize() : new Vec3(0, -1, 0);
            FxGeometry.shard(buffer, cam, at, at.add(along.scale(d.len)),
                    d.girth * left, BLUE, FOAM, 0.65f * left * fade);
        }
    }

    // ── Pool basin ───────────────────────────────────────────────────────────
    private void drawBasin(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Pool p, float open, float t) {
        float r = p.radius * (0.55f + 0.45f * open);
        Vec3 base = new Vec3(p.at.x, floorY + 0.03, p.at.z);
        float lip = RIM_HEIGHT * open * (1f + 0.35f * p.splash);

        // The rim wall around the basin.
        Vec3 prev = MoveFxDraw.onFlatRing(base, r, 0);
        for (int i = 1; i <= RIM_SEGMENTS; i++) {
            double a = Math.PI * 2 / RIM_SEGMENTS * i;
            Vec3 next = MoveFxDraw.onFlatRing(base, r, a);
            // The rim is split into wet scallops, not a clean ellipse.
            float wobble = 1f + 0.22f * (float) Math.sin(a * 3.0 + t * 0.35);
            FxGeometry.wall(buffer, cam, prev, next, lip * wobble,
                    DEEP, FOAM, 0.4f * open * fade, 0.12f * open * fade);
            prev = next;
        }
        // The lip catches the light — a bright collar.
        FxGeometry.ring(buffer, cam, base.x, base.y + lip, base.z,
                r, 0.16f * scale, FOAM, 0.65f * open * fade, 24);

        // Two ripples spreading outward across the surface.
        for (int i = 0; i < 2; i++) {
            // Two ripples offset by half a cycle. Each one's phase loops every 1/0.09, about 11
            // ticks.
            float k = (((t - p.born) * 0.09f) + i * 0.5f) % 1f;
            FxGeometry.ring(buffer, cam, base.x, base.y + 0.05, base.z,
                    r * (0.15f + k * 0.8f), 0.1f * scale, PALE, 0.35f * (1f - k) * open * fade, 18);
        }

        // A splash wave on the side facing the target.
        if (p.splash > 0.03f) {
            Vec3 toward = flatten(targetCenter.subtract(p.at));
            double mid = Math.atan2(toward.z, toward.x);
            int segs = SPLASH_PANELS;
            Vec3 prevPt = MoveFxDraw.onFlatRing(base, r, mid - SPLASH_ARC / 2);
            for (int i = 1; i <= segs; i++) {
                double a = mid - SPLASH_ARC / 2 + SPLASH_ARC * i / segs;
                Vec3 next = MoveFxDraw.onFlatRing(base, r, a);
                float bow = (float) Math.sin((i - 0.5) / segs * Math.PI);
                FxGeometry.wall(buffer, cam, prevPt.add(0, lip, 0), next.add(0, lip, 0),
                        r * 0.9f * p.splash * (0.45f + 0.55f * bow),
                        BLUE, FOAM, 0.55f * p.splash * fade, 0.15f * p.splash * fade);
                prevPt = next;
            }
        }
    }

    // ── The underground run, drawn as a moving mound ──────────────────────────
    private void drawMound(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           int h, float t) {
        float run = moundRun(h, t);
        if (run >= 1f) return;

        Vec3 nose = moundNose(h, t);
        Vec3 along = arrivalDir(h);
        float r = (float) Math.max(0.28, poolRadius() * 0.42);
        // Fades in over the first fifth of the run and dims to 75% by the end.
        float a = (float) Math.min(1.0, run * 5.0) * (1 - run * 0.25f) * fade;

        // A half-sphere at the nose of the mound.
        Vec3 axis = new Vec3(nose.x, floorY + r, nose.z);
        FxGeometry.sphereBand(buffer, cam, axis, along, r, 0f, POLE, 2, 10,
                BLUE, FOAM, 0.4f * a, 0.55f * a);

        // The wake behind her, tapering toward the pool she left.
        for (int i = 0; i < MOUND_LINKS; i++) {
            float k0 = i / (float) MOUND_LINKS, k1 = (i + 1) / (float) MOUND_LINKS;
            Vec3 p0 = axis.subtract(along.scale(r * 3.2 * k0));
            Vec3 p1 = axis.subtract(along.scale(r * 3.2 * k1));
            FxGeometry.cylinder(buffer, cam, p0, p1,
                    r * (1 - k0 * 0.75f), r * (1 - k1 * 0.75f), 10,
                    FxGeometry.lerpColor(PALE, DEEP, k0), FxGeometry.lerpColor(PALE, DEEP, k1),
                    0.38f * a * (1 - k0 * 0.6f), 0.38f * a * (1 - k1 * 0.6f));
        }

        // Her tracks either side.
        Vec3 side = new Vec3(-along.z, 0, along.x);
        for (int s = -1; s <= 1; s += 2) {
            Vec3[] pts = new Vec3[5];
            for (int i = 0; i < 5; i++) {
                double u = i / 4.0;
                pts[i] = new Vec3(nose.x, floorY + 0.05, nose.z)
                        .subtract(along.scale(u * r * 6))
                        .add(side.scale(s * u * r * 2.4));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    r * 0.55f, r * 0.10f, FOAM, PALE, 0.55f * a, 0f);
        }
    }

    // ── The column: a flared shaft, a bright core, a crown, and teeth ────────
    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Column c, float h, float t) {
        float rise = clamp01((t - c.born) / (float) COLUMN_RISE);
        float a = fade * (0.6f + 0.4f * rise);
        // The hit flare fades linearly over two ticks after the strike.
        float hit = (c.hitAt < 0) ? 0f : 1f - clamp01((t - c.hitAt) / 2f);
        float cr = c.radius * (1f + 0.4f * hit);   // the blow widens it, visibly

        Vec3 foot = new Vec3(c.foot.x, floorY + 0.02, c.foot.z);
        Vec3 lean = c.lean != null ? c.lean : heading();
        // Tilts the axis COLUMN_TILT radians from vertical toward the arrival direction. The
        // result stays unit length because lean is flat and unit length.
        Vec3 axis = UP.scale(Math.cos(COLUMN_TILT)).add(lean.scale(Math.sin(COLUMN_TILT))).normalize();

        // Flared stem — widening as it climbs — built from a few cylinder
        // bands along the leaning axis.
        for (int b = 0; b < COLUMN_STACK; b++) {
            float k0 = b / (float) COLUMN_STACK, k1 = (b + 1) / (float) COLUMN_STACK;
            Vec3 p0 = foot.add(axis.scale(h * k0));
            Vec3 p1 = foot.add(axis.scale(h * k1));
            float churn0 = 1f + 0.08f * (float) Math.sin(t * 0.8 + k0 * 8);
            float churn1 = 1f + 0.08f * (float) Math.sin(t * 0.8 + k1 * 8);
            float r0 = cr * (1f + COLUMN_FLARE * k0) * churn0;
            float r1 = cr * (1f + COLUMN_FLARE * k1) * churn1;
            // The outer shell of the jet.
            FxGeometry.cylinder(buffer, cam, p0, p1, r0, r1, COLUMN_SIDES,
                    FxGeometry.lerpColor(DEEP, PALE, k0), FxGeometry.lerpColor(DEEP, PALE, k1),
                    0.42f * a, 0.42f * a);
            // The white core down the middle.
            FxGeometry.cylinder(buffer, cam, p0, p1, r0 * 0.38f, r1 * 0.38f, CORE_SIDES,
                    FOAM, WHITE, 0.75f * a, 0.75f * a);
        }

        // The crown: sheets of water tearing off the top.
        Vec3 head = foot.add(axis.scale(h));
        float headR = cr * 1.6f;
        Vec3 side = axis.cross(UP);
        // If the axis is vertical the cross product vanishes, so +X stands in.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 other = side.cross(axis).normalize();
        Vec3[] tear = new Vec3[TEAR_POINTS];
        for (int i = 0; i < TEAR_SHEETS; i++) {
            double ang = Math.PI * 2 / TEAR_SHEETS * i + t * 0.05;
            Vec3 out = side.scale(Math.cos(ang)).add(other.scale(Math.sin(ang)));
            // Each sheet sags toward the ground, clamped above the floor.
            Vec3 start = head.add(out.scale(headR * 0.9));
            for (int k = 0; k < TEAR_POINTS; k++) {
                double u = k / (double) (TEAR_POINTS - 1);
                Vec3 at = start.add(out.scale(u * cr * 2.2)).subtract(0, u * u * cr * 2.6, 0);
                // Sheets that sag below the floor are held just above it.
                tear[k] = at.y < floorY + 0.05 ? new Vec3(at.x, floorY + 0.05, at.z) : at;
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, tear,
                    cr * 0.42f, cr * 0.06f, FOAM, PALE, 0.65f * a, 0f);
        }

        // A spiral of water riding just outside the jet.
        FxGeometry.spiral(buffer, cam, foot.x, foot.y, foot.z, cr * 1.06f, h, SEAM_TURNS,
                t * 0.22f, 0.14f * scale, FOAM, 0.55f * a, SEAM_SEGMENTS, rise);

        // Spray teeth around the foot.
        for (int i = 0; i < SKIRT_TEETH; i++) {
            // The teeth are offset by the birth tick, so each column's teeth sit at a different
            // angle.
            double ang = Math.PI * 2 / SKIRT_TEETH * i + c.born * 0.4;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 base = foot.add(out.scale(cr * 0.85));
            Vec3 tip = base.add(out.scale(cr * 0.8)).add(0, cr * 1.5 * rise, 0);
            FxGeometry.shard(buffer, cam, base, tip, cr * 0.11f, BLUE, FOAM, 0.65f * a);
        }

        // A skirt ring at the foot that grows as the column rises.
        FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.05, foot.z,
                cr * (1.4f + 1.2f * rise), 0.22f * scale, FOAM, 0.45f * a, 22);

        // The spray of the hit while it is fresh.
        if (hit > 0.02f) drawBlow(buffer, cam, c, cr, hit);

        // The last column carries a crest that climbs from its foot to its
        // top by the crest tick.
        if (c.last) {
            // Reaches the top exactly at crestTick; the divisor is at least 1 even if the crest
            // falls on the birth tick.
            float climb = clamp01((t - c.born) / Math.max(1, crestTick - c.born));
            Vec3 at = foot.add(axis.scale(h * climb));
            float br = cr * (1f + 0.6f * climb);   // the crest widens as it rises
            FxGeometry.cylinder(buffer, cam, at, at.add(axis.scale(0.28)),
                    br * 1.3f, br * 1.08f, 12, WHITE, FOAM,
                    0.75f * (1 - climb * 0.5f) * a, 0.35f * a);
        }
    }

    /**
     * The blow: shards fanning out from the column at the target's chest
     * height toward the target, with a pressure disc at the impact point.
     */
    private void drawBlow(VertexConsumer buffer, Vec3 cam, Column c, float cr, float hit) {
        double chest = targetBox.minY + targetBox.getYsize() * 0.55;
        Vec3 toward = flatten(targetCenter.subtract(c.foot));
        Vec3 across = new Vec3(-toward.z, 0, toward.x);
        Vec3 mid = new Vec3(c.foot.x, chest, c.foot.z);

        for (int i = 0; i < FLANK_TEETH; i++) {
            // The teeth spread across ±0.8 radians around the direction toward the target.
            double off = (i / (double) (FLANK_TEETH - 1) - 0.5) * 1.6;
            Vec3 out = toward.scale(Math.cos(off)).add(across.scale(Math.sin(off))).normalize();
            Vec3 base = mid.add(out.scale(cr * 0.9));
            Vec3 tip = base.add(out.scale(targetBox.getXsize() * 0.7)).add(0, cr * 0.25, 0);
            FxGeometry.shard(buffer, cam, base, tip, cr * 0.14f, PALE, WHITE, 0.85f * hit * fade);
        }

        // Pressure disc at the impact — widens as it fades.
        FxGeometry.disc(buffer, cam, impactPoint, dir.scale(-1),
                (float) (targetBox.getSize() * 0.45) * (1.3f - 0.3f * hit), 18,
                WHITE, PALE, 0.65f * hit * fade, 0.1f * hit * fade);
    }

    // ── Dark layer: basin water, and the damp ground a pool leaves ──────────
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Pool p : pools) {
            if (p == null) continue;
            float open = poolOpenness(p, t);
            Vec3 at = new Vec3(p.at.x, floorY + 0.02, p.at.z);
            if (open > 0.02f) {
                float r = p.radius * (0.55f + 0.45f * open);
                // The dark water inside the basin.
                FxGeometry.disc(fog, cam, at.add(0, RIM_HEIGHT * open * 0.6, 0), UP,
                        r * 0.94f, 18, WELL, DEEP, 0.72f * open * fade, 0.35f * open * fade);
            } else if (t > p.closeAt) {
                // The ground it left: damp, then drying out.
                float dry = 1f - clamp01((t - p.closeAt - CLOSE_TICKS) / 8f);
                if (dry <= 0.02f) continue;
                FxGeometry.disc(fog, cam, at, UP, p.radius * (1.05f - 0.35f * (1 - dry)),
                        16, WET, WET, 0.34f * dry * fade, 0f);
            }
        }
    }
}
