package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Dive submerge: a pool of water rises around the caster's feet, the body
 * sinks in through a closing funnel and a ring of shards, and a dark hull
 * then circles beneath the surface while ripples spread across it.
 */
final class DiveSubmergeFx extends AbstractSelfFx {

    /**
     * Deepest blue, used at the base of the water walls and on the surface disc.
     */
    private static final int DEEP  = 0xFF0A3A68;
    private static final int SEA   = 0xFF1E6FB4;
    /** Pale blue for ripples, swells and rising motes. */
    private static final int PALE  = 0xFF8FD8FF;
    private static final int FOAM  = 0xFFF2FEFF;
    /** Dark blue body of the submerged hull. */
    private static final int HULL  = 0xFF091B2A;
    /** Near-black shade used under the funnel and on the hull. */
    private static final int BORE  = 0xFF04101B;

    /**
     * Beat constants are tick counts for a 36-tick run; beat() rescales them, so with
     * durationTicks 72 FLOOD_END 14 becomes 28.
     */
    private static final int   NOMINAL    = 36;   // beat count scales from this
    /**
     * Flood runs ticks 1 to floodEnd, entry up to entryEnd, and the swim fills the rest.
     */
    private static final int   FLOOD_END  = 14;
    private static final int   ENTRY_END  = 26;
    private static final double POOL_SPAN = 3.0;
    /**
     * Surface height as a fraction of body height: 0.55 once flooded, plus 0.6 as the body enters,
     * reaching 1.15 of height.
     */
    private static final double CHEST     = 0.55;
    private static final double SUBMERGE  = 0.6;

    private static final int   RIM_SEGMENTS = 24;
    private static final int   SURFACE_SIDES = 20;
    private static final int   SWELLS = 8;
    private static final int   SWELL_POINTS = 4;
    private static final int   MAX_RIPPLES = 5;
    private static final int   RIPPLE_LIFE = 22;
    private static final int   SEAL_TEETH = 8;
    private static final int   FUNNEL_SIDES = 12;

    /**
     * Shared upward normal for discs and bands laid flat on the surface.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Ripple {
        Vec3 at;
        int born;
        float span;
    }

    /**
     * Holds at most MAX_RIPPLES rings; the oldest is dropped first when full.
     */
    private final List<Ripple> ripples = new ArrayList<>();
    private final int floodEnd;
    private final int entryEnd;
    /**
     * Ground height fixed at construction, so the pool stays put even if the caster moves.
     */
    private final double fieldY;
    private Vec3 poolAt;
    private double reach;
    private float flood;
    private float entry;
    private float bump;

    DiveSubmergeFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.floodEnd = beat(FLOOD_END);
        // Keeps the entry phase at least four ticks long even when short durations make both beats
        // round close together.
        this.entryEnd = Math.max(floodEnd + 4, beat(ENTRY_END));
        this.fieldY = feet.y;
    }

    /** Scale a nominal beat count to this effect's actual duration. */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private static float clamp01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }

    /**
     * Smoothstep: 0 and 1 map to themselves with flat slope at both ends; 0.5 maps to 0.5.
     */
    private static float ease(float f) { return f * f * (3 - 2 * f); }

    /**
     * The 0.12 floor keeps a small pool visible on the first flood ticks instead of a zero radius.
     */
    private double poolRadius() { return reach * POOL_SPAN * Math.max(0.12, ease(flood)); }

    /**
     * Never below 0.12 so walls and surface always have some height.
     */
    private double level() { return Math.max(0.12, height() * (CHEST * ease(flood) + SUBMERGE * ease(entry))); }

    private Vec3 surfaceAt() { return new Vec3(poolAt.x, fieldY + level(), poolAt.z); }

    /** The hull's position: a slow circle around the pool centre, below the surface. */
    private Vec3 hullAt(float t) {
        // 0.055 radians per tick makes one lap take about 114 ticks.
        double a = t * 0.055;
        double r = reach * 1.15;
        return new Vec3(poolAt.x + Math.cos(a) * r, fieldY + level() * 0.45, poolAt.z + Math.sin(a) * r);
    }

    /** The hull's heading: the tangent of its circular path. */
    private Vec3 hullHeading(float t) {
        double a = t * 0.055;
        // Derivative of the cos/sin path in hullAt, so the hull always points along its direction
        // of travel.
        return new Vec3(-Math.sin(a), 0.0, Math.cos(a));
    }

    @Override
    protected void onTick() {
        // Size and centre are fixed on the first tick rather than in the constructor, and poolAt
        // stays null until then, which the render passes check.
        if (poolAt == null) {
            // Pool scale follows the wider horizontal side of the body, never below 0.5.
            reach = Math.max(0.5, Math.max(body().getXsize(), body().getZsize()) * 0.6);
            poolAt = new Vec3(targetCenter.x, fieldY, targetCenter.z);
        }

        if (age <= floodEnd) {
            // Adds 1/floodEnd per tick, so flood reaches 1 exactly at floodEnd.
            flood = Math.min(1f, flood + 1f / Math.max(1, floodEnd));
            gatherSelf(0.3f + 0.3f * flood);
            if (age == 1) {
                channelSelf(floodEnd);
                // the pool starts to rise: water, a splash and a paddle
                sound(poolAt, SoundEvents.WATER_AMBIENT, 0.95f, 0.85f);
                sound(poolAt, SoundEvents.SPLASH_POTION_BREAK, 0.85f, 0.7f);
                sound(poolAt, SoundEvents.BOAT_PADDLE_WATER, 0.7f, 0.6f);
            }
            if (age % 3 == 0) sound(poolAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.75f + rnd.nextFloat() * 0.5f);
            if (age % 5 == 0) {
                sound(poolAt, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.35f, 1.1f + rnd.nextFloat() * 0.4f);
                pushRipple(poolAt, (float) (reach * 0.4));
            }

            // whitewater spraying beyond the rim
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(poolAt, (float) poolRadius(), a)
                        .add(0, level() * (0.4 + rnd.nextDouble() * 0.6), 0);
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(at, out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.06 + rnd.nextDouble() * 0.05, 0),
                        12 + rnd.nextInt(8), 0.055f, FOAM, PALE, 0.012f, 0.95f);
            }
            // pale bubbles rising through the water around the body
            mote(center().add(jitter(reach * 0.5)).subtract(0, height() * 0.2, 0),
                    new Vec3(0, 0.07 + rnd.nextDouble() * 0.04, 0), 14 + rnd.nextInt(8), 0.045f,
                    PALE, SEA, -0.004f, 0.97f);
            traumaNear(0.06f, 14);
            advanceRipples();
            // Returning keeps each tick in exactly one phase.
            return;
        }

        if (age <= entryEnd) {
            // Runs from 1/(entryEnd-floodEnd) on the first entry tick up to 1 at entryEnd.
            entry = clamp01((age - floodEnd) / (float) Math.max(1, entryEnd - floodEnd));

            if (age == floodEnd + 1) {
                sound(poolAt, SoundEvents.DOLPHIN_SPLASH, 1f, 0.85f);
                sound(poolAt, SoundEvents.SPLASH_POTION_BREAK, 0.9f, 0.62f);
                sound(poolAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.7f, 0.6f);
                traumaNear(0.08f, 16);
                pushRipple(poolAt, (float) (reach * 0.9));
            }
            // bubbles fizzing as the body goes under
            if (age % 2 == 0) {
                sound(poolAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.9f + rnd.nextFloat() * 0.6f);
                mote(surfaceAt().add(jitter(reach * 0.8)),
                        new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        12 + rnd.nextInt(6), 0.05f, PALE, SEA, -0.004f, 0.96f);
            }
            // the surface closes over the body with a bump and a foam burst
            if (age == entryEnd - 2) {
                bump = 1f;
                sound(poolAt, SoundEvents.SPLASH_POTION_BREAK, 0.6f, 1.25f);
                pushRipple(poolAt, (float) (reach * 0.6));
                for (int i = 0; i < 12; i++) {
                    Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
                    mote(surfaceAt().add(out.scale(reach * 0.35)),
                            out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.11 + rnd.nextDouble() * 0.06, 0),
                            14 + rnd.nextInt(8), 0.055f, FOAM, PALE, 0.016f, 0.95f);
                }
            }
            // Bump is set to 1 on the closing tick and decays by 0.8 per tick afterwards.
            if (age != entryEnd - 2) bump *= 0.8f;
            advanceRipples();
            return;
        }

        // ---- The swim: the hull circles beneath the surface ----
        if (age == entryEnd + 1) {
            sound(poolAt, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.55f, 0.9f);
        }
        if (age % 4 == 0) {
            pushRipple(hullAt(age), (float) (reach * 0.35));
            mote(hullAt(age).add(0, level() * 0.4, 0).add(jitter(reach * 0.2)),
                    new Vec3(0, 0.05, 0), 12 + rnd.nextInt(6), 0.045f, PALE, SEA, -0.003f, 0.96f);
        }
        if (age % 6 == 0) sound(poolAt, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 1.2f + rnd.nextFloat() * 0.4f);
        if (age % 9 == 0) sound(poolAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.25f, 1.3f + rnd.nextFloat() * 0.4f);
        // Slower decay during the swim, so any leftover bump fades out gently.
        bump *= 0.86f;
        advanceRipples();
    }

    private void pushRipple(Vec3 at, float span) {
        if (ripples.size() >= MAX_RIPPLES) ripples.remove(0);
        Ripple r = new Ripple();
        // Ripples are flattened to ground height; the surface pass lifts them to the water level
        // when drawn.
        r.at = new Vec3(at.x, fieldY, at.z);
        r.born = age;
        r.span = span;
        ripples.add(r);
    }

    /**
     * A ripple lives RIPPLE_LIFE ticks from when it was pushed.
     */
    private void advanceRipples() { ripples.removeIf(r -> age - r.born >= RIPPLE_LIFE); }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the first tick or while the pool is still negligible.
        if (poolAt == null || flood <= 0.01f) return;
        float a = fade;
        drawRim(buffer, cam, camLeft, camUp, t, a);
        drawSurface(buffer, cam, camLeft, camUp, t, a);
        // The funnel appears only during the entry, while it is partly closed.
        if (entry > 0.01f && entry < 0.99f) drawFunnel(buffer, cam, a);
        // The seal stays two ticks past entryEnd so the closing shards overlap the hull's fade-in.
        if (entry > 0.01f && age <= entryEnd + 2) drawSeal(buffer, cam, a);
        if (bump > 0.03f) {
            FxGeometry.sphereBand(buffer, cam, surfaceAt(), UP, (float) (reach * 0.7 * bump),
                    0.05f, 1.45f, 2, 14, SEA, FOAM, 0.3f * bump * a, 0.45f * bump * a);
        }
    }

    /** The water wall rising from the ground: deep-to-sea bands topped by a
     *  foam lip with a gentle wobble. */
    private void drawRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float a) {
        double r = poolRadius();
        double lv = level();
        Vec3[] lip = new Vec3[RIM_SEGMENTS + 1];
        for (int i = 0; i <= RIM_SEGMENTS; i++) {
            double ang = Math.PI * 2 / RIM_SEGMENTS * i;
            // Three wobbles around the lap, at 3.5% of the radius, drifting with time.
            double swell = 1.0 + Math.sin(ang * 3 + t * 0.12) * 0.035;
            lip[i] = MoveFxDraw.onFlatRing(poolAt, (float) (r * swell), ang).add(0, lv, 0);
        }
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            // Wall bottoms sit 0.03 above the ground to avoid flickering against it.
            Vec3 b0 = new Vec3(lip[i].x, fieldY + 0.03, lip[i].z);
            Vec3 b1 = new Vec3(lip[i + 1].x, fieldY + 0.03, lip[i + 1].z);
            FxGeometry.wall(buffer, cam, b0, b1, (float) lv, DEEP, SEA, 0.34f * a, 0.46f * a);
        }
        // foam lip along the crest
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, lip, (float) (reach * 0.09), (float) (reach * 0.09), FOAM, FOAM, 0.55f * a, 0.55f * a);
    }

    private void drawSurface(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float a) {
        double r = poolRadius();
        Vec3 s = surfaceAt();
        FxGeometry.disc(buffer, cam, s, UP, (float) r, SURFACE_SIDES, DEEP, SEA, 0.22f * a, 0.3f * a);
        // ripple rings: pale, widening and fading over their lifetime
        for (Ripple ring : ripples) {
            // Uses the partial tick time t, so rings grow smoothly between ticks; the radius goes
            // from 0.3 to 2.9 times span as opacity falls to zero.
            float k = clamp01((t - ring.born) / (float) RIPPLE_LIFE);
            if (k <= 0) continue;
            FxGeometry.ring(buffer, cam, ring.at.x, s.y + 0.02, ring.at.z, (float) (ring.span * (0.3 + k * 2.6)), (float) (reach * 0.1), PALE, 0.34f * (1 - k) * a, 22);
        }
        // a few slow swell bands keep the water alive as a surface
        // soft pale streaks drifting around the pool
        Vec3[] swell = new Vec3[SWELL_POINTS];
        for (int w = 0; w < SWELLS; w++) {
            double base = Math.PI / 4 * w + t * 0.018;
            // Cycles three radii, 0.35, 0.575 and 0.8 of the pool radius, so neighbouring swells
            // do not line up.
            double rad = r * (0.35 + 0.45 * (w % 3 / 2.0));
            for (int k = 0; k < SWELL_POINTS; k++) {
                // Spreads the points over 0.75 radians centred on the base angle; the middle
                // points are lifted slightly higher.
                double spread = (k / (double) (SWELL_POINTS - 1) - 0.5) * 0.75;
                swell[k] = MoveFxDraw.onFlatRing(poolAt, (float) rad, base + spread)
                        .add(0, level() + 0.03 + Math.cos(spread * 2.2) * reach * 0.05, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, swell, (float) (reach * 0.05), (float) (reach * 0.05), PALE, SEA, 0.28f * a, 0.1f * a);
        }
    }

    /** The dive: a funnel sinking from the surface, narrowing as the entry
     *  completes, with a dark disc at its bottom. */
    private void drawFunnel(VertexConsumer buffer, Vec3 cam, float a) {
        Vec3 s = surfaceAt();
        float open = 1.0f - entry;
        // Depth is capped by the water level and by the body's reach, and shrinks to zero as entry
        // completes.
        double drop = Math.min(level() * 0.75, reach * 0.9) * open;
        FxGeometry.cylinder(buffer, cam, s.add(0, 0.02, 0), s.subtract(0, drop, 0),
                (float) (reach * 1.25 * open + reach * 0.15), (float) (reach * 0.18 * open),
                FUNNEL_SIDES, PALE, DEEP, 0.4f * a, 0.55f * a);
        // the dark bottom of the funnel
        FxGeometry.disc(buffer, cam, s.subtract(0, drop, 0), UP, (float) (reach * 0.2 * open + 0.05), 10, BORE, DEEP, 0.55f * a, 0.25f * a);
    }

    /** The water closing over the dive: shards leaning inward as they close. */
    private void drawSeal(VertexConsumer buffer, Vec3 cam, float a) {
        Vec3 s = surfaceAt();
        float close = ease(entry);
        // The ring shrinks to 8% of its starting radius as it closes.
        double r = reach * 1.3 * (1.0 - close * 0.92);
        double lean = reach * 0.55 * close;
        float alpha = (1.0f - close * 0.65f) * a;
        for (int i = 0; i < SEAL_TEETH; i++) {
            // Teeth are placed 45 degrees apart, so eight of them fill the circle, and the ring
            // turns up to half a radian as it closes.
            double ang = Math.PI / 4 * i + close * 0.5;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 base = s.add(out.scale(r)).add(0, 0.02, 0);
            Vec3 tip = base.subtract(out.scale(lean))
                    .add(0, reach * (0.45 + 0.25 * (1.0f - close)), 0);
            FxGeometry.shard(buffer, cam, base, tip, (float) (reach * 0.16), SEA, FOAM, 0.55f * alpha);
        }
    }

    /**
     * The dark pass: the circling hull, then the body of water around it.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (poolAt == null || flood <= 0.01f) return;
        drawHull(fog, cam, t);
        drawWaterBody(fog, cam);
    }

    /** The pool's walls and surface in the dark pass. */
    private void drawWaterBody(VertexConsumer fog, Vec3 cam) {
        float a = fade;
        double r = poolRadius();
        double lv = level();
        // Skips a pool that is too small or too shallow to read in the dark pass.
        if (r < 0.2 || lv < 0.05) return;
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            double a0 = Math.PI * 2 / RIM_SEGMENTS * i;
            double a1 = Math.PI * 2 / RIM_SEGMENTS * (i + 1);
            Vec3 b0 = MoveFxDraw.onFlatRing(new Vec3(poolAt.x, fieldY + 0.03, poolAt.z), (float) r, a0);
            Vec3 b1 = MoveFxDraw.onFlatRing(new Vec3(poolAt.x, fieldY + 0.03, poolAt.z), (float) r, a1);
            FxGeometry.wall(fog, cam, b0, b1, (float) lv, DEEP, SEA, 0.75f * a, 0.75f * a);
        }
        FxGeometry.disc(fog, cam, surfaceAt(), UP, (float) r, SURFACE_SIDES, DEEP, SEA, 0.7f * a, 0.45f * a);
    }
    /**
     * The submerged hull circling the pool: a boulder body with a nose, a tail,
     * two tail fins and a dorsal fin, fading in after the surface closes.
     */
    private void drawHull(VertexConsumer fog, Vec3 cam, float t) {
        if (age <= entryEnd - 2) return;
        // Fades in over four ticks from entryEnd - 2.
        float a = fade * Math.min(1.0f, (t - (entryEnd - 2)) / 4.0f);
        if (a <= 0.02f) return;
        Vec3 at = hullAt(t);
        Vec3 fwd = hullHeading(t);
        // Horizontal perpendicular to the heading, used to splay the two tail fins left and right.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        double len = reach * 1.5;
        // nose and tail points along the heading
        Vec3 nose = at.add(fwd.scale(len));
        Vec3 tail = at.subtract(fwd.scale(len * 0.9));
        // the body: one boulder turned to face the heading
        FxGeometry.boulder(fog, cam, at, (float) (len * 0.55), (float) (reach * 0.22), (float) (reach * 0.42),
                0.14f, 6600L, Math.atan2(fwd.z, fwd.x), HULL, BORE, 0.85f * a);
        FxGeometry.shard(fog, cam, at.add(fwd.scale(len * 0.3)), nose, (float) (reach * 0.26), HULL, BORE, 0.85f * a);
        FxGeometry.shard(fog, cam, at.subtract(fwd.scale(len * 0.25)), tail, (float) (reach * 0.22), HULL, BORE, 0.8f * a);
        FxGeometry.shard(fog, cam, tail, tail.subtract(fwd.scale(reach * 0.3)).add(side.scale(reach * 0.45)), (float) (reach * 0.1), HULL, BORE, 0.75f * a);
        FxGeometry.shard(fog, cam, tail, tail.subtract(fwd.scale(reach * 0.3)).subtract(side.scale(reach * 0.45)), (float) (reach * 0.1), HULL, BORE, 0.75f * a);
        // the dorsal fin standing up from the body
        FxGeometry.shard(fog, cam, at, at.add(0, Math.min(reach * 0.45, level() * 0.4), 0), (float) (reach * 0.14), HULL, BORE, 0.7f * a);
    }

}
