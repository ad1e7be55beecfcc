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
 * Hard Press: a gauge of hoops forms over the victim, a column bears down
 * onto their crown, lands with cracks in the floor and a burst of filings,
 * holds the victim pinned, then lifts away.
 */
final class HardPressFx extends AbstractMoveFx {
    // Cool metal palette; dust and gunmetal carry the dark pass.
    private static final int WHITE = 0xFFFFFFFF, SILVER = 0xFFE1E8EE, STEEL = 0xFF9FB2C2;
    private static final int GUNMETAL = 0xFF55636F, FILING = 0xFF6E7883, DUST = 0xFF4A4A4A;

    private static final int NOMINAL = 52;
    private static final int GAUGE_END = 11;
    private static final int BEAR_END = 20;
    private static final int LAND = 25;
    private static final int HOLD_END = 32;
    private static final int RELEASE = 40;
    private static final int HOOPS = 4;
    private static final int HOOP_SIDES = 22;
    private static final int COLUMN_SIDES = 14;
    private static final int CRACKS = 9;
    private static final int CRACK_POINTS = 3;
    private static final int FILINGS = 20;
    private static final int FILING_LIFE = 44;
    private static final double FLOOR_LIFT = 0.04;

    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final List<Filing> filings = new ArrayList<>();
    private final int gaugeEnd, bearEnd, landTick, holdEnd, releaseTick;

    // Radial floor cracks laid down at impact, each a short polyline.
    private Vec3[][] cracks;

    private float gauge;
    private float bear;
    private float load;
    private float creak; // hoop wobble energy, decays every tick
    private boolean bearing;
    private boolean pressed;
    private boolean lifted;

    HardPressFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Each beat keeps at least a two-tick gap after the previous one, so every act runs for at
        // least one tick even on short durations.
        this.gaugeEnd = Math.max(3, beat(GAUGE_END));
        this.bearEnd = Math.max(gaugeEnd + 2, beat(BEAR_END));
        this.landTick = Math.max(bearEnd + 2, beat(LAND));
        // Both late beats are capped against the duration so the hold and release happen before
        // the effect ends. With a very short duration the cap can win over the minimum gaps, so
        // these ticks are not guaranteed to be strictly ordered.
        this.holdEnd = Math.min(duration - 3, Math.max(landTick + 4, beat(HOLD_END)));
        this.releaseTick = Math.min(duration - 1, Math.max(holdEnd + 2, beat(RELEASE)));
        contactMove();
    }

    private int beat(int nominalTick) {
        // Rescales a tick from the 52-tick layout to the real duration, never below 1. For
        // example, duration 26 turns GAUGE_END 11 into round(5.5) = 6.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private AABB body() {
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
        }
        return drawnBox(user);
    }

    /** Posed target box, falling back to the plain target box. */
    private AABB victim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private float span() {
        AABB v = victim();
        return (float) Math.max(v.getXsize(), v.getZsize());
    }

    /** Top centre of the victim's box. */
    private Vec3 crown() {
        AABB v = victim();
        return new Vec3(targetCenter.x, v.maxY, targetCenter.z);
    }

    /**
     * Height of the column above the crown: 80% of the body height before
     * bearing starts, shrinking to 10% as the bear reaches full.
     */
    private double standoff() {
        AABB v = victim();
        // At bear 0 this gives 0.7 + 0.1 = 0.8 of the height; at bear 1 it gives 0.1. Values of
        // bear above 1 are clamped so the column never drops below the 10% floor.
        return v.getYsize() * 0.70 * (1.0 - Math.min(1f, bear))
                + v.getYsize() * 0.10;
    }

    private Vec3 hoopAt(int i) {
        // Stacked hoops ride the column above the body, topmost at index 0.
        double span = standoff() / HOOPS;
        return crown().add(0, standoff() - span * i, 0);
    }

    private float hoopRadius(int i) {
        // t runs from 0 for the top hoop to 1 for the bottom one, so the base radius goes from
        // 0.86 down to 0.68. Load then pulls every hoop in by 0.22. For span 1: the top hoop is
        // 0.473 unloaded and 0.352 at full load.
        float t = i / (float) Math.max(1, HOOPS - 1);
        float base = 0.86f - 0.18f * t;
        return span() * (base - 0.22f * load) * 0.55f;
    }

    @Override
    protected void onTick() {
        // Filings advance before the acts, so filings thrown this tick first move on the next one.
        advanceFilings();
        creak *= 0.88f;
        if (age == 1) begin();
        if (age <= gaugeEnd) gaugeAct();
        if (age > gaugeEnd && age < landTick) bearAct();
        // The pressed flag makes the impact fire exactly once, even though every later tick also
        // passes the age test.
        if (age >= landTick && !pressed) loadAct();
        if (age >= landTick && age <= holdEnd) holdAct();
        if (age > holdEnd) liftAct();
    }

    private void begin() {
        sound(targetCenter, SoundEvents.GRINDSTONE_USE, 0.45f, 0.70f);
        sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 0.55f);
        // Start the user's smash gesture so its impact lines up with the landing tick.
        smashSelf(Math.max(0, landTick - 1 - RigGestures.SMASH_TO_IMPACT));
    }

    /** Gauge beat: motes climb from the victim's body toward the column top. */
    private void gaugeAct() {
        gauge = Math.min(1f, gauge + 1f / Math.max(1, gaugeEnd));
        Vec3 crownLift = crown().add(0, standoff(), 0);
        for (int i = 0; i < 2; i++) {
            Vec3 p = onTargetBody();
            Vec3 pull = crownLift.subtract(p).scale(0.09);
            mote(p, pull.add(jitter(0.010)), 14 + rnd.nextInt(6),
                0.045f * scale, SILVER, STEEL, 0f, 0.92f);
        }
        if (age == 2 || age == Math.max(3, gaugeEnd - 1)) {
            sound(crownLift, SoundEvents.NETHERITE_BLOCK_BREAK, 0.25f, 1.30f);
        }
    }

    /** Bear beat: the column lowers while dust rolls outward along the ground. */
    private void bearAct() {
        bear = Math.min(1f, bear + 1f / Math.max(1, bearEnd - gaugeEnd));
        gauge = Math.min(1f, gauge + 0.05f);
        if (!bearing) {
            bearing = true;
            sound(body().getCenter(), SoundEvents.PISTON_CONTRACT, 0.55f, 0.55f);
            sound(crown(), SoundEvents.ANVIL_USE, 0.4f, 0.70f);
        }
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = targetCenter.add(out.scale(span() * (0.45 + rnd.nextDouble() * 0.25)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.10)),
                out.scale(0.035 + rnd.nextDouble() * 0.030).add(0, 0.020, 0),
                20 + rnd.nextInt(10), 0.26f, 0.035f, DUST, 0.30f, 0.0015f, 0.94f);
        }
        if (age % 4 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.020, 0).add(jitter(0.012)),
                12, 0.040f * scale, STEEL, SILVER, 0.004f, 0.96f);
        }
    }

    // ---- the impact --------------------------------------------------------

    /** Touchdown: strike, impact sounds, floor cracks, filings, shear motes and a dust ring. */
    private void loadAct() {
        pressed = true;
        bear = 1f;
        load = 1f;
        creak = 1f;
        strikeTarget(1.35f, React.CRUMPLE);
        traumaNear(0.48f, 30);
        Vec3 hit = impactPoint;
        sound(hit, SoundEvents.ANVIL_LAND, 0.85f, 0.62f);
        sound(hit, SoundEvents.MACE_SMASH_GROUND, 0.90f, 0.70f);
        sound(hit, SoundEvents.IRON_GOLEM_DAMAGE, 0.60f, 0.65f);
        sound(hit, SoundEvents.NETHERITE_BLOCK_BREAK, 0.55f, 0.55f);
        splitFloor();
        // Casing filings flung off the body.
        throwFilings(FILINGS);
        // Shear burst of bright motes around the aim.
        for (int i = 0; i < 26; i++) {
            Vec3 dir = aroundAim(rnd.nextDouble() * Math.PI * 2)
                .add(jitter(0.5)).normalize();
            mote(onTargetBody(), dir.scale(0.10 + rnd.nextDouble() * 0.22)
                    .add(0, 0.04, 0),
                16 + rnd.nextInt(10), 0.060f * scale,
                rnd.nextBoolean() ? WHITE : SILVER, STEEL, 0.022f, 0.95f);
        }
        // A ring of dust pushed outward along the floor.
        for (int i = 0; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = targetCenter.add(out.scale(span() * (0.50 + rnd.nextDouble() * 0.70)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.14)),
                out.scale(0.070 + rnd.nextDouble() * 0.050).add(0, 0.035, 0),
                26 + rnd.nextInt(14), 0.40f, 0.055f, DUST, 0.36f, 0.0018f, 0.93f);
        }
    }

    /** Hold: keep the victim pressed while the load eases toward a floor of 0.55. */
    private void holdAct() {
        pressTarget(0.85f);
        // Starting from 1, the load loses 3% per tick until it meets the 0.55 floor, which takes
        // about 20 ticks. The hold therefore usually ends before the floor is reached.
        load = Math.max(0.55f, load * 0.97f);
        // Keeps the hoops wobbling during the hold, since creak decays by 12% every tick in
        // onTick.
        creak = Math.max(creak, 0.45f);
        if (age == (landTick + holdEnd) / 2) {
            sound(crown(), SoundEvents.PISTON_EXTEND, 0.30f, 0.55f);
        }
        // Settling filings: grit sliding down as the weight bites in.
        if (age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.03, 0).add(jitter(0.010)),
                14, 0.040f * scale, FILING, STEEL, 0.006f, 0.97f);
        }
    }

    private void liftAct() {
        // Before releaseTick the load eases off slowly; after it, the load drops faster, so the
        // stack vanishes soon after the release sounds.
        float rate = age >= releaseTick ? 0.84f : 0.93f;
        load *= rate;
        bear *= 0.90f;
        gauge *= 0.90f;
        // The lifted flag keeps the release sounds from replaying.
        if (age == releaseTick && !lifted) {
            lifted = true;
            sound(crown(), SoundEvents.CHAIN_BREAK, 0.45f, 0.70f);
            sound(crown(), SoundEvents.ANVIL_PLACE, 0.35f, 0.85f);
        }
        if (load > 0.10f && age % 3 == 0) {
            // Motes drift upward off the body as the load lifts away.
            mote(onTargetBody(), new Vec3(0, 0.025, 0).add(jitter(0.012)),
                14, 0.035f * scale, STEEL, SILVER, -0.002f, 0.97f);
        }
    }

    /**
     * Nine radial cracks of three points each, spreading over the ground
     * from under the victim with a little random wobble.
     */
    private void splitFloor() {
        Vec3 hub = groundAt(targetCenter.x, targetCenter.z);
        cracks = new Vec3[CRACKS][CRACK_POINTS];
        for (int c = 0; c < CRACKS; c++) {
            // Cracks are spaced evenly, 40 degrees apart for nine cracks. Each gets up to 0.25 rad
            // of extra turn, so neighbours never cross.
            double a = (Math.PI * 2 / CRACKS) * c + rnd.nextDouble() * 0.25;
            // Each crack reaches between 0.9 and 1.8 spans from the hub, with its points at 1/3,
            // 2/3 and the full reach.
            double reach = span() * (0.90 + rnd.nextDouble() * 0.90);
            for (int p = 0; p < CRACK_POINTS; p++) {
                double k = (p + 1) / (double) CRACK_POINTS;
                // The wobble grows with distance, so the first segment stays close to the crack's
                // true angle.
                double wob = (rnd.nextDouble() - 0.5) * 0.30 * k;
                double x = hub.x + Math.cos(a + wob) * reach * k;
                double z = hub.z + Math.sin(a + wob) * reach * k;
                cracks[c][p] = groundAt(x, z).add(0, FLOOR_LIFT, 0);
            }
        }
    }

    private void throwFilings(int count) {
        Vec3 hub = crown();
        for (int i = 0; i < count; i++) {
            Filing f = new Filing();
            f.pos = onTargetBody();
            f.prev = f.pos;
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            f.vel = out.scale(0.09 + rnd.nextDouble() * 0.13)
                .add(0, 0.10 + rnd.nextDouble() * 0.09, 0);
            // Lean along the outward throw tilted upward; roll faces the crown.
            f.lean = out.add(0, 0.8, 0).normalize();
            // A filing spawned exactly at the crown would give a zero vector, and normalizing it
            // would yield NaN. The fixed X axis stands in for that case.
            f.roll = hub.subtract(f.pos).lengthSqr() > 1e-6
                ? hub.subtract(f.pos).normalize() : new Vec3(1, 0, 0);
            // Sizes spread between 0.05 and 0.10 before scaling.
            float shard = (float) (0.050 + rnd.nextDouble() * 0.050);
            f.size = shard * scale;
            // The floor height is measured once at spawn, so a filing lands on the surface under
            // its start point, not under where it comes to rest.
            f.floorY = surfaceUnder(f.pos.x, f.pos.z, victim().minY);
            filings.add(f);
        }
    }

    private void advanceFilings() {
        Iterator<Filing> it = filings.iterator();
        while (it.hasNext()) {
            Filing f = it.next();
            f.prev = f.pos;
            if (!f.down) {
                // Gravity is applied before drag, so the terminal fall speed stays bounded at
                // about 0.68 per tick.
                f.vel = f.vel.add(0, -0.032, 0).scale(0.955);
                f.pos = f.pos.add(f.vel);
                // Settle on the measured ground, lying nearly flat along the travel direction.
                if (f.pos.y <= f.floorY + f.size * 0.35) {
                    f.pos = new Vec3(f.pos.x, f.floorY + f.size * 0.35, f.pos.z);
                    f.down = true;
                    Vec3 flat = new Vec3(f.vel.x, 0, f.vel.z);
                    // Landed filings lean 0.14 upward so they lie almost flat. A filing falling
                    // straight down has no horizontal heading, so it falls back to the X axis.
                    f.lean = (flat.lengthSqr() < 1e-6 ? new Vec3(1, 0.14, 0)
                        : flat.normalize().add(0, 0.14, 0)).normalize();
                    f.vel = Vec3.ZERO;
                }
            }
            // Filings are dropped once their lifetime runs out.
            if (++f.age >= FILING_LIFE) it.remove();
        }
    }

    // ---- render ------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer lines, Vec3 cam, Vector3f left,
            Vector3f up, float time) {
        if (fade <= 0.03f) return;
        drawStack(lines, cam, time);
        drawColumn(lines, cam, left, up, time);
        drawEdge(lines, cam, left, up);
        drawFilings(lines, cam, time);
    }

    /** Four stacked hoops along the column plus a disc seated above the crown. */
    private void drawStack(VertexConsumer lines, Vec3 cam, float time) {
        // The hoops stay visible during the gauge, and again once the load takes over after gauge
        // has decayed.
        float show = Math.max(gauge, load);
        if (show <= 0.03f || dying) return;
        float a = show * fade;

        for (int i = 0; i < HOOPS; i++) {
            Vec3 ph = hoopAt(i);
            float base = hoopRadius(i);
            float falloff = 1f - i / (float) HOOPS;
            float strain = 1f + 0.04f * creak
                * (float) Math.sin(time * 0.9 + i * 1.3);
            float r = base * strain;
            float body = base * 0.10f;
            // Steel outer band with a thinner silver inner band.
            FxGeometry.ringDir(lines, cam, ph.x, ph.y, ph.z, UP,
                r, body, STEEL, 0.50f * a * (0.5f + 0.5f * falloff), HOOP_SIDES);
            FxGeometry.ringDir(lines, cam, ph.x, ph.y, ph.z, UP,
                r * 0.94f, base * 0.04f, SILVER, 0.65f * a * (0.5f + 0.5f * falloff), HOOP_SIDES);
        }

        // Disc capping the stack just above the crown.
        Vec3 face = crown().add(0, span() * 0.06 + standoff() * 0.10, 0);
        FxGeometry.disc(lines, cam, face, UP, span() * (0.52f - 0.08f * load),
            COLUMN_SIDES, WHITE, STEEL, 0.30f * a, 0.05f * a);
    }

    /**
     * The press column from its top down to the crown, with a bright core
     * and a star glint at its foot once the load has landed.
     */
    private void drawColumn(VertexConsumer lines, Vec3 cam, Vector3f left,
            Vector3f up, float time) {
        // Before impact the column is shown at 70% of the bear, and the landed load then brightens
        // it to full.
        float show = Math.max(bear * 0.70f, load);
        if (show <= 0.04f || dying) return;
        float a = show * fade;
        Vec3 top = crown().add(0, standoff(), 0);
        Vec3 bottom = crown().add(0, 0.05, 0);
        // Outer shell, widening at the foot under load.
        FxGeometry.cylinder(lines, cam, top, bottom,
            span() * 0.30f, span() * (0.46f + 0.10f * load), COLUMN_SIDES,
            SILVER, STEEL, 0.14f * a, 0.34f * a);
        // Bright core along the column's axis.
        FxGeometry.cylinder(lines, cam, top, bottom,
            span() * 0.10f, span() * 0.16f, COLUMN_SIDES,
            WHITE, SILVER, 0.30f * a, 0.55f * a);
        // Glint at the foot, sized by the load.
        if (load > 0.08f) {
            float glareR = span() * 0.30f * load;
            Vec3 glare = bottom.add(0, glareR + span() * 0.05, 0);
            FxGeometry.starBurst(lines, cam, left, up,
                glare.x, glare.y, glare.z, glareR, span() * 0.07f, 4,
                WHITE, SILVER, 0.32f * load * fade, time * 0.12f);
        }
    }

    /**
     * Outline flowing along the user's own box from the end of the gauge
     * beat, following the bear and load strength.
     */
    private void drawEdge(VertexConsumer lines, Vec3 cam, Vector3f left, Vector3f up) {
        // The outline starts at the end of the gauge beat, matching the moment bearing begins.
        if (age < gaugeEnd || dying) return;
        float a = Math.max(bear, load) * fade;
        if (a <= 0.04f) return;
        // Prefer the posed box so the outline follows the user's pose.
        AABB posed = posedUserBox();
        AABB b = posed != null ? posed : body();
        float w = (float) Math.max(b.getXsize(), b.getZsize()) * 0.07f;
        boolean anchored = edgeFlow(lines, cam, left, up, 1, 240L, w,
            STEEL, SILVER, 0.80f * a);
        // When the first edgeFlow call reports it is not anchored, it is retried with the opposite
        // direction argument.
        if (!anchored) {
            edgeFlow(lines, cam, left, up, -1, 240L, w,
                STEEL, SILVER, 0.80f * a);
        }
    }

    /** Filing shards, interpolated between ticks and fading over their lifetime. */
    private void drawFilings(VertexConsumer lines, Vec3 cam, float time) {
        if (filings.isEmpty()) return;
        // Fraction of the way between the last tick and the next, clamped to 0..1 so interpolation
        // never overshoots.
        double sub = Math.max(0.0, Math.min(1.0, time - age));
        for (Filing f : filings) {
            float life = 1f - f.age / (float) FILING_LIFE;
            if (life <= 0f) continue;
            Vec3 at = f.prev.lerp(f.pos, sub);
            FxGeometry.shard(lines, cam, at, at.add(f.lean.scale(f.size * 2.0)),
                f.size * 0.5f, f.roll, GUNMETAL, SILVER, 0.75f * life * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left,
            Vector3f up, float time) {
        if (fade <= 0.03f) return;
        // Dark dome over the crown, scaled by the load.
        if (load > 0.05f) {
            float r = span() * 0.46f * load;
            Vec3 dome = crown().add(0, r * 0.85, 0);
            FxGeometry.sphereBand(fog, cam, dome, UP, r,
                -POLE, 0f, 2, 14, GUNMETAL, DUST, 0.55f * load * fade, 0.25f * load * fade);
        }
        // Cracks exist only after the impact has run splitFloor.
        if (cracks == null) return;
        // Crack grooves tapering from the hub outward; alpha never drops below a quarter of full while visible.
        float a = 0.70f * Math.max(load, 0.25f) * fade;
        if (a <= 0.03f) return;
        Vec3 hub = groundAt(targetCenter.x, targetCenter.z).add(0, FLOOR_LIFT, 0);
        for (Vec3[] crack : cracks) {
            Vec3 prev = hub;
            for (int p = 0; p < crack.length; p++) {
                Vec3 next = crack[p];
                // Width and alpha taper linearly along each crack. With three points the factors
                // are 1, 2/3 and 1/3 at segment starts, and reach 0 at the tip.
                float k0 = 1f - p / (float) crack.length;
                float k1 = 1f - (p + 1) / (float) crack.length;
                double w0 = span() * 0.10 * k0, w1 = span() * 0.10 * k1;
                Vec3 s0 = sideOf(next.subtract(prev)).scale(w0);
                Vec3 s1 = sideOf(next.subtract(prev)).scale(w1);
                FxGeometry.quadShaded(fog, cam,
                    prev.x - s0.x, prev.y, prev.z - s0.z, DUST, a * k0,
                    prev.x + s0.x, prev.y, prev.z + s0.z, DUST, a * k0,
                    next.x + s1.x, next.y, next.z + s1.z, GUNMETAL, a * k1,
                    next.x - s1.x, next.y, next.z - s1.z, GUNMETAL, a * k1);
                prev = next;
            }
        }
    }

    /** Horizontal unit vector perpendicular to the segment's ground direction. */
    private static Vec3 sideOf(Vec3 seg) {
        Vec3 flat = new Vec3(seg.x, 0, seg.z);
        // A zero-length horizontal segment cannot be normalized, so it falls back to the X axis
        // and the side becomes Z.
        Vec3 f = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        return new Vec3(-f.z, 0, f.x);
    }

    private static final class Filing {
        Vec3 pos, prev, vel, lean, roll;
        double floorY;
        float size;
        int age;
        boolean down;
    }
}
