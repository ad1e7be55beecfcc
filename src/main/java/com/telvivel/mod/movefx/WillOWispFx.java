package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** {@code will_o_wisp}: four cold blue-white soul-flames. KINDLE around the user: the wisps light one after
 * another, then they DRIFT as one slow helix whose center steers from the user toward the target. SETTLE:
 * the wisps peel off one by one, each arcing to its own slot on a shell around the target's body and
 * flaring as it lands; the last landing scorches the target. BURN: the wisps keep burning on the shell,
 * embers and ground soul-flames rise, and a scorch ring spreads under the target until the move ends.
 */
final class WillOWispFx extends AbstractMoveFx {

    // Soul-flame palette.
    private static final int GHOST_BLUE = 0xFF3FA8FF;
    private static final int DEEP_BLUE = 0xFF0E2E7A;
    private static final int PALE_CORE = 0xFFE8FBFF;
    private static final int COLD_TRAIL = 0xFF7FD8FF;
    private static final int SCORCH_ORANGE = 0xFFFF8A2A; // scorch ring and its ground licks

    /** Upper bound of the kindle phase (ticks). */
    private static final int KINDLE_END = 14;
    /** Upper bound of the drift phase (ticks); the wisps start peeling off toward the target here. */
    private static final int DRIFT_END = 32;
    /** Ticks between successive wisps peeling off toward the target. */
    private static final int SETTLE_STAGGER = 2;
    /** A wisp's flight from the orbit to its shell slot (real ticks). */
    private static final int SETTLE_TICKS = 4;
    /** Upper bound of the burn start: the last wisp has landed (ticks). */
    private static final int BURN_TICK = 42;
    /** Upper bound of the move end: the burn effects stop here (ticks). */
    private static final int MOVE_END = 52;

    // Phase bounds as fractions of the duration, clamped so the phases always stay in order.
    private static final float KINDLE_FRACTION = 0.27f;
    private static final float DRIFT_FRACTION = 0.615f;
    private static final float BURN_FRACTION = 0.81f;
    private static final int WISPS = 4;
    /** The kindle rhythm in ticks: one wisp lights every 3 ticks. */
    private static final int KINDLE_STAGGER = 3;
    /** Ticks a wisp takes to glow to full. */
    private static final float KINDLE_FILL = SETTLE_STAGGER * 2f;
    private static final int TRAIL = 10;
    /** Ticks a landed wisp's flare takes to die down into the dimmer burn glow. */
    private static final float FLARE_TICKS = 6f;
    /** Flame height (blocks) per phase before scale. */
    private static final float KINDLE_HEIGHT = 0.42f;
    private static final float DRIFT_HEIGHT = 0.5f;
    private static final float FLARE_HEIGHT = 1.3f;
    private static final float BURN_HEIGHT = 0.36f;
    private static final float POLE = 1.5708f;

    /** One wisp: its own soul-flame, the fixed orbit slot it settles into, and its peel phase. */
    private static final class Wisp {
        double phase;           // orbit angle offset (drift swirl + kindle start ring)
        double bob;             // own flicker / bob phase
        int spin;
        double anchorYaw;       // SHELL SLOT while gripped: yaw/pitch of the target's body ellipsoid
        double anchorPitch;
        Vec3[] trail = new Vec3[TRAIL];
        int trailLen;
        Vec3 peelFrom;          // where the wisp left the helix toward its shell slot
        int alightAt = -1;      // core-age tick it landed (-1 = in flight)
    }

    private final Wisp[] wisps = new Wisp[WISPS];
    /** Duration-proportional phase bounds in real ticks (see the fractions above). */
    private final int kindleEnd;    // kindle-to-drift
    private final int driftEnd;     // drift end
    private final int settleStart;  // first wisp's peel tick
    private final int burnTick;     // after the last wisp has landed
    private final int moveEnd;      // a short dying-back past the burn start
    private Vec3 feetAnchor;  // where the user stood at the first tick (locked)
    private double userSpan;  // size of the kindle ring around the user
    private boolean scorched; // turns true at the last landing (drives the scorch marks)
    private float scorchGrow; // 0..1 ramp of the scorch marks under the target

    WillOWispFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Phase bounds scale with the duration but stay clamped. With 52 ticks: kindle
        // round(14.04)=14, drift round(31.98)=32, burn max(32+6+4, 42)=42 and move end 52. With 20
        // ticks: kindle 5, drift max(11, 12)=12, burn max(12+6+4, 16)=22 and move end max(26,
        // 20)=26, so the end can run past the duration.
        kindleEnd = Math.max(4, Math.min(KINDLE_END, Math.round(duration * KINDLE_FRACTION)));
        // The drift gets at least 6 ticks, so the divisor (driftEnd - kindleEnd) in swarmCenter
        // and helixRadius is never zero.
        driftEnd = Math.max(kindleEnd + 6, Math.min(DRIFT_END, Math.round(duration * DRIFT_FRACTION)));
        settleStart = driftEnd;
        // The last wisp peels (N-1)*STAGGER after the first and takes SETTLE_TICKS to land; burn after that.
        burnTick = Math.max(settleStart + SETTLE_STAGGER * (WISPS - 1) + SETTLE_TICKS,
                Math.min(BURN_TICK, Math.round(duration * BURN_FRACTION)));
        moveEnd = Math.max(burnTick + 4, Math.min(MOVE_END, duration));
        for (int i = 0; i < WISPS; i++) {
            Wisp w = new Wisp();
            // Wisps start a quarter turn apart, each with up to 0.4 rad of random offset so the
            // ring is not perfectly even.
            w.phase = i * (Math.PI / 2) + rnd.nextDouble() * 0.4;
            w.bob = rnd.nextDouble() * Math.PI * 2;
            // Even wisps orbit one way and odd ones the other.
            w.spin = i % 2 == 0 ? 1 : -1;
            // Spread around the body so the four wisps wrap it rather than cluster in front.
            w.anchorYaw = i * (Math.PI / 2) + 0.4;
            // Different pitches put the slots at different heights on the shell instead of on one
            // belt.
            w.anchorPitch = switch (i) {
                case 0 -> -0.15;
                case 1 -> 0.1;
                case 2 -> 0.75;
                default -> 0.45;
            };
            wisps[i] = w;
        }
    }

    // ---------- positions ----------

    /** The floor height the swarm keeps above, derived from the source height and the target's feet. */
    private double fieldY() {
        double floor = source.y - Math.max(1.0, targetBox.getSize() * 1.2);
        // The floor sits between a body-size drop below the source and the lower of the target's
        // feet and 0.4 below the source.
        return Math.max(floor, Math.min(targetBox.minY, source.y - 0.4));
    }

    private double userSpan() {
        // Before the first tick locks userSpan, this uses the same formula live.
        return userSpan > 0 ? userSpan : Math.max(1.0, (source.y - fieldY()) * 1.6);
    }

    private Vec3 userFeet() {
        return feetAnchor == null ? new Vec3(source.x, fieldY(), source.z)
                : new Vec3(feetAnchor.x, fieldY(), feetAnchor.z);
    }

    private double bodyRadius() {
        return Math.max(0.5, targetBox.getSize() * 0.5);
    }

    /** A shell-slot world position from yaw/pitch spherical coordinates, pushed out past the body edge. */
    private Vec3 shell(double yaw, double pitch) {
        // The half extents are at least 0.35 and pushed 10% out, so slots sit just outside even a
        // thin hitbox.
        double hx = Math.max(0.35, targetBox.getXsize() * 0.5) * 1.1;
        double hy = Math.max(0.35, targetBox.getYsize() * 0.5) * 1.1;
        double hz = Math.max(0.35, targetBox.getZsize() * 0.5) * 1.1;
        return targetCenter.add(Math.cos(pitch) * Math.cos(yaw) * hx, Math.sin(pitch) * hy,
                Math.cos(pitch) * Math.sin(yaw) * hz);
    }

    private int peelTick(int i) {
        return settleStart + i * SETTLE_STAGGER;
    }

    private int landTick(int i) {
        return peelTick(i) + SETTLE_TICKS;
    }

    /** The swarm's center at core-age {@code t}: above the user, easing toward the target over the drift,
     * with a sideways wander that weakens as it closes in. */
    private Vec3 swarmCenter(float t) {
        // k runs from 0 to 1 across the drift and is held at 0 before it and at 1 after it.
        float k = Math.max(0f, Math.min(1f, (t - kindleEnd) / (float) (driftEnd - kindleEnd)));
        // Smoothstep, so the center leaves and arrives with zero speed.
        float ease = k * k * (3f - 2f * k);
        // Lifted above the user, falling toward the target body as it homes.
        Vec3 from = userFeet().add(0, userSpan() * 0.65 + helixRadius(kindleEnd) * 0.45, 0);
        Vec3 to = targetCenter;
        // Orbital wander (perpendicular to aim, sinusoidal) fading out as the steer wins.
        double meander = Math.sin(t * 0.11) * userSpan() * 0.9 * (1f - 0.4f * ease);
        return from.lerp(to, ease)
                .add(aroundAim(0).scale(meander))
                .add(0, Math.sin(t * 0.07) * 0.35, 0);
    }

    /** The drift helix radius: wide while drifting, tightening over the drift but never below the body. */
    private double helixRadius(float t) {
        float k = Math.max(0f, Math.min(1f, (t - kindleEnd) / (float) (driftEnd - kindleEnd)));
        // The radius shrinks from 1.45 to 0.5 of userSpan over the drift, but never below 1.35
        // body radii.
        return Math.max(bodyRadius() * 1.35, userSpan() * (1.45 - 0.95 * k));
    }

    /** Absolute world position of wisp {@code i} at core-age {@code t}: the kindle ring around the user,
     * the shared drift helix, the staggered flight to its shell slot, the anchored burn flame after. */
    private Vec3 wispAt(int i, float t) {
        Wisp w = wisps[i];
        // A landed wisp stays fixed on its shell slot from then on.
        if (t >= landTick(i)) {
            return shell(w.anchorYaw, w.anchorPitch); // the BURN flame licks the shell here
        }
        // peelFrom is still null when onTick samples the start point at the peel tick. The guard
        // makes that call fall through to the helix position.
        if (t >= peelTick(i) && w.peelFrom != null) {
            // The STAGGERED SETTLE: each wisp ARCS from where IT left the drift to its own shell slot.
            float k = (t - peelTick(i)) / (float) SETTLE_TICKS;
            float ease = k * k * (3f - 2f * k);
            Vec3 to = shell(w.anchorYaw, w.anchorPitch);
            Vec3 linear = w.peelFrom.lerp(to, ease);
            // The sideways arc follows sin(k*pi), so it is zero at both ends of the flight and
            // widest at its midpoint.
            return linear.add(aroundAim(w.phase).scale(Math.sin(k * Math.PI) * bodyRadius() * 0.55));
        }
        // Kindle ring heights are staggered by wisp index, from 0.55 up to 0.775 of userSpan.
        if (t <= kindleEnd) {
            // Circling the user, bobbing, while the wisps kindle.
            double a = w.phase + t * 0.1 * w.spin;
            double r = userSpan() * (0.75 + 0.25 * Math.sin(w.bob + t * 0.18));
            Vec3 at = userFeet().add(0, userSpan() * (0.55 + 0.3 * i / (double) WISPS), 0);
            return at.add(Math.cos(a) * r, Math.sin(w.bob + t * 0.22) * userSpan() * 0.2,
                    Math.sin(a) * r);
        }
        // The shared helix around the swarm center. The settle takes its start point FROM here (peelFrom),
        // so the handoff glides instead of jumping.
        double a = w.phase + (t - kindleEnd) * 0.34 * w.spin;
        double r = helixRadius(t);
        Vec3 at = swarmCenter(t).add(aroundAim(0).scale(Math.cos(a) * r))
                .add(aroundAim(POLE).scale(Math.sin(a) * r * 0.45))
                .add(0, Math.sin(w.bob + t * 0.26) * 0.28, 0);
        // Keep the flame above the field floor.
        double lowest = fieldY() + wispHeight(i, t) * 0.5 + 0.2;
        // Only the helix position is raised to the floor. The kindle, flight and shell positions
        // are not clamped.
        return at.y >= lowest ? at : new Vec3(at.x, lowest, at.z);
    }

    /** The ghostly lean for wisp {@code i}: its instantaneous velocity tilts the flame backward. */
    private Vec3 wispLean(int i, float t) {
        Vec3 now = wispAt(i, t);
        // Velocity is the difference over two ticks, clamped at time 0 so it never samples before
        // the start.
        Vec3 was = wispAt(i, Math.max(0, t - 2));
        Vec3 v = now.subtract(was);
        // Near-zero motion gives no lean, so a wisp at rest does not tilt from rounding noise.
        return v.lengthSqr() < 1.0e-6 ? Vec3.ZERO : v.scale(-0.55);
    }

    /** Wisp {@code i}'s own 0..1 glow at core-age {@code t}: hidden until its kindle tick, reaching FULL in
     * {@link #KINDLE_FILL} ticks. */
    private float wispLit(int i, float t) {
        // Wisp i starts lighting at tick 3(i+1) and is full 4 ticks later. The last wisp starts at
        // 12 and is full at 16, which can fall after the kindle ends.
        return Math.max(0f, Math.min(1f, (t - KINDLE_STAGGER * (i + 1)) / KINDLE_FILL));
    }

    /** Wisp {@code i}'s flame height at core-age {@code t}: a per-phase base height times its glow, plus a
     * flare right after it lands; all scaled by the body so the flame fits the target. */
    private float wispHeight(int i, float t) {
        Wisp w = wisps[i];
        float base = t <= kindleEnd ? KINDLE_HEIGHT : t < landTick(i) ? DRIFT_HEIGHT : BURN_HEIGHT;
        // The flare falls off quadratically over FLARE_TICKS after landing and is zero while the
        // wisp is in flight.
        float flare = w.alightAt < 0 ? 0f : Math.max(0f, 1f - (t - w.alightAt) / FLARE_TICKS);
        float size = (float) Math.max(0.55, bodyRadius() * 1.05);
        // The base height is scaled by the glow, so an unlit wisp has zero height and is skipped
        // when drawing.
        return (base * wispLit(i, t) + FLARE_HEIGHT * flare * flare) * size * scale;
    }

    @Override
    protected void onTick() {
        // Lock the user's stance on the first tick.
        if (feetAnchor == null) {
            // This locks the span and the feet on the first tick, so later source movement no
            // longer moves the ring.
            userSpan = Math.max(1, (source.y - fieldY()) * 1.6);
            feetAnchor = new Vec3(source.x, fieldY(), source.z);
        }
        // === KINDLE: each wisp lights in turn. ===
        if (age <= kindleEnd) {
            kindleAct();
        } else if (age <= driftEnd) {
            driftAct();
        } else if (age < burnTick) {
            // Embers keep coming off the wisps during the settle window, between the drift end and
            // the burn.
            emberOffWisps(WISPS); // the swarm gutters across the whole settle
        }

        // === HOMING + SETTLE: wisps land one by one in the shell slots (the flight rides wispAt). ===
        settleAct();

        // === BURN: cold soul-fire consumes (rides wispAt/wispHeight/wispLean once age >= landTick). ===
        if (age >= burnTick) {
            burnAct();
        }

        // Trail bookkeeping + per-wisp peel seeding, shared by every act.
        for (int i = 0; i < WISPS; i++) {
            Wisp w = wisps[i];
            // At this point settleAct has already run, and peelFrom is still null, so wispAt
            // returns the last helix point.
            if (age == peelTick(i)) {
                // The shell slot is now laid out relative to the aim direction.
                w.anchorYaw = Math.atan2(-dir.z, -dir.x) + i * (Math.PI / 2) + 0.4;
                w.peelFrom = wispAt(i, age); // the settle's start = its last drift point
            }
            // Trails are recorded only while a wisp is lit and still in flight, so the ribbon
            // stops growing when the wisp lands.
            if (w.alightAt < 0 && wispLit(i, age) > 0) {
                pushTrail(w, wispAt(i, age)); // a dark wisp leaves no ribbon
            }
        }
        // The ramp adds 0.14 per tick after the scorch, which reaches full after 8 ticks (1.12,
        // clamped to 1).
        scorchGrow = Math.min(1f, scorchGrow + (scorched ? 0.14f : 0f));
    }

    /** KINDLE: soul whispers and sparks, the swarm building around the user. */
    private void kindleAct() {
        gatherSelf(0.45f);
        if (age == 1) {
            sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 1.35f);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.5f, 1.75f);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.95f);
        }
        // One soul kindles per rhythm beat (KINDLE_STAGGER core ticks): a spark burst and a whisper of
        // sound at its position — the swarm visibly building one wisp at a time.
        int lit = age / KINDLE_STAGGER;
        // Wisp lit-1 starts glowing at exactly 3*lit ticks, so each burst lines up with wispLit.
        if (age % KINDLE_STAGGER == 0 && lit >= 1 && lit <= WISPS) {
            Vec3 at = wispAt(lit - 1, age);
            sound(at, SoundEvents.FIRECHARGE_USE, 0.45f, 1.55f + lit * 0.1f);
            sound(at, SoundEvents.FIRE_EXTINGUISH, 0.28f, 1.85f);
            for (int i = 0; i < 6; i++) {
                mote(at, jitter(0.10).add(0, 0.03, 0), 12 + rnd.nextInt(6), 0.045f * scale,
                        PALE_CORE, GHOST_BLUE, -0.002f, 0.93f);
            }
        }
        if (age % 4 == 0) {
            sound(source, SoundEvents.SOUL_SAND_STEP, 0.25f, 1.6f + rnd.nextFloat() * 0.3f);
        }
        emberOffWisps(WISPS); // the sparks the wisps shed as they grow
    }

    /** DRIFT: the swarm swirls toward the target with soft whispers and crackles. */
    private void driftAct() {
        if (age == kindleEnd + 1) {
            sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.55f, 1.15f);
            sound(source, SoundEvents.BREEZE_IDLE_AIR, 0.4f, 1.7f);
            thrustSelf(0f);
        }
        // Soul whispers passing through the swarm.
        if (age % 5 == 0) {
            // age % WISPS cycles which wisp the whisper comes from.
            Vec3 at = wispAt(age % WISPS, age);
            sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.25f, 1.2f + rnd.nextFloat() * 0.5f);
        }
        // The embers crackle as they drift close.
        if (age % 3 == 0) {
            sound(swarmCenter(age), SoundEvents.FIRE_AMBIENT, 0.22f, 1.6f + rnd.nextFloat() * 0.3f);
        }
        emberOffWisps(WISPS);
    }

    /** HOMING + SETTLE: wisps land one by one in their shell slots, an IGNITION flare each, and the last
     * one scorches the target. */
    private void settleAct() {
        for (int i = 0; i < WISPS; i++) {
            Wisp w = wisps[i];
            // Because alightAt is set here, each wisp flares once even if its land tick were seen
            // twice.
            if (age != landTick(i) || w.alightAt >= 0) {
                continue;
            }
            w.alightAt = age;
            Vec3 at = shell(w.anchorYaw, w.anchorPitch);
            sound(at, SoundEvents.FIRECHARGE_USE, 0.6f, 1.3f + i * 0.08f); // ignite
            sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.45f, 1.45f);
            for (int k = 0; k < 10; k++) { // the ignition flare, blasting off the slot
                Vec3 out = jitter(1.0).normalize();
                mote(at, out.scale(0.09 + rnd.nextDouble() * 0.12).add(0, 0.05, 0),
                        13 + rnd.nextInt(8), 0.05f * scale, PALE_CORE, GHOST_BLUE, -0.003f, 0.94f);
            }
            // Only the last wisp's landing sets the scorch and strikes the target.
            if (i == WISPS - 1) {
                scorched = true;
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.7f, 0.85f); // the SCORCH ignites
                sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.6f, 1.05f);
                sound(targetCenter, SoundEvents.BLAZE_SHOOT, 0.5f, 1.55f);
                traumaNear(0.12f, 18);
                strikeTarget(0.4f, React.SCORCH);
            }
        }
    }

    /** BURN: cold soul-fire consumes until the move ends. */
    private void burnAct() {
        // The burn effects stop at moveEnd. The scorch drawing keeps going because it does not
        // check moveEnd.
        if (age >= moveEnd) {
            return;
        }
        // Crackle at the body, fire ambience at the ground.
        if (age % 5 == 0) {
            sound(targetCenter, SoundEvents.CAMPFIRE_CRACKLE, 0.3f, 1.45f + rnd.nextFloat() * 0.3f);
        }
        if (age % 7 == 0) {
            sound(ground(), SoundEvents.FIRE_AMBIENT, 0.25f, 0.85f);
        }
        // Shell embers keep rising from the burning wisps.
        emberOffWisps(WISPS);
        // Ground soul-flames licking its base.
        if (age % 3 == 0) {
            Vec3 g = ground();
            puff(g.add(jitter(bodyRadius() * 0.9)).add(0, 0.10, 0), new Vec3(0, 0.02, 0),
                    22 + rnd.nextInt(10), 0.2f, 0.028f, DEEP_BLUE, 0.16f);
        }
    }

    /** A soft blue ember flake off each lit wisp on alternating ticks. */
    private void emberOffWisps(int count) {
        for (int i = 0; i < Math.min(count, WISPS); i++) {
            // Each wisp sheds only on every other tick, and wisps alternate ticks by index.
            if ((age + i) % 2 != 0 || wispLit(i, age) <= 0) {
                continue; // unlit wisps shed nothing
            }
            Vec3 at = wispAt(i, age);
            mote(at.add(jitter(0.07)), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                    11 + rnd.nextInt(6), 0.038f * scale, PALE_CORE, GHOST_BLUE, -0.002f, 0.93f);
        }
    }

    private void pushTrail(Wisp w, Vec3 at) {
        if (w.trailLen < TRAIL) {
            w.trail[w.trailLen++] = at;
        } else {
            // When the buffer is full, the oldest point is dropped by shifting everything left.
            // Points stay ordered oldest to newest.
            System.arraycopy(w.trail, 1, w.trail, 0, TRAIL - 1);
            w.trail[TRAIL - 1] = at;
        }
    }

    // ---------- visuals ----------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        drawTrails(buffer, cam, camLeft, camUp);
        drawFlames(buffer, cam, camLeft, camUp, t);
        drawScorch(buffer, cam, t);
    }

    /** The wisps' recent paths as deep-blue ribbons, fading out after each one lands. */
    private void drawTrails(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        for (int i = 0; i < WISPS; i++) {
            Wisp w = wisps[i];
            // A ribbon is drawn only when a wisp has at least three trail points.
            if (w.trailLen < 3) {
                continue;
            }
            Vec3[] pts = new Vec3[w.trailLen];
            System.arraycopy(w.trail, 0, pts, 0, w.trailLen);
            // After landing, the trail fades out linearly over 8 ticks.
            float out = w.alightAt < 0 ? 1f : Math.max(0f, 1f - (age - w.alightAt) / 8f);
            if (out <= 0.02f) {
                continue; // the trail has faded out
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.020f * scale, 0.085f * scale,
                    DEEP_BLUE, COLD_TRAIL, 0.05f * out * fade, 0.42f * out * fade);
        }
    }

    private void drawFlames(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < WISPS; i++) {
            Wisp w = wisps[i];
            Vec3 at = wispAt(i, t);
            float h = wispHeight(i, t);
            if (h <= 0.01f) {
                continue; // the dark swarm passes unlit
            }
            Vec3 lean = wispLean(i, t);
            float width = h * 0.42f;
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z, h, width,
                    (float) lean.x, (float) lean.z, GHOST_BLUE, COLD_TRAIL, PALE_CORE,
                    0.85f * fade, (float) (t * 0.55 + w.phase * 3.0), 7);
            // A bright core and a faint halo as sphere bands inside the flame.
            float core = h * 0.26f;
            FxGeometry.sphereBand(buffer, cam, at.add(0, core * 0.40, 0), new Vec3(0, 1, 0),
                    core, -POLE, POLE, 2, 9, PALE_CORE, GHOST_BLUE,
                    0.90f * fade, 0.35f * fade);
            FxGeometry.sphereBand(buffer, cam, at.add(0, core * 0.40, 0), new Vec3(0, 1, 0),
                    core * 2.2f, -POLE, POLE, 1, 8, DEEP_BLUE,
                    GHOST_BLUE, 0.10f * fade, 0.16f * fade);
            if (w.alightAt >= 0) {
                float flare = Math.max(0f, 1f - (t - w.alightAt) / FLARE_TICKS);
                if (flare > 0.03f) {
                    // The flare ring grows from 0.25 to 0.9 body radii as the flare dies.
                    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                            (float) (bodyRadius() * (0.25 + 0.65 * (1f - flare))),
                            0.05f * scale, COLD_TRAIL, 0.55f * flare * fade, 18);
                }
            }
        }
    }

    /** The scorch marks under the target: a breathing ring, a faint disc, and four small flame licks
     * circling the ring. */
    private void drawScorch(VertexConsumer buffer, Vec3 cam, float t) {
        // Nothing is drawn until the scorch has started and grown past a small threshold.
        if (!scorched || scorchGrow <= 0.02f) {
            return;
        }
        Vec3 g = ground();
        float a = scorchGrow * fade;
        // The scorch ring, gently breathing.
        double breathe = Math.sin(t * 0.20);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, (float) (bodyRadius() * (1.1 + 0.1 * breathe)),
                0.30f * scale, SCORCH_ORANGE, 0.5f * a, 32);
        // A faint flat disc just above the ground inside the ring.
        FxGeometry.disc(buffer, cam, g.add(0, 0.04, 0), new Vec3(0, 1, 0), (float) (bodyRadius() * 0.95), 20, SCORCH_ORANGE,
                DEEP_BLUE, 0.1f * a, 0.0f);
        // Ground soul-flame licks slowly circling the scorch edge.
        for (int i = 0; i < 4; i++) {
            double ang = i * (Math.PI / 2) + t * 0.04;
            Vec3 at = MoveFxDraw.onFlatRing(g.add(0, 0.05, 0), (float) (bodyRadius() * 1.1), ang);
            double h = bodyRadius() * 0.28 * (0.7 + 0.3 * Math.sin(t * 0.3 + i));
            FxGeometry.cylinder(buffer, cam, at, at.add(0, h, 0), 0.09f * scale, 0.005f * scale, 6,
                    SCORCH_ORANGE, GHOST_BLUE, 0.45f * a, 0.0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!scorched || scorchGrow <= 0.02f) {
            return;
        }
        Vec3 g = ground();
        // The dark disc widens with scorchGrow, while the orange ring stays at full size and only
        // fades in.
        FxGeometry.disc(fog, cam, g.add(0, 0.03, 0), new Vec3(0, 1, 0), (float) (bodyRadius() * 1.05 * scorchGrow), 20, DEEP_BLUE,
                0xFF101822, 0.4f * scorchGrow * fade, 0.05f * scorchGrow * fade);
    }

}
