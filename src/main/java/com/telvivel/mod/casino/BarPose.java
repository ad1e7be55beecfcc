package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.game.Bar;
import com.primeapi.mod.casino.station.Place;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Poses players at the bar. Someone sitting is turned with the lean of their seat and
 * their legs and arms set to it. Someone who has drunk too much and fallen lies along
 * the tumble, and a tipsy one still standing sways and reels. A ragdolled player is
 * laid along their thrown body, and a table slam swings the main arm.
 *
 * <p>The pose is written fresh on every drawing: the limbs through an extended arm
 * pose, the body and name tag turned around their own renders and turned back after.</p>
 *
 * <p>Also draws the crown effect and, in first person at the bar, the player's own
 * hands and held glass.</p>
 */
public final class BarPose {

    /**
     * An extended one-handed arm pose whose transformer sets the limbs, so the
     * model takes our values instead of its own.
     */
    @SuppressWarnings("deprecation")
    public static final EnumProxy<HumanoidModel.ArmPose> POSE =
            new EnumProxy<>(
                    HumanoidModel.ArmPose.class, false, (IArmPoseTransformer) BarPose::limbs);

    /** The player whose drawing is currently turned, until it is turned back. */
    private static Player turned;

    /** The height the turn was made about. */
    private static float turnedAt;
    /** The rotation and offset laid on that drawing, undone once it ends. */
    private static final Quaternionf TURNED = new Quaternionf();
    /**
     * The offset laid on that drawing before the rotation, undone after it.
     */
    private static final Vector3f MOVED = new Vector3f();
    /** The offset given to the name tag, undone after the drawing. */
    private static final Vector3f NAMED = new Vector3f();
    /** How far the drawing was lifted by a hop. */
    private static float lifted;
    /** The seated drinker being drawn. */
    private static Sitting sitting;

    /** The ragdolled player being drawn. */
    private static Thrown thrown;

    /** The player lying down after a tumble. */
    private static Fallen fallen;

    /** The tipsy player swaying on their feet. */
    private static Reeling reeling;

    /** Whether the name tag was moved during this drawing. */
    private static boolean named;
    /** A ragdolled player, their shown body and the frame of its trunk. */
    private record Thrown(Player who, Ragdolls.Shown body, Vector3f[] frame) {}
    /** A fallen player, the figure of their tumble and the way they face. */
    private record Fallen(Player who, Tumble.Figure figure, float partial, float facing) {}
    /**
     * A reeling player, how far their arms go out, their stagger and the clock at this drawing.
     */
    private record Reeling(Player who, float out, float stagger, float now) {}
    /** A seated player, their seat view and the lean of the seat. */
    private record Sitting(Player who, BarView view, float partial, double lean) {}
    /**
     * The player slamming a glass on the table.
     */
    private static Player slammer;
    /** The slam pose for that player. */
    private static TableSlam.Pose slam;

    /**
     * The fields of view of the world and of the hand, as the viewport computes them.
     * The hand is drawn with its own, so the difference is undone there.
     */
    private static double worldFov = 70;
    /**
     * Both start at 70 until the first viewport event reports real values.
     */
    private static double handFov = 70;

    private BarPose() {
    }

    /**
     * Whether the camera is the local player's own first-person eyes.
     */
    static boolean ownEyes() {
        Minecraft mc = Minecraft.getInstance();
        return mc.options.getCameraType().isFirstPerson()
                && !mc.options.hideGui
                && mc.getCameraEntity() == mc.player
                && !SeatCamera.on();
    }

    /** Keeps the two fields of view as the viewport computes them. */
    static void fov(ViewportEvent.ComputeFov event) {
        // A configured field of view is the world's; the other pass is the hand's, so each pass
        // overwrites only its own value.
        if (event.usedConfiguredFov()) {
            worldFov = event.getFOV();
        } else {
            handFov = event.getFOV();
        }
    }

