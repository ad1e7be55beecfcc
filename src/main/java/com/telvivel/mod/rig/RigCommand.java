/*
 * Registers a client-only /primerig command tree whose subcommands either flip or set static
 * tuning fields on PokemonRig and RigGestures, or print rig diagnostics. Diagnostic and gesture
 * commands first pick a target: nearest() finds the closest client Pokémon within 12 blocks, and
 * the ga branch uses WorldBossGiant.current(). Findings go to the log with a "[Rig]" prefix and to
 * the local player's chat through msg(). Each executor returns 1 when it acted and 0 when it found
 * no target or model data, and Brigadier reports that as the command result.
 */
package com.telvivel.mod.rig;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.mod.combat.fx.WorldBossGiant;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code /primerig} — in-game adjustments and diagnostics for the Pokémon rig,
 * aimed at the nearest Pokémon or at the World Boss giant.
 *
 * <p>Only <b>client</b> commands are registered.</p>
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class RigCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger("TelviVel");

    private RigCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        // Brigadier parses each argument and enforces its range before any executes lambda runs,
        // so out-of-range input is rejected and never reaches these bodies.
        event.getDispatcher().register(Commands.literal("primerig")
                .then(Commands.literal("dump").executes(ctx -> dump()))
                .then(Commands.literal("sidecheck").executes(ctx -> sideCheck()))
                .then(Commands.literal("swing")
                        .then(Commands.argument("side", StringArgumentType.word())
                                .executes(ctx -> swing(StringArgumentType.getString(ctx, "side")))))
                .then(Commands.literal("sign").executes(ctx -> {
                    // Negating flips the sign on each call, so a second call restores the previous
                    // value, for example 1 to -1 and back to 1.
                    PokemonRig.swingSign = -PokemonRig.swingSign;
                    msg("§d◈ Rig §7swing sign is now " + PokemonRig.swingSign);
                    return 1;
                }))
                .then(Commands.literal("axis").then(Commands.argument("axis", StringArgumentType.word()).executes(ctx -> {
                    String a = StringArgumentType.getString(ctx, "axis").toLowerCase();
                    PokemonRig.swingAxis = a.startsWith("x") ? 0 : a.startsWith("y") ? 1 : a.startsWith("z") ? 2 : -1;
                    msg("§d◈ Rig §7swing axis is now " + (PokemonRig.swingAxis < 0 ? "auto" : String.valueOf("XYZ".charAt(PokemonRig.swingAxis))));
                    return 1;
                })))
                .then(Commands.literal("twist").executes(ctx -> {
                    // Same toggle as the sign subcommand, applied to the torso twist sign.
                    PokemonRig.twistSign = -PokemonRig.twistSign;
                    msg("§d◈ Rig §7torso twist sign is now " + PokemonRig.twistSign);
                    return 1;
                }))
                .then(Commands.literal("up").then(Commands.argument("axis", StringArgumentType.word()).executes(ctx -> {
                    String a = StringArgumentType.getString(ctx, "axis").toLowerCase();
                    // Uses the same first-letter mapping as the axis subcommand but stores the
                    // result in upAxis.
                    PokemonRig.upAxis = a.startsWith("x") ? 0 : a.startsWith("y") ? 1 : a.startsWith("z") ? 2 : -1;
                    msg("§d◈ Rig §7up axis is now " + (PokemonRig.upAxis < 0 ? "auto" : String.valueOf("XYZ".charAt(PokemonRig.upAxis))));
                    return 1;
                })))
                .then(Commands.literal("power").then(Commands.argument("value", FloatArgumentType.floatArg(0.2f, 5f)).executes(ctx -> {
                    // The value is already clamped by floatArg to the range 0.2 to 5.
                    RigGestures.power = FloatArgumentType.getFloat(ctx, "value");
                    msg("§d◈ Rig §7swing power is now §f" + RigGestures.power + "§7 (5 = the shipped punch)");
                    return 1;
                })))
                .then(Commands.literal("trace").executes(ctx -> {
                    // Flips the flag on each call; the chat text reports the new state.
                    PokemonRig.trace = !PokemonRig.trace;
                    msg("§d◈ Rig §7trace " + (PokemonRig.trace
                            ? "§aON §7- one [Rig] log line per tick per swinging body" : "§coff"));
                    return 1;
                }))
                // Toggles a continuous swing on every resolved limb.
                .then(Commands.literal("wobble").executes(ctx -> {
                    PokemonRig.wobble = !PokemonRig.wobble;
                    msg("§d◈ Rig §7wobble " + (PokemonRig.wobble
                            ? "§aON §7- every resolved limb swings continuously" : "§coff"));
                    return 1;
                }))
                // World-Boss Global Attack gestures: describe them, or request a pose dump at a given tau.
                .then(Commands.literal("ga")
                        .executes(ctx -> globalAttack())
                        .then(Commands.literal("dump")
                        .then(Commands.argument("tau", FloatArgumentType.floatArg(0f, 190f))
                        .executes(ctx -> globalDump(FloatArgumentType.getFloat(ctx, "tau")))))));
    }

    // Writes the giant's gesture description to both the log and chat.
    private static int globalAttack() {
        // A null boss means no giant is tracked on this client, so the command fails with 0.
        final PixelmonEntity boss = WorldBossGiant.current();
        if (boss == null) {
            msg("§cNo World Boss giant on this client.");
            return 0;
        }
        final List<String> lines = GlobalGesture.describe(boss);
        for (final String l : lines) {
            LOGGER.info("[Rig] {}", l);
            msg("§7" + l);
        }
        return 1;
    }

    // Asks for the giant's pose at the given tau to be logged on its next frame.
    private static int globalDump(float inTau) {
        final PixelmonEntity boss = WorldBossGiant.current();
        if (boss == null) {
            msg("§cNo World Boss giant on this client.");
            return 0;
        }
        // Only queues the request; the pose itself is logged later, when the giant renders its
        // next frame.
        GlobalGesture.requestDump(boss, inTau);
        msg("§d◈ Rig §7Global Attack dump at tau " + inTau + " goes to the log on the giant's next frame.");
        return 1;
    }

    /**
     * Scans a cube 24 blocks wide around the player's eyes, excluding the player, and returns null
     * when there is no player or level yet.
     */
    private static AbstractClientEntity nearest() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        Vec3 eye = mc.player.getEyePosition();
        AbstractClientEntity best = null;
        // Starting at 144 (12 squared) also drops cube corners farther than 12 blocks, so the
        // search is effectively a sphere.
        double bestD = 12 * 12;
        for (Entity e : mc.level.getEntities(mc.player,
                new AABB(eye.subtract(12, 12, 12), eye.add(12, 12, 12)))) {
            if (e instanceof AbstractClientEntity p) {
                double d = e.distanceToSqr(eye);
                // A strict less-than keeps the first entity found when two are equally close.
                if (d < bestD) { bestD = d; best = p; }
            }
        }
        return best;
    }

    private static int dump() {
        AbstractClientEntity p = nearest();
        if (p == null) { msg("§cNo Pokémon within 12 blocks."); return 0; }
        // Both null and an empty list are treated as "no model data".
        List<ModelData> models = p.getModel();
        if (models == null || models.isEmpty()) { msg("§cThat Pokémon has no model data."); return 0; }
        String who = p.getName().getString();
        // The full node tree goes to the log; chat carries only the resolved lines.
        LOGGER.info("[Rig] ===== {} =====", who);
        int limbs = 0;
        for (ModelData data : models) {
            // Every described line goes to the log, but only lines with the listed prefixes are
            // echoed to chat and counted.
            for (String line : PokemonRig.describe(data, p)) {
                LOGGER.info("[Rig] {}", line);
                if (line.startsWith("LIMB") || line.startsWith("LEG") || line.startsWith("HEAD")
                        || line.startsWith("meshes") || line.startsWith("axes")) {
                    msg("§7" + line);
                    limbs++;
                }
            }
        }
        // The current hand positions next to the body position.
        Vec3 hr = RigPose.part(p.getId(), PokemonRig.Role.HAND_R);
        Vec3 hl = RigPose.part(p.getId(), PokemonRig.Role.HAND_L);
        String hands = "hands: R=" + fmt(hr) + " L=" + fmt(hl) + " body=" + fmt(p.position());
        LOGGER.info("[Rig] {}", hands);
        msg("§d◈ Rig §f" + who + "§7 — full node tree in the log. " + hands);
        // Render-path diagnostics.
        if (PokemonRig.hookCalls == 0) {
            msg("§cThe render hook has never run - the mixin did not apply. Tell me.");
        } else if (PokemonRig.snapshotHits == 0) {
            msg("§cNo pose snapshot has ever matched - the render type mixin did not apply. Tell me.");
        }
        // limbs counts every line forwarded to chat, including "meshes" and "axes" lines, not only
        // LIMB lines.
        if (limbs <= 3) {
            msg("§7No limb resolved: the node names carry none of the words the resolver knows. Send me the log's tree.");
        }
        return 1;
    }

    // Side check on the first model of the nearest Pokémon.
    private static int sideCheck() {
        AbstractClientEntity p = nearest();
        if (p == null) { msg("§cNo Pokémon within 12 blocks."); return 0; }
        List<ModelData> models = p.getModel();
        if (models == null || models.isEmpty()) { msg("§cThat Pokémon has no model data."); return 0; }
        // Only the first model of the list is checked, unlike dump, which walks them all.
        for (String line : PokemonRig.sideCheck(models.get(0), p)) {
            LOGGER.info("[Rig] {}", line);
            msg("§7" + line);
        }
        return 1;
    }

    private static int swing(String raw) {
        AbstractClientEntity p = nearest();
        if (p == null) { msg("§cNo Pokémon within 12 blocks."); return 0; }
        // Any side word starting with "l" gives -1, and anything else, such as "right", gives 1.
        RigGestures.punch(p.getId(), raw.toLowerCase().startsWith("l") ? -1 : 1, 44);
        msg("§d◈ Rig §7test punch on §f" + p.getName().getString());
        return 1;
    }

    private static String fmt(Vec3 v) {
        // String.format uses the default locale, so the decimal separator can be a comma. For
        // example, (1.0, 2.5, 3.0) prints as "(1.00, 2.50, 3.00)".
        return v == null ? "none" : String.format("(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    private static void msg(String s) {
        // With no local player the chat message is dropped, while the callers' log lines are still
        // written.
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.displayClientMessage(Component.literal(s), false);
        }
    }
}
