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
 * Tidy Up: a broom-like blade sweeps the floor around the user in three turns,
 * wiping away dark scuffs whose grit drifts into a heap ahead of the user. The
 * heap is then tossed along the user's facing with a dust puff and a little
 * screen shake, after which polish rings spread over the floor and two bands
 * climb the user's body.
 *
 * <p>The scuffs are drawn in the dark pass and fade out one by one as the
 * blade reaches them.</p>
 */
final class TidyUpFx extends AbstractSelfFx {

    // ---- palette ---------------------------------------------------------
    private static final int CLEAN = 0xFFFFFDF4;   // the white of clean
    private static final int CREAM = 0xFFFFF4E2;   // swept wear
    private static final int PALE_GOLD = 0xFFFFEFB4;
    private static final int GOLD = 0xFFFFC53A;    // warm cleaner light
    private static final int GRIT = 0xFF6B5A42;    // loose dirt
    private static final int DIRT = 0xFF3A2E20;    // deeper dirt, used for the scuff smudges

    // ---- beat map (nominal ticks, scaled by duration) --------------------
    private static final int NOMINAL = 58;
    private static final int SURVEY_N = 8;
    private static final int SWEEP_N = 12;
    private static final int SWEEP_END_N = 36;
    private static final int HEAP_N = 39;
    private static final int TOSS_N = 43;
    private static final int POLISH_N = 47;
    private static final int END_N = 56;
    private static final int SWAY_BEATS = 4;
    private static final float SWAY_TAIL = 0.25F;

    // ---- the local patch -------------------------------------------------
    private static final double SWEEP_RADIUS = 4.2;     // minimum floor disc (blocks)
    private static final double SWEEP_PER_BODY = 1.8;   // radius = max(min, gauge × this)
    private static final int BEARINGS = 24;             // every 15° around the hub
    private static final int STEPS = 5;                 // radial samples per bearing
    private static final double DECAL_LIFT = 0.05;      // keep ribbons off the floor

    // ---- scuffs: the darkness everything plays against -------------------
    private static final int SCUFFS = 26;
    private static final int TIERS = 3;
    private static final double SCUFF_SHARE = 0.085;    // world scale: × the disc
    private static final float SCUFF_WIPE = 4.0F;       // ticks to lift away

    // ---- the blade -------------------------------------------------------
    private static final double SWEEP_TURNS = 3.0;      // full turns the blade makes
    private static final int BLADE_POINTS = 10;
    private static final double BLADE_ARC = 0.85;       // angular length of the bristle line
    private static final double BLADE_LIFT = 0.18;
    private static final double BLADE_HEAD_R = 0.96;    // head rides the rim
    private static final double BLADE_TAIL_R = 0.24;

    // ---- gather / toss ---------------------------------------------------
    private static final float GRIT_FALL = 0.0028F;     // drifting dust also settles: not weightless
    private static final float GRIT_DRAG = 0.93F;
    private static final int TOSS_PIECES = 34;

    // ---- polish bands (out and up) ---------------------------------------
    private static final int BAND_GAP = 4;
    private static final float BAND_RUN = 7.0F;
    private static final double BAND_CLEAR = 1.3;       // × the user's barrel
    private static final int BAND_SEGS = 24;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Scuff {
        final double angle;   // bearing from base, radians
        final double radius;  // blocks from the hub
        final float size;
        final double spin;
        final int tier;
        /**
         * Matches the blade's slant: a scuff at the head radius has lag 0, and one at the tail
         * radius has the full BLADE_ARC, because that is where the bristle line reaches that
         * radius.
         */
        final double lag;     // the blade takes it `lag` radians after tier-clean
        int wiped = -1;       // tick the lift-away began, -1 = still dirty

        Scuff(double angle, double radius, float size, double spin, int tier, double lag) {
            this.angle = angle;
            this.radius = radius;
            this.size = size;
            this.spin = spin;
            this.tier = tier;
            this.lag = lag;
        }

        /**
         * A scuff is wiped once swept() reaches this value. The angle is measured from base, just
         * as the blade's sweep is, so tier picks which of the three turns takes it. With tier ≤ 2,
         * angle < 2π and lag ≤ BLADE_ARC, the value is always below 3·2π + BLADE_ARC, the full
         * sweep, so every scuff is wiped by sweepEnd.
         */
        double takenAt() {
            return tier * Math.PI * 2 + angle + lag;
        }
    }

