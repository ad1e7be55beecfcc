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

/**
 * Electric web effect. A charge ring crackles around the caster, then eight nodes are planted around the
 * target, poles rise from them and lightning strands join each pole to its neighbour and to a crown above
 * the target. At the snap the target convulses and is held in the web, which then slackens and fades.
 *
 * <p>All phase ticks are scaled from a nominal 54-tick lifetime to the actual duration.
 */
final class ElectrowebFx extends AbstractMoveFx {

    // the electroweb palette
    private static final int VOLT = 0xFFFFE23A;        // electric yellow — strands, jolts, charge ring
    private static final int CORE_WHITE = 0xFFFFFDE8;  // near-white — sparks and hot flashes
    private static final int FILAMENT = 0xFFB08CFF;    // pale violet — crown forks and rising motes
    private static final int DEEP_VIOLET = 0xFF5A3FA8; // node ground rings
    private static final int GRIT = 0xFF2A2619;        // dark grit — scorch rings and kicked debris

    private static final int NOMINAL = 54;    // nominal lifetime the beats are scaled against
    private static final int CHARGE_END = 11; // end of the charge phase
    private static final int CAST = 13;       // the web is cast, nodes placed
    private static final int SNAP = 28;       // the web snaps onto the target
    private static final int HOLD_END = 44;   // the hold ends and the web slackens
    private static final int NODES = 8;       // nodes around the target
    private static final int JUMP_EVERY = 2;  // strand shapes re-roll every N ticks

    private static final int STRAND_JOINTS = 6; // segments per strand and crown fork
    private static final int BITE_JOINTS = 5;   // segments per bolt biting into the target
    private static final int MAX_JOLTS = 18;    // cap on live jolts

    private static final int SCORCH_SIDES = 12;  // the node-base scorch ring
    private static final int FLOOR_ARCS = 12;    // arcs in the caster's charge ring
    private static final double BED_LIFT = 0.04;   // height of floor rings above the ground
    private static final double FIELD_SPAN = 2.2;  // node-span as a multiple of the foe's half-width
    private static final double CROWN_LIFT = 0.55; // crown height above the foe's top, as a multiple of its half-width
    private static final double GAUGE = 0.075;     // live-wire width as a fraction of the foe's half-width

    private static final long STRAND_SALT = 0x9E3779B97F4A7C15L; // golden-ratio seed salt
    private static final long JUMP_SALT = 7146057691288625177L;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A short-lived bolt between two points. */
    private static final class Jolt {
        Vec3 from, to;
        int born;
        int life;
        long seed;
    }

    /** One web node: its ground point and the top of the pole rising from it. */
    private static final class Node {
        Vec3 at;     // ground point
        Vec3 head;   // pole top
        double scorch; // scorch ring radius, a share of the foe's half-width
    }

    private final List<Jolt> jolts = new ArrayList<>();

    // placed at the cast: the node ring and the crown above the target
    private Node[] nodes;
    private Vec3 crown;
    // the charge ring around the caster
    private Vec3[] floorRing;
    private double floorR;
    private Vec3 ringAt;

    // the caster's reach, re-measured every tick
    private double reachNow;

    // phase ticks, scaled from the nominal beats
    private final int chargeEnd;  // at least 3 — scales 11/54
    private final int castTick;   // at least chargeEnd+1 — scales 13/54
    private final int snapTick;   // at least castTick+4 — scales 28/54
    private final int holdEnd;    // at least snapTick+6 — scales 44/54

    private float charge;     // ramps 0→1 over the charge phase, decays after the hold
    private float spread;     // ramps 0→1 as the poles rise; set to 1 at the snap
    private float mesh;       // 1 while the web holds, decays to 0 afterwards
    private float pulse;      // decaying flare, refreshed on cast, snap and hold beats
    private boolean lit;      // charge ring placed and charge sounds played
    private boolean shoved;   // self-thrust done
    private boolean cast;     // web cast
    private boolean snapped;  // snap fired

    ElectrowebFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each beat is at least one step past the previous, so the acts stay in order on short
        // lifetimes. With duration 54 the beats land on 11, 13, 28 and 44; with duration 10 they
        // become 3, 4, 8 and 14, so the hold can outlast the nominal scale.
        this.chargeEnd = Math.max(3, beat(CHARGE_END));
        this.castTick = Math.max(chargeEnd + 1, beat(CAST));
        this.snapTick = Math.max(castTick + 4, beat(SNAP));
        this.holdEnd = Math.max(snapTick + 6, beat(HOLD_END));
    }

    // ---- beat + measurement -------------------------------------------------------------------

    private int beat(int nominal) {
        // The nominal tick is scaled by duration/54 and rounded, never below 1. For duration 27,
        // beat(28) gives round(14.0) = 14.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The caster's largest posed extent; falls back to half the target's height. */
    private double measureReach() {
        AABB posed = posedUserBox();
        // With no posed caster box, half the target's height stands in for the reach.
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    /**
     * A non-positive cached reach falls back to a fresh measure, so calls made before the first
     * tick still get a usable size.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    /** The foe's horizontal half-width. */
    private double victimHalf() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private double victimTop() {
        AABB victim = posedTargetBox();
        return victim != null ? victim.maxY : targetBox.maxY;
    }

    private float gauge() { return (float) (victimHalf() * GAUGE); }

    // ---- acts ---------------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Reach is refreshed before any act, so ring and node sizes follow the caster's current
        // pose.
        reachNow = measureReach();
        // The flare loses 14% per tick; after 10 ticks about 0.22 of it remains.
        pulse *= 0.86F;

        // charge builds at the caster
        if (age <= chargeEnd) chargeAct();

        // self-thrust a few ticks before the cast
        if (age == Math.max(1, castTick - 4) && !shoved) { shoved = true; thrustSelf(0F); }

        // cast the web, then let the poles rise
        if (age >= castTick && !cast) castAct();
        // This runs only strictly between cast and snap, so the cast tick itself leaves the poles
        // at zero height.
        if (age > castTick && age < snapTick) flightAct();
        // the snap — one-shots
        if (age >= snapTick && !snapped) snapAct();
        // hold the target in the web
        if (snapped && age > snapTick && age <= holdEnd) holdAct();

        // the web slackens and fades
        if (age > holdEnd) slackAct();

        advanceJolts();
    }

    /** Charge phase: the charge ring, small jolts and motes around the caster. */
    private void chargeAct() {
        // The charge ramp reaches 1 on the chargeEnd-th tick; for chargeEnd 11 it adds about 0.091
        // per tick.
        charge = Math.min(1F, charge + 1F / Math.max(1, chargeEnd));
        // The ring and the opening sounds are placed once, on the first charge tick.
        if (!lit) {
            lit = true;
            placeFloorRing();
            sound(mouth(), SoundEvents.COPPER_BULB_TURN_ON, 0.5F, 0.7F);
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.4F, 0.6F);
        }
        // a short jolt across the caster's body
        jolt(onCasterBody(), onCasterBody(), 5 + rnd.nextInt(4));
        // two rising motes per tick on the caster
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), jitter(0.03).add(0, 0.02, 0),
                    8 + rnd.nextInt(5), 0.045F * scale, VOLT, CORE_WHITE, 0F, 0.93F);
        }
        if (age % 3 == 0) sound(mouth(), SoundEvents.COPPER_HIT, 0.22F, 1.2F + rnd.nextFloat() * 0.45F);
    }

    /** The cast: full charge, the nodes are placed and a burst of motes leaves the mouth. */
    private void castAct() {
        cast = true;
        charge = 1F;
        pulse = 1F;
        placeNodes();
        sound(mouth(), SoundEvents.WIND_CHARGE_THROW, 0.7F, 1.1F);
        sound(mouth(), SoundEvents.CHAIN_PLACE, 0.5F, 0.8F);
        for (int i = 0; i < 10; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(mouth().add(out.scale(reach() * 0.18)),
                    dir.scale(0.16 + rnd.nextDouble() * 0.08).add(out.scale(0.05)),
                    12 + rnd.nextInt(6), 0.05F * scale, VOLT, CORE_WHITE, 0F, 0.96F);
        }
    }

    /** The poles rise toward their full height; motes drift up from random nodes. */
    private void flightAct() {
        // The ramp spans the ticks between cast and snap; the snap then forces spread to 1 in case
        // rounding left it short.
        spread = Math.min(1F, spread + 1F / Math.max(1, snapTick - castTick));
        if (age % 2 == 0 && nodes != null) {
            Node n = nodes[rnd.nextInt(nodes.length)];
            mote(n.at.add(0, victimHalf() * 0.2, 0),
                    new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    10 + rnd.nextInt(6), 0.045F * scale, FILAMENT, CORE_WHITE, 0F, 0.94F);
        }
    }

    /** The snap: the web closes, the target convulses, jolts, motes and grit burst out. */
    private void snapAct() {
        snapped = true;
        spread = 1F;
        mesh = 1F;
        pulse = 1F;
        // Nodes are placed here if no cast happened before the snap, so the web and the grit
        // always have a ring to use.
        if (nodes == null) placeNodes();

        strikeTarget(1F, AbstractMoveFx.React.CONVULSE);
        traumaNear(0.26F, 24F);
        sound(impactPoint, SoundEvents.CHAIN_HIT, 0.8F, 0.7F);
        sound(impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.6F, 1.3F);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55F, 0.6F);

        // jolts across the target's body
        for (int i = 0; i < 6; i++) jolt(onTargetBody(), onTargetBody(), 6 + rnd.nextInt(5));
        // motes thrown outward from the target
        for (int i = 0; i < 16; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2F).add(jitter(0.5));
            // A near-zero jittered vector cannot be normalized, so the aim direction takes its
            // place.
            out = out.lengthSqr() > 1e-6 ? out.normalize() : dir;
            mote(onTargetBody(), out.scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.09, 0),
                    14 + rnd.nextInt(10), 0.05F * scale, VOLT, CORE_WHITE, 0F, 0.95F);
        }
        // grit kicked off the node bases
        kickGrit(10);
    }

    /** The hold: the target is pressed, with periodic jolts, grit and rising motes. */
    private void holdAct() {
        // Mesh is pinned at 1 for the whole hold; only the slack phase lets it decay.
        mesh = 1F;
        pressTarget(0.3F);
        if (age % 3 == 0) {
            pulse = Math.max(pulse, 0.8F);
            sound(impactPoint, SoundEvents.COPPER_HIT, 0.26F, 1.15F + rnd.nextFloat() * 0.5F);
            jolt(onTargetBody(), onTargetBody(), 5 + rnd.nextInt(4));
        }
        if (age % 5 == 0) {
            kickGrit(3);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.2F, 1.35F);
        }
        if (age % 4 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.04, 0).add(jitter(0.02)),
                    12 + rnd.nextInt(6), 0.045F * scale, FILAMENT, CORE_WHITE, 0F, 0.95F);
        }
    }

    /** After the hold: the web and the charge decay to nothing. */
    private void slackAct() {
        // Mesh loses 0.09 per tick, so from 1 it is gone after 12 ticks; charge at 0.08 takes 13.
        mesh = Math.max(0F, mesh - 0.09F);
        charge = Math.max(0F, charge - 0.08F);
        // The fade-out sounds play only on the first slack tick.
        if (age == holdEnd + 1) {
            sound(impactPoint, SoundEvents.BEACON_DEACTIVATE, 0.4F, 1.4F);
            sound(impactPoint, SoundEvents.COPPER_BULB_TURN_OFF, 0.35F, 0.85F);
        }
    }

    // ---- lifecycle helpers --------------------------------------------------------------------

    private void jolt(Vec3 from, Vec3 to, int life) {
        // Once 18 jolts are live, further requests are dropped and not queued.
        if (jolts.size() >= MAX_JOLTS) return;
        Jolt j = new Jolt();
        j.from = from;
        j.to = to;
        j.born = age;
        j.life = life;
        // The seed mixes the list slot with the birth tick, so jolts born on the same tick get
        // different shapes.
        j.seed = jolts.size() * STRAND_SALT + age * JUMP_SALT;
        jolts.add(j);
    }

    private void advanceJolts() {
        // A jolt is removed once its age reaches its life, so life 5 draws on ages 0 to 4.
        jolts.removeIf(j -> age - j.born >= j.life);
    }

    /** Dark grit puffs kicked up around random node bases. */
    private void kickGrit(int count) {
        // Grit needs node bases; before the nodes are placed this does nothing.
        if (nodes == null) return;
        for (int i = 0; i < count; i++) {
            Node n = nodes[rnd.nextInt(nodes.length)];
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2F);
            puff(n.at.add(out.scale(n.scorch * 0.5)).add(0, 0.05, 0),
                    out.scale(0.03 + rnd.nextDouble() * 0.03).add(0, 0.05 + rnd.nextDouble() * 0.04, 0),
                    18 + rnd.nextInt(10), 0.24F, 0.03F, GRIT, 0.3F, 0.0018F, 0.93F);
        }
    }

    /** Plants the node ring on the ground around the target and the crown above it. */
    private void placeNodes() {
        // The ring radius is the larger of 2.2 foe half-widths and 0.6 of the caster's reach. A
        // half-width of 0.3 gives 0.66 unless the reach exceeds 1.1.
        double r = Math.max(victimHalf() * FIELD_SPAN, reach() * 0.6);
        double lift = victimTop() - targetBox.minY;  // the target's height above its feet
        nodes = new Node[NODES];
        for (int i = 0; i < NODES; i++) {
            // The angles are π/4 apart, covering the full circle in eight steps.
            double a = Math.PI * 0.25 * i;       // eight evenly spaced angles
            double x = targetCenter.x + Math.cos(a) * r;
            double z = targetCenter.z + Math.sin(a) * r;
            Node n = new Node();
            // Each node snaps to the ground at its own x and z, so poles on uneven ground start at
            // different heights.
            n.at = groundAt(x, z);
            n.head = n.at.add(0, lift * 0.85, 0);  // pole rises to most of the target's height
            n.scorch = victimHalf() * 0.42;
            nodes[i] = n;
        }
        // The crown sits above the foe's top by 0.55 half-widths; for half-width 0.3 that is 0.165
        // higher.
        crown = new Vec3(targetCenter.x, victimTop() + victimHalf() * CROWN_LIFT, targetCenter.z);
    }

    /** Plants the charge ring on the ground around the caster. */
    private void placeFloorRing() {
        Vec3 centre = casterGround();
        ringAt = centre;
        floorR = reach() * 0.55;
        floorRing = new Vec3[FLOOR_ARCS];
        for (int i = 0; i < FLOOR_ARCS; i++) {
            // The half-step offset centres each sample on its arc, between the arc edges drawn in
            // drawCharge.
            double a = (2 * Math.PI / FLOOR_ARCS) * (i + 0.5);
            floorRing[i] = groundAt(centre.x + Math.cos(a) * floorR, centre.z + Math.sin(a) * floorR);
        }
    }

    private long strandSeed(int a, int b, float t) {
        // Dividing the render time by JUMP_EVERY and truncating holds the seed steady for two
        // ticks, so strand shapes re-roll every 2 ticks and not every frame. The a*31+b pairing
        // keeps pole, strand, fork and bite seeds apart, since their second index is offset by 0,
        // 1, 8 and 16.
        return (a * 31 + b) * STRAND_SALT + ((long) (t / JUMP_EVERY)) * JUMP_SALT;
    }

    // ---- render passes ------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Once the overall fade is at or below 0.03, nothing is drawn.
        if (fade <= 0.03F) return;
        drawCharge(vc, cam, t);
        drawMesh(vc, cam, left, up, t);
        drawJolts(vc, cam, left, up, t);
    }

    /** The caster's charge ring, one arc lit hot at a time. */
    private void drawCharge(VertexConsumer vc, Vec3 cam, float t) {
        // The ring arrays exist only after the first charge tick, so this waits for them.
        if (charge <= 0.03F || floorRing == null || ringAt == null) return;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = (2 * Math.PI / FLOOR_ARCS) * i;
            double a1 = a0 + (2 * Math.PI / FLOOR_ARCS);
            // The hot arc moves one slot every 2 ticks; at t = 7 it is arc 3.
            float hot = ((int) (t * 0.5) % FLOOR_ARCS) == i ? 1F : 0.35F;  // the hot arc walks around the ring
            FxGeometry.ringArc(vc, cam, ringAt.x, floorRing[i].y + BED_LIFT, ringAt.z, (float) floorR,
                    (float) (floorR * 0.22), a0, a1, hot > 0.9F ? CORE_WHITE : VOLT, 0.4F * hot * charge * fade, 2);
        }
    }

    /** The web: poles, ground rings, strands between poles, crown forks, the crown and bites into the target. */
    private void drawMesh(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (nodes == null || spread <= 0.02F) return;
        // The rising poles keep the web visible before the snap and the mesh after it, so it
        // fades while slackening.
        float live = snapped ? mesh : spread;
        if (live <= 0.03F) return;
        double half = victimHalf();
        float w = (float) (half * GAUGE);
        float open = Math.min(1F, spread);        // how far the poles and forks have extended

        float bright = (0.45F + pulse * 0.45F) * live * fade;
        for (int i = 0; i < nodes.length; i++) {
            Node n = nodes[i];
            Node m = nodes[(i + 1) % nodes.length];
            // The pole top is interpolated from ground to full height by the spread; at spread 0.5
            // it stands halfway.
            Vec3 head = n.at.add(n.head.subtract(n.at).scale(open));
            // the pole from the ground to its current top
            FxGeometry.bolt(vc, cam, left, up, n.at, head, strandSeed(i, i, t), w * 1.1F,
                    VOLT, 0.55F * live * fade, 4);
            // the node's ground ring
            FxGeometry.ring(vc, cam, n.at.x, n.at.y + BED_LIFT, n.at.z, (float) n.scorch,
                    (float) (n.scorch * 0.45), DEEP_VIOLET, 0.34F * live * fade, SCORCH_SIDES);
            // spark at the pole top
            FxGeometry.spark(vc, cam, left, up, head.x, head.y, head.z, w * 2.2F, CORE_WHITE, VOLT, 0.7F * live * fade);
            // strand to the next pole
            Vec3 far = m.at.add(m.head.subtract(m.at).scale(open));
            FxGeometry.bolt(vc, cam, left, up, head, far, strandSeed(i, i + 1, t), w,
                    VOLT, bright, STRAND_JOINTS);
            // fork from the pole toward the crown
            if (crown != null) {
                // Each fork is cut at the same share of the way to the crown, so forks and poles
                // grow together.
                Vec3 up2 = head.add(crown.subtract(head).scale(open));
                FxGeometry.bolt(vc, cam, left, up, head, up2, strandSeed(i, i + 8, t), w * 0.85F,
                        FILAMENT, bright * 0.85F, STRAND_JOINTS);
            }
        }

        // the crown: a spark and a flat ring above the target
        if (crown != null) {
            FxGeometry.spark(vc, cam, left, up, crown.x, crown.y, crown.z, w * 3F, CORE_WHITE, VOLT, 0.75F * live * fade);
            FxGeometry.ringDir(vc, cam, crown.x, crown.y, crown.z, UP,
                    (float) (half * 0.8 * open), w * 1.6F, VOLT, 0.4F * live * fade, 18);
        }
        // bites from every other pole top in toward the target, unless the move missed
        if (mesh > 0.03F && !missed) {
            // Bites run from every second node, four in all, and use the full pole top, not the
            // grown one.
            for (int i = 0; i < nodes.length; i += 2) {
                Vec3 head = nodes[i].head;
                // A bite stops 45% of the way back from the target centre toward the pole top, so
                // it ends short of the centre.
                Vec3 into = targetCenter.add(head.subtract(targetCenter).scale(0.45));
                FxGeometry.bolt(vc, cam, left, up, head, into, strandSeed(i, i + 16, t), w * 0.9F,
                        CORE_WHITE, (0.4F + pulse * 0.4F) * mesh * fade, BITE_JOINTS);
            }
        }
    }

    /** The live jolts, fading over their lifetime. */
    private void drawJolts(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (jolts.isEmpty()) return;
        float w = gauge() * 0.8F;
        for (Jolt j : jolts) {
            // Progress uses the render time, so the fade is smooth between ticks; the divisor is
            // at least 1 to avoid dividing by zero.
            float k = Math.min(1F, (t - j.born) / Math.max(1, j.life));
            float alpha = (1F - k) * fade;
            if (alpha <= 0.03F) continue;
            FxGeometry.bolt(vc, cam, left, up, j.from, j.to, j.seed, w, VOLT, 0.7F * alpha, 4);
        }
    }

    /** Dark scorch rings at the node bases, fading in after the snap. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (nodes == null || fade <= 0.03F) return;
        // The stain is negative before the snap and reaches full strength 8 ticks after it.
        float stain = Math.min(1F, (t - snapTick) / 8F);
        if (stain <= 0F) return;
        for (Node n : nodes) {
            FxGeometry.ring(fog, cam, n.at.x, n.at.y + 0.02, n.at.z, (float) (n.scorch * 0.7),
                    (float) (n.scorch * 0.9), GRIT, 0.3F * stain * fade, SCORCH_SIDES);
        }
    }
}
