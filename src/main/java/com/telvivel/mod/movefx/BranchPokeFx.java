package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// A branch-like poke. Beats:
//   levelling  sap starts to gather and the punch gesture is started
//   reaching   sap runs forward along the edge toward the contact
//   poke       the point strikes, chips and leaves are knocked loose
//   smart      the puncture darkens and drips
final class BranchPokeFx extends AbstractMoveFx {
    private static final int BARK = 0xFF6B4A24;
    private static final int BARK_DARK = 0xFF2A1E12;
    private static final int LEAF = 0xFF4FA83A;
    private static final int SAP = 0xFFCDF58F;
    private static final int PALE = 0xFFF3FFE4;
    private static final int LOAM = 0xFF3A2C1E;

    private static final int NOMINAL = 34;            // total ticks the effect is meant to span

    // Beat ticks at the nominal span; scaled to the actual duration by beat().
    private static final int LEVEL_END = 8;
    private static final int POKE_NOMINAL = 17;
    private static final int SMART_NOMINAL = 26;

    private static final float CONTACT_MIN = 0.46F; // contact floor, as a duration fraction
    private static final float CONTACT_MAX = 0.62F; // contact ceiling, as a duration fraction
    private static final float PUNCH_CONTACT = 0.46F; // contact fraction inside the punch gesture
    private static final int LEAD = 1;

    private static final float POINT_TICKS = 8f;    // ticks the point flash lasts
    private static final int POINT_SIDES = 12;
    private static final double POINT_DEPTH = 0.3;

    private static final int SPLINTERS = 8;
    private static final double SPLINTER_GRAVITY = 0.03;
    private static final double SPLINTER_DRAG = 0.95;
    private static final double SPLINTER_SKID = 0.3;
    private static final double SPLINTER_REST = 0.04;

    private static final int SHAKEN = 7;
    private static final double LEAF_GRAVITY = 0.011;
    private static final double LEAF_DRAG = 0.9;
    private static final double LEAF_SWAY = 0.1;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final Entity user;

    private final int levelEnd;
    private final int pokeTick;
    private final int smartEnd;
    private final float markLife;

    // Chips and leaves knocked loose at the poke.
    private static final class Piece {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 roll;           // spin axis, fixed at spawn
        Vec3 drift;          // leaf sway direction
        float size;
        double phase;        // leaf sway phase
        boolean leafy;       // leaf vs splinter
        int age;
        int life;
        double floor = Double.NaN; // cached ground height while falling
        boolean resting;     // settled on the ground
    }

    private final List<Piece> pieces = new ArrayList<>();
    private float sap;            // 0..1 sap gathered along the edge

    private boolean levelled;
    private boolean reaching;
    private boolean poked;
    // Puncture memory, kept on the instance so the renderers can draw it after the poke.
    private int pokeAt = -1;
    private Vec3 pokeAxis = new Vec3(1, 0, 0);
    private Vec3 pokeOff;         // offset from the target center, so the hole follows the target

    private double pointWidth;
    // Per-tick snapshots of the user's reach and body box; zero/null until the first tick.
    private double reachNow;
    private AABB bodyNow;

    BranchPokeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // Contact tick is beat(17) clamped into [46%, 62%] of the duration; at 34 ticks that gives
        // 17, and at 20 ticks beat gives 10, which is raised to the floor of 9 and sits under the
        // ceiling of 12.
        pokeTick = Math.max(Math.round(duration * CONTACT_MIN), Math.min(Math.round(duration * CONTACT_MAX), beat(POKE_NOMINAL)));
        // Levelling ends at least two ticks before the poke and never before tick 2, so the gather
        // and reach windows are never inverted even for very short durations.
        levelEnd = Math.max(2, Math.min(pokeTick - 2, beat(LEVEL_END)));
        // The smart beat keeps at least five ticks after the poke but stops two ticks before the
        // end, so for short durations the end cap wins and the smart may get fewer than five
        // ticks.
        smartEnd = Math.min(duration - 2, Math.max(pokeTick + 5, beat(SMART_NOMINAL)));
        // The puncture lasts for the rest of the effect, but never less than eight ticks, so short
        // effects still show the hole briefly.
        markLife = Math.max(8f, duration - pokeTick);
    }

    // Scales a nominal tick count to the actual duration, never below one tick.
    private int beat(int nominal) {
        // Divides as float so short durations scale smoothly; with duration 20, beat(8) is
        // round(4.7) = 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : k > 1f ? 1f : k;
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    // The user's drawn box, or a box around the source when the user is gone.
    private AABB hitbox() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    private AABB body() {
        return bodyNow != null ? bodyNow : measureBody();
    }

    private double measureReach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // Falls back to 1.0 so a zero-sized box cannot collapse every reach-scaled width to
        // nothing.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    private double victimSpan() {
        // A miss ignores the posed target box and uses the plain target box.
        AABB posed = missed ? null : posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double pointReach() {
        // The point width is the smaller of 16% of the user's reach and 22% of the victim's span,
        // so a large user does not dwarf a small target.
        return Math.min(reach() * 0.16, victimSpan() * 0.22);
    }

    // The main hand, anchored ahead of the user's chest.
    private Vec3 lead() {
        AABB box = body();
        Vec3 chest = box.getCenter().add(dir.scale(box.getXsize() * 0.45)).add(0, box.getYsize() * 0.12, 0);
        return mainHand(chest);
    }

    @Override
    protected void onTick() {
        // Body box and reach are snapshotted once per tick so every helper in this tick sees the
        // same values; before the first tick they are measured on demand.
        bodyNow = measureBody();
        reachNow = measureReach();
        if (age == LEAD) {
            levelAct();
        }
        if (age > LEAD && age <= levelEnd) {
            gatherAct();
        }
        if (age > levelEnd && age < pokeTick) {
            reachAct();
        }
        // Fires once on or after the contact tick; the poked flag guards against repeats if a tick
        // is skipped.
        if (age >= pokeTick && !poked) {
            pokeAct();
        }
        // Strictly after the poke tick, so drips start the tick after the strike.
        if (poked && age > pokeTick) {
            smartAct();
        }
        advancePieces();
    }

    // Levelling - first sounds and the punch gesture timed to land on the poke.
    private void levelAct() {
        levelled = true;
        sap = 0.12f;
        Vec3 at = hitbox().getCenter();
        sound(at, SoundEvents.WOOD_PLACE, 0.45f, 0.85f);
        sound(at, SoundEvents.MOSS_PLACE, 0.35f, 0.75f);
        if (user != null) {
            // The gesture length is stretched so its own contact fraction lands on pokeTick; with
            // pokeTick 17 this is round(16 / 0.46) = 35 ticks, starting at LEAD.
            RigGestures.punch(user.getId(), LEAD, Math.round((pokeTick - LEAD) / PUNCH_CONTACT), targetId());
        }
    }

    // Gathering - sap builds up over the rest of the wind-up.
    private void gatherAct() {
        // Divided over at least two ticks so sap reaches at most 0.60 by the end of levelling;
        // reaching then adds 0.45, capped at 1.
        sap = Math.min(0.60f, sap + 0.60f / Math.max(2, levelEnd));
        if (age % 2 == 0) {
            mote(onCasterBody(), dir.scale(0.03).add(0, 0.018, 0).add(jitter(0.014)), 11, 0.030f * scale,
                    LEAF, SAP, 0.008f, 0.94f);
        }
    }

    // Reaching - sap runs forward and motes trail behind the hand.
    private void reachAct() {
        sap = Math.min(1f, sap + 0.45f / Math.max(2, pokeTick - levelEnd));
        if (!reaching) {
            reaching = true;
            sound(hitbox().getCenter(), SoundEvents.MACE_SMASH_AIR, 0.55f, 1.65f);
        }
        Vec3 at = lead();
        mote(at.subtract(dir.scale(reach() * (0.04 + rnd.nextDouble() * 0.09)))
                .add(jitter(reach() * 0.035)), dir.scale(-0.05).add(jitter(0.016)), 7, 0.030f * scale,
                SAP, PALE, 0.006f, 0.94f);
    }

    // The poke itself.
    private void pokeAct() {
        poked = true;
        pokeAt = age;
        // Sap drops to zero here, and the edge is hidden from this point on.
        sap = 0f;

        pokeAxis = dir;
        pointWidth = pointReach();
        // Record the hole only for a hit that landed.
        pokeOff = missed ? null : impactPoint.subtract(targetCenter);
        strikeTarget(0.65f, React.SNAP);
        traumaNear(0.26f, 22.0);
        Vec3 at = impactPoint;
        sound(at, SoundEvents.BAMBOO_WOOD_HIT, 0.9f, 0.85f);
        sound(at, SoundEvents.WOOD_BREAK, 0.7f, 1.1f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 1.35f);
        sound(at, SoundEvents.AZALEA_LEAVES_BREAK, 0.55f, 1.2f);

        double w = pointWidth;
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.25)).add(dir.scale(-0.3)).normalize();
            mote(onTargetBody(), out.scale(0.1 + rnd.nextDouble() * 0.2).add(0, 0.08, 0),
                    14 + rnd.nextInt(10), 0.044f * scale, rnd.nextBoolean() ? PALE : SAP, LEAF,
                    0.022f, 0.94f);
        }
        // Dust puffs around the contact point.
        for (int i = 0; i < 5; i++) {
            puff(at.add(jitter(w * 1.2)), pokeAxis.scale(-0.035).add(jitter(0.018)).add(0, 0.02, 0),
                    18 + rnd.nextInt(8), 0.15f, 0.026f, BARK_DARK, 0.24f, 0.0016f, 0.94f);
        }

        knockLoose(at, w);
    }

    // Spawns splinters first, then leaves, scattered around the contact and thrown back along the axis.
    private void knockLoose(Vec3 at, double w) {
        double r = reach();
        // The first SPLINTERS indices are splinters and the rest, SHAKEN of them, are leaves.
        for (int i = 0; i < SHAKEN + SPLINTERS; i++) {
            boolean leafy = i >= SPLINTERS;
            Piece p = new Piece();
            p.leafy = leafy;
            p.pos = at.add(jitter(w * 1.4));
            p.prev = p.pos;
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(pokeAxis.scale(-0.55))
                    .add(jitter(0.25)).normalize();
            p.vel = out.scale((leafy ? 0.07 : 0.10) + rnd.nextDouble() * 0.11)
                    .add(0, (leafy ? 0.06 : 0.09) + rnd.nextDouble() * 0.07, 0);
            Vec3 seed = jitter(1);
            // A near-zero random vector cannot be normalised, so UP is used as the spin axis
            // instead.
            p.roll = seed.lengthSqr() > 1e-6 ? seed.normalize() : UP;
            Vec3 sway = aroundAim(rnd.nextDouble() * Math.PI * 2);
            p.drift = sway.lengthSqr() > 1e-6 ? sway.normalize() : UP;
            p.size = (float) (r * (leafy ? 0.026 : 0.022) + rnd.nextDouble() * r * 0.018);
            p.phase = rnd.nextDouble() * Math.PI * 2;
            // Pieces live 60 to 89 ticks, which can outlast the effect's own duration.
            p.life = 60 + rnd.nextInt(30);
            pieces.add(p);
        }
    }

    // The smart: drips from the hole while fresh, then slower motes over the body.
    private void smartAct() {
        if (age <= smartEnd) {
            // Drips only appear while a landed hole is recorded, every third tick up to smartEnd;
            // after that, slower motes fall over the body every fourth tick.
            if (age % 3 == 0 && pokeOff != null) {
                Vec3 on = targetCenter.add(pokeOff).add(jitter(pointWidth * 0.8));
                mote(on, new Vec3(0, -0.02, 0).add(jitter(0.012)), 15, 0.028f * scale, SAP, BARK_DARK, 0.018f, 0.95f);
            }
        } else if (age % 4 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.016, 0).add(jitter(0.01)), 16, 0.024f * scale, LEAF, BARK_DARK, 0.014f, 0.96f);
        }
    }

    // ── Pieces ────────────────────────────────────────────────────────

    private void advancePieces() {
        Iterator<Piece> it = pieces.iterator();
        while (it.hasNext()) {
            Piece p = it.next();
            p.prev = p.pos;
            if (!p.resting) {
                // Gravity then drag, per tick: leaves use 0.011 and 0.90, splinters 0.03 and 0.95.
                p.vel = p.vel.add(0, -(p.leafy ? LEAF_GRAVITY : SPLINTER_GRAVITY), 0).scale(p.leafy ? LEAF_DRAG : SPLINTER_DRAG);
                p.pos = p.pos.add(p.vel);
                // Leaf flutter: a small sine along the sway axis, phase advancing with age.
                if (p.leafy) {
                    p.pos = p.pos.add(p.drift.scale(Math.sin(p.phase + p.age * 0.32) * p.size * LEAF_SWAY));
                }
                if (p.vel.y < 0) {
                    // The ground height is looked up once per descent and cached; it is reset
                    // whenever the piece rises again.
                    if (Double.isNaN(p.floor)) {
                        p.floor = surfaceUnder(p.pos.x, p.pos.z, p.pos.y);
                    }
                    // Pieces sit 0.04 above the surface; each ground contact keeps 30% of the
                    // horizontal speed and drops the vertical speed.
                    if (p.pos.y < p.floor + SPLINTER_REST) {
                        p.pos = new Vec3(p.pos.x, p.floor + SPLINTER_REST, p.pos.z);
                        p.vel = new Vec3(p.vel.x * SPLINTER_SKID, 0, p.vel.z * SPLINTER_SKID);
                        // A piece comes to rest once its speed is below 0.01 per tick, and resting
                        // pieces no longer move, though they still age out.
                        if (p.vel.lengthSqr() < 1.0E-4) {
                            p.resting = true;
                        }
                    }
                } else {
                    p.floor = Double.NaN;
                }
            }
            // The piece ages even while resting, so every piece is removed once it reaches its
            // life.
            if (++p.age >= p.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void onMissed() {
        pokeOff = null;
    }

    // ── Draw ──────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before levelling has started or once the fade is almost gone.
        if (fade <= 0.03f || !levelled) {
            return;
        }
        drawEdge(buffer, cam, camLeft, camUp);
        drawPoint(buffer, cam, camLeft, camUp, t);
    }

    // The sap edge, hidden once the poke happens.
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (sap <= 0.05f || poked || dying) {
            return;
        }
        double r = reach();
        float a = sap * fade;
        float w = (float) (r * 0.038);
        // edgeFlow reports whether it drew anything; if the +1 side gave nothing, the -1 side is
        // tried.
        if (!edgeFlow(buffer, cam, camLeft, camUp, +1, 220L, w, LEAF, SAP, 0.85f * a)) {
            // fall back to the other side
            edgeFlow(buffer, cam, camLeft, camUp, -1, 220L, w, LEAF, SAP, 0.85f * a);
        }
    }

    // The point flash at the impact, fading over POINT_TICKS.
    private void drawPoint(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!poked || pokeAt < 0 || missed) {
            return;
        }
        // t is a partial-tick time in the same units as age, so the flash fades smoothly between
        // ticks.
        float since = t - pokeAt;
        if (since < 0 || since >= POINT_TICKS) {
            return;
        }
        float k = since / POINT_TICKS;
        float a = (1f - k) * fade;
        double w = pointWidth;
        // The tip sits just short of the impact and the cone widens behind it.
        Vec3 at = impactPoint.subtract(pokeAxis.scale(w * 0.2));
        // The cone grows from 1.0 to about 1.9 point widths long as the flash fades.
        Vec3 back = at.subtract(pokeAxis.scale(w * (1.0 + 0.8999999999999999 * k)));
        FxGeometry.cylinder(buffer, cam, at, back, (float) (w * 0.10), (float) (w * (0.55 + 0.55 * k)), POINT_SIDES,
                PALE, LEAF, 0.55f * a, 0f);
        FxGeometry.disc(buffer, cam, at, pokeAxis, (float) (w * (0.30 + 0.34 * k)), POINT_SIDES, PALE, SAP, 0.5f * a, 0f);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, pokeAxis, (float) (w * (0.55 + 1.05 * k)),
                (float) (w * 0.16 * (1f - k) + 0.008), SAP, 0.42f * a, 16);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, (float) (w * 0.85 * (0.6f + k)),
                (float) (w * 0.20), 4, PALE, SAP, 0.32f * a, t * 0.18f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawPuncture(fog, cam, t);
        drawPieces(fog, cam, camLeft, camUp, t);
    }

    // The dark hole left on the target: a disc at the mouth and a short tapered well behind it.
    private void drawPuncture(VertexConsumer fog, Vec3 cam, float t) {
        if (pokeOff == null || pokeAt < 0) {
            return;
        }
        float since = t - pokeAt;
        if (since < 0 || since >= markLife) {
            return;
        }
        // The fade is quadratic: at half life the alpha is still 75% of its peak of 0.70.
        float k = clamp01(since / markLife);
        float a = (1f - k * k) * 0.70f * fade;
        double w = pointWidth;
        Vec3 at = targetCenter.add(pokeOff);
        FxGeometry.disc(fog, cam, at, pokeAxis, (float) (w * (0.42 + 0.20 * k)), 10,
                BARK_DARK, LOAM, a, 0f);
        FxGeometry.cylinder(fog, cam, at,
                at.subtract(pokeAxis.scale(w * 0.55)),
                (float) (w * 0.34), (float) (w * 0.10), 8,
                LOAM, BARK_DARK, a * 0.8f, 0f);
    }

    // Splinters and leaves, drawn as a shard plus a narrower spike along their motion.
    private void drawPieces(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The partial tick interpolates each piece between its previous and current position.
        float partial = clamp01(t - age);
        for (Piece p : pieces) {
            float k = (float) p.age / p.life;
            float a = (1f - k * k) * 0.85f * fade;
            if (a <= 0.02f) {
                continue;
            }
            Vec3 at = p.prev.lerp(p.pos, partial);
            // Pieces with almost no velocity, such as resting ones, point straight up.
            Vec3 along = p.vel.lengthSqr() > 1e-6 ? p.vel.normalize() : UP;
            Vec3 tip = at.add(along.scale(p.size * (p.leafy ? 2.2 : 3.0)));
            int base = p.leafy ? LEAF : BARK;
            int point = p.leafy ? SAP : BARK_DARK;
            FxGeometry.shard(fog, cam, at, tip, p.size, p.roll, base, point, a);
            FxGeometry.spike(fog, cam, camLeft, camUp, at, tip, p.size * 0.7f, base, point, a * 0.5f);
        }
    }

}
