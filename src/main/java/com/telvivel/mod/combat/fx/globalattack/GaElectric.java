/*
 * Draws the electric variant of a global attack as jagged bolts, rings, shells and shards. The
 * constructor passes the base class a name, a four-colour palette, a convulse reaction, a 1.10
 * factor, chain routing and a row of numbers. Stream and bloom key their bolts to the stream seed,
 * core and overcharge to the core seed and k.t, and the timed phases use the shared clock:
 * eruption, floor ring and chain links from 120, then the re-strike, impact and second wave from
 * 128, and residue from 134 to 186. Mixing a seed with the floored clock holds each bolt's shape
 * steady until the clock value changes, then re-rolls it.
 */
package com.telvivel.mod.combat.fx.globalattack;

import com.telvivel.mod.rig.RigGestures;

import net.minecraft.world.phys.Vec3;

/** Electric attack type with chain routing. Stream: branching arc along the stream,
 *  re-struck every 3 time units at a varying reach. */
final class GaElectric extends GaType {

    GaElectric() {
        super("electric",
            GaPalette.of(0xFFFFFFFF, 0xFFFFF06A, 0xFFF2B21E, 0xFF5E4204),
            RigGestures.Reaction.CONVULSE, 1.10f, Route.CHAIN,
            39, 162, 88, 104, 64, 32, 16, 20, 28);
    }

    @Override public void bloom(GaCtx c, GaStream s, double b) {
        // Brightness at or below 0.003 draws nothing.
        if (b <= 0.003) return;
        // The fork shape changes once per whole time unit; for example, seed 5 at t = 10.7 gives
        // 155 + 10 = 165.
        long seedBase = s.seed * 31L + (long) Math.floor(c.t);
        // Lightning falls from above onto the source, then forks below it.
        net.minecraft.world.phys.Vec3 side = GaShared.perp(s.dir).scale(3.0);
        // The upper bolt starts 4 units up and 3 units to the side of the source, across the
        // stream direction. The lower fork drops 2.5 units and leans 1.5 units to the opposite
        // side.
        GaShared.bolt(c.add, c, s.src.add(0,4.0,0).add(side), s.src, seedBase, 0.4, p.hot(), 0.90*b, 6, 1.6);
        GaShared.bolt(c.add, c, s.src, s.src.add(0,-2.5,0).subtract(side.scale(0.5)), seedBase+1, 0.30, p.core(), 0.70*b, 4, 1.0);
    }

    @Override public void stream(GaCtx c, GaStream s, double b) {
        streamRibbon(c.add, c, s, 10, 0.6, 0.35, p.glow(), p.glow(), 0.30*b, true);
        // Before leaveAt the clamp holds the step at 0, so the first strike reaches one sixth of
        // the way.
        double since = Math.max(0.0, c.t - s.leaveAt);
        int step = (int) Math.floor(since / 3.0);
        // For example, since = 7.5 gives step 2 and frac (2 % 6 + 1) / 6 = 0.5, so the arc reaches
        // halfway. The reach cycles from 1/6 to the full stream every 18 units.
        double frac = ((step % 6) + 1) / 6.0;
        long seed = s.seed * 977L + step;
        net.minecraft.world.phys.Vec3 a = s.at(0), z = s.at(frac);
        // The last argument grows by 0.03 for each unit of bolt length.
        GaShared.bolt(c.add, c, a, z, seed, 0.12*c.lineScale, p.hot(), b, 10, 0.5 + 0.03*a.distanceTo(z));
        net.minecraft.world.phys.Vec3 mid = a.lerp(z, 0.5);
        // The side branch leaves from the midpoint, pushed sideways by 35% of the bolt length and
        // down by 15%.
        net.minecraft.world.phys.Vec3 off = GaShared.perp(z.subtract(a).normalize()).scale(0.35 * a.distanceTo(z)).add(0, -0.15*a.distanceTo(z), 0);
        GaShared.bolt(c.add, c, mid, mid.add(off), seed+7, 0.08*c.lineScale, p.core(), 0.7*b, 5, 0.3);
    }

