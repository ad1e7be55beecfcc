package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaternionf;

/**
 * A slam on the felt, client side: the player's main arm winds up, strikes the table and
 * rests there before lowering, with sounds, a camera jolt and a hop of the table.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class TableSlam {

	public static final int ACTION = 90;

	private static final double WOUND = 0.26;
	private static final double STRIKE = 0.38;
	private static final double HIT = 0.44;
	/** Shorter timings for a swing that starts while another is still running. */
	private static final double AGAIN_WOUND = 0.13;
	private static final double AGAIN_HIT = 0.19;
	/** How long the lean takes to settle after the hit. */
	private static final double ROCK = 0.12;
	/** How long after the hit the arm starts lowering. */
	private static final double HOLD = 0.61;
	private static final double REST_BY = 0.91;
	/** How long the table hops after the hit. */
	private static final double JUMP = 0.5;
	private static final float JUMP_HEIGHT = 0.14f;

	private static final float REST = -0.62831855f;
	private static final float UP = -3.25f;
	/** Sideways roll of the raised arm, away from the body. */
	private static final float UP_OUT = 0.22f;
	private static final float WIND_BACK = -0.24f;
	private static final float LUNGE = 0.16f;
	/** The smallest lean tried when reaching for the felt. */
	private static final float INTO = 0.18f;
	/** The most the body leans into the swing. */
	private static final float MOST_LEAN = 0.7f;
	/** Amplitude of the shake while the arm is held up. */
	private static final float TREMBLE = 0.035f;
	private static final float HEAD_BACK = -0.15f;
	private static final float GLARE = 0.35f;
	/** Camera jolt, in degrees, for the local player's own slam. */
	private static final float JOLT = 4.5f;
	/** Smaller jolt for a slam by someone within {@code NEAR} blocks. */
	private static final float JOLT_NEAR = 1.5f;
	private static final float LUNGE_VIEW = 0.3f;
	private static final double JOLT_TIME = 0.4;
	private static final double NEAR = 4.0;

	private static final double SHOULDER_UP = 1.2890625;
	/** Height of the hips, the pivot the lean turns around. */
	private static final double HIPS_UP = 0.703125;
	private static final double SHOULDER_OUT = 0.29296875;
	/** Arm length from shoulder to fist. */
	private static final double REACH = 0.5625;
	/** Range ahead of the shoulder searched for the felt, and its step. */
	private static final double LOOK_FROM = 0.15;
	private static final double LOOK_TO = 1.4;
	private static final double LOOK_STEP = 0.05;
	/** How far below each searched point the felt is looked for. */
	private static final double LOOK_DOWN = 1.3;
	/** The hand goes this far past the felt --- onto the cloth, not along its edge. */
	private static final double ONTO = 0.5;

	/**
	 * Running swings by entity id. Entries are removed once past done().
	 */
	private static final Map<Integer, Swing> ARMS = new HashMap<>();
	/** When each table hops, by core position: the clock time of the hit. */
	private static final Map<BlockPos, Double> TABLES = new HashMap<>();
	private static double joltAt = -10.0;
	private static float joltSize;

	private TableSlam() {}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		event.registrar("prime").optional()
				.playToClient(Slam.TYPE, Slam.CODEC, (msg, ctx) -> ctx.enqueueWork(() -> {
					double now = SlotView.clock();
					Swing swing = begin(msg.entity(), now);
					// The table hops at the moment this swing's fist lands, which is earlier when
					// it interrupts another swing.
					TABLES.put(msg.core().immutable(), now + swing.hit);
				}));
	}

	/** Begin the swing, returning it so the caller can read when it lands. The wind-up
	 *  departs wherever the arm already was instead of resetting first. */
	static Swing begin(int entity, double at) {
		Minecraft mc = Minecraft.getInstance();
		// Only an existing swing of a loaded player yields a starting pose. Otherwise the new
		// swing starts from rest with full timings.
		Pose was = ARMS.containsKey(entity) && mc.level != null
				&& mc.level.getEntity(entity) instanceof Player player ? pose(player, at) : null;
		Swing swing = was == null ? new Swing(at, WOUND, STRIKE, HIT, null)
				: new Swing(at, AGAIN_WOUND, AGAIN_WOUND, AGAIN_HIT, was);
		ARMS.put(entity, swing);
		return swing;
	}

	/** Aligns the body of a player riding a block display with its head's yaw. */
	static void faceSeat(Player player) {
		if (!(player.getVehicle() instanceof Display.BlockDisplay)) return;
		player.yBodyRot = player.getYRot();
		player.yBodyRotO = player.getYRot();
	}

	/** The arm pose of a player at the given time, or null when no swing is running. */
	static Pose pose(Player player, double now) {
		Swing swing = ARMS.get(player.getId());
		if (swing == null) return null;
		double t = now - swing.at;
		// An expired swing is dropped here as well as in frame(), so players that are drawn but
		// never landed still release their entry.
		if (t > swing.done()) {
			ARMS.remove(player.getId());
			return null;
		}
		// A swing whose start lies ahead of the clock has no pose yet.
		if (t < 0) return null;
		// The felt search runs lazily on the first pose or frame, when the entity is known. Its
		// result is fixed for the rest of the swing, even if the player moves.
		ready(swing, player);
		// Roll outward on the main-arm side.
		float out = player.getMainArm() == HumanoidArm.RIGHT ? UP_OUT : -UP_OUT;
		// Start from the pose of an interrupted swing, or from rest.
		Pose from = swing.from == null ? new Pose(REST, 0, 0, 0) : swing.from;
		// A repeated swing winds back less.
		float back = swing.from == null ? WIND_BACK : WIND_BACK * 0.6f;
		double settled = swing.hit + ROCK;
		double held = swing.hit + HOLD;
		if (t < swing.wound) {
			float k = (float) ease(t / swing.wound);
			return new Pose(Mth.lerp(k, from.xRot(), UP), Mth.lerp(k, from.zRot(), out),
					Mth.lerp(k, from.lean(), back), Mth.lerp(k, from.nod(), HEAD_BACK));
		}
		if (t < swing.strike) {
			// The arm shakes while held up.
			float shake = TREMBLE * Mth.sin((float) (t * 90));
			return new Pose(UP + shake, out, back + shake * 0.3f, HEAD_BACK);
		}
		if (t < swing.hit) {
			// k runs 0 to 1 across the strike. Squaring it makes the arm accelerate into the
			// table.
			float k = (float) ((t - swing.strike) / (swing.hit - swing.strike));
			k *= k;
			float lean = Mth.lerp(k, back, swing.lean + LUNGE);
			float[] arm = aim(swing, lean);
			return new Pose(Mth.lerp(k, UP, arm[0]), Mth.lerp(k, out, arm[1]), lean,
					Mth.lerp(k, HEAD_BACK, GLARE));
		}
		if (t < held) {
			// The body settles back from the lunge, then sways until the arm lowers.
			float lean;
			if (t < settled) {
				float k = (float) ((t - swing.hit) / ROCK);
				// At k = 0 the lean is swing.lean + LUNGE. It returns to swing.lean at k = 1,
				// dipping 0.04 below in between.
				lean = swing.lean + LUNGE * (1 - k) * (1 - k) - 0.04f * Mth.sin(k * (float) Math.PI);
			} else {
				float s = (float) (t - settled);
				float k = (float) ((t - settled) / (held - settled));
				lean = swing.lean + 0.03f * Mth.sin(s * 11) * (1 - 0.5f * k);
			}
			float[] arm = aim(swing, lean);
			return new Pose(arm[0], arm[1], lean, GLARE);
		}
		// The arm lowers over REST_BY - HOLD, which is 0.3, easing back to rest by done().
		float k = (float) ease((t - held) / (swing.done() - held));
		float[] arm = aim(swing, swing.lean);
		return new Pose(Mth.lerp(k, arm[0], REST), Mth.lerp(k, arm[1], 0), Mth.lerp(k, swing.lean, 0),
				Mth.lerp(k, GLARE, 0));
	}

	/** Measures the player and finds where the fist lands, once per swing. */
	private static void ready(Swing swing, Player player) {
		if (swing.ready) return;
		swing.ready = true;
		double s = player.getScale();
		double yaw = Math.toRadians(player.yBodyRot);
		swing.ahead = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		swing.right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
		swing.hips = player.position().add(0, HIPS_UP * s, 0);
		swing.above = (SHOULDER_UP - HIPS_UP) * s;
		swing.out = SHOULDER_OUT * s * (player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1);
		swing.reach = REACH * s;
		// Look for a surface ahead of the player, above the hips.
		Vec3 felt = felt(player.level(), swing.shoulder(0), swing.ahead, swing.hips.y);
		if (felt == null) {
			// No surface: strike the air ahead of and below the shoulder.
			felt = swing.shoulder(0).add(swing.ahead.scale(swing.reach * 0.8)).add(0, -swing.reach * 0.6, 0);
		}
		// Lean forward until the felt is within reach, up to the most the body leans.
		double lean;
		// Starts at the smallest lean and steps by 0.02 radians. It stops once the shoulder is
		// within arm's length of the felt, or once the lean reaches its limit, which the loop can
		// overshoot by up to one step.
		for (lean = INTO; lean < MOST_LEAN && swing.shoulder(lean).distanceTo(felt) > swing.reach; lean += 0.02) {}
		// Clamps the overshoot the loop can leave, so the lean never exceeds MOST_LEAN.
		lean = Math.min(lean, MOST_LEAN);
		Vec3 to = felt.subtract(swing.shoulder(lean));
		if (to.length() < swing.reach) {
			// Too close: push the contact ahead until the arm is stretched out.
			double b = to.dot(swing.ahead);
			double c = to.lengthSqr() - swing.reach * swing.reach;
			// Solves |to + ahead*x| = reach for x along the facing direction. With b = to·ahead
			// and c = |to|² - reach², the positive root -b + sqrt(b² - c) is real because c < 0
			// here, so the fist ends exactly at arm's length.
			felt = felt.add(swing.ahead.scale(-b + Math.sqrt(b * b - c)));
		} else if (to.length() > swing.reach)
			// Too far: the fist stops at arm's length toward the felt.
			felt = swing.shoulder(lean).add(to.normalize().scale(swing.reach));
		swing.felt = felt;
		swing.lean = (float) lean;
	}

	/** The arm rotations (x and z) that point the arm from its shoulder at the felt for the
	 *  given lean. */
	private static float[] aim(Swing swing, float lean) {
		Vec3 d = swing.felt.subtract(swing.shoulder(lean)).normalize();
		double cos = Math.cos(lean);
		double sin = Math.sin(lean);
		Vec3 up = new Vec3(swing.ahead.x * sin, cos, swing.ahead.z * sin);
		Vec3 forth = new Vec3(swing.ahead.x * cos, -sin, swing.ahead.z * cos);
		double mx = -d.dot(swing.right);
		double my = -d.dot(up);
		double mz = -d.dot(forth);
		// The arm's x rotation comes from the forward part of the pointing direction and its z
		// roll from the side and up parts, both in the leaned body frame. The clamp keeps asin
		// defined when rounding pushes mz just past ±1.
		return new float[]{(float) Math.asin(Mth.clamp(mz, -1, 1)), (float) Math.atan2(-mx, my)};
	}

	/** Plays the swing and hit sounds and lands each swing whose time has come. */
	static void frame() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || ARMS.isEmpty()) return;
		double now = SlotView.clock();
		// Expired swings go first, so the loop below only lands live ones.
		ARMS.values().removeIf(swing -> now - swing.at > swing.done());
		for (var entry : ARMS.entrySet()) {
			Swing swing = entry.getValue();
			double t = now - swing.at;
			// The sweep sound waits until the strike begins, and each swing lands once.
			if (swing.landed || t < swing.strike) continue;
			// Retried next frame until the entity is known.
			if (!(mc.level.getEntity(entry.getKey()) instanceof Player player)) continue;
			ready(swing, player);
			if (!swing.swung) {
				swing.swung = true;
				mc.level.playLocalSound(swing.felt.x, swing.felt.y, swing.felt.z,
						SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.3f, 0.55f, false);
			}
			if (t < swing.hit) continue;
			swing.landed = true;
			land(mc, player, swing, now);
		}
	}

	/** The hit sounds, and the camera jolt for the local player's own slam or a nearby one. */
	private static void land(Minecraft mc, Player player, Swing swing, double now) {
		Vec3 at = swing.felt;
		mc.level.playLocalSound(at.x, at.y, at.z, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, 0.45f, 0.8f, false);
		mc.level.playLocalSound(at.x, at.y, at.z, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.PLAYERS, 0.3f, 0.6f, false);
		mc.level.playLocalSound(at.x, at.y, at.z, SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS, 0.35f, 1.5f, false);
		if (player == mc.player) {
			joltAt = now;
			joltSize = JOLT;
		} else if (mc.player.position().distanceTo(at) < NEAR && (now - joltAt > JOLT_TIME || joltSize < JOLT_NEAR)) {
			joltAt = now;
			joltSize = JOLT_NEAR;
		}
	}

	/** Tilts the camera with the local player's own lean while seated, then applies the jolt. */
	static void view(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		double now = SlotView.clock();
		if (SeatCamera.on() && !SeatCamera.turnedAround()) {
			Pose own = pose(mc.player, now);
			if (own != null)
				event.setPitch(event.getPitch() + (float) Math.toDegrees(own.lean()) * LUNGE_VIEW);
		}
		double k = (now - joltAt) / JOLT_TIME;
		// Outside the 0.4 jolt window nothing is added. The initial joltAt of -10 keeps it idle
		// until the first slam.
		if (k < 0 || k > 1) return;
		// The jolt fades quadratically while pitch swings 1.5 cycles and roll 2 cycles over the
		// window.
		float fade = (float) ((1 - k) * (1 - k));
		event.setPitch(event.getPitch() + joltSize * fade * Mth.cos((float) (k * Math.PI * 3)));
		event.setRoll(event.getRoll() + joltSize * 0.4f * fade * Mth.sin((float) (k * Math.PI * 4)));
	}

	/** The first surface ahead of the shoulder that lies above the hips, pushed onto the
	 *  cloth, or null when there is none. */
	private static Vec3 felt(Level level, Vec3 shoulder, Vec3 ahead, double hipsY) {
		for (double reach = LOOK_FROM; reach <= LOOK_TO; reach += LOOK_STEP) {
			Vec3 over = shoulder.add(ahead.scale(reach));
			BlockHitResult hit = level.clip(new ClipContext(over, over.add(0, -LOOK_DOWN, 0),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
			// Misses, and surfaces at or below hip height, are skipped, so the floor is never
			// taken for the felt.
			if (hit.getType() != HitResult.Type.BLOCK || hit.getLocation().y <= hipsY) continue;
			return hit.getLocation().add(ahead.scale(ONTO));
		}
		return null;
	}

	/** Draws the swinging arm itself, leaned around the hips. */
	static void ownArm(RenderPlayerEvent.Pre event) {
		Player player = event.getEntity();
		Pose arm = pose(player, SlotView.clock());
		if (arm == null || !(player instanceof AbstractClientPlayer skinned)) return;
		PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
		boolean right = player.getMainArm() == HumanoidArm.RIGHT;
		ModelPart part = right ? model.rightArm : model.leftArm;
		ModelPart sleeve = right ? model.rightSleeve : model.leftSleeve;
		float s = player.getScale();
		double yaw = Math.toRadians(player.yBodyRot);
		float ax = (float) Math.cos(yaw);
		float az = (float) Math.sin(yaw);
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		// Lean around the hips along the body's sideways axis.
		pose.rotateAround(new Quaternionf().rotationAxis(arm.lean(), ax, 0, az), 0, (float) (HIPS_UP * s), 0);
		pose.scale(s, s, s);
		pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180 - player.yBodyRot)));
		// The flip and the 0.9375 scale below match the player renderer's own setup, so the arm
		// lines up with the drawn body.
		pose.scale(-1, -1, 1);
		pose.scale(0.9375f, 0.9375f, 0.9375f);
		pose.translate(0, -1.501f, 0);
		// Resets any pose the model kept from the last render before setting this one. Sleeve
		// copies the arm so both overlay exactly.
		part.resetPose();
		part.xRot = arm.xRot();
		part.yRot = 0;
		part.zRot = arm.zRot();
		part.visible = true;
		sleeve.copyFrom(part);
		sleeve.visible = skinned.isModelPartShown(right ? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE);
		ResourceLocation skin = skinned.getSkin().texture();
		part.render(pose, event.getMultiBufferSource().getBuffer(RenderType.entitySolid(skin)),
				event.getPackedLight(), OverlayTexture.NO_OVERLAY);
		// The sleeve is drawn translucent, and only when that skin layer is enabled.
		if (sleeve.visible)
			sleeve.render(pose, event.getMultiBufferSource().getBuffer(RenderType.entityTranslucent(skin)),
					event.getPackedLight(), OverlayTexture.NO_OVERLAY);
		pose.popPose();
	}

	/** How high the table owning {@code core} hops right now --- 0 when it is not hopping. */
	static float jump(BlockPos core, double now) {
		Double at = TABLES.get(core);
		if (at == null) return 0;
		double t = now - at;
		if (t < 0) return 0;
		// Finished hops are removed when read, so TABLES only holds running ones.
		if (t > JUMP) {
			TABLES.remove(core);
			return 0;
		}
		// Two bounces, dying out.
		double k = t / JUMP;
		// |sin(2πk)| peaks twice over the hop, scaled down by (1 - k)². For example, at k = 0.25
		// the height is 0.14 × 1 × 0.5625, about 0.079.
		return (float) (JUMP_HEIGHT * Math.abs(Math.sin(Math.PI * 2 * k)) * (1 - k) * (1 - k));
	}

	private static double ease(double k) {
		// Ease-out: at k = 0.5 it already gives 0.75.
		return 1 - (1 - k) * (1 - k);
	}

	/** Arm rotations in radians, the body's lean, and the head's nod. */
	record Pose(float xRot, float zRot, float lean, float nod) {}

	private static final class Swing {
		final double at, wound, strike, hit;
		final Pose from; // the pose of the swing this one interrupted, or null
		boolean swung, landed, ready;
		Vec3 hips, ahead, right, felt;
		double above, out, reach;
		float lean;

		Swing(double at, double wound, double strike, double hit, Pose from) {
			this.at = at;
			this.wound = wound;
			this.strike = strike;
			this.hit = hit;
			this.from = from;
		}

		double done() {
			return hit + REST_BY;
		}

		Vec3 shoulder(double bent) {
			// The shoulder lies `above` from the hips, tilted forward by the lean angle, then
			// shifted sideways by `out`. The sign of `out` picks the main-arm side.
			return hips.add(ahead.scale(above * Math.sin(bent))).add(0, above * Math.cos(bent), 0).add(right.scale(out));
		}
	}

	/** Sent when a player slams the table at {@code core}. */
	public record Slam(BlockPos core, int entity) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Slam> TYPE =
				new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "table_slam"));
		public static final StreamCodec<ByteBuf, Slam> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, Slam::core,
				ByteBufCodecs.VAR_INT, Slam::entity,
				Slam::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
