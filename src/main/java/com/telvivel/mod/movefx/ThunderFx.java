/*
 * Draws a lightning attack in two phases keyed to age. While age is at most GATHER_TICKS, onTick
 * spawns cloud puffs, ground streamers and up to four chips, and sometimes records a flash. On the
 * first tick after that it sets struck and fires the main strike. Later ticks fire aftershocks at
 * fixed offsets and decay groundGlow. The two render methods only read the shared fields
 * flashSeed, flashTick, flashPower, groundGlow, struck and chips, so what is drawn always follows
 * the last tick's state.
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

/**
 * THUNDER — a storm gathers above the target. The charge phase builds dark slate
 * thunderheads high over the target, flickering with in-cloud flashes and drawing
 * charge streamers up off the ground. Then the storm collapses into one lightning
 * bolt driven through the target — a forking trunk with a glowing ground halo —
 * followed by a cascade of aftershock re-strikes.
 */
final class ThunderFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFDCF2FF;   // pale blue-white
    private static final int ARC = 0xFF8FD4FF;    // electric blue
    private static final int DEEP = 0xFF3A7BE0;   // deep blue
    private static final int VIOLET = 0xFFB69BFF; // storm violet
    private static final int STORM = 0xFF1C2029;  // cloud slate
    private static final int SCORCH = 0xFF241F1A; // blackened scorch

    private static final double CLOUD_HEIGHT = 40;   // thunderhead high above the target
    private static final int GATHER_TICKS = 26;      // charge phase length; the strike follows
    /**
     * Offsets are counted from since = age - GATHER_TICKS. If age climbs by one each tick, the
     * strike lands at since 1 (age 27) and the re-strikes land at ages 40, 50 and 59.
     */
    private static final int[] AFTERSHOCKS = {14, 24, 33}; // ticks after the charge phase
    /**
     * Chips older than this many ticks are skipped by renderDark but never removed from the list.
     */
    private static final float CHIP_LIFE = 26.0F;
    private static final int EARTH_ROOTS = 7;

    private final List<Chip> chips = new ArrayList<>();
    /**
     * Every bolt, fork stub and root seed is derived from this value. Redrawing with the same seed
     * repeats the same shapes each frame, and a new value is picked for each flash, strike or
     * aftershock.
     */
    private long flashSeed;  // storm web + strike spine geometry (stable across a flash)
    /**
     * -1 means no flash has happened yet, and each render gate checks that it is at least zero
     * before comparing ages.
     */
    private int flashTick = -1;
    private float flashPower;
    /**
     * Stays 0 during the charge phase, jumps to 1 at the strike and is multiplied by 0.94 on each
     * later tick. Starting from 1, it drops below the 0.03 render cutoff after about 57 decays
     * unless an aftershock raises it again.
     */
    private float groundGlow;
    /**
     * Ensures the strike block runs exactly once. It also gates the spine drawing in renderCore,
     * so charge-phase flashes never draw a trunk.
     */
    private boolean struck;

    ThunderFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /**
     * The cloud sits straight above the target centre at CLOUD_HEIGHT times scale, for example 20
     * blocks up when scale is 0.5.
     */
    private Vec3 cloud() {
        return targetCenter.add(0, CLOUD_HEIGHT * scale, 0);
    }

    @Override
    protected void onTick() {
        if (age == 1) channelSelf(24f);

        if (age <= GATHER_TICKS) {
            // p ramps linearly to 1 over the charge phase, for example 0.5 at age 13. It scales
            // cloud alpha, flash odds, flash strength and shake.
            float p = age / (float) GATHER_TICKS;
            if (age == 1) sound(targetCenter, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.55f, 0.35f);
            Vec3 c = cloud();
            // thunderhead body: dark slate cloudmasses over the target
            for (int i = 0; i < 3; i++) {
                Vec3 at = c.add(jitter(6 * scale)).add(0, rnd.nextDouble() * 3, 0);
                puff(at, jitter(0.03), 30 + rnd.nextInt(16), 2.4f + rnd.nextFloat() * 1.6f, 0.10f,
                        STORM, 0.30f * p);
            }
            // sheet lightning web + in-cloud flashes
            if (rnd.nextFloat() < 0.10f + p * 0.35f) {
                // The flash chance grows from about 11% at age 1 to 45% on the last charge tick.
                // Storing the seed and tick lets renderCore draw the web on that tick and the next
                // one.
                flashSeed = rnd.nextLong();
                flashTick = age;
                flashPower = 0.25f + p * 0.35f;
                sound(targetCenter, SoundEvents.FIREWORK_ROCKET_BLAST, 0.30f * p, 0.5f);
            }
            // charge streamers rising off the ground
            if (age % 3 == 0) {
                Vec3 g = ground().add(jitter(2.5 * scale));
                mote(g, new Vec3(0, 0.10 + rnd.nextDouble() * 0.08, 0).add(jitter(0.04)),
                        14, 0.05f * scale, ARC, VIOLET, -0.004f, 0.97f);
            }
            // earth chips ripping up off the ground into the storm
            if (age % 6 == 0 && chips.size() < 4) {
                // Chips spawn on ages 6, 12, 18 and 24, so the size check caps the list at four
                // and it is never cleared.
                Chip ch = new Chip();
                ch.at = ground().add(jitter(2.2 * scale));
                ch.rise = 0.10 + rnd.nextDouble() * 0.08;
                ch.yaw = rnd.nextDouble() * Math.PI * 2;
                ch.seed = rnd.nextLong();
                // renderDark measures each chip's age against the partial render time t using this
                // tick.
                ch.born = age;
                chips.add(ch);
            }
            traumaNear(0.03f * p, 34);
            // Returning here keeps the strike and aftershock code from running until the charge
            // phase ends.
            return;
        }

        // ---- SLAM: the storm collapses into one lightning bolt through the target ----
        if (!struck) {
            struck = true;
            // The fresh seed, full power and current tick make renderCore draw a new full-width
            // spine for this tick and the two after it.
            flashSeed = rnd.nextLong();
            flashTick = age;
            flashPower = 1f;
            groundGlow = 1f;
            sound(targetCenter, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 0.55f);
            sound(targetCenter, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.75f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.5f);
            traumaNear(0.75f, 40);
            strikeTarget(1.5f, React.KNOCKDOWN);
            burst(30, 0.42);
            for (int i = 0; i < 10; i++) {
                puff(ground().add(jitter(1.6 * scale)), new Vec3(0, 0.08, 0).add(jitter(0.03)),
                        34 + rnd.nextInt(16), 0.5f, 0.06f, SCORCH, 0.34f);
            }
            // Returning skips the decay below, so groundGlow is still exactly 1 through the strike
            // tick.
            return;
        }

        // ---- post-strike: electric aftershock cascade ----
        int since = age - GATHER_TICKS;
        // aftershock re-strikes at fixed ticks after the charge phase
        for (int t : AFTERSHOCKS) {
            // Each offset can match only once because since rises by one per tick. Using max keeps
            // a brighter glow that is still decaying instead of lowering it to 0.8.
            if (since == t) {
                flashSeed = rnd.nextLong();
                flashTick = age;
                // Because struck is already true, this reduced power redraws the whole spine 25%
                // thinner with new geometry.
                flashPower = 0.75f;
                groundGlow = Math.max(groundGlow, 0.8f);
                sound(targetCenter, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 0.9f + rnd.nextFloat() * 0.4f);
                sound(targetCenter, SoundEvents.FIREWORK_ROCKET_BLAST, 0.6f, 0.9f);
                traumaNear(0.30f, 30);
                strikeTarget(0.5f, React.CONVULSE);
                burst(14, 0.30);
            }
        }
        if (age % 2 == 0) {
            mote(onTargetBody(), jitter(0.06), 8, 0.07f * scale, ARC, VIOLET, 0, 0.92f);
        }
        if (age % 4 == 0) {
            puff(ground().add(jitter(1.2 * scale)), new Vec3(0, 0.06, 0), 28 + rnd.nextInt(14),
                    0.42f, 0.05f, SCORCH, 0.26f);
        }
        // The decay runs after any aftershock on the same tick, so a re-strike shows at 0.8 × 0.94
        // = 0.752 before render.
        groundGlow *= 0.94f;
    }

    private void burst(int count, double power) {
        for (int i = 0; i < count; i++) {
            // The direction is a horizontal aim-relative heading plus jitter, normalized. Speed is
            // then between power and twice power, with an extra upward push of 0.12 to 0.32.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.7)).normalize();
            mote(ground().add(0, 0.2, 0),
                    out.scale(power + rnd.nextDouble() * power).add(0, 0.12 + rnd.nextDouble() * 0.2, 0),
                    16 + rnd.nextInt(14), 0.09f * scale, rnd.nextBoolean() ? WHITE : ARC, DEEP, 0.02f, 0.95f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 cloud = cloud();
        Vec3 hit = ground();

        // ---- gather: storm web across the cloud field ----
        if (age <= GATHER_TICKS && !dying && flashTick >= 0 && age - flashTick <= 1) {
            // The web and in-cloud glow show only on a flash's own tick and the next one, and only
            // while the charge phase runs and the effect is not dying.
            for (int i = 0; i < 2; i++) {
                Vec3 a = cloud.add(jitter(5 * scale));
                Vec3 b = cloud.add(jitter(5 * scale));
                FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, flashSeed + i, 0.16f * scale,
                        ARC, 0.45f * flashPower * fade, 6);
            }
            FxGeometry.sphereBand(buffer, cam, cloud, new Vec3(0, 1, 0), 6f * scale * flashPower,
                    -1.2f, 0.4f, 2, 12, DEEP, PALE, 0.10f * flashPower * fade, 0.18f * flashPower * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, cloud.x, cloud.y, cloud.z, 5.5f * scale * flashPower,
                    PALE, ARC, 0.22f * flashPower * fade, 12);
        }

        // ---- the strike: forking lightning spine trunk cloud -> impact ----
        if (flashTick >= 0 && age - flashTick <= 2 && struck && !dying) {
            // p is 1 for the main strike and 0.75 for aftershocks, and it scales every trunk width
            // so re-strikes look thinner.
            float p = flashPower;
            // glowing plasma trunk (wide blue -> thin pale core) + forks
            FxGeometry.cylinder(buffer, cam, cloud, hit, 1.9f * scale * p, 0.55f * scale * p, 10, DEEP, ARC, 0.08f * fade, 0.18f * fade);
            FxGeometry.cylinder(buffer, cam, cloud, hit, 0.8f * scale * p, 0.22f * scale * p, 8, ARC, PALE, 0.14f * fade, 0.30f * fade);
            for (int i = 0; i < 4; i++) {
                // Each of the four forks uses one seed for all four of its layers. The dark wide,
                // blue, pale and white core strokes therefore stack along the same path as one
                // glowing bolt.
                long seed = flashSeed + i * 1301L;
                FxGeometry.bolt(buffer, cam, camLeft, camUp, cloud, hit, seed, 0.85f * scale * p, DEEP, 0.16f * fade, 10);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, cloud, hit, seed, 0.44f * scale * p, ARC, 0.40f * fade, 10);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, cloud, hit, seed, 0.20f * scale * p, PALE, 0.70f * fade, 14);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, cloud, hit, seed, 0.08f * scale * p, WHITE, 1.0f * fade, 14);
            }
            // ragged fork stubs off the trunk
            Random fr = new Random(flashSeed + 700L);
            // Seeding from flashSeed keeps the stubs identical across the frames of one strike. f
            // places each stub between 30% and 80% of the way from cloud to impact, and each stub
            // angles 3.5 times scale outward and 2.5 times scale downward.
            for (int i = 0; i < 3; i++) {
                float f = 0.30f + fr.nextFloat() * 0.5f;
                Vec3 from = cloud.add(hit.subtract(cloud).scale(f));
                Vec3 to = from.add(aroundAim(fr.nextDouble() * Math.PI * 2).scale(3.5 * scale))
                        .add(0, -2.5 * scale, 0);
                FxGeometry.cylinder(buffer, cam, from, to, 0.26f * scale, 0.02f * scale, 6, DEEP, ARC, 0.10f * p * fade, 0.22f * p * fade);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, flashSeed + 700L + i, 0.12f * scale, ARC, 0.45f * p * fade, 7);
            }
        }

        // ---- post-strike glow at the impact point ----
        if (groundGlow > 0.03f) {
            // The pillar height and width shrink with groundGlow while the disc and ring widen. At
            // glow 1 the disc radius is 1.8 times scale, at 0.5 it is 3.0 times scale, and the
            // ring goes from 1.5 to 6.5 times scale.
            FxGeometry.cylinder(buffer, cam, hit.add(0, 0.05, 0), hit.add(0, 4.5 * scale * groundGlow, 0),
                    1.5f * scale * groundGlow, 0.35f * scale * groundGlow, 12, WHITE, ARC, 0.42f * groundGlow * fade, 0f);
            FxGeometry.disc(buffer, cam, hit.add(0, 0.06, 0), new Vec3(0, 1, 0),
                    (1.8f + 2.4f * (1 - groundGlow)) * scale, 16, WHITE, ARC, 0.35f * groundGlow * fade, 0f);
            FxGeometry.puff(buffer, cam, camLeft, camUp, hit.x, hit.y + 0.6, hit.z,
                    2.6f * scale * groundGlow, WHITE, ARC, 0.55f * groundGlow * fade, 14);
            FxGeometry.ring(buffer, cam, hit.x, hit.y + 0.05, hit.z,
                    (1.5f + 5.0f * (1 - groundGlow)) * scale, 0.6f * scale, ARC, 0.5f * groundGlow * fade, 30);
            // blue electric roots threading outward from the strike point
            earthRoots(buffer, cam, camLeft, camUp, hit);
            // The glint size follows scale and glow but is capped at 0.30.
            float glint = Math.min(0.30f, 0.26f * scale * groundGlow);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, hit.x, hit.y + 0.8, hit.z,
                    glint, glint * 0.25f, 7, PALE, WHITE, 0.26f * groundGlow * fade, t * 0.25f);
        }
    }

    // Electric roots raking out along the ground from the strike point, spreading as the glow fades.
    private void earthRoots(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 hit) {
        // A fixed seed makes the roots stable between frames. run rises as the glow fades, so the
        // reach multiplier grows from 0.35 to 1.35, for example a base of 4 at scale 1 reaches 1.4
        // at full glow.
        Random er = new Random(flashSeed + 4400L);
        float run = 1f - groundGlow;
        float a = groundGlow * fade;
        Vec3 from = hit.add(0, 0.12, 0);
        for (int i = 0; i < EARTH_ROOTS; i++) {
            // The seven roots start evenly spaced by 2π/7, and each is nudged by up to 0.6 radians
            // so the pattern is not perfectly regular.
            double ang = (Math.PI * 2 / EARTH_ROOTS) * i + er.nextDouble() * 0.6;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            double reach = (2.4 + er.nextDouble() * 3.6) * scale * (0.35f + run);
            // Each root arcs up to a knee 45% of the way out and 0.9 to 1.7 times scale high, then
            // drops back to just above the ground at full reach.
            Vec3 knee = hit.add(out.scale(reach * 0.45)).add(0, (0.9 + er.nextDouble() * 0.8) * scale, 0);
            Vec3 end = hit.add(out.scale(reach)).add(0, 0.06, 0);
            long seed = flashSeed + 4400L + i * 271L;
            FxGeometry.cylinder(buffer, cam, from, knee, 0.26f * scale, 0.14f * scale, 6, DEEP, ARC, 0.12f * a, 0.20f * a);
            FxGeometry.cylinder(buffer, cam, knee, end, 0.14f * scale, 0.03f * scale, 6, ARC, PALE, 0.20f * a, 0.10f * a);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, knee, seed, 0.11f * scale, ARC, 0.70f * a, 4);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, knee, end, seed + 11L, 0.08f * scale, PALE, 0.80f * a, 5);
            // This is the horizontal perpendicular to out, flipped to a random side, so each
            // branch veers left or right from the root's far half.
            Vec3 side = new Vec3(-out.z, 0, out.x).scale(reach * 0.34 * (er.nextBoolean() ? 1 : -1));
            Vec3 branch = knee.add(out.scale(reach * 0.30)).add(side);
            // The branch end is pinned to ground height so the white tendril lands on the ground
            // like the root itself.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, knee, new Vec3(branch.x, hit.y + 0.06, branch.z),
                    seed + 29L, 0.05f * scale, WHITE, 0.55f * a, 4);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ripped-up ground chips pulled into the storm, tumbling through the fog
        for (Chip c : chips) {
            // life uses the render time t, so chips move smoothly between ticks. Chips not yet
            // born or past CHIP_LIFE are skipped, and k fades each one out over its life.
            float life = t - c.born;
            if (life < 0 || life >= CHIP_LIFE) continue;
            float k = 1f - life / CHIP_LIFE;
            Vec3 at = c.at.add(0, c.rise * life, 0);
            FxGeometry.boulder(fog, cam, at, 0.12f * scale, 0.09f * scale, 0.11f * scale,
                    0.38f, c.seed, c.yaw + life * 0.11, SCORCH, STORM, 0.80f * k * fade);
        }
        // the thunderhead over the target (grows while gathering, shrinks after the strike)
        float fill = age <= GATHER_TICKS ? age / (float) GATHER_TICKS
                : Math.max(0f, 1f - (age - GATHER_TICKS) / 45f);
        // fill matches p during the charge phase and then shrinks to zero over 45 ticks, for
        // example 1 - 23/45 ≈ 0.49 at age 49. The early return comes after the chip loop, so chips
        // are unaffected.
        if (fill <= 0.02f) return;
        Vec3 cloud = cloud();
        FxGeometry.sphereBand(fog, cam, cloud, new Vec3(0, 1, 0), 7f * scale * fill, -1.35f, 0.15f,
                3, 12, STORM, STORM, 0.34f * fill * fade, 0.16f * fill * fade);
    }

    // One torn-up ground chip carried into the storm during the charge phase.
    private static final class Chip {
        /**
         * This is the fixed spawn point, and renderDark lifts it by rise times life instead of
         * updating it.
         */
        Vec3 at;
        double rise;
        double yaw;
        long seed;
        int born;
    }
}
