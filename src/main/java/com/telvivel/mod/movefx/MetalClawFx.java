/*
 * Plays a timed clawing effect with particles, sounds and drawn geometry, all scaled from a
 * 44-tick plan to this burst's duration. The constructor fixes three ticks: temperEnd, setEnd and
 * rakeAt. Each tick, onTick runs the temper phase and then the set phase, fires rake() once at
 * rakeAt, and then decays the edge glow. Filings are stepped on every tick. Gouges are stored
 * relative to the target centre so they follow it, and onMissed clears them, which stops every
 * gouge-based drawing. renderCore and renderDark only read the shared fields (temper, edge,
 * braceAt, gouges, filings) that the tick methods write.
 */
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

/**
 * Metal Claw: the caster tempers the claw hand and sets a braced stance, then
 * rakes three parallel gouges across the target, throwing sparks, dust and
 * metal filings that fall and settle on the ground.
 *
 * {@link RigGestures#punch} drives the caster's arm for the rake.
 */
final class MetalClawFx extends AbstractMoveFx {

    // --- palette ---
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Colours are packed ARGB with an opaque alpha byte; transparency comes from the separate
     * alpha arguments given at draw time.
     */
    private static final int SILVER = 0xFFE1E8EE;
    private static final int STEEL = 0xFF9FB2C2;
    private static final int GUNMETAL = 0xFF55636F;
    private static final int SPARK = 0xFFFFE9A8;
    private static final int DUST = 0xFF4A4A4A;

    // --- timing (NOMINAL ticks; scaled to this burst's duration) ---
    private static final int NOMINAL = 44;
    /**
     * These are positions on the 44-tick plan, converted by beat() in the constructor.
     */
    private static final int TEMPER_END = 12;
    private static final int SET_END = 19;
    private static final int RAKE_NOMINAL = 21;

    /**
     * These are fractions of the duration between which the rake tick is clamped.
     */
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;

    // --- shapes and lifetimes ---
    private static final int GOUGES = 3;
    /**
     * The SCORE values are multiples of reach() for the pre-rake score lines, and GOUGE_SPAN is a
     * fraction of the target's larger side.
     */
    private static final float SCORE_LEAD = 0.75f;
    private static final float SCORE_RUN = 0.68f;
    private static final float SCORE_SPREAD = 0.22f;
    private static final float GOUGE_TICKS = 30f;
    private static final float GOUGE_SPAN = 0.66f;
    private static final float KEEN_TICKS = 7f;
    /**
     * This is a time window in milliseconds handed to handSweep and edgeFlow.
     */
    private static final long EDGE_WINDOW_MS = 240L;
    private static final int FILINGS = 22;
    private static final int FILING_LIFE = 40;
    /**
     * Gravity is subtracted per tick before drag is applied. A falling filing therefore tends
     * toward a vertical speed of about -0.5, where (v - 0.032) * 0.94 = v.
     */
    private static final double FILING_GRAVITY = 0.032;
    private static final double FILING_DRAG = 0.94;
    /**
     * This sentinel means the filing's resting height has not been looked up yet.
     */
    private static final double NO_REST = Double.NEGATIVE_INFINITY;

    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * This may be null; body() and the punch call check for that.
     */
    private final Entity user;
    private final int temperEnd;
    private final int setEnd;
    private final int rakeAt;

    /**
     * This is +1 or -1. It picks the hand that rakes, and the brace prefers the opposite foot.
     */
    private final int rakeSide;

    /**
     * The offset is taken from targetCenter so that gougeAt() moves the gouge with the target.
     * born is the tick used to age it.
     */
    private static final class Gouge {
        Vec3 offset;
        Vec3 along;
        int born;
    }

    /**
     * axis is the shard's pointing direction, roll its twist and len its length. age and life are
     * counted in ticks.
     */
    private static final class Filing {
        Vec3 pos, vel, axis, roll;
        double rest = NO_REST;
        float len;
        int age, life;
    }

