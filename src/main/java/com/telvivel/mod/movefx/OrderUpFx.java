/*
 * Plays a timed effect in which a small commander figure rises beside the user's shoulder, chops a
 * baton that lights three stacked chevron strokes, and beats three times. The glyph is then thrown
 * to the impact point, where it lands with a strike, sounds and a flash, and the figure folds
 * away. onTick advances the shared state once per tick: risen, folded, glyphHeat, flash, the beat
 * counters and whipFrom. The render methods read that state with a fractional time t to draw the
 * dark solid figure and the bright glow passes. The constructor rescales a 48-tick nominal
 * schedule to the real duration and clamps each phase so they stay in order.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class OrderUpFx extends AbstractMoveFx {

    private static final int ORDER = 0xFFFFA023;
    private static final int ORDER_DEEP = 0xFF8E3C00;
    private static final int FLASH = 0xFFFFF6E2;

    private static final int CLOTH = 0xFF32204A;
    private static final int CLOTH_LIT = 0xFF6E4C90;
    private static final int DISH = 0xFF3A2F36;
    private static final int DISH_LIT = 0xFF8A7276;

    private static final int BATON = 0xFFE9DCC4;
    private static final int SMOKE = 0xFF241A12;

    /**
     * Each phase constant below is a tick on this 48-tick nominal timeline; beat() rescales it to
     * the actual duration.
     */
    private static final int NOMINAL = 48;
    private static final int APPEAR_TICK = 2;

    private static final int RISE_TICKS = 5;

    private static final int CHOP_TICK = 10;
    private static final int STROKE_GAP = 2;

    private static final int OBEY_START = 16;
    private static final int BEAT_PERIOD = 4;
    private static final int BEATS = 3;

    private static final int WHIP_TICK = 27;
    private static final int CONTACT_TICK = 30;

    private static final int DISMISS_TICK = 36;
    private static final int MOVE_END = NOMINAL;

    private static final int CHEVRONS = 3;
    private static final double CHEVRON_PITCH = 0.85D;
    private static final double CHEVRON_TAPER = 0.15D;
    private static final int BAR_SIDES = 5;
    private static final float CHEVRON_BAR = 0.085f;

    private static final float ARRIVAL_GROWTH = 4.0f;

    private static final int STAMP_ECHOES = 2;

    private static final float BAND_TICKS = 5.0f;
    private static final int BAND_POINTS = 12;

    private static final int DISH_SIDES = 10;

    private static final int TORSO_SIDES = 7;
    private static final int HEAD_RINGS = 3;

    /**
     * About π/2, passed as the lower and upper angle when drawing the head band.
     */
    private static final float POLE = 1.5708f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final int appearTick;
    private final int chopTick;
    private final int obeyStart;
    private final int whipTick;
    private final int contactTick;
    private final int dismissTick;
    private final int moveEnd;

    /**
     * Rise progress from 0 to 1, gaining 1/RISE_TICKS per tick from appearTick; it scales the
     * figure's alpha.
     */
    private float risen;
    /**
     * Fold progress from 0 to 1 after dismissTick; it shrinks the dish, torso and head and fades
     * the figure.
     */
    private float folded;
    /**
     * Glow pulse, set to 1 on each stroke, beat and contact and decayed by 0.88 per tick.
     */
    private float glyphHeat;
    private float flash;
    /**
     * Tick of the most recent beat; the negative start keeps renderBand from drawing before the
     * first beat.
     */
    private int lastBeat = -99;
    private int beatsGiven;
    private boolean chopped;
    private boolean landed;
    /**
     * Glyph position captured at whipTick, which is where the thrown glyph starts; it stays null
     * until then.
     */
    private Vec3 whipFrom;

    /**
     * Phases are computed in dependency order, and each is the larger of its scaled tick and a
     * minimum gap after the previous one. whipTick comes after contactTick because it is clamped
     * below contact. Example with duration 24: appear 1, chop max(5,5)=5, obey max(9,8)=9, contact
     * max(19,15)=19, whip max(10,min(18,14))=14, dismiss max(23,18)=23, moveEnd max(31,24)=31.
     */
    OrderUpFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.appearTick = Math.max(1, beat(APPEAR_TICK));
        int choppAt = beat(CHOP_TICK);
        // The figure reaches full rise RISE_TICKS-1 ticks after appearTick, so the chop never
        // lands on a half-risen figure.
        this.chopTick = Math.max(appearTick + RISE_TICKS - 1, choppAt);
        int obeyed = beat(OBEY_START);
        this.obeyStart = Math.max(chopTick + BEAT_PERIOD, obeyed);
        int stamped = beat(CONTACT_TICK);
        // The last beat falls at obeyStart + 8, so contact always comes after all three beats.
        this.contactTick = Math.max(obeyStart + BEAT_PERIOD * BEATS - 2, stamped);
        int threwAt = beat(WHIP_TICK);
        this.whipTick = Math.max(obeyStart + 1, Math.min(contactTick - 1, threwAt));
        int fadedAt = beat(DISMISS_TICK);
        this.dismissTick = Math.max(contactTick + 4, fadedAt);
        int endBy = beat(MOVE_END);
        this.moveEnd = Math.max(dismissTick + 8, endBy);
    }

    /**
     * Scales a nominal tick by duration/48 and rounds it, never below 1; with duration 96, a
     * nominal 10 becomes 20.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    /**
     * Smoothstep of the clamped input, 3c² − 2c³, which eases in and out; 0.25 gives 0.156.
     */
    private static float smooth(float k) {
        float c = clamp01(k);
        return c * c * (3 - 2 * c);
    }

    /**
     * When the user is absent or removed, it uses a 1.2-wide, 1.8-tall box reaching 1.3 below and
     * 0.5 above source.
     */
    private AABB body() {
        if (user != null && !user.isRemoved()) {
            return drawnBox(user);
        }
        return new AABB(source.subtract(0.6D, 1.3D, 0.6D), source.add(0.6D, 0.5D, 0.6D));
    }

    private double span() {
        return Math.max(0.9D, body().getSize());
    }

    /**
     * Horizontal unit vector at right angles to dir. If dir is nearly vertical the cross product
     * vanishes, so +X is used instead of normalizing a zero vector.
     */
    private Vec3 lateral() {
        Vec3 side = dir.cross(UP);
        return side.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : side.normalize();
    }

    private double userGroundY() {
        return body().minY;
    }

    /**
     * Figure scale is 22% of body height with a floor of 0.42; a 1.8-tall body gives 0.396, so the
     * floor applies.
     */
    private double figureSize() {
        return Math.max(0.42D, body().getYsize() * 0.22D);
    }

    /**
     * Seat of the figure, pushed out sideways by half the body's wider horizontal extent plus 1.25
     * figure sizes. It sits at 92% of the body height, with that height treated as at least 1, and
     * is pulled back along dir by 12% of span.
     */
    private Vec3 shoulder() {
        AABB b = body();
        double out = Math.max(b.getXsize(), b.getZsize()) * 0.5D + figureSize() * 1.25D;
        Vec3 base = new Vec3(b.getCenter().x, b.minY + Math.max(1.0D, b.getYsize()) * 0.92D, b.getCenter().z);
        return base.add(lateral().scale(out)).subtract(dir.scale(span() * 0.12D));
    }

    private Vec3 batonHand() {
        double s = figureSize();
        return shoulder().add(0, s * 1.25D, 0).add(lateral().scale(s * 0.55D));
    }

    /**
     * Up to chopTick the baton points up and slightly back. It then eases to levelled, forward and
     * slightly down, over 2 ticks. From dismissTick it eases back up over 4 ticks. The length
     * checks avoid normalizing a blend that cancels to zero.
     */
    private Vec3 batonAim(float t) {
        Vec3 raised = UP.scale(0.92D).add(dir.scale(-0.28D)).normalize();
        Vec3 levelled = dir.scale(0.94D).subtract(0, 0.22D, 0).normalize();
        if (t <= chopTick) return raised;
        if (t >= dismissTick) {
            float back = smooth((t - dismissTick) / 4.0f);
            Vec3 mix = levelled.scale(1.0f - back).add(raised.scale(back));
            return mix.lengthSqr() < 1.0E-9D ? raised : mix.normalize();
        }
        float k = smooth((t - chopTick) / 2.0f);
        Vec3 mix = raised.scale(1.0f - k).add(levelled.scale(k));
        return mix.lengthSqr() < 1.0E-9D ? levelled : mix.normalize();
    }

    private double glyphSize() {
        return figureSize() * 1.35D;
    }

    /**
     * The aim is frozen at its contactTick value so the home position stops following the baton
     * once the glyph has landed.
     */
    private Vec3 glyphHome() {
        return batonHand()
                .add(batonAim(Math.min(age, contactTick)).scale(glyphSize() * 1.5D))
                .add(0, glyphSize() * 0.15D, 0);
    }

    /**
     * The glyph eases from whipFrom to impactPoint between whipTick and contactTick and then holds
     * there, because smooth clamps k. The null check keeps it at home if a frame renders at
     * whipTick before onTick has captured whipFrom.
     */
    private Vec3 glyphAt(float t) {
        if (t < whipTick || whipFrom == null) return glyphHome();
        float k = smooth((t - whipTick) / Math.max(1, contactTick - whipTick));
        return whipFrom.lerp(impactPoint, k);
    }

    /**
     * Grows by the same eased factor as the flight, from 1 at the whip to ARRIVAL_GROWTH (4) at
     * contact.
     */
    private float glyphScale(float t) {
        if (t < whipTick) return 1.0f;
        float k = smooth((t - whipTick) / Math.max(1, contactTick - whipTick));
        return 1.0f + (ARRIVAL_GROWTH - 1.0f) * k;
    }

    /**
     * Stroke i turns on at chopTick + 2i and reaches full light 1.5 ticks later. It starts fading
     * at dismissTick + 4i and is gone 4 ticks after that. With chopTick 10, stroke 2 starts at 14
     * and is full by 15.5.
     */
    private float strokeLight(int index, float t) {
        float born = chopTick + index * STROKE_GAP;
        if (t < born) return 0.0f;
        float on = Math.min(1.0f, (t - born) / 1.5f);
        float outAt = dismissTick + index * STROKE_GAP * 2.0f;
        float off = t <= outAt ? 1.0f : Math.max(0.0f, 1.0f - (t - outAt) / 4.0f);
        return on * off;
    }

    @Override
    protected void onTick() {
        // The decays run every tick before any trigger resets these values to 1, so a trigger tick
        // shows full strength; heat falls to about 0.53 after five ticks.
        glyphHeat *= 0.88f;
        flash *= 0.84f;

        // This loop runs before the early return below, so the stroke stamps at chopTick, +2 and
        // +4 fire during the rising phase, each with a higher pitch.
        for (int i = 0; i < CHEVRONS; i++) {
            if (age == chopTick + i * STROKE_GAP) {
                glyphHeat = 1.0f;
                sound(glyphHome(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.85f + i * 0.28f);
                sound(glyphHome(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.2f + i * 0.3f);
                stampSparks();
            }
        }

        // Before obeyStart only the rise, appear and chop run; the return skips the beat, whip,
        // contact and dismiss handling.
        if (age < obeyStart) {
            if (age >= appearTick) risen = Math.min(1, risen + 1.0f / RISE_TICKS);
            if (age == appearTick) {
                sound(shoulder(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.55f, 1.85f);
                sound(shoulder(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 1.3f);
                for (int i = 0; i < 9; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    mote(shoulder().add(out.scale(figureSize() * 0.6D)),
                            out.scale(0.03D).add(0, 0.05D, 0),
                            10 + rnd.nextInt(6), 0.045f, ORDER, FLASH, -0.002f, 0.94f);
                }
            }
            gatherSelf(0.45f);
            // The chopped flag keeps the chop sounds to one firing.
            if (age == chopTick && !chopped) {
                chopped = true;
                glyphHeat = 1.0f;
                sound(batonHand(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.75f, 1.75f);
                sound(batonHand(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.85f, 1.1f);
            }
            return;
        }

        // Beats fall at obeyStart, +4 and +8, and beatsGiven stops them at three. lastBeat starts
        // the sweeping band in renderBand.
        if (age >= obeyStart && beatsGiven < BEATS && (age - obeyStart) % BEAT_PERIOD == 0) {
            beatsGiven++;
            lastBeat = age;
            glyphHeat = 1.0f;
            sound(glyphAt(age), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.8f, 0.7f + beatsGiven * 0.22f);
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.34f, 1.4f + beatsGiven * 0.20f);
            traumaNear(0.08f, 20);
            thrustSelf(0.0f);
            if (beatsGiven == BEATS) {
                sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.75f);
            }
        }

        // From obeyStart until contact the user is braced, and every third tick smoke puffs at the
        // feet behind the body.
        if (age >= obeyStart && age < contactTick) {
            braceSelf(0.8f);
            if (age % 3 == 0) {
                AABB b = body();
                Vec3 feet = new Vec3(b.getCenter().x, userGroundY() + 0.08D, b.getCenter().z);
                puff(feet.subtract(dir.scale(span() * 0.35D)).add(jitter(0.25D)),
                        dir.scale(-0.04D).add(0, 0.035D, 0),
                        20 + rnd.nextInt(10), 0.26f, 0.035f, SMOKE, 0.24f);
            }
        }

        // Captures the start point of the glyph's flight that glyphAt interpolates from.
        if (age == whipTick) {
            whipFrom = glyphHome();
            sound(whipFrom, SoundEvents.WIND_CHARGE_THROW, 0.75f, 0.85f);
        }

        // The landed flag limits the strike to one. Setting flash to 1 starts renderFlash, which
        // fades out about 21 ticks later as 0.84 per tick drops below 0.03.
        if (age == contactTick && !landed) {
            landed = true;
            flash = 1.0f;
            glyphHeat = 1.0f;
            strikeTarget(1.5f, React.SNAP);
            traumaNear(0.7f, 36);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.8f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.7f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.95f, 0.5f);
            sound(impactPoint, SoundEvents.ELDER_GUARDIAN_CURSE, 0.75f, 1.3f);
            burst();
        }

        if (age >= dismissTick) {
            // Fold speed is spread over 55% of the remaining time and uses at least 2 ticks.
            // Nominally (48 − 36) × 0.55 = 6.6, so each tick adds about 0.15 and the fold
            // completes in 7 ticks.
            folded = Math.min(1, folded + 1.0f / Math.max(2.0f, (moveEnd - dismissTick) * 0.55f));
            if (age == dismissTick) {
                sound(shoulder(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.45f, 1.55f);
                sound(shoulder(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 0.95f);
            }
            if (age == moveEnd - 3) {
                sound(shoulder(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.55f, 1.9f);
            }
        }
    }

    /**
     * Twelve sparks burst outward from the glyph's home position; roughly one in three uses the
     * FLASH colour.
     */
    private void stampSparks() {
        Vec3 at = glyphHome();
        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3D)).normalize();
            mote(at.add(jitter(0.1D)), out.scale(0.10D + rnd.nextDouble() * 0.16D).add(0, 0.03D, 0),
                    9 + rnd.nextInt(6), 0.055f, rnd.nextInt(3) == 0 ? FLASH : ORDER, ORDER_DEEP, 0.008f, 0.93f);
        }
    }

    /**
     * Thirty-two fast sparks burst at the impact point, and nine slow smoke puffs rise at
     * ground().
     */
    private void burst() {
        for (int i = 0; i < 32; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5D)).normalize();
            mote(impactPoint.add(jitter(0.25D)),
                    out.scale(0.22D + rnd.nextDouble() * 0.36D).add(0, 0.1D + rnd.nextDouble() * 0.16D, 0),
                    14 + rnd.nextInt(12), 0.075f, rnd.nextInt(3) == 0 ? FLASH : ORDER, ORDER_DEEP, 0.02f, 0.95f);
        }
        for (int i = 0; i < 9; i++) {
            puff(ground().add(jitter(0.7D)).add(0, 0.1D, 0),
                    new Vec3(0, 0.05D, 0).add(jitter(0.04D)),
                    24 + rnd.nextInt(12), 0.34f, 0.05f, SMOKE, 0.3f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderCommanderRim(buffer, cam, t);
        renderGlyph(buffer, cam, camLeft, camUp, t);
        renderBand(buffer, cam, camLeft, camUp, t);
        renderBatonLight(buffer, cam, camLeft, camUp, t);
        renderFlash(buffer, cam, camLeft, camUp, t);
    }

    /**
     * Bright outline drawn over the dark figure from renderDark, with the same shrink-by-folded
     * sizes. A thin FLASH core runs up the torso, and its alpha pulses between 55% and 100% with
     * glyphHeat.
     */
    private void renderCommanderRim(VertexConsumer buffer, Vec3 cam, float t) {
        if (risen <= 0.03f) return;
        float alive = risen * (1.0f - folded);
        if (alive <= 0.03f) return;
        double s = figureSize();
        Vec3 seat = shoulder();

        float pulse = 0.55f + 0.45f * glyphHeat;
        float a = alive * fade * pulse;

        float dishR = (float) s * (0.95f - 0.75f * folded);
        Vec3 rim = seat.add(0, s * 0.26D, 0);
        FxGeometry.disc(buffer, cam, rim, UP, dishR * 1.04f, DISH_SIDES,
                ORDER, ORDER_DEEP, 0.55f * a, 0.15f * a);

        double stand = s * (1.0D - 0.85D * folded);
        Vec3 chest = rim.add(0, stand * 0.95D, 0);
        FxGeometry.cylinder(buffer, cam, rim, chest, (float) s * 0.50f, (float) s * 0.34f, TORSO_SIDES,
                ORDER, ORDER_DEEP, 0.30f * a, 0.30f * a);
        FxGeometry.cylinder(buffer, cam, rim, chest, (float) s * 0.12f, (float) s * 0.12f, 5,
                FLASH, FLASH, 0.6f * a, 0.6f * a);
        Vec3 head = chest.add(0, stand * 0.30D, 0);
        FxGeometry.sphereBand(buffer, cam, head, UP, (float) (s * 0.30D * (1.0D - 0.7D * folded)) * 1.06f,
                -POLE, POLE, 2, TORSO_SIDES, FLASH, ORDER, 0.45f * a, 0.45f * a);
    }

    /**
     * Strokes stack upward by CHEVRON_PITCH × size, each 15% narrower than the one below; stroke 2
     * sits 1.7 sizes up at 70% width. Faint strokes are skipped, and a soft puff glows behind the
     * glyph while the first stroke is lit.
     */
    private void renderGlyph(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float s = glyphScale(t);
        double size = glyphSize() * s;
        Vec3 at = glyphAt(t);
        float heat = 0.55f + 0.45f * glyphHeat;

        for (int i = 0; i < CHEVRONS; i++) {
            float lit = strokeLight(i, t);
            if (lit <= 0.02f) continue;
            Vec3 seat = at.add(0, size * CHEVRON_PITCH * i, 0);
            drawChevron(buffer, cam, seat, size * (1.0D - CHEVRON_TAPER * i),
                    heat * lit * fade);
        }

        float lead = strokeLight(0, t);
        if (lead > 0.05f) {
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) size * 0.75f, ORDER, ORDER_DEEP, 0.22f * lead * heat * fade, 12);
        }
    }

    /**
     * Draws an arrowhead pointing along dir. For each side, a wide arm and a thin FLASH core run
     * from the tip to a mid point, then widen to a wing above or below the back point. The two
     * wings, recorded on the two passes, are then joined by a crossbar.
     */
    private void drawChevron(VertexConsumer buffer, Vec3 cam, Vec3 seat, double size, float alpha) {
        Vec3 tip = seat.add(dir.scale(size * 0.55D));
        Vec3 back = seat.subtract(dir.scale(size * 0.34D));
        float bar = (float) (size * CHEVRON_BAR * 2.4D);
        Vec3 hi = null;
        Vec3 lo = null;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 mid = seat.add(0, size * 0.30D * side, 0);
            Vec3 wing = back.add(0, size * 0.58D * side, 0);
            FxGeometry.cylinder(buffer, cam, tip, mid, bar * 0.45f, bar * 0.8f, BAR_SIDES,
                    FLASH, ORDER, alpha, alpha * 0.85f);
            FxGeometry.cylinder(buffer, cam, mid, wing, bar * 0.8f, bar, BAR_SIDES,
                    ORDER, ORDER_DEEP, alpha * 0.85f, alpha * 0.70f);
            FxGeometry.cylinder(buffer, cam, tip, mid, bar * 0.18f, bar * 0.32f, BAR_SIDES,
                    FLASH, FLASH, alpha, alpha * 0.85f);
            if (side < 0) lo = wing; else hi = wing;
        }
        if (hi != null && lo != null) {
            FxGeometry.cylinder(buffer, cam, lo, hi, bar * 0.5f, bar * 0.5f, BAR_SIDES,
                    FLASH, FLASH, alpha * 0.9f, alpha * 0.9f);
        }
    }

    /**
     * After each beat, a ring slides from the top of the body to its feet over BAND_TICKS and
     * fades as it goes; at k = 0.4 it is 40% of the way down with 60% alpha. Outside that window
     * nothing is drawn.
     */
    private void renderBand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (lastBeat < 0) return;
        float k = (t - lastBeat) / BAND_TICKS;
        if (k < 0 || k > 1) return;
        AABB b = body();
        double top = b.maxY;
        double y = top - (top - b.minY) * k;
        double r = Math.max(0.55D, Math.max(b.getXsize(), b.getZsize()) * 0.95D);
        float a = (1.0f - k) * fade;
        Vec3 c = b.getCenter();
        Vec3[] pts = new Vec3[BAND_POINTS + 1];
        for (int i = 0; i <= BAND_POINTS; i++) {
            double ang = Math.PI * 2 / BAND_POINTS * i;
            pts[i] = new Vec3(c.x + Math.cos(ang) * r, y, c.z + Math.sin(ang) * r);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (r * 0.22), (float) (r * 0.10),
                FLASH, ORDER, 0.8f * a, 0.35f * a);

        // The horizontal angle of dir places the middle of the three cones where the ring faces
        // forward; the side cones are 0.55 radians either side.
        double lead = Math.atan2(dir.z, dir.x);
        for (int i = 0; i < 3; i++) {
            double ang = lead + (i - 1) * 0.55D;
            Vec3 on = new Vec3(c.x + Math.cos(ang) * r, y, c.z + Math.sin(ang) * r);
            FxGeometry.cylinder(buffer, cam, on, on.add(dir.scale(r * 0.55D)), (float) (r * 0.16),
                    0, 5, ORDER, FLASH, 0.7f * a, 0);
        }
    }

    /**
     * Glowing line along the baton from the hand to 1.35 figure sizes out, drawn as a wide ORDER
     * halo and a thin FLASH core.
     */
    private void renderBatonLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (risen <= 0.05f) return;
        float alive = risen * (1.0f - folded);
        if (alive <= 0.03f) return;
        double s = figureSize();
        Vec3 hand = batonHand();
        Vec3 aim = batonAim(t);
        Vec3 tip = hand.add(aim.scale(s * 1.35D));
        FxGeometry.segment(buffer, cam, camLeft, camUp, hand, tip, (float) s * 0.16f, ORDER, 0.30f * alive * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, hand, tip, (float) s * 0.06f, FLASH, 0.80f * alive * fade);
    }

    /**
     * open grows as flash decays, so the two chevron echoes at impact expand while fading. The
     * second echo is at 75% strength and sits further along dir. Side spikes shoot out sideways to
     * up to 2.8 sizes.
     */
    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03f) return;
        double size = glyphSize() * 4.0D;
        float open = 1.0f - flash;
        for (int e = 0; e < STAMP_ECHOES; e++) {
            float k = flash * (1.0f - e * 0.25f);
            if (k <= 0.02f) continue;
            Vec3 seat = impactPoint.add(dir.scale(size * 0.25D * e));
            drawChevron(buffer, cam, seat, size * (1.0D + open * (1.2D + 0.9D * e)), 0.55f * k * fade);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                impactPoint.x, impactPoint.y, impactPoint.z, 0.26f * flash, 0.07f, 4,
                ORDER, FLASH, 0.28f * flash * fade, t * 0.1f);

        Vec3 lat = lateral();
        for (int side = -1; side <= 1; side += 2) {
            Vec3 out = impactPoint.add(lat.scale(side * (size * (0.6D + open * 2.2D))));
            FxGeometry.cylinder(buffer, cam, impactPoint, out, (float) size * 0.16f, (float) size * 0.03f,
                    5, FLASH, ORDER, 0.6f * flash * fade, 0);
        }
    }

    /**
     * Solid, unlit-colour pass for the figure. The dish alpha uses only risen, so the dish stays
     * visible while folding; it only shrinks, to 20% of its radius. The torso, head, hanging idle
     * arm, baton arm and baton use risen × (1 − folded) and disappear once that drops to 0.03.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (risen <= 0.02f) return;
        float alive = risen * (1.0f - folded);
        double s = figureSize();
        Vec3 seat = shoulder();

        float a = 0.95f * fade * risen;
        if (a <= 0.02f) return;
        float dishR = (float) s * (0.95f - 0.75f * folded);
        if (dishR > 0.04f) {
            Vec3 base = seat.subtract(0, s * 0.10D, 0);
            Vec3 rim = seat.add(0, s * 0.26D, 0);
            FxGeometry.cylinder(fog, cam, base, rim, dishR * 0.58f, dishR, DISH_SIDES,
                    DISH, DISH_LIT, a, a);
            FxGeometry.disc(fog, cam, base, UP, dishR * 0.58f, DISH_SIDES, DISH, DISH, a, a);
            FxGeometry.cylinder(fog, cam, base.subtract(0, s * 0.16D, 0), base,
                    dishR * 0.30f, dishR * 0.44f, 6, DISH, DISH_LIT, a, a);
        }

        if (alive <= 0.03f) return;
        float ba = 0.95f * fade * alive;

        double stand = s * (1.0D - 0.85D * folded);
        Vec3 waist = seat.add(0, s * 0.26D, 0);
        Vec3 chest = waist.add(0, stand * 0.95D, 0);
        FxGeometry.cylinder(fog, cam, waist, chest, (float) s * 0.46f, (float) s * 0.30f, TORSO_SIDES,
                CLOTH, CLOTH_LIT, ba, ba);

        Vec3 head = chest.add(0, stand * 0.30D, 0);
        FxGeometry.sphereBand(fog, cam, head, UP, (float) (s * 0.30D * (1.0D - 0.7D * folded)),
                -POLE, POLE, HEAD_RINGS, TORSO_SIDES, CLOTH_LIT, CLOTH, ba, ba);

        Vec3 lat = lateral();
        Vec3 idle = chest.subtract(lat.scale(s * 0.26D));
        FxGeometry.shard(fog, cam, idle, idle.subtract(0, stand * 0.55D, 0).subtract(lat.scale(s * 0.18D)),
                (float) s * 0.12f, CLOTH, CLOTH_LIT, ba);

        Vec3 hand = batonHand();
        FxGeometry.shard(fog, cam, chest, hand, (float) s * 0.13f, CLOTH, CLOTH_LIT, ba);
        Vec3 aim = batonAim(t);
        // The baton starts 0.2 figure sizes behind the hand and extends 1.35 ahead along the
        // current aim, matching the glow line in renderBatonLight.
        FxGeometry.cylinder(fog, cam, hand.subtract(aim.scale(s * 0.20D)),
                hand.add(aim.scale(s * 1.35D)), (float) s * 0.075f, (float) s * 0.045f, 5,
                BATON, BATON, ba, ba);
    }
}
