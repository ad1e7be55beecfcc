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
 * Muddy water rush. A wall of brown water gathers upstream of the caster,
 * rolls across to the target and breaks over it, leaving mud plaster and
 * drips on the target's box, then drains away into a ring of silt.
 * Beats: GATHER → ROLL → BREAK → DRAIN.
 */
final class MuddyWaterFx extends AbstractMoveFx {

    // ================================================================
    //  Palette (ARGB; alpha packed in the top byte).
    // ================================================================
    private static final int MUD      = 0xFF6B4A2A; // mud
    private static final int MUD_DARK = 0xFF3A2716; // churned slate
    private static final int MURK     = 0xFF3C4A48; // murk
    private static final int SILT     = 0xFF6E7A5E; // suspended silt
    private static final int FOAM     = 0xFFD8CCAE; // foam
    private static final int SHEEN    = 0xFF9FB08C; // wet sheen

    // ================================================================
    //  Beat times (ticks) — nominal, scaled by `duration` below.
    // ================================================================
    private static final int NOMINAL = 56;
    private static final int CHURN_END_N = 16; // gather
    private static final int ROLL_END_N  = 34; // the face rolls across
    private static final int BREAK_N     = 38; // earliest end of the roll-to-break runway
    private static final int BREAK_END_N = 46; // the slab collapses
    private static final int MOVE_END_N  = 56; // the drain settles away

    // ================================================================
    //  Mesh resolution + piece counts.
    // ================================================================
    private static final int WAVE_SEGS = 18;
    private static final int RANK_SEGS = 10;
    private static final int CREST_POINTS = 19;
    private static final int SILT_SWIRLS = 10;
    private static final int SWIRL_POINTS = 6;
    private static final int DEBRIS = 14;
    private static final int PLASTERS = 14;
    private static final int RUNNEL_POINTS = 4;
    private static final int MAX_DRIPS = 18;

    // ================================================================
    //  Geometry tuning.
    // ================================================================
    private static final double BOW = 2.0;         // forward bow of the crest line
    private static final double BACK_SLOPE = 5.0;  // how far the slab mass slopes back
    private static final double GATHER_BACK = 3.4; // build the wall this far upstream
    private static final double OVERRUN = 3.5;     // how far the face carries past the target while breaking
    private static final double HULL = 0.58;       // plaster seats at this fraction of the box

    private static final double DRIP_GRAVITY = 0.03;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final class Junk {
        double u, depth, phase;     // crest position + depth behind the crest + spin
        long seed;
        boolean splinter, thrown;
        float size;
        Vec3 pos, prev, vel;
    }

    private static final class Plaster {
        double ang, ny;             // covered hull spot
        float radius;
        int born;
    }

    private static final class Drip {
        Vec3 pos, prev, vel;
        float size;
        int age;
    }

    private final int churnEnd;
    private final int rollEnd;
    private final int breakTick;
    private final int breakEnd;
    private final int moveEnd;

    private final double floorY;        // ground level under the target
    private final double faceWidth;     // breadth of the face, blocks
    private final float crestHeight;    // gathered crest height, blocks

    private final Vec3 origin;          // where the wall is built

    private final Junk[] junk = new Junk[DEBRIS];
    private final List<Plaster> plasters = new ArrayList<>();
    private final List<Drip> drips = new ArrayList<>();

    private int breakAt = -1;           // strike tick, computed on first use

    private float breakGlow, siltRing;  // strike flash, decaying / silt ring strength
    private double siltPhase;           // the swirl curlers' spin

    private boolean churning, rolling, broke, draining;

    MuddyWaterFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        churnEnd = beat(CHURN_END_N);
        // Each later beat is forced to come a minimum number of ticks after the one before it.
        // This keeps the beats in order and the divisors in travel, faceHeight and renderPlaster
        // non-zero even when a short duration rounds the nominal beats together.
        rollEnd = Math.max(churnEnd + 8, beat(ROLL_END_N));
        // breakTick is never read again in the shown code. The strike tick comes from strikeAt().
        breakTick = Math.max(rollEnd + 2, beat(BREAK_N));
        breakEnd = Math.max(breakTick + 5, beat(BREAK_END_N));
        moveEnd = Math.max(breakEnd + 6, beat(MOVE_END_N));

        floorY = targetBox.minY;
        // The wall is built GATHER_BACK blocks behind the source, measured against the flattened
        // dir, so it sits on the target's floor level rather than the source's height.
        Vec3 back = flatten(dir).scale(-GATHER_BACK);
        origin = new Vec3(source.x + back.x, floorY, source.z + back.z);

        // The face is at least 12 blocks wide. Larger targets widen it at 6.5 times the box size.
        faceWidth = Math.max(12.0, targetBox.getSize() * 6.5);
        crestHeight = (float) Math.max(4.2, targetBox.getYsize() * 2.5);

