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

/** Drill Peck - one giant bone drill bill bores into the foe. */
final class DrillPeckFx extends AbstractMoveFx {

    private static final int BONE = 0xFFF6F9FF;        // bone-white
    private static final int BONE_DEEP = 0xFFB9C4D2;   // shaded bone
    private static final int WIND = 0xFFCBDAE6;        // wind-charge gust
    private static final int WIND_DEEP = 0xFF6D808F;   // deep gust shade
    private static final int SEAM_RED = 0xFFE83A2E;    // tip seam
    private static final int FEATHER = 0xFFEAF1F8;     // pale feather vanes
    private static final int DRIVE_END = 22, BORE_END = 32, MOVE_END = 46;
    private static final int STRANDS = 2;              // helix strands (double-helix feel)
    private static final int STRAND_POINTS = 15;
    private static final float HELIX_TURNS = 2.4f;     // slower, followable turns
    private static final int HOOPS = 3;                // spaced hoops along the helix
    private static final int HOOP_SIDES = 10;
    private static final int MANDIBLE_FACES = 3;
    private static final int SHEAR_LINES = 8;          // radial splits on the bore
    private static final int BORE_SIDES = 12;          // faceted tunnel cut into the target
    private static final int FEATHERS_ON_BITE = 14;    // feather blow-off on the bite
    private static final int MAX_FEATHERS = 22;
    private static final double SPIN_START = 0.3, SPIN_CLIMB = 0.11;   // spin rate rad/tick and its climb per tick

    private static final class Plume {
        Vec3 pos, prev, vel, axis, flat; double roll, spin; float size; int age, life;
    }

    private final Entity user;
    private final float beatScale;
    private final List<Plume> plumes = new ArrayList<>();
    private float wind, bore, unwind;
    private double floorY;
    private boolean drove, bit, pulled;

    DrillPeckFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Clamps the duration-to-design ratio into [0.4, 1], so the design timeline (MOVE_END = 46
        // ticks) compresses for short moves but never stretches for long ones. A 23-tick move
        // gives 0.5, so the bite lands at tick 11 instead of 22.
        this.beatScale = Math.max(0.4f, Math.min(1f, this.duration / (float) MOVE_END));
        this.floorY = targetFallback.y;
    }

