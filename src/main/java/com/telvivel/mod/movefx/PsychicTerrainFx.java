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
 * Psychic Terrain. The first act <b>writes</b> a sigil flat on the ground, the second makes the
 * construct <b>spawn</b>: a ring of six sigils and an outer ring of twelve slide out one after
 * another into formation, each chiming as it locks, and the third has them <b>move</b>: the
 * formation turns, neighbours counter-rotating, while rune bands and filaments rise off the field.
 *
 * <p>Every beat is a fraction of a 46-tick reference window, so a short cast plays the same
 * sequence compressed.</p>
 */
final class PsychicTerrainFx extends AbstractSelfFx {

    private static final int VIOLET = 0xFF9A4CFF, ROSE = 0xFFFF52D8, STROKE_WHITE = 0xFFFFE9FF;
    /** Reference window the beats were choreographed against; everything scales from this. */
    private static final int NOMINAL_TICKS = 46;
    /** Ends of the three acts, in reference ticks (they scale like {@link #beat}). */
    private static final int WRITE_END_N = 14, SPAWN_END_N = 32, MOVE_END_N = 46;
    /** Clamp range of the field radius in blocks; LIFT raises the mark off the ground, FIELD_EASE is
     *  the per-tick rate at which the mark follows the terrain field. */
    private static final double FIELD_MIN_RADIUS = 7, FIELD_MAX_RADIUS = 18, LIFT = 0.035, FIELD_EASE = 0.18;
    private static final int OUTER_POINTS = 40, INNER_POINTS = 28;
    private static final double INNER_R = 0.72, HEART_R = 0.3;
    private static final int HEX = 6, SPOKES = 3;
    private static final float STROKE_DRAW = 2.5f;
    private static final int GEN2 = HEX, GEN3 = HEX * 2, SIGILS = 1 + HEX + GEN3;
    /** Sigil radius as a fraction of the field radius, per generation. */
    private static final double GEN1_SIZE = 0.30, GEN2_SIZE = 0.155, GEN3_SIZE = 0.088;
    /** Slot ring radii as fractions of the field radius; the outer ring sits outside the inner one. */
    private static final double GEN2_RING = 0.58, GEN3_RING = 0.88;
    private static final int SLIDE_TICKS_N = 5;
    private static final float TURN_RATE = 0.35f;
    /** Point stride used when drawing the strokes of each generation's sigil. */
    private static final int[] STRIDE = {1, 3, 4};
    private static final float LOCK_FLASH_TICKS = 5f;
    /** Colour of the middle field band, blended into the filaments. */
    private static final int FIELD_SPOKE = 0xFF6FA8FF;
    private static final int FIELD_RINGS = 3, FILAMENTS = 40, FILAMENT_TICKS = 6;
    private static final int EYE = 0xFFE6B6FF;

    private final int writeEnd, spawnEnd, moveEnd;
    private final int slideTicks;

    /** The sigil, generated once in unit coordinates (rotation and placement happen at render time). */
    private final double[][][] strokes;

    /**
     * Per-sigil plan: slot 0 is the core, 1..6 the inner ring, 7..18 the outer ring, two per
     * inner-ring sigil, one on each flank. Each piece slides out from its parent's seat.
     */
    private final int[] gen = new int[SIGILS], parent = new int[SIGILS];
    private final double[] slotAngle = new double[SIGILS], slotRing = new double[SIGILS];
    private final int[] launch = new int[SIGILS], spin = new int[SIGILS];
    /** Sigils 1..18, sorted by the tick they lock in. */
    private final int[] clickOrder = new int[SIGILS - 1];

    /** Filament roots in unit-disc coordinates (area-uniform), with per-filament height and sway phase. */
    private final double[] filX = new double[FILAMENTS], filZ = new double[FILAMENTS];
    private final float[] filHigh = new float[FILAMENTS], filPhase = new float[FILAMENTS];

    private Vec3 mark;
    private double fieldRadius;