    @Override public void core(GaCtx c, GaCore k) {
        // Brightness is capped at 1, so spine alpha never exceeds 0.85 * alpha.
        double f = k.alpha, e = Math.min(1, k.bright);
        // formation: plasma shell and a ring of corona spines around the core
        GaShared.shell(c.add, c, k.c, k.out, 0.45*k.r, 3, 8, p.hot(), p.hot(), 0.95*f, 0.95*f);
        for (int i = 0; i < k.n(6); i++) {
            // Spines are 60 degrees apart and turn slowly with k.t. Even and odd spines tilt to
            // opposite sides of out.
            double ang = 2*Math.PI*i/6.0 + k.t*0.04;
            net.minecraft.world.phys.Vec3 d = k.inPlane(ang).scale(0.8).add(k.out.scale(i%2==0?0.6:-0.6)).normalize();
            GaShared.shard(c.add, c, k.c.add(d.scale(0.3*k.r)), k.c.add(d.scale(1.1*k.r)), 0.09*k.r, p.core(), p.hot(), 0.85*f*e);
        }
        // A cage of rotating rings that tightens as the clench rises.
        double ringR = lerp(1.2, 0.9, k.clench) * k.r;
        // One hoop for each of out, u and v, each turned about out by an angle that grows with
        // k.t.
        net.minecraft.world.phys.Vec3[] planes = {k.out, k.u, k.v};
        for (net.minecraft.world.phys.Vec3 n : planes)
            GaShared.hoop(c.add, c, k.c, GaShared.rotAxis(n, k.out, k.t*0.03), ringR, 0.10*k.full, p.glow(), 0.75*f, 16);
        // While clenched, the spark seed re-rolls every unit instead of every two, so the sparks
        // flicker twice as fast.
        long every = k.clench > 0 ? 1 : 2;
        long seed = k.seed*131L + (long) Math.floor(k.t/every);
        for (int i = 0; i < k.n(6); i++) {
            net.minecraft.world.phys.Vec3 d = new net.minecraft.world.phys.Vec3(
                srnd(seed, i*3), srnd(seed, i*3+1), srnd(seed, i*3+2));
            // A near-zero random vector cannot be normalized, so out is used instead.
            d = d.lengthSqr() < 1e-6 ? k.out : d.normalize();
            GaShared.bolt(c.add, c, k.c.add(d.scale(0.45*k.r)), k.c.add(d.scale(ringR)),
                seed+i, 0.05*k.full, p.hot(), 0.9*f, 5, 0.18*k.r);
        }
    }

    @Override public void overcharge(GaCtx c, GaCore k) {
        double f = k.alpha;
        // The overcharge cage is wider than the core cage at the same clench.
        double ringR = lerp(1.35, 1.0, k.clench) * k.r;
        // q lies on the diagonal between u and v. Turning each axis 45 degrees about it sets these
        // hoops askew from the core's hoops.
        net.minecraft.world.phys.Vec3 q = k.u.add(k.v).normalize();
        net.minecraft.world.phys.Vec3[] planes = {
            GaShared.rotAxis(k.out,q,Math.PI/4), GaShared.rotAxis(k.u,q,Math.PI/4), GaShared.rotAxis(k.v,q,Math.PI/4)};
        for (net.minecraft.world.phys.Vec3 n : planes)
            GaShared.hoop(c.add, c, k.c, n, ringR, 0.09*k.full, p.glow(), 0.6*f, 16);
        long seed = k.seed*733L + (long) Math.floor(k.t);
        // Exactly four sparks are drawn, not scaled by k.n, and they re-roll once per unit.
        for (int i = 0; i < 4; i++) {
            net.minecraft.world.phys.Vec3 d = new net.minecraft.world.phys.Vec3(
                srnd(seed, i*3), srnd(seed, i*3+1), srnd(seed, i*3+2));
            d = d.lengthSqr() < 1e-6 ? k.u : d.normalize();
            GaShared.bolt(c.add, c, k.c.add(d.scale(0.5*k.r)), k.c.add(d.scale(ringR)),
                seed+i, 0.05*k.full, p.core(), 0.8*f, 5, 0.2*k.r);
        }
    }

