/*
 * Animates a two-bay shell attack over a fixed schedule of ticks. The constructor rescales the
 * nominal timings to the effect's duration and picks one of two loads at random. onTick runs a
 * phase machine that plays sounds, spawns motes, puffs and debris chips, and strikes the target
 * once. The two render methods redraw the shell and its loads from the current tick through the
 * same position helpers onTick uses, so sound positions match what is drawn. Ticking and drawing
 * share the muzzle and landing points, the struck flag, the decaying burst value and the chip
 * list; the render methods only read these.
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

/**
 * Shell Side Arm. The shell tilts open on a hinge, a rounded spike and a venom
 * mine snap into the two bays, then one launches: the spike drilling to an
 * instant stick with a shockwave, or the mine arching over and splashing into
 * a sticky slide.
 */
final class ShellSideArmFx extends AbstractMoveFx {

    /**
     * Reference length in ticks that every timing constant below is written against; beat rescales
     * each one to the real duration.
     */
    private static final int NOMINAL = 52;

    /**
     * Phase marks in nominal ticks: the valves open until OPEN_END, the choice of load commits
     * until LOCK_END, and the shot leaves at FIRE and lands at SPIKE_IMPACT or VENOM_IMPACT
     * depending on the load.
     */
    private static final int OPEN_END = 16;
    private static final int LOCK_END = 24;
    private static final int FIRE = 24;
    private static final int SPIKE_IMPACT = 31;
    private static final int VENOM_IMPACT = 36;

    /**
     * The valves stay fully open until CLOSE_START and are shut by CLOSE_END; PULSE_TICKS is how
     * long the overshoot after opening lasts.
     */
    private static final int CLOSE_START = 38;
    private static final int CLOSE_END = 50;
    private static final int PULSE_TICKS = 2;

    /**
     * Valve mesh resolution and shape: ribs split the angular span of plus or minus VALVE_SPAN
     * radians, steps split the radius, and VALVE_OPEN is the full opening angle in radians.
     */
    private static final int VALVE_RIBS = 9;
    private static final int VALVE_STEPS = 4;
    private static final double VALVE_SPAN = 1.15;
    private static final double VALVE_OPEN = 0.95;

    private static final int SHEETS = 5;
    private static final int SPAT = 6;

    /**
     * Upper bound on live debris chips; chip drops any spawn beyond it, so an impact burst of 12
     * or 14 chips can be cut short while flight chips are still alive.
     */
    private static final int MAX_CHIPS = 26;

