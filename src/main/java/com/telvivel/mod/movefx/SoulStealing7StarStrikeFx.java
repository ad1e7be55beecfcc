package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Soul-stealing seven-star strike. A dark ribbon runs over the ground from the caster to the target and
 * a pool opens under the target. Seven points light up in a star stood up around the body, seven cuts
 * cross the star through the body, the star locks and closes on the target, and finally the points are
 * drawn into one braid above the middle of the ribbon before it pulls back to the caster.
 */
final class SoulStealing7StarStrikeFx extends AbstractMoveFx {
    private static final int VIOLET = 0xFF8C3BFF;
    private static final int GLOW = 0xFFB98BFF;
    private static final int SPECTRAL = 0xFFC9F6FF;
    private static final int PALE = 0xFFEADFFF;
    private static final int BLACK = 0xFF07040C;
    private static final int MURK = 0xFF1A1026;
    private static final int NOMINAL = 31 + 30 + 31;
    private static final int SINK_END = 20;
    private static final int MARK_END = 42;
    private static final int STRIKE_FIRST = 43;
    private static final int STRIKE_LAST = 55;
    private static final float CONTACT_MIN = 0.46F;
    private static final float CONTACT_MAX = 0.62F;
    private static final int LOCK = 57; // the star locks
    private static final int CLOSE = 66; // the closing figure: the star shuts and the body hits the floor
    private static final int TAKE_END = 82; // points drawn into the braid, then released
    private static final int POINTS = 7; // the seven star points
    private static final int SKIP = 3; // step between the two points each cut line joins
    private static final double STAR_OF_BODY = 1.35;
    private static final double STAR_CLOSED = 0.42; // star radius fraction once fully shut
    private static final int RIBBON_STEPS = 16;
    private static final double RIBBON_WIDE = 0.55;
    private static final double RIBBON_LIFT = 0.035; // hugs the ground
    private static final int POOL_ARCS = 16; // the pool is drawn arc by arc
    private static final int POOL_BANDS = 2;
    private static final double POOL_OF_BODY = 1.55;
    private static final double FLOOR_LIFT = 0.04;
    private static final int PULL_POINTS = 10;
    private static final double BRAID_HEIGHT = 0.8; // braid height as a fraction of the victim's height
    private static final float WISP_DRAG = 0.97F;
    private static final int BED_EVERY = 17;
    private static final int CLICK_EVERY = 5;
    private static final int FLARE_TICKS = 8;
    /** One of the seven cut lines across the star. */
    private static final class Chord {
        int index;
        int from;
        int to;
        int cutAt;
        boolean cut;
        Vec3 entry;
        Vec3 exit;
    }

    private final Chord[] chords = new Chord[POINTS];
    /** Ground-hugging path from the caster to the target, resampled each tick. */
    private final Vec3[] ribbon = new Vec3[RIBBON_STEPS + 1];
    /** Pool surface heights per band and per arc. */
    private final double[][] poolY = new double[POOL_BANDS][POOL_ARCS];
    private final double[] rimY = new double[POOL_ARCS];
    private final int sinkEnd;
    private final int markEnd;
    private final int strikeFirst;
    private final int strikeGap;
    private final int lockTick;
    private final int closeTick;
    private final int takeEnd;
    private int lead;
    /** The ground reference the pool expands out from. */
    private Vec3 floor;
    private boolean floorHeld;
    /** The ground at the caster's feet. */
    private Vec3 home;
    private float reach;
    private float shut;
    private float lockFlash;
    private float takeOn;
    private int cutsMade;
    private boolean locked;
    private boolean closed;

    /** This tick's measured box: star and strike points follow a moving body. */
    private AABB victimNow;

