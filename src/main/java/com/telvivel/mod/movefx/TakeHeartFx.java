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
 * Take Heart. Slivers gather on the caster while a wobbling ring churns on the
 * floor; the slivers are then shed to fall and burn out, and the effect resolves
 * into climbing hoops, a rim belt and a dark sheath around the caster.
 *
 * <p>Beats are authored against a base length and scaled to the real duration.
 * Everything drawn on the caster hangs off the drawn body box
 * ({@code posedUserBox}, falling back to {@code body()}), and everything on the
 * floor hangs off {@code casterGround()}.</p>
 */
final class TakeHeartFx extends AbstractSelfFx {

    // Colours.
    private static final int WHITE = 0xFFFFF0FF;
    private static final int PINK = 0xFFFF7ED8;
    private static final int MAGENTA = 0xFFD84BFF;
    private static final int VIOLET = 0xFF8A5CFF;
    private static final int DEEP = 0xFF4A1F8C;
    private static final int HAZE = 0xFF2B1A3D;

    // ===== Timing, in authored ticks out of AUTHORED, scaled to the real duration. ===
    private static final int AUTHORED = 50;

    /** End of the troubled phase: slivers spawn and the ring wobbles at full strength. */
    private static final int TROUBLE_AUTHORED = 14;
    /** By this beat the trouble has fully eased away. */
    private static final int HOLD_AUTHORED = 24;
    /** The slivers are shed. */
    private static final int SHED_AUTHORED = 28;
    /** Resolution: the hoops, rim belt and sheath begin. */
    private static final int RESOLVE_AUTHORED = 34;
    /** The closing chime; afterwards slow motes orbit the caster. */
    private static final int KEEP_AUTHORED = 44;

    /** Ticks before the end at which the self-channel finishes. */
    private static final float CHANNEL_RECOVERY = 8f;

    private static final int SLIVERS = 12;
    /** Floor-ring segments; each sits on its own ground level. */
    private static final int RING_POINTS = 24;
    /** Lattice bands down the sheath and round its girth. */
    private static final int SHEATH_BANDS = 5;
    private static final int SHEATH_SIDES = 16;
    private static final int HOOP_SIDES = 28;

    // ===== Shape. =================================================================

    /** Sheath radius relative to the drawn body's half-extents. */
    private static final double SHEATH_CLEAR = 1.14;
    /** How far the floor ring runs past the body, as a fraction of reach(). */
    private static final double RING_OUT = 0.38;
    /** How far the churn runs out past the sheath, as a fraction of reach(). */
    private static final double CHURN_OUT = 0.26;
    /** How far each ring segment strays off its line, at full trouble. */
    private static final double RING_BREAK = 0.17;

    /** Sliver length as a fraction of reach(). */
    private static final double SLIVER_LEN = 0.20;
    /** Peak sideways kink of a held sliver, as a fraction of its length. */
    private static final double SLIVER_KINK = 0.42;

    /** Downward pull on a falling sliver, per tick. */
    private static final double SHED_GRAVITY = 0.026;

    /** Per-tick velocity damping of a falling sliver. */
    private static final double SHED_DRAG = 0.965;
    /** Fraction of horizontal velocity kept when a sliver lands. */
    private static final double SHED_SKID = 0.34;

    /** How long a landed sliver keeps glowing. */
    private static final int BURN_TICKS = 14;

    // ===== The hoops. =============================================================

    /** Climb-progress offset of the second hoop behind the first. */
    private static final float HOOP_LAG = 0.34f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A sliver held on the body, later shed to fall and burn out. */
    private static final class Sliver {
        /** Offset from the caster's drawn centre while still held. */
        Vec3 hold;
        /** Outward direction, unit. */
        Vec3 out;
        /** The direction it kinks along, unit and horizontal. */
        Vec3 perp;
        double len;
        double phase;

        boolean shed;
        Vec3 pos, prev, vel;
        /** Height it comes to rest at; NaN until it starts falling. */
        double rest = Double.NaN;
        int restedAt = -1;
    }

    private final List<Sliver> slivers = new ArrayList<>();

    // Per-segment wobble for the floor ring, so it chatters instead of shrinking.
    private final double[] ringErr = new double[RING_POINTS];
    private final double[] ringPhase = new double[RING_POINTS];
    /** Ring points at their current level, rebuilt each tick. */
    private final Vec3[] ringPts = new Vec3[RING_POINTS];

