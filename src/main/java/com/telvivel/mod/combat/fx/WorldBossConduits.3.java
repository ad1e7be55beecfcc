package com.telvivel.mod.combat.fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class WorldBossConduits {

    /** per-conduit particle rider. */
    private enum Rider { HOOP, EMBERS, WEAVE, BOLT, LEAVES, RIME, CHEVRON, BUBBLES,
                         DUNE, GUST, RUNE, PROCESSION, RUBBLE, WISPS, COIL, INK, GLINT, TWINKLE }

    private record Style(int body, float bodyA, int cur, float curA, int river, int hot, int core,
                         int glow, int deep, int bed, int beamBody, int tube,
                         double speed, double tail, double hw, Rider rider, Motif motif,
                         int every, int gaMul) {}

    /** level multiplier applied to non-attacking conduits while a hush is active. */
    private static float hushK = 1.0F;

    // ── comets ──────────────────────────────────────────────────
    /** An intensity packet flowing down a conduit. */
    private static final class Comet {
        final int ti; double s; final double strength, tail, speedK; final int beat; final boolean front;
        boolean fedEntry, fedJunction;
        /** carriers ride the flow but leave no splash or bloom. */
        final boolean carrier;
        /** bitmask of the feet already passed. */
        long feet;
        Comet(int ti, double strength, double tail, double speedK, int beat, boolean front, boolean carrier) {
            this.ti = ti; this.strength = strength; this.tail = tail; this.speedK = speedK; this.beat = beat; this.front = front; this.carrier = carrier;
        }
    }

    /** A pulse running along one ring arc. */
    private static final class RingPulse {
        final int ti, arc; final double az, dir, limit, d0, strength, speedK, tail; final boolean front;
        double deg; int fed;
        RingPulse(int ti, int arc, double az, double dir, double limit, double d0, double strength, double speedK, double tail, boolean front) {
            this.ti = ti; this.arc = arc; this.az = az; this.dir = dir; this.limit = limit; this.d0 = d0; this.strength = strength; this.speedK = speedK; this.tail = tail; this.front = front;
        }
    }

    private static final class TrunkPulse {
        final int ti, k; final double d0, strength, speedK, tail; final boolean front;
        double w;
        TrunkPulse(int ti, int k, double d0, double strength, double speedK, double tail, boolean front) {
            this.ti = ti; this.k = k; this.d0 = d0; this.strength = strength; this.speedK = speedK; this.tail = tail; this.front = front;
        }
    }

    /** a bright intake pulse on a trunk base. */
    private static final class Bloom {
        final int ti, k; final double strength; int age;
        Bloom(int ti, int k, double strength) { this.ti = ti; this.k = k; this.strength = strength; }
    }

    /** an impact flash where a comet passed one of the conduit's feet. */
    private static final class Splash {
        final int ti; final double s, strength; int age;
        Splash(int ti, double s, double strength) { this.ti = ti; this.s = s; this.strength = strength; }
    }

    /** one rider particle on its conduit. */
    private static final class Part {
        final double s, off; final int life, seed; int age;
        Part(double s, int life, int seed, double off) { this.s = s; this.life = life; this.seed = seed; this.off = off; }
    }

    /** an expand-and-fade glint at a pulse fire point. */
    private static final class Shock {
        final int ti; final boolean ignite; final double strength; int age;
        Shock(int ti, boolean ignite, double strength) { this.ti = ti; this.ignite = ignite; this.strength = strength; }
        /** the ignite strike lasts longer than a regular pulse. */
        int life() { return ignite ? 22 : 16; }
    }

    // ── runtime net ─────────────────────────────────────────────
    private static final class Net {
        final WorldBossConduitGeometry.Geometry g; final WorldBossConduitGeometry.Conduit[] types; final Style[] styles; final Territory terr; final Random rng;
        int tickNow; int phase = 0;
        int igniteTick, fallTick; int drainLen = 100; double dMax; int stage;
        /** tick of the last stage change. */
        int surgeTick = -999;
        /** core health fraction driving the visual levels. */
        double h = 1.0;

        // live state
        final double[] beatAcc; final double[] flowClock; final double[] litReveal;
        final double[] partAcc; final double[] carrierAcc; final int[] beats;
        /** per-conduit effective intensity, gather and gutter state, computed in tickOnce. */
        final double[] lvI, lvG; final boolean[] lvGutter;
        /** per conduit, two arcs of {az, dir, limit, d0}. */
        final double[][] arcs;
        final double[] ringRevealA, ringRevealB; final double[][] trunkReveal;
        final List<Comet> comets = new ArrayList<>();
        final List<RingPulse> ring = new ArrayList<>();
        final List<TrunkPulse> trunk = new ArrayList<>();
        final List<Bloom> blooms = new ArrayList<>();
        final List<Splash> splashes = new ArrayList<>();
        final List<Shock> shocks = new ArrayList<>();
        final List<List<Part>> parts = new ArrayList<>();
        final Map<Integer, Integer> inletLit = new HashMap<>();
        /** carrier comets get descending negative beat ids. */
        private int carrierBeat = -2;

        /** stage change: stamps surgeTick and fires an ignite comet and shock on every conduit. */
        void setStage(int st) {
            stage = st;
            surgeTick = tickNow;
            for (int ti = 0; ti < types.length; ti++) {
                // Stage ignites use beat ids equal to the current beat count, so they share ids
                // with the last regular beat.
                comets.add(new Comet(ti, 1.7, 9.0, 2.0, beats[ti], false, false));
                shocks.add(new Shock(ti, true, 0.8));
            }
        }

        /** drain time in percent of drainLen at a sub-tick partial. */
        double drainTau(double partial) { return (tickNow + partial - fallTick) * 100.0 / drainLen; }

        /** flow speed for a conduit at health hh (slows as health drops). */
        double flowSpeed(int ti, double hh) {
            // Speed falls to 60% of its full value at zero health; health outside 0..1 is clamped.
            return 0.4 * styles[ti].speed() * (0.6 + 0.4 * clamp01(hh));
        }
        /** current-health flow speed. */
        double flowSpeed(int ti) { return flowSpeed(ti, h); }

        double computeDMax() {
            double d = 0.0;
            for (int ti = 0; ti < types.length; ti++) {
                d = Math.max(d, types[ti].length);
                for (int k = 0; k < g.trunkAz.length; k++) {
                    if (terr.trunkOwner[k] != ti || g.trunkAz[k] == types[ti].trunk) continue;
                    // Trunks the conduit owns are reached via the ring, so their far end sets
                    // dMax; the conduit's own trunk is excluded as it continues the main path.
                    d = Math.max(d, dGathered(ti, k) + g.trunks[k].length);
                }
                for (int a = 0; a < 2; a++)
                    d = Math.max(d, arcs[ti][a * 4 + 3] + Math.toRadians(arcs[ti][a * 4 + 2]) * g.ringR);
            }
            return d;
        }

        /** distance from the root to trunk k reached via the ring. */
        double dGathered(int ti, int k) {
            return types[ti].ringEntry + Math.toRadians(terr.ringDist(ti, g.trunkAz[k])) * g.ringR;
        }

        /** 0..1 progress of the drain (0 outside the drain phase). */
        double drainProgress() {
            if (phase != 2) return 0.0;
            return smooth(6.0, 80.0, drainTau(0));
        }

        /** arc-distance of the drain frontier, growing from the root. */
        double dTail(double partial) {
            if (phase != 2) return -1e9;
            double x = clamp01((drainTau(partial) - 6.0) / 74.0);
            // The frontier grows quadratically from tau 6 to 80 and overshoots dMax by 3%, so even
            // the farthest point is fully past the 6-wide maskDrain ramp at the end.
            return dMax * 1.03 * x * x;
        }

        /** how much of a point at arc-distance d survives the drain (1 outside the drain phase). */
        double maskDrain(double d, double partial) {
            if (phase != 2) return 1.0;
            // Points ahead of the frontier by 6 or more survive fully; points behind it fade to
            // zero.
            return smooth(0.0, 6.0, d - dTail(partial));
        }

        /** reveal gate for a point at arc-distance d: 0 before ignition, then shown once the front has passed it. */
        double maskReveal(int ti, double d) {
            if (phase == 0) return 0.0;
            // A litReveal of 1e9 marks a conduit whose front comet has left the end, so the whole
            // conduit shows.
            if (litReveal[ti] >= 1e8) return 1.0;
            // Reveal ramps over the 2 units behind the front's position, so points just ahead of
            // the front stay hidden.
            return smooth(-2.0, 0.0, litReveal[ti] - d);
        }

        // ── beat tempo: slower at low health ──
        double beatPeriod() { return 36 * (1.0 + 0.8 * (1.0 - clamp01(h))); }

        /** true when the drain has fully completed. */
        boolean drained() { return phase == 2 && drainTau(0) > 102; }

        /** computes the per-conduit levels: attackers surge toward full, others are damped by the hush. */
        void levels(double gaT) {
            boolean fall = phase == 2;
            double baseI = fall ? 1.0 : hpIntensity(h);
            double baseG = fall ? 1.0 : hpGathered(h);
            boolean gut = !fall && h <= 0.1;
            for (int ti = 0; ti < types.length; ti++) {
                double i = baseI;
                double gg = baseG;
                boolean gt = gut;
                // Attackers lerp toward full level by the surge weight, and above half weight a
                // gutter is lifted; hush only damps non-attackers.
                if (!fall && !Double.isNaN(gaT) && attacking(types[ti])) {
                    double w = surgeLevel(gaT);
                    i += (1.0 - i) * w;
                    gg += (1.0 - gg) * w;
                    if (w > 0.5) gt = false;
                } else if (!fall && hushActive()) {
                    i *= hushK;
                    gg *= hushK;
                }
                lvI[ti] = i;
                lvG[ti] = gg;
                lvGutter[ti] = gt;
            }
        }

        /** whether the regular beat is held: during an attacker's surge window, or under a deep hush. */
        boolean beatBlocked(int ti, double gaT) {
            // An attacker's beat is held from gaT 20 up to but not including 190, whatever the
            // hush.
            if (!Double.isNaN(gaT) && attacking(types[ti])) return gaT >= 20.0 && gaT < 190.0;
            // A hush blocks beats only when its multiplier is below 0.5.
            return hushActive() && hushK < 0.5F;
        }

        // ── per-tick ────────────────────────────────────────────
        /** advance one game tick. */
        void tickOnce() {
            // tickNow advances even before ignition so drain and surge timing stay on the same
            // clock.
            tickNow++;
            // Once drained, only tickNow advances; every list and level freezes.
            if (phase == 0 || drained()) return;
            double gaT = gaTime(0.0F);
            levels(gaT);
            boolean fall = phase == 2;
            double prog = drainProgress();
            double boost = fall ? 1.0 + 3.0 * prog : 1.0;
            for (int ti = 0; ti < types.length; ti++) flowClock[ti] += flowSpeed(ti) * boost;
            // beats start 44 ticks after ignition and stop during the drain
            if (!fall && tickNow - igniteTick > 44) {
                for (int ti = 0; ti < types.length; ti++) {
                    // Beat period runs from 36 ticks at full health up to 64.8 at zero health.
                    beatAcc[ti] += 1.0 / beatPeriod();
                    if (beatAcc[ti] < 1.0) continue;
                    beatAcc[ti] -= 1.0;
                    beats[ti]++;
                    int k = beats[ti];
                    // a guttering conduit skips every third beat
                    if ((!lvGutter[ti] || k % 3 != 2) && !beatBlocked(ti, gaT)) {
                        double strength = (lvGutter[ti] ? 0.6 : 1.0) * (0.85 + 0.15 * hash01(k, 11L));
                        shocks.add(new Shock(ti, false, strength));
                        Style st = styles[ti];
                        for (int j = 0; j < st.every(); j++) {
                            Comet c = new Comet(ti, strength, st.tail() * (lvGutter[ti] ? 0.85 : 1.0), 1.0, k, false, false);
                            // Trailing comets start at negative arc-length, 2.2 apart, e.g.
                            // every=3 gives s = 0, -2.2, -4.4, so they enter the conduit on later
                            // ticks.
                            c.s = -j * 2.2; // extra comets trail behind the lead one
                            // only the lead comet feeds the rings
                            if (j > 0) { c.fedJunction = true; c.fedEntry = true; }
                            comets.add(c);
                        }
                    }
                }
            }
            tickCarriers(gaT, fall);
            boolean hush = hushActive();
            for (var it = comets.iterator(); it.hasNext(); ) {
                Comet c = it.next();
                WorldBossConduitGeometry.Conduit cd = types[c.ti];
                double v = flowSpeed(c.ti) * c.speedK;
                boolean front = c.front;
                // Path kind 2 segments run 1.6 times faster.
                if (cd.path.kindAt(c.s) == 2) v *= 1.6;
                if (fall) v *= boost;
                c.s += v;
                if (front) litReveal[c.ti] = Math.max(litReveal[c.ti], c.s);
                // regular comets feed the rings only when not guttering, draining or hushed
                boolean renew = front || (!lvGutter[c.ti] && !fall && !hush);
                if (renew && !c.fedEntry && c.s >= cd.ringEntry) { c.fedEntry = true; spawnRing(c, 0); }
                if (renew && !c.fedJunction && c.s >= cd.junction) { c.fedJunction = true; spawnRing(c, 1); }
                // splash once per foot passed (at most 64 feet tracked)
                for (int fi = 0; fi < cd.feet.length && fi < 64; fi++) {
                    // Feet at index 64 or above never splash, since the loop stops there and a
                    // long mask holds only 64 bits.
                    long bit = 1L << fi;
                    if ((c.feet & bit) != 0) continue;
                    if (c.s < cd.feet[fi]) continue;
                    c.feet |= bit;
                    // Splashes are capped at eight per conduit on average; further feet still get
                    // marked passed, so they never splash later.
                    if (!c.carrier && (c.strength * lvI[c.ti]) > 0.3 && splashes.size() < 8 * types.length) splashes.add(new Splash(c.ti, cd.feet[fi], c.strength));
                }
                // A comet is removed only after its whole tail has passed the conduit's end.
                if (c.s - c.tail > cd.length) {
                    if (!c.carrier) bloom(c.ti, g.trunkIndex(cd.trunk), c.strength);
                    if (front) litReveal[c.ti] = 1e9;
                    it.remove();
                }
            }
            for (var it = ring.iterator(); it.hasNext(); ) {
                RingPulse r = it.next();
                double v = flowSpeed(r.ti) * 1.15 * r.speedK * boost;
                r.deg += Math.toDegrees(v / g.ringR);
                if (r.front) revealRing(r.ti, r.arc, Math.min(r.deg, r.limit));
                // hand off to each owned trunk the pulse has reached
                for (int k = 0; k < g.trunkAz.length; k++) {
                    if ((r.fed & 1 << k) != 0 || g.trunkAz[k] == types[r.ti].trunk || terr.trunkOwner[k] != r.ti) continue;
                    // Angle from this arc's start to trunk k, measured in the arc's running
                    // direction; adding 720 keeps the argument positive before the modulo, so a
                    // dir of -1 still gives 0..360.
                    double dd = WorldBossConduitGeometry.pyMod((g.trunkAz[k] - r.az) * r.dir + 720, 360);
                    if (!(dd <= r.deg && dd <= r.limit)) continue;
                    // The fed bit is set even when a hush suppresses the trunk pulse, so a hushed
                    // pulse never hands off to that trunk later; the int mask only covers trunk
                    // indices below 32.
                    r.fed |= 1 << k;
                    if (!hush || r.front) trunk.add(new TrunkPulse(r.ti, k, r.d0 + Math.toRadians(dd) * g.ringR, r.strength, r.speedK, r.tail, r.front));
                }
                // The pulse is removed once its tail, converted from arc length to degrees, has
                // cleared the arc limit, not when its head reaches it.
                if (r.deg - Math.toDegrees(r.tail / g.ringR) > r.limit) {
                    if (r.front) revealRing(r.ti, r.arc, 1e9);
                    it.remove();
                }
            }
            for (var it = trunk.iterator(); it.hasNext(); ) {
                TrunkPulse q = it.next();
                double v = flowSpeed(q.ti) * 1.15 * q.speedK * boost;
                q.w += v;
                if (q.front) trunkReveal[q.ti][q.k] = Math.max(trunkReveal[q.ti][q.k], q.w);
                if (q.w - q.tail > g.trunks[q.k].length) {
                    bloom(q.ti, q.k, q.strength);
                    if (q.front) trunkReveal[q.ti][q.k] = 1e9;
                    it.remove();
                }
            }
            for (var it = blooms.iterator(); it.hasNext(); ) if (++it.next().age >= 18) it.remove();
            for (var it = splashes.iterator(); it.hasNext(); ) if (++it.next().age >= 14) it.remove();
            for (var it = shocks.iterator(); it.hasNext(); ) { Shock s = it.next(); if (++s.age >= s.life()) it.remove(); }
            for (int ti = 0; ti < types.length; ti++) tickRider(ti, fall, gaT);
        }

        /** latch the furthest revealed extent of a ring arc. */
        void revealRing(int ti, int arc, double deg) { if (arc == 0) ringRevealA[ti] = Math.max(ringRevealA[ti], deg); else ringRevealB[ti] = Math.max(ringRevealB[ti], deg); }

        /** spawns a ring pulse on arc 0 (entry) or 1 (junction), unless draining or the arc is empty. */
        void spawnRing(Comet c, int arc) {
            if (phase == 2) return;
            int o = arc * 4; double[] a = arcs[c.ti];
            // An arc with limit zero or less spawns nothing.
            if (a[o + 2] <= 0) return;
            // Front pulses get 25% more strength and a longer tail of 9 instead of 7.
            ring.add(new RingPulse(c.ti, arc, a[o], a[o + 1], a[o + 2], a[o + 3], c.strength * (c.front ? 1.25 : 1.0), c.speedK, c.front ? 9.0 : 7.0, c.front));
        }

        void bloom(int ti, int k, double strength) {
            // A negative trunk index is skipped, so a comet ending on a trunk that trunkIndex
            // cannot resolve blooms nothing.
            if (k < 0) return;
            // Only the first bloom per conduit and trunk is recorded; the key ti*64+k stays unique
            // while k is below 64.
            inletLit.putIfAbsent(ti * 64 + k, tickNow);
            blooms.add(new Bloom(ti, k, strength));
        }

        /** during an attack surge (gaT 40..150), non-particle attackers emit a stream of carrier comets. */
        void tickCarriers(double gaT, boolean fall) {
            if (Double.isNaN(gaT) || fall) return;
            for (int ti = 0; ti < types.length; ti++) {
                Style st = styles[ti];
                if (!attacking(types[ti]) || particleRider(st.rider())) continue;
                if (gaT < 40.0 || gaT > 150.0) continue;
                // Carriers accumulate gaMul/36 per tick; with gaMul 2 that is one carrier every 18
                // ticks across the 40..150 window.
                carrierAcc[ti] += st.gaMul() / 36.0;
                // The while loop lets a gaMul above 36 emit several carriers in one tick.
                while (carrierAcc[ti] >= 1.0) {
                    carrierAcc[ti] -= 1.0;
                    // The speed factor cancels flowSpeed, so carriers move a fixed 2.2 per tick
                    // (times 1.6 on kind-2 path segments) regardless of health.
                    Comet c = new Comet(ti, 0.6, st.tail(), 2.2 / Math.max(1e-6, flowSpeed(ti)), carrierBeat--, false, true);
                    c.fedJunction = true; c.fedEntry = true;
                    comets.add(c);
                }
            }
        }

        /** ages the conduit's rider particles and spawns new ones on its lit span. */
        void tickRider(int ti, boolean fall, double gaT) {
            List<Part> list = parts.get(ti);
            for (var it = list.iterator(); it.hasNext(); ) { Part p = it.next(); if (++p.age >= p.life) it.remove(); }
            if (fall || phase == 0) return;
            Style st = styles[ti]; Rider rider = st.rider();
            // spawn rate and cap scale with the conduit's levels
            double rate = switch (rider) { case EMBERS -> 0.9; case RIME -> 0.24; case BUBBLES -> 0.15; case WISPS -> 0.08; case TWINKLE -> 0.3; default -> 0.0; };
            int cap = switch (rider) { case EMBERS -> 40; case RIME -> 27; case BUBBLES, WISPS -> 9; case TWINKLE -> 15; default -> 0; };
            if (rate <= 0) return;
            rate *= (lvGutter[ti] ? 0.5 : 1.0) * (0.4 + 0.6 * lvI[ti]);
            // during an attacker's surge, more particles, kept behind the surge front
            double maxS = Double.MAX_VALUE;
            if (!Double.isNaN(gaT) && attacking(types[ti]) && gaT >= 22 && gaT <= 160) {
                rate *= st.gaMul(); cap *= st.gaMul();
                // New particles stay below the surge front so they never appear ahead of it.
                maxS = surgeFront(types[ti], gaT);
            }
            partAcc[ti] += rate;
            while (partAcc[ti] >= 1.0) {
                partAcc[ti] -= 1.0;
                // Particles beyond the cap are dropped while the accumulator is still drained, so
                // the surplus does not build up.
                if (list.size() >= cap) break;
                double s = litS(ti, maxS); if (Double.isNaN(s)) break;
                int life = switch (rider) { case EMBERS -> 22 + rng.nextInt(15); case RIME -> 36 + rng.nextInt(17); case BUBBLES -> 14 + rng.nextInt(7); case WISPS -> 60 + rng.nextInt(31); default -> 14 + rng.nextInt(11); };
                list.add(new Part(s, life, rng.nextInt(1 << 30), -0.45 + 0.9 * rng.nextDouble()));
            }
        }

        /** picks a random arc-length between seamEnd and min(length, maxS) that is revealed and
         * not drained; NaN after 6 misses. */
        double litS(int ti, double maxS) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            double hi = Math.min(cd.length, maxS);
            // No span is left when maxS or length does not exceed seamEnd.
            if (hi <= cd.seamEnd) return Double.NaN;
            for (int i = 0; i < 6; i++) {
                double s = cd.seamEnd + (hi - cd.seamEnd) * rng.nextDouble();
                // Six random tries keep the cost bounded when little of the conduit is revealed or
                // surviving.
                if (maskReveal(ti, s) > 0.5 && maskDrain(s, 0) > 0.5) return s;
            }
            return Double.NaN;
        }
    }

}
