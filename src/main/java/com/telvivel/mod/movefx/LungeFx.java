package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The lunge: the user coils, springs at the target on six limbs, hooks in, grinds, crushes and
 * pushes off again.
 *
 * <p>Timeline (on the 46-tick canon, scaled to the move):</p>
 * <pre>
 *   t  0-14   COIL    the limbs fold in against the body; dust rings the feet
 *   t 14      RELEASE the jump; the limbs fling out
 *   t 22      LAND    the hooks set in the target
 *   t 24..32  GRIND   slow grind building to the crush
 *   t 32      CRUSH   heavy hit on the target
 *   t 34      OFF     the push-off; the limbs let go and fade
 * </pre>
 */
final class LungeFx extends AbstractMoveFx {
    private static final int CHITIN = -11628742, CHITIN_DARK = -14795496, LIME = -4788134, PALE = -1638456, DULL_RED = -7587278, ASH = -9803162, DUST = -9740208, DUST_DARK = -13028566;
    /** Canon phase ticks; the whole move scales off {@link #duration}. */
    private static final int CANON_TICKS = 46, COIL_END_CANON = 14, LAND_CANON = 22, WRAP_END_CANON = 24, CRUSH_CANON = 32, OFF_CANON = 34;
    private static final int LIMBS = 6, LIMB_SIDES = 6, BLEED_TAIL = 10;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private float pool;      // 0..1 - how much of the foe has drained into the funnel
    private float poolGrey;  // 0..1 - how dry that funnel has gone
    private float leanShock; // 0..1 - builds through the grind, eases off after the push-off
    private boolean coiled, sprang, landed, grinding, crushed, pushedOff;

    LungeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    /** Duration scaled off the 46-tick canon. */
    private int beat(int canon) {
        // Rounds the canon tick to this move's length and never returns less than 1. For example,
        // a 23-tick move gives beat(14) = round(7.0) = 7, and beat(1) = round(0.5) = 1. Callers
        // divide by this value, so the floor keeps them off zero.
        return Math.max(1, Math.round(canon * duration / (float) CANON_TICKS));
    }

    private AABB body() {
        // Falls back to a box around the source point when the user is missing or removed, so the
        // limbs still have a frame to hang on.
        return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A direction that is almost vertical has no usable horizontal heading. In that case it
        // defaults to +X so that normalize never runs on a zero vector.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 lateral() {
        Vec3 f = flat();
        // This is flat() turned a quarter turn about Y. It stays horizontal and has unit length.
        return new Vec3(-f.z, 0, f.x);
    }

    /**
     * Smoothstep, with k clamped to 0..1. Callers can pass a raw tick ratio from before or after
     * the stage and get a flat 0 or 1.
     */
    private static float ease(float k) {
        if (k < 0) return 0;
        if (k > 1) return 1;
        return k * k * (3 - 2 * k);
    }

    /** Side of the body a limb sits on: the first three on one side, the last three on the other. */
    private static int flank(int i) {
        return i < 3 ? 1 : -1;
    }

    // Fore (1), middle (0) or aft (-1) position of a limb along the body.
    private static int station(int i) {
        // Maps i = 0,1,2 to 1,0,-1 and repeats the same for i = 3,4,5. Together with flank, the
        // six limbs get fore, middle and aft on each side.
        return 1 - i % 3;
    }

    /** Where a limb springs from, fore and aft down the chest. */
    private Vec3 hip(int i) {
        AABB box = body();
        Vec3 c = box.getCenter();
        return c.add(flat().scale(station(i) * box.getXsize() * 0.30)).add(lateral().scale(flank(i) * box.getXsize() * 0.42)).subtract(0, box.getYsize() * 0.04, 0);
    }

    /** The folded coil the limb draws into against the body. */
    private Vec3 coiledFoot(int i) {
        AABB box = body();
        Vec3 c = box.getCenter();
        return c.add(flat().scale(station(i) * box.getXsize() * 0.10)).add(lateral().scale(flank(i) * box.getXsize() * 0.12)).subtract(0, box.getYsize() * 0.42, 0);
    }