    // Flashes that decay each tick.
    private float shedFlash;
    private float resolveFlash;

    // The beat map. Each beat is kept at least two ticks after the one before it,
    // so short durations never run a beat backwards.
    private final int troubleEnd;
    private final int holdEnd;
    private final int shedTick;
    private final int resolveTick;
    private final int keepTick;

    private final float hoopClimb;

    TakeHeartFx(Entity user, Vec3 pos, float scale, int durationTicks) {
        super(user, pos, scale, durationTicks);

        // Each beat is capped by the authored time and by a share of the duration, then floored at
        // two ticks past the previous beat. The floor is applied last, so ordering wins over the
        // cap. At duration 20 the beats come out as 6, 10, 12, 14 and 18. The shed beat's cap of
        // 10 is overridden by holdEnd + 2.
        this.troubleEnd = Math.max(2, Math.min(beat(TROUBLE_AUTHORED), duration / 3));
        this.holdEnd = Math.max(troubleEnd + 2, Math.min(beat(HOLD_AUTHORED), duration * 3 / 5));
        this.shedTick = Math.max(holdEnd + 2, Math.min(beat(SHED_AUTHORED), duration - 10));
        this.resolveTick = Math.max(shedTick + 2, Math.min(beat(RESOLVE_AUTHORED), duration - 6));
        this.keepTick = Math.max(resolveTick + 2, Math.min(beat(KEEP_AUTHORED), duration - 2));
        // The climb length is chosen so the second hoop, which runs HOOP_LAG behind the first,
        // finishes exactly at keepTick, because (1 + HOOP_LAG) * hoopClimb = keepTick -
        // resolveTick. At duration 50 that is 10 / 1.34, about 7.46 ticks. The floor of 3 keeps a
        // short cast from flashing the hoops past in a tick or two.
        this.hoopClimb = Math.max(3f, (keepTick - resolveTick) / (1f + HOOP_LAG));

        for (int i = 0; i < RING_POINTS; i++) {
            // Each segment gets a fixed stray in [-1, 1) and its own sine phase, so segments
            // chatter out of step instead of the whole ring pulsing together.
            ringErr[i] = (rnd.nextDouble() - 0.5) * 2.0;
            ringPhase[i] = rnd.nextDouble() * Math.PI * 2.0;
        }
    }

    /** Scale an authored beat to this cast's real length. */
    private int beat(int authored) {
        // The multiplication stays in int before the float divide, and the result is never below
        // 1. At duration 30 with authored 14, 420 / 50 = 8.4 rounds to 8.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // This is smoothstep, 3e² - 2e³, on the clamped input: 0 at 0, 1 at 1, with zero slope at
        // both ends.
        return e * e * (3f - 2f * e);
    }

    // ===== The drawn body. One box, used by everything that shows on the caster.
    // Falls back to body() when no posed box is available. =======================

