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
 * Grass Whistle — three notes travel from the player to the struck enemy while
 * green blades sprout along the ground between them; the enemy is wrapped in a
 * grass helix and drowsed into sleep.
 *
 * <ul>
 *   <li>PLAYER — gathers a breath and sows a skirt of blades around itself.</li>
 *   <li>NOTES — three ring crests fly from the mouth to the enemy's middle,
 *       each sounded with its own flute pitch.</li>
 *   <li>FIELD — the first note sows blades along {@code from → to}; every
 *       passing note bows the blades it sweeps over.</li>
 *   <li>ENEMY — drowsed, wrapped in a grass helix over a ground ring with
 *       drifting motes; after sleep sets in the blades lie down again.</li>
 * </ul>
 */
final class GrassWhistleFx extends AbstractMoveFx {

    // ---- palette ---------------------------------------------------------
    private static final int ROOT_GREEN  = 0xFF2E7D2A;
    private static final int BLADE_GREEN = 0xFF4FBE3A;
    private static final int TIP_PALE    = 0xFFB6F07A;
    private static final int LEAF_DARK   = 0xFF1E5E26;
    private static final int LIME        = 0xFFB6F04A;
    private static final int PALE        = 0xFFE9FFD0;

    // ---- rebased note ticks (nominal grid ×duration/52) -------------------
    private static final int NOMINAL = 52;
    private static final int BREATH_N = 10;
    private static final int[] NOTE_N = {10, 17, 24};
    private static final int NOTE_TRAVEL_N = 11;            // note flight to the foe
    private static final float[] NOTE_PITCH = {1.05f, 1.34f, 0.86f};
    private static final int DROWSE_N = 35;
    private static final int SLEEP_N  = 45;

    // ---- curves / geometry ------------------------------------------------
    private static final int MAX_BLADES = 124;
    private static final int SOW_PER_TICK = 6;
    private static final double CORRIDOR_WIDE = 0.16;       // ×crossing, narrow spread
    private static final double SKIRT = 1.8;                // ground curtain reach
    private static final float BLADE_RISE = 5f;             // stand-up ramp (ticks)
    private static final double LEAN = 0.55;
    private static final double WAVE_WIDTH = 0.13;          // note-front sweep (fraction of the line)
    private static final int HELIX_SEGS = 40;
    private static final float HELIX_TURNS = 2.6f;
    private static final int BAND_SIDES = 22;
    private static final double DECAL_LIFT = 0.05;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /** One standing grass blade laid along the source → target line. */
    private static final class Blade {
        Vec3 root;
        Vec3 lean;
        double along;      // 0 at source → 1 at the enemy
        float height;
        float girth;
        double phase;
        int born;
    }

    private final List<Blade> blades = new ArrayList<>();
    private final int breathEnd;
    private final int[] noteTick = new int[NOTE_N.length];
    private final int noteTravel;
    private final int drowseTick;
    private final int sleepTick;

    private boolean laid;
    private Vec3 from = Vec3.ZERO, to = Vec3.ZERO, run = new Vec3(1, 0, 0), side = new Vec3(0, 0, 1);
    private double crossing = 1.0;

    private final Vec3[] noteFrom = new Vec3[NOTE_N.length];
    private boolean drowsed;
    private float wrap;

    // Target pose cached per distinct time value; frameAt() recomputes once per
    // change of t.
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoGirth;
    private double memoFloor;

    GrassWhistleFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.breathEnd = Math.max(3, beat(BREATH_N));
        for (int i = 0; i < NOTE_N.length; i++) {
            // Note i can fire no earlier than breathEnd + i, so short durations still give three
            // distinct, rising launch ticks after the breath.
            noteTick[i] = Math.max(breathEnd + i, beat(NOTE_N[i]));
        }
        this.noteTravel = Math.max(5, beat(NOTE_TRAVEL_N));
        // Drowse waits until the last note has finished its flight, even when the scaled grid
        // would place it sooner.
        this.drowseTick = Math.max(noteTick[noteTick.length - 1] + noteTravel, beat(DROWSE_N));
        // Sleep lands at least 5 ticks after the drowse but no later than 3 ticks before the end,
        // so the blades have frames left to lie down. When duration - 3 is the smaller bound, the
        // cap wins over the 5-tick gap.
        this.sleepTick = Math.min(duration - 3, Math.max(drowseTick + 5, beat(SLEEP_N)));
    }

    private int beat(int nominal) {
        // Scales a tick on the 52-tick grid to the real duration, never below 1. For duration 26,
        // NOTE_N {10,17,24} maps to ticks 5, 9 (8.5 rounds up) and 12.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    // ---- target pose, cached per frame ------------------------------------
    /**
     * Recompute and cache the target pose for time {@code t}, only when
     * {@code t} changes. The victim box falls back to the stored target box
     * when no posed box is available; the accessors below read from this cache.
     */
    private void frameAt(float t) {
        // Exact float comparison is intended: the pose is recomputed only when t changes. A NaN
        // start makes the first call always compute.
        if (t == memoT) return;
        memoT = t;
        AABB posed = posedTargetBox();
        memoBox = posed != null ? posed : targetBox;
        // Girth is half the wider horizontal side, floored at 0.25, so tiny or flat boxes still
        // get a visible helix and ring.
        memoGirth = Math.max(0.25, Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5);
        memoFloor = groundAt(targetCenter.x, targetCenter.z).y;
    }
    /** Posed victim box (or the stored fallback) at time {@code t}, cached. */
    private AABB victimBox(float t) { frameAt(t); return memoBox; }
    /** Horizontal victim girth at time {@code t}, cached. */
    private double victimGirth(float t) { frameAt(t); return memoGirth; }
    /** Enemy ground floor at time {@code t}, cached. */
    private double victimFloor(float t) { frameAt(t); return memoFloor; }

    // ---- corridor + blades ------------------------------------------------
    private void layCorridor() {
        // The corridor is fixed on the first tick. Later movement of the caster or target does not
        // move the blades or the note lines.
        if (laid) return;
        laid = true;
        from = casterGround();
        to = groundAt(targetCenter.x, targetCenter.z);
        Vec3 flat = new Vec3(to.x - from.x, 0, to.z - from.z);
        // Crossing is floored at 1 so dividing by it (skirt sowing) and scaling by it (corridor
        // spread) stay sane when the two stand close together.
        crossing = Math.max(1, flat.length());
        // Near-zero horizontal separation falls back to +X so normalize() never yields NaN.
        run = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        side = new Vec3(-run.z, 0, run.x);
    }

    /** Sow one blade at {@code along} (0 source → 1 enemy) with lateral {@code spread}. */
    private void sow(double along, double spread) {
        // Past MAX_BLADES, extra sow calls are silently dropped; skirt and corridor share this
        // budget.
        if (blades.size() >= MAX_BLADES) return;
        double x = from.x + run.x * (crossing * along) + side.x * spread;
        double z = from.z + run.z * (crossing * along) + side.z * spread;
        Blade b = new Blade();
        // Root height is sampled under each blade at the caster's ground height, plus a small lift
        // against z-fighting with the ground.
        b.root = new Vec3(x, surfaceUnder(x, z, from.y) + 0.02, z);
        b.lean = run;
        b.along = along;
        b.height = (float) (0.22 + rnd.nextDouble() * 0.30) * scale;
        b.girth = (0.026f + rnd.nextFloat() * 0.022f) * scale;
        b.phase = rnd.nextDouble() * Math.PI * 2.0;
        b.born = age;
        blades.add(b);
    }

    /** Fraction the note {@code i} has travelled along its line at {@code t}, 0..1. */
    private float front(int i, float t) {
        return clamp01((t - noteTick[i]) / noteTravel);
    }

    /** World position of note {@code i} riding its line toward the chest, at {@code t}. */
    private Vec3 noteAt(int i, float t) {
        Vec3 launch = noteFrom[i] != null ? noteFrom[i] : source;
        Vec3 land = new Vec3(targetCenter.x, victimBox(t).getCenter().y, targetCenter.z);
        return launch.lerp(land, ease(front(i, t)));
    }

    /** How strongly a blade at {@code along} is bowed by the notes currently sweeping. */
    private double bow(Blade b, float t) {
        double total = 0;
        for (int i = 0; i < noteTick.length; i++) {
            float f = front(i, t);
            // Notes not yet launched or already landed bow nothing. Only blades within WAVE_WIDTH
            // of the note's fraction bend, with a cosine falloff from 1 at the front to 0 at the
            // edge.
            if (f <= 0f || f >= 1f) continue;
            double d = Math.abs(f - b.along);
            if (d > WAVE_WIDTH) continue;
            // The third note bows harder (1.15) than the first two (0.85).
            total += Math.cos(d / WAVE_WIDTH * Math.PI * 0.5) * (i == 2 ? 1.15 : 0.85);
        }
        // Overlapping notes sum but are capped at 1.6. The small sine sway keeps blades moving
        // even when no note is near.
        return Math.min(1.6, total) + 0.10 * Math.sin(t * 0.09 + b.phase);
    }

    /** Standing 0..1 of a blade at {@code t}: rises after sowing, lies down after sleep, enemy end first. */
    private float stand(Blade b, float t) {
        float up = clamp01((t - b.born) / BLADE_RISE);
        if (t < sleepTick) return ease(up);
        // The lie-down ramp runs over the time left after sleep, at least 4 ticks to avoid
        // dividing by near zero.
        float k = clamp01((t - sleepTick) / Math.max(4f, duration - sleepTick));
        // Blades at the enemy end (along 1) start lying down first. At along 0 the term is offset
        // by 0.5, so those blades begin falling when k reaches 1/3.
        return ease(up) * (1f - ease(clamp01(k * 1.5f - (float) (1.0 - b.along) * 0.5f)));
    }

    @Override
    protected void onTick() {
        // Cache the target pose once for this tick; the calls below reuse it.
        frameAt(age);
        layCorridor();
        if (age == 1) {
            sound(source, SoundEvents.GRASS_PLACE, 0.5f, 1.30f);
            sound(source, SoundEvents.BREEZE_INHALE, 0.4f, 1.55f);
        }

        // PLAYER: gather the breath while sowing a skirt of blades around the caster.
        if (age <= noteTick[NOTE_N.length - 1]) {
            // The breath builds over breathEnd ticks and is held until the last note launches.
            gatherSelf(Math.min(1f, age / (float) breathEnd));
        }
        if (age <= breathEnd) {
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double r = (0.35 + rnd.nextDouble() * 0.9) * SKIRT * 0.5;
                // Dividing by crossing turns the radius into an along fraction. The negative sign
                // puts the skirt behind and around the caster, so along can be below 0 here.
                sow(-r * Math.cos(a) / crossing, r * Math.sin(a));
            }
        }

        // NOTES: launch each as it falls due.
        for (int i = 0; i < noteTick.length; i++) {
            if (age == noteTick[i]) {
                // Each note launches from the mouth position at its own launch tick. Until then
                // noteAt falls back to source.
                noteFrom[i] = mouth();
                sound(source, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.75f, NOTE_PITCH[i]);
                if (i == 0) sound(source, SoundEvents.CROP_BREAK, 0.35f, 1.4f);
            }
        }

        // FIELD: the lead note sows blades close around the line as it passes.
        float lead = front(0, age);
        if (lead > 0f && lead < 1f) {
            for (int i = 0; i < SOW_PER_TICK; i++) {
                // New blades appear just ahead of the lead note, up to 10% of the line. They are
                // capped at 0.98 so none sprout inside the enemy.
                double along = Math.min(0.98, lead + rnd.nextDouble() * 0.10);
                double spread = (rnd.nextDouble() - 0.5) * 2.0 * crossing * CORRIDOR_WIDE;
                sow(along, spread);
            }
            // Sounds every 4th tick while the lead note travels, with pitch rising as it nears the
            // enemy.
            if (age % 4 == 0) sound(from.lerp(to, lead), SoundEvents.GRASS_BREAK, 0.28f, 1.5f + lead * 0.3f);
        }
        // pollen drifting off each note's front as it sweeps.
        for (int i = 0; i < noteTick.length; i++) {
            float f = front(i, age);
            // Pollen is emitted only on even ticks and only while a note is in flight.
            if (f <= 0f || f >= 1f || age % 2 != 0) continue;
            Vec3 at = from.lerp(to, f);
            for (int k = 0; k < 2; k++) {
                Vec3 p = at.add(side.scale((rnd.nextDouble() - 0.5) * 2.0 * crossing * CORRIDOR_WIDE))
                        .add(0, 0.12 + rnd.nextDouble() * 0.35, 0);
                mote(p, run.scale(0.03 + rnd.nextDouble() * 0.03).add(0, 0.02, 0),
                        12 + rnd.nextInt(6), 0.040f * scale, TIP_PALE, BLADE_GREEN, 0f, 0.95f);
            }
        }

        // ENEMY: the drowse lands.
        if (!drowsed && age >= drowseTick) {
            drowsed = true;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.55f, 0.70f);
            sound(targetCenter, SoundEvents.SPORE_BLOSSOM_BREAK, 0.45f, 0.90f);
            strikeTarget(0.30f, React.WOOZY);
        }
        // …then the wrap opens and motes drift down around the body.
        if (age >= drowseTick) {
            // The wrap opens by 0.11 per tick, fully open after about 10 ticks.
            wrap = Math.min(1f, wrap + 0.11f);
            pressTarget(0.40f);
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double r = victimGirth(age) * (1.0 + rnd.nextDouble() * 1.1);
                Vec3 at = new Vec3(targetCenter.x + Math.cos(a) * r,
                        victimBox(age).maxY - rnd.nextDouble() * victimBox(age).getYsize() * 0.6,
                        targetCenter.z + Math.sin(a) * r);
                mote(at, new Vec3(0, -0.012, 0).add(jitter(0.01)), 34 + rnd.nextInt(16), 0.045f * scale,
                        PALE, LIME, 0.002f, 0.94f);
            }
        }
        if (age == sleepTick) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.62f);
            sound(targetCenter, SoundEvents.MOSS_PLACE, 0.4f, 0.8f);
        }
    }

    // ---- render -----------------------------------------------------------
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the first tick lays the corridor, because from/to/run would
        // still be defaults.
        if (!laid) return;
        drawGrass(buffer, cam, t);
        drawNotes(buffer, cam, camLeft, camUp, t);
        drawHelix(buffer, cam, t);
        drawBand(buffer, cam, t);
    }

    private void drawGrass(VertexConsumer buffer, Vec3 cam, float t) {
        for (Blade b : blades) {
            float up = stand(b, t);
            if (up <= 0.02f) continue;
            double bend = bow(b, t) * LEAN;
            float h = b.height * up;
            // The tip leans along the run and drops slightly as the bend grows, so bowed blades
            // look shorter rather than stretched.
            Vec3 tip = b.root.add(b.lean.x * bend * h, h * (1.0 - 0.28 * Math.abs(bend)), b.lean.z * bend * h);
            float a = 0.80f * fade;
            FxGeometry.shard(buffer, cam, b.root, tip, b.girth * (0.6f + 0.4f * up), side,
                    ROOT_GREEN, TIP_PALE, a);
            // Strongly bowed blades get a pale inner highlight.
            if (bend > 0.6) {
                FxGeometry.shard(buffer, cam, b.root, tip, b.girth * 0.35f, side, LIME, PALE, a * 0.7f);
            }
        }
    }

    private void drawNotes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < noteTick.length; i++) {
            float f = front(i, t);
            if (f <= 0f || f >= 1f) continue;
            Vec3 at = noteAt(i, t);
            Vec3 launch = noteFrom[i] != null ? noteFrom[i] : source;
            Vec3 axis = new Vec3(targetCenter.x, victimBox(t).getCenter().y, targetCenter.z).subtract(launch);
            // If launch and landing coincide, the effect's own direction serves as the ring axis,
            // which keeps normalize() valid.
            if (axis.lengthSqr() < 1.0e-6) axis = dir;
            Vec3 ax = axis.normalize();
            float grow = (float) (victimGirth(t) * (0.35 + 1.25 * f) + 0.12);
            // Alpha follows a sine arch over the flight, so each note fades in at launch and out
            // at landing.
            float a = (float) Math.sin(Math.min(1f, f) * Math.PI) * 0.72f * fade;
            if (a <= 0.02f) continue;
            int hue = (i == 2) ? LEAF_DARK : BLADE_GREEN;
            // shell crest
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, ax, grow, (0.13f - 0.05f * f) * scale, hue, a, 20);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, ax, grow * 0.62f, 0.05f * scale, TIP_PALE, a * 0.8f, 18);
            // music comet body
            Vec3 back = at.subtract(ax.scale(grow * 0.5));
            FxGeometry.ringDir(buffer, cam, back.x, back.y, back.z, ax, grow * 0.36f, 0.04f * scale, PALE, a * 0.45f, 16);
            FxGeometry.segment(buffer, cam, camLeft, camUp, back, at, 0.035f * scale, PALE, a * 0.35f);
        }
    }

    private void drawHelix(VertexConsumer buffer, Vec3 cam, float t) {
        if (wrap <= 0.02f) return;
        AABB b = victimBox(t);
        float open = ease(wrap) * fade;
        // After sleep the helix fades over the same span the blades use to lie down.
        float settle = t > sleepTick ? 1f - clamp01((t - sleepTick) / Math.max(4f, duration - sleepTick)) : 1f;
        float a = 0.58f * open * settle;
        if (a <= 0.02f) return;
        double top = b.maxY + victimGirth(t) * 0.25;
        // The helix bottom is never below the ground under the enemy, even if the box dips lower.
        double bottom = Math.max(victimFloor(t), b.minY);
        float height = (float) Math.max(0.6, (top - bottom) * 0.96);
        FxGeometry.spiralDir(buffer, cam, b.getCenter().x, top, b.getCenter().z, DOWN,
                (float) (victimGirth(t) * 1.3), height, HELIX_TURNS, (float) (t * 0.05),
                0.14f * scale, BLADE_GREEN, a, HELIX_SEGS, ease(wrap));
        // thinner pale strand threading the same helix, slightly phase-shifted
        FxGeometry.spiralDir(buffer, cam, b.getCenter().x, top, b.getCenter().z, DOWN,
                (float) (victimGirth(t) * 1.3), height, HELIX_TURNS, (float) (t * 0.05 + 0.12),
                0.05f * scale, PALE, a * 0.7f, HELIX_SEGS, ease(wrap));
    }

    private void drawBand(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < drowseTick) return;
        // The ground ring fades in over 8 ticks after the drowse.
        float in = clamp01((t - drowseTick) / 8f);
        float a = (0.30f + 0.14f * (float) Math.sin(t * 0.10)) * in * fade;
        if (a <= 0.02f) return;
        // grounded sleep ring just above the enemy's floor
        double y = Math.max(victimFloor(t), victimBox(t).minY) + DECAL_LIFT + victimGirth(t) * 0.10;
        FxGeometry.ringDir(buffer, cam, targetCenter.x, y, targetCenter.z, UP, (float) (victimGirth(t) * 1.55),
                0.13f * scale, ROOT_GREEN, a, BAND_SIDES);
        FxGeometry.ringDir(buffer, cam, targetCenter.x, y, targetCenter.z, UP, (float) (victimGirth(t) * 1.55),
                0.045f * scale, LIME, a * 0.75f, BAND_SIDES);
    }
}
