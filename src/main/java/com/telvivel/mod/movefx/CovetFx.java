package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * COVET move effect. A bloom gathers on the caster while a halo builds around the
 * target; the caster throws itself forward just ahead of the bite, and at the bite
 * the target is struck. On a hit, a knot of light is lifted off the target and
 * carried along an arc back into the caster, where it settles and is held.
 * <p>The bite lands between <b>0.46</b> and <b>0.62</b> of the move's duration.
 */
final class CovetFx extends AbstractMoveFx {

    // ===== tunables, nominal 46t =====
    private static final int NOMINAL = 46;
    private static final int COAX_NOMINAL = 12;     // 0           - 12       : the bloom builds on the chief
    private static final int LAND_NOMINAL = 25;     // ~0.54 bite  : the body lands the lock
    private static final int GIVE_NOMINAL = 38;     // carry home  : it settles into the throat

    // ===== fixed theme palette =====
    private static final int WHITE = 0xFFFFFFFF;        // the factory's whisper
    private static final int CREAM = 0xFFFFF3DC;        // warm body of the find
    private static final int GOLD = 0xFFFFD27A;         // coveted-gold halo and gleam
    private static final int WARM = 0xFFE7A85C;         // the victim's embrace
    private static final int TAN = 0xFFC9AE86;          // dislodged dust tan

    // The throw lands at a fixed fraction of the move, so a longer take relands
    // the bite at the same fraction.
    private static final float BITE_FROM = 0.46F, BITE_TO = 0.62F;
    /** The caster commits into its throw just ahead of the bite - weight leaves on the release. */
    private static final int THRUST_LAG = 4;

    // The settle arc: how many knots the carried ribbon keeps, and its shape.
    private static final int TRAIL_POINTS = 9;
    private static final int HALO_SIDES = 22;
    private static final double HALO_CLEAR = 0.16;
    /** Traveling arc height as a fraction of the carry span - a short, spooky lift. */
    private static final double ARC_BOW = 0.30;
    /** Bloom rises out of the body's centre, hopping the back like a hand held out. */
    private static final double BLOOM_CLEAR = 0.13;
    private static final int SHED_EVERY = 2;

    private final Entity user;
    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();

    private final int coaxEnd, land, throwTick, giveEnd;

    // Settle-arc kinematics: the knot, its previous position and where it was lifted from.
    private Vec3 liftFrom, knot, prevKnot;
    private Vec3 floorAt;

    // Brightness envelopes, [0,1].
    private float halo, carry, impact, keep;
    private boolean thrown, struck, lifted, kept;

    CovetFx(Vec3 source, Entity user, Entity target, Vec3 targetFallbackPlaceholder, float scale, int durationTicks) {
        super(source, target, targetFallbackPlaceholder, scale, durationTicks);
        this.user = user;

        // The lock is grabbed when the caster's own read does - its Aspect/Paint bite.
        contactMove();
        // At least 2, so the halo ramp age / coaxEnd never divides by a single tick and has a
        // visible build.
        this.coaxEnd = Math.max(2, beat(COAX_NOMINAL));
        // The bite is the scaled nominal tick, clamped into the 0.46-0.62 window of the duration;
        // for 46 ticks beat gives 25, inside 21..29, so it stays 25.
        this.land = Mth.clamp(beat(LAND_NOMINAL), Math.round(duration * BITE_FROM), Math.round(duration * BITE_TO));
        // The explode launches a few ticks ahead of the bite so the body is still in
        // the air when it reaches the target - the throw and the hit leave together.
        this.throwTick = Mth.clamp(land - THRUST_LAG, coaxEnd + 1, Math.max(coaxEnd + 1, land - 1));
        // The carry ends at the scaled nominal tick but lasts at least 4 ticks past the bite; the
        // max() keeps the bounds ordered when duration - 2 is smaller than land + 4.
        this.giveEnd = Mth.clamp(beat(GIVE_NOMINAL), land + 4, Math.max(land + 4, duration - 2));
    }

