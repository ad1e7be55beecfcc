/*
 * Plays a timed steel-spray move in three phases driven by the tick counter: a scrape phase that
 * orbits the launch point, sounds each bar stroke and spawns sparks and gravity-bound flecks; a
 * release on the first tick after the scrape; and a bury-then-dull phase in which filings reach
 * the shell, rattle the target once and later drop to the floor. Phase boundaries are scaled from
 * a 46-tick layout to the real duration in the constructor. Every filing's random layout is fixed
 * at construction, and all render passes read the same filing and fleck lists that the tick
 * methods mutate.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Metal Sound: the user scrapes a steel bar in a few strokes, throwing sparks,
 * then releases a fan of steel filings that fly out and embed in a glassy shell
 * around the target. The shell crazes where the filings hit, and the filings
 * dull over time before dropping to the ground.
 */
final class MetalSoundFx extends AbstractMoveFx {
    private static final int STEEL = 0xFFC6CDD6;
    private static final int STEEL_DARK = 0xFF565C64;
    private static final int STEEL_DULL = 0xFF33383E;
    private static final int GLINT = 0xFFFFFFFF;
    private static final int SPARK = 0xFFFF9A2E;
    private static final int SPARK_HOT = 0xFFFFE6BC;
    private static final int GUARD = 0xFF4E9BE0;
    private static final int GUARD_PALE = 0xFFCDE6FF;
    private static final int GUARD_SPENT = 0xFF14283C;
    /**
     * Reference length that the *_N beat marks below are written against; beat() rescales them to
     * the actual duration.
     */
    private static final int NOMINAL_TICKS = 46;
    private static final int SCRAPE_END_N = 14;
    private static final int ARRIVE_N = 30;
    private static final int SPALL_END_N = 40;
    private static final int STROKES = 3;
    private static final int BAR_SIDES = 4;
    private static final double BAR_LENGTH = 0.85D;
    private static final double BAR_THICK = 0.035D;
    private static final int FLECKS_MAX = 30;
    private static final float FLECK_LIFE = 16F;
    private static final int FILINGS = 34;
    private static final double FAN_WIDE = 0.9D;
    private static final double FAN_DEEP = 0.10D;
    private static final double FILING_LEN = 0.26D;
    private static final float FILING_W = 0.030F;
    private static final float ARRIVAL_SPREAD = 5F;
    private static final int GLAZE_RINGS = 5;
    private static final int GLAZE_SIDES = 12;
    private static final double GLAZE_EXTENT = 0.56D;
    private static final double GLAZE_MARGIN = 0.18D;
    private static final int CRAZE_FORKS = 2;
    private static final int CRAZE_SEGS = 3;
    private static final int CRAZE_SIDES = 3;
    private static final double CRAZE_STEP = 0.30D;
    private static final int CRAZE_DRAWN_MAX = 16;
    private static final float SOAK_TICKS = 10F;
    private static final double GROUND_CLEAR = 0.05D;

    /**
     * One thrown filing; its random shape comes from buildSpray, while embed is set at release and
     * along, buried and dropped change as it lands and falls.
     */
    private static final class Filing {
        double lane;
        double rise;
        double speed;
        double spin;
        double roll;
        float arrivesAt;
        Vec3 embed;
        Vec3 along;
        boolean buried;
        boolean dropped;
        float droppedAt;
        final double[] crazeTilt = new double[CRAZE_FORKS];
        /**
         * Flattened per-fork segment parameters, indexed as fork * CRAZE_SEGS + segment.
         */
        final double[] crazeStep = new double[CRAZE_FORKS * CRAZE_SEGS];
        final double[] crazeTurn = new double[CRAZE_FORKS * CRAZE_SEGS];
    }

    /**
     * A short-lived scrape spark that is simulated per tick and culled FLECK_LIFE ticks after its
     * birth tick.
     */
    private static final class Fleck {
        Vec3 pos;
        Vec3 vel;
        Vec3 along;
        double spin;
        int born;
    }