    /** The limb flung out ahead during the jump. */
    private Vec3 spreadFoot(int i) {
        AABB box = body();
        Vec3 c = box.getCenter();
        return c.add(flat().scale(box.getXsize() * 0.95)).add(lateral().scale(flank(i) * box.getXsize() * 0.85)).add(0, station(i) * box.getYsize() * 0.28, 0);
    }

    /** The hook set into the victim: foe-local, bracketing the core. */
    private Vec3 gripFoot(int i) {
        double w = targetBox.getXsize() * 0.5, h = targetBox.getYsize();
        // The hooks are placed on the target's box rather than the user's. This means they follow
        // the foe after the hooks set.
        return targetCenter.add(flat().scale(station(i) * targetBox.getXsize() * 0.30)).add(lateral().scale(flank(i) * w)).add(0, (station(i) * 0.18 + 0.02) * h, 0);
    }

    /** The foot thrown off in the push-off. */
    private Vec3 releasedFoot(int i) {
        AABB box = body();
        Vec3 c = box.getCenter();
        return c.add(flat().scale(box.getXsize() * 0.70)).add(lateral().scale(flank(i) * box.getXsize() * 1.15)).add(0, station(i) * box.getYsize() * 0.34, 0);
    }

    private Vec3 foot(int i, float t) {
        // The push-off is timed at canon tick 34, not OFF_CANON. Changing OFF_CANON alone leaves
        // the feet, limbFade and onTick out of step with each other.
        int coil = beat(COIL_END_CANON), land = beat(LAND_CANON), wrap = beat(WRAP_END_CANON), off = beat(CRUSH_CANON + 2);
        // Each stage starts from the pose where the stage before ends, so later stages overwrite
        // the earlier result and there is no jump at a boundary. The divisors are held at 1 or
        // more, so a short duration cannot divide by zero.
        Vec3 at = hip(i).lerp(coiledFoot(i), ease(t / coil));
        if (t > coil)
            at = coiledFoot(i).lerp(spreadFoot(i), ease((t - coil) / Math.max(1, land - coil)));
        if (t > land)
            at = spreadFoot(i).lerp(gripFoot(i), ease((t - land) / Math.max(1, wrap - land)));
        if (t > off)
            at = gripFoot(i).lerp(releasedFoot(i), ease((t - off) / beat(8)));
        return at;
    }

    /** Where a limb's attack cloud is born. The claws' posed position when the frame is
     *  rigged, falling back to the procedural {@link #foot} without a model or before the
     *  live foot is known; the limb's `flank` picks the side. */
    private Vec3 clawSpawn(int i, float t) {
        // A live foot can be null before the rig is posed, so both branches fall back to the
        // procedural pose.
        if (!hasHands()) return foot(i, t);
        Vec3 live = liveFoot(flank(i));
        return live != null ? live : foot(i, t);
    }

    /** The elbow, pushed out to the limb's side and lifted so the arm reads as a limb, not a stick. */
    private Vec3 knee(int i, float t) {
        AABB box = body();
        Vec3 h = hip(i), f = foot(i, t);
        // Goes from 1 at tick 0 to 0 at the end of the coil and stays at 0 afterwards. This lifts
        // the elbow more while the limbs are folded.
        float coil = Math.max(0, 1 - t / (float) beat(COIL_END_CANON));
        // The grind lowers the elbow by up to half, which reads as the body bearing down.
        double rise = box.getYsize() * (0.26 + 0.30 * coil) * (1 - 0.5 * leanShock);
        double out = box.getXsize() * 0.28;
        return h.lerp(f, 0.45).add(lateral().scale(flank(i) * out)).add(0, rise, 0);
    }

    private Vec3 poolCentre() {
        return new Vec3(targetCenter.x, targetBox.minY + 0.04, targetCenter.z);
    }

