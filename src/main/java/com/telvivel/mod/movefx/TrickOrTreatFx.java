/*
 * Scripts a pumpkin-lantern spell as four timed acts: arrive, circle, burst and sink, with the
 * tick boundaries rescaled from a 50-tick script to the real duration. onTick advances the shared
 * spin, runs the act for the current age and then steps the rind physics. Tick code fills the
 * per-lantern state in ring and the rinds and wisps lists. The render passes only read that state
 * and interpolate it with the fractional time t. renderCore draws the glowing parts (halos,
 * flames, wisp ribbons), and renderDark draws the shadow, haze, gourd bodies, carved faces and
 * rinds into the fog buffer.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Nine carved pumpkins pop up one by one around the target, orbit and close in,
 * then burst in turn into falling rinds and violet wisps that cling to the target
 * for a while before fading.
 */
final class TrickOrTreatFx extends AbstractMoveFx {

    private static final int PUMPKIN = 0xFFD9761C;
    private static final int PUMPKIN_DARK = 0xFF6E3608;
    private static final int RIB = 0xFFF0913A;
    private static final int STALK = 0xFF5C6B2A;
    private static final int CARVED = 0xFFFFC65A;
    private static final int CANDLE = 0xFFFFF0B4;
    private static final int VIOLET = 0xFF8A5CE0;
    private static final int VIOLET_PALE = 0xFFD2BCFF;
    private static final int VIOLET_DEEP = 0xFF3A1E6E;
    private static final int SHADOW = 0xFF0A0710;

    /**
     * NOMINAL and the *_END_N beats are tick marks on a 50-tick script. beat() rescales each mark
     * to the actual duration.
     */
    private static final int NOMINAL = 50;
    private static final int POP_END_N = 16;
    private static final int CLOSE_END_N = 30;
    private static final int BURST_END_N = 42;
    private static final int MOVE_END_N = 50;

    private static final int LANTERNS = 9;
    private static final int RIBS = 5;
    private static final int RIB_STEPS = 3;
    private static final int GOURD_RINGS = 2;
    private static final int GOURD_SIDES = 9;
    private static final int WISPS_PER_BURST = 3;
    private static final int RINDS_PER_BURST = 5;
    /**
     * Caps the rinds list across both spawners. Burst rinds stay in the list once landed, so 9
     * bursts of 5 fill exactly 45. Arrival rinds are removed by popEnd+2, before the first burst
     * at or after closeEnd, so they free their slots in time.
     */
    private static final int MAX_RINDS = 45;
    private static final int WISP_PTS = 4;
    private static final int WISP_TRAVEL = 6;
    private static final int SHADOW_PANELS = 8;

    private static final int HAZE_SHELLS = 3;
    /**
     * One radius factor per haze shell, relative to bodyR(). drawHaze pulls each shell's excess
     * over 1.0 in as the cling fades.
     */
    private static final float[] HAZE_RADII = {1.18f, 1.10f, 1.02f};

    /**
     * GRIN_AFTER is how many ticks a burst lantern's face lingers. GRIN_DELAY is both the wait
     * after a pop before its face starts to carve and the length of that fade-in; it also delays
     * the shadow.
     */
    private static final int GRIN_AFTER = 10;
    private static final int GRIN_DELAY = 2;
    private static final double SHELL_SWELL = 1.06;
    /**
     * Roughly half of pi, so sphere bands drawn from -POLE to POLE span pole to pole.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final Lantern[] ring = new Lantern[LANTERNS];
    private final List<Rind> rinds = new ArrayList<>();
    private final List<Wisp> wisps = new ArrayList<>();

    /**
     * Per-lantern schedule and look. phase offsets the bob, flame animation and rib rotation, and
     * tilt leans the stalk. burst is set once, and burstPos and burstR freeze where the lantern
     * was so its face can linger after it stops being drawn.
     */
    private static final class Lantern {
        int popAt;
        int burstAt;
        double phase;
        float tilt;

        boolean burst;
        Vec3 burstPos;
        float burstR;
    }

    /**
     * Pieces of pumpkin shell. pos and vel advance once per tick, and lastTick lets rindAt
     * extrapolate between ticks. absorbAt of -1 marks a falling burst rind that can land; a value
     * of zero or more marks an arrival rind that is removed at that tick and never lands.
     */
    private static final class Rind {
        Vec3 pos;
        Vec3 vel;
        long seed;
        float size;
        double yaw;
        double spin;
        int lastTick;
        int absorbAt = -1;
        boolean landed;
    }

    /**
     * A violet streak that travels from a burst point to a seat on the ellipsoid shell over
     * WISP_TRAVEL ticks, then clings there. run and phase shape its clinging tail.
     */
    private static final class Wisp {
        Vec3 from;
        double yaw;
        double pitch;
        double run;
        double phase;
        int born;
    }

