/*
 * Runs a timed magnet-bomb effect in which every phase boundary is a nominal tick on a 44-tick
 * timeline, rescaled to the real duration in the constructor. Each tick, onTick moves through the
 * phases in order: drift while forging, a one-time grab that stores each bomb's drift position,
 * landings at each bomb's landAt, then collapse, with scrap physics stepped on every tick. Bomb
 * and field positions come from driftHome, linePoint and bombAt, which depend only on time, so the
 * render passes can sample a fractional t and rebuild trails without stored history. renderCore
 * draws the glowing field, seams, trails and burst, and renderDark draws the solid bombs and
 * scrap. The two passes share state with the simulation only through the bombs and scrap lists,
 * floorY and burst.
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

/**
 * MAGNET-BOMB - three iron bombs are forged in the air near the caster, a ring of magnetic
 * field lines blooms around the target, and the bombs are pulled along those lines to slam
 * into it one after another.
 */
final class MagnetBombFx extends AbstractMoveFx {
    /**
     * Packed colour ints handed to mote, puff and the FxGeometry calls below.
     */
    private static final int IRON = 0xFF6B7078, IRON_DARK = 0xFF23272C, IRON_LIT = 0xFFB9C4CE;
    private static final int FIELD = 0xFF4E9BFF, FIELD_PALE = 0xFFD6E9FF;
    private static final int POLE_RED = 0xFFFF5A3C, POLE_WHITE = 0xFFFFE6DC;
    private static final int BURST = 0xFFFFFFFF;
    private static final int GRIT = 0xFF3B3833;

    /**
     * Phase boundaries are ticks on a 44-tick reference timeline, and beat() rescales each one to
     * the actual duration.
     */
    private static final int NOMINAL_TICKS = 44;
    private static final int FORGE_END = 14, PULL_START = 14;
    /**
     * Landing ticks by bomb index, with the third landing last and carrying the heaviest
     * LAND_POWER and LAND_TRAUMA.
     */
    private static final int[] LAND_TICKS = {28, 31, 34};
    private static final int COLLAPSE_START = 36, MOVE_END = 44;
    private static final int BOMBS = 3, FIELD_LINES = 12;
    private static final int[] BOMB_LINES = {0, 5, 8};
    private static final int LINE_SEGMENTS = 8, LINE_SIDES = 4, FILINGS = 6, FILING_NEEDLES = 24;
    private static final int BOMB_RINGS = 2, BOMB_SIDES = 8, BOMB_STUDS = 4;
    private static final int HOOP_SEGMENTS = 10, HOOP_SIDES = 4, TRAIL_POINTS = 9;
    private static final int MAX_SCRAP = 30;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Indexed by bomb index in land().
     */
    private static final float[] LAND_POWER = {0.55f, 0.55f, 1.30f};
    private static final float[] LAND_TRAUMA = {0.28f, 0.28f, 0.70f};

    /**
     * orbit and lift shape the drift path in driftHome, and line picks the field line the bomb
     * rides. grabbed is set once in grab() and is the starting point of the pull. landed stops the
     * bomb from landing twice and from being drawn.
     */
    private static final class Bomb {
        double orbit, lift;
        int landAt, line;
        Vec3 grabbed;
        boolean landed;
    }

    /**
     * prev keeps the position from the previous tick so drawScrap can interpolate, and life runs
     * from 26 to 37 ticks.
     */
    private static final class Scrap {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        long seed;
        int age, life;
    }

    private final List<Bomb> bombs = new ArrayList<>(BOMBS);
    private final List<Scrap> scrap = new ArrayList<>();
    private final int forgeEnd, pullStart, collapseStart, moveEnd;
    /**
     * Starts at the bottom of the target box and only ever moves down, because onTick takes the
     * min with ground().
     */
    private double floorY = targetBox.minY;
    private boolean magnetised;
    /**
     * land() sets burst to 1 and it decays each tick; field caches fieldReach(age) for the mote
     * spawning in onTick.
     */
    private float burst, field;