    private final List<Gouge> gouges = new ArrayList<>();
    private final List<Filing> filings = new ArrayList<>();

    /**
     * temper ramps to 1 during the temper phase. edge ramps during the set phase, jumps to 1 at
     * the rake and then decays.
     */
    private float temper;
    private float edge;
    /**
     * A value of -1 means no rake has happened, or the rake was cancelled by a miss.
     */
    private int rakeTick = -1;
    private boolean tempered;
    private boolean setting;
    private boolean raked;
    /**
     * This stays null until the first set-phase tick; drawBrace skips while it is null.
     */
    private Vec3 braceAt;
    private Vec3 rakeAxis = new Vec3(1, 0, 0);

    MetalClawFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();

        // Worked example for duration 44: holdFrom=ceil(20.24)=21, holdTo=floor(27.28)=27 and
        // beat(21)=21, so rakeAt=21. For duration 20: holdFrom=10, holdTo=12 and
        // beat(21)=round(9.55)=10, so rakeAt=10. If holdFrom exceeds holdTo on a very short burst,
        // the outer max makes holdFrom win.
        int holdFrom = (int) Math.ceil(duration * CONTACT_MIN);
        int holdTo = (int) Math.floor(duration * CONTACT_MAX);
        this.rakeAt = Math.max(holdFrom, Math.min(holdTo, beat(RAKE_NOMINAL)));

        // temperEnd ends at least six ticks before the rake but never drops below 2, so the
        // 1/temperEnd step in temperAct never divides by zero. For duration 20 it is min(4,
        // beat(12)=5)=4 and setEnd=min(9, beat(19)=9)=9, while duration 44 gives 12 and 19.
        this.temperEnd = Math.max(2, Math.min(rakeAt - 6, beat(TEMPER_END)));
        this.setEnd = Math.max(temperEnd + 1, Math.min(rakeAt - 1, beat(SET_END)));

