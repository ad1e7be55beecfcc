package com.telvivel.mod.client.title;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.opengl.GL11;

/**
 * Animated title-screen backdrop.
 *
 * Orchestration only: the work lives in {@link SceneLayout} (per-frame state shared by the
 * layers), {@link ValleyRenderer} (terrain) and {@link ActorDirector} (all mobs). Every
 * optional layer is wrapped in a LayerGuard; once the valley is enabled, render() always
 * ends with the shared render-state fence.
 */
public final class LivingWorld {

	// Flat-sky fallback gradient. ARGB, since these feed GuiGraphics.fillGradient directly.
	public static final int FALLBACK_TOP = 0xFF86B2DE;
	public static final int FALLBACK_BOTTOM = 0xFFCFDDE6;

	private static final SceneLayout LAYOUT = new SceneLayout();
	private static final ValleyRenderer VALLEY = new ValleyRenderer();
	/**
	 * A valley failure disposes its resources once the guard trips.
	 */
	private static final LayerGuard G_VALLEY = new LayerGuard("valley").onFailure(LivingWorld::disposeValley);
	private static final ActorDirector ACTORS = new ActorDirector();
	private static final LayerGuard G_ACTORS = new LayerGuard("actors").onFailure(LivingWorld::releaseActors);

	// Contact blob data: filled each frame by ActorDirector.update, handed to the valley
	// renderer, and zeroed whenever the actor update doesn't run.
	private static final float[] BLOB_A = new float[12];
	private static final float[] BLOB_B = new float[12];
	/**
	 * Layers are built once as constants so no lambda is allocated per frame.
	 */
	private static final LayerGuard.Layer VALLEY_LAYER = s ->
		VALLEY.render(s.t, s.mouseX, s.mouseY, s.dt, s.target, s.viewport);
	private static final LayerGuard.Layer LIFE_UPDATE = s ->
		ACTORS.update(s, VALLEY.actorProgram() != 0, BLOB_A, BLOB_B);
	private static final LayerGuard.Layer LIFE_LAYER = s -> ACTORS.draw(s, VALLEY);

	private static boolean resourcesLoaded;

	private LivingWorld() {
	}

	/** Drops the GPU resources of every layer; failures are swallowed. */
	public static void releaseAll() {
		releaseValley();
		releaseActors();
		try {
			PrimeTitleArt.releaseTextures();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Resource-reload hook. The very first reload of the process is swallowed. Later
	 * reloads dispose the valley, actors and textures; the disposal is recorded as a
	 * render call so it runs on the render thread, and the next frame builds fresh state.
	 * Failures contained.
	 */
	static void reloaded() {
		// The first reload is the initial resource load, so there is nothing built yet to dispose.
		if (!resourcesLoaded) {
			resourcesLoaded = true;
			return;
		}
		try {
			// GPU disposal must happen on the render thread, so it is queued rather than run here.
			RenderSystem.recordRenderCall(() -> {
				disposeValley();
				VALLEY.forgetSource();
				releaseActors();
				try {
					PrimeTitleArt.releaseTextures();
					PrimeTitleArt.forgetResources();
				} catch (Throwable ignored) {
				}
			});
		} catch (Throwable ignored) {
		}
	}

	/** Preloads the actor stack unless its guard has disabled it. */
	public static void preload() {
		if (G_ACTORS.disabled()) {
			return;
		}
		try {
			ACTORS.preload();
		} catch (Throwable ignored) {
		}
	}

	private static void releaseActors() {
		try {
			ACTORS.release();
		} catch (Throwable ignored) {
		}
	}

	private static void releaseValley() {
		try {
			VALLEY.release();
		} catch (Throwable ignored) {
		}
	}

	private static void disposeValley() {
		try {
			VALLEY.dispose();
		} catch (Throwable ignored) {
		}
	}

	public static void render(GuiGraphics g, int w, int h) {
		// Defaults to the screen centre, used when the mouse lookup throws.
		float mx = w * 0.5f, my = h * 0.5f;
		try {
			Minecraft mc = Minecraft.getInstance();
			Window win = mc.getWindow();
			// Mouse position is in window pixels; scaling by w over the screen width maps it into
			// GUI units, e.g. 960 of 1920 at w=480 gives 240. Max(1, …) guards a zero-size window.
			mx = (float) (mc.mouseHandler.xpos() * w / Math.max(1, win.getScreenWidth()));
			my = (float) (mc.mouseHandler.ypos() * h / Math.max(1, win.getScreenHeight()));
		} catch (Throwable ignored) {
		}
		render(g, w, h, mx, my);
	}

	public static void render(GuiGraphics g, int w, int h, float mouseX, float mouseY) {
		if (w <= 0 || h <= 0) return;
		// Clock first, so every layer this frame sees the same time step.
		WorldClock.update();
		LAYOUT.update(g, w, h, mouseX, mouseY);

		boolean valley = !G_VALLEY.disabled() && !VALLEY.failed();

		// Flat-sky fallback: shown whenever the valley isn't fully in.
		if (!valley || VALLEY.shown() < 1f) {
			g.fillGradient(0, 0, w, h, FALLBACK_TOP, FALLBACK_BOTTOM);
		}
		// Flushed before the early return so the fallback is drawn even when the valley is off.
		g.flush();
		if (!valley) return;

		try {
			// Actors update first (filling the contact blobs), then the valley draws; the
			// actors are drawn only once the valley is showing.
			boolean actorsAlive = false;
			if (!G_ACTORS.disabled()) {
				actorsAlive = G_ACTORS.run(LIFE_UPDATE, LAYOUT);
			}
			// Stale blob data from a failed or disabled actor update would otherwise leave contact
			// shadows under mobs that are not drawn.
			if (!actorsAlive) {
				Arrays.fill(BLOB_A, 0f);
				Arrays.fill(BLOB_B, 0f);
			}
			VALLEY.setContactBlobs(BLOB_A, BLOB_B);
			// Actors draw only after a successful valley pass with some visibility, so they never
			// float over the flat sky.
			if (G_VALLEY.run(VALLEY_LAYER, LAYOUT) && VALLEY.shown() > 0f) {
				G_ACTORS.run(LIFE_LAYER, LAYOUT);
			}
		} finally {
			// Runs even when a layer throws, keeping GL state valid for the menu drawn afterwards.
			end();
		}
	}

	/**
	 * Shared render-state fence. Runs after every valley-enabled frame, including when a
	 * layer throws, so a renderer failure never leaves GL state corrupted for menu rendering.
	 */
	private static void end() {
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
		RenderSystem.disableScissor();
		RenderSystem.depthMask(true);
		// ON_OSX is passed as the error-check flag for the clear.
		RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT,
			net.minecraft.client.Minecraft.ON_OSX);
		RenderSystem.enableDepthTest();
		RenderSystem.enableCull();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
	}
}
