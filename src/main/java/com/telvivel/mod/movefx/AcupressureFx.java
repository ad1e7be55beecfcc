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

/**
 * The caster maps a line of points up the body and presses them one by one. The shell is re-read
 * every tick, so a point keeps its place on the body and the line to it bends to follow. After the
 * presses one point is chosen: a gold bead gathers there, the other points go dark, and a band
 * climbs the flank rekindling them before a gold ring spreads out on the ground.
 *
 * <p>The shell is {@link #posedUserBox()} when available, otherwise {@link #body()}.
 */
final class AcupressureFx extends AbstractSelfFx {

    // The meridian is cream + pale gold; the ready bead, the chosen point and the ground ring go
    // GOLD; everything un-chosen is a dim slate; the flank light is pale gold.
    private static final int WHITE      = 0xFFFFFFFF;
    private static final int CREAM      = 0xFFFFF8E4; // cream — the meridian, the found points
    private static final int PALE_GOLD  = 0xFFFFEFB4; // pale gold — the hand, the flank light
    private static final int GOLD       = 0xFFFFD866; // GOLD — the ready bead, chosen point, ground ring
    private static final int DORMANT    = 0xFF8B93A6; // a dim slate — un-chosen / darkened points

    /**
     * The beat at a nominal 46-tick Acupressure; presses, the choice and the surge are keyed as
     * fractions so it plays as one beat at any duration.
     */
    private static final int NOMINAL = 46;

    /**
     * Scales a beat from the nominal 46-tick timing to the actual duration, never below 1. At a
     * 23-tick duration beat(12) is round(6) = 6, and beat(1) is round(0.5) = 1.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private final int mapEnd;    // the meridian snaps in by here (relative beat)
    private final int pressGap;  // beats between successive presses
    private final int lastPress; // the beat the final press lands on
    private final int chooseAt;  // the ready bead gathers at the chosen point
    private final int surgeEnd;  // the band reaches the top of the flank by here
    private final int endAt;     // the ground ring has fully spread by here

    private record Ripple(int node, int born) {}

    /** Number of points on the body. */
    private static final int NODES = 10;

    /** One point on the caster's body. heightF is its level (0 low → 1 high); yaw fixes where it
     * sits around the body, so the point never slides as the caster moves or looks around. */
    private static final class Node {
        double yaw, heightF;
        int foundAt;        // beat the point lights (the hand feels it)
        int pressedAt = -1; // beat the hand presses it (-1 = not yet)
        int relitAt = -1;   // beat a darkened point wakes under the surge (-1 = stays dark)
        boolean chosen;     // the one true point
    }

    private final Node[] nodes = new Node[NODES];
    private final List<Ripple> ripples = new ArrayList<>();

    private static final double NODE_TURN = 2.3;   // points spiral around the body
    private static final double NODE_LOW = 0.18;   // the map climbs from near the feet…
    private static final double NODE_HIGH = 0.86;  // …up to the upper chest
    private static final double PROUD = 1.045;     // the map rides the flank, just outside the skin
    private static final double TAPER = 0.45;      // the map waists in toward the feet and head

    private final int chosen;    // index of the one true point, fixed at begin
    private float chooseFlash;   // 0..1 envelope of the choice flare
    private Vec3[] ringPts;      // the surge ring on the ground, rebuilt each tick while it spreads
    private boolean set;         // the ground ring + casting cue have fired
    private float memoT = Float.NaN;       // body memo.
    private net.minecraft.world.phys.AABB memoShell; // the caster's (posed) shell at the memoised time

    AcupressureFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.mapEnd = Math.max(4, beat(12));
        this.pressGap = Math.max(1, beat(2));
        // The ten presses land pressGap apart starting at mapEnd, so the last one falls nine gaps
        // later. At 46 ticks that is 12 + 9 × 2 = 30.
        this.lastPress = mapEnd + (NODES - 1) * pressGap;
        // Each later mark is floored against the previous one, so the order holds even when a
        // short duration squeezes the beats together. At 46 ticks the marks come out as chooseAt
        // 34, surgeEnd 42 and endAt 45. On very short durations the floors can push endAt past
        // duration - 1.
        this.chooseAt = Math.max(lastPress + 2, beat(34));
        this.surgeEnd = Math.max(chooseAt + 5, beat(42));
        this.endAt = Math.max(surgeEnd + 2, Math.min(duration - 1, beat(46)));
        this.chosen = rnd.nextInt(NODES);
        for (int i = 0; i < NODES; i++) {
            Node n = new Node();
            double k = i / (double) (NODES - 1);
            // The bearings step 2.3 radians per point, with a small random offset drawn from the
            // effect's own rnd, so the points wind round the body rather than lining up.
            n.yaw = i * NODE_TURN + rnd.nextDouble() * 0.18;        // quasi-random bearing, seeded
            n.heightF = NODE_LOW + (NODE_HIGH - NODE_LOW) * k;      // climbing the body
            // Spreads the lighting beats from 1 for the lowest point to mapEnd - 1 for the top
            // one, so every point is found before the first press lands at mapEnd.
            n.foundAt = 1 + (int) Math.round(k * Math.max(1, mapEnd - 2));
            n.chosen = i == chosen;
            nodes[i] = n;
        }
    }

    private static float clamp01(float v) { return v < 0 ? 0 : Math.min(1, v); }

    /** 0→1 smoothstep eased at both ends. */
    private static float ease(float k) { float e = clamp01(k); return e * e * (3 - 2 * e); }

    private void frameAt(float t) {
        // memoT starts as NaN, and NaN never equals anything, so the first call always reads the
        // shell. The null check covers the case where frameAt was never run for this instant.
        if (t == memoT && memoShell != null) return;
        memoT = t;
        // Read the caster's posed body, live. Captured once and reused for every point / ring /
        // band this instant so all strokes stay coherent as the animation moves.
        net.minecraft.world.phys.AABB posed = posedUserBox();
        // Falls back to the plain body box when no posed box is available, so memoShell is never
        // left null after this call.
        memoShell = posed != null ? posed : body();
    }

    /** The posed shell at the currently memoised instant. */
    private net.minecraft.world.phys.AABB shell() { if (memoShell == null) frameAt(age); return memoShell; }

    /** The body's largest extent — the scale the whole map builds on. */
    private double reach() {
        net.minecraft.world.phys.AABB b = shell();
        // The 0.10 floor keeps the dot radius and ring sizes from collapsing to zero on a
        // degenerate box.
        return Math.max(0.10, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Horizontal flank distance a map point sits out from the axis at height u. */
    private double flank(double u) {
        net.minecraft.world.phys.AABB b = shell();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5;  // the body's half-span
        // The taper is 0.55 at the feet and head (u = 0 or 1) and reaches 1.0 at mid-body (u =
        // 0.5). Scaled by PROUD, this puts the map slightly outside the widest half-span.
        double taper = 0.55 + TAPER * Math.sin(Math.PI * clamp01((float) u));
        // The 0.1 floor keeps the points off the axis even when the box has no width.
        return Math.max(0.1, wide * taper * PROUD);
    }

    /** Unit facing of a point, from its fixed yaw. */
    private Vec3 nodeOut(Node n) { return new Vec3(Math.cos(n.yaw), 0, Math.sin(n.yaw)); }

    /** Where this point sits — climbing the body, out along the flank. */
    private Vec3 nodeAt(Node n) {
        net.minecraft.world.phys.AABB b = shell();
        Vec3 out = nodeOut(n);
        double y = b.minY + b.getYsize() * n.heightF;
        return new Vec3(b.getCenter().x, y, b.getCenter().z).add(out.scale(flank(n.heightF)));
    }

    /** The dot radius — small next to the body. */
    private float nodeRadius() { return (float) (reach() * 0.085) * scale; }

    /** How "found" a point is at t: snaps in fast over a few beats after it lights. */
    private float found(Node n, float t) { return ease((t - n.foundAt) / 3f); }

    /** How "pressed" it reads: it darkens out and compresses as the hand lands. */
    private float shut(Node n, float t) {
        if (n.pressedAt < 0) return 0f;
        // A point that has never been pressed stays fully open; once pressed it closes over 2.5
        // beats.
        return ease((t - n.pressedAt) / 2.5f);
    }

    /** The gold the ki gathers at a point the hand has just pressed or the surge has rekindled. */
    private float bead(Node n, float t) {
        float press = n.pressedAt < 0 ? 0f : 1f - clamp01((t - n.pressedAt) / 8.0f);
        float relit = n.relitAt < 0 ? 0f : 1f - clamp01((t - n.relitAt) / 12.0f);
        // The press glow fades over 8 beats and the rekindle glow over 12. The stronger of the two
        // wins, so a point relit soon after its press never dims early.
        return Math.max(press, relit);
    }

    /** A point is dark — un-chosen and not yet rekindled by the surge. */
    private boolean dark(Node n, float t) { return t >= chooseAt && !n.chosen && (n.relitAt < 0 || t < n.relitAt); }

    /** How far the surge rises, as a body fraction (past the head-top). */
    private static final double BAND_OVER = 1.18;
    /** Spacing, in body height, of the band's trailing rings (halved per ring). */
    private static final double BAND_SPAN = 0.14;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** The surge band's height (body fraction) now, or -1 before it starts. */
    private double bandU(float t) {
        if (t < chooseAt) return -1;
        // This rises to BAND_OVER, which is 1.18, so the band climbs past the head-top before
        // drawBand fades it out. The max(1, …) avoids a divide by zero when surgeEnd equals
        // chooseAt.
        return BAND_OVER * ease((t - chooseAt) / Math.max(1, surgeEnd - chooseAt));
    }

    // ---- tick ---------------------------------------------------------------

    @Override protected void onTick() {
        // Refreshes the shell memo for this tick before any point positions are read below.
        frameAt(age);

        if (age == 1) {
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.42f, 1.45f);
            sound(center(), SoundEvents.WOOL_PLACE, 0.30f, 1.20f);   // the needle finding the spot
        }

        // The meridian maps itself, dust rising off each point as it lights.
        for (int i = 0; i < NODES; i++) {
            Node n = nodes[i];
            if (age == n.foundAt) {
                Vec3 at = nodeAt(n);
                sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.11f, 1.15f + i * 0.055f);
                for (int k = 0; k < 2; k++) {
                    mote(at.add(jitter(nodeRadius() * 0.6)), nodeOut(n).scale(0.012).add(0, 0.01, 0),
                            12 + rnd.nextInt(6), 0.035f * scale, CREAM, PALE_GOLD, 0.0006f, 0.95f);
                }
            }
        }

        // A fine tremor in the hand while we trace and press the meridian.
        if (age >= mapEnd && age <= lastPress + 3) braceSelf(0.30f);

        // Press the points, one by one.
        for (int i = 0; i < NODES; i++) {
            Node n = nodes[i];
            // The pressedAt check makes each press fire exactly once. Point i lands at mapEnd + i
            // × pressGap.
            if (n.pressedAt < 0 && age == mapEnd + i * pressGap) {
                n.pressedAt = age;
                Vec3 at = nodeAt(n);
                Vec3 out = nodeOut(n);
                sound(at, SoundEvents.WOOL_HIT, 0.46f, 0.92f + i * 0.030f);
                sound(at, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.20f, 1.05f + i * 0.072f);
                // Caps the live ripples at 12. Presses beyond the cap get no ripple.
                if (ripples.size() < 12) ripples.add(new Ripple(i, age));
                // A puff shoved sideways along the skin — the impact of the press.
                Vec3 tangent = new Vec3(-out.z, 0, out.x);
                for (int k = 0; k < 4; k++) {
                    // Alternates the sign so the four motes split to both sides of the press.
                    double swing = ((k % 2 == 0) ? 1 : -1) * (0.030 + rnd.nextDouble() * 0.028);
                    mote(at.add(jitter(nodeRadius() * 0.4)),
                            tangent.scale(swing).add(0, 0.018 + rnd.nextDouble() * 0.016, 0).add(out.scale(0.008)),
                            14 + rnd.nextInt(8), 0.042f * scale, WHITE, CREAM, 0.0012f, 0.94f);
                }
            }
        }

        // The choice — the ki gathers at the ONE true point.
        if (age == chooseAt) {
            chooseFlash = 1f;
            Node c = nodes[chosen];
            Vec3 at = nodeAt(c);
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.05f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.38f, 1.30f);
            traumaNear(0.06f, 20);
            Vec3 out = nodeOut(c);
            for (int k = 0; k < 16; k++) {
                mote(at.add(jitter(nodeRadius() * 0.8)),
                        out.scale(0.05 + rnd.nextDouble() * 0.06).add(jitter(0.035)).add(0, 0.03, 0),
                        18 + rnd.nextInt(10), 0.05f * scale, GOLD, WHITE, 0.0014f, 0.95f);
            }
        }

        // The surge climbs the flank; points behind it wake again.
        if (age > chooseAt && age <= surgeEnd) {
            double u = bandU(age);
            for (Node n : nodes) {
                // Relights every un-chosen point the band has passed, each only once. The chosen
                // point is excluded because it never goes dark.
                if (n.relitAt < 0 && !n.chosen && n.heightF <= u) {
                    n.relitAt = age;
                    sound(nodeAt(n), SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.45f + (float) n.heightF * 0.45f);
                }
            }
            // The band's leading motes trail light up the flank as it rises.
            net.minecraft.world.phys.AABB b = shell();
            // Clamped here because bandU runs past 1, and the motes should stay at the head-top
            // rather than float above the box.
            double y = b.minY + b.getYsize() * Math.min(1.0, u);
            for (int k = 0; k < 3; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(new Vec3(b.getCenter().x, y, b.getCenter().z).add(out.scale(flank(u))),
                        out.scale(0.018).add(0, 0.055 + rnd.nextDouble() * 0.03, 0),
                        16 + rnd.nextInt(8), 0.045f * scale, PALE_GOLD, WHITE, 0.0008f, 0.96f);
            }
        }

        // The cast set — a ring spreading out on the ground.
        if (age >= surgeEnd && age <= endAt) {
            Vec3 g = casterGround();
            // The ring grows from 0.55 × reach to 1.3 × reach between surgeEnd and endAt.
            double r = reach() * 0.55 + reach() * 0.75 * ease((age - surgeEnd) / (float) Math.max(1, endAt - surgeEnd));
            // There are 25 points for 24 segments; the last point repeats the first angle so the
            // ribbon closes.
            Vec3[] pts = new Vec3[25];
            for (int i = 0; i <= 24; i++) {
                double a = i / 24.0 * Math.PI * 2;
                pts[i] = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r).add(0, 0.04, 0);
            }
            ringPts = pts;
        }
        // The set flag makes the casting cue play once, even though this condition stays true for
        // the rest of the effect.
        if (age >= surgeEnd && !set) {
            set = true;
            sound(casterGround(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.50f, 1.55f);
            sound(center(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.40f, 0.95f);
        }

        // Drops a ripple after 10 beats, matching drawRipples, which stops drawing it once k
        // passes 1.
        ripples.removeIf(r -> age - r.born() > 10);
        // The flare decays by 0.84 per tick from 1, falling below the 0.03 draw cutoff after about
        // 20 ticks.
        chooseFlash *= 0.84f;
    }

    // ---- render -------------------------------------------------------------

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // One posed body for the whole frame — every point, ring and band reads the same instant.
        frameAt(t);
        drawMeridian(buffer, cam, camLeft, camUp, t);
        drawRipples(buffer, cam, t);
        drawNodes(buffer, cam, camLeft, camUp, t);
        drawBand(buffer, cam, t);
        drawGroundRing(buffer, cam, camLeft, camUp, t);
    }

    /** The meridian — a pale thread joining each found point to the next, up the body. */
    private void drawMeridian(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < NODES - 1; i++) {
            Node a = nodes[i], b = nodes[i + 1];
            // A thread shows only once both of its ends have been found.
            float on = Math.min(found(a, t), found(b, t));
            if (on <= 0.03f) continue;
            float alpha = 0.30f * on * fade;
            if (dark(a, t) && dark(b, t)) alpha *= 0.28f;          // thin out where both ends go dark
            int tone = (dark(a, t) && dark(b, t)) ? DORMANT : CREAM;
            Vec3 p0 = nodeAt(a), p1 = nodeAt(b);
            // Push each thread's midpoint out onto the flank, so the map sits off the skin rather
            // than sinking through it.
            Vec3 mid = p0.add(p1).scale(0.5);
            double midU = (a.heightF + b.heightF) * 0.5;
            Vec3 outward = new Vec3(mid.x - shell().getCenter().x, 0, mid.z - shell().getCenter().z);
            // Skips the push when the midpoint sits on the axis, because a zero-length vector
            // cannot be normalised.
            if (outward.lengthSqr() > 1.0e-6) mid = new Vec3(shell().getCenter().x, mid.y, shell().getCenter().z)
                    .add(outward.normalize().scale(flank(midU)));
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, mid, 0.030F * scale, tone, alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, mid, p1, 0.030F * scale, tone, alpha);
        }
    }

    /** The points — hollow rings that tighten when pressed, a gold bead at the press or rekindle,
     * and after the choice one point burns on while the rest go dim. */
    private void drawNodes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r0 = nodeRadius();
        for (Node n : nodes) {
            float on = found(n, t);
            if (on <= 0.03f) continue;
            Vec3 at = nodeAt(n);
            Vec3 out = nodeOut(n);
            float close = shut(n, t);                 // darken + tighten under the press
            float heat = bead(n, t);                  // bead strength after a press or rekindle
            boolean spent = dark(n, t);

            // The press-spot — a small hollow ring facing out along the flank normal (it tightens
            // and cools where the hand lands). Muted once the point is dark.
            float ringR = r0 * on * (1f - 0.72f * close);
            // Pressing shrinks the ring to 28% of its size and cuts its alpha to 55%.
            float ringA = (spent ? 0.16f : 0.46f) * on * (1f - 0.45f * close) * fade;
            int ringTone = spent ? DORMANT : (n.chosen && t >= chooseAt ? GOLD : CREAM);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, out, ringR, 0.026F * scale, ringTone, ringA, 12);

            // The ki gather — a spark only while the hand presses or a point kindles, and
            // steadily on the chosen point after the choice.
            if (heat > 0.02f || (n.chosen && t >= chooseAt)) {
                // The chosen point keeps a glow of at least 0.55 after the choice, lifted toward 1
                // while the flare is still fresh.
                float heat2 = n.chosen && t >= chooseAt ? Math.max(heat, 0.55f + 0.45f * chooseFlash) : heat;
                FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        r0 * (0.30f + 0.35f * heat2), n.chosen ? GOLD : WHITE, PALE_GOLD, heat2 * fade);
            }
        }

        // The choice burst — one star-flare and a widening ring at the chosen point.
        if (chooseFlash > 0.03f) {
            Node c = nodes[chosen];
            Vec3 out = nodeOut(c);
            // Lifts the burst outward off the point so it is not drawn inside the dot.
            Vec3 at = nodeAt(c).add(out.scale(r0 * 1.4));
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    r0 * (2.2f + (1f - chooseFlash) * 3.0f), r0 * 0.5f, 6,
                    GOLD, WHITE, 0.34f * chooseFlash * fade, t * 0.18f);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, out, r0 * (1.2f + (1f - chooseFlash) * 3.4f),
                    0.050F * scale, PALE_GOLD, 0.45f * chooseFlash * fade, 16);
        }
    }

    /** A pale pressure-ripple spreading off each freshly pressed point. */
    private void drawRipples(VertexConsumer buffer, Vec3 cam, float t) {
        float r0 = nodeRadius();
        for (Ripple rp : ripples) {
            float k = (t - rp.born()) / 10.0f;
            if (k < 0 || k > 1) continue;
            Node n = nodes[rp.node()];
            Vec3 out = nodeOut(n);
            Vec3 at = nodeAt(n).add(out.scale(r0 * 0.35));
            float alpha = (1f - k) * (1f - k) * 0.4f * fade;
            if (alpha <= 0.02f) continue;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, out, (float) (r0 * (0.6 + 1.9 * ease(k))),
                    0.030F * scale, CREAM, alpha, 16);
        }
    }

    /** The surge — a white ring climbing the flank with pale gold rings trailing below it. */
    private void drawBand(VertexConsumer buffer, Vec3 cam, float t) {
        double u = bandU(t);
        if (u < 0) return;
        net.minecraft.world.phys.AABB b = shell();
        // Full strength while u ≤ 1, then fading linearly to 0 as u reaches BAND_OVER.
        float out = 1f - clamp01((float) ((u - 1.0) / (BAND_OVER - 1.0)));
        float alpha = 0.55f * out * fade;
        if (alpha <= 0.02f) return;
        // A few nested rings climbing together, trailing down the body.
        for (int i = 0; i < 3; i++) {
            // The trailing rings sit 0.07 body heights apart. A ring that would fall below the
            // feet stops the loop.
            double uu = u - i * (BAND_SPAN * 0.5);
            if (uu < 0) break;
            // Not clamped, so the leading ring can rise above the box top while it fades out.
            double y = b.minY + b.getYsize() * uu;
            float r = (float) (flank(Math.min(1, uu)) * (1.0 + i * 0.10));
            FxGeometry.ringDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP, r,
                    (0.075F - i * 0.020F) * scale, i == 0 ? WHITE : PALE_GOLD,
                    alpha * (1f - i * 0.32f), 22);
        }
    }

    /** The ground ring — a gold band rolling out on the ground around the caster. */
    private void drawGroundRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ringPts stays null until the first tick at or past surgeEnd has built it.
        if (ringPts == null || t < surgeEnd) return;
        float k = clamp01((t - surgeEnd) / Math.max(1, endAt - surgeEnd));
        // The fade uses k squared, so the ring holds bright early and then drops off toward endAt.
        float alpha = (1f - k * k) * 0.50f * fade;
        if (alpha <= 0.02f) return;
        // A ribbon on the ground; its points are lifted 4 cm to clear z-fighting.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, ringPts, (0.16f + 0.10f * (1f - k)) * scale,
                (0.16f + 0.10f * (1f - k)) * scale, GOLD, PALE_GOLD, alpha, alpha * 0.6F);
    }
}
