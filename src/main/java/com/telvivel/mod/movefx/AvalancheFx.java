/*
 * Plays a timed ice-shelf attack tick by tick. The constructor turns the duration into phase
 * ticks, and onTick calls the phase methods by age. Those methods update shared progress values
 * (build, shear, slab, impact), the rime plates, the drift centre and the chunk list, and the
 * render methods draw from that state. At the land tick the shelf breaks into chunks;
 * advanceChunks then moves them every tick, and renderChunks interpolates between their stored
 * positions. The cached shelf hub is refreshed at the end of each tick, so phase methods later in
 * the run see the previous tick's hub.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Avalanche move effect: rime gathers at the caster, an ice shelf is raised overhead, carried over
 * the target and broken on it into tumbling chunks and a snow drift.
 */
final class AvalancheFx extends AbstractMoveFx {

    private static final int ICE_PALE = 0xFFEAF8FF;
    private static final int ICE = 0xFF9AD6F4;
    private static final int ICE_DEEP = 0xFF2F79BC;
    private static final int RIME = 0xFFC9E8FA;
    private static final int GLACIER = 0xFF7FB6DC;
    private static final int GLACIER_DARK = 0xFF1F425C;
    private static final int SNOW = 0xFFF6FDFF;
    private static final int MIST = 0xFF7C878F;

    /**
     * Phase beats are given on a 58-tick timeline and rescaled to the real duration by beat().
     */
    private static final int NOMINAL = 58;
    private static final int HOLD_NOMINAL = 11;
    private static final int SHELF_NOMINAL = 18;
    private static final int LAND_NOMINAL = 31;
    private static final int BURY_NOMINAL = 46;

    /**
     * The land tick is clamped to between 46% and 62% of the duration, whatever beat() gives.
     */
    private static final float BITE_FROM = 0.46f;
    private static final float BITE_TO = 0.62f;
    private static final int RIME_PLATES = 9;
    private static final int SHELF_PANELS = 13;
    private static final double SHELF_SPAN = 2.0;
    private static final int SHELF_LUMPS = 7;
    private static final int SHELF_FANGS = 9;
    private static final int SHEAR_CRACKS = 4;
    private static final int CHUNKS = 14;
    private static final double SHELF_LIFT = 1.35;
    private static final double SHELF_THICK = 0.26;
    private static final double DRIFT_REACH = 1.7;
    private static final double BLOCK_SKID = 0.42;
    private static final double BLOCK_LIFT = 0.04;

    private final Entity user;

    /** A chunk of the broken shelf, tumbled ballistically until it comes to rest. */
    private static final class Chunk {
        /**
         * prev holds the position before the last integration step so rendering can interpolate
         * between ticks.
         */
        Vec3 pos, prev, vel;
        /**
         * NaN means the ground height under the chunk has not been sampled yet or must be sampled
         * again.
         */
        double floor = Double.NaN;
        /**
         * Half extents of the chunk; hy is also used to lift a landed chunk so it sits on the
         * surface.
         */
        float hx, hy, hz;
        double yaw, spin;
        long seed;
        boolean resting;
    }

    private final List<Chunk> chunks = new ArrayList<>();
    private final List<Vec3> plates = new ArrayList<>();

    /**
     * Phase boundaries in ticks, ordered holdEnd < shelfEnd ≤ throwTick < land < buryEnd by the
     * clamps in the constructor.
     */
    private final int holdEnd;
    private final int shelfEnd;
    private final int land;
    private final int throwTick;
    private final int buryEnd;

    /**
     * Set only by breakOver, so a non-null driftHub also means the shelf has already struck.
     */
    private Vec3 driftHub;
    private double driftSpan;
    /**
     * hubAt caches the shelf anchor from the end of the previous tick; hubShadow is the ground
     * point beneath it.
     */
    private Vec3 hubAt;
    private Vec3 hubShadow;

