/*
 * Plays a timed spell effect in three phases, driven by onTick once per tick and drawn by
 * renderCore (glow, strands, glint) and renderDark (steel plates and shell). The constructor
 * rescales fixed nominal tick marks to the real duration. During the gather phase strands converge
 * on the core. During the seal phase eight plates fold in one after another, counted in landed.
 * After that the shell slides to a point above the target and climbs away, and a glint appears
 * once the climb reaches GLINT_HEIGHT. onTick writes the shared state (strands, gather, coreFlash,
 * landed, launched, spin, glint), and both render methods read it with a fractional time t.
 */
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
 * Doom Desire: light strands gather into a core at the caster, eight steel
 * plates fold in and seal it into a shell, and the shell is thrown over the
 * target, where it climbs out of sight and leaves a glint behind.
 */
final class DoomDesireFx extends AbstractMoveFx {

    /**
     * Packed colors whose top byte is 0xFF, so each one is fully opaque.
     */
    private static final int GOLD = 0xFFFFD25A;
    private static final int PALE_GOLD = 0xFFFFF0B8;
    private static final int WHITE = 0xFFFFFDF0;
    private static final int STEEL = 0xFF97A3B2;
    private static final int STEEL_DARK = 0xFF46505C;
    private static final int SEAM = 0xFF0A0C11;

    /**
     * The *_N marks are tick positions on a 52-tick reference timeline, and beat() rescales them
     * to the real duration.
     */
    private static final int NOMINAL_TICKS = 52;
    private static final int GATHER_END_N = 18;
    private static final int SEAL_END_N = 34;
    /**
     * SET_N equals SEAL_END_N, so setStart normally falls right on sealEnd and the throw starts on
     * the first tick after sealing.
     */
    private static final int SET_N = 34;
    /**
     * Up to MAX_THREADS strands live at once, each drawn through THREAD_POINTS samples, and each
     * starts THREAD_NEAR to THREAD_FAR blocks from the core.
     */
    private static final int MAX_THREADS = 10;
    private static final int THREAD_POINTS = 6;
    private static final double THREAD_NEAR = 13.0;
    private static final double THREAD_FAR = 22.0;

    // Eight plates (4 columns x 2 bands).
    private static final int PLATES = 8;
    private static final int PLATE_ROWS = 3; // latitude subdivisions per plate
    private static final int PLATE_COLS = 3; // longitude subdivisions per plate
    /**
     * Each plate's fold runs from 0 to 1 over this many ticks, starting plateGap ticks after the
     * previous plate.
     */
    private static final float PLATE_FOLD_TICKS = 4.0f;
    // Seating order of the plates, alternating between the two bands.
    private static final int[][] PLATE_ORDER = {
            {0, 0}, {1, 2}, {0, 1}, {1, 3}, {0, 2}, {1, 0}, {0, 3}, {1, 1}
    }; // {row, col}: row 0 = lower band, 1 = upper
    /**
     * Segments per meridian seam. The equator seam uses a fixed 20, and each caustic arc uses
     * CAUSTIC_STEPS.
     */
    private static final int SEAM_STEPS = 10;
    private static final int CAUSTICS = 4;
    private static final int CAUSTIC_STEPS = 8;

    // Height of the core above the source.
    private static final double CORE_LIFT = 1.05;
    /**
     * Radius of the sealed shell. Folding plates start at up to 2.4 times this radius.
     */
    private static final float SHELL_RADIUS = 0.46f;
    /**
     * Height of the hang point above the top of the target's bounding box.
     */
    private static final double HANG_CLEARANCE = 1.6;
    // Shares of the ticks after the set: a smoothstep slide to the hang point,
    // then a quadratic climb past it.
    private static final float TRAVEL_SHARE = 0.28f;
    /**
     * climbAccel is chosen so that the climb reaches GLINT_HEIGHT after this share of the ticks
     * left over once travel ends.
     */
    private static final float CLIMB_SHARE = 0.45f;
    // Glint: a flash over the hang point once the climb reaches GLINT_HEIGHT,
    // where the shell has faded out.
    private static final double GLINT_HEIGHT = 7.0;
    /**
     * Arm length and center-sphere radius of the glint at full strength; both scale with glint.
     */
    private static final float GLINT_ARM = 0.55f;
    private static final float GLINT_CORE = 0.16f;
    /**
     * Float value of pi/2, used as the pole latitudes and as the quarter-turn longitude step.
     */
    private static final float HALF_PI = 1.5707964f;

