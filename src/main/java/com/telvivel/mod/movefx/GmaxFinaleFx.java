package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Finale effect: a three-tier cream tower builds up downrange, tips over onto the target and
 * crashes with a cream splash, then firework shells burst above the wreck and healing columns rise
 * around the user through the coda. 84-tick nominal: tip 16 → crash 24 → shells 26–48 → heal 50.
 */
final class GmaxFinaleFx extends AbstractMoveFx {

    // Cream ramp.
    private static final int CREAM = 0xFFFFF6E4;
    private static final int CREAM_DEEP = 0xFFE2CBA6;
    // Swirl and berry colors.
    private static final int PINK = 0xFFFFA8CE;
    private static final int ROSE = 0xFFFF6FA8;
    private static final int BERRY = 0xFFE23A52;
    // Berry leaves, candle flames.
    private static final int LEAF = 0xFF5BB44A;
    private static final int GOLD = 0xFFFFD98A;
    // Highlights.
    private static final int WHITE = 0xFFFFFDF4;
    private static final int MINT = 0xFFBFF0D8;

    private static final int TIERS = 3;
    private static final int TIER_SIDES = 14;
    private static final int BERRIES_PER_TIER = 4;
    private static final int CANDLES = 3;

    private static final int TIP_START = 16;
    private static final int CRASH_TICK = 24;
    private static final int WRECK_FADE = 4;
    private static final int CORONET_SIDES = 14;
    private static final int CORONET_SPIRES = 9;
    private static final double TIP_ANGLE = 1.5;            // radians: about 86° forward
    private static final int SHELL_START = 26;
    private static final int SHELL_END = 48;
    private static final int SHELL_EVERY = 3;
    private static final int SHELL_RISE = 8;
    private static final int SHELL_LIFE = 24;               // rise + bloom = 8+16
    private static final int TAILS = 8;
    private static final int TAIL_POINTS = 7;
    private static final int MAX_SHELLS = 8;
    private static final int SHELL_RINGS = 3;
    private static final int SHELL_SIDES = 10;
    private static final int SCALLOP_LOBES = 12;
    private static final int HEAL_START = 50;
    private static final int HEAL_EVERY = 4;
    private static final int HEAL_LIFE = 24;
    private static final int MAX_HEAL_RINGS = 10;
    private static final int COLUMN_SIDES = 12;
    private static final int SPLASH_TONGUES = 10;
    private static final int SPLASH_POINTS = 6;
    private static final int SPLASH_LIFE = 18;

    /** All timing scales from this nominal. */
    private static final int NOMINAL = 84;

    private static final class Shell {
        Vec3 from;
        Vec3 apex;
        int born;
        int color;
        float spin;                       // glyph rotation phase
        double[] tailYaw;
        double[] tailPitch;
    }

    private static final class HealRing {
        Vec3 at;                          // column foot (world, ground height)
        int born;
    }

    /** A ribbon of cream flung outward from the target. */
    private static final class Splash {
        Vec3 from;
        Vec3 out;
        double len;
        int born;
    }

    private final List<Shell> shells = new ArrayList<>();
    private final List<HealRing> healRings = new ArrayList<>();
    private final List<Splash> splashes = new ArrayList<>();

    // Stage frame: user→target axis and its in-plane side, captured once.
    private final Vec3 axis;              // horizontal, toward target
    private final Vec3 lateral;           // horizontal, tower width direction
    private final double fieldLength;
    /** Ground plane: the bottom of the target's box. */
    private final double groundY = targetBox.minY;

    private final int tipStart;
    private final int crashTick;
    private final int shellStart;
    private final int shellEnd;
    private final int healStart;

    /** Tower base: the tilt hinge, at the ground edge downrange. */
    private Vec3 pivot;
    /** Where the tower landed: ground at the target's column. */
    private Vec3 wreckAt;
    private float crashFlash;
    private boolean crashed;
    private int shellCount;

