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

// Hyper Fang: a maw forms in front of the attacker, drives toward the foe,
// parts its jaws and then clamps shut on the target, throwing splinters,
// motes and dust and leaving a paired gash that fades out. Afterwards the
// fangs fade and only dust is left.
final class HyperFangFx extends AbstractMoveFx {

    private static final int ENAMEL = 0xFFF6F9FC, GREY = 0xFFC6CFD6, WHITE = 0xFFFFFFFF,
            GLINT = 0xFFFFE9A0, NOTCH = 0xFF16161C, DUST = 0xFF4A4A4A;

    private static final int FORM_END_TICK = 8;
    private static final int SPLIT_TICK = 15;   // the jaws start to part
    private static final int CHOMP_TICK = 21;
    private static final int CHOMP_END_TICK = 28;
    private static final int SPLINTERS = 18;
    private static final int NOTCHES = 2;
    private static final int SHEAR_STEPS = 6;   // slices per shearing band
    private static final int SHEAR_BANDS = 4;   // bands outward from the jaw line

    private static final class Chip {
        Vec3 pos, vel; float len, w; int age;
    }

    private final Entity user;
    private final List<Chip> chips = new ArrayList<>();
    private final List<Vec3> notches = new ArrayList<>();
    private float fangs;    // 0..1 the maw takes shape (holds while driving)
    private float parted;   // 0..1 the fangs have parted for the charge
    private float clench;   // 0..1 the jaws shear shut over the meat
    private float shock;    // 1 → 0 at the strike
    private int chipLife = 20;
    private boolean formed, driving, parting, bitten;
    private int biteTick = -1;

    HyperFangFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    private AABB body() {
        // Once the user is removed the maw is sized from a fixed box at the source instead of a
        // stale entity box.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private AABB victim() {
        Entity e = targetEntity();
        return e != null ? drawnBox(e) : targetBox;
    }

    /** Half the foe's width — the bite line spans it. */
    private float halfWidth() {
        // At least 0.22 so tiny targets still get a readable bite; a 0.6-wide player gives 0.22 as
        // well, since 0.6 × 0.34 is 0.204.
        return (float) Math.max(0.22, victim().getXsize() * 0.34);
    }

    /** Jaw thickness, relative to the foe's width. */
    private float halfThick() {
        return halfWidth() * 0.26F;
    }

    private float mawHalf() {
        // At least 0.18 wide; a missing or removed user falls back to a one-block box around the
        // source.
        return (float) Math.max(0.18, body().getXsize() * 0.3);
    }

    /** The point the bite lands on, kept above the foe's lower body. */
    private Vec3 biteLine() {
        // Until the jaws part the bite tracks the live target center; from parting on it aims at
        // impactPoint, so the gash and slash land where the strike registered.
        Vec3 at = bitten || parting ? impactPoint : targetCenter;
        AABB v = victim();
        // e.g. a foe 1.8 tall with minY 64 keeps the line at or above 64.63.
        double floor = v.minY + v.getYsize() * 0.35; // a bite lands above the boots
        return new Vec3(at.x, Math.max(at.y, floor), at.z);
    }

    /** How far the maw can gap: the room above the foe's feet, at most 70% of its height. */
    private double openGap() {
        AABB v = victim();
        Vec3 line = biteLine();
        // Room is measured from 0.12 above the feet and never less than 0.3, so a very low bite
        // line still leaves a visible gap.
        double room = Math.max(0.3, line.y - (v.minY + 0.12));
        // The gap is also capped at 70% of the foe's height, so a tall bite line on a short foe
        // cannot open wider than the foe.
        return Math.min(v.getYsize() * 0.7, room);
    }

    @Override
    protected void onTick() {
        // Shock decays by 16% per tick after the strike, e.g. from 1 to about 0.42 after five
        // ticks, and stays at zero before it.
        shock *= 0.84F;

        // Phase A — a maw takes shape out front, then drives at the foe
        if (age < FORM_END_TICK) {
            form();
        } else if (age < SPLIT_TICK) {
            drive();
        }

        // Phase B — the fangs part
        if (age >= SPLIT_TICK) {
            if (!parting) {
                parting = true;
                sound(body().getCenter(), SoundEvents.BREEZE_JUMP, 0.7F, 0.9F);
            }
            parted = Math.min(1F, parted + 0.22F);
        }

        // Phase C — the shear: the jaws come together over the meat
        if (age >= CHOMP_TICK) clench = Math.min(1F, clench + 0.55F);
        // The bitten flag makes the strike happen exactly once, on the first tick at or after
        // CHOMP_TICK.
        if (age >= CHOMP_TICK && !bitten) chomp();

        // Phase D — the fangs fade, and only dust is left
        if (age >= CHOMP_END_TICK) {
            // The fangs shrink by 18% each tick; drawMaw stops drawing them once they fall to
            // 0.04.
            fangs *= 0.82F;
            // Dust is kicked up every fourth tick only, to keep the lingering haze thin.
            if (age % 4 == 0) {
                Vec3 under = ground().add(jitter(0.4));
                puff(under, jitter(0.03).add(0, 0.03, 0),
                        20, 0.26F, 0.035F, DUST, 0.28F);
            }
        }

        advanceChips();
    }

