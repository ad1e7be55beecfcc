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
 * Roar of Time — clock faces gather around the target while time stalls, then spin backwards ever
 * faster, before a lance of collapsed time is fired from the source. The moment it strikes shatters
 * like glass, and afterwards the cracks close again one after another.
 */
final class RoarOfTimeFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFF4F9FF;
    private static final int PALE = 0xFFB9D6FF;
    private static final int AZURE = 0xFF4E8CFF;
    private static final int DEEP = 0xFF16327F;
    private static final int STEEL = 0xFF6C7686;
    private static final int STILL = 0xFF0E1420;

    /**
     * Nominal beat timeline on a 74-tick scale; beat() rescales each mark to the real duration, so
     * only their ratios matter.
     */
    private static final int NOMINAL = 74, STALL_END = 16, WIND_END = 28, TOUCH = 31, BREAK = 33, ROAR_END = 46, KNIT_END = 71;
    private static final double STALL_SPIN = 0.3, WIND_SPIN = 0.95;
    private static final int SPOKES = 12, FACE_SIDES = 14, GHOSTS = 4, GHOST_LAG = 2, SPIN_LOG = 16, RIDERS = 3;
    private static final double OVERSHOOT = 6.0;
    private static final int CRACKS = 14, CRACK_NODES = 5, FLOOR_NODES = 3, KNIT_TICKS = 7;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final double fieldY;
    /**
     * Real-tick phase marks, kept strictly ordered by the constructor so each phase has a minimum
     * length however short the duration is.
     */
    private final int stallEnd, windEnd, touchAt, breakAt, roarEnd, knitEnd;

    // stall → rewind → roar → restart phase state
    private double spin, spinRate = STALL_SPIN;
    private final double[] spinLog = new double[SPIN_LOG];
    private int nextTock = 2, tockGap = 2, sealed;
    private float dim, faces, beam, flash;
    private boolean fired, touched, broke, restarted;

    private final List<Crack> cracks = new ArrayList<>();

    RoarOfTimeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        fieldY = targetBox.minY;
        stallEnd = beat(STALL_END);
        // Each later mark is pushed at least a few ticks past the one before, so a short duration
        // cannot collapse a phase; these minimums can make the timeline run past the duration.
        windEnd = Math.max(stallEnd + 6, beat(WIND_END));
        touchAt = Math.max(windEnd + 2, beat(TOUCH));
        breakAt = Math.max(touchAt + 1, beat(BREAK));
        roarEnd = Math.max(breakAt + 6, beat(ROAR_END));
        knitEnd = Math.max(roarEnd + 10, beat(KNIT_END));
    }

    private int beat(int nominal) {
        // Rounded and floored at 1, so no mark lands on tick 0. With a duration of 37, WIND_END 28
        // maps to round(14.0) = 14.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double faceRadius() {
        // Clock radius follows the target's size, never below 1.6.
        return Math.max(1.6, targetBox.getSize() * 1.05);
    }

    /**
     * End of the beam, OVERSHOOT blocks beyond the impact. When aiming downward the run is cut to
     * reach about half a block above the target's feet, but never shorter than 1.5.
     */
    private Vec3 far() {
        double run = OVERSHOOT;
        if (dir.y < -1e-4) {
            // dir.y is negative here, and the numerator is negative whenever the impact sits above
            // fieldY + 0.5, so the quotient is a positive distance.
            run = Math.min(OVERSHOOT, ((fieldY + 0.5) - impactPoint.y) / dir.y);
        }
        return impactPoint.add(dir.scale(Math.max(1.5, run)));
    }

    /**
     * Spin as it stood lag ticks ago. The ring buffer holds SPIN_LOG entries, so a lag must stay
     * below 16; floorMod keeps the index non-negative during early ticks.
     */
    private double spinAgo(int lag) {
        return spinLog[Math.floorMod(age - lag, SPIN_LOG)];
    }

    /**
     * Interpolates spin for partial ticks during rendering, using the current rate and the offset
     * of t from age.
     */
    private double spinAt(float t) {
        return spin + spinRate * (t - age);
    }

    @Override
    protected void onTick() {
        flash *= 0.8f;
        if (age <= stallEnd) {
            stall();
        } else if (age <= windEnd) {
            windBack();
        } else if (age <= roarEnd) {
            roar();
        } else {
            restart();
        }
        // Spin advances after the phase has chosen this tick's rate, and the log is written only
        // after that, so spinAgo(0) returns the spin after this tick.
        spin += spinRate;
        spinLog[Math.floorMod(age, SPIN_LOG)] = spin;
    }

    /**
     * The stall: clock faces fade in around the target, their spin slows to a halt and the field
     * dims, while motes drift in toward the target.
     */
    private void stall() {
        float f = age / (float) stallEnd;
        // Faces reach full opacity about two ticks before the stall ends. The max guard prevents
        // division by zero or a negative step when stallEnd is 2 or less.
        faces = Math.min(1f, faces + 1f / Math.max(1, stallEnd - 2));
        dim = f * 0.85f;
        // Quadratic ease-out to zero, so the clocks come to rest exactly at stallEnd.
        spinRate = STALL_SPIN * (1 - f) * (1 - f);
        gatherSelf(0.5f + f * 0.4f);
        if (age == 1) {
            channelSelf(windEnd + 6f);
            sound(targetCenter, SoundEvents.WARDEN_HEARTBEAT, 1f, 0.45f);
            sound(source, SoundEvents.BEACON_DEACTIVATE, 0.8f, 0.35f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 0.45f);
        }
        // The gap grows by one after each tock, giving tocks at ticks 2, 5, 9, 14 and so on, so
        // the spacing widens.
        if (age >= nextTock) { // ticks spaced further apart each time, dropping in pitch
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, Math.max(0.35f, 0.9f - f * 0.5f));
            tockGap++;
            nextTock = age + tockGap;
        }
        for (int i = 0; i < 2; i++) { // motes drifting in toward the target
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = targetCenter.add(aroundAim(a).scale(faceRadius() * (1.8 + rnd.nextDouble())))
                    .add(0, (rnd.nextDouble() - 0.4) * targetBox.getYsize(), 0);
            mote(at, aroundAim(a).scale(-0.03 * (1 - f)), 18 + rnd.nextInt(10), 0.05f * scale, PALE, AZURE, 0f, 0.86f);
        }
        traumaNear(0.05f * f, 30);
    }

    /**
     * REWIND. The clocks spin backwards, faster and faster, while the field darkens fully and motes
     * orbit the target.
     */
    private void windBack() {
        // The floor of 1 prevents division by zero, though the constructor already keeps this span
        // at 6 or more.
        float span = Math.max(1, windEnd - stallEnd);
        float f = (age - stallEnd) / span;
        faces = 1f;
        dim = 0.85f + f * 0.15f;
        // Negative values mean backward spin. The 0.05 offset keeps the clocks reversing right
        // from the first rewind tick, while the f² term speeds them up late in the phase.
        spinRate = -(0.05 + WIND_SPIN * f * f);
        gatherSelf(0.9f);
        if (age == stallEnd + 1) {
            sound(targetCenter, SoundEvents.CONDUIT_ACTIVATE, 0.9f, 0.55f);
            sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.8f, 0.5f);
        }
        if (age % 2 == 0) { // bell clicks rising in pitch as the rewind speeds up
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 0.7f + f * 1.2f);
        }
        for (int i = 0; i < RIDERS; i++) { // motes orbiting the target and gaining speed
            // 2.09 is about 2π/3, which spaces the three riders evenly. Riding on spin makes them
            // orbit along with the clocks.
            double a = spin + i * 2.09;
            Vec3 out = aroundAim(a);
            Vec3 at = targetCenter.add(out.scale(faceRadius() * 1.3)).add(0, (rnd.nextDouble() - 0.5) * targetBox.getYsize() * 0.8, 0);
            // Subtracting 1.57 (about π/2) gives the tangent direction, so motes are pushed along
            // their orbit.
            mote(at, aroundAim(a - 1.57).scale(0.18 * f), 8, 0.055f * scale, WHITE, AZURE, 0f, 0.93f);
        }
        traumaNear(0.1f * f, 30);
    }

    /**
     * RELEASE. The lance fires from the source along the aim, touches the target and, a moment
     * later, the impact point shatters into cracks with a flash, shards and dark smoke.
     */
    private void roar() {
        // Clocks and darkness fade with a floor during the roar, so they fade out only in restart.
        faces = Math.max(0.35f, faces * 0.96f);
        dim = Math.max(0.55f, dim * 0.97f);
        spinRate = -0.34; // steady backward spin while the lance is out
        braceSelf(1f);
        // Runs once, on the first roar tick; the fired flag also lets drawBeam start drawing.
        if (!fired) {
            fired = true;
            beam = 1f;
            thrustSelf(0f);
            sound(source, SoundEvents.WARDEN_SONIC_BOOM, 1f, 0.5f);
            sound(source, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.4f);
            sound(source, SoundEvents.ENDER_DRAGON_SHOOT, 1f, 0.55f);
            traumaNear(0.35f, 40);
            for (int i = 0; i < 26; i++) { // burst of motes thrown forward along the aim
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(source.add(out.scale(0.3)), out.scale(0.16).add(dir.scale(0.35)), 10 + rnd.nextInt(6),
                        0.07f * scale, rnd.nextBoolean() ? WHITE : PALE, AZURE, 0f, 0.96f);
            }
        }
        // The touch and break events are latched by flags, so each fires exactly once even when
        // touchAt and breakAt fall on the same tick.
        if (!touched && age >= touchAt) {
            touched = true;
            sound(impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.9f, 0.6f);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 0.7f, 0.5f);
            traumaNear(0.3f, 30);
            strikeTarget(0.9f, React.SNAP);
        }
        if (touched) {
            pressTarget(1f);
        }
        if (!broke && age >= breakAt) {
            broke = true;
            flash = 1f;
            // Cracks must be built before broke is read by crackReveal or drawCracks. Both happen
            // on this tick, and there is no rebuild later.
            buildCracks();
            sound(impactPoint, SoundEvents.GLASS_BREAK, 1f, 0.45f);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 0.9f, 0.85f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.55f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.7f, 0.5f);
            traumaNear(0.9f, 46);
            strikeTarget(1.6f, React.FREEZE);
            for (int i = 0; i < 40; i++) { // glass shards flung out from the impact
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).normalize();
                mote(impactPoint.add(out.scale(0.4)), out.scale(0.22 + rnd.nextDouble() * 0.36),
                        16 + rnd.nextInt(14), 0.09f * scale, rnd.nextInt(3) == 0 ? WHITE : PALE, DEEP, 0.01f, 0.96f);
            }
            for (int i = 0; i < 10; i++) { // dark smoke pouring from the break
                puff(impactPoint.add(jitter(0.8)), jitter(0.04).add(0, 0.03, 0), 30 + rnd.nextInt(14),
                        0.45f, 0.05f, STILL, 0.3f);
            }
        }
        if (age % 2 == 0) { // pale motes still streaming down the channel
            Vec3 on = source.add(far().subtract(source).scale(rnd.nextDouble()));
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(on.add(out.scale(bore() * 0.9)), out.scale(0.08).add(dir.scale(0.3)),
                    9 + rnd.nextInt(5), 0.06f * scale, PALE, AZURE, 0f, 0.95f);
        }
        if (age % 4 == 0) {
            sound(impactPoint, SoundEvents.BEACON_AMBIENT, 0.55f, 0.4f + rnd.nextFloat() * 0.2f);
        }
    }

    /**
     * RESTART. The lance, clocks and darkness fade out while the cracks close one after another,
     * chiming as they seal.
     */
    private void restart() {
        if (!restarted) {
            restarted = true;
            sound(impactPoint, SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.6f);
            sound(source, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.7f, 0.7f);
        }
        beam *= 0.72f;
        faces *= 0.93f;
        dim *= 0.9f;
        spinRate *= 0.9;
        // Cracks count as closed once their reveal is 0.01 or less. sealed only ever rises, so
        // each new count is handled once.
        int closed = 0; // count closed cracks; a glass sound on every second newly sealed count
        for (int i = 0; i < cracks.size(); i++) {
            if (crackReveal(i, age) <= 0.01f) {
                closed++;
            }
        }
        if (closed > sealed) {
            // Only even counts chime, so a tick that jumps from 3 to 5 sealed cracks plays
            // nothing.
            if (closed % 2 == 0) {
                sound(impactPoint, SoundEvents.GLASS_PLACE, 0.5f, 1f + closed * 0.05f);
            }
            sealed = closed;
        }
        if (age % 3 == 0) { // dust rising around the impact point
            mote(impactPoint.add(jitter(1.2)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    16, 0.05f * scale, PALE, DEEP, -0.003f, 0.96f);
        }
        if (age % 8 == 0) {
            // Pitch falls with age, floored at 0.5.
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, Math.max(0.5f, 1.6f - age * 0.02f));
        }
    }

    private void buildCracks() {
        double span = Math.max(3.0, targetBox.getSize() * 2.4);
        double floorY = fieldY + 0.06;
        for (int c = 0; c < CRACKS; c++) {
            Crack k = new Crack();
            // Evenly spaced headings with up to 0.2 rad of random extra, so neighbouring cracks
            // never swap order.
            double base = c * (Math.PI * 2 / CRACKS) + rnd.nextDouble() * 0.2;
            double len = span * (0.55 + rnd.nextDouble() * 0.9);
            Vec3 out = aroundAim(base); // initial heading around the aim
            double drop = -out.y;
            boolean floored = false;
            if (drop > 1e-3) { // heading down: stop at the floor and continue flat along it
                // Length along a downward heading that reaches a quarter block above the feet. It
                // is floored at 1.2, so a crack can still dip slightly below that level.
                double cap = ((impactPoint.y) - (fieldY + 0.25)) / drop;
                if (cap < len) {
                    len = Math.max(1.2, cap);
                    floored = true;
                }
            }
            List<Vec3> pts = new ArrayList<>(CRACK_NODES + FLOOR_NODES);
            double a = base;
            for (int n = 0; n < CRACK_NODES; n++) { // main crack nodes, wandering slightly
                // Node radii run from 0.35 to 0.35 + len, spread evenly over CRACK_NODES − 1
                // spans.
                double r = 0.35 + len * (n / (double) (CRACK_NODES - 1));
                a += (rnd.nextDouble() - 0.5) * 0.3;
                pts.add(impactPoint.add(aroundAim(a).scale(r)));
            }
            Vec3 flat = new Vec3(out.x, 0, out.z);
            // A heading that is purely vertical has no horizontal part. The code falls back to a
            // horizontal side direction from dir, then to +X when dir is vertical too.
            if (flat.lengthSqr() < 1e-6) {
                Vec3 side = new Vec3(-dir.z, 0, dir.x);
                flat = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side;
            }
            flat = flat.normalize();
            if (floored) {
                Vec3 last = pts.get(pts.size() - 1);
                for (int n = 1; n <= FLOOR_NODES; n++) {
                    Vec3 step = flat.scale(span * 0.5 * n).add(jitter(span * 0.12));
                    // Floor nodes are pinned to floorY and step out at half-span intervals from
                    // the last main node.
                    pts.add(new Vec3(last.x + step.x, floorY, last.z + step.z));
                }
            }
            k.pts = pts.toArray(new Vec3[0]);
            double ba = base + (rnd.nextBoolean() ? 0.6 : -0.6); // side branch at an offset angle
            double blen = len;
            double bdrop = -aroundAim(ba).y;
            if (bdrop > 1e-3) {
                // The branch is clipped to the floor the same way as the main crack, with a
                // smaller minimum of 0.8.
                blen = Math.max(0.8, Math.min(blen, (impactPoint.y - (fieldY + 0.25)) / bdrop));
            }
            k.branch = new Vec3[3];
            for (int n = 0; n < 3; n++) {
                double r = blen * (0.45 + 0.25 * n);
                ba += (rnd.nextDouble() - 0.5) * 0.25;
                k.branch[n] = impactPoint.add(aroundAim(ba).scale(r));
            }
            // Cracks that reach the floor get a splinter tilted up by 30° (tan π/6) from flat
            // ground. Cracks that stay in the air keep their original heading.
            k.out = floored ? flat.add(0, Math.tan(Math.PI / 6), 0).normalize() : out;
            k.creep = floored ? flat : out;
            k.spin = rnd.nextDouble() * Math.PI * 2;
            k.splinter = (float) (0.16 + rnd.nextDouble() * 0.16);
            cracks.add(k);
        }
    }

    /**
     * Reveal fraction from 0 to 1. It opens over 3 ticks after breakAt. In restart, crack i begins
     * closing at an evenly staggered start and closes over KNIT_TICKS ticks, so the last crack
     * finishes by roughly knitEnd.
     */
    private float crackReveal(int i, float t) {
        if (!broke) {
            return 0f;
        }
        if (t <= roarEnd) {
            return Math.min(1f, (t - breakAt) / 3f);
        }
        // The closing window leaves room for the last crack's KNIT_TICKS, and is floored at 1 so
        // it stays positive.
        float window = Math.max(1f, knitEnd - roarEnd - KNIT_TICKS);
        float start = roarEnd + i * window / CRACKS;
        return Math.max(0f, Math.min(1f, 1f - (t - start) / KNIT_TICKS));
    }

    private float bore() {
        // Beam radius has a minimum of 1.5 and swells by up to 50 percent while the flash is
        // bright.
        return (float) Math.max(1.5, targetBox.getSize() * 0.85) * (1f + flash * 0.5f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawClocks(buffer, cam, camLeft, camUp, t);
        drawBeam(buffer, cam, camLeft, camUp, t);
        drawCracks(buffer, cam, camLeft, camUp, t);
    }

    /**
     * Three clock faces at the target's feet, waist and head, each with a minute and an hour hand
     * and turning at its own rate, slowest at the feet and fastest at the head. During the rewind,
     * fading ghost copies of the middle face trail behind it.
     */
    private void drawClocks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (faces <= 0.03f) {
            return;
        }
        float a = faces * fade;
        double r = faceRadius();
        double feetY = fieldY + 0.3;
        double midY = targetCenter.y;
        double headY = targetBox.maxY + 0.25;
        double now = spinAt(t);
        // the three faces: largest at the feet, smallest above the head
        FxGeometry.glyph(buffer, cam, targetCenter.x, feetY, targetCenter.z, (float) (r * 1.25),
                SPOKES, 0.1f * scale, now * 0.6, DEEP, 0.45f * a, true);
        FxGeometry.glyph(buffer, cam, targetCenter.x, midY, targetCenter.z, (float) r,
                SPOKES, 0.09f * scale, now, AZURE, 0.55f * a, true);
        FxGeometry.glyph(buffer, cam, targetCenter.x, headY, targetCenter.z, (float) (r * 0.8),
                SPOKES, 0.08f * scale, now * 1.4, PALE, 0.5f * a, true);
        hands(buffer, cam, new Vec3(targetCenter.x, feetY, targetCenter.z), (float) (r * 1.25), now * 0.6, 0.45f * a);
        hands(buffer, cam, new Vec3(targetCenter.x, midY, targetCenter.z), (float) r, now, 0.7f * a);
        hands(buffer, cam, new Vec3(targetCenter.x, headY, targetCenter.z), (float) (r * 0.8), now * 1.4, 0.55f * a);
        if (age > stallEnd && age <= windEnd) { // ghosts showing where the middle face was a few ticks ago
            for (int g = 1; g <= GHOSTS; g++) {
                int lag = g * GHOST_LAG;
                // Skips ghosts whose tick comes before the first logged tick, so no unwritten
                // entries are read.
                if (age - lag < 1) {
                    continue;
                }
                double lagged = spinAgo(lag);
                // Opacity per ghost is 0.28, 0.22, 0.16, 0.10 times a; the later check skips any
                // that are too faint.
                float ga = a * (0.34f - g * 0.06f);
                if (ga <= 0.01f) {
                    continue;
                }
                FxGeometry.glyph(buffer, cam, targetCenter.x, midY, targetCenter.z, (float) r,
                        SPOKES, 0.07f * scale, lagged, PALE, ga, false);
                hands(buffer, cam, new Vec3(targetCenter.x, midY, targetCenter.z), (float) r, lagged, ga);
            }
        }
    }

    private void hands(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius, double rotation, float alpha) {
        Vec3 minute = new Vec3(Math.cos(rotation), 0, Math.sin(rotation));
        // The hour hand turns at a third of the minute hand's rate.
        Vec3 hour = new Vec3(Math.cos(rotation * 0.33), 0, Math.sin(rotation * 0.33));
        FxGeometry.shard(buffer, cam, center, center.add(minute.scale(radius * 0.92)), radius * 0.055f, WHITE, PALE, alpha);
        FxGeometry.shard(buffer, cam, center, center.add(hour.scale(radius * 0.58)), radius * 0.075f, PALE, AZURE, alpha * 0.9f);
    }

    /**
     * The lance: three nested cylinders from a faint outer haze to a white core, a flare disc at the
     * source, three clock faces travelling along the beam and a ring at the impact point.
     */
    private void drawBeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Beam is 0 until fired. The fired check also keeps the beam from drawing before the roar.
        if (beam <= 0.03f || !fired) {
            return;
        }
        Vec3 from = source;
        Vec3 to = far();
        Vec3 run = to.subtract(from);
        if (run.lengthSqr() < 0.04) {
            return;
        }
        float env = beam * fade;
        float r = bore();
        FxGeometry.cylinder(buffer, cam, from, to, r * 1.9f, r * 1.5f, 14, DEEP, AZURE, 0.16f * env, 0.1f * env); // outer haze
        FxGeometry.cylinder(buffer, cam, from, to, r * 1.05f, r * 0.85f, 14, AZURE, PALE, 0.45f * env, 0.3f * env); // body
        FxGeometry.cylinder(buffer, cam, from, to, r * 0.34f, r * 0.26f, 10, WHITE, WHITE, 0.95f * env, 0.7f * env); // core
        FxGeometry.disc(buffer, cam, from.add(dir.scale(r * 0.4)), dir, r * 1.7f, 18, WHITE, AZURE, 0.55f * env, 0f);

        // clock faces travelling along the beam, evenly staggered
        Vec3 unit = run.normalize();
        double span = run.length();
        for (int i = 0; i < RIDERS; i++) {
            // Each rider loops along the beam every 10 ticks, offset by a third of the span from
            // the others.
            double u = (((t * 0.1 + i / (double) RIDERS) % 1) * span);
            Vec3 at = from.add(unit.scale(u));
            // Span is floored at 1 in these ratios so a short beam does not blow them up.
            float ring = r * (1.35f + 0.35f * (float) (u / Math.max(1, span)));
            clockFace(buffer, cam, at, unit, ring, spinAt(t) * 1.6 + u * 0.4, 0.55f * env * (1f - (float) (u / Math.max(1, span)) * 0.4f));
        }

        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, r * (1.8f + flash * 1.6f), r * 0.28f, PALE, 0.45f * env, 30);
    }

    /** A clock face in profile, moving along the beam: rim, twelve ticks, one hand. */
    private void clockFace(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis, float radius, double rotation, float alpha) {
        if (alpha <= 0.02f) {
            return;
        }
        Vec3 a = axis.lengthSqr() < 1e-6 ? UP : axis.normalize();
        // Builds an orthonormal basis around the axis. A vertical axis would give a zero cross
        // product with UP, so X is used in that case.
        Vec3 u = a.cross(UP);
        if (u.lengthSqr() < 1e-6) {
            u = a.cross(new Vec3(1, 0, 0));
        }
        u = u.normalize();
        Vec3 v = a.cross(u).normalize();
        float depth = radius * 0.06f;
        FxGeometry.cylinder(buffer, cam, center.subtract(a.scale(depth)), center.add(a.scale(depth)),
                radius, radius, FACE_SIDES, AZURE, WHITE, alpha, alpha * 0.55f);
        for (int i = 0; i < 12; i++) {
            double ang = rotation + i * (Math.PI / 6);
            Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            // Every third tick mark (the 12, 3, 6 and 9 positions) is drawn longer.
            double inner = (i % 3 == 0) ? 0.55 : 0.78;
            FxGeometry.shard(buffer, cam, center.add(out.scale(radius * inner)), center.add(out.scale(radius * 0.99)),
                    radius * 0.05f, PALE, WHITE, alpha);
        }
        Vec3 minute = u.scale(Math.cos(rotation)).add(v.scale(Math.sin(rotation)));
        FxGeometry.shard(buffer, cam, center, center.add(minute.scale(radius * 0.9)), radius * 0.055f, WHITE, PALE, alpha);
    }

    /**
     * Cracks radiating from the impact point, each with a side branch and a bobbing splinter at its
     * tip, plus the flash disc and band at the moment of breaking.
     */
    private void drawCracks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!broke) {
            return;
        }
        for (int i = 0; i < cracks.size(); i++) {
            Crack k = cracks.get(i);
            float open = crackReveal(i, t);
            if (open <= 0.02f) {
                continue;
            }
            float a = fade * (0.55f + 0.45f * open);
            drawLine(buffer, cam, camLeft, camUp, k.pts, open, 0.1f * scale, a);
            drawLine(buffer, cam, camLeft, camUp, k.branch, open, 0.06f * scale, a * 0.7f);
            // splinter at the tip, sliding back along the crack as it closes
            Vec3 tipAt = k.pts[k.pts.length - 1];
            // Uses creep rather than the tilted out vector, so the splinter base slides along the
            // ground for cracks that hit the floor.
            Vec3 base = tipAt.add(k.creep.scale(0.35 * (1 - open)));
            Vec3 point = base.add(k.out.scale(k.splinter * 3.0)
                    .add(new Vec3(0, Math.sin(k.spin + t * 0.12) * k.splinter, 0)));
            FxGeometry.shard(buffer, cam, base, point, k.splinter, PALE, WHITE, 0.7f * open * fade);
        }
        if (flash > 0.03f) {
            FxGeometry.disc(buffer, cam, impactPoint.subtract(dir.scale(0.1)), dir,
                    (float) (1.2 + (1 - flash) * 4.0) * scale, 22, WHITE, AZURE, 0.75f * flash * fade, 0f);
            FxGeometry.sphereBand(buffer, cam, impactPoint, UP, 1f * scale * (0.5f + flash),
                    -1.2f, 1.2f, 3, 12, AZURE, WHITE, 0.30f * flash * fade, 0.55f * flash * fade);
        }
    }

    /** Draws the first {@code open} fraction of a revealing polyline, with fractional last span. */
    private void drawLine(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3[] pts, float open, float width, float alpha) {
        int spans = pts.length - 1;
        // With 4 spans and open = 0.6, shown = 2.4: two full spans are drawn, then 0.4 of the
        // third.
        float shown = open * spans;
        for (int n = 0; n < spans; n++) {
            float k = shown - n;
            if (k <= 0f) {
                break;
            }
            Vec3 b = k >= 1f ? pts[n + 1] : pts[n].lerp(pts[n + 1], k);
            // Dividing by spans + 1 keeps the last span's taper above zero.
            float taper = 1f - (n / (float) (spans + 1));
            FxGeometry.segment(buffer, cam, camLeft, camUp, pts[n], b, width * 2.2f * taper, AZURE, alpha * 0.35f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, pts[n], b, width * taper, WHITE, alpha);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dim <= 0.03f) {
            return;
        }
        double inner = faceRadius() * 1.45;
        // The outer radius grows with dim but always stays at least one block outside the inner
        // radius.
        double outer = Math.max(inner + 1, Math.max(6.0, targetBox.getSize() * 3.2) * dim);
        double band = (outer - inner) * 0.55;
        double mid = (inner + outer) * 0.5;
        FxGeometry.ring(fog, cam, targetCenter.x, fieldY + 0.04, targetCenter.z, (float) mid, (float) band, STILL, 0.18f * dim * fade, 44);
        FxGeometry.ring(fog, cam, targetCenter.x, fieldY + 0.05, targetCenter.z, (float) outer, (float) (band * 0.5), STEEL, 0.10f * dim * fade, 44);
    }

    /** One crack: its main polyline, side branch and tip splinter. */
    private static final class Crack {
        Vec3[] pts, branch;
        Vec3 out, creep;
        double spin;
        float splinter;
    }
}
