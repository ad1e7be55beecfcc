package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * SCALD - a kettle of water boils up in front of the caster, is lobbed at the target, bursts into steam on impact
 * and leaves a bubbling, steaming puddle while the banked heat rises off the target.
 *
 * <p>All layers are translucent water whites and pale blues; the heat colours only show in embers, the puddle rim
 * and the rising heat rings. At most {@value #MAX_BUBBLES} live bubbles and a {@value #TAIL_POINTS}-point tail.
 */
final class ScaldFx extends AbstractMoveFx {

    /** Cap on live bubbles and on pop rings. */
    private static final int MAX_BUBBLES = 26;

    private static final int BALL_BUBBLES = 5;     // white bubbles inside the in-flight water ball
    private static final int STEAM_CURLS = 9;      // curling fronds off the boiling surface
    private static final int CURL_POINTS = 6;      // points along one frond
    private static final int BURST_RIBBONS = 18;   // steam curls driven off the struck target
    private static final int HEAT_RINGS = 3;       // rising heat rings on the target
    private static final int TAIL_POINTS = 10;     // points kept in the flight tail

    private static final int KETTLE_RINGS = 4;
    private static final int KETTLE_SIDES = 12;
    private static final int BUBBLE_SIDES = 7;

    /** Nominal tick at which the boil ends and the water is thrown. */
    private static final int BOIL_END = 14;
    /** Nominal tick at which the lob lands. */
    private static final int SPOUT_END = 30;
    /** Nominal tick after which the banked heat starts to fade. */
    private static final int SCALD_END = 38;

    private static final float POLE = 1.5708F;
    private static final int NOMINAL_TICKS = 54;

    /**
     * PALETTE - the water's whites and pale blues, plus two warm tones for the heat.
     */
    private static final int WHITE = 0xFFF8FDFF;        // rolled water's bright face
    private static final int STEAM = 0xFFD2E3EA;        // the vapour roiling off the boil
    private static final int STEAM_FOG = 0xFFA8BCC6;    // the drifting steam puffs and the fog bank
    private static final int PALE_WATER = 0xFF9FD8F0;   // the glassy belly, the trail's faint edge
    private static final int WATER = 0xFF3F93C4;       // the deeper water body
    private static final int HEAT = 0xFFFF5A3C;         // the hot end of the heat rings and the rising sparks
    private static final int EMBER = 0xFFFFA24A;        // embers, the puddle's boiling rim

    private static final class Bubble { Vec3 pos, prev, vel; float radius, grow; int age, life; }
    private static final class Pop { Vec3 at; int born; float radius; }

    private final List<Bubble> bubbles = new ArrayList<>();
    private final List<Pop> pops = new ArrayList<>();
    private final Deque<Vec3> tail = new ArrayDeque<>();

    /** Where the water tore free, the puddle after the scald, and the boil / burst / heat progress. */
    private Vec3 launch, puddle;
    private float kettle, burst, heat;
    private boolean lit, thrown, scalded;

    private final int boilEnd, spoutEnd, scaldEnd;
    private final double floorY;

    ScaldFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.boilEnd = beat(BOIL_END);
        // Keeps at least 6 ticks of flight even when the cast is short enough that beat() rounds
        // SPOUT_END close to boilEnd, so flight() never divides by a tiny or zero span.
        this.spoutEnd = Math.max(boilEnd + 6, beat(SPOUT_END));
        // Likewise keeps at least 4 ticks between landing and the start of the heat fade, so the
        // stages stay ordered boilEnd < spoutEnd < scaldEnd.
        this.scaldEnd = Math.max(spoutEnd + 4, beat(SCALD_END));
        this.floorY = targetBox.minY;
    }

    /** Scales a nominal beat to the actual duration of this cast. */
    private int beat(int nominal) {
        // Rounds the scaled beat and clamps it to at least 1, so onTick's 1/boilEnd step never
        // divides by zero. For example, with a 27-tick cast BOIL_END 14 becomes round(14*27/54) =
        // 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** The kettle - 0.45 out ahead of the mouth, slightly raised. */
    private Vec3 kettleAt() { return orbAnchor(mouth().add(dir.scale(0.45)).add(0.0, 0.15, 0.0)); }

    private float kettleRadius() {
        double reach = Math.max(0.9, Math.min(mouth().y - floorY, surfaceDist * 0.5));
        // Kettle growth is clamped to at least 0.12, so the radius is never zero at the start of
        // the boil. The reach is clamped to at least 0.9, which keeps the base radius at no less
        // than 0.55.
        return (float) Math.max(0.55, reach * 0.34) * Math.max(0.12f, kettle);
    }

    private float bodyR() { return (float) Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5f; }

    /** Flight progress 0..1 through the in-flight window. */
    private float flight(float t) {
        // Returns 0 for the whole boil, so lob() stays at the launch point until the throw.
        if (t <= boilEnd) return 0.0f;
        return Math.min(1.0f, (t - boilEnd) / (float) (spoutEnd - boilEnd));
    }

    /** The ball's lob - a straight lerp to the impact point lifted by a sine hump. */
    private Vec3 lob(float f) {
        // Before the throw, launch is still null, so the arc starts from the live kettle position.
        Vec3 from = launch != null ? launch : kettleAt();
        Vec3 straight = from.lerp(impactPoint, f);
        // The arc's peak height is 30% of the throw distance but never less than 2.4. At f = 0.5
        // the sine reaches 1, so a 10-block throw peaks 3 blocks above the straight line.
        double hump = Math.max(2.4, from.distanceTo(impactPoint) * 0.3);
        return straight.add(0.0, hump * Math.sin(f * Math.PI), 0.0);
    }

    @Override
    protected void onTick() {
        // The tick count as a float, in the same units as the render time t, so flight() gives the
        // same progress in both passes.
        float t = age;

        // BOILING (0..boilEnd): the kettle grows and churns - pling tones, bubbles, droplets and steam off the surface.
        if (age <= boilEnd) {
            Vec3 at = kettleAt();
            if (!lit) {
                lit = true;
                sound(at, SoundEvents.BREWING_STAND_BREW, 0.9f, 0.8f);
                sound(at, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.8f, 0.55f);
            }
            cupSelf(0.85f);
            // The kettle fills linearly and reaches 1 on tick boilEnd. Later ticks stay clamped at
            // 1.
            kettle = Math.min(1.0f, kettle + 1.0f / boilEnd);
            float f = kettle;
            if (age % 2 == 0) sound(at, SoundEvents.NOTE_BLOCK_PLING.value(), 0.3f, 0.75f + f * 1.15f);
            if (age % 3 == 0) sound(at, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.55f, 0.6f + f * 0.4f);
            float r = kettleRadius();
            if (bubbles.size() < MAX_BUBBLES && age % 2 == 0) {
                spawnBubble(at.add(jitter(r * 0.5)).subtract(0.0, r * 0.7, 0.0),
                    new Vec3(0.0, 0.035 + rnd.nextDouble() * 0.025, 0.0), 0.07f, 0.01f, 14);
            }
            for (int i = 0; i < 2; i++) {
                Vec3 p = at.add(jitter(r * 0.9));
                mote(p, new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.04, 0.0).add(jitter(0.02)),
                    10 + rnd.nextInt(6), 0.055f * scale, PALE_WATER, WATER, -0.003f, 0.94f);
            }
            if (age % 2 == 0) {
                puff(at.add(0.0, r * 0.9, 0.0).add(jitter(0.2)),
                    new Vec3(0.0, 0.055, 0.0).add(jitter(0.02)), 22 + rnd.nextInt(10), 0.3f, 0.045f, STEAM_FOG, 0.24f * f);
            }
            advanceBubbles();
            // Returns so that none of the later stages run while the kettle is still boiling.
            return;
        }

        // LAUNCH: once, as the boil ends - the water tears free of the kettle.
        if (!thrown) {
            thrown = true;
            launch = kettleAt();
            thrustSelf(0.0f);
            sound(launch, SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.55f);
            sound(launch, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.9f, 0.7f);
            sound(launch, SoundEvents.LAVA_POP, 0.8f, 0.6f);
            traumaNear(0.16f, 24.0);
        }

        // IN FLIGHT (boilEnd..spoutEnd): the ball follows the lob, trailing a tail, droplets and steam puffs.
        if (age <= spoutEnd) {
            float f = flight(t);
            Vec3 at = lob(f);
            // Newest point goes at the head. The tail is trimmed to TAIL_POINTS from the oldest
            // end, so the ribbon runs from the ball back along its path.
            tail.addFirst(at);
            while (tail.size() > TAIL_POINTS) tail.removeLast();
            if (age % 3 == 0) sound(at, SoundEvents.FIRE_EXTINGUISH, 0.45f, 0.9f + rnd.nextFloat() * 0.3f);
            for (int i = 0; i < 3; i++) {
                mote(at.add(jitter(0.5)), jitter(0.06).add(0.0, 0.02, 0.0),
                    10 + rnd.nextInt(6), 0.07f * scale,
                    rnd.nextBoolean() ? WHITE : PALE_WATER, WATER, 0.01f, 0.95f);
            }
            for (int i = 0; i < 2; i++) {
                puff(at.add(jitter(0.45)), new Vec3(0.0, 0.045, 0.0).add(jitter(0.03)),
                    24 + rnd.nextInt(12), 0.34f, 0.05f, STEAM_FOG, 0.26f);
            }
            advanceBubbles();
            return;
        }

        // IMPACT: once, when the lob lands - the steam burst, the strike and the first puddle bubbles.
        if (!scalded) {
            scalded = true;
            burst = 1.0f;
            heat = 1.0f;
            // Only x and z of the puddle are used. Its height is always taken from floorY, which
            // is fixed from the target box at construction.
            puddle = ground();
            sound(impactPoint, SoundEvents.LAVA_EXTINGUISH, 1.0f, 0.7f);
            sound(impactPoint, SoundEvents.GENERIC_SPLASH, 1.0f, 0.8f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.3f);
            sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.5f);
            traumaNear(0.6f, 30.0);
            strikeTarget(1.2f, React.SCORCH);
            for (int i = 0; i < 32; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.6)).normalize();
                mote(onTargetBody(), out.scale(0.22 + rnd.nextDouble() * 0.3).add(0.0, 0.18, 0.0),
                    18 + rnd.nextInt(14), (0.08f + rnd.nextFloat() * 0.05f) * scale,
                    rnd.nextInt(3) == 0 ? EMBER : WHITE, PALE_WATER, 0.028f, 0.96f);
            }
            for (int i = 0; i < 16; i++) {
                puff(onTargetBody(), new Vec3(0.0, 0.08, 0.0).add(jitter(0.05)),
                    32 + rnd.nextInt(16), 0.5f, 0.07f, STEAM_FOG, 0.38f);
            }
            // Spawns up to 8 bubbles and stops early once the shared cap is reached.
            for (int i = 0; i < 8 && bubbles.size() < MAX_BUBBLES; i++) {
                Vec3 at = puddle.add(jitter(1.1));
                spawnBubble(new Vec3(at.x, floorY + 0.08, at.z), new Vec3(0.0, 0.03 + rnd.nextDouble() * 0.02, 0.0), 0.11f, 0.014f, 16);
            }
        }

        // AFTERWARDS: the puddle keeps bubbling, steam lifts off it and the body, sparks rise off the target.
        if (puddle != null) {
            if (age % 2 == 0 && bubbles.size() < MAX_BUBBLES) {
                Vec3 at = puddle.add(jitter(1.3));
                spawnBubble(new Vec3(at.x, floorY + 0.08, at.z), new Vec3(0.0, 0.028 + rnd.nextDouble() * 0.02, 0.0), 0.09f, 0.012f, 16);
            }
            if (age % 5 == 0) sound(puddle, SoundEvents.FIRE_EXTINGUISH, 0.45f, 1.1f + rnd.nextFloat() * 0.4f);
            if (age % 7 == 0) sound(puddle, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4f, 0.9f);
            if (age % 2 == 0) {
                puff(onTargetBody(), new Vec3(0.0, 0.06, 0.0).add(jitter(0.02)), 28 + rnd.nextInt(14), 0.34f, 0.05f, STEAM_FOG, 0.26f);
                puff(puddle.add(jitter(1.2)).add(0.0, 0.15, 0.0), new Vec3(0.0, 0.055, 0.0).add(jitter(0.02)), 30 + rnd.nextInt(14), 0.36f, 0.055f, STEAM_FOG, 0.28f);
            }
            if (age % 3 == 0) mote(onTargetBody(), new Vec3(0.0, 0.05, 0.0).add(jitter(0.03)), 12 + rnd.nextInt(6), 0.05f * scale, EMBER, HEAT, -0.003f, 0.95f);
        }
        advanceBubbles();
        // The burst and heat decay every tick from here on. Burst falls below its 0.03 render
        // cutoff after about 24 ticks (0.86^24 ≈ 0.027).
        burst *= 0.86f;
        // The heat holds at full until scaldEnd, then falls by 3.5% per tick.
        heat *= age > scaldEnd ? 0.965f : 1.0f;
    }

    private void spawnBubble(Vec3 at, Vec3 vel, float radius, float grow, int life) {
        Bubble b = new Bubble();
        // prev starts equal to pos, so a newly spawned bubble does not smear across the render
        // interpolation.
        b.pos = at; b.prev = at; b.vel = vel; b.radius = radius * scale; b.grow = grow * scale;
        // Adds 0 to 5 extra ticks of life so that bubbles spawned together do not all pop on the
        // same tick.
        b.life = life + rnd.nextInt(6);
        bubbles.add(b);
    }

    private void advanceBubbles() {
        Iterator<Bubble> it = bubbles.iterator();
        while (it.hasNext()) {
            Bubble b = it.next();
            // prev is saved before the move so the renderer can interpolate between the last two
            // positions.
            b.prev = b.pos;
            b.pos = b.pos.add(b.vel);
            b.radius += b.grow;
            b.age++;
            if (b.age >= b.life) {
                // The pop ring is skipped when the cap is full, but the sound still plays and the
                // bubble is still removed.
                if (pops.size() < MAX_BUBBLES) {
                    Pop p = new Pop();
                    p.at = b.pos;
                    p.born = age;
                    p.radius = b.radius;
                    pops.add(p);
                }
                sound(b.pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.25f, 1.0f + rnd.nextFloat() * 0.6f);
                it.remove();
            }
        }
        // Pops last 8 ticks, which matches the k = (t - born) / 8 window in renderCore.
        pops.removeIf(p -> age - p.born > 8);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // This is the partial-tick fraction, clamped to 0..1, and it is used only for bubble
        // interpolation.
        double pt = Math.max(0.0, Math.min(1.0, t - age));

        // KETTLE - a translucent churning body, a brighter inner band, a white lid, steam curls and a soft glow.
        if (launch == null && kettle > 0.03f && !dying) {
            Vec3 at = kettleAt();
            float r = kettleRadius();
            float churn = 1.0f + 0.08f * (float) Math.sin(t * 0.9);
            // outer body + brighter inner band - translucent water, never a solid mass.
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * churn, -POLE, POLE, KETTLE_RINGS, KETTLE_SIDES, WATER, PALE_WATER, 0.34f * fade, 0.22f * fade);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * 0.55f, -POLE, POLE, 2, KETTLE_SIDES, PALE_WATER, WHITE, 0.30f * fade, 0.45f * fade);
            // the seething lid at the brim.
            FxGeometry.disc(buffer, cam, at.add(0.0, r * 0.72, 0.0), new Vec3(0, 1, 0), r * 0.8f, KETTLE_SIDES, WHITE, PALE_WATER, 0.4f * fade, 0.1f * fade);
            // steam curling up and out off the surface.
            for (int i = 0; i < STEAM_CURLS; i++) {
                double a = (Math.PI * 2.0 / STEAM_CURLS) * i + t * 0.07;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                steamCurl(buffer, cam, camLeft, camUp, at.add(out.scale(r * 0.6)).add(0.0, r * 0.7, 0.0), out, r * 2.4f, t * 0.5f + i, 0.34f * kettle * fade);
            }
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.5f, PALE_WATER, WATER, 0.28f * kettle * fade, 12);
        }

        // IN FLIGHT - the water ball, its inner bubbles, a steam mane and the trailing tail.
        if (launch != null && puddle == null && !dying) {
            float f = flight(t);
            Vec3 at = lob(f);
            float r = kettleRadius() * 1.15f;
            // the rolled water - a glassy body with a brighter core.
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r, -POLE, POLE, 4, 12, WATER, PALE_WATER, 0.36f * fade, 0.26f * fade);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * 0.52f, -POLE, POLE, 2, 12, PALE_WATER, WHITE, 0.34f * fade, 0.5f * fade);
            for (int i = 0; i < BALL_BUBBLES; i++) {
                // Spaces the five bubbles 2π/5 apart around the ball.
                double a = t * 0.26 + i * 1.2566370614359172;
                double lat = Math.sin(t * 0.17 + i * 1.7);
                Vec3 in = at.add(Math.cos(a) * r * 0.52, lat * r * 0.42, Math.sin(a) * r * 0.52);
                FxGeometry.sphereBand(buffer, cam, in, new Vec3(0, 1, 0), r * 0.2f, -POLE, POLE, 1, BUBBLE_SIDES, WHITE, PALE_WATER, 0.45f * fade, 0.55f * fade);
            }
            // the steam mane crowning the ball - one curl off each quadrant.
            for (int i = 0; i < 4; i++) {
                double a = (Math.PI / 2.0) * i + t * 0.1;
                Vec3 out = new Vec3(Math.cos(a), 0.25, Math.sin(a)).normalize();
                steamCurl(buffer, cam, camLeft, camUp, at.add(out.scale(r * 0.8)), out, r * 2.0f, t * 0.6f + i * 2.0f, 0.30f * fade);
            }
            // the tail - a wide steam ribbon fading to a thin tip, a bright strand threading its length.
            if (tail.size() > 2) {
                Vec3[] pts = tail.toArray(new Vec3[0]);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 1.1f, r * 0.12f, STEAM, WATER, 0.28f * fade, 0.0f);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.4f, r * 0.04f, WHITE, PALE_WATER, 0.42f * fade, 0.0f);
            }
        }

        // THE BUBBLES - see-through spheres fading out over their life.
        for (Bubble b : bubbles) {
            Vec3 at = b.prev.lerp(b.pos, pt);
            // Goes from 1 at spawn down to 1/life on the final render before the bubble pops.
            float left = 1.0f - b.age / (float) b.life;
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), b.radius, -POLE, POLE, 1, BUBBLE_SIDES, PALE_WATER, WHITE, 0.30f * left * fade, 0.55f * fade);
        }

        // THE POPS - quick widening pale rings.
        for (Pop p : pops) {
            float k = (t - p.born) / 8.0f;
            // Skips a pop whose ring is outside its 8-tick window, such as one read before its
            // birth tick at partial t.
            if (k < 0.0f || k > 1.0f) continue;
            FxGeometry.ring(buffer, cam, p.at.x, p.at.y, p.at.z, p.radius * (1.0f + 2.6f * k), 0.06f * scale, WHITE, 0.55f * (1.0f - k) * fade, 12);
        }

        // THE SCALD - the burst of steam driven out and up off the struck body.
        if (burst > 0.03f) {
            // The burst opens from 0 at impact toward 1 as burst decays, which drives all of the
            // outward growth below.
            float open = 1.0f - burst;
            float bodyR = bodyR();
            // steam curls driven outward from the impact as the burst opens.
            for (int i = 0; i < BURST_RIBBONS; i++) {
                double a = (Math.PI * 2.0 / BURST_RIBBONS) * i;
                // Cycles the ribbons through tilts of -0.7, 0 and +0.7, so the steam leaves in
                // three layers rather than one flat ring.
                double lat = (i % 3 - 1) * 0.7;
                Vec3 out = new Vec3(Math.cos(a), lat, Math.sin(a)).normalize();
                steamCurl(buffer, cam, camLeft, camUp, impactPoint.add(out.scale(0.4 + bodyR * 2.2 * open)), out,
                        (float) (1.6 + 2.2 * open) * scale, t * 0.4f + i, 0.42f * burst * fade);
            }
            // the expanding steam dome, a shock ring and a bright flash.
            FxGeometry.sphereBand(buffer, cam, impactPoint, new Vec3(0, 1, 0), bodyR * (1.2f + 2.4f * open), -POLE, POLE, 3, 12, STEAM, WHITE, 0.30f * burst * fade, 0.18f * burst * fade);
            FxGeometry.ring(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, (0.9f + 4.0f * open) * scale, 0.35f * scale, WHITE, 0.45f * burst * fade, 26);
            FxGeometry.puff(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z, 2.0f * scale * burst, WHITE, STEAM, 0.5f * burst * fade, 14);
        }

        // THE PUDDLE - a pale wet disc on the ground and a pulsing hot rim.
        if (puddle != null && !dying) {
            float boil = 0.55f + 0.45f * (float) Math.sin(t * 0.35);
            FxGeometry.disc(buffer, cam, new Vec3(puddle.x, floorY + 0.05, puddle.z), new Vec3(0, 1, 0), 1.9f * scale, 20, PALE_WATER, WATER, 0.26f * fade, 0.04f * fade);
            FxGeometry.ring(buffer, cam, puddle.x, floorY + 0.07, puddle.z, 1.7f * scale * boil, 0.22f * scale, EMBER, 0.28f * fade, 22);
        }

        // THE BANKED HEAT - rings rising up the target's body, fading as they climb.
        if (heat > 0.03f) {
            float bodyR = bodyR();
            for (int i = 0; i < HEAT_RINGS; i++) {
                // Offsets the three rings by a third of a cycle and wraps each one to 0..1, so
                // they rise one after another. Each ring's alpha falls to zero at the top, which
                // hides the jump back to the bottom.
                float rise = (t * 0.035f + i / 3.0f) % 1.0f;
                // Maps rise from 0..1 to a span of 110% of the body height, centred on the target.
                Vec3 at = targetCenter.add(0.0, (rise - 0.5) * targetBox.getYsize() * 1.1, 0.0);
                float r = bodyR * (1.25f + 0.5f * rise);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r, 0.14f * scale, FxGeometry.lerpColor(HEAT, EMBER, rise), 0.40f * heat * (1.0f - rise) * fade, 22);
            }
        }
    }

    /**
     * A steam frond - a ribbon that drifts outward along {@code out}, rises, and wanders sideways more towards its tip.
     */
    private void steamCurl(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 from, Vec3 out, float len, float phase, float alpha) {
        Vec3 side = out.cross(new Vec3(0, 1, 0));
        // When out is vertical its cross product with up is zero, so world x is used as the
        // sideways axis instead.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3[] pts = new Vec3[CURL_POINTS];
        for (int i = 0; i < CURL_POINTS; i++) {
            // Requires CURL_POINTS ≥ 2. The value runs from 0 at the base to 1 at the tip.
            float f = i / (float) (CURL_POINTS - 1);
            // Scaled by f so the base stays still and the sway grows toward the tip.
            double wander = Math.sin(phase + f * 4.1) * len * 0.22 * f;
            // drift outward and up, swaying sideways more towards the tip.
            pts[i] = from.add(out.scale(len * f * 0.55)).add(0.0, len * f * 0.75, 0.0).add(side.scale(wander));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.30f * scale, 0.06f * scale, WHITE, STEAM, alpha, 0.0f);
    }

    /**
     * Dark pass - only the steam fog bank over the puddle.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // THE STEAM BANK - a low swelling fog dome over the puddle, fading in after the landing.
        if (puddle != null && !dying) {
            // The fog fades in over 8 ticks after spoutEnd, and k is clamped so it never goes
            // negative or overshoots.
            float k = Math.max(0.0f, Math.min(1.0f, (t - spoutEnd) / 8.0f));
            float swell = 1.0f + 0.1f * (float) Math.sin(t * 0.22);
            FxGeometry.sphereBand(fog, cam, new Vec3(puddle.x, floorY + 0.1, puddle.z), new Vec3(0, 1, 0), 2.4f * scale * swell, 0.0f, 0.95f, 2, 12, STEAM_FOG, STEAM_FOG, 0.30f * k * fade, 0.08f * k * fade);
        }
    }
}
