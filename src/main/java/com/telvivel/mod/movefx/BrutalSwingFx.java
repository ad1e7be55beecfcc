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
 * BRUTAL SWING. Three acts around the caster: a wind-up that gathers a ring at arm's
 * reach, a full-rotation throw that opens the ring out along the ground to the target,
 * and a hit that scores a groove into the floor and throws clods of earth.
 */
final class BrutalSwingFx extends AbstractMoveFx {

    private static final int VOID_BLACK = 0xFF07050C;
    private static final int MURK = 0xFF191026;
    private static final int VIOLET = 0xFF7A2FD2;
    private static final int VIOLET_LIT = 0xFFBE86FF;
    private static final int GRIT = 0xFF3A342C;
    private static final int GRIT_DARK = 0xFF1D1A16;

    private static final int NOMINAL = 48;
    private static final int LOAD_NOMINAL = 12;
    private static final int LAND_NOMINAL = 26;
    private static final int SCOUR_NOMINAL = 38;
    private static final float BITE_FROM = 0.46f;
    private static final float BITE_TO = 0.62f;
    private static final int FINISHER_LAG = 6;

    private static final int LEAD_SIDE = 1;

    private static final int RING_PANELS = 16;
    private static final int GRIT_PIECES = 10;
    private static final int RING_STRANDS = 8;

    /** The load ring's standoff from the hull, as a fraction of reach. */
    private static final double LOAD_CLEAR = 0.09;
    /** Rim wall height as a fraction of reach. */
    private static final double RING_HEIGHT = 0.46;
    /** The ring's maximum as a multiple of the gap to the target across. */
    private static final double RING_OVERREACH = 1.20;
    private static final double GRIT_SKID = 0.38;
    /** Clod rest offset above the sampled floor, generous against ground noise. */
    private static final double GRIT_LIFT = 0.04;

    private final Entity user;

    private static final class Clod {
        Vec3 pos, prev, vel;
        double floor = Double.NaN, yaw, spin;
        float hx, hy, hz;
        long seed;
        boolean resting;
    }
    private final List<Clod> clods = new ArrayList<>();

    private final int loadEnd;
    private final int land;
    private final int throwTick;
    private final int scourEnd;
    private Vec3[] rim;
    private double rimHigh;
    private Vec3 floorAt;
    private Vec3[] groove;

    private float load, open, ring, impact;
    private boolean thrown, struck;

    BrutalSwingFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // The beat chart scales with the actual duration; the bite stays inside its window.
        loadEnd = Math.max(2, beat(LOAD_NOMINAL));
        // Example at duration 48: beat(26) = 26, window is round(22.08) = 22 to round(29.76) = 30,
        // so bite = 26 and the throw comes at 20.
        int bite = Mth.clamp(beat(LAND_NOMINAL),
            Math.round(duration * BITE_FROM), Math.round(duration * BITE_TO));
        land = bite;
        // The throw leads the bite, but always follows the wind-up.
        throwTick = Mth.clamp(bite - FINISHER_LAG, loadEnd + 1, Math.max(loadEnd + 1, bite - 1));
        // The scour ends at least three ticks after the bite, and normally one tick before the
        // effect ends; the Math.max keeps the clamp valid when the duration is too short for both.
        scourEnd = Mth.clamp(beat(SCOUR_NOMINAL), bite + 3, Math.max(bite + 3, duration - 1));
    }

    /** A nominal beat-chart tick scaled to this effect's duration. */
    private int beat(int nominal) {
        // Rounds nominal * duration / 48; with duration 24, beat(12) = 6. The floor of 1 keeps a
        // very short effect from putting any beat at tick zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    private AABB drawnBody() {
        AABB posed = posedBox(user);
        return posed != null ? posed : body();
    }

    private double userReach() {
        AABB box = drawnBody();
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double victimSpan() {
        AABB victim = posedTargetBox();
        return victim != null ? Math.max(victim.getXsize(), victim.getZsize())
            : Math.max(targetBox.getXsize(), targetBox.getZsize());
    }

    /** The hub the swing turns around, at roughly waist height of the drawn body. */
    private Vec3 waist() {
        AABB box = drawnBody();
        Vec3 c = box.getCenter();
        return new Vec3(c.x, box.minY + box.getYsize() * 0.48, c.z);
    }

    private double loadClear() { return userReach() * LOAD_CLEAR; }

    /** The load ring's radius: hull plus standoff, tightening as the load builds. */
    private double loadRadius() {
        AABB box = drawnBody();
        // Half the widest horizontal side of the hull plus the standoff; an extra 0.18 of reach at
        // zero load shrinks away as the load builds.
        return Math.max(box.getXsize(), box.getZsize()) * 0.5 + loadClear()
            + userReach() * 0.18 * (1f - load);
    }

    /** The ring's current radius: hull + standoff at the gather, out past the target when open. */
    private double ringRadius() {
        AABB box = drawnBody();
        double from = Math.max(box.getXsize(), box.getZsize()) * 0.5 + loadClear();
        Vec3 c = box.getCenter();
        // The gap is horizontal only, measured to the target centre plus half the victim's width.
        double gap = Math.hypot(targetCenter.x - c.x, targetCenter.z - c.z) + victimSpan() * 0.5;
        // The open ring reaches 1.2 times the gap to the far side of the victim, but always at
        // least half a reach past the gather radius so a close target still gets a visible throw.
        double to = Math.max(from + userReach() * 0.5, gap * RING_OVERREACH);
        return from + (to - from) * open;
    }

    private int targetId() { Entity t = targetEntity(); return t == null ? -1 : t.getId(); }

    // ---- the three acts -------------------------------------------------------

    @Override
    protected void onTick() {
        // Both opening sounds fire on age 1 only, so they are not repeated on later ticks.
        if (age == 1) {
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.50f, 0.50f);
            sound(body().getCenter(), SoundEvents.SCULK_VEIN_BREAK, 0.45f, 0.55f);
        }
        // The acts are gated on age alone, so their order depends on loadEnd < throwTick < land <
        // scourEnd as set in the constructor.
        if (age < throwTick) wind();
        // The thrown and struck flags make each one-shot act run at most once even if the tick is
        // revisited.
        if (age == throwTick && !thrown) {
            whip();
        }
        if (age > throwTick && age < land) turn();
        if (age >= land && !struck) {
            connect();
        }
        // The scour starts the tick after the hit, so connect() has already built the groove the
        // first time it runs.
        if (age > land) scour();

        // The floor is sampled every tick, before the rim, so the shadow disc follows a moving
        // caster.
        floorAt = casterGround();
        // The rim is only re-sampled while the ring is visible; renderRing skips at the same 0.03
        // threshold.
        if (ring > 0.03f) sampleRim();
        advanceClods();
        // Impact decays by 0.85 per tick, falling below the 0.03 draw cutoff after about 22 ticks.
        impact *= 0.85f;
        // The ring stays at full strength until the hit, then fades by 0.88 per tick.
        if (age > land) ring *= 0.88f;
    }

    /**
     * ACT I — WIND UP. Violet motes draw inward to the caster from around the load
     * ring, dark dust sinks off the body, and a charge sound rises with the load.
     */
    private void wind() {
        // The load reaches 1 at loadEnd and stays there until whip() pins it.
        load = Mth.clamp((float) age / loadEnd, 0f, 1f);
        Vec3 hub = waist();
        // Inward drift from just outside the load ring toward the body.
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 from = onCasterBody();
            Vec3 at = hub.add(out.scale(loadRadius() * (1.1 + rnd.nextDouble() * 0.5)))
                .add(0, (rnd.nextDouble() - 0.4) * userReach() * 0.25, 0);
            Vec3 run = from.subtract(at);
            // Skips a mote whose start and body point nearly coincide, since normalizing a
            // near-zero vector has no usable direction.
            if (run.lengthSqr() < 1.0e-4) continue;
            mote(at, run.normalize().scale(0.07 + rnd.nextDouble() * 0.05),
                12 + rnd.nextInt(8), 0.055f * scale, VIOLET, MURK, 0f, 0.95f);
        }
        if (age % 2 == 0) {
            puff(onCasterBody(), jitter(0.010).add(0, -0.01, 0),
                20 + rnd.nextInt(10), 0.22f, 0.018f, MURK, 0.26f, 0.0014f, 0.95f);
        }
        if (age % 4 == 0) {
            sound(hub, SoundEvents.SCULK_BLOCK_CHARGE, 0.30f, 0.52f + load * 0.30f);
        }
    }

    /**
     * ACT II — THE THROW. The ring snaps to full strength and the rig plays the
     * finisher gesture on the same tick.
     */
    private void whip() {
        thrown = true;
        ring = 1f;
        load = 1f;
        if (user != null) RigGestures.finisher(user.getId(), LEAD_SIDE, targetId(), 0f);
        sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.60f);
        sound(body().getCenter(), SoundEvents.BREEZE_WHIRL, 0.75f, 0.55f);
        sound(body().getCenter(), SoundEvents.RAVAGER_ATTACK, 0.55f, 0.72f);
        // A dust ring spills outward around the caster.
        Vec3 push = casterGround();
        // Twelve evenly spaced puffs at 30-degree steps, each set on the ground under its point.
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2 * i / 12;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = push.add(out.scale(userReach() * 0.35));
            puff(groundAt(at.x, at.z).add(0, 0.06, 0),
                out.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.05, 0),
                24 + rnd.nextInt(10), 0.26f, 0.040f, GRIT, 0.32f, 0.002f, 0.936f);
        }
    }

    private void turn() {
        // The span is at least one tick so open never divides by zero when the throw and the bite
        // are adjacent.
        float span = Math.max(1, land - throwTick);
        open = Mth.clamp((age - throwTick) / span, 0f, 1f);
        ring = 1f;
        Vec3 hub = waist();
        double r = ringRadius();
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(hub.add(out.scale(r)).add(0, (rnd.nextDouble() - 0.5) * userReach() * 0.2, 0),
                out.scale(0.08).add(0, 0.015, 0), 10 + rnd.nextInt(6), 0.055f * scale,
                VIOLET_LIT, VIOLET, 0.006f, 0.94f);
        }
    }

    /** Re-sample the floor-following rim. */
    private void sampleRim() {
        Vec3 hub = waist();
        double r = ringRadius();
        // The rim array is allocated once and overwritten in place on each re-sample.
        if (rim == null) rim = new Vec3[RING_PANELS];
        for (int i = 0; i < RING_PANELS; i++) {
            double a = Math.PI * 2 * i / RING_PANELS;
            // Each rim point sits on the ground beneath it.
            rim[i] = groundAt(hub.x + Math.cos(a) * r, hub.z + Math.sin(a) * r);
        }
        // The wall rises from 55% to 100% of RING_HEIGHT * reach as the ring opens.
        rimHigh = userReach() * RING_HEIGHT * (0.55 + 0.45 * open);
    }

    /** ACT III — THE HIT. */
    private void connect() {
        struck = true;
        impact = 1f;
        open = 1f;
        ring = 1f;
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.68f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.85f, 0.60f);
        sound(impactPoint, SoundEvents.SOUL_ESCAPE.value(), 0.80f, 0.50f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.60f, 0.64f);
        // Trauma range is 30 blocks.
        traumaNear(0.62f, 3.0 * 10);
        strikeTarget(1.25f, React.SPIN);
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.50)).normalize();
            mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.30).add(0, 0.12, 0),
                16 + rnd.nextInt(12), 0.065f * scale,
                rnd.nextBoolean() ? VIOLET_LIT : VIOLET, MURK, 0.026f, 0.944f);
        }
        // The groove the swing tore into the ground, just inside the rim.
        Vec3 hub = waist();
        double r = ringRadius();
        groove = new Vec3[RING_PANELS];
        for (int i = 0; i < RING_PANELS; i++) {
            double a = Math.PI * 2 * i / RING_PANELS;
            groove[i] = groundAt(hub.x + Math.cos(a) * r * 0.92, hub.z + Math.sin(a) * r * 0.92);
        }
        sound(groove[0], SoundEvents.ROOTED_DIRT_BREAK, 0.6f, 0.55f);
        sound(groove[RING_PANELS / 2], SoundEvents.STONE_BREAK, 0.5f, 0.58f);

        // Debris: clods thrown up and outward from along the groove.
        for (int i = 0; i < GRIT_PIECES; i++) {
            // Up to half a radian of random offset keeps the ten clods from lining up on exact
            // 36-degree spokes.
            double a = Math.PI * 2 * i / GRIT_PIECES + rnd.nextDouble() * 0.5;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 from = groundAt(hub.x + Math.cos(a) * r * 0.9, hub.z + Math.sin(a) * r * 0.9);
            Clod c = new Clod();
            c.pos = from.add(0, 0.10, 0);
            c.prev = c.pos;
            c.vel = out.scale(0.06 + rnd.nextDouble() * 0.08)
                .add(0, 0.14 + rnd.nextDouble() * 0.10, 0);
            // The clod half-size is 4.5 to 9% of reach, with the y and z sides scaled from it so
            // clods come out flattened and uneven.
            float k = (float) (userReach() * (0.045 + rnd.nextDouble() * 0.045));
            c.hx = k;
            c.hy = k * (0.5f + rnd.nextFloat() * 0.4f);
            c.hz = k * (0.7f + rnd.nextFloat() * 0.5f);
            c.yaw = rnd.nextDouble() * Math.PI;
            c.spin = (rnd.nextDouble() - 0.5) * 0.26;
            c.seed = rnd.nextLong();
            clods.add(c);
        }
    }

    private void scour() {
        if (age % 2 == 0) {
            mote(onTargetBody(), jitter(0.016).add(0, -0.014, 0), 16,
                0.042f * scale, VIOLET, MURK, 0.0035f, 0.958f);
        }
        // Dust kicks up along the groove.
        if (age % 3 == 0 && groove != null) {
            Vec3 at = groove[rnd.nextInt(groove.length)];
            puff(at.add(jitter(userReach() * 0.10)).add(0, 0.05, 0),
                jitter(0.02).add(0, 0.02, 0),
                24 + rnd.nextInt(10), 0.22f, 0.030f, GRIT, 0.28f, 0.0018f, 0.944f);
        }
        // The gravel hit sounds a fixed beat after the bite, at least two ticks later; it falls
        // back to the ground point when no groove exists.
        if (age == land + Math.max(2, beat(6))) {
            sound(groove != null ? groove[0] : ground(), SoundEvents.GRAVEL_HIT, 0.45f, 0.70f);
        }
        if (age == scourEnd) {
            sound(body().getCenter(), SoundEvents.CANDLE_EXTINGUISH, 0.45f, 0.55f);
        }
    }

    /** Clods fall under gravity and settle on the sampled floor. */
    private void advanceClods() {
        for (Clod c : clods) {
            // prev is updated even for resting clods, so render interpolation between prev and pos
            // holds them still.
            c.prev = c.pos;
            if (c.resting) continue;
            c.vel = c.vel.add(0, -0.046, 0).scale(0.982);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            // Only falling clods check the floor, so a clod still rising cannot be snapped down on
            // its way up.
            if (c.vel.y >= 0) continue;
            // The floor is looked up once per fall and cached; NaN marks it as unknown.
            if (Double.isNaN(c.floor)) {
                c.floor = surfaceUnder(c.pos.x, c.pos.z, targetBox.minY);
            }
            // The clod rests with its half-height above the floor plus a small lift.
            double rest = c.floor + c.hy + GRIT_LIFT;
            if (c.pos.y > rest) continue;
            c.pos = new Vec3(c.pos.x, rest, c.pos.z);
            // A landing faster than 0.12 per tick bounces at 28% of its downward speed and 38% of
            // its horizontal speed; slower landings come to rest for good.
            if (c.vel.y < -0.12) {
                // Hard landings bounce, damped, and re-sample the floor.
                c.vel = new Vec3(c.vel.x * GRIT_SKID, -c.vel.y * 0.28, c.vel.z * GRIT_SKID);
                c.spin *= 0.4;
                // Clearing the floor forces a fresh lookup, since the bounce may carry the clod
                // over different ground.
                c.floor = Double.NaN;
            } else {
                c.resting = true;
                c.vel = Vec3.ZERO;
                c.spin = 0;
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        renderLoad(buffer, cam, t);
        renderRing(buffer, cam, camLeft, camUp, t);
        renderImpact(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The gathered load: three horizontal rings around the caster's hub while the
     * wind-up stands, fading out as the ring opens.
     */
    private void renderLoad(VertexConsumer buffer, Vec3 cam, float t) {
        // The load display fades out as the ring opens, even though load itself stays at 1 after
        // the throw.
        float lit = load * (1f - open);
        if (lit <= 0.03f || dying) return;
        Vec3 hub = waist();
        float r = (float) loadRadius();
        FxGeometry.ringDir(buffer, cam, hub.x, hub.y, hub.z, new Vec3(0, 1, 0),
            r, 0.13f * scale, VIOLET, 0.48f * lit * fade, 22);
        FxGeometry.ringDir(buffer, cam, hub.x, hub.y - userReach() * 0.14, hub.z,
            new Vec3(0, 1, 0), r * 1.1f, 0.08f * scale, MURK, 0.34f * lit * fade, 22);
        // A third ring bobs slowly up and down between the others.
        FxGeometry.ringDir(buffer, cam, hub.x, hub.y + userReach() * 0.10 * (float) Math.sin(t * 0.16), hub.z,
            new Vec3(0, 1, 0), r * 0.92f, 0.06f * scale, VIOLET_LIT, 0.26f * lit * fade, 20);
    }

    /**
     * The ring: a wall standing on the floor-following rim with a lit crest,
     * tendrils rising from evenly spaced rim points, and hand lanes when the rig has hands.
     */
    private void renderRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t) {
        if (ring <= 0.03f || dying || rim == null) return;
        double reach = userReach();
        float lit = ring * fade;
        for (int i = 0; i < RING_PANELS; i++) {
            Vec3 a = rim[i];
            // The modulo closes the loop, joining the last panel back to the first.
            Vec3 b = rim[(i + 1) % RING_PANELS];
            float h = (float) rimHigh;
            FxGeometry.wall(buffer, cam, a, b, h,
                VOID_BLACK, VIOLET, 0.52f * lit, 0.20f * lit);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                a.add(0, h, 0), b.add(0, h, 0),
                (float) (reach * 0.042), VIOLET_LIT, 0.72f * lit);
        }
        for (int i = 0; i < RING_STRANDS; i++) { // tendrils rising from the rim's crest
            // With 16 panels and 8 strands, every second rim point gets a tendril.
            Vec3 at = rim[(i * RING_PANELS / RING_STRANDS) % RING_PANELS].add(0, rimHigh, 0);
            FxGeometry.tendrilDir(buffer, cam, camLeft, camUp,
                at.x, at.y, at.z, new Vec3(0, 1, 0),
                (float) (reach * 0.30 * ring), (float) (reach * 0.08),
                t * 0.3f + i * 1.7f, (float) (reach * 0.05),
                VIOLET, VIOLET_LIT, 0.45f * lit, 5);
        }
        // Lead-hand lanes, falling back to the other hand.
        if (hasHands()) {
            float wide = (float) (reach * 0.055);
            // edgeFlow returns false when it draws nothing, and only then is the other hand tried.
            if (!edgeFlow(buffer, cam, camLeft, camUp, LEAD_SIDE, 260,
                    wide, VIOLET, VIOLET_LIT, 0.90f * lit)) {
                edgeFlow(buffer, cam, camLeft, camUp, -LEAD_SIDE, 260,
                    wide, VIOLET, VIOLET_LIT, 0.90f * lit);
            }
        }
    }

    // ---- impact ---------------------------------------------------------------

    private void renderImpact(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (impact > 0.03f) {
            // Expanding shell, trailing cylinder and ring along the strike direction.
            float span = (float) victimSpan();
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir,
                span * (0.5f + (1f - impact) * 1.15f), -1.5708f, 1.5708f, 3, 10,
                VIOLET, VIOLET_LIT, 0.26f * impact * fade, 0.66f * impact * fade);
            FxGeometry.cylinder(buffer, cam, impactPoint, impactPoint.subtract(dir.scale(span * 1.1)),
                0.04f * scale, span * (0.4f + (1f - impact) * 1.30f), 14,
                VIOLET_LIT, VIOLET, 0.52f * impact * fade, 0f);
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                span * (0.5f + (1f - impact) * 1.80f), 0.13f * scale, VIOLET_LIT,
                0.42f * impact * fade, 24);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                impactPoint.x, impactPoint.y, impactPoint.z,
                0.30f * scale * impact, 0.06f * scale, 4, VIOLET_LIT, VIOLET,
                0.28f * impact * fade, t * 0.2f);
        }
        if (!clods.isEmpty() && fade > 0.04f) {
            // Clamping the render-time fraction to [0, 1] keeps interpolation between the last two
            // positions and never extrapolates.
            double partial = Mth.clamp(t - age, 0.0, 1.0);
            for (Clod c : clods) {
                Vec3 at = c.resting ? c.pos : c.prev.lerp(c.pos, partial);
                FxGeometry.boulder(buffer, cam, at, c.hx, c.hy, c.hz, 0.36f, c.seed, c.yaw,
                    GRIT, GRIT_DARK, 0.78f * fade);
            }
        }
    }

    /**
     * The dark pass: a shadow disc under the caster during the wind-up, and dark
     * ridges along the groove after the hit.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.04f) return;
        float lit = load * (1f - open);
        if (lit > 0.03f && floorAt != null) {
            FxGeometry.disc(fog, cam, floorAt.add(0, 0.015, 0), new Vec3(0, 1, 0),
                (float) (loadRadius() * 1.20), 18, VOID_BLACK, MURK, 0.42f * lit * fade, 0.05f * fade);
        }
        if (groove == null) return;
        double width = Math.max(0.06, userReach() * 0.09);
        for (int i = 0; i < RING_PANELS; i++) {
            Vec3 a = groove[i];
            Vec3 b = groove[(i + 1) % RING_PANELS];
            Vec3 run = b.subtract(a);
            Vec3 lateral = new Vec3(-run.z, 0, run.x);
            // Skips a groove segment whose ends coincide horizontally, since its lateral vector
            // cannot be normalized.
            if (lateral.lengthSqr() < 1.0e-6) continue;
            lateral = lateral.normalize().scale(width);
            FxGeometry.ridgeSpan(fog, cam,
                a.add(0, 0.02, 0), b.add(0, 0.02, 0),
                lateral, lateral, new Vec3(0, 0.03, 0), new Vec3(0, 0.03, 0),
                VOID_BLACK, GRIT_DARK, 0.5f * fade, 0.5f * fade);
        }
    }
}