    GmaxFinaleFx(Vec3 source, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Horizontal run from the user's feet to the target's ground point.
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // If the user stands on the target's ground point, the run has no horizontal length. A
        // fixed +X axis then avoids normalizing a zero vector.
        axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // This is the axis rotated 90° in the horizontal plane. It is still unit length because
        // axis is a horizontal unit vector.
        lateral = new Vec3(-axis.z, 0, axis.x);
        // There is a 6-block minimum, so heal-ring scatter and field spacing keep a usable size at
        // point-blank range.
        fieldLength = Math.max(6.0, flat.length());
        // Beat boundaries scale from the nominal plan, clamped into order.
        tipStart = Math.max(4, beat(TIP_START));
        crashTick = Math.max(tipStart + 4, beat(CRASH_TICK));
        shellStart = Math.max(crashTick + 1, beat(SHELL_START));
        shellEnd = Math.max(shellStart + SHELL_EVERY, beat(SHELL_END));
        healStart = Math.max(shellStart + 4, beat(HEAL_START));
    }

    private int beat(int nominalTick) {
        // Example: with a 42-tick duration, TIP_START 16 maps to 8, CRASH_TICK 24 to 12, and
        // HEAL_START 50 to 25. The result is never below 1, so even a very short duration keeps
        // every beat after tick 0.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private double bodyW() {
        return Math.max(1.0, Math.max(targetBox.getXsize(), targetBox.getZsize()));
    }

    private double bodyH() {
        return Math.max(1.5, targetBox.getYsize());
    }

    private double tierHeight() {
        return Math.max(1.3, bodyH() * 0.42);
    }

    /** Tier radii taper toward the top. */
    private double tierRadius(int tier) {
        return Math.max(1.0, bodyW() * (0.62 - tier * 0.15));
    }

    private int healEnd() {
        return Math.max(healStart + 16, duration - 2);
    }

    private Vec3 pivotEdge() {
        if (pivot != null) {
            return pivot;
        }
        // Before the first tick: the same downrange ground edge.
        return ground().add(axis.scale(bodyW() * 0.55 + tierRadius(0)));
    }

    // ---- Kinematics: pure functions of age ------------------------------------------------------

    /** Tip angle toward the target: ease-in from tipStart → crashTick, then equals TIP_ANGLE. */
    private double tipAngle(float age) {
        if (age <= tipStart) {
            return 0.0;
        }
        if (age >= crashTick) {
            return TIP_ANGLE;
        }
        // k runs 0→1 across the tip window, and squaring it gives an ease-in. Example: halfway
        // through the window the angle is 1.5 × 0.25 = 0.375 rad.
        float k = (age - tipStart) / (float) (crashTick - tipStart);
        return TIP_ANGLE * k * k;
    }

    /** 0→1 while the tower grows bottom-up, t=0…tipStart (the built tier count is built·3). */
    private float built(float age) {
        // tipStart is at least 4, so this division never has a zero denominator.
        return Math.max(0.0F, Math.min(1.0F, age / (float) tipStart));
    }

    /** Tower-up unit vector at {@code age}: vertical while standing, tilted into the lean. */
    private Vec3 towerUp(float age) {
        double a = tipAngle(age);
        // The tilt swings the spine toward -axis, back toward the user. The pivot sits downrange
        // beyond the target, so leaning this way drops the tower onto the target. Flipping the
        // sign would topple it away from the target.
        return new Vec3(0, Math.cos(a), 0).subtract(axis.scale(Math.sin(a)));
    }

    /** Outward (downrange) unit vector at {@code age}: horizontal while standing, tilted out. */
    private Vec3 towerOut(float age) {
        double a = tipAngle(age);
        // This stays perpendicular to towerUp at every angle: (axis·cos, sin) and (-axis·sin,
        // cos). With a = 0 it is just axis, and at TIP_ANGLE it points almost straight up.
        return axis.scale(Math.cos(a)).add(0, Math.sin(a), 0);
    }

    /** World position on the tower: {@code s} outward from the pivot, {@code h} up the spine. */
    private Vec3 onTower(float age, double s, double h) {
        // Every tier passes tierRadius(0) as s, so the whole stack shares one spine offset from
        // the pivot. Only the tier radii differ.
        return pivotEdge().add(towerOut(age).scale(s)).add(towerUp(age).scale(h));
    }

    // ---- Timeline -----------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // The flash decays geometrically, so renderCrash drops it below its 0.03 cutoff about 25
        // ticks after the crash.
        crashFlash *= 0.87F;

