package com.telvivel.mod.emote;

import com.telvivel.mod.combat.boss.KingHeld;
import com.telvivel.mod.combat.boss.MonarchCarry;
import com.telvivel.mod.combat.boss.PlayerFloor;
import com.telvivel.mod.combat.ui.PastureDrawScreen;
import com.telvivel.mod.cutscene.AscensionCutscene;
import com.telvivel.mod.cutscene.DuelCutscene;
import com.telvivel.mod.cutscene.theater.WickTheater;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * Local motion while an emote runs:
 *
 * <ul>
 *   <li><b>Align</b> - while aligning, the body turns to the session's facing and the local player
 *       slides the last stretch to the slot anchor.</li>
 *   <li><b>Conga</b> - a follower steers itself behind the dancer in front and is driven forward
 *       to close the gap.</li>
 *   <li><b>Everyone</b> - movement keys mean "cancel" ({@link EmotePlayback#cancelLocal}), except
 *       for the front dancer of a conga.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class EmoteMotion {

    /** Farthest distance from the slot anchor that is still slid. */
    private static final double MAX_SLIDE = 1.5;
    /** Max body turn rate (deg/tick) while aligning. */
    private static final float ALIGN_TURN = 30f;
    /** Max turn rate (deg/tick) while following in a conga chain. */
    private static final float CONGA_TURN = 20f;
    /** Desired distance behind the leader in a conga chain. */
    private static final double CONGA_GAP = 1.1;

    private EmoteMotion() {
    }

    /**
     * False while something else owns the player or the player is in a state an emote can't start
     * from; for the latter the reason is shown on the action bar.
     */
    static boolean mayStartLocally() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || p.isDeadOrDying() || p.isSpectator()) return false;
        // These return silently: another feature already owns the player and shows its own state.
        if (KingHeld.isLocalHeld() || PlayerFloor.isLocalDown() || MonarchCarry.armOf(p) != null) return false;
        if (AscensionCutscene.isHeld() || DuelCutscene.isHeld()) return false;
        if (PastureDrawScreen.controlsCamera() || WickTheater.isActive()) return false;
        // Refusal order matters only for which message wins; the first matching state is reported.
        String refusal = null;
        if (p.isSleeping()) refusal = "Not while sleeping.";
        else if (p.isPassenger()) refusal = "Not while riding.";
        else if (p.isSwimming() || p.isUnderWater()) refusal = "Not while swimming.";
        else if (p.isFallFlying() || p.getAbilities().flying || !p.onGround()) refusal = "Land first.";
        if (refusal != null) {
            p.displayClientMessage(Component.literal(refusal), true);
            return false;
        }
        return true;
    }

    /**
     * Body-yaw lock once a session starts, turning each emoting entity toward the server's
     * {@code yaw} for its slot at a limited rate; then the local player's slide and hold.
     */
    static void tick(Minecraft mc, double now) {
        for (EmotePlayback.Entry e : EmotePlayback.entries()) {
            if (e.ending) continue;
            Entity en = mc.level.getEntity(e.entityId);
            if (!(en instanceof LivingEntity le)) continue;
            EmoteClip.Emote def = e.session.def();
            if (def == null || def.mobile()) continue;
            S2C_EmoteSessionPacket.Participant p = e.session.participant(e.slot);
            if (p == null) continue;
            // Outside the play phases only slot 0 and members lock, others keep turning freely
            // until the session starts.
            boolean locks = e.session.phase != S2C_EmoteSessionPacket.PHASE_WAITING || e.slot == 0 || "member".equals(e.role);
            if (!locks) continue;
            // The local player's body is still turning while it slides to the slot - locking it now
            // would fight slide(). The lock starts once the slide is over.
            if (le == mc.player && sliding(e, now)) { e.lockHeld = false; continue; }
            // A fresh lock starts from last tick's body yaw; a held one continues from its own
            // yaw, so vanilla body turning between ticks can't creep in.
            float prev = e.lockHeld ? e.lockYaw : le.yBodyRotO;
            float next = approach(prev, p.yaw(), ALIGN_TURN);
            // Setting both old and new rotation keeps render interpolation between the two locked
            // values only.
            le.yBodyRotO = prev;
            le.yBodyRot = next;
            e.lockYaw = next;
            e.lockHeld = true;
        }

        // Slide runs before holdStill so the slide's own move() is applied and then horizontal
        // velocity is cleared.
        EmotePlayback.Entry local = EmotePlayback.local();
        if (local != null && mc.player != null) {
            slide(mc.player, local, now);
            holdStill(mc.player, local);
        }
    }

    /** Stand still for a non-mobile emote: clear any horizontal velocity, keep the vertical. */
    private static void holdStill(LocalPlayer player, EmotePlayback.Entry e) {
        EmoteClip.Emote def = e.session.def();
        if (def == null || def.mobile()) return;
        Vec3 v = player.getDeltaMovement();
        // Skips the write when already still, leaving vertical motion such as gravity untouched.
        if (v.x == 0 && v.z == 0) return;
        player.setDeltaMovement(0, v.y, 0);
    }

    /** Still sliding to the slot while aligning - the window {@link #slide} owns. */
    private static boolean sliding(EmotePlayback.Entry e, double now) {
        EmoteClip.Emote def = e.session.def();
        if (def == null) return false;
        // In phase 1 the slide lasts until playback starts; otherwise only a member gets a slide,
        // lasting alignTicks from when it was first seen.
        if (e.session.phase == S2C_EmoteSessionPacket.PHASE_ALIGNING) return now < e.session.playStart;
        return "member".equals(e.role) && now < e.firstSeen + def.alignTicks();
    }

    /** Walk the local player toward their anchor and turn them to the slot's facing. */
    private static void slide(LocalPlayer player, EmotePlayback.Entry e, double now) {
        if (!sliding(e, now)) return;
        S2C_EmoteSessionPacket.Participant p = e.session.participant(e.slot);
        EmoteClip.Emote def = e.session.def();
        if (p == null || def == null) return;
        double end = e.session.phase == S2C_EmoteSessionPacket.PHASE_ALIGNING ? e.session.playStart : e.firstSeen + def.alignTicks();
        // Floored at 1 so a late or overdue tick never divides by zero or a fraction.
        double left = Math.max(1.0, end - now);

        // Cover an even share of the remaining distance per tick left; too far away (teleport /
        // desync) the player is not moved at all.
        double dx = p.x() - player.getX();
        double dz = p.z() - player.getZ();
        // Uses the same 1.5 limit as MAX_SLIDE; anything farther is left where it is rather than
        // dragged across the world.
        if (dx * dx + dz * dz <= MAX_SLIDE * MAX_SLIDE) {
            // One tick left moves the whole remaining offset; with 4 ticks left it moves a
            // quarter. left is floored at 1, so the share never exceeds 1.
            double share = Math.min(1.0, 1.0 / left);
            player.move(MoverType.SELF, new Vec3(dx * share, 0, dz * share));
        }
        float yaw = approach(player.getYRot(), p.yaw(), ALIGN_TURN);
        player.setYRot(yaw);
        // Old values are set too so the turn shows without interpolating from the previous frame.
        player.yRotO = yaw;
        player.setYHeadRot(yaw);
        player.yBodyRot = yaw;
        player.yBodyRotO = yaw;
    }

    /** Step {@code from} toward {@code to} by at most {@code step} degrees, the short way around. */
    private static float approach(float from, float to, float step) {
        float diff = Mth.wrapDegrees(to - from);
        // Within one step the target is reached exactly; diff is wrapped to [-180, 180), so 350 to
        // 10 steps +20, not -340.
        if (Math.abs(diff) <= step) return from + diff;
        return from + Math.copySign(step, diff);
    }

    /**
     * Movement keys during an emote: swallowed while sliding, ignored for a conga's front dancer,
     * otherwise they cancel the emote. Conga followers with no key held are steered by
     * {@link #follow}.
     */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's input is handled here.
        if (event.getEntity() != mc.player || mc.level == null) return;
        EmotePlayback.Entry e = EmotePlayback.local();
        if (e == null) return;
        EmoteClip.Emote def = e.session.def();
        if (def == null) return;
        double now = EmoteClient.now();
        Input input = event.getInput();
        // Jump and sneak count as movement, so either one cancels the emote.
        boolean moving = input.up || input.down || input.left || input.right
                || input.jumping || input.shiftKeyDown;
        // Mid-slide a press neither cancels nor moves - swallow it so it can't nudge the slide.
        if (sliding(e, now)) {
            hold(input);
            return;
        }
        // The front dancer of a conga keeps its keys; followers cancel on a key and are steered
        // while the conga plays.
        boolean conga = "conga".equals(def.mechanic());
        // The front dancer keeps its keys and is never cancelled by them, since it leads the
        // chain.
        if (conga && e.slot == 0) return;
        if (moving) {
            EmotePlayback.cancelLocal(now, 4);
            return;
        }
        // Steering only happens in phase 2, when the conga plays; earlier an idle follower stands
        // still.
        if (conga && e.session.phase == S2C_EmoteSessionPacket.PHASE_PLAYING) follow(mc.player, e, input);
    }

    /** Eat every key. */
    private static void hold(Input input) {
        // Impulses are zeroed as well as flags, since vanilla computed them from the keys before
        // this event.
        input.forwardImpulse = 0;
        input.leftImpulse = 0;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /** Conga: follow the dancer in front, aiming for a point {@link #CONGA_GAP} behind them. */
    private static void follow(LocalPlayer player, EmotePlayback.Entry e, Input input) {
        S2C_EmoteSessionPacket.Participant ahead = e.session.participant(e.slot - 1);
        if (ahead == null) return;
        Entity leader = player.level().getEntity(ahead.entityId());
        // Falls back to the session's position and facing when the leader isn't loaded on this
        // client.
        Vec3 at = leader != null ? leader.position() : new Vec3(ahead.x(), ahead.y(), ahead.z());
        float leaderYaw = leader instanceof LivingEntity le ? le.yBodyRot : ahead.yaw();
        Vec3 behind = at.subtract(EmoteAnchors.forward(leaderYaw).scale(CONGA_GAP));
        double dx = behind.x - player.getX();
        double dz = behind.z - player.getZ();
        double dist = Math.sqrt((at.x - player.getX()) * (at.x - player.getX())
                + (at.z - player.getZ()) * (at.z - player.getZ()));
        // Turn toward the target point.
        if (dx * dx + dz * dz > 1e-4) {
            // Minecraft yaw 0 faces +Z and grows toward -X, so atan2(-dx, dz) gives the facing
            // toward the target; e.g. dx=-1, dz=0 gives 90.
            float want = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float yaw = approach(player.getYRot(), want, CONGA_TURN);
            player.setYRot(yaw);
        }
        // Walk forward to close the gap, easing off as we arrive; far behind, sprint.
        float impulse = (float) Mth.clamp((dist - CONGA_GAP) / 0.5, 0, 1);
        input.forwardImpulse = impulse;
        input.up = impulse > 0;
        // Beyond 3 blocks the follower sprints to catch up; inside that range sprinting is cleared
        // again.
        player.setSprinting(dist > 3.0);
    }
}
