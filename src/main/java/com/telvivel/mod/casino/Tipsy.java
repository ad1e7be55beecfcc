package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Bar;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Everything about a player walking while the drinks are in them: the sway, staggers,
 * keeping balance, hitting something, falling over, the hiccup, the effects a drink
 * shows, and the camera while the body is down. All of it runs on the client.
 */
final class Tipsy {
    private Tipsy() {}

    /**
     * Everything held about another player. Their tilt is read off the difference
     * between their positions from tick to tick and eased.
     */
    private static final class Seen {
        double nextHiccup;
        double hoppedAt = -10;
        double stepped;
        double seenX;
        double seenZ;
        double velX, velZ;
        double leanX, leanZ;
        boolean ready = true;
        boolean landed;
        Double paidAt; // the last payout stamp seen; a new one is a payout
    }

    /** Everyone seen at a bar, by id. */
    private static final Map<Integer, Seen> SEEN = new HashMap<>();

    private static final Random random = new Random();

    /** Seconds a hop takes. */
    private static final double HICCUP = 0.16;
    /** Blocks the body pops up when the hiccup takes it. */
    private static final float HICCUP_BLOCKS = 0.035f;

    /*
     * Balance, short of falling over. The tip wanders on sines of the clock and is pushed
     * back against every change of speed, harder the more the player staggers.
     */
    private static final double STUMBLE_LEAN = 9.0;      // how hard a change of speed pushes the tip
    private static final double STUMBLE_AHEAD = 0.30;    // wander reach at the first stagger
    private static final float PANIC_LEAN = 1.1f;        // how hard the tip steers the movement keys
    private static final double PANIC_EASE = 0.2;        // per tick, how fast the tip follows what it wants
    /** Tip to drawn body lean. */
    private static final float TIP_LEAN = 0.4f;
    /** Tip to camera roll, in degrees. */
    private static final float TIP_ROLL = 11f;

    /** Where the body wants to tip, on world X/Z, at most length one. */
    private static double tipX;
    private static double tipZ;
    private static double lastVelX, lastVelZ; // last tick's velocity, to read the change off

    /** Last tick's position, to read this tick's step off. */
    private static double lastX = Double.NaN, lastY, lastZ;
    private static double stepX, stepY, stepZ;

    /** Meter from which a player can fall over. */
    private static final int TOPPLE_FROM = 60;
    private static final double HIT_HARD = 0.22 / 2.0;  // blocks/tick a step must cover to count as a hit
    private static final double PLUNGE = 1.25;          // blocks dropped through the air that knock you over
    private static double groundY = Double.NaN;         // where you last stood, to see the drop off it
    private static double airFrom = Double.NaN;         // where the fall through the air started
    private static double fallsAfter;
    private static boolean wasOnGround = true; // last tick's standing, to see the moment it comes off
    /** How far the ground may drop under a step before it can trip you. Blocks. */
    private static final double STEP_DOWN = 0.4;
    /** Extra seconds after a fall before the next one may start. */
    private static final double FALLS_APART = 4.0;
    private static final double TRIPS_LEAST = 0.20;
    private static final double TRIPS_MOST = 0.60;

    /** Seconds after going down before the body's facing is fixed. */
    private static final double FACE_TAKEN_AT = 3.0;
    /** How far off the body's facing the head may aim, in degrees. */
    private static final float LOOKS_ASIDE = 75f;
    private static final float LOOKS_UP = 40f;
    private static final float LOOKS_DOWN = 35f;
    /** How fast another player's drawn lean follows what it wants, per tick. */
    private static final double SEEN_EASE = 0.25;
    /** Scales another player's change of step into a lean. */
    private static final double SEEN_LEAN = 6.0;

    /** Camera roll while the camera is carried by a fallen or falling body. */
    private static float carriedRoll;

    /** Camera sway in degrees: none below 20, then growing up to a meter of 80. */
    static float sway(int meter) {
        // The sway jumps from 0 to 1.5 degrees at a meter of 20. At 80 or above it stays at 1.5 +
        // 60 × 0.125 = 9 degrees.
        if (meter < 20) return 0f;
        return 1.5f + (Math.min(meter, 80) - 20) * 0.125f;
    }

    /** How much a player staggers, 0 below a meter of 40 up to 1 at 79. */
    static float stagger(int meter) {
        // At a meter of 60 the stagger is 20/39 ≈ 0.51. It clamps at 1 from 79 upward.
        if (meter < 40) return 0f;
        return Mth.clamp((meter - 40) / 39f, 0f, 1f);
    }

