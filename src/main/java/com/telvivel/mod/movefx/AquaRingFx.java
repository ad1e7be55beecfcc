package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Aqua Ring on the self-buff rig. A veil of water rises from the user's feet, a tilted torus of water forms around the
 * body, spins up, and sheds droplets that fall inward and splash where they land.
 */
final class AquaRingFx extends AbstractSelfFx {

    // palette, ARGB.
    private static final int WATER = -9448713;
    private static final int WATER_PALE = -2755329;
    private static final int WATER_DEEP = -13993036;
    private static final int FOAM = -1;

    // veil tunables, in ticks. the veil rises until VEIL_END and flares out by VEIL_FLARE at its foot.
    private static final int VEIL_END = 16;
    private static final float VEIL_FLARE = 1.45F;
    private static final int VEIL_SIDES = 20;

    // ring timeline, in ticks.
    private static final int RING_START = 12;
    private static final int TURN_TICK = 16;
    private static final int STEADY_TICK = 30;

    // ring tube thickness as a share of the major radius.
    private static final float TUBE_SHARE = 0.22F;

    private static final int TORUS_SEGMENTS = 28;
    private static final int TUBE_SIDES = 8;
    private static final int SHEEN_SIDES = 4;
    private static final double SHEEN_RATIO = 0.82;
    private static final double BEAD_REACH = 1.2;
    private static final double SPIN_SLOW = 0.035;
    private static final double SPIN_FULL = 0.075;
    private static final int DROP_GATE_GATHER = 3;
    private static final int DROP_GATE_STEADY = 2;
    private static final int MAX_DROPS = 40;
    private static final float DROP_HEAD = 0.036F;
    private static final int SHEEN_TICKS = 3;
    private static final double RING_CLEAR = 0.3;
    private static final double GROUND_LIFT = 0.04;

    // a shed droplet that carries its own velocity; landed holds the tick it landed, or -1 while falling.
    private static final class Drop {
        Vec3 pos;
        Vec3 vel;
        int age;
        int life;
        float size;
        int landed = -1;
    }

    private final List<Drop> drops = new ArrayList<>();
    private double phase;
    private float gatherFlash;

    AquaRingFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
    }

    /** The ring's centre, a little below the middle of the body. */
    private Vec3 ringCenter() {
        return new Vec3(center().x, targetBox.minY + height() * 0.45, center().z);
    }

    /**
     * The ring's major radius, derived from the body's larger horizontal extent plus a small margin, so the ring
     * encloses the user at any size.
     */
    private float ringRadius() {
        AABB b = body();
        // The 0.78 divisor widens the radius past the half-width plus clearance; a body 0.6 wide
        // gives (0.3 + 0.3) / 0.78 ≈ 0.77.
        return (float) ((Math.max(b.getXsize(), b.getZsize()) * 0.5 + RING_CLEAR) / 0.78F);
    }

    /** The ring's slightly tilted axis in world space. */
    private Vec3 ringAxis() {
        return new Vec3(0.17, 1.0, 0.11).normalize();
    }

    /** A unit vector in the ring plane, falling back to another reference axis if the first is degenerate. */
    private Vec3 ringSide() {
        Vec3 n = ringAxis();
        Vec3 s = n.cross(new Vec3(0.0, 0.0, 1.0));
        // Crossing with the z axis gives zero only if the axis lies along z; the fixed axis tilts
        // only slightly, so the fallback guards against later changes to it.
        if (s.lengthSqr() < 1.0e-6) {
            s = n.cross(new Vec3(1.0, 0.0, 0.0));
        }
        return s.normalize();
    }

    /** The live ring's full tube thickness. */
    private float tubeFull() {
        return Math.max(0.14F, ringRadius() * TUBE_SHARE);
    }

    /** The ring's thin tube thickness before it swells to full girth. */
    private float tubeThin() {
        return tubeFull() * 0.35F;
    }

    /** A ring sample at the given angle. */
    private Vec3 onRing(double angle, float t) {
        Vec3 u = ringSide();
        // The second in-plane vector is the axis crossed with u, so u and v are perpendicular and
        // the ring is a circle in the tilted plane.
        return onRing(angle, t, ringCenter(), u, ringAxis().cross(u).normalize(), ringRadius());
    }

    // the radius wobbles slightly with angle and time so the ring reads as moving water.
    private static Vec3 onRing(double angle, float t, Vec3 c, Vec3 u, Vec3 v, float rr) {
        // The wobble changes the radius by at most 3.5%, so the ring never pulls inside RING_CLEAR
        // by more than a few hundredths.
        double r = rr * (1.0 + 0.035 * Math.sin(angle * 3.0 + t * 0.12));
        return c.add(u.scale(Math.cos(angle) * r)).add(v.scale(Math.sin(angle) * r));
    }

    /** Smoothstep fade-in of the ring, starting at RING_START. */
    private float ringGain(float t) {
        // The fade lasts six ticks: zero at RING_START, fully on at tick 18, and 0.5 at tick 15.
        float k = (t - RING_START) / 6.0F;
        if (k <= 0.0F) return 0.0F;
        if (k >= 1.0F) return 1.0F;
        return k * k * (3.0F - 2.0F * k);
    }

    /**
     * The tube thickness: grows from thin to full between TURN_TICK and STEADY_TICK, then breathes gently while the
     * ring holds.
     */
    private float tube(float t) {
        // The divisor is an int difference of 14, but t is a float, so this is float division; at
        // t = 23 the tube is halfway from thin to full.
        float k = Math.min(1.0F, Math.max(0.0F, (t - TURN_TICK) / (STEADY_TICK - TURN_TICK)));
        float breathe = t > STEADY_TICK ? 1.0F + 0.06F * (float) Math.sin(t * 0.16) : 1.0F;
        float thin = tubeThin();
        return (thin + (tubeFull() - thin) * k) * breathe * scale;
    }

    private float veilRise(float t) {
        return Math.min(1.0F, t / VEIL_END);
    }

    private float veilAlpha(float t) {
        if (t <= RING_START) {
            return 1.0F;
        }
        // The veil fades out over five ticks after RING_START and is gone by tick 17, while the
        // ring is still fading in.
        return Math.max(0.0F, 1.0F - (t - RING_START) / 5.0F);
    }

    /** The highlight's angle on the ring, interpolated between ticks. */
    private double bead(float t) {
        // The partial tick since the last onTick is added at the same per-tick speed that onTick
        // uses, so the highlight moves smoothly between ticks and matches the phase that onTick
        // stores.
        return phase + (t - age) * (t < STEADY_TICK ? SPIN_SLOW : SPIN_FULL);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            lift();
        }

        // The speed switch uses age while bead() uses t, so both pick the slower speed below
        // STEADY_TICK and the faster one after it.
        phase += age < STEADY_TICK ? SPIN_SLOW : SPIN_FULL;

        if (age <= VEIL_END) {
            gatherSelf(0.7F);
            veilWater();
        }
        if (age == TURN_TICK) {
            gather();
        }
        if (age > TURN_TICK) {
            // Before STEADY_TICK a droplet sheds every third tick and after it every second tick,
            // so shedding picks up once the ring is set.
            int gate = age < STEADY_TICK ? DROP_GATE_GATHER : DROP_GATE_STEADY;
            if (age % gate == 0) {
                shed();
            }
        }
        if (age == STEADY_TICK) {
            steady();
        }
        advanceDrops();
        gatherFlash *= 0.88F;
    }

    /** The channel opens at the user's feet. */
    private void lift() {
        channelSelf((float) STEADY_TICK);
        Vec3 f = feet();
        sound(f, SoundEvents.AMBIENT_UNDERWATER_ENTER, 0.45F, 1.0F);
        sound(f, SoundEvents.BOAT_PADDLE_WATER, 0.3F, 0.7F);
    }

    /** Water motes rising from a ring at the feet toward the ring's height, narrowing as the veil climbs. */
    private void veilWater() {
        if (age % 4 == 0) {
            sound(feet(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2F, 0.85F + rnd.nextFloat() * 0.4F);
        }
        float k = veilRise(age);
        double a = rnd.nextDouble() * Math.PI * 2.0;
        // The spawn radius shrinks from VEIL_FLARE times the ring radius at age 0 to exactly the
        // ring radius at VEIL_END.
        double r = ringRadius() * (VEIL_FLARE - (VEIL_FLARE - 1.0F) * k);
        Vec3 at = MoveFxDraw.onFlatRing(feet().add(0.0, GROUND_LIFT, 0.0), (float) r, a)
                .add(0.0, (ringCenter().y - feet().y) * k * rnd.nextDouble(), 0.0);
        mote(at, new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.04, 0.0), 10 + rnd.nextInt(6), 0.045F * scale,
                WATER_PALE, WATER, -0.002F, 0.95F);
        if (age % 3 == 0) {
            puff(feet().add(Math.cos(a) * r, 0.05, Math.sin(a) * r),
                    new Vec3(0.0, 0.02, 0.0), 16, 0.22F, 0.012F, WATER_DEEP, 0.14F);
        }
    }

    // ---------------------------------------------------------------- live ring

    /** The ring gathers: a splash, a flash and a burst of motes outward from the ring. */
    private void gather() {
        gatherFlash = 1.0F;
        Vec3 c = ringCenter();
        sound(c, SoundEvents.PLAYER_SPLASH, 0.5F, 1.25F);
        sound(c, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45F, 0.8F);
        sound(c, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.3F, 1.5F);
        traumaNear(0.08F, 14.0);
        for (int i = 0; i < 16; i++) {
            double a = (Math.PI * 2.0 / 16.0) * i;
            Vec3 at = onRing(a, age);
            mote(at, at.subtract(c).normalize().scale(0.03).add(0.0, 0.02, 0.0), 14 + rnd.nextInt(6), 0.045F * scale,
                WATER_PALE, WATER, 0.002F, 0.95F);
        }
    }

    /** Shed one droplet from a random ring point, moving inward toward the body. */
    private void shed() {
        // The cap bounds both the list and the draw work; a shed attempt at the cap is simply
        // skipped.
        if (drops.size() >= MAX_DROPS) return;
        Vec3 c = ringCenter();
        double a = phase + rnd.nextDouble() * Math.PI * 2.0;
        Vec3 at = onRing(a, age);
        Vec3 inward = c.subtract(at);
        // A zero inward vector cannot be normalised, so straight down is used instead.
        inward = inward.lengthSqr() < 1.0e-6 ? new Vec3(0.0, -1.0, 0.0) : inward.normalize();
        Drop d = new Drop();
        // The droplet starts on the inner face of the tube, not at its centre line, so it looks
        // like it leaves the water surface.
        d.pos = at.add(inward.scale(tube(age) * 0.9));
        d.vel = inward.scale(0.045 + rnd.nextDouble() * 0.02).add(0.0, -0.018, 0.0).add(jitter(0.006));
        d.life = 6 + rnd.nextInt(4);
        d.size = DROP_HEAD * scale * (0.7F + rnd.nextFloat() * 0.6F);
        drops.add(d);
        if (age % 6 == 0) {
            sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.16F, 1.35F + rnd.nextFloat() * 0.45F);
        }
    }

    /** The ring set: fired once at STEADY_TICK. */
    private void steady() {
        Vec3 c = ringCenter();
        sound(c, SoundEvents.CONDUIT_ACTIVATE, 0.4F, 1.3F);
        sound(c, SoundEvents.WATER_AMBIENT, 0.25F, 1.15F);
    }

    /** Move falling droplets; a droplet lands once it reaches the body's horizontal extent and splashes briefly. */
    private void advanceDrops() {
        // The extra 0.05 lets a droplet land just outside the body's silhouette rather than inside
        // it.
        double half = Math.max(body().getXsize(), body().getZsize()) * 0.5 + 0.05;
        Vec3 c = center();
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // A landed droplet stays in the list for SHEEN_TICKS more ticks, so its splash can be
            // drawn, and is then removed.
            if (d.landed >= 0) {
                if (age - d.landed >= SHEEN_TICKS) {
                    it.remove();
                }
                continue;
            }
            double rad = Math.hypot(d.pos.x - c.x, d.pos.z - c.z);
            // Landing is tested before moving, so the splash sits where the droplet last was and
            // not one step further in.
            if (rad <= half) {
                d.landed = age;
                mote(d.pos, jitter(0.01), 8, d.size * 0.8F, WATER_PALE, FOAM, 0.001F, 0.9F);
                continue;
            }
            d.pos = d.pos.add(d.vel);
            d.vel = d.vel.add(0.0, -0.004, 0.0);
            // A droplet that never reaches the body is dropped silently once its life runs out,
            // with no splash.
            if (++d.age >= d.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        veil(buffer, cam, t);
        torus(buffer, cam, t);
        for (Drop d : drops) {
            drop(buffer, cam, camLeft, camUp, d, t);
        }
    }

    /**
     * The veil of water rising from the user's feet toward the ring: two nested cones, dark at the base brightening
     * toward the crest. They narrow and rise with the veil, then fade once the ring starts.
     */
    private void veil(VertexConsumer buffer, Vec3 cam, float t) {
        float a = veilAlpha(t);
        if (a <= 0.02F) return;
        float k = veilRise(t);
        Vec3 c = ringCenter();
        Vec3 f = feet().add(0.0, GROUND_LIFT + (c.y - feet().y) * k * 0.55, 0.0);
        // The base narrows by only 0.35 of the radius, so at full rise it stays at 1.1 times the
        // ring radius and the veil keeps a flared foot.
        float rBase = ringRadius() * (VEIL_FLARE - 0.35F * k);
        float rTop = ringRadius() * (VEIL_FLARE - (VEIL_FLARE - 1.0F) * k);
        // A minimum height of 0.08 keeps the cones from collapsing to a flat disc at t = 0.
        Vec3 top = new Vec3(c.x, f.y + Math.max(0.08, (c.y - f.y) * k), c.z);
        float foot = 0.3F * a * (1.0F - k * 0.75F) * fade;
        float crest = 0.45F * a * fade;
        FxGeometry.cylinder(buffer, cam, f, top, rBase, rTop, VEIL_SIDES, WATER_DEEP, WATER_PALE, foot, crest);
        FxGeometry.cylinder(buffer, cam, f.add(0.0, 0.02, 0.0), top,
            rBase * 0.86F, rTop * 0.9F, VEIL_SIDES, WATER, WATER_PALE,
            foot * 0.6F, crest * 0.7F);
    }

    /**
     * The ring. The torus is swept as a chain of tube segments, with a thinner sheen tube along its inner side. A
     * highlight travels around both, and the gather flash brightens the ring briefly.
     */
    private void torus(VertexConsumer buffer, Vec3 cam, float t) {
        float gain = ringGain(t);
        if (gain <= 0.02F) return;
        double beadAt = bead(t);
        float r = tube(t) * gain;
        float sheenR = r * 0.34F;
        double step = (Math.PI * 2.0) / TORUS_SEGMENTS;

        Vec3 c = ringCenter();
        Vec3 u = ringSide();
        Vec3 v = ringAxis().cross(u).normalize();
        float rr = ringRadius();

        // The loop runs to i == TORUS_SEGMENTS, where the angle equals 2π, so the last segment
        // closes the ring on its starting point.
        Vec3 prev = onRing(0.0, t, c, u, v, rr);
        Vec3 prevIn = innerPoint(0.0, t, r, c, u, v, rr);
        for (int i = 1; i <= TORUS_SEGMENTS; i++) {
            double a = step * i;
            Vec3 next = onRing(a, t, c, u, v, rr);
            Vec3 nextIn = innerPoint(a, t, r, c, u, v, rr);
            // the sheen's highlight runs at a different speed and offset from the body's.
            float lit = beadLight(a - step * 0.5, beadAt);
            float sheenLit = beadLight(a - step * 0.5, beadAt * 1.6 + 2.1);
            int body = FxGeometry.lerpColor(WATER, FOAM, lit * 0.85F);

            float alpha = Math.min(1.0F, 0.42F + 0.4F * lit + 0.25F * gatherFlash)
                * gain * fade;
            FxGeometry.cylinder(buffer, cam, prev, next, r, r, TUBE_SIDES, body,
                FxGeometry.lerpColor(WATER_DEEP, body, 0.6F), alpha, alpha * 0.8F);

            // the inner sheen.
            int sheen = FxGeometry.lerpColor(WATER_PALE, FOAM, sheenLit);
            float sheenAlpha = (0.3F + 0.2F * sheenLit) * gain * fade;
            FxGeometry.cylinder(buffer, cam, prevIn, nextIn, sheenR, sheenR, SHEEN_SIDES, sheen, FOAM, sheenAlpha,
                sheenAlpha * 1.2F);

            prev = next;
            prevIn = nextIn;
        }
    }

    /** A ring sample, slightly ahead in angle, pulled inward toward the centre by a share of the tube radius. */
    private static Vec3 innerPoint(double angle, float t, float r, Vec3 c, Vec3 u, Vec3 v, float rr) {
        // Sampling a quarter radian ahead makes the sheen twist around the body tube instead of
        // running parallel to it.
        Vec3 at = onRing(angle + 0.25, t, c, u, v, rr);
        Vec3 inward = c.subtract(at);
        inward = inward.lengthSqr() < 1.0e-6 ? new Vec3(0.0, -1.0, 0.0) : inward.normalize();
        return at.add(inward.scale(r * SHEEN_RATIO));
    }

    /** The travelling highlight, a linear falloff on the wrapped arc-distance to the bead. */
    private float beadLight(double angle, double beadAt) {
        // The wrapped distance is at most pi, so angles just either side of zero count as
        // neighbours and the highlight crosses the seam without a jump.
        double d = Math.abs(wrap(angle - beadAt));
        return (float) Math.max(0.0, 1.0 - d / BEAD_REACH);
    }

    /** Map an angle difference into the range [-pi, pi) so the highlight wraps cleanly around the ring. */
    private static double wrap(double a) {
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up by a full
        // turn below; wrap(-4.0) gives about 2.28.
        double x = (a + Math.PI) % (Math.PI * 2.0);
        if (x < 0.0) x += Math.PI * 2.0;
        return x - Math.PI;
    }

    private void drop(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Drop d, float t) {
        if (d.landed >= 0) {
            // The splash grows and fades together over SHEEN_TICKS, so it reaches zero alpha just
            // as advanceDrops removes the droplet.
            float k = Math.min(1.0F, Math.max(0.0F, (t - d.landed) / (float) SHEEN_TICKS));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, d.pos,
                d.size * (1.4F + 0.8F * k),
                d.size * 0.5F, WATER_PALE, 0.5F * (1.0F - k) * fade, 10);
            return;
        }
        // the head falls with its velocity; the tail trails along it so each drop reads as a streak.
        Vec3 dir = d.vel.lengthSqr() < 1.0e-8 ? new Vec3(0.0, -1.0, 0.0) : d.vel.normalize();
        Vec3 tail = d.pos.subtract(dir.scale(d.size * 3.6));
        float k = 1.0F - d.age / (float) d.life;
        float alpha = (0.55F + 0.35F * k) * fade;
        FxGeometry.cylinder(buffer, cam, tail, d.pos, d.size * 0.12F, d.size, 5, WATER_PALE, FOAM,
            alpha * 0.35F, alpha);
        FxGeometry.spark(buffer, cam, camLeft, camUp, d.pos.x, d.pos.y, d.pos.z, d.size * 0.6F,
            FOAM, WATER_PALE, 0.4F * alpha);
    }
}
