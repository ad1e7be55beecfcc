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
 * Incinerate. A flame jet runs from the source to a berry held beside the target; the berry glows, chars
 * and collapses into a pile of ash, then the jet swings onto the target, spills fire off its flank and
 * cuts out. Char and ash flakes tumble off the berry and the pile and fade as they fall.
 */
final class IncinerateFx extends AbstractMoveFx {

    // ------------------------------------------------------------------ palette
    private static final int WHITE_HOT = 0xFFFFF6D8;

    private static final int YELLOW = 0xFFFFC63C;
    private static final int ORANGE = 0xFFFF7A1E;
    private static final int DEEP = 0xFFD8300A;
    private static final int BERRY = 0xFFD8323C;
    private static final int BERRY_LIT = 0xFFFF8A78;
    private static final int LEAF = 0xFF4E9B3A;
    private static final int STALK = 0xFF6B4A24;
    private static final int CHAR = 0xFF1A1411;
    private static final int ASH = 0xFF8A837A;
    private static final int SMOKE = 0xFF33302B;

    // ------------------------------------------------------------------ timeline (nominal ticks @ 44 total)
    private static final int NOMINAL_TICKS = 44;
    private static final int JET_START = 3;      // the jet ignites at the source
    private static final int JET_LAND = 8;       // the jet reaches the berry; charring begins
    private static final int PLAY_START = 14;    // crackle cue at the berry
    private static final int CHAR_END = 28;      // berry fully charred and collapsed into ash
    private static final int SPILL_TICK = 30;    // the jet spills onto the target
    private static final int JET_END = 34;       // flame cuts
    private static final int MOVE_END = 44;

    // ------------------------------------------------------------------ shape / limits
    private static final int JET_JOINTS = 6;
    private static final int JET_SIDES = 7;
    private static final double JET_MOUTH_SPAN = 0.09;
    private static final double JET_TIP_SPAN = 0.20;
    private static final int BERRY_RINGS = 3;
    private static final int BERRY_SIDES = 10;
    private static final int LEAVES = 2;
    private static final int HOOP_SEGMENTS = 10;
    private static final int HOOP_SIDES = 4;
    private static final int COLLAR_LICKS = 6;
    private static final int SPILL_LICKS = 8;
    private static final int ASH_SIDES = 12;
    private static final int MAX_FLAKES = 26;
    private static final float POLE = 1.5708F;
    private static final float SPILL_POWER = 1.30F;
    private static final float SPILL_TRAUMA = 0.7F;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Flake {
        Vec3 pos, prev, vel, along;
        float size;
        double spin;
        int color;
        int age, life;
    }

    private final List<Flake> flakes = new ArrayList<>();
    private final int side;          // ±1: which side of the target the berry sits on
    // beats scaled to the actual duration — a fast cast proportionally quicker, not clipped
    private final int jetStart, jetLand, playStart, charEnd, spillAt, jetEnd, moveEnd;

    private double floorY;           // lowest floor seen below the target
    private boolean lit, consumed, spilled, cut;
    private float spill;             // spill intensity, set on the strike and decaying each tick
    private float pile;              // ash pile growth: 0→1 after the berry is consumed
    private Vec3 ashAt;              // where the berry collapsed into ash

    IncinerateFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        floorY = targetBox.minY;
        side = rnd.nextBoolean() ? 1 : -1;
        jetStart = beat(JET_START);
        // Each later beat is at least two ticks after the one before, so the fade-in and charring
        // windows are never empty.
        jetLand = Math.max(jetStart + 2, beat(JET_LAND));
        playStart = Math.max(jetLand + 2, beat(PLAY_START));
        // Each beat is pushed at least a few ticks past the previous one, so a very short duration
        // still plays every stage in order rather than collapsing them onto one tick. With a
        // duration of 10, beat(28) is 6, but charEnd becomes at least playStart + 6.
        charEnd = Math.max(playStart + 6, beat(CHAR_END));
        // The spill must come after the berry is consumed, because the jet is aimed from
        // itemPoint() toward the target only once spilled is set.
        spillAt = Math.max(charEnd + 1, beat(SPILL_TICK));
        jetEnd = Math.max(spillAt + 2, beat(JET_END));
        moveEnd = Math.max(jetEnd + 6, beat(MOVE_END));
    }

    /** Nominal moment scaled to this run's duration. */
    private int beat(int nominal) {
        // Multiplying before dividing keeps precision, and the float cast avoids integer
        // truncation. With duration 22, nominal 30 gives round(15.0) = 15. The floor of 1 keeps
        // early beats off tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    private Vec3 lateral() {
        Vec3 s = dir.cross(UP);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /** Nothing in this move lives below the ground the target stands on. */
    private Vec3 above(Vec3 p) {
        return p.y >= floorY + 0.10 ? p : new Vec3(p.x, floorY + 0.10, p.z);
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : Math.min(f, 1F);
    }

    /** The held berry's place. */
    private Vec3 itemPoint() {
        // This calls itemRadius(0), the uncharred size, so the berry's lateral offset stays fixed
        // while it shrinks instead of drifting toward the target.
        double clear = targetBox.getXsize() * 0.5 + itemRadius(0) * 1.25;
        return above(targetCenter.add(lateral().scale(clear * side))
            .subtract(dir.scale(targetBox.getZsize() * 0.10))
            .subtract(0, targetBox.getYsize() * 0.22, 0));
    }

    private Vec3 ashPoint() {
        // Once consumed, the ash stays where the berry collapsed. Before that it follows the live
        // berry position.
        return ashAt == null ? itemPoint() : above(ashAt);
    }

    // 0 = fresh, 1 = fully charred
    private float charred(float t) {
        // Over the charring window this rises linearly from 0 to 1. The max(2, …) guards against a
        // zero or tiny span even though the constructor already keeps charEnd ahead of jetLand.
        return clamp01((t - jetLand) / Math.max(2, charEnd - jetLand));
    }

    // the berry's radius: it shrinks as it chars and is gone once fully charred
    private float itemRadius(float t) {
        if (t >= charEnd) return 0;
        // The berry shrinks to 65% of its base size as it chars and disappears at charEnd. The
        // base radius is at least 0.14, or 13% of bodySpan() for larger targets.
        return (float) Math.max(0.14, bodySpan() * 0.13) * (1F - 0.35F * charred(t));
    }

    // the jet's envelope: fades in after jetStart, fades out after jetEnd
    private float jetAlive(float t) {
        if (t < jetStart) return 0;
        // Both ramps take three ticks, so the jet takes three ticks to fade in after jetStart and
        // three to fade out after jetEnd. Past jetEnd + 3 it is zero and drawJet skips drawing.
        float in = clamp01((t - jetStart) / 3f);
        float out = (1F - clamp01((t - jetEnd) / 3f));
        return Math.max(0, in * out);
    }

    private float jetRadius(float f) {
        return (float) (bodySpan() * (JET_MOUTH_SPAN + (JET_TIP_SPAN - JET_MOUTH_SPAN) * f));
    }

    @Override
    protected void onTick() {
        // floorY only ever moves down, so the lowest ground seen under a moving target becomes the
        // floor for everything clamped by above() and for the flakes.
        floorY = Math.min(floorY, ground().y);
        // Spill decays geometrically. After about 25 ticks it is below 0.04, the cutoff drawSpill
        // uses.
        spill *= 0.88F;

        // ---- ignition ----
        if (age == jetStart) {
            lit = true;
            braceSelf(0.7F);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.7F, 1.3F);
            sound(source, SoundEvents.BLAZE_SHOOT, 0.55F, 1.35F);
            // the sustained bed: a low fire murmur under the whole exhale
            sound(source, SoundEvents.FIRE_AMBIENT, 0.40F, 1.45F);
        }
        // The flag check keeps jet sparks from spawning before ignition even though age passes
        // below jetEnd first.
        if (lit && age <= jetEnd) {
            braceSelf(0.6F);
            if (age % 2 == 0) sound(source.lerp(itemPoint(), 0.5), SoundEvents.LAVA_POP, 0.22F, 1.3F + rnd.nextFloat() * 0.35F);
            // sparks drifting along the jet
            Vec3 at = source.lerp(itemPoint(), 0.25 + rnd.nextDouble() * 0.7);
            mote(at.add(jitter(0.05)), dir.scale(0.05).add(jitter(0.03)).add(0, 0.02, 0),
                8 + rnd.nextInt(5), 0.045F * scale, YELLOW, ORANGE, -0.002F, 0.95F);
        }

        if (age == playStart) sound(itemPoint(), SoundEvents.CAMPFIRE_CRACKLE, 0.7F, 1.45F);

        // CHAR: flakes tear off the berry; embers rise around it
        if (age > jetLand && age < charEnd) {
            // Flakes are only started here. shedFlake silently drops them once MAX_FLAKES are
            // alive.
            if (age % 3 == 0) shedFlake(CHAR, false);
            if (age % 4 == 0) sound(itemPoint(), SoundEvents.LAVA_POP, 0.28F, 0.75F + rnd.nextFloat() * 0.3F);
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(itemPoint().add(out.scale(itemRadius(age) * 1.3)),
                    out.scale(0.03).add(0, 0.05 + rnd.nextDouble() * 0.04, 0),
                    10 + rnd.nextInt(6), 0.04F * scale, ORANGE, DEEP, -0.003F, 0.95F);
            }
            // dark smoke rising off the charring berry
            if (age % 3 == 0) {
                puff(itemPoint().add(jitter(0.12)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    20 + rnd.nextInt(10), 0.18F, 0.03F, SMOKE, 0.30F);
            }
        }

        // ---- the berry is consumed ----
        if (!consumed && age >= charEnd) consume();

        // ---- SPILL: the jet lands on the target ----
        if (!spilled && age >= spillAt) spillOver();
        // The target is pushed for about six ticks after the spill, independent of how long the
        // jet keeps burning.
        if (spilled && age <= spillAt + 6) pressTarget(0.4F);
        if (spilled && age <= jetEnd && age % 2 == 0) {
            mote(above(onTargetBody()), new Vec3(0, 0.06, 0).add(jitter(0.04)),
                10 + rnd.nextInt(6), 0.05F * scale, ORANGE, DEEP, -0.004F, 0.95F);
        }

        // ---- FLAME CUT ----
        if (!cut && age >= jetEnd) {
            cut = true;
            sound(source, SoundEvents.FIRE_EXTINGUISH, 0.6F, 1.05F);
            sound(ashPoint(), SoundEvents.FIRE_EXTINGUISH, 0.45F, 1.35F);
        }

        // ---- ASH: the pile grows and keeps shedding flakes and smoke ----
        if (age >= charEnd && age < moveEnd) {
            // This linear step fills the pile over the ash window, with at least four ticks. With
            // charEnd 28 and moveEnd 44 it grows by 1/16 per tick.
            pile = Math.min(1F, pile + 1F / Math.max(4, moveEnd - charEnd));
            if (age % 3 == 0) shedFlake(ASH, true);
            if (age % 4 == 0) puff(ashPoint().add(jitter(0.12)), new Vec3(0, 0.045, 0).add(jitter(0.015)),
                26 + rnd.nextInt(12), 0.20F, 0.03F, SMOKE, 0.26F);
        }

        // Flakes spawned this tick are advanced immediately, so their first drawn frame already
        // shows motion from prev to pos.
        advanceFlakes();
    }

    private void consume() {
        consumed = true;
        // ashAt is captured before the sounds and bursts, so from here on ashPoint() stays at this
        // spot.
        ashAt = itemPoint();
        sound(itemPoint(), SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.9F, 0.72F);
        sound(itemPoint(), SoundEvents.GRASS_BREAK, 0.55F, 0.6F);
        sound(itemPoint(), SoundEvents.FIRE_EXTINGUISH, 0.5F, 1.5F);

        // a burst of char flakes and sparks off the collapsing berry
        for (int i = 0; i < 6; i++) shedFlake(CHAR, false);
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(itemPoint(), out.scale(0.08 + rnd.nextDouble() * 0.14).add(0, 0.06, 0),
                12 + rnd.nextInt(8), 0.05F * scale, rnd.nextBoolean() ? WHITE_HOT : ORANGE, DEEP, 0.004F, 0.94F);
        }
        // and a puff of smoke
        for (int i = 0; i < 5; i++) {
            puff(itemPoint().add(jitter(0.16)), new Vec3(0, 0.07, 0).add(jitter(0.03)),
                24 + rnd.nextInt(10), 0.24F, 0.04F, SMOKE, 0.34F);
        }
    }

    private void spillOver() {
        spilled = true;
        spill = 1F;
        // spill is set to 1 before the strike, so drawSpill shows at full intensity on the same
        // tick.
        strikeTarget(SPILL_POWER, React.SCORCH);
        traumaNear(SPILL_TRAUMA, 30);

        sound(impactPoint, SoundEvents.BLAZE_SHOOT, 0.9F, 0.58F);
        sound(impactPoint, SoundEvents.FIRECHARGE_USE, 0.9F, 0.5F);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.4F, 1.7F);

        // fire bursts off the target's body, biased upward
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).add(0, 0.5, 0).normalize();
            mote(above(onTargetBody()), out.scale(0.16 + rnd.nextDouble() * 0.26), 13 + rnd.nextInt(10),
                0.06F * scale, rnd.nextInt(3) == 0 ? WHITE_HOT : YELLOW, DEEP, 0.008F, 0.95F);
        }
        for (int i = 0; i < 7; i++) {
            puff(above(onTargetBody()), new Vec3(0, 0.07, 0).add(jitter(0.03)),
                26 + rnd.nextInt(12), 0.30F, 0.045F, SMOKE, 0.32F);
        }
    }

    private void shedFlake(int color, boolean fromSmoke) {
        // Requests beyond the cap are dropped rather than replacing older flakes.
        if (flakes.size() >= MAX_FLAKES) return;
        Flake f = new Flake();
        // Ash flakes start above the pile and drift down, while char flakes start at the berry and
        // are thrown upward.
        Vec3 home = fromSmoke ? ashPoint().add(0, bodySpan() * 0.3, 0) : itemPoint();
        f.pos = above(home.add(jitter(fromSmoke ? 0.2 : 0.1)));
        // prev equal to pos keeps the first interpolated frame from streaking from the origin.
        f.prev = f.pos;
        f.vel = fromSmoke
            ? new Vec3(0, -0.02 - rnd.nextDouble() * 0.015, 0).add(jitter(0.01))
            : new Vec3(0, 0.055 + rnd.nextDouble() * 0.035, 0).add(jitter(0.02));
        f.along = jitter(1).normalize();
        f.size = (float) (bodySpan() * (0.030 + rnd.nextDouble() * 0.030));
        f.spin = (rnd.nextDouble() - 0.5) * 0.28;
        f.color = color;
        f.life = fromSmoke ? 30 + rnd.nextInt(14) : 20 + rnd.nextInt(10);
        flakes.add(f);
    }

    private void advanceFlakes() {
        Iterator<Flake> it = flakes.iterator();
        while (it.hasNext()) {
            Flake f = it.next();
            f.prev = f.pos;
            // Gravity is applied first, then drag. Upward char flakes peak after roughly 15–20
            // ticks.
            f.vel = f.vel.add(0, -0.0035, 0).scale(0.97);
            Vec3 next = f.pos.add(f.vel);
            // flakes settle just above the floor instead of sinking through it
            f.pos = (next.y < floorY + 0.05) ? new Vec3(next.x, floorY + 0.05, next.z) : next;
            // the tumble: each flake's ribbon turns about the vertical axis, going edge-on and back
            double co = Math.cos(f.spin), si = Math.sin(f.spin);
            // This is a rotation about the vertical axis by spin radians per tick, at most ±0.14.
            // Renormalizing stops length drift from accumulating.
            f.along = new Vec3(f.along.x * co - f.along.z * si, f.along.y,
                f.along.x * si + f.along.z * co).normalize();
            // The flake is removed through the iterator, which avoids a
            // ConcurrentModificationException during the loop.
            if (++f.age >= f.life) {
                it.remove();
            }
        }
    }

    // ====================================================================== render — core (additive)

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawJet(buffer, cam, camLeft, camUp, t);
        drawBerryLight(buffer, cam, camLeft, camUp, t);
        drawSpill(buffer, cam, camLeft, camUp, t);
    }

    // The jet: a swaying flame column from the source to the berry (swinging onto the target once the
    // spill lands), two bright cords winding through it, and flame tongues at its tip.
    private void drawJet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float env = jetAlive(t);
        if (env <= 0.02F) return;
        // After the spill, the jet tip sweeps from the berry onto the impact point over three
        // ticks.
        Vec3 aim = spilled ? itemPoint().lerp(impactPoint, clamp01((t - spillAt) / 3f)) : itemPoint();
        Vec3 run = aim.subtract(source);
        // The fallbacks keep the frame finite when the aim point sits on the source, or when the
        // jet points straight up or down.
        Vec3 along = run.lengthSqr() < 1.0E-6 ? dir : run.normalize();
        Vec3 perp = along.cross(UP);
        perp = perp.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : perp.normalize();
        Vec3 perpUp = perp.cross(along).normalize();
        Vec3 prev = source, cordA = source, cordB = source;
        for (int i = 1; i <= JET_JOINTS; i++) {
            float f0 = (i - 1) / (float) JET_JOINTS, f1 = i / (float) JET_JOINTS;
            Vec3 straight = source.lerp(aim, f1);
            double sway = Math.sin(t * 0.7 + f1 * 8.1) * 0.035 * f1 * scale;
            double bob = Math.cos(t * 0.6 + f1 * 6.3) * 0.028 * f1 * scale;
            // The last joint is pinned to aim so the tip meets the contact point exactly, with no
            // sway.
            Vec3 next = (i == JET_JOINTS) ? aim : straight.add(perp.scale(sway)).add(perpUp.scale(bob));
            // the outer shell of the column
            FxGeometry.cylinder(buffer, cam, prev, next, jetRadius(f0), jetRadius(f1), JET_SIDES,
                FxGeometry.lerpColor(YELLOW, ORANGE, f0), FxGeometry.lerpColor(YELLOW, DEEP, f1),
                0.70F * env * fade, 0.58F * env * fade);
            // two bright cords winding around the column's centre line on opposite sides
            double wind = jetRadius(f1) * 0.50;
            // Cord B is cord A reflected through the centre line, which keeps the two cords on
            // opposite sides at every joint.
            Vec3 nextA = next.add(perp.scale(Math.sin(t * 0.9 + f1 * 7.0) * wind))
                .add(perpUp.scale(Math.cos(t * 0.9 + f1 * 7.0) * wind));
            Vec3 nextB = next.subtract(perp.scale(Math.sin(t * 0.9 + f1 * 7.0) * wind))
                .subtract(perpUp.scale(Math.cos(t * 0.9 + f1 * 7.0) * wind));
            FxGeometry.segment(buffer, cam, camLeft, camUp, cordA, nextA, jetRadius(f1) * 0.42F,
                FxGeometry.lerpColor(WHITE_HOT, YELLOW, f1), 0.85F * env * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, cordB, nextB, jetRadius(f1) * 0.30F,
                FxGeometry.lerpColor(WHITE_HOT, ORANGE, f1), 0.62F * env * fade);
            prev = next;
            cordA = nextA;
            cordB = nextB;
        }
        // three flame tongues curling back from the point of contact
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(t * 0.35 + i * 2.1).scale(0.5).add(along.scale(-0.4)).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, aim.x, aim.y, aim.z, out,
                (float) (bodySpan() * 0.26), 0.055F * scale, DEEP, YELLOW, 0.60F * env * fade,
                t * 0.6F + i * 1.7F);
        }
    }

    // Additive glow of the held berry: a ring that cools as it chars, and flame tongues wrapping it once
    // the jet has landed.
    private void drawBerryLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = itemRadius(t);
        if (r <= 0.02F) return;
        Vec3 at = itemPoint();
        float ch = charred(t);
        // glowing ring around the berry, cooling toward char
        band(buffer, cam, at, UP, r * 1.05F, r * 0.20F,
            FxGeometry.lerpColor(BERRY_LIT, DEEP, ch), FxGeometry.lerpColor(BERRY, CHAR, ch), (0.70F - 0.35F * ch) * fade);
        // The glow ring shows from the start, but flame tongues appear only after the jet has
        // landed.
        if (t <= jetLand) return;
        // flame tongues rising from around the berry
        float heat = clamp01((t - jetLand) / 3f);
        for (int i = 0; i < 6; i++) {
            double a = (Math.PI / 3) * i + t * 0.12;
            Vec3 out = new Vec3(Math.cos(a), 0.55, Math.sin(a)).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                at.x + Math.cos(a) * r * 0.9, at.y, at.z + Math.sin(a) * r * 0.9, out,
                r * (1.8F + 0.8F * (float) Math.sin(t * 0.4 + i)), r * 0.24F,
                DEEP, YELLOW, 0.75F * heat * fade, t * 0.55F + i * 1.3F);
        }
    }

    // The over-spill: a burning disc off the target's flank, lick flames along it, and an ember arc on the
    // floor that widens as the spill fades.
    private void drawSpill(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (spill <= 0.04F) return;
        Vec3 flank = above(impactPoint);
        Vec3 out = flank.subtract(targetCenter);
        // If the impact point coincides with the target centre, the disc faces back toward the
        // source.
        out = out.lengthSqr() < 1.0E-6 ? dir.scale(-1) : out.normalize();
        // blast disc facing out from the flank
        FxGeometry.disc(buffer, cam, flank.add(out.scale(0.03)), out, (float) (bodySpan() * 0.42 * spill),
            12, WHITE_HOT, ORANGE, 0.5F * spill * fade, 0.10F * spill * fade);
        // side lick flames along the flank
        for (int i = 0; i < SPILL_LICKS; i++) {
            // u spans 0 to 1 across the licks. This needs SPILL_LICKS greater than 1, otherwise
            // the division is by zero and gives NaN.
            double u = i / (double) (SPILL_LICKS - 1);
            Vec3 at = flank.add(lateral().scale((u - 0.5) * bodySpan() * 0.55))
                .add(0, (u - 0.2) * bodySpan() * 0.30, 0);
            Vec3 rise = out.scale(0.45).add(0, 1, 0).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rise,
                (float) (bodySpan() * (0.35 + 0.30 * Math.sin(u * Math.PI))) * spill, 0.09F * scale,
                DEEP, YELLOW, 0.80F * spill * fade, t * 0.5F + i * 1.9F);
        }
        // the ember arc on the floor, on the flank's side of the target
        FxGeometry.ringArc(buffer, cam, targetCenter.x, floorY + 0.05, targetCenter.z,
            (float) (bodySpan() * (0.50 + 0.9 * (1 - spill))), (float) (bodySpan() * 0.16),
            Math.atan2(out.z, out.x) - 1.1, Math.atan2(out.z, out.x) + 1.1, ORANGE, 0.4F * spill * fade, 14);
    }

    // ====================================================================== render — dark (fog)

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02F) return;
        drawBerryBody(fog, cam, t);
        drawFlakes(fog, cam, t);
        drawAshPile(fog, cam, t);
    }

    // The berry itself in the fog pass: body, stalk and two leaves, all blackening as it chars.
    private void drawBerryBody(VertexConsumer fog, Vec3 cam, float t) {
        float r = itemRadius(t);
        if (r <= 0.02F) return;
        Vec3 at = itemPoint();
        float ch = charred(t);
        int shell = FxGeometry.lerpColor(BERRY, CHAR, ch);
        int shade = FxGeometry.lerpColor(0xFF8A1C24, CHAR, ch);
        FxGeometry.sphereBand(fog, cam, at, UP, r, -POLE, POLE, BERRY_RINGS, BERRY_SIDES, shade, shell,
            0.94F * fade, 0.94F * fade);
        // the stalk and the leaves, which droop as they char
        Vec3 stalkTop = at.add(0, r * 1.5, 0);
        FxGeometry.cylinder(fog, cam, at.add(0, r * 0.7, 0), stalkTop, r * 0.16F, r * 0.11F, 5,
            FxGeometry.lerpColor(STALK, CHAR, ch), FxGeometry.lerpColor(STALK, CHAR, ch), 0.92F * fade, 0.92F * fade);
        int leafColor = FxGeometry.lerpColor(LEAF, CHAR, clamp01(ch * 1.4F));
        for (int i = 0; i < LEAVES; i++) {
            double a = lateralAngle() + Math.PI * i;
            // Leaves start angled upward and droop below horizontal once the berry is about a
            // third charred. Their colour blackens faster than the body, at 1.4 times the char
            // rate.
            double pitch = 0.55 - 1.75 * ch;
            Vec3 outward = new Vec3(Math.cos(a), pitch, Math.sin(a)).normalize();
            Vec3 tip = stalkTop.add(outward.scale(r * (1.25 - 0.45 * ch)));
            FxGeometry.shard(fog, cam, stalkTop, tip, r * (0.30F - 0.1F * ch), leafColor,
                FxGeometry.lerpColor(leafColor, CHAR, 0.4F), 0.92F * fade);
        }
    }

    private double lateralAngle() {
        Vec3 l = lateral();
        return Math.atan2(l.z, l.x);
    }

    // Each flake is a thin shard interpolated between ticks, fading out over the last part of its life.
    private void drawFlakes(VertexConsumer fog, Vec3 cam, float t) {
        if (flakes.isEmpty()) return;
        // t carries the partial tick past age. Clamping it to the range 0 to 1 keeps the
        // interpolation inside the last step.
        float partial = clamp01(t - age);
        for (Flake f : flakes) {
            Vec3 at = f.prev.lerp(f.pos, partial);
            // The flake keeps full opacity until about the last 40% of its life, then fades
            // linearly to zero.
            float left = 1f - f.age / (float) f.life;
            FxGeometry.shard(fog, cam, at.subtract(f.along.scale(f.size * 0.5)), at.add(f.along.scale(f.size * 0.5)),
                f.size * 0.42F, f.color, FxGeometry.lerpColor(f.color, SMOKE, 0.5F), 0.85F * Math.min(1F, left * 2.4F) * fade);
        }
    }

    // The ash pile where the berry collapsed: a low cone of ash on the floor.
    private void drawAshPile(VertexConsumer fog, Vec3 cam, float t) {
        if (pile <= 0.02F) return;
        Vec3 p = ashPoint();
        // The pile sits on the floor rather than at the berry's height, so a berry held in the air
        // leaves its ash on the ground below.
        Vec3 base = new Vec3(p.x, floorY + 0.02, p.z);
        float r = (float) (bodySpan() * 0.20 * pile);
        FxGeometry.cylinder(fog, cam, base, base.add(0, r * 0.75, 0), r, r * 0.12F, ASH_SIDES,
            ASH, SMOKE, 0.88F * fade, 0.70F * fade);
        // a flat skirt of ash spread around the base
        FxGeometry.disc(fog, cam, base.add(0, 0.01, 0), UP, r * 1.35F, ASH_SIDES, ASH, SMOKE, 0.65F * fade, 0.0F);
    }

    /** A ring of short tubes lying in the plane perpendicular to the axis. */
    private static void band(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis, float radius, float tube,
        int colorA, int colorB, float alpha) {
        if (alpha <= 0.02F || radius <= 0.02F) return;
        Vec3 w = axis.lengthSqr() < 1.0E-9 ? UP : axis.normalize();
        // The reference vector switches when the axis is near vertical, so the cross product never
        // degenerates.
        Vec3 ref = Math.abs(w.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = w.cross(ref).normalize();
        Vec3 v = w.cross(u).normalize();
        Vec3 prev = center.add(u.scale(radius));
        for (int i = 1; i <= HOOP_SEGMENTS; i++) {
            double a = (Math.PI * 2 / HOOP_SEGMENTS) * i;
            Vec3 next = center.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
            // Segments facing along u are brightest and those along v are dimmest, giving the ring
            // some shading.
            float lit = 0.6F + 0.4F * (float) Math.abs(Math.cos(a));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_SIDES, colorA, colorB, alpha, alpha * lit);
            prev = next;
        }
    }
}
