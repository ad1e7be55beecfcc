/*
 * Runs a timed self-effect around one entity in three phases keyed to the inherited tick counter
 * age: climb before tick 10, burst and column from tick 10 to 15, and snapback from tick 16 on.
 * onTick plays sounds, spawns motes and moves torn pieces, and it sets the shared fields burst,
 * snapped, column, flash, shock and ribbons. renderCore reads those fields with the fractional
 * time t to decide what to draw and how bright. Each phase in onTick returns early, so one phase
 * runs per tick, and the one-shot burst and snap events are latched by their booleans.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Dynamax Surge self effect.
 * Climb (0-10): braided ribbons spiral up the user while motes rise.
 * Burst (10-16): a column of light stands over the head with a flash above it.
 * Snapback (16+): the ribbons tear into falling pieces, the column lifts away
 * and a shock ring spreads from the feet.
 */
final class DynamaxSurgeFx extends AbstractSelfFx {

    private static final int CRIMSON = 0xFFE5163C;
    private static final int ROSE = 0xFFFF3D6B;
    private static final int PINK = 0xFFFF8FB8;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFFFE6EE;
    private static final int DEEP = 0xFF7A0A22;

    /**
     * Same value as BURST_TICK, so the burst follows the last climb tick with no gap.
     */
    private static final int CLIMB_END = 10;
    /** burst + column start. */
    private static final int BURST_TICK = 10;
    /** snapback tick. */
    private static final int SNAP_TICK = 16;

    /**
     * Four strands spaced a quarter turn apart; even strands use the crimson pair of colours and
     * odd strands the white pair.
     */
    private static final int RIBBONS = 4;
    private static final int RIBBON_SEGMENTS = 40;
    private static final float RIBBON_TURNS = 2.6f;
    /**
     * Phase offset in radians of the inner braid strand drawn next to each main strand.
     */
    private static final float RIBBON_BRAID = 0.35f;

    /** height of the column above the head, in world units. */
    private static final double COLUMN_HEIGHT = 25.0;
    private static final int COLUMN_SIDES = 16;
    private static final int COLUMN_RISE = 2;
    private static final int COLUMN_LIFT = 6;
    private static final int FLASH_BLOOM = 6;

    /**
     * Sixteen torn pieces in all, four per strand, each a polyline of SNAP_POINTS points covering
     * SNAP_SPAN of the helix's 0 to 1 height fraction.
     */
    private static final int SNAP_STRAND_PIECES = 4;
    private static final double SNAP_SPAN = 0.28;
    private static final int SNAP_POINTS = 7;
    private static final int SNAP_LIFE = 9;

    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /**
     * One torn ribbon piece: its points all move by the shared velocity each tick, and age counts
     * ticks until removal at SNAP_LIFE.
     */
    private static final class Snap {
        Vec3[] pts;
        Vec3 vel;
        int color;
        int age;
    }

    /**
     * Filled once by tearRibbons at snapback and emptied by onTick as pieces expire; renderCore
     * draws whatever remains.
     */
    private final List<Snap> snaps = new ArrayList<>();
    private boolean burst, snapped;
    /**
     * Brightness levels from 0 to 1 that rise during their phases and decay geometrically after
     * snapback; renderCore skips a part once its level falls to 0.03 or below.
     */
    private float column, flash, shock, ribbons;

    DynamaxSurgeFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
    }

    /**
     * Climb progress from 0 to 1, for example t = 5 gives 0.5 and any t of 10 or more gives 1.
     */
    private float climb(float t) {
        return Math.min(1f, t / CLIMB_END);
    }

    private float ribbonRadius() {
        return (float) (size() * 0.7);
    }

    /** top of the column, COLUMN_HEIGHT above the head. */
    private Vec3 sky() {
        return head().add(0.0, COLUMN_HEIGHT, 0.0);
    }

    @Override
    protected void onTick() {
        Vec3 c = center(), f = feet();
        double h = height();

        // Climb phase: early return keeps the burst and snap code from running before tick 10.
        if (age < CLIMB_END) {
            if (age == 1) {
                channelSelf(16f);
                sound(c, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0f, 0.45f);
                sound(c, SoundEvents.BEACON_ACTIVATE, 0.9f, 0.6f);
                sound(c, SoundEvents.ENDER_DRAGON_GROWL, 0.5f, 0.55f);
            }
            if (age == 5) {
                sound(c, SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.55f);
            }
            // Rises 0.15 per tick, so it is capped at 1 after seven climb ticks.
            ribbons = Math.min(1f, ribbons + 0.15f);
            float k = climb(age);
            double r = ribbonRadius();
            for (int i = 0; i < RIBBONS; i++) {
                // At full progress each strand has wound 2.6 turns and its radius has narrowed to
                // 0.55 of ribbonRadius, matching the helix renderCore draws and the pieces
                // tearRibbons cuts.
                double a = i * (Math.PI / 2.0) + k * RIBBON_TURNS * Math.PI * 2.0;
                Vec3 at = new Vec3(f.x + Math.cos(a) * r * (1.0 - k * 0.45),
                        f.y + k * h,
                        f.z + Math.sin(a) * r * (1.0 - k * 0.45));
                mote(at, new Vec3(0.0, 0.12, 0.0).add(jitter(0.03)), 8, 0.09f,
                        i % 2 == 0 ? CRIMSON : WHITE, PINK, -0.003f, 0.95f);
            }
            if (age % 2 == 0) {
                // Pitch climbs from 0.6 to 1.5 as progress k goes from 0 to 1.
                sound(c, SoundEvents.BEACON_AMBIENT, 0.5f, 0.6f + 0.9f * k);
            }
            traumaNear(0.05f * k, 30.0);
            return;
        }

        // Always reached at age 10 or later; the flag makes these sounds and the 30 upward motes
        // happen once.
        if (!burst && age >= CLIMB_END) {
            burst = true;
            Vec3 head = head();
            sound(head, SoundEvents.WITHER_SPAWN, 0.9f, 0.5f);
            sound(head, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.45f);
            sound(head, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.4f);
            traumaNear(0.35f, 30.0);
            for (int i = 0; i < 30; i++) {
                mote(head.add(jitter(size() * 0.25)),
                        new Vec3(0.0, 0.7 + rnd.nextDouble() * 0.6, 0.0).add(jitter(0.06)),
                        12 + rnd.nextInt(6), 0.11f, rnd.nextBoolean() ? WHITE : PINK, CRIMSON, 0f, 0.98f);
            }
        }
        if (age < SNAP_TICK) {
            // Rises 0.5 per tick, so the column is at full strength from its second tick.
            column = Math.min(1f, column + 0.5f);
            // Rises by one sixth per tick, reaching 1 on the sixth burst tick, tick 15.
            flash = Math.min(1f, flash + 1f / FLASH_BLOOM);
            Vec3 head = head();
            for (int i = 0; i < 3; i++) {
                Vec3 at = head.add(jitter(size() * 0.3)).add(0.0, rnd.nextDouble() * 4.0, 0.0);
                mote(at, new Vec3(0.0, 0.5, 0.0), 8, 0.08f, WHITE, PINK, 0f, 0.97f);
            }
            if (age % 2 == 0) {
                sound(head, SoundEvents.BEACON_AMBIENT, 0.6f, 1.6f);
            }
            return;
        }

        // First snapback tick: the latch fires the shock, sounds and tearing once, and the decay
        // code below then runs on this and every later tick.
        if (!snapped) {
            snapped = true;
            // Shock starts at 1 and decays by 0.82 per tick, so it stays drawn for about 17 ticks.
            shock = 1f;
            sound(f, SoundEvents.WARDEN_SONIC_BOOM, 0.7f, 0.5f);
            sound(f, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 0.4f);
            sound(c, SoundEvents.BEACON_DEACTIVATE, 0.8f, 0.7f);
            traumaNear(0.20f, 30.0);
            tearRibbons(f, h);
            for (int i = 0; i < 24; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                mote(f.add(0.0, 0.2, 0.0), out.scale(0.3 + rnd.nextDouble() * 0.3)
                                .add(0.0, 0.06, 0.0),
                        10 + rnd.nextInt(6), 0.09f, rnd.nextBoolean() ? CRIMSON : WHITE, PINK, 0.02f, 0.94f);
            }
        }

        Iterator<Snap> it = snaps.iterator();
        while (it.hasNext()) {
            Snap s = it.next();
            // Gravity of 0.02 per tick is added before the 0.88 drag is applied, so pieces arc
            // outward and then sink.
            s.vel = s.vel.add(0.0, -0.02, 0.0).scale(0.88);
            for (int i = 0; i < s.pts.length; i++) {
                s.pts[i] = s.pts[i].add(s.vel);
            }
            // Age is counted before the check, so each piece is moved nine times and removed on
            // its ninth tick.
            if (++s.age >= SNAP_LIFE) {
                it.remove();
            }
        }
        // Ribbons fall 1, 0.45, 0.20, 0.09, 0.04, 0.018, so the helix drops out of renderCore
        // after about five ticks.
        ribbons *= 0.45f;
        column *= 0.80f;
        flash *= 0.75f;
        shock *= 0.82f;
    }

    /**
     * Rebuilds the full helix at progress 1 and cuts it into pieces, each starting at height
     * fractions 0, 0.25, 0.5 and 0.75; with a span of 0.28 neighbouring pieces overlap slightly
     * and the last reaches 1.03.
     */
    private void tearRibbons(Vec3 f, double h) {
        double r = ribbonRadius();
        for (int strand = 0; strand < RIBBONS; strand++) {
            for (int piece = 0; piece < SNAP_STRAND_PIECES; piece++) {
                double k0 = piece / (double) SNAP_STRAND_PIECES;
                double step = SNAP_SPAN / (SNAP_POINTS - 1);
                Snap s = new Snap();
                s.pts = new Vec3[SNAP_POINTS];
                for (int j = 0; j < SNAP_POINTS; j++) {
                    double k = k0 + j * step;
                    double a = strand * (Math.PI / 2.0)
                            + k * RIBBON_TURNS * Math.PI * 2.0;
                    double rr = r * (1.0 - k * 0.45);
                    s.pts[j] = new Vec3(f.x + Math.cos(a) * rr, f.y + k * h, f.z + Math.sin(a) * rr);
                }
                // The middle point, index 3 of 7, sets the piece's outward direction from the feet
                // axis; the fallback avoids normalizing a zero vector when that point lies on the
                // axis.
                Vec3 mid = s.pts[SNAP_POINTS / 2];
                Vec3 out = new Vec3(mid.x - f.x, 0.0, mid.z - f.z);
                out = out.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : out.normalize();
                // Horizontal speed 0.35 to 0.6 outward plus 0.18 to 0.30 upward.
                s.vel = out.scale(0.35 + rnd.nextDouble() * 0.25)
                        .add(0.0, 0.18 + rnd.nextDouble() * 0.12, 0.0);
                s.color = strand % 2 == 0 ? CRIMSON : WHITE;
                snaps.add(s);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 c = center(), f = feet();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        float h = (float) height();
        float r = ribbonRadius();
        // Same progress curve as onTick but taken from t, so the drawn helix grows smoothly
        // between ticks.
        float k = climb(t);

        // helix body, fading out after snapback
        if (ribbons > 0.03f && !dying) {
            // Helix opacity is the ribbons level times the inherited fade.
            float a = ribbons * fade;
            float cordW = (float) (size() * 0.22), coreW = (float) (size() * 0.08);
            for (int i = 0; i < RIBBONS; i++) {
                float ph = (float) (i * (Math.PI / 2.0));
                int color = i % 2 == 0 ? CRIMSON : WHITE;
                int hot = i % 2 == 0 ? ROSE : PALE;
                // Four passes per strand: a wide translucent cord and a narrow bright core at
                // radius r, then a thinner braid pair at 0.78 r shifted by RIBBON_BRAID.
                FxGeometry.spiral(buffer, cam, f.x, f.y, f.z, r, h, RIBBON_TURNS, ph,
                        cordW, color, 0.45f * a, RIBBON_SEGMENTS, k);
                FxGeometry.spiral(buffer, cam, f.x, f.y, f.z, r, h, RIBBON_TURNS, ph,
                        coreW, hot, 0.9f * a, RIBBON_SEGMENTS, k);
                FxGeometry.spiral(buffer, cam, f.x, f.y, f.z, r * 0.78f, h, RIBBON_TURNS,
                        ph + RIBBON_BRAID, cordW * 0.8f, color, 0.38f * a, RIBBON_SEGMENTS, k);
                FxGeometry.spiral(buffer, cam, f.x, f.y, f.z, r * 0.78f, h, RIBBON_TURNS,
                        ph + RIBBON_BRAID, coreW * 0.8f, hot, 0.8f * a, RIBBON_SEGMENTS, k);
            }
            // Pulse swings between 0.6 and 1.0, and the glow sphere and puff also scale with k, so
            // they start invisible at t = 0.
            float pulse = 0.8f + 0.2f * (float) Math.sin(t * 1.1);
            FxGeometry.sphereBand(buffer, cam, c, up, (float) (size() * 0.62), -HALF_PI, HALF_PI,
                    6, 18, DEEP, CRIMSON, 0.10f * k * pulse * a, 0.20f * k * pulse * a);
            FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                    (float) (size() * 0.5) * k, CRIMSON, PINK, 0.22f * k * a, 12);
        }

        // ground charge ring, widening during the climb
        if (!dying && t < SNAP_TICK) {
            // Outer ring grows from 0.4 r to 2 r during the climb, then holds at 2 r with alpha
            // dropped to 0.6 until snapback.
            float ring = Math.min(1f, t / CLIMB_END);
            float ringA = (t < CLIMB_END ? 1f : 0.6f) * fade;
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, r * (0.4f + 1.6f * ring),
                    0.5f, CRIMSON, 0.6f * ringA, 36);
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, r * (0.3f + 1.2f * ring),
                    0.18f, WHITE, 0.7f * ringA, 30);
        }

        // column from the head up to COLUMN_HEIGHT; after snapback its base lifts toward the top
        if (column > 0.03f && (!snapped || t - SNAP_TICK < COLUMN_LIFT)) {
            // Drawn for six ticks after snapback: lift runs 0 to 0.97 and the base rises by lift
            // squared times 25, for example t = 19 gives 0.5 and a base 6.25 above the head, so
            // the column shrinks toward its fixed top.
            float lift = snapped ? Math.min(0.97f, (t - SNAP_TICK) / (float) COLUMN_LIFT) : 0f;
            Vec3 head = head();
            Vec3 base = head.add(0.0, lift * lift * COLUMN_HEIGHT, 0.0);
            Vec3 top = head.add(0.0, COLUMN_HEIGHT, 0.0);
            float a = column * fade;
            float rc = (float) (size() * 0.42);
            FxGeometry.cylinder(buffer, cam, base, top, rc * 2.0f, rc * 0.65f, COLUMN_SIDES,
                    CRIMSON, PINK, 0.55f * a, 0.06f * a);
            FxGeometry.cylinder(buffer, cam, base, top, rc * 0.55f, rc * 0.18f, COLUMN_SIDES,
                    WHITE, PALE, 0.45f * a, 0.08f * a);
            FxGeometry.cylinder(buffer, cam, base, top, rc * 0.28f, rc * 0.1f, 10,
                    WHITE, WHITE, 0.95f * a, 0.3f * a);
            FxGeometry.disc(buffer, cam, base, up, rc * 1.8f, 20, WHITE, CRIMSON, 0.5f * a, 0.2f * a);
        }

        // flash at the top of the column, blooming after the burst
        if (flash > 0.03f) {
            // Bloom runs 0 to 1 over the six ticks after the burst; at t = 13 it is 0.5 and the
            // outer disc radius is 4 times size.
            float bloom = burst ? Math.min(1f, (t - BURST_TICK) / (float) FLASH_BLOOM) : 0f;
            Vec3 s = sky();
            float a = flash * fade;
            FxGeometry.disc(buffer, cam, s, up, (float) (size() * (2.0 + 4.0 * bloom)),
                    28, WHITE, PINK, 0.60f * a, 0.0f);
            FxGeometry.disc(buffer, cam, s, up, (float) (size() * (1.0 + 1.5 * bloom)),
                    20, WHITE, PALE, 0.85f * a, 0.10f * a);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, s, (float) (size() * (1.0 + 6.0 * bloom)),
                    0.35f, PINK, 0.55f * a, 36);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, s, (float) (size() * (0.6 + 3.5 * bloom)),
                    0.2f, WHITE, 0.7f * a, 30);
        }

        // snapback shock: ground rings, camera ring and expanding dome
        if (shock > 0.03f) {
            // Spread grows as shock decays, so the rings widen while fading, the outer one from
            // 0.6 r toward about 5 r.
            float spread = 1f - shock;
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, r * (0.6f + 4.5f * spread),
                    0.6f, CRIMSON, 0.7f * shock * fade, 40);
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, r * (0.4f + 3.0f * spread),
                    0.25f, WHITE, 0.8f * shock * fade, 36);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, (float) (size() * (0.6 + 3.0 * spread)),
                    0.3f, PINK, 0.6f * shock * fade, 32);
            FxGeometry.sphereBand(buffer, cam, c, up, (float) (size() * (0.5 + 1.2 * spread)),
                    -HALF_PI, HALF_PI, 5, 16, CRIMSON, WHITE, 0.25f * shock * fade, 0.15f * shock * fade);
        }

        // torn ribbon pieces after snapback
        float snapW = (float) (size() * 0.22);
        for (Snap s : snaps) {
            // Opacity falls linearly with age, reaching one ninth on a piece's last drawn tick.
            float life = 1f - s.age / (float) SNAP_LIFE;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, s.pts, snapW, snapW * 0.3f,
                    s.color, PINK, 0.90f * life * fade, 0.20f * life * fade);
        }
    }
}