    /**
     * One light thread: from is its start point, side is the unit direction it bows toward, bow is
     * the peak sideways offset, progress (0..1) is where the bead sits, and speed is the progress
     * added per tick.
     */
    private static final class Strand {
        Vec3 from;
        Vec3 side;
        double bow;
        float progress;
        float speed;
    }

    /**
     * Filled only during the gather phase and cleared on the first seal tick. renderCore draws
     * strands only while this list is non-empty.
     */
    private final List<Strand> strands = new ArrayList<>();

    /**
     * Tick marks derived once in the constructor from the duration.
     */
    private final int gatherEnd;
    private final int sealEnd;
    private final int setStart;
    private final int plateGap;
    private final int travelTicks;
    private final double climbAccel;

    /**
     * Start point of the throw. It is set again to core() at launch, so shellAt interpolates from
     * the core's position at that moment.
     */
    private Vec3 launchFrom = Vec3.ZERO;
    /**
     * gather rises 0 to 1 across the gather phase and then decays by 0.9 per seal tick. coreFlash
     * is set to 1 on each strand arrival and then decays.
     */
    private float gather;
    private float coreFlash;
    /**
     * spin grows by 0.24 per tick after launch and slowly turns the meridian seams.
     */
    private float spin;
    /**
     * landed counts plates whose seat sound has played. It can lag the number of fully folded
     * plates within a tick, and the loop in onTick closes the gap.
     */
    private int landed;
    private int arrivals;
    private float glint;
    /**
     * One-shot flags: each one guards an effect that should fire once.
     */
    private boolean launched;
    private boolean climbing;
    private boolean glinted;

