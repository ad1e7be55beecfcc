package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Upper hand: read the target, cut up from the guard, land the palm.
 *
 * <ul>
 *   <li><b>Read</b> (ticks 1–{@code readEnd}): a tell line grows from the
 *       target toward the user's guard hand while the guard heats up.</li>
 *   <li><b>Cut</b> (until {@code landTick}): the guard hand glows and sheds
 *       motes along the rising axis.</li>
 *   <li><b>Hit</b> ({@code landTick}): a palm burst at the target's chin,
 *       motes along the tell line and a dust scuff on the ground.</li>
 * </ul>
 */
final class UpperHandFx extends AbstractMoveFx {

    // Palette.
    private static final int WHITE = 0xFFFF_FFFF;
    private static final int GLARE = 0xFFFF_F6E2;
    private static final int PALE_ORANGE = 0xFFFF_C98A;  // guard glow + cut motes
    private static final int EMBER = 0xFFFF_9A44;
    private static final int DUST = 0xFF4A_4238;
    private static final int TELL = 0xFF9A_A8B8;         // the tell line
    private static final int TELL_DEAD = 0xFF2A_3038;    // tell line after contact

    // Beats on a 34-tick base, rescaled to the actual duration; contact is
    // never earlier than PUNCH_CONTACT of the duration.
    private static final int NOMINAL = 34;
    private static final int READ_END = 5;
    private static final int LAND = 16;
    private static final int STOP = 22;
    private static final float PUNCH_CONTACT = 0.46f;

    // Tick on which the punch gesture starts.
    private static final int LEAD = 1;

    private static final int TELL_POINTS = 9;
    private static final double CHIN_HEIGHT = 0.62;

    private static final int PALM_SIDES = 20;
    private static final int RING_SIDES = 22;
    private static final int CONE_SIDES = 14;
    private static final int SCUFF_SIDES = 20;
    private static final int ASH = 11;
    private static final double FLOOR_LIFT = 0.06;

    private final Entity user;
    private final int readEnd;
    private final int landTick;
    private final int stopTick;

    private Vec3 tellOffset;   // tell end relative to the target's centre — rides a moving target
    private Vec3 palmAt;       // palm impact point at the target's chin
    private Vec3 cutAt;        // guard position captured at contact
    private Vec3 riseAxis = new Vec3(0, 1, 0);
    private Vec3 scuffAt;

    private float heat;        // guard glow
    private float palm;
    private float tell;
    private float cut;

    private double reachNow;

    private boolean opened;
    private boolean landed;

    UpperHandFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.readEnd = Math.max(2, beat(READ_END));
        // Contact lands on the latest of the rescaled LAND beat, PUNCH_CONTACT of the duration,
        // and two ticks after the read. For a 17-tick move: beat(16) = 8, ceil(17 * 0.46) = 8,
        // readEnd = max(2, 3) = 3, so landTick = 8.
        this.landTick = Math.max(readEnd + 2, Math.max(beat(LAND), (int) Math.ceil(duration * PUNCH_CONTACT)));
        // Keeps at least two ticks of hold between contact and stop, even when rounding squeezes
        // STOP onto LAND.
        this.stopTick = Math.max(landTick + 2, beat(STOP));
        contactMove();
    }

    private int beat(int nominal) {
        // Scales a beat on the 34-tick base to this duration, rounded and never below tick 1. A
        // 68-tick move gives beat(5) = 10.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /** The user's drawn box, or a box around the source once the user is gone. */
    private AABB body() {
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /**
     * The user's animation-posed box when available, so {@link #reach}
     * scales the move to the body as drawn.
     */
    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double measureReach() {
        AABB box = drawn();
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double reach() {
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /** Guard point: the main hand, in front of the user's chest. */
    private Vec3 guard() {
        AABB box = body();
        Vec3 chest = box.getCenter()
                .add(dir.scale(box.getXsize() * 0.45))
                .add(0, box.getYsize() * 0.1, 0);
        return mainHand(chest);
    }

    private Vec3 tellFrom() {
        return tellOffset == null ? targetCenter : targetCenter.add(tellOffset);
    }

    /** Chin point on the current posed target box, or the plain target box after a miss. */
    private Vec3 chin() {
        // After a miss the posed box is skipped and the plain target box is used.
        AABB posed = missed ? null : posedTargetBox();
        AABB frame = (posed != null ? posed : targetBox).inflate(0.06);
        double high = frame.minY + frame.getYsize() * CHIN_HEIGHT;
        // Keeps the chin at least 8% of the box height below the top, so a short box does not put
        // it on the crown.
        double capped = Math.min(high, frame.maxY - frame.getYsize() * 0.08);
        Vec3 at = new Vec3(targetCenter.x, Math.max(frame.minY, capped), targetCenter.z);
        // Moves the chin to where the line from the guard enters the inflated box, so the burst
        // sits on the surface facing the user. If there is no hit, the centre-line point is used.
        return frame.clip(guard(), at).orElse(at);
    }

    private float bead(float t) {
        // Spread over the cut span and never below 1, so landTick == readEnd cannot divide by
        // zero.
        float span = Math.max(1f, (float) (landTick - readEnd));
        // Clamped to 0..1. It is 0 through the read and reaches 1 at contact.
        return Math.max(0f, Math.min(1f, (t - readEnd) / span));
    }

    /* ---------------- logic ---------------- */

    @Override
    protected void onTick() {
        // Refresh the measured reach every tick.
        palm *= 0.84f;
        cut *= 0.88f;
        // Cached once per tick so the reach() calls in rendering do not re-measure the posed box
        // each frame. Before the first tick, reach() falls back to measuring.
        reachNow = measureReach();

        if (age == 1) {
            open();
        }
        if (age <= readEnd) {
            readAct();
        }
        if (age > readEnd && age < landTick) {
            cutAct();
        }
        // The landed flag makes the burst fire only once, even though holdAct() keeps running on
        // every later tick.
        if (age >= landTick && !landed) {
            palmAct();
        }
        if (age >= landTick) {
            holdAct();
        }
    }

    @Override
    protected void onMissed() {
        // Re-anchor the impact points once the target is missed.
        if (landed) {
            // Only re-anchored once contact has happened. Before that, palmAt and scuffAt are
            // still null and the render guards skip them.
            palmAt = chin();
            scuffAt = groundAt(targetCenter.x, targetCenter.z);
        }
    }

    private void open() {
        opened = true;
        tell = 1f;
        // Anchor the tell on the target's body, relative to its centre.
        Vec3 at = onTargetBody();
        // Stored as an offset rather than a point, so tellFrom() follows the target if it moves
        // after the read starts.
        tellOffset = at.subtract(targetCenter);
        sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.4f, 1.9f);
        sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.85f);
        // Time the punch gesture so it reaches contact on landTick.
        if (user != null) {
            // The gesture starts at LEAD and contact falls at PUNCH_CONTACT of its length, so its
            // length is (landTick - LEAD) / PUNCH_CONTACT. With landTick 16 that is round(15 /
            // 0.46) = 33 ticks.
            RigGestures.punch(user.getId(), LEAD, Math.round((landTick - LEAD) / PUNCH_CONTACT), targetId());
        }
    }

    /** The read: guard heating up, motes drifting from the target toward the guard. */
    private void readAct() {
        // Step size spreads the heat over the read so it reaches 1 by readEnd. The max guards
        // against a zero readEnd.
        heat = Math.min(1f, heat + 1f / Math.max(1, readEnd));
        Vec3 from = tellFrom();
        for (int i = 0; i < 2; i++) {
            mote(from.add(jitter(reach() * 0.1)), guard().subtract(from).normalize().scale(0.05).add(jitter(0.015)),
                    8 + rnd.nextInt(4), 0.04f * scale, TELL, WHITE, 0f, 0.95f);
        }
    }

    /** The cut: motes rising from the guard hand. */
    private void cutAct() {
        heat = 1f;
        // Plays the sweep sounds only on the first cut tick.
        if (age == readEnd + 1) {
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 1.7f);
            sound(body().getCenter(), SoundEvents.BREEZE_SHOOT, 0.6f, 1.9f);
        }
        Vec3 at = guard();
        for (int i = 0; i < 3; i++) {
            mote(at.add(jitter(reach() * 0.08)), riseFrom().scale(0.06).add(jitter(0.02)),
                    7 + rnd.nextInt(4), 0.05f * scale, PALE_ORANGE, GLARE, 0f, 0.94f);
        }
        if (age % 4 == 0) {
            sound(at, SoundEvents.COPPER_HIT, 0.25f, 1.8f);
        }
    }

    private Vec3 riseFrom() {
        Vec3 v = dir.add(0, 1.25, 0);
        // Falls back to straight up when the sum is near zero. Otherwise normalize() would divide
        // by almost nothing.
        return v.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : v.normalize();
    }

    /** Contact: palm burst, tell motes and ground dust. */
    private void palmAct() {
        landed = true;
        palm = 1f;
        cut = 1f;
        palmAt = chin();
        cutAt = guard();
        // The rise axis is frozen at contact, so the palm disc and cone keep their tilt even if
        // dir changes later.
        riseAxis = riseFrom();
        scuffAt = groundAt(targetCenter.x, targetCenter.z);

        strikeTarget(1.2f, React.RATTLE);
        traumaNear(0.48f, 28.0);

        sound(palmAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.9f);
        sound(palmAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 1.2f);
        sound(palmAt, SoundEvents.MACE_SMASH_AIR, 0.7f, 1.3f);
        sound(palmAt, SoundEvents.SHIELD_BLOCK, 0.6f, 0.8f);
        sound(palmAt, SoundEvents.COPPER_BULB_TURN_OFF, 0.55f, 0.7f);

        // Burst of motes around the aim, biased along the rising axis.
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(riseAxis.scale(0.55)).add(jitter(0.3));
            // Uses the rise axis when the jittered sum cancels out, so normalize() never sees a
            // zero vector.
            out = out.lengthSqr() < 1.0e-6 ? riseAxis : out.normalize();
            mote(palmAt, out.scale(0.16 + rnd.nextDouble() * 0.3), 14 + rnd.nextInt(10),
                    0.07f * scale, rnd.nextBoolean() ? WHITE : PALE_ORANGE, EMBER, 0.022f, 0.95f);
        }
        // Motes scattered along the tell line.
        Vec3 from = tellFrom();
        for (int i = 0; i < 11; i++) {
            // Starts 15% along the line, so no motes spawn right on the target end.
            Vec3 on = from.lerp(cutAt, 0.15 + rnd.nextDouble() * 0.85);
            mote(on.add(jitter(reach() * 0.06)), jitter(0.025).add(0, 0.02, 0),
                    30 + rnd.nextInt(16), 0.05f * scale, TELL, TELL_DEAD, 0.018f, 0.96f);
        }
        // Dust puffs on the ground around the target.
        for (int i = 0; i < 9; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0);
            Vec3 at = scuffAt.add(out.scale(reach() * (0.25 + rnd.nextDouble() * 0.35)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.12)),
                    out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.26f, 0.04f, DUST, 0.28f, 0.0016f, 0.94f);
        }
    }

    private void holdAct() {
        heat *= 0.9f;
        // The tell fades slowly during the hold, then faster from stopTick on.
        tell *= age >= stopTick ? 0.86f : 0.94f;
        if (heat > 0.08f && age % 2 == 0) {
            mote(guard().add(jitter(reach() * 0.07)), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                    10, 0.04f * scale, PALE_ORANGE, GLARE, -0.002f, 0.95f);
        }
        if (age == stopTick) {
            sound(tellFrom(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4f, 0.6f);
        }
    }

    /* ---------------- rendering ---------------- */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing draws before open(). Before that, tellOffset is unset and the tell has no
        // anchor.
        if (fade <= 0.03f || !opened) {
            return;
        }
        drawTell(buffer, cam, camLeft, camUp, t);
        drawHeat(buffer, cam, camLeft, camUp, t);
        drawPalm(buffer, cam, camLeft, camUp);
        drawScuff(buffer, cam);
    }

    /** Tell line: from the target toward the guard, or toward the contact guard point after landing. */
    private void drawTell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (tell <= 0.03f) {
            return;
        }
        Vec3 from = tellFrom();
        // After landing, the line ends at the guard point frozen at contact instead of following
        // the hand.
        Vec3 to = landed && cutAt != null ? cutAt : guard();
        // Before contact the line grows with bead(t). After contact it is fixed at 42% of the way
        // to the guard.
        float run = landed ? 0.42f : bead(t);
        if (run <= 0.02f) {
            return;
        }
        Vec3[] pts = new Vec3[TELL_POINTS];
        for (int i = 0; i < TELL_POINTS; i++) {
            double f = i / (double) (TELL_POINTS - 1) * run;
            // The sway tapers to zero at the far end, so the head stays on the line. Its size
            // scales with reach.
            double wave = Math.sin(f * 5.4 + t * 0.4) * reach() * 0.035 * (1.0 - f);
            pts[i] = from.lerp(to, f).add(aroundAim(Math.PI / 2.0).scale(wave));
        }
        int head = landed ? TELL_DEAD : WHITE;
        float a = tell * fade;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                (float) (reach() * 0.030), (float) (reach() * 0.016), TELL, head, 0.55f * a, 0.3f * a);
        if (!landed) {
            Vec3 at = pts[TELL_POINTS - 1];
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (reach() * 0.16), (float) (reach() * 0.04), 4, WHITE, TELL, 0.55f * a, t * 0.5f);
        }
    }

    /** Glow around and above the guard hand. */
    private void drawHeat(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (heat <= 0.04f || dying) {
            return;
        }
        float a = heat * fade;
        float w = (float) (reach() * 0.055);
        // Tries one edge direction first and uses the other only if the first draws nothing.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 220, w, PALE_ORANGE, WHITE, 0.9f * a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 220, w, PALE_ORANGE, WHITE, 0.9f * a);
        }
        Vec3 at = guard();
        Vec3 rise = landed ? riseAxis : riseFrom();
        FxGeometry.cylinder(buffer, cam, at.subtract(rise.scale(reach() * 0.16)), at.add(rise.scale(reach() * 0.34)),
                (float) (reach() * 0.11) * heat, 0f, 14, PALE_ORANGE, GLARE, 0.34f * a, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (reach() * 0.20) * heat, (float) (reach() * 0.05), 4, GLARE, WHITE, 0.3f * a, t * 0.35f);
    }

    /** The palm: expanding disc, cone, ring and star, plus the cut shard. */
    private void drawPalm(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (palm <= 0.03f || palmAt == null) {
            return;
        }
        float open = 1f - palm;
        float a = palm * fade;
        // The radius grows as palm decays: 1x reach * 0.34 at contact, up to 2.1x when palm nears
        // 0.
        float r = (float) (reach() * 0.34) * (1f + open * 1.1f);
        FxGeometry.disc(buffer, cam, palmAt.add(riseAxis.scale(r * 0.1)), riseAxis, r, PALM_SIDES,
                WHITE, PALE_ORANGE, 0.6f * a, 0.1f * a);
        FxGeometry.cylinder(buffer, cam, palmAt.subtract(riseAxis.scale(r * 0.75)),
                palmAt.add(riseAxis.scale(r * 0.18)), 0f, r * 0.8f, CONE_SIDES, EMBER, GLARE, 0f, 0.45f * a);
        FxGeometry.ringDir(buffer, cam, palmAt.x, palmAt.y, palmAt.z, riseAxis, r * (1.05f + open * 0.9f),
                r * 0.2f, PALE_ORANGE, 0.55f * a, RING_SIDES);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, palmAt.x, palmAt.y, palmAt.z,
                r * 0.55f, r * 0.12f, 4, WHITE, GLARE, 0.35f * a, palm * 0.4f);
        if (cut > 0.05f) {
            // Shard behind the palm, pointing back along the tell line.
            Vec3 along = tellFrom().subtract(palmAt);
            Vec3 back = palmAt.subtract(riseAxis.scale(r * 0.2));
            // If the palm sits on the tell origin, the shard points back against dir instead of
            // normalizing a zero vector.
            Vec3 out = along.lengthSqr() > 1.0e-6 ? along.normalize() : dir.scale(-1);
            FxGeometry.shard(buffer, cam, back, back.add(out.scale(r * (0.4f + cut * 0.5f))),
                    r * 0.1f * cut, TELL_DEAD, TELL, 0.7f * cut * fade);
        }
    }

    /** Ground ring under the target. */
    private void drawScuff(VertexConsumer buffer, Vec3 cam) {
        if (palm <= 0.03f || scuffAt == null) {
            return;
        }
        float open = 1f - palm;
        float r = (float) (reach() * (0.45 + open * 0.75));
        FxGeometry.ring(buffer, cam, scuffAt.x, scuffAt.y + FLOOR_LIFT, scuffAt.z,
                r, (float) (reach() * 0.16), GLARE, 0.34f * palm * fade, SCUFF_SIDES);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!landed || tell <= 0.04f || fade <= 0.03f) {
            return;
        }
        // Dark ribbon along the landed tell line, sagging as the tell fades.
        Vec3 from = tellFrom();
        // Uses the contact guard point when there is one, and the live guard otherwise.
        Vec3 to = cutAt != null ? cutAt : guard();
        Vec3[] pts = new Vec3[TELL_POINTS];
        for (int i = 0; i < TELL_POINTS; i++) {
            // Covers the same 42% span as the landed tell ribbon in drawTell, so the dark band
            // lines up under it.
            double f = i / (double) (TELL_POINTS - 1) * 0.42;
            // The sag is zero at the target end and grows along the line as the tell fades.
            pts[i] = from.lerp(to, f).add(0, -reach() * 0.05 * (1.0 - tell) * f, 0);
        }
        float a = 0.55f * tell * fade;
        FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                (float) (reach() * 0.036), (float) (reach() * 0.010), TELL_DEAD, TELL_DEAD, a, 0f);
    }
}
