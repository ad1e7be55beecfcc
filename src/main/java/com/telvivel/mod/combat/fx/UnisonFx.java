/*
 * Draws one animated effect per "uni_*" id by picking a private routine and sending its geometry
 * through FxGeometry into the given VertexConsumer. render matches the id, works out a horizontal
 * forward vector from yaw, and passes the style, camera basis, anchor point p, scale, alpha a and
 * time t on to that routine. Each routine computes positions, sizes and fades from t alone, so the
 * same t always yields the same frame. No state is kept between calls.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Unison typing FX keyed by "uni_*" ids. Ids without a match return false. */
final class UnisonFx {
    private UnisonFx() {}

    /**
     * Checks run top to bottom and the first substring match wins, so an id holding two keys, such
     * as "uni_bond_fire", draws bond. Because contains is used, a key can sit anywhere in the id.
     * A null id throws a NullPointerException.
     */
    static boolean render(String id, FxStyle style, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float yaw, float scale, float a, float t) {
        String s = id;
        // The forward vector on the ground plane is (-sin yaw, cos yaw), so yaw 0 gives (0, 1) and
        // points along +z. It is only used by the directional routines.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        if (s.contains("uni_bond")) { bond(style, c, cam, r, u, p, scale, a, t); return true; }
        if (s.contains("uni_fighting")) { rush(style, c, cam, r, u, p, fx, fz, scale, a, t); return true; }
        if (s.contains("uni_psychic")) { seize(style, c, cam, r, u, p, scale, a, t); return true; }
        if (s.contains("uni_flying")) { skyfall(style, c, cam, r, u, p, scale, a, t); return true; }
        if (s.contains("uni_ground")) { riftline(style, c, cam, r, u, p, fx, fz, scale, a, t); return true; }
        if (s.contains("uni_rock")) { volley(style, c, cam, r, u, p, fx, fz, scale, a, t); return true; }
        if (s.contains("uni_ghost")) { tether(style, c, cam, r, u, p, scale, a, t); return true; }
        if (s.contains("uni_fire")) { immolation(style, c, cam, r, u, p, fx, fz, scale, a, t); return true; }
        if (s.contains("uni_water")) { tidalSweep(style, c, cam, r, u, p, yaw, scale, a, t); return true; }
        if (s.contains("uni_grass")) { thornbind(style, c, cam, r, u, p, scale, a, t); return true; }
        if (s.contains("uni_electric")) { arcLance(style, c, cam, r, u, p, fx, fz, scale, a, t); return true; }
        if (s.contains("uni_ice")) { glacialNova(style, c, cam, r, u, p, scale, a, t); return true; }
        if (s.contains("uni_poison")) { miasma(style, c, cam, r, u, p, scale, a, t); return true; }
        if (s.contains("uni_bug")) { swarmLatch(style, c, cam, r, u, p, fx, fz, scale, a, t); return true; }
        if (s.contains("uni_dragon")) { wyrmSweep(style, c, cam, r, u, p, yaw, scale, a, t); return true; }
        if (s.contains("uni_dark")) { eclipseDrag(style, c, cam, r, u, p, scale, a, t); return true; }
        if (s.contains("uni_steel")) { orbital(style, c, cam, r, u, p, scale, a, t); return true; }
        if (s.contains("uni_fairy")) { astralCircle(style, c, cam, r, u, p, scale, a, t); return true; }
        if (s.contains("uni_normal")) { apexBurst(style, c, cam, r, u, p, scale, a, t); return true; }
        // Returning false tells the caller that nothing was drawn for this id.
        return false;
    }

    private static void bond(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        // (t*.15)%2 makes the star radius cycle every 13.3 units of t. At t=10 the radius is
        // (1.4+1.5)*scale, and at t=14 it drops back to (1.4+0.1)*scale. The ground ring uses a
        // modulus of 3, so its 20-unit cycle drifts out of step with the star.
        FxGeometry.starBurst(c, cam, r, u, p.x, p.y + .8 * scale, p.z, (1.4f + (t * .15f) % 2f) * scale, .5f * scale, 8, st.glow(), 0xffff_fff0, a, t * .2f);
        FxGeometry.ring(c, cam, p.x, p.y + .06, p.z, (.6f + (t * .15f) % 3f) * scale, .2f * scale, st.core(), .7f * a, 32);
    }

