package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <h2>GRAVITY – “PRESSURE”: the field above you grows heavy and comes down.</h2>
 *
 * Four beats:
 * <ol>
 * <li><b>Form</b> (0–16): pale motes drift down over the field while seven wide, dark
 *     plates form overhead, top plate first;</li>
 * <li><b>Press</b> (16–32): the plates sink onto a stack above the caster, each one
 *     landing with a thud, the bottom one with an anvil slam; pale motes rain down and
 *     loose chunks fall onto the field, puffing dust where they land;</li>
 * <li><b>Drag</b> (32–44): six columns drive down from the stack into the floor, each
 *     kicking up dust as it arrives, while a weight bears on the caster's head;</li>
 * <li><b>Hold</b> (44–54): the stack keeps shedding grit and the ground keeps
 *     trembling while the caster stays braced.</li>
 * </ol>
 * Everything is drawn procedurally from geometry.
 */
final class GravityFx extends AbstractSelfFx {

    // Dark + pale: a void that has gone heavy and cold.
    private static final int HEAVY = 0xFF3A3346;      // the compressed layer cores
    private static final int DEEP = 0xFF15111F;       // plate sides, shard faces
    private static final int PRESSURE = 0xFFFFFFFF;   // rims and bright highlights
    private static final int PALE_VIOLET = 0xFF9C8CC8; // charged edges / rune tint
    private static final int DUST = 0xFF2A2536;       // rubble puffs, floor grit

    // ---- timeline ----
    private static final int FORM_START = 0;
    private static final int FORM_END = 16;
    private static final int FORM_STAGGER = 2;   // ticks between plates, top plate first
    private static final int FORM_TICKS = 6;
    private static final int PRESS_START = 16;   // ceiling descends
    private static final int PRESS_END = 32;
    private static final int PRESS_STAGGER = 1;  // near-simultaneous thud wave
    /**
     * Each plate gets 10 ticks to sink (32 - 16 - 6 staggers × 1). The top plate sinks over ticks
     * 16–26 and the bottom plate over 22–32, so the whole stack rests exactly at PRESS_END.
     */
    private static final int PRESS_TICKS = PRESS_END - PRESS_START - PRESS_STAGGER * 6;
    private static final int DRAG_START = 32;    // columns start driving down
    private static final int DRAG_END = 44;
    private static final int DRAG_STAGGER = 1;
    private static final int DRAG_FALL_TICKS = 6;
    private static final int HOLD_START = 44;
    private static final int HOLD_END = 54;

    // ---- sizing ----
    private static final int LAYERS = 7;
    private static final int LAYER_SIDES = 32;
    private static final int SPOKES = 10;
    private static final int COLUMNS = 6;
    private static final int DRAGGED = 12;
    private static final double REST_CLEAR = 2.2;
    private static final double REST_GAP = 0.42;
    private static final float LAYER_SKIRT = 0.35F;
    private static final int LOOSE_PER_TICK = 4;

    private final Vec3 floorCenter;
    private final double fieldR;
    private final double ceiling;   // how far up the plates start
    private final boolean[] landed = new boolean[LAYERS];
    private final float[] landFlashAt = new float[LAYERS];

    private final Vec3[] columnAt = new Vec3[COLUMNS];
    private final float[] columnR = new float[COLUMNS];

    private final Vec3[] dragFrom = new Vec3[DRAGGED];
    private final double[] dragSpeed = new double[DRAGGED];
    private final float[] dragSize = new float[DRAGGED];
    private final int[] dragStart = new int[DRAGGED];
    private final boolean[] dragDown = new boolean[DRAGGED];
    private final float[] dragLand = new float[DRAGGED];

    private float dragFlash;

    GravityFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        floorCenter = feet();
        fieldR = Math.max(8.0, size() * 5.5);
        ceiling = Math.max(5.0, height() * 3.2);

