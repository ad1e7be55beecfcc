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
 * One world-space crab claw over the struck mob: four skeletal claws close
 * around it, a load-bearing grip circuits it, and four hauls drive the grip
 * shut. On the give the grip collapses — the struck box fractures into slabs
 * that peel loose, fall under gravity and land flat, while the claws open.
 *
 * <p>Beats are authored over {@link #NOMINAL_TICKS} nominal ticks and re-timed
 * to the live duration by {@link #beat(int)}.
 */
final class CrushClawFx extends AbstractMoveFx {

    private static final int CLAW_BONE = 0xFFEFE8D4;
    private static final int CLAW_ROOT = 0xFF6B6354;
    private static final int PLATE_GREY = 0xFF8A8C8E;
    private static final int PLATE_DARK = 0xFF3C3E40;
    private static final int PRESS_GREY = 0xFF4E4A46;
    private static final int CRACK_WHITE = 0xFFFFFBF0;
    private static final int DUST = 0xFF5A5148;

    private static final int NOMINAL_TICKS = 48;
    /** Nominal tick at which the claws have set on the mob. */
    private static final int SET_NOMINAL = 14;
    /** Nominal tick at which the shell gives. */
    private static final int GIVE_NOMINAL = 26;
    /** Nominal tick by which the last plate has been released. */
    private static final int SHED_END_NOMINAL = 36;
    /** Nominal tick at which the claws start to open. */
    private static final int OPEN_NOMINAL = 36;
    private static final float CRUSH_POWER = 1.5f;
    private static final float CRUSH_TRAUMA = 0.75f;
    private static final double TRAUMA_RANGE = 34.0;
    private static final float HEAVE_TRAUMA = 0.18f;
    private static final double HEAVE_RANGE = 26.0;

    // --- the claw ---
    private static final int CLAWS = 4;
    private static final int CLAW_SEGS = 4;
    private static final double[] CLAW_ANGLE = { 0.55, 2.10, 3.70, 5.25 };
    /** Grip radius scale fully open, and fully shut. */
    private static final float GRIP_OPEN = 1.0f;
    private static final float GRIP_SHUT = 0.38f;
    /** How far, per body span, the claw tips sink into the mob at full pressure. */
    private static final double SINK_MAX = 0.085;
    /** Number of hauls that drive the grip shut. */
    private static final int HEAVES = 4;

    // --- the grip circuit ---
    private static final int RINGS = 3;
    private static final int RING_SIDES = 18;
    private static final float[] RING_RADIUS = { 1.6f, 1.15f, 0.75f };

    // --- the fractured shell ---
    private static final int ROWS = 3;
    private static final int COLS = 4;
    private static final double[] ROW_LAT = { -0.85, 0.0, 0.85 };
    private static final double ROW_LAT_SPAN = 0.75;
    private static final double COL_LON_SPAN = 1.4;
    private static final int CRACK_TICKS = 4;

    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** One shell tile: its offset and frame on the mob, then its free-fall state. */
    private static final class Plate {
        Vec3 radial;
        Vec3 u;
        Vec3 v;
        double hw;
        double hh;
        int index;
        int releaseAt;

        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
        boolean loose;
        boolean landed;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final int setEnd;
    private final int giveAt;
    private final int shedEnd;
    private final int openAt;
    private final Entity user;
    private final double floorY;

    private float grip = GRIP_OPEN;
    private float crack;
    private boolean crushed;
    private int heavesDone;
    private int landsThisTick;

    CrushClawFx(Vec3 source, Entity user, Entity target,
                Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The floor height is read once here, so the plates land relative to where the target
        // stood at launch, even if it moves later.
        this.floorY = targetBox.minY;
        // Later beats always keep a few ticks after the one before them.
        setEnd = beat(SET_NOMINAL);
        // The floors keep each beat at least 4 ticks after the one before, even for short effects.
        // With a duration of 8, the raw beats are 2, 4, 6 and 6. After the floors they become
        // setEnd 2, giveAt 6, shedEnd 10 and openAt 10, so the later beats can run past the
        // duration.
        giveAt = Math.max(setEnd + 4, beat(GIVE_NOMINAL));
        shedEnd = Math.max(giveAt + 4, beat(SHED_END_NOMINAL));
        openAt = Math.max(giveAt + 4, beat(OPEN_NOMINAL));
    }

    /** Re-time a nominal-tick beat to the live effect's duration. */
    private int beat(int nominal) {
        // Scales a nominal tick to the live duration, never below tick 1. With a 24-tick duration,
        // 14 maps to round(7.0) = 7 and 26 maps to round(13.0) = 13.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /**
     * The launcher's own body, or a patch over the source where it is gone or the
     * source had no entity.
     */
    private AABB body() {
        // If the launcher is missing or removed, a fixed patch around the source point stands in
        // for its body.
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
        }
        return drawnBox(user);
    }

    /** Live extent of the launcher. */
    private double userSpan() {
        return Math.max(0.9, body().getSize());
    }

    /** Live extent of the struck target. */
    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    /** Keeps a point just above the floor under the target. */
    private Vec3 above(Vec3 p) {
        // Points are held 0.08 above the floor under the target so that no geometry dips below the
        // ground.
        return p.y >= floorY + 0.08 ? p : new Vec3(p.x, floorY + 0.08, p.z);
    }

    private static float clamp01(float f) {
        return f < 0.0f ? 0.0f : (f > 1.0f ? 1.0f : f);
    }

    /** Outward from the struck face toward the launcher. */
    private Vec3 out() {
        return dir.scale(-1.0);
    }

    private Vec3 flankU() {
        Vec3 u = out().cross(UP);
        // When out() is vertical, the cross product with UP collapses, so a fixed x axis stands in
        // for the flank.
        return u.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : u.normalize();
    }

    private Vec3 flankV() {
        return out().cross(flankU()).normalize();
    }

    /** The point the claws gather on — on the struck face, fractionally proud. */
    private Vec3 grasp() {
        return above(impactPoint.add(out().scale(0.05)));
    }

    /** How long the limbs are. */
    private double reach() {
        return Math.max(0.35, bodySpan() * 0.44);
    }

    /**
     * How hard the grip presses, {@code 0..1}: rises from the set to the give,
     * then eases off once the claws open.
     */
    private float pressure(float t) {
        if (t < setEnd) {
            return 0.0f;
        }
        if (t <= giveAt) {
            return clamp01((t - setEnd) / Math.max(1, giveAt - setEnd));
        }
        // Between the give and openAt this value clamps to 1. The pressure then falls linearly to
        // 0 over the 8 ticks after openAt.
        return clamp01(1.0f - (t - openAt) / 8.0f);
    }

    /** Claw {@code i}'s fingertip at {@code t} — sunk into the mob by the pressure. */
    private Vec3 clawTip(int i, float t) {
        float press = pressure(t);
        return above(grasp().add(radial(CLAW_ANGLE[i], grip))
                .subtract(out().scale(bodySpan() * SINK_MAX * press)));
    }

    private Vec3 clawKnuckle(int i, float t) {
        return above(grasp().add(radial(CLAW_ANGLE[i], grip * 1.25f)).add(out().scale(reach() * 0.75)));
    }

    /** The heel of the palm, set back from the grasp point. */
    private Vec3 heel() {
        return above(grasp().add(out().scale(reach() * 0.95)));
    }

    /** How present the hand is: fades in over the set-up, out after the claws open. */
    private float handThere(float t) {
        // The hand fades in by tick setEnd - 2 and starts fading out 4 ticks after openAt, taking
        // 7 ticks to disappear.
        float in = clamp01(t / Math.max(1, setEnd - 2));
        float away = 1.0f - clamp01((t - (openAt + 4)) / 7.0f);
        return in * away * fade;
    }

    @Override
    protected void onTick() {
        // The crack decays before any crush on this tick sets it back to 1, so the fracture lines
        // appear at full strength. The core pass stops drawing them after 4 ticks (1, 0.75, 0.5,
        // 0.25).
        crack = Math.max(0.0f, crack - 0.25f);
        landsThisTick = 0;

        if (age == 1) {
            sound(grasp(), SoundEvents.RAVAGER_STEP, 0.65f, 0.7f);
            sound(grasp(), SoundEvents.WOOL_HIT, 0.55f, 0.8f);
        }

        // The shell is normally built on the set tick. crush() builds it too in case that tick was
        // skipped, and the isEmpty checks keep it from being built twice.
        if (age == setEnd && plates.isEmpty()) {
            buildShell();
        }

        if (age < setEnd) {
            gatherSelf(0.6f);
            if (age == setEnd / 2) {
                sound(grasp(), SoundEvents.BONE_BLOCK_HIT, 0.6f, 0.65f);
            }
            if (age % 4 == 0) {
                puff(grasp().add(jitter(0.28)), out().scale(0.02).add(jitter(0.02)),
                        18, 0.22f, 0.025f, DUST, 0.22f);
            }
        }

        if (age >= setEnd && age < giveAt) {
            braceSelf(0.8f);
            pressTarget(0.7f);
            float k = (float) (age - setEnd) / Math.max(1, giveAt - setEnd);
            // Quantises the set-to-give span into HEAVES steps. k runs over [0, 1), so beats goes
            // from 1 to 4, and the grip closes in steps: 1.0, 0.845, 0.69, 0.535 and then 0.38.
            int beats = Math.min(HEAVES, (int) (k * HEAVES) + 1);
            grip = GRIP_OPEN + (GRIP_SHUT - GRIP_OPEN) * (beats / (float) HEAVES);
            // A heave's sound and trauma fire only on the tick the step count rises. heavesDone is
            // never reset, so each heave fires once.
            if (beats > heavesDone) {
                heavesDone = beats;
                sound(grasp(), SoundEvents.CHAIN_HIT, 0.55f, 0.7f + beats * 0.16f);
                sound(grasp(), SoundEvents.CALCITE_HIT, 0.45f, 0.6f + beats * 0.13f);
                traumaNear(HEAVE_TRAUMA, HEAVE_RANGE);
            }
            if (age % 3 == 0) {
                Vec3 at = grasp().add(radial(rnd.nextDouble() * Math.PI * 2, grip * 1.3f));
                puff(above(at), out().scale(0.03).add(jitter(0.03)), 20, 0.24f, 0.03f, DUST, 0.26f);
            }
        }

        if (age >= giveAt && !crushed) {
            crush();
        }

        if (age >= openAt) {
            // Once open, the grip widens 0.05 per tick up to 1.15, slightly past fully open.
            grip = Math.min(1.15f, grip + 0.05f);
        }

        // This runs after crush(), and every releaseAt is at least giveAt + 1, so no plate lets go
        // on the give tick itself.
        for (Plate p : plates) {
            if (!p.loose && crushed && age >= p.releaseAt) {
                release(p);
            }
        }
        // Plates released this tick take their first fall step straight away, so prev and pos
        // already differ on the next frame.
        advancePlates();
    }

    /**
     * The payload lands: the grip shuts, the struck face fractures, dust rolls
     * out at the floor.
     */
    private void crush() {
        crushed = true;
        crack = 1.0f;
        grip = GRIP_SHUT;
        if (plates.isEmpty()) {
            buildShell();
        }
        strikeTarget(CRUSH_POWER, React.CRUMPLE);
        traumaNear(CRUSH_TRAUMA, TRAUMA_RANGE);
        thrustSelf(0.0f);

        sound(impactPoint, SoundEvents.ANVIL_LAND, 1.0f, 0.55f);
        sound(impactPoint, SoundEvents.NETHERITE_BLOCK_BREAK, 0.9f, 0.6f);
        sound(impactPoint, SoundEvents.SHIELD_BREAK, 0.85f, 0.8f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 0.65f);

        for (int i = 0; i < 14; i++) {
            puff(above(targetCenter.add(jitter(0.6))), jitter(0.05).add(0.0, 0.02, 0.0),
                    26 + rnd.nextInt(12), 0.34f, 0.045f, DUST, 0.38f);
        }
        Vec3 feet = ground();
        for (int i = 0; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 outward = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            puff(feet.add(outward.scale(bodySpan() * 0.4)).add(0.0, 0.06, 0.0),
                    outward.scale(0.05 + rnd.nextDouble() * 0.04),
                    22, 0.28f, 0.05f, DUST, 0.30f);
        }
    }

    /**
     * Cut the struck box into tiles: three latitude rows of four, with alternate
     * rows turned a little, released one after another through the shed window.
     */
    private void buildShell() {
        // The margin sets the tiles slightly proud of the box so they don't sink into the mob's
        // own model.
        double m = bodySpan() * 0.06;
        double ex = targetBox.getXsize() * 0.5 + m;
        double ey = targetBox.getYsize() * 0.5 + m;
        double ez = targetBox.getZsize() * 0.5 + m;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                double lat = ROW_LAT[r];
                // Odd rows are turned 0.35 rad so their seams don't line up with the rows above
                // and below.
                double lon = (Math.PI / 2) * c + (r % 2 == 0 ? 0.0 : 0.35);
                Plate p = new Plate();
                p.radial = new Vec3(
                        Math.cos(lat) * Math.cos(lon) * ex,
                        Math.sin(lat) * ey,
                        Math.cos(lat) * Math.sin(lon) * ez);
                p.u = new Vec3(-Math.sin(lon), 0.0, Math.cos(lon));
                // The tile's second axis is the outward normal crossed with the longitude tangent,
                // so u, v and the normal form a frame for the slab.
                p.v = p.radial.normalize().cross(p.u).normalize();
                // The half-width shrinks with cos(lat), so tiles in the top and bottom rows are
                // narrower than those in the middle row.
                p.hw = ex * COL_LON_SPAN * 0.5 * Math.cos(lat);
                p.hh = ey * ROW_LAT_SPAN * 0.5;
                p.index = r * COLS + c;
                int maxDelay = ROWS * COLS - 1;
                // Spreads the releases evenly from giveAt + 1 to shedEnd by plate index, with
                // index 0 first and index 11 last. With giveAt 26 and shedEnd 36, index 0 releases
                // at 27, index 6 at 27 + round(54/11) = 32, and index 11 at 36. When the window is
                // short, several plates share a tick.
                p.releaseAt = giveAt + 1
                        + Math.round((float) (p.index * (shedEnd - giveAt - 1)) / maxDelay);
                p.yaw = 0.0;
                p.spin = (rnd.nextDouble() - 0.5) * 0.22;
                plates.add(p);
            }
        }
    }

    /** A plate lets go: it hands over to free fall from where it stood. */
    private void release(Plate p) {
        p.loose = true;
        p.pos = targetCenter.add(p.radial);
        p.prev = p.pos;
        Vec3 away = p.radial.normalize();
        p.vel = away.scale(0.055 + rnd.nextDouble() * 0.05).add(0.0, 0.02, 0.0);
        if (p.index % 3 == 0) {
            sound(p.pos, SoundEvents.CALCITE_BREAK, 0.45f, 0.85f + rnd.nextFloat() * 0.35f);
        }
        for (int i = 0; i < 3; i++) {
            puff(p.pos.add(jitter(0.12)), away.scale(0.03), 18, 0.18f, 0.03f, DUST, 0.26f);
        }
    }

    /** Gravity, a small drag and a flat landing. */
    private void advancePlates() {
        for (Plate p : plates) {
            if (p.landed) p.prev = p.pos;
            if (!p.loose || p.landed) {
                continue;
            }
            p.prev = p.pos;
            // Gravity of 0.03 per tick is applied before a 2% drag, so the fall speed approaches
            // but never reaches 1.5 per tick.
            p.vel = p.vel.add(0.0, -0.03, 0.0).scale(0.98);
            p.pos = p.pos.add(p.vel);
            p.yaw += p.spin;
            if (p.pos.y <= floorY + 0.06) {
                p.pos = new Vec3(p.pos.x, floorY + 0.06, p.pos.z);
                p.landed = true;
                p.spin = 0.0;
                // On landing the plate lies flat. Its frame is rebuilt in the horizontal plane
                // from its last yaw, so it keeps the heading it fell with.
                p.u = new Vec3(Math.cos(p.yaw), 0.0, Math.sin(p.yaw));
                p.v = new Vec3(-Math.sin(p.yaw), 0.0, Math.cos(p.yaw));
                // The radial now points straight up, so renderPlates uses UP as the slab normal
                // and the thickness stands vertically.
                p.radial = UP.scale(p.radial.length());
                // Caps landing sounds at two per tick. The counter is reset at the start of each
                // onTick.
                if (landsThisTick < 2) {
                    landsThisTick++;
                    sound(p.pos, SoundEvents.STONE_HIT, 0.4f, 0.7f + rnd.nextFloat() * 0.3f);
                }
                puff(p.pos.add(0.0, 0.05, 0.0), jitter(0.02), 18, 0.24f, 0.035f, DUST, 0.28f);
            }
        }
    }

    // --- core pass: the fracture face while the mob still stands ---
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the crack has faded, or before any tiles exist.
        if (crack <= 0.05f || plates.isEmpty()) {
            return;
        }
        // White hairlines around every tile still on the mob.
        float a = 0.9f * crack * fade;
        for (Plate p : plates) {
            if (p.loose) {
                continue;
            }
            Vec3 c = targetCenter.add(p.radial);
            Vec3 u = p.u.scale(p.hw);
            Vec3 v = p.v.scale(p.hh);
            Vec3 c0 = above(c.add(u).add(v));
            Vec3 c1 = above(c.subtract(u).add(v));
            Vec3 c2 = above(c.subtract(u).subtract(v));
            Vec3 c3 = above(c.add(u).subtract(v));
            FxGeometry.segment(buffer, cam, camLeft, camUp, c0, c1, 0.035f, CRACK_WHITE, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c1, c2, 0.035f, CRACK_WHITE, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c2, c3, 0.035f, CRACK_WHITE, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c3, c0, 0.035f, CRACK_WHITE, a);
        }
    }

    // --- fog-inverted pass: the claw, the strain, the shell --------------------
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Depending on hasHands(), either only the fingertip discs are drawn, or the full hand
        // with palm, wrist and fingers.
        if (hasHands()) {
            renderPoints(fog, cam, t);
        } else {
            renderHand(fog, cam, t);
        }
        renderLoad(fog, cam, t);
        renderPlates(fog, cam, t);
    }

    /**
     * Only where the fingertips lie: a disc and a dome at each claw tip, growing
     * with the pressure.
     */
    private void renderPoints(VertexConsumer fog, Vec3 cam, float t) {
        float there = handThere(t);
        if (there <= 0.02f) {
            return;
        }
        float press = pressure(t);
        float a = there * (0.35f + 0.65f * press);
        float r = (float) Math.max(0.06, bodySpan() * 0.085);
        for (int i = 0; i < CLAWS; i++) {
            Vec3 at = clawTip(i, t);
            FxGeometry.disc(fog, cam, at, out(), r * (0.7f + 0.5f * press), 10,
                    PLATE_DARK, PRESS_GREY, 0.9f * a, 0.35f * a);
            FxGeometry.sphereBand(fog, cam, at.subtract(out().scale(r * 0.25)), out(),
                    r * (0.85f + 0.45f * press), -0.25f, POLE, 2, 9,
                    PRESS_GREY, PLATE_DARK, 0.55f * a, 0.2f * a);
        }
    }

    private void renderHand(VertexConsumer fog, Vec3 cam, float t) {
        float there = handThere(t);
        if (there <= 0.02f) {
            return;
        }
        Vec3 heel = heel();
        float w = (float) Math.max(0.05, bodySpan() * 0.075);

        // The palm: a cast deck around the heel.
        FxGeometry.sphereBand(fog, cam, heel, out(), (float) (reach() * 0.42),
                -0.6f, POLE, 2, 8, CLAW_ROOT, CLAW_BONE, 0.92f * there, 0.88f * there);
        // The wrist behind it, where the gauntlet closes off.
        FxGeometry.cylinder(fog, cam, heel.add(out().scale(reach() * 1.5)), heel,
                (float) (reach() * 0.26), (float) (reach() * 0.40), 8, CLAW_ROOT, CLAW_ROOT,
                0.85f * there, 0.92f * there);

        for (int i = 0; i < CLAWS; i++) {
            Vec3 knuckle = clawKnuckle(i, t);
            Vec3 tip = clawTip(i, t);
            FxGeometry.cylinder(fog, cam, heel, knuckle, w * 1.3f, w * 1.1f, 6,
                    CLAW_ROOT, CLAW_BONE, 0.9f * there, 0.9f * there);
            // The finger: segmented, bowed outward along its length, tapering to the tip.
            Vec3 prev = knuckle;
            for (int k = 1; k <= CLAW_SEGS; k++) {
                double s0 = (k - 1) / (double) CLAW_SEGS;
                double s1 = k / (double) CLAW_SEGS;
                Vec3 bow = out().scale(Math.sin(s1 * Math.PI) * reach() * 0.16);
                // Each joint is pulled outward along a sine bow, which is 0 at the knuckle and the
                // tip and largest at mid-finger, and then kept above the floor.
                Vec3 next = above(knuckle.lerp(tip, s1).add(bow));
                FxGeometry.shard(fog, cam, prev, next, w * (float) (1.0 - s0 * 0.62),
                        CLAW_ROOT, CLAW_BONE, 0.95f * there);
                prev = next;
            }
        }
    }

    /**
     * The load-bearing grip: rings around the grasp point, and a mound bulging
     * between the limbs only while they actually press on the mob.
     */
    private void renderLoad(VertexConsumer fog, Vec3 cam, float t) {
        float press = pressure(t) * fade;
        if (press <= 0.03f) {
            return;
        }
        Vec3 c = grasp();

        float cord = (float) (bodySpan() * 0.035);
        for (int r = 0; r < RINGS; r++) {
            float spread = RING_RADIUS[r] * grip;
            float a = press * (0.80f - r * 0.14f);
            Vec3 prev = above(c.add(radial(0.0, spread)));
            for (int i = 1; i <= RING_SIDES; i++) {
                double ang = (Math.PI * 2 / RING_SIDES) * i;
                Vec3 next = above(c.add(radial(ang, spread)));
                FxGeometry.cylinder(fog, cam, prev, next, cord, cord, 5,
                        PRESS_GREY, PLATE_DARK, a, a);
                prev = next;
            }
        }

        // The press: a dome in each of the four spaces between the limbs.
        float bulge = (float) (bodySpan() * 0.28) * press;
        for (int i = 0; i < CLAWS; i++) {
            // The midpoint between each claw and the next. For the last pair the arc wraps past
            // 2π, so π is added: (5.25 + 0.55) / 2 + π ≈ 6.04, which lies between 5.25 and 0.55 +
            // 2π.
            double mid = (CLAW_ANGLE[i] + CLAW_ANGLE[(i + 1) % CLAWS]) * 0.5
                    + (i == CLAWS - 1 ? Math.PI : 0.0);
            Vec3 at = above(c.add(radial(mid, grip * 0.85f)));
            FxGeometry.sphereBand(fog, cam, at, out(), bulge,
                    -0.2f, POLE, 3, 10, PRESS_GREY, PLATE_DARK, 0.85f * press, 0.55f * press);
        }
    }

    /** A point on the ring around the grasp axis at {@code ang}, scaled by reach and {@code spread}. */
    private Vec3 radial(double ang, float spread) {
        return flankU().scale(Math.cos(ang) * reach() * spread)
                .add(flankV().scale(Math.sin(ang) * reach() * spread));
    }

    /** The fractured shell — tiles ride the mob while held, then own their fall. */
    private void renderPlates(VertexConsumer fog, Vec3 cam, float t) {
        if (plates.isEmpty()) {
            return;
        }
        // The fraction of the way from the last tick to the next, clamped to 0..1, used to
        // interpolate the falling plates between prev and pos.
        float partial = Math.max(0.0f, Math.min(1.0f, t - age));
        double thick = Math.max(0.035, bodySpan() * 0.035);

        for (Plate p : plates) {
            Vec3 c;
            double spin;
            if (!p.loose) {
                c = targetCenter.add(p.radial);
                spin = 0.0;
            } else {
                c = p.prev.lerp(p.pos, partial);
                // A falling plate is drawn turned part of the way through this tick's spin. A
                // landed plate has zero spin and keeps its flat frame.
                spin = p.landed ? 0.0 : p.spin * partial;
            }
            // Falls back to UP if a radial is zero-length, so the normal is never built from a
            // zero vector.
            Vec3 n = p.radial.lengthSqr() < 1.0E-9 ? UP : p.radial.normalize();
            Vec3 u = p.u;
            Vec3 v = p.v;
            if (spin != 0.0) {
                double cs = Math.cos(p.yaw + spin);
                double sn = Math.sin(p.yaw + spin);
                u = p.u.scale(cs).add(v.scale(sn));
                v = n.cross(u).normalize();
            }
            float alpha = p.loose ? 0.92f * fade : (0.25f + 0.67f * pressure(t)) * fade;
            slab(fog, cam, above(c), u.scale(p.hw), v.scale(p.hh),
                    n.scale(thick), alpha);
        }
    }

    /** A thick tile: a front and a back face plus four side faces, each flat-shaded. */
    private void slab(VertexConsumer fog, Vec3 cam, Vec3 c, Vec3 u, Vec3 v, Vec3 n, float alpha) {
        Vec3 f = c.add(n);
        Vec3 b = c.subtract(n);
        Vec3[] front = { f.add(u).add(v), f.subtract(u).add(v), f.subtract(u).subtract(v), f.add(u).subtract(v) };
        Vec3[] back = { b.add(u).add(v), b.subtract(u).add(v), b.subtract(u).subtract(v), b.add(u).subtract(v) };
        face(fog, cam, front[0], front[1], front[2], front[3], PLATE_GREY, alpha);
        // The back face is wound in reverse so that it faces away from the front face.
        face(fog, cam, back[3], back[2], back[1], back[0], PLATE_DARK, alpha);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // The side band sits between the back and the front shade.
            face(fog, cam, front[i], front[j], back[j], back[i],
                    FxGeometry.lerpColor(PLATE_DARK, PLATE_GREY, 0.45f), alpha);
        }
    }

    private void face(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
        FxGeometry.quadFace(fog, cam, a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z, color, alpha);
    }
}