        if (age == 1) {
            // The pivot is fixed once on the first tick. Before that, pivotEdge() recomputes the
            // same point, so render calls that happen earlier still agree with it.
            pivot = ground().add(axis.scale(bodyW() * 0.55 + tierRadius(0)));
            // Channel until the crash.
            channelSelf(crashTick);
            sound(pivotEdge(), SoundEvents.CHORUS_FLOWER_GROW, 1.0F, 1.3F);
            sound(pivotEdge(), SoundEvents.HONEY_BLOCK_SLIDE, 0.9F, 1.1F);
            sound(pivotEdge(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 1.6F);
        }

        // Rising: cream motes drift up around the top of the building tower.
        if (age <= tipStart) {
            gatherSelf(0.5F);
            if (age % 5 == 0) {
                sound(pivotEdge(), SoundEvents.BONE_MEAL_USE, 0.7F, 1.2F + rnd.nextFloat() * 0.4F);
                sound(pivotEdge(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F, 1.5F);
            }
            double h = built(age) * TIERS * tierHeight();
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = onTower(age, tierRadius(0), h)
                    .add(Math.cos(a) * tierRadius(0), 0, Math.sin(a) * tierRadius(0));
                mote(at, new Vec3(0, 0.05, 0).add(jitter(0.02)), 14 + rnd.nextInt(6), 0.05F,
                    rnd.nextBoolean() ? PINK : WHITE, CREAM, -0.002F, 0.96F);
            }
        }

        // Crack: the tower starts leaning.
        if (age == tipStart) {
            sound(pivotEdge(), SoundEvents.WOOD_BREAK, 0.8F, 0.7F);
            sound(pivotEdge(), SoundEvents.SLIME_SQUISH, 0.8F, 0.6F);
            traumaNear(0.12F, 28.0);
        }

        // Tipping: a wet rumble while it topples toward the target (quieter than the crash).
        if (age > tipStart && age < crashTick && age % 2 == 0) {
            sound(onTower(age, tierRadius(0), TIERS * tierHeight()), SoundEvents.HONEY_BLOCK_SLIDE,
                0.6F, 0.8F + rnd.nextFloat() * 0.3F);
        }

        // CRASH: the tower lands on the target — knockdown.
        if (age == crashTick && !crashed) {
            crashed = true;
            crashFlash = 1.0F;
            // wreckAt stays null until this tick. The renderCrash and pool code check for null,
            // and launchShell falls back to ground() if wreckAt is unset.
            wreckAt = ground();
            strikeTarget(1.4F, AbstractMoveFx.React.KNOCKDOWN);
            traumaNear(0.6F, 36.0);
            sound(wreckAt, SoundEvents.SLIME_SQUISH, 1.0F, 0.45F);
            sound(wreckAt, SoundEvents.SWEET_BERRY_BUSH_BREAK, 1.0F, 0.7F);
            sound(wreckAt, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 1.3F);
            sound(wreckAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9F, 0.9F);
            // Cream splashed out in all directions from the target.
            for (int i = 0; i < SPLASH_TONGUES; i++) {
                Splash s = new Splash();
                // Tongues are spread evenly in angle, with up to 0.3 rad of jitter, so the splash
                // has no large gaps.
                double a = i * (Math.PI * 2 / SPLASH_TONGUES) + rnd.nextDouble() * 0.3;
                s.from = onTargetBody();
                s.out = new Vec3(Math.cos(a), 0.18 + rnd.nextDouble() * 0.2, Math.sin(a)).normalize();
                s.len = bodyW() * (0.8 + rnd.nextDouble() * 0.9);
                s.born = age;
                splashes.add(s);
            }
            // Whipped cream bursting off the target.
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.2 + rnd.nextDouble() * 0.3).add(0, 0.15, 0),
                    18 + rnd.nextInt(12), 0.08F, rnd.nextInt(3) == 0 ? BERRY : WHITE, PINK, 0.02F, 0.95F);
            }
            // Dust cloud seated under the wreck.
            for (int i = 0; i < 12; i++) {
                puff(wreckAt.add(jitter(bodyW() * 0.9)).add(0, 0.2, 0),
                    jitter(0.05).add(0, 0.03, 0), 26 + rnd.nextInt(12), 0.5F, 0.06F,
                    CREAM_DEEP, 0.34F);
            }
        }

        // Shells: one every SHELL_EVERY ticks between shellStart and shellEnd.
        if (age >= shellStart && age < shellEnd && (age - shellStart) % SHELL_EVERY == 0) {
            launchShell();
        }
        for (Shell s : shells) {
            int since = age - s.born;
            // The burst fires on the exact tick the rise ends. That is the same moment shellAt
            // reaches the apex and renderShells switches to the bloom.
            if (since == SHELL_RISE) {
                burstShell(s);
            }
            if (since < SHELL_RISE && since % 2 == 0) {
                mote(shellAt(s, age).add(jitter(0.15)), jitter(0.03).add(0, -0.03, 0),
                    8, 0.06F, GOLD, s.color, 0.01F, 0.94F);
            }
        }
        // The removal condition is strictly greater, so a shell still renders on its SHELL_LIFE
        // tick, when the bloom reaches k = 1.
        shells.removeIf(s -> age - s.born > SHELL_LIFE);

        // Heal rings: columns climbing up around the user's side of the field, through the coda.
        if (age == healStart) {
            sound(userFeet(), SoundEvents.PLAYER_LEVELUP, 0.7F, 1.6F);
            sound(userFeet(), SoundEvents.BEACON_ACTIVATE, 0.8F, 1.5F);
        }
        // healEnd() is at least healStart + 16, so at least four rings spawn even when duration -
        // 2 falls earlier.
        if (age >= healStart && age < healEnd() && (age - healStart) % HEAL_EVERY == 0) {
            HealRing r = new HealRing();
            double d = rnd.nextDouble() * fieldLength * 0.45;
            // The side offset is centred on the axis, within ±(fieldLength/4 + 3) blocks.
            double side = (rnd.nextDouble() - 0.5) * (fieldLength * 0.5 + 6.0);
            r.at = userFeet().add(axis.scale(d)).add(lateral.scale(side)).add(0, 0.06, 0);
            r.born = age;
            healRings.add(r);
            // The oldest rings are dropped first, so at most MAX_HEAL_RINGS rings are ever drawn.
            while (healRings.size() > MAX_HEAL_RINGS) {
                healRings.remove(0);
            }
            sound(r.at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4F, 1.2F + rnd.nextFloat() * 0.5F);
            for (int i = 0; i < 2; i++) {
                mote(r.at.add(jitter(0.5)), new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0),
                    20 + rnd.nextInt(10), 0.05F, rnd.nextBoolean() ? MINT : PINK, WHITE,
                    -0.002F, 0.97F);
            }
        }
        splashes.removeIf(s -> age - s.born > SPLASH_LIFE);
        healRings.removeIf(r -> age - r.born > HEAL_LIFE);
    }

    private Vec3 userFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    private void launchShell() {
        // The cap keeps the number of live shells, and the draw cost of their tails, bounded.
        // Extra launches are silently skipped.
        if (shells.size() >= MAX_SHELLS) {
            return;
        }
        Shell s = new Shell();
        Vec3 base = wreckAt != null ? wreckAt : ground();
        double a = rnd.nextDouble() * Math.PI * 2;
        double d = rnd.nextDouble() * bodyW() * 0.8;
        s.from = base.add(Math.cos(a) * d, 0.2, Math.sin(a) * d);
        s.apex = s.from.add((rnd.nextDouble() - 0.5) * bodyW() * 1.6,
            8.0 + rnd.nextDouble() * 6.0 + bodyH() * 0.6,
            (rnd.nextDouble() - 0.5) * bodyW() * 1.6);
        s.born = age;
        // Shell colors cycle: rose, white, gold.
        s.color = switch (shellCount % 3) {
            case 0 -> ROSE;
            case 1 -> WHITE;
            default -> GOLD;
        };
        s.spin = (float) (rnd.nextDouble() * Math.PI * 2);
        s.tailYaw = new double[TAILS];
        s.tailPitch = new double[TAILS];
        for (int i = 0; i < TAILS; i++) {
            // Tails spread evenly around the burst, with a little jitter.
            s.tailYaw[i] = i * (Math.PI * 2 / TAILS) + rnd.nextDouble() * 0.25;
            s.tailPitch[i] = -0.35 + rnd.nextDouble() * 1.1;
        }
        shells.add(s);
        shellCount++;
        sound(s.from, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.8F, 1.1F + rnd.nextFloat() * 0.4F);
    }

    private void burstShell(Shell s) {
        sound(s.apex, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.0F, 1.0F + rnd.nextFloat() * 0.4F);
        sound(s.apex, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.8F, 1.3F);
        // This uses the running shellCount at burst time, not the count from the shell's own
        // launch.
        if (shellCount % 3 == 0) {
            sound(s.apex, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6F, 1.4F);
        }
        traumaNear(0.08F, 30.0);
        for (int i = 0; i < 14; i++) {
            Vec3 out = jitter(1.0).normalize();
            mote(s.apex, out.scale(0.18 + rnd.nextDouble() * 0.22), 16 + rnd.nextInt(10),
                0.06F, rnd.nextBoolean() ? s.color : WHITE, PINK, 0.014F, 0.95F);
        }
    }

    /** Shell rises on a smooth-stop ease; clamped at the apex once the rise is over. */
    private Vec3 shellAt(Shell s, float age) {
        float k = Math.max(0.0F, Math.min(1.0F, (age - s.born) / (float) SHELL_RISE));
        // This is a quadratic ease-out. Example: at k = 0.5 the shell is already 75% of the way
        // up.
        float ease = 1.0F - (1.0F - k) * (1.0F - k);
        return s.from.lerp(s.apex, ease);
    }

    // ---- Rendering: core pass + dark pass ---------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        renderTowerLight(buffer, cam, camLeft, camUp, age);
        renderCrash(buffer, cam, camLeft, camUp, age);
        renderShells(buffer, cam, camLeft, camUp, age);
        renderHealColumns(buffer, cam, age);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        renderTower(fog, cam, age);
        renderSplash(fog, cam, camLeft, camUp, age);
    }

    /** The tower fades out over WRECK_FADE ticks after the crash. */
    private float wreckAlpha(float age) {
        if (age < crashTick) {
            return 1.0F;
        }
        // age is a float, so this divides as a float and fades linearly. The tower is fully gone
        // WRECK_FADE ticks after the crash.
        return Math.max(0.0F, 1.0F - (age - crashTick) / WRECK_FADE);
    }

    /** Solid tower geometry — per-tier parts scale with the built fraction (a build, then a fall). */
    private void renderTower(VertexConsumer fog, Vec3 cam, float age) {
        float alpha = 0.96F * wreckAlpha(age) * fade;
        if (alpha <= 0.02F) {
            return;
        }
        float grown = built(age);
        double tierH = tierHeight();
        Vec3 up = towerUp(age);

        for (int k = 0; k < TIERS; k++) {
            // This is the fraction of tier k that has been built. Example: grown 0.5 gives 1.5
            // tiers, so tier 0 is 1.0, tier 1 is 0.5 and tier 2 is 0, which is skipped.
            float share = Math.max(0.0F, Math.min(1.0F, grown * TIERS - k));
            if (share <= 0.01F) {
                continue;
            }
            double h0 = k * tierH;
            double h1 = h0 + tierH * share;
            float r = (float) tierRadius(k);
            // All tiers share the bottom tier's offset from the pivot.
            Vec3 a = onTower(age, tierRadius(0), h0);
            Vec3 b = onTower(age, tierRadius(0), h1);
            FxGeometry.cylinder(fog, cam, a, b, r, r * 0.94F, TIER_SIDES, CREAM_DEEP, CREAM, alpha, alpha);
            // Cream cap on the tier's top edge.
            FxGeometry.disc(fog, cam, b, up, r * 0.94F, TIER_SIDES, CREAM, CREAM_DEEP, alpha, alpha);
        }
    }

    /** Light pass: swirl bands and leafed berries on each tier, candles with flames on top. */
    private void renderTowerLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        float alpha = wreckAlpha(age) * fade;
        if (alpha <= 0.02F) {
            return;
        }
        float grown = built(age);
        double tierH = tierHeight();
        Vec3 up = towerUp(age);
        Vec3 out = towerOut(age);

        for (int k = 0; k < TIERS; k++) {
            float share = Math.max(0.0F, Math.min(1.0F, grown * TIERS - k));
            if (share <= 0.01F) {
                continue;
            }
            double h1 = k * tierH + tierH * share;
            float r = (float) tierRadius(k);
            Vec3 crown = onTower(age, tierRadius(0), h1);
            // Swirl band at the tier's top rim.
            FxGeometry.cylinder(buffer, cam, crown.subtract(up.scale(r * 0.09)), crown.add(up.scale(r * 0.06)),
                r * 1.02F, r * 0.98F, TIER_SIDES, ROSE, PINK, 0.75F * alpha, 0.6F * alpha);
            // Berries with a leaf, slowly circling the rim.
            for (int i = 0; i < BERRIES_PER_TIER; i++) {
                double a = i * (Math.PI * 2 / BERRIES_PER_TIER) + k * 0.5 + age * 0.012;
                Vec3 center = crown.add(out.scale(Math.cos(a) * r * 0.78))
                    .add(lateral.scale(Math.sin(a) * r * 0.78)).add(up.scale(r * 0.16));
                float br = r * 0.19F;
                FxGeometry.sphereBand(buffer, cam, center, up, br, -Mth.HALF_PI, Mth.HALF_PI,
                    2, 7, BERRY, ROSE, 0.9F * alpha, 0.9F * alpha);
                FxGeometry.shard(buffer, cam, center.add(up.scale(br * 0.8)), center.add(up.scale(br * 2.0)),
                    br * 0.4F, LEAF, WHITE, 0.85F * alpha);
            }
        }

        // Candles on the top tier once it is more than half built.
        float topShare = Math.max(0.0F, Math.min(1.0F, grown * TIERS - (TIERS - 1)));
        if (topShare > 0.5F) {
            double h = (TIERS - 1) * tierH + tierH * topShare;
            Vec3 crown = onTower(age, tierRadius(0), h);
            float r = (float) tierRadius(TIERS - 1);
            for (int i = 0; i < CANDLES; i++) {
                double a = i * (Math.PI * 2 / CANDLES) + 0.4;
                Vec3 foot = crown.add(out.scale(Math.cos(a) * r * 0.35))
                    .add(lateral.scale(Math.sin(a) * r * 0.35));
                Vec3 tip = foot.add(up.scale(r * 0.8));
                FxGeometry.cylinder(buffer, cam, foot, tip, r * 0.07F, r * 0.05F, 6, WHITE, PINK,
                    0.9F * alpha, 0.9F * alpha);
                float flick = 0.6F + 0.4F * (float) Math.sin(age * 0.9 + i * 2.1);
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                    up, r * 0.46F * flick, r * 0.05F, GOLD, WHITE, 0.95F * alpha, age * 0.9F + i * 2.1F);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                    0.10F * flick, 0.03F, 6, GOLD, WHITE, 0.28F * alpha, age * 0.4F + i);
            }
        }
    }

    /** Splashed cream tongues, and the settled cream pool at the wreck. */
    private void renderSplash(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        Vec3[] pts = new Vec3[SPLASH_POINTS];
        for (Splash s : splashes) {
            // The same k drives reach and fade. Reach saturates at k ≈ 0.42, so the tongue stops
            // extending while the droop and fade continue.
            float k = (age - s.born) / (float) SPLASH_LIFE;
            if (k < 0.0F || k > 1.0F) {
                continue;
            }
            float reach = Math.min(1.0F, k * 2.4F);
            float a = (1.0F - k * k) * fade;
            for (int i = 0; i < SPLASH_POINTS; i++) {
                double u = i / (double) (SPLASH_POINTS - 1);
                double travel = s.len * u * reach;
                double drop = s.len * u * u * (0.4 + k * 1.5);
                Vec3 p = s.from.add(s.out.scale(travel)).subtract(0, drop, 0);
                // Points are clamped just above the ground plane, so falling cream piles on the
                // floor instead of sinking through it.
                pts[i] = p.y < groundY + 0.05 ? new Vec3(p.x, groundY + 0.05, p.z) : p;
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, (float) (bodyW() * 0.15),
                (float) (bodyW() * 0.03), CREAM, CREAM_DEEP, 0.9F * a, 0.45F * a);
        }
        // Settled cream pool at the wreck, fading out after the heal starts.
        if (wreckAt != null && age >= crashTick) {
            float grow = Math.min(1.0F, (age - crashTick) / 6.0F);
            // The pool holds full opacity until 10 ticks after healStart, then fades out over the
            // next 10 ticks.
            float out = Math.max(0.0F, 1.0F - Math.max(0.0F, age - (healStart + 10)) / 10.0F);
            if (out <= 0.02F) {
                return;
            }
            FxGeometry.disc(fog, cam, wreckAt.add(0, 0.04, 0), new Vec3(0, 1, 0),
                (float) (bodyW() * 1.5 * grow), 22, CREAM, CREAM_DEEP, 0.8F * out * fade, 0.2F * out * fade);
        }
    }

    /** The crash punch (light pass): flash rings, crown spires bursting up, a star burst. */
    private void renderCrash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        if (crashFlash <= 0.03F || wreckAt == null) {
            return;
        }
        float f = crashFlash;
        // crashFlash decays by 0.87 per tick. spread rises 0→1 as the flash dies, so the rings
        // grow while they fade.
        float spread = 1.0F - f;
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
            (float) (bodyW() * 0.7 + spread * 5.0), 0.3F, PINK, 0.6F * f * fade, 32);
        FxGeometry.ring(buffer, cam, wreckAt.x, wreckAt.y + 0.08, wreckAt.z,
            (float) (bodyW() * 0.9 + spread * 8.0), 0.7F, WHITE, 0.55F * f * fade, 36);
        renderCoronet(buffer, cam, f, spread, age);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, wreckAt.x, wreckAt.y + bodyH() * 0.4,
            wreckAt.z, 0.26F * f, 0.07F, 8, ROSE, WHITE, 0.28F * f * fade, age * 0.2F);
    }

    /** Frosting spires puncturing up through the cream: a cylinder lip plus leaning crown shards. */
    private void renderCoronet(VertexConsumer buffer, Vec3 cam, float f, float spread, float age) {
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 base = wreckAt.add(0, 0.05, 0);
        float lipR = (float) (bodyW() * (0.5 + spread * 0.9));
        Vec3 lip = base.add(0, bodyH() * (0.25 + spread * 0.45), 0);
        FxGeometry.cylinder(buffer, cam, base, lip, (float) (bodyW() * 0.3), lipR,
            CORONET_SIDES, WHITE, ROSE, 0.75F * f * fade, 0.3F * f * fade);
        float bead = (float) (bodyW() * 0.1);
        for (int i = 0; i < CORONET_SPIRES; i++) {
            double a = i * (Math.PI * 2 / CORONET_SPIRES) + age * 0.03;
            Vec3 foot = lip.add(Math.cos(a) * lipR, 0, Math.sin(a) * lipR);
            Vec3 tip = foot.add(Math.cos(a) * lipR * 0.35, bodyH() * 0.3 * f, Math.sin(a) * lipR * 0.35);
            FxGeometry.shard(buffer, cam, foot, tip, (float) (bodyW() * 0.09), CREAM, WHITE, 0.85F * f * fade);
            FxGeometry.sphereBand(buffer, cam, tip, up, bead, -Mth.HALF_PI, Mth.HALF_PI,
                1, 6, WHITE, PINK, 0.8F * f * fade, 0.8F * f * fade);
        }
    }

    /** Shells: cream rockets rising, then a colored bloom with sagging streamer tails. */
    private void renderShells(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        Vec3[] pts = new Vec3[TAIL_POINTS];
        Vec3 up = new Vec3(0, 1, 0);
        for (Shell s : shells) {
            float since = age - s.born;
            if (since < 0) {
                continue;
            }
            if (since < SHELL_RISE) {
                // Rising: cream shell climbing with a trail behind it.
                Vec3 at = shellAt(s, age);
                FxGeometry.sphereBand(buffer, cam, at, up, 0.45F, -Mth.HALF_PI, Mth.HALF_PI,
                    2, 6, CREAM, WHITE, 0.95F * fade, 0.95F * fade);
                Vec3[] trail = {s.from, s.from.lerp(at, 0.55), at};
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail, 0.4F, 0.12F, CREAM,
                    PINK, 0.25F * fade, 0.7F * fade);
                continue;
            }
            // k runs from 0 at the burst to 1 at SHELL_LIFE. Anything past that is skipped, in
            // case a frame is drawn after the removal tick.
            float k = (since - SHELL_RISE) / (float) (SHELL_LIFE - SHELL_RISE);
            if (k > 1.0F) {
                continue;
            }
            float left = 1.0F - k;
            // Bloom: the colored core swells and fades.
            FxGeometry.sphereBand(buffer, cam, s.apex, up, 0.8F + 5.0F * k, -Mth.HALF_PI,
                Mth.HALF_PI, SHELL_RINGS, SHELL_SIDES, s.color, WHITE, 0.8F * left * fade, 0.8F * left * fade);
            // Tails: ribbon streamers fanning out and sagging.
            double span = 5.0 + bodyW() * 0.6;
            for (int j = 0; j < TAILS; j++) {
                Vec3 out = new Vec3(Math.cos(s.tailYaw[j]) * Math.cos(s.tailPitch[j]),
                    Math.sin(s.tailPitch[j]), Math.sin(s.tailYaw[j]) * Math.cos(s.tailPitch[j]));
                for (int i = 0; i < TAIL_POINTS; i++) {
                    double u = i / (double) (TAIL_POINTS - 1);
                    double reach = span * k * u;
                    // The sag grows with k² and u, so each tail droops more toward its tip and
                    // more over time. This gives a parabolic fall.
                    pts[i] = s.apex.add(out.scale(reach)).subtract(0, span * 0.9 * k * k * u, 0);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.35F, 0.02F, WHITE,
                    s.color, 0.85F * left * fade, 0.0F);
                // Shard tip where each streamer ends.
                Vec3 tip = pts[TAIL_POINTS - 1];
                Vec3 along = tip.subtract(pts[TAIL_POINTS - 2]);
                // At k = 0 all tail points coincide, so the last segment has zero length. The
                // shard is skipped there to avoid normalizing a zero vector.
                if (along.lengthSqr() > 1.0e-6) {
                    FxGeometry.shard(buffer, cam, tip, tip.add(along.normalize().scale(0.4)),
                        0.12F, s.color, WHITE, 0.9F * left * fade);
                }
            }
            FxGeometry.glyph(buffer, cam, s.apex.x, s.apex.y - k * 6.0, s.apex.z,
                1.0F + 7.0F * k, SCALLOP_LOBES, 0.22F, age * 0.05 + s.spin, PINK, 0.45F * left * fade, false);
        }
    }

    /** Healing columns: a disc foot, a short shaft and two glyphs, rising as they fade. */
    private void renderHealColumns(VertexConsumer buffer, Vec3 cam, float age) {
        Vec3 up = new Vec3(0, 1, 0);
        for (HealRing r : healRings) {
            // Rings spawned this tick can give a small negative k when rendered with partial age.
            // They are skipped rather than drawn below their foot.
            float k = (age - r.born) / (float) HEAL_LIFE;
            if (k < 0.0F || k > 1.0F) {
                continue;
            }
            float left = 1.0F - k;
            float thin = 1.0F - 0.35F * k;
            // The column rises 3.2 blocks over its life while narrowing to 65% and fading out.
            Vec3 foot = r.at.add(0, k * 3.2, 0);
            Vec3 crown = foot.add(0, 0.9, 0);
            FxGeometry.disc(buffer, cam, foot, up, 0.95F * thin, COLUMN_SIDES, CREAM, WHITE,
                0.7F * left * fade, 0.18F * left * fade);
            FxGeometry.cylinder(buffer, cam, foot, crown, 0.7F * thin, 0.5F * thin, COLUMN_SIDES,
                CREAM, WHITE, 0.8F * left * fade, 0.55F * left * fade);
            FxGeometry.glyph(buffer, cam, crown.x, crown.y, crown.z, 0.62F * thin, 12, 0.18F,
                age * 0.06 + r.born, PINK, 0.7F * left * fade, false);
            FxGeometry.glyph(buffer, cam, crown.x, crown.y + 0.05, crown.z, 0.8F * thin, 12, 0.1F,
                age * 0.06 + r.born, MINT, 0.5F * left * fade, false);
        }
    }
}
