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
 * Shelter self effect: six slabs tear up from the ground in a ring
 * around the caster, a hot tempering band climbs their faces, then they
 * seat with a heavy thump, flash weld light along every joint and leave
 * a lit rim on the ground. Chips thrown off the slabs fall, bounce and
 * settle. Every beat is authored against a 48-tick cast and scaled to
 * the measured duration.
 */
final class ShelterFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int SILVER = 0xFFE1E8EE;
    private static final int STEEL = 0xFF9FB2C2;
    private static final int GUNMETAL = 0xFF55636F;
    private static final int DUST = 0xFF4A4A4A;
    private static final int SEAM = 0xFFFF8A2A;      // welding flash
    private static final int SEAM_HOT = 0xFFFFD9A0;

    private static final int AUTHORED = 48;
    private static final int SET_AUTHORED = 8;
    private static final int TEAR_AUTHORED = 10;
    private static final int TEAR_STEP_AUTHORED = 3;
    private static final int RISE_AUTHORED = 5;
    private static final int TEMPER_AUTHORED = 28;
    private static final int TEMPER_TRAVEL_AUTHORED = 9;
    private static final int SEAT_AUTHORED = 38;
    private static final int KEEP_AUTHORED = 43;

    private static final int PANELS = 6;
    private static final int PANEL_SLICES = 4;       // vertical slices drawn per slab
    private static final int RIM_POINTS = 20;        // points on the settled ground rim

    private static final double RING_OUT = 0.34;     // ring radius past the ground figure, × reach
    private static final double PANEL_HEIGHT = 0.92; // live slab height, × reach
    private static final double PANEL_OVERLAP = 1.08;
    private static final double PANEL_LEAN = 0.26;
    private static final double PANEL_TAPER = 0.72;
    private static final double SEAT_DROP = 0.1;
    private static final float SEAT_TICKS = 4f;
    private static final float WELD_TICKS = 7f;

    private static final double CHIP_GRAVITY = 0.048;
    private static final double CHIP_DRAG = 0.985;
    private static final double CHIP_BOUNCE = -0.11;
    private static final double CHIP_SKID = 0.46;
    private static final int MAX_CHIPS = 46;

    private static final class Panel {
        Vec3 out;          // outward direction (unit, level)
        Vec3 side;         // tangent direction (unit, level)
        Vec3 b0, b1;       // the two bases on the ground
    }

    private static final class Chip {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        double yaw, spin;
        long seed;
        int color;
        double rest = Double.NaN; // resting-surface y, learnt on the first fall
        boolean resting;
    }

    private final Panel[] panels = new Panel[PANELS];
    private final List<Chip> chips = new ArrayList<>();
    private final Vec3[] rim = new Vec3[RIM_POINTS];
    private float seatFlash;

    // runtime schedule (a 48-authored track stretched to the measured cast)
    private final int setEnd;
    private final int tearStart;
    private final int tearStep;
    private final int riseTicks;
    private final int temperTick;
    private final float temperTravel;
    private final int seatTick;
    private final int keepTick;

    ShelterFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each beat is the authored tick scaled to the duration, then clamped so the beats stay in
        // order inside the cast. Set end is at least 2 and at most a fifth of the cast; at the
        // authored 48 ticks it lands on 8.
        this.setEnd = Math.max(2, Math.min(beat(SET_AUTHORED), duration / 5));
        // The first tear always falls after the set ends, even on very short casts where a quarter
        // of the duration would come earlier.
        this.tearStart = Math.max(setEnd + 1, Math.min(beat(TEAR_AUTHORED), duration / 4));
        this.riseTicks = Math.max(2, beat(RISE_AUTHORED));
        // Ticks left after the first tear, one rise and a 10-tick tail, floored at 5 so the tear
        // step never drops below 1.
        int room = Math.max(5, duration - tearStart - riseTicks - 10);
        // Five steps separate six panels, so the step is capped at room / 5 to keep the last tear
        // inside the room. At 48 ticks: room = 48 - 10 - 5 - 10 = 23, so the step is min(3, 4) =
        // 3.
        this.tearStep = Math.max(1, Math.min(beat(TEAR_STEP_AUTHORED), room / 5));
        // Panel 5 tears here. At 48 ticks it is 10 + 15 = 25, and it finishes rising at 30.
        int lastTear = tearStart + 5 * tearStep;
        // The lower bound wins over the authored 28 whenever the last slab is still rising. At 48
        // ticks the temper starts at max(30, min(28, 40)) = 30, so the band never climbs a
        // half-raised slab.
        this.temperTick = Math.max(lastTear + riseTicks, Math.min(beat(TEMPER_AUTHORED), duration - 8));
        // The band's climb is cut short so it ends at least 4 ticks before the cast does, but it
        // always spans at least 2 ticks.
        this.temperTravel = Math.max(2, Math.min(beat(TEMPER_TRAVEL_AUTHORED), duration - temperTick - 4));
        // The seat never starts before the band has reached the top. It is also held at least 3
        // ticks from the end. That cap wins over the lower bound, so on a squeezed cast the seat
        // can cut the band off early.
        this.seatTick = Math.min(duration - 3, Math.max(temperTick + (int) temperTravel, beat(SEAT_AUTHORED)));
        // Keep follows the seat by at least 2 ticks and stays on or before the last tick.
        this.keepTick = Math.min(duration - 1, Math.max(seatTick + 2, beat(KEEP_AUTHORED)));
    }

    /** Scale an authored tick onto this cast's measured duration (48 = exact). */
    private int beat(int authored) {
        // The duration is multiplied before the division, so integer math loses nothing. For
        // example, a 60-tick cast gives beat(8) = round(10.0) = 10. The result is at least 1 so no
        // beat lands on tick 0.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private static float clamp01(float v) { return v < 0f ? 0f : Math.min(1f, v); }

    private static float ease(float k) {
        k = clamp01(k);
        // Smoothstep: k = 0.5 gives 0.5 and k = 0.25 gives 0.156. The slope is zero at both ends,
        // so slabs ease in and ease out.
        return k * k * (3f - 2f * k);
    }

    // ---- frame geometry (posed box, else the body box) ----

    private AABB drawnBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double reach() {
        AABB b = drawnBody();
        // The largest extent of the drawn box. Every size in the effect is a fraction of it, so
        // the effect follows the pose.
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double ringRadius() {
        AABB b = drawnBody();
        // Half the horizontal footprint plus 0.34 of reach. A 0.6-wide, 1.8-tall box gives 0.3 +
        // 0.612 = 0.912.
        return Math.max(b.getXsize(), b.getZsize()) * 0.5 + reach() * RING_OUT;
    }

    private double panelHeight() {
        return reach() * PANEL_HEIGHT;
    }

    private double panelHalfWidth() {
        // The arc each panel owns on the ring. The 1.08 overlap widens it so neighbouring slabs
        // meet with no gap at the base.
        double set = (Math.PI * 2.0 / PANELS) * ringRadius();
        return set * 0.5 * PANEL_OVERLAP;
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- the materialisation math (shared by sim-side layout and render) ----

    private int tearTick(int i) {
        return tearStart + i * tearStep;
    }

    /** Rise progress 0..1, smoothstepped. */
    private float rise(int i, float t) {
        // A panel that has not torn yet has zero rise, so callers may ask about any index.
        if (panels[i] == null) return 0f;
        // The value is negative before the tear tick, and ease clamps it to 0.
        return ease((t - tearTick(i)) / riseTicks);
    }

    /** Seat progress 0..1 after the seat tick. */
    private float seated(float t) {
        return t < seatTick ? 0f : ease((t - seatTick) / SEAT_TICKS);
    }

    /** Live slab height while risen: full up minus the seat drop. */
    private double liveHeight(int i, float t) {
        // The slab sinks 10% of its height as it seats. This is the seat drop, which the thump
        // sells.
        return panelHeight() * rise(i, t) * (1.0 - SEAT_DROP * seated(t));
    }

    /** Lay panel i out around the caster on the ground. */
    private void tearPanel(int i) {
        Vec3 g = casterGround();
        double a = i * (Math.PI * 2 / PANELS);
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        // The tangent is the outward direction turned 90° in the ground plane, so b0 to b1 runs
        // counter-clockwise seen from above.
        Vec3 side = new Vec3(-Math.sin(a), 0, Math.cos(a));
        double r = ringRadius();
        double hw = panelHalfWidth();
        Vec3 c0 = g.add(out.scale(r)).subtract(side.scale(hw));
        Vec3 c1 = g.add(out.scale(r)).add(side.scale(hw));
        Panel p = new Panel();
        p.out = out;
        p.side = side;
        // Each foot is snapped to the ground under it, so a slab can stand on uneven terrain with
        // its two bases at different heights.
        p.b0 = groundAt(c0.x, c0.z);
        p.b1 = groundAt(c1.x, c1.z);
        panels[i] = p;
    }

    /**
     * One slab slice's 4 corner points (lower b0 side, lower b1 side,
     * upper b1 side, upper b0 side) at the panel's live height.
     */
    private Vec3[] sliceOf(Panel p, int i, int slice, float t) {
        double h = liveHeight(i, t);
        double k0 = slice / (double) PANEL_SLICES;
        double k1 = (slice + 1) / (double) PANEL_SLICES;
        return new Vec3[]{
            edgeAt(p, -1, k0, h), edgeAt(p, 1, k0, h),
            edgeAt(p, 1, k1, h), edgeAt(p, -1, k1, h)};
    }

    /**
     * A point along the panel at span position side (-1 base0..1 base1),
     * height fraction k, live height h: the span tapers upward and the
     * crest leans in toward the caster.
     */
    private Vec3 edgeAt(Panel p, int side, double k, double h) {
        Vec3 foot = side < 0 ? p.b0 : p.b1;
        // The span narrows to 72% at the crest, matching PANEL_TAPER (the code uses 0.28
        // directly).
        double taper = 1.0 - 0.28 * k;
        Vec3 mid = p.b0.lerp(p.b1, 0.5);
        Vec3 span = foot.subtract(mid).scale(taper);
        return mid.add(span)
            .add(0, h * k, 0)
            .subtract(p.out.scale(h * k * PANEL_LEAN));
    }

    /** The live tempering band travelling 0..1 up the slabs, or -1 (cold / inactive). */
    private float temperBand(float t) {
        if (t < temperTick) return -1f;
        float k = (t - temperTick) / temperTravel;
        // Past the top the band reads as inactive again, not as held at 1.
        return k > 1f ? -1f : k;
    }

    // ========================= SIM-SIDE STATE =========================

    private void throwChips(Panel p, int n) {
        // MAX_CHIPS caps the whole list, so later throws can come up short or add nothing.
        for (int i = 0; i < n && chips.size() < MAX_CHIPS; i++) {
            Chip c = new Chip();
            double along = (rnd.nextDouble() - 0.5) * 2;
            Vec3 at = p.b0.lerp(p.b1, (along + 1) * 0.5).add(0, 0.06, 0);
            c.pos = at.add(p.out.scale(reach() * 0.05 * rnd.nextDouble()));
            c.prev = c.pos;
            // Chips fly outward with a little sideways scatter and a strong upward kick.
            c.vel = p.out.scale(0.05 + rnd.nextDouble() * 0.09)
                .add(p.side.scale((rnd.nextDouble() - 0.5) * 0.06))
                .add(0, 0.16 + rnd.nextDouble() * 0.14, 0);
            c.hx = (float) (reach() * (0.035 + rnd.nextDouble() * 0.035));
            c.hy = (float) (reach() * (0.02 + rnd.nextDouble() * 0.025));
            c.hz = (float) (reach() * (0.03 + rnd.nextDouble() * 0.035));
            c.yaw = rnd.nextDouble() * Math.PI;
            c.spin = (rnd.nextDouble() - 0.5) * 0.4;
            c.seed = rnd.nextLong();
            c.color = rnd.nextInt(3) == 0 ? GUNMETAL : DUST;
            chips.add(c);
        }
    }

    private void advanceChips() {
        double fallback = casterGround().y;
        for (Chip c : chips) {
            // prev is kept every tick, moving or not, so the render interpolation stays still for
            // a resting chip.
            c.prev = c.pos;
            if (c.resting) {
                // A resting chip keeps the horizontal skid it landed with, and that skid decays by
                // 0.55 each tick until it stops.
                if (c.vel.lengthSqr() > 1e-6) {
                    c.pos = c.pos.add(c.vel);
                    c.vel = c.vel.scale(0.55);
                    c.yaw += c.spin * 0.3;
                }
                continue;
            }
            c.vel = c.vel.add(0, -CHIP_GRAVITY, 0).scale(CHIP_DRAG);
            // The rest height is sampled once, when the chip starts to fall. The chip keeps that
            // height even if it skids over a step.
            if (Double.isNaN(c.rest) && c.vel.y < 0)
                c.rest = surfaceUnder(c.pos.x, c.pos.z, fallback);
            Vec3 next = c.pos.add(c.vel);
            // Until the rest height is known there is no floor, so a chip that is still climbing
            // cannot be caught.
            double floor = Double.isNaN(c.rest) ? Double.NEGATIVE_INFINITY : c.rest + c.hy;
            if (next.y <= floor) {
                next = new Vec3(next.x, floor, next.z);
                // CHIP_BOUNCE is negative. Only a fall faster than 0.11 per tick bounces; a slower
                // one settles.
                if (c.vel.y < CHIP_BOUNCE) {
                    // A bounce returns 30% of the fall speed upward and halves the horizontal
                    // speed.
                    c.vel = new Vec3(c.vel.x * 0.5, -c.vel.y * 0.3, c.vel.z * 0.5);
                    c.spin *= 0.5;
                } else {
                    c.resting = true;
                    c.vel = new Vec3(c.vel.x * CHIP_SKID, 0, c.vel.z * CHIP_SKID);
                    c.spin *= 0.25;
                }
            }
            c.pos = next;
            c.yaw += c.spin;
        }
    }

    private Vec3 chipAt(Chip c, float t) {
        if (c.prev == null) return c.pos;
        // Interpolates between the last two sim positions using the partial tick past age, clamped
        // to 0..1.
        return c.prev.lerp(c.pos, Math.max(0, Math.min(1, t - age)));
    }

    // ========================= SIMULATION =========================

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(casterGround(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.55f, 0.6f);
            sound(casterGround(), SoundEvents.GRAVEL_BREAK, 0.4f, 0.58f);
        }

        // the set: the caster gathers while dust kicks up around the ring
        if (age <= setEnd) {
            // The gather ramps from 0.45 up to 0.9 across the set.
            gatherSelf(0.45f + 0.45f * ((float) age / setEnd));
            Vec3 g = casterGround();
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = ringRadius() * (0.4 + rnd.nextDouble() * 0.7);
            Vec3 at = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r).add(0, 0.05, 0);
            puff(at, new Vec3(Math.cos(a) * 0.05, 0.035, Math.sin(a) * 0.05),
                24 + rnd.nextInt(10), (float) (reach() * 0.18), 0.02f, DUST, 0.34f, 0.006f, 0.92f);
            if (age % 3 == 0)
                sound(g, SoundEvents.GRAVEL_STEP, 0.3f, 0.62f + rnd.nextFloat() * 0.2f);
        }

        // the tear: each panel rips up on its tick with sounds, shake, chips and dust
        for (int i = 0; i < PANELS; i++) {
            // Exact equality means each panel is laid out exactly once. The tear ticks are
            // distinct because the tear step is at least 1.
            if (age == tearTick(i)) {
                tearPanel(i);
                Panel p = panels[i];
                Vec3 at = p.b0.lerp(p.b1, 0.5);
                // Pitch rises with the panel index, so the six tears climb in pitch.
                sound(at, SoundEvents.DEEPSLATE_BREAK, 0.55f, 0.7f + i * 0.06f);
                sound(at, SoundEvents.STONE_BREAK, 0.45f, 0.62f + i * 0.05f);
                sound(at, SoundEvents.ANVIL_LAND, 0.38f, 0.85f + i * 0.08f);
                traumaNear(0.05f, 16);
                throwChips(p, 7);
                for (int k = 0; k < 5; k++)
                    puff(at.add(p.out.scale(reach() * 0.08 * rnd.nextDouble())).add(0, 0.08, 0),
                        p.out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.07, 0),
                        26 + rnd.nextInt(12), (float) (reach() * 0.2), 0.03f,
                        DUST, 0.4f, 0.005f, 0.93f);
            }
        }

        // between the set and the temper the gather is held
        if (age > setEnd && age < temperTick)
            gatherSelf(0.85f);

        // the temper: a hot band climbs the slabs, throwing sparks off their edges
        if (age == temperTick) {
            sound(casterGround(), SoundEvents.FIRE_EXTINGUISH, 0.5f, 0.66f);
            sound(casterGround(), SoundEvents.GRINDSTONE_USE, 0.35f, 0.9f);
        }
        float band = temperBand(age);
        // The band runs from the temper tick to its end, and the caster is braced for all of it.
        if (band >= 0f) {
            braceSelf(0.9f);
            if (age % 3 == 0)
                sound(casterGround(), SoundEvents.COPPER_HIT, 0.28f, 0.95f + band * 0.55f);
            for (int i = 0; i < PANELS; i++) {
                // About half the panels throw a spark each tick, so the sparks flicker instead of
                // streaming.
                if (panels[i] == null || rnd.nextInt(2) != 0) continue;
                Vec3 at = edgeAt(panels[i], rnd.nextBoolean() ? 1 : -1, band, liveHeight(i, age));
                mote(at, panels[i].out.scale(0.03).add(0, 0.05 + rnd.nextDouble() * 0.04, 0),
                    12 + rnd.nextInt(8), 0.045f * scale, SEAM_HOT, SEAM, 0.01f, 0.93f);
            }
        }

        // the seating: a flash, the rim is laid, heavy thumps, chips and a dust ring
        if (age == seatTick) {
            seatFlash = 1f;
            braceSelf(1f);
            // The rim is laid only here, so it stays empty until the seat. drawRim checks rim[0]
            // for that.
            layRim();
            sound(casterGround(), SoundEvents.ANVIL_USE, 0.85f, 0.58f);
            sound(casterGround(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.7f, 0.56f);
            sound(casterGround(), SoundEvents.IRON_DOOR_CLOSE, 0.5f, 0.58f);
            traumaNear(0.16f, 24);
            for (int i = 0; i < PANELS; i++)
                if (panels[i] != null) throwChips(panels[i], 2);
            Vec3 g = casterGround();
            for (int k = 0; k < 16; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = groundAt(g.x + Math.cos(a) * ringRadius() * 0.95,
                    g.z + Math.sin(a) * ringRadius() * 0.95).add(0, 0.06, 0);
                puff(at, new Vec3(Math.cos(a) * 0.09, 0.05, Math.sin(a) * 0.09),
                    26 + rnd.nextInt(10), (float) (reach() * 0.22), 0.035f,
                    DUST, 0.45f, 0.006f, 0.92f);
            }
        }

        // the keep: hot grit drifts down off the slab edges
        if (age > seatTick && age < keepTick) {
            braceSelf(0.7f);
            if (age % 2 == 0) {
                int i = rnd.nextInt(PANELS);
                if (panels[i] != null) {
                    Vec3 at = edgeAt(panels[i], rnd.nextBoolean() ? 1 : -1,
                        0.2 + rnd.nextDouble() * 0.7, liveHeight(i, age));
                    mote(at, jitter(0.02).add(0, -0.03 - rnd.nextDouble() * 0.03, 0),
                        14 + rnd.nextInt(8), 0.04f * scale, SEAM, GUNMETAL, 0.012f, 0.94f);
                }
            }
        }

        // the keep tick, then a light brace until the end
        if (age == keepTick) {
            braceSelf(0.5f);
            sound(casterGround(), SoundEvents.IRON_GOLEM_REPAIR, 0.6f, 0.88f);
            sound(casterGround(), SoundEvents.CHAIN_PLACE, 0.4f, 0.8f);
        }
        if (age > keepTick) braceSelf(0.4f);

        advanceChips();
        // The flash decays by 15% each tick from 1 at the seat. Render draws it only above 0.04,
        // which is reached after about 20 ticks.
        seatFlash *= 0.85f;
    }

    /** Lays the rim points on the ground just outside the slab ring. */
    private void layRim() {
        Vec3 g = casterGround();
        // The rim sits 6% outside the slab ring so it shows past the feet of the slabs.
        double r = ringRadius() * 1.06;
        for (int i = 0; i < RIM_POINTS; i++) {
            double a = i * (Math.PI * 2 / RIM_POINTS);
            rim[i] = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r).add(0, 0.04, 0);
        }
    }

    // ========================= RENDERING =========================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawEdges(buffer, cam, camLeft, camUp, t);     // the crest trim + tempering seam
        drawWelds(buffer, cam, camLeft, camUp, t);     // the joint flashes
        drawRim(buffer, cam, camLeft, camUp, t);       // the settled bed-rim + roll
        if (seatFlash > 0.04f) {
            Vec3 g = casterGround();
            FxGeometry.disc(buffer, cam, new Vec3(g.x, g.y + 0.03, g.z), UP,
                (float) (ringRadius() * (1.0 + (1f - seatFlash) * 1.1)), 24,
                SILVER, STEEL, 0.28f * seatFlash * fade, 0f);
        }
    }

    /** The trim: each live panel's top rail, base rail and corner posts, and the tempering seam. */
    private void drawEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float band = temperBand(t);
        float w = (float) (reach() * 0.05) * scale;
        for (int i = 0; i < PANELS; i++) {
            Panel p = panels[i];
            if (p == null) continue;
            float g = rise(i, t);
            // Slabs that have barely started rising are skipped, so no flat slivers are drawn at
            // ground level.
            if (g <= 0.02f) continue;
            double h = liveHeight(i, t);
            Vec3 f0 = edgeAt(p, -1, 0, h), f1 = edgeAt(p, 1, 0, h);
            Vec3 c0 = edgeAt(p, -1, 1, h), c1 = edgeAt(p, 1, 1, h);
            float alpha = (0.5f + 0.4f * seatFlash) * g * fade;
            int rimColor = FxGeometry.lerpColor(SILVER, WHITE, seatFlash);
            FxGeometry.segment(buffer, cam, camLeft, camUp, f0, c0, w, rimColor, alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, f1, c1, w, rimColor, alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c0, c1, w * 1.2f, rimColor, alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, f0, f1, w * 0.8f,
                STEEL, alpha * 0.6f);
            if (band >= 0f) {
                Vec3 h0 = edgeAt(p, -1, band, h), h1 = edgeAt(p, 1, band, h);
                FxGeometry.segment(buffer, cam, camLeft, camUp, h0, h1, w * 2.2f,
                    SEAM, 0.75f * g * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, h0, h1, w * 0.9f,
                    SEAM_HOT, 0.85f * g * fade);
                Vec3 mid = h0.lerp(h1, 0.5);
                FxGeometry.spark(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                    (float) (reach() * 0.09) * scale, SEAM_HOT, SEAM, 0.55f * g * fade);
            }
        }
    }

    /**
     * The weld flare: a bright seam up every shared joint, snapping
     * bright at the seating and fading over WELD_TICKS.
     */
    private void drawWelds(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < seatTick) return;
        // The welds start at full brightness at the seat and fall linearly to nothing over
        // WELD_TICKS.
        float k = clamp01(1f - (t - seatTick) / WELD_TICKS);
        if (k <= 0.03f) return;
        float w = (float) (reach() * 0.055) * scale;
        for (int i = 0; i < PANELS; i++) {
            Panel a = panels[i], b = panels[(i + 1) % PANELS];
            // A joint is drawn only when both of the slabs beside it exist.
            if (a == null || b == null) continue;
            double ha = liveHeight(i, t), hb = liveHeight((i + 1) % PANELS, t);
            // The weld runs between two neighbours' facing edges, so any leftover gap is bridged
            // down the middle.
            Vec3 foot = edgeAt(a, 1, 0, ha).lerp(edgeAt(b, -1, 0, hb), 0.5);
            Vec3 crest = edgeAt(a, 1, 1, ha).lerp(edgeAt(b, -1, 1, hb), 0.5);
            FxGeometry.segment(buffer, cam, camLeft, camUp, foot, crest, w * 1.8f,
                SEAM, 0.6f * k * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, foot, crest, w * 0.7f,
                SEAM_HOT, 0.8f * k * fade);
            Vec3 at = foot.lerp(crest, 0.5);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (reach() * 0.07) * scale, WHITE, SEAM_HOT, 0.55f * k * fade);
        }
    }

    /**
     * The settled rim: a slim ring on the ground at the enclosure's
     * hem, lit by a calm travelling roll.
     */
    private void drawRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (rim[0] == null) return;
        // The rim fades in over 5 ticks after the seat. Before the seat the value is negative and
        // clamps to 0.
        float in = clamp01((t - seatTick) / 5f);
        float alpha = 0.42f * in * fade;
        if (alpha <= 0.02f) return;
        float w = (float) (reach() * 0.06) * scale;
        // The lit head moves 0.35 points per tick and wraps around the rim.
        int lead = (int) ((t - seatTick) * 0.35f) % RIM_POINTS;
        for (int i = 0; i < RIM_POINTS; i++) {
            Vec3 a = rim[i], b = rim[(i + 1) % RIM_POINTS];
            // The double modulo keeps the distance in 0..19 even when i - lead is negative.
            int ahead = ((i - lead) % RIM_POINTS + RIM_POINTS) % RIM_POINTS;
            // The lit head and the two points behind it glow at 1, 2/3 and 1/3.
            float lit = ahead < 3 ? 1f - ahead / 3f : 0f;
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * (1f + lit * 0.8f),
                FxGeometry.lerpColor(STEEL, WHITE, lit), alpha * (0.7f + 0.6f * lit));
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSlabs(fog, cam, t);
        drawChips(fog, cam, t);
    }

    /** The live slabs, each drawn as stacked shaded slices. */
    private void drawSlabs(VertexConsumer fog, Vec3 cam, float t) {
        float band = temperBand(t);
        for (int i = 0; i < PANELS; i++) {
            Panel p = panels[i];
            if (p == null) continue;
            float g = rise(i, t);
            if (g <= 0.02f) continue;
            float alpha = 0.92f * g * fade;
            for (int s = 0; s < PANEL_SLICES; s++) {
                Vec3[] q = sliceOf(p, i, s, t);
                // Each slice is coloured by its own lower and upper height fractions, so the
                // shading runs smoothly between slices.
                float k0 = s / (float) PANEL_SLICES, k1 = (s + 1) / (float) PANEL_SLICES;
                int c0 = slabColor(k0, band), c1 = slabColor(k1, band);
                FxGeometry.quadShaded(fog, cam,
                    q[0].x, q[0].y, q[0].z, c0, alpha,
                    q[1].x, q[1].y, q[1].z, c0, alpha,
                    q[2].x, q[2].y, q[2].z, c1, alpha,
                    q[3].x, q[3].y, q[3].z, c1, alpha);
            }
        }
    }

    /** Gunmetal → steel up the face, with the tempering front glowing hot. */
    private int slabColor(float k, float band) {
        int cold = FxGeometry.lerpColor(GUNMETAL, STEEL, k);
        if (band < 0f) return cold;
        // The glow reaches 0.25 of the face height on either side of the band. Its peak is capped
        // at 80% seam colour.
        float near = (float) Math.max(0.0, 1.0 - Math.abs(k - band) * 4.0);
        return FxGeometry.lerpColor(cold, SEAM, near * 0.8f);
    }

    /** The settling chips, drawn as small boulders in the dark. */
    private void drawChips(VertexConsumer fog, Vec3 cam, float t) {
        for (Chip c : chips) {
            Vec3 at = chipAt(c, t);
            FxGeometry.boulder(fog, cam, at, c.hx * scale, c.hy * scale, c.hz * scale,
                0.22f, c.seed, c.yaw, c.color, GUNMETAL, 0.88f * fade);
        }
    }
}
