package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Horn Leech: the user drives its horn into the target, draws sap up through the bore
 * into its skull, then peels the horn back out and scatters spent leaves from the wound.
 */
final class HornLeechFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int BONE = 0xFFEDE6C8;  // horn flank, lit
    private static final int BONE_DARK = 0xFF9A8F6A;  // horn flank, shadow
    private static final int BORE = 0xFF2B2A20;  // dark bore at the horn tip
    private static final int SAP = 0xFF62DE3E;  // sap green
    private static final int SAP_PALE = 0xFFD8FFB0;  // lit sap
    private static final int SAP_DEEP = 0xFF1E6A14;  // deep sap
    private static final int LEAF = 0xFF3FA02A;  // spent leaf face
    private static final int LEAF_PALE = 0xFFB6E88A;  // spent leaf edge
    private static final int DULL = 0xFF6E6E68;  // drained target haze

    // ---- beats ----
    private static final int GREEN_END = 12; // horn slides in, sap crawls the bore
    private static final int GORE_TICK = 22; // the gore lands, sap floods the wound
    private static final int DRINK_END = 38; // end of the sucking
    private static final int PULL_TICKS = 6;  // peel time (scaled)
    private static final int MOVE_END = 50; // full-length cast the beats are designed for

    // ---- geometry ----
    private static final int HORN_SIDES = 10;
    private static final int HORN_SEGS = 4;
    private static final int SLOT_SIDES = 2;  // sides left open as the bore slot
    private static final int MOUTH_SIDES = 10;
    private static final float BEAD_TICKS = 7f; // sap crawl time up the horn
    private static final int MAX_BEADS = 14;
    private static final int BEAD_SIDES = 7;
    private static final int LEAVES = 24;
    private static final int LEAF_LIFE = 12;
    private static final int DULL_BANDS = 3;

    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A bead of sap crawling the bore toward the skull. */
    private static final class Bead {
        int born;
        float wobble; // radial wobble phase so the line isn't a straight tube
    }

    /** One spent leaf, hurled on the peel. */
    private static final class Blade {
        Vec3 pos, prev, vel, face;
        double yaw, spin;
        float size;
        int age, life;
    }

    private final Entity user;
    private final List<Bead> beads = new ArrayList<>();
    private final List<Blade> blades = new ArrayList<>();
    private final Vec3 lateral;
    /** Ground level under the target — the leaves settle on it, not through it. */
    private final double floorY;
    /** Time-warp scale for the beats — see {@link #beat}. */
    private final float beatScale;
    // Animated state.
    private float grow, greenFront, fill, drain, woundGlow, pull;
    private boolean gored, pulled;
    /** World point where the horn met the target. */
    private Vec3 gorePoint;

    HornLeechFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        floorY = targetBox.minY;
        this.user = user;
        Vec3 s = dir.cross(UP);
        // dir is parallel to world up when the aim is vertical, so the cross product collapses;
        // any horizontal unit axis is used instead so lateral is never a zero or NaN vector.
        this.lateral = s.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s.normalize();
        // The design beats assume a full 50-tick cast; shorter casts compress the beats,
        // down to 40% of their design length.
        this.beatScale = Math.max(0.40f, Math.min(1f, duration / (float) MOVE_END));
    }

    /** A design beat, time-warped by {@link #beatScale} and floored at one tick so the
     *  ramps that divide by it stay finite. */
    private int beat(int designTick) {
        // Example: with beatScale 0.4 the gore tick 22 becomes round(8.8) = 9 and the drink end 38
        // becomes 15. The floor of one keeps ramps like 1f / beat(GREEN_END) from dividing by zero
        // when a design tick rounds to zero.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    /** Time for a bead to crawl from tip to skull, warped like the beats. */
    private float beadTicks() {
        // Floored at two ticks so the bead progress (t - born) / beadTicks() never divides by a
        // near-zero value on very short casts; at the minimum scale the crawl is 7 * 0.4 = 2.8
        // ticks.
        return Math.max(2f, BEAD_TICKS * beatScale);
    }

    /** The peel window, warped like the beats. */
    private float pullTicks() {
        // Same floor as the bead crawl: the peel ramp adds 1 / pullTicks() per tick, so at least
        // two ticks means at least two steps to reach full pull. At scale 0.4 it is 6 * 0.4 = 2.4
        // ticks.
        return Math.max(2f, PULL_TICKS * beatScale);
    }

    /** The user's drawn body box: the entity when it exists, else a fixed box at the source. */
    private AABB body() {
        // When the user is gone, a 1 x 1.5 x 1 box sits around the source point, with the source
        // half a block below its top, so the horn still has a body to measure.
        return (user == null || user.isRemoved()) ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /** The head bone's live world position, or null when the user has no rigged head. */
    private Vec3 liveHead() {
        Entity u = userEntity();
        return u == null ? null : RigPose.part(u.getId(), PokemonRig.Role.HEAD);
    }

    private Vec3 hornBase(AABB b) {
        Vec3 p = liveHead();
        if (p != null) return p;
        // Fallback: forward along the aim and up from the box centre.
        return b.getCenter().add(dir.scale(b.getXsize() * 0.30)).add(0, b.getYsize() * 0.28, 0);
    }

    private double hornLength(AABB b) {
        // Length scales with body size.
        return Math.max(1.5, Math.max(b.getYsize(), b.getXsize()) * 0.8);
    }

    /** Aim of the horn at tick t: dips toward the target over the first beat, then holds
     *  level with a slight downward tilt. */
    private Vec3 hornAim(float t) {
        int green = beat(GREEN_END);
        double p;
        if (t <= green) {
            // Smoothstep on k in [0, 1]: the pitch eases from 0.30 rad above level to 0.30 - 0.36
            // = -0.06 rad below it, which matches the held value after the beat, so there is no
            // jump at the boundary.
            double k = Math.min(1.0, (double) t / green);
            double s = k * k * (3 - 2 * k);
            p = 0.30 - 0.36 * s; // from slightly up to slightly down
        } else {
            p = -0.06;
        }
        // Pitch p is applied by mixing the aim direction with world up. This assumes dir is
        // roughly horizontal; the result is renormalized either way.
        return dir.scale(Math.cos(p)).add(0, Math.sin(p), 0).normalize();
    }

    /** Base of the horn. With a live head the base is the head itself; otherwise it is
     *  pulled back along the aim by the peel and, once gored, drawn toward the gore point. */
    private Vec3 boreBase(float t) {
        AABB b = body();
        double len = hornLength(b);
        Vec3 skull = hornBase(b);
        // A rigged head anchors the horn base exactly; the peel and gore offsets below only apply
        // to the fallback box-based horn.
        if (liveHead() != null) return skull;
        Vec3 reach = hornAim(t).scale(len * pull * 0.55);
        if (!gored) return skull.subtract(reach);
        // Tip pinned to the goring point; the base follows (clamped to half a horn length).
        Vec3 fromTip = gorePoint().subtract(hornAim(t).scale(len * Math.min(1f, grow)));
        Vec3 fromSkull = fromTip.subtract(skull);
        double n = fromSkull.length();
        // Example: a 2.0 horn may shift its base at most 1.0 toward the pinned tip, so a far gore
        // point stretches the horn rather than tearing the base away from the body.
        if (n > len * 0.5) fromSkull = fromSkull.scale(len * 0.5 / n);
        return skull.add(fromSkull).subtract(reach);
    }

    private Vec3 boreTip(float t) {
        AABB b = body();
        Vec3 base = boreBase(t);
        // With a live head the tip sits on the gore point and slides back toward the head as pull
        // rises; at full pull it is still 15% of the way out, because 1 - 0.85 = 0.15.
        if (liveHead() != null && gored) return base.lerp(gorePoint(), 1.0 - pull * 0.85);
        return base.add(hornAim(t).scale(hornLength(b) * Math.min(1f, grow)));
    }

    private float boreRadius(AABB b) {
        return (float) (hornLength(b) * 0.095);
    }

    /** Where the horn bit the target; the impact point until the gore lands. */
    private Vec3 gorePoint() {
        return gorePoint != null ? gorePoint : impactPoint;
    }

    @Override
    protected void onMissed() {
        // Once gored, the wound follows the moved impact point.
        if (gored) gorePoint = impactPoint;
    }

    // ==================== simulation ====================

    @Override
    protected void onTick() {
        // Decays about 10% per tick from 1 at the gore, so the burst ring drops below its 0.03
        // draw threshold after roughly 33 ticks.
        woundGlow *= 0.9f;
        // Leaves and beads advance before the beat logic, so anything spawned this tick first
        // moves on the next tick. Blades keep prev equal to pos for their first frame.
        advanceBlades();
        advanceBeads();
        AABB b = body();
        Vec3 skull = b.getCenter();

        // --- aim-in + growth (sap crawls the bore as the horn extends) ---
        if (age <= beat(GREEN_END)) {
            grow = Math.min(1f, grow + 1f / beat(GREEN_END));
            gatherSelf(0.6f);
            greenFront = Math.min(1f, greenFront + 1f / beat(GREEN_END));
            if (age == 1) {
                sound(skull, SoundEvents.MOSS_BREAK, 0.9f, 0.7f);
                sound(skull, SoundEvents.AMETHYST_BLOCK_PLACE, 0.7f, 0.55f);
                sound(skull, SoundEvents.CAVE_VINES_BREAK, 0.7f, 0.9f); // wet horn
            }
            if (age % 3 == 0) { // the drill's idle grind
                sound(skull, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.3f, 0.7f + greenFront * 0.8f);
            }
            // Sap fringe riding the advancing tip: the bore loads as it drills.
            Vec3 tipNow = boreBase(age).add(hornAim(age).scale(hornLength(b) * grow * greenFront));
            for (int i = 0; i < 2; i++) {
                mote(tipNow.add(jitter(0.10)), hornAim(age).scale(0.05).add(jitter(0.02)),
                        10 + rnd.nextInt(6), 0.05f, SAP, SAP_PALE, -0.002f, 0.95f);
            }
        }

        // --- thrust + the gore ---
        if (age > beat(GREEN_END) && age < beat(GORE_TICK)) {
            grow = 1f; greenFront = 1f;
            braceSelf(0.55f);
            // Runs once, on the first thrust tick. If the scaled gore tick is only one past the
            // green end, this window is empty and the thrust sounds never play.
            if (age == beat(GREEN_END) + 1) {
                sound(skull, SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.8f);
                sound(skull, SoundEvents.VINE_STEP, 0.6f, 0.7f);
            }
            if (age % 3 == 0) { // sap glistening at the tip, ready to load
                Vec3 tip = boreTip(age);
                mote(tip.add(jitter(0.08)), new Vec3(0, -0.06, 0).add(jitter(0.02)),
                        12, 0.05f, SAP, SAP_DEEP, 0.02f, 0.96f);
                sound(tip, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.28f, 1.2f + rnd.nextFloat() * 0.3f);
            }
        }

        // This fires once, on the first tick at or past the scaled gore tick, so a skipped exact
        // tick still gores. The gored flag keeps it from repeating.
        if (age >= beat(GORE_TICK) && !gored) {
            gored = true;
            gorePoint = impactPoint;
            woundGlow = 1f;
            headbuttSelf(0f);
            strikeTarget(1.4f, React.COWER);
            traumaNear(0.75f, 34);

            sound(gorePoint(), SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.7f);
            sound(gorePoint(), SoundEvents.SPLASH_POTION_BREAK, 0.85f, 0.75f);
            sound(gorePoint(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.8f, 0.5f); // enamel crack

            // The gore burst: sap flecks blasting off the wound.
            for (int i = 0; i < 24; i++) {
                Vec3 o = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.4)).normalize();
                mote(gorePoint(), o.scale(0.14 + rnd.nextDouble() * 0.26).add(0, 0.10, 0),
                        14 + rnd.nextInt(10), 0.06f, rnd.nextBoolean() ? SAP : SAP_PALE, SAP_DEEP,
                        0.02f, 0.95f);
            }
        }

        // --- the drain ---
        if (gored && age < beat(DRINK_END)) {
            pressTarget(0.45f); // leaning into it while it sucks
            // The divisor is clamped to at least one because at the minimum scale both beats can
            // round close together. Example: scale 0.4 gives 15 - 9 = 6 ticks to full drain.
            drain = Math.min(1f, drain + 1f / Math.max(1, beat(DRINK_END) - beat(GORE_TICK)));
            // A new bead every other tick, up to MAX_BEADS in flight.
            if (beads.size() < MAX_BEADS && age % 2 == 0) {
                Bead bd = new Bead();
                bd.born = age;
                bd.wobble = rnd.nextFloat() * (float) (Math.PI * 2);
                beads.add(bd);
            }
            if (age == beat(GORE_TICK) + 1) {
                sound(hornBase(b), SoundEvents.HONEY_DRINK, 0.7f, 0.85f);
            }
            if (age % 5 == 0) { // the bubbling suck
                sound(hornBase(b), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 0.6f + rnd.nextFloat() * 0.25f);
            }
            if (age % 3 == 0) { // seeping wound
                sound(gorePoint(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.30f, 0.7f + rnd.nextFloat() * 0.3f);
                puff(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.01)), 20, 0.24f, 0.02f, DULL, 0.20f);
            }
        }

        // --- the peel ---
        if (gored && age >= beat(DRINK_END)) {
            // The peel starts only after a gore. If the cast ends before the gore, the horn never
            // retracts through this path.
            pull = Math.min(1f, pull + 1f / pullTicks());
            // The pulled latch makes the rip sounds and the leaf burst happen exactly once, on the
            // first peel tick.
            if (!pulled) {
                pulled = true;
                woundGlow = Math.max(woundGlow, 0.8f);
                recoilSelf(0.4f, 2.0f);
                sound(gorePoint(), SoundEvents.AZALEA_LEAVES_BREAK, 0.95f, 0.8f); // rip
                sound(gorePoint(), SoundEvents.GRASS_BREAK, 0.85f, 1.1f);
                sound(gorePoint(), SoundEvents.WIND_CHARGE_THROW, 0.6f, 1.35f);
                throwLeaves();
            }
            // The sap recedes out of the bore once the horn is fully out.
            if (pull >= 1f) greenFront = Math.max(0f, greenFront - 0.06f);
            if (age % 6 == 0) {
                sound(gorePoint(), SoundEvents.VINE_BREAK, 0.35f, 1.2f + rnd.nextFloat() * 0.4f);
            }
        }
    }

    private void throwLeaves() {
        for (int i = 0; i < LEAVES; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Blade bl = new Blade();
            bl.pos = gorePoint().add(jitter(0.2));
            bl.prev = bl.pos;
            // The leaves fan out around the aim axis, with a slight backward push toward the user
            // and an upward lift of 0.08 to 0.22 per tick.
            bl.vel = aroundAim(ang).scale(0.16 + rnd.nextDouble() * 0.26)
                    .add(dir.scale(-0.05)).add(0, 0.08 + rnd.nextDouble() * 0.14, 0);
            // The face is set 1.2 rad ahead of the launch angle, so each leaf's flat side is not
            // aligned with its flight direction.
            bl.face = aroundAim(ang + 1.2);
            bl.size = 0.16f + rnd.nextFloat() * 0.14f;
            bl.yaw = rnd.nextDouble() * Math.PI * 2;
            bl.spin = (rnd.nextDouble() - 0.5) * 0.5;
            bl.life = LEAF_LIFE;
            blades.add(bl);
        }
    }

    private void advanceBeads() {
        if (beads.isEmpty()) return;
        Vec3 skull = hornBase(body());
        var it = beads.iterator();
        while (it.hasNext()) {
            Bead bd = it.next();
            // Bead age is measured in whole ticks against the fractional crawl time, so the
            // arrival lands on the first tick at or past it. Each arrival raises fill by 0.09, so
            // 12 arrivals fill it completely.
            if (age - bd.born >= beadTicks()) {
                // Bead arrives at the skull: the fill rises and a few motes pop.
                fill = Math.min(1f, fill + 0.09f);
                sound(skull, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.3f, 1.0f + fill * 0.7f);
                for (int i = 0; i < 3; i++) {
                    mote(skull.add(jitter(0.12)), jitter(0.03).add(0, 0.03, 0),
                            10, 0.045f, SAP_PALE, SAP, -0.002f, 0.95f);
                }
                it.remove();
            }
        }
    }

    private void advanceBlades() {
        var it = blades.iterator();
        while (it.hasNext()) {
            Blade bl = it.next();
            bl.prev = bl.pos;
            // Gravity of 0.016 is applied before drag of 0.95, so the fall speed approaches about
            // 0.3 per tick.
            bl.vel = bl.vel.add(0, -0.016, 0).scale(0.95);
            bl.pos = bl.pos.add(bl.vel).add(lateral.scale(Math.sin(bl.yaw) * 0.02));
            bl.yaw += bl.spin;
            // The leaf is clamped to 0.05 above the target's feet instead of bouncing. The floor
            // is fixed at construction, so it is never updated if the target moves.
            if (bl.pos.y < floorY + 0.05) bl.pos = new Vec3(bl.pos.x, floorY + 0.05, bl.pos.z);
            bl.age++;
            if (bl.age >= bl.life) it.remove();
        }
    }

    // ==================== render ====================

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderSap(buf, cam, camLeft, camUp, t);
        renderBeads(buf, cam, t);
        renderWound(buf, cam, camLeft, camUp, t);
        renderFill(buf, cam);
        renderLeafEdges(buf, cam, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The horn is hidden until it has grown past 2% so that an almost zero-length axis is not
        // drawn. renderHorn also rejects degenerate axes.
        if (grow > 0.02f && !dying) renderHorn(fog, cam, t);
        renderLeaves(fog, cam, t);
        renderDrain(fog, cam);
    }

    /** The horn: a tapering cone of shaded facets with an open slot along one side,
     *  capped by a dark bore at the tip. */
    private void renderHorn(VertexConsumer fog, Vec3 cam, float t) {
        if (liveHead() != null) return; // a rigged head draws its own horn
        AABB b = body();
        Vec3 g = boreBase(t), tip = boreTip(t);
        Vec3 axis = tip.subtract(g);
        if (axis.lengthSqr() < 1e-6) return;
        Vec3 d = axis.normalize();
        // This builds a frame perpendicular to the horn axis. If the horn points straight up, up
        // projects to zero and lateral stands in.
        Vec3 u = UP.subtract(d.scale(UP.dot(d)));
        u = u.lengthSqr() < 1e-6 ? lateral : u.normalize();
        Vec3 w = d.cross(u).normalize();
        float rOut = boreRadius(b);
        float a = 0.8f * fade;
        double len = axis.length();

        for (int seg = 0; seg < HORN_SEGS; seg++) {
            double k0 = seg / (double) HORN_SEGS, k1 = (seg + 1) / (double) HORN_SEGS;
            Vec3 c0 = g.add(d.scale(len * k0)), c1 = g.add(d.scale(len * k1));
            float r0 = rOut * (1 - 0.45f * (float) k0), r1 = rOut * (1 - 0.45f * (float) k1);
            for (int s = 0; s < HORN_SIDES; s++) {
                // Sides 0 and 1 are skipped, which leaves an open slot. Through it the sap drawn
                // in the core pass shows inside the horn.
                if (s < SLOT_SIDES) continue; // the open slot sides
                // The angle is offset by one side so that the slot is centred on the +u direction
                // (upward), not starting at it.
                double t0 = (Math.PI * 2 / HORN_SIDES) * (s - 1.0), t1 = t0 + Math.PI * 2 / HORN_SIDES;
                // The facet is lit by how closely it faces up or down, using |cos|. Side facets
                // get 0.45 shading, and the top and bottom facets approach full BONE.
                float shade = 0.45f + 0.55f * (float) Math.abs(Math.cos(t0));
                int col = FxGeometry.lerpColor(BONE_DARK, BONE, shade);
                Vec3 p00 = ring(c0, u, w, r0, t0), p01 = ring(c0, u, w, r0, t1);
                Vec3 p11 = ring(c1, u, w, r1, t1), p10 = ring(c1, u, w, r1, t0);
                FxGeometry.quadFace(fog, cam, p00.x, p00.y, p00.z, p01.x, p01.y, p01.z, p11.x, p11.y, p11.z,
                        p10.x, p10.y, p10.z, col, a);
            }
        }
        // The tip cap and the short dark bore behind it.
        float rTip = rOut * 0.55f;
        FxGeometry.disc(fog, cam, tip, d, rTip, HORN_SIDES, BORE, BONE_DARK, 0.95f * fade, 0.95f * fade);
        FxGeometry.cylinder(fog, cam, tip.subtract(d.scale(rTip * 1.4)), tip, rTip * 0.55f, rTip * 0.55f,
                HORN_SIDES, BORE, BORE, 0.9f * fade, 0.9f * fade);
    }

    private static Vec3 ring(Vec3 c, Vec3 u, Vec3 w, float r, double ang) {
        return c.add(u.scale(Math.cos(ang) * r)).add(w.scale(Math.sin(ang) * r));
    }

    /** The sap: a green run inside the bore from the base up to the current front. */
    private void renderSap(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (grow <= 0.02f || greenFront <= 0.02f || dying) return;
        Vec3 g = boreBase(t), tip = boreTip(t);
        Vec3 front = g.add(tip.subtract(g).scale(greenFront));
        float r = boreRadius(body()) * 0.42f;
        // The sap run inside the bore (deep green tube + pale core line).
        FxGeometry.cylinder(buf, cam, g, front, r, r * 0.6f, 8, SAP_DEEP, SAP, 0.55f * fade, 0.85f * fade);
        FxGeometry.segment(buf, cam, camLeft, camUp, g, front, r * 0.7f, SAP_PALE, 0.7f * fade);
        // A pale cap at the tip once the sap reaches it.
        if (greenFront >= 0.98f) {
            FxGeometry.disc(buf, cam, tip.add(dir.scale(0.01)), dir, r * 1.5f, 8, SAP_PALE, SAP, 0.5f * fade, 0f);
        }
    }

    /** Drained beads: green blobs crawling up the bore from tip to skull, each with a
     *  pale rim ring. */
    private void renderBeads(VertexConsumer buf, Vec3 cam, float t) {
        if (beads.isEmpty()) return;
        Vec3 g = boreBase(t), tip = boreTip(t);
        Vec3 axis = g.subtract(tip); // tip → skull
        Vec3 w = axis.cross(UP);
        w = w.lengthSqr() < 1e-6 ? lateral : w.normalize();
        float r = boreRadius(body());
        for (Bead bd : beads) {
            // The clamp keeps a bead drawn at the skull end during the partial frame before
            // advanceBeads removes it.
            float k = Math.max(0f, Math.min(1f, (t - bd.born) / beadTicks()));
            Vec3 c = tip.add(axis.scale(k)).add(w.scale(Math.sin(bd.wobble + t * 0.5) * r * 0.2));
            float pulse = 1f + 0.14f * (float) Math.sin(bd.wobble + t * 0.8);
            // Rounded blob: a 3-band sphere.
            FxGeometry.sphereBand(buf, cam, c, UP, r * 1.25f * pulse, -POLE, POLE, 3, BEAD_SIDES, SAP, SAP_PALE, 0.95f * fade, 1.0f * fade);
            FxGeometry.ring(buf, cam, c.x, c.y, c.z, r * 1.45f, 0.05f, SAP_PALE, 0.75f * fade, 14);
        }
    }

    /** The wound: a burst ring at the hit point, a sap glow while it sucks, and a
     *  shrinking tear as the horn peels out. */
    private void renderWound(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!gored) return;
        Vec3 at = gorePoint();
        if (woundGlow > 0.03f) { // gore burst ring (camera-facing, expands as it fades)
            // The ring starts at half the base radius and grows to 1.9 times it as the glow fades.
            // Example: a base of 0.7 grows from 0.35 to about 1.33.
            float r = (float) (Math.max(0.7, targetBox.getSize() * 0.4) * (0.5 + (1f - woundGlow) * 1.4));
            MoveFxDraw.camRing(buf, cam, camLeft, camUp, at, r, 0.14f, SAP_PALE, 0.7f * woundGlow * fade, 22);
        }
        if (drain > 0.05f && pull < 1f) { // sap glow at the wound while it sucks
            float pulse = 0.55f + 0.45f * (float) Math.sin(t * 0.5);
            FxGeometry.disc(buf, cam, at.subtract(dir.scale(0.05)), dir,
                    boreRadius(body()) * 1.8f, 10, SAP_PALE, SAP_DEEP, 0.6f * pulse * drain * fade, 0f);
        }
        if (pull > 0.02f) { // the tear, shrinking as the horn comes out
            FxGeometry.disc(buf, cam, at.subtract(dir.scale(0.04)), dir,
                    boreRadius(body()) * 2.2f * (1f - pull * 0.8f), 10, SAP, LEAF, 0.75f * pull * fade, 0.1f * fade);
        }
    }

    /** The user filling up: a green column hanging down from the skull that lengthens as
     *  beads land, a ring at its lower end, and a faint body glow. */
    private void renderFill(VertexConsumer buf, Vec3 cam) {
        if (fill <= 0.03f || dying) return;
        AABB b = body();
        double w = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        Vec3 top = hornBase(b); // the skull level
        double h = b.getYsize() * fill;
        // Green column growing down from the skull.
        FxGeometry.cylinder(buf, cam, top, top.subtract(0, h, 0),
                (float) (w * 0.9), (float) (w * 1.05), 10, SAP_PALE, SAP_DEEP, 0.30f * fill * fade, 0.06f * fill * fade);
        FxGeometry.ring(buf, cam, top.x, top.y - h, top.z, (float) (w + 0.2), 0.22f, SAP_PALE, 0.7f * fill * fade, 24);
        // A faint body glow while full.
        FxGeometry.sphereBand(buf, cam, b.getCenter(), UP, (float) Math.max(0.5, b.getSize() * 0.55),
                -POLE, POLE, 3, 10, SAP_DEEP, SAP, 0.10f * fill * fade, 0.16f * fill * fade);
    }

    /** The drain on the target: a dull haze sphere + bands around its body while it's
     *  being sucked. */
    private void renderDrain(VertexConsumer fog, Vec3 cam) {
        if (drain <= 0.05f) return;
        float r = (float) Math.max(0.5, targetBox.getSize() * 0.55);
        FxGeometry.sphereBand(fog, cam, targetCenter, UP, r, -POLE, POLE, 3, 10,
                DULL, DULL, 0.24f * drain * fade, 0.16f * drain * fade);
        for (int i = 0; i < DULL_BANDS; i++) {
            double y = targetBox.minY + targetBox.getYsize() * (0.25 + i * 0.28);
            FxGeometry.ring(fog, cam, targetCenter.x, y, targetCenter.z,
                    (float) (Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 + 0.22), 0.28f,
                    DULL, 0.42f * drain * fade, 24);
        }
    }

    /** The spent leaves (fog): flat green blades tumbling out of the wound. */
    private void renderLeaves(VertexConsumer fog, Vec3 cam, float t) {
        if (blades.isEmpty()) return;
        // t is the tick age plus the partial-frame fraction. Clamping to [0, 1] stops
        // extrapolation if the render time runs ahead of or behind the simulated age.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Blade bl : blades) {
            Vec3 c = bl.prev.lerp(bl.pos, partial);
            float life = 1f - bl.age / (float) bl.life;
            // Each leaf is a kite-shaped quad: base, a side point each way at mid-length, tip.
            double yaw = bl.yaw + bl.spin * partial;
            Vec3 side = bl.face.scale(Math.cos(yaw)).add(UP.scale(Math.sin(yaw) * 0.5));
            side = side.lengthSqr() < 1e-6 ? bl.face : side.normalize();
            Vec3 nrm = side.cross(UP);
            // When the blade points straight up, the cross product vanishes and the unscaled
            // lateral is used, so such a leaf draws at unit half-width rather than size-scaled.
            nrm = nrm.lengthSqr() < 1e-6 ? lateral : nrm.normalize().scale(bl.size * 0.42);
            Vec3 tip = c.add(side.scale(bl.size * 1.3));
            Vec3 la = c.add(side.scale(bl.size * 0.5)).subtract(nrm);
            Vec3 lb = c.add(side.scale(bl.size * 0.5)).add(nrm);
            // The opacity holds at full for the first 60% of life, then ramps out, because life *
            // 2.5 stays at 1 or above until life falls to 0.4.
            FxGeometry.quadFace(fog, cam, c.x, c.y, c.z, la.x, la.y, la.z, tip.x, tip.y, tip.z,
                    lb.x, lb.y, lb.z, LEAF, 0.9f * Math.min(1f, life * 2.5f) * fade);
        }
    }

    private void renderLeafEdges(VertexConsumer buf, Vec3 cam, float t) {
        if (blades.isEmpty()) return;
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Blade bl : blades) {
            Vec3 c = bl.prev.lerp(bl.pos, partial);
            float life = 1f - bl.age / (float) bl.life;
            double yaw = bl.yaw + bl.spin * partial;
            // This repeats the orientation math from renderLeaves so the pale edge shard lines up
            // with the kite face drawn in the fog pass.
            Vec3 side = bl.face.scale(Math.cos(yaw)).add(UP.scale(Math.sin(yaw) * 0.5));
            side = side.lengthSqr() < 1e-6 ? bl.face : side.normalize();
            FxGeometry.shard(buf, cam, c, c.add(side.scale(bl.size * 1.2)), bl.size * 0.09f,
                    LEAF_PALE, SAP_PALE, 0.5f * Math.min(1f, life * 2f) * fade);
        }
    }
}
