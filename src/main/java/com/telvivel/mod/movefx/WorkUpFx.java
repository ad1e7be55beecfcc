package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Work-up effect: a cable cocoon around the body, steam vents, then two compression
 *  bands that climb the body and seat as hoops, followed by one big exhale. */
final class WorkUpFx extends AbstractSelfFx {
    // Palette.
    private static final int PLAIN_WHITE = 0xFFFFFFFF; // band / hoop highlight core
    private static final int WARM_WHITE = 0xFFFFF4E2; // cable and hoop warm tint
    private static final int HEAT_PALE = 0xFFFFD2A0; // vent core
    private static final int HEAT_DEEP = 0xFFE09A5A; // vent tail / flush mid / dark cable tint
    private static final int FLUSH_RED = 0xFFFF6A52; // brief blush when breath lands
    private static final int BREATH_GREY = 0xFFB9B2A8; // exhale mist

    // ---- Timing (ticks).
    private static final int BRACE_END = 16; // end of the brace wind-up
    private static final int[] BAND_TICK = {16, 22}; // two bands staggered 6 ticks apart
    private static final float BAND_CLIMB = 8; // each band climbs for 8 ticks
    private static final float[] BAND_SEAT = {0.56F, 0.88F}; // band height factor
    private static final int BREATH_TICK = 30; // the single big exhale
    private static final float BREATH_SPAN = 8; // 8-tick steam sweep
    private static final int SETTLE_TICK = 38; // cocoon settles
    private static final float SETTLE_SPAN = 4;

    // ---- Cocoon geometry: a few widely spaced cords running up the body.
    private static final int CORDS = 5;
    private static final int CORD_STEPS = 9;
    // Vent columns: pillars of steam rising around the body.
    private static final int COLUMNS = 10;
    private static final int MIN_COLUMNS = 6;
    private static final int COLUMN_STEPS = 6;
    // Compression hoop: a thin tube ring.
    private static final int HOOP_SIDES = 16;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Facing direction, starting toward +Z; re-read from body yaw every tick. */
    private Vec3 face = new Vec3(0, 0, 1);
    private float load; // 0..1 cable pull
    private float heat; // 0..1 vent strength, dying down as the work-out settles
    private float flush; // 0..1 brief red blush at the breath tick

    WorkUpFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
    }

    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        // The yaw maps to the look direction (-sin, 0, cos), so yaw 0 faces +Z.
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Guards normalize() against a zero-length vector. The previous facing is kept in that
        // case.
        if (f.lengthSqr() > 1e-6) face = f.normalize();
    }

    // ---- Shared reads --------------------------------------------------------------

    /** Clearance radius: widest footprint + margin, floor 0.5. */
    private double clear() {
        // For a 0.6-wide body, 0.3+0.14=0.44, which is raised to the 0.5 floor. The larger of the
        // X and Z sizes is used.
        return Math.max(0.5, Math.max(body().getXsize(), body().getZsize()) * 0.5 + 0.14);
    }

    /** Body-profile factor along the height k (0..1): about 0.71 at both ends,
     *  1.0 at mid-body. */
    private double profile(double k) {
        // Worked values: at k=0 or k=1, sin(0.08π)≈0.25, giving ≈0.71. At k=0.5 the sine is 1,
        // giving 1.0. The curve is symmetric about mid-body.
        return 0.62 + 0.38 * Math.sin(Math.PI * (0.08 + 0.84 * k));
    }

    /** Outward horizontal direction of cord i, spread evenly around the body. */
    private Vec3 cordOut(int i) {
        double a = i * (Math.PI * 2 / CORDS) + 0.31;
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    /**
     * One cord: flared anchor near the feet → hugging the body profile → drawn in at
     * the top; slack bellies it out and a slow per-cord wave moves it. k=0 at the feet.
     */
    private Vec3 cordPoint(int i, double k, float t, float pull) {
        double hug = clear() * profile(k) * 1.02;
        double r;
        // The three pieces meet without jumps. At k=0.18, u=1 gives hug. At k=0.86, u=0 also gives
        // hug. The flare starts at 1.25×clear at the feet and the cord ends at 0.18×clear at the
        // top.
        if (k < 0.18) {                                              // bottom anchor
            double u = k / 0.18;
            r = clear() * 1.25 + (hug - clear() * 1.25) * u;
        } else if (k > 0.86) {                                       // drawn in at the top
            double u = (k - 0.86) / 0.14;
            r = hug + (clear() * 0.18 - hug) * u;
        } else {
            r = hug;
        }
        // The belly is largest at mid-height and vanishes at full pull. With load at its 0.35
        // floor it is still 0.195×clear.
        r += clear() * 0.30 * (1 - pull) * Math.sin(Math.PI * k);    // slack belly
        // The wave grows with pull, so a slack cord barely moves.
        r += clear() * Math.sin(t * 1.25 + i * 2.1 + k * 7.0) * 0.035 * pull;
        Vec3 f = feet();
        Vec3 out = cordOut(i);
        return new Vec3(f.x + out.x * r, f.y + 0.02 + k * height() * 1.04, f.z + out.z * r);
    }

    /** A compression band's climb, 0..1 (smoothstep). */
    private float bandClimb(int j, float t) {
        // t is a fractional tick, so the climb animates between ticks.
        float k = (t - BAND_TICK[j]) / BAND_CLIMB;
        if (k <= 0) return 0;
        if (k >= 1) return 1;
        return k * k * (3 - 2 * k);
    }

    /** Settle blend, 0..1 (smoothstep). */
    private float settleAt(float t) {
        float k = (t - SETTLE_TICK) / SETTLE_SPAN;
        // Smoothstep gives zero slope at both ends, so the hoop widening starts and stops softly.
        return k <= 0 ? 0 : k >= 1 ? 1 : k * k * (3 - 2 * k);
    }

    /** Exhale surge, 0..1 — bell curve across the breath window. */
    private float breathAt(float t) {
        float k = (t - BREATH_TICK) / BREATH_SPAN;
        // Zero outside ticks 30..38, peaking at 1 at tick 34.
        return k < 0 || k > 1 ? 0 : (float) Math.sin(k * Math.PI);
    }

    /** Hoop centre height for band j. */
    private double hoopHeight(int j) {
        return feet().y + height() * BAND_SEAT[j];
    }

    /** Hoop radius: body girth at the band's seat, widening a little as the cocoon
     *  settles, stacked a touch wider up the body. */
    private float hoopRadius(int j, float t) {
        return (float) (clear() * profile(BAND_SEAT[j]) * (1.06 + 0.12 * settleAt(t) + j * 0.09));
    }

    /** One vent column as a swaying world path rising from its base point; k=0 at
     *  the base. */
    private void columnPath(int i, int live, float t, Vec3[] col) {
        // The 0.4 offset keeps the columns off the cord angles, which start at 0.31.
        double a = i * (Math.PI * 2 / live) + 0.4;
        Vec3 base = feet().add(Math.cos(a) * clear() * 1.04,
                height() * (0.5 + 0.12 * Math.sin(i * 1.7)),
                Math.sin(a) * clear() * 1.04);
        for (int j = 0; j < col.length; j++) {
            // col needs at least 2 entries, or this divides by zero.
            double k = j / (double) (col.length - 1);
            // Sway is zero at the base and grows toward the top, so each column stays rooted.
            double sway = Math.sin(t * 0.3 + i * 1.3 + k * 4.2) * clear() * 0.16 * k;
            col[j] = base.add(Math.cos(a + 1.57) * sway,
                    k * height() * 0.85 * (0.35 + 0.65 * heat),
                    Math.sin(a + 1.57) * sway);
        }
    }

    // ---- Behaviour ------------------------------------------------------------------

    @Override
    protected void onTick() {
        updateFace();

        if (age == 1) {
            sound(center(), SoundEvents.PLAYER_BREATH, 0.55f, 0.8f);
            sound(feet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.5f);
        }
        // ---- Brace: pull the cables, vents warm up ----
        if (age <= BRACE_END) {
            // The first tick is 1, so load runs 1/16..1 and reaches 1 exactly at BRACE_END.
            load = age / (float) BRACE_END;
            braceSelf(0.7f + load * 0.4f);
            // max() stops the brace from lowering heat that is already higher.
            heat = Math.max(heat, load * 0.7f);
            if (age % 7 == 0)
                sound(center(), SoundEvents.CHAIN_HIT, 0.22f, 0.6f + load * 0.25f);
            // Steam puffs around the body.
            if (age % 3 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = feet().add(Math.cos(a) * clear() * 1.05,
                        height() * (0.4 + rnd.nextDouble() * 0.4),
                        Math.sin(a) * clear() * 1.05);
                puff(at, new Vec3(0, 0.03, 0).add(jitter(0.006)), 22, 0.2f, 0.02f, BREATH_GREY, 0.1f);
            }
        } else if (age < SETTLE_TICK) {
            load = 1;
            braceSelf(1.0f);
        }

        // ---- Bands climb ----
        for (int j = 0; j < BAND_TICK.length; j++) {
            if (age == BAND_TICK[j]) {
                stompSelf(0.0f);
                sound(feet(), SoundEvents.WIND_CHARGE_THROW, 0.5f, 0.85f + j * 0.18f);
                sound(feet(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.4f, 0.9f + j * 0.1f);
            }
            // The band seats at the end of its climb.
            if (age == BAND_TICK[j] + BAND_CLIMB) {
                sound(center(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.5f, 0.9f + j * 0.12f);
                sound(center(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 0.7f + j * 0.12f);
                traumaNear(0.1f, 16);
                double y = hoopHeight(j);
                for (int k = 0; k < 12; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(feet().add(out.scale(hoopRadius(j, age))).add(0, y - feet().y, 0),
                            out.scale(0.03).add(0, 0.02, 0),
                            16 + rnd.nextInt(8), 0.045f * scale, PLAIN_WHITE, WARM_WHITE, 0.001f, 0.95f);
                }
            }
        }

        // ---- The one big exhale ----
        if (age == BREATH_TICK) {
            sound(mouth(), SoundEvents.PLAYER_BREATH, 0.85f, 0.6f);
            sound(center(), SoundEvents.PLAYER_ATTACK_STRONG, 0.55f, 0.7f); // the gust
            traumaNear(0.18f, 18);
            heat = 1;
            flush = 1;
        }
        // Puffs are emitted on ticks 30..37, ending at the settle.
        if (age >= BREATH_TICK && age < SETTLE_TICK) {
            // Steam rolling forward and slightly down out of the mouth.
            Vec3 m = mouth();
            // Breath runs along the facing, tilted slightly down, then normalized so the scale
            // factors are distances.
            Vec3 run = face.add(0, -0.22, 0).normalize();
            for (int k = 0; k < 2; k++) {
                puff(m.add(run.scale(0.25 + rnd.nextDouble() * 0.5)).add(jitter(0.1)),
                        run.scale(0.07 + rnd.nextDouble() * 0.04).add(0, 0.012, 0),
                        20 + rnd.nextInt(8), 0.22f, 0.035f, BREATH_GREY, 0.22f);
            }
        }

        // ---- Settle: cables ease, vents die down ----
        if (age == SETTLE_TICK) {
            channelSelf(6.0f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.55f);
            sound(center(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.45f, 0.75f);
        }
        // After settle, load eases 12% per tick but never drops below 0.35, so the cables stay
        // partly drawn.
        if (age >= SETTLE_TICK) load = Math.max(0.35f, load * 0.88f);
        // Heat fades 2% per tick before settle and 14% per tick after it. During the brace the
        // max() below keeps lifting it back up.
        heat *= age >= SETTLE_TICK ? 0.86f : 0.98f;
        flush *= 0.96f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Load is read once so every cord in this frame uses the same pull.
        float pull = load;

        // ---- Cables ----
        Vec3[] cord = new Vec3[CORD_STEPS];
        for (int i = 0; i < CORDS; i++) {
            // Lifts the bright cable just outside the dark cylinder that renderDark draws along
            // the same path.
            Vec3 lit = cordOut(i).scale(clear() * 0.045); // small outward lift
            for (int j = 0; j < CORD_STEPS; j++)
                cord[j] = cordPoint(i, j / (double) (CORD_STEPS - 1), t, pull).add(lit);
            // Cable alpha goes from 0.24 when slack to 0.58 at full pull.
            float a = (0.24f + 0.34f * pull) * fade;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, cord, 0.055f * scale, 0.03f * scale,
                    WARM_WHITE, PLAIN_WHITE, a, a * 0.7f);
        }

        // ---- Vent columns: hot core, fading upward ----
        if (heat > 0.03f) {
            // The column count follows heat, with a floor: heat 1.0 gives 10 columns, and heat 0.5
            // gives 5, raised to 6. columnPath spaces columns by `live`, so every column shifts
            // round as the count drops.
            int live = Math.max(MIN_COLUMNS, (int) (COLUMNS * heat));
            Vec3[] col = new Vec3[COLUMN_STEPS];
            for (int i = 0; i < live; i++) {
                columnPath(i, live, t, col);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, col, 0.30f * scale, 0.05f * scale,
                        HEAT_PALE, HEAT_DEEP, 0.34f * heat * fade, 0);
            }
        }

        // ---- Compression bands: climbing spiral → settled hoop ----
        for (int j = 0; j < BAND_TICK.length; j++) {
            float climb = bandClimb(j, t);
            if (climb <= 0) continue;
            if (climb < 1) {
                // The climb so far: a spiral ribbon with a bright head.
                int n = Math.max(2, (int) (18 * climb));
                Vec3[] helix = new Vec3[n];
                for (int i = 0; i < n; i++) {
                    // k runs 0..climb along the spiral, so the head sits at the current climb
                    // height.
                    double k = climb * i / (double) Math.max(1, n - 1);
                    // A full climb makes 1.4 turns. The j*π offset starts the second band on the
                    // opposite side.
                    double a = k * 1.4 * Math.PI * 2 + j * Math.PI;
                    // The radius follows the body profile up to this band's seat, 8% outside the
                    // cocoon.
                    double r = clear() * profile(k * BAND_SEAT[j]) * 1.08;
                    helix[i] = feet().add(Math.cos(a) * r, k * height() * BAND_SEAT[j], Math.sin(a) * r);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, helix, 0.30f * scale, 0.2f * scale,
                        PLAIN_WHITE, WARM_WHITE, 0.30f * fade, 0.65f * fade);
                Vec3 head = helix[n - 1];
                FxGeometry.sphereBand(buffer, cam, head, UP, 0.16f * (float) clear(), -1.4f, 1.4f, 2, 10,
                        PLAIN_WHITE, WARM_WHITE, 0.80f * fade, 0.40f * fade);
            } else {
                // Settled: thin hoop.
                hoop(buffer, cam, hoopHeight(j), hoopRadius(j, t), (float) (clear() * 0.055), 0.70f * fade);
            }
        }

        // ---- Red blush at the breath, fading out ----
        if (flush > 0.03f)
            FxGeometry.sphereBand(buffer, cam, center(), UP, (float) (clear() * 1.03), -0.7f, 0.9f, 2, 14,
                    FLUSH_RED, HEAT_DEEP, 0.30f * flush * fade, 0.42f * flush * fade);
    }

    /** Closed compression hoop ring at height y. */
    private void hoop(VertexConsumer buffer, Vec3 cam, double y, float radius, float tube, float alpha) {
        Vec3 f = feet();
        // The ring starts at angle 0. The loop ends at i=HOOP_SIDES, which is 2π, so the last
        // segment closes back to the start.
        Vec3 prev = new Vec3(f.x + radius, y, f.z);
        for (int i = 1; i <= HOOP_SIDES; i++) {
            double a = (Math.PI * 2 / HOOP_SIDES) * i;
            Vec3 next = new Vec3(f.x + Math.cos(a) * radius, y, f.z + Math.sin(a) * radius);
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, 6, WARM_WHITE, PLAIN_WHITE, alpha, alpha);
            prev = next;
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float pull = load;
        float a = (0.55f + 0.30f * pull) * fade;
        float rad = (float) (clear() * 0.045);
        for (int i = 0; i < CORDS; i++) {
            Vec3 prev = cordPoint(i, 0, t, pull);
            for (int j = 1; j < CORD_STEPS; j++) {
                Vec3 next = cordPoint(i, j / (double) (CORD_STEPS - 1), t, pull);
                FxGeometry.cylinder(fog, cam, prev, next, rad, rad, 6, BREATH_GREY, HEAT_DEEP, a, a);
                prev = next;
            }
        }
        // Vent columns fading upward, plain grey.
        if (heat > 0.03f) {
            int live = Math.max(MIN_COLUMNS, (int) (COLUMNS * heat));
            Vec3[] col = new Vec3[COLUMN_STEPS];
            for (int i = 0; i < live; i++) {
                columnPath(i, live, t, col);
                FxGeometry.ribbon(fog, cam, camLeft, camUp, col, 0.34f * scale, 0.06f * scale,
                        BREATH_GREY, BREATH_GREY, 0.14f * heat * fade, 0);
            }
        }
        // The breath: a cone plus a few curling veils out of the mouth.
        float b = breathAt(t);
        // A nearly finished breath is skipped entirely, so no near-invisible geometry is drawn.
        if (b <= 0.02f) return;
        Vec3 m = mouth();
        Vec3 run = face.add(0, -0.22, 0).normalize();
        // The cone lengthens from 0.4 to 1.0 of 2.4×clear as the surge peaks.
        double len = clear() * 2.4 * (0.4 + 0.6 * b);
        Vec3 tip = m.add(run.scale(len));
        FxGeometry.cylinder(fog, cam, m.add(run.scale(0.1)), tip,
                (float) (clear() * 0.10), (float) (clear() * 0.62 * b), 10,
                BREATH_GREY, BREATH_GREY, 0.30f * b * fade, 0);
        for (int i = 0; i < 3; i++) {
            Vec3[] curl = new Vec3[5];
            double phase = i * 2.1;
            for (int j = 0; j < curl.length; j++) {
                // Sway grows with k, so each veil leaves the mouth together and curls apart
                // further out.
                double k = j / (double) (curl.length - 1);
                double sway = Math.sin(phase + k * 3.4 + t * 0.25) * clear() * 0.30 * k;
                curl[j] = m.add(run.scale(len * k)).add(Math.cos(phase) * sway, sway * 0.4,
                        Math.sin(phase) * sway);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, curl, 0.10f * scale, 0.30f * scale,
                    BREATH_GREY, BREATH_GREY, 0.22f * b * fade, 0);
        }
    }
}