    /**
     * Act boundaries in ticks. Each act covers ages up to and including its end value.
     */
    private final int popEnd;
    private final int closeEnd;
    private final int burstEnd;
    private final int moveEnd;

    /**
     * Captured once at construction, so rinds land at the target's starting foot height even if
     * the target moves.
     */
    private final double floorY;

    /**
     * spin accumulates spinRate each tick. The acts reshape spinRate: it speeds up while circling
     * and decays afterwards.
     */
    private double spin;
    private double spinRate = 0.035;

    /**
     * One-shot flags, so each act plays its opening cues only on its first tick.
     */
    private boolean lit;
    private boolean closing;
    private boolean bursting;
    private boolean sinking;
    private boolean struck;

    /**
     * Set to 1 on every pop and burst and multiplied by 0.88 each tick. It drives the expanding
     * ground ring in drawLanternLight.
     */
    private float partyGlow;

    TrickOrTreatFx(Vec3 source, Entity target, Vec3 targetFallback,
                   float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each boundary is kept a minimum gap past the previous one so the acts stay ordered on
        // short durations. For 20 ticks: popEnd=max(6,6)=6, closeEnd=max(12,12)=12,
        // burstEnd=max(21,17)=21, moveEnd=max(25,20)=25.
        this.popEnd = Math.max(6, beat(POP_END_N));
        this.closeEnd = Math.max(popEnd + 6, beat(CLOSE_END_N));
        this.burstEnd = Math.max(closeEnd + 9, beat(BURST_END_N));
        this.moveEnd = Math.max(burstEnd + 4, beat(MOVE_END_N));
        this.floorY = targetBox.minY;

        // Nine pops spread over 8 intervals from tick 1 to popEnd-1, and nine bursts from closeEnd
        // to burstEnd-3. With popEnd=16, popStep=1.75 gives pops at ticks 1, 3, 5 and so on up to
        // 15. With a small popEnd several lanterns can share one pop tick.
        double popStep = (popEnd - 2) / 8.0;
        double burstStep = (burstEnd - closeEnd - 3) / 8.0;

        for (int i = 0; i < LANTERNS; i++) {
            Lantern l = new Lantern();
            l.popAt = 1 + (int) Math.round(i * popStep);
            l.burstAt = closeEnd + (int) Math.round(i * burstStep);
            l.phase = rnd.nextDouble() * Math.PI * 2.0;
            // Random stalk lean within plus or minus 0.35 radians.
            l.tilt = (float) ((rnd.nextDouble() - 0.5) * 0.7);
            ring[i] = l;
        }
    }

    private int beat(int nominal) {
        // Rounds the proportional tick and never returns less than 1. For a duration of 20,
        // beat(16) is round(6.4) = 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private double bodyR() {
        // AABB.getSize averages the three box edges. Half of that, with a floor of 0.5, is the
        // base scale for orbit, shadow, haze and gourd sizes.
        return Math.max(0.5, targetBox.getSize() * 0.5);
    }

    private float gourdRadius() {
        return (float) Math.max(0.22, bodyR() * 0.30);
    }

    /**
     * Holds the far radius through popEnd, then eases to the near radius by closeEnd with
     * smoothstep and stays there. With bodyR 0.5, far is 2.1 and near is 0.9; halfway through the
     * circle act, smoothstep(0.5) = 0.5 gives 1.5.
     */
    private float orbitRadius(float t) {
        double far = bodyR() * 2.6 + 0.8;
        double near = bodyR() * 1.3 + 0.25;
        if (t <= popEnd) {
            return (float) far;
        }
        float k = clamp01((t - popEnd) / (float) (closeEnd - popEnd));
        return (float) (far + (near - far) * (k * k * (3f - 2f * k)));
    }

    private double spinAngle(float t) {
        // spin already holds the value for the current age. Adding the fractional part of t times
        // spinRate gives smooth render-time motion between ticks.
        return spin + (t - age) * spinRate;
    }

    private Vec3 lanternAt(int i, float t) {
        Lantern l = ring[i];
        // Lanterns sit 40 degrees apart on the shared spin. Height is 62 percent up the target box
        // plus a per-lantern bob of up to 0.14.
        double a = spinAngle(t) + (Math.PI * 2.0 / LANTERNS) * i;
        float r = orbitRadius(t);
        double y = targetBox.minY + targetBox.getYsize() * 0.62
                + Math.sin(t * 0.17 + l.phase) * 0.14
                + gourdRadius() * 0.20;
        return new Vec3(targetCenter.x + Math.cos(a) * r, y,
                targetCenter.z + Math.sin(a) * r);
    }