    /** The tip as ahead/left off the given turn. */
    private static double[] tipFacing(float yRot) {
        double yaw = Math.toRadians(yRot);
        return new double[] {
            -tipX * Math.sin(yaw) + tipZ * Math.cos(yaw),
            tipX * Math.cos(yaw) + tipZ * Math.sin(yaw)
        };
    }

    private static void balance(LocalPlayer player, int drunk, double at) {
        float lean = stagger(drunk);
        Vec3 vel = player.getDeltaMovement();
        double impulseX = vel.x - lastVelX;
        double impulseZ = vel.z - lastVelZ;

        // When sober or riding, the tip decays by 0.8 per tick instead of snapping to zero. The
        // impulse is still read first so the settle path needs no extra state.
        if (lean <= 0f || player.isPassenger()) {
            tipX *= 0.8;
            tipZ *= 0.8; // settle back
            return;
        }

        // A wander on sines of the clock, seeded by the player's id.
        int seed = player.getId();
        double wander = 0.6 * Math.sin(at * 0.71 + seed) + 0.3 * Math.sin(at * 1.87 + seed * 2.1)
            + 0.1 * Math.sin(at * 3.9 + seed * 0.7);
        double wanderZ = 0.6 * Math.cos(at * 0.63 + seed * 1.3) + 0.3 * Math.sin(at * 2.11 + seed * 0.4)
            + 0.1 * Math.cos(at * 4.3 + seed * 1.9);
        // Wander reach rises from 0.30 at the first stagger to 1.0 at full stagger. A change of
        // speed pushes the tip the other way, scaled by STUMBLE_LEAN and the stagger.
        double aheadWant = Mth.lerp(lean, STUMBLE_AHEAD, 1.0) * wander - impulseX * STUMBLE_LEAN * lean;
        double leftWant = Mth.lerp(lean, STUMBLE_AHEAD, 1.0) * wanderZ - impulseZ * STUMBLE_LEAN * lean;
        // The tip eases 20% of the way toward what it wants each tick, so a sudden impulse shows
        // over several ticks.
        tipX += (aheadWant - tipX) * PANIC_EASE;
        tipZ += (leftWant - tipZ) * PANIC_EASE;

        // The tip is capped at length one. Callers scale it directly into lean, roll and key push.
        double mag = Math.hypot(tipX, tipZ);
        if (mag > 1.0) {
            tipX /= mag;
            tipZ /= mag;
        }
    }

    /**
     * The drawn lean of a body as ahead/left. Your own comes off the tip; anyone else's
     * off what was seen of them.
     */
    static float[] lean(Player player) {
        Minecraft game = Minecraft.getInstance();
        BarClient.Drunk mine = BarClient.drunk(player.getId());
        float lean = mine == null ? 0f : stagger(mine.meter());
        if (lean <= 0f) return new float[] {0f, 0f};

        if (player == game.player) {
            double[] facing = tipFacing(player.getYRot());
            return new float[] {(float) facing[0] * TIP_LEAN, (float) facing[1] * TIP_LEAN};
        }
        Seen corpse = SEEN.get(player.getId());
        return corpse != null ? new float[] {(float) corpse.leanX, (float) corpse.leanZ} : new float[] {0f, 0f};
    }

    /** How much this player staggers, 0 when not drunk. */
    static float stagger(Player player) {
        BarClient.Drunk mine = BarClient.drunk(player.getId());
        return mine == null ? 0f : stagger(mine.meter());
    }

