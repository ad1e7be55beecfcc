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
 * <p>MAKE IT RAIN: the user conjures a heap of gold coins around their feet, sprays them
 * in a fan toward the target, then hurls one last fistful at it. Afterwards the coins on
 * the ground scatter and the user's purse drains and turns dull.
 *
 * <p>TIMELINE (nominal 58 ticks, scaled to the duration):
 * <pre>
 *  0.. 16  THE HOARD. Coins heap up in a cone around the user, with clinks and
 *          rising gold motes.
 *  ..  34  THE DOWNPOUR. The heap is emptied: coins fly out in a fan toward the
 *          target, bounce once on the ground and then slide. Every sixth tick a
 *          blow lands on the target.
 *  @34     THE FISTFUL. A last handful of larger coins is hurled in a tight spread.
 *  @40     The fistful lands: a brass flash at the impact point and a heavy strike.
 *  @42     THE COSTING. The sliding coins are flung outward, the user sways, and the
 *          purse drains and goes dull.
 * </pre>
 */
final class MakeItRainFx extends AbstractMoveFx {

    private static final int GOLD = -12747;
    private static final int PALE_GOLD = -4442;
    private static final int BRASS = -4684246;
    private static final int DEEP_BRASS = -9548269;
    private static final int WHITE_GLINT = -1828;
    private static final int PALL = -14015463;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A coin, somewhere in the loop. */
    private enum Phase { HELD, FLYING, SLIDING }

    private static final class Coin {
        Phase phase = Phase.HELD;
        Vec3 pos, prev, vel;
        /** The spin plane the coin turns end over end in. */
        Vec3 spinU, spinV;
        double spinSpeed, spinPhase;
        /** The carry geometry: where in the held heap it rides. */
        double heapAngle, heapRadius, heapHeight;
        /** Coin radius. */
        float radius;
        /** Grounded once already; the second touch sends it sliding. */
        boolean skipped;
    }

    private final List<Coin> coins = new ArrayList<>();

    private final Vec3 lateral;
    private final double groundY;

    /** Tick boundaries of each phase. */
    private final int hoardEnd, throwEnd, handfulTick, handfulLand, costStart;

    /** Where the throw began. */
    private Vec3 throwFrom;
    private boolean thrown;
    /** The fistful has landed. */
    private boolean cashed;
    /** The costing has begun. */
    private boolean paid;
    /** 0..1 — how much of the hoard is conjured and carried. */
    private float hoard;
    /** 0..1 brass flash of the impact core; decays over a few frames after the fistful lands. */
    private float handfulFlash;
    /** 0..1 — the purse. Empties while the costing plays out, and turns dull as it does. */
    private float purse = 1f;

    MakeItRainFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A straight up or down aim has no horizontal part, so it falls back to +X to keep the
        // lateral axis a unit vector.
        Vec3 axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // Horizontal perpendicular to the aim, used to spread the fan sideways in launch.
        this.lateral = new Vec3(-axis.z, 0, axis.x);

