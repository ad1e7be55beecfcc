package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Twelve stat markers, six on the user and six on the target, lift off
 * their own rigs, tangle into one knot hanging between the two, then the
 * knot is cut and each marker settles onto the <em>other</em> rig.
 *
 * <pre>
 *   0 – liftEnd     each marker peels off its caster onto a small orbit
 *                   at its own height on that rig
 *   liftEnd+1 –     all markers are pulled into one knot between the
 *             tangleEnd rigs, tied together by reweaving cords
 *   tangleEnd+1 –   the knot is cut: a white burst, then each marker
 *             sortEnd   streaks onto the other rig; the target reacts
 *                   once the first marker lands on it
 *   sortEnd+1 –     both rigs settle, each traced by a belt through its
 *    endTick        received markers
 * </pre>
 *
 * Timeline nominals are on a 52-tick scale and rescaled onto the actual
 * duration.
 */
final class HeartSwapFx extends AbstractMoveFx {

    /** One color per stat, indexed by {@code Mark.stat}. */
    private static final int[] STAT_COLOR = {
            0xFFFF5A48, 0xFFFFC44A, 0xFF56B8FF, 0xFF6FE06B, 0xFFFF6BD6, 0xFFC9A6FF};
    private static final int VIOLET = 0xFF9B5BFF;
    private static final int VIOLET_DEEP = 0xFF43197F;
    private static final int WHITE = 0xFFFFF4FF;

    private static final int NOMINAL = 52;
    private static final int NOMINAL_LIFT_END = 18;
    private static final int NOMINAL_TANGLE_END = 34;
    private static final int NOMINAL_SORT_END = 44;
    private static final int NOMINAL_END = 52;
    private static final int STATS = 6;
    private static final int MARKS = STATS * 2;
    /** The markers lift off their rigs staggered across this many ticks. */
    private static final int LIFT_SPREAD = 5;
    private static final int LIFT_TICKS = 7;
    /** The parted markers re-trace onto the receiver one by one. */
    private static final int SORT_SPREAD = 4;
    private static final int SORT_TICKS = 6;

    private static final int HOOP_POINTS = 12;
    private static final int CHEVRONS = 3;
    private static final int CORDS = 16;
    private static final int CORD_POINTS = 5;
    private static final int SNAPS = 10;
    /** How often the knot re-weaves (a region drawn out and re-drawn). */
    private static final int CORD_REWEAVE = 4;
    private static final double GYRO_TILT = Math.PI / 3;
    private static final double TAU = Math.PI * 2;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Mark {
        int stat;
        int from; // 0 user, 1 target
        int to; // the rig this marker sorts onto
        double slot;   // counter-orbit phase around the rig center
        double height; // 0..1 along that rig's height ladder
        int liftAt;
        int sortAt;
        double knotPhase;
        double knotTilt;
        double knotRadius;
        double tumble;
        long seed;
    }

    private final List<Mark> marks = new ArrayList<>();
    private final double floorY;
    private final int liftEnd;
    private final int tangleEnd;
    private final int sortEnd;
    private final int endTick;

    /** The knot center, frozen in place once the tangle begins. */
    private Vec3 rigKnot;

    private float cutFlash;
    private boolean cut;
    private boolean landed;

    HeartSwapFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        floorY = targetBox.minY;
        liftEnd = beat(NOMINAL_LIFT_END);
        // The tangle always gets at least 8 ticks after the lift, however short the duration is.
        tangleEnd = Math.max(liftEnd + 8, beat(NOMINAL_TANGLE_END));
        // Short casts keep the story's beats — the knot never collapses
        // before each marker has sorted.
        int sort = Math.max(tangleEnd + SORT_SPREAD + SORT_TICKS, beat(NOMINAL_SORT_END));
        int end = Math.max(sort + SORT_TICKS, beat(NOMINAL_END));
        // When the stretched beats overrun the duration, the end is clamped to it and the sort
        // window shrinks, but sortEnd stays at least two ticks past tangleEnd.
        if (end > duration) {
            end = duration;
            sort = Math.min(sort, Math.max(tangleEnd + 2, end - SORT_SPREAD));
        }
        sortEnd = sort;
        endTick = end;
        buildMarks();
    }

    private int beat(int nominal) {
        // Rescales a nominal tick onto the real duration, never below 1. Example: with a duration
        // of 26, nominal 18 maps to round(9.0) = 9.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private void buildMarks() {
        for (int side = 0; side < 2; side++) {
            for (int s = 0; s < STATS; s++) {
                Mark m = new Mark();
                m.stat = s;
                m.from = side;
                m.to = 1 - side;
                // Each rig spreads the six stats around its orbit and up
                // its height ladder, so a stat reads by its height.
                m.slot = GYRO_TILT * s + side * 0.4;
                // Heights run evenly from 0.24 (stat 0) to 0.76 (stat 5) of the rig's height.
                m.height = 0.24 + 0.52 * (s / (double) (STATS - 1));
                // Lift ticks run 1..6 across all twelve markers in build order, user side first.
                // Example: stat 3 on the target side gives 1 + round(9 * 5 / 11) = 5.
                m.liftAt = 1 + Math.round((s + side * STATS) * LIFT_SPREAD / (MARKS - 1f));
                m.knotPhase = rnd.nextDouble() * TAU;
                m.knotTilt = rnd.nextDouble() * TAU;
                m.knotRadius = 0.35 + rnd.nextDouble() * 0.65;
                m.tumble = 0.12 + rnd.nextDouble() * 0.22;
                m.seed = rnd.nextLong();
                marks.add(m);
            }
        }
        // Every index swaps with a random one, so the mix is uneven, but all twelve markers stay
        // in the list exactly once.
        for (int i = 0; i < marks.size(); i++) { // shuffle so parting order mixes stats
            int j = rnd.nextInt(marks.size());
            Mark a = marks.get(i);
            marks.set(i, marks.get(j));
            marks.set(j, a);
        }
        // sortAt is assigned after the shuffle, so parting order follows list order, not stat. It
        // spans tangleEnd to tangleEnd + SORT_SPREAD.
        for (int i = 0; i < marks.size(); i++) {
            marks.get(i).sortAt = tangleEnd + Math.round(i * SORT_SPREAD / (MARKS - 1f));
        }
    }

    // ------------------------------------------------------------------
    // Geometry. The knot hangs midway between the two rig centers.
    // ------------------------------------------------------------------

    private double userFloorY() {
        // The user's floor sits at least one block below the source, so a source standing higher
        // than the target still gets a floor under it.
        return Math.min(floorY, source.y - 1.0);
    }

    private Vec3 userCenter() {
        Vec3 c = source.subtract(0, Math.max(0.3, targetBox.getYsize() * 0.3), 0);
        double fy = userFloorY() + 0.55;
        // The user center is lowered from the source but never below 0.55 above that floor.
        return c.y < fy ? new Vec3(c.x, fy, c.z) : c;
    }

    private Vec3 bodyCenter(int side) {
        return side == 0 ? userCenter() : targetCenter;
    }

    private double bodyFloor(int side) {
        return side == 0 ? userFloorY() : floorY;
    }

    private double bodyHeight(int side) {
        return Math.max(1, targetBox.getYsize()) * (side == 0 ? 0.95 : 1.0);
    }

    private float orbitRadius(int side) {
        double r = Math.max(0.75, Math.min(2.6, targetBox.getSize() * 0.62));
        return (float) (side == 0 ? r * 0.92 : r);
    }

    private float markSize() {
        return (float) Math.max(0.3, Math.min(0.75, targetBox.getSize() * 0.2));
    }

    private Vec3 knotCenter() {
        return rigKnot != null ? rigKnot : liveKnotCenter();
    }

    private Vec3 liveKnotCenter() {
        Vec3 mid = userCenter().lerp(targetCenter, 0.5);
        // The knot hangs at least 1.4 above the lower of the two floors, or a quarter of the
        // target's height above the midpoint, whichever is higher.
        double y = Math.max(Math.min(floorY, userFloorY()) + 1.4, mid.y + bodyHeight(1) * 0.25);
        return new Vec3(mid.x, y, mid.z);
    }

    private float knotRadius() {
        return (float) Math.max(1.6, Math.min(3.2, targetBox.getSize()));
    }

    /** Where marker m floats on the given rig's height ladder. */
    private Vec3 orbitOf(Mark m, int side, float t) {
        // The two rigs counter-rotate: the user's markers orbit one way and the target's the
        // other, at 0.055 rad per tick.
        double a = m.slot + t * 0.055 * (side == 0 ? 1 : -1);
        double r = orbitRadius(side);
        double y = bodyFloor(side) + bodyHeight(side) * m.height;
        Vec3 c = bodyCenter(side);
        // Markers never float lower than 0.4 above their rig's floor.
        return new Vec3(c.x + Math.cos(a) * r, Math.max(bodyFloor(side) + 0.4, y),
                c.z + Math.sin(a) * r);
    }

    /** Where marker m sits close to its rig's body, before it lifts out
     *  onto its orbit. */
    private Vec3 skinOf(Mark m, int side, float t) {
        Vec3 o = orbitOf(m, side, t);
        Vec3 c = bodyCenter(side);
        return c.lerp(o, 0.45);
    }

    private Vec3 knotOf(Mark m, float t) {
        double a = m.knotPhase + t * 0.28;
        double r = knotRadius() * m.knotRadius;
        double x = Math.cos(a) * r;
        double z = Math.sin(a) * r;
        // The 1.7 ratio between the vertical and horizontal frequencies keeps each path from
        // closing into a flat loop.
        double y = Math.sin(a * 1.7 + m.knotTilt) * r * 0.75;
        // Random knot orientation, so the braid never reads as a ring.
        double c = Math.cos(m.knotTilt);
        double s = Math.sin(m.knotTilt);
        Vec3 at = knotCenter().add(x * c - z * s, y, x * s + z * c);
        // Knot points are lifted to at least 0.45 above the lower floor, so the knot never dips
        // underground.
        double fy = Math.min(floorY, userFloorY()) + 0.45;
        return at.y < fy ? new Vec3(at.x, fy, at.z) : at;
    }

    // ------------------------------------------------------------------
    // Phase progress, each clamped 0..1 across its own window.
    // ------------------------------------------------------------------

    private float liftK(Mark m, float t) {
        if (t <= m.liftAt) return 0f;
        float k = Math.min(1f, (t - m.liftAt) / (float) LIFT_TICKS);
        // Smoothstep easing: zero slope at both ends of the window.
        return k * k * (3 - 2 * k);
    }

    private float pullK(Mark m, float t) {
        // Each marker's pull starts up to about 1.9 ticks late, from its knotPhase (0..2π times
        // 0.3), so markers reach the knot unevenly. The window is tangleEnd - liftEnd - 4 ticks,
        // at least 1.
        float k = (t - liftEnd - (float) (m.knotPhase * 0.3))
                / Math.max(1, tangleEnd - liftEnd - 4);
        k = Math.max(0f, Math.min(1f, k));
        return k * k * (3 - 2 * k);
    }

    private float sortK(Mark m, float t) {
        if (t <= m.sortAt) return 0f;
        float k = Math.min(1f, (t - m.sortAt) / (float) SORT_TICKS);
        float inv = 1f - k;
        // Cubic ease-out: fast off the knot, slow as the marker lands.
        return 1f - inv * inv * inv; // ease-out: a deliberate re-tuning
    }

    private Vec3 markAt(Mark m, float t) {
        // Phases are checked latest first, so once sorting starts it overrides pull, and pull
        // overrides lift.
        float sort = sortK(m, t);
        if (sort > 0) return knotOf(m, t).lerp(orbitOf(m, m.to, t), sort);
        float pull = pullK(m, t);
        if (pull > 0) return orbitOf(m, m.from, t).lerp(knotOf(m, t), pull);
        // Still on your skin, peeling off onto your own rig.
        return skinOf(m, m.from, t).lerp(orbitOf(m, m.from, t), liftK(m, t));
    }

    private float markAlpha(Mark m, float t) {
        // Before its lift a marker is fully hidden. It then fades in over 3 ticks.
        if (t < m.liftAt) return 0f;
        float in = Math.min(1f, (t - m.liftAt) / 3f);
        // In transit a marker stays bright; on its new rig it fades
        // partway out toward the end.
        float out = t <= sortEnd ? 1f
                : 1f - Math.min(1f, (t - sortEnd) / (float) Math.max(1, endTick - sortEnd)) * 0.75f;
        return in * out;
    }

    // Ticking: sounds, motes and body reactions.
    // ------------------------------------------------------------------

    @Override
    protected void onTick() {
        cutFlash *= 0.85f;

        // The knot center is frozen on the last lift tick, so both the tangle and the cut use the
        // same point even if the bodies move.
        if (age == liftEnd) rigKnot = liveKnotCenter();

        // ---- Lift: stats peeling off both casters ----
        if (age <= liftEnd) {
            if (age == 1) {
                channelSelf(endTick);
                sound(knotCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.5f);
                sound(source, SoundEvents.BEACON_POWER_SELECT, 0.4f, 1.2f);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.8f);
            }
            gatherSelf(0.35f);
            for (Mark m : marks) {
                if (m.liftAt != age) continue;
                Vec3 at = skinOf(m, m.from, age); // where the marker leaves the body
                sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.26f, 1.0f + m.stat * 0.16f);
                for (int i = 0; i < 3; i++)
                    mote(at.add(jitter(markSize())), jitter(0.04).add(0, 0.03, 0), 10 + rnd.nextInt(5),
                            0.045f, STAT_COLOR[m.stat], WHITE, -0.002f, 0.94f);
            }
            if (age == liftEnd)
                sound(knotCenter(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, 1.3f);
            // Each phase returns early, so only one phase's tick logic runs per tick.
            return;
        }

        // ---- Tangle: one knot between the rigs ----
        if (age <= tangleEnd) {
            braceSelf(0.3f);
            if (age == liftEnd + 1) {
                sound(knotCenter(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.5f, 0.9f);
                sound(knotCenter(), SoundEvents.SOUL_ESCAPE.value(), 0.4f, 0.7f);
            }
            // Irregular chatter from the knot across the whole tangle.
            if (age % 3 == 0)
                sound(knotCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 0.8f + rnd.nextFloat() * 1.0f);
            if (age % 5 == 0)
                sound(knotCenter(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.2f, 0.7f + rnd.nextFloat() * 0.6f);
            // One random knot mote per tick keeps the knot glowing without a burst of particles.
            Mark m = marks.get(rnd.nextInt(marks.size()));
            Vec3 at = knotOf(m, age);
            mote(at.add(jitter(markSize())), jitter(0.05), 9, 0.045f, STAT_COLOR[m.stat], VIOLET, 0f, 0.93f);
            return;
        }

        // ---- Part: the knot severs, markers change rigs ----
        if (age <= sortEnd) {
            // The cut is a one-shot on the first tick past tangleEnd. cutFlash then decays by 0.85
            // each tick in the render.
            if (!cut) {
                cut = true;
                cutFlash = 1f;
                thrustSelf(0f);
                Vec3 k = knotCenter();
                sound(k, SoundEvents.ENDERMAN_TELEPORT, 0.55f, 0.8f);
                sound(k, SoundEvents.GLASS_PLACE, 0.4f, 1.9f);
                sound(k, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 1.1f);
                traumaNear(0.1f, 20);
                for (int i = 0; i < 18; i++) { // a parting burst of marks
                    Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.35,
                            rnd.nextDouble() - 0.5).normalize();
                    mote(k.add(out.scale(knotRadius() * 0.5)), out.scale(0.08 + rnd.nextDouble() * 0.06),
                            13 + rnd.nextInt(7), 0.05f, WHITE, VIOLET, 0.003f, 0.93f);
                }
            }
            for (Mark m : marks) {
                // Punch in just as each marker lands on its receiver.
                if (age != m.sortAt + SORT_TICKS) continue;
                Vec3 at = orbitOf(m, m.to, age);
                sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.24f, 1.2f + m.stat * 0.14f);
                for (int i = 0; i < 3; i++)
                    mote(at.add(jitter(markSize())), jitter(0.04), 10, 0.045f, STAT_COLOR[m.stat], WHITE, 0.002f, 0.93f);
                // Only the first marker landing on the target triggers its reaction.
                if (m.to == 1 && !landed) {
                    landed = true;
                    strikeTarget(0.4f, React.WOOZY); // arrival = confused recalibration
                    sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 0.8f);
                    sound(targetCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.3f, 0.6f);
                    traumaNear(0.12f, 16);
                }
            }
            return;
        }

        // ---- Settle: one shared beat ----
        if (age == sortEnd + 1) {
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, 1.05f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, 0.95f);
        }
        // The settle motes drift inward to the receiving rig's center. A zero-length direction
        // falls back to a slow sink.
        if (age % 4 == 0) // the last marks drifting home
        {
            Mark m = marks.get(rnd.nextInt(marks.size()));
            Vec3 at = orbitOf(m, m.to, age);
            Vec3 toward = bodyCenter(m.to).subtract(at);
            Vec3 vel = toward.lengthSqr() < 1e-6 ? new Vec3(0, -0.01, 0) : toward.normalize().scale(0.05);
            mote(at, vel, 10, 0.04f, STAT_COLOR[m.stat], VIOLET, 0f, 0.94f);
        }
        if (age == endTick - 3) {
            sound(source, SoundEvents.NOTE_BLOCK_HARP.value(), 0.35f, 0.8f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_HARP.value(), 0.35f, 0.7f);
        }
    }

    // ------------------------------------------------------------------
    // Rendering: the cords, the knot, the markers, the parting, the belt.
    // ------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ---- the reweaving knot of cords ----
        if (t > liftEnd && t <= tangleEnd) {
            float weave = Math.min(1f, (t - liftEnd) / 5f) * fade;
            // Re-drawing: every few ticks the cord pairing jumps, so the
            // knot visibly redraws instead of just spinning.
            int shift = CORD_REWEAVE * ((int) t / CORD_REWEAVE);
            for (int i = 0; i < CORDS; i++) {
                Mark a = marks.get(i % marks.size());
                // The i * 5 step spreads the partner indices over the twelve markers. Pairs that
                // land on the same marker are skipped, so fewer than CORDS cords may be drawn.
                Mark b = marks.get((i * 5 + 3 + shift) % marks.size());
                if (a == b) continue;
                cord(buffer, cam, camLeft, camUp, markAt(a, t), markAt(b, t), t + i, weave);
            }
        }

        // ---- the stat marks ----
        float size = markSize();
        for (Mark m : marks) {
            float a = markAlpha(m, t);
            if (a <= 0.02f) continue;
            Vec3 at = markAt(m, t);
            float sort = sortK(m, t);
            // Slightly larger while being sorted, back to size once landed.
            float grow = sort > 0 && sort < 1 ? 1.15f : 1f;
            double spin = t * m.tumble + m.knotPhase;
            mark(buffer, cam, camLeft, camUp, at, size * grow, spin,
                    STAT_COLOR[m.stat], a * fade);
            if (sort > 0 && sort < 1)
                streak(buffer, cam, camLeft, camUp, m, t, sort, a * fade);
        }

        // ---- the knot core ----
        if (t > liftEnd && t <= tangleEnd) {
            float held = Math.min(1f, (t - liftEnd) / 6f)
                    * (1f - Math.max(0, (t - (tangleEnd - 3f)) / 3f));
            Vec3 k = knotCenter();
            float kr = knotRadius();
            Vec3 outer = new Vec3(Math.sin(t * 0.05) * 0.35, 1, Math.cos(t * 0.05) * 0.35).normalize();
            Vec3 inner = new Vec3(Math.sin(-t * 0.08) * 0.6, 1, Math.cos(-t * 0.08) * 0.6).normalize();
            FxGeometry.sphereBand(buffer, cam, k, outer, kr * 0.9f, -1.5708f, 1.5708f, 3, 12,
                    VIOLET_DEEP, VIOLET, 0.22f * held * fade, 0.32f * held * fade);
            FxGeometry.sphereBand(buffer, cam, k, inner, kr * 0.54f, -1.2f, 1.2f, 2, 10,
                    VIOLET, VIOLET_DEEP, 0.26f * held * fade, 0.18f * held * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, k,
                    kr * (1.05f + 0.06f * (float) Math.sin(t * 0.4)), 0.05f, VIOLET, 0.35f * held * fade, 22);
        }

        // ---- the cut: white flash, marks snap out loose ----
        if (cutFlash > 0.03f) {
            Vec3 k = knotCenter();
            // As cutFlash decays from 1 to 0 the white ring widens from 1x to 3.6x the knot
            // radius.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, k, knotRadius() * (1f + (1f - cutFlash) * 2.6f),
                    0.08f + cutFlash * 0.06f, WHITE, 0.75f * cutFlash * fade, 26);
            float loose = 1f - cutFlash;
            for (int i = 0; i < SNAPS; i++) {
                double a = TAU / SNAPS * i + t * 0.05;
                // (i % 3 - 1) gives tilts of -0.55, 0 and +0.55 rad, so the snapped cords fan
                // above, level with and below the knot.
                double tilt = (i % 3 - 1) * 0.55;
                Vec3 out = new Vec3(Math.cos(a) * Math.cos(tilt), Math.sin(tilt),
                        Math.sin(a) * Math.cos(tilt));
                Vec3 curl = new Vec3(-Math.sin(a), 0, Math.cos(a));
                double run = knotRadius() * (0.6 + loose * 2.4);
                Vec3[] pts = new Vec3[CORD_POINTS];
                for (int p = 0; p < CORD_POINTS; p++) {
                    double u = p / (double) (CORD_POINTS - 1);
                    pts[p] = k.add(out.scale(run * u)).add(curl.scale(
                            Math.sin(u * Math.PI * 1.3 + i) * run * 0.28 * u));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, markSize() * 0.38f, 0f,
                        WHITE, VIOLET, 0.85f * cutFlash * fade, 0f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, k.x, k.y, k.z, 0.28f, 0.09f, 8,
                    VIOLET, WHITE, 0.28f * cutFlash * fade, t * 0.08f);
        }

        // ---- each rig's belt through its received stat marks ----
        if (t > sortEnd) {
            float show = Math.min(1f, (t - sortEnd) / 4f) * fade;
            belt(buffer, cam, camLeft, camUp, 0, t, 0.55f * show);
            belt(buffer, cam, camLeft, camUp, 1, t, 0.55f * show);
        }
    }

    /** A closed band through the six markers a rig received, tinted with
     *  a blend of their stat colors. */
    private void belt(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      int side, float t, float alpha) {
        if (alpha <= 0.02f) return;
        Vec3[] pts = new Vec3[STATS + 1];
        int tint = STAT_COLOR[0];
        int found = 0;
        for (int s = 0; s < STATS; s++) {
            Mark worn = null;
            // Finds the marker of stat s that sorts onto this side. Each side receives exactly one
            // per stat, since the shuffle only reorders markers.
            for (Mark m : marks)
                if (m.to == side && m.stat == s) {
                    worn = m;
                    break;
                }
            // If any stat is missing, no belt is drawn at all.
            if (worn == null) return;
            pts[s] = markAt(worn, t);
            tint = found == 0 ? STAT_COLOR[s]
                    : FxGeometry.lerpColor(tint, STAT_COLOR[s], 1f / (found + 1f));
            found++;
        }
        // Repeating the first point closes the band.
        pts[STATS] = pts[0];
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, markSize() * 0.22f, markSize() * 0.22f,
                tint, tint, alpha, alpha);
    }

    /** A stat marker in its stat color: two interlocked rings, a stem of
     *  shards and a faint disc around a bright core. */
    private void mark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      Vec3 at, float size, double spin, int statColor, float alpha) {
        Vec3 axis = new Vec3(Math.sin(spin) * 0.55, Math.cos(spin * 0.8), Math.cos(spin) * 0.55).normalize();
        Vec3[] f = planeOf(axis);
        // Two reading-rings interlocked at the mark's tilt...
        hoop(buffer, cam, camLeft, camUp, at, f[0], f[1], size, spin * 0.6, size * 0.35f,
                statColor, 0.95f * alpha, 0.75f * alpha);
        // The second ring is tilted 60 degrees toward the axis, so the two rings interlock instead
        // of lying flat.
        Vec3 tilted = f[1].scale(Math.cos(GYRO_TILT)).add(axis.scale(Math.sin(GYRO_TILT))).normalize();
        hoop(buffer, cam, camLeft, camUp, at, f[0], tilted, size * 0.62f, -spin * 0.6, size * 0.3f,
                statColor, 0.85f * alpha, 0.65f * alpha);
        // ...a stem of three shards along the axis...
        for (int i = 0; i < CHEVRONS; i++) {
            double lift = (i - 1) * size * 0.52;
            Vec3 baseAt = at.add(axis.scale(lift)).subtract(f[0].scale(size * 0.45));
            Vec3 tip = at.add(axis.scale(lift)).add(f[0].scale(size * 0.55));
            FxGeometry.shard(buffer, cam, baseAt, tip, size * 0.3f, statColor, WHITE, 0.85f * alpha);
        }
        // ...all held by a faint stat disc.
        FxGeometry.disc(buffer, cam, at, axis, size * 0.9f, 10, WHITE, statColor, 0.38f * alpha, 0f);
    }

    private void hoop(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      Vec3 at, Vec3 u, Vec3 v, float radius, double phase, float width,
                      int color, float alphaStart, float alphaEnd) {
        Vec3[] pts = new Vec3[HOOP_POINTS + 1];
        for (int i = 0; i <= HOOP_POINTS; i++) {
            double a = phase + TAU / HOOP_POINTS * i;
            pts[i] = at.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, width, width,
                color, color, alphaStart, alphaEnd);
    }

    private void streak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                        Mark m, float t, float sort, float alpha) {
        Vec3[] pts = new Vec3[4];
        for (int i = 0; i < pts.length; i++) {
            // The trail samples the marker's own path 1.2, 2.4 and 3.6 ticks back, clamped at tick
            // 0, tail first.
            float back = Math.max(0f, t - (pts.length - 1 - i) * 1.2f);
            pts[i] = markAt(m, back);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, markSize() * 0.12f, markSize() * 0.6f,
                VIOLET_DEEP, STAT_COLOR[m.stat], 0f, 0.6f * alpha * (1f - sort * 0.4f));
    }

    private void cord(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      Vec3 a, Vec3 b, float phase, float alpha) {
        Vec3[] pts = new Vec3[CORD_POINTS];
        double sag = a.distanceTo(b) * 0.18;
        for (int i = 0; i < CORD_POINTS; i++) {
            double k = i / (double) (CORD_POINTS - 1);
            double droop = Math.sin(k * Math.PI) * sag;
            pts[i] = a.lerp(b, k).subtract(0, droop, 0)
                    .add(Math.sin(phase * 0.3 + k * 4) * sag * 0.3, 0,
                            Math.cos(phase * 0.3 + k * 4) * sag * 0.3);
        }
        float w = markSize() * 0.35f;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w,
                VIOLET_DEEP, VIOLET, 0.8f * alpha, 0.8f * alpha);
    }

    /** Orthonormal plane ⊥ {@code axis}. */
    private static Vec3[] planeOf(Vec3 axis) {
        // A near-zero axis falls back to UP, so the cross products below stay defined.
        Vec3 a = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
        // The reference vector switches to X when the axis is near vertical, so the cross product
        // never collapses.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }
}
