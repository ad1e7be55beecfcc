package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Supercell Slam — a thundercloud gathers above the user, drains down through them,
 * and breaks over the impact point.
 *
 * <p>Four phases drive it off the same clock:
 * <ol>
 *   <li><b>Gathering</b> — vapour drifts in from every side and the anvil cloud builds up
 *       over the user's head, charging with little arcs.</li>
 *   <li><b>Dropping</b> — the anvil locks in place and its charge pours down through the
 *       user's body.</li>
 *   <li><b>Slamming</b> — the storm breaks over the impact point with a flash, a shockwave
 *       and a strike on the target.</li>
 *   <li><b>Tail</b> — bolts ground out around the target (or crawl across the ground on a
 *       miss) while the vapour ring spreads and thins.</li>
 * </ol>
 */
final class SupercellSlamFx extends AbstractMoveFx {
    private static final int STORM = 0xFF262B36;       // deep squall blue
    private static final int STORM_LIGHT = 0xFF5A6373; // lighter belly
    private static final int VAPOUR = 0xFF8C94A2;      // drifting smoke
    private static final int ARC = 0xFFFFE45C;         // live charge
    private static final int WHITE_CORE = 0xFFFFFFF0;
    private static final int PALE = 0xFFFFF7C8;
    private static final int SCORCH = 0xFF1A1512;

    private static final int NOMINAL = 54;
    private static final int CLOUD_END = 16;
    private static final int DROP_END = 28;
    private static final int SLAM_END = 38;

    private static final double CAP_CLEAR = 0.95;  // gap from the user's head to the cloud
    private static final double CAP_SPAN = 1.15;

    private static final int BILLOWS = 5;
    private static final int SWALLOW_LUMPS = 4;
    private static final int SHED = 6;
    private static final int STRAPS = 8;
    private static final int CRAWLS = 10;
    private static final int RING_PANELS = 18;
    private static final int CAP_RINGS = 3;
    private static final int CAP_SIDES = 14;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final double fieldY;
    private final double startFloor;
    private final int cloudEnd;
    private final int dropEnd;
    private final int slamEnd;

    private float fill;   // 0..1 — how gathered the anvil is
    private float drain;  // 0..1 — how much of the gathered storm has left for the earth
    private float flash;
    private float crawl;

    private long shedSeed;
    private long innerSeed;
    private long crawlSeed;
    private boolean gathering;
    private boolean dropping;
    private boolean struck;
    private boolean settled;

    /** Age the slam lands on. */
    private int strikeTick = -1;
    private Vec3 anvil = Vec3.ZERO;
    private Vec3 capMark;

    SupercellSlamFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                    float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetFallback.y;
        // Records the floor under the user at spawn time. The gathering vapour keeps rising from
        // this height even if the user moves vertically afterwards.
        this.startFloor = this.user != null && !this.user.isRemoved()
                ? drawnBox(this.user).minY : targetFallback.y;

        // Phase boundaries are scaled from a 54-tick timeline onto the real duration. For example,
        // with duration 27, CLOUD_END 16 becomes 8, DROP_END 28 becomes 14 and SLAM_END 38 becomes
        // 19.
        this.cloudEnd = beat(CLOUD_END);
        // Keeps at least 6 ticks between phase ends even when the duration is short, so the drop
        // and slam phases never collapse to zero length.
        this.dropEnd = Math.max(cloudEnd + 6, beat(DROP_END));
        this.slamEnd = Math.max(dropEnd + 6, beat(SLAM_END));

