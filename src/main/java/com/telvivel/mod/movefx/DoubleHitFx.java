package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Double hit</b> — a wind-up, a closing drive, then two blows on the
 * target: a punch from the lead arm and a follow-up jab from the other.
 *
 * <ul>
 *   <li><b>the set</b> — motes off the caster's body, two knocks ahead of it,
 *       and dust scuffed up by alternating feet</li>
 *   <li><b>the drive</b> — an edge streak on the striking arm, or a pressure
 *       plate ahead of the caster when no streak can be drawn</li>
 *   <li><b>the hits</b> — each leaves a mark on the target with a shock disc,
 *       sparks, hide puffs, grit and a ring of ground dust; the second is
 *       heavier</li>
 *   <li><b>bruises</b> — a dark cylinder per mark that widens, then fades</li>
 * </ul>
 */
final class DoubleHitFx extends AbstractMoveFx {

    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE = 0xFFF3EFE6;
    private static final int KEEN = 0xFFAFC4D6;
    private static final int BRUISE = 0xFF33262A;
    private static final int HIDE = 0xFF5C5145;
    private static final int DUST = 0xFF6E6154;

    /** Authored at 46 ticks; every beat below rescales off THIS ratio. */
    private static final int NOMINAL = 46;
    private static final int SET_END = 10;
    private static final int HIT_ONE_NOMINAL = 22;
    private static final int HIT_TWO_NOMINAL = 27;
    /** Both hits are clamped into this fraction of the duration. */
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    private static final int JAB_LAG = 3;
    private static final int HIT_GAP_MIN = 4;

    /** Click rings sit ahead of the caster's front, scaled by reach. */
    private static final float CLICK_LEAD = 0.78f;
    private static final float CLICK_RING = 0.15f;

    /** Lifetime of the bruise cylinders and the settling ring. */
    private static final float BRUISE_TICKS = 26f;
    /** Lifetime of the shock discs. */
    private static final float SHOCK_TICKS = 11f;
    /** Lifetime of the ground churn under the feet. */
    private static final float CHURN_TICKS = 26f;

    /** Window passed to {@link AbstractMoveFx#edgeFlow} for the drive streak. */
    private static final long EDGE_WINDOW_MS = 220L;

    private static final int PLATE_SIDES = 18;
    private static final int HOOP_SIDES = 22;

    private static final int GRIT_PER_HIT = 10;
    private static final int GRIT_LIFE = 32;
    private static final double GRIT_GRAVITY = 0.031;
    private static final double GRIT_DRAG = 0.945;
    private static final double NO_REST = Double.NEGATIVE_INFINITY;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final int setEnd;
    private final int hitOne;
    private final int hitTwo;
    private final int jabAt;
    private final int leadSide;

    private final List<Mark> marks = new ArrayList<>();
    private final List<Grit> grit = new ArrayList<>();

    private float sight;
    private float drive;
    private int landed;
    private boolean loaded;
    private boolean closing;
    private Vec3 churnR, churnL;
    private int churnAt = -1;

    DoubleHitFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();

