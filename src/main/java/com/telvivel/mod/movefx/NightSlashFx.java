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
 * A dark blade is drawn, then cuts downward through the target, leaving a
 * hanging seam behind it. After a short delay the seam splits open: the target
 * is struck, splinters burst off the seam's surface and violet motes spill
 * out, before the seam is eaten away and the pall under the move fades.
 *
 * <p>The act beats below were drawn against {@value #NOMINAL_TICKS} ticks and
 * scale proportionally for any other length.
 */
final class NightSlashFx extends AbstractMoveFx {

    // -- palette ---------------------------------------------------------- //
    private static final int VOID = 0xFF07060C;        // near-black indigo
    private static final int MURK = 0xFF150E1E;        // deep shadow
    private static final int VIOLET = 0xFF7C38E6;      // living violet
    private static final int VIOLET_PALE = 0xFFC9A6FF; // pale violet
    private static final int LINE_WHITE = 0xFFF6EEFF;  // near-white line
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Length the act beats below were timed against. */
    private static final int NOMINAL_TICKS = 46;

    /** End of the draw: the blade forms in hand. */
    private static final int DRAW_END = 10;
    /** End of the pass: the blade sweeps down through the target. */
    private static final int PASS_END = 22;
    /** The seam hangs until here, then splits open. */
    private static final int DELAY_END = 28;
    /** The split stays open until here; afterwards the seam is eaten away. */
    private static final int OPEN_END = 36;

    /**
     * Stroke shape. Heights are fractions of the target's height; the overhang
     * is how far the stroke reaches past the target's sides.
     */
    private static final double STROKE_LOW = -0.85;   // the blade's resting tilt below the aim
    private static final double STROKE_TOP = 0.55;    // where the stroke starts
    private static final double STROKE_DROP = 0.95;   // how far the stroke descends
    private static final double STROKE_OVERHANG = 0.4;

    /** Share of the pass over which the blade flies from the hand onto the stroke. */
    private static final float FLY_FRACTION = 0.4f;
    /** Ticks the blade takes to return to the hand after the pass. */
    private static final float RECOVER_TICKS = 3f;
    /** Streak cross-sections kept (at most one per pass tick). */
    private static final int SWEEP_SAMPLES = 14;
    /** Splinters spawned when the seam opens, and the cap on live ones. */
    private static final int SPLINTERS = 18;
    private static final int MAX_SPLINTERS = 22;

    private final Entity user;

    private static final class Splinter {
        Vec3 pos, prev, vel, axis;
        double spin;
        float len, width;
        int age, life;
    }

    private final List<Vec3> streakRoot = new ArrayList<>(); // one side end of each cross-section
    private final List<Vec3> streakTip = new ArrayList<>();  // the other side end
    private final List<Splinter> splinters = new ArrayList<>();

    // Every boundary is derived from the played length (see beat()).
    private final int drawEnd, passEnd, delayEnd, openEnd;

    /** Floor height under the target, taken when this fx spawned. */
    private final double floorY;
    private Vec3 pallAt; // Pall center, fixed on the first tick.
    private float pallR;

    private float honed, pall, sheet, split, opening;
    private boolean passed, opened;
    private float eaten;

    NightSlashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        // The draw is at least 3 ticks, so the per-tick fills 1/drawEnd and 1.2/drawEnd in onTick
        // stay small steps.
        drawEnd = Math.max(3, beat(DRAW_END));
        // Each boundary is forced past the previous one so every act lasts at least a few ticks
        // even for very short durations; e.g. with duration 10, beat(22) is 5 but passEnd becomes
        // drawEnd + 4 = 7 at the least.
        passEnd = Math.max(drawEnd + 4, beat(PASS_END));
        delayEnd = Math.max(passEnd + 3, beat(DELAY_END));
        openEnd = Math.max(delayEnd + 4, beat(OPEN_END));
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the played length, rounded and never below 1; e.g. with
        // duration 23, beat(28) = round(28 * 23 / 46) = 14.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /**
     * The user's drawn box, or a small box around the source once the user is
     * gone.
     */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** The hand holding the blade: ahead of and beside the body's center. */
    private Vec3 hilt(AABB box) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Aiming straight up or down leaves no horizontal part, so a fixed axis stands in to keep
        // normalize() from producing NaN.
        flat = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        Vec3 p = box.getCenter().add(flat.scale(box.getXsize() * 0.26))
                .add(side.scale(box.getXsize() * 0.4))
                .add(0, box.getYsize() * 0.02, 0);
        // Keeps the hand at least 0.2 above the box's bottom.
        return new Vec3(p.x, Math.max(p.y, box.minY + 0.2), p.z);
    }

    /** Rendered blade length: at least 1.2, scaled to the larger of the two bodies. */
    private float bladeLength(AABB box) {
        return (float) Math.max(1.2, Math.max(box.getYsize() * 0.75, targetBox.getYsize() * 0.7));
    }

    /** The blade's point, tilted down along the aim from the hilt. */
    private Vec3 bladeTip(AABB box) {
        Vec3 p = hilt(box).add(aroundAim(STROKE_LOW).scale(bladeLength(box)));
        // The tip is kept at least 0.25 above the box's bottom, so the downward-tilted blade never
        // dips into the floor.
        return new Vec3(p.x, Math.max(p.y, box.minY + 0.25), p.z);
    }

    /** Blade presence: none when the user has hands to animate, otherwise the honed level. */
    private float bladeShow() {
        return hasHands() ? 0f : honed;
    }

    /** Progress through the pass, from 0 to 1. */
    private float passK(float t) {
        // The divisor is at least 1, so an empty pass cannot divide by zero; the result is clamped
        // to 0..1 outside the pass.
        return clamp01((t - drawEnd) / Math.max(1, passEnd - drawEnd));
    }

    /** Horizontal direction across the aim; the stroke spans along it. */
    private Vec3 strokeOut() {
        Vec3 o = dir.cross(UP);
        // dir parallel to UP gives a zero cross product; a fixed axis is used then.
        return o.lengthSqr() > 1.0e-6 ? o.normalize() : new Vec3(1, 0, 0);
    }

    private double strokeHalf() {
        return targetBox.getXsize() * 0.75 + STROKE_OVERHANG;
    }

    private Vec3 strokeMid(float k) {
        // At k = 0 the stroke sits at 0.55 of the target's height above the impact point, and at k
        // = 1 at 0.55 - 0.95 = -0.40, below it.
        double h = targetBox.getYsize() * (STROKE_TOP - STROKE_DROP * k);
        // The stroke sits 0.15 back along the aim from the impact point.
        return impactPoint.subtract(dir.scale(0.15)).add(0, h, 0);
    }

    private Vec3 strokeRoot(float k) {
        return strokeMid(k).subtract(strokeOut().scale(strokeHalf()));
    }

    private Vec3 strokeEnd(float k) {
        return strokeMid(k).add(strokeOut().scale(strokeHalf()));
    }

    /**
     * The blade's hilt and tip at this moment: in hand while drawing, flown
     * onto the stroke during the first {@link #FLY_FRACTION} of the pass and
     * riding it after, then returned to hand over {@link #RECOVER_TICKS}.
     */
    private Vec3[] weapon(AABB box, float t) {
        Vec3 h = hilt(box);
        Vec3 tp = bladeTip(box);
        if (t <= drawEnd) {
            return new Vec3[]{h, tp};
        }
        if (t > passEnd) {
            // Over the first RECOVER_TICKS after the pass the blade slides from the stroke's final
            // pose back to the hand; back reaches 1 after 3 ticks.
            float back = clamp01((t - passEnd) / RECOVER_TICKS);
            return new Vec3[]{strokeRoot(1f).lerp(h, back), strokeEnd(1f).lerp(tp, back)};
        }
        float k = passK(t);
        // The blade reaches the stroke at 40% of the pass; e.g. at k = 0.2 it is halfway from the
        // hand to the stroke.
        float fly = clamp01(k / FLY_FRACTION);
        return new Vec3[]{h.lerp(strokeRoot(k), fly), tp.lerp(strokeEnd(k), fly)};
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();

        // The pall's center and radius are fixed on the first tick.
        if (age == 1) {
            // Fixing the pall here keeps it still while the user or target moves; pallCenter() and
            // pallRadius() compute the same values before this tick.
            pallAt = new Vec3((source.x + targetCenter.x) * 0.5, floorY + 0.02,
                    (source.z + targetCenter.z) * 0.5);
            pallR = (float) Math.max(2.4,
                    source.subtract(targetCenter).horizontalDistance() * 0.65 + targetBox.getSize() * 0.9);
        }

        // ---- THE DRAW (t <= drawEnd) ------------------------------------- //
        if (age <= drawEnd) {
            // The pall reaches full over drawEnd ticks; honed fills 1.2 times faster, so it is
            // full before the draw ends.
            pall = Math.min(1f, pall + 1f / drawEnd);
            honed = Math.min(1f, honed + 1.2f / drawEnd);
            gatherSelf(0.3f + 0.4f * honed);
            if (age == 1) {
                sound(center, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.4f);
                sound(center, SoundEvents.SCULK_CATALYST_BLOOM, 0.55f, 0.45f);
                sound(center, SoundEvents.GRINDSTONE_USE, 0.45f, 0.6f);
            }
            if (bladeShow() > 0) {
                Vec3 along = bladeTip(box).subtract(hilt(box));
                mote(hilt(box).add(along.scale(rnd.nextDouble())).add(jitter(0.05)),
                        jitter(0.02).add(0, -0.01, 0),
                        9, 0.045f * scale, VIOLET, MURK, 0f, 0.95f); // motes along the blade
            }
        }

        // ---- THE PASS (drawEnd < t <= passEnd) --------------------------- //
        // The seam is laid down one cross-section per tick as the stroke descends.
        if (age > drawEnd && age <= passEnd) {
            honed = 1f;
            sheet = 1f;
            if (age == drawEnd + 1) {
                thrustSelf(0f);
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.45f);
                sound(center, SoundEvents.PHANTOM_SWOOP, 0.55f, 0.6f);
            }
            float k = passK(age);
            // Only the first SWEEP_SAMPLES pass ticks add a cross-section; longer passes stop
            // extending the seam. Root and tip lists always grow together, so an index valid in
            // one is valid in the other.
            if (streakRoot.size() < SWEEP_SAMPLES) {
                streakRoot.add(strokeRoot(k));
                streakTip.add(strokeEnd(k));
            }
            if (bladeShow() > 0) {
                mote(weapon(box, age)[1].add(jitter(0.06)), jitter(0.02),
                        8, 0.05f * scale, VIOLET_PALE, VIOLET, 0f, 0.95f); // trail off the tip
            }
            if (age % 3 == 0) {
                puff(new Vec3(center.x, box.minY, center.z).add(jitter(0.3)),
                        dir.scale(-0.04).add(0, 0.025, 0), 16, 0.24f, 0.03f, MURK, 0.25f); // displaced ground
            }
        }

        // The pass just ended; passed gates the sheet fade further down.
        if (age == passEnd + 1) {
            passed = true;
            sound(targetCenter, SoundEvents.BEACON_AMBIENT, 0.5f, 0.45f);
        }

        // ---- THE SPLIT (t == delayEnd) ----------------------------------- //
        if (age == delayEnd && !opened) {
            opened = true;
            split = 1f;
            opening = 1f;
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.75f);
            sound(targetCenter, SoundEvents.NETHERITE_BLOCK_BREAK, 0.75f, 0.7f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.55f);
            sound(targetCenter, SoundEvents.PHANTOM_BITE, 0.7f, 0.55f);
            traumaNear(0.7f, 30);
            strikeTarget(1.4f, React.SPIN);
            recoilSelf(0.35f, 2f);

            // Splinters burst off either face of the seam.
            int n = Math.max(1, streakRoot.size());
            // Stops early once MAX_SPLINTERS are live.
            for (int i = 0; i < SPLINTERS && splinters.size() < MAX_SPLINTERS; i++) {
                int s = rnd.nextInt(n);
                Vec3 norm = streakRoot.isEmpty() ? dir : sheetNormal(s);
                // A random sign sends each splinter off one face or the other.
                Vec3 out = norm.scale(rnd.nextBoolean() ? 1 : -1);
                Splinter sp = new Splinter();
                sp.pos = streakRoot.isEmpty()
                        ? impactPoint.add(jitter(0.3))
                        : streakRoot.get(s).lerp(streakTip.get(s), rnd.nextDouble());
                sp.prev = sp.pos;
                sp.vel = out.scale(0.18 + rnd.nextDouble() * 0.3).add(0, 0.06 + rnd.nextDouble() * 0.1, 0);
                sp.axis = out;
                sp.spin = (rnd.nextDouble() - 0.5) * 0.4;
                sp.len = 0.22f + rnd.nextFloat() * 0.26f;
                sp.width = 0.04f + rnd.nextFloat() * 0.035f;
                sp.life = 22 + rnd.nextInt(14);
                splinters.add(sp);
            }
            for (int i = 0; i < 28; i++) { // motes spilling out of the target
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.26).add(0, 0.09, 0),
                        14 + rnd.nextInt(12), 0.06f * scale,
                        rnd.nextBoolean() ? VIOLET : VIOLET_PALE, MURK, 0.02f, 0.95f);
            }
        }

        // Motes bleed out of the parted line while it stays open.
        if (opened && age > delayEnd && age <= openEnd && !streakRoot.isEmpty() && age % 2 == 0) {
            Vec3 at = rail(rnd.nextInt(streakRoot.size()));
            mote(at.add(jitter(0.12)), new Vec3(0, -0.025, 0).add(jitter(0.01)),
                    14, 0.045f * scale, VIOLET, MURK, 0.01f, 0.96f);
        }

        // The seam is eaten from both ends; the pall and the opening fade.
        if (age > openEnd) {
            // At least a quarter sample per tick; otherwise the pace is set so both ends meet
            // within the remaining ticks. E.g. 14 samples and 10 ticks left give max(0.25, 0.7) =
            // 0.7 per tick from each end.
            eaten += Math.max(0.25f, streakRoot.size() * 0.5f / Math.max(1, duration - openEnd));
            pall *= 0.9f;
            opening *= 0.9f;
        }

        // Splinters fall under gravity and settle on the floor.
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter sp = it.next();
            // prev holds the last position so render can interpolate between ticks.
            sp.prev = sp.pos;
            sp.vel = sp.vel.add(0, -0.026, 0).scale(0.95);
            sp.pos = sp.pos.add(sp.vel);
            // Splinters are clamped 0.05 above the floor captured at spawn; landing keeps 40% of
            // horizontal speed and 30% of spin.
            if (sp.pos.y < floorY + 0.05) {
                sp.pos = new Vec3(sp.pos.x, floorY + 0.05, sp.pos.z);
                sp.vel = new Vec3(sp.vel.x * 0.4, 0, sp.vel.z * 0.4);
                sp.spin *= 0.3;
            }
            // age counts up to life, and the splinter is removed on that tick.
            if (++sp.age >= sp.life) it.remove();
        }

        // These decays run after the per-act setters, so during the pass honed and sheet stay
        // pinned at 1 and only fade afterwards.
        if (age > passEnd) honed *= 0.6f;
        if (age > delayEnd) split *= 0.86f;
        if (passed && age > openEnd) sheet *= 0.94f;
    }

    // -------------------------------------------------------------------- //
    // Geometry helpers.
    // -------------------------------------------------------------------- //

    private Vec3 splinterTip(Splinter sp, double angle, double half) {
        Vec3 side = UP.cross(sp.axis);
        // An axis parallel to UP has no defined side; a fixed axis stands in.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        return sp.axis.scale(Math.cos(angle) * half).add(side.scale(Math.sin(angle) * half));
    }

    private Vec3 pallCenter() {
        return pallAt != null ? pallAt : new Vec3((source.x + targetCenter.x) * 0.5, floorY + 0.02,
                (source.z + targetCenter.z) * 0.5);
    }

    private float pallRadius() {
        return pallAt != null ? pallR : (float) Math.max(2.4,
                source.subtract(targetCenter).horizontalDistance() * 0.65 + targetBox.getSize() * 0.9);
    }

    /** How far each lip of the opened seam stands off the seam's surface. */
    private double lipGap(float t) {
        if (!opened) {
            return 0;
        }
        // The lips spread from 0.1 to 0.45 apart over the open window; the divisor is at least 1.
        float reach = clamp01((t - delayEnd) / Math.max(1f, openEnd - delayEnd));
        return 0.1 + 0.35 * reach;
    }

    /** The uneaten part of the seam, as streak-sample bounds. */
    private int firstSample() {
        // eaten trims samples from the start; the min keeps the index inside the list.
        return Math.min(streakRoot.size() - 1, (int) eaten);
    }

    private int lastSample() {
        // The same count trims from the end; when the two bounds cross, callers skip drawing
        // because last > first fails.
        return Math.max(0, streakRoot.size() - 1 - (int) eaten);
    }

    /** The seam's center line at a sample. */
    private Vec3 rail(int i) {
        return streakRoot.get(i).lerp(streakTip.get(i), 0.5);
    }

    /** Normal of the streak sheet at a sample, falling back to the aim. */
    private Vec3 sheetNormal(int i) {
        // Neighbours are clamped at the ends, so the travel direction uses a one-sided difference
        // there.
        int j = Math.min(streakRoot.size() - 1, i + 1);
        int h = Math.max(0, i - 1);
        Vec3 span = streakTip.get(i).subtract(streakRoot.get(i));
        Vec3 travel = streakRoot.get(j).subtract(streakRoot.get(h));
        Vec3 n = span.cross(travel);
        // A degenerate sheet, for example a single sample, falls back to the aim direction.
        return n.lengthSqr() > 1.0e-6 ? n.normalize() : dir;
    }

    // -------------------------------------------------------------------- //
    // Render.
    // -------------------------------------------------------------------- //

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The violet rim of the ground pall.
        if (pall > 0.03f) {
            Vec3 c = pallCenter();
            FxGeometry.ring(buffer, cam, c.x, c.y + 0.03, c.z,
                    pallRadius() * pall, 0.3f * scale, VIOLET, 0.32f * pall * fade, 30);
        }

        // The painted blade, when the user has no hands to hold one.
        float blade = bladeShow();
        if (blade > 0.03f) {
            AABB box = body();
            Vec3[] w = weapon(box, t);
            Vec3 h = w[0];
            Vec3 tip = w[1];
            FxGeometry.cylinder(buffer, cam, h, tip, 0.035f * scale * blade, 0.012f * scale, 6,
                    VIOLET, VIOLET_PALE, 0.85f * blade * fade, 0.95f * blade * fade);
            // The flat of the blade, so it reads from any angle.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, new Vec3[]{h, h.lerp(tip, 0.5), tip},
                    0.10f * scale * blade, 0.02f * scale, MURK, VIOLET, 0.35f * blade * fade, 0.7f * blade * fade);
            // A ring at the hilt.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, h,
                    0.16f * scale * blade, 0.045f * scale, VIOLET, 0.4f * blade * fade, 10);
        } else if (hasHands() && honed > 0.03f) {
            // With hands, the blade is a running edge instead of a second sword.
            float wide = (float) body().getSize() * 0.055f;
            float lit = 0.9f * honed * fade;
            if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, wide, VIOLET, VIOLET_PALE, lit)) {
                edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, wide, VIOLET, VIOLET_PALE, lit);
            }
        }

        // The seam's two edges as fine violet lines.
        int first = firstSample();
        int last = lastSample();
        // At least two samples and an uneaten span are needed to draw a segment.
        if (sheet > 0.03f && streakRoot.size() > 1 && last > first) {
            for (int i = first; i < last; i++) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, streakTip.get(i), streakTip.get(i + 1),
                        0.05f * scale, VIOLET, 0.6f * sheet * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, streakRoot.get(i), streakRoot.get(i + 1),
                        0.035f * scale, VIOLET, 0.35f * sheet * fade);
            }
        }

        // The opened seam: a bright core spreading out from the middle, with
        // the two parted lips on either side of it.
        if (opened && opening > 0.02f && streakRoot.size() > 1 && last > first) {
            int mid = (first + last) / 2;
            float reach = clamp01((t - delayEnd) / Math.max(1f, openEnd - delayEnd));
            // The bright core grows from the middle sample outward, reaching both uneaten ends
            // when reach is 1; span is at least 1 so something shows at once.
            int span = Math.max(1, Math.round((last - first) * 0.5f * reach));
            int a = Math.max(first, mid - span);
            int b = Math.min(last, mid + span);
            float hot = 0.6f + 0.4f * split; // flares as the seam parts
            for (int i = a; i < b; i++) {
                FxGeometry.cylinder(buffer, cam, rail(i), rail(i + 1), 0.055f * scale, 0.055f * scale, 6,
                        LINE_WHITE, VIOLET_PALE, 0.95f * opening * hot * fade, 0.8f * opening * hot * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, rail(i), rail(i + 1),
                        0.16f * scale, VIOLET, 0.35f * opening * fade);
                Vec3 n = sheetNormal(i).scale(lipGap(t));
                for (int lip = -1; lip <= 1; lip += 2) {
                    FxGeometry.segment(buffer, cam, camLeft, camUp,
                            rail(i).add(n.scale(lip)), rail(i + 1).add(n.scale(lip)),
                            0.07f * scale, VIOLET_PALE, 0.45f * opening * fade);
                }
            }
        }

        // Splinters as glowing lines as they tumble.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Splinter sp : splinters) {
            Vec3 at = sp.prev.lerp(sp.pos, pt);
            // left drops from 1 toward 0 over the splinter's life and scales its alpha.
            float left = 1f - (float) sp.age / sp.life;
            double ang = sp.spin * (sp.age + pt);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    at.add(splinterTip(sp, ang, -sp.len * 0.5)),
                    at.add(splinterTip(sp, ang, sp.len * 0.5)),
                    sp.width * 0.8f, VIOLET, 0.5f * left * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The pall: darkness pooling on the ground.
        if (pall > 0.03f) {
            Vec3 c = pallCenter();
            FxGeometry.ring(fog, cam, c.x, c.y, c.z,
                    pallRadius() * pall, 0.9f * scale, VOID, 0.55f * pall * fade, 30);
            FxGeometry.disc(fog, cam, c, UP, (float) (targetBox.getSize() * 1.6) * pall,
                    20, VOID, MURK, 0.2f * pall * fade, 0f);
        }

        // The blade in dark, at the same positions as the bright layer.
        float blade = bladeShow();
        if (blade > 0.03f) {
            AABB box = body();
            Vec3[] w = weapon(box, t);
            Vec3 h = w[0];
            Vec3 tip = w[1];
            FxGeometry.shard(fog, cam, h, tip, 0.09f * scale * blade, VOID, MURK, 0.9f * blade * fade);
            FxGeometry.cylinder(fog, cam, h, h.subtract(tip.subtract(h).normalize().scale(0.22 * scale)),
                    0.06f * scale, 0.05f * scale, 6, VOID, VOID, 0.9f * blade * fade, 0.85f * blade * fade);
        }

        // The seam as a dark sheet. Once it opens, it becomes two sheets pushed
        // apart along the sheet's normal.
        int first = firstSample();
        int last = lastSample();
        if (sheet > 0.03f && streakRoot.size() > 1 && last > first) {
            double gap = lipGap(t);
            int lips = gap > 0.01 ? 2 : 1;
            // With two lips, each sheet's alpha is divided by 1.25 so the overlapping pair does
            // not read darker than the single sheet.
            float a = 0.82f * sheet * fade / (lips == 2 ? 1.25f : 1f);
            for (int i = first; i < last; i++) {
                Vec3 n = sheetNormal(i).scale(gap);
                for (int lip = 0; lip < lips; lip++) {
                    // The two lips are pushed in opposite directions along the normal; a single
                    // sheet stays unoffset.
                    Vec3 off = lips == 1 ? Vec3.ZERO : n.scale(lip == 0 ? 1 : -1);
                    Vec3 r0 = streakRoot.get(i).add(off);
                    Vec3 r1 = streakRoot.get(i + 1).add(off);
                    Vec3 t0 = streakTip.get(i).add(off);
                    Vec3 t1 = streakTip.get(i + 1).add(off);
                    FxGeometry.quadShaded(fog, cam,
                            r0.x, r0.y, r0.z, VOID, a,
                            t0.x, t0.y, t0.z, MURK, a * 0.85f,
                            t1.x, t1.y, t1.z, MURK, a * 0.85f,
                            r1.x, r1.y, r1.z, VOID, a);
                }
            }
        }

        // Splinters as dark shards.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Splinter sp : splinters) {
            Vec3 at = sp.prev.lerp(sp.pos, pt);
            float left = 1f - (float) sp.age / sp.life;
            double ang = sp.spin * (sp.age + pt);
            FxGeometry.shard(fog, cam,
                    at.add(splinterTip(sp, ang, -sp.len * 0.5)),
                    at.add(splinterTip(sp, ang, sp.len * 0.5)),
                    sp.width, VOID, MURK, 0.85f * left * fade);
        }
    }
}
