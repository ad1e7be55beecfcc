package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Spider Web — a bundle of silk gathers at the mouth, is cast over the
 * target and pegged to the ground around it on six lines. The target
 * takes a hit as the pegs land and a heavier yank a little later, after
 * which the lines hum, then hold while dew drips off them.
 *
 * <p>In flight the net is six weight beads orbiting a moving capture
 * centre, joined by bowed rim strands and chords. Once pegged it is six
 * binder lines from the floor pegs up to the victim, crown hoops around
 * the victim and binders rising to a knot above it.
 */
final class SpiderWebFx extends AbstractMoveFx {
    private static final int SILK = 0xFFC9D8BE;
    private static final int SILK_DIM = 0xFF7C8B72;
    private static final int STICKY = 0xFFE9D566;
    private static final int DEW = 0xFFF6FFE8;
    private static final int ANCHOR = 0xFF262620;
    private static final int GRIT = 0xFF5B5346;

    // beat windows (ticks at NOMINAL length; beat() rescales to the
    // resolved duration, keeping the NOMINAL/duration cadence ratio)
    private static final int NOMINAL = 56;
    private static final int GATHER_END_N = 10; // gather 0-10
    private static final int CAST_END_N = 22;  // cast + flight 11-22
    private static final int TAKE_END_N = 34;  // bloom + drape 23-34
    private static final int LEASH_END_N = 46; // leash + jerk 35-46
    private static final int WEIGHTS = 6;
    private static final int RIM_SEGS = 4;
    private static final int LINE_SEGS = 7;
    private static final int CROWN_HOOPS = 2;
    private static final int HOOP_SIDES = 18;
    private static final double PEG_OUT = 2.25;  // × victim half-width
    private static final double DRAPE_HIGH = 0.78;
    private static final double DRAPE_LOW = 0.58;
    private static final double SKIN_CLEAR = 1.08;
    private static final double SLACK = 0.55; // line sag × victim half-width, gone once taut
    private static final double GAUGE = 0.02;
    private static final int THREAD_SIDES = 3;
    private static final double BEAD_R = 4.0;  // × strand gauge
    private static final double LOFT = 0.16;   // net crest arc × span
    private static final double SPIN = 0.16;   // hoop spin per tick (radians)
    private static final double THRUM_AMP = 0.09;
    private static final double THRUM_WAVE = 2.4;
    private static final double THRUM_SPEED = 0.85;
    private static final float THRUM_DECAY = 0.86F;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int gatherEnd, castEnd, takeEnd, leashEnd;
    private final int jerkAt;

    /** Floor anchor the i-th line sticks to, fixed when the take
     *  phase starts. */
    private final Vec3[] pegs = new Vec3[WEIGHTS];
    /** Throw point pinned the tick the cast goes up — flight rides
     *  this fixed origin. */
    private Vec3 castFrom;
    private AABB victimNow;
    private double gaugeNow;
    private boolean gathered, thrown, pegged, hauled;
    /** Post-jerk hum amplitude, decaying each tick. */
    private float thrum;
    private float taut; // 0 slack gather/flight → 1 drum-taut

    SpiderWebFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Scale the nominal phase ends to the actual duration, clamped so
        // every phase keeps a few ticks.
        this.gatherEnd = beat(GATHER_END_N);
        // Each end is floored at the previous end plus a gap and capped below the duration, so the
        // cap wins when the duration is very short. For example, duration 20 gives gatherEnd 4 and
        // castEnd min(6, max(10, 8)) = 6, so the flight can come out shorter than its six-tick
        // floor.
        this.castEnd = Math.min(duration - 14, Math.max(gatherEnd + 6, beat(CAST_END_N)));
        this.takeEnd = Math.min(duration - 8, Math.max(castEnd + 5, beat(TAKE_END_N)));
        this.leashEnd = Math.min(duration - 2, Math.max(takeEnd + 6, beat(LEASH_END_N)));
        // The jerk lands a third of the way into the leash window, at least two ticks after the
        // take and at most two ticks before the leash ends. At 56 ticks, takeEnd 34 and leashEnd
        // 46 give jerkAt 34 + 4 = 38.
        this.jerkAt = Math.min(leashEnd - 2, takeEnd + Math.max(2, (leashEnd - takeEnd) / 3));
    }

    /** Scale a NOMINAL-length tick to this instance's duration,
     *  preserving the act cadence ratio at any length. */
    private int beat(int nominalTick) {
        // The float division keeps the rounding exact instead of truncating. For a duration of 40,
        // the cast end is round(22 * 40 / 56) = round(15.7) = 16. The result is floored at 1, so
        // no beat collapses to tick 0.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    /** Strand thickness from the user's hitbox. */
    private double measureGauge() {
        AABB b = posedUserBox();
        if (b == null) {
            // Fallback: approximate boxes so the thread gauge is
            // never a zero-thickness line when the pose is unavailable.
            net.minecraft.world.entity.Entity user = userEntity();
            b = user != null ? drawnBox(user)
                    : new AABB(source.subtract(0.4, 0.8, 0.4), source.add(0.4, 0.3, 0.4));
        }
        double long_ = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // An extent of 0.001 or less is treated as a 1-block box, and the result is floored at
        // 0.006, so a strand never goes to zero thickness. A 1.8-tall box gives 1.8 * 0.02 =
        // 0.036.
        return Math.max(0.006, (long_ > 0.001 ? long_ : 1.0) * GAUGE);
    }

    private double gauge() {
        // gaugeNow stays 0 until the first tick, and until then every call measures afresh.
        return gaugeNow > 0 ? gaugeNow : measureGauge();
    }

    private AABB measureVictim() {
        // A missed swing uses the fallback target box instead of the pose.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() {
        return victimNow != null ? victimNow : measureVictim();
    }

    /** Enclosing radius of the victim's pose, for net scale. */
    private double victimHalf() {
        AABB v = victim();
        // The radius is floored at 0.16, so a tiny or flat box still spreads the pegs and hoops. A
        // 0.6-wide box gives 0.3, which puts the pegs 0.3 * 2.25 = 0.675 out.
        return Math.max(0.16, Math.max(v.getXsize(), v.getZsize()) * 0.5);
    }

    /** Where the gather bundle forms — at the mouth. */
    private Vec3 lip() {
        return mouth();
    }

    private static float ease(float k) {
        float c = k < 0 ? 0 : (k > 1 ? 1 : k);
        // This is a smoothstep on k clamped to [0,1]. It has zero slope at both ends, so phases
        // start and stop without a jump.
        return c * c * (3f - 2f * c);
    }

    /** Horizontal unit vector at the given yaw. */
    private static Vec3 outward(double yaw) {
        return new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
    }

    private double weightYaw(int i) {
        return (Math.PI * 2.0 / WEIGHTS) * i;
    }

    /** Throw origin pinned for this cast (falls back to the lip). */
    private Vec3 from() {
        return castFrom != null ? castFrom : lip();
    }

    /** 0 gathering → 1 bloomed, the cast flight curve. */
    private float flight(float t) {
        if (t <= gatherEnd) return 0f;
        // The divisor is floored at 1 so it can never be zero when the cast window is empty.
        return ease((t - gatherEnd) / Math.max(1, castEnd - gatherEnd));
    }

    /** Net capture centre — over the target at bloom, riding the
     *  cast arc before. */
    private Vec3 netCentre(float t) {
        AABB v = victim();
        Vec3 over = new Vec3(v.getCenter().x,
                v.minY + v.getYsize() * DRAPE_HIGH, v.getCenter().z);
        float k = flight(t);
        Vec3 a = from();
        // arc apex hangs over the halfway point of the drop
        return a.lerp(over, k).add(0, Math.sin(Math.PI * k) * a.distanceTo(over) * LOFT, 0);
    }

    /** In-flight hoop radius — tight bundle, opening with the drop. */
    private double hoopR(float t) {
        double closed = gauge() * BEAD_R * 1.6;
        // The hoop opens from the bead bundle out to peg radius. The flight value, already eased,
        // is eased a second time here, so the hoop stays tight longer and opens late in the drop.
        return closed + (victimHalf() * PEG_OUT - closed) * ease(flight(t));
    }

    /** Flying weight position — orbits the capture centre. */
    private Vec3 flyingWeight(int i, float t) {
        double a = weightYaw(i) + t * SPIN;
        return netCentre(t).add(aroundAim(a).scale(hoopR(t)));
    }

    /** Anchor peg i on the ground out around the victim. */
    private Vec3 pegFor(int i) {
        AABB v = victim();
        Vec3 c = v.getCenter();
        // The atan2 term rotates the ring of six lines to the aim direction, so line 0 always
        // points along dir. drape() uses the same offset so that each line runs straight out from
        // its peg.
        Vec3 out = outward(weightYaw(i) + Math.atan2(dir.z, dir.x));
        double r = victimHalf() * PEG_OUT;
        return groundAt(c.x + out.x * r, c.z + out.z * r);
    }

    /** Peg i — pinned at bloom, else the computed anchor. */
    private Vec3 peg(int i) {
        // pegs[] is filled once, when the take phase starts. After that the anchors stay on the
        // ground even if the victim moves, while the drape points keep following the victim.
        return pegs[i] != null ? pegs[i] : pegFor(i);
    }

    /** Drape binder landing point on the skin — drops from DRAPE_HIGH
     *  toward DRAPE_LOW as the net pulls taut. */
    private Vec3 drape(int i) {
        AABB v = victim();
        Vec3 c = v.getCenter();
        double h = DRAPE_HIGH - (DRAPE_HIGH - DRAPE_LOW) * taut;
        Vec3 out = outward(weightYaw(i) + Math.atan2(dir.z, dir.x));
        return new Vec3(c.x, v.minY + v.getYsize() * h, c.z)
                .add(out.scale(victimHalf() * SKIN_CLEAR));
    }

    /** Point u∈[0,1] along binder i — chord minus the slack belly,
     *  pushed sideways by a travelling wave while the line thrums. */
    private Vec3 linePoint(int i, double u, float t) {
        Vec3 a = peg(i);
        Vec3 b = drape(i);
        Vec3 at = a.lerp(b, u);
        // The sag is scaled by (1 - taut), so the lines hang slack during the take and are
        // straight once taut reaches 1.
        double belly = (1.0 - taut) * SLACK * victimHalf();
        at = at.subtract(0, Math.sin(Math.PI * u) * belly, 0);
        // Below 0.01 the hum is treated as silent, and no wobble is added.
        if (thrum > 0.01F) {
            Vec3 axis = b.subtract(a);
            Vec3 side = axis.cross(UP);
            // A line running straight up has no horizontal cross product with UP. In that case the
            // fixed x axis is used so that normalize never sees a zero vector.
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
            // The sin(PI * u) envelope holds both ends still, so the peg and the drape point never
            // shake. Only the middle of the line swings.
            double amp = THRUM_AMP * victimHalf() * thrum * Math.sin(Math.PI * u);
            // The phase runs with u minus time, so the wave travels along the line, with about 2.4
            // crests per line.
            double wave = Math.sin(u * THRUM_WAVE * Math.PI * 2 - t * THRUM_SPEED);
            at = at.add(side.scale(amp * wave));
        }
        return at;
    }

    // --------------------------------------------------------------
    @Override
    protected void onTick() {
        // The victim box and the gauge are refreshed once per tick, before any phase runs.
        // victim() and gauge() then return these cached values, and they only remeasure before the
        // first tick has run.
        victimNow = measureVictim();
        gaugeNow = measureGauge();
        if (age <= gatherEnd) {
            gather();
        } else if (age <= castEnd) {
            cast();
        } else if (age <= takeEnd) {
            take();
        } else if (age <= leashEnd) {
            leash();
        } else {
            set();
        }
    }

    /** gather 0-10: silk funnels into a tight warning bundle at the
     *  lip — note clicks rise in pitch. */
    private void gather() {
        if (!gathered) {
            gathered = true;
            Vec3 at = lip();
            sound(at, SoundEvents.WOOL_PLACE, 0.30F, 0.85F);
            sound(at, SoundEvents.HONEY_BLOCK_SLIDE, 0.26F, 1.05F);
        }
        // k goes from 0 to 1 across the gather, which raises the click pitch from 1.1 to 1.65.
        float k = age / (float) Math.max(1, gatherEnd);
        if (age % 3 == 0) {
            sound(lip(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.07F, 1.1F + k * 0.55F);
        }
        // The bundle itself — a knot of drifting silk at the lip.
        Vec3 bundle = lip().add(dir.scale(gauge() * BEAD_R * 4));
        mote(bundle.add(jitter(gauge() * 6)), dir.scale(0.004),
                12, 0.026F * scale, SILK, DEW, 0f, 0.95f);
    }

    /** cast 11-22: the bundle leaves the player and carries the net. */
    private void cast() {
        if (!thrown) {
            thrown = true;
            // The throw point is pinned once, so the flight arc does not follow the user's mouth
            // after the release.
            castFrom = lip();
            thrustSelf(0F);
            sound(castFrom, SoundEvents.WIND_CHARGE_THROW, 0.30F, 1.25F);
            sound(castFrom, SoundEvents.SLIME_ATTACK, 0.34F, 1.45F);
            // wet silk unspooling — the tick of a gummy rope going out
            sound(castFrom, SoundEvents.PHANTOM_FLAP, 0.16F, 1.55F);
        }
        if (age % 3 == 0) {
            sound(netCentre(age), SoundEvents.WOOL_FALL, 0.09F, 1.5F + rnd.nextFloat() * 0.25F);
        }
        // Two weight beads shed silk motes as they fly.
        for (int i = 0; i < 2; i++) {
            Vec3 at = flyingWeight(rnd.nextInt(WEIGHTS), age);
            mote(at.add(jitter(gauge() * 4)), jitter(0.01),
                    10 + rnd.nextInt(5), 0.026F * scale, DEW, SILK, 0.002f, 0.96f);
        }
    }

    /** take 23-34: the pegs land, the lines pull taut and the target
     *  is held. */
    private void take() {
        // The pegs are captured and the strike is played on the first take tick only.
        if (!pegged) {
            pegged = true;
            for (int i = 0; i < WEIGHTS; i++) {
                pegs[i] = pegFor(i);
            }
            drive();
        }
        // taut climbs linearly and reaches 1 over the take window's length, then is clamped. For
        // example, with castEnd 22 and takeEnd 34 it rises by 1/12 per tick.
        taut = Math.min(1F, taut + 1F / Math.max(1, takeEnd - castEnd));
        pressTarget(0.26F);
        if (age % 3 == 0) {
            sound(drape(rnd.nextInt(WEIGHTS)), SoundEvents.WOOL_HIT, 0.13F, 1.05F + rnd.nextFloat() * 0.4F);
        }
        for (int i = 0; i < 2; i++) {
            int s = rnd.nextInt(WEIGHTS);
            mote(linePoint(s, 0.25 + rnd.nextDouble() * 0.5, age),
                    jitter(0.008), 14 + rnd.nextInt(6), 0.024F * scale, SILK, STICKY, 0.002f, 0.96f);
        }
    }

    /** The anchor strike — each peg hits the floor with a puff of
     *  grit, the hit lands and silk motes rise off the target. */
    private void drive() {
        for (int i = 0; i < WEIGHTS; i++) {
            Vec3 at = pegs[i];
            sound(at, SoundEvents.GRAVEL_HIT, 0.20F, 1.25F + i * 0.08F);
            for (int g = 0; g < 4; g++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(at.add(out.scale(0.14)).add(0, 0.05, 0),
                        out.scale(0.026 + rnd.nextDouble() * 0.02).add(0, 0.03, 0),
                        20 + rnd.nextInt(10), 0.16F, 0.022F, GRIT, 0.26f, 0.004f, 0.94f);
            }
        }
        Vec3 on = victim().getCenter();
        // The hit: a wet squish plus a rustle on the skin.
        sound(on, SoundEvents.SLIME_SQUISH, 0.36F, 1.4F);
        sound(on, SoundEvents.HANGING_ROOTS_PLACE, 0.34F, 0.8F);
        strikeTarget(0.5F, React.SNAP);
        for (int i = 0; i < 12; i++) {
            mote(onTargetBody(), jitter(0.012),
                    18 + rnd.nextInt(8), 0.026F * scale, SILK, DEW, 0.002f, 0.96f);
        }
    }

    /** leash 35-46: the drum-taut hold. At jerkAt the heavier yank
     *  lands and starts the thrum; after that only the hum bleeds off. */
    private void leash() {
        taut = 1F;
        pressTarget(0.34F);
        // jerkAt is compared exactly, so the yank fires only if a tick with age equal to jerkAt
        // reaches this method. The hauled flag keeps it from firing twice.
        if (age == jerkAt && !hauled) {
            hauled = true;
            // The yank: a thud, the target is struck, the lines thrum.
            thrum = 1F;
            Vec3 on = victim().getCenter();
            sound(on, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.42F, 0.6F);
            sound(on, SoundEvents.WOOL_HIT, 0.32F, 0.75F);
            strikeTarget(0.7F, React.SNAP);
            traumaNear(0.14F, 16);
            // The peg index comes from jerkAt, so the same line gets the grit puff on every run of
            // equal duration.
            Vec3 at = peg(jerkAt % WEIGHTS);
            sound(at, SoundEvents.GRAVEL_BREAK, 0.24F, 1.15F);
            for (int g = 0; g < 6; g++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(at.add(out.scale(0.10)).add(0, 0.04, 0),
                        out.scale(0.030 + rnd.nextDouble() * 0.024).add(0, 0.046, 0),
                        22 + rnd.nextInt(12), 0.18F, 0.026F, GRIT, 0.30f, 0.005f, 0.93f);
            }
        } else if (thrum > 0.01F) {
            // The hum decays geometrically, by 0.86 per tick, so it drops below the 0.01 threshold
            // after about 30 ticks.
            thrum *= THRUM_DECAY;
            if (age % 3 == 0) {
                // the string singing under the hold
                sound(peg(age % WEIGHTS), SoundEvents.NOTE_BLOCK_BASS.value(),
                        0.10F * thrum + 0.04F, 0.7F + rnd.nextFloat() * 0.3F);
            }
        }
        if (age % 2 == 0) {
            int s = rnd.nextInt(WEIGHTS);
            mote(linePoint(s, 0.35 + rnd.nextDouble() * 0.35, age),
                    jitter(0.01), 12 + rnd.nextInt(6), 0.024F * scale, STICKY, DEW, 0.002f, 0.96f);
        }
    }

    /** set 47-56: the held net — drum taut, dew dripping slowly off
     *  the lines. */
    private void set() {
        taut = 1F;
        // The decay continues here, so a thrum left over from the leash keeps fading during the
        // set.
        thrum *= THRUM_DECAY;
        if (age % 4 == 0) {
            int s = rnd.nextInt(WEIGHTS);
            Vec3 at = linePoint(s, 0.3 + rnd.nextDouble() * 0.4, age);
            mote(at, new Vec3(0, -0.008, 0), 46 + rnd.nextInt(20),
                    0.028F * scale, STICKY, DEW, 0.024f, 0.975f);
            if (age % 8 == 0) {
                sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.11F, 1.3F + rnd.nextFloat() * 0.35F);
            }
        }
    }

    // --------------------------------------------------------------
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        double g = gauge();
        // renderCore draws the flying net up to castEnd and the pegged net after it. It uses the
        // same boundary as onTick, so the two views do not overlap.
        if (t <= castEnd) {
            drawFlight(buffer, cam, t, g);
        } else {
            drawNet(buffer, cam, t, g);
        }
    }

    private void drawFlight(VertexConsumer buffer, Vec3 cam, float t, double g) {
        float alpha = 0.76F * fade;
        float open = flight(t);
        Vec3[] w = new Vec3[WEIGHTS];
        for (int i = 0; i < WEIGHTS; i++) {
            w[i] = flyingWeight(i, t);
        }
        // Hoop strands between neighbouring weight beads, bowed
        // outward so the rim reads as a web rather than a polygon.
        for (int i = 0; i < WEIGHTS; i++) {
            Vec3 a = w[i];
            Vec3 b = w[(i + 1) % WEIGHTS];
            Vec3 prev = a;
            for (int s = 1; s <= RIM_SEGS; s++) {
                double u = s / (double) RIM_SEGS;
                Vec3 at = a.lerp(b, u).add(aroundAim(weightYaw(i) + Math.PI / 6 + t * SPIN)
                        .scale(Math.sin(Math.PI * u) * hoopR(t) * 0.10));
                FxGeometry.cylinder(buffer, cam, prev, at, (float) g, (float) g,
                        THREAD_SIDES, SILK, DEW, alpha, alpha);
                prev = at;
            }
        }
        // Chords to every second bead, bent in toward the capture
        // centre.
        for (int i = 0; i < WEIGHTS; i++) {
            Vec3 a = w[i];
            Vec3 b = w[(i + 2) % WEIGHTS];
            Vec3 mid = netCentre(t);
            Vec3 half = a.lerp(b, 0.5).lerp(mid, 0.35);
            FxGeometry.cylinder(buffer, cam, a, half, (float) (g * 0.8), (float) (g * 0.8),
                    THREAD_SIDES, SILK_DIM, SILK, alpha * 0.8f, alpha * 0.8f);
            FxGeometry.cylinder(buffer, cam, half, b, (float) (g * 0.8), (float) (g * 0.8),
                    THREAD_SIDES, SILK, SILK_DIM, alpha * 0.8f, alpha * 0.8f);
        }
        // A sticky bead on each weight.
        for (int i = 0; i < WEIGHTS; i++) {
            FxGeometry.sphereBand(buffer, cam, w[i], dir, (float) (g * BEAD_R),
                    -1.5707964F, 1.5707964F, 2, 7, STICKY, DEW, alpha, alpha * 0.85f);
        }
        // Strands trailing back to the lip — they fade out as the net
        // opens.
        if (open < 0.92F) {
            Vec3 lip = lip();
            // The trailing strands fade linearly and vanish once the net is 92% open. Beyond that
            // point k would go negative, so they are skipped entirely.
            float k = 1F - open / 0.92F;
            for (int i = 0; i < WEIGHTS; i++) {
                FxGeometry.cylinder(buffer, cam, lip, w[i], (float) (g * 0.7), (float) (g * 0.7),
                        THREAD_SIDES, SILK_DIM, SILK, alpha * k * 0.7f, alpha * k * 0.7f);
            }
        }
    }

    private void drawNet(VertexConsumer buffer, Vec3 cam, float t, double g) {
        float alpha = 0.78F * fade;
        AABB v = victim();
        // Six binder lines from each peg up to its drape point, thinning
        // toward the top.
        for (int i = 0; i < WEIGHTS; i++) {
            Vec3 prev = peg(i);
            for (int s = 1; s <= LINE_SEGS; s++) {
                Vec3 at = linePoint(i, s / (double) LINE_SEGS, t);
                // The line thins from about 1.0x the gauge near the peg to 0.8x at the top.
                float w = (float) (g * (1.15 - 0.35 * (s / (double) LINE_SEGS)));
                FxGeometry.cylinder(buffer, cam, prev, at, w, w,
                        THREAD_SIDES, SILK, DEW, alpha, alpha);
                prev = at;
            }
            // Anchor tack — a dome at the floor plus a pad ring, so the
            // line is visibly staked to the ground.
            Vec3 foot = peg(i);
            FxGeometry.sphereBand(buffer, cam, foot.add(0, g * BEAD_R * 0.6, 0),
                    UP, (float) (g * BEAD_R * 0.9), -1.5707964F, 1.5707964F, 2, 7,
                    ANCHOR, STICKY, alpha, alpha * 0.7f);
            FxGeometry.ringDir(buffer, cam, foot.x, foot.y + 0.02, foot.z,
                    UP, (float) (g * BEAD_R * 2.2), (float) (g * 1.6), SILK_DIM, alpha * 0.45f, 10);
        }
        // Crown hoops around the victim above the drape line, each
        // higher one narrower.
        Vec3 c = v.getCenter();
        double half = victimHalf() * SKIN_CLEAR;
        for (int h = 0; h < CROWN_HOOPS; h++) {
            // The hoops sit 0.08 and 0.16 of the height above the drape line and drop with it as
            // the net tightens. The height is capped at 0.99 so they stay inside the box.
            double f = DRAPE_HIGH + (h + 1) * 0.08 - (DRAPE_HIGH - DRAPE_LOW) * taut;
            double y = v.minY + v.getYsize() * Math.min(0.99, f);
            double shrink = 1.0 - h * 0.28;
            FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP,
                    (float) (half * shrink), (float) (g * 1.4),
                    SILK, alpha * 0.7f, HOOP_SIDES);
        }
        // Crown binders rising from each drape point to the apex knot.
        Vec3 crown = new Vec3(c.x, v.minY + v.getYsize() * 0.99, c.z);
        for (int i = 0; i < WEIGHTS; i++) {
            FxGeometry.cylinder(buffer, cam, drape(i), crown, (float) (g * 0.9), (float) (g * 0.5),
                    THREAD_SIDES, SILK, SILK_DIM, alpha * 0.75f, alpha * 0.55f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        // Nothing is fogged while the lines are slack or while the effect is dying. The fog's
        // opacity scales with taut, so it fades in during the take.
        if (dying || taut <= 0.05F) {
            return;
        }
        // A fogged column under the drawn net, so the binders read
        // against the target.
        AABB v = victim();
        Vec3 c = v.getCenter();
        double half = victimHalf() * SKIN_CLEAR;
        double y0 = v.minY + v.getYsize() * 0.52;
        double y1 = v.minY + v.getYsize() * 0.94;
        FxGeometry.cylinder(fog, cam, new Vec3(c.x, y0, c.z), new Vec3(c.x, y1, c.z),
                (float) (half * 0.98), (float) (half * 0.55),
                HOOP_SIDES, SILK_DIM, ANCHOR, 0.24F * taut * fade, 0.16F * taut * fade);
    }
}
