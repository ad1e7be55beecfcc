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
 * Double Edge — the user's body is the blow. The effect runs in phases:
 * a brace at the shoulder (a tightening hoop and disc, dust off the feet),
 * the run along the aim line (motion streaks ahead, dust behind the feet),
 * the impact (flash disc, rings, a hoop and cords back to the user's chest,
 * motes and dust), and the recoil (shrinking hoops at the shoulder, motes
 * and dust drifting off). The shoulder side is picked at random once and
 * kept for the whole effect.
 */
final class DoubleEdgeFx extends AbstractMoveFx {

    /* Colours: white, a pale blue-white edge, a steel grey, gravel dust,
     * and its darker shade. */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFEDF1F6;
    private static final int GREY = 0xFFB6BBC2;
    private static final int DUST = 0xFF5A5148;
    private static final int DARK_DUST = 0xFF362F28;

    /* Timing on the nominal timeline: the end of the brace, the end of the
     * run, and the tick the recoil starts. */
    private static final int NOMINAL = 22 + 24 + 8;
    private static final int SET_END = 12;
    private static final int RUN_END = 24;
    private static final int HIT_END = 34;

    /* Streaks shed each tick of the run, how many ticks each one lasts, and
     * the cap on live streaks. */
    private static final int STREAKS_PER_TICK = 5;
    private static final int STREAK_LIFE = 5;
    private static final int MAX_STREAKS = 28;
    private static final int STREAK_SIDES = 4; /* the line streak reads as a sliver */
    private static final int HOOP_SIDES = 26;

    /* Life of the chest hoop after the hit, and the count, spacing and life
     * of the ache hoops after the recoil. */
    private static final float SELF_SHOCK_LIFE = 10f;
    private static final int ACHES = 2;
    private static final int ACHE_GAP = 7;
    private static final float ACHE_LIFE = 9f;
    private static final int RETURN_CORDS = 4;

    private static final class Streak {
        Vec3 from;
        Vec3 to;
        float width;
        int born;
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final List<Streak> streaks = new ArrayList<>();
    private final double fieldY;

    private final int setEnd;
    private final int runEnd;
    private final int hitEnd;
    /* Picked at random once, kept for the whole effect. */
    private final int shoulderSide;

    private float set;
    private float flash;
    private float dustHang;
    private int struckAt;

    private boolean running;
    private boolean struck;
    private boolean paid;

    private Vec3 hitAt;
    private Vec3 hitDir;
    private Vec3 hitGround;

    DoubleEdgeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.setEnd = beat(SET_END);
        // Keeps at least six ticks of run after the brace, so a very short duration still has a
        // visible run. With duration 10, beat(24) is 4 but setEnd + 6 gives 8.
        this.runEnd = Math.max(setEnd + 6, beat(RUN_END));
        // Keeps at least six ticks between the end of the run and the recoil, for the same reason
        // as runEnd.
        this.hitEnd = Math.max(runEnd + 6, beat(HIT_END));
        this.shoulderSide = rnd.nextBoolean() ? 1 : -1;
    }

