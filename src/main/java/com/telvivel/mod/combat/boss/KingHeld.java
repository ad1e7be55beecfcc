package com.telvivel.mod.combat.boss;

import net.minecraft.util.Mth;

/**
 * The hollow king's hold on the player: held means riding a custom-named
 * {@code prime.kingseat*} ArmorStand. While the local player rides the bite
 * seat, the screen fades to a dark maw red.
 */
public final class KingHeld {
	private static final String SEAT_NAME = "prime.kingseat";
	private static final String BITE_NAME = "prime.kingseat.bite";
	private static final net.minecraft.resources.ResourceLocation MAW_LAYER =
			net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("telvivel", "king_maw");

	private KingHeld() {
	}

	private static float fade;
	private static float fadePrev;
	private static int biteSince = -1;
	private static int tick;
	/** Ramp the maw up over this many ticks (1.5s). */
	private static final int DRAW_IN = 30;
	/** Maximum maw opacity. */
	private static final float FADE_MAX = 0.985F;
	private static final float FADE_OUT_PER_TICK = 0.2F;
	/** Dark maw red (RGB). */
	private static final int MAW_RED = 0x1C0003;

	/** True when the entity rides a king seat (including the bite seat). */
	public static boolean isHeld(net.minecraft.world.entity.Entity entity) {
		return entity != null && entity.isPassenger() && isSeat(entity.getVehicle());
	}

	/** isHeld for the LOCAL player. */
	public static boolean isLocalHeld() {
		return isHeld(net.minecraft.client.Minecraft.getInstance().player);
	}

	/** Any custom-named {@code prime.kingseat*} stand. */
	public static boolean isSeat(net.minecraft.world.entity.Entity vehicle) {
		// Any stand whose name starts with the prefix counts, so the bite seat is a seat too.
		return vehicle instanceof net.minecraft.world.entity.decoration.ArmorStand stand
				&& stand.getCustomName() != null && stand.getCustomName().getString().startsWith(SEAT_NAME);
	}

	/** True while the entity rides the {@code prime.kingseat.bite} stand. */
	private static boolean beingBitten(net.minecraft.world.entity.Entity entity) {
		// The bite seat needs an exact name match, unlike isSeat's prefix match.
		return entity != null && entity.isPassenger() && entity.getVehicle() instanceof net.minecraft.world.entity.decoration.ArmorStand stand
				&& stand.getCustomName() != null && BITE_NAME.equals(stand.getCustomName().getString());
	}

	/** Cancel any dismount from a live king seat. */
	public static void onMount(net.neoforged.neoforge.event.entity.EntityMountEvent event) {
		// Only dismounts are cancelled, and only while the seat stand is alive. Once it dies, the
		// rider can leave.
		if (!event.isMounting() && isSeat(event.getEntityBeingMounted()) && event.getEntityBeingMounted().isAlive()) {
			event.setCanceled(true);
		}
	}

	/** Advance the fade: ramp up as progress^2 while being bitten, and fade
	 *  out quickly once released. */
	public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
		// This counter is local to this class and only measures how long the bite has lasted.
		tick++;
		fadePrev = fade;
		net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
		if (player != null && beingBitten(player)) {
			// The start tick is recorded on the first bitten tick. Leaving the seat resets it, so
			// a new bite ramps from zero again.
			if (biteSince < 0) {
				biteSince = tick;
			}
			float progress = Mth.clamp((tick - biteSince) / (float) DRAW_IN, 0.0F, 1.0F);
			// The fade is quadratic: at 15 of 30 ticks, progress is 0.5 and fade is 0.985 * 0.25 ≈
			// 0.246.
			fade = FADE_MAX * (progress * progress);
		} else {
			biteSince = -1;
			// Fading out drops 0.2 per tick, so from full opacity it clears in 5 ticks.
			fade = Math.max(0.0F, fade - FADE_OUT_PER_TICK);
		}
	}

	/** Registers the maw overlay above all other GUI layers. */
	public static void onRegisterLayers(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent event) {
		event.registerAboveAll(MAW_LAYER, KingHeld::renderMaw);
	}

	/** Full-screen maw-red fill at the interpolated fade opacity. */
	private static void renderMaw(net.minecraft.client.gui.GuiGraphics graphics, net.minecraft.client.DeltaTracker delta) {
		// The fade is interpolated between ticks so it changes smoothly at frame rate.
		float f = Mth.lerp(delta.getGameTimeDeltaPartialTick(false), fadePrev, fade);
		if (f <= 0.002F) {
			return;
		}
		int a = Math.round(Mth.clamp(f, 0.0F, 1.0F) * 255.0F);
		// The colour is 0xAARRGGBB. The low 24 bits hold MAW_RED, so the alpha only fits when
		// shifted into the top byte.
		graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (a << 24) | MAW_RED);
	}
}
