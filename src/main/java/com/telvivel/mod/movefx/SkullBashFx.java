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
 * Skull Bash: the user braces while a pressure cone builds ahead of the head,
 * drives forward along a dust lane, bashes the target with a flash and
 * shockwaves, and finally the skull plates lift away one at a time.
 */
final class SkullBashFx extends AbstractMoveFx {
    /* Nominal timeline in ticks of a 50-tick phrase; beat() rescales each mark
     * to the effect's real duration. */
    private static final int LEAD_END = 12, RUN_END = 28, BASH_END = 38, NOMINAL = 50;

    private static final int GALE_PALE = 0xFFEFF4FF, GALE_WHITE = 0xFFFFFFFF;
    private static final int STONE = 0xFFB4BEC9, STONE_DUST = 0xFF6E5E4A;
    private static final int PLATES = 5, PLATE_STRIPS = 3;
    private static final double PLATE_DU = 0.4, PLATE_DV = 0.25;
    private static final int CONE_SIDES = 16, PRESSURE_EVERY = 3, MAX_PRESSURE = 6;
    private static final float PRESSURE_LIFE = 7f;
    private static final int THROW_HOOPS = 3, BANK_PANELS = 6;
    private static final float THROW_LIFE = 13f, BANK_LIFE = 30f;

    private static final class Pressure { int born; }

    private final Entity user;
    private final List<Pressure> hoops = new ArrayList<>();
    private final double groundY;
    private final int leadEnd, runEnd, bashEnd;
    private final int liftStep;
    private final float liftLife;

    /* Cone build-up, impact flash and shockwave intensities, and the phase flags. */
    private float cone, flare, blast;
    private boolean driving, bashed, lifted;
    private int bashTick = -1;
    private Vec3 bashAt, bashDir = new Vec3(1, 0, 0), laneAt;

    SkullBashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;
        this.leadEnd = beat(LEAD_END);
        // The drive always lasts at least 6 ticks after the lead-in, even when the rescaled mark
        // would crowd it, so the run phase never collapses on short durations.
        this.runEnd = Math.max(leadEnd + 6, beat(RUN_END));
        // Likewise the aftershock keeps at least 6 ticks after the drive, so bashEnd always lies
        // past runEnd.
        this.bashEnd = Math.max(runEnd + 6, beat(BASH_END));
        // The tail is at least 7 ticks even when bashEnd runs past duration; with duration 50 the
        // marks are 12, 28, 38 and the tail is 12.
        int tail = Math.max(7, duration - bashEnd);
        // Step between plate lifts is held to 1 or 2 ticks; a tail of 12 gives 12 / 7 = 1, and a
        // tail of 14 or more gives 2.
        this.liftStep = Math.max(1, Math.min(2, tail / 7));
        // Each plate's drift time is 45% of the tail, held between 6 and 10 ticks; a tail of 12
        // gives 5.4, raised to 6.
        this.liftLife = Math.max(6f, Math.min(10f, tail * 0.45f));
    }

    /**
     * Scales a mark on the 50-tick phrase to the real duration, never below 1; with duration 100,
     * LEAD_END 12 becomes 24, and with duration 20 it becomes round(4.8) = 5.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double skullR() { return Math.max(0.35, body().getSize() * 0.30); }

    private Vec3 front() {
        AABB box = body();
        Vec3 head = new Vec3(source.x, Math.max(source.y, box.minY + box.getYsize() * 0.45), source.z);
        return head.add(dir.scale(skullR() * 0.35));
    }

    /** Normal of plate i: plate 0 faces straight ahead, the others tilt around it. */
    private Vec3 plateNormal(int i) {
        // Plate 0 faces straight along dir; the other four sit at 90-degree steps around it,
        // offset by 0.4 rad and tilted 0.78 rad away from the aim.
        if (i == 0) return dir;
        double a = Math.PI / 2 * (i - 1) + 0.4, tilt = 0.78;
        return dir.scale(Math.cos(tilt)).add(aroundAim(a).scale(Math.sin(tilt))).normalize();
    }

    private double coneLength() {
        // Cone length is 72% of the distance to the target's surface, capped at 4.5 body sizes and
        // never under 0.45.
        return Math.max(0.45, Math.min(surfaceDist * 0.72, body().getSize() * 4.5));
    }

    private double coneMouth() { return skullR() * (0.75 + 0.55 * cone); }

    private Vec3 coneTip() { return front().add(dir.scale(coneLength())); }

    /** Horizontal unit vector across the drive direction. */
    private Vec3 lane() {
        Vec3 across = new Vec3(-dir.z, 0, dir.x);
        // When dir points straight up or down the cross-lane vector vanishes, so a fixed x axis is
        // used instead.
        return across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
    }

    @Override
    protected void onTick() {
        // Flash and flare decay geometrically each tick; at 0.85 the blast falls below the 0.03
        // draw threshold after about 22 ticks.
        blast *= 0.85f;
        flare *= 0.88f;
        hoops.removeIf(h -> age - h.born > PRESSURE_LIFE);
        AABB box = body();
        Vec3 centre = box.getCenter();
        Vec3 feet = new Vec3(centre.x, Math.max(groundY, box.minY) + 0.05, centre.z);

        if (age <= leadEnd) {
            // Lead-in: the pressure cone builds ahead of the head while the user braces.
            cone = age / (float) leadEnd;
            braceSelf(0.5f + 0.5f * cone);
            if (age == 1) {
                thrustSelf(0);
                sound(centre, SoundEvents.SHIELD_BLOCK, 0.8f, 0.65f);
                sound(centre, SoundEvents.RAVAGER_STEP, 0.9f, 0.5f);
                sound(front(), SoundEvents.BREEZE_SHOOT, 0.6f, 0.55f);
            }
            // Hoops are capped at MAX_PRESSURE; expired ones are pruned each tick, so the cap only
            // bites if PRESSURE_LIFE outlasts six spawn intervals.
            if (age % PRESSURE_EVERY == 0 && hoops.size() < MAX_PRESSURE) {
                Pressure p = new Pressure();
                p.born = age;
                hoops.add(p);
                sound(front(), SoundEvents.BREEZE_DEFLECT, 0.35f, 0.7f + cone * 0.5f);
            }
            for (int i = 0; i < 2; i++) {
                Vec3 at = coneTip().add(jitter(coneMouth() * 0.8));
                mote(at, dir.scale(-0.1).add(jitter(0.03)), 9, 0.05f * scale, GALE_PALE, GALE_WHITE, 0f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(feet.add(jitter(box.getXsize() * 0.4)),
                        dir.scale(-0.05).add(0, 0.03, 0), 18 + rnd.nextInt(8), 0.24f, 0.035f, STONE_DUST, 0.26f);
            }
        } else if (age < runEnd) {
            // Drive: full cone, stomping sounds and dust kicked back along the lane.
            cone = 1f;
            // The first drive tick records where the dust lane starts; renderDark draws nothing
            // until driving is set and laneAt is known.
            if (!driving) {
                driving = true;
                laneAt = feet;
                thrustSelf(0);
                sound(centre, SoundEvents.GENERIC_BIG_FALL, 0.95f, 0.55f);
                sound(centre, SoundEvents.IRON_GOLEM_DAMAGE, 0.7f, 0.6f);
                sound(centre, SoundEvents.BREEZE_SHOOT, 0.85f, 0.6f);
            }
            // Progress through the drive from 0 to almost 1, used to raise the whoosh pitch as the
            // bash nears.
            float close = (age - leadEnd) / (float) Math.max(1, runEnd - leadEnd);
            if (age % PRESSURE_EVERY == 0 && hoops.size() < MAX_PRESSURE) {
                Pressure p = new Pressure();
                p.born = age;
                hoops.add(p);
            }
            if (age % 2 == 0) sound(front(), SoundEvents.BREEZE_SHOOT, 0.55f, 0.8f + close * 0.9f);
            if (age % 3 == 0) {
                sound(feet, SoundEvents.GENERIC_BIG_FALL, 0.5f, 0.55f + rnd.nextFloat() * 0.2f);
                sound(feet, SoundEvents.STONE_HIT, 0.45f, 0.55f + rnd.nextFloat() * 0.2f);
                traumaNear(0.08f, 24);
            }
            Vec3 back = dir.scale(-1);
            for (int i = 0; i < 3; i++) {
                puff(feet.add(back.scale(rnd.nextDouble() * box.getXsize()))
                        .add(lane().scale((rnd.nextDouble() - 0.5) * box.getXsize())),
                        back.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.035, 0),
                        24 + rnd.nextInt(10), 0.32f, 0.05f, STONE_DUST, 0.30f);
            }
            for (int i = 0; i < 2; i++) {
                mote(coneTip().add(jitter(coneMouth() * 0.6)), dir.scale(-0.16).add(jitter(0.04)),
                        7, 0.055f * scale, GALE_WHITE, GALE_PALE, 0f, 0.95f);
            }
        } else if (!bashed) {
            // Impact: flash, strike on the target, and a burst of motes and dust.
            bashed = true;
            // bashTick stays -1 until this point; drawBash and renderDark time their shockwaves
            // and wall fade from it.
            bashTick = age;
            // The impact point and direction are frozen here so later effects stay put even as dir
            // changes, except where onMissed re-anchors them.
            bashAt = impactPoint;
            bashDir = dir;
            blast = 1f;
            flare = 1f;
            headbuttSelf(0);
            strikeTarget(1.6f, React.RATTLE);
            traumaNear(0.85f, 40);
            sound(bashAt, SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
            sound(bashAt, SoundEvents.MACE_SMASH_GROUND, 1.0f, 0.6f);
            sound(bashAt, SoundEvents.SHIELD_BLOCK, 0.9f, 0.5f);
            sound(bashAt, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.15f);
            sound(bashAt, SoundEvents.IRON_GOLEM_DAMAGE, 0.7f, 0.6f);
            // The cone and its hoops stop drawing once bashed, so leftover hoops are dropped here.
            hoops.clear();
            for (int i = 0; i < 36; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(0.35)).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.26 + rnd.nextDouble() * 0.42).add(0, 0.1, 0),
                        14 + rnd.nextInt(12), 0.08f * scale,
                        rnd.nextInt(3) == 0 ? GALE_WHITE : GALE_PALE, STONE, 0.022f, 0.95f);
            }
            for (int i = 0; i < 14; i++) {
                puff(new Vec3(bashAt.x, groundY + 0.2, bashAt.z).add(jitter(targetBox.getXsize() * 0.7)),
                        dir.scale(0.07).add(jitter(0.05)).add(0, 0.05, 0),
                        28 + rnd.nextInt(14), 0.46f, 0.065f, STONE_DUST, 0.36f);
            }
        } else if (age <= bashEnd) {
            // Aftershock: gravel sounds and motes scattering around the impact point.
            if (age % 4 == 0) sound(bashAt, SoundEvents.GRAVEL_BREAK, 0.5f, 0.45f + rnd.nextFloat() * 0.2f);
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(bashAt.add(out.scale(targetBox.getSize() * 0.4)), out.scale(0.12).add(0, 0.08, 0),
                        12 + rnd.nextInt(8), 0.055f * scale, GALE_PALE, STONE, 0.015f, 0.96f);
            }
        } else {
            /* Tail: the skull plates lift off one at a time while dust settles
             * at the impact point. */
            if (!lifted) {
                lifted = true;
                swaySelf(1, 12f);
                sound(front(), SoundEvents.BEACON_DEACTIVATE, 0.6f, 1.2f);
                sound(front(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 1.4f);
            }
            // Ticks since the tail began, counted from the tick after bashEnd; plate n lifts when
            // since equals n * liftStep, so five plates lift at since 0, liftStep, 2*liftStep and
            // so on, and nothing lifts once since / liftStep reaches PLATES.
            int since = age - bashEnd - 1;
            if (since >= 0 && since % liftStep == 0 && since / liftStep < PLATES) {
                // Each plate leaves with a chime that rises from plate to plate.
                int plate = since / liftStep;
                sound(front(), SoundEvents.AMETHYST_CLUSTER_PLACE, 0.45f, 1.20f + plate * 0.14f);
                sound(front(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.30f, 1.10f + plate * 0.16f);
                Vec3 at = front().add(plateNormal(plate).scale(skullR() * 1.1));
                for (int k = 0; k < 4; k++) {
                    mote(at, new Vec3(0, 0.05, 0).add(jitter(0.03)),
                            12 + rnd.nextInt(6), 0.045f * scale, GALE_PALE, GALE_WHITE, -0.002f, 0.96f);
                }
            }
            if (age % 5 == 0) {
                puff(new Vec3(bashAt.x, groundY + 0.15, bashAt.z).add(jitter(targetBox.getXsize() * 0.6)),
                        new Vec3(0, 0.03, 0), 24 + rnd.nextInt(10), 0.34f, 0.04f, STONE_DUST, 0.22f);
            }
        }
    }

    @Override
    protected void onMissed() {
        // After the bash, keep the impact anchored to the current impact point.
        if (bashed) {
            // Re-anchoring only after the bash; before it the cone already tracks dir and
            // impactPoint directly.
            bashAt = impactPoint;
            bashDir = dir;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawPlates(buffer, cam, camLeft, camUp, t);
        drawCone(buffer, cam, camLeft, camUp, t);
        drawBash(buffer, cam, camLeft, camUp, t);
    }

    /** Five plates on a shell around the head, each drawn as shaded strips with a
     * rim; once lifted, each in turn drifts outward and fades. */
    private void drawPlates(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 head = front();
        double r = skullR();
        for (int i = 0; i < PLATES; i++) {
            float off = 0f;
            if (lifted) {
                // Uses the same clock as the tail in onTick, so plate i starts drifting exactly
                // when its chime plays; since is negative before then, and the clamp keeps the
                // plate resting on the shell until its turn.
                float since = t - bashEnd - 1 - i * liftStep;
                // A plate whose drift has run for liftLife ticks is skipped entirely; if this test
                // ran after the clamp, a finished plate would still be drawn at full offset with
                // zero light.
                if (since >= liftLife) continue;   // this plate is gone
                off = Math.max(0f, since / liftLife); // it drifts outward as it lifts
            }
            Vec3 n = plateNormal(i);
            Vec3 uu = n.cross(new Vec3(0, 1, 0));
            // A plate normal that is vertical has no horizontal cross product, so the aim-relative
            // axis stands in.
            uu = uu.lengthSqr() < 1.0e-6 ? aroundAim(0) : uu.normalize();
            Vec3 vv = uu.cross(n).normalize();
            double stand = r * (1.06 + off * 1.4);  // resting on the shell; drifting out as it fades
            float lit = (0.55f + 0.45f * flare) * (1f - off) * fade; // dims as it lifts
            for (int s = 0; s < PLATE_STRIPS; s++) {
                // Splits the plate's v range from -PLATE_DV to +PLATE_DV into equal strips; with 3
                // strips the edges are -0.25, -0.083, 0.083 and 0.25.
                double v0 = -PLATE_DV + 2 * PLATE_DV * s / PLATE_STRIPS;
                double v1 = -PLATE_DV + 2 * PLATE_DV * (s + 1) / PLATE_STRIPS;
                Vec3 a = onSkull(head, n, uu, vv, -PLATE_DU, v0, stand);
                Vec3 b = onSkull(head, n, uu, vv, PLATE_DU, v0, stand);
                Vec3 c = onSkull(head, n, uu, vv, PLATE_DU, v1, stand);
                Vec3 d = onSkull(head, n, uu, vv, -PLATE_DU, v1, stand);
                int hue = FxGeometry.lerpColor(STONE, GALE_WHITE, s / (float) PLATE_STRIPS);
                FxGeometry.quadShaded(buffer, cam,
                        a.x, a.y, a.z, hue, 0.28f * lit, b.x, b.y, b.z, hue, 0.28f * lit,
                        c.x, c.y, c.z, GALE_WHITE, 0.40f * lit, d.x, d.y, d.z, GALE_WHITE, 0.40f * lit);
            }
            // The plate's rim.
            Vec3 c0 = onSkull(head, n, uu, vv, -PLATE_DU, -PLATE_DV, stand);
            Vec3 c1 = onSkull(head, n, uu, vv, PLATE_DU, -PLATE_DV, stand);
            Vec3 c2 = onSkull(head, n, uu, vv, PLATE_DU, PLATE_DV, stand);
            Vec3 c3 = onSkull(head, n, uu, vv, -PLATE_DU, PLATE_DV, stand);
            float rim = 0.055f * scale;
            FxGeometry.segment(buffer, cam, camLeft, camUp, c0, c1, rim, GALE_WHITE, 0.88f * lit);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c1, c2, rim, GALE_WHITE, 0.88f * lit);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c2, c3, rim, GALE_WHITE, 0.88f * lit);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c3, c0, rim, GALE_WHITE, 0.88f * lit);
        }
    }

    private static Vec3 onSkull(Vec3 head, Vec3 n, Vec3 u, Vec3 v, double du, double dv, double r) {
        Vec3 d = n.add(u.scale(du)).add(v.scale(dv));
        // Falls back to the normal if the offsets cancel it, avoiding normalizing a zero vector.
        d = d.lengthSqr() < 1.0e-9 ? n : d.normalize();
        return head.add(d.scale(r));
    }

    /** The pressure cone ahead of the head, tapering to its tip, with pressure
     * hoops travelling from the tip back to the mouth. Hidden once bashed. */
    private void drawCone(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (cone <= 0.03f || bashed || dying) return;
        Vec3 mouth = front().add(dir.scale(skullR() * 0.6));
        Vec3 tip = coneTip();
        float rM = (float) coneMouth(), rT = rM * 0.10f;
        float lit = cone * fade;

        // Outer shell, inner core and a disc at the mouth.
        FxGeometry.cylinder(buffer, cam, mouth, tip, rM, rT, CONE_SIDES, GALE_PALE, GALE_WHITE, 0.26f * lit, 0.05f * lit);
        FxGeometry.cylinder(buffer, cam, mouth, tip, rM * 0.45f, rM * 0.04f, CONE_SIDES, GALE_WHITE, GALE_PALE, 0.42f * lit, 0.08f * lit);
        FxGeometry.disc(buffer, cam, mouth, dir, rM * 1.02f, CONE_SIDES + 2, GALE_WHITE, STONE, 0.35f * lit, 0f);

        // Pressure hoops, each growing as it moves over its life.
        for (Pressure p : hoops) {
            float k = (t - p.born) / PRESSURE_LIFE;
            if (k < 0 || k >= 1) continue;
            // Hoops are born at the tip and move back to the mouth, widening from 12% to 100% of
            // the mouth radius.
            double s = 1 - k;                          // 1 at the tip, 0 at the mouth
            Vec3 at = mouth.add(dir.scale(coneLength() * s));
            float r = (float) (rM * (0.12 + 0.88 * (1 - s)));
            FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(0.05)), at.add(dir.scale(0.05)),
                    r, r, CONE_SIDES, GALE_WHITE, GALE_PALE, 0.55f * (1f - k * 0.5f) * lit, 0.25f * lit);
        }
    }

    /** The impact: a flash disc, a flared cylinder and a ground ring while the
     * blast lasts, plus three staggered shockwaves along the bash direction. */
    private void drawBash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!bashed || bashAt == null) return;
        float tw = (float) Math.max(0.8, targetBox.getSize() * 0.55);
        // Stop-flash: a big pale disc and the shockwave at the instant it connects.
        if (blast > 0.03f) {
            float spread = 1f - blast;
            float a = blast * fade;
            FxGeometry.disc(buffer, cam, bashAt.subtract(bashDir.scale(0.08)), bashDir,
                    tw * (0.8f + spread * 2.6f), 22, GALE_WHITE, GALE_PALE, 0.85f * a, 0f);
            FxGeometry.cylinder(buffer, cam, bashAt.subtract(bashDir.scale(0.10)),
                    bashAt.add(bashDir.scale(tw * 0.5)), tw * 0.35f, tw * (0.7f + spread), CONE_SIDES,
                    GALE_WHITE, STONE, 0.45f * a, 0f);
            FxGeometry.ring(buffer, cam, bashAt.x, groundY + 0.05, bashAt.z,
                    tw * (0.9f + spread * 2.6f), 0.40f * scale, GALE_PALE, 0.45f * a, 30);
        }
        // Three staggered shockwaves travelling along the bash direction.
        for (int i = 0; i < THROW_HOOPS; i++) {
            // Waves start 2 ticks apart from the bash and each lasts 13 ticks; k is their 0-to-1
            // progress, and waves outside that window are skipped.
            float k = (t - (bashTick + i * 2f)) / THROW_LIFE;
            if (k <= 0 || k >= 1) continue;
            Vec3 at = bashAt.add(bashDir.scale(tw * (0.4 + k * 2.6)));
            float r = tw * (0.5f + k * 2.2f);
            FxGeometry.cylinder(buffer, cam, at.subtract(bashDir.scale(0.06)), at.add(bashDir.scale(0.06)),
                    r, r * 1.08f, CONE_SIDES + 4, GALE_WHITE, GALE_PALE,
                    0.50f * (1 - k) * (1 - k) * fade, 0.18f * (1 - k) * fade);
        }
    }

    /** Dust walls on both sides of the drive lane, from where the drive started to
     * the impact point (or the user while still driving); after the bash they
     * widen, flatten and fade, and flared walls open ahead of the impact. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!driving || laneAt == null || fade <= 0.03f) return;
        Vec3 across = lane();
        Vec3 from = new Vec3(laneAt.x, groundY + 0.03, laneAt.z);
        Vec3 to = bashAt != null ? new Vec3(bashAt.x, groundY + 0.03, bashAt.z)
                : new Vec3(body().getCenter().x, groundY + 0.03, body().getCenter().z);
        // 0 until the bash, then rising to 1 over 30 ticks.
        float k = bashTick < 0 ? 0f : Math.max(0f, Math.min(1f, (t - bashTick) / BANK_LIFE));
        /* Walls flatten and fade as k rises. */
        float h = (float) Math.max(0.5, body().getYsize() * 0.55) * (1f - k * 0.7f);
        float a = 0.45f * (1f - k) * fade;

        // One row of wall panels per side of the lane, pushed wider as k rises.
        double push = body().getXsize() * (1.05 + k * 1.30);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < BANK_PANELS; i++) {
                double f0 = i / 6.0, f1 = (i + 1) / 6.0;
                Vec3 a0 = from.lerp(to, f0).add(across.scale(push * side));
                Vec3 b0 = from.lerp(to, f1).add(across.scale(push * side));
                // Scale runs from 0.35 at the lane start to about 0.89 on the last panel, which
                // ends at the impact point.
                float fade0 = (float) (0.35 + 0.65 * f0); // lower and fainter toward the start of the lane
                FxGeometry.wall(fog, cam, a0, b0, h * fade0, STONE_DUST, 0xFFB99A6B, a * fade0, 0f);
            }
        }
        // Flared walls opening ahead of the impact point, both sides.
        if (bashAt != null && k < 1f) {
            Vec3 head = new Vec3(bashAt.x, groundY + 0.03, bashAt.z);
            float reach = (float) (targetBox.getSize() * (0.6 + k * 2.4));
            for (int side = -1; side <= 1; side += 2) {
                Vec3 a0 = head.add(across.scale(push * 0.4 * side));
                Vec3 b0 = head.add(dir.scale(reach)).add(across.scale((push + reach * 0.5) * side));
                FxGeometry.wall(fog, cam, a0, b0, h * 1.1f, STONE_DUST, 0xFFB99A6B, a, 0f);
            }
        }
    }
}
