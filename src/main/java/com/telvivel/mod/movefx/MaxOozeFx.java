/*
 * Runs a timed sludge-wave effect aimed from a source point at a target. onTick follows a fixed
 * schedule keyed on the inherited age counter: it spawns globs, bubbles, splash arcs and drips,
 * and it fires sounds and hits. renderCore and renderDark draw the bright and dark passes from
 * that same state. The wall's shape comes from a flat basis built once in the constructor
 * (waveBase, aimFlat, sideAxis) plus the time curves risen, front and lean, which both passes
 * evaluate at the render time t. The break tick sets broke and fills the impact lists and puddle
 * offsets, and every later phase is gated on that flag.
 */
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

/*
 * Трясина: из земли поднимается стена слизи, мчится к цели и обрушивается на неё.
 * После удара остаются комья, лужа, пузыри, дуги брызг и капли.
 */
final class MaxOozeFx extends AbstractMoveFx {

    // Цвета (ARGB).
    private static final int SLUDGE = 0xFF3F0C57, SLUDGE_DEEP = 0xFF25063A, VIOLET = 0xFF7B2ACB, MAGENTA = 0xFFC63FE0, TOXIC = 0xFF7BE83C, MIST = 0xFF35104A;

    // Тайминг (в тиках): подъём, бросок, удар, смыв, брызги, капли.
    private static final int RISE_TICK = 1, RISE_TICKS = 12, SURGE_TICK = 14, SURGE_TICKS = 14;
    /**
     * Phases chain in order: rise covers ticks 1–13, surge covers 14–27, and the break lands on
     * 28, which is exactly SURGE_TICK + SURGE_TICKS. Bubbles and drips stop at DRIP_END, and
     * renderMess fades the puddle out over the 10 ticks before it.
     */
    private static final int BREAK_TICK = 28, WASH_TICKS = 8, SPLATTER_END = 46, DRIP_END = 74;
    // Вал: панели стены и точки гребня.
    private static final int WAVE_PANELS = 12, CREST_POINTS = 13;
    // Комки, пузыри, лужи, дуги брызг и капли.
    private static final int GLOB_RINGS = 3, GLOB_SIDES = 7, MAX_GLOBS = 64, MAX_BUBBLES = 26, SLICK_TICKS = 30, BUBBLE_LIFE = 16;
    /**
     * Lifetimes are counted in ticks from each object's born or landedAt stamp. MAX_* values cap
     * list sizes; when a cap is hit, throwGlob and the drip code evict an old entry instead of
     * refusing the new one.
     */
    private static final int MESS_BLOTS = 5, SPLASH_ARCS = 10, SPLASH_LIFE = 16, ARC_POINTS = 6, MAX_DRIPS = 14, DRIP_LIFE = 22;

    /** Летящий ком трясины: падает с сопротивлением, на земле растекается лужей и исчезает. */
    private static final class Glob {
        /**
         * pos and vel are in world space; vel is applied once per tick by advanceGlobs.
         */
        Vec3 pos, vel;
        float radius;
        int age;
        boolean landed;
        /**
         * Set once, in the tick the glob touches ground; it drives the 30-tick puddle fade and the
         * removal check.
         */
        int landedAt;
    }

    /** Пузырь, всплывающий из лужи до своего потолка и лопающийся. */
    private static final class Bubble {
        /**
         * vel.y is chosen at spawn so that the bubble reaches ceiling after exactly BUBBLE_LIFE
         * ticks.
         */
        Vec3 at, vel;
        double ceiling;
        float radius;
        int born;
    }

    /** Дуга брызг, выброшенная от цели в момент удара. */
    private static final class SplashArc {
        /**
         * out is a unit direction, so len alone sets the arc's reach in blocks.
         */
        Vec3 from, out;
        double len;
        int born;
    }

    /** Капля, стекающая с тела цели. */
    private static final class Drip {
        /**
         * from is a point on the target body captured at spawn, so the drip stays put even if the
         * target moves.
         */
        Vec3 from;
        double len;
        int born;
    }

    /**
     * Only onTick and advanceGlobs add to or remove from these lists; the render methods only read
     * them.
     */
    private final List<Glob> globs = new ArrayList<>();
    private final List<Bubble> bubbles = new ArrayList<>();
    private final List<SplashArc> splashArcs = new ArrayList<>();
    private final List<Drip> drips = new ArrayList<>();

