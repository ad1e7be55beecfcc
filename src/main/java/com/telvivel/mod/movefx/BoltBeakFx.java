/*
 * Plays a timed lightning-beak attack in four phases: charge, stab, discharge and cool. onTick
 * picks one phase each tick by comparing age with chargeEnd, hitTick and coolTick, which the
 * constructor scales from a 50-tick nominal timeline. The phase methods change the shared scalars
 * charge, thrust, dump and flash and the one-way latches filling, stabbing, struck and cooling,
 * and they play entry sounds and particles. renderCore and renderDark only read that state to draw
 * ribs, tip, column, forks, ground crawl and scorch. Beak geometry is rebuilt on every call from
 * live entity boxes, while the entry and exit points are pinned on the strike tick.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bolt Beak: boğaz dolar, hedefe saplanır ve yük hedefin arkasından yere boşalır.
 */
final class BoltBeakFx extends AbstractMoveFx {

    /** Palet. */
    private static final int WHITE = 0xFFFFFFFF, SPARK = 0xFFFFF6B0;
    /**
     * ARC is the main arc colour; the rib tint also shifts from it toward WHITE as a rib lights
     * up.
     */
    private static final int ARC = 0xFFFFE04C;
    private static final int BEAK = 0xFFB8C63C, VIOLET = 0xFF9A5CFF;
    private static final int SCORCH = 0xFF1B1710;

    /** Zamanlama — nominal süreye göre tik değerleri. */
    private static final int NOMINAL = 50;
    /**
     * With the nominal 50-tick duration these map straight to phase boundaries: charge up to tick
     * 14, stab until 24, discharge until 36, then cool.
     */
    private static final int CHARGE_END = 14;
    private static final int HIT_TICK = 24;
    private static final int COOL_TICK = 36;

    /** Boğaz ölçüleri. */
    private static final float BEAK_SPAN = 0.45f;          // endam fraksiyonu uzunluk
    /**
     * Caps the unstretched beak length, so very wide users still get a beak no longer than one
     * block.
     */
    private static final float BEAK_REACH_MAX = 1.0f;      // blok cinsinden uzunluk sınırı
    /**
     * The tip drops by length × 0.07, easing in quadratically along the beak.
     */
    private static final float BEAK_DROOP = 0.07f;         // uca doğru sarkma
    private static final int RIBS = 8;
    private static final int RIB_SIDES = 12;
    /**
     * Each rib extends band = length × 0.055 both ways along dir, so a rib is 11% of the beak
     * long.
     */
    private static final float RIB_BAND = 0.055f;          // segment kalınlığı (uzunluk fraksiyonu)
    /**
     * At full thrust the beak is 1.38 times its base length.
     */
    private static final float STAB_REACH = 0.38f;         // saplamada ek uzama

    /** Şimşek çatalları. */
    private static final int TIP_FORKS = 5;
    private static final int FORKS = 7;
    private static final int HIGH_FORKS = 3;
    private static final int CRAWLS = 6;
    /**
     * Multiplied by span() and a random 0.55 to 1.15 factor, so a span of 1 gives forks about 1.4
     * to 3.0 blocks long before the reach growth.
     */
    private static final double FORK_REACH = 2.6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    /**
     * Captured once from the initial target box, so later ground clamps do not follow a target
     * that moves vertically.
     */
    private final double fieldY;        // zemin yüksekliği
    private final int chargeEnd, hitTick, coolTick;

    /**
     * Phase outputs shared with rendering: charge fills the ribs, thrust stretches the beak, dump
     * drives the column and forks, and flash drives the impact ring.
     */
    private float charge = 0f, thrust = 0f, dump = 0f, flash = 0f;
    /**
     * Each seed is advanced on the tick side, so every frame within one tick draws identical
     * jagged shapes.
     */
    private long arcSeed, forkSeed, crawlSeed;
    /**
     * One-way latches that make each phase's entry sounds and bursts run once.
     */
    private boolean filling, stabbing, struck, cooling;
    /**
     * Stays -1 until the strike, which keeps drawCrawl from using an unset start tick.
     */
    private int struckAt = -1;
    /**
     * Null before the strike, so entry() and exit() keep tracking impactPoint until then.
     */
    private Vec3 entryAt, exitAt;

    BoltBeakFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.chargeEnd = beat(CHARGE_END);
        // Guarantees at least 4 stab ticks and 6 discharge ticks. With a duration of 10, chargeEnd
        // = 3, hitTick = max(7, 5) = 7 and coolTick = max(13, 7) = 13.
        this.hitTick = Math.max(chargeEnd + 4, beat(HIT_TICK));
        this.coolTick = Math.max(hitTick + 6, beat(COOL_TICK));
        this.arcSeed = rnd.nextLong();
        this.forkSeed = rnd.nextLong();
        this.crawlSeed = rnd.nextLong();
    }

    /** Nominal tiki gerçek süreye ölçekler. */
    private int beat(int nominal) {
        // Scales proportionally and rounds, with a minimum of 1. For a duration of 25, tick 14
        // becomes 7 and tick 36 becomes 18.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Boşalmanın kaç tikte söneceği. */
    private float dumpTicks() {
        // For the nominal 24 to 36 window this is 12 × 0.8 = 9.6 ticks, so dump reaches zero
        // before coolTick. The result is never below 6.
        return Math.max(6f, (coolTick - hitTick) * 0.8f);
    }

    private AABB body() {
        // A missing or removed user falls back to a box from 1 below to 0.5 above source, so the
        // beak can still be drawn.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private AABB victim() {
        Entity e = targetEntity();
        return e != null ? drawnBox(e) : targetBox;
    }

    /** Boğaz uzunluğu — endam fraksiyonu, sınırlı; saplamada uzar. */
    private float beakLength() {
        // The result lies between 0.45 and 1.0. A 0.6-wide body gives 0.27, which is raised to
        // 0.45, and a 3-wide body gives 1.35, which is cut to 1.0.
        float base = (float) Math.max(BEAK_SPAN, Math.min(BEAK_REACH_MAX, body().getXsize() * BEAK_SPAN));
        return base * (1f + STAB_REACH * thrust);
    }

    private float beakRadius() {
        // For a 0.6-wide body, 0.6 × 0.16 = 0.096, so the 0.12 floor applies.
        return (float) Math.max(0.12, body().getXsize() * 0.16);
    }

    /** Boğaz kökü — ağız, zeminin altına inmeyecek şekilde. */
    private Vec3 beakRoot() {
        Vec3 m = mouth();
        // Raises the root by the tip's droop plus 0.25, so the sagging end is not pushed toward
        // the ground by the droop.
        double clamp = fieldY + beakLength() * BEAK_DROOP + 0.25;
        return m.y < clamp ? new Vec3(m.x, clamp, m.z) : m;
    }

    /** Boğaz üzerindeki nokta, t ∈ [0,1]; uca doğru sarkar. */
    private Vec3 beakPoint(double t) {
        float L = beakLength();
        // The offset along dir is linear in t, while the droop grows as t², so the beak curves
        // down toward its end.
        return beakRoot().add(dir.scale(L * t)).subtract(0, L * BEAK_DROOP * t * t, 0);
    }

    /**
     * The girth runs from the full radius at t = 0 to about 0.15 of it at t = 1, since 0.08 to the
     * power 0.75 is about 0.15.
     */
    private float beakGirth(double t) {
        // uca doğru incelme
        return beakRadius() * (float) Math.pow(1.0 - t * 0.92, 0.75);
    }

    /** Segment merkezi (t). */
    private double ribAt(int k) {
        // Centres sit at 1/9 through 8/9, so no rib lies exactly on the root or the tip.
        return (k + 1) / (double) (RIBS + 1);
    }

    /** Segmentin şarja göre parlaklığı. */
    private float ribLit(int k) {
        float seg = k / (float) RIBS;
        // A rib starts glowing once charge passes k/8 and saturates about 0.14 of charge later.
        // For k = 3 and charge = 0.5 the result is 0.125 × 8 × 0.9 = 0.9.
        return Math.max(0f, Math.min(1f, (charge - seg) * RIBS * 0.9f));
    }

    private Vec3 entry() {
        return entryAt != null ? entryAt : impactPoint;
    }

    private Vec3 exit() {
        if (exitAt != null) return exitAt;
        AABB b = victim();
        // The exit lies forward of entry by three quarters of the victim size, at least 0.6
        // blocks, and the y clamp keeps it 0.35 above the ground.
        Vec3 at = entry().add(dir.scale(Math.max(0.6, b.getSize() * 0.75)));
        double floor = fieldY + 0.35;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    private double span() {
        // Never below 0.9, so effects around tiny targets keep a readable size.
        return Math.max(0.9, victim().getSize());
    }

    @Override
    protected void onTick() {
        // Flash falls below 0.04 about 17 ticks after it is set to 1, which ends the impact ring.
        flash *= 0.82f;
        // A linear-congruential step. Long overflow wraps, so the seed changes every tick and the
        // rib and tip arcs flicker.
        arcSeed = arcSeed * 6364136223846793005L + 1442695040888963407L;
        // The ground crawl reshapes only every other tick, so it flickers more slowly than the
        // beak arcs.
        if (age % 2 == 0) crawlSeed = crawlSeed * 25214903917L + 11L;

        // Charge includes the chargeEnd tick itself. The later bounds are exclusive, and cool runs
        // from coolTick on with no upper limit.
        if (age <= chargeEnd) chargeAct();
        else if (age < hitTick) stabAct();
        else if (age < coolTick) dischargeAct();
        else coolAct();
    }

    @Override
    protected void onMissed() {
        // After the strike, this re-pins entry and exit to the current impactPoint with the same
        // formula as dischargeAct. Before the strike nothing needs pinning.
        if (struck) {
            entryAt = impactPoint;
            Vec3 a = impactPoint.add(dir.scale(Math.max(0.6, span() * 0.75)));
            exitAt = new Vec3(a.x, Math.max(fieldY + 0.35, a.y), a.z);
        }
    }

    // ---------------------------------------------------------
    // Evreler
    // ---------------------------------------------------------

    private void chargeAct() {
        if (!filling) {
            filling = true;
            sound(beakRoot(), SoundEvents.CONDUIT_ACTIVATE, 0.55f, 1.45f);
            sound(beakRoot(), SoundEvents.COPPER_PLACE, 0.6f, 0.7f);
        }
        // Charge fills linearly over chargeEnd ticks. For example, with chargeEnd = 14 it adds
        // 1/14 per tick, and the value is capped at 1.
        charge = Math.min(1f, charge + 1f / Math.max(2, chargeEnd));
        gatherSelf(0.5f + 0.5f * charge);

        if (age % 2 == 0)
            sound(beakPoint(charge), SoundEvents.COPPER_HIT, 0.4f, 0.9f + charge * 0.95f);
        if (age % 4 == 0)
            sound(beakRoot(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.28f, 1.2f + charge * 0.6f);

        // Sparks are placed only along the part of the beak already filled.
        Vec3 at = beakPoint(rnd.nextDouble() * charge);
        mote(at.add(jitter(beakRadius() * 0.8)), dir.scale(0.05).add(jitter(0.03)),
                8 + rnd.nextInt(5), 0.05f * scale, ARC, SPARK, -0.002f, 0.94f);
    }

    private void stabAct() {
        // Forces a full charge in case the charge phase ended before charge reached 1.
        charge = 1f;
        if (!stabbing) {
            stabbing = true;
            thrustSelf(0f);
            sound(body().getCenter(), SoundEvents.BREEZE_SHOOT, 0.85f, 0.7f);
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_STRONG, 0.7f, 0.9f);
        }
        // Thrust rises over the stab window. The nominal 10 ticks give 0.1 per tick.
        thrust = Math.min(1f, thrust + 1f / Math.max(2, hitTick - chargeEnd));

        for (int i = 0; i < 2; i++)
            mote(beakPoint(0.85 + rnd.nextDouble() * 0.15).add(jitter(0.07)), dir.scale(-0.12).add(jitter(0.03)),
                    7, 0.05f * scale, WHITE, SPARK, 0f, 0.95f);
        if (age % 3 == 0)
            sound(beakPoint(1.0), SoundEvents.BREEZE_DEFLECT, 0.35f, 1.5f + thrust * 0.4f);
    }

    private void dischargeAct() {
        thrust = 1f;
        // Runs once on the first discharge tick and then returns, so dump and charge start
        // decaying only on the next tick.
        if (!struck) {
            struck = true;
            struckAt = age;
            // Pins entry and exit, so the column stays fixed even if impactPoint moves afterwards.
            entryAt = impactPoint;
            Vec3 a = impactPoint.add(dir.scale(Math.max(0.6, span() * 0.75)));
            exitAt = new Vec3(a.x, Math.max(fieldY + 0.35, a.y), a.z);
            dump = 1f;
            flash = 1f;
            forkSeed = rnd.nextLong();
            headbuttSelf(0f);
            strikeTarget(1.6f, AbstractMoveFx.React.CONVULSE);
            traumaNear(0.62f, 36);

            sound(entry(), SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.8f);
            sound(entry(), SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.6f);
            sound(exit(), SoundEvents.METAL_BREAK, 0.75f, 0.7f);
            sound(exit(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.6f);

            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(dir.scale(0.6)).add(jitter(0.4));
                // Falls back to dir when the random offsets cancel, which avoids normalising a
                // zero vector.
                out = out.lengthSqr() < 1e-6 ? dir : out.normalize();
                mote(exit(), out.scale(0.26 + rnd.nextDouble() * 0.4).add(0, 0.08, 0),
                        14 + rnd.nextInt(12), 0.075f * scale, rnd.nextInt(3) == 0 ? WHITE : ARC, VIOLET, 0.026f, 0.95f);
            }
            // çıkış noktasının altında yanık duman
            for (int i = 0; i < 10; i++)
                puff(new Vec3(exit().x, fieldY + 0.12, exit().z).add(jitter(span() * 0.9)),
                        dir.scale(0.05).add(0, 0.05, 0), 26 + rnd.nextInt(12), 0.4f,
                        0.055f, SCORCH, 0.3f);
            return;
        }
        // boşalma söner
        charge = Math.max(0f, charge - 1f / dumpTicks());
        // Charge and dump decay at the same rate. With 9.6 decay ticks, dump reaches 0 after 10
        // ticks, which is inside the 12-tick nominal window.
        dump = Math.max(0f, dump - 1f / dumpTicks());
        // A new fork seed every other tick makes the ground forks jump to new shapes.
        if (age % 2 == 0) forkSeed = rnd.nextLong();
        if (age % 3 == 0) {
            sound(exit(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.5f + rnd.nextFloat() * 0.3f);
            mote(exit().add(jitter(span() * 0.5)), dir.scale(0.1).add(jitter(0.05)),
                    10, 0.06f * scale, ARC, VIOLET, 0.01f, 0.93f);
        }
        if (age % 2 == 0) mote(exit().add(dir.scale(rnd.nextDouble() * span() * 0.5)).add(jitter(0.12)),
                dir.scale(0.12).add(jitter(0.05)), 9, 0.05f * scale, SPARK, ARC, 0f, 0.92f);
    }

    private void coolAct() {
        // Zeroed every tick, so the tip, column and forks stop drawing during cool.
        charge = 0f;
        dump = 0f;
        if (!cooling) {
            cooling = true;
            sound(beakRoot(), SoundEvents.COPPER_BULB_TURN_OFF, 0.55f, 0.9f);
        }
        // This local fade hides the inherited field within coolAct. It falls from 1 to 0 over the
        // rest of the duration, at least 4 ticks: with a duration of 50 and coolTick 36, age 43
        // gives 1 − 7/14 = 0.5.
        float fade = Math.max(0f, 1f - (age - coolTick) / (float) Math.max(4, duration - coolTick));

        if (age % 3 == 0) {
            sound(beakPoint(0.6), SoundEvents.COPPER_HIT, 0.3f * fade, 0.6f + fade * 0.8f);
            mote(beakPoint(0.3 + rnd.nextDouble() * 0.6).add(jitter(beakRadius())),
                    new Vec3(0, 0.05, 0).add(jitter(0.02)), 12, 0.04f * scale, ARC, BEAK, -0.003f, 0.96f);
        }
        if (age % 7 == 0)
            sound(ground(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f * fade, 0.7f);
    }

    // ---------------------------------------------------------
    // Render
    // ---------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Fully faded effects skip every draw. Each draw method below also has its own phase
        // guard.
        if (fade <= 0.03f) return;
        drawRibs(b, cam, left, up, t);
        drawTip(b, cam, left, up, t);
        drawColumn(b, cam, left, up, t);
        drawFork(b, cam, left, up);
        drawCrawl(b, cam, left, up);
    }

    /** Boğaz segmentleri ve aralarındaki arklar. */
    private void drawRibs(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // soğurken kalan hafif parıltı
        float finalGlow = cooling ? 0.14f * Math.max(0f, 1f - (age - coolTick) / (float)
                Math.max(4, duration - coolTick)) : 0f;
        // During cool the walking arc sits on rib (int)t / 3 mod 8. For t = 10 that is rib 3,
        // bridging ribs 2 and 3. Rib 0 is skipped because it has no predecessor.
        int walk = cooling ? (int) t : -1;
        for (int k = 0; k < RIBS; k++) {
            // During cool, ribLit is 0 because charge is 0, so only finalGlow keeps the ribs
            // faintly visible.
            float lit = Math.max(ribLit(k), finalGlow);
            if (lit <= 0.02f) continue;

            // soğurken segmentler boyunca yürüyen küçük ark
            if (cooling && k == walk / 3 % RIBS && k > 0) {
                Vec3 pa = beakPoint(ribAt(k - 1)), pb = beakPoint(ribAt(k));
                Vec3 mid = aroundAim(t * 0.4 + k).scale(beakGirth(ribAt(k)) * 1.2);
                FxGeometry.bolt(b, cam, left, up, pa.add(mid), pb.add(mid), arcSeed + k * 53L,
                        beakRadius() * 0.06f, ARC, 0.55f * fade, 3);
            }

            double tt = ribAt(k);
            Vec3 m = beakPoint(tt);
            float girth = beakGirth(tt) * 1.18f, band = beakLength() * RIB_BAND;
            // The rib tint blends from ARC toward WHITE as lit rises toward 1.
            int tek = FxGeometry.lerpColor(ARC, WHITE, lit);
            FxGeometry.cylinder(b, cam, m.subtract(dir.scale(band)), m.add(dir.scale(band)),
                    girth, girth, RIB_SIDES, tek, SPARK, 0.75f * lit * fade, 0.35f * lit * fade);

            // dolu komşu segmentler arasında ark
            if (k > 0 && ribLit(k - 1) > 0.3f && !dying) {
                Vec3 pa = beakPoint(ribAt(k - 1));
                Vec3 off = aroundAim(t * 0.6 + k * 1.7).scale(beakGirth(tt) * 1.25);
                FxGeometry.bolt(b, cam, left, up, pa.add(off), m.add(off), arcSeed + k * 811L,
                        beakRadius() * 0.22f, ARC, 0.6f * lit * fade, 3);
                // Reuses the same seed as the arc above, so the thin white core follows the exact
                // path of the wider arc.
                FxGeometry.bolt(b, cam, left, up, pa.add(off), m.add(off), arcSeed + k * 811L,
                        beakRadius() * 0.08f, WHITE, 0.85f * lit * fade, 3);
            }
        }
    }

    /** Boğaz ucu: çekirdek, saplama konisi ve uç kıvılcımları. */
    private void drawTip(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (charge <= 0.05f || dying) return;
        Vec3 tip = beakPoint(1.0);
        // The core radius grows with charge, so the tip swells while the beak fills.
        float r = beakRadius() * 0.8f * charge;

        FxGeometry.sphereBand(b, cam, tip, dir, r, -1.4f, 1.4f, 2, 10,
                SPARK, WHITE, 0.45f * charge * fade, 0.75f * charge * fade);

        // The stretched cone and the front disc show only while thrusting and before the strike.
        if (thrust > 0.05f && !struck) {
            float hang = beakLength() * 0.45f * thrust;
            FxGeometry.cylinder(b, cam, tip, tip.add(dir.scale(hang)),
                    r * 1.2f, r * 3.0f, 14, WHITE, SPARK, 0.3f * fade, 0f);
            FxGeometry.disc(b, cam, tip.add(dir.scale(hang * 0.9)), dir, r * 2.6f, 16, SPARK, ARC,
                    0.22f * thrust * fade, 0f);
        }

        if (!struck) {
            for (int i = 0; i < TIP_FORKS; i++) {
                // Five forks spaced 2π/5 apart, slowly rotated by t.
                Vec3 out = aroundAim(Math.PI * 2 / TIP_FORKS * i + t * 0.25);
                Vec3 end = tip.add(dir.scale(beakLength() * 0.16 * charge)).add(out.scale(beakRadius() * (1.4 + 1.6 * charge)));
                FxGeometry.bolt(b, cam, left, up, tip, end, arcSeed + i * 149L,
                        beakRadius() * 0.16f, ARC, 0.55f * charge * fade, 3);
                FxGeometry.bolt(b, cam, left, up, tip, end, arcSeed + i * 149L,
                        beakRadius() * 0.06f, WHITE, 0.8f * charge * fade, 3);
            }
            // The burst size is half the core radius, capped at 0.28.
            float bd = Math.min(0.28f, r * 0.5f);
            FxGeometry.starBurst(b, cam, left, up, tip.x, tip.y, tip.z, bd, bd * 0.25f,
                    4, SPARK, WHITE, 0.28f * charge * fade, t * 0.3f);
        }
    }

    /** Giriş ile çıkış arasındaki yük sütunu ve çıkıştaki parlama halkası. */
    private void drawColumn(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (!struck || dump <= 0.02f) return;
        Vec3 top = entry(), bot = exit();
        float a = dump * fade;
        // The radius is at least 0.16 and scaled 0.6 + 0.8 × dump. For a span of 1 at full dump
        // this gives 0.16 × 1.4 = 0.224, shrinking to 0.6 of the base as dump empties.
        float r = (float) Math.max(0.16, span() * 0.16) * (0.6f + 0.8f * dump);

        FxGeometry.cylinder(b, cam, top, bot, r * 1.6f, r * 2.4f, 12, ARC, SPARK, 0.2f * a, 0.35f * a);
        FxGeometry.cylinder(b, cam, top, bot, r * 0.55f, r * 0.85f, 10, WHITE, WHITE, 0.75f * a, 0.95f * a);
        FxGeometry.bolt(b, cam, left, up, top, bot, arcSeed + 97L, r * 0.35f, VIOLET, 0.55f * a, 5);

        if (flash > 0.04f) {
            // The ring and disc expand as flash decays, so the shock ring grows while it fades.
            float grow = 1f - flash;
            MoveFxDraw.camRing(b, cam, left, up, bot, (float) span() * (0.5f + grow * 2.6f),
                    0.18f * scale, SPARK, 0.7f * flash * fade, 26);
            FxGeometry.disc(b, cam, bot.add(dir.scale(0.08)), dir, (float) span() * (0.5f + grow * 1.8f), 18,
                    WHITE, ARC, 0.55f * flash * fade, 0f);
        }
    }

    /** Çıkış noktasından yere ve yukarı açılan şimşek çatalları. */
    private void drawFork(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up) {
        if (!struck || dump <= 0.02f) return;
        Vec3 bot = exit();
        float a = dump * fade;
        // boşalma söndükçe çatallar uzar
        double reach = 1.0 + 0.5 * (1.0 - dump);
        // Seeded from forkSeed, so every frame in a tick gets the same forks. The draw order of fr
        // matters, because extra draws would reshape every later fork.
        Random fr = new Random(forkSeed);
        for (int i = 0; i < FORKS; i++) {
            // Ground fork i sits at (i − 3) × 0.34 radians from dir with a small jitter, which
            // spreads the seven forks from about −1.02 to +1.02 radians.
            double off = (i - 3.0) * 0.34 + (fr.nextDouble() - 0.5) * 0.18;
            Vec3 d = dir.scale(Math.cos(off)).add(aroundAim(0).scale(Math.sin(off)));
            double fray = span() * FORK_REACH * (0.55 + fr.nextDouble() * 0.6) * reach;
            Vec3 end = bot.add(d.scale(fray));
            // Only the end is moved to just above the ground, so each fork slopes down from the
            // exit.
            end = new Vec3(end.x, fieldY + 0.08, end.z);     // zemine oturt
            branch(b, cam, left, up, bot, end, forkSeed + i * 337L, a);
        }
        for (int i = 0; i < HIGH_FORKS; i++) {
            // The high forks sit at −0.52, 0 and +0.52 radians and are lifted by span × 0.8.
            double off = (i - 1.0) * 0.52 + (fr.nextDouble() - 0.5) * 0.22;
            Vec3 d = dir.scale(Math.cos(off)).add(aroundAim(0).scale(Math.sin(off)));
            double fray = span() * FORK_REACH * (0.55 + fr.nextDouble() * 0.6) * reach;
            Vec3 end = bot.add(d.scale(fray * 0.6)).add(0, span() * 0.8, 0);
            // The 9001 seed offset keeps the high forks from copying the shapes of the first
            // ground forks.
            branch(b, cam, left, up, bot, end, forkSeed + 9001L + i * 337L, a * 0.85f);
        }
    }

    /** Üç katmanlı tek şimşek kolu. */
    private void branch(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up,
                        Vec3 from, Vec3 to, long seed, float a) {
        // All three layers share one seed, so they trace one path, drawn wide to narrow from
        // VIOLET to ARC to WHITE.
        FxGeometry.bolt(b, cam, left, up, from, to, seed, 0.22f * scale, VIOLET, 0.35f * a, 6);
        FxGeometry.bolt(b, cam, left, up, from, to, seed, 0.09f * scale, ARC, 0.65f * a, 6);
        FxGeometry.bolt(b, cam, left, up, from, to, seed, 0.035f * scale, WHITE, 0.9f * a, 6);
    }

    /** Zeminde yayılan arklar ve halka. */
    private void drawCrawl(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up) {
        if (!struck || struckAt < 0) return;
        // k fades from 1 at the strike over max(8, coolTick − struckAt) ticks, which is 12
        // nominally.
        float k = Math.max(0f, 1f - (age - struckAt) / (float) Math.max(8, coolTick - struckAt));
        if (k <= 0.05f) return;

        Vec3 center = new Vec3(exit().x, fieldY + 0.06, exit().z);
        Random fr = new Random(crawlSeed);
        // The radius expands from span × 1.2 to span × 2.8 as k falls.
        float r = (float) span() * (1.2f + 1.6f * (1f - k));
        for (int i = 0; i < CRAWLS; i++) {
            double ang = (Math.PI * 2 / CRAWLS * i) + fr.nextDouble() * 0.4;
            Vec3 p0 = MoveFxDraw.onFlatRing(center, r * 0.2f, ang);
            Vec3 p1 = MoveFxDraw.onFlatRing(center, r * (0.7f + fr.nextFloat() * 0.5f),
                    ang + (fr.nextDouble() - 0.5) * 0.6);
            // Both ends are flattened to the centre height, so the arcs lie along the ground.
            FxGeometry.bolt(b, cam, left, up, new Vec3(p0.x, center.y, p0.z), new Vec3(p1.x, center.y, p1.z),
                    crawlSeed + i * 613L, 0.1f * scale, ARC, 0.45f * k * fade, 5);
        }
        // A faint ring at the same expanding radius bounds the crawling arcs.
        FxGeometry.ring(b, cam, center.x, center.y, center.z, r, 0.3f * scale, VIOLET, 0.25f * k * fade, 24);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (fade <= 0.03f) return;

        // çıkış noktasının altında yanık izi
        if (struck) {
            Vec3 center = new Vec3(exit().x, fieldY + 0.02, exit().z);
            // The scorch opacity ramps in over 5 ticks after the strike. It is drawn at fieldY +
            // 0.02, just under the crawl at +0.06.
            float k = Math.min(1f, (age - struckAt) / 5f);
            FxGeometry.disc(fog, cam, center, UP, (float) span() * 0.9f, 16,
                    SCORCH, SCORCH, 0.5f * k * fade, 0f);
        }
    }
}
