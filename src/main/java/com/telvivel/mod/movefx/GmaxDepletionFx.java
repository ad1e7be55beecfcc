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
 * Gmax Depletion: a tower rises behind the caster, locks beams onto an octahedron+cube cage
 * around the target, drains it through charges running up to the crown, then snaps the cage
 * shut and shatters it before the tower sinks back into the ground.
 */
final class GmaxDepletionFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFF2FBFF;         // beam cores, cage stars, charge heads
    private static final int CYAN = 0xFF6FE8FF;          // tower light, lock-on probes
    private static final int CYAN_PALE = 0xFFD6FAFF;     // corner struts, cube edges, ground ring
    private static final int STEEL = 0xFF5E7488;         // tower wall shading
    private static final int STEEL_DARK = 0xFF28313E;    // tower walls, base dust
    private static final int VIOLET = 0xFFA24DFF;        // drain glow, charge tails, flash
    private static final int VIOLET_DEEP = 0xFF5A1E9E;   // drain mote fade

    /** the tower rises over ticks 0-12. */
    private static final int TOWER_END = 12;
    /** the octahedron+cube net materializes ticks 12-28. */
    private static final int LATTICE_START = 12;
    private static final int CAGE_FORMED = 28;
    /** drain charges run up to the crown ticks 28-50. */
    private static final int DRAIN_START = 28;
    private static final int DRAIN_END = 50;
    /** the cage snaps shut ticks 50-54, then bursts. */
    private static final int SNAP_START = 50;
    private static final int DETONATE = 54;
    /** end of the flash window; the tower starts sinking. */
    private static final int FLASH_END = 60;
    /** the tower sinks back over ticks 60-76. */
    private static final int SINK_START = 60;
    private static final int SINK_END = 76;
    private static final int MOVE_END = 84;

    private static final int TOWER_LEVELS = 10;     // tower floors
    private static final int RANGE_BEAMS = 2;       // search beams per vertex during lock-on
    private static final int OCTA = 6;              // octahedron vertices: top, bottom, 4 equator
    private static final int CUBE = 8;              // cube corner vertices
    private static final int CAGE_VERTS = OCTA + CUBE;
    private static final int[][] EDGES = buildEdges();

    private static final double VERT_SQUASH = 0.55; // vertical squash of the cage
    private static final float CAGE_OPEN = 1.35f;
    private static final float CAGE_TIGHT = 0.95f;  // radius after the drain
    private static final float CAGE_POINT = 0.05f;  // radius at the snap

    private static final int CHARGE_TICKS = 12;     // lifetime of each charge
    private static final int CHARGE_POINTS = 4;     // ribbon points per charge
    private static final int MAX_CHARGES = 18;
    private static final int GLASS = 28;
    private static final int GLASS_LIFE = 30;       // shard lifetime

    private final List<Charge> charges = new ArrayList<>();
    private final List<Shard> glass = new ArrayList<>();

    private final double fieldY;        // ground level under the target
    private final Vec3 axis;            // horizontal caster -> target direction; the tower sits behind the caster
    private final Vec3 lateral;
    private final double bodyR;         // net radius around the body
    private final double towerSetback;
    private final double towerHeight;
    private final double towerBaseHalf;
    private final double towerTopHalf;

    private float flash;
    private boolean detonated;

    GmaxDepletionFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fieldY = targetBox.minY;
        Vec3 run = ground().subtract(new Vec3(source.x, targetBox.minY, source.z));
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        // When caster and target share the same ground column the flat run is near zero; +X is
        // used instead so normalize never divides by zero.
        this.axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        this.lateral = new Vec3(-axis.z, 0.0, axis.x);
        // The net radius follows the target's box size but never drops below 1.2 blocks, so small
        // targets still get a readable cage.
        this.bodyR = Math.max(1.2, targetBox.getSize() * 0.55);
        // Caster height above the target's ground, plus 0.6, floored at 2.4; the tower's setback,
        // height and width all scale from it.
        double userH = Math.max(2.4, source.y - fieldY + 0.6);
        this.towerSetback = Math.max(5.0, userH * 0.85);
        this.towerHeight = Math.max(14.0, userH * 1.6);
        this.towerBaseHalf = Math.max(1.6, userH * 0.18);
        // The crown section is 0.53 of the base half-width; towerCorner interpolates linearly
        // between the two per floor.
        this.towerTopHalf = towerBaseHalf * 0.53;
    }

    // -- cage geometry: an octahedron plus a cube --

    private static int[][] buildEdges() {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < OCTA; i++) {
            for (int j = i + 1; j < OCTA; j++) {
                // Octahedron vertices come in antipodal pairs (0,1), (2,3), (4,5) sharing i / 2;
                // every other pair is an edge, giving 12 edges.
                if (i / 2 != j / 2) out.add(new int[]{i, j}); // non-antipodal octahedron edges
            }
        }
        for (int i = 0; i < CUBE; i++) {
            for (int b = 0; b < 3; b++) {
                // Flipping one bit of a cube corner index moves along one axis; keeping only j > i
                // lists each of the 12 cube edges once.
                int j = i ^ (1 << b);
                if (j > i) out.add(new int[]{OCTA + i, OCTA + j}); // cube edges
            }
        }
        // EDGES holds 24 index pairs in total, octahedron edges first; renderCage tells cube edges
        // apart by their first index being at least OCTA.
        return out.toArray(new int[0][]);
    }

    private Vec3 userFeet() {
        return new Vec3(source.x, fieldY, source.z);
    }

    private Vec3 towerBase() {
        return userFeet().subtract(axis.scale(towerSetback));
    }

    /** 0..1 how far the lattice has risen out of the ground for this tick. */
    private float towerFrac(float t) {
        if (t < TOWER_END) {
            float k = Math.max(0.0f, t / TOWER_END);
            // Smoothstep k*k*(3 - 2k): the rise eases in and out, e.g. t = 6 gives k = 0.5 and a
            // height fraction of 0.5.
            return k * k * (3.0f - 2.0f * k);
        }
        if (t < FLASH_END) return 1.0f;
        // The sink runs over SINK_END - SINK_START = 16 ticks starting at FLASH_END, so the tower
        // is fully gone at tick 76 and stays at zero through MOVE_END.
        float k = (t - FLASH_END) / (float) (SINK_END - SINK_START);
        return Math.max(0.0f, 1.0f - k); // sinks back into the ground
    }

    private Vec3 towerTop(float t) {
        return towerBase().add(0.0, towerHeight * towerFrac(t), 0.0);
    }

    /** corner {sx,sz} of a level's square cross-section; the section tapers linearly upward. */
    private Vec3 towerCorner(int level, int corner, float t) {
        float k = level / (float) TOWER_LEVELS;
        double half = towerBaseHalf + (towerTopHalf - towerBaseHalf) * k;
        // Corners 0-3 go (+,+), (-,+), (-,-), (+,-) in axis/lateral signs, so consecutive corners
        // share a side and (c + 1) % 4 walks the square.
        double sx = corner == 0 || corner == 3 ? 1.0 : -1.0;
        double sz = corner == 0 || corner == 1 ? 1.0 : -1.0;
        return towerBase().add(axis.scale(sx * half))
                .add(lateral.scale(sz * half))
                .add(0.0, towerHeight * towerFrac(t) * k, 0.0);
    }

    /** lattice + beams glow cyan, drifting toward violet as they drain. */
    private int towerLight(float t) {
        return FxGeometry.lerpColor(CYAN, VIOLET, drain(t));
    }

    private float drain(float t) {
        if (t <= DRAIN_START) return 0.0f;
        return Math.min(1.0f, (t - DRAIN_START) / (float) (DRAIN_END - DRAIN_START));
    }

    // -- cage ---------------------------------------------------------------

    /** cage radius multiplier: held open, drained inward, then snapped to a point. */
    private float cageScale(float t) {
        // Outside ticks 12-54 the scale is zero, which renderCage treats as "no cage" and skips
        // drawing.
        if (t < LATTICE_START || t > DETONATE) return 0.0f;
        if (t <= CAGE_FORMED) {
            return CAGE_OPEN;
        }
        if (t <= DRAIN_END) {
            float k = (t - CAGE_FORMED) / (float) (DRAIN_END - CAGE_FORMED);
            return CAGE_OPEN + (CAGE_TIGHT - CAGE_OPEN) * k; // drains inward to 0.95
        }
        // The snap divides by DETONATE - SNAP_START while measuring from DRAIN_END; both are 50,
        // so the window is 4 ticks and k reaches 1 at tick 54.
        float k = Math.min(1.0f, (t - DRAIN_END) / (float) (DETONATE - SNAP_START));
        // Squaring k keeps the close-in slow and then fast: at tick 52 the radius is 0.95 - 0.9 *
        // 0.25 = 0.725.
        return CAGE_TIGHT + (CAGE_POINT - CAGE_TIGHT) * (k * k); // planes snap together
    }

    private Vec3 vertexDir(int i) {
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        if (i < OCTA) {
            int a = i / 2;
            double sgn = (i % 2 == 0) ? 1.0 : -1.0;
            // Index pair 4/5 is the vertical axis, squashed like the cube corners so the cage is
            // flatter than it is wide.
            if (a == 2) return up.scale(sgn * VERT_SQUASH);
            return (a == 0 ? axis : lateral).scale(sgn);
        }
        int b = i - OCTA;
        double s1 = (b & 1) == 0 ? 1.0 : -1.0;
        double s2 = (b & 2) == 0 ? 1.0 : -1.0;
        double s3 = (b & 4) == 0 ? 1.0 : -1.0;
        // 0.5774 is about 1/sqrt(3), so before squashing every cube corner sits at unit distance,
        // the same radius as the octahedron tips.
        return axis.scale(s1 * 0.5774).add(lateral.scale(s2 * 0.5774))
                .add(up.scale(s3 * 0.5774 * VERT_SQUASH));
    }

    /** cage vertex with a slight hum, kept above the ground. */
    private Vec3 vertexAt(int i, float t) {
        double hum = Math.sin(t * 0.55 + i * 1.3) * bodyR * 0.045;
        Vec3 p = targetCenter.add(vertexDir(i).scale(bodyR * cageScale(t) + hum));
        // The vertex is clamped to 0.5 above the ground so a low target's cage never sinks into
        // the floor.
        return new Vec3(p.x, Math.max(fieldY + 0.5, p.y), p.z);
    }

    /** vertices lock one after another over the lattice window. */
    private int lockTick(int i) {
        // Integer division spreads the 14 vertices over the 16-tick window: vertex 0 locks at 12,
        // vertex 7 at 12 + 112/14 = 20, vertex 13 at 12 + 208/14 = 26, so every lock lands on or
        // before CAGE_FORMED.
        return LATTICE_START + i * (CAGE_FORMED - LATTICE_START) / CAGE_VERTS;
    }

    // -- simulation -----------------------------------------------------------

    @Override
    protected void onTick() {
        // Flash decays by 14% each tick from 1.0 at detonation; renderFlash stops once it falls to
        // 0.03 or below.
        flash *= 0.86f;

        if (age == 1) {
            channelSelf(SNAP_START);
            sound(towerBase(), SoundEvents.PISTON_EXTEND, 1.0f, 0.5f); // hydraulics reveal the tower...
            sound(towerBase(), SoundEvents.NETHERITE_BLOCK_PLACE, 1.0f, 0.55f); // ...and its seating clunk
            sound(towerBase(), SoundEvents.DEEPSLATE_BREAK, 0.8f, 0.6f);
            traumaNear(0.14f, 30.0); // players feel the tower pushing up out of the ground
        }

        // -- tower emergence: rising sounds and base dust ---
        if (age < TOWER_END) {
            gatherSelf(0.5f);
            if (age % 3 == 0) {
                sound(towerTop(age), SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 0.7f + age * 0.06f);
                sound(towerBase(), SoundEvents.NETHERITE_BLOCK_BREAK, 0.5f, 0.6f);
            }
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                puff(towerBase().add(out.scale(towerBaseHalf * 1.6)).add(0.0, 0.15, 0.0),
                        out.scale(0.08).add(0.0, 0.03, 0.0), 22 + rnd.nextInt(10),
                        0.4f, 0.05f, STEEL_DARK, 0.3f);
            }
        }

        // -- lock-on: each vertex locks in turn -------
        if (age >= LATTICE_START && age <= CAGE_FORMED) {
            braceSelf(0.6f);
            for (int i = 0; i < CAGE_VERTS; i++) {
                // A vertex whose lockTick equals this age plays its lock sound and mote exactly
                // once.
                if (lockTick(i) == age) {
                    sound(vertexAt(i, age), SoundEvents.AMETHYST_BLOCK_RESONATE,
                            0.55f, 1.2f + i * 0.05f);
                    if (i % 4 == 0) sound(towerTop(age), SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.4f);
                    mote(vertexAt(i, age), jitter(0.04), 10, 0.07f, WHITE, CYAN, 0.0f, 0.95f);
                }
            }
            if (age == LATTICE_START) {
                sound(towerTop(age), SoundEvents.CONDUIT_ACTIVATE, 1.0f, 1.3f);
                sound(targetCenter, SoundEvents.BEACON_ACTIVATE, 0.9f, 1.5f);
            }
            if (age % 4 == 0) sound(targetCenter, SoundEvents.BEACON_AMBIENT, 0.4f, 1.6f);
        }

        // -- drain: the cage tightens and charges flow up to the tower ------
        if (age > CAGE_FORMED && age <= DRAIN_END) {
            pressTarget(0.7f);
            // At most one charge is added per tick and each lives 12 ticks, so in practice about
            // 13 are alive and the MAX_CHARGES cap of 18 is not reached.
            if (charges.size() < MAX_CHARGES) {
                Charge c = new Charge();
                c.line = rnd.nextInt(CAGE_VERTS);
                c.born = age;
                c.width = (float) (0.12 + rnd.nextDouble() * 0.12);
                charges.add(c);
            }
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 0.6f + drain(age) * 0.6f);
                sound(towerTop(age), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5f, 0.8f + drain(age) * 0.5f);
            }
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.9f - drain(age) * 0.3f); // deeper as it bites
            }
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.05).add(0.0, 0.04, 0.0), 12,
                        0.06f, VIOLET, VIOLET_DEEP, -0.004f, 0.96f);
            }
        }
        for (Iterator<Charge> it = charges.iterator(); it.hasNext(); ) {
            Charge c = it.next();
            // Expired charges are removed after the render window closes, since renderCharges
            // already skips any with k above 1.
            if (age - c.born > CHARGE_TICKS) it.remove();
        }

        // -- snap and detonation ---------------------------------------------------------
        if (age == SNAP_START) {
            sound(targetCenter, SoundEvents.CHAIN_HIT, 0.9f, 0.6f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 1.8f);
        }
        // The detonated flag stops the burst from running twice if onTick is called again with the
        // same age.
        if (age == DETONATE && !detonated) {
            detonated = true;
            flash = 1.0f;
            strikeTarget(1.5f, React.CRUMPLE);
            traumaNear(0.8f, 40.0); // the cage bursts — loud
            sound(targetCenter, SoundEvents.GLASS_BREAK, 1.0f, 0.6f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.2f);
            sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.9f, 0.8f);
            sound(targetCenter, SoundEvents.CONDUIT_ATTACK_TARGET, 0.8f, 0.7f);
            shatterLattice();
            // Charges are cleared at the burst because the cage and beams they follow stop drawing
            // after DETONATE.
            charges.clear();
            for (int i = 0; i < 40; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.6)).normalize();
                mote(targetCenter, out.scale(0.25 + rnd.nextDouble() * 0.4), 16 + rnd.nextInt(10),
                        0.08f, rnd.nextBoolean() ? CYAN : VIOLET, WHITE, 0.01f, 0.95f);
            }
        }

        // -- the tower sinks while the drained target smoulders --
        if (age == FLASH_END) {
            sound(towerBase(), SoundEvents.PISTON_CONTRACT, 0.9f, 0.5f); // tower retracts
            sound(towerBase(), SoundEvents.NETHERITE_BLOCK_BREAK, 0.7f, 0.5f);
            sound(towerBase(), SoundEvents.COPPER_BULB_TURN_OFF, 0.7f, 0.7f);   // lights go dark
        }
        if (age > FLASH_END && age < MOVE_END) {
            if (age % 4 == 0) { // slow violet plume rising off the target
                mote(onTargetBody(), new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.04, 0.0).add(jitter(0.02)),
                        20 + rnd.nextInt(10), 0.06f, VIOLET, VIOLET_DEEP, -0.003f, 0.97f);
            }
            if (age < SINK_END && age % 3 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                puff(towerBase().add(out.scale(towerBaseHalf * 1.5)).add(0.0, 0.2, 0.0),
                        out.scale(0.06).add(0.0, 0.02, 0.0), 24 + rnd.nextInt(10),
                        0.38f, 0.05f, STEEL_DARK, 0.26f); // dust around the sinking tower
            }
            if (age % 11 == 0) {
                sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.3f, 1.6f + rnd.nextFloat() * 0.3f);
            }
        }

        advanceGlass();
    }

    /** the cage breaks into shards flung outward. */
    private void shatterLattice() {
        for (int i = 0; i < GLASS; i++) {
            Shard s = new Shard();
            // 28 shards cycle through the 14 vertex directions twice, so each vertex throws two
            // shards.
            Vec3 out = vertexDir(i % CAGE_VERTS).add(jitter(0.5)).normalize();
            s.pos = targetCenter.add(out.scale(bodyR * 0.5));
            s.vel = out.scale(0.26 + rnd.nextDouble() * 0.34).add(0.0, 0.1 + rnd.nextDouble() * 0.16, 0.0);
            s.along = out;
            s.born = age;
            s.length = (float) (0.7 + rnd.nextDouble() * 1.1);
            s.width = (float) (0.07 + rnd.nextDouble() * 0.08);
            glass.add(s);
        }
    }

    private void advanceGlass() {
        for (Shard s : glass) {
            // Gravity of 0.03 per tick with 3.5% drag; shards orient along their velocity while
            // moving.
            s.vel = s.vel.add(0.0, -0.03, 0.0).scale(0.965);
            s.pos = s.pos.add(s.vel);
            if (s.vel.lengthSqr() > 1.0e-6) s.along = s.vel.normalize();
        }
        // Shards go once their 30-tick life ends or once they fall half a block below the ground.
        glass.removeIf(s -> age - s.born > GLASS_LIFE || s.pos.y < fieldY - 0.5);
    }

    // -- visuals: light ------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderTowerLights(buffer, cam, camLeft, camUp, t);
        renderBeams(buffer, cam, camLeft, camUp, t);
        renderCage(buffer, cam, camLeft, camUp, t);
        renderCharges(buffer, cam, camLeft, camUp, t);
        renderFlash(buffer, cam, camLeft, camUp, t);
        renderGlass(buffer, cam, t);
    }

    /** tower floor rings, corner struts and the crown disc. */
    private void renderTowerLights(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float frac = towerFrac(t);
        if (frac <= 0.02f) return;
        int light = towerLight(t);
        float alpha = 0.8f * frac * fade;
        for (int level = 0; level <= TOWER_LEVELS; level++) {
            float pulse = 0.65f + 0.35f * (float) Math.sin(t * 0.35 - level * 0.5);
            for (int c = 0; c < 4; c++) {
                Vec3 a = towerCorner(level, c, t);
                Vec3 b = towerCorner(level, (c + 1) % 4, t);
                FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.1f, light, alpha * pulse);
                if (level < TOWER_LEVELS) {
                    FxGeometry.segment(buffer, cam, camLeft, camUp, a, towerCorner(level + 1, c, t),
                            0.06f, CYAN_PALE, alpha * 0.45f); // corner strut up to the next floor
                }
            }
        }
        Vec3 crown = towerTop(t);
        FxGeometry.disc(buffer, cam, crown.add(0.0, 0.12, 0.0), new Vec3(0.0, 1.0, 0.0),
                (float) towerTopHalf * 1.4f, 12, WHITE, light, 0.7f * frac * fade, 0.0f);
    }

    /** lock-on probing sweeps, then one steady band-beam per vertex from crown to its strike point. */
    private void renderBeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < LATTICE_START || t > DETONATE) return;
        Vec3 crown = towerTop(t);
        int light = towerLight(t);
        for (int i = 0; i < CAGE_VERTS; i++) {
            Vec3 lock = vertexAt(i, t);
            if (t < CAGE_FORMED) { // wide search sweeps collapse onto the marked vertex
                // Probe sweeps shrink to zero over the 2 ticks after a vertex's lock, so early
                // vertices settle while later ones still search.
                float sweep = 1.0f - Math.min(1.0f, Math.max(0.0f, (t - lockTick(i)) / 2.0f));
                for (int r = 0; r < RANGE_BEAMS; r++) {
                    double ph = i * 1.7 + r * 2.3;
                    Vec3 probe = lock.add(
                            Math.sin(t * 0.6 + ph) * bodyR * 0.55 * sweep,
                            Math.sin(t * 0.45 + ph * 1.3) * bodyR * 0.35 * sweep,
                            Math.cos(t * 0.52 + ph) * bodyR * 0.55 * sweep);
                    // Probes get the same ground clamp as vertices so no beam points below the
                    // floor.
                    probe = new Vec3(probe.x, Math.max(fieldY + 0.5, probe.y), probe.z);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, crown, probe, 0.05f, CYAN, 0.3f * fade);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, crown, probe, 0.02f, CYAN, 0.3f * fade);
                }
            }
            // The steady beam only appears once its vertex has locked, then extends from the crown
            // to it over 2 ticks.
            if (t < lockTick(i)) continue;
            float reach = Math.min(1.0f, (t - lockTick(i)) / 2.0f); // beam homes in after lock
            Vec3 end = crown.lerp(lock, reach);
            FxGeometry.segment(buffer, cam, camLeft, camUp, crown, end, 0.09f, light, 0.25f * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, crown, end, 0.035f, WHITE, 0.55f * fade);
        }
    }

    /** net wires + star strike points, going from cyan to white-hot as it snaps. */
    private void renderCage(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float sc = cageScale(t);
        if (sc <= 0.001f) return;
        // Same 4-tick snap ramp as cageScale, so the colour turns white exactly as the radius
        // reaches its point.
        float snap = t > DRAIN_END ? Math.min(1.0f, (t - DRAIN_END) / (float) (DETONATE - SNAP_START)) : 0.0f;
        int hot = FxGeometry.lerpColor(CYAN, WHITE, snap);
        float alpha = (0.6f + 0.4f * snap) * fade;
        for (int[] e : EDGES) {
            Vec3 a = vertexAt(e[0], t);
            Vec3 b = vertexAt(e[1], t);
            // Cube edges always start at an index of OCTA or more, because buildEdges offsets them
            // by OCTA.
            boolean cube = e[0] >= OCTA;
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
                    cube ? 0.1f : 0.13f, cube ? CYAN_PALE : hot, 0.22f * alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
                    cube ? 0.035f : 0.05f, cube ? WHITE : hot, 0.85f * alpha);
        }
        for (int i = 0; i < CAGE_VERTS; i++) {
            Vec3 v = vertexAt(i, t);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, v.x, v.y, v.z,
                    (float) (bodyR * 0.16), (float) (bodyR * 0.05), 4, hot, WHITE, 0.6f * alpha, t * 0.2f + i);
        }
    }

    /** each charge: a short ribbon running from its vertex up to the crown. */
    private void renderCharges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (charges.isEmpty()) return;
        Vec3 crown = towerTop(t);
        Vec3[] pts = new Vec3[CHARGE_POINTS];
        for (Charge c : charges) {
            float k = (t - c.born) / (float) CHARGE_TICKS;
            if (k < 0.0f || k > 1.0f) continue;
            Vec3 from = vertexAt(c.line, t);
            for (int p = 0; p < CHARGE_POINTS; p++) {
                // Each trailing point lags 0.06 of the path behind the head; lag is floored at 0
                // so the tail starts at the vertex.
                double u = Math.max(0.0, k - p * 0.06); // history lag = short wire
                pts[p] = from.lerp(crown, u);
            }
            // The envelope sin(k*pi) is 0 at birth and at expiry and 1 halfway, at 6 ticks.
            float env = (float) Math.sin(k * Math.PI); // fades in and out over its life
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, c.width, c.width * 0.2f,
                    WHITE, VIOLET, 0.9f * env * fade, 0.0f);
        }
    }

    /** detonation burst: expanding sphere, camera-facing rings and a ground ring. */
    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The extra 6 ticks past FLASH_END give the decaying flash time to fade.
        if (flash <= 0.03f || t > FLASH_END + 6) return;
        // Spread grows as the flash decays, so rings and sphere widen while dimming.
        float spread = 1.0f - flash;
        FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0.0, 1.0, 0.0),
                (float) (bodyR * (0.5 + spread * 3.2)), -(float) (Math.PI / 2), (float) (Math.PI / 2), 4, 16,
                VIOLET, CYAN, 0.35f * flash * fade, 0.55f * flash * fade);
        // two expanding rings around the detonation point
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, (float) (bodyR * (1.0 + spread * 6.0)),
                0.30f, CYAN, 0.75f * flash * fade, 34);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, (float) (bodyR * (0.7 + spread * 4.0)),
                0.18f, VIOLET, 0.6f * flash * fade, 28);
        FxGeometry.ring(buffer, cam, ground().x, fieldY + 0.07, ground().z,
                (float) (bodyR * (1.4 + spread * 8.0)), 0.7f, CYAN_PALE, 0.5f * flash * fade, 36);
    }

    /** falling cage shards. */
    private void renderGlass(VertexConsumer buffer, Vec3 cam, float t) {
        for (Shard s : glass) {
            float k = (t - s.born) / (float) GLASS_LIFE;
            if (k < 0.0f || k > 1.0f) continue;
            FxGeometry.shard(buffer, cam, s.pos.subtract(s.along.scale(s.length * 0.4)),
                    s.pos.add(s.along.scale(s.length * 0.6)), s.width, CYAN, WHITE,
                    (1.0f - k * k) * 0.9f * fade);
        }
    }

    // -- dark layer -------------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float frac = towerFrac(t);
        if (frac <= 0.02f) return;
        float alpha = 0.9f * fade;
        // Walls are drawn only between floors, so the loop stops one level short of the top ring.
        for (int level = 0; level < TOWER_LEVELS; level++) {
            for (int c = 0; c < 4; c++) {
                Vec3 a = towerCorner(level, c, t);
                Vec3 b = towerCorner(level, (c + 1) % 4, t);
                // Wall height is taken from the next floor's corner so it follows the current rise
                // or sink.
                float height = (float) (towerCorner(level + 1, c, t).y - a.y);
                // Even corners use a lighter shade than odd ones, so neighbouring faces read as
                // separate sides.
                int shade = FxGeometry.lerpColor(STEEL_DARK, STEEL, c % 2 == 0 ? 0.75f : 0.35f);
                FxGeometry.wall(fog, cam, a, b, height, STEEL_DARK, shade, alpha, alpha);
            }
        }
    }

    private static final class Charge {
        int line;
        int born;
        float width;
    }

    private static final class Shard {
        Vec3 pos;
        Vec3 vel;
        Vec3 along;
        int born;
        float length;
        float width;
    }
}
