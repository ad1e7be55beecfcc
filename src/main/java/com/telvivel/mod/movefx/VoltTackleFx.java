package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Volt tackle: a charged pool builds under the user's feet, the run plants lightning stakes
 * behind it, the impact discharges every stake into the target, and the recoil leaves bolts
 * crawling over the user's own body.
 */
final class VoltTackleFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int FILAMENT = 0xFFFFFCE0;
    private static final int VOLT = 0xFFFFD21E;
    private static final int EDGE_VIOLET = 0xFF9E5CFF;
    private static final int DEEP_VIOLET = 0xFF4E1FA8;
    private static final int SCORCH = 0xFF1C1710;
    private static final int SCORCH_RIM = 0xFF3A2F1E;

    /** Nominal duration the beat ticks below are scaled from. */
    private static final int NOMINAL = 56;
    private static final int BUILD_END = 14;
    private static final int RUN_END = 28;
    private static final int TACKLE_END = 38;

    /** The pool's reach, in body spans. */
    private static final float POOL_SPAN = 1.1F;
    private static final int POOL_ARCS = 6;
    private static final int POOL_SIDES = 28;
    /** Per-tick pool decay once feeding stops. */
    private static final float POOL_DECAY = 0.94F;
    /** Stakes plant this many ticks apart. */
    private static final int STEP_PERIOD = 2;
    private static final int STAKE_LIFE = 30;
    private static final int STAKE_JOINTS = 5;
    /** At most this many stakes are kept; the oldest are dropped. */
    private static final int MAX_STAKES = 9;
    /** How long the stakes discharge into the target after impact. */
    private static final int DISCHARGE_TICKS = 7;
    /** Sides of the impact column and of the shell bands. */
    private static final int COLUMN_SIDES = 14;
    private static final int SHELL_RINGS = 4;
    private static final float POLE = 1.5708F;
    /** The crawl's bolt count over the user's body. */
    private static final int CRAWL_ARCS = 5;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    // ---- Living state ----
    /** A stake's state is position + two clocks — all the rest is its seed. */
    private static final class Stake {
        Vec3 foot;
        float height;
        float phase;
        long seed;
        int born;
    }

    private final List<Stake> stakes = new ArrayList<>();

    /** The floor, captured once from the target's box. */
    private final double fieldY;
    private final int buildEnd;
    private final int runEnd;
    private final int tackleEnd;

    /** Pool coverage, 0-1, climbing during the build and decaying afterwards. */
    private float pool;
    /** Impact flash, 1 at the tackle and decaying each tick. */
    private float flash;
    /** Where the pool sits; updated every build tick. */
    private Vec3 poolAt;
    private long poolSeed;
    private long crawlSeed;

    private boolean opened;
    private boolean launched;
    private boolean tackled;
    private boolean paid;
    /** The tick the tackle landed; {@code < 0} until then. */
    private int tackleTick = -1;
    private Vec3 tackleAt;
    private Vec3 tackleGround;
    /** Size of the larger of the two bodies at impact — scales the burst. */
    private float bodies = 1F;

    VoltTackleFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.buildEnd = beat(BUILD_END);
        // The run lasts at least 6 ticks, so it plants at least three stakes at STEP_PERIOD 2 even
        // when scaling squeezes the beats together.
        this.runEnd = Math.max(buildEnd + 6, beat(RUN_END));
        // Clamped so the tackle flash ends at least 4 ticks before the duration and at least 2
        // ticks after the run. When both bounds collide on a short duration, the outer max wins,
        // so tackleEnd can run past duration - 4.
        this.tackleEnd = Math.max(runEnd + 2, Math.min(duration - 4, Math.max(runEnd + 6, beat(TACKLE_END))));
        this.poolSeed = rnd.nextLong();
        this.crawlSeed = rnd.nextLong();
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the real duration and rounds it, never below 1. With duration
        // 28, BUILD_END 14 becomes 7 and RUN_END 28 becomes 14, which the minimum in the
        // constructor then raises to 13.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The caster's drawn box, or a guess around the source once they are gone. */
    private AABB body() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double span(AABB box) {
        return Math.max(0.8, box.getSize());
    }

    /** Feet, sole-down: just above the lower of the floor and the box bottom. */
    private Vec3 feet(AABB box) {
        Vec3 c = box.getCenter();
        return new Vec3(c.x, Math.max(fieldY, box.minY) + 0.04, c.z);
    }

    private Vec3 bodyPoint(AABB box) {
        return new Vec3(box.minX + rnd.nextDouble() * box.getXsize(),
                box.minY + rnd.nextDouble() * box.getYsize(),
                box.minZ + rnd.nextDouble() * box.getZsize());
    }

    private float poolRadius() {
        return (float) span(body()) * POOL_SPAN;
    }

    /** The run direction, flattened: the stakes trail behind it. */
    private Vec3 runAxis() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 centre = box.getCenter();
        // Both seeds are redrawn every tick, so the pool arcs and the crawl bolts re-jag once per
        // tick. Between ticks they stay stable across frames, because every frame seeds from these
        // values.
        poolSeed = rnd.nextLong();
        crawlSeed = rnd.nextLong();

        if (age <= buildEnd) buildAct(box, centre);
        else if (age <= runEnd) runAct(box, centre);
        else pool *= POOL_DECAY;

        // Uses >= rather than the run branch's <=, so on the tick age equals runEnd the run plants
        // and then the tackle fires in the same tick. The tackled flag keeps it to a single time.
        if (age >= runEnd && !tackled) tackle();
        if (age > tackleEnd) recoilAct(box, centre);

        while (stakes.size() > MAX_STAKES) stakes.remove(0);
        // The flash falls by 18% a tick. drawTackle stops drawing it once it drops below 0.03,
        // about 18 ticks after impact.
        flash *= 0.82F;
    }

    @Override
    protected void onMissed() {
        // Once the tackle has landed, move its anchors to the missed impact point.
        if (tackled) {
            // Only moves the anchors once they exist. Before the tackle, tackle() reads
            // impactPoint itself when it fires.
            tackleAt = impactPoint;
            tackleGround = ground();
        }
    }

    /** Charge gathers on the body and runs down into a pool at the feet. */
    private void buildAct(AABB box, Vec3 centre) {
        if (!opened) {
            opened = true;
            sound(centre, SoundEvents.CONDUIT_ACTIVATE, 0.9F, 0.7F);
            sound(centre, SoundEvents.COPPER_BULB_TURN_ON, 0.9F, 0.6F);
            sound(centre, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 0.9F);
        }
        gatherSelf(0.85F);
        // The pool reaches full coverage after about buildEnd ticks. The divisor never drops below
        // 2, so a one-tick build only reaches half coverage.
        pool = Math.min(1F, pool + 1F / Math.max(2, buildEnd));
        poolAt = feet(box);

        if (age % 3 == 0) {
            sound(centre, SoundEvents.COPPER_BULB_TURN_ON, 0.35F, 1.1F + pool * 0.7F);
            sound(poolAt, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3F, 1.3F + pool * 0.6F);
        }

        // Motes falling off the body toward the floor.
        for (int i = 0; i < 4; i++) {
            Vec3 at = bodyPoint(box);
            mote(at, new Vec3(0, -0.10 - rnd.nextDouble() * 0.06, 0).add(jitter(0.03)),
                    9 + rnd.nextInt(5), (0.055F + rnd.nextFloat() * 0.03F) * scale,
                    rnd.nextBoolean() ? FILAMENT : VOLT, EDGE_VIOLET, 0.01F, 0.94F);
        }

        // Motes creeping outward across the pool.
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(poolAt.add(out.scale(poolRadius() * pool * rnd.nextDouble())),
                    out.scale(0.05 + rnd.nextDouble() * 0.05),
                    8 + rnd.nextInt(6), 0.05F * scale, VOLT, WHITE, 0F, 0.90F);
        }
    }

    /** The run: the pool fades and a stake is planted every STEP_PERIOD ticks. */
    private void runAct(AABB box, Vec3 centre) {
        if (!launched) {
            launched = true;
            sound(centre, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.0F, 0.65F);
            sound(centre, SoundEvents.BREEZE_SHOOT, 0.8F, 0.55F);
            thrustSelf(0F);
        }
        pool *= POOL_DECAY;

        // Counted from buildEnd, so the first stake goes in on the second run tick (age buildEnd +
        // 2), then every STEP_PERIOD ticks after that.
        if ((age - buildEnd) % STEP_PERIOD == 0) {
            plant(box);
        }

        if (age % 3 == 0) {
            sound(centre, SoundEvents.NOTE_BLOCK_BIT.value(), 0.4F, 1.6F + rnd.nextFloat() * 0.3F);
        }

        // Sparks streaming off behind the run.
        for (int i = 0; i < 3; i++) {
            Vec3 at = bodyPoint(box).subtract(runAxis().scale(0.2 + rnd.nextDouble() * 0.4));
            mote(at, runAxis().scale(-0.11).add(jitter(0.05)), 10 + rnd.nextInt(6),
                    0.07F * scale, rnd.nextBoolean() ? WHITE : VOLT, EDGE_VIOLET, 0.006F, 0.95F);
        }
    }

    /** A stake: planted just behind the feet, alternating to either flank. */
    private void plant(AABB box) {
        Vec3 axis = runAxis();
        Vec3 lat = new Vec3(-axis.z, 0, axis.x);
        // Alternates flanks by list parity: even counts plant to the left of the run axis and odd
        // counts to the right.
        double side = stakes.size() % 2 == 0 ? 1 : -1;
        Stake s = new Stake();
        // Placed a third of a span sideways and a quarter span behind the feet. A span of 1.0
        // gives 0.30 sideways and 0.25 back.
        s.foot = feet(box).add(lat.scale(side * span(box) * 0.30)).subtract(axis.scale(span(box) * 0.25));
        s.height = (float) span(box) * (1.25F + rnd.nextFloat() * 0.55F);
        s.seed = rnd.nextLong();
        s.phase = rnd.nextFloat() * 6.2832F;
        s.born = age;
        stakes.add(s);
        sound(s.foot, SoundEvents.FIREWORK_ROCKET_BLAST, 0.45F, 1.9F + rnd.nextFloat() * 0.15F);
        sound(s.foot, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.4F, 0.8F + rnd.nextFloat() * 0.3F);
        for (int i = 0; i < 5; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
            mote(s.foot.add(0, 0.05, 0), out.scale(0.08 + rnd.nextDouble() * 0.10).add(0, 0.09, 0),
                    12 + rnd.nextInt(8), 0.07F * scale, WHITE, VOLT, 0.012F, 0.94F);
        }
        puff(s.foot.add(jitter(0.2)).add(0, 0.06, 0), new Vec3(0, 0.03, 0), 26 + rnd.nextInt(10),
                0.28F, 0.035F, SCORCH, 0.30F);
    }

    /** The impact: sounds, shake, the target's reaction, a spark burst and scorch on the ground. */
    private void tackle() {
        tackled = true;
        flash = 1F;
        tackleTick = age;
        tackleAt = impactPoint;
        tackleGround = ground();
        // Takes the larger of the target's and the user's sizes. span() never goes below 0.8, so
        // the burst keeps a minimum size even with a tiny target.
        bodies = (float) Math.max(targetBox.getSize(), span(body()));

        sound(tackleAt, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0F, 0.9F);
        sound(tackleAt, SoundEvents.GENERIC_EXPLODE.value(), 0.95F, 1.35F);
        sound(tackleAt, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9F, 1.1F);
        sound(tackleAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.75F, 0.7F);
        traumaNear(0.85F, 36);
        strikeTarget(1.6F, React.CONVULSE);

        for (int i = 0; i < 38; i++) {
            // Spreads the burst around the aim axis and jitters it before normalising. The
            // normalise can fail only if the jitter exactly cancels the direction.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
            mote(onTargetBody(), out.scale(0.26 + rnd.nextDouble() * 0.42).add(0, 0.16, 0),
                    14 + rnd.nextInt(14), 0.085F * scale, rnd.nextInt(3) == 0 ? WHITE : VOLT,
                    EDGE_VIOLET, 0.020F, 0.95F);
        }
        // Scorch smoke on the ground under the impact.
        for (int i = 0; i < 12; i++) {
            puff(tackleGround.add(jitter(0.7)).add(0, 0.1, 0), new Vec3(0, 0.06, 0).add(jitter(0.04)),
                    26 + rnd.nextInt(14), 0.44F, 0.055F, SCORCH, 0.32F);
        }
    }

    /** The recoil: the user is knocked back once, then keeps sparking and smoking. */
    private void recoilAct(AABB box, Vec3 centre) {
        if (!paid) {
            paid = true;
            recoilSelf(1.2F, 0F);
            sound(centre, SoundEvents.BEACON_DEACTIVATE, 0.8F, 1.7F);
            sound(centre, SoundEvents.COPPER_BULB_TURN_OFF, 0.7F, 0.75F);
            sound(centre, SoundEvents.PLAYER_ATTACK_WEAK, 0.6F, 0.65F);
            traumaNear(0.2F, 20);

            // A burst of sparks off the user's body.
            for (int i = 0; i < 16; i++) {
                mote(bodyPoint(box), jitter(0.1).add(0, 0.04, 0), 14 + rnd.nextInt(10),
                        0.065F * scale, EDGE_VIOLET, DEEP_VIOLET, 0.008F, 0.95F);
            }
        }

        if (age % 2 == 0) {
            mote(bodyPoint(box), jitter(0.05).add(0, 0.03, 0), 9, 0.05F * scale,
                    rnd.nextBoolean() ? VOLT : EDGE_VIOLET, DEEP_VIOLET, 0F, 0.93F);
        }
        if (age % 6 == 0) {
            sound(centre, SoundEvents.AMETHYST_BLOCK_PLACE, 0.32F, 1.3F + rnd.nextFloat() * 0.3F);
        }
        // Smoke at the user's feet every fifth tick.
        if (age % 5 == 0) {
            puff(feet(box).add(jitter(0.3)), new Vec3(0, 0.035, 0), 22, 0.24F, 0.03F, SCORCH, 0.22F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawPool(buffer, cam, camLeft, camUp);
        drawStakes(buffer, cam, camLeft, camUp, t);
        drawDischarge(buffer, cam, camLeft, camUp, t);
        drawTackle(buffer, cam, camLeft, camUp, t);
        drawCrawl(buffer, cam, camLeft, camUp);
    }

    /** The pool: a disc, a rim ring, and jagged arcs running across it. */
    private void drawPool(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // Skips drawing until the first build tick has set poolAt, and once the decay has faded
        // the pool below 5%.
        if (pool <= 0.05F || poolAt == null) return;
        float a = pool * fade;
        float r = poolRadius() * pool;

        // Lifted just above the floor.
        Vec3 on = new Vec3(poolAt.x, poolAt.y + 0.05, poolAt.z);
        FxGeometry.disc(buffer, cam, on, UP, r, POOL_SIDES, VOLT, EDGE_VIOLET, 0.22F * a, 0.05F * a);
        FxGeometry.ring(buffer, cam, on.x, on.y + 0.01, on.z, r, r * 0.16F, FILAMENT, 0.55F * a, POOL_SIDES);

        for (int i = 0; i < POOL_ARCS; i++) {
            // The same seed formula feeds both this Random and groundArc, so each arc's endpoints
            // and its jag stay consistent within a tick.
            Random pr = new Random(poolSeed + i * 811L);
            double a0 = pr.nextDouble() * Math.PI * 2;
            // The arc spans roughly 92 to 229 degrees of turn, so it crosses the pool instead of
            // hugging one side.
            double a1 = a0 + 1.6 + pr.nextDouble() * 2.4;
            // An arc from an inner point to a point near the rim.
            Vec3 from = MoveFxDraw.onFlatRing(on, r * (0.15F + pr.nextFloat() * 0.35F), a0);
            Vec3 to = MoveFxDraw.onFlatRing(on, r * (0.75F + pr.nextFloat() * 0.25F), a1);
            groundArc(buffer, cam, camLeft, camUp, from, to, poolSeed + i * 811L,
                    0.05F * scale, VOLT, 0.75F * a, 4);
        }
    }

    /** Each stake: a layered vertical bolt, two side struts and a ring at its foot. */
    private void drawStakes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Stake s : stakes) {
            // A stake is skipped when its life is nearly gone. Stakes stay in the list until the
            // trim in onTick removes them.
            float k = stakeLife(s, t);
            if (k <= 0.05F) continue;
            float a = k * fade;
            Vec3 foot = s.foot;
            // The bolt shrinks from full height toward 55% as the stake's life runs out.
            Vec3 tip = foot.add(0, s.height * (0.55F + 0.45F * k), 0);

            // Three passes share one seed so the wide violet glow, the filament and the white core
            // follow the same jagged path.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, foot, tip, s.seed, 0.10F * scale, EDGE_VIOLET, 0.30F * a, STAKE_JOINTS);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, foot, tip, s.seed, 0.045F * scale, FILAMENT, 0.85F * a, STAKE_JOINTS);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, foot, tip, s.seed, 0.020F * scale, WHITE, 0.90F * a, STAKE_JOINTS);

            // Two short struts off the shaft, rotating over time.
            for (int i = 0; i < 2; i++) {
                double ang = s.phase + i * 2.1 + t * 0.35;
                Vec3 on = foot.add(0, s.height * (0.3F + i * 0.35F), 0);
                Vec3 off = on.add(Math.cos(ang) * 0.5 * scale, 0.25 * scale, Math.sin(ang) * 0.5 * scale);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, on, off, s.seed + i * 449L,
                        0.035F * scale, VOLT, 0.65F * a, 2);
            }

            FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.03, foot.z, 0.45F * scale, 0.14F * scale, VOLT, 0.45F * a, 14);
        }
    }

    /** Older stakes are weaker; after the tackle all of them drain over DISCHARGE_TICKS. */
    private float stakeLife(Stake s, float t) {
        // Fades linearly over STAKE_LIFE ticks since planting. A stake 15 ticks old keeps k equal
        // to 0.5.
        float k = 1F - Math.max(0F, Math.min(1F, (t - s.born) / (float) STAKE_LIFE));
        if (tackled) {
            float since = t - tackleTick;
            // After impact every stake also drains to zero over DISCHARGE_TICKS. Before the tackle
            // this factor is skipped, so a tackleTick of -1 never enters it.
            k *= 1F - Math.max(0F, Math.min(1F, since / (float) DISCHARGE_TICKS));
        }
        return k;
    }

    /** Bolts from every stake reaching toward the impact point right after the tackle. */
    private void drawDischarge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!tackled || tackleAt == null) return;
        float since = t - tackleTick;
        if (since < 0 || since > DISCHARGE_TICKS) return;
        // Each bolt starts 35% of the way to the target and reaches it about 2.3 ticks after
        // impact: 0.35 + 2.275/3.5 ≈ 1.
        float reach = Math.min(1F, 0.35F + since / 3.5F);
        float a = (1F - since / (float) DISCHARGE_TICKS) * fade;
        for (int i = 0; i < stakes.size(); i++) {
            Stake s = stakes.get(i);
            Vec3 from = s.foot.add(0, s.height * 0.75F, 0);
            Vec3 to = from.lerp(tackleAt, reach);
            // The seed mixes in tackleTick so the discharge path differs from the stake's own bolt
            // while staying fixed across frames.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, s.seed + tackleTick * 131L,
                    0.11F * scale, EDGE_VIOLET, 0.35F * a, 6);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, s.seed + tackleTick * 131L,
                    0.05F * scale, WHITE, 0.90F * a, 6);
        }
    }

    /** The impact flash: two shells, a rising column, a facing ring and a ground ring. */
    private void drawTackle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03F || tackleAt == null) return;
        float a = flash * fade;
        float open = 1F - flash;              // 0 at impact, approaching 1 as the flash fades

        // The outer shell grows from 0.45 to 1.4 body sizes as the flash fades. The inner shell is
        // always half of that.
        float r = bodies * (0.45F + open * 0.95F);
        // POLE is π/2, so the band covers the full sphere from the bottom pole to the top pole.
        FxGeometry.sphereBand(buffer, cam, tackleAt, UP, r, -POLE, POLE, SHELL_RINGS, COLUMN_SIDES,
                FILAMENT, WHITE, 0.55F * a, 0.35F * a);
        FxGeometry.sphereBand(buffer, cam, tackleAt, UP, r * 0.5F, -POLE, POLE, SHELL_RINGS, COLUMN_SIDES,
                WHITE, VOLT, 0.70F * a, 0.45F * a);

        // The column rising from the ground, thinning as the flash fades.
        Vec3 base = new Vec3(tackleAt.x, Math.max(fieldY + 0.02, tackleGround.y + 0.02), tackleAt.z);
        Vec3 crown = base.add(0, bodies * (1.5 + open * 1.8), 0);
        // The radius is multiplied by flash, so the column thins to nothing while its crown keeps
        // rising.
        FxGeometry.cylinder(buffer, cam, base, crown, bodies * 0.32F * flash, 0.06F * scale,
                COLUMN_SIDES, WHITE, EDGE_VIOLET, 0.60F * a, 0F);
        FxGeometry.cylinder(buffer, cam, base, crown, bodies * 0.13F * flash, 0.02F * scale,
                COLUMN_SIDES, WHITE, FILAMENT, 0.85F * a, 0F);

        // A camera-facing ring expanding out of the impact.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, tackleAt, bodies * (0.5F + open * 1.7F),
                bodies * 0.08F, FILAMENT, 0.5F * a, 26);
        // A ground ring expanding under it.
        FxGeometry.ring(buffer, cam, tackleGround.x, tackleGround.y + 0.05, tackleGround.z,
                bodies * (0.6F + open * 2.4F), bodies * 0.24F, VOLT, 0.55F * a, 30);
    }

    /** After the recoil: small bolts crawling between points on the user's box. */
    private void drawCrawl(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!paid || dying) return;
        AABB box = body();
        // Recreated from crawlSeed on every frame, so the crawl points hold still within a tick
        // even though the box can move.
        Random cr = new Random(crawlSeed);
        float a = 0.8F * fade;
        for (int i = 0; i < CRAWL_ARCS; i++) {
            Vec3 from = pointOn(box, cr);
            Vec3 to = pointOn(box, cr);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, crawlSeed + i * 733L,
                    0.06F * scale, EDGE_VIOLET, 0.30F * a, 3);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, crawlSeed + i * 733L,
                    0.028F * scale, FILAMENT, 0.75F * a, 3);
        }
    }

    /** A random point inside the box, kept a little above its bottom. */
    private static Vec3 pointOn(AABB box, Random r) {
        return new Vec3(box.minX + r.nextDouble() * box.getXsize(),
                box.minY + 0.15 + r.nextDouble() * Math.max(0.2, box.getYsize() - 0.2),
                box.minZ + r.nextDouble() * box.getZsize());
    }

    /** A jagged chain of short segments between two points, kept at the start point's height. */
    private static void groundArc(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                  Vec3 from, Vec3 to, long seed, float width, int color, float alpha, int joints) {
        Random r = new Random(seed);
        Vec3 prev = from;
        for (int i = 1; i <= joints; i++) {
            float k = (float) i / joints;
            Vec3 straight = from.lerp(to, k);
            // A tent profile: zero at both ends and 0.45 at the middle, so offsets of up to ±0.45
            // peak halfway along.
            double jag = (1.0 - Math.abs(k * 2 - 1)) * 0.45;   // bulge mid-run, pinned at the ends
            // The last joint lands exactly on the target point. Intermediate joints stay at
            // from.y, so an arc with a different to.y slopes only on its last segment.
            Vec3 next = i == joints ? to
                    : new Vec3(straight.x + (r.nextDouble() - 0.5) * jag * 2, from.y,
                    straight.z + (r.nextDouble() - 0.5) * jag * 2);
            // A wider, dimmer pass under each segment acts as its glow.
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, width * 2.4F, color, alpha * 0.3F);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, width, color, alpha);
            prev = next;
        }
    }

    /** Scorch marks: a growing disc under each stake and one under the impact. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) return;
        for (Stake s : stakes) {
            float age0 = t - s.born;
            // The scorch grows to full size over the 4 ticks after planting. Across frames, this
            // uses partial ticks through t.
            float grow = Math.min(1F, age0 / 4F);
            if (grow <= 0.02F) continue;
            Vec3 on = new Vec3(s.foot.x, s.foot.y + 0.02, s.foot.z);
            FxGeometry.disc(fog, cam, on, UP, 0.55F * grow * scale, 12, SCORCH, SCORCH_RIM,
                    0.62F * fade, 0.10F * fade);
        }
        if (tackled && tackleGround != null) {
            // The impact scorch grows the same way from tackleTick. tackled is checked first, so a
            // tackleTick of -1 never reaches this line.
            float k = Math.min(1F, (t - tackleTick) / 4F);
            if (k > 0.02F) {
                FxGeometry.disc(fog, cam, new Vec3(tackleGround.x, tackleGround.y + 0.02, tackleGround.z), UP,
                        1.1F * k * scale, 16, SCORCH, SCORCH_RIM, 0.55F * fade, 0.08F * fade);
            }
        }
    }
}