    private static void rush(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, double fx, double fz, float scale, float a, float t) {
        // The bolt starts 4*scale behind p and ends 6*scale ahead of it, rising by 0.1*scale.
        Vec3 s = new Vec3(p.x - fx * 4 * scale, p.y + scale, p.z - fz * 4 * scale);
        Vec3 e = new Vec3(p.x + fx * 6 * scale, p.y + 1.1 * scale, p.z + fz * 6 * scale);
        // The (long) seed only changes when t*3 crosses an integer, so the jagged shape holds for
        // a third of a unit of t. The second bolt adds 7 to get a different shape, and its ends
        // are shifted by an offset that scale does not affect.
        FxGeometry.bolt(c, cam, r, u, s, e, (long) (t * 3f), .22f * scale, st.core(), a, 6);
        FxGeometry.bolt(c, cam, r, u, s.add(0, .4, 0), e.add(0,-.3,0), (long) (t*3+7), .16f*scale, st.glow(), a*.8f, 6);
        FxGeometry.starBurst(c, cam, r, u, e.x, e.y, e.z, 1.4f * scale, .4f * scale, 5, st.glow(), 0xffff_fff0, a, t * .3f);
    }

    private static void seize(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        double y = p.y + 1.6 * scale;
        FxGeometry.puff(c, cam, r, u, p.x, y, p.z, .9f * scale, 0xff14_0020, st.accent(), a, 18);
        // The three rings are a third of a cycle apart. As k goes from 0 to 1 the radius shrinks
        // from 5.4*scale to 0.4*scale while alpha k*a rises, so each ring brightens as it closes
        // in.
        for (int i = 0; i < 3; i++) { float k = (t*.06f + i*.33f) % 1; FxGeometry.ring(c, cam, p.x, y, p.z, (5f*(1-k)+.4f)*scale, .18f*scale, st.glow(), k*a, 40); }
        // The 16 sparks keep fixed angle steps of 0.9 rad that turn with -t*.15. Each spark's
        // radius 5(1-k)*scale and its alpha both fall to zero, pulling it inward to the centre.
        for (int i = 0; i < 16; i++) { float k = (t*.05f + i*.06f) % 1; double ang = i*.9 - t*.15, rad = 5f*(1-k)*scale; FxGeometry.spark(c, cam, r, u, p.x + Math.cos(ang)*rad, y, p.z + Math.sin(ang)*rad, .12f*scale, st.core(), st.glow(), a*(1-k)); }
    }

    private static void skyfall(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        // k repeats every 5 units of t. The falling ring drops from 6*scale above p to ground
        // level while widening from 1.5 to 3.5 times scale.
        float k = (t*.2f) % 1f;
        FxGeometry.ring(c, cam, p.x, p.y + 6f * (1f - k) * scale, p.z, (1.5f + k*2f) * scale, .3f * scale, st.glow(), a, 40);
        // With m=(t*.25)%5, alpha is max(0, .7-m/5)*a. At m=2.5 that is 0.2*a, and from m=3.5 on
        // it is clamped to 0 while the ring keeps growing.
        FxGeometry.ring(c, cam, p.x, p.y + .06, p.z, (1f + (t*.25f)%5f) * scale, .34f * scale, st.core(), Math.max(0f,.7f-((t*.25f)%5f)/5f)*a, 44);
    }

    private static void riftline(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, double fx, double fz, float scale, float a, float t) {
        // The line reaches full length once t reaches 12.5 and stays there.
        float len = Math.min(1f, t * .08f);
        for (int i = 0; i < 9; i++) {
            // i/9.0*9 reduces to i, so the spikes stand at 0 to 8*scale*len along the forward
            // vector. Their heights cycle 1.8, 2.6 and 3.4 times scale.
            double d = i/9.0*9*scale*len, x=p.x+fx*d, z=p.z+fz*d, h=(1.8+(i%3)*.8)*scale;
            Vec3 b=new Vec3(x,p.y,z); FxGeometry.spike(c, cam, r, u, b, b.add(0,h,0), .28f*scale, st.core(), st.glow(), a);
        }
    }
    private static void volley(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, double fx, double fz, float scale, float a, float t) {
        // sp spreads the six puffs from -0.625 to +0.625 rad by rotating the forward vector.
        // sin(k*3.14) lifts each puff along an arc that peaks at 1.5*scale halfway through its
        // 8*scale flight.
        for (int i=0;i<6;i++) { float k=(t*.08f+i*.16f)%1; double sp=(i-2.5)*.25, dx=fx*Math.cos(sp)-fz*Math.sin(sp), dz=fx*Math.sin(sp)+fz*Math.cos(sp), d=k*8*scale; FxGeometry.puff(c, cam, r, u, p.x+dx*d, p.y+1.2*scale+Math.sin(k*3.14)*1.5*scale, p.z+dz*d, (.5f+k*.4f)*scale, st.core(), st.glow(), a*(1-k*.5f), 8); }
    }

