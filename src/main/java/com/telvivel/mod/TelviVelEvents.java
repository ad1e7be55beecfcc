/*
 * Client-only event handlers that turn ability key presses into packets for the server and keep
 * the client-side feedback for those abilities. onClientTick runs once per client tick. It
 * re-sends body yaw and camera perspective when they change, routes input to the handler for the
 * equipped aura, and then re-applies ghost phasing. The aura name and level are static fields that
 * the gates read. The Aqua Jet and Super Jump handlers also fill the shared charge-bar fields and
 * drive FOV, camera shake and sounds. onClientLogin clears the toggles so a new session starts
 * unphased and unsealed.
 */
package com.telvivel.mod;

import com.primeapi.mod.network.msg.C2S_AquaJetPacket;
import com.primeapi.mod.network.msg.C2S_BodyYawPacket;
import com.primeapi.mod.network.msg.C2S_BoulderPacket;
import com.primeapi.mod.network.msg.C2S_ClairvoyancePacket;
import com.primeapi.mod.network.msg.C2S_DarkMatterPacket;
import com.primeapi.mod.network.msg.C2S_DigPacket;
import com.primeapi.mod.network.msg.C2S_DoubleJumpPacket;
import com.primeapi.mod.network.msg.C2S_DragonRushPacket;
import com.primeapi.mod.network.msg.C2S_EarthquakePacket;
import com.primeapi.mod.network.msg.C2S_ElectricZapPacket;
import com.primeapi.mod.network.msg.C2S_ExtremeSpeedPacket;
import com.primeapi.mod.network.msg.C2S_FireIgnitionPacket;
import com.primeapi.mod.network.msg.C2S_FlyingDashPacket;
import com.primeapi.mod.network.msg.C2S_FlyingGlidePacket;
import com.primeapi.mod.network.msg.C2S_FlyingHoverPacket;
import com.primeapi.mod.network.msg.C2S_FlyingSlowFallPacket;
import com.primeapi.mod.network.msg.C2S_GhostAnchorPacket;
import com.primeapi.mod.network.msg.C2S_GhostPhasePacket;
import com.primeapi.mod.network.msg.C2S_GlaciatePacket;
import com.primeapi.mod.network.msg.C2S_GroundSlamPacket;
import com.primeapi.mod.network.msg.C2S_IceSculptPacket;
import com.primeapi.mod.network.msg.C2S_KickDashPacket;
import com.primeapi.mod.network.msg.C2S_MagnetRisePacket;
import com.primeapi.mod.network.msg.C2S_MetalSensePacket;
import com.primeapi.mod.network.msg.C2S_MetronomePacket;
import com.primeapi.mod.network.msg.C2S_OutragePacket;
import com.primeapi.mod.network.msg.C2S_OvergrowthPacket;
import com.primeapi.mod.network.msg.C2S_PsychicTeleportPacket;
import com.primeapi.mod.network.msg.C2S_QuiverDancePacket;
import com.primeapi.mod.network.msg.C2S_ShadowStepPacket;
import com.primeapi.mod.network.msg.C2S_SludgeBombPacket;
import com.primeapi.mod.network.msg.C2S_SpiderClimbPacket;
import com.primeapi.mod.network.msg.C2S_StonePathPacket;
import com.primeapi.mod.network.msg.C2S_SuperJumpPacket;
import com.primeapi.mod.network.msg.C2S_SweetScentPacket;
import com.primeapi.mod.network.msg.C2S_WallKickPacket;
import com.primeapi.mod.network.msg.C2S_WishPacket;
import com.telvivel.mod.client.ClientClimbFlips;
import com.telvivel.mod.client.SpiderClimbRenderHandler;
import com.telvivel.mod.combat.WarbandState;
import com.telvivel.mod.network.C2S_ElectricDynamoPacket;
import com.telvivel.mod.network.C2S_PovPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid="telvivel", value=Dist.CLIENT)
public final class TelviVelEvents {
    // Aqua Jet (Water) client-side charge state
    public static int clientCharge = 0;
    /**
     * Also keeps the water branch of onClientTick running after the player stops swimming, so the
     * release tick is still handled.
     */
    public static boolean clientCharging = false;
    /**
     * Charge cap in ticks, used by both Aqua Jet and Super Jump. At 20 ticks per second a full
     * charge takes about two seconds of holding.
     */
    private static final int MAX_CHARGE = 40;
    /**
     * The last Aqua Jet key state sent to the server. Only changes are sent, so this must match
     * what the server last received.
     */
    private static boolean lastState = false;
    private static int chargeSoundTick = 0; // for periodic charge sounds
    /**
     * Makes the full-charge sound play once per charge. It is cleared when the charge resets.
     */
    private static boolean chargeFullAnnounced;

