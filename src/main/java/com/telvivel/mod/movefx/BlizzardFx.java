/*
 * Draws a one-shot blizzard along the horizontal line from a caster to a target. The constructor
 * fixes a wind axis, the corridor endpoints and a timeline stretched or squeezed to the requested
 * duration, and seeds the streak and veil parameters once. onTick runs the timeline by age: it
 * plays sounds, pushes and strikes the target, spawns motes and puffs each tick, and steps the
 * hail grains. The gust landing happens once and is the only place crystals and grains are
 * created. Rendering is split into a core pass and a fog pass, and both read the same fixed state
 * and the storm and lying curves, so they fade together.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// BLIZZARD: a wind corridor of snow streaks runs from behind the caster past the
// target. A whiteout batters the target, then a single rolling gust wall sweeps
// the line, ices the body with crystals and flings hail grains off it. The move
// ends with snow settling on the ground around the target.
final class BlizzardFx extends AbstractMoveFx {

    /**
     * Colours are packed as 0xAARRGGBB with opaque alpha; translucency comes from the separate
     * alpha arguments at each draw call.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SNOW = 0xFFE9F7FF;
    private static final int PALE_CYAN = 0xFFB2E4FF;
    private static final int RIME = 0xFF74BEE6;
    private static final int VEIL_GREY = 0xFF464D54;
    private static final int LYING_SNOW = 0xFFDCE8F0;

    // --- timeline (ticks) ---
    private static final int WIND_END = 12;       // snow builds behind the caster
    /**
     * Upper bound only: the constructor clamps the real whiteout end to the gust tick.
     */
    private static final int WHITEOUT_END = 36;   // storm holds; targeted hits may strike
    /**
     * With the default timeline the whiteout batters the target at ages 18, 24, 30 and 36.
     */
    private static final int BATTER_FIRST = 18;
    private static final int BATTER_EVERY = 6;
    /**
     * Preferred gust start; the constructor lowers it when the duration is short, but never below
     * BATTER_FIRST.
     */
    private static final int GUST_TICK = 36;
    /**
     * Ticks from the gust launch to its impact on the body; gustProgress is also timed against
     * this.
     */
    private static final int GUST_TRAVEL = 5;
    private static final int GUST_END = 44;       // then snow settles away, sticking to the ground
    private static final int SETTLE_END = 58;     // minimum duration

    // --- budgets ---
    private static final int STREAKS = 110;
    /**
     * Number of points sampled along each streak's visible slice to build its ribbon.
     */
    private static final int STREAK_POINTS = 7;
    private static final int VEILS = 7;
    private static final int VEIL_PANELS = 10;
    private static final int DRIFTS = 3;
    private static final int DRIFT_PANELS = 8;
    private static final int GUST_PANELS = 10;
    private static final int FAN_SLICES = 9;
    private static final int CRYSTALS = 22;
    /**
     * Caps the live grain list; throwGrain refuses new grains once this many exist.
     */
    private static final int MAX_GRAINS = 22;
    /**
     * Ticks a grain lives: advanceGrains removes it, and renderGrains fades its alpha linearly
     * over the same span.
     */
    private static final int GRAIN_LIFE = 16;

    // --- scalar knobs ---
    private static final float VEIL_HEIGHT = 2.6F;
    private static final float DRIFT_HEIGHT = 0.9F;
    /**
     * One ninth of the corridor per tick; with the 1.25 wrap in renderVeils each veil repeats
     * every 11.25 ticks.
     */
    private static final double VEIL_SPEED = 0.1111111111111111D;
    /**
     * Two ninths per tick; with the 1.18 wrap each drift repeats about every 5.3 ticks.
     */
    private static final double DRIFT_SPEED = 0.2222222222222222D;
    /**
     * Drifts are drawn only for render times from 12 to 40 inclusive.
     */
    private static final int DRIFT_START = 12;
    private static final int DRIFT_END = 40;
    private static final float GUST_HEIGHT = 4.4F;
    private static final float FAN_ALPHA = 0.18F;
    private static final double FAN_CREST = 0.24D;   // crest height of the frost fan, relative to its width
    /**
     * Fraction of full corridor width at tick 0; opening() raises it linearly to 1.0 by tick 14.
     */
    private static final double JET_PINCH = 0.22D;
    private static final double STREAK_BOW = 1.5D;   // sideways arc of each streak

    /**
     * Normal for the flat discs of lying snow.
     */
    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

    /**
     * side is the lateral offset at full opening, phase and speed drive the head along the run,
     * len is the visible tail as a fraction of the run, and bow is the signed sideways arc.
     */
    private static final class Streak { // one snow streak in the wind corridor
        double side, height, phase, speed, len, bow;
    }

    /**
     * phase and speed cycle the sheet along the corridor; side and height place and size it.
     */
    private static final class Veil { // drifting sheet of snow
        double side, phase, speed, height;
    }

    /**
     * prev holds the position before the last step so rendering can interpolate within a tick.
     */
    private static final class Grain { // ice grain flung off the target
        Vec3 pos, prev, vel;
        int born;
        float len, width;
    }

    /**
     * nx, ny, nz are normalised box coordinates, used only when off is null; out is the unit
     * direction the icicle grows in.
     */
    private static final class Crystal { // icicles growing out of the defender
        double nx, ny, nz;
        Vec3 off, out;
        int born;
        float length, width;
    }

    // --- one-shot state ---
    private final List<Streak> streaks = new ArrayList<>();
    private final List<Veil> veils = new ArrayList<>();
    private final List<Grain> grains = new ArrayList<>();
    private final List<Crystal> crystals = new ArrayList<>();
    /**
     * Falls back to +X when caster and target share a horizontal position.
     */
    private final Vec3 axis;          // wind direction (horizontal, caster → target)
    private final Vec3 lateral;       // horizontal ⟂ axis
    private final Vec3 windFrom;      // wind enters behind the caster
    private final Vec3 windTo;        // bleeds past the defender down the line
    private final Vec3 fieldMid;      // middle of the line
    private final Vec3 gustFrom;      // gust starts just ahead of the caster
    private final Vec3 gustTo;
    private final double fieldLength;
    private final double groundY;
    private final int settleEnd;
    private final int gustTick;
    private final int gustEnd;
    private final int whiteoutEnd;
    /**
     * Chosen so that the gust front reaches the target's distance exactly when the landing tick
     * fires.
     */
    private final double gustHit;     // fraction of the gust's travel at which it reaches the body
    /**
     * Guards the landing block so impact, crystals and grains happen at most once.
     */
    private boolean gustLanded;

    BlizzardFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // The caster's x and z at the target's floor height, so the run is measured along the
        // ground plane.
        Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0.0D, run.z);
        // A near-zero flat run would make normalize meaningless, so +X is used instead.
        this.axis = flat.lengthSqr() > 1.0E-6D ? flat.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
        // Rotating the axis 90 degrees about Y keeps the lateral direction horizontal and unit
        // length.
        this.lateral = new Vec3(-axis.z, 0.0D, axis.x);
        // Close targets still get a corridor at least 6 blocks long, so the streaks, veils and
        // gust have room to play.
        this.fieldLength = Math.max(6.0D, flat.length());
        this.groundY = targetBox.minY;

        // The wind enters 5 blocks behind the caster and leaves 10 past the field's end, a run of
        // fieldLength + 15.
        this.windFrom = feet.subtract(axis.scale(5.0D));
        this.windTo = feet.add(axis.scale(fieldLength + 10.0D));
        this.fieldMid = feet.add(axis.scale(fieldLength * 0.5D));
        // The gust rides 0.05 above the floor, starting a tenth of the field ahead of the caster
        // and ending 5 past the field.
        this.gustFrom = new Vec3(feet.x, groundY + 0.05D, feet.z).add(axis.scale(fieldLength * 0.10D));
        this.gustTo = new Vec3(feet.x, groundY + 0.05D, feet.z).add(axis.scale(fieldLength + 5.0D));
        this.settleEnd = Math.max(SETTLE_END, duration);
        // Examples: duration 58 gives 36; duration 50 gives 28; duration 30 gives min(36, 8) = 8,
        // raised to 18 so the gust never precedes the first batter.
        this.gustTick = Math.max(BATTER_FIRST, Math.min(GUST_TICK, duration - 22));
        this.gustEnd = gustTick + 8;
        // gustTick is at most 36, so settleEnd (at least 58) minus gustEnd is at least 14, which
        // keeps the curve divisions below safe.
        this.whiteoutEnd = Math.min(WHITEOUT_END, gustTick); // whiteout never outlasts the gust's start
        // The gust runs from 0.1L to L + 5 along the axis, so reaching the target at L takes 0.9L
        // / (0.9L + 5) of the path; for L = 10 that is 9 / 14, about 0.64.
        this.gustHit = (fieldLength * 0.90D) / ((fieldLength + 5.0D) - (fieldLength * 0.10D));

        for (int i = 0; i < STREAKS; i++) {
            Streak st = new Streak();
            // Lateral spread is ±(0.275 · fieldLength + 1.5) at full opening, so longer lines get
            // wider corridors.
            st.side = (rnd.nextDouble() - 0.5D) * (fieldLength * 0.55D + 3.0D);
            st.height = 0.45D + rnd.nextDouble() * 5.0D;
            st.phase = rnd.nextDouble() * 1.35D;
            st.speed = 0.085D + rnd.nextDouble() * 0.05D;
            st.len = 0.16D + rnd.nextDouble() * 0.12D;
            // Random sign and 40 to 100 percent of STREAK_BOW, so streaks arc both ways by up to
            // 1.5 blocks.
            st.bow = (rnd.nextBoolean() ? 1 : -1) * STREAK_BOW * (0.4D + rnd.nextDouble() * 0.6D);
            streaks.add(st);
        }
        for (int i = 0; i < VEILS; i++) {
            Veil v = new Veil();
            v.side = (rnd.nextDouble() - 0.5D) * (fieldLength * 0.5D);
            // Phases are evenly spaced, so the veils enter the corridor staggered instead of all
            // at once.
            v.phase = i / (double) VEILS;
            v.speed = VEIL_SPEED * (0.92D + rnd.nextDouble() * 0.16D);
            v.height = VEIL_HEIGHT * (0.9D + rnd.nextDouble() * 0.25D);
            veils.add(v);
        }
    }

    // ---- intensity curves ----

    private float storm(float t) {
        // The storm stays at full strength until gustEnd, then falls linearly to zero at
        // settleEnd; with 44 and 58, t = 51 gives 0.5.
        if (t <= gustEnd) return 1.0F;                 // full strength until the gust has passed
        return Math.max(0.0F, 1.0F - (t - gustEnd) / (float) (settleEnd - gustEnd));
    }

    private float opening(float t) {                   // streak corridor widens over the first ticks
        // Example: t = 0 gives 0.22, t = 7 gives 0.61, and from t = 14 on it is 1.0.
        return (float) (JET_PINCH + 0.78D * Math.min(1.0F, t / 14.0F));
    }

    private float lying(float t) {                     // snow rests on the line once the gust passes
        // The mirror of storm after the gust: zero up to gustEnd, rising to 1 at settleEnd and
        // clamped there.
        return Math.max(0.0F, Math.min(1.0F, (t - gustEnd) / (float) (settleEnd - gustEnd)));
    }

    // ---- streak geometry ----

    private Vec3 onStreak(Streak st, double u, float open) {
        // u = 0 is windFrom and u = 1 is windTo; the point is then pushed sideways by the opened
        // side offset plus sway and bow, and lifted by height plus bob.
        Vec3 p = windFrom.lerp(windTo, u);
        double sway = Math.sin(u * 5.4D + st.phase * 6.1D) * 0.55D;
        double bow = st.bow * Math.sin(u * Math.PI);            // streaks arc sideways, peaking mid-run
        double bob = Math.sin(u * 8.1D + st.phase * 4.7D) * 0.35D;
        // The 0.12 floor keeps streaks from dipping into the ground, measured from the target's
        // floor height.
        double y = Math.max(0.12D, st.height + bob);
        return p.add(lateral.scale(st.side * open + sway + bow)).add(0.0D, y, 0.0D);
    }

    /**
     * Draws one upright quad: the base edge a to b, and its top edge raised by h and shifted by
     * lean, shaded from the bottom colour and alpha to the top ones.
     */
    private static void sheetPanel(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 lean, float h,
                                   int colBottom, int colTop, float aBottom, float aTop) {
        Vec3 ta = a.add(lean).add(0.0D, h, 0.0D);
        Vec3 tb = b.add(lean).add(0.0D, h, 0.0D);
        FxGeometry.quadShaded(buffer, cam,
                a.x, a.y, a.z, colBottom, aBottom,
                b.x, b.y, b.z, colBottom, aBottom,
                tb.x, tb.y, tb.z, colTop, aTop,
                ta.x, ta.y, ta.z, colTop, aTop);
    }

    /**
     * Maps normalised 0..1 coordinates onto the target's box, so 0.5, 0.5, 0.5 is its centre.
     */
    private Vec3 boxPoint(double nx, double ny, double nz) {
        return new Vec3(targetBox.minX + nx * targetBox.getXsize(),
                targetBox.minY + ny * targetBox.getYsize(),
                targetBox.minZ + nz * targetBox.getZsize());
    }

    // ---- simulation ----

    @Override
    protected void onTick() {
        // One-time start on the first tick: opening wind sounds and a light shake.
        if (age == 1) {
            bodyShape();
            gatherSelf(0.5F);
            sound(windFrom, SoundEvents.ELYTRA_FLYING, 1.0F, 0.45F);
            sound(windFrom, SoundEvents.BREEZE_IDLE_AIR, 0.9F, 0.4F);
            sound(fieldMid, SoundEvents.POWDER_SNOW_STEP, 0.7F, 0.55F);
            traumaNear(0.06F, 30.0D);
        }
        // Wind-up: the caster keeps gathering, and the shake ramps from 0.010 to 0.018 by age 12.
        if (age <= WIND_END) {
            gatherSelf(0.35F);
            if (age % 4 == 0) {
                sound(fieldMid, SoundEvents.POWDER_SNOW_BREAK, 0.4F, 0.8F + rnd.nextFloat() * 0.3F);
            }
            traumaNear(0.010F + 0.008F * (age / (float) WIND_END), 30.0D);
        }
        // Whiteout window, empty when whiteoutEnd is 12 or less; it can never reach past the gust
        // start.
        if (age > WIND_END && age <= whiteoutEnd) {
            braceSelf(0.5F);
            pressTarget(0.55F);
            if (age == WIND_END + 1) {
                sound(fieldMid, SoundEvents.BREEZE_WHIRL, 0.95F, 0.45F);
                sound(fieldMid, SoundEvents.WEATHER_RAIN, 0.65F, 0.45F);
                sound(source, SoundEvents.PLAYER_HURT_FREEZE, 0.55F, 0.75F);
            }
            // A cowering strike every BATTER_EVERY ticks from BATTER_FIRST on, while the window
            // lasts.
            if (age >= BATTER_FIRST && (age - BATTER_FIRST) % BATTER_EVERY == 0) {
                strikeTarget(0.5F, React.COWER);
                sound(targetCenter, SoundEvents.SNOW_BREAK, 0.55F, 0.8F + rnd.nextFloat() * 0.3F);
                sound(targetCenter, SoundEvents.BREEZE_DEFLECT, 0.45F, 0.7F);
                traumaNear(0.10F, 26.0D);
            }
            if (age % 5 == 0) {
                sound(fieldMid.add(lateral.scale((rnd.nextDouble() - 0.5D) * 8.0D)),
                        SoundEvents.POWDER_SNOW_BREAK, 0.45F, 0.55F + rnd.nextFloat() * 0.35F);
            }
            if (age % 9 == 0) {
                sound(fieldMid, SoundEvents.BREEZE_IDLE_GROUND, 0.55F, 0.5F);
            }
        }
        // Launch sounds at the gust's start point; its visual travel is handled by the render
        // passes.
        if (age == gustTick) {
            sound(gustFrom, SoundEvents.WIND_CHARGE_BURST.value(), 1.0F, 0.45F);
            sound(gustFrom, SoundEvents.BREEZE_SHOOT, 1.0F, 0.4F);
            sound(gustFrom, SoundEvents.ELYTRA_FLYING, 0.9F, 0.35F);
        }
        // The impact tick is GUST_TRAVEL after launch, matching the moment gustProgress puts the
        // front at the target.
        if (age == gustTick + GUST_TRAVEL && !gustLanded) {
            gustLanded = true;
            strikeTarget(1.3F, React.FREEZE);
            traumaNear(0.65F, 34.0D);
            sound(targetCenter, SoundEvents.PLAYER_HURT_FREEZE, 1.0F, 0.55F);
            sound(targetCenter, SoundEvents.SNOW_BREAK, 1.0F, 0.45F);
            sound(targetCenter, SoundEvents.GLASS_PLACE, 0.85F, 0.6F);
            sound(targetCenter, SoundEvents.BREEZE_LAND, 0.8F, 0.5F);
            // Crystals are only created here, so before the impact the crystal pass draws nothing.
            for (int i = 0; i < CRYSTALS; i++) {
                growCrystal();
            }
            // MAX_GRAINS throws fill the list up to its cap, since no grain exists before the
            // impact.
            for (int i = 0; i < MAX_GRAINS; i++) {
                throwGrain();
            }
            for (int i = 0; i < 26; i++) { // frost burst off the iced body
                mote(onTargetBody(), axis.scale(0.22D + rnd.nextDouble() * 0.30D).add(jitter(0.10D)),
                        12 + rnd.nextInt(8), 0.06F, rnd.nextBoolean() ? WHITE : PALE_CYAN, RIME, 0.006F, 0.96F);
            }
            for (int i = 0; i < 6; i++) { // ground frost puffs
                puff(ground().add(jitter(0.9D)).add(0.0D, 0.2D, 0.0D),
                        axis.scale(0.09D).add(jitter(0.03D)), 24 + rnd.nextInt(10), 0.45F, 0.05F, LYING_SNOW, 0.28F);
            }
        }
        // Settling phase: sounds thin out as storm() falls.
        if (age > gustEnd) {
            if (age == gustEnd + 2) {
                sound(fieldMid, SoundEvents.SNOW_PLACE, 0.7F, 0.5F);
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.7F);
            }
            if (age % 6 == 0) {
                // Volume is 0.35 × storm + 0.12, so the settling crunches never go fully silent
                // before the effect ends.
                sound(ground().add(jitter(2.0D)), SoundEvents.SNOW_PLACE, 0.35F * storm(age) + 0.12F,
                        0.7F + rnd.nextFloat() * 0.4F);
            }
        }
        // Runs every tick in every phase; the storm curve alone thins the snow.
        emitSnow();
        advanceGrains();
    }

    private void emitSnow() {
        float s = storm(age);
        float open = opening(age);
        // Example: full storm gives 5 flakes per tick, half storm 3, and no storm still 2.
        int flakes = 2 + (int) (3.0F * s);
        Vec3 drive = axis.scale(0.26D);

        // flakes blown along randomly picked streaks
        for (int i = 0; i < flakes; i++) {
            Streak st = streaks.get(rnd.nextInt(streaks.size()));
            Vec3 at = onStreak(st, rnd.nextDouble(), open);
            // Flakes drift downwind at 0.4 to 1.2 times the drive, and sink faster and settle more
            // as the storm fades.
            mote(at, drive.scale(0.4D + s * 0.8D).add(0.0D, -0.02D - (1.0F - s) * 0.03D, 0.0D)
                    .add(jitter(0.03D)), 12, 0.05F, WHITE, PALE_CYAN, 0.004F + (1.0F - s) * 0.006F, 0.97F);
        }
        // lofted snow puffs, fading with the storm
        if (age % 3 == 0 && s > 0.05F) {
            Vec3 at = fieldMid
                    .add(lateral.scale((rnd.nextDouble() - 0.5D) * (fieldLength * 0.8D + 6.0D)))
                    .add(axis.scale((rnd.nextDouble() - 0.5D) * fieldLength))
                    .add(0.0D, 0.4D + rnd.nextDouble() * 3.0D, 0.0D);
            puff(at, axis.scale(0.13D * s).add(jitter(0.02D)), 22 + rnd.nextInt(8),
                    0.65F, 0.05F, LYING_SNOW, 0.20F * s);
        }
    }

    /**
     * Places one icicle on the target and aims it outward, partly up and toward the caster.
     */
    private void growCrystal() {
        Crystal c = new Crystal();
        c.nx = rnd.nextDouble();
        c.ny = 0.12D + rnd.nextDouble() * 0.8D;
        c.nz = rnd.nextDouble();
        // With a body shape the base is stored as an offset from the centre; otherwise off stays
        // null and the box coordinates are used.
        c.off = bodyShape() == null ? null : onTargetBody().subtract(targetCenter);
        // Dividing by the box size puts the offset on the same scale as nx − 0.5, so both branches
        // give comparable outward directions.
        double rx = (c.off == null ? c.nx - 0.5D : c.off.x / Math.max(1.0E-6D, targetBox.getXsize()));
        double rz = (c.off == null ? c.nz - 0.5D : c.off.z / Math.max(1.0E-6D, targetBox.getZsize()));
        Vec3 out = new Vec3(rx, 0.30D + rnd.nextDouble() * 0.35D, rz);
        // A near-zero outward vector falls back to straight up before the caster-facing bias is
        // applied.
        c.out = (out.lengthSqr() < 1.0E-4D ? new Vec3(0.0D, 1.0D, 0.0D) : out.normalize())
                .subtract(axis.scale(0.45D)).normalize(); // bias crystals to form facing the caster
        c.born = age;
        // Length scales with target height above 1.67 blocks; for a 1.8-tall target the factor is
        // 1.08.
        c.length = (float) ((0.45D + rnd.nextDouble() * 0.55D) * Math.max(1.0D, targetBox.getYsize() * 0.6D));
        c.width = 0.06F + rnd.nextFloat() * 0.06F;
        crystals.add(c);
    }

    private void throwGrain() {
        // Stops at the cap, so repeated calls cannot grow the list without bound.
        if (grains.size() >= MAX_GRAINS) return;
        Grain g = new Grain();
        // Spawns within a jitter radius of at least 0.6 around the target centre.
        g.pos = targetCenter.add(jitter(Math.max(0.6D, targetBox.getSize() * 0.5D)));
        g.prev = g.pos;
        // Mostly downwind at 0.42 to 0.76 per tick; the vertical part spans −0.035 to +0.065, so
        // most grains start rising.
        g.vel = axis.scale(0.42D + rnd.nextDouble() * 0.34D)
                .add(lateral.scale((rnd.nextDouble() - 0.5D) * 0.22D))
                .add(0.0D, (rnd.nextDouble() - 0.35D) * 0.10D, 0.0D);
        g.born = age;
        g.len = (float) (0.35D + rnd.nextDouble() * 0.45D);
        g.width = 0.05F + rnd.nextFloat() * 0.05F;
        grains.add(g);
    }

    /**
     * Integrates each grain with gravity 0.012 and drag 0.965 per tick, and removes it after
     * GRAIN_LIFE ticks.
     */
    private void advanceGrains() {
        Iterator<Grain> it = grains.iterator();
        while (it.hasNext()) {
            Grain g = it.next();
            // prev must be saved before moving, or renderGrains would have nothing to interpolate
            // from.
            g.prev = g.pos;
            g.vel = g.vel.add(0.0D, -0.012D, 0.0D).scale(0.965D);
            g.pos = g.pos.add(g.vel);
            // At the floor the grain is clamped to 0.12 above it and bounces with a quarter of its
            // vertical speed, losing 10 percent horizontally.
            if (g.pos.y < groundY + 0.12D) {
                g.pos = new Vec3(g.pos.x, groundY + 0.12D, g.pos.z);
                g.vel = new Vec3(g.vel.x * 0.9D, Math.abs(g.vel.y) * 0.25D, g.vel.z * 0.9D);
            }
            if (age - g.born >= GRAIN_LIFE) it.remove();
        }
    }

    // ---- rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Core pass order: ground fan first, then streaks, gust edge, grains and crystals on top.
        renderFrostFan(buffer, cam, t);
        renderStreaks(buffer, cam, camLeft, camUp, t);
        renderGustEdge(buffer, cam, camLeft, camUp, t);
        renderGrains(buffer, cam, t);
        renderCrystals(buffer, cam, t);
    }

    /** Wide fan of frost haze spreading from behind the caster down the line. */
    private void renderFrostFan(VertexConsumer buffer, Vec3 cam, float t) {
        // The fan reaches full length over 12 ticks and is skipped while barely revealed.
        float reveal = Math.min(1.0F, t / 12.0F);
        if (reveal <= 0.02F) return;
        // Adding 0.25 keeps the fan at a quarter of its alpha after the storm dies, so only fade
        // removes it.
        float s = FAN_ALPHA * Math.min(1.0F, storm(t) + 0.25F) * fade;
        if (s <= 0.01F) return;
        double y = groundY + 0.05D;
        double reach = (fieldLength + 6.0D) * reveal;   // extends past the target to the wind's exit
        // Root sits 4 blocks ahead of windFrom, one block behind the caster.
        Vec3 root = new Vec3(windFrom.x, y, windFrom.z).add(axis.scale(4.0D));
        for (int i = 0; i < FAN_SLICES; i++) { // fan widens and rises slice by slice
            double u0 = i / (double) FAN_SLICES;
            double u1 = (i + 1) / (double) FAN_SLICES;
            // Half-width grows from 0.7 at the root to 6.3 at the far end, scaled between 40 and
            // 100 percent by reveal.
            double h0 = (0.7D + 5.6D * u0) * (0.4D + 0.6D * reveal);
            double h1 = (0.7D + 5.6D * u1) * (0.4D + 0.6D * reveal);
            Vec3 c0 = root.add(axis.scale(reach * u0));
            Vec3 c1 = root.add(axis.scale(reach * u1));
            // Alpha falls toward the far end, to 55 percent at the tip.
            float a0 = s * (1.0F - (float) u0 * 0.45F);
            float a1 = s * (1.0F - (float) u1 * 0.45F);
            FxGeometry.ridgeSpan(buffer, cam, c0, c1, lateral.scale(h0), lateral.scale(h1),
                    new Vec3(0.0D, h0 * FAN_CREST, 0.0D), new Vec3(0.0D, h1 * FAN_CREST, 0.0D),
                    SNOW, PALE_CYAN, a0, a1);
        }
    }

    /** The corridor of streaks: short threads carried along by the wind. */
    private void renderStreaks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Streaks fade in over 3 ticks, then follow the storm and fade.
        float s = Math.min(1.0F, t / 3.0F) * storm(t) * fade;
        if (s <= 0.02F) return;
        float open = opening(t);
        Vec3[] pts = new Vec3[STREAK_POINTS];
        // the gust thins the corridor: every other streak winks out once it has passed
        float odd = Math.min(1.0F, Math.max(0.0F, 1.0F - (t - gustEnd) / 5.0F));
        for (int i = 0; i < streaks.size(); i++) {
            if (i % 2 == 1 && odd <= 0.02F) continue;
            Streak st = streaks.get(i);
            // The head cycles over −0.2 to 1.15 so streaks enter and leave off-run. Example: speed
            // 0.1, phase 0.5, t = 12 gives 1.7 mod 1.35 = 0.35, so head 0.15.
            double head = ((t * st.speed + st.phase) % 1.35D) - 0.2D;
            double u1 = Math.min(1.0D, head);
            double u0 = Math.max(0.0D, head - st.len);
            // Skips streaks fully off the run or clipped to under 0.02 of it.
            if (u1 <= 0.0D || u0 >= 1.0D || (u1 - u0) < 0.02D) continue;
            for (int k = 0; k < STREAK_POINTS; k++) {
                pts[k] = onStreak(st, u0 + (u1 - u0) * k / (STREAK_POINTS - 1), open);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.02F, 0.55F, PALE_CYAN, RIME, 0.0F,
                    0.78F * s * (i % 2 == 1 ? odd : 1.0F));
        }
    }

    // ---- rolling gust: a wall of blowing snow that travels down the line ----

    private float gustProgress(float since) {
        // Linear in time, reaching gustHit at GUST_TRAVEL and capped at 1, which is reached only
        // after the impact.
        return Math.min(1.0F, (float) (since / GUST_TRAVEL * gustHit));
    }

    private float gustAlpha(float since) {
        // Rises over 1.4 ticks, holds until GUST_TRAVEL, then falls to zero 4 ticks later, the
        // same point where the callers stop drawing.
        return Math.min(1.0F, since / 1.4F) * Math.max(0.0F, 1.0F - Math.max(0.0F, since - GUST_TRAVEL) / 4.0F) * fade;
    }

    /** A point on the gust front: spread sideways and bulging forward in the middle. */
    private Vec3 gustPoint(Vec3 line, int i) {
        // GUST_PANELS steps give GUST_PANELS + 1 points from u = −1 to +1.
        double u = -1.0D + 2.0D * i / GUST_PANELS;              // -1 left edge .. +1 right
        double half = Math.max(4.0D, fieldLength * 0.5D);
        double bow = Math.max(1.4D, fieldLength * 0.20D);
        // The parabola 1 − u² pushes the middle forward by bow while the ends stay on the line.
        return line.add(lateral.scale(u * half)).add(axis.scale((1.0D - u * u) * bow));
    }

    /** The gust's leading edge along the ground: a bright core line inside a wider pale glow. */
    private void renderGustEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn from the gust tick until 4 ticks after the impact.
        float since = t - gustTick;
        if (since < 0.0F || since > GUST_TRAVEL + 4.0F) return;
        float a = gustAlpha(since);
        if (a <= 0.02F) return;
        Vec3 line = gustFrom.lerp(gustTo, gustProgress(since));
        Vec3 prev = null;
        for (int i = 0; i <= GUST_PANELS; i++) {
            Vec3 at = gustPoint(line, i);
            if (prev != null) {
                // The same path is drawn twice: a narrow bright core and a wider faint glow, both
                // 0.12 above the ground.
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev.add(0.0D, 0.12D, 0.0D),
                        at.add(0.0D, 0.12D, 0.0D), 0.22F, WHITE, 0.85F * a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev.add(0.0D, 0.12D, 0.0D),
                        at.add(0.0D, 0.12D, 0.0D), 0.55F, PALE_CYAN, 0.30F * a);
            }
            prev = at;
        }
    }

    /** The wall of blowing snow itself: translucent, ground to {@link #GUST_HEIGHT}, leaning back. */
    private void renderGustBody(VertexConsumer fog, Vec3 cam, float t) {
        float since = t - gustTick;
        if (since < 0.0F || since > GUST_TRAVEL + 4.0F) return;
        float a = gustAlpha(since);
        if (a <= 0.02F) return;
        Vec3 line = gustFrom.lerp(gustTo, gustProgress(since));
        // A negative axis lean puts the wall's top behind its base.
        Vec3 lean = axis.scale(-1.9D); // top trails behind the advancing base
        Vec3 prev = null;
        for (int i = 0; i <= GUST_PANELS; i++) {
            Vec3 at = gustPoint(line, i);
            if (prev != null) {
                sheetPanel(fog, cam, prev, at, lean, GUST_HEIGHT, LYING_SNOW, VEIL_GREY, 0.70F * a, 0.30F * a);
            }
            prev = at;
        }
    }

    // ---- the storm before the gust: drifting sheets of snow ----

    /** Drifting sheets moving down the corridor while the storm lasts. */
    private void renderVeils(VertexConsumer fog, Vec3 cam, float t) {
        // Veils start at t = 10, just before the whiteout.
        if (t < 10.0F) return;
        float s = storm(t) * fade;
        if (s <= 0.02F) return;
        double halfWidth = fieldLength * 0.45D + 5.0D;
        Vec3 lean = axis.scale(-1.6D);
        for (Veil v : veils) {
            // p cycles over −0.12 to 1.13 and only 0..1 is drawn, so each veil pauses off-screen
            // between passes.
            double p = ((t * v.speed + v.phase) % 1.25D) - 0.12D; // cycles enter and exit the corridor
            if (p <= 0.0D || p >= 1.0D) continue;
            // Sine of p peaks at mid-run, so sheets appear and vanish softly at the ends.
            float edge = (float) Math.sin(Math.min(1.0D, p) * Math.PI); // fade in then out along its run
            float bottom = 0.70F * edge * s;
            float top = 0.45F * edge * s;
            if (bottom <= 0.01F) continue;
            // The corridor run is fieldLength + 13 from windFrom, ending 2 blocks short of windTo.
            Vec3 line = new Vec3(windFrom.x, groundY + 0.05D, windFrom.z)
                    .add(axis.scale((fieldLength + 13.0D) * p))
                    .add(lateral.scale(v.side));
            for (int i = 0; i < VEIL_PANELS; i++) { // panels span the corridor side to side
                Vec3 a = line.add(lateral.scale(-halfWidth + 2.0D * halfWidth * i / VEIL_PANELS));
                Vec3 b = line.add(lateral.scale(-halfWidth + 2.0D * halfWidth * (i + 1) / VEIL_PANELS));
                sheetPanel(fog, cam, a, b, lean, (float) v.height, LYING_SNOW, VEIL_GREY, bottom, top);
            }
        }
    }

    /** Low drift sheets blowing down the corridor during the storm. */
    private void renderDrifts(VertexConsumer fog, Vec3 cam, float t) {
        if (t < DRIFT_START || t > DRIFT_END) return;
        float s = storm(t) * fade;
        if (s <= 0.02F) return;
        double halfWidth = fieldLength * 0.4D + 4.0D;
        Vec3 lean = axis.scale(-0.7D);
        for (int d = 0; d < DRIFTS; d++) {
            // Three drifts, evenly staggered in phase and offset sideways by −0.18, 0 and +0.18 of
            // the field length.
            double p = ((t * DRIFT_SPEED + d / (double) DRIFTS) % 1.18D) - 0.09D;
            if (p <= 0.0D || p >= 1.0D) continue;
            float edge = (float) Math.sin(Math.min(1.0D, p) * Math.PI);
            float alpha = 0.50F * edge * s;
            if (alpha <= 0.01F) continue;
            Vec3 line = new Vec3(windFrom.x, groundY + 0.05D, windFrom.z)
                    .add(axis.scale((fieldLength + 13.0D) * p))
                    .add(lateral.scale((d - 1) * fieldLength * 0.18D));
            for (int i = 0; i < DRIFT_PANELS; i++) {
                Vec3 a = line.add(lateral.scale(-halfWidth + 2.0D * halfWidth * i / DRIFT_PANELS));
                Vec3 b = line.add(lateral.scale(-halfWidth + 2.0D * halfWidth * (i + 1) / DRIFT_PANELS));
                // Low sheets fade to a quarter of their alpha at the top edge.
                sheetPanel(fog, cam, a, b, lean, DRIFT_HEIGHT, LYING_SNOW, SNOW, alpha, alpha * 0.25F);
            }
        }
    }

    /** Hail grains: short ice chunks flung off the target, drawn as streaks along their motion. */
    private void renderGrains(VertexConsumer buffer, Vec3 cam, float t) {
        // t − age, clamped to 0..1, is the fraction between a grain's last two positions.
        float partial = Math.max(0.0F, Math.min(1.0F, t - age));
        for (Grain g : grains) {
            Vec3 at = g.prev.lerp(g.pos, partial);
            // A nearly still grain is aligned with the wind axis rather than normalising a zero
            // vector.
            Vec3 along = g.vel.lengthSqr() < 1.0E-6D ? axis : g.vel.normalize();
            // Fades linearly from 1 at birth to 0 after GRAIN_LIFE ticks.
            float k = 1.0F - (t - g.born) / (float) GRAIN_LIFE;
            if (k <= 0.0F) continue;
            FxGeometry.shard(buffer, cam,
                    at.subtract(along.scale(g.len * 0.5D)), at.add(along.scale(g.len * 0.5D)),
                    g.width, RIME, WHITE, 0.85F * k * fade);
        }
    }

    /** Rime icicles growing out of the body over a few ticks. */
    private void renderCrystals(VertexConsumer buffer, Vec3 cam, float t) {
        for (Crystal c : crystals) {
            // Each icicle grows to full length and width over 5 ticks from its birth.
            float grown = Math.min(1.0F, (t - c.born) / 5.0F);
            if (grown <= 0.0F) continue;
            // A body offset follows the target centre; the box fallback follows the box itself.
            Vec3 base = c.off == null ? boxPoint(c.nx, c.ny, c.nz) : targetCenter.add(c.off);
            Vec3 tip = base.add(c.out.scale(c.length * grown));
            FxGeometry.shard(buffer, cam, base, tip, c.width * grown, PALE_CYAN, WHITE, 0.8F * fade);
        }
    }

    /** Fog-layer passes: veils, drifts, the gust wall and the lying snow. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Fog pass order: veils and drifts first, then the gust wall and the lying snow.
        renderVeils(fog, cam, t);
        renderDrifts(fog, cam, t);
        renderGustBody(fog, cam, t);
        renderLyingSnow(fog, cam, t);
    }

    private void renderLyingSnow(VertexConsumer fog, Vec3 cam, float t) {
        // Nothing is drawn until the gust has passed, since lying() is zero before gustEnd.
        float grown = lying(t);
        if (grown <= 0.02F) return;
        Vec3 g = ground().add(0.0D, 0.045D, 0.0D);
        // Full radius is at least 1.6; for a box size of 1.0 it is 2.9, and it grows with lying().
        float radius = (float) Math.max(1.6D, targetBox.getSize() * 1.5D + 1.4D) * grown;
        FxGeometry.disc(fog, cam, g, UP, radius, 20, LYING_SNOW, WHITE, 0.62F * grown * fade, 0.18F * grown * fade);
        // Six lobes 60 degrees apart, offset by 0.4 radians, sit on a ring at 0.86 of the radius
        // and are pushed downwind by a quarter radius.
        for (int i = 0; i < 6; i++) { // snow lobes around the patch, pushed downwind
            double a = (Math.PI * 2.0D / 6.0D) * i + 0.4D;
            Vec3 lobe = MoveFxDraw.onFlatRing(g, radius * 0.86F, a).add(axis.scale(radius * 0.25D));
            FxGeometry.disc(fog, cam, lobe, UP, radius * 0.34F, 10, LYING_SNOW, WHITE, 0.50F * grown * fade, 0.0F);
        }
    }
}
