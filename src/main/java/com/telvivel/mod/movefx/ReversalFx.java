/*
 * Plays a timed visual and sound sequence in which a caster gathers force into a glowing core in
 * front of her chest, drives it outward and knocks down a target. onTick moves the shared progress
 * values (draw, strain, spend, shock) through breath, spend, strike and empty acts, using tick
 * marks scaled from a fifty-tick layout. The strike act fixes the impact mark and builds the floor
 * cracks and grit that later ticks and passes reuse. renderCore and renderDark only read this
 * state each frame and draw threads, the core, the outline, the impact shape, grit, the body
 * shell, brace marks and cracks.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Reversal move effect: the caster draws force out of her own body into a core in front
 * of her chest, spends it outward, strikes the target and is left empty.
 *
 * Acts, scaled to the duration: BREATH IN (up to breathEnd) gathers motes and threads into
 * the core and braces the floor around the caster. SPEND (until landTick) pushes the core
 * out as a drive cone. STRIKE (at landTick) knocks the target down with a shock cone, burst,
 * floor cracks and thrown grit. EMPTY (after landTick) lets everything fade, with a late
 * bass note at emptyTick.
 */
final class ReversalFx extends AbstractMoveFx {

    private static final int STRAIN = -2852;
    private static final int AMBER = -14238;
    private static final int AURA = -30165;
    private static final int AURA_DEEP = -4962804;
    private static final int DUST = -10858940;
    private static final int HUSK_DARK = -14935786;

    /**
     * Reference length in ticks; BREATH_END, LAND and EMPTY_AT are tick marks within it, and
     * beat() rescales them to the real duration.
     */
    private static final int NOMINAL = 50;
    private static final int BREATH_END = 14;
    private static final int LAND = 27;
    private static final int EMPTY_AT = 34;
    private static final int THRUST_TO_IMPACT = 4;
    private static final int LEAD = 1;

    private static final int THREADS = 10;
    private static final int THREAD_POINTS = 6;
    private static final int BRACE_MARKS = 7;
    private static final int CRACKS = 8;
    private static final int CRACK_POINTS = 3;
    private static final int GRIT_PIECES = 18;
    private static final int GRIT_LIFE = 50;
    private static final int CONE_SIDES = 16;
    private static final int RING_SIDES = 24;
    private static final double FLOOR_LIFT = 0.04D;
    private static final float POLE = 1.5708F;

    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

    /**
     * One thrown debris piece, moved by advanceGrit each tick and drawn by drawGrit; prev keeps
     * last tick's position for interpolation, and down marks a piece that has landed and stopped.
     */
    private static final class Grit {
        Vec3 pos, prev, vel, lean, roll;
        double floorY; float size; int age; boolean down;
    }

    private final Entity user;
    private final List<Grit> grit = new ArrayList<>();
    private final int breathEnd;
    private final int landTick;
    private final int emptyTick;

    /**
     * Per-thread start offsets from the caster's centre, filled once by pull(); while null,
     * threadAt returns the core.
     */
    private final Vec3[] threadFrom = new Vec3[THREADS];
    private Vec3[] braces;
    private Vec3[][] cracks;
    /**
     * Null until a miss or the strike; after that the impact mark is stored relative to
     * targetCenter, so it follows the target.
     */
    private Vec3 markOffset;
    private Vec3 markOut = new Vec3(1.0D, 0.0D, 0.0D);

    private float draw, strain, spend, shock;
    private boolean pulled, spending, struck, emptied;

    ReversalFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // breathEnd must be set first because landTick depends on it. Example with duration 20:
        // beat(14)=6 gives breathEnd 6, beat(27)=11 gives landTick 11, beat(34)=14 gives emptyTick
        // min(18, max(14, 14))=14.
        this.breathEnd = Math.max(4, beat(BREATH_END));
        this.landTick = Math.max(this.breathEnd + 3, beat(LAND));
        this.emptyTick = Math.min(duration - 2, Math.max(this.landTick + 3, beat(EMPTY_AT)));
        contactMove();
    }

    private int beat(int nominal) {
        // Rounds nominal × duration / 50 and never returns less than 1; for a 100-tick duration,
        // LAND 27 becomes tick 54.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        // With no live user, falls back to a box around source that is 1.2 wide and runs from 1.2
        // below to 0.4 above it.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6D, 1.2D, 0.6D), source.add(0.6D, 0.4D, 0.6D))
                : drawnBox(user);
    }

    private AABB caster() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    /**
     * Largest extent of the caster box on any axis; it sizes the core, the outline width and the
     * cone lengths.
     */
    private double casterReach() {
        AABB c = caster();
        return Math.max(c.getYsize(), Math.max(c.getXsize(), c.getZsize()));
    }

    /**
     * Largest horizontal extent of the caster box.
     */
    private double casterSpan() {
        AABB c = caster();
        return Math.max(c.getXsize(), c.getZsize());
    }

    private float coreRadius() {
        // Grows from a quarter to all of 15% of the reach as draw rises; with reach 1.8 it is
        // 0.0675 at draw 0 and 0.27 at draw 1.
        return (float) (casterReach() * 0.15D) * (0.25F + 0.75F * draw);
    }

    private Vec3 core() {
        AABB c = caster();
        // Chest height is taken as 60% up the box; the core is then pushed along dir by half the
        // span plus its own radius, so the sphere sits just outside the front of the body.
        Vec3 chest = new Vec3(c.getCenter().x, c.minY + c.getYsize() * 0.6D, c.getCenter().z);
        return chest.add(dir.scale(casterSpan() * 0.5D + coreRadius()));
    }

    private AABB victim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private Vec3 markAt() {
        // Falls back to impactPoint until onMissed or strikeAct fills markOffset.
        return markOffset == null ? impactPoint : targetCenter.add(markOffset);
    }

    private Vec3 threadAt(int i) {
        // Offsets are added to the caster's current centre, so the threads' start points move with
        // her body.
        return threadFrom[i] == null ? core() : caster().getCenter().add(threadFrom[i]);
    }

    @Override
    protected void onTick() {
        // Grit advances first and shock decays by 0.85 on every tick, so debris keeps flying after
        // the strike; a full shock drops to about 0.44 after five ticks.
        advanceGrit();
        shock *= 0.85F;
        if (age == 1) begin();
        // The act gates do not overlap: breath up to breathEnd, spend strictly between breathEnd
        // and landTick, a single strike on the first tick at or after landTick, and empty from the
        // following tick on.
        if (age <= breathEnd) breathAct();
        if (age > breathEnd && age < landTick) spendAct();
        if (age >= landTick && !struck) strikeAct();
        if (age > landTick) emptyAct();
    }

    @Override
    protected void onMissed() {
        // Keeps a missed impact point relative to the target; a later strike overwrites this
        // offset. When the point coincides with the target's centre, markOut points back against
        // the strike direction.
        markOffset = impactPoint.subtract(targetCenter);
        markOut = markOffset.lengthSqr() > 1.0e-6D ? markOffset.normalize() : dir.scale(-1.0D);
    }

    private void begin() {
        sound(body().getCenter(), SoundEvents.WARDEN_HEARTBEAT, 0.55F, 0.7F);
        sound(body().getCenter(), SoundEvents.BEACON_ACTIVATE, 0.3F, 0.6F);
        digIn();
        // The thrust lead ends LEAD plus THRUST_TO_IMPACT ticks before the landing and is clamped
        // at zero; with landTick 27 it is 22.
        thrustSelf(Math.max(0, landTick - LEAD - THRUST_TO_IMPACT));
    }

    private void breathAct() {
        // Both values rise by 1/breathEnd per tick, so they reach 1 exactly at breathEnd; with
        // breathEnd 14 the step is about 0.071.
        draw = Math.min(1.0F, draw + 1.0F / Math.max(1, breathEnd));
        strain = Math.min(1.0F, strain + 1.0F / Math.max(1, breathEnd));
        // Threads are seeded as soon as a caster shape exists, with the second-to-last breath tick
        // as a fallback, so they always have start points before the spend act.
        if (!pulled && (casterShape() != null || age >= breathEnd - 1)) pull();
        Vec3 heart = core();
        Vec3 mid = caster().getCenter();
        for (int i = 0; i < 3; i++) {
            Vec3 on = onCasterBody();
            // Each mote's speed is 11% of its distance to the core, so motes from farther away
            // travel faster and all of them close in on it.
            Vec3 in = heart.subtract(on).scale(0.11D);
            mote(on, in.add(jitter(0.012D)), 12 + rnd.nextInt(6), 0.05F * scale,
                    AMBER, AURA, 0.0F, 0.91F);
        }
        // On every third tick, dust kicks outward from a random point 0.4 to 0.8 span widths from
        // the caster's centre, projected to the ground.
        if (age % 3 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
            Vec3 at = mid.add(out.scale(casterSpan() * (0.4D + rnd.nextDouble() * 0.4D)));
            puff(groundAt(at.x, at.z).add(0.0D, FLOOR_LIFT, 0.0D).add(jitter(0.1D)),
                    out.scale(0.03D + rnd.nextDouble() * 0.028D).add(0.0D, 0.018D, 0.0D),
                    20 + rnd.nextInt(10), 0.24F, 0.03F, DUST, 0.28F, 0.0015F, 0.94F);
        }
        // The charge sound plays halfway through the breath, but no earlier than tick 3; with
        // breathEnd 14 it plays at tick 7.
        if (age == Math.max(3, breathEnd / 2)) {
            sound(heart, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.4F, 0.7F);
        }
    }

    private void spendAct() {
        draw = 1.0F;
        // Spend reaches full strength after seven spend ticks (0.16 × 7 is capped at 1), which is
        // what lengthens the drive cone in drawHeart.
        spend = Math.min(1.0F, spend + 0.16F);
        strain = Math.min(1.0F, strain + 0.05F);
        // The spending flag limits the roar, jump sound and screen shake to the first spend tick.
        if (!spending) {
            spending = true;
            sound(body().getCenter(), SoundEvents.RAVAGER_ROAR, 0.6F, 0.85F);
            sound(body().getCenter(), SoundEvents.BREEZE_JUMP, 0.7F, 0.75F);
            traumaNear(0.12F, 22.0D);
        }
        Vec3 heart = core();
        for (int i = 0; i < 4; i++) {
            // Motes start 0.12 to 0.44 behind the core and move further back along the reverse of
            // dir.
            mote(heart.subtract(dir.scale(0.12D + rnd.nextDouble() * 0.32D)).add(jitter(0.12D)),
                    dir.scale(-0.18D).add(jitter(0.025D)), 8, 0.055F * scale,
                    AURA, AMBER, 0.0F, 0.95F);
        }
    }

    private void strikeAct() {
        // Setting struck first keeps this act to one run and hides the threads and core from the
        // next frame on.
        struck = true;
        shock = 1.0F;
        spend = 1.0F;
        Vec3 at = onTargetBody();
        // The mark has to be set before markAt() is read below, so that sounds, motes and cracks
        // all come from the actual point of impact.
        markOffset = at.subtract(targetCenter);
        markOut = markOffset.lengthSqr() > 1.0e-6D ? markOffset.normalize() : dir.scale(-1.0D);
        strikeTarget(1.6F, React.KNOCKDOWN);
        traumaNear(0.62F, 32.0D);
        Vec3 mark = markAt();
        sound(mark, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.7F);
        sound(mark, SoundEvents.GOAT_RAM_IMPACT, 0.9F, 0.65F);
        sound(mark, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 0.75F);
        sound(mark, SoundEvents.ANVIL_LAND, 0.45F, 0.9F);
        splitFloor();
        throwGrit(GRIT_PIECES);
        for (int i = 0; i < 34; i++) {
            // Each direction mixes a random spoke around the aim axis with 0.6 of markOut, which
            // pushes the spray away from the hit face; a near-zero sum falls back to markOut.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0D)
                    .add(markOut.scale(0.6D)).add(jitter(0.4D));
            out = out.lengthSqr() < 1.0e-6D ? markOut : out.normalize();
            mote(mark, out.scale(0.16D + rnd.nextDouble() * 0.34D).add(0.0D, 0.1D, 0.0D),
                    16 + rnd.nextInt(14), 0.075F * scale,
                    rnd.nextBoolean() ? STRAIN : AMBER, AURA, 0.026F, 0.94F);
        }
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            Vec3 out = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
            // Dust rises at 0.45 to 1.15 target widths from the target's centre, on the ground
            // under that point.
            Vec3 on = targetCenter.add(out.scale(victim().getXsize() * (0.45D + rnd.nextDouble() * 0.7D)));
            puff(groundAt(on.x, on.z).add(0.0D, FLOOR_LIFT, 0.0D).add(jitter(0.14D)),
                    out.scale(0.08D + rnd.nextDouble() * 0.06D).add(0.0D, 0.04D, 0.0D),
                    28 + rnd.nextInt(14), 0.42F, 0.058F, DUST, 0.38F, 0.0018F, 0.93F);
        }
    }

    private void emptyAct() {
        // The three values decay at different rates; draw falls below the 0.03 draw threshold
        // after about 16 ticks (0.8^16 ≈ 0.028), while strain and spend linger longer.
        draw *= 0.80F;
        strain *= 0.86F;
        spend *= 0.92F;
        // The late bass note fires only on the exact tick emptyTick, and the emptied flag stops it
        // from repeating.
        if (age == emptyTick && !emptied) {
            emptied = true;
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.35F, 0.55F);
        }
        if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0.0D, 0.022D, 0.0D).add(jitter(0.014D)),
                    18 + rnd.nextInt(8), 0.04F * scale, DUST, AURA_DEEP, -0.0015F, 0.975F);
        }
        if (age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0.0D, 0.02D, 0.0D).add(jitter(0.01D)),
                    14, 0.045F * scale, AURA_DEEP, AURA, -0.002F, 0.97F);
        }
    }

    private void pull() {
        pulled = true;
        Vec3 mid = caster().getCenter();
        for (int i = 0; i < THREADS; i++) {
            // The offsets are stored relative to the centre rather than as world points, which
            // threadAt relies on.
            threadFrom[i] = onCasterBody().subtract(mid);
        }
    }

    private void digIn() {
        Vec3 hub = casterGround();
        braces = new Vec3[BRACE_MARKS];
        for (int i = 0; i < BRACE_MARKS; i++) {
            // Marks are spaced evenly around the caster (about 0.9 radians apart for seven) with
            // up to 0.3 radians of jitter, at 0.35 to 0.7 span widths out.
            double a = i * (Math.PI * 2.0D / BRACE_MARKS) + rnd.nextDouble() * 0.3D;
            double r = casterSpan() * (0.35D + rnd.nextDouble() * 0.35D);
            double x = hub.x + Math.cos(a) * r;
            double z = hub.z + Math.sin(a) * r;
            // FLOOR_LIFT raises each mark slightly above the ground so it draws over the surface.
            braces[i] = groundAt(x, z).add(0.0D, FLOOR_LIFT, 0.0D);
        }
    }

    private void splitFloor() {
        Vec3 hub = groundAt(targetCenter.x, targetCenter.z);
        double span = Math.max(victim().getXsize(), victim().getZsize());
        cracks = new Vec3[CRACKS][CRACK_POINTS];
        for (int c = 0; c < CRACKS; c++) {
            double a = c * (Math.PI * 2.0D / CRACKS) + rnd.nextDouble() * 0.28D;
            // Each crack reaches 1 to 2.1 times the target's horizontal size; its points sit at
            // 1/3, 2/3 and all of that reach, so a reach of 1.5 gives points at 0.5, 1.0 and 1.5.
            double reach = span * (1.0D + rnd.nextDouble() * 1.1D);
            for (int p = 0; p < CRACK_POINTS; p++) {
                double f = (p + 1) / (double) CRACK_POINTS;
                // The wobble grows with distance, so each crack leaves the hub straight and bends
                // toward its tip.
                double wob = (rnd.nextDouble() - 0.5D) * 0.32D * f;
                double x = hub.x + Math.cos(a + wob) * reach * f;
                double z = hub.z + Math.sin(a + wob) * reach * f;
                cracks[c][p] = groundAt(x, z).add(0.0D, FLOOR_LIFT, 0.0D);
            }
        }
    }

    private void throwGrit(int count) {
        for (int i = 0; i < count; i++) {
            Grit g = new Grit();
            g.pos = onTargetBody();
            // prev starts equal to pos, so the first interpolated frame does not streak from the
            // origin.
            g.prev = g.pos;
            Vec3 out = g.pos.subtract(targetCenter);
            out = out.lengthSqr() > 1.0e-6D ? out.normalize() : markOut;
            // Pieces fly out 0.09 to 0.23 horizontally and 0.12 to 0.21 upward per tick, away from
            // the target's centre, or along markOut for a piece spawned at the centre.
            g.vel = out.scale(0.09D + rnd.nextDouble() * 0.14D)
                    .add(0.0D, 0.12D + rnd.nextDouble() * 0.09D, 0.0D);
            g.lean = out.add(0.0D, 0.7D, 0.0D).normalize();
            g.roll = out;
            g.size = (float) (0.05D + rnd.nextDouble() * 0.06D) * scale;
            // The landing height is sampled once at spawn, so a piece settles at the surface under
            // where it started.
            g.floorY = surfaceUnder(g.pos.x, g.pos.z, victim().minY);
            grit.add(g);
        }
    }

    private void advanceGrit() {
        Iterator<Grit> it = grit.iterator();
        while (it.hasNext()) {
            Grit g = it.next();
            g.prev = g.pos;
            if (!g.down) {
                // Gravity of 0.032 per tick plus a 0.955 drag; a piece launched upward at 0.15
                // rises for about four ticks before falling.
                g.vel = g.vel.add(0.0D, -0.032D, 0.0D).scale(0.955D);
                g.pos = g.pos.add(g.vel);
                if (g.pos.y <= g.floorY + g.size * 0.3D) {
                    // On landing the piece is clamped to 30% of its size above the floor, laid
                    // nearly flat along its last horizontal heading and stopped.
                    g.pos = new Vec3(g.pos.x, g.floorY + g.size * 0.3D, g.pos.z);
                    g.down = true;
                    Vec3 flat = new Vec3(g.vel.x, 0.0D, g.vel.z);
                    g.lean = flat.lengthSqr() < 1.0e-6D
                            ? new Vec3(1.0D, 0.12D, 0.0D).normalize()
                            : flat.normalize().add(0.0D, 0.12D, 0.0D).normalize();
                    g.vel = Vec3.ZERO;
                }
            }
            // Pieces are removed through the iterator after GRIT_LIFE ticks, which lets the list
            // be pruned safely during the loop.
            if (++g.age >= GRIT_LIFE) it.remove();
        }
    }

    /*
     * ─────────────────────────────── core pass ───────────────────────────────
     */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Below this fade everything would be nearly invisible, so nothing is drawn.
        if (fade <= 0.03F) return;
        drawThreads(buffer, cam, camLeft, camUp, t);
        drawHeart(buffer, cam, camLeft, camUp, t);
        drawEdge(buffer, cam, camLeft, camUp);
        drawShock(buffer, cam, camLeft, camUp);
        drawGrit(buffer, cam, t);
    }

    /** Threads drawn from points on the caster's body into the gathering core, until the strike. */
    private void drawThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        if (!pulled || draw <= 0.03F || struck) return;
        Vec3 heart = core();
        float w = coreRadius();
        float a = draw * fade;
        for (int i = 0; i < THREADS; i++) {
            // The threads' tails slide toward the core as draw rises, up to 70% of the way at full
            // draw, so the threads shorten while they gather.
            Vec3 tail = threadAt(i).lerp(heart, draw * 0.7F);
            Vec3[] pts = new Vec3[THREAD_POINTS];
            for (int p = 0; p < THREAD_POINTS; p++) {
                double f = p / (double) (THREAD_POINTS - 1);
                // The (1 − f) factor makes the wobble zero at the core end, so every thread meets
                // the core at a single point.
                double wobble = Math.sin(f * 4.6D + t * 0.34D + i * 1.6D) * w * 0.4D * (1.0D - f);
                pts[p] = tail.lerp(heart, f)
                        .add(aroundAim(i * 0.63D + Math.PI / 2.0D).scale(wobble));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.16F, w * 0.05F,
                    AURA_DEEP, AMBER, 0.24F * a, 0.70F * a);
        }
    }

    /** The gathered core in front of the chest, and the drive cone once the force is spent. */
    private void drawHeart(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        // The core vanishes on the strike tick and while the effect is dying; the drive cone below
        // is part of it, so it goes too.
        if (draw <= 0.03F || struck || dying) return;
        Vec3 heart = core();
        float r = coreRadius();
        float a = draw * fade;
        FxGeometry.sphereBand(buffer, cam, heart, dir, r, -POLE, POLE, 3, CONE_SIDES,
                AURA, AMBER, 0.28F * a, 0.52F * a);
        FxGeometry.puff(buffer, cam, camLeft, camUp, heart.x, heart.y, heart.z,
                r * 1.6F, AURA, AURA_DEEP, 0.36F * a, 12);
        FxGeometry.puff(buffer, cam, camLeft, camUp, heart.x, heart.y, heart.z,
                r * 0.8F, STRAIN, AMBER, 0.58F * a, 12);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, heart.x, heart.y, heart.z,
                r * 1.7F, r * 0.3F, 4, STRAIN, AMBER, 0.30F * a, t * 0.22F);
        FxGeometry.ringDir(buffer, cam, heart.x, heart.y, heart.z, dir, r * 1.4F, r * 0.15F,
                AMBER, 0.34F * a, RING_SIDES);
        if (spend > 0.05F) {
            // The drive cone starts a little behind the core and stretches ahead of it by 65% of
            // the caster's reach times spend.
            FxGeometry.cylinder(buffer, cam, heart.subtract(dir.scale(r * 0.4D)),
                    heart.add(dir.scale(casterReach() * 0.65D * spend)),
                    r * 0.55F, r * 0.10F, CONE_SIDES, AMBER, STRAIN,
                    0.42F * spend * fade, 0.0F);
        }
    }

    /** Glowing outline on the caster while the force is spent and at impact; tries one side, then the other. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The outline starts at breathEnd and is driven by whichever of spend and shock is
        // stronger, so it lasts through the spend act and the impact.
        if (age < breathEnd || dying) return;
        float a = Math.max(spend, shock) * fade;
        if (a <= 0.04F) return;
        float w = (float) (casterReach() * 0.07D);
        // When side 1 returns false, side −1 is tried instead.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 240L, w,
                AURA, AMBER, 0.85F * a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 240L, w, AURA, AMBER, 0.85F * a);
        }
    }

    /** Impact: a cone back toward the caster, a face disc and burst, radiating shards and a floor ring. */
    private void drawShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (shock <= 0.03F) return;
        Vec3 mark = markAt();
        // spent rises as shock decays, so the shapes below grow while they fade; at shock 0.5 the
        // cone's far radius is r × 1.9.
        float spent = 1.0F - shock;
        float a = shock * fade;
        // r is half the target's larger horizontal size and scales every impact shape.
        float r = (float) Math.max(victim().getXsize(), victim().getZsize()) * 0.5F;

        // the cone, widening from the mark back along the strike direction
        FxGeometry.cylinder(buffer, cam, mark, mark.subtract(dir.scale(casterReach() * 0.9D)),
                r * 0.10F, r * (0.8F + spent * 2.2F), CONE_SIDES,
                STRAIN, AURA, 0.62F * a, 0.0F);
        // The face disc and burst sit a quarter of r out from the mark along markOut, in front of
        // the target's surface.
        Vec3 face = mark.add(markOut.scale(r * 0.25D));
        FxGeometry.disc(buffer, cam, face, markOut, r * (0.6F + spent * 1.4F), CONE_SIDES,
                STRAIN, AMBER, 0.55F * a, 0.05F * a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, face.x, face.y, face.z,
                r * (0.6F + spent * 1.0F), r * 0.18F, 5, STRAIN, AMBER,
                0.34F * a, spent * 0.45F);

        // shards radiating from the face, growing as the shock fades
        for (int i = 0; i < 5; i++) {
            // Five shards are spaced evenly around the aim axis, and the spokes turn slightly as
            // shock changes.
            Vec3 along = aroundAim(i * (Math.PI * 2.0D / 5.0D) + shock * 0.5D);
            FxGeometry.shard(buffer, cam, face, face.add(along.scale(r * (1.1F + spent * 2.0F))).add(markOut.scale(r * 0.15D)),
                    r * 0.14F * shock, AURA_DEEP, STRAIN, 0.70F * a);
        }

        // a widening ring on the floor under the target
        Vec3 g = groundAt(targetCenter.x, targetCenter.z);
        FxGeometry.ringDir(buffer, cam, g.x, g.y + FLOOR_LIFT, g.z, UP,
                r * (1.0F + spent * 2.8F), r * 0.32F, AMBER, 0.45F * a, RING_SIDES);
    }

    /** Debris shards that fly out, settle onto the floor and fade over their life. */
    private void drawGrit(VertexConsumer buffer, Vec3 cam, float t) {
        if (grit.isEmpty()) return;
        // sub is the fraction of the current tick already passed, clamped to the range 0 to 1, so
        // grit moves smoothly between ticks.
        double sub = Math.max(0.0D, Math.min(1.0D, t - age));
        for (Grit g : grit) {
            // Opacity falls linearly over GRIT_LIFE.
            float left = 1.0F - g.age / (float) GRIT_LIFE;
            if (left <= 0.0F) continue;
            Vec3 at = g.prev.lerp(g.pos, sub);
            FxGeometry.shard(buffer, cam, at, at.add(g.lean.scale(g.size * 1.9D)),
                    g.size * 0.48F,
                    g.roll, HUSK_DARK, DUST, 0.75F * left * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // The dark pass uses the same fade cutoff as renderCore.
        if (fade <= 0.03F) return;
        // dark shell around the caster while she strains
        if (strain > 0.03F) {
            AABB c = caster();
            Vec3 mid = c.getCenter();
            // The shell's radius is the larger of half the caster's span and 42% of her height,
            // swelling by up to 5% with strain either way.
            float r = (float) Math.max(casterSpan() * 0.5D, c.getYsize() * 0.42D)
                    * (0.95F + 0.1F * strain);
            FxGeometry.sphereBand(fog, cam, mid, UP, r, -POLE, POLE, 2, CONE_SIDES,
                    HUSK_DARK, DUST, 0.45F * strain * fade, 0.18F * strain * fade);
        }
        if (braces != null && draw > 0.03F) {
            // Braces stay as visible as the stronger of draw and spend, so they hold through the
            // spend act and fade as draw decays.
            float a = 0.55F * Math.max(draw, spend) * fade;
            float r = (float) (casterSpan() * 0.16D);
            for (Vec3 b : braces) {
                FxGeometry.disc(fog, cam, b, UP, r, 10, HUSK_DARK, DUST, a, 0.0F);
            }
        }
        if (cracks == null) return;
        // A floor of 0.28 keeps the cracks faintly visible (0.2 × fade) after shock has died away,
        // until the effect fades out.
        float a = 0.72F * Math.max(shock, 0.28F) * fade;
        if (a <= 0.03F) return;
        Vec3 hub = groundAt(targetCenter.x, targetCenter.z).add(0.0D, FLOOR_LIFT, 0.0D);
        double wide = Math.max(victim().getXsize(), victim().getZsize()) * 0.12D;
        for (Vec3[] crack : cracks) {
            Vec3 prev = hub;
            for (int p = 0; p < crack.length; p++) {
                Vec3 next = crack[p];
                // The widths taper from the hub to the tip; with three points they run 1, 2/3, 1/3
                // and then 0, so each crack ends in a point.
                float k0 = 1.0F - (float) p / crack.length;
                float k1 = 1.0F - (float) (p + 1) / crack.length;
                Vec3 side = sideOf(next.subtract(prev));
                Vec3 s0 = side.scale(wide * k0);
                Vec3 s1 = side.scale(wide * k1);
                FxGeometry.quadShaded(fog, cam,
                        prev.x - s0.x, prev.y, prev.z - s0.z, HUSK_DARK, a * k0,
                        prev.x + s0.x, prev.y, prev.z + s0.z, HUSK_DARK, a * k0,
                        next.x + s1.x, next.y, next.z + s1.z, DUST, a * k1,
                        next.x - s1.x, next.y, next.z - s1.z, DUST, a * k1);
                prev = next;
            }
        }
    }

    /** Horizontal unit vector perpendicular to a floor-run segment. */
    private static Vec3 sideOf(Vec3 run) {
        Vec3 flat = new Vec3(run.x, 0.0D, run.z);
        // Runs with almost no horizontal length use the x axis, so the side vector is never NaN.
        Vec3 f = flat.lengthSqr() > 1.0e-6D ? flat.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
        // Rotates the flat direction 90 degrees about the vertical axis.
        return new Vec3(-f.z, 0.0D, f.x);
    }
}