    private final List<Filing> filings = new ArrayList<>();
    private final List<Fleck> flecks = new ArrayList<>();
    private final int scrapeEnd;
    private final int arriveAt;
    private final int spallEnd;
    private final int strokeLength;
    /**
     * Spray origin; it starts at the source but is re-anchored each scrape tick and again at
     * release, and the in-flight filing paths start from it.
     */
    private Vec3 launch;
    /**
     * Unit direction from launch to the target centre, and its horizontal perpendicular; the fan
     * spreads along side and bars lie along it.
     */
    private Vec3 axis = new Vec3(1, 0, 0);
    private Vec3 side = new Vec3(0, 0, 1);
    private double bodySpan = 1.0D;
    private double userSpan = 1.0D;
    private double floorY;
    private int buriedCount;
    private boolean rattled;

    MetalSoundFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.scrapeEnd = beat(SCRAPE_END_N);
        // The minimum gaps keep phases ordered at short durations; with 23 ticks the marks are 7,
        // 15 and 21, and the stroke length is 3.
        this.arriveAt = Math.max(scrapeEnd + 8, beat(ARRIVE_N));
        this.spallEnd = Math.max(arriveAt + 6, beat(SPALL_END_N));
        // Ceiling division so the three strokes cover the whole scrape; at 46 ticks, (14 + 2) / 3
        // gives 5.
        this.strokeLength = Math.max(2, (scrapeEnd + STROKES - 1) / STROKES);
        this.launch = source;
        this.floorY = targetFallback.y;
        aimSpray();
        buildSpray();
    }

    private int beat(int nominal) {
        // Rounds the rescaled tick and never returns below 1; for example, beat(30) at 92 ticks
        // gives 60.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private void aimSpray() {
        Vec3 ray = targetCenter.subtract(launch);
        // When launch sits on the target centre the ray has no direction, so the inherited dir is
        // used instead.
        this.axis = ray.lengthSqr() < 1e-6D ? dir : ray.normalize();
        Vec3 s = new Vec3(-axis.z, 0.0D, axis.x);
        // The (-z, 0, x) swap gives a horizontal vector at right angles to axis, which vanishes
        // when axis is vertical, hence the x fallback.
        this.side = s.lengthSqr() < 1e-6D ? new Vec3(1, 0, 0) : s.normalize();
    }

    private void buildSpray() {
        // A fixed seed gives every cast the same filing pattern, and rnd stays free for per-tick
        // noise.
        Random seedRnd = new Random(65511701L);
        for (int i = 0; i < FILINGS; i++) {
            Filing f = new Filing();
            // Spreads lanes evenly across -1..1 with slight jitter; filing 0 gets about -0.97 and
            // filing 33 about +0.97.
            f.lane = (i + 0.5D) / FILINGS * 2.0D - 1.0D + (seedRnd.nextDouble() - 0.5D) * 0.05D;
            f.rise = (seedRnd.nextDouble() - 0.5D) * 2.0D;
            f.speed = 0.88D + seedRnd.nextDouble() * 0.30D;
            f.spin = 0.25D + seedRnd.nextDouble() * 0.45D;
            f.roll = seedRnd.nextDouble() * Math.PI;
            // Faster filings land earlier; at marks 14 and 30, speed 0.88 lands near 32.2 and
            // speed 1.18 near 27.6, give or take 2.5 ticks.
            f.arrivesAt = scrapeEnd + (arriveAt - scrapeEnd) / (float) f.speed
                    + (seedRnd.nextFloat() - 0.5F) * ARRIVAL_SPREAD;
            for (int b = 0; b < CRAZE_FORKS; b++) {
                f.crazeTilt[b] = (seedRnd.nextDouble() - 0.5D) * 1.4D;
                for (int s = 0; s < CRAZE_SEGS; s++) {
                    f.crazeStep[b * CRAZE_SEGS + s] = 0.7D + seedRnd.nextDouble() * 0.6D;
                    f.crazeTurn[b * CRAZE_SEGS + s] = (seedRnd.nextDouble() - 0.5D) * 0.9D;
                }
            }
            filings.add(f);
        }
    }

    private void measure() {
        // The floor only ever moves down, so a target that hops does not lift the shell's cut or
        // the rest height for flecks.
        floorY = Math.min(floorY, targetBox.minY);
        bodySpan = Math.max(0.8D, targetBox.getSize());
        // The height of the source above the floor sets the bar and fan size, clamped to 0.7..3.5;
        // a height of 1.6 gives 2.36.
        userSpan = Math.max(0.7D, Math.min(3.5D, (source.y - floorY) * 1.1D + 0.6D));
    }

    private float glazeRadius() {
        // The shell is sized from the widest box dimension, so a widest side of 0.6 gives 0.6 *
        // 0.56 + 0.18 = 0.516.
        double widest = Math.max(Math.max(targetBox.getXsize(), targetBox.getZsize()), targetBox.getYsize());
        return (float) (widest * GLAZE_EXTENT + GLAZE_MARGIN);
    }

    /**
     * Latitude on the shell sphere where the floor plane, raised by GROUND_CLEAR, cuts it, used as
     * the lower edge of the shell band and as the limit for crack walks.
     */
    private float glazeFloorLat() {
        double drop = floorY + GROUND_CLEAR - targetCenter.y;
        // Dividing the floor drop by the radius gives the sine of that latitude, and values
        // outside -1..1 are clamped to the poles; a centre 0.9 above the floor with radius 1.188
        // gives k ≈ -0.715, or about -0.80 rad.
        double k = drop / Math.max(GROUND_CLEAR, glazeRadius());
        if (k <= -1.0D) return -(float) (Math.PI / 2.0D);
        if (k >= 1.0D) return (float) (Math.PI / 2.0D) - 0.05F;
        return (float) Math.asin(k);
    }

    private Vec3 aimOf(Filing f) {
        // Before release embed is null, so the filing aims at the shell point facing back toward
        // launch; landing points sit 8% outside the shell radius.
        Vec3 e = f.embed == null ? axis.scale(-1.0D) : f.embed;
        return targetCenter.add(e.scale(glazeRadius() * 1.08D));
    }

    private Vec3 filingAt(Filing f, float t) {
        // Flight progress measured from scrapeEnd to this filing's own arrival, clamped to 0..1,
        // with the denominator held at 1 or above so an early arrival cannot divide by zero or
        // flip sign.
        float k = (t - scrapeEnd) / Math.max(1F, f.arrivesAt - scrapeEnd);
        double p = Math.max(0.0D, Math.min(1.0D, k));
        Vec3 start = launch.add(side.scale(f.lane * userSpan * 0.18D));
        return start.lerp(aimOf(f), p)
                .add(side.scale(f.lane * glazeRadius() * FAN_WIDE * Math.sin(p * Math.PI)));
    }

    private Vec3 filingAlong(Filing f, float t) {
        double a = f.roll + f.spin * t;
        Vec3 up = new Vec3(0, 1, 0);
        // Tumbles mainly in the axis–side plane with a small upward tilt, so the vector is never a
        // pure axis rotation.
        Vec3 turn = axis.scale(Math.cos(a)).add(side.scale(Math.sin(a) * 0.75D))
                .add(up.scale(Math.sin(a) * 0.35D));
        return turn.lengthSqr() < 1e-6D ? axis : turn.normalize();
    }

    @Override
    protected void onTick() {
        // Measuring first keeps floorY and the spans current before flecks are clamped or sounds
        // placed this tick.
        measure();
        flecks.removeIf(f -> age - f.born > FLECK_LIFE);
        advanceFlecks();
        // The scrape phase returns early, so burying and dulling never run before release.
        if (age <= scrapeEnd) { scrape(); return; }
        // Fires on exactly one tick, which also fixes each filing's embed before bury can use it.
        if (age == scrapeEnd + 1) release();
        bury();
        if (age > spallEnd) dull();
    }

    private void scrape() {
        launch = orbAnchor(mouth());
        aimSpray();
        gatherSelf(0.35F + (age / (float) scrapeEnd) * 0.4F);
        // Stroke index 0..2 raises every stroke sound's pitch, and into == 0 marks each stroke's
        // first tick.
        int stroke = Math.min(STROKES - 1, (age - 1) / strokeLength);
        int into = (age - 1) % strokeLength;
        if (age == 1) sound(launch, SoundEvents.GRINDSTONE_USE, 0.34F, 0.62F);
        if (into == 0) {
            sound(launch, SoundEvents.CHAIN_HIT, 0.34F, 1.05F + stroke * 0.28F);
            sound(launch, SoundEvents.NOTE_BLOCK_BELL.value(), 0.18F, 1.20F + stroke * 0.26F);
            sound(launch, SoundEvents.ANVIL_PLACE, 0.22F, 1.20F + stroke * 0.18F);
        }
        if (age % 2 == 0) {
            sound(launch, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12F, 1.40F + stroke * 0.22F);
        }
        Vec3 at = contactAt(age);
        Vec3 fall = axis.scale(0.06D).subtract(0.0D, 0.02D, 0.0D);
        mote(at.add(jitter(0.03D)), fall.add(jitter(0.07D)),
                9 + rnd.nextInt(7), 0.020F, SPARK, SPARK_HOT, 0.012F, 0.93F);
        // New flecks are only added while under the cap, so the count refills as old ones expire
        // in onTick.
        if (flecks.size() < FLECKS_MAX) {
            Fleck fl = new Fleck();
            fl.pos = at;
            fl.vel = axis.scale(0.05D + rnd.nextDouble() * 0.05D)
                    .add(side.scale((rnd.nextDouble() - 0.5D) * 0.12D))
                    .add(0.0D, 0.03D + rnd.nextDouble() * 0.05D, 0.0D);
            fl.along = fl.vel.normalize();
            fl.spin = 0.3D + rnd.nextDouble() * 0.4D;
            fl.born = age;
            flecks.add(fl);
        }
    }

    private void release() {
        launch = orbAnchor(mouth());
        aimSpray();
        // Embeds must be set here, after the final re-aim, because aimOf and bury read them for
        // the rest of the move.
        aimFilings();
        thrustSelf(0.0F);
        sound(launch, SoundEvents.METAL_BREAK, 0.55F, 1.35F);
        sound(launch, SoundEvents.ANVIL_LAND, 0.34F, 1.75F);
        sound(launch, SoundEvents.CHAIN_BREAK, 0.40F, 1.55F);
        traumaNear(0.06F, 20.0D);
    }

    private void aimFilings() {
        for (Filing f : filings) {
            // Each lane lands at its own spot on the near face of the shell, offset sideways by
            // lane and slightly up or down by rise.
            Vec3 face = axis.scale(-1.0D)
                    .add(side.scale(f.lane * 0.9D))
                    .add(0.0D, f.rise * 0.10D, 0.0D);
            f.embed = face.lengthSqr() < 1e-6D ? axis.scale(-1.0D) : face.normalize();
        }
    }

    private void bury() {
        for (Filing f : filings) {
            // Each filing is buried once, on the first tick whose age reaches its fractional
            // arrivesAt.
            if (f.buried || age < f.arrivesAt) continue;
            f.buried = true;
            buriedCount++;
            Vec3 at = aimOf(f);
            Vec3 start = launch.add(side.scale(f.lane * userSpan * 0.18D));
            Vec3 came = at.subtract(start);
            f.along = came.lengthSqr() < 1e-6D ? f.embed : came.normalize();
            // Only every fourth landing plays the glass tick, which keeps 34 landings from
            // stacking sounds.
            if (buriedCount % 4 == 0) {
                sound(at, SoundEvents.GLASS_HIT, 0.24F, 1.10F + rnd.nextFloat() * 0.6F);
            }
            if (!missed) mote(at, f.embed.scale(0.03D), 10 + rnd.nextInt(6),
                    0.035F, GUARD_PALE, GLINT, 0.004F, 0.92F);
        }
        // The target is struck once, after 34 / 3 = 11 filings have landed, and the rattled flag
        // prevents repeats.
        if (!rattled && buriedCount >= FILINGS / 3) {
            rattled = true;
            strikeTarget(0.5F, React.CONVULSE);
            sound(impactPoint, SoundEvents.GLASS_HIT, 0.55F, 0.85F);
            sound(impactPoint, SoundEvents.COPPER_HIT, 0.45F, 0.65F);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35F, 0.55F);
            traumaNear(0.10F, 16.0D);
        }
        if (age > arriveAt && age % 3 == 0) {
            sound(onTargetBody(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.18F, 1.60F + rnd.nextFloat() * 0.3F);
        }
    }

    private void dull() {
        // At most one filing drops per tick; each candidate in list order gets a 16% chance until
        // one succeeds, so earlier lanes tend to fall first.
        for (Filing f : filings) {
            if (!f.buried || f.dropped) continue;
            if (rnd.nextFloat() > 0.16F) continue;
            f.dropped = true;
            f.droppedAt = age;
            sound(ground(), SoundEvents.METAL_BREAK, 0.14F, 1.30F + rnd.nextFloat() * 0.5F);
            break;
        }
        if (age % 4 == 0) {
            sound(ground(), SoundEvents.TUFF_BREAK, 0.14F, 1.35F + rnd.nextFloat() * 0.4F);
        }
    }

    private void advanceFlecks() {
        double rest = floorY + GROUND_CLEAR;
        for (Fleck f : flecks) {
            // Gravity is applied before drag, and a fleck that sinks below the floor rest is
            // snapped up, stopped vertically and has its sideways speed cut to 40%.
            f.vel = f.vel.add(0.0D, -0.010D, 0.0D).scale(0.96D);
            f.pos = f.pos.add(f.vel);
            if (f.pos.y < rest) {
                f.pos = new Vec3(f.pos.x, rest, f.pos.z);
                f.vel = new Vec3(f.vel.x * 0.4D, 0.0D, f.vel.z * 0.4D);
            }
        }
    }

    private Vec3 contactAt(float t) {
        // Slides the contact point along the bar within each stroke; with a stroke length of 5 at
        // t = 3, into = 0.4 and along = -0.08.
        float into = ((t - 1F) % strokeLength) / strokeLength;
        double along = -0.4D + 0.8D * into;
        return launch.add(barAxis().scale(along * BAR_LENGTH * userSpan));
    }

    private Vec3 barAxis() { return side; }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Bars linger two ticks past the scrape at reduced alpha, so they do not vanish on the
        // release tick.
        if (t <= scrapeEnd + 2) bars(buffer, cam, t);
        for (Fleck f : flecks) fleck(buffer, cam, t, f);
        for (Filing f : filings) filing(buffer, cam, t, f);
        crazes(buffer, cam, t);
    }

    private void bars(VertexConsumer buffer, Vec3 cam, float t) {
        float a = (t > scrapeEnd ? 0.45F : 0.95F) * fade;
        if (a <= 0.02F) return;
        double len = BAR_LENGTH * userSpan;
        float thick = (float) (BAR_THICK * userSpan);
        // The held bar is centred on launch and spans 1.2 bar lengths along side, with a thin
        // glint strip set one thickness above it.
        Vec3 held0 = launch.subtract(barAxis().scale(len * 0.6D));
        Vec3 held1 = launch.add(barAxis().scale(len * 0.6D));
        FxGeometry.cylinder(buffer, cam, held0, held1, thick, thick, BAR_SIDES,
                STEEL_DARK, STEEL, a * 0.85F, a * 0.85F);
        FxGeometry.cylinder(buffer, cam, held0.add(0.0D, thick, 0.0D), held1.add(0.0D, thick, 0.0D),
                thick * 0.30F, thick * 0.30F, BAR_SIDES, GLINT, STEEL, a, a * 0.6F);
        Vec3 contact = contactAt(t);
        // The scraping bar leans mostly upward and slightly forward, and its lower end rides the
        // moving contact point.
        Vec3 drag = axis.scale(0.55).add(0.0D, 0.83D, 0.0D).normalize();
        Vec3 d0 = contact.subtract(drag.scale(len * 0.15D));
        Vec3 d1 = contact.add(drag.scale(len * 0.85D));
        FxGeometry.cylinder(buffer, cam, d0, d1, thick * 1.1F, thick * 0.8F, BAR_SIDES,
                STEEL, STEEL_DARK, a * 0.9F, a * 0.7F);
        FxGeometry.cylinder(buffer, cam, d0, d1.lerp(d0, 0.35D), thick * 0.32F, thick * 0.20F,
                BAR_SIDES, GLINT, SPARK_HOT, a, a * 0.5F);
        FxGeometry.disc(buffer, cam, contact, drag, (float) (thick * 2.6D), 9, SPARK_HOT, SPARK, a * 0.8F, 0.0F);
        double cone = FILING_LEN * userSpan;
        FxGeometry.cylinder(buffer, cam, contact,
                contact.add(drag.scale(-cone * 0.5D)).add(axis.scale(cone * 0.3D)),
                thick * 2.2F, 0.0F, 5, SPARK_HOT, SPARK, a, 0.0F);
    }

    private void fleck(VertexConsumer buffer, Vec3 cam, float t, Fleck f) {
        // Render-time life fraction; outside 0..1 nothing draws, which covers ticks after culling
        // or before birth.
        float k = (t - f.born) / FLECK_LIFE;
        if (k < 0 || k >= 1) return;
        float a = (1F - k) * fade;
        double turn = f.spin * (t - f.born);
        Vec3 up = new Vec3(0, 1, 0);
        // Rocks the fleck between its launch direction and straight up as it ages.
        Vec3 along = f.along.scale(Math.cos(turn)).add(up.scale(Math.sin(turn))).normalize();
        double half = FILING_LEN * userSpan * 0.35D;
        Vec3 base = f.pos.subtract(along.scale(half));
        Vec3 tip = f.pos.add(along.scale(half));
        float w = (float) (FILING_W * userSpan * 0.8D);
        FxGeometry.shard(buffer, cam, base, tip, w, SPARK, SPARK_HOT, a * 0.75F);
        FxGeometry.shard(buffer, cam, base, tip, w * 0.45F, SPARK_HOT, GLINT, a);
    }

    private void filing(VertexConsumer buffer, Vec3 cam, float t, Filing f) {
        if (t < scrapeEnd) return;
        float a = fade;
        int body;
        int edge = GLINT;
        Vec3 at;
        Vec3 along;
        if (!f.buried) {
            at = filingAt(f, t);
            along = filingAlong(f, t);
            // In-flight filings fade in over the first two ticks after the scrape.
            a *= Math.min(1.0F, (t - scrapeEnd) / 2.0F);
            body = STEEL_DARK;
        } else {
            at = aimOf(f);
            along = f.along;
            // Over SOAK_TICKS the body dulls, while the edge runs from glint to pale guard colour
            // in the first half and to dull steel in the second.
            float soak = Math.max(0.0F, Math.min(1.0F, (t - f.arrivesAt) / SOAK_TICKS));
            body = FxGeometry.lerpColor(STEEL_DARK, STEEL_DULL, soak);
            edge = soak < 0.5F
                    ? FxGeometry.lerpColor(GLINT, GUARD_PALE, soak * 2.0F)
                    : FxGeometry.lerpColor(GUARD_PALE, STEEL_DULL, (soak - 0.5F) * 2.0F);
            if (f.dropped) {
                float since = t - f.droppedAt;
                // Dropped filings fall quadratically, so five ticks after dropping they sit 0.3
                // below the shell, and they are clamped at the floor rest.
                at = at.subtract(0.0D, 0.012D * since * since, 0.0D);
                double rest = floorY + GROUND_CLEAR;
                if (at.y < rest) at = new Vec3(at.x, rest, at.z);
                body = STEEL_DULL;
                edge = STEEL_DARK;
            }
        }
        if (a <= 0.02F) return;
        double rest = floorY + GROUND_CLEAR;
        if (at.y < rest) at = new Vec3(at.x, rest, at.z);
        // Filings are sized from the target's bodySpan, while flecks and bars use the user's span.
        double half = FILING_LEN * bodySpan * 0.5D;
        float w = (float) (FILING_W * bodySpan);
        Vec3 base = at.subtract(along.scale(half));
        Vec3 tip = at.add(along.scale(half));
        FxGeometry.shard(buffer, cam, base, tip, w * 1.7F, body, body, 0.30F * a);
        FxGeometry.shard(buffer, cam, base, tip, w * 0.6F, edge, STEEL, 0.95F * a);
    }

    private void crazes(VertexConsumer buffer, Vec3 cam, float t) {
        float r = glazeRadius();
        float lat = glazeFloorLat();
        int drawn = 0;
        for (Filing f : filings) {
            if (!f.buried || f.embed == null) continue;
            // Cracks are limited to the first 16 eligible filings in list order, and a filing
            // still counts toward the limit when its alpha is too low to draw.
            if (drawn >= CRAZE_DRAWN_MAX) break;
            float since = t - f.arrivesAt;
            if (since < 0) continue;
            drawn++;
            // Cracks grow to full length over five ticks after landing and stay faint once their
            // filing has dropped.
            float grow = Math.min(1.0F, since / 5.0F);
            float a = 0.8F * grow * fade * (f.dropped ? 0.35F : 1.0F);
            if (a <= 0.02F) continue;
            Vec3 tangent = f.embed.cross(new Vec3(0, 1, 0));
            if (tangent.lengthSqr() < 1e-6D) tangent = side;
            tangent = tangent.normalize();
            for (int b = 0; b < CRAZE_FORKS; b++) {
                Vec3 walk = f.embed;
                // Fork 0 heads one way along the tangent and fork 1 the other, each tilted off the
                // horizontal by its own crazeTilt.
                Vec3 heading = tangent.scale(b == 0 ? 1.0D : -1.0D)
                        .add(f.embed.cross(tangent).scale(f.crazeTilt[b])).normalize();
                Vec3 prev = targetCenter.add(walk.scale(r));
                for (int s = 0; s < CRAZE_SEGS; s++) {
                    double step = CRAZE_STEP * grow * f.crazeStep[b * CRAZE_SEGS + s];
                    // Walks over the unit sphere by stepping and renormalising, and stops a fork
                    // once it would pass below the floor latitude.
                    walk = walk.add(heading.scale(step)).normalize();
                    if (Math.asin(Math.max(-1.0D, Math.min(1.0D, walk.y))) < lat) break;
                    // Bends the heading by this segment's turn and then removes its radial
                    // component, so the next step stays tangent to the shell.
                    heading = heading.add(walk.cross(heading).scale(f.crazeTurn[b * CRAZE_SEGS + s]))
                            .subtract(walk.scale(heading.dot(walk))).normalize();
                    Vec3 next = targetCenter.add(walk.scale(r));
                    // Width tapers per segment to 1.0, 0.8 and 0.6 of 0.016 × bodySpan.
                    float w = (float) (0.016D * bodySpan * (1.0F - s / (float) CRAZE_SEGS * 0.6F));
                    FxGeometry.cylinder(buffer, cam, prev, next, w, w * 0.6F, CRAZE_SIDES,
                            GLINT, GUARD_PALE, a, a * 0.5F);
                    prev = next;
                }
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The shell appears four ticks before the nominal arrival and fades in over three ticks.
        if (t < arriveAt - 4) return;
        float seen = Math.min(1.0F, (t - (arriveAt - 4)) / 3.0F);
        // Alpha rises from 0.34 to 0.46 and both colours darken toward the spent tone as the
        // buried fraction goes from 0 to 1.
        float soaked = Math.min(1.0F, buriedCount / (float) FILINGS);
        float a = (0.34F + 0.12F * soaked) * seen * fade;
        if (a <= 0.02F) return;
        int low = FxGeometry.lerpColor(GUARD, GUARD_SPENT, soaked);
        int high = FxGeometry.lerpColor(GUARD_PALE, GUARD_SPENT, soaked * 0.85F);
        // The band runs from the floor-cut latitude up to the pole, so the shell never dips below
        // the ground.
        FxGeometry.sphereBand(fog, cam, targetCenter, new Vec3(0, 1, 0),
                glazeRadius(), glazeFloorLat(), (float) (Math.PI / 2.0D), GLAZE_RINGS, GLAZE_SIDES,
                low, high, a, a * 0.55F);
    }
}
