package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Octazooka fx. Water gathers on the caster while the shot charges, a slug of water flies from the muzzle
 * to the impact point and bursts there in a foaming splash, then a lingering rain of drops, mist and glints
 * washes around the victim.
 *
 * <p>Sizes are sampled against the live caster and victim boxes. Ground splashes follow the terrain height
 * and only appear when the victim is near the ground.
 */
final class AncientOctazookaFx extends AbstractMoveFx {

    // water palette
    private static final int FOAM  = 0xFFF2FCFF;   // bright foam / near-white water
    private static final int PALE  = 0xFFA8E4FF;   // pale water-blue
    private static final int WATER = 0xFF3F9BE8;   // mid water-blue spray / rain
    private static final int DEEP  = 0xFF1A5FB4;   // deep water-blue
    private static final int SPRAY = 0xFF57707E;   // grey-blue foam mist
    private static final int WET   = 0xFF20343F;   // dark soak tint

    private static final int NOMINAL = 50;         // animation ticks a default-length move plays over

    private static final int CHARGE_END = 17;      // nominal ticks of charging before the shot
    /** Fraction of {@link AbstractMoveFx#duration} at which the slug bursts; the rest is the lingering rain. */
    private static final float BREAK_F = 0.55f;

    private static final float BURST_DECAY = 0.84f;  // per-tick decay of the burst flash
    private static final float RAIN_RISE = 0.075f;   // per-tick build-in of the rain veil

    // geometry (scaled by reach / scale)
    private static final double SLUG_R      = 0.15;  // base slug radius, as a fraction of reach
    private static final double SLUG_LONG   = 0.55;  // slug length, as a fraction of reach
    private static final double MUZZLE_R    = 0.30;  // muzzle ring radius, fraction of reach
    private static final int SLUG_RINGS = 3;
    private static final int SLUG_SIDES = 12;
    private static final int MUZZLE_SIDES = 14;
    private static final float WIND_TURNS = 2.4f;    // turns of the foam corkscrew around the slug
    private static final int WIND_SEGS = 14;
    private static final int CONE_SIDES = 16;
    private static final int CROWN = 22;
    private static final int HAZE_RINGS = 3, HAZE_SIDES = 16;
    private static final double HAZE_OUT = 1.18;     // haze sheath hovers just outside the body
    private static final double HAZE_LOW = 0.10, HAZE_HIGH = 0.98;   // bottom / top as a height fraction
    private static final float HAZE_TURN = 0.028f;
    private static final int GLINTS = 3;             // glints orbiting the victim during rain
    private static final double FLOOR_LIFT = 0.04;
    private static final int FLOOR_ARCS = 16;
    private static final double GROUND_CLEAR = 0.55; // victim counts as grounded within this lift of a surface
    private static final float DROP_FALL = 0.0042f;  // droplets falling under gravity
    private static final float DROP_DRAG = 0.96f;
    private static final float POLE = 1.5708f;

    private static final Vec3 UPRIGHT = new Vec3(0, 1, 0);

    // ambience cadence
    private static final int BED_EVERY = 13, DRIP_EVERY = 7, LOAD_EVERY = 3;

    private final int fireTick;
    private final int breakTick;

    private float charge;             // 0..1, charge build-up
    private boolean fired, broke;
    private float burst;              // burst flash (0..1)
    private float rain;               // rain veil (0..1)
    private Vec3 launch;              // muzzle point the slug left from
    private AABB casterNow, victimNow;
    private double reachNow;

    AncientOctazookaFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // At least 8 ticks so the slug has room to charge and fly even for very short moves; e.g.
        // duration 20 gives round(11) = 11.
        this.breakTick = Math.max(8, Math.round(duration * BREAK_F));
        // Fire tick keeps at least 4 ticks of flight before the burst and at least 3 of charge;
        // e.g. duration 20 gives beat(17) = 7, capped at 11 - 4 = 7.
        this.fireTick = Math.max(3, Math.min(breakTick - 4, beat(CHARGE_END)));
    }

    /**
     * Scales a tick count authored for a 50-tick move to this move's duration, never below 1; e.g.
     * 17 nominal at duration 100 becomes 34.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private static float clamp01(float k) { return k < 0 ? 0 : k > 1 ? 1 : k; }
    /**
     * Cubic ease-out: fast at first, flattening near 1; e.g. k = 0.5 gives 0.875.
     */
    private static float ease(float k) { return 1f - (1f - k) * (1f - k) * (1f - k); }  // ease-out

    // ======================= live caster / victim boxes =======================

    private AABB measureCaster() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity user = userEntity();
        if (user != null) return drawnBox(user);
        // Fallback box around the source point, reaching further below than above, so reach stays
        // usable with no caster entity.
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB casterBox() { return casterNow != null ? casterNow : measureCaster(); }

    private double measureReach() {
        AABB b = casterBox();
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // A degenerate box would collapse every reach-scaled size to nothing, so 1.0 stands in.
        return longest > 1e-3 ? longest : 1.0;
    }

    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private AABB measureVictim() {
        // A missed shot ignores the posed target box and uses the plain target box.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    private double victimHalf() {
        AABB v = victim();
        // Floor of 0.05 keeps rain sizes and orbit radii from vanishing on a zero-width box.
        return Math.max(0.05, Math.max(v.getXsize(), v.getZsize()) * 0.5);
    }

    // ======================= slug lerps barrel->impact once fired =======================

    private Vec3 slugAt(float t) {
        // Before launch the slug sits at the muzzle.
        if (launch == null) return mouth();
        // Flight fraction runs 0 at fireTick to 1 at breakTick; the divisor is at least 1 so equal
        // ticks cannot divide by zero.
        float k = clamp01((t - fireTick) / Math.max(1f, (float) (breakTick - fireTick)));
        return launch.lerp(impactPoint, k);
    }

    /** Is the victim standing on the world (feet near the surface) rather than airborne? */
    private boolean victimGrounded() {
        AABB v = victim();
        Vec3 c = v.getCenter();
        // Grounded if the feet are within 0.55 blocks of the surface, or within 35% of the body
        // height for tall victims.
        return (v.minY - surfaceUnder(c.x, c.z, v.minY)) <= Math.max(GROUND_CLEAR, v.getYsize() * 0.35);
    }

    // ======================= particles =======================

    @Override protected void onTick() {
        // Boxes and reach are re-sampled each tick so sizes track the moving caster and victim;
        // render reads these cached values.
        casterNow = measureCaster();
        reachNow = measureReach();
        victimNow = measureVictim();

        // These are separate ifs in this order so fire, flight and break can all happen on the
        // same tick.
        if (age < fireTick) loadAct();
        if (age >= fireTick && !fired) fireAct();
        if (fired && !broke) flightAct();
        // Break runs after flight on the same tick, so the final flight tick still sheds spray
        // before the burst.
        if (age >= breakTick && !broke) breakAct();
        if (broke) rainAct();

        // Decay runs every tick after break sets burst to 1, so the flash falls below the 0.03
        // draw cutoff after about 20 ticks.
        burst *= BURST_DECAY;
    }

    /** Charge: water gathering on the caster while the shot builds up. */
    private void loadAct() {
        // Charge reaches 1 only at fireTick; fireAct pins it there.
        charge = ease(clamp01(age / (float) Math.max(1, fireTick)));
        braceSelf(0.3f + 0.65f * charge);

        if (age == 1) sound(casterBox().getCenter(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.45f, 0.7f);

        // streams of water drawn in toward the caster's body
        int n = 1 + (int) (charge * 2.99f);
        for (int i = 0; i < n; i++) {
            Vec3 on = onCasterBody();
            Vec3 out = jitter(1.0);
            // A near-zero jitter cannot be normalized, so it falls back to straight up.
            out = out.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : out.normalize();
            Vec3 from = on.add(out.scale(reach() * (0.35 + rnd.nextDouble() * 0.35)));
            mote(from, on.subtract(from).scale(0.18), 8 + rnd.nextInt(4),
                    (float) (reach() * 0.03), PALE, FOAM, 0f, 0.95f);
        }
        // drips falling off the body
        if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0, -reach() * 0.008, 0).add(jitter(reach() * 0.004)),
                    18 + rnd.nextInt(8), (float) (reach() * 0.022 * (0.5 + charge)),
                    WATER, PALE, DROP_FALL, DROP_DRAG);
        }
        if (age % LOAD_EVERY == 0)
            sound(mouth(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.25f + 0.25f * charge, 0.7f + 0.45f * charge);
    }

    /** The launch — splash sounds, a screen shake and a ring of spray around the muzzle. */
    private void fireAct() {
        fired = true;
        charge = 1f;
        // Launch is stored once so the slug lerps from a fixed muzzle point even if the caster
        // moves afterwards.
        launch = mouth();
        Vec3 mp = launch;
        sound(mp, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.85f, 0.7f);
        sound(mp, SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.6f);
        sound(mp, SoundEvents.FIRECHARGE_USE, 0.45f, 0.55f);
        traumaNear(0.22f, 22);

        // spray thrown out around the shot axis
        for (int i = 0; i < 16; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            mote(mp.add(out.scale(reach() * 0.10)),
                    out.scale(0.05 + rnd.nextDouble() * 0.05).add(dir.scale(-0.04)),
                    16 + rnd.nextInt(10), (float) (reach() * 0.028), FOAM, PALE, DROP_FALL, DROP_DRAG);
        }
    }

    /** The water slug in flight — spray shed around it and a trailing plume. */
    private void flightAct() {
        Vec3 at = slugAt(age);
        // spray shed around the slug, drifting back along the shot
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            mote(at.add(out.scale(reach() * SLUG_R * 0.9)).add(jitter(reach() * 0.05)),
                    out.scale(0.03 + rnd.nextDouble() * 0.03).add(dir.scale(-0.03)),
                    22 + rnd.nextInt(14), (float) (reach() * 0.026), PALE, FOAM, DROP_FALL, DROP_DRAG);
        }
        // the trailing foam plume
        if (age % 3 == 0) {
            puff(at.add(jitter(reach() * 0.12)), dir.scale(-0.035).add(jitter(0.01)),
                    14 + rnd.nextInt(8), (float) (reach() * 0.22), 0.022f, SPRAY, 0.22f);
        }
    }

    /**
     * The burst — splash sounds, a hit on the target, a fan of foam flung around the shot axis and rolling
     * puffs, and, where the victim is grounded, a ring of splashes along the floor.
     */
    private void breakAct() {
        broke = true;
        burst = 1f;
        Vec3 at = impactPoint;
        sound(at, SoundEvents.GENERIC_SPLASH, 1.0f, 0.65f);
        sound(at, SoundEvents.SPLASH_POTION_BREAK, 0.8f, 0.7f);
        sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6f, 0.55f);
        traumaNear(0.48f, 28);
        // The hit lands at the burst, not at launch, so the reaction matches the splash.
        strikeTarget(1.2f, React.WOOZY);

        // a foaming splash fan flung wide around the travel axis and upward
        for (int i = 0; i < CROWN; i++) {
            // Jitter is added before normalizing so the fan leaves the exact perpendicular plane
            // while keeping unit length.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.45)).normalize();
            mote(at.add(jitter(0.18)),
                    out.scale(0.14 + rnd.nextDouble() * 0.24).add(dir.scale(-0.06))
                            .add(0, 0.16 + rnd.nextDouble() * 0.10, 0),
                    26 + rnd.nextInt(16), 0.06f * scale, FOAM, PALE, DROP_FALL, DROP_DRAG);
        }
        // rolling foam puffs racing outward from the impact
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            puff(at.add(jitter(0.2)),
                    out.scale(0.055 + rnd.nextDouble() * 0.05).add(dir.scale(-0.05)),
                    22 + rnd.nextInt(12), 0.28f, 0.036f, SPRAY, 0.30f, 0.0008f, 0.95f);
        }

        // water dripping off the struck body
        if (!missed) {
            for (int i = 0; i < 20; i++) {
                mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.02)),
                        30 + rnd.nextInt(18), 0.048f * scale, WATER, PALE, DROP_FALL, DROP_DRAG);
            }
        }

        // ground splashes spreading outward around the impact, only if the victim is grounded
        if (victimGrounded()) {
            Vec3 g = groundAt(at.x, at.z);
            for (int i = 0; i < 10; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Each splash sits 0.4 to 1.4 blocks out and is re-snapped to the ground under it,
                // so it follows uneven terrain.
                Vec3 p = g.add(flat.scale(0.4 + rnd.nextDouble() * 1.0));
                puff(groundAt(p.x, p.z).add(0, 0.04, 0).add(jitter(0.10)),
                        flat.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                        20 + rnd.nextInt(12), 0.24f, 0.038f, SPRAY, 0.28f, 0.0016f, 0.93f);
            }
        }
    }

    /** The lingering rain — drops falling off the victim and mist drifting around the body. */
    private void rainAct() {
        // The veil builds in over about 14 ticks even on a miss, though only the hit case draws
        // anything with it.
        rain = Math.min(1f, rain + RAIN_RISE);
        if (missed) return;   // no victim to wash
        // drops falling off the victim's body
        if (age % 2 == 0) {
            // Drops on even ticks and mist on odd ticks so the two alternate rather than stacking.
            mote(onTargetBody(), new Vec3(0, -0.026, 0).add(jitter(0.01)),
                    32 + rnd.nextInt(16), (float) (victimHalf() * 0.07), PALE, FOAM, DROP_FALL, DROP_DRAG);
        }
        // mist drifting around the body, slowly sinking
        if (age % 2 == 1) {
            AABB v = victim();
            Vec3 c = v.getCenter();
            double r = victimHalf();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Tangent to the body circle, so the mist swirls around the victim instead of drifting
            // outward.
            Vec3 tangent = new Vec3(-flat.z, 0, flat.x);
            double high = v.getYsize() * (0.1 + rnd.nextDouble() * 0.88);
            // Mist placed at 1.18 of the half width, matching the haze sheath radius.
            puff(new Vec3(c.x, v.minY + high, c.z).add(flat.scale(r * 1.18)).add(jitter(r * 0.16)),
                    tangent.scale(0.02).add(0, -0.003, 0), 36 + rnd.nextInt(16), (float) (r * 0.30),
                    0.010f, SPRAY, 0.30f, 0.0003f, 0.97f);
        }
        if (age % BED_EVERY == 0) sound(victim().getCenter(), SoundEvents.WATER_AMBIENT, 0.4f, 0.85f);
        if (age % DRIP_EVERY == 0) sound(victim().getCenter(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                0.35f, 0.8f + (float) rnd.nextDouble() * 0.5f);
    }

    // ======================= cores / dark (render) =======================

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the move has faded nearly out.
        if (fade <= 0.03f) return;
        if (!fired && charge > 0.03f) drawLoad(buffer, cam);
        if (fired && !broke) drawSlugFoam(buffer, cam, t);
        if (burst > 0.03f) drawBurst(buffer, cam, camLeft, camUp, t);
        if (broke && rain > 0.03f && !missed) drawGlints(buffer, cam, camLeft, camUp, t);
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        if (fired && !broke) drawSlug(fog, cam, t);
        if (broke && rain > 0.03f && !missed) drawHaze(fog, cam);
    }

    // ---- core layer: charge rings, slug foam, burst, rain glints ----

    /** Rings of foam on the muzzle, tightening as the charge builds. */
    private void drawLoad(VertexConsumer buffer, Vec3 cam) {
        Vec3 at = mouth();
        // Ring shrinks from 1.35 to 0.8 of the muzzle radius as charge goes 0 to 1.
        float r = (float) (reach() * MUZZLE_R * (1.35f - 0.55f * charge));
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r, r * 0.16f, PALE, 0.3f * charge * fade, MUZZLE_SIDES);
        FxGeometry.ringDir(buffer, cam, at.x + dir.x * r * 0.5, at.y + dir.y * r * 0.5, at.z + dir.z * r * 0.5,
                dir, r * 0.7f, r * 0.10f, FOAM, 0.22f * charge * fade, MUZZLE_SIDES);
    }

    /** The slug's foam — a corkscrew of spray, a tip disc, and a muzzle ring just after launch. */
    private void drawSlugFoam(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 at = slugAt(t);
        float r = (float) (reach() * SLUG_R);
        float len = (float) (reach() * SLUG_LONG);
        // Tail lies behind the tip along the shot direction so the slug points at the impact.
        Vec3 tail = at.subtract(dir.scale(len));

        // a corkscrew of foam wrapped along the slug, turning over time
        FxGeometry.spiralDir(buffer, cam, tail.x, tail.y, tail.z, dir, r * 1.55f, len * 1.15f, WIND_TURNS,
                t * 0.22f, r * 0.3f, FOAM, 0.4f * fade, WIND_SEGS, 1f);

        // the tip disc leading the slug
        FxGeometry.disc(buffer, cam, at.add(dir.scale(r * 0.75)), dir, r * 0.85f, SLUG_SIDES, FOAM, PALE, 0.45f * fade, 0f);

        // the muzzle ring — expanding and thinning out over the first ticks after launch
        if (launch != null) {
            // Muzzle ring lives for 8 ticks after firing, widening from 0.6 to 2.2 of the muzzle
            // radius while thinning to nothing.
            float since = clamp01((t - fireTick) / 8f);
            if (since < 1f) {
                FxGeometry.ringDir(buffer, cam, launch.x, launch.y, launch.z, dir,
                        (float) (reach() * MUZZLE_R * (0.6 + since * 1.6)), (float) (reach() * 0.05 * (1f - since)),
                        FOAM, 0.4f * (1f - since) * fade, MUZZLE_SIDES);
            }
        }
    }

    /** The burst — a widening funnel, an impact disc, a ring, a star burst and ground slicks. */
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Burst shapes grow as the flash fades, so size and opacity move opposite ways.
        float k = 1f - burst;   // 0 just after flash → 1 as it fades
        float wide = (0.55f + k * 2.4f) * scale;

        // a funnel flaring back along the shot axis, widening as it fades
        Vec3 burstFar = impactPoint.subtract(dir.scale(1.5 * scale));
        FxGeometry.cylinder(buffer, cam, impactPoint, burstFar, 0.06f * scale, wide, CONE_SIDES,
                FOAM, PALE, 0.55f * burst * fade, 0f);

        // a foaming impact disc
        FxGeometry.disc(buffer, cam, impactPoint, dir, (0.45f + k * 1.5f) * scale, CONE_SIDES,
                FOAM, WATER, 0.5f * burst * fade, 0f);

        // the ring kicking outward
        FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                (0.5f + k * 2.0f) * scale, 0.22f * scale, PALE, 0.42f * burst * fade, CONE_SIDES);

        // a star burst of spray at the impact
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                0.4f * scale * burst, 0.08f * scale, 4, FOAM, PALE, 0.34f * burst * fade, t * 0.1f);

        // ground slicks spreading outward, only if grounded; each arc sits at the terrain height
        // under its midpoint so the ring follows the floor
        if (victimGrounded()) {
            Vec3 g = groundAt(impactPoint.x, impactPoint.z);
            float wet = (0.6f + k * 2.2f) * scale;
            int n = FLOOR_ARCS;
            for (int i = 0; i < n; i++) {
                double a0 = (Math.PI * 2.0 / n) * i;
                double a1 = a0 + (Math.PI * 2.0 / n);
                double mx = g.x + Math.cos((a0 + a1) * 0.5) * wet;
                double mz = g.z + Math.sin((a0 + a1) * 0.5) * wet;
                // Each arc takes the terrain height under its own midpoint, so the slick ring
                // steps with the floor instead of floating or sinking.
                double y = surfaceUnder(mx, mz, g.y) + FLOOR_LIFT;
                FxGeometry.ringArc(buffer, cam, g.x, y, g.z, wet, 0.28f * scale, a0, a1,
                        PALE, 0.36f * burst * fade, 2);
            }
        }
    }

    /** Glints orbiting the drenched victim. */
    private void drawGlints(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB v = victim();
        Vec3 c = v.getCenter();
        double r = victimHalf() * HAZE_OUT;
        for (int i = 0; i < GLINTS; i++) {
            // Glints sit evenly spaced around the victim and orbit together; height bobs between
            // 10% and 98% of the body height.
            double a = t * HAZE_TURN + (Math.PI * 2.0 / GLINTS) * i;
            double high = v.getYsize() * (0.1 + 0.88 * (0.5 + 0.5 * Math.sin(t * 0.05 + i * 2.1)));
            Vec3 at = new Vec3(c.x + Math.cos(a) * r, v.minY + high, c.z + Math.sin(a) * r);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (r * 0.28), (float) (r * 0.05), 4, FOAM, PALE, 0.26f * rain * fade, (float) a);
        }
    }

    // ---- dark layer: slug body and rain haze ----

    /** The slug body — a tapered column, a domed tip and a base disc. */
    private void drawSlug(VertexConsumer fog, Vec3 cam, float t) {
        Vec3 at = slugAt(t);
        float r = (float) (reach() * SLUG_R);
        float len = (float) (reach() * SLUG_LONG);
        Vec3 tail = at.subtract(dir.scale(len));

        // the column, narrow at the tail and full width at the tip
        FxGeometry.cylinder(fog, cam, tail, at, r * 0.55f, r, SLUG_SIDES,
                WET, DEEP, 0.55f * fade, 0.85f * fade);
        // the domed tip
        FxGeometry.sphereBand(fog, cam, at, dir, r, 0f, POLE, SLUG_RINGS, SLUG_SIDES,
                DEEP, WATER, 0.85f * fade, 0.7f * fade);
        // the base disc
        FxGeometry.disc(fog, cam, tail, dir, r * 0.55f, SLUG_SIDES, WET, DEEP, 0.45f * fade, 0.25f * fade);
    }

    /** The rain haze — a thin sheath of spray just outside the victim's body. */
    private void drawHaze(VertexConsumer fog, Vec3 cam) {
        AABB v = victim();
        Vec3 c = v.getCenter();
        double r = victimHalf() * HAZE_OUT;
        // the sheath spans the victim's height as a truncated sphere band
        double low = v.minY + v.getYsize() * HAZE_LOW;
        double high = v.minY + v.getYsize() * HAZE_HIGH;
        Vec3 mid = new Vec3(c.x, (low + high) * 0.5, c.z);
        double band = (high - low) * 0.5;
        // If the band is taller than the sheath radius, asin would be undefined, so the band
        // clamps to a full sphere.
        float lat = band >= r ? POLE : (float) Math.asin(band / r);
        FxGeometry.sphereBand(fog, cam, mid, UPRIGHT, (float) r,
                -lat, lat, HAZE_RINGS, HAZE_SIDES,
                SPRAY, PALE, 0.32f * rain * fade, 0.20f * rain * fade);
    }
}