        for (int i = 0; i < DEBRIS; i++) {
            Junk j = new Junk();
            j.u = (rnd.nextDouble() - 0.5) * 1.7;       // spread along the crest
            j.depth = rnd.nextDouble() * 1.8;           // how far behind the crest
            j.phase = rnd.nextDouble() * Math.PI * 2.0;
            j.seed = rnd.nextLong();
            j.splinter = rnd.nextInt(3) == 0;           // about a third are splinters
            j.size = 0.2f + rnd.nextFloat() * 0.26f;
            junk[i] = j;
        }
    }

    /** A nominal-56-tick beat, scaled to this run's duration. */
    private int beat(int nominal) {
        // For example, with duration 28, nominal 34 becomes round(17.0) = 17. The float divide
        // prevents integer truncation, and the floor of 1 keeps divisions by churnEnd defined.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static Vec3 flatten(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0.0, v.z);
        // A heading with no horizontal component, such as a source straight above the target,
        // falls back to +X. This avoids normalizing a zero vector into NaN.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : f.normalize();
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    // ================================================================
    //  Geometry — distance along the heading from the origin, offset
    //  sideways along the crest, height above the floor.
    // ================================================================

    private Vec3 crash() {
        return new Vec3(targetCenter.x, floorY, targetCenter.z);
    }

    private Vec3 heading() {
        return flatten(crash().subtract(origin));
    }

    private Vec3 lateral() {
        Vec3 h = heading();
        return new Vec3(-h.z, 0.0, h.x);
    }

    private double span() {
        // The span is floored at 2.5 blocks. This keeps the strike maths in strikeAt away from
        // dividing by a tiny distance when the origin lands on the target.
        return Math.max(2.5, crash().subtract(origin).horizontalDistance());
    }

    /** Distance travelled: the gather holds, the roll covers the span, the
     *  break overruns past the target. */
    private double travel(float t) {
        if (t <= churnEnd) return 0.0;
        // This step is linear from 0 at churnEnd to span() at rollEnd. The denominator is at least
        // 8 because of the constructor clamp.
        if (t <= rollEnd) return span() * (t - churnEnd) / (rollEnd - churnEnd);
        // After the roll, the face carries up to OVERRUN blocks past the target by breakEnd and
        // then holds there.
        return span() + OVERRUN * Math.min(1.0, (double) (t - rollEnd) / Math.max(1, breakEnd - rollEnd));
    }

    /** Tick at which the face hits the target, computed once so every caller
     *  agrees: when the front is about two blocks short of the span, clamped
     *  between rollEnd and breakEnd. */
    private int strikeAt() {
        // Cached in breakAt so the trigger in blindTick, the collapse in faceHeight and the ring
        // gate in renderSheen all use the same tick. beat() returns at least 1 and the result is
        // clamped to at least rollEnd + 1, so the value is positive and the first call's answer is
        // kept.
        if (breakAt > 0) return breakAt;
        final double dist = span();
        // k is the share of the roll at which the front is two blocks short of the target. Because
        // span() is at least 2.5, k lies between 0 and 0.2 for the shortest span and approaches 1
        // for long ones. For example, span 10 gives k = 0.8.
        final double k = Math.max(0.0, 1.0 - 2.0 / dist);
        // For example, with churnEnd 16, rollEnd 34 and k 0.8, this gives ceil(16 + 18 * 0.8) =
        // 31. That is usually inside the roll, so the clamp below pushes it forward.
        final int geo = (int) Math.ceil(churnEnd + (rollEnd - churnEnd) * k);
        // The strike always falls strictly after the roll ends and strictly before the break ends.
        // This holds because the constructor sets breakEnd to at least rollEnd + 7, leaving a
        // non-empty range.
        breakAt = Math.min(breakEnd - 1, Math.max(rollEnd + 1, geo));
        return breakAt;
    }

    /** Live wall height: an eased gather, rising to full through the roll,
     *  then collapsing from the strike to the end of the break. */
    private float faceHeight(float t) {
        if (t <= churnEnd) {
            // churnEnd is at least 1, so this division is defined. clamp01 also covers t = 0 and
            // any interpolated fractional t.
            final float f = clamp01(t / churnEnd);
            // The smoothstep f*f*(3-2f) eases the gather up to 55% of the crest height.
            return crestHeight * 0.55f * (f * f * (3.0f - 2.0f * f));
        }
        final int b = strikeAt();
        // During the roll the wall climbs from 55% to full height over the first 4 ticks after
        // churnEnd and holds full height until the strike.
        if (t <= b) return crestHeight * (0.55f + 0.45f * clamp01((t - churnEnd) / 4.0f));
        // From the strike, the height falls linearly to 0 at breakEnd. strikeAt() is at most
        // breakEnd - 1, so the divisor is at least 1.
        if (t <= breakEnd) return crestHeight * Math.max(0.0f, 1.0f - (t - b) / Math.max(1, breakEnd - b));
        return 0.0f;
    }

    /** Crest width factor: narrower while gathering, full once it rolls. */
    private double faceSpread(float t) {
        if (t >= churnEnd) return 1.0;
        return 0.55 + 0.45 * clamp01(t / churnEnd);
    }

    /** The slab's body shifts from murk to mud over the gather. */
    private int waterColor(float t) {
        return FxGeometry.lerpColor(MURK, MUD, clamp01(t / churnEnd));
    }

    /** One crest-line point on the floor: the centre leads by BOW, the ends
     *  trail behind. */
    private Vec3 crestPoint(double u, double dist) {
        // cos(u·π/2) is 1 at the centre (u = 0) and 0 at the ends (u = ±1), so the centre leads by
        // BOW and the ends sit on dist. Junk u can reach ±0.85, where the lead is about 0.23·BOW.
        final double bow = BOW * Math.cos(u * Math.PI / 2.0);
        return origin.add(heading().scale(dist + bow))
                .add(lateral().scale(u * faceWidth * 0.5))
                .add(0, 0.02, 0);
    }

    /** Shared wall surface height — slab renderer and every junk piece read
     *  the same function so rocks ride the crest and never float off it. */
    private float crestRise(double u, float t, float height) {
        // Two sine lumps add up to ±46% to the height. The 0.2 floor keeps the top edge from
        // dipping below the floor or inverting.
        double lump = 1.0 + 0.30 * Math.sin(u * 5.1 + t * 0.36)
                + 0.16 * Math.sin(u * 11.3 - t * 0.22);
        return (float) Math.max(0.2, height * lump);
    }

    /** Where a carried rock sits: near the top of the wall behind the crest,
     *  bobbing with its own phase. */
    private Vec3 junkSeat(Junk j, float t, double dist, float height) {
        final Vec3 at = crestPoint(j.u, dist - j.depth);
        final float h = crestRise(j.u, t, height);
        // The rock sits at 88% of the local crest, so it rides just below the foam line, bobbing
        // ±0.18 blocks.
        return at.add(0.0, h * 0.88 + Math.sin(t * 0.30 + j.phase) * 0.18, 0.0);
    }

    // ================================================================
    //  Hull — plaster sits slightly outside the box surface; drips start
    //  from the same spots.
    // ================================================================

    private Vec3 hull(double ang, double ny) {
        final Vec3 c = targetBox.getCenter();
        // Using the per-axis box size with HULL 0.58 places the spot slightly outside the
        // half-width of 0.5. Plaster and runnels therefore sit off the box face rather than inside
        // it.
        return new Vec3(c.x + Math.cos(ang) * targetBox.getXsize() * HULL,
                targetBox.minY + ny * targetBox.getYsize(),
                c.z + Math.sin(ang) * targetBox.getZsize() * HULL);
    }

    // ================================================================
    //  Sim beats.
    // ================================================================

    @Override
    protected void onTick() {
        // The silt spin speeds up from 0.10 to 0.26 per tick across the gather and stays at 0.26
        // after that.
        siltPhase += 0.10 + 0.16 * clamp01((float) age / churnEnd);
        breakGlow *= 0.92f;

        // The phase is chosen by age against the cached beat ticks. Each phase's one-shot flag
        // fires its opening sounds on that phase's first tick only.
        if (age <= churnEnd) churnTick();
        else if (age <= rollEnd) rollTick();
        else if (age <= breakEnd) blindTick();
        else siltTick();

        // Junk and drips advance every tick regardless of phase, so thrown rocks and drips keep
        // moving through the drain.
        advanceJunk();
        advanceDrips();
    }

    /** GATHER — the water climbs in place behind the caster, throwing up
     *  foam spray and dark slabs. */
    private void churnTick() {
        if (!churning) {
            churning = true;
            sound(origin, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.85f, 0.5f);
            sound(origin, SoundEvents.WATER_AMBIENT, 0.70f, 0.5f);
            sound(origin, SoundEvents.HONEY_BLOCK_SLIDE, 0.60f, 0.5f);
        }
        final float f = (float) age / churnEnd;
        gatherSelf(0.5f + 0.4f * f);

        final double dist = travel(age);
        final float h = faceHeight(age);
        final Vec3 side = lateral();

        // Foam spray torn up along the crest.
        for (int i = 0; i < 3; i++) {
            final double u = (rnd.nextDouble() - 0.5) * 1.9;
            final Vec3 at = crestPoint(u, dist).add(0, rnd.nextDouble() * h, 0);
            mote(at, new Vec3(0, 0.07 + rnd.nextDouble() * 0.06, 0)
                            .add(jitter(0.03)), 10 + rnd.nextInt(6),
                    0.06f, FOAM, SHEEN, -0.003f, 0.94f);
        }
        // Dark slabs lifting out of the flood.
        if (age % 2 == 0) {
            final double u = (rnd.nextDouble() - 0.5) * 1.8;
            puff(crestPoint(u, dist).add(0, h * 0.8, 0),
                    side.scale(0.01).add(0, 0.04, 0),
                    24 + rnd.nextInt(10), 0.36f, 0.045f, MUD_DARK, 0.26f);
        }
        if (age % 3 == 0) {
            sound(origin, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.40f, 0.55f + rnd.nextFloat() * 0.30f);
        }
        if (age % 5 == 0) {
            sound(origin, SoundEvents.SAND_BREAK, 0.45f, 0.55f);
        }
        traumaNear(0.02f * f, 26.0);
    }

    /** ROLL — the face rolls toward the target, spraying foam off the crest
     *  and leaving murky puffs behind it. */
    private void rollTick() {
        if (!rolling) {
            rolling = true;
            // Passing 0 to thrustSelf keeps the caster in place while the water moves.
            thrustSelf(0f);                             // no dash
            sound(origin, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.9f, 0.55f);
            sound(origin, SoundEvents.SLIME_BLOCK_FALL, 0.85f, 0.5f);
            sound(origin, SoundEvents.GENERIC_SPLASH, 0.85f, 0.5f);
            traumaNear(0.22f, 30.0);
        }
        braceSelf(0.6f);

        final double dist = travel(age);
        final float h = faceHeight(age);
        final Vec3 face = crestPoint(0, dist);
        final Vec3 head = heading();
        final Vec3 side = lateral();

        // Spray thrown forward off the crest.
        for (int i = 0; i < 4; i++) {
            final double u = (rnd.nextDouble() - 0.5) * 1.9;
            final Vec3 at = crestPoint(u, dist).add(0, crestRise(u, age, h), 0);
            mote(at, head.scale(0.10).add(side.scale((rnd.nextDouble() - 0.5) * 0.08))
                            .add(0, 0.08 + rnd.nextDouble() * 0.08, 0),
                    12 + rnd.nextInt(8), 0.07f, FOAM, SHEEN, 0.012f, 0.95f);
        }
        // Murky wake just behind the front.
        for (int i = 0; i < 2; i++) {
            final double u = (rnd.nextDouble() - 0.5) * 1.9;
            puff(crestPoint(u, dist - 1.0).add(0, h * 0.7, 0),
                    head.scale(0.04).add(0, 0.035, 0),
                    26 + rnd.nextInt(12), 0.44f, 0.055f, MUD_DARK, 0.30f);
        }
        if (age % 3 == 0) sound(face, SoundEvents.SPLASH_POTION_BREAK, 0.45f, 0.5f + rnd.nextFloat() * 0.2f);
        if (age % 4 == 0) sound(face, SoundEvents.SLIME_SQUISH, 0.50f, 0.55f);
        if (age % 6 == 0) {
            sound(face, SoundEvents.SAND_BREAK, 0.35f, 0.5f);
            traumaNear(0.06f, 30.0);
        }
    }

    /** BREAK — the face hits the target: a burst of foam and mud, plaster
     *  patches stuck on the windward side, carried rocks thrown, and drips
     *  running off the plaster. */
    private void blindTick() {
        // The strike fires once, on the first break tick at or after strikeAt(). Because
        // strikeAt() is greater than rollEnd, it always lands inside this phase.
        if (!broke && age >= strikeAt()) {
            broke = true;
            breakGlow = 1.0f;
            siltRing = 1.0f;
            strikeTarget(1.5f, AbstractMoveFx.React.WOOZY);
            traumaNear(0.8f, 34.0);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.55f);
            sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.7f);
            sound(impactPoint, SoundEvents.SLIME_BLOCK_FALL, 0.9f, 0.5f);
            sound(impactPoint, SoundEvents.HONEY_BLOCK_SLIDE, 0.7f, 0.6f);

            for (int i = 0; i < 32; i++) { // the burst: foam and sheen fading to mud
                final Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.2 + rnd.nextDouble() * 0.28)
                                .add(0, 0.18, 0),
                        18 + rnd.nextInt(12), 0.075f,
                        rnd.nextBoolean() ? FOAM : SHEEN, MUD, 0.03f, 0.96f);
            }
            for (int i = 0; i < 16; i++) { // the murk curtain
                puff(onTargetBody().add(0, targetBox.getYsize() * 0.3, 0),
                        aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.1).add(0, 0.05, 0),
                        30 + rnd.nextInt(16), 0.48f, 0.065f, MUD_DARK, 0.42f);
            }
            // Plaster patches across the side facing the oncoming water.
            for (int i = 0; i < PLASTERS; i++) {
                final Plaster p = new Plaster();
                // The windward angle points from the target back toward the origin, which is the
                // side the water hits. Patches scatter within ±135° of it.
                final double windward = Math.atan2(-heading().z, -heading().x);
                p.ang = windward + (rnd.nextDouble() - 0.5) * Math.PI * 1.5;
                p.ny = 0.10 + rnd.nextDouble() * 0.80;
                p.radius = (float) (Math.max(0.45, targetBox.getSize() * 0.5)
                        * (0.16 + rnd.nextDouble() * 0.20));
                p.born = age;
                plasters.add(p);
            }
            // Throw every rock the wall carried.
            for (Junk j : junk) {
                if (!j.thrown) {
                    j.thrown = true;
                    // A rock that was never seated keeps its live position if it has one, and
                    // otherwise starts 1 block above the crash point. j.pos is normally already
                    // set by advanceJunk.
                    j.pos = (j.pos != null) ? j.pos : crash().add(0, 1.0, 0);
                    j.prev = j.pos;
                    j.vel = heading().scale(0.16 + rnd.nextDouble() * 0.18)
                            .add(lateral().scale((rnd.nextDouble() - 0.5) * 0.2))
                            .add(0, 0.16 + rnd.nextDouble() * 0.14, 0);
                }
            }
        }

        // Drips fall from the bottom of a plaster's runnel.
        if (age % 2 == 0 && drips.size() < MAX_DRIPS && !plasters.isEmpty()) {
            final Plaster p = plasters.get(rnd.nextInt(plasters.size()));
            final Drip d = new Drip();
            // The drip leaves from the bottom of the runnel. The 0.05 floor keeps the start just
            // above the box's foot.
            d.pos = hull(p.ang, Math.max(0.05, p.ny - runnelLength(p, age)));
            d.prev = d.pos;
            d.vel = new Vec3(0, -0.02, 0);
            d.size = 0.07f + rnd.nextFloat() * 0.06f;
            drips.add(d);
        }
        if (age % 3 == 0) sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.55f, 0.6f + rnd.nextFloat() * 0.3f);
        if (age % 5 == 0) sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f, 0.65f + rnd.nextFloat() * 0.3f);
    }

    /** DRAIN — the silt ring settles around the target, the plaster keeps
     *  dripping, and small motes and puffs rise from the ground. */
    private void siltTick() {
        if (!draining) {
            draining = true;
            sound(crash(), SoundEvents.SAND_FALL, 0.65f, 0.55f);
            sound(crash(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.45f, 0.75f);
        }
        siltRing = Math.min(1.0f, siltRing + 0.05f);

        // Slower drips while draining.
        if (age % 3 == 0 && drips.size() < MAX_DRIPS && !plasters.isEmpty()) {
            final Plaster p = plasters.get(rnd.nextInt(plasters.size()));
            final Drip d = new Drip();
            d.pos = hull(p.ang, Math.max(0.05, p.ny - runnelLength(p, age)));
            d.prev = d.pos;
            d.vel = new Vec3(0, -0.02, 0);
            d.size = 0.06f + rnd.nextFloat() * 0.05f;
            drips.add(d);
        }
        // Sheen motes rising from the ground around the target.
        if (age % 4 == 0) {
            sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.40f, 0.75f + rnd.nextFloat() * 0.4f);
            final Vec3 at = crash().add(jitter(2.2).multiply(1, 0, 1));
            mote(new Vec3(at.x, floorY + 0.1, at.z), new Vec3(0, 0.025, 0)
                            .add(jitter(0.015)), 14 + rnd.nextInt(8),
                    0.05f, SHEEN, FOAM, -0.002f, 0.94f);
        }
        if (age % 6 == 0) {
            final Vec3 at = crash().add(jitter(2.4).multiply(1, 0, 1));
            puff(new Vec3(at.x, floorY + 0.2, at.z), new Vec3(0, 0.03, 0),
                    26 + rnd.nextInt(12), 0.34f, 0.04f, MUD_DARK, 0.22f);
            sound(at, SoundEvents.SAND_BREAK, 0.30f, 0.8f + rnd.nextFloat() * 0.3f);
        }
    }

    /** Length of the runnel below a plaster: grows with its age, capped short
     *  of the plaster's height. */
    private float runnelLength(Plaster p, float t) {
        // The runnel grows 0.035 per tick and is capped at 95% of ny, so its end never reaches the
        // box's foot. For example, ny 0.5 caps the runnel at 0.475, which it reaches after about
        // 13.6 ticks.
        return Math.min((float) p.ny * 0.95f, (t - p.born) * 0.035f);
    }

    // ================================================================
    //  Junk sim — carried rocks ride the wall; thrown rocks fly, fall and
    //  come to rest on the floor.
    // ================================================================

    private void advanceJunk() {
        final double dist = travel(age);
        final float h = faceHeight(age);
        for (Junk j : junk) {
            if (!j.thrown) {
                // A carried rock is re-seated on the crest every tick. prev is copied first so the
                // render can interpolate between ticks. On the first tick there is no prev, so
                // prev is set equal to pos.
                j.prev = j.pos;
                j.pos = junkSeat(j, age, dist, h);
                if (j.prev == null) j.prev = j.pos;
            } else if (j.pos != null) {
                j.prev = j.pos;
                // Gravity is 0.032 per tick, with 1% drag.
                j.vel = j.vel.add(0, -0.032, 0).scale(0.99);
                Vec3 next = j.pos.add(j.vel);
                // Resting on floorY + size keeps the rock's body above the ground. Zeroing the
                // velocity freezes it once it lands.
                if (next.y <= floorY + j.size) {
                    next = new Vec3(next.x, floorY + j.size, next.z);
                    j.vel = Vec3.ZERO; // landed
                }
                j.pos = next;
            }
        }
    }

    // ================================================================
    //  Drip sim.
    // ================================================================

    private void advanceDrips() {
        final Iterator<Drip> it = drips.iterator();
        while (it.hasNext()) {
            final Drip d = it.next();
            d.prev = d.pos;
            d.vel = d.vel.add(0, -DRIP_GRAVITY, 0);
            d.pos = d.pos.add(d.vel);
            d.age++;

            // Splash on landing (or when too old) and drop the drip.
            if (d.pos.y <= floorY + 0.06 || d.age > 40) {
                for (int i = 0; i < 2; i++) {
                    final Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    mote(new Vec3(d.pos.x, floorY + 0.08, d.pos.z),
                            out.scale(0.04 + rnd.nextDouble() * 0.04).add(0, 0.05, 0),
                            10 + rnd.nextInt(6), 0.04f, SHEEN, FOAM, 0.01f, 0.94f);
                }
                it.remove();
            }
        }
    }

    // ================================================================
    //  Core pass — foam crest, break rings and the sheen ring.
    // ================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        final float h = faceHeight(t);
        // The crest is skipped once the wall has collapsed, at heights of 0.05 or less.
        if (h > 0.05f && !dying) renderFoam(buffer, cam, camLeft, camUp, t, travel(t), h);
        renderBreak(buffer, cam, camLeft, camUp, t);
        renderSheen(buffer, cam, t);
    }

    /** The crest: a wide foam/sheen band with a bright foam line on top,
     *  following the live crest line. */
    private void renderFoam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t, double dist, float h) {
        final double spread = faceSpread(t);
        final Vec3[] pts = new Vec3[CREST_POINTS];
        for (int i = 0; i < CREST_POINTS; i++) {
            // u runs evenly from -spread to +spread, so the foam narrows along with the slab
            // during the gather.
            final double u = ((double) i / (CREST_POINTS - 1) * 2.0 - 1.0) * spread;
            pts[i] = crestPoint(u, dist).add(0, crestRise(u, t, h), 0);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                0.52f, 0.52f, FOAM, SHEEN, 0.60f * fade, 0.40f * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                0.18f, 0.18f, FOAM, FOAM, 0.85f * fade, 0.70f * fade);
    }

    /** The hit: a camera-facing foam ring at the impact point and two
     *  expanding spray rings on the ground. */
    private void renderBreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // breakGlow starts at 1 on the strike and decays by 0.92 per tick. The rings expand as it
        // fades, because open = 1 - p.
        if (breakGlow <= 0.03f) return;
        final float p = breakGlow;
        final float open = 1.0f - p;

        final Vec3 hit = crash();
        final float r = (float) Math.max(1.0, targetBox.getSize());
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                r * (0.8f + 3.0f * open), 0.26f, FOAM, 0.55f * p * fade, 26);
        // Spray rings at the waterline: foam out first, sheen behind.
        FxGeometry.ring(buffer, cam, hit.x, hit.y + 0.06, hit.z,
                r * (1.0f + 4.5f * open), 0.45f, FOAM, 0.42f * p * fade, 30);
        FxGeometry.ring(buffer, cam, hit.x, hit.y + 0.08, hit.z,
                r * (0.7f + 2.6f * open), 0.28f, SHEEN, 0.32f * p * fade, 24);
    }

    /** A flickering sheen ring on the floor after the strike. */
    private void renderSheen(VertexConsumer buffer, Vec3 cam, float t) {
        // This waits for the strike tick. siltRing is still 0 before then, but the tick check also
        // covers render-frame t.
        if (t < strikeAt() || siltRing <= 0.03f) return;
        final float k = siltRing;
        final float flick = 0.55f + 0.45f * (float) Math.sin(t * 0.30);
        final Vec3 hit = crash();
        final float r = (float) Math.max(1.2, targetBox.getSize() * 1.35);
        FxGeometry.ring(buffer, cam, hit.x, floorY + 0.07, hit.z,
                r * (1.1f + 0.7f * k), 0.16f, SHEEN,
                0.30f * k * flick * fade, 28);
    }

    // ================================================================
    //  Dark pass — the water body, rocks, plaster and silt.
    // ================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        final float h = faceHeight(t);
        final double dist = travel(t);
        final int water = waterColor(t);

        if (h > 0.05f && !dying) {
            renderSlab(fog, cam, camLeft, camUp, t, dist, h, water);
            renderSilt(fog, cam, camLeft, camUp, t, dist, h);
        }
        renderJunk(fog, cam, camLeft, camUp, t);
        renderPlaster(fog, cam, camLeft, camUp, t);
        renderBank(fog, cam);
    }

    /** The slab: front face + sloped back deck, with its top edge on the same
     *  height function as the crest, plus a lower back rank of walls. */
    private void renderSlab(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t, double dist, float h, int water) {
        final Vec3 head = heading();
        final float alpha = 0.94f * fade;
        final double spread = faceSpread(t);

        // Each segment reuses the previous right edge as its next left edge. That way adjacent
        // quads share vertices and the slab has no seams.
        Vec3 a = crestPoint(-spread, dist);
        float ha = crestRise(-spread, t, h);
        for (int i = 1; i <= WAVE_SEGS; i++) {
            final double u = (-1.0 + 2.0 * i / WAVE_SEGS) * spread;
            final Vec3 b = crestPoint(u, dist);
            final float hb = crestRise(u, t, h);
            final Vec3 aTop = a.add(0, ha, 0);
            final Vec3 bTop = b.add(0, hb, 0);
            // Front face: slate at the foot, water colour at the top.
            FxGeometry.quadShaded(fog, cam,
                    a.x, a.y, a.z, MUD_DARK, alpha, b.x, b.y, b.z, MUD_DARK, alpha,
                    bTop.x, bTop.y, bTop.z, water, alpha, aTop.x, aTop.y, aTop.z, water, alpha);
            // Back deck sloping down behind the crest.
            final Vec3 aBack = a.subtract(head.scale(BACK_SLOPE));
            final Vec3 bBack = b.subtract(head.scale(BACK_SLOPE));
            FxGeometry.quadShaded(fog, cam,
                    aTop.x, aTop.y, aTop.z, water, alpha, bTop.x, bTop.y, bTop.z, water, alpha,
                    bBack.x, bBack.y, bBack.z, MUD_DARK, alpha * 0.85f, aBack.x, aBack.y, aBack.z, MUD_DARK, alpha * 0.85f);
            a = b;
            ha = hb;
        }

        // Lower back rank of water behind the front face.
        Vec3 c = crestPoint(-0.9 * spread, dist - 2.2);
        for (int i = 1; i <= RANK_SEGS; i++) {
            final double u = (-0.9 + 1.8 * i / RANK_SEGS) * spread;
            final Vec3 d = crestPoint(u, dist - 2.2);
            // Offsetting u by 0.4 puts the back rank's lumps out of step with the front face. The
            // rank stands at 62% of the face height.
            final float hd = crestRise(u + 0.4, t, h) * 0.62f;
            FxGeometry.wall(fog, cam, c, d, hd, MUD_DARK, water,
                    alpha * 0.80f, alpha * 0.70f);
            c = d;
        }
    }

    /** Silt curlers: looping silt ribbons inside the wall behind the crest. */
    private void renderSilt(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t, double dist, float h) {
        final Vec3 head = heading();
        final Vec3[] pts = new Vec3[SWIRL_POINTS];
        for (int s = 0; s < SILT_SWIRLS; s++) {
            // The swirls are spread evenly over u from -0.85 to +0.85.
            final double u = ((double) s / (SILT_SWIRLS - 1)) * 1.7 - 0.85;
            final double phase = siltPhase + s * 1.3;
            for (int p = 0; p < SWIRL_POINTS; p++) {
                final double k = (double) p / (SWIRL_POINTS - 1);
                final double turn = phase + k * Math.PI * 1.8;
                final Vec3 at = crestPoint(u, dist - 1.1 - Math.sin(turn) * 0.9)
                        .add(0, h * (0.18 + 0.6 * k) + Math.cos(turn) * h * 0.14, 0);
                // Shifting the swirls 0.3 blocks back along the heading keeps them inside the
                // wall, behind the front face.
                pts[p] = at.subtract(head.scale(0.3));
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                    0.30f, 0.10f, SILT, MUD_DARK, 0.55f * fade, 0.20f * fade);
        }
    }

    // ================================================================
    //  Junk, plaster and drips.
    // ================================================================

    private void renderJunk(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // pt is the fraction of the tick between the previous and current position, clamped to 0–1
        // for interpolation.
        final float pt = Math.max(0.0f, Math.min(1.0f, t - age));
        for (Junk j : junk) {
            if (j.pos == null) continue;
            // Carried rocks are hidden once the wall has collapsed. Thrown rocks stay visible
            // after that.
            if (!j.thrown && faceHeight(t) <= 0.05f) continue;
            final Vec3 at = (j.prev == null) ? j.pos : j.prev.lerp(j.pos, pt);
            final double yaw = j.phase + t * (j.thrown ? 0.16 : 0.09);
            if (j.splinter) {
                Vec3 along = new Vec3(Math.cos(yaw), 0.25, Math.sin(yaw)).normalize();
                FxGeometry.shard(fog, cam, at.subtract(along.scale(j.size * 1.6)),
                        at.add(along.scale(j.size * 1.6)),
                        j.size * 0.30f, MUD_DARK, MUD, 0.9f * fade);
            } else {
                FxGeometry.boulder(fog, cam, at,
                        j.size, j.size * 0.78f, j.size * 0.9f, 0.38f, j.seed, yaw,
                        MUD, MUD_DARK, 0.92f * fade);
            }
        }
    }

    /** Plaster on the hull, the runnels below it and the falling drips. */
    private void renderPlaster(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (plasters.isEmpty()) return;
        // The plaster stays at full strength through the break and falls over at least 6 ticks of
        // the drain. alpha is floored at 35% of fade, so the plaster never fully disappears.
        final float held = Math.max(0.0f, 1.0f - Math.max(0.0f, t - breakEnd)
                / Math.max(6, moveEnd - breakEnd)); // full through the break, fades over the drain
        final float alpha = (0.35f + 0.65f * held) * fade;
        if (alpha <= 0.02f) return;

        final Vec3[] pts = new Vec3[RUNNEL_POINTS];
        for (Plaster p : plasters) {
            // A new patch grows to full radius over 6 ticks.
            final float grown = Math.min(1.0f, (t - p.born) / 6.0f);
            if (grown <= 0.02f) continue;
            final Vec3 at = hull(p.ang, p.ny);
            // Disc facing the camera, pushed toward it so it never z-fights.
            final Vec3 toCam = cam.subtract(at);
            // When the camera sits exactly on the spot, the disc falls back to facing UP so it
            // avoids normalizing a zero vector.
            final Vec3 bias = toCam.lengthSqr() < 1.0E-6 ? UP : toCam.normalize();
            final Vec3 seat = at.add(bias.scale(p.radius * 0.8));
            FxGeometry.disc(fog, cam, seat, bias, p.radius * grown, RANK_SEGS,
                    MUD_DARK, MUD, 0.92f * alpha, 0.45f * alpha);

            // Runnel running down from the plaster; it lengthens over time.
            final double run = runnelLength(p, t);
            if (run <= 0.02) continue;
            for (int i = 0; i < RUNNEL_POINTS; i++) {
                final double k = (double) i / (RUNNEL_POINTS - 1);
                final Vec3 on = hull(p.ang + Math.sin(k * 3.1 + p.ny * 7.0) * 0.12,
                        p.ny - run * k);
                // The runnel is pushed toward the camera slightly less than the disc is, so it
                // draws beneath the plaster.
                pts[i] = on.add(bias.scale(p.radius * 0.6));
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                    p.radius * 0.9f, p.radius * 0.35f, MUD, MUD_DARK, 0.88f * alpha, 0.55f * alpha);
        }

        final float pt = Math.max(0.0f, Math.min(1.0f, t - age));
        for (Drip d : drips) {
            final Vec3 at = d.prev.lerp(d.pos, pt);
            // A band from -π/2 to π/2 in latitude covers a whole sphere.
            FxGeometry.sphereBand(fog, cam, at, UP, d.size,
                    -1.5708f, 1.5708f, 2, 7, MUD_DARK, MUD, 0.9f * fade, 0.9f * fade);
        }
    }

    /** The drained bank: a slate ring and a faint mud disc on the floor
     *  around the target. */
    private void renderBank(VertexConsumer fog, Vec3 cam) {
        if (siltRing <= 0.03f) return;
        final float k = siltRing;
        final Vec3 hit = crash();
        final float r = (float) Math.max(1.2, targetBox.getSize() * 1.35);
        FxGeometry.ring(fog, cam, hit.x, floorY + 0.04, hit.z, r * (1.0f + 0.75f * k), 0.55f * k, MUD_DARK,
                0.70f * k * fade, 30);
        FxGeometry.disc(fog, cam, new Vec3(hit.x, floorY + 0.03, hit.z), UP,
                r * (0.6f + 0.5f * k), 16, MUD, MUD_DARK, 0.42f * k * fade, 0.08f * k * fade);
    }
}
