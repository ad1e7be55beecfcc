/*
 * Plays a timed move effect in which three rotating bands of script panels circle the user, turn
 * to face the target, fire a shaft of glyphs from the middle band, stamp a fading seal at the
 * impact point, then shrink that middle band into a small sphere at the user. onTick advances the
 * state once per tick by comparing age against fixed tick marks, and the render methods read the
 * same band list, muzzle, seal and tick to draw each frame. Anchors are captured on the first
 * tick, and muzzle exists only after fire(), so drawing the shaft before then draws nothing.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class MysticalPowerFx extends AbstractMoveFx {

    private static final int SCRIPT = 0xFFF3DFA0;
    private static final int SCRIPT_HOT = 0xFFFFF8DC;
    private static final int BAND_DEEP = 0xFF23336E;
    private static final int BAND_RIM = 0xFF6E86D8;
    private static final int SHAFT_WHITE = 0xFFFFFDF2;

    /**
     * Tick marks for the phases: bands spin until TURN_END, ease into alignment until ALIGN_END,
     * the shaft leaves at FIRE_AT and hits at STRIKE_AT, and the middle band sinks after
     * SINK_START.
     */
    private static final int TURN_END = 18;
    private static final int ALIGN_END = 26;
    private static final int FIRE_AT = 28;
    private static final int STRIKE_AT = 32;
    private static final int SHAFT_END = 38;
    private static final int SINK_START = 40;
    private static final int MOVE_END = 50;

    private static final int BANDS = 3;
    private static final double ALIGN_HEIGHT = 0.58;
    private static final double ALIGN_RADIUS = 0.95;
    private static final double ALIGN_EASE = 0.26;

    private static final int RIDERS = 4;
    private static final float RIDER_GAP = 0.17F;

    /**
     * Each row is one glyph as three strokes of four floats (x0, y0, x1, y1); character() scales x
     * along its across vector and y along its up vector.
     */
    private static final float[][] CHARACTERS = {
            {-0.55F, -0.7F, 0.55F, -0.7F, 0.0F, -0.7F, 0.0F, 0.7F, -0.35F, 0.7F, 0.35F, 0.7F},
            {-0.45F, 0.72F, 0.45F, 0.72F, 0.45F, 0.72F, -0.45F, -0.2F, -0.45F, -0.72F, 0.45F, -0.72F},
            {0.0F, 0.78F, -0.52F, -0.24F, -0.52F, -0.24F, 0.52F, -0.24F, 0.52F, -0.24F, 0.0F, 0.78F},
            {-0.4F, -0.72F, -0.4F, 0.72F, -0.4F, 0.26F, 0.46F, 0.26F, 0.46F, 0.72F, 0.46F, -0.36F},
            {-0.46F, -0.56F, 0.46F, 0.56F, 0.46F, -0.56F, -0.46F, 0.56F, -0.16F, 0.0F, 0.16F, 0.0F},
    };

    /**
     * Per-band state: panels sets the panel count, firstChar offsets which glyph each panel shows,
     * speed is radians added per spinning tick, height and radius are multipliers of userSpan, and
     * glow is a flash level that decays each tick.
     */
    private static final class Band {
        int panels;
        int firstChar;
        double speed;
        double height;
        double radius;
        double phase;
        float glow;
    }

    /**
     * Index 1 is the middle band; it supplies the muzzle and is the only band kept after the
     * strike.
     */
    private final List<Band> bands = new ArrayList<>();
    private final int end;

    /**
     * Starts from targetBox and is replaced on the first tick; userSpan stays 0 and feetAnchor
     * stays null until then, and feetAnchor being null is what marks that first tick.
     */
    private double floorY = targetBox.minY;
    private double userSpan;
    private Vec3 feetAnchor;
    private Vec3 muzzle;
    private float seal;
    private boolean fired;
    private boolean landed;

    MysticalPowerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Caps the move at MOVE_END ticks so sunk() finishes within a shorter duration.
        end = Math.min(MOVE_END, durationTicks);
        double[] heights = {0.28, 0.58, 0.88};
        double[] radii = {1.20, 0.95, 1.35};
        double[] speeds = {0.085, -0.055, 0.13};
        int[] panels = {12, 10, 14};

        for (int i = 0; i < BANDS; i++) {
            Band b = new Band();
            b.panels = panels[i];
            b.firstChar = i * 2;
            b.speed = speeds[i];
            b.height = heights[i];
            b.radius = radii[i];
            // Random starting angle so the panels of each band do not line up at spawn.
            b.phase = rnd.nextDouble() * Math.PI * 2.0;
            bands.add(b);
        }
    }

    private double bodyR() {
        return Math.max(0.7, targetBox.getSize() * 0.5);
    }

    private double userSpan() {
        // Falls back to the same formula onTick uses, so layout methods called before the first
        // tick still get a span of at least 1.
        return userSpan > 0.0 ? userSpan : Math.max(1.0, (source.y - floorY) * 1.6);
    }

    private Vec3 userFeet() {
        return feetAnchor == null ? new Vec3(source.x, floorY, source.z) : new Vec3(feetAnchor.x, floorY, feetAnchor.z);
    }

    private Vec3 bandCenter(Band b) {
        Vec3 f = userFeet();
        // The band sits at its fraction of userSpan above the floor but never lower than 0.6 band
        // heights; with userSpan 2.0, band 0 gives max(0.24, 0.4 × 0.6 = 0.24), so 0.24 above
        // floorY.
        return new Vec3(f.x, Math.max(floorY + bandHeight() * 0.6, floorY + userSpan() * b.height), f.z);
    }

    private double bandRadius(Band b) {
        // The floor shrinks with the band's radius multiplier, so a band eased small (as the kept
        // band is, to 0.18) can still shrink below 0.85.
        double min = 0.85 * Math.min(1.0, b.radius / ALIGN_RADIUS);
        double r = Math.max(min, userSpan() * b.radius * 0.45);
        // Capped at 30 % of surfaceDist but never below the floor; with userSpan 2.0 and radius
        // 1.2, r = 1.08, and a surfaceDist of 3 cuts it to 0.9.
        return Math.min(r, Math.max(min, surfaceDist * 0.30));
    }

    private double bandHeight() {
        return Math.max(0.34, userSpan() * 0.20);
    }

    private double aimAngle() {
        return Math.atan2(dir.z, dir.x);
    }

    /** 0..1 — how far the bands have turned into line with the target. */
    private float aligned(float t) {
        if (t <= TURN_END) return 0;
        // Ramps over the eight ticks after TURN_END; at tick 22 it returns (22 − 18) / 8 = 0.5.
        return Math.min(1, (t - TURN_END) / (float) (ALIGN_END - TURN_END));
    }

    /** 0..1 — how far the shaft has travelled from the muzzle to the impact point. */
    private float reach(float t) {
        if (t < FIRE_AT || muzzle == null) return 0;
        // The shaft head crosses the whole path in four ticks, reaching 0.5 at tick 30.
        return Math.min(1, (t - FIRE_AT) / 4.0F);
    }

    private float shaftAlive(float t) {
        if (t < FIRE_AT) return 0;
        if (t <= STRIKE_AT) return 1;
        // Full strength until impact, then fades linearly to zero over six ticks.
        return Math.max(0, 1 - (t - STRIKE_AT) / 6.0F);
    }

    private float sunk(float t) {
        if (t <= SINK_START) return 0;
        // The max(1, …) keeps the divisor positive when end is close to SINK_START; with end 50
        // the span is 8 ticks, so tick 44 gives 0.5.
        return Math.min(1, (t - SINK_START) / Math.max(1, end - SINK_START - 2));
    }

    private static boolean kept(int index) {
        return index == 1;
    }

    private static Vec3[] frame(Vec3 axis) {
        // A zero axis falls back to straight up, and a reference away from the axis avoids a zero
        // cross product; the two vectors returned are unit and perpendicular to the axis.
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    @Override
    protected void onTick() {
        // Ground height and span are fixed once so the bands stay put if the source or target
        // moves later.
        if (feetAnchor == null) {
            floorY = Math.min(targetBox.minY, source.y - 0.4);
            userSpan = Math.max(1.0, (source.y - floorY) * 1.6);
            feetAnchor = new Vec3(source.x, floorY, source.z);
        }

        if (age == 1) {
            channelSelf(36);
            sound(source, SoundEvents.BELL_RESONATE, 0.55F, 0.95F);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F, 0.8F);
        }

        if (age <= TURN_END) {
            turnAct();
        } else if (age <= ALIGN_END) {
            alignAct();
        }
        // fired and landed make each event run once, even if age skips past the exact tick.
        if (age >= FIRE_AT && !fired) fire();
        if (age >= STRIKE_AT && !landed) land();
        if (age > STRIKE_AT && age <= SINK_START) dazeAct();
        if (age > SINK_START) keepAct();

        for (int i = 0; i < BANDS; i++) {
            Band b = bands.get(i);
            if (age <= TURN_END) {
                b.phase += b.speed;
            } else if (age <= ALIGN_END) {
                double want = aimAngle() - Math.PI / b.panels;
                // IEEEremainder gives the signed shortest angle to the goal, so each tick closes
                // 26 % of the gap without spinning the long way; the π/panels offset places panel
                // 0 nearly centred on the aim direction.
                b.phase += Math.IEEEremainder(want - b.phase, Math.PI * 2.0) * ALIGN_EASE;
                b.height += (ALIGN_HEIGHT - b.height) * ALIGN_EASE;
                b.radius += (ALIGN_RADIUS - b.radius) * ALIGN_EASE;
            } else if (kept(i) && age > SINK_START) {
                b.phase += 0.05;
            }
            // Glow and seal decay geometrically; seal goes from 1.0 below the 0.03 draw cut-off in
            // about 18 ticks.
            b.glow *= 0.86F;
        }
        seal *= 0.82F;
    }

    private void turnAct() {
        gatherSelf(0.45F);
        // Bell pitch rises 0.02 per tick as the spin goes on.
        if (age % 4 == 0) sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3F, 1.05F + age * 0.02F);
        if (age % 6 == 0) sound(userFeet(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.26F, 0.65F);

        // Cycles through the bands one per tick, dropping a mote at a random angle and height on
        // that band's wall.
        Band b = bands.get(age % BANDS);
        double a = b.phase + rnd.nextDouble() * Math.PI * 2.0;
        double r = bandRadius(b);
        Vec3 at = bandCenter(b).add(Math.cos(a) * r, 0, Math.sin(a) * r);
        mote(at.add(0, rnd.nextDouble() * bandHeight() - bandHeight() * 0.5, 0), new Vec3(0, 0.03, 0).add(jitter(0.012)),
                12, 0.042F, SCRIPT, SCRIPT_HOT, -0.002F, 0.96F);
    }

    private void alignAct() {
        gatherSelf(0.8F);
        if (age == TURN_END + 1) sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35F, 0.55F);
        if (age % 2 == 0) {
            sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.28F, 1.4F + aligned(age) * 0.45F);
        }
        if (age == ALIGN_END) {
            // Flashes every band at the moment alignment completes.
            for (Band b : bands) b.glow = 1.0F;
            sound(source, SoundEvents.GLASS_PLACE, 0.55F, 1.2F);
            sound(source, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.5F, 1.05F);
            traumaNear(0.10F, 20.0);
        }
    }

    private void fire() {
        fired = true;
        Band b = bands.get(1);
        // The muzzle is band 1's centre pushed out by its radius along dir, so the shaft starts at
        // that ring on the side facing the target.
        muzzle = bandCenter(b).add(dir.scale(bandRadius(b)));
        thrustSelf(0.0F);
        for (Band band : bands) band.glow = 1.0F;
        sound(muzzle, SoundEvents.SHULKER_SHOOT, 0.6F, 0.7F);
        sound(muzzle, SoundEvents.NOTE_BLOCK_PLING.value(), 0.55F, 1.35F);
        for (int i = 0; i < 10; i++) {
            // Sparks start 0.35 out around the aim and drift back inward and forward.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.25)).normalize();
            mote(muzzle.add(out.scale(0.35)), out.scale(-0.10).add(dir.scale(0.10)), 9, 0.045F, SCRIPT_HOT, SCRIPT, 0, 0.95F);
        }
    }

    private void land() {
        landed = true;
        seal = 1.0F;
        sound(impactPoint, SoundEvents.BELL_BLOCK, 0.95F, 0.85F);
        sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.65F, 1.5F);
        sound(impactPoint, SoundEvents.GLASS_BREAK, 0.5F, 0.7F);
        traumaNear(0.75F, 30.0);
        // Applies the hit together with the WOOZY reaction; the mote burst spreads around the aim
        // with a small upward lift.
        strikeTarget(1.4F, React.WOOZY);
        for (int i = 0; i < 24; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.6)).normalize();
            mote(impactPoint, out.scale(0.14 + rnd.nextDouble() * 0.26).add(0, 0.06, 0), 14 + rnd.nextInt(10),
                    0.055F, rnd.nextBoolean() ? SCRIPT_HOT : SHAFT_WHITE, SCRIPT, 0.006F, 0.95F);
        }
    }

    private void dazeAct() {
        // Pitch falls 0.02 per tick after the strike; at tick 36 it is 1.67.
        if (age % 4 == 0) sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.24F, 1.75F - (age - STRIKE_AT) * 0.02F);
        if (age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.05, 0).add(jitter(0.02)), 14, 0.045F, SCRIPT, SCRIPT_HOT, -0.003F, 0.96F);
        }
    }

    private void keepAct() {
        if (age == SINK_START + 1) {
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F, 1.3F);
            bands.get(1).glow = 1.0F;
        }
        if (age == SINK_START + 8) sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4F, 1.9F);

        float k = sunk(age);
        Band b = bands.get(1);
        // Eases the kept band toward height 0.52 and radius 0.18 by 18 % per tick, so bandRadius
        // shrinks its ring with it.
        b.height += (0.52 - b.height) * 0.18;
        b.radius += (0.18 - b.radius) * 0.18;
        if (age % 2 == 0) {
            Vec3 c = bandCenter(b);
            Vec3 off = jitter(Math.max(0.2, bandRadius(b)));
            // Replaces a near-zero offset so normalize() below has a direction to work on.
            if (off.lengthSqr() < 1.0E-6) off = new Vec3(0.12, 0, 0);
            mote(c.add(off), off.normalize().scale(-0.06), 10, 0.05F, SCRIPT_HOT, SCRIPT, 0, 0.94F);
        }
        // Once fully sunk, a rising mote leaves the sphere every five ticks.
        if (k >= 1 && age % 5 == 0) {
            mote(bandCenter(b), new Vec3(0, 0.05, 0), 12, 0.045F, SCRIPT_HOT, SHAFT_WHITE, -0.003F, 0.96F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order is bands, shaft, seal, then kept sphere, each keyed to the same tick t.
        drawBands(buffer, cam, camLeft, camUp, t, false);
        drawShaft(buffer, cam, camLeft, camUp, t);
        drawSeal(buffer, cam, camLeft, camUp, t);
        drawKept(buffer, cam, camLeft, camUp, t);
    }

    private float bandAlpha(int index, float t) {
        if (kept(index)) {
            float k = sunk(t);
            // The kept band dims to 45 % as it sinks; the others fade out over the eight ticks
            // after STRIKE_AT, reaching zero at SINK_START.
            return fade * (1.0F - k * 0.55F);
        }
        if (t <= STRIKE_AT) return fade;
        return fade * Math.max(0, 1 - (t - STRIKE_AT) / 8.0F);
    }

    private void drawBands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, boolean dark) {
        double h = bandHeight();
        // The dark pass uses narrower panels (60 % of the slot instead of 82 %).
        double pitch = dark ? 0.60 : 0.82;

        for (int i = 0; i < BANDS; i++) {
            Band b = bands.get(i);
            float a = bandAlpha(i, t);
            if (a <= 0.02F) continue;
            Vec3 c = bandCenter(b);
            double r = bandRadius(b);
            double bottom = c.y - h * 0.5;
            int rim = b.glow > 0.02F ? FxGeometry.lerpColor(BAND_RIM, SCRIPT_HOT, b.glow) : BAND_RIM;

            for (int p = 0; p < b.panels; p++) {
                double a0 = b.phase + Math.PI * 2.0 / b.panels * p;
                double a1 = a0 + Math.PI * 2.0 / b.panels * pitch;
                Vec3 p0 = new Vec3(c.x + Math.cos(a0) * r, bottom, c.z + Math.sin(a0) * r);
                Vec3 p1 = new Vec3(c.x + Math.cos(a1) * r, bottom, c.z + Math.sin(a1) * r);

                if (dark) {
                    double mid = (a0 + a1) * 0.5;
                    Vec3 outward = new Vec3(Math.cos(mid), 0, Math.sin(mid));
                    // c − cam points away from the camera, so this skips panels whose outer face
                    // points at the viewer and the dark pass darkens only the far half.
                    if (outward.dot(c.subtract(cam)) < 0) continue;
                    FxGeometry.wall(buffer, cam, p0, p1, (float) h, BAND_DEEP, BAND_DEEP, 0.55F * a, 0.40F * a);
                    continue;
                }

                FxGeometry.wall(buffer, cam, p0, p1, (float) h, BAND_DEEP, rim, 0.10F * a, 0.26F * a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1, 0.035F, rim, 0.50F * a);
                FxGeometry.segment(buffer, cam, camLeft, camUp, p0.add(0, h, 0), p1.add(0, h, 0), 0.035F, rim, 0.55F * a);

                double mid = (a0 + a1) * 0.5;
                Vec3 out = new Vec3(Math.cos(mid), 0, Math.sin(mid));
                Vec3 across = new Vec3(-Math.sin(mid), 0, Math.cos(mid));
                // Glyphs sit just outside the wall at mid-height; the across vector is 55 % of
                // half a panel slot, and the up vector of 0.42 band heights keeps strokes within
                // ±0.78 well inside the band.
                Vec3 at = new Vec3(c.x + out.x * (r + 0.035), bottom + h * 0.5, c.z + out.z * (r + 0.035));
                int glyph = (b.firstChar + p) % CHARACTERS.length;
                int color = b.glow > 0.02F ? FxGeometry.lerpColor(SCRIPT, SCRIPT_HOT, b.glow) : SCRIPT;
                character(buffer, cam, camLeft, camUp, at, across.scale(r * Math.PI / b.panels * 0.55),
                        new Vec3(0, h * 0.42, 0), glyph, 0.030F, color, (0.7F + 0.3F * b.glow) * a);
            }
        }
    }

    private void character(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 origin, Vec3 across, Vec3 up, int index, float width, int color, float alpha) {
        if (alpha <= 0.02F) return;
        float[] strokes = CHARACTERS[index % CHARACTERS.length];
        // Walks the stroke table four floats at a time, one segment per stroke.
        for (int s = 0; s < strokes.length; s += 4) {
            Vec3 a = origin.add(across.scale(strokes[s])).add(up.scale(strokes[s + 1]));
            Vec3 b = origin.add(across.scale(strokes[s + 2])).add(up.scale(strokes[s + 3]));
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, width, color, alpha);
        }
    }

    private void drawShaft(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alive = shaftAlive(t);
        if (alive <= 0.02F || muzzle == null) return;
        float k = reach(t);
        // The head slides from muzzle to impactPoint by reach; the outer cylinder is a wide faint
        // halo, the inner one a bright core.
        Vec3 head = muzzle.lerp(impactPoint, k);
        float a = alive * fade;
        // Width follows the target size with a 0.055 floor; a body radius of 1.0 gives 0.07.
        float w = (float) Math.max(0.055, bodyR() * 0.07);

        FxGeometry.cylinder(buffer, cam, muzzle, head, w * 2.4F, w * 1.6F, 8, SCRIPT, SHAFT_WHITE, 0.16F * a, 0.22F * a);
        FxGeometry.cylinder(buffer, cam, muzzle, head, w, w * 0.7F, 6, SHAFT_WHITE, SHAFT_WHITE, 0.90F * a, 0.95F * a);

        Vec3 cl = new Vec3(camLeft.x, camLeft.y, camLeft.z);
        Vec3 cu = new Vec3(camUp.x, camUp.y, camUp.z);
        for (int i = 0; i < RIDERS; i++) {
            // Riders trail the head by 0.17 each and appear only strictly inside the path; at k =
            // 1 the first sits at 1 and is skipped.
            float at = k - i * RIDER_GAP;
            if (at <= 0 || at >= 1) continue;
            Vec3 on = muzzle.lerp(impactPoint, at);
            float size = (float) Math.max(0.16, bodyR() * 0.22);
            // Riders face the camera via camLeft and camUp and use glyphs 1, 3, 5, 7, wrapped
            // modulo the table length.
            character(buffer, cam, camLeft, camUp, on, cl.scale(size), cu.scale(size), i * 2 + 1, 0.035F, SCRIPT_HOT, 0.85F * a);
        }
    }

    private void drawSeal(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (seal <= 0.03F) return;
        float spread = 1.0F - seal;
        Vec3 at = impactPoint;
        Vec3[] f = frame(dir);
        // As seal decays the disc grows from 0.5 to 1.2 body radii while its alpha drops.
        float r = (float) (bodyR() * (0.5 + spread * 0.7));

        FxGeometry.disc(buffer, cam, at, dir.scale(-1.0), r, 18, SCRIPT_HOT, BAND_DEEP,
                0.85F * seal * fade, 0.50F * seal * fade);

        // The ring of glyphs turns 0.06 radians per tick, laid out in the plane perpendicular to
        // dir.
        double phase = -t * 0.06;
        for (int i = 0; i < CHARACTERS.length; i++) {
            double ang = phase + Math.PI * 2.0 / CHARACTERS.length * i;
            Vec3 on = at.add(f[0].scale(Math.cos(ang) * r * 0.72)).add(f[1].scale(Math.sin(ang) * r * 0.72));
            character(buffer, cam, camLeft, camUp, on, f[0].scale(r * 0.30), f[1].scale(r * 0.30),
                    i, 0.038F, SCRIPT_HOT, 0.80F * seal * fade);
        }
        // The ring centre is held at least r + 0.1 above floorY.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, new Vec3(at.x, Math.max(at.y, floorY + r + 0.1), at.z),
                r * 1.15F, 0.09F, SCRIPT_HOT, 0.7F * seal * fade, 26);
    }

    private void drawKept(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = sunk(t);
        if (k <= 0.02F) return;
        Vec3 c = bandCenter(bands.get(1));
        // The sphere grows from nothing as sunk rises, up to max(0.25, 22 % of userSpan).
        float r = (float) Math.max(0.25, userSpan() * 0.22) * k;
        FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0), r, -1.5708F, 1.5708F,
                3, 12, SCRIPT, SCRIPT_HOT, 0.45F * k * fade, 0.7F * k * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * 2.2F, 0.06F, SCRIPT_HOT, 0.35F * k * fade, 22);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawBands(fog, cam, camLeft, camUp, t, true);
    }
}