    private final int surveyEnd, sweepTick, sweepEnd, heapTick, tossTick, polishTick, endTick;
    private final float swayPeriod;

    // the floor patch, sampled once on the first tick
    private boolean founded;
    private Vec3 hub = Vec3.ZERO;
    private double discR, base;
    private final double[][] floor = new double[BEARINGS][STEPS + 1];
    private final List<Scuff> scuffs = new ArrayList<>();
    private Vec3 heap = Vec3.ZERO;

    private int pass;
    private float tossFlash, polishFlash;
    private float memoT = Float.NaN;
    private AABB memoShell;

    TidyUpFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each beat is clamped to come after the one before, so the phases stay in strict order
        // even for very short durations, where the scaled beats would collapse onto each other.
        surveyEnd = Math.max(3, beat(SURVEY_N));
        sweepTick = Math.max(surveyEnd + 1, beat(SWEEP_N));
        sweepEnd = Math.max(sweepTick + 8, beat(SWEEP_END_N));
        heapTick = Math.max(sweepEnd + 1, beat(HEAP_N));
        tossTick = Math.max(heapTick + 2, beat(TOSS_N));
        polishTick = Math.max(tossTick + 2, beat(POLISH_N));
        // leave room for the polish and the bands to play out
        endTick = Math.min(duration - 1, Math.max(polishTick + 8 + 4, beat(END_N)));
        // The sweep span is divided by 4.25 so that four sway beats plus a quarter-beat tail fit
        // inside it. At 58 ticks, (36 − 12) / 4.25 ≈ 5.65 ticks per beat, floored at 2.
        swayPeriod = Math.max(2.0F, (sweepEnd - sweepTick) / (SWAY_BEATS + SWAY_TAIL));
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the real duration. At 58 ticks a beat equals its nominal value;
        // at 116 ticks beat(36) is 72. The result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    /** Caches the user's box for time {@code t}, falling back to the effect body. */
    private void frameAt(float t) {
        // The cache is keyed on the exact time value; a render at a fractional t replaces the
        // tick's entry, and the next call at a different time fetches the box again.
        if (t == memoT && memoShell != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        // When no posed user box is available, the effect's own body stands in, so shell() never
        // returns null once this has run.
        memoShell = posed != null ? posed : body();
    }

    private AABB shell() {
        if (memoShell == null) frameAt(age);
        return memoShell;
    }

    private double gauge() {
        AABB b = shell();
        // Floored at 0.1 so the disc radius and other derived sizes never go to zero on a
        // degenerate box.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double barrel() {
        AABB b = shell();
        // This is half the wider horizontal side, floored at 0.08, so the bands clear the body.
        return Math.max(0.08, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    private Vec3 facing() {
        Entity u = userEntity();
        if (u == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(u.getYRot());
        // Minecraft yaw 0 faces +Z, and yaw grows clockwise seen from above, so the forward vector
        // is (−sin, 0, cos).
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Both ticking and rendering call frameAt, so the user's box is fetched at most once per
     * distinct time value and not on every shell(), gauge() or barrel() call.
     */
    @Override
    protected void onTick() {
        // sample the user's pose at the tick time
        frameAt(age);
        if (!founded) found();

        if (age == 1) {
            sound(center(), SoundEvents.WOOL_HIT, 0.3F, 0.8F);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.26F, 0.7F);
        }

        // survey: flecks of grit lift off random scuffs before the sweep starts
        if (age <= surveyEnd && age % 2 == 0) {
            for (int k = 0; k < 3; k++) {
                // Relies on found() having filled scuffs, which always happens earlier in this
                // tick. SCUFFS is non-zero, so nextInt gets a positive bound.
                Scuff s = scuffs.get(rnd.nextInt(scuffs.size()));
                Vec3 seat = seatOf(s);
                mote(seat.add(jitter(s.size * 0.8)), jitter(0.006).add(0, 0.012, 0),
                        10 + rnd.nextInt(6), 0.03F * scale, GRIT, DIRT, GRIT_FALL, GRIT_DRAG);
            }
        }

        if (age == sweepTick) {
            swaySelf(SWAY_BEATS, swayPeriod); // sway through the sweep
            sound(center(), SoundEvents.BREEZE_WHIRL, 0.45F, 1.35F);
            sound(hub, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5F, 1.4F);
        }

        if (age > sweepTick && age <= sweepEnd) {
            double walked = swept(age);
            // Capped at SWEEP_TURNS − 1 because the sweep runs BLADE_ARC past three full turns.
            // Without the cap that tail would count as a fourth pass and play an extra turn sound.
            int turn = Math.min((int) (SWEEP_TURNS - 1), (int) (walked / (Math.PI * 2)));
            if (turn > pass) {
                pass = turn;
                sound(hub, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5F, 1.4F + pass * 0.18F);
                sound(hub, SoundEvents.GRASS_BREAK, 0.28F, 0.9F + pass * 0.12F);
            }
            // wipe what the blade has reached
            int wipes = 0;
            for (Scuff s : scuffs) {
                if (s.wiped >= 0 || walked < s.takenAt()) continue;
                s.wiped = age;
                loosen(s, seatOf(s));
                wipes++;
            }
            if (wipes > 0) sound(hub, SoundEvents.WOOL_BREAK, 0.2F, 1.15F + rnd.nextFloat() * 0.35F);
            // the soft working cloud trail hugging the leading edge
            Vec3 head = at(base + walked, discR * BLADE_HEAD_R);
            for (int k = 0; k < 2; k++) {
                puff(head.add(jitter(discR * 0.05)).add(0, 0.05, 0),
                        new Vec3(0, 0.024 + rnd.nextDouble() * 0.016, 0).add(jitter(0.018)),
                        12 + rnd.nextInt(8), 0.13F * scale, 0.024F, GRIT, 0.16F, GRIT_FALL, GRIT_DRAG);
            }
        }

        if (age == heapTick) {
            sound(heap, SoundEvents.SAND_STEP, 0.42F, 0.8F);
            sound(heap, SoundEvents.ITEM_PICKUP, 0.35F, 1.1F);
            for (int k = 0; k < 10; k++) { // drifting-in gather dust
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 from = heap.add(Math.cos(a) * discR * 0.2, 0.05, Math.sin(a) * discR * 0.2);
                Vec3 drift = heap.subtract(from).scale(0.18).add(0, 0.03, 0);
                mote(from, drift, 12 + rnd.nextInt(6), 0.034F * scale,
                        GRIT, DIRT, GRIT_FALL, GRIT_DRAG);
            }
        }

        if (age == tossTick) {
            // toss: the heaped grit kicks away along the user's facing
            tossFlash = 1.0F;
            sound(heap, SoundEvents.WIND_CHARGE_BURST.value(), 0.6F, 1.1F);
            sound(heap, SoundEvents.SAND_BREAK, 0.5F, 0.9F);
            traumaNear(0.05F, 14.0);
            Vec3 out = facing();
            for (int k = 0; k < TOSS_PIECES; k++) {
                Vec3 kick = out.scale(0.55 + rnd.nextDouble() * 0.7).add(jitter(0.75));
                // A random jitter can cancel the forward part. The fallback avoids normalizing a
                // near-zero vector.
                if (kick.lengthSqr() < 1e-6) kick = out;
                kick = kick.normalize().scale(0.16 + rnd.nextDouble() * 0.16);
                mote(heap.add(jitter(discR * 0.08)).add(0, 0.08, 0),
                        kick.add(0, 0.09 + rnd.nextDouble() * 0.06, 0),
                        26 + rnd.nextInt(16), 0.038F * scale,
                        GRIT, DIRT, GRIT_FALL, GRIT_DRAG);
            }
            for (int k = 0; k < 10; k++) { // the soft dust cloud
                puff(heap.add(jitter(discR * 0.1)).add(0, 0.1, 0),
                        out.scale(0.03 + rnd.nextDouble() * 0.02).add(0, 0.026, 0),
                        20 + rnd.nextInt(12), 0.2F * scale, 0.032F, GRIT, 0.22F);
            }
        }

        if (age == polishTick) {
            // polish: the patch brightens
            polishFlash = 1.0F;
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.62F, 1.0F);
            sound(hub, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.45F, 1.7F);
        }
        if (age == polishTick + 4) {
            // a second, higher chime
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.52F, 1.5F);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35F, 1.55F);
        }

        if (age >= polishTick && age % 3 == 0) {
            // polish motes float up off the cleaned floor
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = discR * (0.25 + rnd.nextDouble() * 0.7);
            mote(at(a, r).add(0, 0.05, 0),
                    new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0), 12 + rnd.nextInt(8),
                    0.036F * scale, CLEAN, PALE_GOLD, 0F, 0.96F);
        }

        if (age == endTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.26F, 0.72F);
        }

