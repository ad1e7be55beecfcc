package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Armor cannon: armor plates fly off the user and lock onto a barrel aimed
 * at the target, the barrel charges, fires a molten shot that strikes and
 * scorches the target, then the plates drop off and fall to the ground.
 *
 * PHASES:
 *  0..16   plates leave their seats around the user in staggered order and
 *          fly to their stations on the barrel; the barrel locks together
 *          at tick 16.
 *  16..28  charge: the bore heats up, the plates rattle, sparks leave the
 *          muzzle and smoke leaves the breech.
 *  28..38  the shot fires at 28, hits at 30 and keeps burning the target
 *          until 38.
 *  40..end the plates drop off the barrel and fall to the ground.
 */
final class ArmorCannonFx extends AbstractMoveFx {
    // Palette: red armor steel, gold seams, molten orange core.
    private static final int PLATE_RED = 0xFFB8332A;    // armor steel
    private static final int PLATE_DARK = 0xFF3E1410;   // shadowed plate
    private static final int GOLD = 0xFFFFC44D;         // seam glow
    private static final int WHITE_GOLD = 0xFFFFF2CC;   // white-hot spark
    private static final int FIRE_MID = 0xFFFF9A2E;     // molten shot
    private static final int SCORCH = 0xFF17110D;       // scorch marks

    private static final int UNLOCK_END = 16;   // all plates locked
    // Ticks a plate takes to fly from its seat to its barrel station.
    private static final int PLATE_TRAVEL = 9;
    private static final int CHARGE_END = 28;   // charge complete
    private static final int SHOT = 28;         // shot fires
    private static final int IMPACT = 30;       // strikeTarget damage tick
    private static final int BLAST_END = 38;    // barrage dies down
    private static final int DROP = 40;         // plates strip off
    private static final int END = 58;          // longest effect length

    private static final int PLATES = 12;
    private static final int RINGS = 3;
    private static final int PER_RING = 4;

    /** Facets around the bore cylinder. */
    private static final int BORE_SIDES = 14;
    /** Flame tongues running along the barrel. */
    private static final int BARREL_FIRE_LICKS = 3;
    /** Flame licks around the impact point. */
    private static final int IMPACT_LICKS = 8;
    /** Facets around each shot segment. */
    private static final int SHAFT_SIDES = 6;
    /** Segments of the shot from muzzle to impact. */
    private static final int SHAFT_STEPS = 3;
    /** Chevrons sliding along the shot. */
    private static final int SHOT_CHEVRONS = 6;
    /** Recoil tongues around the muzzle. */
    private static final int MUZZLE_TONGUES = 6;
    /** Most plate clatter sounds played in one tick. */
    private static final int CLATTER_LIMIT = 3;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final class Plate {
        int ring;
        int slot;
        double seat;       // angle around the barrel axis
        float lead;

        double tumble;
        double spin;
        Vec3 pos;
        Vec3 vel;
        Vec3 normal;
        Vec3 along;

        int dropped = -1;
        int landedAt = -1;
        boolean landed;
    }

    private final Plate[] plates = new Plate[PLATES];
    private final Vec3 lateral;
    private final Vec3 vert;
    private final double bodyW;
    private final double groundY;
    private final float end;

    /** Where the plates gather around the user; fixed on the first tick. */
    private Vec3 userAnchor;

    /** Size scale from the user's height above the ground. */
    private double userSpan;
    /** Barrel glow 0..1. */
    private float bore;
    /** Shot strength; decays after the blast window. */
    private float blast;
    private float muzzleFlash;
    /** Plate jitter strength, rising while charging. */
    private float rattle;

    private boolean assembled;
    private boolean fired;
    private boolean struck;
    private int clatter;

    ArmorCannonFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.groundY = targetBox.minY;
        // Clamps the run length to 50..58 ticks, so the drop at tick 40 always gets at least 10
        // ticks of fall even when a shorter duration is passed. With a duration of 45 the effect
        // still runs to 50.
        this.end = Math.max(DROP + 10, Math.min(END, duration));

        // Horizontal perpendicular to the aim direction. For a straight-up or straight-down aim it
        // has zero length, so a fixed X axis takes its place.
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        this.lateral = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // lateral, vert and dir form the frame that around() sweeps angles in; vert is
        // perpendicular to both lateral and the aim.
        Vec3 v = lateral.cross(dir);
        this.vert = v.lengthSqr() < 1.0e-6 ? UP : v.normalize();

