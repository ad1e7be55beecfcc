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

final class CrunchFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int BLACK = 0xFF0A0509;
    private static final int MURK = 0xFF1E0A11;
    private static final int BLOOD = 0xFF8E0E18;
    private static final int EMBER = 0xFFE8442E;
    private static final int IVORY = 0xFFFFF6E8;
    private static final int BONE = 0xFFE4D6BE;

    // ---- beat clock ----
    private static final int OPEN_END_TICK = 8;
    private static final int CLAMP_TICK = 22;
    private static final int CRUSH_TICK = 28;
    private static final int RELEASE_TICK = 35;

    // ---- form ----
    private static final int TEETH_PER_JAW = 10;
    private static final float JAW_SWEEP_SHUT = 1.20f;
    private static final float JAW_SWEEP_WIDE = 2.35f;
    private static final double TOOTH_LEN = 0.38;

    private static final int SPLINTERS = 16;
    private static final int TRAIL_LENGTH = 5;

    /** The entity whose mouth the jaws open from. */
    private final Entity user;

    /** One shard of crushed plate, thrown outward from the target. */
    private static final class Splinter {
        Vec3 pos, vel;
        float len, w;
        int age;
    }

    private final List<Splinter> splinters = new ArrayList<>();
    private final List<Vec3> mouthTrail = new ArrayList<>();

    private float jaws;    // 0..1 -> open
    private float gape;    // 0..1 -> mouth width
    private float spread;  // biters fan out as the jaws drive in
    private float squeeze; // shrinks the jaw radius as the target is crushed
    private float crack;   // 0..1 -> the crush flash (teeth, rings), decays
    private float defenseRing; // guard ring pulse at the chest
    private int splinterLife = 20;

    private boolean opened, driving, clamped, crushed;

    CrunchFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
             float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    /** Drawn box of the user, or a box around the source if the user is gone. */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * This is the heading about Y for dir, matching onJaw's (-sin, cos) offsets. Angle 0 points
     * straight along dir in the horizontal plane.
     */
    private float yaw() { return (float) Math.atan2(-dir.x, dir.z); }

    /** Lowest foot level of the user and the target. */
    private double floorY() {
        return Math.min(targetBox.minY, body().minY);
    }

    /** Lifts a point so the jaws stay clear of the floor. */
    private Vec3 clearFloor(Vec3 at) {
        // The lift grows with the jaw radius, so bigger jaws float higher. This reads jawRadius()
        // each call, so the floor shifts as spread and squeeze change.
        double floor = floorY() + 0.45 + jawRadius() * 0.38;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /** Half-width of the mouth, scaled by the user's body width. */
    private float maw() {
        return (float) Math.max(0.22, body().getXsize() * 0.3);
    }

    /** The jaws close around the target's center, kept above the floor. */
    private Vec3 biteCenter() {
        return clearFloor(targetCenter);
    }

    private float jawRadius() {
        double open = Math.max(0.7, body().getXsize() * 1.5);
        // The max keeps the target term from shrinking the jaws below their open size when the
        // target is small.
        double round = Math.max(open, targetBox.getSize() * 0.95);
        // The radius lerps from the user-based size toward the target-based size by spread. Full
        // squeeze then cuts it by 30%. Example: body width 0.6 gives open = 0.9, and a target size
        // of 2.0 gives round = 1.9. At spread 1 and squeeze 1 the radius is 1.9 × 0.7 = 1.33.
        return (float) ((open + (round - open) * spread) * (1.0 - 0.3 * squeeze));
    }

    /** Half-angle of the tooth arc; widens with spread. */
    private float sweep() {
        return JAW_SWEEP_SHUT + (JAW_SWEEP_WIDE - JAW_SWEEP_SHUT) * spread;
    }

    /** Point on a jaw: center pushed out to the side, by angle from head-on. */
    private Vec3 onJaw(Vec3 center, double angleFromAim, double radius) {
        double a = yaw() + angleFromAim;
        // Only x and z move, so the jaw arc lies flat at the center's height. Rows get their
        // vertical offset from the caller.
        return new Vec3(center.x - Math.sin(a) * radius, center.y, center.z + Math.cos(a) * radius);
    }

    /** Tooth angle from head-on, spread evenly across the arc. */
    private double toothAngle(int i, float sweep) {
        // This spreads teeth from -sweep to +sweep inclusive, so the first and last tooth sit on
        // the arc ends. It needs TEETH_PER_JAW > 1, or the divisor is zero. With sweep 1.2 the
        // step is 2.4/9 ≈ 0.267 rad.
        return -sweep + (sweep * 2.0 * i) / (TEETH_PER_JAW - 1);
    }

    /** Drawn box of the target entity, or the target box if there is none. */
    private AABB victim() {
        Entity e = targetEntity();
        return e != null ? drawnBox(e) : targetBox;
    }

    /** Chest height of the victim. */
    private Vec3 chest() {
        AABB v = victim();
        return new Vec3(targetCenter.x, v.minY + v.getYsize() * 0.55, targetCenter.z);
    }

    @Override
    protected void onTick() {
        // Decays run before the beats so that crush() and clampOn() can set crack and defenseRing
        // to 1 on this tick and have them drawn at full strength. After one tick, crack is 0.85.
        // It falls below the 0.03 draw cutoff after about 22 ticks.
        crack *= 0.85f;
        defenseRing *= 0.955f;

        if (age < OPEN_END_TICK) {
            open();
        } else if (age < CLAMP_TICK) {
            drive();
        }

        // This fires on the first tick at or after CLAMP_TICK, not only on age == CLAMP_TICK. A
        // late first tick still gets the clamp, and the flag keeps it to a single run.
        if (age >= CLAMP_TICK && !clamped) clampOn();

        // IMPACT: jaws hold the target and the maw narrows.
        if (age >= CLAMP_TICK && age < RELEASE_TICK) {
            if (age < CRUSH_TICK) {
                // Over the 6 ticks before CRUSH_TICK the gape narrows by 0.26 per tick but stops
                // at 0.14. CRUSH then closes it fully at 0.08 per tick.
                gape = Math.max(0.14f, gape - 0.26f);
            }
            pressTarget(0.7f);
            if (age % 4 == 0) {
                mote(onTargetBody(), jitter(0.03), 10, 0.05f * scale,
                        EMBER, BLOOD, 0f, 0.94f);
            }
        }

        // CRUSH: the jaws squeeze shut on the target.
        if (age >= CRUSH_TICK) {
            // Squeeze reaches 1 after 5 crush ticks (0.22 per tick). In RELEASE it drops by 0.05
            // per tick, so the jaws widen again as they fade.
            squeeze = Math.min(1f, squeeze + 0.22f);
            gape = Math.max(0f, gape - 0.08f);
        }
        // The radius is read after this tick's squeeze step. On the first crush tick squeeze is
        // already 0.22, so splinters spawn from a ring about 7% smaller than the unsqueezed jaw.
        if (age >= CRUSH_TICK && !crushed) crush(jawRadius());

        // RELEASE: jaws fade out, smoke settles.
        if (age >= RELEASE_TICK) {
            jaws *= 0.84f;
            squeeze = Math.max(0f, squeeze - 0.05f);
            if (age % 3 == 0) {
                puff(onTargetBody(), jitter(0.02).add(0, 0.03, 0), 18, 0.24f, 0.03f,
                        MURK, 0.30f);
            }
        }

        // The trail stops growing once the jaws fade below the same 0.04 threshold renderDark
        // uses. The last positions are kept, not cleared.
        if (jaws > 0.04f) push(mouthTrail, mouth());
        advanceSplinters();
    }

    private void push(List<Vec3> trail, Vec3 at) {
        trail.add(at);
        while (trail.size() > TRAIL_LENGTH) trail.remove(0);
    }

    // ---- beats ----

    private void open() {
        Vec3 at = mouth();
        // The flag makes the opening sounds play once, although open() runs every tick before
        // OPEN_END_TICK.
        if (!opened) {
            opened = true;
            sound(at, SoundEvents.RAVAGER_ROAR, 0.8f, 0.5f);
            sound(at, SoundEvents.WARDEN_HEARTBEAT, 0.6f, 0.6f);
        }
        // Jaws and gape rise by 0.18 and 0.16 per tick. Within the 8 open ticks both reach 1, then
        // drive() pins them at 1.
        jaws = Math.min(1f, jaws + 0.18f);
        gape = Math.min(1f, gape + 0.16f);

        // Embers gather around the maw.
        float m = maw();
        for (int i = 0; i < 3; i++) {
            mote(at.add(jitter(m * 0.6)), jitter(0.02).add(0, 0.01, 0), 10,
                    0.055f * scale, BLOOD, EMBER, 0f, 0.95f);
        }
        puff(at.add(jitter(m * 0.7)), jitter(0.02), 14, 0.22f, 0.025f, MURK, 0.34f);
    }

    private void drive() {
        if (!driving) {
            driving = true;
            sound(body().getCenter(), SoundEvents.RAVAGER_STEP, 0.8f, 0.5f);
            sound(body().getCenter(), SoundEvents.WITHER_AMBIENT, 0.4f, 0.5f);
        }
        jaws = 1f;
        gape = 1f;
        // Spread takes about 10 ticks to reach 1, which fits inside the 14 drive ticks.
        spread = Math.min(1f, spread + 0.11f);

        Vec3 at = mouth();
        float m = maw();
        for (int i = 0; i < 2; i++) {
            mote(at.add(jitter(m * 0.8)),
                    dir.scale(-0.09).add(jitter(0.03)), 9, 0.05f * scale,
                    EMBER, BLOOD, 0f, 0.95f);
        }
        if (age % 2 == 0) {
            // Smoke trails behind the open mouth.
            puff(at.subtract(dir.scale(m * 0.5)).add(jitter(m * 0.6)),
                    dir.scale(-0.06).add(jitter(0.02)), 16, 0.28f, 0.035f, MURK, 0.34f);
        }
    }

    private void clampOn() {
        clamped = true;
        sound(impactPoint, SoundEvents.RAVAGER_ATTACK, 0.9f, 0.5f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.6f);
        traumaNear(0.20f, 22);
        headbuttSelf(0.0f);

        strikeTarget(0.8f, React.RATTLE);

        // Sparks burst outward at the moment the jaws close.
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(onTargetBody(), out.scale(0.12 + rnd.nextDouble() * 0.18),
                    12 + rnd.nextInt(8), 0.06f * scale, EMBER, BLOOD, 0.02f, 0.94f);
        }
    }

    private void crush(float r) {
        crushed = true;
        crack = 1f;
        defenseRing = 1f;
        // Splinters live until about two ticks before the effect ends, and never less than 12
        // ticks. With duration 60 and a crush at age 28, that is 60-28-2 = 30 ticks. A short
        // duration still gets 12, which can outlast the effect.
        splinterLife = Math.max(12, duration - age - 2);

        sound(impactPoint, SoundEvents.SHIELD_BREAK, 0.9f, 0.65f);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 0.9f, 0.55f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 0.7f);
        sound(impactPoint, SoundEvents.RAVAGER_ROAR, 0.6f, 0.75f);

        traumaNear(0.65f, 30);
        strikeTarget(1.4f, React.CRUMPLE);

        // Splinters burst outward from the target.
        for (int i = 0; i < SPLINTERS; i++) {
            Splinter s = new Splinter();
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).normalize();
            s.pos = targetCenter.add(out.scale(r * 0.5))
                    .add(0, (rnd.nextDouble() - 0.5) * r * 0.5, 0);
            s.vel = out.scale(0.16 + rnd.nextDouble() * 0.22)
                    .add(0, 0.14 + rnd.nextDouble() * 0.12, 0);
            s.len = (0.22f + rnd.nextFloat() * 0.26f) * scale;
            s.w = (0.045f + rnd.nextFloat() * 0.035f) * scale;
            splinters.add(s);
        }

        // Ember and bone motes fling outward.
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.2 + rnd.nextDouble() * 0.32).add(0, 0.14, 0),
                    16 + rnd.nextInt(12), 0.075f * scale, rnd.nextBoolean() ? EMBER : BONE,
                    BLOOD, 0.03f, 0.94f);
        }
        for (int i = 0; i < 12; i++) {
            puff(targetCenter.add(jitter(r * 0.6)), jitter(0.05).add(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.34f, 0.04f, MURK, 0.4f);
        }
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            // Gravity is added before drag, so the drag also scales the gravity step. The splinter
            // moves with its updated velocity on the same tick.
            s.vel = s.vel.add(0, -0.024, 0).scale(0.965);
            s.pos = s.pos.add(s.vel);
            // The pre-increment counts this tick, so a splinter is removed after exactly
            // splinterLife advances.
            if (++s.age >= splinterLife) it.remove();
        }
    }

    // ---- render ----

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        Vec3 jaw = biteCenter();
        float r = jawRadius();
        float sweep = sweep();

        // THE MAW: a flickering glow inside the open mouth.
        if (jaws > 0.04f && gape > 0.03f && !dying) {
            Vec3 at = mouth();
            float m = maw();
            float lit = jaws * gape * (0.78f + 0.22f * (float) Math.sin(t * 0.45));
            // Shallow throat band, sized by the gape.
            FxGeometry.sphereBand(b, cam, at, dir, m * 0.9f * gape,
                    -1.4f, 1.4f, 3, 12, BLOOD, EMBER, 0.30f * lit * fade, 0.44f * lit * fade);
            // A compact disc of heat just ahead of the throat.
            FxGeometry.disc(b, cam, at.add(dir.scale(m * 0.15)), dir, m * 1.1f, 20,
                    EMBER, BLOOD, 0.26f * lit * fade, 0f);
        }

        // THE BITE: two rows of teeth around the bite center; they stand further out
        // as the crack decays.
        if (crack > 0.03f) {
            float spent = 1f - crack;
            // As the crack fades (spent goes from 0 to 1), the roots move out from 1.05r to 1.6r
            // and the reach from 0.55r to 0.95r. The teeth spread apart rather than shrink.
            float from = r * (1.05f + spent * 0.55f);   // how far out the tooth roots stand
            float bite = r * (0.55f + spent * 0.4f);    // how far inward the tips reach
            for (int row = -1; row <= 1; row += 2) {
                for (int i = 0; i < TEETH_PER_JAW; i++) {
                    double a = toothAngle(i, sweep);
                    // Upper and lower rows, tips pulled toward the middle.
                    Vec3 fangRoot = onJaw(jaw, a, from).add(0, row * r * 0.45, 0);
                    // Tips sit at 60% of the root angle, which pulls them toward the aim line. The
                    // 0.05 floor stops a tip from folding through the center.
                    Vec3 fangTip = onJaw(jaw, a * 0.6, Math.max(0.05, from - bite))
                            .add(0, row * r * 0.05, 0);
                    FxGeometry.shard(b, cam, fangRoot, fangTip, r * 0.055f, BLOOD, IVORY,
                            0.60f * crack * fade);
                }
            }
            // Flash at the contact point.
            FxGeometry.starBurst(b, cam, L, U, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.28f, 0.09f, 5, EMBER, IVORY, 0.30f * crack * fade, t * 0.18f);
        }

        // Shock rings expanding from the impact point and along the ground.
        if (crack > 0.03f) {
            MoveFxDraw.camRing(b, cam, L, U, impactPoint,
                    (0.45f + (1f - crack) * 2.3f) * scale, 0.22f * scale,
                    BLOOD, 0.55f * crack * fade, 28);
            Vec3 g = ground();
            FxGeometry.ring(b, cam, g.x, g.y + 0.04, g.z,
                    (0.7f + (1f - crack) * 2.0f) * scale, 0.30f * scale,
                    BLOOD, 0.40f * crack * fade, 24);
        }

        // GUARD: pulsing rings around the victim's chest.
        if (!missed && defenseRing > 0.05f) {
            Vec3 c = chest();
            // The ring is at least 0.5 wide, so small victims still get a visible guard.
            float band = (float) Math.max(0.5, victim().getSize() * 0.62);
            float pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.5);
            FxGeometry.ring(b, cam, c.x, c.y, c.z, band, 0.22f * scale,
                    EMBER, 0.6f * defenseRing * pulse * fade, 28);
            FxGeometry.ring(b, cam, c.x, c.y + 0.12, c.z, band * 0.86f, 0.10f * scale,
                    BLOOD, 0.40f * defenseRing * fade, 24);
        }

        // THE PLATES: splinters flying from the impact, each pointing along its velocity.
        for (Splinter s : splinters) {
            // The check still guards the render, since splinterLife can change between ticks while
            // older splinters hold a larger age.
            float life = 1f - (float) s.age / splinterLife;
            if (life <= 0f) continue;
            // A nearly still splinter has no direction to point along, so it is drawn straight up
            // instead of normalizing a zero vector.
            Vec3 tip = s.pos.add(s.vel.lengthSqr() > 1e-6
                    ? s.vel.normalize().scale(s.len) : new Vec3(0, s.len, 0));
            // Thin glowing core, fading with age.
            FxGeometry.shard(b, cam, s.pos, tip, s.w * 0.4f, BLOOD, EMBER, 0.45f * life * fade);
        }
    }

    // ---- dark ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Dark volume inside the mouth, deepening with the gape, plus a trailing streamer.
        if (jaws > 0.04f) {
            Vec3 at = mouth();
            float m = maw();
            FxGeometry.sphereBand(fog, cam, at, dir, m * (0.55f + 0.45f * gape),
                    -1.35f, 1.35f, 2, 12, BLACK, MURK, 0.85f * jaws * fade, 0.50f * jaws * fade);
            streamer(fog, cam, L, U, mouthTrail, m * 2.2f);
        }

        // The splinters as dark shards.
        for (Splinter s : splinters) {
            float life = 1f - (float) s.age / splinterLife;
            if (life <= 0f) continue;
            Vec3 tip = s.pos.add(s.vel.lengthSqr() > 1e-6
                    ? s.vel.normalize().scale(s.len) : new Vec3(0, s.len, 0));
            FxGeometry.shard(fog, cam, s.pos, tip, s.w, BLACK, MURK, 0.8f * life * fade);
        }
    }

    // ---- helpers ----

    /**
     * One dark ribbon through the recent mouth positions. Skipped until the trail has
     * spread apart, since a ribbon collapsed to a point draws nothing useful.
     */
    private void streamer(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U,
                          List<Vec3> trail, float r) {
        int n = trail.size();
        if (n < 2) return;
        Vec3 oldest = trail.get(0), newest = trail.get(n - 1);
        // The limit is a squared distance of 0.02, about 0.14 blocks between the oldest and newest
        // points.
        if (oldest.distanceToSqr(newest) < 0.02) return; // trail collapsed on itself
        Vec3[] pts = new Vec3[n];
        // The order is reversed so the ribbon starts at the current mouth position.
        for (int i = 0; i < n; i++) pts[i] = trail.get(n - 1 - i); // newest first
        FxGeometry.ribbon(fog, cam, L, U, pts, r * 0.30f, 0.01f, BLACK, MURK,
                0.72f * jaws * fade, 0f);
    }
}