    // Super Jump (Fighting) client-side
    public static int superJumpCharge = 0;
    public static boolean superJumpCharging = false;
    /**
     * Last Super Jump key state sent to the server, used for edge-only sending.
     */
    private static boolean superJumpLastState = false;
    /**
     * Double-jump key state from the previous tick, so a jump fires only on a fresh press.
     */
    private static boolean doubleJumpLastState = false;
    /**
     * Set when the double-jump key is held while on the ground. It blocks a double jump until the
     * key is released in the air.
     */
    private static boolean spaceWasHeldOnGround = false;
    // Visual-only zoom out & camera shake
    private static float fovBoost = 0f; // fractional FOV increase
    private static int shakeTicks = 0;
    private static int superJumpSoundTick = 0;
    private static boolean wasAirborne = false;
    /**
     * Null means nothing has been sent yet, which forces a send on the first tick.
     */
    private static Boolean lastPov = null;
    private static int povTick = 0;
    /**
     * Compared by reference, so a new player entity object (for example after respawn) triggers an
     * immediate yaw resend.
     */
    private static Object lastYawPlayer = null;
    private static float lastSentBodyYaw = 0f;
    private static int bodyYawTick = 0;

    // Enhanced Aura state (synced from server)
    public static volatile String equippedAura = "none";
    /**
     * The ability gates compare against 1, 2 and 3.
     */
    public static volatile int auraLevel = 0;

    // Shared on-screen charge bar state, drawn by the ChargeToast in real GUI scale.
    public static boolean chargeToastActive = false;
    /**
     * Fill fraction from 0 to 1, computed as charge / MAX_CHARGE.
     */
    public static float chargeToastFraction = 0f;
    public static String chargeToastLabel = "";
    public static int chargeToastColor = 0xFFFFFF;

