package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Milk Drink: a glass appears beside the user and fills, is drained in five gulps while it leans
 * toward the mouth, then is lowered. After the last gulp a ring of milk slides down the body,
 * washing off the scuffs it passes, and a few drips fall from the rim to the floor.
 */
final class MilkDrinkFx extends AbstractSelfFx {

    private static final int GLASS      = 0xFFD8C79A; // heavy glass catching warm light
    private static final int GLASS_DARK = 0xFF6B5C3A; // its shadow and the base within it
    private static final int MILK       = 0xFFF6F1E2; // full, unstirred
    private static final int MILK_DEEP  = 0xFFDCD3BC; // that same milk, having thinned
    private static final int GLEAM      = 0xFFFFFBEC; // the surface catching it
    private static final int SCUFF      = 0xFF54402E; // dirt marks on the body

    /** The length the phase ticks below are written against. */
    private static final int NOMINAL_TICKS = 46;

    private static final int POUR_START = 2, POUR_END = 14;
    private static final int DRINK_START = 14, DRINK_END = 30;
    private static final int MEND_START = 30, MEND_END = 40;
    private static final int LOWER_START = 40, MOVE_END = NOMINAL_TICKS;

    /** Milk levels in a full glass; one is drunk per gulp. */
    private static final int LEVELS = 5;

    private static final double[] GULP_AT = {0.060, 0.260, 0.460, 0.680, 0.920};

    private static final float DROP_TICKS = 2.2F;
    private static final float SLOSH_TICKS = 5F;

    /** Facets around the glass. */
    private static final int GLASS_SIDES = 14;
    /** Facets of each measure ring. */
    private static final int GRAD_SIDES = 5;

    /** Glass height and radius as fractions of the effect size. */
    private static final double GLASS_TALL = 0.62;
    private static final double GLASS_WIDE = 0.200;

    /** The largest blend of the glass axis toward the mouth. */
    private static final double TILT_MAX = 0.86;

    private static final int SCUFFS = 5;
    private static final int SCUFF_SIDES = 6;

    /** Runnels lying over the moustache, longer than they are broad. */
    private static final int RUNNELS = 10;

    private static final int DRIPS = 3;
    private static final float DRIP_FALL = 3F;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 FALLBACK_FACE = new Vec3(1, 0, 0);

    private static final class Scuff {
        double yaw;
        double heightF;
        double spread;
        long seed;
    }

    private static final class Drip {
        Vec3 from = Vec3.ZERO;
        double fall;
        int bornAt;
        float size;
        boolean landed;
    }

    /** Phase ticks, scaled to this instance's duration. */
    private final int pourStart, pourEnd, drinkStart, drinkEnd, mendStart, mendEnd, lowerStart, moveEnd;

    private final int[] gulpTick = new int[LEVELS];
    private final Scuff[] scuffs = new Scuff[SCUFFS];
    private final Drip[] drips = new Drip[DRIPS];
    private final double[] runnel = new double[RUNNELS];

    private float slosh;
    private double sloshYaw;

    private boolean poured;
    private boolean started;
    private boolean mended;
    private boolean lowered;

