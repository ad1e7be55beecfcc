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
 * Spike Cannon — a bore gathers ahead of the user and fires five pale spikes at the foe, each
 * one shattering into chips where it lands.
 *
 * <p>The five rounds land across a contact band of the move's duration with a spread that
 * tightens shot by shot, each leaving the muzzle a few ticks before its impact with a recoil
 * ring. On hit each spike throws chips, sparks and dust and strikes the foe; the last round hits
 * hardest.
 */
final class SpikeCannonFx extends AbstractMoveFx {

    /** Palette — pale steel and amber. */
    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0E9DA;
    private static final int AMBER = 0xFFFFC578;
    private static final int AMBER_DEEP = 0xFFCE7822;
    private static final int HORN = 0xFFE3C878;
    private static final int HORN_DARK = 0xFF5E4A1E;
    private static final int DUST = 0xFF6E6154;

    private static final int NOMINAL = 52;
    private static final int BORE_NOMINAL = 14;
    private static final int FIRE_NOMINAL = 21;
    private static final int GROUP_NOMINAL = 40;
    private static final int CLOSE_NOMINAL = 48;

    private static final float CONTACT_MIN = 0.46F;
    private static final float CONTACT_MAX = 0.62F;
    private static final int THRUST_LAG = 4;

    private static final int SHOTS = 5;
    /** Ticks from a round leaving the muzzle to shattering on the target — "a few ticks" of flight. */
    private static final int FLIGHT = 3;
    private static final double BORE_RADIUS = 0.17;
    private static final double BORE_STANDOFF = 0.40;
    private static final double SPIKE_LENGTH = 0.46;
    private static final double SPIKE_RADIUS = 0.042;
    /** Fraction of the spike's length, back from the tip, that the tapered head covers. */
    private static final double SPIKE_POINT = 0.38;
    private static final double GROUP_SPREAD = 0.30;

    private static final float COLLAR_TICKS = 8.0F;
    private static final float GROUP_TICKS = 16.0F;
    private static final float RECOIL_TICKS = 6.0F;

    /** Thrown chips: per-tick drag / gravity, skid + bounce restitution. */
    private static final double CHIP_GRAVITY = 0.042;
    private static final double CHIP_DRAG = 0.955;
    private static final double CHIP_SKID = 0.38;
    private static final double CHIP_BOUNCE = 0.30;
    private static final int CHIP_LIFE = 44;
    private static final int CHIPS_PER_HIT = 7;
    private static final double CHIP_LIFT = 0.04;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final float HALF_PI = (float) (Math.PI / 2);

    private static final class Round {
        /** Fire order — aim spread and the rising pitch key off it. */
        final int index;

        /** Spawn tick and shatter tick, once fired and landed. */
        int firedAt = -1;
        int hitAt = -1;
        /** The tick this round is scheduled to shatter on. */
        int hitTick;
        Vec3 from;
        /** Nose and the previous tick's nose, so the shard can interpolate between ticks. */
        Vec3 pos;
        Vec3 prev;
        /** Travel direction, set when the round is fired and updated as it moves. */
        Vec3 along = new Vec3(1, 0, 0);
        Vec3 hitPoint;
        boolean flying;
        boolean spent;

        Round(int index) {
            this.index = index;
        }
    }

