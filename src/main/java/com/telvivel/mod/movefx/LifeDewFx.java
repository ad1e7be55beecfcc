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
 * LIFE_DEW — a self effect in four phases. First a low mist chills along the
 * ground around the caster. Then water beads appear, half falling from above the
 * field and half condensing on the caster's body; each one falls and lands on the
 * ground. Landed beads then creep downhill (or back toward the caster on level
 * ground) and merge when they meet. In the final phase the pooled drops shrink
 * while motes rise from them, pale columns stand over the pools and a ring blooms
 * over the caster.
 *
 * All phase boundaries scale with the effect's duration.
 */
final class LifeDewFx extends AbstractSelfFx {
    private static final int WATER = 0xFF6FD2F7;        // bead and pool water
    private static final int WATER_PALE = 0xFFD5F4FF;   // pale water highlight
    private static final int WATER_DEEP = 0xFF2A7BB4;   // ground mist
    private static final int FOAM = 0xFFFFFFFF;         // white highlight

    // Nominal beats at the authored 52-tick duration: chill → drip → run → give.
    private static final int NOMINAL = 52;
    private static final int CHILL_END = 12;
    private static final int BEAD_END = 28;
    private static final int RUN_END = 40;
    private static final int END_AT = 52;

    private static final int DROPS = 30;
    private static final double FIELD_R = 2.6;     // field radius, x gauge
    private static final double DEW_LIFT = 0.035;  // a bead rests this far up
    private static final double FALL_G = 0.0058;   // x gauge per tick²
    private static final double FALL_V_AIR = 0.0172;   // initial fall speed of airborne beads, x gauge
    private static final double FALL_V_HIDE = 0.0144;  // initial fall speed of beads formed on the body, x gauge
    private static final double FALL_DRAG = 0.98;  // per-tick velocity drag while falling
    private static final double CREEP = 0.055;     // x gauge per tick, downhill
    private static final double MERGE_K = 0.14;    // join radius, x gauge
    private static final double CLIMB_LIMIT = 0.06; // highest step a creeping bead may climb

    // Number of headings probed when routing a landed bead.
    private static final int PROBES = 8;
    private static final double COLUMN_H = 1.35;   // column height at full give, x gauge
    private static final int COLUMN_SIDES = 7;
    private static final int CROWN_SEGS = 20;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final class Drop {
        Vec3 pos, prev, vel;    // current position, last tick's position, velocity
        double restY;           // height the bead rests at on the ground
        double grav;            // per-tick² accel, scaled by gauge at creation
        boolean landed;
        int landedAt;
        Vec3 run = Vec3.ZERO;   // unit creep direction once routed
        boolean gone;
        float body = 1f;        // bead count: merges grow this, size follows sqrt(body)
        float size;             // base half-size; beads formed on the body start smaller
    }

    private final List<Drop> drops = new ArrayList<>();
    private final int chillEnd, beadEnd, runEnd, endAt;
    private float mergeFlash;
    private boolean opened, routed, drank;
    private int made;

    LifeDewFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Phase ends scale with the duration; each phase keeps a minimum length
        // so none collapses or inverts on short durations.
        chillEnd = Math.max(4, beat(CHILL_END));
        beadEnd = Math.max(chillEnd + 6, beat(BEAD_END));
        runEnd = Math.max(beadEnd + 6, beat(RUN_END));
        // The min(duration - 1, ...) cap keeps the give ending before the last tick, but the outer
        // max wins on very short durations, so endAt can reach or pass duration. Example: duration
        // 20 gives chillEnd 5, beadEnd 11, runEnd 17 and endAt 21.
        endAt = Math.max(runEnd + 4, Math.min(duration - 1, beat(END_AT)));
    }

    private int beat(int nominal) {
        // Example: at a 26-tick duration, beat(28) = round(28 * 26 / 52) = 14. The float division
        // keeps the proportion exact before rounding, and the result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        k = clamp01(k);
        return k * k * (3f - 2f * k);
    }

    /** Posed body box when available, else the resting body box. */
    private AABB shell() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    /** Caster's gauge (the body's largest span) — the whole FX scales off it. */
    private double gauge() {
        AABB b = shell();
        // The 0.1 floor keeps every gauge-scaled radius, speed and height above zero when the box
        // is degenerate.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private Vec3 floorUnder() {
        return casterGround();
    }

    /** Horizontal spawn/route radius. */
    private double fieldRadius() {
        return gauge() * FIELD_R;
    }

    /** Spawn one bead above the field, at a uniformly distributed point of the disc. */
    private void beadInAir() {
        Vec3 g = floorUnder();
        double gauge = gauge();
        double a = rnd.nextDouble() * Math.PI * 2.0;
        // The square root spreads points evenly over the disc's area; a plain random radius would
        // bunch them toward the center.
        double r = fieldRadius() * Math.sqrt(rnd.nextDouble());
        double x = g.x + Math.cos(a) * r, z = g.z + Math.sin(a) * r;
        Drop d = new Drop();
        d.restY = groundAt(x, z).y + DEW_LIFT;
        d.pos = new Vec3(x, d.restY + gauge * (0.25 + rnd.nextDouble() * 0.45), z);
        d.prev = d.pos;
        d.grav = gauge * FALL_G;
        // Airborne beads start between one and two times FALL_V_AIR, scaled by gauge, so their
        // landings are staggered.
        d.vel = new Vec3(0, -gauge * (FALL_V_AIR + rnd.nextDouble() * FALL_V_AIR), 0);
        d.size = (float) (gauge * (0.030 + rnd.nextDouble() * 0.022)) * scale;
        drops.add(d);
    }

    /** Spawn one bead condensing directly on the body — it falls from where it
     *  formed. */
    private void beadOnHide() {
        Vec3 at = onBody();
        double gauge = gauge();
        Drop d = new Drop();
        d.restY = groundAt(at.x, at.z).y + DEW_LIFT;
        d.pos = at;
        d.prev = at;
        d.grav = gauge * FALL_G;
        d.vel = new Vec3(0, -gauge * FALL_V_HIDE, 0).add(jitter(0.006));
        d.size = (float) (gauge * (0.026 + rnd.nextDouble() * 0.020)) * scale;
        drops.add(d);
    }

    /** Route one landed bead: among a few headings, pick the one whose nearby
     *  ground is lowest. With no lower ground it creeps toward the caster, or
     *  stays put when already there. */
    private void route(Drop d) {
        // The 0.25 floor keeps probes far enough out to reach neighbouring ground on small
        // casters.
        double step = Math.max(0.25, gauge() * 0.35);
        Vec3 best = Vec3.ZERO;
        double lowest = d.restY;
        for (int i = 0; i < PROBES; i++) {
            double a = (Math.PI * 2.0 / PROBES) * i + rnd.nextDouble() * 0.2;
            double x = d.pos.x + Math.cos(a) * step, z = d.pos.z + Math.sin(a) * step;
            double y = groundAt(x, z).y + DEW_LIFT;
            // The 1e-4 margin ignores float noise, so on flat ground no heading wins and the bead
            // falls back to creeping home.
            if (y < lowest - 1e-4) {
                lowest = y;
                best = new Vec3(Math.cos(a), 0, Math.sin(a));
            }
        }
        if (best.lengthSqr() < 1e-6) {
            // The common case on level ground: creep back toward the gathering
            // point — the pool does not wander off the caster.
            Vec3 home = floorUnder();
            Vec3 in = new Vec3(home.x - d.pos.x, 0, home.z - d.pos.z);
            // A bead already at the gathering point gets a zero run, and advanceDrops treats a
            // zero run as staying put.
            best = in.lengthSqr() > 1e-6 ? in.normalize() : Vec3.ZERO;
        }
        d.run = best;
    }

    private void advanceDrops() {
        for (Drop d : drops) {
            // prev is set before the gone check so that gone and resting beads still interpolate
            // from a current position.
            d.prev = d.pos;
            if (d.gone) continue;
            if (!d.landed) {
                d.vel = d.vel.add(0, -d.grav, 0).scale(FALL_DRAG);
                Vec3 next = d.pos.add(d.vel);
                if (next.y <= d.restY) {
                    d.landed = true;
                    d.landedAt = age;
                    d.pos = new Vec3(next.x, d.restY, next.z);
                    // Beads landing after the routing pass are routed as they land, but only while
                    // creeping is still possible. Before routing they keep a zero run.
                    if (routed && age <= runEnd) route(d);
                    if (rnd.nextInt(4) == 0)
                        sound(d.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.10f, 1.25f + rnd.nextFloat() * 0.5f);
                } else d.pos = next;
                continue;
            }
            // Creeping happens only in the run window, after beadEnd and through runEnd, and only
            // for routed beads.
            if (age <= beadEnd || age > runEnd || d.run.lengthSqr() < 1e-6) continue;
            // A step that would climb more than CLIMB_LIMIT stops the bead instead.
            double x = d.pos.x + d.run.x * CREEP * gauge(), z = d.pos.z + d.run.z * CREEP * gauge();
            double y = groundAt(x, z).y + DEW_LIFT;
            if (y > d.pos.y + CLIMB_LIMIT) {
                d.run = Vec3.ZERO; // an outcrop walls the path: this pool stays put
                continue;
            }
            // restY follows the ground so that later frames and merges compare against the bead's
            // current height.
            d.restY = y;
            d.pos = new Vec3(x, y, z);
        }
        if (age > beadEnd && age <= runEnd) mergeDrops();
    }

    /** Landed beads that come within the join radius merge: the survivor grows,
     *  the other is spent. */
    private void mergeDrops() {
        double reach = gauge() * MERGE_K;
        double rr = reach * reach;
        // Each pair is tested once, with j > i. The lower-index drop always survives and absorbs
        // the other. One drop can absorb several others in a single pass, but its grown position
        // is not moved.
        for (int i = 0; i < drops.size(); i++) {
            Drop a = drops.get(i);
            if (a.gone || !a.landed) continue;
            for (int j = i + 1; j < drops.size(); j++) {
                Drop b = drops.get(j);
                if (b.gone || !b.landed) continue;
                if (a.pos.distanceToSqr(b.pos) > rr) continue;
                b.gone = true;
                a.body += b.body;
                // Each merge grows the size by 22%, capped at 0.11 gauge scaled by scale, so
                // chains of merges cannot grow without bound.
                a.size = (float) Math.min(a.size * 1.22f, gauge() * 0.11 * scale);
                mergeFlash = 1f;
                if (rnd.nextInt(3) == 0)
                    sound(a.pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.16f, 0.95f + rnd.nextFloat() * 0.3f);
            }
        }
    }

    /** 0..1 progress of the give — eased over the window's final beats. */
    private float give(float t) {
        // The give is zero before runEnd, then eases from 0 to 1 across runEnd..endAt and stays at
        // 1 after endAt. The max(1, ...) guards against dividing by zero.
        if (t < runEnd) return 0f;
        return ease((t - runEnd) / Math.max(1, endAt - runEnd));
    }

    @Override
    protected void onTick() {
        if (!opened) {
            opened = true;
            // The channel is requested once, on the first tick, for at least 10 ticks.
            channelSelf(Math.max(10f, endAt - 2));
            sound(center(), SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.34f, 1.22f);
            sound(feet(), SoundEvents.WATER_AMBIENT, 0.26f, 0.85f);
        }
        // Mist chill, the first beats only: low puffs drifting outward over the field.
        if (age <= chillEnd) {
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double r = fieldRadius() * Math.sqrt(rnd.nextDouble());
                // The sampled point is offset around the caster's current ground and snapped to
                // the local terrain height.
                Vec3 at = groundAt(floorUnder().x + Math.cos(a) * r, floorUnder().z + Math.sin(a) * r);
                puff(at.add(0, 0.10 + rnd.nextDouble() * 0.18, 0),
                        new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.018 + rnd.nextDouble() * 0.012),
                        30 + rnd.nextInt(16), (float) (gauge() * 0.26) * scale,
                        0.008f, WATER_DEEP, 0.2f, 0.0015f, 0.92f);
            }
        }
        // Drops appear at a steady cadence across the bead phase.
        if (age > chillEnd && age <= beadEnd && made < DROPS) {
            // want is the target total for this tick, spread linearly over the bead phase.
            // Example: with chillEnd 12 and beadEnd 28, at age 20 want is round(30 * 8 / 16) = 15.
            // Any shortfall is made up in the loop below.
            int want = Math.round(DROPS * (float) (age - chillEnd) / Math.max(1, beadEnd - chillEnd));
            while (made < want && made < DROPS) {
                // Half the beads come from above, half condense on the body itself.
                if ((made & 1) == 0) beadInAir(); else beadOnHide();
                made++;
            }
            if (age % 4 == 0)
                sound(center(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.18f, 1.05f + rnd.nextFloat() * 0.35f);
        }
        // The field picks a floor: every bead that has already landed starts creeping.
        if (age > beadEnd && !routed) {
            routed = true;
            for (Drop d : drops) if (d.landed) route(d);
            sound(floorUnder(), SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.30f, 1.15f);
        }
        // Drops advance after spawning and routing, so new beads move on the tick they appear.
        advanceDrops();
        // The drank flag makes the closing sounds play exactly once.
        if (age > runEnd && !drank) {
            drank = true;
            sound(center(), SoundEvents.BOTTLE_FILL, 0.46f, 1.28f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.30f, 1.55f);
        }
        // The give: motes rise from the pooled drops and the body, and once the
        // give is under way a pale sheen drifts down from the top of the body.
        if (age > runEnd) {
            float g = give(age);
            for (Drop d : drops) {
                if (d.gone || !d.landed) continue;
                if (rnd.nextInt(3) == 0)
                    mote(d.pos.add(jitter(0.04 * scale)),
                            new Vec3(0, 0.045 + rnd.nextDouble() * 0.035, 0).add(jitter(0.010)),
                            14 + rnd.nextInt(8), 0.040f * scale, WATER_PALE, WATER, -0.0004f, 0.98f);
            }
            AABB b = shell();
            for (int i = 0; i < 2; i++) {
                mote(onBody(),
                        new Vec3(0, 0.030 + rnd.nextDouble() * 0.024, 0).add(jitter(0.010)),
                        13 + rnd.nextInt(7), 0.038f * scale, FOAM, WATER_PALE, -0.0003f, 0.98f);
            }
            if (g > 0.4f && age % 3 == 0) {
                // A pale sheen running down from the crown.
                Vec3 crown = new Vec3(b.getCenter().x, b.maxY, b.getCenter().z);
                mote(crown.add(jitter(gauge() * 0.18)),
                        new Vec3(0, -0.020, 0).add(jitter(0.010)),
                        34, 0.040f * scale, WATER_PALE, WATER, 0.012f, 0.98f);
            }
        }
        // The merge flash decays geometrically, about 14% per tick, and is reset to 1 by each
        // merge.
        mergeFlash *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawDrops(buffer, cam, camLeft, camUp, t);
        drawColumns(buffer, cam, t);
        drawCrown(buffer, cam, t);
    }

    /** The beads: falling ones as streaked droplets, landed ones as small pooled
     *  discs growing with their body count, all shrinking as the give takes
     *  them. */
    private void drawDrops(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // t is the tick plus the partial-tick fraction, so t - age lies in 0..1 while rendering
        // the current tick.
        float part = clamp01(t - age); // partial-tick interpolation factor
        // At full give, pools keep 15% of their radius.
        float shrink = 1f - give(t) * 0.85f;
        for (Drop d : drops) {
            if (d.gone) continue;
            Vec3 at = d.prev.lerp(d.pos, part);
            if (!d.landed) {
                // Airborne: a white head trailing a short pale streak.
                FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        d.size, FOAM, WATER, 0.7f * fade);
                // The streak trails opposite the velocity, 2.4 ticks' worth, so faster beads draw
                // longer tails.
                FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.subtract(d.vel.scale(2.4)),
                        d.size * 0.6f, WATER_PALE, 0.26f * fade);
                continue;
            }
            // For the first three ticks after landing the disc eases from 1.2x to 2.9x its base
            // size.
            float settle = ease((t - d.landedAt) / 3f);
            // Scaling by the square root of body keeps disc area proportional to the merged bead
            // count.
            float r = d.size * (1.2f + 1.7f * settle) * (float) Math.sqrt(d.body) * shrink;
            if (r <= 0.002f) continue;
            FxGeometry.disc(buffer, cam, at, UP, r, 9, FOAM, WATER, 0.52f * fade, 0.12f * fade);
            FxGeometry.disc(buffer, cam, at.add(0, 0.006, 0), UP, r * 0.45f, 8, WATER_PALE, FOAM,
                    0.40f * fade, 0.10f * fade);
            // A merge reads as a pearl taking on weight: one pale ring.
            if (mergeFlash > 0.05f && d.body > 1.5f)
                FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                        r * (1.3f + mergeFlash), 0.035f * scale, WATER_PALE, 0.25f * mergeFlash * fade, 12);
        }
    }

    /** During the give, a tapering column rises from each pooled drop, taller
     *  for heavier pools, with a brighter inner column. */
    private void drawColumns(VertexConsumer buffer, Vec3 cam, float t) {
        float g = give(t);
        if (g <= 0.02f) return;
        double h = gauge() * COLUMN_H;
        for (Drop d : drops) {
            if (d.gone || !d.landed) continue;
            float w = (float) (d.size * (0.9 + 0.5 * Math.sqrt(d.body)));
            // Opacity rises and then partly falls: g(1 - 0.55g) peaks at 0.34 * 0.45 when g = 1.
            float a = 0.34f * g * (1f - g * 0.55f) * fade;
            if (a <= 0.02f) continue;
            // Column height is capped at h * g and scales from 60% for single beads up to 100% at
            // three or more. It never drops below 0.12 gauge, so columns stay visible early.
            Vec3 top = d.pos.add(0, Math.max(gauge() * 0.12, h * g * (0.6 + 0.4 * Math.min(1.0, d.body / 3.0))), 0);
            FxGeometry.cylinder(buffer, cam, d.pos, top, w * 1.8f, w * 0.35f, COLUMN_SIDES,
                    WATER_PALE, WATER, a, 0f);
            FxGeometry.cylinder(buffer, cam, d.pos, top.lerp(d.pos, 0.35), w * 0.7f, w * 0.2f, 5,
                    FOAM, WATER_PALE, a * 0.9f, 0f);
        }
    }

    /** The crown: a pale ring blooming over the body as the give lands, rising
     *  and then fading out. */
    private void drawCrown(VertexConsumer buffer, Vec3 cam, float t) {
        float g = give(t);
        if (g <= 0.05f) return;
        AABB b = shell();
        // sin(pi * g) makes the crown appear and then vanish over the give, so it is invisible at
        // g = 1.
        float a = 0.40f * (float) Math.sin(Math.PI * clamp01(g)) * fade;
        if (a <= 0.02f) return;
        double y = b.maxY + b.getYsize() * 0.06;
        // The radius grows from 0.7 to 1.8 times the body's half-width as the give progresses.
        float r = (float) (Math.max(b.getXsize(), b.getZsize()) * 0.5 * (0.7 + 1.1 * g));
        FxGeometry.ringDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP,
                r, 0.075f * scale, WATER_PALE, a, CROWN_SEGS);
        FxGeometry.ringDir(buffer, cam, b.getCenter().x, y - b.getYsize() * 0.10, b.getCenter().z, UP,
                r * 0.78f, 0.045f * scale, FOAM, a * 0.6f, CROWN_SEGS);
    }
}
