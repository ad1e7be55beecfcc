/*
 * Draws the boss for the aura type recorded under the entity id. When that type has a GeckoLib
 * rig, it tries that path first. If there is no rig, or that path throws, it falls back to a
 * hand-built form. Each type's form is built once and reused, then posed from the entity's walk,
 * head, attack and cast state. The form is drawn in three tinted passes by toggling skipDraw on
 * its part groups, and a full-bright sheen pass follows. onCast writes a cast deadline and move
 * per entity id into two concurrent maps, and render reads and clears them.
 */
package com.telvivel.mod.combat.boss;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.telvivel.mod.combat.fx.AmbientAuras;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.combat.fx.TypeSheen;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders the sovereign boss: the GeckoLib form when its type has a registered
 * rig, otherwise the hand-built legacy form for that type, tinted in the
 * type's colours with a sheen overlay on top.
 */
public final class BossVisuals {

	/**
	 * Used for any material other than HIDE or CRYSTAL.
	 */
	private static final net.minecraft.resources.ResourceLocation TEX_PLATE =
			net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("telvivel", "textures/entity/sovereign.png");
	private static final net.minecraft.resources.ResourceLocation TEX_HIDE =
			net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("telvivel", "textures/entity/sovereign_hide.png");
	private static final net.minecraft.resources.ResourceLocation TEX_CRYSTAL =
			net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("telvivel", "textures/entity/sovereign_crystal.png");

	/**
	 * One constructor per type name, eighteen in all; render falls back to WildAvatar for any name
	 * not listed here.
	 */
	private static final java.util.Map<String, java.util.function.Supplier<SovereignForm>> FORM_MAKERS =
			java.util.Map.ofEntries(
					java.util.Map.entry("normal", SovereignFormsBrutes.WildAvatar::new),
					java.util.Map.entry("fire", SovereignFormsBrutes.CinderSovereign::new),
					java.util.Map.entry("fighting", SovereignFormsBrutes.UnbrokenFist::new),
					java.util.Map.entry("ground", SovereignFormsBrutes.Quakelord::new),
					java.util.Map.entry("rock", SovereignFormsBrutes.WalkingMountain::new),
					java.util.Map.entry("steel", SovereignFormsBrutes.IronJudge::new),
					java.util.Map.entry("water", SovereignFormsWilds.DrownedMonarch::new),
					java.util.Map.entry("grass", SovereignFormsWilds.BriarColossus::new),
					java.util.Map.entry("flying", SovereignFormsWilds.GaleTyrant::new),
					java.util.Map.entry("dragon", SovereignFormsWilds.LastWyrm::new),
					java.util.Map.entry("bug", SovereignFormsWilds.SwarmMother::new),
					java.util.Map.entry("poison", SovereignFormsWilds.PlagueRegent::new),
					java.util.Map.entry("electric", SovereignFormsMystics.Stormcrown::new),
					java.util.Map.entry("ice", SovereignFormsMystics.HoarfrostKing::new),
					java.util.Map.entry("psychic", SovereignFormsMystics.MindsBeyond::new),
					java.util.Map.entry("ghost", SovereignFormsMystics.HollowCrown::new),
					java.util.Map.entry("dark", SovereignFormsMystics.MidnightSovereign::new),
					java.util.Map.entry("fairy", SovereignFormsMystics.GlimmerQueen::new));

	/**
	 * One form instance per type, shared by every entity of that type, so each render call
	 * overwrites the pose left by the previous one.
	 */
	private static final Map<String, SovereignForm> FORMS = new HashMap<>();
	/** entity id -> gametime until which the cast pose shows. */
	private static final Map<Integer, Long> CAST_UNTIL = new ConcurrentHashMap<>();
	/** entity id -> which move is being cast. */
	private static final Map<Integer, Integer> CAST_MOVE = new ConcurrentHashMap<>();
	/**
	 * Length of the cast pose in game ticks; it is also the divisor for the cast lerp, so 11 ticks
	 * left gives 0.5.
	 */
	private static final int CAST_TICKS = 22;

	private BossVisuals() {
	}

