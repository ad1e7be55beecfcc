package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Needle-arm strike: the main hand bristles with sap, swings, and rakes the target,
 * lodging quills that later drop out and settle on the floor while a ring of litter
 * spreads underneath.
 *
 * Built on {@link AbstractMoveFx}.
 */
final class NeedleArmFx extends AbstractMoveFx {

    /* palette */
    private static final int SAP = 0xFFF3FFE4;       // pale sap highlight
    private static final int VEIN = 0xFFB6FF57;      // green leaf scraps / pulse
    private static final int LEAF = 0xFF3FA13A;      // living leaves
    private static final int LEAF_DEEP = 0xFF16511D; // deep green / fade floor
    private static final int THORN = 0xFF6B4A22;     // thorn shafts
    private static final int THORN_TIP = 0xFFE8D9A8; // quill tips
    private static final int SOIL = 0xFF3A2C1E;      // thrown soil

    /* timeline beats at the NOMINAL duration */
    private static final int NOMINAL = 44;
    private static final int BRISTLE_END = 9;        // open -> arms spread
    private static final int LAND = 22;              // rake lands
    private static final int WITHER = 25;            // quills start dropping
    private static final int SETTLE = 12;            // ticks left after the last quill drops
    private static final float PUNCH_CONTACT = 0.46F;// fraction of the punch gesture at contact

    private static final int LEAD = 1;               // tick the move opens on
    private static final int QUILLS = 9;             // quills lodged per rake
    private static final int LOOSE_LIFE = 70;        // ticks a dropped quill survives

    private static final int PLATE_SIDES = 18;       // impact plate sides
    private static final int HOOP_SIDES = 20;
    private static final int CONE_SIDES = 14;        // hand cone sides
    private static final int FLOOR_ARCS = 12;

    private static final double FLOOR_LIFT = 0.06;   // litter sits this far proud
    private static final double REST_SKID = 0.35;    // horizontal speed kept on landing
    private static final double REST_LIFT = 0.04;

    /** One quill lodged in the target, then one tumbling shard once it drops. */
    private static final class Quill {
        Vec3 off;       // anchor on the target, relative to the target centre
        Vec3 aim;       // outward shaft direction
        Vec3 roll;      // shard fanning axis, fixed per quill
        double len;     // shaft length
        int dropsAt;    // age at which it leaves the target
        boolean loose;
        Vec3 pos, prev, vel;
        double floor = Double.NaN;
        int looseAge;
    }

    /* --- capture ---------------------------------------------------------------- */

    private final Entity user;

    /* --- schedule (beat-scaled) ------------------------------------------------- */

    private final int bristleEnd, landTick, witherTick, lastDrop;

    /* --- state ------------------------------------------------------------------ */

    private final List<Quill> quills = new ArrayList<>();
    private Vec3 rakeAt;        // bite seat on land
    private Vec3 litterAt;      // ground centre of the litter ring
    private final double[] litterY = new double[FLOOR_ARCS];
    private double reachNow;        // posed extent, refreshed each tick
    private float bristle;          // 0..1 arm unfurl / sap weight
    private float press;            // 1 on land -> 0 at 0.85/tick
    private float sap;              // 1 on land -> 0 as it withers
    private boolean raked;

    NeedleArmFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        // The bristle phase lasts at least two ticks, even for very short durations.
        this.bristleEnd = Math.max(2, beat(BRISTLE_END));
        // The rake lands no earlier than the punch gesture's contact point.
        this.landTick = Math.max(bristleEnd + 2, Math.max(beat(LAND), (int) Math.ceil(duration * PUNCH_CONTACT)));
        // Withering starts at least three ticks after the rake lands.
        this.witherTick = Math.max(landTick + 3, beat(WITHER));
        // lastDrop is never earlier than witherTick, so the drop spread in rakeAct never runs
        // backwards. The SETTLE tail keeps at least two ticks clear of the end.
        this.lastDrop = Math.max(witherTick, duration - Math.max(2, beat(SETTLE)));

