/*
 * Plays a timed lava eruption from a vent just behind the source toward the target. onTick
 * compares age with three tick boundaries fixed in the constructor to pick one of four phases. In
 * order, the column swells, then bends and lobs gouts, then sinks while the heaviest gout is in
 * flight, then gutters into smoke. In every phase it also moves airborne gouts and expires pools
 * and links older than 44 ticks, so gouts thrown during the fall keep flying into later phases.
 * Landings go through land, which adds a pool, may link it to a nearby one, and calls
 * strikeTarget; renderCore draws only from rise, bend, seam, heavyGlow and the three lists.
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

final class EruptionFx extends AbstractMoveFx {
    private static final int WHITE_HOT = 0xFFFFF4D6;
    private static final int YELLOW = 0xFFFFC53A;
    private static final int ORANGE = 0xFFFF7118;
    private static final int DEEP = 0xFFE22F09;
    private static final int RIM = 0xFF8C1604;
    private static final int SMOKE = 0xFF2A241E;

    private static final float SWELL_END_F = 0.258F;
    private static final float FALL_END_F = 0.645F;
    private static final float HEAVY_END_F = 0.774F;

    /**
     * Column height at full rise, and the mesh resolution renderColumn uses: segments along the
     * column, sides around it, and flame licks spaced up it.
     */
    private static final double COLUMN_HEIGHT = 20.0;
    private static final int COLUMN_SEGS = 8;
    private static final int COLUMN_SIDES = 10;
    private static final int COLUMN_LICKS = 10;

    /**
     * The vent sits 0.55 behind the source along dir and 0.45 above it; vent() derives it from
     * source and dir on every call instead of storing it.
     */
    private static final double VENT_BACK = 0.55;
    private static final double VENT_LIFT = 0.45;

    private static final int SEAM_BLADES = 5;
    private static final double SEAM_HALF = 0.75;

    private static final int STRAND_POINTS = 24;
    private static final double STRAND_TURNS = 3.2;

    /**
     * throwGout drops normal gouts once 12 are airborne, and pools and links are each capped at 8.
     * Gravity of 0.045 per tick is subtracted from vertical velocity.
     */
    private static final int GOUTS_PER_TICK = 1;
    private static final int MAX_GOUTS = 12;
    private static final int MAX_POOLS = 8;
    private static final int MAX_LINKS = 8;
    private static final double GOUT_GRAVITY = 0.045;
    private static final int GOUT_FLIGHT = 13;
    private static final int GOUT_TAIL = 4;

    private static final int SPLASH_GOUTS = 7;
    private static final int SPLASH_POINTS = 5;

    /**
     * A normal landing may strike the target at most once per 8 ticks, and a landing within 6 of
     * an existing pool is joined to it by a link.
     */
    private static final int PEPPER_PERIOD = 8;
    private static final double LINK_REACH = 6.0;

    private final int swellEnd;
    private final int fallEnd;
    private final int heavyEnd;

    /**
     * rise and bend run from 0 to 1 and scale the column's height and its lean toward the target.
     * seam scales the vent glow, and heavyGlow is the impact flash, set to 1 by the heaviest
     * landing.
     */
    private float rise;
    private float bend;
    private float seam;
    private float heavyGlow;
    private double spiralPhase;

    /**
     * One-shot latches, so each phase's opening cue, the heaviest throw and landing, and the
     * guttering cue each happen once.
     */
    private boolean opened;
    private boolean pouring;
    private boolean heaviestThrown;
    private boolean heaviestLanded;
    private boolean guttering;
    /**
     * Starts far in the past so the first normal landing passes the 8-tick strike throttle.
     */
    private int lastPepper = -99;
    private int pepperCount;

    /**
     * Airborne gouts in throw order, so index 0 is the oldest, which throwGout evicts.
     */
    private final List<Gout> gouts = new ArrayList<>();
    private final List<Pool> pools = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();

    EruptionFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each boundary is a fraction of duration but kept a minimum gap past the previous one, so
        // short effects still get every phase: duration 62 gives 16, 40, 48, and duration 20 gives
        // 6, 14, 18.
        this.swellEnd = Math.max(6, Math.round(duration * SWELL_END_F));
        this.fallEnd = Math.max(swellEnd + 8, Math.round(duration * FALL_END_F));
        this.heavyEnd = Math.max(fallEnd + 4, Math.round(duration * HEAVY_END_F));
    }

    /**
     * Gouts, pools, smoke and splash clamps are all placed relative to the bottom of the target's
     * box.
     */
    private double floorY() { return targetBox.minY; }
    private Vec3 vent() { return source.subtract(dir.scale(VENT_BACK)).add(0.0, VENT_LIFT, 0.0); }
    /**
     * The lean at the tip is 55% of the horizontal source-to-target gap, clamped to 3..14; a gap
     * of 10 gives 5.5.
     */
    private double bendReach() {
        double gap = targetCenter.subtract(source).horizontalDistance();
        return Math.min(14.0, Math.max(3.0, gap * 0.55));
    }
    // Point along the column at height fraction f; the column leans towards the target as it bends.
    private Vec3 columnPoint(float f) {
        Vec3 base = vent();
        // Lean grows with f squared, so the base stays over the vent and the bend shows near the
        // top; with bend 1, reach 5.5 and full rise, f 0.5 leans 1.375 and rises 10.
        double lean = bend * bendReach() * f * f;
        return base.add(dir.scale(lean)).add(0.0, COLUMN_HEIGHT * rise * f, 0.0);
    }
    private Vec3 columnTip() { return columnPoint(1.0F); }

    /**
     * One thrown lava blob. prev holds the last tick's position for render interpolation, and tail
     * holds the last four positions, newest first.
     */
    private static final class Gout {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float size;
        boolean heaviest;
        int age;
        Vec3[] tail = new Vec3[GOUT_TAIL];
    }

    /**
     * A landed splash. flick is a random flame phase, and born is the age at landing, which drives
     * growth, fade and expiry.
     */
    private static final class Pool {
        Vec3 at;
        float radius;
        float flick;
        int born;
    }

    /**
     * A glowing strip from the nearest older pool to a new landing; it ages on the same 44-tick
     * clock as pools.
     */
    private static final class Link {
        Vec3 a;
        Vec3 b;
        int born;
    }

    @Override
    protected void onTick() {
        // spiralPhase advances on every tick in every phase and turns the strand spiral and the
        // flame lick angles.
        spiralPhase += 0.22;
        if (age <= swellEnd) {
            swellTick();
        } else if (age <= fallEnd) {
            fallTick();
        } else if (age <= heavyEnd) {
            heavyTick();
        } else {
            smokeTick();
        }
        // Gouts move after the phase step, so a gout thrown this tick has already taken one step
        // before it is drawn.
        advanceGouts();
        pools.removeIf(p -> age - p.born >= 44.0F);
        links.removeIf(l -> age - l.born >= 44.0F);
        // A flash set to 1 is already 0.9 when first drawn and falls below the 0.03 draw cutoff
        // after 34 ticks.
        heavyGlow *= 0.9F;
    }

    private void swellTick() {
        if (!opened) {
            opened = true;
            sound(source, SoundEvents.RAVAGER_ROAR, 0.9F, 0.45F);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.9F, 0.5F);
            traumaNear(0.2F, 30.0);
        }
        // The seam is full after 8 ticks (8 × 0.13 = 1.04, clamped).
        seam = Math.min(1.0F, seam + 0.13F);
        // rise fills over swellEnd - 2 ticks but never in fewer than 6; with swellEnd 16 it gains
        // 1/14 per tick.
        rise = Math.min(1.0F, rise + 1.0F / Math.max(6, swellEnd - 2));
        gatherSelf(0.9F);
        Vec3 tip = columnTip();
        // Three motes per tick spawn at random heights along the column and drift upward.
        for (int i = 0; i < 3; i++) {
            float f = rnd.nextFloat();
            Vec3 at = columnPoint(f).add(jitter(0.5));
            mote(at, new Vec3(0.0, 0.22 + rnd.nextDouble() * 0.18, 0.0).add(jitter(0.05)),
                    14 + rnd.nextInt(10), 0.09F,
                    rnd.nextBoolean() ? WHITE_HOT : YELLOW, ORANGE,
                    -0.006F, 0.96F);
        }
        puff(tip.add(jitter(1.2)), new Vec3(0.0, 0.16, 0.0).add(jitter(0.05)), 34 + rnd.nextInt(16), 0.7F, 0.09F, SMOKE, 0.32F);
        if (age % 3 == 0) sound(source, SoundEvents.LAVA_POP, 0.55F, 0.55F + rnd.nextFloat() * 0.3F);
        if (age % 6 == 0) sound(tip, SoundEvents.FIRE_EXTINGUISH, 0.4F, 0.5F);
        traumaNear(0.05F, 30.0);
    }

    private void fallTick() {
        if (!pouring) {
            pouring = true;
            sound(columnTip(), SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 0.45F);
            sound(columnTip(), SoundEvents.BLAZE_SHOOT, 0.85F, 0.5F);
        }
        // Pinned to 1 for the whole fall, whatever the swell reached.
        rise = 1.0F;
        // Full bend after 12 ticks (12 × 0.085 = 1.02, clamped).
        bend = Math.min(1.0F, bend + 0.085F);
        braceSelf(0.8F);
        if (age <= fallEnd - 6) {
            // Flight is 13 to 17 ticks, cut to the ticks left in the fall with a floor of 6; at
            // age 30 with fallEnd 40 it is 10, and at age 34 it is 6.
            double flight = Math.max(6, Math.min(GOUT_FLIGHT + rnd.nextInt(5), fallEnd - age));
            for (int i = 0; i < GOUTS_PER_TICK; i++) throwGout(false, flight);
        }
        // Thrown once in the last 3 ticks of the fall and timed to land about 2 ticks before
        // heavyEnd; thrown at 37 with heavyEnd 48, its flight is 9.
        if (!heaviestThrown && age >= fallEnd - 3) {
            heaviestThrown = true;
            throwGout(true, Math.max(5, heavyEnd - age - 2));
            sound(columnTip(), SoundEvents.FIRECHARGE_USE, 1.0F, 0.38F);
        }
        if (age % 2 == 0) sound(columnTip(), SoundEvents.LAVA_POP, 0.5F, 0.7F + rnd.nextFloat() * 0.5F);
        if (age % 5 == 0) sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.4F, 0.65F);
        puff(columnTip().add(jitter(1.4)), new Vec3(0.0, 0.14, 0.0).add(jitter(0.05)), 32 + rnd.nextInt(16), 0.75F, 0.09F, SMOKE, 0.30F);
    }

    private void heavyTick() {
        // The column sinks 0.03 per tick but keeps at least 0.55 of its height, and stays fully
        // bent.
        rise = Math.max(0.55F, rise - 0.03F);
        bend = 1.0F;
        if (age % 3 == 0) sound(targetCenter, SoundEvents.LAVA_POP, 0.45F, 0.6F + rnd.nextFloat() * 0.4F);
    }

    private void smokeTick() {
        // Repeats each smoke tick until land sets heaviestLanded, so the heavy impact happens no
        // later than the first smoke tick.
        if (heaviestThrown && !heaviestLanded) {
            // Force the heaviest gout down now, creating one at the target if it is gone.
            Gout heavy = null;
            // Removes each heaviest gout so advanceGouts cannot land it again; the last one found
            // is the one landed.
            for (Iterator<Gout> it = gouts.iterator(); it.hasNext(); ) {
                Gout g = it.next();
                if (g.heaviest) { heavy = g; it.remove(); }
            }
            if (heavy == null) {
                heavy = new Gout();
                heavy.heaviest = true;
                heavy.size = 1.15F;
                heavy.pos = new Vec3(targetCenter.x, floorY(), targetCenter.z);
                heavy.prev = heavy.pos;
                heavy.vel = new Vec3(0.0, -1.0, 0.0);
                for (int i = 0; i < GOUT_TAIL; i++) heavy.tail[i] = heavy.pos;
            }
            land(heavy);
        }
        // Starts once, on the first smoke tick that sees the heavy landing.
        if (!guttering && heaviestLanded) {
            guttering = true;
            sound(source, SoundEvents.FIRE_EXTINGUISH, 0.8F, 0.5F);
            sound(targetCenter, SoundEvents.CAMPFIRE_CRACKLE, 0.7F, 0.7F);
        }
        if (guttering) {
            // A column at 0.55 is gone in 7 ticks and a full seam in 17, matching their draw
            // cutoffs.
            rise = Math.max(0.0F, rise - 0.08F);
            seam = Math.max(0.0F, seam - 0.06F);
        }
        for (int i = 0; i < 2; i++) {
            // Only x and z of this jittered point matter, because the puff is re-seated 0.3 above
            // the floor.
            Vec3 at = new Vec3(targetCenter.x, floorY() + 0.2, targetCenter.z).add(jitter(4.0));
            puff(new Vec3(at.x, floorY() + 0.3, at.z), new Vec3(0.0, 0.09, 0.0).add(jitter(0.03)),
                    36 + rnd.nextInt(18), 0.62F, 0.07F, SMOKE, 0.34F);
        }
        if (age % 5 == 0) sound(targetCenter, SoundEvents.LAVA_POP, 0.3F, 0.9F + rnd.nextFloat() * 0.4F);
    }

    private void throwGout(boolean heaviest, double flight) {
        // At 12 airborne gouts a normal throw is dropped, while the heaviest evicts the oldest, so
        // the heaviest is always added.
        if (gouts.size() >= MAX_GOUTS) {
            if (!heaviest) return;
            gouts.remove(0);
        }
        Vec3 tip = columnTip();
        // Spread is 42% of the horizontal gap, clamped to 2.5..8. A gap of 10 scatters normal
        // gouts up to 4.2 either side of the target center on x and z, while the heaviest aims at
        // the center itself.
        double spread = Math.min(8.0, Math.max(2.5, targetCenter.subtract(source).horizontalDistance() * 0.42));
        Vec3 land = heaviest
                ? new Vec3(targetCenter.x, floorY(), targetCenter.z)
                : new Vec3(targetCenter.x + (rnd.nextDouble() - 0.5) * 2.0 * spread,
                        floorY(),
                        targetCenter.z + (rnd.nextDouble() - 0.5) * 2.0 * spread);
        // Dividing this offset by flight gives the per-tick drift. The y part also gets gravity ×
        // flight / 2 of extra lift, for example 0.225 per tick for a 10-tick flight.
        Vec3 d = land.subtract(tip);
        Gout g = new Gout();
        g.pos = tip;
        g.prev = tip;
        // Launch velocity aimed to reach the landing spot after roughly `flight` ticks under gravity.
        g.vel = new Vec3(d.x / flight, d.y / flight + GOUT_GRAVITY * 0.5 * flight, d.z / flight);
        g.size = heaviest ? 1.15F : 0.55F + rnd.nextFloat() * 0.3F;
        g.heaviest = heaviest;
        // The tail starts collapsed at the tip, so the trail grows out as the gout moves.
        for (int i = 0; i < GOUT_TAIL; i++) g.tail[i] = tip;
        gouts.add(g);
    }

    private void advanceGouts() {
        for (Iterator<Gout> it = gouts.iterator(); it.hasNext(); ) {
            Gout g = it.next();
            g.prev = g.pos;
            // Gravity is applied before the move, so even the first step already drops by 0.045.
            g.vel = g.vel.add(0.0, -GOUT_GRAVITY, 0.0);
            g.pos = g.pos.add(g.vel);
            // Shifts the tail back one slot, dropping the oldest entry, and puts the new position
            // in front.
            System.arraycopy(g.tail, 0, g.tail, 1, GOUT_TAIL - 1);
            g.tail[0] = g.pos;
            g.age++;
            // A gout lands within 0.15 of the floor or after 60 airborne ticks, whichever comes
            // first; land projects it onto the floor either way.
            if (g.pos.y <= floorY() + 0.15 || g.age > 60) {
                land(g);
                it.remove();
            }
        }
    }

    private void land(Gout g) {
        Vec3 at = new Vec3(g.pos.x, floorY() + 0.06, g.pos.z);
        Pool near = null;
        // Finds the nearest pool by squared distance against 36; because the comparison is strict,
        // ties keep the earlier pool.
        double best = LINK_REACH * LINK_REACH;
        for (Pool p : pools) {
            double d = p.at.distanceToSqr(at);
            if (d < best) { best = d; near = p; }
        }
        // The link is made before the new pool is added, so a landing never links to itself, and
        // it is skipped once 8 links exist.
        if (near != null && links.size() < MAX_LINKS) {
            Link l = new Link();
            l.a = near.at;
            l.b = at;
            l.born = age;
            links.add(l);
        }
        Pool p = new Pool();
        p.at = at;
        // The heaviest gout gives a radius of 3.91 (1.15 × 3.4); normal gouts give about 1.16 to
        // 1.79 (2.1 × size).
        p.radius = g.size * (g.heaviest ? 3.4F : 2.1F);
        p.flick = rnd.nextFloat() * 6.28F;
        p.born = age;
        // When 8 pools exist, the new pool replaces the one with the smallest born, taking the
        // first such pool on ties.
        if (pools.size() < MAX_POOLS) {
            pools.add(p);
        } else {
            int oldest = 0;
            for (int i = 1; i < pools.size(); i++) {
                if (pools.get(i).born < pools.get(oldest).born) oldest = i;
            }
            pools.set(oldest, p);
        }
        // 34 sparks for the heaviest landing and 9 otherwise, each flung in a random horizontal
        // direction with an upward kick.
        int sparks = g.heaviest ? 34 : 9;
        for (int i = 0; i < sparks; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0);
            mote(at, out.scale(0.12 + rnd.nextDouble() * 0.3).add(0.0, 0.16 + rnd.nextDouble() * 0.22, 0.0),
                    16 + rnd.nextInt(14), 0.09F, rnd.nextBoolean() ? WHITE_HOT : ORANGE, DEEP,
                    0.028F, 0.95F);
        }
        for (int i = 0; i < (g.heaviest ? 10 : 2); i++) {
            puff(at.add(jitter(0.5)), new Vec3(0.0, 0.08, 0.0).add(jitter(0.04)), 30 + rnd.nextInt(16), 0.45F, 0.06F, SMOKE, 0.32F);
        }
        // The full impact (flash, heavy sounds, strongest shake and a 1.6 SCORCH strike) fires
        // only on the first heaviest landing.
        if (g.heaviest && !heaviestLanded) {
            heaviestLanded = true;
            heavyGlow = 1.0F;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.5F);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0F, 0.4F);
            sound(impactPoint, SoundEvents.LAVA_POP, 1.0F, 0.55F);
            traumaNear(0.85F, 36.0);
            strikeTarget(1.6F, React.SCORCH);
        } else {
            // Normal landings strike for 0.5 at most once per 8 ticks, alternating SCORCH and SNAP
            // and starting with SCORCH.
            if (!g.heaviest && age - lastPepper >= PEPPER_PERIOD) {
                lastPepper = age;
                strikeTarget(0.5F, pepperCount++ % 2 == 0 ? React.SCORCH : React.SNAP);
                traumaNear(0.14F, 26.0);
            }
            if (rnd.nextBoolean()) sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.45F, 1.1F + rnd.nextFloat() * 0.4F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn in a fixed order: seam, column, pour stream, gouts, pools, then the impact burst.
        renderSeam(buffer, cam, camLeft, camUp, t);
        renderColumn(buffer, cam, camLeft, camUp, t);
        renderPour(buffer, cam, camLeft, camUp, t);
        renderGouts(buffer, cam, camLeft, camUp, t);
        renderPools(buffer, cam, camLeft, camUp, t);
        renderHeavyBurst(buffer, cam, camLeft, camUp, t);
    }

    private void renderSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (seam <= 0.03F) return;
        Vec3 v = vent();
        // The glowing bar spans SEAM_HALF each side of the vent along the aroundAim(0.0) axis.
        Vec3 across = aroundAim(0.0);
        float half = (float) SEAM_HALF;
        FxGeometry.cylinder(buffer, cam, v.subtract(across.scale(half)), v.add(across.scale(half)),
                0.16F * seam, 0.16F * seam, 8, WHITE_HOT, WHITE_HOT, 0.65F * seam * fade, 0.65F * seam * fade);
        for (int i = 0; i < SEAM_BLADES; i++) {
            // Places the five blades evenly at -1, -0.5, 0, 0.5 and 1 of the half-width.
            float f = i / (float) (SEAM_BLADES - 1) * 2.0F - 1.0F;
            Vec3 base = v.add(across.scale(f * half));
            // Height pulses between 1.6 and 2.2, out of step from blade to blade, and each tip is
            // swept back against dir by half its height.
            double h = 1.6 + 0.6 * Math.abs(Math.sin(t * 0.3 + i));
            Vec3 tip = base.add(0.0, h, 0.0).subtract(dir.scale(h * 0.5));
            FxGeometry.shard(buffer, cam, base, tip, 0.13F * seam, DEEP, WHITE_HOT, 0.55F * seam * fade);
        }
    }

    private void renderColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (rise <= 0.04F) return;
        float a = fade;
        Vec3 prev = columnPoint(0.0F);
        // Each of the 8 segments is drawn twice: a faint shell at 1.8× radius in rim tones, and a
        // brighter core shading from white-hot at the base to orange at the top.
        for (int i = 1; i <= COLUMN_SEGS; i++) {
            float f0 = (i - 1) / (float) COLUMN_SEGS;
            float f1 = i / (float) COLUMN_SEGS;
            Vec3 next = columnPoint(f1);
            float r0 = columnRadius(f0);
            float r1 = columnRadius(f1);
            FxGeometry.cylinder(buffer, cam, prev, next, r0 * 1.8F, r1 * 1.8F, COLUMN_SIDES, RIM, DEEP,
                    0.16F * rise * a, 0.12F * rise * a);
            FxGeometry.cylinder(buffer, cam, prev, next, r0, r1, COLUMN_SIDES,
                    FxGeometry.lerpColor(WHITE_HOT, ORANGE, f0),
                    FxGeometry.lerpColor(WHITE_HOT, ORANGE, f1),
                    0.4F * rise * a, 0.30F * rise * a);
            prev = next;
        }
        // A 24-point strand spirals 3.2 turns up the column at 1.25× its radius and turns as
        // spiralPhase advances.
        Vec3[] strand = new Vec3[STRAND_POINTS];
        for (int i = 0; i < STRAND_POINTS; i++) {
            float f = i / (float) (STRAND_POINTS - 1);
            strand[i] = columnPoint(f).add(MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F,
                    spiralPhase + f * STRAND_TURNS * Math.PI * 2.0).scale(columnRadius(f) * 1.25));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, strand, 0.55F, 0.18F, YELLOW, ORANGE,
                0.34F * rise * a, 0.10F * rise * a);

        // Ten licks sit at the middle of each tenth of the column (f 0.05, 0.15, ... 0.95), 1.9
        // radians apart around it.
        for (int i = 0; i < COLUMN_LICKS; i++) {
            float f = (i + 0.5F) / COLUMN_LICKS;
            double angle = spiralPhase * 0.6 + i * 1.9;
            Vec3 at = columnPoint(f).add(aroundAim(angle).scale(columnRadius(f) * 1.1));
            // Each lick aims at the column point 0.12 higher, tilted outward by 0.35 along the
            // around axis, then normalized.
            Vec3 riseDir = columnPoint(Math.min(1.0F, f + 0.12F)).subtract(at).normalize()
                    .add(aroundAim(angle).scale(0.35)).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, riseDir,
                    2.0F + 1.4F * (float) Math.abs(Math.sin(t * 0.3 + i)), 0.24F,
                    DEEP, YELLOW, 0.6F * rise * a, (float) (t * 0.6 + i * 2));
        }
        Vec3 tip = columnTip();
        FxGeometry.sphereBand(buffer, cam, tip, new Vec3(0.0, 1.0, 0.0),
                columnRadius(1.0F) * 2.0F, -1.5708F, 1.5708F, 3, 10,
                ORANGE, WHITE_HOT, 0.3F * rise * a, 0.48F * rise * a);
    }

    // Column radius at height fraction f: narrow throat at the base, tapering body, flared top.
    private float columnRadius(float f) {
        // At f 0, body 1.35 × throat 0.41 is about 0.55; at f 0.25 the throat reaches 1, giving
        // 1.16; at f 1, body 0.6 × flare 1.44 is 0.86. Each of these is then scaled by the rise
        // factor.
        float body = 1.35F - 0.75F * f;
        float throat = f < 0.25F ? 0.41F + (f / 0.25F) * 0.59F : 1.0F;
        float flare = f > 0.8F ? 1.0F + (f - 0.8F) * 2.2F : 1.0F;
        // The rise factor keeps 40% width at rise 0 and gives full width from rise 0.6.
        return body * throat * Math.min(1.0F, 0.4F + rise) * flare;
    }

    private void renderPour(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (rise <= 0.04F || gouts.isEmpty()) return;
        // The fractional part of t interpolates each gout between prev and pos.
        float pt = t - (float) Math.floor(t);
        Vec3 first = null;
        Vec3 second = null;
        // Takes the first two gouts in list order that are at most 2 ticks old, which are those
        // just leaving the tip.
        for (Gout g : gouts) {
            if (g.age > 2) continue;
            Vec3 at = g.prev.lerp(g.pos, pt);
            if (first == null) first = at;
            else if (second == null) second = at;
        }
        if (first == null) return;
        Vec3 tip = columnTip();
        // Runs from the tip through a midpoint to the first gout, then on to the second; with only
        // one gout, the last point extends 15% past it along the tip-to-gout line.
        Vec3[] pts = {
                tip,
                tip.lerp(first, 0.5),
                first,
                second == null ? first.add(first.subtract(tip).scale(0.15)) : second
        };
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 1.4F, 0.35F,
                WHITE_HOT, ORANGE, 0.45F * rise * fade, 0.16F * rise * fade);
    }

    private void renderGouts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float pt = t - (float) Math.floor(t);
        for (Gout g : gouts) {
            Vec3 at = g.prev.lerp(g.pos, pt);
            // A near-zero velocity falls back to dir, so normalize never gets a zero vector.
            Vec3 v = g.vel.lengthSqr() < 1.0E-6 ? dir : g.vel.normalize();
            // The body runs from 1.9 sizes behind to 0.8 sizes ahead of the interpolated point,
            // narrow at the back, with a cap on the nose and a flame trailing 4.2 sizes back.
            Vec3 nose = at.add(v.scale(g.size * 0.8));
            Vec3 back = at.subtract(v.scale(g.size * 1.9));
            FxGeometry.cylinder(buffer, cam, back, nose, g.size * 0.35F, g.size, 8, DEEP, WHITE_HOT,
                    0.30F * fade, 0.55F * fade);
            FxGeometry.sphereBand(buffer, cam, nose, v, g.size * 0.9F,
                    -1.5708F, 1.5708F, 2, 8, ORANGE, WHITE_HOT,
                    0.35F * fade, 0.55F * fade);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, back.x, back.y, back.z, v.scale(-1.0),
                    g.size * 4.2F, g.size * 0.5F, ORANGE, DEEP, 0.55F * fade, (float) (t * 0.8 + g.age));
            // The interpolated point replaces tail[0], which equals pos, and is followed by the
            // three older tail entries.
            Vec3[] trail = new Vec3[GOUT_TAIL];
            trail[0] = at;
            System.arraycopy(g.tail, 1, trail, 1, GOUT_TAIL - 1);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail, g.size * 0.9F, g.size * 0.12F,
                    YELLOW, RIM, 0.35F * fade, 0.0F);
        }
    }

    private void renderPools(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Link l : links) {
            // Links fade linearly over 44 ticks and are skipped once below 0.03.
            float k = Math.max(0.0F, 1.0F - (age - l.born) / 44.0F);
            if (k <= 0.03F) continue;
            FxGeometry.wall(buffer, cam, l.a, l.b, 0.6F, DEEP, ORANGE, 0.42F * k * fade, 0.12F * k * fade);
        }
        for (Pool p : pools) {
            float life = (age - p.born) / 44.0F;
            float k = Math.max(0.0F, 1.0F - life);
            // The radius grows from 60% to full over the first quarter of life (11 ticks), while k
            // fades the alpha to 0 at 44 ticks.
            float r = p.radius * (0.6F + 0.4F * Math.min(1.0F, life * 4.0F));
            FxGeometry.disc(buffer, cam, p.at, new Vec3(0.0, 1.0, 0.0), r, 10,
                    WHITE_HOT, DEEP, 0.30F * k * fade, 0.0F);
            FxGeometry.ring(buffer, cam, p.at.x, p.at.y + 0.01, p.at.z, r, 0.30F, ORANGE, 0.40F * k * fade, 14);
            // Two licks on opposite sides at 55% of the radius drift slowly with t, lean outward,
            // and shrink as the pool fades.
            for (int i = 0; i < 2; i++) {
                double a = p.flick + i * Math.PI + t * 0.1;
                Vec3 at = MoveFxDraw.onFlatRing(p.at, r * 0.55F, a);
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.2F * k, 0.22F,
                        (float) Math.cos(a) * 0.2F, (float) Math.sin(a) * 0.2F,
                        DEEP, ORANGE, YELLOW, 0.55F * k * fade, p.flick + t * 0.5F, 5);
            }
        }
    }

    private void renderHeavyBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (heavyGlow <= 0.03F) return;
        float p = heavyGlow;
        // grow rises as heavyGlow decays, so the rings and sphere expand while they fade.
        float grow = 1.0F - p;
        // The burst radius is 0.8 of the target box size, but at least 1.2.
        float r = (float) Math.max(1.2, targetBox.getSize() * 0.8);
        FxGeometry.sphereBand(buffer, cam, impactPoint, new Vec3(0.0, 1.0, 0.0),
                r * (0.9F + 1.4F * grow),
                -1.5708F, 1.5708F, 3, 12,
                DEEP, WHITE_HOT, 0.40F * p * fade, 0.55F * p * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, r * (1.4F + 4.0F * grow),
                0.32F, YELLOW, 0.45F * p * fade, 26);
        FxGeometry.ring(buffer, cam, impactPoint.x, floorY() + 0.05, impactPoint.z,
                r * (1.2F + 4.5F * grow), 0.60F, ORANGE, 0.42F * p * fade, 28);
        // Seven splash arcs spread evenly around the impact, clamped above the floor.
        Vec3[] arc = new Vec3[SPLASH_POINTS];
        for (int i = 0; i < SPLASH_GOUTS; i++) {
            double a = i * 0.8975979010256552 + t * 0.02;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            // Arc reach cycles through 0.72, 0.86 and 1.0 of the base reach by i % 3.
            double reach = r * (1.1 + 1.9 * grow) * (0.72 + 0.14 * (i % 3));
            for (int j = 0; j < arc.length; j++) {
                double u = j / (double) (arc.length - 1);
                // 1.25u - 1.95u² peaks near u 0.32 and turns negative past about u 0.64, so the
                // outer part of each arc is held 0.1 above the floor.
                double lift = r * (1.25 * u - 1.95 * u * u) * (0.6 + grow);
                Vec3 at = impactPoint.add(out.scale(reach * u)).add(0.0, lift, 0.0);
                arc[j] = at.y < floorY() + 0.1 ? new Vec3(at.x, floorY() + 0.1, at.z) : at;
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, arc, r * 0.34F, r * 0.06F,
                    WHITE_HOT, DEEP, 0.70F * p * fade, 0.0F);
            Vec3 head = arc[arc.length - 1];
            FxGeometry.sphereBand(buffer, cam, head, new Vec3(0.0, 1.0, 0.0), r * 0.16F,
                    -1.5708F, 1.5708F, 1, 6,
                    ORANGE, WHITE_HOT, 0.7F * p * fade, 0.7F * p * fade);
        }
        // A small star burst spins at the impact point and shrinks with the flash.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                0.28F * p, 0.07F, 6, YELLOW, WHITE_HOT, 0.28F * p * fade, t * 0.28F);
    }
}