    MilkDrinkFx(Entity user, Vec3 feet, float size, int maxDuration) {
        super(user, feet, size, maxDuration);

        pourStart = beat(POUR_START);
        // Each phase end is forced to follow its start by a minimum gap, so short durations still
        // keep the order pour, drink, mend, lower; phases may then run later than their scaled
        // ticks.
        pourEnd = Math.max(pourStart + 6, beat(POUR_END));
        drinkStart = Math.max(pourEnd, beat(DRINK_START));
        // LEVELS * 2 gives the five gulps at least ten ticks, so rounding GULP_AT against the span
        // keeps the gulp ticks from all landing on the same tick.
        drinkEnd = Math.max(drinkStart + (LEVELS * 2), beat(DRINK_END));
        mendStart = Math.max(drinkEnd, beat(MEND_START));
        mendEnd = Math.max(mendStart + 6, beat(MEND_END));
        lowerStart = Math.max(mendEnd, beat(LOWER_START));
        // The max with lowerStart + 5 keeps at least five ticks for lowering even when the
        // duration is short, so moveEnd can run past duration; the clamp to duration only shortens
        // it when the scaled end overshoots.
        moveEnd = Math.max(lowerStart + 5, Math.min(duration, beat(MOVE_END)));

        int span = drinkEnd - drinkStart;
        for (int i = 0; i < LEVELS; i++) {
            // With a span of 16, gulps fall 1, 4, 7, 11 and 15 ticks after drinkStart; all stay
            // inside the drink phase because every fraction is below 1.
            gulpTick[i] = drinkStart + (int) Math.round(GULP_AT[i] * span);
        }
        for (int i = 0; i < SCUFFS; i++) {
            Scuff s = new Scuff();
            s.yaw = Math.PI * 2 / SCUFFS * i + 0.7;
            s.heightF = 0.82 - i * 0.15;
            s.spread = 0.55 + rnd.nextDouble() * 0.45;
            s.seed = rnd.nextLong();
            scuffs[i] = s;
        }
        for (int i = 0; i < RUNNELS; i++) runnel[i] = 0.45 + rnd.nextDouble() * 0.55;
        for (int i = 0; i < DRIPS; i++) {
            Drip d = new Drip();
            // Drips are born one tick apart after lowering starts, but never so late that
            // DRIP_FALL ticks cannot pass before moveEnd.
            d.bornAt = Math.min(lowerStart + 1 + i, moveEnd - (int) DRIP_FALL - 1);
            d.size = (float) (size() * (0.030 + rnd.nextDouble() * 0.020));
            drips[i] = d;
        }
    }

    /** Scale a nominal tick to the set's duration, never resolving to zero. */
    private int beat(int nominal) {
        // For a duration of 23, nominal 14 becomes round(7.0) = 7; the max with 1 keeps tick 0
        // from being used, since age == 0 checks would then compete with setup.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    private static float ease(float k) {
        return k * k * (3 - 2 * k);
    }

    /** Horizontal facing from the body center toward the mouth. */
    private Vec3 faceDir() {
        Vec3 f = new Vec3(mouth().x - center().x, 0, mouth().z - center().z);
        // Below a horizontal length of 0.01 the mouth sits over the center, so a fixed facing is
        // used to avoid normalizing a zero vector.
        return f.lengthSqr() < 1.0E-4 ? FALLBACK_FACE : f.normalize();
    }

    private float glassHeight() {
        return (float) (size() * GLASS_TALL);
    }

    private float glassRadius() {
        return (float) (size() * GLASS_WIDE);
    }

    /**
     * Where the glass stands, before it leans: held in front of the mouth, a little below it,
     * unless the orb anchor says otherwise, and sinking once it is being lowered.
     */
    private Vec3 glassBase(float t) {
        Vec3 fallback = mouth().add(faceDir().scale(size() * 0.34)).subtract(0, height() * 0.20, 0);
        Vec3 hold = orbAnchor(fallback);
        // Lowering sinks the glass by 16% of the height, eased over the lowering ticks; the max
        // with 1 avoids dividing by zero.
        double settle = t >= lowerStart ? ease(clamp01((t - lowerStart) / (float) Math.max(1, moveEnd - lowerStart))) : 0;
        return hold.subtract(0, height() * 0.16 * settle, 0);
    }

    /**
     * How far the glass leans toward the mouth: {@code 0} upright up to {@link #TILT_MAX}. It leans
     * further with each gulp and rights itself while it is lowered.
     */
    private float tilt(float t) {
        if (t < drinkStart) return 0;
        if (t >= lowerStart) {
            // The glass rights itself over a fixed four ticks, independent of the lowering length,
            // and stays at 0 after that.
            return (float) TILT_MAX * (1 - ease(clamp01((t - lowerStart) / 4F)));
        }
        float steps = 0;
        for (int g = 0; g < LEVELS; g++) {
            // Each gulp contributes linearly over DROP_TICKS, so a gulp's tilt is complete about
            // 2.2 ticks after its tick.
            steps += clamp01((t - gulpTick[g]) / DROP_TICKS);
        }
        // The glass already leans a quarter of TILT_MAX when drinking starts; each finished gulp
        // adds 0.15 of it, reaching TILT_MAX after the fifth.
        return (float) (TILT_MAX * (0.25 + 0.75 * (steps / LEVELS)));
    }