    // Sound cursors, so each cue plays once:
    private int strokesHeard, locksHeard, lastLockTick = -1;

    PsychicTerrainFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Beats scale with the duration, with floors so short casts still play every act.
        writeEnd = Math.max(6, beat(WRITE_END_N));
        // Slide length scales like the beats but with a floor of 3 ticks, so a very short cast
        // never divides a slide into zero or one tick. At 46 ticks it is 5; at 23 ticks it rounds
        // to 3.
        slideTicks = Math.max(3, Math.round(SLIDE_TICKS_N * duration / (float) NOMINAL_TICKS));
        // Spawn must fit the writing end, six inner launches a tick apart, a host slide plus a
        // flank slide, and a tick of slack. Otherwise outer-ring sigils could lock after the turn
        // act starts. With 5-tick slides that is at least writeEnd + 18.
        spawnEnd = Math.max(writeEnd + 6 + slideTicks * 2 + 2, beat(SPAWN_END_N));
        // The turn act keeps at least six ticks, which matches the eased start in turn().
        moveEnd = Math.max(spawnEnd + 6, beat(MOVE_END_N));
        strokes = buildSigil();
        plan();
        scatterFilaments();
    }

    private void scatterFilaments() {
        for (int i = 0; i < FILAMENTS; i++) {
            // The square root of a uniform value makes the roots area-uniform on the disc. A plain
            // uniform radius would crowd them toward the centre.
            double radius = Math.sqrt(rnd.nextDouble()), angle = rnd.nextDouble() * Math.PI * 2;
            filX[i] = Math.cos(angle) * radius;
            filZ[i] = Math.sin(angle) * radius;
            filHigh[i] = rnd.nextFloat();
            filPhase[i] = rnd.nextFloat() * (float) Math.PI * 2f;
        }
    }

    private int beat(int referenceTicks) {
        // Never below 2, so that written() divides by at least 1 when it uses writeEnd - 1.
        return Math.max(2, Math.round(referenceTicks * duration / (float) NOMINAL_TICKS));
    }

    /** Strokes of the sigil in unit coordinates: outer circle, inner circle, hexagon edges, three
     *  spokes and a small core triangle. */
    private static double[][][] buildSigil() {
        List<double[][]> out = new ArrayList<>();
        out.add(circle(1, OUTER_POINTS));
        out.add(circle(INNER_R, INNER_POINTS));
        for (int i = 0; i < HEX; i++) {
            // The hexagon starts a quarter turn back, so its first vertex points along -z, and the
            // edges chain vertex to vertex.
            double a0 = Math.PI * 2 / HEX * i - Math.PI / 2, a1 = Math.PI * 2 / HEX * (i + 1) - Math.PI / 2;
            out.add(new double[][]{{Math.cos(a0) * INNER_R, Math.sin(a0) * INNER_R}, {Math.cos(a1) * INNER_R, Math.sin(a1) * INNER_R}});
        }
        // Three spokes from the core out to the rim.
        for (int i = 0; i < SPOKES; i++) {
            // The spokes are offset by 30 degrees from the hexagon, which puts them between its
            // vertices.
            double angle = Math.PI * 2 / SPOKES * i + Math.PI / 6;
            out.add(new double[][]{{Math.cos(angle) * HEART_R, Math.sin(angle) * HEART_R}, {Math.cos(angle), Math.sin(angle)}});
        }
        // A circle of three points is the core triangle, with four points because the first
        // repeats to close it.
        out.add(circle(HEART_R, 3));
        return out.toArray(new double[0][][]);
    }

    private static double[][] circle(double radius, int points) {
        // The array holds points + 1 entries so the last point repeats the first and the outline
        // closes. Every stroke has at least two points, which nib() and drawSigil() rely on.
        double[][] pts = new double[points + 1][2];
        for (int i = 0; i <= points; i++) {
            double angle = Math.PI * 2 / points * i;
            pts[i][0] = Math.cos(angle) * radius;
            pts[i][1] = Math.sin(angle) * radius;
        }
        return pts;
    }

    private void plan() {
        gen[0] = 0;
        parent[0] = 0;
        spin[0] = 1;
        for (int i = 0; i < HEX; i++) {
            int s = 1 + i;
            gen[s] = 1;
            parent[s] = 0;
            slotAngle[s] = Math.PI * 2 / HEX * i + Math.PI / 6;
            slotRing[s] = GEN2_RING;
            launch[s] = writeEnd + i;
            spin[s] = (i & 1) == 0 ? -1 : 1;
        }
        for (int i = 0; i < GEN3; i++) {
            int s = 1 + HEX + i;
            int host = 1 + i % HEX;
            gen[s] = 2;
            parent[s] = host;
            // The first six outer pieces sit 0.42 rad before their host and the next six sit after
            // it, giving each host one piece on each flank.
            slotAngle[s] = slotAngle[host] + (i < HEX ? -0.42 : 0.42);
            slotRing[s] = GEN3_RING;
            // Launch once the host has locked; the second flank one tick later.
            launch[s] = lockTick(host) + 1 + i / HEX;
            spin[s] = (i & 1) == 0 ? 1 : -1;
        }
        for (int i = 0; i < clickOrder.length; i++) {
            clickOrder[i] = i + 1;
        }
        // Insertion sort by lock tick.
        for (int i = 1; i < clickOrder.length; i++) {
            int v = clickOrder[i];
            int j;
            // The comparison is strict, so pieces that lock on the same tick keep their index
            // order. This stable order is what spawnAct walks.
            for (j = i - 1; j >= 0 && lockTick(clickOrder[j]) > lockTick(v); j--) {
                clickOrder[j + 1] = clickOrder[j];
            }
            clickOrder[j + 1] = v;
        }
    }

    private int lockTick(int s) {
        return launch[s] + slideTicks;
    }

    private Vec3 mark() {
        // This falls back to the feet until the first tick sets the mark, so render calls before
        // then still have a position.
        return mark == null ? feet().add(0, LIFT, 0) : mark;
    }

    /** Ease the mark and the field radius toward the terrain field standing under the mark. */
    private void followField() {
        double[] ground = new double[4];
        // Without a standing terrain field the mark and radius stay where they are. The ground
        // array is filled as x, y, z and then the radius.
        if (!TerrainFieldFx.standingField(mark(), ground)) return;
        Vec3 want = new Vec3(ground[0], ground[1] + LIFT, ground[2]);
        // The mark moves 18% of the remaining gap each tick, so it converges without snapping. A
        // 1-block offset becomes 0.82 after one tick.
        mark = mark().add(want.subtract(mark()).scale(FIELD_EASE));
        fieldRadius += (ground[3] - fieldRadius) * FIELD_EASE;
    }

    /** 0..1 progress of the writing act. */
    private float written(float t) {
        return Math.min(1, Math.max(0, t / (writeEnd - 1f)));
    }

    private Vec3 seat(int s, float t) {
        if (s == 0) return mark();
        // This recurses up the parent chain, core to inner to outer, so an outer piece slides from
        // wherever its host currently sits. The depth is at most 3.
        Vec3 start = seat(parent[s], t);
        double radius = slotRing[s] * fieldRadius;
        Vec3 slot = mark().add(Math.cos(slotAngle[s]) * radius, 0, Math.sin(slotAngle[s]) * radius);
        float k = Math.min(1, Math.max(0, (t - launch[s]) / slideTicks));
        // Smoothstep easing: k = 0.5 gives 0.5, and both ends have zero speed so the sigil settles
        // gently into its slot.
        float eased = k * k * (3 - 2 * k);
        return start.lerp(slot, eased);
    }

    /** Sigil radius as a fraction of the field — generations shrink down the tree. */
    private double sigilRadius(int s) {
        // Generation 0 is the core, 1 the inner ring and 2 the outer ring. Any other value would
        // fall to the outer-ring size.
        return fieldRadius * (gen[s] == 0 ? GEN1_SIZE : gen[s] == 1 ? GEN2_SIZE : GEN3_SIZE);
    }

    private double turn(int s, float t) {
        if (t <= spawnEnd) return 0;
        // The angle is rate × time × accel, so over the first six ticks it grows quadratically and
        // then turns linear. At 3 ticks in, the angle is 0.35 × 3 × 0.5 = 0.525 rad.
        float accel = Math.min(1, (t - spawnEnd) / 6f); // 6-tick eased start: rings never lurch
        return spin[s] * TURN_RATE * (t - spawnEnd) * accel;
    }

    private float lockFlash(int s, float t) {
        if (s == 0) return 0;
        float k = (t - lockTick(s)) / LOCK_FLASH_TICKS;
        // The flash is 1 at the lock tick and falls linearly to 0 over LOCK_FLASH_TICKS. It is 0
        // outside that window, and the core never flashes.
        return k < 0 || k > 1 ? 0 : 1 - k;
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            // The mark is seeded here so followField starts from the feet, and renderCore skips
            // drawing until it is set.
            mark = feet().add(0, LIFT, 0);
            // The field radius is clamped between 7 and 18 blocks, so a size of 3 gives 10.8.
            fieldRadius = Math.max(FIELD_MIN_RADIUS, Math.min(FIELD_MAX_RADIUS, size() * 3.6));
            // Channel through the write and spawn acts.
            channelSelf(spawnEnd);
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.25f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.30f, 1.4f);
        }
        // The field is followed every tick, in all acts, so sigils keep tracking terrain that
        // moves or resizes.
        followField();
        if (age <= writeEnd) writeAct();
        else if (age <= spawnEnd) spawnAct();
        else turnAct();
    }

    /** Act one: the sigil is written stroke by stroke, each stroke a rising note, the nib shedding motes. */
    private void writeAct() {
        gatherSelf(0.25f + 0.35f * ((float) age / writeEnd));
        // This counts strokes whose start has been reached, which lines up with the per-stroke
        // reveal in drawSigil.
        int drawn = (int) (written(age) * strokes.length);
        // The loop catches up: if several strokes begin between ticks, each still gets its own
        // rising note.
        while (strokesHeard < drawn && strokesHeard < strokes.length) {
            sound(mark(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 0.85f + strokesHeard * 0.075f);
            strokesHeard++;
        }
        Vec3 tip = nib(age);
        if (tip != null) {
            mote(tip, new Vec3(0, 0.05 + rnd.nextDouble() * 0.03, 0).add(jitter(0.02)),
                    9 + rnd.nextInt(5), 0.045f, STROKE_WHITE, ROSE, -0.002f, 0.94f);
        }
        if (age == writeEnd) {
            sound(mark(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.15f);
            sound(mark(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.30f, 0.95f);
        }
    }

    private void spawnAct() {
        if (age == writeEnd + 1) {
            thrustSelf(0);
            sound(mark(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.40f, 0.85f);
            sound(mark(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.30f, 1.45f);
            sound(mark(), SoundEvents.GLASS_PLACE, 0.22f, 1.7f);
        }
        // Locks in lock-tick order; pitch rises with the generation.
        while (locksHeard < clickOrder.length && lockTick(clickOrder[locksHeard]) <= age) {
            int built = clickOrder[locksHeard];
            locksHeard++;
            // Motes are still shed for every piece; only the chime is limited to one per tick.
            if (lastLockTick != age) { // one chime per tick, however many pieces lock on it
                lastLockTick = age;
                float tone = 1.25f + gen[built] * 0.30f;
                sound(seat(built, age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.20f, tone);
                sound(seat(built, age), SoundEvents.GLASS_PLACE, 0.16f, 1.5f + rnd.nextFloat() * 0.25f);
            }
            // Each lock sheds a ring of motes around its sigil.
            Vec3 at = seat(built, age);
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2, r = sigilRadius(built);
                mote(at.add(Math.cos(a) * r, 0.02, Math.sin(a) * r), new Vec3(0, 0.05, 0),
                        10 + rnd.nextInt(6), 0.040f, ROSE, STROKE_WHITE, -0.002f, 0.95f);
            }
        }
        // A soft ticking under the spawn act.
        if (age % 3 == 0) {
            sound(mark(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.45f + rnd.nextFloat() * 0.45f);
        }
    }

    private void turnAct() {
        if (age == spawnEnd + 1) {
            swaySelf(2, 20f);
            sound(mark(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.30f, 0.85f);
            sound(mark(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.28f, 1.05f);
        }
        // Periodic bells stop two ticks before the end so none starts as the effect closes.
        if (age % 6 == 0 && age < moveEnd - 2) {
            sound(mark(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.14f, 1.4f + rnd.nextFloat() * 0.4f);
        }
        // Motes drift up off the rim of a random sigil.
        if (age % 3 == 0) {
            int s = rnd.nextInt(SIGILS);
            Vec3 at = seat(s, age);
            double r = sigilRadius(s), a = rnd.nextDouble() * Math.PI * 2;
            mote(at.add(Math.cos(a) * r, 0.05, Math.sin(a) * r), new Vec3(0, 0.035, 0),
                    16, 0.038f, VIOLET, ROSE, -0.001f, 0.97f);
        }
    }

    /** The pen tip at time t while writing, on the core sigil; null once writing ends. */
    private Vec3 nib(float t) {
        float rev = written(t);
        if (rev >= 1) return null;
        float at = rev * strokes.length;
        // Both clamps keep the indices in range when progress lands exactly on a boundary.
        int s = Math.min(strokes.length - 1, (int) at);
        double[][] pts = strokes[s];
        float k = at - s;
        // Within a stroke the pen moves at a constant rate per segment, not per unit length.
        int i = Math.min(pts.length - 2, (int) (k * (pts.length - 1)));
        double f = k * (pts.length - 1) - i;
        double[] p = pts[i], q = pts[i + 1];
        double radius = fieldRadius * GEN1_SIZE;
        return mark().add((p[0] + (q[0] - p[0]) * f) * radius, 0.02, (p[1] + (q[1] - p[1]) * f) * radius);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (mark == null) return;
        drawEyes(buffer, cam, left, up, t);
        float k = handover(t);
        // The floor dims by up to 0.14 as the construct takes over the stage.
        float base = 0.40f - 0.14f * k; // the floor dims as the construct takes over the stage
        for (int s = 0; s < SIGILS; s++) {
            // The core is always drawn; other sigils appear only once launched, starting from the
            // parent's seat.
            if (s > 0 && t < launch[s]) continue; // not launched yet
            float reveal = s == 0 ? written(t) : 1, sliding = s == 0 ? 1
                    : Math.min(1, Math.max(0, (t - launch[s]) / slideTicks));
            float glow = lockFlash(s, t);
            // alpha combines the floor, the slide progress and the lock flash, is capped at 1, and
            // is then faded.
            float alpha = Math.min(1, base + 0.35f * sliding + 0.55f * glow) * fade;
            drawSigil(buffer, cam, left, up, seat(s, t), sigilRadius(s), turn(s, t),
                    reveal, STRIDE[gen[s]], alpha, s == 0);
        }
        drawNib(buffer, cam, t);
        drawField(buffer, cam, left, up, t, k);
        drawRim(buffer, cam, t);
    }

    private void drawNib(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 at = nib(t);
        if (at == null) return;
        float a = fade;
        FxGeometry.sphereBand(buffer, cam, at.add(0, 0.07, 0), new Vec3(0, 1, 0), 0.085f, -1.57f, 1.57f, 2, 8,
                STROKE_WHITE, ROSE, 0.95f * a, 0.5f * a);
        FxGeometry.disc(buffer, cam, at, new Vec3(0, 1, 0), 0.3f, 14, STROKE_WHITE, ROSE, 0.35f * a, 0f);
    }

    /** A pair of eyes ahead of the caster's face during the writing act, each staring down at the
     *  ground being written. */
    private void drawEyes(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float presence = t <= writeEnd ? Math.min(1, t / 3f)
                : Math.max(0, 1 - (t - writeEnd) / 5f);
        if (presence <= 0.02f) return;
        float a = presence * fade;
        Vec3 eye = mouth();
        // The gaze is the horizontal direction from the body centre to the mouth. When they
        // coincide, it falls back to a direction derived from the camera's left vector.
        Vec3 gaze = new Vec3(eye.x - center().x, 0, eye.z - center().z);
        if (gaze.lengthSqr() < 1e-6) {
            Vec3 horiz = new Vec3(left.x, 0, left.z);
            gaze = horiz.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : horiz.cross(new Vec3(0, 1, 0)).normalize();
        } else {
            gaze = gaze.normalize();
        }
        Vec3 across = gaze.cross(new Vec3(0, 1, 0));
        // This guards the cross product in case the gaze turns out vertical.
        across = across.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : across.normalize();
        double gap = Math.max(0.16, size() * 0.16);
        double look = size() * 0.28;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 eyeAt = eye.add(gaze.scale(look)).add(across.scale(gap * side));
            FxGeometry.sphereBand(buffer, cam, eyeAt, new Vec3(0, 1, 0),
                    (float) (gap * 0.36 * (0.85 + 0.15 * Math.sin(t * 0.3 + side))), -(float) 1.57, (float) 1.57, 2, 8,
                    STROKE_WHITE, VIOLET, 0.95f * a, 0.45f * a);
            // The sight line: the eye stares at the spot where the ground is being written.
            Vec3 target = mark().add(gaze.scale(fieldRadius * 0.3)).add(across.scale(gap * side * 2)).add(0, 0.02, 0);
            FxGeometry.segment(buffer, cam, left, up, eyeAt, target, 0.030f, EYE, 0.28f * a);
        }
    }

    /** Once the construct hands over: three counter-turning rune bands on the field, and near the
     *  end filaments rising off it, fading toward the rim. */
    private void drawField(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t, float k) {
        if (k <= 0.01f) return;
        Vec3 at = mark();
        // Three bands at different radii and spin rates, alternating direction.
        for (int band = 0; band < FIELD_RINGS; band++) {
            // Even bands turn forward and odd bands backward, and each outer band is 18% slower.
            float spin = t * (band % 2 == 0 ? 0.35f : -0.26f) * (1 - band * 0.18f);
            FxGeometry.glyph(buffer, cam, at.x, at.y + 0.012 + band * 0.004, at.z,
                    (float) (fieldRadius * (0.42 + 0.29 * band)), 6 + band * 3, 0.09f, spin,
                    band == 1 ? FIELD_SPOKE : ROSE, (0.26f - 0.05f * band) * k * fade, true);
        }
        // Filaments grow up over the last FILAMENT_TICKS ticks, swaying outward.
        float rise = Math.min(1, Math.max(0, (t - (moveEnd - FILAMENT_TICKS)) / (float) FILAMENT_TICKS));
        if (rise <= 0.01f) return;
        for (int i = 0; i < FILAMENTS; i++) {
            // The unit-disc roots are scaled by the current field radius, so the filaments follow
            // the field as it eases.
            double reach = filX[i] * fieldRadius, out = filZ[i] * fieldRadius, radius = Math.sqrt(reach * reach + out * out);
            float wall = edge(radius, fieldRadius);
            if (wall <= 0.02f) continue;
            double lean = Math.sin(t * 0.03 + filPhase[i]) * 0.20;
            // At the centre there is no outward direction, so that filament only rises.
            double pushX = radius < 1e-4 ? 0 : reach / radius, pushZ = radius < 1e-4 ? 0 : out / radius;
            Vec3 base = new Vec3(at.x + reach, at.y, at.z + out);
            Vec3 tip = base.add(pushX * lean, (0.55 + 0.55 * filHigh[i]) * rise, pushZ * lean);
            FxGeometry.segment(buffer, cam, left, up, base, tip, 0.022f,
                    FxGeometry.lerpColor(ROSE, FIELD_SPOKE, k), 0.30f * k * wall * fade);
        }
    }

    /** Fade weight: 1 inside 80% of the field radius, falling to 0 at the rim. */
    private static float edge(double radius, double fieldRadius) {
        if (radius >= fieldRadius) return 0;
        double core = fieldRadius * 0.80;
        if (radius <= core) return 1;
        // The weight falls linearly across the outer 20%: with a field of 10, a radius of 9 gives
        // 0.5.
        return (float) (1 - (radius - core) / (fieldRadius - core));
    }

    /** The field's rim, fading in as the construct hands over. */
    private void drawRim(VertexConsumer buffer, Vec3 cam, float t) {
        if (t <= spawnEnd) return;
        float k = handover(t) * fade;
        Vec3 at = mark();
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.006, at.z, (float) fieldRadius, 0.12f, VIOLET, 0.22f * k, 56);
    }

    private float handover(float t) {
        if (t <= spawnEnd) return 0;
        // The handover rises from 0 at the end of spawn to 1 at moveEnd. moveEnd is always above
        // spawnEnd, so there is no division by zero.
        return Math.min(1, (t - spawnEnd) / (moveEnd - spawnEnd));
    }

    /** One sigil, drawn at {@code at}: placed flat, rotated by {@code rot} about the up axis, its
     *  strokes revealed up to {@code reveal}; strokes sample every {@code stride} points. */
    private void drawSigil(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at,
                           double radius, double rot, float reveal, int stride, float alpha,
                           boolean emphasis) {
        if (alpha <= 0.02f) return;
        double cos = Math.cos(rot), sin = Math.sin(rot);
        float width = (float) Math.max(0.035, radius * 0.045);
        for (int s = 0; s < strokes.length; s++) {
            // Stroke s is revealed across the reveal range [s/n, (s+1)/n]. A fully revealed sigil
            // gives 1 for every stroke.
            float stroke = Math.min(1, Math.max(0, reveal * strokes.length - s));
            if (stroke <= 0) continue;
            double[][] pts = strokes[s];
            int full = pts.length - 1;
            // At least one segment is shown, so a stroke that has just started is still visible.
            int shown = Math.max(1, (int) Math.ceil(full * stroke));
            Vec3 prev = place(at, radius, cos, sin, pts[0]);
            // The stride is capped at a third of the stroke's segments, so a two-point hexagon
            // edge or the three-segment triangle is never skipped over.
            int step = Math.max(1, Math.min(stride, Math.max(1, full / 3))); // fine strokes must keep their corners
            for (int idx = 0; idx < shown; ) {
                // Clamping to the last shown point ends a strided outline exactly where it is
                // revealed.
                int next = Math.min(idx + step, shown);
                Vec3 nxt = place(at, radius, cos, sin, pts[next]);
                // Emphasis: a soft halo under the pen line.
                if (emphasis) {
                    FxGeometry.segment(buffer, cam, left, up, prev, nxt, width * 2.6f, VIOLET, Math.min(1, alpha * 0.22f));
                }
                FxGeometry.segment(buffer, cam, left, up, prev, nxt, width, s < 2 ? ROSE : VIOLET, Math.min(1, alpha * 0.85f));
                prev = nxt;
                idx = next;
            }
        }
    }

    /**
     * This rotates the unit point about the up axis, then scales it and lays it flat at at.y. Unit
     * x maps to world x and unit y to world z.
     */
    private static Vec3 place(Vec3 at, double radius, double cos, double sin, double[] p) {
        return new Vec3(at.x + (p[0] * cos - p[1] * sin) * radius, at.y,
                at.z + (p[0] * sin + p[1] * cos) * radius);
    }
}
