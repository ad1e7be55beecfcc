/*
 * Drives a tick-timed spell effect: a three-hoop seal opens above the target's ground point, a
 * blade drops through it and strikes the target once, and the strike leaves a parted fissure, a
 * flaring cross, daze hoops and rising sparkles. onTick changes the per-tick state (the hit flash,
 * the cut flag and the sparkle list) and fires sounds, motes, puffs and target reactions on fixed
 * ticks. The render methods rebuild every shape each frame from envelope curves of the frame time
 * f. The cut point and the along/across axes are shared by both halves, and they are set at
 * construction, on a miss and again on tick one, so all shapes line up on the same split.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** G-MAX SMITE. A spinning seal forms high above the target; a giant blade drops through it and the ground splits
 *  under it, with a shockwave and a flaring X. The target is then dazed by orbiting hoops, and sparkles trail the
 *  blade as it lifts away. */
final class GmaxSmiteFx extends AbstractMoveFx {

    private static final int MAGENTA = 0xFFFF3BE0, ROSE = 0xFFFF9BEE, CYAN = 0xFF5FF0FF, WHITE = 0xFFFFF2FF;
    /**
     * Fissure shades: the stone tone colours the raised lip edges and the dark tone colours the
     * outer lip edge, the inner wall and the centre line in renderDark.
     */
    private static final int SPLIT_DARK = 0xFF100C18, SPLIT_STONE = 0xFF2E2740;

    // --- timeline ---
    private static final int SEAL_START = 1, SEAL_LOCK = 4, SEAL_OPEN = 16;
    private static final int BLADE_START = 16, BLADE_HIT = 24;          // blade+X 8t
    /**
     * CUT_START equals BLADE_HIT, so the parting and the cross flare begin on the strike tick.
     * CROSS_TICKS alone bounds the cross window in renderCross (24 to 32). PART_TICKS is the
     * opening ramp in part().
     */
    private static final int CUT_START = 24, PART_TICKS = 6, CROSS_TICKS = 8, CUT_END = 32;
    private static final int DAZE_START = 32;                            // target daze begins
    private static final int LIFT_START = 34, LIFT_TICKS = 16;           // blade lifts back out
    /**
     * These are floors only: the constructor moves the sparkle start later when the duration is
     * long enough.
     */
    private static final int SPARKLE_START = 46,                          // sparkles appear
                             SPARKLE_TICKS = 14;
    /**
     * SEAL_CLOSE is also only a floor for sealCloseAt. SEAL_CLOSE_TICKS is the length of the
     * seal's fade-out ramp.
     */
    private static final int SEAL_CLOSE = 52, SEAL_CLOSE_TICKS = 10;     // main seal closes
    private static final int SPLIT_FADE = 12;                            // fissure dissipates

    // --- geometry ---
    private static final int HOOP_SIDES = 8, SEAL_HOOPS = 3, DAZE_HOOPS = 3;
    /**
     * SPARKLES caps the sparkle count. Two are added per tick until the cap is reached, so it
     * takes 7 ticks to fill.
     */
    private static final int SPLIT_SEGMENTS = 12, FOOT_CHIPS = 8, SPARKLES = 14;
    /**
     * A sparkle is dropped once more than this many ticks have passed since it was born. This
     * value is also the divisor for its life fraction when it is drawn.
     */
    private static final int SPARKLE_LIFE = 16;
    private static final float GLINT_R = 0.28f, GLINT_A = 0.28f;           // star-burst glint
    /**
     * Neither constant is read in this class. bladeBody takes its thickness from its ht argument.
     */
    private static final double BLADE_HALF_THICK = 0.14, BLADE_POINT = 0.25;
    private static final double EDGE_TAPER = 1.6;                        // fissure centre-line width factor
    /**
     * The arm length at k = 1 in renderCross. At k = 0.5 the arms reach 13 blocks.
     */
    private static final double CROSS_REACH = 26.0;                      // xline arm length at full growth

    // Cut axes, captured at cast. `along` runs with the split.
    private Vec3 cutAt, along, across;

    // point-in-time sparkles (one centered Vec3 each, each with its own `born`).
    private static final class Sparkle { Vec3 at; int born; float size; float spin; }
    /**
     * onTick adds and removes entries here, and the render passes only read them, so drawing never
     * changes the list.
     */
    private final List<Sparkle> sparkles = new ArrayList<>();
    /**
     * This flag guards the strike so damage and the burst fire only once. renderCross also needs
     * it set before it draws anything.
     */
    private boolean cut;

    /**
     * Filled once in buildHoops and then only read, so each hoop keeps the same axis and spin rate
     * for the whole effect.
     */
    private final Vec3[] sealAxis = new Vec3[SEAL_HOOPS];
    private final double[] sealSpeed = new double[SEAL_HOOPS];
    private final Vec3[] dazeAxis = new Vec3[DAZE_HOOPS];
    private final double[] dazeSpeed = new double[DAZE_HOOPS];

    // Dimensions derived from the target's box.
    private final double groundY;
    /**
     * Both are clamped to at least 1 so that tiny targets still get readable hoops, shards and
     * rings.
     */
    private final double bodyW, bodyH;
    /**
     * For a 1.8-tall target, 1.8 × 2.6 = 4.68, so the 16-block floor applies. A 10-tall box gives
     * 26.
     */
    private final double sealHeight;
    private final float sealR;
    private final double splitLength;   // along extent the cut spans
    /**
     * This is 45% of the split. With the 10-block minimum split that is 4.5 on each side of the
     * cut point.
     */
    private final double bladeHalfLong; // half blade length along the split
    private final double bladeHeight;
    /**
     * Each is the later of a fixed tick and an offset from the end of the effect. For an 80-tick
     * effect: sparkles at 48, seal close at 54, daze end at 78 and split fade at 68. For a 60-tick
     * effect the floors give 46, 52, 58 and 48.
     */
    private final int sparkleAt, sealCloseAt, dazeEndAt, splitFadeAt;