        // Scaled, but pinned inside the contact window and ordered with room for
        // the jab's three-frame lag — a rescale that broke the beat order would
        // fire the second blow before the first.
        int holdFrom = (int) Math.ceil(duration * CONTACT_MIN);
        int holdTo = (int) Math.floor(duration * CONTACT_MAX);
        // With the nominal beats at duration 46, hitOne is 22 and hitTwo is 27. At duration 20 the
        // window is ceil(9.2)=10 to floor(12.4)=12, so hitOne = max(10, min(8, 10)) = 10. hitTwo =
        // min(12, max(14, 12)) = 12. The upper clamp wins over the gap, so the two hits end up
        // only two ticks apart.
        hitOne = Math.max(holdFrom, Math.min(holdTo - HIT_GAP_MIN, beat(HIT_ONE_NOMINAL)));
        hitTwo = Math.min(holdTo, Math.max(hitOne + HIT_GAP_MIN, beat(HIT_TWO_NOMINAL)));
        // The jab always comes at least one tick after the first hit, even when hitTwo - JAB_LAG
        // would fall on or before it. At duration 46 this gives max(23, 24) = 24.
        jabAt = Math.max(hitOne + 1, hitTwo - JAB_LAG);
        // The set ends at least five ticks before the first hit, so close() gets some ticks to
        // run. The floor of 2 holds even when hitOne - 5 is smaller, which lets the set reach into
        // the hit on very short durations.
        setEnd = Math.max(2, Math.min(hitOne - 5, beat(SET_END)));
        // The lead arm comes from the parity of duration + hitOne, so a given duration always
        // picks the same arm. At 46 the sum is 22 + 46 = 68, which is even, so the lead side is 1.
        leadSide = ((duration + hitOne) & 1) == 0 ? 1 : -1;
    }

    private int beat(int nominal) {
        // The result is never below 1, so a beat can't land on tick 0, before the first onTick.
        // For example, beat(10) at duration 46 is 10, and at duration 23 it is 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    // --------------------------------------------------------------- geometry

    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        // When there is no posed box and no live user, this falls back to a box around source. It
        // reaches 1.2 below source and 0.4 above it, and 0.6 out to each side.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    private double reach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box falls back to a reach of 1.0, so every size scaled by reach stays
        // non-zero.
        return longest > 0.001 ? longest : 1.0;
    }

    private double hideHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        double span = Math.max(box.getXsize(), box.getZsize());
        // Only the horizontal span counts here, and an empty box counts as 1.0. With a 0.6-wide
        // target the half span is 0.3.
        return (span > 0.001 ? span : 1.0) * 0.5;
    }

    /** Aim direction with the pitch dropped. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When looking straight up or down there is no horizontal aim, so +X is used as the aim.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 flatSide() {
        Vec3 cross = flatAim().cross(UP);
        // flatAim is always horizontal and non-zero, so its cross product with UP shouldn't
        // vanish. The +Z fallback only guards against that.
        return cross.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : cross.normalize();
    }

    /** Front face of the caster's body along the flat aim. */
    private Vec3 front() {
        AABB box = body();
        return box.getCenter().add(flatAim().scale(box.getXsize() * 0.5));
    }

    private Vec3 floorUnder(Vec3 at) {
        return new Vec3(at.x, surfaceUnder(at.x, at.z, casterGround().y), at.z);
    }

    private Vec3 footAt(int side) {
        Vec3 live = liveFoot(side);
        if (live != null) return live;
        AABB box = body();
        // When there is no live foot pose, the foot is placed a little behind the ground point and
        // shifted sideways by side. Side +1 and side -1 are mirror images of each other.
        return casterGround().subtract(flatAim().scale(box.getXsize() * 0.16))
                .add(flatSide().scale(box.getXsize() * 0.24 * side));
    }

    /** Arm currently striking: the lead side until the jab, then the other. */
    private int strikingSide() {
        // The arm changes sides on the jab tick, so the drive streak moves over to the jabbing
        // arm.
        return age >= jabAt ? -leadSide : leadSide;
    }

    private Vec3 markAt(Mark m) {
        return targetCenter.add(m.offset);
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    @Override
    protected void onTick() {
        // set() runs through setEnd inclusive. After that, close() runs each tick until the first
        // hit lands and stops once landed is non-zero.
        if (age <= setEnd) set();
        else if (landed == 0) close();

        // The lead arm punches on the first tick; the other arm jabs just
        // before the second hit.
        if (age == 1 && user != null) {
            RigGestures.punch(user.getId(), leadSide, duration, targetId());
        }
        // The landed checks keep hit(1) from running unless hit(0) has run. They also stop either
        // hit from firing twice if a tick repeats.
        if (age == hitOne && landed == 0) hit(0);
        if (age == jabAt && user != null) {
            RigGestures.jab(user.getId(), -leadSide, targetId());
            // This only raises drive and never lowers it, so the jab can't cut short a streak that
            // is still bright from the first hit.
            drive = Math.max(drive, 0.85f);
        }
        if (age == hitTwo && landed == 1) hit(1);

        if (landed > 0) {
            // Drive decays by 13% each tick after contact. One tick after hit() sets it to 1 it
            // has fallen to 0.87, and drawDrive stops drawing it once it drops to 0.04 or below.
            drive *= 0.87f;
            bleed();
        }
        advanceGrit();
    }

    // ------------------------------------------------------------------- set

    private void set() {
        // This fills sight linearly so that it reaches 1 at setEnd. setEnd is never below 2, so
        // the division can't be by zero.
        sight = Math.min(1f, sight + 1f / setEnd);
        if (!loaded) {
            loaded = true;
            Vec3 c = body().getCenter();
            // Wind-up: a raised sweep plus a wool break.
            sound(c, SoundEvents.PLAYER_ATTACK_SWEEP, 0.52f, 1.25f);
            sound(c, SoundEvents.WOOL_BREAK, 0.36f, 1.1f);
        }

        // Motes drift off the caster's body along the aim.
        if (age % 2 == 0) {
            mote(onCasterBody(), flatAim().scale(0.05).add(jitter(0.02)), 10,
                    0.034f * scale, PALE, KEEN, 0.010f, 0.94f);
        }

        // Two knocks at the front during the set.
        if (age == Math.max(2, setEnd / 3)) {
            sound(front(), SoundEvents.BAMBOO_WOOD_HIT, 0.32f, 1.45f);
        }
        if (age == Math.max(3, setEnd * 2 / 3)) {
            sound(front(), SoundEvents.BAMBOO_WOOD_HIT, 0.38f, 1.3f);
        }

        // Alternate feet scuff up dust pushed back against the aim.
        Vec3 foot = floorUnder(footAt(age % 2 == 0 ? 1 : -1));
        if (age % 3 == 0) {
            sound(foot, SoundEvents.GRAVEL_STEP, 0.36f, 0.85f);
            puff(foot.add(jitter(0.14)).add(0, 0.04, 0),
                    flatAim().scale(-0.04).add(0, 0.028, 0),
                    18 + rnd.nextInt(8), 0.18f, 0.028f, DUST, 0.23f, 0.0022f, 0.93f);
        }
    }

    // --------------------------------------------------------------- closing

    private void close() {
        drive = Math.min(1f, drive + 0.24f);
        if (!closing) {
            closing = true;
            // The feet positions are captured once, when closing begins. The churn stays where the
            // feet were at that moment even if the caster moves, and drawChurn times its fade from
            // churnAt.
            churnAt = age;
            churnR = floorUnder(footAt(1));
            churnL = floorUnder(footAt(-1));
            // Closing in: a swoop and a jump whoosh.
            sound(body().getCenter(), SoundEvents.PHANTOM_SWOOP, 0.55f, 1.35f);
            sound(body().getCenter(), SoundEvents.BREEZE_JUMP, 0.45f, 0.85f);
        }
        // Dust churns at both feet while closing in.
        for (Vec3 at : new Vec3[]{churnR, churnL}) {
            if (at != null && age % 2 == 0) {
                puff(at.add(jitter(0.16)).add(0, 0.04, 0),
                        flatAim().scale(-0.05).add(jitter(0.02)).add(0, 0.034, 0),
                        20 + rnd.nextInt(8), 0.2f, 0.03f, DUST, 0.24f, 0.002f, 0.93f);
            }
        }
    }

    // --------------------------------------------------------------- the hit

    /** Lands one blow and leaves a mark; index 1 is the second, heavier hit. */
    private void hit(int index) {
        // Clearing sight hides the click rings straight away, and drive jumps to full for the
        // contact streak.
        sight = 0f;
        drive = 1f;
        boolean second = index == 1;

        Mark m = new Mark();
        // The mark is stored relative to the target's centre, so it follows the target as it
        // moves.
        m.offset = impactPoint.subtract(targetCenter);
        // The two hits tilt the axis at different angles around the aim, so their discs don't
        // overlap exactly.
        m.axis = dir.add(aroundAim(second ? 2.6 : 0.5).scale(0.3)).normalize();
        m.weight = second ? 1f : 0.72f;
        m.born = age;
        marks.add(m);
        landed++;

        strikeTarget(second ? 1.05f : 0.75f,
                second ? React.RATTLE : React.SNAP);
        // The second blow lands harder, so the arena takes the heavier nudge.
        traumaNear(second ? 0.34f : 0.22f, 26);

        Vec3 at = markAt(m);

        // The second hit adds heavier sounds on top.
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, second ? 0.95f : 0.85f, second ? 0.78f : 0.96f);
        sound(at, SoundEvents.WOOL_HIT, 0.48f, second ? 0.72f : 0.88f);
        if (second) {
            sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 0.72f);
            sound(at, SoundEvents.BONE_BLOCK_HIT, 0.55f, 0.65f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.34f, 1.5f);
        }

        // Sparks burst out around the mark axis.
        int sparks = second ? 26 : 18;
        for (int i = 0; i < sparks; i++) {
            Vec3 out = m.axis.add(aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .scale(0.55 + rnd.nextDouble() * 0.45)).normalize();
            mote(at, out.scale(0.15 + rnd.nextDouble() * 0.3 * m.weight).add(0, 0.1, 0),
                    14 + rnd.nextInt(10), 0.06f * scale,
                    rnd.nextBoolean() ? FLASH : PALE, KEEN, 0.028f, 0.94f);
        }
        // The bruise answers in the hide colour.
        for (int i = 0; i < (second ? 8 : 5); i++) {
            puff(at.add(jitter(0.26)), m.axis.scale(0.045).add(0, 0.026, 0),
                    20 + rnd.nextInt(10), 0.26f, 0.04f, HIDE, 0.30f, 0.0016f, 0.94f);
        }
        throwGrit(at, GRIT_PER_HIT + (second ? 4 : 0));

        Vec3 g = groundAt(at.x, at.z);
        // The ground dust spreads out radially on the surface under the mark, between 0.28 and
        // 0.83 from its centre.
        for (int i = 0; i < (second ? 11 : 7); i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(g.add(flat.scale(0.28 + rnd.nextDouble() * 0.55)).add(0, 0.05, 0),
                    flat.scale(0.055 + rnd.nextDouble() * 0.05).add(0, 0.026, 0),
                    22 + rnd.nextInt(10), 0.28f, 0.044f, DUST, 0.27f, 0.0018f, 0.94f);
        }
    }

    /** Motes drip from the target's body after a hit. */
    private void bleed() {
        // This only runs every third tick, and never after a miss.
        if (age % 3 != 0 || missed) return;
        mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.015)), 16,
                0.032f * scale, PALE, HIDE, 0.014f, 0.96f);
    }

    private void throwGrit(Vec3 at, int count) {
        for (int i = 0; i < count; i++) {
            Grit c = new Grit();
            c.pos = at.add(jitter(0.2));
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(dir.scale(0.28)).add(jitter(0.24)).normalize();
            c.vel = out.scale(0.13 + rnd.nextDouble() * 0.19)
                    .add(0, 0.15 + rnd.nextDouble() * 0.13, 0);
            c.axis = out;
            c.roll = jitter(1.0).normalize();
            c.len = (float) (reach() * (0.026 + rnd.nextDouble() * 0.03));
            c.life = GRIT_LIFE + rnd.nextInt(10);
            grit.add(c);
        }
    }

    private void advanceGrit() {
        Iterator<Grit> it = grit.iterator();
        while (it.hasNext()) {
            Grit c = it.next();
            c.vel = c.vel.add(0, -GRIT_GRAVITY, 0).scale(GRIT_DRAG);
            // The rest height is looked up once, when the chip starts to fall, and reused from
            // then on. A chip that is still rising has no floor.
            if (c.rest == NO_REST && c.vel.y < 0) {
                c.rest = surfaceUnder(c.pos.x, c.pos.z, targetBox.minY);
            }
            c.pos = c.pos.add(c.vel);
            // On landing the chip sits 0.04 above the surface, loses its vertical speed and keeps
            // 36% of its horizontal speed. Its axis then follows the slide.
            if (c.rest != NO_REST && c.pos.y < c.rest + 0.04) {
                c.pos = new Vec3(c.pos.x, c.rest + 0.04, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.36, 0, c.vel.z * 0.36);
                if (c.vel.lengthSqr() > 1e-5) c.axis = c.vel.normalize();
            } else if (c.vel.lengthSqr() > 1e-5) {
                c.axis = c.vel.normalize();
            }
            c.age++;
            // Each chip lives between 32 and 41 ticks.
            if (c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void onMissed() {
        // A miss drops all marks.
        marks.clear();
    }

    // ------------------------------------------------------------- painters

    @Override
    protected void renderCore(
            VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t
    ) {
        // Below this fade nothing can be seen, so the painters are skipped.
        if (fade <= 0.03f) return;
        drawClicks(buffer, cam, t);
        drawDrive(buffer, cam, camLeft, camUp);
        drawShocks(buffer, cam, camLeft, camUp, t);
        drawGrit(buffer, cam);
    }

    // ---- 0..set: the click

    private void drawClicks(VertexConsumer buffer, Vec3 cam, float t) {
        // The click rings only show during the wind-up. Once the first hit lands they never draw
        // again.
        if (sight <= 0.02f || landed > 0) return;
        Vec3 nose = front();
        double r = reach();
        // Two rings ahead of the caster's front, the second further out and wider.
        float a = 0.38f * sight * fade;
        for (int i = 0; i < 2; i++) {
            // The first ring sits at 0.55 of the lead and the second at 1.0. With a reach of 2
            // they are 0.858 and 1.56 out.
            double lead = r * CLICK_LEAD * (0.55 + 0.45 * i);
            Vec3 knot = nose.add(dir.scale(lead));
            float rr = (float) (r * CLICK_RING * (0.85 + 0.35 * i));
            FxGeometry.ringDir(buffer, cam, knot.x, knot.y, knot.z, dir,
                    rr, (float) (r * 0.022), KEEN, a * (0.8f + 0.3f * i), HOOP_SIDES);
            FxGeometry.disc(buffer, cam, knot, dir, rr * 0.75f, HOOP_SIDES,
                    PALE, KEEN, a * 0.35f * (float) (0.7 + 0.3 * Math.sin(t * 0.3 + i * 2.0)), 0f);
        }
    }

    // ---- set..close: the drive

    private void drawDrive(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (drive <= 0.04f) return;
        double r = reach();
        float w = (float) (r * 0.05 * drive);
        float a = 0.66f * drive * fade;
        int side = strikingSide();
        // Edge streak on the striking arm, else on the other arm.
        if (edgeFlow(buffer, cam, camLeft, camUp, side, EDGE_WINDOW_MS, w, PALE, FLASH, a)) return;
        if (edgeFlow(buffer, cam, camLeft, camUp, -side, EDGE_WINDOW_MS, w, PALE, FLASH, a)) return;
        // Fallback when no edge streak can be drawn: a pressure plate ahead of the caster.
        Vec3 plate = front().add(dir.scale(r * 0.13));
        float pr = (float) (r * 0.32 * drive);
        FxGeometry.disc(buffer, cam, plate, dir, pr, PLATE_SIDES, FLASH, KEEN, 0.28f * drive * fade, 0f);
        FxGeometry.ringDir(buffer, cam, plate.x, plate.y, plate.z, dir,
                pr, (float) (r * 0.028), KEEN, 0.4f * drive * fade, PLATE_SIDES);
    }

    // ---- the marks

    private void drawShocks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (marks.isEmpty() || missed) return;
        double half = hideHalf();
        for (Mark m : marks) {
            // t can trail the tick when a mark is born, and such marks are skipped until time
            // catches up with them.
            float since = t - m.born;
            if (since < 0) continue;
            // The mark is pulled back a little toward the caster so the disc sits on the near face
            // of the target.
            Vec3 c = markAt(m).subtract(dir.scale(half * 0.1));

            // A settling ring around the mark.
            float bk = clamp01(since / BRUISE_TICKS);
            if (bk < 1f) {
                float ba = (1f - bk) * fade;
                FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, m.axis,
                        (float) (half * 0.34 * m.weight), (float) (half * 0.10), KEEN, 0.32f * ba, HOOP_SIDES);
            }

            // The SHOCK: a disc growing flush OUTWARD off the mark.
            float sk = clamp01(since / SHOCK_TICKS);
            if (sk >= 1f) continue;
            float a = (1f - sk) * fade;
            float plate = (float) (half * (0.30 + 0.34 * sk) * m.weight);
            FxGeometry.disc(buffer, cam, c, m.axis, plate, PLATE_SIDES, FLASH, PALE, 0.55f * a, 0f);
            FxGeometry.cylinder(buffer, cam, c.subtract(m.axis.scale(half * 0.08)),
                    c.add(m.axis.scale(half * 0.22)), plate * 0.52f, plate, PLATE_SIDES,
                    FLASH, KEEN, 0.42f * a, 0f);
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, m.axis,
                    (float) (half * (0.26 + 1.35 * sk) * m.weight),
                    (float) (half * 0.11 * (1f - sk) + 0.012), PALE, 0.55f * a, HOOP_SIDES);
            // The star flash only shows for the first 5 ticks and fades linearly over them.
            if (since < 5) {
                float flash = 1f - since / 5f;
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                        (float) (half * 0.6 * (0.5f + sk)), (float) (half * 0.11),
                        4, FLASH, PALE, 0.42f * flash * fade, t * 0.18f);
            }
        }
    }

    // ---- chips

    private void drawGrit(VertexConsumer buffer, Vec3 cam) {
        if (grit.isEmpty()) return;
        for (Grit c : grit) {
            float a = (1f - (float) c.age / c.life) * 0.8f * fade;
            if (a <= 0.02f) continue;
            Vec3 tip = c.pos.add(c.axis.scale(c.len));
            FxGeometry.shard(buffer, cam, c.pos, tip, c.len * 0.42f, c.roll, HIDE, PALE, a);
        }
    }

    // ------------------------------------------------------------ dark tier

    @Override
    protected void renderDark(
            VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t
    ) {
        if (fade <= 0.03f) return;
        drawChurn(fog, cam, t);
        drawBruises(fog, cam, t);
    }

    // ---- the ground churn under the feet

    private void drawChurn(VertexConsumer fog, Vec3 cam, float t) {
        // churnAt stays -1 until closing begins, so nothing is drawn before that.
        if (churnAt < 0 || t > churnAt + CHURN_TICKS) return;
        float k = clamp01((t - churnAt) / CHURN_TICKS);
        float a = (1f - k) * 0.4f * fade;
        double r = reach();
        for (Vec3 at : new Vec3[]{churnR, churnL}) {
            if (at == null) continue;
            FxGeometry.disc(fog, cam, at.add(0, 0.02, 0), UP,
                    (float) (r * 0.17), 12, BRUISE, DUST, a, 0f);
        }
    }

    // ---- the bruises

    private void drawBruises(VertexConsumer fog, Vec3 cam, float t) {
        if (marks.isEmpty() || missed) return;
        double half = hideHalf();
        for (Mark m : marks) {
            float since = t - m.born;
            if (since < 0 || since >= BRUISE_TICKS) continue;
            // One bruise cylinder per mark that widens, then fades.
            float a = (1f - since / BRUISE_TICKS) * 0.62f * fade;
            Vec3 c = markAt(m).subtract(dir.scale(half * 0.05));
            float open = (float) (half * 0.24 * m.weight
                    * (0.6 + 0.4 * Math.min(1f, since * 0.3f)));
            FxGeometry.cylinder(fog, cam, c.add(m.axis.scale(half * 0.1)),
                    c.subtract(m.axis.scale(half * 0.06)), open * 0.35f, open,
                    12, BRUISE, HIDE, a * 0.5f, a);
        }
    }

    // ------------------------------------------------------------ types

    private static final class Mark {
        Vec3 offset;
        Vec3 axis;
        float weight;
        int born;
    }

    private static final class Grit {
        Vec3 pos, vel, axis, roll;
        double rest = NO_REST;
        float len;
        int age, life;
    }
}