        hoardEnd = beat(16);
        // Each boundary is clamped against the one before, so on short durations the phases stay
        // in order and keep a minimum length. The downpour always gets at least 8 ticks and the
        // fistful at least 4 ticks of flight.
        throwEnd = Math.max(hoardEnd + 8, beat(34));
        // The fistful can never come before the downpour ends. At nominal scale both are beat(34),
        // so the fistful fires on the first tick after the downpour.
        handfulTick = Math.max(throwEnd, beat(34));
        handfulLand = Math.max(handfulTick + 4, beat(40));
        // The costing starts at least 2 ticks after the fistful lands, so the flash and the
        // flicking of sliders never fall on the same tick.
        costStart = Math.max(handfulLand + 2, beat(42));
    }

    private int beat(int nominal) {
        // Maps a nominal tick on the 58-tick script onto the real duration, never below 1. With a
        // 29-tick duration, beat(34) = round(34 * 29 / 58) = 17.
        return Math.max(1, Math.round(nominal * this.duration / 58f));
    }

    private double bodyW() { return Math.max(1.0, targetBox.getSize()); }
    /**
     * Estimates the user's height from the source's height above the target's ground, on the basis
     * that the source sits at three quarters of the height. The result is never below 1 block.
     */
    private double userH() { return Math.max(1.0, (source.y - groundY) / 0.75); }

    /** The user's feet — where the held heap gathers. */
    private Vec3 userFeet() { return new Vec3(source.x, source.y - userH() * 0.8, source.z); }

    /** The hoard in front of them, where the scoop starts. */
    private Vec3 hoardCenter() {
        return orbAnchor(source.add(this.dir.scale(0.45)).subtract(0, 0.25, 0));
    }

    /** The height a throw leaves the purse at. */
    private double sprayY() {
        // The spray never drops below 0.4 above the ground. Before the throw starts it follows the
        // hoard centre.
        return Math.max(groundY + 0.4, throwFrom != null ? throwFrom.y : hoardCenter().y);
    }

    // ---- building a coin ----------------------------------------------------------------

    /** A random spin plane for a new coin: which way the face points. */
    private Vec3[] spinFrame() {
        Vec3 u = jitter(1.0);
        // Guards the normalize against a zero jitter vector.
        u = u.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : u.normalize();
        // Chooses a reference that is not nearly parallel to u, so the cross product does not
        // collapse to zero.
        Vec3 ref = Math.abs(u.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 v = u.cross(ref).normalize();
        return new Vec3[]{u, v};
    }

    /** The face a coin is currently showing. Pure function of the clock — the tumble costs nothing. */
    private static Vec3 faceOf(Coin c, double t) {
        // Because the angle is derived from the render time and not stored, the spin needs no
        // per-tick state and interpolates smoothly between ticks.
        double a = c.spinPhase + t * c.spinSpeed;
        return c.spinU.scale(Math.cos(a)).add(c.spinV.scale(Math.sin(a)));
    }

    private Coin mint() {
        Coin c = new Coin();
        Vec3[] f = spinFrame();
        c.spinU = f[0];
        c.spinV = f[1];
        c.spinSpeed = 0.3 + this.rnd.nextDouble() * 0.35;
        c.spinPhase = this.rnd.nextDouble() * Math.PI * 2;
        c.radius = (float) (0.16 + this.rnd.nextDouble() * 0.12);
        c.pos = hoardCenter();
        c.prev = c.pos;
        c.vel = Vec3.ZERO;
        return c;
    }

    /**
     * Lay a coin into the carried heap. Layer {@code n} sits on a cone that gets narrower as
     * it goes up, so there is height to the pile rather than a flat sheet of gold.
     */
    private void heap() {
        // The heap holds at most 48 coins. Extra calls do nothing, and the downpour mints more
        // coins up to the cap of 64 in fling.
        if (this.coins.size() >= 48) return;
        Coin c = mint();
        int n = this.coins.size();
        // 48 coins over 6 layers gives 8 per layer, so layer runs from 0 to 5 and layer01 goes 0,
        // 0.2, ... 1.
        int perLayer = Math.max(1, 48 / 6);
        int layer = n / perLayer;
        double layer01 = Math.min(1.0, layer / 5.0);
        // Golden angle around the circle, so successive coins never stack in a spoke.
        c.heapAngle = n * 2.3999632;
        c.heapRadius = coneRadius(layer01);
        c.heapHeight = layer01 * userH() * 0.9 + this.rnd.nextDouble() * 0.06;
        this.coins.add(c);
    }

    /** The carry cone's radius at a given height (0 = the ground, 1 = the crown). */
    private double coneRadius(double layer01) {
        // Interpolates from 0.55 of the user's height at the base to 0.15 at the crown. For userH
        // = 2, that is 1.1 at the ground and 0.15 at the top.
        return userH() * 0.55 * (1.0 - layer01) + 0.15 * layer01;
    }

    private void holdCoin(Coin c) {
        Vec3 at = userFeet();
        c.prev = c.pos;
        // Every offset is scaled by hoard, so the pile grows out of the feet while conjuring and
        // collapses back into them while emptying.
        c.pos = at.add(Math.cos(c.heapAngle) * c.heapRadius * this.hoard,
                c.heapHeight * this.hoard,
                Math.sin(c.heapAngle) * c.heapRadius * this.hoard);
    }

    /**
     * Send one coin out of the throw. {@code front} is the half-width of the fan in radians
     * around the aim — the fan comes from spreading this, so the whole spray keeps a heading.
     */
    private void launch(Coin c, double front, double speed) {
        c.phase = Phase.FLYING;
        // The angle is uniform in [-front, +front]. A front of 0.55 rad gives a fan about 63°
        // wide.
        double a = (this.rnd.nextDouble() - 0.5) * 2 * front;
        Vec3 out = this.dir.scale(Math.cos(a)).add(this.lateral.scale(Math.sin(a)));
        // Lifts the coin to at least 0.35 above the ground, so it does not touch down on its first
        // step.
        c.pos = new Vec3(c.pos.x, Math.max(this.groundY + 0.35, c.pos.y), c.pos.z);
        c.prev = c.pos;
        // Speed is randomised between 0.85 and 1.2 of the given value, with a small upward kick so
        // the arc is visible.
        c.vel = new Vec3(out.x, 0, out.z).normalize().scale(speed * (0.85 + this.rnd.nextDouble() * 0.35))
                .add(0, 0.02 + this.rnd.nextDouble() * 0.05, 0);
        c.spinSpeed = 0.45 + this.rnd.nextDouble() * 0.45;
    }

    /** Take a coin out of the carried heap and throw it. Reuses sliding coins once the field is full. */
    private void fling(double front, double speed) {
        Coin c = null;
        for (Coin k : this.coins) {
            if (k.phase == Phase.HELD) { c = k; break; }
        }
        // When no held coin is left, a new one is minted, but only up to 64 live coins.
        if (c == null && this.coins.size() < 64) {
            c = mint();
            this.coins.add(c);
        }
        if (c == null) {
            // The field is full. Pick the furthest slider and send it again.
            c = recycle();
        }
        // Returns silently when the field is full and nothing is sliding.
        if (c == null) return;
        launch(c, front, speed);
    }

    /** The furthest sliding coin, lifted and ready for another throw. */
    private Coin recycle() {
        Vec3 from = throwFrom != null ? throwFrom : hoardCenter();
        Coin best = null;
        double furthest = -1;
        for (Coin k : this.coins) {
            if (k.phase != Phase.SLIDING) continue;
            double d = k.pos.distanceToSqr(from);
            // Taking the furthest slider means the coin that vanishes from its old spot is the one
            // least likely to be in view.
            if (d > furthest) { furthest = d; best = k; }
        }
        if (best == null) return null;
        // The coin is snapped back to the origin with prev set equal to pos, so interpolation
        // shows no streak across the field. Clearing skipped gives it a fresh bounce.
        best.pos = from;
        best.prev = from;
        best.skipped = false;
        return best;
    }

    /**
     * Throw a fistful of larger coins at the target in a tight spread, fast enough to cover
     * the distance by the time the handful lands.
     */
    private void fistful() {
        Vec3 from = this.throwFrom != null ? this.throwFrom : hoardCenter();
        double need = this.surfaceDist;
        // The speed is chosen to cover the distance in the flight ticks, clamped to [1.15, 2.2].
        // For a distance of 8 over 4 ticks, that is 2.0 per tick.
        double speed = Math.max(1.15, Math.min(2.2, need / Math.max(1, handfulLand - handfulTick)));
        for (int i = 0; i < 14; i++) {
            Coin c;
            if (this.coins.size() < 64) { c = mint(); this.coins.add(c); }
            else { c = recycle(); if (c == null) return; }
            c.radius = (float) (0.22 + this.rnd.nextDouble() * 0.08);
            // Recycled coins are re-placed here too, so the fistful always leaves from the throw
            // origin.
            c.pos = from.add(jitter(0.18));
            c.prev = c.pos;
            launch(c, 0.16, speed);
        }
    }

    /** Past this distance from the throw origin a coin is removed. */
    private double lostRange() {
        return Math.max(14.0, this.surfaceDist + bodyW() * 3.0);
    }

    /** Move every coin one tick. Held coins re-seat; flying ones fall; sliding ones drag. */
    private void advanceCoins() {
        Vec3 origin = this.throwFrom != null ? this.throwFrom : hoardCenter();
        Iterator<Coin> it = this.coins.iterator();
        while (it.hasNext()) {
            Coin c = it.next();
            switch (c.phase) {
                case HELD -> holdCoin(c);
                case FLYING -> {
                    c.prev = c.pos;
                    // Gravity of 0.036 per tick with 0.5% air drag.
                    c.vel = c.vel.add(0, -0.036f, 0).scale(0.995);
                    c.pos = c.pos.add(c.vel);
                    // Clamps the coin to a ground plane just above the target's feet. That plane
                    // is the same height as the glint and ground-arc rendering.
                    if (c.pos.y <= this.groundY + 0.07) {
                        c.pos = new Vec3(c.pos.x, this.groundY + 0.07, c.pos.z);
                        if (!c.skipped) {
                            // First touch: bounce, sometimes with a faint copper note.
                            c.skipped = true;
                            // Keeps 75% of the horizontal speed and flips the vertical speed,
                            // keeping 45%, for one low bounce.
                            c.vel = new Vec3(c.vel.x * 0.75, -c.vel.y * 0.45, c.vel.z * 0.75);
                            if (this.rnd.nextInt(3) == 0) {
                                sound(c.pos, SoundEvents.COPPER_HIT, 0.4f, 1.5f + this.rnd.nextFloat() * 0.5f);
                            }
                        } else {
                            // Second touch: it comes to rest and slides.
                            c.phase = Phase.SLIDING;
                            // From here on the coin stays on the ground plane; SLIDING never
                            // changes y.
                            c.vel = new Vec3(c.vel.x, 0, c.vel.z);
                            c.spinSpeed *= 0.4; // Slower spin — coins don't tumble across a rug.
                        }
                    }
                }
                case SLIDING -> {
                    c.prev = c.pos;
                    // After the cost, sliding coins speed up instead of slowing down.
                    double friction = this.age >= this.costStart ? 1.02 : 0.96;
                    c.vel = c.vel.scale(friction);
                    c.pos = c.pos.add(c.vel.x, 0, c.vel.z);
                }
            }
            double gone = lostRange();
            // Held coins are never culled; they live at the feet, not near the throw origin.
            if (c.phase != Phase.HELD && c.pos.distanceToSqr(origin) > gone * gone) {
                it.remove();
            }
        }
    }

    // ---- tick ---------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Decays 14% per tick, so the flash falls below the 0.03 draw threshold in about 23 ticks.
        this.handfulFlash *= 0.86f;
        int t = this.age;

        // ---- THE HOARD ----
        if (t <= this.hoardEnd) {
            float total = (float) t / this.hoardEnd;
            // Reaches full in about 11 ticks, before the hoard phase ends at nominal scale.
            this.hoard = Math.min(1f, this.hoard + 0.09f);
            cupSelf(0.4f + 0.6f * total);

            if (t == 1) {
                sound(hoardCenter(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.9f, 0.8f);
                sound(hoardCenter(), SoundEvents.COPPER_PLACE, 0.8f, 1.2f);
            }
            // Gold visibly arrives.
            for (int i = 0; i < 3; i++) heap();
            if (t % 2 == 0) {
                sound(hoardCenter(), SoundEvents.COPPER_HIT, 0.45f, 1.0f + total * 0.8f);
            }
            if (t % 5 == 0) {
                sound(hoardCenter(), SoundEvents.CHAIN_PLACE, 0.4f, 1.4f + this.rnd.nextFloat() * 0.3f);
            }

            // Gold motes drift up around the rising heap.
            for (int i = 0; i < 2; i++) {
                mote(userFeet().add(jitter(userH() * 0.4)).add(0, userH() * 0.45 * this.hoard, 0),
                        new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        12 + this.rnd.nextInt(8), 0.05f * this.scale,
                        this.rnd.nextBoolean() ? PALE_GOLD : GOLD, WHITE_GLINT, -0.002f, 0.96f);
            }

            advanceCoins();
            return;
        }

        // ---- THE DOWNPOUR ----
        if (!this.thrown) {
            this.thrown = true;
            // hoardCenter() is evaluated three times here. The y is kept at least 0.5 above the
            // ground.
            this.throwFrom = new Vec3(hoardCenter().x, Math.max(this.groundY + 0.5, hoardCenter().y), hoardCenter().z);
            thrustSelf(0f);
            sound(this.throwFrom, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.85f);
            sound(this.throwFrom, SoundEvents.METAL_BREAK, 0.9f, 1.35f);
            sound(this.throwFrom, SoundEvents.BREEZE_SHOOT, 0.8f, 1.3f);
            traumaNear(0.2f, 30.0);
        }

        if (t < this.throwEnd) {
            // Falls from 1 to 0 in about 13 ticks while the coins leave.
            this.hoard = Math.max(0f, this.hoard - 0.08f);
            braceSelf(0.7f);

            // Five coins per tick. Held coins go first, then new ones up to 64, then recycled
            // sliders.
            for (int i = 0; i < 5; i++) fling(0.55, 0.82);

            if (t % 2 == 0) {
                sound(this.targetCenter, SoundEvents.COPPER_HIT, 0.45f, 1.2f + this.rnd.nextFloat() * 0.7f);
            }
            if (t % 5 == 0) {
                sound(this.targetCenter, SoundEvents.CHAIN_HIT, 0.4f, 1.3f + this.rnd.nextFloat() * 0.5f);
            }
            // Every sixth tick of the downpour a blow lands on the target.
            if ((t - this.hoardEnd - 1) % 6 == 0) {
                strikeTarget(0.4f, React.SNAP);
                sound(this.targetCenter, SoundEvents.ANVIL_LAND, 0.4f, 1.9f);
                traumaNear(0.1f, 26.0);
                for (int i = 0; i < 8; i++) {
                    Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2).normalize();
                    mote(onTargetBody(), out.scale(0.16 + this.rnd.nextDouble() * 0.2).add(0, 0.09, 0),
                            12 + this.rnd.nextInt(8), 0.055f * this.scale, GOLD, WHITE_GLINT, 0.016f, 0.94f);
                }
            }
        }

        // ---- THE FISTFUL ----
        if (t == this.handfulTick) {
            gatherSelf(1f);
            thrustSelf(1f);
            sound(hoardCenter(), SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.8f);
            sound(hoardCenter(), SoundEvents.CHAIN_BREAK, 0.9f, 0.9f);
            fistful();
        }

        // The handful lands: the flash and the heavy strike.
        if (t == this.handfulLand && !this.cashed) {
            this.cashed = true;

            this.handfulFlash = 1f;
            strikeTarget(1.4f, React.RATTLE);
            traumaNear(0.7f, 38.0);

            sound(this.impactPoint, SoundEvents.ANVIL_LAND, 1.0f, 0.8f);
            sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.45f);
            sound(this.impactPoint, SoundEvents.METAL_BREAK, 1.0f, 0.9f);
            sound(this.impactPoint, SoundEvents.IRON_GOLEM_DAMAGE, 0.7f, 1.1f);

            // A burst of gold sparks from the impact.
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(this.impactPoint, out.scale(0.26 + this.rnd.nextDouble() * 0.44).add(0, 0.14, 0),
                        16 + this.rnd.nextInt(12), (0.07f + this.rnd.nextFloat() * 0.05f) * this.scale,
                        this.rnd.nextInt(3) == 0 ? WHITE_GLINT : GOLD, PALE_GOLD, 0.022f, 0.95f);
            }
        }

        // ---- THE COSTING ----
        // The sliding coins are flung outward once, the user sways, and the purse drains.
        if (t >= this.costStart) {
            if (!this.paid) {
                this.paid = true;
                swaySelf(3, 7.0f);
                sound(hoardCenter(), SoundEvents.BEACON_DEACTIVATE, 0.75f, 0.85f);
                sound(hoardCenter(), SoundEvents.COPPER_BULB_TURN_OFF, 0.6f, 0.7f);

                // Every sliding coin is flicked away from the throw origin.
                Vec3 from = this.throwFrom != null ? this.throwFrom : hoardCenter();
                for (Coin c : this.coins) {
                    if (c.phase != Phase.SLIDING) continue;
                    Vec3 away = c.pos.subtract(from);
                    away = new Vec3(away.x, 0, away.z);
                    // A coin sitting on the origin has no direction away from it, so it is pushed
                    // along the aim.
                    away = away.lengthSqr() < 1.0e-4 ? this.dir : away.normalize();
                    c.vel = away.scale(0.16 + this.rnd.nextDouble() * 0.12);
                }
            }
            // Drains from 1 to 0 in about 19 ticks.
            this.purse = Math.max(0f, this.purse - 0.055f);

            // Dark puffs drift off the user, with the clink of a stray coin.
            if (t % 3 == 0) {
                puff(userFeet().add(0, userH() * 0.5, 0).add(jitter(userH() * 0.35)),
                        new Vec3(0, 0.025, 0).add(jitter(0.015)),
                        26 + this.rnd.nextInt(12), 0.34f, 0.045f, PALL, 0.26f);
                if (!this.coins.isEmpty()) {
                    Coin c = this.coins.get(this.rnd.nextInt(this.coins.size()));
                    sound(c.pos, SoundEvents.COPPER_HIT, 0.3f, 1.6f + this.rnd.nextFloat() * 0.4f);
                }
            }
        }

        advanceCoins();
    }

    // ---- render -------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderHoardGlow(buffer, cam, camLeft, camUp, t);
        renderFan(buffer, cam, t);
        renderHandful(buffer, cam, camLeft, camUp, t);
        renderStamps(buffer, cam, t);
    }

    /** The gold the user is holding — a warm glow around them. */
    private void renderHoardGlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double h = userH();
        Vec3 feet = userFeet();

        // The carried cone, as a warm wash you can read against the dark field.
        if (this.hoard > 0.03f) {
            Vec3 crown = feet.add(0, h * 0.9 * this.hoard, 0);
            FxGeometry.sphereBand(buffer, cam, crown, UP,
                    (float) (h * 0.24) * this.hoard, -1.5708f, 1.5708f, 2, 8,
                    DEEP_BRASS, GOLD, 0.18f * this.hoard * fade, 0.34f * this.hoard * fade);
            // The top of the heap is drawn as coins riding the cone.
            renderCrown(buffer, cam, t);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, crown.x, crown.y, crown.z,
                    0.26f * this.hoard, 0.078f, 6, PALE_GOLD, WHITE_GLINT, 0.26f * this.hoard * fade, t * 0.14f);
        }

        // While the heap is held, the floor ring follows hoard, and afterwards it follows the
        // purse. From the costing on, it is also multiplied by the draining purse, so it fades out
        // with it.
        float floorGlow = (this.hoard > 0.03f ? this.hoard : this.purse) * (this.age >= this.costStart ? this.purse : 1f);
        if (floorGlow > 0.03f) {
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.06, feet.z,
                    (float) h * 0.8f * floorGlow, 0.35f * this.scale, GOLD, 0.4f * floorGlow * fade, 28);
        }
    }

    /**
     * The crown of the held heap: nine coins circling near the top of the cone, each a thin
     * brass cylinder with a pale face.
     */
    private void renderCrown(VertexConsumer buffer, Vec3 cam, float t) {
        double h = userH();
        float r = (float) (h * 0.11);
        Vec3 seat = userFeet().add(0, h * 0.9 * this.hoard * 0.85, 0);
        double ring = coneRadius(0.85) * this.hoard;
        float a = 0.75f * this.hoard * fade;
        // Fades with both hoard and the effect's fade, and is skipped once it is nearly invisible.
        if (a <= 0.02f) return;
        int n = 9;
        for (int i = 0; i < n; i++) {
            double ang = Math.PI * 2 * i / n + t * 0.03;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // Each coin stands on edge, facing mostly along the ring and tilted slightly outward.
            Vec3 at = seat.add(out.scale(ring)).add(0, r * 0.5, 0);
            // Mostly tangent to the ring with a 0.32 outward component, then normalised.
            Vec3 face = out.cross(UP).normalize().scale(0.86).add(out.scale(0.32)).normalize();
            Vec3 off = face.scale(r * 0.17);
            FxGeometry.cylinder(buffer, cam, at.subtract(off), at.add(off), r, r, 6, BRASS, GOLD, a, a);
            FxGeometry.disc(buffer, cam, at.add(off), face, r * 0.92f, 6, PALE_GOLD, GOLD, a, a * 0.5f);
        }
    }

    /** The thrown spray: a brass fan opening ahead of the user along the throw. */
    private void renderFan(VertexConsumer buffer, Vec3 cam, float t) {
        if (this.throwFrom == null || t < this.hoardEnd) return;
        // The fan grows 0.95 blocks per tick, capped just past the target at the distance plus 2.5
        // body widths.
        float grow = Math.min((t - this.hoardEnd) * 0.95f, (float) (this.surfaceDist + bodyW() * 2.5));
        if (grow <= 0.2f) return;
        // Fades out over the 14 ticks after the fistful lands.
        float fade2 = Math.max(0f, 1f - Math.max(0f, t - this.handfulLand) / 14f);
        if (fade2 <= 0.02f) return;

        double heading = Math.atan2(this.dir.z, this.dir.x);
        double a0 = heading - 0.55;
        double a1 = heading + 0.55;
        double y = sprayY();

        // Several trailing rings give the fan depth. The leading one is the bright one.
        for (int i = 0; i < 3; i++) {
            // Trailing rings sit 1.4 blocks behind each other, and any too small to draw are
            // skipped.
            float r = grow - i * 1.4f;
            if (r <= 0.3f) continue;
            FxGeometry.ringArc(buffer, cam, this.throwFrom.x, y - i * 0.12, this.throwFrom.z,
                    r, 0.65f * this.scale, a0, a1,
                    i == 0 ? PALE_GOLD : GOLD, (0.4f - i * 0.11f) * fade2 * fade, 14);
        }

        // The two edge rails of the fan, so the arc has a direction of travel.
        for (int s = -1; s <= 1; s += 2) {
            double a = heading + 0.55 * s;
            Vec3 from = new Vec3(this.throwFrom.x, y, this.throwFrom.z);
            Vec3 to = from.add(Math.cos(a) * grow, -0.25, Math.sin(a) * grow);
            FxGeometry.cylinder(buffer, cam, from, to, 0.1f * this.scale, 0.02f * this.scale, 6,
                    GOLD, PALE_GOLD, 0.3f * fade2 * fade, 0f);
        }
    }

    /**
     * The fistful: a brass cone trailing back from the impact point, a starburst of shards
     * around it, and a ground arc spreading out along the throw's heading.
     */
    private void renderHandful(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (this.handfulFlash <= 0.03f) return;
        float f = this.handfulFlash;
        // spread grows from 0 to 1 as the flash decays, so the cone, shards and arc widen as they
        // dim.
        float spread = 1f - f;
        float w = (float) bodyW();

        // The cone — a cylinder in world space, so it keeps honest depth.
        Vec3 mouth = this.impactPoint.subtract(this.dir.scale(2.5));
        FxGeometry.cylinder(buffer, cam, this.impactPoint, mouth,
                0.02f * this.scale, w * 0.9f * (0.55f + spread * 0.55f), 10,
                PALE_GOLD, BRASS, 0.75f * f * fade, 0.04f * f * fade);

        // Shards star outward from the impact, widening as the flash fades.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8.0 + t * 0.05;
            Vec3 tip = this.impactPoint.add(aroundAim(a).scale(w * 1.6 * (0.45 + spread))).add(this.dir.scale(0.4));
            FxGeometry.shard(buffer, cam, this.impactPoint, tip, 0.08f * this.scale, BRASS, WHITE_GLINT,
                    0.7f * f * fade);
        }

        // The ground wave: an expanding brass arc on the ground along the throw's heading.
        double heading = Math.atan2(this.dir.z, this.dir.x);
        FxGeometry.ringArc(buffer, cam, this.impactPoint.x, this.groundY + 0.07, this.impactPoint.z,
                w * (0.7f + spread * 3f), 0.55f * this.scale,
                heading - 0.55, heading + 0.55, GOLD, 0.5f * f * fade, 12);
    }

    /** Glints on every coin within 12 blocks of the camera. */
    private void renderStamps(VertexConsumer buffer, Vec3 cam, float t) {
        // The fraction of the way through the current tick, clamped to [0, 1], used for
        // interpolating between prev and pos.
        float partial = Math.max(0f, Math.min(1f, t - this.age));
        for (Coin c : this.coins) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            // 144 is 12 squared, so glints are drawn only within 12 blocks of the camera.
            if (at.distanceToSqr(cam) > 144.0 * 1.0) continue; // Skip coins far from the camera.
            Vec3 face = faceOf(c, t);
            // Just proud of the coin face, to meet the dark-core counterpart without z-fighting it.
            FxGeometry.disc(buffer, cam, at.add(face.scale(c.radius * 0.22)), face,
                    c.radius * 0.5f, 6, WHITE_GLINT, GOLD, 0.55f * fade, 0.12f * fade);
        }
    }

    // ---- dark core ----------------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;

        float partial = Math.max(0f, Math.min(1f, t - this.age));
        for (Coin c : this.coins) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            // Sliders lie flat, facing up, and do not show their tumble.
            Vec3 face = c.phase == Phase.SLIDING ? UP : faceOf(c, t);
            // Close coins get the 10-sided detailed form with a face disc. The 12-block radius
            // matches renderStamps.
            piece(fog, cam, at, face, c.radius, 0.95f * fade, at.distanceToSqr(cam) <= 12.0 * 12.0);
        }

        // The carried heap as a solid cone.
        if (this.hoard > 0.05f) {
            Vec3 feet = userFeet();
            double h = userH();
            for (int i = 0; i < 2; i++) {
                // The cone is drawn as two stacked frustums, with radii from coneRadius at 0, 0.5
                // and 1.
                double k0 = i / 2.0, k1 = (i + 1) / 2.0;
                FxGeometry.cylinder(fog, cam, feet.add(0, h * 0.9 * this.hoard * k0, 0),
                        feet.add(0, h * 0.9 * this.hoard * k1, 0),
                        (float) coneRadius(k0) * this.hoard, (float) coneRadius(k1) * this.hoard,
                        12, DEEP_BRASS, GOLD, 0.95f * fade, 0.9f * fade);
            }
        }

        // The user's purse, going dull as it empties.
        if (this.purse < 0.98f && this.age >= this.costStart) {
            Vec3 at = userFeet().add(0, userH() * 0.5, 0);
            float dull = (1f - this.purse) * 0.5f;
            FxGeometry.sphereBand(fog, cam, at, UP, (float) userH() * 0.45f, -1.5708f, 1.5708f, 3, 10,
                    PALL, PALL, dull * fade, dull * 0.4f * fade);
        }
    }

    /**
     * Emit one coin into the dark core: a thin brass cylinder for the rim, plus a face disc
     * when it is near the camera.
     */
    private static void piece(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 face, float radius,
                              float alpha, boolean detailed) {
        if (alpha <= 0.02f) return;
        // The rim thickness is 0.34 of the coin radius, centred on the coin's position.
        Vec3 off = face.scale(radius * 0.17);
        int sides = detailed ? 10 : 6;
        FxGeometry.cylinder(fog, cam, at.subtract(off), at.add(off), radius, radius, sides,
                BRASS, BRASS, alpha, alpha);
        if (detailed) {
            FxGeometry.disc(fog, cam, at.add(off), face, radius, sides, GOLD, DEEP_BRASS, alpha, alpha);
        }
    }
}
