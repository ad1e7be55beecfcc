package com.telvivel.mod.combat.boss;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client side of the floored state. A downed entity carries movement-speed modifiers (floored,
 * getting up, flung) per landing side; {@link #tumble}/{@link #lie} turn those into a model pose,
 * and for the local player this class also drives the first-person camera while down.
 */
public final class PlayerFloor {
    private static final String NS = "primecombat";

    public enum Landing { BACK, FACE, LEFT, RIGHT }

    private static final ResourceLocation[] DOWN_IDS = new ResourceLocation[Landing.values().length];
    private static final ResourceLocation[] RISE_IDS = new ResourceLocation[Landing.values().length];
    private static final ResourceLocation[] FLY_IDS = new ResourceLocation[Landing.values().length];
    /** Length of the getup ease, in client ticks. */
    public static final int GETUP_TICKS = 30;
    static {
        for (Landing l : Landing.values()) {
            String name = l.name().toLowerCase(Locale.ROOT);
            DOWN_IDS[l.ordinal()] = ResourceLocation.fromNamespaceAndPath(NS, "floored_" + name);
            RISE_IDS[l.ordinal()] = ResourceLocation.fromNamespaceAndPath(NS, "getup_" + name);
            FLY_IDS[l.ordinal()] = ResourceLocation.fromNamespaceAndPath(NS, "flung_" + name);
        }
    }

    /** Mouse look while down is scaled by this — a wiggle, never a turn. */
    private static final float LOOK_SCALE = 0.06f;
    /** How far, in degrees, the look may stray from the anchor on either axis. */
    private static final float LOOK_WINDOW = 4.0f;
    public static final float LIE_LIFT = 0.28f;
    // Where the first-person camera sits while lying: this far from the feet along the body,
    // this high above them.
    private static final double HEAD_ALONG = 1.45;
    private static final double HEAD_UP = 0.24;
    /** Length of the fling arc in ticks; the arc itself runs over 1.5 of this. */
    private static final int TUMBLE_TICKS = 34;
    /** Total degrees turned over a fling. */
    private static final float TUMBLE_DEG = 320f;
    /** Pitch kick given when a fling ends with the player still down, decaying every tick. */
    private static final float KICK_DEG = 9f;
    private static final float KICK_DECAY = 0.72f;
    /** Height above the feet that a fling spins about. */
    public static final float SPIN_CENTRE = 0.9f;
    /** Distance of the camera from the spin centre during a fling. */
    private static final double HEAD_FROM_CENTRE = 0.72;
    /** Last pose seen per entity, so the getup and fling start ticks persist between reads. */
    private static final Map<UUID, Pose> SEEN = new WeakHashMap<>();

    /** Per-tick memo of {@link #poseOf}, keyed by entity id: the tick it was read, and the result. */
    private static final Int2IntOpenHashMap POSE_TICK = new Int2IntOpenHashMap();
    private static final Int2ObjectOpenHashMap<Pose> POSE = new Int2ObjectOpenHashMap<>();
    /** Memo marker for "checked, not down". */
    private static final Pose STANDING = new Pose(null, false, 0, false, 0);

    static {
        // Integer.MIN_VALUE never equals clientTick, which starts at 0 and counts up, so an unseen
        // id always misses the memo.
        POSE_TICK.defaultReturnValue(Integer.MIN_VALUE);
    }

    /**
     * How an entity is down: which side it landed on, and whether it is getting up or flung.
     * {@code riseStart}/{@code flyStart} are the client ticks the getup/fling were first seen.
     */
    public record Pose(Landing landing, boolean rising, int riseStart, boolean flung, int flyStart) {}

    public static Landing landingOf(LivingEntity entity) {
        AttributeInstance inst = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return null;
        for (Landing l : Landing.values()) {
            if (inst.hasModifier(DOWN_IDS[l.ordinal()]) || inst.hasModifier(RISE_IDS[l.ordinal()])
                    || inst.hasModifier(FLY_IDS[l.ordinal()])) {
                return l;
            }
        }
        return null;
    }

    public static boolean isFlung(LivingEntity entity) {
        AttributeInstance inst = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return false;
        for (ResourceLocation id : FLY_IDS) {
            if (inst.hasModifier(id)) return true;
        }
        return false;
    }

    public static boolean isRising(LivingEntity entity) {
        AttributeInstance inst = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return false;
        for (ResourceLocation id : RISE_IDS) {
            if (inst.hasModifier(id)) return true;
        }
        return false;
    }

    /** The entity's pose, read at most once per client tick; null when not down. */
    public static Pose poseOf(LivingEntity entity) {
        int id = entity.getId();
        // A hit this tick returns the memo; the STANDING marker stands for a cached null, because
        // the map can't tell a stored null from a missing key.
        if (POSE_TICK.get(id) == clientTick) {
            Pose p = POSE.get(id);
            return p == STANDING ? null : p;
        }
        Pose p = readPose(entity);
        POSE_TICK.put(id, clientTick);
        POSE.put(id, p == null ? STANDING : p);
        return p;
    }

    private static Pose readPose(LivingEntity entity) {
        Landing now = landingOf(entity);
        if (now == null) {
            // The isEmpty check keeps the common "nobody down" path from hashing a UUID on every
            // read.
            if (!SEEN.isEmpty()) SEEN.remove(entity.getUUID());
            return null;
        }
        boolean rising = isRising(entity);
        boolean flung = isFlung(entity);
        Pose prior = SEEN.get(entity.getUUID());
        // A new Pose is built only when landing, rising or flung changes, so riseStart and
        // flyStart stay at the tick the state was first seen and the eases keep running.
        if (prior == null || prior.landing() != now || prior.rising() != rising || prior.flung() != flung) {
            prior = new Pose(now, rising, rising ? clientTick : 0, flung, flung ? clientTick : 0);
            SEEN.put(entity.getUUID(), prior);
        }
        return prior;
    }

    /** Degrees turned so far in a fling, or zero when not flung. Decelerates towards the end. */
    public static float tumble(Pose pose, float partialTick) {
        if (pose == null || !pose.flung()) return 0;
        float age = clientTick + partialTick - pose.flyStart();
        // Age runs up to 1.5 × TUMBLE_TICKS = 51 ticks; dividing by 1.5 maps that onto 0..1, and
        // the exponent 1.6 slows the spin at the end. Halfway, 1 - 0.5^1.6 ≈ 0.67, gives about 215
        // of the 320 degrees.
        float t = Mth.clamp(age / (float) TUMBLE_TICKS, 0, 1.5f);
        float eased = 1f - (float) Math.pow(1f - Math.min(1f, t / 1.5f), 1.6);
        return TUMBLE_DEG * eased;
    }

    /** How far down the entity lies: 1 laid, 0 standing. Flung counts as not lying. */
    public static float lie(Pose pose, float partialTick) {
        if (pose == null || pose.flung()) return 0;
        if (!pose.rising()) return 1;
        float age = clientTick + partialTick - pose.riseStart();
        // With GETUP_TICKS = 30, tick 15 gives k = 0.5, the ease gives 0.5, and lie returns 0.5.
        float k = Mth.clamp(age / (float) GETUP_TICKS, 0, 1);
        return 1 - easeInOut(k);
    }

    /** Cosine ease: slow at both ends. */
    private static float easeInOut(float t) {
        return (1 - Mth.cos(t * Mth.PI)) * 0.5f;
    }

    // ==================== THE LOCAL PLAYER'S SIDE ====================

    /** The local player's landing side, or null when standing. */
    private static Landing local;
    private static boolean localRising;
    private static int localRiseStart;
    private static boolean localFlung;
    private static int localFlyStart;
    private static int clientTick;
    /** Current pitch kick, see {@link #KICK_DEG}. */
    private static float kick;
    /** The look captured when the player went down; mouse look only wiggles around it. */
    private static float anchorYaw;
    private static float anchorPitch;

    private PlayerFloor() {}

    public static boolean isLocalDown() {
        return local != null;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        // The only place clientTick advances; the pose memo and all start ticks are measured against it.
        clientTick++;
        // Drop the memo now and then so entries of entities that left don't pile up.
        if ((clientTick & 0xFF) == 0 && !POSE.isEmpty()) {
            POSE.clear();
            POSE_TICK.clear();
        }
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            // With no player, clearing local makes the next time the player is down count as a
            // fresh fall and capture a new anchor.
            local = null;
            return;
        }
        Landing now = landingOf(player);
        boolean rising = now != null && isRising(player);
        boolean flung = now != null && isFlung(player);
        // Capture the look the player fell with.
        if (now != null && local == null) {
            anchorYaw = player.getYRot();
            anchorPitch = player.getXRot();
        }
        if (rising && !localRising) localRiseStart = clientTick;
        if (flung && !localFlung) localFlyStart = clientTick;
        // A fling ended and the player is still down: give the view a small kick.
        if (localFlung && !flung && now != null) {
            kick = KICK_DEG;
        }
        // Decays every tick. After the 9° kick, about 6.5° is left after the same tick and about
        // 0.05° after 16 ticks.
        kick *= KICK_DECAY;
        local = now;
        localRising = rising;
        localFlung = flung;
    }

    /**
     * Mouse look while down. The raw deltas are scaled like vanilla's (0.15 degrees per unit) and
     * then by {@link #LOOK_SCALE}, and the result is held within {@link #LOOK_WINDOW} degrees of
     * the anchor captured at the fall.
     */
    public static void turn(net.minecraft.client.player.LocalPlayer player, double dx, double dy) {
        // Pitch is held within ±4° of the anchor and then within the vanilla ±90° range. With 0.15
        // × 0.06 = 0.009° per unit, a 100-unit mouse move turns 0.9°.
        float pitch = Mth.clamp(anchorPitch + Mth.clamp(player.getXRot() + (float) dy * 0.15f * LOOK_SCALE - anchorPitch, -LOOK_WINDOW, LOOK_WINDOW), -90.0f, 90.0f);
        // wrapDegrees keeps the yaw offset in -180..180, so an anchor near the ±180 seam doesn't
        // clamp the wrong way.
        float yaw = anchorYaw + Mth.clamp(Mth.wrapDegrees(player.getYRot() + (float) dx * 0.15f * LOOK_SCALE - anchorYaw), -LOOK_WINDOW, LOOK_WINDOW);
        float baseYaw = player.getYRot();
        float baseXRot = player.getXRot();
        player.setYRot(yaw);
        player.setXRot(pitch);
        // Shift the previous rotation by the same amount so frame interpolation doesn't swing.
        player.yRotO += yaw - baseYaw;
        player.xRotO += pitch - baseXRot;
    }

    /** Whether the floor drives the camera: the local player is down and viewing in first person. */
    public static boolean controlsCamera() {
        Minecraft mc = Minecraft.getInstance();
        return local != null && mc.player != null && mc.options.getCameraType().isFirstPerson();
    }

    /** Getup progress of the local player, eased: 0 down, 1 up. */
    private static float rise(float partialTick) {
        if (!localRising) return 0;
        return easeInOut(Mth.clamp((clientTick + partialTick - localRiseStart) / (float) GETUP_TICKS, 0, 1));
    }

    /** Where the head rests on the floor, on the side the player landed. */
    private static Vec3 headOnFloor(LocalPlayer player, float partialTick) {
        Vec3 feet = player.getPosition(partialTick);
        double yaw = Math.toRadians(player.yBodyRot);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 left = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // Body yaw rather than head yaw sets which way the head lies from the feet.
        Vec3 along = switch (local) {
            case BACK -> forward.scale(-1);
            case FACE -> forward;
            case LEFT -> left;
            case RIGHT -> left.scale(-1);
        };
        return feet.add(along.scale(HEAD_ALONG)).add(0, HEAD_UP, 0);
    }

    /** The local player's fling angle, timed from the locally seen start. */
    private static float localTumble(float partialTick) {
        if (!localFlung) return 0;
        // Same curve as tumble, but timed from the start this class saw, not from the per-entity
        // SEEN entry.
        float t = Mth.clamp((clientTick + partialTick - localFlyStart) / (float) TUMBLE_TICKS, 0, 1.5f);
        return TUMBLE_DEG * (1f - (float) Math.pow(1f - Math.min(1f, t / 1.5f), 1.6));
    }

    /** The head during a fling: swung around the spin centre, towards the landing side. */
    private static Vec3 headInFlight(LocalPlayer player, float partialTick) {
        Vec3 centre = player.getPosition(partialTick).add(0, SPIN_CENTRE, 0);
        double yaw = Math.toRadians(player.yBodyRot);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 left = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        double a = Math.toRadians(localTumble(partialTick));
        Vec3 side = switch (local) {
            case BACK -> forward.scale(-1);
            case FACE -> forward;
            case LEFT -> left;
            case RIGHT -> left.scale(-1);
        };
        // At angle 0 the camera is 0.72 straight above the spin centre; at 90° it is 0.72 out
        // towards the landing side.
        return centre.add(0, HEAD_FROM_CENTRE * Math.cos(a), 0).add(side.scale(HEAD_FROM_CENTRE * Math.sin(a)));
    }

    /** Camera position while down, easing back to the eyes during the getup. */
    public static Vec3 cameraPosition(LocalPlayer player, float partialTick) {
        // During a fling the rise ease doesn't apply; the camera follows the arc alone.
        if (localFlung) return headInFlight(player, partialTick);
        Vec3 down = headOnFloor(player, partialTick);
        Vec3 up = player.getPosition(partialTick).add(0, player.getEyeHeight(), 0);
        return down.lerp(up, rise(partialTick));
    }

    public static float cameraYaw(LocalPlayer player, float partialTick) {
        // wrapDegrees keeps the wiggle in -180..180, so the lerp starts near the anchor even when
        // the raw yaw has gone past a full turn.
        float wiggle = Mth.wrapDegrees(player.getViewYRot(partialTick) - anchorYaw);
        float down = anchorYaw + wiggle;
        return Mth.rotLerp(rise(partialTick), down, player.getViewYRot(partialTick));
    }

    /** Camera pitch: the fling turns it for back and face landings; lying looks up or down by side. */
    public static float cameraPitch(LocalPlayer player, float partialTick) {
        float wiggle = player.getViewXRot(partialTick) - anchorPitch;
        if (localFlung) {
            float swept = localTumble(partialTick);
            return switch (local) {
                case BACK -> anchorPitch - swept;
                case FACE -> anchorPitch + swept;
                default -> anchorPitch + wiggle;
            };
        }
        float base = switch (local) {
            case BACK -> -76f;
            case FACE -> 68f;
            case LEFT, RIGHT -> 4f;
        };
        // The kick is added after the lerp, so it shows even while rising and fades only through
        // its decay.
        return Mth.lerp(rise(partialTick), base + wiggle, player.getViewXRot(partialTick)) + kick;
    }

    /** Camera roll: side landings roll with the fling, then lie rolled over until the getup eases it out. */
    public static float cameraRoll(float partialTick) {
        if (localFlung) {
            float swept = localTumble(partialTick);
            return switch (local) {
                case LEFT -> -swept;
                case RIGHT -> swept;
                default -> 0;
            };
        }
        float base = switch (local) {
            case LEFT -> -84;
            case RIGHT -> 84;
            default -> 0;
        };
        // Rise 0 keeps the full ±84° roll, and the roll reaches 0 as the getup completes.
        return Mth.lerp(rise(partialTick), base, 0);
    }

    /** Hides the first-person hand while the local player is down. */
    public static void onRenderHand(RenderHandEvent event) {
        if (local != null) event.setCanceled(true);
    }

    /** Rolls the view while the floor controls the camera. */
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!controlsCamera()) return;
        event.setRoll(cameraRoll((float) event.getPartialTick()));
    }
}
