package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Lunar Dance: a spinning crescent opens above the user. During the dance five struts around the body
 * are taken one by one, each sending a plate up into the crescent. The crescent then flares, and in the
 * closing phase stops spinning, levels out and sinks to the ground as a silver pool.
 */
final class LunarDanceFx extends AbstractSelfFx {
    private static final int COLD = 0xFFF2F8FF, SILVER = 0xFFCFE2F7, VIOLET = 0xFFB9A2ED, DEEP = 0xFF3B5478, FAIL = 0xFF6A7789;
    // Phase boundaries in ticks of the nominal 56-tick life.
    private static final int NOMINAL = 56, OPEN_N = 18, DANCE_N = 34, FULL_N = 46, END_N = 56;
    private static final int STEPS = 5, PLATE_RISE = 9, PLATE_SIDES = 10, CRESCENT_SEGS = 16;
    private static final double CRESCENT_SPAN = 2.6, SPIN_RATE = 0.024, TILT_HANG = 1.15, HANG_RISE = 3.2;
    private static final int STRUTS = 5, STRUT_SEGS = 6;
    private static final float STRUT_GAUGE = 0.05f, RIB_OUT = 5f;
    private static final int PRINT_SEGMENTS = 18, POOL_SEGMENTS = 24;
    private static final float SETTLE_SPAN = 0.45f;                             // share of the closing phase the settle takes
    private static final double LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Plate {
        Vec3 from; double reach, yaw; int born;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final int openEnd, danceEnd, fullEnd, endTick, stepGap, plateRise;
    private Vec3 spot;
    private double groundY;
    private int taken;
    private float spin, stepFlash, fullFlash, landFlash;
    private boolean landed;
    private final int[] ribOut = new int[STRUTS];

    LunarDanceFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Phase boundaries scale with the duration, each phase keeping a minimum length.
        openEnd = beat(OPEN_N);
        danceEnd = Math.max(openEnd + 10, beat(DANCE_N));
        fullEnd = Math.max(danceEnd + 6, beat(FULL_N));
        endTick = Math.max(fullEnd + 6, beat(END_N));
        // Steps are spread over the dance so the last plate can finish rising before it ends.
        stepGap = Math.max(2, (danceEnd - openEnd - 9) / STEPS);
        plateRise = Math.max(4, Math.min(PLATE_RISE, danceEnd - openEnd - stepGap * (STEPS - 1)));
        // MAX_VALUE marks a strut whose step is not yet taken; drawRibs checks for it and draws
        // that strut fully silver.
        for (int i = 0; i < STRUTS; i++) ribOut[i] = Integer.MAX_VALUE;
    }

    /** Scales a nominal tick to the actual duration. */
    private int beat(int nominal) {
        // Never below 1, so divisions by openEnd stay defined even for very short durations. At
        // duration 56 every nominal tick maps to itself.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private Vec3 patch() {
        // Before the first tick spot is unset, so geometry follows the user's feet until onTick
        // latches them.
        return spot == null ? feet() : spot;
    }

    /**
     * Smoothstep over the opening phase: 0 at tick 0, 1 from openEnd on, with flat ends.
     */
    private float opened(float t) {
        float k = clamp01(t / openEnd);
        return k * k * (3 - 2 * k);
    }

    /** 0..1 progress through the dance phase; brightens and thickens the crescent. */
    private float given(float t) {
        return clamp01((t - openEnd) / Math.max(1, danceEnd - openEnd));
    }

    /** Eased 0..1 ramp of the closing phase: spin and tilt come to rest and the crescent sinks. */
    private float settled(float t) {
        if (t <= fullEnd) return 0;
        // The ramp takes only SETTLE_SPAN of the closing phase. At nominal length it runs from
        // tick 46 to 46 + 0.45 * 10 = 50.5, so the pool lands at tick 51 and then holds.
        float k = clamp01((t - fullEnd) / Math.max(1f, (endTick - fullEnd) * SETTLE_SPAN));
        return k * k * (3 - 2 * k);
    }

