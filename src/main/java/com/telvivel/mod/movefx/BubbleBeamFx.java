/*
 * Animates a bubble-beam move as a timed sequence: bubbles gather at the mouth, are fired one per
 * tick at the impact point, and pop into splash crowns, droplets and mist. One enlarged heavy
 * bubble is fired late, and its burst gives the single strong strike and flash. onTick advances
 * the shared bubble and crown lists and the flash and strike counters, and burst is the only place
 * crowns are added. renderCore reads the same state every frame, placing each bubble between its
 * previous and current tick positions. All phase boundaries come from a 44-tick nominal timeline,
 * rescaled to the real duration through beat.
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

final class BubbleBeamFx extends AbstractMoveFx {
    /**
     * Colours are fully opaque ARGB; visible opacity comes from the fade-scaled alpha values
     * passed alongside them to FxGeometry.
     */
    private static final int FILM = 0xFF7FD4F7;
    private static final int PALE = 0xFFB9E9FF;
    private static final int DEEP = 0xFF2C7FB8;
    private static final int FOAM = 0xFFF4FEFF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MIST = 0xFF5D7686;
    private static final int SHEEN = 0xFF7FE8C8;

    /**
     * Tick marks on the nominal 44-tick timeline; the constructor rescales each one with beat
     * before use.
     */
    private static final int NOMINAL_TICKS = 44;
    private static final int FORM_END = 12;
    private static final int FIRE_END = 28;
    private static final int HEAVY_TICK = 30;
    private static final int SEQUENCE_END = 36;

    /**
     * Caps only voluntary blowing; launch can call blow(true), which adds a bubble past this
     * limit.
     */
    private static final int MAX_BUBBLES = 20;
    private static final int FORM_PER_TICK = 2;
    private static final int CROWN_LIFE = 11;
    private static final int CROWN_SPOUTS = 8;
    private static final int HEAVY_SPOUTS = 8;
    private static final int MAX_CROWNS = 7;
    private static final int STRIKE_EVERY = 3;
    private static final int STRIKE_HUSH = 3;
    private static final int BAND_SIDES = 8;
    private static final int CAP_SIDES = 7;
    private static final int DRIFTERS = 3;

    private static final float SMALL_POWER = 0.4f;
    private static final float HEAVY_POWER = 1.3f;
    private static final float HEAVY_TRAUMA = 0.7f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 KEY_LIGHT = new Vec3(-0.42, 0.78, 0.46).normalize();
    private static final Vec3 FILL_LIGHT = new Vec3(0.55, 0.42, -0.72).normalize();

    /**
     * Bubble: prev keeps last tick's position for render interpolation, and a popAt of -1 means
     * the bubble bursts on reaching the target rather than at a fixed tick.
     */
    private static final class Bubble {
        Vec3 at;
        Vec3 prev;
        Vec3 vel;
        Vec3 sway;
        float radius;
        double phase;
        double rate;
        boolean launched;
        boolean heavy;
        boolean drifter;
        int popAt = -1;
    }

    /**
     * Crown: a splash ring created by burst, with born set to the age at creation; it is pruned
     * CROWN_LIFE ticks later.
     */
    private static final class Crown {
        Vec3 at;
        Vec3 axis;
        float radius;
        int born;
        boolean heavy;
    }

    private final List<Bubble> bubbles = new ArrayList<>();
    private final List<Crown> crowns = new ArrayList<>();

    private final int formEnd;
    private final int fireEnd;
    private final int heavyTick;
    private final int sequenceEnd;
    private final int flight;
    private final double unit;

    private float burstFlash;
    private boolean heavyBlown;
    private boolean heavyLaunched;
    private int smallBursts;

    /**
     * Each boundary is clamped to stay after the one before it, so short durations keep the phases
     * in order. For example, with duration 22: formEnd 6, fireEnd max(10,14)=14, heavyTick
     * max(12,15)=15, sequenceEnd max(18,18)=18, flight 4.
     */
    BubbleBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.formEnd = beat(FORM_END);
        this.fireEnd = Math.max(formEnd + 4, beat(FIRE_END));
        this.heavyTick = Math.max(fireEnd - 2, beat(HEAVY_TICK));
        this.sequenceEnd = Math.max(heavyTick + 3, beat(SEQUENCE_END));
        this.flight = Math.max(4, beat(8));
        // unit sets the size of all offsets and radii. It is the larger of the target box size and
        // 0.9 times the vertical drop from source to box bottom, and never less than 0.9.
        this.unit = Math.max(0.9, Math.max(targetBox.getSize(), Math.abs(source.y - targetBox.minY) * 0.9));
    }

    /**
     * Rounds nominal*duration/44 to a whole tick, with a minimum of 1; with duration 88, beat(12)
     * returns 24.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    @Override
    protected void onTick() {
        // The flash shrinks by a factor of 0.84 each tick, so a flash of 1 falls below the 0.03
        // draw threshold after about 20 ticks.
        burstFlash *= 0.84f;

        if (age == 1) {
            sound(mouth(), SoundEvents.WATER_AMBIENT, 0.8f, 1.25f);
            sound(mouth(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.5f, 1.7f);
        }

        // Forming phase: two new bubbles per tick while under the cap. It returns early after
        // advancing, so the firing, straggler and mist steps do not run yet.
        if (age <= formEnd) {
            gatherSelf(0.6f);
            for (int i = 0; i < FORM_PER_TICK; i++) blow(false);
            if (age % STRIKE_EVERY == 0) {
                sound(mouth(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.28f, 1.35f + rnd.nextFloat() * 0.55f);
            }
            advance();
            return;
        }

        // Firing phase: each tick launches exactly one bubble and blows a replacement while under
        // the cap; during the last three ticks, launches become wide drifters.
        if (age <= fireEnd) {
            braceSelf(0.55f);
            if (age == formEnd + 1) {
                thrustSelf(0f);
                sound(mouth(), SoundEvents.SLIME_SQUISH, 0.7f, 1.5f);
                sound(mouth(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6f, 1.1f);
            }
            boolean wide = age > fireEnd - 3;
            launch(wide);
            if (bubbles.size() < MAX_BUBBLES) blow(false);
            if (age % 2 == 0) {
                sound(mouth(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.3f, 1.2f + rnd.nextFloat() * 0.7f);
            }
            if (age % 5 == 0) {
                sound(mouth(), SoundEvents.SLIME_SQUISH, 0.22f, 1.7f + rnd.nextFloat() * 0.25f);
            }
        }

        // On the first tick after firing, any bubbles still waiting are turned into drifters or
        // popped.
        if (age == fireEnd + 1) {
            releaseStragglers();
        }

        // After the sequence, a faint mist rises every third tick within half a unit of the ground
        // point.
        if (age > sequenceEnd && age % 3 == 0) {
            Vec3 g = ground();
            Vec3 at = new Vec3(g.x + (rnd.nextDouble() - 0.5) * unit, g.y + 0.05, g.z + (rnd.nextDouble() - 0.5) * unit);
            puff(at, new Vec3(0, 0.012, 0), 22 + rnd.nextInt(8), (float) (unit * 0.22), 0.02f, MIST, 0.16f);
        }

        advance();
        // Pruning runs after advance, so a crown born this tick survives; each crown is drawn for
        // ages born through born+10.
        crowns.removeIf(c -> age - c.born >= CROWN_LIFE);
    }

    private void blow(boolean force) {
        if (bubbles.size() >= MAX_BUBBLES && !force) return;
        Bubble b = new Bubble();
        // Multiplying two uniform values skews k toward zero, so small bubbles are common; radius
        // spans 0.09 to 0.33 unit.
        double k = rnd.nextDouble() * rnd.nextDouble();
        b.radius = (float) (unit * (0.09 + k * 0.24));
        Vec3 lips = mouth().add(dir.scale(b.radius * 0.9));
        b.at = lips.add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(unit * 0.1));
        b.prev = b.at;
        // A slow forward drift with a slight lift; advance damps this by 0.9 each tick while the
        // bubble is unlaunched.
        b.vel = dir.scale(0.018).add(jitter(0.008)).add(0, 0.01, 0);
        b.sway = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
        b.phase = rnd.nextDouble() * Math.PI * 2.0;
        b.rate = 0.28 + rnd.nextDouble() * 0.22;
        bubbles.add(b);
    }

    private void launch(boolean wide) {
        // Heavy is chosen once, on the first launch at or after heavyTick minus flight, so that a
        // full flight lands around heavyTick.
        boolean heavy = !heavyLaunched && age >= heavyTick - flight;
        Bubble b = null;
        // For a normal launch the loop takes the first unlaunched bubble in the list; for the
        // heavy launch it keeps scanning and takes the largest.
        for (Bubble candidate : bubbles) {
            if (candidate.launched) continue;
            if (b != null) {
                if (candidate.radius > b.radius) b = candidate;
                continue;
            }
            b = candidate;
            if (!heavy) break;
        }
        if (b == null) {
            blow(true);
            b = bubbles.get(bubbles.size() - 1);
        }
        if (heavy) {
            heavyLaunched = true;
            b.heavy = true;
            // 0.44 unit is larger than any blown radius (at most 0.33), so the heavy bubble always
            // stands out.
            b.radius = (float) (unit * 0.44);
        }
        b.launched = true;
        b.drifter = wide && !heavy;
        // Drifters aim 1.9 unit past the impact point with a 0.85 unit spread, so they overshoot;
        // other bubbles land within 0.22 unit of it.
        Vec3 aim = b.drifter
                ? impactPoint.add(dir.scale(unit * 1.9))
                        .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(unit * 0.85))
                : impactPoint.add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(unit * 0.22));
        // Position and prev are both reset to the lips, so rendering does not interpolate across
        // the jump from the bubble's drift spot.
        Vec3 lips = mouth().add(dir.scale(b.radius * 0.9));
        b.at = lips;
        b.prev = lips;
        b.vel = aim.subtract(lips).scale(1.0 / flight);
        if (b.drifter) {
            // Drifters pop on a timer, capped at duration-2 so the pop happens before the final
            // ticks.
            b.popAt = Math.min(duration - 2, age + flight + 3 + rnd.nextInt(5));
        }
    }

    /**
     * The first three unlaunched bubbles keep their current spot and fan out further and wider:
     * n=0 aims 1.6 unit beyond with a 0.7 spread and pops at age+flight+2, and n=2 aims 2.4 with a
     * 1.1 spread and pops at age+flight+6. The rest burst at once.
     */
    private void releaseStragglers() {
        int n = 0;
        Iterator<Bubble> it = bubbles.iterator();
        while (it.hasNext()) {
            Bubble b = it.next();
            if (b.launched) continue;
            // The drifter flag is set before any burst, so even the bubbles popped here get an
            // upward crown, the quieter sound and no strike.
            b.drifter = true;
            if (n >= DRIFTERS) {
                burst(b);
                it.remove();
                continue;
            }
            b.launched = true;
            Vec3 aim = impactPoint.add(dir.scale(unit * (1.6 + n * 0.4)))
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(unit * (0.7 + n * 0.2)));
            b.vel = aim.subtract(b.at).scale(1.0 / flight);
            b.popAt = Math.min(duration - 2, age + flight + 2 + n * 2);
            n++;
        }
    }

    /**
     * Unlaunched bubbles drift with damping and a 0.004 rise per tick; launched ones move by vel
     * plus a sideways sway scaled by their radius.
     */
    private void advance() {
        Iterator<Bubble> it = bubbles.iterator();
        while (it.hasNext()) {
            Bubble b = it.next();
            b.prev = b.at;
            b.phase += b.rate;
            if (!b.launched) {
                b.vel = b.vel.scale(0.9);
                b.at = b.at.add(b.vel).add(0, 0.004, 0);
                continue;
            }
            Vec3 wander = b.sway.scale(Math.sin(b.phase * 0.7) * b.radius * 0.11);
            b.at = b.at.add(b.vel).add(wander);
            // Bubbles with a timer ignore contact with the target and burst only at popAt.
            if (b.popAt >= 0) {
                if (age >= b.popAt) {
                    burst(b);
                    it.remove();
                }
                continue;
            }
            // Other bubbles burst on entering the target box grown by half their radius, or once
            // past the plane through impactPoint facing dir, so a miss still pops.
            boolean inside = targetBox.inflate(b.radius * 0.5).contains(b.at);
            boolean past = b.at.subtract(impactPoint).dot(dir) > 0;
            if (inside || past) {
                burst(b);
                it.remove();
            }
        }
    }

    private void burst(Bubble b) {
        // Drifter crowns open upward; beam bursts open back toward the source.
        Vec3 axis = b.drifter ? UP : dir.scale(-1);
        addCrown(b.at, axis, b.radius, b.heavy);

        // heavyBlown limits the strong strike, flash and heavy sounds to a single burst.
        if (b.heavy && !heavyBlown) {
            heavyBlown = true;
            burstFlash = 1f;
            strikeTarget(HEAVY_POWER, React.SNAP);
            traumaNear(HEAVY_TRAUMA, 30);
            sound(b.at, SoundEvents.GENERIC_SPLASH, 1.0f, 1.35f);
            sound(b.at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.9f, 1.15f);
            sound(b.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 1.0f, 0.75f);
        } else {
            if (!b.drifter) {
                smallBursts++;
                // Every third non-drifter burst strikes, except within STRIKE_HUSH ticks of
                // heavyTick. With heavyTick 30, a third burst at age 28 is skipped and one at age
                // 26 strikes.
                if (smallBursts % STRIKE_EVERY == 0 && Math.abs(age - heavyTick) > STRIKE_HUSH) {
                    strikeTarget(SMALL_POWER);
                }
            }
            sound(b.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, b.drifter ? 0.32f : 0.55f, 1.0f + rnd.nextFloat() * 0.8f);
            if (!b.drifter && rnd.nextInt(3) == 0) {
                sound(b.at, SoundEvents.SPLASH_POTION_BREAK, 0.35f, 1.6f + rnd.nextFloat() * 0.3f);
            }
        }

        int drops = b.heavy ? 16 : 6;
        for (int i = 0; i < drops; i++) {
            // Adding half the axis before normalizing biases the droplets toward the crown's
            // opening direction.
            Vec3 out = axis.scale(0.5).add(jitter(1.0)).normalize();
            mote(b.at.add(out.scale(b.radius * 0.8)), out.scale(0.1 + rnd.nextDouble() * (b.heavy ? 0.26 : 0.13)).add(0, 0.05, 0),
                    11 + rnd.nextInt(9), (float) (b.radius * 0.3), FOAM, PALE, 0.022f, 0.95f);
        }

        int mistPuffs = b.heavy ? 6 : 2;
        for (int i = 0; i < mistPuffs; i++) {
            puff(b.at.add(jitter(b.radius * 0.9)), jitter(0.02).add(0, 0.022, 0),
                    20 + rnd.nextInt(10), (float) (b.radius * 1.1), 0.03f, MIST, 0.18f);
        }
    }

    private void addCrown(Vec3 at, Vec3 axis, float radius, boolean heavy) {
        // The oldest crown is dropped so the list never exceeds MAX_CROWNS.
        if (crowns.size() >= MAX_CROWNS) crowns.remove(0);
        Crown c = new Crown();
        c.at = at;
        c.axis = axis.lengthSqr() < 1.0e-6 ? UP : axis.normalize();
        c.radius = radius;
        c.born = age;
        c.heavy = heavy;
        crowns.add(c);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderBubbles(buffer, cam, camLeft, camUp, t);
        renderCrowns(buffer, cam, t);
        renderHeavyBurst(buffer, cam, t);
    }

    private void renderBubbles(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // pt is the fraction of t past the current tick, clamped to 0..1, used to interpolate from
        // prev to at.
        double pt = Math.max(0, Math.min(1, t - age));
        Vec3 eye = new Vec3(camLeft.x, camLeft.y, camLeft.z).cross(new Vec3(camUp.x, camUp.y, camUp.z));
        // Both lights are tilted toward the negated left-cross-up vector, so the highlight discs
        // shift with the camera.
        Vec3 key = KEY_LIGHT.scale(0.55).add(eye.scale(-0.45)).normalize();
        Vec3 fill = FILL_LIGHT.scale(0.55).add(eye.scale(-0.45)).normalize();

        for (Bubble b : bubbles) {
            Vec3 at = b.prev.lerp(b.at, pt);
            // w wobbles within ±0.17, squashing the lower hemisphere while stretching the upper
            // one and the reverse.
            float w = (float) (0.17 * Math.sin(b.phase + t * b.rate * 0.35));
            float lower = b.radius * (1f - w);
            float upper = b.radius * (1f + w);
            int belly = FxGeometry.lerpColor(DEEP, SHEEN, (float) (0.5 + 0.5 * Math.sin(b.phase)));

            // Lower hemisphere spans -π/2 to 0 and upper spans 0 to π/2, so each half can take its
            // own wobbling radius.
            FxGeometry.sphereBand(buffer, cam, at, UP, lower, (float) (-Math.PI / 2), 0f, 1, BAND_SIDES,
                    belly, FILM, 0.16f * fade, 0.30f * fade);
            FxGeometry.sphereBand(buffer, cam, at, UP, upper, 0f, (float) (Math.PI / 2), 1, BAND_SIDES,
                    FILM, FILM, 0.30f * fade, 0.16f * fade);

            Vec3 keyAt = at.add(key.scale(upper * 0.84));
            FxGeometry.disc(buffer, cam, keyAt, key, b.radius * 0.36f, CAP_SIDES,
                    WHITE, PALE, 0.85f * fade, 0f);
            Vec3 fillAt = at.add(fill.scale(lower * 0.86));
            FxGeometry.disc(buffer, cam, fillAt, fill, b.radius * 0.17f, CAP_SIDES,
                    FILM, DEEP, 0.45f * fade, 0f);
        }
    }

    private void renderCrowns(VertexConsumer buffer, Vec3 cam, float t) {
        for (Crown c : crowns) {
            // k is the crown's life fraction from the interpolated time; crowns outside 0..1 are
            // skipped.
            float k = (t - c.born) / (float) CROWN_LIFE;
            if (k < 0 || k > 1) continue;
            // open peaks at 1 near k≈0.62, then settles to about 0.89 from k=0.8 as the sine
            // argument stops at 0.65π.
            float open = (float) Math.sin(Math.min(1f, k * 1.25f) * Math.PI * 0.65);
            float alpha = (1f - k) * fade;
            float weight = c.heavy ? 2.3f : 1.0f;
            Vec3[] plane = planeAxes(c.axis);
            // Sixteen spouts alternate tall and half-reach; the born*0.31 rotation keeps
            // successive crowns from lining up.
            for (int i = 0; i < CROWN_SPOUTS * 2; i++) {
                boolean tall = (i % 2 == 0);
                double a = (Math.PI * 2.0 / (CROWN_SPOUTS * 2)) * i + c.born * 0.31;
                double reach = tall ? 1.0 : 0.5;
                Vec3 out = plane[0].scale(Math.cos(a)).add(plane[1].scale(Math.sin(a)));
                Vec3 base = c.at.add(out.scale(c.radius * 0.55 * weight));
                Vec3 tip = base.add(out.scale(c.radius * 1.15 * open * weight * reach))
                        .add(c.axis.scale(c.radius * (1.35 - 0.5 * k) * open * weight * reach));
                FxGeometry.shard(buffer, cam, base, tip, c.radius * 0.34f * weight,
                        tall ? FILM : PALE, FOAM, 0.75f * alpha);
            }
        }
    }

    private void renderHeavyBurst(VertexConsumer buffer, Vec3 cam, float t) {
        // As the flash decays, k rises from 0 toward 1, so the disc widens from 0.6 to 2.8 unit
        // while its alpha drops with burstFlash.
        if (burstFlash <= 0.03f) return;
        float k = 1f - burstFlash;
        Vec3 at = impactPoint;
        FxGeometry.disc(buffer, cam, at.subtract(dir.scale(unit * 0.05)), dir,
                (float) (unit * (0.6 + k * 2.2)), 22, FOAM, PALE, 0.55f * burstFlash * fade, 0f);
        for (int i = 0; i < HEAVY_SPOUTS; i++) {
            Vec3 out = aroundAim((Math.PI * 2.0 / HEAVY_SPOUTS) * i + t * 0.05);
            Vec3 base = at.add(out.scale(unit * 0.32));
            Vec3 tip = base.add(out.scale(unit * (0.55 + k * 1.7))).subtract(dir.scale(unit * 0.18));
            FxGeometry.shard(buffer, cam, base, tip, (float) (unit * 0.15 * burstFlash),
                    FILM, FOAM, 0.8f * burstFlash * fade);
        }
    }

    /**
     * Returns two unit vectors perpendicular to the axis and to each other. When the axis is near
     * vertical, it uses x as the reference so the cross product cannot vanish.
     */
    private static Vec3[] planeAxes(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] {u, v};
    }
}
