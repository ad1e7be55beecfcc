package com.telvivel.mod.combat.boss;

import com.telvivel.mod.combat.boss.geo.SovereignEntity;
import com.telvivel.mod.combat.fx.BossAuras;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The hollow king's eyes: the eye bones are scaled up while the king is
 * enraged, and can be hidden on demand.
 */
public final class KingEyes {

	private static final String KING = "hollow_king";
	/** Eye scale while the king is enraged. */
	private static final float SECOND_HALF_BURN = 1.25F;
	/** Upper bound for the eye bone scale. */
	private static final float MAX_BURN = 1.85F;

	private KingEyes() {
	}

	/** Target eye scale for the king right now. */
	private static float burn(SovereignEntity king) {
		// When not enraged the target is 1.0, which puts the eyes back to normal size.
		return BossAuras.isEnraged(king.getId()) ? SECOND_HALF_BURN : 1.0F;
	}

	/** Scales eye_l + eye_r by the current burn before the king renders. */
	public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
		Entity entity = event.getEntity();
		if (entity instanceof SovereignEntity king && KING.equals(king.getSovType())) {
			float burn = burn(king);
			EntityRenderer<? super SovereignEntity> render =
					Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(king);
			if (render instanceof GeoEntityRenderer<?> geo) {
				// The bones live on the renderer's shared model, so the scale is set outright
				// every frame (1.0 when not enraged), capped at 1.85.
				for (String eye : new String[]{"eye_l", "eye_r"}) {
					geo.getGeoModel().getBone(eye).ifPresent(b -> scale(b, burn));
				}
			}
		}
	}

	private static void scale(GeoBone bone, float burn) {
		// Each axis is set to the burn, capped at MAX_BURN.
		bone.setScaleX(Math.min(MAX_BURN, burn));
		bone.setScaleY(Math.min(MAX_BURN, burn));
		bone.setScaleZ(Math.min(MAX_BURN, burn));
	}

	/** Hide or show the two eye bones. */
	public static void dark(SovereignEntity king, boolean dark) {
		EntityRenderer<? super SovereignEntity> render =
				Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(king);
		if (render instanceof GeoEntityRenderer<?> geo) {
			for (String eye : new String[]{"eye_l", "eye_r"}) {
				// Hiding is done on the shared model, so it applies to every king drawn by that
				// renderer until it is shown again.
				geo.getGeoModel().getBone(eye).ifPresent(b -> b.setHidden(dark));
			}
		}
	}
}