    /** Spin angle at partial tick t, extrapolated from the last tick. */
    private double spinAt(float t) {
        // spin holds the angle reached at the last whole tick; the partial tick is added at the
        // same slowing rate, so the render does not stutter between ticks.
        return spin + (t - age) * SPIN_RATE * (1 - settled(t));
    }

    /** Plane axes for the crescent at time t. The plane tilts with the spin and levels out as it settles. */
    private Vec3 right(float t) {
        double a = spinAt(t);
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    private Vec3 planeUp(float t) {
        double tilt = TILT_HANG * (1 - settled(t)), a = spinAt(t);
        Vec3 normal = new Vec3(Math.cos(a) * Math.sin(tilt), Math.cos(tilt), Math.sin(a) * Math.sin(tilt));
        // The plane's up axis is the tilted normal crossed with right. If that product collapses,
        // world up is used instead, so normalize never divides by zero.
        Vec3 up = normal.normalize().cross(right(t));
        return up.lengthSqr() < 1.0e-6 ? UP : up.normalize();
    }

    private float crescentRadius(float t) {
        // Grows as it opens, then widens a little as it settles.
        float base = (float) Math.max(1.5, size() * 1.45);
        // At full opening and settle the radius is base * 1.0 * 1.18; at tick 0 it starts at 0.55
        // of base.
        return base * (0.55f + 0.45f * opened(t)) * (1 + 0.18f * settled(t));
    }

    /** Blade thickness — broadens over the dance, surges at the reveal. */
    private float belly(float t) {
        return crescentRadius(t) * 0.30f * (0.5f + 0.5f * given(t)) * (1 + 0.35f * fullFlash);
    }

    private Vec3 bellyAt(float t) {
        Vec3 p = patch();
        // Hangs above the head, then sinks beside the patch as it settles.
        Vec3 high = new Vec3(p.x, p.y + height() + HANG_RISE, p.z);
        float s = settled(t);
        if (s <= 0) return high;
        // The settled position sits off to one side of the patch along right, so that, with the
        // hub offset in the draw methods, the ground arc lands around the spot rather than centred
        // on it.
        Vec3 down = p.add(right(t).scale(crescentRadius(t) * 0.45)).add(0, 0.14, 0);
        return high.lerp(down, s);
    }

    private double spotRadius() {
        return Math.max(1.6, size() * 1.3);
    }

    private double bandY(int i) {
        return patch().y + height() * ((i + 0.5) / STRUTS);
    }

    private static double strutYaw(int i) {
        return (Math.PI * 2 / STRUTS) * i;
    }

    private float outlineRadius() {
        return (float) (Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.5) + 0.12);
    }