    /**
     * YOU fall over from force on you: walking into a wall or someone, dropping far,
     * or, by chance, a step down.
     */
    private static void falls(LocalPlayer player, BarClient.Drunk mine, double at) {
        Vec3 step = new Vec3(stepX, stepY, stepZ);
        double horizontal = Math.hypot(step.x, step.z);
        boolean touchingDown = player.onGround();

        // The ground dropped away under a step.
        boolean noFloor = touchingDown && !Double.isNaN(groundY)
            && groundY - player.getY() >= STEP_DOWN && horizontal > 0.04;

        boolean falls = false;
        boolean caught = false;
        // Every condition must hold before any cause is tried. Being down, already a ragdoll, in
        // the spacing window, riding, flying, swimming or spectating rules out a fall this tick.
        if (mine.meter() >= TOPPLE_FROM && mine.downLeft(at) <= 0 && !Ragdolls.active(player.getId())
            && at >= fallsAfter && !player.isPassenger() && !player.getAbilities().flying
            && !player.isInWater() && !player.isSpectator()) {
            // The cases are tried in order and only the first match counts. Only the step-down
            // case is left to chance, and only it marks the fall as caught.
            if (player.horizontalCollision && horizontal > HIT_HARD) {
                // walked hard into a block
                falls = true;
            } else if (horizontal > HIT_HARD && bumped(player, step)) {
                // walked hard into someone
                falls = true;
            } else if (touchingDown && !wasOnGround && !Double.isNaN(airFrom) && airFrom - player.getY() >= PLUNGE) {
                // landed from a drop
                falls = true;
            } else if (noFloor) {
                // tripped down a step, more likely the drunker
                float keen = Mth.clamp((mine.meter() - TOPPLE_FROM) / 19f, 0f, 1f);
                // The trip chance grows with the meter. At TOPPLE_FROM it is 0.20, and from 79 up
                // it is 0.60. At a meter of 70, keen is 10/19 ≈ 0.53, so the chance is about 0.41.
                caught = random.nextFloat() < Mth.lerp(keen, (float) TRIPS_LEAST, (float) TRIPS_MOST);
                falls = caught;
            }
        }

        // This runs after the checks on purpose. The landing test above needs last tick's
        // wasOnGround and airFrom, and the step-down test needs the ground height from before this
        // tick.
        if (touchingDown) {
            groundY = player.getY();
            airFrom = Double.NaN;
        } else if (wasOnGround) {
            // airFrom is only set on the tick the feet leave the ground. A long fall measures from
            // the edge, not from any point partway down.
            airFrom = player.getY(); // the moment you came off the ground
        }
        wasOnGround = touchingDown;
        if (!falls) return;
        double[] facing = tipFacing(player.yBodyRot);
        float lookAhead = (float) facing[0] * TIP_LEAN;
        float lookLeft = (float) facing[1] * TIP_LEAN;
        // the step per tick as blocks per second
        Vec3 hurl = step.scale(20.0);
        Ragdolls.start(player.getId(), player.getX(), player.getY(), player.getZ(), player.yBodyRot, lookAhead, lookLeft, hurl.x, hurl.y, hurl.z, caught);
        Stumbles.went(new Stumbles.Stumbled(player.yBodyRot, lookAhead, lookLeft, (float) hurl.x, (float) hurl.y, (float) hurl.z, caught));
        // Fall spacing: 3.2 + 1.8 + FALLS_APART(4.0) = 9 seconds after this fall starts before
        // another may start.
        fallsAfter = at + Ragdolls.LIES + Ragdolls.RISES + FALLS_APART;
    }

