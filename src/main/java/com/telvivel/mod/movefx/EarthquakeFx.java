/*
 * Plays a timed earth-splitting effect from a source point toward a target. The constructor pins
 * an epicenter and a hit point at the target's foot height and lays out a seeded field of stone
 * plates. onTick runs three phases: a rumble up to age 16, a seam that travels to the hit point
 * over the next 9 ticks, and a single heave that strikes the target. Both render methods redraw
 * from the state those ticks leave, recomputing the seam head from splitProgress so all three
 * agree on where the seam is.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Earthquake — a field of stone plates rumbles around the source, then splits open along the line
 * to the target, throwing up rock slabs as the seam travels. When the seam arrives the ground heaves
 * under the target in a molten burst and knocks it down.
 */
final class EarthquakeFx extends AbstractMoveFx {

    // palette: hot magma seams, embers, white-hot flashes, rock and dust
    private static final int MAGMA     = 0xFFFF7A18;
    private static final int EMBER     = 0xFFFFC24D;
    private static final int WHITE_HOT = 0xFFFFE9B0;
    private static final int STONE     = 0xFF4A4137;
    private static final int DARK_STONE = 0xFF241F1A;
    private static final int CRACK     = 0xFF14110E;
    private static final int DUST      = 0xFF6B5F4E;

    /**
     * Plate is a flat square tile centered at (x, z) with half-size r, turned by rot; phase
     * offsets its glow pulse and shake, and shade is its fixed color.
     */
    private static final class Plate { double x, z, r; float rot; float heave; float phase; int shade; }
    /**
     * Slab is a rock spike rising from base along the unit vector lean; born is the age it
     * appeared, and its 30-tick life is measured from there.
     */
    private static final class Slab { Vec3 base, lean; int born; float height, width; }

    /**
     * Keeps the source's x and z but the target box's minY, so plates, seam and trench all sit at
     * the target's ground height.
     */
    private final Vec3 epicenter;
    private Vec3 hit;
    /**
     * Floored at 5 so a close target still gets a field of some size.
     */
    private double span;

    private final List<Plate> plates = new ArrayList<>();
    private final List<Slab> slabs = new ArrayList<>();

    /**
     * One-shot latches, so the split burst and the heave each fire at most once.
     */
    private boolean split, heaved;
    /**
     * Set to 1 at the heave and multiplied by 0.93 each tick, so it falls below the 0.03 draw
     * threshold after about 49 ticks.
     */
    private float heaveGlow;
    /**
     * Rises to 0.35 during the rumble, jumps to 1 at the split, then decays by 0.975 per tick,
     * dropping under the 0.02 draw threshold after about 155 ticks.
     */
    private float fieldGlow;

    EarthquakeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.epicenter = new Vec3(source.x, targetBox.minY, source.z);
        this.hit = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
        // span must be set before buildField, which sizes the field from it.
        this.span = Math.max(5.0, hit.subtract(epicenter).horizontalDistance());
        buildField();
    }

    /**
     * Recomputes hit from targetCenter, so the seam ends wherever targetCenter points when this
     * runs.
     */
    @Override protected void onMissed() { this.hit = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z); }

    private void buildField() {
        // A fixed seed gives the same plate layout every time for a given scale, span and
        // direction.
        Random seeded = new Random(42L);
        double reach = span + 6.0 * scale;
        double step = 2.1 * scale;
        // Walks a square grid in the frame of dir (jx) and its sideways axis (jz). With scale 1
        // and span 5, reach is 11 and step 2.1, giving 11 positions per axis (-11 to 10.0) and 121
        // candidates before clipping.
        for (double x = -reach; x <= reach; x += step)
            for (double z = -reach; z <= reach; z += step) {
                double jx = x + (seeded.nextDouble() - 0.5) * step * 0.55, jz = z + (seeded.nextDouble() - 0.5) * step * 0.55;
                // Clips the jittered points to a disc of radius reach around the epicenter.
                if (Math.hypot(jx, jz) > reach) continue;
                Plate p = new Plate();
                Vec3 l = new Vec3(-dir.z, 0, dir.x);
                Vec3 at = epicenter.add(dir.scale(jx)).add(l.scale(jz));
                // r is 0.40 to 0.52 of step and the drawn square is 2r wide, so neighbouring
                // plates cover 80 to 104 percent of their spacing and nearly touch.
                p.x = at.x; p.z = at.z; p.r = step * (0.4 + seeded.nextDouble() * 0.12);
                p.rot = seeded.nextFloat() * 6.28f; p.phase = seeded.nextFloat() * 6.28f; p.heave = 0f;
                p.shade = FxGeometry.lerpColor(DARK_STONE, STONE, seeded.nextFloat());
                plates.add(p);
            }
    }

    /** horizontal distance from (x,z) to the splitting seam epicenter→head (distance to the epicenter while the seam has no length). */
    private double distanceToSeam(double x, double z, Vec3 head) {
        double ax = epicenter.x, az = epicenter.z, bx = head.x, bz = head.z;
        double dx = bx - ax, dz = bz - az, len2 = dx * dx + dz * dz;
        if (len2 < 1.0e-6) return Math.hypot(x - ax, z - az);
        // Projects the point onto the segment and clamps u to [0,1], so points past either end
        // measure to that endpoint. Epicenter (0,0), head (10,0), point (12,3): u clamps from 1.2
        // to 1, giving hypot(2,3) ≈ 3.61.
        double u = Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / len2));
        return Math.hypot(x - (ax + dx * u), z - (az + dz * u));
    }

    /**
     * The seam starts moving after age 16 and reaches the hit point at age 25.
     */
    private static final int RUMBLE_TICKS = 16, SPLIT_TICKS = 9;

    private float splitProgress(float t) {
        if (t < RUMBLE_TICKS) return 0f;
        // Takes a float so partial render times move the seam smoothly. At t = 20.5 it returns
        // 4.5/9 = 0.5.
        return Math.min(1f, (t - RUMBLE_TICKS) / (float) SPLIT_TICKS);
    }

    @Override protected void onTick() {
        float t = age;
        // At age 16 f reaches 1 and fieldGlow 0.35. splitProgress(16) is still 0, so the first
        // split tick is age 17 with p = 1/9.
        if (age <= RUMBLE_TICKS) {
            float f = age / (float) RUMBLE_TICKS;
            if (age == 1) sound(epicenter, SoundEvents.RAVAGER_STEP, 1f, 0.3f);
            fieldGlow = f * 0.35f;
            traumaNear(0.1f * f, 34);
            for (int i = 0; i < 4; i++) {
                Plate p = plates.get(rnd.nextInt(plates.size()));
                Vec3 at = new Vec3(p.x, epicenter.y + 0.05, p.z);
                puff(at, new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0), 26 + rnd.nextInt(12), 0.30f, 0.04f, DUST, 0.22f * f);
            }
            if (age % 3 == 0) sound(epicenter, SoundEvents.STONE_BREAK, 0.5f, 0.35f + rnd.nextFloat() * 0.15f);
            return;
        }

        // ---- SPLIT: the earth opens along the line and slabs are thrown up behind the travelling seam ----
        if (!split) {
            // Runs on the first tick after the rumble.
            split = true;
            fieldGlow = 1f;
            sound(epicenter, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.3f);
            sound(epicenter, SoundEvents.STONE_BREAK, 1f, 0.3f);
            traumaNear(0.55f, 36);
            stompSelf(0f);
        }
        float p = splitProgress(t);
        // p is below 1 only for ages 17 to 24. Eight ticks at 5 slabs each make 40 seam slabs,
        // leaving room under the cap of 70 for the 10 heave slabs.
        if (p < 1f) {
            Vec3 head = epicenter.add(hit.subtract(epicenter).scale(p));
            Vec3 lat = new Vec3(-dir.z, 0, dir.x);
            for (int i = 0; i < 5 && slabs.size() < 70; i++) {
                // Spreads slabs sideways by up to ±1.3·scale from the seam line.
                double off = (rnd.nextDouble() - 0.5) * 2.6 * scale;
                Vec3 at = head.add(lat.scale(off)).add(dir.scale((rnd.nextDouble() - 0.5) * 1.2));
                Slab s = new Slab(); s.base = at;
                // The lean points mostly upward (y between 2.6 and 3.6) and tilts outward in
                // proportion to the sideways offset. It is normalized so height alone sets the
                // spike length.
                s.lean = new Vec3(lat.x * off * 0.35, 2.6 + rnd.nextDouble(), lat.z * off * 0.35).normalize();
                s.born = age; s.height = (float) ((0.7 + rnd.nextDouble() * 1.3) * scale); s.width = (float) ((0.30 + rnd.nextDouble() * 0.28) * scale);
                slabs.add(s);
                puff(at.add(jitter(0.4)), new Vec3(0, 0.10 + rnd.nextDouble() * 0.07, 0), 30 + rnd.nextInt(14), 0.5f, 0.07f, DUST, 0.38f);
                mote(at, new Vec3(0, 0.22 + rnd.nextDouble() * 0.14, 0).add(jitter(0.1)), 16 + rnd.nextInt(10), 0.09f * scale, EMBER, MAGMA, 0.030f, 0.96f);
            }
            sound(head, SoundEvents.STONE_BREAK, 0.9f, 0.4f + rnd.nextFloat() * 0.25f);
        }

        // ---- HEAVE: the seam reaches the target and the ground bursts under it ----
        if (!heaved && p >= 1f) {
            // Fires at age 25, when p first reaches 1.
            heaved = true;
            heaveGlow = 1f;
            sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.42f);
            sound(hit, SoundEvents.STONE_BREAK, 1f, 0.32f);
            traumaNear(0.55f, 30);
            strikeTarget(1.3f, React.KNOCKDOWN);
            for (int i = 0; i < 30; i++) {
                // Scatters points over the footprint of the target's bounding box at its base.
                Vec3 at = new Vec3(targetBox.minX + rnd.nextDouble() * targetBox.getXsize(), targetBox.minY, targetBox.minZ + rnd.nextDouble() * targetBox.getZsize());
                mote(at, new Vec3(0, 0.30 + rnd.nextDouble() * 0.22, 0).add(jitter(0.16)), 22 + rnd.nextInt(16), (0.11f + rnd.nextFloat() * 0.08f) * scale, rnd.nextInt(3) == 0 ? WHITE_HOT : EMBER, MAGMA, 0.035f, 0.975f);
                if (i % 3 == 0) puff(at, new Vec3(0, 0.11, 0).add(jitter(0.05)), 34 + rnd.nextInt(16), 0.52f, 0.08f, DUST, 0.4f);
            }
            // a cluster of taller slabs around the target
            for (int i = 0; i < 10 && slabs.size() < 70; i++) {
                Slab s = new Slab(); s.base = hit.add(jitter(1.4 * scale));
                // jitter is called twice, so x and z come from separate random samples.
                s.lean = new Vec3(jitter(0.5).x, 2.4, jitter(0.5).z).normalize();
                s.born = age; s.height = (float) ((1.0 + rnd.nextDouble() * 1.2) * scale); s.width = (float) ((0.34 + rnd.nextDouble() * 0.26) * scale);
                slabs.add(s);
            }
        }

        // Throughout the split and heave, every third tick lifts dust from a random plate.
        if (age % 3 == 0) {
            Plate pl = plates.get(rnd.nextInt(plates.size()));
            puff(new Vec3(pl.x, epicenter.y, pl.z), new Vec3(0, 0.05, 0), 28 + rnd.nextInt(14), 0.36f, 0.05f, DUST, 0.24f);
        }
        heaveGlow *= 0.93f;
        fieldGlow *= 0.975f;
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // molten seams through the torn ground
        if (fieldGlow > 0.02f && !dying)
            for (Plate p : plates) {
                // Swings between 0.1 and 1.0, offset per plate by its phase.
                float pulse = 0.55f + 0.45f * (float) Math.sin(t * 0.28 + p.phase);
                FxGeometry.ring(buffer, cam, p.x, epicenter.y + 0.05, p.z, (float) p.r * 1.18f, 0.13f * scale, MAGMA, 0.42f * fieldGlow * pulse * fade, 6);
            }
        // the molten seam running from the epicenter to its head, with a bright tip
        float p = splitProgress(t);
        // Once p reaches 1 the seam stays drawn at full length until dying is set.
        if (p > 0f && !dying) {
            Vec3 head = epicenter.add(hit.subtract(epicenter).scale(p)), up = new Vec3(0, 0.06, 0);
            FxGeometry.cylinder(buffer, cam, epicenter.add(up), head.add(up), 0.34f * scale, 0.22f * scale, 8, MAGMA, EMBER, 0.28f * fade, 0.42f * fade);
            // Three layered bolts get narrower (0.85, 0.59, 0.33 × scale) and more opaque (0.32,
            // 0.54, 0.76). Each is passed the same seed every frame.
            for (int i = 0; i < 3; i++)
                FxGeometry.bolt(buffer, cam, camLeft, camUp, epicenter.add(up), head.add(up), 7788L + i * 31L,
                        (0.85f - i * 0.26f) * scale, i == 0 ? MAGMA : (i == 1 ? EMBER : WHITE_HOT), (0.32f + i * 0.22f) * fade, 12);
            FxGeometry.sphereBand(buffer, cam, head.add(0, 0.15, 0), new Vec3(0, 1, 0), 0.42f * scale, -1.57f, 1.57f, 4, 10, MAGMA, WHITE_HOT, 0.4f * fade, 0.58f * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, head.x, head.y + 0.15, head.z, 0.9f * scale, WHITE_HOT, MAGMA, 0.55f * fade, 10);
        }
        // glow at the foot of each live slab, fading over its life
        for (Slab s : slabs) {
            // Life runs from 0 to 1 over 30 ticks after born. Negative values, from render times
            // before the slab's tick, are skipped.
            float life = (t - s.born) / 30f;
            if (life < 0 || life >= 1) continue;
            FxGeometry.puff(buffer, cam, camLeft, camUp, s.base.x, s.base.y + 0.06, s.base.z, 0.26f * scale * (1 - life), MAGMA, EMBER, 0.4f * (1 - life) * fade, 7);
        }
        // As heaveGlow falls from 1 toward 0, the disc grows from 1 to 2.8 × scale and the ring
        // from 1.2 to 3.8 × scale while both fade.
        if (heaveGlow > 0.03f) {
            FxGeometry.disc(buffer, cam, new Vec3(hit.x, hit.y + 0.05, hit.z), new Vec3(0, 1, 0), (1f + 1.8f * (1f - heaveGlow)) * scale, 16, WHITE_HOT, MAGMA, 0.45f * heaveGlow * fade, 0.10f * heaveGlow * fade);
            FxGeometry.cylinder(buffer, cam, new Vec3(hit.x, hit.y + 0.05, hit.z), new Vec3(hit.x, hit.y + 2.4 * scale * heaveGlow, hit.z), 0.9f * scale, 0.05f * scale, 10, MAGMA, EMBER, 0.34f * heaveGlow * fade, 0f);
            FxGeometry.ring(buffer, cam, hit.x, hit.y + 0.06, hit.z, (1.2f + 2.6f * (1f - heaveGlow)) * scale, 0.5f * scale, MAGMA, 0.55f * heaveGlow * fade, 26);
            FxGeometry.puff(buffer, cam, camLeft, camUp, hit.x, hit.y + 0.8, hit.z, 2.0f * scale * heaveGlow, EMBER, MAGMA, 0.42f * heaveGlow * fade, 12);
        }
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        // the plates, shaking during the rumble and parting along the seam once it splits
        if (fieldGlow > 0.02f) {
            // Shake ramps to full over the rumble and then scales with fieldGlow.
            float shake = Math.min(1f, t / RUMBLE_TICKS) * fieldGlow;
            // During the rumble fieldGlow peaks at 0.35, giving an alpha of about 0.75. After the
            // split it stays capped at 0.97 until fieldGlow drops below about 0.45.
            float alpha = Math.min(0.97f, 0.97f * fieldGlow * 2.2f) * fade, splitP = splitProgress(t);
            Vec3 head = epicenter.add(hit.subtract(epicenter).scale(splitP));
            double gape = 1.5 * scale;
            // the shattered plates (omit the ones the seam has opened under)
            for (Plate p : plates) {
                // Hides plates within gape (1.5 × scale) of the seam's current extent, so the
                // opening follows the head.
                if (splitP > 0f && distanceToSeam(p.x, p.z, head) < gape) continue;
                double lift = Math.sin(t * 0.34 + p.phase) * 0.18 * shake * scale;
                double y = epicenter.y + 0.03 + lift, cos = Math.cos(p.rot), sin = Math.sin(p.rot), h = p.r;
                // The four corners are (±h, ±h) turned by rot around the plate center, going a, b,
                // c, d around a square of side 2h.
                double ax = p.x + (-h * cos + h * sin), az = p.z + (-h * sin - h * cos);
                double bx = p.x + (h * cos + h * sin), bz = p.z + (h * sin - h * cos);
                double cx = p.x + (h * cos - h * sin), cz = p.z + (h * sin + h * cos);
                double dxx = p.x + (-h * cos - h * sin), dzz = p.z + (-h * sin + h * cos);
                FxGeometry.quadFace(fog, cam, ax, y, az, bx, y, bz, cx, y, cz, dxx, y, dzz, p.shade, alpha);
            }
            // the gape: a narrowing trench opened along the line, walled in dark rock
            if (splitP > 0f) {
                Vec3 lat = new Vec3(-dir.z, 0, dir.x);
                double depth = 1.1 * scale;
                int steps = 10;
                for (int i = 0; i < steps; i++) {
                    // Splits the opened stretch into 10 segments, so the trench lengthens with the
                    // head.
                    Vec3 a0 = epicenter.add(head.subtract(epicenter).scale((double) i / steps)), a1 = epicenter.add(head.subtract(epicenter).scale((double) (i + 1) / steps));
                    // The half-width tapers from 0.92 × gape at the epicenter to 0.5 × gape at the
                    // head; at scale 1 that is 1.38 down to 0.75.
                    double w0 = gape * (0.92 - 0.42 * ((double) i / steps)), w1 = gape * (0.92 - 0.42 * ((double) (i + 1) / steps));
                    for (int side = -1; side <= 1; side += 2) {
                        // Each wall's base sits depth below the seam line and the wall is depth
                        // tall, so its top meets ground level.
                        Vec3 f0 = a0.add(lat.scale(w0 * side)).subtract(0, depth, 0), f1 = a1.add(lat.scale(w1 * side)).subtract(0, depth, 0);
                        FxGeometry.wall(fog, cam, f0, f1, (float) depth, CRACK, DARK_STONE, alpha, alpha);
                    }
                }
            }
        }
        // the rock slabs: rise quickly, then sink back over the rest of their life
        for (Slab s : slabs) {
            float life = (t - s.born) / 30f;
            if (life < 0 || life >= 1) continue;
            // Rises over the first 22 percent of life (about 6.6 ticks), then sinks over the rest.
            // At life 0.61, rise is 1 − 0.39/0.78 = 0.5.
            float rise = life < 0.22f ? (life / 0.22f) : Math.max(0, 1f - (life - 0.22f) / 0.78f);
            // Skips slabs too short to show.
            if (rise <= 0.01f) continue;
            Vec3 tip = s.base.add(s.lean.scale(s.height * rise));
            FxGeometry.shard(fog, cam, s.base, tip, s.width * rise * 0.9f, STONE, DARK_STONE, 0.9f * fade);
            FxGeometry.spike(fog, cam, camLeft, camUp, s.base, tip, s.width * rise, STONE, DARK_STONE, 0.9f * fade);
            if (s.height > 1.2f) {    // tall slabs carry a boulder on their tip
                float chunk = s.width * rise;
                // The boulder's seed comes from born and base.x, so a slab's boulder keeps its
                // shape from frame to frame.
                FxGeometry.boulder(fog, cam, tip, chunk * 0.85f, chunk * 0.70f, chunk * 0.85f, 0.35f, s.born * 31L + (long) (s.base.x * 16), s.base.z * 0.7, STONE, DARK_STONE, 0.9f * fade);
            }
        }
    }
}