    private static final int SHELL = -874300;
    private static final int SHELL_DARK = -7449488;
    private static final int SEAM = -10006;
    private static final int BONE = -593700;
    private static final int BONE_DARK = -4609654;
    private static final int VENOM = -6601248;
    private static final int VENOM_DEEP = -12839338;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * One piece of falling debris. prev keeps the previous tick's position so renderDark can
     * interpolate between ticks, and flat is the lying direction assigned once the chip lands.
     */
    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 flat;
        int age;
        int life;
        float size;
        boolean wet;
        boolean landed;
    }

    /**
     * True when this instance fires the spike, false for the venom mine; fixed at construction and
     * checked by most helpers to decide which bay holds the chosen round.
     */
    private final boolean spike;
    private final List<Chip> chips = new ArrayList<>();

    private final int openEnd;
    private final int lockEnd;
    private final int fire;
    private final int spikeImpact;
    private final int venomImpact;
    private final int closeStart;
    private final int closeEnd;

    /**
     * Launch point captured on the fire tick; while it is null, shotAt falls back to the chosen
     * slot at the fire tick.
     */
    private Vec3 muzzle;
    /**
     * Impact point copied on the strike tick; render code treats null as not yet hit and skips the
     * lodged spike, the shockwave, the drip and the ring.
     */
    private Vec3 landed;
    private boolean struck;
    /**
     * Impact flash strength: set to 1 on the strike, then multiplied by 0.85 each later tick, so
     * it drops under the 0.03 draw threshold after 22 ticks (0.85^22 is about 0.028).
     */
    private float burst;

    /**
     * Each mark is the rescaled nominal value, raised to a fixed gap after the previous mark so
     * the phases stay ordered and non-empty for short durations. With a duration of 26 the
     * rescaled marks are 8, 12, 12, 16, 18, 19 and 25, and the floors lift closeStart to 20 and
     * closeEnd to 26; with a duration of 52 every mark equals its nominal value.
     */
    ShellSideArmFx(Vec3 source, Entity target, Vec3 fallback, float skin, int ticks) {
        super(source, target, fallback, skin, ticks);
        this.spike = rnd.nextBoolean();
        this.openEnd = Math.max(4, beat(OPEN_END));
        this.lockEnd = Math.max(openEnd + 4, beat(LOCK_END));
        // fire may equal lockEnd but never comes before it, so the launch tick always falls after
        // the lock phase returns in onTick.
        this.fire = Math.max(lockEnd, beat(FIRE));
        this.spikeImpact = Math.max(fire + 4, beat(SPIKE_IMPACT));
        this.venomImpact = Math.max(spikeImpact + 2, beat(VENOM_IMPACT));
        this.closeStart = Math.max(venomImpact + 2, beat(CLOSE_START));
        this.closeEnd = Math.max(closeStart + 6, beat(CLOSE_END));
    }

    /**
     * Scales a nominal tick to the actual duration, rounding to the nearest tick and never
     * returning less than 1; for example 16 at a duration of 78 gives 24.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float t) {
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    private int impactTick() {
        return spike ? spikeImpact : venomImpact;
    }

    private double floorY() {
        return targetBox.minY;
    }

    private double casterFloor() {
        // The lower of the target's floor and the ground just under the source.
        return Math.min(targetBox.minY, source.y - 0.2);
    }

    /** The hinge: a little ahead of and below the source, kept above the floor. */
    private Vec3 hinge() {
        Vec3 at = orbAnchor(source.add(dir.scale(0.35)).subtract(0, 0.22, 0));
        return new Vec3(at.x, Math.max(at.y, casterFloor() + 0.55), at.z);
    }

    private double shellRadius() {
        return 0.62;
    }

    /** The transverse axis the valves hinge around. */
    private Vec3 hingeAxis() {
        return aroundAim(0);
    }

    private Vec3 shellUp() {
        return aroundAim(Math.PI / 2.0);
    }

    /**
     * Returns the valve opening in radians for a possibly fractional tick: a smoothstep rise to
     * VALVE_OPEN over the open phase, a hold, then a mirrored smoothstep fall from closeStart to
     * closeEnd. Halfway through opening (t 8 of 16) the smoothstep gives 0.5, so the angle is
     * 0.475.
     */
    private double openAngle(float t) {
        double open;
        if (t <= openEnd) {
            float p = clamp01(t / openEnd);
            open = VALVE_OPEN * p * p * (3f - 2f * p);
        } else if (t < closeStart) {
            open = VALVE_OPEN;
        } else {
            float p = clamp01((t - closeStart) / (float) (closeEnd - closeStart));
            open = VALVE_OPEN * (1f - p * p * (3f - 2f * p));
        }
        // Spring overshoot just after opening, damped by up to half as commit rises. At t 17 with
        // openEnd 16 and lockEnd 24, the sine is 1 and commit is 0.125, so the angle is 0.95 times
        // 1.1875, about 1.13.
        if (t > openEnd && t < openEnd + PULSE_TICKS) {
            float p = clamp01((t - openEnd) / (float) PULSE_TICKS);
            open *= 1.0 + 0.2 * Math.sin(p * Math.PI) * (1f - commit(t) * 0.5f);
        }
        return open;
    }

    /**
     * Progress of the commit, from 0 at openEnd to 1 at lockEnd and clamped outside that range; it
     * drives how the chosen round moves forward and swells and how the other one retreats.
     */
    private float commit(float t) {
        return clamp01((t - openEnd) / (float) (lockEnd - openEnd));
    }

    /**
     * Position of one bay's round at tick t, built from the hinge, a sideways offset along the
     * hinge axis (0.26 at the 0.62 radius, with the spike on the negative side) and a forward
     * offset of up to 0.37 along dir, both blended by commit.
     */
    private Vec3 slot(boolean forSpike, float t) {
        Vec3 h = hinge();
        Vec3 w = hingeAxis();
        double r = shellRadius();
        double side = (forSpike ? -0.42 : 0.42) * r;
        double out = r * 0.6;
        float c = commit(t);
        // The chosen round slides onto the centre line and pushes forward from 0.75 to 1.1 times
        // 0.37, ending about 0.41 ahead of the hinge.
        if (forSpike == spike) {
            return h.add(w.scale(side * (1f - c))).add(dir.scale(out * (0.75 + 0.35 * c)));
        }
        // The other round keeps 45 percent of its sideways offset and is pulled straight back to
        // the hinge plane, the path renderDark follows when it draws it being sucked in.
        return h.add(w.scale(side * (1.0 - c * 0.55))).add(dir.scale(out * (1f - c)));
    }

    /**
     * Scale factor for a round: it grows linearly to 1 over the open phase, then the chosen one
     * swells to 1.25 and the other shrinks to 0 as commit goes from 0 to 1; both renderers skip a
     * round below 0.02.
     */
    private float roundSize(boolean forSpike, float t) {
        float grow = clamp01(t / openEnd);
        if (forSpike == spike) {
            return grow * (1f + 0.25f * commit(t));
        }
        return grow * (1f - commit(t));
    }

    /**
     * Flight position between fire and the impact tick, linear from the launch point to
     * impactPoint by progress p. The spike flies straight; the mine adds an arc peaking 1.35 above
     * the line at p 0.5, plus a sideways wobble along the hinge axis that also vanishes at both
     * ends.
     */
    private Vec3 shotAt(float t) {
        Vec3 from = muzzle != null ? muzzle : slot(spike, fire);
        float p = clamp01((t - fire) / (float) (impactTick() - fire));
        Vec3 line = from.add(impactPoint.subtract(from).scale(p));
        if (spike) {
            return line;
        }
        double apex = Math.sin(p * Math.PI) * 1.35;
        double wobble = Math.sin(t * 0.9) * 0.1 * Math.sin(p * Math.PI);
        return line.add(hingeAxis().scale(wobble)).add(0, apex, 0);
    }

    /**
     * Spawns one debris chip with a random life of 20 to 33 ticks and a size from 0.11 up to 0.21;
     * does nothing while MAX_CHIPS are alive.
     */
    private void chip(Vec3 at, Vec3 vel, boolean wet) {
        if (chips.size() >= MAX_CHIPS) {
            return;
        }
        Chip c = new Chip();
        c.pos = at;
        c.prev = at;
        c.vel = vel;
        c.life = 20 + rnd.nextInt(14);
        c.size = 0.11f + rnd.nextFloat() * 0.1f;
        c.wet = wet;
        chips.add(c);
    }

    /**
     * Steps every chip one tick. prev is saved first so rendering can interpolate from it, and
     * airborne chips get gravity and then drag. Chips at or past their life are removed through
     * the iterator, since removing through the list during the loop would fail.
     */
    private void advanceChips() {
        double floor = casterFloor() + 0.05;
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.prev = c.pos;
            if (!c.landed) {
                // Gravity of 0.018 per tick, then 7 percent drag on the whole velocity; a chip
                // launched at 0.1 upward has about 0.076 after one tick.
                c.vel = c.vel.add(0, -0.018, 0).scale(0.93);
                c.pos = c.pos.add(c.vel);
                // Landing clamps the chip onto a floor 0.05 above casterFloor and freezes it. Its
                // lying direction comes from its age, so chips landing on different ticks lie at
                // different angles.
                if (c.pos.y < floor) {
                    c.pos = new Vec3(c.pos.x, floor, c.pos.z);
                    c.vel = Vec3.ZERO;
                    c.landed = true;
                    c.flat = new Vec3(Math.cos(c.age * 0.4), 0, Math.sin(c.age * 0.4));
                }
            }
            // Age also advances for landed chips, so resting chips still fade and are removed on
            // schedule.
            c.age++;
            if (c.age >= c.life) {
                it.remove();
            }
        }
    }

    /**
     * Phase machine keyed on age; each early return ends the tick for its phase, so the order of
     * the blocks matters. The open phase returns through openEnd, and the spring tick at openEnd
     * plus 1 falls through into the lock phase, which returns until lockEnd. Later ticks handle
     * fire, flight, the single strike and the closing tail, in that order.
     */
    @Override
    protected void onTick() {
        if (age == 1) {
            sound(source, SoundEvents.CALCITE_BREAK, 0.75f, 0.7f);
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.6f, 0.85f);
        }

        // Open phase: the hinge clicks rise in pitch from about 0.8 toward 1.6 as age nears
        // openEnd, and both bays leak motes every tick.
        if (age <= openEnd) {
            gatherSelf(0.7f);
            cupSelf(0.5f);
            if (age % 3 == 0) {
                sound(hinge(), SoundEvents.CALCITE_HIT, 0.34f, 0.8f + (age / (float) openEnd) * 0.8f);
            }
            if (age % 4 == 0) {
                sound(slot(false, age), SoundEvents.SLIME_SQUISH, 0.34f, 0.7f);
            }
            Vec3 tip = slot(true, age);
            mote(tip.add(jitter(0.1)), jitter(0.02), 9, 0.05f, BONE, SEAM, 0f, 0.94f);
            Vec3 wet = slot(false, age);
            mote(wet.add(jitter(0.12)), jitter(0.02).subtract(0, 0.02, 0), 10, 0.055f, VENOM, SEAM, 0.004f, 0.94f);
            return;
        }

        // Spring tick, run once: ten motes stream from the round that will be discarded back
        // toward the hinge.
        if (age == openEnd + 1) {
            sound(hinge(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.55f);
            sound(hinge(), SoundEvents.CALCITE_BREAK, 0.6f, 1.25f);
            sound(hinge(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.7f, 0.6f);
            traumaNear(0.3f, 24);
            Vec3 gone = slot(!spike, age);
            for (int i = 0; i < 10; i++) {
                Vec3 back = hinge().subtract(gone);
                // Falls back to straight backwards when the round sits on the hinge, so a
                // near-zero vector is never normalized.
                back = back.lengthSqr() < 1.0E-6 ? dir.scale(-1) : back.normalize();
                mote(gone.add(jitter(0.12)), back.scale(0.07).add(jitter(0.03)), 10, 0.055f,
                        spike ? VENOM : BONE, SEAM, 0f, 0.93f);
            }
        }

        // Lock phase: two motes per tick keep flowing from the discarded round to the hinge.
        // lockEnd is at least openEnd plus 4, so the latch sound at lockEnd minus 2 always falls
        // inside this phase.
        if (age < lockEnd) {
            gatherSelf(0.5f);
            Vec3 gone = slot(!spike, age);
            for (int i = 0; i < 2; i++) {
                Vec3 back = hinge().subtract(gone);
                back = back.lengthSqr() < 1.0E-6 ? dir.scale(-1) : back.normalize();
                mote(gone.add(jitter(0.1)), back.scale(0.05), 8, 0.045f,
                        spike ? VENOM : BONE, SHELL, 0f, 0.93f);
            }
            if (age == lockEnd - 2) {
                sound(hinge(), SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.7f, 1.45f);
                sound(hinge(), SoundEvents.CALCITE_HIT, 0.5f, 0.6f);
            }
            return;
        }

        // Fire tick: the muzzle is fixed half a shell radius ahead of the chosen slot, every later
        // shotAt call starts from it, and eight motes burst from it at 45 degree steps.
        if (age == fire) {
            muzzle = slot(spike, age).add(dir.scale(shellRadius() * 0.5));
            thrustSelf(0f);
            if (spike) {
                sound(muzzle, SoundEvents.ARROW_SHOOT, 1.0f, 0.7f);
                sound(muzzle, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.35f);
                sound(muzzle, SoundEvents.CALCITE_BREAK, 0.6f, 1.5f);
            } else {
                sound(muzzle, SoundEvents.SPLASH_POTION_THROW, 0.9f, 0.8f);
                sound(muzzle, SoundEvents.SLIME_ATTACK, 0.8f, 0.7f);
                sound(muzzle, SoundEvents.HONEY_BLOCK_SLIDE, 0.55f, 0.8f);
            }
            for (int i = 0; i < 8; i++) {
                Vec3 out = aroundAim(i * (Math.PI / 4.0)).scale(0.09 + rnd.nextDouble() * 0.05);
                mote(muzzle, out.add(dir.scale(0.05)), 10, 0.05f, SEAM, SHELL, 0.004f, 0.94f);
            }
            traumaNear(0.16f, 22);
        }

        // Flight ticks strictly between fire and impact: the spike trails bone motes behind it,
        // while the mine drips venom and spawns a wet chip 0.12 below itself every third tick.
        if (age > fire && age < impactTick()) {
            Vec3 at = shotAt(age);
            if (spike) {
                for (int i = 0; i < 2; i++) {
                    mote(at.subtract(dir.scale(0.25)), dir.scale(-0.05).add(jitter(0.03)), 8, 0.05f,
                            BONE, SEAM, 0f, 0.93f);
                }
            } else {
                mote(at.add(jitter(0.14)), jitter(0.03).subtract(0, 0.02, 0), 12, 0.06f, VENOM, SEAM, 0.006f, 0.94f);
                if (age % 3 == 0) {
                    chip(at.subtract(0, 0.12, 0), jitter(0.02), true);
                }
                if (age % 4 == 0) {
                    sound(at, SoundEvents.SLIME_SQUISH, 0.3f, 1.3f);
                }
            }
        }

        // Strike: runs on the first tick at or after the impact tick and never again. It latches
        // the landing point, applies the hit and spawns the load's burst. The return skips the
        // burst decay, so burst stays at 1 for this tick and starts decaying on the next.
        if (age >= impactTick() && !struck) {
            struck = true;
            burst = 1f;
            landed = impactPoint;
            strikeTarget(1.5f, React.SNAP);
            traumaNear(0.8f, 28);
            if (spike) {
                sound(landed, SoundEvents.ARROW_HIT, 1.0f, 0.6f);
                sound(landed, SoundEvents.BONE_BLOCK_BREAK, 0.95f, 0.7f);
                sound(landed, SoundEvents.CALCITE_BREAK, 0.8f, 0.55f);
                // Spike chips spray in random directions from aroundAim, pushed against the aim
                // direction and lifted by 0.07, so they kick back off the target before gravity
                // pulls them down.
                for (int i = 0; i < 12; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                    chip(landed.subtract(dir.scale(0.1)),
                            out.scale(0.1 + rnd.nextDouble() * 0.1).subtract(dir.scale(0.04)).add(0, 0.07, 0), false);
                }
                for (int i = 0; i < 20; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                    mote(landed, out.scale(0.12 + rnd.nextDouble() * 0.2).subtract(dir.scale(0.05)),
                            14 + rnd.nextInt(8), 0.06f, BONE, SEAM, 0.006f, 0.94f);
                }
                for (int i = 0; i < 6; i++) {
                    Vec3 out = aroundAim(i * (Math.PI / 3.0));
                    puff(landed.add(jitter(0.3)), out.scale(0.05).add(0, 0.03, 0), 24, 0.26f, 0.04f,
                            SHELL_DARK, 0.28f);
                }
            } else {
                sound(landed, SoundEvents.SLIME_ATTACK, 1.0f, 0.55f);
                sound(landed, SoundEvents.HONEY_BLOCK_SLIDE, 0.85f, 0.7f);
                sound(landed, SoundEvents.BONE_BLOCK_BREAK, 0.6f, 0.8f);
                for (int i = 0; i < 14; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                    chip(landed, out.scale(0.06 + rnd.nextDouble() * 0.08).subtract(0, 0.02, 0), true);
                }
                for (int i = 0; i < 22; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                    mote(landed, out.scale(0.06 + rnd.nextDouble() * 0.1).subtract(0, 0.06, 0),
                            16 + rnd.nextInt(10), 0.07f, VENOM, SEAM, 0.01f, 0.94f);
                }
                // Heavy venom cloud settling just below the hit.
                for (int i = 0; i < 6; i++) {
                    puff(landed.add(jitter(0.35)).subtract(0, 0.2, 0), jitter(0.03).subtract(0, 0.02, 0),
                            26 + rnd.nextInt(12), 0.3f, 0.04f, VENOM_DEEP, 0.28f);
                }
            }
            advanceChips();
            return;
        }

        // Closing tail: burst loses 15 percent each tick after the strike.
        if (struck) {
            burst *= 0.85f;
        }

        if (age == closeEnd - 1) {
            sound(hinge(), SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.85f, 0.9f);
            sound(hinge(), SoundEvents.CALCITE_HIT, 0.55f, 0.6f);
        }
        // Creaks every fourth tick once closing starts, plus a heavier thud one tick before
        // closeEnd.
        if (age > closeStart && age % 4 == 0) {
            sound(hinge(), SoundEvents.CALCITE_HIT, 0.26f, 1.2f);
        }

        // After a venom hit the target keeps dripping: a falling mote from its body every third
        // tick and a sliding sound at the ground every fifth.
        if (!spike && struck) {
            if (age % 3 == 0) {
                mote(onTargetBody(), new Vec3(0, -0.04, 0), 14, 0.05f, VENOM, VENOM_DEEP, 0.004f, 0.96f);
            }
            if (age % 5 == 0) {
                sound(ground(), SoundEvents.HONEY_BLOCK_SLIDE, 0.26f, 1.15f);
            }
        }

        advanceChips();
    }

    // ---------- the valve ----------

    private static Vec3 valvePoint(Vec3 hinge, Vec3 f, Vec3 w, Vec3 n, double r, double u, double v) {
        // Point on a valve surface: u runs from the hinge (0) to the rim (1) and v is the angle
        // across the rib span. f and w span a flat fan, and n lifts it into a bowl. At u 1 and v 0
        // the bow is 0.45 times 0.75, so the centre of the rim sits about 0.34 radii off the fan
        // along n.
        double bow = Math.cos(v * 0.8) * 0.45 * u * (1.25 - u * 0.5);
        return hinge.add(f.scale(r * u * Math.cos(v)))
                .add(w.scale(r * u * Math.sin(v) * 0.95))
                .add(n.scale(r * bow));
    }

    /**
     * Tessellates one valve as a grid of VALVE_RIBS by VALVE_STEPS quads (36 with the current
     * constants) after swinging it open.
     */
    private void valve(VertexConsumer buf, Vec3 cam, Vec3 h, Vec3 f, Vec3 w, Vec3 n,
                       double open, double r, float alpha) {
        double ca = Math.cos(open);
        double sa = Math.sin(open);
        // Rotates the forward and normal axes about the hinge axis by the opening angle. Passing
        // the negated normal for the second valve makes it swing the opposite way, so the two
        // valves part in opposite directions.
        Vec3 fr = f.scale(ca).add(n.scale(sa));
        Vec3 nr = n.scale(ca).subtract(f.scale(sa));
        // Each rib covers 2.3 divided by 9, about 0.256 radians.
        double stepV = VALVE_SPAN * 2.0 / VALVE_RIBS;
        for (int ri = 0; ri < VALVE_RIBS; ri++) {
            double v0 = -VALVE_SPAN + stepV * ri;
            double v1 = v0 + stepV;
            // The centre rib's midpoint is at v 0, which gives the full SHELL colour; the outer
            // ribs drop to a blend factor of about 0.76 toward SHELL_DARK.
            int rib = FxGeometry.lerpColor(
                    SHELL_DARK, SHELL, 0.25f + 0.75f * (float) Math.cos((v0 + v1) * 0.5 * 0.8));
            for (int si = 0; si < VALVE_STEPS; si++) {
                double u0 = si / (double) VALVE_STEPS;
                double u1 = (si + 1) / (double) VALVE_STEPS;
                Vec3 p00 = valvePoint(h, fr, w, nr, r, u0, v0);
                Vec3 p01 = valvePoint(h, fr, w, nr, r, u0, v1);
                Vec3 p11 = valvePoint(h, fr, w, nr, r, u1, v1);
                Vec3 p10 = valvePoint(h, fr, w, nr, r, u1, v0);
                FxGeometry.quadFace(buf, cam, p00.x, p00.y, p00.z, p01.x, p01.y, p01.z,
                        p11.x, p11.y, p11.z, p10.x, p10.y, p10.z, rib, alpha);
            }
        }
    }

    /**
     * Outlines the rim of one valve at u 1 with VALVE_RIBS seam segments, using the same rotation
     * as valve so the outline tracks the surface.
     */
    private void valveEdge(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 h, Vec3 f, Vec3 w, Vec3 n, double open, double r, float alpha) {
        double ca = Math.cos(open);
        double sa = Math.sin(open);
        Vec3 fr = f.scale(ca).add(n.scale(sa));
        Vec3 nr = n.scale(ca).subtract(f.scale(sa));
        double stepV = VALVE_SPAN * 2.0 / VALVE_RIBS;
        // prev starts at the first rim point, and each step joins it to the next, so neighbouring
        // segments share endpoints.
        Vec3 prev = valvePoint(h, fr, w, nr, r, 1.0, -VALVE_SPAN);
        for (int ri = 1; ri <= VALVE_RIBS; ri++) {
            Vec3 next = valvePoint(h, fr, w, nr, r, 1.0, -VALVE_SPAN + stepV * ri);
            FxGeometry.segment(buf, cam, camLeft, camUp, prev, next, 0.055f, SEAM, alpha);
            prev = next;
        }
    }

    // ---------- the loads ----------

    private void drawSpike(VertexConsumer buf, Vec3 cam, Vec3 at, Vec3 along, float len, float roll,
                           float alpha) {
        // Draws a spike centred on at: one main shard from base to tip along the given direction,
        // plus three barbs.
        Vec3 base = at.subtract(along.scale(len * 0.5));
        Vec3 tip = at.add(along.scale(len * 0.5));
        FxGeometry.shard(buf, cam, base, tip, len * 0.13f, BONE_DARK, BONE, alpha);
        // The barb frame comes from crossing the shaft with world up; a shaft pointing straight up
        // or down falls back to aroundAim(0) as the side axis.
        Vec3 side = along.cross(UP);
        side = side.lengthSqr() < 1.0E-6 ? aroundAim(0) : side.normalize();
        Vec3 other = along.cross(side).normalize();
        // Barbs sit at 30, 46 and 62 percent of the length, a third of a turn apart around the
        // shaft and turned by roll, each angled back toward the base.
        for (int i = 0; i < 3; i++) {
            double a = roll + i * Math.PI * 2 / 3;
            Vec3 out = side.scale(Math.cos(a)).add(other.scale(Math.sin(a)));
            Vec3 root = base.add(along.scale(len * (0.3 + i * 0.16)));
            FxGeometry.shard(buf, cam, root, root.add(out.scale(len * 0.2)).subtract(along.scale(len * 0.14)),
                    len * 0.055f, BONE_DARK, BONE, alpha * 0.9f);
        }
    }

    /**
     * A bright seam line over the full length of a spike, drawn in the core pass alongside the
     * body that renderDark draws.
     */
    private void spikeHighlight(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                Vec3 at, Vec3 along, float len, float alpha) {
        FxGeometry.segment(buf, cam, camLeft, camUp, at.subtract(along.scale(len * 0.5)),
                at.add(along.scale(len * 0.5)), 0.05f, SEAM, alpha);
    }

    /**
     * Three blobs circle the centre as t advances, offset by up to 0.3r sideways and 0.22r
     * vertically, so the mass churns; each blob is slightly larger than the last, from 0.72 to
     * 0.84 of r.
     */
    private void drawVenom(VertexConsumer buf, Vec3 cam, Vec3 at, float r, float t, float alpha,
                           int low, int high) {
        for (int i = 0; i < 3; i++) {
            double a = t * 0.16 + i * (Math.PI * 2 / 3);
            Vec3 off = new Vec3(Math.cos(a) * r * 0.3, Math.sin(a * 1.3) * r * 0.22, Math.sin(a) * r * 0.3);
            FxGeometry.sphereBand(buf, cam, at.add(off), UP, r * (0.72f + i * 0.06f),
                    -1.5707964f, 1.5707964f, 2, 8, low, high, alpha, alpha);
        }
    }

    // ---------- visuals ----------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Core pass: seams, the mouth glow, highlights of the rounds, the flying load and the
        // impact ring, all recomputed from t each frame.
        Vec3 h = hinge();
        Vec3 w = hingeAxis();
        Vec3 up = shellUp();
        Vec3 f = dir;
        double open = openAngle(t);
        double r = shellRadius();

        // The seams flare for the tick right after the valves spring open.
        boolean flare = t >= openEnd + 1 && t < openEnd + PULSE_TICKS;
        // Seam alpha rises from 0.8 to full during the one-tick flare.
        float seamA = flare ? 1.0f * fade : 0.80f * fade;
        valveEdge(buffer, cam, camLeft, camUp, h, f, w, up, open, r, seamA);
        valveEdge(buffer, cam, camLeft, camUp, h, f, w, up.scale(-1), open, r, seamA);
        // The mouth glow scales with how far open the valves are; during the overshoot this ratio
        // goes above 1, for example 1.1875 at the peak with commit 0.125.
        float mouth = (float) (open / VALVE_OPEN);
        FxGeometry.disc(buffer, cam, h.add(f.scale(r * 0.35)), f, (float) (r * 0.55 * mouth),
                12, SEAM, SHELL, 0.42f * mouth * fade, 0f);
        if (flare) {
            FxGeometry.disc(buffer, cam, h.add(f.scale(r * 0.3)), f, (float) (r * 0.7), 14,
                    SEAM, SHELL, 0.95f * fade, 0.3f * fade);
        }

        // Before firing, both rounds ride their slots; the 0.02 cutoff hides a round until it has
        // grown, and hides the unchosen one once it has shrunk away.
        if (t < fire) {
            float ks = roundSize(true, t);
            if (ks > 0.02f) {
                Vec3 at = slot(true, t);
                spikeHighlight(buffer, cam, camLeft, camUp, at, f, (float) (r * 1.9 * ks), 0.7f * ks * fade);
            }
            float kv = roundSize(false, t);
            if (kv > 0.02f) {
                Vec3 at = slot(false, t);
                FxGeometry.sphereBand(buffer, cam, at, up, (float) (r * 0.52 * kv), -0.3f, 0.3f,
                        1, 10, VENOM, SEAM, 0.35f * kv * fade, 0.55f * kv * fade);
            }
            // A lid disc over the unchosen bay shrinks from about 0.34 toward 0 as commit
            // approaches 1, with a ring drawn just outside its edge.
            float c = commit(t);
            if (c > 0.05f) {
                // The unchosen bay closes over as the choice commits.
                Vec3 lid = slot(!spike, t).add(f.scale(r * 0.15));
                float ap = (float) (r * 0.55 * (1f - c));
                FxGeometry.disc(buffer, cam, lid, f, ap, 10, SEAM, SHELL, 0.65f * fade, 0.25f * fade);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, lid, ap + 0.03f, 0.05f, SEAM, 0.75f * fade, 16);
            }
        }

        // In flight the spike gets a seam and a streak 1.6 radii long behind it, while the mine
        // gets a glowing band; after impact only the spike keeps a highlight.
        if (t >= fire) {
            if (spike) {
                if (t < spikeImpact) {
                    Vec3 at = shotAt(t);
                    spikeHighlight(buffer, cam, camLeft, camUp, at, f, (float) (r * 2.2), 0.7f * fade);
                    FxGeometry.cylinder(buffer, cam, at.subtract(f.scale(r * 1.6)), at, 0.03f, 0.1f, 6,
                            SEAM, BONE, 0f, 0.45f * fade);
                } else if (landed != null) {
                    // hold falls from 1 at spikeImpact to 0 sixteen ticks later.
                    float hold = clamp01(1f - (t - spikeImpact) / 16f);
                    spikeHighlight(buffer, cam, camLeft, camUp, landed.subtract(f.scale(r * 0.9)), f,
                            (float) (r * 2.0), 0.45f * hold * fade);
                }
            } else {
                if (t < venomImpact) {
                    Vec3 at = shotAt(t);
                    FxGeometry.sphereBand(buffer, cam, at, up, (float) (r * 0.62), -0.28f, 0.28f,
                            1, 10, VENOM, SEAM, 0.4f * fade, 0.6f * fade);
                }
            }
        }

        // Impact ring while burst is above 0.03: with k equal to 1 minus burst, the spike ring
        // grows from 0.4 to about 1.9 and the venom ring from 0.3 to about 1.0 as it fades.
        if (burst > 0.03f && landed != null) {
            if (spike) {
                float k = 1f - burst;
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, landed, (float) (0.4 + 1.5 * k), 0.09f,
                        BONE, 0.6f * burst * fade, 22);
            } else {
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, landed, (float) (0.3 + 0.7 * (1f - burst)),
                        0.07f, VENOM, 0.45f * burst * fade, 20);
            }
        }
    }

    /**
     * Dark pass: valve bodies, load bodies, what remains after impact and the debris chips, built
     * from the same helpers and t as renderCore so the two passes line up.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 h = hinge();
        Vec3 w = hingeAxis();
        Vec3 up = shellUp();
        Vec3 f = dir;
        double open = openAngle(t);
        double r = shellRadius();

        // Both valves, mirrored across the hinge plane.
        valve(fog, cam, h, f, w, up, open, r, 0.95f * fade);
        valve(fog, cam, h, f, w, up.scale(-1), open, r, 0.95f * fade);

        // Before firing, the spike rolls slowly with t and the mine churns; both sizes come from
        // roundSize.
        if (t < fire) {
            float ks = roundSize(true, t);
            if (ks > 0.02f) {
                drawSpike(fog, cam, slot(true, t), f, (float) (r * 1.9 * ks), t * 0.25f, 0.95f * fade);
            }
            float kv = roundSize(false, t);
            if (kv > 0.02f) {
                drawVenom(fog, cam, slot(false, t), (float) (r * 0.62 * kv), t, 0.92f * fade,
                        VENOM_DEEP, VENOM);
            }
            // The unchosen round gets sucked back through the hinge.
            float c = commit(t);
            // Runs only after openEnd, so it overlaps the lock phase. Six shards orbit the
            // discarded round's slot, and as commit rises they close in, slide toward the hinge,
            // shorten, and are fully faded at commit 1.
            if (t > openEnd && c < 1f) {
                Vec3 from = slot(!spike, t);
                for (int i = 0; i < 6; i++) {
                    double a = i * (Math.PI / 3.0) + t * 0.12;
                    Vec3 off = w.scale(Math.cos(a) * r * 0.18).add(up.scale(Math.sin(a) * r * 0.18));
                    // The orbit radius of 0.18r shrinks by 1 minus c; at c 0.5 each shard sits
                    // halfway from its shrunken orbit point to the hinge.
                    Vec3 at = from.add(off.scale(1f - c)).lerp(h, c);
                    Vec3 back = h.subtract(at);
                    back = back.lengthSqr() < 1.0E-6 ? f.scale(-1) : back.normalize();
                    FxGeometry.shard(fog, cam, at, at.add(back.scale(r * 0.3 * (1.0 - c * 0.5))), 0.05f,
                            spike ? VENOM_DEEP : BONE_DARK, spike ? VENOM : BONE, 0.9f * (1f - c) * fade);
                }
            }
        }

        if (spike && t >= fire) {
            if (t < spikeImpact) {
                // In flight the spike's roll advances 0.8 per tick instead of 0.25, so it visibly
                // drills.
                drawSpike(fog, cam, shotAt(t), f, (float) (r * 2.2), t * 0.8f, 0.95f * fade);
            } else if (landed != null) {
                // The spike stays lodged at the impact point.
                Vec3 tip = landed.add(f.scale(0.1));
                Vec3 butt = landed.subtract(f.scale(r * 1.9));
                FxGeometry.shard(fog, cam, butt, tip, (float) (r * 0.16), BONE_DARK, BONE, 0.95f * fade);
            }
        } else if (!spike && t >= fire) {
            if (t < venomImpact) {
                drawVenom(fog, cam, shotAt(t), (float) (r * 0.7), t, 0.92f * fade, VENOM_DEEP, VENOM);
            }
        }

        // Both post-impact effects also need landed, which is set only on the strike tick, so a
        // frame whose t has passed the impact tick before onTick strikes draws nothing here.
        if (landed != null && t >= impactTick()) {
            if (spike) {
                // The shockwave: eight shards driven radially out of the stick point.
                float k = clamp01((t - spikeImpact) / 5f);
                float a = 0.9f * (1f - k * 0.5f) * fade;
                // Eight shards at 45 degree steps grow from 35 to 100 percent of a reach of 0.45
                // of the target's height over five ticks, while alpha drops from 0.9 to 0.45 times
                // fade.
                double reach = targetBox.getYsize() * 0.45;
                for (int i = 0; i < 8; i++) {
                    Vec3 out = aroundAim(i * (Math.PI / 4.0));
                    Vec3 tip = landed.add(out.scale(reach * (0.35 + 0.65 * k))).subtract(f.scale(0.15));
                    FxGeometry.shard(fog, cam, landed, tip, 0.06f, SHELL_DARK, BONE, a);
                }
                FxGeometry.disc(fog, cam, landed.subtract(f.scale(0.03)), f.scale(-1),
                        (float) (targetBox.getYsize() * 0.35 * (0.4 + 0.6 * k)), 10,
                        SHELL_DARK, BONE, 0.7f * a, 0.12f * a);
            } else {
                // Venom slide: five sheets (VALVE_RIBS minus 4) lower from the landing point
                // toward the target's floor over eight ticks, each by at least 0.2 and at its own
                // rate.
                float run = clamp01((t - venomImpact) / 8f);
                double drop = Math.max(0.2, landed.y - floorY());
                double wide = Math.max(0.25, targetBox.getXsize() * 0.25);
                for (int i = 0; i < VALVE_RIBS - 4; i++) {
                    // i times 7 mod 5 scrambles the rates, so i 0 to 4 give 0.55, 0.77, 0.99, 0.66
                    // and 0.88 and neighbouring sheets lengthen unevenly; with factors of 1.15 to
                    // 1.59, every sheet reaches the full drop before run hits 1.
                    double rate = 0.55 + (i * 7 % 5) * 0.11;
                    double d = Math.min(drop, drop * run * (0.6 + rate));
                    // Each sheet is one width across, and the sheets sit side by side along the
                    // hinge axis from minus 2.5 to plus 2.5 widths, centred on the landing point.
                    double o0 = (i - 2.5) * wide;
                    double o1 = o0 + wide;
                    Vec3 a0 = landed.add(w.scale(o0)).subtract(0, d, 0);
                    Vec3 b0 = landed.add(w.scale(o1)).subtract(0, d, 0);
                    FxGeometry.wall(fog, cam, a0, b0, (float) d, VENOM_DEEP, VENOM, 0.92f * fade, 0.8f * fade);
                }
                // A pool of three overlapping discs spreads at the feet over 18 ticks, to a radius
                // of 0.7 of the target's width, but never less than 0.35.
                float pool = clamp01((t - venomImpact) / 18f);
                double pr = Math.max(0.35, targetBox.getXsize() * 0.7) * pool;
                Vec3 feet = ground().add(0, 0.02, 0);
                for (int i = 0; i < 3; i++) {
                    Vec3 at = feet.add(w.scale((i - 1) * pr * 0.28)).add(f.scale(i == 1 ? 0 : -pr * 0.18));
                    FxGeometry.disc(fog, cam, at, UP, (float) (pr * (0.72 + i * 0.14)), 12,
                            VENOM_DEEP, VENOM, 0.7f * pool * fade, 0.35f * pool * fade);
                }
            }
        }

        // Fraction of the way from each chip's previous tick position to its current one, clamped
        // so a frame outside the current tick never extrapolates.
        float partial = clamp01(t - age);
        for (Chip c : chips) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            // Landed chips lie along their flat direction; airborne ones point along their
            // velocity, and straight up when nearly still.
            Vec3 along = c.landed && c.flat != null ? c.flat
                    : (c.vel.lengthSqr() < 1.0E-6 ? UP : c.vel.normalize());
            // Chips fade linearly with age, from 0.9 times fade down toward 0 at the end of their
            // life.
            float a = 0.9f * (1f - c.age / (float) c.life) * fade;
            FxGeometry.shard(fog, cam, at.subtract(along.scale(c.size * 0.5)), at.add(along.scale(c.size * 0.6)),
                    c.size * 0.34f, c.wet ? VENOM_DEEP : SHELL_DARK, c.wet ? VENOM : SHELL, a);
        }
    }
}