    /**
     * The glass's axis: base to rim. Straight up until drinking starts, then blended toward the
     * mouth by {@link #tilt}.
     */
    private Vec3 glassAxis(float t) {
        Vec3 base = glassBase(t);
        Vec3 want = mouth().subtract(base);
        Vec3 held = want.lengthSqr() < 1.0E-6 ? UP : want.normalize();
        float k = tilt(t);
        Vec3 lifted = UP.scale(1 - k).add(held.scale(k));
        // Blending up toward the mouth can cancel to near zero only if the mouth lies straight
        // below; UP keeps normalize from dividing by zero.
        return lifted.lengthSqr() < 1.0E-6 ? UP : lifted.normalize();
    }

    /** Visible levels right now: filling during the pour, then one less per gulp. */
    private float levels(float t) {
        if (t < pourStart) return 0;
        if (t < drinkStart) {
            return LEVELS * ease(clamp01((t - pourStart) / (float) Math.max(1, pourEnd - pourStart)));
        }
        float left = LEVELS;
        for (int g = 0; g < LEVELS; g++) {
            // Each gulp removes one level eased over DROP_TICKS; the max with 0 covers rounding
            // below empty.
            left -= ease(clamp01((t - gulpTick[g]) / DROP_TICKS));
        }
        return Math.max(0, left);
    }

    /** Height of the milk ring on the body: it starts just below the top and slides to the feet. */
    private double frontY(float t) {
        double top = body().maxY - height() * 0.16;
        float k = ease(clamp01((t - mendStart) / (float) Math.max(1, mendEnd - mendStart)));
        // k runs 0 to 1 across the mend phase, so the ring moves from just under the top to
        // body().minY and stays there.
        return top - k * (top - body().minY);
    }