    private void form() {
        Vec3 at = mouth();
        if (!formed) {
            formed = true;
            sound(at, SoundEvents.BONE_MEAL_USE, 0.6F, 0.55F);
            sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 2.0F);
        }
        fangs = Math.min(1F, fangs + 0.2F);
        float w = mawHalf();
        mote(at.add(jitter(w)), new Vec3(0, -0.03, 0).add(jitter(0.01)),
                9, 0.05F * scale, WHITE, GLINT, 0F, 0.95F);
    }

    private void drive() {
        if (!driving) {
            driving = true;
            sound(body().getCenter(), SoundEvents.PHANTOM_SWOOP, 0.7F, 1.1F);
        }
        // Forcing fangs to full covers a maw that did not finish forming during the shorter form
        // phase.
        fangs = 1F;
        Vec3 at = mouth();
        float w = mawHalf();
        // The drive: motes trailing back from behind the maw
        mote(at.subtract(dir.scale(w * 0.4)).add(jitter(w)),
                dir.scale(-0.16).add(jitter(0.02)), 7, 0.05F * scale, GREY, WHITE, 0F, 0.95F);
        if (age % 3 == 0) {
            puff(new Vec3(body().getCenter().x, body().minY, body().getCenter().z)
                            .add(jitter(0.3)),
                    dir.scale(-0.05).add(0, 0.03, 0), 14, 0.22F, 0.03F, DUST, 0.22F);
        }
    }

    private void chomp() {
        bitten = true;
        biteTick = age;
        shock = 1F;
        // Splinters live until just before the effect ends, but at least 12 ticks; e.g. duration
        // 40 at tick 21 gives 17, and a short duration still keeps them for 12 ticks.
        chipLife = Math.max(12, duration - age - 2);
        sound(impactPoint, SoundEvents.BONE_BLOCK_BREAK, 1.0F, 0.55F);
        sound(impactPoint, SoundEvents.GRAVEL_BREAK, 0.9F, 0.45F);
        sound(impactPoint, SoundEvents.FOX_BITE, 0.8F, 0.5F);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 0.7F, 0.65F);
        traumaNear(0.55F, 28);
        // Zero recoil on the user.
        headbuttSelf(0F); // a maw does not rear back — it only clamps shut
        strikeTarget(1.3F, React.RATTLE);

        Vec3 line = biteLine();
        // Torn splinters blown out around the aim
        for (int i = 0; i < SPLINTERS; i++) {
            Chip c = new Chip();
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.3)).normalize();
            c.pos = line.add(out.scale(halfWidth() * (0.6 + rnd.nextDouble() * 0.8)));
            c.vel = out.scale(0.18 + rnd.nextDouble() * 0.26)
                    .add(0, 0.16 + rnd.nextDouble() * 0.14, 0);
            c.len = (0.16F + rnd.nextFloat() * 0.22F) * scale;
            c.w = (0.035F + rnd.nextFloat() * 0.03F) * scale;
            chips.add(c);
        }
        for (int i = 0; i < 24; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.5)).normalize();
            mote(line, out.scale(0.2 + rnd.nextDouble() * 0.32).add(0, 0.12, 0),
                    14 + rnd.nextInt(12), 0.07F * scale,
                    rnd.nextBoolean() ? WHITE : GREY, GLINT, 0.03F, 0.94F);
        }
        for (int i = 0; i < 10; i++) {
            puff(ground().add(jitter(0.6)), jitter(0.05).add(0, 0.05, 0),
                    24, 0.38F, 0.05F, DUST, 0.32F);
        }
        // Splinters, motes, sound and dust still play on a miss; only the gash is skipped.
        if (missed) return; // no gash on a miss

        // A paired fang gash bracketing the foe where the jaws met, stored
        // relative to the target center so it follows the target
        for (int i = 0; i < NOTCHES; i++) {
            int side = i == 0 ? 1 : -1;
            // One notch sits above and one below the bite line, 18% of the jaw gap apart, set
            // slightly back against the aim.
            Vec3 at = line.add(0, side * openGap() * 0.18, 0)
                    .add(dir.scale(-halfThick() * 0.6));
            // Offsets are stored relative to targetCenter and re-added when drawn, so the gash
            // moves with the target.
            notches.add(at.subtract(targetCenter));
        }
    }

    @Override
    protected void onMissed() {
        // A miss detected after the bite removes any gash already stored.
        notches.clear();
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.vel = c.vel.add(0, -0.028, 0).scale(0.96);
            c.pos = c.pos.add(c.vel);
            if (++c.age >= chipLife) it.remove();
        }
    }

    private float notchGlow() {
        // Before the bite there is nothing to glow.
        if (biteTick < 0) return 0;
        // The gash fades linearly from full at the bite tick to zero at the end of the effect;
        // span is at least 1 so a bite on the last tick cannot divide by zero.
        int span = Math.max(1, duration - biteTick);
        return Math.max(0F, 1F - (float) (age - biteTick) / span);
    }

    /** A short ring band along the aim axis, fading toward its outer radius. */
    private void aimRing(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius,
                         float band, int inner, int outer, float alpha) {
        FxGeometry.cylinder(buffer, cam, center.subtract(dir.scale(band * 0.5)),
                center.add(dir.scale(band * 0.5)), radius, radius * 1.1F, 26,
                inner, outer, alpha, alpha * 0.22F);
    }

    /** Draws one quad from four points. */
    private void face(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                      int color, float alpha) {
        FxGeometry.quadFace(buffer, cam, a.x, a.y, a.z, b.x, b.y, b.z,
                c.x, c.y, c.z, d.x, d.y, d.z, color, alpha);
    }

    /** One shear plane: bands of quads reaching out from the jaw line along
     *  the given direction, fading and turning grey with distance. */
    private void cutPlane(VertexConsumer buffer, Vec3 cam, Vec3 e0, Vec3 e1,
                          Vec3 out, float reach, float alpha) {
        for (int b = 0; b < SHEAR_BANDS; b++) {
            double k0 = b / (double) SHEAR_BANDS;
            double k1 = (b + 1) / (double) SHEAR_BANDS;
            // Alpha falls with the square of the band's inner distance, e.g. bands start at 1,
            // 0.56, 0.25 and 0.06 of the given alpha.
            float a0 = alpha * (1F - (float) k0) * (1F - (float) k0);
            int color = FxGeometry.lerpColor(WHITE, GREY, (float) k0);
            for (int i = 0; i < SHEAR_STEPS; i++) {
                double u0 = i / (double) SHEAR_STEPS, u1 = (i + 1) / (double) SHEAR_STEPS;
                // Each band is cut into SHEAR_STEPS slices along the jaw edge, with consecutive
                // corners so every quad winds the same way.
                Vec3 p0 = e0.lerp(e1, u0).add(out.scale(reach * k0));
                Vec3 p1 = e0.lerp(e1, u1).add(out.scale(reach * k0));
                Vec3 p2 = e0.lerp(e1, u1).add(out.scale(reach * k1));
                Vec3 p3 = e0.lerp(e1, u0).add(out.scale(reach * k1));
                face(buffer, cam, p0, p1, p2, p3, color, a0);
            }
        }
    }

    private void drawMaw(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fangs <= 0.04F) return;
        Vec3 at = mouth();
        float w = mawHalf();
        float edge = w * 0.26F;
        // The maw never closes below 0.1 open, and a full clench still leaves 10% of the parted
        // width.
        float open = Math.max(0.1F, parted * (1F - clench * 0.9F));
        float a = fangs * fade;

        // The jaw edge: a bright core over a wider grey halo, across the aim.
        Vec3 across = aroundAim(0).scale(w);
        Vec3 e0 = at.subtract(across), e1 = at.add(across);
        FxGeometry.segment(buffer, cam, camLeft, camUp, e0, e1, edge * 0.55F, WHITE, 0.8F * a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, e0, e1, edge * 1.4F, GREY, 0.3F * a);

        // A glint sliding along the cutting edge.
        if (!dying) {
            // The glint swings between 15% and 85% along the edge, never reaching the jaw tips.
            Vec3 glint = e0.lerp(e1, 0.5 + 0.35 * Math.sin(t * 0.22));
            Vec3 step = e1.subtract(e0).scale(0.12);
            FxGeometry.cylinder(buffer, cam, glint.subtract(step), glint.add(step),
                    edge * 0.55F, edge * 0.55F, 6, WHITE, GLINT, 0.85F * a, 0.55F * a);
            Vec3 flare = aroundAim(Math.PI / 2).scale(w * 0.55);
            FxGeometry.shard(buffer, cam, glint, glint.add(flare),
                    edge * 0.3F, GLINT, WHITE, 0.55F * a);
            FxGeometry.shard(buffer, cam, glint, glint.subtract(flare),
                    edge * 0.3F, GLINT, WHITE, 0.55F * a);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, glint.x, glint.y, glint.z,
                    0.28F, 0.08F, 4, GLINT, WHITE, 0.28F * a, t * 0.3F);
        }

        // A ring around the maw that widens as the jaws part.
        aimRing(buffer, cam, at.add(dir.scale(w * 0.35)), w * (0.6F + 1.05F * open),
                w * 0.28F, WHITE, GREY, 0.38F * a * open);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        drawMaw(buffer, cam, camLeft, camUp, t);

        // The slash only draws once the strike has set shock; below 0.03 it is skipped.
        if (shock > 0.03F) {
            // The shearing slash at the strike: two planes of cuts spreading
            // up and down from the bite line, reaching further as the shock
            // spends, plus a widening ring around the bite.
            Vec3 wide = aroundAim(0).scale(halfWidth());
            Vec3 line = biteLine();
            Vec3 e0 = line.subtract(wide.scale(0.55)), e1 = line.add(wide.scale(0.55));
            Vec3 up = aroundAim(Math.PI / 2);
            // The cuts start at 45% of their reach and grow to full as shock spends, e.g. at shock
            // 0.5 they reach 72.5%.
            float reach = 1.6F * halfWidth() * (0.45F + 0.55F * (1F - shock));
            cutPlane(buffer, cam, e0, e1, up, reach, 0.75F * shock * fade);
            cutPlane(buffer, cam, e0, e1, up.scale(-1), reach, 0.75F * shock * fade);
            // The ring widens from 0.5 to 2.9 times scale as shock falls to zero.
            aimRing(buffer, cam, line, (0.5F + (1F - shock) * 2.4F) * scale,
                    0.28F * scale, WHITE, GREY, 0.7F * shock * fade);
        }

        // Torn splinters — pale wedges carried on their flight, dimming out.
        for (Chip c : chips) {
            // Chips are removed on reaching chipLife in advanceChips, so life stays above zero
            // here; the guard only matters if a chip outlives its life between tick and render.
            float life = 1F - (float) c.age / chipLife;
            if (life <= 0F) continue;
            // A splinter points along its flight; when its velocity is near zero it points
            // straight up instead of normalizing a zero vector.
            Vec3 tip = c.pos.add(c.vel.lengthSqr() > 1.0e-6 ? c.vel.normalize().scale(c.len)
                    : new Vec3(0, c.len, 0));
            FxGeometry.shard(buffer, cam, c.pos, tip, c.w * 0.45F, GREY, WHITE, 0.45F * life * fade);
        }

        // The paired fang gash where the jaws bit: a ring that dims out.
        float notch = notchGlow();
        if (notch > 0.01F) {
            for (Vec3 off : notches) {
                Vec3 at = targetCenter.add(off);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, halfWidth() * 0.95F,
                        0.05F * scale, GREY, 0.45F * notch * fade, 12);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        // The splinter bodies in the dark pass.
        for (Chip c : chips) {
            // Same life curve as the core pass, so the dark body and the pale edge of each
            // splinter dim together.
            float life = 1F - (float) c.age / chipLife;
            if (life <= 0F) continue;
            Vec3 tip = c.pos.add(c.vel.lengthSqr() > 1.0e-6 ? c.vel.normalize().scale(c.len)
                    : new Vec3(0, c.len, 0));
            FxGeometry.shard(fog, cam, c.pos, tip, c.w, ENAMEL, GREY, 0.8F * life * fade);
        }

        // The gash as a dark disc facing the aim.
        float notch = notchGlow();
        if (notch > 0.01F) {
            for (Vec3 off : notches) {
                Vec3 at = targetCenter.add(off);
                FxGeometry.disc(fog, cam, at, dir, halfWidth() * 0.85F, 14,
                        NOTCH, NOTCH, 0.72F * notch * fade, 0.10F * notch * fade);
            }
        }
    }
}