    // Центр лужи под целью; на каждую кляксу смещение по X, размер и смещение по Z.
    private Vec3 messAt;
    /**
     * Layout per blot i: [3i] is the X offset, [3i+1] is a size factor in 0.35–0.95 of bodyW, and
     * [3i+2] is the Z offset. Both offsets lie within ±bodyW. The array is filled at the break,
     * and until then renderMess is kept away by the null messAt.
     */
    private final double[] messJitter = new double[3 * MESS_BLOTS];

    // Базис волны.
    private final Vec3 waveBase, aimFlat, sideAxis;
    /**
     * groundY is read from targetBox in a field initializer, which Java runs only after the super
     * constructor returns, so targetBox must already be set there. The other finals are assigned
     * in the constructor.
     */
    private final double groundY = targetBox.minY, bodyW, bodyH, halfWidth, bowDepth, waveHeight;
    private double travelDist;
    /**
     * breakFlash is set to 1 at the break and multiplied by 0.87 every tick. It falls below
     * renderSplash's 0.03 cutoff after about 26 ticks, because 0.87^25 ≈ 0.031.
     */
    private float breakFlash;
    private boolean broke;

    MaxOozeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // toe is the source dropped to the target's floor height, so the whole wave lives on that
        // single ground plane.
        Vec3 toe = new Vec3(source.x, groundY, source.z);
        Vec3 run = ground().subtract(toe);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // If the source is straight above or below the target, the flat run has no direction, so
        // +X is used to keep normalize() away from a zero vector.
        aimFlat = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
        // Rotating aimFlat 90° in the XZ plane gives the across-wall axis; for aimFlat (1,0,0) it
        // is (0,0,1).
        sideAxis = new Vec3(-aimFlat.z, 0, aimFlat.x);

        // This distance is only provisional: onTick recomputes it at SURGE_TICK from waveBase and
        // the ground point at that moment.
        travelDist = Math.max(5.0, flat.length());

        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        // The minimums keep small targets from getting a tiny wave. For a 0.6-wide body, halfWidth
        // is max(5.5, 1.44) = 5.5, bowDepth is 1.925, and waveHeight is at least 4.5.
        halfWidth = Math.max(5.5, bodyW * 2.4);
        bowDepth = halfWidth * 0.35;
        waveHeight = Math.max(4.5, bodyH * 2.2);