    private int beat(int nominal) {
        // Scales a tick count from the nominal 54-tick timeline to the actual duration, never
        // below 1. With duration 27, SET_END 12 maps to round(12 * 27 / 54) = 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The user&apos;s drawn body, wherever it is right now; a small box at the
     *  cast point when the user is gone. */
    private AABB body() {
        // The fallback is a 1.2 by 1.6 box around the cast point, used while the user is null or
        // removed.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double girth() {
        // Never thinner than 0.55, so the effects stay visible on small bodies or the fallback
        // box.
        return Math.max(0.55, body().getSize() * 0.45);
    }

    /** The aim line&apos;s horizontal sideways axis. */
    private Vec3 lateral() {
        // The aim rotated a quarter turn about the vertical. A straight-up or straight-down aim
        // has no horizontal part, so the x axis is used instead.
        Vec3 l = new Vec3(-dir.z, 0, dir.x);
        return l.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : l.normalize();
    }

    /** The shoulder the brace gathers at, toward the fixed side. */
    private Vec3 shoulder() {
        AABB box = body();
        return box.getCenter()
                .add(dir.scale(box.getXsize() * 0.38))
                .add(lateral().scale(box.getXsize() * 0.26 * shoulderSide))
                .add(0, box.getYsize() * 0.2, 0);
    }

    private Vec3 feet() {
        AABB box = body();
        // The feet never sit below the target's floor, plus a small lift so dust is not drawn
        // inside the ground.
        return new Vec3(box.getCenter().x, Math.max(fieldY, box.minY) + 0.05, box.getCenter().z);
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 centre = box.getCenter();
        // Streaks are dropped once they are STREAK_LIFE ticks old, which frees room under
        // MAX_STREAKS for new ones during the run.
        streaks.removeIf(s -> age - s.born >= STREAK_LIFE);
        // The flash decays by a fifth each tick; drawCollision stops drawing once it falls to
        // 0.03, about sixteen ticks after the hit.
        flash *= 0.8f;

        if (age <= setEnd) {
            /* The brace: sounds on the first tick, dust off the feet every
             * third tick, motes gathering at the shoulder. */
            set = age / (float) setEnd;
            // Brace strength ramps from 0.4 to 1 over the brace.
            braceSelf(0.4f + 0.6f * set);
            if (age == 1) {
                sound(centre, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.65f);
                sound(centre, SoundEvents.BREEZE_JUMP, 0.7f, 0.55f);
                sound(centre, SoundEvents.RAVAGER_STEP, 0.6f, 0.6f);
            }
            if (age % 3 == 0) {
                sound(feet(), SoundEvents.STONE_BREAK, 0.45f, 0.55f + set * 0.2f);
                Vec3 back = dir.scale(-1);
                puff(feet().add(back.scale(girth() * 0.4)).add(jitter(girth() * 0.5).multiply(1, 0, 1)),
                        back.scale(0.05).add(0, 0.03, 0), 22 + rnd.nextInt(10), 0.28f, 0.045f, DUST, 0.26f);
            }
            // The gather radius shrinks as the brace loads, from 1.2 to 0.2 of the base spread.
            mote(shoulder().add(jitter(girth() * 0.4 * (1.2 - set))), jitter(0.02), 8, 0.05f * scale, WHITE, PALE, 0f, 0.94f);
            return;
        }

        if (age <= runEnd) {
            /* The run: streaks around the body and dust behind the feet. */
            set = 0f;
            dustHang = 1f;
            // The opening thrust and its sounds play only on the first tick of the run.
            if (!running) {
                running = true;
                thrustSelf(0f);
                sound(centre, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.5f);
                sound(centre, SoundEvents.BREEZE_SHOOT, 0.9f, 0.6f);
                sound(centre, SoundEvents.GENERIC_BIG_FALL, 0.5f, 1.4f);
            }
            for (int i = 0; i < STREAKS_PER_TICK; i++) {
                strikeAir(centre);
            }
            /* Gravel lifts and shears behind the boots. */
            Vec3 back = dir.scale(-1);
            for (int i = 0; i < 2; i++) {
                puff(feet().add(back.scale(rnd.nextDouble() * girth() * 1.2))
                                .add(jitter(girth() * 0.6).multiply(1, 0, 1)),
                        back.scale(0.08 + rnd.nextDouble() * 0.05).add(0, 0.04, 0),
                        24 + rnd.nextInt(12), 0.32f, 0.055f, DUST, 0.3f);
            }
            if (age % 2 == 0) {
                sound(centre, SoundEvents.BREEZE_WHIRL, 0.55f, 1.2f + rnd.nextFloat() * 0.3f);
            }
            traumaNear(0.07f, 24);
            return;
        }

        // Runs once, on the first tick after runEnd. The contact point, aim and ground are frozen
        // here so the hit visuals stay put while the user and target move afterwards.
        if (!struck) {
            struck = true;
            struckAt = age;
            flash = 1f;
            hitAt = impactPoint;
            hitDir = dir;
            hitGround = ground();

            strikeTarget(1.6f, React.KNOCKDOWN);
            traumaNear(0.85f, 38);
            /* The impact — the meaty crunch plus the full boom. */
            sound(hitAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1f, 0.65f);
            sound(hitAt, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.75f);
            sound(hitAt, SoundEvents.GENERIC_EXPLODE.value(), 0.65f, 1.55f);
            sound(hitAt, SoundEvents.ANVIL_LAND, 0.6f, 1.35f);

            /* Motes blasted out around the aim from the target's body. */
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.6)).normalize();
                mote(onTargetBody(), out.scale(0.24 + rnd.nextDouble() * 0.4).add(0, 0.14, 0),
                        14 + rnd.nextInt(12), 0.08f * scale, rnd.nextBoolean() ? WHITE : PALE, GREY, 0.028f, 0.94f);
            }
            /* Dust sheet punching out along the ground. */
            for (int i = 0; i < 14; i++) {
                puff(ground().add(jitter(0.8)).add(0, 0.1, 0),
                        jitter(0.06).add(0, 0.05, 0), 26 + rnd.nextInt(14), 0.42f, 0.06f, DUST, 0.34f);
            }
            /* Dust kicked up at the user&apos;s feet. */
            for (int i = 0; i < 8; i++) {
                puff(feet().add(jitter(girth() * 0.8).multiply(1, 0, 1)),
                        dir.scale(-0.05).add(0, 0.045, 0), 24 + rnd.nextInt(10), 0.32f, 0.05f, DUST, 0.28f);
            }
        }

        // The recoil branch is not exclusive with the hit block above, so if hitEnd is already
        // reached on the strike tick both run in the same tick.
        if (age >= hitEnd) {
            // The recoil's pull on the user and its sounds happen only once; the drift below
            // repeats every tick.
            if (!paid) {
                paid = true;
                /* The recoil that pays for the charge. */
                recoilSelf(1.2f, 0f);
                swaySelf(2, 10f);
                sound(centre, SoundEvents.PLAYER_ATTACK_WEAK, 0.7f, 0.6f);
                sound(centre, SoundEvents.GENERIC_BIG_FALL, 0.6f, 0.85f);
            }
            /* Motes drift off the shoulder; dust off the feet. */
            if (age % 3 == 0) {
                mote(shoulder().add(jitter(girth() * 0.35)), jitter(0.025).add(0, 0.04, 0),
                        16, 0.05f * scale, WHITE, GREY, 0.004f, 0.95f);
            }
            if (age % 5 == 0) {
                puff(feet().add(jitter(girth() * 0.7).multiply(1, 0, 1)), new Vec3(0, 0.025, 0),
                        26 + rnd.nextInt(10), 0.26f, 0.04f, DUST, 0.2f);
                sound(centre, SoundEvents.STONE_BREAK, 0.35f, 0.5f);
            }
        }

        // The gravel band only starts fading after the hit; during the run dustHang is held at 1
        // every tick.
        if (struck) {
            dustHang *= 0.9f;
        }
    }

    /** Sheds one motion streak around the body, trailing back along the aim. */
    private void strikeAir(Vec3 centre) {
        // Extra streaks are skipped rather than replacing old ones, so the count never goes past
        // MAX_STREAKS. At five per tick and a five-tick life, up to 25 are live, under the cap of
        // 28.
        if (streaks.size() >= MAX_STREAKS) {
            return;
        }
        double w = girth();
        Vec3 off = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(w * (0.7 + rnd.nextDouble() * 1.1));
        // The forward offset ranges from -0.2 to 0.8 of the girth, so most streaks start slightly
        // ahead of the centre and trail back.
        Vec3 from = centre.add(off).add(dir.scale(w * (rnd.nextDouble() - 0.2)));
        double len = w * (1.6 + rnd.nextDouble() * 1.8);
        Streak s = new Streak();
        // Keeps the streak's start at least 0.15 above the field floor so it does not sink into
        // the ground.
        s.from = new Vec3(from.x, Math.max(fieldY + 0.15, from.y), from.z);
        s.to = s.from.subtract(dir.scale(len));
        s.width = (float) (w * (0.06 + rnd.nextDouble() * 0.05));
        s.born = age;
        streaks.add(s);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSet(buffer, cam, t);
        drawStreaks(buffer, cam, t);
        drawCollision(buffer, cam, camLeft, camUp, t);
        drawSelfShock(buffer, cam, t);
    }

    /** The brace at the shoulder: a tightening hoop and a growing disc facing
     *  along the aim. */
    private void drawSet(VertexConsumer buffer, Vec3 cam, float t) {
        // The brace is drawn only before the run starts. The set check also hides the first
        // frames, when the hoop would be widest and nearly transparent.
        if (set <= 0.03f || running || struck) {
            return;
        }
        Vec3 at = shoulder();
        /* The hoop loads in at the shoulder, wide and spinning, tightening as
         * the charge peaks. */
        float r = (float) girth() * (2.4f - set * 1.9f);
        hoop(buffer, cam, at, dir, r, 0.1f * scale * (0.5f + set),
                t * 0.04, WHITE, PALE, 0.85f * set * fade, 0.2f * set * fade);
        FxGeometry.disc(buffer, cam, at, dir, (float) girth() * 0.18f * set,
                12, WHITE, PALE, 0.55f * set * fade, 0f);
    }

    /** The motion streaks: thin white-to-grey slivers fading over their life. */
    private void drawStreaks(VertexConsumer buffer, Vec3 cam, float t) {
        for (Streak s : streaks) {
            // Uses the partial tick t, so streaks fade smoothly between ticks. k can reach zero
            // before onTick removes the streak, hence the skip.
            float k = Math.max(0f, 1f - (t - s.born) / (float) STREAK_LIFE);
            if (k <= 0f) {
                continue;
            }
            FxGeometry.cylinder(buffer, cam, s.from, s.to, s.width * k, 0.005f,
                    STREAK_SIDES, WHITE, GREY, 0.8f * k * fade, 0f);
            /* The bright line down the leading edge. */
            FxGeometry.cylinder(buffer, cam, s.from, s.from.lerp(s.to, 0.35), s.width * 0.35f * k,
                    0.004f, STREAK_SIDES, WHITE, WHITE, 0.95f * k * fade, 0f);
        }
    }

    /** The hit: a flash disc and cone at the contact, expanding rings, a ring
     *  on the ground, a hoop at the contact and cords back to the user&apos;s
     *  chest. */
    private void drawCollision(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // hitAt is null until the strike, and flash is zero until then, so nothing is drawn before
        // the hit.
        if (flash <= 0.03f || hitAt == null) {
            return;
        }
        // spread grows from 0 toward 1 as the flash decays, so the discs and rings widen while
        // fading out.
        float spread = 1f - flash;
        float a = flash * fade;
        float r = (float) Math.max(0.8, targetBox.getSize() * 0.6);
        // Falls back to the live aim if the frozen one was never set.
        Vec3 aim = hitDir != null ? hitDir : dir;

        /* The core flash disc facing along the aim. */
        FxGeometry.disc(buffer, cam, hitAt.subtract(aim.scale(0.08)), aim,
                r * (0.8f + spread * 2.4f), 22, WHITE, PALE, 0.8f * a, 0f);
        /* A flaring cone along the aim through the contact. */
        FxGeometry.cylinder(buffer, cam, hitAt.subtract(aim.scale(0.12)),
                hitAt.add(aim.scale(0.42)), r * 0.45f, r * (0.7f + spread * 1.5f),
                16, WHITE, GREY, 0.5f * a, 0f);
        /* Rings shuddering away in the picture plane. */
        for (int i = 0; i < 2; i++) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hitAt,
                    r * (0.9f + i * 0.5f + spread * (3.4f + i * 2f)), 0.18f * scale,
                    i == 0 ? WHITE : GREY, 0.6f * a, 30);
        }
        /* A ring on the ground under the hit. */
        Vec3 g = hitGround != null ? hitGround : ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                r * (1f + spread * 3.2f), 0.4f * scale, PALE, 0.5f * a, 30);
        /* An expanding hoop at the contact. */
        AABB box = body();
        float gr = (float) girth();
        Vec3 chest = box.getCenter().add(aim.scale(box.getXsize() * 0.25)).add(0, box.getYsize() * 0.1, 0);
        hoop(buffer, cam, hitAt, aim, r * (0.6f + spread * 2.6f), 0.15f * scale,
                t * 0.05, WHITE, PALE, 0.85f * a, 0.2f * a);
        /* Cords from the contact back to the user's chest. */
        for (int i = 0; i < RETURN_CORDS; i++) {
            // Four cords a quarter turn apart around the aim, all the same distance off the line.
            Vec3 off = aroundAim(Math.PI / 2.0 * i).scale(gr * 0.3);
            FxGeometry.cylinder(buffer, cam, hitAt.add(off), chest.add(off),
                    gr * 0.05f, gr * 0.02f, 4, WHITE, PALE, 0.6f * a, 0.15f * a);
        }
    }

    /** A hoop expanding off the user&apos;s chest after the hit, then shrinking
     *  hoops at the shoulder after the recoil. */
    private void drawSelfShock(VertexConsumer buffer, Vec3 cam, float t) {
        if (!struck) {
            return;
        }
        AABB box = body();
        float g = (float) girth();
        /* Expands off the chest for a short while after the hit, fading out. */
        float k = (t - struckAt) / SELF_SHOCK_LIFE;
        if (k > 0f && k < 1f) {
            Vec3 chest = box.getCenter().add(dir.scale(box.getXsize() * 0.25))
                    .add(0, box.getYsize() * 0.1, 0);
            hoop(buffer, cam, chest, dir, g * (0.5f + k * 1.6f), 0.13f * scale,
                    t * 0.05, WHITE, GREY, 0.7f * (1f - k) * fade, 0.15f * (1f - k) * fade);
        }
        /* The ache hoops, shrinking at the shoulder one after another. */
        Vec3 at = shoulder();
        for (int i = 0; i < ACHES; i++) {
            // Each ache hoop starts ACHE_GAP ticks after the previous one, from hitEnd, and lives
            // ACHE_LIFE ticks. With hitEnd 34 the hoops span 34 to 43 and 41 to 50.
            float ak = (t - (hitEnd + i * ACHE_GAP)) / ACHE_LIFE;
            if (ak <= 0f || ak >= 1f) {
                continue;
            }
            // The second hoop is drawn at 60% of the first's strength.
            float weight = 1f - i * 0.4f;
            hoop(buffer, cam, at, dir, g * (1.3f - ak * 0.9f), 0.08f * scale,
                    -t * 0.04, WHITE, GREY, 0.55f * weight * (1f - ak) * fade, 0.12f * weight * (1f - ak) * fade);
        }
    }

    /** A flat ring band around the axis, shaded from the inner to the outer
     *  colour. */
    private static void hoop(VertexConsumer buffer, Vec3 cam, Vec3 centre, Vec3 axis, float radius,
                             float thickness, double roll, int inner, int outer, float alphaIn,
                             float alphaOut) {
        // A zero axis falls back to straight up, so the normalize never divides by zero.
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        // Picks a reference that is not near the axis, so the cross product stays well-defined
        // when the axis points almost straight up or down.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        // The inner radius is kept at least 0.02 so a thick band on a small hoop does not fold
        // through the centre.
        float rIn = Math.max(0.02f, radius - thickness / 2f);
        float rOut = radius + thickness / 2f;
        // Each side is one quad, coloured inner-to-outer across the band; roll turns the whole
        // ring.
        for (int i = 0; i < HOOP_SIDES; i++) {
            double a0 = roll + Math.PI * 2.0 * i / HOOP_SIDES;
            double a1 = roll + Math.PI * 2.0 * (i + 1) / HOOP_SIDES;
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            Vec3 p0 = centre.add(d0.scale(rIn));
            Vec3 p1 = centre.add(d0.scale(rOut));
            Vec3 p2 = centre.add(d1.scale(rOut));
            Vec3 p3 = centre.add(d1.scale(rIn));
            FxGeometry.quadShaded(buffer, cam,
                    p0.x, p0.y, p0.z, inner, alphaIn, p1.x, p1.y, p1.z, outer, alphaOut,
                    p2.x, p2.y, p2.z, outer, alphaOut, p3.x, p3.y, p3.z, inner, alphaIn);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The gravel band shows only from the run onward, and stops once it has faded.
        if (fade <= 0.03f || !running || dustHang <= 0.02f) {
            return;
        }
        AABB box = body();
        Vec3 feet = new Vec3(box.getCenter().x, Math.max(fieldY, box.minY) + 0.02, box.getCenter().z);
        Vec3 back = dir.scale(-1);
        Vec3 lat = lateral();
        float g = (float) girth();
        /* The gravel band dragging behind the boots. */
        for (int i = 0; i < 3; i++) {
            // Each band further back is a third weaker and wider to the side.
            float k = 1f - i / 3f;
            Vec3 a = feet.add(back.scale(g * (0.5 + i * 0.9))).add(lat.scale(g * (0.5 + i * 0.3)));
            Vec3 b = feet.add(back.scale(g * (0.9 + i * 0.9))).subtract(lat.scale(g * (0.5 + i * 0.3)));
            FxGeometry.wall(fog, cam, a, b, g * 0.6f * k * dustHang, DUST, DARK_DUST,
                    0.26f * k * dustHang * fade, 0f);
        }
    }
}