        this.shedSeed = rnd.nextLong();
        this.innerSeed = rnd.nextLong();
        this.crawlSeed = rnd.nextLong();
    }

    private int beat(int nominal) {
        // The result is clamped to at least 1, so a tiny duration still gives a nonzero boundary.
        // This also keeps cloudEnd from dividing by zero in climb().
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        }
        return drawnBox(user);
    }

    private double span() {
        // Floors the size at 0.9 so that every radius derived from span stays visible for small
        // entities.
        return Math.max(0.9, body().getSize());
    }

    /** Where the anvil sits — right over the user's head. */
    private Vec3 cap() {
        // Once the drop starts, the anvil position is frozen in capMark. Before that it tracks the
        // user's head every frame.
        if (capMark != null) {
            return capMark;
        }
        AABB box = body();
        return new Vec3(box.getCenter().x, box.maxY + span() * CAP_CLEAR, box.getCenter().z);
    }

    private float capRadius() {
        return (float) (span() * CAP_SPAN);
    }

    // ------------------------------------------------------------------------- timeline

    private float climb(float ticks) {
        return ease(Math.max(0f, Math.min(1f, ticks / cloudEnd)));
    }

    private static float ease(float k) {
        // Smoothstep: it maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends. The
        // input must already be clamped to 0..1.
        return k * k * (3f - 2f * k);
    }

    /** Somewhere inside the user's box. */
    private Vec3 onUserBody() {
        return inBox(body());
    }

    // ------------------------------------------------------------------------- ticking

    @Override
    protected void onTick() {
        // Advances every tick as a 64-bit linear congruential step, so the shed arcs drawn from
        // this seed re-roll each tick. Overflow simply wraps, which is intended here.
        shedSeed = shedSeed * 6364136223846793005L + 1442695040888963407L;
        if (age % 3 == 0) {
            // The inner lightning seed only moves every third tick, so the arcs inside the anvil
            // hold their shape for three ticks before jumping.
            innerSeed = innerSeed * 25214903917L + 11;
        }
        // The crawl seed steps every other tick. Its low bits also offset the strap and crawl
        // angles, so the earthing bolts twitch at half the tick rate.
        if (age % 2 == 0) {
            crawlSeed = crawlSeed * 25214903917L + 11;
        }

        // Gathering and dropping are exclusive. The slam check below is separate, so on the tick
        // where age equals dropEnd both the drop and the slam run.
        if (age <= cloudEnd) {
            cloudAct();
        } else if (age <= dropEnd) {
            dropAct();
        }
        // The struck flag makes the slam fire exactly once. If ticks skip past dropEnd, the slam
        // still fires on the first tick at or after it.
        if (age >= dropEnd && !struck) {
            slamAct();
        }
        // The tail waits until after slamEnd, so for a while after the strike only the flash and
        // crawl are decaying.
        if (struck && age > slamEnd) {
            tailAct();
        }
        // Flash decays by 0.84 each tick: from 1 it falls below the 0.03 draw threshold after
        // about 20 ticks.
        flash *= 0.84f;
        // Crawl decays more slowly, by 0.965 each tick: it falls below 0.04 after about 90 ticks.
        // In practice the fade or the duration usually ends it first.
        crawl *= 0.965f;
    }

    /**
     * Gathering: vapour drifts in from the surrounding area and the anvil builds up over
     * the user, charging.
     */
    private void cloudAct() {
        if (!gathering) {
            gathering = true;
            // Channels for at least 6 ticks even when the cloud phase is shorter.
            channelSelf(Math.max(6f, cloudEnd));
            sound(body().getCenter(), SoundEvents.WEATHER_RAIN_ABOVE, 0.8f, 0.7f);
            sound(body().getCenter(), SoundEvents.BEACON_ACTIVATE, 0.55f, 0.5f);
            sound(body().getCenter(), SoundEvents.BREEZE_INHALE, 0.7f, 0.6f);
        }
        // Fill reaches 1 after roughly cloudEnd ticks. The divisor is floored at 2 so a one-tick
        // cloud still takes two steps.
        fill = Math.min(1f, fill + 1f / Math.max(2, cloudEnd));

        gatherSelf(0.7f + 0.3f * fill);

        Vec3 capAt = cap();
        Vec3 feet = new Vec3(body().getCenter().x, startFloor + 0.06, body().getCenter().z);
        // vapour feeds the storm from all around them
        for (int i = 0; i < 3; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 from = MoveFxDraw.onFlatRing(feet, (float) (span() * (0.7 + rnd.nextDouble() * 0.9)), ang);
            puff(from, capAt.subtract(from).normalize().scale(0.13 + rnd.nextDouble() * 0.07),
                    22 + rnd.nextInt(10), 0.34f, 0.045f, VAPOUR, 0.28f);
        }
        // the odd crackle from the building charge
        if (rnd.nextFloat() < 0.15f + fill * 0.35f) {
            sound(capAt, SoundEvents.FIREWORK_ROCKET_BLAST, 0.28f * fill,
                    0.65f + rnd.nextFloat() * 0.2f);
        }
        if (age % 3 == 0) {
            mote(onUserBody(), new Vec3(0, 0.09, 0).add(jitter(0.04)), 11, 0.05f * scale,
                    ARC, PALE, -0.004f, 0.96f);
        }
        traumaNear(0.05f * fill, 26);
    }

    /** Dropping: the anvil locks in place and its charge drains down through the user. */
    private void dropAct() {
        // Forces fill to 1 in case the gathering phase ended before fill had finished climbing.
        fill = 1f;
        if (!dropping) {
            dropping = true;
            AABB box = body();
            // Freezes the anvil at the head position of this tick, using the same formula as
            // cap(), so the cloud stops following the user.
            capMark = new Vec3(box.getCenter().x,
                    box.maxY + span() * CAP_CLEAR, box.getCenter().z);
            thrustSelf(0f);
            sound(capMark, SoundEvents.BREEZE_JUMP, 0.9f, 0.55f);
            sound(capMark, SoundEvents.PHANTOM_SWOOP, 0.85f, 1.6f);
            sound(capMark, SoundEvents.WIND_CHARGE_THROW, 0.55f, 0.7f);
        }
        // k is 0 at cloudEnd and 1 at dropEnd. Drain eases over that span and is clamped to 1.
        float k = (age - cloudEnd) / (float) Math.max(1, dropEnd - cloudEnd);
        drain = Math.min(1f, ease(Math.min(1f, k)));

        // chain rattle while the charge pours through
        if (age % 2 == 0) {
            sound(body().getCenter(), SoundEvents.CHAIN_HIT, 0.4f, 1.3f + rnd.nextFloat() * 0.4f);
        }
        // sparks rising off the body
        for (int i = 0; i < 3; i++) {
            mote(onUserBody(), new Vec3(0, 0.12 + rnd.nextDouble() * 0.1, 0).add(jitter(0.05)),
                    9 + rnd.nextInt(5), 0.07f * scale, rnd.nextBoolean() ? WHITE_CORE : ARC, PALE, -0.006f, 0.95f);
        }
        if (age % 2 == 0) {
            puff(body().getCenter().add(jitter(span() * 0.6)), new Vec3(0, 0.09, 0).add(jitter(0.03)),
                    18 + rnd.nextInt(8), 0.32f, 0.05f, VAPOUR, 0.24f);
        }
        traumaNear(0.12f, 26);
    }

    /** The slam on the impact point — the flash, the blast and the strike on the target. */
    private void slamAct() {
        struck = true;
        strikeTick = age;
        flash = 1f;
        crawl = 1f;
        // Drain is forced to 1 so the trapped light and the cap both vanish at the strike,
        // whatever the drop progress was.
        drain = 1f;
        // Anchors the strike at the horizontal impact position but at the field height taken from
        // targetFallback, so ground effects sit on the floor.
        anvil = new Vec3(impactPoint.x, fieldY, impactPoint.z);

        sound(impactPoint, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 0.6f);
        sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.7f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.5f);
        sound(impactPoint, SoundEvents.MACE_SMASH_GROUND, 0.85f, 0.6f);
        traumaNear(0.85f, 40);
        strikeTarget(1.6f, React.CONVULSE);
        stompSelf(0f);

        // spark ejection
        for (int i = 0; i < 34; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            mote(anvil.add(0, 0.2, 0).add(jitter(0.6)),
                    out.scale(0.28 + rnd.nextDouble() * 0.42).add(0, 0.14 + rnd.nextDouble() * 0.18, 0),
                    16 + rnd.nextInt(12), 0.09f * scale, rnd.nextInt(3) == 0 ? WHITE_CORE : ARC,
                    PALE, 0.028f, 0.95f);
        }
        // vapour ring out over the crater
        for (int i = 0; i < 16; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            puff(anvil.add(0, 0.1, 0).add(out.scale(span() * (0.5 + rnd.nextDouble() * 0.9))),
                    out.scale(0.11 + rnd.nextDouble() * 0.07).add(0, 0.03, 0),
                    30 + rnd.nextInt(14), 0.48f, 0.075f, VAPOUR, 0.34f);
        }
        // base surge boiling at the feet
        for (int i = 0; i < 8; i++) {
            puff(anvil.add(jitter(0.9)).add(0, 0.08, 0), new Vec3(0, 0.05, 0), 32 + rnd.nextInt(14),
                    0.44f, 0.05f, SCORCH, 0.3f);
        }
    }

    /** The spent aftermath. */
    private void tailAct() {
        // The settled flag lets the one-shot tail sounds and sway play only once.
        if (!settled) {
            settled = true;
            if (missed) {
                // missed: the slam lands on bare ground
                stompSelf(0f);
                // Sways for 14% of the duration, but never for less than 6 ticks.
                swaySelf(3, Math.max(6f, duration * 0.14f));
                sound(anvil, SoundEvents.RAVAGER_STEP, 0.85f, 0.45f);
                sound(anvil, SoundEvents.GRAVEL_BREAK, 0.8f, 0.5f);
                sound(anvil, SoundEvents.STONE_FALL, 0.7f, 0.55f);
            } else {
                sound(impactPoint, SoundEvents.SAND_FALL, 0.5f, 0.7f);
                sound(impactPoint, SoundEvents.COPPER_HIT, 0.5f, 1.5f);
            }
        }
        // faint ticks as the charge bleeds away
        if (age % 4 == 0) {
            sound(missed ? anvil : impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(),
                    0.3f * crawl, 1.6f + rnd.nextFloat() * 0.3f);
        }
        if (age % 6 == 0) {
            sound(missed ? anvil : ground(), SoundEvents.COPPER_HIT, 0.25f * crawl, 1.4f);
        }
        // leftover sparks
        if (age % 2 == 0) {
            mote(missed ? anvil.add(jitter(span() * 0.9)).add(0, 0.12, 0) : onTargetBody(),
                    jitter(0.05), 9, 0.06f * scale, ARC, PALE, 0.004f, 0.93f);
        }
        // vapour drifting up off the impact
        if (age % 3 == 0) {
            puff((missed ? anvil : ground()).add(jitter(span() * 0.8)).add(0, 0.08, 0),
                    new Vec3(0, 0.035, 0), 26 + rnd.nextInt(12), 0.36f, 0.045f, VAPOUR, 0.18f);
        }
    }

    // ------------------------------------------------------------------------- bright layer

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // The trapped light shows once the anvil is slightly gathered, and stops once drain
        // reaches 1 at the strike.
        if (fill > 0.05f && drain < 1f) {
            drawTrappedLight(buffer, cam, camLeft, camUp);
        }
        if (dropping && !struck) {
            drawShed(buffer, cam, camLeft, camUp);
        }
        if (flash > 0.03f) {
            drawSlam(buffer, cam, camLeft, camUp);
        }
        if (struck && crawl > 0.04f) {
            drawEarthing(buffer, cam, camLeft, camUp, t);
        }
    }

    /** Lightning crawling inside the anvil. */
    private void drawTrappedLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        Vec3 capAt = cap();
        // The radius grows with fill and shrinks to 20% as the charge drains. For example, at fill
        // 1 and drain 0.5 it is 0.6 of capRadius.
        float r = capRadius() * (0.55f + 0.45f * fill) * (1f - drain * 0.8f);
        float alpha = fill * (1f - drain) * this.fade;
        // Seeding from innerSeed makes every frame between steps draw identical arcs, so the
        // lightning does not flicker at the frame rate.
        Random fr = new Random(innerSeed);
        for (int i = 0; i < 3; i++) {
            Vec3 start = capAt.add((fr.nextDouble() - 0.5) * r * 1.6,
                    (fr.nextDouble() - 0.5) * r * 0.7, (fr.nextDouble() - 0.5) * r * 1.6);
            Vec3 end = capAt.add((fr.nextDouble() - 0.5) * r * 1.6,
                    (fr.nextDouble() - 0.5) * r * 0.7, (fr.nextDouble() - 0.5) * r * 1.6);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, start, end, innerSeed + i * 977L,
                    r * 0.1f, ARC, 0.4f * alpha, 6);
        }
        // a glow on the anvil's underside
        FxGeometry.disc(buffer, cam, capAt.subtract(0, r * 0.55, 0), UP, r * 0.95f, 14,
                PALE, STORM_LIGHT, 0.22f * alpha, 0f);
    }

    /** Arcs peeling up off the user's body while the charge drains through it. */
    private void drawShed(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        AABB box = body();
        Vec3 centre = box.getCenter();
        float len = (float) span() * 0.85f;
        // Seeding from the per-tick shedSeed keeps arc positions stable within a tick. The arcs
        // re-roll on each tick.
        Random fr = new Random(shedSeed);
        float alpha = this.fade;
        for (int i = 0; i < SHED; i++) {
            Vec3 from = new Vec3(
                    box.minX + fr.nextDouble() * box.getXsize(),
                    box.minY + fr.nextDouble() * box.getYsize(),
                    box.minZ + fr.nextDouble() * box.getZsize());
            // The rake points mostly upward with up to 0.35 horizontal lean before normalizing, so
            // the arcs peel off upward.
            Vec3 rake = new Vec3((fr.nextDouble() - 0.5) * 0.7, 1.0,
                    (fr.nextDouble() - 0.5) * 0.7).normalize();
            Vec3 to = from.add(rake.scale(len * (0.6 + fr.nextFloat() * 0.7)));
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, shedSeed + i * 733L,
                    (float) span() * 0.09f, ARC, 0.55f * alpha, 5);
            // The same seed as the wide bolt above, so the white core traces exactly the same path
            // inside the arc glow.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, shedSeed + i * 733L,
                    (float) span() * 0.035f, WHITE_CORE, 0.85f * alpha, 5);
        }
        // a faint shell just off the body
        FxGeometry.cylinder(buffer, cam, centre.subtract(0, box.getYsize() * 0.5, 0),
                centre.add(0, box.getYsize() * 0.5, 0),
                (float) Math.max(box.getXsize(), box.getZsize()) * 0.52f,
                (float) Math.max(box.getXsize(), box.getZsize()) * 0.4f, 12,
                ARC, PALE, 0.12f * alpha, 0.05f * alpha);
    }

    /**
     * The slam itself: bright discs and a short column at the strike point, and a shockwave
     * ring racing outward. On a miss it sits on the ground at the anvil instead.
     */
    private void drawSlam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        float alpha = flash * this.fade;
        // open rises as the flash fades, so the discs and the ring widen while dimming.
        float open = 1f - flash; // shockwave outruns the flash
        double s = span();
        // On a hit, the strike sits at the impact point but no lower than just under the top of
        // the target box.
        Vec3 top = missed ? new Vec3(anvil.x, fieldY + 0.1, anvil.z)
                : new Vec3(impactPoint.x, Math.max(impactPoint.y, targetBox.maxY - 0.1), impactPoint.z);

        // the flash at the strike
        FxGeometry.disc(buffer, cam, top, UP, (float) (s * (1.1 + open * 1.6)), 20, WHITE_CORE, ARC, 0.85f * alpha, 0f);
        FxGeometry.disc(buffer, cam, top.add(0, s * 0.18, 0), UP, (float) (s * (0.9 + open * 1.3)), 18, WHITE_CORE, PALE, 0.35f * alpha, 0f);
        FxGeometry.cylinder(buffer, cam, top.add(0, s * 0.3, 0), top, (float) s * 0.55f, (float) s * 0.95f, 14, PALE, WHITE_CORE, 0.25f * alpha, 0.55f * alpha);
        // shockwave around the strike point
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, top, (float) (s * (0.7 + open * 1.4)), (float) s * 0.13f, PALE, 0.5f * alpha, 26);
    }

    /** Bolts grounding out around the target, or crawling outward over the ground on a miss. */
    private void drawEarthing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alpha = crawl * this.fade;
        double s = span();
        // a hit grounds the storm through the target; off the mark it spreads over the ground
        if (!missed) {
            Vec3 top = new Vec3(impactPoint.x, Math.max(impactPoint.y, targetBox.maxY - 0.1), impactPoint.z);
            Vec3 feet = ground();
            float reach = (float) Math.max(0.35, targetBox.getXsize() * 0.55);
            for (int i = 0; i < STRAPS; i++) {
                // Straps are evenly spaced, plus a rotation of 0 to 7 times 0.09 radians taken
                // from the low bits of the crawl seed.
                double ang = i * (Math.PI * 2 / STRAPS) + (crawlSeed & 7) * 0.09;
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, ang);
                Vec3 from = top.add(out.scale(reach * 0.45));
                Vec3 to = feet.add(out.scale(reach)).add(0, 0.05, 0);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, crawlSeed + i * 419L,
                        (float) s * 0.07f, ARC, 0.5f * alpha, 6);
                // The same seed as the outer bolt, so the core follows the same path.
                FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, crawlSeed + i * 419L,
                        (float) s * 0.028f, WHITE_CORE, 0.8f * alpha, 6);
            }
            // a band burns around where it came to ground
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, reach * 1.25f, reach * 0.3f, ARC, 0.55f * alpha, 22);
            FxGeometry.disc(buffer, cam, feet.add(0, 0.04, 0), UP, reach * 0.9f, 14, PALE, ARC, 0.22f * alpha, 0f);
            return;
        }
        // missed: the charge crawls outward across the ground from the anvil
        Vec3 pad = new Vec3(anvil.x, fieldY + 0.06, anvil.z);
        for (int i = 0; i < CRAWLS; i++) {
            // Uses the low 4 bits of the seed, giving up to 0.75 radians of rotation shared by all
            // crawl bolts.
            double ang = i * (Math.PI * 2 / CRAWLS) + (crawlSeed & 0xF) * 0.05;
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, ang);
            // The reach shrinks as crawl decays: from 2.7 spans at the strike down towards 1.1
            // spans.
            Vec3 to = pad.add(out.scale(s * (1.1 + 1.6 * crawl)));
            FxGeometry.bolt(buffer, cam, camLeft, camUp, pad, new Vec3(to.x, fieldY + 0.06, to.z),
                    crawlSeed + i * 613L, (float) s * 0.06f, ARC, 0.45f * alpha, 5);
        }
        FxGeometry.disc(buffer, cam, pad, UP, (float) s * (0.7f + 0.6f * crawl), 16, ARC, SCORCH, 0.2f * alpha, 0f);
    }

    // ------------------------------------------------------------------------- dark layer

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawCap(fog, cam, t);
        if (dropping && !struck) {
            drawFunnel(fog, cam);
        }
        if (struck) {
            drawVapourRing(fog, cam, t);
        }
        if (struck && crawl > 0.05f) {
            drawScorch(fog, cam);
        }
    }

    /** The anvil cloud over the user, massing as it fills and thinning as it drains. */
    private void drawCap(VertexConsumer fog, Vec3 cam, float t) {
        // The cap is skipped once it is nearly empty or fully drained, which includes every frame
        // after the strike.
        float mass = fill * (1f - drain);
        if (mass <= 0.02f) {
            return;
        }
        Vec3 capAt = cap();
        float r = capRadius() * (0.6f + 0.4f * fill);
        float alpha = 0.6f * mass * this.fade;
        // a flattened band rather than a full dome, so it reads as an anvil
        FxGeometry.sphereBand(fog, cam, capAt, UP, r, -1.3f, 0.2f,
                CAP_RINGS, CAP_SIDES, STORM, STORM_LIGHT, alpha, alpha * 0.55f);
        // billows circling slowly under it
        for (int i = 0; i < BILLOWS; i++) {
            double ang = i * (Math.PI * 2 / BILLOWS) + t * 0.012;
            Vec3 at = MoveFxDraw.onFlatRing(capAt, r * 0.68f, ang).subtract(0, r * 0.3, 0);
            FxGeometry.boulder(fog, cam, at, r * 0.46f, r * 0.3f, r * 0.42f, 0.34f,
                    5171L + i * 37L, ang, STORM_LIGHT, STORM, alpha);
        }
        // once the cloud has nearly finished climbing, dark lumps close in around the body
        float climbed = climb(t);
        if (climbed > 0.72f && !struck) {
            AABB box = body();
            Vec3 centre = box.getCenter();
            // shut goes from 0 to 1 as climb goes from 0.72 to 1.
            float shut = Math.min(1f, (climbed - 0.72f) / 0.28f);
            float lump = (float) Math.max(box.getXsize(), box.getZsize()) * 0.7f * (0.45f + 0.55f * shut);
            for (int i = 0; i < SWALLOW_LUMPS; i++) {
                double ang = i * (Math.PI / 2) + t * 0.05;
                Vec3 at = MoveFxDraw.onFlatRing(centre, lump * 0.85f, ang).add(0, Math.sin(ang * 2 + t * 0.1) * lump * 0.25, 0);
                FxGeometry.boulder(fog, cam, at, lump, lump * 0.8f, lump * 0.92f, 0.3f,
                        9311L + i * 53L, ang, STORM_LIGHT, STORM, 0.72f * mass * this.fade);
            }
        }
    }

    /** The throat — the cloud narrowing into a dark column down onto the user. */
    private void drawFunnel(VertexConsumer fog, Vec3 cam) {
        Vec3 capAt = cap();
        AABB box = body();
        // The funnel's lower end stops at the head, or half a span below the cap if that is lower,
        // so it never starts above the cap.
        Vec3 head = new Vec3(box.getCenter().x, Math.min(box.maxY, capAt.y - span() * 0.5), box.getCenter().z);
        float top = capRadius() * (0.95f - 0.45f * drain);
        float bottom = (float) span() * 0.75f;
        float alpha = (1f - drain) * 0.55f * this.fade;
        FxGeometry.cylinder(fog, cam, capAt.subtract(0, capRadius() * 0.35, 0), head,
                top, bottom, 14, STORM, STORM_LIGHT, alpha, alpha * 0.8f);
        // a tighter inner column of vapour
        FxGeometry.cylinder(fog, cam, capAt.subtract(0, capRadius() * 0.35, 0), head,
                top * 0.55f, bottom * 0.55f, 10, STORM_LIGHT, VAPOUR, alpha * 0.7f, alpha * 0.4f);
    }

    /** The flat ring of vapour spreading over the crater, getting lower as it goes out. */
    private void drawVapourRing(VertexConsumer fog, Vec3 cam, float t) {
        // The ring lasts 40% of the duration, with a minimum of 12 ticks, counted from the strike.
        // It is not drawn before the strike or after its life ends.
        float life = (t - strikeTick) / Math.max(12f, duration * 0.4f);
        if (life < 0f || life > 1f) {
            return;
        }
        float k = Math.min(1f, life);
        // The radius grows from 0.8 to 5.8 spans as the ring ages, while its height drops to 35%
        // and its alpha reaches 0.
        double r = span() * (0.8 + k * 5.0);
        float height = (float) (span() * 0.6 * (1f - k * 0.65f));
        float alpha = 0.34f * (1f - k) * this.fade;
        Vec3 centre = new Vec3(anvil.x, fieldY + 0.03, anvil.z);
        // Starting at angle 0 and ending at a full turn closes the ring. Panel i joins angle i-1
        // to angle i.
        Vec3 prev = MoveFxDraw.onFlatRing(centre, (float) r, 0);
        for (int i = 1; i <= RING_PANELS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(centre, (float) r, i * (Math.PI * 2 / RING_PANELS));
            FxGeometry.wall(fog, cam, prev, next, height, VAPOUR, STORM_LIGHT, alpha, 0f);
            prev = next;
        }
    }

    /** A scorch left where the charge met the earth. */
    private void drawScorch(VertexConsumer fog, Vec3 cam) {
        // under the target on a hit, at the anvil on a miss
        Vec3 pad = missed ? new Vec3(anvil.x, fieldY + 0.02, anvil.z)
                : new Vec3(ground().x, fieldY + 0.02, ground().z);
        FxGeometry.disc(fog, cam, pad, UP, (float) span() * 0.95f, 16,
                SCORCH, SCORCH, 0.55f * crawl * this.fade, 0f);
    }
}
