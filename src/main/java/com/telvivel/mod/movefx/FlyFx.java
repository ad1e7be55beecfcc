package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A phantom hunt ending in a wing shear.
 * <p>
 * The beats, scaled from a 48-tick sheet: shadow (a wing-shaped mark grows on the
 * ground under the target) → descent (the bird drops from high above the mark along
 * a pale <b>flight column</b>) → <b>shear</b> (the wings cut through the target with
 * a crescent wake, the target is struck and two <b>air vortices</b> are shed) →
 * hover with two <b>wingbeats</b> (ground ring + dust).
 * <p>
 * The bird's size follows the user's body box (wingspan ∝ body).
 */
final class FlyFx extends AbstractMoveFx {

    // Palette: clear air crest (white core), pale arctic column, sky-blue trails,
    // tan strike dust, ground dust, and the near-black shadow.
    private static final int WHITE = 0xFFFFFFFF, PALE = 0xFFEAF4FF, SKY = 0xFFA8D2FF,
            TAN = 0xFFD8C39A, DUST = 0xFF6E6152, SHADOW = 0xFF171310;

    // --- Sheet: beat marks on a 48-tick nominal timeline, scaled to the real duration ---
    private static final int NOMINAL = 48;
    private static final int SHADOW_END = 12, DESCENT_END = 24, SHEAR_END = 34, HOVER_END = 48;
    private static final double ENTRY_HIGH = 26.0;          // height of the bird's entry above the field
    private static final int COLUMN_SIDES = 12, COLUMN_POINTS = 12, STRANDS = 2;

    private static final double STRAND_TURNS = 1.35;
    private static final double FLARE_HEIGHT = 4.0;

    private static final int CURTAIN_SEGS = 20, BEAT_SEGS = 14;
    private static final int VORTEX_SEGMENTS = 12, VORTEX_SIDES = 5, VORTEX_LIFE = 16;
    private static final int RING_SEGMENTS = 30;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    private static final class Vortex {
        Vec3 center, prev, drift, axis;
        float radius;
        int age;
    }

    private final List<Vortex> vortices = new ArrayList<>();

    // timing
    private final int shearTick;
    // random jaggedness for the darkness curtain walls
    private final double fieldY;
    /**
     * Sized to CURTAIN_SEGS; the wingbeat curtain reuses it modulo its length because BEAT_SEGS is
     * smaller.
     */
    private final double[] curtainJag = new double[20];

    // Sheet-scaled beat marks
    private final int shadowEnd, descentEnd, shearEnd, hoverEnd;
    private final int[] wingbeats;

    // mutable / latched state
    private Vec3 aimLine = new Vec3(1, 0, 0);
    private Vec3 shearAt, shearExit;       // wing-strike point; where the bird ends the shear
    private Vec3 markAt;                   // plumb point on the field for the shadow
    private float crescent, curtain, beatCurtain, beatFlash;
    private boolean struck;

    FlyFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        // The field plane is the floor of the target box
        this.fieldY = targetBox.minY;
        shadowEnd = beat(SHADOW_END);
        // Each act keeps at least a few ticks, even on short durations
        descentEnd = Math.max(shadowEnd + 5, beat(DESCENT_END));
        shearEnd = Math.max(descentEnd + 5, beat(SHEAR_END));
        // The strike lands a third of the way into the shear act, but never sooner than two ticks
        // after the descent ends; e.g. descent 24 and shear 34 give tick 27.
        shearTick = descentEnd + Math.max(2, (shearEnd - descentEnd) / 3);

