package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Swallow effect: an amber bead rises from the belly to the throat, is swallowed back down in
 * three gulps, and then a green flood spreads up and down the body from the belly while the bead
 * thins away. A three-pip counter beside the body loses its lit pip at the end.
 */
final class SwallowFx extends AbstractSelfFx {

    // ── Palette ─────────────────────────────────────────────────────────
    private static final int AMBER = 0xFFFFB13A;      // the bead
    private static final int AMBER_DEEP = 0xFFB86A12; // the bead's deep band
    private static final int GREEN = 0xFF6FE07C;      // the flood
    private static final int PALE = 0xFFEAFFDC;       // the flood's pale highlight
    private static final int WHITE = 0xFFFFFDF2;      // highlights
    private static final int HIDE = 0xFFE3C08A;       // the body's belts before the flood
    private static final int PIP = 0xFFFFF0C4;        // the lit counter pip
    private static final int PIP_SOCKET = 0xFF7A5F33; // unlit pip sockets

    // ── Storyboard (ticks): nominal timing, scaled to the actual duration ──
    private static final int NOMINAL = 46;
    private static final int NOMINAL_DRAW_END = 14;   // the bead finishes rising
    private static final int NOMINAL_BULGE_END = 26;  // the three gulps land
    private static final int NOMINAL_FLOOD_END = 38;  // body fully filled
    private static final int NOMINAL_END = 46;
    private static final int GULPS = 3;
    private static final int WAVE_GAP = 6;
    private static final int WAVE_SPAN = 14;

    private static final int BELTS = 2;
    private static final int PIPS = 3;           // counter socket row
    private static final int TRACK_POINTS = 9;
    // Belt heights, as fractions of body height.
    private static final double[] BELT_HEIGHT = {0.36, 0.64};
    /** Gulp pitch drops with each gulp. */
    private static final float[] GULP_PITCH = {1.15f, 0.95f, 0.75f};
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Tick the bead finishes rising. */
    private final int drawEnd;
    private final int bulgeEnd;
    private final int floodAt;
    private final int floodEnd;
    private final int endTick;
    /** When the lit pip of the counter goes out. */
    private final int pipOutAt;

    /** Squeeze kick set by each gulp, decaying in onTick. */
    private float squeeze; // 0..1
    /** 0..1: rises once the flood has started; drives the harp pitch. */
    private float greened;
    private boolean pipLit = true;

    SwallowFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.drawEnd = Math.max(6, beat(NOMINAL_DRAW_END));
        // Clamped so the gulps land at least 8 ticks before the end and at least 6 ticks after the
        // bead finishes rising. On a very short duration the upper bound wins, so bulgeEnd can
        // fall to or below drawEnd.
        this.bulgeEnd = Math.min(duration - 8, Math.max(drawEnd + 6, beat(NOMINAL_BULGE_END)));
        this.floodAt = bulgeEnd; // the flood starts as the bead settles
        // The flood gets at least 10 ticks and must end 4 ticks before the duration runs out. At
        // the nominal 46 ticks this is beat(38) = 38, capped at 42, so 38.
        this.floodEnd = Math.min(duration - 4, Math.max(floodAt + 6 + 4, beat(NOMINAL_FLOOD_END)));
        this.endTick = Math.min(duration, Math.max(floodEnd + 6, beat(NOMINAL_END)));
        // The pip goes out 2 ticks after the flood ends, but never later than 2 ticks before
        // endTick. This leaves the 5-tick shrink in counter() time to play.
        this.pipOutAt = Math.min(endTick - 2, floodEnd + 2);
    }

    private int beat(int nominal) {
        // Scales a storyboard tick to the actual duration, never below 1. For example, for a
        // 23-tick effect beat(14) = round(14 * 23 / 46) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Smoothstep, clamped to 0..1. */
    private static float smooth(float k) {
        if (k <= 0) return 0;
        if (k >= 1) return 1;
        return k * k * (3f - 2f * k);
    }

    /** Horizontal facing of the target entity. */
    private Vec3 facing() {
        var u = targetEntity();
        if (u == null) return new Vec3(0, 0, 1);
        double yaw = Math.toRadians(u.getYRot());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** Horizontal axis across the body. */
    private Vec3 flank() {
        Vec3 f = facing();
        return new Vec3(-f.z, 0, f.x);
    }

    /** Half the body's widest side, at least 0.35. */
    private double reach() {
        return Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.5);
    }

    /** Seat in front of the throat, where the bead is drawn up to. */
    private Vec3 throatSeat() {
        return head().subtract(0, height() * 0.15, 0).add(facing().scale(reach() * 0.58));
    }

    /** Seat in front of the belly, where the bead starts and ends. */
    private Vec3 bellySeat() {
        return center().subtract(0, height() * 0.1, 0).add(facing().scale(reach() * 0.72));
    }

    private float lift(float t) {
        return smooth(t / drawEnd);
    }

    /** Progress down the body, 0 = still at the throat, 1 = fully seated. Steps on the gulps. */
    private float descent(float t) {
        if (t <= drawEnd) return 0;
        if (t >= bulgeEnd) return 1;
        // This divides by bulgeEnd - drawEnd, which is only positive while the constructor's lower
        // bound drawEnd + 6 holds.
        float k = (t - drawEnd) / (bulgeEnd - drawEnd);
        // Each gulp moves quickly, then holds until the next one.
        float step = k * GULPS;
        int i = (int) step;
        // Stretching each gulp's local progress by 1.9 lets smooth() saturate about halfway
        // through the gulp, so the bead holds still for the rest. For example, k = 0.5 gives step
        // 1.5, i = 1, smooth(0.95) ≈ 0.993, and descent ≈ 0.664.
        return Math.min(1f, (i + smooth((step - i) * 1.9f)) / GULPS);
    }

    /** The tick gulp {@code i} lands on. */
    private int gulpTick(int i) {
        // Gulp 0 lands on drawEnd itself, so it fires on the same tick the lift ends. The
        // remaining gulps are spread evenly, and the last lands one gulp before bulgeEnd.
        return drawEnd + Math.round((bulgeEnd - drawEnd) * i / (float) GULPS);
    }

    /** Where the bead is at time {@code t}. */
    private Vec3 orbAt(float t) {
        // Before drawEnd the bead rises belly to throat. Afterwards it goes back down throat to
        // belly, so both seats are where the path turns round.
        if (t <= drawEnd) return bellySeat().lerp(throatSeat(), lift(t));
        return throatSeat().lerp(bellySeat(), descent(t));
    }

    /** The bead's radius: 0.48 reach, shrinking away once the flood starts. */
    private float orbRadius(float t) {
        // The bead shrinks to nothing over the 10 ticks after the flood starts. lump() stops
        // drawing it once the radius falls to 0.02.
        float spend = t <= floodAt ? 0 : smooth((t - floodAt) / 10f);
        return (float) (reach() * 0.48 * (1f - spend));
    }

    /** 0 until the flood ends, then eases to 1 over 8 ticks. */
    private float spent(float t) {
        return t <= floodEnd ? 0 : smooth((t - floodEnd) / 8f);
    }

    /** Radius around the body used by the belts, motes and flood collars. */
    private double hideRadius(float t) {
        // The radius shrinks from 1.28 reach to 0.80 reach as the effect is spent. A fresh squeeze
        // adds up to 5 percent on top.
        return reach() * (0.80 + 0.48 * (1f - spent(t))) * (1.0 + 0.05 * squeeze);
    }

    private float frontUp(float t) {
        // The upper front covers 14 ticks while the lower one covers 9.8, so the lower front
        // reaches the feet first.
        return smooth((t - floodAt) / 14f);   // the upper front rises slower than the lower one falls
    }

    private float frontDown(float t) {
        return smooth((t - floodAt) / 9.8f);
    }

    private double frontTop(float t) {
        double seat = bellySeat().y;
        // The upper front stops 0.05 below the head, and the lower front stops 0.12 above the
        // feet.
        return seat + (head().y - 0.05 - seat) * frontUp(t);
    }

    private double frontLow(float t) {
        double seat = bellySeat().y;
        return seat - (seat - (feet().y + 0.12)) * frontDown(t);
    }

    /**
     * How green the body is at height {@code y}: ramps in behind the upper front above the belly
     * seat and behind the lower front below it.
     */
    private float greenAt(double y, float t) {
        if (t <= floodAt) return 0;
        double seat = bellySeat().y;
        double edge;
        if (y >= seat) {
            edge = frontTop(t) - y;
        } else {
            edge = y - frontLow(t);
        }
        // Green ramps over a band of 18 percent of the body height, but never less than 0.1
        // blocks. Heights the front has not yet reached give a negative edge, and smooth() clamps
        // that to 0.
        return smooth((float) (edge / Math.max(0.1, height() * 0.18)));
    }

    /** Where pip {@code i} of the counter sits, beside the body. */
    private Vec3 pipSeat(int i) {
        // Pip 1 sits at the middle height, with pips 0 and 2 placed 13 percent of the body height
        // below and above it.
        return center()
                .subtract(0, height() * 0.1, 0)
                .add(flank().scale(reach() * 1.18))
                .add(facing().scale(reach() * 0.22))
                .add(0, (i - 1) * height() * 0.13, 0);
    }

    // ── Simulation ──────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // The squeeze kick from a gulp decays by 18 percent per tick, so it is about 0.14 after 10
        // ticks.
        squeeze *= 0.82f;
        // greened is reset to 0 until the flood starts, then climbs 0.1 per tick. It reaches 1 ten
        // ticks into the flood.
        greened = age <= floodAt ? 0 : Math.min(1f, greened + 0.10f);

        if (age == 1) openLift();
        if (age <= drawEnd) lifting();

        for (int i = 0; i < GULPS; i++) {
            // The gulps are matched on exact ticks, so each one fires once. If two gulp ticks ever
            // coincide, only the first matching gulp index plays on that tick.
            if (age == gulpTick(i)) gulp(i);
        }

        // Brace while the gulps descend.
        if (age > drawEnd && age <= bulgeEnd) braceSelf(0.55f);

        // Every trigger here compares age for equality against a precomputed tick. Each one
        // therefore fires at most once, and it does not fire at all if that tick is never reached.
        if (age == floodAt) openFlood();
        if (age > floodAt && age <= floodEnd) flooding();
        if (age == floodAt + 6) crest();
        if (age == floodEnd) letGo();

        if (age == pipOutAt) pipOut();
    }

    private void openLift() {
        Vec3 at = bellySeat();
        sound(at, SoundEvents.PLAYER_BREATH, 0.40f, 1.10f);
        sound(at, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.30f, 1.25f);
        sound(at, SoundEvents.SLIME_SQUISH, 0.30f, 1.10f);
    }

    private void lifting() {
        gatherSelf(0.35f + 0.45f * lift(age));
        Vec3 at = orbAt(age);
        // Motes rise off the bead as it is drawn up.
        for (int i = 0; i < 2; i++) {
            mote(at.add(jitter(reach() * 0.22)),
                    new Vec3(0, 0.035 + rnd.nextDouble() * 0.02, 0).add(jitter(0.012)),
                    12 + rnd.nextInt(5), 0.045f, AMBER, WHITE, -0.001f, 0.96f);
        }
        // The blip pitch climbs with the lift, from 0.9 to 1.7.
        if (age % 3 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 0.9f + lift(age) * 0.8f);
    }

    private void gulp(int i) {
        squeeze = 1f;
        braceSelf(0.90f);
        Vec3 at = orbAt(age);
        sound(at, SoundEvents.HONEY_DRINK, 0.80f, GULP_PITCH[i]);
        sound(at, SoundEvents.SLIME_SQUISH, 0.50f, GULP_PITCH[i] * 0.82f);
        sound(at, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.35f, GULP_PITCH[i] * 0.95f);
        // Only the last gulp shakes nearby cameras.
        if (i == GULPS - 1) traumaNear(0.10f, 14);
        // A ring of motes sprays out around the body at the bead's height.
        for (int k = 0; k < 10; k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(new Vec3(center().x, at.y, center().z).add(out.scale(hideRadius(age) * 1.05)),
                    out.scale(0.03 + rnd.nextDouble() * 0.03).subtract(0, 0.02, 0),
                    10 + rnd.nextInt(5), 0.045f, HIDE, AMBER, 0.003f, 0.93f);
        }
    }

    private void openFlood() {
        Vec3 at = bellySeat();
        swaySelf(2, 14f);
        sound(at, SoundEvents.BONE_MEAL_USE, 0.75f, 1.0f);
        sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.50f, 1.35f);
        sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.40f, 1.50f);
        traumaNear(0.12f, 18);
        // Burst of green and pale motes from the belly.
        for (int i = 0; i < 24; i++) {
            // Shifting the vertical by 0.35 instead of 0.5 biases the burst upward.
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, (rnd.nextDouble() - 0.35) * 0.9, rnd.nextDouble() - 0.5).normalize();
            mote(at.add(out.scale(reach() * 0.30)),
                    out.scale(0.08 + rnd.nextDouble() * 0.09),
                    16 + rnd.nextInt(10), 0.05f,
                    rnd.nextBoolean() ? GREEN : PALE, WHITE, -0.002f, 0.96f);
        }
    }

    private void crest() {
        Vec3 at = throatSeat();
        sound(at, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.35f, 1.25f);
        sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.28f, 1.45f);
    }

    private void flooding() {
        gatherSelf(0.30f);

        if (age % 4 == 0) {
            // Pitch climbs as the flood spreads.
            sound(center(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.14f, 1.0f + greened * 0.7f);
        }

        // Motes drifting up out of the belly.
        for (int i = 0; i < 2; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.8, rnd.nextDouble() - 0.5).normalize();
            mote(bellySeat().add(out.scale(reach() * (0.40 + rnd.nextDouble() * 0.9))),
                    out.scale(0.04).add(0, 0.03, 0), 14 + rnd.nextInt(8), 0.045f, PALE, GREEN, -0.002f, 0.97f);
        }
    }

    private void letGo() {
        Vec3 f = feet();
        sound(f, SoundEvents.WOOL_PLACE, 0.30f, 0.75f);
        sound(center(), SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.30f, 0.65f);
        // Motes shed downward from a ring at the lower belt.
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // The ring sits at the height of the lower belt, 0.36 of the body height, and is drawn
            // just outside the belt radius.
            mote(new Vec3(center().x, feet().y + height() * 0.36, center().z).add(out.scale(hideRadius(age) * 1.02)),
                    out.scale(0.02).subtract(0, 0.04 + rnd.nextDouble() * 0.03, 0),
                    16 + rnd.nextInt(8), 0.045f, GREEN, PALE, 0.004f, 0.95f);
        }
    }

    private void pipOut() {
        // pipLit only ever goes from true to false. Once it is false, counter() shrinks the gem
        // over the 5 ticks after pipOutAt.
        pipLit = false;
        sound(pipSeat(0), SoundEvents.NOTE_BLOCK_BIT.value(), 0.25f, 0.90f);
        sound(pipSeat(0), SoundEvents.WOOL_HIT, 0.18f, 0.80f);
    }

    // ── Render ──────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The draw order matters, because later layers are drawn over earlier ones.
        track(buffer, cam, camLeft, camUp, t);
        hideBelts(buffer, cam, t);
        peristalsis(buffer, cam, camLeft, camUp, t);
        lump(buffer, cam, camLeft, camUp, t);
        floodFront(buffer, cam, t);
        counter(buffer, cam, camLeft, camUp, t);
    }

    /** The bead's path from belly to throat, drawn as an amber ribbon that fades after the lift. */
    private void track(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The path is drawn while the bead rises and then fades out over the 5 ticks that follow.
        if (t > drawEnd + 5) return;
        float live = t <= drawEnd ? 1f : Math.max(0f, 1f - (t - drawEnd) / 5f);
        if (live <= 0.02f) return;
        float k = Math.min(1f, lift(t));
        Vec3[] path = new Vec3[TRACK_POINTS];
        Vec3 from = bellySeat();
        Vec3 to = throatSeat();
        for (int p = 0; p < TRACK_POINTS; p++) {
            // Only the part of the path the bead has already covered is drawn. This prefix grows
            // with lift(t).
            double s = p / (double) (TRACK_POINTS - 1) * k;
            Vec3 base = from.lerp(to, s);
            // Bow the path forward, away from the body.
            path[p] = base.add(
                    facing().scale(Math.sin(s * Math.PI) * reach() * 0.10));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path,
                0.05f, (float) (reach() * 0.18),
                AMBER_DEEP, AMBER, 0.10f * live * fade, 0.45f * live * fade);
    }

    /** The belts: bands around the torso that turn green as the flood reaches them. */
    private void hideBelts(VertexConsumer buffer, Vec3 cam, float t) {
        float loose = spent(t);
        float a = (0.30f + 0.70f * (1f - loose)) * fade;
        float r = (float) hideRadius(t);
        for (int b = 0; b < BELTS; b++) {
            // The belts sag by up to 7 percent of the body height as the effect is spent.
            double y = feet().y + height() * BELT_HEIGHT[b] - loose * height() * 0.07;
            float g = greenAt(y, t);
            int base = FxGeometry.lerpColor(HIDE, GREEN, g);
            int hi = FxGeometry.lerpColor(AMBER, PALE, g);
            // The lower belt widens downward as the effect is spent.
            float low = b == 0 ? -0.16f - 0.10f * loose : -0.16f;
            float hiBand = b == 0 ? 0.16f - 0.06f * loose : 0.16f;
            FxGeometry.sphereBand(buffer, cam, new Vec3(center().x, y, center().z), UP,
                    r, low, hiBand, 2, 20, base, hi,
                    0.30f * a, 0.48f * a);
        }
    }

    /** The swallow bulge around the body at the bead's height, with flat rings above and below. */
    private void peristalsis(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The bulge only exists while the gulps descend, and fades out over the 4 ticks after
        // bulgeEnd.
        if (t <= drawEnd || t > bulgeEnd + 4) return;
        float live = t <= bulgeEnd ? 1f : Math.max(0f, 1f - (t - bulgeEnd) / 4f);
        Vec3 at = orbAt(t);
        double r = hideRadius(t);
        // A fresh squeeze swells the bulge from 1.08 to 1.42 times the hide radius.
        float bulgeR = (float) (r * (1.08 + 0.34 * squeeze));

        Vec3 axis = new Vec3(center().x, at.y, center().z);
        FxGeometry.sphereBand(buffer, cam, axis, UP,
                bulgeR, -0.26f, 0.26f, 3, 22,
                AMBER_DEEP, AMBER, 0.42f * live * fade, 0.70f * live * fade);

        // A camera-facing flash ring that follows the squeeze.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, axis,
                bulgeR * 1.06f, 0.05f, WHITE, 0.30f * live * squeeze * fade, 26);

        // Rings just above and below the bulge, skipped where they would leave the body.
        for (int s = -1; s <= 1; s += 2) {
            double y = at.y + s * height() * 0.11;
            // A ring is skipped if it would fall within 0.10 of the feet or 0.02 of the head.
            if (y <= feet().y + 0.10 || y >= head().y - 0.02) continue;
            FxGeometry.ring(buffer, cam, center().x, y, center().z,
                    (float) (r * 0.88), 0.09f, HIDE, 0.28f * live * fade, 24);
        }
    }

    /** The bead itself: an amber ball that turns green in the flood. */
    private void lump(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float rad = orbRadius(t);
        if (rad <= 0.02f) return;
        Vec3 at = orbAt(t);
        Vec3 fwd = facing();
        float g = greenAt(at.y, t);
        int core = FxGeometry.lerpColor(AMBER, GREEN, g);
        int skin = FxGeometry.lerpColor(WHITE, PALE, g);

        // Rim.
        FxGeometry.sphereBand(buffer, cam, at, UP,
                rad, -HALF_PI, HALF_PI, 4, 14,
                AMBER_DEEP, core, 0.28f * fade, 0.40f * fade);

        // Front cap, facing forward.
        FxGeometry.sphereBand(buffer, cam, at, fwd,
                rad * 1.05f, 0.12f, HALF_PI, 3, 14,
                core, skin, 0.55f * fade, 0.78f * fade);

        // Soft glow around the bead.
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                rad * 1.8f, core, AMBER_DEEP, 0.16f * fade, 12);
    }

    /**
     * This is float pi/2. It is used for full-height sphere bands and caps.
     */
    private static final float HALF_PI = 1.5707964f;

    /** Two green collars marking the upper and lower flood fronts, fading as they travel. */
    private void floodFront(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < floodAt) return;
        float r = (float) (hideRadius(t) * 1.10);
        float up = frontUp(t);
        float down = frontDown(t);
        // Each collar fades as its front travels. The alpha drops to 0 as the front's progress
        // reaches 1.
        collar(buffer, cam, frontTop(t), r, 0.55f * (1f - up * up) * fade);
        collar(buffer, cam, frontLow(t), r, 0.55f * (1f - down * down) * fade);
    }

    /** One flood level, as a band around the body. */
    private void collar(VertexConsumer buffer, Vec3 cam, double y, float r, float a) {
        // Near-invisible collars are skipped.
        if (a <= 0.02f) return;
        FxGeometry.sphereBand(buffer, cam, new Vec3(center().x, y, center().z), UP,
                r, -0.20f, 0.20f, 2, 22, GREEN, PALE, a, a * 0.75f);
    }

    /** The counter: three sockets beside the body; the first holds a lit gem until pipOutAt. */
    private void counter(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float socket = (float) (reach() * 0.16);
        // The gem shrinks away over 5 ticks after it goes out.
        float out = pipLit ? 1f : Math.max(0f, 1f - (t - pipOutAt) / 5f);
        for (int i = 0; i < PIPS; i++) {
            Vec3 at = pipSeat(i);
            // Only the first socket ever holds the gem. The other two always draw as unlit
            // sockets.
            boolean lit = i == 0 && pipLit;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, socket, 0.035f,
                    lit ? PIP : PIP_SOCKET, (lit ? 0.70f : 0.28f) * fade, 14);
            if (i == 0 && out > 0.02f) {
                FxGeometry.sphereBand(buffer, cam, at, UP,
                        socket * 0.58f * out, -HALF_PI, HALF_PI, 2, 10,
                        PIP, WHITE, 0.65f * out * fade, 0.85f * out * fade);
            }
        }
    }
}
