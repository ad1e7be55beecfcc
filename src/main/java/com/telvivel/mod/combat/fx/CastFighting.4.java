package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

//
// Close-combat ability effects: punches, finishers and the impacts they leave on the target.
final class CastFighting {

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private record Mark(Vec3 pos, double born, boolean flag, float tall, float wide) {}

    private record Scene(ClientLevel level, float tall, float sub, double born, boolean own) {}

    // ---------- shared beat shapes ------------------------------------------

    /** Stylized fighter: a body, a head and two legs, all leaning along the given direction. */
    private static void ghost(VertexConsumer c, Vec3 cam, Vec3 feet, Vec3 lean, Vec3 side, float h,
            float flash, float a) {
        if (a < 0.01f) {
            return;
        }
        // Leaning offsets grow upward: pelvis 0.05, chest 0.28, head a further 0.06, so the figure
        // bends rather than sliding sideways.
        Vec3 pelvis = feet.add(0.0, h * 0.42, 0.0).add(lean.scale(0.05 * flash));
        Vec3 chest = feet.add(0.0, h * 0.78, 0.0).add(lean.scale(0.28 * flash));
        Vec3 head = chest.add(0.0, h * 0.11, 0.0).add(lean.scale(0.06 * flash));
        FxGeometry.cylinder(c, cam, pelvis, chest, 0.20f * flash, 0.25f * flash, 8,
                -5230552, -1545654, a * 0.6f, a * 0.75f);
        FxGeometry.sphereBand(c, cam, head, UP, 0.19f * flash, -1.5707964f, 1.5707964f, 3, 10,
                -1545654, -9790, a * 0.7f, a * 0.7f);
        // s is -1 then +1: one leg forward and one back along the lean, each set off sideways.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 foot = feet.add(lean.scale(s * 0.42 * flash))
                    .add(side.scale(s * 0.10 * flash)).add(0.0, 0.08, 0.0);
            FxGeometry.cylinder(c, cam, pelvis.add(side.scale(s * 0.10 * flash)), foot, 0.10f * flash,
                    0.07f * flash, 6, -5230552, -1545654, a * 0.6f, a * 0.4f);
        }
    }

    // ---------- combo punch ---------------------------------------------------

    /**
     * One combo hit: an arm whips along a curve from the shoulder into the target,
     * then a dent at the point of contact and a spray out of the far side.
     */
    private static void hook(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Scene s, Vec3 eye,
            float yaw, float flash, float t, float a, Entity victim, int id) {
        if (t > 6.5f) {
            return;
        }
        Vec3 look = forward(yaw);
        Vec3 hit = eye.add(0.0, s.tall() * 0.72, 0.0);
        Vec3 chest = victim != null ? chest(victim, s.sub()) : hit.add(look.scale(1.8 * flash));
        if (victim != null) {
            look = flat(chest.subtract(eye), look); // track the body on screen, not the feet
        }
        Vec3 side = leftOf(look);
        // The effect is skipped when the eye-to-chest area is blocked, within the given radius and
        // height.
        if (!visibleAround(eye, chest, 2.5, s.tall() + 1.5)) {
            return;
        }
        float th = victim != null ? victim.getBbHeight() : 1.6f;
        float tw = victim != null ? victim.getBbWidth() : 0.6f;
        float scale = Math.max(1f, tw / 0.6f);
        // Even and odd combo ids swing from opposite sides, and the spray below goes out the
        // opposite way.
        double dir = (id & 1) == 0 ? 1 : -1;                     // every punch mirrors off
        // Damage tint saturates at id 10; id 5 blends the ribbon halfway toward the bright colour.
        float dmg = Math.min(1f, id / 10f);
        // The hit height shifts with every combo hit.
        Vec3 impact = chest.add(0, (id * 0.37f % 1f - 0.5f) * th * 0.35, 0);
        // The punch throws across the body -- never out of the middle of it.
        Vec3 shoulder = s.own()
                ? hit.add(look.scale(1.2)).add(side.scale(dir * 0.35)).add(0, -0.3, 0)
                : hit.add(side.scale(dir * 0.30 * flash));
        Vec3 span0 = impact.subtract(shoulder);
        double span = span0.length();
        // A shoulder almost on top of the impact point would give no swing to draw, and the
        // division by span below needs it non-zero.
        if (span < 0.2) {
            return;
        }
        Vec3 toward = span0.scale(1 / span);
        Vec3 contact = impact.subtract(toward.scale(tw * 0.5)); // the skin, not the axis
        // The bow grows with the span but stops at one block, so long throws do not curve absurdly
        // wide.
        Vec3 apex = shoulder.add(contact).scale(0.5)
                .add(side.scale(dir * Math.min(1.0, span * 0.45))).add(0, 0.12, 0); // the swing bows out sideways
        float reach = ease(t / 1.3f);
        float arm = a * (1f - smooth((t - 2.2f) / 3.0f));
        long seed = FxAbilities.ANCHOR_ID_LIVE * 37L + id;
        if (arm > 0.01f) {
            int steps = 9; // whip-blur: trailing ribbon along the swing's bezier
            Vec3[] pts = new Vec3[steps];
            // The ribbon covers only the last 0.65 of swing progress, so the blur trails the fist
            // instead of stretching back to the shoulder.
            float tail = Math.max(0f, reach - 0.65f);
            for (int i = 0; i < steps; i++) {
                pts[i] = bezier(shoulder, apex, contact, tail + (reach - tail) * i / (steps - 1f));
            }
            FxGeometry.ribbon(c, cam, cl, cu, pts, 0.05f * flash, 0.48f * flash, -5230552,
                    FxGeometry.lerpColor(-1545654, -4382, dmg), 0.05f * arm, 0.65f * arm);
            Vec3 vel = bezierTangent(shoulder, apex, contact, reach);
            // At the bezier's endpoints the tangent can vanish; falling back to the straight
            // direction keeps normalize from dividing by zero.
            vel = vel.lengthSqr() < 1.0e-6 ? toward : vel.normalize();
            // Fist radius grows by 0.008 per hit up to id 10, e.g. 0.2 to 0.28 at full flash.
            float fist = (0.2f + 0.008f * Math.min(id, 10)) * flash; // a bigger fist with every combo hit
            Vec3 center = pts[steps - 1].subtract(vel.scale(fist * 0.8)); // the strike at contact, not out front
            fist(c, cam, cl, cu, center, vel, side, fist, seed, arm);
        }
        // land runs 0 to 1 over 3.5 ticks starting when the fist arrives at t 1.3; dent and spray
        // receive values outside that range before and after.
        float land = (t - 1.3f) / 3.5f;
        dent(c, cam, cl, cu, contact, toward, land, (0.42f + 0.03f * Math.min(id, 10)) * scale, a);
        Vec3 deck = toward.add(side.scale(-dir * 0.6)).normalize();
        spray(c, cam, cl, cu, impact.add(toward.scale(tw * 0.5)), deck, 3, 1.0f * scale, land,
                (int) seed, a);
    }

    // ---------- Rush finisher -------------------------------------------------

    /**
     * Rush finisher: a driving blow into the target, a plinth rising under its feet,
     * then three chains dragging it down to the floor.
     */
    private static void rushFinisher(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Vec3 eye,
            float yaw, float flash, float life, float fade, float t) {
        Scene s = scene(flash, t);
        if (s == null) {
            return;
        }
        float intensity = glare(life, fade);
        if (intensity < 0.01f) {
            return;
        }
        Entity v = foe(s.level(), FxAbilities.TARGET_ID_LIVE, eye);
        if (v == null) {
            return; // no living target: nothing to render
        }
        Vec3 at = v.getPosition(s.sub());
        // The feet are pinned at the first frame, so the blow, plinth floor and contact stay put
        // even if the target is knocked away.
        Vec3 foot0 = mark(v.getId(), 8, s.born(), at).pos();
        float th = v.getBbHeight();
        // Width is floored at 0.5 so thin mobs still get a visible plinth and chain spread.
        float tw = Math.max(0.5f, v.getBbWidth());
        float scale = Math.max(1f, tw / 0.6f);
        Vec3 face = flat(at.subtract(eye), forward(yaw));
        Vec3 side = leftOf(face);
        if (!visibleAround(eye, at, 2.5, th + 3.0)) {
            return;
        }
        long seed = FxAbilities.ANCHOR_ID_LIVE * 41L;

        drivingBlow(c, cam, cl, cu, s, eye, foot0, face, side, th, tw, scale, t, intensity,
                flash, seed);

        // === the hold: a plinth beneath the body ===========================================
        double gy = floorUnder(s.level(), foot0.x, foot0.y, foot0.z);
        // The plinth eases in over 1.2 ticks and fades out from t 4.5 to 8.0.
        float bind = intensity * smooth(t / 1.2f) * (1f - smooth((t - 4.5f) / 3.5f));
        if (bind > 0.01f) {
            // the plinth rises from the floor up to the feet
            Vec3 plinthFoot = new Vec3(at.x, gy + 0.05, at.z);
            // The plinth is at least 0.8 tall, even when the target stands on the floor.
            Vec3 plinthHead = new Vec3(at.x, Math.max(at.y, gy + 0.8), at.z);
            FxGeometry.cylinder(c, cam, plinthFoot, plinthHead, 0.65f * tw, 0.18f * tw, 12,
                    -1545654, -4382, 0.6f * bind, 0.15f * bind);
            FxGeometry.puff(c, cam, cl, cu, plinthFoot.x, plinthFoot.y + 0.15, plinthFoot.z, 0.9f * tw,
                    -9790, -3896718, 0.5f * bind, 14);
        }
        // === the tension: chains drag the body down to the floor ===========================
        float tension = intensity * smooth((t - 1.5f) / 2.5f)
                * (1f - smooth((t - 7.0f) / 2.0f));
        if (tension < 0.01f) {
            return;
        }
        int spikes = 3;
        for (int i = 0; i < spikes; i++) {
            // Steps of 2.1 radians, about 120 degrees, with hashed jitter up to 0.5, spread three
            // chains unevenly around the body.
            double ang = i * 2.1 + 0.4 + hash(i, (int) seed, 5) * 0.5; // 3 staggered, asymmetric
            double ca = Math.cos(ang);
            double sa = Math.sin(ang);
            Vec3 anchor = at.add(ca * tw * 0.30, 0.05, sa * tw * 0.30);
            Vec3 drop = new Vec3(anchor.x + ca * 0.25, gy + 0.12, anchor.z + sa * 0.25);
            // Skipping short drops avoids degenerate strands when the target stands on the floor.
            if (anchor.y - drop.y < 0.25) {
                continue; // too close to the floor to draw a chain
            }
            // a bowed strand from the body down to the floor
            Vec3 bow = anchor.add(drop).scale(0.5).add(ca * 0.12, 0.0, sa * 0.12);
            FxGeometry.strand(c, cam, cl, cu, new Vec3[] { anchor, bow, drop },
                    new float[] { 0.16f, 0.12f, 0.20f },
                    new int[] { -5230552, -8777708, -5230552 },
                    new float[] { 0.75f * tension, 0.6f * tension, 0.8f * tension });
            // a rock where the chain meets the floor
            FxGeometry.boulder(c, cam, drop, 0.16f, 0.12f, 0.15f, 0.35f, seed + i, ang,
                    -3896718, -8777708, 0.85f * tension);
        }
    }

    /**
     * The finisher's opening blow: a fist drives from the fighter into the target with
     * a fading flurry of after-images behind it, then a dent and a burst out of the far side.
     */
    private static void drivingBlow(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Scene s, Vec3 eye,
            Vec3 foot0, Vec3 face, Vec3 side, float th, float tw, float scale, float t, float intensity,
            float flash, long seed) {
        // The contact point is at 42% of body height on the near face, taken from the pinned feet
        // rather than the live position.
        Vec3 contact = foot0.add(0.0, th * 0.42, 0.0).subtract(face.scale(tw * 0.5));
        Vec3 origin = s.own()
                ? eye.add(0.0, s.tall() * 0.72, 0.0).add(face.scale(1.2)).add(side.scale(-0.3)).add(0.0, -0.45, 0.0)
                : eye.add(0.0, s.tall() * 0.38, 0.0).add(side.scale(-0.22 * flash)).add(face.scale(0.15 * flash));
        Vec3 span0 = contact.subtract(origin);
        double span = span0.length();
        if (span < 0.4) {
            return;
        }
        Vec3 toward = span0.scale(1.0 / span);
        float fistSize = 0.34f * flash;
        Vec3 stop = contact.subtract(toward.scale(fistSize * 0.8));
        // The lead fist eases toward a stop short of contact by its own radius, so the fist
        // surface rather than its centre meets the body.
        Vec3 lead = origin.add(stop.subtract(origin).scale(ease(t / 1.1f)));
        float arm = intensity * (1f - smooth((t - 3.0f) / 3.0f));
        if (arm > 0.01f) {
            punch(c, cam, cl, cu, origin, lead, side, 0.13f * flash, fistSize, seed, arm);
            double travelled = lead.subtract(origin).dot(toward);
            // The after-images collapse into the lead fist from t 0.9 to 2.5, reading as the
            // flurry settling into one blow.
            float fold = 1f - smooth((t - 0.9f) / 1.6f);
            // The trail fans out only as the fist travels, so at t 0 the ghosts do not show on top
            // of the origin.
            float spread = (float) Math.min(1.0, travelled / (1.5 * flash));
            double gap = Math.min(0.5 * flash, travelled / 5.0);
            // after-images trailing the lead fist, smaller and fainter the further back
            for (int i = 1; i <= 4; i++) {
                // Each ghost sits further back, shrinks 10% and dims by 0.12 per step; at i 4 it
                // keeps 0.27 of arm.
                fist(c, cam, cl, cu, lead.subtract(toward.scale(gap * fold * i)), toward, side,
                        fistSize * (1f - 0.1f * i), seed + i, arm * fold * spread * (0.75f - 0.12f * i), 1.3f);
            }
        }
        float land = (t - 1.1f) / 4.5f;
        dent(c, cam, cl, cu, contact, toward, land, 0.75f * scale, intensity);
        // The dent takes any land value, but the exit burst draws only while land is within 0 to
        // 1.
        if (land < 0f || land > 1f) {
            return;
        }
        float burst = intensity * (1f - land);
        float out = ease(land);
        Vec3 exit = contact.add(toward.scale(tw));
        // The burst tilts upward out of the far side; exit lies one body width past the near
        // surface.
        Vec3 wake = toward.add(0.0, 0.6, 0.0).normalize();
        FxGeometry.cylinder(c, cam, exit, exit.add(wake.scale((0.5 + 1.8 * out) * scale)), 0.22f * scale,
                (0.35f + 0.85f * out) * scale, 14, -4382, -1545654, 0.8f * burst, 0.0f);
        FxGeometry.cylinder(c, cam, exit, exit.add(wake.scale((0.4 + 1.2 * out) * scale)), 0.1f * scale,
                (0.15f + 0.3f * out) * scale, 8, -4382, -9790, 0.9f * burst, 0.1f * burst);
    }

    // ---------- piston punch --------------------------------------------------

    /**
     * Piston punch: a housing at the shoulder drives a rod and plate into the target,
     * venting steam; a target already in the air is slammed down to the floor.
     */
    private static void pistonPunch(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Vec3 eye,
            float yaw, float flash, float life, float fade, float t) {
        Scene s = scene(flash, t);
        if (s == null) {
            return;
        }
        float intensity = glare(life, fade);
        if (intensity < 0.01f) {
            return;
        }
        Entity v = foe(s.level(), FxAbilities.TARGET_ID_LIVE, eye);
        Vec3 look = forward(yaw);
        if (v != null) {
            look = flat(v.getPosition(s.sub()).subtract(eye), look);
        }
        Vec3 side = leftOf(look);
        Vec3 body = eye.add(0.0, s.tall() * 0.72, 0.0);
        Vec3 heart = v != null ? chest(v, s.sub()) : body.add(look.scale(2.4 * flash));
        boolean aloft = false;
        Vec3 target = heart;
        if (v != null) {
            Vec3 feet = v.getPosition(s.sub());
            double gy = floorUnder(s.level(), feet.x, feet.y, feet.z);
            // remembered at the first frame: where the blow landed and whether the target was airborne
            Mark seen = mark(v.getId(), 4, s.born(), heart, feet.y - gy > 0.45, 0.0f, 0.0f);
            aloft = seen.flag();
            target = seen.pos();
        }
        if (!visibleAround(eye, heart, 3.0, s.tall() + 2.0)) {
            return;
        }
        float tw = v != null ? v.getBbWidth() : 0.6f;
        float scale = Math.max(1f, tw / 0.6f);
        long seed = FxAbilities.ANCHOR_ID_LIVE * 43L;
        Vec3 shoulder = s.own() ? body.add(look.scale(1.1)).add(side.scale(-0.3)).add(0.0, -0.3, 0.0)
                : body.add(side.scale(-0.3 * flash));
        Vec3 span0 = target.subtract(shoulder);
        double span = span0.length();
        if (span < 0.4) {
            return;
        }
        Vec3 toward = span0.scale(1.0 / span);
        // Quadratic stroke: slow off the shoulder, fastest at contact; t 0.6 gives 0.25, and from
        // 1.2 on it stays fully extended.
        float stroke = t < 1.2f ? t / 1.2f * (t / 1.2f) : 1f;
        // After t 4.5 the rod retracts to a quarter of its reach rather than vanishing, while the
        // arm fade below removes it.
        float ext = stroke * (1f - 0.75f * smooth((t - 4.5f) / 3.0f));
        float arm = intensity * (1f - smooth((t - 8.0f) / 4.0f));
        Vec3 back = shoulder.subtract(toward.scale(0.2 * flash));
        Vec3 front = shoulder.add(toward.scale(0.55 * flash));
        // The rod runs from the housing front to the target's near surface, minus a small gap for
        // the plate; it is floored at 0.2 so a target inside the housing still shows a stub.
        // Example: span 2.0, flash 1, width 0.6 gives 2.0 - 0.55 - 0.3 - 0.12 = 1.03.
        double rod = Math.max(0.2, span - 0.55 * flash - tw * 0.5 - 0.12 * flash);
        Vec3 head = front.add(toward.scale(rod * ext));
        if (arm > 0.01f) {
            FxGeometry.cylinder(c, cam, back, front, 0.21f * flash, 0.19f * flash, 8, -5230552, -3896718,
                    0.75f * arm, 0.8f * arm);
            FxGeometry.cylinder(c, cam, front.subtract(toward.scale(0.1 * flash)), front, 0.25f * flash,
                    0.25f * flash, 8, -3896718, -9790, 0.85f * arm, 0.85f * arm);
            FxGeometry.cylinder(c, cam, front, head, 0.085f * flash, 0.085f * flash, 6, -9790, -4382,
                    0.9f * arm, 0.95f * arm);
            FxGeometry.puff(c, cam, cl, cu, head.x, head.y, head.z, 0.5f * flash, -1545654, -5230552,
                    0.35f * arm, 14);
            FxGeometry.plate(c, cam, head, toward, UP, 0.33f * flash, 0.07f * flash, 0.13f * flash, 10,
                    -1545654, -4382, 0.95f * arm);
        }
        // Steam is drawn only for other players' casts, so the housing vents stay off a
        // first-person view.
        if (!s.own()) {
            steam(c, cam, cl, cu, back, toward, side, t, arm, flash);
        }
        dent(c, cam, cl, cu, target.subtract(toward.scale(tw * 0.5)), toward, (t - 1.2f) / 5.0f,
                0.7f * scale, intensity);
        if (aloft && v != null) {
            slam(c, cam, cl, cu, s, target, v, t, intensity, scale, (int) seed);
        }
    }

    /** Two steam jets venting back and out from the piston housing once the stroke lands. */
    private static void steam(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Vec3 vent, Vec3 toward,
            Vec3 side, float t, float arm, float flash) {
        // The jets start only when the stroke lands at t 1.2.
        float since = t - 1.2f;
        if (since < 0f) {
            return;
        }
        float a = arm * (1f - smooth((since - 3.0f) / 5.0f));
        if (a < 0.01f) {
            return;
        }
        double reach = (0.5 + 1.1 * ease(since / 4.0f)) * flash;
        for (int j = 0; j < 2; j++) {
            double dir = j == 0 ? 1.0 : -1.0;
            Vec3 jet = toward.scale(-0.55).add(side.scale(dir * 0.75)).add(0.0, 0.45, 0.0).normalize();
            int steps = 6;
            Vec3[] pts = new Vec3[steps];
            float[] widths = new float[steps];
            int[] colors = new int[steps];
            float[] alphas = new float[steps];
            for (int i = 0; i < steps; i++) {
                float u = i / (steps - 1f);
                // The u squared term bends each jet upward toward its end, like rising vapour.
                pts[i] = vent.add(jet.scale(reach * u)).add(0.0, 0.25 * u * u * flash, 0.0);
                widths[i] = (0.12f + 0.55f * u) * flash;
                colors[i] = FxGeometry.lerpColor(-4382, -9790, u);
                alphas[i] = 0.75f * a * (1f - u);
            }
            FxGeometry.softStrand(c, cam, cl, cu, pts, widths, colors, alphas);
        }
    }

    /**
     * An airborne target is driven down: a streak from where it was hit to where it is,
     * then, once it has had time to fall, a shockwave, cracks and flying rocks on the floor.
     */
    private static void slam(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Scene s, Vec3 target,
            Entity v, float t, float intensity, float scale, int seed) {
        Vec3 heart = chest(v, s.sub());
        double gy = floorUnder(s.level(), target.x, target.y, target.z);
        float drop = intensity * (1f - smooth((t - 6.0f) / 4.0f));
        // The streak is drawn only when the body has dropped more than 0.3 below the pinned hit
        // point.
        if (target.y - heart.y > 0.3 && drop > 0.01f) {
            FxGeometry.ribbon(c, cam, cl, cu, new Vec3[] { target, heart }, 0.15f * scale, 0.55f * scale,
                    -5230552, -1545654, 0.25f * drop, 0.75f * drop);
        }
        // the impact waits longer the higher the target was hit
        double fall = 1.0 + Math.max(0.0, target.y - gy - v.getBbHeight() * 0.55) / 0.65;
        float land = (float) ((t - fall) / 6.0);
        if (land < 0f || land > 1f) {
            return;
        }
        float a = intensity * (1f - land);
        Vec3 center = new Vec3(heart.x, gy, heart.z);
        float out = ease(land);
        FxGeometry.disc(c, cam, center.add(0.0, 0.04, 0.0), UP, (0.5f + 0.9f * out) * scale, 16, -4382,
                -5230552, 0.8f * a, 0.0f);
        for (int i = 0; i < 5; i++) {
            double ang = hash(i, seed, 51) * Math.PI * 2.0;
            Vec3 dir = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
            Vec3 across = new Vec3(-dir.z, 0.0, dir.x);
            double reach = (0.9 + 0.5 * hash(i, seed, 52)) * scale * (0.4 + 0.6 * out);
            FxGeometry.ridgeSpan(c, cam, center.add(dir.scale(0.3 * scale)).add(0.0, 0.03, 0.0),
                    center.add(dir.scale(reach)).add(0.0, 0.03, 0.0), across.scale(0.18 * scale),
                    across.scale(0.1 * scale), UP.scale(0.28 * scale), UP.scale(0.06 * scale), -9790, -3896718,
                    0.85f * a, 0.4f * a);
        }
        for (int i = 0; i < 4; i++) {
            double ang = i * 1.7 + hash(i, seed, 53) * 1.2;
            double dist = (0.5 + 0.9 * hash(i, seed, 54)) * scale * out;
            // A parabola of land peaks at land 0.5 with height 1.2 * scale, so the rocks arc up
            // and fall back.
            double up = 1.2 * scale * 4.0 * land * (1f - land);
            float chunk = (0.09f + 0.06f * hash(i, seed, 55)) * scale;
            FxGeometry.boulder(c, cam, center.add(Math.cos(ang) * dist, 0.1 + up, Math.sin(ang) * dist), chunk,
                    chunk * 0.8f, chunk, 0.4f, seed * 3L + i, ang + land * 4.0, -9790, -5230552, 0.9f * a);
        }
        FxGeometry.puff(c, cam, cl, cu, center.x, center.y + 0.3, center.z, (0.8f + 0.8f * out) * scale,
                -3896718, -9790, 0.45f * a, 14);
    }
}
