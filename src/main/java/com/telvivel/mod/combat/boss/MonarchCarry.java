package com.telvivel.mod.combat.boss;

import com.mojang.math.Axis;

/**
 * How the player holds the Little Monarch staff: the carrying arm pose, the
 * held-item transform and the world position of the staff's mouth.
 */
public final class MonarchCarry {

	/** The carry-staff's item id. */
	private static final String STAFF_ID = "primeapi:little_monarch";

	/** Base raised-arm X (≈ 45° forward) before breath + swing are layered on. */
	private static final float ARM_X = -0.78F;
	/** No base roll. */
	private static final float ARM_Z = 0.0F;
	/** Breath sway amplitude around ARM_X. */
	private static final float ARM_BREATH = 0.035F;
	/** How much of the walk swing the carrying arm keeps. */
	private static final float ARM_SWING_KEEP = 0.12F;
	/** Limb-swing period (2π / 0.6662). */
	private static final float SWING_CYCLE = 9.43138F;
	/** Per-step translate + tilt of the carried staff. */
	private static final float STEP_LIFT = 0.10F;
	/**
	 * This angle is in radians and is used for the step tilt in dittoMouth. applyTransform uses
	 * the same 0.21 literally, so the two must be changed together.
	 */
	private static final float STEP_TILT = 0.21F;
	/** The step lift only runs in the second half of the stride. */
	private static final float LIFT_WINDOW = 0.50F;

	/** Extra forward push of the held staff while crouching. */
	private static final float CROUCH_HAND_DROP = 0.2645F;

	/** Item model block scale. */
	private static final float MODEL_SCALE = 0.9375F;

	/** The staff's mouth in model-local block units. */
	private static final double MOUTH_X = 0.5;
	private static final double MOUTH_Y = 1.734375;
	private static final double MOUTH_Z = 0.43125;

	private MonarchCarry() {
	}

