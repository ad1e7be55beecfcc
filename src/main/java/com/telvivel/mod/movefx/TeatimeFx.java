package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Arrays;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Teatime self-FX: a ring of cups laid on the floor around the user, filled one by
 * one by a pouring stream, toasted with a bell wave sweeping outward, then drunk
 * seat by seat.
 */
final class TeatimeFx extends AbstractSelfFx {

    private static final int BREW = 0xFFB5651D;
    private static final int BREW_PALE = 0xFFE8A85C;
    private static final int CREAM = 0xFFFFF3DE;
    private static final int WARM_WHITE = 0xFFFFF4E2;
    private static final int GOLD = 0xFFFFC53A;
    private static final int STEAM = 0xFFD8CCB4;

    /** Beat map at the {@link #NOMINAL} duration, in ticks. */
    private static final int NOMINAL = 56;
    private static final int STEEP_N = 10;     // end of the steep
    private static final int POUR_N = 14;      // pour begins
    private static final int POUR_END_N = 34;  // pour ends, last seat served
    private static final int TOAST_N = 38;     // the toast
    private static final int DRINK_N = 44;     // cups start being drunk
    private static final int END_N = 54;       // closing sounds
    private static final int SWAY_BEATS = 3;   // sways during the pour
    private static final float SWAY_TAIL = 0.25F;

    /** Place settings (seats) around the table. */
    private static final int SETTINGS = 6;

    /** Table sizing: a minimum radius, or a multiple of the body gauge. */
    private static final double TABLE_RADIUS = 4.6;
    private static final double TABLE_PER_BODY = 1.6;
    /** Floor grid and wave reach as a multiple of the table radius. */
    private static final double WAVE_SPAN = 3.1;

    private static final int BEARINGS = 24;    // floor-grid angular bearings
    private static final int STEPS = 6;        // radial steps: 0 = hub … 6 = outer edge
    private static final double DECAL_LIFT = 0.05;

    private static final int STREAM_POINTS = 14;
    private static final int STREAM_FLIGHT = 9;   // ticks a drop is aimed to fly
    private static final double STREAM_LIFT = 0.14;
    private static final float DROP_FALL = 0.02F; // per-tick downward drift
    private static final float DROP_DRAG = 0.96F;
    private static final int DROPS_PER_TICK = 3;

    private static final double SEAT_SHARE = 0.135;  // seat radius as a share of the table radius
    private static final int SEAT_SIDES = 18;
    private static final float FILL_TICKS = 5.0F;    // a cup fills over ~5 ticks
    private static final int STEAM_SEGS = 7;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // ---- derived beats (scale with the duration) ----
    private final int steepEnd, pourTick, pourEnd, toastTick, drinkTick, endTick;
    private final float swayPeriod;

    // ---- terrain-wrapped table (built once on the first tick) ----
    private boolean founded;
    private Vec3 hub = Vec3.ZERO;
    private double tableR;
    /** Floor (ground) height grid, [bearing][radial step]. */
    private final double[][] floor = new double[BEARINGS][STEPS + 1];
    private final Vec3[] seat = new Vec3[SETTINGS];

    /** Per-seat lifecycle (-1 = untouched). laid = cup poured, drunk = sipped. */
    private final int[] laid = new int[SETTINGS];
    private final int[] drunk = new int[SETTINGS];
    private int served;
    private float toastFlash;

    // ---- per-frame memo of the user's shell ----
    private float memoT = Float.NaN;
    private AABB memoShell;

    TeatimeFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Durations scale as a whole, but every beat stays after the previous one,
        // so a short duration compresses the beats without reordering them.
        steepEnd = Math.max(3, beat(STEEP_N));
        pourTick = Math.max(steepEnd + 1, beat(POUR_N));
        pourEnd = Math.max(pourTick + 6, beat(POUR_END_N));
        toastTick = Math.max(pourEnd + 2, beat(TOAST_N));
        drinkTick = Math.max(toastTick + 3, beat(DRINK_N));
        // endTick never runs past the last tick of the effect.
        endTick = Math.min(duration - 1, Math.max(drinkTick + 6, beat(END_N)));
        // The pour spans three sways plus a short tail, whatever the duration.
        swayPeriod = Math.max(2.0F, (pourEnd - pourTick) / (SWAY_BEATS + SWAY_TAIL));
        Arrays.fill(laid, -1);
        Arrays.fill(drunk, -1);
    }

    private int beat(int nominal) {
        // Rounds the nominal tick to this duration, never below 1. At a duration of 28, STEEP_N 10
        // gives 5, POUR_N 14 gives 7 and POUR_END_N 34 gives 17.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3.0F - 2.0F * e);
    }

    /**
     * Posed user box first, falling back to the live body box; memoized per frame
     * time so repeated calls at the same t do no extra work.
     */
    private void frameAt(float t) {
        // memoT starts as NaN, which equals nothing, so the first call always reads a box. Later
        // calls at the same t reuse it.
        if (t == memoT && memoShell != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        memoShell = posed != null ? posed : body();
    }

    /** The frame's memoized shell; lazily frames at the current age if asked first. */
    private AABB shell() {
        // Any call before the first frame falls back to the current age.
        if (memoShell == null) frameAt(age);
        return memoShell;
    }

    /** Shell size gauge — how big a body the table is raised around. */
    private double gauge() {
        AABB b = shell();
        // The largest side of the shell, never below 0.1, so the table and hearth never shrink to
        // nothing.
        return Math.max(0.1, Math.max(b.getYsize(),
                Math.max(b.getXsize(), b.getZsize())));
    }

    /** Horizontal direction the user faces. */
    private Vec3 facing() {
        Entity u = userEntity();
        if (u == null) return new Vec3(1.0, 0.0, 0.0);
        double yaw = Math.toRadians(u.getYRot());
        // Turns the entity's yaw in degrees into a horizontal unit vector. With no user, +X is
        // used.
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    // ====================================================================
    // Founding — floor height grid and seats, built once from the caster's
    // ground.
    // ====================================================================

    private void found() {
        // The flag is set first, so the table is founded once. Its grid and seats stay fixed even
        // if the user moves.
        founded = true;
        Vec3 g = casterGround();
        hub = g;
        // The table radius is at least 4.6. With a 3-block gauge it becomes 4.8.
        tableR = Math.max(TABLE_RADIUS, gauge() * TABLE_PER_BODY);
        // The grid covers the whole wave reach, not just the table, so the wave rings can sample
        // floor heights out to 3.1 table radii.
        double outer = tableR * WAVE_SPAN;
        for (int i = 0; i < BEARINGS; i++) {
            double a = (Math.PI * 2.0 / BEARINGS) * i;
            for (int s = 0; s <= STEPS; s++) {
                double r = outer * s / STEPS;
                floor[i][s] = surfaceUnder(g.x + Math.cos(a) * r,
                        g.z + Math.sin(a) * r, g.y);
            }
        }
        // Seat 0 sits in the facing direction; the rest fan out evenly around the rim.
        Vec3 fwd = facing();
        // The angle of the facing direction, so seat 0 lies straight ahead and the others follow
        // every 60°.
        double base = Math.atan2(fwd.z, fwd.x);
        for (int i = 0; i < SETTINGS; i++) {
            double a = base + (Math.PI * 2.0 / SETTINGS) * i;
            seat[i] = new Vec3(g.x + Math.cos(a) * tableR,
                    surfaceAt(a, tableR) + DECAL_LIFT,
                    g.z + Math.sin(a) * tableR);
        }
    }

    private double seatR() {
        return tableR * SEAT_SHARE;
    }

    /** Floor height at an arbitrary ring point — bilinear over the founded grid. */
    private double surfaceAt(double angle, double r) {
        double outer = tableR * WAVE_SPAN;
        // The angle is mapped to fractional bearings. floorMod wraps negative or over-full angles
        // back into 0..23, and the fraction stays in [0, 1) even for negative angles.
        double fb = (angle / (Math.PI * 2.0)) * BEARINGS;
        // Blends between two bearings, and along each of them between two radial steps.
        int b0 = Math.floorMod((int) Math.floor(fb), BEARINGS);
        int b1 = (b0 + 1) % BEARINGS;
        double bk = fb - Math.floor(fb);
        // The radius is clamped to the grid, so points beyond the outer edge read the outer step.
        // At fs = 6, s1 stays 6 and the index never overruns.
        double fs = Math.max(0.0, Math.min(STEPS, (r / Math.max(1.0e-4, outer)) * STEPS));
        int s0 = (int) Math.floor(fs);
        int s1 = Math.min(STEPS, s0 + 1);
        double sk = fs - s0;
        double a = floor[b0][s0] + (floor[b0][s1] - floor[b0][s0]) * sk;
        double b = floor[b1][s0] + (floor[b1][s1] - floor[b1][s0]) * sk;
        return a + (b - a) * bk;
    }

    /** A closed floor-hugging ring at radius r — for the bell wave. */
    private Vec3[] floorRing(double r) {
        // Has BEARINGS + 1 points, so the last point repeats the first angle and closes the ring.
        Vec3[] pts = new Vec3[BEARINGS + 1];
        for (int i = 0; i <= BEARINGS; i++) {
            double a = (Math.PI * 2.0 / BEARINGS) * i;
            pts[i] = new Vec3(hub.x + Math.cos(a) * r,
                    surfaceAt(a, r) + DECAL_LIFT, hub.z + Math.sin(a) * r);
        }
        return pts;
    }

    /** Fill level 0..1 of seat i at time t — fills once poured, empties once drunk. */
    private float fill(int i, float t) {
        if (laid[i] < 0) return 0.0F;
        // Eases from empty to full over about 5 ticks from the tick the cup was laid.
        float in = ease((t - laid[i]) / FILL_TICKS);
        if (drunk[i] < 0) return in;
        // A drunk cup is full, then drains over FILL_TICKS after its drink tick. The fill never
        // goes above the poured level.
        return in * (1.0F - ease((t - drunk[i]) / FILL_TICKS));
    }

    /**
     * The pour's position along the seats (up to 5, rests at the last seat) — one
     * scalar that decides which seats are served and where the stream lands.
     */
    private double walk(float t) {
        float k = clamp01((t - pourTick) / Math.max(1, pourEnd - pourTick));
        // Runs half a seat early so each cup is poured just before the stream reaches it.
        return Math.min(SETTINGS - 1, k * SETTINGS - 0.5);
    }

    /** Where the stream lands this instant — eased between neighbouring seats. */
    private Vec3 pourTo(float t) {
        double w = walk(t);
        int i = (int) Math.floor(w);
        // Until the pour reaches seat 0, the stream aims at seat 0.
        if (i < 0) return seat[0];
        Vec3 a = seat[i];
        Vec3 b = seat[Math.min(SETTINGS - 1, i + 1)];
        // Glides eased between the current seat and the next one. At the last seat both ends are
        // the same.
        return a.add(b.subtract(a).scale(ease((float) (w - i))));
    }

    // ====================================================================
    // Tick
    // ====================================================================

    @Override
    protected void onTick() {
        frameAt(age);
        if (!founded) found();

        // The steep: brewing sounds and steam rising off the body.
        if (age == 1) {
            sound(center(), SoundEvents.BREWING_STAND_BREW, 0.7F, 1.05F);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.3F, 0.7F);
        }
        // Three steam puffs per tick rise off the body through the steep.
        if (age <= steepEnd) {
            for (int i = 0; i < 3; i++) {
                puff(onBody(), new Vec3(0, 0.02 + rnd.nextDouble() * 0.012, 0)
                        .add(jitter(0.006)), 18 + rnd.nextInt(10),
                        0.13F * scale, 0.022F, STEAM, 0.20F);
            }
            if (age % 4 == 0) {
                sound(center(), SoundEvents.BREWING_STAND_BREW, 0.22F, 1.35F);
            }
        }

        // The pour begins: the body sways and the bottle opens.
        if (age == pourTick) {
            swaySelf(3, swayPeriod);
            sound(mouth(), SoundEvents.BOTTLE_FILL, 0.55F, 1.15F);
        }

        if (age >= pourTick && age <= pourEnd) {
            Vec3 to = pourTo(age);
            for (int i = 0; i < DROPS_PER_TICK; i++) {
                throwDrop(to);
            }
            // Cups are laid as the pour reaches each seat.
            int want = Math.min(SETTINGS, (int) Math.floor(walk(age)) + 1);
            // Seats are laid strictly in index order, and each one only once. served always equals
            // the number of laid seats, and one tick can lay several of them.
            while (served < want) {
                laid[served] = age;
                Vec3 s = seat[served];
                sound(s, SoundEvents.BOTTLE_FILL, 0.45F, 0.95F + served * 0.06F);
                sound(s, SoundEvents.GENERIC_SPLASH, 0.2F, 1.55F);
                for (int k = 0; k < 7; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    mote(s.add(Math.cos(a) * seatR() * 0.4, 0.05, Math.sin(a) * seatR() * 0.4),
                            new Vec3(Math.cos(a) * 0.045, 0.055 + rnd.nextDouble() * 0.03,
                                    Math.sin(a) * 0.045), 12 + rnd.nextInt(8), 0.04F * scale,
                            CREAM, BREW_PALE, DROP_FALL, DROP_DRAG);
                }
                served++;
            }
        }

        // Every full cup steams.
        if (age > pourTick && age % 2 == 0) {
            for (int i = 0; i < SETTINGS; i++) {
                // Only well-filled cups steam, so cups still filling or already drunk do not.
                if (fill(i, age) < 0.35F) continue; // only well-filled cups steam
                puff(seat[i].add(jitter(seatR() * 0.35)).add(0, 0.1, 0),
                        new Vec3(0, 0.026 + rnd.nextDouble() * 0.014, 0)
                                .add(jitter(0.008)), 20 + rnd.nextInt(12),
                        0.11F * scale, 0.02F, STEAM, 0.22F);
            }
        }

        // The toast: bells, a light shake and a burst of sparks over every laid cup.
        if (age == toastTick) {
            toastFlash = 1.0F;
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.75F, 0.8F);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.55F, 1.2F);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.3F);
            traumaNear(0.05F, 16.0);
            for (int i = 0; i < SETTINGS; i++) {
                if (laid[i] < 0) continue;
                Vec3 s = seat[i];
                for (int k = 0; k < 10; k++) {
                    mote(s.add(jitter(seatR() * 0.5)).add(0, 0.08, 0),
                            new Vec3(0, 0.09 + rnd.nextDouble() * 0.07, 0)
                                    .add(jitter(0.03)), 16 + rnd.nextInt(10),
                            0.045F * scale, GOLD, CREAM, 0.0F, 0.95F);
                }
            }
        }

        // Drinking: one seat per tick, motes drawn inward and up over the cup.
        if (age >= drinkTick) {
            // Seat i is drunk on tick drinkTick + i. A seat that was never laid is skipped, and
            // each seat is drunk at most once.
            int i = age - drinkTick;
            if (i < SETTINGS && laid[i] >= 0 && drunk[i] < 0) {
                drunk[i] = age;
                Vec3 s = seat[i];
                sound(s, SoundEvents.HONEY_DRINK, 0.4F, 1.0F + i * 0.05F);
                sound(s, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.32F, 1.25F);
                for (int k = 0; k < 9; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    Vec3 at = s.add(Math.cos(a) * seatR(), 0.06, Math.sin(a) * seatR());
                    Vec3 vel = s.add(0, 0.3, 0).subtract(at).scale(0.16).add(jitter(0.012));
                    mote(at, vel, 9 + rnd.nextInt(5), 0.038F * scale, CREAM,
                            BREW_PALE, 0.0F, 0.94F);
                }
            }
        }

        // Closing sounds.
        if (age == endTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.28F, 0.65F);
            sound(center(), SoundEvents.CANDLE_EXTINGUISH, 0.35F, 1.2F);
        }

        // The toast glow decays 10% per tick, to about 0.35 ten ticks after the toast.
        toastFlash *= 0.9F;
    }

    // ====================================================================
    // Client render
    // ====================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        frameAt(t);
        // Nothing is drawn until the first tick has founded the table, because seats and the floor
        // grid are unset before then.
        if (!founded) return;
        drawHearth(buffer, cam, t);
        drawTable(buffer, cam, camLeft, camUp, t);
        drawStream(buffer, cam, camLeft, camUp, t);
        drawWave(buffer, cam, camLeft, camUp, t);
    }

    /** A warm ring at the caster's feet, bright during the steep, dimming through the pour. */
    private void drawHearth(VertexConsumer buffer, Vec3 cam, float t) {
        // The warmth eases up to 1 over the steep. After it, the level drops to 0.85 and fades
        // linearly to 0.25 at pourEnd, where it stays.
        float warm = t <= steepEnd
                ? ease(t / steepEnd)
                : Math.max(0.0F, 1.0F - (t - steepEnd) / Math.max(1, pourEnd - steepEnd)) * 0.6F + 0.25F;
        float alpha = warm * 0.40F * fade;
        if (alpha <= 0.02F) return;
        Vec3 g = casterGround();
        double r = gauge() * 0.55 * (1.0 + 0.08 * Math.sin(t * 0.18));
        FxGeometry.ring(buffer, cam, g.x, g.y + DECAL_LIFT, g.z, (float) r,
                0.14F * scale, BREW_PALE, alpha, 22);
        FxGeometry.ring(buffer, cam, g.x, g.y + DECAL_LIFT, g.z, (float) (r * 0.62),
                0.07F * scale, CREAM, alpha * 0.7F, 18);
    }

    private void drawTable(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        double r = seatR() * scale;
        for (int i = 0; i < SETTINGS; i++) {
            if (laid[i] < 0) continue;
            float f = fill(i, t);
            // The rim lights up over 3 ticks once the cup is laid.
            float lit = clamp01((t - laid[i]) / 3.0F);
            float alpha = Math.max(f, lit * 0.45F) * fade;
            if (alpha <= 0.02F) continue;
            Vec3 s = seat[i];

            // The dish: gilded rim ring under the cup, brightening at the toast.
            float flash = toastFlash * 0.6F;
            FxGeometry.ring(buffer, cam, s.x, s.y, s.z, (float) r, 0.11F * scale,
                    GOLD, (0.45F + flash) * alpha, SEAT_SIDES);
            FxGeometry.ring(buffer, cam, s.x, s.y, s.z, (float) (r * 1.28),
                    0.05F * scale, BREW_PALE, 0.28F * alpha, SEAT_SIDES);

            // The tea: a lit disc that grows with the fill and shrinks once drunk.
            if (f > 0.03F) {
                Vec3 pool = s.add(0, 0.02 + 0.05 * f, 0);
                FxGeometry.disc(buffer, cam, pool, UP, (float) (r * 0.82 * (0.55 + 0.45 * f)),
                        SEAT_SIDES, BREW_PALE, BREW, (0.5F + flash) * f * fade, 0.30F * f * fade);
                // The meniscus seam.
                FxGeometry.ringDir(buffer, cam, pool.x, pool.y, pool.z, UP,
                        (float) (r * 0.82 * (0.55 + 0.45 * f)), 0.045F * scale,
                        CREAM, 0.45F * f * fade, SEAT_SIDES);
                // The cup's own steam, scrolling over time so it reads alive.
                FxGeometry.tendrilDir(buffer, cam, camLeft, camUp, pool.x, pool.y, pool.z,
                        UP, (float) (r * (1.4 + 1.6 * toastFlash)), 0.10F * scale,
                        t * 0.13F + i * 1.7F, 0.06F * scale, CREAM, STEAM,
                        0.22F * f * fade, STEAM_SEGS);
            }
        }
    }

    /** The pour stream from the mouth to the seat currently being served. */
    private void drawStream(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        // Drawn two ticks past pourEnd so the closing ease below can fade the stream out.
        if (t < pourTick || t > pourEnd + 2) return;
        // Opens over 3 ticks from pourTick and closes over 3 ticks from pourEnd.
        float open = ease((t - pourTick) / 3.0F) * (1.0F - ease((t - pourEnd) / 3.0F));
        float alpha = open * 0.70F * fade;
        if (alpha <= 0.02F) return;

        Vec3[] path = streamPath(t);
        float w = 0.075F * scale;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, w, w * 0.55F,
                BREW_PALE, BREW, alpha, alpha * 0.8F);
        // A pale core down the middle.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, w * 0.35F, w * 0.2F,
                CREAM, CREAM, alpha * 0.9F, alpha * 0.5F);

        // A wet patch where the stream lands.
        Vec3 land = path[path.length - 1];
        FxGeometry.disc(buffer, cam, land.add(0, 0.03, 0), UP,
                (float) (seatR() * 0.35 * scale), 12, CREAM, BREW_PALE, alpha * 0.6F, 0.0F);
    }

    /** A parabolic arc from the mouth to the current pour target. */
    private Vec3[] streamPath(float t) {
        Vec3 from = mouth();
        Vec3 to = pourTo(t);
        double drop = from.y - to.y;
        double lift = from.distanceTo(to) * STREAM_LIFT;
        Vec3[] pts = new Vec3[STREAM_POINTS + 1];
        for (int i = 0; i <= STREAM_POINTS; i++) {
            double k = i / (double) STREAM_POINTS;
            pts[i] = new Vec3(from.x + (to.x - from.x) * k,
                    from.y + lift * k - (lift + drop) * k * k,
                    from.z + (to.z - from.z) * k);
        }
        return pts;
    }

    /** One tea drop spawned at the mouth, thrown toward the pour target. */
    private void throwDrop(Vec3 to) {
        Vec3 from = mouth();
        // Horizontal speed that would cover the gap in STREAM_FLIGHT ticks, before drag slows it.
        Vec3 flat = new Vec3(to.x - from.x, 0, to.z - from.z).scale(1.0 / STREAM_FLIGHT);
        // The vertical part aims the drop at the target's height over the same flight. The extra
        // 0.09 gives it an upward toss against the DROP_FALL drift.
        double vy = (to.y - from.y) / STREAM_FLIGHT + 0.09F;
        mote(from.add(jitter(gauge() * 0.06)),
                flat.add(0, vy, 0).add(jitter(0.01)), 19 + rnd.nextInt(10),
                0.045F * scale, rnd.nextBoolean() ? BREW_PALE : CREAM, BREW,
                DROP_FALL, DROP_DRAG);
    }

    /** The toast wave: two floor rings sweeping outward across the table. */
    private void drawWave(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        if (t < toastTick) return;
        // The wave sweeps over at least 4 ticks, by default until 6 ticks after drinking starts.
        // Its alpha falls linearly to zero over the sweep.
        float k = clamp01((t - toastTick) / Math.max(4, drinkTick + 6 - toastTick));
        float alpha = (1.0F - k) * 0.55F * fade;
        if (alpha <= 0.02F) return;
        double outer = tableR * WAVE_SPAN;
        for (int i = 0; i < 2; i++) {
            // The second ring trails the first by 0.14 of the sweep. Before its turn, the clamp
            // holds it at 0.35 of the table radius.
            double r = tableR * 0.35 + (outer - tableR * 0.35) * ease(k - i * 0.14F);
            if (r <= 0.05) continue;
            float w = (float) (tableR * 0.07 * (1.0 - i * 0.4)) * scale;
            float a = alpha * (i == 0 ? 1.0F : 0.45F);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, floorRing(r), w, w,
                    GOLD, WARM_WHITE, a, a * 0.5F);
        }
    }
}