        contactMove();
    }

    private int beat(int nominalTicks) {
        // Scales a nominal beat to the real duration, rounding to the nearest tick and never below
        // 1. At duration 22, beat(9) = round(4.5) = 5.
        return Math.max(1, Math.round(nominalTicks * (float) duration / NOMINAL));
    }

    private int targetId() {
        Entity e = targetEntity();
        return e == null ? -1 : e.getId();
    }

    /** Drawn user box, or a fixed box around the source when the user is gone. */
    private AABB body() {
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.5, 1, 0.5),
                source.add(0.5, 0.5, 0.5)) : drawnBox(user);
    }

    /** Posed user box, falling back to {@link #body()}. */
    private AABB drawn() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double measureReach() {
        AABB b = drawn();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Latest recorded reach extent, freshened by {@link #onTick} before any draw. */
    private double reach() {
        // Falls back to a direct measure when a draw comes before the first tick has recorded a
        // reach.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private double victimReach() {
        // After a miss, the stored target box is used instead of the posed one.
        AABB posed = missed ? null : posedTargetBox();
        AABB b = posed != null ? posed : targetBox;
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Main-hand seat: out toward the cast, slightly above the body centre. */
    private Vec3 limb() {
        AABB b = body();
        Vec3 chest = b.getCenter().add(dir.scale(b.getXsize() * 0.45))
                .add(0, b.getYsize() * 0.08, 0);
        return mainHand(chest);
    }

    /** The hand's sweep direction, or the flattened cast direction without one. */
    private Vec3 driveAxis() {
        Vec3 s = handSweep(LEAD, 200L);
        if (s != null) return s;
        Vec3 toward = new Vec3(dir.x, dir.y * 0.3, dir.z);
        // A cast straight up or down leaves nothing once flattened, so +X is used.
        return toward.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : toward.normalize();
    }

    /** Base quill shaft length. */
    private double quillLength() {
        return reach() * 0.16;
    }

    /* --- clock ------------------------------------------------------------------ */

    @Override
    protected void onTick() {
        // Press decays before the phases run, so the tick that lands the rake still starts at the
        // full value of 1.
        press *= 0.85f;
        this.reachNow = measureReach();

        if (age == LEAD) open();
        if (age <= bristleEnd) bristleAct();
        if (age > bristleEnd && age < landTick) swingAct();
        // The raked flag makes the rake a one-shot even though this condition holds for every
        // later tick.
        if (age >= landTick && !raked) rakeAct();
        if (age >= landTick) witherAct();
        advanceQuills();
        // Floor heights are resampled only while the ring is strong. drawLitter stops at 0.03, so
        // the last few faint frames reuse the final samples.
        if (press > 0.05f) refreshLitter();
    }

    /**
     * Once the rake has landed, re-seat the rake and litter at the miss point.
     */
    @Override
    protected void onMissed() {
        // Before the rake there is no seat to move; rakeAct reads the updated impact point itself.
        if (!raked) return;
        rakeAt = impactPoint;
        litterAt = groundAt(targetCenter.x, targetCenter.z);
        refreshLitter();
    }

    /* --- phase 1: open ---------------------------------------------------------- */

    private void open() {
        bodyShape();
        sound(body().getCenter(), SoundEvents.CAVE_VINES_BREAK, 0.5f, 0.7f);
        sound(body().getCenter(), SoundEvents.BAMBOO_WOOD_HIT, 0.4f, 0.6f);

        // Time the rig punch so its contact falls on landTick.
        if (user != null) RigGestures.punch(user.getId(), LEAD, Math.round((landTick - LEAD) / PUNCH_CONTACT), targetId());
    }

    private void bristleAct() {
        // The bristle grows by 1/bristleEnd each tick and reaches 1 on bristleEnd.
        bristle = Math.min(1f, bristle + 1f / Math.max(1, bristleEnd));
        Vec3 at = limb();
        // motes drawn in toward the hand from around the aim
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5));
            out = out.lengthSqr() < 1.0e-6 ? dir : out.normalize();
            mote(at.add(out.scale(reach() * (0.24 + rnd.nextDouble() * 0.22))),
                    out.scale(-0.05 - rnd.nextDouble() * 0.03), 9 + rnd.nextInt(5),
                    0.045f * scale, VEIN, SAP, 0f, 0.95f);
        }
        if (age % 3 == 0) sound(at, SoundEvents.GRASS_PLACE, 0.25f, 0.7f + bristle * 0.5f);
    }

    /* --- phase 2: swing --------------------------------------------------------- */

    private void swingAct() {
        bristle = 1f;
        // Plays only on the first swing tick.
        if (age == bristleEnd + 1) {
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.95f);
            sound(body().getCenter(), SoundEvents.AZALEA_LEAVES_BREAK, 0.55f, 0.8f);
        }
        Vec3 at = limb();             // continuous limb seat underneath the model swing
        Vec3 away = driveAxis().scale(-1);
        for (int i = 0; i < 3; i++) {
            mote(at.add(jitter(reach() * 0.07)), away.scale(0.08).add(jitter(0.025)),
                    8 + rnd.nextInt(5), 0.05f * scale, LEAF, VEIN, 0.004f, 0.95f);
        }
    }

    /* --- phase 3: rake ---------------------------------------------------------- */

    private void rakeAct() {
        raked = true;
        press = 1f;
        sap = 1f;
        rakeAt = impactPoint;
        litterAt = groundAt(targetCenter.x, targetCenter.z);

        strikeTarget(1.1f, React.COWER);
        traumaNear(0.4f, 26);
        sound(rakeAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.95f, 0.95f);
        sound(rakeAt, SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.9f, 0.75f);
        sound(rakeAt, SoundEvents.BAMBOO_BREAK, 0.65f, 1.3f);
        sound(rakeAt, SoundEvents.GRASS_BREAK, 0.55f, 0.6f);

        // lodge the quills: surface anchors, barbs flaring back toward the caster
        double len = quillLength();
        for (int i = 0; i < QUILLS; i++) {
            Quill q = new Quill();
            Vec3 seat = onTargetBody();
            q.off = seat.subtract(targetCenter);
            Vec3 out = dir.scale(-1).add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.55))
                    .add(jitter(0.2));
            // A near-zero sum falls back to pointing straight back at the caster.
            q.aim = out.lengthSqr() < 1.0e-6 ? dir.scale(-1) : out.normalize();
            Vec3 fan = q.aim.cross(new Vec3(0, 1, 0));
            // A vertical aim has no cross product with up, so the fan axis falls back to +X.
            q.roll = fan.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : fan.normalize();
            q.len = len * (0.7 + rnd.nextDouble() * 0.6);
            // Spreads the drops evenly from witherTick to lastDrop: quill 0 drops at witherTick
            // and quill 8 at lastDrop. At duration 44 that is 25 and 32, and quill 4 drops at 25 +
            // round(4 * 7 / 8) = 29.
            q.dropsAt = witherTick + Math.round(i * (lastDrop - witherTick) / (float) (QUILLS - 1));
            quills.add(q);
        }

        // rake burst: leaf spray thrown back off the impact point
        for (int i = 0; i < 22; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(-0.3)).add(jitter(0.35));
            out = out.lengthSqr() < 1.0e-6 ? dir.scale(-1) : out.normalize();
            mote(rakeAt, out.scale(0.12 + rnd.nextDouble() * 0.24).add(0, 0.08, 0), 16 + rnd.nextInt(12),
                    0.06f * scale, rnd.nextBoolean() ? VEIN : LEAF, SAP, 0.026f, 0.95f);
        }
        // under-litter thrown radially along the floor plane
        for (int i = 0; i < 9; i++) {
            // This is a unit radial direction on the floor plane; the distance is applied below.
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
            Vec3 spot = litterAt.add(out.scale(victimReach() * (0.22 + rnd.nextDouble() * 0.4)));
            puff(groundAt(spot.x, spot.z).add(0, 0.06, 0).add(jitter(0.1)),
                    out.scale(0.04 + rnd.nextDouble() * 0.04).add(0, 0.03, 0), 22 + rnd.nextInt(10),
                    0.24f, 0.04f, SOIL, 0.28f, 0.0016f, 0.94f);
        }
    }

    /* --- phase 4: wither + drop ------------------------------------------------- */

    private void witherAct() {
        bristle *= 0.88f;             // the arm relaxes
        sap *= 0.972f;                // sap drains out of the quills

        for (Quill q : quills) {
            // Each quill turns loose once, at its own dropsAt. It then leaves the lodged draw and
            // is drawn as a falling shard in renderDark.
            if (q.loose || age < q.dropsAt) continue;
            q.loose = true;
            // The fall starts from the quill's current seat, so it follows a target that has moved
            // since the rake.
            q.pos = targetCenter.add(q.off);
            q.prev = q.pos;
            q.vel = q.aim.scale(0.035 + rnd.nextDouble() * 0.03).add(jitter(0.02)).add(0, 0.02, 0);
            sound(q.pos, SoundEvents.VINE_BREAK, 0.3f, 1.1f + rnd.nextFloat() * 0.35f);
        }
        // Sap drips stop once sap falls below 0.12. At 0.972 per tick that is about 75 ticks after
        // landing.
        if (sap > 0.12f && age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.012)), 16, 0.04f * scale,
                    FxGeometry.lerpColor(LEAF_DEEP, VEIN, sap), LEAF, 0.008f, 0.96f);
        }
    }

    private void advanceQuills() {
        for (Iterator<Quill> it = quills.iterator(); it.hasNext(); ) {
            Quill q = it.next();
            if (!q.loose) continue;
            q.prev = q.pos;
            q.vel = q.vel.add(0, -0.028, 0).scale(0.955);
            q.pos = q.pos.add(q.vel);
            if (q.vel.lengthSqr() > 1.0e-5) q.aim = q.vel.normalize();
            if (q.vel.y < 0) {
                // The floor is sampled once, on the first descending tick, and cached for the rest
                // of the quill's fall.
                if (Double.isNaN(q.floor)) q.floor = surfaceUnder(q.pos.x, q.pos.z, q.pos.y);
                // On touching the floor the quill is clamped to REST_LIFT above it. It loses all
                // vertical speed and keeps 35% of its horizontal speed. Gravity pulls it down
                // again each tick, so this clamp repeats while it lies there.
                if (q.pos.y < q.floor + REST_LIFT) {          // come to rest lying on the floor
                    q.pos = new Vec3(q.pos.x, q.floor + REST_LIFT, q.pos.z);
                    q.vel = new Vec3(q.vel.x * REST_SKID, 0, q.vel.z * REST_SKID);
                    Vec3 flat = new Vec3(q.aim.x, 0, q.aim.z);
                    // A shard falling straight down has no horizontal heading, so it is laid flat
                    // along +X.
                    q.aim = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
                }
            }
            // Loose quills are removed after LOOSE_LIFE ticks whether or not they have settled.
            if (++q.looseAge >= LOOSE_LIFE) it.remove();
        }
    }

    /** Litter spread radius for the current press depth. */
    private float litterRadius() {
        // The radius grows from 0.36 to 0.98 of the victim's reach as press falls from 1 to 0.
        return (float) (victimReach() * (0.36 + (1f - press) * 0.62));
    }

    private void refreshLitter() {
        if (litterAt == null) return;
        float r = litterRadius();
        for (int i = 0; i < FLOOR_ARCS; i++) {
            // The floor is sampled at the middle of each arc, which with 12 arcs is every 30
            // degrees starting at 15.
            double mid = 2 * Math.PI / FLOOR_ARCS * (i + 0.5);
            litterY[i] = surfaceUnder(litterAt.x + Math.cos(mid) * r, litterAt.z + Math.sin(mid) * r, litterAt.y);
        }
    }

    /* --- draw (core) ------------------------------------------------------------ */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        if (fade <= 0.03f) return;

        drawSap(buffer, cam, camLeft, camUp, pt);
        drawPress(buffer, cam, camLeft, camUp);
        drawQuills(buffer, cam);
        drawLitter(buffer, cam);
    }

    /**
     * The bristling hand: an edge trail along the swing, a cone along the drive axis
     * and a small star at the hand, all weighted by the bristle.
     */
    private void drawSap(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        // While dying, the hand effects are skipped even if bristle remains.
        if (bristle <= 0.04f || dying) return;
        float a = bristle * fade;
        float z = (float) (reach() * 0.05);

        // edge trail, falling back to the opposite direction when the first draws nothing
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 220L, z, LEAF, SAP, 0.9f * a))
            edgeFlow(buffer, cam, camLeft, camUp, -1, 220L, z, LEAF, SAP, 0.9f * a);

        Vec3 at = limb();
        Vec3 along = driveAxis();
        float L = (float) (reach() * 0.13) * bristle;
        // cone along the drive axis
        FxGeometry.cylinder(buffer, cam, at.subtract(along.scale(L * 0.7)),
                at.add(along.scale(L * 2.1)), L * 0.9f, 0f, CONE_SIDES, LEAF, VEIN, 0.32f * a, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                L * 1.4f, L * 0.3f, 4, SAP, VEIN, 0.28f * a, pt * 0.3f);
    }

    /**
     * The impact at the rake point: a plate facing the strike axis, a ring that widens
     * as the press decays, and a star flash.
     */
    private void drawPress(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (press <= 0.03f || rakeAt == null) return;
        float expand = 1f - press;
        float a = press * fade;
        float r = (float) (reach() * 0.28) * (1f + expand * 0.9f);

        // filled plate facing the strike axis
        Vec3 axis = dir;
        FxGeometry.disc(buffer, cam, rakeAt.subtract(axis.scale(r * 0.12)), axis, r,
                PLATE_SIDES, SAP, LEAF, 0.55f * a, 0.08f * a);
        // ring widening as the press decays
        FxGeometry.ringDir(buffer, cam, rakeAt.x, rakeAt.y, rakeAt.z, axis,
                r * (1f + expand * 1.4f), r * 0.2f, VEIN, 0.48f * a, HOOP_SIDES);
        // impact star
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, rakeAt.x, rakeAt.y, rakeAt.z,
                r * 0.55f, r * 0.12f, 4, SAP, VEIN, 0.3f * a, press * 0.45f);
    }

    /** Quills still lodged in the target. */
    private void drawQuills(VertexConsumer buffer, Vec3 cam) {
        if (quills.isEmpty()) return;
        for (Quill q : quills) {
            if (q.loose) continue;
            Vec3 point = targetCenter.add(q.off);
            Vec3 butt = point.add(q.aim.scale(q.len));
            FxGeometry.shard(buffer, cam, butt, point, (float) (q.len * 0.16), q.roll,
                    FxGeometry.lerpColor(THORN, LEAF, sap), THORN_TIP, 0.95f * fade);
            if (sap > 0.1f) {
                FxGeometry.cylinder(buffer, cam, butt, point, (float) (q.len * 0.05),
                        0f, 4, VEIN, SAP, 0.5f * sap * fade, 0f);
            }
        }
    }

    /** One ring arc per floor segment; the ring widens and fades as press decays. */
    private void drawLitter(VertexConsumer buffer, Vec3 cam) {
        if (press <= 0.03f || litterAt == null) return;
        float r = litterRadius();
        float h = (float) (victimReach() * 0.14);
        float a = 0.3f * press * fade;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = 2 * Math.PI / FLOOR_ARCS * i;
            double a1 = 2 * Math.PI / FLOOR_ARCS * (i + 1);
            FxGeometry.ringArc(buffer, cam, litterAt.x, litterY[i] + FLOOR_LIFT, litterAt.z,
                    r, h, a0, a1, VEIN, a, 2);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        if (quills.isEmpty() || fade <= 0.03f) return;
        // This is the fraction of the current tick used to interpolate between prev and pos. It is
        // clamped to 0..1.
        float tick = Mth.clamp(pt - age, 0, 1);
        for (Quill q : quills) {
            if (!q.loose) continue;
            // Shards fade linearly over their loose life and are skipped in the last 2%.
            float life = 1f - q.looseAge / (float) LOOSE_LIFE;
            if (life <= 0.02f) continue;
            Vec3 point = q.prev.lerp(q.pos, tick);
            FxGeometry.shard(fog, cam, point.add(q.aim.scale(q.len)), point,
                    (float) (q.len * 0.18), q.roll, LEAF_DEEP, THORN, 0.55f * life * fade);
        }
    }
}
