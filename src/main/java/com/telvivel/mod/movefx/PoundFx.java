package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "The Pound" — a slam told in four points: WIND (the fist coils and the caster tenses),
 * FALL (the fist drops with a trailing streak), SLAP (a dish flashes at the contact point and
 * rebound rings spread from it), and GIVE (dust wells off the dish, a dent fades back to rest,
 * and a dust bruise blooms on the floor under a grounded target, then bleeds away).
 */
final class PoundFx extends AbstractMoveFx
{
    // ---- palette ------------------------------------------------------------------------------
    private static final int FLASH = 0xFFFFFFFF, PALE = 0xFFF0E9DA, TAN = 0xFFB9A688;
    private static final int HIDE = 0xFF5C5145, HIDE_DARK = 0xFF2A2420, DUST = 0xFF6E6154;

    // ---- timing (nominal beats out of NOMINAL, rescaled to the effect's duration) -----------
    private static final int NOMINAL = 38;
    private static final int WIND_END = 11;       // point 1 — the wind ends
    private static final int SLAP_NOMINAL = 19;   // point 3 — the dish
    private static final int GIVE_NOMINAL = 28;   // give window closes
    /** Impact lands inside this band of the swing. */
    private static final float CONTACT_MIN = 0.46F, CONTACT_MAX = 0.62F, PUNCH_CONTACT = 0.46F;

    // ---- geometry ----------------------------------------------------------------------------
    private static final int LEAD = 1;
    private static final double FACE_LEAD = 0.26;
    private static final double FACE_WIDE = 0.22; // of reach
    private static final int FACE_SIDES = 16;
    private static final double DISH_WIDE = 0.34; // of reach
    private static final float DISH_TICKS = 14F;
    private static final int DISH_SIDES = 20;
    private static final int HOOP_SIDES = 22;
    private static final float HOOP_TICKS = 12F;
    private static final float REBOUND_TICKS = 16F;
    private static final double FLOOR_LIFT = 0.06;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final int windEnd;
    private final int landTick;
    private final int giveEnd;
    private final float bruiseLife;

    private float pack;             // 0..1 coil over the wind and fall, collapses to 0 on the slap
    private boolean wound;          // the wind point ran
    private boolean falling;        // the FALL point ran
    private boolean landed;
    private int landAt = -1;
    private Vec3 dishOffset;        // dish point relative to the target center; null = no dish
    private Vec3 slapAxis = new Vec3(1, 0, 0);
    private Vec3 bruiseAt;          // where the floor bruises (set when a slap that hit finds ground)
    // ---- per-tick body read --------------------------------------------------------------------
    private double reachNow;
    private AABB bodyNow;

    PoundFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks)
    {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // The slap beat is clamped into the contact band of the duration. For 38 ticks: band
        // 17..24, beat(19) = 19, so it lands on tick 19. For 20 ticks: band 9..12, beat(19) = 10.
        landTick = Math.max(Math.round(duration * CONTACT_MIN),
            Math.min(Math.round(duration * CONTACT_MAX), beat(SLAP_NOMINAL)));
        // The wind ends at least two ticks before the slap, so the fall always has room. It never
        // ends before tick 2, even if that pushes it past landTick - 2 on very short durations.
        windEnd = Math.max(2, Math.min(landTick - 2, beat(WIND_END)));
        // The give window runs at least five ticks past the slap but stops two ticks short of the
        // end. On short durations the end cap wins, so giveEnd can fall before landTick + 5.
        giveEnd = Math.min(duration - 2, Math.max(landTick + 5, beat(GIVE_NOMINAL)));
        // The bruise outlives the rest of the effect but lasts at least 8 ticks. With 38 ticks and
        // landing on 19, it lasts 19.
        bruiseLife = Math.max(8F, duration - landTick);
    }

    /** Scales a nominal beat to this effect's duration (at least one tick). */
    private int beat(int nominal)
    {
        // The float divide keeps fractional beats for rounding. For duration 20, beat(11) =
        // round(5.79) = 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k)
    {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    /** Target entity id for the gesture's sync (-1 = unknown). */
    private int targetId()
    {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    // ================================ body read ============================================

    /** The caster's drawn box, or a box around the source when the caster is gone. */
    private AABB hitbox()
    {
        return user == null || user.isRemoved()
            ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
            : drawnBox(user);
    }

    /** The caster's posed box for this frame, falling back to the hitbox. */
    private AABB measureBody()
    {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    private AABB body()
    {
        // Outside onTick, before the first tick has run, the body is measured fresh instead.
        return bodyNow != null ? bodyNow : measureBody();
    }

    private double measureReach()
    {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box would make every reach-scaled size vanish, so a reach of 1 is used
        // instead.
        return longest > 1.0E-3 ? longest : 1.0;
    }

    /** Biggest body axis off the per-tick body read. */
    private double reach()
    {
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** The fist: a point ahead of the chest along the aim, moved to the main hand. */
    private Vec3 lead()
    {
        AABB box = body();
        Vec3 chest = box.getCenter().add(dir.scale(box.getXsize() * 0.46))
            .add(0, box.getYsize() * 0.02, 0);
        return mainHand(chest);
    }

    /** The slap point: once landed it rides the target as an offset from its center. */
    private Vec3 dish()
    {
        return dishOffset == null ? impactPoint : targetCenter.add(dishOffset);
    }

    /** True when the target rests on ground. */
    private boolean targetGrounded()
    {
        // The target counts as grounded within half a block of the surface, or 35% of its height
        // if that is larger.
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        return targetBox.minY - floor <= Math.max(0.5, targetBox.getYsize() * 0.35);
    }

    // ================================ ticker ===============================================

    @Override
    protected void onTick()
    {
        // Body read once per tick so body() and reach() reuse it.
        bodyNow = measureBody();
        reachNow = measureReach();

        // Tick 1 starts the wind. The coil and motes start from tick 2.
        if (age == 1) windAct();

        // ---- POINT 1 — WIND: the coil builds; motes drift off the caster. ----
        if (age > 1 && age <= windEnd)
        {
            // The wind fills the coil only up to 0.55. The fall adds at most another 0.5, capped
            // at 1.
            pack = Math.min(0.55F, pack + 0.55F / Math.max(2, windEnd));
            if (age % 2 == 0)
            {
                mote(onCasterBody(), dir.scale(0.045).add(jitter(0.015)), 11, 0.032F * scale,
                    PALE, TAN, 0.012F, 0.94F);
            }
        }

        // ---- POINT 2 — FALL: the fist drops with a trailing streak. ----
        if (age > windEnd && age < landTick) fallAct();

        // ---- POINT 3 — SLAP: the contact frame. ----
        if (age >= landTick && !landed) slapAct();

        // ---- POINT 4 — GIVE: dust off the dish after the slap. ----
        if (landed && age > landTick) giveAct();
    }

    /** Wind: sweep sound and the punch gesture timed to land at contact. */
    private void windAct()
    {
        wound = true;
        pack = 0.12F;
        sound(hitbox().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.55F, 0.85F);
        // The gesture length is chosen so that contact, at PUNCH_CONTACT of its swing, falls on
        // landTick. Landing on 19 gives round(18 / 0.46) = 39 ticks.
        if (user != null) RigGestures.punch(user.getId(), 1, Math.round((landTick - 1) / PUNCH_CONTACT), targetId());
    }

    /** Fall: the coil finishes, a whoosh on the first tick, motes trailing behind the fist. */
    private void fallAct()
    {
        // Over the fall ticks the coil gains 0.5 in total, on top of the wind's 0.55, so it
        // reaches the 1.0 cap.
        pack = Math.min(1.0F, pack + 0.5F / Math.max(2, landTick - windEnd));
        if (!falling)
        {
            falling = true;
            sound(hitbox().getCenter(), SoundEvents.MACE_SMASH_AIR, 0.6F, 0.85F);
        }
        Vec3 at = lead();
        for (int i = 0; i < 2; i++)
        {
            mote(at.subtract(dir.scale(reach() * (0.05 + rnd.nextDouble() * 0.12)))
                    .add(jitter(reach() * 0.05)),
                dir.scale(-0.07).add(jitter(0.018)), 8, 0.038F * scale, PALE, TAN, 0.008F, 0.94F);
        }
    }

    /** Slap: the hit, its sounds, the burst off the dish and the floor bruise. */
    private void slapAct()
    {
        landed = true;
        landAt = age;
        pack = 0F;
        // The aim is frozen at contact, so the dish, rings and dent keep the slap's facing even if
        // dir later changes.
        slapAxis = dir;
        // Storing the dish as an offset lets it follow a moving target after contact, rather than
        // stay at the world point.
        dishOffset = impactPoint.subtract(targetCenter);
        // The bruise is decided once, at contact. A miss, or a target in the air, means no bruise
        // for the rest of the effect.
        bruiseAt = !missed && targetGrounded() ? groundAt(targetCenter.x, targetCenter.z) : null;

        strikeTarget(0.95F, React.SNAP);
        traumaNear(0.42F, 28);

        Vec3 at = dish();
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.85F);
        sound(at, SoundEvents.WOOL_HIT, 0.9F, 0.55F);
        sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6F, 0.6F);
        sound(at, SoundEvents.ANVIL_LAND, 0.3F, 0.7F);

        // The burst out of the dish: chunks around the aim, then a dark dust puff.
        for (int i = 0; i < 22; i++)
        {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.16)).normalize();
            mote(at.add(out.scale(reach() * 0.06)),
                out.scale(0.13 + rnd.nextDouble() * 0.22).add(0, 0.07, 0),
                15 + rnd.nextInt(10), 0.055F * scale, rnd.nextBoolean() ? PALE : TAN,
                HIDE, 0.026F, 0.94F);
        }
        for (int i = 0; i < 8; i++)
        {
            puff(at.add(jitter(reach() * 0.14)),
                aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.05).add(0, 0.02, 0),
                20 + rnd.nextInt(10), 0.24F, 0.036F, HIDE_DARK, 0.30F, 0.0016F, 0.94F);
        }
        // The bruise: only when the target was on ground at contact.
        if (bruiseAt != null)
        {
            sound(bruiseAt, SoundEvents.GRAVEL_BREAK, 0.45F, 0.9F);
            for (int i = 0; i < 9; i++)
            {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 on = bruiseAt.add(flat.scale(reach() * (0.18 + rnd.nextDouble() * 0.34)));
                puff(groundAt(on.x, on.z).add(0, 0.06, 0).add(jitter(0.10)),
                    flat.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.028, 0),
                    22 + rnd.nextInt(10), 0.24F, 0.038F, DUST, 0.26F, 0.0018F, 0.94F);
            }
        }
    }

    /** Give: a low note after the slap, dust off the dish, then motes sinking off the target. */
    private void giveAct()
    {
        // The low note plays exactly four ticks after contact.
        if (age == landTick + 4) sound(dish(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.35F, 0.55F);

        if (age <= giveEnd)   // dust wells off the dish
        {
            if (age % 3 == 0)
            {
                mote(dish().add(jitter(reach() * 0.08)),
                    slapAxis.scale(-0.025).add(0, -0.02, 0).add(jitter(0.012)), 16, 0.032F * scale,
                    TAN, HIDE, 0.018F, 0.95F);
            }
        }
        else if (age % 4 == 0)   // afterwards, motes drift down off the target
        {
            mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.012)),
                18, 0.028F * scale, TAN, HIDE, 0.016F, 0.96F);
        }
    }

    /** A miss after landing lands no dent — strip the dish and bruise. */
    @Override
    protected void onMissed()
    {
        // A miss before landing leaves the dish unset, and slapAct will still build one. Only a
        // landed slap needs its dish and bruise cleared.
        if (!landed) return;
        dishOffset = null;
        bruiseAt = null;
    }

    // ================================ render ===============================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        // Nothing is drawn before the wind has run, or once the effect has almost faded.
        if (fade <= 0.03F || !wound) return;
        drawFace(buffer, cam, camLeft, camUp);
        drawDish(buffer, cam, camLeft, camUp, t);
    }

    /** The fist before contact: an edge flow, a plate ahead of the hand and a trail behind it. */
    private void drawFace(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp)
    {
        // The face is drawn only while coiling. Once landed, pack is 0 anyway, but the landed
        // check also covers rounding.
        if (pack <= 0.04F || landed || dying) return;
        double r = reach();
        float a = 0.38F * pack * fade;
        float w = (float) (r * 0.048);
        // The edge flow is tried on one side first, then the other only if that one drew nothing.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 200, w, PALE, FLASH, 0.85F * a))
            edgeFlow(buffer, cam, camLeft, camUp, -1, 200, w, PALE, FLASH, 0.85F * a);
        Vec3 at = lead().add(dir.scale(r * FACE_LEAD * pack));
        float wide = (float) (r * FACE_WIDE) * (0.55F + 0.45F * pack);
        // the fist: a face-on plate along the aim
        FxGeometry.disc(buffer, cam, at, dir, wide, FACE_SIDES, PALE, TAN, 0.34F * a, 0.0F);
        // the trail behind it
        FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(r * 0.16)), at,
            wide * 0.35F, wide, FACE_SIDES, TAN, PALE, 0.0F, 0.30F * a);
    }

    /** The contact: the dish flash, twin rings spreading out, then a rebound ring closing in. */
    private void drawDish(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        // Clearing dishOffset in onMissed hides the dish at once, even before the missed flag is
        // read.
        if (!landed || landAt < 0 || missed || dishOffset == null) return;
        float since = t - landAt;
        // t can run a fraction behind landAt on the contact frame, so negative elapsed time is
        // skipped.
        if (since < 0) return;
        double r = reach();
        Vec3 at = dish().subtract(slapAxis.scale(r * 0.04));

        // The flash: a widening dish with a star burst.
        if (since < DISH_TICKS)
        {
            float k = since / DISH_TICKS;
            float a = (1.0F - k) * fade;
            float wide = (float) (r * DISH_WIDE) * (1.0F + k * 0.5F);
            FxGeometry.disc(buffer, cam, at, slapAxis, wide, DISH_SIDES, FLASH, PALE, 0.50F * a, 0.0F);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, wide * 0.55F, wide * 0.14F,
                4, FLASH, PALE, 0.30F * a, t * 0.16F);
        }

        // The rings spreading out from the dish.
        if (since < HOOP_TICKS)
        {
            float k = since / HOOP_TICKS;
            float a = (1.0F - k) * fade;
            for (int i = 0; i < 2; i++)   // twin rings, the second riding a beat behind
            {
                // The second ring starts 0.22 of the span later and comes in 30% fainter. Its lag
                // stays at 0, and it is skipped, until k passes 0.22.
                float lag = clamp01(k - i * 0.22F);
                if (lag <= 0) continue;
                FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, slapAxis,
                    (float) (r * (0.16 + 0.62 * lag)), (float) (r * 0.034 * (1.0F - lag) + 0.01),
                    PALE, 0.44F * a * (1.0F - i * 0.30F), HOOP_SIDES);
            }
        }

        // The rebound ring: shrinks back toward the dish.
        if (since >= HOOP_TICKS && since < REBOUND_TICKS)
        {
            // The rebound picks up where the rings stop, at tick 12, and runs until tick 16, so k
            // goes 0..1 over those four ticks.
            float k = (since - HOOP_TICKS) / (REBOUND_TICKS - HOOP_TICKS);
            float a = (1.0F - k) * 0.7F * fade;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, slapAxis,
                (float) (r * (0.52 * (1.0F - k) + 0.06)), (float) (r * 0.022),
                TAN, 0.40F * a, HOOP_SIDES);
        }
    }

    /** The dent and the bruise are drawn darkening. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        if (fade <= 0.03F) return;
        drawDent(fog, cam, t);
        drawBruise(fog, cam, t);
    }

    /** The indentation at the dish: deep at contact, recovering to rest over the rebound. */
    private void drawDent(VertexConsumer fog, Vec3 cam, float t)
    {
        if (!landed || landAt < 0 || missed || dishOffset == null) return;
        float since = t - landAt;
        if (since < 0 || since >= REBOUND_TICKS) return;
        float k = clamp01(since / REBOUND_TICKS);
        // The k² term keeps the dent dark early on, then fades it faster near the end of the
        // rebound.
        float a = (1.0F - k * k) * 0.62F * fade;
        double r = reach();
        Vec3 at = dish();
        float wide = (float) (r * DISH_WIDE) * (0.85F + 0.25F * k);
        // Depth falls from 10% of reach to a 2% floor. This keeps the cylinder from collapsing as
        // it recovers.
        float deep = (float) Math.max(r * 0.02, (r * 0.10) * (1.0F - k));   // recovers to rest
        FxGeometry.cylinder(fog, cam, at.add(slapAxis.scale(deep)), at.subtract(slapAxis.scale(deep * 0.5)),
            wide * 0.45F, wide, 14, HIDE_DARK, HIDE, a, a * 0.35F);
        FxGeometry.disc(fog, cam, at.subtract(slapAxis.scale(deep * 0.4)), slapAxis,
            wide * 0.6F, 14, HIDE_DARK, HIDE, a, a * 0.20F);
    }

    /** The floor bruise: spreads and fades over its life. */
    private void drawBruise(VertexConsumer fog, Vec3 cam, float t)
    {
        if (!landed || landAt < 0 || bruiseAt == null) return;
        float since = t - landAt;
        if (since < 0 || since >= bruiseLife) return;
        float k = since / bruiseLife;
        float a = (1.0F - k) * 0.44F * fade;
        double r = reach();
        FxGeometry.disc(fog, cam, bruiseAt.add(0, FLOOR_LIFT, 0), UP,
            (float) (r * (0.22 + 0.40 * k)), 14, HIDE_DARK, DUST, a, 0.0F);
    }
}