	/** Begin a physical cast pose for the entity. */
	public static void onCast(int id, String move) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		// With no client level there is no game time to anchor the deadline, so the cast is
		// dropped.
		if (mc.level == null) {
			return;
		}
		// A repeat cast on the same id replaces the deadline, restarting the full window.
		CAST_UNTIL.put(id, mc.level.getGameTime() + CAST_TICKS);
		CAST_MOVE.put(id, SovereignMoves.moveFor(move));
	}

	public static void render(LivingEntity entity, float yaw, float partial, PoseStack poseStack,
						   MultiBufferSource buffer, int light) {
		String type = AmbientAuras.typeOf(entity.getId());
		if (type == null) {
			type = "normal";
		}
		// the GeckoLib form renders when that type has a rig; failure logs
		// once and falls back to the legacy form for the frame.
		if (com.telvivel.mod.combat.boss.geo.SovereignGeoForms.has(type)
				&& renderGeo(entity, type, partial, poseStack, buffer, light)) {
			return;
		}
		// A type missing from FORM_MAKERS, such as "unknown", still gets its own cached WildAvatar
		// under that key.
		SovereignForm form = FORMS.computeIfAbsent(type,
				t -> FORM_MAKERS.getOrDefault(t, SovereignFormsBrutes.WildAvatar::new).get());
		form.ensureWired();

		FxStyle style = FxStyle.of(type);
		poseStack.pushPose();
		// Interpolating the body yaw between ticks avoids visible snapping at high frame rates.
		float yrot = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
		poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yrot));
		if (entity.deathTime > 0) { // topple over on death
			// The angle eases in by square root: deathTime 6 at partial 0 gives sqrt(5/20*1.6) ≈
			// 0.63, about 57°, and it reaches the full 90° once deathTime is 13.5 or more.
			float dt = Mth.sqrt(Math.min(1.0F, (entity.deathTime + partial - 1.0F) / 20.0F * 1.6F));
			poseStack.mulPose(Axis.ZP.rotationDegrees(dt * 90.0F));
		}

		float s = entity.getScale();
		poseStack.scale(s, s, s);
		// Flips x and y to match model space; this must come after the entity scale so the flip is
		// not scaled away.
		poseStack.scale(-1.0F, -1.0F, 1.0F);
		poseStack.translate(0.0F, -1.501F, 0.0F);

		// the cast lerp runs from 1 down to 0; expired casts are dropped.
		long now = net.minecraft.client.Minecraft.getInstance().level == null
				? 0L : net.minecraft.client.Minecraft.getInstance().level.getGameTime();
		Long castUntil = CAST_UNTIL.get(entity.getId());
		// For example, a deadline 11 ticks ahead gives 11/22 = 0.5; past deadlines give 0.
		float cast = (castUntil != null && castUntil > now)
				? Mth.clamp((castUntil - now) / (float) CAST_TICKS, 0.0F, 1.0F) : 0.0F;
		// Clearing expired entries keeps both maps from holding ids of entities that cast once and
		// never again.
		if (castUntil != null && castUntil <= now) {
			CAST_UNTIL.remove(entity.getId());
			CAST_MOVE.remove(entity.getId());
		}
		// Pose 0 is used both when no cast is active and when the move id is absent.
		int castPose = cast > 0.0F
				? CAST_MOVE.getOrDefault(entity.getId(), 0) : 0;
		// Reset because the form is shared and the previous entity's animate call may have moved
		// this part.
		form.all.y = 0.0F;
		form.animate(new SovereignForm.Pose(
				entity.walkAnimation.position(partial),
				Math.min(1.0F, entity.walkAnimation.speed(partial)),
				entity.tickCount + partial,
				Mth.clamp(Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot) - yrot, -55.0F, 55.0F),
				Mth.lerp(partial, entity.xRotO, entity.getXRot()),
				entity.getAttackAnim(partial),
				cast,
				castPose));

		// The v coordinate selects the red hurt flash while the entity is hurt or dying.
		int overlay = OverlayTexture.pack(OverlayTexture.u(0.0F), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));

		// three-tint pass: body in the core tint, armour in the glow tint,
		// relics full-bright in the accent tint
		ResourceLocation texture = switch (form.material()) {
			case HIDE -> TEX_HIDE;
			case CRYSTAL -> TEX_CRYSTAL;
			default -> TEX_PLATE;
		};
		VertexConsumer base = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
		// Alpha is forced to fully opaque while the RGB comes from the style, so a style colour
		// with zero alpha still draws.
		int coreTint = 0xFF000000 | (style.core() & 0xFFFFFF);
		int glowTint = 0xFF000000 | (style.glow() & 0xFFFFFF);
		int accentTint = 0xFF000000 | (style.accent() & 0xFFFFFF);
		// each pass draws only its own part group; the rest are skipped
		form.armorParts().forEach(b -> b.skipDraw = true);
		form.relicParts().forEach(b -> b.skipDraw = true);
		form.root().render(poseStack, base, light, overlay, coreTint); // PASS 1 — body
		// Each switch hides the group just drawn and reveals the next, so every part is drawn
		// exactly once across the three passes.
		form.bodyParts().forEach(b -> b.skipDraw = true);
		form.armorParts().forEach(b -> b.skipDraw = false);
		form.root().render(poseStack, base, light, overlay, glowTint); // PASS 2 — armour
		form.armorParts().forEach(b -> b.skipDraw = true);
		form.relicParts().forEach(b -> b.skipDraw = false);
		form.root().render(poseStack, base, LightTexture.FULL_BRIGHT, overlay, accentTint); // PASS 3 — relics
		// Relics stay visible after pass 3; restoring body and armour here leaves every group
		// visible for the sheen pass.
		form.bodyParts().forEach(b -> b.skipDraw = false);
		form.armorParts().forEach(b -> b.skipDraw = false);
		// full-bright type sheen over the whole model
		int sheenColor = TypeSheen.eliteSheenColor(type, entity.getId(), 3);
		// The sheen redraws the whole tree in a separate buffer with no overlay and a -1 (white)
		// tint, so only the forced sheen colour shows.
		form.root().render(poseStack,
				TypeSheen.forced(buffer.getBuffer(com.telvivel.mod.combat.fx.FxRenderTypes.TYPE_SURGE), sheenColor),
				LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
		poseStack.popPose();
	}

	/**
	 * A single flag covers all types, so only the first GeckoLib failure of the session is logged.
	 */
	private static boolean geoErrorLogged;

	/** Render one type's GeckoLib form. Returns whether it drew —
	 *  any failure logs once and the caller falls back to the legacy form. */
	private static boolean renderGeo(LivingEntity entity, String type, float partial, PoseStack poseStack,
							  MultiBufferSource buffer, int light) {
		try {
			// The inner finally pops even when the renderer throws, keeping the pose stack
			// balanced before the catch returns false.
			poseStack.pushPose();
			try {
				float yrot = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
				poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yrot));
				// Unlike the legacy path, this shift happens before the death rotation and scale,
				// in unscaled units.
				poseStack.translate(0.0F, -1.0F, 0.0F);
				if (entity.deathTime > 0) { // topple over on death
					float dt = Mth.sqrt(Math.min(1.0F, (entity.deathTime + partial - 1.0F) / 20.0F * 1.6F));
					poseStack.mulPose(Axis.ZP.rotationDegrees(dt * 90.0F));
				}
				float s = entity.getScale();
				poseStack.scale(s, s, s);
				com.telvivel.mod.combat.boss.geo.SovereignGeoRenderer.render(entity, type, poseStack, buffer, light, partial);
			} finally {
				poseStack.popPose();
			}
			// Reaching here means the GeckoLib renderer returned normally; render then skips the
			// legacy form.
			return true;
		} catch (Exception e) {
			if (!geoErrorLogged) {
				geoErrorLogged = true;
				com.mojang.logging.LogUtils.getLogger().error(
						"Sovereign GeckoLib render failed for '{}' — falling back to legacy form", type, e);
			}
			// Returning false sends render on to the legacy form for this frame; the rig is tried
			// again on the next frame.
			return false;
		}
	}

	static void retired(ModelPart root) {
	}
}
