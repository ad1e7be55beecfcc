/*
 * Drives a snow-breath move effect on a tick clock, with four phase ticks rescaled from a 48-tick
 * layout to the actual duration. During the huff phase lobes are launched so they reach the
 * target's shoulder by the landing tick. Every tick they are advanced under fall and drag, and
 * each lobe that touches the surface beneath it comes to rest and lays a patch. The landing tick
 * strikes the target once and places caps unless the move missed, and a later tick places the
 * flower. Rendering draws lobes, patches, caps, flower and a fog puff per lobe, and everything but
 * the lobes fades out after the settled tick.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Powder Snow</b>.
 *
 * <p>The caster braces and exhales a stream of powder lobes from the mouth toward the target's shoulder. Lobes drift under
 * drag and a light fall; those that reach the ground settle and leave a flat patch of lying snow. On landing the target is
 * struck, snow caps form on its upper surfaces and, unless the move missed, a frost flower blooms on its body. A dark fog
 * layer is drawn under each lobe.
 */
final class PowderSnowFx extends AbstractMoveFx {

    /**
     * Packed colours, each with a top byte of FF; transparency is supplied separately as the alpha
     * arguments of each draw call.
     */
    private static final int WHITE = 0xFFFFFFFF, SNOW = 0xFFE9F7FF, PALE_CYAN = 0xFFB2E4FF, RIME = 0xFF74BEE6, VEIL_GREY = 0xFF464D54, LYING_SNOW = 0xFFDCE8F0;
    /**
     * Length of the timeline that the phase constants below are written for; beat rescales them to
     * the real duration.
     */
    private static final int NOMINAL = 48;
    private static final int HUFF_END = 10, LAND = 26, HOLD = 31, SETTLED = 38;
    /**
     * At two lobes per tick the 22-lobe cap is reached after eleven huff ticks, and no more than
     * 12 patches are ever laid however many lobes rest.
     */
    private static final int LOBES_PER_TICK = 2, MAX_LOBES = 22, PATCHES = 12;
    private static final int PATCH_SIDES = 14;
    /**
     * REST_LIFT raises resting lobes and patches just above the found surface, and UPWARD is the
     * fraction of a lobe's size below its centre that counts as its foot.
     */
    private static final double REST_LIFT = 0.05;
    private static final double UPWARD = 0.35;
    private static final double LOBE_FALL = 0.0042, LOBE_DRAG = 0.955, LOBE_SIZE = 0.26, LOBE_GROW = 0.03;

    /**
     * A lobe's floor stays NaN until its first descending tick, after which the surface height is
     * cached; a rested lobe is frozen in place.
     */
    private static final class Lobe {
        Vec3 pos, vel;
        double size;
        int born;
        double floor = Double.NaN;
        boolean rested;
    }

    private static final class Patch {
        Vec3 at;
        int born;
        float radius;
    }

    private final List<Lobe> lobes = new ArrayList<>();
    private final List<Patch> patches = new ArrayList<>();
    /**
     * Field initialisers run after the superclass constructor returns, so these see its duration.
     * The clamps keep the phases ordered with gaps of at least 6, 2 and 2 ticks. With duration 24
     * this gives huffEnd 5, landTick max(11, 13) = 13, holdTick max(15, 16) = 16 and settledTick
     * max(18, min(22, 19)) = 19.
     */
    private final int huffEnd = Math.max(3, beat(HUFF_END));
    private final int landTick = Math.max(huffEnd + 6, beat(LAND));
    private final int holdTick = Math.max(landTick + 2, beat(HOLD));
    private final int settledTick = Math.max(holdTick + 2, Math.min(duration - 2, beat(SETTLED)));
    private double reachNow, casterFloorY;

    PowderSnowFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /**
     * Scales a nominal tick to the duration and never returns less than 1; with duration 96,
     * beat(10) is 20.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Smoothstep clamped to 0..1, so 0.25 eases to 0.15625 and 0.5 stays 0.5.
     */
    private static float ease(float k) {
        if (k < 0f) k = 0f;
        else if (k > 1f) k = 1f;
        return k * k * (3f - 2f * k);
    }

