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
 * MUD SPORT - the caster breaks open a mud bowl underfoot and rolls in it. Each roll flings clods
 * to alternating sides, which arc, bounce and come to rest with a slap; the body gets a caked mud
 * collar with hanging drips, and the bowl then spreads into a wider bed that slowly dries.
 */
final class MudSportFx extends AbstractSelfFx {

    /** Mud colours: wet, deep and dry mud, and the dust kicked up. */
    private static final int MUD_WET = 0xFF4A3524;
    private static final int MUD_DEEP = 0xFF2B1E13;
    private static final int MUD_DRY = 0xFF7D6C56;
    private static final int DUST = 0xFF6A5C48;
    /** Highlight tint for wet mud. */
    private static final int SHEEN = 0xFFB59B76;

    /** Beats in ticks of a 46-tick reference duration. */
    private static final int NOMINAL = 46;
    private static final int BREAK = 8;       /** breaking the bowl */
    private static final int WALLOW_END = 26; /** end of the rolling */
    private static final int SPREAD_END = 38;
    /** Number of lateral rolls. */
    private static final int ROLLS = 4;
    private static final float ROLL_DRIVE = 0.60F;
    /** Rim point counts for the bowl and the bed. */
    private static final int BOWL_RIM = 14;
    private static final int BED_RIM = 20;
    private static final double BOWL_R = 0.62;   /** the disturbed wallow - small under the caster */
    private static final double BED_R = 1.70;    /** the spread bed */
    private static final double BED_LIFT = 0.03;
    private static final double FALL = 0.032;
    private static final double GOB_DRAG = 0.985;
    private static final int GOBS_PER_ROLL = 7;
    private static final int MAX_GOBS = 30;
    private static final int RUNS = 5;
    private static final int BURP_EVERY = 9;
    private static final int DRIP_EVERY = 7;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A flung clod of mud under gravity. */
    private static final class Gob {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float hx;
        float hy;
        float hz;
        double yaw;
        double spin;
        long seed;
        double floor = Double.NaN;  /** the floor under the clod, NaN until sampled */
        int age;
        int life;
        boolean resting;
    }

    private final List<Gob> gobs = new ArrayList<>();
    private final int breakTick, wallowEnd, spreadEnd;
    private final float rollPeriod;

    private Vec3 bowlAt;              /** ground under the caster, fixed on the first tick */
    private Vec3[] bowlRim;
    private Vec3[] bedRim;
    private double reachNow;
    private Vec3 face = new Vec3(0, 0, 1);  /** horizontal forward this tick */
    private float open;               /** 0..1 how far the bowl has opened */
    private float bowl;               /** 0..1 the raised bowl wall */
    private float cake;               /** 0..1 mud caked on the body */
    private float bed;                /** 0..1 the spread bed growing */
    private float sheen;              /** wet sheen, fading as the mud dries */
    private int rollsThrown;
    private int slaps;
    private boolean spread;

    MudSportFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Beats scale from the 46-tick reference: with a 92-tick duration, BREAK 8 becomes tick 16
        // and SPREAD_END 38 becomes 76. The floors keep breaking at tick 2 or later, so the bowl
        // has time to open.
        breakTick = Math.max(2, beat(BREAK));
        // Wallowing lasts at least 8 ticks after the break, so very short durations still get room
        // for the rolls.
        wallowEnd = Math.max(breakTick + 8, beat(WALLOW_END));
        // Spreading lasts at least 6 ticks after wallowing but is capped at duration - 2, so
        // settling always gets a couple of ticks. When the duration is very short, the cap can win
        // over the minimum.
        spreadEnd = Math.min(duration - 2, Math.max(wallowEnd + 6, beat(SPREAD_END)));
        // The wallow window is divided into ROLLS + 0.25 periods. The extra quarter keeps the last
        // roll, which fires 0.6 of a period into its slot, inside the window. For example, ticks
        // 8..26 give 18 / 4.25 ≈ 4.24 ticks per roll.
        rollPeriod = (wallowEnd - breakTick) / (ROLLS + 0.25F);
    }

    private int beat(int nominal) {
        // Float division before rounding keeps the scaling proportional. With 23 ticks, BREAK 8
        // maps to round(4.0) = 4. The result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The posed user box when available, else the body box. */
    private AABB shell() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    /**
     * The largest box extent gives the effect scale. It is floored at 0.1 so that zero-size boxes
     * still give visible sizes.
     */
    private double measureReach() {
        AABB b = shell();
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double reach() {
        // Before the first tick measures reach, this measures it fresh instead of returning 0.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private void updateFace() {
        Entity u = userEntity();
        if (u == null) return;
        // Minecraft yaw is turned into a horizontal forward vector of (-sin, 0, cos). The previous
        // facing is kept if the vector degenerates.
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0E-6) face = f.normalize();
    }

    /** Horizontal across the caster's facing. */
    private Vec3 lateral() {
        // This rotates the facing 90 degrees about the vertical axis. Rolls multiply it by ±1 to
        // choose a side.
        return new Vec3(-face.z, 0, face.x);
    }

    /** Ground point under a horizontal spot. */
    private Vec3 floorAt(double x, double z, double fallbackY) {
        return new Vec3(x, surfaceUnder(x, z, fallbackY), z);
    }

    /** Cut a ring on the ground around a centre and return the floor-following points. */
    private Vec3[] cutRim(Vec3 hub, double r, int points) {
        Vec3[] rim = new Vec3[points];
        for (int i = 0; i < points; i++) {
            // The points are evenly spaced angles, each dropped to the surface under it. The hub
            // height is the fallback where no surface is found.
            double a = Math.PI * 2 / points * i;
            rim[i] = floorAt(hub.x + Math.cos(a) * r, hub.z + Math.sin(a) * r, hub.y);
        }
        return rim;
    }

    /** The tick one roll throws its clods on. */
    private int rollTick(int i) {
        // Roll i fires 0.6 of a period into its slot, counted from breakTick.
        return breakTick + Math.round(i * rollPeriod + rollPeriod * ROLL_DRIVE);
    }

    /** Centre of the mud collar, low on the body. */
    private Vec3 collarAt() {
        AABB b = shell();
        Vec3 c = b.getCenter();
        // The collar sits at about a quarter of the body height, but never lower than 0.4 collar
        // radii above the feet. This keeps the band off the ground on squat bodies.
        double y = Math.max(b.minY + b.getYsize() * 0.24, b.minY + collarR() * 0.40);
        return new Vec3(c.x, y, c.z);
    }

    /** Collar radius, slightly wider than the body. */
    private float collarR() {
        AABB b = shell();
        // This is half the wider horizontal extent, plus 6%, so the band sits just outside the
        // body.
        return (float) (Math.max(b.getXsize(), b.getZsize()) * 0.5 * 1.06);
    }

    @Override
    protected void onTick() {
        // Reach is re-measured every tick, so sizes follow a changing pose.
        reachNow = measureReach();
        updateFace();

        // The bowl centre and rim are captured once. The bowl stays put if the caster moves
        // afterwards.
        if (age == 1) {
            bowlAt = casterGround();
            bowlRim = cutRim(bowlAt, reach() * BOWL_R, BOWL_RIM);
        }

        // The phases are disjoint tick ranges and exactly one runs each tick. Clods keep advancing
        // in every phase.
        if (age <= breakTick) breakAct();
        if (age > breakTick && age <= wallowEnd) wallowAct();
        if (age > wallowEnd && age <= spreadEnd) spreadAct();
        if (age > spreadEnd) settleAct();

        advanceGobs();
    }

    /** Break: the bowl opens and dust kicks up around its rim. */
    private void breakAct() {
        if (age == 1) {
            sound(bowlAt, SoundEvents.ROOTED_DIRT_BREAK, 0.6F, 0.6F);
            sound(bowlAt, SoundEvents.MUD_BREAK, 0.55F, 0.55F);
            sound(bowlAt, SoundEvents.GRAVEL_BREAK, 0.4F, 0.65F);
        }
        // The bowl grows linearly to 1 at breakTick. breakTick is at least 2, so this never
        // divides by zero.
        bowl = Math.min(1, (float) age / breakTick);
        open = bowl;

        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = bowlAt.add(flat.scale(reach() * BOWL_R * bowl));
            puff(floorAt(at.x, at.z, bowlAt.y).add(0, 0.03, 0),
                    flat.scale(0.03 + rnd.nextDouble() * 0.03).add(0, 0.045, 0),
                    16 + rnd.nextInt(8), (float) (reach() * 0.16), 0.02F, DUST, 0.28F, 0.0018F, 0.93F);
        }
        // The sway over four roll periods starts together with the first wallow tick.
        if (age == breakTick) {
            swaySelf(4, rollPeriod);
            sound(bowlAt, SoundEvents.SLIME_SQUISH, 0.5F, 0.55F);
            sound(bowlAt, SoundEvents.HONEY_BLOCK_SLIDE, 0.45F, 0.55F);
        }
    }

    /** Wallow: the coat builds and each roll throws clods to alternating sides. */
    private void wallowAct() {
        sheen = Math.min(1, sheen + 0.08F);
        cake = Math.min(1, cake + 0.05F);

        // At most one roll fires per tick. If a tick is late, the missing rolls follow on the
        // ticks after it.
        if (rollsThrown < ROLLS && age >= rollTick(rollsThrown)) {
            // Even rolls throw to +lateral and odd rolls to -lateral. The count is raised first,
            // so throwRoll's pitch uses the new count.
            int side = rollsThrown % 2 == 0 ? 1 : -1;
            rollsThrown++;
            throwRoll(side);
        }

        /* wet motes bubbling up in the bowl */
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root of a uniform value spreads points evenly over the disc area rather
            // than crowding the centre.
            double r = reach() * BOWL_R * Math.sqrt(rnd.nextDouble()) * 0.9;
            Vec3 at = bowlAt.add(Math.cos(a) * r, 0.06, Math.sin(a) * r);
            mote(at, new Vec3(0, 0.012, 0).add(jitter(0.008)), 8 + rnd.nextInt(5),
                    (float) (reach() * 0.03), SHEEN, MUD_DRY, 0.0015F, 0.94F);
        }
        if (age % BURP_EVERY == 0) {
            sound(bowlAt, SoundEvents.SLIME_SQUISH, 0.26F, 0.6F + rnd.nextFloat() * 0.25F);
        }
    }

    /** One roll: clods flung sideways from the bowl lip, mud motes on the body, dust at the lip. */
    private void throwRoll(int side) {
        Vec3 across = lateral().scale(side);
        Vec3 lip = bowlAt.add(across.scale(reach() * BOWL_R * 0.7)).add(0, reach() * 0.08, 0);
        /* sounds differ by roll side; pitch rises with each roll */
        if (side > 0) {
            sound(lip, SoundEvents.MUD_BREAK, 0.80F, 0.58F + rollsThrown * 0.04F);
            sound(lip, SoundEvents.SLIME_ATTACK, 0.55F, 0.55F + rnd.nextFloat() * 0.15F);
        } else {
            sound(lip, SoundEvents.SLIME_BLOCK_BREAK, 0.75F, 0.55F + rollsThrown * 0.04F);
            sound(lip, SoundEvents.HONEY_BLOCK_SLIDE, 0.5F, 0.6F);
        }
        /* slight shake for nearby viewers */
        traumaNear(0.05F, 14);

        /* the clods: flung sideways and up, with a little forward or backward lean */
        for (int i = 0; i < GOBS_PER_ROLL && gobs.size() < MAX_GOBS; i++) {
            Gob g = new Gob();
            g.pos = lip.add(jitter(reach() * 0.12));
            g.prev = g.pos;
            // Lean runs from -0.6 to 0.6, so forward drift is at most about ±0.042 per tick.
            double lean = (rnd.nextDouble() - 0.5) * 1.2;
            g.vel = across.scale(0.05 + rnd.nextDouble() * 0.09)
                    .add(face.scale(lean * 0.07))
                    .add(0, 0.14 + rnd.nextDouble() * 0.12, 0);
            float s = (float) (reach() * (0.030 + rnd.nextDouble() * 0.040));
            g.hx = s;
            // Clods are flattened to 0.74 of their width. hy is also the resting height above the
            // floor.
            g.hy = s * 0.74F;
            g.hz = s * (0.80F + rnd.nextFloat() * 0.5F);
            g.yaw = rnd.nextDouble() * Math.PI * 2;
            g.spin = (rnd.nextDouble() - 0.5) * 0.55;
            g.seed = rnd.nextLong();
            // Clods live 40 to 57 ticks and are removed whether or not they have landed.
            g.life = 40 + rnd.nextInt(18);
            gobs.add(g);
        }

        /* mud motes on the flank the clods are thrown towards */
        Vec3 mid = shell().getCenter();
        for (int i = 0; i < 10; i++) {
            Vec3 on = onBody();
            /* a few retries to find a point on that flank */
            for (int k = 0; k < 4 && !onFlank(on, mid, across); k++) on = onBody();
            mote(on, new Vec3(0, -0.01, 0).add(jitter(0.006)), 16 + rnd.nextInt(10),
                    (float) (reach() * 0.028), SHEEN, MUD_DRY, 0.0026F, 0.90F);
        }
        for (int i = 0; i < 5; i++) {
            Vec3 at = lip.add(jitter(reach() * 0.15));
            puff(at, across.scale(0.03).add(0, 0.05, 0).add(jitter(0.02)),
                    14 + rnd.nextInt(8), (float) (reach() * 0.14), 0.018F, DUST, 0.26F, 0.0020F, 0.93F);
        }
    }

    /** Whether a point lies on the side of mid that across points to. */
    private static boolean onFlank(Vec3 on, Vec3 mid, Vec3 across) {
        // This tests the sign of the horizontal dot product only; height is ignored.
        return (on.x - mid.x) * across.x + (on.z - mid.z) * across.z >= 0;
    }

    /** Spread: the mud widens into a bed, with occasional squelches and drips. */
    private void spreadAct() {
        // The wider bed rim is cut only once, on the first spread tick, around the original bowl
        // centre.
        if (!spread) {
            spread = true;
            bedRim = cutRim(bowlAt, reach() * BED_R, BED_RIM);
            sound(bowlAt, SoundEvents.MUD_BREAK, 0.6F, 0.5F);
            sound(bowlAt, SoundEvents.HONEY_BLOCK_SLIDE, 0.55F, 0.52F);
        }
        // Bed growth goes from 0 to 1 across the spread window. The Math.max guard stops a
        // division by zero when the window collapses.
        bed = Math.min(1, (float) (age - wallowEnd) / Math.max(1, spreadEnd - wallowEnd));
        // Sheen only fades to 0.35 while spreading. It falls to 0 only when settling.
        sheen = Math.max(0.35F, sheen - 0.04F);

        if (age % 9 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = reach() * BED_R * bed * Math.sqrt(rnd.nextDouble());
            Vec3 at = floorAt(bowlAt.x + Math.cos(a) * r, bowlAt.z + Math.sin(a) * r, bowlAt.y);
            sound(at, SoundEvents.SLIME_SQUISH, 0.24F, 0.55F + rnd.nextFloat() * 0.30F);
            puff(at.add(0, 0.06, 0), new Vec3(0, 0.02, 0), 14 + rnd.nextInt(6),
                    (float) (reach() * 0.10), 0.018F, DUST, 0.22F);
        }
        drips();
    }

    /** Settle: the sheen and the bowl fade, drips continue. */
    private void settleAct() {
        sheen = Math.max(0, sheen - 0.03F);
        bowl = Math.max(0, bowl - 0.04F);
        drips();
    }

    /** Occasional drip off the collar: a drip sound and a falling mote. */
    private void drips() {
        // This runs only on ticks that are multiples of DRIP_EVERY.
        if (age % DRIP_EVERY != 0) return;
        Vec3 c = collarAt();
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 at = c.add(Math.cos(a) * collarR(), -collarR() * 0.30, Math.sin(a) * collarR());
        sound(at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.22F, 0.6F + rnd.nextFloat() * 0.30F);
        mote(at, new Vec3(0, -0.02, 0), 18, (float) (reach() * 0.026),
                SHEEN, MUD_DRY, 0.0030F, 0.96F);
    }

    /** Move the clods under gravity and drag; hard landings bounce, soft ones come to rest. */
    private void advanceGobs() {
        Iterator<Gob> it = gobs.iterator();
        while (it.hasNext()) {
            Gob g = it.next();
            // prev is updated before moving, including for resting clods, so interpolation between
            // ticks doesn't jump.
            g.prev = g.pos;
            if (!g.resting) {
                // Gravity is added before drag is applied, so the falling speed levels off near
                // FALL / (1 - GOB_DRAG) - about 2.1 per tick.
                g.vel = g.vel.add(0, -FALL, 0).scale(GOB_DRAG);
                Vec3 next = g.pos.add(g.vel);
                if (g.vel.y < 0) {
                    /* sample the floor once per fall; no floor below means it never lands */
                    if (Double.isNaN(g.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        // A surface found at or above the next position counts as no floor, so the
                        // clod falls until its life ends.
                        g.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    double rest = g.floor + g.hy;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Only impacts faster than 0.12 per tick bounce. A bounce keeps 13% of the
                        // vertical speed, so a second landing usually rests.
                        if (g.vel.y < -0.12) {
                            /* a fast clod bounces: damp velocity and spin, resample the floor on the next fall */
                            g.vel = new Vec3(g.vel.x * 0.30, -g.vel.y * 0.13, g.vel.z * 0.30);
                            g.spin *= 0.35;
                            g.floor = Double.NaN;
                        } else {
                            g.resting = true;
                            g.vel = Vec3.ZERO;
                            g.spin = 0;
                            landed(next);
                        }
                    }
                }
                g.pos = next;
                g.yaw += g.spin;
            }
            // Age counts up even while resting, so every clod is removed once it reaches its life.
            if (++g.age >= g.life) it.remove();
        }
    }

    /** A clod lands: a slap sound for the first few, and three dust puffs. */
    private void landed(Vec3 at) {
        // Only the first five landings make a sound, so later clods don't stack slap noise.
        if (slaps < 5) {
            slaps++;
            sound(at, SoundEvents.MUD_BREAK, 0.26F, 0.8F + rnd.nextFloat() * 0.35F);
        }
        for (int i = 0; i < 3; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
            puff(at.add(out.scale(reach() * 0.05)).add(0, 0.03, 0), out.scale(0.024).add(0, 0.018, 0),
                    15 + rnd.nextInt(8), (float) (reach() * 0.10), 0.02F, DUST, 0.24F, 0.0014F, 0.93F);
        }
    }

    /** Lit layer: sheen rings on the bowl and the bed, and sparks around the collar. */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // There is no drawing before the first tick sets bowlAt, or once the effect is nearly
        // faded.
        if (fade <= 0.03F || bowlAt == null) return;
        if (bowl > 0.05F) {
            FxGeometry.ring(buffer, cam, bowlAt.x, bowlAt.y + 0.09, bowlAt.z,
                    (float) (reach() * BOWL_R * 0.75 * bowl), (float) (reach() * 0.08),
                    SHEEN, (0.14F + sheen * 0.10F) * bowl * fade, 20);
        }
        if (bed > 0.05F) {
            FxGeometry.ring(buffer, cam, bowlAt.x, bowlAt.y + 0.09, bowlAt.z,
                    (float) (reach() * BED_R * 0.85 * bed), (float) (reach() * 0.14),
                    SHEEN, 0.16F * bed * fade, 26);
        }
        if (cake > 0.05F && sheen > 0.05F && !dying) {
            Vec3 c = collarAt();
            float r = collarR();
            for (int i = 0; i < 4; i++) {
                // The four sparks sit 90 degrees apart and turn together with the render time.
                double a = t * 0.06 + i * Math.PI / 2;
                Vec3 at = c.add(Math.cos(a) * r * 1.02, r * 0.10, Math.sin(a) * r * 1.02);
                FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        (float) (reach() * 0.05), SHEEN, MUD_DRY, 0.30F * sheen * cake * fade);
            }
        }
    }

    /** Dark layer: the bed, the bowl, the clods, then the collar. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F || bowlAt == null) return;
        // The bed is drawn first so that the bowl, clods and collar layer over it.
        drawBed(fog, cam);
        drawBowl(fog, cam);
        drawGobs(fog, cam, t);
        drawCollar(fog, cam, camLeft, camUp);
    }

    /** The bowl: a shaded fan from the hub to the rim, with a raised ridge along the edge. */
    private void drawBowl(VertexConsumer fog, Vec3 cam) {
        if (bowl <= 0.04F || bowlRim == null) return;
        float a = bowl * fade;
        double rise = reach() * 0.06 * open;
        Vec3 lift = new Vec3(0, rise, 0);
        Vec3 hub = bowlAt.add(0, 0.03, 0);
        for (int i = 0; i < BOWL_RIM; i++) {
            // Scaling by open pulls the rim toward the hub, so the bowl grows outward from the
            // centre.
            Vec3 p0 = hub.add(bowlRim[i].add(0, 0.03, 0).subtract(hub).scale(open));
            Vec3 p1 = hub.add(bowlRim[(i + 1) % BOWL_RIM].add(0, 0.03, 0).subtract(hub).scale(open));
            FxGeometry.quadShaded(fog, cam, hub.x, hub.y, hub.z, MUD_DEEP, 0.80F * a,
                    p0.x, p0.y, p0.z, MUD_WET, 0.62F * a, p1.x, p1.y, p1.z, MUD_WET, 0.62F * a,
                    hub.x, hub.y, hub.z, MUD_DEEP, 0.80F * a);
            Vec3 off = p0.subtract(bowlAt);
            // A rim point on top of the centre would give no direction to normalize, so a fixed +x
            // offset is used instead.
            off = off.lengthSqr() < 1.0E-6 ? new Vec3(rise, 0, 0) : off.normalize().scale(rise * 0.70);
            FxGeometry.ridgeSpan(fog, cam, p0, p1, off, off, lift, lift,
                    MUD_WET, MUD_DEEP, 0.66F * a, 0.50F * a);
        }
    }

    /** The spread bed: a wider, flatter version of the bowl. */
    private void drawBed(VertexConsumer fog, Vec3 cam) {
        if (bed <= 0.04F || bedRim == null) return;
        float a = bed * fade;
        double rise = reach() * 0.05 * bed;
        Vec3 lift = new Vec3(0, rise, 0);
        Vec3 hub = bowlAt.add(0, 0.03, 0);
        for (int i = 0; i < BED_RIM; i++) {
            Vec3 p0 = hub.add(bedRim[i].add(0, 0.03, 0).subtract(hub).scale(bed));
            Vec3 p1 = hub.add(bedRim[(i + 1) % BED_RIM].add(0, 0.03, 0).subtract(hub).scale(bed));
            FxGeometry.quadShaded(fog, cam, hub.x, hub.y, hub.z, MUD_DEEP, 0.78F * a,
                    p0.x, p0.y, p0.z, MUD_WET, 0.50F * a, p1.x, p1.y, p1.z, MUD_WET, 0.50F * a,
                    hub.x, hub.y, hub.z, MUD_DEEP, 0.78F * a);
            Vec3 off = p0.subtract(hub);
            off = off.lengthSqr() < 1.0E-6 ? new Vec3(rise, 0, 0) : off.normalize().scale(rise * 0.60);
            FxGeometry.ridgeSpan(fog, cam, p0, p1, off, off, lift, lift,
                    MUD_WET, MUD_DEEP, 0.48F * a, 0.36F * a);
        }
    }

    /** The clods as boulders, interpolated between ticks and fading near the end of their life. */
    private void drawGobs(VertexConsumer fog, Vec3 cam, float t) {
        if (gobs.isEmpty()) return;
        // Partial is the sub-tick fraction, clamped to 0..1 for interpolating between prev and
        // pos.
        float partial = Math.max(0, Math.min(1, t - age));
        for (Gob g : gobs) {
            // Opacity stays full until about 62% of the clod's life, then fades linearly to zero.
            float k = 1.0F - g.age / (float) g.life;
            Vec3 at = g.prev.lerp(g.pos, partial);
            /* wet while flying, dry once resting */
            FxGeometry.boulder(fog, cam, at, g.hx, g.hy, g.hz, 0.44F, g.seed, g.yaw,
                    g.resting ? MUD_DRY : MUD_WET, MUD_DEEP, Math.min(1, k * 2.6F) * fade);
        }
    }

    /** The mud collar: a band around the body, a wet ring on top, and five hanging drips. */
    private void drawCollar(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (cake <= 0.04F || dying) return;
        float a = cake * fade;
        Vec3 c = collarAt();
        float r = collarR();
        /* band around the lower body */
        FxGeometry.sphereBand(fog, cam, c, UP, r, -0.35F, 0.55F, 3, 14,
                MUD_DEEP, MUD_WET, 0.60F * a, 0.70F * a);
        /* wet ring along the upper edge */
        FxGeometry.ringDir(fog, cam, c.x, c.y + r * 0.45, c.z, UP, r * 0.98F, r * 0.16F,
                MUD_WET, 0.62F * a, 16);
        /* five drips hanging off the collar */
        for (int i = 0; i < RUNS; i++) {
            // The drips sit 72 degrees apart, offset by 0.4 rad, and their lengths cycle through
            // three sizes.
            double ang = i * Math.PI * 2 / RUNS + 0.4;
            Vec3 hang = c.add(Math.cos(ang) * r * 1.02, r * 0.30, Math.sin(ang) * r * 1.02);
            FxGeometry.shard(fog, cam, hang,
                    hang.subtract(UP.scale(r * (0.55 + 0.25 * (i % 3)) * cake)), r * 0.16F,
                    MUD_WET, MUD_DEEP, 0.62F * a);
        }
    }
}
