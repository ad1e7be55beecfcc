package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/*
 * Nuzzle.
 *
 *   CHARGE             the caster's body sparks, volt crawling over it
 *   TOUCH  touchAt     one bright contact on the target, a ripple spreading
 *   LOCK   held        a crackle webbing the target, with ground currents
 *                      climbing up to it on a steady burst cadence
 */
final class NuzzleFx extends AbstractMoveFx {

    /**
     * The reference duration that the nominal beats are written against.
     */
    private static final int NOMINAL = 46;
    /** Nominal beats for the end of the charge and the touch. */
    private static final int CHARGE_END = 12;
    /**
     * At 46 ticks the touch lands on tick 24. At 30 ticks it lands on round(24 * 30 / 46) = 16,
     * which is inside the window [14, 18].
     */
    private static final int TOUCH = 24;
    /** The touch is kept within this fraction of the duration. */
    private static final float CONTACT_MIN = 0.46F;
    private static final float CONTACT_MAX = 0.62F;
    /** Ticks between the self head-butt and the touch. */
    private static final int HEADBUTT_TO_IMPACT = 5;
    /**
     * Seven web points. Because 7 is odd, stepping by 2 in drawLock visits every point in one
     * closed star.
     */
    private static final int LOCK_POINTS = 7;
    private static final int CRAWL_POINTS = 5;
    private static final int CRAWL_EVERY = 2;
    /** How many ticks a lock burst takes to fade out. */
    private static final float BURST_TICKS = 4;
    private static final int BURST_EVERY = 6;
    private static final int EARTH_FORKS = 3;
    private static final int RING_SIDES = 22;
    private static final double EARTH_LIFT = 0.03;

    private static final int WHITE = 0xFFFFFFFF;
    private static final int CORE = 0xFFFFFDE0;
    private static final int VOLT = 0xFFFFE23A;
    private static final int AMBER = 0xFFFFB020;
    private static final int FORK = 0xFFB483FF;

    private final Entity user;
    private final int chargeEnd;
    private final int touchAt;

    private Vec3[] crawl;
    private long crawlSeed;
    private Vec3[] lock;
    private long burstSeed;
    private int burstAt = -1;
    private Vec3 earth;
    private float charge;
    private float touch;
    private float held;
    private boolean opened;
    private boolean pressed;

    NuzzleFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
             float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // Contact keeps its relative place in the window.
        int holdFrom = (int) Math.ceil(duration * CONTACT_MIN);
        int holdTo = (int) Math.floor(duration * CONTACT_MAX);
        touchAt = Math.max(holdFrom, Math.min(holdTo, beat(TOUCH)));
        // The charge ends at least one tick before the touch, but never before tick 2. At 46 ticks
        // this is 12, and at 30 ticks it is 8.
        chargeEnd = Math.max(2, Math.min(touchAt - 1, beat(CHARGE_END)));
    }

    /** Beat at the 46-tick nominal, rescaled onto this duration. */
    private int beat(int nominal) {
        // Never below 1, so no beat can fall on tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0.0F ? 0.0F : k > 1.0F ? 1.0F : k;
    }

    /** The caster's box this frame: posed box, drawn box, or a box around the source. */
    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        if (user != null && !user.isRemoved()) {
            return drawnBox(user);
        }
        // With no caster box available, this box around the source stands in so the charge still
        // has a body to cling to.
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double reach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box falls back to 1.0, so widths scaled by reach never collapse to zero.
        return longest > 0.001 ? longest : 1.0;
    }

    /** Half the target's larger horizontal/vertical span. */
    private double hideHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        double span = Math.max(box.getXsize(), box.getYsize());
        // The same 1.0 fallback keeps the ring and web sizes nonzero for a flat target box.
        return (span > 0.001 ? span : 1.0) * 0.5;
    }

    /** Lock web point (target-relative). */
    private Vec3 lockAt(int i) {
        return targetCenter.add(lock[i]);
    }

    /** Charge-crawl point (caster-relative) riding the body. */
    private Vec3 crawlAt(int i) {
        // Crawl offsets are stored relative to the body centre, so the points follow a moving
        // caster between re-samples.
        return body().getCenter().add(crawl[i]);
    }

    @Override
    protected void onTick() {
        if (age <= chargeEnd) {
            chargeAct();
        } else if (age < touchAt) {
            charge = Math.min(1.0F, charge + 0.05F);
            crawlAct();
        }
        // The pressed flag makes the touch fire only once, even if age equals touchAt again.
        if (age == touchAt && !pressed) {
            touchAct();
        }
        // The lock runs every tick after contact, including the contact tick itself, which starts
        // its first burst cycle.
        if (pressed) {
            lockAct();
        }
        // At 0.82 per tick, the touch drops below its 0.03 draw threshold after about 18 ticks.
        touch *= 0.82F;
    }

    @Override
    protected void onMissed() {
        // Clearing the web makes drawLock bail out once the strike has missed.
        lock = null;
        held = 0.0F;
        touch = 0.0F;
    }

    private void chargeAct() {
        charge = Math.min(1.0F, charge + 1.0F / chargeEnd);
        if (!opened) {
            opened = true;
            Vec3 c = body().getCenter();
            sound(c, SoundEvents.COPPER_BULB_TURN_ON, 0.5F, 1.4F);
            sound(c, SoundEvents.BEACON_ACTIVATE, 0.35F, 1.85F);
            // This runs once per effect. With touchAt 24 it schedules the self head-butt for tick
            // 18, clamped so it is never negative.
            headbuttSelf(Math.max(0, touchAt - 1 - HEADBUTT_TO_IMPACT));
        }
        crawlAct();
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), new Vec3(0, 0.035 + rnd.nextDouble() * 0.02, 0)
                    .add(jitter(0.018)), 9 + rnd.nextInt(5), 0.036F * scale, VOLT, CORE, 0.0F, 0.93F);
        }
        // A note whose pitch climbs as the charge builds.
        if (age % 3 == 0) {
            // The pitch rises 0.09 per tick from 1.15 and reaches its 1.95 cap around tick 9.
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    0.24F, Math.min(1.95F, 1.15F + age * 0.09F));
        }
    }

    /** Crawl points fixed to the caster, re-sampled on a cadence so they sizzle. */
    private void crawlAct() {
        // Points only re-sample on even ticks. Between re-samples the same seed keeps the bolts
        // steady.
        if (age % CRAWL_EVERY != 0) {
            return;
        }
        Vec3 c = body().getCenter();
        Vec3[] pts = new Vec3[CRAWL_POINTS];
        for (int i = 0; i < CRAWL_POINTS; i++) {
            pts[i] = onCasterBody().subtract(c);
        }
        crawl = pts;
        crawlSeed = rnd.nextLong();
    }

    private void touchAct() {
        pressed = true;
        touch = 1.0F;
        held = 1.0F;
        burstSeed = rnd.nextLong();
        burstAt = age;
        charge = 0.0F;
        // Dropping the crawl hides the charge bolts from the touch onward.
        crawl = null;
        strikeTarget(0.55F, React.CONVULSE);
        traumaNear(0.16F, 20.0);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_WEAK, 0.7F, 1.2F);
        sound(impactPoint, SoundEvents.WOOL_HIT, 0.45F, 1.05F);
        sound(impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.75F, 1.8F);
        sound(impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.6F, 1.65F);
        Vec3[] pts = new Vec3[LOCK_POINTS];
        for (int i = 0; i < LOCK_POINTS; i++) {
            // Lock points are stored target-relative, so the web stays on a moving target.
            pts[i] = onTargetBody().subtract(targetCenter);
        }
        lock = pts;
        // Sparks spreading out from the contact.
        for (int i = 0; i < 22; i++) {
            // Directions ring the aim axis with jitter and are normalized, so only the scale below
            // sets the speed, roughly 0.10 to 0.32.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
            mote(onTargetBody(), out.scale(0.10 + rnd.nextDouble() * 0.22).add(0, 0.06, 0),
                    11 + rnd.nextInt(8), 0.05F * scale, rnd.nextBoolean() ? CORE : VOLT,
                    AMBER, 0.0F, 0.92F);
        }
    }

    private void lockAct() {
        // This decays before the missed check, so held keeps falling after a miss. It goes below
        // the 0.25 sound gate after about 49 ticks, and below the 0.03 draw gate after about 123
        // ticks.
        held *= 0.972F;
        if (missed) {
            return;
        }
        earth = groundAt(targetCenter.x, targetCenter.z);
        // A new burst every BURST_EVERY ticks after contact.
        if ((age - touchAt) % BURST_EVERY == 0) {
            burstSeed = rnd.nextLong();
            burstAt = age;
            if (held > 0.25F) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(),
                        0.26F * held, Math.min(1.95F, 1.5F + rnd.nextFloat() * 0.35F));
            }
        }
        if (age % 2 == 0) {
            mote(onTargetBody(), jitter(0.03), 8 + rnd.nextInt(5), 0.034F * scale, VOLT, CORE, 0.0F, 0.9F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Everything is skipped once the overall fade is nearly gone.
        if (fade <= 0.03F) {
            return;
        }
        drawCharge(buffer, cam, camLeft, camUp, t);
        drawTouch(buffer, cam, camLeft, camUp, t);
        drawLock(buffer, cam, camLeft, camUp, t);
    }

    /** Charge drawn: volt crawling over the caster under a small star. */
    private void drawCharge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (charge <= 0.04F || crawl == null || dying) {
            return;
        }
        float w = (float) (reach() * 0.016);
        float a = 0.60F * charge * fade;
        // Bolts join consecutive crawl points, so five points give four segments. Each segment is
        // drawn twice with the same seed so the thin core lines up inside the wide volt stroke.
        for (int i = 0; i + 1 < crawl.length; i++) {
            FxGeometry.bolt(buffer, cam, camLeft, camUp, crawlAt(i), crawlAt(i + 1),
                    crawlSeed + i, w, VOLT, a, 4);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, crawlAt(i), crawlAt(i + 1),
                    crawlSeed + i, w * 0.4F, CORE, a * 0.9F, 4);
        }
        Vec3 hot = source.add(dir.scale(reach() * 0.07));
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, hot.x, hot.y, hot.z,
                (float) (reach() * 0.16 * charge), (float) (reach() * 0.04), 4,
                CORE, VOLT, 0.35F * charge * fade, t * 0.3F);
    }

    /** Touch drawn: a ripple ring, disc and star opening out of the impact point. */
    private void drawTouch(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (touch <= 0.03F || missed) {
            return;
        }
        double half = hideHalf();
        // Open grows from 0 to 1 as touch decays, so the ring widens while it fades.
        float open = 1.0F - touch;
        float a = touch * fade;
        Vec3 c = impactPoint;
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, dir,
                (float) (half * (0.22 + 1.05 * open)),
                (float) (half * 0.09 * touch + 0.01), VOLT, 0.60F * a, RING_SIDES);
        FxGeometry.disc(buffer, cam, c, dir, (float) (half * (0.18 + 0.30 * open)),
                RING_SIDES, WHITE, CORE, 0.50F * a, 0.0F);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                (float) (half * 0.55), (float) (half * 0.12), 4, WHITE, VOLT,
                0.45F * a, t * 0.25F);
    }

    /** The held lock: the crackle web on the target, a ground ring and currents
     *  climbing from the ground to the web. */
    private void drawLock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (lock == null || held <= 0.03F || missed) {
            return;
        }
        // Each burst starts at full strength and eases down.
        float since = t - burstAt;
        // Since is measured in ticks from the latest burst. At 2 ticks in, burst is 1 - 2/4 = 0.5.
        float burst = 1.0F - clamp01(since / BURST_TICKS);
        if (burst <= 0.02F) {
            return;
        }
        double half = hideHalf();
        float w = (float) (half * 0.030);
        float a = 0.70F * burst * held * fade;
        for (int i = 0; i < lock.length; i++) {
            Vec3 from = lockAt(i);
            // A stride of 2 over 7 points traces a seven-pointed star across the target.
            Vec3 to = lockAt((i + 2) % lock.length);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, burstSeed + i, w,
                    VOLT, a, 4);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, burstSeed + i,
                    w * 0.38F, CORE, a * 0.85F, 4);
        }
        // Earth is only set by lockAct on ticks without a miss. Until then only the web is drawn.
        if (earth == null) {
            return;
        }
        // The ground field.
        FxGeometry.ring(buffer, cam, earth.x, earth.y + EARTH_LIFT, earth.z,
                (float) (half * 1.05), (float) (half * 0.16), FORK,
                0.34F * burst * held * fade, RING_SIDES);
        // Ground currents climbing to the web, slowly rotating around the target.
        for (int i = 0; i < EARTH_FORKS; i++) {
            // Forks start from web points 0, 3 and 6.
            Vec3 from = lockAt((i * 3) % lock.length);
            // The feet are spaced 120 degrees apart and turn 0.05 radians per tick, which takes
            // about 126 ticks per revolution.
            double ang = Math.PI * 2.0 / EARTH_FORKS * i + t * 0.05;
            Vec3 down = new Vec3(earth.x + Math.cos(ang) * half * 0.9,
                    earth.y + EARTH_LIFT, earth.z + Math.sin(ang) * half * 0.9);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, down, burstSeed + 31 + i,
                    w * 0.7F, FORK, 0.45F * burst * held * fade, 5);
        }
    }
}