    /**
     * With the rock aura at level 1 or higher and an empty main hand, blocks in the
     * pickaxe-mineable tag break four times faster. For example, a speed of 1.5 becomes 6.0. Other
     * blocks and non-empty hands keep their speed.
     */
    @SubscribeEvent
    public static void onBreakSpeed(net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed event) {
        if (!"rock".equalsIgnoreCase(equippedAura) || auraLevel < 1) return;
        if (!event.getEntity().getMainHandItem().isEmpty()) return;
        if (event.getState().is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)) {
            event.setNewSpeed(event.getNewSpeed() * 4.0f);
        }
    }

    /**
     * Scales whatever FOV the event already holds. With fovBoost at 0 or below, the event is left
     * untouched.
     */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (fovBoost > 0.0f) {
            event.setFOV(event.getFOV() * (1.0f + fovBoost));
        }
    }

    /**
     * Clears the phase, portal-fight, climb and perspective state so nothing carries over from a
     * previous connection. The aura fields and charge counters are not reset here.
     */
    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        ghostPhasing = false;
        ghostPhasingApplied = false;
        portalFight = false;
        chargeToastActive = false;
        lastPov = null;
        lastYawPlayer = null;
        SpiderClimbRenderHandler.active = false;
        ClientClimbFlips.clearAll();
    }

    /**
     * Runs every client tick after the game's own tick, and does nothing until a local player
     * exists. The order matters: packets first, then per-aura input, then ghost phasing, then the
     * climb seal, then the visual reset.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float bodyYaw = mc.player.yBodyRot;
        bodyYawTick++;
        // The yaw is re-sent in three cases: the player object changed, the yaw moved more than
        // half a degree, or every 20th tick as a refresh. wrapDegrees makes 359 to 1 count as a 2
        // degree change, not 358.
        if (lastYawPlayer != mc.player || Math.abs(Mth.wrapDegrees(bodyYaw - lastSentBodyYaw)) > 0.5f
                || bodyYawTick % 20 == 0) {
            TelviVelNetwork.sendToServer(new C2S_BodyYawPacket(bodyYaw));
            lastYawPlayer = mc.player;
            lastSentBodyYaw = bodyYaw;
        }
        povTick++;
        boolean fp = mc.options.getCameraType().isFirstPerson();
        // Unboxes lastPov and compares the values. A perspective switch is sent at once, and the
        // current value is repeated every 20 ticks.
        if (lastPov == null || lastPov != fp || povTick % 20 == 0) {
            TelviVelNetwork.sendToServer(new C2S_PovPacket(fp));
            lastPov = fp;
        }
        boolean grounded = mc.player.onGround();
        if (!grounded) wasAirborne = true;

        // Handle Water Aura - Aqua Jet
        boolean isWaterAura = "water".equalsIgnoreCase(equippedAura) && auraLevel >= 3
                && ((mc.player.isUnderWater() && mc.player.isSwimming()) || clientCharging || lastState);
        // Water aura needs level 3 and either swimming underwater or an open charge or sent state.
        // The last two let a release still reach the server after the player surfaces.
        if (isWaterAura) {
            handleWaterAura(mc);
            // Zeroes the Super Jump zoom and shake at once, so they cannot linger after the aura
            // changes.
            resetFightingAuraVisuals();
        }

        // Handle Flying Aura
        boolean isFlyingAura = "flying".equalsIgnoreCase(equippedAura);
        if (isFlyingAura) {
            handleFlyingAura(mc);
            resetFightingAuraVisuals();
        }

        // Handle Fighting Aura (Super Jump and Double Jump)
        boolean isFightingAura = "fighting".equalsIgnoreCase(equippedAura);
        if (isFightingAura) {
            // Input runs before the visuals and sounds, so those see the charge value updated this
            // same tick.
            handleFightingAura(mc);
            applySuperJumpVisuals(mc);
            applySuperJumpSounds(mc);
        }


        // Handle Fire Aura
        boolean isFireAura = "fire".equalsIgnoreCase(equippedAura);
        if (isFireAura) {
            handleFireAura(mc);
            resetFightingAuraVisuals();
        }

        // Handle every other aura's ability keys.
        handleEnhancedAuras(mc);
        // Called every tick whatever the aura, so phasing can be undone the tick after the aura,
        // level or seal changes.
        applyGhostPhase(mc);

        // Drop an active Spider Climb once climbing is sealed.
        if (SpiderClimbRenderHandler.active && climbSealed()) {
            SpiderClimbRenderHandler.active = false;
        }

        if (wasAirborne && grounded) {
            wasAirborne = false;
        }

        // Reset visuals when none of the water/flying/fighting/fire auras is active
        if (!isWaterAura && !isFlyingAura && !isFightingAura && !isFireAura) {
            // The visual reset runs here for auras with no Super Jump visuals.
            resetFightingAuraVisuals();
        }
    }

    /**
     * Water, flying, fighting and fire are handled in onClientTick, so they have no case here.
     * Unknown names, including "none", do nothing. Uses the default-locale toLowerCase.
     */
    private static void handleEnhancedAuras(Minecraft mc) {
        switch (equippedAura.toLowerCase()) {
            case "ghost":
                handleGhostAura(mc);
                break;
            case "electric":
                handleElectricAura(mc);
                break;
            case "ice":
                handleIceAura(mc);
                break;
            case "psychic":
                handlePsychicAura(mc);
                break;
            case "dark":
                handleDarkAura(mc);
                break;
            case "fairy":
                handleFairyAura(mc);
                break;
            case "dragon":
                handleDragonAura(mc);
                break;
            case "steel":
                handleSteelAura(mc);
                break;
            case "poison":
                handlePoisonAura(mc);
                break;
            case "rock":
                handleRockAura(mc);
                break;
            case "ground":
                handleGroundAura(mc);
                break;
            case "bug":
                handleBugAura(mc);
                break;
            case "normal":
                handleNormalAura(mc);
                break;
            case "grass":
                handleGrassAura(mc);
                break;
            default:
                break;
        }
    }

    // Ghost — toggleable phasing. While active the player ignores block collision
    // (noPhysics) and gravity; Space/Shift rise/sink. Toggle off (or leave aura/level)
    // to exit.
    /** True while ghost phasing is enabled; flipped by the toggle key. */
    private static volatile boolean ghostPhasing = false;
    /** Whether phasing is currently applied to the player; used to detect the off transition. */
    private static boolean ghostPhasingApplied = false;

    /** True while a portal fight is active; set from outside via setPortalFight. */
    private static volatile boolean portalFight = false;

    /**
     * Clearing ghostPhasing is left to applyGhostPhase. On the next tick, phaseSealed() makes
     * `wanted` false, so it restores collision and gravity and drops the toggle.
     */
    public static void setPortalFight(boolean on) {
        // Starting a portal fight seals phasing; re-scan chunks so block collision
        // re-registers around the player.
        if (on && ghostPhasing) {
            // Rebuilds the chunk renders only when phasing was toggled on at the moment the fight
            // starts.
            Minecraft.getInstance().levelRenderer.allChanged();
        }
        // Deactivate Spider Climb when the fight starts.
        if (on) SpiderClimbRenderHandler.active = false;
        portalFight = on;
    }

    /**
     * Public read-only view of the portal-fight flag.
     */
    public static boolean inPortalFight() { return portalFight; }

    /** True while the player is in the anomaly realm (the "pokenomalies" dimension namespace). */
    private static boolean inAnomalyRealm() {
        var level = Minecraft.getInstance().level;
        // Compares only the dimension's namespace, so every dimension under that namespace counts.
        return level != null && "pokenomalies".equals(level.dimension().location().getNamespace());
    }

    /** Phasing is denied during a portal fight and inside the anomaly realm. */
    private static boolean phaseSealed() { return portalFight || inAnomalyRealm(); }

    /** Spider Climb is sealed during a portal fight, and inside the anomaly realm while the
     *  warband state is stale. Creative/spectator bypass the realm check. */
    public static boolean climbSealed() {
        // A portal fight seals climbing in every game mode. The realm check needs a present,
        // non-creative, non-spectator player and stale WarbandState.
        if (portalFight) return true;
        var player = Minecraft.getInstance().player;
        return player != null && !player.isCreative() && !player.isSpectator()
                && inAnomalyRealm() && WarbandState.stale();
    }

    private static void handleGhostAura(Minecraft mc) {
        // Anchor needs level 2 and phasing needs level 3. Each consumeClick call takes at most one
        // queued press per tick.
        if (auraLevel >= 2 && TelviVelSetup.GHOST_ANCHOR_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_GhostAnchorPacket());
        }
        // While sealed, the press is still forwarded to the server but the local toggle is skipped.
        if (auraLevel >= 3 && TelviVelSetup.GHOST_PHASE_KEY.consumeClick()) {
            // While sealed, the press is still forwarded, but the local toggle and chunk rebuild
            // are skipped.
            if (phaseSealed()) {
                TelviVelNetwork.sendToServer(new C2S_GhostPhasePacket());
                return;
            }
            ghostPhasing = !ghostPhasing;
            TelviVelNetwork.sendToServer(new C2S_GhostPhasePacket());
            // allChanged re-scans chunks so collision re-registers around you.
            mc.levelRenderer.allChanged();
        }
    }

    /** True while Phase Shift is on and not sealed. */
    public static boolean isGhostPhasing() {
        // Matches the condition in applyGhostPhase, without its null-player check.
        return ghostPhasing && "ghost".equalsIgnoreCase(equippedAura) && auraLevel >= 3
                && !phaseSealed();
    }

    /**
     * Re-asserts phasing state each client tick. noPhysics makes the player skip
     * collision and setNoGravity stops gravity; the vertical axis is driven by
     * Space/Shift while horizontal momentum is kept.
     */
    private static void applyGhostPhase(Minecraft mc) {
        // Every gate is re-checked each tick. When any one fails, the else branch below exits
        // phasing.
        boolean wanted = ghostPhasing && !phaseSealed() && "ghost".equalsIgnoreCase(equippedAura) && auraLevel >= 3 && mc.player != null;
        if (wanted) {
            var p = mc.player;
            p.noPhysics = true;
            p.setNoGravity(true);
            double vy = 0.0;
            // Shift wins when both keys are held. 0.35 blocks per tick, up or down; with neither
            // key the player holds height.
            if (mc.options.keyShift.isDown()) vy = -0.35;
            else if (mc.options.keyJump.isDown()) vy = 0.35;
            // Keep horizontal momentum but own the vertical axis.
            var m = p.getDeltaMovement();
            p.setDeltaMovement(m.x, vy, m.z);
            // Zeroed each tick so the phased drift does not build up fall distance for a later
            // landing.
            p.fallDistance = 0.0f;
            ghostPhasingApplied = true;
        } else if (ghostPhasingApplied) {
            // Just turned off — clear the toggle and restore collision and gravity.
            ghostPhasing = false;
            if (mc.player != null) {
                mc.player.noPhysics = false;
                mc.player.setNoGravity(false);
            }
            ghostPhasingApplied = false;
        }
    }

    private static void handleElectricAura(Minecraft mc) {
        // Level 2 unlocks the surge key and level 3 the dynamo. This gate pattern repeats in the
        // handlers below.
        if (auraLevel >= 2 && TelviVelSetup.ELECTRIC_SURGE_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_ElectricZapPacket());
        }
        if (auraLevel >= 3 && TelviVelSetup.ELECTRIC_DYNAMO_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_ElectricDynamoPacket());
        }
    }

    private static void handleIceAura(Minecraft mc) {
        if (auraLevel >= 2 && TelviVelSetup.ICE_SCULPT_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_IceSculptPacket());
        }
        if (auraLevel >= 3 && TelviVelSetup.ICE_GLACIATE_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_GlaciatePacket());
        }
    }

    private static void handlePsychicAura(Minecraft mc) {
        if (auraLevel >= 2 && TelviVelSetup.PSYCHIC_TELEPORT_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_PsychicTeleportPacket());
        }
        if (auraLevel >= 3 && TelviVelSetup.PSYCHIC_CLAIRVOYANCE_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_ClairvoyancePacket());
        }
    }

    private static void handleDarkAura(Minecraft mc) {
        if (auraLevel >= 2 && TelviVelSetup.DARK_SHADOWSTEP_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_ShadowStepPacket());
        }
        if (auraLevel >= 3 && TelviVelSetup.DARK_MATTER_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_DarkMatterPacket());
        }
    }

    private static void handleFairyAura(Minecraft mc) {
        // Fairy has a single level-2 ability here.
        if (auraLevel >= 2 && TelviVelSetup.FAIRY_WISH_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_WishPacket());
        }
    }

    private static void handleDragonAura(Minecraft mc) {
        if (auraLevel >= 2 && TelviVelSetup.DRAGON_RUSH_KEY.consumeClick()) {
            // The packet always carries true. No release is ever sent from here.
            TelviVelNetwork.sendToServer(new C2S_DragonRushPacket(true));
        }
        if (auraLevel >= 3 && TelviVelSetup.DRAGON_OUTRAGE_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_OutragePacket());
        }
    }

    private static void handleSteelAura(Minecraft mc) {
        if (auraLevel >= 2 && TelviVelSetup.STEEL_METALSENSE_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_MetalSensePacket());
        }
        if (auraLevel >= 3 && TelviVelSetup.STEEL_MAGNETRISE_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_MagnetRisePacket());
        }
    }

    private static void handlePoisonAura(Minecraft mc) {
        // Poison's only ability here is gated at level 3, and it carries a unit-length look vector
        // so the server knows the direction.
        if (auraLevel >= 3 && TelviVelSetup.POISON_SLUDGEBOMB_KEY.consumeClick()) {
            // Send player's look vector for directional bomb
            var look = mc.player.getLookAngle().normalize();
            TelviVelNetwork.sendToServer(new C2S_SludgeBombPacket(look.x, look.y, look.z));
        }
    }

    private static void handleRockAura(Minecraft mc) {
        if (auraLevel >= 2 && TelviVelSetup.ROCK_STONEPATH_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_StonePathPacket());
        }
        if (auraLevel >= 3 && TelviVelSetup.ROCK_BOULDER_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_BoulderPacket());
        }
    }

    private static void handleGroundAura(Minecraft mc) {
        // Uses isDown, not consumeClick, so a dig packet is sent every tick while the key is held.
        // Nothing is sent while a screen is open.
        if (auraLevel >= 2 && mc.screen == null && TelviVelSetup.GROUND_DIG_KEY.isDown()) {
            TelviVelNetwork.sendToServer(new C2S_DigPacket());
        }
        if (auraLevel >= 3 && TelviVelSetup.GROUND_EARTHQUAKE_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_EarthquakePacket());
        }
    }

    private static void handleBugAura(Minecraft mc) {
        // The local render flag flips only when unsealed, but the packet is sent either way.
        if (auraLevel >= 2 && TelviVelSetup.BUG_SPIDERCLIMB_KEY.consumeClick()) {
            // Toggle the local climb render state unless sealed; the press is always
            // forwarded to the server.
            if (!climbSealed()) SpiderClimbRenderHandler.active = !SpiderClimbRenderHandler.active;
            TelviVelNetwork.sendToServer(new C2S_SpiderClimbPacket());
        }
        if (auraLevel >= 3 && TelviVelSetup.BUG_QUIVERDANCE_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_QuiverDancePacket());
        }
    }

    private static void handleNormalAura(Minecraft mc) {
        if (auraLevel >= 2 && TelviVelSetup.NORMAL_EXTREMESPEED_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_ExtremeSpeedPacket());
        }
        if (auraLevel >= 3 && TelviVelSetup.NORMAL_METRONOME_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_MetronomePacket());
        }
    }

    private static void handleGrassAura(Minecraft mc) {
        if (auraLevel >= 2 && TelviVelSetup.GRASS_OVERGROWTH_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_OvergrowthPacket());
        }
        if (auraLevel >= 3 && TelviVelSetup.GRASS_SWEET_SCENT_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_SweetScentPacket());
        }
    }

    /**
     * Does not touch chargeToastActive or the double-jump state.
     */
    private static void resetFightingAuraVisuals() {
        superJumpCharging = false;
        superJumpCharge = 0;
        superJumpLastState = false;
        fovBoost = 0.0f;
        shakeTicks = 0;
        superJumpSoundTick = 0;
        // Double jump doesn't have visuals to reset
    }

    /**
     * The fields are refreshed every tick the caller charges. One ChargeToast instance is queued,
     * found by class and TOKEN, so repeated calls do not stack toasts.
     */
    private static void showChargeToast(Minecraft mc, String label, float frac, int color) {
        chargeToastActive = true;
        chargeToastFraction = frac;
        chargeToastLabel = label;
        chargeToastColor = color;

        // Queue the actual ToastComponent once so its render() runs in the toast
        // phase at true GUI scale.
        var toasts = mc.getToasts();
        if (toasts.getToast(com.telvivel.mod.client.ChargeToast.class, com.telvivel.mod.client.ChargeToast.TOKEN) == null) {
            toasts.addToast(new com.telvivel.mod.client.ChargeToast());
        }
    }

    /**
     * startedThisTick catches a press and release that both happen between ticks: state is true
     * for that one tick, and the next tick sends false.
     */
    private static void handleWaterAura(Minecraft mc) {
        boolean startedThisTick = com.telvivel.mod.TelviVelSetup.AQUA_JET_KEY.consumeClick();
        boolean held = com.telvivel.mod.TelviVelSetup.AQUA_JET_KEY.isDown();
        boolean state = startedThisTick || held;

        // Charging needs the key held and the player underwater. Surfacing with the key still held
        // takes the else path, which plays the launch sound and clears the charge. The server
        // state keeps following the key.
        if (held && mc.player.isUnderWater()) {
            clientCharging = true;
            clientCharge = Math.min(MAX_CHARGE, clientCharge + 1);
            showChargeToast(mc, "Aqua Jet", clientCharge / (float) MAX_CHARGE, 0x2FA3FF);

            // Charging sounds - periodic bubble pops getting more intense
            chargeSoundTick++;
            // Bubble pops come every 4th tick and stop at full charge. At charge 20 the pitch is
            // 0.6 + 0.5 × 0.8 = 1.0 and the volume is 0.3 + 0.5 × 0.5 = 0.55.
            if (chargeSoundTick % 4 == 0 && clientCharge < MAX_CHARGE) {
                float pitch = 0.6f + (clientCharge / (float)MAX_CHARGE) * 0.8f;
                float volume = 0.3f + (clientCharge / (float)MAX_CHARGE) * 0.5f;
                mc.player.playSound(net.minecraft.sounds.SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, volume, pitch);
            }

            // Full charge announcement sound
            if (clientCharge == MAX_CHARGE && !chargeFullAnnounced) {
                chargeFullAnnounced = true;
                mc.player.playSound(net.minecraft.sounds.SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.8f, 1.4f);
            }
        } else {
            // Released the key - play launch sound
            if (clientCharging && clientCharge > 0) {
                // A full charge gives pitch 1.4 and volume 1.2. A charge of 10 gives 0.95 and
                // 0.825.
                float pitch = 0.8f + (clientCharge / (float)MAX_CHARGE) * 0.6f;
                float volume = 0.7f + (clientCharge / (float)MAX_CHARGE) * 0.5f;
                mc.player.playSound(net.minecraft.sounds.SoundEvents.DOLPHIN_ATTACK, volume, pitch);
            }
            clientCharging = false;
            clientCharge = 0;
            chargeSoundTick = 0;
            chargeFullAnnounced = false;
            chargeToastActive = false;
        }

        // Only changes are sent, so the server sees one true on press and one false on release.
        if (state != lastState) {
            TelviVelNetwork.sendToServer(new C2S_AquaJetPacket(state));
            lastState = state;
        }
    }

    /**
     * Super Jump and kick dash need level 2. Double jump, wall kick and ground slam need level 3.
     */
    private static void handleFightingAura(Minecraft mc) {
        if (!"fighting".equalsIgnoreCase(equippedAura)) {
            return;
        }

        if (auraLevel >= 2) {
            boolean startedThisTick = com.telvivel.mod.TelviVelSetup.SUPER_JUMP_KEY.consumeClick();
            boolean held = com.telvivel.mod.TelviVelSetup.SUPER_JUMP_KEY.isDown();
            boolean state = startedThisTick || held;

            // Charging needs the key held on the ground. Leaving the ground while holding takes
            // the release path, while the server state stays true until the key is let go.
            if (held && mc.player.onGround()) {
                superJumpCharging = true;
                superJumpCharge = Math.min(MAX_CHARGE, superJumpCharge + 1);
                showChargeToast(mc, "Super Jump", superJumpCharge / (float) MAX_CHARGE, 0xF24A2A);
            } else {
                // On release, play a short strong impact, start tiny shake, and reset visuals
                if (superJumpCharging && superJumpCharge > 0) {
                    // Starts six ticks of camera shake, counted down in applySuperJumpVisuals. The
                    // impact pitch rises to 1.5 at full charge: 1.0 + 1.0 × 0.5.
                    shakeTicks = 6;
                    mc.player.playSound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 1.0f + (superJumpCharge / (float)MAX_CHARGE) * 0.5f);
                }
                superJumpCharging = false;
                superJumpCharge = 0;
                chargeToastActive = false;
            }

            if (state != superJumpLastState) {
                TelviVelNetwork.sendToServer(new C2S_SuperJumpPacket(state));
                superJumpLastState = state;
            }
        }

        if (auraLevel >= 2 && TelviVelSetup.KICK_DASH_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_KickDashPacket());
        }

        if (auraLevel >= 3) {
            // Double jump: fires on a fresh press while falling, unless the key has been
            // held since leaving the ground.
            boolean held = TelviVelSetup.DOUBLE_JUMP_KEY.isDown();
            boolean grounded = mc.player.onGround();
            boolean falling = mc.player.getDeltaMovement().y < 0.0;
            if (grounded && held) spaceWasHeldOnGround = true;
            if (!grounded && !held) spaceWasHeldOnGround = false;
            // Trace: pressing on the ground sets the block, and it stays set while the key is held
            // into the air. Releasing in the air clears it, and a new press while falling fires
            // once. A press while still rising does not fire, and holding it past the apex won't
            // either, because doubleJumpLastState is already true.
            if (!grounded && falling && !spaceWasHeldOnGround && held && !doubleJumpLastState) {
                TelviVelNetwork.sendToServer(new C2S_DoubleJumpPacket());
            }
            doubleJumpLastState = held;
        }

        if (auraLevel >= 3 && TelviVelSetup.WALL_KICK_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_WallKickPacket());
        }

        if (auraLevel >= 3 && TelviVelSetup.GROUND_SLAM_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_GroundSlamPacket());
        }

    }

    private static void applySuperJumpVisuals(Minecraft mc) {
        // Smooth zoom: increase FOV a bit while charging, ease back when not
        if (superJumpCharging) {
            // Aims for up to a 25% FOV boost at full charge. At charge 20 the target is 0.125.
            float target = (superJumpCharge / (float)MAX_CHARGE) * 0.25f; // up to +25% FOV
            // Closes a quarter of the gap each tick, so the first tick from 0 toward 0.25 gives
            // 0.0625.
            fovBoost = Mth.lerp(0.25f, fovBoost, target);
        } else {
            // Eases out by 35% per tick: 0.25 becomes 0.1625, then about 0.106. This runs only
            // while the fighting aura is equipped; otherwise the reset zeroes it at once.
            fovBoost = Mth.lerp(0.35f, fovBoost, 0.0f);
        }

        // Camera shake on release for a few ticks
        if (shakeTicks > 0) {
            shakeTicks--;
            // Very small yaw/pitch jiggle
            double amp = 0.15; // degrees
            // Each offset falls in [-0.075, 0.075) degrees. The player's rotation itself is
            // changed, not just the camera.
            double dyaw = (mc.level.random.nextDouble() - 0.5) * amp;
            double dpitch = (mc.level.random.nextDouble() - 0.5) * amp;
            mc.player.setYRot(mc.player.getYRot() + (float)dyaw);
            mc.player.setXRot(mc.player.getXRot() + (float)dpitch);
        }
    }

    /**
     * Runs after handleFightingAura, so it sees this tick's charge. The counter restarts whenever
     * charging stops.
     */
    private static void applySuperJumpSounds(Minecraft mc) {
        if (!superJumpCharging) { superJumpSoundTick = 0; return; }
        superJumpSoundTick++;
        float t = (superJumpCharge / (float) MAX_CHARGE);
        // Periodic subtle charge cues
        if (superJumpSoundTick % 4 == 0 && superJumpCharge < MAX_CHARGE) {
            // At t = 0.5 the pitch is 0.7 and the volume 0.5. Both are scaled down further in the
            // call below: 0.42 and 0.2.
            float pitch = 0.5f + t * 0.4f; // lower pitches
            float vol = 0.2f + t * 0.6f;
            mc.player.playSound(net.minecraft.sounds.SoundEvents.ANVIL_LAND, vol * 0.4f, pitch * 0.6f);
        }
        // Quiet thump every tick while charging
        mc.player.playSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.25f, 1.4f);
    }


    private static void handleFireAura(Minecraft mc) {
        // A level-2 gate on the only fire ability handled here.
        if (!"fire".equalsIgnoreCase(equippedAura)) return;
        if (auraLevel >= 2 && TelviVelSetup.FIRE_IGNITION_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_FireIgnitionPacket());
        }
    }

    
    /**
     * Last glide state sent, so a glide packet goes out only when the key changes.
     */
    private static boolean lastGlideState = false;

    /**
     * The flying abilities have no auraLevel gate here. Slow fall, hover and dash each take one
     * click per tick, while glide is sent on edges of the held key.
     */
    private static void handleFlyingAura(Minecraft mc) {
        // Slow Fall (tap)
        if (com.telvivel.mod.TelviVelSetup.FLYING_SLOWFALL_KEY.consumeClick()) {
            // Slow fall is a tap: one packet per consumed click.
            TelviVelNetwork.sendToServer(new C2S_FlyingSlowFallPacket());
        }
        // Gliding (hold)
        boolean gliding = com.telvivel.mod.TelviVelSetup.FLYING_GLIDE_KEY.isDown();
        if (gliding != lastGlideState) {
            TelviVelNetwork.sendToServer(new C2S_FlyingGlidePacket(gliding));
            lastGlideState = gliding;
        }
        // Hover (tap)
        if (com.telvivel.mod.TelviVelSetup.FLYING_HOVER_KEY.consumeClick()) {
            TelviVelNetwork.sendToServer(new C2S_FlyingHoverPacket());
        }
        // Air Dash (tap) using player's look direction
        if (com.telvivel.mod.TelviVelSetup.FLYING_DASH_KEY.consumeClick()) {
            // The dash direction is the normalized look vector, split into three doubles.
            var p = mc.player;
            var look = p.getLookAngle().normalize();
            TelviVelNetwork.sendToServer(new C2S_FlyingDashPacket(look.x, look.y, look.z));
        }
    }
}