    /**
     * Size of the posed caster as its largest box extent, falling back to half the target box
     * height when there is no posed box.
     */
    private double measureReach() {
        AABB posed = posedUserBox();
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    private double casterReach() {
        // Uses the value cached at the start of the tick; it measures afresh only when that value
        // is not positive.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    @Override
    protected void onTick() {
        // Refreshed before any act runs, so the spawning, sizing and floor fallbacks in the same
        // tick all read current values.
        reachNow = measureReach();
        casterFloorY = casterGround().y;
        if (age <= huffEnd) huffAct();
        advanceLobes();
        if (age > huffEnd && age < landTick) driftAct();
        // The landedOn flag makes the strike fire exactly once, even though age stays at or past
        // landTick.
        if (age >= landTick && !landedOn) landAct();
        // This repeats every tick until a flower exists, because holdAct can return without
        // placing one.
        if (age >= holdTick && flower == null && !missed) holdAct();
        if (age > landTick) lieAct();
    }

    @Override
    protected void onMissed() { caps.clear(); flower = null; }

    private void huffAct() {
        braceSelf(0.40f);
        // The sounds play only on the first huff tick, while lobes and motes spawn on every huff
        // tick.
        if (age == 1) {
            sound(mouth(), SoundEvents.BREEZE_INHALE, 0.45f, 1.15f);
            sound(mouth(), SoundEvents.POWDER_SNOW_STEP, 0.40f, 0.85f);
        }
        Vec3 at = mouth(), onto = shoulderOf();
        for (int i = 0; i < LOBES_PER_TICK && lobes.size() < MAX_LOBES; i++) {
            Lobe l = new Lobe();
            // Random offset of up to 10% of the caster's reach, in a direction aroundAim gives for
            // a random angle.
            Vec3 spread = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(casterReach() * 0.10 * rnd.nextDouble());
            l.pos = at.add(spread).add(dir.scale(casterReach() * 0.12));
            // A small share of the offset is added to the aimed velocity so the stream fans out as
            // it travels.
            l.vel = throwAt(l.pos, onto).add(spread.scale(0.04));
            // Starting size ranges from 0.75 to 1.25 times LOBE_SIZE of the reach.
            l.size = casterReach() * LOBE_SIZE * (0.75 + rnd.nextDouble() * 0.5);
            l.born = age;
            lobes.add(l);
        }
        for (int i = 0; i < 3; i++) {
            Vec3 from = at.add(jitter(casterReach() * 0.12));
            mote(from, throwAt(from, onto).scale(0.9).add(jitter(0.015)), 16 + rnd.nextInt(10), 0.045f * scale,
                    rnd.nextBoolean() ? SNOW : PALE_CYAN, WHITE, 0.006f, 0.965f);
        }
    }

    /**
     * Half the larger horizontal side of the target box, posed if available; this sets the scale
     * for cap and flower sizes.
     */
    private double victimHalf()
    {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private Vec3 shoulderOf() {
        AABB victim = posedTargetBox(); if (victim == null) victim = targetBox;
        // Aim point is 78% up the box height, above the target centre.
        return new Vec3(targetCenter.x, victim.minY + victim.getYsize() * 0.78, targetCenter.z);
    }

    // Launch velocity that carries a lobe from 'from' to 'onto' by the landing tick under drag and fall.
    private Vec3 throwAt(Vec3 from, Vec3 onto) {
        // The floor of 4 keeps the drag sum positive when age nears or passes landTick, where
        // fewer ticks would make it tiny or zero.
        int ticks = Math.max(4, landTick - age);
        // dragged is the sum of LOBE_DRAG^k for k below ticks, the distance covered per unit of
        // launch speed. For 4 ticks it is about 0.168 / 0.045 = 3.74.
        double g = LOBE_FALL, dragged = (1.0 - Math.pow(LOBE_DRAG, ticks)) / (1.0 - LOBE_DRAG);
        // Dividing the gap by that sum gives the launch speed, and the upward term offsets roughly
        // half the fall accumulated over the flight.
        return onto.subtract(from).scale(1.0 / dragged).add(0.0, g * dragged * 0.5, 0.0);
    }

    private void advanceLobes() {
        for (Lobe l : lobes) {
            if (l.rested) continue;
            // Fall is added before drag is applied, the same order throwAt is solved for.
            l.vel = l.vel.add(0.0, -LOBE_FALL, 0.0).scale(LOBE_DRAG);
            l.pos = l.pos.add(l.vel);
            l.size += casterReach() * LOBE_GROW;
            // Rising lobes skip the ground test; the floor is only looked up once a lobe starts to
            // descend.
            if (l.vel.y >= 0.0) continue;
            if (Double.isNaN(l.floor)) l.floor = surfaceUnder(l.pos.x, l.pos.z, casterFloorY);
            double restY = l.floor + REST_LIFT, foot = l.pos.y - l.size * UPWARD;
            // When the foot drops to the rest height, the lobe is snapped so its foot sits exactly
            // there, stopped, marked rested and given a patch.
            if (foot <= restY) {
                l.pos = new Vec3(l.pos.x, restY + l.size * UPWARD, l.pos.z);
                l.vel = Vec3.ZERO;
                l.rested = true;
                layPatch(l);
            }
        }
    }

    private void driftAct() {
        // This guard keeps the random pick and the lobes.get(0) sound from indexing an empty list.
        if (lobes.isEmpty()) return;
        for (int i = 0; i < 2; i++) {
            Lobe l = lobes.get(rnd.nextInt(lobes.size()));
            // A rested pick is skipped rather than re-drawn, so a tick may emit fewer than two
            // motes.
            if (l.rested) continue;
            Vec3 under = l.pos.add(jitter(l.size * 0.7)).subtract(0.0, l.size * 0.4, 0.0);
            mote(under, l.vel.scale(0.6).add(jitter(0.012)), 24 + rnd.nextInt(14), 0.04f * scale,
                    rnd.nextBoolean() ? WHITE : SNOW, PALE_CYAN, 0.0075f, 0.970f);
        }
        // Every sixth tick a faint crunch sounds at the first lobe's position.
        if (age % 6 == 0) sound(lobes.get(0).pos, SoundEvents.SNOW_STEP, 0.20f, 1.10f + rnd.nextFloat() * 0.25f);
    }

    private final List<Cap> caps = new ArrayList<>();
    private boolean landedOn;
    /**
     * flower stays null until holdAct places it, and this null check is what both onTick and
     * drawFlower test.
     */
    private Vec3 flower, flowerNormal;
    private int flowerAt;

    private void landAct()
    {
        landedOn = true;
        strikeTarget(0.7f, AbstractMoveFx.React.COWER);
        traumaNear(0.14f, 18.0);
        sound(impactPoint, SoundEvents.POWDER_SNOW_PLACE, 0.65f, 0.9f);
        sound(impactPoint, SoundEvents.SNOW_PLACE, 0.50f, 1.05f);
        sound(impactPoint, SoundEvents.PLAYER_HURT_FREEZE, 0.35f, 1.2f);

        // After a miss no caps are taken, but the burst of motes and puffs below still plays.
        if (!missed) { takeCaps(); }

        for (int i = 0; i < 16; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(onTargetBody(), out.scale(0.04 + rnd.nextDouble() * 0.05).add(0.0, 0.02, 0.0),
                    24 + rnd.nextInt(14), 0.045f * scale, rnd.nextBoolean() ? WHITE : SNOW, PALE_CYAN, 0.007f, 0.965f);
        }
        // Grey puffs drift slightly downward to feed the dark layer at the point of impact.
        for (int i = 0; i < 8; i++) {
            puff(onTargetBody(), jitter(0.02).subtract(0.0, 0.012, 0.0), 24 + rnd.nextInt(12), 0.26f, 0.045f,
                    VEIL_GREY, 0.22f, 0.0018f, 0.940f);
        }
    }

    private void holdAct()
    {
        AABB victim = posedTargetBox();
        Vec3 centre = victim != null ? victim.getCenter() : targetCenter;
        Vec3 on = onTargetBody();
        Vec3 out = on.subtract(centre);
        // If the sampled point sits at the box centre there is no usable normal, so the method
        // returns and onTick retries on the next tick.
        if (out.lengthSqr() < 1.0e-6) return;

        flower = on;
        flowerNormal = out.normalize();
        flowerAt = age;

        sound(on, SoundEvents.GLASS_PLACE, 0.45f, 1.4f);
        sound(on, SoundEvents.AMETHYST_BLOCK_STEP, 0.35f, 1.3f);
    }

    private void lieAct()
    {
        // Every fifth tick one random cap sheds a slowly falling flake.
        if (age % 5 == 0 && !caps.isEmpty()) {
            Cap c = caps.get(rnd.nextInt(caps.size()));
            mote(c.at.add(jitter(c.radius * 0.6)), new Vec3(0.0, -0.012, 0.0).add(jitter(0.008)),
                    26 + rnd.nextInt(12), 0.040f * scale, SNOW, WHITE, 0.0055f, 0.970f);
        }
        // This is an exact match, so the soft break sound plays once as the fade-out begins.
        if (age == settledTick) {
            sound(ground(), SoundEvents.SNOW_BREAK, 0.28f, 0.8f);
        }
    } 

    private static final int CAPS = 10, CAP_SIDES = 9;
    private static final class Cap { Vec3 at; int born; float radius; }

    /**
     * Keeps only sampled body points whose direction from the centre has y of at least 0.35, which
     * puts caps on upper surfaces. Samples are limited to 50, and each continue still counts one
     * in the while condition.
     */
    private void takeCaps()
    {
        AABB victim = posedTargetBox();
        Vec3 centre = victim != null ? victim.getCenter() : targetCenter;
        int tries = 0;
        while (caps.size() < CAPS && tries++ < 50) {
            Vec3 on = onTargetBody();
            Vec3 out = on.subtract(centre);
            if (out.lengthSqr() < 1.0e-6) continue;
            out = out.normalize();
            if (out.y < 0.35) continue;
            Cap c = new Cap();
            c.at = on; c.born = age;
            // Cap radius ranges from 14% to 28% of victimHalf.
            c.radius = (float)(victimHalf() * (0.14 + rnd.nextDouble() * 0.14));
            caps.add(c);
        }
    }

    private void layPatch(Lobe l) {
        // Once 12 patches exist, further resting lobes lay nothing and raise no puffs.
        if (patches.size() >= PATCHES) return;
        Patch p = new Patch();
        p.at = new Vec3(l.pos.x, l.floor + REST_LIFT, l.pos.z);
        p.born = age;
        // A patch spreads 1.35 times the lobe's size at the moment it came to rest.
        p.radius = (float) (l.size * 1.35);
        patches.add(p);
        for (int i = 0; i < 4; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            puff(p.at.add(out.scale(p.radius * 0.5)).add(0.0, REST_LIFT, 0.0), out.scale(0.018).add(0.0, 0.012, 0.0),
                    20 + rnd.nextInt(10), 0.20f, 0.035f, VEIL_GREY, 0.16f, 0.0014f, 0.930f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the fade is nearly gone; t is compared with born and phase ticks,
        // so it runs on the same clock as age.
        if (fade <= 0.03f) return;
        drawBillowLight(buffer, cam, camLeft, camUp, t);
        drawPatches(buffer, cam, t);
        drawCaps(buffer, cam, t);
        drawFlower(buffer, cam, camLeft, camUp, t);
    }

    private void drawBillowLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Lobe l : lobes) {
            // Each lobe scales up over 4 ticks from its birth and is skipped before then.
            float grow = Math.min(1f, (t - l.born) / 4f);
            if (grow <= 0f) continue;
            float r = (float) l.size * grow * scale;
            float a = (l.rested ? 0.22f : 0.30f) * fade;
            FxGeometry.puff(buffer, cam, camLeft, camUp, l.pos.x, l.pos.y, l.pos.z, r * 0.85f, SNOW, PALE_CYAN, a, 10);
            // A smaller, brighter puff a quarter radius higher gives the lobe a lit top.
            FxGeometry.puff(buffer, cam, camLeft, camUp, l.pos.x, l.pos.y + r * 0.25, l.pos.z, r * 0.45f, WHITE, SNOW, a * 0.8f, 8);
        }
    }

    private void drawPatches(VertexConsumer buffer, Vec3 cam, float t) {
        if (patches.isEmpty()) return;
        // Patches lose 0.06 of their strength per tick after settledTick, dropping under the 0.03
        // cutoff about 16 ticks later.
        float held = Math.max(0f, 1f - Math.max(0f, t - settledTick) * 0.060f);
        if (held <= 0.03f) return;
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        for (Patch p : patches) {
            // Patches open with easing over 8 ticks.
            float grow = ease((t - p.born) / 8f);
            if (grow <= 0f) continue;
            float r = p.radius * grow;
            FxGeometry.disc(buffer, cam, p.at, up, r * 0.75f, PATCH_SIDES, LYING_SNOW, WHITE,
                    0.30f * held * fade, 0.12f * held * fade);
            // A rim so a fallen bank reads as a mound, not a flat disc.
            FxGeometry.ring(buffer, cam, p.at.x, p.at.y, p.at.z, r, r * 0.55f, LYING_SNOW, 0.22f * held * fade, PATCH_SIDES);
        }
    }

    private void drawCaps(VertexConsumer buffer, Vec3 cam, float t) {
        if (caps.isEmpty()) return;
        // Caps fade more slowly, at 0.05 per tick, and are gone about 19 ticks after settledTick.
        float held = Math.max(0f, 1f - Math.max(0f, t - settledTick) * 0.050f);
        if (held <= 0.03f) return;
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        for (Cap c : caps) {
            float grow = ease((t - c.born) / 6f);
            if (grow <= 0f) continue;
            float r = c.radius * grow * scale;            
            FxGeometry.disc(buffer, cam, c.at, up, r, CAP_SIDES, WHITE, SNOW,
                    0.55f * held * fade, 0.14f * held * fade);
            FxGeometry.ringDir(buffer, cam, c.at.x, c.at.y, c.at.z, up,
                    r * 1.05f, r * 0.20f, PALE_CYAN, 0.35f * held * fade, 10);
        }
    }

    private static final int FLOWER_ARMS = 6;

    private void drawFlower(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flower == null) return;
        float held = Math.max(0f, 1f - Math.max(0f, t - settledTick) * 0.050f);
        float bloom = ease((t - flowerAt) / 6f);
        // The flower opens with easing over 6 ticks from flowerAt and fades on the same schedule
        // as the caps.
        if (held <= 0.03f || bloom <= 0.03f) return;

        float r = (float)(victimHalf() * 0.30) * bloom * scale; // arm length
        Vec3 n = flowerNormal;

        Vec3 a = n.cross(new Vec3(0.0, 1.0, 0.0));
        // A normal near vertical makes the cross product with up vanish, so the x axis is used to
        // build the basis instead.
        if (a.lengthSqr() < 1.0e-6) a = n.cross(new Vec3(1.0, 0.0, 0.0));
        a = a.normalize();
        // a and c2 span the plane facing out of the body, and the arms lie in that plane.
        Vec3 c2 = n.cross(a).normalize();

        for (int i = 0; i < FLOWER_ARMS; i++) {
            // Six arms sit at 60-degree steps, each a tapered cylinder whose thickness narrows
            // from 10% to 3% of its length.
            double ang = (Math.PI * 2 / FLOWER_ARMS) * i;
            Vec3 out = a.scale(Math.cos(ang)).add(c2.scale(Math.sin(ang)));
            Vec3 tip = flower.add(out.scale(r));
            FxGeometry.cylinder(buffer, cam, flower, tip, r * 0.10f, r * 0.030f, 4,
                    WHITE, PALE_CYAN, 0.75f * held * fade, 0.30f * held * fade);
            Vec3 mid = flower.add(out.scale(r * 0.45));
            // A barb leaves each arm at mid-length, turned 1.05 radians further round, and is 28%
            // of the arm's length.
            Vec3 barb = a.scale(Math.cos(ang + 1.05)).add(c2.scale(Math.sin(ang + 1.05)));
            FxGeometry.segment(buffer, cam, camLeft, camUp, mid, mid.add(barb.scale(r * 0.28)),
                    r * 0.07f, PALE_CYAN, 0.55f * held * fade);
        }
        // The centre disc is nudged along the normal so it sits just above the body surface.
        FxGeometry.disc(buffer, cam, flower.add(n.scale(r * 0.05)), n, r * 0.28f, 9,
                WHITE, RIME, 0.70f * held * fade, 0.20f * held * fade);
    }

    /** Dark fog layer drawn under each lobe, fainter once the lobe has settled. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        for (Lobe l : lobes) {
            float grow = Math.min(1f, (t - l.born) / 4f);
            if (grow <= 0f) continue;
            float r = (float) l.size * grow * scale;
            // The fog is fainter under rested lobes, and its radius is 1.25 times the light puff's
            // so a dark fringe shows around it.
            float a = (l.rested ? 0.10f : 0.17f) * fade;
            FxGeometry.puff(fog, cam, camLeft, camUp, l.pos.x, l.pos.y, l.pos.z, r * 1.25f, VEIL_GREY, VEIL_GREY, a, 10);
        }
    }
}
