/*
 * Stages a frost attack above and around the target over a fixed timeline: a cloud fills in during
 * the first ticks, small icicles drop from it two ticks apart, one big icicle follows, and the
 * cloud and ice crown then fade together. onTick advances the simulation, scheduling drops,
 * turning icicles whose fall time has run out into rings, splinter bursts and strikes, and
 * stepping splinter physics. The render methods read the same lists with a fractional tick t and
 * draw in-flight icicles, splinters, rings, crown and wind drafts. renderDark draws the cloud dome
 * on the fog buffer. cloudFill and crownBorn carry state from ticking into rendering.
 */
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

/**
 * Icicle Crash. A dark storm cloud gathers over the foe while mist and rime
 * drift down from it. Small icicles then rain from the cloud, some onto the
 * body and some onto the ground around it, each bursting into splinters and a
 * frost ring where it lands. Last comes one big icicle that freezes the foe
 * and raises a crown of ice shards around the impact, which melts away along
 * with the cloud.
 */
final class IcicleCrashFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFF6FDFF;
    private static final int PALE_BLUE = 0xFFA6DFFF;
    private static final int DEEP_BLUE = 0xFF2E7FC0;
    private static final int RIME = 0xFFD6F2FF;
    private static final int CLOUD = 0xFF6A737B;
    private static final int CLOUD_DARK = 0xFF3D454C;
    private static final int MIST = 0xFF7C878F;

    /**
     * Timeline in ticks: nine small drops at ages 12, 14, …, 28, each landing four ticks later (16
     * … 32). The big icicle drops at 32 and lands at 37. Melting runs from 44 to at least 52.
     */
    private static final int CLOUD_TICKS = 12;
    private static final int FIRST_DROP = 12;
    private static final int DROP_SPACING = 2;
    private static final int SMALL_ICICLES = 9;
    private static final int FALL_TICKS = 4;
    private static final int BIG_DROP = 32;
    private static final int BIG_FALL_TICKS = 5;
    private static final int MELT_START = 44;
    private static final int MELT_END = 52;

    private static final float CROWN_GROW = 4f;
    private static final double CLOUD_HEIGHT = 8.0;

    private static final int DRAFTS = 10;
    private static final int DRAFT_POINTS = 6;
    private static final int CROWN_SHARDS = 12;
    private static final int MAX_SPLINTERS = 44;
    private static final int SPLINTER_LIFE = 22;
    private static final int RING_TICKS = 7;
    /**
     * With a spacing of 2, small icicles 0, 2, 4, 6 and 8 hit the body, five of nine, and the
     * other four land on the ground around it.
     */
    private static final int BODY_EVERY = 2;

    /**
     * None of these lists is ever pruned except splinters, so landed icicles, finished rings and
     * the crown stay stored and are skipped by the renderers.
     */
    private final List<Icicle> icicles = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    private final List<Ring> rings = new ArrayList<>();
    private final List<Crown> crown = new ArrayList<>();
    private final List<Draft> drafts = new ArrayList<>();

    private final double groundY;
    private final double cloudRadius;
    private final int meltEnd;
    /**
     * Counts small icicles only and is read by drop before it is incremented, so the first drop
     * sees 0.
     */
    private int dropped;
    private float cloudFill;
    /**
     * Stays -1 until the big icicle lands, which keeps renderCrown from drawing anything before
     * then.
     */
    private int crownBorn = -1;

    IcicleCrashFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        // The radius has a floor of 2.2 so small targets still get a wide cloud; a box size of 3
        // gives 3.3.
        this.cloudRadius = Math.max(2.2, targetBox.getSize() * 1.1);
        // A duration longer than 52 stretches the melt. Because this is at least 52, the melt span
        // below is never shorter than 8 ticks, so its divisions never divide by zero.
        this.meltEnd = Math.max(MELT_END, this.duration);
        for (int i = 0; i < DRAFTS; i++) {
            Draft d = new Draft();
            d.angle = rnd.nextDouble() * Math.PI * 2.0;
            d.radius = cloudRadius * (0.35 + rnd.nextDouble() * 0.6);
            d.phase = rnd.nextDouble();
            d.speed = 0.035 + rnd.nextDouble() * 0.025;
            d.curl = (rnd.nextBoolean() ? 1 : -1) * (0.7 + rnd.nextDouble() * 0.9);
            drafts.add(d);
        }
    }

    private Vec3 cloud() {
        return ground().add(0, CLOUD_HEIGHT, 0);
    }

    private float cloudStrength(float t) {
        if (t < MELT_START) return cloudFill;
        // After MELT_START the strength falls linearly to zero at meltEnd; with meltEnd 52 and t
        // 48 it is half of cloudFill.
        return cloudFill * Math.max(0f, 1f - (t - MELT_START) / (meltEnd - MELT_START));
    }

    private float sunk(float t) {
        if (t < MELT_START) return 0f;
        // Melt progress clamped to 0..1, used to shrink the crown; it reaches 1 at meltEnd.
        return Math.max(0f, Math.min(1f, (t - MELT_START) / (meltEnd - MELT_START)));
    }

    /** A point in the foe's box at normalized coords (nx,ny,nz in 0..1). */
    private Vec3 boxPoint(double nx, double ny, double nz) {
        return new Vec3(
                targetBox.minX + nx * targetBox.getXsize(),
                targetBox.minY + ny * targetBox.getYsize(),
                targetBox.minZ + nz * targetBox.getZsize());
    }

    private Vec3 landing(Icicle i) {
        return i.land;
    }

    @Override
    protected void onTick() {
        // One-time opening cue at the first tick.
        if (age == 1) {
            channelSelf(36f);
            sound(cloud(), SoundEvents.POWDER_SNOW_BREAK, 0.65f, 0.5f);
            sound(cloud(), SoundEvents.GLASS_PLACE, 0.55f, 0.7f);
            sound(cloud(), SoundEvents.WEATHER_RAIN, 0.45f, 1.4f);
            traumaNear(0.05f, 24);
        }

        if (age <= CLOUD_TICKS) {
            // Fill ramps linearly and caps at 1 from age 9 (age 3 gives about 0.33), then keeps
            // its last value after the cloud phase ends.
            cloudFill = Math.min(1f, age / 9f);
            gatherSelf(0.4f);
            Vec3 c = cloud();
            if (age % 3 == 0) {
                sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.6f + rnd.nextFloat() * 0.5f);
            }
            for (int i = 0; i < 2; i++) {
                puff(c.add(jitter(cloudRadius * 0.8)).subtract(0, 0.4, 0),
                        new Vec3(0, -0.035 - rnd.nextDouble() * 0.02, 0).add(jitter(0.015)),
                        24 + rnd.nextInt(10), 0.55f, 0.04f, MIST, 0.26f * cloudFill);
            }
            mote(c.add(jitter(cloudRadius)), new Vec3(0, -0.06, 0).add(jitter(0.02)),
                    16, 0.05f, RIME, PALE_BLUE, 0.004f, 0.97f);
        }

        // The modulo and the count cap together allow exactly nine drops, at ages 12 through 28.
        if (age >= FIRST_DROP && dropped < SMALL_ICICLES
                && (age - FIRST_DROP) % DROP_SPACING == 0) {
            drop(false);
            dropped++;
        }
        if (age == BIG_DROP) {
            drop(true);
            sound(cloud(), SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.9f, 0.4f);
            sound(cloud(), SoundEvents.BREEZE_SHOOT, 0.85f, 0.35f);
            sound(cloud(), SoundEvents.GLASS_PLACE, 0.8f, 0.45f);
        }

        landIcicles();
        advanceSplinters();

        if (age >= MELT_START) {
            if (age == MELT_START + 2) {
                sound(ground(), SoundEvents.LAVA_EXTINGUISH, 0.5f, 1.6f);
            }
            if (age % 5 == 0 && !crown.isEmpty()) {
                Crown c = crown.get(rnd.nextInt(crown.size()));
                sound(c.base, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f, 1.2f + rnd.nextFloat() * 0.5f);
                mote(c.base.add(c.lean.scale(c.length * 0.6)), new Vec3(0, -0.03, 0).add(jitter(0.02)),
                        14, 0.05f, RIME, PALE_BLUE, 0.012f, 0.97f);
            }
        }
    }

    private void drop(boolean big) {
        Icicle i = new Icicle();
        i.big = big;
        i.born = age;
        i.fallTicks = big ? BIG_FALL_TICKS : FALL_TICKS;
        // Big icicles always hit the body centre; small ones alternate by drop index.
        i.onBody = big || (dropped % BODY_EVERY == 0);
        if (i.onBody) {
            i.nx = big ? 0.5 : 0.25 + rnd.nextDouble() * 0.5;
            i.nz = big ? 0.5 : 0.25 + rnd.nextDouble() * 0.5;
            // Body hits land on the top face of the box at a random point inside its middle half.
            i.land = boxPoint(i.nx, 1.0, i.nz);
        } else {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // Ground hits land 0.5 to 0.5 + max(0.9, 0.7 × box size) from the foot centre, at a
            // random angle.
            double r = 0.5 + rnd.nextDouble() * Math.max(0.9, targetBox.getSize() * 0.7);
            i.land = ground().add(Math.cos(a) * r, 0, Math.sin(a) * r);
        }
        i.from = cloud();
        double body = Math.max(1.0, targetBox.getYsize());
        // Length scales with box height, floored at 1; a 2-high target gives a small icicle of 0.9
        // to 1.5 and a big one of 4.2.
        i.length = big ? (float) Math.max(4.2, body * 2.0) : (float) (body * (0.45 + rnd.nextDouble() * 0.3));
        i.width = big ? 0.52f : (float) (0.13 + rnd.nextDouble() * 0.09);
        icicles.add(i);
        // Same condition as onBody for small icicles, so only body-bound ones get the whoosh.
        if (!big && dropped % BODY_EVERY == 0) {
            sound(cloud(), SoundEvents.BREEZE_SHOOT, 0.3f, 1.5f + rnd.nextFloat() * 0.3f);
        }
    }

    private void landIcicles() {
        for (Icicle i : icicles) {
            // landedAt is set once, so each icicle triggers its impact exactly once, on the first
            // tick at which its fall time has elapsed.
            if (i.landedAt >= 0 || age - i.born < i.fallTicks) continue;
            i.landedAt = age;
            Vec3 at = landing(i);
            Ring r = new Ring();
            // The ring is pinned just above ground level even for body hits, so it spreads under
            // the target.
            r.at = new Vec3(at.x, groundY + 0.05, at.z);
            r.born = age;
            // Small rings reach 1.1 + 5 × width, about 1.75 to 2.2; the big one reaches at least
            // 3.4.
            r.reach = i.big ? (float) Math.max(3.4, targetBox.getSize() * 1.8) : 1.1f + i.width * 5f;
            rings.add(r);

            if (i.big) {
                // The big icicle: a hard, freezing blow that raises the ice crown.
                strikeTarget(1.4f, React.FREEZE);
                traumaNear(0.7f, 36);
                sound(at, SoundEvents.GLASS_BREAK, 1.0f, 0.45f);
                sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.25f);
                sound(at, SoundEvents.ANVIL_LAND, 0.7f, 0.45f);
                sound(at, SoundEvents.PLAYER_HURT_FREEZE, 1.0f, 0.55f);
                burst(at, 26, 0.34);
                growCrown(r.at);
                for (int k = 0; k < 8; k++) {
                    puff(at.add(jitter(0.9)), new Vec3(0, 0.06, 0).add(jitter(0.04)),
                            28 + rnd.nextInt(12), 0.5f, 0.06f, MIST, 0.32f);
                }
            } else if (i.onBody) {
                strikeTarget(0.6f, React.RATTLE);
                traumaNear(0.1f, 26);
                sound(at, SoundEvents.GLASS_BREAK, 0.75f, 1.1f + rnd.nextFloat() * 0.3f);
                sound(at, SoundEvents.PLAYER_HURT_FREEZE, 0.5f, 1.2f);
                burst(at, 9, 0.22);
            } else {
                // A ground landing close enough to the target's foot centre still counts as a
                // light hit.
                if (at.distanceTo(ground()) <= targetBox.getSize() * 0.9) {
                    strikeTarget(0.3f, React.RATTLE);
                }
                traumaNear(0.05f, 22);
                sound(at, rnd.nextBoolean() ? SoundEvents.AMETHYST_CLUSTER_BREAK : SoundEvents.GLASS_BREAK,
                        0.55f, 0.9f + rnd.nextFloat() * 0.45f);
                burst(at, 7, 0.2);
                puff(at.add(jitter(0.3)), new Vec3(0, 0.05, 0), 22, 0.32f, 0.04f, MIST, 0.24f);
            }
        }
    }

    private void burst(Vec3 at, int count, double power) {
        // The shared cap of 44 stops a burst early once the pool is full; later splinters are
        // dropped, not queued.
        for (int k = 0; k < count && splinters.size() < MAX_SPLINTERS; k++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Splinter s = new Splinter();
            s.pos = at.add(0, 0.18, 0);
            // Setting prev equal to pos keeps the first interpolated frame from streaking back
            // toward the origin.
            s.prev = s.pos;
            s.vel = new Vec3(Math.cos(a), 0, Math.sin(a))
                    .scale(power * (0.5 + rnd.nextDouble())).add(0, 0.16 + rnd.nextDouble() * 0.2, 0);
            s.spinAxis = jitter(1.0).normalize();
            s.born = age;
            s.len = (float) (0.22 + rnd.nextDouble() * 0.32);
            s.width = 0.05f + rnd.nextFloat() * 0.04f;
            splinters.add(s);
            mote(s.pos, s.vel.scale(0.6), 10 + rnd.nextInt(8), 0.05f, WHITE, PALE_BLUE, 0.02f, 0.95f);
        }
    }

    private void growCrown(Vec3 at) {
        crownBorn = age;
        double r = Math.max(1.1, targetBox.getSize() * 0.75);
        double body = Math.max(1.0, targetBox.getYsize());
        for (int i = 0; i < CROWN_SHARDS; i++) {
            // Shards are spaced 30° apart, with up to 0.2 rad of jitter each.
            double a = 2.0 * Math.PI / CROWN_SHARDS * i + rnd.nextDouble() * 0.2;
            Crown c = new Crown();
            c.base = MoveFxDraw.onFlatRing(at, (float) (r * (0.85 + rnd.nextDouble() * 0.4)), a);
            // A horizontal 0.55 against a vertical 1 tilts each shard outward, roughly 29° from
            // vertical.
            c.lean = new Vec3(Math.cos(a) * 0.55, 1.0, Math.sin(a) * 0.55).normalize();
            c.length = (float) (body * (0.45 + rnd.nextDouble() * 0.45));
            c.width = (float) (0.12 + rnd.nextDouble() * 0.09);
            crown.add(c);
        }
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            s.prev = s.pos;
            // Gravity is applied first, then 4% drag.
            s.vel = s.vel.add(0, -0.038, 0).scale(0.96);
            s.pos = s.pos.add(s.vel);
            // Bounce: clamp to just above the ground, keep 62% of horizontal speed and send 28% of
            // the fall speed back upward.
            if (s.pos.y < groundY + 0.1) {
                s.pos = new Vec3(s.pos.x, groundY + 0.1, s.pos.z);
                s.vel = new Vec3(s.vel.x * 0.62, Math.abs(s.vel.y) * 0.28, s.vel.z * 0.62);
            }
            // Removal happens after the move, so a splinter gets exactly 22 updates.
            if (age - s.born >= SPLINTER_LIFE) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderDrafts(buffer, cam, camLeft, camUp, t);
        renderIcicles(buffer, cam, t);
        renderSplinters(buffer, cam, t);
        renderRings(buffer, cam, t);
        renderCrown(buffer, cam, t);
    }

    private void renderDrafts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float strength = cloudStrength(t) * fade;
        // Drafts vanish once the cloud has mostly faded.
        if (strength <= 0.02f) return;
        Vec3 c = cloud();
        Vec3[] pts = new Vec3[DRAFT_POINTS];
        double drop = 6.2;
        for (Draft d : drafts) {
            // Each draft cycles its head through -0.1 to 1.15. It is drawn only while the head is
            // strictly between 0 and 1, leaving a short pause between runs. At speed 0.035 to
            // 0.06, one cycle takes about 21 to 36 ticks.
            double head = ((t * d.speed + d.phase) % 1.25) - 0.1;
            if (head <= 0 || head >= 1) continue;
            for (int k = 0; k < DRAFT_POINTS; k++) {
                // Points run from the cloud (u = 0) to the head. As they go they sink up to 6.2
                // below, spiral by curl radians and pull inward by up to 45%.
                double u = head * k / (DRAFT_POINTS - 1);
                double a = d.angle + u * d.curl;
                double rr = d.radius * (1.0 - u * 0.45);
                pts[k] = c.add(Math.cos(a) * rr, -drop * u - 0.5, Math.sin(a) * rr);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.1f, 0.02f,
                    PALE_BLUE, RIME, 0.30f * strength, 0f);
        }
    }

    private void renderIcicles(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 up = new Vec3(0, 1, 0);
        for (Icicle i : icicles) {
            if (i.landedAt >= 0) continue;
            // f is the fall fraction. Squaring it below makes the icicle accelerate from the cloud
            // to its landing point.
            float f = Math.min(1f, (t - i.born) / (float) i.fallTicks);
            if (f <= 0) continue;
            Vec3 land = landing(i);
            Vec3 tip = i.from.lerp(land, f * f);
            // The tip leads the fall, and the base trails above it by the icicle's length.
            Vec3 base = tip.add(up.scale(i.length));
            FxGeometry.shard(buffer, cam, base, tip, i.width, DEEP_BLUE, PALE_BLUE, 0.88f * fade);
            FxGeometry.shard(buffer, cam, base.subtract(up.scale(i.length * 0.1)),
                    tip.add(up.scale(i.length * 0.06)), i.width * 0.42f, PALE_BLUE, WHITE, 0.95f * fade);
        }
    }

    private void renderSplinters(VertexConsumer buffer, Vec3 cam, float t) {
        // The fraction of the current tick past age, used to blend each splinter between its last
        // two positions.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Splinter s : splinters) {
            float k = 1f - (t - s.born) / (float) SPLINTER_LIFE;
            if (k <= 0) continue;
            Vec3 at = s.prev.lerp(s.pos, partial);
            // When a splinter has nearly stopped, its random spin axis orients it instead of a
            // degenerate normalized velocity.
            Vec3 along = s.vel.lengthSqr() < 1.0e-6 ? s.spinAxis : s.vel.normalize();
            FxGeometry.shard(buffer, cam, at.subtract(along.scale(s.len * 0.5)),
                    at.add(along.scale(s.len * 0.5)), s.width, DEEP_BLUE, WHITE, 0.85f * k * fade);
        }
    }

    private void renderRings(VertexConsumer buffer, Vec3 cam, float t) {
        for (Ring r : rings) {
            // Rings expand over 7 ticks while alpha drops from 0.65 to 0.20, and they disappear
            // once k reaches 1.
            float k = (t - r.born) / (float) RING_TICKS;
            if (k <= 0 || k >= 1) continue;
            float radius = r.reach * k;
            float alpha = (0.65f - 0.45f * k) * fade;
            FxGeometry.ring(buffer, cam, r.at.x, r.at.y, r.at.z, radius,
                    0.16f + r.reach * 0.10f, PALE_BLUE, alpha, 20);
            FxGeometry.ring(buffer, cam, r.at.x, r.at.y + 0.01, r.at.z, radius * 0.72f, 0.1f, WHITE, alpha * 0.7f, 16);
        }
    }

    private void renderCrown(VertexConsumer buffer, Vec3 cam, float t) {
        if (crownBorn < 0) return;
        float melt = sunk(t);
        if (melt >= 1f) return;
        // The crown rises over 4 ticks.
        float grow = Math.min(1f, (t - crownBorn) / CROWN_GROW);
        if (grow <= 0) return;
        // Crown shards rise as the crown grows and shrink back as it melts.
        float stand = (1f - melt) * grow;
        for (Crown c : crown) {
            // stand scales length, width and alpha, so shards grow from their base and shrink back
            // into it.
            Vec3 tip = c.base.add(c.lean.scale(c.length * stand));
            FxGeometry.shard(buffer, cam, c.base, tip, c.width * stand, DEEP_BLUE, PALE_BLUE, 0.86f * stand * fade);
            FxGeometry.shard(buffer, cam, c.base, tip.subtract(c.lean.scale(c.length * stand * 0.15)),
                    c.width * stand * 0.4f, PALE_BLUE, WHITE, 0.9f * stand * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Uses the same fade and threshold as the drafts, so the dome and the drafts disappear
        // together.
        float cap = cloudStrength(t) * fade;
        if (cap <= 0.02f) return;
        Vec3 c = cloud();
        Vec3 up = new Vec3(0, 1, 0);
        // The storm cloud: a dark dome hanging over the foe.
        FxGeometry.sphereBand(fog, cam, c, up, (float) cloudRadius,
                -0.55f, (float) Math.PI / 2f, 3, 18, CLOUD_DARK, CLOUD, 0.80f * cap, 0.55f * cap);
        // Its belly: a smaller, darker band hanging lower.
        FxGeometry.sphereBand(fog, cam, c.subtract(0, cloudRadius * 0.28, 0), up, (float) (cloudRadius * 0.72),
                -0.90f, 0.40f, 2, 14, CLOUD_DARK, CLOUD_DARK, 0.65f * cap, 0.35f * cap);
    }

    private static final class Draft {
        /**
         * Per-draft random start angle, radius, cycle phase, cycle speed and signed spiral turn.
         */
        double angle, radius, phase, speed, curl;
    }

    private static final class Icicle {
        Vec3 from, land;
        int born, fallTicks;
        /**
         * Stays -1 while falling; render skips the icicle once this is set.
         */
        int landedAt = -1;
        float length, width;
        boolean onBody;
        boolean big;
        /**
         * Normalized box coordinates of the landing point, set only for body hits.
         */
        double nx, nz;
    }

    private static final class Splinter {
        /**
         * prev holds the position before the last tick, for interpolation; spinAxis is a fallback
         * direction when speed is near zero.
         */
        Vec3 pos, prev, vel, spinAxis;
        int born;
        float len, width;
    }

    private static final class Ring {
        Vec3 at;
        int born;
        float reach;
    }

    private static final class Crown {
        Vec3 base, lean;
        float length, width;
    }
}
