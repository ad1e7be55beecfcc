package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tectonic Rage.
 *
 * <p>The caster stamps down and hammers a glowing, plate-ringed crater at the leading foot, then a
 * shearing ridge of magma-lit rock runs along the ground toward the victim. At the end of the run a
 * pit opens under the victim, boils, then erupts into a pillar of rock that strikes and lifts the
 * victim; the pillar collapses, slamming the victim down, and a dust-wall rolls out from the pit
 * while the scar cools.</p>
 *
 * <p>The crater, ridge, pit and dust-wall follow the ground surface (surfaceUnder); slabs, rubble and
 * plate shards run simple rigid-body ballistics that land on the ground.</p>
 */
final class TectonicRageFx extends AbstractMoveFx {

    // -------------------------------------------------------------------- palette
    private static final int MAGMA = -38382;       // molten orange-red crack light
    private static final int EMBER = -19641;       // warm gold glow
    private static final int WHITE_HOT = -5960;    // white-hot tip / flash core
    private static final int OCHRE = -6524864;     // hot sedimentary plating
    private static final int STONE = -10859978;    // weathered rock body
    private static final int DARK_STONE = -14015975; // undershadowed depth
    private static final int BLACK = -15988216;    // near-black depths / cone shell
    private static final int DUST = -9544632;      // drifting grey-brown cloud
    private static final int DUST_PALE = -7570846;

    // -------------------------------------------------------------------- beats (104-tick nominal clock)
    private static final int NOMINAL = 104;
    private static final int PLUNGE = 12;

    private static final int RUN_END = 38;
    private static final int PIT_OPEN = 52;
    private static final int ERUPT = 58;
    private static final int PILLAR_END = 74;
    private static final int SETTLE_END = 100;

    // -------------------------------------------------------------------- crater (ground surface with a glowing core)
    private static final int STOMP_TO_IMPACT = 5;

    private static final int CRATER_PLATES = 12;

    private static final double CRATER_R = 1.5;
    private static final double CRATER_LIP = 0.3;

    // -------------------------------------------------------------------- shockwave run (dense crests along a driven trajectory)
    private static final double STATION_STEP = 0.9;
    private static final int STATIONS_MIN = 8;
    private static final int STATIONS_MAX = 30;

    private static final double CREST_RISE = 0.55;
    private static final double CREST_HALF = 0.75;
    private static final int CREST_TAIL = 14;

    // -------------------------------------------------------------------- pit & pillar
    private static final int RIM_PLATES = 14;
    private static final double RIM_R = 2.3;
    private static final double RIM_LIFT = 1.05;

    private static final int CONE_STACKS = 5;
    private static final int CONE_SIDES = 18;

    private static final double PILLAR_H = 5.2;
    private static final double PILLAR_R = 0.85;
    private static final int PILLAR_STACKS = 6;
    private static final int PILLAR_SIDES = 12;
    private static final int PILLAR_SEAMS = 7;

    // -------------------------------------------------------------------- slabs, rubble & shards (rigid-body ballistics)
    private static final double ROCK_FALL = 0.048;
    private static final double ROCK_DRAG = 0.975;
    private static final int MAX_ROCKS = 42;

    private static final int WALL_SEGMENTS = 30;
    private static final int WALL_TICKS = 30;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // ---------------------------------------------------------------- station (one sample of the driven run)

    /** One sample of the battering run: where it sits, its side axis, its triggered crest time, roughness. */
    private static final class Station {
        Vec3 at;        // ground point
        Vec3 side;      // horizontal axis the ridge mounds along
        double pass;    // animation time its crest ignites (plunge..run end)
        float rough;    // 0.65..1.35 ridge-height variance
    }

    // ---------------------------------------------------------------- plate (one extruded wedge of the ring)

    /** One plate of a tilting ring, hinged at angle, hoisted by {@link #rise}, phase offset {@link #phase}. */
    private static final class Plate {
        double angle;   // ring position angle
        double span;    // angular width
        double radius;  // flat radius it hoists from
        float rise;     // peak hoist lift
        float phase;    // independent flutter phase
        int shade;      // face colour
    }

    // ---------------------------------------------------------------- rock (a physical ballistic shard)

    /** A solid rock shard with rigid-body physics: thrown into the air, falls under gravity, rests on the stone. */
    private static final class Rock {
        Vec3 pos, prev, vel;
        float hx, hy, hz;   // half extents
        double yaw, spin;   // tumble
        long seed;
        double floor = Double.NaN; // resting surface Y, read on the first falling step
        boolean resting;
        int age, life;
        int shade;
        boolean hot;        // magma-seamed body while airborne
    }

    // ---------------------------------------------------------------- instance state
    private final List<Station> stations = new ArrayList<>();
    private final List<Plate> craterPlates = new ArrayList<>();
    private final List<Plate> rimPlates = new ArrayList<>();
    private final List<Rock> rocks = new ArrayList<>();

    // scaled beats
    private final int plungeTick;
    private final int stompTick;
    private final int runEnd;
    private final int pitOpen;
    private final int eruptTick;
    private final int pillarEnd;
    private final int settleEnd;

    /** Caster size measured this tick; every distance of the move scales with it. */
    private double reachNow;

    private final double trackPhase;

    // crater state
    private Vec3 crater;
    private float craterHeat;

    // pit / pillar state
    private Vec3 pit;

    private float rimOpen;
    private float pillar;
    private float scar;
    private float wall;
    private boolean erupted;
    private boolean collapsed;
    private int rumbles;

    TectonicRageFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Beats are forced into strict order even for short durations: each later beat is clamped
        // to sit a few ticks after the one before, so the per-tick phase ranges in onTick never
        // overlap or invert.
        this.plungeTick = Math.max(3, beat(PLUNGE));
        // The self-stomp lands STOMP_TO_IMPACT ticks before the plunge, clamped to tick 1; with
        // plungeTick 3 it fires at tick 1.
        this.stompTick = Math.max(1, plungeTick - STOMP_TO_IMPACT);
        this.runEnd = Math.max(plungeTick + 6, beat(RUN_END));
        this.pitOpen = Math.max(runEnd + 4, beat(PIT_OPEN));
        // The eruption is held at least eight ticks before the end, so the pillar has room to
        // rise; the pitOpen + 2 floor wins if both bounds conflict.
        this.eruptTick = Math.max(pitOpen + 2, Math.min(duration - 8, beat(ERUPT)));
        this.pillarEnd = Math.max(eruptTick + 6, beat(PILLAR_END));
        // Settle may not run past the duration, but it is kept at least six ticks after pillarEnd
        // when the duration allows.
        this.settleEnd = Math.min(duration, Math.max(pillarEnd + 6, beat(SETTLE_END)));

        // Random phase so the run's meander differs from cast to cast.
        this.trackPhase = rnd.nextDouble() * Math.PI * 2.0;
    }

    /** Scale a nominal beat to this configured duration, keeping at least one tick. */
    private int beat(int nominal) {
        // Integer nominal times duration may overflow for huge durations only; the float division
        // rounds, e.g. beat(12) with duration 52 gives round(6.0) = 6, never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ================================================================ measured reach (size & room adaptation)
    private double measureReach() {
        AABB user = posedUserBox();
        AABB box = user != null ? user : casterStand();
        // Uses the largest box extent as the size unit, floored at 0.10 so no distance collapses
        // to zero for a tiny or flat box.
        return Math.max(0.10, Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())));
    }

    private AABB casterStand() {
        // Fallback box around the source when no posed caster box exists: 1.2 wide, 1.6 tall,
        // sitting mostly below the source point.
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double reach() {
        // Before the first tick reachNow is still zero, so callers get a fresh measurement
        // instead.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    // ================================================================ ground surfaces

    /** The true ground height under a horizontal point. */
    private Vec3 floorUnder(Vec3 at) {
        // The caster's ground height is the reference used to pick the surface under the point.
        double y = surfaceUnder(at.x, at.z, casterGround().y);
        return new Vec3(at.x, y, at.z);
    }

    /** The ground under the caster's leading foot, or the caster's ground when no foot is known. */
    private Vec3 footGround() {
        Vec3 leader = leadFoot(null);
        return leader != null ? floorUnder(leader) : casterGround();
    }

    private Vec3 craterAt() {
        return crater != null ? crater : footGround();
    }

    private Vec3 pitAt() {
        // Until openPit fixes the pit, it follows the target's current position.
        return pit != null ? pit : groundAt(targetCenter.x, targetCenter.z);
    }

    private float craterRadius() {
        return (float) (reach() * CRATER_R);
    }

    private double victimHalf() {
        AABB pose = posedTargetBox();
        AABB box = pose != null ? pose : targetBox;
        // Half the widest horizontal extent of the victim, at least 0.3.
        return Math.max(0.3, Math.max(box.getXsize(), box.getZsize()) * 0.5);
    }

    private float rimRadius() {
        // The rim always clears the victim: at least twice the victim's half width, e.g. a
        // 1.6-wide victim forces a rim radius of at least 1.6.
        return (float) Math.max(reach() * RIM_R, victimHalf() * 2.0);
    }

    // ================================================================ construction

    private Plate newPlate(double angle, double span, double radius, double liftBase) {
        Plate p = new Plate();
        p.angle = angle;
        p.span = span;
        p.radius = radius;
        // Lift varies from 0.6x to 1.4x of liftBase per plate.
        p.rise = (float) (liftBase * (0.6 + rnd.nextDouble() * 0.8));
        p.phase = rnd.nextFloat() * (float) (Math.PI * 2.0);
        p.shade = FxGeometry.lerpColor(DARK_STONE, OCHRE, rnd.nextFloat());
        return p;
    }

    /** Lay the dense battering run straight toward the pit along the ground, meandering a touch. */
    private void layTrack() {
        Vec3 o = craterAt();
        Vec3 t = pitAt();
        // Horizontal distance only, floored at 1.0 so the station count stays defined when caster
        // and victim overlap.
        double dist = Math.max(1.0, new Vec3(t.x - o.x, 0.0, t.z - o.z).length());
        // About one station per STATION_STEP of reach, step floored at 0.4; e.g. 9 blocks at reach
        // 1.8 gives round(9 / 1.62) = 6, then clamped up to STATIONS_MIN.
        int n = (int) Math.round(dist / Math.max(0.4, reach() * STATION_STEP));
        n = Math.max(STATIONS_MIN, Math.min(STATIONS_MAX, n));

        Vec3 along = new Vec3(t.x - o.x, 0.0, t.z - o.z);
        // With no horizontal separation the run falls back to the +X axis so normalize never
        // divides by zero.
        along = along.lengthSqr() > 1.0e-6 ? along.normalize() : new Vec3(1, 0, 0);
        // Horizontal perpendicular to the run, used as the ridge's side axis and meander
        // direction.
        Vec3 side = new Vec3(-along.z, 0.0, along.x);

        // Inclusive bound: n + 1 stations so both the crater and the pit get one.
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            double x = o.x + (t.x - o.x) * u;
            double z = o.z + (t.z - o.z) * u;
            // The meander is sin-shaped across 1.2 periods and scaled by reach, swinging up to
            // 0.35 reach sideways.
            double meander = Math.sin(u * Math.PI * 2.4 + trackPhase) * reach() * 0.35;
            x += side.x * meander;
            z += side.z * meander;

            Station s = new Station();
            s.at = new Vec3(x, surfaceUnder(x, z, o.y), z);
            s.side = side;
            // Crest times spread evenly from plungeTick at the crater to runEnd at the pit.
            s.pass = plungeTick + (runEnd - plungeTick) * u;
            s.rough = 0.65f + rnd.nextFloat() * 0.7f;
            stations.add(s);
        }
    }

    /** Ridge height of a station at time {@code t}: rises as the blow strikes, lingers as the crest holds, sinks. */
    private float crestAt(Station s, float t) {
        double a = t - s.pass;
        // A crest exists from two ticks before its pass until CREST_TAIL ticks after.
        if (a < -2.0 || a > CREST_TAIL) return 0.0f;
        // Pre-rise ramps linearly from 0 to 0.35 over the two ticks before the pass.
        if (a < 0.0) return (float) ((a + 2.0) / 2.0) * 0.35f;
        float drain = (float) Math.max(0.0, 1.0 - a / CREST_TAIL);
        // After the pass the crest peaks at 1.0 times roughness and drains quadratically; halfway
        // through the tail it is (0.35 + 0.325) * 0.5 ≈ 0.34 of rough.
        return (0.35f + 0.65f * drain) * drain * s.rough;
    }

    // ================================================================ per-tick motion

    @Override
    protected void onTick() {
        // Reach is remeasured every tick so all distances follow the caster's current pose.
        reachNow = measureReach();

        if (age == stompTick) stompSelf(0.0f);

        if (age == plungeTick) plungeAct();
        if (age > plungeTick && age <= runEnd) runAct();
        // openPit runs on the same tick as the last runAct, after it, so the run's final station
        // fires before the pit replaces the live target point.
        if (age == runEnd) openPit();
        if (age > runEnd && age <= pitOpen) fallInAct();
        if (age > pitOpen && age < eruptTick) holdAct();
        if (age == eruptTick) eruptAct();
        if (age > eruptTick && age <= pillarEnd) pillarAct();
        if (age == pillarEnd) collapseAct();
        if (age > pillarEnd) settleAct();

        advanceRocks();
        craterHeat *= 0.94f;

        // The pillar fills from 0 to 1 evenly across the erupt-to-pillarEnd window.
        if (erupted && !collapsed) pillar = Math.min(1.0f, pillar + 1.0f / Math.max(1, pillarEnd - eruptTick));
        // Collapse drains the pillar at 0.11 per tick, so it is gone in about nine ticks.
        if (collapsed) pillar = Math.max(0.0f, pillar - 0.11f);

        // The rim opens fully by pitOpen; it keeps clamping at 1 afterwards.
        if (age > runEnd) rimOpen = Math.min(1.0f, rimOpen + 1.0f / Math.max(1, pitOpen - runEnd));
        if (collapsed) wall = Math.min(1.0f, wall + 1.0f / WALL_TICKS);

        if (erupted) scar = Math.min(1.0f, scar + 0.06f);
    }

    // ----------------------------------------------------------- 1) plunge — the crater and the core, then the run tears away
    private void plungeAct() {
        // The crater position is fixed at the plunge so later foot motion does not drag it.
        crater = footGround();
        craterHeat = 1.0f;
        Vec3 o = craterAt();

        sound(o, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
        sound(o, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.55f);
        sound(o, SoundEvents.ANVIL_LAND, 0.7f, 0.5f);
        sound(o, SoundEvents.RAVAGER_STEP, 0.8f, 0.55f);
        traumaNear(0.55f, 34.0);

        // The ring of plates hoisted around the crater.
        double step = Math.PI * 2.0 / CRATER_PLATES;
        for (int i = 0; i < CRATER_PLATES; i++) craterPlates.add(newPlate(i * step, step * 0.86, craterRadius(), reach() * CRATER_LIP));

        // Shock dust spills outward along the ground.
        for (int i = 0; i < 20; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            puff(o.add(out.scale(craterRadius() * 0.9)).add(0.0, 0.20, 0.0),
                    out.scale(0.22 + rnd.nextDouble() * 0.24).add(0.0, 0.09, 0.0),
                    26 + rnd.nextInt(14), (float) (reach() * 0.45), 0.08f, DUST, 0.42f);
        }
        // A hail of plate shards from the burst.
        for (int i = 0; i < 10; i++) rocks.add(newRock(o, craterRadius() * 0.7f, 0.45, false));

        // The track is laid after the crater is fixed, so it starts at the fixed crater point
        // rather than a moving foot.
        layTrack();
    }

    // ----------------------------------------------------------- 2) run — the crest runs along the track toward the pit
    private void runAct() {
        float u = (float) (age - plungeTick) / Math.max(1, runEnd - plungeTick);
        // The run's progress picks the nearest station, so the crest's sound and dust follow its
        // time slot along the track.
        Station s = stationNear(u);
        if (s == null) return;

        if (age % 3 == 0) {
            sound(s.at, SoundEvents.STONE_BREAK, 0.7f, 0.55f + rnd.nextFloat() * 0.25f);
            sound(s.at, SoundEvents.GRAVEL_BREAK, 0.6f, 0.55f + rnd.nextFloat() * 0.3f);
        }
        // The roar is capped at six plays over the run.
        if (age % 5 == 0 && rumbles < 6) {
            rumbles++;
            sound(s.at, SoundEvents.RAVAGER_ROAR, 0.45f, 0.5f);
        }
        traumaNear(0.05f, 30.0);

        // Dust kicked up at the ridge seams as the rock shears.
        for (int i = 0; i < 4; i++) {
            double sgn = rnd.nextBoolean() ? 1.0 : -1.0;
            Vec3 out = s.side.scale(sgn);
            Vec3 at = s.at.add(out.scale(reach() * CREST_HALF * (0.6 + rnd.nextDouble() * 0.7)))
                    .add(0.0, reach() * CREST_RISE * 0.6, 0.0);
            puff(at, out.scale(0.14 + rnd.nextDouble() * 0.16).add(0.0, 0.07, 0.0),
                    22 + rnd.nextInt(12), (float) (reach() * 0.36), 0.06f, DUST, 0.34f);
            mote(at, out.scale(0.10).add(0.0, 0.08 + rnd.nextDouble() * 0.08, 0.0),
                    10 + rnd.nextInt(8), (float) (reach() * 0.06), EMBER, MAGMA, 0.004f, 0.94f);
        }
        // Rocks from the run are added only below MAX_ROCKS; the burst volleys in plungeAct and
        // openPit add theirs without this cap.
        if (age % 2 == 0 && rocks.size() < MAX_ROCKS)
            rocks.add(newRock(s.at, (float) (reach() * 0.75), 0.32, false));
    }

    private Station stationNear(float u) {
        if (stations.isEmpty()) return null;
        // Rounds progress to an index and clamps it into range, so u outside 0..1 still returns an
        // end station.
        int idx = Math.max(0, Math.min(stations.size() - 1, Math.round(u * (stations.size() - 1))));
        return stations.get(idx);
    }

    // ----------------------------------------------------------- 3) pit — the pit yawns open where the run ends
    private void openPit() {
        // The pit is fixed at the target's ground now, so it no longer follows the victim.
        pit = groundAt(targetCenter.x, targetCenter.z);
        Vec3 p = pitAt();
        sound(p, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.5f);
        sound(p, SoundEvents.STONE_FALL, 0.9f, 0.5f);
        sound(p, SoundEvents.GRAVEL_BREAK, 0.8f, 0.5f);
        traumaNear(0.35f, 34.0);

        // The rim plates hoist and splay around the pit.
        double step = Math.PI * 2.0 / RIM_PLATES;
        for (int i = 0; i < RIM_PLATES; i++)
            rimPlates.add(newPlate(i * step, step * 0.88, rimRadius(), reach() * RIM_LIFT));
        // A quick spill of loose rock into the mouth.
        for (int i = 0; i < 14; i++) rocks.add(newRock(p, rimRadius() * 0.8f, 0.30, false));
    }

    // ----------------------------------------------------------- 4) fall in — the victim is pressed into the pit
    private void fallInAct() {
        pressTarget(0.7f);
        Vec3 p = pitAt();
        if (age % 4 == 0) {
            sound(p, SoundEvents.STONE_BREAK, 0.55f, 0.55f + rnd.nextFloat() * 0.2f);
            sound(p, SoundEvents.LAVA_AMBIENT, 0.45f, 0.55f);
        }
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = rimRadius() * (0.3 + rnd.nextDouble() * 0.7);
            Vec3 at = p.add(Math.cos(a) * r, 0.1, Math.sin(a) * r);
            puff(at, new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.08).add(0, 0.06, 0),
                    24 + rnd.nextInt(12), (float) (reach() * 0.34), 0.05f, DUST, 0.3f);
            mote(p.add(Math.cos(a) * r * 0.4, 0.05, Math.sin(a) * r * 0.4),
                    new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0), 12 + rnd.nextInt(8),
                    (float) (reach() * 0.05), MAGMA, EMBER, 0.0f, 0.95f);
        }
    }

    // ----------------------------------------------------------- 5) hold — magma boils below before the eruption
    private void holdAct() {
        pressTarget(0.4f);
        if (age % 3 == 0) sound(pitAt(), SoundEvents.LAVA_POP, 0.5f, 0.6f + rnd.nextFloat() * 0.35f);
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0, r = rimRadius() * 0.35 * rnd.nextDouble();
            mote(pitAt().add(Math.cos(a) * r, 0.1, Math.sin(a) * r), new Vec3(0, 0.1 + rnd.nextDouble() * 0.08, 0),
                    14 + rnd.nextInt(10), (float) (reach() * 0.06), WHITE_HOT, MAGMA, 0.0f, 0.96f);
        }
    }

    // ----------------------------------------------------------- 6) erupt — the pillar bursts, strikes and lifts the victim
    private void eruptAct() {
        erupted = true;
        strikeTarget(1.8f, React.CRUMPLE);
        // The lift lasts through the pillar window, at least four ticks.
        liftTarget(Math.max(4, pillarEnd - eruptTick));
        Vec3 p = pitAt();

        sound(p, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
        sound(p, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.5f);
        sound(p, SoundEvents.LAVA_EXTINGUISH, 0.9f, 0.5f);
        sound(p, SoundEvents.RAVAGER_ROAR, 0.8f, 0.5f);
        traumaNear(0.90f, 40.0);

        // A volley of hot slabs fired from the mouth, arcing outward.
        for (int i = 0; i < 18; i++) {
            // The volley stops early once the shared rock cap is reached.
            if (rocks.size() >= MAX_ROCKS) break;
            Vec3 at = p.add(0.0, reach() * PILLAR_H * 0.4, 0.0);
            rocks.add(newRock(at, (float) (reach() * 0.85), 0.75, true));
        }
        // A cloud of dust and a flare of magma at the mouth.
        for (int i = 0; i < 22; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(p.add(out.scale(rimRadius())).add(0, 0.25, 0), out.scale(0.26 + rnd.nextDouble() * 0.30)
                    .add(0, 0.10, 0), 30 + rnd.nextInt(16), (float) (reach() * 0.50), 0.09f, DUST, 0.45f);
            mote(p.add(out.scale(rimRadius() * 0.4)).add(0, 0.30, 0),
                    out.scale(0.18).add(0, 0.34 + rnd.nextDouble() * 0.28, 0), 18 + rnd.nextInt(12),
                    (float) (reach() * 0.08), WHITE_HOT, MAGMA, 0.012f, 0.96f);
        }
    }

    // ----------------------------------------------------------- 7) pillar — the pillar rises full height over the pit
    private void pillarAct() {
        Vec3 p = pitAt();
        if (age % 3 == 0) {
            sound(p.add(0, reach() * PILLAR_H * pillar, 0), SoundEvents.STONE_BREAK, 0.6f, 0.5f + rnd.nextFloat() * 0.2f);
            sound(p, SoundEvents.LAVA_AMBIENT, 0.5f, 0.55f);
        }
        traumaNear(0.05f, 32.0);
        // Embers rising along the pillar's shell.
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = reach() * PILLAR_R * (0.8 + rnd.nextDouble() * 0.6);
            double h = reach() * PILLAR_H * pillar * rnd.nextDouble();
            mote(p.add(Math.cos(a) * r, h, Math.sin(a) * r),
                    new Vec3(Math.cos(a) * 0.08, 0.14 + rnd.nextDouble() * 0.12, Math.sin(a) * 0.08),
                    14 + rnd.nextInt(10), (float) (reach() * 0.07), EMBER, MAGMA, 0.006f, 0.95f);
        }
        // Scabs of hot plating flaking off the top of the rising column.
        if (age % 2 == 0 && rocks.size() < MAX_ROCKS) {
            Vec3 at = p.add(0, reach() * PILLAR_H * pillar, 0);
            rocks.add(newRock(at, (float) (reach() * PILLAR_R), 0.55, true));
        }
    }

    // ----------------------------------------------------------- 8) collapse — the pillar founders into the pit
    private void collapseAct() {
        collapsed = true;
        slamTarget();
        faceplantTarget(3.0f);
        Vec3 p = pitAt();
        sound(p, SoundEvents.STONE_FALL, 1.0f, 0.5f);
        sound(p, SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.55f);
        sound(p, SoundEvents.ANVIL_LAND, 0.6f, 0.5f);
        sound(p, SoundEvents.SAND_FALL, 0.8f, 0.55f);
        traumaNear(0.55f, 38.0);

        // Slabs shed from along the falling pillar.
        for (int i = 0; i < 16; i++) {
            if (rocks.size() >= MAX_ROCKS) break;
            double height = reach() * PILLAR_H * (0.2 + rnd.nextDouble() * 0.8);
            rocks.add(newRock(p.add(0, height, 0), (float) (reach() * PILLAR_R * 1.1),
                    0.34, rnd.nextFloat() < 0.5f));
        }
        // Dust burst rolling out along the ground.
        for (int i = 0; i < 24; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double r = rimRadius() * (1.0 + rnd.nextDouble() * 1.0);
            double sx = p.x + out.x * r, sz = p.z + out.z * r;
            puff(new Vec3(sx, surfaceUnder(sx, sz, p.y) + 0.2, sz),
                    out.scale(0.28 + rnd.nextDouble() * 0.3).add(0, 0.05, 0),
                    34 + rnd.nextInt(18), (float) (reach() * 0.55), 0.10f, DUST, 0.48f);
        }
    }

    // ----------------------------------------------------------- 9) settle — dust drifts on; the pit pops as it cools
    private void settleAct() {
        // settleAct is called every tick after pillarEnd but does nothing past settleEnd.
        if (age > settleEnd) return;
        if (age % 4 == 0) {
            Vec3 p = pitAt();
            double a = rnd.nextDouble() * Math.PI * 2.0, r = rimRadius() * (1.0 + rnd.nextDouble() * 2.5);
            double sx = p.x + Math.cos(a) * r, sz = p.z + Math.sin(a) * r;
            puff(new Vec3(sx, surfaceUnder(sx, sz, p.y) + 0.25, sz),
                    new Vec3(Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05),
                    30 + rnd.nextInt(16), (float) (reach() * 0.42), 0.05f, DUST_PALE, 0.22f);
        }
        if (age % 7 == 0) {
            sound(pitAt(), SoundEvents.SAND_BREAK, 0.35f, 0.65f + rnd.nextFloat() * 0.35f);
            sound(pitAt(), SoundEvents.LAVA_POP, 0.3f, 0.7f + rnd.nextFloat() * 0.4f);
        }
    }

    // ----------------------------------------------------------- rock shard rigid-body (thrown, falls, rests)

    private Rock newRock(Vec3 from, float spread, double power, boolean hot) {
        Rock r = new Rock();
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double off = rnd.nextDouble();
        // Spawn point lies in a disc of radius spread around the source, 0.2 to 0.5 above it; the
        // throw direction matches the offset angle so rocks fly outward.
        r.pos = from.add(Math.cos(a) * spread * off, 0.2 + rnd.nextDouble() * 0.3, Math.sin(a) * spread * off);
        r.prev = r.pos;
        // Throw speed grows with reach so larger casters fling debris farther.
        double speed = power * (0.6 + reach() * 0.3);
        r.vel = new Vec3(Math.cos(a) * speed * (0.4 + rnd.nextDouble() * 0.7), speed * (0.7 + rnd.nextDouble() * 0.8),
                Math.sin(a) * speed * (0.4 + rnd.nextDouble() * 0.7));
        float h = (float) (reach() * (0.07 + rnd.nextDouble() * 0.12));
        r.hx = h;
        r.hy = h * (0.6f + rnd.nextFloat() * 0.5f);
        r.hz = h * (0.7f + rnd.nextFloat() * 0.6f);
        r.yaw = rnd.nextDouble() * Math.PI * 2.0;
        r.spin = (rnd.nextDouble() - 0.5) * 0.3;
        r.seed = rnd.nextLong();
        // Each rock lives 70 to 119 ticks, then is removed whether or not it has landed.
        r.life = 70 + rnd.nextInt(50);
        r.hot = hot;
        r.shade = FxGeometry.lerpColor(DARK_STONE, OCHRE, rnd.nextFloat());
        return r;
    }

    private void advanceRocks() {
        Iterator<Rock> it = rocks.iterator();
        while (it.hasNext()) {
            Rock r = it.next();
            // prev is stored before moving so rendering can interpolate between ticks.
            r.prev = r.pos;
            if (!r.resting) {
                // Gravity is added before drag, so the drag also damps that tick's fall.
                r.vel = r.vel.add(0.0, -ROCK_FALL, 0.0).scale(ROCK_DRAG);
                r.yaw += r.spin;
                Vec3 next = r.pos.add(r.vel);
                // Land on a floor that is read once per fall.
                if (r.vel.y < 0.0) {
                    if (Double.isNaN(r.floor)) {
                        // First falling step: read the ground once; a surface that is not below the
                        // rock leaves it without a floor.
                        double raw = surfaceUnder(next.x, next.z, next.y);
                        // If the sampled surface is not below the rock, the floor becomes negative
                        // infinity and the rock keeps falling until its life ends.
                        r.floor = raw < next.y ? raw : Double.NEGATIVE_INFINITY;
                    }
                    double restY = r.floor + r.hy;
                    if (next.y <= restY) {
                        next = new Vec3(next.x, restY, next.z);
                        // Only landings faster than 0.18 per tick bounce; a bounce keeps 26% of
                        // the vertical speed and 40% of the horizontal.
                        if (r.vel.y < -0.18) {
                            r.vel = new Vec3(r.vel.x * 0.40, -r.vel.y * 0.26, r.vel.z * 0.40);
                            r.spin *= 0.55;
                            // Clearing the floor makes the next descent sample the ground where
                            // the rock then is.
                            r.floor = Double.NaN; // re-read a floor after each bounce
                        } else {
                            r.resting = true;
                            r.vel = Vec3.ZERO;
                            r.spin = 0.0;
                            if (r.hot)
                                mote(next.add(0.0, r.hy, 0.0), new Vec3(0.0, 0.05, 0.0), 14,
                                        (float) (reach() * 0.05), EMBER, MAGMA, 0.0f, 0.95f);
                        }
                    }
                }
                r.pos = next;
            }
            // Age advances for resting rocks too, so every rock is eventually removed.
            if (++r.age >= r.life) it.remove();
        }
    }

    // ================================================================ render — seams, cores and scars (emissive pass)
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        drawCraterLight(buffer, cam, camLeft, camUp, partial);
        drawSeam(buffer, cam, camLeft, camUp, partial);
        drawPitLight(buffer, cam, camLeft, camUp, partial);
        if (pillar > 0.02f) drawPillarSeams(buffer, cam, camLeft, camUp, partial);
        if (scar > 0.02f) drawScar(buffer, cam, partial);
    }

    private void drawCraterLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        // Nothing is drawn before the plunge fixes the crater, or once its heat has decayed, which
        // with 0.94 per tick takes about 57 ticks.
        if (craterHeat <= 0.03f || crater == null) return;
        Vec3 o = craterAt();
        // The glowing core, bright then cooling as the ring spreads.
        FxGeometry.ring(buffer, cam, o.x, o.y + 0.06, o.z, craterRadius() * (1.0f + (1.0f - craterHeat) * 2.4f),
                (float) (reach() * 0.16), MAGMA, 0.55f * craterHeat * fade, 36);
        FxGeometry.disc(buffer, cam, o.add(0.0, 0.05, 0.0), UP, craterRadius() * 0.9f, 22, WHITE_HOT, MAGMA,
                0.35f * craterHeat * fade, 0.0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, o.x, o.y + reach() * 0.3, o.z, (float) (reach() * 1.1
                * craterHeat), (float) (reach() * 0.18), 5, EMBER, WHITE_HOT, 0.40f * craterHeat * fade,
                partial * 0.04f);
    }

    /** The driven seam of magma light cracking up the live crests. */
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        // A segment needs two stations; before layTrack the list is empty.
        if (stations.size() < 2) return;
        for (int i = 0; i < stations.size() - 1; i++) {
            Station a = stations.get(i), b = stations.get(i + 1);
            // The crest is sampled at the partial time value, so it has to be on the same clock as
            // each station's pass tick.
            float ca = crestAt(a, partial), cb = crestAt(b, partial);
            if (ca <= 0.01f && cb <= 0.01f) continue;
            Vec3 pa = a.at.add(0.0, reach() * CREST_RISE * ca * 0.5 + 0.05, 0.0);
            Vec3 pb = b.at.add(0.0, reach() * CREST_RISE * cb * 0.5 + 0.05, 0.0);
            // A broad orange glow under a brighter white-gold line along the rack.
            FxGeometry.segment(buffer, cam, camLeft, camUp, pa, pb, (float) (reach() * 0.11 * (0.4 + Math.max(ca, cb))),
                    MAGMA, 0.65f * Math.max(ca, cb) * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, pa, pb, (float) (reach() * 0.05 * (0.4 + Math.max(ca, cb))),
                    WHITE_HOT, 0.50f * Math.max(ca, cb) * fade);
        }
    }

    /** Magma light pooling in the opened pit, with fissures running down from the rim. */
    private void drawPitLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        // The pit glow only draws once openPit has fixed the pit and the rim has started opening.
        if (rimOpen <= 0.02f || pit == null) return;
        Vec3 p = pitAt();
        float breathe = 0.55f + 0.45f * (float) Math.sin(partial * 0.30);
        float glow = rimOpen * breathe;

        // A central glow at the floor of the pit and a ring at the raised rim.
        FxGeometry.disc(buffer, cam, p.add(0.0, 0.05, 0.0), UP, (float) (rimRadius() * 0.45), 20, WHITE_HOT,
                MAGMA, 0.60f * glow * fade, 0.15f * glow * fade);
        FxGeometry.ring(buffer, cam, p.x, p.y + reach() * RIM_LIFT * rimOpen, p.z, rimRadius(),
                (float) (reach() * 0.14), MAGMA, 0.45f * rimOpen * fade, 40);

        // Radial fissures cracking from the rim down to the depths of the pit.
        for (int i = 0; i < RIM_PLATES; i++) {
            // The 0.1 offset keeps the fissures off the plate seams laid at multiples of step.
            double a = i * (Math.PI * 2.0 / RIM_PLATES) + 0.1;
            Vec3 rim = p.add(Math.cos(a) * rimRadius(), reach() * RIM_LIFT * rimOpen, Math.sin(a) * rimRadius());
            Vec3 low = p.add(Math.cos(a) * rimRadius() * 0.28, 0.06, Math.sin(a) * rimRadius() * 0.28);
            FxGeometry.segment(buffer, cam, camLeft, camUp, rim, low,
                    (float) (reach() * 0.05), MAGMA, 0.40f * rimOpen * fade);
        }

        // After the eruption, a shock ring spreads out and fades over the pit.
        if (erupted) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, p.add(0.0, reach() * 0.4, 0.0),
                    (float) (rimRadius() * (1.0 + scar * 3.0)), (float) (reach() * 0.12), EMBER,
                    0.45f * (1.0f - scar) * fade, 34);
        }
    }

    /** Glowing seams winding up the pillar's shell. */
    private void drawPillarSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        Vec3 p = pitAt();
        double top = reach() * PILLAR_H * pillar;
        double r = reach() * PILLAR_R;
        for (int i = 0; i < PILLAR_SEAMS; i++) {
            double ang = i * (Math.PI * 2.0 / PILLAR_SEAMS) + partial * 0.02;
            Vec3[] pts = new Vec3[PILLAR_STACKS];
            for (int s = 0; s < PILLAR_STACKS; s++) {
                // u runs 0..1 inclusive across the stacks, so the seam reaches from the base to
                // the pillar top.
                double u = (double) s / (PILLAR_STACKS - 1);
                double lane = Math.sin(u * 3.1 + i) * r * 0.22;
                pts[s] = p.add(Math.cos(ang) * (r * 1.02 + lane), 0.10 + top * u, Math.sin(ang) * (r * 1.02 + lane));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (reach() * 0.09), (float) (reach() * 0.04),
                    MAGMA, EMBER, 0.75f * pillar * fade, 0.3f * pillar * fade);
        }
        // The mouth at the top of the pillar.
        FxGeometry.disc(buffer, cam, p.add(0.0, 0.10 + top, 0.0), UP, (float) (r * 0.95), 16, WHITE_HOT, MAGMA,
                0.55f * pillar * fade, 0.10f * pillar * fade);
        FxGeometry.ringDir(buffer, cam, p.x, p.y + 0.10 + top, p.z, UP, (float) (r * 1.1), (float) (reach() * 0.08),
                EMBER, 0.50f * pillar * fade, 24);
    }

    /** The cooling scar — magma in the cracks darkening toward stone. */
    private void drawScar(VertexConsumer buffer, Vec3 cam, float partial) {
        Vec3 p = pitAt();
        // Glow fades as the scar cools but keeps 15% at full scar, pulsing slightly.
        float glow = Math.max(0.0f, 1.0f - scar * 0.85f) * (0.8f + 0.2f * (float) Math.sin(partial * 0.18));
        int core = FxGeometry.lerpColor(MAGMA, DARK_STONE, scar * 0.8f);
        FxGeometry.ring(buffer, cam, p.x, p.y + 0.05, p.z, rimRadius() * 0.95f, (float) (reach() * 0.20), core,
                0.50f * glow * fade, 40);
        FxGeometry.ring(buffer, cam, p.x, p.y + 0.05, p.z, rimRadius() * 0.45f, (float) (reach() * 0.10), core,
                0.40f * glow * fade, 28);
        // Fading rings along the run track.
        for (int i = 0; i < stations.size() - 1; i += 2) {
            Station s = stations.get(i);
            FxGeometry.ring(buffer, cam, s.at.x, s.at.y + 0.05, s.at.z, (float) (reach() * CREST_HALF * 0.7),
                    (float) (reach() * 0.06), core, 0.26f * glow * fade, 18);
        }
    }

    // ================================================================ render — dark pass (plates, ridge, cone, shards, dust-wall)
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        // The dark pass draws nothing while the effect is dying.
        if (dying) return;

        // Crater plating.
        drawPlates(fog, cam, craterPlates, craterAt(), 1.0f, partial);

        // The shearing ridge of plate racked along the run.
        drawRidge(fog, cam, partial);

        // Rim plates and the pit funnel once the rim opens.
        if (rimOpen > 0.02f) {
            drawPlates(fog, cam, rimPlates, pitAt(), rimOpen, partial);
            drawCone(fog, cam);
        }
        // The upright pillar body.
        if (pillar > 0.02f) drawPillarBody(fog, cam, partial);

        // Slabs, rubble and plate shards.
        drawRocks(fog, cam, partial);

        if (wall > 0.02f) drawDustWall(fog, cam, camLeft, camUp, partial);
    }

    /** A ring of tilting plates: flat at the inner edge, hoisted at the outer edge with a flutter. */
    private void drawPlates(VertexConsumer fog, Vec3 cam, List<Plate> plates, Vec3 origin, float open, float partial) {
        if (plates.isEmpty() || open <= 0.02f) return;
        for (Plate p : plates) {
            double a0 = p.angle, a1 = p.angle + p.span;
            // Plates span the outer 45% of the radius; the inner edge stays flat on the ground.
            double r0 = p.radius * 0.55, r1 = p.radius;
            // The outer corners lift with the plate's own independent flutter.
            float lift = p.rise * open * (0.9f + 0.1f * (float) Math.sin(partial * 0.25 + p.phase));
            Vec3 c00 = corner(origin, a0, r0, 0.0), c10 = corner(origin, a1, r0, 0.0);
            Vec3 c01 = corner(origin, a0, r1, lift), c11 = corner(origin, a1, r1, lift);
            // Top face, then the dark outer edge dropping back down by the lift.
            FxGeometry.quadFace(fog, cam, c00.x, c00.y, c00.z, c10.x, c10.y, c10.z, c11.x, c11.y, c11.z,
                    c01.x, c01.y, c01.z, p.shade, 0.85f * open * fade);
            // A skirt quad drops from the lifted outer edge back to ground level, closing the
            // wedge.
            FxGeometry.quadFace(fog, cam, c01.x, c01.y, c01.z, c11.x, c11.y, c11.z, c11.x, c11.y - lift, c11.z,
                    c01.x, c01.y - lift, c01.z, DARK_STONE, 0.7f * open * fade);
        }
    }

    private Vec3 corner(Vec3 origin, double angle, double radius, double lift) {
        double x = origin.x + Math.cos(angle) * radius;
        double z = origin.z + Math.sin(angle) * radius;
        // Corners follow the ground surface with a 0.02 lift to avoid z-fighting with the terrain.
        return new Vec3(x, surfaceUnder(x, z, origin.y) + 0.02 + lift, z);
    }

    /** The driven shearing ridge: plate-rims mounded roughly along the trajectory, surging as the crests pass. */
    private void drawRidge(VertexConsumer fog, Vec3 cam, float partial) {
        if (stations.size() < 2) return;
        for (int i = 0; i < stations.size() - 1; i++) {
            Station a = stations.get(i), b = stations.get(i + 1);
            float ca = crestAt(a, partial), cb = crestAt(b, partial);
            if (ca <= 0.01f && cb <= 0.01f) continue;
            // The ridge widens with the crest: half width 0.5 reach at rest to 1.5 reach at full
            // crest.
            Vec3 offA = a.side.scale(reach() * CREST_HALF * (0.5 + ca));
            Vec3 offB = b.side.scale(reach() * CREST_HALF * (0.5 + cb));
            Vec3 upA = new Vec3(0.0, reach() * CREST_RISE * ca, 0.0);
            Vec3 upB = new Vec3(0.0, reach() * CREST_RISE * cb, 0.0);
            FxGeometry.ridgeSpan(fog, cam, a.at.add(0, 0.02, 0), b.at.add(0, 0.02, 0), offA, offB, upA, upB,
                    OCHRE, STONE, 0.80f * ca * fade, 0.80f * cb * fade);
        }
    }

    /** The pit funnel: stacked rings narrowing from the raised rim down into the pit. */
    private void drawCone(VertexConsumer fog, Vec3 cam) {
        Vec3 p = pitAt();
        double height = reach() * RIM_LIFT * rimOpen;
        for (int i = 0; i < CONE_STACKS; i++) {
            double u0 = (double) i / CONE_STACKS, u1 = (double) (i + 1) / CONE_STACKS;
            Vec3 a = p.add(0.0, 0.04 + height * (1.0 - u0), 0.0);
            Vec3 b = p.add(0.0, 0.04 + height * (1.0 - u1), 0.0);
            // The funnel narrows from 95% of the rim radius at the top to 33% at the pit floor.
            float r0 = (float) (rimRadius() * (0.95 - 0.62 * u0));
            float r1 = (float) (rimRadius() * (0.95 - 0.62 * u1));
            FxGeometry.cylinder(fog, cam, a, b, r0, r1, CONE_SIDES, STONE, BLACK, 0.80f * rimOpen * fade,
                    0.92f * rimOpen * fade);
        }
        // The dark floor of the pit.
        FxGeometry.disc(fog, cam, p.add(0.0, 0.03, 0.0), UP, (float) (rimRadius() * 0.33), 16,
                BLACK, DARK_STONE, 0.9f * rimOpen * fade, 0.7f * rimOpen * fade);
    }

    /** The upright plated pillar, tapering toward the top. */
    private void drawPillarBody(VertexConsumer fog, Vec3 cam, float partial) {
        Vec3 p = pitAt();
        double top = reach() * PILLAR_H * pillar;
        double r = reach() * PILLAR_R;
        for (int s = 0; s < PILLAR_STACKS; s++) {
            double u0 = (double) s / PILLAR_STACKS, u1 = (double) (s + 1) / PILLAR_STACKS;
            Vec3 a = p.add(0.0, 0.05 + top * u0, 0.0);
            Vec3 b = p.add(0.0, 0.05 + top * u1, 0.0);
            // Slight per-stack swell so the shaft reads as stacked slabs, not a smooth tube.
            float a0 = (float) (r * (1.0 - u0 * 0.30) * (1.0 + 0.05 * Math.sin(partial * 0.4 + s)));
            float a1 = (float) (r * (1.0 - u1 * 0.30) * (1.0 + 0.05 * Math.sin(partial * 0.4 + s + 1.0)));
            FxGeometry.cylinder(fog, cam, a, b, a0, a1, PILLAR_SIDES, s % 2 == 0 ? OCHRE : STONE, DARK_STONE,
                    0.92f * pillar * fade, 0.88f * pillar * fade);
        }
    }

    /** The physical slabs, rubble and plate shards. */
    private void drawRocks(VertexConsumer fog, Vec3 cam, float partial) {
        for (Rock r : rocks) {
            float f = 1.0f - (float) r.age / r.life;
            if (f <= 0.0f) continue;
            // partial - age is the sub-tick fraction, clamped to 0..1 so a rock is never drawn
            // outside its last step.
            Vec3 at = r.prev.lerp(r.pos, Math.max(0f, Math.min(1f, partial - age)));
            // Hot rocks glow while airborne, fading toward their stone shade.
            int shade = r.hot && !r.resting ? FxGeometry.lerpColor(MAGMA, r.shade,
                    Math.min(1.0f, r.age / 24.0f)) : r.shade;
            FxGeometry.boulder(fog, cam, at, r.hx, r.hy, r.hz, 0.34f, r.seed, r.yaw, shade, DARK_STONE,
                    Math.min(1.0f, f * 2.4f) * 0.90f * fade);
        }
    }

    /** The dust-wall: a ring that heaves out from the pit rim and fades as it spreads. */
    private void drawDustWall(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        Vec3 p = pitAt();
        float out = wall;
        // Quadratic fade: at wall 0.5 the alpha is 0.1375, and it stops drawing once under 0.02,
        // near wall 0.81.
        float alpha = (1.0f - out) * (1.0f - out) * 0.55f;
        if (alpha < 0.02f) return;

        // The wall spreads from the rim out to nine reach beyond it.
        double radius = rimRadius() + out * reach() * 9.0;
        double halfH = reach() * (1.6 - out * 0.7); // lowers as it spreads
        Vec3 prev = null;
        int segs = WALL_SEGMENTS;
        // Inclusive bound repeats the first point at 2π so the ring closes.
        for (int s = 0; s <= segs; s++) {
            double a = s * (Math.PI * 2.0 / segs);
            double sx = p.x + Math.cos(a) * radius, sz = p.z + Math.sin(a) * radius;
            double sy = surfaceUnder(sx, sz, p.y);
            Vec3 at = new Vec3(sx, sy + 0.05, sz);
            if (prev != null)
                FxGeometry.wall(fog, cam, prev, at, (float) (halfH * (0.85 + 0.15 * Math.sin(a * 3 + partial * 0.2))),
                        DUST, DUST_PALE, alpha * fade, 0.0f);
            prev = at;
        }
        // A hem of dust along the ground under the whole ring.
        FxGeometry.ring(fog, cam, p.x, p.y + 0.05, p.z, (float) radius, (float) (reach() * 0.30), DUST_PALE,
                alpha * 0.6f * fade, 36);
    }
}
