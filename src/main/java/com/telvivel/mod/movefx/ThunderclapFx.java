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
 * Thunderclap: a clap at the user's feet sends a wavefront across the ground,
 * then lightning strikes the target and crawls over it.
 *
 *   0-8        CLAP. The wavefront rolls out from the user's feet. Marks laid on
 *              the ground ring as it passes them, and the target's body rings
 *              when the front reaches it.
 *   8-16       STRIKES. Bolts at ticks 8, 11 and 14. The first is the full strike:
 *              scorch, heavy sounds, trauma and a burst of sparks. The later ones
 *              are lighter re-strikes.
 *   17-39      CRAWL. Filaments climb over the target's body; two of them walk an
 *              outward spiral on the ground instead, leaving fissures.
 *   26         SNAP. A second discharge from the impact point into the ground.
 */
final class ThunderclapFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFF4EEFF;
    private static final int VIOLET = 0xFFB794FF;
    private static final int DEEP_VIOLET = 0xFF4E2AA8;
    private static final int YELLOW_CORE = 0xFFFFF2A8;
    private static final int SCORCH = 0xFF262019;

    private static final int CLAP_TICKS = 4;
    private static final int CLAP_END = 8;
    private static final int BOLT_TICK = 8;
    /** The strike sequence: the first strike, then two re-strikes three ticks apart. */
    private static final int[] RESTRIKES = {8, 11, 14};
    private static final int FLASH_TICKS = 2;
    private static final int BOLT_END = 16;
    /** A second discharge into the ground during the crawl. */
    private static final int SNAP_TICK = 26;
    private static final float SNAP_LIFE = 4f;
    private static final int CRAWL_END = 40;
    private static final int MOVE_END = 44;

    private static final int STRIKE_ARCS = 6;
    private static final int FORKS = 4;
    private static final int CORONA_STROKES = 9;
    private static final int FRONT_SIDES = 30;
    private static final int FRONT_STROKES = 20;
    private static final int BELTS = 3;
    private static final int FISSURE_MAX = 16;
    private static final int MARKS = 6;
    private static final float RIPPLE_LIFE = 7f;
    private static final int RIPPLE_SIDES = 14;
    private static final int CRAWLERS = 6;
    /** Two crawlers make tracks on the ground instead of climbing. */
    private static final int GROUND_CRAWLERS = 2;
    private static final int CRAWL_POINTS = 6;
    /** Latitude of a sphere's pole, for full sphere bands. */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A standing ring rising from a ground mark (or swelling over the body). */
    private static final class Ripple {
        Vec3 at;
        int born;
        float size;
        boolean onBody;
    }

    /** A lightning filament crawling over the target's body, or along the ground. */
    private static final class Crawler {
        double yaw;
        double pitch;
        double turn;
        final Vec3[] path = new Vec3[CRAWL_POINTS];
        final List<Vec3> fissure = new ArrayList<>();
        int len;
        boolean onFloor;
        double reach;
    }

    private final List<Ripple> ripples = new ArrayList<>();
    private final Crawler[] crawlers = new Crawler[CRAWLERS];
    private final Vec3[] marks = new Vec3[MARKS];
    private final double[] markDist = new double[MARKS];
    private final boolean[] markRung = new boolean[MARKS];
    private final double reach;
    private final long[] flashSeed = new long[RESTRIKES.length];

    private Vec3 feetAnchor;
    private double userSpan;
    private int flashAt = -1;
    private long boltSeed;
    private Vec3 scorchAt;
    private float scorchR;
    private int snapAt = -1;
    private long snapSeed;
    private float glow;
    private boolean clapped;
    private boolean struck;
    private boolean bodyRung;

    ThunderclapFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Wavefront reach grows with the distance to the target's surface, with a floor of 16;
        // e.g. surfaceDist 10 gives 26.
        reach = Math.max(16, surfaceDist * 1.8 + 8);
        for (int i = 0; i < RESTRIKES.length; i++) {
            // One seed per strike is drawn up front so each strike's bolt shape stays the same on
            // every frame it is drawn.
            flashSeed[i] = rnd.nextLong();
        }
        for (int i = 0; i < CRAWLERS; i++) {
            Crawler c = new Crawler();
            // Random start direction on the body shell and a fixed turning rate.
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            // Start pitch is biased upward: it ranges roughly -0.44 to 0.66 radians.
            c.pitch = ((rnd.nextDouble() - 0.4) * 1.1);
            c.turn = (rnd.nextBoolean() ? 1 : -1) * (0.22 + rnd.nextDouble() * 0.3);
            // The last GROUND_CRAWLERS entries walk on the floor; the rest climb the body shell.
            c.onFloor = i >= CRAWLERS - GROUND_CRAWLERS;
            c.reach = 0;
            crawlers[i] = c;
        }
    }

    // ---- Ground level and body-relative helpers -------------------------

    private double fieldY() {
        // The ground plane lies at the target's feet but is clamped between 1.3 body sizes (at
        // least 1) below the source and 0.4 below it; e.g. source.y 70 with a size-1 box gives a
        // floor of 68.7.
        double floor = source.y - Math.max(1.0, targetBox.getSize() * 1.3);
        return Math.max(floor, Math.min(targetBox.minY, source.y - 0.4));
    }

    private double userSpan() {
        // Before the first tick sets userSpan, the same value is computed on the fly so callers
        // never see zero.
        return userSpan > 0 ? userSpan : Math.max(1.0, (source.y - fieldY()) * 1.6);
    }

    private Vec3 userFeet() {
        return feetAnchor == null
                ? new Vec3(source.x, fieldY(), source.z)
                : new Vec3(feetAnchor.x, fieldY(), feetAnchor.z);
    }

    /** Wavefront's advance across the ground, 0 to 1 over the clap ticks. */
    private float frontK(float t) {
        // Clamped to 0..1, so the front reaches full reach at tick CLAP_TICKS (4) and stays there
        // until the clap ends at tick 8.
        return Math.max(0, Math.min(1, t / CLAP_TICKS));
    }

    private float frontRadius(float t) {
        return (float) (reach * frontK(t));
    }

    /** A point on a slightly enlarged ellipsoid around the body, at the given yaw and pitch. */
    private Vec3 shell(double yaw, double pitch) {
        // Each half extent has a floor of 0.35 and is enlarged by 8%, so filaments sit just
        // outside even a thin body.
        double hx = Math.max(0.35, targetBox.getXsize() * 0.5) * 1.08;
        double hy = Math.max(0.35, targetBox.getYsize() * 0.5) * 1.08;
        double hz = Math.max(0.35, targetBox.getZsize() * 0.5) * 1.08;
        return targetCenter.add(Math.cos(pitch) * Math.cos(yaw) * hx,
                Math.sin(pitch) * hy,
                Math.cos(pitch) * Math.sin(yaw) * hz);
    }

    @Override
    protected void onTick() {
        // The feet anchor, span and marks are fixed on the first tick instead of in the
        // constructor; fieldY depends on targetBox and source, which are read here at tick time.
        if (feetAnchor == null) {
            userSpan = Math.max(1.0, (source.y - fieldY()) * 1.6);
            feetAnchor = new Vec3(source.x, fieldY(), source.z);
            layMarks();
        }
        if (age <= CLAP_END) clapAct();
        if (age >= BOLT_TICK && age <= BOLT_END) boltAct();
        if (age > BOLT_END && age < CRAWL_END) crawlAct();
        glow *= 0.74f;
    }

    /** Lays ground marks around the user's feet; each one rings when the
     *  wavefront reaches its distance. */
    private void layMarks() {
        Vec3 f = userFeet();
        for (int i = 0; i < MARKS; i++) {
            // The marks are spread evenly around the circle with up to 0.5 rad of jitter, and lie
            // between 22% and 77% of reach, so the front always passes every mark by tick 4.
            double a = i * (Math.PI * 2 / MARKS) + rnd.nextDouble() * 0.5;
            double r = reach * (0.22 + rnd.nextDouble() * 0.55);
            marks[i] = MoveFxDraw.onFlatRing(f, (float) r, a);
            markDist[i] = r;
        }
    }

    /** Act 1: the clap and the wavefront rolling out, the marks answering. */
    private void clapAct() {
        // The clap's one-time hit and sounds fire only on the first clap tick, however many ticks
        // the act runs.
        if (!clapped) {
            clapped = true;
            thrustSelf(0f);
            sound(userFeet(), SoundEvents.LIGHTNING_BOLT_THUNDER, 0.95f, 1.1f);
            sound(userFeet(), SoundEvents.WARDEN_SONIC_BOOM, 0.85f, 1.7f);
            sound(userFeet(), SoundEvents.WIND_CHARGE_BURST.value(), 0.9f, 0.7f);
            traumaNear(0.35f, 40);
        }
        float r = frontRadius(age);
        // Little sparks born on the wavefront, rising.
        for (int i = 0; i < 3; i++) {
            Vec3 at = MoveFxDraw.onFlatRing(userFeet(), r, rnd.nextDouble() * Math.PI * 2);
            mote(at.add(0, 0.12, 0),
                    new Vec3(0, 0.10 + rnd.nextDouble() * 0.07, 0).add(jitter(0.05)),
                    9 + rnd.nextInt(6), 0.05f * scale, WHITE, VIOLET, -0.004f, 0.94f);
        }
        // The whirl sound plays only on ticks 0, 2 and 4, while the front is still moving.
        if (age % 2 == 0 && age <= 4) {
            sound(MoveFxDraw.onFlatRing(userFeet(), r, rnd.nextDouble() * Math.PI * 2),
                    SoundEvents.BREEZE_WHIRL, 0.45f, 1.55f);
        }
        // Ripples at the marks the front has passed.
        for (int i = 0; i < MARKS; i++) {
            // markRung makes each mark ring once; a ring waits until the front radius reaches that
            // mark's distance.
            if (!markRung[i] && r >= markDist[i]) {
                markRung[i] = true;
                Ripple p = new Ripple();
                p.at = new Vec3(marks[i].x, fieldY() + 0.05, marks[i].z);
                p.born = age;
                p.size = (float) Math.max(0.8, userSpan() * 0.6);
                ripples.add(p);
            }
        }
        // The body itself is rung like a bell when the wavefront overtakes it.
        double bodyOut = new Vec3(targetCenter.x - userFeet().x, 0,
                targetCenter.z - userFeet().z).length();
        // Only horizontal distance from the feet counts here; if the target is beyond reach, the
        // body never rings.
        if (!bodyRung && r >= bodyOut) {
            bodyRung = true;
            Ripple p = new Ripple();
            p.at = targetCenter;
            p.born = age;
            p.size = (float) Math.max(1.2, targetBox.getSize() * 1.1);
            p.onBody = true;
            ripples.add(p);
            sound(targetCenter, SoundEvents.BREEZE_DEFLECT, 0.55f, 1.35f);
        }
    }

    /** Act 2: the strikes. The first one lays the scorch and hits hard; the
     *  re-strikes after it are lighter hits with a smaller burst. */
    private void boltAct() {
        for (int i = 0; i < RESTRIKES.length; i++) {
            // At most one entry in RESTRIKES matches a given tick; struck makes only the first
            // match the full strike, even if the ticks are later changed.
            if (age != RESTRIKES[i]) continue;
            flashAt = age;
            boltSeed = flashSeed[i];
            glow = 1;
            if (!struck) {
                struck = true;
                // The first strike: scorch, heavy hit and sounds.
                Vec3 g = ground();
                scorchAt = new Vec3(g.x, fieldY(), g.z);
                scorchR = (float) Math.max(0.7, targetBox.getSize() * 0.6);
                strikeTarget(1.3f, React.CONVULSE);
                traumaNear(0.65f, 34);
                sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 1f, 1.25f);
                sound(impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.95f, 1.85f);
                sound(impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.75f, 1.6f);
                // Sparks bursting out of the body in all directions.
                for (int k = 0; k < 34; k++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                    mote(onTargetBody(), out.scale(0.22 + rnd.nextDouble() * 0.36).add(0, 0.14, 0),
                            14 + rnd.nextInt(12), 0.07f * scale,
                            rnd.nextInt(3) == 0 ? YELLOW_CORE : WHITE, VIOLET, 0.02f, 0.94f);
                }
                // Scorched dust kicked up at the ground point.
                for (int k = 0; k < 8; k++) {
                    puff(ground().add(jitter(0.9)).add(0, 0.1, 0),
                            new Vec3(0, 0.05, 0).add(jitter(0.03)),
                            26 + rnd.nextInt(12), 0.34f, 0.04f, SCORCH, 0.28f);
                }
            } else {
                // Re-strikes: a lighter hit and a smaller burst.
                sound(impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.4f, 1.95f);
                sound(impactPoint, SoundEvents.COPPER_HIT, 0.3f, 1.8f + rnd.nextFloat() * 0.15f);
                strikeTarget(0.3f, React.CONVULSE);
                for (int k = 0; k < 8; k++) {
                    mote(impactPoint.add(jitter(0.3)),
                            jitter(0.22).add(0, 0.09, 0),
                            9 + rnd.nextInt(6), 0.06f * scale, WHITE, VIOLET, 0.015f, 0.94f);
                }
            }
        }
    }

    /** Act 3: the filaments advance every other tick; the snap fires at SNAP_TICK. */
    private void crawlAct() {
        // Crawl strength runs 1 at BOLT_END down to 0 twenty-four ticks later (tick 40,
        // CRAWL_END); e.g. at tick 28 it is 0.5. The spark motes below stop once it falls under
        // 0.15.
        float left = 1f - (age - BOLT_END) / 24f;
        for (int i = 0; i < CRAWLERS; i++) {
            Crawler c = crawlers[i];
            boolean seed = c.len == 0;
            // A crawler's first point is laid the moment the crawl starts, then it advances every
            // other tick; adding the index staggers the crawlers so half move on even ticks and
            // half on odd ones.
            if (!seed && (age + i) % 2 != 0) continue;
            // Only moves after the seed point turn the yaw, so the first point sits exactly at the
            // random start direction.
            if (!seed) c.yaw += c.turn;
            Vec3 next;
            if (c.onFloor) {
                // Walk an outward spiral on the ground, logged into the fissure.
                if (!seed) c.reach += 0.35 + rnd.nextDouble() * 0.25;
                next = MoveFxDraw.onFlatRing(new Vec3(targetCenter.x, fieldY() + 0.04, targetCenter.z),
                        (float) (Math.max(0.6, targetBox.getSize() * 0.5) + c.reach), c.yaw);
                // The fissure keeps at most FISSURE_MAX points, and later steps beyond that are
                // dropped; the moving path below keeps only the newest CRAWL_POINTS.
                if (c.fissure.size() < FISSURE_MAX) c.fissure.add(next);
            } else {
                // Pitch does a random walk clamped to -0.9..1.0 radians, keeping climbers off the
                // bottom pole of the shell and just short of the top.
                c.pitch = Math.max(-0.9, Math.min(1.0,
                        c.pitch + (rnd.nextDouble() - 0.5) * 0.45));
                next = shell(c.yaw, c.pitch);
            }
            push(c, next);
        }
        if (age == SNAP_TICK) {
            snapAt = age;
            snapSeed = rnd.nextLong();
            glow = 0.85f;
            strikeTarget(0.3f, React.CONVULSE);
            traumaNear(0.2f, 28);
            sound(impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.7f, 1.9f);
            sound(impactPoint, SoundEvents.COPPER_HIT, 0.55f, 1.7f);
            sound(ground(), SoundEvents.CONDUIT_ATTACK_TARGET, 0.6f, 1.45f);
            for (int k = 0; k < 14; k++) {
                mote(onTargetBody(), jitter(0.2).add(0, 0.08, 0), 11 + rnd.nextInt(6),
                        0.06f * scale, rnd.nextInt(3) == 0 ? YELLOW_CORE : WHITE,
                        VIOLET, 0.016f, 0.94f);
            }
        }
        // Crackle while the crawlers work.
        if (age % 5 == 0) sound(targetCenter, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR,
                0.26f, 1.45f + rnd.nextFloat() * 0.4f);
        if (age % 4 == 0 && left > 0.15f) {
            mote(onTargetBody(), jitter(0.05), 8, 0.045f * scale, VIOLET, WHITE, 0, 0.92f);
        }
        // Drifting scorch dust under the target.
        if (age % 7 == 0) {
            puff(ground().add(jitter(targetBox.getSize() * 0.6)).add(0, 0.08, 0),
                    new Vec3(0, 0.03, 0), 22, 0.24f, 0.03f, SCORCH, 0.18f);
        }
    }

    private static void push(Crawler c, Vec3 at) {
        if (c.len < CRAWL_POINTS) {
            c.path[c.len++] = at;
        } else {
            // Once the path is full it behaves as a sliding window: the oldest point drops off the
            // front and the new point goes at the end, so path[len-1] is always the head.
            System.arraycopy(c.path, 1, c.path, 0, CRAWL_POINTS - 1);
            c.path[CRAWL_POINTS - 1] = at;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        drawFront(buf, cam, camLeft, camUp, t);
        drawRipples(buf, cam, camLeft, camUp, t);
        drawBolt(buf, cam, camLeft, camUp, t);
        drawSnap(buf, cam, camLeft, camUp, t);
        drawBelts(buf, cam, t);
        drawFissure(buf, cam, camLeft, camUp, t);
        drawCrawl(buf, cam, camLeft, camUp, t);
    }

    /** Act 1: the wavefront - the white leading ring, a violet ring behind it,
     *  and rays from the feet out to the front. */
    private void drawFront(VertexConsumer buf, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        if (t > CLAP_END + 1f) return;
        float k = frontK(t);
        // The front holds full alpha until tick 4, then fades linearly to zero by tick 8.
        float out = Math.max(0, 1f - Math.max(0, t - CLAP_END * 0.5f) / (CLAP_END * 0.5f));
        float a = out * fade;
        if (a <= 0.02f) return;
        float r = Math.max(0.4f, frontRadius(t));
        Vec3 f = userFeet();
        Vec3 lens = new Vec3(f.x, f.y + 0.06, f.z);
        // The leading ring: hot white, the violet band behind it.
        float thick = (0.9f - 0.6f * k) * scale;
        FxGeometry.ring(buf, cam, lens.x, lens.y, lens.z, r, thick, WHITE, 0.8f * a, 42);
        FxGeometry.ring(buf, cam, lens.x, lens.y - 0.01, lens.z, r * 0.85f, thick * 0.7f,
                VIOLET, 0.55f * a, FRONT_SIDES);
        // Rays striking out to the front.
        for (int i = 0; i < FRONT_STROKES; i++) {
            double ang = i * (Math.PI * 2 / FRONT_STROKES) + k * 0.35;
            Vec3 to = MoveFxDraw.onFlatRing(lens, r, ang);
            // Fixed per-ray seeds keep the ray shapes steady from frame to frame instead of
            // flickering.
            long seed = 4409L + i * 97L;
            FxGeometry.bolt(buf, cam, camLeft, camUp, lens, to, seed, 0.06f * scale, VIOLET, 0.45f * a, 5);
            FxGeometry.bolt(buf, cam, camLeft, camUp, lens, to, seed, 0.025f * scale, YELLOW_CORE, 0.85f * a, 5);
        }
    }

    /** The marks answering the wavefront, and the body ringing like a bell. */
    private void drawRipples(VertexConsumer buf, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        for (Ripple p : ripples) {
            float k = (t - p.born) / RIPPLE_LIFE;
            // A ripple is drawn only during its RIPPLE_LIFE ticks after birth.
            if (k <= 0 || k >= 1) continue;
            float a = (1 - k) * fade;
            if (p.onBody) {
                // A sphere swelling over the body.
                float r = p.size * (0.35f + k * 1.25f);
                FxGeometry.sphereBand(buf, cam, p.at, UP, r, -POLE, POLE, 2, RIPPLE_SIDES,
                        DEEP_VIOLET, WHITE, 0.1f * a, 0.28f * a);
            } else {
                float r = p.size * (1f + k * 0.6f);
                Vec3 at = p.at.add(0, r * 0.65, 0);
                MoveFxDraw.camRing(buf, cam, camLeft, camUp, at, r, 0.16f * scale, WHITE, 0.55f * a, 20);
                MoveFxDraw.camRing(buf, cam, camLeft, camUp, at, r * 0.68f, 0.10f * scale, VIOLET, 0.4f * a, 16);
            }
        }
    }

    /** The strike flash: arcs converging on the impact point and forks into the
     *  ground, then a fading corona while the glow lasts. */
    private void drawBolt(VertexConsumer buf, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        // The flash shows for FLASH_TICKS ticks after each strike; reseeding Random from boltSeed
        // on every frame redraws the same arcs and forks.
        if (flashAt >= 0 && age - flashAt < FLASH_TICKS && !dying) {
            double r = Math.max(1.0, targetBox.getSize() * 1.6);
            Random br = new Random(boltSeed);
            for (int i = 0; i < STRIKE_ARCS; i++) {
                double yaw = i * (Math.PI * 2 / STRIKE_ARCS) + br.nextDouble() * 0.6;
                double pitch = (br.nextDouble() - 0.22) * 1.5;
                Vec3 from = targetCenter.add(
                        Math.cos(pitch) * Math.cos(yaw) * r,
                        Math.sin(pitch) * r,
                        Math.cos(pitch) * Math.sin(yaw) * r);
                long seed = boltSeed + i * 811L;
                FxGeometry.bolt(buf, cam, camLeft, camUp, from, impactPoint, seed, 0.22f * scale, DEEP_VIOLET, 0.26f * fade, 7);
                FxGeometry.bolt(buf, cam, camLeft, camUp, from, impactPoint, seed, 0.09f * scale, VIOLET, 0.62f * fade, 7);
                FxGeometry.bolt(buf, cam, camLeft, camUp, from, impactPoint, seed, 0.035f * scale, YELLOW_CORE, 1f * fade, 7);
            }
            // Forks from the impact point down to the ground nearby.
            Random fr = new Random(boltSeed + 0x179L);
            double foot = Math.max(1.2, targetBox.getSize() * 1.1);
            for (int i = 0; i < FORKS; i++) {
                Vec3 to = MoveFxDraw.onFlatRing(ground().add(0, 0.08, 0),
                        (float) (foot * (0.8 + fr.nextDouble() * 1.4)),
                        fr.nextDouble() * Math.PI * 2);
                FxGeometry.bolt(buf, cam, camLeft, camUp, impactPoint, to, boltSeed + 0x5BL + i,
                        0.09f * scale, VIOLET, 0.4f * fade, 5);
                FxGeometry.bolt(buf, cam, camLeft, camUp, impactPoint, to, boltSeed + 0x5BL + i,
                        0.035f * scale, WHITE, 0.8f * fade, 5);
            }
        }
        // glow loses 26% per tick, so a strike's corona drops below 0.03 after about twelve ticks.
        if (glow > 0.03f) {
            // The glowing corona at the impact point.
            FxGeometry.sphereBand(buf, cam, impactPoint, UP, 0.6f * scale * glow, -POLE, POLE,
                    3, 12, VIOLET, WHITE, 0.3f * glow * fade, 0.55f * glow * fade);
            FxGeometry.puff(buf, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.85f * scale * glow, WHITE, VIOLET, 0.55f * glow * fade, 12);
            // Short filaments bursting out of the corona.
            Random cr = new Random(boltSeed + 0x4D5L);
            // The corona's filaments lengthen as the glow decays: 0.6 times the base length at
            // full glow, 1.6 times as it nears zero.
            double burr = Math.max(0.5, targetBox.getSize() * 0.45) * (1.6 - glow);
            for (int i = 0; i < CORONA_STROKES; i++) {
                double yaw = i * (Math.PI * 2 / CORONA_STROKES) + cr.nextDouble() * 0.5;
                double pitch = (cr.nextDouble() - 0.35) * 1.8;
                Vec3 to = impactPoint.add(
                        Math.cos(pitch) * Math.cos(yaw) * burr,
                        Math.sin(pitch) * burr,
                        Math.cos(pitch) * Math.sin(yaw) * burr);
                long seed = boltSeed + 0x515L + i * 53L;
                FxGeometry.bolt(buf, cam, camLeft, camUp, impactPoint, to, seed, 0.07f * scale, VIOLET, 0.45f * glow * fade, 4);
                FxGeometry.bolt(buf, cam, camLeft, camUp, impactPoint, to, seed, 0.028f * scale, YELLOW_CORE, 0.85f * glow * fade, 4);
            }
            FxGeometry.starBurst(buf, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.3f * scale * glow, 0.09f * scale, 6, YELLOW_CORE, WHITE,
                    0.28f * glow * fade, t * 0.35f);
            // The ground ripple from the impact.
            Vec3 g = ground();
            FxGeometry.ring(buf, cam, g.x, g.y + 0.05, g.z,
                    (float) Math.max(0.8, targetBox.getSize() * (0.8 + (1f - glow) * 1.6)),
                    0.3f * scale, VIOLET, 0.4f * glow * fade, 24);
        }
    }

    /** The crawling filaments: a dark glow and a bright core per segment, with a bright head. */
    private void drawCrawl(VertexConsumer buf, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        if (t <= BOLT_END) return;
        float left = Math.max(0, 1f - (t - BOLT_END) / 24f);
        float a = left * fade;
        if (a <= 0.02f) return;
        for (int i = 0; i < CRAWLERS; i++) {
            Crawler c = crawlers[i];
            if (c.len < 2) continue;
            for (int k = 0; k < c.len - 1; k++) {
                float u = (float) k / (c.len - 1);
                float w = (0.09f + 0.07f * u) * scale;
                FxGeometry.segment(buf, cam, camLeft, camUp, c.path[k], c.path[k + 1], w * 2.5f,
                        DEEP_VIOLET, 0.25f * a);
                FxGeometry.segment(buf, cam, camLeft, camUp, c.path[k], c.path[k + 1], w,
                        FxGeometry.lerpColor(VIOLET, YELLOW_CORE, u), (0.45f + 0.5f * u) * a);
            }
            Vec3 head = c.path[c.len - 1];
            FxGeometry.sphereBand(buf, cam, head, UP, 0.13f * scale, -POLE, POLE, 1, 8,
                    WHITE, YELLOW_CORE, 0.9f * a, 0.45f * a);
        }
    }

    /** The snap: bolts from the impact point into the ground, fading over SNAP_LIFE. */
    private void drawSnap(VertexConsumer buf, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        // The snap is drawn for SNAP_LIFE ticks after it fires, fading linearly.
        if (snapAt < 0 || t < snapAt || t - snapAt > SNAP_LIFE) return;
        float a = Math.max(0, 1f - (t - snapAt) / SNAP_LIFE) * fade;
        Random fr = new Random(snapSeed);
        double foot = Math.max(1.2, targetBox.getSize() * 1.2);
        Vec3 from = impactPoint;
        for (int i = 0; i < 2; i++) {
            Vec3 to = MoveFxDraw.onFlatRing(new Vec3(ground().x, fieldY() + 0.08, ground().z),
                    (float) (foot * (0.9 + fr.nextDouble() * 1.2)),
                    fr.nextDouble() * Math.PI * 2);
            long seed = snapSeed + i * 613L;
            FxGeometry.bolt(buf, cam, camLeft, camUp, from, to, seed, 0.14f * scale, DEEP_VIOLET, 0.35f * a, 6);
            FxGeometry.bolt(buf, cam, camLeft, camUp, from, to, seed, 0.055f * scale, VIOLET, 0.7f * a, 6);
            FxGeometry.bolt(buf, cam, camLeft, camUp, from, to, seed, 0.022f * scale, YELLOW_CORE, 1f * a, 6);
        }
    }

    /** Bands circling the body while it stays charged after the strike. */
    private void drawBelts(VertexConsumer buf, Vec3 cam, float t) {
        if (t <= BOLT_END || !struck) return;
        // The belts shrink from 0.75 to 0.5 of the body size and fade out over the 24 ticks after
        // BOLT_END.
        float k = Math.max(0, Math.min(1, (t - BOLT_END) / 24f));
        float a = 0.3f * (1 - k) * fade;
        if (a <= 0.02f) return;
        float r = (float) (Math.max(0.6, targetBox.getSize()) * (0.75 - 0.25 * k));
        for (int i = 0; i < BELTS; i++) {
            // The three belts circle three axes: UP, the axis from aroundAim(0), and dir.
            Vec3 axis = i == 1 ? aroundAim(0) : i == 2 ? dir : UP;
            float lat = -0.45f + i * 0.45f + 0.12f * (float) Math.sin(t * 0.18 + i);
            FxGeometry.sphereBand(buf, cam, targetCenter, axis, r, lat, lat + 0.3f, 1, 14,
                    VIOLET, WHITE, a, a * 0.55f);
        }
    }

    /** The glowing fissures left on the ground by the floor crawlers. */
    private void drawFissure(VertexConsumer buf, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        if (t <= BOLT_END) return;
        // Fissures hold full alpha until tick 34, then fade to zero over ten ticks.
        float out = Math.max(0, 1f - Math.max(0, t - (CRAWL_END - 6f)) / 10f);
        float a = out * fade;
        if (a <= 0.02f) return;
        for (Crawler c : crawlers) {
            if (!c.onFloor || c.fissure.size() < 2) continue;
            Vec3[] pts = c.fissure.toArray(new Vec3[0]);
            FxGeometry.ribbon(buf, cam, camLeft, camUp, pts, 0.3f * scale, 0.12f * scale, WHITE, DEEP_VIOLET, 0.6f * a, 0.2f * a);
        }
    }

    private void drawRegret(VertexConsumer buf, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        if (scorchAt == null) return;
        // The scorch fades in over five ticks after the first strike and fades out over twelve
        // ticks from tick 32.
        float k = Math.min(1, (t - BOLT_TICK) / 5f);
        float out = Math.max(0, 1f - Math.max(0, t - (CRAWL_END - 8f)) / 12f);
        float a = k * out * fade;
        if (a <= 0.02f) return;
        // The scorch disc under the strike.
        FxGeometry.disc(buf, cam, new Vec3(scorchAt.x, scorchAt.y + 0.03, scorchAt.z),
                UP, scorchR, 16, SCORCH, SCORCH, 0.45f * a, 0.04f * a);
        // Scorch marks along the fissures.
        for (Crawler c : crawlers) {
            if (!c.onFloor) continue;
            for (Vec3 p : c.fissure) {
                FxGeometry.disc(buf, cam, new Vec3(p.x, scorchAt.y + 0.02, p.z),
                        UP, 0.26f * scale, 8, SCORCH, SCORCH, 0.4f * a, 0.05f * a);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // The scorch is drawn on the dark pass only after the first strike has set scorchAt.
        if (!struck) return;
        drawRegret(fog, cam, camLeft, camUp, t);
    }
}