    /**
     * Scale factor for a lantern: 0 before popAt and from burstAt on. Over 3 ticks it overshoots
     * to 1.18 at 70 percent of the way, then settles to 1.0. At popAt+1.5, k=0.5 gives
     * 0.5/0.7*1.18, about 0.84.
     */
    private float popGrow(int i, float t) {
        Lantern l = ring[i];
        if (t < l.popAt) {
            return 0f;
        }
        if (t >= l.burstAt) {
            return 0f;
        }
        float k = clamp01((t - l.popAt) / 3f);
        return k < 0.7f ? (k / 0.7f) * 1.18f : 1.18f - ((k - 0.7f) / 0.3f) * 0.18f;
    }

    /**
     * Point on an ellipsoid built from the target box's half-extents, each at least 0.35 and
     * swollen by 6 percent. Pitch is clamped so points stay off the poles.
     */
    private Vec3 shell(double yaw, double pitch) {
        double hx = Math.max(0.35, targetBox.getXsize() * 0.5) * SHELL_SWELL;
        double hy = Math.max(0.35, targetBox.getYsize() * 0.5) * SHELL_SWELL;
        double hz = Math.max(0.35, targetBox.getZsize() * 0.5) * SHELL_SWELL;
        double p = clampPitch(pitch);
        return targetCenter.add(Math.cos(p) * Math.cos(yaw) * hx,
                Math.sin(p) * hy,
                Math.cos(p) * Math.sin(yaw) * hz);
    }

    private static double clampPitch(double p) {
        return Math.max(-1.1, Math.min(1.1, p));
    }

