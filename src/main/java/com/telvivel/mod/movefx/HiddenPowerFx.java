package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * HIDDEN POWER: power compresses itself into stone. It condenses out of the
 * user into a crystal hanging in front of them, which cuts its own facets in
 * a series of edits. The user is shoved back to take the throw, the crystal
 * fires as a short bright shaft, and where it lands it bursts into a radial
 * star, splinters fly off, and a bright bed on the ground fades.
 *
 * Lifecycle (nominal ticks): 0-12 condense out of the user into the forming
 * crystal; 12-26 facet edits on the solid crystal; 27 FIRE — the crystal flies,
 * trailing a bright shaft; 30 IMPACT — snap, splinters, flash, bright bed;
 * 31-44 the bright bed fades.
 */
final class HiddenPowerFx extends AbstractMoveFx {

    // ---- palette --------------------------------------------------------
    private static final int    WHITE = 0xFFFFFFFF;
    private static final int    CORE  = 0xFFFFF6FF;   // hot near-white core
    private static final int    GLASS = 0xFFD8E4F2;   // pale glass
    private static final int    UNLIT = 0xFF8C96A8;   // unlit facet shade
    private static final int    GRIT  = 0xFF5F564B;   // dark grit

    // ---- timing ---------------------------------------------------------
    private static final int NOMINAL    = 52;
    private static final int DRAW_END   = 12;   // slow compression in
    private static final int SHAPE_END  = 26;   // facet edits on the solid crystal
    private static final int FIRE       = 27;
    private static final int LAND       = 30;   // impact pop
    private static final int SPEND_END  = 44;   // bright bed fades

    // ---- geometry -------------------------------------------------------
    private static final int[]  CUT        = {5, 8, 4, 7, 6, 9};   // facets per shaping beat
    private static final double HOOP_YAW   = 0.05;                 // hoops whirl/phase (rad/tick)
    private static final double HOOP_TILT  = 0.03;

    // Sphere-band resolution for the crystal body.
    private static final int BAND_RINGS  = 3;
    private static final int BAND_SIDES  = 12;

    // Spear shaft: a low-poly cylinder.  Splinters fly at impact.
    private static final int    BORE_HOOPS  = 5;
    private static final int    SHAFT_SIDES = 12;
    private static final int    SPLINTERS   = 11;

    private static final class Splinter { Vec3 heading; float length; int born; }

    // Ground ring around the impact point.
    private static final int FLOOR_ARCS = 12;
    private static final double BED_LIFT = 0.04;             // bed height above the ground

    private static final double STAND_OFF      = 0.55;       // anvil distance ahead of the mouth (× reach)
    private static final double STONE_R = 0.22;             // crystal radius (× reach)
    private static final double LATENT_R = 1.15;            // latent shell around the user (× reach)
    private static final int    LATENT_PER_TICK = 3;

    private final List<Splinter> splinters = new ArrayList<>();   // flying splinters

    private Vec3[] floorRing;
    private double floorR;           // radius of the bright bed on the ground
    private Vec3 breakAt;            // where the crystal landed

    // reach measured once per tick (for the flight + spend baselines).
    private double reachNow;

    private final int    drawEnd;            // end of the condensation beat
    private final int    shapeEnd;           // final facet edit
    private final int    fireTick;
    private final int    landTick;
    private final int    spendEnd;
    private final int recutEvery;

    private float   gather;            // ball swell 0..1 (drawn during approach)
    private float   stone;             // crystal solidify 0..1 (reset at impact)
    private float   flash;             // impact-frame flicker 0..1
    private int     cuts = -1;         // completed facet-edit beats (-1 = still a ball)
    private boolean woke;              // opening sounds played
    private boolean shoved;            // user thrust back to take the throw
    private boolean fired;
    private boolean landed;

    HiddenPowerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Every beat is derived from the nominal timeline and forced to come
        // after the previous one, so no beat is skipped at short durations.
        drawEnd  = Math.max(2, beat(DRAW_END));
        // Each beat is clamped to land after the one before it. For a 26-tick life: drawEnd 6,
        // shapeEnd 13, fireTick 14 (13.5 rounds up), landTick 16 (15 is pushed to fireTick + 2)
        // and spendEnd 22.
        shapeEnd = Math.max(drawEnd + 3, beat(SHAPE_END));
        fireTick = Math.max(shapeEnd + 1, beat(FIRE));
        landTick = Math.max(fireTick + 2, beat(LAND));
        spendEnd = Math.max(landTick + 4, beat(SPEND_END));
        // This is the spacing between facet edits, never below 2 ticks. For a 26-tick life,
        // beat(3) rounds 1.5 up to 2.
        recutEvery = Math.max(2, beat(3));
    }

    // Beat anchors are proportional
    // to the nominal timeline, so a longer/shorter lifetime stretches or
    // compresses the
    // whole move evenly.
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    // ---- measures -------------------------------------------------------
    /** Largest dimension of the user's posed box — the scale for the crystal and its flight. */
    private double measureReach() {
        AABB posed = posedUserBox();
        // With no posed user box, half the target's height is used as the scale instead, so the
        // crystal still gets a size.
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }
    /**
     * This reuses the reach cached at the start of the tick. It only re-measures when nothing
     * positive is cached, such as before the first tick or when the box has zero size.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    /** User's body centre (the condensation point). */
    private Vec3 userCentre() {
        AABB posed = posedUserBox();
        return posed != null ? posed.getCenter() : source;
    }

    /** Where the crystal hangs: in front of the mouth by `STAND_OFF` × the user's reach. */
    private Vec3 anvil() { return mouth().add(dir.scale(reach() * STAND_OFF)); }

    /** Half the target's width — splinters, shockwave and the floor bed scale to it. */
    private double victimHalf() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private Vec3 broke() { return breakAt != null ? breakAt : impactPoint; }

    @Override
    protected void onTick() {
        // The reach is measured first so every act and render helper in this tick shares one
        // value.
        reachNow = measureReach();
        // Each flash decays by 16% per tick, so a full flash of 1 falls to about 0.42 after five
        // ticks.
        flash *= 0.84F;
        if (age <= drawEnd)     drawAct();           // gravity condenses out, crystal forms
        if (age > drawEnd && age <= shapeEnd) shapeAct();
        // The shove fires on one exact tick, four before the throw, and is clamped to at least 1.
        // The flag keeps it to a single shove.
        if (age == Math.max(1, fireTick - 4) && !shoved) { shoved = true; thrustSelf(0F); }
        // These checks use >= with a latch, so the fire and landing steps still run once even if
        // the exact tick is passed over.
        if (age >= fireTick && !fired)   fireAct();
        if (age >= landTick && !landed)  landAct();
        // The spend act starts only after the landing tick, so it never runs in the same tick as
        // landAct.
        if (age > landTick && age <= spendEnd) spendAct();
    }

    /** 0-12 — motes condense out of the user into the crystal forming in mid-air. */
    private void drawAct() {
        // The swell grows linearly and reaches 1 at drawEnd. The divisor is clamped so it can
        // never be zero.
        gather = Math.min(1F, gather + 1F / Math.max(1, drawEnd));
        if (!woke) {
            woke = true;
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.45F, 0.62F);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35F, 0.7F);
        }
        Vec3 home = anvil();
        Vec3 centre = userCentre();
        double r = reach() * LATENT_R;
        for (int i = 0; i < LATENT_PER_TICK; i++) {
            Vec3 out = jitter(1.0);
            // A near-zero random vector cannot be normalized, so it falls back to the aim
            // direction.
            out = out.lengthSqr() > 1e-6 ? out.normalize() : dir;
            // Motes spawn on a shell between 0.75 and 1.2 times the latent radius around the
            // user's centre.
            Vec3 at = centre.add(out.scale(r * (0.75 + rnd.nextDouble() * 0.45)));
            Vec3 in = home.subtract(at);
            // When the mote already sits on the anvil there is no direction to fall, so it gets
            // only the small upward drift.
            Vec3 fall = in.lengthSqr() > 1e-6
                    ? in.normalize().scale(0.10 + rnd.nextDouble() * 0.05) : Vec3.ZERO;
            mote(at, fall.add(0, 0.012, 0), 11 + rnd.nextInt(5),
                    0.05F * scale, GLASS, WHITE, -0.0015F, 0.96F);
        }
        if (age % 3 == 0) {
            sound(anvil(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22F, 0.85F + rnd.nextFloat() * 0.3F);
        }
    }

    /** 12-26 — the crystal is edited live: the facet count changes each beat,
     * a flash and a spray of motes signal each edit. */
    private void shapeAct() {
        gather = 1F;
        // The crystal reaches full solidity by shapeEnd, spread over the length of the shaping
        // window.
        stone  = Math.min(1F, stone + 1F / Math.max(1, shapeEnd - drawEnd));

        // The edit index is clamped to the last entry of CUT, so a long shaping window simply
        // holds the final facet count.
        int step = Math.min(CUT.length - 1, (age - drawEnd) / recutEvery);
        // cuts starts at -1, so the first shaping tick always counts as an edit and triggers its
        // flash and sound.
        if (step != cuts) {
            cuts = step;
            flash = 0.75F;
            // The chime pitch rises by 0.09 with each edit step.
            sound(anvil(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35F, 1.05F + step * 0.09F);
            sound(anvil(), SoundEvents.GLASS_PLACE,        0.28F, 1.25F);
            Vec3 at = anvil();
            double r = reach() * STONE_R;
            for (int i = 0; i < 6; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(at.add(out.scale(r)), out.scale(0.05 + rnd.nextDouble() * 0.04),
                        9 + rnd.nextInt(5), 0.045F * scale, WHITE, GLASS, 0F, 0.93F);
            }
        }
    }

    /** 27 — FIRE: the crystal flies at the victim, hot white motes streaming
     * forward from it. */
    private void fireAct() {
        fired = true;
        flash = 1F;

        sound(anvil(), SoundEvents.WIND_CHARGE_THROW, 0.80F, 0.85F);
        sound(anvil(), SoundEvents.WARDEN_SONIC_CHARGE, 0.55F, 1.15F);

        Vec3 at = anvil();
        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(at.add(out.scale(reach() * STONE_R * 0.8)),
                    dir.scale(0.16 + rnd.nextDouble() * 0.10).add(out.scale(0.03)),
                    10 + rnd.nextInt(6), 0.05F * scale, WHITE, CORE, 0F, 0.95F);
        }
    }

    /** 30 — IMPACT: a crack where the crystal meets the target, splinters fly
     * off, dust spreads and the bright bed is laid on the ground. */
    private void landAct() {
        landed = true;
        // The landing spot is frozen here so splinters, shockwave and bed stay put even if
        // impactPoint moves afterwards.
        breakAt = impactPoint;
        flash = 1F;
        // Setting stone to zero hides the solid crystal and its dark shade from this tick on.
        stone = 0F;
        strikeTarget(1F, React.SNAP);
        traumaNear(0.3F, 26);           // stone coming home shakes what it hits

        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.70F, 1.30F);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 0.80F, 0.95F);
        sound(impactPoint, SoundEvents.GLASS_BREAK,     0.50F, 1.40F);

        // Splinters of the broken crystal.
        for (int i = 0; i < SPLINTERS; i++) {
            Splinter s = new Splinter();
            // The forward bias along dir tilts the splinter spray ahead of the throw.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).add(dir.scale(0.3));
            s.heading = out.lengthSqr() > 1e-6 ? out.normalize() : dir;
            // Each splinter is 0.45 to 1.0 times half the victim's width long.
            s.length  = (float) (victimHalf() * (0.45 + rnd.nextDouble() * 0.55));
            s.born    = age;
            splinters.add(s);
        }
        // Crit sparks on the body + slower pale grit.
        for (int i = 0; i < 18; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6));
            out = out.lengthSqr() > 1e-6 ? out.normalize() : dir;
            mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.22).add(0, 0.10, 0),
                    14 + rnd.nextInt(10), 0.055F * scale, WHITE, GLASS, 0F, 0.95F);
        }
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5));
            out = out.lengthSqr() > 1e-6 ? out.normalize() : dir;
            mote(onTargetBody(), out.scale(0.09 + rnd.nextDouble() * 0.14).add(0, 0.14, 0),
                    26 + rnd.nextInt(16), 0.05F * scale, UNLIT, GLASS, 0.014F, 0.95F);
        }
        // Stone dust around the impact — spreads into a dissolving cloud.
        for (int i = 0; i < 10; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            puff(impactPoint.add(jitter(victimHalf() * 0.5)),
                    out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.03, 0),
                    22 + rnd.nextInt(12), 0.34F, 0.05F, GRIT, 0.30F, 0.0014F, 0.94F);
        }

        // The floor ring must be placed after breakAt is set, because broke() supplies its centre.
        placeFloorRing();
    }

    /** 31-44 — the bright bed fades; occasional motes and chimes. */
    private void spendAct() {
        if (age % 3 == 0) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(onTargetBody(), out.scale(0.03).add(0, 0.03, 0),
                    16 + rnd.nextInt(8), 0.04F * scale, UNLIT, GLASS, 0.006F, 0.96F);
        }
        if (age % 6 == 0) {
            sound(impactPoint, SoundEvents.AMETHYST_BLOCK_CHIME, 0.18F, 0.7F + rnd.nextFloat() * 0.25F);
        }
    }

    private void placeFloorRing() {
        // The bed radius is the larger of 1.5 × the victim's half-width and 0.45 × the reach. For
        // example, a half-width of 0.3 and a reach of 1.8 give max(0.45, 0.81) = 0.81.
        floorR = Math.max(victimHalf() * 1.5, reach() * 0.45);
        floorRing = new Vec3[FLOOR_ARCS];
        for (int i = 0; i < FLOOR_ARCS; i++) {
            // The ground is sampled at each arc's midpoint angle, and that height is used for the
            // whole arc.
            double a = Math.PI * 2 / FLOOR_ARCS * (i + 0.5);
            double x = broke().x + Math.cos(a) * floorR;
            double z = broke().z + Math.sin(a) * floorR;
            floorRing[i]   = groundAt(x, z);
        }
    }

    // ---- render helpers -------------------------------------------------
    /** Hoop count for the current facet-edit beat. */
    private int facets() { return CUT[Math.max(0, Math.min(CUT.length - 1, cuts))]; }

    /** Orientation of one phased radial hoop at time t. */
    private Vec3 hoopAxis(int i, int count, float t) {
        // The yaws are spread over half a turn, since a hoop and its flipped axis trace the same
        // ring. The tilt steps from near zero up to π/2 across the hoops, and both angles drift
        // with t.
        double yaw  = Math.PI * i / count + t * HOOP_YAW;
        double tilt = (Math.PI / 2) * (i + 1) / count - t * HOOP_TILT;
        Vec3 axis = aroundAim(yaw).scale(Math.cos(tilt)).add(dir.scale(Math.sin(tilt)));
        // If the axis degenerates, it falls back to the aim direction so ringDir always gets a
        // unit axis.
        return axis.lengthSqr() > 1e-6 ? axis.normalize() : dir;
    }

    /** 0..1 flight progress of the thrown crystal (0 before FIRE, 1 at LAND). */
    private float flight(float t) {
        if (t <= fireTick) return 0F;
        // The gap is clamped to at least 1 tick so the division is safe. The result reaches 1
        // exactly at landTick.
        return Math.min(1F, (t - fireTick) / Math.max(1, landTick - fireTick));
    }

    /** Everything is sharp low-poly geometry. */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) return;
        drawGather(buffer, cam, camLeft, camUp, t);
        drawStone(buffer, cam, camLeft, camUp, t);
        drawLance(buffer, cam, camLeft, camUp, t);
        drawBreak(buffer, cam, camLeft, camUp, t);
    }

    /** Condensation: a mist sphere and a faint ring around the forming crystal. */
    private void drawGather(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The mist is dropped as soon as the crystal is thrown.
        if (gather <= 0.03F || fired) return;

        Vec3 at = anvil();
        float r = (float) (reach() * STONE_R) * gather;

        // Large pale mist sphere.
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.7F, GLASS, UNLIT,
                0.26F * gather * fade, 12);
        // One faint ring around the aim axis.
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 2.0F, r * 0.22F, GLASS,
                0.30F * gather * fade, 18);
    }

    /** The solid crystal: a sphere band, phased facet hoops and a glint star.
     * Flashes brighten the hoops and star. */
    private void drawStone(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (stone <= 0.03F || dying) return;
        Vec3 at = anvil();
        float r = (float) (reach() * STONE_R) * stone;
        int n = facets();

        // Stone volume: gradient sphere band.
        FxGeometry.sphereBand(buffer, cam, at, dir, r * 0.86F,
                -1.45F, 1.45F, BAND_RINGS, BAND_SIDES,
                UNLIT, GLASS, 0.22F * stone * fade, 0.40F * stone * fade);

        // Single-colour hoops, one per facet.
        for (int i = 0; i < n; i++) {
            Vec3 axis = hoopAxis(i, n, t);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * 1.04F, r * 0.11F, WHITE,
                    (0.34F + flash * 0.34F) * stone * fade, 16);
        }

        // Rotating glint.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * (1.1F + flash * 0.7F), r * (0.24F), 4, CORE, WHITE,
                (0.24F + flash * 0.30F) * stone * fade, t * 0.16F);
    }

    /** The thrown crystal: a short bright shaft travelling to the impact point. */
    private void drawLance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = flight(t);
        // The shaft lingers for six ticks past landing while dim takes it from full to zero.
        if (k <= 0F || t > landTick + 6) return;
        Vec3 from = anvil();
        // After landing the shaft aims at the frozen landing spot, not the live impact point.
        Vec3 at = landed ? broke() : impactPoint;
        // Linear travel toward the impact.
        Vec3 head = from.add(at.subtract(from).scale(k));
        // Short trailing spear shaft: tail stays close to the head.
        double tail = Math.max(0, k - 0.55) / 0.45;
        Vec3 back = from.add(at.subtract(from).scale(tail));
        float r = (float) (reach() * STONE_R * 0.52);
        // Before arrival dim is 1. After arrival it drops linearly to 0 over six ticks.
        float dim = k >= 1F ? Math.max(0F, 1F - (t - landTick) / 6F) : 1F;
        // Shaft.
        FxGeometry.cylinder(buffer, cam, back, head, r * 0.55F, r, SHAFT_SIDES, GLASS, WHITE,
                0.30F * dim * fade, 0.55F * dim * fade);
        // Hot inner core + head disc + five hoops along the shaft.
        FxGeometry.cylinder(buffer, cam, back, head, r * 0.20F, r * 0.42F, SHAFT_SIDES, WHITE, CORE,
                0.60F * dim * fade, 0.90F * dim * fade);
        FxGeometry.disc(buffer, cam, head, dir, r * 1.10F, SHAFT_SIDES, CORE, WHITE, 0.70F * dim * fade, 0F);
        for (int i = 0; i < BORE_HOOPS; i++) {
            // The hoops sit at the centres of five equal slices of the shaft, at 0.1, 0.3, 0.5,
            // 0.7 and 0.9. They widen slightly toward the head.
            double s = (i + 0.5) / (double) BORE_HOOPS;
            Vec3 on = back.add(head.subtract(back).scale(s));
            FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, dir,
                    r * (1.15F + 0.25F * (float) s), r * 0.16F, WHITE,
                    0.32F * dim * fade, 14);
        }
    }

    /** After impact: the on-body shockwave, the departing splinters, and the
     * dissolving bright ground bed. */
    private void drawBreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!landed) return;
        Vec3 at = broke();
        double half = victimHalf();
        // since runs from 0 at landing to 1 at spendEnd. The divisor is clamped so it is never
        // zero.
        float since = (t - landTick) / Math.max(1, spendEnd - landTick);
        float live = Math.max(0F, 1F - since);

        // Shockwave: expanding cone + starburst.
        if (live > 0.03F) {
            // The shock radius grows from 0.8 to 3.4 times the victim's half-width as live falls
            // from 1 to 0.
            float shock = (float) (half * (0.80 + (1F - live) * 2.6));
            FxGeometry.cylinder(buffer, cam, at, at.subtract(dir.scale(half * 1.4)),
                    (float) (half * 0.10), shock, 12, WHITE, GLASS,
                    0.50F * live * fade, 0F);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) half * (0.60F + (1F - live) * 0.9F), (float) half * 0.14F, 6,
                    WHITE, CORE, 0.30F * live * fade, t * 0.12F);
            // Departing splinters along their flight lines.
            for (Splinter s : splinters) {
                // Each splinter advances over the same spend window and stops at full run.
                float run = Math.min(1F, (t - s.born) / Math.max(1, spendEnd - landTick));
                Vec3 base = at.add(s.heading.scale(s.length * run * 0.55));
                Vec3 tip = base.add(s.heading.scale(s.length * (0.35F + run * 0.45F)));
                FxGeometry.shard(buffer, cam, base, tip, (float) half * 0.09F * live,
                        UNLIT, WHITE, 0.62F * live * fade);
            }
        }

        // The bright bed on the victim's ground — dissolves over spend.
        if (floorRing != null && !dying) {
            // The bed fades more slowly than live and still has 0.2 of its strength left at
            // spendEnd.
            float bed = Math.max(0F, 1F - since * 0.80F);
            for (int i = 0; i < FLOOR_ARCS; i++) {
                double a0 = Math.PI * 2 / FLOOR_ARCS * i, a1 = a0 + Math.PI * 2 / FLOOR_ARCS;
                FxGeometry.ringArc(buffer, cam, at.x, floorRing[i].y + BED_LIFT, at.z, (float) floorR,
                        (float) (floorR * 0.26), a0, a1, GLASS, 0.36F * bed * fade, 2);
            }
        }
    }

    /** A faint inner shade of the crystal at the throw position, drawn in the
     * dark sub-stream. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark shade follows the solid crystal and is skipped once stone is zeroed at impact.
        if (stone <= 0.05F || fade <= 0.03F || dying) return;
        Vec3 at = anvil();
        float r = (float) (reach() * STONE_R) * stone;
        // Translucent body — keeps the crystal's volume.
        FxGeometry.sphereBand(fog, cam, at, dir, r * 0.58F, -1.2F, 1.2F, 2, 10,
                GRIT, UNLIT, 0.26F * stone * fade, 0.14F * stone * fade);
    }
}
