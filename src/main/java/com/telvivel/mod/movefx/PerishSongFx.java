package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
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
 * Perish Song. The user sings, and a ring of standing strands spreads out
 * across the floor. The user and the larger creatures standing nearby are each
 * marked in turn with a slowly turning numeral written in the air above them.
 * A low toll sounds once the marking is over.
 */
final class PerishSongFx extends AbstractSelfFx {

    /** One marked body: which entity, and when its numeral is written. */
    private static final class Mark {
        Entity who;
        int born;
        double phase;
        boolean voiced;
    }

    private static final int COLD = 0xFFDCF0FF;
    private static final int COLD_DEEP = 0xFF6E9FC8;
    private static final int BONE = 0xFFD9D3C5;
    private static final int OUTLINE = 0xFF08080E;
    private static final int NIB = 0xFFFFFFFF;

    /** Nominal length the beat marks below are authored against. */
    private static final int NOMINAL_TICKS = 56;
    private static final int SONG_END_N = 16;
    private static final int MARK_END_N = 34;
    private static final int SETTLE_END_N = 46;
    /** Ticks between one numeral being written and the next. */
    private static final int MARK_STEP = 2;

    // ---- Song ----
    /** Ring growth per tick, and the radius at which it is gone. */
    private static final double RING_SPEED = 2.4;
    private static final double RING_REACH = 64.0;
    private static final double RING_HEIGHT = 0.55;
    private static final int RING_SIDES = 48;

    private static final int TALLY_BEARINGS = 12;
    private static final int TALLY_PER_BEARING = 3;
    private static final double TALLY_GAP = 0.35;
    private static final float TALLY_TUBE = 0.07f;
    private static final int TALLY_SIDES = 3;

    // ---- Who is marked ----
    private static final int MAX_MARKS = 6;
    private static final double FIELD_RANGE = 16.0;
    /** A body small enough never to matter is never marked. */
    private static final double MIN_BODY = 0.60;
    private static final double MIN_BODY_HEIGHT = 0.8;
    /** Marked bodies must stand within this height of the singer's floor. */
    private static final double PLANE_SLACK = 3.0;
    /** A body must be at least this fraction of the singer's own size. */
    private static final double SIZE_SHARE = 0.5;

    // ---- The numerals ----
    /** The bodies marked, in the order their numerals are written. */
    private final List<Mark> marks = new ArrayList<>();
    private final int songEnd = beat(SONG_END_N);
    private final int markStart = songEnd;
    /**
     * Duration must be known here. For duration 56 this gives min(52, max(16+8+12=36, 34)) = 36.
     * The duration-4 cap wins over the floor, so a very short effect can end marking before every
     * numeral is fully written.
     */
    private final int markEnd = Math.min(duration - 4, Math.max(markStart + DRAW_TICKS + 12, beat(MARK_END_N)));
    /**
     * For duration 56: min(56, max(40, 46)) = 46. Settling never runs past the effect's end.
     */
    private final int settleEnd = Math.min(duration, Math.max(markEnd + 4, beat(SETTLE_END_N)));
    /** One full slow turn over the time left after the marking ends. */
    private final double spinSlow = Math.PI * 2 / Math.max(1, duration - markEnd);

    private static final int DRAW_TICKS = 8;
    /** Numeral height as a share of the body's height, clamped to GLYPH_MIN..GLYPH_MAX. */
    private static final double GLYPH_SHARE = 0.62;
    private static final double GLYPH_MIN = 0.85;
    private static final double GLYPH_MAX = 2.4;
    private static final int GLYPH_SEG = 20;
    private static final int GLYPH_SIDES = 3;
    private static final double GLYPH_TUBE = 0.055;
    private static final double GLYPH_OUTLINE = 0.088;

    // The numeral is two arcs stacked like a 3: angles in degrees, radii in
    // numeral heights.
    private static final double UPPER_FROM = 150, UPPER_TO = -75;
    private static final double LOWER_FROM = 75, LOWER_TO = -160;
    private static final double UPPER_R = 0.25, LOWER_R = 0.28;
    /** Spin per tick while the numerals are being written. */
    private static final double SPIN_FAST = 0.045;
    private static final float STEADY = 0.55f;

