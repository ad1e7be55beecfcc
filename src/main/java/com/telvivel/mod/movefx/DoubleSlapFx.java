package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Four alternating-hand slaps on the target, each one heavier than the last; the final slap adds a
 * crit sound and a crumple reaction.
 *
 * <p>Timing is scaled from a nominal 44-tick move: a wind-up gathers cream motes at the palm and
 * stirs dust around the caster, a short close pushes motes off the caster's body, then the slaps
 * land at even gaps. On the first tick the rig is booked with a held punch for the first hand and
 * flurry jabs for the others.
 *
 * <p>Each slap leaves a welt: a brief flash disc, ring and star burst at the contact point, a bowed
 * ribbon band that fades from white to welt color, and a darker bruise ribbon in the dark pass. A
 * swept edge stripe follows the moving hand while the move is active.
 */
final class DoubleSlapFx extends AbstractMoveFx {
    // Palette: cream, white, welt, bruise, dust.
    private static final int CREAM = 0xFFFFF4DE;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int WELT = 0xFFFFB86B;
    private static final int BRUISE = 0xFF7A3A14;
    private static final int DUST = 0xFF5A5148;
    private static final int NOMINAL = 44;
    private static final int WIND_END = 8;         // wind-up end, in nominal ticks
    private static final float FIRST_AT = 0.46F;   // fraction of the duration where the slap window opens
    private static final float BITE_END = 0.62F;   // fraction of the duration where the last slap lands
    private static final int HITS = 4;
    private static final int FLURRY_LAG = 2;       // jabs start two ticks ahead of their slap
    private static final long SWEEP_MS = 220;
    private static final int WELT_POINTS = 5;
    private static final int CRACK_SIDES = 18;
    private static final int CRACK_LIFE = 7;
    private final Entity user;

    private static final class Welt {
        int born;
        int side;              // hand side, +1 or -1; mirrors the band's bow
        int index;             // which slap made it
        Vec3 offset;           // relative to the target's center
        Vec3 normal;           // outward, for the crack disc
    }

    private final List<Welt> welts = new ArrayList<>();
    private final int windEnd;
    private final int firstLand;
    private final int slapGap;
    private float sweep;
    private boolean closing;
    private boolean booked;
    private int landed;

    DoubleSlapFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.windEnd = Math.max(3, beat(WIND_END));
        // The slap window opens at ceil(46%) of the duration and closes at floor(62%); for a
        // 44-tick move that is ticks 21 to 27.
        int open = Math.max(1, (int) Math.ceil(FIRST_AT * duration));
        // Never before the window opens, so slapGap below is never negative.
        int shut = Math.max(open, (int) Math.floor(BITE_END * duration));
        // Integer division; 44 ticks give (27 - 21) / 3 = 2, so slaps land at 21, 23, 25 and 27.
        this.slapGap = Math.max(1, (shut - open) / (HITS - 1));
        // Counted back from the close, so the last slap lands on the close even when the gap was
        // rounded down; with a gap forced up to 1 it is clamped to tick 1 at the earliest.
        this.firstLand = Math.max(1, shut - slapGap * (HITS - 1));
        contactMove();
    }

    private int beat(int nominal) {
        // Scales a nominal tick count to this duration; with 22 ticks, 8 nominal becomes 4, and
        // the result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private double userReach() {
        AABB b = posedUserBox();
        if (b == null) b = body();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private static int handSide(int i) {
        // Even slaps use side +1 and odd ones -1, so the hands alternate starting with side +1.
        return (i & 1) == 0 ? 1 : -1;
    }

    private int landOf(int i) {
        return firstLand + i * slapGap;
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /** The live hand position when the rig provides one, otherwise an estimate in front of the body. */
    private Vec3 palm(AABB box, int i) {
        Vec3 live = handAt(handSide(i));
        if (live != null) {
            return live;
        }
        return box.getCenter()
                .add(dir.scale(box.getXsize() * 0.5))
                .add(aroundAim(0.0).scale(handSide(i) * box.getXsize() * 0.26))
                .add(0.0, box.getYsize() * 0.06, 0.0);
    }

    /**
     * Where a palm strikes: the palm clamped onto the slightly inflated target box. A palm more than
     * 1.5 scaled blocks from the box strikes the impact point instead; a palm inside the box is traced
     * back out along the aim to the box surface.
     */
    private Vec3 contact(Vec3 palm) {
        AABB b = targetBox.inflate(0.06);
        Vec3 near = new Vec3(
                Mth.clamp(palm.x, b.minX, b.maxX),
                Mth.clamp(palm.y, b.minY, b.maxY),
                Mth.clamp(palm.z, b.minZ, b.maxZ));
        // A palm this far off the box would put the welt in empty air, so the impact point is used
        // instead.
        if (near.distanceTo(palm) > 1.5 * scale) {
            return impactPoint;
        }
        if (!b.contains(palm)) {
            return near;
        }
        // The ray starts a box diagonal plus one block behind the palm along the aim, so it begins
        // outside the box and meets its near face; a miss falls back to the clamped point.
        return b.clip(palm.subtract(dir.scale(b.getSize() + 1.0)), palm).orElse(near);
    }

    private float weltLife() {
        // Welts last at least 10 ticks, even for a very short move.
        return Math.max(10.0F, duration * 0.42F);
    }

    /** Half the welt band's span, capped by both the user's reach and the target's width. */
    private double weltHalf() {
        return Math.min(userReach() * 0.26, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.4);
    }

    @Override
    protected void onTick() {
        AABB box = body();
        // Gestures are booked only once, on the first tick with a user.
        if (!booked && user != null) {
            booked = true;
            int id = user.getId();
            int tid = targetId();
            // The first hand holds its punch for the whole duration, while the other hands get
            // jabs.
            RigGestures.punch(id, handSide(0), duration, tid);
            for (int i = 1; i < HITS; i++) {
                // Delay until each jab, taken as two ticks before its slap and never negative; at
                // age 1 with slaps at 23, 25 and 27 that is 20, 22 and 24.
                RigGestures.flurryJab(id, handSide(i), tid, Math.max(0.0F, landOf(i) - age - FLURRY_LAG));
            }
        }
        // Wind-up runs to windEnd, the close runs to the first slap, and slap ticks fall in
        // neither phase.
        if (age <= windEnd) {
            load(box);
        } else if (age < firstLand) {
            close(box);
        }
        // At most one slap per tick, so if several land times are already past they fire on later
        // ticks in turn.
        if (landed < HITS && age >= landOf(landed)) {
            slap(box, landed);
            landed++;
        }
        if (landed >= HITS) {
            // After the last slap the stripe decays by 20% a tick until the renderer's 0.04 cutoff
            // hides it.
            sweep *= 0.8F;
            cool();
        }
    }

    private void load(AABB box) {
        // The wind-up only builds the stripe to 0.55; the close and the slaps push it higher.
        sweep = Math.min(0.55F, sweep + 0.1F);
        if (age == 1) {
            sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.45F, 1.7F);
            sound(box.getCenter(), SoundEvents.WOOL_PLACE, 0.35F, 1.4F);
        }
        // Cream motes gather at the first slapping hand.
        Vec3 palm = palm(box, 0);
        mote(palm.add(jitter(0.14 * scale)), new Vec3(0.0, 0.02, 0.0).add(jitter(0.015)), 7, 0.045F * scale,
                CREAM, WHITE, 0.0F, 0.94F);
        // Every third tick a dust puff rises on the ground around the caster.
        if (age % 3 == 0) {
            Vec3 g = casterGround();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = userReach() * 0.3;
            Vec3 at = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r);
            puff(at.add(0.0, 0.06, 0.0), new Vec3(0.0, 0.025, 0.0).add(jitter(0.015)),
                    14 + rnd.nextInt(6), 0.16F, 0.022F, DUST, 0.2F, 0.0016F, 0.94F);
        }
    }

    private void close(AABB box) {
        sweep = Math.min(1.0F, sweep + 0.16F);
        if (!closing) {
            closing = true;
            sound(box.getCenter(), SoundEvents.BREEZE_JUMP, 0.55F, 1.55F);
        }
        // Cream motes drift back off the caster's body.
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), dir.scale(-0.1).add(jitter(0.02)), 6, 0.045F * scale,
                    CREAM, WHITE, 0.0F, 0.95F);
        }
    }

    private void slap(AABB box, int i) {
        boolean last = i == HITS - 1;
        Vec3 palm = palm(box, i);
        Vec3 at = contact(palm);
        Vec3 out = at.subtract(targetCenter);
        // A contact point at the target's center gives no outward direction, so the reverse of the
        // aim is used.
        Vec3 n = out.lengthSqr() < 1.0E-6 ? dir.scale(-1.0) : out.normalize();

        Welt w = new Welt();
        w.born = age;
        w.side = handSide(i);
        w.index = i;
        w.offset = at.subtract(targetCenter);
        w.normal = n;
        welts.add(w);
        sweep = 1.0F;
        // Runs from 0 on the first slap to 1 on the last, and drives the growth in volume, pitch,
        // shake, strike strength and spark count.
        float step = i / (float) (HITS - 1);
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.55F + 0.2F * step, 1.05F + 0.35F * step);
        sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5F, 1.45F + 0.3F * step);
        if (last) {
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.85F, 0.95F);
            sound(at, SoundEvents.WOOL_HIT, 0.6F, 0.7F);
        }
        traumaNear(0.10F + 0.06F * step + (last ? 0.1F : 0.0F), 22.0);
        strikeTarget(0.45F + 0.45F * step, last ? React.CRUMPLE : React.SNAP);

        // A fan of sparks across the strike plane, more for later slaps.
        Vec3 across = n.cross(new Vec3(0.0, 1.0, 0.0));
        // A vertical normal gives a zero cross product with up, so the aim's side axis stands in.
        across = across.lengthSqr() < 1.0E-6 ? aroundAim(0.0) : across.normalize();
        // 10 sparks on the first slap and 18 on the last.
        int sparks = 10 + Math.round(8.0F * step);
        for (int k = 0; k < sparks; k++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 fan = across.scale(Math.cos(a)).add(n.cross(across).scale(Math.sin(a)));
            mote(at.add(n.scale(0.04)),
                    fan.scale(0.1 + rnd.nextDouble() * 0.2).add(n.scale(0.06)).add(0.0, 0.08, 0.0),
                    12 + rnd.nextInt(8), 0.055F * scale,
                    rnd.nextBoolean() ? WHITE : CREAM, WELT, 0.022F, 0.94F);
        }

        // Dust puffs on the ground around the target; the last slap raises twice as many.
        for (int k = 0; k < (last ? 6 : 3); k++) {
            Vec3 g = ground();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = targetBox.getXsize() * (0.4 + rnd.nextDouble() * 0.5);
            Vec3 spot = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r);
            puff(spot.add(0.0, 0.06, 0.0), new Vec3(0.0, 0.035, 0.0).add(jitter(0.02)),
                    18 + rnd.nextInt(8), 0.24F, 0.03F, DUST, 0.24F, 0.0018F, 0.93F);
        }
    }

    /** After the last slap, every third tick emits a welt-colored mote off the most recent welt. */
    private void cool() {
        // Welts are only added by slaps, so this list is empty only before the first one.
        if (welts.isEmpty() || age % 3 != 0) {
            return;
        }
        Welt w = welts.get(welts.size() - 1);
        mote(targetCenter.add(w.offset).add(jitter(0.18)),
                new Vec3(0.0, 0.025, 0.0).add(jitter(0.01)),
                14, 0.04F * scale, WELT, CREAM, -0.002F, 0.96F);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Swept edge stripe on the current hand's side, falling back to the other side.
        if (sweep > 0.04F && !dying) {
            // Clamped so that after all four slaps the stripe stays on the last slap's hand, index
            // 3, side -1.
            int s = handSide(Math.min(landed, HITS - 1));
            float w = (float) (userReach() * 0.055) * sweep;
            float a = 0.6F * sweep * fade;
            // edgeFlow reports whether it drew anything; if nothing was drawn on this side, the
            // opposite side is tried.
            if (!edgeFlow(buffer, cam, camLeft, camUp, s, SWEEP_MS, w, CREAM, WHITE, a)) {
                edgeFlow(buffer, cam, camLeft, camUp, -s, SWEEP_MS, w, CREAM, WHITE, a);
            }
        }
        // Short impact flash per welt: disc, ring and star burst.
        for (Welt w : welts) {
            // t is a partial tick, so the flash fades smoothly between ticks; each welt flashes
            // for CRACK_LIFE ticks from its birth.
            float k = (t - w.born) / (float) CRACK_LIFE;
            if (k < 0.0F || k >= 1.0F) {
                continue;
            }
            float f = 1.0F - k;                   // linear fade over the flash life
            Vec3 at = targetCenter.add(w.offset).add(w.normal.scale(0.1 * scale));
            float r = (float) (weltHalf() * (0.5 + 1.5 * k));  // the flash grows as it fades
            FxGeometry.disc(buffer, cam, at, w.normal, r * 0.7F, CRACK_SIDES, WHITE, CREAM, 0.55F * f * fade, 0.0F);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, w.normal, r, 0.09F * scale, WHITE, 0.7F * f * fade, 22);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.22F * scale * f, 0.05F * scale,
                    4, WHITE, CREAM, 0.3F * f * fade, t * 0.3F + w.index);
        }
        // Welt bands: a wide band shifting from white to welt color, with a thin bright core.
        for (Welt w : welts) {
            float life = (t - w.born) / weltLife();
            if (life < 0.0F || life >= 1.0F) {
                continue;
            }
            // The fade is quadratic, so the band holds near full strength early and drops off
            // late.
            float a = (1.0F - life * life) * fade;
            Vec3[] pts = weltPath(w);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.17F * scale, 0.03F * scale,
                    FxGeometry.lerpColor(WHITE, WELT, life), WELT, 0.55F * a, 0.0F);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.06F * scale, 0.015F * scale,
                    WHITE, CREAM, 0.8F * a, 0.0F);
        }
    }

    /**
     * A welt as a render path: a band across the contact normal, bowed toward the slapping hand's
     * side and peaking mid-span.
     */
    private Vec3[] weltPath(Welt w) {
        Vec3 at = targetCenter.add(w.offset);
        Vec3 across = w.normal.cross(new Vec3(0.0, 1.0, 0.0));
        across = across.lengthSqr() < 1.0E-6 ? aroundAim(0.0) : across.normalize();
        // across is at right angles to the normal, so this cross product already has unit length;
        // normalizing also protects against rounding.
        Vec3 up = across.cross(w.normal).normalize();
        double half = weltHalf();
        double bow = half * 0.34 * w.side;
        // Later welts sit a little lower than earlier ones.
        double drop = targetBox.getYsize() * (0.16 - 0.09 * w.index / (double) (HITS - 1));
        Vec3 seat = at.add(w.normal.scale(0.07)).add(0.0, drop - targetBox.getYsize() * 0.08, 0.0);
        Vec3[] pts = new Vec3[WELT_POINTS];
        for (int i = 0; i < WELT_POINTS; i++) {
            double u = -1.0 + 2.0 * i / (double) (WELT_POINTS - 1);
            // Scaling across by side mirrors the point order for the other hand, so the band is
            // drawn from that hand's side.
            pts[i] = seat.add(across.scale(u * half * w.side))
                    .add(up.scale(bow * (1.0 - u * u)));
        }
        return pts;
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A wider bruise band under each welt that outlasts it by a quarter.
        for (Welt w : welts) {
            // Divided by 1.25 times the welt life, so the bruise lasts a quarter longer than its
            // welt band.
            float life = (t - w.born) / (weltLife() * 1.25F);
            if (life < 0.0F || life >= 1.0F) {
                continue;
            }
            float a = (1.0F - life) * 0.45F * fade;
            // Nearly invisible bruises are skipped.
            if (a <= 0.02F) {
                continue;
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, weltPath(w), 0.26F * scale, 0.05F * scale,
                    BRUISE, BRUISE, a, 0.0F);
        }
    }
}