    /**
     * This is multiplied by 0.85 every tick. After 21 ticks it is about 0.033, and after 22 ticks
     * about 0.028, which is below the 0.03 draw threshold, so the slam visuals last about 21
     * ticks.
     */
    private float hitFlash;             // one-shot cut-impact burst, decays each tick.

    GmaxSmiteFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The box's bottom is the ground level for the blade foot, the fissure and the glyphs.
        groundY = targetBox.minY;
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        sealHeight = Math.max(16.0, bodyH * 2.6);
        sealR = (float) Math.max(4.0, bodyW * 1.2);
        splitLength = Math.max(10.0, bodyW * 3.0);
        bladeHalfLong = splitLength * 0.45;
        bladeHeight = Math.max(30.0, bodyH * 4.0);
        // The timeline offsets below depend on duration, which the superclass constructor has
        // already set.
        sparkleAt = Math.max(SPARKLE_START, duration - 32);
        sealCloseAt = Math.max(SEAL_CLOSE, duration - 26);
        dazeEndAt = Math.max(DAZE_START + 12, duration - 2);
        splitFadeAt = Math.max(CUT_END + 10, duration - SPLIT_FADE);
        // The axes must exist before any render call, and the seal is hung from cutAt, so both are
        // set here before the first tick.
        cutAt = ground();
        setAxes();
        buildHoops();
    }

    /**
     * On a miss the cut point is re-taken from ground() but pinned to the box's bottom height.
     * This keeps the fissure and glyphs level with where the blade lands.
     */
    @Override protected void onMissed() {
        Vec3 g = ground();
        cutAt = new Vec3(g.x, groundY, g.z);
        setAxes();
    }

    private void setAxes() {
        // The direction is flattened to the XZ plane so the split always runs horizontally. When
        // it is nearly vertical (squared length 1e-6 or less) it falls back to +X.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        along = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // This rotates along by 90° about Y. For along (1,0,0), across is (0,0,1), so the two are
        // unit length and perpendicular.
        across = new Vec3(-along.z, 0, along.x);
    }

    private void buildHoops() {
        // The fixed seed makes the daze hoop axes and speeds the same on every cast. The shared
        // rnd used elsewhere plays no part here.
        Random r = new Random(6619L);
        // Main seal: fixed axes (Y, X, Z) with alternating spin direction.
        Vec3[] orient = {new Vec3(0, 1, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1)};
        // This gives seal spin rates of 0.05, -0.08 and 0.11 radians per tick, because renderSeal
        // multiplies them by f.
        for (int i = 0; i < SEAL_HOOPS; i++) { sealAxis[i] = orient[i]; sealSpeed[i] = (0.05 + i * 0.03) * (i % 2 == 0 ? 1 : -1); }
        for (int i = 0; i < DAZE_HOOPS; i++) {
            // The Y component is 0.35 to 0.85 before normalising, so each daze hoop stays tilted
            // up rather than lying on its side.
            dazeAxis[i] = new Vec3(r.nextDouble() - 0.5, 0.35 + r.nextDouble() * 0.5, r.nextDouble() - 0.5).normalize();
            // Speeds fall between 0.10 and 0.19 radians per tick, and their signs alternate so
            // that neighbouring hoops spin against each other.
            dazeSpeed[i] = (0.10 + r.nextDouble() * 0.09) * (i % 2 == 0 ? 1 : -1);
        }
    }

    /**
     * This is computed from cutAt on each call, so the seal follows any re-aim of the cut point.
     */
    private Vec3 sealPoint() { return cutAt.add(0, sealHeight, 0); }

    // =================================================================
    // Envelope curves over time.
    // =================================================================

    private float seal(float f) {                                        // open -> hold -> close, turns off
        // The seal opens over 12 ticks from SEAL_START (0.5 at f = 7) and closes over
        // SEAL_CLOSE_TICKS after sealCloseAt. The result is the product of the two ramps.
        if (f < SEAL_START) return 0f;
        float open = Math.min(1f, (f - SEAL_START) / 12f);
        float close = f < sealCloseAt ? 1f : Math.max(0f, 1f - (f - sealCloseAt) / SEAL_CLOSE_TICKS);
        return open * close;
    }

    private float hoopReveal(int i, float f) {
        // The hoops appear one after another, each over SEAL_LOCK ticks. Hoop 0 appears over ticks
        // 1–5, hoop 1 over 5–9 and hoop 2 over 9–13. At f = 7, hoop 1 is at (7-1-4)/4 = 0.5.
        return Math.min(1f, Math.max(0f, (f - SEAL_START - i * SEAL_LOCK) / SEAL_LOCK));
    }

    private double bladeFoot(float f) {                                  // hover -> drop -> hold -> lift
        if (f < BLADE_START) return groundY + sealHeight;
        // The fall is quadratic, so the blade speeds up as it drops. At f = 20, k = 0.5 and the
        // foot sits at 75% of sealHeight above the ground. It reaches the ground exactly at
        // BLADE_HIT.
        if (f < BLADE_HIT) { float k = (f - BLADE_START) / (float) (BLADE_HIT - BLADE_START); return groundY + sealHeight * (1 - k * k); }
        if (f < LIFT_START) return groundY;
        float k = Math.min(1f, (f - LIFT_START) / (float) LIFT_TICKS);
        // The lift also eases in. At f = 42, k = 0.5 and the foot is a quarter of sealHeight up.
        // From f = 50 it stays at the seal height.
        return groundY + sealHeight * (k * k);
    }

    private float bladePresence(float f) {
        if (f < BLADE_START) return 0f;
        if (f < sparkleAt) return 1f;
        // The blade fades out over SPARKLE_TICKS ticks starting at sparkleAt, so it dims while the
        // sparkles spawn along it.
        return Math.max(0f, 1f - (f - sparkleAt) / SPARKLE_TICKS);
    }

    private float part(float f) {                                        // halves open, then settle
        if (f < CUT_START) return 0f;
        float open = Math.min(1f, (f - CUT_START) / PART_TICKS);
        // The parting is full from tick 30 to 32. After that it sinks 1/30 per tick but never
        // drops below 0.55, so the fissure stays partly open (0.7 at f = 41) until splitOut fades
        // it.
        float settle = f < CUT_END ? 1f : Math.max(0.55f, 1f - (f - CUT_END) / 30f);
        return open * settle;
    }

    /**
     * This fades in over 6 ticks from DAZE_START and fades out over the last 12 ticks before
     * dazeEndAt.
     */
    private float dazeGlow(float f) { if (f < DAZE_START) return 0f; float in = Math.min(1f, (f - DAZE_START) / 6f); float out = f < dazeEndAt - 12 ? 1f : Math.max(0f, (dazeEndAt - f) / 12f); return in * out; }
    /**
     * The fissure stays at full strength until splitFadeAt and then falls linearly to zero over
     * SPLIT_FADE ticks.
     */
    private float splitOut(float f) { return f < splitFadeAt ? 1f : Math.max(0f, 1f - (f - splitFadeAt) / SPLIT_FADE); }

    @Override protected void onTick() {
        // The decay runs before the strike block, so the flash set to 1 on the hit tick starts
        // decaying on the following tick.
        hitFlash *= 0.85f;

        if (age == SEAL_START) {
            // The cut point is re-taken here so the split lands where the target stands once the
            // effect is running, not only where it stood at construction.
            cutAt = ground(); setAxes();                                 // entity confirmed -> cut vector
            // CHANNEL: hold the pose through the whole seal phase, until the slam.
            channelSelf(BLADE_HIT);
            // QUIET — only the crystalline summoning chimes, no explosion/thunder.
            sound(sealPoint(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.2f);
            sound(sealPoint(), SoundEvents.BEACON_ACTIVATE, 0.9f, 1.5f);
            sound(cutAt, SoundEvents.ALLAY_ITEM_GIVEN, 0.7f, 1.6f);  // faint resonance as the seal forms
            traumaNear(0.10f, 32);
        }
        // Hoop assembly step tones.
        if (age > SEAL_START && age <= SEAL_OPEN) {
            // The tones fire at ages 5, 9 and 13, each when a hoop finishes revealing, and each
            // one rises in pitch.
            for (int i = 0; i < SEAL_HOOPS; i++) if (age == SEAL_START + (i + 1) * SEAL_LOCK)
                { sound(sealPoint(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.1f + i * 0.25f); sound(sealPoint(), SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.2f + i * 0.2f); }
        }
        // The bounds match the tone loop above, so the charge motes and hums run over ticks 2 to
        // 16.
        if (age > SEAL_START && age <= SEAL_OPEN) {
            if (age % 4 == 0) sound(cutAt, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.50f, 1.4f);
            for (int s = 0; s < SEAL_HOOPS; s++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 mp = sealPoint().add(Math.cos(ang) * sealR, (rnd.nextDouble() - 0.5) * sealR, Math.sin(ang) * sealR);
                // The velocity is the negated outward direction, so each mote drifts toward the
                // seal's centre.
                mote(mp, mp.subtract(sealPoint()).normalize().scale(-0.12), 10, 0.07f,
                        rnd.nextBoolean() ? MAGENTA : CYAN, WHITE, 0f, 0.95f);
            }
            if (age % 3 == 0) {                                        // charge sparks rising from the cut
                double ang = rnd.nextDouble() * Math.PI * 2;
                mote(cutAt.add(Math.cos(ang) * sealR * 0.9, 0.1, Math.sin(ang) * sealR * 0.9), new Vec3(0, 0.12, 0), 14, 0.055f,
                        CYAN, WHITE, -0.004f, 0.96f);
            }
        }
        // Blade release: charge, launch and swoop.
        if (age == SEAL_OPEN) { sound(sealPoint(), SoundEvents.WARDEN_SONIC_CHARGE, 1.0f, 1.5f); sound(sealPoint(), SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.9f, 0.7f); sound(sealPoint(), SoundEvents.PHANTOM_SWOOP, 0.8f, 1.6f); braceSelf(1.0f); }

        // The bounds stop one tick before BLADE_HIT, so the strike tick uses its own reactions
        // instead.
        if (age > SEAL_OPEN && age < BLADE_HIT) braceSelf(0.8f);         // tense during the descent
        if (age > SEAL_OPEN && age < BLADE_HIT) {                       // blade descent trail + rising whistle
            // At age 20, k = 0.5, which gives the whistle volume 0.7 and pitch 1.4. Both rise as
            // the blade nears the ground.
            float k = (age - BLADE_START) / (float) (BLADE_HIT - BLADE_START);
            Vec3 foot = new Vec3(cutAt.x, bladeFoot(age), cutAt.z);
            sound(foot, SoundEvents.ELYTRA_FLYING, 0.5f + k * 0.4f, 0.9f + k * 1.0f);
            for (int i = 0; i < 4; i++) {
                // Each trail mote sits on a random point along the blade's length and up to 4
                // blocks above its foot, and it falls downward.
                Vec3 fx = foot.add(along.scale((rnd.nextDouble() - 0.5) * bladeHalfLong * 2)).add(0, rnd.nextDouble() * 4, 0);
                mote(fx, new Vec3(0, -0.45, 0).add(jitter(0.06)), 8, 0.07f, rnd.nextBoolean() ? CYAN : ROSE, WHITE, 0f, 0.94f);
            }
        }

        // THE HIT: damage + knockdown + the split flies apart.
        if (age == BLADE_HIT && !cut) {
            // This is set first so the block cannot run twice, and so renderCross can start
            // drawing.
            cut = true;
            hitFlash = 1f;
            strikeTarget(1.6f, React.KNOCKDOWN);
            traumaNear(0.85f, 44);
            sound(cutAt, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.3f);
            sound(cutAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.4f);
            sound(cutAt, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.4f);
            sound(cutAt, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.9f);
            sound(cutAt, SoundEvents.ANVIL_LAND, 0.8f, 1.5f);
            // Shatter burst: colored shards + crystal chips flung outward/apart along the split.
            for (int i = 0; i < 44; i++) {
                // u is in [-1, 1), which spreads the shards over the whole split length.
                double u = (rnd.nextDouble() - 0.5) * 2;
                // Each shard picks one side of the split at random and is thrown mostly across it.
                // The jitter keeps the spray from looking like two flat sheets.
                Vec3 out = across.scale(rnd.nextBoolean() ? 1 : -1).add(jitter(0.5)).normalize();
                mote(cutAt.add(along.scale(u * splitLength * 0.5)).add(0, 0.25, 0),
                        out.scale(0.30 + rnd.nextDouble() * 0.45).add(0, 0.18 + rnd.nextDouble() * 0.30, 0),
                        18 + rnd.nextInt(12), 0.09f, rnd.nextInt(3) == 0 ? WHITE : MAGENTA, CYAN, 0.02f, 0.95f);
            }
            // A low dust bed along the split so the fracture reads as real.
            for (int i = 0; i < 16; i++) {
                // The dust uses the same spread along the split as the shards, but it drifts only
                // slowly outward and up.
                double u = (rnd.nextDouble() - 0.5) * 2;
                puff(cutAt.add(along.scale(u * splitLength * 0.5)).add(0, 0.2, 0),
                        across.scale((rnd.nextBoolean() ? 1 : -1) * 0.07).add(0, 0.07, 0),
                        28 + rnd.nextInt(12), 0.5f, 0.06f, SPLIT_STONE, 0.4f);
            }
        }
        // This is ticks 25 to 31, while the cross flare is running, and it holds the target down
        // each tick.
        if (age > CUT_START && age < CUT_END) {
            pressTarget(0.7f);
            if (age % 3 == 0) sound(cutAt, SoundEvents.STONE_BREAK, 0.6f, 0.35f + rnd.nextFloat() * 0.15f);
        }

        // Lift chime, then the sparkle schedule along the rising blade.
        if (age == LIFT_START) { sound(cutAt, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8f, 1.6f); sound(cutAt, SoundEvents.BEACON_POWER_SELECT, 0.7f, 1.4f); }

        // Two sparkles per tick fill the cap of 14 within 7 ticks. None can expire before
        // sparkleAt + 17, which is after this 14-tick window ends, so each cast makes exactly 14
        // sparkles.
        if (age >= sparkleAt && age < sparkleAt + SPARKLE_TICKS && sparkles.size() < SPARKLES) {
            for (int i = 0; i < 2 && sparkles.size() < SPARKLES; i++) {
                Sparkle s = new Sparkle();
                double h = rnd.nextDouble();
                // Sparkles are placed on the blade as it is right now: anywhere up its height from
                // the lifting foot, within 75% of its half-length along the split, and within 0.6
                // on either side across it.
                s.at = new Vec3(cutAt.x, bladeFoot(age) + h * bladeHeight, cutAt.z)
                        .add(along.scale((rnd.nextDouble() - 0.5) * bladeHalfLong * 1.5))
                        .add(across.scale((rnd.nextDouble() - 0.5) * 1.2));
                s.born = age;
                s.size = (float) (0.5 + rnd.nextDouble() * 0.9);
                s.spin = (float) (rnd.nextDouble() * Math.PI * 2);
                sparkles.add(s);
                sound(s.at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.5f + rnd.nextFloat() * 0.5f);
                mote(s.at, jitter(0.06).add(0, 0.05, 0), 16 + rnd.nextInt(8), 0.06f, CYAN, WHITE, 0.003f, 0.96f);
            }
        }

        if (age == sealCloseAt) { sound(sealPoint(), SoundEvents.BEACON_DEACTIVATE, 0.8f, 1.4f); sound(sealPoint(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 0.9f); }
        // The daze covers DAZE_START up to dazeEndAt, which matches the span where dazeGlow is
        // non-zero.
        if (age >= DAZE_START && age < dazeEndAt) {
            pressTarget(0.2f);                                          // lingering daze
            if (age % 6 == 0) sound(new Vec3(targetCenter.x, targetBox.maxY, targetCenter.z), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, 1.3f + rnd.nextFloat() * 0.3f);
            if (age % 3 == 0) {                                        // motes circling above the head
                double ang = rnd.nextDouble() * Math.PI * 2;
                double rad = bodyW * 0.7;
                // The velocity is tangent to the circle at the spawn angle, so the motes swirl
                // around the head.
                mote(new Vec3(targetCenter.x + Math.cos(ang) * rad, targetBox.maxY + 0.3, targetCenter.z + Math.sin(ang) * rad),
                        new Vec3(-Math.sin(ang), 0.02, Math.cos(ang)).scale(0.08), 14, 0.05f, ROSE, WHITE, 0f, 0.96f);
            }
            // CRACK DUST: thin stone puffs leaking out along the seam while the split plays.
            if (((age % 4) == 1) && part(age) > 0.10f) {
                double u = (rnd.nextDouble() - 0.5) * 2;
                puff(cutAt.add(along.scale(u * splitLength * 0.5)).add(0, 0.15, 0), new Vec3(0, 0.025, 0), 26 + rnd.nextInt(12), 0.35f, 0.03f, SPLIT_STONE, 0.22f);
            }
        }
        // A sparkle is removed once its age passes SPARKLE_LIFE. The draw passes also skip any
        // sparkle whose life fraction is outside 0 to 1.
        sparkles.removeIf(sp -> age - sp.born > SPARKLE_LIFE);
    }

    // =================================================================
    // Render
    // =================================================================

    @Override protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float partial) {
        // Each pass checks its own envelope and returns early, so calling all five every frame is
        // fine. The f they receive is on the same tick scale as age.
        renderSeal(c, cam, left, up, partial);
        renderBlade(c, cam, left, up, partial);
        renderCross(c, cam, left, up, partial);
        renderDaze(c, cam, left, up, partial);
        renderSparkles(c, cam, left, up, partial);
    }

    private void renderSeal(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float f) {
        float fl = seal(f);
        // The 0.02 cutoff here, and the matching ones elsewhere, skip geometry too faint to see.
        if (fl <= 0.02f) return;
        Vec3 p = sealPoint();
        for (int i = 0; i < SEAL_HOOPS; i++) {
            float hr = hoopReveal(i, f) * fl;
            if (hr <= 0.02f) continue;
            // Each inner hoop is 19% smaller than the one before: radius factors 1.0, 0.81 and
            // 0.62 of sealR, all scaled by how far the hoop has been revealed.
            float rad = sealR * (1.0f - i * 0.19f) * hr;
            facetRing(c, cam, p, sealAxis[i], f * sealSpeed[i], rad, rad + sealR * 0.10f,
                    i == 1 ? CYAN : MAGENTA, WHITE, 0.75f * hr * fade, 0.35f * hr * fade);
        }
        MoveFxDraw.camRing(c, cam, left, up, p, sealR * 1.25f * fl, 0.10f, ROSE, 0.35f * fl * fade, 30);
        // Two ground glyphs sit under the seal at slightly different heights and turn in opposite
        // directions (0.04 and -0.07 radians per tick). The floors stop them from collapsing to
        // zero size.
        FxGeometry.glyph(c, cam, cutAt.x, groundY + 0.06, cutAt.z, Math.max(0.25f, sealR * 0.95f * fl), 8, 0.35f, f * 0.04, MAGENTA, 0.6f * fl * fade, true);
        FxGeometry.glyph(c, cam, cutAt.x, groundY + 0.08, cutAt.z, Math.max(0.12f, sealR * 0.68f * fl), 8, 0.16f, -f * 0.07, CYAN, 0.5f * fl * fade, false);
    }

    private void renderBlade(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float f) {
        float pres = bladePresence(f) * fade;
        // The blade is not drawn while dying is set, but the slam shards below still use their own
        // test.
        if (pres > 0.02f && !dying) {
            double foot = bladeFoot(f);

            // A wider, faint halo pass is drawn first, then a bright core inside it.
            bladeBody(c, cam, foot, (float) bladeHalfLong * 1.06f, 0.448f, MAGENTA, ROSE, 0.22f * pres);
            bladeBody(c, cam, foot, (float) bladeHalfLong, 0.14f, WHITE, MAGENTA, 0.85f * pres);

            // There is one spine for each end of the blade (r1) and each face (s), four in all.
            // Each starts 1.6 above the foot, which is the shoulder height used in bladeBody.
            for (int r1 = -1; r1 <= 1; r1 += 2) for (int s = -1; s <= 1; s += 2) {        // rune spines
                Vec3 lo = new Vec3(cutAt.x, foot + 1.6, cutAt.z).add(along.scale(bladeHalfLong * r1)).add(across.scale(0.14 * s));
                Vec3 hi = lo.add(0, bladeHeight - 1.6, 0);
                FxGeometry.segment(c, cam, left, up, lo, hi, 0.16f, CYAN, 0.9f * pres);
                FxGeometry.segment(c, cam, left, up, lo, hi, 0.42f, CYAN, 0.25f * pres);
            }
            double edgeHalf = bladeHalfLong * 0.75;                      // one clean white blade edge
            Vec3 ea = new Vec3(cutAt.x, foot, cutAt.z).add(along.scale(edgeHalf));
            Vec3 eb = new Vec3(cutAt.x, foot, cutAt.z).subtract(along.scale(edgeHalf));
            FxGeometry.segment(c, cam, left, up, ea, eb, 0.22f, WHITE, 0.95f * pres);
        }

        // This is tied to hitFlash rather than to age, so the shards fade out with the flash's
        // decay curve.
        if (hitFlash > 0.03f) {                                          // the slam: shards jutting from the ground
            Vec3 foot = new Vec3(cutAt.x, groundY + 0.6, cutAt.z);
            float spent = 1f - hitFlash;
            int shards = 8;
            for (int i = 0; i < shards; i++) {
                // Eight shards spread evenly from u = -1 to u = 1 (i = 0 gives -1, i = 7 gives 1),
                // and they lean to alternate sides of the split.
                double u = -1 + 2 * i / (double) (shards - 1);           // fan along the split
                Vec3 base = foot.add(along.scale(u * bladeHalfLong * 0.9));
                Vec3 dirA = across.scale(i % 2 == 0 ? 1 : -1).add(0, 0.7, 0).normalize();
                // spent grows as the flash decays, so each shard lengthens from 0.45 × bodyW
                // toward 1.2 × bodyW while it fades.
                Vec3 tip = base.add(dirA.scale(bodyW * (0.45 + spent * 0.75)));
                FxGeometry.shard(c, cam, base, tip, (float) (bodyW * 0.10), CYAN, WHITE, 0.85f * hitFlash * fade);
                FxGeometry.segment(c, cam, left, up, base, tip, (float) (bodyW * 0.045), WHITE, 0.55f * hitFlash * fade);
            }
            FxGeometry.starBurst(c, cam, left, up, foot.x, foot.y, foot.z, 0.28f, GLINT_R * 0.3f, 4, CYAN, WHITE, GLINT_A * hitFlash * fade, f * 0.3f);
            MoveFxDraw.camRing(c, cam, left, up, foot, (float) (bodyW * 0.8 + spent * 16.0), 0.35f, MAGENTA, 0.65f * hitFlash * fade, 34);
        }
    }

    private void renderCross(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float f) {
        if (!cut) return;
        // k runs from 0 at CUT_START to 1 at CUT_START + CROSS_TICKS. At f = 28, k = 0.5: the arms
        // are 13 long and at half opacity.
        float k = (f - CUT_START) / (float) CROSS_TICKS;
        if (k <= 0f || k >= 1f) return;
        float a = (1f - k) * fade;
        double len = CROSS_REACH * k;
        double lifted = 0.85 * part(f);                                  // split-aligned arms ride the parting lip
        for (int s = 0; s < 4; s++) {
            // Arms 0 and 1 point each way along the split, and arms 2 and 3 point each way across
            // it. Each arm's width runs along the other axis.
            boolean onSplit = s < 2;
            Vec3 dir = (onSplit ? along : across).scale(s % 2 == 0 ? 1 : -1);
            Vec3 wid = onSplit ? across : along;
            // The arms along the split narrow from 1.10 to 0.40. The arms across it narrow only to
            // 0.495.
            double wreach = onSplit ? 1.10 - 0.70 * k : 1.10 * (1 - k * 0.55);
            // The arms along the split are lifted by the same 0.85 × part amount as the fissure
            // lips in renderDark, so they sit on the raised lip. The arms across it lie flat on
            // the ground.
            double y = onSplit ? groundY + 0.95 + lifted : groundY + 0.07;
            Vec3 ori = new Vec3(cutAt.x, y, cutAt.z);
            Vec3 a0 = ori.add(wid.scale(-wreach)), a1 = ori.add(wid.scale(wreach));
            Vec3 b1 = a1.add(dir.scale(len)), b0 = a0.add(dir.scale(len));
            // bright at the centre, fading out along the arm.
            FxGeometry.quadShaded(c, cam, a0.x, a0.y, a0.z, WHITE, 0.80f * a,
                                          a1.x, a1.y, a1.z, WHITE, 0.80f * a,
                                          b1.x, b1.y, b1.z, MAGENTA, 0f,
                                          b0.x, b0.y, b0.z, MAGENTA, 0f);
            FxGeometry.segment(c, cam, left, up, ori, ori.add(dir.scale(len)), 0.30f, CYAN, 0.7f * a);
        }
        // The ground ring grows with k, out to bodyW × 0.6 + 20.8 at full reach.
        FxGeometry.ring(c, cam, cutAt.x, groundY + 0.05, cutAt.z, (float) (bodyW * 0.6 + k * CROSS_REACH * 0.8), 0.8f, ROSE, 0.55f * a, 44);
    }

    private void renderDaze(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float f) {
        float d = dazeGlow(f) * fade;
        if (d <= 0.02f) return;
        // The hoops circle a point above the box's top, raised by 18% of the body height.
        Vec3 head = new Vec3(targetCenter.x, targetBox.maxY + bodyH * 0.18, targetCenter.z);
        for (int i = 0; i < DAZE_HOOPS; i++) {
            // The axis sways with time, and the offset of i gives each hoop a different sway.
            Vec3 sw = wobbleAxis(dazeAxis[i], f * 0.05 + i);
            // Radii step up from 0.55 × bodyW by 0.18 × bodyW per hoop, so the daze hoops nest
            // around the head.
            float rad = (float) (bodyW * (0.55 + i * 0.18));
            facetRing(c, cam, head, sw, f * dazeSpeed[i], rad, rad + (float) (bodyW * 0.07), i == 1 ? CYAN : ROSE, WHITE, 0.80f * d, 0.35f * d);
        }
        MoveFxDraw.camRing(c, cam, left, up, head, (float) (bodyW * 0.32), 0.07f, MAGENTA, 0.4f * d, 20);
    }

    /** Sparkle outlines: a turning square border plus a small star burst, both rising over the sparkle's life. */
    private void renderSparkles(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float f) {
        for (Sparkle sp : sparkles) {
            float life = (f - sp.born) / SPARKLE_LIFE;
            if (life < 0 || life > 1) continue;
            // This is 0 at birth and at the end of life and peaks at half life, so the outline and
            // glint fade in and then out.
            float e = (float) Math.sin(life * Math.PI);                   // quick twinkle
            Vec3[] q = chipCorners(sp, f);
            float edge = 0.85f * e * fade;
            for (int i = 0; i < 4; i++)                                   // bright border around the square
                FxGeometry.segment(c, cam, left, up, q[i], q[(i + 1) % 4], sp.size * 0.09f, CYAN, edge);
            // The glint rises 3 blocks over the sparkle's life, which matches the rise used by
            // chipCorners, so the glint stays on its square.
            Vec3 s = sp.at.add(0, life * 3.0, 0);
            FxGeometry.starBurst(c, cam, left, up, s.x, s.y, s.z, 0.28f, GLINT_R * 0.3f, 4, CYAN, WHITE, GLINT_A * e * fade, sp.spin + f * 0.2f);
        }
    }

    /** The sparkle square's four corner positions (risen with age and turning). */
    private Vec3[] chipCorners(Sparkle s, float f) {
        // The square's centre rises 3 blocks over the life, by the same rule as the glint in
        // renderSparkles.
        Vec3 c = s.at.add(0, ((f - s.born) / SPARKLE_LIFE) * 3.0, 0);
        double r = s.spin + f * 0.22;
        // u lies in the horizontal along/across plane and turns with r. Its length is size × 0.55
        // because along and across are unit vectors.
        Vec3 u = along.scale(Math.cos(r)).add(across.scale(Math.sin(r))).scale(s.size * 0.55);
        // The horizontal part of v is at right angles to u, and the vertical tilt does not change
        // that dot product. After normalising, v has the same length as u, so the corners always
        // form a true square with side 1.1 × size.
        Vec3 v = across.scale(Math.cos(r) * 0.45).subtract(along.scale(Math.sin(r) * 0.45))
                       .add(0, Math.sin(r * 0.7) * 0.9, 0).normalize().scale(s.size * 0.55);
        // The corners are listed in order around the edge, which the border loop and quadFace both
        // rely on.
        return new Vec3[] { c.subtract(u).subtract(v), c.add(u).subtract(v), c.add(u).add(v), c.subtract(u).add(v) };
    }

    /** One filled square per sparkle, drawn in the dark pass. */
    private void renderChipFaces(VertexConsumer c, Vec3 cam, float f) {
        // This uses the same life window and corners as renderSparkles, so the filled face sits
        // exactly inside its outline.
        for (Sparkle sp : sparkles) {
            float life = (f - sp.born) / SPARKLE_LIFE;
            if (life < 0 || life > 1) continue;
            float e = (float) Math.sin(life * Math.PI);
            Vec3[] q = chipCorners(sp, f);
            FxGeometry.quadFace(c, cam, q[0].x, q[0].y, q[0].z, q[1].x, q[1].y, q[1].z,
                    q[2].x, q[2].y, q[2].z, q[3].x, q[3].y, q[3].z, MAGENTA, 0.8f * e * fade);
        }
    }

    // =================================================================
    // Dark pass: sparkle faces + the FISSURE
    // =================================================================

    @Override protected void renderDark(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float f) {
        // Sparkle faces are drawn before the early returns, so they still appear after the fissure
        // has faded.
        renderChipFaces(c, cam, f);
        float pt = part(f);
        if (pt <= 0.02f) return;
        float out = splitOut(f);
        if (out <= 0.02f) return;
        float alpha = 0.95f * out * fade;
        // The half-width is 0.45 when fully parted and about 0.33 at the 0.55 floor.
        double width = (0.35 + 0.55 * pt) * 0.5;                        // half-width of the opening
        double lift = 0.85 * pt;                                        // lips rise with the parting
        double belt = 1.4;                                              // outer lip width
        for (int side = -1; side <= 1; side += 2) {                      // -across / +across lip
            for (int i = 0; i < SPLIT_SEGMENTS; i++) {
                // Each lip is cut into 12 segments from u = -1 to 1, each 1/6 of the half-span
                // long.
                double u0 = -1 + 2 * i / (double) SPLIT_SEGMENTS, u1 = -1 + 2 * (i + 1) / (double) SPLIT_SEGMENTS;
                // The taper is 1 at the centre and 0.3 at the ends, which narrows and lowers the
                // lips toward both tips of the split.
                double t0 = 1 - Math.abs(u0) * 0.7, t1 = 1 - Math.abs(u1) * 0.7;
                Vec3 fa0 = cutAt.add(along.scale(u0 * splitLength * 0.5)), fa1 = cutAt.add(along.scale(u1 * splitLength * 0.5));
                // Raised inner lip edge, sloping down to the outer edge at ground level; both taper toward the ends.
                Vec3 lipT0 = fa0.add(across.scale(side * width * t0)).add(0, 0.04 + lift * t0, 0);
                Vec3 lipT1 = fa1.add(across.scale(side * width * t1)).add(0, 0.04 + lift * t1, 0);
                Vec3 beltT0 = fa0.add(across.scale(side * (width + belt) * t0)).add(0, 0.04, 0);
                Vec3 beltT1 = fa1.add(across.scale(side * (width + belt) * t1)).add(0, 0.04, 0);
                // This is the sloping lip surface, going from the raised inner edge (stone tone)
                // down to the outer edge at ground level (dark tone).
                FxGeometry.quadShaded(c, cam, lipT0.x, lipT0.y, lipT0.z, SPLIT_STONE, alpha,
                                              lipT1.x, lipT1.y, lipT1.z, SPLIT_STONE, alpha,
                                              beltT1.x, beltT1.y, beltT1.z, SPLIT_DARK, alpha,
                                              beltT0.x, beltT0.y, beltT0.z, SPLIT_DARK, alpha);
                // This is the inner wall, going from the split's centre line up to the raised
                // inner lip edge, and it fills the gap between the two lips.
                FxGeometry.quadFace(c, cam, fa0.x, fa0.y + 0.03, fa0.z, fa1.x, fa1.y + 0.03, fa1.z,
                        lipT1.x, lipT1.y, lipT1.z, lipT0.x, lipT0.y, lipT0.z, SPLIT_DARK, alpha);
            }
        }
        Vec3 geoA = cutAt.add(along.scale(-splitLength * 0.5)).add(0, 0.03, 0);
        Vec3 geoB = cutAt.add(along.scale(splitLength * 0.5)).add(0, 0.03, 0);
        // A dark centre line runs the full split, EDGE_TAPER times the half-width wide, so the
        // seam shows even where the tapered lips are thin.
        FxGeometry.segment(c, cam, left, up, geoA, geoB, (float) (width * EDGE_TAPER), SPLIT_DARK, alpha);
    }

    // =================================================================
    // helpers
    // =================================================================

    private static Vec3 wobbleAxis(Vec3 base, double phase) {
        // The sway moves only X and Z, each by up to 0.35, before normalising. A zero result falls
        // back to straight up.
        Vec3 a = new Vec3(base.x + Math.sin(phase) * 0.35, base.y, base.z + Math.cos(phase * 1.3) * 0.35);
        return a.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : a.normalize();
    }

    /** Faceted ring shaded from an inner color/alpha to an outer color/alpha. */
    private static void facetRing(VertexConsumer c, Vec3 cam, Vec3 center, Vec3 axis, double rotation, float rIn, float rOut, int colorInner, int colorOuter, float alphaIn, float alphaOut) {
        // A degenerate axis falls back to +Y so the ring is never built from a zero normal.
        Vec3 n = axis.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference vector is switched to +X when the normal is close to vertical, so the
        // cross product below never comes out near zero.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // u and v are unit vectors at right angles to each other and to the normal, so the ring is
        // circular in its own plane.
        Vec3 u = n.cross(ref).normalize(), v = n.cross(u).normalize();
        for (int s = 0; s < HOOP_SIDES; s++) {
            // Each of the HOOP_SIDES segments spans 2π/8 radians, and the whole ring is offset by
            // rotation so it can spin.
            double a0 = rotation + (Math.PI * 2 / HOOP_SIDES) * s, a1 = rotation + (Math.PI * 2 / HOOP_SIDES) * (s + 1);
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            Vec3 ia = center.add(d0.scale(rIn)), ib = center.add(d1.scale(rIn));
            Vec3 oa = center.add(d0.scale(rOut)), ob = center.add(d1.scale(rOut));
            // Each quad joins the inner and outer radius at two angles, so the colour and alpha
            // blend across the band's width.
            FxGeometry.quadShaded(c, cam, ia.x, ia.y, ia.z, colorInner, alphaIn, oa.x, oa.y, oa.z, colorOuter, alphaOut,
                                          ob.x, ob.y, ob.z, colorOuter, alphaOut, ib.x, ib.y, ib.z, colorInner, alphaIn);
        }
    }

    /** Blade body: two broad faces and two narrow flats shaded from edgeColor at the shoulder to bodyColor at the
     *  crown, plus a pointed edge below the shoulder. */
    private void bladeBody(VertexConsumer c, Vec3 cam, double foot, float hl, float ht, int edgeColor, int bodyColor, float edgeAlpha) {
        // The blade is built up from its tip at the foot height: the shoulder is 1.6 above it and
        // the pommel is bladeHeight above it.
        Vec3 tip = new Vec3(cutAt.x, foot, cutAt.z);
        Vec3 shoulder = tip.add(0, 1.6, 0), pommel = tip.add(0, bladeHeight, 0);
        Vec3 ad = along.scale(hl), td = across.scale(ht);
        for (int f = -1; f <= 1; f += 2) {                              // two broad faces (across = ±ht)
            Vec3 t = td.scale(f);
            Vec3 s0 = shoulder.add(ad).add(t), s1 = shoulder.subtract(ad).add(t);
            Vec3 p0 = pommel.add(ad).add(t), p1 = pommel.subtract(ad).add(t);
            // The pommel corners get 45% of the shoulder alpha, so each face fades toward the top.
            FxGeometry.quadShaded(c, cam, s0.x, s0.y, s0.z, edgeColor, edgeAlpha, s1.x, s1.y, s1.z, edgeColor, edgeAlpha,
                                          p1.x, p1.y, p1.z, bodyColor, edgeAlpha * 0.45f, p0.x, p0.y, p0.z, bodyColor, edgeAlpha * 0.45f);
        }
        for (int s = -1; s <= 1; s += 2) {                              // two thin FLATS (along = ±hl)
            Vec3 f = ad.scale(s);
            Vec3 s0 = shoulder.add(f).add(td), s1 = shoulder.add(f).subtract(td);
            Vec3 p0 = pommel.add(f).add(td), p1 = pommel.add(f).subtract(td);
            FxGeometry.quadShaded(c, cam, s0.x, s0.y, s0.z, edgeColor, edgeAlpha, s1.x, s1.y, s1.z, edgeColor, edgeAlpha,
                                          p1.x, p1.y, p1.z, bodyColor, edgeAlpha * 0.45f, p0.x, p0.y, p0.z, bodyColor, edgeAlpha * 0.45f);
        }
        // The point ends at 75% of the half-length on each side, so the edge quads narrow from the
        // full shoulder down to a shorter bottom edge.
        Vec3 pt = ad.scale(0.75), a1 = tip.add(pt), a2 = tip.subtract(pt);
        for (int e = -1; e <= 1; e += 2) {                              // edge pair, joined at the point
            Vec3 t = td.scale(e);
            Vec3 s0 = shoulder.add(ad).add(t), s1 = shoulder.subtract(ad).add(t);
            // The edge quads reach down to the tip-level corners in white at full alpha, which
            // makes the cutting edge the brightest part of the blade.
            FxGeometry.quadShaded(c, cam, s0.x, s0.y, s0.z, edgeColor, edgeAlpha, s1.x, s1.y, s1.z, edgeColor, edgeAlpha,
                                          a2.x, a2.y, a2.z, WHITE, edgeAlpha, a1.x, a1.y, a1.z, WHITE, edgeAlpha);
        }
    }
}