    private Vec3 origin;
    /** The floor the singer stands on — the ring and the marks both mind it. */
    private double groundY;
    private boolean counted, tolled;

    /** The held phrases of the song. */
    private static final int[] PHRASE = {3, 8, 13};
    private static final float[] PHRASE_PITCH = {1.05f, 0.86f, 0.70f};

    PerishSongFx(Entity target, Vec3 feet, float scale, int duration) {
        super(target, feet, scale, duration);
        this.origin = feet;
        this.groundY = feet.y;
    }

    /** A phrase mark, scaled from the song's master beat to this version of it. */
    private int beat(int nominal) {
        // Float division keeps the proportion for short effects. For duration 28, beat(16) =
        // round(8.0) = 8. The result is never below 1, so no beat falls on tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // ========================================================================
    // Derived geometry
    // ========================================================================

    private double ringRadius(float time) {
        return Math.max(0, (time - 1f) * RING_SPEED);
    }

    /** Height of the standing strands around the ring. */
    private float bandHeight() {
        return (float) Math.max(RING_HEIGHT, size() * 0.45);
    }

    /** Top centre of a marked body. */
    private Vec3 crownOf(Mark m) {
        AABB box = drawnBox(m.who);
        Vec3 c = box.getCenter();
        return new Vec3(c.x, box.maxY, c.z);
    }

    /** The point the numeral turns around: above the top of the body. */
    private Vec3 markAt(Mark m) {
        AABB box = drawnBox(m.who);
        // The lift is at least 0.55, or 40% of body height if larger, plus half the numeral
        // height. This keeps the numeral's lower part clear of the body's top.
        return crownOf(m).add(0, Math.max(0.55, box.getYsize() * 0.4) + glyphHeight(m) * 0.5, 0);
    }

    private double glyphHeight(Mark m) {
        double h = drawnBox(m.who).getYsize() * GLYPH_SHARE;
        return Math.max(GLYPH_MIN, Math.min(GLYPH_MAX, h));
    }

    /** How much of a numeral is written, in [0,1], eased over DRAW_TICKS. */
    private float written(Mark m, float time) {
        float k = (time - m.born) / DRAW_TICKS;
        if (k <= 0f) {
            return 0f;
        }
        if (k >= 1f) {
            return 1f;
        }
        // Smoothstep 3k²-2k³ gives zero slope at both ends. For example, k = 0.5 gives 0.5 and k =
        // 0.25 gives 0.156.
        return k * k * (3f - 2f * k);
    }

    /** Quick spin while marking, then the slow turn. */
    private double turnOf(Mark m, float time) {
        // Fast spin stops growing at markEnd. The slow term takes over from that point, so the
        // angle continues without a jump.
        double fast = Math.max(0.0, Math.min(time, markEnd) - m.born) * SPIN_FAST;
        // spinSlow is one full turn over (duration - markEnd), so each numeral has gone exactly
        // one extra turn when the effect ends.
        double slow = time > markEnd ? (time - markEnd) * spinSlow : 0.0;
        return m.phase + fast + slow;
    }

    /** Full brightness until the marking ends, then dimming as it settles. */
    private float glow(float time) {
        if (time <= markEnd) {
            return 1f;
        }
        // Math.max(1, ...) prevents a division by zero when settleEnd equals markEnd. Brightness
        // bottoms out at 0.55.
        float k = Math.min(1f, (time - markEnd) / Math.max(1, settleEnd - markEnd));
        return 1f - 0.45f * k;
    }

    // ========================================================================
    // Marking
    // ========================================================================

    /** The call is made: every strong body the song can reach is noted. */
    private void gatherMarks() {
        // This is set before the null checks, so marks are gathered at most once even if the level
        // or singer is missing then.
        counted = true;
        Entity me = targetEntity();
        ClientLevel level = Minecraft.getInstance().level;
        if (me == null || level == null) {
            return;
        }
        // The singer is always marked first; then the nearest qualifying bodies.
        addMark(me);
        double ownSize = drawnBox(me).getSize();
        List<Entity> found = new ArrayList<>();
        // getEntities leaves out the entity passed as its first argument, so the singer is not
        // found twice.
        for (Entity e : level.getEntities(me, drawnBox(me).inflate(FIELD_RANGE))) {
            if (e.isRemoved() || !(e instanceof LivingEntity) || e instanceof Player) {
                continue;
            }
            AABB box = drawnBox(e);
            // The size floor is the larger of MIN_BODY and half the singer's size. A singer of
            // size 2.0 needs bodies of at least 1.0.
            if (box.getSize() < Math.max(MIN_BODY, ownSize * SIZE_SHARE)
                    || box.getYsize() < MIN_BODY_HEIGHT
                    || Math.abs(box.minY - groundY) > PLANE_SLACK) {
                continue;
            }
            found.add(e);
        }
        // Nearest first, so when the cap is reached it is the farthest bodies that are dropped.
        found.sort((a, b) -> Double.compare(a.distanceToSqr(me), b.distanceToSqr(me)));
        for (Entity e : found) {
            if (marks.size() >= MAX_MARKS) {
                break;
            }
            addMark(e);
        }
    }

    private void addMark(Entity e) {
        Mark m = new Mark();
        m.who = e;
        // Each mark starts MARK_STEP ticks after the previous one. The singer starts at markStart
        // and the sixth mark at markStart+10. With DRAW_TICKS 8, the last numeral finishes at
        // markStart+18.
        m.born = markStart + marks.size() * MARK_STEP;
        m.phase = rnd.nextDouble() * Math.PI * 2;
        marks.add(m);
    }

    private static boolean alive(Mark m) {
        return m.who != null && !m.who.isRemoved();
    }

    // ========================================================================
    // Per-tick
    // ========================================================================

    @Override
    protected void onTick() {
        if (age == 1) {
            sing();
        }
        if (age <= songEnd) {
            phrase();
        }
        // This runs on the first tick at or after markStart, even if that exact tick was skipped.
        if (age >= markStart && !counted) {
            gatherMarks();
        }
        if (counted) {
            voiceMarks();
        }
        if (age >= markEnd && !tolled) {
            toll();
        }
    }

    private void sing() {
        channelSelf(songEnd);
        swaySelf(3, 12f);
        // Position is taken again at tick 1, not at construction, so the ring and floor follow
        // where the singer actually is when singing starts.
        origin = feet();
        groundY = origin.y;
        sound(origin, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.4f, 0.55f);
        sound(origin, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.32f, 0.62f);
        sound(origin, SoundEvents.BEACON_AMBIENT, 0.22f, 0.7f);
    }

    private void phrase() {
        for (int i = 0; i < PHRASE.length; i++) {
            if (age == beat(PHRASE[i])) {
                sound(head(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.30f, PHRASE_PITCH[i]);
                // The note carries: a mote rises with it.
                mote(head().add(0, size() * 0.3, 0),
                        new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        18 + rnd.nextInt(8), 0.04f, COLD, COLD_DEEP, -0.001f, 0.96f);
            }
        }
    }

    /** Each numeral is announced as it is scribed — a tap, not a chorus. */
    private void voiceMarks() {
        for (int i = 0; i < marks.size(); i++) {
            Mark m = marks.get(i);
            // Each numeral sounds once, on or after its born tick. A removed entity is never
            // voiced.
            if (m.voiced || age < m.born || !alive(m)) {
                continue;
            }
            m.voiced = true;
            Vec3 at = markAt(m);
            // Pitch falls with each later mark but is clamped. Index 5 gives 0.65 here and 0.60 on
            // the bit note.
            sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.24f, Math.max(0.55f, 1.0f - i * 0.07f));
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, Math.max(0.5f, 0.9f - i * 0.06f));
            // A wisp to draw the eye to it as it is written.
            for (int k = 0; k < 4; k++) {
                Vec3 p = at.add(jitter(glyphHeight(m) * 0.3));
                mote(p, jitter(0.012).add(0, 0.012, 0), 16 + rnd.nextInt(8),
                        0.035f, COLD, COLD_DEEP, 0f, 0.97f);
            }
        }
    }

