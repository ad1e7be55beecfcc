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
 * Icy Wind: the caster draws a cold breath, a gale of frost streaks sweeps down a lane laid over the
 * ground toward the target, freezes it under frost plates on the struck side, then dies away.
 *
 *   draw    breath builds at the mouth, a frost ring shows on the ground under the caster
 *   gale    streaks race along the lane, whose height follows a sampled ground bed
 *   pass    the strike: freeze, plates on the struck faces, crystal burst
 *   die     wind fades, a settling sparkle tail
 */
final class IcyWindFx extends AbstractMoveFx {

    // ── palette ─────────────────────────────────────────────────────
    private static final int WHITE = 0xFFFFFFFF, SNOW = 0xFFE9F7FF, PALE_CYAN = 0xFFB2F4FF,
            RIME = 0xFF74BEE6, VEIL_GREY = 0xFF464D54, LYING_SNOW = 0xFFDCE8F0;

    private static final int NOMINAL = 48, DRAW_END = 8, PASS = 25, SETTLE_END = 40,
            STREAKS = 34, STREAK_POINTS = 6, PLATES = 12, PLATE_SIDES = 7,
            BED_ALONG = 8, BED_ACROSS = 4, FLOOR_ARCS = 12;
    private static final double BED_LIFT = 0.04, LANE_NEAR = 0.34, LANE_FAR = 2.3, LANE_FLOOR = 0.10,
            LANE_ROOF = 0.80, STREAK_BOW = 0.55, STREAK_SPEED = 0.10; // fraction of lane / tick

    private static final class Streak { double side, height, phase, speed, len, bow; } // bow: path curl off-axis
    private static final class Plate { Vec3 at; Vec3 normal; int born; float radius; }

    private final List<Streak> streaks = new ArrayList<>();
    private final List<Plate> plates = new ArrayList<>();
    /** Ground heights sampled over the lane's footprint, (BED_ALONG+1)×(BED_ACROSS+1) nodes. Null until
     *  the lane is placed; {@link #laneGround} then falls back to the lane start's height. */
    private Vec3[][] bed;

    /** Ground points under the caster, one per floor-ring arc midpoint. Null until the draw starts. */
    private Vec3[] floorRing;
    private double floorR;

    /** The caster's ground point the floor ring is centred on. */
    private Vec3 ringAt;

    private Vec3 laneStart, laneAxis = new Vec3(1, 0, 0), laneSide = new Vec3(0, 0, 1);
    private double laneLen, nearHalf, farHalf, reachNow;

    private final int drawEnd, passTick, settleEnd;
    private float breath, wind, front, lock;
    private boolean drew, opened, passed;

    IcyWindFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each beat is rescaled from the 48-tick script to the actual duration. The floors keep
        // the acts in order and give them some length even for very short effects. For example, at
        // duration 24, PASS gives 13 and SETTLE_END gives 20.
        drawEnd = Math.max(2, beat(DRAW_END));
        passTick = Math.max(drawEnd + 5, beat(PASS));
        settleEnd = Math.max(passTick + 6, beat(SETTLE_END));
    }

    /**
     * This uses a float ratio so that short durations do not collapse to zero. For example,
     * 8×24/48 = 4, and the result is never below 1.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    /** The reach the whole gust scales to: the user's widest posed dimension, or half the target's
     *  height when no posed box is available. */
    private double measureReach() {
        AABB box = posedUserBox();
        return box == null ? targetBox.getYsize() * 0.5
                : Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    /** The victim's horizontal half-extent — the silhouette the gust has to clear on its way past. */
    private double victimHalf() {
        AABB box = posedTargetBox();
        if (box == null) box = targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    @Override
    protected void onTick() {
        // Reach is measured again every tick, so the size follows the user's pose. reach() only
        // falls back to measuring on demand while reachNow is still 0.
        reachNow = measureReach();
        // lock is set to 1 at the pass and then decays by 10% per tick, which drives the shrinking
        // starburst in drawPlates.
        lock *= 0.90F;
        // The act windows follow one order: the draw runs up to drawEnd, the gale from drawEnd+1
        // to settleEnd, and dying after that. The pass fires once at passTick, which lies inside
        // the gale because the constructor guarantees passTick ≥ drawEnd+5.
        if (age <= drawEnd) drawAct();
        if (age > drawEnd && age <= settleEnd) galeAct();
        if (age >= passTick && !passed) passAct();
        if (age > settleEnd) dieAct();
    }

    /** A miss leaves no frozen plates behind. */
    @Override
    protected void onMissed() {
        plates.clear();
    }

    // ── act 1 · the held breath ─────────────────────────────────────

    private void drawAct() {
        breath = Math.min(1, breath + 1F / Math.max(1, drawEnd));
        if (!drew) {
            drew = true;
            placeFloorRing(); // laid once over the floor under the caster
            sound(mouth(), SoundEvents.BREEZE_INHALE, 0.5F, 0.8F);
            sound(mouth(), SoundEvents.POWDER_SNOW_STEP, 0.30F, 0.70F);
        }
        // frost drawn inward to the mouth: a few crystals hauled toward the breath each tick
        Vec3 m = mouth();
        double r = reach() * 0.26;
        for (int i = 0; i < 2; i++) {
            Vec3 start = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(m.add(start.scale(r * (0.8 + rnd.nextDouble() * 0.6))), start.scale(-0.032).add(0, 0.006, 0),
                    9 + rnd.nextInt(5), 0.045F * scale, PALE_CYAN, WHITE, -0.0012F, 0.95F);
        }
        // the body chills — a faint cold haze around the caster
        puff(onCasterBody(), jitter(0.02).add(0, -0.015, 0), 22 + rnd.nextInt(10),
                0.26F, 0.04F, VEIL_GREY, 0.22F, 0.0016F, 0.93F);
    }

    // ── act 2 · the gale passes ─────────────────────────────────────

    private void galeAct() {
        breath = Math.max(0, breath - 0.06F);
        // wind surges until the pass, then bleeds away
        wind = age < passTick ? Math.min(1, wind + 0.16F) : Math.max(0, wind - 0.06F);
        // The lane and streaks are built once, on the first gale tick. laneStart stays null until
        // this point, which is why the render paths check for it.
        if (!opened) {
            opened = true;
            placeLane();
            sound(mouth(), SoundEvents.BREEZE_WHIRL, 0.6F, 0.9F);
            sound(mouth(), SoundEvents.ELYTRA_FLYING, 0.28F, 1.4F);
            for (int i = 0; i < STREAKS; i++) {
                Streak st = new Streak();
                st.side = (rnd.nextDouble() - 0.5) * 2.0;
                st.height = rnd.nextDouble();
                st.phase = rnd.nextDouble(); // scattered along the lane so it gusts full
                st.speed = STREAK_SPEED * (0.75 + rnd.nextDouble() * 0.6);
                st.len = 0.10 + rnd.nextDouble() * 0.12;
                st.bow = ((rnd.nextDouble() - 0.5) * 2.0) * STREAK_BOW; // each strand curls its own way — never a rigid bar
                streaks.add(st);
            }
        }
        if (age < passTick + 4) braceSelf(0.55F); // the caster plants and pushes INTO the gust
        // The front reaches 1 by passTick, and passAct forces it to 1 in case rounding left it
        // short.
        front = Math.min(1, front + 1F / Math.max(1, passTick - drawEnd));
        if (laneStart != null) {
            // crystal motes skittering down the part of the lane the front has revealed
            for (int i = 0; i < 2; i++) {
                double k = rnd.nextDouble() * front, s = (rnd.nextDouble() - 0.5) * 2.0;
                Vec3 at = laneAt(k, s, rnd.nextDouble());
                mote(at, laneAxis.scale(0.16 + rnd.nextDouble() * 0.10).add(laneSide.scale((rnd.nextDouble() - 0.5) * 0.04)).add(0, -0.005, 0),
                        16 + rnd.nextInt(10), 0.045F * scale, rnd.nextBoolean() ? SNOW : PALE_CYAN, WHITE, 0.0075F, 0.965F);
            }
        }
        if (age % 5 == 0) sound(targetCenter, SoundEvents.SNOW_BREAK, 0.22F, 1F + rnd.nextFloat() * 0.35F);
    }

    // ── act 3 · the impact — the freeze ─────────────────────────────

    private void passAct() {
        passed = true;
        front = 1;
        lock = 1;
        strikeTarget(0.9F, React.FREEZE);
        traumaNear(0.22F, 22);
        sound(impactPoint, SoundEvents.PLAYER_HURT_FREEZE, 0.7F, 0.8F);
        sound(impactPoint, SoundEvents.POWDER_SNOW_BREAK, 0.6F, 0.7F);
        sound(impactPoint, SoundEvents.GLASS_PLACE, 0.45F, 1.3F);

        // Plates are only taken on a hit. onMissed also clears any that exist.
        if (!missed) takePlates();
        // freeze crystals + cold impact
        for (int i = 0; i < 18; i++) {
            Vec3 out = laneAxis.scale(0.14 + rnd.nextDouble() * 0.16)
                    .add(laneSide.scale((rnd.nextDouble() - 0.5) * 0.14)).add(0, 0.05, 0);
            mote(onTargetBody(), out, 18 + rnd.nextInt(12), 0.05F * scale,
                    rnd.nextBoolean() ? WHITE : PALE_CYAN, SNOW, 0.007F, 0.965F);
        }
        for (int i = 0; i < 8; i++)
            puff(onTargetBody(), laneAxis.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.01, 0),
                    20 + rnd.nextInt(10), 0.30F, 0.05F, VEIL_GREY, 0.26F, 0.0014F, 0.94F); // breath spent
    }

    // ── act 4 · dispersal ───────────────────────────────────────────

    private void dieAct() {
        wind = Math.max(0, wind - 0.10F);
        if (age == settleEnd + 1) sound(impactPoint, SoundEvents.SNOW_PLACE, 0.30F, 0.85F); // the one heavy beat
        if (age % 6 == 0)
            mote(onTargetBody(), new Vec3(0, -0.01, 0).add(jitter(0.01)), 20 + rnd.nextInt(10),
                    0.04F * scale, PALE_CYAN, SNOW, 0.006F, 0.97F);
    }

    // ── lane + bed placement (once) ─────────────────────────────────

    /** Lay the lane down between the caster and the target, and sample the ground under it into
     *  {@link #bed}: (BED_ALONG+1)×(BED_ACROSS+1) heights along the lane axis, widening from the near
     *  to the far end, so the sweep rides the terrain. Everything after is interpolation. */
    private void placeLane() {
        Vec3 gnd = casterGround();
        Vec3 to = new Vec3(targetCenter.x - gnd.x, 0, targetCenter.z - gnd.z);
        Vec3 face = new Vec3(dir.x, 0, dir.z);
        // The lane points toward the target horizontally. If the target stands directly above or
        // below, it falls back to the facing direction, and then to +X, so that normalize never
        // sees a zero vector.
        laneAxis = to.lengthSqr() > 1.0e-6 ? to.normalize()
                : (face.lengthSqr() > 1.0e-6 ? face.normalize() : new Vec3(1, 0, 0));
        laneSide = new Vec3(-laneAxis.z, 0, laneAxis.x); // horizontal, perpendicular to travel
        // anchored at the caster's feet
        laneStart = gnd;
        // The lane always extends at least to the far side of the victim: the distance plus its
        // full width, or the reach, whichever is longer.
        laneLen = Math.max(reach(), to.length() + victimHalf() * 2.0);
        nearHalf = reach() * LANE_NEAR;
        farHalf = Math.max(victimHalf() * LANE_FAR, reach() * 0.9);
        bed = new Vec3[BED_ALONG + 1][BED_ACROSS + 1];
        for (int i = 0; i <= BED_ALONG; i++) {
            double k = i / (double) BED_ALONG;
            double half = nearHalf + (farHalf - nearHalf) * k;
            for (int j = 0; j <= BED_ACROSS; j++) {
                // Maps column j across the lane: j=0 gives -half and j=BED_ACROSS gives +half,
                // with the width widening linearly toward the far end.
                double s = (j / (double) BED_ACROSS - 0.5) * 2 * half;
                Vec3 base = new Vec3(gnd.x + laneAxis.x * laneLen * k + laneSide.x * s, 0,
                        gnd.z + laneAxis.z * laneLen * k + laneSide.z * s);
                bed[i][j] = new Vec3(base.x, surfaceUnder(base.x, base.z, gnd.y) + BED_LIFT, base.z);
            }
        }
    }

    /** Sample the ground around the caster for the draw's frost ring, one point per arc midpoint. */
    private void placeFloorRing() {
        Vec3 gnd = casterGround();
        ringAt = gnd;
        floorR = reach() * 0.5;
        floorRing = new Vec3[FLOOR_ARCS];
        for (int i = 0; i < FLOOR_ARCS; i++) {
            // The +0.5 samples the middle of each arc, which is the node that drawBreath places
            // arc i on.
            double a = (2 * Math.PI / FLOOR_ARCS) * (i + 0.5); // per arc's MIDPOINT — matches the draw
            floorRing[i] = groundAt(gnd.x + Math.cos(a) * floorR, gnd.z + Math.sin(a) * floorR);
        }
    }

    /** A world point in the lane: k along it, s across it (-1..1 of the local half-width), tall
     *  between the lane's floor and roof, raised over the bed's ground height. */
    private Vec3 laneAt(double k, double s, double tall) {
        double half = nearHalf + (farHalf - nearHalf) * k;
        double depth = reach() * (LANE_FLOOR + (LANE_ROOF - LANE_FLOOR) * tall);
        return new Vec3(laneStart.x + laneAxis.x * laneLen * k + laneSide.x * s * half,
                laneGround(k, s) + depth,
                laneStart.z + laneAxis.z * laneLen * k + laneSide.z * s * half);
    }

    /** Bilinear height of the laid bed at (k along, s across, both 0..1 / -1..1). */
    private double laneGround(double k, double s) {
        // Before placeLane runs, there is no bed, so the height stays flat at the lane start.
        // laneStart is set in the same call that creates bed, so by the time bed is non-null this
        // fallback is no longer used.
        if (bed == null) return laneStart.y;
        // Clamping k and s lets callers pass points off the bed, such as a streak bowed past the
        // rail, and still get the edge height. With s at 1, fs is BED_ACROSS, so j is capped at
        // BED_ACROSS-1 and the weight becomes 1 instead of indexing past the array.
        double fk = Math.min(1, Math.max(0, k)) * BED_ALONG;
        double fs = (Math.min(1, Math.max(-1, s)) * 0.5 + 0.5) * BED_ACROSS;
        // The cap keeps i+1 and j+1 inside the (BED_ALONG+1)×(BED_ACROSS+1) grid. For example, k=1
        // gives fk=8, i=7 and ak=1, which lands exactly on the last row.
        int i = Math.min(BED_ALONG - 1, (int) fk), j = Math.min(BED_ACROSS - 1, (int) fs);
        double ak = fk - i, as = fs - j;
        double near = bed[i][j].y + (bed[i][j + 1].y - bed[i][j].y) * as;
        double far = bed[i + 1][j].y + (bed[i + 1][j + 1].y - bed[i + 1][j].y) * as;
        return near + (far - near) * ak;
    }

    // ── the plate — the freeze ──────────────────────────────────────

    /** Scatter frost plates over the target's body on the faces the wind struck. */
    private void takePlates() {
        AABB box = posedTargetBox();
        Vec3 mid = box == null ? targetCenter : box.getCenter();
        int tries = 0;
        // Sampling stops after PLATES×4 tries, so a body with few struck-side points cannot loop
        // forever. The result may then be fewer than PLATES plates.
        while (plates.size() < PLATES && tries++ < PLATES * 4) {
            Vec3 on = onTargetBody();
            Vec3 off = on.subtract(mid);
            // A point sitting at the centre has no direction and cannot be normalized, so it is
            // skipped. It still uses up a try.
            if (off.lengthSqr() < 1.0e-6) continue;
            Vec3 n = off.normalize();
            // Only faces turned back toward the caster are kept, that is, those whose normal
            // points against the lane axis.
            if (n.dot(laneAxis) > -0.1) continue; // the face the gust struck — the back stays warm-ish
            Plate p = new Plate();
            p.at = on;
            p.normal = n;
            p.born = age;
            p.radius = (float) (victimHalf() * (0.16 + rnd.nextDouble() * 0.16));
            plates.add(p);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 eye, Vector3f left, Vector3f up, float t) {
        if (fade <= 0.03F) return;

        drawBreath(buf, eye, left, up, t);
        drawStripe(buf, eye);
        drawStreaks(buf, eye, left, up, t);
        drawPlates(buf, eye, left, up, t);
    }

    /** The held breath: a cold puff and halo ring at the mouth, and the frost ring on the caster's floor. */
    private void drawBreath(VertexConsumer buf, Vec3 eye, Vector3f left, Vector3f up, float t) {
        if (breath > 0.03F) {
            Vec3 m = mouth();
            float r = (float) (reach() * 0.17) * breath;
            FxGeometry.puff(buf, eye, left, up, m.x, m.y, m.z, r * 1.6F, PALE_CYAN, RIME,
                    0.30F * breath * fade, 12); // the swelling body of the held breath
            FxGeometry.ringDir(buf, eye, m.x, m.y, m.z, dir, r * 1.9F, r * 0.24F, WHITE,
                    0.32F * breath * fade, 18);
        }
        // region draw — the frost ring: arcs of one closed ring, each sitting on the floor node it
        // stands over, brighter as the caster loads and again while the wind blows
        if (floorRing != null && ringAt != null) {
            float cold = Math.max(breath, wind * 0.6F);
            // This return also ends renderCore's breath drawing, which is safe because the frost
            // ring is the last thing drawn here.
            if (cold <= 0.03F) return;
            for (int i = 0; i < FLOOR_ARCS; i++) {
                double a0 = (2 * Math.PI / FLOOR_ARCS) * i, a1 = a0 + 2 * Math.PI / FLOOR_ARCS;
                FxGeometry.ringArc(buf, eye, ringAt.x, floorRing[i].y + BED_LIFT, ringAt.z,
                        (float) floorR, (float) (floorR * 0.26), a0, a1, PALE_CYAN, 0.30F * cold * fade, 2);
            }
        }
    }

    /** The frost stripe lying on the bed, revealed behind the front. Its sides feather out across the
     *  lane, and after the settle it fades away. */
    private void drawStripe(VertexConsumer buf, Vec3 eye) {
        if (bed == null || front <= 0.02F) return;
        // The stripe stays at full strength until settleEnd and then fades out over about 12
        // ticks.
        float hold = passed ? Math.max(0, 1 - Math.max(0, age - settleEnd) * 0.08F) : 1F;
        if (hold <= 0.02F) return;
        for (int i = 0; i < BED_ALONG; i++) {
            double k0 = i / (double) BED_ALONG;
            // Rows beyond the front have not been revealed yet. reveal ramps each row in over a
            // quarter of the lane length.
            if (k0 > front) break;
            float reveal = Math.min(1, (front - (float) k0) * 4F);
            for (int j = 0; j < BED_ACROSS; j++) {
                float e0 = crossFade(j), e1 = crossFade(j + 1);
                float a0 = 0.34F * reveal * e0 * hold * fade, a1 = 0.34F * reveal * e1 * hold * fade;
                Vec3 p00 = bed[i][j], p01 = bed[i][j + 1], p11 = bed[i + 1][j + 1], p10 = bed[i + 1][j];
                FxGeometry.quadShaded(buf, eye,
                        p00.x, p00.y, p00.z, LYING_SNOW, a0,        // near edge — frost underfoot
                        p01.x, p01.y, p01.z, LYING_SNOW, a1,
                        p11.x, p11.y, p11.z, RIME, a1 * 0.7F,       // far edge thinner
                        p10.x, p10.y, p10.z, RIME, a0 * 0.7F);
            }
        }
    }

    /** A sheet's cross-lane opacity: full down the middle strip, feathered to nothing by the rails. */
    private float crossFade(int j) {
        // Rail nodes at j=0 and j=BED_ACROSS get 0 and the centre node gets 1. For example, with 4
        // columns, j=1 gives s=0.5 and an opacity of 0.75.
        float s = Math.abs(j / (float) BED_ACROSS - 0.5F) * 2F;
        return 1F - s * s;
    }

    /** The streamers flying down the lane — each a short tapered comet that bows off-axis and follows
     *  the bed's ground height. */
    private void drawStreaks(VertexConsumer buf, Vec3 eye, Vector3f left, Vector3f up, float t) {
        if (streaks.isEmpty() || wind <= 0.03F || laneStart == null) return;
        float run = t - drawEnd;
        float gauge = (float) (victimHalf() * 0.055);
        for (Streak st : streaks) {
            // The head loops along the lane from 0 to 1. A negative run before drawEnd can make
            // the remainder negative, so the wrap below brings it back into 0..1.
            double head = ((st.phase + run * st.speed) % 1.0);
            if (head < 0) head += 1.0;
            float alpha = 0.48F * wind * fade;
            Vec3 prev = null;
            for (int i = 0; i <= STREAK_POINTS; i++) {
                double k = head - st.len * (i / (double) STREAK_POINTS);
                // Tail points behind the lane start are dropped, so a streak that has just wrapped
                // draws only the part that lies inside the lane.
                if (k < 0) break;
                // sin(πk) is zero at both ends, so every streak enters at its own side offset and
                // lands on it at the far end. The curl only opens up mid-lane, up to ±STREAK_BOW.
                double bow = st.bow * Math.sin(Math.PI * k); // curls away mid-lane, locked down at the ends
                Vec3 at = laneAt(k, st.side + bow, st.height);
                if (prev != null) {
                    float taper = 1F - i / (float) STREAK_POINTS; // comet: bright head, fading tail
                    FxGeometry.segment(buf, eye, left, up, prev, at, gauge * taper, SNOW, alpha * taper);
                }
                prev = at;
            }
            if (prev != null)
                FxGeometry.spark(buf, eye, left, up, prev.x, prev.y, prev.z, gauge * 0.9F,
                        WHITE, PALE_CYAN, 0.55F * wind * fade);
        }
    }

    /** The frozen plates — discs on the struck faces with a rim ring, and a starburst while the
     *  impact's lock is still strong. */
    private void drawPlates(VertexConsumer buf, Vec3 eye, Vector3f left, Vector3f up, float t) {
        if (plates.isEmpty()) return;
        // Plates hold until settleEnd and then fade out over about 14 ticks.
        float held = Math.max(0, 1 - Math.max(0, t - settleEnd) * 0.07F);
        if (held <= 0.03F) return;
        for (Plate pl : plates) {
            // A plate grows to full size over 5 ticks after it is born. The check after this skips
            // it on frames before born.
            float grow = Math.min(1, (t - pl.born) / 5F); // the plate FORMS rather than pops
            if (grow <= 0) continue;
            float r = pl.radius * grow;
            // region plate — the frosted disc + its rim
            FxGeometry.disc(buf, eye, pl.at, pl.normal, r, PLATE_SIDES, WHITE, PALE_CYAN,
                    0.55F * held * fade, 0.12F * held * fade);
            FxGeometry.ringDir(buf, eye, pl.at.x, pl.at.y, pl.at.z, pl.normal, r * 1.05F, r * 0.22F,
                    RIME, 0.40F * held * fade, 10);
            // region lock — a starburst riding the impact's shock, shrinking as it decays
            if (lock > 0.05F)
                FxGeometry.starBurst(buf, eye, left, up, pl.at.x, pl.at.y, pl.at.z,
                        r * 1.2F * lock, r * 0.30F, 4, WHITE, WHITE, 0.26F * lock * fade, t * 0.10F);
        }
    }

    @Override
    protected void renderDark(VertexConsumer overlay, Vec3 eye, Vector3f left, Vector3f up, float t) {
        // frost fog rolling down the revealed lane while the wind blows
        if (fade <= 0.03F || wind <= 0.04F || laneStart == null) return;
        for (int i = 0; i < BED_ALONG; i++) {
            double k = (i + 0.5) / BED_ALONG;
            // Fog only fills the part of the lane the front has revealed, sampled at the middle of
            // each row.
            if (k > front) break;
            Vec3 at = laneAt(k, Math.sin(t * 0.09 + i) * 0.4, 0.35); // mid-depth, slow snake
            float r = (float) (nearHalf + (farHalf - nearHalf) * k) * 0.7F;
            FxGeometry.puff(overlay, eye, left, up, at.x, at.y, at.z, r, VEIL_GREY, VEIL_GREY,
                    0.14F * wind * fade, 10);
        }
    }
}
