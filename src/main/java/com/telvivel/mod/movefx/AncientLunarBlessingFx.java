package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/* Self effect in four phases: stars fall from above and land on the
 * ground around the caster; they are called back and slide into a pool
 * under the caster's feet; four rings then climb the body one after
 * another; finally a haze rises and veils the caster. */
final class AncientLunarBlessingFx extends AbstractSelfFx {

    private static final int COLD = 0xFFBFD9FF, SILVER = 0xFFEAF2FF;
    private static final int WHITE = 0xFFFFFFFF, VIOLET = 0xFFB49CE8;
    private static final int DUSK = 0xFF6E8CC4, HAZE = 0xFF2B1A3D;

    private static final int NOMINAL = 56;     // nominal length in ticks
    private static final int FALL_END = 16;    // last stone drops by here
    private static final int GATHER_END = 32;  // the field is bare by here
    private static final int BAND_END = 42;    // last blessing ring lit
    private static final int END_AT = 56;      // the veil is full by here
    private static final int STARS = 26;       // the shard shower
    private static final double FALL_SPREAD = 2.6; // x plate radius
    private static final double FALL_HEIGHT = 5.2; // x fighter gauge
    private static final double FALL_SPEED = 0.26; // blocks/tick, caps the drop height
    private static final double FALL_PULL = 0.0035;// blocks/tick^2
    private static final float BIRTH_SHARE = 0.6f; // stars leave the sky early
    private static final double GRAIN_LIFT = 0.045;// grains ride just clear of the ground
    private static final int HOME_TICKS = 9;   // settled to returned
    private static final double PLATE_R = 1.15;// x fighter gauge
    private static final int PLATE_RINGS = 3;
    private static final int PLATE_SEGS = 16;
    private static final double[] PLATE_AT = {0.45, 0.74, 1.0};
    private static final int BANDS = 4;
    private static final int BAND_SEGS = 24;
    private static final int BAND_LIFE = 7;    // ticks for one blessing ring to fade
    private static final double BAND_PROUD = 1.07; // ring easing out past the body
    private static final double VEIL_SPAN = 1.35;  // x fighter half-size, the veil's radius
    private static final float VEIL_MAX = 0.42f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Star {
        Vec3 pos, prev, vel;
        double restY;        // the floor it laid itself on
        boolean landed;
        int landedAt;
        Vec3 from;           // where it lay when the stones were called
        int calledAt = -1;
        boolean home;        // gathered - lying on the pool
        float size;
    }

    private final List<Star> stars = new ArrayList<>();
    private final int fallEnd, callAt, gatherEnd, bandEnd, endAt;
    private final int[] bandAt = new int[BANDS];
    private Vec3[][] plateRings;
    private Vec3 plateCentre;
    private float pooled;
    private float gatherFlash;
    private final boolean[] bandRung = new boolean[BANDS];
    private boolean opened, called, veiled;
    private int made;

    AncientLunarBlessingFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        fallEnd = Math.max(6, beat(FALL_END));
        // The gather window must hold the full HOME_TICKS slide plus a margin, so callAt can never
        // land before fallEnd. For example, fallEnd 6 forces gatherEnd to at least 17.
        gatherEnd = Math.max(fallEnd + HOME_TICKS + 2, beat(GATHER_END));
        // the stones are called early enough that every one is home
        // by gatherEnd
        callAt = gatherEnd - HOME_TICKS;
        // The band window needs room for every ring to get a distinct tick.
        bandEnd = Math.max(gatherEnd + BANDS + 2, beat(BAND_END));
        // The veil ends inside the duration but never before each ring has had time to start.
        endAt = Math.max(bandEnd + BANDS, Math.min(duration - 1, beat(END_AT)));
        // the rings are lit in even rhythm between gatherEnd and bandEnd
        for (int i = 0; i < BANDS; i++) {
            // This spreads the rings over BANDS + 1 even steps, so the last one is lit before
            // bandEnd. For example, gatherEnd 32 and bandEnd 42 give ticks 34, 36, 38, 40.
            bandAt[i] = gatherEnd + (int) Math.round((i + 1) * (bandEnd - gatherEnd) / (double) (BANDS + 1));
        }
    }

    /** scales a nominal tick to this effect's duration. */
    private int beat(int nominal) {
        // With NOMINAL 56 and duration 28, beat(16) = 8. The result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep: 0 and 1 at the ends with zero slope, 0.5 at 0.5.
        return e * e * (3f - 2f * e);
    }

    private AABB shell() {
        AABB posed = posedUserBox();
        // The posed box is used when available; otherwise the plain body box is used.
        return posed != null ? posed : body();
    }

    private double gauge() {
        AABB b = shell();
        // This is the largest extent of the body. It is floored at 0.1 so radii and heights
        // derived from it never collapse to zero.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** the ground under the caster. */
    private Vec3 floorUnder() {
        return casterGround();
    }

    /** the rings' girth at a height u of the body (0 feet .. 1 crown):
     *  full across the chest, tapering for head and feet, never below
     *  a minimum radius. */
    private double flank(double u) {
        AABB b = shell();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // u = 0.5 gives the full half-width; the feet and crown get 0.6 of it. The result is then
        // pushed out by BAND_PROUD and never drops below 0.12.
        return Math.max(0.12, wide * (0.6 + 0.4 * Math.sin(Math.PI * clamp01((float) u))) * BAND_PROUD);
    }

    private double plateRadius() {
        return gauge() * PLATE_R;
    }

    /** one shard of the shower: stands over a random point around the
     *  caster, falls under the shared gravity, and has its opening
     *  speed chosen so it lands on the floor before the call. its drop
     *  distance scales with the gauge. */
    private void makeStar() {
        Vec3 g = floorUnder();
        double a = rnd.nextDouble() * Math.PI * 2;
        // The radius runs from 0.35 to FALL_SPREAD times the plate radius, so no stone lands right
        // on the caster.
        double r = plateRadius() * (0.35 + rnd.nextDouble() * (FALL_SPREAD - 0.35));
        double x = g.x + Math.cos(a) * r;
        double z = g.z + Math.sin(a) * r;
        Star s = new Star();
        s.restY = groundAt(x, z).y + GRAIN_LIFT;
        // each stone picks its landing tick and drop height, then its
        // opening speed is discounted by what gravity adds on the way
        int landAt = fallEnd + rnd.nextInt(Math.max(1, callAt - 1 - fallEnd));
        // Ticks left to land. Stones made late, or landAt already passed, still get at least 3
        // ticks so v0 never divides by zero.
        int budget = Math.max(3, landAt - age);
        double drop = Math.min(gauge() * FALL_HEIGHT * (0.7 + rnd.nextDouble() * 0.5),
                budget * FALL_SPEED);
        s.pos = new Vec3(x, s.restY + drop, z);
        s.prev = s.pos;
        // Opening speed, so a constant pull FALL_PULL over budget ticks covers exactly drop:
        // budget*v0 + FALL_PULL*budget*(budget+1)/2 = drop. For example, budget 10, drop 2.6: pull
        // adds 0.1925, so v0 = 0.24075.
        double v0 = (drop - FALL_PULL * budget * (budget + 1) * 0.5) / budget;
        // The floor of 0.02 keeps a stone that gravity alone would over-carry still moving down.
        // Such a stone lands a little early, and restY clamps it.
        s.vel = new Vec3(0, -Math.max(0.02, v0), 0);
        s.size = (0.055f + rnd.nextFloat() * 0.035f) * scale;
        stars.add(s);
    }

    /** the gathering point under the caster's feet, just above the ground. */
    private Vec3 pool() {
        return floorUnder().add(0, GRAIN_LIFT, 0);
    }

    private void layPlate() {
        Vec3 c = pool();
        plateCentre = c;
        // PLATE_SEGS + 1 points, so the last point repeats the first and the ribbon closes.
        plateRings = new Vec3[PLATE_RINGS][PLATE_SEGS + 1];
        for (int ring = 0; ring < PLATE_RINGS; ring++) {
            double r = plateRadius() * PLATE_AT[ring];
            for (int i = 0; i <= PLATE_SEGS; i++) {
                double a = 2 * Math.PI / PLATE_SEGS * i;
                // Each point follows the ground height, so the rings hug uneven floors.
                plateRings[ring][i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r)
                        .add(0, GRAIN_LIFT, 0);
            }
        }
    }

    /** the blessing's front along the body, 0 feet .. 1 crown; <0
     *  before it has gone out. */
    private double frontU(float t) {
        if (t < gatherEnd) return -1;
        return ease((t - gatherEnd) / (float) Math.max(1, bandEnd - gatherEnd));
    }

    /** strength of the closing veil, 0 .. 1. */
    private float veil(float t) {
        if (t < bandEnd) return 0f;
        return ease((t - bandEnd) / (float) Math.max(1, endAt - bandEnd));
    }

    @Override
    protected void onTick() {
        if (!opened) {
            opened = true;
            // the sky opens: a high clean note and a glass breath
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.92f);
            sound(center(), SoundEvents.GLASS_PLACE, 0.34f, 1.6f);
        }

        // ---- the fall: stars spawn over the first share of the fall ----
        if (age <= fallEnd && made < STARS) {
            // All STARS are made by BIRTH_SHARE of fallEnd. The loop catches up if ticks spawned
            // fewer than wanted.
            int want = Math.round(STARS * clamp01(age / (fallEnd * BIRTH_SHARE)));
            while (made < want && made < STARS) {
                makeStar();
                made++;
            }
        }

        // ---- the call: the stones stand and come home ----
        if (age >= callAt && !called) {
            called = true;
            layPlate();
            gatherFlash = 1f;
            // hold the caster in a channel until the rings are done
            channelSelf(Math.max(8f, bandEnd - age));
            sound(pool(), SoundEvents.BEACON_ACTIVATE, 0.55f, 1.15f);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 1.35f);
        }

        advanceStars();

        // the gathered swarm lifts grain by grain from the bare floor
        if (age >= callAt && age < bandEnd && pooled > 0.05f) {
            Vec3 c = pool();
            AABB b = shell();
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = plateRadius() * rnd.nextDouble() * 0.8;
                double climb = 0.035 + rnd.nextDouble() * 0.03;
                // the grain lives long enough to climb to the body's base
                mote(c.add(Math.cos(a) * r, 0.02, Math.sin(a) * r),
                        new Vec3(0, climb, 0).add(jitter(0.008)),
                        (int) Math.max(8, (b.minY - c.y) / climb) + rnd.nextInt(6),
                        0.045f * scale, SILVER, COLD, -0.0004f, 0.99f);
            }
        }

        // ---- the blessing: four rings walk up the body and set ----
        double u = frontU(age);
        if (u >= 0) {
            for (int i = 0; i < BANDS; i++) {
                if (!bandRung[i] && age >= bandAt[i]) {
                    bandRung[i] = true;
                    sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.34f, 1.1f + i * 0.16f);
                    // motes step out from the body at this ring's height
                    AABB b = shell();
                    double y = b.minY + b.getYsize() * ((i + 0.5) / (double) BANDS);
                    for (int k = 0; k < 8; k++) {
                        double a = rnd.nextDouble() * Math.PI * 2;
                        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                        mote(new Vec3(b.getCenter().x, y, b.getCenter().z).add(out.scale(flank((i + 0.5) / (double) BANDS))),
                                out.scale(0.015).add(0, 0.05 + rnd.nextDouble() * 0.03, 0),
                                16 + rnd.nextInt(8), 0.045f * scale, WHITE, SILVER, -0.0003f, 0.97f);
                    }
                }
            }
            // motes rise from the part of the body the front has passed
            if (age % 2 == 0) {
                AABB b = shell();
                double top = b.minY + b.getYsize() * u;
                for (int k = 0; k < 3; k++) {
                    Vec3 at = onBody();
                    // Samples above the front are skipped rather than redrawn, so fewer than 3
                    // motes may appear.
                    if (at.y > top) continue;   // not yet touched by the front
                    mote(at, new Vec3(0, 0.022 + rnd.nextDouble() * 0.016, 0).add(jitter(0.01)),
                            14 + rnd.nextInt(8), 0.04f * scale, SILVER, VIOLET, -0.0002f, 0.98f);
                }
            }
        }

        // ---- the veil: the lunar stillness hangs over the fighter ----
        if (age >= bandEnd && !veiled) {
            veiled = true;
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 0.95f);
            sound(pool(), SoundEvents.BEACON_DEACTIVATE, 0.4f, 1.25f);
            sound(center(), SoundEvents.POWDER_SNOW_PLACE, 0.3f, 0.8f);
        }
        if (age >= bandEnd) {
            Vec3 c = pool();
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = plateRadius() * (0.2 + rnd.nextDouble() * 0.9);
                puff(c.add(Math.cos(a) * r, 0.05, Math.sin(a) * r),
                        new Vec3(0, 0.055 + rnd.nextDouble() * 0.035, 0).add(jitter(0.012)),
                        26 + rnd.nextInt(14), (float) (gauge() * 0.22) * scale, 0.01f,
                        DUSK, 0.28f, 0.0018f, 0.9f);
            }
        }

        // Per-tick decay. The flash fades under 0.03 after about 27 ticks, and then stops being
        // drawn.
        gatherFlash *= 0.88f;
    }

    private void advanceStars() {
        Vec3 home = pool();
        // The max(1, ...) avoids dividing by zero before any stone exists.
        int total = Math.max(1, made);   // all stones made so far
        float flowed = 0;                // 1 per stone home, partial progress while travelling
        for (int idx = 0; idx < stars.size(); idx++) {
            Star s = stars.get(idx);
            // prev is taken before any move so rendering can interpolate within the tick.
            s.prev = s.pos;
            if (s.home) { flowed += 1; continue; }
            if (!s.landed) {
                s.vel = s.vel.add(0, -FALL_PULL, 0);
                Vec3 next = s.pos.add(s.vel);
                if (next.y <= s.restY) {   // reached its floor
                    s.landed = true;
                    s.landedAt = age;
                    // The stone is snapped onto restY so it never shows below its floor.
                    s.pos = new Vec3(next.x, s.restY, next.z);
                    s.from = s.pos;
                    // a chime for every third stone only, so a burst of
                    // landings doesn't drown the cast
                    if ((idx % 3) == 0)
                        sound(s.pos, SoundEvents.NOTE_BLOCK_BIT.value(), 0.09f, 1.3f + rnd.nextFloat() * 0.55f);
                    continue;
                }
                s.pos = next;
                continue;
            }
            // lying on the floor until the call
            if (s.calledAt < 0) {
                // A stone that lands after callAt is called on the following tick, so it may reach
                // home after gatherEnd.
                if (age >= callAt) s.calledAt = age;
                continue;
            }
            // slides along the ground from where it lay to the pool
            float k = clamp01((age - s.calledAt) / (float) HOME_TICKS);
            double x = s.from.x + (home.x - s.from.x) * ease(k);
            double z = s.from.z + (home.z - s.from.z) * ease(k);
            s.pos = groundAt(x, z).add(0, GRAIN_LIFT, 0);
            flowed += k;
            if (k >= 1f) s.home = true;
        }
        // This is the fraction of stones pooled, 0 .. 1. It is read by the grain lift and the
        // plate alpha.
        pooled = flowed / total;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawStars(buffer, cam, camLeft, camUp, t);
        drawPlate(buffer, cam, camLeft, camUp, t);
        drawBands(buffer, cam, t);
    }

    private void drawStars(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Partial tick for interpolation between prev and pos.
        float part = clamp01(t - age);
        for (Star s : stars) {
            if (s.home) continue;
            Vec3 at = s.prev.lerp(s.pos, part);
            if (!s.landed) {
                // falling: a bright spark with a short tail along its velocity
                FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        s.size, WHITE, COLD, 0.75f * fade);
                Vec3 tail = at.add(s.vel.scale(2.2));
                FxGeometry.segment(buffer, cam, camLeft, camUp, at, tail,
                        s.size * 0.7f, SILVER, 0.3f * fade);
                continue;
            }
            // landed: a flat disc on the ground that spreads as it
            // settles, with a small spark on top
            float settle = ease((t - s.landedAt) / 3f);
            float r = s.size * (1.1f + 1.5f * settle);
            FxGeometry.disc(buffer, cam, at, UP,
                    r, 8, WHITE, COLD, 0.55f * fade, 0.1f * fade);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    s.size * 0.6f, SILVER, COLD, 0.4f * fade);
        }
    }

    private void drawPlate(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn until the call has laid the plate.
        if (plateRings == null) return;
        // The plate is left at 15% strength under a full veil.
        float give = 1f - veil(t) * 0.85f;   // fades as the veil rises
        float alpha = (0.18f + 0.5f * pooled) * give * fade;
        if (alpha <= 0.02f) return;
        // the gathering pool: three rings on the floor around it
        for (int ring = 0; ring < PLATE_RINGS; ring++) {
            float w = (0.16f - ring * 0.035f) * scale;
            int tone = ring == 0 ? WHITE : ring == 1 ? SILVER : COLD;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, plateRings[ring],
                    w, w, tone, tone,
                    alpha * (1f - ring * 0.22f), alpha * (0.6f - ring * 0.15f));
        }
        FxGeometry.disc(buffer, cam, plateCentre, UP,
                (float) (plateRadius() * PLATE_AT[0]) * 0.9f,
                PLATE_SEGS, WHITE, COLD, alpha * 0.45f, 0f);
        // the moment the stones were called: a bright ring spreading out
        if (gatherFlash > 0.03f) {
            FxGeometry.ringDir(buffer, cam, plateCentre.x, plateCentre.y, plateCentre.z, UP,
                    (float) (plateRadius() * (0.4 + (1f - gatherFlash) * 1.3)),
                    0.12f * scale, SILVER, 0.4f * gatherFlash * fade, PLATE_SEGS);
        }
    }

    /** the blessing rings: a climbing front ring around the body, plus
     *  one ring per lit band that widens and fades over BAND_LIFE ticks. */
    private void drawBands(VertexConsumer buffer, Vec3 cam, float t) {
        double u = frontU(t);
        if (u < 0) return;
        AABB b = shell();
        Vec3 c = b.getCenter();

        // the front: a bright ring at the climbing height, with a
        // fainter trailing ring just below
        float lead = 1f - clamp01((float) ((u - 0.85) / 0.15));
        double y = b.minY + b.getYsize() * Math.min(1, u);
        FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP,
                (float) flank(u), 0.085f * scale,
                WHITE, 0.55f * lead * fade, BAND_SEGS);
        FxGeometry.ringDir(buffer, cam, c.x, y - b.getYsize() * 0.05, c.z, UP,
                (float) flank(Math.max(0, u - 0.05)), 0.045f * scale,
                SILVER, 0.3f * lead * fade, BAND_SEGS);

        for (int i = 0; i < BANDS; i++) {
            if (!bandRung[i]) continue;
            // Each lit ring widens by up to 35% and shifts toward violet over BAND_LIFE ticks,
            // then is skipped.
            float k = clamp01((t - bandAt[i]) / (float) BAND_LIFE);
            float a = (1f - k) * 0.45f * fade;
            if (a <= 0.02f) continue;
            double uu = (i + 0.5) / (double) BANDS;
            double by = b.minY + b.getYsize() * uu;
            FxGeometry.ringDir(buffer, cam, c.x, by, c.z, UP,
                    (float) (flank(uu) * (1 + 0.35 * k)), 0.06f * scale,
                    FxGeometry.lerpColor(SILVER, VIOLET, k), a, BAND_SEGS);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float v = veil(t);
        if (v <= 0.02f) return;
        AABB b = shell();
        Vec3 c = b.getCenter();
        // The veil radius is half the largest body extent, times VEIL_SPAN.
        float r = (float) (Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())) * 0.5 * VEIL_SPAN);
        float a = VEIL_MAX * v * fade;
        // two haze shells around the body, the outer one shading toward dusk
        FxGeometry.sphereBand(fog, cam, c, UP, r * (1.0f + 0.15f * v),
                -1.5f, 1.5f, 3, 16, HAZE, HAZE, a, a * 0.8f);
        FxGeometry.sphereBand(fog, cam, c, UP, r * (1.28f + 0.2f * v),
                -1.3f, 1.3f, 2, 16, HAZE, DUSK, a * 0.55f, a * 0.3f);
    }
}
