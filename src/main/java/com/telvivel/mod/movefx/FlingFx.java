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
 * FLING.
 *
 * <p>
 * A chained iron mass gathers at the caster's hand, is hurled along a parabolic
 * arc onto the impact point, and breaks there: sparks, dust, iron chips that
 * fall and settle on the floor, and a stain under the break.
 *
 * <h3>Lifecycle</h3> (nominal beats, scaled to the cast's length)
 *
 * <pre>
 * HAUL      1..15    the mass swells at the grip, motes stream to the hand
 * THROW     18       released toward the impact point
 * FLIGHT    18..27   the mass flies its arc with a ribbon tail
 * BREAK     27       shatters on the landing beat or on reaching the mark
 * SETTLE    27..end  chips settle, rings and stain fade
 * </pre>
 */
final class FlingFx extends AbstractMoveFx {

    // ── palette ───────────────────────────────────────────────────────────
    private static final int VOID = 0xFF07050C, MURK = 0xFF191026; // deep iron shadow
    private static final int VIOLET = 0xFF7A2FD2, VIOLET_LIT = 0xFFBE86FF; // violet glow
    private static final int DULL_GOLD = 0xFFB99042, GOLD_LIT = 0xFFF0D188; // impact gold
    private static final int GRIT = 0xFF3A342C; // ore dust

    // ── beat budget (nominal 46 → scaled in beat()) ───────────────────────
    private static final int NOMINAL = 46;
    private static final int HAUL_END = 15; // windup ends / grip closes
    private static final int THROW_AT = 18; // released
    private static final int LAND_AT = 27; // impact lands
    /** Ticks before the throw at which the caster's thrust is aimed. */
    private static final int THRUST_LAG = 4;

    // ── mass geometry (all relative to the caster's own frame) ────────────
    /** The mass's radius, as a fraction of the caster's body span. */
    private static final double MASS_OF_BODY = 0.17;

    /**
     * The mass starts at this fraction of its size and swells to full over the
     * haul.
     */
    private static final float PACK_FROM = 0.25f;
    /** Band count and side count of the mass's sphere. */
    private static final int MASS_RINGS = 3, MASS_SIDES = 12;
    /** Side count of each chain ring. */
    private static final int CORD_SIDES = 16;
    /** Chain rings hug the mass at this multiple of its radius. */
    private static final float CORD_STAND = 1.06f;

    /** Gravity on the thrown mass, per tick. */
    private static final double FLIGHT_FALL = 0.012;

    /** Per-tick fall and drag of the sparks thrown off the break. */
    private static final float GRIT_FALL = 0.0028f, GRIT_DRAG = 0.93f;

    /** Points kept in the flight ribbon tail. */
    private static final int TRAIL_POINTS = 14;
    /** The chain rattles every this many haul ticks. */
    private static final int CINCH_EVERY = 4;
    /** Iron chips thrown off the break. */
    private static final int CHIPS = 8;

    // ── state ─────────────────────────────────────────────────────────────
    private final List<Shard> shards = new ArrayList<>();
    private final List<Vec3> trail = new ArrayList<>(); // live tail points (flight only)
    /** The mass's orthonormal frame, rolled a little every tick. */
    private Vec3 ax = new Vec3(1, 0, 0);
    private Vec3 ay = new Vec3(0, 1, 0);
    private Vec3 az = new Vec3(0, 0, 1);
    // ── derived beats ───────────────────────────────────────────────────────
    private final int haulEnd, throwAt, landAt;
    private Vec3 massPos, massPrev, massVel = Vec3.ZERO;
    private boolean thrown, broken;
    private int brokeAt = -100;
    /** The landing point the mass is thrown at. */
    private Vec3 mark;
    private Vec3 breakAt, stainAt;

    // ── impact timing ─────────────────────────────────────────────────────
    private static final float BREAK_TICKS = 9f;   // shockwave reach time
    private static final float STAIN_SPAN = 1.5f;  // stain extent (x victim's span)
    private static final float STAIN_FADE = 22f;  // stain fade, ticks

    // ── tumble ──────────────────────────────────────────────────────────────
    /** Per-tick roll angles of the mass's frame. */
    private static final double SPIN_A = 0.21, SPIN_B = 0.13;
    /** The floor stain sits this far clear of the ground. */
    private static final double FLOOR_LIFT = 0.05;

    private static final class Shard {
        Vec3 pos, prev, vel;
        Vec3 along; // the chip's long axis
        double spin; // per-tick turn of `along` about world-Y
        float size;
        double rest = Double.NaN; // ground top a chip lands ON, resolved once under foot
        boolean down; // has landed: frozen and laid flat
        int age, life;
    }

    FlingFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // one beat map, nominal 46 → this cast's length.
        this.haulEnd = Math.max(2, beat(HAUL_END));
        // The beats stay in order whatever the cast length: throw is at least one tick after the
        // haul ends, and landing is at least four ticks after the throw.
        this.throwAt = Math.max(haulEnd + 1, beat(THROW_AT));
        this.landAt = Math.max(throwAt + 4, beat(LAND_AT));
    }

    private int beat(int nominal) {
        // Maps a nominal beat onto this cast's length, never below 1. For example, with duration
        // 23, LAND_AT 27 becomes round(27*23/46) = round(13.5) = 14.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ────────────────────────────────────────────────────────────────────────
    // math
    // ────────────────────────────────────────────────────────────────────────

    private static float clamp01(float k) {
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    private static float ease(float k) {
        return k * k * (3 - 2 * k);
    }

    private final Entity user;

    /** THE AVATAR: the real caster when still in the world, else the cast point. */
    private AABB casterBox() {
        // the caster's posed box, when one is available.
        AABB posed = posedUserBox();
        if (posed != null)
            return posed;
        if (user == null || user.isRemoved())
            return new AABB(source.subtract(0.6, 1.2, 0.6),
                    source.add(0.6, 0.4, 0.6));
        return drawnBox(user);
    }

    /** The caster's body span — the whole thing is scaled to it. */
    private double reach() {
        AABB box = casterBox();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A flat or empty box would give zero span and shrink the whole effect away, so spans
        // under 1e-3 fall back to 1.
        return longest > 1e-3 ? longest : 1.0;
    }

    private float massRadius() {
        return (float) (reach() * MASS_OF_BODY);
    }

    /**
     * Where the grip sits: the caster's main hand, or else a point out ahead of
     * the body at hand height.
     */
    private Vec3 grip() {
        AABB box = casterBox();
        Vec3 fallback = box.getCenter()
                .add(dir.scale(box.getXsize() * 0.55 + massRadius())) // out past the shoulder
                .add(0, box.getYsize() * 0.12, 0); // to the hand, not the floor
        return mainHand(fallback);
    }

    /**
     * THE TARGET: the victim's live box, so the stain can be sized to them.
     */
    private AABB victimBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /**
     * Where the mass is drawn this frame — smoothed so flight reads as continuous.
     */
    private Vec3 massAt(float t) {
        if (massPos == null)
            return grip();
        // Only a flying mass blends between ticks; t - age is clamped to 0..1, giving the fraction
        // into the current tick.
        if (thrown && massPrev != null)
            return massPrev.lerp(massPos, clamp01(t - age));
        return massPos;
    }

    /**
     * How PACKED the mass is — it swells to full size over the haul.
     */
    private float packed(float t) {
        // Swells from PACK_FROM to full size with a smoothstep over the haul; haulEnd is at least
        // 2, so the division is safe.
        return PACK_FROM + (1f - PACK_FROM) * ease(clamp01(t / haulEnd));
    }

    /** Post-shatter the mass fades out as one body; only the chips remain. */
    private float whole(float t) {
        if (!broken)
            return 1f;
        // One body fades out over 9 ticks after the break, matching BREAK_TICKS.
        return 1f - clamp01((t - brokeAt) / 9f);
    }

    // ────────────────────────────────────────────────────────────────────────
    // orientation
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Roll the mass's own axes a little each tick, so it tumbles slowly.
     */
    private void tumble() {
        double spinA = SPIN_A, spinB = SPIN_B;
        // rotate ax,ay about az, then az about the new ay
        double c = Math.cos(spinA), si = Math.sin(spinA);
        Vec3 nx = ax.scale(c).add(ay.scale(si));
        Vec3 ny = ay.scale(c).subtract(ax.scale(si));
        double cb = Math.cos(spinB), sb = Math.sin(spinB);
        // The second roll uses the already rotated ny, so both rolls apply in order within one
        // tick.
        Vec3 nz = az.scale(cb).add(ny.scale(sb));
        Vec3 ny2 = ny.scale(cb).subtract(az.scale(sb));
        // Each step is renormalised so rounding error cannot shrink or stretch the axes over many
        // ticks.
        ax = nx.normalize();
        ay = ny2.normalize();
        az = nz.normalize();
    }

    // ────────────────────────────────────────────────────────────────────────
    // cadence
    // ────────────────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // the weight's spin advances in EVERY phase.
        tumble();

        // Haul set-up runs only on the first tick; this assumes onTick starts with age at 1.
        if (age == 1)
            haulStart();

        if (!thrown) {
            // HAUL / THROW — the mass rides the grip until released.
            massPos = grip();
            massPrev = massPos;
            if (age <= haulEnd)
                haulAct();
            // The throw fires on the first tick at or past throwAt; thrown turns true at once, so
            // it fires only once.
            if (age >= throwAt)
                hurlAct();
        } else if (!broken) {
            flyAct();
        }
        advanceShards();
    }

    // ── HAUL ────────────────────────────────────────────────────────────────
    private void haulStart() {
        Vec3 at = casterBox().getCenter();
        sound(at, SoundEvents.AMETHYST_BLOCK_STEP, 0.7f, 0.5f);
        sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.55f);

        // thrust self BEFORE the hurl so the mass leaves the hand as the user
        // drives forward, not from a stationary caster.
        thrustSelf(Math.max(0f, throwAt - 1 - THRUST_LAG));
    }

    private void haulAct() {
        Vec3 hand = grip();
        // motes FLOW from the caster's body TO the hand
        for (int i = 0; i < 2; i++) {
            Vec3 src = onCasterBody();
            Vec3 toHand = hand.subtract(src);
            // A mote that starts on the hand has no direction to flow, so it is skipped rather
            // than normalising a zero vector.
            if (toHand.lengthSqr() < 1e-6)
                continue;
            Vec3 dr = toHand.normalize().scale(0.055 + rnd.nextDouble() * 0.045);
            mote(src, dr, 10 + rnd.nextInt(5), (float) (massRadius() * 0.3),
                    VIOLET, MURK, 0f, 0.95f);
        }
        // murk gathers around the grip
        if (age % 2 == 0) {
            puff(hand.add(jitter(massRadius() * 0.9)),
                    jitter(0.012).subtract(0, 0.010, 0), 16 + rnd.nextInt(8),
                    (float) (massRadius() * 1.1), 0.020f, MURK, 0.28f);
        }
        // the haul builds: the chain RATTLES as it tightens (a rising ratchet)
        if (age % CINCH_EVERY == 0)
            sound(hand, SoundEvents.CHAIN_PLACE, 0.4f, 0.6f + age * 0.02f);
    }

    // ── THROW ───────────────────────────────────────────────────────────────
    private void hurlAct() {
        thrown = true;
        // the mass detaches from the hand at the grip point.
        massPos = grip();
        massPrev = massPos;
        mark = impactPoint;
        trail.add(massPos);

        launch();

        // THROW sound cues at the mass position.
        Vec3 at = massPos;
        sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.55f); // the heave
        sound(at, SoundEvents.WIND_CHARGE_THROW, 0.70f, 0.70f); // it cuts the air
        sound(at, SoundEvents.CHAIN_BREAK, 0.45f, 0.90f); // lines pay out AND snap

        // THROW discharge: a ring of motes bursting off the mass.
        for (int i = 0; i < 10; i++) {
            Vec3 dr = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.4)).normalize();
            mote(at.add(jitter(massRadius() * 0.7)), dr.scale(0.05 + rnd.nextDouble() * 0.06)
                    .subtract(dir.scale(0.04)), 10 + rnd.nextInt(6),
                    (float) (massRadius() * 0.28), VIOLET_LIT, VIOLET, 0.002f, 0.94f);
        }
        // grit kicked up around the caster's feet
        Vec3 feet = casterGround();
        for (int i = 0; i < 6; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(feet.add(flat.scale(reach() * 0.30)).add(0, 0.05, 0),
                    flat.scale(0.03 + rnd.nextDouble() * 0.025).add(0, 0.022, 0), 16 + rnd.nextInt(8),
                    0.18f, 0.026f, GRIT, 0.24f, 0.0018f, 0.93f);
        }
    }

    /**
     * Pick the flight arc: cover the distance to the mark by the landing beat,
     * with enough upward speed to offset the fall along the way.
     */
    private void launch() {
        // Flight is never shorter than 3 ticks, even when a late throw or a re-aim comes at or
        // past landAt; without the floor the scale would divide by zero or go negative.
        int flight = Math.max(3, landAt - age);
        Vec3 delta = mark.subtract(massPos);

        // Launch speed is the straight-line step delta/flight plus an upward part that cancels the
        // fall. Falling FLIGHT_FALL per tick over n ticks drops 0.012*n*(n+1)/2, so the lift of
        // 0.012*n/2 lands the mass about 0.006*n below the mark at age+n; e.g. with n = 9 it
        // starts up at 0.054 per tick and ends about 0.054 low.
        massVel = delta.scale(1.0 / flight).add(0, FLIGHT_FALL * flight * 0.5, 0);
    }

    // ── FLIGHT ──────────────────────────────────────────────────────────────
    private void flyAct() {
        massPrev = massPos;
        massVel = massVel.subtract(0, FLIGHT_FALL, 0);
        massPos = massPos.add(massVel);
        trail.add(massPos);
        // The tail keeps only the newest TRAIL_POINTS points; the oldest sit at the front.
        while (trail.size() > TRAIL_POINTS)
            trail.remove(0);

        // the comet: a mote corona + a thick dark smoke tail streaming back
        for (int i = 0; i < 2; i++) {
            mote(massPos.add(jitter(massRadius() * 0.8)),
                    massVel.scale(-0.12).add(jitter(0.020)), 8 + rnd.nextInt(5),
                    (float) (massRadius() * 0.26), VIOLET, MURK, 0.003f, 0.94f);
        }
        if (age % 2 == 0) {
            puff(massPos.add(jitter(massRadius() * 0.6)), massVel.scale(-0.10),
                    14 + rnd.nextInt(6), (float) (massRadius() * 0.9), 0.024f, MURK, 0.26f);
        }

        // It breaks on the landing beat, or early once within one mass radius of the mark. The
        // check compares squared distances, so no square root is taken.
        if (age >= landAt || massPos.distanceToSqr(mark) < massRadius() * massRadius()) {
            breakAct();
        }
    }

    // ── STRIKE ──────────────────────────────────────────────────────────────
    private void breakAct() {
        broken = true;
        brokeAt = age;
        breakAt = massPos;
        // The stain is placed on the ground below the break, lifted FLOOR_LIFT so it does not sit
        // on the floor surface.
        stainAt = groundAt(breakAt.x, breakAt.z).add(0, FLOOR_LIFT, 0);

        strikeTarget(1.1f, React.RATTLE);
        traumaNear(0.45f, 26.0);

        sound(breakAt, SoundEvents.ANVIL_LAND, 0.95f, 0.85f); // iron on stone
        sound(breakAt, SoundEvents.STONE_BREAK, 0.85f, 0.65f); // the ground opens
        sound(breakAt, SoundEvents.GENERIC_EXPLODE.value(), 0.50f, 1.40f); // distant thud
        sound(breakAt, SoundEvents.CHAIN_BREAK, 0.55f, 1.30f); // the binding splits

        float r = massRadius();

        // sparks burst out of the break point, raked back from the aim:
        for (int i = 0; i < 26; i++) {
            Vec3 dr = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.6)).subtract(dir.scale(0.25)).normalize();
            mote(breakAt.add(jitter(r * 0.6)), dr.scale(0.14 + rnd.nextDouble() * 0.26)
                    .add(0, 0.10, 0), 14 + rnd.nextInt(10), r * 0.30f,
                    rnd.nextInt(3) == 0 ? GOLD_LIT : VIOLET_LIT, DULL_GOLD,
                    0.0028f, 0.93f);
        }
        // the dust column billowing up
        for (int i = 0; i < 10; i++) {
            puff(breakAt.add(jitter(r * 1.1)), jitter(0.035).add(0, 0.030, 0),
                    20 + rnd.nextInt(10), r * 1.5f, 0.035f, MURK, 0.34f, 0.0016f, 0.94f);
        }
        // IRON SHARDS are the debris — the mass splits into chips that
        // arc out and land on the floor.
        for (int i = 0; i < CHIPS; i++) {
            Shard s = new Shard();
            Vec3 dr = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.50))
                    .subtract(dir.scale(0.35)).normalize();
            s.pos = breakAt.add(dr.scale(r * 0.5));
            s.prev = s.pos;
            s.vel = dr.scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.08 + rnd.nextDouble() * 0.07, 0);
            // Chip axes are spread by fixed 0.9 rad steps in the mass's ax–az plane, so they
            // differ even with the same random draws.
            s.along = ax.scale(Math.cos(i * 0.9)).add(az.scale(Math.sin(i * 0.9))).normalize();
            s.spin = (rnd.nextDouble() - 0.5) * 0.22;
            s.size = r * (0.26f + rnd.nextFloat() * 0.22f);
            // Chips outlive the cast by 10 ticks, and always get at least 24 ticks.
            s.life = Math.max(24, duration - age + 10);
            shards.add(s);
        }
    }

    /**
     * A miss while the mass is in flight re-aims it at the updated impact point.
     */
    @Override
    protected void onMissed() {
        // Re-aiming only happens between throw and break; before the throw the mark is read fresh
        // in hurlAct, and after the break nothing flies.
        if (!thrown || broken)
            return;
        mark = impactPoint;
        // launch() uses the current age, so a re-aim only has the ticks left to landAt, or 3 at
        // least, and the mass takes a steeper path.
        launch();
    }

    private void advanceShards() {
        Iterator<Shard> it = shards.iterator();
        while (it.hasNext()) {
            Shard s = it.next();
            s.prev = s.pos;
            if (!s.down) { // a chip in the AIR — flies and tumbles
                // Gravity is applied before drag, so the top speed settles near 0.026*0.965/0.035,
                // about 0.72 per tick downward.
                s.vel = s.vel.subtract(0, 0.026, 0).scale(0.965);
                s.pos = s.pos.add(s.vel);
                // tumble: rotate `along` about world-Y by the chip's spin
                double c = Math.cos(s.spin), si = Math.sin(s.spin);
                s.along = new Vec3(s.along.x * c - s.along.z * si, s.along.y,
                        s.along.x * si + s.along.z * c).normalize();
                if (s.vel.y < 0) { // falling — look for the floor
                    // The floor under a chip is found once, on its first falling tick, and kept;
                    // later sideways drift does not look it up again.
                    if (Double.isNaN(s.rest))
                        s.rest = surfaceUnder(s.pos.x, s.pos.z, s.pos.y);
                    // The chip rests with its centre 0.45 of its size above the floor, so the
                    // shard lies on the ground instead of sinking into it.
                    double sit = s.rest + s.size * 0.45;
                    if (s.pos.y <= sit) {
                        s.pos = new Vec3(s.pos.x, sit, s.pos.z);
                        s.down = true;
                        // LAID FLAT: its long axis the way it was travelling
                        Vec3 flat = new Vec3(s.vel.x, 0, s.vel.z);
                        // A chip with no sideways motion would give a zero axis, so it lies along
                        // world X with a small tilt instead.
                        s.along = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0.1, 0).normalize()
                                : flat.normalize().add(0, 0.1, 0).normalize();
                        s.vel = Vec3.ZERO;
                        sound(s.pos, SoundEvents.GRAVEL_HIT, 0.30f, 0.70f + rnd.nextFloat() * 0.30f);
                        puff(s.pos.add(0, 0.04, 0), jitter(0.02).add(0, 0.016, 0),
                                14 + rnd.nextInt(6), s.size * 1.2f, 0.018f, GRIT, 0.22f, 0.0018f, 0.92f);
                    }
                }
            }
            // age still counts up after a chip has landed, so landed chips are also removed at the
            // end of their life.
            if (++s.age >= s.life)
                it.remove();
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // rendering
    // ────────────────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Below this fade nothing is drawn at all.
        if (fade <= 0.03f)
            return;

        drawCords(buffer, cam, t);
        drawStreamer(buffer, cam, camLeft, camUp);
        drawBreak(buffer, cam, camLeft, camUp, t);
        drawStain(buffer, cam, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f)
            return;
        drawMass(fog, cam, t);
        drawChips(fog, cam, t);
    }

    /**
     * The solid iron core: a faceted sphere plus three shards pushed out along
     * the mass's axes, so it reads as a lumpy mass rather than a ball.
     */
    private void drawMass(VertexConsumer fog, Vec3 cam, float t) {
        float whole = whole(t);
        if (whole <= 0.02f)
            return;
        float pack = packed(t);
        float scale = massRadius() * pack * (0.60f + 0.40f * whole);
        Vec3 at = massAt(t);
        float a = 0.92f * whole * fade;

        // the faceted sphere, pole to pole around the frame's Y axis
        FxGeometry.sphereBand(fog, cam, at, ay, scale, -1.5708f, 1.5708f,
                MASS_RINGS, MASS_SIDES, VOID, MURK, a, a * 0.85f);

        // deep shards along three of the frame's axes, their long axes pushed
        // PAST the sphere so the core bulges in angular bosses.
        Vec3[] axes = { ax, az, ay.scale(-1) };
        for (int i = 0; i < axes.length; i++) {
            Vec3 d = axes[i];
            FxGeometry.shard(fog, cam, at.subtract(d.scale(scale * 0.25)),
                    at.add(d.scale(scale * (1.05 + i * 0.08))), scale * 0.62f,
                    VOID, MURK, a);
        }
    }

    /**
     * The chains: around each of the mass's three axes, a violet ring with a
     * thin bright core, held tight against the mass as it swells.
     */
    private void drawCords(VertexConsumer buffer, Vec3 cam, float t) {
        float whole = whole(t);
        if (whole <= 0.02f)
            return;
        float pack = packed(t);
        float base = massRadius() * pack * (0.60f + 0.40f * whole) * CORD_STAND;
        Vec3 at = massAt(t);
        float a = (0.55f + 0.30f * pack) * whole * fade;
        Vec3[] axes = { ax, ay, az };

        for (int i = 0; i < axes.length; i++) {
            Vec3 d = axes[i];
            // the link: a violet stroke hugging the mass
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, d, base,
                    base * 0.13f, VIOLET, a, CORD_SIDES);
            // the link core: a thin bright stroke
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, d, base,
                    base * 0.05f, VIOLET_LIT, a * 1.15f, CORD_SIDES);
        }
    }

    /**
     * The flight tail — a ribbon streaming back from the flying mass.
     */
    private void drawStreamer(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // A ribbon needs at least two points, and it is shown only in flight.
        if (!thrown || broken || trail.size() < 2)
            return;
        // newest at the body, the tail streams back behind in space
        Vec3[] pts = new Vec3[trail.size()];
        // The trail is reversed so the first ribbon point is the newest and the ribbon starts at
        // the mass.
        for (int i = 0; i < pts.length; i++)
            pts[i] = trail.get(pts.length - 1 - i);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, massRadius() * 0.95f,
                massRadius() * 0.10f, VIOLET, VIOLET_LIT, 0.45f * fade, 0f);
    }

    /** Impact — shockwave rings, a gold plate and the star-burst. */
    private void drawBreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!broken || breakAt == null)
            return;
        float k = clamp01((t - brokeAt) / BREAK_TICKS);
        // This local fade is the break's own fall-off; the cast-wide fade is used as this.fade.
        float fade = 1f - k;
        if (fade <= 0.02f)
            return;
        float r = massRadius();

        // shockwave rings opening out around the mass's three axes
        float basin = r * (1.0f + k * 5.0f);
        Vec3 n = dir;
        Vec3[] planes = { ax, ay, az };
        for (Vec3 p : planes) {
            FxGeometry.ringDir(buffer, cam, breakAt.x, breakAt.y, breakAt.z, p,
                    basin, r * 0.16f * fade, VIOLET, 0.50f * fade * this.fade, 16);
        }

        // a flared gold plate along the aim, capped with a disc
        float plate = r * (1.2f + k * 3.4f);
        FxGeometry.cylinder(buffer, cam, breakAt.subtract(n.scale(r * 0.35)),
                breakAt.add(n.scale(r * 0.55)), plate * 0.5f, plate, 12,
                GOLD_LIT, DULL_GOLD, 0.55f * fade * this.fade, 0f);
        FxGeometry.disc(buffer, cam, breakAt, n, plate, 12,
                GOLD_LIT, DULL_GOLD, 0.50f * fade * this.fade, 0f);

        // the STAR-BURST flash at the break point.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, breakAt.x, breakAt.y, breakAt.z,
                r * 2.2f * fade, r * 0.45f, 4, GOLD_LIT, VIOLET_LIT,
                0.35f * fade * this.fade, t * 0.2f);
    }

    /**
     * THE GROUND STAIN — rings pressed onto the floor under the break, their
     * diameter tracking the victim's hitbox.
     */
    private void drawStain(VertexConsumer buffer, Vec3 cam, float t) {
        if (!broken || stainAt == null)
            return;
        float k = clamp01((t - brokeAt) / STAIN_FADE);
        float a = (1f - k) * fade;
        if (a <= 0.02f)
            return;
        // the victim's horizontal span sets the stain diameter
        AABB v = victimBox();
        // The stain follows the victim's wider horizontal side, at 1.5 times that width.
        float span = (float) (Math.max(v.getXsize(), v.getZsize()) * STAIN_SPAN);
        // the outer violet stain
        FxGeometry.ring(buffer, cam, stainAt.x, stainAt.y, stainAt.z,
                span * (0.35f + 0.65f * ease(k)), span * 0.22f, VIOLET, 0.45f * a, 28);
        // a brighter inner ring
        FxGeometry.ring(buffer, cam, stainAt.x, stainAt.y, stainAt.z,
                span * (0.18f + 0.35f * ease(k)), span * 0.10f, VIOLET_LIT, 0.35f * a, 20);
    }

    /**
     * The iron chips, each drawn as a shard along its long axis and faded out
     * over the last part of its life.
     */
    private void drawChips(VertexConsumer fog, Vec3 cam, float t) {
        if (shards.isEmpty())
            return;
        // Every chip uses the same in-tick fraction, since all advance on the same tick.
        float partial = clamp01(t - age);
        for (Shard s : shards) {
            Vec3 pos = s.prev.lerp(s.pos, partial);
            float life = 1f - (float) s.age / s.life;
            // Chips keep full alpha until their last third of life, then fade out in a straight
            // line.
            float a = 0.90f * Math.min(1f, life * 3f) * fade;
            if (a <= 0.02f)
                continue;

            Vec3 fa = s.along.scale(s.size * 0.5);
            FxGeometry.shard(fog, cam, pos.subtract(fa), pos.add(fa), s.size * 0.40f, VOID, MURK, a);
        }
    }
}
