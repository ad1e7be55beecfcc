package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A row of five glass panes that rise one after another in front of the user, lock into a slightly
 * bent screen and are then swept by a band of light. Gold for light screen, blue for reflect. The row
 * follows the live screen field's position, facing, width and height.
 */
final class LightScreenFx extends AbstractSelfFx {

    // ── Palette — gold (light screen) / blue (reflect) -------------------------------------------
    private static final int GOLD = 0xFFFFD98A;
    private static final int GOLD_PALE = 0xFFFFF4CE;
    private static final int GOLD_DEEP = 0xFFB07A22;
    private static final int BLUE = 0xFF6E8CFF;
    private static final int BLUE_PALE = 0xFFD7E0FF;
    private static final int BLUE_DEEP = 0xFF1E3E78;
    private static final int WHITE = 0xFFFFFFFF;

    // ── Timing ------------------------------------------------------------------------------------
    private static final int PANES = 5;
    /** Upper bound on the raise length in ticks. */
    private static final int RAISE_CAP = 16;
    /** Ticks between the row locking and it being sealed. */
    private static final int SET_TICKS = 12;
    /** Repeat period of the sweep band, and the part of it the band spends crossing the row. */
    private static final int SWEEP_PERIOD = 10;
    private static final int SWEEP_TRAVEL = 7;
    /** Fraction of the row's half-width the band brightens — narrower on the first run, wider for the
     *  repeating sweeps. */
    private static final double SWEEP_HALF = 0.26;
    private static final double RUN_HALF = 0.17;

    // ── Pane geometry -----------------------------------------------------------------------------
    private static final int FACE_COLS = 6;
    private static final int FACE_ROWS = 2;
    private static final int RIM_SIDES = 4;
    /** Frame bar, mullion and foot rail thicknesses. */
    private static final float RIM_BAR = 0.075f;
    private static final float MULLION_BAR = 0.034f;
    private static final float FOOT_RAIL_BAR = 0.06f;
    private static final double FOOT_RAIL_OUT = 0.09;
    private static final double FOOT_RAIL_DROP = 0.02;
    private static final double FOOT_RAIL_OVER = 1.04;

    /** > 1 makes adjacent panes overlap slightly so the row reads as continuous. */
    private static final double OVERLAP = 1.18;
    /** Front/back offset alternating between adjacent panes. */
    private static final double TRACK_GAP = 0.18;
    /** Yaw step per pane away from the centre, bending the row. */
    private static final double CURVE = 0.11;
    /** Pane lean in radians for light screen and reflect; the opposite signs lean them opposite ways. */
    private static final float SCREEN_TILT = 0.16f;
    private static final float REFLECT_TILT = -0.09f;

    /** The row sits slightly above the ground. */
    private static final double GROUND_LIFT = 0.04;
    /** Gap between the user's bounding box and the row. */
    private static final double STANDOFF = 0.9;
    /** Per-tick easing toward the live screen field's placement. */
    private static final double FIELD_EASE = 0.18;

    /** Row width in units of base spacing, used to turn the field's width into a spread factor. */
    private static final double ROW_IN_SLOTS = 2.59;

    private final boolean reflect;
    private final int glass, glassPale, glassDeep;
    private final float tilt;
    /** Row anchor + facing — eased toward the standing screen field. */
    private Vec3 forward;
    private Vec3 rowAt;

    /** Width multiplier, eased toward the field's width. */
    private double spread = 1.0;
    /** Pane height from the field, eased like the spread; negative until known. */
    private double standingHeight = -1.0;

    private final int paneStagger, paneRise, raiseEnd, setEnd;
    private final float[] seatFlash = new float[PANES];
    /** Brightness kick on lock and seal, decaying each tick. */
    private float lockKick;

    LightScreenFx(Entity user, Vec3 feet, float size, int durationTicks) {
        this(user, feet, size, durationTicks, false);
    }