    /**
     * Example with duration 52: gatherEnd 18, plateGap round(12/8 = 1.5) = 2, sealEnd
     * max(18+16+4+1, 34) = 39, setStart 39, travelTicks max(4, round(3.64)) = 4, climbTicks 4.05,
     * so climbAccel = 7/16.40, about 0.427.
     */
    DoomDesireFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.gatherEnd = beat(GATHER_END_N);
        // plateGap is at least 2 ticks, so the seat sounds stay apart even for short durations.
        this.plateGap = Math.max(2, Math.round((beat(SET_N) - gatherEnd - PLATE_FOLD_TICKS) / PLATES));
        // The floor makes sealEnd later than the moment the last plate finishes (gatherEnd +
        // 7*plateGap + 4), so every plate is seated before launch.
        this.sealEnd = Math.max(gatherEnd + PLATES * plateGap + Math.round(PLATE_FOLD_TICKS) + 1,
                beat(SEAL_END_N));
        this.setStart = Math.max(sealEnd, beat(SET_N));
        // If duration is not past setStart, the difference is zero or negative and the floor of 4
        // applies.
        this.travelTicks = Math.max(4, Math.round((this.duration - setStart) * TRAVEL_SHARE));
        float climbTicks = Math.max(2.0f, (this.duration - setStart - travelTicks) * CLIMB_SHARE);
        // With climbHeight = c*c*climbAccel, the height reaches GLINT_HEIGHT exactly climbTicks
        // ticks after travel ends.
        this.climbAccel = GLINT_HEIGHT / Math.pow(climbTicks, 2.0);
        this.launchFrom = source.add(0.0, CORE_LIFT, 0.0);
    }

    /**
     * Scales a nominal mark by duration/52 and rounds, with a minimum of 1. For example, duration
     * 26 gives beat(18) = 9.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private Vec3 core() {
        return source.add(0.0, CORE_LIFT, 0.0);
    }

    /**
     * Recomputed on every call from targetCenter and the top of targetBox.
     */
    private Vec3 hangAt() {
        return new Vec3(targetCenter.x, targetBox.maxY + HANG_CLEARANCE, targetCenter.z);
    }

    /**
     * Before launch the shell stays at the core. After launch it eases from launchFrom to hangAt()
     * with smoothstep over travelTicks (k = 0.25 gives 0.156, k = 0.5 gives 0.5), and the climb
     * height is added on top.
     */
    private Vec3 shellAt(float t) {
        if (t <= setStart || !launched) {
            return core();
        }
        float k = clamp01((t - setStart) / (float) travelTicks);
        float smooth = k * k * (3.0f - 2.0f * k);
        Vec3 at = launchFrom.lerp(hangAt(), smooth);
        return at.add(0.0, climbHeight(t), 0.0);
    }

    /**
     * Zero until travel ends, then quadratic. With climbAccel 0.427, two ticks into the climb the
     * height is about 1.71.
     */
    private double climbHeight(float t) {
        float c = Math.max(0.0f, t - setStart - travelTicks);
        return c * c * climbAccel;
    }

    /**
     * Plate i in seating order starts folding at gatherEnd + i*plateGap. For example, with
     * gatherEnd 18 and gap 2, plate 3 starts at 24 and is half folded at t = 26.
     */
    private float fold(int plate, float t) {
        return clamp01((t - (gatherEnd + plate * (float) plateGap)) / PLATE_FOLD_TICKS);
    }

    private static float clamp01(float f) {
        return f < 0.0f ? 0.0f : f > 1.0f ? 1.0f : f;
    }

    /**
     * lat is measured from the equator (-pi/2 is the bottom pole) and lon from +x toward +z around
     * the vertical axis.
     */
    private static Vec3 onSphere(Vec3 c, double r, double lat, double lon) {
        double h = Math.sin(lat) * r;
        double w = Math.cos(lat) * r;
        return c.add(Math.cos(lon) * w, h, Math.sin(lon) * w);
    }

    @Override
    protected void onTick() {
        // One-time opening on the first tick. channelSelf gets a span that runs 4 ticks past
        // sealing.
        if (age == 1) {
            channelSelf(sealEnd + 4.0f);
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.75f, 0.55f);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 0.7f);
            sound(source, SoundEvents.WARDEN_SONIC_CHARGE, 0.45f, 1.2f);
            sound(source, SoundEvents.BEACON_AMBIENT, 0.34f, 0.6f);
        }

        // Plate seats: one clunk each with a spark burst, pitch dropping as the
        // shell assembles; the last plate seals it.
        int seated = 0;
        // Seated plates are recounted from scratch each tick. If several finish between ticks, the
        // while loop plays each one's clunk in order. Pitch falls with count: plate 1 gets 1.36,
        // plate 8 gets max(0.55, 0.73) = 0.73.
        for (int i = 0; i < PLATES; i++) {
            if (fold(i, age) >= 1.0f) {
                seated++;
            }
        }
        while (landed < seated) {
            landed++;
            // The eighth plate plays heavy closing sounds and a shake instead of the spark burst.
            boolean last = landed == PLATES;
            sound(core(), SoundEvents.NETHERITE_BLOCK_PLACE, last ? 0.85f : 0.55f,
                    Math.max(0.55f, 1.45f - landed * 0.09f));
            sound(core(), SoundEvents.CHAIN_PLACE, 0.42f, 1.3f - landed * 0.05f);
            if (last) {
                sound(core(), SoundEvents.IRON_DOOR_CLOSE, 0.9f, 0.6f);
                sound(core(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.85f, 0.6f);
                sound(core(), SoundEvents.ANVIL_LAND, 0.7f, 0.55f);
                traumaNear(0.22f, 24.0);
            } else {
                for (int k = 0; k < 4; k++) {
                    Vec3 out = jitter(1.0);
                    // A near-zero jitter vector cannot be normalized, so it falls back to straight
                    // up.
                    out = out.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 1.0, 0.0) : out.normalize();
                    mote(core().add(out.scale(SHELL_RADIUS)), out.scale(0.09), 9, 0.045f,
                            GOLD, PALE_GOLD, 0.005f, 0.93f);
                }
            }
        }

        // Gather phase. It returns early, so the seal and launch code does not run.
        if (age <= gatherEnd) {
            gather = age / (float) gatherEnd;
            gatherSelf(0.35f + gather * 0.6f);
            coreFlash *= 0.72f;
            // Tops the list up to MAX_THREADS, which fills it on the first gather tick.
            while (strands.size() < MAX_THREADS) {
                strands.add(newStrand());
            }
            for (Strand s : strands) {
                s.progress += s.speed;
            }
            // An index loop is used because strands.set swaps in a fresh strand in place. At
            // speeds of 0.09 to 0.19, a strand arrives after about 6 to 12 ticks.
            for (int i = 0; i < strands.size(); i++) {
                Strand s = strands.get(i);
                if (s.progress < 1.0f) {
                    continue;
                }
                strands.set(i, newStrand());
                coreFlash = 1.0f;
                arrivals++;
                // Only every second arrival pings, which thins out the sound when strands arrive
                // close together.
                if ((arrivals % 2) == 0) {
                    sound(core(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.32f,
                            0.7f + rnd.nextFloat() * 0.5f);
                }
                for (int k = 0; k < 3; k++) {
                    Vec3 out = jitter(1.0);
                    out = out.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 1.0, 0.0) : out.normalize();
                    mote(core().add(out.scale(0.18)), out.scale(0.06), 8, 0.05f,
                            GOLD, WHITE, 0.0f, 0.92f);
                }
            }
            // Every sixth tick plays a chime whose pitch rises with gather.
            if (age % 6 == 0) {
                sound(core(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.4f, 0.8f + gather * 0.9f);
                sound(core(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 0.9f + gather * 0.9f);
            }
            return;
        }

        // Seal phase, from gatherEnd + 1 through sealEnd.
        if (age <= sealEnd) {
            // Clearing strands here is what stops renderCore drawing them.
            if (age == gatherEnd + 1) {
                strands.clear();
                sound(core(), SoundEvents.ANVIL_PLACE, 0.7f, 0.85f);
                sound(core(), SoundEvents.SMITHING_TABLE_USE, 0.6f, 0.7f);
            }
            // Grows from 0.55 toward 0.95 across the seal phase. The max(1, ...) keeps the divisor
            // nonzero.
            cupSelf(0.55f + 0.4f * clamp01((age - gatherEnd) / (float) Math.max(1, sealEnd - gatherEnd)));
            gather *= 0.9f;
            coreFlash *= 0.8f;
            return;
        }

        // Throw + climb: the shell leaves the core and ascends.
        if (!launched) {
            // Runs on the first tick after sealEnd. Capturing core() here fixes the throw's start
            // point.
            launched = true;
            launchFrom = core();
            thrustSelf(0.0f);
            sound(launchFrom, SoundEvents.BREEZE_SHOOT, 0.75f, 0.75f);
            sound(launchFrom, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.6f, 0.6f);
            sound(launchFrom, SoundEvents.COPPER_BULB_TURN_OFF, 0.55f, 0.7f);
            traumaNear(0.12f, 22.0);
        }
        spin += 0.24f;
        // The swoop plays once, when the climb first passes 0.2 blocks.
        if (!climbing && climbHeight(age) > 0.2) {
            climbing = true;
            sound(hangAt(), SoundEvents.PHANTOM_SWOOP, 0.6f, 0.7f);
            sound(hangAt(), SoundEvents.BREEZE_WHIRL, 0.5f, 0.85f);
        }
        double up = climbHeight(age);
        // Once climbing, a trail mote drifts down from the shell every other tick.
        if (up > 0.2 && age % 2 == 0) {
            Vec3 at = shellAt(age);
            mote(at.add(jitter(0.25)), new Vec3(0.0, -0.04, 0.0).add(jitter(0.01)), 14,
                    0.045f, GOLD, PALE_GOLD, 0.002f, 0.96f);
        }
        // This height is also where renderDark's shell alpha reaches zero, so the glint replaces
        // the vanished shell.
        if (up >= GLINT_HEIGHT) {
            if (!glinted) {
                glinted = true;
                sound(hangAt(), SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.55f, 1.55f);
                sound(hangAt(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.9f);
            }
            // Rises 0.34 per tick, reaching full strength on the third tick (0.34, 0.68, then
            // capped at 1).
            glint = Math.min(1.0f, glint + 0.34f);
            if (age % 6 == 0) {
                sound(hangAt(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, 1.95f);
            }
        }
    }

    /**
     * Random azimuth, elevation 0.35 to 1.4 rad above the horizon, and distance 13 to 22 blocks
     * from the core. side is horizontal and perpendicular to the outward direction, with +x as the
     * fallback if the cross product is near zero.
     */
    private Strand newStrand() {
        Strand s = new Strand();
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double lat = 0.35 + rnd.nextDouble() * 1.05;
        double d = THREAD_NEAR + rnd.nextDouble() * (THREAD_FAR - THREAD_NEAR);
        Vec3 out = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat));
        s.from = core().add(out.scale(d));
        Vec3 side = out.cross(new Vec3(0.0, 1.0, 0.0));
        s.side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        s.bow = 1.2 + rnd.nextDouble() * 2.4;
        s.progress = 0.0f;
        s.speed = 0.09f + rnd.nextFloat() * 0.1f;
        return s;
    }

    /**
     * A straight line from start to core plus a sideways bulge of sin(pi*k)*bow, which is zero at
     * both ends and largest at k = 0.5.
     */
    private Vec3 strandPoint(Strand s, Vec3 core, float k) {
        return s.from.lerp(core, k).add(s.side.scale(Math.sin(Math.PI * k) * s.bow));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        Vec3 c = core();

        // Strands are hidden once the effect is dying, even if the list is still filled.
        if (!strands.isEmpty() && !dying) {
            for (Strand s : strands) {
                // Six samples at k = 0, 0.2, ..., 1 along the bowed path.
                Vec3[] pts = new Vec3[THREAD_POINTS];
                for (int i = 0; i < THREAD_POINTS; i++) {
                    pts[i] = strandPoint(s, c, i / (float) (THREAD_POINTS - 1));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.05f, 0.14f,
                        PALE_GOLD, GOLD, 0.10f * fade, 0.34f * fade);
                // The bead rides the same curve at the strand's progress.
                Vec3 bead = strandPoint(s, c, clamp01(s.progress));
                FxGeometry.sphereBand(buffer, cam, bead, new Vec3(0.0, 1.0, 0.0), 0.1f,
                        -HALF_PI, HALF_PI, 2, 8, GOLD, WHITE, 0.7f * fade, 0.85f * fade);
            }
        }

        // Core glow, fading out as the plates seat.
        float lit = Math.max(gather, coreFlash * 0.6f);
        // The glow shows only until all plates are seated. open dims it as plates land (4 landed
        // gives 0.5), and r grows from about 0.21 to 0.37 with gather.
        if (lit > 0.03f && landed < PLATES) {
            float open = 1.0f - landed / (float) PLATES;
            float r = SHELL_RADIUS * (0.45f + 0.35f * gather);
            FxGeometry.sphereBand(buffer, cam, c, new Vec3(0.0, 1.0, 0.0), r,
                    -HALF_PI, HALF_PI, 3, 12, GOLD, WHITE,
                    (0.55f + 0.4f * coreFlash) * lit * open * fade,
                    (0.75f + 0.25f * coreFlash) * lit * open * fade);

            // Interior caustics flash when strands arrive.
            if (coreFlash > 0.04f) {
                float caustic = 0.85f * coreFlash * lit * open * fade;
                for (int i = 0; i < CAUSTICS; i++) {
                    // Four meridian arcs pi/4 apart cover half a turn and rotate with t.
                    double lon = i * (Math.PI / 4.0) + t * 0.11;
                    Vec3 prev = onSphere(c, r * 1.08, -HALF_PI, lon);
                    for (int k = 1; k <= CAUSTIC_STEPS; k++) {
                        Vec3 p = onSphere(c, r * 1.08, -HALF_PI + Math.PI * k / (double) CAUSTIC_STEPS, lon);
                        FxGeometry.cylinder(buffer, cam, prev, p, r * 0.10f, r * 0.10f, 4,
                                GOLD, WHITE, caustic, caustic);
                        prev = p;
                    }
                }
            }

            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z, 0.26f * lit,
                    0.08f, 6, PALE_GOLD, WHITE, 0.28f * lit * open * fade, t * 0.22f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * 2.1f, 0.05f, GOLD,
                    0.30f * lit * open * fade, 22);
        }

        // Shards linking the core to each plate while it folds in.
        if (landed < PLATES && t > gatherEnd) {
            // Shards show only for plates that are partly folded, not for ones that are unstarted
            // or seated, and they fade as f nears 1.
            float open = 1.0f - landed / (float) PLATES;
            for (int i = 0; i < PLATES; i++) {
                float f = fold(i, t);
                if (f <= 0.01f || f >= 1.0f) {
                    continue;
                }
                int row = PLATE_ORDER[i][0];
                int col = PLATE_ORDER[i][1];
                // Aims at the plate's center: latitude plus or minus pi/4 and the middle of its
                // quarter-turn column.
                double lat = row == 0 ? -HALF_PI / 2.0 : HALF_PI / 2.0;
                double lon = (col + 0.5) * HALF_PI;
                Vec3 edge = onSphere(c, SHELL_RADIUS * 1.02, lat, lon);
                FxGeometry.shard(buffer, cam, c, edge, 0.06f, WHITE, GOLD,
                        0.55f * (1.0f - f) * open * fade);
            }
        }

        if (glint > 0.03f) {
            Vec3 at = hangAt();
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    0.30f * glint, 0.10f, 4, GOLD, PALE_GOLD,
                    0.30f * glint * fade, t * 0.12f);
            float arm = GLINT_ARM * glint;
            // Three axis-aligned arms, each made of two cones that taper from 0.035 at the center
            // to a point at the tips.
            for (int ax = 0; ax < 3; ax++) {
                Vec3 axis = ax == 0 ? new Vec3(1.0, 0.0, 0.0)
                        : ax == 1 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(0.0, 0.0, 1.0);
                FxGeometry.cylinder(buffer, cam, at.subtract(axis.scale(arm)), at,
                        0.0f, 0.035f, 5, GOLD, WHITE, 0.30f * glint * fade, 0.9f * glint * fade);
                FxGeometry.cylinder(buffer, cam, at, at.add(axis.scale(arm)),
                        0.035f, 0.0f, 5, WHITE, GOLD, 0.9f * glint * fade, 0.30f * glint * fade);
            }
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0.0, 1.0, 0.0),
                    GLINT_CORE * glint, -HALF_PI, HALF_PI, 3, 12, WHITE, WHITE,
                    0.95f * glint * fade, 0.95f * glint * fade);
            // Two diagonal shards through the glint.
            for (int i = -1; i <= 1; i += 2) {
                // Mirrored pair of diagonals (i = -1 and 1) crossing at the hang point.
                Vec3 nd = new Vec3(0.62 * i, 0.62, 0.48 * i).normalize();
                FxGeometry.shard(buffer, cam, at.subtract(nd.scale(0.45 * glint)),
                        at.add(nd.scale(0.45 * glint)), 0.028f, PALE_GOLD, WHITE, 0.80f * glint * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // No shell is drawn during the gather phase.
        if (t <= gatherEnd) {
            return;
        }
        Vec3 at = shellAt(t);
        // After launch, alpha falls linearly with climb height and reaches zero at GLINT_HEIGHT.
        float alpha = 0.88f * fade;
        if (launched) {
            alpha *= 1.0f - clamp01((float) (climbHeight(t) / GLINT_HEIGHT));
        }
        if (alpha < 0.02f) {
            return;
        }

        // Separate plates are drawn while any is still folding. Once all have landed, the solid
        // shell is drawn instead.
        if (landed < PLATES) {
            // Folding plates: each swings in from a wider radius and fades in as
            // it seats.
            for (int i = 0; i < PLATES; i++) {
                float f = fold(i, t);
                if (f <= 0.01f) {
                    continue;
                }
                int row = PLATE_ORDER[i][0];
                int col = PLATE_ORDER[i][1];
                // Row 0 covers the lower hemisphere and row 1 the upper.
                double lat0 = row == 0 ? -HALF_PI : 0.0;
                double lat1 = row == 0 ? 0.0 : HALF_PI;
                // An unseated plate is turned up to 0.85 rad in longitude, with the two bands
                // turning opposite ways, and pushed out to 2.4 times the radius. At f = 0.5 that
                // gives a swing of 0.425 and r of about 0.78.
                double swing = (1.0f - f) * 0.85 * (row == 0 ? 1 : -1);
                double lon0 = col * HALF_PI + swing;
                double lon1 = lon0 + HALF_PI;
                double r = SHELL_RADIUS * (1.0 + 1.4 * (1.0f - f));
                // Scaling alpha by f fades each plate in as it seats.
                plate(fog, cam, at, r, lat0, lat1, lon0, lon1, STEEL, STEEL_DARK, alpha * f);
            }
            return;
        }

        // Sealed shell: a solid steel sphere with a dark equator and meridian seams.
        FxGeometry.sphereBand(fog, cam, at, new Vec3(0.0, 1.0, 0.0), SHELL_RADIUS,
                -HALF_PI, HALF_PI, 4, 14, STEEL_DARK, STEEL, alpha, alpha);
        // Seams sit at 1.02 times the shell radius so they lie on top of the sphere surface.
        float thick = 0.023f;
        seamEquator(fog, cam, at, SHELL_RADIUS * 1.02, thick, alpha);
        for (int i = 0; i < 4; i++) {
            seamMeridian(fog, cam, at, SHELL_RADIUS * 1.02, i * HALF_PI + spin * 0.02,
                    thick, alpha);
        }
    }

    // === topology ===========================================================

    // One curved plate: a PLATE_ROWS x PLATE_COLS patch of spherical panels,
    // shaded from the dark color toward the main color row by row.
    private static void plate(VertexConsumer fog, Vec3 cam, Vec3 center, double radius,
                              double lat0, double lat1, double lon0, double lon1,
                              int color, int darkColor, float alpha) {
        // Each row of panels is shaded from 0.35 toward about 0.72 of the way to the main color,
        // going from lat0 to lat1. The lower band is therefore brighter near the equator and the
        // upper band brighter toward its pole.
        for (int r = 0; r < PLATE_ROWS; r++) {
            double la0 = lat0 + (lat1 - lat0) * r / PLATE_ROWS;
            double la1 = lat0 + (lat1 - lat0) * (r + 1) / PLATE_ROWS;
            int cRow = FxGeometry.lerpColor(darkColor, color, 0.35f + 0.55f * (r / (float) PLATE_ROWS));
            for (int c = 0; c < PLATE_COLS; c++) {
                double lo0 = lon0 + (lon1 - lon0) * c / PLATE_COLS;
                double lo1 = lon0 + (lon1 - lon0) * (c + 1) / PLATE_COLS;
                // Corners run p00, p01, p11, p10 around the panel for quadFace.
                Vec3 p00 = onSphere(center, radius, la0, lo0);
                Vec3 p01 = onSphere(center, radius, la0, lo1);
                Vec3 p11 = onSphere(center, radius, la1, lo1);
                Vec3 p10 = onSphere(center, radius, la1, lo0);
                FxGeometry.quadFace(fog, cam, p00.x, p00.y, p00.z, p01.x, p01.y, p01.z,
                        p11.x, p11.y, p11.z, p10.x, p10.y, p10.z, cRow, alpha);
            }
        }
    }

    /**
     * Closed ring of 20 segments around the equator. The last point at 2*pi meets the first.
     */
    private static void seamEquator(VertexConsumer fog, Vec3 cam, Vec3 c, double r,
                                    float thick, float alpha) {
        Vec3 prev = onSphere(c, r, 0.0, 0.0);
        for (int i = 1; i <= 20; i++) {
            Vec3 p = onSphere(c, r, 0.0, 2.0 * Math.PI * i / 20.0);
            FxGeometry.cylinder(fog, cam, prev, p, thick, thick, 4, SEAM, SEAM, alpha, alpha);
            prev = p;
        }
    }

    /**
     * Pole-to-pole arc at one longitude, built from SEAM_STEPS segments.
     */
    private static void seamMeridian(VertexConsumer fog, Vec3 cam, Vec3 c, double r,
                                     double lon, float thick, float alpha) {
        Vec3 prev = onSphere(c, r, -HALF_PI, lon);
        for (int i = 1; i <= SEAM_STEPS; i++) {
            Vec3 p = onSphere(c, r, -HALF_PI + Math.PI * i / (double) SEAM_STEPS, lon);
            FxGeometry.cylinder(fog, cam, prev, p, thick, thick, 4, SEAM, SEAM, alpha, alpha);
            prev = p;
        }
    }
}