    @Override
    protected void onTick() {
        // Slosh set to 1 by a gulp decays to 0 over five ticks.
        slosh = Math.max(0, slosh - 0.20F);

        // Exact tick checks rely on age stepping by one, so each one-off sound plays once.
        if (age == pourStart) {
            poured = true;
            gatherSelf(0.5F);
            sound(glassBase(age), SoundEvents.GLASS_PLACE, 0.5F, 1.15F);
            sound(glassBase(age), SoundEvents.BOTTLE_FILL, 0.45F, 0.95F);
        }
        if (age > pourStart && age < pourEnd) {
            cupSelf(0.55F);
            if (age % 4 == 0) {
                sound(glassBase(age), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.18F, 1.05F + rnd.nextFloat() * 0.25F);
            }
        }
        // pourEnd is at least pourStart + 6, so this tick is always after the pour began.
        if (age == pourEnd - 1) {
            sound(glassBase(age), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35F, 0.85F);
        }

        // The flag fires this once even if age jumps past drinkStart; the same holds for mended
        // and lowered.
        if (age >= drinkStart && !started) {
            started = true;
            swaySelf(2, 8F);
            sound(mouth(), SoundEvents.COW_MILK, 0.65F, 1.0F);
        }
        if (age >= drinkStart && age < mendStart) {
            cupSelf(0.75F);
            for (int g = 0; g < LEVELS; g++) {
                if (age == gulpTick[g]) {
                    slosh = 1F;
                    sloshYaw = rnd.nextDouble() * Math.PI * 2;
                    braceSelf(0.35F);
                    float step = 1.05F - g * 0.11F;
                    sound(mouth(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.30F, step);
                    sound(mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.22F, step * 0.85F);
                    // Only the last gulp adds the swallow sound and shake.
                    if (g == LEVELS - 1) {
                        sound(mouth(), SoundEvents.HONEY_DRINK, 0.6F, 0.85F);
                        // The last gulp gives a small shake nearby.
                        traumaNear(0.05F, 16.0);
                    }
                }
            }
        }
        if (age >= mendStart && !mended) {
            mended = true;
            // The channel lasts at least eight ticks even when the mend phase is shorter.
            channelSelf(Math.max(8F, lowerStart - mendStart));
            sound(mouth(), SoundEvents.PLAYER_BURP, 0.45F, 0.80F);
            sound(center(), SoundEvents.PLAYER_BREATH, 0.3F, 1.05F);
        }
        if (age >= mendStart && age < lowerStart) {
            braceSelf(0.22F);
            Vec3 c = center();
            double r = Math.max(0.35, body().getXsize() * 0.5) * 1.05;
            for (int i = 0; i < 2; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 spot = new Vec3(c.x + Math.cos(ang) * r, frontY(age), c.z + Math.sin(ang) * r);
                puff(spot, new Vec3(0, 0.014, 0).add(jitter(0.008)),
                        16 + rnd.nextInt(8), (float) (size() * 0.14), 0.012F, MILK_DEEP, 0.24F);
            }
        }
        if (age >= lowerStart && !lowered) {
            lowered = true;
            sound(glassBase(age), SoundEvents.GLASS_PLACE, 0.4F, 0.92F);
        }

        for (Drip d : drips) {
            if (age == d.bornAt) {
                d.from = rim(age).add(faceDir().scale(glassRadius() * 0.9));
                // The fall is at least 0.3 so a rim near the floor still shows a visible drop.
                d.fall = Math.max(0.3, d.from.y - feet().y);
                sound(d.from, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.18F, 1.55F + rnd.nextFloat() * 0.25F);
            }
            // Landing is checked only after birth; the bornAt > 0 test skips drips that were never
            // given a tick.
            if (d.bornAt > 0 && age > d.bornAt && !d.landed) {
                if (dripK(d, age) >= 1F) {
                    d.landed = true;
                    sound(feet(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.22F, 0.95F);
                    for (int i = 0; i < 3; i++) {
                        puff(feet().add(jitter(0.12)).add(0, 0.05, 0),
                                jitter(0.012).add(0, 0.01, 0), 12 + rnd.nextInt(6),
                                (float) (size() * 0.07), 0.01F, MILK_DEEP, 0.30F);
                    }
                }
            }
        }
    }

    /** The rim as it stands at tick {@code t}, which is where every drip is born. */
    private Vec3 rim(float t) {
        return glassBase(t).add(glassAxis(t).scale(glassHeight()));
    }

    /** 0 at the rim, 1 on the floor: the falling drop's progress across the gap. */
    private float dripK(Drip d, float t) {
        float k = clamp01((t - d.bornAt) / DRIP_FALL);
        // Squaring makes the drop accelerate: halfway through its time it has covered a quarter of
        // the fall.
        return k * k;
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up, float pt) {
        // Nothing is drawn before the pour starts.
        if (!poured) return;
        Vec3 base = glassBase(pt);
        Vec3 axis = glassAxis(pt);
        double h = glassHeight();
        float r = glassRadius();
        Vec3 rim = base.add(axis.scale(h));

        // A bright bead around the lip.
        FxGeometry.cylinder(buf, cam, rim.subtract(axis.scale(r * 0.10)), rim, r * 1.07F, r * 1.07F,
                GLASS_SIDES, GLEAM, GLEAM, 0.10F * fade, 0.18F * fade);

        // A faint sheen just above the milk surface.
        float levels = levels(pt);
        // Below 0.02 levels the milk is treated as empty, matching the cutoff in drawGlass.
        if (levels > 0.02F) {
            Vec3 surface = milkSurface(pt, levels);
            FxGeometry.disc(buf, cam, surface.add(0, 0.004, 0), UP, r * 0.92F,
                    GLASS_SIDES, GLEAM, MILK, 0.16F * fade, 0.04F * fade);
        }
    }

    /** The milk surface for {@code levels} at tick {@code t}, along the glass axis. */
    private Vec3 milkSurface(float t, float levels) {
        Vec3 base = glassBase(t);
        Vec3 axis = glassAxis(t);
        // Full milk reaches 90% of the glass height, leaving the lip above; each level adds 18%.
        return base.add(axis.scale(glassHeight() * 0.90 * (levels / LEVELS)));
    }

    @Override
    protected void renderDark(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up, float pt) {
        if (poured) {
            drawGlass(buf, cam, pt);
        }
        drawDrips(buf, cam, pt);
        drawMend(buf, cam, pt);
        drawScuffs(buf, cam, pt);
    }

    /** The glass (wall, lip, base, foot and measure rings) and the milk in it. */
    private void drawGlass(VertexConsumer buf, Vec3 cam, float pt) {
        Vec3 base = glassBase(pt);
        Vec3 axis = glassAxis(pt);
        float h = glassHeight();
        float r = glassRadius();
        Vec3 rim = base.add(axis.scale(h));

        float a = fade;
        FxGeometry.cylinder(buf, cam, base, rim, r * 0.90F, r * 1.02F, GLASS_SIDES,
                GLASS_DARK, GLASS, 0.30F * a, 0.22F * a);
        // A short, denser band at the rim for the lip.
        FxGeometry.cylinder(buf, cam, rim.subtract(axis.scale(h * 0.05F)), rim, r * 1.06F, r * 1.06F,
                GLASS_SIDES, GLASS, GLASS, 0.55F * a, 0.45F * a);
        FxGeometry.cylinder(buf, cam, base, base.add(axis.scale(h * 0.07F)), r * 1.05F, r * 0.92F,
                GLASS_SIDES, GLASS_DARK, GLASS, 0.60F * a, 0.35F * a);
        // The foot.
        FxGeometry.disc(buf, cam, base, axis, r * 0.92F, GLASS_SIDES,
                GLASS_DARK, GLASS, 0.45F * a, 0.30F * a);

        // Measure marks: one thin ring per level.
        for (int g = 1; g <= LEVELS; g++) {
            // Rings sit where each level's surface falls, at multiples of 18% of the height.
            Vec3 mark = base.add(axis.scale(h * 0.90F * (g / (float) LEVELS)));
            FxGeometry.cylinder(buf, cam,
                    mark.subtract(axis.scale(h * 0.012F)), mark.add(axis.scale(h * 0.012F)),
                    r * 1.07F, r * 1.07F, GRAD_SIDES, GLASS_DARK, GLASS_DARK, 0.65F * a, 0.65F * a);
        }

        float levels = levels(pt);
        if (levels <= 0.02F) return;

        Vec3 surface = milkSurface(pt, levels);
        FxGeometry.cylinder(buf, cam, base.add(axis.scale(h * 0.03F)), surface,
                r * 0.86F, r * 0.94F, GLASS_SIDES, MILK_DEEP, MILK, 0.92F * a, 0.95F * a);

        // The surface tips with the slosh left by the last gulp, wobbling over time.
        Vec3 tilt = UP.add(new Vec3(Math.cos(sloshYaw), 0, Math.sin(sloshYaw))
                .scale(slosh * 0.30 * Math.sin(pt * 1.1))).normalize();
        FxGeometry.disc(buf, cam, surface, tilt, r * 0.94F, GLASS_SIDES,
                MILK, MILK_DEEP, 0.95F * a, 0.80F * a);
    }

    /** Falling drips: a streak trailing above a small drop, until the drop reaches the floor. */
    private void drawDrips(VertexConsumer buf, Vec3 cam, float pt) {
        for (Drip d : drips) {
            // Drips before their birth tick, or without a fall set, are skipped.
            if (pt < d.bornAt || d.fall <= 0) continue;
            float k = dripK(d, pt);
            // A landed drop is no longer drawn; its splash comes from onTick.
            if (k >= 1F) continue;
            Vec3 head = d.from.subtract(0, d.fall * k, 0);
            // The streak lengthens from 1.6 to 4.2 drop sizes as the drop speeds up.
            Vec3 tail = head.add(0, d.size * (1.6 + k * 2.6), 0);
            FxGeometry.shard(buf, cam, tail, head, d.size * 0.8F, MILK_DEEP, MILK, 0.90F * fade);
            FxGeometry.sphereBand(buf, cam, head, UP, d.size, -1.25F, 1.25F, 2, 6,
                    MILK, MILK_DEEP, 0.95F * fade, 0.85F * fade);
        }
    }

    /**
     * The milk ring: a sleeve around the body from its current front height up to the top, slightly
     * wider than the body, fading out after the ring has reached the feet.
     */
    private void drawMend(VertexConsumer buf, Vec3 cam, float pt) {
        if (pt < mendStart) return;
        // The ring fades over five ticks after mendEnd.
        float a = (1 - clamp01((pt - mendEnd) / 5F)) * fade;
        if (a <= 0.02F) return;

        Vec3 c = center();
        double y = frontY(pt);
        // The 0.35 floor keeps the sleeve visible around narrow bodies.
        double rx = Math.max(0.35, body().getXsize() * 0.5);

        FxGeometry.cylinder(buf, cam, new Vec3(c.x, y, c.z), new Vec3(c.x, body().maxY - height() * 0.16, c.z),
                (float) (rx * 1.05), (float) (rx * 1.02), 12,
                MILK_DEEP, MILK, 0.26F * a, 0.16F * a);

        drawRunnels(buf, cam, y, rx, a);
    }

    /** Streaks hanging down from the ring's lower edge, never below the floor. */
    private void drawRunnels(VertexConsumer buf, Vec3 cam, double y, double rx, float a) {
        Vec3 c = center();
        double seal = feet().y + 0.02;
        for (int i = 0; i < RUNNELS; i++) {
            double ang = Math.PI * 2 / RUNNELS * i + 0.31;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 root = new Vec3(c.x + out.x * rx * 1.04, y + height() * 0.04, c.z + out.z * rx * 1.04);
            double drop = y - height() * 0.11 * runnel[i];
            // The streak ends at the floor plus 0.02 rather than below it.
            Vec3 tail = new Vec3(root.x, Math.max(seal, drop), root.z);
            FxGeometry.shard(buf, cam, root, tail, (float) (size() * 0.035), MILK_DEEP, MILK, 0.85F * a);
        }
    }

    /** Scuff marks on the body, washed away as the milk ring passes them. */
    private void drawScuffs(VertexConsumer buf, Vec3 cam, float pt) {
        // Before mending the ring is taken as at the top, so every scuff shows fully.
        double y = pt >= mendStart ? frontY(pt) : body().maxY;
        Vec3 c = center();
        double rx = Math.max(0.35, body().getXsize() * 0.5);
        for (Scuff s : scuffs) {
            // Measured off where the ring stands, so they ride it down and are gone one by one.
            double sy = body().minY + height() * s.heightF;
            float gone = pt >= mendStart
                    ? clamp01((float) ((sy - y) / Math.max(0.15, height() * 0.12)))
                    : 0;
            float a = (1 - ease(gone)) * fade;
            if (a <= 0.03F) continue;
            Vec3 out = new Vec3(Math.cos(s.yaw), 0, Math.sin(s.yaw));
            Vec3 dab = new Vec3(c.x + out.x * rx * 1.02, sy, c.z + out.z * rx * 1.02);
            FxGeometry.sphereBand(buf, cam, dab, out, (float) (size() * 0.13 * s.spread),
                    -0.20F, 1.30F, 2, SCUFF_SIDES, SCUFF, GLASS_DARK, 0.70F * a, 0.30F * a);
        }
    }
}