    /** Limbs dissolve for the last beats after the push-off. */
    private float limbFade(float t) {
        // Stays at 1 through the push-off, then drops linearly to 0 over beat(11) ticks.
        return t <= beat(CRUSH_CANON + 2) ? 1 : Math.max(0, 1 - (t - beat(CRUSH_CANON + 2)) / (float) beat(11));
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 centre = box.getCenter();
        int coilEnd = beat(COIL_END_CANON), landAt = beat(LAND_CANON), offAt = beat(CRUSH_CANON + 2);

        // Each phase returns early, so only one of the coil and release branches runs in a tick.
        // The boolean flags make each one-shot burst fire only once, even if a phase spans many
        // ticks.
        if (age < coilEnd) {
            // THE COIL: the body gathers in; dust rings the feet.
            if (!coiled) {
                coiled = true;
                sound(centre, SoundEvents.BONE_BLOCK_HIT, 0.55f, 1.4f);
                sound(centre, SoundEvents.NOTE_BLOCK_BIT.value(), 0.45f, 0.7f);
            }
            gatherSelf(0.95f);
            if (age % 4 == 0)
                sound(centre, SoundEvents.AMETHYST_BLOCK_PLACE, 0.25f, 1.5f + rnd.nextFloat() * 0.3f);
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(new Vec3(centre.x, box.minY + 0.05, centre.z).add(out.scale(box.getXsize() * 0.45)), out.scale(0.03).add(0, 0.015, 0), 16 + rnd.nextInt(8), 0.22f, 0.03f, DUST, 0.24f);
            }
            return;
        }
        if (age < landAt) {
            // THE RELEASE: the gather cracks into the jump; chaff thrown up.
            if (!sprang) {
                sprang = true;
                // At strength 0 the thrust only marks the spring. The jump itself is carried by
                // the foot poses.
                thrustSelf(0.0f);
                sound(centre, SoundEvents.WIND_CHARGE_THROW, 0.9f, 1.15f);
                sound(centre, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.35f);
                for (int i = 0; i < 14; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    puff(new Vec3(centre.x, box.minY + 0.06, centre.z).add(out.scale(rnd.nextDouble() * 0.7)), out.scale(0.09).add(0, 0.035, 0), 24 + rnd.nextInt(10), 0.34f, 0.05f, DUST, 0.34f);
                }
            }
            // chaff trails from the striking feet
            for (int i = 0; i < LIMBS; i++) {
                if (rnd.nextInt(3) != 0) continue;
                puff(clawSpawn(i, age), flat().scale(-0.05).add(0, 0.02, 0), 16 + rnd.nextInt(8), 0.16f, 0.025f, DUST, 0.22f);
            }
            return;
        }
        // Reached on the first tick at or after landAt. Everything below depends on landed staying
        // true from this point on.
        if (!landed) {
            landed = true;
            // THE HOOK SETS.
            sound(impactPoint, SoundEvents.SLIME_SQUISH, 0.7f, 0.7f);
            sound(impactPoint, SoundEvents.AMETHYST_BLOCK_PLACE, 0.6f, 0.9f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 1.1f);
            traumaNear(0.28f, 22.0);
            for (int i = 0; i < LIMBS; i++) {
                Vec3 at = gripFoot(i);
                for (int j = 0; j < 4; j++)
                    mote(at.add(jitter(0.1)), jitter(0.06), 12 + rnd.nextInt(6), 0.055f, PALE, LIME, 0.008f, 0.93f);
            }
        }

        // The pressing ends at the push-off, at the same tick the limbs start to let go.
        if (age < offAt) {
            pressTarget(0.7f);
            braceSelf(0.8f);
        }