    @Override public void erupt(GaCtx c, GaCore k, double lim) {
        double t = c.t - 120;
        // The eruption lasts only 4 units from 120.
        if (t < 0 || t > 4) return;
        double u = t/4.0; long seed = k.seed*17L + (long) Math.floor(c.t);
        int n = dn(8, lim);
        for (int i = 0; i < n; i++) {
            double ang = 2*Math.PI*i/n;
            net.minecraft.world.phys.Vec3 d = k.inPlane(ang).scale(0.85).add(k.out.scale(0.4)).normalize();
            // Each bolt starts 0.5 full from the centre, and its far end grows outward through ss
            // over u. Alpha falls linearly, so at t = 2 it is 0.9 * 0.5 = 0.45.
            GaShared.bolt(c.add, c, k.c.add(d.scale(0.5*k.full)), k.c.add(d.scale(4.0*k.full * ss(0,.4,u))),
                          seed+i, 0.07*k.full+0.03, p.hot(), 0.9*(1-u), 5, 0.4*k.full);
        }
    }

    @Override public void carrier(GaCtx c, GaRing ring, double lim) {
        double t = c.t - 120;
        if (t < 0 || t > 11) return;
        // The ring radius is the mean radial distance of the targets' feet, or 25.75 when there
        // are no targets.
        double r = 0; for (GaTarget tg : c.targets) r += c.radialOf(tg.feet);
        r = c.targets.isEmpty() ? 25.75 : r / c.targets.size();
        // The floor ring fades in over the first 2 units and out from 8 to 11,
        // with an extra flash between 8 and 9.
        double storm = 0.35 * ss(0,2,t) * (1 - ss(8,11,t)) * lim;
        double flash = (t >= 8 && t < 9) ? 0.3 : 0;
        // The ring sits 0.03 above the floor and spans a full circle in 64 pieces.
        GaShared.arcFlat(c.add, c, new net.minecraft.world.phys.Vec3(c.axisX, c.yFloor()+0.03, c.axisZ),
                         r, 0.5, 0, 2*Math.PI, p.glow(), storm + flash, 64);
    }

    private void curvedBolt(GaCtx c, GaTarget tg, long seed, double fade) {
        // A bolt arcs in from the source over one quadratic Bezier to the arrival point.
        GaShared.solveP1(c, tg);
        // solveP1 must run first, because arrival and the curve both read tg.p1.
        net.minecraft.world.phys.Vec3 end = GaShared.arrival(tg, tg.p1);
        net.minecraft.world.phys.Vec3 prev = tg.src;
        // Eight segments at u steps of 0.125. The jitter is zero at the ends and peaks at 0.35 at
        // u = 0.5.
        for (int i = 1; i <= 8; i++) {
            double u = i / 8.0;
            net.minecraft.world.phys.Vec3 q = c.keepOut(GaShared.bez2(tg.src, tg.p1, end, u));
            if (i < 8) {                      // a little jitter; the tip stays true
                double j = 0.35 * Math.sin(Math.PI * u);
                q = q.add(srnd(seed, i*3)*j, srnd(seed, i*3+1)*j, srnd(seed, i*3+2)*j);
            }
            // Each segment is drawn twice, first as a wide dim glow and then as a narrow bright
            // core.
            GaShared.segment(c.add, c, prev, q, 0.32, p.glow(), 0.30*fade);
            GaShared.segment(c.add, c, prev, q, 0.11, p.hot(), 1.00*fade);
            prev = q;
        }
    }

    @Override public void strike(GaCtx c, GaTarget tg, double lim) {
        double t = c.t - 120;
        if (t < 0 || t > 11) return;
        int n = c.targets.size();
        // idx is -1 when the target is not in the list, and such a target draws no link.
        int idx = c.targets.indexOf(tg);
        // The last target only wraps around to the first while 3+ targets remain.
        boolean gone = idx < 0 || n < 2 || (idx >= n - 1 && n < 3);
        if (!gone) {
            // Each target chains into the next one in the list.
            GaTarget nxt = c.targets.get((idx+1) % n);
            net.minecraft.world.phys.Vec3 a = tg.center(), b = nxt.center();
            // The link shape re-rolls every 2 units.
            long ls = tg.seed*53L + (long) Math.floor(c.t/2);
            if (t < 8) {
                // With four targets, the links appear at 121.75, 123.5, 125.25 and 127, all before
                // the bright phase at 128.
                double shown = 120 + 7.0 * (idx+1) / n;          // links appear one after another
                if (c.t >= shown) GaShared.bolt(c.add, c, a, b, ls, 0.10, p.core(), 0.40, 8, 0.6);
            } else
                GaShared.bolt(c.add, c, a, b, ls, 0.14, p.hot(), 1.0-(t-8)/3.0, 8, 0.6);
        }
        if (t >= 8 && t < 11)                  // the re-strike at 128: a curved bolt per target
            curvedBolt(c, tg, tg.seed*7L + (long) Math.floor(c.t), 1.0 - (t-8)/3.0);
    }

