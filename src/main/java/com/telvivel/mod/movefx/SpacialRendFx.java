/*
 * Drives and draws a timed rift effect. The constructor places a tilted tear near the target and
 * scales five nominal beats to the real duration. onTick then runs one phase method per tick,
 * chosen by age. The phase methods update shared state (the intensities claw, bend, span, scar and
 * cutMark, plus the debris and stream lists) and emit motes, puffs and sounds through inherited
 * helpers. renderCore and renderDark read that state to draw the lit geometry and the dark void,
 * debris and stars. Every tear position comes from a parameter u in 0..1 via onTear and halfAt, so
 * opening and sealing only change the u range drawn.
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
 * Rift effect: the caster's hand charges, a tilted tear opens near the target, debris and grit streams are drawn
 * into it, a cut is struck once the target lies across the opened span, and the tear then seals into a fading scar.
 */
final class SpacialRendFx extends AbstractMoveFx {

    /**
     * Packed colours, all with alpha 0xFF; GRIT_LIT is GRIT blended 60% of the way toward VIOLET.
     */
    private static final int WHITE = 0xFFFFF2FF;
    private static final int PINK = 0xFFFF4FC4;
    private static final int VIOLET = 0xFF9A45FF;
    private static final int DEEP = 0xFF4B1490;
    private static final int VOID = 0xFF05030A;
    private static final int GRIT = 0xFF463C4E;
    private static final int GRIT_LIT = FxGeometry.lerpColor(GRIT, VIOLET, 0.6f);

    /** Nominal beats out of NOMINAL ticks, scaled to the actual duration at spawn. */
    private static final int NOMINAL = 68;
    /**
     * Phase ends and the cut beat, in nominal ticks. beat() rescales each one, and the constructor
     * then enforces minimum gaps between them.
     */
    private static final int REACH_END = 14;
    private static final int REND_END = 24;
    private static final int CUT = 30;
    private static final int PULL_END = 38;
    private static final int SEAL_END = 66;

    /** Tear tilt, in radians, up from the horizontal lateral axis. */
    private static final double TILT = 0.62;
    /**
     * Clamp range for the tear length, which is otherwise 1.4 times the caster-to-target distance.
     */
    private static final double TEAR_MIN = 16.0;
    private static final double TEAR_MAX = 22.0;
    /**
     * Quads per side along the opened span, shared by drawLips and the void sheet in renderDark.
     */
    private static final int TEAR_STEPS = 24;
    private static final int STARS = 22;
    private static final int BEND_ARCS = 4;
    private static final int WARP_SEGS = 36;
    /**
     * Caps on live debris and streams; pull() stops spawning once a list reaches its cap.
     */
    private static final int MAX_DEBRIS = 18;
    private static final int MAX_STREAMS = 10;
    private static final int STREAM_POINTS = 5;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A ground chunk steered toward the maw. prev holds last tick's position so renderDark can
     * interpolate, and the chunk is dropped when age reaches life.
     */
    private static final class Debris {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        long seed;
        int age, life;
    }

    /**
     * A grit ribbon from a point beside the tear to a point on it. bow is a sag along the aim
     * direction whose sign matches the side it came from.
     */
    private static final class Stream {
        Vec3 from, into;
        int born, life;
        double bow;
    }

    private final List<Debris> debris = new ArrayList<>();
    private final List<Stream> streams = new ArrayList<>();

    /** Star positions in tear-space: u along the tear, v toward the wide side. */
    private final double[] starU = new double[STARS];
    private final double[] starV = new double[STARS];
    private final float[] starSize = new float[STARS];

    /**
     * Ground height, taken from the bottom of the target box; debris, motes and streams are
     * clamped above it.
     */
    private final double fieldY;
    private final double tearLength;
    /** World-space midpoint of the tear. */
    private final Vec3 tearMid;
    /**
     * Unit vector along the tear and unit vector across it. The tear's width is always measured
     * along tearWide.
     */
    private final Vec3 tearAxis;
    private final Vec3 tearWide;
    /** Unit horizontal vector to the right of the aim direction. */
    private final Vec3 lateral;

    /**
     * Beats scaled to the actual duration; each is strictly later than the one before.
     */
    private final int reachEnd, rendEnd, cutAt, pullEnd, sealEnd;

    /**
     * Visual intensities in 0..1, written by the phase methods and read by the draw methods.
     */
    private float claw;
    private float bend;
    /**
     * Fraction of the tear length that is open, centred on u = 0.5. For example, span 0.4 opens u
     * from 0.3 to 0.7.
     */
    private float span;
    private float scar;
    private float cutMark;
    /**
     * One-shot latches, so the opening burst, the cut and the sealing burst each fire once.
     */
    private boolean rent, cutDone, sealing;
    /** Age at which the impact point first lay within the opened span (0 = not yet). */
    private int crossed;

    SpacialRendFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fieldY = targetBox.minY;
        // Example: a distance of 10 gives 14, which is clamped up to 16; a distance of 20 gives
        // 28, clamped down to 22.
        this.tearLength = Math.min(TEAR_MAX, Math.max(TEAR_MIN, source.distanceTo(targetCenter) * 1.4));

        Vec3 side = new Vec3(-dir.z, 0, dir.x); // horizontal right of the aim direction
        // When the aim is vertical the horizontal perpendicular vanishes, so +X is used instead.
        this.lateral = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        // Tilts the lateral axis up by TILT. With TILT at 0.62, the axis rises about 0.58 for
        // every 0.81 sideways.
        this.tearAxis = lateral.scale(Math.cos(TILT)).add(0, Math.sin(TILT), 0).normalize();
        Vec3 wideDir = tearAxis.cross(dir);
        // The cross product degenerates if the aim lies along the tear axis; UP then stands in as
        // the width direction.
        this.tearWide = wideDir.lengthSqr() < 1.0E-6 ? UP : wideDir.normalize();

        // The pivot is the target centre raised by 35% of its box height and shifted 0.38 tear
        // lengths along the axis. That raised centre therefore sits near u = 0.12, close to one
        // end, unless the floor guard moves the tear.
        Vec3 pivot = targetCenter.add(0, targetBox.getYsize() * 0.35, 0).add(tearAxis.scale(tearLength * 0.38));
        // Example: a length of 16 gives fieldY + 8 × 0.581 × 0.35 + 0.4, about fieldY + 2.03, as
        // the lowest allowed midpoint.
        double floorGuard = fieldY + (tearLength * 0.5) * Math.sin(TILT) * 0.35 + 0.4;
        this.tearMid = new Vec3(pivot.x, Math.max(pivot.y, floorGuard), pivot.z);

        // Example: a duration of 34 gives reachEnd 7, rendEnd max(13, 12) = 13, cutAt max(16, 15)
        // = 16, pullEnd max(20, 19) = 20 and sealEnd max(32, 33) = 33.
        this.reachEnd = beat(REACH_END);
        this.rendEnd = Math.max(reachEnd + 6, beat(REND_END));
        this.cutAt = Math.max(rendEnd + 3, beat(CUT));
        this.pullEnd = Math.max(cutAt + 4, beat(PULL_END));
        this.sealEnd = Math.max(pullEnd + 12, beat(SEAL_END));

