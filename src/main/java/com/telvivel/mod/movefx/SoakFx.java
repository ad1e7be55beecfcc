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
 * Soak: a cistern fills above the target, then pours a column of water onto it. The column lands on
 * the crown, sheets run down the hull, a wash line sweeps from crown to feet darkening the skin, drips
 * fall to the floor and a pool spreads and shines at the feet for the move's tail.
 */
final class SoakFx extends AbstractMoveFx {

    // ── palette ─────────────────────────────────────────────────────────────────────────────────
    private static final int FOAM       = 0xFFF4FDFF;   // splash white
    private static final int PALE       = 0xFFBFEBFF;   // light rim of the water
    private static final int WATER      = 0xFF2E86D8;   // the pour itself
    private static final int DEEP       = 0xFF0F3F78;   // the shaded seam
    private static final int SHEEN      = 0xFF8FD2F4;   // the pooled shine
    private static final int SKIN       = 0xFF2C6FBE;   // the wet skin at the wash line
    private static final int SKIN_DEEP  = 0xFF113E74;
    private static final int SPRAY      = 0xFF4C6A7C;   // dripping mist and spray

    /** Nominal duration the beats below are written against; they scale by the actual duration. */
    private static final int NOMINAL = 48;
    private static final int GATHER_END_N = 14;         // the cistern fills
    private static final int LAND_N      = 20;          // the column lands; the entry splash breaks
    private static final int WASH_START_N = 28;         // the wash starts down the hull
    private static final int WASH_END_N   = 40;         // the wash reaches the feet; draining begins
    private static final int MOVE_END_N   = 48;         // the move ends here
    /**
     * Maps a beat written against the 48-tick nominal onto the real duration, rounded and never
     * below 1. With duration 24, beat(20) = 10 and beat(14) = 7.
     */
    private int beat(int n) { return Math.max(1, Math.round(n * duration / (float) NOMINAL)); }
    /**
     * At least 4 ticks of filling, so the radius ease and the later divisions by gatherEnd always
     * have a non-zero span.
     */
    private final int gatherEnd = Math.max(4, beat(GATHER_END_N));
    /**
     * Each beat is clamped to at least a fixed gap after the one before it, so even a very short
     * duration keeps the order fill, land, wash and drain with room for every act. With duration
     * 10 the beats come out as 4, 7, 11, 17 and 21, well past the duration.
     */
    private final int landTick = Math.max(gatherEnd + 3, beat(LAND_N));
    private final int washStart = Math.max(landTick + 4, beat(WASH_START_N));
    private final int washEnd = Math.max(washStart + 6, beat(WASH_END_N));
    private final int moveEnd = Math.max(washEnd + 4, beat(MOVE_END_N));
    /**
     * The floor is read once at construction from the target's box. Drips, the pool and the column
     * head are clamped to this height even if the target moves later.
     */
    private final double floorY = targetBox.minY;

    private static final double SWELL = 1.06;            // the hull rides slightly over the body
    private static final int HULL_SLICES = 16;          // the soaked-skin quad grid: columns around the hull
    private static final int SKIN_ROWS = 7;             // the soaked-skin quad grid: rows wash line→crown
    private static final int SHEETS = 12;               // the sheets running down the hull
    private static final int SHEET_PTS = 6;
    private static final int RUNNELS = 9;               // runnels trailing below the wash line
    private static final int RUNNEL_PTS = 5;
    private static final int FEEDS = 5;                 // the streams from the caster to the cistern
    private static final int FEED_PTS = 9;
    private static final int SWIRLS = 4;                // the cistern surface currents
    private static final int SWIRL_PTS = 9;
    private static final int RING_PTS = 21;
    private static final int MAX_DRIPS = 16;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ── drips (positions follow a closed-form fall from their birth tick) ─────────────────────────
    private static final class Drip {
        Vec3 start; float size; int born;
    }
    private final List<Drip> drips = new ArrayList<>();

    private boolean filling, poured, washing, draining;
    private float landFlash;
    private float pool;

    SoakFx(Vec3 origin, Entity target, Vec3 lastKnown, float settingScale, int duration) {
        super(origin, target, lastKnown, settingScale, duration);
    }

    // ── shared paths ────────────────────────────────────────────────────────────────────────────

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Half of the box's mean edge length, never below 0.5, so a tiny target still gets a readable
     * cistern, column and pool.
     */
    private double bodyR() { return Math.max(0.5, targetBox.getSize() * 0.5); }

