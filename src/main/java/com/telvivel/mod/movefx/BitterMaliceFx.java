/*
 * Plays a timed ice effect in five phases: a dark, frosted front crawls along the floor to the
 * target, a grey shell climbs the target, a face forms above it and holds, and then the face
 * shatters into splinters and leaves icicles hanging. onTick drives the timeline with sounds,
 * particles, target reactions and splinter physics. renderCore draws the pale frost layer and
 * renderDark draws the dark fog layer, both from the same frost list, splinter list, phase flags
 * and age. Every phase boundary comes from beat(), which rescales a 52-tick reference timeline, so
 * the tick logic and both renderers agree on when each phase starts.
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

final class BitterMaliceFx extends AbstractMoveFx {

    /**
     * Opaque ARGB colours shared by particles and both render layers; VOID only fills the eye
     * sockets of the dark face.
     */
    private static final int DEAD_GREY = 0xFF8A8D90;
    private static final int GREY_DARK = 0xFF3B3E42;
    private static final int HUSK = 0xFF5A5C60;
    private static final int FROST = 0xFFB9A6DC;
    private static final int FROST_PALE = 0xFFE6DDFA;
    private static final int VOID = 0xFF0C0B10;

    /**
     * Phase marks on the 52-tick reference timeline, read only through beat(); at duration 26 the
     * crawl ends at 9, the climb and face both at 16, the hold at 18, the break at 19 and the hang
     * at 21.
     */
    private static final int CANON_TICKS = 52;
    private static final int CRAWL_END_CANON = 18;
    private static final int CLIMB_END_CANON = 32;
    private static final int FACE_CANON = 32;
    private static final int HOLD_CANON = 36;
    private static final int BREAK_CANON = 38;
    private static final int HANG_CANON = 42;

    /**
     * MAX_FROST caps the frost list, so a long crawl stops planting spikes once 48 exist.
     */
    private static final int FRONT_PANELS = 18;
    private static final int FRONT_ROWS = 3;
    private static final int LANE_STRIPS = 8;
    private static final int MAX_FROST = 48;
    private static final int FROST_PER_TICK = 2;
    private static final int CLIMB_CRYSTALS = 14;
    private static final int MOUTH_TEETH = 7;
    private static final int SPLINTERS = 14;
    private static final int HANGING_ICICLES = 8;
    private static final int HUSK_SECTIONS = 6;

    /**
     * A quarter turn in radians, used as a latitude bound for the hemisphere bands.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * A floor spike planted during the crawl; born is the tick it was planted, and both renderers
     * grow it over the six ticks after that.
     */
    private static final class Frost {
        Vec3 at;
        float height;
        double yaw;
        int born;
    }

    /**
     * A fragment of the shattered face; prev holds the previous tick's position so rendering can
     * interpolate between ticks, and it is removed once age reaches life.
     */
    private static final class Splinter {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        int age;
        int life;
    }

    private final List<Frost> frost = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    /**
     * One-shot guards, so each phase's opening burst fires once however many ticks fall inside the
     * phase.
     */
    private boolean poured;
    private boolean arrived;
    private boolean faced;
    private boolean held;
    private boolean broke;
    private boolean hanging;
    /**
     * Starting at -99 lets the first climb step sound play at once, because age minus -99 already
     * clears the six-tick gap.
     */
    private int lastStepTick = -99;

    BitterMaliceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    // Maps a tick on the reference timeline onto this instance's duration.
    private int beat(int canon) {
        // Rounds canon × duration / 52 and never returns below 1, so phase lengths used as
        // divisors stay nonzero; duration 40 gives beat(18) = round(13.85) = 14.
        return Math.max(1, Math.round(canon * (float) duration / CANON_TICKS));
    }

    /**
     * All floor effects sit at the bottom of the target's box, including the lane start under the
     * source's x and z.
     */
    private double floorY() {
        return targetBox.minY;
    }

    private Vec3 laneStart() {
        return new Vec3(source.x, floorY() + 0.03, source.z);
    }

    private Vec3 laneEnd() {
        return new Vec3(targetCenter.x, floorY() + 0.03, targetCenter.z);
    }

    /**
     * Smoothstep clamped to 0..1, for example 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float ease(float k) {
        if (k < 0f) {
            return 0f;
        }
        if (k > 1f) {
            return 1f;
        }
        return k * k * (3f - 2f * k);
    }

    private float crawl(float t) {
        // Rises from 0 to 1 over the first beat(18) ticks and stays at 1 afterwards, so the front
        // rests at the lane end once the crawl is over.
        return ease(t / beat(CRAWL_END_CANON));
    }

    private float climb(float t) {
        // Stays 0 until the crawl ends, then eases to 1 at the climb mark; at duration 52, t = 25
        // gives (25 - 18) / 14 = 0.5, which eases to 0.5. The max(1, ...) keeps the divisor
        // nonzero when both marks round to the same tick.
        int from = beat(CRAWL_END_CANON);
        int to = beat(CLIMB_END_CANON);
        return ease((t - from) / Math.max(1, to - from));
    }

    private Vec3 frontPoint(float t) {
        return laneStart().lerp(laneEnd(), crawl(t));
    }

    private double laneHalf() {
        // Half-width of the lane is 1.35 × the target's width, with a minimum of 1.0; a width of
        // 0.6 gives 0.81, which is raised to 1.0.
        return Math.max(1.0, targetBox.getXsize() * 1.35);
    }

    private Vec3 lateral() {
        // Turns the horizontal aim a quarter turn, so (1,0,0) becomes (0,0,1). When the aim is
        // vertical or zero, it falls back to +X instead of normalising a zero vector; flat() uses
        // the same fallback.
        Vec3 f = new Vec3(dir.x, 0.0, dir.z);
        f = f.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : f.normalize();
        return new Vec3(-f.z, 0.0, f.x);
    }

    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0.0, dir.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : f.normalize();
    }

    private Vec3 edgePoint(float t, float u, int row) {
        Vec3 c = frontPoint(t);
        // u runs from -1 to 1 across the lane, and the bow pushes the middle ahead of the sides.
        // With laneHalf 1 and row 0, u = 0 leads by 0.35 and u = ±1 by 0; each further row trails
        // 0.42 more, so the centre of row 1 sits 0.07 behind the front point.
        double bow = (1.0 - u * u) * laneHalf() * 0.35 - row * laneHalf() * 0.42;
        return c.add(lateral().scale(u * laneHalf()))
                .add(flat().scale(bow));
    }

    private float edgeHeight(float t, float u, int row) {
        // The base height is max(0.3, 0.22 × target height). The scallop swings between 0.44 and
        // 1.0 and drifts with t, and each row loses 28%, so row 2 keeps 0.44 of row 0's height.
        double base = Math.max(0.3, targetBox.getYsize() * 0.22);
        double scallop = 0.72 + 0.28 * Math.sin(u * 7.0 + t * 0.35);
        return (float) (base * scallop * (1.0 - row * 0.28));
    }

    private double climbY(float t) {
        return targetBox.minY + targetBox.getYsize() * Math.min(1f, climb(t));
    }

    private Vec3 facePoint() {
        // Raised 0.85 radius above the top of the box and shifted 0.25 radius against the
        // horizontal aim.
        return new Vec3(targetCenter.x, targetBox.maxY + faceRadius() * 0.85, targetCenter.z)
                .subtract(flat().scale(faceRadius() * 0.25));
    }

    private float faceRadius() {
        return (float) Math.max(0.4, targetBox.getXsize() * 0.55);
    }

    private float faceForm(float t) {
        // Ramps from 0 to 1 between the face mark and the hold mark; all face sizes and alphas
        // scale by this value.
        return ease((t - beat(FACE_CANON)) / Math.max(1, beat(HOLD_CANON) - beat(FACE_CANON)));
    }

    @Override
    protected void onTick() {
        int crawlEnd = beat(CRAWL_END_CANON);
        int climbEnd = beat(CLIMB_END_CANON);
        int faceAt = beat(FACE_CANON);
        int holdAt = beat(HOLD_CANON);
        int breakAt = beat(BREAK_CANON);
        int hangAt = beat(HANG_CANON);

        // Runs before any return, so splinters keep falling during every phase, including the
        // silent hold.
        advanceSplinters();
        if (age < breakAt) {
            braceSelf(0.35f);
        }
        if (age >= faceAt && age < holdAt) {
            gatherSelf(0.7f);
        }

        if (age < crawlEnd) {
            if (!poured) {
                poured = true;
                sound(laneStart(), SoundEvents.SOUL_ESCAPE.value(), 0.7f, 1.4f);
                sound(laneStart(), SoundEvents.POWDER_SNOW_BREAK, 0.5f, 0.7f);
            }
            // A drip every fourth tick and a glass click every third, each at a randomised pitch,
            // follow the moving front.
            if (age % 4 == 0) {
                sound(frontPoint(age), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.18f, 0.85f + rnd.nextFloat() * 0.35f);
            }
            if (age % 3 == 0) {
                sound(frontPoint(age), SoundEvents.GLASS_PLACE, 0.2f, 1.5f + rnd.nextFloat() * 0.4f);
            }
            plantFrost(age);
            // Three grey puffs per tick are spread across ±0.95 of the leading row and drift
            // forward and slightly up.
            for (int i = 0; i < 3; i++) {
                Vec3 at = edgePoint(age, (rnd.nextFloat() - 0.5f) * 1.9f, 0);
                puff(at.add(0.0, 0.05, 0.0), flat().scale(0.02).add(0.0, 0.012, 0.0),
                        26 + rnd.nextInt(12), 0.3f, 0.025f, GREY_DARK, 0.28f);
            }
            return;
        }

        // This branch runs from the crawl end up to the face mark, which is the same reference
        // tick as the climb end.
        if (age < faceAt) {
            if (!arrived) {
                arrived = true;
                sound(ground(), SoundEvents.PLAYER_HURT_FREEZE, 0.55f, 0.8f);
                sound(ground(), SoundEvents.POWDER_SNOW_STEP, 0.5f, 0.6f);
                // The arrival burst sends ten puffs outward at random angles, starting half the
                // target's width from its feet.
                for (int i = 0; i < 10; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                    puff(ground().add(out.scale(targetBox.getXsize() * 0.5)).add(0.0, 0.05, 0.0),
                            out.scale(0.02).add(0.0, 0.03, 0.0), 30 + rnd.nextInt(12), 0.3f, 0.03f, GREY_DARK, 0.3f);
                }
            }
            pressTarget(0.35f);
            // A step sound plays at most once every six ticks, and its pitch rises from 0.8 to 1.7
            // as the climb goes from 0 to 1.
            if (age - lastStepTick >= 6 && age < climbEnd) {
                lastStepTick = age;
                sound(new Vec3(targetCenter.x, climbY(age), targetCenter.z), SoundEvents.AMETHYST_BLOCK_PLACE,
                        0.35f, 0.8f + climb(age) * 0.9f);
            }
            // Each tick adds two motes on a ring at the current climb height, drifting upward.
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 on = MoveFxDraw.onFlatRing(new Vec3(targetCenter.x, climbY(age), targetCenter.z),
                        (float) (targetBox.getXsize() * 0.55), a);
                mote(on, new Vec3(0.0, 0.02, 0.0).add(jitter(0.01)), 16 + rnd.nextInt(8), 0.05f,
                        FROST_PALE, FROST, -0.002f, 0.96f);
            }
            return;
        }

        if (!faced) {
            faced = true;
            sound(facePoint(), SoundEvents.WARDEN_TENDRIL_CLICKS, 0.55f, 1.3f);
            sound(facePoint(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.5f);
            // Sixteen motes start 1.8 face radii out and move inward at 0.06, converging on the
            // forming face.
            for (int i = 0; i < 16; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(facePoint().add(out.scale(faceRadius() * 1.8)), out.scale(-0.06),
                        12 + rnd.nextInt(6), 0.055f, FROST_PALE, FROST, 0f, 0.93f);
            }
        }
        if (age >= holdAt && !held) {
            held = true;
            sound(facePoint(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5f, 0.5f);
        }

        // Between the hold and break marks, only the splinter update and the self brace run.
        if (age >= holdAt && age < breakAt) {
            return;
        }

        // The break fires once: sounds, screen trauma within 28 blocks, a freezing strike on the
        // target, then 14 splinters scattered within one face radius.
        if (age >= breakAt && !broke) {
            broke = true;
            sound(facePoint(), SoundEvents.GLASS_BREAK, 1.0f, 0.7f);
            sound(facePoint(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 0.6f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.85f, 0.5f);
            sound(impactPoint, SoundEvents.PLAYER_HURT_FREEZE, 0.7f, 0.9f);
            traumaNear(0.75f, 28.0);
            strikeTarget(1.4f, React.FREEZE);
            thrustSelf(0f);
            for (int i = 0; i < SPLINTERS; i++) {
                Splinter s = new Splinter();
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                s.pos = facePoint().add(out.scale(faceRadius() * rnd.nextDouble()));
                s.prev = s.pos;
                // Outward speed is 0.06 to 0.15 plus an upward kick of 0.04; life is 12 to 19
                // ticks.
                s.vel = out.scale(0.06 + rnd.nextDouble() * 0.09).add(0.0, 0.04, 0.0);
                s.size = faceRadius() * (0.14f + rnd.nextFloat() * 0.12f);
                s.yaw = rnd.nextDouble() * Math.PI * 2.0;
                s.spin = (rnd.nextDouble() - 0.5) * 0.35;
                s.life = 12 + rnd.nextInt(8);
                splinters.add(s);
            }
            // A burst of 24 frost motes and 10 grey puffs fills the space where the face was.
            for (int i = 0; i < 24; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(facePoint(), out.scale(0.12 + rnd.nextDouble() * 0.22).subtract(0.0, 0.02, 0.0),
                        18 + rnd.nextInt(10), 0.06f, FROST_PALE, FROST, 0.02f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(facePoint().add(jitter(faceRadius())), jitter(0.02).subtract(0.0, 0.01, 0.0),
                        28 + rnd.nextInt(12), 0.32f, 0.035f, GREY_DARK, 0.3f);
            }
        }

        // After the hang mark, a glass tick plays every 6 ticks, and every 9 ticks a drip plays
        // and a mote falls from the target's body.
        if (age >= hangAt) {
            if (!hanging) {
                hanging = true;
                sound(ground(), SoundEvents.POWDER_SNOW_STEP, 0.4f, 0.55f);
            }
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.GLASS_PLACE, 0.18f, 0.7f + rnd.nextFloat() * 0.2f);
            }
            if (age % 9 == 0) {
                sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.16f, 0.7f);
                mote(onTargetBody(), new Vec3(0.0, -0.05, 0.0), 18, 0.045f,
                        FROST, GREY_DARK, 0.01f, 0.97f);
            }
        }
    }

    private void plantFrost(float t) {
        // Adds up to two spikes per call and stops at 48. At duration 52 the crawl lasts 18 ticks
        // and plants 36; at duration 104 it lasts 36 ticks and stops at the cap.
        for (int i = 0; i < FROST_PER_TICK && frost.size() < MAX_FROST; i++) {
            float u = (rnd.nextFloat() - 0.5f) * 1.85f;
            // Rows 1 and 2 place spikes behind the leading edge; the point is then dropped to 0.02
            // above the floor.
            Vec3 at = edgePoint(t, u, 1 + rnd.nextInt(2));
            Frost f = new Frost();
            f.at = new Vec3(at.x, floorY() + 0.02, at.z);
            // Spike height is max(0.16, 0.1 × target height) scaled by 0.6 to 1.4.
            f.height = (float) (Math.max(0.16, targetBox.getYsize() * 0.1) * (0.6f + rnd.nextFloat() * 0.8f));
            f.yaw = rnd.nextDouble() * Math.PI * 2.0;
            f.born = age;
            frost.add(f);
        }
    }

    private void advanceSplinters() {
        // Removal goes through the iterator so splinters can be dropped during the loop.
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            s.prev = s.pos;
            // Gravity of 0.028 is applied first, then 2% drag.
            s.vel = s.vel.add(0.0, -0.028, 0.0).scale(0.98);
            s.pos = s.pos.add(s.vel);
            double rest = floorY() + s.size * 0.5;
            // On touching the floor, the splinter rests half its size above it; vertical speed is
            // zeroed, horizontal speed drops to 35% and spin to 30% on each such tick.
            if (s.pos.y < rest) {
                s.pos = new Vec3(s.pos.x, rest, s.pos.z);
                s.vel = new Vec3(s.vel.x * 0.35, 0.0, s.vel.z * 0.35);
                s.spin *= 0.3;
            }
            s.yaw += s.spin;
            if (++s.age >= s.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Frost f : frost) {
            // A spike is skipped up to its born tick and reaches full height six ticks later; its
            // tip leans 0.18 of its height along its yaw.
            float grow = Math.min(1f, (t - f.born) / 6f);
            if (grow <= 0f) {
                continue;
            }
            Vec3 tip = f.at.add(Math.cos(f.yaw) * f.height * 0.18,
                    f.height * grow, Math.sin(f.yaw) * f.height * 0.18);
            FxGeometry.segment(buffer, cam, camLeft, camUp, f.at, tip, f.height * 0.1f, FROST_PALE, 0.35f * fade);
        }

        float climb = climb(t);
        // The climb ring and crystals are drawn only while the effect is not dying.
        if (climb > 0f && !dying) {
            double y = climbY(t);
            float r = (float) (targetBox.getXsize() * 0.56);
            FxGeometry.ring(buffer, cam, targetCenter.x, y, targetCenter.z,
                    r, (float) (targetBox.getXsize() * 0.12), FROST, 0.5f * fade, 24);
            for (int i = 0; i < CLIMB_CRYSTALS; i++) {
                // Fourteen crystals are spaced evenly around the ring, which turns 0.02 radians
                // per tick; each points outward and slightly up from the ring.
                double a = i * (Math.PI * 2.0 / CLIMB_CRYSTALS) + t * 0.02;
                Vec3 on = MoveFxDraw.onFlatRing(new Vec3(targetCenter.x, y, targetCenter.z), r, a);
                Vec3 out = on.subtract(targetCenter.x, y, targetCenter.z).normalize();
                FxGeometry.shard(buffer, cam, on,
                        on.add(out.scale(targetBox.getXsize() * 0.16)).add(0.0, targetBox.getYsize() * 0.07, 0.0),
                        (float) (targetBox.getXsize() * 0.045), FROST, FROST_PALE, 0.55f * fade);
            }
        }

        float form = faceForm(t);
        // Below 0.02 the face would be nearly invisible, and after the break the splinters replace
        // it.
        if (form > 0.02f && !broke) {
            drawFaceEdges(buffer, cam, camLeft, camUp, form);
        }

        // Rises from 0 to 1 over beat(8) ticks after the hang mark; at duration 52 that runs from
        // tick 42 to tick 50.
        float hang = Math.max(0f, Math.min(1f, (t - beat(HANG_CANON)) / beat(8)));
        if (hang > 0f) {
            for (int i = 0; i < HANGING_ICICLES; i++) {
                // Eight icicles sit 45° apart, offset by 0.3 radians, rooted at 34% of the
                // target's height, and they lengthen from 0.1 to 0.26 of that height.
                double a = i * (Math.PI / 4.0) + 0.3;
                Vec3 root = MoveFxDraw.onFlatRing(new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.34, targetCenter.z),
                        (float) (targetBox.getXsize() * 0.48), a);
                double len = targetBox.getYsize() * (0.1 + 0.16 * hang);
                FxGeometry.segment(buffer, cam, camLeft, camUp, root, root.subtract(0.0, len, 0.0),
                        (float) (targetBox.getXsize() * 0.03), FROST_PALE, 0.45f * fade);
            }
        }
    }

    private void drawFaceEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float form) {
        Vec3 c = facePoint();
        Vec3 side = lateral();
        // Every size scales with r = radius × form, so the face grows out of a point.
        float r = faceRadius() * form;
        float a = 0.65f * form * fade;
        for (int s = -1; s <= 1; s += 2) {
            // Each socket sits 0.38 r to the side and 0.18 r up, ringed by six shards at 60° steps
            // in the side-and-up plane that point inward from 0.24 r to 0.14 r.
            Vec3 socket = c.add(side.scale(s * r * 0.38)).add(0.0, r * 0.18, 0.0);
            for (int i = 0; i < 6; i++) {
                double ang = i * (Math.PI / 3.0);
                Vec3 out = side.scale(Math.cos(ang)).add(0.0, Math.sin(ang), 0.0).normalize();
                FxGeometry.shard(buffer, cam, socket.add(out.scale(r * 0.24)), socket.add(out.scale(r * 0.14)),
                        r * 0.05f, FROST, FROST_PALE, a);
            }
            // The brow slopes from an outer end 0.52 r up to an inner end 0.3 r up.
            Vec3 browOut = c.add(side.scale(s * r * 0.66)).add(0.0, r * 0.52, 0.0);
            Vec3 browIn = c.add(side.scale(s * r * 0.14)).add(0.0, r * 0.3, 0.0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, browOut, browIn, r * 0.1f, FROST_PALE, a);
        }
        for (int i = 0; i < MOUTH_TEETH; i++) {
            // u runs -1, -2/3, …, 1; the end teeth hang 0.3 r below centre and the middle tooth
            // 0.5 r, and each points 0.2 r down.
            float u = ((float) i / (MOUTH_TEETH - 1) - 0.5f) * 2f;
            Vec3 root = c.add(side.scale(u * r * 0.52))
                    .subtract(0.0, r * (0.3 + 0.2 * (1f - u * u)), 0.0);
            FxGeometry.shard(buffer, cam, root, root.subtract(0.0, r * 0.2, 0.0),
                    r * 0.05f, FROST_PALE, FROST, a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float lead = Math.min(1f, crawl(t));
        if (lead > 0.02f) {
            Vec3 start = laneStart();
            Vec3 head = frontPoint(t);
            // Eight quads run from the lane start to the moving head, widening from 0.55 laneHalf
            // at the source to the full width at the head.
            for (int j = 0; j < LANE_STRIPS; j++) {
                float k0 = (float) j / LANE_STRIPS;
                float k1 = (float) (j + 1) / LANE_STRIPS;
                Vec3 p0 = start.lerp(head, k0);
                Vec3 p1 = start.lerp(head, k1);
                double w0 = laneHalf() * (0.55 + 0.45 * k0);
                double w1 = laneHalf() * (0.55 + 0.45 * k1);
                Vec3 l0 = p0.add(lateral().scale(w0));
                Vec3 r0 = p0.subtract(lateral().scale(w0));
                Vec3 l1 = p1.add(lateral().scale(w1));
                Vec3 r1 = p1.subtract(lateral().scale(w1));
                FxGeometry.quadFace(fog, cam,
                        l0.x, l0.y, l0.z, r0.x, r0.y, r0.z,
                        r1.x, r1.y, r1.z, l1.x, l1.y, l1.z,
                        GREY_DARK, 0.22f * fade);
            }
        }

        // The front walls stay at full strength until the crawl ends, then fade linearly over
        // beat(6) ticks; at duration 52, t = 21 gives 1 - 3 / 6 = 0.5.
        if (t < beat(CRAWL_END_CANON) + beat(6)) {
            float hold = t < beat(CRAWL_END_CANON) ? 1f
                    : Math.max(0f, 1f - (t - beat(CRAWL_END_CANON)) / beat(6));
            // Three rows of 18 panels each join neighbouring edge points, with each panel taking
            // its height from its left end.
            for (int row = 0; row < FRONT_ROWS; row++) {
                for (int i = 0; i < FRONT_PANELS; i++) {
                    float u0 = ((float) i / FRONT_PANELS - 0.5f) * 2f;
                    float u1 = ((float) (i + 1) / FRONT_PANELS - 0.5f) * 2f;
                    Vec3 p0 = edgePoint(t, u0, row);
                    Vec3 p1 = edgePoint(t, u1, row);
                    FxGeometry.wall(fog, cam, p0, p1, edgeHeight(t, u0, row), GREY_DARK, DEAD_GREY,
                            0.55f * hold * fade, 0f);
                }
            }
        }

        // Six stacked cylinders run from the floor to the climb height, and the top section
        // narrows from 0.58 to 0.45 of the larger horizontal size. A hemisphere caps the crown
        // once the climb passes 0.92.
        float climb = climb(t);
        if (climb > 0.01f) {
            double base = targetBox.minY;
            double crown = climbY(t);
            float wide = (float) (Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.58);
            float narrow = (float) (Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.45);
            for (int j = 0; j < HUSK_SECTIONS; j++) {
                double y0 = base + (crown - base) * j / (double) HUSK_SECTIONS;
                double y1 = base + (crown - base) * (j + 1) / (double) HUSK_SECTIONS;
                FxGeometry.cylinder(fog, cam,
                        new Vec3(targetCenter.x, y0, targetCenter.z),
                        new Vec3(targetCenter.x, y1, targetCenter.z),
                        wide, j == HUSK_SECTIONS - 1 ? narrow : wide,
                        14, GREY_DARK, HUSK, 0.52f * fade, 0.52f * fade);
            }
            if (climb > 0.92f) {
                FxGeometry.sphereBand(fog, cam, new Vec3(targetCenter.x, crown, targetCenter.z), UP,
                        (float) (Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5),
                        0f, POLE, 2, MOUTH_TEETH * 2, HUSK, GREY_DARK, 0.52f * fade, 0.42f * fade);
            }
        }

        float form = faceForm(t);
        // The dark face is a disc facing against the aim, backed by a half-sphere band, with two
        // VOID discs set slightly back as sockets.
        if (form > 0.02f && !broke) {
            Vec3 c = facePoint();
            Vec3 side = lateral();
            Vec3 back = flat().scale(-1.0);
            float r = faceRadius() * form;
            float a = 0.88f * form * fade;
            FxGeometry.disc(fog, cam, c, back, r, 16, HUSK, DEAD_GREY, a, a * 0.9f);
            FxGeometry.sphereBand(fog, cam, c.add(flat().scale(r * 0.35)), back, r,
                    -POLE, 0f, 2, MOUTH_TEETH * 2, GREY_DARK, HUSK, a, a);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 socket = c.add(side.scale(s * r * 0.38)).add(0.0, r * 0.18, 0.0)
                        .subtract(flat().scale(r * 0.06));
                FxGeometry.disc(fog, cam, socket, flat(), r * 0.22f, 10, VOID, VOID, a, a * 0.8f);
            }
        }

        if (!splinters.isEmpty()) {
            // t - age, clamped to 0..1, is the fraction between ticks; it blends position and yaw.
            // Alpha falls linearly over life, and the shape seed depends only on life.
            double pt = Math.max(0.0, Math.min(1.0, t - age));
            for (Splinter s : splinters) {
                Vec3 at = s.prev.lerp(s.pos, pt);
                float left = 1f - (float) s.age / s.life;
                FxGeometry.boulder(fog, cam, at, s.size, s.size * 0.55f, s.size * 0.22f, 0.30f,
                        4211L + s.life, s.yaw + s.spin * pt, DEAD_GREY, GREY_DARK, 0.85f * left * fade);
            }
        }

        // Each pale frost segment gets a dark shard with the same tip, lean and six-tick growth,
        // at twice its width.
        for (Frost f : frost) {
            float grow = Math.min(1f, (t - f.born) / 6f);
            if (grow <= 0f) {
                continue;
            }
            Vec3 tip = f.at.add(Math.cos(f.yaw) * f.height * 0.18,
                    f.height * grow, Math.sin(f.yaw) * f.height * 0.18);
            FxGeometry.shard(fog, cam, f.at, tip, f.height * 0.2f, DEAD_GREY, HUSK, 0.8f * fade);
        }
    }
}
