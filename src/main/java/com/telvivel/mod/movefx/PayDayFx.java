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
 * Pay Day. The caster gathers gold into a glowing purse, flings a volley of coins at the foe,
 * and the coins rattle off it, skip once on the ground and settle.
 *
 * <p>The beats are scaled onto the cast length:
 *
 * <ol>
 *   <li><b>Tally</b> &mdash; gold motes gather into a purse held before the caster.</li>
 *   <li><b>Fling</b> &mdash; the purse bursts and the coins are thrown in an arc onto the foe.</li>
 *   <li><b>Rattle</b> &mdash; the foe is struck; coins that reach it glance away.</li>
 *   <li><b>Payout</b> &mdash; settled coins glint on the floor.</li>
 * </ol>
 *
 * Coins are drawn as 5-sided drums on the dark layer; glints, streaks and flashes go on the core
 * layer.
 */
final class PayDayFx extends AbstractMoveFx {

    // --- Palette: warm gold tones only.
    private static final int GOLD        = 0xFFFFD34A; // saturated coin gold
    private static final int PALE_GOLD   = 0xFFFFEFA8; // hot metal / embers
    private static final int BRASS       = 0xFFC28B2E; // shadowed coin
    private static final int DEEP_BRASS  = 0xFF7C5516; // rim
    private static final int WHITE       = 0xFFFFFBE8;
    private static final int DUST        = 0xFF4A3A1C; // coin dust

    /** Nominal cast length, in ticks. */
    private static final int NOMINAL = 46;

    // --- Cast beats, nominal ticks. ---
    /** Tally: the purse gathers in the caster&rsquo;s paw. */
    private static final int WIND_NOMINAL   = 14;
    /** Anchor for the coin impact (clamped to the contact). */
    private static final int RATTLE_NOMINAL = 24;
    /** Anchor for the purse fling. */
    private static final int FLING_NOMINAL  = 17;
    /** Settled coins start glinting from here. */
    private static final int PAYOUT_NOMINAL = 36;

    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    /** Ticks between the caster's thrust and the fling. */
    private static final int THRUST_LAG = 4;

    // --- Coins. ---
    private static final int COINS = 14;
    /** Coin disc is {@value} sides&mdash;a chunky, low-poly coin that reads tilted. */
    private static final int COIN_SIDES = 5;
    /** Gravity on a flying coin, blocks/tick&sup2;. */
    private static final float COIN_GRAV = 0.048f;
    /** Horizontal speed kept on the skip bounce. */
    private static final double SKIP_KEEP = 0.34;
    /**
     * How far above the surface a coin rests, so it doesn&rsquo;t clip the floor. Also the height
     * at which a falling coin counts as landed.
     */
    private static final double REST_LIFT = 0.055;
    /** Sideways scatter of the volley, as a fraction of the throw distance. */
    private static final double SPREAD = 0.17;

    // --- Linger. ---
    /** Ticks a ground clink ring lingers after a skip. */
    private static final int CLINK_LIFE = 6;
    /** Cap on simultaneously-visible clink rings. */
    private static final int MAX_CLINKS = 10;

    /**
     * Resting coins face this normal, and it is the reference axis for most spin frames.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A single falling / bouncing / resting coin. */
    private static final class Coin {
        Vec3 pos, prev;
        Vec3 vel;
        /** Spin frame&mdash;the coin face normal turns in the (spinU, spinV) plane. */
        Vec3 spinU, spinV;
        double spinSpeed;     // rad/tick
        double spinPhase;     // rad
        float radius;
        /**
         * Only values 0 and 1 are used; a second landing rests the coin instead of skipping it
         * again.
         */
        int skips;            // 0 = not landed yet, 1 = skipped once
        boolean glanced;      // already knocked off the foe (or the strike missed)
        boolean rested;       // landed flat on the floor
        /** Surface height under the coin, cached until it bounces again. */
        double floor = Double.NaN;
    }

    /** A recent coin clink ring &mdash;fades over {@link #CLINK_LIFE}. */
    private static final class Clink { Vec3 at; int born; }

    private final Entity user;
    private final List<Coin> coins = new ArrayList<>();
    private final List<Clink> clinks = new ArrayList<>();