    /**
     * build grows 0 to 1 while the shelf rises, shear 0 to 1 while it is carried, slab decays from
     * 1 after landing, and impact flashes to 1 on the hit and then decays.
     */
    private float build;
    private float shear;
    private float slab = 1f;
    private float impact;
    private int minted;
    private boolean thrown;
    private boolean struck;

    AvalancheFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();

        // Example for a 40-tick duration: holdEnd = round(11·40/58) = 8 and land = round(31·40/58)
        // = 21, which lies inside the allowed window of 18 to 25.
        this.holdEnd = Math.max(2, beat(HOLD_NOMINAL));
        int bite = Mth.clamp(beat(LAND_NOMINAL),
                Math.round(duration * BITE_FROM), Math.round(duration * BITE_TO));
        this.land = bite;
        // throwTick aims to start the smash gesture a fixed number of ticks before the hit, but it
        // stays between holdEnd + 1 and land - 1; the Math.max keeps the clamp range valid when
        // land is only one tick after holdEnd.
        this.throwTick = Mth.clamp(bite - RigGestures.SMASH_TO_IMPACT,
                holdEnd + 1, Math.max(holdEnd + 1, bite - 1));
        // shelfEnd is capped at throwTick, so the shelf is fully raised before the throw.
        this.shelfEnd = Mth.clamp(beat(SHELF_NOMINAL), holdEnd + 1, throwTick);
        // With 40 ticks, beat(46) = 32 lies in [23, 39], so buryEnd is 32; land + 2 is always the
        // earliest value.
        this.buryEnd = Mth.clamp(beat(BURY_NOMINAL), bite + 2, Math.max(bite + 2, duration - 1));
    }

    private int beat(int nominal32) {
        // The multiply happens in ints before the float division. The result is never below 1, so
        // a very short duration still gives positive beats.
        return Math.max(1, Math.round(nominal32 * duration / (float) NOMINAL));
    }

    private AABB body() {
        // Without a live user, a 1.2-wide, 1.6-tall box is placed mostly below source.
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        }
        return drawnBox(user);
    }

    private AABB drawnBody() {
        AABB posed = posedBox(user);
        return posed != null ? posed : body();
    }

    private double userReach() {
        AABB box = drawnBody();
        // The largest box dimension scales all shelf geometry, so a bigger caster gets a bigger
        // shelf.
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double victimSpan() {
        // Only the horizontal width counts; the posed box is used when available, otherwise the
        // plain target box.
        AABB victim = posedTargetBox();
        return victim != null
                ? Math.max(victim.getXsize(), victim.getZsize())
                : Math.max(targetBox.getXsize(), targetBox.getZsize());
    }

    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // When dir points almost straight up or down, it falls back to +X so later normalize and
        // cross steps never see a zero vector.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private static float ease(float k) {
        float c = Mth.clamp(k, 0f, 1f);
        // Smoothstep: 0.25 gives 0.156, 0.5 gives 0.5, and inputs outside 0–1 are clamped first.
        return c * c * (3f - 2f * c);
    }

    private Vec3 shelfHub() {
        // The cache avoids recomputing the box-driven hub for each render call; the first call,
        // before any cache exists, computes it directly.
        return hubAt != null ? hubAt : computeShelfHub();
    }

    /**
     * The overhead point the lip is anchored to: above and ahead of the caster at first, sliding
     * over the target as the shelf is carried (shear).
     */
    private Vec3 computeShelfHub() {
        AABB box = drawnBody();
        Vec3 c = box.getCenter();
        double reach = userReach();
        double shelfY = reach * SHELF_LIFT;
        // Example with reach 2: the start point is 2.7 above the caster's ground and 0.9 ahead
        // along the aim, and the end point is 2.3 above the ground under the target.
        Vec3 from = new Vec3(c.x, casterGround().y + shelfY, c.z).add(flatAim().scale(reach * 0.45));
        Vec3 over = groundAt(targetCenter.x, targetCenter.z);
        Vec3 to = new Vec3(over.x, over.y + shelfY * 0.85, over.z);
        return from.lerp(to, ease(shear));
    }

    /**
     * A point on the shelf's lip: {@code ang} sweeps the bar across the caster's front, {@code radius}
     * is the current span, with the ends curving back so the centre stands forward.
     */
    private Vec3 onLip(Vec3 hub, double ang, double radius) {
        Vec3 fwd = flatAim();
        Vec3 lateral = new Vec3(-fwd.z, 0, fwd.x);
        // lateral is the aim turned a quarter turn in the horizontal plane; sin(ang) spreads the
        // points sideways.
        Vec3 across = hub.add(lateral.scale(Math.sin(ang) * radius));
        // The forward term is 0 at ang 0 and negative elsewhere; at ang ±1 it pulls the ends back
        // by about 0.16·radius, which bows the lip.
        return across.add(fwd.scale((Math.cos(ang) - 1.0) * radius * 0.35));
    }

    private double lipRadius() {
        // The lip widens from 0.55·reach when build is 0 to the full reach when build is 1.
        return userReach() * (0.55 + 0.45 * build);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(body().getCenter(), SoundEvents.SNOW_BREAK, 0.5f, 0.7f);
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.55f);
        }

        // The phase windows are checked separately instead of with else-if, so commit and
        // breakOver can fire in the same tick as a phase method, and breakOver runs exactly once
        // through struck.
        if (age <= holdEnd) hold();
        if (age > holdEnd && age <= shelfEnd) raise();
        if (age > shelfEnd && age < land) carry();
        if (age == throwTick && !thrown) commit();
        if (age >= land && !struck) breakOver();
        if (age > land) settle();

        // The hub is only tracked while the shelf is visible enough; once slab decays, hubAt and
        // its shadow freeze where they were.
        if (build > 0.01f && slab > 0.05f) {
            hubAt = computeShelfHub();
            hubShadow = groundAt(hubAt.x, hubAt.z);
        }
        advanceChunks();
        // Impact decays even on the tick it is set, so it is 0.85 after the hit tick and drops
        // below the render threshold of 0.03 after 21 ticks.
        impact *= 0.85f;
    }

    /** Rime motes and mist gather on the caster while frost plates are laid around them. */
    private void hold() {
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), jitter(0.010).add(0, -0.020, 0),
                    28 + rnd.nextInt(12), 0.045f * scale, RIME, ICE, 0.0035f, 0.962f);
        }
        if (age % 2 == 0) {
            Vec3 at = onCasterBody();
            puff(at, jitter(0.012).add(0, -0.014, 0), 22 + rnd.nextInt(10),
                    0.22f, 0.020f, MIST, 0.20f, 0.0018f, 0.945f);
        }
        // Integer division spreads the 9 plates across the hold. With holdEnd 8: age 1 wants 2,
        // age 4 wants 5, and age 8 gives 10, capped to 9, so every plate exists by holdEnd.
        int want = Math.min(RIME_PLATES, 1 + age * RIME_PLATES / Math.max(1, holdEnd));
        // minted counts the plates already made, so each index is created once even though want is
        // recomputed every tick.
        while (minted < want) {
            mintPlate(minted);
            minted++;
        }
    }

    private void mintPlate(int index) {
        AABB box = drawnBody();
        double reach = userReach();
        // Plates are spaced evenly around the caster, with a 0.4 rad offset.
        double a = Math.PI * 2.0 * (index / (double) RIME_PLATES) + 0.4;
        // The ring distance cycles through 0.28, 0.34 and 0.40 of reach by index, so the plates do
        // not form a perfect circle.
        double out = box.getXsize() * 0.5 + reach * (0.28 + 0.06 * (index % 3));
        Vec3 c = box.getCenter();
        Vec3 at = groundAt(c.x + Math.cos(a) * out, c.z + Math.sin(a) * out);
        plates.add(at.add(0, 0.02, 0));
        // The pitch rises 0.05 per plate, so the sounds climb as the ring fills.
        sound(at, SoundEvents.POWDER_SNOW_STEP, 0.3f, 0.62f + index * 0.05f);
        for (int i = 0; i < 4; i++) {
            Vec3 lateral = new Vec3(Math.cos(a + i), 0, Math.sin(a + i));
            puff(at.add(lateral.scale(reach * 0.10)).add(0, 0.05, 0), lateral.scale(0.018).add(0, 0.014, 0),
                    18 + rnd.nextInt(8), 0.16f, 0.020f, MIST, 0.20f, 0.0016f, 0.942f);
        }
    }

    /** Heave the shelf up from the frost plates over the caster's head. */
    private void raise() {
        float span = Math.max(1, shelfEnd - holdEnd);
        // build reaches exactly 1 on the shelfEnd tick.
        build = Mth.clamp((age - holdEnd) / span, 0f, 1f);
        if (age == holdEnd + 1) {
            sound(body().getCenter(), SoundEvents.GLASS_PLACE, 0.55f, 0.5f);
            sound(body().getCenter(), SoundEvents.SNOW_BREAK, 0.6f, 0.55f);
        }
        if (age % 3 == 0) {
            sound(shelfHub(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, 0.8f + build * 0.55f);
        }
        Vec3 hub = shelfHub();
        for (int i = 0; i < 3; i++) {
            Vec3 from = plates.isEmpty()
                    ? casterGround().add(jitter(userReach() * 0.30))
                    : plates.get(rnd.nextInt(plates.size())).add(jitter(userReach() * 0.12));
            Vec3 run = hub.subtract(from);
            // A source sitting on the hub would normalize a near-zero vector, so it is skipped.
            if (run.lengthSqr() < 1.0E-4) continue;
            double speed = 0.16 + rnd.nextDouble() * 0.08;
            // The lifetime is distance over speed, with a floor of 6, and gravity is 0, so each
            // mote dies about when it reaches the hub.
            mote(from, run.normalize().scale(speed), (int) Math.max(6, run.length() / speed),
                    0.05f * scale, SNOW, ICE, 0f, 0.97f);
        }
        if (build >= 1f && age == shelfEnd) {
            sound(hub, SoundEvents.GLASS_HIT, 0.6f, 0.52f);
        }
    }

    /** Carry the finished shelf toward the target, shedding ice motes beneath it. */
    private void carry() {
        // Forcing build to 1 keeps the shelf complete even if raise ended short of it.
        build = 1f;
        float span = Math.max(1, land - shelfEnd);
        // shear stays below 1 during carry and reaches 1 only when breakOver sets it on the land
        // tick.
        shear = Mth.clamp((age - shelfEnd) / span, 0f, 1f);
        Vec3 hub = shelfHub();
        for (int i = 0; i < 2; i++) {
            Vec3 under = hub.subtract(0, userReach() * (0.2 + rnd.nextDouble() * 0.3), 0)
                    .add(jitter(userReach() * 0.35));
            mote(under, jitter(0.020).add(0, -0.030, 0), 20 + rnd.nextInt(10),
                    0.045f * scale, ICE_PALE, GLACIER, 0.004f, 0.96f);
        }
    }

    /** Throw the shelf: the caster's smash gesture, with mist kicked back from their feet. */
    private void commit() {
        // thrown ensures the gesture and sounds run once even if onTick sees throwTick again.
        thrown = true;
        smashSelf(0f);
        sound(body().getCenter(), SoundEvents.SNOW_BREAK, 0.8f, 0.5f);
        sound(body().getCenter(), SoundEvents.BREEZE_JUMP, 0.75f, 0.58f);
        Vec3 push = casterGround();
        for (int i = 0; i < 9; i++) {
            // Mist is kicked backward, opposite the aim, with jitter so the puffs fan out.
            Vec3 back = flatAim().scale(-1).add(jitter(0.5)).normalize();
            Vec3 at = push.add(back.scale(userReach() * 0.32));
            puff(groundAt(at.x, at.z).add(0, 0.06, 0), back.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.05, 0),
                    24 + rnd.nextInt(10), 0.26f, 0.040f, MIST, 0.30f, 0.0020f, 0.938f);
        }
    }

    /** The shelf breaks over the target: the hit, flying ice chunks, a burst of motes and a snow drift. */
    private void breakOver() {
        struck = true;
        impact = 1f;
        // shear and build are forced to 1 so the hub and chunks are computed with the shelf fully
        // over the target, even if carry was skipped.
        shear = 1f;
        build = 1f;
        sound(impactPoint, SoundEvents.GLASS_BREAK, 1.0f, 0.55f);
        sound(impactPoint, SoundEvents.POWDER_SNOW_BREAK, 1.0f, 0.58f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.62f);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 0.5f, 0.62f);
        traumaNear(0.7f, 32);
        strikeTarget(1.45f, React.KNOCKDOWN);
        driftHub = groundAt(targetCenter.x, targetCenter.z);
        // The drift radius is 1.7 times the victim's horizontal width.
        driftSpan = victimSpan() * DRIFT_REACH;

        Vec3 hub = computeShelfHub();
        double reach = userReach();
        for (int i = 0; i < CHUNKS; i++) {
            // 14 chunks are spread evenly around the hub, each with up to 0.4 rad of random
            // offset.
            double a = Math.PI * 2.0 * i / CHUNKS + rnd.nextDouble() * 0.4;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Chunk c = new Chunk();
            // Chunks start 0.2 to 0.65 reach out from the hub and up to 0.25 reach below it.
            c.pos = hub.add(out.scale(reach * (0.20 + rnd.nextDouble() * 0.45)))
                    .subtract(0, reach * rnd.nextDouble() * 0.25, 0);
            c.prev = c.pos;
            // Initial speed is 0.07–0.17 outward and 0.05–0.13 upward, so every chunk first rises
            // and then falls.
            c.vel = out.scale(0.07 + rnd.nextDouble() * 0.10).add(0, 0.05 + rnd.nextDouble() * 0.08, 0);
            float k = (float) (reach * (0.07 + rnd.nextDouble() * 0.07));
            c.hx = k;
            c.hy = k * (0.55f + rnd.nextFloat() * 0.5f);
            // hy is 0.55–1.05 of hx and hz is 0.70–1.30 of it, so chunks are uneven blocks.
            c.hz = k * (0.70f + rnd.nextFloat() * 0.6f);
            c.yaw = rnd.nextDouble() * Math.PI;
            c.spin = (rnd.nextDouble() - 0.5) * 0.22;
            // The seed is kept per chunk, so boulder receives the same value every frame.
            c.seed = rnd.nextLong();
            chunks.add(c);
        }

        for (int i = 0; i < 32; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                    .add(jitter(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.30).add(0, 0.12, 0),
                    18 + rnd.nextInt(14), 0.07f * scale,
                    rnd.nextBoolean() ? SNOW : ICE_PALE, ICE, 0.028f, 0.942f);
        }
        for (int i = 0; i < 16; i++) {
            // A random horizontal direction; a zero pair would normalize to a zero vector and
            // leave that puff at the drift centre.
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize();
            Vec3 at = driftHub.add(out.scale(driftSpan * (0.30 + rnd.nextDouble() * 0.70)));
            puff(groundAt(at.x, at.z).add(0, 0.07, 0), out.scale(0.05 + rnd.nextDouble() * 0.06).add(0, 0.07, 0),
                    28 + rnd.nextInt(14), 0.40f, 0.055f, MIST, 0.38f, 0.0022f, 0.930f);
        }
    }

    /** The shelf fades while motes and mist keep dusting the drift. */
    private void settle() {
        // Slab falls below 0.05 after about 20 settle ticks, which stops hub tracking, and below
        // the shelf draw threshold after about 24.
        slab *= 0.86f;
        if (age % 2 == 0) {
            mote(onTargetBody(), jitter(0.015).add(0, -0.012, 0), 18, 0.042f * scale,
                    ICE_PALE, GLACIER, 0.0035f, 0.960f);
        }
        if (age % 3 == 0 && driftHub != null) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = driftSpan * (0.2 + rnd.nextDouble() * 0.8);
            Vec3 at = groundAt(driftHub.x + Math.cos(a) * r, driftHub.z + Math.sin(a) * r);
            puff(at.add(0, 0.05, 0), new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.020).add(0, 0.008, 0),
                    26 + rnd.nextInt(12), 0.26f, 0.030f, MIST, 0.24f, 0.0014f, 0.950f);
        }
        // With a 58-tick duration, beat(6) is 6, so this plays six ticks after land.
        if (age == land + Math.max(2, beat(6))) {
            // Falls back to ground() in case the drift centre was never set.
            sound(driftHub != null ? driftHub : ground(), SoundEvents.GRAVEL_HIT, 0.45f, 0.7f);
        }
        if (age == buryEnd) {
            sound(driftHub != null ? driftHub : ground(), SoundEvents.SNOW_STEP, 0.35f, 0.66f);
        }
    }

    /** Integrate the chunks; hard landings bounce, soft ones leave the chunk resting on the surface. */
    private void advanceChunks() {
        for (Chunk c : chunks) {
            // prev is updated even for resting chunks, so interpolation between prev and pos stays
            // still.
            c.prev = c.pos;
            if (c.resting) continue;
            // Gravity of 0.042 is added first and then a 0.984 drag scales the whole velocity.
            c.vel = c.vel.add(0, -0.042, 0).scale(0.984);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            // Landing is only checked while falling, so rising chunks pass through anything.
            if (c.vel.y >= 0) continue;
            // The surface is sampled once per descent and then reused.
            if (Double.isNaN(c.floor)) c.floor = surfaceUnder(c.pos.x, c.pos.z, targetBox.minY);
            // The chunk centre rests half its height, plus a small lift, above the floor.
            double rest = c.floor + c.hy + BLOCK_LIFT;
            if (c.pos.y <= rest) {
                c.pos = new Vec3(c.pos.x, rest, c.pos.z);
                // A fall faster than 0.12 per tick bounces. For example, a vertical speed of -0.2
                // rebounds at 0.06, with horizontal speed cut to 42% and spin to 45%.
                if (c.vel.y < -0.12) {
                    c.vel = new Vec3(c.vel.x * BLOCK_SKID, -c.vel.y * 0.30, c.vel.z * BLOCK_SKID);
                    c.spin *= 0.45;
                    // The floor is cleared because the chunk will land somewhere else after the
                    // bounce.
                    c.floor = Double.NaN;
                } else {
                    c.resting = true;
                    c.vel = Vec3.ZERO;
                    c.spin = 0;
                }
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order goes from ground plates, through the shelf and the hit, to the chunks.
        renderRime(buffer, cam, t);
        renderShelf(buffer, cam, camLeft, camUp, t);
        renderImpact(buffer, cam, camLeft, camUp, t);
        renderChunks(buffer, cam, t);
    }

    /** Breathing frost rings and discs on the rime plates around the caster. */
    private void renderRime(VertexConsumer buffer, Vec3 cam, float t) {
        if (plates.isEmpty() || fade <= 0.04f) return;
        float rad = (float) (userReach() * 0.20);
        for (int i = 0; i < plates.size(); i++) {
            Vec3 p = plates.get(i);
            // The breath factor swings between 0.64 and 1.0; the index phase keeps the plates from
            // pulsing together.
            float breath = 0.82f + 0.18f * (float) Math.sin(t * 0.14 + i);
            FxGeometry.ring(buffer, cam, p.x, p.y, p.z, rad * breath, 0.14f * scale, RIME, 0.34f * fade, 16);
            FxGeometry.disc(buffer, cam, p.add(0, 0.008, 0), new Vec3(0, 1, 0), rad * 0.80f * breath,
                    12, ICE_PALE, ICE, 0.14f * fade, 0.030f * fade);
        }
    }

    /** The shelf over the caster: lip panels, lumps, fangs, shear cracks and a glint. */
    private void renderShelf(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Shelf visibility is the product of build and slab, so it grows while raising and fades
        // while settling.
        float body = build * slab;
        if (body <= 0.03f || dying) return;

        Vec3 hub = shelfHub();
        double reach = userReach();
        double radius = lipRadius();
        double thick = reach * SHELF_THICK * body;
        float lit = 0.55f * body * fade;

        // Lip panels, thickest in the middle, with a bright edge along them.
        Vec3 prev = onLip(hub, -1.0, radius);
        for (int i = 1; i <= SHELF_PANELS; i++) {
            // 13 panels span lip angles -1 to 1, each joining the previous point to the next.
            double a = -1.0 + 2.0 * i / SHELF_PANELS;
            Vec3 next = onLip(hub, a, radius);
            // bow is 0 at the ends and 1 mid-lip, so the panel thickness runs from 0.55 to 1.0 of
            // thick.
            float bow = (float) Math.sin(i / (double) SHELF_PANELS * Math.PI);
            FxGeometry.wall(buffer, cam, prev, next, (float) (thick * (0.55 + 0.45 * bow)),
                    GLACIER, SNOW, 0.62f * body * fade, 0.30f * body * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (float) (thick * 0.30),
                    ICE_PALE, lit);
            prev = next;
        }

        // Snow lumps along the top of the lip.
        for (int i = 0; i < SHELF_LUMPS; i++) {
            double a = -1.0 + 2.0 * (i + 0.5) / SHELF_LUMPS;
            Vec3 at = onLip(hub, a, radius * 0.92).add(0, thick * 0.55, 0);
            float k = (float) (reach * 0.13 * body);
            FxGeometry.boulder(buffer, cam, at, k * 1.3f, k * 0.7f, k, 0.32f,
                    i * 977L + duration, a, SNOW, GLACIER, 0.75f * body * fade);
        }

        // Spike fangs dripping from the lip, biting downward.
        for (int i = 0; i < SHELF_FANGS; i++) {
            double a = -1.0 + 2.0 * (i + 0.5) / SHELF_FANGS;
            Vec3 root = onLip(hub, a, radius * 0.86);
            // The fang length varies with the sine term from 0.02 to 0.34 reach, scaled by body.
            double drop = reach * (0.18 + 0.16 * Math.sin(i * 1.7 + 0.5)) * body;
            Vec3 tip = root.subtract(0, drop, 0);
            FxGeometry.shard(buffer, cam, root, tip, (float) (reach * 0.05 * body), ICE, ICE_PALE, 0.70f * body * fade);
            FxGeometry.spike(buffer, cam, camLeft, camUp, root, tip, (float) (reach * 0.04 * body),
                    ICE_DEEP, ICE_PALE, 0.55f * body * fade);
        }

        // Shear cracks opening across the top once the shelf is mostly built.
        if (build > 0.55f) {
            // open rises from 0 at build 0.55 to 1 at build 1; for example, build 0.775 gives 0.5.
            float open = (build - 0.55f) / 0.45f;
            for (int i = 0; i < SHEAR_CRACKS; i++) {
                double a0 = -1.0 + 2.0 * (i + 0.3) / SHEAR_CRACKS;
                Vec3 from = onLip(hub, a0, radius * 0.95).add(0, thick * 0.60, 0);
                // Each crack runs from near the lip edge inward and upward, and gets longer and
                // higher as open grows.
                Vec3 to = onLip(hub, a0 + 0.22, radius * (0.45 + 0.35 * open))
                        .add(0, thick * (0.60 + 0.50 * open), 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, (float) (reach * 0.03 * open),
                        ICE_PALE, 0.55f * open * body * fade);
            }
        }

        // Frost glint turning in the slab's crown.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, hub.x, hub.y + thick * 0.4, hub.z,
                (float) (reach * 0.16 * body), 0.05f * scale, 4, SNOW, ICE_PALE, 0.22f * body * fade, t * 0.12f);
    }

    /** Impact shell, shock cylinder, ring and glint at the hit point, plus a ring over the drift. */
    private void renderImpact(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (impact <= 0.03f) return;
        float span = (float) victimSpan();
        // As impact decays from 1 toward 0, peel grows from 0.55 to 1.8, so the shell expands
        // while it fades.
        float peel = 0.55f + (1f - impact) * 1.25f;
        FxGeometry.sphereBand(buffer, cam, impactPoint, dir, span * peel,
                -1.5708f, 1.5708f, 3, 10,
                ICE, ICE_PALE, 0.26f * impact * fade, 0.70f * impact * fade);
        // The shock cylinder extends from the hit point back along the attack direction, and its
        // radius widens as impact decays.
        FxGeometry.cylinder(buffer, cam, impactPoint, impactPoint.subtract(dir.scale(span * 1.2)),
                0.04f * scale, span * (0.45f + (1f - impact) * 1.4f), 14,
                ICE_PALE, ICE, 0.58f * impact * fade, 0f);
        FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                span * (0.55f + (1f - impact) * 1.9f), 0.14f * scale, ICE_PALE, 0.45f * impact * fade, 24);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                0.32f * scale * impact, 0.07f * scale, 4, SNOW, ICE_PALE, 0.30f * impact * fade, t * 0.20f);
        // driftHub is set in the same call that sets impact, but this guard keeps the drift ring
        // from drawing without it.
        if (driftHub == null) return;
        FxGeometry.ring(buffer, cam, driftHub.x, driftHub.y + 0.04, driftHub.z,
                (float) (driftSpan * (0.5 + (1f - impact) * 1.1)), 0.28f * scale, RIME, 0.42f * impact * fade, 26);
    }

    /** The ice chunks, interpolated between ticks while they still move. */
    private void renderChunks(VertexConsumer buffer, Vec3 cam, float t) {
        if (chunks.isEmpty() || fade <= 0.04f) return;
        // The fraction of a tick is taken from t minus age, clamped to 0–1.
        double partial = Mth.clamp(t - age, 0.0, 1.0);
        for (Chunk c : chunks) {
            // Resting chunks skip interpolation and are drawn at their final position.
            Vec3 at = c.resting ? c.pos : c.prev.lerp(c.pos, partial);
            FxGeometry.boulder(buffer, cam, at, c.hx, c.hy, c.hz, 0.34f, c.seed, c.yaw,
                    ICE_PALE, ICE_DEEP, 0.80f * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.04f) return;
        float body = build * slab;
        if (body > 0.05f && !dying && hubShadow != null) {
            // The shadow radius is 1.15 times the lip radius, scaled by body, so it shrinks with
            // the shelf.
            FxGeometry.disc(fog, cam, hubShadow.add(0, 0.015, 0), new Vec3(0, 1, 0),
                    (float) (lipRadius() * 1.15 * body), 16, GLACIER_DARK, GLACIER_DARK, 0.30f * body * fade, 0f);
        }
        if (driftHub != null) {
            // The drift disc grows over 8 ticks after land, from 0.45 to the full driftSpan; age
            // is at least land once driftHub exists, so spread is never negative.
            float spread = Math.min(1f, (age - land) / 8f);
            FxGeometry.disc(fog, cam, driftHub.add(0, 0.012, 0), new Vec3(0, 1, 0),
                    (float) (driftSpan * (0.45 + 0.55 * spread)), 18, SNOW, RIME, 0.34f * fade, 0.060f * fade);
        }
    }
}