        // The side comes from the parity of duration plus rakeAt. For example 44+21=65 is odd and
        // gives -1, while 20+10=30 is even and gives +1.
        this.rakeSide = ((duration + rakeAt) & 1) == 0 ? 1 : -1;
    }

    /**
     * This rescales a tick on the 44-tick plan to this duration, rounded and at least 1. For
     * example, with duration 22, beat(12)=6.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ------------------------------------------------------------------ helpers

    private static float clamp01(float k) {
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    /**
     * It prefers the posed box. If the user is gone it falls back to a fixed box around source,
     * and otherwise uses the drawn box.
     */
    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        }
        return drawnBox(user);
    }

    /**
     * This is the longest side of the caster's box, or 1 for a degenerate box, and most sizes in
     * the effect are multiples of it.
     */
    private double reach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        return longest > 1.0E-3 ? longest : 1.0;
    }

    /**
     * This is the horizontal part of dir. A straight up or down aim falls back to +X.
     */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /**
     * For an aim of +X, the cross product with up gives +Z, a horizontal perpendicular.
     */
    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /**
     * This is a point half the box width ahead of the body centre. It stands in for the hand when
     * no live hand position exists.
     */
    private Vec3 front() {
        AABB box = body();
        Vec3 flatDir = flatAim().scale(box.getXsize() * 0.5);
        return box.getCenter().add(flatDir);
    }

    private Vec3 grip() {
        Vec3 live = handAt(rakeSide);
        if (live != null) return live;
        return mainHand(front());
    }

    /**
     * The column height is searched against the caster's ground level.
     */
    private Vec3 floorUnder(Vec3 at) {
        double floor = surfaceUnder(at.x, at.z, casterGround().y);
        return new Vec3(at.x, floor, at.z);
    }

    /**
     * It tries the foot opposite the raking hand first, then the other foot. Failing both, it
     * estimates a point behind the caster and to the off side; a box 0.6 wide gives 0.132 back and
     * 0.144 aside.
     */
    private Vec3 braceFoot() {
        Vec3 live = liveFoot(-rakeSide);
        if (live == null) live = liveFoot(rakeSide);
        if (live != null) return live;
        AABB box = body();
        return casterGround()
                .subtract(flatAim().scale(box.getXsize() * 0.22))
                .add(flatSide().scale(box.getXsize() * 0.24 * -rakeSide));
    }

    /**
     * This is recomputed from the live target centre at every call.
     */
    private Vec3 gougeAt(Gouge g) {
        return targetCenter.add(g.offset);
    }

    /**
     * It gives half of GOUGE_SPAN times the target's larger side. For example, a box 0.6 wide and
     * 1.8 tall gives 1.8 * 0.66 * 0.5 = 0.594, and a zero-size box gives 0.33.
     */
    private double gougeHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        double span = Math.max(box.getXsize(), box.getYsize());
        if (span <= 1.0E-3) span = 1.0;
        return span * (double) GOUGE_SPAN * 0.5;
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    // ---------------------------------------------------------------- the act

    @Override
    protected void onTick() {
        // The two phases never overlap. Between setEnd and rakeAt neither runs, so temper and edge
        // simply hold.
        if (age <= temperEnd) {
            temperAct();
        } else if (age <= setEnd) {
            setAct();
        }
        // The arm gesture is started once on the first tick with the whole duration, so its timing
        // spans the full burst.
        if (age == 1 && user != null) {
            RigGestures.punch(user.getId(), rakeSide, duration, targetId());
        }
        // The raked flag makes the rake fire only once.
        if (age == rakeAt && !raked) rake();
        // With decay of 0.86 per tick, edge drops below drawEdge's 0.04 cut-off about 22 ticks
        // after the rake.
        if (raked) {
            edge *= 0.86f;
            bleed();
        }
        // Filings are stepped in every phase, so ones thrown by the rake keep falling after the
        // set and rake logic is done.
        advanceFilings();
    }

    private void temperAct() {
        // Adding 1/temperEnd per tick brings temper to full by the end of the phase, and the min
        // keeps it from overshooting.
        temper = Math.min(1f, temper + 1f / temperEnd);
        if (!tempered) {
            tempered = true;
            sound(body().getCenter(), SoundEvents.SMITHING_TABLE_USE, 0.7f, 0.85f);
            sound(body().getCenter(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6f, 0.7f);
        }
        Vec3 hand = grip();
        // Two motes per tick drift from random body points toward the hand. A point that is almost
        // on the hand is skipped so that a near-zero vector is never normalised.
        for (int i = 0; i < 2; i++) {
            Vec3 at = onCasterBody();
            Vec3 toward = hand.subtract(at);
            if (toward.lengthSqr() < 1.0E-4) continue;
            Vec3 vel = toward.normalize().scale(0.06 + rnd.nextDouble() * 0.04);
            mote(at, vel, 11 + rnd.nextInt(6), 0.042f * scale, SILVER, WHITE, 0f, 0.94f);
        }
        // Every fifth tick adds a grinding sound and a spark at the hand.
        if (age % 5 == 0) {
            sound(hand, SoundEvents.GRINDSTONE_USE, 0.42f, 1.25f);
            mote(hand.add(jitter(0.14 * scale)),
                    jitter(0.03).add(0, 0.05, 0), 10, 0.035f * scale, SPARK, WHITE, 0.012f, 0.93f);
        }
    }

    private void setAct() {
        // Temper is pinned to full here, and edge gains 0.2 per tick, so it is full after five set
        // ticks.
        temper = 1f;
        edge = Math.min(1f, edge + 0.2f);
        if (!setting) {
            setting = true;
            sound(body().getCenter(), SoundEvents.CHAIN_PLACE, 0.55f, 0.65f);
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 0.75f);
        }
        // The brace point is recomputed each tick so it follows the foot, and it is snapped to the
        // floor below.
        braceAt = floorUnder(braceFoot());
        if (age % 2 == 0) {
            Vec3 at = braceAt.add(jitter(0.14)).add(0, 0.04, 0);
            // Dust is pushed backward, against the aim.
            Vec3 vel = flatAim().scale(-0.05).add(0, 0.03, 0);
            puff(at, vel, 18 + rnd.nextInt(8), 0.2f, 0.03f, DUST, 0.24f, 0.002f, 0.93f);
        }
        Vec3 hand = grip();
        Vec3 out = flatAim().scale(0.05).add(jitter(0.02));
        mote(hand.add(jitter(0.12 * scale)), out, 9, 0.038f * scale, STEEL, SILVER, 0f, 0.93f);
    }

    private void rake() {
        raked = true;
        rakeTick = age;
        edge = 1f;
        // The aim is frozen at contact, so the burst drawn in drawKeen keeps the rake's direction.
        rakeAxis = dir;

        Vec3 along = aroundAim(0.85 * rakeSide);
        Vec3 across = dir.cross(along);
        // If dir and along are parallel the cross product vanishes, so UP is used instead.
        across = across.lengthSqr() < 1.0E-6 ? UP : across.normalize();
        double half = gougeHalf();
        // With i=0,1,2 the gouges sit at -0.42, 0 and +0.42 times half across the impact point.
        // The middle one, index 1, is the one drawKeen centres on.
        for (int i = 0; i < GOUGES; i++) {
            Gouge g = new Gouge();
            g.along = along;
            g.offset = impactPoint.subtract(targetCenter)
                    .add(across.scale((i - 1.0) * half * 0.42));
            g.born = age;
            gouges.add(g);
        }

        strikeTarget(1.15f, React.RATTLE);
        traumaNear(0.5f, 30.0);

        Vec3 at = impactPoint;
        sound(at, SoundEvents.ANVIL_LAND, 0.9f, 1.05f);
        sound(at, SoundEvents.IRON_GOLEM_ATTACK, 0.8f, 0.85f);
        sound(at, SoundEvents.METAL_BREAK, 0.75f, 0.7f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 1.2f);

        // Sparks start spread along the gouge line, up to 0.6 times half each way, and are biased
        // outward along dir with an upward kick.
        for (int i = 0; i < 26; i++) {
            Vec3 run = along.scale((rnd.nextDouble() - 0.5) * 2.0);
            Vec3 out = run.add(dir.scale(0.30)).add(jitter(0.24)).normalize();
            Vec3 start = at.add(run.scale(half * 0.6));
            Vec3 vel = out.scale(0.16 + rnd.nextDouble() * 0.28).add(0, 0.1, 0);
            mote(start, vel, 14 + rnd.nextInt(10), 0.055f * scale,
                    rnd.nextBoolean() ? SPARK : WHITE, SILVER, 0.03f, 0.94f);
        }
        for (int i = 0; i < 8; i++) {
            puff(at.add(jitter(0.26)), dir.scale(0.045).add(0, 0.025, 0),
                    20 + rnd.nextInt(10), 0.26f, 0.04f, GUNMETAL, 0.3f, 0.0016f, 0.94f);
        }

        throwFilings(at, along);

        // A ring of dust is thrown outward in random horizontal directions from the ground below
        // the impact.
        Vec3 g = groundAt(at.x, at.z);
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at2 = g.add(flat.scale(0.28 + rnd.nextDouble() * 0.5)).add(0, 0.05, 0);
            Vec3 vel = flat.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.025, 0);
            puff(at2, vel, 24 + rnd.nextInt(10), 0.3f, 0.046f, DUST, 0.28f, 0.0018f, 0.94f);
        }
    }

    private void bleed() {
        // Drips come every third tick, and only while gouges exist and the strike has not missed.
        if (age % 3 != 0 || missed || gouges.isEmpty()) return;
        Vec3 at = onTargetBody();
        Vec3 vel = new Vec3(0, -0.025, 0).add(jitter(0.015));
        mote(at, vel, 18, 0.032f * scale, STEEL, GUNMETAL, 0.018f, 0.96f);
    }

    private void throwFilings(Vec3 at, Vec3 along) {
        for (int i = 0; i < FILINGS; i++) {
            Filing f = new Filing();
            // Filings start up to 0.6 times gougeHalf either side of the impact along the gouge,
            // then leave outward and upward at 0.17 to 0.32 per tick.
            f.pos = at.add(along.scale((rnd.nextDouble() - 0.5) * gougeHalf() * 1.2)).add(jitter(0.16));
            Vec3 out = along.scale((rnd.nextDouble() - 0.5) * 1.6)
                    .add(dir.scale(0.35 + rnd.nextDouble() * 0.3))
                    .add(jitter(0.22)).normalize();
            f.vel = out.scale(0.15 + rnd.nextDouble() * 0.22)
                    .add(0, 0.17 + rnd.nextDouble() * 0.15, 0);
            f.axis = out;
            f.roll = jitter(1.0).normalize();
            // A shard's length is between 2.2% and 5% of reach.
            f.len = (float) (reach() * (0.022 + rnd.nextDouble() * 0.028));
            f.life = FILING_LIFE + rnd.nextInt(12);
            filings.add(f);
        }
    }

    private void advanceFilings() {
        Iterator<Filing> it = filings.iterator();
        while (it.hasNext()) {
            Filing f = it.next();
            // Order matters here: velocity is updated first, the rest height is looked up once
            // when the filing first falls, then it moves and is clamped 0.03 above that height.
            f.vel = f.vel.add(0, -FILING_GRAVITY, 0).scale(FILING_DRAG);
            if (f.rest == NO_REST && f.vel.y < 0) {
                f.rest = surfaceUnder(f.pos.x, f.pos.z, targetBox.minY);
            }
            f.pos = f.pos.add(f.vel);
            if (f.rest != NO_REST && f.pos.y < f.rest + 0.03) {
                f.pos = new Vec3(f.pos.x, f.rest + 0.03, f.pos.z);
                // Only hard landings can clink, with a one-in-six chance. Landing zeroes vertical
                // speed and keeps 35% of horizontal speed.
                if (f.vel.y < -0.18 && rnd.nextInt(6) == 0) {
                    sound(f.pos, SoundEvents.COPPER_HIT, 0.22f, 1.55f);
                }
                f.vel = new Vec3(f.vel.x * 0.35, 0, f.vel.z * 0.35);
            }
            // The shard points along its motion and keeps its last axis once nearly still, so it
            // does not flip.
            if (f.vel.lengthSqr() > 1.0E-5) f.axis = f.vel.normalize();
            if (++f.age >= f.life) it.remove();
        }
    }

    @Override
    protected void onMissed() {
        // Clearing the gouges and resetting rakeTick stops gouge, trough, drip and burst drawing.
        gouges.clear();
        rakeTick = -1;
    }

    // -------------------------------------------------------------- geometry

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Bright layers draw in this order; each method guards its own phase.
        if (fade <= 0.03f) return;

        drawTemper(buffer, cam);
        drawScore(buffer, cam, camLeft, camUp, t);
        drawEdge(buffer, cam, camLeft, camUp);
        drawGouges(buffer, cam, camLeft, camUp, t);
        drawKeen(buffer, cam, camLeft, camUp, t);
        drawFilings(buffer, cam);
    }

    private void drawTemper(VertexConsumer buffer, Vec3 cam) {
        // This draws only before the rake. Its shell radius is 7.5% of reach, scaled from 0.7 to
        // 1.0 by temper.
        if (temper <= 0.03f || raked) return;
        Vec3 hand = handAt(rakeSide);
        if (hand == null) hand = handAt(-rakeSide);
        if (hand == null) return;
        // The hand's recent sweep orients the band, and dir is used if there is no sweep.
        Vec3 axis = handSweep(rakeSide, EDGE_WINDOW_MS);
        if (axis == null) axis = dir;
        double r = reach();
        float shell = (float) (r * 0.075 * (0.7f + 0.3f * temper));
        float a = 0.40f * temper * fade;
        FxGeometry.sphereBand(buffer, cam, hand, axis, shell,
                -1.25664f, 1.25664f, 2, 12, SILVER, WHITE, a * 0.45f, a);
        FxGeometry.ringDir(buffer, cam, hand.x, hand.y, hand.z, axis,
                shell * 1.3f, (float) (r * 0.014), WHITE, a * 0.75f, 14);
    }

    private void drawScore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (edge <= 0.03f || raked) return;
        Vec3 hand = grip();
        double r = reach();
        double lead = r * SCORE_LEAD;
        Vec3 point = hand.add(dir.scale(lead));
        Vec3 across = flatSide();
        float a = 0.40f * edge * fade;
        for (int i = 0; i < GOUGES; i++) {
            double off = (i - 1.0) * r * SCORE_SPREAD;
            // slide is the fractional part of (t * 0.05 + i * 0.22) times 0.26, so each line
            // creeps up to 26% of lead and restarts every 20 ticks, with the lines staggered. For
            // example, t=10 and i=1 gives 0.72 * 0.26 = 0.187.
            double slide = ((t * 0.05 + i * 0.22) % 1.0) * 0.26;
            Vec3 from = hand.add(across.scale(off)).add(dir.scale(lead * slide));
            Vec3 to = from.lerp(point.add(across.scale(off * 0.35)), SCORE_RUN);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to,
                    (float) (r * 0.020), STEEL, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to,
                    (float) (r * 0.007), WHITE, a * 0.75f);
        }
        Vec3 hoop = hand.add(dir.scale(lead * SCORE_RUN));
        FxGeometry.ringDir(buffer, cam, hoop.x, hoop.y, hoop.z, dir,
                (float) (r * SCORE_SPREAD * 1.1), (float) (r * 0.024), SILVER, 0.26f * edge * fade, 16);
    }

    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (edge <= 0.04f) return;
        double r = reach();
        float w = (float) (r * 0.05 * edge);
        float a = 0.72f * edge * fade;
        // edgeFlow returns true once it has drawn along a hand, so the second hand and the band
        // below are tried only on failure.
        if (edgeFlow(buffer, cam, camLeft, camUp, rakeSide, EDGE_WINDOW_MS, w, STEEL, WHITE, a)) return;
        if (edgeFlow(buffer, cam, camLeft, camUp, -rakeSide, EDGE_WINDOW_MS, w, STEEL, WHITE, a)) return;
        // no live hand to trace: fall back to a sheen band around the body
        AABB box = body();
        double half = Math.max(box.getXsize(), box.getZsize()) * 0.5;
        Vec3 c = new Vec3(box.getCenter().x, box.minY + box.getYsize() * 0.55, box.getCenter().z);
        float sheen = 0.34f * edge * fade;
        FxGeometry.sphereBand(buffer, cam, c, dir,
                (float) (half * 1.12 + r * 0.03), -0.94248f, 0.94248f,
                2, 14, STEEL, SILVER, sheen * 0.5f, sheen);
    }

    private void drawGouges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (gouges.isEmpty() || missed) return;
        double half = gougeHalf();
        for (Gouge g : gouges) {
            float since = t - g.born;
            if (since < 0 || since >= GOUGE_TICKS) continue;
            // k runs from 0 to 1 over 30 ticks. The colour is WHITE for the first 10.5 ticks, then
            // SILVER until tick 21, then STEEL.
            float k = clamp01(since / GOUGE_TICKS);
            float a = (1f - k) * fade;
            int hot = k < 0.35f ? WHITE : (k < 0.7f ? SILVER : STEEL);
            Vec3 c = gougeAt(g);
            // Pulling the line back along -dir by 10% of half keeps it on the caster's side of the
            // target centre.
            Vec3 lift = dir.scale(-half * 0.10);
            Vec3 p0 = c.add(g.along.scale(half)).add(lift);
            Vec3 p1 = c.subtract(g.along.scale(half)).add(lift);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1,
                    (float) (half * 0.10 * (1f - k * 0.6f)), hot, 0.55f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1,
                    (float) (half * 0.035), WHITE, 0.72f * a);
            Vec3 mid = c.add(lift);
            float thick = (float) (half * 0.055 * (1f - k * 0.55f));
            // Two cones taper from each end to the middle, shading the gouge.
            FxGeometry.cylinder(buffer, cam, p0, mid, 0f, thick, 8, hot, GUNMETAL, 0f, 0.32f * a);
            FxGeometry.cylinder(buffer, cam, p1, mid, 0f, thick, 8, hot, GUNMETAL, 0f, 0.32f * a);
        }
    }

    private void drawKeen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (rakeTick < 0 || missed || gouges.isEmpty()) return;
        float since = t - rakeTick;
        if (since < 0 || since >= KEEN_TICKS) return;
        float k = since / KEEN_TICKS;
        float a = (1f - k) * fade;
        double r = reach();
        // The burst sits on the middle gouge, pulled back toward the caster by 5% of reach. Its
        // ring grows from 0.18 to 0.8 times reach over 7 ticks.
        Vec3 at = gougeAt(gouges.get(1)).subtract(rakeAxis.scale(r * 0.05));
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (r * 0.26 * (0.5f + k)), (float) (r * 0.05),
                4, WHITE, SILVER, 0.45f * a, t * 0.16f);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, rakeAxis,
                (float) (r * (0.18 + 0.62 * k)), (float) (r * 0.034 * (1f - k) + 0.01),
                SILVER, 0.48f * a, 20);
    }

    private void drawFilings(VertexConsumer buffer, Vec3 cam) {
        if (filings.isEmpty()) return;
        for (Filing f : filings) {
            // Alpha falls linearly with age, and shards whose alpha reaches 0.02 or less are
            // skipped.
            float k = (float) f.age / f.life;
            float a = (1f - k) * 0.85f * fade;
            if (a <= 0.02f) continue;
            int hot = k < 0.3f ? SPARK : (k < 0.6f ? SILVER : STEEL);
            Vec3 tip = f.pos.add(f.axis.scale(f.len));
            FxGeometry.shard(buffer, cam, f.pos, tip, f.len * 0.4f, f.roll,
                    GUNMETAL, hot, a);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark layer draws into the fog buffer after the same fade check.
        if (fade <= 0.03f) return;
        drawTroughs(fog, cam, t);
        drawBrace(fog, cam, t);
    }

    private void drawTroughs(VertexConsumer fog, Vec3 cam, float t) {
        if (gouges.isEmpty() || missed) return;
        double half = gougeHalf();
        for (Gouge g : gouges) {
            float since = t - g.born;
            if (since < 0 || since >= GOUGE_TICKS) continue;
            float a = (1f - since / GOUGE_TICKS) * 0.68f * fade;
            Vec3 c = gougeAt(g);
            Vec3 lift = dir.scale(-half * 0.06);
            // The trough opens from 55% to full width over about three ticks, since since * 0.35
            // reaches 1 at about 2.86.
            float open = (float) (half * 0.12 * (0.55 + 0.45 * Math.min(1f, since * 0.35f)));
            FxGeometry.cylinder(fog, cam,
                    c.add(g.along.scale(half * 0.92)).add(lift),
                    c.subtract(g.along.scale(half * 0.92)).add(lift),
                    open * 0.28f, open, 10, GUNMETAL, DUST, a * 0.5f, a);
        }
    }

    private void drawBrace(VertexConsumer fog, Vec3 cam, float t) {
        // The brace disc fades over 22 ticks after setEnd. Before setEnd, k clamps to 0, so it
        // draws at full alpha.
        if (braceAt == null || t > setEnd + 22f) return;
        float k = clamp01((t - setEnd) / 22f);
        float a = (1f - k) * 0.4f * fade;
        double r = reach();
        FxGeometry.disc(fog, cam, braceAt.add(0, 0.02, 0), UP, (float) (r * 0.18), 10,
                GUNMETAL, DUST, a, 0f);
    }
}