	/** True when the given stack is the carry-staff. */
	public static boolean isStaff(net.minecraft.world.item.ItemStack stack) {
		return stack != null && !stack.isEmpty()
				&& STAFF_ID.equals(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
	}

	/**
	 * Which arm holds the staff: main hand first, then off hand. Null when no
	 * hand holds it.
	 */
	public static net.minecraft.world.entity.HumanoidArm armOf(net.minecraft.world.entity.LivingEntity entity) {
		if (entity == null) {
			return null;
		}
		if (isStaff(entity.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND))) {
			return entity.getMainArm();
		}
		if (isStaff(entity.getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND))) {
			// The off hand is the arm opposite the main arm.
			return entity.getMainArm().getOpposite();
		}
		return null;
	}

	/**
	 * The carried arm's pitch, shared by the arm pose ({@link #poseArm}) and
	 * the mouth anchor ({@link #dittoMouth}): base lift, slow breath and a
	 * share of the walk swing.
	 */
	public static float armPitch(net.minecraft.world.entity.LivingEntity entity, float age, float limbSwing,
			float limbSwingAmount, boolean left) {
		// The breath period is 2π / 0.067 ≈ 94 ticks, about 4.7 seconds.
		float sin = net.minecraft.util.Mth.sin(age * 0.067F);
		// The left arm is offset by π, so the two arms swing in opposite phase, as in the humanoid
		// walk.
		float swingKeep = -net.minecraft.util.Mth.cos(limbSwing * 0.6662F + (left ? 0.0F : (float) Math.PI))
				* limbSwingAmount * ARM_SWING_KEEP;
		return ARM_X + sin * ARM_BREATH + swingKeep;
	}

	/** Poses the arm that carries the staff. */
	public static void poseArm(net.minecraft.client.model.HumanoidModel<?> model, net.minecraft.world.entity.LivingEntity entity,
							   float age, float limbSwing, float limbSwingAmount) {
		net.minecraft.world.entity.HumanoidArm arm = armOf(entity);
		if (arm == null) {
			return;
		}
		boolean left = arm == net.minecraft.world.entity.HumanoidArm.LEFT;
		net.minecraft.client.model.geom.ModelPart part = left ? model.leftArm : model.rightArm;
		part.xRot = armPitch(entity, age, limbSwing, limbSwingAmount, left);
		part.yRot = 0.0F;
		part.zRot = left ? -ARM_Z : ARM_Z; // mirrored roll
	}


	/**
	 * The staff mouth's world position, replayed through the held pose's
	 * transform chain so it follows swing, breath and crouch. Falls back to
	 * the eye position when no staff is held.
	 */
	public static net.minecraft.world.phys.Vec3 dittoMouth(net.minecraft.world.entity.LivingEntity holder, float partial) {
		net.minecraft.world.entity.HumanoidArm arm = armOf(holder);
		if (arm == null) {
			return holder.getEyePosition(partial);
		}
		boolean left = arm == net.minecraft.world.entity.HumanoidArm.LEFT;
		// Riding anything counts here, not just a king seat. A rider or a dead holder gets no walk
		// swing.
		boolean dead = holder.isPassenger() && holder.getVehicle() != null;
		boolean moves = !dead && holder.isAlive();
		float swing = moves ? holder.walkAnimation.position(partial) : 0.0F;
		float swingAmount = moves ? Math.min(1.0F, holder.walkAnimation.speed(partial)) : 0.0F;
		// For baby holders, the walk phase is multiplied by 3.
		if (holder.isBaby()) {
			swing *= 3.0F;
		}
		float lift = lift(stride(swing)) * swingAmount;
		float age = holder.tickCount + partial;
		float idlePitch = armPitch(holder, age, swing, swingAmount, left);
		double sideX = left ? -1.0D : 1.0D;

		// These steps must mirror, in reverse, the item and arm render transforms: the equip
		// transform, applyTransform, then the arm and model root. Changing either side without the
		// other puts particles off the staff mouth.
		double[] p = {MOUTH_X, MOUTH_Y, MOUTH_Z};
		add(p, -0.5, -0.5, -0.5);                                        // centre the block
		rotX(p, Math.PI / 2.0);                                          // equip tilt
		add(p, sideX * 0.03125, 0.0625, 0.0);                            // equip offset
		add(p, 0.0, 0.0, (0.1F * lift + (holder.isCrouching() ? CROUCH_HAND_DROP : 0.0F)) / MODEL_SCALE);
		rotX(p, idlePitch - STEP_TILT * lift);
		if (lift > 0.0F) {
			// The rise and lean match the steps applyTransform only applies in first person.
			add(p, 0.0, 0.05F * lift, 0.0);                             // step rise
			rotX(p, -0.0945F * lift);                                   // step lean
		}
		add(p, sideX / 16.0, 0.125, -0.625);
		rotY(p, Math.PI);
		rotX(p, -Math.PI / 2.0);
		rotX(p, idlePitch);                                  // the carried arm
		add(p, (left ? 5.0 : -5.0) / 16.0, 0.125, 0.0);
		add(p, 0.0, -1.501, 0.0);                                        // model root offset
		// This matches the model's 0.9375 scale. The flip and body yaw that follow mirror the
		// entity render setup.
		p[0] *= MODEL_SCALE; p[1] *= MODEL_SCALE; p[2] *= MODEL_SCALE;
		p[0] = -p[0]; p[1] = -p[1];                                      // model space is flipped in x and y
		rotY(p, Math.toRadians(180.0 - net.minecraft.util.Mth.rotLerp(partial, holder.yBodyRotO, holder.yBodyRot)));
		return new net.minecraft.world.phys.Vec3(
				holder.getX() + p[0], holder.getY() + p[1], holder.getZ() + p[2]);
	}

	private static void add(double[] p, double x, double y, double z) {
		p[0] += x; p[1] += y; p[2] += z;
	}
	private static void rotX(double[] p, double a) {
		double c = Math.cos(a), s = Math.sin(a), y = p[1], z = p[2];
		p[1] = y * c - z * s; p[2] = y * s + z * c;
	}
	private static void rotY(double[] p, double a) {
		double c = Math.cos(a), s = Math.sin(a), x = p[0], z = p[2];
		p[0] = x * c + z * s; p[2] = -x * s + z * c;
	}

	/**
	 * Applies the staff's held pose: in first person only the step lean and
	 * rise, in third person the arm pitch with step tilt and crouch push.
	 */
	public static void applyTransform(com.mojang.blaze3d.vertex.PoseStack pose,
			net.minecraft.world.entity.LivingEntity holder,
			net.minecraft.world.item.ItemDisplayContext context, float partial) {
		boolean firstPerson = context == net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| context == net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
		boolean left = context == net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| context == net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
		boolean dead = holder.isPassenger() && holder.getVehicle() != null;
		boolean moves = !dead && holder.isAlive();
		float swing = moves ? holder.walkAnimation.position(partial) : 0.0F;
		float swingAmount = moves ? Math.min(1.0F, holder.walkAnimation.speed(partial)) : 0.0F;
		if (holder.isBaby()) {
			swing *= 3.0F;
		}
		float lift = lift(stride(swing)) * swingAmount;
		float age = holder.tickCount + partial;
		if (firstPerson) {
			pose.mulPose(Axis.XP.rotation(-0.0945F * lift));
			pose.translate(0.0F, 0.05F * lift, 0.0F);
			return;
		}
		float idlePitch = armPitch(holder, age, swing, swingAmount, left);
		pose.mulPose(Axis.XP.rotation(idlePitch - 0.21F * lift));
		pose.translate(0.0F, 0.0F, (0.1F * lift + (holder.isCrouching() ? CROUCH_HAND_DROP : 0.0F)) / MODEL_SCALE);
	}

	/** Phase of the walk cycle in [0,1). */
	private static float stride(float swing) {
		// In Java, % keeps the sign of the dividend, so negative swings are wrapped up into [0,
		// SWING_CYCLE).
		float wrapped = swing % SWING_CYCLE;
		if (wrapped < 0.0F) {
			wrapped += SWING_CYCLE;
		}
		return wrapped / SWING_CYCLE;
	}

	/** Step envelope: 0 until LIFT_WINDOW, then a smooth rise and a fall back to 0. */
	private static float lift(float stride) {
		if (stride < LIFT_WINDOW) {
			return 0.0F;
		}
		float t = (stride - LIFT_WINDOW) / (1.0F - LIFT_WINDOW);
		if (t < 0.45F) {
			float u = t / 0.45F;
			// Smoothstep rises over the first 45% of the window and reaches 1 at t = 0.45.
			return u * u * (3.0F - 2.0F * u);
		}
		float u = (t - 0.45F) / 0.55F;
		// The fall runs from 1 at u = 0 to 0 at u = 1. For example, at u = 0.5 it gives 1 -
		// (0.0625 + 0.25) = 0.6875.
		return 1.0F - (u * u * u * 0.5F + u * 0.5F);
	}
}
