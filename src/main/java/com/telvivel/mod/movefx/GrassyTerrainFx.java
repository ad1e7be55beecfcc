package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Grassy Terrain — a grass field is sown on the terrain and grows.
 * <p>
 * The field follows the ground under the user each tick. The soil is pressed out first,
 * then blades sprout behind a spreading hoop, some of the tall ones open into flowers,
 * and finally a green wash settles over the field.
 */
final class GrassyTerrainFx extends AbstractSelfFx {

    private static final int ROOT_GREEN = 0xFF2E7D2A;   // rooted earth
    private static final int BLADE_GREEN = 0xFF4FBE3A;  // young fronds
    private static final int TIP_PALE = 0xFFB6F07A;     // sun-tipped shoots
    private static final int FLOWER_WHITE = 0xFFFFFFFF; // blossom flush
    private static final int FLOWER_HEART = 0xFFFFE066; // gentle yellow throat
    private static final int SOIL_DARK = 0xFF1C1610;    // disturbed soil at the mark
    
    private static final int NOMINAL_TICKS = 46;
    private static final int PRESS_END_N = 14;  // the soil is pressed out
    private static final int BLADE_END_N = 34;  // blades grow, flowers open
    private static final int MOVE_END_N = 46;   // the wash settles over the field

    private static final double FIELD_MIN_RADIUS = 7.0;
    private static final double FIELD_MAX_RADIUS = 18.0;
    private static final double LIFT = 0.03;              // a hair above the surface
    private static final double FIELD_EASE = 0.18;

    private static final int BLADES = 340;
    private static final float RISE_TICKS = 5.0F;       // ticks for a blade to stand up
    private static final float LAG_TICKS = 4.0F;        // delay after the hoop passes a blade
    private static final float WAVE_GAP = 6.0F;
    private static final float SOW_JITTER = 2.0F;
    private static final float SHORT_MIN = 0.42F;
    private static final float SHORT_SPAN = 0.18F;
    private static final float TALL_MIN = 0.6F;
    private static final float TALL_SPAN = 0.22F;

    private static final float FLOWER_SHARE = 0.12F;    // only the tall wave carries blossoms
    private static final int FLOWER_PETALS = 5;
    private static final float FLOWER_OPEN_TICKS = 6.0F; // ticks for a blossom to open

    private static final float LEAN = 0.22F;        // peak sideways lean of a swaying blade
    private static final double DETAIL_RANGE = 34.0;

    private final int pressEnd;
    private final int bladeEnd;
    private final int moveEnd;

    /** Sow position as a unit-disc vector, multiplied by the live field radius each frame,
     *  so blades hold their place while the field slides and resizes to follow the ground. */
    private final double[] bx = new double[BLADES];
    private final double[] bz = new double[BLADES];
    private final float[] birth = new float[BLADES];
    private final float[] tall = new float[BLADES];
    private final float[] phase = new float[BLADES];
    private final float[] girth = new float[BLADES];
    private final boolean[] flowered = new boolean[BLADES];

    private Vec3 mark;
    private double fieldRadius;
    private int nextNote;

    GrassyTerrainFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.pressEnd = beat(PRESS_END_N);
        // The max keeps the blade phase at least 8 ticks long after the press even when a short
        // duration would round the beats together.
        this.bladeEnd = Math.max(pressEnd + 8, beat(BLADE_END_N));
        // Likewise the settle phase gets at least 6 ticks, so settle() never divides by zero or a
        // negative span.
        this.moveEnd = Math.max(bladeEnd + 6, beat(MOVE_END_N));
        // The first growth note may sound on the first tick of the blade phase; later ones are
        // spaced two ticks apart.
        this.nextNote = pressEnd + 1;
        sow();
    }

    private int beat(int nominal) {
        // Rescales a nominal beat to the real duration, never below tick 2. With a duration of 92
        // ticks, beat(14) = round(28.0) = 28.
        return Math.max(2, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Scales a nominal tick span to this effect's duration, never below one tick. */
    private float span(float nominal) {
        // The float result keeps fractional spans; only the lower bound of one tick is enforced.
        return Math.max(1, nominal * duration / (float) NOMINAL_TICKS);
    }

    /** Inverse of {@link #creep(float)}: the tick at which the hoop reaches radius fraction r. */
    private float hoopTick(double r) {
        double s = Math.max(0.0, Math.min(1.0, r));
        // Solves smoothstep for t: with s = 0.5 the root is 0.5 - sin(asin(0)/3) = 0.5, so the
        // hoop reaches half radius at half of bladeEnd. Clamping r keeps asin inside its domain.
        return (float) (bladeEnd * (0.5 - Math.sin(Math.asin(1.0 - 2.0 * s) / 3.0)));
    }

    /** Scatters blades uniformly over the unit disc; each sprouts shortly after the hoop passes it. */
    private void sow() {
        float latest = bladeEnd + span(2.0F);
        for (int i = 0; i < BLADES; i++) {
            // The square root of a uniform draw spreads blades evenly by area; a plain uniform
            // radius would crowd them toward the centre.
            double r = Math.sqrt(rnd.nextDouble());
            double a = rnd.nextDouble() * Math.PI * 2.0;
            bx[i] = Math.cos(a) * r;
            bz[i] = Math.sin(a) * r;
            // Blades alternate between waves by index, so the short and tall waves each hold half
            // of BLADES.
            boolean tallWave = (i & 1) == 1; // odd blades form the later, taller wave
            float due = hoopTick(r) + span(LAG_TICKS) + (tallWave ? span(WAVE_GAP) : 0.0F)
                    + rnd.nextFloat() * span(SOW_JITTER);
            // Capping at latest means every blade, the jittered rim ones included, starts rising
            // within two scaled ticks of the blade phase ending.
            birth[i] = Math.min(latest, due);
            tall[i] = tallWave ? TALL_MIN + rnd.nextFloat() * TALL_SPAN : SHORT_MIN + rnd.nextFloat() * SHORT_SPAN;
            phase[i] = rnd.nextFloat() * (float) (Math.PI * 2.0);
            girth[i] = 0.035F + rnd.nextFloat() * 0.02F;
            // Only tall-wave blades can flower, so about 6% of all blades carry a blossom.
            flowered[i] = tallWave && rnd.nextFloat() < FLOWER_SHARE;
        }
    }

    /** The field centre; falls back to just above the feet before the first tick. */
    private Vec3 mark() {
        return mark == null ? feet().add(0.0, LIFT, 0.0) : mark;
    }

    /**
     * Eases the mark and radius toward the ground field under the user, so the sheet drifts
     * with the slope instead of snapping. Keeps the last values when the field can't be read.
     */
    private void followField() {
        // Receives x, y, z of the field centre and its radius, in that order.
        double[] real = new double[4];
        if (!TerrainFieldFx.standingField(mark(), real)) {
            return;
        }
        Vec3 want = new Vec3(real[0], real[1] + LIFT, real[2]);
        // Moves 18% of the remaining gap each tick, so a 1-block step is about 87% closed after 10
        // ticks.
        mark = mark().add(want.subtract(mark()).scale(FIELD_EASE));
        fieldRadius += (real[3] - fieldRadius) * FIELD_EASE;
    }

    /** Smoothstep 0..1 of the hoop's spread over the blade phase. */
    private float creep(float t) {
        // Clamped so the hoop rests at the full radius once the blade phase ends.
        float k = Math.min(1.0F, Math.max(0.0F, t / (float) bladeEnd));
        return k * k * (3.0F - 2.0F * k);
    }

    /** Growth of a blade: 0 before its birth, 1 once fully risen. */
    private float grown(int i, float t) {
        float k = (t - birth[i]) / span(RISE_TICKS);
        if (k <= 0.0F) {
            return 0.0F;
        }
        if (k >= 1.0F) {
            return 1.0F;
        }
        // ease-out + a small overshoot: grass leaps up, then steadies.
        return 1.0F - (1.0F - k) * (1.0F - k) + 0.16F * (float) Math.sin(k * Math.PI);
    }

    /** Global wind phase over the field, ramping in during the blade phase. */
    private float wind(float t) {
        // The ramp makes the wind phase start flat and reach its full rate of 0.045 per tick only
        // from bladeEnd on.
        return t * 0.045F * Math.min(1.0F, t / (float) bladeEnd);
    }

    /** 0..1 progress through the settle phase. */
    private float settle(float t) {
        if (t <= bladeEnd) {
            return 0.0F;
        }
        return Math.min(1.0F, (t - bladeEnd) / (float) (moveEnd - bladeEnd));
    }

    @Override
    protected void onTick() {
        // One-time setup on the first tick: the mark and radius must be set before followField
        // eases them.
        if (age == 1) {
            mark = feet().add(0.0, LIFT, 0.0);
            // The radius scales with size() but stays within 7 to 18 blocks.
            fieldRadius = Math.max(FIELD_MIN_RADIUS, Math.min(FIELD_MAX_RADIUS, size() * 3.6));
            channelSelf(pressEnd);
            stompSelf(1.0F);
            sound(mark(), SoundEvents.ROOTED_DIRT_PLACE, 0.55F, 0.6F);
            sound(mark(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35F, 0.55F);
            sound(center(), SoundEvents.GRASS_PLACE, 0.4F, 0.7F);
        }
        followField();
        if (age <= pressEnd) {
            pressAct();
        } else if (age <= bladeEnd) {
            bladeAct();
        } else {
            settleAct();
        }
    }

    /** The soil is pressed out — earth puffs and green motes rise along the hoop. */
    private void pressAct() {
        gatherSelf(0.30F + 0.45F * (age / (float) pressEnd));
        if (age % 4 == 0) {
            sound(mark(), SoundEvents.ROOTED_DIRT_PLACE, 0.22F, 0.55F + rnd.nextFloat() * 0.20F);
        }
        double r = fieldRadius * creep(age);
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = mark().add(Math.cos(a) * r, 0.02, Math.sin(a) * r);
            // heavy lingering earth at the hoop.
            puff(at, new Vec3(0.0, 0.012, 0.0).add(jitter(0.012)), 18 + rnd.nextInt(8),
                    0.17F, 0.022F, SOIL_DARK, 0.2F);
            // green motes drawn UP out of the soil.
            mote(at, new Vec3(0.0, 0.035 + rnd.nextDouble() * 0.02, 0.0), 12 + rnd.nextInt(6),
                    0.04F, BLADE_GREEN, TIP_PALE, -0.001F, 0.95F);
        }
    }

    /** Blades grow behind the hoop; growth sounds and pollen motes rise over the field. */
    private void bladeAct() {
        if (age == pressEnd + 1) {
            sound(mark(), SoundEvents.BONE_MEAL_USE, 0.55F, 0.85F);
            sound(mark(), SoundEvents.GRASS_PLACE, 0.45F, 0.65F);
        }
        // The cast truncates, so this second chime lands on the integer tick at or just before six
        // scaled ticks past the press.
        if (age == pressEnd + (int) span(6.0F)) {
            sound(mark(), SoundEvents.BONE_MEAL_USE, 0.4F, 0.65F);
        }
        if (age >= nextNote) {
            sound(mark(), SoundEvents.GRASS_PLACE, 0.24F, 0.70F + rnd.nextFloat() * 0.55F);
            nextNote = age + 2;
        }
        if (age % 5 == 0) {
            sound(mark(), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.16F, 1.25F + rnd.nextFloat() * 0.50F);
        }
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = fieldRadius * Math.sqrt(rnd.nextDouble());
            mote(mark().add(Math.cos(a) * r, 0.12 + rnd.nextDouble() * 0.30, Math.sin(a) * r),
                    new Vec3(0.0, 0.018, 0.0).add(jitter(0.01)), 24 + rnd.nextInt(12),
                    0.038F, TIP_PALE, FLOWER_HEART, -0.0008F, 0.97F);
        }
    }

    /** The field settles: a warm wash of pollen hangs over the grass. */
    private void settleAct() {
        if (age == bladeEnd + 1) {
            // a breeze ripples the whole patch as it knits.
            swaySelf(2, 20.0F);
            sound(mark(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35F, 0.8F);
            sound(mark(), SoundEvents.GRASS_PLACE, 0.3F, 0.6F);
        }
        if (age % 6 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = fieldRadius * Math.sqrt(rnd.nextDouble());
            mote(mark().add(Math.cos(a) * r, 0.20 + rnd.nextDouble() * 0.60, Math.sin(a) * r),
                    new Vec3(0.0, 0.012, 0.0), 30, 0.035F, FLOWER_HEART, TIP_PALE, -0.0005F, 0.98F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // No drawing before the first tick has placed the field.
        if (mark == null) {
            return;
        }
        drawWash(buffer, cam, t);
        drawHoop(buffer, cam, t);
        drawBlades(buffer, cam, t);
    }

    /** The green wash and rim ring over the whole field, fading in as it settles. */
    private void drawWash(VertexConsumer buffer, Vec3 cam, float t) {
        float k = settle(t);
        if (k <= 0.01F) {
            return;
        }
        float a = k * fade;
        Vec3 at = mark();
        FxGeometry.disc(buffer, cam, at, new Vec3(0.0, 1.0, 0.0), (float) fieldRadius, 44,
                ROOT_GREEN, BLADE_GREEN, 0.12F * a, 0.03F * a);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.006, at.z, (float) fieldRadius, 0.14F,
                TIP_PALE, 0.30F * a, 52);
    }

    /** The spreading hoop rings, plus a bright disc under the user during the press. */
    private void drawHoop(VertexConsumer buffer, Vec3 cam, float t) {
        // The hoop stays fully visible through the blade phase and then fades over 8 ticks,
        // independent of duration.
        float out = t <= bladeEnd ? 1.0F : Math.max(0.0F, 1.0F - (t - bladeEnd) / 8.0F);
        if (out <= 0.02F) {
            return;
        }
        float a = out * fade;
        float r = (float) (fieldRadius * creep(t));
        Vec3 at = mark();
        // The lower bounds keep the rings visible as a small hoop at t = 0, when creep returns 0.
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.012, at.z, Math.max(0.15F, r), 0.42F,
                ROOT_GREEN, 0.45F * a, 46);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.020, at.z, Math.max(0.10F, r * 0.96F), 0.13F,
                TIP_PALE, 0.70F * a, 40);
        // The disc under the user fades over 8 ticks once the press ends.
        float press = t <= pressEnd ? 1.0F : Math.max(0.0F, 1.0F - (t - pressEnd) / 8.0F);
        if (press > 0.02F) {
            FxGeometry.disc(buffer, cam, at, new Vec3(0.0, 1.0, 0.0), (float) (size() * 0.55), 18,
                    TIP_PALE, ROOT_GREEN, 0.30F * press * fade, 0.0F);
        }
    }

    /** The two-wave grass. Blades sway with the wind, phase-shifted by their distance from the
     *  centre; blades near the rim fade so the field has a soft shoreline. */
    private void drawBlades(VertexConsumer buffer, Vec3 cam, float t) {
        float w = wind(t);
        Vec3 at = mark();
        // beyond DETAIL_RANGE only half of the blades are drawn.
        boolean far = cam.distanceToSqr(at) > 1156.0;
        for (int i = 0; i < BLADES; i++) {
            // Skips indices with bit 1 set, which drops half the blades while keeping both waves,
            // since the wave is chosen by bit 0.
            if (far && (i & 2) != 0) {
                continue;
            }
            float g = grown(i, t);
            if (g <= 0.01F) {
                continue;
            }
            double dx = bx[i] * fieldRadius;
            double dz = bz[i] * fieldRadius;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Sow positions lie inside the unit disc, so d never exceeds the radius; only blades
            // in the outer fifth are faded.
            float rim = edge(d, fieldRadius);
            if (rim <= 0.02F) {
                continue;
            }
            // Adding distance from the centre delays the sway outward, so the lean travels across
            // the field as a ripple.
            double p = w + phase[i] + d * 0.22;
            float lean = (float) Math.sin(p) * LEAN * Math.min(1.0F, g);
            float h = tall[i] * g;
            Vec3 root = new Vec3(at.x + dx, at.y, at.z + dz);
            // The unequal x and z factors tilt every blade the same diagonal way rather than
            // straight along an axis.
            Vec3 tip = root.add(lean * 0.9, h, lean * 0.55);
            FxGeometry.shard(buffer, cam, root, tip, girth[i] * (0.6F + 0.4F * g),
                    ROOT_GREEN, TIP_PALE, 0.55F * fade * rim);
            if (flowered[i]) {
                // A blossom starts opening halfway through its blade's rise; before that open is
                // negative and nothing is drawn.
                float open = Math.min(1.0F, (t - birth[i] - span(RISE_TICKS) * 0.5F) / span(FLOWER_OPEN_TICKS));
                if (open > 0.02F) {
                    flower(buffer, cam, tip, open, (float) (0.055 + 0.030 * tall[i]), 0.65F * fade * rim);
                }
            }
        }
    }

    /** A five-petal gentle bloom growing out at the tip. */
    private static void flower(VertexConsumer buffer, Vec3 cam, Vec3 at, float open, float size, float alpha) {
        double splay = open * 0.9;
        for (int p = 0; p < FLOWER_PETALS; p++) {
            // The rotation offset grows with open, so petals twist slightly as they spread.
            double a = 2.0 * Math.PI / FLOWER_PETALS * p + open * 0.4;
            Vec3 tip = at.add(
                    Math.cos(a) * size * splay * 1.7,
                    size * (1.15 - splay * 0.75),
                    Math.sin(a) * size * splay * 1.7);
            FxGeometry.shard(buffer, cam, at, tip, size * 0.30F, FLOWER_HEART, FLOWER_WHITE, alpha);
        }
        // the calyx throat, a tiny disc.
        FxGeometry.disc(buffer, cam, at.add(0.0, size * 0.22, 0.0), new Vec3(0.0, 1.0, 0.0),
                size * 0.34F * open, 5, FLOWER_HEART, FLOWER_WHITE, alpha, alpha * 0.35F);
    }

    /** Soft falloff: 1 at the gather centre, fading over the outer fifth of the radius. */
    private static float edge(double distance, double radius) {
        if (distance >= radius) {
            return 0.0F;
        }
        double inner = radius * 0.8;
        if (distance <= inner) {
            return 1.0F;
        }
        // Linear from 1 at 80% of the radius down to 0 at the rim; at 90% it gives 0.5.
        return (float) (1.0 - (distance - inner) / (radius - inner));
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (mark == null) {
            return;
        }
        // dark soil rings under the spreading hoop, fading out as the field settles.
        float soil = (1.0F - settle(t)) * fade;
        if (soil <= 0.02F) {
            return;
        }
        float r = (float) (fieldRadius * creep(t));
        if (r <= 0.10F) {
            return;
        }
        Vec3 at = mark();
        float band = (float) (fieldRadius * 0.22);
        // Drawn slightly below the mark so the dark bands sit under the green hoop rings.
        FxGeometry.ring(fog, cam, at.x, at.y - 0.004, at.z, r, band, SOIL_DARK, 0.30F * soil, 44);
        FxGeometry.ring(fog, cam, at.x, at.y - 0.005, at.z, r * 0.7F, band * 0.8F, SOIL_DARK, 0.16F * soil, 40);
    }
}
