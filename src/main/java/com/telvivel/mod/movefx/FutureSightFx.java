package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Future Sight FX.
 *
 * <ol>
 *   <li><b>Vision.</b> Twin starbursts at the caster's eyes and a dial ahead of
 *       the caster that spins up, its hands speeding and a bell chiming once
 *       per revolution of the fast hand, while motes funnel into it.</li>
 *   <li><b>The lance.</b> The dial fades as a silver lance forms at the
 *       caster, then flies along the aim.</li>
 *   <li><b>The tear.</b> Part-way to the target the lance vanishes into a
 *       throat that opens and closes on the flight line.</li>
 *   <li><b>The mark.</b> An hourglass over the target's head, turning slowly
 *       while its bottom bulb fills for the rest of the cast.</li>
 * </ol>
 */
final class FutureSightFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFF2ECFF;
    private static final int GHOST = 0xFFC9B6E8;
    private static final int DEEP = 0xFF9A83C8;

    /** Nominal beats for a {@link #NOMINAL_TICKS}-tick cast; scaled to the actual duration. */
    private static final int NOMINAL_TICKS = 50, VISION_END_N = 16, SEND_END_N = 34;
    /** The hourglass tell starts once the strike has landed. */
    private static final int MARK_N = 34;
    /** Ticks it takes the lance to form. */
    private static final int FORM_TICKS = 5;
    /** The lance vanishes this fraction of the way to the target. */
    private static final double VANISH_FRACTION = 0.62;
    /** Lance length in bodies — short and needle-sharp. */
    private static final double LANCE_BODIES = 2.2;
    private static final float SHAFT_RADIUS = 0.30f;
    /** The ghost trail: a few moonlit fins. */
    private static final int FIN_COUNT = 3, FIN_POINTS = 6;
    private static final double FIN_SPREAD = 0.5;
    /** The tear where the lance vanishes: depth, and mouth size in bodies. */
    private static final double THROAT_DEPTH = 0.9;
    private static final float THROAT_BODIES = 1.1f;
    private static final int DIAL_SIDES = 12, TICK_TEETH = 12;
    private static final double DIAL_AHEAD = 1.15, DIAL_LIFT = 0.15;
    private static final double TOOTH_RAKE = 0.25;
    /** The mark floats over the target, just above the head. */
    private static final double MARK_CLEARANCE = 0.75;
    private static final float WAIST_RADIUS = 0.06f;
    private static final double GLASS_TALL = 1.3;
    private static final int GLASS_RIBS = 3;
    private static final double GLASS_SPIN = 0.04;
    /** Hand speed (rad/tick): slow first, fast by the end of the vision. */
    private static final double HAND_SLOW_RATE = 0.55, HAND_FAST_RATE = 1.45;
    private static final double HAND_RATIO = 1.0 / 12.0;
    /** Beats scaled to this cast's duration. */
    private final int visionEnd, sendEnd, markStart;

    private double fastHand, slowHand, handRate = HAND_SLOW_RATE;
    private int chimes;

    // ---- geometry, refreshed each tick from the target ----
    private float bodyH = 1.6f, dialRadius = 1.3f;
    private double lanceLength = 3.5;

    // ---- live state, written in onTick, read in renderCore ----
    private float dial, eyes, lanceForm;
    private double travel, vanishDist, lanceSpeed;
    private Vec3 shotFrom = Vec3.ZERO, shotDir = new Vec3(1, 0, 0), tearAt = Vec3.ZERO;
    private float tear;
    private float mark;
    private double glassTurn;
    private float pour; // hourglass fill, 0→1
    private boolean thrown, gone, set;

    FutureSightFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        visionEnd = beat(VISION_END_N);
        // The lance needs FORM_TICKS to form plus at least a few ticks of flight, so on short
        // casts the send beat is pushed past the nominal value; e.g. a 20-tick cast gives
        // visionEnd 6 and beat(34) = 14, and the floor raises it to 15.
        sendEnd = Math.max(visionEnd + FORM_TICKS + 4, beat(SEND_END_N));
        // The mark must not start before the lance has formed, even when scaling squeezes the
        // beats together.
        markStart = Math.max(visionEnd + FORM_TICKS + 2, beat(MARK_N));
    }

    private int beat(int nominal) {
        // Rounds to the nearest tick and never returns 0, so visionEnd is safe as a divisor in
        // onTick; e.g. VISION_END_N 16 on a 100-tick cast gives 32, and on a 2-tick cast gives 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private Vec3 facing() {
        Vec3 horiz = new Vec3(dir.x, 0, dir.z);
        // A straight up or down aim has no horizontal part, so the dial falls back to +X rather
        // than normalizing a zero vector.
        return horiz.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : horiz.normalize();
    }

    private Vec3 dialAt() {
        return source.add(facing().scale(DIAL_AHEAD)).add(0, DIAL_LIFT, 0);
    }

    private Vec3 markAt() {
        return new Vec3(targetCenter.x, targetBox.maxY + MARK_CLEARANCE, targetCenter.z);
    }

    private float markCone() { return Math.max(0.5f, bodyH * 0.35f); }

    /** Point along the (frozen) lance line. */
    private Vec3 lanceAt(double s) { return shotFrom.add(shotDir.scale(s)); }

    /** Perpendicular to the lance direction. */
    private Vec3 shotSide(double angle) {
        // Crossing with a reference nearly parallel to the shot gives a tiny vector, so a
        // near-vertical shot uses X as the reference instead of Y.
        Vec3 ref = Math.abs(shotDir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 a = shotDir.cross(ref);
        a = a.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : a.normalize();
        Vec3 b = shotDir.cross(a);
        b = b.lengthSqr() < 1.0e-9 ? new Vec3(0, 0, 1) : b.normalize();
        return a.scale(Math.cos(angle)).add(b.scale(Math.sin(angle)));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    @Override
    protected void onTick() {
        bodyH = (float) Math.max(1.2, targetBox.getYsize());
        dialRadius = Math.max(1.3f, bodyH * 0.9f);
        lanceLength = LANCE_BODIES * bodyH;
        // While not thrown the line tracks the live aim; after the throw shotFrom and shotDir stay
        // fixed so the lance, tear and fins share one line.
        if (!thrown) { shotFrom = source; shotDir = dir; } // the flight line freezes once thrown

        if (age == 1) {
            // Once, at the opening.
            channelSelf(sendEnd + 4.0f);
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.75f, 1.45f);
            sound(source, SoundEvents.BEACON_AMBIENT, 0.34f, 1.6f);
            sound(source, SoundEvents.BEACON_POWER_SELECT, 0.4f, 1.7f);
        }

        if (age <= visionEnd) {
            // Reaches exactly 1 on the last vision tick because age never exceeds visionEnd in
            // this branch.
            float p = (float) age / visionEnd; // 0→1 across the vision
            // The dial opens almost immediately — the spin IS the charge bar.
            dial = clamp01(p * 1.25f);
            eyes = Math.min(1f, eyes + 0.16f);
            gatherSelf(0.25f + 0.55f * p);

            // The hands start slow and speed up.
            handRate = HAND_SLOW_RATE + (HAND_FAST_RATE - HAND_SLOW_RATE) * p;
            fastHand += handRate;
            // The slow hand turns at one twelfth of the fast hand, as on a clock face.
            slowHand += handRate * HAND_RATIO;

            // One bell per full revolution of the fast hand, climbing in pitch.
            int swept = (int) (fastHand / (Math.PI * 2));
            if (swept > chimes) {
                chimes = swept;
                // Pitch climbs 0.12 per chime and stops at 2.0, reached on the seventh chime.
                sound(dialAt(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.42f, Math.min(2f, 1.2f + chimes * 0.12f));
            }

            // Stardust funnels in toward the dial.
            Vec3 dc = dialAt();
            for (int i = 0; i < 2; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Motes spawn at 1.7 dial radii early and 1.1 radii by the end, so the funnel
                // tightens as the vision goes on.
                Vec3 at = dc.add(out.scale(dialRadius * (1.7 - p * 0.6))).add(0, (rnd.nextDouble() - 0.5) * 0.3, 0);
                mote(at, out.scale(-0.09).add(0, 0.004, 0), 9, 0.045f, PALE, GHOST, 0f, 0.95f);
            }
            if (age % 3 == 0) {
                sound(dc, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, 1.1f + p * 0.8f);
            }
            return;
        }

        // ---- everything past the vision ----
        dial *= 0.86f;
        eyes *= 0.93f;
        // The hands keep coasting on the decaying rate, so renderCore's interpolation still
        // matches the state.
        handRate *= 0.86;
        fastHand += handRate;
        slowHand += handRate * HAND_RATIO;

        if (age <= sendEnd) {
            int s = age - visionEnd;
            if (s <= FORM_TICKS) {
                // The lance forms — pure silver.
                lanceForm = s / (float) FORM_TICKS;
                gatherSelf(0.6f + lanceForm * 0.4f);
                if (s == 1) {
                    sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 1.7f);
                    sound(source, SoundEvents.GLASS_PLACE, 0.45f, 1.9f);
                }
                // Motes converge onto the forming lance.
                for (int i = 0; i < 3; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    mote(source.add(out.scale(0.8 - lanceForm * 0.55)).add(dir.scale(rnd.nextDouble() * lanceLength * 0.5)),
                            out.scale(-0.07), 7, 0.04f, PALE, WHITE, 0f, 0.94f);
                }
                // Returns so the lance cannot be thrown or travel until it has fully formed.
                return;
            }
            if (!thrown) { // released once
                thrown = true;
                lanceForm = 1;
                shotFrom = source;
                shotDir = dir;
                // The vanish point is a fixed fraction of the surface distance, with a 1.6 floor
                // so a close target still shows some flight.
                vanishDist = Math.max(1.6, surfaceDist * VANISH_FRACTION);
                // Speed is set so the lance's tail clears the vanish point by sendEnd; e.g.
                // vanishDist 5, lanceLength 3.5 and 10 flight ticks give 0.85 per tick. The
                // divisor never drops below 4.
                lanceSpeed = (vanishDist + lanceLength) / Math.max(4, sendEnd - visionEnd - FORM_TICKS);
                thrustSelf(0);
                // The cut: a needle through future-glass.
                sound(source, SoundEvents.BREEZE_SHOOT, 0.8f, 1.55f);
                sound(source, SoundEvents.ENDER_EYE_DEATH, 0.55f, 1.6f);
                sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.9f);
            }
            travel += lanceSpeed;

            // The lance vanishes part-way to the target.
            if (!gone && travel >= vanishDist) {
                gone = true;
                tear = 1;
                // The tear sits on the frozen line at vanishDist, where the lance head is clamped
                // in renderCore.
                tearAt = shotFrom.add(shotDir.scale(vanishDist));
                Vec3 tc = tearAt;
                sound(tc, SoundEvents.SOUL_ESCAPE.value(), 0.6f, 1.4f);
                sound(tc, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.45f, 0.6f);
                sound(tc, SoundEvents.BEACON_DEACTIVATE, 0.45f, 1.7f);
                traumaNear(0.16f, 26);
            }
            // Motes keep feeding the tear until the lance's tail has passed the vanish point.
            if (gone && travel - lanceLength < vanishDist) {
                // Motes drawn into the tear while the lance passes through it.
                for (int i = 0; i < 2; i++) {
                    Vec3 out = shotSide(rnd.nextDouble() * Math.PI * 2);
                    mote(tearAt.add(out.scale(0.25 + rnd.nextDouble() * 0.35)), out.scale(-0.1),
                            8, 0.05f, WHITE, PALE, 0f, 0.92f);
                }
            }
            // The tear only starts decaying on the tick after it opens, because tear is set to 1
            // above before this line.
            tear *= 0.88f;
            return;
        }

        // ---- the hourglass mark ----
        tear *= 0.86f;
        if (age >= markStart) {
            if (!set) {
                set = true;
                sound(markAt(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 0.85f);
                sound(markAt(), SoundEvents.BEACON_ACTIVATE, 0.4f, 1.35f);
                sound(markAt(), SoundEvents.ALLAY_ITEM_GIVEN, 0.45f, 0.7f);
                traumaNear(0.1f, 20);
            }
            mark = Math.min(1, mark + 0.14f);
            glassTurn += GLASS_SPIN;
            // The fill rises over the rest of the cast.
            pour = clamp01(pour + 1f / Math.max(6, duration - markStart));
            if (age % 5 == 0) {
                Vec3 gm = markAt();
                double ang = rnd.nextDouble() * Math.PI * 2;
                double rr = markCone();
                mote(gm.add(Math.cos(ang) * rr, -0.05, Math.sin(ang) * rr), new Vec3(0, -0.02, 0), 18, 0.04f, GHOST, PALE, 0.002f, 0.97f);
            }
            if (age % 7 == 0) {
                sound(markAt(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.24f, 0.72f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        // Twin starbursts in the gaze.
        if (eyes > 0.04f) {
            Vec3 side = aroundAim(0);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 ep = source.add(side.scale(0.17 * s)).add(0, 0.08, 0);
                FxGeometry.starBurst(buf, cam, camLeft, camUp, ep.x, ep.y, ep.z,
                        0.22f * eyes, 0.05f, 4, PALE, WHITE, 0.75f * eyes * fade, partial * 0.3f);
            }
        }

        if (dial > 0.03f) {
            Vec3 dc = dialAt();
            // State advances once per tick, so stepping back by age and forward by partial at the
            // current rate interpolates the hand angle between ticks.
            double fastA = fastHand + (partial - age) * handRate;
            double slowA = slowHand + (partial - age) * handRate * HAND_RATIO;
            raceDial(buf, cam, dc, dialRadius * dial, fastA, slowA, 0.7f * dial * fade);
            // Faint face under the dial.
            FxGeometry.disc(buf, cam, dc, new Vec3(0, 1, 0), dialRadius * 0.94f * dial,
                    18, GHOST, PALE, 0.1f * dial * fade, 0f);
        }

        if (lanceForm > 0.03f && !dying) {
            // The head is clamped at vanishDist so the lance appears to enter the tear rather than
            // pass it.
            double head = thrown ? Math.min(travel + (partial - age) * lanceSpeed, vanishDist)
                    : lanceLength * lanceForm;
            double tail = thrown ? Math.max(0, travel + (partial - age) * lanceSpeed - lanceLength) : 0;
            // Once the tail is within 0.02 of the vanish point the lance is wholly inside the tear
            // and is not drawn.
            if (!thrown || tail < vanishDist - 0.02) {
                // The lance dissolves as it nears the vanish point.
                float solid = thrown ? clamp01((float) ((travel - vanishDist * 0.55) / (vanishDist * 0.45))) : 0;
                float w = (1f - solid) * lanceForm;
                // Keeps the shaft at least 0.15 long so the geometry does not degenerate when head
                // and tail meet.
                double hd = Math.max(tail + 0.15, head);
                // The shaft: an outer sheath and a bright core.
                Vec3 bb = lanceAt(tail), tt = lanceAt(hd);
                float sr = SHAFT_RADIUS * lanceForm;
                FxGeometry.cylinder(buf, cam, bb, tt, sr, 0f, 10, DEEP, PALE, 0.34f * lanceForm * fade, 0.42f * w * fade);
                FxGeometry.cylinder(buf, cam, bb, tt, sr * 0.45f, 0f, 8, PALE, WHITE, 0.7f * lanceForm * fade, 0.9f * w * fade);

                // Winding fins of light along the lance.
                for (int f = 0; f < FIN_COUNT; f++) {
                    Vec3[] pts = new Vec3[FIN_POINTS];
                    for (int i = 0; i < FIN_POINTS; i++) {
                        float u = i / (FIN_POINTS - 1f);
                        // The fins are evenly spaced around the lance and twist 2.4 radians from
                        // tail to head.
                        double ang = f * (Math.PI * 2 / FIN_COUNT) + u * 2.4 + partial * 0.1;
                        pts[i] = lanceAt(tail + (hd - tail) * u).add(shotSide(ang).scale(FIN_SPREAD * (1 - u * 0.65) * lanceForm));
                    }
                    FxGeometry.ribbon(buf, cam, camLeft, camUp, pts,
                            0.12f * (1f - solid), 0.02f, GHOST, WHITE, 0.45f * w * fade, 0.72f * w * fade);
                }
                // The point: hot white.
                FxGeometry.shard(buf, cam, tt.subtract(shotDir.scale(0.55)), tt.add(shotDir.scale(0.4)),
                        0.16f * (1f - solid), PALE, WHITE, 0.8f * w * fade);
            }
        }

        if (tear > 0.04f) { // the tear: a throat where the lance vanished
            float rr = THROAT_BODIES * bodyH;
            Vec3 back = tearAt.subtract(shotDir.scale(THROAT_DEPTH));
            FxGeometry.cylinder(buf, cam, back, tearAt, rr * tear, 0.02f, 16, PALE, WHITE, 0.5f * tear * fade, 0.9f * tear * fade);
            FxGeometry.cylinder(buf, cam, back, tearAt, rr * 0.6f * tear, 0.01f, 12, GHOST, PALE, 0.3f * tear * fade, 0.6f * tear * fade);
            // The ring widens from 1.1 to 2.2 mouths as the tear fades.
            MoveFxDraw.camRing(buf, cam, camLeft, camUp, tearAt, rr * (1.1f + 1.1f * (1f - tear)), 0.14f, PALE, 0.5f * tear * fade, 30);
        }

        if (mark > 0.03f) {
            // glassTurn advances GLASS_SPIN per tick, so the same partial-age offset interpolates
            // its spin.
            hourglass(buf, cam, markAt(), markCone() * mark, 0.55f * mark * fade, glassTurn + (partial - age) * GLASS_SPIN, pour);
        }
    }

    /**
     * The race dial: a ring of ticks around a face, with a long fast hand and a
     * short slow hand.
     */
    private void raceDial(VertexConsumer buf, Vec3 cam, Vec3 center, float r,
                          double a1, double a2, float alpha) {
        // Skips drawing when the dial is too small or faint to be seen.
        if (r < 0.05f || alpha < 0.02f) {
            return;
        }
        FxGeometry.glyph(buf, cam, center.x, center.y, center.z, r, DIAL_SIDES,
                r * 0.1f, a2 * 0.15, PALE, alpha, false);
        for (int i = 0; i < TICK_TEETH; i++) {
            // The tooth ring turns at 0.15 of the slow hand's angle, the same as the glyph face,
            // so the two stay aligned.
            double ta = a2 * 0.15 + i * (Math.PI * 2 / TICK_TEETH);
            // Every third tooth falls on the 12, 3, 6 and 9 positions of a twelve-tooth ring.
            boolean gold = i % 3 == 0; // quarter ticks are heavier
            double tr = r * (gold ? 0.68 : 0.81);
            Vec3 o = center.add(Math.cos(ta) * r * 0.96, 0, Math.sin(ta) * r * 0.96);
            // Each tooth leans by TOOTH_RAKE radians toward the hand direction.
            Vec3 t = center.add(Math.cos(ta + TOOTH_RAKE) * tr, 0, Math.sin(ta + TOOTH_RAKE) * tr);
            FxGeometry.shard(buf, cam, o, t, r * (gold ? 0.055f : 0.03f), PALE, WHITE,
                    alpha * (gold ? 0.9f : 0.55f));
        }
        // Hands: the fast hand long and lean, the slow hand heavy and short.
        Vec3 sec = center.add(Math.cos(a1) * r * 0.84, 0, Math.sin(a1) * r * 0.84);
        Vec3 min = center.add(Math.cos(a2) * r * 0.52, 0, Math.sin(a2) * r * 0.52);
        FxGeometry.cylinder(buf, cam, center, sec, r * 0.045f, r * 0.012f, 5, WHITE, PALE, alpha, alpha * 0.85f);
        FxGeometry.cylinder(buf, cam, center, min, r * 0.07f, r * 0.022f, 5, WHITE, PALE, alpha, alpha * 0.85f);
        FxGeometry.sphereBand(buf, cam, center, new Vec3(0, 1, 0), r * 0.1f, -1.57f, 1.57f, 2, 8, WHITE, PALE, alpha, alpha);
    }

    /**
     * The hourglass tell: two cones meeting at a waist, with ribs turning
     * slowly. {@code pour} (0→1) grows the pile in the bottom bulb.
     */
    private void hourglass(VertexConsumer buf, Vec3 cam, Vec3 c, float r, float a, double a0, float pour) {
        if (r < 0.05f || a < 0.02f) {
            return;
        }
        // Each bulb's height is GLASS_TALL times the bulb radius, so the glass keeps its shape at
        // any scale.
        float wy = (float) (r * GLASS_TALL);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 top = c.add(0, wy, 0), bot = c.add(0, -wy, 0);
        // Bulbs: one tapered cone each, narrowing to the waist.
        FxGeometry.cylinder(buf, cam, top, c, r, 0.04f, 10, GHOST, PALE, 0.55f * a, 1f * a);
        FxGeometry.cylinder(buf, cam, bot, c, r, 0.04f, 10, GHOST, PALE, 0.55f * a, 1f * a);
        FxGeometry.sphereBand(buf, cam, c, up, WAIST_RADIUS, -1.57f, 1.57f, 2, 8, WHITE, PALE, a, a);
        // Ribs turn around the bulbs.
        for (int i = 0; i < GLASS_RIBS; i++) {
            double ang = a0 + i * (Math.PI * 2 / GLASS_RIBS);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            FxGeometry.shard(buf, cam, top.add(out.scale(r)), c.add(out.scale(0.05)), 0.035f, PALE, WHITE, 0.8f * a);
            FxGeometry.shard(buf, cam, bot.add(out.scale(r)), c.add(out.scale(0.05)), 0.035f, PALE, WHITE, 0.8f * a);
        }
        // The falling sand stream through the waist.
        FxGeometry.shard(buf, cam, c.add(0, wy * 0.55, 0), c.add(0, -wy * 0.2, 0), 0.03f, WHITE, PALE, a);
        // The pile in the bottom bulb, growing with the fill.
        FxGeometry.sphereBand(buf, cam, c.add(0, -wy * 0.7, 0), up,
                0.05f + 0.17f * pour, -1.57f, 1.57f, 3, 12, PALE, WHITE, 0.85f * a, 0.95f * a);
    }
}
