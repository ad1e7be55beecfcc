package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Sand Attack: the caster scrapes a furrow of grains up behind their own feet, then hurls clods of dirt at the target's face, where grit clings until it is pawed off. Nominal tick phases (scaled to the duration): up to 12 scrape, up to 24 throw, up to 32 impact, then shake-off. */
final class SandAttackFx extends AbstractMoveFx {

    private static final int TAN_SAND = 0xFFCBA66B;   // earth-tan kicked sand
    private static final int PALE_SAND = 0xFFEBD6A4;  // sunlit dust
    private static final int GREY_GRIT = 0xFF8D887C;  // muddy cast
    private static final int DARK_GRIT = 0xFF4A4238;  // dark clods
    private static final int SPOIL = 0xFF3A3229;      // deep turned-earth furrow
    private static final int DUST = 0xFFB4A183;       // drifting kick dust

    private static final int NOMINAL_TICKS = 42;
    private static final int SCRAPE_END_N = 12;
    private static final int THROW_END_N = 24;
    private static final int STICK_END_N = 32;

    // ---- Scrape: loose sand raked up behind the caster ----
    private static final int SCRAPE_PER_TICK = 3;     // clods scraped each tick
    private static final double SCRAPE_BACK = 0.22;   // backward speed of scraped grains
    private static final double SCRAPE_LIFT = 0.20;   // upward speed of scraped grains
    private static final double FURROW_LEN = 2.2;     // how far the scrape draws (× caster size)
    private static final double FURROW_WIDE = 0.34;   // furrow width (× caster size)
    private static final int FURROW_STEPS = 6;        // wedge segments laying the furrow
    private static final int SPOIL_HEAPS = 3;         // clumps pushed along the furrow's lip

    // ---- Throw: grains fanned toward the target ----
    private static final int THROW_PER_TICK = 4;
    private static final double FAN_SPREAD = 0.42;    // crescent half-width
    private static final double FAN_RISE = 0.18;      // crescent vertical spread
    private static final int TRAVEL_TICKS = 10;

    // ---- Grains in flight & at rest ----
    // Each grain is drawn as a tumbling boulder with its own random half-extents, shape seed and spin.
    private static final int MAX_GRAINS = 96;
    private static final double GRAVITY = 0.024;      // ballistic pull per tick², b/t
    private static final double AIR_DRAG = 0.985;
    private static final double REST_DRAG = 0.55;
    private static final double STICK_MARGIN = 0.12;  // target box inflation for catching grit
    private static final int MAX_STUCK = 22;
    private static final int SHED_EVERY = 2;          // target paws a clod off every other tick

    // ---- Floor ----
    private static final double GROUND_CLEAR = 0.02;  // clearance above the floor plane
    private static final double SKIM_CLEAR = 0.15;    // height above the floor at which a thrown grain kicks a skid
    private static final int MAX_SKIMS = 14;
    private static final double USER_MOUTH = 0.74;    // eye height as a fraction of the caster's span

    private static final class Grain {
        Vec3 pos;
        Vec3 vel;
        double yaw;
        double yawRate;
        float hx, hy, hz;    // this clod's own silhouette
        long seed;           // its own boulder shape
        int shade;           // dirt lump ↔ pale chip, fixed for life
        boolean thrown;
        boolean rested;
        boolean skimmed;     // already sent a skid along the floor
        Vec3 cling;          // unit normal off the face when stuck; null while loose
        double clingR;
        int stuckAt;
    }

    /** Length and lifetime of a floor skid. */
    private static final double SKIM_LEN = 0.12;
    private static final int SKIM_LIFE = 26;

    /** A short streak of dirt drawn along a floor heading, fading as it ages. */
    private static final class Skim {
        Vec3 at;
        Vec3 along;
        int born;
    }

    private final List<Grain> grains = new ArrayList<>();
    private final List<Skim> skims = new ArrayList<>();

    private final int scrapeEnd;
    private final int throwEnd;
    private final int stickEnd;

    private double floorY;
    // The caster's estimated ground height: the furrow is scraped there and scraped grains rest on it.
    private double userFloorY;

    private Vec3 scrapeAt;          // front of the furrow, fixed on the first measure
    private Vec3 scrapeBack = new Vec3(-1, 0, 0);
    private double bodySpan = 1, userSpan = 1;
    private int travelTicks = TRAVEL_TICKS;
    private boolean caught;
    private int shedCursor;

    SandAttackFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.scrapeEnd = beat(SCRAPE_END_N);
        // The throw phase always lasts at least 6 ticks and the stick phase at least 5, so short
        // durations still keep every phase. Example: duration 10 gives scrapeEnd 3, throwEnd
        // max(9, 6) = 9, stickEnd max(14, 8) = 14, which runs past the duration.
        this.throwEnd = Math.max(scrapeEnd + 6, beat(THROW_END_N));
        this.stickEnd = Math.max(throwEnd + 5, beat(STICK_END_N));
        this.floorY = targetFallback.y;
        this.userFloorY = targetFallback.y;
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the real duration, never below 1. Example: duration 21 gives
        // beat(12) = round(12*21/42) = 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // ---------- Geometry ----------

    private void measure() {
        bodySpan = Math.max(0.8, targetBox.getSize());
        floorY = ground().y;
        // The caster's size is estimated from their eye height above the floor, and their own
        // ground is read back down from the eyes by that span.
        userSpan = Math.max(0.8, Math.min(3.0, (source.y - floorY) * 1.35));
        // 0.74 of the span below the eyes is taken as the caster's own floor. This differs from
        // floorY, which is measured at the target.
        userFloorY = source.y - userSpan * USER_MOUTH;
        // Flight time is kept within 4 to TRAVEL_TICKS and is capped near the stick window, so
        // grains arrive while catchOnFace still runs.
        travelTicks = Math.max(4, Math.min(TRAVEL_TICKS, stickEnd - throwEnd + 2));
        // The furrow's anchor and heading are fixed on the first tick, so the furrow stays put
        // even when the aim direction changes later.
        if (scrapeAt == null) {
            Vec3 flat = flatAim();
            scrapeBack = flat.scale(-1);
            scrapeAt = new Vec3(source.x, userFloorY, source.z).add(scrapeBack.scale(userSpan * 0.25));
        }
    }

    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-vertical aim has no horizontal heading, so +X is used to keep normalize away from
        // a zero vector.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 flatSide() {
        Vec3 flat = flatAim();
        return new Vec3(-flat.z, 0, flat.x);
    }

    /** Where on the target's body the grit meets it: near the top of its box, at the impact point. */
    private Vec3 face() {
        double h = Math.max(0.6, targetBox.getYsize());
        return new Vec3(impactPoint.x, targetBox.maxY - h * 0.22, impactPoint.z);
    }

    private double faceSpan() {
        return Math.max(0.55, Math.min(1.9, bodySpan));
    }

    /** Launch velocity that parabolas from `from` to `to` in n ticks under the local gravity. */
    private Vec3 ballistic(Vec3 from, Vec3 to, int ticks) {
        Vec3 span = to.subtract(from);
        // Never below one tick, so there is no divide by zero.
        double n = Math.max(1, ticks);
        // Solves the launch so the grain lands on `to` after n steps: each tick subtracts gravity
        // before moving, so the total drop after n ticks is GRAVITY*n(n+1)/2. Air drag is ignored,
        // so grains fall a little short. Example: n = 10 gives a drop of 0.024*55 = 1.32, so a
        // level target needs a rise of 0.132 per tick.
        double rise = (span.y + GRAVITY * n * (n + 1) * 0.5) / n;
        return new Vec3(span.x / n, rise, span.z / n);
    }

    /** Emits one tumbling clod with its own shape; when full, a rested grain (or else an unthrown
     * one) makes room, otherwise nothing is emitted. */
    private void grain(Vec3 at, Vec3 vel, boolean thrown, double size) {
        // When the list is full, the first rested grain is evicted, then the first unthrown one.
        // Thrown grains in flight or clinging are never evicted, so a list full of them emits
        // nothing.
        if (grains.size() >= MAX_GRAINS) {
            int drop = -1;
            for (int i = 0; i < grains.size(); i++) {
                if (grains.get(i).rested) {
                    drop = i;
                    break;
                }
            }
            if (drop < 0) {
                for (int i = 0; i < grains.size(); i++) {
                    if (!grains.get(i).thrown) {
                        drop = i;
                        break;
                    }
                }
            }
            if (drop < 0) {
                return;
            }
            grains.remove(drop);
        }
        Grain g = new Grain();
        g.pos = at;
        g.vel = vel;
        g.thrown = thrown;
        g.yaw = rnd.nextDouble() * Math.PI * 2;
        // Spin rate falls in -0.45 to +0.45 radians per tick.
        g.yawRate = (rnd.nextDouble() - 0.5) * 0.9;
        g.hx = (float) (size * (0.8 + rnd.nextDouble() * 0.5));
        g.hy = (float) (size * (0.6 + rnd.nextDouble() * 0.4));
        g.hz = (float) (size * (0.8 + rnd.nextDouble() * 0.5));
        g.seed = rnd.nextLong();
        // The shade is picked once per grain between dark clod and tan sand.
        g.shade = FxGeometry.lerpColor(DARK_GRIT, TAN_SAND, rnd.nextFloat());
        grains.add(g);
    }

    private void advanceGrains() {
        for (Grain g : grains) {
            // Clinging grains are placed by clingPoint and skip physics entirely.
            if (g.cling != null) {
                continue;
            }
            // Thrown grains land on the target's floor. Scraped grains land on the caster's floor.
            double rest = (g.thrown ? floorY : userFloorY) + GROUND_CLEAR;
            if (g.rested) {
                g.yaw += g.yawRate * 0.05;
                continue;
            }
            g.vel = g.vel.subtract(0, GRAVITY, 0).scale(AIR_DRAG);
            g.pos = g.pos.add(g.vel);
            g.yaw += g.yawRate;
            // A thrown grain nearing the floor kicks one skid along its own heading.
            if (g.thrown && !g.skimmed && (g.pos.y - g.hy) - rest < SKIM_CLEAR) {
                g.skimmed = true;
                skim(g);
            }
            if (g.pos.y - g.hy <= rest) {
                g.pos = new Vec3(g.pos.x, rest + g.hy, g.pos.z);
                // Only a fast landing bounces, keeping 30% of vertical speed and 55% of horizontal
                // speed. Slower contact settles the grain for good.
                if (g.vel.y < -0.12) {
                    g.vel = new Vec3(g.vel.x * 0.55, -g.vel.y * 0.30, g.vel.z * 0.55);
                    g.yawRate *= 0.5;
                    if (rnd.nextInt(3) == 0) {
                        puff(g.pos, new Vec3(0, 0.015, 0), 16 + rnd.nextInt(8), 0.16f, 0.025f, DUST, 0.18f);
                    }
                    // A bouncing grain skips the rest step, so it can bounce again next tick.
                    continue;
                }
                g.rested = true;
                g.vel = Vec3.ZERO;
                g.yawRate *= 0.2;
            }
        }
    }

    /** A clod that grazed the floor kicks a smear of dirt along its own heading, with a low puff. */
    private void skim(Grain g) {
        Vec3 flat = new Vec3(g.vel.x, 0, g.vel.z);
        // A grain falling straight down has no heading, so it leaves no skid.
        if (flat.lengthSqr() < 1e-6) {
            return;
        }
        Vec3 along = flat.normalize();
        if (skims.size() >= MAX_SKIMS) {
            // At capacity the oldest skid is dropped first.
            skims.remove(0);
        }
        Skim s = new Skim();
        s.at = new Vec3(g.pos.x, floorY + GROUND_CLEAR, g.pos.z);
        s.along = along;
        s.born = age;
        skims.add(s);
        puff(s.at, along.scale(0.022).add(0, 0.018, 0), 16 + rnd.nextInt(8), 0.18f, 0.03f, DUST, 0.20f);
    }

    /**
     * Sticks thrown grains still in flight that are inside the slightly inflated target box onto
     * the face, each at a clamped distance along its direction from the face. Capped at MAX_STUCK.
     */
    private void catchOnFace() {
        if (missed) {
            return;
        }
        // Counts grains already stuck, so the cap of MAX_STUCK covers every catch window rather
        // than each tick.
        int stuck = 0;
        for (Grain g : grains) {
            if (g.cling != null) {
                stuck++;
            }
        }
        if (stuck >= MAX_STUCK) {
            return;
        }
        Vec3 f = face();
        for (Grain g : grains) {
            // Only airborne thrown grains can stick. Scraped grains and grains resting on the
            // floor never do.
            if (!g.thrown || g.rested || g.cling != null) {
                continue;
            }
            if (targetBox.inflate(STICK_MARGIN).contains(g.pos.x, g.pos.y, g.pos.z)) {
                Vec3 out = g.pos.subtract(f);
                double d = out.length();
                // A grain exactly at the face point has no direction, so it clings facing back
                // toward the caster.
                g.cling = d < 1e-4 ? flatAim().scale(-1) : out.scale(1.0 / d);
                // The cling distance is kept between 30% and 55% of the face span, so grit sits on
                // a shell around the face. Example: span 1.0 with a grain 0.9 away gives 0.55.
                g.clingR = Math.max(faceSpan() * 0.30, Math.min(d, faceSpan() * 0.55));
                g.stuckAt = age;
                g.vel = Vec3.ZERO;
                if (++stuck >= MAX_STUCK) {
                    return;
                }
            }
        }
    }

    /** Where a stuck grain sits — re-read every frame so the cling moves with the target's head. */
    private Vec3 clingPoint(Grain g) {
        Vec3 at = face().add(g.cling.scale(g.clingR));
        double rest = floorY + GROUND_CLEAR + g.hy;
        // Keeps a clinging grain from sinking through the floor when the target is low.
        return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
    }

    // ---------- Host ----------

    @Override
    protected void onTick() {
        // Runs every tick, so the face, floor and span follow the moving target and caster.
        measure();
        if (age <= scrapeEnd) {
            scrape();
        } else if (age <= throwEnd) {
            fling();
        } else if (age <= stickEnd) {
            arrive();
        } else {
            paw();
        }
        // Catching starts 3 ticks before the throw phase ends and continues 3 ticks past the stick
        // phase, so grains still in flight are caught near both edges.
        if (age >= throwEnd - 3 && age <= stickEnd + 3) {
            catchOnFace();
        }
        advanceGrains();
    }

    /** Phase 1: scrape a furrow behind the caster, kicking up grains and dust. */
    private void scrape() {
        // The opening sounds and stomp fire only on the first tick. This depends on age starting
        // at 1.
        if (age == 1) {
            gatherSelf(0.45f);
            stompSelf(1.0f);
            sound(scrapeAt, SoundEvents.SAND_BREAK, 0.55f, 0.72f);
            sound(scrapeAt, SoundEvents.GRAVEL_HIT, 0.4f, 0.8f);
        }
        gatherSelf(0.30f);
        // Grains spawn along the furrow, from scrapeAt backward.
        Vec3 back = scrapeBack;
        for (int i = 0; i < SCRAPE_PER_TICK; i++) {
            double along = rnd.nextDouble() * FURROW_LEN * userSpan;
            Vec3 at = scrapeAt.add(back.scale(along))
                    .add(flatSide().scale((rnd.nextDouble() - 0.5) * FURROW_WIDE * userSpan))
                    .add(0, 0.06, 0);
            Vec3 vel = back.scale(SCRAPE_BACK * (0.5 + rnd.nextDouble()))
                    .add(0, SCRAPE_LIFT * (0.6 + rnd.nextDouble()), 0)
                    .add(jitter(0.035));
            grain(at, vel, false, 0.035 + userSpan * 0.025);
        }
        if (age % 2 == 0) {
            puff(scrapeAt.add(back.scale(rnd.nextDouble() * FURROW_LEN * userSpan)).add(0, 0.08, 0),
                    back.scale(0.03).add(0, 0.02, 0), 20 + rnd.nextInt(10), 0.26f, 0.035f, DUST, 0.26f);
        }
        if (age % 3 == 0) {
            sound(scrapeAt, SoundEvents.SAND_STEP, 0.24f, 0.62f + rnd.nextFloat() * 0.3f);
        }
    }

    /** Phase 2: clumps hurled at the target's face. */
    private void fling() {
        // Runs once, on the first tick of the throw phase.
        if (age == scrapeEnd + 1) {
            thrustSelf(0.0f);
            sound(source, SoundEvents.SAND_BREAK, 0.7f, 1.15f);
            sound(source, SoundEvents.GRAVEL_BREAK, 0.5f, 1.3f);
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.32f, 1.7f);
        }
        braceSelf(0.35f);
        int spent = age - scrapeEnd;
        int window = Math.max(1, throwEnd - scrapeEnd);
        // Example: a 12-tick window throws on spent 1 to 7, that is 4 grains a tick for 7 ticks.
        if (spent > window / 2 + 1) {
            return;   // grains are only thrown during the first half of the throw phase
        }
        // Throw origin: just in front of and below the caster's eyes.
        Vec3 hand = source.add(flatAim().scale(userSpan * 0.25)).subtract(0, userSpan * 0.10, 0);
        for (int i = 0; i < THROW_PER_TICK; i++) {
            // Spread across the target's face, not its centre line.
            double spread = (rnd.nextDouble() - 0.5) * 2.0 * FAN_SPREAD;
            // Subtracting 0.35 instead of 0.5 biases aim points upward.
            double drop = (rnd.nextDouble() - 0.35) * FAN_RISE;
            Vec3 aimAt = face()
                    .add(flatSide().scale(spread * faceSpan() * 1.6))
                    .add(0, drop * faceSpan() * 2.0, 0);
            Vec3 vel = ballistic(hand, aimAt, travelTicks + rnd.nextInt(2)).add(jitter(0.012));
            grain(hand.add(jitter(userSpan * 0.12)), vel, true, 0.045 + userSpan * 0.03);
        }
        if (spent % 3 == 0) {
            // A hiss that moves forward with the throw in 0.4-block steps.
            sound(hand.add(flatAim().scale(spent * 0.4)), SoundEvents.SAND_FALL, 0.20f, 0.9f + rnd.nextFloat() * 0.45f);
        }
    }

    /** Phase 3: the grit lands — on the face on a hit, spilling on the floor on a miss. */
    private void arrive() {
        // The hit or miss reaction fires once, on the first tick of the arrive phase.
        if (!caught) {
            caught = true;
            strikeTarget(0.4f, React.COWER);
            traumaNear(0.08f, 16.0);
            if (missed) {
                Vec3 spill = new Vec3(targetCenter.x, floorY + GROUND_CLEAR, targetCenter.z);
                sound(spill, SoundEvents.SAND_FALL, 0.42f, 0.95f);
                sound(spill, SoundEvents.GRAVEL_HIT, 0.30f, 1.05f);
                for (int i = 0; i < 8; i++) {
                    puff(spill.add(jitter(faceSpan() * 0.45)), flatAim().scale(0.035).add(0, 0.015, 0),
                            20 + rnd.nextInt(10), 0.22f, 0.035f, DUST, 0.24f);
                }
            } else {
                sound(face(), SoundEvents.GRAVEL_HIT, 0.5f, 1.45f);
                sound(face(), SoundEvents.SAND_BREAK, 0.44f, 1.55f);
                sound(face(), SoundEvents.WOOL_HIT, 0.30f, 0.9f);
                for (int i = 0; i < 8; i++) {
                    puff(face().add(jitter(faceSpan() * 0.35)), flatAim().scale(0.03).add(jitter(0.02)),
                            20 + rnd.nextInt(10), 0.22f, 0.035f, DUST, 0.26f);
                }
            }
        }
        // While the grit stays on a hit, a falling mote drifts off the face every 4 ticks.
        if (!missed && age % 4 == 0) {
            mote(face().add(jitter(faceSpan() * 0.45)), jitter(0.015).add(0, -0.01, 0),
                    10 + rnd.nextInt(5), 0.030f, PALE_SAND, TAN_SAND, 0.004f, 0.94f);
        }
    }

    /** Phase 4: the target sheds one clinging clod every other tick. */
    private void paw() {
        // Shedding happens only on even ticks, so at most one clod is shed every two ticks.
        if (age % 2 != 0 || grains.isEmpty()) {
            return;
        }
        Vec3 f = face();
        for (int i = 0; i < grains.size(); i++) {
            // Scanning starts at a rotating cursor, so clods are shed around the face in turn
            // rather than always the first in the list.
            Grain g = grains.get((shedCursor + i) % grains.size());
            if (g.cling == null) {
                continue;
            }
            // The cursor moves past the shed grain. Index shifts after an eviction can make it
            // skip or repeat a grain, which only changes the shedding order.
            shedCursor = (shedCursor + i + 1) % grains.size();
            Vec3 at = clingPoint(g);
            g.pos = at;
            g.cling = null;
            // The shed clod is pushed outward from the face and slightly downward, then falls
            // under normal physics.
            g.vel = at.subtract(f).normalize().scale(0.035).add(0, -0.01, 0).add(jitter(0.012));
            g.yawRate = (rnd.nextDouble() - 0.5) * 0.7;
            sound(at, SoundEvents.SAND_STEP, 0.16f, 1.2f + rnd.nextFloat() * 0.5f);
            puff(at, new Vec3(0, -0.02, 0), 16 + rnd.nextInt(8), 0.14f, 0.02f, DUST, 0.16f);
            return;
        }
    }

    // ---------- Render ----------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // While dying the effect is drawn at the tick pose with no partial-tick extrapolation.
        float frac = dying ? 0 : (t - age);
        for (Grain g : grains) {
            if (g.rested || g.cling != null) {
                continue;
            }
            double speed = g.vel.length();
            // Slow grains get no streak. This also keeps the division by speed away from zero.
            if (speed < 0.05) {
                continue;
            }
            Vec3 at = g.pos.add(g.vel.scale(frac));
            Vec3 tip = at.add(g.vel.scale(1.0 / speed).scale(g.hx * 3.2));
            FxGeometry.shard(buffer, cam, at, tip, g.hx * 1.1f, PALE_SAND, TAN_SAND, 0.28f * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float frac = dying ? 0 : (t - age);
        // THE CLODS: boulders in free flight (pose extrapolated at this partial tick so a long
        // lob doesn't stutter), boulders caught on the face, boulders at rest on the floor.
        for (Grain g : grains) {
            Vec3 at = g.cling != null ? clingPoint(g) : (g.rested ? g.pos : g.pos.add(g.vel.scale(frac)));
            double yaw = g.yaw + g.yawRate * frac;
            float alpha = (g.cling != null ? 0.95f : 0.9f) * fade;
            FxGeometry.boulder(fog, cam, at, g.hx, g.hy, g.hz, 0.42f, g.seed, yaw, g.shade, DARK_GRIT, alpha);
        }
        // THE SKIDS: the dirt a clod kicked up running along the floor.
        for (Skim s : skims) {
            // Skids fade linearly over SKIM_LIFE ticks and are skipped once nearly faded. Expired
            // ones stay in the list until they are evicted.
            float life = 1f - (t - s.born) / (float) SKIM_LIFE;
            if (life <= 0.02f) {
                continue;
            }
            FxGeometry.shard(fog, cam, s.at, s.at.add(s.along.scale(SKIM_LEN)), 0.048f * 0.8f, PALE_SAND, GREY_GRIT, 0.5f * life * fade);
        }
        // THE FURROW: the dark cut the caster scraped.
        furrow(fog, cam, t);
    }

    /** The dark wedge the caster drew: full width at scrapeAt, narrowing toward its far end, with
     * heaped clumps along the lip. */
    private void furrow(VertexConsumer fog, Vec3 cam, float t) {
        // The furrow draws out over the scrape phase and then stays at full length.
        float cut = Math.min(1f, t / Math.max(1, scrapeEnd));
        if (cut <= 0.05f || scrapeAt == null) {
            return;
        }
        Vec3 back = scrapeBack;
        Vec3 side = flatSide();
        double len = FURROW_LEN * userSpan * cut;
        double y = userFloorY + GROUND_CLEAR;     // on the caster's own floor
        float alpha = 0.8f * fade;
        for (int i = 0; i < FURROW_STEPS; i++) {
            double k0 = i / (double) FURROW_STEPS;
            double k1 = (i + 1) / (double) FURROW_STEPS;
            // Each of the six wedge segments narrows linearly to 45% of the width at the far end.
            double w0 = FURROW_WIDE * userSpan * 0.5 * (1.0 - 0.55 * k0);
            double w1 = FURROW_WIDE * userSpan * 0.5 * (1.0 - 0.55 * k1);
            Vec3 a = scrapeAt.add(back.scale(len * k0));
            Vec3 b = scrapeAt.add(back.scale(len * k1));
            Vec3 a0 = a.add(side.scale(w0)), a1 = a.subtract(side.scale(w0));
            Vec3 b0 = b.add(side.scale(w1)), b1 = b.subtract(side.scale(w1));
            FxGeometry.quadFace(fog, cam, a0.x, y, a0.z, a1.x, y, a1.z, b1.x, y, b1.z, b0.x, y, b0.z,
                    FxGeometry.lerpColor(SPOIL, DARK_GRIT, (float) k0), alpha * (1f - 0.25f * (float) k0));
        }
        for (int k = 0; k < SPOIL_HEAPS; k++) {
            // Heaps sit at 45%, 72.5% and 100% of the furrow length and alternate sides of the
            // lip.
            double along = len * (0.45 + 0.275 * k);
            Vec3 heap = scrapeAt.add(back.scale(along))
                    .add(side.scale(FURROW_WIDE * userSpan * (k % 2 == 0 ? 0.52 : -0.52)));
            float hx = (float) (FURROW_WIDE * userSpan * (0.3 + 0.1 * k));
            // A fixed seed per heap keeps each heap's shape the same from frame to frame.
            FxGeometry.boulder(fog, cam, new Vec3(heap.x, y + hx * 0.6, heap.z), hx, hx * 0.55f, hx * 0.8f,
                    0.45f, 369873L + k * 37L, Math.atan2(back.z, back.x) + k * 0.8, GREY_GRIT, SPOIL, alpha);
        }
    }
}