        int grindFrom = beat(WRAP_END_CANON), crushAt = beat(CRUSH_CANON);
        if (age >= grindFrom && age < offAt) {
            // Goes from 0 at grindFrom to 1 at crushAt and holds at 1 until the push-off.
            leanShock = ease((age - grindFrom) / (float) Math.max(1, crushAt - grindFrom));
            if (!grinding) {
                grinding = true;
                sound(impactPoint, SoundEvents.RAVAGER_STEP, 0.55f, 1.5f);
            }
            // A drumbeat every 4 ticks through the grind. Both volume and pitch rise with progress
            // k.
            if (age < crushAt && (age - grindFrom) % 4 == 0) {
                float k = (age - grindFrom) / (float) Math.max(1, crushAt - grindFrom);
                sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f + 0.2f * k, 0.55f + 0.2f * k);
            }
            // Every update of pool is capped at 1, so the render alphas that scale by pool never
            // go above their base value.
            pool = Math.min(1, pool + 0.012f + 0.045f * leanShock);
        }

        // Checked on its own rather than in the grind branch, so the crush still fires if crushAt
        // lands on or after offAt in a very short move.
        if (age >= crushAt && !crushed) {
            // THE CRUSH: a heavy hit and a jump in the drain.
            crushed = true;
            pool = Math.min(1, pool + 0.35f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.65f);
            sound(impactPoint, SoundEvents.TUFF_BREAK, 0.9f, 0.6f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.5f);
            traumaNear(0.7f, 30.0);
            strikeTarget(1.5f, React.CRUMPLE);
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.22).subtract(0, 0.05, 0), 18 + rnd.nextInt(10), 0.07f, DULL_RED, ASH, 0.035f, 0.95f);
            }
            for (int i = 0; i < 12; i++)
                puff(onTargetBody(), jitter(0.04).add(0, 0.02, 0), 26 + rnd.nextInt(12), 0.30f, 0.04f, DUST_DARK, 0.30f);
        }

        // drips falling from a random grip every other tick
        if (landed && age < beat(CRUSH_CANON + 2) + beat(BLEED_TAIL) && age % 2 == 0) {
            int i = rnd.nextInt(LIMBS);
            Vec3 at = gripFoot(i);
            mote(at.add(jitter(0.10)), new Vec3(0, -0.06, 0).add(jitter(0.02)), 18 + rnd.nextInt(8), 0.05f, DULL_RED, ASH, 0.012f, 0.96f);
        }

        if (age >= offAt) {
            // THE PUSH-OFF: the funnel greys and drains away.
            if (!pushedOff) {
                pushedOff = true;
                sound(impactPoint, SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.9f);
                sound(impactPoint, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.25f);
                sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.5f);
                for (int i = 0; i < 16; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    puff(onTargetBody(), out.scale(0.10 + rnd.nextDouble() * 0.10), 22 + rnd.nextInt(10), 0.26f, 0.04f, DUST, 0.28f);
                }
            }
            poolGrey = Math.min(1, poolGrey + 0.06f);
            // Pool and lean decay geometrically after the push-off. The funnel disappears once
            // pool falls below 0.03, which the render checks for.
            pool *= 0.965f;
            leanShock *= 0.85f;
        } else if (landed && age < grindFrom) {
            pool = Math.min(1, pool + 0.035f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        boolean rigged = hasHands();

        // edge energy on the model's arms - only when the frame is rigged
        if (rigged) {
            float flow = limbFade(t) * fade;
            if (flow > 0.01f) {
                float ew = (float) body().getSize() * 0.055f;
                edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, ew, LIME, PALE, 0.9f * flow);
                edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, ew, LIME, PALE, 0.9f * flow);
            }
        }

        // the procedural limbs, only on a bare frame: a rigged model carries its own arms
        float lit = (0.55f + 0.30f * leanShock) * limbFade(t);
        // A rigged model brings its own arms, so the procedural limbs are drawn only when there is
        // no rig.
        if (lit > 0.01f && !rigged) {
            for (int i = 0; i < LIMBS; i++) {
                Vec3 h = hip(i), k = knee(i, t), f = foot(i, t);
                float w = (float) (body().getXsize() * 0.035);
                FxGeometry.segment(buffer, cam, camLeft, camUp, h, k, w, LIME, lit * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, k, f, w * 0.7f, PALE, lit * fade);
            }
        }

        // the hooks set in the target - at the grip points when rigged, else at the procedural feet
        if (landed && !dying && limbFade(t) > 0.01f) {
            float grip = (0.40f + 0.55f * leanShock) * limbFade(t);
            for (int i = 0; i < LIMBS; i++) {
                // A rigged model holds the hooks at the grips on the target. On a bare frame they
                // follow the animated feet.
                Vec3 f = rigged ? gripFoot(i) : foot(i, t);
                FxGeometry.sphereBand(buffer, cam, f, UP, (float) (targetBox.getXsize() * 0.10), -1.5708f, 1.5708f, 2, 8, LIME, PALE, grip * fade, grip * 0.7f * fade);
            }
        }

        // the drain funnel - six threads running down from the grips to the pool, fading grey
        if (pool > 0.03f) {
            // The colour shifts from red to ash as poolGrey rises after the push-off.
            int drained = FxGeometry.lerpColor(DULL_RED, ASH, poolGrey);
            for (int i = 0; i < LIMBS; i++) {
                Vec3 f = rigged ? gripFoot(i) : foot(i, t);
                Vec3 down = new Vec3(f.x, poolCentre().y + 0.02, f.z);
                // The middle point is pushed out to the limb's side so the thread bows instead of
                // falling straight down.
                Vec3[] run = {f, f.lerp(down, 0.4).add(lateral().scale(flank(i) * 0.08)), f.lerp(down, 0.75), down};
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, run, (float) (targetBox.getXsize() * 0.07), (float) (targetBox.getXsize() * 0.02), drained, ASH, 0.45f * pool * fade, 0);
            }
            FxGeometry.ring(buffer, cam, poolCentre().x, poolCentre().y, poolCentre().z, (float) (targetBox.getXsize() * (0.45 + 0.35 * pool)), (float) (targetBox.getXsize() * 0.30), drained, 0.4f * pool * fade, 24);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        float thick = (float) (box.getXsize() * 0.10), a = 0.92f * fade * limbFade(t);
        // limbFade is included in this alpha, so the grip bands also vanish once the limbs have
        // faded.
        if (a <= 0.03f)
            return;

        // dark bands around the grip points while the pool is up
        if (pool > 0.03f) {
            double dy = targetBox.getYsize() * 0.05;
            float br = (float) (targetBox.getXsize() * 0.52);
            for (int i = 0; i < LIMBS; i++) {
                Vec3 g = gripFoot(i);
                FxGeometry.cylinder(fog, cam, g.subtract(0, dy, 0), g.add(0, dy, 0), br, br, 12, ASH, DUST_DARK, 0.35f * pool * fade, 0.25f * pool * fade);
            }
        }

        // the dark arms - only when the model's own limbs aren't present
        if (hasHands()) return;
        for (int i = 0; i < LIMBS; i++) {
            Vec3 h = hip(i), k = knee(i, t), f = foot(i, t);
            FxGeometry.cylinder(fog, cam, h, k, thick, thick * 0.78f, LIMB_SIDES, CHITIN_DARK, CHITIN, a, a);
            FxGeometry.sphereBand(fog, cam, k, UP, thick * 0.86f, -1.5708f, 1.5708f, 2, LIMB_SIDES, CHITIN_DARK, CHITIN, a, a);
            FxGeometry.cylinder(fog, cam, k, f, thick * 0.72f, thick * 0.30f, LIMB_SIDES, CHITIN, CHITIN_DARK, a, a);
            // the hook - a little backswept crescent; falls back to UP when knee and foot coincide
            Vec3 back = k.subtract(f);
            // Defaults to UP when the knee and foot meet, so normalize never runs on a zero
            // vector.
            back = back.lengthSqr() < 1.0E-6 ? UP : back.normalize();
            Vec3 hook = f.add(back.scale(thick * 0.5)).subtract(0, thick * 1.1, 0);
            FxGeometry.shard(fog, cam, f, hook, thick * 0.34f, CHITIN, CHITIN_DARK, a);
        }
    }
}
