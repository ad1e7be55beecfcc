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
 * "Clanging Scales": the caster draws a hide of overlapping plates around himself,
 * clashing them while waves of plate roll toward the target one after another;
 * then one great crashing wave hits the target and throws plate fragments around it.
 * Afterwards the hide loosens, one plate drops to the ground and a ring sinks
 * toward the caster's feet. The dark pass draws the plate faces and wave ranks.
 */
final class ClangingScalesFx extends AbstractMoveFx {

    private static final int PLATE = -7648818;
    private static final int PLATE_DEEP = -13691566;
    /** Dull plate colour the hide fades to as it loosens. */
    private static final int PLATE_DULL = -11914656;
    private static final int STEEL = -3549466;
    private static final int WHITE = -854017;
    private static final int RIM = -4616961;

    // ── MOVE VOCABULARY (designed at 54 ticks; beat() scales to the actual duration) ──
    private static final int RATTLE_END = 16;
    private static final int[] WAVE_TICK = { 16, 22, 28 };
    private static final int CLANG_END = 34;
    private static final int CRASH_LAUNCH = 30;
    private static final int CRASH_TICK = 34;
    private static final int CRASH_END = 44;
    private static final int DROP_TICK = 42;
    private static final int MOVE_END = 54;

    private static final int SINK_SEGMENTS = 20;
    private static final int MAX_KNOCKS = 8;
    private static final int HIDE_PLATES = 40;
    private static final int RIM_PLATES = 14;
    private static final int WAVE_SEGMENTS = 18;
    private static final int WAVE_SIDES = 4;
    private static final int WAVE_FLIGHT = 6;
    private static final int CRASH_FLIGHT = 4;
    private static final double GOLDEN = 2.39996323;
    private static final double SHIVER_RATE = 1.35;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One plate of the hide and, once dropped, its fall state. */
    private static final class Scale {
        Vec3 nrm;
        double phase;
        double crook;
        double size;
        int neighbour = -1;
        boolean dropped;
        Vec3 pos = Vec3.ZERO;
        Vec3 vel = Vec3.ZERO;
        double spin;
        double turned;
        boolean landed;
    }

    /** A wave of plates travelling caster → target. */
    private static final class Wave {
        int born;
        int flight;
        boolean big;
        double phase;
    }

    private final List<Scale> hide = new ArrayList<>();
    private final List<Wave> waves = new ArrayList<>();

    /** Beats compress with shorter durations, down to 40% of the design timing. */
    private final float beatScale = Math.max(0.4f, Math.min(1f, duration / (float) MOVE_END));
    private final double floorY;
    private final double casterH;
    private final double casterFeet;

    private float bristle; // plate clashing energy 0..1
    private float clash; // impulse that shakes the hide hard after a hit
    private float crash; // great-crash envelope 0..1 at impact
    private float loosen; // plates leaving the hide 0..1

    private int wavesThrown;
    private boolean crashLaunched;
    private boolean crashed;
    private boolean dropped;

    ClangingScalesFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The floor is taken as the lower of the target box bottom and the fallback point, so
        // ground clamps never sit above either one.
        floorY = Math.min(targetBox.minY, targetFallback.y);
        // The caster height is at least 1.2, so the hide never shrinks to nothing when source and
        // floor are nearly level.
        casterH = Math.max(1.2, Math.abs(source.y - floorY) * 1.25);
        casterFeet = source.y - casterH * 0.72; // approx feet of the eye-high position
        buildHide();
    }

    /** Scale a design-tick beat to this cast's duration. */
    private int beat(int designTick) {
        // Never returns 0. At beatScale 0.5, CRASH_TICK 34 maps to tick 17 and WAVE_TICK 22 to
        // tick 11. Tiny design ticks all collapse to 1.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    private float beatF(int designTick) {
        return designTick * beatScale;
    }

    private double fieldSize() {
        return Math.max(1.0, targetBox.getSize());
    }

    /** Centre of the hide: the caster, pulled back against the aim direction. */
    private Vec3 hideCentre() {
        return new Vec3(source.x, casterFeet + casterH * 0.52, source.z)
                .subtract(dir.scale(casterH * 0.22));
    }

    private float hideRadius() {
        return (float) (casterH * 0.30);
    }

    private void buildHide() {
        for (int i = 0; i < HIDE_PLATES; i++) {
            Scale s = new Scale();
            // deterministic unit normal (golden spiral on the hide sphere)
            double y = 1 - (i / (double) (HIDE_PLATES - 1)) * 1.45; // -0.45..1 (whole body, mostly up)
            double r = Math.sqrt(Math.max(0, 1 - y * y));
            // Successive plates turn by the golden angle, which spreads them evenly around the
            // spiral with no repeating columns.
            double a = GOLDEN * i;
            s.nrm = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r).normalize();
            s.phase = rnd.nextDouble() * Math.PI * 2;
            s.crook = (rnd.nextDouble() - 0.5) * 0.8;
            s.size = 0.75 + rnd.nextDouble() * 0.5;
            s.spin = (rnd.nextDouble() - 0.5) * 0.3;
            hide.add(s);
        }
        for (int i = 0; i < hide.size(); i++) {
            Scale s = hide.get(i);
            // Starting below -1, the lowest possible dot of unit vectors, guarantees every plate
            // gets a neighbour: the other plate whose normal is closest to its own.
            double best = -2;
            for (int j = 0; j < hide.size(); j++) {
                if (j == i) {
                    continue;
                }
                double d = s.nrm.dot(hide.get(j).nrm);
                if (d > best) {
                    best = d;
                    s.neighbour = j;
                }
            }
        }
    }

    /** How far one plate stands off the hide at time t (per-plate phase offset). */
    private double lift(Scale s, float t) {
        double base = hideRadius() * 0.34 * bristle;
        double knock = Math.max(0, Math.sin(t * SHIVER_RATE + s.phase));
        // Lift for one plate: bristle sets the amplitude, the positive half of a phased sine makes
        // each plate knock in turn, and clash adds a shared 25% push. Loosening scales the whole
        // lift down by up to 35%.
        return base * (knock + 0.25 * clash) * (1 - 0.35 * loosen);
    }

    /** World position of a plate (same formula in every pass → zero drift). */
    private Vec3 seat(Scale s, float t) {
        Vec3 raw = hideCentre().add(s.nrm.scale(hideRadius() + lift(s, t)));
        // clamp above the ground so standing stays readable
        return new Vec3(raw.x, Math.max(floorY + plateSize(s) * 1.2, raw.y), raw.z);
    }

    // ── the waves: ranks of plate rolling to the target ──

    private float run(Wave w, float t) {
        // Progress 0..1 of a wave from source to impactPoint. It is clamped, so t before birth
        // reads as 0 and t after arrival as 1.
        return Math.max(0f, Math.min(1f, (t - w.born) / w.flight));
    }

    private Vec3 waveCentre(Wave w, float t) {
        float p = run(w, t);
        Vec3 at = source.lerp(impactPoint, p);
        return new Vec3(at.x, Math.max(floorY + fieldSize() * 0.35, at.y), at.z);
    }

    private double waveRadius(Wave w, float t) {
        float p = run(w, t);
        double open = w.big ? 0.8 + p * 2.6 : 0.45 + p * 1.55;
        return fieldSize() * open;
    }

    private void throwWave(boolean big) {
        Wave w = new Wave();
        w.born = age;
        w.big = big;
        // A 3-tick floor keeps run() from dividing by a very small flight. At design timing the
        // big wave flies beat(4), so launching at CRASH_LAUNCH 30 lands it on CRASH_TICK 34. With
        // compressed beats the rounding can shift arrival a tick away from the strike.
        w.flight = Math.max(3, beat(big ? CRASH_FLIGHT : WAVE_FLIGHT));
        w.phase = rnd.nextDouble() * Math.PI * 2;
        waves.add(w);
    }

    // ──────────────────────────── tick ────────────────────────────

    @Override
    protected void onTick() {
        // Per-tick decays. clash falls to about 0.11 within 10 ticks. crash needs about 25 ticks
        // to drop below the 0.03 draw cutoff in renderCrash.
        clash *= 0.80f;
        crash *= 0.87f;

        if (age == 1) {
            // the caster channels through the whole clanging phase
            channelSelf(beatF(CLANG_END));
            sound(source, SoundEvents.CHAIN_PLACE, 0.8f, 0.85f);
            sound(source, SoundEvents.NETHERITE_BLOCK_BREAK, 0.6f, 1.4f);
            sound(source, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.7f, 0.8f);
        }

        if (age <= beat(RATTLE_END)) {
            // the hide draws in on itself, plate by plate, clanging as it forms
            bristle = Math.min(1f, bristle + 1f / Math.max(2, beat(RATTLE_END)));
            gatherSelf(0.8f);
            if (age % 2 == 0) {
                sound(source, SoundEvents.CHAIN_HIT, 0.45f + bristle * 0.3f, 0.9f + rnd.nextFloat() * 0.6f);
                sound(source, SoundEvents.COPPER_HIT, 0.35f, 1.2f + bristle * 0.5f);
            }
            if (age % 5 == 0) {
                sound(source, SoundEvents.CHAIN_BREAK, 0.4f, 1.5f);
            }
            for (int i = 0; i < 2; i++) {
                Scale s = hide.get(rnd.nextInt(hide.size()));
                mote(seat(s, age), s.nrm.scale(0.03).add(jitter(0.02)),
                        7 + rnd.nextInt(4), 0.04f, STEEL, PLATE, 0f, 0.92f);
            }
        } else {
            // After the rattle, bristle keeps topping up to 1 in case the scaled rattle was too
            // short to fill it.
            bristle = Math.min(1f, bristle + 0.05f);
        }

        for (int i = 0; i < WAVE_TICK.length; i++) {
            // wavesThrown == i together with the break below releases at most one wave per tick,
            // and always in order. If scaling puts two beats on the same tick, the second wave
            // comes out one tick later instead of being lost.
            if (wavesThrown == i && age >= beat(WAVE_TICK[i])) {
                wavesThrown++;
                clash = 1f;
                throwWave(false);
                thrustSelf(0f);
                traumaNear(0.12f + i * 0.04f, 24);
                if (i == 1) {
                    // the second wave rings heavier than the other two
                    sound(source, SoundEvents.NETHERITE_BLOCK_BREAK, 0.9f, 0.85f);
                    sound(source, SoundEvents.METAL_BREAK, 0.8f, 0.7f);
                } else {
                    sound(source, SoundEvents.ANVIL_LAND, 0.85f, 1.45f - i * 0.15f);
                }
                sound(source, SoundEvents.CHAIN_HIT, 0.7f, 0.9f - i * 0.12f);
                sound(source, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5f, 1.3f - i * 0.15f);
                for (int k = 0; k < 12; k++) {
                    Scale s = hide.get(rnd.nextInt(hide.size()));
                    mote(seat(s, age), s.nrm.scale(0.10 + rnd.nextDouble() * 0.08),
                            9 + rnd.nextInt(5), 0.05f, STEEL, WHITE, 0f, 0.93f);
                }
                break;
            }
        }
        if (age > beat(RATTLE_END) && age < beat(CLANG_END) && age % 3 == 0) {
            sound(source, SoundEvents.COPPER_HIT, 0.35f, 0.8f + rnd.nextFloat() * 0.7f);
        }

        // Checked before the strike below, so on a tick where both beats coincide the big wave
        // exists before the impact.
        if (age >= beat(CRASH_LAUNCH) && !crashLaunched) {
            // launch the big crashing wave
            crashLaunched = true;
            clash = 1f;
            throwWave(true);
            sound(source, SoundEvents.ANVIL_USE, 0.9f, 0.6f);
            sound(source, SoundEvents.CHAIN_BREAK, 0.7f, 0.7f);
        }
        if (age >= beat(CRASH_TICK) && !crashed) {
            crashed = true;
            crash = 1f;
            strikeTarget(1.4f, AbstractMoveFx.React.RATTLE);
            traumaNear(0.75f, 34);
            sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 0.85f, 1.35f);
            sound(targetCenter, SoundEvents.ANVIL_LAND, 1.0f, 0.75f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.55f);
            // plate fragments thrown out around the target
            for (int i = 0; i < 32; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                mote(targetCenter.add(out.scale(fieldSize() * 0.45)),
                        out.scale(0.20 + rnd.nextDouble() * 0.30).add(0, 0.05, 0),
                        12 + rnd.nextInt(9), 0.06f, rnd.nextBoolean() ? STEEL : WHITE,
                        PLATE, 0.012f, 0.94f);
            }
        }
        if (age >= beat(CRASH_TICK) && age < beat(CRASH_END)) {
            pressTarget(0.4f);
        }

        if (age >= beat(CRASH_END)) {
            // the hide loosens
            loosen = Math.min(1f, loosen + 0.09f);
            if (age % 6 == 0) {
                sound(source, SoundEvents.CHAIN_HIT, 0.3f, 0.65f);
                sound(source, SoundEvents.COPPER_PLACE, 0.3f, 0.7f);
            }
        }
        if (age >= beat(DROP_TICK) && !dropped) {
            dropped = true;
            // one plate lets go of the hide and falls
            Scale s = hide.get(hide.size() / 3);
            s.dropped = true;
            s.pos = seat(s, age);
            s.vel = s.nrm.scale(0.05).add(0, -0.02, 0);
            sound(s.pos, SoundEvents.METAL_BREAK, 0.6f, 0.9f);
            sound(s.pos, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.5f, 0.6f);
        }
        advanceDropped();
    }

    /** The one unbound plate tumbling to the ground. */
    private void advanceDropped() {
        for (Scale s : hide) {
            if (!s.dropped || s.landed) {
                continue;
            }
            // Gravity 0.032 per tick, then 3% drag. The order means drag also damps the gravity
            // just added.
            s.vel = s.vel.add(0, -0.032, 0).scale(0.97);
            Vec3 next = s.pos.add(s.vel);
            s.turned += s.spin;
            // Forces a landing one beat-tick before MOVE_END, so the plate always ends on the
            // ground even if it has not fallen far enough. It rests 0.06 above the floor to avoid
            // z-fighting with it.
            if (next.y <= floorY + 0.06 || age >= beat(MOVE_END) - 1) {
                next = new Vec3(next.x, floorY + 0.06, next.z);
                s.landed = true;
                sound(next, SoundEvents.COPPER_HIT, 0.5f, 0.8f);
                sound(next, SoundEvents.CHAIN_PLACE, 0.4f, 0.7f);
            }
            s.pos = next;
        }
    }

    // ─────────────────────────── render ───────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderHideEdges(buffer, cam, camLeft, camUp, t);
        renderWaves(buffer, cam, camLeft, camUp, t, true);
        renderCrash(buffer, cam, t);
        renderSink(buffer, cam, t);
    }

    /** The lit plate edges + a capped number of links between neighbouring plates. */
    private void renderHideEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bristle <= 0.03f) {
            return;
        }
        float alpha = bristle * fade * (1f - loosen * 0.75f);
        if (alpha <= 0.02f) {
            return;
        }
        int knocks = 0;
        for (Scale s : hide) {
            if (s.dropped) {
                continue;
            }
            Vec3[] c = corners(s, t);
            // each plate's free edge
            FxGeometry.cylinder(buffer, cam, c[3], c[2], (float) (plateSize(s) * 0.10),
                    (float) (plateSize(s) * 0.10), 4, WHITE, STEEL, 0.9f * alpha, 0.5f * alpha);
            if (knocks < MAX_KNOCKS && s.neighbour >= 0) {
                double wave = Math.sin(t * SHIVER_RATE + s.phase);
                // Draws a link only in the short span just after this plate's shiver crosses zero
                // going down, so links flicker in a travelling pattern. At most MAX_KNOCKS are
                // drawn per frame. A dropped neighbour ends this plate's work early.
                if (wave <= 0 && wave >= -0.28) {
                    Scale n = hide.get(s.neighbour);
                    if (n.dropped) {
                        continue;
                    }
                    Vec3[] nc = corners(n, t);
                    Vec3 mid = c[2].add(c[3]).scale(0.5);
                    Vec3 nmid = nc[2].add(nc[3]).scale(0.5);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, mid, nmid,
                            (float) (plateSize(s) * 0.12), WHITE, 0.9f * alpha);
                    knocks++;
                }
            }
        }
    }

    /** The end-beat sink: a ring narrowing and sinking toward the caster's feet. */
    private void renderSink(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < beatF(CRASH_END)) {
            return;
        }
        // Normalised 0..1 over the crash-end to move-end span. The 1-tick floor on the divisor
        // avoids a division by zero when those beats collapse together.
        float k = (t - beatF(CRASH_END)) / Math.max(1f, beatF(MOVE_END) - beatF(CRASH_END));
        if (k >= 1f) {
            return;
        }
        float a = (1f - k) * 0.80f * fade;
        if (a <= 0.02f) {
            return;
        }
        // the ring narrows and sinks, colour fading from rim to dull plate
        double r = hideRadius() * (1.45 - 0.7 * k);
        double y = source.y + (casterFeet - source.y) * k;
        float tube = hideRadius() * 0.06f;
        int colour = FxGeometry.lerpColor(RIM, PLATE_DULL, k);
        Vec3 c = new Vec3(hideCentre().x, y, hideCentre().z);
        Vec3 prev = c.add(ringPoint(0, r));
        for (int i = 1; i <= SINK_SEGMENTS; i++) {
            // PI/10 times SINK_SEGMENTS (20) is a full circle, so the ring closes only while the
            // segment count stays 20.
            Vec3 next = c.add(ringPoint(Math.PI / 10 * i, r));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, 4, colour, PLATE_DULL,
                    a, 0.6f * a);
            prev = next;
        }
    }

    private Vec3 ringPoint(double ang, double radius) {
        Vec3 side = dir.cross(UP);
        // If the aim is straight up or down the cross product vanishes, so world X is used as the
        // side axis instead.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 fwd = UP.cross(side).normalize();
        return side.scale(Math.cos(ang) * radius).add(fwd.scale(Math.sin(ang) * radius));
    }

    /** The waves: one ring each, plate ranks along it, the roll behind. */
    private void renderWaves(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t, boolean lit) {
        for (Wave w : waves) {
            float p = run(w, t);
            // Only waves in flight are drawn. A wave that has arrived stays in the list but is
            // skipped from then on.
            if (t < w.born || p >= 1f) {
                continue;
            }
            Vec3 c = waveCentre(w, t);
            double r = waveRadius(w, t);
            float a = (w.big ? 0.95f : 0.75f) * (1f - p * 0.35f) * fade;
            if (a <= 0.02f) {
                continue;
            }
            if (lit) {
                // the rim: one heavy ring, skipping segments at the floor
                Vec3 prev = c.add(aroundAim(0).scale(r));
                for (int i = 1; i <= WAVE_SEGMENTS; i++) {
                    double ang = Math.PI * 2 / WAVE_SEGMENTS * i;
                    Vec3 next = c.add(aroundAim(ang).scale(r));
                    // A segment is skipped only when both of its ends lie near or below the floor,
                    // so the ring looks cut by the ground.
                    if (prev.y > floorY + 0.1 || next.y > floorY + 0.1) {
                        float hot = 0.6f + 0.4f * (float) Math.abs(Math.sin(ang * 3 + w.phase));
                        FxGeometry.cylinder(buffer, cam, prev, next, (float) (r * 0.045),
                                (float) (r * 0.045), WAVE_SIDES, WHITE, STEEL, a, a * hot);
                    }
                    prev = next;
                }
                // wave body trailing behind the rim
                float back = Math.max(0f, p - 0.22f);
                Vec3 tail = source.lerp(impactPoint, back);
                tail = new Vec3(tail.x, Math.max(floorY + fieldSize() * 0.35, tail.y), tail.z);
                FxGeometry.cylinder(buffer, cam, tail, c, (float) (r * 0.45), (float) r,
                        18, STEEL, WHITE, 0f, 0.18f * a);
                // ground ring under the wave
                Vec3 g = new Vec3(c.x, floorY + 0.05, c.z);
                FxGeometry.ring(buffer, cam, g.x, g.y, g.z, (float) r, (float) (r * 0.2), PLATE,
                        0.3f * a, 26);
            }
            // the plate ranks along the rim (both passes; shadow reads as mass)
            for (int i = 0; i < RIM_PLATES; i++) {
                double ang = w.phase + Math.PI * 2 / RIM_PLATES * i;
                Vec3 out = aroundAim(ang);
                double jig = 1 + 0.1 * Math.sin(t * SHIVER_RATE * 1.6 + i);
                Vec3 at = c.add(out.scale(r * jig));
                // Plates that would sink into the floor are skipped rather than clamped, in both
                // passes alike.
                if (at.y < floorY + 0.12) {
                    continue;
                }
                double half = r * 0.10;
                Vec3 along = aroundAim(ang + Math.PI / 2).scale(half);
                Vec3 thick = dir.scale(half * 0.8);
                Vec3 up = out.scale(half * 1.1);
                if (lit) {
                    FxGeometry.cylinder(buffer, cam, at.add(along).add(up),
                            at.subtract(along).add(up), (float) (half * 0.16), (float) (half * 0.16),
                            4, WHITE, STEEL, a, 0.6f * a);
                } else {
                    Vec3 p0 = at.add(along).add(thick);
                    Vec3 p1 = at.subtract(along).add(thick);
                    Vec3 p2 = at.subtract(along).add(up);
                    Vec3 p3 = at.add(along).add(up);
                    FxGeometry.quadShaded(buffer, cam, p0.x, p0.y, p0.z, PLATE_DEEP, 0.75f * a,
                            p1.x, p1.y, p1.z, PLATE_DEEP, 0.75f * a, p2.x, p2.y, p2.z, PLATE, 0.6f * a,
                            p3.x, p3.y, p3.z, PLATE, 0.6f * a);
                }
            }
        }
    }

    /** The great crash: a ring of plates spreading out around the target. */
    private void renderCrash(VertexConsumer buffer, Vec3 cam, float t) {
        if (crash <= 0.03f) {
            return;
        }
        float a = crash * fade;
        // spread grows as crash decays, so the ring widens and the shards lengthen while the whole
        // crash fades.
        float spread = 1f - crash;
        double half = fieldSize() * 0.18;
        // the plate ring, slowly turning and widening as the crash fades
        for (int i = 0; i < RIM_PLATES; i++) {
            double ang = Math.PI * 2 / RIM_PLATES * i + t * 0.05;
            Vec3 out = aroundAim(ang);
            Vec3 at = targetCenter.add(out.scale(fieldSize() * 0.42 + half * spread * 0.5));
            if (at.y < floorY + half) {
                continue;
            }
            Vec3 along = aroundAim(ang + Math.PI / 2).scale(half);
            Vec3 thick = dir.scale(half * 0.9);
            Vec3 p0 = at.add(along).add(thick);
            Vec3 p1 = at.subtract(along).add(thick);
            Vec3 p2 = at.subtract(along).subtract(thick);
            Vec3 p3 = at.add(along).subtract(thick);
            FxGeometry.quadShaded(buffer, cam, p0.x, p0.y, p0.z, WHITE, a, p1.x, p1.y, p1.z, STEEL, a,
                    p2.x, p2.y, p2.z, PLATE, 0.8f * a, p3.x, p3.y, p3.z, PLATE, 0.8f * a);
            // shards flying outward from each plate, kept above the floor
            for (int k = 0; k < 2; k++) {
                Vec3 base = at.add(along.scale(k == 0 ? 0.45 : -0.45));
                Vec3 tip = base.add(out.scale(half * (0.6 + 2.4 * spread))).add(0, half * spread * (k == 0 ? 0.9 : -0.4), 0);
                // Shard tips are clamped just above the floor so the downward shard never pokes
                // through the ground.
                if (tip.y < floorY + 0.08) {
                    tip = new Vec3(tip.x, floorY + 0.08, tip.z);
                }
                FxGeometry.shard(buffer, cam, base, tip, (float) (half * 0.34), PLATE, WHITE, 0.75f * a);
            }
        }
        // the flash disc over the crash point
        FxGeometry.disc(buffer, cam, targetCenter.subtract(dir.scale(fieldSize() * 0.4)), dir,
                (float) (fieldSize() * 1.0 * crash), 16, WHITE, STEEL, 0.4f * a, 0f);
    }

    // ──────────────────────────── dark pass ────────────────────────────

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // the dark plate faces of the hide, dulling as it loosens
        if (bristle > 0.03f) {
            float alpha = bristle * fade;
            int body = FxGeometry.lerpColor(PLATE, PLATE_DULL, loosen);
            int deep = FxGeometry.lerpColor(PLATE_DEEP, PLATE_DULL, loosen * 0.6f);
            for (Scale s : hide) {
                if (s.dropped) {
                    continue;
                }
                Vec3[] c = corners(s, t);
                FxGeometry.quadShaded(fog, cam, c[0].x, c[0].y, c[0].z, deep, 0.8f * alpha,
                        c[1].x, c[1].y, c[1].z, deep, 0.8f * alpha, c[2].x, c[2].y, c[2].z, body,
                        0.7f * alpha, c[3].x, c[3].y, c[3].z, body, 0.7f * alpha);
            }
        }
        // the dark plate ranks of the waves
        renderWaves(fog, cam, camLeft, camUp, t, false);
        renderDroppedPlate(fog, cam, t);
    }

    /** The dropped plate's dark silhouette, falling or lying on the ground. */
    private void renderDroppedPlate(VertexConsumer fog, Vec3 cam, float t) {
        for (Scale s : hide) {
            if (!s.dropped) {
                continue;
            }
            // Between ticks a falling plate is extrapolated along vel by the partial tick (t -
            // age) so it moves smoothly. A landed plate is drawn exactly at pos.
            Vec3 at = s.pos.add(s.landed ? Vec3.ZERO : s.vel.scale(Math.max(0, t - age)));
            double half = plateSize(s);
            Vec3 face = s.landed ? UP : s.nrm;
            Vec3 u = face.cross(dir);
            u = u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
            Vec3 v = u.cross(face).normalize();
            double turn = s.turned;
            Vec3 su = u.scale(Math.cos(turn) * half).add(v.scale(Math.sin(turn) * half));
            Vec3 sv = u.scale(-Math.sin(turn) * half).add(v.scale(Math.cos(turn) * half));
            Vec3 p0 = at.add(su).add(sv);
            Vec3 p1 = at.subtract(su).add(sv);
            Vec3 p2 = at.subtract(su).subtract(sv);
            Vec3 p3 = at.add(su).subtract(sv);
            FxGeometry.quadShaded(fog, cam, p0.x, p0.y, p0.z, PLATE_DEEP, 0.8f * fade, p1.x, p1.y, p1.z,
                    PLATE_DEEP, 0.8f * fade, p2.x, p2.y, p2.z, PLATE_DULL, 0.7f * fade, p3.x, p3.y, p3.z,
                    PLATE_DULL, 0.7f * fade);
        }
    }

    // ─────────────────── ONE shared plate silhouette ───────────────────

    private double plateSize(Scale s) {
        return hideRadius() * 0.22 * s.size;
    }

    /**
     * The four corners of one plate: a tilted quad on the hide skin, its hinge edge
     * pulled in toward the body by the plate's lift. Both render passes derive
     * from this single shape.
     */
    private Vec3[] corners(Scale s, float t) {
        Vec3 at = seat(s, t);
        double half = plateSize(s);
        Vec3 tangentA = s.nrm.cross(UP);
        // A plate whose normal points straight up has no usable cross with UP, so it falls back to
        // the aim direction, then to world X.
        tangentA = tangentA.lengthSqr() < 1e-6 ? s.nrm.cross(dir) : tangentA;
        tangentA = tangentA.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : tangentA.normalize();
        Vec3 tangentB = s.nrm.cross(tangentA).normalize();
        // plate crooks slightly off the skin; loosens with `loosen`
        double tilt = s.crook * (0.35 + 0.65 * loosen) + 0.15 * Math.sin(t * SHIVER_RATE + s.phase);
        Vec3 out = s.nrm.scale(Math.cos(tilt)).add(tangentB.scale(Math.sin(tilt)));
        // rectangular plate: hinged at the body, free edge standing clear
        Vec3 hinge = at.subtract(tangentB.scale(half)).subtract(s.nrm.scale(lift(s, t) * 0.8));
        Vec3 topMid = at.add(tangentB.scale(half)).add(out.scale(half * 0.5));
        Vec3 sideA = tangentA.scale(half * 0.8);
        return new Vec3[] {
            hinge.subtract(sideA), hinge.add(sideA),
            topMid.add(sideA), topMid.subtract(sideA)
        };
    }
}
