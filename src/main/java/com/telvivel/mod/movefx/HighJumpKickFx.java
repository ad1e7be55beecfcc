package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * High Jump Kick: the user coils and charges the knee, leaps with a four-lane corner trail and a
 * sonic crack mid-flight, then drives the knee into a crater shockwave with flying fragments and
 * a dust curtain. A missed kick ends in a crash.
 */
final class HighJumpKickFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFFFF2DA;       // fast kick core / afterimages
    private static final int ORANGE = 0xFFFF9A2E;     // crater falloff / shock bands
    private static final int DEEP_ORANGE = 0xFFE2570C;
    private static final int TAN = 0xFFB99A6B;        // dust curtain
    private static final int PALE_TAN = 0xFFDCC49B;
    private static final int DUST = 0xFF6E5E4A;

    // ── timeline (phase = age / duration) ──
    private static final float COIL_END = 0.179f;   // crouch and charge
    private static final float LEAP_END = 0.464f;   // flight; the knee lands here
    private static final float KNEE_END = 0.607f;   // feet touch down

    private static final int TRAIL_POINTS = 9;
    private static final int SONIC_LIFE = 12;
    private static final int SHOCK_RINGS = 3;
    private static final int FRAGMENTS = 18;
    private static final int FRAGMENT_LIFE = 30;      // fragment lifetime in ticks
    private static final int DUST_WALLS = 18;
    private static final int DUST_WALL_LIFE = 28;     // lifetime of the dust curtain around the crater
    private static final float HALF_PI = 1.5707964f;

    private static final class Fragment {
        Vec3 pos;
        Vec3 vel;
        float len;
        float w;
        int age;
        int color;
    }

    private final Entity user;

    // leap trail: one lane per body corner, newest snapshot first
    private final Deque<Vec3[]> trail = new ArrayDeque<>();
    private final List<Fragment> fragments = new ArrayList<>();

    private float coil;          // crouch charge before the leap
    private float kneeGlow;      // glow around the knee
    private float wake;          // strength of the flight trail
    private boolean leaping;
    private boolean kneed;
    private boolean landed;
    private boolean crashed;
    private int apexTick = -1;   // tick of the sonic crack during the leap
    private int sonicTick = -1;  // supersonic crack at the summit
    private Vec3 sonicAt;        // where the sonic crack happened
    private int kneeTick = -1;   // impact instant (knockdown / miss beat)
    private int lastAdvanced = -1;   // last age the fragments were advanced for
    private float shock;         // impact shockwave strength
    private float crater;        // lingering crater glow
    private Vec3 craterAt;       // impact point on the ground
    private double kneeDrop = 1.0;   // height of the knee above the crater at impact

    HighJumpKickFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    private float phase() {
        return Math.min(1f, age / (float) duration);
    }

    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** Knee point at the front of the body, pushed out along the aim direction. */
    private Vec3 knee(AABB box) {
        double reach = Math.max(box.getXsize(), box.getZsize()) * 0.5;
        Vec3 c = box.getCenter();
        double y = Math.max(box.minY + 0.55, c.y - box.getYsize() * 0.1);
        return new Vec3(c.x, y, c.z).add(dir.scale(reach * 0.92));
    }

    /** The four corners of the body at 58% of its height; one trail lane each. */
    private Vec3[] corners(AABB box) {
        Vec3 c = box.getCenter();
        double hx = box.getXsize() * 0.5;
        double hz = box.getZsize() * 0.5;
        double y = box.minY + box.getYsize() * 0.58;
        return new Vec3[]{
            new Vec3(c.x - hx, y, c.z - hz), new Vec3(c.x + hx, y, c.z - hz),
            new Vec3(c.x + hx, y, c.z + hz), new Vec3(c.x - hx, y, c.z + hz)
        };
    }

    private float craterRadius() {
        return (float) Math.max(1.0, Math.max(targetBox.getSize(), body().getSize()) * 0.95);
    }

    private Vec3 feet(AABB box) {
        return new Vec3(box.getCenter().x, box.minY, box.getCenter().z);
    }

    // ── simulation ──

    @Override
    protected void onTick() {
        float p = phase();
        AABB box = body();
        Vec3 c = box.getCenter();
        Vec3 knee = knee(box);
        // The sonic crack fires at about 32% of the duration (0.643 × 0.5), which falls inside the
        // leap window of 0.179 to 0.464. For a 28-tick move, round(28 × 0.3215) = 9, and the leap
        // runs from tick 6 to tick 12. It is computed once; -1 marks it as not yet set.
        if (apexTick < 0) apexTick = Math.round(duration * 0.643f * 0.5f);

        if (p < COIL_END) {
            // Charge gathers at the knee while the body coils.
            if (age == 1) {
                sound(c, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 0.55f);
                sound(c, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7f, 1.25f);
            }
            coil = Math.min(1f, coil + 0.14f);
            kneeGlow = Math.min(1f, kneeGlow + 0.13f);
            gatherSelf(1f);
            Vec3 feet = feet(box);
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(feet.add(out.scale(box.getXsize() * (0.4 + rnd.nextDouble() * 0.4))).add(0, 0.05, 0),
                    out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.025, 0),
                    16 + rnd.nextInt(8), 0.26f, 0.035f, DUST, 0.3f);
            }
            for (int i = 0; i < 3; i++) {   // charge motes drawn into the knee
                Vec3 out = jitter(1.0).normalize();
                mote(knee.add(out.scale(0.7 * scale)), out.scale(-0.12), 8, 0.06f * scale,
                    rnd.nextBoolean() ? PALE : ORANGE, DEEP_ORANGE, 0f, 0.94f);
            }
            if (age % 3 == 0) sound(knee, SoundEvents.FIRE_AMBIENT, 0.5f, 1.6f);
            return;
        }

        if (p < LEAP_END) {
            kneeGlow = 1f;       // knee glow stays full during the leap
            if (!leaping) {
                leaping = true;
                thrustSelf(0f);  // lift-off
                sound(c, SoundEvents.BREEZE_JUMP, 1.0f, 0.85f);
                sound(c, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.35f);
                sound(c, SoundEvents.PHANTOM_SWOOP, 0.7f, 1.5f);
            }
            trail.addFirst(corners(box));
            while (trail.size() > TRAIL_POINTS) trail.removeLast();
            wake = 1f;
            for (int i = 0; i < 3; i++) {   // motes streaming off the body in flight
                mote(inBox(box).subtract(dir.scale(rnd.nextDouble() * 0.5)),
                    dir.scale(-0.16).add(0, -0.05, 0).add(jitter(0.03)), 7, 0.055f * scale,
                    WHITE, PALE, 0f, 0.95f);
            }
            // Because this checks one exact tick, a duration short enough that apexTick lands
            // before or after the leap window means no crack is drawn, and sonicTick stays -1.
            if (age == apexTick) {   // supersonic release at the summit
                sonicTick = age;
                sonicAt = c;
                sound(c, SoundEvents.WIND_CHARGE_BURST.value(), 0.9f, 1.4f);
                sound(c, SoundEvents.BREEZE_SHOOT, 0.7f, 1.6f);
                for (int i = 0; i < 12; i++) {   // pale spray ringing the crack release
                    Vec3 out = aroundAim(i * (Math.PI / 6)).add(jitter(0.2)).normalize();
                    mote(c.add(out.scale(0.5)), out.scale(0.28), 10, 0.07f * scale, WHITE, PALE, 0f, 0.92f);
                }
            }
            if (age % 4 == 0) sound(c, SoundEvents.PHANTOM_SWOOP, 0.45f, 1.7f);
            return;
        }

        // Runs on the first tick after the leap ends and never again. Later ticks skip straight to
        // the settling branch, so every impact sound, strike and burst happens exactly once.
        if (!kneed) {
            kneed = true;
            kneeTick = age;
            shock = 1f;
            crater = 1f;
            craterAt = ground();
            // The drop is floored at 0.9, so the shockwave cone always has some height even when
            // the knee ends level with or below the ground point.
            kneeDrop = Math.max(0.9, knee.y - craterAt.y);
            // ── the impact ──
            sound(craterAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.48f);
            sound(craterAt, SoundEvents.ANVIL_LAND, 0.9f, 0.55f);
            sound(craterAt, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.65f);
            sound(craterAt, SoundEvents.STONE_BREAK, 0.9f, 0.45f);
            traumaNear(0.85f, 36);
            strikeTarget(1.6f, AbstractMoveFx.React.KNOCKDOWN);
            burstCrater();
            // A miss already known at impact crashes right away. onMissed covers a miss reported
            // later. The crashed flag keeps the two paths from both running.
            if (missed) crash(box);
            return;
        }

        // ── after impact: landing and settling ──
        if (!trail.isEmpty()) trail.removeLast();
        if (p >= KNEE_END && !landed) {   // feet touch down
            landed = true;
            Vec3 feet = feet(box);
            stompSelf(0f);
            sound(feet, SoundEvents.RAVAGER_STEP, 0.8f, 0.8f);
            for (int i = 0; i < 10; i++) {   // shock dust at the planted feet
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(feet.add(out.scale(box.getXsize() * 0.5)).add(0, 0.05, 0),
                    out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.04, 0),
                    22 + rnd.nextInt(10), 0.34f, 0.045f, DUST, 0.32f);
            }
        }

        // craterAt is only set at impact or in crash, so this guard keeps the dust pillar from
        // running before then.
        if (craterAt != null && age % 3 == 0) {   // rolling dust pillar above the crater
            puff(craterAt.add(jitter(craterRadius() * 0.7)).add(0, 0.1, 0),
                new Vec3(0, 0.05, 0), 24 + rnd.nextInt(10), 0.38f, 0.05f, DUST, 0.24f);
            mote(craterAt.add(jitter(craterRadius() * 0.5)).add(0, 0.2, 0),
                new Vec3(0, 0.07, 0).add(jitter(0.02)), 12, 0.06f * scale, ORANGE, DEEP_ORANGE, -0.003f, 0.96f);
        }

        // These decays are per tick. For example, shock falls as 0.85^n, dropping below the 0.03
        // draw cutoff after about 22 ticks, while crater (0.96^n) lasts about 86 ticks.
        kneeGlow *= 0.86f;
        shock *= 0.85f;
        crater *= 0.96f;
        wake *= 0.82f;
    }

    /** Crater payload: the cracked-ground fragments thrown outward plus the low brown blast. */
    private void burstCrater() {
        float r = craterRadius();
        for (int i = 0; i < FRAGMENTS; i++) {
            Vec3 d = jitter(1.0).normalize();
            // Downward directions are flipped upward and halved, so fragments never start heading
            // into the ground. A y of -0.6 becomes +0.3.
            if (d.y < 0) d = d.multiply(1, -0.5, 1);
            Fragment f = new Fragment();
            f.pos = craterAt.add(d.scale(r * 0.4)).add(0, 0.25, 0);
            f.vel = d.scale(0.22 + rnd.nextDouble() * 0.3).add(0, 0.18 + rnd.nextDouble() * 0.18, 0);
            f.len = (float) (r * (0.22 + rnd.nextDouble() * 0.28));
            f.w = (float) (r * (0.05 + rnd.nextDouble() * 0.05));
            f.color = rnd.nextInt(3) == 0 ? WHITE : ORANGE;
            fragments.add(f);
        }
        for (int i = 0; i < 34; i++) {   // hot orange burst climbing out of the ground
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(craterAt.add(0, 0.25, 0), out.scale(0.25 + rnd.nextDouble() * 0.45).add(0, 0.2, 0),
                16 + rnd.nextInt(12), 0.09f * scale, rnd.nextBoolean() ? WHITE : ORANGE,
                DEEP_ORANGE, 0.032f, 0.95f);
        }
        for (int i = 0; i < 20; i++) {   // low lateral dust blast
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(craterAt.add(out.scale(r * rnd.nextDouble() * 0.9)).add(0, 0.15, 0),
                out.scale(0.13 + rnd.nextDouble() * 0.09).add(0, 0.06, 0),
                30 + rnd.nextInt(14), 0.6f, 0.08f, DUST, 0.42f);
        }
    }

    /** Missed kick: the user crashes into the ground with a dust burst at the feet. */
    private void crash(AABB box) {
        crashed = true;
        // If a miss arrives before the impact has set craterAt, the crash still gets a ground
        // point for its sounds and dust.
        if (craterAt == null) craterAt = ground();
        stompSelf(0f);
        swaySelf(2, 5.0f);
        sound(craterAt, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.8f, 0.6f);
        sound(craterAt, SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 0.55f);
        Vec3 feet = feet(box);
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(feet.add(out.scale(box.getXsize() * 0.6)).add(0, 0.08, 0),
                out.scale(0.1 + rnd.nextDouble() * 0.08).add(0, 0.07, 0),
                26 + rnd.nextInt(12), 0.45f, 0.07f, DUST, 0.4f);
        }
    }

    @Override
    protected void onMissed() {
        // Crashes only after the impact has happened. A miss reported during coil or flight is
        // left for the impact tick to handle through the missed flag.
        if (kneed && !crashed) crash(body());
    }

    /** Applies gravity and drag; drops fragments that expired or fell below the crater. */
    private void advanceFragments() {
        Iterator<Fragment> it = fragments.iterator();
        while (it.hasNext()) {
            Fragment f = it.next();
            f.vel = f.vel.add(0, -0.022, 0).scale(0.94);
            f.pos = f.pos.add(f.vel);
            // A fragment is dropped once it reaches 30 ticks or sinks below the impact height,
            // whichever comes first. Before impact craterAt is null, so only age applies.
            if (++f.age >= FRAGMENT_LIFE || (craterAt != null && f.pos.y < craterAt.y)) it.remove();
        }
    }

    // ── rendering: solid layer carries the trail / shock / fragments; dark fog layer carries the dust ──

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        float p = phase();
        // renderCore can run several times per tick. Gating on age makes fragment physics advance
        // once per tick rather than once per frame.
        if (age != lastAdvanced) {   // advance fragments once per tick
            lastAdvanced = age;
            advanceFragments();
        }

        // ── ground layer: charge halo under the standing body ──
        if (p < COIL_END && !dying) {
            Vec3 feet = feet(box);
            // The halo tightens as the charge builds. At full coil it shrinks from 1.4 to 0.9
            // times the body width.
            float r = (float) box.getXsize() * (1.4f - 0.5f * coil);
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, r, 0.22f, PALE_TAN, 0.4f * coil * fade, 26);
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, r * 0.62f, 0.14f, WHITE, 0.32f * coil * fade, 20);
        }

        // ── knee glow ──
        if (kneeGlow > 0.03f && !dying) {
            Vec3 knee = knee(box);
            float r = (float) Math.max(0.32, box.getSize() * 0.22) * kneeGlow;
            FxGeometry.sphereBand(buffer, cam, knee, dir, r * 1.35f, -HALF_PI, HALF_PI, 5, 12,
                DEEP_ORANGE, ORANGE, 0.35f * kneeGlow * fade, 0.55f * kneeGlow * fade);
            FxGeometry.sphereBand(buffer, cam, knee, dir, r * 0.72f, -HALF_PI, HALF_PI, 4, 10,
                ORANGE, WHITE, 0.75f * kneeGlow * fade, 0.95f * kneeGlow * fade);
            for (int i = 0; i < 4; i++) {   // four shards spinning around the knee
                Vec3 d = aroundAim(i * HALF_PI + t * 0.16).add(dir.scale(0.85)).normalize();
                FxGeometry.shard(buffer, cam, knee, knee.add(d.scale(r * 2.2f)), r * 0.34f,
                    ORANGE, WHITE, 0.75f * kneeGlow * fade);
            }
        }

        // ── four trail lanes following the body's corners through the air ──
        if (trail.size() >= 2 && wake > 0.04f) {
            int n = trail.size();
            // Alpha scales with how full the trail is. Four of nine points gives 0.62 × 4/9 ≈ 0.28
            // before wake and fade are applied.
            float streak = 0.62f * wake * (n / (float) TRAIL_POINTS) * fade;   // fades as the trail shortens
            for (int corner = 0; corner < 4; corner++) {
                Vec3[] pts = new Vec3[n];
                int i = 0;
                // The deque holds the newest snapshot first, so each lane runs from the current
                // corner position back toward the oldest one.
                for (Vec3[] snap : trail) pts[i++] = snap[corner];
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.26f * scale, 0.02f * scale,
                    WHITE, PALE, streak, 0f);
            }
        }

        // ── landing marker on the ground during the leap ──
        if (p >= COIL_END && p < LEAP_END && !dying) {
            // k goes from 0 at lift-off to 1 at the knee strike, so the marker radius shrinks from
            // 2.6r to 0.7r.
            float k = (p - COIL_END) / (LEAP_END - COIL_END);
            Vec3 g = ground();
            float r = craterRadius() * (2.6f - 1.9f * k);   // closes in as the leap progresses
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, r, 0.2f, ORANGE, 0.45f * fade, 30);
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, r * 0.55f, 0.12f, WHITE, 0.35f * fade, 22);
            for (int i = 0; i < 4; i++) {   // spokes between the two rings
                Vec3 a = MoveFxDraw.onFlatRing(g.add(0, 0.06, 0), r, i * HALF_PI + t * 0.06);
                Vec3 b = MoveFxDraw.onFlatRing(g.add(0, 0.06, 0), r * 0.55f, i * HALF_PI + t * 0.06);
                FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.07f * scale, PALE, 0.4f * fade);
            }
        }

        // ── supersonic crack at the summit ──
        if (sonicTick >= 0 && sonicAt != null) {
            // The crack's life is capped at 12 ticks and otherwise ends when the leap does, but it
            // never lasts fewer than 4 ticks. With the sonic crack at tick 9 of 28, round(13.0) −
            // 9 = 4 ticks.
            int life = Math.min(SONIC_LIFE, Math.max(4, Math.round(duration * LEAP_END) - sonicTick));
            // t is the partial-tick time, so the expansion stays smooth between ticks. Alpha falls
            // off as (1−k)².
            float k = (t - sonicTick) / life;
            if (k >= 0f && k < 1f) {
                float r = 0.8f + k * 4.2f;
                float a = (1f - k) * (1f - k) * fade;
                FxGeometry.ring(buffer, cam, sonicAt.x, sonicAt.y, sonicAt.z, r,
                    0.3f * (1f - k) + 0.05f, WHITE, 0.55f * a, 30);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, sonicAt, r * 0.8f, 0.12f, PALE, 0.35f * a, 26);
            }
        }

        // ── impact shockwave ──
        if (shock > 0.03f && craterAt != null) {
            float r = craterRadius();
            // As shock decays from 1 toward 0, the cone's base widens up to 2.6 times its starting
            // size.
            float spread = 1f + (1f - shock) * 1.6f;   // widens as the shock fades
            Vec3 top = craterAt.add(0, kneeDrop, 0);
            FxGeometry.cylinder(buffer, cam, top, craterAt.add(0, 0.06, 0),
                r * 0.22f, r * 1.05f * spread, 20, WHITE, ORANGE, 0.8f * shock * fade, 0.12f * shock * fade);
            FxGeometry.cylinder(buffer, cam, top, craterAt.add(0, 0.06, 0),
                r * 0.1f, r * 0.5f * spread, 14, PALE, WHITE, 0.9f * shock * fade, 0.25f * shock * fade);
            for (int i = 0; i < SHOCK_RINGS; i++) {   // concentric rings marching outward
                // Each ring starts further out and travels faster than the one inside it. When
                // shock has fully faded, ring 0 sits at 2.9r, ring 1 at 4.45r and ring 2 at 6r.
                float rr = r * (0.7f + i * 0.45f) + (1f - shock) * r * (2.2f + i * 1.1f);
                // Each ring sits slightly higher than the last so that overlapping rings do not
                // z-fight.
                FxGeometry.ring(buffer, cam, craterAt.x, craterAt.y + 0.05 + i * 0.015, craterAt.z, rr,
                    r * 0.26f, i == 1 ? WHITE : ORANGE, 0.55f * shock * fade, 32);
            }
        }

        // ── lingering crater bruise on the ground ──
        if (crater > 0.03f && craterAt != null) {
            float r = craterRadius();
            FxGeometry.ring(buffer, cam, craterAt.x, craterAt.y + 0.04, craterAt.z, r * 1.1f, r * 0.45f,
                DEEP_ORANGE, 0.42f * crater * fade, 30);
            FxGeometry.disc(buffer, cam, craterAt.add(0, 0.03, 0), new Vec3(0, 1, 0), r * 0.85f, 22,
                ORANGE, DEEP_ORANGE, 0.28f * crater * fade, 0.02f * crater * fade);
        }

        // ── fragments drawn as shards along their velocity ──
        for (Fragment f : fragments) {
            float life = 1f - f.age / (float) FRAGMENT_LIFE;
            // Near-zero velocities cannot be normalized safely, so the shard points straight up
            // instead.
            Vec3 along = f.vel.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : f.vel.normalize();
            FxGeometry.shard(buffer, cam, f.pos, f.pos.add(along.scale(f.len)), f.w,
                f.color, WHITE, 0.85f * life * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dust curtain is tied to the impact tick, so a crash alone, where kneeTick is still
        // -1, draws nothing here.
        if (craterAt == null || kneeTick < 0) return;
        float k = (t - kneeTick) / (float) DUST_WALL_LIFE;
        if (k < 0f || k >= 1f) return;
        float r = craterRadius();
        Vec3 base = craterAt.add(0, 0.03, 0);
        // The outer wall grows from 0.6r to 4.2r over 28 ticks, and the inner wall from 0.3r to
        // 2.7r. The height shrinks quadratically toward a 0.25 floor.
        float radius = r * (0.6f + k * 3.6f);
        float h = r * 1.5f * (1f - k) * (1f - k) + 0.25f;
        float a = 0.55f * (1f - k) * fade;
        float radius2 = r * (0.3f + k * 2.4f);
        // The segments are chained from angle 0 around to 2π, so the last segment closes the ring
        // back to its start.
        Vec3 prev = MoveFxDraw.onFlatRing(base, radius, 0f);
        Vec3 prev2 = MoveFxDraw.onFlatRing(base, radius2, 0f);
        for (int i = 1; i <= DUST_WALLS; i++) {   // dust curtain erupting from the crater rim
            double ang = i * (Math.PI * 2 / DUST_WALLS);
            Vec3 next = MoveFxDraw.onFlatRing(base, radius, ang);
            Vec3 next2 = MoveFxDraw.onFlatRing(base, radius2, ang);
            FxGeometry.wall(fog, cam, prev, next, h, TAN, PALE_TAN, a, 0f);
            FxGeometry.wall(fog, cam, prev2, next2, h * 1.35f, DUST, TAN, a * 0.7f, 0f);
            prev = next;
            prev2 = next2;
        }
        if (crashed) {   // dust disc over the crater after a crash
            FxGeometry.disc(fog, cam, base, new Vec3(0, 1, 0), r * 0.9f, 20,
                DUST, TAN, 0.45f * (1f - k) * fade, 0.05f * (1f - k) * fade);
        }
    }
}