    /** One shattered splinter under the physics tick: gravity, drag, a floor bounce. */
    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 roll;
        Vec3 axis;
        double floor = Double.NaN;
        float len;
        float width;
        int age;
        boolean resting;
    }

    private final List<Round> rounds = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();

    private final int boreEnd;
    private final int firstFire;
    /** The hit tick of the finishing (last) round. */
    private final int lastHit;
    private final int thrustAt;
    private final int groupEnd;
    private final int closeEnd;

    private float bore;
    private int grouped;
    private int groupAt = -1;
    private final List<Integer> recoils = new ArrayList<>();

    /** Read THIS tick, before anything moves. */
    private AABB bodyNow;

    private double reachNow;

    SpikeCannonFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        boreEnd = Math.max(2, beat(BORE_NOMINAL));

        /* The five rounds are spread across [0.46, 0.62] of the duration. */
        int firstBeat = Math.round((float) duration * CONTACT_MIN);
        // Forcing lastBeat at least SHOTS-1 ticks past firstBeat keeps step at one tick or more,
        // so five rounds never share a hit tick on a short duration.
        int lastBeat = Math.max(firstBeat + SHOTS - 1, Math.round((float) duration * CONTACT_MAX));
        // Integer division can leave the last round short of lastBeat; the Math.min below only
        // caps, so e.g. duration 52 gives firstBeat 24, lastBeat 32, step 2, hits 24, 26, 28, 30,
        // 32.
        int step = Math.max(1, (lastBeat - firstBeat) / (SHOTS - 1));
        for (int i = 0; i < SHOTS; i++) {
            Round r = new Round(i);
            // The cap keeps every hit tick inside the contact band even when rounding pushes the
            // step past it.
            r.hitTick = Math.min(lastBeat, firstBeat + i * step);
            rounds.add(r);
        }
        // Rounds are added in fire order, so the last entry holds the latest hit tick.
        lastHit = rounds.get(SHOTS - 1).hitTick;

        // The first shot lands after the bore phase and at least a tick before the first impact,
        // clamped from both sides; when boreEnd + 1 exceeds the upper bound the lower bound wins.
        firstFire = Math.max(boreEnd + 1, Math.min(rounds.get(0).hitTick - 1, beat(FIRE_NOMINAL)));
        // The thrust leads the first shot by THRUST_LAG ticks but never lands on tick zero, which
        // onTick never sees.
        thrustAt = Math.max(1, firstFire - THRUST_LAG);
        /* The close reserves a short tail after the last landing for the bore venting. */
        groupEnd = Math.min(duration - 1, Math.max(lastHit + 4, beat(GROUP_NOMINAL)));
        // closeEnd may equal duration, so the bore can keep decaying through the final tick.
        closeEnd = Math.min(duration, Math.max(groupEnd + 2, beat(CLOSE_NOMINAL)));
    }

    /**
     * Scales a beat authored against {@link #NOMINAL} ticks to this move's duration, never zero.
     * Called in the constructor only.
     */
    private int beat(int nominal) {
        // The float cast keeps the ratio from truncating; with duration 26, a nominal 14 beat
        // becomes 7.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** The longest side of a box. */
    private static double span(AABB b) {
        // Used as the caster's size scale, so sizes follow the tallest or widest side.
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private AABB hitbox() {
        Entity user = userEntity();
        // Without a user entity, a fixed box around the source stands in, stretching lower than
        // higher so it roughly matches a standing body.
        return user != null ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    private AABB body() {
        // Within a tick the cached box is reused so every caller measures the same body; before
        // the first tick it is measured on demand.
        return bodyNow != null ? bodyNow : measureBody();
    }

    private double measureReach() {
        double longest = span(body());
        // A degenerate box would collapse every size to zero, so it falls back to one block.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        // reachNow stays zero until the first tick, so early callers measure directly.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    private float boreRadius() {
        return (float) (reach() * BORE_RADIUS);
    }

    /** The muzzle — ahead of the mouth by a standoff plus the bore radius. */
    private Vec3 muzzle() {
        return mouth().add(dir.scale(reach() * BORE_STANDOFF + boreRadius()));
    }

    /** The foe's shape to spread a salvo across and shatter against — the posed box when there is one. */
    private net.minecraft.world.phys.AABB victimBox() {
        // A missed move ignores the posed target box and spreads across the plain target box
        // instead.
        net.minecraft.world.phys.AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** One aim-point per round: the early rounds fanned wide, the last one on the centre. */
    private Vec3 aimPoint(Vec3 origin, int index) {
        net.minecraft.world.phys.AABB v = victimBox();
        /* The spread closes shot by shot. */
        double rise = reach() * GROUP_SPREAD * (1.0 - index / (double) (SHOTS - 1));
        // Stepping the angle by 2.399 radians per shot places successive rounds far apart around
        // the aim axis instead of clustering them.
        Vec3 walk = aroundAim(index * 2.399).scale(rise);
        /* The impact point is clipped to the victim's face along the round's own line. */
        Vec3 into = v.getCenter().add(walk);
        // When the line from origin misses the slightly inflated box, the unclipped point is used
        // so a round always has somewhere to land.
        return v.inflate(0.08).clip(origin, into).orElse(into);
    }

    @Override
    protected void onTick() {
        /* Re-measure the caster as the renderer will read them THIS tick — it walks while the
         * trick runs. */
        bodyNow = measureBody();
        reachNow = measureReach();

        // Tick 1 is the first tick onTick sees, so the opening shapes and sounds play once.
        if (age == 1) {
            bodyShape();
            casterShape();
            sound(mouth(), SoundEvents.CROSSBOW_LOADING_START.value(), 0.55F, 0.90F);
            sound(mouth(), SoundEvents.BREEZE_WHIRL, 0.45F, 1.55F);
        }

        /* PHASE 1 — loading the bore. */
        if (age <= boreEnd) {
            boreAct();
        }

        if (age == thrustAt) {
            thrustSelf(0.0F);
        }

        /* PHASE 2 — the breech builds up until the first round fires. */
        if (age > boreEnd && age < firstFire) {
            breechAct();
        }

        for (Round r : rounds) {
            // The flying check makes fire run once per round even when several rounds share the
            // first fire tick.
            if (!r.flying && age == fireTickOf(r)) {
                fire(r);
            }
            // advance skips a round on its fire tick, so flight starts the following tick.
            advance(r);
        }

        advanceChips();

        if (age > lastHit && age <= closeEnd) {
            // Multiplying by 0.86 per tick fades the bore geometrically after the last hit;
            // drawBore stops drawing it below 0.04.
            bore *= 0.86F;
        }
        /* Spent-husk shedding while the foe is hurting. */
        if (age > lastHit && age <= groupEnd && age % 2 == 0) {
            shedAct();
        }
    }

    /**
     * When a round LEAVES the muzzle: {@link #FLIGHT} ticks before its impact, but never before
     * the first fire tick.
     */
    private int fireTickOf(Round r) {
        // Rounds whose hitTick - FLIGHT falls before firstFire all leave at firstFire and simply
        // fly longer.
        return Math.max(firstFire, r.hitTick - FLIGHT);
    }

    private void boreAct() {
        if (age < thrustAt) {
            gatherSelf(0.8F);
        }
        // The bore fills linearly to full by boreEnd; the divisor is held at two or more so one
        // tick of loading does not jump straight to full.
        bore = Math.min(1.0F, bore + 1.0F / Math.max(2, boreEnd));

        Vec3 at = muzzle();
        /* Two pale motes per tick drawn from the caster's body toward the muzzle. */
        for (int i = 0; i < 2; i++) {
            Vec3 from = onCasterBody();
            Vec3 toward = at.subtract(from);
            // A mote spawned on the muzzle itself has no direction to normalise, so it is skipped.
            if (toward.lengthSqr() < 1.0E-6) {
                continue;
            }
            double step = 0.055 + rnd.nextDouble() * 0.045;
            mote(from, toward.normalize().scale(step), 10 + rnd.nextInt(6),
                    0.040F * scale, PALE, AMBER, 0.0F, 0.96F);
        }
        if (age % 4 == 0) {
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.28F, 1.55F);
        }
    }

    private void breechAct() {
        if (age < thrustAt) {
            gatherSelf(1.0F);
        }
        bore = Math.min(1.0F, bore + 0.06F);

        Vec3 at = muzzle();
        /* Sparks running along the line from the mouth to the muzzle. */
        Vec3 back = mouth();
        double k = rnd.nextDouble();
        mote(back.lerp(at, k).add(jitter(boreRadius() * 0.35)),
                dir.scale(0.10 + rnd.nextDouble() * 0.06), 7 + rnd.nextInt(4),
                0.045F * scale, AMBER, 0xFFFFFFFF, 0.0F, 0.94F);

        if (age % 2 == 0) {
            /* Rising pitch as the buildup approaches the first shot. */
            float step = (float) (age - boreEnd) / Math.max(1, firstFire - boreEnd);
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.34F, 1.30F + 0.55F * step);
        }
    }

    /** A round leaves the muzzle: ring of sparks, recoil kick, rising pitch. */
    private void fire(Round r) {
        r.flying = true;
        r.firedAt = age;
        r.from = muzzle();
        r.pos = r.from;
        r.prev = r.from;

        /* Point the round at its aim-point, falling back to the aim axis when it sits on the muzzle. */
        Vec3 line = aimPoint(r.from, r.index).subtract(r.from);
        // A zero-length line cannot be normalised, so the aim axis is used instead.
        r.along = line.lengthSqr() > 1.0E-6 ? line.normalize() : dir;

        // Recording the fire tick lets drawRecoils age each ring from partial ticks without
        // per-ring state.
        recoils.add(age);
        bore = Math.min(1.0F, bore + 0.35F);

        // step runs 0 to 1 across the five shots, so both fire sounds climb in pitch.
        float step = (float) r.index / (SHOTS - 1);
        sound(r.from, SoundEvents.SHULKER_SHOOT, 0.72F, 1.2F + 0.16F * step);
        sound(r.from, SoundEvents.BAMBOO_WOOD_HIT, 0.50F, 1.45F + 0.20F * step);
        if (r.index == 0) {
            sound(r.from, SoundEvents.BREEZE_SHOOT, 0.6F, 0.95F);
        }

        traumaNear(0.06F, 18);

        for (int i = 0; i < 8; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(dir.scale(0.55));
            out = out.lengthSqr() > 1.0E-6 ? out.normalize() : dir;
            mote(r.from, out.scale(0.08 + rnd.nextDouble() * 0.10), 7 + rnd.nextInt(5),
                    0.046F * scale, 0xFFFFFFFF, AMBER, 0.0F, 0.93F);
        }
    }

    /**
     * Flight: the round moves from the muzzle toward its current aim-point, arriving on its hit
     * tick, and shatters there.
     */
    private void advance(Round r) {
        // Skipping the fire tick keeps prev and pos equal for one tick, so the first drawn frame
        // sits at the muzzle.
        if (!r.flying || r.spent || age <= r.firedAt) {
            return;
        }
        r.prev = r.pos;
        // The aim point is re-read every tick, so the round follows a moving foe and still arrives
        // exactly on hitTick.
        float k = clamp01((float) (age - r.firedAt) / Math.max(1, r.hitTick - r.firedAt));
        r.pos = r.from.lerp(aimPoint(r.from, r.index), k);
        Vec3 stepV = r.pos.subtract(r.prev);
        // A near-zero step would give an unstable direction, so the previous heading is kept.
        if (stepV.lengthSqr() > 1.0E-8) {
            r.along = stepV.normalize();
        }
        if (age >= r.hitTick) {
            shatter(r);
        }
    }

    /** Round lands: it throws chips, sparks and dust, and strikes the foe. */
    private void shatter(Round r) {
        r.spent = true;
        r.hitAt = age;
        // Clipping from the last position rather than the muzzle lands the hit on the face nearest
        // the round's final approach.
        r.hitPoint = aimPoint(r.prev, r.index);
        // grouped counts landed rounds for the crater depth, and groupAt restarts its fade on
        // every hit.
        grouped++;
        groupAt = age;
        boolean last = r.index == SHOTS - 1;

        strikeTarget(last ? 0.85F : 0.34F, last ? React.RATTLE : React.SNAP);

        traumaNear(last ? 0.30F : 0.11F, 24);
        float step = (float) r.index / (SHOTS - 1);
        sound(r.hitPoint, SoundEvents.COPPER_HIT, 0.62F, 1.35F + 0.25F * step);
        sound(r.hitPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.45F, 1.25F + 0.20F * step);
        if (last) {
            sound(r.hitPoint, SoundEvents.CALCITE_BREAK, 0.8F, 0.95F);
            sound(r.hitPoint, SoundEvents.GRAVEL_BREAK, 0.65F, 0.80F);
        }

        /* Chips kicked out from the hit, thrown back against the spike's line. */
        int count = CHIPS_PER_HIT + (last ? 5 : 0);
        for (int i = 0; i < count; i++) {
            throwChip(r, last);
        }

        /* Spark fan around the wound. */
        for (int i = 0; i < (last ? 12 : 6); i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                    .add(jitter(0.30)).subtract(r.along.scale(0.25));
            // A cancelled direction falls back to straight up rather than normalising a zero
            // vector.
            out = out.lengthSqr() > 1.0E-6 ? out.normalize() : UP;
            mote(onTargetBody(), out.scale(0.11 + rnd.nextDouble() * 0.20).add(0, 0.07, 0),
                    15 + rnd.nextInt(9), 0.046F * scale, rnd.nextBoolean() ? FLASH : HORN,
                    AMBER, 0.03F, 0.95F);
        }

        /* Dust puffs at the hit point — more for the finishing round. */
        for (int i = 0; i < (last ? 5 : 2); i++) {
            puff(r.hitPoint.add(jitter(reach() * 0.12)),
                    r.along.scale(-0.03).add(jitter(0.022)).add(0, 0.018, 0),
                    20 + rnd.nextInt(10), 0.19F, 0.03F, DUST, 0.24F, 0.0014F, 0.94F);
        }
    }

    /** One shattered splinter: a rigid shard that tumbles, arcs, and settles under physics. */
    private void throwChip(Round r, boolean finisher) {
        Chip c = new Chip();
        Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                .add(jitter(0.35)).subtract(r.along.scale(0.30 + rnd.nextDouble() * 0.35));
        out = out.lengthSqr() > 1.0E-6 ? out.normalize() : UP;
        c.pos = r.hitPoint;
        c.prev = c.pos;
        c.vel = out.scale((finisher ? 0.16 : 0.11) + rnd.nextDouble() * 0.13).add(0, 0.09, 0);
        Vec3 roll = jitter(1.0);
        c.roll = roll.lengthSqr() > 1.0E-6 ? roll.normalize() : UP;
        c.axis = c.vel.normalize();
        c.len = (float) (reach() * SPIKE_LENGTH * (0.16 + rnd.nextDouble() * 0.18));
        c.width = (float) (reach() * SPIKE_RADIUS * (0.60 + rnd.nextDouble() * 0.50));
        chips.add(c);
    }

    /** Splinter physics: gravity, drag, a skid + weaker bounce when it reaches a floor. */
    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            if (!c.resting) {
                c.vel = c.vel.add(0, -CHIP_GRAVITY, 0).scale(CHIP_DRAG);
                Vec3 next = c.pos.add(c.vel);
                // The floor is searched only once a chip falls, and only once per descent; a
                // bounce clears it so the next descent searches again.
                if (c.vel.y < 0.0) {
                    if (Double.isNaN(c.floor)) {
                        c.floor = surfaceUnder(next.x, next.z, c.pos.y);
                    }
                    double rest = c.floor + CHIP_LIFT;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Below this downward speed a chip comes to rest, so bouncing ends instead
                        // of repeating forever.
                        if (c.vel.y < -0.13) {
                            /* Fast enough to bounce: skid horizontally and rebound weakly. */
                            c.vel = new Vec3(c.vel.x * CHIP_SKID, -c.vel.y * CHIP_BOUNCE,
                                    c.vel.z * CHIP_SKID);
                            c.floor = Double.NaN;
                        } else {
                            c.resting = true;
                            c.vel = Vec3.ZERO;
                        }
                    }
                }
                if (c.vel.lengthSqr() > 1.0E-8) {
                    c.axis = c.vel.normalize();
                }
                c.pos = next;
            }
            // Resting chips still age, so every chip is removed after CHIP_LIFE ticks whether or
            // not it landed.
            if (++c.age >= CHIP_LIFE) {
                it.remove();
            }
        }
    }

    /** A shed husk drifting off the wound while the bore vents. */
    private void shedAct() {
        mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.014)),
                16 + rnd.nextInt(8), 0.030F * scale, HORN, AMBER_DEEP, 0.028F, 0.95F);
    }

    // ---------------------------------------------------------------------------------- views

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float ft) {
        if (fade <= 0.03F) {
            return;
        }
        drawBore(b, cam, left, up, ft);
        drawRecoils(b, cam, ft);
        for (Round r : rounds) {
            drawRound(b, cam, left, up, ft, r);
        }
        drawGroup(b, cam, left, up, ft);
    }

    /** Body: the bore — rings at the muzzle and a cone widening from the mouth, on the aim axis. */
    private void drawBore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float ft) {
        if (bore <= 0.04F) {
            return;
        }
        Vec3 at = muzzle();
        float r = boreRadius();
        float a = bore * fade;
        // ft advances by partial ticks, so the breathing stays smooth between ticks.
        float breathe = 0.9F + 0.1F * (float) Math.sin(ft * 0.26);
        // The rings start wide at 1.65 times the radius and shrink to the radius as the bore
        // fills.
        float open = r * (1.65F - 0.65F * bore) * breathe;

        FxGeometry.ringDir(b, cam, at.x, at.y, at.z, dir, open, r * 0.26F, AMBER, 0.52F * a, 20);
        FxGeometry.ringDir(b, cam, at.x, at.y, at.z, dir, open * 0.62F, r * 0.16F, PALE, 0.38F * a, 16);
        FxGeometry.cylinder(b, cam, mouth().add(dir.scale(r * BORE_STANDOFF)), at,
                r * 0.28F, open * 0.9F, 12, AMBER_DEEP, AMBER, 0.14F * a, 0.3F * a);
        FxGeometry.starBurst(b, cam, left, up, at.x, at.y, at.z, r * 1.4F * bore, r * 0.26F, 4,
                FLASH, AMBER, 0.30F * a, ft * 0.22F);
    }

    /**
     * Body: recoil kicks — after each shot a ring slides back from the muzzle, widening and
     * fading over {@link #RECOIL_TICKS}.
     */
    private void drawRecoils(VertexConsumer b, Vec3 cam, float ft) {
        if (recoils.isEmpty()) {
            return;
        }
        Vec3 at = muzzle();
        float r = boreRadius();
        for (int fired : recoils) {
            // Rings whose age lies outside zero to one recoil span are skipped; ft before the fire
            // tick gives negative k.
            float k = (ft - fired) / RECOIL_TICKS;
            if (k < 0 || k >= 1) {
                continue;
            }
            Vec3 on = at.subtract(dir.scale(reach() * BORE_STANDOFF * 1.6 * k));
            FxGeometry.ringDir(b, cam, on.x, on.y, on.z, dir, r * (1.0F + 1.5F * k),
                    r * 0.20F * (1.0F - k) + 0.006F, FLASH, 0.46F * (1.0F - k) * fade, 16);
        }
    }

    /**
     * Body: one spike in flight — a tapered head, a pale shaft, a faint trail behind it and a
     * flash at the tip.
     */
    private void drawRound(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float ft, Round r) {
        if (!r.flying || r.spent || r.pos == null) {
            return;
        }
        // ft - age interpolates the nose between the previous and current tick, clamped so it
        // never overshoots.
        Vec3 tip = r.prev.lerp(r.pos, clamp01(ft - age));
        double len = reach() * SPIKE_LENGTH;
        float w = (float) (reach() * SPIKE_RADIUS);

        /* The tapered head covers SPIKE_POINT of the length back from the tip. */
        Vec3 shoulder = tip.subtract(r.along.scale(len * SPIKE_POINT));
        Vec3 tail = tip.subtract(r.along.scale(len));
        float a = fade;
        FxGeometry.cylinder(b, cam, shoulder, tip, w, w * 0.08F, 8,
                HORN, FLASH, 0.85F * a, 0.95F * a);
        FxGeometry.segment(b, cam, left, up, tail, tip, w * 0.4F, PALE, 0.52F * a);
        /* Trail behind the shaft. */
        FxGeometry.segment(b, cam, left, up, tail.subtract(r.along.scale(len * 0.9)), tail,
                w * 0.3F, AMBER, 0.22F * a);
        FxGeometry.starBurst(b, cam, left, up, tip.x, tip.y, tip.z,
                w * 2.4F, w * 0.5F, 4, FLASH, AMBER, 0.34F * a, ft * 0.6F);
    }

    /** Body: the grouping — a crater and husk at the latest hit, fading over {@link #GROUP_TICKS}. */
    private void drawGroup(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float ft) {
        if (grouped <= 0 || groupAt < 0 || missed) {
            return;
        }
        Round lastIn = null;
        for (Round r : rounds) {
            // The latest landed round is found by hit tick, not list order, so the crater follows
            // the newest impact.
            if (r.hitAt >= 0 && (lastIn == null || r.hitAt > lastIn.hitAt)) {
                lastIn = r;
            }
        }
        if (lastIn == null || lastIn.hitPoint == null) {
            return;
        }
        float seen = clamp01((ft - groupAt) / GROUP_TICKS);
        float hold = 1.0F - seen;
        if (hold <= 0.02F) {
            return;
        }
        /* Sizes scale with the caster's reach; the crater deepens as more rounds land. */
        double r0 = reach();
        // depth runs from 0.2 to 1 as one to five rounds land, growing the crater rings.
        float depth = (float) grouped / SHOTS;
        Vec3 axis = lastIn.along;
        /* The wound sits just in front of the latest hit point. */
        Vec3 at = lastIn.hitPoint.subtract(axis.scale(r0 * 0.03));
        float a = hold * fade;
        FxGeometry.disc(b, cam, at, axis, (float) (r0 * (0.09 + 0.16 * depth)),
                16, FLASH, AMBER, 0.5F * a, 0);
        FxGeometry.ringDir(b, cam, at.x, at.y, at.z, axis,
                (float) (r0 * (0.12 + 0.22 * depth)), (float) (r0 * 0.045),
                AMBER, 0.55F * a, 20);
        /* The husk of the last round sunk half through the surface. */
        FxGeometry.sphereBand(b, cam, at, axis, (float) (r0 * (0.07 + 0.12 * depth)),
                -HALF_PI, HALF_PI, 2, 10, AMBER_DEEP, PALE, 0.20F * a, 0.42F * a);

        /* The collar: a pale flash widening out of the latest round's impact. */
        float collar = (ft - lastIn.hitAt) / COLLAR_TICKS;
        if (collar >= 0.0F && collar < 1.0F) {
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, axis,
                    (float) (r0 * (0.08 + 0.45 * collar)),
                    (float) (r0 * 0.040 * (1.0F - collar) + 0.006),
                    FLASH, 0.6F * (1.0F - collar) * fade, 22);
            FxGeometry.starBurst(b, cam, left, up, at.x, at.y, at.z,
                    (float) (r0 * 0.26 * (0.7F + collar)), (float) (r0 * 0.05), 4,
                    FLASH, HORN, 0.34F * (1.0F - collar) * fade, ft * 0.20F);
        }
    }

    /**
     * Dark pass: the spikes in flight and the thrown chips as dark shards; chips fade out over
     * the last twelve ticks of their life.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float ft) {
        if (fade <= 0.03F) {
            return;
        }
        double len = reach() * SPIKE_LENGTH;
        float w = (float) (reach() * SPIKE_RADIUS);
        for (Round r : rounds) {
            if (!r.flying || r.spent || r.pos == null) {
                continue;
            }
            Vec3 tip = r.prev.lerp(r.pos, clamp01(ft - age));
            FxGeometry.shard(fog, cam, tip.subtract(r.along.scale(len)), tip, w,
                    HORN_DARK, HORN, 0.92F * fade);
        }
        for (Chip c : chips) {
            // Chips draw at full strength for 32 ticks, then fade linearly to nothing by 44, which
            // matches CHIP_LIFE.
            float left0 = 1.0F - clamp01((c.age - 32) / 12.0F);
            if (left0 <= 0.02F) {
                continue;
            }
            Vec3 at = c.prev.lerp(c.pos, clamp01(ft - age));
            Vec3 axis = c.axis;
            FxGeometry.shard(fog, cam, at.subtract(axis.scale(c.len)), at, c.width,
                    c.roll, HORN_DARK, HORN, 0.8F * left0 * fade);
        }
    }
}