    /**
     * The lowest spot, lifted at most one block in sixteenths, where the player's hull
     * is free; null if there is none.
     */
    private static Vec3 fits(LocalPlayer player, Vec3 feet) {
        // This tries 17 heights, from 0 to 1 block in sixteenths. The 1e-9 keeps float drift from
        // skipping the last one.
        for (double up = 0.0; up <= 1.0 + 1e-9; up += 1.0 / 16.0) {
            Vec3 candidate = feet.add(0.0, up, 0.0);
            if (player.level().noCollision(player, player.getDimensions(player.getPose()).makeBoundingBox(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    /** Whether a living entity is in the way two steps ahead. */
    private static boolean bumped(LocalPlayer me, Vec3 step) {
        // The hull is moved twice the step along X and Z, with no vertical shift. A body or mob
        // just ahead counts before the hulls touch.
        AABB path = me.getBoundingBox().move(step.x * 2.0, 0, step.z * 2.0);
        return !me.level().getEntities(me, path, e -> e instanceof LivingEntity
            && e.isPickable()
            && !e.isSpectator()
            && e != me.getVehicle()
        ).isEmpty();
    }

    /**
     * The whole swing: a bit on the roll and a bit on the pitch, on different clocks,
     * so it never settles into a rhythm. Grows with the meter.
     */
    static float roll(int meter, double at, int seed) {
        float magnitude = sway(meter);
        return (float) Math.toRadians(magnitude * (Math.sin(at * 1.95 + seed) + 0.4 * Math.sin(at * 5.2 + seed * 1.7)));
    }

    static float pitch(int meter, double at, int seed) {
        return (float) Math.toRadians(sway(meter) * 0.5 * Math.sin(at * 1.45 + seed * 2.3));
    }

    /** How far the hiccup lifts a body right now, in blocks. */
    static float hop(int seed, double at) {
        Seen corpse = SEEN.get(seed);
        // seed is used as the player id key. A body not yet seen at a bar never hops.
        if (corpse == null) return 0;
        // left runs from 0 to 1 over the hop. The sine gives a single rise and fall that peaks at
        // HICCUP_BLOCKS halfway, at 0.08 s.
        double left = (at - corpse.hoppedAt) / HICCUP;
        if (left < 0 || left > 1) return 0;
        return HICCUP_BLOCKS * (float) Math.sin(Math.PI * left);
    }

    /** Facing held for bodies that are down, by id. */
    private static final Map<Integer, Float> FACED = new HashMap<>();

    /** The yaw a downed body faces: its live one at first, then fixed while it stays down. */
    static float faced(Player player, double endedAt) {
        Float held = FACED.get(player.getId());
        if (held != null) return held;
        // For the first FACE_TAKEN_AT seconds the body follows the live yaw. After that the first
        // call stores it, and that value holds until tick clears the entry once the player is up
        // again.
        if (endedAt < FACE_TAKEN_AT) return player.getYRot();
        FACED.put(player.getId(), player.getYRot());
        return player.getYRot();
    }

    /**
     * The head's own turn and nod (radians) off the body's facing, clamped, and scaled
     * by how free the head is.
     */
    static double[] looks(Player player, float facing, double free, float partialTick) {
        // A free value of zero or below pins the head to the body. Above zero, it scales the
        // clamped look linearly.
        if (free <= 0) return new double[] {0, 0};
        float heading = Mth.wrapDegrees(player.getViewYRot(partialTick) - facing);
        float nod = player.getViewXRot(partialTick);
        float clampedHeading = Mth.clamp(heading, -LOOKS_ASIDE, LOOKS_ASIDE);
        // The limits are uneven: up to 40 degrees up (negative pitch) and 35 degrees down.
        float clampedNod = Mth.clamp(nod, -LOOKS_UP, LOOKS_DOWN);
        return new double[] {
            Math.toRadians(clampedHeading) * free,
            Math.toRadians(clampedNod) * free
        };
    }

    /**
     * Each frame: while your body is a ragdoll or lying down, the first-person camera is
     * carried on its head; otherwise the carried camera is let go.
     */
    static void frame() {
        Minecraft game = Minecraft.getInstance();
        LocalPlayer me = game.player;
        if (me == null || game.level == null) return;

        // Switched out of first person while carried: drop the carry but keep the chosen view.
        if (SeatCamera.carried() && !game.options.getCameraType().isFirstPerson()) {
            CameraType chosen = game.options.getCameraType();
            SeatCamera.reset();
            game.options.setCameraType(chosen);
            carriedRoll = 0f;
        }

        Ragdolls.Shown body = Ragdolls.shown(me, SlotView.clock());
        // A ragdoll takes priority over the lying-down pose. Returning here also keeps the carry
        // from being let go below while the body is shown.
        if (body != null && !me.isPassenger()) {
            if (SeatCamera.carried() || game.getCameraEntity() == me && game.options.getCameraType().isFirstPerson()) {
                ride(body);
            }
            return;
        }

        BarClient.Drunk mine = BarClient.drunk(me.getId());
        double down = mine == null ? 0.0 : mine.downLeft(SlotView.clock());
        if (!(down <= 0) && !me.isPassenger()) {
            // The carry only starts in first person on yourself. Once carried, it goes on
            // regardless of the camera entity.
            if (!SeatCamera.carried() && (game.getCameraEntity() != me || !game.options.getCameraType().isFirstPerson())) {
                return;
            }
            float partial = game.getTimer().getGameTimeDeltaPartialTick(true);
            // since is how long the body has been down, measured in Tumble's clock.
            double since = Tumble.ticks() - down;
            Tumble.Figure figure = Tumble.at(since);
            float facing = faced(me, since);
            double[] looks = looks(me, facing, figure.free(), partial);
            double scale = me.getScale();
            double yaw = Math.toRadians(facing);
            Vec3 ahead = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
            Vec3 left = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
            Vec3 up = new Vec3(0.0, 1.0, 0.0);
            double lean = figure.lean();
            double turn = figure.headTurn() + looks[0];
            double nod = figure.headNod() + looks[1];
            // body tipped by the lean, then the head turned, then nodded
            Vec3 bodyUp = up.scale(Math.cos(lean)).add(ahead.scale(Math.sin(lean)));
            Vec3 bodyAhead = ahead.scale(Math.cos(lean)).subtract(up.scale(Math.sin(lean)));
            Vec3 turnedAhead = bodyAhead.scale(Math.cos(turn)).subtract(left.scale(Math.sin(turn)));
            Vec3 headLeft = left.scale(Math.cos(turn)).add(bodyAhead.scale(Math.sin(turn)));
            Vec3 headUp = bodyUp.scale(Math.cos(nod)).add(turnedAhead.scale(Math.sin(nod)));
            Vec3 headAhead = turnedAhead.scale(Math.cos(nod)).subtract(bodyUp.scale(Math.sin(nod)));
            Vec3 feet = me.getPosition(partial);
            Vec3 hips = feet.add(ahead.scale(figure.hipAhead() * scale)).add(up.scale(figure.hipUp() * scale));
            // The eye sits a torso length above the hips along the tipped body, then a head offset
            // along the nodded up. Both are scaled by the player's scale.
            Vec3 eye = hips.add(bodyUp.scale(Tumble.TRUNK * scale)).add(headUp.scale(Tumble.EYES * scale));
            // Pitch comes from the vertical part of the look, clamped so asin never sees rounding
            // past ±1. Yaw is recovered so that a look along +Z gives 0 and -X gives 90.
            float pitch = (float) -Math.toDegrees(Math.asin(Mth.clamp(headAhead.y, -1.0, 1.0)));
            float turnTo = (float) Math.toDegrees(Math.PI - Math.atan2(-headAhead.x, -headAhead.z));
            // The roll is how far the head's left axis dips relative to its up.
            carriedRoll = (float) -Math.toDegrees(Math.atan2(-headLeft.y, headUp.y));
            SeatCamera.carry(eye, Mth.wrapDegrees(turnTo), pitch);
            return;
        }

        if (SeatCamera.carried()) {
            SeatCamera.leave();
        }
        carriedRoll = 0f;
    }

    /** Carries the camera on a ragdoll's head, aimed along its face. */
    private static void ride(Ragdolls.Shown body) {
        Vec3 neck = body.at(Ragdoll.NECK);
        Vec3 head = body.at(Ragdoll.HEAD);
        Vec3 headUp = head.subtract(neck).normalize();
        Vec3 trunkUp = neck.subtract(body.at(Ragdoll.PELVIS)).normalize();
        Vec3 right = body.at(Ragdoll.R_SHOULDER).subtract(body.at(Ragdoll.L_SHOULDER));
        // The forward direction comes from the trunk's up crossed with the shoulder line, after
        // removing the part of that line along the trunk. Points 0 to 4 are read as hips, neck,
        // head and two shoulders, going by how they are used here.
        Vec3 ahead = trunkUp.cross(right.subtract(trunkUp.scale(right.dot(trunkUp))).normalize());
        // The trunk's forward is flattened against the head's up so the view follows the head's
        // tilt. If the head points straight along the trunk's forward, this normalizes a zero
        // vector.
        Vec3 headAhead = ahead.subtract(headUp.scale(ahead.dot(headUp))).normalize();
        Vec3 headLeft = headUp.cross(headAhead);
        Vec3 eye = head.add(headAhead.scale(0.12));
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.clamp(headAhead.y, -1.0, 1.0)));
        float turnTo = (float) Math.toDegrees(Math.PI - Math.atan2(-headAhead.x, -headAhead.z));
        carriedRoll = (float) -Math.toDegrees(Math.atan2(-headLeft.y, headUp.y));
        SeatCamera.carry(eye, Mth.wrapDegrees(turnTo), pitch);
    }

    /** How far over a full tip sets the camera's pitch, in degrees. */
    private static final float TIP_DIP = 8f;

    /**
     * Adds the drunk sway and the tip to the camera's roll, yaw and pitch. A carried
     * camera takes the carried roll only.
     */
    static void view(ViewportEvent.ComputeCameraAngles view) {
        Minecraft game = Minecraft.getInstance();
        // A carried camera already gets its orientation from carry. Only the roll is set here, and
        // any existing roll is replaced, not added to.
        if (SeatCamera.carried()) {
            view.setRoll(carriedRoll);
            return;
        }
        if (game.player == null || game.getCameraEntity() != game.player && !SeatCamera.on()) return;
        BarClient.Drunk mine = BarClient.drunk(game.player.getId());
        // Sway stops while the body is down, because the carry in frame owns the view then.
        if (mine == null || mine.downLeft(SlotView.clock()) > 0) return;
        double at = SlotView.clock();

        float tilt = sway(mine.meter());
        if (tilt <= 0) return;

        view.setRoll(view.getRoll() + tilt * (float) (Math.sin(at * 0.9) + 0.35 * Math.sin(at * 2.3)));
        view.setYaw(view.getYaw() + tilt * 0.8f * (float) Math.sin(at * 0.62 + 1.3));
        view.setPitch(view.getPitch() + tilt * 0.5f * (float) Math.sin(at * 0.78 + 0.4));

        // The tip dips and rolls the view, unless riding.
        if (!game.player.isPassenger()) {
            double[] facing = tipFacing(game.player.getYRot());
            view.setPitch(view.getPitch() + (float) facing[0] * TIP_DIP);
            view.setRoll(view.getRoll() - (float) facing[1] * TIP_ROLL);
        }
    }

    /**
     * While down or in a fall the movement keys do nothing; otherwise a staggering
     * player's keys are weakened and pushed along the tip.
     */
    static void move(MovementInputUpdateEvent event) {
        Minecraft game = Minecraft.getInstance();
        if (event.getEntity() != game.player) return;
        BarClient.Drunk mine = BarClient.drunk(game.player.getId());
        if (mine == null) return;
        Input input = event.getInput();
        double at = SlotView.clock();

        // Keys are cleared outright after more than 14 down ticks remain, or while a ragdoll is
        // active. In the last 14 ticks the keys come back so the player can recover.
        if (mine.downLeft(at) > 14.0 || Ragdolls.active(game.player.getId())) {
            input.leftImpulse = 0;
            input.forwardImpulse = 0;
            input.right = false;
            input.left = false;
            input.down = false;
            input.up = false;
            input.jumping = false;
            input.shiftKeyDown = false;
            return;
        }

        LocalPlayer me = game.player;
        // Riding, flying and swimming leave the keys alone, but the tip still keeps easing in
        // balance.
        if (me.isPassenger() || me.getAbilities().flying || me.isInWater()) return;

        float impulse = stagger(mine.meter());
        if (impulse <= 0f) return;

        double[] facing = tipFacing(me.getYRot());

        // The further over, the less of the keys gets through.
        float cost = (float) Math.min(1.0, Math.hypot(facing[0], facing[1]));
        float y = 1f - 0.55f * impulse * cost;
        input.forwardImpulse = Mth.clamp(input.forwardImpulse * y + (float) facing[0] * PANIC_LEAN * impulse, -1f, 1f);
        input.leftImpulse = Mth.clamp(input.leftImpulse * y + (float) facing[1] * PANIC_LEAN * impulse, -1f, 1f);
    }

    static void tick(Minecraft game) {
        Level level = game.level;
        if (level == null || game.player == null) return;
        double at = SlotView.clock();
        Ragdolls.tick(game.level);

        LocalPlayer dealt = game.player;
        BarClient.Drunk mine = BarClient.drunk(dealt.getId());
        if (mine != null) {
            balance(dealt, mine.meter(), at);
            falls(dealt, mine, at);
        }

        // While a fall holds the body, keep the player at it, lifted free of blocks, and still.
        Vec3 reborn = Ragdolls.anchor(dealt);
        if (reborn != null) {
            Vec3 resting = fits(dealt, reborn);
            if (resting != null) dealt.setPos(resting.x, resting.y, resting.z);
            dealt.setDeltaMovement(Vec3.ZERO);
        }

        // The velocity is read after the anchor may have zeroed it. A held body then gives no
        // impulse to balance next tick.
        Vec3 truth = dealt.getDeltaMovement();
        lastVelX = truth.x;
        lastVelZ = truth.z;

        // lastX starts as NaN, so the first tick records a position without a step. The step then
        // stays zero instead of a jump from the origin.
        if (!Double.isNaN(lastX)) {
            stepX = dealt.getX() - lastX;
            stepY = dealt.getY() - lastY;
            stepZ = dealt.getZ() - lastZ;
        }
        lastX = dealt.getX();
        lastY = dealt.getY();
        lastZ = dealt.getZ();
        // An entry is dropped once the player leaves the bar list. A player who returns starts
        // fresh, with a new hiccup delay and the current payout stamp.
        SEEN.keySet().removeIf(id -> !BarClient.everyone().containsKey(id));
        FACED.keySet().removeIf(id -> {
            BarClient.Drunk gone = BarClient.drunk(id);
            // A held facing is cleared once the body is up. The next fall takes its facing anew.
            return gone == null || gone.downLeft(at) <= 0;
        });
        for (Map.Entry<Integer, BarClient.Drunk> entry : BarClient.everyone().entrySet()) {
            if (!(level.getEntity(entry.getKey()) instanceof Player player)) continue;
            BarClient.Drunk drunk = entry.getValue();
            Seen corpse = SEEN.computeIfAbsent(entry.getKey(), id -> {
                Seen fresh = new Seen();
                fresh.nextHiccup = at + 4 + random.nextDouble() * 8;
                fresh.seenX = player.getX();
                fresh.seenZ = player.getZ();
                // The current stamp is taken when the player is first seen. A payout made before
                // then shows no coins.
                fresh.paidAt = BarClient.paid(id);
                return fresh;
            });
            double taken = drunk.downLeft(at);
            boolean down = taken > 0;

            // The lean leans into the change of step, turned to the player's facing.
            double stepX = player.getX() - corpse.seenX, stepZ = player.getZ() - corpse.seenZ;
            double turn = Math.toRadians(player.getYRot());
            // The change between this tick's step and last tick's, scaled by 6, is turned into the
            // player's ahead and left. It is clamped to ±1 before the lean and stagger scale it.
            double accelX = (stepX - corpse.velX) * SEEN_LEAN;
            double accelZ = (stepZ - corpse.velZ) * SEEN_LEAN;
            double headAhead = -accelX * Math.sin(turn) + accelZ * Math.cos(turn);
            double headLeft = accelX * Math.cos(turn) + accelZ * Math.sin(turn);
            float lean = stagger(drunk.meter());
            corpse.leanX += (Mth.clamp(headAhead, -1.0, 1.0) * TIP_LEAN * lean - corpse.leanX) * SEEN_EASE;
            corpse.leanZ += (Mth.clamp(headLeft, -1.0, 1.0) * TIP_LEAN * lean - corpse.leanZ) * SEEN_EASE;
            corpse.velX = stepX;
            corpse.velZ = stepZ;

            // The thud once a lying-down body hits the ground.
            if (down && !Ragdolls.active(player.getId())) {
                // The thud plays once per lying-down, 15 Tumble ticks in. Ragdoll falls have no
                // thud here, and getting up re-arms it.
                if (!corpse.landed && Tumble.ticks() - taken >= Tumble.FALLING) {
                    corpse.landed = true;
                    level.playLocalSound(player.getX(), player.getY() + 0.2, player.getZ(), SoundEvents.PLAYER_BIG_FALL, SoundSource.PLAYERS, 0.75f, 0.8f, false);
                }
            } else {
                corpse.landed = false;
            }

            int hiccup = Bar.stage(drunk.meter());
            if (hiccup >= 1 && !down && at >= corpse.nextHiccup) {
                corpse.hoppedAt = at;
                // the drunker, the sooner the next one
                double min = hiccup >= 3 ? 3.5 : hiccup >= 2 ? 6.0 : 10.0;
                corpse.nextHiccup = at + min + random.nextDouble() * min * 0.8;
                level.playLocalSound(player.getX(), player.getEyeY(), player.getZ(), SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.28f, 1.75f + random.nextFloat() * 0.2f, false);
            }

            // This runs before seenX, seenZ and ready are updated. shows reads them as last tick's
            // position and standing.
            shows(level, player, drunk, corpse);
            // ready makes embers fire only on the tick a jump leaves the ground.
            corpse.ready = player.onGround();
            corpse.seenX = player.getX();
            corpse.seenZ = player.getZ();
        }
    }

    /**
     * The things a drink adds on top of the walk: embers on a jump, stars, mist and snow,
     * smoke, and coins when a payout arrives.
     */
    private static void shows(Level level, Player player, BarClient.Drunk drunk, Seen corpse) {
        int effects = drunk.effects();
        double x = player.getX(), y = player.getY(), z = player.getZ();
        double moved = Math.sqrt((x - corpse.seenX) * (x - corpse.seenX) + (z - corpse.seenZ) * (z - corpse.seenZ));
        long age = level.getGameTime();

        // Embers breathed out along the look on leaving the ground.
        if (Bar.has(effects, "ember") && corpse.ready && !player.onGround() && player.getDeltaMovement().y > 0.05) {
            Vec3 look = player.getLookAngle();
            for (int i = 0; i < 10; i++) {
                level.addParticle(i % 3 == 0 ? ParticleTypes.SMALL_FLAME
                    : ParticleTypes.FLAME,
                    x + look.x * 0.35, player.getEyeY() - 0.15 + look.y * 0.35, z + look.z * 0.35,
                    look.x * 0.11 + spread(0.025), look.y * 0.11 + spread(0.025) + 0.01, look.z * 0.11 + spread(0.025));
            }
        }
        if (Bar.has(effects, "stars")) {
            if (age % 4 == 0) {
                level.addParticle(ParticleTypes.END_ROD,
                    x + spread(0.7), y + 0.3 + random.nextDouble() * 1.6, z + spread(0.7),
                    spread(0.006), 0.004, spread(0.006));
            }
            // A trail left where the player was last tick.
            if (moved > 0.18) {
                for (int i = 0; i < 2; i++) {
                    level.addParticle(ParticleTypes.END_ROD,
                        corpse.seenX + spread(0.2), y + 0.2 + random.nextDouble() * 1.4, corpse.seenZ + spread(0.2),
                        spread(0.01), 0.0, spread(0.01));
                }
            }
        }
        if (Bar.has(effects, "mist") && age % 2 == 0) {
            level.addParticle(ParticleTypes.WHITE_SMOKE,
                x + spread(0.35), y + 0.2 + random.nextDouble() * 1.0, z + spread(0.35),
                spread(0.008), -0.03, spread(0.008));
            // a snowflake drifting outward along the ground
            double turn = random.nextDouble() * Math.PI * 2;
            level.addParticle(ParticleTypes.SNOWFLAKE,
                x + Math.cos(turn) * 0.3, y + 0.06, z + Math.sin(turn) * 0.3,
                Math.cos(turn) * 0.035, 0.0, Math.sin(turn) * 0.035);
        }
        if (Bar.has(effects, "smoke")) {
            if (age % 5 == 0) {
                level.addParticle(ParticleTypes.SMOKE,
                    x + spread(0.12), y + player.getBbHeight() + 0.05, z + spread(0.12),
                    0.0, 0.03, 0.0);
            }
            // A small flame under the feet every 0.9 blocks walked.
            if (player.onGround()) corpse.stepped += moved;
            if (corpse.stepped > 0.9) {
                corpse.stepped = 0;
                level.addParticle(ParticleTypes.SMALL_FLAME,
                    x + spread(0.1), y + 0.04, z + spread(0.1), 0.0, 0.0, 0.0);
            }
        }

        // A ring of coins and a chime, once per new payout stamp.
        Double paidAt = BarClient.paid(player.getId());
        // Both are boxed Doubles, compared by value. A null stamp never fires, and a repeated one
        // fires only once.
        if (paidAt != null && !paidAt.equals(corpse.paidAt)) {
            corpse.paidAt = paidAt;
            if (Bar.has(effects, "coins")) {
                ItemParticleOption coin = new ItemParticleOption(
                    ParticleTypes.ITEM, new ItemStack(Items.GOLD_NUGGET));
                for (int i = 0; i < 28; i++) {
                    // 28 coins spaced evenly, one every 360/28 ≈ 12.9 degrees, thrown outward and
                    // up.
                    double angle = Math.PI * 2 * i / 28;
                    level.addParticle(coin, x + Math.cos(angle) * 0.35, y + 1.1, z + Math.sin(angle) * 0.35,
                        Math.cos(angle) * 0.13 + spread(0.02), 0.26 + random.nextDouble() * 0.1, Math.sin(angle) * 0.13 + spread(0.02));
                }
                level.playLocalSound(x, y + 1, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f, 1.25f, false);
            }
        }
    }

    /** A random offset in [-by, by). */
    private static double spread(double by) {
        return (random.nextDouble() * 2.0 - 1.0) * by;
    }

    /**
     * The tip is cleared, but lastX, the step, the velocities, the fall timers and wasOnGround are
     * kept.
     */
    static void reset() {
        SEEN.clear();
        FACED.clear();
        Ragdolls.clear();
        carriedRoll = 0f;
        tipZ = 0;
        tipX = 0;
    }
}