    LightScreenFx(Entity user, Vec3 feet, float size, int durationTicks, boolean reflect) {
        super(user, feet, size, durationTicks);
        this.reflect = reflect;
        this.glass = reflect ? BLUE : GOLD;
        this.glassPale = reflect ? BLUE_PALE : GOLD_PALE;
        this.glassDeep = reflect ? BLUE_DEEP : GOLD_DEEP;
        this.tilt = reflect ? REFLECT_TILT : SCREEN_TILT;
        this.forward = facingOf(user);
        this.rowAt = feet().add(forward.scale(
                Math.max(body().getXsize(), body().getZsize()) * 0.5 + STANDOFF)).add(0, GROUND_LIFT, 0);
        // Raise length scales with the duration; panes are staggered so all seat by raiseEnd.
        this.raiseEnd = Math.max(10, Math.min(RAISE_CAP, Math.round(duration * 0.31f)));
        // Stagger is an eighth of the raise, never under 1 tick; for example raiseEnd 12 gives a
        // stagger of 1 and raiseEnd 16 gives 2.
        this.paneStagger = Math.max(1, raiseEnd / 8);
        // The last pane starts at 1 + 4 * stagger, so a rise of raiseEnd - 1 - 4 * stagger lands
        // it exactly on raiseEnd; for example raiseEnd 16 with stagger 2 gives a rise of 7 ticks,
        // ending at 9 + 7 = 16. The floor of 4 can push the last seat past raiseEnd.
        this.paneRise = Math.max(4, raiseEnd - 1 - 4 * paneStagger);
        // The set phase is cut short so the seal happens at least 6 ticks before the duration
        // ends. For short durations this can fall at or before raiseEnd.
        this.setEnd = Math.min(duration - 6, raiseEnd + SET_TICKS);
    }

