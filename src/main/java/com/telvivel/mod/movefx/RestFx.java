package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self effect for resting: guard blades tip over and go out, the user lies down on a
 * green pallet under a breathing dome, wounds on the body close one by one, and
 * breath rings rise from the feet.
 */
final class RestFx extends AbstractSelfFx {
    private static final int GREEN = -7937126, GREEN_DEEP = -13665714;
    private static final int BLUE = -5650177, BLUE_DIM = -11638126;
    private static final int CREAM = -983064, MARK = -14997972;
    private static final int MARK_RIM = -12823970, DUST = -10858174;
    private static final float GUARD_AT = 0.31F, LIE_AT = 0.62F, MEND_AT = 0.83F;
    private static final int MIN_SPAN = 24;
    private static final int GUARDS = 6, SNUFF_TICKS = 5, MARKS = 7;
    private static final int[] BREATH_OFFSET = {4, 15, 30};
    private static final int HOOP_RISE = 18, DOME_RINGS = 4, DOME_SIDES = 18, PALLET_SIDES = 22;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Where a wound sits on the body shell, its size, and the tick it closes. */
    private record Wound(double bearing, double heightFrac, float span, int closeAt) {}

    private final Wound[] wounds = new Wound[MARKS];
    private final int tipTicks, markClose, guardEnd, lieAt, lieEnd, mendAt, mendEnd, endTick;
    private final double groundY;
    private float downPulse;
    private int woundsClosed;
    private float closeFlash;

    RestFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.groundY = feet.y;
        // Phases are laid out over at least MIN_SPAN ticks so short casts still get distinct
        // guard, lie and mend phases. With duration 40 this gives tipTicks 4, markClose 3,
        // guardEnd 12 and lieEnd 25.
        int span = Math.max(MIN_SPAN, duration);
        this.tipTicks = Math.max(2, span / 10);
        this.markClose = Math.max(2, span / 13);
        this.guardEnd = Math.max(4, Math.round(span * GUARD_AT));
        this.lieAt = guardEnd;
        this.lieEnd = Math.max(guardEnd + 4, Math.round(span * LIE_AT));
        this.mendAt = lieEnd;
        // mendEnd is capped at duration - 4 after the floor of mendAt + markClose + 1, so with a
        // very short duration the cap wins and the mend phase can end before it starts. Every
        // wound's closeAt is separately capped at duration - 2 for that case.
        this.mendEnd = Math.min(duration - 4, Math.max(mendAt + markClose + 1, Math.round(span * MEND_AT)));
        this.endTick = Math.min(duration, Math.max(mendEnd + 4, span));
        // This is the window in which wounds start closing, leaving markClose ticks at the end for
        // the last one to finish. It is at least 1 so the spacing below never collapses to zero.
        int spread = Math.max(1, mendEnd - mendAt - markClose);
        for (int i = 0; i < MARKS; i++) {
            // Wounds are randomized once here and then only read, so the render and tick passes
            // agree on every wound's position and timing. closeAt is spread evenly: wound 0 closes
            // at mendAt + markClose, and wound MARKS-1 closes about spread ticks later.
            this.wounds[i] = new Wound(rnd.nextDouble() * Math.PI * 2,
                    0.18 + rnd.nextDouble() * 0.64,
                    (float) (0.10 + rnd.nextDouble() * 0.10),
                    Math.min(duration - 2, mendAt + Math.round(i * spread / (MARKS - 1.0F)) + markClose));
        }
    }

    /** Smoothstep ease of a phase, clamped to 0..1. */
    private static float smooth(float k) {
        if (k <= 0.0F) {
            return 0.0F;
        }
        if (k >= 1.0F) {
            return 1.0F;
        }
        return k * k * (3.0F - 2.0F * k);
    }

    /** Horizontal direction the user is facing; +Z when there is no target. */
    private Vec3 facing() {
        Entity u = targetEntity();
        if (u == null) {
            return new Vec3(0, 0, 1);
        }
        double yaw = Math.toRadians(u.getYRot());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** Half the user's widest footprint, at least 0.4. */
    private double reach() {
        return Math.max(0.4, Math.max(body().getXsize(), body().getZsize()) * 0.5);
    }

    /** Tick the i-th guard blade starts tipping, spread over the guard phase. */
    private int tipTick(int i) {
        // Blades start tipping one after another, evenly spaced over guardEnd - tipTicks, so the
        // last blade finishes before the user lies down. With guardEnd 12 and tipTicks 4, the
        // start ticks are roughly 1, 2, 3, 5, 6 and 7.
        return Math.max(1, Math.round((guardEnd - tipTicks) * (i + 1) / (float) (GUARDS + 1)));
    }

    private float tipped(int i, float t) {
        return smooth((t - tipTick(i)) / (float) tipTicks);
    }

    /** Blade brightness: full while standing, dimming as it tips, then fading out over SNUFF_TICKS. */
    private float bladeLight(int i, float t) {
        // over turns positive once the blade has fully tipped. At that point light has dropped to
        // 0.55, which is where the fade-out starts, so the brightness does not jump.
        float over = (t - (tipTick(i) + tipTicks)) / (float) SNUFF_TICKS;
        if (over <= 0.0F) {
            return 1.0F - 0.45F * tipped(i, t);
        }
        return Math.max(0.0F, 0.55F * (1.0F - over));
    }

    /** Foot of guard blade i on the ring around the user. */
    private Vec3 bladeFoot(int i) {
        double a = i * (Math.PI * 2 / GUARDS) + 0.3;
        return MoveFxDraw.onFlatRing(new Vec3(center().x, groundY + 0.05, center().z),
                (float) (reach() * 1.55), a);
    }

    /** How far the bedding has opened, 0..1 - what the dome and pallet swell with. */
    private float bedding(float t) {
        return smooth((t - lieAt) / 8.0F);
    }

    /** Breath cycle shared by the dome, the pallet and its ground ring. */
    private float breath(float t) {
        return 0.5F + 0.5F * (float) Math.sin((t - lieAt) * 0.22);
    }

    /** How far the green has risen, 0..1, between lying down and lieEnd. */
    private float green(float t) {
        return smooth((t - (lieAt + 2)) / (float) Math.max(1, lieEnd - lieAt - 2));
    }

    /** Tick of the i-th breath, kept at least 4 ticks before the end. */
    private int breathTick(int i) {
        // The cap keeps each breath's hoop sound inside the effect. With a short duration, several
        // breaths can land on the same tick.
        return Math.min(endTick - 4, lieAt + BREATH_OFFSET[i]);
    }

    /** Point just outside the body at the given bearing and height fraction. */
    private Vec3 shell(double bearing, double heightFrac) {
        double r = reach() * 1.06;
        return new Vec3(center().x + Math.cos(bearing) * r,
                Math.max(groundY + 0.08, feet().y + heightFrac * height()),
                center().z + Math.sin(bearing) * r);
    }

    @Override
    protected void onTick() {
        downPulse *= 0.84F;
        closeFlash *= 0.84F;
        // At age 1 rather than 0, so the drop sounds come on the first tick that runs.
        if (age == 1) {
            dropGuard();
        }
        for (int i = 0; i < GUARDS; i++) {
            // Exact equality means each event fires once. This relies on age moving up by one
            // every tick; skipping a tick would drop the event.
            if (age == tipTick(i) + tipTicks) {
                bladeDown(i);
            }
        }
        if (age == lieAt) {
            lieDown();
        }
        // This starts the tick after lieDown and includes lieEnd, so the rising motes and flute
        // run only during the lying phase.
        if (age > lieAt && age <= lieEnd) {
            rising();
        }
        for (int i = 0; i < MARKS; i++) {
            // Two wounds can share a closeAt when spread is small, and both still close on that
            // tick. woundsClosed is capped at MARKS so the dome's brightening never goes past
            // full.
            if (age == wounds[i].closeAt()) {
                closeWound(i);
            }
        }
        for (int i = 0; i < BREATH_OFFSET.length; i++) {
            if (age == breathTick(i)) {
                breathe(i);
            }
        }
    }

    /** Start of the cast: sounds of the guard being dropped. */
    private void dropGuard() {
        Vec3 c = center();
        sound(c, SoundEvents.FIRE_EXTINGUISH, 0.45F, 1.3F);
        sound(c, SoundEvents.WOOL_HIT, 0.22F, 0.8F);
        sound(c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.25F, 0.7F);
    }

    /** One blade finishing its tip: a snuffing sound, motes and a dust puff at its foot. */
    private void bladeDown(int i) {
        Vec3 at = bladeFoot(i);
        sound(at, SoundEvents.CANDLE_EXTINGUISH, 0.30F, 1.25F - i * 0.09F);
        sound(at, SoundEvents.WOOL_FALL, 0.16F, 0.85F);
        for (int k = 0; k < 5; k++) {
            mote(at.add(jitter(0.16)), jitter(0.02).add(0, 0.015, 0), 10 + rnd.nextInt(5),
                    0.040F, BLUE_DIM, BLUE, 0.002F, 0.93F);
        }
        puff(at.add(0, 0.06, 0), jitter(0.015).add(0, 0.012, 0), 16 + rnd.nextInt(6), 0.16F, 0.02F, DUST, 0.14F);
    }

    /** The user lies down: a sway, a light shake, the bedding dust scattering out. */
    private void lieDown() {
        downPulse = 1.0F;
        swaySelf(1, 26.0F);
        Vec3 f = feet();
        sound(f, SoundEvents.WOOL_FALL, 0.7F, 0.6F);
        sound(f, SoundEvents.SAND_STEP, 0.45F, 0.55F);
        sound(f, SoundEvents.GRASS_PLACE, 0.35F, 0.7F);
        sound(f, SoundEvents.BEACON_AMBIENT, 0.30F, 0.9F);
        traumaNear(0.10F, 16.0);
        for (int i = 0; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(f.add(out.scale(reach() * 0.7)).add(0, 0.06, 0),
                    out.scale(0.04 + rnd.nextDouble() * 0.03).add(0, 0.012, 0), 18 + rnd.nextInt(8), 0.22F, 0.03F, DUST, 0.22F);
        }
    }

    /** The green rising: motes drifting up around the feet, a flute note rising in pitch. */
    private void rising() {
        gatherSelf(0.30F);
        float k = green(age);
        if (age % 5 == 0) {
            sound(center(), net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.12F, 0.85F + k * 0.55F);
        }
        Vec3 f = feet();
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = MoveFxDraw.onFlatRing(f, (float) (reach() * (0.30 + rnd.nextDouble() * 1.10)), a).add(0, 0.06, 0);
            mote(at, new Vec3(0, 0.03 + rnd.nextDouble() * 0.025, 0).add(jitter(0.01)), 16 + rnd.nextInt(8),
                    0.042F, rnd.nextBoolean() ? GREEN : CREAM, GREEN_DEEP, -0.002F, 0.97F);
        }
    }

    /** One wound shuts: a small rising chime and a few motes at its spot. */
    private void closeWound(int i) {
        woundsClosed = Math.min(MARKS, woundsClosed + 1);
        closeFlash = 1.0F;
        Wound w = wounds[i];
        Vec3 at = shell(w.bearing(), w.heightFrac());
        float step = i / (float) (MARKS - 1);
        sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.22F, 1.0F + step * 0.7F);
        sound(at, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HARP.value(), 0.14F, 1.1F + step * 0.6F);
        for (int k = 0; k < 4; k++) {
            mote(at.add(jitter(0.07)), jitter(0.025).add(0, 0.02, 0), 10 + rnd.nextInt(5),
                    0.042F, CREAM, GREEN, -0.002F, 0.94F);
        }
    }

    /** One breath going out: a breath or drip sound under a low note. */
    private void breathe(int i) {
        Vec3 c = center();
        // Index 1 is the shallow breath, and only index 0 adds the sway.
        boolean deep = i != 1; // the middle breath is the shallow one
        if (deep) {
            sound(c, SoundEvents.PLAYER_BREATH, 0.32F, 0.70F);
            sound(c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.16F, 0.55F);
        } else {
            sound(c, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.16F, 0.8F);
            sound(c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.12F, 0.6F);
        }
        if (i == 0) {
            swaySelf(2, 18.0F);
        }
    }

    // ---------------- render ----------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        guard(buffer, cam, camLeft, camUp, t);
        palletLight(buffer, cam, t);
        sleepDome(buffer, cam, t);
        closings(buffer, cam, camLeft, camUp, t);
        breathHoops(buffer, cam, t);
    }

    /** Six blue blades standing on the ring, tipping outward and dimming as they go down. */
    private void guard(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float len = (float) (height() * 0.55);
        for (int i = 0; i < GUARDS; i++) {
            float light = bladeLight(i, t);
            if (light <= 0.02F) {
                continue;
            }
            float f = tipped(i, t);
            Vec3 foot = bladeFoot(i);
            // The outward direction is horizontal because the center is taken at the foot's
            // height. The fallback avoids normalizing a zero vector if a foot ever sits on the
            // center.
            Vec3 out = foot.subtract(new Vec3(center().x, foot.y, center().z));
            out = out.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : out.normalize();
            // standing: along up. tipped: swung down toward the outward direction
            Vec3 lean = UP.scale(Math.cos(f * Math.PI / 2)).add(out.scale(Math.sin(f * Math.PI / 2)));
            Vec3 tip = foot.add(lean.scale(len));
            // A fully tipped blade would lie flat at the foot height, which is groundY + 0.05.
            // Clamping keeps it visible above the ground.
            tip = new Vec3(tip.x, Math.max(groundY + 0.06, tip.y), tip.z); // kept just above the ground
            FxGeometry.shard(buffer, cam, foot, tip, (float) (reach() * 0.11), BLUE_DIM, BLUE, 0.7F * light * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, foot, tip, 0.05F, BLUE, 0.55F * light * fade);
        }
        // the guard wall fading out until the user lies down
        float held = t <= lieAt ? Math.max(0.0F, 1.0F - t / (float) Math.max(1, guardEnd)) : 0.0F;
        if (held > 0.02F) {
            Vec3 f = feet();
            FxGeometry.cylinder(buffer, cam, f.add(0, 0.05, 0), f.add(0, 0.05 + height() * (0.25 + 0.85 * held), 0),
                    (float) (reach() * 1.1), (float) (reach() * 0.55 * held), 14, BLUE_DIM, BLUE,
                    0.16F * held * fade, 0.22F * held * fade);
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.04, f.z, (float) (reach() * 1.55), 0.12F, BLUE, 0.20F * held * fade, 30);
        }
    }

    /** The pallet: a low green oval on the ground with a soft glowing rim. */
    private void palletLight(VertexConsumer buffer, Vec3 cam, float t) {
        float open = bedding(t);
        if (open <= 0.02F) {
            return;
        }
        Vec3 f = feet();
        Vec3 fwd = facing();
        double rx = reach() * 2.0 * open;
        double rz = reach() * 1.25 * open;
        // The pallet's alpha combines a steady base, the breath cycle and two decaying flashes.
        // downPulse is set by lieDown and closeFlash by each wound closing.
        float a = (0.26F + 0.10F * breath(t) + 0.22F * downPulse + 0.16F * closeFlash) * fade;
        // The fill and the rim are drawn at slightly different heights to avoid z-fighting with
        // the ground and with each other.
        oval(buffer, cam, new Vec3(f.x, groundY + 0.035, f.z), fwd, rx, rz, GREEN, GREEN_DEEP, a, 0.0F, false);
        oval(buffer, cam, new Vec3(f.x, groundY + 0.045, f.z), fwd, rx, rz, CREAM, GREEN, 0.45F * a, 0.45F * a, true);
        if (downPulse > 0.05F) {
            FxGeometry.ring(buffer, cam, f.x, groundY + 0.05, f.z, (float) (reach() * (1.4 + 2.2 * (1.0F - downPulse))), 0.18F, CREAM, 0.35F * downPulse * fade, 28);
        }
    }

    /** An oval disc aligned to the facing, full center fading to rim - or a glowing brim. */
    private void oval(VertexConsumer buffer, Vec3 cam, Vec3 c, Vec3 fwd, double rx, double rz, int inner, int outer, float aIn, float aOut, boolean rim) {
        // This is the horizontal perpendicular to fwd, so rx runs along the facing and rz across
        // it.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        for (int i = 0; i < PALLET_SIDES; i++) {
            double t0 = Math.PI * 2 * i / PALLET_SIDES, t1 = Math.PI * 2 * (i + 1) / PALLET_SIDES;
            Vec3 p0 = c.add(fwd.scale(Math.cos(t0) * rx)).add(side.scale(Math.sin(t0) * rz));
            Vec3 p1 = c.add(fwd.scale(Math.cos(t1) * rx)).add(side.scale(Math.sin(t1) * rz));
            if (!rim) {
                FxGeometry.quadShaded(buffer, cam, c.x, c.y, c.z, inner, aIn, p0.x, p0.y, p0.z, outer, aOut, p1.x, p1.y, p1.z, outer, aOut, c.x, c.y, c.z, inner, aIn);
            } else {
                Vec3 q0 = c.add(fwd.scale(Math.cos(t0) * rx * 1.12)).add(side.scale(Math.sin(t0) * rz * 1.12));
                Vec3 q1 = c.add(fwd.scale(Math.cos(t1) * rx * 1.12)).add(side.scale(Math.sin(t1) * rz * 1.12));
                // The rim extends 12% past the oval's edge and fades to zero alpha at its outer
                // side.
                FxGeometry.quadShaded(buffer, cam, p0.x, p0.y, p0.z, inner, aIn, q0.x, q0.y, q0.z, outer, 0.0F, q1.x, q1.y, q1.z, outer, 0.0F, p1.x, p1.y, p1.z, inner, aIn);
            }
        }
    }

    /** The breathing green dome. Grows with the green and brightens with each wound closed. */
    private void sleepDome(VertexConsumer buffer, Vec3 cam, float t) {
        float open = bedding(t);
        if (open <= 0.02F) {
            return;
        }
        float up = green(t);
        // The dome shows at least 30% of the bedding's value even before the green rises. It
        // brightens from 74% to 100% as all MARKS wounds close.
        float k = Math.max(up, 0.30F * open) * (0.74F + 0.26F * woundsClosed / MARKS);
        float b = 0.92F + 0.12F * breath(t);
        Vec3 c = new Vec3(center().x, groundY + 0.06, center().z);
        double rx = reach() * 2.05 * (0.55 + 0.45 * up) * open * b;
        // The vertical radius starts at 10% and not 0, so the dome is never completely flat while
        // visible.
        double ry = height() * 0.78 * (0.10 + 0.90 * up) * b; // grows upward as the green rises
        double rz = reach() * 1.45 * (0.55 + 0.45 * up) * open * b;
        lowDome(buffer, cam, c, rx, ry, rz, GREEN_DEEP, GREEN, 0.20F * k * fade, 0.10F * k * fade);
        lowDome(buffer, cam, c, rx * 0.74, ry * 0.80, rz * 0.74, GREEN, CREAM, 0.26F * k * fade, 0.14F * k * fade);
        Vec3 f = feet();
        FxGeometry.ring(buffer, cam, f.x, groundY + 0.055, f.z, (float) (reach() * (1.25 + 0.20 * breath(t))), 0.14F, CREAM,
                0.20F * k * fade, 28);
    }

    /** An upper half-ellipsoid built from stacked rings, shaded from low to high. */
    private void lowDome(VertexConsumer buffer, Vec3 cam, Vec3 c, double rx, double ry, double rz,
                         int low, int high, float alphaLow, float alphaHigh) {
        for (int r = 0; r < DOME_RINGS; r++) {
            // Latitude runs from 0 to a quarter turn. The ring radius scales by cos and the height
            // by sin, which traces an upper half-ellipsoid.
            double l0 = Math.PI / 2 * r / DOME_RINGS, l1 = Math.PI / 2 * (r + 1) / DOME_RINGS;
            double y0 = Math.sin(l0) * ry, y1 = Math.sin(l1) * ry;
            double w0 = Math.cos(l0), w1 = Math.cos(l1);
            float k0 = r / (float) DOME_RINGS, k1 = (r + 1) / (float) DOME_RINGS;
            int c0 = FxGeometry.lerpColor(low, high, k0), c1 = FxGeometry.lerpColor(low, high, k1);
            float a0 = alphaLow + (alphaHigh - alphaLow) * k0;
            float a1 = alphaLow + (alphaHigh - alphaLow) * k1;
            for (int i = 0; i < DOME_SIDES; i++) {
                double t0 = Math.PI * 2 * i / DOME_SIDES, t1 = Math.PI * 2 * (i + 1) / DOME_SIDES;
                double x00 = c.x + Math.cos(t0) * rx * w0, z00 = c.z + Math.sin(t0) * rz * w0;
                double x01 = c.x + Math.cos(t1) * rx * w0, z01 = c.z + Math.sin(t1) * rz * w0;
                double x11 = c.x + Math.cos(t1) * rx * w1, z11 = c.z + Math.sin(t1) * rz * w1;
                double x10 = c.x + Math.cos(t0) * rx * w1, z10 = c.z + Math.sin(t0) * rz * w1;
                FxGeometry.quadShaded(buffer, cam, x00, c.y + y0, z00, c0, a0, x01, c.y + y0, z01, c0, a0,
                        x11, c.y + y1, z11, c1, a1, x10, c.y + y1, z10, c1, a1);
            }
        }
    }

    /** A ring and seam pulling shut over a wound as it closes. */
    private void closings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < MARKS; i++) {
            Wound w = wounds[i];
            // The closing ring shows from closeAt until 1.4 × markClose later. From k = 1 on, shut
            // is 0 and the draw is invisible, which gives a short hold after sealing.
            float k = (t - w.closeAt()) / (float) markClose;
            if (k < 0.0F) {
                continue;
            }
            if (k > 1.4F) {
                continue;
            }
            Vec3 at = shell(w.bearing(), w.heightFrac());
            float shut = Math.max(0.0F, 1.0F - k); // 1 = wide open wound, 0 = sealed
            // The reach is already at least 0.4, so this max has no effect on the value.
            float span = (float) (w.span() * Math.max(reach(), 0.4) * 2.0);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, span * (0.20F + 1.0F * shut), 0.045F, CREAM, 0.8F * shut * fade, 14);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at.subtract(0, span * 0.5 * shut, 0), at.add(0, span * 0.5 * shut, 0), 0.05F, GREEN, 0.45F * shut * fade);
        }
    }

    /** Breath rings rising from the feet, widening and fading as they go. */
    private void breathHoops(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 f = feet();
        for (int i = 0; i < BREATH_OFFSET.length; i++) {
            float k = (t - breathTick(i)) / (float) HOOP_RISE;
            if (k <= 0.0F) {
                continue;
            }
            if (k >= 1.0F) {
                continue;
            }
            double y = groundY + 0.10 + height() * 1.25 * k;
            float r = (float) (reach() * (0.85 + 1.90 * k));
            // The alpha falls off quadratically, so a hoop fades fastest early on and vanishes at
            // the top of its rise.
            float a = (1.0F - k) * (1.0F - k) * fade;
            FxGeometry.ring(buffer, cam, f.x, y, f.z, r, 0.18F, GREEN, 0.34F * a, 30);
            FxGeometry.ring(buffer, cam, f.x, y + 0.08, f.z, r * 0.8F, 0.10F, CREAM, 0.22F * a, 26);
        }
    }

    /** Dark marks over the open wounds, shrinking away as each one closes. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < MARKS; i++) {
            Wound w = wounds[i];
            // The dark mark starts shrinking markClose ticks before closeAt and has fully gone at
            // closeAt. That is when the closing ring in closings() begins.
            float shrink = smooth((t - (w.closeAt() - markClose)) / (float) markClose);
            if (shrink >= 1.0F) {
                continue;
            }
            // Marks fade in over the first 6 ticks of the effect.
            float show = Math.min(1.0F, t / 6.0F);
            if (show <= 0.02F) {
                continue;
            }
            Vec3 at = shell(w.bearing(), w.heightFrac());
            Vec3 n = new Vec3(Math.cos(w.bearing()), 0, Math.sin(w.bearing()));
            float span = (float) (w.span() * Math.max(reach(), 0.4) * 2.0) * (1.0F - shrink);
            if (span <= 0.01F) {
                continue;
            }
            FxGeometry.disc(fog, cam, at.add(n.scale(0.03)), n, span, 12, MARK, MARK_RIM, 0.8F * show * fade, 0.45F * show * fade);
            MoveFxDraw.camRing(fog, cam, camLeft, camUp, at.add(n.scale(0.05)), span * 1.1F, 0.04F, MARK_RIM, 0.55F * show * fade, 12);
        }
    }
}