    // --- Scaled cast beats, each clamped against its neighbours. ---
    private final int windEnd;
    private final int flingTick;
    private final int rattleTick;
    private final int payoutFrom;

    /** Purse intensity 0..1 &mdash;fills during the tally, cleared on the fling. */
    private float purseHeat;
    /** Once-only latches for the scaled events. */
    private boolean flung, rattled;
    /**
     * Set to 1 on impact and decayed each tick; the ring and flash stop drawing once it falls to
     * 0.04.
     */
    private float rattleFlash;

    /** Body box / reach measured once per tick. */
    private AABB bodyNow;
    /**
     * Zero until the first tick, which makes reach() measure on demand instead.
     */
    private double reachNow;

    PayDayFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale,
            int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        // The impact tick is the nominal anchor scaled, then held between 46% and 62% of the
        // duration; with duration 46 that is 24, inside 21..29. The lower bound wins if the two
        // bounds cross.
        this.rattleTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), scaled(RATTLE_NOMINAL)));
        // The fling lands at least three ticks before the impact so coins have flight time, and
        // never before tick 2; at duration 46 it is 17.
        this.flingTick = Math.max(2, Math.min(rattleTick - 3, scaled(FLING_NOMINAL)));
        // The tally ends one tick before the thrust (fling minus THRUST_LAG), so gathering never
        // overlaps the thrust; at duration 46 it is min(12, 14) = 12.
        this.windEnd = Math.max(1, Math.min(flingTick - THRUST_LAG - 1, scaled(WIND_NOMINAL)));
        // Payout starts at least six ticks after the impact and no later than two ticks before the
        // end; when those conflict the end bound wins.
        this.payoutFrom = Math.min(duration - 2, Math.max(rattleTick + 6, scaled(PAYOUT_NOMINAL)));
    }

    private int scaled(int nominal) {
        // Rescales a nominal tick onto the real duration, rounded, never below 1; 24 nominal at
        // duration 23 gives 12.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) { return k < 0 ? 0 : k > 1 ? 1 : k; }

    // -------------------------------------------------------------------------------------------------
    // Layout
    // -------------------------------------------------------------------------------------------------

    /** Caster body box &mdash;the user&rsquo;s drawn box, else a box around the source. */
    private AABB hitbox() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** The posed user box when there is one, else the hitbox. */
    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    /** Body &mdash;measured each {@link #onTick()}, measured on demand before the first tick. */
    private AABB body() {
        // Before the first tick no cached box exists, so layout calls made from the constructor
        // path still get a live measurement.
        if (bodyNow != null) return bodyNow;
        return measureBody();
    }

    /** Longest side of the body box. */
    private double measureReach() {
        AABB b = body();
        double r = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate box falls back to one block so radii and offsets derived from reach never
        // collapse to zero.
        return r > 0.001 ? r : 1.0;
    }

    private double reach() {
        if (reachNow > 0) return reachNow;
        return measureReach();
    }

    /** The purse tucks in the caster&rsquo;s paw, just in front of their body at chest height. */
    private Vec3 purse() {
        AABB b = body();
        Vec3 focus = b.getCenter().add(dir.scale(b.getXsize() * 0.46))
                .add(0.0, b.getYsize() * 0.06, 0.0);
        return mainHand(focus);
    }

    /** Orthonormal spin frame for one coin &mdash;the plane the coin face normal sweeps. */
    private Vec3[] spinFrame() {
        Vec3 u = jitter(1.0);
        // A zero jitter cannot be normalised, so the x axis stands in.
        u = u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
        // Crossing with UP when u is near vertical would give a near-zero vector, so the x axis is
        // used as reference instead.
        Vec3 ref = Math.abs(u.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 v = u.cross(ref).normalize();
        return new Vec3[] { u, v };
    }

    /** {@code u} tumbling in the {@code (u, v)} plane at angle {@code a}. */
    private static Vec3 tumble(Vec3 u, Vec3 v, double a) {
        return u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
    }

    /** The coin&rsquo;s spin axis flattened onto the ground, for the glint across a resting coin. */
    private static Vec3 flatGlint(Coin c) {
        Vec3 flat = new Vec3(c.spinU.x, 0.0, c.spinU.z);
        // A spin axis pointing straight up flattens to nothing; the other frame axis is then used,
        // and drawFlight skips the coin if both vanish.
        return flat.lengthSqr() > 1e-6 ? flat : new Vec3(c.spinV.x, 0.0, c.spinV.z);
    }

    // -------------------------------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------------------------------

    private void fling() {
        Vec3 start = purse();
        Vec3 toTarget = impactPoint.subtract(start);
        Vec3 flat = new Vec3(toTarget.x, 0, toTarget.z);
        // The sideways scatter axis is perpendicular to the horizontal throw; a purely vertical
        // throw has none, so z is used.
        Vec3 lat = flat.lengthSqr() > 1e-6 ? new Vec3(-flat.z, 0, flat.x).normalize()
                                           : new Vec3(0, 0, 1);
        // Flight time is the gap from fling to impact, but at least three ticks so the launch
        // velocity stays bounded.
        double airborne = Math.max(3, rattleTick - flingTick);

        // Each coin aims at a point scattered sideways and vertically around the impact point.
        double scatter = Math.max(toTarget.length() * SPREAD, reach() * 0.35);
        for (int i = 0; i < COINS; i++) {
            Coin c = new Coin();
            Vec3 aim = impactPoint.add(lat.scale((rnd.nextDouble() - 0.5) * 2.0 * scatter))
                    .add(0.0, (rnd.nextDouble() - 0.45) * scatter, 0.0);
            Vec3 need = aim.subtract(start);
            c.pos = start.add(jitter(reach() * 0.05));
            c.prev = c.pos;
            // the upward lift offsets the gravity of the flight, so the coin reaches its aim on time
            c.vel = need.scale(1.0 / airborne).add(0.0, COIN_GRAV * (airborne + 1) * 0.5, 0.0);
            c.radius = (float) (reach() * (0.055 + rnd.nextDouble() * 0.035)) * scale;

            Vec3[] f = spinFrame();
            c.spinU = f[0];
            c.spinV = f[1];
            c.spinSpeed = 0.30 + rnd.nextDouble() * 0.28;
            c.spinPhase = rnd.nextDouble() * Math.PI * 2.0;
            coins.add(c);
        }
    }

    // -------------------------------------------------------------------------------------------------
    // Coin events
    // -------------------------------------------------------------------------------------------------

    /** A coin clink ring at {@code at} &mdash;capped so the linger list stays bounded. */
    private void clink(Vec3 at) {
        // Oldest ring is dropped first, so at most MAX_CLINKS rings are kept.
        if (clinks.size() >= MAX_CLINKS) clinks.remove(0);
        Clink k = new Clink();
        k.at = at;
        k.born = age;
        clinks.add(k);
    }

    private void glance(Coin c) {
        c.glanced = true;
        Vec3 outward = c.pos.subtract(targetCenter);
        // A coin sitting exactly at the target centre has no outward direction, so it bounces back
        // along the throw.
        Vec3 bounce = outward.lengthSqr() > 1e-6 ? outward.normalize() : dir.scale(-1);
        // The rebound keeps 42% of the incoming speed plus a small upward pop.
        c.vel = bounce.scale(c.vel.length() * 0.42).add(0.0, 0.11, 0.0).add(jitter(0.03));
        c.spinSpeed *= 1.6;
        c.floor = Double.NaN;   // knocked away, recompute the surface when it falls back
        for (int i = 0; i < 3; i++) {
            mote(c.pos, bounce.scale(0.06 + rnd.nextDouble() * 0.10).add(0.0, 0.05, 0.0),
                    10 + rnd.nextInt(6), 0.045f * scale, WHITE, GOLD, 0.012f, 0.94f);
        }
        if (rnd.nextInt(3) == 0) {
            sound(c.pos, SoundEvents.COPPER_HIT, 0.45f, 1.4f + rnd.nextFloat() * 0.5f);
        }
    }

    private void rest(Coin c) {
        c.rested = true;
        c.vel = Vec3.ZERO;
        if (rnd.nextInt(3) == 0) {
            sound(c.pos, SoundEvents.COPPER_PLACE, 0.5f, 1.25f + rnd.nextFloat() * 0.45f);
        }
        puff(c.pos.add(0.0, 0.03, 0.0), jitter(0.015).add(0.0, 0.012, 0.0),
                14 + rnd.nextInt(8), 0.12f, 0.02f, DUST, 0.20f, 0.0014f, 0.93f);
    }

    private void advanceCoins() {
        for (Coin c : coins) {
            if (c.rested) continue;
            c.prev = c.pos;
            c.vel = c.vel.add(0.0, -COIN_GRAV, 0.0);
            c.pos = c.pos.add(c.vel);

            // Each coin can glance only once, and never after a miss; onMissed marks every coin as
            // glanced.
            if (!c.glanced && !missed && targetBox.inflate(c.radius).contains(c.pos)) {
                glance(c);
                // A glanced coin skips the landing checks this tick so it cannot also skip or rest
                // in the same step.
                continue;
            }
            // Landing is only tested while falling, so a freshly skipped coin rising past the
            // floor is not caught again.
            if (c.vel.y >= 0.0) continue; // still rising
            // The target's foot height is passed as the reference for finding the surface below
            // the coin.
            if (Double.isNaN(c.floor)) c.floor = surfaceUnder(c.pos.x, c.pos.z, targetBox.minY);
            // land only once the falling coin has come down onto the floor
            if (c.pos.y > c.floor + REST_LIFT) continue;
            c.pos = new Vec3(c.pos.x, c.floor + REST_LIFT, c.pos.z); // sit just above the surface
            if (c.skips == 0) {
                c.skips = 1;
                // one soft skip: a little speed is kept and the fall is turned upward, then it settles
                c.vel = new Vec3(c.vel.x * SKIP_KEEP, -c.vel.y * 0.36, c.vel.z * SKIP_KEEP);
                c.floor = Double.NaN; // bounced away &mdash;recompute the surface as it comes back down
                clink(c.pos);
                if (rnd.nextInt(2) == 0) {
                    sound(c.pos, SoundEvents.COPPER_HIT, 0.4f, 1.5f + rnd.nextFloat() * 0.5f);
                }
                mote(c.pos.add(0.0, 0.09, 0.0), new Vec3(0.0, 0.05, 0.0).add(jitter(0.03)),
                        8, 0.04f * scale, WHITE, PALE_GOLD, 0.01f, 0.95f);
            } else {
                rest(c);
            }
        }
    }

    @Override
    protected void onTick() {
        // Body and reach are cached once per tick, before any layout call below uses them.
        bodyNow = measureBody();
        reachNow = measureReach();
        rattleFlash *= 0.86f;

        // --- Tally: gold streams into the purse, which fills up over the wind-up. ---
        if (age <= windEnd) {
            gatherSelf(0.65f);
            // Divides by at least 2 so the purse fills over the whole tally; with windEnd 12 it
            // gains 1/12 per tick and reaches full on the last tally tick.
            float draw = 1.0f / Math.max(2, windEnd);
            purseHeat = Math.min(1.0f, purseHeat + draw);

            if (age == 1) {
                sound(hitbox().getCenter(), SoundEvents.ITEM_PICKUP, 0.55f, 0.85f);
                sound(hitbox().getCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.75f);
            }
            // Motes drift up around the purse every tick, and off the caster's body every third tick.
            Vec3 purseAt = purse();
            for (int i = 0; i < 2; i++) {
                mote(purseAt.add(jitter(reach() * 0.10)),
                        jitter(0.016).add(0.0, 0.018, 0.0), 9, 0.035f * scale,
                        PALE_GOLD, GOLD, -0.002f, 0.94f);
            }
            if (age % 3 == 0) {
                mote(onCasterBody(), new Vec3(0.0, 0.03, 0.0).add(jitter(0.014)),
                        12, 0.028f * scale, GOLD, PALE_GOLD, -0.002f, 0.95f);
            }
        }

        // --- Wind: thrust just before the fling ----------------------------------------------
        if (age == Math.max(1, flingTick - THRUST_LAG)) {
            thrustSelf(0.0f);
        }

        // --- The fling: the purse bursts and the coins take off ------------------------------
        if (age >= flingTick && !flung) {
            flung = true;
            purseHeat = 0f;
            Vec3 purseAt = purse();
            fling();
            sound(purseAt, SoundEvents.NOTE_BLOCK_PLING.value(), 0.85f, 1.85f);
            sound(purseAt, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7f, 1.35f);
            sound(purseAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.5f);
        }

        // --- The impact: the foe is rattled and dust kicks up around it -----------------------
        if (age >= rattleTick && !rattled) {
            rattled = true;
            rattleFlash = 1.0f;
            strikeTarget(0.7f, React.RATTLE);
            traumaNear(0.18f, 22.0);

            Vec3 at = impactPoint;
            sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.65f, 1.3f);
            sound(at, SoundEvents.COPPER_PLACE, 0.8f, 1.1f);
            sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.4f);

            if (!missed) {
                for (int i = 0; i < 14; i++) {
                    Vec3 d = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                    mote(onTargetBody(), d.scale(0.08 + rnd.nextDouble() * 0.16).add(0.0, 0.1, 0.0),
                            16 + rnd.nextInt(10), 0.045f * scale, rnd.nextBoolean() ? WHITE : PALE_GOLD,
                            GOLD, 0.026f, 0.94f);
                }
            }
            for (int i = 0; i < 6; i++) {
                Vec3 on = at.add(jitter(reach() * 0.5));
                Vec3 g = groundAt(on.x, on.z);
                puff(g.add(0.0, 0.05, 0.0), jitter(0.03).add(0.0, 0.025, 0.0),
                        20 + rnd.nextInt(10), 0.20f, 0.03f, DUST, 0.22f, 0.0016f, 0.94f);
            }
        }

        // --- Coins fly, glance, bounce, settle --------------------------------------------
        advanceCoins();

        // --- Payout: a glint rising off a settled coin now and then ---------------------------
        if (age >= payoutFrom && age % 4 == 0 && !coins.isEmpty()) {
            Coin c = coins.get(rnd.nextInt(coins.size()));
            if (c.rested) {
                mote(c.pos.add(0.0, c.radius * 0.6, 0.0),
                        new Vec3(0.0, 0.02, 0.0).add(jitter(0.01)), 12, 0.035f * scale,
                        WHITE, PALE_GOLD, -0.001f, 0.93f);
            }
        }
    }

    @Override
    protected void onMissed() {
        // Coins already flying will not glance off a foe that was missed, so they fall straight to
        // the floor.
        for (Coin c : coins) c.glanced = true; // a whiffed payday settles where it lands
    }

    // -------------------------------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------------------------------

    /** A coin &mdash;a flat chunky disc with a colour rim on its edge. */
    private static void coin(VertexConsumer buf, Vec3 cam, Vec3 pos, Vec3 normal, float r,
            int faceCol, int rim, float alpha) {
        // Nearly invisible coins are not drawn at all.
        if (alpha <= 0.02f) return;
        // Drum half-thickness is 16% of the radius, so each cap sits this far either side of the
        // centre.
        Vec3 th = normal.scale(r * 0.16);
        // chunky coin: a faceted drum &mdash;rim ring down the side, caps on both faces
        FxGeometry.cylinder(buf, cam, pos.subtract(th), pos.add(th), r, r,
                COIN_SIDES, rim, rim, alpha, alpha);
        FxGeometry.disc(buf, cam, pos.add(th), normal, r, COIN_SIDES, faceCol, rim, alpha, alpha);
        FxGeometry.disc(buf, cam, pos.subtract(th), normal, r, COIN_SIDES, faceCol, rim, alpha, alpha);
    }

    @Override
    protected void renderDark(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        // Sub-tick fraction used to interpolate flying coins between their last two positions;
        // resting coins stay put.
        float ft = clamp01(t - age);

        for (Coin c : coins) {
            Vec3 at = c.rested ? c.pos : c.prev.lerp(c.pos, ft);
            Vec3 n = c.rested ? UP : tumble(c.spinU, c.spinV, c.spinPhase + t * c.spinSpeed);
            // a resting coin shows the darker brass face
            int face = c.rested ? BRASS : GOLD;
            coin(buf, cam, at, n, c.radius, face, DEEP_BRASS, 0.95f * fade);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawPurse(buf, cam, camLeft, camUp, t);
        drawFlight(buf, cam, camLeft, camUp, t);
        drawRattle(buf, cam, camLeft, camUp, t);
        drawClinks(buf, cam, t);
    }

    /**
     * The tally purse &mdash;a glowing gold ball in the caster&rsquo;s paw with a warm haze, a few
     * sparkle spikes and gold flowing along the caster&rsquo;s edge, all growing with the purse heat.
     */
    private void drawPurse(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The purse is hidden once it is nearly empty, and at once when the fling zeroes its heat.
        if (purseHeat <= 0.04f || dying) return;
        Vec3 at = purse();
        float a = purseHeat * fade;
        float r = (float) (reach() * 0.16) * scale * purseHeat;

        // The sack: latitude bands shaded so it reads as a filled body rather than a flat card.
        FxGeometry.sphereBand(buf, cam, at, dir, r, -1.5708f, 1.5708f, 2, 8,
                GOLD, PALE_GOLD, 0.26f * a, 0.50f * a);
        // A soft warm haze around the gathered gold.
        FxGeometry.puff(buf, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.5f,
                GOLD, DEEP_BRASS, 0.34f * a, 10);
        // A few rotating sparkle spikes &mdash;the coins glinting inside before the throw.
        FxGeometry.starBurst(buf, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.6f, r * 0.30f,
                4, WHITE, PALE_GOLD, 0.30f * a, t * 0.35f);
        // Gold flowing along the caster's edge; the other side is tried when the first isn't drawn.
        float w = (float) (reach() * 0.03);
        // edgeFlow reports whether it drew; only on failure is the opposite side tried, so the
        // flow never draws twice.
        if (!edgeFlow(buf, cam, camLeft, camUp, 1, 200L, w, GOLD, PALE_GOLD, 0.75f * a)) {
            edgeFlow(buf, cam, camLeft, camUp, -1, 200L, w, GOLD, PALE_GOLD, 0.75f * a);
        }
    }

    /** Coin glints: a bright bar across each coin, plus a speed streak behind coins in flight. */
    private void drawFlight(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float ft = clamp01(t - age);
        for (Coin c : coins) {
            Vec3 at = c.rested ? c.pos : c.prev.lerp(c.pos, ft);
            Vec3 across = c.rested ? flatGlint(c)
                    : tumble(c.spinU, c.spinV, c.spinPhase + t * c.spinSpeed + Math.PI / 2.0);
            if (across.lengthSqr() < 1e-6) continue;
            across = across.normalize().scale(c.radius * 0.92);
            FxGeometry.segment(buf, cam, camLeft, camUp, at.subtract(across), at.add(across),
                    c.radius * 0.3f, PALE_GOLD, (c.rested ? 0.25f : 0.55f) * fade);
            // a short bright streak along the velocity sells the speed &mdash;only while it flies
            if (!c.rested && c.vel.lengthSqr() >= 0.01) {
                FxGeometry.segment(buf, cam, camLeft, camUp, at.subtract(c.vel.scale(1.6)), at,
                        c.radius * 0.55f, GOLD, 0.30f * fade);
            }
        }
    }

    private void drawRattle(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (rattleFlash <= 0.04f) return;
        float e = rattleFlash * fade;
        // The ring grows as the flash fades, from 22% of reach at the hit to 87% when it vanishes.
        float r = (float) (reach() * (0.22 + (1.0f - rattleFlash) * 0.65)) * scale;
        // an expanding gold ring at the impact
        FxGeometry.ringDir(buf, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir, r, r * 0.22f,
                GOLD, 0.55f * e, 18);
        // A brief coin-flash disc at the face &mdash;a struck-coin glint under the starburst.
        FxGeometry.disc(buf, cam, impactPoint.subtract(dir.scale(r * 0.5)), dir, r * 0.6f, 14,
                WHITE, PALE_GOLD, 0.45f * e, 0.0f);
        FxGeometry.starBurst(buf, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                r * 0.8f, r * 0.18f, 5, WHITE, GOLD, 0.30f * e, t * 0.2f);
    }

    private void drawClinks(VertexConsumer buf, Vec3 cam, float t) {
        for (Clink k : clinks) {
            float a = (t - k.born) / (float) CLINK_LIFE;
            // Rings outside their life window, including ones born after the render time, are
            // skipped but stay in the list until pushed out by newer ones.
            if (a < 0 || a > 1) continue;
            FxGeometry.ring(buf, cam, k.at.x, k.at.y + 0.02, k.at.z,
                    (float) (reach() * (0.10 + a * 0.30)), (float) (reach() * 0.06),
                    PALE_GOLD, 0.55f * (1.0f - a) * fade, 14);
        }
    }
}
