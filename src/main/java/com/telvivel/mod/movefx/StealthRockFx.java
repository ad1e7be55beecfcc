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
 * STEALTH ROCK -- six jagged stone wedges tear out of the earth around the caster one
 * after another, rise to hover above their scars, then arc across to the target and
 * settle into a slowly turning hexagonal ring that locks with a pulse and chimes.
 *
 * Main-colour core ({@link #renderCore}), shadow ({@link #renderDark}).
 */
final class StealthRockFx extends AbstractMoveFx {

    // ═══════════════════════════════════════════════════════════════════════════
    // PALETTE
    // ═══════════════════════════════════════════════════════════════════════════
    private static final int SLATE        = 0xFF5C6673;   // stone wedge
    private static final int SLATE_DARK   = 0xFF2A3038;   // weathered stone
    private static final int SHADOW       = 0xFF13171C;   // shadowed heel of each wedge
    private static final int GLINT        = 0xFFF2F8FF;   // crystal glint
    private static final int COLD         = 0xFFAFC8E0;   // scar rings / links / hex band
    private static final int GRIT         = 0xFF6E6A62;   // flung grit
    private static final int DIRT         = 0xFF4B4136;   // churned soil

    // ═══════════════════════════════════════════════════════════════════════════
    // THE VOLLEY -- the stones tear out, rise, fly; the hex locks; then lingers
    // ═══════════════════════════════════════════════════════════════════════════
    private static final int STONES         = 6;
    private static final int FIRST_TEAR     = 1;
    private static final int TEAR_SPACING   = 2;     // gap between successive tear-outs
    private static final int RISE_TICKS     = 11;    // birth lift: the torn stone settles into its hover
    private static final int BIRTH_TICKS    = 4;     // the tear-up burst from the scar
    private static final int CROSS_START    = 16;    // when the volley is thrown
    private static final int SET_TICK       = 32;    // the hex locks
    private static final int HOLD_END       = 48;    // last tick the locked hex chimes

    private static final float SET_PULSE_TICKS = 20; // lattice settle-pulse after the lock

    // ═══════════════════════════════════════════════════════════════════════════
    // HOVER
    // ═══════════════════════════════════════════════════════════════════════════
    private static final double ORBIT_SPEED  = 0.022; // hex rotation per tick
    private static final double TUMBLE_SPEED = 0.020; // the stone's own slow spin

    // ═══════════════════════════════════════════════════════════════════════════
    // DRAG -- trails behind each stone in flight
    // ═══════════════════════════════════════════════════════════════════════════
    private static final int   TRAIL_POINTS = 7;     // flight-trail sample count
    private static final float TRAIL_STEP   = 1.7F;  // ticks between trail samples
    private static final float TRAIL_OUT    = 10;    // ticks the trails take to fade after the lock

    // ═══════════════════════════════════════════════════════════════════════════
    // SCARS -- each torn scar lives on as a fading lit crack in the earth
    // ═══════════════════════════════════════════════════════════════════════════
    private static final int   SCAR_LIFE = 30;       // ticks the scar holds
    private static final int   SCAR_LIPS = 6;        // stone lips banked around the scar

    // ═══════════════════════════════════════════════════════════════════════════
    // GEOMETRY
    // ═══════════════════════════════════════════════════════════════════════════
    private static final int BAND_SIDES = 40;        // segments in the hex band

    /**
     * One stone. It starts buried under its scar, tears up out of the ground, rises to
     * a hover point above it, then arcs over to its slot on the hex orbit.
     */
    private static final class Stone {
        Vec3   tear;      // the torn scar on the ground
        Vec3   hover;     // hover point above the scar
        double slot;      // orbit angle on the hex
        double orbitR;    // the stone's stand-off from the hex centre
        double lift;      // per-stone height above the hex plane
        float  hx;        // radial half-extent (thin)
        float  hy;        // burial depth / half-height
        float  nose;      // the point, far out along the spin axis
        float  tail;      // the blunt heel behind
        float  barb;      // the ragged broken shoulder, off-axis
        double yaw;       // spin seed
        double bobPhase;  // hover bob offset
        Vec3   axisU;     // local wedge axis (spins with yaw) -- randomised so stones read distinct
        Vec3   axisV;     // local barb direction (orthogonal to axisU)
        int    born;      // tick the stone is torn free
    }

    private static final class Scar {
        Vec3  at;
        int   born;
        float radius;
        float[] lip;      // per-lip height, seeded -- the torn earth banks up around the scar
    }

    private final List<Stone> stones = new ArrayList<>();
    private final List<Scar>  scars  = new ArrayList<>();

    // ── the ground ──────────────────────────────────────────────────────────
    private final double groundY;
    private final Vec3   home;        // ground point under the caster

    // ── the hex ─────────────────────────────────────────────────────────────
    private final Vec3   ringCenter;
    private final double ringY;
    private final double ringR;

    // ── loop milestones (ticks since cast) ──────────────────────────────────
    private final int tearSpacing;
    private final int riseTicks;
    private final int crossStart;
    private final int crossTicks;
    private final int setTick;
    private final int holdEnd;
    private boolean  set;

    StealthRockFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.home = new Vec3(source.x, groundY, source.z);

        // shorter moves compress the timeline, keeping a fixed tail after the lock
        int flightToSet = Math.min(SET_TICK, Math.max(12, duration - 14));
        // The throw comes 8 ticks before the lock, capped at CROSS_START and never earlier than
        // tick 3. With flightToSet 16, crossStart = max(3, min(16, 8)) = 8.
        crossStart = Math.max(3, Math.min(CROSS_START, flightToSet - 8));
        setTick    = flightToSet;
        // the crossing runs from crossStart to setTick
        crossTicks = Math.max(6, setTick - crossStart);
        int stagger = Math.max(1, crossStart - 1);
        // All six tear-outs must fit before the throw. With crossStart 8, stagger is 7 and 7 / 6 =
        // 1, so the stones are born on ticks 1 to 6.
        tearSpacing = Math.max(1, Math.min(TEAR_SPACING, stagger / STONES));
        // The rise must outlast the BIRTH_TICKS burst by at least one tick so the rise ease has a
        // non-zero span, and it is capped so a stone settles by the throw.
        riseTicks = Math.max(BIRTH_TICKS + 1, Math.min(RISE_TICKS, crossStart - 1));
        // The chimes run at least 4 ticks past the lock even when the duration is shorter.
        holdEnd = Math.max(setTick + 4, Math.min(HOLD_END, duration));

        ringCenter = new Vec3(this.targetCenter.x, groundY, this.targetCenter.z);
        // The hex floats at target height while ringCenter stays on the ground, so anything drawn
        // at hex height adds ringY - groundY to ringCenter.
        ringY = targetBox.maxY + 0.6;   // the hex hangs above the target

        // ringR depends on the stones' orbitR, so the stones must be built first.
        buildStones();

        // hex band radius = mean stand-off of the stones
        double sR = 0;
        for (Stone s : stones) sR += s.orbitR;
        ringR = sR / STONES;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // BUILD -- scars are placed on an ellipse around the caster; each stone gets a
    // random shape, orientation and a slot on the hex orbit.
    // ═══════════════════════════════════════════════════════════════════════════
    private void buildStones() {
        double sz = Math.max(1.0, targetBox.getSize());
        // The orbit stand-off is never under 4.5 blocks, however small the target.
        double cScatter = Math.max(4.5, sz * 3.2);

        // flat axis perpendicular to the move direction
        Vec3 sideways = new Vec3(-dir.z, 0, dir.x);

        for (int i = 0; i < STONES; i++) {
            Stone s = new Stone();

            // torn points spaced evenly around the caster, squashed along dir
            double rowAng = i * (Math.PI * 2.0 / STONES) + 0.35;
            double rowDist = sz * (0.9 + rnd.nextDouble() * 0.6);
            s.tear = home.add(sideways.scale(Math.cos(rowAng) * rowDist))
                         .add(dir.scale(Math.sin(rowAng) * rowDist * 0.7));

            s.hx = (float) (sz * 0.20 * (0.85 + rnd.nextDouble() * 0.3));
            s.nose = (float) (sz * 0.85 * (0.85 + rnd.nextDouble() * 0.3));
            s.tail = (float) (sz * 0.55 * (0.85 + rnd.nextDouble() * 0.3));
            s.barb = (float) (sz * 0.45 * (0.85 + rnd.nextDouble() * 0.3));
            // The wedge starts buried deep enough that its nose and barb stay under the ground.
            s.hy = Math.max(s.nose, s.barb);

            s.yaw = rnd.nextDouble() * Math.PI * 2.0;
            s.bobPhase = rnd.nextDouble() * Math.PI * 2.0;
            s.lift = sz * (0.15 + rnd.nextDouble() * 0.55);

            // hex slots spread evenly around the ring
            s.slot = rowAng;
            // Stand-offs cycle through 0.80, 1.02 and 1.24 of cScatter, giving three nested radii
            // that repeat twice around the ring.
            s.orbitR = cScatter * (0.8 + (i % 3) * 0.22);

            // each stone tears free on its own offset
            s.born = FIRST_TEAR + i * tearSpacing;
            s.hover = s.tear.add(0, sz * (1.5 + rnd.nextDouble() * 0.7), 0);

            // randomise the wedge orientation so stones read as distinct shapes
            Vec3 u = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5,
                              rnd.nextDouble() - 0.5).normalize();
            // When u is nearly vertical, the up vector is swapped for the x axis so the cross
            // product does not collapse to zero before it is normalised.
            Vec3 ref = Math.abs(u.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            s.axisU = u;
            s.axisV = u.cross(ref).normalize();

            stones.add(s);
        }
    }

    // clamped smoothstep
    private double ease(double k) {
        // Clamping lets callers pass raw tick ratios outside 0 to 1 without overshooting.
        double c = Math.max(0, Math.min(1, k));
        return c * c * (3 - 2 * c);
    }

    // orbit position of a hex slot at tick t: turning slowly, bobbing gently
    private Vec3 orbitPos(Stone s, float t) {
        double a = s.slot + t * ORBIT_SPEED;
        // The bob is ±0.22 blocks, on top of each stone's own lift.
        double y = ringY + s.lift + Math.sin(t * 0.06 + s.bobPhase) * 0.22;
        return new Vec3(ringCenter.x + Math.cos(a) * s.orbitR, y, ringCenter.z + Math.sin(a) * s.orbitR);
    }

    // The one place a stone's position is computed, so particles and trails sit on it:
    // buried -> tear-up -> rise to hover -> arc over to its orbit slot.
    private Vec3 stonePos(Stone s, float t) {
        // At dt of 0 or less the stone is still buried, so it stays under the scar until its born
        // tick.
        float dt = t - s.born;
        // This matches the end of the tear-up: at k = 1, -hy + 2hy + 0.05 = hy + 0.05, so the rise
        // starts with no jump.
        Vec3 tearCentre = s.tear.add(0, s.hy + 0.05, 0);
        // pre-tear: buried under the scar
        if (dt <= 0) return s.tear.add(0, -s.hy, 0);
        if (dt < BIRTH_TICKS) {
            // the tear-up: bursts out of the scar
            double k = ease(dt / BIRTH_TICKS);
            return s.tear.add(0, -s.hy + (s.hy * 2 + 0.05) * k, 0);
        }
        // rise from the scar to the hover point
        Vec3 settle = tearCentre.lerp(s.hover, ease((dt - BIRTH_TICKS) / (double) riseTicks));
        if (t < crossStart) return settle;                      // hangs there
        double k = ease((t - crossStart) / (double) crossTicks);
        // The orbit slot moves while the stone flies, so the stone lands on the rotating slot at k
        // = 1 with no snap at setTick.
        Vec3 flyB = settle.lerp(orbitPos(s, t), k);              // toward its orbit slot
        // sin(πk) is zero at both ends, so the 1.1-block bow adds height only mid-flight.
        return flyB.add(0, Math.sin(Math.PI * k) * 1.1, 0);      // bows up through the cross
    }

    // trail strength: full until setTick, then fades out over TRAIL_OUT ticks
    private float trailOut(float t) {
        // At setTick this gives 1, and at setTick + 10 it gives 0.
        return Math.max(0, Math.min(1, (setTick + TRAIL_OUT - t) / TRAIL_OUT));
    }

    @Override
    protected void onTick() {
        // the stand: stomp and the first crack of stone
        if (age == 1) {
            stompSelf(0.0F);
            sound(home, SoundEvents.RAVAGER_STEP, 0.9F, 0.35F);
            sound(home, SoundEvents.DEEPSLATE_BREAK, 0.9F, 0.45F);
            traumaNear(0.14F, 26);
        }
        // ── caster's window: gathering the volley ─────────────────────────
        if (age <= crossStart) {
            gatherSelf(0.6F);
        }
        // ── stones rising ─────────────────────────────────────────────────
        for (Stone s : stones) {
            // tearOut runs on the exact born tick, so each scar and its burst are made once per
            // stone.
            if (age == s.born) tearOut(s);
            // while rising, stones shed dust along the same stonePos() curve
            if (age > s.born && age < crossStart && age % 2 == 0) {
                Vec3 at = stonePos(s, age);
                // falling dust below the rock
                puff(at.subtract(0, s.hy, 0), new Vec3(0, -0.02, 0).add(jitter(0.02)),
                     22 + rnd.nextInt(10), 0.26F, 0.03F, DIRT, 0.24F);
                mote(at.add(jitter(s.hx * 0.9)), jitter(0.03).add(0, -0.02, 0), 12 + rnd.nextInt(6),
                     0.045F * scale, COLD, SLATE, 0.004F, 0.94F);
            }
        }
        // the volley is thrown
        if (age == crossStart) {
            thrustSelf(0.0F);
            sound(home, SoundEvents.STONE_FALL, 0.9F, 0.40F);
            sound(home, SoundEvents.BREEZE_SHOOT, 0.7F, 0.45F);
            sound(home, SoundEvents.GRAVEL_BREAK, 0.7F, 0.35F);
        }
        // ── in flight: occasional stone sounds and grit from a random stone ─
        if (age > crossStart && age < setTick) {
            if (age % 5 == 0) {
                // Each tick picks a stone at random, so the same stone may sound twice.
                Stone flier = stones.get(rnd.nextInt(STONES));
                sound(stonePos(flier, age), SoundEvents.STONE_FALL, 0.45F,
                        0.35F + rnd.nextFloat() * 0.20F);
            }
            // grit kicked off a stone as it spins
            if (age % 2 == 0) {
                Stone s = stones.get(rnd.nextInt(STONES));
                Vec3 at = stonePos(s, age);
                puff(at.add(jitter(s.hx)), jitter(0.02).add(0, -0.015, 0), 26 + rnd.nextInt(12),
                     0.30F, 0.035F, GRIT, 0.22F);
            }
        }
        // ── formation: the hex locks ───────────────────────────────────────
        if (age >= setTick && !set) {
            set = true;
            sound(ringCenter, SoundEvents.ANVIL_LAND, 0.55F, 0.45F);
            sound(ringCenter, SoundEvents.DEEPSLATE_BREAK, 0.9F, 0.50F);
            sound(ringCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 0.55F);
            traumaNear(0.16F, 28);
            // the lock flares over every stone's slot
            for (Stone s : stones) {
                Vec3 at = orbitPos(s, age);
                for (int i = 0; i < 4; i++) {
                    mote(at.add(jitter(s.hx * 1.2)), jitter(0.05).add(0, -0.02, 0),
                         16 + rnd.nextInt(10), 0.055F * scale, GLINT, COLD, 0.006F, 0.95F);
                }
            }
        }
        // A chime plays on every seventh tick after the lock, up to holdEnd.
        if (set && age % 7 == 0 && age <= holdEnd) {
            Stone lit = stones.get(rnd.nextInt(STONES));
            sound(orbitPos(lit, age), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35F,
                  1.1F + rnd.nextFloat() * 0.5F);
            // occasional glint as a stone catches the light
            mote(orbitPos(lit, age).add(jitter(lit.hx)), jitter(0.02), 14,
                 0.05F * scale, GLINT, COLD, 0.0F, 0.95F);
        }
    }

    private void tearOut(Stone s) {
        // leave the torn scar in the earth, banked up with stone lips
        Scar sc = new Scar();
        // The scar sits 0.12 above the ground so its ring is not buried in the terrain.
        sc.at = new Vec3(s.tear.x, groundY + 0.12, s.tear.z);
        sc.born = age;
        sc.radius = s.hx * 2.4F;
        sc.lip = new float[SCAR_LIPS];
        for (int i = 0; i < sc.lip.length; i++) sc.lip[i] = 0.30F + rnd.nextFloat() * 0.20F;
        scars.add(sc);

        sound(s.tear, SoundEvents.STONE_BREAK, 0.85F, 0.45F + rnd.nextFloat() * 0.2F);
        sound(s.tear, SoundEvents.GRAVEL_BREAK, 0.6F, 0.4F);
        traumaNear(0.07F, 22);                            // small shake per tear

        // a ring of flung soil
        for (int i = 0; i < 7; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(s.tear.add(out.scale(s.hx * 1.3)).add(0, 0.08, 0),
                 out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.05, 0),
                 28 + rnd.nextInt(14), 0.34F, 0.05F, DIRT, 0.36F);
        }
        // chips thrown up from the scar
        for (int i = 0; i < 8; i++) {
            mote(s.tear.add(jitter(s.hx)), jitter(0.07).add(0, 0.10 + rnd.nextDouble() * 0.08, 0),
                 16 + rnd.nextInt(10), 0.05F * scale, COLD, SLATE, 0.02F, 0.94F);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // LIGHT CORE -- scar rings, formation links and the locked hex
    // ═══════════════════════════════════════════════════════════════════════════
    @Override
    protected void renderCore(VertexConsumer vc, Vec3 ctr, Vector3f xa, Vector3f ya, float t) {
        renderScarLight(vc, ctr, t);
        renderFormation(vc, ctr, xa, ya, t);
        renderSetPulse(vc, ctr, xa, ya, t);
    }

    // ── each torn scar: a lit ring that widens and dims ──────────────────────
    private void renderScarLight(VertexConsumer vc, Vec3 ctr, float t) {
        for (Scar sc : scars) {
            // Scars only exist from their born tick, so a negative local only appears if render
            // time lags the tick. Both bounds skip the scar outside its 30-tick life.
            float local = (t - sc.born) / (float) SCAR_LIFE;
            if (local < 0 || local >= 1) continue;
            float a = 1.0F - local;
            float flare = 1.0F + local * 1.4F;                       // the ring widens as it fades
            FxGeometry.ring(vc, ctr, sc.at.x, sc.at.y, sc.at.z,
                            sc.radius * flare, 0.16F * scale, COLD, 0.30F * a * fade, 16);
        }
    }

    // ── the formation: links between stones, then the hex band ──────────────
    private void renderFormation(VertexConsumer vc, Vec3 ctr, Vector3f xa, Vector3f ya, float t) {
        // nothing links until the volley is thrown
        if (t < crossStart) return;
        float link = Math.max(0, Math.min(1, (t - crossStart) / crossTicks));
        // a line ties consecutive stones together so they read as one formation
        for (int i = 0; i < stones.size(); i++) {
            Stone a = stones.get(i);
            Stone b = stones.get((i + 1) % stones.size());
            // This skips a pair until both of its stones are torn free. It matters only if
            // crossStart comes before the last birth.
            if (t < a.born || t < b.born) continue;
            // Links follow stonePos, so they stretch with the stones through the flight and then
            // turn with the hex.
            Vec3 pa = stonePos(a, t);
            Vec3 pb = stonePos(b, t);
            FxGeometry.segment(vc, ctr, xa, ya, pa, pb, 0.05F * scale, COLD, 0.30F * link * fade);
        }
        if (t < setTick) return;
        // once locked: a breathing, turning band around the hex
        float ter = 0.18F + 0.14F * (float) Math.sin(t * 0.09);      // slow breathe
        // The band turns at ORBIT_SPEED, matching the stones' orbit rotation.
        double spin = t * ORBIT_SPEED;
        Vec3 prev = bandPoint(spin);
        for (int i = 1; i <= BAND_SIDES; i++) {
            Vec3 nxt = bandPoint(spin + i * (2 * Math.PI / BAND_SIDES));
            FxGeometry.segment(vc, ctr, xa, ya, prev, nxt, 0.10F * scale, COLD, ter * fade);
            prev = nxt;
        }
    }

    // one point on the circular band above the hex
    private Vec3 bandPoint(double a) {
        double y = ringY + 0.30;
        return new Vec3(ringCenter.x + Math.cos(a) * ringR, y, ringCenter.z + Math.sin(a) * ringR);
    }

    // ── the lock's settle-pulse: rings expanding out as the hex seals ────────
    private void renderSetPulse(VertexConsumer vc, Vec3 ctr, Vector3f xa, Vector3f ya, float t) {
        if (t < setTick) return;
        // The pulse runs from 1 at the lock down to 0 twenty ticks later. Below 0.03 nothing is
        // drawn.
        float spring = Math.max(0, 1.0F - (t - setTick) / SET_PULSE_TICKS);  // snaps out, dies quickly
        if (spring <= 0.03F) return;
        // one ring at hex height and one on the ground, both spreading outward
        float f = 1.0F - spring;
        // The upper ring grows from 2.2 to 2.2 + ringR as the pulse dies.
        double band = 2.2 + f * ringR;
        FxGeometry.ring(vc, ctr, ringCenter.x, ringY + 0.10, ringCenter.z,
                        (float) band, 0.40F * scale, COLD, 0.45F * spring * fade, 30);
        FxGeometry.ring(vc, ctr, ringCenter.x, groundY + 0.05, ringCenter.z,
                        (float) (1.6 + f * (ringR + 1.5)), 0.50F * scale, SLATE,
                        0.30F * spring * fade, 30);
        // a camera-facing glint ring at hex height
        MoveFxDraw.camRing(vc, ctr, xa, ya, ringCenter.add(0, ringY - groundY, 0),
                           (float) (1.8 + f * 3.4), 0.22F * scale, GLINT, 0.35F * spring * fade, 26);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // SHADOW -- the stone wedges, their trails, and the scar lips
    // ═══════════════════════════════════════════════════════════════════════════
    @Override
    protected void renderDark(VertexConsumer vc, Vec3 ctr, Vector3f xa, Vector3f ya, float t) {
        renderScarLips(vc, ctr, t);
        float tFade = trailOut(t);
        for (Stone s : stones) {
            if (t < s.born) continue;
            Vec3 at = stonePos(s, t);
            double sp = s.yaw + t * TUMBLE_SPEED;                                 // slow tumble
            Vec3 au = rotateY(s.axisU, sp);
            Vec3 av = rotateY(s.axisV, sp);
            // the wedge: nose, heel and two barbs
            FxGeometry.shard(vc, ctr, at, at.add(au.scale(s.nose)), s.hx, SLATE_DARK, SLATE, 0.95F * fade);
            // The heel is half as thick as the wedge and shaded darker, so the back of the stone
            // reads as shadow.
            FxGeometry.shard(vc, ctr, at, at.subtract(au.scale(s.tail)), s.hx * 0.5F, SHADOW, SLATE_DARK, 0.95F * fade);
            FxGeometry.shard(vc, ctr, at, at.add(av.scale(s.barb)), s.hx * 0.6F, SLATE_DARK, SLATE, 0.95F * fade);
            FxGeometry.shard(vc, ctr, at, at.subtract(av.scale(s.barb)), s.hx * 0.6F, SLATE_DARK, SLATE, 0.95F * fade);
            // trail: the stone's own past positions, each sample sagging slightly lower
            if (tFade > 0) {
                Vec3[] wicks = new Vec3[TRAIL_POINTS];
                for (int i = 0; i < TRAIL_POINTS; i++) {
                    // Samples are clamped to the born tick so a young stone's trail bunches at the
                    // scar instead of reaching into the buried position.
                    float back = Math.max(s.born, t - i * TRAIL_STEP);
                    // Each older sample drops 0.03 further, so the sixth one sags 0.18 blocks.
                    wicks[i] = stonePos(s, back).subtract(0, i * 0.03, 0);
                }
                FxGeometry.ribbon(vc, ctr, xa, ya, wicks, s.hx * 1.5F, s.hx * 0.25F,
                                  DIRT, GRIT, 0.34F * tFade * fade, 0.0F);
            }
        }
    }

    // ── the torn scars: shadowed lips bank up, then fade out ─────────────────
    private void renderScarLips(VertexConsumer vc, Vec3 ctr, float t) {
        for (Scar sc : scars) {
            float local = (t - sc.born) / (float) SCAR_LIFE;
            if (local < 0 || local >= 1) continue;
            float a = 1.0F - local;
            for (int i = 0; i < sc.lip.length; i++) {
                // Adding the born tick to the angle turns each scar's lip pattern differently.
                double ang = i * (Math.PI * 2.0 / sc.lip.length) + sc.born;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Lips rise from 0.7 of the radius to 1.15 of it, so they lean outward over the
                // rim.
                Vec3 base = sc.at.add(out.scale(sc.radius * 0.7));
                Vec3 lip = sc.at.add(out.scale(sc.radius * 1.15)).add(0, sc.lip[i], 0);
                FxGeometry.shard(vc, ctr, base, lip, sc.radius * 0.18F, SLATE_DARK, SLATE, 0.85F * a * fade);
            }
        }
    }

    private static Vec3 rotateY(Vec3 v, double a) {
        double cs = Math.cos(a), sn = Math.sin(a);
        return new Vec3(v.x * cs - v.z * sn, v.y, v.x * sn + v.z * cs);
    }
}