        for (int i = 0; i < STARS; i++) {
            // Star u lies in 0.08..0.92, v in -0.65..0.65 and size in 0.06..0.16. They are drawn
            // once per instance, so stars keep fixed places in tear-space.
            starU[i] = 0.08 + rnd.nextDouble() * 0.84;
            starV[i] = (rnd.nextDouble() - 0.5) * 1.3;
            starSize[i] = (float) (0.06 + rnd.nextDouble() * 0.1);
        }
    }

    private int beat(int nominal) {
        // Scales by duration/NOMINAL with rounding. Example: a duration of 34 halves every beat,
        // so beat(14) = 7. The floor of 1 keeps reachEnd non-zero for the division in reach().
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private double tearHalf() {
        // Half-width at the middle of the tear, never below 0.9.
        return Math.max(0.9, targetBox.getSize() * 0.55);
    }

    /** World point along the tear: u=0 and u=1 are its ends, u=0.5 its middle. */
    private Vec3 onTear(double u) {
        return tearMid.add(tearAxis.scale((u - 0.5) * tearLength));
    }

    private double halfAt(double u) {
        // u is clamped, then sin(πu) is raised to 0.65 for a blunter lens. Example: u = 0.25 gives
        // 0.707^0.65 ≈ 0.80 of tearHalf; the ends give 0.
        double lens = Math.sin(Math.PI * Math.max(0, Math.min(1, u)));
        return tearHalf() * Math.pow(lens, 0.65);
    }

    private Vec3 maw() {
        return onTear(0.5);
    }

    private double nearestU() {
        // Projects impactPoint onto the tear axis and converts the distance from the midpoint into
        // u. A point 4 along the axis past the middle of a 16-long tear gives u = 0.75.
        double u = 0.5 + impactPoint.subtract(tearMid).dot(tearAxis) / tearLength;
        return Math.max(0, Math.min(1, u));
    }

    @Override
    protected void onTick() {
        // Decays before the phase runs, so the tick that strikes leaves cutMark at 1.0. It drops
        // below drawCut's 0.03 threshold 34 ticks later, since 0.9^34 ≈ 0.028.
        cutMark *= 0.9f;
        // Boundaries are inclusive. Every age after pullEnd goes to seal(), including ages past
        // sealEnd.
        if (age <= reachEnd) {
            reach();
        } else if (age <= rendEnd) {
            rend();
        } else if (age <= pullEnd) {
            pull();
        } else {
            seal();
        }
        // Runs after the phase has set this tick's span, and only until the first hit. The target
        // counts as crossed when its projected u falls inside the open interval.
        if (crossed == 0 && span > 0.02f) {
            double u = nearestU();
            if (u >= 0.5 - span * 0.5 && u <= 0.5 + span * 0.5) crossed = age;
        }
        // Debris and streams age every tick in every phase, so those spawned late in pull() keep
        // moving during the seal.
        advanceDebris();
        // A stream is removed once it is more than its life in ticks old.
        streams.removeIf(s -> age - s.born > s.life);
    }

    private void reach() {
        // Ramps from 1/reachEnd at age 1 up to 1 at reachEnd.
        float p = (float) age / reachEnd;
        claw = p;
        bend = p;
        cupSelf(0.5f + p * 0.4f);
        // The charge sounds play once, on the first tick.
        if (age == 1) {
            sound(source, SoundEvents.VEX_CHARGE, 0.9f, 0.8f);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 0.55f);
        }
        if (age % 3 == 0) sound(source, SoundEvents.BREWING_STAND_BREW, 0.45f, 0.5f + p * 0.5f);

        // Motes circling in onto the caster's hand.
        Vec3 hand = orbAnchor(source);
        // Three motes 2.1 rad apart circle the hand while their orbit shrinks from 1.4 to 0.5
        // times scale; each one moves back toward the hand.
        for (int i = 0; i < 3; i++) {
            double a = age * 0.4 + i * 2.1;
            Vec3 out = aroundAim(a).scale((1.4 - p * 0.9) * scale);
            mote(hand.add(out), out.normalize().scale(-0.1), 9, 0.055f * scale,
                    rnd.nextBoolean() ? PINK : VIOLET, WHITE, 0.0f, 0.95f);
        }
        if (age % 2 == 0) {
            // Motes rising off the ground around the target.
            Vec3 g = ground().add(jitter(targetBox.getXsize() * 0.9));
            mote(new Vec3(g.x, fieldY + 0.08, g.z), new Vec3(0, 0.05, 0), 14, 0.045f * scale,
                    VIOLET, DEEP, -0.004f, 0.95f);
        }
        traumaNear(0.06f * p, 26);
    }

    private void rend() {
        // Progress through the rend phase. The max(1, …) guard is never needed, because rendEnd is
        // at least reachEnd + 6.
        float p = (float) (age - reachEnd) / Math.max(1, rendEnd - reachEnd);
        // The claw drains by 0.12 per tick, and the bend decays toward a floor of 0.3.
        claw = Math.max(0.0f, claw - 0.12f);
        bend = Math.max(0.3f, bend * 0.94f);
        span = p;
        // The first rend tick fires the opening burst of sound and shake.
        if (!rent) {
            rent = true;
            thrustSelf(0.0f);
            sound(tearMid, SoundEvents.ENDERMAN_SCREAM, 1.0f, 0.9f);
            sound(tearMid, SoundEvents.NETHERITE_BLOCK_BREAK, 1.0f, 0.35f);
            sound(tearMid, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.7f);
            traumaNear(0.45f, 40);
        }
        // Sparks along the length opened so far.
        for (int i = 0; i < 4; i++) {
            // Picks u only within the part already open, 0.5 ± p/2, and places each spark across
            // the local width.
            double u = 0.5 + (rnd.nextDouble() - 0.5) * p;
            Vec3 at = onTear(u).add(tearWide.scale((rnd.nextDouble() - 0.5) * halfAt(u) * 2.0));
            mote(at, tearAxis.scale((u - 0.5) * 0.8).add(jitter(0.05)), 12 + rnd.nextInt(8), 0.07f * scale,
                    rnd.nextBoolean() ? WHITE : PINK, VIOLET, 0.0f, 0.96f);
        }
        // The grinding sound moves from the middle toward the u = 0.9 end as p grows.
        if (age % 2 == 0) sound(onTear(0.5 + p * 0.4), SoundEvents.GRINDSTONE_USE, 0.6f, 0.4f + p * 0.4f);
    }

    private void pull() {
        // The tear stays fully open for the whole pull phase.
        span = 1.0f;
        claw *= 0.85f;
        bend = Math.max(0.25f, bend * 0.97f);
        pressTarget(1.0f);

        if (age % 6 == 0) {
            sound(maw(), SoundEvents.ENDERMAN_TELEPORT, 0.55f, 0.55f);
            sound(maw(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.4f, 0.7f);
        }
        // Every second tick a new stream spawns, aimed into the middle half of the tear (u
        // 0.25..0.75).
        if (age % 2 == 0 && streams.size() < MAX_STREAMS) {
            Stream s = new Stream();
            double side = rnd.nextBoolean() ? 1 : -1;
            double u = 0.25 + rnd.nextDouble() * 0.5;
            s.into = onTear(u);
            // The start point lies 4..9 along the lateral axis on a random side, and -0.9..2.1
            // vertically. It is then kept at least 0.3 above the ground.
            s.from = s.into.add(lateral.scale(side * (4.0 + rnd.nextDouble() * 5.0)))
                    .add(0, (rnd.nextDouble() - 0.3) * 3.0, 0);
            s.from = new Vec3(s.from.x, Math.max(fieldY + 0.3, s.from.y), s.from.z);
            s.bow = side * (1.2 + rnd.nextDouble() * 1.6);
            s.born = age;
            s.life = 10 + rnd.nextInt(6);
            streams.add(s);
        }
        // Every third tick a chunk lifts from within about 5 of the ground point, with a dust puff
        // and a gravel sound.
        if (age % 3 == 0 && debris.size() < MAX_DEBRIS) {
            Vec3 at = ground().add(jitter(5.0)).add(0, 0.2, 0);
            Vec3 to = maw().subtract(at);
            Debris d = new Debris();
            d.pos = new Vec3(at.x, fieldY + 0.25, at.z);
            d.prev = d.pos;
            // The initial speed is 0.18..0.30 straight at the maw; advanceDebris keeps steering it
            // after that.
            d.vel = to.normalize().scale(0.18 + rnd.nextDouble() * 0.12);
            d.size = (float) ((0.16 + rnd.nextDouble() * 0.2) * scale);
            d.seed = rnd.nextLong();
            d.yaw = rnd.nextDouble() * Math.PI * 2;
            d.spin = (rnd.nextDouble() - 0.5) * 0.5;
            d.life = 22 + rnd.nextInt(10);
            debris.add(d);
            puff(d.pos, new Vec3(0, 0.05, 0), 22 + rnd.nextInt(10), 0.32f, 0.04f, GRIT, 0.26f);
            sound(d.pos, SoundEvents.GRAVEL_BREAK, 0.45f, 0.5f + rnd.nextFloat() * 0.3f);
        }
        // The cut waits for both the cut beat and the crossing. Example: cutAt 16 with crossed 18
        // cuts at 18. Because only pull() checks this, a target that never crosses before pullEnd
        // is never cut.
        if (!cutDone && crossed > 0 && age >= Math.max(cutAt, crossed)) {
            cutDone = true;
            cutMark = 1.0f;
            // The cut lands on the target once it lies across the opened tear.
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.6f);
            sound(impactPoint, SoundEvents.IRON_GOLEM_DAMAGE, 0.8f, 0.5f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
            traumaNear(0.85f, 44);
            strikeTarget(1.6f, React.SPIN);
            // 38 motes burst outward, spread about twice as wide along the tear axis as across it.
            for (int i = 0; i < 38; i++) {
                Vec3 out = tearAxis.scale((rnd.nextDouble() - 0.5) * 1.6)
                        .add(tearWide.scale((rnd.nextDouble() - 0.5) * 0.8)).add(jitter(0.3)).normalize();
                mote(impactPoint.add(out.scale(0.4)), out.scale(0.25 + rnd.nextDouble() * 0.4),
                        14 + rnd.nextInt(12), 0.085f * scale, rnd.nextInt(3) == 0 ? WHITE : PINK, DEEP, 0.015f, 0.96f);
            }
            for (int i = 0; i < 8; i++) {
                puff(impactPoint.add(jitter(0.7)), jitter(0.04), 26 + rnd.nextInt(12), 0.4f, 0.05f, VOID, 0.32f);
            }
        }
        if (age % 2 == 0) {
            // Embers drawn off the target's body into the maw.
            Vec3 at = onTargetBody();
            // Every second tick an ember leaves a point on the target and heads toward the maw at
            // 0.16.
            mote(at, maw().subtract(at).normalize().scale(0.16), 12, 0.06f * scale,
                    PINK, VIOLET, 0.0f, 0.96f);
        }
    }

    private void seal() {
        if (!sealing) {
            sealing = true;
            sound(tearMid, SoundEvents.SOUL_ESCAPE.value(), 0.6f, 1.1f);
            sound(tearMid, SoundEvents.METAL_BREAK, 0.8f, 0.4f);
            sound(tearMid, SoundEvents.GRINDSTONE_USE, 0.7f, 1.4f);
            traumaNear(0.25f, 30);
        }
        // Progress through the seal. span closes linearly to 0 at sealEnd and then stays at 0.
        float p = (float) (age - pullEnd) / Math.max(1, sealEnd - pullEnd);
        span = Math.max(0.0f, 1.0f - p);
        // The scar reaches full strength after five seal ticks.
        scar = Math.min(1.0f, scar + 0.2f);
        bend *= 0.9f;
        claw *= 0.85f;
        if (span > 0.05f && age % 3 == 0) {
            // Marks the two closing ends at u = 0.5 ± span/2, with motes pushed inward along the
            // axis. The chime's pitch rises as the seal progresses.
            double u = 0.5 - span * 0.5;
            Vec3 at = onTear(u);
            mote(at, tearAxis.scale(0.14), 12, 0.06f * scale, WHITE, PINK, 0.0f, 0.95f);
            mote(onTear(1.0 - u), tearAxis.scale(-0.14), 12, 0.06f * scale, WHITE, PINK, 0.0f, 0.95f);
            sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.4f, 1.2f + p);
        }
        if (span <= 0.05f) scar *= 0.88f;
    }

    private void advanceDebris() {
        // The maw is computed once, since tearMid and tearAxis are fixed.
        Vec3 maw = maw();
        Iterator<Debris> it = debris.iterator();
        while (it.hasNext()) {
            Debris d = it.next();
            Vec3 toward = maw.subtract(d.pos);
            // Age is incremented before the test. A chunk is dropped at the end of its life or
            // once within 0.8 of the maw (0.64 squared).
            if (++d.age >= d.life || toward.lengthSqr() < 0.64) {
                it.remove();
                continue;
            }
            d.prev = d.pos;
            // Each tick adds 0.035 toward the maw and then damps by 3%, so a chunk curves in
            // rather than flying straight.
            d.vel = d.vel.add(toward.normalize().scale(0.035)).scale(0.97);
            d.pos = d.pos.add(d.vel);
            d.yaw += d.spin;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Later calls draw on top of earlier ones in the same buffer.
        drawClaw(buffer, cam, camLeft, camUp, t);
        drawBend(buffer, cam, camLeft, camUp, t);
        drawLips(buffer, cam, t);
        drawStarBloom(buffer, cam, camLeft, camUp, t);
        drawStreams(buffer, cam, camLeft, camUp, t);
        drawCut(buffer, cam, camLeft, camUp);
        drawScar(buffer, cam, camLeft, camUp, t);
    }

    /** A shaded shell and four shards around the caster's hand while it charges. */
    private void drawClaw(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The hand shell is hidden once the effect is dying.
        if (claw <= 0.03f || dying) return;
        Vec3 hand = orbAnchor(source);
        // The radius grows from 0.33 to 0.66 times scale as claw goes from 0 to 1.
        float r = 0.55f * scale * (0.6f + claw * 0.6f);
        FxGeometry.sphereBand(buffer, cam, hand, dir, r, -1.4f, 1.4f, 3, 12,
                DEEP, PINK, 0.3f * claw * fade, 0.55f * claw * fade);
        for (int i = 0; i < 4; i++) {
            // Four shards 90° apart rotate with t, each pointing forward along the aim.
            double a = t * 0.16 + i * Math.PI / 2;
            Vec3 out = aroundAim(a);
            FxGeometry.shard(buffer, cam, hand.add(out.scale(r * 0.6)),
                    hand.add(out.scale(r * 1.1)).add(dir.scale(r * 1.5)),
                    r * 0.18f, VIOLET, WHITE, 0.75f * claw * fade);
        }
    }

    /** Camera-facing arcs around the target and a wavering ring on the ground beneath it. */
    private void drawBend(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bend <= 0.03f) return;
        float a = bend * fade;
        // Arc radius scales with the target's size but never drops below 1.8.
        float r = (float) Math.max(1.8, targetBox.getSize() * 1.5);
        for (int i = 0; i < BEND_ARCS; i++) {
            double lean = t * 0.05 + i * (Math.PI / 4);
            // Each arc is 14% smaller than the one before and leans 45° further. All of them
            // shrink by up to 18% at full bend, and each sweeps 1.15π.
            float rad = r * (1.4f - 0.14f * i) * (1.0f - bend * 0.18f);
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, targetCenter, rad, 0.10f * scale,
                    i % 2 == 0 ? VIOLET : PINK, 0.4f * a, 18, lean, lean + Math.PI * 1.15);
        }
        Vec3 g = ground();
        // The ground ring runs from 0.72 to 1.0 of a base radius 1.3 times r, split into WARP_SEGS
        // quads.
        double base = r * 1.3;
        double step = Math.PI * 2 / WARP_SEGS;
        for (int i = 0; i < WARP_SEGS; i++) {
            double a0 = step * i + t * 0.03;
            double a1 = step * (i + 1) + t * 0.03;
            // Three lobes around the ring, with radial wobble of up to ±22% scaled by bend, so the
            // ring goes circular as bend fades.
            double r0 = base * (1.0 + 0.22 * Math.sin(a0 * 3 + t * 0.12) * bend);
            double r1 = base * (1.0 + 0.22 * Math.sin(a1 * 3 + t * 0.12) * bend);
            double in0 = r0 * 0.72;
            double in1 = r1 * 0.72;
            double y = fieldY + 0.06;
            FxGeometry.quadShaded(buffer, cam,
                    g.x + Math.cos(a0) * in0, y, g.z + Math.sin(a0) * in0, DEEP, 0.05f * a,
                    g.x + Math.cos(a0) * r0, y, g.z + Math.sin(a0) * r0, VIOLET, 0.4f * a,
                    g.x + Math.cos(a1) * r1, y, g.z + Math.sin(a1) * r1, VIOLET, 0.4f * a,
                    g.x + Math.cos(a1) * in1, y, g.z + Math.sin(a1) * in1, DEEP, 0.05f * a);
        }
    }

    /** The glowing lips on both sides of the tear, with a fading flare outward. */
    private void drawLips(VertexConsumer buffer, Vec3 cam, float t) {
        if (span <= 0.02f) return;
        // Brightness pulses between 0.7 and 1.0 of fade.
        float a = fade * (0.7f + 0.3f * (float) Math.sin(t * 0.4));
        double lo = 0.5 - span * 0.5;
        double hi = 0.5 + span * 0.5;
        double step = (hi - lo) / TEAR_STEPS;
        for (int i = 0; i < TEAR_STEPS; i++) {
            double u0 = lo + step * i;
            double u1 = u0 + step;
            Vec3 p0 = onTear(u0);
            Vec3 p1 = onTear(u1);
            double h0 = halfAt(u0);
            double h1 = halfAt(u1);
            // Mirrors each strip on both sides of the tear's centre line.
            for (int s = -1; s <= 1; s += 2) {
                // Bright inner lip at 0.55 of the half-width, fading to the outer edge at 1.0. A
                // violet flare then fades to nothing at 1.5.
                Vec3 inner0 = p0.add(tearWide.scale(h0 * 0.55 * s));
                Vec3 outer0 = p0.add(tearWide.scale(h0 * s));
                Vec3 inner1 = p1.add(tearWide.scale(h1 * 0.55 * s));
                Vec3 outer1 = p1.add(tearWide.scale(h1 * s));
                Vec3 flare0 = p0.add(tearWide.scale(h0 * 1.5 * s));
                Vec3 flare1 = p1.add(tearWide.scale(h1 * 1.5 * s));
                FxGeometry.quadShaded(buffer, cam,
                        inner0.x, inner0.y, inner0.z, WHITE, 0.85f * a,
                        outer0.x, outer0.y, outer0.z, PINK, 0.1f * a,
                        outer1.x, outer1.y, outer1.z, PINK, 0.1f * a,
                        inner1.x, inner1.y, inner1.z, WHITE, 0.85f * a);
                FxGeometry.quadShaded(buffer, cam,
                        outer0.x, outer0.y, outer0.z, VIOLET, 0.45f * a,
                        flare0.x, flare0.y, flare0.z, VIOLET, 0.0f,
                        flare1.x, flare1.y, flare1.z, VIOLET, 0.0f,
                        outer1.x, outer1.y, outer1.z, VIOLET, 0.45f * a);
            }
        }
    }

    /** Soft glow bursts behind the stars that lie within the opened span. */
    private void drawStarBloom(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (span <= 0.05f) return;
        double lo = 0.5 - span * 0.5;
        double hi = 0.5 + span * 0.5;
        for (int i = 0; i < STARS; i++) {
            // Only stars inside the open span are drawn. The outermost possible star, at u = 0.08,
            // shows only once span reaches 0.84.
            if (starU[i] < lo || starU[i] > hi) continue;
            Vec3 at = starAt(i);
            float twinkle = 0.55f + 0.45f * (float) Math.sin(t * 0.22 + i * 1.7);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    starSize[i] * 2.6f, starSize[i] * 0.5f, 4, WHITE, WHITE,
                    0.15f * twinkle * fade, (float) (t * 0.03 + i));
        }
    }

    private Vec3 starAt(int i) {
        // starV × 0.7 keeps each star within ±0.455 of the local half-width, inside the void
        // sheet's 0.62.
        return onTear(starU[i]).add(tearWide.scale(halfAt(starU[i]) * starV[i] * 0.7));
    }

    /** The stars inside the tear, drawn into the fog buffer over the void sheet. */
    private void drawStars(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (span <= 0.05f) return;
        double lo = 0.5 - span * 0.5;
        double hi = 0.5 + span * 0.5;
        for (int i = 0; i < STARS; i++) {
            if (starU[i] < lo || starU[i] > hi) continue;
            Vec3 at = starAt(i);
            // Seat the point a hair off the void sheet so depth never eats it.
            at = at.add(cam.subtract(at).normalize().scale(0.25));
            // Uses the same twinkle phase as drawStarBloom, so each star and its glow pulse
            // together.
            float twinkle = 0.55f + 0.45f * (float) Math.sin(t * 0.22 + i * 1.7);
            float lit = 0.9f * twinkle * fade;
            float sz = starSize[i];
            // A star atom: a little shaded ball, four axis rays, and a camera-facing glint.
            FxGeometry.sphereBand(fog, cam, at, UP, sz, (float) (-Math.PI / 2), (float) (Math.PI / 2), 1, 5,
                    WHITE, WHITE, lit, lit);
            for (int s = -1; s <= 1; s += 2) {
                FxGeometry.shard(fog, cam, at, at.add(tearAxis.scale(sz * 2.4 * s)), sz * 0.35f, WHITE, WHITE, lit * 0.8f);
                FxGeometry.shard(fog, cam, at, at.add(tearWide.scale(sz * 2.4 * s)), sz * 0.35f, WHITE, WHITE, lit * 0.8f);
            }
            FxGeometry.starBurst(fog, cam, camLeft, camUp, at.x, at.y, at.z,
                    0.28f, 0.07f, 4, WHITE, WHITE, 0.28f * twinkle * fade, (float) (t * 0.03 + i));
        }
    }

    /** Grit ribbons drawn in from the sides toward the tear. */
    private void drawStreams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Stream s : streams) {
            // Fraction of the stream's life; t carries the fractional tick, so this moves smoothly
            // between ticks.
            float k = (t - s.born) / s.life;
            if (k < 0 || k > 1) continue;
            Vec3[] pts = new Vec3[STREAM_POINTS];
            Vec3 run = s.into.subtract(s.from);
            Vec3 bow = dir.scale(s.bow);
            for (int i = 0; i < STREAM_POINTS; i++) {
                double u = i / (double) (STREAM_POINTS - 1);
                // The head reaches 30% of the way in at k = 0 and the full run at k = 1. The bow
                // peaks at the middle point and straightens as k approaches 1.
                double pull = Math.sin(u * Math.PI) * (1.0f - k);
                Vec3 at = s.from.add(run.scale(u * (0.3 + 0.7 * k))).add(bow.scale(pull));
                // Ribbon points are kept at least 0.15 above the ground.
                pts[i] = new Vec3(at.x, Math.max(fieldY + 0.15, at.y), at.z);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.22f * scale, 0.03f * scale,
                    GRIT_LIT, PINK, 0.35f * (1 - k) * fade, 0.55f * (1 - k) * fade);
        }
    }

    /** The cut: a blade line from behind the impact point to the nearest lip, with a shard fan at the hit. */
    private void drawCut(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (cutMark <= 0.03f) return;
        // Length of the blade's tail behind the impact point, at least 1.
        double reach = Math.max(1.0, targetBox.getSize() * 0.85);
        double u = nearestU();
        Vec3 on = onTear(u);
        // Picks the lip on the same side of the tear as the impact point.
        double side = impactPoint.subtract(on).dot(tearWide) >= 0 ? 1 : -1;
        Vec3 lip = on.add(tearWide.scale(halfAt(u) * side));
        // The blade starts reach back along the tear axis from the impact point and ends on that
        // lip.
        Vec3 a = impactPoint.subtract(tearAxis.scale(reach));
        Vec3 b = lip;
        // Two offset side lines run alongside the main blade.
        Vec3 run = b.subtract(a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.42f * scale * cutMark, PINK, 0.45f * cutMark * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.16f * scale, WHITE, 0.95f * cutMark * fade);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 off = tearWide.scale(0.35 * s);
            // The side lines start 20% along the blade and extend up to 60% of it as cutMark
            // grows, so they shorten as it fades.
            Vec3 pa = a.add(run.scale(0.2)).add(off);
            Vec3 pb = pa.add(run.scale(0.6 * cutMark));
            FxGeometry.segment(buffer, cam, camLeft, camUp, pa, pb, 0.10f * scale,
                    s > 0 ? VIOLET : PINK, 0.6f * cutMark * fade);
        }
        // The shard fan at the bite.
        for (int i = 0; i < 6; i++) {
            // Angles run from -0.55 to 0.55 rad off the width axis, with shards alternating
            // between the two sides.
            double jit = (i - 2.5) * 0.22;
            double flip = i % 2 == 0 ? 1 : -1;
            Vec3 out = tearWide.scale(Math.cos(jit) * flip).add(tearAxis.scale(Math.sin(jit))).normalize();
            // Shard lengths cycle through 0.8, 1.1 and 1.4, scaled between half and full by
            // cutMark.
            double d = 0.8 + (i % 3) * 0.3;
            FxGeometry.shard(buffer, cam, impactPoint, impactPoint.add(out.scale(d * (0.5f + cutMark * 0.5f))),
                    0.10f * scale, VIOLET, WHITE, 0.8f * cutMark * fade);
        }
    }

    /** The scar line left along the tear while it seals. */
    private void drawScar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The scar is drawn only once sealing has begun.
        if (scar <= 0.03f || !sealing) return;
        // Drawn a little short of both ends of the tear.
        Vec3 a = onTear(0.08);
        Vec3 b = onTear(0.92);
        // Width wobbles between 0.8 and 1.0 of the outer glow's size.
        float wob = 0.9f + 0.1f * (float) Math.sin(t * 0.3);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.28f * scale * scar * wob, VIOLET, 0.3f * scar * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.08f * scale * scar, WHITE, 0.55f * scar * fade);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Fraction of the current tick elapsed, clamped to 0..1, used to interpolate debris
        // motion.
        double pt = Math.max(0, Math.min(1, (t - age)));

        for (Debris d : debris) {
            // Blends last tick's position toward the current one for smooth motion between ticks.
            Vec3 at = d.prev.lerp(d.pos, pt);
            // Each chunk fades linearly over its life.
            float left = 1.0f - (float) d.age / d.life;
            FxGeometry.boulder(fog, cam, at, d.size, d.size * 0.55f, d.size * 0.9f, 0.38f, d.seed,
                    d.yaw + d.spin * pt, GRIT, VOID, 0.85f * left * fade);
        }

        // Debris is drawn before this check, so it still shows after the tear has closed.
        if (span <= 0.02f) return;
        // The void sheet between the lips, a shade short of the glowing edge.
        double lo = 0.5 - span * 0.5;
        double hi = 0.5 + span * 0.5;
        double step = (hi - lo) / TEAR_STEPS;
        for (int i = 0; i < TEAR_STEPS; i++) {
            double u0 = lo + step * i;
            double u1 = u0 + step;
            Vec3 p0 = onTear(u0);
            Vec3 p1 = onTear(u1);
            // The void spans 0.62 of the half-width, past the lips' inner edge at 0.55 but well
            // short of their outer edge.
            double h0 = halfAt(u0) * 0.62;
            double h1 = halfAt(u1) * 0.62;
            Vec3 a0 = p0.add(tearWide.scale(h0));
            Vec3 b0 = p0.subtract(tearWide.scale(h0));
            Vec3 a1 = p1.add(tearWide.scale(h1));
            Vec3 b1 = p1.subtract(tearWide.scale(h1));
            FxGeometry.quadFace(fog, cam,
                    a0.x, a0.y, a0.z, b0.x, b0.y, b0.z,
                    b1.x, b1.y, b1.z, a1.x, a1.y, a1.z, VOID, 0.96f * fade);
        }
        // Stars are drawn after the sheet into the same buffer, so they sit over the void.
        drawStars(fog, cam, camLeft, camUp, t);
    }
}