        // A fixed seed places the columns and chunks the same way on every cast. Changing the seed
        // or the order of the nextDouble/nextInt calls below moves all of them.
        Random seeded = new Random(551443L);
        for (int c = 0; c < COLUMNS; c++) {
            double a = c * (Math.PI / 3.0) + seeded.nextDouble() * 0.5;
            double r = fieldR * (0.35 + seeded.nextDouble() * 0.55);
            columnAt[c] = new Vec3(floorCenter.x + Math.cos(a) * r, floorCenter.y, floorCenter.z + Math.sin(a) * r);
            columnR[c] = (float) (0.5 + seeded.nextDouble() * 0.45);
        }
        // Loose chunks that fall onto the field from above, starting with the press.
        for (int k = 0; k < DRAGGED; k++) {
            double a = seeded.nextDouble() * Math.PI * 2.0;
            double r = fieldR * (0.25 + seeded.nextDouble() * 0.70);
            dragSpeed[k] = 0.10 + seeded.nextDouble() * 0.08;          // fall distance per tick
            dragSize[k] = (float) (0.10 + seeded.nextDouble() * 0.12); // big slabs: heavy rock
            // Chunk start ticks cycle through 16–21 (FORM_END plus k mod 6), so each start tick is
            // shared by two of the twelve chunks.
            dragStart[k] = FORM_END + (k % COLUMNS);                   // staggered from the start of the press
            // Start high enough that the chunk reaches the floor after 10–14 ticks of falling.
            int fall = 10 + seeded.nextInt(5);
            // The start height is speed × fall ticks, so the chunk reaches the floor exactly
            // `fall` ticks after dragStart. For example, speed 0.12 and fall 12 start it 1.44
            // above the floor.
            dragFrom[k] = new Vec3(floorCenter.x + Math.cos(a) * r, floorCenter.y + dragSpeed[k] * fall,
                    floorCenter.z + Math.sin(a) * r);
        }
    }

    // ---- helpers: per-element phases ----

    /** 0→1 as plate {@code i} forms (top plate first). */
    private float formed(int i, float t) {
        // The order is reversed so index LAYERS-1 forms first. Plate 6 forms over ticks 0–6 and
        // plate 0 over 12–18, which runs two ticks past FORM_END.
        int order = (LAYERS - 1) - i;   // top plate first
        return clamp01((t - FORM_START - order * FORM_STAGGER) / (float) FORM_TICKS);
    }

    /** 0→1 while plate {@code i} is pressed down by the ceiling (top plate first). 0
     *  until the press starts, 1 once it rests on the stack. */
    private float pressed(int i, float t) {
        int order = (LAYERS - 1) - i;
        // This stays 0 before the plate's press slot and clamps to exactly 1 afterwards. The
        // landing check relies on that clamp reaching 1.
        float raw = clamp01((t - PRESS_START - order * PRESS_STAGGER) / (float) PRESS_TICKS);
        return raw * raw * (3f - 2f * raw);   // smoothstep: the slam swells and settles
    }

    /** Neutral float height of plate {@code i}, stacked upward above the floor. */
    private double formedY(int i) {
        // Float heights spread evenly up to the full ceiling. With ceiling 5, plate 6 sits 5.0
        // above the floor and plate 0 about 0.71 above it, so low plates can rise rather than sink
        // while pressed.
        return floorCenter.y + ceiling * (i + 1) / (double) LAYERS;
    }

    /** A plate's standing height: a fixed 0.42 clearance above the plate beneath (the
     *  bottom plate rests a resting-height above the floor), so the stack reads as an
     *  ordered set of plates at any caster stature. */
    private double restY(int i) {
        // The bottom plate rests at least 2.2 above the floor, or 1.25 caster heights if that is
        // higher, and each plate above it sits 0.42 higher. Plate 6 ends up 2.52 above plate 0.
        return floorCenter.y + Math.max(REST_CLEAR, height() * 1.25) + i * REST_GAP;
    }

    /**
     * Where plate {@code i} actually hangs: smooth from its neutral float height down
     * onto {@link #restY}, as {@link #pressed} runs 0→1.
     */
    private double layerY(int i, float t) {
        double p = pressed(i, t);
        // This is a linear blend between the two heights. At p = 0.5 the plate is halfway between
        // its float and rest heights.
        return formedY(i) + (restY(i) - formedY(i)) * p;
    }

    /** The effective height of plate {@code i}: its press position raised to clear every
     *  plate below, so no layer can dip through one under it. */
    private double stackY(int i, float t) {
        // Plates sink at different times, so a lower plate can still be high while an upper one
        // has arrived. This loop lifts plate i at least REST_GAP above every plate below it. It
        // compares against their raw layerY, and the cost is quadratic in LAYERS per frame.
        double y = layerY(i, t);
        for (int k = 0; k < i; k++) {
            y = Math.max(y, layerY(k, t) + REST_GAP);
        }
        return y;
    }

    /** Plates get slightly wider toward the top of the stack. */
    private double layerRadius(int i) {
        // Plate 0 spans 0.86 of fieldR and plate 6 the full fieldR. LAYERS must stay above 1 or
        // the divisor becomes zero.
        return fieldR * (0.86 + 0.14 * (i / (double) (LAYERS - 1)));
    }

    /** Height of falling chunk {@code k}: drops at a constant speed until it reaches the floor. */
    private double dragY(int k, float t) {
        // Before dragStart, (t - dragStart) is negative, so this returns a height above dragFrom.
        // Callers skip chunks until age reaches dragStart. The max holds a landed chunk on the
        // floor.
        return Math.max(floorCenter.y, dragFrom[k].y - (t - dragStart[k]) * dragSpeed[k]);
    }

    /** 0→1 as column {@code c} drives down onto the floor. */
    private float column(int c, float t) {
        // Column c lands at tick 38 + c, so the last column lands at 43, inside the DRAG_END window
        // where landings are detected.
        return clamp01((t - DRAG_START - c * DRAG_STAGGER) / DRAG_FALL_TICKS);
    }

    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /** A random point over the field, 0.6 to 0.6 + {@code maxHeight} above the floor. */
    private Vec3 overField(double maxHeight) {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double r = fieldR * (0.25 + rnd.nextDouble() * 0.75);
        return new Vec3(floorCenter.x + Math.cos(a) * r, floorCenter.y + 0.6 + rnd.nextDouble() * maxHeight,
                floorCenter.z + Math.sin(a) * r);
    }

    /** A random spot on plate {@code i}'s rim. */
    private Vec3 plateRim(int i, float t) {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double r = layerRadius(i);
        return new Vec3(floorCenter.x + Math.cos(a) * r, stackY(i, t) + rnd.nextDouble() * LAYER_SKIRT, floorCenter.z + Math.sin(a) * r);
    }

    // ------------------------------------------------------------------
    //  Simulation
    // ------------------------------------------------------------------

    @Override
    protected void onTick() {
        float t = age;

        // ---- opening: the cast draws on the surrounding field ----
        if (age == FORM_START + 1) {
            // Ticks appear to start counting at 1, so this opening fires once on the first tick
            // seen.
            channelSelf(FORM_END - FORM_START);
            sound(floorCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f, 0.5f);
            sound(floorCenter, SoundEvents.PISTON_CONTRACT, 0.6f, 0.5f);
        }

        // ---- forming: pale motes drift down over the field ----
        if (age < FORM_END) {
            gatherSelf(0.3f + age * 0.025f);
            // Screen shake ramps linearly from 0 to 0.07 across the form beat.
            traumaNear(0.07f * (age / (float) FORM_END), 30);
            if (age % 4 == 0) {
                sound(floorCenter, SoundEvents.PISTON_CONTRACT, 0.28f, 0.5f + rnd.nextFloat() * 0.2f);
            }
            if (age % 2 == 0) {
                Vec3 at = overField(ceiling * 0.8);
                mote(at, new Vec3(0, -0.01, 0).add(jitter(0.01)), 16 + rnd.nextInt(10),
                        0.055f, PALE_VIOLET, PRESSURE, 0.002f, 0.95f);
            }
        }

        // ---- the press begins; land events fire as each plate settles ----
        if (age == FORM_END) {
            sound(floorCenter, SoundEvents.PISTON_EXTEND, 0.85f, 0.5f);
            sound(floorCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.5f);
            traumaNear(0.12f, 32);
        }
        if (age >= FORM_END && age < DRAG_END) {
            braceSelf(0.7f);
            for (int i = 0; i < LAYERS; i++) {
                // The landed flag lets each plate's thud fire only once. Every plate reaches
                // pressed = 1 by tick 32, well before this window closes at 44.
                if (!landed[i] && pressed(i, t) >= 1f) {
                    landed[i] = true;
                    landFlashAt[i] = 1f;
                    sound(floorCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f, 0.5f);
                    // With top-first ordering, plate 0 is the last to reach 1, which is why it
                    // carries the anvil slam.
                    if (i == 0) { // the slam: the bottom plate lands last
                        sound(floorCenter, SoundEvents.ANVIL_LAND, 0.7f, 0.5f);
                        traumaNear(0.18f, 30);
                    }
                }
            }
        }

        // ---- pale motes rain down over the field during the press ----
        if (age >= FORM_END && age < PRESS_END) {
            for (int k = 0; k < LOOSE_PER_TICK; k++) {
                Vec3 at = overField(ceiling * 0.55);
                mote(at, new Vec3(0, -0.06 - rnd.nextDouble() * 0.06, 0).add(jitter(0.02)),
                        14 + rnd.nextInt(8), 0.06f, PRESSURE, PALE_VIOLET, 0.035f, 0.97f);
            }
        }

        // ---- falling chunks: a thud and a small dust puff where each one lands ----
        for (int k = 0; k < DRAGGED; k++) {
            // The small tolerance absorbs floating-point error in the clamp. dragDown makes the
            // thud and puff fire once per chunk.
            if (!dragDown[k] && age >= dragStart[k] && dragY(k, t) <= floorCenter.y + 1e-4) {
                dragDown[k] = true;
                dragLand[k] = 1f;
                Vec3 at = new Vec3(dragFrom[k].x, floorCenter.y, dragFrom[k].z);
                sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.18f, 0.55f + rnd.nextFloat() * 0.15f);
                for (int p = 0; p < 2; p++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    puff(at.add(out.scale(dragSize[k])).add(0, 0.04, 0), out.scale(0.02), 18 + rnd.nextInt(8),
                            0.18f, 0.02f, DUST, 0.2f);
                }
            }
        }

        // ---- the plates shedding grit while they bear down ----
        if (age >= FORM_END && age < DRAG_END && age % 3 == 0) {
            // One random plate is picked every third tick. Plates under 20 percent formed are
            // skipped, so grit never drops from a plate that is not yet visible.
            int i = rnd.nextInt(LAYERS);
            if (formed(i, t) > 0.2f) {
                puff(plateRim(i, t), new Vec3(0, -0.035, 0).add(jitter(0.01)),
                        26 + rnd.nextInt(12), 0.30f, 0.02f, DUST, 0.2f);
            }
        }

        // ---- drag: columns drive down; dust bursts where each one lands ----
        if (age == DRAG_START) {
            dragFlash = 1f;
            sound(floorCenter, SoundEvents.MACE_SMASH_GROUND, 0.85f, 0.6f);
            sound(floorCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.5f);
        }
        if (age >= DRAG_START && age < DRAG_END) {
            for (int c = 0; c < COLUMNS; c++) {
                float p = column(c, t);
                if (p <= 0f) {
                    continue;
                }
                // Comparing against the previous tick catches the single tick on which the column
                // finishes, so landing effects fire exactly once per column.
                if (p >= 1f && column(c, t - 1) < 1f) { // the tick the column reaches the floor
                    dragFlash = 1f;
                    sound(columnAt[c], SoundEvents.STONE_FALL, 0.5f, 0.5f);
                    sound(columnAt[c], SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.3f, 0.55f);
                    traumaNear(0.06f, 24);
                    for (int k = 0; k < 6; k++) {
                        double oa = rnd.nextDouble() * Math.PI * 2.0;
                        Vec3 out = new Vec3(Math.cos(oa), 0, Math.sin(oa));
                        puff(columnAt[c].add(out.scale(columnR[c] * 0.6)).add(0, 0.05, 0),
                                out.scale(0.03 + rnd.nextDouble() * 0.02), 20 + rnd.nextInt(10),
                                0.24f, 0.03f, DUST, 0.26f);
                    }
                }
            }
        }

        // ---- hold: grit sliding off the stack, the ground still trembling ----
        if (age == HOLD_START) {
            sound(floorCenter, SoundEvents.GRAVEL_HIT, 0.45f, 0.5f);
            sound(floorCenter, SoundEvents.STONE_FALL, 0.4f, 0.6f);
        }
        if (age >= HOLD_START && age < HOLD_END) {
            braceSelf(0.4f);
            if (age % 4 == 0) {
                traumaNear(0.05f, 26);
            }
            if (age % 2 == 0) {
                puff(plateRim(rnd.nextInt(LAYERS), t), new Vec3(0, -0.025, 0),
                        26 + rnd.nextInt(10), 0.26f, 0.015f, DUST, 0.18f);
            }
        }

        // Flashes decay by a fixed factor each tick. Since 0.82^15 ≈ 0.05, a plate's landing ring
        // fades below the draw threshold after about 15 ticks.
        for (int i = 0; i < LAYERS; i++) landFlashAt[i] *= 0.82f;
        for (int k = 0; k < DRAGGED; k++) dragLand[k] *= 0.80f;
        // dragFlash is refreshed by every column landing. The head disc brightens with it and then
        // settles back.
        dragFlash *= 0.88f;
    }

    // ------------------------------------------------------------------
    //  Full-bright layer: plate rims, falling chunks, columns
    // ------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Line widths scale with fieldR, so the rims keep their proportion on larger fields.
        float rimThick = (float) (fieldR * 0.055);
        float lineIn = (float) (fieldR * 0.022);
        float lineOut = (float) (fieldR * 0.035);

        // ---- plates: bright rim + radial spoke lines ----
        for (int i = 0; i < LAYERS; i++) {
            float in = formed(i, t);
            if (in <= 0.01f) {
                continue;
            }
            double y = stackY(i, t);
            double r = layerRadius(i);
            // The rim grows brighter as the plate sinks, from 0.22 × formed × fade up to 0.52 ×
            // formed × fade.
            float weight = pressed(i, t);   // pale light flares as the plate bears down
            float a = in * fade * (0.22f + 0.30f * weight);
            FxGeometry.ring(buffer, cam, floorCenter.x, y + LAYER_SKIRT, floorCenter.z, (float) r,
                    rimThick, PRESSURE, a, LAYER_SIDES);
            for (int s = 0; s < SPOKES; s++) {
                // Each plate's spokes are offset by 0.21 rad per index and turn slowly over time,
                // so the layers do not line up.
                double ang = s * (Math.PI * 2 / SPOKES) + i * 0.21 + t * 0.004;
                Vec3 inner = MoveFxDraw.onFlatRing(new Vec3(floorCenter.x, y + LAYER_SKIRT * 0.5f, floorCenter.z), (float) (r * 0.55), ang);
                Vec3 outer = MoveFxDraw.onFlatRing(new Vec3(floorCenter.x, y + LAYER_SKIRT * 0.5f, floorCenter.z), (float) (r * 1.02), ang);
                FxGeometry.cylinder(buffer, cam, inner, outer, lineIn, lineOut, 5,
                        PALE_VIOLET, PRESSURE, a * 0.6f, a);
            }
            if (landed[i] && landFlashAt[i] > 0.05f) {
                FxGeometry.ring(buffer, cam, floorCenter.x, y + LAYER_SKIRT, floorCenter.z, (float) (r * 1.02),
                        rimThick * 1.6f, PRESSURE, 0.3f * landFlashAt[i] * fade, LAYER_SIDES);
            }
        }

        // ---- falling chunks: a streak while in the air, a fading ring where each landed ----
        for (int k = 0; k < DRAGGED; k++) {
            // Chunks are drawn only from their start tick, matching the tick-side guard for dragY.
            if (t < dragStart[k]) {
                continue; // not falling yet
            }
            if (!dragDown[k]) {
                Vec3 at = new Vec3(dragFrom[k].x, dragY(k, t), dragFrom[k].z);
                FxGeometry.segment(buffer, cam, camLeft, camUp, at.add(0, 0.85, 0), at,
                        dragSize[k] * 0.55f, PRESSURE, 0.42f * fade);
            }
            if (dragLand[k] > 0.05f) { // the impact: a widening pale ring on the floor
                // The ring widens from 0.25 to 0.60 as dragLand decays from 1 toward 0.
                FxGeometry.ring(buffer, cam, dragFrom[k].x, floorCenter.y + 0.04, dragFrom[k].z,
                        0.25f + 0.35f * (1f - dragLand[k]), 0.07f, PRESSURE, 0.45f * dragLand[k] * fade, 16);
            }
        }

        // ---- columns: a shaft driving down from the stack, a spreading ring at its base ----
        for (int c = 0; c < COLUMNS; c++) {
            float p = column(c, t);
            if (p <= 0f) {
                continue;
            }
            // Columns hang from the bottom plate's rest height, the underside of the finished
            // stack.
            double top = restY(0);
            double reach = top - floorCenter.y;
            // The head travels from the top (p = 0) to 0.04 above the floor (p = 1). The offset
            // keeps it just above the ground.
            Vec3 headAt = new Vec3(columnAt[c].x, floorCenter.y + reach * (1f - p) + 0.04, columnAt[c].z);
            Vec3 topAt = new Vec3(columnAt[c].x, top, columnAt[c].z);
            FxGeometry.cylinder(buffer, cam, topAt, headAt, columnR[c] * 0.55f, columnR[c], 8,
                    PALE_VIOLET, PRESSURE, 0.10f * fade, 0.28f * (1f - p * 0.4f) * fade);
            // The base ring grows to 2.6 times the column radius as the column lands, while its
            // alpha eases off.
            float hoop = columnR[c] * (1f + 1.6f * p);
            FxGeometry.ring(buffer, cam, columnAt[c].x, floorCenter.y + 0.05, columnAt[c].z, hoop,
                    0.13f, PRESSURE, 0.42f * p * (1f - p * 0.45f) * fade, 18);
        }

        // ---- over the caster: a weight bearing on the head ----
        if (age >= DRAG_START) {
            // The weight over the head fades in over 5 ticks and then holds at full strength.
            float held = clamp01((t - DRAG_START) / 5f);
            Vec3 crown = head();
            // It is placed at least 0.6 above the crown, or 0.45 caster heights if that is higher.
            Vec3 above = crown.add(0, Math.max(0.6, height() * 0.45), 0);
            FxGeometry.cylinder(buffer, cam, above, crown, (float) (size() * 0.2), (float) (size() * 0.42), 8, PALE_VIOLET, PRESSURE,
                    0.08f * held * fade, 0.26f * held * fade);
            FxGeometry.disc(buffer, cam, crown.add(0, 0.05, 0), new Vec3(0, 1, 0), (float) (size() * 0.38), 14, PRESSURE, PALE_VIOLET,
                    (0.20f + 0.18f * dragFlash) * held * fade, 0);
            // a pulsing pale ring at the feet
            Vec3 f = feet();
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, (float) (size() * 0.55), 0.09f,
                    PRESSURE, (0.20f + 0.10f * (float) Math.sin(t * 0.22)) * held * fade, 18);
        }
    }

    // ------------------------------------------------------------------
    //  Dark layer: mass that stretches spacetime
    // ------------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Plates: thin dark slabs with a heavier inner ring on top.
        for (int i = 0; i < LAYERS; i++) {
            float in = formed(i, t);
            if (in <= 0.01f) {
                continue;
            }
            double y = stackY(i, t);
            double r = layerRadius(i);
            float weight = pressed(i, t);
            float a = in * fade * (0.30f + 0.34f * weight);
            Vec3 lo = new Vec3(floorCenter.x, y, floorCenter.z);
            Vec3 hi = new Vec3(floorCenter.x, y + LAYER_SKIRT, floorCenter.z);
            FxGeometry.cylinder(fog, cam, lo, hi, (float) r, (float) r, 32, DEEP, HEAVY, a, a * 0.8f);
            FxGeometry.ring(fog, cam, floorCenter.x, y + LAYER_SKIRT, floorCenter.z, (float) (r * 0.73),
                    (float) (r * 0.52), HEAVY, a * 0.75f, 32);
        }

        // Falling chunks: dark shards while in the air.
        for (int k = 0; k < DRAGGED; k++) {
            // A shard is hidden before its start tick and once it has landed. After landing, only
            // the bright ring remains.
            if (t < dragStart[k] || dragDown[k]) {
                continue;
            }
            Vec3 at = new Vec3(dragFrom[k].x, dragY(k, t), dragFrom[k].z);
            FxGeometry.shard(fog, cam, at.add(0, dragSize[k] * 2.2, 0), at, dragSize[k], HEAVY, DEEP, 0.72f * fade);
        }

        // Columns: dark shafts inside the bright ones.
        for (int c = 0; c < COLUMNS; c++) {
            float p = column(c, t);
            if (p <= 0f) {
                continue;
            }
            double top = restY(0);
            double reach = top - floorCenter.y;
            Vec3 headAt = new Vec3(columnAt[c].x, floorCenter.y + reach * (1f - p) + 0.04, columnAt[c].z);
            Vec3 topAt = new Vec3(columnAt[c].x, top, columnAt[c].z);
            // The dark shaft is slightly narrower than the bright one so it reads as sitting
            // inside it.
            FxGeometry.cylinder(fog, cam, topAt, headAt, columnR[c] * 0.45f, columnR[c] * 0.85f, 7,
                    DEEP, HEAVY, 0.38f * fade, 0.5f * fade);
        }
    }
}