        for (int i = 0; i < PLATES; i++) {
            Plate p = new Plate();
            p.ring = i / PER_RING;
            p.slot = i % PER_RING;
            // Four plates per ring 90 degrees apart; each later ring is turned another 0.5 rad so
            // the seams don't line up. Plate 5 is ring 1, slot 1, seat about 1.571 + 0.5 = 2.071
            // rad.
            p.seat = (Math.PI * 2.0 / PER_RING) * p.slot + p.ring * 0.5;
            // Stagger fraction 0, 0.2, .., 0.8 repeating every five plates, so plates in different
            // rings share start ticks.
            p.lead = (i % 5) / 5.0F;
            p.tumble = rnd.nextDouble() * Math.PI * 2.0;
            p.spin = 0.22 + rnd.nextDouble() * 0.16;
            plates[i] = p;
        }
    }

    // --- geometry --------------------------------------------------------

    private double span() {
        // Before the first tick fixes userSpan, this gives the same value it will fix, so geometry
        // asked for early already matches.
        return userSpan > 0.0 ? userSpan : Math.max(1.0, (source.y - groundY) * 1.6);
    }
    private Vec3 userEnd() { return userAnchor == null ? source : userAnchor; }
    private Vec3 userFeet() { Vec3 u = userEnd(); return new Vec3(u.x, groundY, u.z); }

    private Vec3 around(double a) {
        return lateral.scale(Math.cos(a)).add(vert.scale(Math.sin(a)));
    }

    private float barrelLength() {
        return (float) Math.max(1.6, span() * 0.85);
    }

    private float barrelRadius() {
        return (float) Math.max(0.30, span() * 0.20);
    }

    /** Rear end of the barrel: ahead of the user and slightly raised. */
    private Vec3 breech() {
        return userEnd().add(dir.scale(span() * 0.30)).add(vert.scale(span() * 0.12));
    }

    private Vec3 muzzle() {
        return breech().add(dir.scale(barrelLength()));
    }

    /** Clamps f to 0..1. */
    private static float clamp01(float f) { return f < 0.0F ? 0.0F : (f > 1.0F ? 1.0F : f); }

    private static float ease(float f) { return f * f * (3.0F - 2.0F * f); }

    private float locked(Plate p, float t) {
        // Smoothstep flight progress 0..1 from the plate's staggered start.
        float from = 1.0F + p.lead * 6.0F;
        return ease(clamp01((t - from) / (float) PLATE_TRAVEL));
    }

    /** Where a plate starts: around the user. */
    private Vec3 seatOf(Plate p) {
        return userEnd()
                .add(around(p.seat).scale(span() * 0.26))
                .add(vert.scale(span() * (0.18 - 0.12 * p.ring)))
                .add(dir.scale(span() * (0.02 + 0.05 * p.ring)));
    }

    private Vec3 stationOf(Plate p) {
        double along = barrelLength() * (0.16 + 0.68 * p.ring / (double) RINGS);
        return breech().add(dir.scale(along)).add(around(p.seat).scale(barrelRadius()));
    }

    private Vec3 plateAt(Plate p, float t) {
        // Once dropped, the frozen position that fall() moves takes over from the assembly path.
        if (p.dropped >= 0 && p.pos != null) return p.pos;
        float k = locked(p, t);
        Vec3 from = seatOf(p);
        Vec3 to = stationOf(p);
        // Every position below is worked out again each call from the current span and anchor, not
        // kept.
        Vec3 on = from.add(to.subtract(from).scale(k));
        if (k < 1.0F) {
            // Mid-flight, the plate bows outward along its orbit line — a
            // hooked trajectory, not a straight slide down the hull.
            double bow = Math.sin(k * Math.PI) * span() * 0.30;
            // The sine bow is zero at both ends, so the plate still leaves its seat and reaches
            // its station exactly.
            on = on.add(around(p.seat + 1.2).scale(bow));
        } else if (rattle > 0.01F) {
            // Rattle jitter only applies to seated plates, at 2% of the span at full charge.
            double j = rattle * span() * 0.02;
            on = on.add(around(p.tumble + t * 0.9).scale(j * Math.sin(t * 1.3 + p.tumble)));
        }
        return on;
    }

    private Vec3 plateNormal(Plate p, float t) {
        if (p.dropped >= 0 && p.normal != null) return p.normal;
        float k = locked(p, t);
        // While still rising this leans the normal upward; when k is 1 it is the plain outward
        // radial.
        Vec3 n = around(p.seat).add(0.0, (1.0F - k) * 0.5, 0.0);
        if (k < 1.0F) n = around(p.seat + p.tumble + t * p.spin * (1.0F - k) * 4.0);
        return n.lengthSqr() < 1.0e-6 ? around(p.seat) : n.normalize();
    }

    /** Plate's long edge: upright in orbit, laid along the bore once seated. */
    private Vec3 plateAlong(Plate p, float t) {
        if (p.dropped >= 0 && p.along != null) return p.along;
        float k = locked(p, t);
        // Blends from upright (k 0) to along the bore (k 1). A zero-length mix falls back to dir.
        Vec3 a = vert.scale(1.0 - k).add(dir.scale(k));
        return a.lengthSqr() < 1.0e-6 ? dir : a.normalize();
    }

    private float plateWidth() {
        return (float) Math.max(0.12, span() * 0.105);
    }

    private float plateLength() {
        return barrelLength() * 0.20F;
    }

    private float plateThick() {
        return (float) Math.max(0.035, span() * 0.035);
    }

    // --- tick ------------------------------------------------------------

    @Override
    protected void onTick() {
        // Fix the anchor and size on the first tick.
        if (userAnchor == null) {
            // Fixed once so later movement of the user does not stretch the cannon. 1.6 times the
            // height above ground, at least 1.
            userSpan = Math.max(1.0, (source.y - groundY) * 1.6);
            // The anchor sits 14% of the span below the source point.
            userAnchor = source.subtract(0.0, userSpan * 0.14, 0.0);
        }

        // Flash decays geometrically every tick: after 10 ticks it is about 0.107 of full.
        muzzleFlash *= 0.80F;
        if (age > SHOT) {
            // Blast holds full strength up to BLAST_END, then loses 45% a tick; renderShot stops
            // drawing below 0.03, about 6 ticks later.
            blast *= (age > BLAST_END ? 0.55F : 1.0F);
        }
        if (fired) {
            // After firing the bore cools from 1 to 0 over 12 ticks.
            bore = Math.max(0.0F, bore - 1.0F / 12.0F);
        }
        // The clatter count resets every tick, so at most CLATTER_LIMIT clanks play in any single
        // tick.
        clatter = 0;

        // Assembly and charge each return early, so nothing from the firing stages runs before
        // SHOT.
        if (age <= UNLOCK_END) {
            tickAssemble();
            return;
        }
        if (age < SHOT) {
            tickCharge();
            return;
        }
        // Runs exactly once, on the first tick at or past SHOT.
        if (!fired) {
            tickDischarge();
        }
        // The struck flag makes the hit land once, even if a tick at exactly IMPACT is skipped.
        if (!struck && age >= IMPACT) {
            tickStrike();
        }
        if (age > IMPACT && age < BLAST_END) {
            tickBarrage();
        }
        // Plate states are frozen only on the exact DROP tick; fall() then moves them every tick
        // from then on.
        if (age == DROP) {
            tickDrop();
        }
        if (age >= DROP) {
            fall();
        }
        // A late clank three ticks before the clamped end.
        if (age == (int) end - 3) {
            sound(userFeet(), SoundEvents.COPPER_HIT, 0.4F, 0.55F);
        }
    }

    private void tickAssemble() {
        gatherSelf(0.5F);
        // Assembly starts: armor clank, piston and copper hit.
        if (age == 1) {
            sound(userEnd(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.9F, 0.6F);
            sound(userEnd(), SoundEvents.PISTON_EXTEND, 0.8F, 0.7F);
            sound(userEnd(), SoundEvents.COPPER_HIT, 0.7F, 0.5F);
        }
        for (Plate p : plates) {
            float from = 1.0F + p.lead * 6.0F;
            // Fires on the tick where the truncated start tick matches, so each plate's leave
            // sparks come once.
            if (age == (int) from) {
                if (clatter < CLATTER_LIMIT) {
                    clatter++;
                    sound(seatOf(p), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.55F,
                        0.8F + rnd.nextFloat() * 0.5F);
                    sound(seatOf(p), SoundEvents.COPPER_HIT, 0.4F, 1.1F + rnd.nextFloat() * 0.4F);
                }
                // Sparks as the plate leaves its seat.
                for (int i = 0; i < 3; i++) {
                    Vec3 at = seatOf(p).add(jitter(0.12));
                    Vec3 out = around(p.seat);
                    mote(at, out.scale(0.05).add(jitter(0.02)), 12,
                        0.045F * scale, GOLD, PLATE_RED, 0.004F, 0.95F);
                }
            }
        }
        // Metal grinding every fourth tick while the plates move.
        if (age % 4 == 0) {
            sound(userEnd(), SoundEvents.METAL_BREAK, 0.35F, 0.7F + age * 0.02F);
        }
        // All plates seated: the barrel locks together.
        if (age == UNLOCK_END && !assembled) {
            assembled = true;
            bore = 0.25F;
            Vec3 m = muzzle();
            // Heavy lock-in: anvil, golem repair and netherite placement.
            sound(m, SoundEvents.ANVIL_PLACE, 0.9F, 0.8F);
            sound(m, SoundEvents.IRON_GOLEM_REPAIR, 0.8F, 0.7F);
            sound(m, SoundEvents.NETHERITE_BLOCK_PLACE, 0.7F, 0.6F);
            traumaNear(0.14F, 24.0);
        }
    }

    private void tickCharge() {
        // Charge progress 0..1 over ticks 16..28; at tick 22 f is 0.5 and the bore is 0.625.
        float f = (age - UNLOCK_END) / (float) (SHOT - UNLOCK_END);
        bore = 0.25F + 0.75F * f;
        rattle = f;
        braceSelf(0.5F + f * 0.4F);
        // Charge: fire and anchor charge at the start, lava pops rising in pitch.
        if (age == UNLOCK_END + 1) {
            sound(breech(), SoundEvents.FIRE_AMBIENT, 0.8F, 0.7F);
            sound(breech(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.75F, 1.40F);
        }
        if (age % 2 == 0) {
            sound(breech(), SoundEvents.LAVA_POP, 0.45F, 0.6F + f * 0.8F);
        }
        if (age % 5 == 0) {
            sound(muzzle(), SoundEvents.BLAZE_SHOOT, 0.45F, 0.8F + f * 0.6F);
        }
        // Sparks shed at the muzzle, smoke bleeding from the breech.
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = muzzle().add(around(a).scale(barrelRadius() * (0.3 + rnd.nextDouble() * 0.6)));
            mote(at, dir.scale(0.05 + rnd.nextDouble() * 0.06).add(0.0, 0.03, 0.0),
                10 + rnd.nextInt(6), 0.05F * scale, rnd.nextBoolean() ? GOLD : WHITE_GOLD,
                FIRE_MID, -0.003F, 0.95F);
        }
        if (age % 3 == 0) {
            puff(breech().add(jitter(barrelRadius())), dir.scale(-0.03).add(0.0, 0.03, 0.0),
                20 + rnd.nextInt(8), 0.22F, 0.03F, SCORCH, 0.2F);
        }
    }

    private void tickDischarge() {
        fired = true;
        blast = 1.0F;
        muzzleFlash = 1.0F;
        bore = 1.0F;
        // Moves are set before recoil; the recoil needs the muzzle spot fixed at the moment of
        // firing.
        thrustSelf(0.0F);
        recoilSelf(1.2F, 1.0F);
        Vec3 m = muzzle();
        // Firing report at the muzzle.
        sound(m, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.75F);
        sound(m, SoundEvents.FIRECHARGE_USE, 0.95F, 0.50F);
        sound(m, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.9F, 0.85F);
        sound(m, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.8F, 0.7F);
        traumaNear(0.4F, 30.0);
        // Muzzle blast: sparks thrown out around the bore.
        for (int i = 0; i < 24; i++) {
            Vec3 out = around(rnd.nextDouble() * Math.PI * 2.0);
            mote(m.add(out.scale(barrelRadius() * 0.8)),
                out.scale(0.18 + rnd.nextDouble() * 0.20).add(dir.scale(-0.10)),
                14 + rnd.nextInt(8), 0.07F * scale,
                rnd.nextBoolean() ? WHITE_GOLD : FIRE_MID, PLATE_RED, 0.010F, 0.95F);
        }
    }

    private void tickStrike() {
        struck = true;
        strikeTarget(1.6F, React.SCORCH);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.60F);
        sound(impactPoint, SoundEvents.FIRECHARGE_USE, 0.9F, 0.65F);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 0.75F, 0.9F);
        sound(ground(), SoundEvents.LAVA_EXTINGUISH, 0.7F, 0.6F);
        traumaNear(0.85F, 38.0);
        // The struck point erupts into sparks and smoke.
        for (int i = 0; i < 34; i++) {
            // The normalize assumes the jittered direction is never zero length.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
            mote(impactPoint, out.scale(0.20 + rnd.nextDouble() * 0.34).add(0.0, 0.12, 0.0),
                18 + rnd.nextInt(12), (0.07F + rnd.nextFloat() * 0.05F) * scale,
                rnd.nextInt(3) == 0 ? WHITE_GOLD : FIRE_MID, PLATE_RED, 0.015F, 0.95F);
        }
        for (int i = 0; i < 10; i++) {
            puff(impactPoint.add(jitter(bodyW * 0.6)), jitter(0.05).add(0.0, 0.05, 0.0),
                28 + rnd.nextInt(14), 0.44F, 0.05F, SCORCH, 0.34F);
        }
    }

    private void tickBarrage() {
        pressTarget(0.8F);
        if (age % 3 == 0) {
            sound(impactPoint, SoundEvents.LAVA_POP, 0.4F, 0.7F + rnd.nextFloat() * 0.3F);
            Vec3 at = onTargetBody();
            mote(at, new Vec3(0.0, 0.08, 0.0).add(jitter(0.03)), 14, 0.05F * scale,
                FIRE_MID, PLATE_RED, -0.004F, 0.96F);
        }
    }

    private void tickDrop() {
        sound(breech(), SoundEvents.METAL_BREAK, 0.85F, 0.6F);
        sound(breech(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.7F, 0.5F);
        swaySelf(2, 13.0F);
        for (Plate p : plates) {
            // Setting dropped first does not change the reads below, which still use the live path
            // since pos is still null; after this, plateAt and friends return the stored values.
            p.dropped = age;
            p.pos = plateAt(p, age);
            p.normal = plateNormal(p, age);
            p.along = plateAlong(p, age);
            p.vel = around(p.seat).scale(0.05 + rnd.nextDouble() * 0.04)
                .add(0.0, -0.02, 0.0).add(dir.scale(-0.02));
        }
    }

    private void fall() {
        double floor = groundY;
        for (Plate p : plates) {
            // Skips plates not yet dropped and plates already resting.
            if (p.dropped < 0 || p.pos == null || p.landed) continue;
            // Gravity 0.06 a tick with 1% drag applied after it.
            p.vel = p.vel.add(0.0, -0.060, 0.0).scale(0.99);
            p.pos = p.pos.add(p.vel);
            p.tumble += p.spin;
            Vec3 n = around(p.seat + p.tumble);
            p.normal = n.lengthSqr() < 1.0e-6 ? UP : n.normalize();
            // Tumbling around the gun axis while falling.
            p.along = dir;
            // Rest height sits slightly above the ground by the plate thickness, so the slab does
            // not sink into it.
            double rest = floor + plateThick() * 1.2;
            if (p.pos.y <= rest) {
                p.pos = new Vec3(p.pos.x, rest, p.pos.z);
                p.landed = true;
                p.landedAt = age;
                // Lies flat once landed.
                p.normal = UP;
                // The landed heading comes from the spin angle, giving each plate its own lying
                // direction.
                p.along = lateral.scale(Math.cos(p.tumble)).add(dir.scale(Math.sin(p.tumble)));
                if (p.along.lengthSqr() < 1.0e-6) p.along = dir;
                p.along = p.along.normalize();
                if (clatter < CLATTER_LIMIT) {
                    clatter++;
                    sound(p.pos, SoundEvents.ANVIL_LAND, 0.5F, 1.1F + rnd.nextFloat() * 0.5F);
                    sound(p.pos, SoundEvents.COPPER_HIT, 0.4F, 0.8F + rnd.nextFloat() * 0.5F);
                }
                for (int i = 0; i < 3; i++) {
                    Vec3 at = p.pos.add(0.0, 0.05, 0.0);
                    mote(at, jitter(0.05).add(0.0, 0.03, 0.0), 12,
                        0.045F * scale, GOLD, PLATE_RED, 0.006F, 0.94F);
                }
                puff(p.pos.add(0.0, 0.05, 0.0), new Vec3(0.0, 0.02, 0.0),
                    18 + rnd.nextInt(8), 0.20F, 0.025F, SCORCH, 0.2F);
            }
        }
    }

    // --- rendering -------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderSeams(c, cam, camLeft, camUp, t);
        renderBore(c, cam, camLeft, camUp, t);
        renderShot(c, cam, camLeft, camUp, t);
        renderBurn(c, cam, camLeft, camUp, t);
    }

    /** Glowing seams along each plate's outer face. */
    private void renderSeams(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02F) return;
        for (Plate p : plates) {
            Vec3 at = plateAt(p, t);
            Vec3 n = plateNormal(p, t);
            Vec3 along = plateAlong(p, t);
            Vec3 side = along.cross(n);
            side = side.lengthSqr() < 1.0e-6 ? lateral : side.normalize();

            // Plates glow with the bore; landed ones cool off over the rest
            // of the effect.
            float heat = p.landed
                ? Math.max(0.0F, 1.0F - (t - p.landedAt) / Math.max(8.0F, end - DROP))
                : 0.45F + 0.55F * bore;
            float a = 0.75F * heat * fade;
            if (a <= 0.02F) continue;

            float hw = plateWidth();
            float hl = plateLength();
            float ht = plateThick();
            // Rails along the four edges of the outer face.
            Vec3 face = at.add(n.scale(ht));
            Vec3 w = side.scale(hw * 1.06);
            Vec3 l = along.scale(hl * 1.06);
            Vec3 c0 = face.subtract(w).subtract(l);
            Vec3 c1 = face.add(w).subtract(l);
            Vec3 c2 = face.add(w).add(l);
            Vec3 c3 = face.subtract(w).add(l);
            rail(c, cam, c0, c3, ht, a);
            rail(c, cam, c1, c2, ht, a);
            rail(c, cam, c0, c1, ht, a);
            rail(c, cam, c3, c2, ht, a);
            // Glow ring around the plate.
            MoveFxDraw.camRing(c, cam, camLeft, camUp, at,
                Math.max(hw, hl) * 1.25F, ht * 0.6F, GOLD, 0.5F * heat * fade, 16);
        }
    }

    private static void rail(VertexConsumer c, Vec3 cam, Vec3 a, Vec3 b, float thick, float alpha) {
        FxGeometry.cylinder(c, cam, a, b, thick * 0.5F, thick * 0.5F, 4, GOLD, WHITE_GOLD, alpha, alpha * 0.7F);
    }

    /** The glowing bore: fire channel, muzzle glow and the slits between plates. */
    private void renderBore(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bore <= 0.02F || fade <= 0.02F) return;
        Vec3 b = breech();
        Vec3 m = muzzle();
        float r = barrelRadius();

        // Outer red sleeve and a brighter fire core inside it.
        FxGeometry.cylinder(c, cam, b, m, r * 0.55F, r * 0.62F, BORE_SIDES,
            PLATE_RED, FIRE_MID, 0.35F * bore * fade, 0.55F * bore * fade);
        FxGeometry.cylinder(c, cam, b, m, r * 0.26F, r * 0.30F, 10,
            FIRE_MID, WHITE_GOLD, 0.6F * bore * fade, 0.85F * bore * fade);
        // Glowing disc and ring at the muzzle.
        FxGeometry.disc(c, cam, m.add(dir.scale(0.02)), dir, r * (0.55F + 0.25F * bore),
            16, WHITE_GOLD, GOLD, 0.85F * bore * fade, 0.0F);
        MoveFxDraw.camRing(c, cam, camLeft, camUp, m, r * 0.90F, r * 0.10F, GOLD, 0.65F * bore * fade, 24);

        for (int i = 0; i < BARREL_FIRE_LICKS; i++) {
            double u = (t * 0.09 + i / (double) BARREL_FIRE_LICKS) % 1.0;
            Vec3 on = b.add(m.subtract(b).scale(u));
            FxGeometry.flameTongueDir(c, cam, camLeft, camUp, on.x, on.y, on.z, dir,
                r * 2.2F * bore, r * 0.35F, FIRE_MID, WHITE_GOLD, 0.55F * bore * fade, (float) (t * 0.3 + i));
        }

        // Glowing slits between neighbouring plates at each ring station.
        float slit = r * 0.10F;
        for (int ring = 0; ring < RINGS; ring++) {
            // Uses the same ring spacing as stationOf, so the slits line up with where the plates
            // sit.
            double along = barrelLength() * (0.16 + 0.68 * ring / (double) RINGS);
            Vec3 from = b.add(dir.scale(along - plateLength()));
            Vec3 to = b.add(dir.scale(along + plateLength()));
            for (int slot = 0; slot < PER_RING; slot++) {
                double seat = (Math.PI * 2.0 / PER_RING) * slot + ring * 0.5;
                // Offset by a quarter turn so the slit falls between two plates 90 degrees apart.
                Vec3 off = around(seat + Math.PI * 0.25).scale(r * 0.92);
                FxGeometry.cylinder(c, cam, from.add(off), to.add(off), slit, slit, 6,
                    FIRE_MID, WHITE_GOLD, 0.8F * bore * fade, 0.8F * bore * fade);
            }
        }
    }

    /** The shot in flight and its muzzle blast. */
    private void renderShot(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The shot is not drawn once the plates drop, even if some blast is left.
        if (blast <= 0.03F || fade <= 0.02F || t >= DROP) return;
        Vec3 m = muzzle();
        Vec3 hit = impactPoint;
        float r = barrelRadius() * blast;

        Vec3 axis = hit.subtract(m);
        // A minimum span of 0.5 avoids dividing by zero when the impact is at the muzzle.
        double spanTo = Math.max(0.5, axis.length());
        Vec3 unit = axis.scale(1.0 / spanTo);

        // Three widening segments from the muzzle to the impact point.
        float[] step = {0.9F, 1.2F, 1.5F};
        for (int i = 0; i < SHAFT_STEPS; i++) {
            Vec3 a = m.add(unit.scale(spanTo * (i / (double) SHAFT_STEPS)));
            Vec3 b = m.add(unit.scale(spanTo * ((i + 1) / (double) SHAFT_STEPS)));
            float rr = r * step[i];
            FxGeometry.cylinder(c, cam, a, b, rr * 1.5F, rr * 1.5F, SHAFT_SIDES, PLATE_RED, FIRE_MID, 0.30F * fade, 0.22F * fade);
            FxGeometry.cylinder(c, cam, a, b, rr * 0.9F, rr * 0.9F, SHAFT_SIDES, FIRE_MID, GOLD, 0.6F * fade, 0.48F * fade);
            FxGeometry.cylinder(c, cam, a, b, rr * 0.42F, rr * 0.42F, SHAFT_SIDES, WHITE_GOLD, WHITE_GOLD, 0.95F * fade, 0.85F * fade);
            FxGeometry.disc(c, cam, a, unit, rr * 1.5F, SHAFT_SIDES, WHITE_GOLD, GOLD, 0.55F * fade, 0.28F * fade);
        }
        // Chevrons sliding along the shot.
        for (int i = 0; i < SHOT_CHEVRONS; i++) {
            double u = ((t * 0.12 + i / (double) SHOT_CHEVRONS) % 1.0) * spanTo;
            Vec3 on = m.add(unit.scale(u));
            FxGeometry.shard(c, cam, on, on.add(unit.scale(r * 1.2)), r * 0.5F, PLATE_RED, WHITE_GOLD, 0.7F * fade);
        }

        // Muzzle blast: rings plus recoil tongues around the bore.
        if (muzzleFlash > 0.04F) {
            for (int s = 0; s < 2; s++) {
                Vec3 on = m.add(dir.scale(r * 0.8 * s));
                MoveFxDraw.camRing(c, cam, camLeft, camUp, on, r * (2.2F + 1.4F * s) * muzzleFlash,
                    r * 0.45F * muzzleFlash, s == 0 ? WHITE_GOLD : GOLD,
                    0.85F * muzzleFlash * fade, 4);
            }
            float rim = barrelRadius();
            // Recoil skirt: flame tongues blasting radially, plus a hot disc.
            FxGeometry.disc(c, cam, m.add(dir.scale(rim * 0.35)), dir, rim * (1.6F + 1.9F * muzzleFlash),
                6, WHITE_GOLD, PLATE_RED, 0.75F * muzzleFlash * fade, 0.0F);
            for (int i = 0; i < MUZZLE_TONGUES; i++) {
                double a = (Math.PI * 2.0 / MUZZLE_TONGUES) * i + t * 0.22;
                Vec3 out = around(a);
                Vec3 root = m.add(out.scale(rim * 0.85));
                Vec3 tip = root.add(out.scale(rim * 2.6 * muzzleFlash))
                    .add(dir.scale(rim * 1.5 * muzzleFlash));
                FxGeometry.shard(c, cam, root, tip, rim * 0.26F * muzzleFlash, FIRE_MID, WHITE_GOLD, 0.8F * muzzleFlash * fade);
            }
            // Star burst at the muzzle.
            FxGeometry.starBurst(c, cam, camLeft, camUp, m.x, m.y, m.z, 0.30F, 0.08F, 8,
                WHITE_GOLD, GOLD, 0.30F * muzzleFlash * fade, t * 0.30F);
        }
    }

    /**
     * After the hit: flame licks around the impact point and a burning ring
     * on the ground under the target, fading out over the rest of the effect.
     */
    private void renderBurn(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!struck || fade <= 0.02F) return;
        // Burn fades from the hit to the end, over at least 10 ticks; with end 58 that is 28
        // ticks.
        float life = Math.max(0.0F, 1.0F - (t - IMPACT) / Math.max(10.0F, end - IMPACT));
        if (life <= 0.03F) return;

        // Flame licks breathing around the body.
        for (int i = 0; i < IMPACT_LICKS; i++) {
            double a = i * (Math.PI * 0.25) + t * 0.05;
            Vec3 out = aroundAim(a);
            Vec3 on = impactPoint.add(out.scale(bodyW * 0.35 * (0.6 + 0.4 * Math.sin(t * 0.2 + i))));
            FxGeometry.flameLick(c, cam, camLeft, camUp, on.x, on.y, on.z,
                (float) (bodyW * 0.55 * life), (float) (bodyW * 0.16),
                (float) (out.x * 0.2), (float) (out.z * 0.2),
                PLATE_RED, FIRE_MID, WHITE_GOLD, 0.75F * life * fade, (float) (t * 0.35 + i), 6);
        }
        // Burning ring on the ground, widening as it fades.
        Vec3 g = ground();
        FxGeometry.ring(c, cam, g.x, g.y + 0.05, g.z, (float) (bodyW * (1.0 + (1.0F - life) * 1.2)),
            0.35F * scale, FIRE_MID, 0.45F * life * fade, 30);
    }

    /** Solid plate bodies and the scorch mark under the target. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02F) return;
        float hw = plateWidth();
        float hl = plateLength();
        float ht = plateThick();
        for (Plate p : plates) {
            Vec3 at = plateAt(p, t);
            Vec3 n = plateNormal(p, t);
            Vec3 along = plateAlong(p, t);
            slabPlate(fog, cam, at, n, along, hw, hl, ht, PLATE_RED, PLATE_DARK, 0.94F * fade);
        }
        // Scorch disc spreading under the target after the hit.
        if (struck) {
            // The scorch grows to full size in 8 ticks after impact.
            float k = Math.min(1.0F, (t - IMPACT) / 8.0F);
            Vec3 g = ground();
            FxGeometry.disc(fog, cam, g.subtract(0.0, 0.01, 0.0), UP,
                (float) (bodyW * 0.95 * k), 18, SCORCH, SCORCH, 0.75F * fade, 0.18F * fade);
        }
    }

    /**
     * Draws a plate as a box, each face shaded between the dark and the full
     * color through {@link FxGeometry#quadFace}.
     */
    private static void slabPlate(VertexConsumer c, Vec3 cam, Vec3 center, Vec3 normal, Vec3 along,
                                   float halfWidth, float halfLength, float halfThick,
                                   int color, int dark, float alpha) {
        Vec3 n = normal.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 1.0, 0.0) : normal.normalize();
        // Removes the part of along that lies on the normal so the box edges are at right angles;
        // each degenerate case takes a fixed axis.
        Vec3 a = along.subtract(n.scale(along.dot(n)));
        a = a.lengthSqr() < 1.0e-9 ? new Vec3(1.0, 0.0, 0.0) : a.normalize();
        Vec3 side = a.cross(n);
        side = side.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 0.0, 1.0) : side.normalize();

        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of the corner index pick the sign along width, length and thickness.
            double sw = (i & 1) == 0 ? -halfWidth : halfWidth;
            double sl = (i & 2) == 0 ? -halfLength : halfLength;
            double st = (i & 4) == 0 ? -halfThick : halfThick;
            p[i] = center.add(side.scale(sw)).add(a.scale(sl)).add(n.scale(st));
        }
        // Six faces, each with its own shade: outer face brightest, inner face darkest.
        final int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        final float[] shade = {0.30F, 1.00F, 0.55F, 0.45F, 0.75F, 0.65F};
        for (int f = 0; f < faces.length; f++) {
            int col = FxGeometry.lerpColor(dark, color, shade[f]);
            Vec3 q0 = p[faces[f][0]];
            Vec3 q1 = p[faces[f][1]];
            Vec3 q2 = p[faces[f][2]];
            Vec3 q3 = p[faces[f][3]];
            FxGeometry.quadFace(c, cam,
                q0.x, q0.y, q0.z, q1.x, q1.y, q1.z,
                q2.x, q2.y, q2.z, q3.x, q3.y, q3.z, col, alpha);
        }
    }
}
