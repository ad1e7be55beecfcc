package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Electrify — a circuit rather than an explosion. On cast a copper lead forms at the user and
 * reaches for the target; on impact it clamps to the body and a terminal stud bolts into place.
 * Further studs are riveted onto the body one after another, each wired to its nearest
 * neighbour, and a few skip-chords strike across the netting once it is complete. A return
 * cable then sags from the lowest stud back to the caster, kept above the ground. When it
 * closes, the loop surges, the struck body convulses, and charge beads run along the whole
 * circuit until the effect ends.
 */
final class ElectrifyFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int CORE = 0xFFFFFDE8;          //conductor core — hot white-gold
    private static final int VOLT = 0xFFFFE23A;
    private static final int AMBER = 0xFFFFB020;
    private static final int PALE_VIOLET = 0xFFC3A4FF;
    private static final int DEEP_VIOLET = 0xFF5F32B8;
    private static final int SCORCH = 0xFF262019;

    //beats (nominal ticks over 46, rescaled to the real duration): copper cast → rivet chain → voltage chord → ground answer → bright drain
    private static final int END = 46;
    private static final int NOMINAL = 46;
    private static final int CAST = 8;           //copper lead hardens, clamp arrives
    private static final int CLAMP = 14;         //clamp strikes the rider; first rivet
    private static final int PLATE_END = 28;     //netting complete; chords strike
    private static final int RETURN_LAND = 34;   //ground answer closes
    private static final int SURGE = 36;         //return bolt latches; discharge blooms
    //SURGE → END is the bright drain, beads home along the cable

    private static final int NODES = 11;               //clamp + 10 rivets
    /**
     * Index pairs into nodeRel. A chord is added only when both studs exist, so every index must
     * stay below NODES.
     */
    private static final int[][] CHORD = {{5, 1}, {8, 4}, {10, 6}};     //skip-chords over the mesh
    private static final int RETURN_SAMPLES = 12;
    private static final int LEAD_SAMPLES = 10;
    private static final double LEAD_SAG = 0.10;       //fraction of chord length
    private static final double RETURN_SAG = 0.30;
    private static final double CABLE_LIFT = 0.06;     //keep the return above grazed ground

    private static final float FILAMENT_GROW = 2.5F;   //ticks for a chord to reach full length
    private static final int BEADS = 7;
    private static final float LEG_LEAD = 0.38F;
    private static final float LEG_MESH = 0.24F;

    /** node position relative to the target center, in target-reach units: stays in the bbox while it rides */
    private final List<Vec3> nodeRel = new ArrayList<>();
    private record Filament(int a, int b, int born) {}
    private final List<Filament> filaments = new ArrayList<>();
    private final Vec3[] returnPath = new Vec3[RETURN_SAMPLES + 1];

    private final int castAt, clampAt, plateEnd, returnLand, surgeAt;

    private float leadOut, returnOut;
    private float clampFlash, surgeFlash, beadPhase;
    private boolean clamped, closed, surged;
    private long arcSeed;

    ElectrifyFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.castAt = beat(CAST);
        // Each later beat is pushed past the one before it, so short durations keep the order cast
        // < clamp < plate end < return land < surge. The clamp gets at least 2 ticks of lead
        // travel, and plating gets at least NODES ticks.
        this.clampAt = Math.max(castAt + 2, beat(CLAMP));
        // One rivet per tick fits here. With duration 23, clampAt is 7 and plateEnd is max(18, 14)
        // = 18.
        this.plateEnd = Math.max(clampAt + NODES, beat(PLATE_END));
        this.returnLand = Math.max(plateEnd + 3, beat(RETURN_LAND));
        this.surgeAt = Math.max(returnLand + 1, beat(SURGE));
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the real duration, never below tick 1. With a duration of 23,
        // CLAMP 14 maps to round(14 * 23 / 46) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** the user's largest bbox axis — the lead reads bigger off a giant */
    private double casterReach() {
        AABB posed = posedUserBox();
        // With no posed user box, the target's height stands in for the caster's size.
        if (posed == null) return targetBox.getYsize();
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    /** the rider's largest bbox axis — what the netting has to cover */
    private double victimReach() {
        AABB victim = posedTargetBox();
        AABB box = victim != null ? victim : targetBox;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private float gauge() {
        //copper lead / chord wire / beads — all read the same wire
        return (float) (Math.max(casterReach(), victimReach()) * 0.035) * scale;
    }

    /** a point low on the front of the posed user box; falls back to the source when there is none */
    private Vec3 casterAnchor() {
        AABB posed = posedUserBox();
        if (posed == null) return source;
        Vec3 c = posed.getCenter();
        double half = Math.max(posed.getXsize(), posed.getZsize()) * 0.5;
        // The anchor sits 30% up the box and is pushed 85% of the half-width along dir, so the
        // return lands on the front of the caster.
        return new Vec3(c.x, posed.minY + posed.getYsize() * 0.30, c.z).add(dir.scale(half * 0.85));
    }

    private Vec3 node(int i) {
        return targetCenter.add(nodeRel.get(i).scale(victimReach()));
    }

    /** lowest stud — the mesh discharges down from here */
    private int lowestNode() {
        // Ties keep the earlier stud. An empty list gives 0, so callers check for studs first.
        int best = 0;
        double low = Double.MAX_VALUE;
        for (int i = 0; i < nodeRel.size(); i++) {
            double y = node(i).y;
            if (y < low) { low = y; best = i; }
        }
        return best;
    }

    private static Vec3 sagged(Vec3 a, Vec3 b, double s, double sag) {
        // The dip is sag * sin(pi * s). It is zero at both ends and deepest at s = 0.5, so the
        // endpoints stay exact.
        return a.lerp(b, s).subtract(0, sag * Math.sin(Math.PI * s), 0);
    }

    //── path evaluators ───────────────────────────────────────────────────────────────────

    /** the lead: source → impact point, then → the clamp stud once it has bolted on */
    private Vec3 leadPoint(double s) {
        Vec3 a = source;
        // Before the clamp there is no node 0, so the lead aims at impactPoint. Afterwards it
        // tracks the stud as the body moves.
        Vec3 b = clamped && !nodeRel.isEmpty() ? node(0) : impactPoint;
        return sagged(a, b, s, a.distanceTo(b) * LEAD_SAG);
    }

    /** stud to stud along the netting — the voltage crawling the copper */
    private Vec3 meshPoint(double s) {
        int n = nodeRel.size();
        if (n == 0) return impactPoint;
        if (n == 1) return node(0);
        // The mesh is walked in insertion order, not along its wires. Each span between
        // consecutive studs takes an equal share of s.
        double k = s * (n - 1);
        int i = (int) k;
        // Catches s = 1 and anything beyond it, so node(i + 1) never runs past the list.
        if (i >= n - 1) return node(n - 1);
        return node(i).lerp(node(i + 1), k - i);
    }

    /** along the sampled return cable, lowest stud → caster */
    private Vec3 returnPoint(double s) {
        // returnPath is filled only once age reaches plateEnd, but loopPoint can be asked for it
        // earlier.
        if (returnPath[0] == null) return casterAnchor();     //defensive — path not built yet
        double k = clamp01((float) s) * RETURN_SAMPLES;
        int i = (int) k;
        // s = 1 gives k = RETURN_SAMPLES, which has no following sample, so the last point is
        // returned instead.
        if (i >= RETURN_SAMPLES) return returnPath[RETURN_SAMPLES];
        return returnPath[i].lerp(returnPath[i + 1], k - i);
    }

    /** the discharge's spine: lead, then the mesh crawling, then the return grounding it */
    private Vec3 loopPoint(double s) {
        // The legs share s in the ratio 0.38 : 0.24 : 0.38, and the return gets whatever is left
        // after LEG_LEAD and LEG_MESH. Their sum must stay below 1.
        if (s < LEG_LEAD) return leadPoint(s / LEG_LEAD);
        if (s < LEG_LEAD + LEG_MESH) return meshPoint((s - LEG_LEAD) / LEG_MESH);
        return returnPoint((s - LEG_LEAD - LEG_MESH) / (1 - LEG_LEAD - LEG_MESH));
    }

    //── beats ─────────────────────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        clampFlash *= 0.80F;
        surgeFlash *= 0.86F;
        // The bolt shape is reseeded every other tick, so its jitter holds for two frames at a
        // time.
        if (age % 2 == 0) arcSeed = rnd.nextLong();

        if (age == 1) {
            sound(source, SoundEvents.COPPER_BULB_TURN_ON, 0.48F, 1.15F);
            sound(source, SoundEvents.BEACON_AMBIENT, 0.30F, 0.90F);
        }
        // The brace is softer while charging and firmer once the lead has left.
        braceSelf(age < castAt ? 0.40F : 0.75F);

        //the copper cast — little sparks thrown as the lead hardens
        if (age <= castAt) {
            float load = age / (float) castAt;
            for (int i = 0; i < 2; i++) {
                mote(source.add(jitter(gauge() * 2.2)), jitter(0.012), 8 + rnd.nextInt(6),
                        0.040F * scale, VOLT, AMBER, 0F, 0.93F);
            }
            if (age % 3 == 0) sound(source, SoundEvents.COPPER_HIT, 0.24F, 1.20F + load * 0.45F);
        }
        if (age == castAt) {
            sound(source, SoundEvents.CHAIN_PLACE, 0.55F, 1.30F);
            sound(source, SoundEvents.WIND_CHARGE_THROW, 0.35F, 1.55F);
        }

        //the lead, cast — its nose reaching for the body
        if (age > castAt && age < clampAt) {
            leadOut = clamp01((age - castAt) / (float) Math.max(1, clampAt - castAt));
            Vec3 nose = leadPoint(leadOut);
            for (int i = 0; i < 2; i++) {
                mote(nose.add(jitter(gauge() * 1.5)), dir.scale(0.030).add(jitter(0.015)),
                        9 + rnd.nextInt(5), 0.040F * scale, VOLT, AMBER, 0F, 0.94F);
            }
        }

        //the clamp bolts on — hard snap, plate, charge blooms
        if (age == clampAt && !clamped) {
            clamped = true;
            leadOut = 1F;
            clampFlash = 1F;
            // The first stud is the impact point in relative units. Its index 0 becomes the lead's
            // new endpoint and the clamp stud.
            nodeRel.add(impactPoint.subtract(targetCenter).scale(1 / victimReach()));
            sound(impactPoint, SoundEvents.COPPER_HIT, 0.70F, 1.05F);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.45F, 1.60F);
            traumaNear(0.05F, 14);
            for (int k = 0; k < 10; k++) {
                mote(impactPoint.add(jitter(gauge() * 2.0)),
                        aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.040 + rnd.nextDouble() * 0.04),
                        12 + rnd.nextInt(8), 0.045F * scale, PALE_VIOLET, DEEP_VIOLET, 0.004F, 0.94F);
            }
        }

        //netting: rivets spread evenly between the clamp and the end of plating
        if (clamped && age > clampAt && age <= plateEnd && nodeRel.size() < NODES) {
            int window = Math.max(1, plateEnd - clampAt);
            // Spreads NODES - 1 rivets over the window, with the clamp counted as the first stud.
            // With window 10 and age - clampAt = 5, want = 1 + round(5 * 10 / 10) = 6. Several
            // rivets can land in one tick when the window is short.
            int want = Math.min(NODES, 1 + Math.round((age - clampAt) * (NODES - 1) / (float) window));
            while (nodeRel.size() < want) placeNode();
        }
        // The filament count guards this branch so chords are struck once. Rivets add NODES - 1
        // wires and chords add CHORD.length more.
        if (age == plateEnd && filaments.size() < (NODES - 1) + CHORD.length) {
            while (nodeRel.size() < NODES) placeNode();     //a straggler rivet still lands
            strikeChords();
        }

        //the discharge — the return ramp grows down and away
        if (age >= plateEnd && !nodeRel.isEmpty()) {
            // Once the loop is closed it stays fully drawn. Before that it grows linearly toward
            // returnLand.
            returnOut = closed ? 1F : clamp01((age - plateEnd) / (float) Math.max(1, returnLand - plateEnd));
            // Rebuilt every tick because both the lowest stud and the caster anchor move.
            buildReturnPath();
            if (age == plateEnd) {
                sound(node(lowestNode()), SoundEvents.CHAIN_PLACE, 0.45F, 0.95F);
            }
        }
        //ground strike — the conductor sounds as it grounds
        if (age == returnLand && !closed) {
            closed = true;
            returnOut = 1F;
            sound(casterAnchor(), SoundEvents.CHAIN_HIT, 0.55F, 0.90F);
            sound(casterAnchor(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.40F, 0.70F);
        }

        //return latches — bright bolt, flicker, the body answers once
        if (age == surgeAt && !surged) {
            surged = true;
            surgeFlash = 1F;
            sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.55F, 1.45F);
            sound(impactPoint, SoundEvents.CONDUIT_ACTIVATE, 0.60F, 1.35F);
            sound(source, SoundEvents.NOTE_BLOCK_BASS.value(), 0.45F, 0.62F);
            strikeTarget(0.5F, React.CONVULSE);
            traumaNear(0.09F, 18);
            for (int k = 0; k < 18; k++) {
                Vec3 at = loopPoint(rnd.nextDouble());
                mote(at.add(jitter(gauge() * 1.6)), jitter(0.05).add(0, 0.02, 0),
                        14 + rnd.nextInt(10), 0.045F * scale, CORE, VOLT, 0.004F, 0.94F);
            }
            //a puff of scorch smoke at the impact point
            puff(impactPoint.add(jitter(0.2)), dir.scale(0.03), 24, 0.20F, 0.018F,
                    SCORCH, 0.18F, 0.0012F, 0.93F);
        }

        //the bright drain — current beads run along the closed loop
        if (closed) {
            beadPhase += 0.028F;
            if (age % 6 == 0) sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18F, 1.85F);
            if (age % 3 == 0) {
                Vec3 at = loopPoint(rnd.nextDouble());
                mote(at.add(jitter(gauge())), jitter(0.012), 10 + rnd.nextInt(6),
                        0.035F * scale, VOLT, AMBER, 0F, 0.95F);
            }
        }
    }

    /** rivet a fresh stud on the target body, wired to its nearest existing stud */
    private void placeNode() {
        Vec3 p = onTargetBody();
        Vec3 rel = p.subtract(targetCenter).scale(1 / victimReach());
        int here = nodeRel.size();
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < here; i++) {
            double d = nodeRel.get(i).distanceToSqr(rel);
            if (d < best) { best = d; nearest = i; }
        }
        nodeRel.add(rel);
        // Every rivet after the clamp adds exactly one wire, to its nearest stud measured in
        // relative space. That keeps the netting a tree until the chords are added.
        filaments.add(new Filament(nearest, here, age));
        // The pitch climbs with each rivet. The tenth rivet is 1.05 + 10 * 0.055 = 1.6.
        sound(p, SoundEvents.COPPER_HIT, 0.20F, 1.05F + here * 0.055F);
        mote(p, jitter(0.02), 12 + rnd.nextInt(8), 0.040F * scale, VOLT, AMBER, 0F, 0.95F);
    }

    private void strikeChords() {
        for (int[] c : CHORD) {
            if (c[0] < nodeRel.size() && c[1] < nodeRel.size()) filaments.add(new Filament(c[0], c[1], age));
        }
        sound(node(0), SoundEvents.COPPER_BULB_TURN_ON, 0.42F, 1.50F);
        sound(node(0), SoundEvents.AMETHYST_BLOCK_CHIME, 0.30F, 1.70F);
    }

    /** rebuild the return: a sag from the lowest stud to the caster, lifted a touch clear of terrain */
    private void buildReturnPath() {
        Vec3 a = node(lowestNode());
        Vec3 b = casterAnchor();
        double sag = a.distanceTo(b) * RETURN_SAG;
        for (int i = 0; i <= RETURN_SAMPLES; i++) {
            Vec3 p = sagged(a, b, i / (double) RETURN_SAMPLES, sag);
            // The cable is clamped per sample to CABLE_LIFT above the ground at that x, z. The
            // path stays the same where the sag is already clear of the ground.
            double floor = groundAt(p.x, p.z).y + CABLE_LIFT;
            returnPath[i] = p.y < floor ? new Vec3(p.x, floor, p.z) : p;
        }
    }

    //── render ────────────────────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawLiveEnd(buffer, cam, camLeft, camUp, t);
        drawLead(buffer, cam, camLeft, camUp, t);
        if (clamped) {
            drawClamp(buffer, cam, camLeft, camUp);
            drawMesh(buffer, cam, camLeft, camUp, t);
        }
        if (returnOut > 0 && returnPath[0] != null) drawReturn(buffer, cam, camLeft, camUp);
        if (closed) drawBeads(buffer, cam, camLeft, camUp, t);
    }

    /** the user's charged end — a spark and ring that swell during the cast */
    private void drawLiveEnd(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float grow = clamp01(t / Math.max(1F, castAt));
        float a = (0.30F + 0.45F * grow) * fade;
        float r = gauge() * (2.0F + 1.4F * grow);
        FxGeometry.spark(buffer, cam, camLeft, camUp, source.x, source.y, source.z, r, CORE, VOLT, a);
        FxGeometry.ringDir(buffer, cam, source.x, source.y, source.z, dir, r * 1.8F, r * 0.35F,
                VOLT, a * 0.55F, 14);
    }

    /** the copper lead — a taut amber rod bellying slightly, voltage in its core */
    private void drawLead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Follows the same growth as leadOut, but from the partial tick t so the nose moves
        // smoothly between ticks.
        float out = clamped ? 1F : clamp01((t - castAt) / Math.max(1, clampAt - castAt));
        if (out <= 0.01F) return;
        float a = (0.70F + 0.30F * surgeFlash) * fade;
        float g = gauge() * (1F + 0.6F * surgeFlash);
        Vec3 prev = leadPoint(0);
        for (int i = 1; i <= LEAD_SAMPLES; i++) {
            // Only the grown fraction is sampled, so the ten segments shorten along with the lead
            // rather than being clipped.
            double s = out * i / (double) LEAD_SAMPLES;
            Vec3 at = leadPoint(s);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, g * 2.3F, AMBER, a * 0.35F);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, g, VOLT, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, g * 0.36F, CORE, a * 0.90F);
            prev = at;
        }
        if (!clamped) {
            FxGeometry.spark(buffer, cam, camLeft, camUp, prev.x, prev.y, prev.z, g * 2.6F, CORE, VOLT, a);
        }
        if (surgeFlash > 0.05F) {
            FxGeometry.bolt(buffer, cam, camLeft, camUp, leadPoint(0), prev, arcSeed,
                    g * 0.8F, WHITE, surgeFlash * 0.70F * fade, 7);
        }
    }

    /** the clamp + terminal stud — violet arc plate, brightened by the clamp flash */
    private void drawClamp(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        Vec3 c = node(0);
        float r = gauge() * (3.4F + clampFlash * 5.0F);
        float a = (0.55F + 0.40F * clampFlash) * fade;
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, dir, r, r * 0.30F, PALE_VIOLET, a, 18);
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, dir, r * 0.58F, r * 0.16F, DEEP_VIOLET, a * 0.80F, 18);
        FxGeometry.spark(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                gauge() * (1.8F + clampFlash * 2.0F), CORE, VOLT, a);
    }

    /** the chord membrane — growing conductors, studs lit, live on the surge */
    private void drawMesh(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float g = gauge();
        float base = (0.60F + 0.40F * surgeFlash) * fade;
        for (Filament f : filaments) {
            // Each wire extends from its older stud a over FILAMENT_GROW ticks from birth. A
            // negative result before birth is skipped.
            float grow = clamp01((t - f.born()) / FILAMENT_GROW);
            if (grow <= 0F) continue;
            Vec3 a = node(f.a());
            Vec3 b = a.lerp(node(f.b()), grow);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, g * 1.8F, AMBER, base * 0.30F);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, g * 0.75F, VOLT, base);
            if (surgeFlash > 0.05F) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, g * 0.35F, WHITE, surgeFlash * fade);
            }
        }
        for (int i = 0; i < nodeRel.size(); i++) {
            Vec3 p = node(i);
            FxGeometry.spark(buffer, cam, camLeft, camUp, p.x, p.y, p.z,
                    g * (1.3F + surgeFlash * 1.2F), CORE, VOLT, base * 0.85F);
        }
    }

    /** the ground answer — a heavier sag of the lead idiom, revealed as it grows */
    private void drawReturn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        float g = gauge() * 1.25F;
        float a = (0.62F + 0.38F * surgeFlash) * fade;
        // At least one segment is drawn as soon as the return exists. For example, returnOut 0.5
        // draws 6 of the 12 spans.
        int last = Math.max(1, Math.round(returnOut * RETURN_SAMPLES));
        Vec3 prev = returnPath[0];
        for (int i = 1; i <= last; i++) {
            Vec3 at = returnPath[i];
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, g * 2.2F, AMBER, a * 0.28F);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, g, VOLT, a * 0.85F);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, g * 0.34F, CORE, a * 0.70F);
            prev = at;
        }
        if (!closed) {
            FxGeometry.spark(buffer, cam, camLeft, camUp, prev.x, prev.y, prev.z, g * 2.4F, CORE, VOLT, a);
        }
    }

    /** charge beads running evenly spaced around the closed loop */
    private void drawBeads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Extrapolates the per-tick step of 0.028 by the partial tick, so beads advance smoothly
        // between updates. A full lap takes about 36 ticks.
        float phase = beadPhase + (t - age) * 0.028F;
        float g = gauge();
        for (int i = 0; i < BEADS; i++) {
            // Beads are spaced 1/7 of the loop apart and wrap around at 1.
            double s = (phase + i / (float) BEADS) % 1.0;
            Vec3 at = loopPoint(s);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, g * 2.1F, CORE, VOLT, 0.80F * fade);
        }
    }
}