    /**
     * The clamps keep the phases ordered even for short durations. With duration 22: forgeEnd =
     * pullStart = 7, landAt = 14, 16, 17, collapseStart = max(18, 18) = 18, moveEnd = max(24, 22)
     * = 24.
     */
    MagnetBombFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        forgeEnd = beat(FORGE_END);
        pullStart = Math.max(forgeEnd, beat(PULL_START));
        collapseStart = Math.max(beat(LAND_TICKS[2]) + 1, beat(COLLAPSE_START));
        moveEnd = Math.max(collapseStart + 6, beat(MOVE_END));
        for (int i = 0; i < BOMBS; i++) {
            Bomb b = new Bomb();
            // Bombs are spaced a third of a turn apart plus up to 0.4 rad of random offset, with
            // lifts of 0.35, 0.05 and -0.25.
            b.orbit = i * (Math.PI * 2.0 / BOMBS) + rnd.nextDouble() * 0.4;
            b.lift = 0.35 - i * 0.3;
            b.line = BOMB_LINES[i];
            // The landing is never sooner than pullStart + 4 + 2i, which keeps the landings
            // staggered and gives each pull a few ticks.
            b.landAt = Math.max(pullStart + 4 + i * 2, beat(LAND_TICKS[i]));
            bombs.add(b);
        }
    }

    /**
     * Scales a nominal tick by duration / 44 and rounds, never returning less than 1; for example,
     * with duration 88, beat(14) = 28.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /**
     * The 0.9 floor keeps the geometry visible around very small targets.
     */
    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    /**
     * Horizontal side vector perpendicular to dir; when dir is nearly vertical the cross product
     * vanishes and +X is used instead.
     */
    private Vec3 lateral() {
        Vec3 s = dir.cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /**
     * Raises a point to at least 0.12 above floorY, so effects never sink into the ground.
     */
    private Vec3 above(Vec3 p) {
        return p.y >= floorY + 0.12 ? p : new Vec3(p.x, floorY + 0.12, p.z);
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /**
     * Smoothstep: it maps 0, 0.5 and 1 to themselves and has zero slope at both ends.
     */
    private static float ease(float f) {
        return f * f * (3 - 2 * f);
    }

    /**
     * The cap at 1.8 keeps bombs from growing with large targets; bombRadius then tops out at 1.8
     * × 0.16 = 0.288, with a floor of 0.2.
     */
    private double forgeSpan() {
        return Math.min(bodySpan(), 1.8);
    }

    private float bombRadius() {
        return (float) Math.max(0.2, forgeSpan() * 0.16);
    }

    /**
     * Circles an anchor just in front of the source at radius 0.4 span, flattened to 0.45 along
     * dir, advancing 0.1 rad per tick. A bob at 1.7 times that frequency plus the bomb's lift
     * gives the vertical offset.
     */
    private Vec3 driftHome(Bomb b, float t) {
        Vec3 fallback = source.add(dir.scale(forgeSpan() * 0.28));
        Vec3 anchor = above(orbAnchor(fallback));
        double a = b.orbit + t * 0.1;
        double r = forgeSpan() * 0.4;
        return above(anchor.add(lateral().scale(Math.cos(a) * r))
                .add(dir.scale(Math.sin(a) * r * 0.45))
                .add(0, Math.sin(a * 1.7) * forgeSpan() * 0.13 + b.lift * forgeSpan() * 0.17, 0));
    }

    /**
     * The pole end (u = 0) of the bomb's line at full reach, which is where bombAt ends up once k
     * reaches 1; impacts, shards and the burst are placed there.
     */
    private Vec3 attach(Bomb b) {
        return linePoint(b.line, 0, 1f);
    }

    /**
     * Before the grab the bomb drifts. Afterwards, k is the pull progress from pullStart to landAt
     * (divisor at least 2), and the eased k slides the bomb from the outer end of its line (u = 1)
     * to the pole (u = 0). For example, with pullStart 14, landAt 28 and t = 21, k = 0.5 and u =
     * 0.5. During the first 3 pull ticks the position blends from grabbed onto the line so the
     * bomb does not jump.
     */
    private Vec3 bombAt(Bomb b, float t) {
        if (t <= pullStart || b.grabbed == null) return driftHome(b, t);
        float reach = fieldReach(t);
        float k = clamp01((t - pullStart) / Math.max(2f, b.landAt - pullStart));
        Vec3 on = linePoint(b.line, 1.0 - ease(k), reach);
        if (k >= 1f) return on;
        float hooked = clamp01((t - pullStart) / 3f);
        return above(b.grabbed.lerp(on, hooked));
    }

    /**
     * Rises from 0 to 1 over 5 ticks after pullStart and falls from collapseStart over max(3,
     * moveEnd − collapseStart) ticks, taking the minimum of the two. Before collapse the out term
     * clamps to 1; for example, pullStart 14 and t = 16.5 give 0.5.
     */
    private float fieldReach(float t) {
        if (t < pullStart) return 0;
        float in = clamp01((t - pullStart) / 5f);
        float out = 1f - clamp01((t - collapseStart) / Math.max(3f, moveEnd - collapseStart));
        return Math.min(in, out);
    }

    /**
     * Twelve lines are placed 30° apart. Even lines start 0.42 box-height above centre and sweep
     * outward and down; odd lines start 0.30 below and sweep outward and up to 1.05 span above.
     * Along the line, u = 0 is the pole and u = 1 the outer end. Only the radius depends on reach,
     * so reach 0 shrinks every line toward ring radius r0.
     */
    private Vec3 linePoint(int i, double u, float reach) {
        boolean upper = (i & 1) == 0;
        double a = i * (Math.PI / 6.0);
        double r0 = bodySpan() * 0.42 + targetBox.getXsize() * 0.12;
        double full = upper
                ? Math.max(r0 + 0.2, bodySpan() * 0.9)
                : r0 + bodySpan() * 1.25;
        double outer = r0 + (full - r0) * reach;
        double r = r0 + (outer - r0) * u;
        Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
        Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
        double poleY = targetCenter.y + targetBox.getYsize() * (upper ? 0.42 : -0.30);
        double endY = upper ? targetCenter.y - targetBox.getYsize() * 0.35
                : targetCenter.y + bodySpan() * 1.05;
        // Height follows u², and bow and swirl add a sin(uπ) bulge peaking at u = 0.5, mirrored
        // for the lower lines.
        double y = poleY + (endY - poleY) * (u * u);
        double bow = Math.sin(u * Math.PI) * bodySpan() * 0.30 * (upper ? 1 : -1);
        double swirl = Math.sin(u * Math.PI) * bodySpan() * 0.45 * (upper ? 1 : -1);
        Vec3 p = new Vec3(
                targetCenter.x + radial.x * r + tangent.x * swirl,
                y + bow,
                targetCenter.z + radial.z * r + tangent.z * swirl);
        return above(p);
    }

    // ---------------------------------------------------------------- simulate

    @Override
    protected void onTick() {
        // Only ever lowers the floor, so scrap and lifted points keep to the lowest ground seen.
        floorY = Math.min(floorY, ground().y);
        // Decays to about 0.82^n after a landing; drawBurst stops once it drops below 0.04, which
        // takes about 17 ticks.
        burst *= 0.82f;
        field = fieldReach(age);

        if (age == 1) {
            gatherSelf(0.7f);
            sound(source, SoundEvents.ANVIL_USE, 0.75f, 0.85f);
            sound(source, SoundEvents.CHAIN_PLACE, 0.5f, 0.7f);
        }

        if (age <= forgeEnd) {
            gatherSelf(0.5f);
            if (age % 3 == 0) {
                // Pitch climbs 0.035 per tick through the forge phase.
                sound(driftHome(bombs.get(age % BOMBS), age), SoundEvents.CHAIN_PLACE, 0.30f, 0.6f + age * 0.035f);
                sound(driftHome(bombs.get(age % BOMBS), age), SoundEvents.ANVIL_PLACE, 0.22f, 1.55f + rnd.nextFloat() * 0.2f);
            }
            for (int i = 0; i < BOMBS; i++) {
                Bomb b = bombs.get(i);
                Vec3 at = driftHome(b, age);
                mote(at.add(jitter(bombRadius() * 1.4)), jitter(0.03).subtract(0, 0.02, 0),
                        9 + rnd.nextInt(5), 0.045f * scale, IRON_LIT, IRON, 0.004f, 0.94f);
            }
        }

        // Runs once, on the first tick at or after pullStart; the magnetised flag also gates every
        // landing.
        if (!magnetised && age >= pullStart) grab();

        if (magnetised && age < collapseStart) {
            braceSelf(0.35f);
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.CHAIN_HIT, 0.22f, 1.25f + rnd.nextFloat() * 0.25f);
            }
            // FIELD_LINES / 6 gives two motes per tick, each at a random point on a random line
            // and moving toward the target centre.
            for (int i = 0; i < FIELD_LINES / 6; i++) {
                int line = rnd.nextInt(FIELD_LINES);
                Vec3 at = linePoint(line, rnd.nextDouble(), field);
                mote(at, targetCenter.subtract(at).normalize().scale(0.05),
                        8 + rnd.nextInt(4), 0.04f * scale, FIELD_PALE, FIELD, 0f, 0.95f);
            }
        }

        for (int i = 0; i < BOMBS; i++) {
            Bomb b = bombs.get(i);
            // Because of the magnetised check, no bomb can land before grab() has set grabbed.
            if (!b.landed && magnetised && age >= b.landAt) land(i, b);
        }

        if (age == collapseStart) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.42f, 0.45f);
            sound(targetCenter, SoundEvents.CHAIN_BREAK, 0.4f, 0.7f);
        }
        if (age > collapseStart && age < moveEnd && age % 4 == 0) {
            sound(targetCenter, SoundEvents.CHAIN_HIT, 0.18f, 0.6f);
        }
        // Scrap keeps moving through every phase, including after moveEnd.
        advanceScrap();
    }

    /**
     * Fixes each bomb's drift position at this tick as the point bombAt blends away from, then
     * sprays 16 motes outward from half a body span around the target.
     */
    private void grab() {
        magnetised = true;
        sound(targetCenter, SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.05f);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.55f);
        sound(targetCenter, SoundEvents.CHAIN_PLACE, 0.45f, 1.3f);
        for (Bomb b : bombs) b.grabbed = driftHome(b, age);
        for (int i = 0; i < 16; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
            mote(targetCenter.add(out.scale(bodySpan() * 0.5)), out.scale(0.1 + rnd.nextDouble() * 0.12),
                    12 + rnd.nextInt(8), 0.05f * scale, FIELD_PALE, FIELD, -0.002f, 0.94f);
        }
    }

    /**
     * The bomb index scales the impact: 5, 8 and 11 shards, 14, 22 and 30 sparks, and pitches of
     * 1.15, 0.93 and 0.71.
     */
    private void land(int i, Bomb b) {
        b.landed = true;
        burst = 1f;
        Vec3 at = attach(b);
        strikeTarget(LAND_POWER[i], AbstractMoveFx.React.RATTLE);
        traumaNear(LAND_TRAUMA[i], 28.0);
        float pitch = 1.15f - i * 0.22f;
        sound(at, SoundEvents.ANVIL_LAND, 0.85f + i * 0.05f, pitch);
        sound(at, SoundEvents.CHAIN_BREAK, 0.5f, pitch * 1.2f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.35f + i * 0.10f, 1.85f - i * 0.1f);
        if (i == BOMBS - 1) sound(at, SoundEvents.ANVIL_PLACE, 0.8f, 0.55f);

        Vec3 out0 = at.subtract(targetCenter);
        // Debris flies away from the target centre, or straight up when the impact point coincides
        // with it.
        Vec3 away = out0.lengthSqr() < 1.0e-6 ? UP : out0.normalize();
        int shards = 5 + i * 3;
        // The size check sits in the loop condition, so shards stop being added once 30 are alive
        // even partway through a landing.
        for (int k = 0; k < shards && scrap.size() < MAX_SCRAP; k++) {
            Scrap s = new Scrap();
            Vec3 fly = away.scale(0.7).add(jitter(0.8)).add(0, 0.25, 0).normalize();
            s.pos = above(at.add(jitter(bombRadius() * 0.8)));
            s.prev = s.pos;
            s.vel = fly.scale(0.14 + rnd.nextDouble() * 0.20).add(0, 0.08 + rnd.nextDouble() * 0.08, 0);
            s.size = bombRadius() * (0.22f + rnd.nextFloat() * 0.22f);
            s.seed = rnd.nextLong();
            s.yaw = rnd.nextDouble() * Math.PI * 2;
            s.spin = (rnd.nextDouble() - 0.5) * 0.3;
            s.life = 26 + rnd.nextInt(12);
            scrap.add(s);
        }
        int sparks = 14 + i * 8;
        for (int k = 0; k < sparks; k++) {
            Vec3 fly = away.scale(0.6).add(jitter(0.9)).add(0, 0.18, 0).normalize();
            mote(above(at), fly.scale(0.16 + rnd.nextDouble() * 0.28), 11 + rnd.nextInt(9),
                    0.055f * scale, rnd.nextInt(3) == 0 ? BURST : IRON_LIT, FIELD, 0.012f, 0.95f);
        }
        for (int k = 0; k < 5; k++) puff(at.add(jitter(0.35)), jitter(0.03).add(0, 0.02, 0),
                18 + rnd.nextInt(8), 0.26f, 0.035f, GRIT, 0.26f);
    }

    /**
     * prev is saved before moving so that drawScrap can interpolate. Gravity of 0.03 per tick is
     * applied before 4% drag. On floor contact the centre rests at floorY + size, vertical speed
     * drops to zero, horizontal speed falls to 35% and spin to 40%.
     */
    private void advanceScrap() {
        Iterator<Scrap> it = scrap.iterator();
        while (it.hasNext()) {
            Scrap s = it.next();
            s.prev = s.pos;
            s.vel = s.vel.add(0, -0.03, 0).scale(0.96);
            Vec3 next = s.pos.add(s.vel);
            if (next.y <= floorY + s.size) {
                next = new Vec3(next.x, floorY + s.size, next.z);
                s.vel = new Vec3(s.vel.x * 0.35, 0, s.vel.z * 0.35);
                s.spin *= 0.4;
            }
            s.pos = next;
            s.yaw += s.spin;
            if (++s.age >= s.life) it.remove();
        }
    }

    // ------------------------------------------------------------------ clean pass

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Field first, then bomb seams, pull trails and impact burst.
        drawField(buffer, cam, t);
        drawSeams(buffer, cam, t);
        drawTrails(buffer, cam, camLeft, camUp, t);
        drawBurst(buffer, cam, t);
    }

    /**
     * Each line is drawn as 8 cylinder segments whose width tapers from the pole outward, coloured
     * red at the pole half and blue at the outer half. Filings are laid across each line, and a
     * bead runs along it.
     */
    private void drawField(VertexConsumer buffer, Vec3 cam, float t) {
        float reach = fieldReach(t);
        if (reach <= 0.03f) return;
        float alpha = 0.50f * reach * fade;
        float wire = (float) Math.max(0.016, bodySpan() * 0.016);
        float filingLen = (float) (bodySpan() * 0.10);
        float filingHalf = (float) (bodySpan() * 0.02);
        for (int i = 0; i < FIELD_LINES; i++) {
            Vec3 prev = linePoint(i, 0, reach);
            for (int k = 1; k <= LINE_SEGMENTS; k++) {
                double u0 = (k - 1) / (double) LINE_SEGMENTS;
                double u = k / (double) LINE_SEGMENTS;
                Vec3 next = linePoint(i, u, reach);
                float taper = 1f - (float) u * 0.45f;
                FxGeometry.cylinder(buffer, cam, prev, next, wire * (taper + 0.35f),
                        wire * taper, LINE_SIDES, poleColor(u0, false), poleColor(u, true),
                        alpha * taper, alpha * taper * 0.8f);
                prev = next;
            }
            for (int k = 0; k < FILINGS; k++) {
                // Spreads the six filings evenly from u = 0.15 (k = 0) to u = 0.95 (k = 5).
                double u = 0.15 + 0.7999999999999999 * k / (FILINGS - 1.0);
                Vec3 at = linePoint(i, u, reach);
                Vec3 step = linePoint(i, Math.min(1, u + 0.06), reach).subtract(at);
                Vec3 along = step.lengthSqr() < 1.0e-6 ? UP : step.normalize();
                // Filings lie crosswise to the line; lateral() stands in when the line runs
                // vertically.
                Vec3 broad = along.cross(UP);
                broad = broad.lengthSqr() < 1.0e-6 ? lateral() : broad.normalize();
                FxGeometry.shard(buffer, cam,
                        at.subtract(broad.scale(filingLen * 0.5)),
                        at.add(broad.scale(filingLen * 0.5)),
                        filingHalf, poleColor(u, false), poleColor(u, true), 0.85f * reach * fade);
            }
            // The bead runs from u = 1 toward the pole at 0.055 per tick, each line offset by
            // 0.13. For example, t = 10 and i = 2 give 0.81, so run = 0.19.
            double run = 1.0 - (t * 0.055 + i * 0.13) % 1.0;
            Vec3 bead = linePoint(i, run, reach);
            Vec3 ahead = linePoint(i, Math.max(0, run - 0.09), reach);
            FxGeometry.cylinder(buffer, cam, ahead, bead, wire * 4.4f, wire * 1.2f,
                    LINE_SIDES, FIELD_PALE, FIELD, 0.80f * reach * fade, 0f);
        }
    }

    /**
     * Returns the red/white pair for u below 0.5 and the blue pair otherwise; lit picks the paler
     * colour.
     */
    private static int poleColor(double u, boolean lit) {
        if (u < 0.5) return lit ? POLE_WHITE : POLE_RED;
        return lit ? FIELD_PALE : FIELD;
    }

    private void drawSeams(VertexConsumer buffer, Vec3 cam, float t) {
        // Radius grows from zero over 70% of forgeEnd, or at least 2 ticks.
        float grow = clamp01(t / Math.max(2f, forgeEnd * 0.7f));
        for (Bomb b : bombs) {
            if (b.landed) continue;
            Vec3 at = bombAt(b, t);
            float r = bombRadius() * grow;
            if (r <= 0.03f) continue;

            // The seam band is horizontal while drifting and faces the target while pulled.
            Vec3 axis = t <= pullStart ? UP : targetCenter.subtract(at);
            axis = axis.lengthSqr() < 1.0e-6 ? UP : axis.normalize();

            band(buffer, cam, at, axis, r * 1.06f, r * 0.20f, FIELD, FIELD_PALE, 0.8f * fade);
            FxGeometry.sphereBand(buffer, cam, at, axis, r * 1.02f, -0.28f,
                    0.28f, 1, BOMB_SIDES, FIELD, FIELD_PALE, 0.22f * fade, 0.12f * fade);
        }
    }

    /**
     * Rebuilds the trail by sampling bombAt at 9 times between tail and head, since positions
     * depend only on t. The head stops at landAt + 1, the tail never reaches back before
     * pullStart, and the trail fades over 5 ticks after landing.
     */
    private void drawTrails(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= pullStart) return;
        for (Bomb b : bombs) {
            if (b.grabbed == null) continue;
            float head = Math.min(t, b.landAt + 1f);
            float tail = Math.max(pullStart, head - TRAIL_POINTS);
            if (head - tail < 1.5f) continue;
            float alive = b.landed ? Math.max(0, 1f - (t - b.landAt) / 5f) : 1f;
            if (alive <= 0.03f) continue;
            Vec3[] pts = new Vec3[TRAIL_POINTS];
            for (int k = 0; k < TRAIL_POINTS; k++) {
                float u = tail + (head - tail) * (k / (float) (TRAIL_POINTS - 1));
                pts[k] = bombAt(b, u);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, bombRadius() * 0.18f,
                    bombRadius() * 1.1f, FIELD, FIELD_PALE, 0f, 0.45f * alive * fade);
        }
    }

    private void drawBurst(VertexConsumer buffer, Vec3 cam, float t) {
        if (burst <= 0.04f) return;
        Bomb last = null;
        // landAt never decreases with bomb index, so the last landed bomb in list order is the
        // most recent impact.
        for (Bomb b : bombs) if (b.landed) last = b;
        if (last == null) return;
        Vec3 at = attach(last);
        // As burst decays, k grows, so the ring widens from 0.22 to 1.72 span while its tube
        // thins.
        float k = 1f - burst;

        Vec3 axis = at.subtract(targetCenter);
        axis = axis.lengthSqr() < 1.0e-6 ? UP : axis.normalize();
        band(buffer, cam, at, axis, (float) (bodySpan() * (0.22 + 1.5 * k)),
                (float) (bodySpan() * 0.07 * burst), BURST, FIELD_PALE, 0.7f * burst * fade);

        double stand = bodySpan() * 0.22;
        Vec3 feet = new Vec3(targetCenter.x, floorY + 0.02, targetCenter.z);
        Vec3 fwd = new Vec3(dir.x, 0, dir.z);
        fwd = fwd.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
        // 24 needles sit on an ellipse around the target's feet, 1.1 span wide laterally and 0.8
        // along dir, standing up and leaning toward the impact as burst fades.
        for (int n = 0; n < FILING_NEEDLES; n++) {
            double a = n * (Math.PI * 2 / FILING_NEEDLES) + burst * 0.4;
            Vec3 base = feet.add(lateral().scale(Math.cos(a) * bodySpan() * 1.1))
                    .add(fwd.scale(Math.sin(a) * bodySpan() * 0.8));
            Vec3 lean = at.subtract(base);
            lean = lean.lengthSqr() < 1.0e-6 ? UP : lean.normalize();
            Vec3 tip = base.add(0, stand * (0.55 + 0.45 * burst), 0)
                    .add(lean.scale(stand * 0.45));
            FxGeometry.shard(buffer, cam, base, tip, (float) (bodySpan() * 0.035),
                    IRON, FIELD_PALE, 0.8f * burst * fade);
        }
    }

    // ----------------------------------------------------------------- fog pass

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02f) return;
        drawBombs(fog, cam, t);
        drawScrap(fog, cam, t);
    }

    /**
     * Solid iron sphere with 4 studs at 90° steps, rotated by the bomb's orbit phase and
     * alternately tilted up and down.
     */
    private void drawBombs(VertexConsumer fog, Vec3 cam, float t) {
        float grow = clamp01(t / Math.max(2f, forgeEnd * 0.7f));
        for (Bomb b : bombs) {
            if (b.landed) continue;
            Vec3 at = bombAt(b, t);
            float r = bombRadius() * grow;
            if (r <= 0.03f) continue;
            FxGeometry.sphereBand(fog, cam, at, UP, r, -POLE, POLE, BOMB_RINGS, BOMB_SIDES,
                    IRON_DARK, IRON, 0.94f * fade, 0.94f * fade);
            for (int k = 0; k < BOMB_STUDS; k++) {
                double a = k * (Math.PI / 2) + b.orbit;
                Vec3 out = new Vec3(Math.cos(a), (k % 2 == 0 ? 0.45 : -0.45), Math.sin(a)).normalize();
                FxGeometry.shard(fog, cam, at.add(out.scale(r * 0.75)), at.add(out.scale(r * 1.55)),
                        r * 0.30f, IRON, IRON_DARK, 0.92f * fade);
            }
        }
    }

    private void drawScrap(VertexConsumer fog, Vec3 cam, float t) {
        if (scrap.isEmpty()) return;
        // Fraction of the way into the current tick, used to interpolate both position and yaw.
        float partial = clamp01(t - age);
        for (Scrap s : scrap) {
            Vec3 at = s.prev.lerp(s.pos, partial);
            float left = 1f - s.age / (float) s.life;
            FxGeometry.boulder(fog, cam, at, s.size, s.size * 0.72f, s.size * 0.88f, 0.40f,
                    s.seed, s.yaw + s.spin * partial, IRON, IRON_DARK,
                    0.9f * Math.min(1f, left * 2.4f) * fade);
        }
    }

    /**
     * Builds u and v perpendicular to the axis, using UP as the reference unless the axis is near
     * vertical. The hoop is 10 cylinder segments, with the far-end alpha brightened where |cos a|
     * is high (factor 0.6 to 1).
     */
    private static void band(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                             float radius, float tube, int colorA, int colorB, float alpha) {
        if (alpha <= 0.02f || radius <= 0.02f) return;
        Vec3 w = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        Vec3 ref = Math.abs(w.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = w.cross(ref).normalize();
        Vec3 v = w.cross(u).normalize();
        Vec3 prev = center.add(u.scale(radius));
        for (int i = 1; i <= HOOP_SEGMENTS; i++) {
            double a = i * (Math.PI * 2 / HOOP_SEGMENTS);
            Vec3 next = center.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
            float lit = 0.6f + 0.4f * (float) Math.abs(Math.cos(a));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_SIDES,
                    colorA, colorB, alpha, alpha * lit);
            prev = next;
        }
    }
}