    /** The cistern: centered over the body, above its top by a multiple of the body radius. */
    private Vec3 cistern() {
        // The cistern sits 1.4 body radii plus half a block above the top of the box. For a
        // 0.6-wide, 1.8-tall box, bodyR is 0.5 and the center is 1.2 above the crown.
        return new Vec3(targetCenter.x, targetBox.maxY + bodyR() * 1.4 + 0.5, targetCenter.z);
    }

    private float cisternRadius(float phase) {
        double full = bodyR() * 1.15;
        // While filling, the radius grows from 22% to 100% of full along a smoothstep. After that
        // it shrinks linearly to zero at washStart, and drawCisternSkin then stops drawing it.
        if (phase <= gatherEnd) {
            float k = clamp01(phase / gatherEnd);
            return (float) (full * (0.22 + 0.78 * (k * k * (3f - 2f * k))));
        }
        // The Math.max(1, ...) guards against a zero span. Without it the division would give NaN
        // or infinity.
        float k = clamp01((phase - gatherEnd) / Math.max(1, washStart - gatherEnd));
        return (float) (full * Math.max(0.0, 1.0 - k));
    }

    /** Where the pour leaves the cistern's underside. */
    private Vec3 spout(float phase) { return cistern().subtract(0, cisternRadius(phase) * 0.92, 0); }

    /**
     * Where the falling column's head is, in world y: at the spout while filling, then dropping with
     * a squared ease from under the cistern to the top of the body.
     */
    private double columnHeadY(float phase) {
        // Until gatherEnd the head stays at the spout, so headY >= top.y and the column draws are
        // skipped.
        if (phase <= gatherEnd) return spout(phase).y;
        float k = clamp01((phase - gatherEnd) / Math.max(1, landTick - gatherEnd));
        // The fall starts from the lowest point of the full-size cistern, not from the spout,
        // because the spout rises as the cistern shrinks. The squared ease brings the head to the
        // crown exactly at landTick.
        double from = cistern().y - bodyR() * 1.15;            // just under the cistern
        double to = targetBox.maxY;                             // the crown
        return from + (to - from) * (k * k);
    }

    /** A point on the swollen hull: {@code ny} 0=foot..1=crown, {@code yaw} around the vertical. */
    private Vec3 hull(double yaw, double ny) {
        double n = Math.max(0.0, Math.min(1.0, ny));
        // ny is mapped to a latitude from -pi/2 to pi/2, so the width follows cos(lat). It is
        // floored at 0.05 so the ring never collapses to a point at the foot or the crown.
        double lat = (n - 0.5) * Math.PI;
        double w = Math.max(0.05, Math.cos(lat));                // narrows toward foot and crown
        double hx = Math.max(0.35, targetBox.getXsize() * 0.5) * SWELL;
        double hz = Math.max(0.35, targetBox.getZsize() * 0.5) * SWELL;
        return new Vec3(targetCenter.x + Math.cos(yaw) * hx * w,
                targetBox.minY + n * targetBox.getYsize(),
                targetCenter.z + Math.sin(yaw) * hz * w);
    }

    private Vec3[] hullRing(double ny, int slices) {
        Vec3[] ring = new Vec3[slices];
        // Dividing by slices - 1 makes the last point land at a full turn, on top of the first, so
        // the ribbon drawn through it closes the loop. This needs slices >= 2.
        for (int i = 0; i < slices; i++) ring[i] = hull(i / (double) (slices - 1) * (Math.PI * 2.0), ny);
        return ring;
    }

    /** The wet line's ny after landing: 1.0 (crown) at landing, down to 0.0 (feet) at wash start. */
    private double wetFront(float phase) {
        // The wet line descends between landTick and washStart. The wash line, below, uses the
        // later span washStart to washEnd. drawSheets follows this one.
        if (phase <= landTick) return 1.0;
        double k = (phase - landTick) / (double) Math.max(1, washStart - landTick);
        return Math.max(0.0, 1.0 - k);
    }

    /** The wash line's ny through the wash: starts at the crown, runs down to the feet. */
    private double washFront(float phase) {
        if (phase <= washStart) return 1.0;
        double k = (phase - washStart) / (double) Math.max(1, washEnd - washStart);
        return Math.max(0.0, 1.0 - k);
    }