    /** The marking is over: a low toll. */
    private void toll() {
        tolled = true;
        Vec3 at = head();
        sound(at, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.5f);
        sound(at, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.28f, 0.8f);
    }

    // ========================================================================
    // Rendering
    // ========================================================================

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float time) {
        wavefront(buf, cam, time);
        float glow = glow(time);
        for (Mark m : marks) {
            if (!alive(m)) {
                continue;
            }
            float drawn = written(m, time);
            if (drawn <= 0.01f) {
                continue;
            }
            numeral(buf, cam, m, time, drawn, glow);
            hair(buf, cam, m, drawn, glow);
        }
    }

    private void wavefront(VertexConsumer buf, Vec3 cam, float time) {
        float r = (float) ringRadius(time);
        // The ring reaches RING_REACH at time 1 + 64/2.4 ≈ 27.7, after which nothing is drawn.
        if (r <= 0.3f || r >= RING_REACH) {
            return;
        }
        float grow = (float) (r / RING_REACH);
        // Alpha falls off quadratically with spread. At r = 32 it is (0.5)² = 0.25 of fade.
        float a = (1f - grow) * (1f - grow) * fade;
        double low = groundY + 0.05;
        double high = low + bandHeight();

        // The whisker wall: a few strands standing side by side along the rim.
        for (int i = 0; i < TALLY_BEARINGS; i++) {
            double ang = Math.PI * 2 / TALLY_BEARINGS * i;
            double cx = Math.cos(ang), cz = Math.sin(ang);
            double tx = -cz, tz = cx; // tangent
            for (int s = 0; s < TALLY_PER_BEARING; s++) {
                // Strands are centred on the rim point. With three strands the offsets are -0.35,
                // 0 and +0.35 along the tangent.
                double off = (s - (TALLY_PER_BEARING - 1) / 2.0) * TALLY_GAP;
                double px = origin.x + cx * r + tx * off;
                double pz = origin.z + cz * r + tz * off;
                FxGeometry.cylinder(buf, cam, new Vec3(px, low, pz), new Vec3(px, high, pz),
                        TALLY_TUBE, TALLY_TUBE, TALLY_SIDES, COLD, COLD_DEEP, 0.85f * a, 0.25f * a);
            }
        }
        FxGeometry.ring(buf, cam, origin.x, groundY + 0.06, origin.z, r, 0.55f, COLD, 0.32f * a, RING_SIDES);
    }

    /** Draws a numeral as far as it is written, with a bright nib while writing. */
    private void numeral(VertexConsumer buf, Vec3 cam, Mark m, float time, float drawn, float glow) {
        double turn = turnOf(m, time);
        double h = glyphHeight(m);
        float tube = (float) (h * GLYPH_TUBE);
        // lit is the number of segments drawn, from 1 up to GLYPH_SEG-1 (19). The runs read
        // pts[lit], so 19 is the highest index used, within the 20 points.
        int lit = Math.max(1, (int) ((GLYPH_SEG - 1) * drawn));

        Vec3[] line = stroke(m, turn);
        run(buf, cam, line, tube, lit, glow);
        // A second copy a quarter turn round, so it reads from any side.
        run(buf, cam, stroke(m, turn + Math.PI / 2), tube, lit, glow);

        if (drawn < 1f) {
            // Where the line is being put down: the tip it ends at.
            Vec3 tip = line[lit];
            FxGeometry.sphereBand(buf, cam, tip, new Vec3(0, 1, 0), tube * 2.1f,
                    (float) (-Math.PI / 2), (float) (Math.PI / 2), 2, 7,
                    COLD, NIB, 0.7f * fade, 0.95f * fade);
        }
    }

    /**
     * The numeral's points, sized by the body and lifted above it, laid out in
     * the vertical plane facing {@code turn}: the upper arc, then the lower one.
     */
    private Vec3[] stroke(Mark m, double turn) {
        double h = glyphHeight(m);
        Vec3 at = markAt(m);
        Vec3 right = new Vec3(Math.cos(turn), 0, Math.sin(turn));
        Vec3[] pts = new Vec3[GLYPH_SEG];
        for (int i = 0; i < GLYPH_SEG; i++) {
            // f runs 0..1 across the points. Points 0–9 (f < 0.5) lie on the upper arc and 10–19
            // on the lower one. The segment from point 9 to point 10 joins the two arcs.
            double f = i / (double) (GLYPH_SEG - 1);
            double lx, ly;
            if (f < 0.5) {
                double a = Math.toRadians(UPPER_FROM + (UPPER_TO - UPPER_FROM) * (f / 0.5));
                lx = Math.cos(a) * UPPER_R * h;
                // The upper arc is centred UPPER_R·h above the mark point, and the lower arc
                // UPPER_R·h below it. Together they span the numeral height around markAt.
                ly = UPPER_R * h + Math.sin(a) * UPPER_R * h;
            } else {
                double a = Math.toRadians(LOWER_FROM + (LOWER_TO - LOWER_FROM) * ((f - 0.5) / 0.5));
                lx = Math.cos(a) * LOWER_R * h;
                ly = -UPPER_R * h + Math.sin(a) * LOWER_R * h;
            }
            // Only the horizontal offset turns with `right`. Height stays vertical, so the numeral
            // spins about a vertical axis.
            pts[i] = at.add(right.scale(lx)).add(0, ly, 0);
        }
        return pts;
    }

    /** A numeral's colour rises from bone toward cold along the stroke. */
    private void run(VertexConsumer buf, Vec3 cam, Vec3[] pts, float tube, int lit, float glow) {
        for (int i = 0; i < lit; i++) {
            // The colour parameter runs from 0.35 to 0.80 along the stroke, so the numeral never
            // reaches pure bone or pure cold.
            float t = i / (float) (GLYPH_SEG - 1);
            int c = FxGeometry.lerpColor(BONE, COLD, 0.35f + 0.45f * t);
            FxGeometry.cylinder(buf, cam, pts[i], pts[i + 1], tube, tube, GLYPH_SIDES,
                    c, c, 0.95f * glow * fade, 0.95f * glow * fade);
        }
    }

    /**
     * One pale strand from the body up to its numeral. It fades in with the
     * writing.
     */
    private void hair(VertexConsumer buf, Vec3 cam, Mark m, float drawn, float glow) {
        Vec3 numeral = markAt(m);
        // The foot sits slightly below the numeral's half-height, so the strand reaches into the
        // bottom of the lower arc.
        Vec3 anchor = numeral.subtract(0, glyphHeight(m) * 0.55, 0); // its foot
        Vec3 top = crownOf(m);
        double total = anchor.y - top.y;
        // This skips a strand that would be zero or inverted if the numeral did not sit above the
        // crown.
        if (total <= 0.05) {
            return;
        }
        FxGeometry.cylinder(buf, cam, top, anchor,
                0.018f, 0.030f, 3,
                COLD_DEEP, COLD, 0.10f * drawn * glow * fade, 0.30f * drawn * glow * fade);
    }

    /** The numerals' outline in the dark-slot pass, one step wider, so they
     *  stay legible over the world instead of getting lost against geometry. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float time) {
        for (Mark m : marks) {
            if (!alive(m)) {
                continue;
            }
            float drawn = written(m, time);
            if (drawn <= 0.01f) {
                continue;
            }
            double turn = turnOf(m, time);
            // The outline tube is 0.088/0.055 ≈ 1.6 times the lit tube, so the dark edge shows
            // around the bright stroke.
            float tube = (float) (glyphHeight(m) * GLYPH_OUTLINE);
            int lit = Math.max(1, (int) ((GLYPH_SEG - 1) * drawn));
            // The outline uses the same turn and lit count as the bright pass, so both layers stay
            // in step.
            outline(fog, cam, stroke(m, turn), tube, lit);
            outline(fog, cam, stroke(m, turn + Math.PI / 2), tube, lit);
        }
    }

    private void outline(VertexConsumer fog, Vec3 cam, Vec3[] pts, float tube, int lit) {
        for (int i = 0; i < lit; i++) {
            FxGeometry.cylinder(fog, cam, pts[i], pts[i + 1], tube, tube, 3,
                    OUTLINE, OUTLINE, 0.88f * fade, 0.88f * fade);
        }
    }
}
