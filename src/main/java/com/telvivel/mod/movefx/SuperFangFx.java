package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * SUPER FANG. A gauge of rungs climbs the foe's body up to its middle, the user's jaw
 * closes in, and the bite lands on the line the gauge reached. Afterwards a stack of
 * plates lifts off the bitten height and fades, the rungs drop away one by one, and dust
 * settles around the foe's feet.
 *
 * <h3>The foe's own size sets the measures</h3>
 * Every span comes from {@link #victim()}: the rungs climb the foe's measured height and
 * the bar and plates are sized off its width.
 *
 * <h3>What the dark pass draws</h3>
 * {@link #renderDark} lays a dark stroke under the bar, a short rising column after the
 * bite, and a thin post from the floor to one end of the bar.
 */
final class SuperFangFx extends AbstractMoveFx {

    // ---- palette --------------------------------------------------------
    private static final int ENAMEL = 0xFFF6_F9FC;
    private static final int GREY   = 0xFFC6_CFD6;
    private static final int WHITE  = 0xFFFF_FFFF;
    private static final int GLINT  = 0xFFFF_E9A0;
    private static final int NOTCH  = 0xFF16_161C;
    private static final int DUST   = 0xFF4A_4A4A;

    // beats on a 48-tick nominal run: gauge ends, bite lands, rest closes
    private static final int NOMINAL        = 48;
    private static final int GAUGE_END      = 14;
    private static final int BITE_NOMINAL   = 26;
    private static final int CLOSE_NOMINAL  = 42;

    /** The bite never lands earlier than this fraction of the run. */
    private static final float CONTACT_MIN = 0.46f;
    /** …and, unless that lower bound is later, never after this fraction. */
    private static final float CONTACT_MAX = 0.62f;
    /** The headbutt is timed this many ticks ahead of the bite. */
    private static final int HEADBUTT_LAG = 5;

    private static final int RUNGS = 6;       // rungs laid while the gauge climbs
    private static final int BAR_SIDES = 12;

    private static final int    PLATES           = 7;
    private static final int    PLATE_SIDES      = 16;
    private static final float  LIFT_TICKS       = 11f;   // plates from bite to gone
    private static final float  RUNG_FADE        = 9f;

    private static final int   RAIN_PER_TICK = 3;
    private static final float RAIN_GRAVITY  = 0.010f;
    private static final float RAIN_DRAG     = 0.965f;
    private static final double FLOOR_LIFT     = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** The entity using the move; may be null. */
    private final Entity user;

    /** The beats, scaled by {@link #duration}. */
    private final int gaugeEnd, biteTick, closeTick;

    private static final class Rung {
        Vec3 at;
        int born;
        int out = -1;
        float half;
    }
    private final List<Rung> rungs = new ArrayList<>();

    /** Strength of the bar; pushed up by each act and decaying every tick. */
    private float bar;

    private int biteAt = -1;
    private boolean bitten;
    private int rungsLaid, rungsOut;

    /**
     * Measured every tick from the posed boxes, so the gauge and the bite follow the foe
     * as it currently stands; renders reuse these values.
     */
    private AABB victimNow;
    private double  halfNow;
    private double  biterReachNow;

    SuperFangFx(Vec3 source, Entity user,
              Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Set up the contact pose before the beats are timed.
        contactMove();
        // The bite lands at round(duration*CONTACT_MAX) capped by the rescaled nominal beat, but
        // never before round(duration*CONTACT_MIN); e.g. duration 48 gives max(22, min(30, 26)) =
        // 26, and duration 20 gives max(9, min(12, 11)) = 11.
        this.biteTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), beat(BITE_NOMINAL)));
        // The gauge must finish at least 4 ticks before the bite so the close-in act has ticks to
        // run, and never before tick 3; for duration 20 this is max(3, min(7, 6)) = 6.
        this.gaugeEnd  = Math.max(3, Math.min(biteTick - 4, beat(GAUGE_END)));
        // Closing comes at least 8 ticks after the bite but no later than two ticks before the
        // end; for a short run duration - 2 wins over biteTick + 8, so the rest span can shrink.
        this.closeTick = Math.min(duration - 2, Math.max(biteTick + 8, beat(CLOSE_NOMINAL)));
    }

    /** A tick count from the 48-tick nominal run, rescaled to {@link #duration}; at least 1. */
    private int beat(int tick) { return Math.max(1, Math.round(tick * duration / (float) NOMINAL)); }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /** The user's drawn box, or a stand-in around the source when there is no user. */
    private AABB hitbox() {
        // With no user, or a removed one, a fixed 1.2 by 1.6 by 1.2 box hangs around the source,
        // reaching 1.2 below it and 0.4 above.
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6)) : drawnBox(user);
    }
    private AABB measureVictim() { AABB posed = posedTargetBox(); return posed != null ? posed : targetBox; }
    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    private double measureBiterReach() {
        AABB posed = posedUserBox();
        AABB b = posed != null ? posed : hitbox();
        double h = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));

        // A degenerate box of near-zero size would shrink the jaw drawing to nothing, so 1.0 is
        // used instead.
        return h > 1e-3 ? h : 1.0;
    }
    /**
     * The per-tick cache is used once filled; before the first tick it is measured on demand, so
     * renders before onTick still get a size.
     */
    private double biterReach() { return biterReachNow > 0 ? biterReachNow : measureBiterReach(); }

    private double measureHalf() { return victim().getYsize() * 0.5; }
    private double half() { return halfNow > 0 ? halfNow : measureHalf(); }

    private float barHalf() {
        AABB v = victim();
        // The bar spans the foe's wider horizontal side plus a margin; a 0.6-wide foe gives a
        // half-length of 0.6*0.62+0.10 = 0.472.
        return (float) (Math.max(v.getXsize(), v.getZsize()) * 0.62 + 0.10);
    }

    /**
     * Where the bar runs: up the foe's body as the gauge climbs, then, once bitten, held at
     * the middle and lowered back to the feet after {@link #closeTick}.
     */
    private Vec3 lineAt(float t) {
        // Before the bite the bar follows the climb; afterwards k starts at 1 (held at the middle)
        // and only drops once t passes closeTick, reaching the feet after max(4, duration -
        // closeTick) ticks.
        float k = bitten ? 1f - clamp01((t - closeTick) / Math.max(4, duration - closeTick)) : rise(t);
        return new Vec3(targetCenter.x, targetBox.minY + half() * k, targetCenter.z);
    }

    /** How far the gauge has climbed, 0 at the start to 1 at {@link #gaugeEnd}. */
    private float rise(float t) { return clamp01(t / gaugeEnd); }

    /** Horizontal direction square to the move direction. */
    private Vec3 across() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A straight-up or straight-down move has no horizontal part, so a fixed forward axis
        // stands in to keep the cross product from being zero.
        Vec3 forward = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
        Vec3 side = forward.cross(UP);

        return side.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : side.normalize();
    }

    /** A point on the foe's body at or above {@code y}; after a few misses, any body point lifted a little. */
    private Vec3 aboveLine(double y) {
        // Up to three random body points are tried for one at or above the line; if all miss, a
        // point is raised by 40% of the half height so most motes still start above the bite.
        for (int i = 0; i < 3; i++) {
            Vec3 at = onTargetBody();
            if (at.y >= y) return at;
        }
        return onTargetBody().add(0, half() * 0.4, 0);
    }

    @Override protected void onTick() {
        // Measure where the foe is right now, every tick, so the gauge never climbs empty air.
        victimNow = measureVictim();
        halfNow = measureHalf();
        biterReachNow = measureBiterReach();

        // The acts are gated by age, not else-if, so each tick runs exactly the phase windows it
        // falls in: gauge up to gaugeEnd, close-in strictly between gaugeEnd and biteTick, the
        // bite once, rest only on later ticks.
        if (age == 1) open();
        if (age <= gaugeEnd) gaugeAct();
        if (age > gaugeEnd && age < biteTick) closeInAct();
        if (age >= biteTick && !bitten) biteAct();
        if (bitten && age > biteTick) restAct();

        // Decay runs after the acts, so an act that raises the bar is still softened by 6% that
        // same tick; after the bite with no act pushing it, the bar halves in about 11 ticks.
        bar *= 0.94f;
    }

    // ---- open --------------------------------------------------------

    private void open() {
        // A chime at the user, a click at the foe.
        sound(hitbox().getCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.85f);
        sound(targetCenter, SoundEvents.COPPER_HIT, 0.40f, 1.25f);

        // ---- the headbutt ---------------------------------------------------------
        // Timed to arrive HEADBUTT_LAG ticks before the bite.
        headbuttSelf(Math.max(0f, biteTick - 1 - HEADBUTT_LAG));
    }

    // ---- the gauge: rungs climbing the body ---------------------------

    /**
     * The bar climbs the foe from its feet to its middle. Each rung is laid as the bar
     * passes its height and stays there, widening toward the top, until the rest act
     * takes them away again.
     */
    private void gaugeAct() {
        float lift = rise(age);
        bar = Math.max(bar, 0.55f + 0.45f * lift);

        // Rungs are counted off the gauge's progress, so none appears above the bar.
        int want = Math.min(RUNGS, Math.round(RUNGS * lift));
        while (rungsLaid < want) {
            rungsLaid++;
            Rung r = new Rung();
            // Rungs sit at 1/6 through 6/6 of the half height, so the top one lands exactly where
            // the bar ends its climb.
            double at = rungsLaid / (double) RUNGS;
            r.at = new Vec3(targetCenter.x, targetBox.minY + half() * at, targetCenter.z);
            r.born = age;
            // Lower rungs are narrower: the first is 0.45+0.55/6 ≈ 0.54 of the bar half-length,
            // the top one the full length.
            r.half = barHalf() * (float) (0.45 + 0.55 * at);

            rungs.add(r);
            // Each new rung clicks higher in pitch, capped at 2.0, the top of the pitch range
            // vanilla sounds accept.
            sound(r.at, SoundEvents.COPPER_HIT, 0.42f, Math.min(2.0f, 1.05f + 0.13f * rungsLaid));
        }

        if (age % 3 == 0) {
            Vec3 at = lineAt(age);
            mote(at.add(across().scale((rnd.nextDouble() - 0.5) * barHalf() * 2.0)),
                    new Vec3(0, 0.03, 0).add(jitter(0.01)), 10, 0.035f * scale, ENAMEL, GREY, 0f, 0.95f);
        }
    }

    // ---- close in: the jaw comes forward ------------------------------

    private void closeInAct() {
        bar = Math.max(bar, 0.75f);
        // Fires only on the first close-in tick, so the sounds play once.
        if (age == gaugeEnd + 1) {
            sound(hitbox().getCenter(), SoundEvents.BREEZE_JUMP, 0.65f, 0.8f);
            sound(lineAt(age), SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.7f);
        }

        // Motes stream forward from the mouth along the move direction.
        Vec3 jaw = mouth();
        for (int i = 0; i < 2; i++) {
            mote(jaw.add(jitter(0.13 * scale)), dir.scale(0.035).add(jitter(0.015)), 8, 0.042f * scale, ENAMEL, GLINT, 0f, 0.94f);
        }
    }

    // ---- the bite -----------------------------------------------------

    private void biteAct() {
        bitten = true;
        biteAt = age;
        bar = 1f;
        strikeTarget(1.15f, React.CRUMPLE);

        // The nominal bite tick is passed here rather than the rescaled biteTick.
        traumaNear(0.44f, BITE_NOMINAL);

        Vec3 at = lineAt(age);

        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.95f);
        sound(at, SoundEvents.BONE_BLOCK_BREAK, 0.85f, 0.7f);
        sound(at, SoundEvents.PHANTOM_BITE, 0.7f, 0.85f);
        sound(at, SoundEvents.GRAVEL_HIT, 0.55f, 0.75f);

        // ---- what was taken runs UP, not out ------------------------------------
        // Motes rise from the foe's body above the bitten line.
        double y = at.y;
        for (int i = 0; i < 22; i++) {
            Vec3 on = aboveLine(y);
            mote(on, new Vec3(0, 0.10 + rnd.nextDouble() * 0.10, 0).add(jitter(0.05)),
                    16 + rnd.nextInt(10), 0.055f * scale, rnd.nextBoolean() ? WHITE : ENAMEL, GREY, -0.002f, 0.95f);
        }

        // ---- the tusks scissor shut ---------------------------------------------
        // Sparks thrown sideways along {@link #across()} from the bite point.
        Vec3 side = across();
        for (int i = 0; i < 10; i++) {
            Vec3 out = side.scale(rnd.nextBoolean() ? 1 : -1).add(jitter(0.25)).normalize();
            mote(at, out.scale(0.14 + rnd.nextDouble() * 0.20).add(0, 0.05, 0),
                    14 + rnd.nextInt(10), 0.048f * scale, GLINT, ENAMEL, 0.022f, 0.94f);
        }

        // ---- and a puff of dust at the bite ---------------------------------------
        for (int i = 0; i < 8; i++) {
            puff(at.add(jitter(0.28)), jitter(0.03).add(0, 0.02, 0), 20 + rnd.nextInt(10), 0.20f, 0.028f, DUST, 0.24f, 0.0016f, 0.94f);
        }
    }

    // ---- after: the vapor, the rungs dropping away --------------------

    private void restAct() {
        // Vapor drifts off the foe above the line for a short while after the bite.
        float vent = clamp01((age - biteAt) / LIFT_TICKS);
        if (vent < 1f) {
            // Sampled off the foe as it stands now, so the vapor follows it if it moved.
            double y = lineAt(age).y;
            for (int i = 0; i < RAIN_PER_TICK; i++) {
                Vec3 on = aboveLine(y);
                mote(on, new Vec3(0, 0.035 - rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        26 + rnd.nextInt(14), 0.038f * scale, ENAMEL, GREY, RAIN_GRAVITY, RAIN_DRAG);
            }
        }

        // The rungs go out one by one, top first, spread from the bite to the close.
        int home = Math.min(rungs.size(), Math.round(rungs.size() * clamp01((age - biteAt) / (float) Math.max(4, closeTick - biteTick))));
        while (rungsOut < home) {
            // Counting back from the end of the list takes the highest rung first, since rungs
            // were added bottom-up.
            Rung r = rungs.get(rungs.size() - 1 - rungsOut);
            r.out = age;
            rungsOut++;

            // Each dropped rung clicks lower, floored at pitch 0.55.
            sound(r.at, SoundEvents.COPPER_HIT, 0.32f, Math.max(0.55f, 1.45f - 0.14f * rungsOut));
        }

        // At the close a chime, and dust settles in a ring around the foe's feet.
        if (age == closeTick) {
            sound(lineAt(age), SoundEvents.AMETHYST_BLOCK_CHIME, 0.50f, 0.95f);
            Vec3 g = groundAt(targetCenter.x, targetCenter.z);
            for (int i = 0; i < 8; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Dust lands between 0.4 and 1.4 bar half-lengths out; each point is grounded
                // again so uneven floor is followed.
                Vec3 on = g.add(flat.scale(barHalf() * (0.4 + rnd.nextDouble())));

                puff(groundAt(on.x, on.z).add(0, FLOOR_LIFT, 0).add(jitter(0.08)), flat.scale(0.022).add(0, 0.018, 0),
                        20 + rnd.nextInt(10), 0.15f, 0.022f, DUST, 0.20f, 0.0018f, 0.93f);
            }
        }
    }

    // ---- into the luminous pass --------------------------------------

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;

        drawRungs(buffer, cam, camLeft, camUp, t);
        drawBar(buffer, cam, camLeft, camUp, t);
        drawJaw(buffer, cam, camLeft, camUp, t);
        drawTaken(buffer, cam, camLeft, camUp, t);
    }

    private void drawRungs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 side = across();
        for (Rung r : rungs) {
            // A rung fades in over 3 ticks; once marked out it fades over RUNG_FADE ticks, and out
            // stays 0 while r.out is -1.
            float in = clamp01((t - r.born) / 3f);
            float out = r.out < 0 ? 0f : clamp01((t - r.out) / RUNG_FADE);

            float a = in * (1f - out) * 0.55f * fade;
            if (a <= 0.02f) continue;
            // Only the rung's height is kept; its centre follows the foe's current position.
            Vec3 on = new Vec3(targetCenter.x, r.at.y, targetCenter.z);
            Vec3 l = on.subtract(side.scale(r.half)), rr = on.add(side.scale(r.half));

            FxGeometry.segment(buffer, cam, camLeft, camUp, l, rr, 0.028f * scale, GREY, a);
            // Thicker caps at both ends of the rung.
            FxGeometry.segment(buffer, cam, camLeft, camUp, l, l.add(side.scale(r.half * 0.18)), 0.048f * scale, ENAMEL, a * 1.3f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, rr, rr.subtract(side.scale(r.half * 0.18)), 0.048f * scale, ENAMEL, a * 1.3f);
        }
    }

    private void drawBar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bar <= 0.03f) return;
        Vec3 on = lineAt(t);
        Vec3 side = across();
        float hw = barHalf();
        // The flash runs from 1 at the bite to 0 six ticks later, and stays 0 until a bite has
        // happened.
        float flash = biteAt < 0 ? 0f : Math.max(0f, 1f - (t - biteAt) / 6f);
        float a = bar * fade;
        int lit = flash > 0.02f ? WHITE : ENAMEL;

        Vec3 l = on.subtract(side.scale(hw)), r = on.add(side.scale(hw));
        // The bar: wider and whiter while the bite flash lasts, with a white core.
        FxGeometry.segment(buffer, cam, camLeft, camUp, l, r, (0.055f + 0.09f * flash) * scale, lit, (0.7f + 0.3f * flash) * a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, l, r, 0.022f * scale, WHITE, 0.85f * a);

        // Two upright posts through the bar's ends.
        FxGeometry.cylinder(buffer, cam, l.subtract(0, hw * 0.3, 0), l.add(0, hw * 0.3, 0), 0.030f * scale, 0.030f * scale,
                6, GREY, ENAMEL, 0.6f * a, 0.6f * a);
        FxGeometry.cylinder(buffer, cam, r.subtract(0, hw * 0.3, 0), r.add(0, hw * 0.3, 0), 0.030f * scale, 0.030f * scale,
                6, GREY, ENAMEL, 0.6f * a, 0.6f * a);

        // A thin post from the floor up to the bar's left end.
        Vec3 foot = new Vec3(l.x, targetBox.minY + FLOOR_LIFT, l.z);
        FxGeometry.cylinder(buffer, cam, foot, l, 0.018f * scale, 0.018f * scale, 5, GREY, ENAMEL, 0.22f * a, 0.4f * a);

        // The ring at the bar's height; the star swells with the bite flash.
        FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, UP, hw * 1.05f, 0.035f * scale, lit, (0.28f + 0.35f * flash) * a, 24);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                (0.16f + 0.4f * flash) * scale, 0.045f * scale, 4, WHITE, ENAMEL, (0.22f + 0.3f * flash) * a, t * 0.2f);
    }

    private void drawJaw(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The jaw shows only between gaugeEnd and the bite, and not while the effect is dying.
        if (bitten || dying || age < gaugeEnd) return;

        // Grip climbs 0 to 1 over the close-in window, spread over at least 3 ticks if that window
        // is shorter.
        float grip = clamp01((t - gaugeEnd) / Math.max(3f, biteTick - gaugeEnd));
        float a = grip * fade;
        if (a <= 0.03f) return;

        Vec3 jaw = mouth();
        float r = (float) (biterReach() * 0.14) * scale;
        // A pale mist at the mouth.
        FxGeometry.puff(buffer, cam, camLeft, camUp, jaw.x, jaw.y, jaw.z, r * 1.2f, ENAMEL, GREY, 0.34f * a, 12);

        // A pale disc facing along the move direction, growing as the jaw closes in.
        FxGeometry.disc(buffer, cam, jaw.add(dir.scale(r * 0.55)), dir, r * (0.7f + 0.7f * grip), 14, ENAMEL, GLINT, 0.18f * a, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, jaw.x, jaw.y, jaw.z,
                r * 1.1f, r * 0.22f, 4, WHITE, GLINT, 0.26f * a, t * 0.3f);
    }

    // ---- after: the plates, lifted off the body -----------------------

    /**
     * A stack of plates from the foe's middle upward, shaped to its measured width, that
     * rises and spreads as it fades over {@link #LIFT_TICKS} after the bite.
     */
    private void drawTaken(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (biteAt < 0) return;
        float k = clamp01((t - biteAt) / LIFT_TICKS);
        if (k >= 1f) return;

        float a = (1f - k) * fade;
        AABB v = victim();
        double base = targetBox.minY + half(), over = half();
        float r = (float) (Math.max(v.getXsize(), v.getZsize()) * 0.5);

        for (int i = 0; i < PLATES; i++) {
            // PLATES must be above 1 here or this divides by zero; with 7 plates at runs 0, 1/6 …
            // 1.
            double at = i / (double) (PLATES - 1);
            // Higher plates lift faster, so gaps open between them.
            double y = base + over * at + over * 0.55 * k * (0.4 + at);
            // The sine term shapes the stack so the lowest plates are widest and the top
            // narrowest, and the whole stack widens by up to 35% as it lifts.
            float pr = (float) (r * (0.3 + 0.75 * Math.sin(Math.PI * (0.15 + 0.85 * (1 - at)))) * (1f + 0.35f * k));

            Vec3 centre = new Vec3(targetCenter.x, y, targetCenter.z);
            // Higher plates are fainter: alpha falls from 0.55 at the bottom to 0.25 at the top.
            float pa = a * (0.55f - 0.3f * (float) at);
            FxGeometry.disc(buffer, cam, centre, UP, pr, PLATE_SIDES,
                    WHITE, FxGeometry.lerpColor(ENAMEL, GREY, (float) at), pa, pa * 0.35f);
            FxGeometry.ringDir(buffer, cam, centre.x, centre.y, centre.z, UP, pr, 0.03f * scale, ENAMEL, pa * 1.2f, 12);
        }

        // A bright band and star at the bitten seam.
        Vec3 seam = new Vec3(targetCenter.x, base, targetCenter.z);
        FxGeometry.sphereBand(buffer, cam, seam, UP, r * (1f + 0.6f * k), -0.22f, 0.22f, 2, 16, WHITE, ENAMEL, 0.30f * a, 0.10f * a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, seam.x, seam.y, seam.z,
                r * (0.5f + k), 0.07f * scale, 4, WHITE, GLINT, 0.28f * a, t * 0.12f);
    }

    // ---- into the dark pass -------------------------------------------

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        // The dark pass stops at a slightly higher bar strength than the luminous bar, so the
        // shadow goes before the bar itself.
        if (bar <= 0.05f) return;

        Vec3 on = lineAt(t);
        Vec3 side = across();
        float hw = barHalf();
        float a = 0.42f * bar * fade;

        // The dark stroke sits 0.035 below the bar so it reads as a shadow rather than covering
        // the bright line.
        FxGeometry.segment(fog, cam, camLeft, camUp,
                on.subtract(side.scale(hw)).subtract(0, 0.035, 0), on.add(side.scale(hw)).subtract(0, 0.035, 0),
                0.070f * scale, NOTCH, a);

        // ---- the rising column after the bite ---------------------------------------
        // Grows upward from the bar and fades over LIFT_TICKS.
        if (biteAt >= 0) {
            float k = clamp01((t - biteAt) / LIFT_TICKS);

            // The column grows to 22% of the half height and fades out over the same LIFT_TICKS as
            // the plates.
            if (k < 1f) FxGeometry.cylinder(fog, cam, on, on.add(0, half() * 0.22 * k, 0),
                    hw * 0.8f, hw * 0.55f, 16, NOTCH, NOTCH, 0.38f * (1f - k) * fade, 0f);
        }

        // A dark post from the floor to the bar's left end.
        Vec3 end = on.subtract(side.scale(hw));
        FxGeometry.cylinder(fog, cam, new Vec3(end.x, targetBox.minY + FLOOR_LIFT, end.z), end, 0.012f * scale, 0.012f * scale, 5, NOTCH, NOTCH, 0.28f * bar * fade, 0.28f * bar * fade);
    }
}
