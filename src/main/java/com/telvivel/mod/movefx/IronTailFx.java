package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/* Iron Tail — a steel tail grows out of the user's back, sweeps over in a
   crescent and slams down on the target.

     1) GLEAM  - [0, gleamEnd]   The tail GROWS out of the user's back: nine
                                 steel plates pop in base-to-tip, chrome motes
                                 gather at the growing tip and a glint rides it.
                                 A dark frame reads it against bright sky.

     2) SWING  - (gleamEnd, swingEnd]  The tail sweeps from behind the body, up
                                 and over, DOWN toward the struck foe. It moves
                                 under progress², lagged from base to tip, and
                                 stretches out to the impact point late in the
                                 swing, with a crescent ribbon trailing the tip.

     3) SLAM   - at swingEnd     Impact sounds, view shake, the foe rattles;
                                 ground dishes, sparks and dust burst out, and a
                                 wedge, crack, star, arc and ground rings flash
                                 at the struck point.

     4) TOLL   - after slamEnd   Rings roll out from the struck point every few
                                 ticks with fading chimes, while the tail draws
                                 back in and fades out. */
final class IronTailFx extends AbstractMoveFx {

    /* steel palette — white glint, chrome, silver, gunmetal, deep shadow,
       sparks, and dust */
    private static final int GLINT = 0xFFFFFFFF;
    private static final int CHROME = 0xFFE8EEF4;
    private static final int SILVER = 0xFFB4BDC7;
    private static final int GUNMETAL = 0xFF57636E;
    private static final int DARK_STEEL = 0xFF2C3238;
    private static final int SPARK = 0xFFFFE9A8;
    private static final int DUST = 0xFF474441;

    private static final float GLEAM_END_F = 0.24F;
    private static final float SWING_END_F = 0.52F;
    private static final float SLAM_END_F = 0.64F;

    /* the tail — nine plates knit into a blade rising off the body */
    private static final int PLATES = 9;
    private static final float PLATE_FORM_TICKS = 3.0F; // each plate's pop-in window
    private static final double THETA_START = 3.441592653589793; // π + 0.3: trailing behind, dipped slightly down
    private static final double THETA_END = -0.35; // fallback when the hit point sits on the root
    private static final double TAIL_LAG = 0.24;    // s = swingPhase*1.24 - 0.24*u : the lash's wave
    private static final double REACH_FROM = 0.75;  // the tail starts stretching toward the hit from here
    private static final double REBOUND = 0.25;
    private static final double REBOUND_RATE = 0.60;
    private static final double REBOUND_DECAY = 0.12;

    /* the crescent — a trail of recent sweep positions behind the tip */
    private static final int TRAIL_SAMPLES = 6;
    private static final float TRAIL_SPAN = 5.0F;

    /* strike report */
    private static final int CHIPS = 4;
    private static final int DISHES = 7;
    private static final float DISH_LIFE = 20.0F;
    private static final int TOLL_PERIOD = 7;
    private static final float TOLL_LIFE = 13.0F;

    private final Entity user;
    private final List<Dish> dishes = new ArrayList<>();
    private final List<Toll> tolls = new ArrayList<>();

    private final int gleamEnd;
    private final int swingEnd;
    private final int slamEnd;

    private float hard; // how gathered/iron the body language is
    private float tailFade = 1.0F; // shrinks the tail's reach after the slam
    private float impact;
    private boolean swung;
    private boolean slammed;
    private Vec3 slamAt;

    private static final class Dish {
        Vec3 at;
        double yaw;
        float radius;
        int born;
    }

    private static final class Toll {
        Vec3 at;
        int born;
    }

    IronTailFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
               float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The gleam lasts at least 5 ticks so the nine plates have room to pop in; e.g. duration
        // 40 gives round(9.6) = 10.
        gleamEnd = Math.max(5, Math.round(duration * GLEAM_END_F));
        // The swing gets at least 8 ticks and the slam window at least 4 more, so the phases never
        // collapse on short durations; with duration 40 the ends are 10, 21 and 26.
        swingEnd = Math.max(gleamEnd + 8, Math.round(duration * SWING_END_F));
        slamEnd = Math.max(swingEnd + 4, Math.round(duration * SLAM_END_F));
    }

    /* ---------------- shared rig ---------------- */

    /** The user's live body box (or a small box around the source). */
    private AABB body() {
        // A removed or absent user falls back to a box around the source, so the tail still has
        // somewhere to grow from.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /** Horizontal direction the foe lies in, flat. */
    private Vec3 flatDir() {
        Vec3 d = new Vec3(dir.x, 0.0, dir.z);
        // A foe straight above or below leaves no horizontal heading; +X is used so normalize
        // never sees a zero vector.
        return d.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : d.normalize();
    }

    private Vec3 side() {
        return flatDir().cross(new Vec3(0, 1, 0)).normalize();
    }

    /** Where the tail's base sits on the wearer's back. */
    private Vec3 root(AABB box) {
        // The root sits behind the box center, away from the foe, by 45% of the box width and a
        // little below center.
        return box.getCenter().subtract(flatDir().scale(box.getXsize() * 0.45)).subtract(0, box.getYsize() * 0.14, 0);
    }

    private double limbLength(AABB box) {
        // The tail is never shorter than 1.7 blocks, however small the body box is.
        return Math.max(1.7, box.getSize() * 1.7);
    }

    /** 0 during the gleam, rising ease-in through the swing. */
    private float swingPhase(float t) {
        if (t <= gleamEnd) {
            return 0.0F;
        }
        // Divisor is clamped to 1 so equal gleam and swing ends cannot divide by zero; progress is
        // capped at 1 after the swing.
        float k = Math.min(1.0F, (t - gleamEnd) / Math.max(1, swingEnd - gleamEnd));
        return k * k; // the tail gathers itself under its own weight
    }

    /** End angle: swing down so the tail finishes aimed at the foe. */
    private double thetaEnd(AABB box) {
        Vec3 toHit = impactPoint.subtract(root(box));
        // With the hit point on the root there is no direction to aim, so the fixed fallback angle
        // is used.
        if (toHit.lengthSqr() < 1e-6) {
            return THETA_END;
        }
        // The end elevation is measured against horizontal distance, so a foe below the root gives
        // a negative angle and the tail swings down onto it.
        return Math.atan2(toHit.y, toHit.horizontalDistance());
    }

    /** How far the tail reaches right now (stretching toward the hit late in the swing). */
    private double swingReach(AABB box, float t) {
        double limb = limbLength(box);
        // Reach stays at limb length until swing progress passes 0.75, then grows linearly to the
        // hit distance; progress 0.875 covers half the gap.
        double k = (swingPhase(t) - REACH_FROM) / (1.0 - REACH_FROM);
        if (k <= 0.0) {
            return limb;
        }
        // Hit distance is floored at 1 so a foe inside the body does not shrink the tail to
        // nothing.
        double hit = Math.max(1.0, impactPoint.subtract(root(box)).length());
        return limb + (hit - limb) * Math.min(1.0, k);
    }

    /** Elevation of the tail at chain fraction u, wave-lagged from the base up. */
    private double theta(AABB box, float t, double u) {
        // The base leads and the tip lags: at progress 0.5 the base is at s = 0.62 and the tip at
        // 0.38; the clamp keeps the base from overshooting and the tip from going negative early.
        double s = Math.max(0.0, Math.min(1.0, swingPhase(t) * (1.0 + TAIL_LAG) - TAIL_LAG * u));
        double a = THETA_START + (thetaEnd(box) - THETA_START) * s;
        if (t > swingEnd) {
            double k = t - swingEnd;
            // After the swing the tail bounces past its end angle with a damped sine; the swing
            // e^(-0.12k) has fallen to about 0.3 by ten ticks.
            a += REBOUND * Math.sin(k * REBOUND_RATE) * Math.exp(-k * REBOUND_DECAY);
        }
        return a;
    }

    /** Point along the tail's spine at chain fraction u, height-floored. */
    private Vec3 spine(AABB box, float t, double u) {
        double a = theta(box, t, u);
        Vec3 d = flatDir().scale(Math.cos(a)).add(0, Math.sin(a), 0);
        // The tail fade shortens every point toward the root, which is how the tail draws back in
        // after the slam.
        Vec3 p = root(box).add(d.scale(swingReach(box, t) * u * tailFade));
        // Points are floored just above the box bottom so the swung tail never sinks through the
        // ground under the user.
        return new Vec3(p.x, Math.max(p.y, box.minY + 0.1), p.z);
    }

    private float plateWidth(AABB box, double u) {
        // Plates taper from full width at the root to 28% at the tip, with a 0.16 floor on the
        // root width.
        return (float) Math.max(0.16, box.getXsize() * 0.30) * (1.0F - (float) u * 0.72F);
    }

    private float plateIn(int i, float t) {
        // Plate starts spread across 15% to 90% of the gleam, base first, each taking three ticks
        // to reach full size.
        float start = gleamEnd * 0.15F + i * (gleamEnd * 0.75F / PLATES);
        return Math.max(0.0F, Math.min(1.0F, (t - start) / PLATE_FORM_TICKS));
    }

    /* ---------------- episodes ---------------- */

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        if (age <= gleamEnd) {
            gleamAct(box, center);
        } else if (age <= swingEnd) {
            swingAct(box, center);
        }
        // Checked with >= and a flag so the slam fires exactly once, even on the tick the swing
        // branch also ran.
        if (age >= swingEnd && !slammed) {
            slam(box);
        }
        if (age > slamEnd) {
            tollAct(box);
        }
        // Expired dishes and tolls are pruned every tick so both lists stay bounded during the
        // long toll phase.
        dishes.removeIf(d -> age - d.born > DISH_LIFE);
        tolls.removeIf(r -> age - r.born > TOLL_LIFE);
        // Impact decays 15% per tick; after about 21 ticks it is under the 0.03 draw cutoff.
        impact *= 0.85F;
    }

    private void gleamAct(AABB box, Vec3 center) {
        hard = Math.min(1.0F, age / (float) gleamEnd);
        gatherSelf(0.7F);
        if (age == 1) {
            sound(center, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.9F, 0.85F); // the tail forms
            sound(center, SoundEvents.CHAIN_PLACE, 0.6F, 0.75F);
            sound(center, SoundEvents.SMITHING_TABLE_USE, 0.5F, 1.35F); // hammered into existence
        }
        if (age % 2 == 0) {
            sound(center, SoundEvents.COPPER_PLACE, 0.4F, 0.9F + hard * 0.7F); // the gather climbs
        }
        if (age == gleamEnd) {
            sound(center, SoundEvents.NETHERITE_BLOCK_PLACE, 0.7F, 1.4F); // the tail locks, wielded
            sound(center, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.9F);
        }
        // The motes follow the same growing tip fraction that the glint uses in drawPlates.
        double u = Math.min(1.0, age / (double) gleamEnd);
        Vec3 at = spine(box, age, u); // the growing tip
        for (int i = 0; i < 2; i++) {
            mote(at.add(jitter(0.12)), jitter(0.03), 8, 0.05F * scale, CHROME, GLINT, 0.005F, 0.95F);
        }
    }

    private void swingAct(AABB box, Vec3 center) {
        hard = 1.0F;
        if (!swung) {
            swung = true;
            thrustSelf(0.0F); // the wearer coils into the lash
            sound(center, SoundEvents.MACE_SMASH_AIR, 0.9F, 0.75F); // the crescent tears the air
            sound(center, SoundEvents.BREEZE_WHIRL, 0.6F, 0.65F);
        }
        if (age % 2 == 0) {
            float k = swingPhase(age);
            sound(center, SoundEvents.ELYTRA_FLYING, 0.35F, 1.2F + k * 0.9F); // building into a scream
        }
        Vec3 tip = spine(box, age, 1.0);
        for (int i = 0; i < 3; i++) {
            mote(tip.add(jitter(0.18)), jitter(0.05), 7, 0.055F * scale,
                    rnd.nextBoolean() ? CHROME : SILVER, GLINT, 0.006F, 0.95F);
        }
    }

    private void slam(AABB box) {
        slammed = true;
        impact = 1.0F;
        // The strike point is frozen here so later tolls and the impact visuals stay put even if
        // the target moves.
        slamAt = impactPoint;
        sound(impactPoint, SoundEvents.ANVIL_LAND, 1.0F, 0.7F); // the mass arrives
        sound(impactPoint, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.9F);
        sound(impactPoint, SoundEvents.IRON_GOLEM_ATTACK, 0.9F, 0.6F);
        sound(impactPoint, SoundEvents.METAL_BREAK, 0.7F, 0.95F); // then the scream of armor giving
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55F, 1.35F);
        traumaNear(0.75F, 32.0);            // the slam shakes nearby views
        strikeTarget(1.5F, React.RATTLE);   // and the struck foe reels from the concussion

        Vec3 g = ground();
        for (int i = 0; i < DISHES; i++) {
            double a = (2 * Math.PI / DISHES) * i + rnd.nextDouble() * 0.3;
            Dish d = new Dish();
            d.at = MoveFxDraw.onFlatRing(g, (float) (box.getSize() * (0.45 + rnd.nextDouble() * 0.7)), a);
            d.yaw = rnd.nextDouble() * Math.PI * 2;
            d.radius = (float) (box.getSize() * (0.34 + rnd.nextDouble() * 0.22));
            d.born = age;
            dishes.add(d);
        }

        for (int i = 0; i < 38; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
            mote(onTargetBody(), out.scale(0.22 + rnd.nextDouble() * 0.4).add(0, 0.18, 0),
                    16 + rnd.nextInt(14), 0.08F * scale, rnd.nextBoolean() ? SPARK : -1, SILVER, 0.035F, 0.94F);
        }
        for (int i = 0; i < 14; i++) {
            puff(g.add(jitter(0.7)).add(0, 0.1, 0), jitter(0.05).add(0, 0.06, 0), 26 + rnd.nextInt(12),
                    0.46F, 0.06F, DUST, 0.36F);
        }
        tolls.add(newToll());
    }

    private void tollAct(AABB box) {
        tailFade *= 0.9F; // the tail draws back in
        hard *= 0.93F;

        int since = age - slamEnd - 1;
        // Since is zero on the first toll tick, so the deep bell plays once and lighter chimes
        // follow every seven ticks.
        if (since % TOLL_PERIOD == 0) {
            tolls.add(newToll());
            // Volume falls 0.02 per tick since the first toll and never drops below 0.12.
            float q = Math.max(0.12F, 0.55F - since * 0.02F); // toll by toll, the quake dies away
            if (since == 0) {
                sound(slamAt, SoundEvents.BELL_RESONATE, q, 1.1F); // the great mass toll: deep, slow
                sound(slamAt, SoundEvents.ANVIL_USE, q * 0.6F, 1.5F);
            } else {
                sound(slamAt, SoundEvents.AMETHYST_BLOCK_CHIME, q * 0.75F, 1.2F + since * 0.03F);
                sound(slamAt, SoundEvents.ANVIL_USE, q * 0.45F, 1.6F + since * 0.02F);
            }
        }
        if (age % 2 == 0) {
            mote(onTargetBody(), jitter(0.05).add(0, 0.03, 0), 12, 0.045F * scale,
                    SPARK, SILVER, 0.02F, 0.96F); // sparks drift off the struck foe
        }
        if (age % 5 == 0) {
            puff(ground().add(jitter(0.5)).add(0, 0.08, 0), new Vec3(0, 0.04, 0), 22, 0.28F, 0.035F, DUST, 0.2F);
        }
    }

    private Toll newToll() {
        Toll r = new Toll();
        // The first toll is made after slamAt is set, but the fallback covers any call before the
        // slam.
        r.at = slamAt != null ? slamAt : impactPoint;
        r.born = age;
        return r;
    }

    /* ---------------- the core ---------------- */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        drawPlates(buffer, cam, camLeft, camUp, box, t);
        drawCrescent(buffer, cam, camLeft, camUp, box, t);
        drawImpact(buffer, cam, camLeft, camUp, t);
        drawTolls(buffer, cam, camLeft, camUp, t);
    }

    /** The tail itself: grown plate by plate, the drawn steel, then a chrome glint riding it. */
    private void drawPlates(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, AABB box, float t) {
        // Below 0.03 hardness the tail has faded out in the toll phase and is skipped entirely.
        if (hard <= 0.03F) {
            return;
        }
        Vec3 side = side();
        for (int i = 0; i < PLATES; i++) {
            float in = plateIn(i, t);
            if (in <= 0.02F) {
                continue;
            }
            double u0 = i / (double) PLATES;
            double u1 = (i + 1) / (double) PLATES;
            Vec3 a = spine(box, t, u0);
            Vec3 b = spine(box, t, u1);
            float wa = plateWidth(box, u0) * in;
            float wb = plateWidth(box, u1) * in;
            float alpha = 0.85F * hard * fade;
            Vec3 a0 = a.subtract(side.scale(wa)), a1 = a.add(side.scale(wa));
            Vec3 b0 = b.subtract(side.scale(wb)), b1 = b.add(side.scale(wb));
            int rootColor = FxGeometry.lerpColor(GUNMETAL, CHROME, (float) u0);
            int tipColor = FxGeometry.lerpColor(GUNMETAL, CHROME, (float) u1);
            /* the plate body — root dark, tip chrome */
            FxGeometry.quadShaded(buffer, cam,
                    a0.x, a0.y, a0.z, rootColor, alpha * 0.55F, a1.x, a1.y, a1.z, rootColor, alpha * 0.55F,
                    b1.x, b1.y, b1.z, tipColor, alpha, b0.x, b0.y, b0.z, tipColor, alpha);
            /* vertical face */
            Vec3 run = b.subtract(a);
            // Two coincident spine points, as when the fade collapses the tail, give no direction
            // for the face normal.
            if (run.lengthSqr() > 1e-6) {
                Vec3 n = run.normalize().cross(side);
                if (n.lengthSqr() > 1e-6) {
                    n = n.normalize();
                    Vec3 c0 = a.subtract(n.scale(wa)), c1 = a.add(n.scale(wa));
                    Vec3 d0 = b.subtract(n.scale(wb)), d1 = b.add(n.scale(wb));
                    FxGeometry.quadShaded(buffer, cam,
                            c0.x, c0.y, c0.z, rootColor, alpha * 0.44F, c1.x, c1.y, c1.z, rootColor, alpha * 0.44F,
                            d1.x, d1.y, d1.z, tipColor, alpha * 0.8F, d0.x, d0.y, d0.z, tipColor, alpha * 0.8F);
                }
            }
            /* seam edges catching the gathered light */
            FxGeometry.segment(buffer, cam, camLeft, camUp, a0, b0, 0.045F * scale, GLINT, alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a1, b1, 0.045F * scale, GLINT, alpha);
        }
        /* a chrome glint at the growing tip, pinned to the tip once the tail is whole */
        double at = age <= gleamEnd ? Math.min(1.0, t / (double) gleamEnd) : 1.0;
        Vec3 g = spine(box, t, at);
        Vec3 along = spine(box, t, Math.min(1.0, at + 0.06)).subtract(spine(box, t, Math.max(0.0, at - 0.06)));
        along = along.lengthSqr() < 1e-6 ? flatDir() : along.normalize();
        Vec3 across = side();
        float lens = (float) Math.max(0.22, box.getSize() * 0.32) * hard * scale;
        float lit = 0.9F * hard * fade;
        FxGeometry.shard(buffer, cam, g, g.add(along.scale(lens)), 0.055F * scale, GLINT, CHROME, lit);
        FxGeometry.shard(buffer, cam, g, g.subtract(along.scale(lens)), 0.055F * scale, GLINT, CHROME, lit);
        FxGeometry.shard(buffer, cam, g, g.add(across.scale(lens * 0.38)), 0.04F * scale, GLINT, CHROME, lit * 0.8F);
        FxGeometry.shard(buffer, cam, g, g.subtract(across.scale(lens * 0.38)), 0.04F * scale, GLINT, CHROME, lit * 0.8F);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, g.x, g.y, g.z,
                0.28F, 0.07F, 4, CHROME, GLINT, 0.28F * hard * fade, t * 0.35F);
    }

    /** The crescent: ribbons trailing the tip's recent sweep positions. */
    private void drawCrescent(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, AABB box, float t) {
        if (t <= gleamEnd || hard <= 0.03F) {
            return;
        }
        // The trail head stops two ticks past the swing end so the crescent does not keep
        // following the rebound.
        float head = Math.min(t, swingEnd + 2.0F);
        Vec3[] path = new Vec3[TRAIL_SAMPLES];
        for (int i = 0; i < TRAIL_SAMPLES; i++) {
            // Six samples spread evenly over the last five ticks, one per tick from head back.
            float back = head - TRAIL_SPAN * i / (float) (TRAIL_SAMPLES - 1);
            // Samples are clamped to the gleam end so the trail never reaches back into ticks when
            // the tail was still growing.
            path[i] = spine(box, Math.max(gleamEnd, back), 1.0);
        }
        float w = (float) Math.max(0.35, box.getSize() * 0.55) * hard;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, w, w * 0.12F, SILVER, GUNMETAL, 0.42F * fade, 0.0F);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, w * 0.22F, w * 0.04F, GLINT, CHROME, 0.75F * fade, 0.0F);
    }

    /** The slam: the wedge, the crack, the star, the concussion arc, the spikes and the shock rings. */
    private void drawImpact(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (impact <= 0.03F || slamAt == null) {
            return;
        }
        // Spread grows as impact decays, so every slam shape expands while it fades.
        float spread = 1.0F - impact; // near 0 at the slam, 1 by the time it fades
        float a = impact * fade;

        /* the wedge driven down into the struck point along the fall line */
        Vec3 fall = new Vec3(flatDir().x * 0.35, -1.0, flatDir().z * 0.35).normalize();
        float wedge = (0.7F + 1.9F * spread) * scale;
        FxGeometry.cylinder(buffer, cam, slamAt.subtract(fall.scale(wedge * 2.0)), slamAt,
                wedge, 0.02F * scale, 8, CHROME, GLINT, 0.3F * a, 0.9F * a);

        /* the crack splitting the ground across the blow line, chrome at the heart */
        Vec3 edge = side();
        Vec3 acrossFall = fall.cross(edge);
        // A fall line parallel to the side axis would give a zero cross product, so the flat
        // heading is used instead.
        acrossFall = acrossFall.lengthSqr() < 1e-6 ? flatDir() : acrossFall.normalize();
        float mark = (0.5F + 2.2F * spread) * scale;
        for (int i = -1; i <= 1; i++) {
            Vec3 mid = slamAt.subtract(fall.scale(0.03 * scale)).add(acrossFall.scale(i * (0.12 + 0.34 * spread) * scale));
            float len = mark * (i == 0 ? 1.0F : 0.62F);
            float lit = (i == 0 ? 0.85F : 0.58F) * a;
            FxGeometry.shard(buffer, cam, mid, mid.add(edge.scale(len)), 0.07F * scale, GLINT, CHROME, lit);
            FxGeometry.shard(buffer, cam, mid, mid.subtract(edge.scale(len)), 0.07F * scale, GLINT, CHROME, lit);
        }

        /* the chrome star pinned to the struck point */
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, slamAt.x, slamAt.y, slamAt.z,
                0.3F, 0.08F, 4, CHROME, GLINT, 0.3F * a, t * 0.12F);

        /* the mace concussion radiating along the strike line */
        float yaw = (float) Math.atan2(-dir.x, dir.z);
        FxGeometry.arc(buffer, cam, slamAt.x, slamAt.y, slamAt.z, yaw, -1.5F, 1.5F,
                (0.6F + spread * 2.4F) * scale, 0.5F * scale, CHROME, 0.75F * a, 18);

        /* a parting sparking fan */
        for (int i = 0; i < 4; i++) {
            Vec3 out = aroundAim(i * (2 * Math.PI / 4));
            FxGeometry.shard(buffer, cam, slamAt,
                    slamAt.add(out.scale((0.25 + 1.2 * spread) * scale)).add(0, (0.05 + 0.18 * spread) * scale, 0),
                    0.12F * scale, GUNMETAL, GLINT, 0.8F * a);
        }

        /* the shock ring at the slam and the rings on the ground */
        float grow = 0.6F + spread * 2.6F;
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, slamAt, grow * scale, 0.14F * scale,
                GLINT, 0.55F * a, 28);
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, (0.8F + spread * 3.6F) * scale,
                0.42F * scale, CHROME, 0.55F * a, 34);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.06, g.z, (0.4F + spread * 1.8F) * scale,
                0.22F * scale, SILVER, 0.45F * a, 26);
    }

    /** The tolls: rings rolling out from the struck point. */
    private void drawTolls(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Toll r : tolls) {
            // The ring grows with age and its alpha falls off quadratically to zero at the end of
            // its life.
            float k = Math.max(0.0F, Math.min(1.0F, (t - r.born) / TOLL_LIFE));
            if (k >= 1.0F) {
                continue;
            }
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, r.at, (0.5F + k * 3.2F) * scale,
                    0.07F * scale, GLINT, 0.4F * (1.0F - k) * (1.0F - k) * fade, 30);
        }
    }

    /* ---------------- the dark frame ---------------- */

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        if (hard > 0.03F) {
            for (int i = 0; i < PLATES; i++) {
                float in = plateIn(i, t);
                if (in <= 0.05F) {
                    continue;
                }
                double u0 = i / (double) PLATES;
                double u1 = (i + 1) / (double) PLATES;
                FxGeometry.cylinder(fog, cam, spine(box, t, u0), spine(box, t, u1),
                        plateWidth(box, u0) * 0.62F * in, plateWidth(box, u1) * 0.62F * in,
                        8, DARK_STEEL, GUNMETAL, 0.92F * hard * fade, 0.92F * hard * fade);
            }
        }
        /* the strike dishes cupped around the slam */
        for (Dish d : dishes) {
            // Dishes hold nearly full strength early and fade quadratically toward the end of
            // their life.
            float k = Math.max(0.0F, Math.min(1.0F, (t - d.born) / DISH_LIFE));
            dish(fog, cam, d, 1.0F - k * k);
        }
    }

    private void dish(VertexConsumer fog, Vec3 cam, Dish d, float k) {
        if (k <= 0.03F) {
            return;
        }
        double gy = ground().y;
        // Dishes are drawn at the current ground height, not the height at the slam.
        Vec3 mid = new Vec3(d.at.x, gy + 0.02, d.at.z);
        float lip = 0.26F * k * scale;
        float alpha = 0.75F * k * fade;
        for (int i = 0; i < 4; i++) {
            double a0 = d.yaw + (Math.PI / 2) * i;
            double a1 = a0 + Math.PI / 2;
            Vec3 rim0 = MoveFxDraw.onFlatRing(mid, d.radius, a0).add(0, lip, 0);
            Vec3 rim1 = MoveFxDraw.onFlatRing(mid, d.radius, a1).add(0, lip, 0);
            FxGeometry.quadShaded(fog, cam,
                    mid.x, mid.y, mid.z, DARK_STEEL, alpha,
                    rim0.x, rim0.y, rim0.z, DUST, alpha * 0.85F,
                    rim1.x, rim1.y, rim1.z, DUST, alpha * 0.85F,
                    mid.x, mid.y, mid.z, DARK_STEEL, alpha);
        }
    }
}
