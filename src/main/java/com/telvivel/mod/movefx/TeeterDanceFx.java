/*
 * Drives the Teeter Dance visual and sound timeline from onTick, with phase points from a nominal
 * 50-tick plan rescaled to the real duration by beat(). At spreadStart, gather() picks up to five
 * nearby living non-player entities once and stores them in caught with staggered start ticks and
 * random swing phases. Tick handlers read that list for sounds and motes, and renderCore reads it
 * to draw each string flying from the user's anchor to its target. The chain ring is then drawn
 * across all targets once every string has arrived.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Teeter Dance: a swinging marionette string hangs from the user's head, then further
 * strings reach out to nearby Pixelmon one by one and dangle above their heads. Once all
 * strings have arrived a ring links them on the ground; the effect ends with a dizzy reel.
 */
final class TeeterDanceFx extends AbstractSelfFx {

    private static final int ORANGE = 0xFFFF9A2E;
    private static final int WARM = 0xFFFFC46A;
    private static final int CREAM = 0xFFFFF0CC;

    /**
     * Phase boundaries below are ticks in this nominal plan and only become real ticks through
     * beat().
     */
    private static final int NOMINAL_TICKS = 50;
    private static final int SWAY_END_N = 16;
    private static final int SPREAD_END_N = 32;
    private static final int CATCH_END_N = 42;

    private static final int LINE_JOINTS = 20;
    private static final int LINE_SIDES = 7;
    private static final double LINE_WIDTH = 0.2;
    private static final float SHEATH_SPAN = 2.4f;
    private static final int SHEATH_SIDES = 5;

    private static final double LINE_STEP = 0.34;
    private static final double SWING_RATE = 0.26;
    private static final double PLANE_TURN = 0.03;
    private static final double OVERSHOOT = 0.45;
    private static final double SWING_AMP = 0.55;
    private static final double DROOP = 0.012;

    private static final int MAX_CAUGHT = 5;
    private static final double FIELD_RANGE = 16.0;
    private static final double MIN_BODY = 0.2;
    private static final double MIN_BODY_HEIGHT = 0.2;
    private static final double PLANE_SLACK = 3.0;
    private static final String COMBATANT_PREFIX = "entity.pixelmon";
    private static final int CATCH_STEP = 3;

    private static final float TRAVEL_TICKS = 11f;
    private static final double TRAVEL_BOW = 0.8;
    private static final double CHAIN_LIFT = 0.1;
    private static final double CHAIN_WIDTH = 0.06;
    private static final int CHAIN_SIDES = 6;

    private static final double GROUND_CLEAR = 0.15;

    /**
     * stage is a one-element array so the voiced flag can be flipped in place even though record
     * fields are final.
     */
    private record Caught(Entity who, int born, double phase, boolean[] stage) {
        boolean voiced() { return stage[0]; }
        void voice() { stage[0] = true; }
    }

    private final List<Caught> caught = new ArrayList<>();
    private final int swayEnd;
    private final int spreadStart;
    private final int catchEnd;

    private boolean gathered;
    private boolean dizzy;
    private double floorY;

    TeeterDanceFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.swayEnd = beat(SWAY_END_N);
        this.spreadStart = swayEnd;
        // The lower bound leaves room for the fifth string, born 12 ticks after spreadStart, to
        // finish its 11-tick travel. Example: duration 50 gives min(48, max(16+15+11, 42)) = 42,
        // while duration 30 gives min(28, max(10+15+11, 25)) = 28.
        this.catchEnd = Math.min(duration - 2, Math.max(spreadStart + MAX_CAUGHT * CATCH_STEP + (int) TRAVEL_TICKS, beat(CATCH_END_N)));
        this.floorY = feet.y;
    }

    /**
     * Scales a nominal tick to the real duration, rounded and never below 1. Example: duration 100
     * turns 16 into 32.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /**
     * Smoothstep: inputs outside 0..1 clamp, and the curve has zero slope at both ends.
     */
    private static float ease(float k) {
        if (k <= 0f) return 0f;
        if (k >= 1f) return 1f;
        return k * k * (3f - 2f * k);
    }

    /** Uneven/asymmetric oscillation: a strong sine plus an off-harmonic kick. */
    private static double swing(double theta) {
        return Math.sin(theta) + OVERSHOOT * Math.sin(3.0 * theta + 0.8);
    }

    /** A double-frequency vertical bounce. */
    private static double bob(double theta) {
        return 0.3 * Math.cos(2.0 * theta);
    }

    /** The swing plane, slowly rotating with time. */
    private Vec3 planeAxis(float t, double phase) {
        double a = phase + t * PLANE_TURN;
        return new Vec3(Math.cos(a), 0.0, Math.sin(a));
    }

    /**
     * Returns LINE_JOINTS+1 points. Subtracting u0 and v0 pins point 0 exactly on the anchor, and
     * each later joint samples the same wave LINE_STEP earlier, so motion ripples down the string.
     * The tail swing narrows to 55% of amp and sags by amp*0.012*20 = 0.24*amp, and every point is
     * lifted clear of the floor.
     */
    private Vec3[] cord(Vec3 anchor, float t, double phase, double amp, double floor) {
        Vec3 axis = planeAxis(t, phase);
        double head = phase + t * SWING_RATE;
        double u0 = swing(head);
        double v0 = bob(head);
        Vec3[] pts = new Vec3[LINE_JOINTS + 1];
        for (int i = 0; i <= LINE_JOINTS; i++) {
            double th = head - i * LINE_STEP;
            double back = i / (double) LINE_JOINTS;
            double a = amp * (1.0 - OVERSHOOT * back); // swing narrows toward the tail
            Vec3 at = anchor
                    .add(axis.scale((swing(th) - u0) * a))
                    .add(0, (bob(th) - v0) * a * 0.9 - back * amp * DROOP * LINE_JOINTS, 0);
            pts[i] = lift(at, floor);
        }
        return pts;
    }

    /** Keeps a point at least GROUND_CLEAR above the given floor. */
    private Vec3 lift(Vec3 at, double floor) {
        double rest = floor + GROUND_CLEAR;
        return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
    }

    /**
     * Anchor sits 14% of the user's size above the head, where both the user's cord and every
     * travelling string start.
     */
    private Vec3 ownAnchor() {
        return head().add(0, size() * 0.14, 0);
    }

    private double ownAmp() {
        return size() * SWING_AMP;
    }

    /**
     * The flag is set before the null checks, so a missing level or entity still ends gathering
     * for good instead of retrying each tick.
     */
    private void gather() {
        gathered = true;
        Entity me = targetEntity();
        ClientLevel level = Minecraft.getInstance().level;
        if (me == null || level == null) return;
        List<Entity> found = new ArrayList<>();
        for (Entity e : level.getEntities(me, drawnBox(me).inflate(FIELD_RANGE))) {
            // Skips removed, non-living and player entities, and any type whose description id
            // lacks the prefix.
            if (e.isRemoved() || !(e instanceof LivingEntity) || e instanceof Player
                    || !e.getType().getDescriptionId().startsWith(COMBATANT_PREFIX)) continue;
            AABB b = drawnBox(e);
            // Drops bodies below the size limits and bodies whose bottom sits more than 3 blocks
            // above or below the user's floor.
            if (b.getSize() < MIN_BODY || b.getYsize() < MIN_BODY_HEIGHT || Math.abs(b.minY - floorY) > PLANE_SLACK) continue;
            found.add(e);
        }
        // Nearest first, so the cap of five keeps the closest entities and index 0 launches first.
        found.sort(Comparator.comparingDouble(e1 -> e1.distanceToSqr(me)));
        for (Entity e : found) {
            if (caught.size() >= MAX_CAUGHT) break;
            // Start ticks step by CATCH_STEP in list order: spreadStart, +3, +6, +9 and +12.
            caught.add(new Caught(e, spreadStart + caught.size() * CATCH_STEP,
                    rnd.nextDouble() * Math.PI * 2, new boolean[]{false}));
        }
    }

    private static boolean alive(Caught c) {
        return c.who() != null && !c.who().isRemoved();
    }

    /** Centre of the entity, slightly above its top. */
    private Vec3 crownOf(Caught c) {
        AABB b = drawnBox(c.who());
        Vec3 mid = b.getCenter();
        return new Vec3(mid.x, b.maxY + b.getYsize() * 0.12, mid.z);
    }

    /**
     * The 0.8 floor keeps small bodies visible: a size-0.5 body still swings with amplitude
     * 0.8*0.55 = 0.44.
     */
    private double ampOf(Caught c) {
        return Math.max(0.8, drawnBox(c.who()).getSize()) * SWING_AMP;
    }

    private double floorOf(Caught c) {
        return drawnBox(c.who()).minY;
    }

    /**
     * Gives 0 up to the start tick and 1 from 11 ticks after it; t may be fractional during
     * rendering.
     */
    private float travel(Caught c, float t) {
        return ease((t - c.born()) / TRAVEL_TICKS);
    }

    private Vec3 anchorOf(Caught c, float t) {
        Vec3 to = crownOf(c);
        float k = travel(c, t);
        if (k >= 1f) return to;
        // Mid-flight the anchor moves on a straight lerp plus an arc of sin(pi*k)*0.8*size,
        // peaking at k = 0.5, held above the lower of the two floors.
        Vec3 straight = ownAnchor().lerp(to, k);
        return lift(straight.add(0, Math.sin(Math.PI * k) * TRAVEL_BOW * size(), 0),
                Math.min(feet().y, floorOf(c)));
    }

    @Override
    protected void onTick() {
        // Refreshed every tick because gather's height filter and the chain's base point both read
        // floorY.
        floorY = feet().y;
        if (age == 1) {
            swaySelf(7, 9f);
            sound(center(), SoundEvents.NOTE_BLOCK_BANJO.value(), 0.60f, 1.0f);
            sound(center(), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.44f, 1.3f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.34f, 1.6f);
        }
        // teeter runs up to swayEnd and after runs from swayEnd+1, so the two never overlap; since
        // spreadStart equals swayEnd, gathering happens on the last teeter tick.
        if (age <= swayEnd) teeter();
        if (age >= spreadStart && !gathered) gather();
        // Runs in the same tick as gather, so the first string's launch note is not missed when
        // its start tick is spreadStart.
        if (gathered) voice();
        // The dizzy flag limits the reel to a single firing.
        if (age >= catchEnd && !dizzy) reel();
        if (age > swayEnd) after();
    }

    private void teeter() {
        // Every fourth tick plays a note whose pitch follows the sway, ranging over 1.15 ± 0.45;
        // age 4 uses banjo and later ticks use bit.
        if (age % 4 == 0) {
            float lean = (float) Math.sin(age * SWING_RATE);
            sound(center(), age == 4 ? SoundEvents.NOTE_BLOCK_BANJO.value() : SoundEvents.NOTE_BLOCK_BIT.value(),
                    0.30f, 1.15f + lean * 0.45f);
        }
        if (age % 3 == 0) {
            // Recomputes the user's cord at the integer age to drop a mote on a random joint.
            Vec3[] pts = cord(ownAnchor(), age, 0, ownAmp(), feet().y);
            Vec3 at = pts[rnd.nextInt(pts.length)];
            mote(at.add(jitter(size() * 0.08)), jitter(0.012).add(0, 0.008, 0),
                    16 + rnd.nextInt(8), 0.040f, CREAM, ORANGE, -0.001f, 0.96f);
        }
    }

    private void voice() {
        for (int i = 0; i < caught.size(); i++) {
            Caught c = caught.get(i);
            if (!alive(c)) continue;
            // Launch note pitch rises with list index, capped at 2.
            if (age == c.born()) {
                sound(ownAnchor(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.38f, Math.min(2f, 1.25f + i * 0.14f));
            }
            // Arrival fires once, on the first tick at least 11 ticks after the start tick, and
            // the voiced flag stops repeats.
            if (!c.voiced() && age >= c.born() + TRAVEL_TICKS) {
                c.voice();
                Vec3 at = crownOf(c);
                // Arrival pitches fall with index, with a floor of 0.55, so later arrivals sound
                // lower.
                sound(at, SoundEvents.NOTE_BLOCK_GUITAR.value(), 0.42f, Math.max(0.55f, 1.1f - i * 0.11f));
                sound(at, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.22f, Math.max(0.55f, 0.95f - i * 0.09f));
                for (int k = 0; k < 5; k++) {
                    mote(at.add(jitter(ampOf(c) * 0.5)), jitter(0.014).add(0, 0.010, 0),
                            16 + rnd.nextInt(8), 0.038f, WARM, ORANGE, -0.0012f, 0.96f);
                }
            }
        }
    }

    private void reel() {
        dizzy = true;
        sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.48f, 0.58f);
        sound(center(), SoundEvents.NOTE_BLOCK_BANJO.value(), 0.42f, 0.7f);
        sound(center(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.36f, 0.62f);
        traumaNear(0.1f, 12.0);
        strikeTarget(0.4f, AbstractMoveFx.React.WOOZY);
    }

    private void after() {
        // A bell every five ticks with pitch wandering over 1.2 ± 0.45.
        if (age % 5 == 0) {
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.16f, 1.2f + (float) Math.sin(age * 0.31) * 0.45f);
        }
        if (age % 3 == 0 && !caught.isEmpty()) {
            // A pick that is no longer alive is skipped for that tick, not redrawn.
            Caught c = caught.get(rnd.nextInt(caught.size()));
            if (alive(c)) {
                mote(anchorOf(c, age).add(jitter(ampOf(c) * 0.4)), jitter(0.010).add(0, 0.008, 0),
                        18 + rnd.nextInt(8), 0.034f, CREAM, WARM, -0.001f, 0.97f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawCord(buffer, cam, cord(ownAnchor(), t, 0, ownAmp(), feet().y), 1f);
        for (Caught c : caught) {
            if (!alive(c)) continue;
            float k = travel(c, t);
            if (k <= 0f) continue;
            // Amplitude and brightness blend from the user's values to the target's as k goes 0 to
            // 1, and brightness starts at 0.45.
            double amp = ownAmp() + (ampOf(c) - ownAmp()) * k;
            // During flight the cord only has to clear the lower of the two floors; after arrival
            // it uses the target's own floor.
            double floor = k >= 1f ? floorOf(c) : Math.min(feet().y, floorOf(c));
            drawCord(buffer, cam, cord(anchorOf(c, t), t, c.phase(), amp, floor), 0.45f + 0.55f * k);
        }
        chain(buffer, cam, t);
    }

    /** A swinging marionette string: tapered cream-to-orange ribbon plus a warm sheath and a bead at the anchor. */
    private void drawCord(VertexConsumer buffer, Vec3 cam, Vec3[] pts, float lit) {
        // Near-invisible cords are skipped entirely.
        float alpha = lit * fade;
        if (alpha <= 0.02f) return;
        float w = (float) (size() * LINE_WIDTH);
        for (int i = 0; i < pts.length - 1; i++) {
            float k0 = i / (float) (pts.length - 1);
            float k1 = (i + 1) / (float) (pts.length - 1);
            // Radius tapers from w to 30% at the tail, alpha to 45%, and colour from cream to
            // orange; the sheath is 2.4 times wider at 18% of that alpha.
            float r0 = w * (1f - 0.7f * k0);
            float r1 = w * (1f - 0.7f * k1);
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1], r0, r1, LINE_SIDES,
                    FxGeometry.lerpColor(CREAM, ORANGE, k0), FxGeometry.lerpColor(CREAM, ORANGE, k1),
                    alpha * (1f - 0.55f * k0), alpha * (1f - 0.55f * k1));
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1], r0 * SHEATH_SPAN, r1 * SHEATH_SPAN,
                    SHEATH_SIDES, WARM, ORANGE, 0.18f * alpha * (1f - 0.55f * k0), 0.18f * alpha * (1f - 0.55f * k1));
        }
        Vec3 bead = pts[0];
        // Both bands sweep -pi/2 to pi/2 around the vertical axis: a solid bead 3.2w wide and a
        // faint halo 6w wide.
        FxGeometry.sphereBand(buffer, cam, bead, new Vec3(0, 1, 0), w * 3.2f, -1.5708f, 1.5708f, 2, 8, WARM, CREAM, 0.85f * alpha, 0.65f * alpha);
        FxGeometry.sphereBand(buffer, cam, bead, new Vec3(0, 1, 0), w * 6.0f, -1.5708f, 1.5708f, 2, 8, ORANGE, WARM, 0.15f * alpha, 0.10f * alpha);
    }

    /** A pulsing ground ring linking the user and every caught entity, drawn once all strings have arrived. */
    private void chain(VertexConsumer buffer, Vec3 cam, float t) {
        if (caught.isEmpty()) return;
        List<Vec3> pts = new ArrayList<>();
        // The loop starts at the user's centre on the current floor, then follows the caught list
        // order.
        pts.add(new Vec3(center().x, floorY + CHAIN_LIFT, center().z));
        for (Caught c : caught) {
            // Returning here hides the whole ring whenever any target is removed or still in
            // flight.
            if (!alive(c) || travel(c, t) < 1f) return;
            Vec3 mid = drawnBox(c.who()).getCenter();
            pts.add(new Vec3(mid.x, floorOf(c) + CHAIN_LIFT, mid.z));
        }
        // pulse swings between 0.1 and 1.0, so ring alpha stays within 0.07 to 0.7 before fade.
        float pulse = 0.55f + 0.45f * (float) Math.sin(t * 0.3);
        float alpha = 0.7f * pulse * fade;
        if (alpha <= 0.02f) return;
        float w = (float) (size() * CHAIN_WIDTH);
        for (int i = 0; i < pts.size(); i++) {
            Vec3 a = pts.get(i);
            // The modulo closes the loop back to the user; with one target this draws the same
            // segment in both directions.
            Vec3 b = pts.get((i + 1) % pts.size());
            FxGeometry.cylinder(buffer, cam, a, b, w, w, CHAIN_SIDES, ORANGE, WARM, alpha, alpha);
        }
    }
}