    private static void tether(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        // 1.2566... is 2π/5, so the five tendrils are evenly spaced and turn slowly with t*.03.
        // The arc from -3.14 to 3.14 rad spans roughly a full circle around them.
        for (int i=0;i<5;i++) { double an=i*1.2566370614359172+t*.03; FxGeometry.tendril(c, cam, r, u, p.x, p.y+1*scale, p.z, 4*scale, .6f, (float)an, .12f*scale, 0xffc8_b0ff, st.glow(), a, 8);}        FxGeometry.arc(c, cam, p.x, p.y + 1.0 * scale, p.z, t * .2f, -3.14f, 3.14f, 3.5f * scale, .5f * scale, st.glow(), a * .5f, 32);
    }
    private static void immolation(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, double fx, double fz, float scale, float a, float t) {
        // The tongue direction is the same for every i: forward with a 0.3 upward lift,
        // normalized. The ten tongues sit from 0 to 5.4*scale ahead, and their lengths swing
        // between 1.5 and 3.5 times scale, out of phase with each other.
        for (int i=0;i<10;i++) { double d=i/10.0*6*scale; Vec3 up=new Vec3(fx,.3,fz).normalize(); FxGeometry.flameTongueDir(c, cam, r, u, p.x+fx*d, p.y+1*scale, p.z+fz*d, up, (2.5f+(float)Math.sin(t*.2+i))*scale, .5f*scale, st.core(), st.glow(), a, t*.4f+i); }
    }
    private static void tidalSweep(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float yaw, float scale, float a, float t) {
        // Both arcs are centred on yaw, with radii that grow and reset every 20 units of t. The
        // upper arc is narrower (±1.1 rad against ±1.3) and starts 0.6*scale closer in.
        FxGeometry.arc(c, cam, p.x, p.y+.8*scale, p.z, yaw, -1.3f, 1.3f, (3f+(t*.15f)%3f)*scale, 1.2f*scale, st.glow(), a, 28);
        FxGeometry.arc(c, cam, p.x, p.y+1.4*scale, p.z, yaw, -1.1f, 1.1f, (2.4f+(t*.15f)%3f)*scale, 1f*scale, st.core(), a*.7f, 24);
    }
    private static void thornbind(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        // Growth g reaches 1 at about t=14.3, after which tendril length stays at 2.6*scale.
        float g = Math.min(1f,t*.07f);
        // 0.5235... is π/6, which places twelve roots on a circle of radius 3.5*scale, each
        // tendril angled from its root plus a slow drift.
        for(int i=0;i<12;i++){ double an=i*0.5235987755982988, rad=3.5*scale; Vec3 b=new Vec3(p.x+Math.cos(an)*rad,p.y,p.z+Math.sin(an)*rad); FxGeometry.tendril(c, cam, r, u, b.x,b.y,b.z,2.6f*scale*g,.5f,(float)(an+t*.05),.12f*scale,st.core(),st.glow(),a,6); }
    }
    private static void arcLance(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, double fx, double fz, float scale, float a, float t) {
        Vec3 s=new Vec3(p.x,p.y+1.2*scale,p.z), e=new Vec3(p.x+fx*9*scale,p.y+1.2*scale,p.z+fz*9*scale);
        // The seeds are spaced by 13, so the three bolts between the same endpoints take different
        // shapes. The shapes change each time t*4 crosses an integer.
        for(int i=0;i<3;i++) FxGeometry.bolt(c, cam, r, u, s, e, (long)(t*4+i*13), .16f*scale, st.core(), a, 10);
        FxGeometry.starBurst(c, cam, r, u, s.x,s.y,s.z,1f*scale,.3f*scale,6,st.glow(),0xffff_fff0,a,t*.3f);
    }
    private static void glacialNova(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        float g=Math.min(1,t*.07f);
        // Radii alternate 2 and 3 times scale around twelve π/6 steps. Each tip leans outward by
        // 0.3, an offset that scale does not affect, and rises to 2.2*scale*g.
        for(int i=0;i<12;i++){ double an=i*0.5235987755982988, rad=(2+(i%2))*scale; Vec3 b=new Vec3(p.x+Math.cos(an)*rad,p.y,p.z+Math.sin(an)*rad); FxGeometry.spike(c, cam, r, u, b, b.add(Math.cos(an)*.3,2.2*scale*g,Math.sin(an)*.3), .24f*scale, st.core(), 0xffff_ffff, a); }
        FxGeometry.ring(c, cam, p.x, p.y+.06, p.z, (1+(t*.2f)%4f)*scale, .25f*scale, st.glow(), .7f*a, 40);
    }
    private static void miasma(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        // The radii cycle through 1, 1.8, 2.6, 3.4 and 4.2 times scale, and each puff bobs ±0.4
        // with its own phase. The low 0.35 alpha keeps the overlapping puffs from saturating.
        for(int i=0;i<18;i++){ double an=i*.9+t*.02, rad=(1+(i%5)*.8)*scale, bob=(float)Math.sin(t*.1+i)*.4f; FxGeometry.puff(c, cam, r, u, p.x+Math.cos(an)*rad, p.y+.5*scale+bob, p.z+Math.sin(an)*rad, (.7f+(i%3)*.3f)*scale, st.glow(), st.accent(), a*.35f, 12); }
    }
    private static void swarmLatch(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, double fx, double fz, float scale, float a, float t) {
        // (-fz, fx) is perpendicular to the forward vector. Sway is scaled by (1-k), so the sparks
        // weave widely near p and close onto the centre line as they reach 7*scale.
        for(int i=0;i<36;i++){ float k=(t*.05f+i*.03f)%1; double d=k*7*scale, sway=Math.sin(t*.2+i*2)*1.5*scale; FxGeometry.spark(c, cam, r, u, p.x+fx*d-fz*sway*(1-k), p.y+1.2*scale+Math.sin(i+t*.1)*scale, p.z+fz*d+fx*sway*(1-k), .1f*scale, st.core(), st.glow(), a*(1-k*.5f)); }
    }
    private static void wyrmSweep(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float yaw, float scale, float a, float t) {
        FxGeometry.arc(c, cam, p.x, p.y+1.4*scale, p.z, yaw, -1.4f, 1.4f, 6f*scale, 1.2f*scale, st.core(), a, 30);
        // The forward vector is recomputed here because render passes this routine yaw, not fx and
        // fz.
        double fx=-Math.sin(yaw), fz=Math.cos(yaw);
        // (i/9.0-.5)*1.6 fans the ten tongues evenly from -0.8 to +0.8 rad around forward. Each
        // starts 2*scale out along its own direction.
        for(int i=0;i<10;i++){ double an=(i/9.0-.5)*1.6, dx=fx*Math.cos(an)-fz*Math.sin(an), dz=fx*Math.sin(an)+fz*Math.cos(an); FxGeometry.flameTongueDir(c, cam, r, u, p.x+dx*2*scale,p.y+1.4*scale,p.z+dz*2*scale,new Vec3(dx,.1,dz).normalize(),3.5f*scale,.5f*scale,st.core(),st.glow(),a,t*.5f+i); }
    }
    private static void eclipseDrag(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        // The negative time factor spins this star the opposite way to the others.
        FxGeometry.starBurst(c, cam, r, u, p.x,p.y+1.4*scale,p.z,2.6f*scale,.9f*scale,5,st.glow(),0xff12_0018,a,-t*.1f);
        // These sparks converge like seize's, but their angles stay fixed, so they travel straight
        // inward instead of spiralling.
        for(int i=0;i<16;i++){ float k=(t*.05f+i*.06f)%1; double an=i*.9, rad=5f*(1-k)*scale; FxGeometry.spark(c, cam, r, u, p.x+Math.cos(an)*rad,p.y+1.4*scale,p.z+Math.sin(an)*rad,.14f*scale,st.core(),st.glow(),a*(1-k)); }
    }
    private static void orbital(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        // A vertical spike 10*scale tall stands on p. This routine uses no t-based term, so its
        // shape does not move.
        FxGeometry.spike(c, cam, r, u, new Vec3(p.x,p.y,p.z), new Vec3(p.x,p.y+10f*scale,p.z), .18f*scale, 0xffff_ffff, st.glow(), a);
        FxGeometry.ring(c, cam, p.x, p.y + .06, p.z, 2.4f*scale,.12f*scale, st.core(), a, 40);
        FxGeometry.ring(c, cam, p.x, p.y + .06, p.z, 1.2f*scale,.1f*scale, st.accent(), a, 28);
    }
    private static void astralCircle(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        // 0.7853... is π/4, giving eight small stars on a radius-3*scale circle that turns with
        // t*.05. Each star's spin equals its own angle.
        for(int i=0;i<8;i++){ double an=i*0.7853981633974483+t*.05; FxGeometry.starBurst(c, cam, r, u, p.x+Math.cos(an)*3*scale,p.y+1.2*scale,p.z+Math.sin(an)*3*scale,.7f*scale,.25f*scale,5,0xffff_f0ff,st.glow(),a,(float)an); }
        FxGeometry.ring(c, cam, p.x, p.y+1.2*scale, p.z, 3f*scale,.2f*scale,st.glow(),.7f*a,40);
    }
    private static void apexBurst(FxStyle st, VertexConsumer c, Vec3 cam, Vector3f r, Vector3f u, Vec3 p, float scale, float a, float t) {
        // The radius cycles from 2 to 6 times scale every 33.3 units of t. The ground ring cycles
        // from 1 to 6 times scale every 25.
        FxGeometry.starBurst(c, cam, r, u, p.x,p.y+1.2*scale,p.z,(2+(t*.12f)%4f)*scale,.6f*scale,10,0xffff_ffff,st.glow(),a,t*.12f);
        FxGeometry.ring(c, cam, p.x,p.y + .06,p.z,(1+(t*.2f)%5f)*scale,.28f*scale,st.core(),.6f*a,44);
    }
}