    // ── the act, once per tick ──────────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // The flash decays about 14% every tick. drawColumnFoam stops drawing the impact ring
        // below 0.04, which takes roughly 20 ticks.
        landFlash *= 0.86f;
        // The act is chosen from age alone. Each act's one-shot sounds are guarded by its own
        // flag, so they fire once even though the act runs every tick.
        if (age <= gatherEnd) {
            fillAct();
        } else if (age <= washStart) {
            pourAct();
        } else if (age <= washEnd) {
            washAct();
        } else {
            drainAct();
        }
        // Drips are advanced every tick whatever act is running, so drips spawned in one act still
        // fall and splash during the next.
        advanceDrips();
    }

    private void fillAct() {
        if (!filling) {
            filling = true;
            sound(source, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.7f, 0.6f);
            sound(source, SoundEvents.WATER_AMBIENT, 0.6f, 0.7f);
            sound(cistern(), SoundEvents.BOAT_PADDLE_WATER, 0.45f, 0.7f);
        }
        float ease = clamp01((float) age / gatherEnd);
        gatherSelf(0.45f + 0.5f * ease);
        Vec3 eye = cistern();
        float r = cisternRadius(age);
        // motes on the cistern's rim drifting inward into it
        for (int i = 0; i < 3; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 pos = eye.add(Math.cos(ang) * r, (rnd.nextDouble() - 0.5) * r * 1.4, Math.sin(ang) * r);
            mote(pos, new Vec3(-Math.cos(ang), 0, -Math.sin(ang)).scale(0.04),
                    9, 0.05f * scale, PALE, WATER, -0.002f, 0.95f);
        }
        if (age % 3 == 0) {
            sound(eye, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.6f + rnd.nextFloat() * 0.35f);
        }
        if (age % 4 == 0) {
            puff(eye.add(jitter(r * 0.8)), new Vec3(0, 0.03, 0), 18 + rnd.nextInt(8), 0.24f, 0.02f, SPRAY, 0.14f);
        }
    }

    private void pourAct() {
        if (!poured) {
            poured = true;
            thrustSelf(0f);
            sound(cistern(), SoundEvents.GENERIC_SPLASH, 0.85f, 0.55f);
            sound(cistern(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.7f, 0.55f);
            sound(cistern(), SoundEvents.SPLASH_POTION_THROW, 0.55f, 0.7f);
            traumaNear(0.10f, 20.0);
        }
        braceSelf(0.5f);
        double headY = columnHeadY(age);
        // the fall: white mist around the column's head, carried downward
        for (int i = 0; i < 3; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            double r = bodyR() * (0.35 + rnd.nextDouble() * 0.35);
            mote(new Vec3(targetCenter.x + Math.cos(ang) * r, headY + rnd.nextDouble() * 0.5,
                            targetCenter.z + Math.sin(ang) * r),
                    new Vec3(0, -0.18 - rnd.nextDouble() * 0.1, 0), 8, 0.06f * scale, FOAM, PALE, 0.02f, 0.97f);
        }
        // The exact-tick check relies on age stepping by 1 each tick. landTick is always greater
        // than gatherEnd, so this tick falls inside pourAct.
        if (age == landTick) {
            landFlash = 1f;
            sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.8f, 0.7f);
            sound(impactPoint, SoundEvents.DOLPHIN_SPLASH, 0.55f, 0.65f);
            for (int i = 0; i < 20; i++) {                         // the entry break at the crown
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                mote(hull(ang, 0.98), out.scale(0.12 + rnd.nextDouble() * 0.14).add(0, 0.1, 0),
                        14 + rnd.nextInt(8), 0.065f * scale, FOAM, PALE, 0.028f, 0.96f);
            }
        }
        // Drips only start after landing, because before that the water has not reached the body.
        if (age > landTick) {
            spawnDrip(wetFront(age));
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f, 0.7f + rnd.nextFloat() * 0.4f);
            }
        }
        if (age % 4 == 0) {                                        // spray around the column's head
            puff(new Vec3(targetCenter.x, headY, targetCenter.z).add(jitter(bodyR() * 0.7)),
                    new Vec3(0, 0.035, 0), 20 + rnd.nextInt(10), 0.3f, 0.035f, SPRAY, 0.18f);
        }
    }

    private void washAct() {
        if (!washing) {
            washing = true;
            sound(targetCenter, SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.55f, 0.65f);
            sound(targetCenter, SoundEvents.SPLASH_POTION_BREAK, 0.5f, 0.6f);
            strikeTarget(0.4f, React.WOOZY);
            traumaNear(0.12f, 18.0);
        }
        double line = washFront(age);
        // foam riding the moving line
        for (int i = 0; i < 4; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 on = hull(ang, line);
            mote(on, new Vec3(0, -0.06 - rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                    12 + rnd.nextInt(6), 0.055f * scale, FOAM, SHEEN, 0.012f, 0.95f);
        }
        spawnDrip(line);
        if (age % 3 == 0) {
            sound(hull(rnd.nextDouble() * Math.PI * 2.0, line), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                    0.4f, 0.75f + rnd.nextFloat() * 0.4f);
        }
        if (age % 5 == 0) {                                        // the runoff foams at the feet
            sound(ground(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.55f + rnd.nextFloat() * 0.3f);
            puff(ground().add(jitter(bodyR() * 0.9)).add(0, 0.12, 0), new Vec3(0, 0.02, 0),
                    22 + rnd.nextInt(10), 0.28f, 0.03f, SPRAY, 0.16f);
        }
    }

    private void drainAct() {
        if (!draining) {
            draining = true;
            sound(ground(), SoundEvents.PLAYER_SPLASH, 0.55f, 0.75f);
            sound(ground(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 0.55f);
            sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f, 0.6f);
        }
        // The pool fills linearly over the drain span, which is at least 4 ticks, and is capped at
        // 1. With washEnd 40 and moveEnd 48, it gains 1/7 per tick.
        pool = Math.min(1f, pool + 1f / Math.max(4, Math.min(moveEnd, duration) - washEnd - 1));
        // the last drips run down the body into the puddle
        spawnDrip(0.1 + rnd.nextDouble() * 0.5);
        if (age % 4 == 0) {
            sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.35f, 0.85f + rnd.nextFloat() * 0.5f);
        }
        if (age % 5 == 0) {
            // Only the horizontal offset is kept. The height is then set from floorY so the mist
            // sits on the floor.
            Vec3 at = ground().add(jitter(bodyR() * 1.3).multiply(1, 0, 1));
            mote(new Vec3(at.x, floorY + 0.09, at.z), new Vec3(0, 0.02, 0).add(jitter(0.012)),
                    14 + rnd.nextInt(8), 0.045f * scale, SHEEN, PALE, -0.002f, 0.94f);
        }
    }

    // ── drips: closed-form fall y = startY − (0.02·age + 0.015·age²) ─────────────────────────────

    /** Spawns a drip on every other tick just below the given line, up to {@link #MAX_DRIPS}. */
    private void spawnDrip(double ny) {
        // Drips are capped at MAX_DRIPS live at once and spawn only on even ages. Once the cap is
        // reached, new drips are dropped rather than replacing old ones.
        if (drips.size() >= MAX_DRIPS) return;
        if (age % 2 != 0) return;
        Drip d = new Drip();
        // The drip starts just below the line but never below ny 0.05, so one spawned at the feet
        // still has a short fall.
        d.start = hull(rnd.nextDouble() * Math.PI * 2.0, Math.max(0.05, ny - 0.04));
        d.size = 0.055f + rnd.nextFloat() * 0.05f;
        d.born = age;
        drips.add(d);
    }

    private static double dripDrop(double act) {
        double a = Math.max(0.0, act);
        // Descent after act ticks. At 10 ticks it is 0.2 + 1.5 = 1.7 blocks.
        return 0.02 * a + 0.015 * a * a;                       // gravity with a head start
    }

    /**
     * This takes the partial-tick time, so a drip falls smoothly between ticks. Its height is
     * clamped to the floor, so a drip still waiting for removal sits there instead of sinking.
     */
    private Vec3 dripAt(Drip d, float phase) {
        double y = d.start.y - dripDrop(phase - d.born);
        return new Vec3(d.start.x, Math.max(floorY + 0.06, y), d.start.z);
    }

    private void advanceDrips() {
        for (Iterator<Drip> it = drips.iterator(); it.hasNext(); ) {
            Drip d = it.next();
            double y = d.start.y - dripDrop(age - d.born);
            // A drip is removed when it reaches the floor, or after 40 ticks whatever its height,
            // so the list cannot grow with drips that never land.
            if (y <= floorY + 0.06 || age - d.born > 40) {     // splash out where it lands
                for (int i = 0; i < 2; i++) {
                    double ang = rnd.nextDouble() * Math.PI * 2.0;
                    mote(new Vec3(d.start.x, floorY + 0.08, d.start.z),
                            new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(0.03 + rnd.nextDouble() * 0.03)
                                    .add(0, 0.045, 0),
                            9 + rnd.nextInt(5), 0.035f * scale, FOAM, PALE, 0.01f, 0.94f);
                }
                it.remove();
            }
        }
    }

    // ── renders ──────────────────────────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float time) {
        drawFeeds(buf, cam, L, U, time);
        drawCisternSkin(buf, cam, time);
        drawColumnFoam(buf, cam, L, U, time);
        drawSheets(buf, cam, L, U, time);
        drawWashLine(buf, cam, L, U, time);
        drawPoolShine(buf, cam, time);
    }

    /**
     * The feeds: a handful of glowing streams from the caster up to the cistern's spout, bowing
     * outward and upward, shown while the cistern fills and fading out just after.
     */
    private void drawFeeds(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float time) {
        // The feeds fade out over the 2 ticks after gatherEnd, following flow.
        if (time > gatherEnd + 2 || dying) return;
        float flow = 1f - clamp01((time - gatherEnd) / 2f);
        Vec3[] pts = new Vec3[FEED_PTS];
        for (int f = 0; f < FEEDS; f++) {
            Vec3 dir = aroundAim(f * Math.PI * 2.0 / FEEDS + time * 0.05);
            double thrash = 0.35 + 0.18 * Math.sin(time * 0.24 + f * 1.7);
            Vec3 a = source, b = spout(time);
            for (int s = 0; s < FEED_PTS; s++) {
                double t = s / (double) (FEED_PTS - 1);
                // sin(t*pi) is zero at both ends, so each stream stays attached to the caster and
                // to the spout.
                double bow = Math.sin(t * Math.PI);                // ends pinned, the middle swings
                pts[s] = a.lerp(b, t).add(dir.scale(bow * thrash * bodyR()))
                        .add(0, bow * 0.55, 0);
            }
            FxGeometry.ribbon(buf, cam, L, U, pts, 0.16f * scale, 0.07f * scale, WATER, PALE, 0.42f * flow * fade, 0.55f * flow * fade);
            FxGeometry.ribbon(buf, cam, L, U, pts, 0.05f * scale, 0.03f * scale, FOAM, FOAM, 0.7f * flow * fade, 0.6f * flow * fade);
        }
    }

    /** The cistern: a translucent sphere with swirling currents on its surface. */
    private void drawCisternSkin(VertexConsumer buf, Vec3 cam, float time) {
        float r = cisternRadius(time);
        // Below 0.05 the cistern is taken to be drained and is not drawn.
        if (r <= 0.05f || dying) return;
        Vec3 eye = cistern();
        FxGeometry.sphereBand(buf, cam, eye, UP, r, -POLE, POLE, 3, 12,
                DEEP, WATER, 0.2f * fade, 0.3f * fade);
        for (int k = 0; k < SWIRLS; k++) {
            double phase = time * 0.15 + k * (Math.PI / 2.0);
            Vec3 prev = null;
            for (int i = 0; i < SWIRL_PTS; i++) {
                double t = i / (double) (SWIRL_PTS - 1);
                double lat = (t - 0.5) * Math.PI * 0.88;
                double a = phase + t * Math.PI * 2.4;
                double w = Math.cos(lat) * r * 1.02;
                Vec3 pos = eye.add(Math.cos(a) * w, Math.sin(lat) * r * 1.02, Math.sin(a) * w);
                if (prev != null) {
                    FxGeometry.cylinder(buf, cam, prev, pos, 0.035f * scale, 0.035f * scale, 5, PALE, FOAM, 0.55f * fade, 0.7f * fade);
                }
                prev = pos;
            }
        }
    }

    /** The falling column: a pale tube from the spout to the head, foam at the head. */
    private void drawColumnFoam(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float time) {
        // The window runs a few ticks past washStart, but the headY >= top.y check ends the
        // drawing sooner once the spout climbs to the crown.
        if (time <= gatherEnd || time > washStart + 3 || dying) return;
        double headY = columnHeadY(time);
        Vec3 top = spout(time);
        if (headY >= top.y) return;
        float r = (float) (bodyR() * 0.62);
        Vec3 headAt = new Vec3(targetCenter.x, Math.max(floorY + 0.05, headY), targetCenter.z);
        FxGeometry.cylinder(buf, cam, top, headAt, r * 0.55f, r * 0.85f, 12, PALE, FOAM, 0.16f * fade, 0.3f * fade);
        FxGeometry.disc(buf, cam, headAt, UP, r * 0.95f, 14, FOAM, PALE, 0.35f * fade, 0f);
        if (landFlash > 0.04f) {                               // the entry ring at impact
            MoveFxDraw.camRing(buf, cam, L, U, impactPoint,
                    (float) (bodyR() * (0.7 + 2.0 * (1f - landFlash))), 0.16f * scale, FOAM, 0.45f * landFlash * fade, 24);
        }
    }

    /** Sheets of water running down the hull around the wet line, fading out after the wash ends. */
    private void drawSheets(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float time) {
        // The sheets span from 0.3 above the wet line to 0.06 below it. Near the crown the span
        // shrinks, and sheets shorter than 0.02 are skipped.
        if (time <= landTick || time > washEnd + 4 || dying) return;
        double line = wetFront(time);
        float fadeOut = 1f - clamp01((time - washEnd) / 4f);
        // sheets spaced around the body, each wavering slightly
        Vec3[] pts = new Vec3[SHEET_PTS];
        for (int k = 0; k < SHEETS; k++) {
            double yaw = k * (Math.PI * 2.0 / SHEETS) + Math.sin(time * 0.08 + k) * 0.06;
            double ny0 = Math.min(1.0, line + 0.3), ny1 = Math.max(0.0, line - 0.06);
            // This check skips sheets too short to draw as a ribbon.
            if (ny0 - ny1 < 0.02) continue;
            for (int i = 0; i < SHEET_PTS; i++) {
                double t = i / (double) (SHEET_PTS - 1);
                pts[i] = hull(yaw + Math.sin(t * 3.0 + k) * 0.07, ny0 + (ny1 - ny0) * t);
            }
            FxGeometry.ribbon(buf, cam, L, U, pts, 0.19f * scale, 0.08f * scale, PALE, FOAM, 0.34f * fadeOut * fade, 0.6f * fadeOut * fade);
        }
    }

    private void drawWashLine(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float time) {
        if (time <= washStart || dying) return;
        double line = washFront(time);
        // After washEnd the line holds at the feet and fades out over 5 ticks.
        float hold = 1f - clamp01((time - washEnd) / 5f);
        if (hold <= 0.02f) return;
        float shine = 0.72f + 0.28f * (float) Math.sin(time * 0.5);
        // the foam ring riding the line
        Vec3[] loop = hullRing(line, RING_PTS);
        FxGeometry.ribbon(buf, cam, L, U, loop, 0.24f * scale, 0.24f * scale, FOAM, PALE, 0.7f * hold * shine * fade, 0.45f * hold * shine * fade);
        FxGeometry.ribbon(buf, cam, L, U, loop, 0.08f * scale, 0.08f * scale, FOAM, FOAM, 0.9f * hold * fade, 0.75f * hold * fade);
        // the runoff: runnels trailing downward below the line
        Vec3[] pts = new Vec3[RUNNEL_PTS];
        for (int k = 0; k < RUNNELS; k++) {
            double yaw = k * (Math.PI * 2.0 / RUNNELS) + time * 0.012;
            double len = 0.10 + 0.07 * Math.sin(time * 0.3 + k * 2.1);
            for (int i = 0; i < RUNNEL_PTS; i++) {
                double t = i / (double) (RUNNEL_PTS - 1);
                // The runnels are clamped at the feet, so near the end of the wash they flatten at
                // ny 0 instead of going below the box.
                pts[i] = hull(yaw + Math.sin(t * 4.0 + k) * 0.05, Math.max(0.0, line - len * t));
            }
            FxGeometry.ribbon(buf, cam, L, U, pts, 0.1f * scale, 0.02f * scale, FOAM, SHEEN, 0.7f * hold * fade, 0.10f * hold * fade);
        }
    }

    /** A flickering sheen ring at the feet that widens as the pool fills. */
    private void drawPoolShine(VertexConsumer buf, Vec3 cam, float time) {
        // The pool only grows during draining, so the shine and the puddle show only in the tail
        // of the move.
        if (pool <= 0.03f) return;
        float flick = 0.55f + 0.45f * (float) Math.sin(time * 0.26);
        Vec3 at = ground();
        FxGeometry.ring(buf, cam, at.x, floorY + 0.07, at.z,
                (float) (bodyR() * (1.15 + 0.85 * pool)), 0.14f * scale, SHEEN, 0.32f * pool * flick * fade, 30);
    }

    // ── the body occlusion ───────────────────────────────────────────────────────────────────────

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float time) {
        drawColumnBody(fog, cam, time);
        drawSkin(fog, cam, time);
        drawDrips(fog, cam, time);
        drawPool(fog, cam);
    }

    /** The dark body of the falling column: an outer and an inner tube from the spout to the head. */
    private void drawColumnBody(VertexConsumer fog, Vec3 cam, float time) {
        if (time <= gatherEnd || time > washStart + 2 || dying) return;
        double headY = columnHeadY(time);
        Vec3 top = spout(time);
        if (headY >= top.y) return;
        Vec3 headAt = new Vec3(targetCenter.x, Math.max(floorY + 0.05, headY), targetCenter.z);
        float r = (float) (bodyR() * 0.62);
        FxGeometry.cylinder(fog, cam, top, headAt, r * 0.5f, r * 0.8f, 12, SKIN_DEEP, SKIN, 0.78f * fade, 0.7f * fade);
        FxGeometry.cylinder(fog, cam, top, headAt, r * 0.24f, r * 0.42f, 8, SKIN, SKIN_DEEP, 0.6f * fade, 0.55f * fade);
    }

    /**
     * The wet skin: a quad grid over the hull from the wash line up to the crown, lighter at the
     * line and darker toward the crown. Skipped on a miss.
     */
    private void drawSkin(VertexConsumer fog, Vec3 cam, float time) {
        if (time <= washStart || missed) return;
        double line = washFront(time);
        // A line still at the crown leaves a band with no height, so nothing is drawn.
        if (line >= 0.995) return;
        float xa = 0.8f * fade;
        double band = 1.0 - line;
        for (int r = 0; r < SKIN_ROWS; r++) {
            double ny0 = line + band * r / SKIN_ROWS;
            double ny1 = line + band * (r + 1) / SKIN_ROWS;
            // The colour fraction runs from 0 at the line to 1 at the crown. The divisor is
            // floored at 0.05 so a very thin band cannot blow it up.
            int cb0 = FxGeometry.lerpColor(SKIN, SKIN_DEEP, (float) ((ny0 - line) / Math.max(0.05, band)));
            int cb1 = FxGeometry.lerpColor(SKIN, SKIN_DEEP, (float) ((ny1 - line) / Math.max(0.05, band)));
            for (int s = 0; s < HULL_SLICES; s++) {
                double a0 = s * (Math.PI * 2.0 / HULL_SLICES), a1 = (s + 1) * (Math.PI * 2.0 / HULL_SLICES);
                Vec3 p00 = hull(a0, ny0), p01 = hull(a1, ny0), p11 = hull(a1, ny1), p10 = hull(a0, ny1);
                FxGeometry.quadShaded(fog, cam,
                        p00.x, p00.y, p00.z, cb0, xa,
                        p01.x, p01.y, p01.z, cb0, xa,
                        p11.x, p11.y, p11.z, cb1, xa,
                        p10.x, p10.y, p10.z, cb1, xa);
            }
        }
    }

    private void drawDrips(VertexConsumer fog, Vec3 cam, float time) {
        for (Drip d : drips) {
            Vec3 at = dripAt(d, time);
            FxGeometry.sphereBand(fog, cam, at, UP, d.size, -POLE, POLE, 2, 7,
                    SKIN_DEEP, SKIN, 0.88f * fade, 0.88f * fade);
        }
    }

    /** The puddle: a flat dark disc on the floor under the feet, growing as it collects. */
    private void drawPool(VertexConsumer fog, Vec3 cam) {
        if (pool <= 0.03f) return;
        Vec3 at = ground();
        FxGeometry.disc(fog, cam, new Vec3(at.x, floorY + 0.03, at.z), UP,
                (float) (bodyR() * (0.9 + 0.8 * pool)), 18, SKIN, SKIN_DEEP, 0.48f * pool * fade, 0.10f * pool * fade);
    }
}