    /**
     * Maps a design tick onto the real timeline and never returns below 1, so each phase still
     * starts after the first tick even when the scale is small.
     */
    private int beat(int designTick) { return Math.max(1, Math.round(designTick * beatScale)); }
    private float beatF(int designTick) { return designTick * beatScale; }
    /**
     * Line-up takes 18% of the duration but at least 4 ticks. A 46-tick move lines up until tick 8
     * (rounded from 8.28).
     */
    private int lineUpEnd() { return Math.max(4, Math.round(duration * 0.18f)); }
    private float lineUpEndF() { return Math.max(4f, duration * 0.18f); }

    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }
    private double bodySize() { return Math.max(0.9, body().getSize()); }
    private double targetSize() { return Math.max(0.9, targetBox.getSize()); }
    /** Base of the bill and origin of the helix. */
    private Vec3 root() { return source; }

    /** Bill length schedule: grows during line-up -> holds while buried -> retracts. */
    private float billLength(float t) {
        float full = (float) Math.max(0.5, bodySize() * 0.45);
        if (t < lineUpEndF()) {
            // grows toward full length while lining up
            return full * (0.45f + 0.55f * Math.min(1f, t / Math.max(1f, lineUpEndF())));
        }
        if (t < beatF(BORE_END)) return full;                              // buried
        // Retraction progress runs from 0 at BORE_END toward 1 at MOVE_END. Because it is scaled
        // by 1.6, the bill is fully gone about 62% of the way through that window and then stays
        // at zero.
        float back = (t - beatF(BORE_END)) / Math.max(1f, beatF(MOVE_END) - beatF(BORE_END));
        return full * Math.max(0f, 1f - back * 1.6f);                      // retreats fast
    }

    private float gape() { return (float) Math.max(0.07, bodySize() * 0.085); }

    private Vec3 pointAt(float t) { return root().add(dir.scale(billLength(t))); }

    /** Accumulating screw roll: integrates an accelerating rate so the drill visibly spins up
     *  (line-up starts at ~0.3 rad/t, the driving bite blurs at ~1.2). */
    private double spinAt(float t) {
        // Integrates a rate that climbs linearly during line-up and then holds steady, so the
        // angle is continuous at the line-up boundary. Past line-up, ramp stays fixed, so the
        // first term freezes and only the constant-rate term grows.
        float ramp = Math.min(t, lineUpEndF());
        double phase = SPIN_START * ramp + 0.055 * ramp * ramp;
        // This rate is the constant spin speed used after line-up. With an 8.28-tick line-up it is
        // 0.3 + 0.11 * 8.28 = about 1.21 rad/tick.
        double top = SPIN_START + SPIN_CLIMB * lineUpEndF();            // rate at line-up end
        return phase + Math.max(0f, t - lineUpEndF()) * top;            // then constant speed
    }

    /** Helix reach stretches toward the strike point, at least 1 block. */
    private double helixReach() {
        return Math.max(1.0, surfaceDist);
    }

    @Override protected void onTick() {
        // The floor is refreshed every tick so plumes settle on the current ground height rather
        // than the fallback height captured at construction.
        floorY = ground().y;
        // The bore glow decays every tick and only resets to 1 on the bite, so the tunnel fades
        // out by itself. After 20 ticks it is about 0.88^20 ≈ 0.08.
        bore *= 0.88f;

        if (age == 1) {
            channelSelf(lineUpEndF());
            sound(source, SoundEvents.BREEZE_WHIRL, 0.75f, 1.25f);
            sound(source, SoundEvents.WIND_CHARGE_THROW, 0.7f, 1.45f);
        }
        // The line-up branch uses the integer end while the spin and length curves use the float
        // end. Both share the same 18% / 4-tick rule.
        if (age < lineUpEnd()) {
            // Wind reaches 1 in about lineUpEnd ticks. The divisor is floored at 2 so a very short
            // line-up cannot jump straight to full.
            wind = Math.min(1f, wind + 1f / Math.max(2, lineUpEnd()));
            float k = (float) age / lineUpEnd();
            if (age % 3 == 0) {                                         // pitch climbs toward the drive
                sound(source, SoundEvents.WIND_CHARGE_THROW, 0.32f, 1.05f + k * 0.85f);
            }
            for (int i = 0; i < 2; i++) {                               // strands welling from the bill
                double a = spinAt(age) + i * Math.PI + rnd.nextDouble() * 0.6;
                double along = 0.3 + rnd.nextDouble() * 0.7;
                Vec3 on = root().add(dir.scale(helixReach() * along));
                Vec3 out = aroundAim(a);
                mote(on.add(out.scale(gape() * (0.8 + 8.2 * along))), out.scale(-0.1).add(dir.scale(-0.04)),
                        8 + rnd.nextInt(4), 0.045f, WIND, BONE, 0f, 0.95f);
            }
        }
        // drive: the bill snaps forward
        if (age >= lineUpEnd() && !drove) {
            drove = true;
            wind = 1f;
            thrustSelf(0f);
            sound(source, SoundEvents.WIND_CHARGE_BURST.value(), 0.85f, 1.0f);
            sound(source, SoundEvents.PHANTOM_FLAP, 0.7f, 1.3f);
            traumaNear(0.18f, 22);
        }
        if (age >= lineUpEnd() && age < beat(DRIVE_END) && age % 3 == 0) {
            sound(pointAt(age), SoundEvents.BREEZE_DEFLECT, 0.4f, 1.5f + rnd.nextFloat() * 0.3f);
        }
        // bite: the bill lands on the target
        if (age >= beat(DRIVE_END) && !bit) {
            bit = true;
            bore = 1f;
            strikeTarget(1.5f, React.SNAP);
            traumaNear(0.55f, 30);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 1.1f);
            sound(impactPoint, SoundEvents.PHANTOM_BITE, 0.9f, 0.9f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.8f);
            sound(impactPoint, SoundEvents.ARROW_HIT, 0.7f, 1.5f);
            throwPlumes(FEATHERS_ON_BITE, 0.3);
            // tip-impact ring burst: bone chips + wind shards
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(dir.scale(-0.35)).normalize();
                mote(impactPoint, out.scale(0.18 + rnd.nextDouble() * 0.34), 12 + rnd.nextInt(8), 0.055f,
                        BONE, WIND, 0.012f, 0.95f);
            }
            for (int i = 0; i < 6; i++) {
                puff(impactPoint.add(jitter(0.35)), dir.scale(-0.05).add(jitter(0.03)), 22 + rnd.nextInt(10),
                        0.26f, 0.045f, WIND_DEEP, 0.2f);            // gust smear at point-blank
            }
        }
        // bore: sustained pressure into the target
        if (age >= beat(DRIVE_END) && age < beat(BORE_END)) {
            pressTarget(0.7f);
            braceSelf(0.8f);
            if (age % 2 == 0) {
                sound(impactPoint, SoundEvents.WIND_CHARGE_THROW, 0.4f, 1.85f);
                sound(impactPoint, SoundEvents.BREEZE_DEFLECT, 0.3f, 1.9f);
            }
            if (rnd.nextBoolean()) { throwPlumes(1, 0.18); }
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(spinAt(age) + i * Math.PI);
                mote(pointAt(age).add(out.scale(gape() * 1.6)), out.scale(0.1).add(dir.scale(-0.09)),
                        9 + rnd.nextInt(5), 0.05f, BONE, WIND, 0.006f, 0.94f);
            }
        }
        // withdrawal: the bill pulls clear and the helix unwinds
        if (age >= beat(BORE_END)) {
            // Unwinding runs from 0 to 1 across the withdrawal window, with a floor of 2 ticks on
            // the divisor to avoid a one-step jump or a division by zero when the beats coincide.
            unwind = Math.min(1f, unwind + 1f / Math.max(2, beat(MOVE_END) - beat(BORE_END)));
            wind *= 0.93f;
            if (!pulled) {
                pulled = true;
                sound(impactPoint, SoundEvents.BREEZE_DEFLECT, 0.7f, 0.95f);
                sound(impactPoint, SoundEvents.PHANTOM_FLAP, 0.5f, 1.5f);
                throwPlumes(4, 0.12);                                   // a few parting plumes
            }
            if (age % 4 == 0) {
                sound(pointAt(age), SoundEvents.WIND_CHARGE_THROW, 0.25f, 0.8f);
            }
        }
        advancePlumes();
    }

    private void throwPlumes(int count, double speed) {
        // New plumes stop once MAX_FEATHERS are live. A throw asked for while the list is full
        // adds nothing.
        for (int i = 0; i < count && plumes.size() < MAX_FEATHERS; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            Plume p = new Plume();
            p.pos = impactPoint.add(out.scale(targetSize() * 0.2)).add(jitter(0.12));
            p.prev = p.pos;
            p.vel = out.scale(speed * (0.6 + rnd.nextDouble()))
                    .add(dir.scale(-speed * 0.5))
                    .add(0, 0.05 + rnd.nextDouble() * 0.07, 0);
            // The spin axis is perpendicular to both the outward direction and the aim. If out
            // happened to be parallel to dir, the cross product would be zero and normalizing it
            // would not give a usable axis.
            p.axis = out.cross(dir).normalize();
            p.flat = out;
            p.roll = rnd.nextDouble() * Math.PI * 2.0;
            p.spin = (rnd.nextDouble() - 0.5) * 0.34;
            p.size = (float) (bodySize() * (0.14 + rnd.nextDouble() * 0.09));
            // A plume lives 26 to 41 ticks but is cut short so it expires by the move's end beat,
            // with at least 4 ticks of life.
            p.life = Math.min(26 + rnd.nextInt(16), Math.max(4, beat(MOVE_END) - age));
            plumes.add(p);
        }
    }

    private void advancePlumes() {
        Iterator<Plume> it = plumes.iterator();
        while (it.hasNext()) {
            Plume p = it.next();
            // The previous position is stored before moving so renderPlumes can interpolate
            // between ticks using the partial tick.
            p.prev = p.pos;
            // Gravity is added before drag. Each tick the velocity drops 0.01 downward and then
            // keeps 94% of itself.
            p.vel = p.vel.add(0, -0.01, 0).scale(0.94);
            Vec3 next = p.pos.add(p.vel);
            // The plume is clamped just above the floor, not onto it, and both horizontal speed
            // and spin lose 60% on each touch. This lets resting plumes slide to a stop.
            if (next.y < floorY + 0.06) {                               // settle on the floor
                next = new Vec3(next.x, floorY + 0.06, next.z);
                p.vel = new Vec3(p.vel.x * 0.4, 0, p.vel.z * 0.4);
                p.spin *= 0.4;
            }
            p.pos = next;
            p.roll += p.spin;
            // The age is incremented before the life check, so a plume is removed on the tick its
            // age reaches its life.
            if (++p.age >= p.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderAim(buffer, cam, camLeft, camUp, t);
        renderBill(buffer, cam, t);
        renderHelix(buffer, cam, camLeft, camUp, t);
        renderBore(buffer, cam, camLeft, camUp, t);
        renderPlumes(buffer, cam, t);
    }

    // --- aim: gust lines and hoops from the bill to the strike point ---

    private void renderAim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // gone before the first bite, no after-image
        if (wind <= 0.05f || t >= beatF(DRIVE_END)) return;
        float a = wind * fade;
        Vec3 from = pointAt(t);
        // gust line: wide bone rail with a red core, hoops along it
        FxGeometry.segment(buffer, cam, camLeft, camUp, from, impactPoint, gape() * 0.55f, BONE, 0.55f * a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, from, impactPoint, gape() * 0.18f, SEAM_RED, 0.8f * a);
        double[] marks = {0.35, 0.6, 0.85};
        for (double k : marks) {
            airHoop(buffer, cam, from.lerp(impactPoint, k), gape() * 0.9f, gape() * 0.06f, 0.4f * a);
        }
    }

    // --- the drill: shaded bone mandibles and hot seams ---

    private void renderBill(VertexConsumer buffer, Vec3 cam, float t) {
        float len = billLength(t);
        if (len <= 0.03f) return;
        float alpha = fade;
        double spin = spinAt(t);
        float g = gape();
        Vec3 root = root();
        Vec3 tip = root.add(dir.scale(len));

        // upper and lower mandibles rolling around the aim axis
        Vec3 tipLow = root.add(dir.scale(len * 0.8f));
        Vec3 up = aroundAim(spin);
        Vec3 down = aroundAim(spin + Math.PI);
        Vec3 side = aroundAim(spin + Math.PI / 2);
        FxGeometry.shard(buffer, cam, root.add(up.scale(g * 1.6)), tip, g, BONE_DEEP, BONE, 0.88f * alpha); // fang, roll A
        FxGeometry.shard(buffer, cam, root.add(down.scale(g * 1.6)), tipLow, g * 0.8f, BONE_DEEP, BONE, 0.8f * alpha); // fang, roll B
        FxGeometry.cylinder(buffer, cam, root.add(up.scale(g * 2.3)), tip, g * 0.14f, g * 0.04f, 4, BONE, BONE_DEEP, 0.9f * alpha, 0.5f * alpha);
        FxGeometry.cylinder(buffer, cam, root.add(down.scale(g * 2.1)), tipLow, g * 0.11f, g * 0.03f, 4, BONE, BONE_DEEP, 0.7f * alpha, 0.4f * alpha);

        // hot red seams along the bill, brighter as the spin builds
        float heat = Math.min(1f, 0.35f + (float) spinAt(t) * 0.02f);
        FxGeometry.cylinder(buffer, cam, root.add(side.scale(g * 0.35)), tip, g * 0.1f, g * 0.02f, 3, SEAM_RED, BONE, 0.85f * heat * alpha, 0.6f * heat * alpha);
        FxGeometry.cylinder(buffer, cam, root.subtract(side.scale(g * 0.35)), tip, g * 0.1f, g * 0.02f, 3, SEAM_RED, BONE, 0.85f * heat * alpha, 0.6f * heat * alpha);

    }

    // --- screw wake: gale strands orbit the bill, then unwind on release ---

    private void renderHelix(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // double-helix gale: two strands, radius widening along the lane; on release the turns
        // loosen and the radius flares open
        float live = wind * (1f - unwind * 0.55f);        // strands hold to the end
        // Below this strength the strands are skipped entirely. Since wind decays by 7% per tick
        // during withdrawal, the helix eventually stops drawing.
        if (live <= 0.04f) return;
        double reach = helixReach();
        float g = gape();
        float turns = HELIX_TURNS * (1f - unwind);        // coils loosen as it unwinds
        float flare = 1f + unwind * 2.4f;                 // opening-bloom radius
        double spin = spinAt(t);
        Vec3 root = root();
        Vec3[] pts = new Vec3[STRAND_POINTS];
        for (int s = 0; s < STRANDS; s++) {
            double offset = s * Math.PI;
            for (int i = 0; i < STRAND_POINTS; i++) {
                float k = i / (float) (STRAND_POINTS - 1);
                // The angle uses negative spin, so the strands counter-rotate against the bill's
                // roll.
                double a = -spin + offset + k * turns * Math.PI * 2.0;
                // The radius widens from 0.8 to 9 times the gape along the helix. This is the same
                // profile the line-up motes use, so the motes spawn on the strands.
                double rad = g * (0.8 + 8.2 * k) * flare;
                pts[i] = root.add(dir.scale(reach * k)).add(aroundAim(a).scale(rad));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, g * 1.2f, g * 0.3f,
                    BONE, WIND_DEEP, 0.55f * live * fade, 0f);
        }
        // evenly spaced hoops along the helix
        for (int h = 0; h < HOOPS; h++) {
            // The hoops sit at 0.28, 0.58 and 0.88 of the reach and dim linearly with distance
            // from the bill.
            double along = 0.28 + h * 0.3;                         // near-bill to just-short-of-target
            Vec3 at = root.add(dir.scale(reach * along));
            float r = (float) (g * (0.8 + 8.2 * along) * flare);
            airHoop(buffer, cam, at, r, g * 0.1f, 0.4f * live * fade * (1f - (float) along * 0.4f));
        }
    }

    // --- gale rings: thin rings around the aim axis ---

    private void airHoop(VertexConsumer buffer, Vec3 cam, Vec3 at, float radius, float thickness, float alpha) {
        if (alpha <= 0.02f) return;
        Vec3 a = at.subtract(dir.scale(thickness));
        Vec3 b = at.add(dir.scale(thickness));
        FxGeometry.cylinder(buffer, cam, a, b, radius, radius, HOOP_SIDES,
                WIND, BONE, alpha, alpha * 0.55f);
    }

    // --- the hole: faceted tunnel back through the target, hoop + radial cracks ---

    private void renderBore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bore <= 0.04f) return;
        // Open runs from 0 right after the bite to 1 as the bore decays, so depth and mouth width
        // grow while the effect fades.
        float open = 1f - bore;                            // 0 fresh -> 1 spent
        Vec3 at = impactPoint;
        double len = targetSize() * (0.7 + open * 1.3);    // dig-in depth
        float mouth = (float) (targetSize() * (0.16 + open * 0.75)); // exit widens down the lane
        float a = bore * fade;
        Vec3 back = at.subtract(dir.scale(len));
        // faceted tunnel (open both ends): outer shell + shorter inner core
        FxGeometry.cylinder(buffer, cam, at, back, gape() * 0.6f, mouth, BORE_SIDES, BONE, WIND_DEEP, 0.55f * a, 0f);
        FxGeometry.cylinder(buffer, cam, at, back.add(dir.scale(len * 0.45)), gape() * 0.35f, mouth * 0.45f, BORE_SIDES, BONE, WIND, 0.75f * a, 0.2f * a);
        // radial splits spread as the bore opens
        double spin = spinAt(t);
        for (int i = 0; i < SHEAR_LINES; i++) {
            // The 8 splits are spaced π/4 apart, which covers the full circle only while
            // SHEAR_LINES stays 8. They turn at 40% of the bill's spin.
            double ang = spin * 0.4 + i * (Math.PI / 4);
            Vec3 out = aroundAim(ang);
            Vec3 from = at.subtract(dir.scale(len * 0.15)).add(out.scale(mouth * 0.35));
            Vec3 to = back.add(out.scale(mouth * (1.05 + open * 0.5)));
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, gape() * 0.22f, BONE, 0.7f * a);
        }
        // gale ring down the tunnel
        airHoop(buffer, cam, at.subtract(dir.scale(len * (0.2 + open * 0.8))),
                (float) (targetSize() * (0.3 + open * 1.5)), gape() * 0.14f, 0.5f * a);
    }

    // --- feathers: shrapnel with gravity + solid floor drop ---

    private void renderPlumes(VertexConsumer buffer, Vec3 cam, float t) {
        if (plumes.isEmpty()) return;
        // Partial tick, clamped to [0, 1], used to blend each plume's previous and current
        // position and roll.
        double pt = Math.max(0, Math.min(1, (t - age)));
        for (Plume p : plumes) {
            float left = 1f - (p.age / (float) p.life);
            if (left <= 0.02f) continue;
            Vec3 at = p.prev.lerp(p.pos, pt);
            double roll = p.roll + p.spin * pt;
            Vec3 shaft = rot(p.flat, p.axis, roll).normalize();
            Vec3 across = p.axis.cross(shaft).normalize();
            Vec3 base = at.subtract(shaft.scale(p.size * 0.5));
            Vec3 tip = at.add(shaft.scale(p.size * 0.5));
            float alpha = 0.85f * left * fade;
            // shaft: bone tube; vanes: pale feather on both sides
            FxGeometry.cylinder(buffer, cam, base, tip, p.size * 0.09f, p.size * 0.02f, 3, BONE_DEEP, FEATHER, alpha, alpha * 0.7f);
            Vec3 mid = at.add(shaft.scale(p.size * 0.05));
            // Draws two vanes, at side = -1 and +1, mirrored across the shaft. Each vane's fourth
            // corner repeats the tip, so every vane renders as a triangle.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 wing = across.scale(p.size * 0.3 * side);
                FxGeometry.quadShaded(buffer, cam,
                        base.x, base.y, base.z, BONE_DEEP, alpha * 0.8f,
                        mid.x + wing.x, mid.y + wing.y, mid.z + wing.z, FEATHER, alpha * 0.5f,
                        tip.x, tip.y, tip.z, FEATHER, alpha * 0.9f,
                        tip.x, tip.y, tip.z, FEATHER, alpha * 0.9f);
            }
        }
    }

    /**
     * Rotates p about the axis n by angle a using Rodrigues' formula. n is assumed to be unit
     * length.
     */
    private static Vec3 rot(Vec3 p, Vec3 n, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return p.scale(c).add(n.cross(p).scale(s)).add(n.scale(n.dot(p) * (1 - c)));
    }
}
