package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Rock tomb, emitted at the victim's feet: a fissure ring tears open in the ground, two staggered
 * courses of stones are torn out of it and set in a ring around the target, then a capstone lands on
 * top of the ring and strikes the target.
 *
 * Timings are held as nominal beats of a 48-tick cast and rescaled through {@link #beat(int)} by the
 * actual duration; the clamp chain keeps later beats from ever falling before earlier ones.
 */
final class RockTombFx extends AbstractMoveFx {
    private static final int STONE = 0xFF6E6559;        // slab face
    private static final int STONE_DARK = 0xFF2E2A24;   // back/flank shade
    private static final int EARTH = 0xFF4A3A28;        // torn ground walls
    private static final int PIT = 0xFF14110E;          // torn-out hollow floors
    private static final int DUST = 0xFF7A6E5C;         // risen dust
    private static final int GRIT = 0xFFC9B893;         // fractured grit sparks
    private static final int SEAM = 0xFFFFC67A;         // glowing seats and flash: warm gold

    // Nominal beats, ticks of a 48-tick cast before the duration stat stretches them.
    private static final int NOMINAL_TICKS = 48;
    private static final int TEAR_END_N = 16;        // ground falls away
    private static final int STACK_END_N = 30;       // ring seated
    private static final int CAP_TEAR_N = 30;        // capstone wrenched free
    private static final int CAP_LAND_N = 34;        // capstone home - wall slams
    private static final int PIN_END_N = 40;         // bonded stand settled
    private static final int STAND_END_N = 48;       // afterglow gone

    private static final int PER_COURSE = 5;         // stones per course
    private static final int COURSES = 2;            // staggered courses

    // Ground-fault geometry: the split ring drawn around the stones, its outer lip lifting.
    private static final int FAULT_PANELS = 10;
    private static final int CARRY_TICKS = 3;        // socket -> slot arc
    private static final int HEAVE_TICKS = 5;        // wrench clear of the fissure
    private static final float SEAM_TICKS = 14f;     // how long a seat keeps glowing after seating
    private static final float BLOCK_ROUGH = 0.12f;

    private static final class Stone {
        Vec3 socket;     // where it tore in the fissure
        Vec3 slot;       // where it sits once seated
        double socketAngle;
        double slotAngle;
        float hx, hy, hz;
        long seed;
        int tornAt;
        int setAt;
        boolean seated;
    }

    private final List<Stone> stones = new ArrayList<>();
    private Stone cap;

    private Vec3 site;
    private double ringRadius;
    private double stoneH;
    private float pinGlow;
    private float dustVeil;
    private double bearing;

    private final int tearEnd;
    private final int stackStart, stackEnd;
    private final int capTear;
    private final int capLand;
    private final int pinEnd;
    private final int standEnd;

    RockTombFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Beats for the default 48-tick cast: tearEnd 16, stackEnd 30, capTear 30, capLand 34,
        // pinEnd 40, standEnd 48. Each later beat is at least the earlier one plus the time its
        // act needs, so a short cast stretches the chain rather than overlapping acts.
        tearEnd = Math.max(6, beat(TEAR_END_N));
        stackStart = tearEnd;
        // The stacking window must cover the last course stone: setAt reaches stackStart + 4*2 +
        // 1*3 = stackStart + 11, and it seats CARRY_TICKS later. stackStart + 8 + CARRY_TICKS + 3
        // = stackStart + 14 leaves room for that seat tick.
        stackEnd = Math.max(stackStart + 8 + CARRY_TICKS + 3, beat(STACK_END_N));
        capTear = Math.max(stackEnd, beat(CAP_TEAR_N));
        capLand = Math.max(capTear + CARRY_TICKS, beat(CAP_LAND_N));
        pinEnd = Math.max(capLand + CARRY_TICKS + 2, beat(PIN_END_N));
        // standEnd is kept within duration where it can be, but pinEnd + 4 wins, so on very short
        // casts the stand can run past duration. drawFault divides by standEnd - pinEnd, which
        // this keeps at 4 or more.
        standEnd = Math.max(pinEnd + 4, Math.min(duration, beat(STAND_END_N)));
        layOut();
    }

    /** Scale a nominal beat by the duration stat; endpoints stay locked (t=NOMINAL maps to duration). */
    private int beat(int nominal) {
        // The float division keeps short casts from truncating to zero; nominal 16 at a 24-tick
        // duration gives round(8.0) = 8. The floor of 1 keeps tick 0 free for setup.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    @Override
    protected void onMissed() {
        // The ring is laid around the target: while the stones are still being torn free,
        // lay it out again where the target is now.
        if (age <= tearEnd) layOut();
    }

    private void layOut() {
        // Cleared so repeated layouts never stack extra stones; seated flags reset with the new
        // stones.
        stones.clear();
        // Sited at the victim's feet, oriented along the move direction.
        site = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
        double span = Math.max(0.9, targetBox.getSize());
        // span has a floor of 0.9 and the radius a floor of 0.85, so tiny targets still get a
        // readable ring. A 0.6-wide target gives span 0.9, radius 0.85 and stoneH 0.189.
        ringRadius = Math.max(0.85, span * 0.78);
        stoneH = span * 0.21;
        bearing = Math.atan2(dir.z, dir.x);

        for (int c = 0; c < COURSES; c++) {
            for (int i = 0; i < PER_COURSE; i++) {
                Stone s = new Stone();
                // The upper course is shifted half a slot (36 degrees for 5 stones), so its stones
                // bridge the gaps below.
                s.slotAngle = bearing + (Math.PI * 2.0 / PER_COURSE) * (i + c * 0.5); // staggered courses
                s.socketAngle = s.slotAngle + (rnd.nextDouble() - 0.5) * 0.5;
                // Course c sits at stoneH * (1 + 2c): each stone is 2*hy tall, so the upper course
                // rests right on the lower one.
                s.slot = MoveFxDraw.onFlatRing(site, (float) ringRadius, s.slotAngle).add(0, stoneH * (1 + 2 * c), 0);
                // torn out of the fissure outside the ring
                s.socket = MoveFxDraw.onFlatRing(site, (float) (ringRadius * 1.35), s.socketAngle);
                s.hx = (float) (stoneH * 1.1);
                s.hy = (float) stoneH;
                s.hz = (float) (stoneH * 2.2);
                s.seed = rnd.nextLong();
                // Clamped into [1, tearEnd-1] so tearAct, which runs only while age <= tearEnd,
                // meets every tornAt. With tearEnd 6, stones past i=2 all tear on tick 5.
                s.tornAt = Math.max(1, Math.min(tearEnd - 1, 1 + i * 2 + c)); // the fissure works round the circle
                // Course order i*2 + c*3 gives setAt offsets 0,2,4,6,8 and 3,5,7,9,11,
                // interleaving the two courses around the ring.
                s.setAt = stackStart + i * 2 + c * 3;
                stones.add(s);
            }
        }

        // Capstone: torn out on the far side, set high on top of the ring along the bearing.
        cap = new Stone();
        cap.slotAngle = bearing;
        cap.socketAngle = bearing + Math.PI;
        // The cap rests at stoneH * 5.35, just above the top of the upper course at stoneH * 4.
        cap.slot = MoveFxDraw.onFlatRing(site, (float) (ringRadius * 1.05), bearing).add(0, stoneH * 5 + stoneH * 0.35, 0);
        cap.socket = MoveFxDraw.onFlatRing(site, (float) (ringRadius * 1.9), cap.socketAngle);
        cap.hx = (float) (stoneH * 1.6);
        cap.hy = (float) (stoneH * 1.15);
        cap.hz = (float) (stoneH * 2.8);
        cap.seed = rnd.nextLong();
        cap.tornAt = capTear;
        cap.setAt = capLand;
    }

    /** Where a stone's body is at this tick: heaving up out of its socket once torn, hanging there
     *  until its set tick, then carried in an arc over the top of the ring onto its slot. */
    private Vec3 stoneAt(Stone s, float t) {
        // heave clamps to [0,1], so before tornAt the stone stays at its socket depth rather than
        // sinking.
        float heave = Math.max(0, Math.min(1, (t - s.tornAt) / HEAVE_TICKS));
        Vec3 hang = s.socket.add(0, stoneH * (0.6 + 1.1 * heave), 0);
        if (t < s.setAt) return hang;
        float carry = Math.min(1, (t - s.setAt) / CARRY_TICKS);
        // ease runs 0 to 1 with zero slope at both ends, so sin(ease*PI) lifts to a peak mid-carry
        // and lands at exactly zero lift on the slot.
        float ease = carry * carry * (3 - 2 * carry); // smooth-step: settle, don't snap
        double lift = Math.sin(ease * Math.PI) * stoneH * 1.6; // over the top of the ring
        return hang.lerp(s.slot, ease).add(0, lift, 0);
    }

    /** Yaw: a slow spin from the socket angle while hanging, then eased along the shortest way
     *  onto the slot angle during the carry. */
    private double stoneYaw(Stone s, float t) {
        // The spin stops at setAt, so the carry eases from a fixed start angle.
        double spun = s.socketAngle + (Math.min(t, s.setAt) - s.tornAt) * 0.1;
        if (t <= s.setAt) return spun;
        float carry = Math.min(1, (t - s.setAt) / CARRY_TICKS);
        float ease = carry * carry * (3 - 2 * carry);
        // atan2 of sin and cos wraps the difference into [-PI, PI], so the stone turns the short
        // way round.
        double delta = Math.atan2(Math.sin(s.slotAngle - spun), Math.cos(s.slotAngle - spun));
        return spun + delta * ease;
    }

    @Override
    protected void onTick() {
        // dustVeil only rises during the tear and is set to 1 when the cap lands. These two decays
        // give it a pause while it is topped up and a faster clear-out after pinEnd.
        if (age > tearEnd && age < capLand) dustVeil *= 0.93f; // grit drifts out after the tearing
        if (age > pinEnd) dustVeil *= 0.90f;                   // then the stand clears
        pinGlow *= 0.91f;
        // The decays above keep running after standEnd, so glow and dust still fade while the acts
        // stop.
        if (age > standEnd) return;

        // The acts can overlap on a boundary tick: tearEnd equals stackStart, and capTear may
        // equal stackEnd.
        if (age <= tearEnd) tearAct();
        if (age >= stackStart && age <= stackEnd) stackAct();
        if (age >= capTear) capAct();
    }

    private void tearAct() {
        gatherSelf(0.7f);
        if (age == 1) {
            stompSelf(0f);
            sound(site, SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.7f);
            sound(site, SoundEvents.STONE_BREAK, 0.8f, 0.6f);
            traumaNear(0.10f, 26);
        }
        dustVeil = Math.min(1f, dustVeil + 0.07f);
        for (Stone s : stones) {
            // Each stone fires its burst on exactly one tick; if tornAt could lie outside the tear
            // window, that stone would tear silently.
            if (age != s.tornAt) continue;
            sound(s.socket, SoundEvents.GRAVEL_BREAK, 0.55f, 0.55f + rnd.nextFloat() * 0.25f);
            for (int i = 0; i < 5; i++) {
                puff(s.socket.add(jitter(ringRadius * 0.30)).add(0, 0.08, 0),
                        new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.03)),
                        26 + rnd.nextInt(12), 0.34f, 0.05f, DUST, 0.34f);
            }
            for (int i = 0; i < 4; i++) {
                mote(s.socket.add(jitter(0.25)), new Vec3(0, 0.12 + rnd.nextDouble() * 0.10, 0).add(jitter(0.06)),
                        14 + rnd.nextInt(8), 0.05f * scale, GRIT, DUST, 0.010f, 0.95f);
            }
        }
        if (age % 3 == 0) {
            sound(site, SoundEvents.STONE_HIT, 0.35f, 0.45f + rnd.nextFloat() * 0.2f);
        }
    }

    private void stackAct() {
        braceSelf(0.5f);
        for (int i = 0; i < stones.size(); i++) {
            Stone s = stones.get(i);
            // Seating fires on the tick the carry in stoneAt finishes. The seated flag guards
            // against a repeat if age were revisited.
            if (s.seated || age != s.setAt + CARRY_TICKS) continue;
            s.seated = true;
            // Index PER_COURSE-1 is the last stone of course 0 in the list; it is not the last
            // stone to land by time.
            if (i == PER_COURSE - 1) stompSelf(0f); // the last stone of the first course
            // Landing sounds rotate through three cues, pitched higher for the upper course.
            boolean rimCourse = s.slot.y > site.y + stoneH * 2.0;
            switch (i % 3) {
                case 0 -> sound(s.slot, SoundEvents.STONE_FALL, 0.65f, rimCourse ? 0.85f : 0.62f);
                case 1 -> sound(s.slot, SoundEvents.GRAVEL_BREAK, 0.55f, rimCourse ? 0.95f : 0.7f);
                default -> sound(s.slot, SoundEvents.DEEPSLATE_BREAK, 0.6f, rimCourse ? 0.9f : 0.66f);
            }
            traumaNear(0.07f, 20);
            // Dust plumes expand from under this stone.
            for (int k = 0; k < 6; k++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
                puff(s.slot.add(out.scale(ringRadius * 0.4)).add(0, -stoneH * 0.6, 0),
                        out.scale(0.035 + rnd.nextDouble() * 0.03).add(0, 0.02, 0),
                        24 + rnd.nextInt(12), 0.30f, 0.045f, DUST, 0.32f);
            }
            for (int k = 0; k < 4; k++) {
                mote(s.slot.add(jitter(ringRadius * 0.3)), jitter(0.07).add(0, 0.05, 0),
                        12 + rnd.nextInt(8), 0.045f * scale, GRIT, DUST, 0.014f, 0.94f);
            }
        }
    }

    private void capAct() {
        if (age == capTear) {
            crushSelf();
            thrustSelf(2.0f);
            sound(cap.socket, SoundEvents.GRAVEL_BREAK, 0.75f, 0.55f);
            sound(cap.socket, SoundEvents.RAVAGER_STEP, 0.55f, 0.6f);
            sound(cap.socket, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.55f);
            for (int i = 0; i < 6; i++) {
                puff(cap.socket.add(jitter(0.5)).add(0, 0.1, 0), new Vec3(0, 0.06, 0).add(jitter(0.03)),
                        28 + rnd.nextInt(12), 0.40f, 0.055f, DUST, 0.36f);
            }
        }
        // Checked before the early return below, so the landing tick runs its burst and skips the
        // ambient cues.
        if (age == capLand + CARRY_TICKS && !cap.seated) {
            cap.seated = true;
            pinGlow = 1.0f;
            dustVeil = 1.0f;
            sound(cap.slot, SoundEvents.ANVIL_LAND, 0.9f, 0.55f);
            sound(cap.slot, SoundEvents.STONE_BREAK, 1.0f, 0.55f);
            sound(cap.slot, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.1f);
            traumaNear(0.7f, 30);
            strikeTarget(1.3f, React.CRUMPLE); // the body hits with the capstone
            for (int i = 0; i < 16; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
                puff(site.add(out.scale(ringRadius * (0.8 + rnd.nextDouble() * 0.6))).add(0, 0.12, 0),
                        out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                        30 + rnd.nextInt(16), 0.45f, 0.07f, DUST, 0.42f);
            }
            for (int i = 0; i < 20; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
                mote(site.add(out.scale(ringRadius * 0.7)).add(0, 0.15, 0),
                        out.scale(0.16 + rnd.nextDouble() * 0.2).add(0, 0.14 + rnd.nextDouble() * 0.16, 0),
                        18 + rnd.nextInt(12), 0.07f * scale, GRIT, DUST, 0.03f, 0.96f);
            }
            return;
        }
        if (age < capLand + CARRY_TICKS) return;
        if (age > pinEnd) {
            if (age % 5 == 0) {
                // The settling wall keeps working: dust sighs between its courses.
                Stone s = stones.get(rnd.nextInt(stones.size()));
                puff(s.slot.add(jitter(ringRadius * 0.25)).add(0, -stoneH * 0.5, 0),
                        new Vec3(0, 0.03, 0).add(jitter(0.015)), 26 + rnd.nextInt(10), 0.26f, 0.035f, DUST, 0.22f);
            }
            if (age % 7 == 0) sound(site, SoundEvents.STONE_HIT, 0.28f, 0.5f + rnd.nextFloat() * 0.15f);
        } else if (age % 3 == 0) {
            sound(site, SoundEvents.GRAVEL_HIT, 0.3f, 0.6f + rnd.nextFloat() * 0.2f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // site stays null only before layOut; render may be called before the constructor has
        // finished setup elsewhere.
        if (site == null) return;
        // A glowing ring under each freshly seated stone, fading out over SEAM_TICKS.
        for (Stone s : stones) {
            if (!s.seated) continue;
            float k = 1f - Math.min(1f, (t - (s.setAt + CARRY_TICKS)) / SEAM_TICKS);
            if (k <= 0.02f) continue;
            Vec3 at = s.slot.subtract(0, stoneH * 0.95, 0);
            FxGeometry.ring(buffer, cam, at.x, at.y, at.z, (float) (ringRadius * 0.34), 0.07f * scale, SEAM,
                    0.40f * k * fade, 12);
        }
        // The capstone's landing flash: an expanding ground ring and a glowing disc, both fading.
        if (pinGlow > 0.04f) {
            // spread grows as pinGlow decays (by 0.91 per tick), so the flash ring widens as it
            // dims.
            float spread = 1f - pinGlow;
            FxGeometry.ring(buffer, cam, site.x, site.y + 0.06, site.z, (float) (ringRadius * (1.10 + spread * 3.2)),
                    0.45f * scale, GRIT, 0.45f * pinGlow * fade, 34);
            FxGeometry.disc(buffer, cam, site.add(0, 0.05, 0), new Vec3(0, 1, 0),
                    (float) (ringRadius * (0.90 + spread * 1.2)), 16, SEAM, DUST, 0.26f * pinGlow * fade, 0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (site == null) return;
        float a = 0.94f * fade;

        // The ground fault: opens from tick 1, holds until pinEnd, then closes by standEnd.
        drawFault(fog, cam, t, a);

        for (Stone s : stones) {
            if (t < s.tornAt) continue; // still in the ground
            Vec3 at = stoneAt(s, t);
            FxGeometry.boulder(fog, cam, at, s.hx, s.hy, s.hz, BLOCK_ROUGH, s.seed,
                    stoneYaw(s, t), STONE, STONE_DARK, a);
        }
        if (cap != null && t >= cap.tornAt) {
            Vec3 at = stoneAt(cap, t);
            FxGeometry.boulder(fog, cam, at, cap.hx, cap.hy, cap.hz, BLOCK_ROUGH, cap.seed,
                    stoneYaw(cap, t), STONE, STONE_DARK, a);
        }

        // Dust veiling the ring, slowly rotating.
        if (dustVeil > 0.04f) {
            for (int i = 0; i < 5; i++) {
                double ang = (Math.PI * 2 / 5) * i + t * 0.01;
                Vec3 p0 = MoveFxDraw.onFlatRing(site, (float) (ringRadius * 1.25), ang);
                Vec3 p1 = MoveFxDraw.onFlatRing(site, (float) (ringRadius * 1.25), ang + Math.PI * 2 / 5);
                FxGeometry.wall(fog, cam, p0.add(0, 0.02, 0), p1.add(0, 0.02, 0),
                        (float) (stoneH * 2.2 * dustVeil), DUST, EARTH, 0.18f * dustVeil * fade, 0f);
            }
        }
    }

    /**
     * The ground fault around the ring: a dark floor between an inner wall and a lifted outer lip.
     * It opens over the first ticks, holds until pinEnd and fades out by standEnd; nothing is drawn
     * after that.
     */
    private void drawFault(VertexConsumer fog, Vec3 cam, float t, float a) {
        // Closing beat: fully present until pinEnd, faded out by standEnd.
        float close = t <= pinEnd ? 1f
                : Math.max(0f, 1f - (t - pinEnd) / (standEnd - pinEnd));
        // Closing is checked first, so nothing is drawn once the fault has gone, even though open
        // stays at 1.
        if (close <= 0.03f) return;
        // Opening beat: hairline -> widest over five ticks.
        float open = Math.max(0f, Math.min(1, (t - 1f) / 5f));
        // At t=1 open is 0, so the fault first shows on the tick after the first stomp.
        if (open <= 0.02f) return;
        float alpha = a * close;
        // Same radius as the stone sockets, so the stones appear to tear out of the outer wall.
        double rOut = ringRadius * 1.35; // outer wall of the split (where the stones were torn out)
        double rIn = ringRadius * 1.12;  // inner wall
        double y = site.y + 0.03;        // just clear of the ground: no z-fight
        double lipH = stoneH * 0.5 * open;
        double step = Math.PI * 2 / FAULT_PANELS;
        for (int i = 0; i < FAULT_PANELS; i++) {
            double a0 = bearing + step * i, a1 = a0 + step;
            Vec3 i0 = MoveFxDraw.onFlatRing(site, (float) rIn, a0), i1 = MoveFxDraw.onFlatRing(site, (float) rIn, a1);
            Vec3 o0 = MoveFxDraw.onFlatRing(site, (float) rOut, a0), o1 = MoveFxDraw.onFlatRing(site, (float) rOut, a1);
            // The dark floor of the cut.
            FxGeometry.quadFace(fog, cam, i0.x, y, i0.z, i1.x, y, i1.z, o1.x, y, o1.z, o0.x, y, o0.z, PIT, alpha);
            // The inner wall rises with the opening, the outer edge slopes up to the lifted lip.
            FxGeometry.wall(fog, cam, i0, i1, (float) (stoneH * 0.32 * open), PIT, STONE_DARK, alpha, alpha * 0.85f);
            Vec3 l0 = MoveFxDraw.onFlatRing(site, (float) (rOut * 1.10), a0).add(0, lipH, 0);
            Vec3 l1 = MoveFxDraw.onFlatRing(site, (float) (rOut * 1.10), a1).add(0, lipH, 0);
            FxGeometry.quadFace(fog, cam, o0.x, y, o0.z, o1.x, y, o1.z, l1.x, l1.y, l1.z, l0.x, l0.y, l0.z,
                    EARTH, alpha);
            // The same lip face in reverse winding, shaded darker.
            FxGeometry.quadFace(fog, cam, l0.x, l0.y, l0.z, l1.x, l1.y, l1.z, o1.x, y, o1.z, o0.x, y, o0.z,
                    STONE_DARK, alpha * 0.8f);
        }
    }
}
