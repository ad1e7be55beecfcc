package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * THOUSAND ARROWS — a bombardment aimed at the target's body.
 * 24 arrows form in a GRID (6 ranks x 4 files) high above the field, every shaft
 * aimed the same way so the lattice reads as one volley. The rain runs in four
 * WAVES driven by the ranks, the four central arrows land on the target's body and
 * PIN it, four heavy arrows follow onto points ringing the body, and once they have
 * struck, CHAINS of light wrench taut from nearby shafts to the target's center.
 *
 * The final dissolve is staggered per arrow. The volley is drawn into both camera
 * layers. Sized to the target via {@code scale}/{@code targetBox}.
 */
final class ThousandArrowsFx extends AbstractMoveFx {

    // Greens plus one cool flash — every colour used below comes from here.
    private static final int EMERALD = -13639558;
    private static final int DEEP_GREEN = -15959486;
    private static final int PALE_GREEN = -5701682;
    private static final int WHITE = -851978;
    private static final int CORE_BLACK = -16248822;
    private static final int SHADE = -15718374;

    private static final int DUST = -11910088;

    /** Tunings authored at {@link #NOMINAL} and scaled proportionally to the resolved duration. */
    private static final int NOMINAL = 60;
    private static final int ARRAY_TICKS = 14;
    private static final int GRID_RANKS = 6;
    private static final int GRID_FILES = 4;
    private static final int ARROWS = GRID_RANKS * GRID_FILES;
    private static final int PER_TICK = 2;
    private static final int FORM_TICKS = 4;
    private static final int GUYS = 4;
    private static final int GUY_POINTS = 4;
    private static final int RAIN_START = 15;
    private static final int WAVE_STEP = 5;
    private static final int WAVES = 4;
    private static final int FALL_TICKS = 5;
    private static final int FLASH_TICKS = 12;
    private static final int HEAVY_TICK = 34;
    private static final int HEAVY_ARROWS = 4;
    private static final int HEAVY_FALL = 4;
    private static final int GROUND_TICK = 38;
    private static final int CHAINS = 6;
    private static final int CHAIN_LINKS = 6;
    /** Sides around each chain link. */
    private static final int CHAIN_SIDES = 6;
    private static final int CHAIN_TAUT = 5;
    private static final int CHAIN_END = 52;
    private static final int DISSOLVE_START = 46;
    private static final int DISSOLVE_TICKS = 8;
    private static final float DISSOLVE_STAGGER = 0.2f;
    private static final int FLETCHES = 3;
    private static final int SEAL_SIDES = 6;

    /** One arrow in the volley. {@code rank}/{@code file} index the grid. */
    private static final class Arrow {
        Vec3 sky;       // where it forms, high over the grid plan point
        Vec3 land;      // where it strikes — grid point, or the target's body for the pinning arrows
        Vec3 lean = new Vec3(0, 1, 0);
        int born;       // tick its form begins
        int released;   // -1 while held in the sky, else the tick it fell
        int stuck;      // -1 until it strikes
        int rank, file; // grid coordinates
        boolean onBody; // lands on the target's body
        boolean heavy;  // one of the four heavy arrows
        float length;
        double pinR, pinA; // where on the body a pinning arrow lands — polar coordinates,
                           // so the landing point can follow the body while it falls
    }

    private final List<Arrow> arrows = new ArrayList<>();

    private final double fieldY;
    /** Grid frame: {@code axis} runs along the march (ranks), {@code lateral} across (files). */
    private final Vec3 axis;
    private final Vec3 lateral;
    private final float shaftLen;
    private final float girth;
    private final double skyHeight;
    private final double gridStep;
    /** Plan point of the grid's centre — ground projection of the target. */
    private final Vec3 gridCentre;

    private final int arrayTicks;
    private final int rainStart;
    private final int waveStep;
    private final int heavyAt;
    private final int groundAt;
    private final int dissolveAt;
    private final int chainEndAt;

    private List<Arrow> chainAnchors = List.of();
    private int formed;
    private int wavesSent;
    /** One camera shake per striking tick — 24 arrows don't need 24 recoils. */
    private int lastLandTrauma = -1;
    private float groundGlow;
    private boolean grounded;
    private boolean heavySent;

    ThousandArrowsFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        fieldY = targetBox.minY;
        Vec3 flat = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        axis = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
        lateral = new Vec3(-axis.z, 0, axis.x);
        float unit = (float) Math.max(1.2, targetBox.getYsize());
        shaftLen = unit * 2.2f;
        girth = shaftLen * 0.075f;
        // Scales with the target's height, never below 14 blocks.
        skyHeight = Math.max(14.0, unit * 9.0);
        gridStep = Math.max(2.0, targetBox.getSize() * 1.5);
        gridCentre = ground();
        arrayTicks = beat(ARRAY_TICKS);
        // Held arrows exist only from arrayTicks on, so the rain can never start before the
        // lattice has finished forming.
        rainStart = Math.max(arrayTicks + 1, beat(RAIN_START));
        waveStep = Math.max(2, beat(WAVE_STEP));
        // Guarantee the rain plays out before the heavy arrows fall, and keep the
        // later phases in order on short durations.
        heavyAt = Math.max(rainStart + waveStep * (WAVES - 1) + 1, beat(HEAVY_TICK));
        // The heavy arrows stick HEAVY_FALL ticks after release, so groundAt is never earlier than
        // their strike.
        groundAt = Math.max(heavyAt + HEAVY_FALL, beat(GROUND_TICK));
        // The dissolve waits until the chains have finished wrenching taut (CHAIN_TAUT ticks after
        // grounding).
        dissolveAt = Math.max(groundAt + CHAIN_TAUT + 1, beat(DISSOLVE_START));
        // The chains outlast the start of the dissolve by at least half a dissolve.
        chainEndAt = Math.max(dissolveAt + DISSOLVE_TICKS / 2, beat(CHAIN_END));
        layoutGrid();
    }

    private int beat(int nominal) {
        // Rescales a tick authored against a 60-tick run. For example, at duration 30, beat(14) =
        // 7. The result is floored at 1 so no phase lands on tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private void layoutGrid() {
        for (int r = 0; r < GRID_RANKS; r++) {
            for (int f = 0; f < GRID_FILES; f++) {
                Arrow a = new Arrow();
                a.rank = r;
                a.file = f;
                // Offsets are centred on the grid middle. For example, ranks 0..5 map to
                // -2.5..+2.5 steps.
                double along = (r - (GRID_RANKS - 1) / 2.0) * gridStep;
                double across = (f - (GRID_FILES - 1) / 2.0) * gridStep;
                Vec3 spot = gridCentre.add(axis.scale(along)).add(lateral.scale(across));
                a.land = new Vec3(spot.x, fieldY + 0.05, spot.z);
                // Slight stagger so the lattice never sits on one perfectly flat plane.
                a.sky = new Vec3(spot.x, fieldY + skyHeight + (r % 2) * 1.6 + f * 0.4, spot.z);
                a.born = -1;
                a.released = -1;
                a.stuck = -1;
                a.length = shaftLen;
                // The four central arrows are the ones that fall on the target.
                a.onBody = r >= 2 && r <= 3 && f >= 1 && f <= 2;
                // Every arrow draws these random values, but only the onBody ones ever use them.
                // Drawing for all keeps the rnd sequence the same for every cell.
                a.pinR = bodyW() * (0.7 + 0.25 * rnd.nextDouble());
                a.pinA = rnd.nextDouble() * Math.PI * 2;
                arrows.add(a);
            }
        }
    }

    private double gridHalfAlong() {
        // The extra half step pads the outline out to the cells' outer edges.
        return gridStep * (GRID_RANKS - 1) * 0.5 + gridStep * 0.5;
    }

    private double gridHalfAcross() {
        return gridStep * (GRID_FILES - 1) * 0.5 + gridStep * 0.5;
    }

    private Vec3 ceiling() {
        return gridCentre.add(0, skyHeight + 3.0, 0);
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    /** Accelerate under gravity: s = (t/T)^2, so travel speed ramps up. */
    private static float easeIn(float f) {
        return f * f;
    }

    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    /** How fully formed an arrow is at {@code t}, ramping linearly over {@link #FORM_TICKS}. */
    private float form(Arrow a, float t) {
        if (a.born < 0) {
            return 0f;
        }
        return clamp01((t - a.born) / (float) FORM_TICKS);
    }

    /**
     * Whole until the dissolve starts, then crumbling away. Each arrow's start is
     * staggered by its grid index, so the volley disperses gradually.
     */
    private float intact(Arrow a, float t) {
        if (a.stuck < 0) {
            return 1f;
        }
        // Grid index 0..23 gives a start of up to 4.6 ticks after dissolveAt. Heavy arrows reuse
        // rank 5, so they share indices 20..23.
        int index = a.rank * GRID_FILES + a.file;
        float start = dissolveAt + index * DISSOLVE_STAGGER;
        return 1f - clamp01((t - start) / (float) DISSOLVE_TICKS);
    }

    /** Where an arrow's tip is at {@code t}: held aloft, in flight, or spent on the ground. */
    private Vec3 positionOf(Arrow a, float t) {
        if (a.released < 0) {
            return a.sky;
        }
        if (a.stuck >= 0) {
            return a.land;
        }
        // The divisor is the fall time, so f reaches 1 exactly on the tick advanceArrows sticks
        // the arrow.
        float f = clamp01((t - a.released) / (float) (a.heavy ? HEAVY_FALL : FALL_TICKS));
        return a.sky.add(a.land.subtract(a.sky).scale(easeIn(f)));
    }

    @Override
    protected void onTick() {
        groundGlow *= 0.9f;

        // The forming phase returns early, so no rain, landing or chain logic runs until the array
        // is complete.
        if (age <= arrayTicks) {
            if (age == 1) {
                channelSelf(30f);
                sound(source, SoundEvents.SCULK_CATALYST_BLOOM, 0.9f, 0.45f);
                sound(ground().add(0, skyHeight * 0.5, 0), SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 0.45f);
                sound(source, SoundEvents.BEACON_ACTIVATE, 0.6f, 0.4f);
            }
            gatherSelf(0.6f);

            // Arrows crystallise above the field, at least two per tick, and all by the end of the
            // forming phase — a blueprint assembling.
            int due = Math.min(ARROWS, Math.max(PER_TICK * age, (ARROWS * age + arrayTicks - 1) / arrayTicks));
            while (formed < due) {
                Arrow a = arrows.get(formed++);
                a.born = age;
                for (int k = 0; k < 3; k++) {
                    mote(a.sky.add(jitter(0.5)), jitter(0.03).add(0, -0.02, 0),
                            10 + rnd.nextInt(6), 0.055f * scale, EMERALD, PALE_GREEN, 0f, 0.95f);
                }
            }

            // A rising resonance tracks the lattice filling in.
            if (age % 2 == 0) {
                float k = (float) age / arrayTicks;
                sound(ground().add(0, skyHeight * 0.6, 0), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.4f, 0.5f + k * 0.9f);
            }
            if (age == arrayTicks) {
                sound(ground().add(0, skyHeight * 0.6, 0), SoundEvents.BELL_RESONATE, 0.7f, 0.5f);
                traumaNear(0.10f, 34);
            }
            return;
        }

        // Rain in waves: ranks 0-1, then 2-3, then rank 4, then rank 5.
        if (wavesSent < WAVES && age >= rainStart && (age - rainStart) % waveStep == 0) {
            release(wavesSent);
            wavesSent++;
        }

        // Four heavy arrows fall on points ringing the target.
        if (age == heavyAt && !heavySent) {
            heavySent = true;
            sendHeavy();
        }

        if (age == groundAt && !grounded) {
            grounded = true;
            groundGlow = 1f;
            crushSelf();
            strikeTarget(1.5f, React.KNOCKDOWN);
            sound(ground(), SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.4f);
            sound(ground(), SoundEvents.ANVIL_LAND, 0.9f, 0.4f);
            sound(ground(), SoundEvents.CHAIN_PLACE, 1.0f, 0.45f);
            sound(ground(), SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.6f, 0.7f);
            traumaNear(0.8f, 42);
            // Marks this tick as already shaken, so an arrow landing this same tick adds no
            // smaller recoil on top.
            lastLandTrauma = age;
            // Every seam of the lattice detonates at once.
            for (int i = 0; i < 30; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(ground().add(0, 0.25 + rnd.nextDouble() * bodyW() * 0.8, 0),
                        out.scale(0.16 + rnd.nextDouble() * 0.26).add(0, 0.18 + rnd.nextDouble() * 0.2, 0),
                        18 + rnd.nextInt(12), 0.075f * scale, rnd.nextInt(3) == 0 ? WHITE : EMERALD,
                        DEEP_GREEN, 0.03f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(ground().add(jitter(1.0)).add(0, 0.15, 0), new Vec3(0, 0.07, 0).add(jitter(0.04)),
                        28 + rnd.nextInt(12), 0.45f, 0.055f, DUST, 0.32f);
            }
        }

        // This runs after the grounding burst, so the heavies that stick this tick are already
        // counted before the anchors are sampled below.
        advanceArrows();

        // Anchors come from arrows stuck at or before this tick. Arrows landing later are never
        // chained.
        if (age == groundAt) {
            // Sample the anchors once the arrows have struck, so the chains read settled.
            chainAnchors = anchors();
        }

        // Runs for CHAIN_TAUT + 1 ticks, from groundAt to groundAt + 5 inclusive.
        if (grounded && age <= groundAt + CHAIN_TAUT) {
            // The chains wrench taut: the leash bites, then the frame goes still.
            pressTarget(1.0f);
            if (age % 2 == 0) {
                sound(targetCenter, SoundEvents.CHAIN_HIT, 0.45f, 0.5f + rnd.nextFloat() * 0.3f);
            }
        }

        if (age == chainEndAt) {
            sound(targetCenter, SoundEvents.CHAIN_BREAK, 0.7f, 0.55f);
        }
        if (age == dissolveAt) {
            sound(ground(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7f, 1.3f);
        }

        // During the dissolve, every third tick a random stuck arrow chimes and sheds a mote.
        if (age > dissolveAt && age % 3 == 0) {
            // The pick may hit an arrow that never stuck. That tick then stays silent instead of
            // retrying.
            Arrow a = arrows.get(rnd.nextInt(arrows.size()));
            if (a.stuck >= 0) {
                sound(a.land, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.1f + rnd.nextFloat() * 0.5f);
                mote(a.land.add(a.lean.scale(a.length * 0.8)),
                        new Vec3(0, 0.05, 0).add(jitter(0.03)), 14, 0.05f * scale, PALE_GREEN, EMERALD, -0.002f, 0.96f);
            }
        }
    }

    /** Loosen one wave — two ranks each for the first two waves, one rank for the rest. */
    private void release(int wave) {
        // GRID_FILES / 2 = 2 sets the ranks per early wave. The waves map to ranks 0-1, 2-3, 4,
        // and 5: wave 2 gives 2+2 = 4 and wave 3 gives 5. This mapping depends on the 6x4 grid.
        int first = wave < GRID_FILES / 2 ? wave * (GRID_FILES / 2) : GRID_FILES / 2 + wave;
        int last = wave < GRID_FILES / 2 ? first + (GRID_FILES / 2 - 1) : first;
        boolean any = false;
        for (Arrow a : arrows) {
            // Only unreleased arrows are released, so calling this again for a wave does nothing.
            if (a.released < 0 && a.rank >= first && a.rank <= last) {
                a.released = age;
                any = true;
            }
        }
        // A wave that found nothing to release plays no sound or shake.
        if (!any) {
            return;
        }
        if (wave == 0) {
            thrustSelf(0f);
        }

        Vec3 high = ground().add(0, skyHeight * 0.7, 0);
        sound(high, SoundEvents.SHULKER_SHOOT, 0.85f, 0.55f + wave * 0.08f);
        sound(high, SoundEvents.BREEZE_SHOOT, 0.55f, 0.5f + wave * 0.06f);
        traumaNear(0.08f, 30);
    }

    /**
     * Four heavy arrows, already fully formed, released at once onto points
     * ringing the target's body.
     */
    private void sendHeavy() {
        for (int i = 0; i < HEAVY_ARROWS; i++) {
            double a0 = i * (Math.PI / 2) + 0.4;
            Vec3 out = new Vec3(Math.cos(a0), 0, Math.sin(a0));
            Arrow a = new Arrow();
            a.rank = GRID_RANKS - 1;
            // Reuses the grid's last rank so intact() staggers the heavies like the rear rank.
            a.file = i % GRID_FILES;
            Vec3 spot = ground().add(out.scale(bodyW() * 0.95));
            a.land = new Vec3(spot.x, fieldY + 0.05, spot.z);
            // Tilted so the shaft leans in toward the body.
            a.lean = new Vec3(0, 1, 0).subtract(out.scale(0.2)).normalize();
            // Starts high up along its own lean line.
            a.sky = a.land.add(a.lean.scale(skyHeight + 4.0));
            // Pre-dated by HEAVY_FALL ticks so it is fully formed when it looses.
            a.born = age - HEAVY_FALL;
            a.released = age;
            a.stuck = -1;
            a.onBody = true;
            a.heavy = true;
            a.length = shaftLen * 1.8f;
            arrows.add(a);
        }
        Vec3 high = ground().add(0, skyHeight * 0.8, 0);
        sound(high, SoundEvents.SHULKER_SHOOT, 1.0f, 0.4f);
        sound(high, SoundEvents.WITHER_SHOOT, 0.7f, 0.5f);
        sound(source, SoundEvents.SCULK_CATALYST_BLOOM, 0.7f, 0.4f);
    }

    private void advanceArrows() {
        boolean pinned = false;
        for (Arrow a : arrows) {
            if (a.released < 0 || a.stuck >= 0) {
                continue;
            }
            // Heavy arrows keep the ring point fixed at release. Only the grid pinning arrows
            // track the body.
            if (a.onBody && !a.heavy) {
                // Re-project the landing point to the body's CURRENT position — the
                // target may have moved since release.
                Vec3 spot = ground().add(Math.cos(a.pinA) * a.pinR, 0, Math.sin(a.pinA) * a.pinR);
                a.land = new Vec3(spot.x, fieldY + 0.05, spot.z);
                // The sky point moves under the new landing point but keeps its height, so the
                // fall stays vertical.
                a.sky = new Vec3(a.land.x, a.sky.y, a.land.z);
            }
            if (age % 2 == 0) {
                mote(positionOf(a, age).add(jitter(0.15)), new Vec3(0, -0.06, 0), 8,
                        0.05f * scale, EMERALD, PALE_GREEN, 0f, 0.95f);
            }
            // The arrow sticks on an integer tick even when the rendered fall fraction is
            // fractional.
            if (age - a.released >= (a.heavy ? HEAVY_FALL : FALL_TICKS)) {
                a.stuck = age;
                land(a);
                if (a.onBody) {
                    pinned = true;
                }
            }
        }
        // This is applied once per tick no matter how many body arrows struck.
        if (pinned) {
            // Pressed but not yet leashed.
            pressTarget(0.7f);
        }
    }

    /** A strike: the thud, the mark, the puff. */
    private void land(Arrow a) {
        sound(a.land, SoundEvents.ROOTED_DIRT_BREAK, a.heavy ? 0.9f : 0.55f, a.heavy ? 0.45f : 0.7f + rnd.nextFloat() * 0.3f);
        sound(a.land, SoundEvents.AMETHYST_CLUSTER_PLACE, a.heavy ? 0.7f : 0.45f, a.heavy ? 0.8f : 1.2f + rnd.nextFloat() * 0.3f);
        if (a.heavy) {
            sound(a.land, SoundEvents.STONE_BREAK, 0.8f, 0.4f);
        }
        if (a.onBody) {
            strikeTarget(0.5f, React.RATTLE);
        }
        // One shake per striking tick, graded by the first landing of that tick:
        // heavy body hits rock hardest, the distant rain only murmurs.
        if (lastLandTrauma != age) {
            lastLandTrauma = age;
            // Only the first arrow landing on a tick sets the shake strength. A heavy body hit
            // that comes later in the list on the same tick is muted to the earlier grade.
            traumaNear(a.onBody ? (a.heavy ? 0.22f : 0.12f) : 0.06f, a.onBody ? 28 : 24);
        }
        for (int i = 0; i < (a.heavy ? 6 : 2); i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            mote(a.land.add(out.scale(0.25)).add(0, 0.12, 0),
                    out.scale(0.12 + rnd.nextDouble() * 0.16).add(0, 0.16 + rnd.nextDouble() * 0.14, 0),
                    10 + rnd.nextInt(6), 0.06f * scale, rnd.nextBoolean() ? WHITE : EMERALD, DEEP_GREEN, 0.025f, 0.95f);
        }
        for (int i = 0; i < (a.heavy ? 3 : 1); i++) {
            puff(a.land.add(jitter(0.3)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    22 + rnd.nextInt(10), a.heavy ? 0.42f : 0.28f, 0.04f, DUST, a.heavy ? 0.30f : 0.20f);
        }
    }

    /** Stuck, non-heavy arrows near the body, capped at {@link #CHAINS} — the chain anchors. */
    private List<Arrow> anchors() {
        List<Arrow> out = new ArrayList<>();
        for (Arrow a : arrows) {
            if (a.stuck < 0 || a.heavy) {
                continue;
            }
            // The radius is 3.2 body widths, compared squared to avoid a square root.
            if (a.land.distanceToSqr(ground()) < Math.pow(bodyW() * 3.2, 2)) {
                out.add(a);
            }
            // Arrows are taken in list (grid) order, so the first qualifying ranks win the six
            // slots.
            if (out.size() >= CHAINS) {
                break;
            }
        }
        return out;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawArray(buffer, cam, camLeft, camUp, t);
        drawArrows(buffer, cam, camLeft, camUp, t, false);
        drawLandings(buffer, cam, camLeft, camUp, t);
        drawChains(buffer, cam, t);
        drawGrounding(buffer, cam, camLeft, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing dark is drawn once the effect is dying.
        if (dying) {
            return;
        }
        // Dark ghosts of the volley.
        drawArrows(fog, cam, camLeft, camUp, t, true);
    }

    private void drawArray(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The array ramps in across the forming phase, then fades over 10 ticks after it.
        float live = t <= arrayTicks
                ? clamp01(t / (float) arrayTicks)
                : Math.max(0f, 1f - (t - arrayTicks) / 10f);
        if (live <= 0.02f || dying) {
            return;
        }
        float radius = (float) Math.max(gridHalfAlong(), gridHalfAcross());
        Vec3 ceil = ceiling();
        float pulse = 1f + 0.18f * (float) Math.sin(t * 0.55);
        // The targeting array turning slowly over the field.
        FxGeometry.glyph(buffer, cam, ceil.x, ceil.y, ceil.z, radius * pulse, 6, 0.7f * pulse,
                t * 0.04, EMERALD, 0.55f * live * fade, true);
        FxGeometry.glyph(buffer, cam, ceil.x, ceil.y + 0.15, ceil.z, radius * 0.82f * pulse, 8, 0.35f,
                -t * 0.06, PALE_GREEN, 0.40f * live * fade, false);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, ceil, radius * 1.05f * pulse, 0.22f,
                WHITE, 0.35f * live * fade, 36);
        // Swaying rails from the grid's corners up to the ceiling — the grid's altitude made legible.
        Vec3[] pts = new Vec3[GUY_POINTS];
        for (int i = 0; i < GUYS; i++) {
            // The two low bits of i pick the four corner sign pairs.
            double sa = (i & 1) == 0 ? -1 : 1;
            double sf = (i & 2) == 0 ? -1 : 1;
            Vec3 corner = gridCentre.add(axis.scale(gridHalfAlong() * sa)).add(lateral.scale(gridHalfAcross() * sf));
            for (int p = 0; p < GUY_POINTS; p++) {
                double u = p / 3.0;
                // The rails run from the ceiling height (sky + 3) down to 8% of it. They never
                // reach the ground.
                double y = fieldY + (skyHeight + 3.0) * (1.0 - u * 0.92);
                double sway = Math.sin(t * 0.09 + i + u * 2.2) * 0.35;
                pts[p] = new Vec3(corner.x + lateral.x * sway, y, corner.z + lateral.z * sway);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.16f, 0.04f, EMERALD, DEEP_GREEN, 0.5f * live * fade, 0f);
        }
    }

    private void drawArrows(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, boolean core) {
        for (Arrow a : arrows) {
            float f = form(a, t);
            if (f <= 0.02f) {
                continue;
            }
            float left = intact(a, t);
            if (left <= 0.02f) {
                continue; // spent and gone
            }
            Vec3 tip = positionOf(a, t);
            // The length grows from the tip back to the tail, so the point is in place first and
            // the shaft crumbles toward it.
            float len = a.length * f * left; // crystallising — and crumbling
            Vec3 tail = tip.add(a.lean.scale(len));
            float g = girth * (a.heavy ? 1.9f : 1.0f) * scale;
            if (core) {
                FxGeometry.shard(buffer, cam, tail, tip, g * 0.38f, CORE_BLACK, SHADE, 0.92f * fade);
                continue;
            }
            // Outer deep-green-to-white shard, an emerald inner shard, then the fletching.
            FxGeometry.shard(buffer, cam, tail, tip, g * 1.15f, DEEP_GREEN, WHITE, 0.85f * f * left * fade);
            FxGeometry.shard(buffer, cam, tail.subtract(a.lean.scale(len * 0.15)), tip,
                    g * 0.72f, EMERALD, PALE_GREEN, 0.95f * f * left * fade);
            drawFletching(buffer, cam, a, tail, g, 0.8f * f * left * fade);
        }
    }

    /** Three fletch vanes set around the nock, slightly spiralled so the shafts read as ARROWS. */
    private void drawFletching(VertexConsumer buffer, Vec3 cam, Arrow a, Vec3 tail, float g, float alpha) {
        for (int i = 0; i < FLETCHES; i++) {
            // The file offset turns the vanes a little differently per file.
            double ang = i * (2 * Math.PI / FLETCHES) + a.file * 0.4;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 base = tail.add(out.scale(g * 0.9)).subtract(a.lean.scale(g * 3.0));
            Vec3 point = tail.add(out.scale(g * 4.0)).add(a.lean.scale(g * 2.0));
            FxGeometry.shard(buffer, cam, base, point, g * 0.5f, DEEP_GREEN, EMERALD, alpha);
        }
    }

    /** Fading impact marks where arrows struck. */
    private void drawLandings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Arrow a : arrows) {
            if (a.stuck < 0) {
                continue;
            }
            float k = 1f - clamp01((t - a.stuck) / (float) FLASH_TICKS);
            if (k <= 0.02f) {
                continue;
            }
            // The mark grows from 0.4 to 2.2 times its base size as k falls from 1 to 0.
            float r = (a.heavy ? 1.6f : 0.9f) * (0.4f + 1.8f * (1f - k));
            FxGeometry.ring(buffer, cam, a.land.x, fieldY + 0.05, a.land.z, r, 0.28f,
                    EMERALD, 0.5f * k * fade, 16);
            FxGeometry.disc(buffer, cam, a.land.add(0, 0.06, 0), new Vec3(0, 1, 0),
                    r * 0.7f, 12, WHITE, DEEP_GREEN, 0.35f * k * k * fade, 0f);
        }
    }

    private void drawChains(VertexConsumer buffer, Vec3 cam, float t) {
        if (!grounded || t > chainEndAt || dying) {
            return;
        }
        // Full strength until the last ticks before the chains break, then fade out.
        float life = 1f - clamp01((t - (chainEndAt - DISSOLVE_TICKS)) / (float) DISSOLVE_TICKS);
        if (life <= 0.02f) {
            return;
        }
        // taut rises 0 to 1 over CHAIN_TAUT ticks after grounding. The sag shrinks from 1.4 to 0.
        float taut = clamp01((t - groundAt) / (float) CHAIN_TAUT);
        Vec3 hook = targetCenter;
        for (int c = 0; c < chainAnchors.size(); c++) {
            Arrow a = chainAnchors.get(c);
            Vec3 from = a.land.add(a.lean.scale(a.length * 0.6)); // partway up the shaft
            double sag = (1.0 - taut) * 1.4; // chains hang slack, then wrench taut
            Vec3 prev = from;
            for (int i = 1; i <= CHAIN_LINKS; i++) {
                double u = i / (double) CHAIN_LINKS;
                Vec3 straight = from.add(hook.subtract(from).scale(u));
                // sin(u*pi) is 0 at both ends, so the sag only dips the middle and the endpoints
                // stay pinned.
                Vec3 at = straight.subtract(new Vec3(0, sag * Math.sin(u * Math.PI), 0));
                // Keeps links above the ground when the sag would push them below it.
                at = new Vec3(at.x, Math.max(fieldY + 0.3, at.y), at.z);
                Vec3 run = at.subtract(prev);
                // Skips zero-length runs, where normalize would have no direction.
                if (run.lengthSqr() > 1.0E-6) {
                    Vec3 unit = run.normalize();
                    // Each link is a short cylinder ring so the run turns like metal.
                    float rad = (float) (0.16 + 0.04 * Math.sin(t * 0.5 + i + c));
                    FxGeometry.cylinder(buffer, cam, at.subtract(unit.scale(0.10)), at.add(unit.scale(0.10)),
                            rad, rad, CHAIN_SIDES, EMERALD, PALE_GREEN, 0.75f * life * fade, 0.45f * life * fade);
                    // A thin bright line threaded between the links.
                    FxGeometry.cylinder(buffer, cam, prev, at, 0.035f, 0.035f, 4,
                            PALE_GREEN, WHITE, 0.6f * life * fade, 0.6f * life * fade);
                }
                prev = at;
            }
        }
    }

    private void drawGrounding(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // groundGlow decays by 10% a tick from 1, so this stays visible for about 33 ticks after
        // grounding.
        if (groundGlow <= 0.03f) {
            return;
        }
        Vec3 at = ground();
        // The ground bursts with shard-light, then settles into the sigil.
        FxGeometry.disc(buffer, cam, at.add(0, 0.07, 0), new Vec3(0, 1, 0),
                (float) (bodyW() * (0.8 + 1.6 * (1f - groundGlow))), 18, WHITE, EMERALD,
                0.45f * groundGlow * fade, 0.04f * groundGlow * fade);
        FxGeometry.ring(buffer, cam, at.x, fieldY + 0.08, at.z, (float) (bodyW() * 0.7 + (1f - groundGlow) * 7.0),
                0.55f, EMERALD, 0.55f * groundGlow * fade, 34);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                (float) (bodyW() * 0.6 + (1f - groundGlow) * 4.0), 0.18f * scale, PALE_GREEN, 0.5f * groundGlow * fade, 28);
        // A ward plate under the body that widens and flattens as the glow fades.
        float set = 1f - groundGlow;
        float plate = (float) (bodyW() * (1.0 + set * 1.9));
        Vec3 low = new Vec3(at.x, fieldY + 0.04, at.z);
        Vec3 high = new Vec3(at.x, fieldY + 0.04 + 0.55 * (1f - set * 0.75f), at.z);
        // Six-sided ward plate.
        FxGeometry.cylinder(buffer, cam, low, high, plate, plate * 0.86f, SEAL_SIDES, DEEP_GREEN, EMERALD,
                0.65f * groundGlow * fade, 0.45f * groundGlow * fade);
        FxGeometry.disc(buffer, cam, high, new Vec3(0, 1, 0), plate * 0.86f, SEAL_SIDES, WHITE, EMERALD,
                0.55f * groundGlow * fade, 0.10f * groundGlow * fade);
        // A small spinning star at the body's center.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                0.28f, 0.09f, 6, EMERALD, WHITE, 0.28f * groundGlow * fade, t * 0.20f);
    }
}
