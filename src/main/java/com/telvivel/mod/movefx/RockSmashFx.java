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
 * "ROCK SMASH" — a one-handed punch that splits the target.
 *
 * <p>Acts over a nominal 42 ticks. <b>SET:</b> the punch windup starts and a
 * glow begins to build at the weapon hand. <b>BRACE:</b> dust kicks off the
 * planted feet while the glow grows. <b>CLOSE:</b> warm motes gather on the
 * user's body. <b>THE SMASH:</b> the blow lands — a bright plate, ring and
 * star burst at the impact point, hot seams across the target, a burst of
 * motes and dust, divots under the user's feet, and, if the target stands
 * near the floor, cracks and flying chips in the ground under it.
 * <b>GIVE:</b> the seams go dark and dust falls from the body.
 */
final class RockSmashFx extends AbstractMoveFx {

    private final Entity user;

    // -- the beat grid, scaled to the clock ---------------------------------
    private final int setEnd;
    private final int smashTick;   // the blow
    private final int giveEnd;     // planes go dark, dust falls
    private final float markLife;

    private static final int NOMINAL = 42;
    private static final int SET_END = 12;
    private static final int SMASH_NOMINAL = 21;
    private static final int GIVE_NOMINAL = 32;

    /** The smash tick is clamped into this fraction of the duration. */
    private static final float CONTACT_MIN = 0.46F;
    private static final float CONTACT_MAX = 0.62F;
    /** Where the punch gesture's contact falls in its own timeline. */
    private static final float PUNCH_CONTACT = CONTACT_MIN;

    // -- palette -------------------------------------------------------------
    private static final int FLASH = 0xFFFFFFFF;      // the heart of the split
    private static final int GLARE = 0xFFFFF6E2;
    private static final int PALE_ORANGE = 0xFFFFC98A;
    private static final int EMBER = 0xFFFF9A44;
    private static final int STONE = 0xFF8A8278;
    private static final int STONE_DARK = 0xFF332F2A;
    private static final int HIDE_DARK = 0xFF2A2420;
    private static final int DUST = 0xFF6B6050;

    /** The tick the set act fires on. */
    private static final int LEAD = 1;

    /** The fracture seams laid across the target. */
    private static final int SEAMS = 3;
    private static final int SEAM_POINTS = 5;
    private static final double SEAM_RUN = 0.42;       // fraction of body reach
    private static final float SEAM_HOT = 7F;         // ticks the seams stay hot
    private static final double[] SEAM_SLANT = {0.38, -0.92, 1.35};

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** How long the impact plate lasts, in ticks. */
    private static final float PLATE_TICKS = 10F;
    private static final int PLATE_SIDES = 18;
    /** FLOOR SPALL — cracks and small chips where the target stands on the
     *  ground. */
    private static final int FLOOR_CRACKS = 3;
    private static final int CRACK_POINTS = 4;
    private static final double CRACK_RUN = 0.95;
    /** Height that floor marks sit above the surface. */
    private static final double FLOOR_LIFT = 0.06;
    private static final int CHIPS = 9;
    private static final double CHIP_GRAVITY = 0.032;
    private static final double CHIP_DRAG = 0.955;
    private static final double CHIP_SKID = 0.35;      // horizontal speed kept on landing
    /** Height a landed chip sits above the floor. */
    private static final double CHIP_REST = 0.05;

    // -- the beat ------------------------------------------------------------
    private float hone;
    private boolean set;
    private boolean closing;
    private boolean smashed;
    private int smashAt = -1;

    private Vec3 breakAxis = new Vec3(1, 0, 0); // the aim, fixed at contact

    private Vec3 spallAt;
    /** Where each foot stood at the blow — for the impressions that linger. */
    private Vec3 divotR, divotL;
    private final List<Vec3[]> cracks = new ArrayList<>();

    private double reachNow;
    /** The measured body, refreshed once per tick — every builder reads it
     *  many times a frame. */
    private AABB bodyNow;

