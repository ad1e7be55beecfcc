/*
 * Runs a timed foam-bubble effect, advancing it each tick and drawing it each frame. Bubbles are
 * poured from the caster until tick 14. Landed bubbles near the foe then take dome slots and ease
 * onto them while random heap bubbles pop in chains. From tick 34 the heap is pulled onto a
 * growing shell, and the burst at tick 46 clears it. At tick 50 a collar of orbiting bubbles is
 * built and popped one by one. onTick mutates the bubbles, drops and rings lists, and the render
 * methods only read them, along with burstFlash and the shell radius.
 */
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
 * G-Max foam burst: the caster pours bubbles that roll along the ground into a
 * heap around the foe, pop chains crackle through the heap, the heap is drawn
 * onto one great bubble that bursts at {@link #BURST_TICK}, and a collar of
 * survivor bubbles then orbits the foe and pops one at a time.
 */
final class GmaxFoamBurstFx extends AbstractMoveFx {
    // Palette — foam whites with sea depth and two iris colours.
    private static final int WHITE = 0xFFFFFFFF;
    private static final int FOAM = 0xFFEAFBFF;
    private static final int PALE = 0xFFB6ECFF;
    private static final int SEA = 0xFF4FB6E8;
    private static final int IRIS_PINK = 0xFFFFA8E2;
    private static final int IRIS_GREEN = 0xFFA8FFD0;
    private static final int MIST = 0xFF7F96A4;

    // Timeline.
    private static final int FROTH_START = 1;
    /**
     * Ticks are compared against the inherited age, so each phase below is a window of ages within
     * which onTick runs its branch.
     */
    private static final int ENGULF_TICK = 14;
    private static final int CHAIN_START = 18;
    private static final int GREAT_TICK = 34;
    private static final int BURST_TICK = 46;
    private static final int COLLAR_TICK = 50;
    /**
     * Caps on live objects: pourBubble and buildCollar stop adding at MAX_BUBBLES, throwDrop
     * ignores new drops past MAX_DROPS, and addRing evicts the oldest ring past MAX_RINGS.
     */
    private static final int MAX_BUBBLES = 48;
    private static final int FROTH_PER_TICK = 4;
    private static final int COLLAR_BUBBLES = 18;
    private static final int MAX_DROPS = 26;
    private static final int MAX_RINGS = 14;
    private static final int RING_LIFE = 9;

    // Tessellation.
    private static final int DROP_SIDES = 6;
    private static final int BUBBLE_SIDES = 8;
    private static final int SMALL_SIDES = 5;
    private static final int SMALL_RINGS = 2;
    private static final int BIG_RINGS = 4;
    private static final int GREAT_BANDS = 4;
    private static final int GREAT_SIDES = 14;
    private static final int DRAWN_IN = 6;

    /**
     * Used as a tick count in pourBubble: a bubble's initial fall speed is its height above
     * landing divided by this, before the upward kick and gravity are applied.
     */
    private static final double POUR_FALL = 5.0;

    // Downward pull per tick on a poured bubble until it lands.
    private static final double POUR_GRAVITY = 0.06;

    /**
     * Horizontal unit vector from the caster's feet toward ground(); pourBubble uses it as the
     * pour direction and sideAxis is built from it.
     */
    private final Vec3 aimFlat;
    private final Vec3 sideAxis;
    /**
     * Foe's bounding-box bottom, used as the floor for rolling bubbles, droplet landings and
     * ground rings.
     */
    private final double groundY;
    private final double fieldLength;
    private final double bodyW;
    private final double bodyH;
    /**
     * Horizontal pour speed per tick; with fieldLength at least 6, a 4-block gap still gives 6 /
     * 11 = 0.545 per tick.
     */
    private final double bankSpeed;

    /**
     * The great bubble's base size; for a foe 1 wide and 2 tall it is max(0.75, 1.24) = 1.24.
     */
    private final double greatRadius;
    /**
     * Last tick used to spread collar pop times, never below 70 even for short durations.
     */
    private final int collarEnd;

    private final List<Bubble> bubbles = new ArrayList<>();
    private final List<Drop> drops = new ArrayList<>();
    private final List<PopRing> rings = new ArrayList<>();

    /**
     * Burst brightness, set to 1 at the burst and multiplied by 0.86 each tick; renderBurst stops
     * once it falls to 0.03, about 24 ticks later.
     */
    private float burstFlash;
    /**
     * Count of slots handed out so far; it drives both the angle step and the latitude row in
     * assignSlot.
     */
    private int heapIndex;

    /**
     * Set at ENGULF_TICK; before that, landed bubbles keep rolling and never get a slot.
     */
    private boolean slotted;
    /**
     * Guards the burst so its strike, spray and heap clearing run only once.
     */
    private boolean burst;

    GmaxFoamBurstFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        this.aimFlat = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        this.sideAxis = new Vec3(-aimFlat.z, 0.0, aimFlat.x);
        this.fieldLength = Math.max(6.0, flat.length());
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        this.bankSpeed = fieldLength / 11.0;
        this.greatRadius = Math.max(bodyW * 0.75, bodyH * 0.62);
        this.collarEnd = Math.max(70, duration);
    }

    // --- Bubbles -----------------------------------------------------------

    /**
     * A bubble: with a null {@code slot} it is a free particle moving by
     * {@code vel}; once given a heap slot it eases toward it. Collar bubbles
     * orbit the foe until {@code popAt}.
     */
    private static final class Bubble {
        Vec3 at;
        Vec3 vel;
        Vec3 slot;
        /**
         * orbitAngle and lat are reused by heap bubbles as their dome angle and latitude;
         * orbitRadius and orbitY are set only for collar bubbles.
         */
        float radius;
        float phase;
        int born;
        int popAt = -1;
        double orbitAngle;
        double orbitRadius;
        double orbitY;
        double lat;
        boolean collar;
        boolean grounded;
    }

    /** A droplet under gravity. */
    private static final class Drop {
        Vec3 at;
        Vec3 vel;
        float radius;
    }

    /** An expanding pop ring; {@code heavy} draws it larger. */
    private static final class PopRing {
        Vec3 at;
        float radius;
        int born;
        boolean heavy;
    }

    private static int iris(double phase) {
        // Maps sin(phase) from [-1, 1] to a blend factor in [0, 1], so the colour swings between
        // pink and green as the phase advances.
        float k = (float) (0.5 + 0.5 * Math.sin(phase));
        return FxGeometry.lerpColor(IRIS_PINK, IRIS_GREEN, k);
    }

    private float bigBubble() {
        // Radius threshold separating big bubbles (finer mesh, heavy pops in popChain) from small
        // ones.
        return (float) (bodyW * 0.34);
    }

    private int bubbleRings(float radius) {
        return radius >= bigBubble() ? BIG_RINGS : SMALL_RINGS;
    }

    private int bubbleSides(float radius) {
        return radius >= bigBubble() ? BUBBLE_SIDES : SMALL_SIDES;
    }

    // --- Heap geometry -----------------------------------------------------

    /** A slot on a dome hugging the foe, deterministic from angle + latitude. */
    private Vec3 heapSlot(double angle, double lat, float radius) {
        // Horizontal reach grows with bubble size and height scales with the foe; lat runs from 0
        // up to 8/9 * 1.35 = 1.2 rad, so slots stay below the dome's top, and a lat of 0 sits at
        // radius * 0.9 above ground at full reach.
        double rr = bodyW * 0.95 + radius * 0.4;
        double hh = bodyH * 1.25;
        return ground().add(
                Math.cos(angle) * Math.cos(lat) * rr,
                radius * 0.9 + Math.sin(lat) * hh,
                Math.sin(angle) * Math.cos(lat) * rr);
    }

    // --- Tick --------------------------------------------------------------

    @Override
    protected void onTick() {
        // Decay happens first, so the 1.0 set at the burst is first shown undecayed on that tick's
        // render.
        burstFlash *= 0.86F;

        // Froth: the caster pours bubbles toward the foe.
        if (age == FROTH_START) {
            channelSelf(BURST_TICK);
            Vec3 at = orbAnchor(source);
            sound(at, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 1.0F, 0.8F);
            sound(at, SoundEvents.WATER_AMBIENT, 0.9F, 1.2F);
            sound(at, SoundEvents.GENERIC_SPLASH, 0.7F, 1.4F);
            traumaNear(0.10F, 24.0);
        }
        // Pouring runs on ticks 1 to 13 at four bubbles per tick, so the MAX_BUBBLES cap of 48 is
        // hit by about tick 12.
        if (age < ENGULF_TICK) {
            cupSelf(0.6F);
            if (age % 3 == 0) {
                sound(orbAnchor(source), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.7F,
                        1.1F + rnd.nextFloat() * 0.4F);
            }
            for (int i = 0; i < FROTH_PER_TICK; i++) {
                pourBubble();
            }
        }

        // Engulf: the heap gathers around the foe.
        if (age == ENGULF_TICK) {
            slotted = true;
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 1.0F, 0.9F);
            sound(targetCenter, SoundEvents.GENERIC_SPLASH, 0.9F, 1.0F);
            sound(targetCenter, SoundEvents.PLAYER_SPLASH, 0.8F, 1.3F);
            traumaNear(0.20F, 30.0);
        }
        // Ticks 14 to 33 keep pouring two per tick, and from tick 18 every even tick pops two or
        // three random heap bubbles, so the heap churns rather than just filling.
        if (age >= ENGULF_TICK && age < GREAT_TICK) {
            pressTarget(0.5F);
            for (int i = 0; i < 2; i++) {
                pourBubble();
            }
            if (age >= CHAIN_START && age % 2 == 0) {
                popChain(2 + rnd.nextInt(2));
            }
        }
        if (age == GREAT_TICK) {
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 1.0F, 0.55F);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 0.7F);
            pressTarget(0.8F);
        }
        // On ticks 36, 39, 42 and 45 the bell pitch rises with k = (age - 34) / 12, from 0.97 up
        // to 1.72.
        if (age > GREAT_TICK && age < BURST_TICK) {
            pressTarget(0.7F);
            if (age % 3 == 0) {
                float k = (age - GREAT_TICK) / 12.0F;
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F, 0.8F + k * 1.0F);
            }
            if (age % 2 == 0) {
                popChain(2);
            }
        }

        // The burst.
        if (age == BURST_TICK && !burst) {
            burst = true;
            burstFlash = 1.0F;
            strikeTarget(1.3F, React.KNOCKDOWN);
            traumaNear(0.6F, 36.0);

            Vec3 at = targetCenter;
            sound(at, SoundEvents.GLASS_BREAK, 1.0F, 1.6F);
            sound(at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0F, 0.9F);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 1.4F);
            sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9F, 1.9F);

            // Burst ring, droplet spray, foam motes and mist.
            addRing(at, (float) greatRadius, true);
            for (int i = 0; i < 20; i++) {
                Vec3 out = jitter(1.0).normalize();
                throwDrop(at.add(out.scale(greatRadius * 0.7)),
                        out.scale(0.18 + rnd.nextDouble() * 0.22).add(0, 0.12, 0));
            }
            for (int i = 0; i < 18; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(at.add(out.scale(greatRadius * 0.8)),
                        out.scale(0.25 + rnd.nextDouble() * 0.35).add(0, 0.05, 0),
                        16 + rnd.nextInt(12), 0.08F, rnd.nextBoolean() ? FOAM : PALE,
                        SEA, 0.02F, 0.95F);
            }
            for (int i = 0; i < 10; i++) {
                puff(at.add(jitter(bodyW)), jitter(0.05).add(0, 0.03, 0),
                        26 + rnd.nextInt(14), 0.5F, 0.05F, MIST, 0.24F);
            }
            // The heap is spent; only collar bubbles survive.
            bubbles.removeIf(b -> !b.collar);
        }

        // The survivor collar.
        if (age == COLLAR_TICK) {
            buildCollar();
            sound(ground(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.8F, 1.3F);
            sound(ground(), SoundEvents.SNOW_BREAK, 0.6F, 1.5F);
        }
        if (age > COLLAR_TICK) {
            pressTarget(0.25F);
            // Occasionally shed a droplet from a random collar bubble (capped).
            if (age % 5 == 0 && drops.size() < MAX_DROPS) {
                Bubble b = randomCollar();
                if (b != null) {
                    shedDrop(b.at.subtract(0, b.radius * 0.7, 0));
                }
            }
            // Pop the survivors one at a time as their moment passes.
            Iterator<Bubble> it = bubbles.iterator();
            while (it.hasNext()) {
                Bubble b = it.next();
                if (b.collar && b.popAt >= 0 && age >= b.popAt) {
                    pop(b, false);
                    it.remove();
                }
            }
        }

        // Motion runs after all spawning and popping, so new bubbles move once on the tick they
        // are born and popped ones do not.
        advanceBubbles();
        advanceDrops();
        rings.removeIf(r -> age - r.born >= RING_LIFE);
    }

    /** A bubble thrown from the claw toward the foe; gravity brings it down. */
    private void pourBubble() {
        if (bubbles.size() >= MAX_BUBBLES) {
            return;
        }
        Bubble b = new Bubble();
        // Multiplying two uniform draws biases sizes toward small; radius spans 0.12 to 0.67 of
        // bodyW.
        b.radius = (float) (bodyW * (0.12 + rnd.nextDouble() * rnd.nextDouble() * 0.55));
        Vec3 claw = orbAnchor(source);
        b.at = claw.add(sideAxis.scale((rnd.nextDouble() - 0.5) * bodyW * 0.8));
        double drop = Math.max(0.5, b.at.y - (groundY + b.radius * 0.9));
        // Example: a claw 1.5 above the landing height gives -1.5 / 5 + 0.18 = -0.12, a slight
        // drop before gravity takes over; the 0.5 floor keeps some fall even when the claw is low.
        double vy = -drop / POUR_FALL + 0.18;
        b.vel = aimFlat.scale(bankSpeed * (0.9 + rnd.nextDouble() * 0.4))
                .add(sideAxis.scale((rnd.nextDouble() - 0.5) * 0.08))
                .add(0, vy, 0);
        b.phase = rnd.nextFloat() * 6.28F;
        b.born = age;
        bubbles.add(b);
    }

    /** Snaps a landed bubble into the next dome slot. */
    private void assignSlot(Bubble b) {
        // A fixed step per slot plus up to 0.4 rad of jitter spreads successive bubbles around the
        // foe instead of stacking them.
        double angle = heapIndex * 3.8830085198369844 + rnd.nextDouble() * 0.4;
        // Latitude cycles through nine rows, so every ninth bubble returns to ground level.
        b.lat = (heapIndex % 9) / 9.0 * 1.35;
        b.orbitAngle = angle;
        b.slot = heapSlot(angle, b.lat, b.radius);
        heapIndex++;
    }

    /** True when the bubble is within reach of the foe's feet. */
    private boolean atTheBody(Bubble b) {
        Vec3 foot = ground();
        double dx = b.at.x - foot.x;
        double dz = b.at.z - foot.z;
        // The reach is 1.6 foe widths measured only horizontally, so a bubble's height does not
        // matter here.
        double reach = bodyW * 1.6;
        return dx * dx + dz * dz <= reach * reach;
    }

    /** Pops {@code count} heap bubbles in quick succession. */
    private void popChain(int count) {
        for (int i = 0; i < count; i++) {
            Bubble b = randomHeap();
            // Stops early when no heap bubble is left, so the chain may pop fewer than count.
            if (b == null) {
                return;
            }
            // Big bubbles pop heavily, which also strikes the foe and shakes nearby cameras.
            pop(b, b.radius >= bigBubble());
            bubbles.remove(b);
        }
    }

    private Bubble randomHeap() {
        // A fresh pool is built on each call, so the pick is uniform over the current heap
        // bubbles.
        List<Bubble> pool = new ArrayList<>();
        for (Bubble b : bubbles) {
            if (!b.collar) {
                pool.add(b);
            }
        }
        return pool.isEmpty() ? null : pool.get(rnd.nextInt(pool.size()));
    }

    private Bubble randomCollar() {
        List<Bubble> pool = new ArrayList<>();
        for (Bubble b : bubbles) {
            if (b.collar) {
                pool.add(b);
            }
        }
        return pool.isEmpty() ? null : pool.get(rnd.nextInt(pool.size()));
    }

    /** A bubble popping: ring mark, crackle sound, foam motes. */
    private void pop(Bubble b, boolean heavy) {
        addRing(b.at, b.radius, heavy);
        sound(b.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, heavy ? 0.9F : 0.5F,
                heavy ? 0.9F : 1.4F + rnd.nextFloat() * 0.6F);
        if (heavy) {
            sound(b.at, SoundEvents.PLAYER_SPLASH, 0.7F, 1.1F);
            strikeTarget(0.5F);
            traumaNear(0.12F, 26.0);
        } else if (rnd.nextInt(3) == 0) {
            sound(b.at, SoundEvents.FIRE_EXTINGUISH, 0.3F, 1.8F);
        }
        int n = heavy ? 10 : 5;
        for (int i = 0; i < n; i++) {
            Vec3 out = jitter(1.0).normalize();
            mote(b.at.add(out.scale(b.radius * 0.8)),
                    out.scale(0.08 + rnd.nextDouble() * 0.12).add(0, 0.03, 0),
                    10 + rnd.nextInt(8), 0.05F, FOAM, PALE, 0.012F, 0.95F);
        }
    }

    private void addRing(Vec3 at, float radius, boolean heavy) {
        if (rings.size() >= MAX_RINGS) {
            // Evicting the oldest keeps recent pops visible when many happen at once, such as a
            // chain landing together with droplets.
            rings.remove(0);
        }
        PopRing r = new PopRing();
        r.at = at;
        r.radius = radius;
        r.born = age;
        r.heavy = heavy;
        rings.add(r);
    }

    /** The survivor collar: bubbles orbiting the foe, each with a pop tick. */
    private void buildCollar() {
        for (int i = 0; i < COLLAR_BUBBLES && bubbles.size() < MAX_BUBBLES; i++) {
            // Even indices form a waist ring at 0.45 of the foe's height; odd ones form a wider
            // ground ring offset by 0.3 rad.
            boolean waist = i % 2 == 0;
            Bubble b = new Bubble();
            b.collar = true;
            b.radius = (float) (bodyW * (0.10 + rnd.nextDouble() * 0.14));
            b.orbitAngle = i * 0.3490658503988659 + (waist ? 0.0 : 0.3);
            b.orbitRadius = bodyW * (waist ? 0.62 : 0.78) + b.radius * 0.5;
            b.orbitY = waist ? bodyH * 0.45 : b.radius * 0.9;
            b.phase = rnd.nextFloat() * 6.28F;
            b.born = age;
            // Pop times start 14 ticks after the collar; with collarEnd 70 the spread is max(8, 4)
            // = 8, so pops fall on ticks 64 to 71.
            b.popAt = COLLAR_TICK + 14 + rnd.nextInt(Math.max(8, collarEnd - COLLAR_TICK - 16));
            // The position is set now, so the collar renders correctly before its first advance.
            b.at = collarSlot(b, age);
            bubbles.add(b);
        }
    }

    private Vec3 collarSlot(Bubble b, float t) {
        // Orbit turns 0.045 rad per tick and bobs up to 0.12, with each bubble's phase
        // desynchronizing the bob.
        double a = b.orbitAngle + t * 0.045;
        double bob = Math.sin(t * 0.18 + b.phase) * 0.12;
        return ground().add(Math.cos(a) * b.orbitRadius, b.orbitY + bob,
                Math.sin(a) * b.orbitRadius);
    }

    private void shedDrop(Vec3 at) {
        // A shed drop starts sinking slowly with a little random drift, unlike burst spray which
        // is thrown outward.
        throwDrop(at, new Vec3(0, -0.04, 0).add(jitter(0.02)));
    }

    private void throwDrop(Vec3 at, Vec3 vel) {
        if (drops.size() >= MAX_DROPS) {
            return;
        }
        Drop d = new Drop();
        d.at = at;
        d.vel = vel;
        d.radius = (float) (0.12 + rnd.nextDouble() * 0.14);
        drops.add(d);
    }

    private void advanceBubbles() {
        for (Bubble b : bubbles) {
            if (b.collar) {
                b.at = collarSlot(b, age);
                continue;
            }
            // A bubble is slotted only once the engulf has begun, it has landed, and it has rolled
            // within reach of the foe; others keep rolling.
            if (b.slot == null && slotted && b.grounded && atTheBody(b)) {
                assignSlot(b);
            }
            if (b.slot != null) {
                // The heap settles, then is drawn onto the great shell.
                b.slot = drawnIn(heapSlot(b.orbitAngle + age * 0.01, b.lat, b.radius));
                // Closing 22% of the gap per tick gives an eased approach that never overshoots.
                b.at = b.at.add(b.slot.subtract(b.at).scale(0.22));
            } else {
                b.vel = b.vel.scale(0.995);
                if (!b.grounded) {
                    b.vel = b.vel.add(0, -POUR_GRAVITY, 0);
                }
                b.at = b.at.add(b.vel);
                // Resting height is 0.76 to 0.96 of the radius, oscillating with age, which makes
                // a landed bubble bob as it rolls.
                double roll = b.radius * (0.86 + 0.10 * Math.sin(b.phase + age * 0.45));
                // Landed bubbles keep rolling along the ground with a bob.
                if (b.grounded || b.at.y <= groundY + roll) {
                    b.grounded = true;
                    b.vel = new Vec3(b.vel.x, 0, b.vel.z);
                    b.at = new Vec3(b.at.x, groundY + roll, b.at.z);
                }
            }
        }
    }

    private Vec3 drawnIn(Vec3 slot) {
        if (age < GREAT_TICK) {
            return slot;
        }
        // The blend toward the shell reaches full strength DRAWN_IN (6) ticks after GREAT_TICK.
        double k = Math.min(1.0, (age - GREAT_TICK) / (double) DRAWN_IN);
        Vec3 off = slot.subtract(targetCenter);
        double len = off.length();
        // A slot at the foe's centre has no direction to project along, so it is left unchanged.
        if (len < 1.0E-4) {
            return slot;
        }
        Vec3 onShell = targetCenter.add(off.scale(greatShellRadius(age) / len));
        return slot.add(onShell.subtract(slot).scale(k));
    }

    private float greatShellRadius(float t) {
        // The shell grows from 1.05 to 1.5 times greatRadius between GREAT_TICK and BURST_TICK;
        // with greatRadius 1.24 that is about 1.30 to 1.86.
        float k = Math.min(1.0F, Math.max(0.0F, (t - (float) GREAT_TICK) / (float) (BURST_TICK - GREAT_TICK)));
        return (float) (greatRadius * (1.05 + 0.45 * k));
    }

    private void advanceDrops() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            d.vel = d.vel.add(0, -0.028, 0);
            d.at = d.at.add(d.vel);
            // A drop landing leaves a small ground ring 1.6 times its radius and a drip sound,
            // then is removed.
            if (d.at.y <= groundY + d.radius) {
                addRing(new Vec3(d.at.x, groundY + 0.05, d.at.z), d.radius * 1.6F, false);
                sound(d.at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4F, 1.2F + rnd.nextFloat() * 0.6F);
                it.remove();
            }
        }
    }

    // --- Render ------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Render order layers bubbles under the great shell, with rings, drops and burst accents
        // drawn last.
        renderBubbles(buffer, cam, t);
        renderGreatBubble(buffer, cam, camLeft, camUp, t);
        renderRings(buffer, cam, camLeft, camUp, t);
        renderDrops(buffer, cam, t);
        renderBurst(buffer, cam, camLeft, camUp, t);
    }

    /** Bubbles: wobbling shells, each with an iris rim band. */
    private void renderBubbles(VertexConsumer buffer, Vec3 cam, float t) {
        for (Bubble b : bubbles) {
            int bands = bubbleRings(b.radius);
            int sides = bubbleSides(b.radius);
            // Each bubble wobbles 5% out of step with the others through its own phase.
            float wob = 1.0F + 0.05F * (float) Math.sin(t * 0.5 + b.phase);
            float r = b.radius * wob;
            FxGeometry.sphereBand(buffer, cam, b.at, new Vec3(0, 1, 0), r,
                    -1.5707964F, 1.5707964F, bands, sides,
                    PALE, FOAM, 0.18F * fade, 0.30F * fade);
            // The rim is a thin equatorial band drawn 2% outside the shell so it is not hidden by
            // the shell faces.
            int rim = iris(b.phase + t * 0.12);
            FxGeometry.sphereBand(buffer, cam, b.at, new Vec3(0, 1, 0), r * 1.02F,
                    -0.22F, 0.22F, 1, sides, rim, WHITE, 0.5F * fade, 0.28F * fade);
        }
    }

    /**
     * The great bubble around the foe between {@link #GREAT_TICK} and
     * {@link #BURST_TICK}: four wobbling latitude bands, an iris rim band and
     * a camera-facing ring.
     */
    private void renderGreatBubble(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // t is the frame time in ticks, so the shell shows only for t from 34 up to, but not
        // including, 46.
        if (t < GREAT_TICK || t >= BURST_TICK) {
            return;
        }
        float base = greatShellRadius(t);
        Vec3 c = targetCenter;
        for (int i = 0; i < GREAT_BANDS; i++) {
            // Four bands split the sphere into equal latitude slices of pi / 4, each wobbling with
            // its own phase offset.
            float l0 = (float) (-Math.PI / 2 + Math.PI * i / GREAT_BANDS);
            float l1 = (float) (-Math.PI / 2 + Math.PI * (i + 1) / GREAT_BANDS);
            float wob = 1.0F + 0.07F * (float) Math.sin(t * 0.9 + i * 1.7);
            FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0), base * wob,
                    l0, l1, 1, GREAT_SIDES, PALE, FOAM, 0.16F * fade, 0.22F * fade);
        }
        int rim = iris(t * 0.16);
        FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0), base * 1.03F,
                -0.20F, 0.20F, 1, GREAT_SIDES, rim, WHITE, 0.55F * fade, 0.30F * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, base * 1.06F, 0.14F,
                iris(t * 0.16 + 2.1), 0.4F * fade, 30);
    }

    /** Expanding pop rings: a camera-facing iris ring plus a ground ring; heavy rings are three times larger. */
    private void renderRings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (PopRing r : rings) {
            // k is the ring's life fraction; rings whose time falls outside 0 to 1 are skipped
            // even if still listed.
            float k = (t - r.born) / (float) RING_LIFE;
            if (k < 0.0F || k > 1.0F) {
                continue;
            }
            float weight = r.heavy ? 3.0F : 1.0F;
            // A ring grows to 3.2 times its radius by the end of its life, and heavy rings are
            // three times larger and thicker throughout.
            float grow = r.radius * (1.0F + 2.2F * k) * weight;
            float alpha = (1.0F - k) * fade;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, r.at, grow, 0.10F * weight,
                    iris(r.born * 0.7 + k * 3.0), 0.75F * alpha, 20);
            FxGeometry.ring(buffer, cam, r.at.x, groundY + 0.05, r.at.z,
                    grow * 0.9F, 0.16F * weight, FOAM, 0.35F * alpha, 16);
        }
    }

    /** Falling droplets as faceted spheres. */
    private void renderDrops(VertexConsumer buffer, Vec3 cam, float t) {
        for (Drop d : drops) {
            FxGeometry.sphereBand(buffer, cam, d.at, new Vec3(0, 1, 0), d.radius,
                    -1.5707964F, 1.5707964F, 2, DROP_SIDES, PALE, FOAM, 0.5F * fade, 0.80F * fade);
        }
    }

    /** Burst accents: three expanding iris rings, a ground ring and a foam disc. */
    private void renderBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!burst || burstFlash <= 0.03F) {
            return;
        }
        // k rises from 0 toward 1 as the flash decays; at k = 0.5 the three rings sit at 3.5, 4.75
        // and 6 times greatRadius.
        float k = 1.0F - burstFlash;
        Vec3 c = targetCenter;
        for (int i = 0; i < 3; i++) {
            float r = (float) (greatRadius * (1.0 + k * (5.0 + i * 2.5)));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r, 0.20F,
                    iris(t * 0.2 + i * 1.3), 0.6F * burstFlash * fade, 34);
        }
        FxGeometry.ring(buffer, cam, ground().x, groundY + 0.06, ground().z,
                (float) (greatRadius * (1.2 + k * 7.0)), 0.60F, FOAM, 0.5F * burstFlash * fade, 32);
        // The disc spreads from 0.8 up to 3.8 times greatRadius while fading with burstFlash.
        FxGeometry.disc(buffer, cam, ground().add(0, 0.05, 0), new Vec3(0, 1, 0),
                (float) (greatRadius * (0.8 + k * 3.0)), 20, FOAM, PALE,
                0.35F * burstFlash * fade, 0.0F);
    }
}