        // These decay once per tick: after 10 ticks the toss flash is 0.86^10 ≈ 0.22 and the
        // polish flash 0.9^10 ≈ 0.35.
        tossFlash *= 0.86F;
        polishFlash *= 0.9F;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        // Every draw depends on the floor table, the hub and the heap, which exist only after the
        // first tick has run found().
        if (!founded) return;
        drawBlade(buffer, cam, camLeft, camUp, t);
        drawHeap(buffer, cam, t);
        drawPolish(buffer, cam, camLeft, camUp, t);
        drawBands(buffer, cam, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!founded) return;
        // the before-world: scuffs smudge the lit floor while they're dirty,
        // and fall away as the blade reaches them
        float in = ease(t / Math.max(1, surveyEnd));
        if (in <= 0.02F) return;
        for (Scuff s : scuffs) {
            float d = dirt(s, t) * in;
            if (d <= 0.03F) continue;
            Vec3 seat = seatOf(s);
            float r = s.size * scale;
            FxGeometry.disc(fog, cam, seat, UP, r, 7, DIRT, DIRT, 0.55F * d * fade, 0.18F * d * fade);
            // an offset second disc so the smudge isn't a perfect circle
            FxGeometry.disc(fog, cam, seat.add(Math.cos(s.spin) * r * 0.5, 0, Math.sin(s.spin) * r * 0.5),
                    UP, r * 0.55F, 6, DIRT, DIRT, 0.4F * d * fade, 0.12F * d * fade);
        }
    }

    private void drawBlade(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < sweepTick || t > sweepEnd + 3) return;
        // Opens over the 3 ticks after sweepTick and closes over the 3 ticks after sweepEnd,
        // matching the early return above.
        float open = ease((t - sweepTick) / 3.0F) * (1 - ease((t - sweepEnd) / 3.0F));
        float alpha = open * 0.65F * fade;
        if (alpha <= 0.02F) return;
        Vec3[] path = bladePath(t);
        float w = (float) (discR * 0.13) * scale;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, w, w * 0.15F,
                CLEAN, CREAM, alpha, 0F);
        // a bright stroke on the blade's leading edge
        FxGeometry.segment(buffer, cam, camLeft, camUp, path[0], path[1], w * 0.45F, CLEAN, Math.min(1F, alpha * 1.5F));
        // a faint rim ring that brightens as the sweep progresses
        double done = Math.min(1, swept(t) / (SWEEP_TURNS * Math.PI * 2 + BLADE_ARC));
        Vec3[] rimRing = floorRing(discR * BLADE_HEAD_R);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, rimRing,
                (float) (discR * 0.05) * scale, (float) (discR * 0.05) * scale,
                PALE_GOLD, CREAM, (float) done * 0.30F * fade, (float) done * 0.15F * fade);
    }

    private void drawHeap(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < sweepTick) return;
        float grow = clamp01((t - sweepTick) / Math.max(1, heapTick - sweepTick));
        // The heap grows until heapTick and fades out over the 3 ticks after the toss.
        float alpha = grow * (1 - ease((t - tossTick) / 3.0F)) * fade;
        if (alpha <= 0.02F) return;
        float r = (float) (discR * 0.16 * (0.4 + 0.6 * grow)) * scale;
        // the pile itself — a dark round of gritty dust on the lit floor
        FxGeometry.disc(buffer, cam, heap.add(0, 0.02, 0), UP, r, 10, GRIT, DIRT, 0.45F * alpha, 0.2F * alpha);
        FxGeometry.ringDir(buffer, cam, heap.x, heap.y + 0.03, heap.z, UP,
                r * 1.15F, 0.05F * scale, CREAM, 0.3F * alpha, 16);
        // the toss flash — a pale ring blooming outward as the gather leaves
        FxGeometry.ring(buffer, cam, heap.x, heap.y + 0.02, heap.z, r * (1.4F + tossFlash * 2.2F),
                0.09F * scale, PALE_GOLD, 0.35F * tossFlash * fade, 20);
    }

    private void drawPolish(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < polishTick) return;
        float k = ease((t - polishTick) / 8.0F);
        // two floor rings widen out as the polish settles
        float alpha = (0.55F - 0.3F * k + polishFlash * 0.25F) * fade;
        if (alpha <= 0.02F) return;
        float w = (float) (discR * 0.06) * scale;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, floorRing(discR * (0.55 + 0.42 * k)),
                w, w, GOLD, CLEAN, alpha, alpha * 0.5F);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, floorRing(discR * (0.25 + 0.3 * k)),
                w * 0.6F, w * 0.6F, CREAM, CLEAN, alpha * 0.5F, alpha * 0.25F);
    }

    private void drawBands(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < polishTick) return;
        AABB b = shell();
        Vec3 c = b.getCenter();
        double clear = barrel() * BAND_CLEAR;
        for (int i = 0; i < 2; i++) {
            // The second band starts BAND_GAP ticks after the first. Each band rises over BAND_RUN
            // ticks and is skipped outside that window.
            float k = (t - polishTick - i * BAND_GAP) / BAND_RUN;
            if (k <= 0 || k >= 1) continue;
            // The sine is 0 at both ends and peaks at mid-climb, where the flare is also widest
            // (×1.2).
            float alpha = (float) Math.sin(k * Math.PI) * 0.75F * fade;
            double y = b.minY + b.getYsize() * k; // out and up
            double flare = 0.85 + 0.35 * Math.sin(k * Math.PI);
            FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP,
                    (float) (clear * flare), 0.11F * scale, GOLD, alpha * 0.7F, BAND_SEGS);
            FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP,
                    (float) (clear * flare), 0.04F * scale, CLEAN, alpha, BAND_SEGS);
        }
    }

    // ---- patch math ------------------------------------------------------

    private void found() {
        founded = true;
        Vec3 g = casterGround();
        hub = g;
        // The disc grows with the user's largest dimension but never shrinks below SWEEP_RADIUS.
        // For example, a gauge of 3 gives 5.4 blocks.
        discR = Math.max(SWEEP_RADIUS, gauge() * SWEEP_PER_BODY);
        for (int i = 0; i < BEARINGS; i++) {
            double a = Math.PI * 2 / BEARINGS * i;
            // The loop is inclusive of STEPS, so ring 0 is the hub and ring STEPS lies exactly on
            // the disc rim; surfaceAt depends on that.
            for (int s = 0; s <= STEPS; s++) {
                double r = discR * s / (double) STEPS;
                floor[i][s] = surfaceUnder(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r, g.y);
            }
        }
        Vec3 fwd = facing();
        // at() places angle a at (cos a, sin a) in x/z, so atan2(z, x) of the facing makes bearing
        // base point the way the user looks.
        base = Math.atan2(fwd.z, fwd.x);
        heap = at(base, discR * 0.42); // the gather mound waits a little ahead of the user
        for (int i = 0; i < SCUFFS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Keeping the share in 0.24..0.96 keeps every scuff between the blade's tail and head
            // radii, so the lag formula stays within 0..BLADE_ARC.
            double share = 0.24 + rnd.nextDouble() * (BLADE_HEAD_R - 0.24); // inside the head's reach
            scuffs.add(new Scuff(a, discR * share,
                    (float) (discR * SCUFF_SHARE * (0.6 + rnd.nextDouble() * 0.8)),
                    rnd.nextDouble() * Math.PI,
                    rnd.nextInt(TIERS),
                    BLADE_ARC * (BLADE_HEAD_R - share) / (BLADE_HEAD_R - 0.24)));
        }
    }

    private Vec3 seatOf(Scuff s) {
        return at(base + s.angle, s.radius);
    }

    private double surfaceAt(double angle, double r) {
        double fb = angle / (Math.PI * 2) * BEARINGS;
        // floorMod wraps negative bearings and bearings beyond one turn into 0..23, and b1 wraps
        // 23 back to 0, so the seam at 2π interpolates smoothly.
        int b0 = Math.floorMod((int) Math.floor(fb), BEARINGS);
        int b1 = (b0 + 1) % BEARINGS;
        double bk = fb - Math.floor(fb);
        // Radii outside 0..discR are clamped to the sampled rings rather than indexing past the
        // table.
        double fs = Math.max(0, Math.min(STEPS, r / Math.max(1e-4, discR) * STEPS));
        int s0 = (int) Math.floor(fs);
        int s1 = Math.min(STEPS, s0 + 1);
        double sk = fs - s0;
        // A bilinear blend: first along the radius on each of the two neighbouring bearings, then
        // between the bearings.
        double a = floor[b0][s0] + (floor[b0][s1] - floor[b0][s0]) * sk;
        double b = floor[b1][s0] + (floor[b1][s1] - floor[b1][s0]) * sk;
        return a + (b - a) * bk;
    }

    private Vec3 at(double angle, double r) {
        return new Vec3(hub.x + Math.cos(angle) * r,
                surfaceAt(angle, r) + DECAL_LIFT, hub.z + Math.sin(angle) * r);
    }

    private Vec3[] floorRing(double r) {
        // One extra point repeats bearing 0 at the end, so ribbons drawn through it close the
        // loop.
        Vec3[] pts = new Vec3[BEARINGS + 1];
        for (int i = 0; i <= BEARINGS; i++) {
            pts[i] = at(Math.PI * 2 / BEARINGS * i, r);
        }
        return pts;
    }

    /** How far the blade has swept away from its start bearing, eased in. */
    private double swept(float t) {
        float k = clamp01((t - sweepTick) / Math.max(1, sweepEnd - sweepTick));
        // With an exponent of 1.6, halfway through the sweep time the blade has covered 0.5^1.6 ≈
        // 33% of its total angle, so it starts slowly and finishes fast.
        return (SWEEP_TURNS * Math.PI * 2 + BLADE_ARC) * Math.pow(k, 1.6); // unhurried: slow, smooth accelerate
    }

    private float dirt(Scuff s, float t) {
        if (s.wiped < 0) return 1F;
        // After the blade reaches a scuff, its darkness eases from 1 to 0 over SCUFF_WIPE ticks;
        // before that it stays fully dark.
        return 1F - ease((t - s.wiped) / SCUFF_WIPE);
    }

    private void loosen(Scuff s, Vec3 seat) {
        for (int k = 0; k < 4; k++) {
            Vec3 to = heap.add(jitter(discR * 0.06));
            // A tenth of the way to the heap per tick plus an upward kick; drag and fall then slow
            // the grit so it drifts toward the mound.
            Vec3 run = to.subtract(seat).scale(0.1).add(0, 0.055 + rnd.nextDouble() * 0.035, 0);
            mote(seat.add(jitter(s.size * 0.6)), run.add(jitter(0.012)),
                    18 + rnd.nextInt(10), 0.036F * scale, GRIT, DIRT, GRIT_FALL, GRIT_DRAG);
        }
        puff(seat.add(0, 0.06, 0), new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0).add(jitter(0.014)),
                14 + rnd.nextInt(8), 0.12F * scale, 0.022F, GRIT, 0.2F, GRIT_FALL, GRIT_DRAG);
    }

    /**
     * The blade as a line of points in world space: the head rides the rim at
     * the current sweep bearing, and the line trails back and inward to the
     * tail, lifted slightly off the floor toward the head.
     */
    private Vec3[] bladePath(float t) {
        double head = base + swept(t);
        Vec3[] pts = new Vec3[BLADE_POINTS + 1];
        for (int i = 0; i <= BLADE_POINTS; i++) {
            double k = i / (double) BLADE_POINTS;
            double a = head - BLADE_ARC * k;
            double r = discR * (BLADE_HEAD_R + (BLADE_TAIL_R - BLADE_HEAD_R) * k);
            pts[i] = at(a, r).add(0, BLADE_LIFT * (1 - k) * scale, 0);
        }
        return pts;
    }
}