    /**
     * Flat unit heading from dir, falling back to +x when dir is near vertical. During the circle
     * act it turns smoothly about the vertical axis by up to pi, so the shadow ends up pointing
     * the opposite way.
     */
    private Vec3 shadowHeading(float t) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        flat = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
        float k = t <= popEnd ? 0f : clamp01((t - popEnd) / (float) (closeEnd - popEnd));
        double turn = Math.PI * (k * k * (3f - 2f * k));
        double c = Math.cos(turn);
        double s = Math.sin(turn);
        return new Vec3(flat.x * c - flat.z * s, 0, flat.x * s + flat.z * c);
    }

    @Override
    protected void onTick() {
        // spin advances with the rate left by the previous tick; a rate changed by this tick's act
        // takes effect next tick.
        spin += spinRate;
        partyGlow *= 0.88f;
        // A boundary tick belongs to the earlier act. advanceRinds runs last, so rinds spawned
        // this tick take their first step in the same tick.
        if (age <= popEnd) {
            arriveAct();
        } else if (age <= closeEnd) {
            circleAct();
        } else if (age <= burstEnd) {
            burstAct();
        } else {
            sinkAct();
        }
        advanceRinds();
    }

    private void arriveAct() {
        if (!lit) {
            lit = true;
            swaySelf(4, 4f);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.45f, 1.35f);
        }
        gatherSelf(0.4f);

        for (int i = 0; i < LANTERNS; i++) {
            // Pops fire on exact equality with age. This works because every popAt lies between 1
            // and popEnd-1, inside this act.
            if (age == ring[i].popAt) {
                partyGlow = 1f;
                Vec3 at = lanternAt(i, age);
                // Pitch rises by 0.13 per lantern index, so successive pops climb in note.
                sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.7f + i * 0.13f);
                sound(at, SoundEvents.WOOD_PLACE, 0.32f, 1.10f + i * 0.05f);

                // Arrival rinds start outside the gourd and converge inward, reading as the
                // pumpkin assembling.
                spawnArrivalRinds(at);
                for (int k = 0; k < 7; k++) {
                    mote(at.add(jitter(gourdRadius() * 0.9)),
                            jitter(0.9).normalize().scale(0.05 + rnd.nextDouble() * 0.06),
                            11 + rnd.nextInt(6), 0.045f * scale,
                            CANDLE, PUMPKIN, 0.008f, 0.94f);
                }
            }
        }

        if (age % 5 == 0) {
            sound(targetCenter, SoundEvents.LAVA_POP, 0.22f, 1.4f);
        }
    }

    /**
     * On the first tick the fixed cues play; after that the spin speeds up as the lanterns close
     * in.
     */
    private void circleAct() {
        if (!closing) {
            closing = true;
            sound(targetCenter, SoundEvents.CAMPFIRE_CRACKLE, 0.45f, 1.1f);
            sound(targetCenter, SoundEvents.VEX_CHARGE, 0.40f, 1.25f);
        }
        float k = clamp01((age - popEnd) / (float) (closeEnd - popEnd));
        // Quadratic ramp from 0.035 to 0.225 by closeEnd. At k=0.5 it is 0.0825.
        spinRate = 0.035 + 0.19 * k * k;

        for (int i = 0; i < LANTERNS; i++) {
            // Alternates lanterns by parity each tick, each with a one-in-three chance, giving a
            // sparse drip of wax motes below the gourds.
            if (age % 2 == i % 2 && rnd.nextInt(3) == 0) {
                Vec3 at = lanternAt(i, age);
                mote(at.subtract(0, gourdRadius() * 0.6, 0),
                        new Vec3(0, -0.02, 0).add(jitter(0.02)),
                        9, 0.035f * scale, CANDLE, PUMPKIN, 0.006f, 0.93f);
            }
        }

        if (age % 3 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.30f, 0.8f + k * 0.9f);
        }
        if (age % 6 == 0) {
            // The jitter is flattened to the horizontal plane so the puffs spread across the
            // ground around the target.
            puff(ground().add(jitter(bodyR() * 1.2).multiply(1, 0, 1)).add(0, 0.08, 0),
                    new Vec3(0, 0.015, 0), 22 + rnd.nextInt(10), 0.26f, 0.025f,
                    VIOLET_DEEP, 0.16f);
        }
    }

    private void burstAct() {
        if (!bursting) {
            bursting = true;
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.5f, 0.8f);
        }
        braceSelf(0.4f);
        // The spin decays by 7 percent per tick but never drops below 0.05.
        spinRate = Math.max(0.05, spinRate * 0.93);

        // Each lantern bursts on the first burst-act tick at or after its burstAt; the burst flag
        // keeps it from firing twice.
        for (int i = 0; i < LANTERNS; i++) {
            Lantern l = ring[i];
            if (l.burst || age < l.burstAt) {
                continue;
            }
            l.burst = true;
            partyGlow = 1f;
            Vec3 at = lanternAt(i, age);
            // lanternAt keeps moving with the spin, so the burst spot and radius are frozen here
            // for drawGrinsLeftBehind.
            l.burstPos = at;
            l.burstR = gourdRadius();

            sound(at, SoundEvents.GLASS_BREAK, 0.42f, 1.15f + rnd.nextFloat() * 0.3f);
            sound(at, SoundEvents.WOOD_BREAK, 0.34f, 0.9f);
            sound(at, SoundEvents.CANDLE_EXTINGUISH, 0.38f, 0.85f + i * 0.05f);

            // The target is struck once, on the first lantern burst, not once per lantern.
            if (!struck) {
                struck = true;
                strikeTarget(0.4f, React.COWER);
                traumaNear(0.12f, 18.0);
            }

            spawnRinds(at);
            spawnWisps(at);

            for (int k = 0; k < 8; k++) {
                mote(at, jitter(1).normalize().scale(0.1 + rnd.nextDouble() * 0.12),
                        12 + rnd.nextInt(8), 0.05f * scale,
                        CANDLE, PUMPKIN, 0.02f, 0.95f);
            }
        }

        if (age % 4 == 0) {
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.24f,
                    0.6f + rnd.nextFloat() * 0.2f);
        }
    }

    private void sinkAct() {
        if (!sinking) {
            sinking = true;
            sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.42f, 0.7f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.30f, 0.55f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.40f, 0.55f);
        }
        // Decays faster, by 12 percent per tick, down to a floor of 0.01.
        spinRate = Math.max(0.01, spinRate * 0.88);

        if (age % 3 == 0) {
            mote(onTargetBody(), jitter(0.03).subtract(0, 0.02, 0),
                    14 + rnd.nextInt(6), 0.038f * scale,
                    VIOLET_PALE, VIOLET, -0.002f, 0.95f);
        }
        if (age % 6 == 0) {
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.20f, 0.55f);
        }
    }

    private void spawnRinds(Vec3 at) {
        // Both spawners stop early once MAX_RINDS is reached, so a full list simply drops the
        // extra rinds.
        for (int k = 0; k < RINDS_PER_BURST && rinds.size() < MAX_RINDS; k++) {
            Rind r = new Rind();
            r.pos = at.add(jitter(gourdRadius() * 0.5));
            // Random outward speed of 0.10 to 0.24 plus an upward kick of 0.09 to 0.18, so rinds
            // arc up before gravity in advanceRinds pulls them down.
            r.vel = jitter(1).normalize().scale(0.10 + rnd.nextDouble() * 0.14)
                    .add(0, 0.09 + rnd.nextDouble() * 0.09, 0);
            r.seed = rnd.nextLong();
            r.size = gourdRadius() * (0.20f + rnd.nextFloat() * 0.20f);
            r.yaw = rnd.nextDouble() * Math.PI * 2.0;
            r.spin = (rnd.nextDouble() - 0.5) * 0.30;
            r.lastTick = age;
            rinds.add(r);
        }
    }

    private void spawnArrivalRinds(Vec3 at) {
        float gr = gourdRadius();
        for (int k = 0; k < RINDS_PER_BURST && rinds.size() < MAX_RINDS; k++) {
            Rind r = new Rind();
            Vec3 out = jitter(1).normalize();
            // Start 1.9 to 2.8 gourd radii out and move inward at 0.55 to 0.8 radii per tick. The
            // three ticks before absorbAt removes them bring them most of the way to the centre.
            r.pos = at.add(out.scale(gr * (1.9 + rnd.nextDouble() * 0.9)));
            r.vel = out.scale(-(gr * (0.55 + rnd.nextDouble() * 0.25)));
            r.seed = rnd.nextLong();
            r.size = gr * (0.16f + rnd.nextFloat() * 0.16f);
            r.yaw = rnd.nextDouble() * Math.PI * 2.0;
            r.spin = (rnd.nextDouble() - 0.5) * 0.45;
            r.lastTick = age;
            r.absorbAt = age + 3;
            rinds.add(r);
        }
    }

    private void spawnWisps(Vec3 at) {
        for (int k = 0; k < WISPS_PER_BURST; k++) {
            Wisp w = new Wisp();
            w.from = at;
            w.yaw = rnd.nextDouble() * Math.PI * 2.0;
            // Pitch from -0.55 to 0.75 radians. run is the 0.55 to 1.15 radians of yaw that the
            // clinging tail sweeps.
            w.pitch = -0.55 + rnd.nextDouble() * 1.3;
            w.run = 0.55 + rnd.nextDouble() * 0.6;
            w.phase = rnd.nextDouble() * Math.PI * 2.0;
            w.born = age;
            wisps.add(w);
        }
    }

    private void advanceRinds() {
        Iterator<Rind> it = rinds.iterator();
        while (it.hasNext()) {
            Rind r = it.next();
            // Arrival rinds are removed once age reaches absorbAt, three ticks after spawning.
            // Removal goes through the iterator so the list can shrink mid-loop.
            if (r.absorbAt >= 0 && age >= r.absorbAt) {
                it.remove();
                continue;
            }
            if (r.landed) {
                continue;
            }
            // Arrival rinds get weak gravity of 0.004 so they drift inward; burst rinds fall at
            // 0.030. Both are damped by 1 percent per tick.
            r.vel = r.vel.add(0, r.absorbAt >= 0 ? -0.004 : -0.030, 0).scale(0.99);
            Vec3 next = r.pos.add(r.vel);
            r.yaw += r.spin;
            r.lastTick = age;
            // Only burst rinds can land. They rest with their centre 0.6 of their size above
            // floorY, stop spinning, and play one landing sound.
            if (r.absorbAt < 0 && next.y <= floorY + r.size * 0.6) {
                next = new Vec3(next.x, floorY + r.size * 0.6, next.z);
                r.landed = true;
                r.spin = 0;
                sound(next, SoundEvents.WOOD_PLACE, 0.20f, 0.7f + rnd.nextFloat() * 0.3f);
            }
            r.pos = next;
        }
    }

    private Vec3 rindAt(Rind r, float t) {
        if (r.landed) {
            return r.pos;
        }
        // lastTick equals the last stepped age, so u is the fraction of a tick since then. The
        // 0.015*u*u term is half of the 0.030 burst gravity, as in constant-acceleration motion.
        // The floor clamp keeps in-flight rinds from dipping below their landing height.
        float u = Math.max(0f, t - r.lastTick);
        Vec3 at = r.pos.add(r.vel.scale(u)).subtract(0, 0.015 * u * u, 0);
        return new Vec3(at.x, Math.max(floorY + r.size * 0.6, at.y), at.z);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        drawLanternLight(buffer, cam, camLeft, camUp, t);
        drawWispTravel(buffer, cam, camLeft, camUp, t);
        drawCling(buffer, cam, camLeft, camUp, t);
    }

    private void drawLanternLight(VertexConsumer buffer, Vec3 cam,
                                  Vector3f camLeft, Vector3f camUp, float t) {
        float gr = gourdRadius();
        for (int i = 0; i < LANTERNS; i++) {
            // Skips lanterns that have not popped or have already burst, since popGrow is 0 then.
            float grow = popGrow(i, t);
            if (grow <= 0.02f) {
                continue;
            }
            Vec3 at = lanternAt(i, t);
            float r = gr * grow;

            // A camera-facing halo at 1.35 times the gourd radius, with a flame licking up from
            // just under the top of the gourd.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                    at, r * 1.35f, 0.07f * scale, CARVED, 0.45f * fade, 16);

            Vec3 crown = at.add(0, r * 0.95, 0);
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, crown.x, crown.y, crown.z,
                    r * 1.15f, r * 0.42f, 0f, 0f, PUMPKIN, CARVED, CANDLE,
                    0.75f * fade, (float) (t * 0.5 + ring[i].phase), 5);
        }

        // Ground ring widens as partyGlow decays: bodyR at glow 1, 1.8 times bodyR at glow 0.5.
        // Its alpha shrinks with the glow, and it is skipped below 0.04.
        if (partyGlow > 0.04f) {
            FxGeometry.ring(buffer, cam, targetCenter.x, floorY + 0.07, targetCenter.z,
                    (float) (bodyR() * (1.0 + 1.6 * (1f - partyGlow))),
                    0.18f * scale, CARVED, 0.28f * partyGlow * fade, 26);
        }
    }

    private void drawWispTravel(VertexConsumer buffer, Vec3 cam,
                                Vector3f camLeft, Vector3f camUp, float t) {
        // One point array is reused for every wisp, and each ribbon is drawn before the next wisp
        // overwrites it.
        Vec3[] pts = new Vec3[WISP_PTS];
        for (Wisp w : wisps) {
            // k runs from 0 to 1 over WISP_TRAVEL ticks after birth; outside that window the
            // travel streak is skipped.
            float k = (t - w.born) / (float) WISP_TRAVEL;
            if (k < 0f || k >= 1f) {
                continue;
            }
            Vec3 seat = shell(w.yaw, w.pitch);
            for (int p = 0; p < WISP_PTS; p++) {
                // The ribbon spans from 35 percent of k at the tail to k at the head, so it
                // stretches as it flies. sin(u*pi) lifts the middle into an arc up to 0.3 times
                // bodyR. At k=0.5 the points sit at u 0.175 through 0.5.
                double u = k * (0.35 + 0.65 * p / (double) (WISP_PTS - 1));
                double bow = Math.sin(u * Math.PI) * bodyR() * 0.30;
                pts[p] = w.from.lerp(seat, u).add(0, bow, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    0.14f * scale, 0.05f * scale, VIOLET_DEEP, VIOLET_PALE, 0.30f * fade, 0.80f * fade);
        }
    }

    private void drawCling(VertexConsumer buffer, Vec3 cam,
                           Vector3f camLeft, Vector3f camUp, float t) {
        // Stays at 1 until burstEnd, then falls to 0 over max(5, moveEnd-burstEnd) ticks. With
        // burstEnd 42 and moveEnd 50, t=46 gives 0.5.
        float held = 1f - clamp01((t - burstEnd) / (float) Math.max(5, moveEnd - burstEnd));
        if (held <= 0.02f) {
            return;
        }
        Vec3[] pts = new Vec3[WISP_PTS];
        for (Wisp w : wisps) {
            float k = (t - w.born) / (float) WISP_TRAVEL;
            // Only wisps that have finished travelling cling. The tail shrinks with held and sways
            // with drift.
            if (k < 1f) {
                continue;
            }
            double drift = Math.sin(t * 0.22 + w.phase) * 0.22;
            double run = w.run * held;
            for (int p = 0; p < WISP_PTS; p++) {
                double u = p / (double) (WISP_PTS - 1);
                // Points fan out from the seat along yaw by run*u plus the sway, and tilt slightly
                // in pitch. clampPitch keeps the tail off the poles.
                pts[p] = shell(w.yaw + run * u + drift * u,
                        clampPitch(w.pitch + run * u * 0.35 - drift * u * 0.5));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    0.17f * scale * held, 0.04f * scale * held,
                    VIOLET, VIOLET_PALE, 0.55f * held * fade, 0.12f * held * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        drawShadow(fog, cam, t);
        drawHaze(fog, cam, t);
        drawGourds(fog, cam, t);
        drawGrinsLeftBehind(fog, cam, t);
        drawRinds(fog, cam, t);
    }

    private void drawHaze(VertexConsumer fog, Vec3 cam, float t) {
        // Haze appears only after the circle act. in fades it up over the burst act, taking at
        // least 4 ticks.
        if (t <= closeEnd) {
            return;
        }
        float held = 1f - clamp01((t - burstEnd) / (float) Math.max(5, moveEnd - burstEnd));
        float in = clamp01((t - closeEnd) / (float) Math.max(4, burstEnd - closeEnd));
        if (in <= 0.02f) {
            return;
        }
        float close = 1f - held;
        for (int i = 0; i < HAZE_SHELLS; i++) {
            float span = HAZE_RADII[i] - 1f;
            // As held falls, each shell's excess over bodyR shrinks by up to 85 percent. The 1.18
            // shell ends at about 1.027 times bodyR.
            float r = (float) (bodyR() * (1.0 + span * (1f - close * 0.85f)));
            // Brightness follows the fade-in, and drops to 55 percent as the cling fades.
            float k = in * (0.55f + 0.45f * held);
            FxGeometry.sphereBand(fog, cam, targetCenter, UP, r,
                    -POLE, POLE, 3, 12,
                    VIOLET_DEEP, VIOLET, 0.10f * k * fade, 0.22f * k * fade);
        }
    }

    private void drawGrinsLeftBehind(VertexConsumer fog, Vec3 cam, float t) {
        for (Lantern l : ring) {
            // The burstPos null check also skips a lantern with burst set but no saved position.
            if (!l.burst || l.burstPos == null) {
                continue;
            }
            // Faces linger for GRIN_AFTER ticks from burstAt, with alpha falling linearly from
            // 0.6.
            float k = (t - l.burstAt) / (float) GRIN_AFTER;
            if (k < 0f || k >= 1f) {
                continue;
            }
            carveFace(fog, cam, l.burstPos, l.burstR, 0.6f * (1f - k) * fade);
        }
    }

    private void drawShadow(VertexConsumer fog, Vec3 cam, float t) {
        // The shadow starts GRIN_DELAY ticks in and grows to full length and alpha over the next 8
        // ticks.
        if (t <= GRIN_DELAY) {
            return;
        }
        float grown = clamp01((t - GRIN_DELAY) / 8f);
        float alpha = 0.45f * grown * fade;
        Vec3 head = shadowHeading(t);
        Vec3 side = new Vec3(-head.z, 0, head.x);
        // Lifted 0.03 above the floor so the strip sits on the ground.
        Vec3 foot = new Vec3(targetCenter.x, floorY + 0.03, targetCenter.z);
        // A strip of 8 quads runs from the target's foot along the heading for 2.4 times bodyR.
        double len = bodyR() * 2.4 * grown;
        double halfAt = bodyR() * 0.85;
        for (int i = 0; i < SHADOW_PANELS; i++) {
            double u0 = i / (double) SHADOW_PANELS;
            double u1 = (i + 1) / (double) SHADOW_PANELS;
            // Width tapers along the strip. With bodyR 0.5, the half-width is about 0.25 at the
            // foot and about 0.10 at three quarters of the way.
            double w0 = halfAt * (1.0 - u0 * 0.78)
                    * Math.sin(Math.min(1.0, 0.25 + u0) * Math.PI * 0.8);
            double w1 = halfAt * (1.0 - u1 * 0.78)
                    * Math.sin(Math.min(1.0, 0.25 + u1) * Math.PI * 0.8);
            Vec3 a = foot.add(head.scale(len * u0));
            Vec3 b = foot.add(head.scale(len * u1));
            // Alpha fades to 20 percent at the far end. Each quad interpolates between its two
            // edge alphas.
            float a0 = alpha * (1f - (float) u0 * 0.8f);
            float a1 = alpha * (1f - (float) u1 * 0.8f);
            Vec3 p0 = a.add(side.scale(w0));
            Vec3 p1 = a.subtract(side.scale(w0));
            Vec3 p2 = b.subtract(side.scale(w1));
            Vec3 p3 = b.add(side.scale(w1));
            FxGeometry.quadShaded(fog, cam,
                    p0.x, p0.y, p0.z, SHADOW, a0,
                    p1.x, p1.y, p1.z, SHADOW, a0,
                    p2.x, p2.y, p2.z, SHADOW, a1,
                    p3.x, p3.y, p3.z, SHADOW, a1);
        }
    }

    private void drawGourds(VertexConsumer fog, Vec3 cam, float t) {
        float gr = gourdRadius();
        for (int i = 0; i < LANTERNS; i++) {
            float grow = popGrow(i, t);
            if (grow <= 0.02f) {
                continue;
            }
            Vec3 at = lanternAt(i, t);
            float r = gr * grow;
            float a = 0.95f * fade;

            // Body sphere at 0.92 of the radius, plus a wider band at 1.12 of the radius around
            // the equator (plus or minus 0.42 radians) that reads as the bulge.
            FxGeometry.sphereBand(fog, cam, at, UP, r * 0.92f,
                    -POLE, POLE, GOURD_RINGS, GOURD_SIDES,
                    PUMPKIN_DARK, PUMPKIN, a, a);

            FxGeometry.sphereBand(fog, cam, at, UP, r * 1.12f,
                    -0.42f, 0.42f, 1, GOURD_SIDES,
                    PUMPKIN, RIB, a, a);

            // Five ribs, each a 3-segment polyline from latitude -0.95 to 0.95 just outside the
            // body. They are rotated by a fifth of the lantern's phase so neighbouring gourds
            // differ.
            for (int b = 0; b < RIBS; b++) {
                double ang = Math.PI * 2.0 * b / RIBS + ring[i].phase * 0.2;
                Vec3 prev = null;
                for (int s = 0; s <= RIB_STEPS; s++) {
                    double lat = -0.95 + 1.9 * s / RIB_STEPS;
                    double w = Math.cos(lat) * r * 1.14;
                    Vec3 on = at.add(Math.cos(ang) * w,
                            Math.sin(lat) * r * 0.95,
                            Math.sin(ang) * w);
                    if (prev != null) {
                        FxGeometry.cylinder(fog, cam, prev, on,
                                r * 0.07f, r * 0.07f, 4, RIB, PUMPKIN_DARK, a, a);
                    }
                    prev = on;
                }
            }

            Vec3 stalkBase = at.add(0, r * 0.88, 0);
            // The stalk leans by the lantern's tilt and tapers from 0.16 to 0.09 of the radius.
            Vec3 stalkTop = stalkBase.add(Math.sin(ring[i].tilt) * r * 0.3,
                    r * 0.46,
                    Math.cos(ring[i].tilt) * r * 0.18);
            FxGeometry.cylinder(fog, cam, stalkBase, stalkTop,
                    r * 0.16f, r * 0.09f, 5, STALK, PUMPKIN_DARK, a, a);

            // The face fades in over GRIN_DELAY ticks, starting GRIN_DELAY ticks after the pop. At
            // popAt+3 it is (3-2)/2 = 0.5.
            float grin = clamp01((t - ring[i].popAt - GRIN_DELAY) / (float) GRIN_DELAY);
            if (grin > 0.02f) {
                carveFace(fog, cam, at, r, a * grin);
            }
        }
    }

    private void carveFace(VertexConsumer fog, Vec3 cam, Vec3 at, float r, float alpha) {
        // Builds a frame facing the target centre. It falls back to dir when the lantern sits on
        // the centre, and to +x for right when facing is vertical.
        Vec3 facing = targetCenter.subtract(at);
        facing = facing.lengthSqr() < 1e-6 ? dir : facing.normalize();
        Vec3 right = facing.cross(UP);
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(facing).normalize();

        // Two eyes mirrored by s. Each is a triangle drawn as a quad whose last vertex repeats the
        // third.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 apex = facePoint(at, facing, right, up, s * 0.26, 0.06, r);
            Vec3 inner = facePoint(at, facing, right, up, s * 0.12, 0.42, r);
            Vec3 outer = facePoint(at, facing, right, up, s * 0.46, 0.40, r);
            FxGeometry.quadFace(fog, cam,
                    apex.x, apex.y, apex.z,
                    inner.x, inner.y, inner.z,
                    outer.x, outer.y, outer.z,
                    outer.x, outer.y, outer.z,
                    CARVED, alpha);
        }

        // Five teeth across -0.42 to 0.42, alternating which edge sits high. Each meets a lower
        // point at -0.50, making a zigzag grin.
        int teeth = 5;
        for (int k = 0; k < teeth; k++) {
            double x0 = -0.42 + 0.84 * k / teeth;
            double x1 = -0.42 + 0.84 * (k + 1) / teeth;
            boolean down = (k % 2 == 0);
            Vec3 a = facePoint(at, facing, right, up, x0, down ? -0.18 : -0.40, r);
            Vec3 b = facePoint(at, facing, right, up, x1, down ? -0.40 : -0.18, r);
            Vec3 c = facePoint(at, facing, right, up, (x0 + x1) * 0.5, -0.50, r);
            FxGeometry.quadFace(fog, cam,
                    a.x, a.y, a.z,
                    b.x, b.y, b.z,
                    c.x, c.y, c.z,
                    c.x, c.y, c.z,
                    CARVED, alpha);
        }
    }

    /**
     * Turns face coordinates (u across, v up) into a direction. It places the point on a sphere of
     * 0.94 times the radius, just outside the 0.92 body band, so features wrap over the gourd. If
     * the direction is near zero, it uses the facing direction.
     */
    private static Vec3 facePoint(Vec3 at, Vec3 facing, Vec3 right, Vec3 up,
                                  double u, double v, float r) {
        Vec3 d = facing.scale(0.96)
                .add(right.scale(u * 1.5))
                .add(up.scale(v * 1.3));
        if (d.lengthSqr() < 1e-8) {
            return at.add(facing.scale(r * 0.94));
        }
        return at.add(d.normalize().scale(r * 0.94));
    }

    private void drawRinds(VertexConsumer fog, Vec3 cam, float t) {
        for (Rind r : rinds) {
            Vec3 at = rindAt(r, t);
            // Landed rinds show their resting spin. In-flight rinds extrapolate yaw by the
            // fractional tick, matching rindAt's position.
            float u = r.landed ? 0f : Math.max(0f, t - r.lastTick);
            FxGeometry.boulder(fog, cam, at, r.size, r.size * 0.55f, r.size * 0.85f,
                    0.42f, r.seed, r.yaw + u * r.spin, PUMPKIN, PUMPKIN_DARK, 0.92f * fade);
        }
    }
}