    @Override public net.minecraft.world.phys.Vec3[] head(GaCtx c, GaTarget tg) {
        double t = c.t - 120;
        // Returns null outside 127 to 129. Otherwise it gives two points on the line toward the
        // source, at the ward radius and 3 units beyond it, or straight up when there is no
        // source.
        if (t < 7 || t > 9) return null;
        net.minecraft.world.phys.Vec3 ctr = tg.center();
        net.minecraft.world.phys.Vec3 d = tg.src == null ? GaShared.UP : tg.src.subtract(ctr).normalize();
        return new net.minecraft.world.phys.Vec3[]{ ctr.add(d.scale(tg.wardR())), ctr.add(d.scale(tg.wardR()+3.0)) };
    }

    @Override public void impact(GaCtx c, GaTarget tg, double lim, Vec3 side) {
        double t = c.t - 128;
        if (t < 0 || t > 6) return;
        double u = t/6.0; long seed = tg.seed*19L + (long) Math.floor(c.t);
        net.minecraft.world.phys.Vec3 ctr = tg.center().add(side);
        int bolts = dn(2, lim);
        for (int i = 0; i < bolts; i++) {
            // The two bolts sit at opposite angles offset by the target index. The first tilts up
            // by 0.35 h and the second down by 0.25 h, and each spans from ctr - d to ctr + d.
            double ang = Math.PI*i + tg.index;
            net.minecraft.world.phys.Vec3 d = new net.minecraft.world.phys.Vec3(
                Math.cos(ang)*0.5*tg.w, (i==0? 0.35:-0.25)*tg.h, Math.sin(ang)*0.5*tg.w);
            GaShared.bolt(c.add, c, ctr.subtract(d), ctr.add(d), seed+i, 0.06, p.hot(), 0.9*(1-u), 4, 0.2+0.1*tg.w);
        }
    }

    @Override public void secondWave(GaCtx c, GaTarget tg) {
        double since = c.t - 128;
        if (since < 0 || since > 3) return;
        net.minecraft.world.phys.Vec3 top = tg.top();
        // A bolt falls 40 units onto the target's top and fades over 3 units.
        GaShared.bolt(c.add, c, top.add(0, 40, 0), top, tg.seed*3L + (long) Math.floor(c.t), 0.22, p.hot(), 1.0-since/3.0, 10, 3.0);
    }

    @Override public void residue(GaCtx c, GaTarget tg, double lim) {
        double t = c.t - 134;
        if (t < 0 || t > 52) return;
        double rf = resFade(c.t);
        // small bolts spark on the target in a short pulse every 8 units
        double pulse = (t % 8);
        // Each spark lasts 1.6 of every 8 units and re-seeds once per pulse. The last pulse starts
        // at t = 40.
        if (t <= 42 && pulse < 1.6) {          // sparking stops after 42 units
            long seed = tg.seed*41L + (long) Math.floor(t/8);
            net.minecraft.world.phys.Vec3 ctr = tg.center();
            for (int i = 0; i < dn(2, lim); i++) {
                net.minecraft.world.phys.Vec3 d = new net.minecraft.world.phys.Vec3(
                    srnd(seed, i*3)*0.5*tg.w, srnd(seed, i*3+1)*0.4*tg.h, srnd(seed, i*3+2)*0.5*tg.w);
                // Within a pulse, alpha falls from 0.7 * rf to 0 as pulse goes from 0 to 1.6.
                GaShared.bolt(c.add, c, ctr.subtract(d), ctr.add(d), seed+i, 0.04, p.core(), 0.7*rf*(1-pulse/1.6), 4, 0.15);
            }
        }
        // The floor ring fades linearly over the 52 units. Its radius is 0.55 w + 0.7, so a target
        // of width 1 gets 1.25.
        double f = clamp01(t / 52.0);
        GaShared.ringFlat(c.add, c, tg.feet.add(0,0.025,0), 0.55*tg.w + 0.7, 0.4, p.glow(), 0.3*(1-f)*lim, 12);
    }
}