    private AABB drawnBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double reach() {
        AABB b = drawnBody();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** The drawn body centre: the pivot the sheath, the slivers and the belt hang off. */
    private Vec3 drawnCenter() {
        return drawnBody().getCenter();
    }

    private double sheathRx() {
        AABB b = drawnBody();
        // The sheath uses the wider horizontal extent for both x and z, so its girth is circular
        // rather than following the box.
        return Math.max(b.getXsize(), b.getZsize()) * 0.5 * SHEATH_CLEAR;
    }

    private double sheathRy() {
        return drawnBody().getYsize() * 0.5 * SHEATH_CLEAR;
    }

    /** A point on the clearance ellipsoid at parametric (lat, lon), pushed out by {@code grow}. */
    private Vec3 onSheath(Vec3 c, double lat, double lon, double grow) {
        double cl = Math.cos(lat);
        return c.add(cl * Math.cos(lon) * sheathRx() * grow, Math.sin(lat) * sheathRy() * grow,
                cl * Math.sin(lon) * sheathRx() * grow);
    }

    // ===== Shared envelope: 1 up to troubleEnd, easing to 0 by holdEnd. ==========

    private float trouble(float t) {
        // The trouble envelope is inclusive at troubleEnd and reaches exactly 0 from holdEnd on.
        // Everything scaled by it goes fully still after holdEnd.
        if (t <= troubleEnd) return 1f;
        if (t >= holdEnd) return 0f;
        return 1f - ease((t - troubleEnd) / (float) (holdEnd - troubleEnd));
    }

    private double ringRadius() {
        AABB b = drawnBody();
        return Math.max(b.getXsize(), b.getZsize()) * 0.5 + reach() * RING_OUT;
    }

    /**
     * Rebuild the floor ring each tick. Each segment sits on its own ground level
     * and wobbles with the current trouble, around the caster's ground.
     */
    private void buildRing() {
        Vec3 g = casterGround();
        double r = ringRadius();
        float k = trouble(age);

        for (int i = 0; i < RING_POINTS; i++) {
            double a = Math.PI * 2 / RING_POINTS * i;
            double wob = ringErr[i] * reach() * RING_BREAK * k
                    + Math.sin(age * 0.22 + ringPhase[i]) * reach() * 0.05 * k;
            // The radius is floored at 35% of the base radius, so a large inward wobble can never
            // pull a segment through the caster's centre.
            double rr = Math.max(r * 0.35, r + wob);
            double x = g.x + Math.cos(a) * rr;
            double z = g.z + Math.sin(a) * rr;
            // The ground is sampled per segment at that segment's own x and z, so the ring follows
            // uneven floor rather than one flat level. The small lift keeps it just above the
            // sampled surface.
            ringPts[i] = groundAt(x, z).add(0, 0.045, 0);
        }
    }

    // ===== Slivers =============================================================

    /** Adds a sliver rooted at a random point on the body, pointing outward. */
    private void spawnSliver() {
        Vec3 c = drawnCenter();
        Vec3 at = onBody();
        Vec3 off = at.subtract(c);
        // This falls back to +X when the sampled body point coincides with the centre and there is
        // no direction to normalise.
        Vec3 out = off.lengthSqr() > 1.0e-6 ? off.normalize() : new Vec3(1, 0, 0);

        Vec3 perp = out.cross(UP);
        // A vertical outward direction crosses UP to zero, so +X stands in for the kink axis.
        if (perp.lengthSqr() < 1.0e-6) perp = new Vec3(1, 0, 0);

        Sliver s = new Sliver();
        s.hold = off;
        s.out = out;
        s.perp = perp.normalize();
        s.len = reach() * SLIVER_LEN * (0.7 + rnd.nextDouble() * 0.6);
        s.phase = rnd.nextDouble() * Math.PI * 2.0;
        slivers.add(s);
    }

    /** The sliver's root point, following the body while it is still held. */
    private Vec3 sliverRoot(Sliver s) {
        // A held sliver is stored as an offset, so it follows the body as it moves. Once shed it
        // uses its own simulated position.
        return s.shed ? s.pos : drawnCenter().add(s.hold);
    }

    /** Sideways swing of a held sliver, shrinking as the trouble eases. */
    private double kink(Sliver s, float t) {
        return s.len * SLIVER_KINK * trouble(t) * Math.sin(t * 0.45 + s.phase);
    }

    /** Advance every shed sliver one tick: fall until it lands, then burn out. */
    private void advanceSlivers() {
        Vec3 g = casterGround();
        Iterator<Sliver> it = slivers.iterator();
        while (it.hasNext()) {
            Sliver s = it.next();
            if (!s.shed) continue;
            // prev is saved before moving, so slidePos can interpolate between the last two ticks.
            s.prev = s.pos;

            if (s.restedAt < 0) {
                s.vel = s.vel.add(0, -SHED_GRAVITY, 0).scale(SHED_DRAG);
                // The landing height is sampled once, at the x and z where the sliver first starts
                // descending, and then kept. Horizontal drift after that does not re-sample the
                // ground.
                if (Double.isNaN(s.rest) && s.vel.y < 0) {
                    s.rest = surfaceUnder(s.pos.x, s.pos.z, g.y) + 0.05;
                }

                Vec3 next = s.pos.add(s.vel);
                // Landing clamps the sliver to the rest height, zeroes its vertical speed and
                // keeps only SHED_SKID of its horizontal speed, so it skids a little.
                if (!Double.isNaN(s.rest) && next.y <= s.rest) {
                    next = new Vec3(next.x, s.rest, next.z);
                    s.vel = new Vec3(s.vel.x * SHED_SKID, 0, s.vel.z * SHED_SKID);
                    s.restedAt = age;
                    // A landing drip plays roughly one time in three.
                    if (rnd.nextInt(3) == 0) {
                        sound(next, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2f, 1.05f + rnd.nextFloat() * 0.35f);
                    }
                }
                s.pos = next;
            } else {
                // Burning out where it fell.
                s.pos = s.pos.add(s.vel);
                // After landing, the skid decays by 0.62 per tick, so the sliver creeps only a
                // short way while it burns.
                s.vel = s.vel.scale(0.62);
                // Removal goes through the iterator so the list can shrink while being walked. A
                // landed sliver lives exactly BURN_TICKS ticks after restedAt.
                if (age - s.restedAt >= BURN_TICKS) it.remove();
            }
        }
    }

    @Override
    protected void onTick() {
        // ===== 0. The channel begins. ==========================================
        if (age == 1) {
            // The self-channel ends CHANNEL_RECOVERY ticks before the effect itself does.
            channelSelf(duration - CHANNEL_RECOVERY);
            sound(drawnCenter(), SoundEvents.CONDUIT_ACTIVATE, 0.50f, 0.62f);
            sound(drawnCenter(), SoundEvents.WATER_AMBIENT, 0.35f, 0.70f);
        }

        // The floor ring runs the whole cast.
        buildRing();

        // ===== 1. Slivers gather on the body. ===================================
        if (age <= troubleEnd) {
            // Two spawns per tick fill all SLIVERS within six ticks. The size checks stop the list
            // from growing past the cap while the trouble lasts.
            if (slivers.size() < SLIVERS) spawnSliver();
            if (slivers.size() < SLIVERS) spawnSliver();

            if (age % 5 == 0) {
                sound(drawnCenter(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.22f, 0.60f + rnd.nextFloat() * 0.25f);
            }
        }

        // ===== 2. Haze churns around the sheath while the trouble lasts. ========
        float churn = trouble(age);
        // The churn runs every other tick and stops once the envelope is nearly zero. Its spread,
        // speed and alpha all shrink with it.
        if (churn > 0.02f && age % 2 == 0) {
            Vec3 c = drawnCenter();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = sheathRx() + reach() * CHURN_OUT * (0.4 + rnd.nextDouble() * churn);
            Vec3 at = new Vec3(c.x + Math.cos(a) * r,
                    c.y + (rnd.nextDouble() - 0.5) * drawnBody().getYsize() * 0.8,
                    c.z + Math.sin(a) * r);
            // The swirl is the tangent at angle a, so the haze drifts round the caster rather than
            // outward.
            Vec3 swirl = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.035 * churn);
            puff(at, swirl.add(0, 0.012, 0), 22 + rnd.nextInt(10), (float) (reach() * 0.16),
                    0.012f, HAZE, 0.24f * churn, -0.0012f, 0.93f);
        }

        // This resonance plays on the first tick after the full-strength trouble ends.
        if (age == troubleEnd + 1) {
            sound(drawnCenter(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 0.78f);
        }

        // ===== 3. Held slivers give off motes until they are shed. ==============
        if (age > troubleEnd && age < shedTick && age % 4 == 0) {
            for (Sliver s : slivers) {
                if (rnd.nextInt(3) != 0) continue;
                mote(sliverRoot(s), s.out.scale(0.012), 10, 0.035f * scale,
                        VIOLET, DEEP, 0f, 0.95f);
            }
        }

        // ===== 4. The shed: slivers are thrown off and start to fall. ===========
        if (age == shedTick) {
            shedFlash = 1f;
            sound(drawnCenter(), SoundEvents.GLASS_PLACE, 0.45f, 0.95f);
            sound(drawnCenter(), SoundEvents.PLAYER_SPLASH, 0.40f, 0.85f);
            sound(drawnCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 1.05f);

            for (Sliver s : slivers) {
                s.shed = true;
                s.pos = sliverRoot(s);
                s.prev = s.pos;
                s.vel = s.out.scale(0.035 + rnd.nextDouble() * 0.03)
                        .add(0, 0.020 + rnd.nextDouble() * 0.03, 0);
            }

            // Motes dropping off the body.
            for (int i = 0; i < 16; i++) {
                mote(onBody(), jitter(0.02).add(0, -0.02 - rnd.nextDouble() * 0.02, 0),
                        12 + rnd.nextInt(6), 0.040f * scale, MAGENTA, WHITE, 0.004f, 0.94f);
            }
        }

        // ===== 5. Resolve: motes rise off the body. =============================
        if (age == resolveTick) {
            resolveFlash = 1f;
            sound(drawnCenter(), SoundEvents.BEACON_POWER_SELECT, 0.60f, 0.95f);
            sound(drawnCenter(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.45f, 1.30f);

            for (int i = 0; i < 14; i++) {
                mote(onBody(), jitter(0.012).add(0, 0.045 + rnd.nextDouble() * 0.03, 0),
                        20 + rnd.nextInt(10), 0.042f * scale, PINK, WHITE, -0.0016f, 0.97f);
            }
        }

        // ===== 6. A steady trickle of rising motes until the keep beat. =========
        if (age > resolveTick && age < keepTick && age % 3 == 0) {
            mote(onBody(), new Vec3(0, 0.028, 0).add(jitter(0.005)),
                    24, 0.035f * scale, PINK, WHITE, -0.0010f, 0.98f);
        }

        // ===== 7. Keep: the closing chime. ======================================
        if (age == keepTick) {
            sound(drawnCenter(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.50f, 1.55f);
            sound(casterGround(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.40f, 1.40f);
        }

        // ===== 8. Afterwards, a light mote slowly orbiting the caster. ==========
        if (age > keepTick && age % 6 == 0) {
            Vec3 c = drawnCenter();
            double a = age * 0.05;
            mote(new Vec3(c.x + Math.cos(a) * sheathRx() * 1.15, c.y,
                            c.z + Math.sin(a) * sheathRx() * 1.15),
                    new Vec3(0, 0.014, 0), 26, 0.033f * scale, WHITE, PINK, -0.0008f, 0.99f);
        }

        // ===== 9. Simulation. ======================================================
        advanceSlivers();

        // The flashes decay geometrically. shedFlash falls below the 0.04 draw threshold about 22
        // ticks after it is set, since 0.86²² is about 0.036.
        shedFlash *= 0.86f;
        resolveFlash *= 0.89f;
    }

    // ===== Rendering. ==============================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ---- 1. The floor ring. -------------------------------------------------------
        drawFloorRing(buffer, cam, camLeft, camUp, t);

        // ---- 2. The two hoops, climbing from the floor. -------------------------------
        drawHoops(buffer, cam, t);

        // ---- 3. The rim belt round the body. ------------------------------------------
        drawRimBelt(buffer, cam, camLeft, camUp, t);

        // ---- 4. Slivers in flight and burning out where they land. --------------------
        drawEmbers(buffer, cam, camLeft, camUp, t);

        // ---- 5. The shed burst on the floor. ------------------------------------------
        if (shedFlash > 0.04f) {
            Vec3 g = casterGround();
            FxGeometry.disc(buffer, cam, new Vec3(g.x, g.y + 0.035, g.z), UP,
                    (float) (ringRadius() * (0.6 + (1f - shedFlash) * 0.8)), 22,
                    MAGENTA, VIOLET, 0.22f * shedFlash * fade, 0f);
        }
    }

    /**
     * The floor ring: magenta while troubled, easing to pink as it calms, with
     * sparks on every other point while the trouble lasts. Every segment sits on
     * the caster's ground.
     */
    private void drawFloorRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The ring points are only built in onTick, so a frame drawn before the first tick has
        // nothing to draw.
        if (ringPts[0] == null) return;

        float k = trouble(t);
        // The ring brightens as the trouble eases and gets an extra lift during the resolve flash.
        float alpha = (0.30f + 0.28f * (1f - k) + 0.22f * resolveFlash) * fade;
        if (alpha <= 0.02f) return;

        float w = (float) (reach() * 0.055) * scale;
        int c = FxGeometry.lerpColor(MAGENTA, PINK, 1f - k);
        for (int i = 0; i < RING_POINTS; i++) {
            // The modulo joins the last point back to the first, closing the loop.
            FxGeometry.segment(buffer, cam, camLeft, camUp, ringPts[i], ringPts[(i + 1) % RING_POINTS], w, c, alpha);
        }

        // Sparks sit on every other point and stop once the trouble has nearly gone.
        if (k > 0.05f) {
            for (int i = 0; i < RING_POINTS; i += 2) {
                Vec3 a = ringPts[i];
                FxGeometry.spark(buffer, cam, camLeft, camUp, a.x, a.y, a.z,
                        (float) (reach() * 0.05) * scale, VIOLET, DEEP, 0.45f * k * fade);
            }
        }
    }

    /** Two rings, offset in time, climbing from the ground past the top of the body. */
    private void drawHoops(VertexConsumer buffer, Vec3 cam, float t) {
        // No hoop appears before the resolve beat. Each hoop is drawn only while its own progress
        // k lies strictly between 0 and 1.
        if (t < resolveTick) return;

        Vec3 g = casterGround();
        AABB b = drawnBody();
        // The climb runs from the caster's ground to 35% of reach() above the top of the drawn
        // body.
        double span = b.maxY - g.y + reach() * 0.35;

        for (int h = 0; h < 2; h++) {
            float k = (t - resolveTick) / hoopClimb - h * HOOP_LAG;
            if (k <= 0f || k >= 1f) continue;

            double y = g.y + span * ease(k);
            // Widens as it climbs, then narrows again near the top.
            double swell = 0.55 + 0.65 * Math.sin(Math.PI * Math.min(1.0, k * 1.1));
            float r = (float) (sheathRx() * swell * 1.35);
            // The alpha is a half-sine over the climb, so each hoop fades in at the floor and out
            // at the top. The second hoop is dimmer.
            float alpha = (float) Math.sin(clamp01(k) * Math.PI) * (h == 0 ? 0.70f : 0.50f) * fade;
            if (alpha <= 0.02f) continue;

            FxGeometry.ringDir(buffer, cam, g.x, y, g.z, UP, r,
                    (float) (reach() * (h == 0 ? 0.10 : 0.07)) * scale,
                    h == 0 ? WHITE : PINK, alpha, HOOP_SIDES);
            FxGeometry.ringDir(buffer, cam, g.x, y, g.z, UP, r * 1.1f,
                    (float) (reach() * 0.035) * scale, MAGENTA, alpha * 0.55f, HOOP_SIDES);
        }
    }

    /**
     * A belt round the sheath's equator that fades in after the resolve beat,
     * with a highlight travelling round it. Built on the drawn body only.
     */
    private void drawRimBelt(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The belt fades in linearly over 8 ticks after the resolve beat. The sheath uses 10.
        float set = t < resolveTick ? 0f : clamp01((t - resolveTick) / 8f);
        if (set <= 0.02f) return;

        Vec3 c = drawnCenter();
        float alpha = (0.42f + 0.30f * resolveFlash) * set * fade;
        float w = (float) (reach() * 0.055) * scale;

        // The loop starts at longitude 0 and runs through SHEATH_SIDES inclusive, so the last
        // segment ends back at the start and closes the belt. The 1.03 grow sets the belt just
        // outside the sheath.
        Vec3 prev = onSheath(c, 0, 0, 1.03);
        for (int i = 1; i <= SHEATH_SIDES; i++) {
            double lon = Math.PI * 2 / SHEATH_SIDES * i;
            Vec3 at = onSheath(c, 0, lon, 1.03);
            // The highlight travels round the belt over time.
            float spec = 0.45f + 0.55f * (float) Math.max(0, Math.sin(lon - t * 0.06));
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w,
                    FxGeometry.lerpColor(PINK, WHITE, spec), alpha * spec);
            prev = at;
        }
    }

    /** Shed slivers in flight as sparks; landed ones as fading sparks with a spreading ring. */
    private void drawEmbers(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Sliver s : slivers) {
            if (!s.shed) continue;
            Vec3 at = slidePos(s, t);

            if (s.restedAt < 0) {
                // Still falling.
                FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        (float) (s.len * 0.30) * scale, VIOLET, DEEP, 0.55f * fade);
                continue;
            }

            // The burn runs from 1 at landing to 0 after BURN_TICKS, matching the tick at which
            // advanceSlivers removes the sliver.
            float burn = 1f - clamp01((t - s.restedAt) / (float) BURN_TICKS);
            if (burn <= 0.02f) continue;

            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y + 0.02, at.z,
                    (float) (s.len * 0.34 * burn) * scale, MAGENTA, VIOLET, 0.45f * burn * fade);
            // A ring spreading round where the sliver landed, fading as it does.
            FxGeometry.ringDir(buffer, cam, at.x, at.y + 0.02, at.z, UP,
                    (float) (s.len * (0.5 + (1f - burn) * 0.9)), (float) (s.len * 0.18),
                    VIOLET, 0.30f * burn * fade, 12);
        }
    }

    /** A sliver's position this frame, interpolated across the last tick. */
    private Vec3 slidePos(Sliver s, float t) {
        // With no previous position there is nothing to interpolate. An unset position falls back
        // to the drawn centre.
        if (s.prev == null || s.pos == null) return s.pos == null ? drawnCenter() : s.pos;
        // t - age is the partial-tick fraction, clamped to [0, 1] so rendering never extrapolates
        // past the last simulated position.
        return s.prev.lerp(s.pos, Math.max(0.0, Math.min(1.0, t - age)));
    }

    /** The dark pass: the shaded sheath and the slivers themselves. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSheath(fog, cam, t);
        drawSlivers(fog, cam, camLeft, camUp, t);
    }

    /**
     * The sheath: a shaded lattice of facets on the clearance ellipsoid, fading
     * in over the ticks after the resolve beat, deep at the bottom and violet at
     * the top.
     */
    private void drawSheath(VertexConsumer fog, Vec3 cam, float t) {
        // The sheath fades in linearly over 10 ticks after the resolve beat, and is capped at a
        // faint 0.17 alpha.
        float set = t < resolveTick ? 0f : clamp01((t - resolveTick) / 10f);
        if (set <= 0.02f) return;
        float alpha = 0.17f * set * fade;

        Vec3 c = drawnCenter();
        final double pi = Math.PI;
        for (int r = 0; r < SHEATH_BANDS; r++) {
            // The bands split latitude from -π/2 to π/2 evenly. Each facet is shaded from its
            // lower band's colour to its upper band's, running deep to violet from bottom to top.
            double l0 = -pi / 2 + pi * r / SHEATH_BANDS;
            double l1 = -pi / 2 + pi * (r + 1) / SHEATH_BANDS;
            int c0 = FxGeometry.lerpColor(DEEP, VIOLET, r / (float) SHEATH_BANDS);
            int c1 = FxGeometry.lerpColor(DEEP, VIOLET, (r + 1) / (float) SHEATH_BANDS);

            for (int i = 0; i < SHEATH_SIDES; i++) {
                double o0 = Math.PI * 2 / SHEATH_SIDES * i;
                double o1 = Math.PI * 2 / SHEATH_SIDES * (i + 1);
                Vec3 p00 = onSheath(c, l0, o0, 1.0);
                Vec3 p01 = onSheath(c, l0, o1, 1.0);
                Vec3 p11 = onSheath(c, l1, o1, 1.0);
                Vec3 p10 = onSheath(c, l1, o0, 1.0);
                FxGeometry.quadShaded(fog, cam,
                        p00.x, p00.y, p00.z, c0, alpha,
                        p01.x, p01.y, p01.z, c0, alpha,
                        p11.x, p11.y, p11.z, c1, alpha,
                        p10.x, p10.y, p10.z, c1, alpha);
            }
        }
    }

    private void drawSlivers(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Sliver s : slivers) {
            if (!s.shed) {
                Vec3 root = sliverRoot(s);
                Vec3 tip = root.add(s.out.scale(s.len));
                // The midpoint is pushed sideways by the kink, which scales with trouble. Held
                // slivers therefore straighten as the trouble eases.
                Vec3 mid = root.add(s.out.scale(s.len * 0.5)).add(s.perp.scale(kink(s, t)));
                // A held sliver as a kinked dark ribbon.
                FxGeometry.ribbon(fog, cam, camLeft, camUp,
                        new Vec3[]{root, mid, tip}, (float) (s.len * 0.34) * scale,
                        (float) (s.len * 0.06) * scale, DEEP, HAZE, 0.8f * fade, 0.3f * fade);
            } else {
                // A falling sliver keeps full size. A landed one shrinks with its burn.
                float burn = s.restedAt < 0 ? 1f : 1f - clamp01((t - s.restedAt) / (float) BURN_TICKS);
                if (burn <= 0.02f) continue;
                Vec3 at = slidePos(s, t);
                Vec3 tip = at.add(s.out.scale(s.len * burn));
                FxGeometry.shard(fog, cam, at, tip, (float) (s.len * 0.26 * burn) * scale,
                        DEEP, HAZE, 0.85f * burn * fade);
            }
        }
    }
}