    /** Sets up the pose of a player about to be drawn. */
    static void before(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        float partial = event.getPartialTick();
        double now = SlotView.clock();
        // All pose state is cleared first, so nothing left from the last player drawn can pose
        // this one.
        sitting = null;
        fallen = null;
        reeling = null;
        thrown = null;
        slammer = null;
        slam = null;
        turned = null;
        lifted = 0;
        // A rider is never laid along a ragdoll, even if one is shown for them.
        Ragdolls.Shown body = player.isPassenger() ? null : Ragdolls.shown(player, now);

        if (body != null) {
            // The body faces the way the ragdoll lies and is laid along it.
            player.yBodyRot = body.yaw();
            player.yBodyRotO = body.yaw();
            ownLimbs(event);
            thrown = new Thrown(player, body, frame(body));
            // A ragdoll takes over the whole pose, so none of the seat, tumble or slam handling
            // below runs.
            place(event.getPoseStack(), player, thrown, partial);
            return;
        }
        BarView view = BarClient.seatOf(player.getId());
        BarClient.Drunk drunk = BarClient.drunk(player.getId());
        float s = player.getScale();
        // A glass slammed on the table by a rider who is not seated at the bar.
        TableSlam.Pose drink = view == null && player.isPassenger() ? TableSlam.pose(player, now) : null;
        float lean = drink == null ? 0 : drink.lean();

        if (view != null && player.isPassenger()) {
            float facing = view.place().yaw(0);
            // Faced the way the seat faces.
            player.yBodyRot = facing;
            player.yBodyRotO = facing;
            ownLimbs(event);
            double posture = view.lean();
            sitting = new Sitting(player, view, partial, posture);
            // A drunk's roll carried into the seated turn.
            float sway = drunk == null ? 0 : Tipsy.roll(drunk.meter(), now, player.getId()) * 0.4F;
            // The turn pivots 0.703125 blocks up (11.25 pixels) times the player's scale; the
            // seated sway is 0.4 of the drunk's roll.
            turn(event.getPoseStack(), player, facing, (float) posture, sway, 0.703125F * s, 0, 0);
        } else if (drunk != null) {
            double down = drunk.downLeft(now);
            // A tumble is only shown on foot; a rider who is down falls through to no pose here.
            if (down > 0 && !player.isPassenger()) {
                double since = Tumble.ticks() - down;
                Tumble.Figure figure = Tumble.at(since);
                float facing = Tipsy.faced(player, since);
                player.yBodyRot = facing;
                player.yBodyRotO = facing;
                ownLimbs(event);
                fallen = new Fallen(player, figure, partial, facing);
                // The roll fades in only once the fall has played out.
                float steady = (float) Mth.clamp((since - 120 - Tumble.RISEN_BY) / 10, 0, 1);
                // The pivot stays at 0.703125 while the drawing shifts ahead by the hip's forward
                // offset and up by the hip height less that pivot, all times the scale.
                turn(event.getPoseStack(), player, facing, (float) figure.lean(), Tipsy.roll(60, now, player.getId()) * steady,
                        0.703125F * s, (float) figure.hipAhead() * s, ((float) figure.hipUp() - 0.703125F) * s);
            } else if (down <= 0 && drunk.meter() >= 20) {
                float facing = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
                // Leaned with the player's movement on top of the drunken sway.
                float[] tilt = Tipsy.lean(player);
                turn(event.getPoseStack(), player, facing, Tipsy.pitch(drunk.meter(), now, player.getId()) + tilt[0] + lean,
                        Tipsy.roll(drunk.meter(), now, player.getId()) - tilt[1], player.isPassenger() ? 0.703125F * s : 0, 0, 0);
                // The arms go out for balance with the stagger and the lean.
                float reel = Tipsy.stagger(drunk.meter()) * 0.35F + (float) Math.hypot(tilt[0], tilt[1]) * 2.4F;
                // Below a reel of 0.02 the arms are left to the model's own pose.
                if (reel > 0.02F && !player.isPassenger()) {
                    ownLimbs(event);
                    reeling = new Reeling(player, reel, Tipsy.stagger(drunk.meter()), (float) now);
                }
            }
        }
        // A slam is skipped when seated or fallen, since those poses own the limbs.
        if (drink != null && sitting == null && fallen == null) {
            ownLimbs(event);
            slammer = player;
            slam = drink;
            // A drunk already turned above keeps that turn, which includes the slam lean.
            if (turned != player) {
                turn(event.getPoseStack(), player, Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot),
                        lean, 0, 0.703125F * s, 0, 0);
            }
        }
        // The hop comes last, so it lifts the whole figure however it is posed.
        lifted = Tipsy.hop(player.getId(), now) * s;
        // A zero hop leaves the pose stack untouched, and after() then undoes nothing.
        if (lifted != 0) {
            event.getPoseStack().translate(0, lifted, 0);
        }
    }

    /** Sets both arm poses to ours, so the transformer poses the limbs. */
    private static void ownLimbs(RenderPlayerEvent.Pre event) {
        HumanoidModel.ArmPose pose = POSE.getValue();
        // Without the extended pose the limbs are left to the model's own arm poses.
        if (pose == null) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
        model.rightArmPose = pose;
        model.leftArmPose = pose;
    }

    /**
     * Shifts the drawing ahead and up along the facing, then tips it forward and aside
     * about a point at the given height. The turn is kept so it can be undone.
     */
    private static void turn(PoseStack pose, Player player, float facing, float forward, float aside, float height,
                             float ahead, float up) {
        double yaw = Math.toRadians(facing);
        float fx = (float) -Math.sin(yaw);
        float fz = (float) Math.cos(yaw);
        // Forward tips about the horizontal axis across the facing; aside tips about the facing
        // direction itself.
        TURNED.identity().rotateAxis(forward, fz, 0, -fx).rotateAxis(aside, fx, 0, fz);
        MOVED.set(fx * ahead, up, fz * ahead);
        turned = player;
        turnedAt = height;
        // The shift comes before the rotation, and unturn undoes them in reverse order.
        pose.translate(MOVED.x, MOVED.y, MOVED.z);
        pose.rotateAround(TURNED, 0, height, 0);
    }

    /**
     * Lays a ragdolled player along their shown body: the drawing is moved to the body
     * and turned to its trunk frame about a point 0.75 blocks up.
     */
    private static void place(PoseStack pose, Player player, Thrown thrown, float partial) {
        Vector3f[] core = thrown.frame();
        // The right axis is negated because right, up and up cross right form a left-handed frame;
        // negating it gives a proper rotation for setFromNormalized.
        Matrix3f frame = new Matrix3f(new Vector3f(core[0]).negate(), core[1], core[2]);
        frame.rotateY((float) Math.toRadians(thrown.body().yaw()));
        TURNED.setFromNormalized(frame);
        Ragdolls.Shown body = thrown.body();
        Vec3 slot = player.getPosition(partial);
        // Point 0 of the body is where the trunk is placed; 0.75 is taken off because the rotation
        // pivots 0.75 blocks above the drawing's origin.
        MOVED.set((float) (body.x()[0] - slot.x), (float) (body.y()[0] - slot.y) - 0.75F, (float) (body.z()[0] - slot.z));
        turned = player;
        turnedAt = 0.75F;
        pose.translate(MOVED.x, MOVED.y, MOVED.z);
        pose.rotateAround(TURNED, 0, turnedAt, 0);
    }

    /** The right, up and ahead axes of the ragdoll's trunk. */
    private static Vector3f[] frame(Ragdolls.Shown body) {
        Vector3f up = new Vector3f((float) (body.x()[1] - body.x()[0]), (float) (body.y()[1] - body.y()[0]),
                (float) (body.z()[1] - body.z()[0])).normalize();
        // Points 3 and 4 give the right direction across the trunk; points 0 and 1 give up.
        Vector3f right = new Vector3f((float) (body.x()[4] - body.x()[3]), (float) (body.y()[4] - body.y()[3]),
                (float) (body.z()[4] - body.z()[3]));
        // Right is made perpendicular to up, so the three axes stay orthonormal even when the
        // shoulders are not square to the spine.
        right.sub(new Vector3f(up).mul(right.dot(up))).normalize();
        return new Vector3f[] {right, up, new Vector3f(up).cross(right)};
    }

    /**
     * Aims a model part along the direction between two ragdoll points, measured in the
     * trunk frame.
     *
     * @param far the point the part points toward
     */
    private static void aim(ModelPart part, Thrown thrown, int near, int far, boolean singleCube) {
        Ragdolls.Shown body = thrown.body();
        Vector3f axis = new Vector3f((float) (body.x()[far] - body.x()[near]), (float) (body.y()[far] - body.y()[near]),
                (float) (body.z()[far] - body.z()[near])).normalize();
        Vector3f[] frame = thrown.frame();
        // The components are taken with flipped signs so a limb hanging down the trunk reads as
        // zero rotation.
        float along = -axis.dot(frame[0]);
        float outward = -axis.dot(frame[1]);
        float across = -axis.dot(frame[2]);
        if (singleCube) {
            // The head points up from the neck, so its direction is reversed.
            part.xRot = (float) Math.asin(Mth.clamp(-across, -1, 1));
            part.zRot = (float) Math.atan2(along, -outward);
        } else {
            part.xRot = (float) Math.asin(Mth.clamp(across, -1, 1));
            part.zRot = (float) Math.atan2(-along, outward);
        }
        part.yRot = 0;
    }

    /** Undoes the turn laid on the drawing. */
    private static void unturn(PoseStack pose) {
        // The conjugate of the unit rotation is its inverse, applied about the same height the
        // turn used.
        pose.rotateAround(new Quaternionf(TURNED).conjugate(), 0, turnedAt, 0);
        pose.translate(-MOVED.x, -MOVED.y, -MOVED.z);
        // Clearing it stops after() from undoing the same turn a second time.
        turned = null;
    }

    /**
     * Undoes the body's turn before the name tag is drawn, and moves the tag to the
     * head of a ragdolled or fallen player.
     */
    static void beforeName(RenderNameTagEvent event) {
        // The tag is drawn inside the player's drawing, so the turn is undone first to keep the
        // tag upright.
        if (turned != null && event.getEntity() == turned) {
            unturn(event.getPoseStack());
        }
        Thrown t = thrown;
        // Named guards against shifting the tag twice in one drawing.
        if (t != null && event.getEntity() == t.who() && !named) {
            Ragdolls.Shown body = t.body();
            Vec3 slot = t.who().getPosition(event.getPartialTick());
            // Point 2 is the head; 1.75 is taken off since the tag already sits at its usual
            // height above the player.
            NAMED.set((float) (body.x()[2] - slot.x), (float) (body.y()[2] - slot.y) - 1.75F, (float) (body.z()[2] - slot.z));
            event.getPoseStack().translate(NAMED.x, NAMED.y, NAMED.z);
            named = true;
        }
        Fallen f = fallen;
        if (f != null && event.getEntity() == f.who() && !named) {
            NAMED.set(headShift(f));
            event.getPoseStack().translate(NAMED.x, NAMED.y, NAMED.z);
            named = true;
        }
    }

    /**
     * Undoes the hop, the turn and the name tag shift after the drawing, clears the
     * pose state and draws the crown if the player has it.
     */
    static void after(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        PoseStack pose = event.getPoseStack();
        // Undone in reverse: hop first, then turn, then tag shift.
        if (lifted != 0) {
            pose.translate(0, -lifted, 0);
        }
        lifted = 0;
        if (turned == player) {
            unturn(pose);
        }
        if (named) {
            // The tag shift stays on the stack until here, so it is taken back here.
            pose.translate(-NAMED.x, -NAMED.y, -NAMED.z);
        }
        named = false;
        sitting = null;
        slammer = null;
        reeling = null;
        thrown = null;
        // The fallen state is read before clearing, so the crown can follow the head.
        Fallen f = fallen != null && fallen.who() == player ? fallen : null;
        fallen = null;

        // The crown follows the head of a fallen player.
        BarClient.Drunk drunk = BarClient.drunk(player.getId());
        if (drunk != null && Bar.has(drunk.effects(), "crown")) {
            // Standing players get a zero shift, leaving the crown in its usual place.
            Vector3f shift = f == null ? new Vector3f() : headShift(f);
            pose.translate(shift.x, shift.y, shift.z);
            crown(pose, event.getMultiBufferSource(), player, SlotView.clock());
            pose.translate(-shift.x, -shift.y, -shift.z);
        }
    }

    /** How far the head of a fallen player has moved from where it stands upright. */
    private static Vector3f headShift(Fallen f) {
        double[] eyes = f.figure().eyes();
        double yaw = Math.toRadians(f.facing());
        float s = f.who().getScale();
        float ahead = (float) (eyes[0] * s);
        // Eye height is measured against 1.62, the standing eye height, so an upright figure gives
        // no vertical shift.
        return new Vector3f((float) -Math.sin(yaw) * ahead, (float) ((eyes[1] - 1.62) * s),
                (float) Math.cos(yaw) * ahead);
    }

    /** Poses the limbs for whichever bar state the player being drawn is in. */
    private static void limbs(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        // Darts and table poses take precedence over every bar pose.
        if (DartsPose.limbs(model, entity, arm) || TablePose.limbs(model, entity, arm)) {
            return;
        }
        Thrown t = thrown;
        if (t != null && t.who() == entity) {
            // Each limb aimed along its ragdoll segment; the right-arm pass also sets
            // the legs and head.
            if (arm == HumanoidArm.LEFT) {
                aim(model.leftArm, t, Ragdoll.L_SHOULDER, Ragdoll.L_HAND, false);
            } else {
                aim(model.rightArm, t, Ragdoll.R_SHOULDER, Ragdoll.R_HAND, false);
                aim(model.leftLeg, t, Ragdoll.L_HIP, Ragdoll.L_FOOT, false);
                aim(model.rightLeg, t, Ragdoll.R_HIP, Ragdoll.R_FOOT, false);
                aim(model.head, t, Ragdoll.NECK, Ragdoll.HEAD, true);
            }
            return;
        }
        // While slamming, the main arm takes the slam pose.
        if (slammer != null && slammer == entity) {
            // The transformer also runs for the off arm, which keeps the model's own pose.
            if (arm != slammer.getMainArm()) {
                // The off arm is left as it was.
                return;
            }
            ModelPart part = arm == HumanoidArm.LEFT ? model.leftArm : model.rightArm;
            part.xRot = slam.xRot();
            part.yRot = 0;
            part.zRot = slam.zRot();
            // The head nods down with the slam.
            model.head.xRot += slam.nod();
            return;
        }
        Fallen f = fallen;
        if (f != null && f.who() == entity) {
            fallen(model, f, entity.tickCount + f.partial());
            return;
        }

        // Arms out and wheeling for balance while reeling.
        Reeling r = reeling;
        if (r != null && r.who() == entity) {
            boolean left = arm == HumanoidArm.LEFT;
            ModelPart part = left ? model.leftArm : model.rightArm;
            // Each arm wheels at its own rate, offset by the entity id, so the arms and different
            // players do not move in step.
            float wheel = Mth.sin(r.now() * (left ? 7.3F : 6.1F) + entity.getId()) * 0.25F * r.out();
            part.zRot += (left ? -1 : 1) * (r.out() + wheel);
            part.xRot -= r.out() * 0.35F;
            // The legs are set on the right-arm pass only, once per drawing.
            if (!left) {
                // The legs sway apart with the stagger.
                float cross = r.stagger() * 0.16F;
                model.rightLeg.zRot = cross * Mth.sin(r.now() * 4.1F + entity.getId());
                model.leftLeg.zRot = -cross * Mth.sin(r.now() * 3.7F + entity.getId() + 1.3F);
            }
            return;
        }

        Sitting s = sitting;
        // A player in none of the bar states keeps the model's own pose.
        if (s == null || s.who() != entity) {
            return;
        }
        BarView view = s.view();
        BarSeat seat = view.seat();
        double lean = s.lean();

        // The legs set to the seat's lean.
        model.rightLeg.xRot = BarSeat.legs(lean);
        model.leftLeg.xRot = BarSeat.legs(lean);
        model.leftLeg.yRot = model.rightLeg.yRot = 0;
        model.leftLeg.zRot = model.rightLeg.zRot = 0;

        BarSeat.Glass glass = view.glass(s.partial());
        Bar.Drink drink = view.drink();
        // The head tips back with the glass while drinking.
        double tip = glass == null ? 0 : BarSeat.tip(BarSeat.ease(view.lift()), view.level());
        // The head follows the interpolated look pitch less the drinking tip, with the seat lean
        // taken off so it stays level.
        model.head.xRot = (float) (Math.toRadians(Mth.lerp(s.partial(), entity.xRotO, entity.getXRot()) - tip) - lean);

        float age = entity.tickCount + s.partial();

        // The arm on the drinking side reaches for the glass, the other rests.
        for (int side : new int[] {-1, 1}) {
            ModelPart part = side == BarSeat.RIGHT ? model.rightArm : model.leftArm;
            // Only the arm on the view's side holds, and only while there is both a glass and a
            // drink.
            boolean holding = glass != null && drink != null && side == view.side;
            double[] target = holding
                    ? seat.hand(side, glass.middle(), Glasses.of(drink.glass()).radius(), lean)
                    : seat.rest(side);
            float[] turns = seat.arm(side, target, lean);
            float sways = side == BarSeat.RIGHT ? 1 : -1;
            // A slight idle sway on top.
            part.xRot = turns[0] - sways * Mth.sin(age * 0.067F) * 0.05F;
            part.yRot = turns[1];
            part.zRot = -sways * (Mth.cos(age * 0.09F) * 0.05F + 0.05F);
        }
    }

    /**
     * Poses a fallen player's limbs from the figure of their tumble, with the head
     * looking around and the arms swaying slightly.
     */
    private static void fallen(HumanoidModel<?> model, Fallen fallen, float age) {
        Tumble.Figure figure = fallen.figure();
        model.rightLeg.xRot = model.leftLeg.xRot = (float) figure.legsSwing();
        model.leftLeg.yRot = model.rightLeg.yRot = 0;
        // The legs spread up to six degrees as the body leans back.
        float apart = (float) (Math.toRadians(6) * Mth.clamp(-figure.lean() / (Math.PI / 2), 0, 1));
        model.rightLeg.zRot = apart;
        model.leftLeg.zRot = -apart;

        double[] looks = Tipsy.looks(fallen.who(), fallen.facing(), figure.free(), fallen.partial());
        model.head.yRot = (float) (figure.headTurn() + looks[0]);
        model.head.xRot = (float) (figure.headNod() + looks[1]);
        model.head.zRot = 0;

        // The same idle sway as when seated.
        float bobX = Mth.sin(age * 0.067F) * 0.05F;
        float bobZ = Mth.cos(age * 0.09F) * 0.05F + 0.05F;
        model.rightArm.xRot = (float) figure.armsSwing() - bobX;
        model.leftArm.xRot = (float) figure.armsSwing() + bobX;
        model.rightArm.yRot = model.leftArm.yRot = 0;
        model.rightArm.zRot = (float) figure.armsOut() - bobZ;
        model.leftArm.zRot = (float) -figure.armsOut() + bobZ;
    }

    /**
     * A gold crown bobbing and spinning above the head: a band with four corner points
     * and a pale stud on each face.
     */
    private static void crown(PoseStack pose, MultiBufferSource buffers, Player player, double now) {
        pose.pushPose();
        // The crown floats 0.44 blocks above the bounding box and bobs 0.035 blocks up and down.
        pose.translate(0, player.getBbHeight() + 0.44 + 0.035 * Math.sin(now * 2.1), 0);
        pose.mulPose(Axis.YP.rotation((float) (now * 0.8)));
        // The rest of the crown is laid out in sixteenths of a block.
        pose.scale(1 / 16.0F, 1 / 16.0F, 1 / 16.0F);

        int gold = 0xD8FFD23A;
        int pale = 0xE8FFF0B0;
        float r = 3.2F;
        float w = 0.5F;
        // FULL_BRIGHT is the full-bright packed light, so the crown ignores its surroundings.
        Glasses.block(pose, buffers, -r, 0, -r, r, 1, -r + w, gold, LightTexture.FULL_BRIGHT);
        Glasses.block(pose, buffers, -r, 0, r - w, r, 1, r, gold, LightTexture.FULL_BRIGHT);
        Glasses.block(pose, buffers, -r, 0, -r + w, -r + w, 1, r - w, gold, LightTexture.FULL_BRIGHT);
        Glasses.block(pose, buffers, r - w, 0, -r + w, r, 1, r - w, gold, LightTexture.FULL_BRIGHT);
        // Its four points, and a pale stud on each face.
        for (int cx = -1; cx <= 1; cx += 2) {
            for (int cz = -1; cz <= 1; cz += 2) {
                // Each point is a 0.9-wide post at a corner of the band, kept inside the band's
                // outer edge.
                Glasses.block(pose, buffers, cx * r - (cx > 0 ? 0.9F : 0), 1, cz * r - (cz > 0 ? 0.9F : 0),
                        cx * r + (cx > 0 ? 0 : 0.9F), 2.5F, cz * r + (cz > 0 ? 0 : 0.9F), pale, LightTexture.FULL_BRIGHT);
            }
        }
        Glasses.block(pose, buffers, -0.4F, 1, -r, 0.4F, 2, -r + w, pale, LightTexture.FULL_BRIGHT);
        Glasses.block(pose, buffers, -0.4F, 1, r - w, 0.4F, 2, r, pale, LightTexture.FULL_BRIGHT);
        Glasses.block(pose, buffers, -r, 1, -0.4F, -r + w, 2, 0.4F, pale, LightTexture.FULL_BRIGHT);
        Glasses.block(pose, buffers, r - w, 1, -0.4F, r, 2, 0.4F, pale, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /**
     * Replaces the vanilla first-person hands while at the bar: both arms are drawn
     * from the seat, and while a drink is being had, the drinking arm lifts the glass
     * up in front of the camera.
     */
    static void hand(RenderHandEvent event) {
        if (!BarClient.atBar()) {
            return;
        }
        // Vanilla hands are cancelled at the bar even when the early returns below draw nothing.
        event.setCanceled(true);

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        BarView view = BarClient.own();
        // Both arms are drawn on the main-hand pass alone; the off-hand pass only stays cancelled.
        if (event.getHand() != InteractionHand.MAIN_HAND || player == null || view == null || view.state == null
                || !view.ready() || !BarClient.settled()) {
            return;
        }
        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
            return;
        }

        float partial = event.getPartialTick();
        Camera camera = mc.gameRenderer.getMainCamera();
        Place place = view.place();
        BarSeat seat = view.seat();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        double now = SlotView.clock();

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Undo the hand sway vanilla applies from the view bob.
        pose.mulPose(Axis.YP.rotationDegrees(-(player.getViewYRot(partial) - Mth.lerp(partial, player.yBobO, player.yBob)) * 0.1F));
        pose.mulPose(Axis.XP.rotationDegrees(-(player.getViewXRot(partial) - Mth.lerp(partial, player.xBobO, player.xBob)) * 0.1F));
        // The hand is drawn with its own field of view; scale it to match the world's.
        float stretch = (float) (Math.tan(Math.toRadians(handFov) / 2) / Math.tan(Math.toRadians(worldFov) / 2));
        pose.scale(stretch, stretch, 1);

        // From view space into the seat's block space, in pixels.
        pose.mulPose(new Quaternionf(camera.rotation()).conjugate());
        Vec3 eye = camera.getPosition();
        // The seat is turned about the centre of its block, then shifted back to the block corner.
        pose.translate(place.x() + 0.5 - eye.x, place.y() - eye.y, place.z() + 0.5 - eye.z);
        pose.mulPose(Axis.YP.rotationDegrees(-90 * place.quarters()));
        pose.translate(-0.5, 0, -0.5);
        pose.scale(1 / 16.0F, 1 / 16.0F, 1 / 16.0F);

        Bar.Drink drink = view.drink();
        // The glass is lifted to the face only in phase 3 of the seat state.
        boolean face = drink != null && view.state.phase() == 3;
        Glasses.Shape shape = face ? Glasses.of(drink.glass()) : null;
        // How far the glass is lifted toward the camera.
        float e = face ? (float) BarSeat.ease(view.lift()) : 0;
        double lean = view.lean();
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;

        // The glass moves from its place on the counter to in front of the camera,
        // turning to face the view and tilting as it is drunk.
        double[] base = null;
        Quaternionf turn = new Quaternionf();
        double[] middle = null;
        if (face) {
            double[] rest = seat.onCounter(view.side);
            float tilt = (float) BarSeat.tilt(e, view.level());
            // The grip point sits slightly to the drinking side, below the eye and ahead of it by
            // the glass height.
            double[] grip = fromView(place, camera, stretch, -view.side * 0.03F, -0.25F, -(0.22F + (float) shape.height() / 16));
            base = new double[] {Mth.lerp(e, rest[0], grip[0]), Mth.lerp(e, rest[1], grip[1]), Mth.lerp(e, rest[2], grip[2])};
            Quaternionf faced = new Quaternionf().rotateY((float) Math.toRadians(90 * place.quarters()))
                    .mul(camera.rotation()).rotateX(tilt).rotateY((float) Math.PI);
            // Starting from no rotation, the glass turns toward the faced rotation as the lift
            // eases in.
            turn.slerp(faced, e);
            Vector3f up = turn.transform(new Vector3f(0, (float) shape.height() / 2, 0));
            middle = new double[] {base[0] + up.x, base[1] + up.y, base[2] + up.z};
        }

        // Both arms are drawn from the seat, lifted or not.
        for (int side : new int[] {-1, 1}) {
            double[] shoulder = seat.shoulder(side, lean);
            boolean held = face && side == view.side;
            // The drinking hand reaches for the glass on the counter, the other rests.
            double[] reach = held
                    ? seat.hand(side, seat.glass(0, view.level(), 0, 0, side, shape.radius(), shape.height()).middle(), shape.radius(), lean)
                    : seat.rest(side);
            // Nothing lifts while the ease is zero, so the arm stays at rest on the counter.
            if (held && e > 0) {
                // As the glass lifts, the arm moves in from the screen's lower corner to
                // grip it in front of the camera.
                double[] grab = fromView(place, camera, stretch, -side * 0.46F, -0.78F, -0.12F);
                double[] holding = fromView(place, camera, stretch, -side * (0.03F + ((float) shape.radius() + 1.6F) / 16),
                        -0.25F + (float) shape.height() / 40, -(0.22F + (float) shape.height() / 16) + 0.02F);
                for (int i = 0; i < 3; i++) {
                    shoulder[i] = Mth.lerp(e, shoulder[i], grab[i]);
                    reach[i] = Mth.lerp(e, reach[i], holding[i]);
                }
            }
            arm(pose, buffers, light, renderer, player, side, slim, shoulder, reach);
        }

        // The glass is drawn here only once it has begun to lift.
        if (face && e > 0) {
            pose.pushPose();
            pose.translate(base[0], base[1], base[2]);
            pose.mulPose(turn);
            pose.mulPose(Axis.YP.rotationDegrees(view.side * BarPainter.HANDLE_TURN));
            Glasses.draw(pose, buffers, shape, view.level(), 1, light, now, true);
            pose.popPose();
        }
        pose.popPose();
    }

    /** The seat-local point, in pixels, at the given offset from the camera in view space. */
    private static double[] fromView(Place place, Camera camera, float stretch, float x, float y, float z) {
        // Dividing x and y by the stretch undoes the hand scaling, so the point lands where it
        // shows on screen.
        Vector3f world = camera.rotation().transform(new Vector3f(x / stretch, y / stretch, z));
        Vec3 eye = camera.getPosition();
        double[] local = place.local(eye.x + world.x, eye.y + world.y, eye.z + world.z);
        // Seat-local blocks are turned into pixels.
        return new double[] {local[0] * 16, local[1] * 16, local[2] * 16};
    }

    /**
     * Draws one of the player's arms with the vanilla hand renderer, laid along the
     * line from the shoulder to the hand, with its end at the hand.
     */
    static void arm(PoseStack pose, MultiBufferSource buffers, int light, PlayerRenderer renderer,
                    AbstractClientPlayer player, int side, boolean slim, double[] from, double[] to) {
        Vector3f along = new Vector3f((float) (to[0] - from[0]), (float) (to[1] - from[1]), (float) (to[2] - from[2]));
        // A shoulder and hand at the same point give no direction, so the arm is not drawn.
        if (along.lengthSquared() < 1.0e-6F) {
            return;
        }
        along.normalize();
        // A frame built around the arm's direction.
        Vector3f across = new Vector3f(1, 0, 0).sub(new Vector3f(along).mul(along.x));
        if (across.lengthSquared() < 1.0e-6F) {
            across.set(0, 0, 1);
        }
        across.normalize();
        Vector3f third = new Vector3f(across).cross(along);
        // The arm lies along the frame's Y, tilted by 0.1 radians about Z to each side.
        Quaternionf laid = new Quaternionf().setFromNormalized(new Matrix3f(across, along, third));
        laid.rotateZ(side == BarSeat.RIGHT ? -0.1F : 0.1F);
        // Slim arms are narrower, so their hand sits half a pixel further in.
        float out = slim ? 0.5F : 1.0F;
        // The hand end is worked out with the opposite tilt to the 0.1 radians laid on above.
        float turn = side == BarSeat.RIGHT ? 0.1F : -0.1F;
        float cx = side * out;
        // The hand end lies 10 pixels down the arm from its pivot.
        float cy = 10;
        // Where the hand end of the arm lies in the model, turned with the arm.
        float endX = 5 * side + cx * Mth.cos(turn) - cy * Mth.sin(turn);
        float endY = 2 + cx * Mth.sin(turn) + cy * Mth.cos(turn);

        pose.pushPose();
        pose.translate(to[0], to[1], to[2]);
        pose.mulPose(laid);
        // Scaled by 15, so the hand-end offset is divided by 16 to land on the target point.
        pose.scale(15, 15, 15);
        // Moved so the hand end lands on the target point.
        pose.translate(-endX / 16, -endY / 16, 0);
        if (side == BarSeat.RIGHT) {
            renderer.renderRightHand(pose, buffers, light, player);
        } else {
            renderer.renderLeftHand(pose, buffers, light, player);
        }
        pose.popPose();
    }

}