        // The wall starts 0.6 bodyW behind the source's toe along the aim, so it rises behind the
        // caster rather than on top of it.
        waveBase = toe.subtract(aimFlat.scale(bodyW * 0.6));
    }

    /** Высота стены 0→1: подъём, удержание до удара, затем быстрый спад. */
    private float risen(float t) {
        // The result is a 0–1 factor that callers multiply into height and alpha. For example, t=7
        // gives (7−1)/12 = 0.5, and t=30 gives 1 − 2/4 = 0.5 on the way down; the drop takes 4
        // ticks from BREAK_TICK.
        if (t < RISE_TICK) return 0;
        if (t < RISE_TICK + RISE_TICKS) return (t - RISE_TICK) / (float) RISE_TICKS;
        if (t < BREAK_TICK) return 1;
        if (t < BREAK_TICK + 4) return 1 - (t - BREAK_TICK) / 4f;
        return 0;
    }

    /** Пройденное стеной расстояние во время броска (плавный разгон и торможение). */
    private double front(float t) {
        if (t < SURGE_TICK) return 0;
        float p = Math.min(1f, (t - SURGE_TICK) / SURGE_TICKS);
        // This is the smoothstep curve 3p²−2p³, so speed is zero at both ends. At t=21, p is 0.5
        // and the front sits at half of travelDist.
        p = p * p * (3 - 2 * p);
        return travelDist * p;
    }

    /** Наклон гребня вперёд, растущий к концу броска. */
    private double lean(float t) {
        if (t < SURGE_TICK) return bodyW * 0.15;
        float p = Math.min(1f, (t - SURGE_TICK) / SURGE_TICKS);
        // Lean grows quadratically from 0.15 bodyW to 1.65 bodyW by the end of the surge; halfway
        // through it is 0.15 + 1.5·0.25 = 0.525 bodyW.
        return bodyW * (0.15 + 1.50 * p * p);
    }

    /** Точка на выгнутой стене: u от -1 до 1 поперёк, forward — сдвиг вперёд. */
    private Vec3 alongWave(double u, double forward) {
        // The bulge is largest at the centre (u=0, the full bowDepth) and zero at the edges
        // (u=±1), so the wall bows toward the target.
        double bow = (1 - u * u) * bowDepth;
        return waveBase.add(aimFlat.scale(forward + bow)).add(sideAxis.scale(u * halfWidth));
    }

    /** При переполнении вытесняет первый приземлившийся ком, иначе самый старый. */
    private void throwGlob(Vec3 at, Vec3 vel, float r) {
        // Eviction keeps the list at MAX_GLOBS or fewer. A landed glob is chosen first, because it
        // is only drawn as a fading puddle; otherwise index 0 goes, which is the oldest glob since
        // new ones are appended.
        if (globs.size() >= MAX_GLOBS) {
            int drop = -1;
            for (int i = 0; i < globs.size(); i++) if (globs.get(i).landed) {
                drop = i;
                break;
            }
            globs.remove(drop < 0 ? 0 : drop);
        }
        Glob g = new Glob();
        g.pos = at;
        g.vel = vel;
        g.radius = r;
        globs.add(g);
    }

    @Override
    protected void onTick() {
        // The decay comes before the break code sets breakFlash to 1, so the first decay happens
        // on the following tick.
        breakFlash *= 0.87f;

        if (age == 1) {
            // Opening cues fire once, on tick 1.
            channelSelf(34f);
            sound(waveBase, SoundEvents.SLIME_SQUISH, 1.0f, 0.4f);
            sound(waveBase, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 1.0f, 0.5f);
            sound(waveBase, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.4f);
            traumaNear(0.20f, 30);
        }

        // Подъём — стена вырастает из земли.
        if (age > RISE_TICK && age < SURGE_TICK) {
            // risen grows from 1/12 at tick 2 to 1 at tick 13, so sparks are placed at the wall's
            // current top edge.
            float up = risen(age);
            if (age % 3 == 0)
                sound(alongWave(0, 0), SoundEvents.SLIME_SQUISH, 0.45f, 0.35f + rnd.nextFloat() * 0.15f);
            // Искры и дымка вдоль верха растущей стены.
            for (int i = 0; i < 3; i++) {
                double u = rnd.nextDouble() * 2 - 1;
                Vec3 at = alongWave(u, 0).add(0, waveHeight * up, 0);
                mote(at, jitter(0.050).add(0, 0.080, 0), 12, 0.070f, MAGENTA, VIOLET, 0.010f, 0.95f);
                if (i == 0)
                    puff(at, new Vec3(0, 0.040, 0).add(jitter(0.03)), 20 + rnd.nextInt(10), 0.40f, 0.040f, MIST, 0.30f);
            }
        }

        if (age == SURGE_TICK) {
            sound(alongWave(0, 0), SoundEvents.GENERIC_SPLASH, 1.0f, 0.4f);
            sound(alongWave(0, 0), SoundEvents.SLIME_SQUISH, 1.0f, 0.3f);
        }

        // Бросок — стена мчится к цели, сбрасывая комья с гребня.
        if (age >= SURGE_TICK && age < BREAK_TICK) {
            // The travel distance is recomputed from waveBase, not the toe, using the ground point
            // as it is now. A target that moved during the rise is still reached, and the extra
            // 0.6 bodyW set-back is included.
            if (age == SURGE_TICK)
                travelDist = Math.max(5.0, new Vec3(ground().x - waveBase.x, 0, ground().z - waveBase.z).length());
            double f = front(age);
            // The crest position is the front position plus the current lean, lifted to the full
            // waveHeight, because risen is 1 throughout the surge.
            Vec3 crest = alongWave(0, f + lean(age)).add(0, waveHeight, 0);
            if (age % 2 == 0)
                sound(crest, SoundEvents.SLIME_SQUISH, 0.45f, 0.35f + rnd.nextFloat() * 0.20f);
            if (age % 3 == 0) sound(crest, SoundEvents.SPLASH_POTION_BREAK, 0.45f, 0.45f);
            traumaNear(0.12f, 30);

            // Ком с кромки гребня.
            double lipU = rnd.nextDouble() * 1.6 - 0.8;
            Vec3 lip = alongWave(lipU, f + lean(age)).add(0, waveHeight * (0.85 + rnd.nextDouble() * 0.2), 0);
            throwGlob(lip, aimFlat.scale(0.22 + rnd.nextDouble() * 0.18).add(0, 0.060, 0).add(jitter(0.05)),
                    (float) (waveHeight * (0.03 + rnd.nextDouble() * 0.04)));

            // Искры по телу стены.
            for (int i = 0; i < 3; i++) {
                double u = rnd.nextDouble() * 2 - 1;
                Vec3 at = alongWave(u, f + lean(age) * 0.6).add(0, waveHeight * rnd.nextDouble(), 0);
                mote(at, aimFlat.scale(0.12).add(jitter(0.06)), 12, 0.070f, MAGENTA, VIOLET, 0.020f, 0.95f);
            }
        }

        // Удар — стена обрушивается на цель.
        if (age == BREAK_TICK && !broke) {
            // The broke flag makes the impact run only once and gates every post-impact phase
            // below.
            broke = true;
            breakFlash = 1;
            strikeTarget(1.5f, React.KNOCKDOWN);
            traumaNear(0.75f, 38);
            slamTarget();
            Vec3 at = targetCenter;
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
            sound(at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.4f);
            sound(at, SoundEvents.SLIME_SQUISH, 1.0f, 0.3f);
            sound(at, SoundEvents.SPLASH_POTION_BREAK, 0.9f, 0.6f);

            // Комья во все стороны: сначала крупные, затем мелкие.
            for (int i = 0; i < 8; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                throwGlob(targetCenter.add(out.scale(bodyW * 0.4)).add(0, bodyH * 0.3, 0),
                        out.scale(0.24 + rnd.nextDouble() * 0.30).add(0, 0.18 + rnd.nextDouble() * 0.22, 0),
                        (float) (waveHeight * (0.09 + rnd.nextDouble() * 0.07)));
            }
            for (int i = 0; i < 10; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                throwGlob(targetCenter.add(out.scale(bodyW * 0.55)).add(0, bodyH * 0.35, 0),
                        out.scale(0.30 + rnd.nextDouble() * 0.38).add(0, 0.14 + rnd.nextDouble() * 0.26, 0),
                        (float) (waveHeight * (0.028 + rnd.nextDouble() * 0.028)));
            }

            // Лужа под целью, дуги брызг и разлёт искр.
            messAt = new Vec3(ground().x, groundY + 0.04, ground().z);
            for (int i = 0; i < MESS_BLOTS; i++) {
                messJitter[i * 3] = (rnd.nextDouble() - 0.5) * bodyW * 2.0;
                messJitter[i * 3 + 1] = 0.35 + rnd.nextDouble() * 0.60;
                messJitter[i * 3 + 2] = (rnd.nextDouble() - 0.5) * bodyW * 2.0;
            }
            for (int i = 0; i < SPLASH_ARCS; i++) {
                SplashArc s = new SplashArc();
                // Arcs are spread evenly at 36° steps, each with up to 0.3 rad of jitter, so there
                // are no gaps; their upward tilt is 0.12–0.32 before normalizing.
                double a = i * (Math.PI * 2 / SPLASH_ARCS) + rnd.nextDouble() * 0.3;
                s.from = onTargetBody();
                s.out = new Vec3(Math.cos(a), 0.12 + rnd.nextDouble() * 0.20, Math.sin(a)).normalize();
                s.len = bodyW * (0.7 + rnd.nextDouble() * 0.8);
                s.born = age;
                splashArcs.add(s);
            }
            for (int i = 0; i < 40; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.25 + rnd.nextDouble() * 0.35).add(0, 0.12, 0),
                        16 + rnd.nextInt(12), 0.090f,
                        rnd.nextBoolean() ? MAGENTA : TOXIC, VIOLET, 0.020f, 0.95f);
            }
            // Дымка вокруг цели.
            for (int i = 0; i < 12; i++) {
                puff(targetCenter.add(jitter(bodyW)), jitter(0.05).add(0, 0.03, 0), 30 + rnd.nextInt(14),
                        0.55f, 0.060f, MIST, 0.34f);
            }
        }

        // Цель придавлена, пока стена смывается.
        if (broke && age < BREAK_TICK + WASH_TICKS) {
            // The target is pressed for ticks 28–35, while the wall is washing away.
            pressTarget(0.9f);
            if (age % 2 == 0) sound(ground(), SoundEvents.SLIME_SQUISH, 0.45f, 0.50f + rnd.nextFloat() * 0.30f);
        }

        // Пузыри поднимаются из лужи и лопаются.
        if (broke && age < DRIP_END && age % 2 == 0 && bubbles.size() < MAX_BUBBLES) {
            Bubble b = new Bubble();
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = rnd.nextDouble() * bodyW * 1.9;
            b.at = new Vec3(ground().x + Math.cos(a) * r, groundY + 0.1, ground().z + Math.sin(a) * r);
            b.ceiling = groundY + 0.1 + bodyH * (0.30 + rnd.nextDouble() * 0.30);
            b.vel = new Vec3((rnd.nextDouble() - 0.5) * 0.03, (b.ceiling - b.at.y) / BUBBLE_LIFE,
                    (rnd.nextDouble() - 0.5) * 0.03);
            b.radius = (float) (0.3 + rnd.nextDouble() * 0.45);
            b.born = age;
            bubbles.add(b);
        }
        // Bubbles move first and are then tested; each one pops on the tick where its age reaches
        // BUBBLE_LIFE, emitting sound and motes at its top. This pass runs every tick, even before
        // the break.
        bubbles.removeIf(b -> {
            b.at = b.at.add(b.vel);
            if (age - b.born >= BUBBLE_LIFE) {
                sound(b.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.7f, 1.2f + rnd.nextFloat() * 0.5f);
                sound(b.at, SoundEvents.FIRE_EXTINGUISH, 0.4f, 1.6f);
                for (int i = 0; i < 4; i++)
                    mote(b.at.add(0, b.radius, 0), jitter(0.08).add(0, 0.06, 0), 10, 0.050f, TOXIC, MAGENTA,
                            0.005f, 0.94f);
                return true;
            }
            return false;
        });

        // Капли с цели и дымка над лужей.
        if (broke && age > BREAK_TICK + 18 && age < DRIP_END) {
            if (age % 4 == 0) {
                // At MAX_DRIPS the oldest drip is dropped before a new one is added, so the list
                // never grows past 14.
                if (drips.size() >= MAX_DRIPS) drips.remove(0);
                Drip d = new Drip();
                d.from = onTargetBody();
                d.len = bodyH * (0.28 + rnd.nextDouble() * 0.3);
                d.born = age;
                drips.add(d);
                sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.5f, 0.6f + rnd.nextFloat() * 0.3f);
            }
            if (age % 3 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Taking the square root of the random radius spreads the mist evenly over the
                // disc's area, instead of bunching it near the centre.
                double r = Math.sqrt(rnd.nextDouble()) * bodyW * 2.2;
                Vec3 at = new Vec3(ground().x + Math.cos(a) * r, groundY + 0.15, ground().z + Math.sin(a) * r);
                puff(at, new Vec3(0, 0.025, 0).add(jitter(0.02)), 36 + rnd.nextInt(16), 0.60f, 0.050f, MIST, 0.28f);
            }
            if (age % 13 == 0) sound(ground(), SoundEvents.SLIME_SQUISH, 0.4f, 0.8f + rnd.nextFloat() * 0.3f);
        }

        // Glob physics and the age-based pruning of arcs and drips run at the end of every tick,
        // after that tick's spawns.
        advanceGlobs();
        splashArcs.removeIf(s -> age - s.born >= SPLASH_LIFE);
        drips.removeIf(d -> age - d.born >= DRIP_LIFE);
    }

    private void advanceGlobs() {
        for (Iterator<Glob> it = globs.iterator(); it.hasNext(); ) {
            Glob g = it.next();
            g.age++;
            if (!g.landed) {
                // Gravity is added before the 2% drag, so the fall speed levels off near
                // 0.035·0.98/0.02 ≈ 1.7 blocks per tick.
                g.vel = g.vel.add(0, -0.035, 0).scale(0.98);
                g.pos = g.pos.add(g.vel);
                // The landing test is a 0.08 band above the floor, so a fast glob that ends a step
                // slightly below the floor still counts as landed. It is then snapped to 0.05
                // above the floor for its puddle.
                if (g.pos.y <= groundY + 0.08) {
                    g.landed = true;
                    g.landedAt = age;
                    g.pos = new Vec3(g.pos.x, groundY + 0.05, g.pos.z);
                    if (rnd.nextInt(3) == 0)
                        sound(g.pos, SoundEvents.SLIME_SQUISH, 0.5f, 0.9f + rnd.nextFloat() * 0.5f);
                    for (int i = 0; i < 3; i++)
                        mote(g.pos, jitter(0.10).add(0, 0.05, 0), 10, 0.050f, MAGENTA, VIOLET, 0.008f, 0.94f);
                }
            } else {
                // A landed glob is removed once its 30-tick puddle fade has finished, which
                // matches the k > 1 cutoff in renderDark.
                if (age - g.landedAt >= SLICK_TICKS) it.remove();
            }
        }
    }

    // ----- Яркий проход -----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Neither pass draws anything once the effect is dying.
        if (dying) return;
        renderCrestSheen(buffer, cam, camLeft, camUp, t);
        renderBubbleRims(buffer, cam, t);
        renderSplash(buffer, cam, camLeft, camUp, t);
    }

    /** Блики гребня: светлая кромка, нижний блик и блеск летящих комьев. */
    private void renderCrestSheen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float up = risen(t);
        // The 0.02 cutoff skips drawing while the wall is essentially flat, both before the rise
        // and after the collapse.
        if (up <= 0.02f) return;
        double f = front(t);
        double leanNow = lean(t);
        double h = waveHeight * up;

        // Светлая кромка гребня с волнистым изгибом.
        Vec3[] pts = new Vec3[CREST_POINTS];
        for (int k = 0; k < CREST_POINTS; k++) {
            // With 13 points, u runs from −1 to 1 in steps of 1/6, so point 6 is the centre (u=0).
            double u = -1 + 2.0 * k / (CREST_POINTS - 1);
            double roll = Math.sin(t * 0.4 + u * 4.0) * 0.25;
            // The highlight sits 0.17 waveHeight above the dark crest and leans 15% further
            // forward, so it reads as a lit rim rather than covering the crest.
            pts[k] = alongWave(u, f + leanNow * 1.15).add(0, h + waveHeight * 0.17 + roll, 0);
        }
        // The ribbon's width and alpha both scale with risen and fade, so the sheen grows and
        // fades with the wall.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (waveHeight * 0.060), (float) (waveHeight * 0.060),
                MAGENTA, VIOLET, 0.60f * up * fade, 0.60f * up * fade);

        // Нижний блик под гребнем.
        Vec3[] edge = new Vec3[CREST_POINTS];
        for (int k = 0; k < CREST_POINTS; k++) {
            double u = -1 + 2.0 * k / (CREST_POINTS - 1);
            edge[k] = alongWave(u, f + leanNow * 1.45).add(0, h * 0.72 + waveHeight * 0.10, 0);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, edge, (float) (waveHeight * 0.030), (float) (waveHeight * 0.030),
                TOXIC, MAGENTA, 0.35f * up * fade, 0.35f * up * fade);

        // Блеск летящих комьев.
        for (Glob g : globs) if (!g.landed)
            FxGeometry.sphereBand(buffer, cam, g.pos, new Vec3(0, 1, 0), g.radius * 1.30f, 0.15f,
                    0.6f, 1, GLOB_SIDES, MAGENTA, VIOLET, 0.45f * fade, 0.18f * fade);
    }

    /** Светлые ободки растущих пузырей. */
    private void renderBubbleRims(VertexConsumer buffer, Vec3 cam, float t) {
        for (Bubble b : bubbles) {
            // k is the bubble's life fraction; the radius grows from 40% to 100%, and the centre
            // is raised by 0.7r so the sphere sits on the puddle.
            float k = Math.min(1f, (t - b.born) / BUBBLE_LIFE);
            float r = b.radius * (0.4f + 0.6f * k);
            Vec3 at = b.at.add(0, r * 0.7, 0);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * 1.03f, -0.25f, 0.25f, 1, GLOB_SIDES,
                    TOXIC, TOXIC, 0.45f * (1 - k * 0.5f) * fade, 0.2f * fade);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * 0.7f, -(float) (Math.PI / 2),
                    (float) (Math.PI / 2), 2, GLOB_SIDES, VIOLET, MAGENTA, 0.15f * fade, 0.25f * fade);
        }
    }

    private void renderSplash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The rings expand as breakFlash decays. At a flash of 0.5, the body ring radius is 0.9 +
        // 0.5·3.4 = 2.6 bodyW and the ground ring is 1.2 + 0.5·3.0 = 2.7 bodyW.
        if (breakFlash <= 0.03f) return;
        // Два расходящихся кольца удара: у цели и на земле.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                (float) (bodyW * (0.9 + (1 - breakFlash) * 3.4)), 0.34f, MAGENTA, 0.50f * breakFlash * fade, 32);
        FxGeometry.ring(buffer, cam, ground().x, groundY + 0.06, ground().z,
                (float) (bodyW * (1.2 + (1 - breakFlash) * 3.0)), 0.7f, VIOLET, 0.45f * breakFlash * fade, 30);
    }

    // ----- Тёмный проход -----

    /** Стена, гребень, комья, пузыри и следы удара. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        float up = risen(t);

        if (up > 0.02f) {
            double f = front(t);
            double leanNow = lean(t);
            float h = (float) (waveHeight * up);

            // Стена из панелей с лёгким колыханием высоты.
            Vec3 prev = alongWave(-1, f);
            for (int i = 1; i <= WAVE_PANELS; i++) {
                double u = -1 + 2.0 * i / WAVE_PANELS;
                Vec3 next = alongWave(u, f);
                // Each panel's height swells by up to ±12%, and the swell shifts with both u and
                // t, so the top undulates along the wall over time.
                float swell = 1 + 0.12f * (float) Math.sin(u * 3.4 + t * 0.5);
                FxGeometry.wall(fog, cam, prev, next, h * swell, SLUDGE_DEEP, SLUDGE, 0.92f * fade, 0.80f * fade);
                prev = next;
            }

            // Тёмный гребень поверх стены.
            Vec3[] pts = new Vec3[CREST_POINTS];
            for (int k = 0; k < CREST_POINTS; k++) {
                double u = -1 + 2.0 * k / (CREST_POINTS - 1);
                double roll = Math.sin(t * 0.4 + u * 4.0) * 0.25;
                // The dark crest uses the same roll formula as the bright rim, so the two stay
                // aligned as the wall moves.
                pts[k] = alongWave(u, f + leanNow).add(0, h + roll, 0);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, (float) (waveHeight * 0.30), (float) (waveHeight * 0.30),
                    SLUDGE, SLUDGE_DEEP, 0.90f * fade, 0.90f * fade);

            // Завиток гребня, нависающий перед стеной.
            Vec3[] curl = new Vec3[CREST_POINTS];
            for (int k = 0; k < CREST_POINTS; k++) {
                double u = -1 + 2.0 * k / (CREST_POINTS - 1);
                // The curl sits at 0.72 of the current height and 1.3× the lean, so it hangs below
                // and in front of the crest.
                curl[k] = alongWave(u, f + leanNow * 1.30).add(0, h * 0.72, 0);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, curl, (float) (waveHeight * 0.18), (float) (waveHeight * 0.18),
                    SLUDGE_DEEP, SLUDGE_DEEP, 0.80f * fade, 0.60f * fade);
        }

        // Комья в полёте и лужи от приземлившихся.
        for (Glob g : globs) {
            if (g.landed) {
                float k = (t - g.landedAt) / (float) SLICK_TICKS;
                // k outside 0–1 is skipped, which covers render times before landing and the gap
                // before advanceGlobs removes the glob. Within the range, the puddle grows from
                // 1.6r to 3.0r while fading out.
                if (k < 0 || k > 1) continue;
                FxGeometry.disc(fog, cam, g.pos, new Vec3(0, 1, 0), g.radius * (1.6f + 1.4f * k),
                        GLOB_SIDES + 3, SLUDGE, SLUDGE_DEEP, 0.8f * (1 - k) * fade, 0.3f * (1 - k) * fade);
                continue;
            }
            // The squash factor swings ±20% with the glob's own tick age, so globs in flight
            // wobble out of step with each other.
            float squash = 1 + 0.2f * (float) Math.sin(g.age * 0.6);
            FxGeometry.sphereBand(fog, cam, g.pos, new Vec3(0, 1, 0), g.radius * squash, -(float) (Math.PI / 2),
                    (float) (Math.PI / 2), 3, GLOB_SIDES, SLUDGE_DEEP, SLUDGE, 0.9f * fade, 0.85f * fade);
        }

        // Тёмные тела пузырей.
        for (Bubble b : bubbles) {
            float k = Math.min(1f, (t - b.born) / BUBBLE_LIFE);
            float r = b.radius * (0.4f + 0.6f * k);
            FxGeometry.sphereBand(fog, cam, b.at.add(0, r * 0.7, 0), new Vec3(0, 1, 0), r, -(float) (Math.PI / 2),
                    (float) (Math.PI / 2), 2, GLOB_SIDES, SLUDGE_DEEP, SLUDGE, 0.55f * fade, 0.35f * fade);
        }

        // Следы удара.
        renderMess(fog, cam, t);
        renderTongues(fog, cam, camLeft, camUp, t);
        renderDrips(fog, cam, camLeft, camUp, t);
    }

    /** Лужа под целью: растекается после удара и к концу тает. */
    private void renderMess(VertexConsumer fog, Vec3 cam, float t) {
        // messAt stays null until the break, which keeps this from reading messJitter before it is
        // filled.
        if (messAt == null || t < BREAK_TICK) return;
        float k = Math.min(1f, (t - BREAK_TICK) / 6f);
        // The puddle spreads in over 6 ticks after the break and fades out between t=64 and t=74.
        // At t=69, out is 0.5.
        float out = Math.min(1f, Math.max(0f, 1 - (t - 64f) / 10f));
        float a = k * out * fade;
        if (a <= 0.02f) return;
        // Основное пятно.
        FxGeometry.disc(fog, cam, messAt, new Vec3(0, 1, 0), (float) (bodyW * 2.2 * k), 26,
                SLUDGE, SLUDGE_DEEP, 0.85f * a, 0.25f * a);
        // Кляксы вокруг пятна, каждая чуть выше предыдущей.
        for (int i = 0; i < MESS_BLOTS; i++) {
            // Blot offsets and sizes scale with k, so the blots spread out together with the main
            // spot. Each blot is raised 0.004 above the previous one, so no two discs share a
            // plane.
            Vec3 at = messAt.add(messJitter[i * 3] * k, 0.01 + i * 0.004, messJitter[i * 3 + 2] * k);
            FxGeometry.disc(fog, cam, at, new Vec3(0, 1, 0), (float) (bodyW * messJitter[i * 3 + 1] * k),
                    14, SLUDGE_DEEP, SLUDGE, 0.80f * a, 0.30f * a);
        }
    }

    /** Дуги брызг: вылетают от цели и провисают вниз. */
    private void renderTongues(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // One point array is reused for every arc and overwritten on each pass of the loop.
        Vec3[] pts = new Vec3[ARC_POINTS];
        for (SplashArc s : splashArcs) {
            float k = (t - s.born) / (float) SPLASH_LIFE;
            if (k < 0 || k > 1) continue;
            // The tip reaches full length when k is about 0.45 and then stays there, while the sag
            // keeps growing.
            float reach = Math.min(1f, k * 2.2f);
            float a = (1 - k * k) * fade;
            for (int i = 0; i < ARC_POINTS; i++) {
                double u = i / (double) (ARC_POINTS - 1);
                double travel = s.len * u * reach;
                // Sag is quadratic in u, so the root stays at from and the tip droops most. At
                // k=0.5 and u=1, the tip is len out and 1.2·len down.
                double drop = s.len * u * u * (0.5 + k * 1.4);
                pts[i] = s.from.add(s.out.scale(travel)).subtract(0, drop, 0);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, (float) (bodyW * 0.16), (float) (bodyW * 0.03),
                    SLUDGE, SLUDGE_DEEP, 0.9f * a, 0.5f * a);
        }
    }

    /** Капли: вытягиваются с тела цели, затем срываются и падают. */
    private void renderDrips(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3[] pts = new Vec3[3];
        for (Drip d : drips) {
            float k = (t - d.born) / (float) DRIP_LIFE;
            if (k < 0 || k > 1) continue;
            float a = (1 - k * k) * fade;
            // The drip stretches to its full length over the first third of its life. After k
            // passes 0.4 it falls with quadratic speed: at k=1 the head has dropped 0.36·9 =
            // 3.24·len.
            double hang = d.len * Math.min(1f, k * 3f);
            double fall = k > 0.4f ? d.len * (k - 0.4f) * (k - 0.4f) * 9.0 : 0;
            Vec3 head = d.from.subtract(0, fall, 0);
            pts[0] = head;
            pts[1] = head.subtract(0, hang * 0.5, 0);
            pts[2] = head.subtract(0, hang, 0);
            // The ribbon tapers from 0.09 to 0.03 bodyW, from the head down to the hanging tip.
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, (float) (bodyW * 0.09), (float) (bodyW * 0.03),
                    SLUDGE, SLUDGE_DEEP, 0.85f * a, 0.4f * a);
        }
    }
}