    private static Vec3 facingOf(Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // A zero or near-zero facing would break normalize(), so fall back to +X, the same
        // fallback used when there is no user.
        return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Distance between pane centres, scaled by size and spread. */
    private double spacing() { return Math.max(1.25, size() * 0.95) * spread; }
    /** Half-width of one pane; panes overlap slightly. */
    private double halfWidth() { return spacing() * OVERLAP * 0.5; }
    /** Full pane height: the field's height once known, else derived from the user's height. */
    private double paneHeight() {
        return standingHeight > 0 ? standingHeight : Math.max(2.0, height() * 1.45);
    }
    /** Half-width of the whole five-pane row. */
    private double rowHalf() { return spacing() * (PANES - 1) * 0.5 + halfWidth(); }
    /**
     * Horizontal perpendicular to forward, rotated a quarter turn about the up axis.
     */
    private Vec3 right() { return new Vec3(forward.z, 0, -forward.x); }
    private Vec3 rowCenter() { return rowAt; }
    /** Offset of pane {@code i} along the row from its centre. */
    private double paneU(int i) { return (i - 2.0) * spacing(); }
    /** Yaw of pane {@code i} relative to the row. */
    private double paneCurve(int i) { return -(i - 2.0) * CURVE; }
    /** Pane {@code i}'s horizontal axis. */
    private Vec3 paneRight(int i) {
        double a = paneCurve(i);
        // Rotates the row's right axis toward forward by the pane's curve angle. The outer panes
        // turn in opposite directions, which bends the row.
        return right().scale(Math.cos(a)).add(forward.scale(Math.sin(a)));
    }
    /** Pane {@code i}'s facing direction. */
    private Vec3 paneNormal(int i) {
        double a = paneCurve(i);
        return forward.scale(Math.cos(a)).subtract(right().scale(Math.sin(a)));
    }
    /** Pane {@code i}'s up axis, leaned by the tilt. */
    private Vec3 paneUp(int i) {
        // Lean is tilt radians away from vertical, toward or against the pane normal depending on
        // the sign of tilt.
        return new Vec3(0, Math.cos(tilt), 0).subtract(paneNormal(i).scale(Math.sin(tilt)));
    }
    /** Pane {@code i}'s base on the ground, alternating front/back along the facing. */
    private Vec3 paneBase(int i) {
        // Even panes (0, 2, 4) sit in front and odd panes behind, so overlapping neighbours never
        // share a plane.
        double track = (i % 2 == 0) ? TRACK_GAP : -TRACK_GAP;
        return rowCenter().add(paneRight(i).scale(paneU(i))).add(forward.scale(track));
    }

    /** Tick pane {@code i} starts rising: the centre first, then outward, alternating sides. */
    private int riseStart(int i) {
        // The launch order for panes 0..4 is 4,2,0,1,3, so the centre rises first, then 3, 1, 4,
        // 0, with sides alternating and the right side (i > 2) one slot ahead of the left.
        int order = (Math.abs(i - 2) * 2) - (i > 2 ? 1 : 0);
        return 1 + Math.max(0, order) * paneStagger;
    }

    /** Pane {@code i}'s eased rise 0→1 with a slight bulge along the way. */
    private float rise(int i, float t) {
        // paneRise is at least 4, so this division cannot be by zero.
        float k = (t - riseStart(i)) / paneRise;
        if (k <= 0) return 0;
        if (k >= 1) return 1;
        // Smoothstep, multiplied by a sine bulge peaking 5% at mid-rise. The value can briefly
        // exceed 1 before it is clamped to exactly 1 at k >= 1.
        float ease = k * k * (3 - 2 * k);
        return ease * (1 + 0.05f * (float) Math.sin(k * Math.PI));
    }

    /** Position of the light band along the row at {@code t}: one pass from raise end to set end, then
     *  repeating sweeps; NaN while there is no band. */
    private double bandAt(float t) {
        // The band travels 15% past each end of the row, so it enters and leaves fully off the
        // glass.
        double span = rowHalf() * 1.15;
        if (t >= raiseEnd && t <= setEnd) {
            // Guards against a set phase of zero or negative length when setEnd <= raiseEnd.
            float k = (t - raiseEnd) / Math.max(1, setEnd - raiseEnd);
            return -span + 2 * span * k;
        }
        // Before raiseEnd there is no band.
        if (t <= setEnd) return Double.NaN;
        // Each 10-tick period spends 7 ticks crossing; phases above 1 are the 3 idle ticks with no
        // band.
        float phase = ((t - setEnd) % SWEEP_PERIOD) / (float) SWEEP_TRAVEL;
        if (phase > 1) return Double.NaN;
        return -span + 2 * span * phase;
    }

    /** Half-width of the light band. */
    private double bandHalf(float t) {
        return rowHalf() * (t <= setEnd ? RUN_HALF : SWEEP_HALF);
    }

    /** Brightness at row offset {@code u}: the light band or the pane's seat flash, whichever is brighter. */
    private float lit(double u, float t, int pane) {
        double at = bandAt(t);
        float b = 0;
        if (!Double.isNaN(at)) b = (float) Math.max(0, 1 - Math.abs(u - at) / bandHalf(t));
        // Capped at 1 because callers use the value as a lerp factor and alpha weight.
        return Math.min(1, Math.max(b, seatFlash[pane]));
    }

    /** Eases the row's position, facing, spread and height toward the standing screen field, if there
     *  is one. */
    private void followScreen() {
        String kind = reflect ? "reflect" : "lightscreen";
        // Called every tick, before the field lookup, even when no standing field is found.
        ScreenFieldFx.castingScreen(rowAt, forward, kind);
        double[] real = new double[6];
        // Fills real with x, y, z, yaw in radians, width and height. When this returns false, all
        // placement stays as it was.
        if (!ScreenFieldFx.standingScreen(rowAt, forward, kind, real)) return;
        Vec3 want = new Vec3(real[0], real[1], real[2]);
        rowAt = rowAt.add(want.subtract(rowAt).scale(FIELD_EASE));
        // Same yaw-to-direction mapping as facingOf, with yaw already in radians here.
        Vec3 heading = new Vec3(-Math.sin(real[3]), 0, Math.cos(real[3]));
        Vec3 eased = forward.add(heading.subtract(forward).scale(FIELD_EASE));
        // Eased facing is renormalized; a near-zero blend (facing flipped about 180°) keeps the
        // old forward.
        if (eased.lengthSqr() > 1e-6) forward = eased.normalize();
        // Field width (real[4]) and height (real[5]) turned into spread and pane height.
        double base = Math.max(1.25, size() * 0.95);
        // This matches spacing() without the spread factor, so a field as wide as ROW_IN_SLOTS
        // base spacings gives a spread of 1.
        double wantSpread = real[4] / (ROW_IN_SLOTS * base);
        spread += (wantSpread - spread) * FIELD_EASE;
        // Eases from the same fallback height paneHeight() uses, so the first known height blends
        // in without a jump.
        double from = standingHeight > 0 ? standingHeight : Math.max(2.0, height() * 1.45);
        standingHeight = from + (real[5] - from) * FIELD_EASE;
    }

    @Override
    protected void onTick() {
        // Decays each tick; a kick of 1 falls below 0.1 after about 15 ticks.
        lockKick *= 0.86f;
        // Placement is updated before any event below, so sounds and motes use this tick's
        // position.
        followScreen();
        if (age == 1) beginRaise();
        for (int i = 0; i < PANES; i++) {
            seatFlash[i] *= 0.84f;
            // Start and seat events fire on exact tick equality, so each fires once as age
            // advances by one.
            if (age == riseStart(i)) paneBreaksGround(i);
            if (age == riseStart(i) + paneRise) paneSeats(i);
        }
        if (age <= raiseEnd) {
            gatherSelf(0.85f);
            railGrit();
        }
        if (age == raiseEnd) lock();
        if (age == setEnd) sealed();
        // Matches the start of each sweep period in bandAt, when the phase returns to 0.
        if (age > setEnd && (age - setEnd) % SWEEP_PERIOD == 0) sweepChime();
        if (age > setEnd) bandGlint();
    }

    private void beginRaise() {
        // Channel length is setEnd, which covers the raise and set phases but not the repeating
        // sweeps.
        channelSelf(setEnd);
        Vec3 c = rowCenter();
        sound(c, SoundEvents.BEACON_ACTIVATE, 0.85f, reflect ? 1.25f : 1.0f);
        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, reflect ? 1.2f : 0.85f);
        sound(c, SoundEvents.COPPER_PLACE, 0.5f, 0.7f);
        traumaNear(0.08f, 16.0);
    }

