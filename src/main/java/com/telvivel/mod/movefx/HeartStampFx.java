/*
 * Plays a timed heart-stamp effect in three phases. First a lull of rising motes and expanding
 * shells around the user, then a closing phase where motes and a bowed ribbon pinch from the
 * user's mouth toward the impact point, then one stamp that strikes the target and leaves a fading
 * heart brand and a widening floor scuff. onTick moves four levels (lull, pinch, set, brand) by
 * age against phase bounds fixed in the constructor, and the draw methods read only those levels
 * and the anchors stored at stamp time.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class HeartStampFx extends AbstractMoveFx {

    private static final int CORE = 0xFFFFF2FF;
    private static final int PINK = 0xFFFF86D8;
    private static final int MAGENTA = 0xFFE24BFF;
    private static final int VIOLET = 0xFF9A5CFF;
    private static final int PALE = 0xFFF6DCFF;
    private static final int DUST = 0xFF43384A;
    /**
     * NOMINAL, LULL_END and LAND are tick positions on a 46-tick reference timeline; beat rescales
     * each one to the real duration.
     */
    private static final int NOMINAL = 46;
    private static final int LULL_END = 11;
    private static final int LAND = 23;
    private static final int HEADBUTT_LAG = 5;
    private static final int SHELLS = 3;
    private static final int SHELL_LIFE = 16;
    private static final int SHELL_RINGS = 3;
    private static final int SHELL_SIDES = 16;
    private static final float POLE = 1.5708f;
    private static final int BRAND_POINTS = 24;
    private static final int CORD_SIDES = 5;
    private static final int PLATE_SIDES = 18;
    private static final int SPINDLE_POINTS = 9;
    private static final int FLOOR_ARCS = 12;
    private static final double FLOOR_LIFT = 0.06;
    private static final double HEART_SPAN = 17.0;

    private final Entity user;
    private final int lullEnd;
    private final int landTick;
    /**
     * Stays null until the stamp, so brandAt uses impactPoint before it; afterwards it is an
     * offset from targetCenter, which makes the brand follow a moving target.
     */
    private Vec3 brandOff;
    private Vec3 scuffAt;
    /**
     * One ground height per floor arc, filled by refreshScuff and read by drawScuff at the same
     * index.
     */
    private final double[] scuffY = new double[FLOOR_ARCS];
    /**
     * Zero until the first tick, so reach() measures directly in that case.
     */
    private double reachNow;
    /**
     * lull, pinch, set and brand are 0..1 levels raised and decayed per tick; the draw methods
     * skip their part once the level is near zero.
     */
    private float lull;
    private float pinch;
    private float set;
    private float brand;
    private boolean stamped;

    HeartStampFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Example with duration 46: lullEnd = 11; landTick = max(13, max(23, ceil(21.16) = 22)) =
        // 23. With duration 23: lullEnd = round(5.5) = 6 and landTick = 12. The outer max keeps at
        // least two closing ticks.
        this.lullEnd = Math.max(2, beat(LULL_END));
        this.landTick = Math.max(this.lullEnd + 2, Math.max(beat(LAND), (int)Math.ceil(duration * 0.46f)));
        contactMove();
    }

    private int beat(int nominal) {
        // Scales a reference tick to the real duration and never returns below 1, e.g. beat(10)
        // with duration 23 gives round(5.0) = 5.
        return Math.max(1, Math.round(nominal * duration / (float)NOMINAL));
    }

    private AABB body() {
        // Without a live user, a 1-wide box around source is used, reaching 1 below and 0.5 above
        // it.
        return user == null || user.isRemoved()
            ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
            : drawnBox(user);
    }

    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double measureReach() {
        AABB box = drawn();
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    private double victimReach() {
        // After a miss, the posed target box is ignored and the plain targetBox is sized instead.
        AABB posed = missed ? null : posedTargetBox();
        AABB frame = posed != null ? posed : targetBox;
        return Math.max(frame.getYsize(), Math.max(frame.getXsize(), frame.getZsize()));
    }

    private Vec3 brandAt() {
        return brandOff == null ? impactPoint : targetCenter.add(brandOff);
    }

    private Vec3 brandUp() {
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Removes the part of world up that lies along dir; if dir is near vertical, the remainder
        // vanishes and a direction from aroundAim is used.
        Vec3 v = up.subtract(dir.scale(up.dot(dir)));
        return v.lengthSqr() < 1.0E-6 ? aroundAim(Math.PI / 2.0) : v.normalize();
    }

    private Vec3 brandSide() {
        Vec3 v = brandUp().cross(dir);
        return v.lengthSqr() < 1.0E-6 ? aroundAim(0.0) : v.normalize();
    }

    // Parametric heart curve, normalised by its span so it fits within radius r.
    private Vec3 outline(double s, double r, Vec3 side, Vec3 up) {
        // Worked points: s = 0 gives the top cleft at (0, 5/17·r), s = 0.25 gives (16/17·r,
        // 4/17·r), and s = 0.5 gives the bottom tip at (0, −r). s = 1 returns to the start,
        // closing the outline.
        double a = s * Math.PI * 2.0;
        double sin = Math.sin(a);
        double x = 16.0 * sin * sin * sin;
        double y = 13.0 * Math.cos(a) - 5.0 * Math.cos(2.0 * a) - 2.0 * Math.cos(3.0 * a) - Math.cos(4.0 * a);
        return side.scale(x / HEART_SPAN * r).add(up.scale(y / HEART_SPAN * r));
    }

    @Override
    protected void onTick() {
        // Decays before stampAct can reset it to 1 later in the same tick. From 1, set stays above
        // 0.05 for about 15 ticks.
        set *= 0.82f;
        reachNow = measureReach();
        // open runs before lullAct on tick 1, so lull is already 1 for the first lull motes.
        if (age == 1) {
            open();
        }
        if (age <= lullEnd) {
            lullAct();
        }
        if (age > lullEnd && age < landTick) {
            closeAct();
        }
        if (age >= landTick && !stamped) {
            stampAct();
        }
        // Also runs on the stamp tick, so brand is 0.965 by the end of the tick it was set to 1.
        if (age >= landTick) {
            coolAct();
        }
        // Ground heights are resampled only while the scuff is still widening; after that
        // drawScuff keeps the last samples.
        if (set > 0.05f) {
            refreshScuff();
        }
    }

    @Override
    protected void onMissed() {
        brand = 0.0f;
        // A miss after the stamp re-anchors the offset and scuff to where things now are; before
        // the stamp, stampAct sets them itself.
        if (stamped) {
            brandOff = impactPoint.subtract(targetCenter);
            scuffAt = groundAt(targetCenter.x, targetCenter.z);
            refreshScuff();
        }
    }

    private void open() {
        lull = 1.0f;
        sound(body().getCenter(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.45f, 0.8f);
        sound(body().getCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.30f, 1.2f);
        // Schedules the headbutt so it lands HEADBUTT_LAG ticks before the tick before landing,
        // e.g. 23 − 1 − 5 = 17, clamped at zero.
        headbuttSelf(Math.max(0, landTick - 1 - HEADBUTT_LAG));
    }

    private void lullAct() {
        Vec3 at = onCasterBody();
        for (int i = 0; i < 2; i++) {
            mote(
                at.add(jitter(reach() * 0.05)),
                new Vec3(0.0, 0.03, 0.0).add(jitter(0.02)),
                14 + rnd.nextInt(8),
                0.05f * scale,
                PINK,
                PALE,
                -0.001f,
                0.96f
            );
        }
        if (age % 3 == 0) {
            mote(
                onTargetBody(),
                new Vec3(0.0, 0.025, 0.0).add(jitter(0.015)),
                18,
                0.045f * scale,
                PALE,
                MAGENTA,
                -0.001f,
                0.97f
            );
            // Pitch climbs across the lull, e.g. with lullEnd 11: age 3 gives 1.05 and age 9 gives
            // 1.35.
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.28f, 0.9f + (float)age / Math.max(1, lullEnd) * 0.55f);
        }
    }

    private void closeAct() {
        lull *= 0.86f;
        // Pinch rises by a fixed share of the closing window. With lullEnd 11 and landTick 23, it
        // gains 1/12 on each of ticks 12–22 and ends near 0.917.
        pinch = Math.min(1.0f, pinch + 1.0f / Math.max(1, landTick - lullEnd));
        if (age == lullEnd + 1) {
            sound(body().getCenter(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.55f, 1.35f);
        }
        Vec3 from = mouth();
        for (int i = 0; i < 2; i++) {
            // Motes start anywhere on the mouth-to-impact segment and drift toward the impact
            // point; their scatter shrinks as pinch grows.
            Vec3 on = from.lerp(impactPoint, rnd.nextDouble());
            mote(
                on.add(jitter(reach() * 0.07 * (1.0 - pinch))),
                impactPoint.subtract(on).normalize().scale(0.06).add(jitter(0.012)),
                8 + rnd.nextInt(4),
                0.045f * scale,
                MAGENTA,
                CORE,
                0.0f,
                0.95f
            );
        }
        if (age % 4 == 0) {
            sound(from, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.2f + pinch * 0.6f);
        }
    }

    private void stampAct() {
        stamped = true;
        set = 1.0f;
        // A missed stamp still sets set and the scuff but leaves no brand.
        brand = missed ? 0.0f : 1.0f;
        pinch = 0.0f;
        // Taken before strikeTarget, so the offset reflects the pre-hit impact point.
        brandOff = impactPoint.subtract(targetCenter);
        scuffAt = groundAt(targetCenter.x, targetCenter.z);
        strikeTarget(1.25f, React.COWER);
        traumaNear(0.42f, 28.0);
        Vec3 at = brandAt();
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.85f);
        sound(at, SoundEvents.ANVIL_LAND, 0.55f, 1.55f);
        sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.70f, 0.6f);
        sound(at, SoundEvents.AMETHYST_BLOCK_BREAK, 0.60f, 1.4f);
        for (int i = 0; i < 26; i++) {
            // Spray direction is a random radial around the aim, tilted back along dir and
            // jittered. A degenerate sum falls back to −dir.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(dir.scale(-0.30)).add(jitter(0.30));
            out = out.lengthSqr() < 1.0E-6 ? dir.scale(-1.0) : out.normalize();
            mote(
                at,
                out.scale(0.13 + rnd.nextDouble() * 0.26),
                15 + rnd.nextInt(10),
                0.07f * scale,
                rnd.nextBoolean() ? CORE : PINK,
                MAGENTA,
                0.018f,
                0.95f
            );
        }
        for (int i = 0; i < 9; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, rnd.nextDouble() * Math.PI * 2.0);
            // Dust spots fall 0.22–0.62 of the victim's size out from the scuff centre and are
            // snapped to the ground, then lifted 0.06.
            Vec3 spot = scuffAt.add(out.scale(victimReach() * (0.22 + rnd.nextDouble() * 0.40)));
            puff(
                groundAt(spot.x, spot.z).add(0.0, 0.06, 0.0).add(jitter(0.10)),
                out.scale(0.045 + rnd.nextDouble() * 0.040).add(0.0, 0.03, 0.0),
                20 + rnd.nextInt(10),
                0.26f,
                0.04f,
                DUST,
                0.28f,
                0.0016f,
                0.94f
            );
        }
    }

    private void coolAct() {
        lull *= 0.88f;
        brand *= 0.965f;
        // Motes spawn on random points of the heart outline, pulled slightly back along dir. Their
        // colour shifts from pink toward violet as brand fades.
        if (brand > 0.12f && age % 3 == 0) {
            Vec3 on = brandAt().add(outline(rnd.nextDouble(), brandRadius(), brandSide(), brandUp()));
            mote(
                on.subtract(dir.scale(brandRadius() * 0.12)),
                new Vec3(0.0, 0.022, 0.0).add(jitter(0.012)),
                16,
                0.04f * scale,
                FxGeometry.lerpColor(VIOLET, PINK, brand),
                PALE,
                -0.001f,
                0.97f
            );
        }
        // Plays once, at a fixed tick after landing, e.g. 23 + 10 = 33 for duration 46, but only
        // if the brand hasn't faded out.
        if (brand > 0.04f && age == landTick + Math.max(4, beat(10))) {
            sound(brandAt(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.45f, 0.75f);
        }
    }

    private float brandRadius() {
        // Shrinks slightly as the brand fades: with reach 2 it is 0.6 at brand 1 and 0.492 at
        // brand 0.
        return (float)(reach() * 0.30) * (0.82f + brand * 0.18f);
    }

    private float scuffRadius() {
        // Grows as set decays: with victimReach 2 it starts at 0.76 and approaches 2.16.
        return (float)(victimReach() * (0.38 + (1.0f - set) * 0.70));
    }

    private void refreshScuff() {
        if (scuffAt == null) {
            return;
        }
        float r = scuffRadius();
        for (int i = 0; i < FLOOR_ARCS; i++) {
            // Samples the middle of arc i, at (i + 0.5)·30°, which matches the arc drawScuff draws
            // with the same index.
            double mid = (Math.PI * 2.0 / FLOOR_ARCS) * (i + 0.5);
            scuffY[i] = surfaceUnder(scuffAt.x + Math.cos(mid) * r, scuffAt.z + Math.sin(mid) * r, scuffAt.y);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawShells(buffer, cam, t);
        drawSpindle(buffer, cam, camLeft, camUp, t);
        drawPrint(buffer, cam, camLeft, camUp);
        drawBrand(buffer, cam);
        drawScuff(buffer, cam);
    }

    private void drawShells(VertexConsumer buffer, Vec3 cam, float t) {
        if (lull <= 0.03f || dying) {
            return;
        }
        AABB box = drawn();
        Vec3 heart = box.getCenter();
        float base = (float)Math.max(reach() * 0.50, Math.max(box.getXsize(), box.getZsize()) * 0.55);
        for (int i = 0; i < SHELLS; i++) {
            // Shells are born at ticks 0, 5.33 and 10.67, and each is drawn only while 0 ≤ k ≤ 1,
            // i.e. for 16 ticks.
            float born = i * 16.0f / SHELLS;
            float k = (t - born) / SHELL_LIFE;
            if (k < 0.0f || k > 1.0f) {
                continue;
            }
            float r = base * (1.15f + k * 2.5f);
            // Alpha falls quadratically with the shell's own age and is also scaled by lull and
            // fade. Radius grows from 1.15 to 3.65 times base.
            float a = (1.0f - k) * (1.0f - k) * 0.26f * lull * fade;
            FxGeometry.sphereBand(
                buffer,
                cam,
                heart,
                new Vec3(0.0, 1.0, 0.0),
                r,
                -POLE * 0.7f,
                POLE * 0.7f,
                SHELL_RINGS,
                SHELL_SIDES,
                PINK,
                PALE,
                a * 0.6f,
                a
            );
        }
    }

    private void drawSpindle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (pinch <= 0.03f || stamped || dying) {
            return;
        }
        Vec3 from = mouth();
        Vec3[] pts = new Vec3[SPINDLE_POINTS];
        // Sideways bulge shrinks to nothing as pinch reaches 1, so the ribbon straightens just
        // before the stamp.
        double swell = reach() * 0.11 * (1.0 - pinch);
        for (int i = 0; i < SPINDLE_POINTS; i++) {
            double f = i / (double)(SPINDLE_POINTS - 1);
            // The sin(fπ) profile is zero at both ends, which keeps the first and last points
            // fixed on mouth and impact.
            double bow = Math.sin(f * Math.PI) * swell;
            pts[i] = from.lerp(impactPoint, f)
                .add(brandUp().scale(bow * 0.60))
                .add(brandSide().scale(Math.sin(t * 0.30 + f * 4.1) * bow * 0.50));
        }
        float a = pinch * fade;
        FxGeometry.ribbon(
            buffer,
            cam,
            camLeft,
            camUp,
            pts,
            (float)(reach() * 0.05 * (1.2f - pinch * 0.6f)),
            (float)(reach() * 0.016),
            MAGENTA,
            CORE,
            0.50f * a,
            0.85f * a
        );
    }

    private void drawPrint(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (set <= 0.03f || brandOff == null) {
            return;
        }
        float open = 1.0f - set;
        float a = set * fade;
        // The print opens as set decays, its radius growing from 0.70 to 2.10 times the brand
        // radius.
        float r = brandRadius() * (0.70f + open * 1.40f);
        Vec3 at = brandAt().subtract(dir.scale(r * 0.10));
        FxGeometry.disc(buffer, cam, at, dir, r, PLATE_SIDES, CORE, PINK, 0.55f * a, 0.08f * a);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * (1.0f + open * 1.3f), r * 0.18f, MAGENTA, 0.48f * a, PLATE_SIDES);
        FxGeometry.starBurst(
            buffer,
            cam,
            camLeft,
            camUp,
            at.x,
            at.y,
            at.z,
            r * 0.60f,
            r * 0.14f,
            4,
            CORE,
            PALE,
            0.34f * a,
            set * 0.40f
        );
    }

    private void drawBrand(VertexConsumer buffer, Vec3 cam) {
        if (brand <= 0.04f || brandOff == null) {
            return;
        }
        float r = brandRadius();
        Vec3 side = brandSide();
        Vec3 up = brandUp();
        Vec3 at = brandAt().subtract(dir.scale(r * 0.14));
        int face = FxGeometry.lerpColor(VIOLET, CORE, brand);
        int rim = FxGeometry.lerpColor(MAGENTA, PALE, brand);
        float a = brand * fade;
        Vec3 prev = at.add(outline(0.0, r, side, up));
        // The heart is drawn as a fan of BRAND_POINTS slices from its centre. Because outline(1)
        // equals outline(0), the last slice closes the shape.
        for (int i = 1; i <= BRAND_POINTS; i++) {
            Vec3 next = at.add(outline(i / (double)BRAND_POINTS, r, side, up));
            // The first and fourth corners are both the centre, so each quad renders as a triangle
            // with shaded face colour inside and rim colour at the edge.
            FxGeometry.quadShaded(
                buffer,
                cam,
                at.x,
                at.y,
                at.z,
                face,
                0.46f * a,
                prev.x,
                prev.y,
                prev.z,
                rim,
                0.24f * a,
                next.x,
                next.y,
                next.z,
                rim,
                0.24f * a,
                at.x,
                at.y,
                at.z,
                face,
                0.46f * a
            );
            FxGeometry.cylinder(
                buffer,
                cam,
                prev,
                next,
                r * 0.045f,
                r * 0.045f,
                CORD_SIDES,
                rim,
                CORE,
                0.80f * a,
                0.80f * a
            );
            prev = next;
        }
    }

    private void drawScuff(VertexConsumer buffer, Vec3 cam) {
        if (set <= 0.03f || scuffAt == null) {
            return;
        }
        float r = scuffRadius();
        float thick = (float)(victimReach() * 0.14);
        float a = 0.30f * set * fade;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = (Math.PI * 2.0 / FLOOR_ARCS) * i;
            double a1 = (Math.PI * 2.0 / FLOOR_ARCS) * (i + 1);
            // Each arc sits at its own sampled height plus FLOOR_LIFT, so the ring follows uneven
            // ground piecewise.
            FxGeometry.ringArc(buffer, cam, scuffAt.x, scuffY[i] + FLOOR_LIFT, scuffAt.z, r, thick, a0, a1, PALE, a, 2);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (brand <= 0.06f || brandOff == null || fade <= 0.03f) {
            return;
        }
        float r = brandRadius();
        Vec3 at = brandAt().subtract(dir.scale(r * 0.06));
        // Draws a slightly larger violet disc in the dark pass, offset less far back along dir
        // than the brand, with alpha tied to brand and fade.
        FxGeometry.disc(fog, cam, at, dir, r * 1.06f, PLATE_SIDES, VIOLET, VIOLET, 0.34f * brand * fade, 0.0f);
    }
}
