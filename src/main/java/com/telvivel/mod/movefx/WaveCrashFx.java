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
 * Wave crash: the user wraps himself in a tube of water, throws it forward, and
 * the tube shatters at the impact point into a fan of water sheets, a crown of
 * columns and falling drips, leaving a wet pool that dries down afterwards.
 *
 * WRAP the shell and a curling crest build up around the user.
 * THROW the user lurches forward, streaming spray and drips behind.
 * CRASH the shell breaks at the impact point and knocks the target down.
 * After the crash, drips and motes keep falling while the wet ground dries.
 */
final class WaveCrashFx extends AbstractMoveFx {

    private static final int SEA_DEEP = 0xFF06294F;
    private static final int SEA = 0xFF1668B4;
    private static final int GLASS = 0xFF56C3A8;
    private static final int FOAM = 0xFFE8F8FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int WET = 0xFF1E262C;
    private static final int MIST = 0xFF708894;

    /** Nominal phase ticks for a 56-tick duration; scaled by the actual duration. */
    private static final int NOMINAL = 56;
    private static final int WRAP_END = 16;
    private static final int THROW_END = 28;
    private static final int CRASH_END = 40;

    /** Wrap: number of ropes and points per rope. */
    private static final int ROPES = 8;
    private static final int ROPE_POINTS = 7;
    /** Wrap: rings and sides of each shell band, and the number of bands. */
    private static final int SHELL_RINGS = 3;
    private static final int SHELL_SIDES = 12;
    private static final int SHELL_BANDS = 3;
    /** Y-fractions within the user's box that the three bands sit at. */
    private static final float[] SHELL_BAND_AT = { 0.22f, 0.5f, 0.78f };
    /** Per-band radius multipliers, giving the tube a barrel profile. */
    private static final float[] SHELL_BAND_R = { 0.92f, 1.06f, 0.86f };
    /** Ticks the shell takes to break apart after the crash. */
    private static final float SHELL_BREAK_TICKS = 3.0f;

    /** Crest: segments along the curl and sides of each segment. */
    private static final int CREST_SEGS = 9;
    private static final int CREST_SIDES = 8;

    /** Crash: sprayed slabs, their points, nominal life in ticks. */
    private static final int SHEETS = 10;
    private static final int SHEET_POINTS = 5;
    private static final int SHEET_LIFE = 26;

    /** Crown: number of columns and lifetime in ticks after the crash. */
    private static final int CROWN_COLUMNS = 9;
    private static final int CROWN_LIFE = 18;
    /** Ticks the crown takes to rise before collapsing. */
    private static final float CROWN_OPEN = 8f;

    private static final int DRIPS_MAX = 28;
    private static final int PUDDLE_RINGS = 4;
    private static final int TRACK_MAX = 16;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A water sheet flung out of the breaking shell. */
    private static final class Sheet {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 bow;
        float len;
        float width;
        int age;
        int life;
    }