    @Override protected void onTick() {
        // First tick only: spot and groundY are fixed here, so later movement of the user does not
        // carry the effect with it.
        if (spot == null) {
            spot = feet();
            groundY = spot.y;
            // Held for the whole open and dance phases, until danceEnd.
            channelSelf(danceEnd);
            sound(spot, SoundEvents.BEACON_AMBIENT, 0.45f, 1.55f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.7f);
            sound(center(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.3f, 1.8f);
        }
        // The spin slows to a stop as the crescent settles.
        spin = (float) (spin + SPIN_RATE * (1 - settled(age)));
        stepFlash *= 0.84f;
        fullFlash *= 0.9f;
        landFlash *= 0.88f;
        // The phases are exclusive: each branch returns, so per-tick effects of one phase never
        // run in another.
        if (age <= openEnd) {
            gatherSelf(0.4f);
            if (age % 4 == 0) {
                // Bell pitch rises across the opening, from 1.05 at tick 0 to 1.8 at openEnd.
                sound(bellyAt(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.2f, 1.05f + 0.75f * ((float) age / openEnd));
            }
            // Motes drift down over the spot while the crescent opens.
            double a = rnd.nextDouble() * Math.PI * 2, r = rnd.nextDouble() * spotRadius();
            mote(patch().add(Math.cos(a) * r, 0.3 + rnd.nextDouble() * height(), Math.sin(a) * r),
                    new Vec3(0, -0.035 - rnd.nextDouble() * 0.02, 0), 16 + rnd.nextInt(8), 0.045f, rnd.nextBoolean() ? COLD : VIOLET, SILVER, 0f, 0.98f);
            if (age == openEnd) sound(bellyAt(age), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.2f);
            return;
        }
        if (age <= danceEnd) {
            if (age == openEnd + 1) swaySelf(5, stepGap * 2f);
            // One step every stepGap ticks; each pulses the crescent and takes a strut.
            if (taken < STEPS && age >= openEnd + taken * stepGap) step();
            if (age % 3 == 0) {
                Vec3 at = patch().add(jitter(spotRadius() * 0.6));
                mote(new Vec3(at.x, groundY + 0.1 + rnd.nextDouble() * 0.4, at.z), new Vec3(0, 0.03, 0).add(jitter(0.01)),
                        14 + rnd.nextInt(6), 0.04f, SILVER, VIOLET, -0.001f, 0.96f);
            }
            return;
        }
        // Runs on one tick only, the first after the dance.
        if (age == danceEnd + 1) {
            // Reveal: a flash, a shake and a burst of motes from the crescent.
            fullFlash = 1;
            sound(bellyAt(age), SoundEvents.CONDUIT_ACTIVATE, 0.45f, 1.4f);
            sound(bellyAt(age), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 1.6f);
            sound(center(), SoundEvents.SOUL_ESCAPE.value(), 0.3f, 1.45f);
            traumaNear(0.06f, 18);
            for (int i = 0; i < 20; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(bellyAt(age).add(out.scale(belly(age))), out.scale(0.04 + rnd.nextDouble() * 0.05),
                        16 + rnd.nextInt(8), 0.05f, COLD, VIOLET, -0.001f, 0.96f);
            }
            return;
        }
        if (age <= fullEnd) {
            // Held: a quiet bell every few ticks.
            if (age % 5 == 0) {
                sound(bellyAt(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.16f, 1.85f);
            }
            return;
        }
        // Closing: the crescent settles onto the ground.
        if (age == fullEnd + 1) sound(patch(), SoundEvents.BEACON_DEACTIVATE, 0.4f, 1.55f);
        // landed makes this landing burst fire once, even though settled stays at 1 for the rest
        // of the closing phase.
        if (!landed && settled(age) >= 1.0f) {
            landed = true;
            landFlash = 1;
            sound(patch(), SoundEvents.WOOL_PLACE, 0.4f, 0.6f);
            sound(patch(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.35f, 0.55f);
            traumaNear(0.1f, 18);
        }
        // Drips and slowly rising motes while it fades.
        if (age % 8 == 0) {
            sound(patch(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.15f, 1.5f + rnd.nextFloat() * 0.3f);
        }
        if (age % 3 == 0) {
            Vec3 at = patch().add(jitter(spotRadius() * 0.8));
            mote(new Vec3(at.x, groundY + 0.12, at.z), new Vec3(0, 0.022, 0), 20 + rnd.nextInt(8), 0.04f, VIOLET, COLD, -0.001f, 0.98f);
        }
    }

    private void step() {
        Plate p = new Plate();
        p.yaw = strutYaw(taken);
        double half = outlineRadius();
        // Starts the plate at the strut's own yaw and band height, on the outline around the body.
        p.from = patch().add(Math.cos(p.yaw) * half, bandY(taken) - patch().y, Math.sin(p.yaw) * half);
        p.reach = Math.max(0.5, size() * 0.52);
        p.born = age;
        plates.add(p);
        ribOut[taken] = age;
        taken++;
        stepFlash = 1;
        float step = taken / (float) STEPS;
        sound(p.from, SoundEvents.GLASS_PLACE, 0.3f, 1.15f + step * 0.55f);
        sound(p.from, SoundEvents.NOTE_BLOCK_BELL.value(), 0.24f, 1.3f + step * 0.5f);
        sound(patch(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.22f, 0.95f + step * 0.4f);
        for (int i = 0; i < 8; i++) {
            Vec3 out = jitter(1.0).normalize();
            mote(p.from.add(out.scale(p.reach * 0.6)), out.scale(0.03).add(0, 0.05, 0), 14 + rnd.nextInt(8), 0.045f,
                    COLD, SILVER, -0.002f, 0.96f);
        }
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (spot == null) return;
        drawShaft(buffer, cam, t);
        drawPrints(buffer, cam, t);
        drawRibs(buffer, cam, t);
        drawPlates(buffer, cam, t);
        drawCrescent(buffer, cam, t);
    }

    /** The moonlit column: cones of light from the hanging crescent down to the ground patch, plus a
     *  disc and ring at the feet. */
    private void drawShaft(VertexConsumer buffer, Vec3 cam, float t) {
        // The column grows over the opening and fades out within 6 ticks after the dance.
        float lit = t <= danceEnd ? Math.min(1f, t / openEnd) : Math.max(0f, 1f - (t - danceEnd) / 6f);
        float set = settled(t);
        Vec3 p = patch();
        Vec3 floor = new Vec3(p.x, groundY + LIFT, p.z);
        // Ground light is held up by the settle, then removed by (1 - set) as the pool takes its
        // place. It is 0 once settled.
        float ground = Math.max(lit, set) * (1 - set);
        if (lit > 0.02f) {
            Vec3 top = bellyAt(t).subtract(0, belly(t) * 0.8, 0);
            // Wide outer cone and a narrower, brighter inner one.
            FxGeometry.cylinder(buffer, cam, top, floor, crescentRadius(t) * 0.30f, (float) spotRadius(),
                    16, COLD, SILVER, 0.12f * lit * fade, 0.05f * lit * fade);
            FxGeometry.cylinder(buffer, cam, top, floor, crescentRadius(t) * 0.12f, (float) (spotRadius() * 0.45),
                    12, COLD, COLD, 0.16f * lit * fade, 0.07f * lit * fade);
        }
        if (ground > 0.02f) {
            float breath = 1 + 0.05f * (float) Math.sin(t * 0.14);
            FxGeometry.disc(buffer, cam, floor, UP, (float) spotRadius() * breath, 30, SILVER, DEEP, 0.26f * ground * fade, 0f);
            FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.01, floor.z, (float) spotRadius() * breath, 0.16f, COLD, 0.4f * ground * fade, 32);
        }
        if (set > 0.02f) drawPool(buffer, cam, t, set);
    }

    /** The silver pool: the settled crescent drawn on the ground as arc bands with discs at its horns
     *  and a widening flash on landing. */
    private void drawPool(VertexConsumer buffer, Vec3 cam, float t, float set) {
        float radius = crescentRadius(t);
        float thick = Math.max(0.12f, belly(t) * 2.0f);
        double span = CRESCENT_SPAN * opened(t);
        Vec3 right = right(t), up = planeUp(t);
        // Shifting the hub back by radius along right puts the middle of the arc (angle 0) at
        // bellyAt.
        Vec3 hub = bellyAt(t).subtract(right.scale(radius));
        double y = groundY + 0.02;
        double mid = Math.PI / 2 + spinAt(t);
        // Outer band and a narrower, brighter inner band.
        FxGeometry.ringArc(buffer, cam, hub.x, y, hub.z, radius, thick, mid + span / 2, mid - span / 2,
                SILVER, 0.45f * set * fade, POOL_SEGMENTS);
        FxGeometry.ringArc(buffer, cam, hub.x, y + 0.01, hub.z, radius, thick * 0.45f, mid + span / 2,
                mid - span / 2, COLD, 0.55f * set * fade, POOL_SEGMENTS);
        // Discs at the two horns.
        for (int i = 0; i <= 1; i++) {
            double a = (i == 0 ? -0.5 : 0.5) * span;
            // Same horn angles as drawCrescent, ±span/2, so the discs sit at the tips of the arc.
            Vec3 horn = hub.add(right.scale(Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius));
            FxGeometry.disc(buffer, cam, new Vec3(horn.x, y + 0.02, horn.z), UP,
                    Math.max(0.1f, belly(t)), 14, COLD, DEEP, 0.6f * set * fade, 0.1f * set * fade);
        }
        if (landFlash > 0.03f) {
            FxGeometry.ringArc(buffer, cam, hub.x, y + 0.03, hub.z,
                    radius * (1 + (1 - landFlash) * 0.5f), thick * 1.8f, mid + span / 2, mid - span / 2,
                    VIOLET, 0.45f * landFlash * fade, POOL_SEGMENTS);
        }
    }

    private void drawPrints(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 p = patch();
        for (int i = 0; i < taken; i++) {
            // Each print appears when step i is due and pulses for 6 ticks: kick falls from 1 to 0
            // and the color switches to SILVER below 0.1.
            float since = t - (openEnd + 1 + i * stepGap);
            if (since < 0) continue;
            // Index times 2.39 spreads successive prints around the spot instead of stacking them.
            double a = i * 2.39 + 0.4, r = spotRadius() * 0.62;
            float kick = Math.max(0, 1 - since / 6f);
            FxGeometry.ring(buffer, cam, p.x + Math.cos(a) * r, groundY + LIFT + 0.02, p.z + Math.sin(a) * r,
                    (float) (size() * (0.3 + 0.18 * kick)), 0.09f + 0.06f * kick, kick > 0.1f ? COLD : SILVER, (0.3f + 0.45f * kick) * fade, PRINT_SEGMENTS);
        }
    }

    /** Five vertical struts around the body. Each stays silver until its step is taken, then shifts
     *  toward the fail color and drains from the top down. */
    private void drawRibs(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 p = patch();
        float half = outlineRadius();
        double h = height();
        float flicker = 0.85f + 0.15f * (float) Math.sin(t * 0.28);
        for (int i = 0; i < STRUTS; i++) {
            // A taken strut drains over 5 ticks from the tick its step fired, shifting from SILVER
            // toward FAIL as it does.
            float left = ribOut[i] == Integer.MAX_VALUE ? 1 : Math.max(0, 1 - (t - ribOut[i]) / RIB_OUT);
            if (left <= 0.02f) continue;
            int color = FxGeometry.lerpColor(FAIL, SILVER, left);
            double yaw = strutYaw(i);
            double x = p.x + Math.cos(yaw) * half, z = p.z + Math.sin(yaw) * half;
            for (int s = 0; s < STRUT_SEGS; s++) {
                double k0 = s / (double) STRUT_SEGS;          // 0 = top, 1 = feet
                double k1 = (s + 1) / (double) STRUT_SEGS;
                // Upper segments go out first as the strut drains.
                float on = clamp01(((float) k1 - (1 - left)) * 4f);
                if (on <= 0.02f) continue;
                FxGeometry.cylinder(buffer, cam, new Vec3(x, p.y + h * (1 - k0), z), new Vec3(x, p.y + h * (1 - k1), z),
                        STRUT_GAUGE, STRUT_GAUGE, 4, color, DEEP, 0.7f * on * flicker * fade, 0.45f * on * flicker * fade);
            }
        }
    }

    /** Plates fly from each taken strut up into the crescent, turning over and shrinking as they rise. */
    private void drawPlates(VertexConsumer buffer, Vec3 cam, float t) {
        for (Plate pl : plates) {
            float k = clamp01((t - pl.born) / plateRise);
            // Plates that have reached the crescent are skipped but stay in the list; at most
            // STEPS are ever added.
            if (k >= 1f) continue;
            Vec3 to = bellyAt(t);
            // Ease-in via k * k: the plate leaves slowly and speeds up. The target follows the
            // moving crescent each frame.
            Vec3 at = pl.from.lerp(to, k * k);
            double turn = pl.yaw + k * 3.4;
            Vec3 outward = new Vec3(Math.cos(pl.yaw), 0, Math.sin(pl.yaw));
            Vec3 climb = new Vec3(Math.cos(turn) * Math.sin(k * 1.4), Math.cos(k * 1.4), Math.sin(turn) * Math.sin(k * 1.4));
            float tip = clamp01(k * 2.2f);
            // The lens axis turns from pointing outward to the climbing direction by k = 1/2.2, so
            // the plate rolls over early in its rise.
            Vec3 axis = outward.scale(1 - tip).add(climb.scale(tip));
            axis = axis.lengthSqr() < 1.0e-6 ? UP : axis.normalize();
            float r = (float) (pl.reach * (1 - 0.55f * k * k));
            float thick = r * 0.16f;
            float a = (1 - k * k) * fade;
            Vec3 lowFace = at.subtract(axis.scale(thick)), highFace = at.add(axis.scale(thick));
            // Closed lens: the rim plus both faces.
            FxGeometry.cylinder(buffer, cam, lowFace, highFace, r, r, PLATE_SIDES, SILVER, COLD, 0.75f * a, 0.75f * a);
            FxGeometry.disc(buffer, cam, highFace, axis, r, PLATE_SIDES, COLD, VIOLET, 0.85f * a, 0.35f * a);
            FxGeometry.disc(buffer, cam, lowFace, axis.scale(-1), r, PLATE_SIDES, SILVER, DEEP, 0.60f * a, 0.25f * a);
        }
    }

    /** The crescent: silver quads between its outer and inner arcs with a tube along the outer edge.
     *  After the dance, a translucent violet fill closes the inner arc to the chord between the horns. */
    private void drawCrescent(VertexConsumer buffer, Vec3 cam, float t) {
        float open = opened(t);
        if (open <= 0.03f) return;
        float radius = crescentRadius(t), thick = belly(t);
        double span = CRESCENT_SPAN * open;
        Vec3 right = right(t), up = planeUp(t);
        Vec3 hub = bellyAt(t).subtract(right.scale(radius));
        float alpha = Math.min(1f, 0.55f + 0.45f * given(t) + 0.25f * stepFlash + 0.3f * fullFlash) * fade;
        Vec3[] outer = new Vec3[CRESCENT_SEGS + 1], inner = new Vec3[CRESCENT_SEGS + 1];
        for (int i = 0; i <= CRESCENT_SEGS; i++) {
            double k = i / (double) CRESCENT_SEGS;
            double a = (k - 0.5) * span;
            // Cosine profile: full thickness at mid-arc and zero at k = 0 and 1, so the horns
            // taper to points and the inner and outer arcs meet there.
            double fat = thick * Math.cos((k - 0.5) * Math.PI);
            Vec3 out = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            outer[i] = hub.add(out.scale(radius));
            inner[i] = hub.add(out.scale(radius - fat));
        }
        for (int i = 0; i < CRESCENT_SEGS; i++) {
            FxGeometry.quadFace(buffer, cam,
                    outer[i].x, outer[i].y, outer[i].z, outer[i + 1].x, outer[i + 1].y, outer[i + 1].z,
                    inner[i + 1].x, inner[i + 1].y, inner[i + 1].z, inner[i].x, inner[i].y, inner[i].z,
                    SILVER, 0.5f * alpha);
            // tube along the outer edge
            FxGeometry.cylinder(buffer, cam, outer[i], outer[i + 1], thick * 0.22f, thick * 0.22f, 4, COLD, VIOLET, 0.95f * alpha, 0.55f * alpha);
        }
        // The chord fill fades in over the 5 ticks after the dance, matching the reveal.
        float fill = clamp01((t - danceEnd) / 5f);
        if (fill > 0.02f) {
            // Fill from the inner arc to the chord between the horns.
            Vec3 hornA = outer[0], hornB = outer[CRESCENT_SEGS];
            for (int i = 0; i < CRESCENT_SEGS; i++) {
                Vec3 c0 = hornA.lerp(hornB, i / (double) CRESCENT_SEGS), c1 = hornA.lerp(hornB, (i + 1) / (double) CRESCENT_SEGS);
                FxGeometry.quadFace(buffer, cam, inner[i].x, inner[i].y, inner[i].z, inner[i + 1].x, inner[i + 1].y, inner[i + 1].z,
                        c1.x, c1.y, c1.z, c0.x, c0.y, c0.z, VIOLET, 0.22f * fill * fade);
            }
        }
    }

}