    SoulStealing7StarStrikeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        contactMove();
        floor = groundAt(targetCenter.x, targetCenter.z);
        home = floor;
        // Timeline scaled by the actual duration; the cuts land inside the contact window with room
        // left for the close and the take before the end.
        sinkEnd = Math.max(3, beat(SINK_END));
        // The contact window is 46% to 62% of the duration. At 92 ticks this gives band0 =
        // ceil(42.32) = 43.
        int band0 = (int) Math.ceil(duration * CONTACT_MIN);
        // The upper bound is kept at least 6 ticks past band0, so seven cuts one tick apart always
        // fit. At 92 ticks it is floor(57.04) = 57.
        int band1 = Math.max(band0 + 6, (int) Math.floor(duration * CONTACT_MAX));
        // The first cut follows its scaled beat but is clamped into [band0, band1 - 6] and kept
        // two ticks past the sink. At 92 ticks it lands on 43.
        strikeFirst = Math.max(sinkEnd + 2, Math.min(Math.max(beat(STRIKE_FIRST), band0), band1 - 6));
        // The last cut falls at least 6 ticks after the first and never past band1. At 92 ticks it
        // is min(max(49, 55), 57) = 55.
        int last = Math.min(Math.max(strikeFirst + 6, beat(STRIKE_LAST)), band1);
        // Six gaps separate seven cuts. At 92 ticks the gap is round(12 / 6) = 2, so the cuts land
        // on 43, 45 … 55.
        strikeGap = Math.max(1, Math.round((last - strikeFirst) / 6.0F));
        // The marks must finish before the first cut so that markAct and strikeAct never share a
        // tick. At 92 ticks the mark phase ends on 42.
        markEnd = Math.min(Math.max(sinkEnd + 1, beat(MARK_END)), strikeFirst - 1);
        // The lock must come after the last cut, because strikeAct only runs while age <=
        // lockTick. A cut placed later would never fire.
        lockTick = Math.max(strikeFirst + strikeGap * 6 + 1, beat(LOCK));
        closeTick = Math.max(lockTick + 2, beat(CLOSE));
        // The take keeps at least 3 closing ticks for leaveAct, yet takes at least 4 ticks itself
        // even if that runs past the duration. At 92 ticks the timeline is 20/42/43-55/57/66/82.
        takeEnd = Math.max(closeTick + 4, Math.min(beat(TAKE_END), duration - 3));
        buildChords();
        // First read of the ground.
        sampleGround();
    }

    /**
     * This scales a tick given on the 92-tick nominal timeline to the real duration, never below
     * 1. At 46 ticks, beat(42) = 21.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0.0F ? 0.0F : k > 1.0F ? 1.0F : k;
    }

    private static float ease(float k) {
        return 1.0F - (1.0F - k) * (1.0F - k) * (1.0F - k);
    }

    /** Which hand leads, picked from a hash of the user's and the target's ids. */
    private int leadSide() {
        Entity user = userEntity();
        Entity target = targetEntity();
        // A null user or target counts as id 0, so the side stays stable for the same pair of
        // entities.
        long mix = (user != null ? user.getId() : 0L) * -7046029254386353131L
                + (target != null ? target.getId() : 0L) * 7146057691288625177L;
        // Bit 33 of the mixed product picks the side: 1 for one hand, -1 for the other.
        return ((mix >>> 33) & 1) == 0 ? 1 : -1;
    }

    /** Line i runs from point (3i) mod 7 to point (3i+3) mod 7 — the seven lines of the seven-pointed star. */
    private void buildChords() {
        for (int i = 0; i < POINTS; i++) {
            Chord c = new Chord();
            c.index = i;
            // Stepping by 3 around 7 points visits every point, because 3 and 7 share no factor.
            // The lines are 0-3, 3-6, 6-2, 2-5, 5-1, 1-4 and 4-0, so each point ends two lines.
            c.from = (i * SKIP) % POINTS;
            c.to = ((i + 1) * SKIP) % POINTS;
            // Cut ticks are fixed once in the constructor. A moving body changes where the cuts
            // land, not when.
            c.cutAt = strikeFirst + i * strikeGap;
            chords[i] = c;
        }
    }

    /** This tick's box: the posed target box unless missed, otherwise the plain target box. */
    private AABB measureVictim() {
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() {
        // Outside onTick, such as in the constructor before the first tick, the box is measured
        // fresh instead of cached.
        return victimNow != null ? victimNow : measureVictim();
    }

    private double victimWide() {
        AABB v = victim();
        // The floor of 0.2 keeps every width-scaled radius and particle above zero for a
        // degenerate box.
        return Math.max(0.2, Math.max(v.getXsize(), v.getZsize()));
    }

    private double victimTall() {
        return Math.max(0.2, victim().getYsize());
    }

    private double victimHalf() {
        return victimWide() * 0.5;
    }

    /** The point the star centres on — 55% up the body this tick. */
    private Vec3 core() {
        AABB v = victim();
        return new Vec3(v.getCenter().x, v.minY + v.getYsize() * 0.55, v.getCenter().z);
    }

    /** The effect's direction flattened onto the ground. */
    private Vec3 flat() {
        Vec3 d = new Vec3(dir.x, 0.0, dir.z);
        // This falls back to +X when the direction is nearly vertical, so the star plane and
        // ribbon side stay defined.
        return d.lengthSqr() > 1e-6 ? d.normalize() : new Vec3(1, 0, 0);
    }

    /**
     * Radius of the seven points around the body: wide while open, contracting as the star shuts
     * (fully shut leaves 42%).
     */
    private double starRadius() {
        double open = Math.max(victimWide(), victimTall()) * STAR_OF_BODY;
        // With shut = 0 the radius is full. With shut = 1 it is 1 - 0.58 = 0.42 of open, for
        // example 2.43 shrinking to 1.02 for a 1.8-tall body.
        return open * (1.0 - (1.0 - STAR_CLOSED) * shut);
    }

    /** Position of point i on the star, in the vertical plane across the effect's direction. */
    private Vec3 markAt(int i) {
        Vec3 f = flat();
        Vec3 right = new Vec3(-f.z, 0.0, f.x);
        // The angle starts at -90°, and sin(-90°) = -1 puts point 0 below the core. Each further
        // point adds 360/7 ≈ 51.4°.
        double angle = -Math.PI * 0.5 + i * (Math.PI * 2.0 / POINTS); // first point straight below
        double r = starRadius();
        return core().add(right.scale(Math.cos(angle) * r)).add(0.0, Math.sin(angle) * r, 0.0);
    }

    /** The body's side facing the source. */
    private Vec3 front() {
        return core().subtract(flat().scale(victimWide() * 0.6));
    }

    /** A point {@code angle}/{@code radius} out from the pool's centre, on the ground surface. */
    private Vec3 floorAt(double angle, double radius) {
        double x = floor.x + Math.cos(angle) * radius;
        double z = floor.z + Math.sin(angle) * radius;
        // This hands floor.y to surfaceUnder as the height to search from, so the pool follows
        // uneven ground point by point.
        return new Vec3(x, surfaceUnder(x, z, floor.y) + FLOOR_LIFT, z);
    }

    /** The pool's radius at tick t: widening during the sink, holding, then shrinking near the end. */
    private double poolRadius(float t) {
        double full = victimWide() * POOL_OF_BODY;
        if (t < sinkEnd) {
            // The pool grows with an ease-out curve over the sink phase. It reaches full size at
            // sinkEnd.
            return full * ease(clamp01(t / sinkEnd));
        }
        float left = duration - t;
        // The closing window is 12% of the duration, never under 5 ticks. At 92 ticks the pool
        // shrinks linearly over the last 11.04.
        float close = Math.max(5.0F, duration * 0.12F);
        return left < close ? full * clamp01(left / close) : full;
    }

    /** Sample the ground heights for the ribbon, the pool bands and the pool rim. */
    private void sampleGround() {
        // The ribbon runs from the ground under the caster to the ground under the target, following
        // the surface in between.
        Vec3 start = home;
        // This copies floor, so the ribbon end is a separate value from the pool centre.
        Vec3 end = new Vec3(floor.x, floor.y, floor.z);
        for (int i = 0; i <= RIBBON_STEPS; i++) {
            double u = i / (double) RIBBON_STEPS;
            double x = start.x + (end.x - start.x) * u;
            double z = start.z + (end.z - start.z) * u;
            // Each sample's height guess is interpolated between the caster's and the target's
            // ground, so surfaceUnder starts near the right level on a slope.
            ribbon[i] = new Vec3(x, surfaceUnder(x, z, start.y + (end.y - start.y) * u) + RIBBON_LIFT, z);
        }
        // The pool: band heights sampled arc by arc out to the current radius.
        double step = Math.PI * 2.0 / POOL_ARCS;
        double outer = poolRadius(age);
        for (int band = 0; band < POOL_BANDS; band++) {
            // Each band sits at the middle of its ring. With 2 bands the radii are 25% and 75% of
            // outer.
            double r = outer * (band + 0.5) / POOL_BANDS;
            for (int i = 0; i < POOL_ARCS; i++) {
                // Arcs are sampled at their midpoints, a half step in, while renderPool draws each
                // arc from i*step. Each height stands for its whole arc.
                poolY[band][i] = floorAt((i + 0.5) * step, r).y;
            }
        }
        // The rim heights at the current outer radius.
        for (int i = 0; i < POOL_ARCS; i++) {
            rimY[i] = floorAt((i + 0.5) * step, outer).y;
        }
    }

    /** The knot the star points are drawn into — above the middle of the ribbon. */
    private Vec3 braid() {
        // This always uses sample 8 of 16, the halfway point between the caster and the target.
        Vec3 mid = ribbon[RIBBON_STEPS / 2];
        return mid.add(0.0, victimTall() * BRAID_HEIGHT, 0.0);
    }

    @Override
    protected void onTick() {
        // The target may be moving: read this tick's box before anything else.
        victimNow = measureVictim();
        // Once floorHeld is set at the close, floor and home stop following the entities. The pool
        // and ribbon stay where the body fell.
        if (!floorHeld) {
            // Until the close, the pool follows the target's ground and home the caster's.
            floor = groundAt(targetCenter.x, targetCenter.z);
            home = casterGround();
        }
        // The ground is resampled every tick, so the ribbon and pool track both moves and radius
        // changes.
        sampleGround();
        if (age == 1) {
            openAct();
        }
        // The phase ranges are half-open at the lower end and back to back, so exactly one act
        // runs on each tick from 1 onward.
        if (age <= sinkEnd) {
            sinkAct(); // the ribbon and pool spread over the ground
        }
        if (age > sinkEnd && age <= markEnd) {
            markAct(); // the seven points light one by one
        }
        if (age > markEnd && age <= lockTick) {
            strikeAct(); // the seven cuts
        }
        if (age > lockTick && age <= closeTick) {
            figureAct(); // the star locks and shuts
        }
        if (age > closeTick && age <= takeEnd) {
            takeAct(); // the points drawn into the braid
        }
        if (age > takeEnd) {
            leaveAct(); // the ribbon pulls back
        }
        // The flash decays by 26% per tick. From 1.0 it falls below the 0.04 draw cutoff after
        // about 11 ticks.
        lockFlash *= 0.74F;
    }

    private void openAct() {
        lead = leadSide();
        Entity user = userEntity();
        if (user != null) {
            // Lead-hand punch gesture on the caster
            Entity target = targetEntity();
            RigGestures.punch(user.getId(), lead, duration, target != null ? target.getId() : -1);
        }
        sound(home, SoundEvents.SOUL_ESCAPE.value(), 0.85F, 0.52F);
        sound(home, SoundEvents.SCULK_CATALYST_BLOOM, 0.62F, 0.55F); // the ground giving way
        sound(floor, SoundEvents.WARDEN_HEARTBEAT, 0.7F, 0.55F);
        traumaNear(0.1F, 30.0);
    }

    private void sinkAct() {
        reach = ease(clamp01(age / (float) sinkEnd)); // the ribbon growing along the ground
        // At least one segment is shown, and the head index is clamped to the last sample, 16.
        int upto = Math.max(1, Math.round(RIBBON_STEPS * reach));
        Vec3 head = ribbon[Math.min(RIBBON_STEPS, upto)];
        // Wisps rising from the ribbon's head
        for (int i = 0; i < 3; i++) {
            mote(head.add(jitter(victimWide() * 0.14)).add(0.0, 0.05, 0.0),
                    new Vec3(0.0, 0.035 + rnd.nextDouble() * 0.04, 0.0).add(jitter(0.014)),
                    22 + rnd.nextInt(14), (float) (victimWide() * 0.05),
                    rnd.nextBoolean() ? SPECTRAL : PALE, VIOLET, 0.0F, WISP_DRAG);
        }
        // Murk puffs at the head
        if (age % 2 == 0) {
            puff(head.add(jitter(victimWide() * 0.18)).add(0.0, 0.08, 0.0),
                    new Vec3(0.0, 0.016, 0.0).add(jitter(0.01)), 26 + rnd.nextInt(12),
                    (float) (victimWide() * 0.18), 0.02F, MURK, 0.3F);
        }
        // Once the ribbon is mostly out, wisps rise from random spots in the pool
        if (reach > 0.75F) {
            double angle = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = floorAt(angle, Math.sqrt(rnd.nextDouble()) * poolRadius(age));
            mote(at, new Vec3(0.0, 0.04, 0.0).add(jitter(0.012)), 24 + rnd.nextInt(14),
                    (float) (victimWide() * 0.05), PALE, VIOLET, 0.0F, WISP_DRAG);
        }
        if (age % CLICK_EVERY == 0) {
            sound(head, SoundEvents.WARDEN_TENDRIL_CLICKS, 0.32F, 0.55F + rnd.nextFloat() * 0.22F);
        }
        traumaNear(0.03F * reach, 26.0);
    }

    private void markAct() {
        reach = 1.0F;
        // Pressure ramps from 0.2 to 0.45 across the mark phase. The divisor is kept at 1 or more
        // for a one-tick phase.
        pressTarget(0.2F + 0.25F * clamp01((age - sinkEnd) / (float) Math.max(1, markEnd - sinkEnd)));
        // Each point lights on its own tick
        for (int i = 0; i < POINTS; i++) {
            if (age == markTick(i)) {
                Vec3 at = markAt(i);
                // Pitch rises with the point index and is capped at 2.0.
                sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.42F, Math.min(2.0F, 0.8F + i * 0.11F));
                sound(at, SoundEvents.VEX_CHARGE, 0.26F, Math.min(2.0F, 0.62F + i * 0.06F));
                for (int k = 0; k < 6; k++) {
                    mote(at.add(jitter(victimWide() * 0.08)), jitter(0.025),
                            14 + rnd.nextInt(8), (float) (victimWide() * 0.045),
                            GLOW, SPECTRAL, 0.0F, WISP_DRAG);
                }
                traumaNear(0.04F, 24.0);
            }
        }
        // Wisps off the target's body
        if (!missed && age % 2 == 0) {
            mote(onTargetBody(), jitter(0.04).add(0.0, 0.02, 0.0), 14 + rnd.nextInt(8),
                    (float) (victimWide() * 0.04), VIOLET, GLOW, 0.0F, WISP_DRAG);
        }
        if (age % BED_EVERY == 0) {
            sound(core(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.42F, 0.55F);
        }
    }

    /** When point i lights, spread across the mark window. */
    private int markTick(int i) {
        int room = Math.max(1, markEnd - sinkEnd);
        // Ticks are spread evenly from sinkEnd+1 to sinkEnd+room. At 92 ticks, point 0 lights on
        // 21 and point 6 on 21 + 21 = 42, which is exactly markEnd.
        return sinkEnd + 1 + Math.round(i * (room - 1) / 6.0F);
    }

    private void strikeAct() {
        for (Chord c : chords) {
            // Together, the cut flag and the exact tick match ensure each chord is cut only once.
            if (!c.cut && age == c.cutAt) {
                cut(c);
            }
        }
        // After the seventh cut this stops raising pressure. The last cut relies on its own
        // CRUMPLE strike instead.
        if (cutsMade > 0 && cutsMade < POINTS) {
            // Pressure builds with each cut until the last
            pressTarget(0.35F + 0.4F * (cutsMade / (float) POINTS));
        }
    }

    /**
     * One cut: the line between two points is clipped to the body box, both wound edges burst, and the
     * seventh cut hits hardest.
     */
    private void cut(Chord c) {
        c.cut = true;
        cutsMade++;
        // The final cut is the seventh one counted, whichever chord it is.
        boolean last = cutsMade >= POINTS;
        Vec3 fromPos = markAt(c.from);
        Vec3 toPos = markAt(c.to);
        // Where the line enters and leaves the victim's current box
        AABB box = victim().inflate(0.02);
        Vec3 mid = fromPos.lerp(toPos, 0.5);
        // Clipping from each end gives the entry and exit faces. If the line misses the box, both
        // fall back to the line's midpoint.
        Vec3 in = box.clip(fromPos, toPos).orElse(mid);
        Vec3 out = box.clip(toPos, fromPos).orElse(mid);
        Vec3 origin = core();
        // Entry and exit are stored relative to the core, so the flares follow the body if it
        // moves after the cut.
        c.entry = in.subtract(origin);
        c.exit = out.subtract(origin);
        // Cuts on even and odd chords alternate between SNAP and SPIN reactions.
        strikeTarget(last ? 1.3F : 0.55F, last ? React.CRUMPLE : (c.index % 2 == 0 ? React.SNAP : React.SPIN));
        sound(in, SoundEvents.PLAYER_ATTACK_CRIT, last ? 1.0F : 0.62F, Math.min(2.0F, 0.9F + c.index * 0.09F));
        sound(out, SoundEvents.PHANTOM_BITE, last ? 0.85F : 0.45F, Math.min(2.0F, 0.72F + c.index * 0.07F));
        if (last) {
            sound(origin, SoundEvents.WARDEN_SONIC_BOOM, 0.8F, 0.58F);
        }
        traumaNear(last ? 0.55F : 0.16F, last ? 36.0 : 26.0);
        Vec3 run = out.subtract(in);
        // For a zero-length run, when entry equals exit, this falls back to the flat direction, so
        // the spray has an axis.
        Vec3 along = run.lengthSqr() > 1e-6 ? run.normalize() : flat();
        // Wisps spraying from both wound edges
        for (int k = 0; k < 9; k++) {
            mote(in.add(jitter(victimWide() * 0.06)), along.scale(-0.06).add(jitter(0.06)),
                    14 + rnd.nextInt(9), (float) (victimWide() * 0.05), SPECTRAL, VIOLET, 0.0F, WISP_DRAG);
            mote(out.add(jitter(victimWide() * 0.06)), along.scale(0.08).add(jitter(0.06)),
                    14 + rnd.nextInt(9), (float) (victimWide() * 0.05), GLOW, VIOLET, 0.0F, WISP_DRAG);
        }
        // Murk at the entry wound
        puff(in, along.scale(-0.02), 16 + rnd.nextInt(8), (float) (victimWide() * 0.13), 0.015F, MURK, 0.26F);
    }

    private void figureAct() {
        if (!locked) {
            locked = true;
            // The flash is set back to full here and again at the close, restarting its decay each
            // time.
            lockFlash = 1.0F;
            Vec3 c = core();
            sound(c, SoundEvents.WARDEN_SONIC_CHARGE, 0.78F, 0.52F);
            sound(c, SoundEvents.BEACON_DEACTIVATE, 0.65F, 0.55F);
            traumaNear(0.3F, 32.0);
        }
        // Over the figure phase, shut eases from 0 to 1 and stays at 1 afterwards. This keeps the
        // star drawn closed in the later phases.
        shut = ease(clamp01((age - lockTick) / (float) Math.max(1, closeTick - lockTick)));
        pressTarget(0.6F + 0.35F * shut);
        if (!missed && age % 2 == 1) {
            // Pale wisps drifting outward off the body
            Vec3 on = onTargetBody();
            mote(on, on.subtract(core()).scale(0.02).add(0.0, 0.03, 0.0),
                    16 + rnd.nextInt(8), (float) (victimWide() * 0.05), PALE, SPECTRAL, 0.0F, WISP_DRAG);
        }
        // The close fires only on the exact closeTick, and the closed flag stops it from firing
        // twice.
        if (age == closeTick && !closed) {
            closed = true;
            // The floor reference freezes here.
            floorHeld = true;
            lockFlash = 1.0F;
            Vec3 c = core();
            strikeTarget(1.6F, React.CRUMPLE);
            faceplantTarget(3.0F); // the star shuts and the body hits the floor flat
            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 0.95F, 0.5F);
            sound(c, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.8F, 0.5F);
            sound(c, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8F, 0.58F);
            traumaNear(0.85F, 40.0);
            // A burst of wisps outward and murk around the core
            for (int i = 0; i < 20; i++) {
                // A random direction is normalised. This assumes jitter rarely returns a zero
                // vector.
                Vec3 out = jitter(1.0).normalize();
                mote(c.add(out.scale(victimHalf() * 0.45)), out.scale(0.13 + rnd.nextDouble() * 0.1),
                        18 + rnd.nextInt(10), (float) (victimWide() * 0.055), PALE, SPECTRAL, 0.0F, WISP_DRAG);
            }
            for (int i = 0; i < 10; i++) {
                puff(c.add(jitter(victimWide() * 0.45)), jitter(0.05).add(0.0, 0.02, 0.0),
                        26 + rnd.nextInt(12), (float) (victimWide() * 0.26), 0.03F, MURK, 0.32F);
            }
        }
        traumaNear(0.05F + 0.1F * shut, 30.0);
    }

    private void takeAct() {
        takeOn = ease(clamp01((age - closeTick) / (float) Math.max(1, takeEnd - closeTick)));
        // Pressure eases from 0.7 down to 0.28 as the take finishes.
        pressTarget(0.7F * (1.0F - takeOn * 0.6F));
        Vec3 c = core();
        // Wisps pulled off the body toward the braid
        if (!missed && age % 2 == 0) {
            Vec3 on = onTargetBody();
            Vec3 go = braid().subtract(on).scale(0.06);
            mote(on, go.add(jitter(0.02)), 18 + rnd.nextInt(10), (float) (victimWide() * 0.05),
                    SPECTRAL, PALE, 0.0F, WISP_DRAG);
        }
        // Wisps rising at the caster's feet
        if (age % 2 == 1) {
            mote(home.add(jitter(victimWide() * 0.28)).add(0.0, 0.06, 0.0),
                    new Vec3(0.0, 0.045 + rnd.nextDouble() * 0.04, 0.0).add(jitter(0.012)),
                    22 + rnd.nextInt(12), (float) (victimWide() * 0.05), PALE, VIOLET, 0.0F, WISP_DRAG);
        }
        // Wisps drawn from the pool toward the braid
        if (age % 3 == 0) {
            double angle = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = floorAt(angle, Math.sqrt(rnd.nextDouble()) * poolRadius(age));
            mote(at, braid().subtract(at).scale(0.03), 20 + rnd.nextInt(12),
                    (float) (victimWide() * 0.045), VIOLET, GLOW, 0.0F, WISP_DRAG);
        }
        if (age % BED_EVERY == 0) {
            sound(c, SoundEvents.SOUL_ESCAPE.value(), 0.55F, 0.55F);
            sound(home, SoundEvents.ELDER_GUARDIAN_CURSE, 0.38F, 0.52F);
        }
    }

    private void leaveAct() {
        // The ribbon retracts toward the caster, shedding wisps at its head
        reach = Math.max(0.0F, 1.0F - (age - takeEnd) / (float) Math.max(3, duration - takeEnd));
        // The take fades by 15% per tick, so renderPull drops out after about 24 ticks below 0.02.
        takeOn *= 0.85F;
        if (age % 2 == 0) {
            Vec3 head = ribbon[Math.max(0, Math.min(RIBBON_STEPS, Math.round(RIBBON_STEPS * reach)))];
            mote(head.add(jitter(victimWide() * 0.12)), new Vec3(0.0, 0.03, 0.0).add(jitter(0.012)),
                    22 + rnd.nextInt(12), (float) (victimWide() * 0.04), SPECTRAL, VIOLET, 0.0F, WISP_DRAG);
        }
        if (age % BED_EVERY == 0) {
            sound(floor, SoundEvents.PHANTOM_AMBIENT, 0.3F, 0.55F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) {
            return;
        }
        renderPoolRim(buffer, cam);
        renderRibbonRim(buffer, cam, camLeft, camUp);
        renderMarks(buffer, cam, camLeft, camUp, t);
        renderChords(buffer, cam, camLeft, camUp, t);
        renderFlares(buffer, cam, t);
        renderLockFlash(buffer, cam, camLeft, camUp);
        renderPull(buffer, cam, camLeft, camUp, t);
    }

    /** The pool rim: arcs riding the sampled ground heights. */
    private void renderPoolRim(VertexConsumer buffer, Vec3 cam) {
        // Rings under 0.15 are skipped, both as the pool first opens and after it has shrunk away.
        double r = poolRadius(age);
        if (r < 0.15) {
            return;
        }
        double step = Math.PI * 2.0 / POOL_ARCS;
        for (int i = 0; i < POOL_ARCS; i++) {
            double a0 = i * step;
            FxGeometry.ringArc(buffer, cam, floor.x, rimY[i] + 0.01, floor.z,
                    (float) r, (float) (r * 0.08), a0, a0 + step, VIOLET, 0.55F * fade, 2);
        }
    }

    /** Glowing line along the ribbon. */
    private void renderRibbonRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (reach <= 0.02F) {
            return;
        }
        int upto = Math.max(1, Math.round(RIBBON_STEPS * reach));
        float w = (float) (victimWide() * 0.05);
        for (int i = 0; i < upto; i++) {
            // Alpha falls linearly from the caster end to the far end.
            float k = 1.0F - i / (float) RIBBON_STEPS; // brightest near the caster
            FxGeometry.segment(buffer, cam, camLeft, camUp, ribbon[i], ribbon[i + 1], w, VIOLET, 0.45F * k * fade);
        }
    }

    /** The seven points, each fading in once lit; until the first cut, a fine line toward the core. */
    private void renderMarks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Marks stay drawn for 4 ticks after the close, then vanish together with the chords.
        if (t > closeTick + 4) {
            return;
        }
        float w = (float) (victimWide() * 0.05);
        for (int i = 0; i < POINTS; i++) {
            if (t < markTick(i)) {
                continue;
            }
            // Each point fades in over 4 ticks. Once fully shut it dims to 45%.
            float on = clamp01((t - markTick(i)) / 4.0F) * (1.0F - shut * 0.55F);
            Vec3 at = markAt(i);
            float pulse = 0.65F + 0.35F * (float) Math.sin((t + i * 1.9) * 0.3);
            FxGeometry.spark(buffer, cam, camLeft, camUp,
                    at.x, at.y, at.z, w * 0.95F * on, SPECTRAL, PALE, 0.9F * on * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, w * 2.0F * on, w * 0.5F,
                    VIOLET, 0.65F * on * pulse * fade, 12);
            // The guide lines toward the core show only until the first cut.
            if (t < strikeFirst) {
                Vec3 run = core().subtract(at);
                if (!(run.lengthSqr() < 1e-6)) {
                    FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.add(run.scale(0.5 * on)),
                            w * 0.16F, VIOLET, 0.28F * on * fade);
                }
            }
        }
    }

    /** The cut lines, each drawn from its start point, shifting paler once the star locks. */
    private void renderChords(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t > closeTick + 4) {
            return;
        }
        float lockOn = clamp01((t - lockTick) / 3.0F);
        int rim = FxGeometry.lerpColor(VIOLET, PALE, lockOn);
        int hot = FxGeometry.lerpColor(SPECTRAL, PALE, lockOn);
        float w = (float) (victimWide() * 0.055);
        float alpha = (0.85F - 0.35F * shut) * fade;
        for (Chord c : chords) {
            if (!c.cut) {
                continue;
            }
            Vec3 a = markAt(c.from);
            Vec3 b = markAt(c.to);
            // The drawn line grows from the start point and reaches the end 2.5 ticks after the
            // cut. The spark rides its tip until then.
            float drawn = clamp01((t - c.cutAt) / 2.5F); // the line is drawn out over 2.5 ticks
            Vec3 end = a.lerp(b, drawn);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, end, w * 2.2F, rim, 0.35F * alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, end, w * 0.8F, hot, alpha);
            if (drawn < 1.0F) {
                FxGeometry.spark(buffer, cam, camLeft, camUp, end.x, end.y, end.z,
                        w * 2.0F, PALE, SPECTRAL, 0.95F * fade);
            }
        }
    }

    /** Rings flaring at the entry and exit of each cut for a few ticks. */
    private void renderFlares(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 origin = core();
        for (Chord c : chords) {
            if (!c.cut || c.entry == null) {
                continue;
            }
            float since = t - c.cutAt;
            // A flare lasts FLARE_TICKS, 8 ticks after its cut, and grows from 0.1 to 0.65 of the
            // body width as it fades.
            if (since < 0.0F || since > FLARE_TICKS) {
                continue;
            }
            float k = 1.0F - since / FLARE_TICKS;
            Vec3 in = origin.add(c.entry);
            Vec3 out = origin.add(c.exit);
            Vec3 axis = out.subtract(in);
            if (axis.lengthSqr() < 1e-6) {
                axis = flat();
            }
            float r = (float) (victimWide() * (0.1 + 0.55 * (1.0F - k)));
            FxGeometry.ringDir(buffer, cam, in.x, in.y, in.z, axis, r, (float) (victimWide() * 0.05),
                    GLOW, 0.7F * k * fade, 18);
            FxGeometry.ringDir(buffer, cam, out.x, out.y, out.z, axis, r * 1.15F, (float) (victimWide() * 0.05),
                    SPECTRAL, 0.55F * k * fade, 18);
        }
    }

    private void renderLockFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (lockFlash <= 0.04F) {
            return;
        }
        Vec3 c = core();
        // The ring expands from 0.5 to 3.1 body widths as the flash decays.
        float r = (float) (victimWide() * (0.5 + 2.6 * (1.0F - lockFlash)));
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r, (float) (victimWide() * 0.16),
                PALE, 0.85F * lockFlash * fade, 30);
        Vec3 clear = front();
        FxGeometry.spark(buffer, cam, camLeft, camUp, clear.x, clear.y, clear.z,
                (float) (victimWide() * 0.8 * lockFlash), PALE, SPECTRAL, 0.9F * lockFlash * fade);
    }

    /** The take: lines from every point into one braid, a thread down to the caster, a bead running along it. */
    private void renderPull(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (takeOn <= 0.02F) {
            return;
        }
        // Lines reach full brightness once takeOn passes about 0.71.
        float out = clamp01(takeOn * 1.4F);
        Vec3 c = core();
        Vec3 knot = braid();
        float w = (float) (victimWide() * 0.05);
        Vec3[] path = new Vec3[PULL_POINTS];
        // Seven lines of light home to the braid — each one bending out to its point before it is taken in
        for (int i = 0; i < POINTS; i++) {
            Vec3 mark = markAt(i);
            Vec3 away = mark.subtract(c); // out through the point, then the line home
            for (int k = 0; k < PULL_POINTS; k++) {
                double frac = k / (double) (PULL_POINTS - 1);
                // The path swings out from 35% to past the mark itself by frac ≈ 0.45, then is
                // eased toward the knot.
                Vec3 flung = c.add(away.scale(0.35 + 0.65 * Math.min(1.0, frac * 2.2)));
                path[k] = flung.lerp(knot, ease((float) frac)); // hurry toward the knot
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, w * 1.1F, w * 0.4F,
                    SPECTRAL, PALE, 0.7F * out * fade, 0.35F * out * fade);
        }
        // A thread from the braid down to the ribbon's start at the caster's feet
        int from = RIBBON_STEPS / 2;
        Vec3 prev = knot;
        for (int i = from; i >= 0; i--) {
            // Height shrinks linearly from the braid height at the middle sample to zero at the
            // caster's sample.
            Vec3 next = ribbon[i].add(0.0, victimTall() * BRAID_HEIGHT * (i / (double) Math.max(1, from)), 0.0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w * 1.4F, PALE, 0.65F * out * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w * 0.5F, SPECTRAL, 0.9F * out * fade);
            prev = next;
        }
        // One bead sliding down the thread toward the caster
        double bead = (t * 0.055) % 1.0;
        int at = (int) Math.round(from * (1.0 - bead));
        Vec3 on = ribbon[Math.max(0, Math.min(RIBBON_STEPS, at))]
                .add(0.0, victimTall() * BRAID_HEIGHT * (at / (double) Math.max(1, from)), 0.0);
        FxGeometry.spark(buffer, cam, camLeft, camUp, on.x, on.y, on.z, w * 2.0F, PALE, SPECTRAL, 0.95F * out * fade);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) {
            return;
        }
        renderRibbon(fog, cam);
        renderPool(fog, cam);
        renderChordCore(fog, cam, camLeft, camUp, t);
    }

    /** The dark ribbon on the ground, widening toward the target. */
    private void renderRibbon(VertexConsumer fog, Vec3 cam) {
        if (reach <= 0.02F) {
            return;
        }
        int upto = Math.max(1, Math.round(RIBBON_STEPS * reach));
        Vec3 f = flat();
        Vec3 side = new Vec3(-f.z, 0.0, f.x); // across the ribbon, along the ground
        for (int i = 0; i < upto; i++) {
            double u0 = i / (double) RIBBON_STEPS;
            double u1 = (i + 1) / (double) RIBBON_STEPS;
            // Half-width grows from 35% at the caster to 100% at the target, that is 0.55 of the
            // body width.
            double w0 = victimWide() * RIBBON_WIDE * (0.35 + 0.65 * u0);
            double w1 = victimWide() * RIBBON_WIDE * (0.35 + 0.65 * u1);
            Vec3 a = ribbon[i];
            Vec3 b = ribbon[i + 1];
            Vec3 al = a.subtract(side.scale(w0));
            Vec3 ar = a.add(side.scale(w0));
            Vec3 bl = b.subtract(side.scale(w1));
            Vec3 br = b.add(side.scale(w1));
            FxGeometry.quadFace(fog, cam, al.x, al.y, al.z, ar.x, ar.y, ar.z,
                    br.x, br.y, br.z, bl.x, bl.y, bl.z, BLACK, 0.8F * fade);
        }
    }

    /** The dark pool: concentric bands drawn arc by arc on the sampled ground heights. */
    private void renderPool(VertexConsumer fog, Vec3 cam) {
        double outer = poolRadius(age);
        if (outer < 0.15) {
            return;
        }
        double step = Math.PI * 2.0 / POOL_ARCS;
        double width = outer / POOL_BANDS;
        for (int band = 0; band < POOL_BANDS; band++) {
            double r = outer * (band + 0.5) / POOL_BANDS;
            // The inner band is darker, at 0.8 alpha, and the outer band is at 0.6.
            float alpha = (0.8F - 0.2F * band) * fade;
            for (int i = 0; i < POOL_ARCS; i++) {
                double a0 = i * step;
                // Arcs are drawn 10% wider than the band so that neighbouring bands overlap with
                // no gap.
                FxGeometry.ringArc(fog, cam, floor.x, poolY[band][i], floor.z,
                        (float) r, (float) (width * 1.1), a0, a0 + step, BLACK, alpha, 2);
            }
        }
    }

    /** Dark cores under the drawn cut lines. */
    private void renderChordCore(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t > closeTick + 4) {
            return;
        }
        float w = (float) (victimWide() * 0.055);
        float alpha = (0.7F - 0.3F * shut) * fade;
        for (Chord c : chords) {
            if (!c.cut) {
                continue;
            }
            Vec3 a = markAt(c.from);
            Vec3 b = markAt(c.to);
            // This uses the same 2.5-tick draw-out as renderChords, so the dark core stays under
            // the light line.
            Vec3 end = a.lerp(b, clamp01((t - c.cutAt) / 2.5F));
            FxGeometry.segment(fog, cam, camLeft, camUp, a, end, w * 1.5F, BLACK, alpha);
        }
    }
}