        // The hover keeps at least six ticks so both wingbeats can still fire before the effect
        // ends.
        hoverEnd = Math.max(shearEnd + 6, beat(HOVER_END));
        // Wingbeats fall at fixed fractions of the hover's own length
        int gap = Math.max(4, hoverEnd - shearEnd);
        // Wingbeats count ticks after shearEnd, not absolute ages; a 14-tick hover gives beats at
        // 5 and 11. The gap floor of 4 keeps the two beats on distinct ticks even when the hover
        // is short.
        wingbeats = new int[]{Math.round(gap * 0.35f), Math.round(gap * 0.75f)};
        markAt = new Vec3(targetCenter.x, fieldY, targetCenter.z);
        for (int i = 0; i < CURTAIN_SEGS; i++) curtainJag[i] = 0.5 + rnd.nextDouble() * 0.8;
    }

    private int beat(int tick48) {
        // Maps a nominal mark onto the real duration, rounded and never below 1 so later divisions
        // by act length stay positive; e.g. mark 12 on a 96-tick run gives 24.
        return Math.max(1, Math.round(tick48 * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** The user's box, or a small box around the source once the user is gone. */
    private AABB body() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /** Horizontal approach line; keeps the previous one when the direction is vertical. */
    private Vec3 lane() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-vertical direction has no usable flat part, so the last lane is kept and the bird
        // never flips heading.
        return flat.lengthSqr() < 1.0e-6 ? aimLine : flat.normalize();
    }

    /** Wingspan, sized off the user's body box. */
    private double span() {
        // Floor of 0.9 keeps the bird visible on tiny bodies; e.g. a box size of 2.0 gives a span
        // of 1.5.
        return Math.max(0.9, body().getSize() * 0.75);
    }

    /** Entry point high above the mark, set back along the lane. */
    private Vec3 entry() {
        // Recomputed each call from markAt and aimLine, so the entry follows the mark while the
        // shadow act is still tracking the target.
        return new Vec3(markAt.x, fieldY + ENTRY_HIGH, markAt.z).subtract(aimLine.scale(1.5));
    }

    /** Strike height: near the top of the target box. */
    private double shoulderY() {
        // Never below 0.6 above the field, so flat target boxes still get a strike height off the
        // ground.
        return Math.max(fieldY + 0.6, targetBox.maxY - targetBox.getYsize() * 0.22);
    }

    // =========================================================================
    // WHERE THE BIRD IS, AND HOW SPREAD
    // =========================================================================

    /** Bird position this frame: descent → shear → hover, each eased. */
    private Vec3 bird(float t) {
        // Before the descent the bird stays parked at the entry point; it is only drawn after
        // shadowEnd.
        if (t <= shadowEnd) return entry();
        if (t <= descentEnd) {
            float k = clamp01((t - shadowEnd) / (descentEnd - shadowEnd));
            Vec3 from = entry();
            Vec3 to = new Vec3(markAt.x, shoulderY() + span() * 2.6, markAt.z).subtract(aimLine.scale(span() * 1.2));
            // Squaring k starts the dive slow and ends it fast, so it meets the glide point at
            // speed.
            return from.lerp(to, k * k);                          // accelerating dive
        }
        if (t <= shearEnd) {
            // The shear: a low swoop from the glide point across the mark and out the far side
            float k = clamp01((t - descentEnd) / (shearEnd - descentEnd));
            double turn = 1.0 - (1.0 - k) * (1.0 - k);            // ease-out: drop early
            double travel = k * k * (3.0 - 2.0 * k);              // smoothstep along the lane
            double y = shoulderY() + span() * 2.6 * (1.0 - turn);  // sinks to strike height
            // The bird runs from 1.2 spans before the mark to 3.0 spans past it along the lane.
            Vec3 flat = new Vec3(markAt.x, y, markAt.z).add(aimLine.scale(-span() * 1.2 + travel * span() * 4.2));
            // From the strike tick on, blend toward a point above the body center
            AABB live = body();
            Vec3 bodyPoint = live.getCenter().add(0, live.getYsize() * 0.4, 0);
            // Zero until shearTick, then pulls the swoop onto the user's body by shearEnd so the
            // hover starts from where the user actually is.
            float tie = clamp01((t - shearTick) / Math.max(1, shearEnd - shearTick));
            return flat.lerp(bodyPoint, tie);
        }
        // Hover: ease upward from wherever the shear left it
        AABB box = body();
        // The climb into the hover takes eight ticks, after which k stays at 1.
        float k = clamp01((t - shearEnd) / 8.0f);
        Vec3 hover = box.getCenter().add(0, box.getYsize() * (0.4 + 0.8 * k), 0);
        // shearExit is latched at the strike; before that there is no shear end to ease from.
        return shearExit == null ? hover : shearExit.lerp(hover, k * k * (3 - 2 * k));
    }

    /** Wing spread: furled during the dive, opening fully by the strike. */
    private float spread(float t) {
        // Wings stay mostly closed for the dive and open linearly until the strike tick.
        if (t <= descentEnd) return 0.14f;
        if (t <= shearTick)
            return 0.14f + 0.86f * clamp01((t - descentEnd) / Math.max(1, shearTick - descentEnd));
        return 1.0f;
    }

    // =========================================================================
    // TICK
    // =========================================================================

    @Override
    protected void onTick() {
        // Refreshed every tick before anything reads aimLine, so positions, vortices and marks all
        // share this tick's lane.
        aimLine = lane();

        // The mark follows the target until the descent starts
        if (age <= shadowEnd) markAt = new Vec3(targetCenter.x, fieldY, targetCenter.z);

        if (age <= shadowEnd) { // shadow: the mark grows, tan dust drawn in toward it
            if (age == 1) sound(markAt, SoundEvents.PHANTOM_SWOOP, 0.55f, 0.75f);
            if (age % 3 == 0) {
                float k = age / (float) shadowEnd;
                sound(markAt, SoundEvents.BREEZE_SHOOT, 0.35f + k * 0.4f, 0.7f + k * 0.9f);
            }
            if (age > shadowEnd / 2 && age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(markAt.add(out.scale(markSpan(age) * 1.4)).add(0, 0.08, 0),
                        out.scale(-0.04).add(0, 0.05, 0), 12, 0.05f, TAN, PALE, -0.004f, 0.95f);
            }
            // The shadow act returns early, so no fade-downs or vortex updates run before the
            // descent.
            return;
        }

        if (age <= descentEnd) { // descent: trail + rushing wind
            if (age == shadowEnd + 1) {
                sound(bird(age), SoundEvents.PHANTOM_SWOOP, 1.0f, 1.1f);
                sound(markAt, SoundEvents.BREEZE_WHIRL, 0.7f, 1.35f);
            }
            if (age % 2 == 0) {
                float k = clamp01((age - shadowEnd) / (float) (descentEnd - shadowEnd));
                sound(bird(age), SoundEvents.BREEZE_SHOOT, 0.5f + k * 0.4f, 1.2f + k * 0.7f);
            }
            Vec3 at = bird(age);
            for (int i = 0; i < 3; i++) // slipstream rising behind the diving bird
                mote(at.add(jitter(span() * 0.5)),
                        new Vec3(0, 0.18 + rnd.nextDouble() * 0.1, 0).add(jitter(0.03)),
                        8 + rnd.nextInt(5), 0.055f, rnd.nextInt(3) == 0 ? SKY : PALE, -1,
                        -0.003f, 0.96f);
            // Returning here also skips the decays; they only start once the shear act begins.
            return;
        }

        // The struck flag makes the strike fire once even if the tick repeats.
        if (age == shearTick && !struck) fireShear();

        if (age > descentEnd && age <= shearEnd) { // shear: wake rolls out behind the bird
            if (age % 2 == 0) sound(bird(age), SoundEvents.BREEZE_SHOOT, 0.4f, 1.6f);
            Vec3 at = bird(age);
            Vec3 back = aimLine.scale(-1);
            for (int i = 0; i < 2; i++)
                mote(at.add(jitter(span() * 0.45)),
                        back.scale(0.14 + rnd.nextDouble() * 0.1).add(jitter(0.03)),
                        9 + rnd.nextInt(5), 0.06f, PALE, SKY, 0.004f, 0.96f);
        }

        // Decays run every tick after the descent; e.g. crescent at 0.82 per tick falls under the
        // 0.03 draw cutoff in about 18 ticks.
        if (age > shearEnd) launch();
        crescent *= 0.82f;
        curtain *= 0.90f;
        beatCurtain *= 0.88f;
        beatFlash *= 0.80f;
        advanceVortices();
    }

    /** Sheds an air vortex to one side of the lane at the shear point. */
    private void shedVortex(int side) {
        Vortex v = new Vortex();
        Vec3 lateral = new Vec3(-aimLine.z, 0, aimLine.x).scale(side); // left/right of the lane
        // Each vortex starts 1.3 spans to its side of the strike and a little ahead along the
        // lane.
        v.center = shearAt.add(lateral.scale(span() * 1.3)).add(aimLine.scale(span() * 0.4));
        v.prev = v.center;
        v.drift = lateral.scale(0.055).add(aimLine.scale(0.03)).add(0, 0.018, 0);
        // Tilted slightly upward off the lane so the ring rolls forward rather than lying flat.
        v.axis = aimLine.add(0, 0.25, 0).normalize(); // near-horizontal: a rolling loop
        v.radius = (float) span() * 0.85f;
        vortices.add(v);
    }

    private void advanceVortices() {
        Iterator<Vortex> it = vortices.iterator();
        while (it.hasNext()) {
            Vortex v = it.next();
            v.prev = v.center;
            v.center = v.center.add(v.drift);
            v.radius += (float) span() * 0.055f;
            // Lifts the whole ring when its lower edge would dip under the floor, since the radius
            // keeps growing.
            if (v.center.y - v.radius < fieldY + 0.25) // keep the ring on/above the floor plane
                v.center = new Vec3(v.center.x, fieldY + 0.25 + v.radius, v.center.z);
            // Removes a vortex after VORTEX_LIFE ticks, so drawVortices never sees a non-positive
            // life fraction.
            if (++v.age >= VORTEX_LIFE) it.remove();
        }
    }

    private void fireShear() {
        struck = true;
        crescent = 1;
        curtain = 1;
        // The strike point uses impactPoint's ground position but the shoulder height of the
        // target box.
        shearAt = new Vec3(impactPoint.x, shoulderY(), impactPoint.z);
        // Latched now so the hover can ease out from where the shear would end.
        shearExit = bird(shearEnd);

        sound(shearAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.8f);   // meaty smack
        sound(shearAt, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.25f);
        sound(shearAt, SoundEvents.ENDER_DRAGON_FLAP, 1.0f, 0.7f);
        sound(shearAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.85f);

        traumaNear(0.85f, 34);
        strikeTarget(1.6f, React.KNOCKDOWN);

        shedVortex(1);
        shedVortex(-1);

        // Shear sparks: the wing edges ripping across the target, mostly flat along the lane
        for (int i = 0; i < 32; i++) {
            Vec3 out = aimLine.scale(0.7 + rnd.nextDouble() * 0.8)
                    .add(new Vec3(-aimLine.z, 0, aimLine.x).scale((rnd.nextDouble() - 0.5) * 1.6))
                    .add(0, rnd.nextDouble() * 0.5, 0).normalize();
            mote(shearAt.add(jitter(span() * 0.4)), out.scale(0.28 + rnd.nextDouble() * 0.4),
                    14 + rnd.nextInt(12), 0.075f, rnd.nextBoolean() ? WHITE : PALE, SKY, 0.015f, 0.95f);
        }
        // Ground scatter from the mark
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(new Vec3(markAt.x, fieldY + 0.12, markAt.z).add(out.scale(span() * 0.7)),
                    out.scale(0.16 + rnd.nextDouble() * 0.1).add(0, 0.02, 0),
                    28 + rnd.nextInt(14), 0.44f, 0.06f, DUST, 0.28f);
        }
    }

    /** Hover: wingbeats, plus dust and sand at the mark. */
    private void launch() {
        int since = age - shearEnd;
        // Only matches on the exact tick, so each wingbeat fires once.
        for (int w : wingbeats) if (since == w) {
            beatFlash = 1;
            beatCurtain = 1;
            Vec3 at = bird(age);
            sound(at, SoundEvents.ENDER_DRAGON_FLAP, 0.7f, 1.05f + rnd.nextFloat() * 0.2f);
            sound(at, SoundEvents.WIND_CHARGE_THROW, 0.55f, 1.3f);
            for (int i = 0; i < 10; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(new Vec3(at.x, fieldY + 0.1, at.z).add(out.scale(span() * 0.6)),
                        out.scale(0.11).add(0, 0.015, 0), 24 + rnd.nextInt(10), 0.36f, 0.05f, DUST, 0.22f);
            }
        }
        if (age < hoverEnd && age % 4 == 0) // dust drifting up at the mark
            mote(new Vec3(markAt.x, fieldY + 0.1, markAt.z).add(jitter(span() * 1.2)),
                    new Vec3(0, 0.03, 0).add(jitter(0.02)), 16, 0.045f, TAN, PALE, -0.002f, 0.96f);
        if (age < hoverEnd && age % 6 == 0)  // fine sand at the mark
            sound(markAt, SoundEvents.SAND_FALL, 0.22f, 1.1f + rnd.nextFloat() * 0.2f);
    }

    // =========================================================================
    // SOLID PASS
    // =========================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawColumn(buffer, cam, camLeft, camUp, t);
        drawBird(buffer, cam, camLeft, camUp, t);
        drawShear(buffer, cam, camLeft, camUp, t);
        drawVortices(buffer, cam, t);
        drawWingbeat(buffer, cam, t);
    }

    /** Pale flight column from the mark up to the entry point, with two strands
     *  spiralling up it. */
    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Shown from the end of the shadow act until two ticks past the strike.
        if (t <= shadowEnd || t > shearTick + 2 || dying) return;
        // Opens over three ticks, then thins to 30% as the wings spread for the strike.
        float open = clamp01((t - shadowEnd) / 3.0f) * (1.0f - clamp01((t - descentEnd) / Math.max(1, shearTick - descentEnd)) * 0.7f);
        if (open <= 0.03f) return;
        Vec3 foot = new Vec3(markAt.x, fieldY + 0.04, markAt.z);
        Vec3 top = entry();
        float rBase = (float) span() * 2.2f, rTop = (float) span() * 0.4f;

        FxGeometry.cylinder(buffer, cam, foot, top, rBase, rTop, COLUMN_SIDES, SKY, PALE, 0.22f * open * fade, 0.05f * open * fade);
        FxGeometry.cylinder(buffer, cam, foot, top, rBase * 0.5f, rTop * 0.5f, 8, PALE, WHITE, 0.16f * open * fade, 0.03f * open * fade);
        Vec3 hem = new Vec3(foot.x, foot.y + FLARE_HEIGHT, foot.z);
        FxGeometry.cylinder(buffer, cam, hem, foot, rBase * 0.9f, rBase * 1.45f, COLUMN_SIDES, PALE, SKY, 0.10f * open * fade, 0.26f * open * fade);
        FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.02, foot.z, rBase * 1.45f, (float) span() * 0.22f, PALE, 0.30f * open * fade, RING_SEGMENTS);

        for (int strand = 0; strand < STRANDS; strand++) {
            Vec3[] helix = new Vec3[COLUMN_POINTS + 1];
            // Opposite strands start half a turn apart, and both turn slowly with time.
            double phase = strand * Math.PI - t * 0.07;
            for (int i = 0; i <= COLUMN_POINTS; i++) {
                float k = i / (float) COLUMN_POINTS;
                double angle = phase - k * STRAND_TURNS * Math.PI * 2;
                double r = (rBase + (rTop - rBase) * k) * 0.85;
                helix[i] = new Vec3(foot.x + Math.cos(angle) * r, foot.y + (top.y - foot.y) * k, foot.z + Math.sin(angle) * r);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, helix, (float) Math.max(0.1, span() * 0.14), 0.03f, WHITE, SKY, 0.55f * open * fade, 0f);
        }
    }

    /** The bird: a body shard and two wings that open with spread(), pitched
     *  nose-down during the descent and turning onto the lane for the shear. */
    private void drawBird(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= shadowEnd || t > shearEnd + 10 || dying) return;
        Vec3 at = bird(t);
        double s = span();
        float open = spread(t);
        // After the shear the bird fades out linearly over twelve ticks.
        float a = fade * (t > shearEnd ? Math.max(0f, 1f - (t - shearEnd) / 12f) : 1f);
        if (a <= 0.03f) return;
        float bend = t <= descentEnd ? 0 : clamp01((t - descentEnd) / Math.max(1, shearTick - descentEnd));
        // Blends from pointing straight down toward the lane as the wings open; the guard keeps a
        // valid heading when the blend cancels.
        Vec3 fwd = new Vec3(0, -1, 0).scale(1 - bend).add(aimLine.scale(bend));
        fwd = fwd.lengthSqr() < 1.0e-6 ? aimLine : fwd.normalize();
        Vec3 side = new Vec3(-aimLine.z, 0, aimLine.x);
        double flap = Math.sin(t * 0.85) * 0.40 * open; // wing-tip bob

        Vec3 nose = at.add(fwd.scale(s * 0.95));
        Vec3 tail = at.subtract(fwd.scale(s * 1.10));
        FxGeometry.shard(buffer, cam, tail, nose, (float) (s * 0.24), PALE, WHITE, 0.90f * a); // body
        for (int right = -1; right <= 1; right += 2) {
            Vec3 root = at.add(side.scale(s * 0.18 * right));
            Vec3 tip = root.add(side.scale(s * (0.25 + 1.55 * open) * right))
                    .subtract(fwd.scale(s * (1.0 - 0.60 * open))).add(0, s * flap, 0);
            FxGeometry.shard(buffer, cam, root, tip, (float) (s * (0.12 + 0.20 * open)), WHITE, SKY, 0.75f * a);
            // Bright wing edge
            FxGeometry.segment(buffer, cam, camLeft, camUp, root, tip, (float) (s * 0.09), WHITE, 0.85f * a);
            Vec3 back = tip.subtract(fwd.scale(s * (1.6 + 2.2 * open)));
            FxGeometry.segment(buffer, cam, camLeft, camUp, tip, back, (float) (s * 0.05), SKY, 0.35f * a);
        }
        FxGeometry.shard(buffer, cam, at.subtract(fwd.scale(s * 0.7)), tail, (float) (s * 0.30), SKY, PALE, 0.55f * a); // tail
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, (float) s * 0.55f, WHITE, SKY, 0.30f * a, 10);
    }

    /** The shear: crescent arcs, a ring and a flash disc at the strike point,
     *  widening as they fade. */
    private void drawShear(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (crescent <= 0.03f || shearAt == null) return;
        float a = crescent * fade;
        // Rings widen as the crescent decays, so the shockwave spreads while it fades.
        float grow = 1.0f - crescent;
        // Turns the arcs to face along the lane.
        float yaw = (float) Math.atan2(-aimLine.x, aimLine.z);
        float r = (float) span() * (1.5f + grow * 1.6f);
        FxGeometry.arc(buffer, cam, shearAt.x, shearAt.y, shearAt.z, yaw, -1.45f, 1.45f, r, (float) span() * 0.55f, WHITE, 0.75f * a, 20);
        FxGeometry.arc(buffer, cam, shearAt.x, shearAt.y, shearAt.z, yaw, -1.15f, 1.15f, r * 0.72f, (float) span() * 0.26f, PALE, 0.85f * a, 16);
        FxGeometry.ring(buffer, cam, shearAt.x, shearAt.y, shearAt.z, (float) span() * (1.1f + grow * 2.4f), (float) span() * 0.24f, WHITE, 0.45f * a, RING_SEGMENTS);
        FxGeometry.disc(buffer, cam, shearAt, UP, (float) span() * (0.8f + grow * 1.5f), 18, WHITE, SKY, 0.30f * a, 0f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, shearAt, (float) span() * (1.3f + grow * 2.0f), (float) span() * 0.08f, PALE, 0.4f * a, 28);
    }

    /** The air rings shed at the shear, drifting outward and fading. */
    private void drawVortices(VertexConsumer buffer, Vec3 cam, float t) {
        // Partial-tick fraction used to interpolate vortex movement between ticks.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Vortex v : vortices) {
            float left = 1.0f - v.age / (float) VORTEX_LIFE;
            if (left <= 0) continue;
            float a = 0.5f * left * fade;
            Vec3 at = v.prev == null ? v.center : v.prev.lerp(v.center, pt);
            float tube = (float) span() * 0.16f * left * (0.85f + 0.15f * (float) Math.sin(t * 0.9 + v.age));
            ringOfAir(buffer, cam, at, v.axis, v.radius, tube, PALE, SKY, a);
            ringOfAir(buffer, cam, at, v.axis, v.radius * 0.72f, tube * 0.45f, WHITE, PALE, a * 0.8f); // inner core
        }
    }

    /** One ring of air: short tubes strung around a circle perpendicular to the axis. */
    private static void ringOfAir(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                  float radius, float tube, int colorA, int colorB, float alpha) {
        Vec3 n = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // Picks a reference not parallel to the axis so the cross product can't be zero.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref).normalize();
        Vec3 v = n.cross(u).normalize();
        final int segments = VORTEX_SEGMENTS;
        Vec3 prev = center.add(u.scale(radius));
        for (int i = 1; i <= segments; i++) {
            double ang = (i / (double) segments) * Math.PI * 2;
            Vec3 next = center.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, VORTEX_SIDES, colorA, colorB, alpha, alpha * 0.7f);
            prev = next;
        }
    }

    /** A wingbeat's aftershock, drawn over the bird: curved strokes per side
     *  plus the ground ring, gone in a few frames. */
    private void drawWingbeat(VertexConsumer buffer, Vec3 cam, float t) {
        if (beatFlash <= 0.03f) return;
        Vec3 at = bird(t);
        float a = beatFlash * fade;
        float yaw = (float) Math.atan2(-aimLine.x, aimLine.z);
        for (int side = -1; side <= 1; side += 2) {
            float from = side < 0 ? -1.5f : 0.35f, to = side < 0 ? -0.35f : 1.5f;
            FxGeometry.arc(buffer, cam, at.x, at.y, at.z, yaw, from, to,
                    (float) span() * 1.5f, (float) span() * 0.30f, WHITE, 0.55f * a, 12);
        }
        FxGeometry.ring(buffer, cam, at.x, fieldY + 0.05, at.z,
                (float) span() * (1.0f + (1.0f - beatFlash) * 2.2f), (float) span() * 0.18f,
                PALE, 0.35f * a, 22);
    }

    // =========================================================================
    // DARKNESS PASS
    // =========================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Shadow mark: dark spread wings on the ground, at the mark during the
        // shadow act and under the bird afterwards.
        float ms = markSpan(t);
        if (ms > 0.04f) {
            // After the shadow act the mark sits under the bird instead of the fixed plumb point.
            Vec3 plumb = t <= shadowEnd ? markAt : new Vec3(bird(t).x, fieldY, bird(t).z);
            float a = 0.60f * fade * (t <= shadowEnd ? 0.55f + 0.45f * clamp01(t / shadowEnd) : 1f);
            wingMark(fog, cam, new Vec3(plumb.x, fieldY + 0.03, plumb.z), aimLine, ms, spread(t), a);
        }
        // Shear curtain: a jagged ring of dust walls spreading out from the mark
        if (curtain > 0.03f && shearAt != null) {
            // The curtain reaches its full 4.4-span radius sixteen ticks after the strike.
            float r = (float) span() * (1.0f + clamp01((t - shearTick) / 16.0f) * 3.4f);
            float h = (float) span() * 0.50f * curtain;
            Vec3 base = new Vec3(markAt.x, fieldY + 0.02, markAt.z);
            for (int i = 0; i < CURTAIN_SEGS; i++) {
                double a0 = i * (Math.PI * 2 / CURTAIN_SEGS), a1 = (i + 1) * (Math.PI * 2 / CURTAIN_SEGS);
                Vec3 startPt = MoveFxDraw.onFlatRing(base, r, a0);
                Vec3 endPt = MoveFxDraw.onFlatRing(base, r, a1);
                FxGeometry.wall(fog, cam, startPt, endPt,
                        h * (float) curtainJag[i], DUST, TAN, 0.34f * curtain * fade, 0f);
            }
        }
        // Wingbeat sweep: the wind spreads outward from the bird's position,
        // not the mark
        if (beatCurtain > 0.03f) {
            Vec3 at = bird(t);
            // Wingbeat walls spread from 0.8 to 2.4 spans as beatCurtain decays.
            float r = (float) span() * (0.8f + (1.0f - beatCurtain) * 1.6f);
            float h = (float) span() * 0.34f * beatCurtain;
            Vec3 base = new Vec3(at.x, fieldY + 0.02, at.z);
            for (int i = 0; i < BEAT_SEGS; i++) {
                double a0 = i * (Math.PI * 2 / BEAT_SEGS), a1 = (i + 1) * (Math.PI * 2 / BEAT_SEGS);
                Vec3 startPt = MoveFxDraw.onFlatRing(base, r, a0);
                Vec3 endPt = MoveFxDraw.onFlatRing(base, r, a1);
                FxGeometry.wall(fog, cam, startPt, endPt, h * (float) curtainJag[i % curtainJag.length],
                        DUST, TAN, 0.26f * beatCurtain * fade, 0f);
            }
        }
    }

    /** The shadow mark: a dark body, two wings and a tail fan, flat on the ground. */
    private static void wingMark(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 fwd, float span, float open, float alpha) {
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        double len = span * 1.5;
        Vec3 nose = at.add(fwd.scale(len * 0.55)), hip = at.subtract(fwd.scale(len * 0.18)), tail = at.subtract(fwd.scale(len * 0.62));
        double bw = span * 0.20;
        double reach = span * (0.35 + 0.65 * open); // furled → spread
        // Body
        FxGeometry.quadFace(fog, cam, nose.x, nose.y, nose.z,
                at.x + side.x * bw, at.y, at.z + side.z * bw,
                hip.x, hip.y, hip.z,
                at.x - side.x * bw, at.y, at.z - side.z * bw, SHADOW, alpha);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 root = at.add(fwd.scale(len * 0.10)).add(side.scale(bw * s));
            Vec3 rear = hip.add(side.scale(bw * s));
            Vec3 tipFront = at.add(side.scale(reach * s)).add(fwd.scale(len * 0.02));
            Vec3 tipBack = at.add(side.scale(reach * 0.82 * s)).subtract(fwd.scale(len * 0.42));
            FxGeometry.quadFace(fog, cam, root.x, root.y, root.z,
                    tipFront.x, tipFront.y, tipFront.z,
                    tipBack.x, tipBack.y, tipBack.z,
                    rear.x, rear.y, rear.z, SHADOW, alpha * 0.92f);
        }
        Vec3 fanL = tail.add(side.scale(span * 0.34)), fanR = tail.subtract(side.scale(span * 0.34));
        FxGeometry.quadFace(fog, cam, hip.x + side.x * bw, hip.y, hip.z + side.z * bw,
                fanL.x, fanL.y, fanL.z, fanR.x, fanR.y, fanR.z,
                hip.x - side.x * bw, hip.y, hip.z - side.z * bw, SHADOW, alpha * 0.85f);
    }

    /** Shadow mark size: grows during the shadow act, widens through the
     *  descent and shrinks away after the strike. */
    private float markSpan(float t) {
        if (t <= shadowEnd) {
            float k = clamp01(t / shadowEnd);
            return (float) (span() * (0.14 + 1.06 * k * k)); // growing
        }
        if (t <= shearTick) { // widening as the dive comes in
            float k = clamp01((t - shadowEnd) / Math.max(1, shearTick - shadowEnd));
            return (float) (span() * (1.2 + 0.45 * k));
        }
        // Shrinks to nothing seven ticks after the strike.
        return (float) span() * 1.65f * (1f - clamp01((t - shearTick) / 7f)); // shrinks after the strike
    }
}
