package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Punch effect. A heat column and particles build on the caster while the rig throw gathers, then the blow lands on the
 *  target with a flash, a bruise, dust and venting veins on the caster.
 *
 *  Phase chain (derived only from duration):
 *   1 BOIL = heat builds on the caster, dust kicks off the bracing feet.
 *   2 SNAP = the swing; motes are pulled back against the aim.
 *   3 BANK = the fist lands: mark + shockwave + dust + veins, then a repeating low note.
 *
 *  FX only. */
final class RageFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0E9DA;
    private static final int HEAT = 0xFFFF3A3A;
    private static final int HEAT_DEEP = 0xFF2A0A14;
    private static final int BLOOD = 0xFF3A0A10;
    private static final int DUST = 0xFF6E6154;

    /** Nominal clock the beats are authored against; rescaled to the actual duration. */
    private static final int NOMINAL = 46;
    /** Nominal tick the BOIL phase ends. */
    private static final int BOIL_END = 12;
    /** Nominal tick the fist lands. */
    private static final int LAND = 23;
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;

    private static final int VEINS = 5;
    /** Segments per drawn vein. */
    private static final int VEIN_SEGS = 6;

    /** Extra column radius as a fraction of the body's longest axis. */
    private static final double COLUMN_CLEAR = 0.13;
    private static final int COLUMN_SIDES = 16;

    private static final float BRUISE_TICKS = 28f;
    private static final float FLASH_TICKS = 10f;

    private static final int BANK_NOTE_EVERY = 6;
    private static final float GRIT_FALL = 0.0021f;
    private static final float GRIT_DRAG = 0.938f;

    /** Lift above the floor so no disc meets it. */
    private static final double FLOOR_LIFT = 0.02;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final int boilEnd, landTick;

    private boolean opened, thrown, charging, struck;
    private Vec3 casterFloor;
    private Vec3[] veinAt, veinRise;

    private float heat;        // 0..1 — the body's furnace; rises through every phase
    private Vec3 markOffset;   // impact point relative to the target centre; null = no mark
    private Vec3 markAxis;
    /** Tick the blow landed; -1 = not yet. */
    private int markAt = -1;

    RageFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // contact is scripted for this move
        contactMove();
        int holdFrom = (int) Math.ceil(duration * CONTACT_MIN);
        int holdTo = (int) Math.floor(duration * CONTACT_MAX);
        // The landing tick is the nominal LAND beat, clamped into the contact window of
        // CONTACT_MIN..CONTACT_MAX of the duration. For example, at duration 46, beat(23) = 23 and
        // the window is 22..28, so landTick is 23. If the window is empty (holdFrom > holdTo), the
        // max wins and the clamp yields holdFrom.
        landTick = Math.max(holdFrom, Math.min(holdTo, beat(LAND)));
        // BOIL must end at least three ticks before the landing, so SNAP always gets ticks of its
        // own, and never before tick 2. At duration 46 this gives 12. When landTick is 4 or less,
        // the floor of 2 wins even if it reaches the landing.
        boilEnd = Math.max(2, Math.min(landTick - 3, beat(BOIL_END)));
    }

    private int beat(int nominal) {
        // Rescales a nominal tick to the real duration and never returns below 1. For example, 23
        // at duration 20 gives round(10.0) = 10.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double reach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box falls back to 1.0, so radii and vein lengths derived from reach never
        // collapse to zero.
        return longest > 0.001 ? longest : 1.0;
    }

    private double columnRadius() {
        AABB box = body();
        return Math.max(box.getXsize(), box.getZsize()) * 0.5 + reach() * COLUMN_CLEAR;
    }

    /** Half the larger of the target's width and height — the blow's marks scale to the hide they land on, not the caster. */
    private double hideHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        double span = Math.max(box.getXsize(), box.getYsize());
        // The 1.0 fallback keeps the mark sizes nonzero on a flat or empty target box.
        return (span > 0.001 ? span : 1.0) * 0.5;
    }

    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the aim is near vertical, the horizontal part vanishes, so +X stands in to keep the
        // side and spray directions defined.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** The braced foot's point: the rig's live foot when there is one, otherwise offset sideways from the caster's ground. */
    private Vec3 bracedFoot(int side) {
        Vec3 live = liveFoot(side);
        if (live != null) return live;
        AABB box = body();
        return casterGround().add(flatSide().scale(box.getXsize() * 0.24 * side));
    }

    /** The point moved down onto the surface beneath it. */
    private Vec3 floorUnder(Vec3 at) {
        return new Vec3(at.x, surfaceUnder(at.x, at.z, casterGround().y), at.z);
    }

    /** The hand that delivers this punch, picked from the parity of the clock. */
    private int swingSide() {
        // Both durations and landings are ints, so the same duration always picks the same hand.
        return ((duration + landTick) & 1) == 0 ? 1 : -1;
    }

    /** Entity id of the target, or -1 when there is none. */
    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /** The marked point on the target, following it as it moves. */
    private Vec3 markPoint() {
        return targetCenter.add(markOffset);
    }

    // ---- the beats ----

    @Override
    protected void onTick() {
        casterFloor = casterGround();
        // BOIL runs through boilEnd inclusive. SNAP then runs until the strike, and once struck,
        // only BANK runs.
        if (age <= boilEnd) boilAct();
        else if (!struck) snapAct();

        // the arm's swing is RigGestures' punch clip, started once on the first tick
        if (age == 1 && user != null && !thrown) {
            thrown = true;
            RigGestures.punch(user.getId(), swingSide(), duration, targetId());
        }
        // This fires at most once. The struck flag is set inside snapHit, so BANK begins on this
        // same tick.
        if (age == landTick && !struck) snapHit();
        if (struck) bankAct();
    }

    @Override
    protected void onMissed() {
        // Clearing the offset also suppresses the flash and bruise, which both check for a null
        // markOffset.
        markOffset = null;          // the dodger's skin carries no mark
    }

    private void boilAct() {
        // Heat climbs by 0.75/boilEnd per tick, so it reaches its 0.75 ceiling exactly at the end
        // of BOIL. SNAP then caps at 0.9 and BANK at 1.
        heat = Math.min(0.75f, heat + 0.75f / boilEnd);
        // The opened flag makes the opening growl and charge sounds play only once.
        if (!opened) {
            opened = true;
            Vec3 c = body().getCenter();
            sound(c, SoundEvents.WOLF_GROWL, 0.65f, 0.55f);
            sound(c, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.45f, 0.62f);
        }

        // heat rising off the caster's body
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), new Vec3(0, 0.04 + rnd.nextDouble() * 0.025, 0).add(jitter(0.018)),
                    13 + rnd.nextInt(7), 0.045f * scale, HEAT, WHITE, -0.003f, 0.95f);
        }
        if (age % 2 == 0) {
            puff(onCasterBody(), new Vec3(0, 0.024, 0).add(jitter(0.012)), 20 + rnd.nextInt(10),
                    0.18f, 0.028f, HEAT_DEEP, 0.24f);
        }

        // the feet dig in: dust kicks off the bracing foot, alternating sides
        if (age % 3 == 0) {
            // This runs every third tick; the parity of age alternates the foot, e.g. age 3 gives
            // -1 and age 6 gives +1.
            Vec3 foot = floorUnder(bracedFoot(age % 2 == 0 ? 1 : -1));
            sound(foot, SoundEvents.GRAVEL_STEP, 0.36f, 0.72f);
            puff(foot.add(jitter(0.14)).add(0, 0.04, 0), flatAim().scale(-0.04).add(0, 0.03, 0),
                    19 + rnd.nextInt(8), 0.19f, 0.03f, DUST, 0.24f, GRIT_FALL, GRIT_DRAG);
        }
    }

    /** The swing: heat keeps climbing and motes are launched back against the aim, away from the fist's travel. */
    private void snapAct() {
        heat = Math.min(0.9f, heat + 0.03f);
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), flatAim().scale(-0.08).add(jitter(0.025)).add(0, 0.02, 0),
                    9 + rnd.nextInt(5), 0.042f * scale, HEAT, PALE, -0.002f, 0.94f);
        }
        // The swoop sound plays once, on the first SNAP tick.
        if (!charging) {
            charging = true;
            sound(body().getCenter(), SoundEvents.PHANTOM_SWOOP, 0.55f, 0.7f);
        }
    }

    /** LAND — the fist lands. Plants the mark, strikes the target, and fires the impact spray, the bruise puffs, the
     *  dust ring on the ground and the caster's veins all at once. */
    private void snapHit() {
        struck = true;
        markAt = age;
        // The mark is stored relative to the target centre, so markPoint follows the target as it
        // moves.
        markOffset = impactPoint.subtract(targetCenter);
        // The axis is tilted 0.22 off the aim, so the disc and ring sit slightly askew rather than
        // square to the blow.
        markAxis = dir.add(aroundAim(0.8).scale(0.22)).normalize();

        strikeTarget(0.95f, React.SNAP);
        traumaNear(0.32f, 26);
        Vec3 at = markPoint();

        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.95f, 0.78f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 0.85f);
        sound(at, SoundEvents.BONE_BLOCK_HIT, 0.55f, 0.62f);
        sound(at, SoundEvents.RAVAGER_ATTACK, 0.8f, 0.65f);

        // a hot forward spray off the blow
        for (int i = 0; i < 28; i++) {
            Vec3 out = markAxis.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.5 + rnd.nextDouble() * 0.5)).normalize();
            mote(at, out.scale(0.14 + rnd.nextDouble() * 0.3).add(0, 0.10, 0), 15 + rnd.nextInt(10),
                    0.06f * scale, rnd.nextBoolean() ? WHITE : HEAT, PALE, 0.028f, 0.94f);
        }
        // blood-coloured puffs around the contact point, drawn back inward
        for (int i = 0; i < 10; i++) {
            // Puffs start on a shell at 0.85 of the target's half-size, and their velocity points
            // back toward the contact point.
            Vec3 out = jitter(1.0).normalize().scale(hideHalf() * 0.85);
            puff(at.add(out), out.scale(-0.06), 16 + rnd.nextInt(10), 0.26f, -0.008f, BLOOD, 0.36f);
        }
        // the shockwave on the ground: a ring of gritty dust runs out and settles
        for (int i = 0; i < 8; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Ground samples are taken half a block out from the impact, so the ring starts beyond
            // the contact point.
            Vec3 g = groundAt(at.x + flat.x * 0.5, at.z + flat.z * 0.5);
            puff(g.add(jitter(0.12)).add(0, 0.05, 0), flat.scale(0.055 + rnd.nextDouble() * 0.05).add(0, 0.028, 0),
                    22 + rnd.nextInt(10), 0.26f, 0.042f, DUST, 0.26f, GRIT_FALL, GRIT_DRAG);
        }

        // vein roots on the caster's body, each rising upward and slightly outward
        Vec3 c = body().getCenter();
        veinAt = new Vec3[VEINS];
        veinRise = new Vec3[VEINS];
        for (int i = 0; i < VEINS; i++) {
            Vec3 on = onCasterBody();
            // Vein roots are stored relative to the body centre, so the veins move with the
            // caster.
            veinAt[i] = on.subtract(c);
            Vec3 out = on.subtract(c);
            // The lift is mostly upward with 0.35 of the outward direction. A root at the centre,
            // or directly above or below it, has no usable outward part, so it rises straight up;
            // a zero horizontal would otherwise normalize to NaN.
            Vec3 lift = out.lengthSqr() > 1.0e-4 ? new Vec3(out.x, 0, out.z).normalize().scale(0.35).add(0, 1, 0)
                    : new Vec3(0, 1, 0);
            veinRise[i] = lift.normalize();
        }
    }

    private void bankAct() {
        heat = Math.min(1f, heat + 0.02f);
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), new Vec3(0, 0.05 + rnd.nextDouble() * 0.03, 0).add(jitter(0.022)),
                    14 + rnd.nextInt(8), 0.05f * scale, HEAT, WHITE, -0.004f, 0.95f);
        }
        if (age % 2 == 0) {
            puff(onCasterBody(), new Vec3(0, 0.03, 0).add(jitter(0.014)), 22 + rnd.nextInt(10), 0.2f, 0.032f, HEAT_DEEP, 0.28f);
        }

        // a low bass note every few ticks after the blow, its pitch descending
        if (age > landTick && (age - landTick) % BANK_NOTE_EVERY == 0) {
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.34f * heat,
                    Math.max(0.55f, 0.95f - 0.05f * (age - landTick)));
        }

        if (age % 3 == 0 && !missed) {      // the mark keeps dripping; a dodger's hide stays whole
            mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.014)),
                    16, 0.032f * scale, PALE, BLOOD, 0.012f, 0.96f);
        }
    }

    // ---- rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nearly faded effects draw nothing at all.
        if (fade <= 0.03f) return;

        drawColumn(buffer, cam, t);
        drawVeins(buffer, cam, camLeft, camUp, t);
        drawBlow(buffer, cam, camLeft, camUp, t);
    }

    /** The heat column around the caster, growing taller and brighter with the heat, plus a ring on the floor. */
    private void drawColumn(VertexConsumer buffer, Vec3 cam, float t) {
        if (heat <= 0.05f) return;
        AABB box = body();
        Vec3 c = box.getCenter();
        float r = (float) columnRadius();
        double rise = box.getYsize() * (0.55 + 0.55 * heat);
        float a = heat * fade;
        Vec3 foot = new Vec3(c.x, box.minY + 0.03, c.z);
        FxGeometry.cylinder(buffer, cam, foot, foot.add(0, rise, 0), r * 1.02f, r * (1.18f + 0.1f * (float) Math.sin(t * 0.22)),
                COLUMN_SIDES, HEAT, HEAT_DEEP, 0.30f * a, 0f);
        // its floor ring anchors it, a shade above the ground
        if (casterFloor != null) {
            FxGeometry.ring(buffer, cam, casterFloor.x, casterFloor.y + FLOOR_LIFT, casterFloor.z,
                    r * 1.1f, (float) (reach() * 0.1), HEAT, 0.26f * a, 24);
        }
    }

    /** Veins of heat rising off the caster after the blow, longer and brighter as the heat grows. */
    private void drawVeins(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // veinAt stays null until the blow lands, so there are no veins before BANK.
        if (veinAt == null || heat <= 0.05f || dying) return;
        Vec3 c = body().getCenter();
        float h = (float) (reach() * 0.34 * heat);                     // more heat, longer veins
        float w = (float) (reach() * 0.04);
        for (int i = 0; i < veinAt.length; i++) {
            Vec3 at = c.add(veinAt[i]);
            FxGeometry.tendrilDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, veinRise[i], h,
                    (float) (reach() * 0.045), t * 0.3f + i * 1.7f, w, HEAT, WHITE, 0.55f * heat * fade, VEIN_SEGS);
        }
    }

    /** The flash on the target's hide: a disc, an expanding ring and a star burst, all fading out over FLASH_TICKS. */
    private void drawBlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (markOffset == null || missed) return;
        // markAt is -1 until the blow lands, but markOffset is also null then, so since is only
        // reached once the mark is set.
        float since = t - markAt;
        if (since < 0) return;
        // k runs 0 to 1 over FLASH_TICKS. For example, 5 ticks after the landing gives k = 0.5:
        // alpha is halved and the ring radius is half*(0.28+0.625).
        float k = clamp01(since / FLASH_TICKS);
        if (k >= 1) return;
        float a = (1f - k) * fade;
        double half = hideHalf();
        // The flash is pulled back toward the attacker so it sits just in front of the target's
        // surface rather than inside it.
        Vec3 c = markPoint().subtract(dir.scale(half * 0.08));         // pulled back toward the attacker

        FxGeometry.disc(buffer, cam, c, markAxis, (float) (half * (0.32 + 0.34 * k)), 18, WHITE, HEAT, 0.5f * a, 0f);
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, markAxis, (float) (half * (0.28 + 1.25 * k)),
                (float) (half * 0.11 * (1f - k) + 0.012), HEAT, 0.55f * a, 22);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z, (float) (half * 0.62 * (0.6f + k)),
                (float) (half * 0.13), 4, WHITE, HEAT, 0.42f * a, t * 0.2f);
    }

    // ---- the dark pass ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;

        // dark staining: the ground under the column, and a bruise at the blow that opens and fades over BRUISE_TICKS
        if (heat > 0.05f && casterFloor != null && !dying) {
            FxGeometry.disc(fog, cam, casterFloor.add(0, FLOOR_LIFT, 0), UP, (float) (columnRadius() * 1.05),
                    18, HEAT_DEEP, BLOOD, 0.30f * heat * fade, 0f);
        }
        if (markOffset != null && !missed) {
            float since = t - markAt;
            if (since >= 0 && since < BRUISE_TICKS) {
                float a = (1f - since / BRUISE_TICKS) * 0.6f * fade;
                double half = hideHalf();
                Vec3 c = markPoint().subtract(dir.scale(half * 0.05));
                // The bruise opens from 60% to its full radius during its first 4 ticks
                // (since*0.25 reaches 1), while it fades linearly over BRUISE_TICKS.
                float open = (float) (half * 0.30 * (0.6 + 0.4 * clamp01(since * 0.25f)));
                FxGeometry.cylinder(fog, cam, c.add(markAxis.scale(half * 0.1)), c.subtract(markAxis.scale(half * 0.06)),
                        open * 0.35f, open, 12, BLOOD, HEAT_DEEP, a * 0.5f, a);
            }
        }
    }
}