    private int beat(int nominal) {
        // Scales a tick count tuned for a 46-tick move to the actual duration, rounding and never
        // dropping below 1; a beat of 12 on a 92-tick move gives 24, on a 23-tick move gives 6.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    // ----- envelope: body / aim / anchors -----

    private AABB body() {
        // With no live caster the box is rebuilt around the source point, 1.2 below and 0.4 above
        // it, so anchors keep working after the caster is gone.
        return user == null || user.isRemoved()
            ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
            : drawnBox(user);
    }

    /** The caster's AABB driven by its live rig as it windups and throws. */
    private AABB drawnBody() {
        AABB posed = posedBox(user);
        return posed != null ? posed : body();
    }

    /** The victim's AABB driven by its live rig while staggered / held. */
    private AABB drawnVictim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double userReach() {
        AABB b = drawnBody();
        // Largest extent of the posed box, used as the size unit for every offset and radius
        // scaled to the caster.
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Level forward - the heading the body coils against and explodes along. */
    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A target straight above or below leaves no horizontal aim, so a fixed +X heading stands
        // in to avoid normalising a zero vector.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Throat/chest bloom anchor - where the find gathers in the caster's centre. */
    private Vec3 bloom() {
        AABB b = drawnBody();
        Vec3 c = b.getCenter();
        Vec3 facing = flatAim();
        return new Vec3(c.x, b.minY + b.getYsize() * 0.56, c.z)
                .add(facing.scale(b.getXsize() * 0.5 + userReach() * BLOOM_CLEAR));
    }

    /** Chest sight-line the body is thrust at and the victim is caught near. */
    private Vec3 heldAt() {
        AABB vb = drawnVictim();
        Vec3 c = vb.getCenter();
        // Pulled back toward the caster by one halo radius so the lift starts on the near side of
        // the victim, not inside it.
        return new Vec3(c.x, vb.minY + vb.getYsize() * 0.42, c.z).subtract(flatAim().scale(haloRadius()));
    }

    /** Waist anchor the white halo rides on the stranded victim. */
    private Vec3 haloAt() {
        AABB vb = drawnVictim();
        Vec3 c = vb.getCenter();
        return new Vec3(c.x, vb.minY + vb.getYsize() * 0.55, c.z);
    }

    private float haloRadius() {
        AABB vb = drawnVictim();
        return (float) (Math.max(vb.getXsize(), vb.getZsize()) * 0.66);
    }

    /** Smoothstep pacer shared by the arc and the readers (clamped input). */
    private static float ease(float k) {
        float c = Mth.clamp(k, 0, 1);
        return c * c * (3 - 2 * c);
    }

    /** The ribbon's current heading - the carry's own motion, or aim while it waits. */
    private Vec3 headingOf() {
        // The first trail entry is the current knot itself, so the heading is measured against the
        // second entry, the previous tick's knot.
        if (knot != null && trail.size() >= 2) {
            Iterator<Vec3> it = trail.iterator();
            it.next();
            Vec3 run = knot.subtract(it.next());
            // A knot that has not moved since last tick would give a zero heading, so the aim is
            // used instead.
            if (run.lengthSqr() > 1.0E-6) return run;
        }
        return flatAim();
    }

    // ===== tick (state machine) =====

    @Override
    protected void onTick() {
        // Opening sounds only on the first tick; age is compared with 1, so a tick numbered 0
        // would not play them.
        if (age == 1) {
            sound(bloom(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.4F, 1.1F);
            sound(bloom(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.35F, 0.9F);
        }

        // 0 .. throwTick: the bloom builds and the body coils; the throw fires at throwTick.
        if (age < throwTick) coax();
        // The thrown flag keeps the launch to a single firing even if onTick runs twice at the
        // same age.
        if (age == throwTick && !thrown) close();
        // land .. : the bite is up - the lock snaps and the carry takes the victim.
        if (age >= land && !struck) touch();
        // Strictly after land, so the first carry step happens the tick after the lift is set up
        // in touch().
        if (age > land) give();

        floorAt = casterGround();

        // Decays run every tick regardless of phase: impact loses 15% and keep 10% per tick, so
        // impact falls below the 0.03 draw cutoff after about 22 ticks.
        impact *= 0.85F;
        keep *= 0.90F;
    }

    /** Charisma bloom + the coil: gold-on-cream, the find swelling against the throat. */
    private void coax() {
        halo = Mth.clamp((float) age / coaxEnd, 0, 1);
        Vec3 from = bloom();
        for (int i = 0; i < 2; i++) {
            Vec3 to = onTargetBody();
            Vec3 run = to.subtract(from);
            // Skips a mote when the target point is almost on the bloom, where normalising the run
            // would be unstable.
            if (run.lengthSqr() < 1.0E-4) continue;
            double speed = 0.11 + rnd.nextDouble() * 0.05;
            mote(from.add(jitter(userReach() * 0.10)), run.normalize().scale(speed).add(0, 0.022, 0),
                    (int) Math.max(8, run.length() / speed), 0.05F * scale, GOLD, CREAM, 0F, 0.975F);
        }
        // Motes also gather on the caster's own body during the coil.
        if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0, 0.02, 0).add(jitter(0.01)),
                    14, 0.04F * scale, CREAM, WARM, 0F, 0.96F);
        }
        if (age % 4 == 0) {
            sound(haloAt(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22F, 1.05F + halo * 0.45F);
        }
    }

    /** The explode: the body launches forward off the ground the way it faces. */
    private void close() {
        thrown = true;
        halo = 1;
        // Launch the caster forward along its aim.
        thrustSelf(0);
        sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.55F, 1.25F);
        // The eruption: the dust the body kicks up as it comes off the ground,
        // sprayed OUT BEHIND the throw so it reads as launch energy, not a halo.
        Vec3 push = casterGround();
        for (int i = 0; i < 7; i++) {
            // Backward aim plus jitter, renormalised, sprays the dust behind the caster rather
            // than around it.
            Vec3 back = flatAim().scale(-1).add(jitter(0.5)).normalize();
            Vec3 at = push.add(back.scale(userReach() * 0.28));
            puff(groundAt(at.x, at.z).add(0, 0.05, 0), back.scale(0.045 + rnd.nextDouble() * 0.035).add(0, 0.04, 0),
                    20 + rnd.nextInt(8), 0.20F, 0.03F, TAN, 0.24F, 0.0018F, 0.942F);
        }
    }

    /** The bite: the body reaches the target and takes the lock, the held answer unclaimed. */
    private void touch() {
        struck = true;
        impact = 1;
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 0.85F, 1.05F);
        // The lunge lands on the body: a hard flinch cutting the held stance.
        traumaNear(0.30F, 24);
        // The covet is taken by force - a snap turn, the victim driven off its feet.
        strikeTarget(0.9F, React.SNAP);
        // On a miss nothing is lifted, so nothing is carried home.
        if (!missed) {
            lifted = true;
            liftFrom = heldAt();
            knot = liftFrom;
            prevKnot = knot;
            // The trail restarts at the lift point so the ribbon never joins to stale positions.
            trail.clear();
            trail.addFirst(knot);
            sound(impactPoint, SoundEvents.ITEM_PICKUP, 0.7F, 0.85F);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55F, 1.3F);
        }
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5))
                    .add(dir.scale(0.2)).normalize();
            mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.26).add(0, 0.12, 0),
                    16 + rnd.nextInt(12), 0.06F * scale, rnd.nextBoolean() ? CREAM : GOLD, WARM, 0.026F, 0.946F);
        }
    }

    /** The lift: the stranded halo peels up off the victim and floats home into the body. */
    private void give() {
        // At least 1 so the carry fraction never divides by zero; giveEnd is already at least land
        // + 4.
        float span = Math.max(1, giveEnd - land);
        carry = Mth.clamp((age - land) / span, 0, 1);
        // carry still advances on a miss so the bloom and halo fade out, but no knot moves.
        if (!lifted) return;

        Vec3 home = bloom();
        // Kept so the renderer can interpolate between the last two knots within a tick.
        prevKnot = knot;
        // The knot climbs a traveling arc - out, up, and home - one ease curve.
        Vec3 straight = liftFrom.lerp(home, ease(carry));
        double gap = liftFrom.distanceTo(home);
        // sin(pi * carry) is 0 at lift and arrival; a 4-block gap peaks 1.2 blocks high with
        // ARC_BOW 0.30.
        double bow = Math.sin(Math.PI * Mth.clamp(carry, 0, 1)) * gap * ARC_BOW;
        knot = straight.add(0, bow, 0);
        trail.addFirst(knot);
        while (trail.size() > TRAIL_POINTS) trail.removeLast();

        if (age % SHED_EVERY == 0 && carry < 1.0F) {
            mote(knot.add(jitter(userReach() * 0.05)), jitter(0.02).add(0, -0.012, 0),
                    22 + rnd.nextInt(10), 0.048F * scale, GOLD, CREAM, 0.0028F, 0.958F);
            sound(knot, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14F, 1.35F + rnd.nextFloat() * 0.35F);
        }
        if (age % 3 == 0) {
            // What's left on the victim is only absence - a faint motes-in draw.
            mote(onTargetBody(), jitter(0.015).add(0, -0.01, 0), 16, 0.04F * scale,
                    CREAM, TAN, 0.003F, 0.96F);
        }

        // kept makes the settle burst and sounds happen once, on the first tick carry reaches 1.
        if (carry >= 1.0F && !kept) {
            kept = true;
            keep = 1;
            // The find lands in the throat: a cream-and-gold settle that holds there.
            sound(home, SoundEvents.ITEM_PICKUP, 0.8F, 0.9F);
            sound(home, SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 0.95F);
            sound(home, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45F, 1.2F);
            for (int i = 0; i < 20; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(home, out.scale(0.07 + rnd.nextDouble() * 0.10).add(0, 0.03, 0),
                        20 + rnd.nextInt(10), 0.052F * scale, CREAM, GOLD, 0.0024F, 0.956F);
            }
        }
    }

    // ===== client render =====

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderBloom(buffer, cam, camLeft, camUp, t);
        renderHalo(buffer, cam, t);
        renderImpact(buffer, cam, camLeft, camUp, t);
        renderKnot(buffer, cam, camLeft, camUp, t);
        renderKeeping(buffer, cam, t);
    }

    /** The bloom: the gold find swelling against the caster's throat while it coils. */
    private void renderBloom(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The bloom fades as the carry runs, then comes back with the keep envelope once the knot
        // arrives.
        float f = Math.max(halo * (1 - carry), keep);
        if (f <= 0.03F || dying) return;
        Vec3 at = bloom();
        float r = (float) (userReach() * 0.16 * (0.7F + 0.3F * f));
        FxGeometry.sphereBand(buffer, cam, at, flatAim(), r, -1.5708F, 1.5708F, 3, 10,
                WARM, CREAM, 0.26F * f * fade, 0.55F * f * fade);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.7F, GOLD, WARM, 0.32F * f * fade, 12);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.5F, r * 0.30F, 4,
                CREAM, WHITE, 0.26F * f * fade, t * 0.18F);
    }

    /** The halo: a ring that rides on the victim from the cast and opens with the take. */
    private void renderHalo(VertexConsumer buffer, Vec3 cam, float t) {
        float f = halo * (1 - carry);
        if (f <= 0.03F || dying) return;
        Vec3 at = haloAt();
        float r = haloRadius();
        // Tightens as the halo builds; opens wide again as the carry takes it.
        float open = 1.35F - 0.35F * halo + 0.55F * carry;
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, new Vec3(0, 1, 0), r * open, 0.11F * scale,
                CREAM, 0.42F * f * fade, HALO_SIDES);
        FxGeometry.ringDir(buffer, cam, at.x, at.y + (float) (drawnVictim().getYsize() * 0.14 * Math.sin(t * 0.14)), at.z,
                new Vec3(0, 1, 0), r * open * 0.88F, 0.06F * scale, GOLD, 0.28F * f * fade, HALO_SIDES);
    }

    /** The clown finds the spot: a cream-and-gold burst where the body met. */
    private void renderImpact(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (impact <= 0.03F) return;
        AABB vb = drawnVictim();
        float span = (float) Math.max(vb.getXsize(), vb.getZsize());
        FxGeometry.sphereBand(buffer, cam, impactPoint, dir, span * (0.4F + (1 - impact) * 0.85F),
                -1.5708F, 1.5708F, 3, 10, GOLD, CREAM, 0.22F * impact * fade, 0.58F * impact * fade);
        FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                span * (0.4F + (1 - impact) * 1.3F), 0.11F * scale, CREAM, 0.38F * impact * fade, HALO_SIDES);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                0.26F * scale * impact, 0.06F * scale, 4, WHITE, GOLD, 0.26F * impact * fade, t * 0.2F);
    }

    /** The settle: the cream-and-gold wisp riding the arc, oriented along its motion. */
    private void renderKnot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!lifted || knot == null || carry >= 1.0F || dying) return;
        float r = (float) (userReach() * 0.11);
        Vec3 heading = headingOf();
        // t - age is the partial tick, clamped to [0,1], so the knot moves smoothly between tick
        // positions.
        Vec3 at = prevKnot != null ? prevKnot.lerp(knot, Mth.clamp(t - age, 0.0, 1.0)) : knot;
        if (trail.size() >= 2) {
            Vec3[] path = trail.toArray(new Vec3[0]);
            // A copy of the trail is drawn with its head replaced by the interpolated position,
            // leaving the stored trail unchanged.
            path[0] = at;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, r * 1.05F, r * 0.15F, CREAM, GOLD,
                    0.55F * fade, 0);
        }
        FxGeometry.sphereBand(buffer, cam, at, heading, r, -1.5708F, 1.5708F, 3, 10,
                GOLD, CREAM, 0.30F * fade, 0.70F * fade);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, heading, r * 1.6F, r * 0.30F, CREAM, 0.45F * fade, 16);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 2.0F, GOLD, WARM, 0.34F * fade, 12);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.8F, r * 0.35F, 4,
                WHITE, CREAM, 0.30F * fade, t * 0.3F);
    }

    /** The held beat: the find lit in the caster, gold rings circling its waist. */
    private void renderKeeping(VertexConsumer buffer, Vec3 cam, float t) {
        if (keep <= 0.03F || dying) return;
        AABB b = drawnBody();
        Vec3 c = b.getCenter();
        double r = Math.max(b.getXsize(), b.getZsize()) * 0.5 + userReach() * 0.13;
        double waist = b.minY + b.getYsize() * (0.46 + 0.08 * Math.sin(t * 0.18));
        // Ring shrinks from 1.24 to 1.0 of r as keep is high, then widens as keep decays.
        FxGeometry.ringDir(buffer, cam, c.x, waist, c.z, new Vec3(0, 1, 0), (float) (r * (1.24 - 0.24 * keep)),
                0.10F * scale, GOLD, 0.45F * keep * fade, HALO_SIDES);
        FxGeometry.ringDir(buffer, cam, c.x, waist + b.getYsize() * 0.18, c.z, new Vec3(0, 1, 0),
                (float) (r * (1.14 - 0.18 * keep)), 0.06F * scale, CREAM, 0.30F * keep * fade, HALO_SIDES);
        // The held answer's footprint faint on the floor under the caster.
        if (floorAt != null) {
            FxGeometry.ring(buffer, cam, floorAt.x, floorAt.y + 0.04, floorAt.z,
                    (float) (userReach() * (0.45 + 0.55 * (1 - keep))), 0.22F * scale,
                    CREAM, 0.38F * keep * fade, 24);
        }
    }
}