    /** A pane breaks ground: sounds rising in pitch along the row and motes kicking up. */
    private void paneBreaksGround(int i) {
        Vec3 at = paneBase(i);
        // Ranges from 0 to 1 across the row, so pitch climbs with the pane index rather than with
        // rise order.
        float step = i / (float) (PANES - 1);
        sound(at, SoundEvents.GLASS_PLACE, 0.55f, 0.72f + step * 0.22f);
        sound(at, SoundEvents.COPPER_HIT, 0.4f, 0.85f + step * 0.2f);
        Vec3 pr = paneRight(i);
        for (int k = 0; k < 3; k++) {
            Vec3 p = at.add(pr.scale((rnd.nextDouble() - 0.5) * 2 * halfWidth()));
            mote(p.add(0, 0.05, 0), new Vec3(0, 0.16 + rnd.nextDouble() * 0.12, 0),
                    10 + rnd.nextInt(5), 0.05f, glassPale, glass, -0.003f, 0.95f);
        }
    }

    /** A pane reaches full height: a chime rising along the row and a flash on the pane. */
    private void paneSeats(int i) {
        seatFlash[i] = 1.0f;
        Vec3 at = paneBase(i).add(paneUp(i).scale(paneHeight()));
        float step = i / (float) (PANES - 1);
        sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.25f + step * 0.35f);
        sound(at, SoundEvents.BEACON_POWER_SELECT, 0.3f, 1.1f + step * 0.3f);
        Vec3 pr = paneRight(i);
        for (int k = 0; k < 2; k++) {
            Vec3 p = at.add(pr.scale((rnd.nextDouble() - 0.5) * 2 * halfWidth()));
            mote(p, jitter(0.03).add(0, 0.04, 0), 12 + rnd.nextInt(6), 0.05f, WHITE, glassPale, 0.002f, 0.94f);
        }
    }

    /** Motes along the edge of a pane that is still rising. */
    private void railGrit() {
        int i = rnd.nextInt(PANES);
        float r = rise(i, age);
        // Only panes partway up emit grit; unrisen and seated panes are skipped, so some ticks
        // emit nothing.
        if (r <= 0.02f || r >= 1.0f) return;
        Vec3 base = paneBase(i);
        Vec3 pr = paneRight(i);
        Vec3 up = paneUp(i);
        double edge = rnd.nextBoolean() ? halfWidth() : -halfWidth();
        Vec3 at = base.add(pr.scale(edge)).add(up.scale(paneHeight() * rise(i, age) * rnd.nextDouble()));
        mote(at, up.scale(0.05).add(jitter(0.02)), 10 + rnd.nextInt(5), 0.042f, glass, glassPale, 0.003f, 0.94f);
    }

    /** Row fully raised: sounds, a screen shake and a mote at each pane top. */
    private void lock() {
        thrustSelf(0.0f);
        lockKick = 1.0f;
        Vec3 c = rowCenter();
        sound(c, SoundEvents.GLASS_PLACE, 1.0f, reflect ? 1.4f : 1.2f);
        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 1.15f);
        sound(c, SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.35f);
        traumaNear(0.18f, 22.0);
        for (int i = 0; i < PANES; i++) {
            Vec3 top = paneBase(i).add(paneUp(i).scale(paneHeight()));
            mote(top, paneNormal(i).scale(0.05).add(0, 0.07, 0), 14, 0.055f, WHITE, glassPale, 0.003f, 0.94f);
        }
    }

    /** Row sealed: closing sounds and a burst of motes at the row's end. */
    private void sealed() {
        lockKick = 1.0f;
        // The row's right end along the unbent right axis; it ignores the curve of the outer pane.
        Vec3 at = rowCenter().add(right().scale(rowHalf()));
        if (reflect) {
            sound(at, SoundEvents.IRON_DOOR_CLOSE, 0.5f, 1.5f);
        } else {
            sound(at, SoundEvents.BELL_RESONATE, 0.5f, 1.5f);
        }
        // NOTE_BLOCK_PLING is a holder, so its value is unwrapped here.
        sound(at, SoundEvents.NOTE_BLOCK_PLING.value(), 0.45f, reflect ? 1.9f : 1.6f);
        sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.7f);
        for (int k = 0; k < 5; k++) {
            mote(at.add(jitter(0.25)), jitter(0.05).add(0, 0.05, 0),
                    14 + rnd.nextInt(6), 0.05f, WHITE, glassPale, 0.002f, 0.95f);
        }
    }

    private void sweepChime() {
        // A soft cue above the row at the start of each sweep.
        Vec3 c = rowCenter().add(0, paneHeight() * 0.6, 0);
        sound(c, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, reflect ? 1.85f : 1.65f);
        sound(c, SoundEvents.BEACON_AMBIENT, 0.22f, 1.5f);
    }

    private void bandGlint() {
        double at = bandAt(age);
        if (Double.isNaN(at)) return;
        // Only emit on the first pane the band is currently crossing.
        for (int i = 0; i < PANES; i++) {
            // Panes are a full spacing apart, so a ±0.3 spacing window matches at most one pane,
            // and none while the band is between panes.
            if (Math.abs(paneU(i) - at) > spacing() * 0.3) continue;
            Vec3 up = paneUp(i);
            Vec3 p = paneBase(i).add(up.scale(paneHeight() * (0.25 + rnd.nextDouble() * 0.7)))
                    .add(paneRight(i).scale((rnd.nextDouble() - 0.5) * 2 * halfWidth()));
            mote(p, paneNormal(i).scale(0.03).add(0, 0.03, 0), 10 + rnd.nextInt(5),
                    0.04f, WHITE, glassPale, 0.001f, 0.95f);
            return;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Slow pulse for the frame glow.
        float breath = 0.5f + 0.5f * (float) Math.sin(t * 0.18);
        for (int i = 0; i < PANES; i++) {
            float k = rise(i, t);
            // Panes below 2% risen are not drawn, which hides degenerate zero-height geometry.
            if (k <= 0.02f) continue;
            pane(buffer, cam, camLeft, camUp, i, k, t, breath);
            // The foot flare shows only while the pane is rising and disappears once it seats.
            if (k < 1.0f) footFlare(buffer, cam, i, k);
        }
    }

    /** One pane: glass face, mullions, frame and foot rail. */
    private void pane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, int i, float k, float t, float breath) {
        Vec3 base = paneBase(i);
        Vec3 pr = paneRight(i);
        Vec3 up = paneUp(i);
        double hw = halfWidth();
        double h = paneHeight() * k;
        glass(buffer, cam, i, base, pr, up, hw, h, t);
        mullions(buffer, cam, i, base, pr, up, hw, h, t);
        frame(buffer, cam, camLeft, camUp, i, base, pr, up, hw, h, t, breath);
        footRail(buffer, cam, i, base, pr, hw);
    }

    /** Rail along the foot of a pane, just in front of it. */
    private void footRail(VertexConsumer buffer, Vec3 cam, int i, Vec3 base, Vec3 pr, double hw) {
        Vec3 seat = base.add(paneNormal(i).scale(FOOT_RAIL_OUT)).add(0, -FOOT_RAIL_DROP, 0);
        Vec3 a = seat.add(pr.scale(-hw * FOOT_RAIL_OVER));
        Vec3 b = seat.add(pr.scale(hw * FOOT_RAIL_OVER));
        FxGeometry.cylinder(buffer, cam, a, b, FOOT_RAIL_BAR, FOOT_RAIL_BAR, 4,
                glassPale, glassPale, 0.45f * fade, 0.45f * fade);
    }

    /** Glass face as a grid of FACE_COLS × FACE_ROWS shaded quads, brightened where lit. */
    private void glass(VertexConsumer buffer, Vec3 cam, int i, Vec3 base, Vec3 pr, Vec3 up,
            double hw, double h, float t) {
        double u0 = paneU(i);                                 // this pane's offset along the row
        for (int c = 0; c < FACE_COLS; c++) {
            // Columns split the pane evenly, so with 6 columns each quad is hw/3 wide, and column
            // edges line up with the mullions at ±hw/3.
            double xa = -hw + (2 * hw * c) / FACE_COLS;
            double xb = -hw + (2 * hw * (c + 1)) / FACE_COLS;
            // The row offset of each column edge is sampled, so the band shades across the quad
            // through per-vertex colour.
            float la = lit(u0 + xa, t, i), lb = lit(u0 + xb, t, i);
            int ca = FxGeometry.lerpColor(glassDeep, glassPale, 0.5f + 0.5f * la);
            int cb = FxGeometry.lerpColor(glassDeep, glassPale, 0.5f + 0.5f * lb);
            for (int r = 0; r < FACE_ROWS; r++) {
                double ya = (h * r) / FACE_ROWS, yb = (h * (r + 1)) / FACE_ROWS;
                // With two rows this gives 1 for the bottom row and 0.65 for the top; more than 3
                // rows would go negative.
                float deepen = 1 - 0.35f * r;                // upper row fainter
                float aa = (0.22f + 0.34f * la) * deepen * fade;
                float ab = (0.22f + 0.34f * lb) * deepen * fade;
                Vec3 p00 = base.add(pr.scale(xa)).add(up.scale(ya));
                Vec3 p01 = base.add(pr.scale(xa)).add(up.scale(yb));
                Vec3 p11 = base.add(pr.scale(xb)).add(up.scale(yb));
                Vec3 p10 = base.add(pr.scale(xb)).add(up.scale(ya));
                // The top vertices get 80% alpha, so each quad fades slightly upward.
                FxGeometry.quadShaded(buffer, cam, p00.x, p00.y, p00.z, ca, aa, p01.x, p01.y, p01.z, ca, aa * 0.8f,
                        p11.x, p11.y, p11.z, cb, ab * 0.8f, p10.x, p10.y, p10.z, cb, ab);
            }
        }
    }

    /** Two mullions dividing the pane into thirds. */
    private void mullions(VertexConsumer buffer, Vec3 cam, int i, Vec3 base, Vec3 pr, Vec3 up,
            double hw, double h, float t) {
        double u0 = paneU(i);
        for (int s = -1; s <= 1; s += 2) {
            double x = s * hw / 3;
            float l = lit(u0 + x, t, i);
            Vec3 a = base.add(pr.scale(x)).add(up.scale(0.02));
            Vec3 b = base.add(pr.scale(x)).add(up.scale(h));
            int color = FxGeometry.lerpColor(glass, WHITE, l);
            float alpha = (0.28f + 0.50f * l) * fade;
            FxGeometry.cylinder(buffer, cam, a, b, MULLION_BAR, 0.0238f, 4,
                    color, glassPale, alpha, alpha * 0.6f);
        }
    }

    /** Frame bars around the pane in its own plane, plus a glow strip along the top. */
    private void frame(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, int i, Vec3 base, Vec3 pr, Vec3 up,
            double hw, double h, float t, float breath) {
        double u0 = paneU(i);
        Vec3 bl = base.add(pr.scale(-hw)), br = base.add(pr.scale(hw));
        Vec3 tl = bl.add(up.scale(h)), tr = br.add(up.scale(h));
        float lL = lit(u0 - hw, t, i), lR = lit(u0 + hw, t, i);
        // The sill and top also flash with the lock/seal kick, at up to 60%.
        float lM = Math.max(lit(u0, t, i), lockKick * 0.6f);
        float glowM = Math.max(lM, breath * 0.3f);

        bar(buffer, cam, bl, br, lM, glowM);                                  // sill
        bar(buffer, cam, tl, tr, lM, glowM);                                  // top
        bar(buffer, cam, bl, tl, lL, Math.max(lL, breath * 0.25f));           // left
        bar(buffer, cam, br, tr, lR, Math.max(lR, breath * 0.25f));           // right
        // A wider glow strip along the top edge, with brightness following the sill and top.
        FxGeometry.segment(buffer, cam, camLeft, camUp, tl, tr, 0.24000001f, glass, (0.14f + 0.20f * glowM) * fade);
    }

    private void bar(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, float lit, float glow) {
        int color = FxGeometry.lerpColor(glassPale, WHITE, glow);
        float alpha = (0.50f + 0.45f * glow) * fade;
        // The bar thickens from RIM_BAR's 0.075 toward 0.105 when fully lit.
        float w = RIM_BAR + 0.03f * lit;
        FxGeometry.cylinder(buffer, cam, a, b, w, w, RIM_SIDES, color, color, alpha, alpha);
    }

    /** Ring and disc at the foot of a rising pane, fading as it rises. */
    private void footFlare(VertexConsumer buffer, Vec3 cam, int i, float k) {
        Vec3 f = paneBase(i);
        // The flare fades out as the pane rises and the ring widens from 45% to 100% of the
        // half-width.
        float a = (1 - k) * fade;
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.03, f.z,
                (float) (halfWidth() * (0.45 + 0.55 * k)), 0.16f, glassPale, 0.55f * a, 22);
        FxGeometry.disc(buffer, cam, f.add(0, 0.02, 0), new Vec3(0, 1, 0), (float) (halfWidth() * 0.5 * k),
                14, -1, glass, 0.22f * a, 0.0f);
    }

}