    /**
     * A falling drip: a short shard descending during THROW, at the crash and in
     * the aftermath.
     */
    private static final class Drip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float len;
        float girth;
        int age;
        int life;
    }

    private final Entity user;

    private final List<Sheet> sheets = new ArrayList<>();
    private final List<Drip> drips = new ArrayList<>();
    /** The user's feet positions during THROW, drawn as a wet trail. */
    private final List<Vec3> track = new ArrayList<>();
    private final double fieldY;
    private final int wrapEnd, throwEnd, crashEnd;

    /** How far the shell has built up, 0..1 (rises through WRAP). */
    private float wrap;
    /**
     * The white-edged crest's opacity (rises in WRAP, holds through THROW,
     * collapses after the crash).
     */
    private float crest;
    /** Impact flash intensity: set at the crash, then decays. */
    private float burst;
    /** Wet-ground strength: builds through WRAP, full in THROW, dries down afterwards. */
    private float wet;

    /** The pool center at the impact point, the crash tick, and the phase flags. */
    private Vec3 pool = Vec3.ZERO;
    private int crashTick;
    private boolean climbing, thrown, broke, landed;

    WaveCrashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetFallback.y;
        this.wrapEnd = beat(WRAP_END);
        // THROW lasts at least 5 ticks and CRASH at least 6, so short durations cannot collapse
        // the phases onto the same tick; e.g. duration 20 gives wrapEnd 6, throwEnd max(11, 10) =
        // 11, crashEnd max(17, 14) = 17.
        this.throwEnd = Math.max(wrapEnd + 5, beat(THROW_END));
        this.crashEnd = Math.max(throwEnd + 6, beat(CRASH_END));
    }

    /** A nominal phase tick scaled to the effect's duration, so the beats stretch.
     */
    private int beat(int nominal) {
        // Scales a nominal tick to the real duration, never below 1; e.g. THROW_END 28 at duration
        // 112 gives 56, and at duration 28 gives 14.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    /** The user's drawn box, or a box around the source if the user is gone. */
    private AABB body() {
        return (user == null || user.isRemoved()) ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    private double userSpan() {
        return Math.max(0.9, body().getSize());
    }

    /**
     * The floor level: the lower of the user's and target's feet, but never below
     * the fallback target height.
     */
    private double floorY() {
        // Uses the lower of the two feet but clamps up to the fallback height, so points are never
        // sunk below the target's fallback level.
        return Math.max(fieldY, Math.min(body().minY, targetBox.minY));
    }

    /** Travel direction flattened to the ground plane. */
    private Vec3 fwd() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // Aiming straight up or down leaves no horizontal direction; +X is used then to avoid
        // normalizing a zero vector.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 lateral() {
        Vec3 s = fwd().cross(UP);
        // Guards the cross product the same way, falling back to +Z.
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** Under-foot anchor: the user's center at foot height. */
    private Vec3 userFeet() {
        AABB b = body();
        return new Vec3(b.getCenter().x, Math.max(floorY(), b.minY), b.getCenter().z);
    }

    /** Lift a point to just above the floor if it sank below it. */
    private Vec3 aboveFloor(Vec3 p) {
        double min = floorY() + 0.05;
        return p.y < min ? new Vec3(p.x, min, p.z) : p;
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : Math.min(k, 1);
    }

    /** Shell radius fitted to the box's horizontal size. */
    private float shellRadius(AABB box) {
        return (float) Math.max(0.5, Math.max(box.getXsize(), box.getZsize()) * 0.72);
    }

    /** Break progress shared by every release-facing reader. */
    private float shellBreak(float t) {
        // Zero before the crash; after it, rises linearly from 0 to 1 over SHELL_BREAK_TICKS, e.g.
        // 0.5 at 1.5 ticks past crashTick, using the partial tick t.
        return broke ? clamp01((t - crashTick) / SHELL_BREAK_TICKS) : 0;
    }

    // ===== behavior ==========================================================

    @Override
    protected void onTick() {
        // Computed before any phase runs, so it is true on exactly one tick: the first with age at
        // or past throwEnd. Once crashAct sets broke it stays false.
        final boolean breakingNow = !broke && age >= throwEnd;
        // The tick equal to throwEnd runs throwAct and then crashAct in the same tick; past
        // throwEnd no phase act runs until the aftermath starts after crashEnd.
        if (age <= wrapEnd)
            wrapAct();
        else if (age <= throwEnd)
            throwAct();
        if (breakingNow)
            crashAct();
        // The aftermath starts only after crashEnd, leaving a quiet gap between the crash and the
        // drip-dry.
        if (broke && age > crashEnd)
            costAct();

        // Shell and crest collapse after the crash.
        if (broke && !dying && age > crashTick) {
            wrap = Math.max(0, wrap - 0.34f);
            crest = Math.max(0, crest - 0.40f);
        }
        advanceSheets();
        advanceDrips();
        // Burst is set to 1 on the crash tick and left undecayed there, so its first frame draws
        // at full strength; afterwards it falls by 12% per tick, e.g. about 0.28 after ten ticks.
        if (!breakingNow)
            burst *= 0.88f;
    }

    /* ===== phase 1 . WRAP: gather the water, lift the tube ===== */
    private void wrapAct() {
        // One-shot opening sounds and shake, guarded so they play only on the first WRAP tick.
        if (!climbing) {
            climbing = true;
            sound(userFeet(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.9f, 0.5f);
            sound(userFeet(), SoundEvents.WATER_AMBIENT, 0.85f, 0.5f);
            traumaNear(0.10f, 24);
        }
        gatherSelf(0.9f);
        // Adds an even share each tick so the shell reaches full about when WRAP ends; the divisor
        // is at least 2, so a very short WRAP still builds over two steps.
        wrap = Math.min(1, wrap + 1f / Math.max(2, wrapEnd));
        // The crest stays at zero for the first 45% of WRAP, then ramps to 1 over the remaining
        // 55%; e.g. wrapEnd 16 starts it at 7.2 and fills it by 16.
        crest = Math.max(0, Math.min(1, (age - wrapEnd * 0.45f) / Math.max(2f, wrapEnd * 0.55f)));

        if (age % 5 == 0)
            sound(body().getCenter(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 1.5f);
        // Droplets streaming up into the tube as it climbs (the wrap reading).
        AABB box = body();
        for (int i = 0; i < 4; i++) {
            Vec3 at = inBox(box);
            // Motes start no higher than the part of the box the shell has climbed to, so they
            // rise from inside the built-up tube.
            Vec3 start = new Vec3(at.x, Math.min(at.y, box.minY + box.getYsize() * wrap), at.z);
            mote(start, new Vec3(0, 0.09 + rnd.nextDouble() * 0.07, 0).add(jitter(0.04)),
                    10 + rnd.nextInt(6), 0.07f * scale, rnd.nextBoolean() ? FOAM : GLASS, SEA, -0.004f, 0.95f);
        }
        if (age % 2 == 0) {
            puff(inBox(box).add(0, 0.2, 0), new Vec3(0, 0.04, 0).add(jitter(0.02)), 22 + rnd.nextInt(10), 0.32f,
                    0.04f, MIST, 0.2f);
        }
        // Only raises wetness, up to 0.35 at a full wrap; THROW then sets it to 1.
        wet = Math.max(wet, 0.35f * wrap);
    }

    /* ===== phase 2 . THROW: lurch forward, throwing the tube ===== */
    private void throwAct() {
        // Pinned at full in case WRAP ended before wrap reached 1.
        wrap = 1;
        crest = 1;
        // One-shot thrust, sounds and shake on the first THROW tick.
        if (!thrown) {
            thrown = true;
            thrustSelf(0.0f);
            AABB box = body();
            sound(box.getCenter(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.55f);
            sound(box.getCenter(), SoundEvents.DOLPHIN_SPLASH, 0.7f, 0.7f);
            traumaNear(0.20f, 28);
        }
        braceSelf(0.8f);
        // The trail keeps at most TRACK_MAX feet positions; later ones are dropped, not shifted.
        if (track.size() < TRACK_MAX)
            track.add(userFeet());
        // White spray streaming back off the moving tube.
        AABB box = body();
        Vec3 back = fwd().scale(-1);
        if (age % 3 == 0)
            sound(box.getCenter(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 1.4f);
        for (int i = 0; i < 3; i++) {
            mote(inBox(box), back.scale(0.10 + rnd.nextDouble() * 0.10).add(0, 0.05, 0).add(jitter(0.05)),
                    11 + rnd.nextInt(7), 0.075f * scale, FOAM, SEA, 0.010f, 0.95f);
        }
        // Trailing drops peeling off the tube.
        if (drips.size() < DRIPS_MAX && age % 2 == 0) {
            for (int i = 0; i < 2; i++) {
                spawnDrip(inBox(box).add(0, box.getYsize() * 0.3, 0),
                        back.scale(0.16 + rnd.nextDouble() * 0.12)
                                .add(lateral().scale((rnd.nextDouble() - 0.5) * 0.2))
                                .add(0, 0.10 + rnd.nextDouble() * 0.10, 0));
            }
        }
        wet = 1;
        traumaNear(0.05f, 26);
    }

    /* ===== phase 3 . CRASH: the shell shatters where it landed ===== */
    private void crashAct() {
        broke = true;
        crashTick = age;
        burst = 1;
        // The pool sits at floor height under the impact point; the crown, puddle and rain all
        // anchor on it.
        pool = new Vec3(impactPoint.x, floorY(), impactPoint.z);

        sound(pool, SoundEvents.GENERIC_SPLASH, 1.0f, 0.5f);
        sound(pool, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.5f);
        sound(pool, SoundEvents.SPLASH_POTION_BREAK, 0.85f, 0.75f);
        sound(pool, SoundEvents.PLAYER_SPLASH, 0.9f, 0.7f);
        traumaNear(0.9f, 40);

        // Knockdown and faceplant fire only here, once, since crashAct runs on a single tick.
        strikeTarget(1.7f, React.KNOCKDOWN); // the wall knocks the target down
        faceplantTarget(5.0f);
        Vec3 fwd = fwd();

        // Ten sheets fan out around the aim, flying out, up and a little forward.
        AABB shellBox = body();
        Vec3 shellCenter = shellBox.getCenter();
        float shellR = shellRadius(shellBox);
        for (int i = 0; i < SHEETS; i++) {
            // Evenly spaced angles, 36 degrees apart for ten sheets, plus up to 0.3 rad of random
            // offset.
            double a = (Math.PI * 2.0 / SHEETS) * i + rnd.nextDouble() * 0.3;
            Vec3 out = aroundAim(a);
            // The -0.3 bias means the vertical tilt ranges from -0.21 to +0.49, so most sheets
            // lean upward.
            Vec3 unit = out.add(0, (rnd.nextDouble() - 0.3) * 0.7, 0).normalize();
            Sheet s = new Sheet();
            // The sheet erupts from the shell's surface, out along its radius from the
            // shell's center.
            s.pos = shellCenter.add(unit.scale(shellR));
            s.prev = s.pos;
            s.vel = unit.scale(0.20 + rnd.nextDouble() * 0.16).add(fwd.scale(0.05 + rnd.nextDouble() * 0.06))
                    .add(0, 0.14 + rnd.nextDouble() * 0.12, 0);
            // Bow is the sideways axis a sheet curves along; if the sheet points straight up the
            // cross product is zero and the lateral axis is used instead.
            s.bow = unit.cross(UP).lengthSqr() < 1.0e-6 ? lateral() : unit.cross(UP).normalize();
            // Sheets are wide slabs of water.
            s.len = (float) (userSpan() * (0.90 + rnd.nextDouble() * 0.80));
            s.width = (float) (userSpan() * (0.35 + rnd.nextDouble() * 0.30));
            // Life is 20 to 31 ticks around the nominal 26.
            s.life = SHEET_LIFE - 6 + rnd.nextInt(12);
            sheets.add(s);
        }
        // Foam bursting off the target's body.
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.24 + rnd.nextDouble() * 0.36).add(0, 0.22, 0), 18 + rnd.nextInt(14),
                    (0.08f + rnd.nextFloat() * 0.06f) * scale, rnd.nextBoolean() ? FOAM : GLASS, SEA_DEEP, 0.03f,
                    0.965f);
        }
        // Mist rising off the pool.
        for (int i = 0; i < 14; i++) {
            puff(pool.add(jitter(1.3)).add(0, 0.4, 0), new Vec3(0, 0.07, 0).add(jitter(0.04)), 30 + rnd.nextInt(16),
                    0.50f, 0.07f, MIST, 0.34f);
        }
        // The shell's rain: drops flung out and up from above the pool.
        for (int i = 0; i < 10; i++) {
            // Stops adding rain once the shared drip cap is reached.
            if (drips.size() >= DRIPS_MAX)
                break;
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            spawnDrip(pool.add(0, userSpan() * 0.4, 0),
                    out.scale(0.22 + rnd.nextDouble() * 0.20).add(0, 0.28 + rnd.nextDouble() * 0.16, 0));
        }
    }

    /* ===== phase 4 . AFTERMATH: the drip-dry ===== */
    private void costAct() {
        // One-shot recoil, sway and sounds on the first aftermath tick.
        if (!landed) {
            landed = true;
            recoilSelf(1.3f, 0.0f);
            swaySelf(3, Math.max(6f, duration * 0.16f));
            sound(userFeet(), SoundEvents.SPLASH_POTION_BREAK, 0.85f, 0.6f);
            sound(userFeet(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.6f, 0.55f);
            sound(userFeet(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.5f, 0.8f);
        }
        // Falls by 3% per tick; after 30 ticks about 0.40 remains. Darkening is skipped below
        // 0.04.
        wet *= 0.97f; // the dry-down the darkening reads.
        // Dripping sounds and drips off the user, plus foam motes around his feet.
        if (age % 6 == 0)
            sound(userFeet(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.5f, 0.8f + rnd.nextFloat() * 0.4f);
        if (age % 3 == 0 && drips.size() < DRIPS_MAX) {
            AABB box = body();
            spawnDrip(inBox(box), new Vec3(0, -0.06, 0).add(jitter(0.02)));
        }
        if (age % 2 == 0) {
            mote(userFeet().add(jitter(userSpan() * 0.8)).add(0, 0.08, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                    12 + rnd.nextInt(8), 0.05f * scale, FOAM, SEA, -0.002f, 0.94f);
        }
    }

    /** Start a falling drip at a point with an initial velocity. */
    private void spawnDrip(Vec3 at, Vec3 vel) {
        Drip d = new Drip();
        d.pos = at;
        d.prev = at;
        d.vel = vel;
        d.len = (float) (0.45 + rnd.nextDouble() * 0.60);
        d.girth = 0.07f + rnd.nextFloat() * 0.06f;
        d.life = 16 + rnd.nextInt(12);
        drips.add(d);
    }

    /** Advance the parting slabs: carry, settle to the floor, add age. */
    private void advanceSheets() {
        double floor = floorY();
        Iterator<Sheet> it = sheets.iterator();
        while (it.hasNext()) {
            Sheet s = it.next();
            s.prev = s.pos;
            // Gravity first, then 2% drag on the whole velocity.
            s.vel = s.vel.add(0, -0.04, 0).scale(0.98);
            s.pos = s.pos.add(s.vel);
            // Sheets landing on the floor stop falling and keep half their horizontal speed,
            // sliding along the ground.
            if (s.pos.y < floor + 0.08) {
                s.pos = new Vec3(s.pos.x, floor + 0.08, s.pos.z);
                s.vel = new Vec3(s.vel.x * 0.5, 0, s.vel.z * 0.5);
            }
            // Age increments before the check, so a sheet lives exactly life ticks.
            if (++s.age >= s.life)
                it.remove();
        }
    }

    /** Drips fall under gravity, are held above the floor, and die when their life runs out. */
    private void advanceDrips() {
        double floor = floorY();
        Iterator<Drip> it = drips.iterator();
        while (it.hasNext()) {
            Drip d = it.next();
            d.prev = d.pos;
            d.vel = d.vel.add(0, -0.032, 0).scale(0.985);
            d.pos = d.pos.add(d.vel);
            // Drips are only clamped to the floor; their velocity is kept, so they rest there
            // until their life ends.
            if (d.pos.y < floor + 0.05)
                d.pos = new Vec3(d.pos.x, floor + 0.05, d.pos.z);
            if (++d.age >= d.life)
                it.remove();
        }
    }

    // ===== rendering =========================================================

    /** Shell, crest, sheets, crown, burst and drips. */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawShell(buffer, cam, camLeft, camUp, t);
        drawCrest(buffer, cam, camLeft, camUp, t);
        drawSheets(buffer, cam, camLeft, camUp, t);
        drawCrown(buffer, cam, camLeft, camUp, t);
        drawBurst(buffer, cam, camLeft, camUp, t);
        drawDrips(buffer, cam, t);
    }

    /**
     * The water tube itself: barrel bands, a core cylinder, climbing ropes and a
     * foam rim at the feet.
     */
    private void drawShell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wrap <= 0.05f)
            return;
        AABB box = body();
        Vec3 c = box.getCenter();
        float bk = shellBreak(t);
        // Fades with wrap, the effect fade, and the break progress; at full break the shell is
        // invisible.
        float a = wrap * fade * (1f - bk);
        if (a <= 0.01f)
            return;
        float r = shellRadius(box);
        float churn = 1f + 0.07f * (float) Math.sin(t * 0.5);
        // The shell swells up to 2.2 times its radius as it breaks.
        float grow = 1f + 1.2f * bk;
        double ys = box.getYsize();
        // The bands close over the top as the shell builds and open again as it breaks.
        float top = broke ? POLE - 3.1416f * bk : -POLE + 3.1416f * Math.min(1, wrap * 1.1f);
        // Barreled revolved bands, swollen along the shell.
        for (int i = 0; i < SHELL_BANDS; i++) {
            Vec3 at = new Vec3(c.x, box.minY + ys * SHELL_BAND_AT[i], c.z);
            FxGeometry.sphereBand(buffer, cam, at, UP, r * SHELL_BAND_R[i] * churn * grow, -POLE, top, SHELL_RINGS,
                    SHELL_SIDES, SEA_DEEP, GLASS, 0.34f * a, 0.26f * a);
        }
        // A translucent core cylinder filling the gaps between the bands.
        FxGeometry.cylinder(buffer, cam, new Vec3(c.x, box.minY + 0.05, c.z),
                new Vec3(c.x, box.maxY - ys * 0.05, c.z), r * 0.95f * grow, r * 0.75f * grow, SHELL_SIDES, SEA,
                FOAM, 0.16f * a, 0.12f * a);
        // Ropes spiralling up the shell as it builds, kept above the floor.
        double climb = ys * Math.min(1f, wrap * 1.2f);
        Vec3[] rope = new Vec3[ROPE_POINTS];
        for (int i = 0; i < ROPES; i++) {
            double base = i * (Math.PI * 2.0 / ROPES) + t * 0.09;
            for (int k = 0; k < ROPE_POINTS; k++) {
                double u = k / (double) (ROPE_POINTS - 1);
                double ang = base + Math.sin(t * 0.3 + i + u * 2.4) * 0.5;
                double rad = r * (1.02 - u * 0.25) * grow;
                rope[k] = aboveFloor(new Vec3(c.x + Math.cos(ang) * rad,
                        box.minY + 0.05 + u * climb,
                        c.z + Math.sin(ang) * rad));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, rope, r * 0.22f, r * 0.05f, SEA, FOAM, 0.55f * a, 0.10f * a);
        }
        // The lower foam rim: heavy water banking around his feet.
        Vec3 feet = userFeet();
        FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, r * 1.35f * grow, r * 0.26f, FOAM, 0.35f * a, 24);
    }

    /** The white-edged crest: a curl of cylinder segments arcing over and ahead of the user. */
    private void drawCrest(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (crest <= 0.05f)
            return;
        AABB box = body();
        Vec3 c = box.getCenter();
        Vec3 fwd = fwd();
        float bk = shellBreak(t);
        float a = crest * fade * (1f - bk);
        if (a <= 0.01f)
            return;
        // The crest radius grows to 1.9 times while breaking, so it flies apart as it fades.
        double radius = Math.max(0.7, box.getSize() * 0.8) * (1f + 0.9f * bk);
        double roll = Math.sin(t * 0.22) * 0.18;
        Vec3[] axis = new Vec3[CREST_SEGS + 1];
        float[] rad = new float[CREST_SEGS + 1];
        for (int i = 0; i <= CREST_SEGS; i++) {
            double k = i / (double) CREST_SEGS;
            // The curl sweeps from behind, over the top, to the front, tightening toward
            // its end.
            double ang = 3.55 - k * 4.0 + roll;
            double curl = radius * (1.0 - 0.32 * k * k);
            Vec3 at = c.add(fwd.scale(Math.cos(ang) * curl))
                    .add(0, Math.sin(ang) * curl + box.getYsize() * 0.18, 0)
                    .add(lateral().scale(Math.sin(t * 0.35 + k * 3) * radius * 0.08)); // slight sideways wobble
            axis[i] = aboveFloor(at);
            // Thick at the start, thinning toward the tip.
            rad[i] = (float) (radius * (0.42 - 0.30 * k * k) * crest);
        }
        for (int i = 0; i < CREST_SEGS; i++) {
            // Outer water body and a lighter inner core.
            FxGeometry.cylinder(buffer, cam, axis[i], axis[i + 1], Math.max(0.03f, rad[i]), Math.max(0.02f, rad[i + 1]),
                    CREST_SIDES, SEA_DEEP, GLASS, 0.42f * a, 0.34f * a);
            FxGeometry.cylinder(buffer, cam, axis[i], axis[i + 1], Math.max(0.02f, rad[i] * 0.55f),
                    Math.max(0.01f, rad[i + 1] * 0.55f), CREST_SIDES, SEA, FOAM, 0.22f * a, 0.20f * a);
        }
        // The white foam edge along the curl.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, axis, (float) radius * 0.26f, (float) radius * 0.06f, FOAM, WHITE,
                0.55f * a, 0.90f * a);
    }

    /**
     * The parting wall: each sheet is a bowed ribbon stretched along its velocity,
     * thinning as it ages.
     */
    private void drawSheets(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (sheets.isEmpty())
            return;
        // Fraction of the way from the last tick to the next, clamped to 0..1, for smooth motion
        // between ticks.
        double pt = Math.max(0, Math.min(1, t - age));
        Vec3[] pts = new Vec3[SHEET_POINTS];
        for (Sheet s : sheets) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            // Remaining life fraction, from 1 down toward 0, which shrinks width and alpha.
            float left = 1f - s.age / (float) s.life;
            // A sheet with no velocity is stretched along the travel direction instead.
            Vec3 along = s.vel.lengthSqr() > 1.0e-6 ? s.vel.normalize() : fwd();
            for (int i = 0; i < SHEET_POINTS; i++) {
                // Bow the sheet sideways, most in the middle.
                double k = i / (double) (SHEET_POINTS - 1);
                pts[i] = aboveFloor(at.add(along.scale(s.len * k))
                        .add(s.bow.scale(Math.sin(k * Math.PI) * s.len * 0.35)));
            }
            // Water body, then a thinner foam edge.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, s.width * left, s.width * 0.25f * left,
                    SEA, GLASS, 0.50f * left * fade, 0.15f * left * fade);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, s.width * 0.3f * left, s.width * 0.06f * left,
                    FOAM, WHITE, 0.55f * left * fade, 0.10f * left * fade);
        }
    }

    /**
     * A crown of water columns rising around the pool after the crash, leaning
     * outward and then falling back, ending in a single central jet.
     */
    private void drawCrown(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!broke)
            return;
        float since = t - crashTick;
        // The crown is drawn only in the CROWN_LIFE ticks after the crash.
        if (since < 0 || since > CROWN_LIFE)
            return;
        float open = clamp01(since / CROWN_OPEN);
        // Opens over 8 ticks, then closes over the remaining 10.
        float close = clamp01((since - CROWN_OPEN) / (CROWN_LIFE - CROWN_OPEN));
        // A quarter sine rises quickly and eases into the top, then falls with the square of
        // close.
        float rise = (float) Math.sin(open * Math.PI * 0.5) * (1f - close * close);
        float a = rise * fade;
        double floor = floorY();
        Vec3 at = new Vec3(pool.x, floor + 0.04, pool.z);
        // The ring widens and the columns lean outward as the crown opens, then both
        // pull back in as it closes.
        float ringR = (float) (userSpan() * (0.85 + 0.9 * open - 0.72 * close));
        double lean = userSpan() * (0.22 * open - 0.34 * close);
        if (a > 0.01f) {
            for (int i = 0; i < CROWN_COLUMNS; i++) {
                double ang = i * (Math.PI * 2.0 / CROWN_COLUMNS);
                Vec3 base = MoveFxDraw.onFlatRing(at, ringR, ang); // keep columns on the ground
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                float h = (float) (userSpan() * (1.1 + 0.55 * Math.sin(i * 1.7)) * rise);
                Vec3 tip = base.add(out.scale(lean)).add(0, h, 0);
                FxGeometry.cylinder(buffer, cam, base, tip,
                        (float) userSpan() * 0.17f, (float) userSpan() * 0.06f, 7,
                        SEA, FOAM, 0.55f * a, 0.45f * a);
                // Foam cap on each column.
                FxGeometry.sphereBand(buffer, cam, tip, UP, (float) userSpan() * 0.11f, -POLE, POLE, 1, 6, FOAM, WHITE,
                        0.70f * a, 0.85f * a);
            }
            // Foam ring around the column bases.
            FxGeometry.ring(buffer, cam, at.x, at.y + 0.03, at.z, ringR * 1.12f, (float) userSpan() * 0.26f, FOAM,
                    0.42f * a, 28);
        }
        // Late in the collapse, a central jet shoots up and drops back.
        float pinch = (close <= 0.55f) ? 0 : (float) Math.sin((close - 0.55f) / 0.45f * Math.PI);
        if (pinch > 0.02f) {
            Vec3 jet = at.add(0, userSpan() * 2.6f * pinch, 0);
            FxGeometry.cylinder(buffer, cam, at, jet, (float) userSpan() * 0.22f, (float) userSpan() * 0.07f, 9, SEA,
                    FOAM, 0.60f * pinch * fade, 0.50f * pinch * fade);
            FxGeometry.sphereBand(buffer, cam, jet, UP, (float) userSpan() * 0.12f, -POLE, POLE, 1, 6, FOAM, WHITE,
                    0.70f * pinch * fade, 0.85f * pinch * fade);
        }
    }

    /** The impact flash: an expanding plate, ring and dome at the impact point. */
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst <= 0.03f)
            return;
        // Grows as burst decays, so the plate and ring expand while they fade.
        float open = 1f - burst;
        // The plate facing the travel direction, then the expanding ring around it.
        FxGeometry.disc(buffer, cam, impactPoint, dir, (float) (targetBox.getSize() * (0.5 + 1.6 * open)), 24,
                WHITE, SEA_DEEP, 0.55f * burst * fade, 0.08f * burst * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (float) userSpan() * (0.90f + open * 4.5f),
                (float) userSpan() * 0.2f, FOAM, 0.50f * burst * fade, 30);
        // A water dome over the strike point.
        FxGeometry.sphereBand(buffer, cam, impactPoint, UP, (float) userSpan() * (0.5f + open * 1.4f), -POLE, POLE, 3,
                12, SEA, FOAM, 0.30f * burst * fade, 0.45f * burst * fade);
    }

    /** Drips: short shards along their velocity, interpolated between ticks. */
    private void drawDrips(VertexConsumer buffer, Vec3 cam, float t) {
        if (drips.isEmpty())
            return;
        double pt = Math.max(0, Math.min(1, t - age));
        for (Drip d : drips) {
            Vec3 at = d.prev.lerp(d.pos, pt);
            float left = 1f - d.age / (float) d.life;
            Vec3 along = d.vel.lengthSqr() > 1.0e-6 ? d.vel.normalize() : new Vec3(0, -1, 0);
            FxGeometry.shard(buffer, cam, at, aboveFloor(at.add(along.scale(d.len))),
                    d.girth * left, SEA, FOAM, 0.65f * left * fade);
        }
    }

    // ===== darkening =========================================================

    /**
     * Wet ground: a puddle, flickering pools and the trail of the user's feet,
     * scaled by {@code wet}.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wet <= 0.04f)
            return;
        double floor = floorY();
        float k = Math.min(1, wet);

        // Before the crash the puddle follows the user's feet; after it, it stays at the pool.
        Vec3 at = broke ? pool : userFeet();
        // The puddle grows from 1.4 to 2.5 spans once the crash happens.
        float r = (float) (userSpan() * (1.1 + (broke ? 1.4 : 0.3)));
        // The main puddle, then smaller shallow pools circling it.
        FxGeometry.disc(fog, cam, new Vec3(at.x, floor + 0.02, at.z), UP, r * k, 22, WET, WET, 0.30f * k * fade,
                0.05f * k * fade);
        for (int i = 0; i < PUDDLE_RINGS; i++) {
            double a = t * 0.10 + i * 1.9;
            Vec3 spot = new Vec3(at.x + Math.cos(a) * r * 0.55, floor + 0.03, at.z + Math.sin(a) * r * 0.55);
            float flick = 0.5f + 0.5f * (float) Math.sin(t * 0.5 + i * 1.6);
            FxGeometry.disc(fog, cam, spot, UP, (float) (userSpan() * 0.4 * flick), 12, WET, WET, 0.26f * k * fade,
                    0.04f * k * fade);
        }
        // Wide wet trail where his feet fell: ground-flat quads along the worn path.
        float half = (float) (userSpan() * 0.50f);
        for (int i = 1; i < track.size(); i++) {
            Vec3 a0 = track.get(i - 1), b0 = track.get(i);
            Vec3 along = b0.subtract(a0);
            // Skips repeated feet positions, since a zero segment has no side direction.
            if (along.lengthSqr() < 1.0e-6)
                continue;
            // Perpendicular in the ground plane, half a span on each side, giving a trail one span
            // wide.
            Vec3 side = new Vec3(-along.z, 0, along.x).normalize().scale(half);
            FxGeometry.quadFace(fog, cam, a0.x + side.x, floor + 0.02, a0.z + side.z,
                    a0.x - side.x, floor + 0.02, a0.z - side.z,
                    b0.x - side.x, floor + 0.02, b0.z - side.z,
                    b0.x + side.x, floor + 0.02, b0.z + side.z,
                    WET, 0.22f * k * fade);
        }
    }
}