    private final List<Seam> seams = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();

    RockSmashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // The smash tick is the nominal beat clamped into 46%..62% of the duration; at the nominal
        // 42 ticks it is max(19, min(26, 21)) = 21, so only very short or long clocks move it.
        smashTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), beat(SMASH_NOMINAL)));
        // Set ends at least two ticks before the smash so the close act always gets a tick; at 42
        // ticks this is 12.
        setEnd = Math.max(2, Math.min(smashTick - 2, beat(SET_END)));
        // Give runs at least six ticks past the smash but stops two ticks short of the end; at 42
        // ticks this is 32.
        giveEnd = Math.min(duration - 2, Math.max(smashTick + 6, beat(GIVE_NOMINAL)));
        // Marks last the rest of the clock after the smash, never under 10 ticks; at 42 ticks that
        // is 21.
        markLife = Math.max(10F, duration - smashTick);
    }

    /** A nominal tick scaled to this effect's duration. */
    private int beat(int nominal) {
        // Rounds nominal * duration / 42 and never returns below 1; for a 21-tick clock, beat(21)
        // is 11.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /** The user's drawn box, or a box around the source once the user is gone. */
    private AABB hitbox() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** Body bounds from the user's posed model, else the hitbox. */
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
        // A degenerate box falls back to a reach of 1 so every reach-scaled size stays non-zero.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A straight up or down aim has no horizontal part, so it falls back to +X.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** The leading point of the punch — tracks the weapon hand as the
     *  ability pose swings it. */
    private Vec3 lead() {
        AABB box = body();
        Vec3 chest = box.getCenter().add(dir.scale(box.getXsize() * 0.46))
                .add(0, box.getYsize() * 0.08, 0);
        return mainHand(chest);
    }

    /** The floor under {@code at}. */
    private Vec3 floorUnder(Vec3 at) {
        return new Vec3(at.x,
                surfaceUnder(at.x, at.z, casterGround().y), at.z);
    }

    /** The foot on one side of the brace, live if the rig has it. */
    private Vec3 braceFoot(int side) {
        // Without a rigged foot, the foot is placed behind the body and out to the side given by
        // the sign of side.
        Vec3 live = liveFoot(side);
        if (live != null) {
            return live;
        }
        AABB box = body();
        return casterGround().subtract(flatAim().scale(box.getXsize() * 0.24))
                .add(flatSide().scale(box.getXsize() * 0.26 * side));
    }

    /** True when the target's feet are close enough to the floor under it
     *  for the blow to crack that floor. */
    private boolean targetGrounded() {
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        // The allowed gap is the larger of half a block and 35% of the target's height, so tall
        // targets may stand higher and still crack the floor.
        return targetBox.minY - floor <= Math.max(0.5, targetBox.getYsize() * 0.35);
    }

    @Override
    protected void onTick() {
        // Measured once per tick up front, so every act and builder this tick sees the same body
        // and reach.
        bodyNow = measureBody();
        reachNow = measureReach();
        // Acts are chosen by age in order: set on the lead tick, brace to setEnd, close up to the
        // smash, the smash once, then give.
        if (age == LEAD) {
            setAct();
        }
        if (age > LEAD && age <= setEnd) {
            braceAct();
        }
        if (age > setEnd && age < smashTick) {
            closeAct();
        }
        // Uses >= together with the smashed flag so the smash fires exactly once, even if a tick
        // landing exactly on smashTick is skipped.
        if (age >= smashTick && !smashed) {
            smashAct();
        }
        // Give starts the tick after the smash, never on the smash tick itself.
        if (smashed && age > smashTick) {
            giveAct();
        }
        // Chips advance every tick, whatever the act, until each one's life runs out.
        advanceChips();
    }

    // -- act 1: the SET ------------------------------------------------------

    private void setAct() {
        set = true;
        hone = 0.15F;
        sound(hitbox().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.65F, 0.7F);
        sound(hitbox().getCenter(), SoundEvents.COPPER_HIT, 0.3F, 0.9F);
        // The shared punch gesture, timed so its contact lands on the smash tick.
        if (user != null) {
            // The gesture length is stretched so that its own contact, at PUNCH_CONTACT of its
            // timeline, falls on the smash tick; at 42 ticks (21 - 1) / 0.46 rounds to 43 ticks.
            RigGestures.punch(user.getId(), LEAD, Math.round((smashTick - LEAD) / PUNCH_CONTACT), targetId());
        }
    }

    // -- act 2: the BRACE — the glow ramps -----------------------------------

    private void braceAct() {
        // The brace climbs hone toward a cap of 0.6, starting from the 0.15 the set act leaves.
        hone = Math.min(0.6F, hone + 0.6F / Math.max(2, setEnd));
        // Dust kicked back off the planted feet, alternating sides.
        Vec3 foot = floorUnder(braceFoot(age % 2 == 0 ? 1 : -1));
        for (int i = 0; i < 2; i++) {
            Vec3 out = flatAim().scale(-1)
                    .add(flatSide().scale((rnd.nextDouble() - 0.5) * 0.7)).normalize();
            puff(foot.add(jitter(0.12)).add(0, 0.06, 0),
                    out.scale(0.055 + rnd.nextDouble() * 0.045).add(0, 0.032, 0),
                    20 + rnd.nextInt(10), 0.2F, 0.03F, DUST, 0.26F, 0.002F, 0.93F);
        }
        if (age % 3 == 0) {
            sound(foot, SoundEvents.SAND_STEP, 0.42F, 0.55F);
        }
    }

    // -- act 3: the CLOSE — the glow peaks -----------------------------------

    private void closeAct() {
        // The close act keeps climbing from wherever the brace left hone, capped at 1.
        hone = Math.min(1F, hone + 0.45F / Math.max(2, smashTick - setEnd));
        if (!closing) {
            closing = true;
            sound(hitbox().getCenter(), SoundEvents.MACE_SMASH_AIR, 0.75F, 0.7F);
        }
        // Warm motes drifting off the body along the aim.
        if (age % 2 == 0) {
            mote(onCasterBody(), dir.scale(0.05).add(jitter(0.018)), 11,
                    0.036F * scale, PALE_ORANGE, GLARE, 0.01F, 0.94F);
        }
    }

    // -- act 4: THE SMASH — the seams, the burst, the spall ------------------

    private void smashAct() {
        smashed = true;
        smashAt = age;
        // Zeroing hone also stops the edge glow, which only draws above 0.05.
        hone = 0; // the buildup is spent on the blow

        // Kept as the aim at contact, so the plate and fracture ribbons keep facing the same way
        // even if dir changes later.
        breakAxis = dir; // the break runs straight down the aim

        strikeTarget(1.15F, React.RATTLE);
        traumaNear(0.62F, 30);

        Vec3 at = impactPoint;
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.95F, 0.8F);
        sound(at, SoundEvents.STONE_BREAK, 1.0F, 0.7F);
        sound(at, SoundEvents.DEEPSLATE_BREAK, 0.8F, 0.65F);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.5F, 1.25F);

        // Seams across the target, stored relative to its center so they
        // follow it — only a solid hit splits it.
        seams.clear();
        if (!missed) {
            double run = reach() * SEAM_RUN;
            for (int i = 0; i < SEAMS; i++) {
                Vec3 along = aroundAim(SEAM_SLANT[i]);
                // The three seams are offset sideways by -0.28, 0 and +0.28 of the run, so the
                // middle one passes through the impact point.
                Vec3 mid = at.add(aroundAim(SEAM_SLANT[i] + Math.PI / 2)
                        .scale(run * (i - 1) * 0.28));
                Seam s = new Seam();
                // Ends are stored relative to the target center so the seams move with the target.
                s.aOff = mid.subtract(along.scale(run)).subtract(targetCenter);
                s.bOff = mid.add(along.scale(run * 0.85)).subtract(targetCenter);
                seams.add(s);
            }
        }

        // A burst of bright motes off the target's body, thrown around the aim
        // and slightly back toward the user.
        for (int i = 0; i < 24; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.3)).add(dir.scale(-0.2)).normalize();
            mote(onTargetBody(), out.scale(0.15 + rnd.nextDouble() * 0.26).add(0, 0.09, 0),
                    16 + rnd.nextInt(12), 0.06F * scale,
                    rnd.nextBoolean() ? FLASH : PALE_ORANGE, EMBER, 0.028F, 0.94F);
        }
        for (int i = 0; i < 8; i++) {
            // Dark dust off the impact point.
            puff(at.add(jitter(reach() * 0.16)),
                    aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.05).add(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.26F, 0.04F, HIDE_DARK, 0.3F, 0.0016F, 0.94F);
        }

        // Divots under both of the user's feet, with dust thrown back off them.
        divotR = floorUnder(braceFoot(1));
        divotL = floorUnder(braceFoot(-1));
        for (Vec3 divot : new Vec3[] { divotR, divotL }) {
            for (int i = 0; i < 4; i++) {
                puff(divot.add(jitter(0.14)).add(0, 0.06, 0),
                        flatAim().scale(-0.04).add(jitter(0.02)).add(0, 0.04, 0),
                        20 + rnd.nextInt(10), 0.2F, 0.032F, DUST, 0.28F, 0.002F, 0.93F);
            }
        }
        // Only a target standing near the floor cracks it.
        if (targetGrounded()) {
            breakFloor();
        }
    }

    /** THE SPALL — the ground under the target cracks, chips fly out and a
     *  dust bloom rolls around it. */
    private void breakFloor() {
        // Taken before the cracks, which are laid out from this point.
        spallAt = groundAt(targetCenter.x, targetCenter.z);
        sound(spallAt, SoundEvents.GRAVEL_BREAK, 0.7F, 0.85F);
        sound(spallAt, SoundEvents.TUFF_BREAK, 0.6F, 0.75F);

        double r = reach();
        cracks.clear();
        for (int i = 0; i < FLOOR_CRACKS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 outward = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3[] line = new Vec3[CRACK_POINTS];
            for (int p = 0; p < CRACK_POINTS; p++) {
                // Points step out at 1/4, 2/4, 3/4 and the full crack run, each pushed sideways by
                // up to ±10% of reach.
                double f = (p + 1) / (double) CRACK_POINTS;
                Vec3 step = outward.scale(r * CRACK_RUN * f)
                        .add(new Vec3(-outward.z, 0, outward.x)
                                .scale((rnd.nextDouble() - 0.5) * r * 0.2));
                double x = spallAt.x + step.x, z = spallAt.z + step.z;
                // Each point snaps to the ground below it so cracks follow uneven floor.
                line[p] = groundAt(x, z);
            }
            cracks.add(line);
        }

        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 on = spallAt.add(flat.scale(r * (0.2 + rnd.nextDouble() * 0.55)));
            // Each puff snaps to the ground under it so the cloud never hangs
            // in mid-air.
            puff(groundAt(on.x, on.z).add(0, 0.06, 0).add(jitter(0.12)),
                    flat.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.05, 0),
                    26 + rnd.nextInt(12), 0.3F, 0.046F, DUST, 0.32F, 0.0018F, 0.94F);
        }
        for (int i = 0; i < CHIPS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Chip c = new Chip();
            c.pos = spallAt.add(flat.scale(r * 0.12)).add(0, 0.1, 0);
            c.prev = c.pos;
            c.vel = flat.scale(0.1 + rnd.nextDouble() * 0.14)
                    .add(0, 0.12 + rnd.nextDouble() * 0.12, 0);
            Vec3 seed = jitter(1);
            // A near-zero random seed would not normalize, so the roll falls back to UP.
            c.roll = seed.lengthSqr() > 1.0e-6 ? seed.normalize() : UP;
            c.size = (float) (r * (0.035 + rnd.nextDouble() * 0.03));
            c.life = 70 + rnd.nextInt(30);
            chips.add(c);
        }
    }

    // -- act 5: the GIVE — planes dark, then the dust falls -------------------

    private void giveAct() {
        // Until giveEnd the dust falls off the seams; after that it falls off the body at a slower
        // rate.
        if (age <= giveEnd) {
            // Dust drifting down off a random point on a seam.
            if (age % 3 == 0 && !seams.isEmpty()) {
                Seam s = seams.get(rnd.nextInt(seams.size()));
                Vec3 on = targetCenter.add(s.aOff)
                        .lerp(targetCenter.add(s.bOff), rnd.nextDouble());
                mote(on.add(jitter(reach() * 0.03)), new Vec3(0, -0.025, 0).add(jitter(0.012)),
                        18, 0.032F * scale, STONE, HIDE_DARK, 0.02F, 0.95F);
            }
        } else if (age % 4 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.012)),
                    18, 0.028F * scale, STONE, HIDE_DARK, 0.016F, 0.96F);
        }
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            // prev is saved every tick, even for resting chips, so the render lerp stays still
            // once a chip stops.
            c.prev = c.pos;
            if (!c.resting) {
                c.vel = c.vel.add(0, -CHIP_GRAVITY, 0).scale(CHIP_DRAG);
                c.pos = c.pos.add(c.vel);
                if (c.vel.y < 0) {
                    // The floor is sampled once at the start of each fall rather than every tick.
                    if (Double.isNaN(c.floor)) {
                        c.floor = surfaceUnder(c.pos.x, c.pos.z, c.pos.y);
                    }
                    if (c.pos.y < c.floor + CHIP_REST) {
                        c.pos = new Vec3(c.pos.x, c.floor + CHIP_REST, c.pos.z);
                        // Landing keeps 35% of the horizontal speed and kills vertical speed; a
                        // chip under 0.01 speed then rests.
                        c.vel = new Vec3(c.vel.x * CHIP_SKID, 0, c.vel.z * CHIP_SKID);
                        if (c.vel.lengthSqr() < 1.0e-4) {
                            c.resting = true;
                        }
                    }
                } else {
                    // A chip still rising may land somewhere else, so the floor is sampled again
                    // on its next fall.
                    c.floor = Double.NaN; // rising again clears the sampled floor
                }
            }
            // Removal counts age for resting chips too, so every chip is gone after its life of 70
            // to 99 ticks.
            if (++c.age >= c.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void onMissed() {
        // No body to split.
        seams.clear();
    }

    // -- WORLD: edge glow, then the plate burst at contact ---------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing lights before the set act has fired.
        if (fade <= 0.03F || !set) {
            return;
        }
        drawEdge(buffer, cam, camLeft, camUp); // the buildup at the hand
        drawPlate(buffer, cam, camLeft, camUp, t); // the impact plate bursts at contact
        drawSeamHeat(buffer, cam, camLeft, camUp, t); // the hot seams across the target
    }

    /** Edge light strands plus a glowing cone at the hand, building with the
     *  brace. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (hone <= 0.05F || smashed || dying) {
            return;
        }
        double r = reach();
        float a = hone * fade;
        float w = (float) (r * 0.05);
        // The -1 side is drawn only when the +1 side does not draw.
        if (!edgeFlow(buffer, cam, camLeft, camUp, +1, 220L, w, GLARE, FLASH, 0.9F * a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 220L, w, GLARE, FLASH, 0.9F * a);
        }
        Vec3 at = lead();
        FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(r * 0.14)),
                at.add(dir.scale(r * 0.3 * hone)), (float) (r * 0.1) * hone,
                0F, 12, PALE_ORANGE, GLARE, 0.3F * a, 0F);
    }

    /** THE STRIKE PLATE — a bright disc, an expanding ring and a star burst at
     *  the impact point. Dies fast. */
    private void drawPlate(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!smashed || smashAt < 0 || missed) {
            return;
        }
        // t is a fractional tick, so since grows smoothly between ticks.
        float since = t - smashAt;
        if (since < 0 || since >= PLATE_TICKS) {
            return;
        }
        // k runs 0..1 over the plate's 10 ticks and drives both its growth and fade.
        float k = since / PLATE_TICKS;
        float a = (1.0F - k) * fade;
        double r = reach();

        // The plate faces the blow's axis, set back slightly from the impact
        // point.
        Vec3 at = impactPoint.subtract(breakAxis.scale(r * 0.05));
        FxGeometry.disc(buffer, cam, at, breakAxis, (float) (r * (0.18 + 0.36 * k)), PLATE_SIDES,
                FLASH, PALE_ORANGE, 0.55F * a, 0F);

        // The rim races further out than the core.
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, breakAxis,
                (float) (r * (0.22 + 0.7 * k)), (float) (r * 0.04 * (1 - k) + 0.01),
                PALE_ORANGE, 0.5F * a, 22);

        // A four-pointed star burst, slowly spinning.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (r * 0.26 * (0.6F + k)), (float) (r * 0.055), 4,
                FLASH, GLARE, 0.38F * a, t * 0.14F);
    }

    /** Heat along the seams — a white core over a pale halo down each line,
     *  fading as they cool. */
    private void drawSeamHeat(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (seams.isEmpty() || smashAt < 0) {
            return;
        }
        float since = t - smashAt;
        if (since < 0 || since >= SEAM_HOT) {
            return;
        }
        float a = (1.0F - since / SEAM_HOT) * fade;
        double r = reach();
        for (Seam s : seams) {
            Vec3 from = targetCenter.add(s.aOff);
            Vec3 to = targetCenter.add(s.bOff);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, (float) (r * 0.03),
                    GLARE, 0.55F * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, (float) (r * 0.01),
                    FLASH, 0.85F * a);
        }
    }

    // -- DARK: the fractures, the spall, the divots, the chips ----------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) {
            return;
        }
        drawFracture(fog, cam, camLeft, camUp, t);
        drawSpall(fog, cam, camLeft, camUp, t);
        drawDivots(fog, cam, t);
        drawChips(fog, cam, camLeft, camUp, t);
    }

    /** The darkened fracture — a wide dark ribbon down each seam. */
    private void drawFracture(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (seams.isEmpty() || smashAt < 0) {
            return;
        }
        float since = t - smashAt;
        if (since < 0 || since >= markLife) {
            return;
        }
        float k = clamp01(since / markLife);
        // Squaring k keeps the fracture dark longer before it fades out.
        float a = (1.0F - k * k) * 0.72F * fade;
        double r = reach();
        // The ribbon opens up over the first few ticks.
        float open = (float) (r * 0.03 * (0.5 + 0.5 * Math.min(1F, since * 0.4F)));
        for (Seam s : seams) {
            Vec3 from = targetCenter.add(s.aOff);
            Vec3 to = targetCenter.add(s.bOff);
            Vec3 run = to.subtract(from);
            // A wobbling line across the piece, pinned at both ends.
            Vec3 across = run.cross(breakAxis);
            // A seam running parallel to the break axis has no cross direction, so it falls back
            // to UP.
            across = across.lengthSqr() > 1.0e-6 ? across.normalize() : UP;
            Vec3[] pts = new Vec3[SEAM_POINTS];
            for (int i = 0; i < SEAM_POINTS; i++) {
                double f = i / (double) (SEAM_POINTS - 1);
                double wobble = Math.sin(f * 7.3 + s.aOff.y * 11) * r * 0.018
                        * Math.sin(f * Math.PI);
                pts[i] = from.lerp(to, f).add(across.scale(wobble));
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, open, open * 0.35F,
                    HIDE_DARK, STONE_DARK, a, 0F);
        }
    }

    /** THE SPALL — a dark patch and ring on the ground with cracks running
     *  out of it. */
    private void drawSpall(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (spallAt == null || smashAt < 0) {
            return;
        }
        float since = t - smashAt;
        if (since < 0 || since >= markLife) {
            return;
        }
        float k = clamp01(since / markLife);
        float a = (1.0F - k) * 0.6F * fade;
        double r = reach();

        FxGeometry.disc(fog, cam, spallAt.add(0, FLOOR_LIFT, 0), UP,
                (float) (r * (0.3 + 0.24 * k)), 16, STONE_DARK, DUST, a, 0F);
        FxGeometry.ring(fog, cam, spallAt.x, spallAt.y + FLOOR_LIFT, spallAt.z,
                (float) (r * (0.36 + 0.5 * k)), (float) (r * 0.16), DUST, 0.34F * a, 22);

        // Dark cracks radiating out of the center, tapering to a fine point.
        float w = (float) (r * 0.036);
        for (Vec3[] line : cracks) {
            Vec3 prev = spallAt.add(0, FLOOR_LIFT, 0);
            for (int i = 0; i < line.length; i++) {
                Vec3 next = line[i].add(0, FLOOR_LIFT, 0);
                // Each segment narrows by one step, so the last one is a quarter of full width.
                float taper = 1F - i / (float) line.length;
                FxGeometry.segment(fog, cam, camLeft, camUp, prev, next, w * taper,
                        STONE_DARK, a);
                prev = next;
            }
        }
    }

    /** Dark patches under the user's feet, fading sooner than the other marks. */
    private void drawDivots(VertexConsumer fog, Vec3 cam, float t) {
        if (!smashed || smashAt < 0 || divotR == null) {
            return;
        }
        float since = t - smashAt;
        // Divots last 60% of the mark life; at 42 ticks that is about 12.6 ticks.
        if (since < 0 || since >= markLife * 0.6F) {
            return;
        }
        float a = (1.0F - since / (markLife * 0.6F)) * 0.5F * fade;
        double r = reach();
        for (Vec3 divot : new Vec3[] { divotR, divotL }) {
            FxGeometry.disc(fog, cam, divot.add(0, FLOOR_LIFT, 0), UP,
                    (float) (r * 0.15), 10, STONE_DARK, DUST, a, 0F);
        }
    }

    /** The flying chips — coarse shards, each pointing the way it moves. */
    private void drawChips(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The fraction of the tick since the last update, clamped so chips never draw outside
        // prev..pos.
        float partial = clamp01(t - age);
        for (Chip c : chips) {
            float k = c.age / (float) c.life;
            float a = (1.0F - k * k) * 0.85F * fade;
            if (a <= 0.02F) {
                continue;
            }
            Vec3 at = c.prev.lerp(c.pos, partial);
            // A chip with no speed points straight up.
            Vec3 along = c.vel.lengthSqr() > 1.0e-6 ? c.vel.normalize() : UP;
            Vec3 tip = at.add(along.scale(c.size * 1.8));
            FxGeometry.shard(fog, cam, at, tip, c.size, c.roll, STONE_DARK, STONE, a);
            // A thin spine over the shard.
            FxGeometry.spike(fog, cam, camLeft, camUp, at, tip, c.size * 0.7F,
                    STONE_DARK, STONE, a * 0.5F);
        }
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    private static final class Seam {
        Vec3 aOff;
        Vec3 bOff;
    }

    /** A flying chip of the floor — gravity, drag, and a settle onto the
     *  real surface. */
    private static final class Chip {
        Vec3 pos, prev, vel;
        Vec3 roll;
        float size;
        int age;
        int life;
        /** Floor height under this chip, sampled once per fall. */
        double floor = Double.NaN;
        boolean resting;
    }
}
