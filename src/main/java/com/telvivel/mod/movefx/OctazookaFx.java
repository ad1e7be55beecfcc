package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class OctazookaFx extends AbstractMoveFx {

    // ink
    private static final int INK       = 0xFF07060B;
    private static final int INK_EDGE  = 0xFF16141F;

    // sheen over the ink
    private static final int SHEEN      = 0xFF7FA6C4;
    private static final int SHEEN_PALE = 0xFFC8DCEA;

    // the gun
    private static final int BARREL      = 0xFF2A2630;
    private static final int BARREL_DEEP = 0xFF12111A;

    // the burst
    private static final int BURST_WHITE = 0xFFFFFFFF;

    // puffs of mist along the flight and at the burst
    private static final int MIST = 0xFF262430;

    // ---- timeline, in move-beats (reference clock: 46 beats, slug lands 26) ----
    private static final int NOMINAL_TICKS = 46;
    private static final int BARREL_END    = 14;   // pipe inflated and uncoiled
    private static final int BURST_TICK    = 26;   // the slug strikes
    private static final int BURST_END     = 36;   // the stain stops bubbling
    private static final int MOVE_END      = 46;   // the stain settles and reads

    // ---- the barrel ----
    private static final int   BARREL_SIDES   = 10;
    private static final int   PRESSURE_RINGS = 3;      // intake rings chasing up the pipe

    // ---- the slug ----
    private static final int   SLUG_SIDES    = 10;
    private static final float POLE          = 1.5708f;   // quarter turn, the pole angle for dome bands

    // ---- the stain ----
    private static final int   BLOT_LOBES    = 7;      // an organic wet shape, never a tidy ring
    private static final int   BLOT_GROW     = 6;      // ticks the stain takes to blossom
    private static final int   RUNNELS       = 3;      // ink running down, off the hit face
    private static final int   RUNNEL_STEPS  = 3;      // tapers as it thins
    private static final float[] THREAD_W    = { 1.2f, 0.45f, 0.35f, 0.9f };   // width profile, root -> taper -> drip bead
    private static final double RUNNEL_DROP  = 0.85;
    // ---- the chips ----
    private static final int CHIPS     = 12;           // flecks where the face took the hit
    private static final int CHIP_LIFE = 24;

    // ---- the drip ----
    private static final int   MAX_DROPS  = 18;        // oldest clear the way past this
    private static final int   SPLAT_LIFE = 40;
    private static final int   MAX_SPLATS = 3;
    private static final double SPLAT_CAP = 0.15;      // the widest a landing may spread (in units)

    // world up, the axis for upright domes and floor discs
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- the hit ----
    private static final float HIT_POWER   = 1.3f;
    private static final float HIT_TRAUMA  = 0.7f;
    private static final float FLASH_DECAY = 0.80f;

    /** One bead of ink, in flight under its own weight. */
    private static final class Drop {
        Vec3 pos = Vec3.ZERO;
        Vec3 prev = Vec3.ZERO;
        Vec3 vel = Vec3.ZERO;
        float radius;
    }

    /** A shard flung off the face as the ink lands. */
    private static final class Chip {
        Vec3 from = Vec3.ZERO;     // where it drops off the face
        Vec3 vel = Vec3.ZERO;
        Vec3 lie = new Vec3(1, 0, 0);  // longest way across the shard
        float len;
        float wide;
        int born;
    }

    /** A landing that soaked in. */
    private static final class Splat {
        Vec3 at = Vec3.ZERO;
        float radius;
        int born;
    }

    private final List<Drop> drops = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private final List<Splat> splats = new ArrayList<>();

    // fixed-seed shape of the stain and its runs
    private final double[] lobeAngle = new double[BLOT_LOBES];
    private final double[] lobeOut = new double[BLOT_LOBES];
    private final double[] lobeSize = new double[BLOT_LOBES];
    private final double[] runnelAngle = new double[RUNNELS];
    private final double[] runnelRate = new double[RUNNELS];    // how hard each run flows, so they finish apart
    private final int[] runnelDrip = new int[RUNNELS];          // tick a run beaded off, 0 = still running

    private final int barrelEnd;
    private final int burstTick;
    private final int burstEnd;
    private final int moveEnd;
    private final int flight;
    private final double unit;
    private final double groundY;                     // box floor - where nothing may sink

    private Vec3 launch;                              // the muzzle's address at the shot
    private double blotLateral;
    private double blotVertical;
    private double blotForward;
    private boolean fired;
    private boolean burst;
    private float muzzle;                             // muzzle-ring decay
    private float flash;                              // impact bloom decay

    OctazookaFx(final Vec3 source, final Entity target, final Vec3 targetFallback, final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        barrelEnd = beat(BARREL_END);
        // Each later beat is clamped to sit a fixed number of ticks after the one before, so a
        // very short duration still keeps the order ramp, flight, burst, settle. With duration 10,
        // beat(26) gives 6 but barrelEnd is 3, so the burst lands on tick 9.
        burstTick = Math.max(barrelEnd + 6, beat(BURST_TICK));
        burstEnd = Math.max(burstTick + 6, beat(BURST_END));
        // moveEnd is capped by duration but then raised to at least burstEnd + 4, so on short
        // durations it can fall past the last tick and the stain may never finish fading.
        moveEnd = Math.max(burstEnd + 4, Math.min(duration, beat(MOVE_END)));
        // The flight is at least 4 ticks, and slugAt divides by it, so it can never be zero.
        flight = Math.max(4, burstTick - barrelEnd);
        unit = Math.max(0.9, targetBox.getSize());
        groundY = targetBox.minY;

        // A fixed seed gives every instance the same stain shape and runnel rates. rnd stays in
        // use for anything that should vary from shot to shot.
        final Random rng = new Random(8821);
        final double step = Math.PI * 2 / BLOT_LOBES;
        for (int i = 0; i < BLOT_LOBES; i++) {
            lobeAngle[i] = step * i + (rng.nextDouble() - 0.5) * 0.5;
            // Lobe 0 sits at the centre with no outward push, so the stain always has a solid core
            // however the other lobes fall.
            lobeOut[i] = i == 0 ? 0 : 0.35 + rng.nextDouble() * 0.45;       // lobe 0 is the heart; the rest push out raggedly
            lobeSize[i] = i == 0 ? 1.0 : 0.55 + rng.nextDouble() * 0.4;     // a full-size lump or two among the small ones
        }
        for (int i = 0; i < RUNNELS; i++) {
            // spread the runs over the lower part of the face
            runnelAngle[i] = Math.PI * (1.18 + 0.64 * i / (RUNNELS - 1));
            runnelRate[i] = 0.55 + rng.nextDouble() * 0.6;                  // one stalls early, one outruns the rest
            runnelDrip[i] = 0;                                              // none has beaded yet
        }
    }

    private int beat(final int nominal) {
        // Scales a beat on the 46-beat reference clock to the real duration, never below tick 1.
        // With duration 23, beat(26) = round(13.0) = 13.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(final float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    // ---------------------------------------------------------------- geometry

    /** Lifts a point to just above the floor so nothing sinks into it. */
    private Vec3 above(final Vec3 p) {
        // The floor is groundY, the minimum Y of the target box, and points are raised to 0.06
        // above it. Drops land at 0.05 and splats sit at 0.04, so they stay below anything lifted
        // by this.
        return p.y < groundY + 0.06 ? new Vec3(p.x, groundY + 0.06, p.z) : p;
    }

    private double barrelLength() {
        return unit * 0.55;
    }

    private float barrelRadius() {
        return (float) (unit * 0.15);
    }

    private Vec3 breech() {
        return mouth();
    }

    private Vec3 muzzleAt() {
        return breech().add(dir.scale(barrelLength()));
    }

    /** The barrel swelling in over the ramp, then shrinking away after the shot. */
    private float barrelGrow(final float age) {
        // The barrel reaches full size at 70% of the ramp and holds there. The divisor is floored
        // at 1 so a tiny barrelEnd cannot blow up the ratio.
        final float in = clamp01(age / Math.max(1.0f, barrelEnd * 0.7f));
        // The barrel shrinks to nothing over the 5 ticks after barrelEnd, at the same moment the
        // slug is launched.
        final float out = 1.0f - clamp01((age - barrelEnd) / 5.0f);
        return in * out;
    }

    private float slugRadius(final float age) {
        // The slug starts at 30% size and grows to full while the barrel fills, so it reads as
        // loaded before the shot.
        final float grow = age < barrelEnd ? 0.3f + 0.7f * clamp01(age / barrelEnd) : 1.0f;
        return (float) (unit * 0.17 * grow);
    }

    /** Where the slug is at `age`: at the muzzle before the shot, then straight on to the impact point. */
    private Vec3 slugAt(final float age) {
        // Before the shot, launch is null and the slug sits at the current muzzle, which moves
        // with the source.
        if (launch == null) {
            return muzzleAt();
        }
        // The slug moves in a straight line from launch to impactPoint, with p going from 0 to 1
        // over the flight. Once it passes 1 it holds at the impact point.
        final float p = clamp01((age - barrelEnd) / flight);
        return launch.add(impactPoint.subtract(launch).scale(p));
    }

    /** The front of the target's head, facing the shot. */
    private Vec3 faceAt() {
        final double y = targetBox.maxY - targetBox.getYsize() * 0.22;
        // The face depth is at least 0.3, so thin boxes still put the stain in front of the centre
        // and not inside it.
        final double depth = Math.max(0.3, Math.min(targetBox.getXsize(), targetBox.getZsize()) * 0.48);
        return new Vec3(targetCenter.x, y, targetCenter.z).subtract(dir.scale(depth));
    }

    /** The stain's centre; after the burst it keeps its offset from the target centre. */
    private Vec3 blotAt() {
        // Before the burst the stain follows the live face position. After it, the offset is
        // frozen in blackout so the stain rides with the target.
        if (!burst) {
            return above(faceAt());
        }
        return above(targetCenter.add(aroundAim(0.0).scale(blotLateral))
                .add(aroundAim(Math.PI / 2.0).scale(blotVertical)).add(dir.scale(blotForward)));
    }

    private float headRadius() {
        return (float) Math.max(0.45, targetBox.getXsize() * 0.45);
    }

    // ---------------------------------------------------------------- driver

    @Override
    protected void onTick() {
        // Both of these decay every tick, including before they are set. They are only drawn while
        // above 0.03.
        muzzle *= 0.78f;
        flash *= FLASH_DECAY;

        // The tick stages are exclusive and each ends with a return: the ramp up to barrelEnd,
        // then flight until burstTick, then a single tick that runs blackout, then the settle
        // phase. Drops advance in every stage.
        if (age <= barrelEnd) {
            // --- ramp: the pipe fills and uncoils, reading that it is about to fire ---
            gatherSelf(0.85f);                          // the barrel draws breath in ahead of the blast
            if (age == 1) {
                sound(mouth(), SoundEvents.HONEY_BLOCK_SLIDE, 0.65f, 0.5f);
                sound(mouth(), SoundEvents.SLIME_SQUISH, 0.55f, 0.55f);
            }
            if (age % 3 == 0) {
                sound(muzzleAt(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.26f, 0.6f + age * 0.04f);
            }
            for (int i = 0; i < 2; i++) {               // sheen motes drawn in around the muzzle
                final Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(above(muzzleAt().add(out.scale(barrelRadius() * 1.2))),
                        out.scale(-0.03).add(dir.scale(0.02)), 8 + rnd.nextInt(4), 0.045f * scale,
                        SHEEN, SHEEN_PALE, 0.002f, 0.94f);
            }
            advanceDrops();
            return;
        }

        if (age < burstTick) {
            // fired latches, so the launch point, the body thrust and the shot sounds happen only
            // on the first flight tick.
            if (!fired) {
                fired = true;
                launch = muzzleAt();
                muzzle = 1.0f;
                thrustSelf(0.0f);                       // the moment of the shot - the whole body answers
                sound(launch, SoundEvents.FIRECHARGE_USE, 0.95f, 0.5f);   // the shot goes off
                sound(launch, SoundEvents.WIND_CHARGE_THROW, 0.8f, 0.6f);  // then the launcher lets go
                sound(launch, SoundEvents.SLIME_SQUISH, 0.8f, 0.45f);     // a slug of squish as it heaves loose
            }
            braceSelf(0.5f);                            // holding shape with the slug in it, not before
            final Vec3 at = slugAt(age);
            if (age % 2 == 0) {                         // a slime trail shed behind the slug
                addDrop(at.subtract(dir.scale(slugRadius(age) * 1.1)).add(jitter(0.1)),
                        dir.scale(-0.04).add(jitter(0.03)), (float) (unit * 0.045));
            }
            if (age % 3 == 0) {                         // the slug passing air
                sound(at, SoundEvents.WIND_CHARGE_THROW, 0.25f, 0.85f + rnd.nextFloat() * 0.3f);
                puff(at.add(jitter(0.2)), dir.scale(-0.03), 16 + rnd.nextInt(8), 0.22f, 0.025f,
                        MIST, 0.18f);
            }
            mote(above(at.add(aroundAim(age * 0.9).scale(slugRadius(age) * 0.9))),
                    dir.scale(0.05), 7, 0.045f * scale, SHEEN, SHEEN_PALE, 0f, 0.93f);
            advanceDrops();
            return;
        }

        // The first tick at or after burstTick runs blackout and returns. Because burst is set
        // there, this branch runs only once.
        if (!burst) {
            blackout();
            advanceDrops();
            return;
        }

        // --- after the burst: the stain bubbles and each run beads off ---
        if (age < burstEnd && age % 2 == 0) {
            // the stain bubbling
            sound(blotAt(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 0.55f + rnd.nextFloat() * 0.25f);
        }
        for (int i = 0; i < RUNNELS; i++) {             // a bead off each run, one at a time
            // Each run beads off a single time. Run i waits until burstTick + 6 + 2i, and
            // runnelDrip records the tick it happened, with 0 meaning not yet.
            if (runnelDrip[i] != 0 || age < burstTick + 6 + i * 2) {
                continue;
            }
            runnelDrip[i] = age;
            final Vec3 tip = runnelTip(i, age);
            addDrop(tip, new Vec3(0, -0.11, 0), (float) (unit * 0.055));
            sound(tip, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.42f, 0.55f + rnd.nextFloat() * 0.3f);
        }
        advanceDrops();

        // Splats and chips are culled only after the burst, because both are created only from the
        // burst onward.
        splats.removeIf(s -> age - s.born > SPLAT_LIFE);
        chips.removeIf(c -> age - c.born > CHIP_LIFE);
    }

    /** The slug lands on the face. Runs once. */
    private void blackout() {
        burst = true;
        flash = 1.0f;
        // pin the stain to the face, not the centre, kept in aim-relative terms so it follows the target
        final Vec3 off = faceAt().subtract(targetCenter);
        blotLateral = off.dot(aroundAim(0.0));
        blotVertical = off.dot(aroundAim(Math.PI / 2.0));
        blotForward = off.dot(dir);
        strikeTarget(HIT_POWER, React.WOOZY);
        traumaNear(HIT_TRAUMA, 30.0);

        // --- the burst's sound ---
        sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 1.0f, 0.55f);
        sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.85f, 0.5f);
        sound(impactPoint, SoundEvents.SLIME_SQUISH, 0.75f, 0.45f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.75f);

        // --- chips fly off the face ---
        final Vec3 face = faceAt();
        final float r = headRadius();
        for (int i = 0; i < CHIPS; i++) {
            final Chip c = new Chip();
            // cast off the face, back toward the shooter - not from the centre of the body
            final Vec3 out = aroundAim(i * (Math.PI / 6) + rnd.nextDouble() * 0.4)
                    .subtract(dir.scale(0.35 + rnd.nextDouble() * 0.4)).normalize();
            c.from = above(face.add(out.scale(r * 0.7)));
            c.vel = out.scale(0.12 + rnd.nextDouble() * 0.2).add(0, 0.08 + rnd.nextDouble() * 0.08, 0);
            c.lie = out.add(jitter(0.6)).normalize();
            c.len = (float) (unit * (0.10 + rnd.nextDouble() * 0.10));
            c.wide = (float) (unit * 0.035);
            c.born = age;
            chips.add(c);
        }

        // --- droplets flung off the face paint themselves on the ground ---
        for (int i = 0; i < 10; i++) {
            final Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .subtract(dir.scale(0.4)).normalize();
            addDrop(above(face.add(out.scale(r * 0.6))),
                    out.scale(0.08 + rnd.nextDouble() * 0.12).add(0, 0.1, 0),
                    (float) (unit * (0.04 + rnd.nextDouble() * 0.04)));
        }

        // --- sheen motes, dense and short ---
        for (int i = 0; i < 10; i++) {
            final Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(above(face.add(out.scale(r * 0.8))), out.scale(0.12 + rnd.nextDouble() * 0.16),
                    10 + rnd.nextInt(8), 0.05f * scale, SHEEN_PALE, SHEEN, 0.014f, 0.95f);
        }

        // --- the mist lingers ---
        for (int i = 0; i < 8; i++) {
            puff(face.add(jitter(r * 0.9)), jitter(0.03).add(0, 0.02, 0),
                    22 + rnd.nextInt(10), 0.3f, 0.035f, MIST, 0.26f);
        }
    }

    // ---------------------------------------------------------------- drops

    private void addDrop(final Vec3 at, final Vec3 v, final float radius) {
        // The drop list is capped at MAX_DROPS, and the oldest drop is removed first when it is
        // full.
        if (drops.size() >= MAX_DROPS) {
            drops.remove(0);
        }
        final Drop d = new Drop();
        d.pos = at;
        d.prev = at;
        d.vel = v;
        d.radius = radius;
        drops.add(d);
    }

    private void advanceDrops() {
        final Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            final Drop d = it.next();
            d.prev = d.pos;
            // Each tick a drop gains 0.03 of downward speed and keeps 98.5% of its velocity, so it
            // falls in an arc that reaches terminal speed.
            d.vel = d.vel.add(0, -0.03, 0).scale(0.985);
            d.pos = d.pos.add(d.vel);
            // A drop that reaches the floor becomes a splat and is removed. Only the newest
            // MAX_SPLATS splats are kept.
            if (d.pos.y <= groundY + 0.05) {
                if (splats.size() >= MAX_SPLATS) {
                    splats.remove(0);
                }
                final Splat s = new Splat();
                s.at = new Vec3(d.pos.x, groundY + 0.04, d.pos.z);
                // The splat radius is 2.6× the drop radius, but never wider than SPLAT_CAP of the
                // unit.
                s.radius = (float) Math.min(unit * SPLAT_CAP, d.radius * 2.6f);
                s.born = age;
                splats.add(s);
                if (rnd.nextInt(3) == 0) {
                    sound(s.at, SoundEvents.SLIME_SQUISH, 0.32f, 0.9f + rnd.nextFloat() * 0.4f);
                }
                it.remove();
            }
        }
    }

    // ---------------------------------------------------------------- pixels

    @Override
    protected void renderCore(final VertexConsumer c, final Vec3 cam,
                              final Vector3f left, final Vector3f up, final float age) {
        drawPressure(c, cam, age);
        drawSlugSheen(c, cam, left, up, age);
        drawMuzzle(c, cam, left, up, age);
        drawFlash(c, cam, left, up, age);
        drawBlotSheen(c, cam, left, up, age);
    }

    /** Rings sweeping from breech to muzzle on a loop while the barrel fills. */
    private void drawPressure(final VertexConsumer c, final Vec3 cam, final float age) {
        final float grow = barrelGrow(age);
        if (grow <= 0.03f || dying) {
            return;
        }
        final float r = barrelRadius();
        for (int i = 0; i < PRESSURE_RINGS; i++) {
            // The three rings are spaced a third of a cycle apart and loop from breech to muzzle
            // about every 17 ticks.
            final double phase = (age * 0.06 + i / (double) PRESSURE_RINGS) % 1.0;
            final Vec3 at = breech().add(dir.scale(barrelLength() * phase * grow));
            final Vec3 back = at.subtract(dir.scale(r * 0.18));
            final Vec3 fore = at.add(dir.scale(r * 0.18));
            // the ring widens as it travels up the barrel
            final float band = r * (1.12f + 0.16f * (float) phase) * grow;
            FxGeometry.cylinder(c, cam, back, fore, band, band, BARREL_SIDES,
                    SHEEN, SHEEN_PALE, 0.55f * grow * fade, 0.25f * grow * fade);
        }
    }

    /** A pale sheen over the slug while it flies. */
    private void drawSlugSheen(final VertexConsumer c, final Vec3 cam,
                               final Vector3f left, final Vector3f up, final float age) {
        // The sheen is drawn only during flight, matching drawSlug.
        if (!fired || burst || dying) {
            return;
        }
        final Vec3 at = slugAt(age);
        final float r = slugRadius(age);
        final Vec3 lateral = aroundAim(0.0);
        // a sheen band over the top of the slug
        FxGeometry.sphereBand(c, cam, at, UP, r * 1.12f, 0.24f, 0.7f, 1, BARREL_SIDES,
                SHEEN, SHEEN_PALE, 0.5f * fade, 0.18f * fade);
        // a pale streak along the top, so the slug reads as wet
        FxGeometry.segment(c, cam, left, up,
                at.subtract(dir.scale(r * 0.9)).add(lateral.scale(r * 0.5)).add(0, r * 0.35, 0),
                at.add(dir.scale(r * 0.9)).add(lateral.scale(r * 0.3)).add(0, r * 0.45, 0),
                r * 0.16f, SHEEN_PALE, 0.55f * fade);
    }

    /** A widening ring and a fading disc at the launch point after the shot. */
    private void drawMuzzle(final VertexConsumer c, final Vec3 cam,
                            final Vector3f left, final Vector3f up, final float age) {
        // launch is null until the shot, which keeps the muzzle ring from drawing before the slug
        // fires.
        if (muzzle <= 0.03f || launch == null) {
            return;
        }
        // The ring grows from 0.25 to 1.45 unit as muzzle decays from 1 toward 0.
        MoveFxDraw.camRing(c, cam, left, up, launch, (float) (unit * (0.25 + (1 - muzzle) * 1.20)),
                (float) (unit * 0.07), SHEEN_PALE, 0.70f * muzzle * fade, 22);
        FxGeometry.disc(c, cam, launch.add(dir.scale(unit * 0.05)), dir,
                (float) (unit * 0.30 * muzzle), 14, SHEEN_PALE, SHEEN, 0.5f * muzzle * fade, 0f);
    }

    private void drawFlash(final VertexConsumer c, final Vec3 cam,
                           final Vector3f left, final Vector3f up, final float age) {
        if (flash <= 0.03f) {
            return;
        }
        // the flash sits on the head, where the ink is
        final Vec3 at = blotAt();
        final float r = headRadius();
        // a camera-facing ring blooming outward, and a bright disc on the contact plane
        MoveFxDraw.camRing(c, cam, left, up, at, r * (1.0f + (1 - flash) * 2.6f), r * 0.20f,
                BURST_WHITE, 0.8f * flash * fade, 24);
        FxGeometry.disc(c, cam, at.subtract(dir.scale(r * 0.12)), dir,
                r * (0.7f + 0.6f * flash), 18, BURST_WHITE, SHEEN_PALE, 0.7f * flash * fade, 0f);
    }

    /** A sheen arc over the stain and a sheen on each run's tip. */
    private void drawBlotSheen(final VertexConsumer c, final Vec3 cam,
                               final Vector3f left, final Vector3f up, final float age) {
        if (!burst || dying) {
            return;
        }
        final float a = 0.4f * fade;
        final Vec3 at = blotAt();
        final float r = headRadius();
        MoveFxDraw.camArc(c, cam, left, up, at, r * 0.72f, r * 0.12f, SHEEN, a, 10, 0.6, 2.1);
        for (int i = 0; i < RUNNELS; i++) {
            final float len = runnelLength(i, age);
            if (len <= 0.02f) {
                continue;
            }
            // the running bead keeps the sheen
            final Vec3 tip = runnelTip(i, age);
            FxGeometry.sphereBand(c, cam, tip, UP, (float) (unit * 0.07), 0.2f, 0.7f, 1, 8,
                    SHEEN, SHEEN_PALE, 0.45f * fade, 0.15f * fade);
        }
    }

    // ---------------------------------------------------------------- dark pass

    @Override
    protected void renderDark(final VertexConsumer f, final Vec3 cam,
                              final Vector3f left, final Vector3f up, final float age) {
        drawBarrel(f, cam, age);
        drawSlug(f, cam, age);
        drawBlot(f, cam, age);
        drawRunnels(f, cam, age);
        drawDrops(f, cam, age);
        drawChips(f, cam, age);
        drawSplats(f, cam, age);
    }

    /** The pipe filling and uncoiling, then shrinking away after the shot. */
    private void drawBarrel(final VertexConsumer f, final Vec3 cam, final float age) {
        final float grow = barrelGrow(age);
        if (grow <= 0.03f) {
            return;
        }
        final float r = barrelRadius() * grow;
        final Vec3 back = breech();
        final Vec3 lip = back.add(dir.scale(barrelLength() * grow));

        // the tube, flaring a little at the lip
        final float a = 0.9f * grow * fade;
        FxGeometry.cylinder(f, cam, back, lip, r * 1.25f, r * 1.05f, BARREL_SIDES, BARREL_DEEP, BARREL, a, a);
        FxGeometry.cylinder(f, cam, lip.subtract(dir.scale(r * 0.25)), lip, r * 1.05f, r * 1.35f,
                BARREL_SIDES, BARREL, BARREL_DEEP, a, a);
        FxGeometry.disc(f, cam, lip.subtract(dir.scale(r * 0.05)), dir, r * 0.9f, 12,
                INK, INK_EDGE, 0.95f * grow * fade, 0.7f * grow * fade);

        // the ink slug sitting in the bore until it fires
        if (!fired) {
            // Before the shot the slug is drawn sitting 30% of the way up the bore, as a full
            // sphere.
            FxGeometry.sphereBand(f, cam, back.add(dir.scale(barrelLength() * 0.3 * grow)), UP,
                    slugRadius(age) * 0.9f, -POLE, POLE,
                    2, BARREL_SIDES, INK, INK_EDGE, 0.95f * fade, 0.85f * fade);
        }
    }

    /** The ink slug in flight: a short cylinder capped with a dome at each end. */
    private void drawSlug(final VertexConsumer f, final Vec3 cam, final float age) {
        if (!fired || burst) {
            return;
        }
        final Vec3 at = slugAt(age);
        final float r = slugRadius(age);
        final Vec3 tail = at.subtract(dir.scale(r * 0.75));
        final Vec3 nose = at.add(dir.scale(r * 0.75));
        final float a = 0.96f * fade;
        FxGeometry.cylinder(f, cam, tail, nose, r, r * 0.92f, SLUG_SIDES, INK, INK_EDGE, a, a);
        FxGeometry.sphereBand(f, cam, nose, dir, r * 0.92f, 0f, POLE,
                2, SLUG_SIDES, INK_EDGE, INK, a, a);
        // the rear dome
        FxGeometry.sphereBand(f, cam, tail, dir, r, -POLE, 0f, 2,
                SLUG_SIDES, INK, INK_EDGE, a, a);
    }

    /**
     * The stain blossoms on the face, then fades at the end of the move. Its lobes spread
     * across the plane of the two aim-perpendicular axes.
     */
    private void drawBlot(final VertexConsumer f, final Vec3 cam, final float age) {
        if (!burst) {
            return;
        }
        // The lobes grow out from the stain centre over BLOT_GROW ticks after the burst.
        final float k = clamp01((age - burstTick) / (float) BLOT_GROW);
        // The stain holds until 6 ticks before moveEnd, then fades over 8 ticks. That fade can
        // reach past moveEnd.
        final float out = 1.0f - clamp01((age - (moveEnd - 6)) / 8.0f);   // held, then faded out
        final float a = 0.96f * out * fade;
        if (a <= 0.03f) {
            return;
        }
        final Vec3 at = blotAt();
        final float r = headRadius();
        final Vec3 lateral = aroundAim(0.0);
        final Vec3 vertical = aroundAim(Math.PI / 2);
        for (int i = 0; i < BLOT_LOBES; i++) {
            final Vec3 seat = at
                    .add(lateral.scale(Math.cos(lobeAngle[i]) * r * lobeOut[i] * k))
                    .add(vertical.scale(Math.sin(lobeAngle[i]) * r * lobeOut[i] * k));
            final float grew = (float) (r * 0.6 * lobeSize[i] * k);
            FxGeometry.sphereBand(f, cam, seat, UP, grew, -POLE, POLE,
                    2, 9, INK, INK_EDGE, a, a * 0.85f);
        }
    }

    /** How far run i has run by `age` - rate-tuned, so their tips land apart. */
    private float runnelLength(final int i, final float age) {
        // The runs start 4 ticks after the burst and stretch until moveEnd. The span is floored at
        // 1 so it cannot divide by zero.
        final float k = clamp01((age - burstTick - 4) / (float) Math.max(1, moveEnd - burstTick - 4));
        // Different rates make the runs end at different lengths, between 0.55 and 1.15 of 0.85
        // head radii.
        return (float) (headRadius() * RUNNEL_DROP * k * runnelRate[i]);
    }

    /** Run i's root, on the rim of the stain. */
    private Vec3 runnelRoot(final int i) {
        final Vec3 lateral = aroundAim(0.0);
        final Vec3 vertical = aroundAim(Math.PI / 2);
        final double a = runnelAngle[i];
        return blotAt().add(lateral.scale(headRadius() * 0.78 * Math.cos(a)))
                .add(vertical.scale(headRadius() * 0.78 * Math.sin(a)));
    }

    private Vec3 runnelTip(final int i, final float age) {
        return above(runnelRoot(i).subtract(0, runnelLength(i, age), 0));
    }

    /** Each run: a tapering thread down from the stain with a bead at its tip. */
    private void drawRunnels(final VertexConsumer f, final Vec3 cam, final float age) {
        if (!burst) {
            return;
        }
        final float out = 1.0f - clamp01((age - (moveEnd - 6)) / 8.0f);   // they go out with the stain
        final float a = 0.92f * out * fade;
        if (a <= 0.03f) {
            return;
        }
        for (int i = 0; i < RUNNELS; i++) {
            if (runnelLength(i, age) <= 0.03f) {
                continue;                           // hasn't started yet
            }
            final Vec3 root = runnelRoot(i);

            // the thread, tapering down from the root
            final float len = runnelLength(i, age);
            final float w = (float) (unit * 0.055);
            for (int s = 0; s < RUNNEL_STEPS; s++) {
                final double f0 = s / (double) RUNNEL_STEPS;
                final double f1 = (s + 1) / (double) RUNNEL_STEPS;
                final Vec3 p0 = above(root.subtract(0, len * f0, 0));
                final Vec3 p1 = above(root.subtract(0, len * f1, 0));
                // Step s tapers between THREAD_W[s] and THREAD_W[s+1], so THREAD_W needs
                // RUNNEL_STEPS + 1 entries.
                FxGeometry.cylinder(f, cam, p0, p1, w * THREAD_W[s], w * THREAD_W[s + 1],
                        7, INK, INK_EDGE, a, a);
            }
            final Vec3 tip = above(root.subtract(0, len, 0));
            FxGeometry.sphereBand(f, cam, tip, UP, w * 1.7f, -POLE, POLE,
                    2, 8, INK, INK_EDGE, a, a);   // the bead at the tip
        }
    }

    private void drawDrops(final VertexConsumer f, final Vec3 cam, final float age) {
        // pt is the fractional part of the partial-tick age. It blends each drop between its last
        // two positions so the motion stays smooth between ticks.
        final float pt = age - (float) Math.floor(age);
        for (final Drop d : drops) {
            FxGeometry.sphereBand(f, cam, d.prev.lerp(d.pos, pt), UP, d.radius,
                    -POLE, POLE, 2, 7,
                    INK, INK_EDGE, 0.92f * fade, 0.8f * fade);
        }
    }

    private void drawChips(final VertexConsumer f, final Vec3 cam, final float age) {
        for (final Chip c : chips) {
            final float life = (age - c.born) / (float) CHIP_LIFE;
            // A chip is skipped once its life reaches 1. That can happen for up to a tick before
            // the tick cull in onTick removes it.
            if (life < 0 || life >= 1) {
                continue;
            }
            final double dt = age - c.born;
            // The chip's path is worked out in closed form from its birth tick, so chips need no
            // per-tick update.
            final Vec3 at = above(c.from.add(c.vel.scale(dt)).subtract(0, 0.01 * dt * dt, 0));
            FxGeometry.shard(f, cam, at, at.add(c.lie.scale(c.len)), c.wide,
                    INK, INK_EDGE, (1.0f - life * life) * 0.9f * fade);
        }
    }

    private void drawSplats(final VertexConsumer f, final Vec3 cam, final float age) {
        for (final Splat s : splats) {
            final float k = clamp01((age - s.born) / (float) SPLAT_LIFE);
            // A splat grows to 1.5× its size during the first quarter of its life, then only
            // fades.
            final float grow = 1.0f + 0.5f * Math.min(1f, k * 4);   // spreads, then only fades
            FxGeometry.disc(f, cam, s.at, UP, s.radius * grow, 10,
                    INK, INK_EDGE, 0.85f * (1 - k) * fade, 0.3f * (1 - k) * fade);
        }
    }
}
