package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// MoveId.OBLIVION_WING: the caster's chest opens, a tight crimson bore reaches out to the
//   impact point, and soul-gold "lives" stream back along the bore from the target into the
//   chest. Under the chest a compression rim widens in the fog while the bore is held, and
//   ash puffs out of the target's body during the draw. At the end the bore retracts and the
//   chest closes.
//   Rendering is kept cheap: additive faces, a bounded pool of lives and stateless ring
//   geometry from FxGeometry.
final class OblivionWingFx extends AbstractMoveFx {

    // Palette - soul-gold against crimson, dark tones for the fog pass.
    private static final int CRIMSON = 0xFFD8203A;          // the bore's outer shell
    private static final int CRIMSON_DEEP = 0xFF71091A;     // the bore's heart - deep red
    private static final int EMBER = 0xFFFF6A72;            // hot rims and hoops
    private static final int VOID_CORE = 0xFF080406;        // the dark core of the bore in the fog
    private static final int PRESSURE_DARK = 0xFF150A0F;    // the widening compression rim in the fog
    private static final int GOLD = 0xFFF4E1A4;             // soul-gold orbs and beads
    private static final int GOLD_PALE = 0xFFFFF8E2;        // the hottest edge on a bead
    private static final int ASH = 0xFF4A4348;              // ash puffed from the target

    // Design-tick beats, scaled to the actual duration by beatScale.
    private static final int SPREAD_END = 16;               // chest is fully open by here
    private static final int BEAM_START = 16;               // the bore starts reaching out
    private static final int BEAM_FULL = 21;                // the bore has reached the impact point
    private static final int DRAW_START = 32;               // lives start streaming back to the chest
    private static final int DRAW_END = 46;                 // no more lives spawn; retract begins
    private static final int MOVE_END = 56;                 // retract is complete

    // Sizing - stature comes from the height above the floor, capped by the target's hitbox height.
    private static final int PRESSURE_HOOPS = 3;            // compression rim rings in the dark
    private static final double PRESSURE_REACH = 1.7;       // pressure annulus's widest reach, whole stature
    // Geometry budgets.
    private static final int SHEATH_SIDES = 14;             // the pipe's visible sheath - it reads AS a pipe
    private static final int CORE_SIDES = 12;
    private static final int RING_SIDES = 12;               // ring bands along the bore
    private static final int HOOPS = 4;                     // depth-compression hoops racing along the bore
    // The pooled effects: bounded count and a hard spawn rate.
    private static final int MAX_LIVES = 24;
    private static final int LIVES_PER_TICK = 2;
    private static final double LIFE_SPEED = 0.10;          // normalised bore-progress lost per tick
    private static final double LIFE_SPEED_SPREAD = 0.05;
    private static final double HOOP_RATE = 0.10;           // hoop phase advance per tick

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // A soul-gold life riding the bore: parked at a radius and angle around the beam axis,
    // travelling from the bore's tip back to the chest.
    private static final class Life {
        double along = 1.0;     // 1.0 = at the bore's tip, 0.0 = home in the chest
        double angle;           // rides the pipe wall - every orb its own side of the column
        double radius;          // in pipe radii
        double spin;
        double speed;
        float size;
        boolean home;
    }
    private final List<Life> lives = new ArrayList<>();

    // Ground line under the effect, refreshed every tick.
    private double floorY;

    private float spread;     // 0..1: chest opening + compression rim intensity
    private float beam;       // 0..1: bore visibility
    private float chestGlow;  // kept warm by soul-gold coming home, decays after
    private float retract;    // 0..1: how far the bore has pulled back into the chest
    private double hoopPhase; // depth-compression hoops racing along the bore
    private boolean fired, drawing, closing;

    // Scales the 56-tick design choreography to the actual duration, clamped to 0.4..1.
    private final float beatScale;

    OblivionWingFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // With the 56-tick design length, a 28-tick duration gives 0.5 and anything under about 22
        // ticks clamps to 0.4, so the later beats can then land after the move has ended.
        this.beatScale = Math.max(0.4f, Math.min(1.0f, duration / 56.0f));
        this.floorY = targetFallback.y;
    }

    /**
     * Rounded and floored at 1, so no scaled beat collapses to tick 0; with beatScale 0.4,
     * SPREAD_END 16 becomes 6 and DRAW_END 46 becomes 18.
     */
    private int beat(int design) { return Math.max(1, Math.round(design * beatScale)); }
    private float beatF(int design) { return design * beatScale; }

    // ---- scale laws ----

    /** Source height above the floor, clamped to 1.5 blocks and a cap from the target's hitbox height. */
    private double stature() {
        double raw = targetBox.getYsize() * 2.5;
        // Example: a 1-block-tall hitbox gives raw 2.5, kept inside 2..6; with the source 3 blocks
        // above the floor, stature is 2.5, and it never drops below 1.5 even when the source is at
        // or below the floor.
        return Math.max(1.5, Math.min(Math.min(6.0, Math.max(2.0, raw)), source.y - floorY));
    }

    /** Target box's mean edge length, at least 0.9. */
    private double targetSize() { return Math.max(0.9, targetBox.getSize()); }

    // ---- anchors ----

    /** The bore's root: below the source point, but never lower than 45% of stature above the floor. */
    private Vec3 chest() {
        double dip = stature() * 0.30;
        // The floor clamp keeps the bore root off the ground when the source sits low; with
        // stature 2.5 the dip is 0.75 but the chest stays at least 1.125 above floorY.
        return new Vec3(source.x, Math.max(floorY + stature() * 0.45, source.y - dip), source.z);
    }

    /** Direction from the chest to the impact point, falling back to the move direction. */
    private Vec3 beamDir() {
        Vec3 d = impactPoint.subtract(chest());
        // A near-zero offset, with the impact point on the chest, has no usable direction, so the
        // move direction stands in to avoid normalising a zero vector.
        return d.lengthSqr() > 1.0e-6 ? d.normalize() : dir;
    }

    /** The bore's visible tip - rooted at the chest, lengthening to the impact point, then
        pulled back toward the chest as it retracts. */
    private Vec3 beamEnd(float age) {
        Vec3 chest = chest();
        // Tip extension ramps linearly from 0 at BEAM_START to 1 at BEAM_FULL; the divisor is
        // floored at 1 so a heavily scaled beat pair can never divide by zero or flip sign.
        float len = Math.min(1.0f, Math.max(0f, (age - beatF(BEAM_START)) / Math.max(1f, (beatF(BEAM_FULL) - beatF(BEAM_START)))));
        Vec3 end = chest.add(impactPoint.subtract(chest).scale(len));
        // during the retract the tip pulls back toward the chest
        if (retract > 0f) end = chest.add(end.subtract(chest).scale(Math.max(0f, 1f - retract)));
        return end;
    }

    /** The bore radius: a fixed fraction of stature. */
    private float bore() { return (float) (stature() * 0.13); }

    /** The compression rim: annulus reach in whole-stature terms. */
    private float pressureSpan() { return (float) (stature() * PRESSURE_REACH); }

    /** Horizontal lateral axis (body-frame right). */
    private Vec3 lateral() {
        Vec3 d = new Vec3(dir.x, 0.0, dir.z);
        d = d.lengthSqr() > 1.0e-6 ? d.normalize() : new Vec3(1, 0, 0);
        // Rotating the flattened forward by 90 degrees about Y gives body-right; a vertical or
        // zero dir falls back to +X so the basis is always defined.
        return new Vec3(-d.z, 0.0, d.x);
    }

    /** Horizontal forward. */
    private Vec3 forward() {
        Vec3 d = new Vec3(dir.x, 0.0, dir.z);
        return d.lengthSqr() > 1.0e-6 ? d.normalize() : new Vec3(1, 0, 0);
    }

    /** Unit vector at angle a around axis - the ring/orb placement basis. */
    private static Vec3 around(Vec3 axis, double a) {
        Vec3 u = axis.cross(UP);
        // The cross product with UP vanishes when the axis is vertical, so +X stands in to keep
        // the ring basis non-degenerate for a straight up or down bore.
        if (u.lengthSqr() < 1.0e-6) u = new Vec3(1, 0, 0);
        u = u.normalize();
        Vec3 v = u.cross(axis).normalize();
        return u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
    }

    @Override
    protected void onTick() {
        // Refreshed before anything else because stature, chest and every anchor below depend on
        // floorY.
        floorY = ground().y;

        // First tick: the cast announces itself.
        if (age == 1) {
            sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.7f, 1.3f);
            sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.9f, 0.8f);
        }

        // ---- OPENING: the chest opens, ember motes drawn in toward it ----
        if (age <= beat(SPREAD_END)) {
            spread = Math.min(1.0f, (float) age / beat(SPREAD_END));
            gatherSelf(0.8f);
            chestGlow = Math.max(chestGlow, spread * 0.5f);
            // Integer halving: with SPREAD_END scaled to 6 the mid-opening flap plays on tick 3,
            // and if the halved beat is 0 it never plays at all.
            if (age == beat(SPREAD_END) / 2) {
                sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.8f, 0.65f);
                sound(source, SoundEvents.PHANTOM_FLAP, 0.55f, 0.6f);
            }
            for (int k = 0; k < 2; k++) {
                Vec3 d = around(forward(), rnd.nextDouble() * Math.PI * 2);
                Vec3 at = chest().add(d.scale(stature() * (0.5 + rnd.nextDouble() * 0.5)));
                mote(at, d.scale(-0.1), 8 + rnd.nextInt(4), 0.055f, EMBER, CRIMSON_DEEP, 0f, 0.95f);
            }
        }

        // ---- DISCHARGE: the bore fires ----
        if (age >= beat(BEAM_START) && !fired) {
            fired = true;
            thrustSelf(0f);
            sound(chest(), SoundEvents.WITHER_SHOOT, 1.0f, 0.6f);
            sound(chest(), SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 0.55f);
            sound(chest(), SoundEvents.SOUL_ESCAPE.value(), 0.7f, 1.7f);
            traumaNear(0.25f, 26);
        }

        // ---- BORE: the beam is held on the target ----
        if (age >= beat(BEAM_START) && age < beat(DRAW_END)) {
            beam = Math.min(1, beam + 0.25f);
            braceSelf(0.7f);
            pressTarget(0.6f);
            // a periodic pulse at the bore's tip
            if (age % 3 == 0) sound(beamEnd(age), SoundEvents.BLAZE_SHOOT, 0.35f, 1.6f);
            // motes spiralling along the outside of the column
            Vec3 ba = beamDir();
            for (int k = 0; k < 2; k++) {
                double t = rnd.nextDouble();
                Vec3 rd = around(ba, t * 7 + age * 0.4);
                Vec3 at = chest().add(beamEnd(age).subtract(chest()).scale(t));
                mote(at.add(rd.scale(bore() * 1.15)), rd.scale(0.05).add(ba.scale(0.12)), 9 + rnd.nextInt(5),
                        0.05f, CRIMSON, CRIMSON_DEEP, 0.004f, 0.95f);
            }
        }

        // ---- IMPACT: the target is struck once ----
        if (age >= beat(DRAW_START)) {
            // The drawing flag limits the strike, trauma and impact sounds to the first tick of
            // the draw; the lives spawning below are gated separately by age.
            if (!drawing) {
                drawing = true;
                strikeTarget(1.5f, React.CRUMPLE);
                traumaNear(0.6f, 32);
                sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.65f);
                sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 0.7f);
                sound(impactPoint, SoundEvents.WITHER_SHOOT, 0.7f, 1.2f);
            }
        }
        // the draw: up to LIVES_PER_TICK lives spawn at the tip each tick and travel home
        if (age >= beat(DRAW_START) && age < beat(DRAW_END)) {
            // Spawning stops once MAX_LIVES are in flight, so the pool is bounded even if lives
            // travel slowly; freed slots refill on later ticks.
            for (int k = 0; k < LIVES_PER_TICK && lives.size() < MAX_LIVES; k++) {
                Life life = new Life();
                life.angle = rnd.nextDouble() * Math.PI * 2;
                life.radius = 0.45 + rnd.nextDouble() * 0.35;
                life.spin = (rnd.nextDouble() - 0.5) * 0.5;
                life.speed = LIFE_SPEED + rnd.nextDouble() * LIFE_SPEED_SPREAD;
                life.size = (float) (bore() * (0.34 + rnd.nextDouble() * 0.22));
                lives.add(life);
            }
            // ash rising out of the target's body
            for (int k = 0; k < 2; k++) {
                puff(onTargetBody(), new Vec3(0, 0.03, 0).add(jitter(0.02)), 20 + rnd.nextInt(10),
                        0.26f, 0.035f, ASH, 0.22f);
            }
            if (age % 2 == 0) {
                sound(impactPoint, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.35f, 0.6f + rnd.nextFloat() * 0.3f);
            }
        }

        // ---- RETRACT + SETTLE: the bore pulls back and the chest closes ----
        if (age >= beat(DRAW_END)) {
            // Both ramps use the same step, floored at 1/2, so the bore retracts and the chest
            // closes in at most two ticks even when the scaled retract window is shorter.
            retract = Math.min(1, retract + 1f / Math.max(2, beat(MOVE_END) - beat(DRAW_END)));
            spread = Math.max(0f, spread - 1f / Math.max(2, beat(MOVE_END) - beat(DRAW_END)));
            if (!closing) {
                closing = true;
                sound(chest(), SoundEvents.ENDER_DRAGON_FLAP, 0.8f, 0.7f);
                sound(chest(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.6f);
                sound(chest(), SoundEvents.FIRE_EXTINGUISH, 0.5f, 0.6f);
            }
        }
        // hoops run one way along the bore before the draw and the other way during it
        hoopPhase += (age < beat(DRAW_START)) ? HOOP_RATE : -HOOP_RATE;

        advanceLives();
        // This decay is applied after arrivals add their +0.3, so a freshly arrived life shows
        // about 0.28 of added glow on that tick.
        chestGlow *= 0.94f;
    }

    /** Step the soul-orb traffic toward the chest; an orb that arrives brightens the chest and is removed. */
    private void advanceLives() {
        Iterator<Life> it = lives.iterator();
        while (it.hasNext()) {
            Life life = it.next();
            life.along -= life.speed;
            life.angle += life.spin;
            // The 0.02 threshold treats a life as arrived just short of the chest; since speed is
            // at least 0.10 per tick, a life reaches home within about ten ticks of spawning.
            if (life.along <= 0.02) {
                // The home flag guards against a second arrival burst; the life is then removed on
                // the same pass anyway.
                if (!life.home) {
                    life.home = true;
                    // The glow is capped at 1.6, above the 1.0 used for sphere opacity, so a burst
                    // of arrivals keeps the chest fully lit for a few extra decay ticks.
                    chestGlow = Math.min(1.6f, chestGlow + 0.3f);
                    sound(chest(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f, 1.1f + rnd.nextFloat() * 0.4f);
                    for (int k = 0; k < 4; k++) mote(chest().add(jitter(0.12)), jitter(0.05), 9,
                            0.05f, GOLD_PALE, GOLD, 0f, 0.93f);
                }
                it.remove();
            }
        }
    }

    // ---- transparent additive core pass: the rim, the chest, the bore and the orb traffic ----
    @Override
    protected void renderCore(VertexConsumer core, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderPressureRim(core, cam, t);
        renderChest(core, cam, camLeft, camUp, t);
        renderPipe(core, cam, t);
        renderLives(core, cam, t);
    }

    /** The compression rim: a thin crimson ring around the chest, widening with the spread. */
    private void renderPressureRim(VertexConsumer core, Vec3 cam, float t) {
        if (spread <= 0.03f) return;
        float span = pressureSpan() * spread;
        Vec3 base = chest();
        FxGeometry.ringDir(core, cam, base.x, base.y, base.z, UP, span, span * 0.02f,
                CRIMSON, 0.55f * spread * fade, 28);
    }

    /** The open chest: a deep-red outer sphere, a gold inner sphere and a soft halo. */
    private void renderChest(VertexConsumer core, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float lit = Math.max(spread * 0.55f, chestGlow);
        if (lit <= 0.03f) return;
        // The halo size uses the uncapped lit value, while opacity uses the value capped at 1, so
        // arrivals swell the maw without overdriving alpha.
        float open = Math.min(1f, lit);
        Vec3 chest = chest();
        float maw = (float) (stature() * 0.10) * (0.6f + lit * 0.9f);
        FxGeometry.sphereBand(core, cam, chest, UP, maw, (float) (-Math.PI / 2), (float) (Math.PI / 2), 3, 10,
                CRIMSON_DEEP, CRIMSON, 0.55f * open * fade, 0.80f * open * fade);
        FxGeometry.sphereBand(core, cam, chest, UP, maw * 0.45f, (float) (-Math.PI / 2), (float) (Math.PI / 2), 2, 8,
                GOLD, GOLD_PALE, 0.70f * open * fade, 0.95f * open * fade);
        FxGeometry.puff(core, cam, camLeft, camUp, chest.x, chest.y, chest.z, maw * 2.1f, CRIMSON, CRIMSON_DEEP, 0.30f * open * fade, 10);
    }

    /** The pipe: the sheath, the rings at the chest, the depth-compression hoops and the tip. */
    private void renderPipe(VertexConsumer core, Vec3 cam, float t) {
        if (beam <= 0.04f) return;
        Vec3 chest = chest();
        Vec3 end = beamEnd(t);
        // 0.04 is a squared distance, so a bore shorter than 0.2 blocks is skipped rather than
        // drawn as a degenerate cylinder.
        if (end.distanceToSqr(chest) < 0.04) return;
        Vec3 ba = beamDir();
        float bore = bore();
        // Retract only halves brightness at most; the shortening itself comes from beamEnd.
        float la = beam * fade * (1f - retract * 0.5f);
        // the HULL: an outer crimson sheath and a slightly tapered ember-lined inner one
        FxGeometry.cylinder(core, cam, chest, end, bore, bore * 0.92f, SHEATH_SIDES,
                CRIMSON_DEEP, CRIMSON, 0.42f * la, 0.30f * la);
        FxGeometry.cylinder(core, cam, chest, end, bore * 0.72f, bore * 0.66f, SHEATH_SIDES,
                CRIMSON, EMBER, 0.30f * la, 0.22f * la);
        // two rings just in front of the chest
        ringBand(core, cam, chest.add(ba.scale(bore * 0.25)), ba, bore, bore * 0.06f, EMBER, 0.9f * la);
        ringBand(core, cam, chest.add(ba.scale(bore * 0.25)), ba, bore * 0.45f, bore * 0.05f, CRIMSON, 0.85f * la);
        // depth-compression hoops racing along the tunnel
        for (int h = 0; h < HOOPS; h++) {
            // The double modulo maps the hoop phase into 0..1 even when hoopPhase is negative, as
            // it becomes during the draw; HOOPS offsets space the four hoops a quarter apart.
            double phase = (((hoopPhase + h / (double) HOOPS) % 1.0) + 1.0) % 1.0;
            Vec3 hoop = chest.add(end.subtract(chest).scale(phase));
            // Hoops dim to 60% toward the tip because the phase reaches 1 there.
            ringBand(core, cam, hoop, ba, bore * 1.12f, bore * 0.05f, EMBER, 0.45f * la * (1f - (float) phase * 0.4f));
        }
        renderTerminus(core, cam, end, ba, t, la);
    }

    /** The head at the tip: a hot sphere, a breathing halo ring and six rotating spines. */
    private void renderTerminus(VertexConsumer core, Vec3 cam, Vec3 end, Vec3 ba, float t, float la) {
        float bore = bore();
        float breath = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
        // Chest glow boosts the halo ring by up to 1.5x; the final alpha is still capped at 1.
        float char_ = 1f + 0.5f * Math.min(1f, chestGlow);
        FxGeometry.sphereBand(core, cam, end, ba, bore * 1.6f, (float) (-Math.PI / 2), (float) (Math.PI / 2), 3, 12,
                CRIMSON, EMBER, 0.5f * la, 0.8f * la);
        ringBand(core, cam, end.subtract(ba.scale(bore * 0.4)), ba, bore * (1.6f + 0.9f * breath),
                bore * 0.08f, EMBER, Math.min(1f, 0.7f * la * char_));
        // six spines, swept back from the tip
        double spin = t * 0.12;
        for (int s = 0; s < 6; s++) {
            Vec3 ray = around(ba, spin + s * Math.PI / 3);
            // Spines reach out by 0.22 and back by 0.45 target sizes, so larger targets get longer
            // spines independent of the bore radius.
            Vec3 tip = end.add(ray.scale(targetSize() * 0.22)).subtract(ba.scale(targetSize() * 0.45));
            FxGeometry.shard(core, cam, end, tip, bore * 0.24f, CRIMSON_DEEP, EMBER, 0.6f * la);
        }
    }

    /** A thin ring band at a point along the beam - a short, wide cylinder. */
    private void ringBand(VertexConsumer core, Vec3 cam, Vec3 at, Vec3 ba, float radius,
                          float depth, int rgb, float la) {
        if (la <= 0.02f) return;
        FxGeometry.cylinder(core, cam, at.subtract(ba.scale(depth)), at.add(ba.scale(depth)),
                radius, radius, RING_SIDES, rgb, GOLD_PALE, la, la * 0.5f);
    }

    /** The soul-orb traffic: each life drawn as two gold slivers along the bore, interpolated by partial tick. */
    private void renderLives(VertexConsumer core, Vec3 cam, float t) {
        if (lives.isEmpty()) return;
        Vec3 chest = chest();
        Vec3 end = beamEnd(t);
        Vec3 ba = beamDir();
        float bore = bore();
        for (Life life : lives) {
            // t is the partial render age, so t - age extrapolates a life forward by up to one
            // tick of its speed; along is clamped to 0 so a bead never renders behind the chest.
            double along = Math.max(0.0, life.along - life.speed * Math.max(0.0, t - age));
            // Lives ride the current tip, not the impact point, so during the retract they are
            // carried back toward the chest along with it.
            Vec3 spine = chest.add(end.subtract(chest).scale(along));
            Vec3 offset = around(ba, life.angle).scale(bore * life.radius);
            // a slivered bead: long along the bore, thin across it, one sliver each way
            Vec3 before = spine.add(offset).add(ba.scale(-life.size * 1.6));
            Vec3 after = spine.add(offset).add(ba.scale(life.size * 1.6));
            float b = 0.9f * fade;
            FxGeometry.shard(core, cam, spine.add(offset), before, life.size, GOLD, GOLD_PALE, b);
            FxGeometry.shard(core, cam, spine.add(offset), after, life.size, GOLD, GOLD_PALE, b * 0.7f);
        }
    }

    // ---- translucent dark pass: the compression rim and the bore's core both darken the fog ----
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderPressure(fog, cam, t);
        renderCoreBore(fog, cam, t);
    }

    /** The compression rim in the fog: dark rings stacked below the chest, wider and fainter further down. */
    private void renderPressure(VertexConsumer fog, Vec3 cam, float t) {
        if (spread <= 0.03f) return;
        float a = 0.55f * Math.min(1f, spread * 1.4f) * fade;
        Vec3 chest = chest();
        float rim = pressureSpan() * spread;
        for (int w = 0; w < PRESSURE_HOOPS; w++) {
            // z runs 1/3, 2/3, 1: each lower ring sits further below the chest, grows wider from
            // 0.45 toward the full rim, gets thinner and fades to 45% alpha.
            float z = (w + 1) / (float) PRESSURE_HOOPS;
            Vec3 at = chest.subtract(0, stature() * 0.22 * z, 0);
            FxGeometry.ringDir(fog, cam, at.x, at.y, at.z, UP, rim * (0.45f + 0.55f * z),
                    rim * 0.085f * (1.2f - z), PRESSURE_DARK, a * (1f - z * 0.55f), 24);
        }
    }

    /** The bore's dark core in the fog, starting just in front of the chest. */
    private void renderCoreBore(VertexConsumer fog, Vec3 cam, float t) {
        if (beam <= 0.04f) return;
        Vec3 chest = chest();
        Vec3 end = beamEnd(t);
        if (end.distanceToSqr(chest) < 0.04) return;
        float a = 0.92f * beam * fade;
        float bore = bore() * 0.42f;
        // The dark core begins 0.3 bore ahead of the chest and is 0.42 of the sheath radius, so it
        // stays inside the crimson hull and clear of the chest spheres.
        FxGeometry.cylinder(fog, cam, chest.add(beamDir().scale(bore() * 0.3)), end, bore, bore * 0.85f, CORE_SIDES,
                VOID_CORE, VOID_CORE, a, a);
    }
}
