package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fake Tears: two welling eyes release three tears that fall, land and
 * spread into pools, then a thinning skin wraps the target before the eyes
 * go dry.
 *
 * <h3>Phase map (nominal ticks, scaled to the actual duration)</h3>
 * <ol>
 *   <li><b>well</b> (0 .. 16) - the eyes swell and the user gathers in; the
 *       three tears are released at {@link #pinchTicks}.</li>
 *   <li><b>pity</b> (16 .. 26) - the tears land and leave pools
 *       ({@link Pool}) that breathe soft motes upward.</li>
 *   <li><b>thin</b> (26 .. 36) - a skin builds over the target's body and
 *       thins out; the target is struck.</li>
 *   <li><b>the dry</b> (36 .. 46) - the tears are cleared and the eyes fade
 *       to dim rings.</li>
 * </ol>
 *
 * <p>Tears fall to {@code floorY}, which {@link #measure} keeps at least a
 * face's height below the mouth.</p>
 */
final class FakeTearsFx extends AbstractMoveFx {

    private static final int TEAR_GLASS = 0xFFBFE4FF;
    private static final int TEAR_CORE = 0xFFFFFFFF;
    private static final int PITY_PINK = 0xFFFF9FD0;
    private static final int PITY_SOFT = 0xFFFFD8EC;
    private static final int INNER_BLUE = 0xFF6FA8FF;
    private static final int INNER_PALE = 0xFFD5E9FF;
    private static final int DRY = 0xFFFFF4FA;

    private static final int NOMINAL_TICKS = 46;
    private static final int WELL_END_N = 16;
    private static final int POOL_END_N = 26;
    private static final int THIN_END_N = 36;

    // --- the two eyes ------------------------------------------------------

    /** Sideways offset of each eye from the mouth, in {@link #faceSpan} units. */
    private static final double EYE_SPREAD = 0.17;
    private static final double EYE_LIFT = 0.11;
    private static final double MENISCUS_R = 0.16;
    private static final int MENISCUS_RINGS = 3;
    private static final int MENISCUS_SIDES = 10;

    // --- hollow well + the three tears ---------------------------------------

    /** {@code pinchTicks[k]} = wellEnd − this (at least 2). */
    private static final int[] PINCH_BACK = {8, 4, 0};
    private static final int BIG_DROP = 1; // the second pinched tear is the big one
    private static final float BIG_DROP_SCALE = 1.5F;
    private static final int TRAIL_POINTS = 5;

    // --- tears in flight, pools, dry sockets -----------------------------------

    private static final double DROP_R = 0.1; // × faceSpan
    private static final double DROP_PUSH = 0.06; // initial downward speed
    private static final double DROP_GRAVITY = 0.022;
    private static final int DROP_MAX = 8;
    private static final int DROP_LINGER = 16; // ticks after spawn before a landed tear is removed
    private static final int POOL_MAX = 6;
    private static final int POOL_LIFE = 34;
    private static final double POOL_R = 0.3; // × bodySpan
    private static final double BLOOM_H = 0.55; // bloom column height × bodySpan
    private static final int POOL_SIDES = 14;
    private static final int SKIN_RINGS = 8; // latitude bands, pole to pole
    private static final int SKIN_SIDES = 18; // longitude columns
    private static final int SKIN_RIBS = 8; // fading guide ribs
    private static final double SKIN_FIT = 1.03; // × the body box half-widths

    private static final float SKIN_FULL = 0.5F;
    private static final float SKIN_THIN = 0.11F;
    private static final float RIB_FULL = 0.03F;
    private static final float RIB_THIN = 0.008F;
    private static final float DRY_FLASH = 4.0F;
    private static final double GROUND_CLEAR = 0.03;

    private final List<Drop> drops = new ArrayList<>();
    private final List<Pool> pools = new ArrayList<>();
    private final int wellEnd, poolEnd, thinEnd;
    private final int[] pinchTicks = new int[PINCH_BACK.length];
    private double bodySpan = 1.0;
    private double floorY;
    private boolean skinUp, sagged, dry;

    FakeTearsFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.wellEnd = beat(WELL_END_N);
        // Each later phase is forced at least 6 ticks after the one before, so short durations
        // still give pity and thin a visible span; with 10 ticks wellEnd is 3, poolEnd becomes 9
        // and thinEnd 15, running past the duration.
        this.poolEnd = Math.max(wellEnd + 6, beat(POOL_END_N));
        this.thinEnd = Math.max(poolEnd + 6, beat(THIN_END_N));
        for (int i = 0; i < PINCH_BACK.length; i++) {
            // The floor of 2 keeps every pinch tick past age 1, so a tear is never released on the
            // same tick as the opening channel and sway; with a short duration several pinches can
            // share tick 2 and all fire together.
            pinchTicks[i] = Math.max(2, wellEnd - PINCH_BACK[i]);
        }
        floorY = targetFallback.y;
    }

    // --- one tear ----------------------------------------------------------

    private static final class Drop {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float size = 1.0F;
        final List<Vec3> trail = new ArrayList<>();
        int born;
        boolean landed;
    }

    /** One tear's pool. */
    private static final class Pool {
        Vec3 at;
        int born;
    }

    private int beat(int nominalBeat) {
        // Scales a nominal tick to the real duration and never returns below 1; with a duration of
        // 92, beat(16) gives 32.
        return Math.max(1, Math.round(nominalBeat * duration / (float) NOMINAL_TICKS));
    }

    private void measure() {
        this.bodySpan = Math.max(0.9, targetBox.getSize());
        double feet = ground().y;
        // keep the floor at least a face's height below the mouth
        this.floorY = Math.min(feet, mouth().y - Math.max(0.8, faceSpan() * 1.25));
    }

    private double faceSpan() {
        // Clamps the face size to 0.7..2.0 so very small or very large targets still get readable
        // eyes and tears.
        return Math.max(0.7, Math.min(2.0, bodySpan));
    }

    /** Horizontal vector perpendicular to {@code dir}. */
    private Vec3 flatSide() {
        Vec3 s = new Vec3(-dir.z, 0.0, dir.x);
        // When dir is vertical or zero the perpendicular collapses, so a fixed X axis is used in
        // its place to avoid normalizing a zero vector.
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : s.normalize();
    }

    /** An eye; {@code s} picks the side (-1 or +1). */
    private Vec3 eye(int s) {
        return mouth().add(flatSide().scale(s * faceSpan() * EYE_SPREAD))
                .add(0.0, faceSpan() * EYE_LIFT, 0.0);
    }

    private static float ease(float k) {
        // Smoothstep on the input clamped to 0..1: 0.5 maps to 0.5, 0.25 maps to 0.15625.
        float c = k < 0 ? 0 : (k > 1 ? 1 : k);
        return c * c * (3 - 2 * c);
    }

    // --- timeline ----------------------------------------------------------

    @Override
    protected void onTick() {
        // Measuring first keeps bodySpan and floorY current for the drops, pools and phase code
        // that run later in this tick.
        measure();
        // Drops move on every tick, whatever the phase, so tears released late in the well still
        // fall and land during pity.
        advanceDrops();
        if (!dry) {
            // motes rising from the pools
            poolBreath();
        }
        if (age <= wellEnd) {
            well();
        } else if (age <= poolEnd) {
            pity();
        } else if (age <= thinEnd) {
            thin();
        } else {
            theDry();
        }
    }

    // --- phase 1: the well ----------------------------------------------------

    private void well() {
        if (age == 1) {
            channelSelf(wellEnd + 4F);
            swaySelf(3, 9F);
            sound(mouth(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.20F, 1.05F);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.14F, 1.6F);
        }
        gatherSelf(0.24F);
        if (age % 5 == 0) {
            float k = age / (float) Math.max(1, wellEnd);
            sound(mouth(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.14F, Math.max(0.6F, 1.2F - k * 0.45F));
        }
        // release each tear on its pinch tick, alternating eyes
        for (int i = 0; i < pinchTicks.length; i++) {
            if (age == pinchTicks[i]) {
                // Even indices use the +1 eye and odd indices the -1 eye, so the three tears go
                // right, left, right.
                pinch(i % 2 == 0 ? 1 : -1, i);
            }
        }
    }

    // --- phase 2: pity -------------------------------------------

    private void pity() {
        if (age == wellEnd + 1) {
            // The sway is sized to last through pity and thin, with at least 2.
            swaySelf(2, Math.max(2F, (thinEnd - (wellEnd + 1)) / 2F));
        }
        gatherSelf(0.16F);
        if (age % 6 == 0) {
            sound(mouth(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.12F, 0.75F);
        }
    }

    /** Soft motes drifting up from each pool. */
    private void poolBreath() {
        for (Pool p : pools) {
            // Adding the pool's birth tick staggers pools so they do not all breathe on the same
            // tick.
            if ((age + p.born) % 4 != 0) {
                continue;
            }
            Vec3 at = MoveFxDraw.onFlatRing(p.at.add(0.0, 0.05, 0.0),
                    (float) (POOL_R * bodySpan * 0.6), rnd.nextDouble() * Math.PI * 2);
            mote(at, new Vec3(0.0, 0.014 + rnd.nextDouble() * 0.01, 0.0),
                    18 + rnd.nextInt(8), 0.026F, PITY_SOFT, PITY_PINK, 0F, 0.97F);
        }
    }

    // --- phase 3: thin ---------------------------------------------------

    private void thin() {
        if (!skinUp) {
            skinUp = true;
            sound(targetCenter, SoundEvents.GLASS_PLACE, 0.26F, 1.2F);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.20F, 0.9F);
        }
        if (age % 4 == 0) {
            float k = (age - poolEnd) / (float) Math.max(1, thinEnd - poolEnd);
            // the tapping pitch rises as the skin thins
            sound(onTargetBody(), SoundEvents.GLASS_HIT, 0.08F, 0.95F + k * 0.7F);
        }
        // The strike happens once, two ticks into the thin phase; the flag keeps it from repeating
        // on later ticks.
        if (!sagged && age >= poolEnd + 2) {
            sagged = true;
            strikeTarget(0.40F, React.WOOZY);
            traumaNear(0.10F, 14.0);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.24F, 0.6F);
        }
        if (age % 3 == 0) {
            // motes drifting down off the skin
            Vec3 at = skinPoint(rnd.nextDouble() * Math.PI - Math.PI / 2,
                    rnd.nextDouble() * Math.PI * 2);
            mote(at, new Vec3(0.0, -0.012, 0.0),
                    14 + rnd.nextInt(6), 0.024F, INNER_PALE, INNER_BLUE, 0F, 0.96F);
        }
    }

    // --- phase 4: the dry ----------------------------------------------------------------

    private void theDry() {
        if (!dry) {
            dry = true;
            // Tears in flight or still lingering are dropped at once, while pools stay and fade
            // out in blooms.
            drops.clear();
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22F, 2.0F);
            sound(mouth(), SoundEvents.CANDLE_EXTINGUISH, 0.20F, 1.5F);
            // a last burst of motes at each eye
            for (int s = -1; s <= 1; s += 2) {
                for (int i = 0; i < 5; i++) {
                    mote(eye(s).add(jitter(faceSpan() * 0.04)), jitter(0.01),
                            8 + rnd.nextInt(4), 0.026F, DRY, TEAR_CORE, 0F, 0.92F);
                }
            }
        }
    }

    // --- tears --------------------------------------------------------------------------

    private void pinch(int side, int index) {
        // Only three pinches exist, so this cap is never reached in normal use; it bounds the list
        // if more pinch indices are added.
        if (drops.size() >= DROP_MAX) {
            return;
        }
        Drop d = new Drop();
        // start just below the eye's meniscus
        d.pos = eye(side).subtract(0.0, faceSpan() * MENISCUS_R * 0.8, 0.0);
        d.prev = d.pos;
        d.vel = new Vec3(0.0, -DROP_PUSH, 0.0).add(dir.scale(0.006));
        d.size = index == BIG_DROP ? BIG_DROP_SCALE : 1.0F;
        d.born = age;
        d.trail.add(d.pos);
        drops.add(d);
        sound(d.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.16F, index == BIG_DROP ? 1.15F : 1.4F);
    }

    private void advanceDrops() {
        for (Iterator<Drop> it = drops.iterator(); it.hasNext(); ) {
            Drop d = it.next();
            if (d.landed) {
                d.prev = d.pos;
                // A landed tear is removed once more than DROP_LINGER ticks have passed since it
                // was born, not since it landed, so a slow fall leaves it less time on the ground.
                if (age - d.born > DROP_LINGER) {
                    it.remove();
                }
                continue;
            }
            // prev is saved before moving so rendering can interpolate between the two most recent
            // positions.
            d.prev = d.pos;
            d.vel = d.vel.add(0.0, -DROP_GRAVITY, 0.0);
            d.pos = d.pos.add(d.vel);
            d.trail.add(d.pos);
            // Keeps only the newest TRAIL_POINTS positions for the streak behind the tear.
            while (d.trail.size() > TRAIL_POINTS) {
                d.trail.remove(0);
            }
            if (d.pos.y <= floorY + GROUND_CLEAR) {
                d.landed = true;
                // Clamp onto the floor so the pool and splash sit at the same height whatever the
                // overshoot of the last step.
                d.pos = new Vec3(d.pos.x, floorY + GROUND_CLEAR, d.pos.z);
                land(d.pos);
            }
        }
        for (Iterator<Pool> it = pools.iterator(); it.hasNext(); ) {
            // Pools expire by age alone, POOL_LIFE ticks after they form.
            if (age - it.next().born > POOL_LIFE) {
                it.remove();
            }
        }
    }

    /** Splash, motes up out of the spot, and the pool where it fell. */
    private void land(Vec3 at) {
        // Past POOL_MAX pools a landing still splashes and throws motes but adds no pool.
        if (pools.size() < POOL_MAX) {
            Pool p = new Pool();
            p.at = at;
            p.born = age;
            pools.add(p);
        }
        sound(at, SoundEvents.SPLASH_POTION_BREAK, 0.16F, 1.55F);
        sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.12F, 0.85F);
        for (int i = 0; i < 5; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            mote(at.add(Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05),
                    new Vec3(Math.cos(a) * 0.02, 0.035 + rnd.nextDouble() * 0.02, Math.sin(a) * 0.02),
                    12 + rnd.nextInt(6), 0.022F, TEAR_CORE, TEAR_GLASS, 0.004F, 0.94F);
        }
    }

    // --- the skin ----------------------------------------------------------------

    /** Point on an ellipsoid fitted to the target's box; lat and lon in radians. */
    private Vec3 skinPoint(double lat, double lon) {
        double hx = Math.max(0.28, targetBox.getXsize() * 0.5) * SKIN_FIT;
        double hz = Math.max(0.28, targetBox.getZsize() * 0.5) * SKIN_FIT;
        // The vertical span starts GROUND_CLEAR above the box bottom so the skin's lower pole does
        // not clip into the ground.
        double span = Math.max(0.6, targetBox.getYsize()) - GROUND_CLEAR;
        double ca = Math.cos(lat);
        // lat runs from -pi/2 to pi/2 and maps linearly in sine to the bottom and top of the span;
        // lat 0 lands at mid-height.
        double y = targetBox.minY + GROUND_CLEAR + (Math.sin(lat) * 0.5 + 0.5) * span;
        return new Vec3(targetCenter.x + ca * Math.cos(lon) * hx, y,
                targetCenter.z + ca * Math.sin(lon) * hz);
    }

    // --- rendering ------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        eyes(buffer, cam, camLeft, camUp, t);
        tears(buffer, cam, camLeft, camUp, t);
        blooms(buffer, cam, t);
        if (t > poolEnd) {
            ribs(buffer, cam, t);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The skin exists only from the thin phase on, matching the rib check in renderCore.
        if (t <= poolEnd) {
            return;
        }
        // the skin is drawn in the dark pass once the thin phase starts
        skin(fog, cam, t);
    }

    /** The two eyes: wet glass, pupil and lower lid; a dimming ring once dry. */
    private void eyes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // 0 → 1 over the well phase
        float well = ease(t / Math.max(1, wellEnd));
        float r = (float) (faceSpan() * MENISCUS_R);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 c = eye(s);
            if (!dry) {
                float swell = 0.55F + 0.45F * well + 0.06F * (float) Math.sin(t * 0.55 + s);
                float alpha = 0.70F * fade;
                // the wet glass
                FxGeometry.sphereBand(buffer, cam, c, dir, r * swell, -(float) (Math.PI * 0.3),
                        (float) (Math.PI / 2), MENISCUS_RINGS, MENISCUS_SIDES, TEAR_GLASS, TEAR_CORE,
                        alpha * 0.45F, alpha);
                // the pupil
                FxGeometry.disc(buffer, cam, c.subtract(dir.scale(r * 0.15)), dir, r * swell * 0.92F,
                        MENISCUS_SIDES, TEAR_CORE, TEAR_GLASS, alpha * 0.30F, 0.0F);
                // the lower lid
                Vec3 lidL = c.add(flatSide().scale(-r * 1.15)).subtract(0, r * 0.75, 0);
                Vec3 lidR = c.add(flatSide().scale(r * 1.15)).subtract(0, r * 0.75, 0);
                Vec3 lidM = c.subtract(0, r * 1.05, 0);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, new Vec3[]{lidL, lidM, lidR}, r * 0.3F, r * 0.3F,
                        TEAR_CORE, TEAR_GLASS, alpha, alpha * 0.6F);
            } else {
                // dry: a ring that dims over DRY_FLASH ticks
                float k = Math.max(0.0F, 1.0F - (t - thinEnd) / DRY_FLASH);
                float alpha = (0.35F + 0.65F * k) * fade;
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * 1.05F, r * 0.16F, DRY, alpha, 12);
            }
        }
    }

    /** Tears in flight and on the ground. */
    private void tears(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Drop d : drops) {
            float since = t - d.born;
            float r = (float) (faceSpan() * DROP_R) * d.size;
            // A landed tear fades by 0.05 per tick from 0.80 and is skipped after about 16 ticks,
            // in step with DROP_LINGER.
            float alpha = (d.landed ? Math.max(0.0F, 0.80F - since * 0.05F) : 0.95F) * fade;
            if (alpha <= 0.02F) {
                continue;
            }
            // interpolate between the last two positions by the partial tick
            float frac = t - age;
            Vec3 at = d.prev == null ? d.pos : d.prev.lerp(d.pos, frac < 0 ? 0 : Math.min(1F, frac));
            // The tear's up axis points against its velocity, so the streak trails behind the
            // direction of fall.
            Vec3 up = d.vel.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : d.vel.normalize().scale(-1.0);
            // the drop itself: wet sphere
            FxGeometry.sphereBand(buffer, cam, at, up, r, -(float) (Math.PI / 2), (float) (Math.PI / 4),
                    2, 8, TEAR_GLASS, TEAR_CORE, alpha * 0.7F, alpha);
            // the falling stretch
            FxGeometry.cylinder(buffer, cam, at.add(up.scale(r * 0.2)), at.add(up.scale(r * 2.1)),
                    r * 0.85F, 0.0F, 8, TEAR_CORE, TEAR_GLASS, alpha, alpha * 0.4F);
            // a small highlight
            FxGeometry.disc(buffer, cam, at.add(up.scale(r * 0.55)).add(flatSide().scale(r * 0.4)),
                    up, r * 0.32F, 8, TEAR_CORE, TEAR_CORE, alpha, 0.0F);
            if (!d.landed && d.trail.size() > 1) {
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, d.trail.toArray(new Vec3[0]),
                        r * 0.3F, r * 1.1F, TEAR_GLASS, TEAR_CORE, alpha * 0.2F, alpha * 0.55F);
            }
        }
    }

    /** The pools and the light rising from them. */
    private void blooms(VertexConsumer buffer, Vec3 cam, float t) {
        // fade the pools out once the dry begins
        float out = dry ? Math.max(0.0F, 1.0F - (t - thinEnd) / 5.0F) : 1.0F;
        if (out <= 0.02F) {
            return;
        }
        for (Pool p : pools) {
            // k goes 0 at spawn to 1 at expiry; the sine below gives alpha a rise and fall peaking
            // at k = 0.5.
            float k = (t - p.born) / (float) POOL_LIFE; // 0 spawn → 1 over
            if (k < 0.0F || k > 1.0F) {
                continue;
            }
            float alpha = (float) Math.sin(Math.min(1.0F, k) * Math.PI) * 0.55F * out * fade;
            if (alpha <= 0.02F) {
                continue;
            }
            float r = (float) (POOL_R * bodySpan);
            // Raised 0.02 above the floor, and never below it, so the pool does not z-fight with
            // the ground when the floor has risen since landing.
            Vec3 at = new Vec3(p.at.x, Math.max(p.at.y, floorY + GROUND_CLEAR) + 0.02, p.at.z);
            // the pool disc, spreading
            FxGeometry.disc(buffer, cam, at, new Vec3(0.0, 1.0, 0.0), r * (0.4F + 0.3F * k),
                    POOL_SIDES, PITY_SOFT, PITY_PINK, alpha * 0.8F, 0.0F);
            // its lip
            FxGeometry.ring(buffer, cam, at.x, at.y, at.z, r * (0.5F + 0.9F * k), r * 0.2F, PITY_PINK, alpha * 0.7F, POOL_SIDES);
            // the light coming back UP out of it
            FxGeometry.cylinder(buffer, cam, at, at.add(0.0, BLOOM_H * bodySpan, 0.0),
                    r * 0.55F, r * 0.10F, POOL_SIDES, PITY_PINK, PITY_SOFT, alpha * 0.22F, 0.0F);
        }
    }

    /** The skin over the target's body, thinning through the thin phase. */
    private void skin(VertexConsumer buffer, Vec3 cam, float t) {
        float k = ease((t - poolEnd) / Math.max(1, thinEnd - poolEnd));
        float body = SKIN_FULL + (SKIN_THIN - SKIN_FULL) * k;
        for (int r = 0; r < SKIN_RINGS; r++) {
            double lat0 = -Math.PI / 2 + Math.PI * r / SKIN_RINGS;
            double lat1 = -Math.PI / 2 + Math.PI * (r + 1) / SKIN_RINGS;
            // lower bands thin out faster than upper ones
            float bias = 1.0F - k * (1.0F - r / (float) SKIN_RINGS) * 0.85F;
            float alpha = body * bias * fade;
            // Bands too faint to see are skipped to save the 18 quads each would cost.
            if (alpha <= 0.015F) {
                continue;
            }
            for (int i = 0; i < SKIN_SIDES; i++) {
                double lon0 = Math.PI * 2 / SKIN_SIDES * i;
                double lon1 = Math.PI * 2 / SKIN_SIDES * (i + 1);
                Vec3 p00 = skinPoint(lat0, lon0);
                Vec3 p01 = skinPoint(lat0, lon1);
                Vec3 p11 = skinPoint(lat1, lon1);
                Vec3 p10 = skinPoint(lat1, lon0);
                FxGeometry.quadShaded(buffer, cam, p00.x, p00.y, p00.z, INNER_BLUE, alpha,
                        p01.x, p01.y, p01.z, INNER_BLUE, alpha,
                        p11.x, p11.y, p11.z, INNER_PALE, alpha * 0.8F,
                        p10.x, p10.y, p10.z, INNER_PALE, alpha * 0.8F);
            }
        }
    }

    /** Meridian ribs over the skin, thinning as it fades. */
    private void ribs(VertexConsumer buffer, Vec3 cam, float t) {
        float k = ease((t - poolEnd) / Math.max(1, thinEnd - poolEnd));
        float rib = RIB_FULL + (RIB_THIN - RIB_FULL) * k;
        for (int i = 0; i < SKIN_RIBS; i++) {
            double lon = Math.PI * 2 / SKIN_RIBS * i;
            Vec3 prev = skinPoint(-Math.PI / 2, lon);
            for (int s = 1; s <= SKIN_RINGS; s++) {
                Vec3 next = skinPoint(-Math.PI / 2 + Math.PI * s / SKIN_RINGS, lon);
                FxGeometry.cylinder(buffer, cam, prev, next, rib, rib, 3, INNER_PALE,
                        INNER_BLUE, 0.75F * fade, 0.60F * fade);
                prev = next;
            }
        }
    }
}
