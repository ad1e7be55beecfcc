/*
 * Defines six model forms, each a SovereignForm subclass that works in three steps. build lays out
 * a tree of cubes and empty pivots under the root r. wire looks those parts up by the same names
 * and parents, stores them in fields, and appends them to the inherited body, armor and relic
 * lists. animate then writes rotations, pivot offsets and scales from the Pose on each call: it
 * first sets a base pose, then lets the move number and cast progress bend it. GlimmerQueen,
 * HollowCrown, MindsBeyond and HoarfrostKing report Material.CRYSTAL, while MidnightSovereign and
 * Stormcrown keep the inherited material().
 */
package com.telvivel.mod.combat.boss;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

final class SovereignFormsMystics {

    /**
     * Only holds the nested forms, so the private constructor keeps the outer class from being
     * instantiated.
     */
    private SovereignFormsMystics() {}

    // ------------------------------------------------------------------
    static final class GlimmerQueen extends SovereignForm {

        /**
         * Filled by wire and written by animate on every call; they are null until wire has run,
         * so animate depends on wire having been called first.
         */
        private ModelPart dress1, dress2, torso, head, eyes, crownRing;
        private ModelPart wingUL, wingUR, wingLL, wingLR;
        private ModelPart scepterArm, star;
        /**
         * Length 3 matches every shard loop in build, wire and animate.
         */
        private final ModelPart[] shards = new ModelPart[3];

        /**
         * Dress pieces, torso, crownRing and the shard pivots hang from the root. Head, wings and
         * scepterArm hang from torso, so a torso lean carries them along.
         */
        @Override
        protected void build(PartDefinition r) {
            cube(r, "dress1", 0, 0, -8, -5, -8, 16, 5, 16, 0, 24, 0);
            cube(r, "dress2", 0, 22, -6, -9, -6, 12, 9, 12, 0, 19, 0);
            PartDefinition t = cube(r, "torso", 0, 44, -4.5F, -12, -3.5F, 9, 12, 7, 0, 10, 0);
            PartDefinition h = cube(t, "head", 52, 0, -3, -6, -3, 6, 6, 6, 0, -12, 0);
            cube(h, "eyes", 52, 12, -2, -4, -3.4F, 4, 1, 1, 0, 0, 0);

            PartDefinition crownRing = pivot(r, "crownRing", 0, -10.5F, 0);
            // Places gems at quarter turns a = 0, π/2, π, 3π/2 on a circle of radius 3.5 in x/z.
            // For i = 1 that gives roughly (0, 3.5). Each gem is turned by -a about y.
            for (int i = 0; i < 4; i++) {
                float a = i * (float) (Math.PI / 2);
                rot(crownRing, "gem" + i, 52, 14, -1, -1, -1, 2, 2, 2,
                        Mth.cos(a) * 3.5F, 0, Mth.sin(a) * 3.5F, 0, -a, 0);
            }

            // four flaring jewelled wings on the back
            rot(t, "wingUL", 76, 0, 0, -12, 0, 1, 13, 8, 3.5F, -10, 3, 0.35F, 0.55F, 0.25F);
            // Mirror of wingUL: the pivot x, yRot and zRot are negated, and the 1-wide slab starts
            // at -1 instead of 0 so it sits on the other side of its pivot.
            rot(t, "wingUR", 76, 0, -1, -12, 0, 1, 13, 8, -3.5F, -10, 3, 0.35F, -0.55F, -0.25F);
            rot(t, "wingLL", 94, 0, 0, 0, 0, 1, 10, 6, 3.5F, -8, 3, -0.2F, 0.4F, 0.35F);
            rot(t, "wingLR", 94, 0, -1, 0, 0, 1, 10, 6, -3.5F, -8, 3, -0.2F, -0.4F, -0.35F);

            // An empty pivot at the shoulder, so one rotation of scepterArm swings the limb, shaft
            // and star together.
            PartDefinition sc = pivot(t, "scepterArm", 6, -10.5F, 0);
            cube(sc, "scLimb", 108, 0, -1.5F, -1, -1.5F, 3, 10, 3, 0, 0, 0);
            cube(sc, "scShaft", 116, 0, -0.5F, -10, -0.5F, 1, 12, 1, 0, 9, -2);
            cube(sc, "star", 116, 14, -2, -13.5F, -2, 4, 4, 4, 0, 9, -2);

            // Each shard pivot sits at height 6 and holds its gem 10 units out along x. Because
            // animate only spins the pivot about y and moves its height, each gem travels a circle
            // of radius 10 around the centre.
            for (int i = 0; i < 3; i++) {
                PartDefinition sh = pivot(r, "shard" + i, 0, 6, 0);
                cube(sh, "gem", 116, 24, -1, -1.5F, -0.5F, 2, 3, 1, 10, 0, 0);
            }
        }

        /**
         * Every name and parent must match build: head comes from torso, eyes from head, and star
         * from scepterArm. scShaft is fetched only to go into relic and is not kept in a field.
         */
        @Override
        protected void wire(ModelPart r) {
            dress1 = r.getChild("dress1");
            dress2 = r.getChild("dress2");
            torso = r.getChild("torso");
            head = torso.getChild("head");
            eyes = head.getChild("eyes");
            crownRing = r.getChild("crownRing");
            wingUL = torso.getChild("wingUL");
            wingUR = torso.getChild("wingUR");
            wingLL = torso.getChild("wingLL");
            wingLR = torso.getChild("wingLR");
            scepterArm = torso.getChild("scepterArm");
            star = scepterArm.getChild("star");
            for (int i = 0; i < 3; i++) shards[i] = r.getChild("shard" + i);

            body.addAll(List.of(dress1, dress2, torso, head, scepterArm));
            armor.addAll(List.of(wingUL, wingUR, wingLL, wingLR));
            relic.addAll(List.of(eyes, crownRing, star, shards[0], shards[1], shards[2],
                    scepterArm.getChild("scShaft")));
        }

        /**
         * Every value that a move case below changes is first given a base value here. ModelPart
         * fields keep whatever was last written, so without these resets the += steps in the cases
         * would compound from one call to the next.
         */
        @Override
        public void animate(Pose p) {
            // Slow bob between about -5.2 and -2.8, with a period of 28π (about 88) age units.
            all.y = -4 + Mth.sin(p.age() / 14F) * 1.2F;

            // Beats with a period of about 7 age units (2π / 0.9). The upper wings take the full
            // flap and the lower pair takes 0.8 of it in the opposite sense.
            float flap = Mth.sin(p.age() * 0.9F) * 0.25F;
            wingUL.yRot = 0.55F + flap;
            wingUR.yRot = -0.55F - flap;
            wingLL.yRot = 0.4F - flap * 0.8F;
            wingLR.yRot = -0.4F + flap * 0.8F;

            // Spins 0.04 rad per age unit, one full turn in about 157 units, while bobbing 0.8
            // around its build height of -10.5.
            crownRing.yRot = p.age() * 0.04F;
            crownRing.y = -10.5F + Mth.sin(p.age() / 12F) * 0.8F;
            crownRing.xRot = 0;

            // headYaw is in degrees, so it is converted to radians, and the head follows only half
            // of it.
            head.yRot = p.headYaw() * Mth.DEG_TO_RAD * 0.5F;
            head.xRot = 0;
            torso.xRot = 0;
            dress2.yRot = Mth.sin(p.age() / 20F) * 0.04F;

            // scepter sweep on attack
            float sw = Mth.sin(p.attack() * Mth.PI);
            // sw = sin(attack·π). An attack of 0.5 gives sw = 1 and xRot = -2.75; an attack of 0
            // or 1 leaves the rest angle of -0.35.
            scepterArm.xRot = -0.35F - sw * 2.4F;
            scepterArm.yRot = 0;
            scepterArm.zRot = -0.12F;
            // Star scales are reset to 1 because case 1 enlarges them.
            star.xScale = 1;
            star.yScale = 1;
            star.zScale = 1;

            for (int i = 0; i < 3; i++) {
                // The three shards start 2π/3 apart and orbit at 0.07 rad per age unit. The phase
                // i·2 in their bob keeps them from rising together.
                float a = p.age() * 0.07F + i * (float) (Math.PI * 2 / 3);
                shards[i].yRot = a;
                shards[i].y = 6 - Mth.sin(p.age() / 10F + i * 2) * 2F;
                shards[i].xScale = 1;
                shards[i].zScale = 1;
            }

            // burst = sin(clamp(1 - c, 0, 1)·π) is 0 at c = 0 and c = 1 and peaks at 1 when c =
            // 0.5, so it drives a swing that happens mid-cast. c itself is used unclamped.
            float c = p.cast();
            float burst = Mth.sin(Mth.clamp(1 - c, 0, 1) * Mth.PI);
            // Move numbers with no case of their own, here including 0 and 5, use the default
            // branch.
            switch (p.move()) {
                case 1 -> {   // star flare + wings out
                    // At c = 0 this gives -0.35. At c = 0.5 it gives -0.35 - 1.3 + 3.4 = 1.75. At
                    // c = 1 it gives about -2.95, because burst has returned to 0.
                    scepterArm.xRot = -0.35F - c * 2.6F + burst * 3.4F;
                    star.xScale = 1 + c * 0.8F + burst * 0.5F;
                    star.yScale = 1 + c * 0.8F + burst * 0.5F;
                    star.zScale = 1 + c * 0.8F + burst * 0.5F;
                    wingUL.yRot += burst * 0.7F;
                    wingUR.yRot -= burst * 0.7F;
                    // Model-space y grows downward, so subtracting up to 2 lifts the ring.
                    crownRing.y -= c * 2F;
                    torso.xRot = burst * 0.2F;
                }
                case 2 -> {  // shards erupt upward
                    scepterArm.xRot -= c * 2.5F;
                    for (int i = 0; i < 3; i++) {
                        // At c = 1 each shard's base height of 6 (±2 bob) drops by 14, which lifts
                        // it to around -8.
                        shards[i].y -= c * 14F;
                        shards[i].xScale = 1 + c * 0.5F;
                        shards[i].zScale = 1 + c * 0.5F;
                        shards[i].yRot += c * 2F;
                    }
                    wingUL.yRot += c * 0.5F;
                    wingUR.yRot -= c * 0.5F;
                    head.xRot = -c * 0.3F;
                }
                case 3 -> {  // scepter swings sideways
                    scepterArm.xRot = -0.35F - c * 0.9F;
                    scepterArm.yRot = -c * 1.2F + burst * 2.2F;
                    dress2.yRot += burst * 0.8F;
                    wingLL.yRot += burst * 0.4F;
                    wingLR.yRot -= burst * 0.4F;
                }
                case 4 -> {  // wings beat, shards shrink
                    // Adds to the idle bob: at c = 0.5, burst = 1, so the offset is 1.25 - 4 =
                    // -2.75.
                    all.y += c * 2.5F - burst * 4F;
                    // These are assignments, not increments, so they replace the idle wing angles.
                    // The upper pair keeps the flap term; the lower pair drops it.
                    wingUL.yRot = 0.55F + flap - c * 0.4F + burst * 0.9F;
                    wingUR.yRot = -0.55F - flap + c * 0.4F - burst * 0.9F;
                    wingLL.yRot = 0.4F - c * 0.3F + burst * 0.7F;
                    wingLR.yRot = -0.4F + c * 0.3F - burst * 0.7F;
                    for (int i = 0; i < 3; i++) {
                        shards[i].xScale = 1 - c * 0.5F;
                        shards[i].zScale = 1 - c * 0.5F;
                    }
                }
                case 6 -> {  // scepter sways, crown tilts
                    scepterArm.xRot = -0.35F - c * 1.2F;
                    // The sway amplitude is scaled by c, so it grows from nothing as the cast
                    // builds.
                    scepterArm.yRot = Mth.sin(p.age() * 0.3F) * 0.6F * c;
                    crownRing.xRot = c * 0.3F;
                    for (int i = 0; i < 3; i++) {
                        shards[i].y -= Mth.sin(p.age() / 6F + i * 2F) * 2F * c;
                        shards[i].yRot += c * 1F;
                    }
                    dress2.yRot += Mth.sin(p.age() * 0.25F) * 0.06F * c;
                }
                case 7 -> {   // wings spread
                    // At c = 1 wingUL reaches 0.55 + flap - 1.3 = -0.75 + flap, turning the wing
                    // the other way past its rest angle.
                    wingUL.yRot = 0.55F + flap - c * 1.3F;
                    wingUR.yRot = -0.55F - flap + c * 1.3F;
                    wingLL.yRot = 0.4F - c * 1F;
                    wingLR.yRot = -0.4F + c * 1F;
                    scepterArm.xRot = -0.35F - c * 0.7F;
                    scepterArm.yRot = c * 0.6F;
                    crownRing.y += c * 3F;
                    head.xRot = c * 0.25F;
                }
                default -> {   // sweep
                    // The fallback for every unlisted move: the scepter lifts by up to 2.4 rad and
                    // the shards rise by up to 12.
                    scepterArm.xRot -= c * 2.4F;
                    for (int i = 0; i < 3; i++) shards[i].y -= c * 12F;
                }
            }
        }

        /**
         * Reports the crystal material; MidnightSovereign and Stormcrown do not override this.
         */
        @Override
        public Material material() {
            return Material.CRYSTAL;
        }
    }

    // ------------------------------------------------------------------
    static final class MidnightSovereign extends SovereignForm {

        /**
         * Set by wire and rewritten by each animate call.
         */
        private ModelPart torso, collar, head, eyes, hornL, hornR;
        private ModelPart bladeArmL, bladeL, bladeArmR, bladeR;
        private ModelPart capeL, capeR, legL, legR;

        /**
         * Both blade arms are empty pivots on the torso at x = ±6. Each carries a limb and a blade
         * tilted 0.35 about x. The legs hang from the root, so torso lean does not move them.
         */
        @Override
        protected void build(PartDefinition r) {
            PartDefinition t = cube(r, "torso", 0, 0, -5, -16, -3, 10, 16, 6, 0, 10, 0);
            cube(t, "collar", 32, 0, -5.5F, -18.5F, -3.5F, 11, 4, 7, 0, 0, 0);
            PartDefinition h = cube(t, "head", 32, 12, -3, -6, -3, 6, 6, 6, 0, -16, 0);
            cube(h, "eyes", 32, 24, -2, -4, -3.4F, 4, 1, 1, 0, 0, 0);
            // The horns mirror each other: pivot x is ±2.2 and zRot is ±0.75.
            rot(h, "hornL", 56, 12, -0.5F, -6, -0.5F, 1, 6, 1, 2.2F, -5, 0, 0, 0, 0.75F);
            rot(h, "hornR", 56, 12, -0.5F, -6, -0.5F, 1, 6, 1, -2.2F, -5, 0, 0, 0, -0.75F);

            PartDefinition laL = pivot(t, "bladeArmL", 6, -14.5F, 0);
            cube(laL, "baLimb", 64, 12, -1.5F, -1, -1.5F, 3, 10, 3, 0, 0, 0);
            rot(laL, "bladeL", 64, 28, -0.5F, 0, -2, 1, 14, 4, 0, 8, -1, 0.35F, 0, 0);

            PartDefinition laR = pivot(t, "bladeArmR", -6, -14.5F, 0);
            // The name baLimb repeats under each arm pivot. Names only need to be unique within
            // one parent.
            cube(laR, "baLimb", 64, 12, -1.5F, -1, -1.5F, 3, 10, 3, 0, 0, 0);
            rot(laR, "bladeR", 64, 28, -0.5F, 0, -2, 1, 14, 4, 0, 8, -1, 0.35F, 0, 0);

            // Both capes start at xRot 0.12, the same base that animate adds flutter to.
            rot(t, "capeL", 84, 12, -3, 0, 0, 6, 16, 1, 2.8F, -15, 3.2F, 0.12F, 0, 0);
            rot(t, "capeR", 84, 12, -3, 0, 0, 6, 16, 1, -2.8F, -15, 3.2F, 0.12F, 0, 0);

            cube(r, "legL", 100, 12, -2, 0, -2, 4, 14, 4, 3, 10, 0);
            cube(r, "legR", 100, 12, -2, 0, -2, 4, 14, 4, -3, 10, 0);
        }

        @Override
        protected void wire(ModelPart r) {
            torso = r.getChild("torso");
            collar = torso.getChild("collar");
            head = torso.getChild("head");
            eyes = head.getChild("eyes");
            hornL = head.getChild("hornL");
            hornR = head.getChild("hornR");
            bladeArmL = torso.getChild("bladeArmL");
            bladeL = bladeArmL.getChild("bladeL");
            bladeArmR = torso.getChild("bladeArmR");
            bladeR = bladeArmR.getChild("bladeR");
            capeL = torso.getChild("capeL");
            capeR = torso.getChild("capeR");
            legL = r.getChild("legL");
            legR = r.getChild("legR");

            // The limbs under the blade arms join the body group only through their pivots. The
            // blades go into relic.
            body.addAll(List.of(torso, head, bladeArmL, bladeArmR, legL, legR));
            armor.addAll(List.of(collar, capeL, capeR));
            relic.addAll(List.of(eyes, hornL, hornR, bladeL, bladeR));
        }

        @Override
        public void animate(Pose p) {
            // all.y is set to 0 every call because case 4 adds to it.
            all.y = 0;
            // sw = cos(limbSwing·0.5)·0.85·limbAmount, so the legs stand still when limbAmount is
            // 0. The legs swing opposite each other: legL takes +sw and legR takes -sw.
            float sw = Mth.cos(p.limbSwing() * 0.5F) * 0.85F * p.limbAmount();
            legL.xRot = sw;
            legR.xRot = -sw;
            // Lean grows from 0.1 when standing to 0.25 when limbAmount is 1.
            torso.xRot = 0.1F + p.limbAmount() * 0.15F;
            torso.yRot = 0;
            head.yRot = p.headYaw() * Mth.DEG_TO_RAD * 0.7F;
            head.xRot = p.headPitch() * Mth.DEG_TO_RAD * 0.5F;

            // paired blade crosses on attack
            float sl = Mth.sin(p.attack() * Mth.PI);
            // Each arm swings against the leg on its own side (L takes -sw·0.5, R takes +sw·0.5).
            // Both rise by sl·1.8 on attack, and opposite yRot brings the blades across each
            // other.
            bladeArmL.xRot = -0.4F - sw * 0.5F - sl * 1.8F;
            bladeArmR.xRot = -0.4F + sw * 0.5F - sl * 1.8F;
            bladeArmL.yRot = -sl * 0.8F;
            bladeArmR.yRot = sl * 0.8F;
            bladeArmL.zRot = -0.15F;
            bladeArmR.zRot = 0.15F;

            // cape flutter
            float flutter = Mth.sin(p.age() / 9F) * 0.08F + p.limbAmount() * 0.5F;
            // capeR takes 0.85 of the flutter so the two capes do not move in lockstep.
            capeL.xRot = 0.12F + flutter;
            capeR.xRot = 0.12F + flutter * 0.85F;
            // Cape yRot and torso yRot are reset because cases 3, 6 and 7 set them.
            capeL.yRot = 0;
            capeR.yRot = 0;

            float c = p.cast();
            // s is 0 at the start and end of a cast and 1 at c = 0.5, as in the other forms.
            float s = Mth.sin(Mth.clamp(1 - c, 0, 1) * Mth.PI);
            // There is no case 2 here, so move 2 uses the default branch.
            switch (p.move()) {
                case 1 -> {   // blade crosses
                    // At c = 0.5 this gives -0.4 - 1.3 + 3.4 = 1.7. At c = 1 it gives -3.0, with
                    // the blades raised high.
                    bladeArmL.xRot = -0.4F - c * 2.6F + s * 3.4F;
                    bladeArmR.xRot = -0.4F - c * 2.6F + s * 3.4F;
                    bladeArmL.yRot = c * 0.5F;
                    bladeArmR.yRot = -c * 0.5F;
                    torso.xRot -= c * 0.2F;
                }
                case 3 -> {   // torso twists, blades swing across
                    bladeArmL.yRot = -c * 0.9F + s * 1.6F;
                    bladeArmR.yRot = c * 0.9F - s * 1.6F;
                    bladeArmL.xRot -= c * 1.2F;
                    bladeArmR.xRot -= c * 1.2F;
                    // At c = 0.5 this gives 0.15 - 0.5 = -0.35, twisting one way mid-cast and
                    // easing to +0.3 at the end.
                    torso.yRot = c * 0.3F - s * 0.5F;
                }
                case 4 -> {   // crouch, cape flares
                    torso.xRot += c * 0.45F;
                    // At c = 0.5 the offset is 1 - 2.5 = -1.5; at c = 1 it is +2.
                    all.y += c * 2 - s * 2.5F;
                    bladeArmL.xRot = -0.4F + c * 0.9F - s * 2.2F;
                    bladeArmR.xRot = -0.4F + c * 0.9F - s * 2.2F;
                    capeL.xRot += c * 0.9F;
                    capeR.xRot += c * 0.9F;
                    head.xRot -= c * 0.4F;
                }
                case 5 -> {  // head tilts back, blades spread
                    head.xRot -= c * 0.8F;
                    torso.xRot = 0.1F - c * 0.35F;
                    bladeArmL.xRot = -0.4F + c * 0.9F;
                    bladeArmR.xRot = -0.4F + c * 0.9F;
                    bladeArmL.zRot = -0.15F - c * 0.7F;
                    bladeArmR.zRot = 0.15F + c * 0.7F;
                    capeL.xRot += c * 1.1F;
                    capeR.xRot += c * 1.1F;
                }
                case 6 -> {  // trembling, blades held wide
                    // A fast tremble at 1.7 rad per age unit, with amplitude 0.06·c, applied in
                    // opposite senses to the two arms.
                    float hover = Mth.sin(p.age() * 1.7F) * 0.06F * c;
                    head.xRot += c * 0.5F;
                    bladeArmL.xRot = -0.4F + c * 0.3F + hover;
                    bladeArmR.xRot = -0.4F + c * 0.3F - hover;
                    bladeArmL.zRot = -0.15F - c * 1.1F;
                    bladeArmR.zRot = 0.15F + c * 1.1F;
                    capeL.yRot = c * 0.5F;
                    capeR.yRot = -c * 0.5F;
                }
                case 7 -> {   // blades raised and turned out
                    bladeArmL.xRot = -0.4F - c * 1.2F;
                    bladeArmR.xRot = -0.4F - c * 1.2F;
                    bladeArmL.yRot = -c * 0.9F;
                    bladeArmR.yRot = c * 0.9F;
                    torso.xRot += c * 0.3F;
                    capeL.yRot = -c * 0.8F;
                    capeR.yRot = c * 0.8F;
                    head.xRot += c * 0.35F;
                }
                default -> {     // blades flung outward
                    bladeArmL.xRot -= c * 2F;
                    bladeArmR.xRot -= c * 2F;
                    bladeArmL.zRot -= c * 0.6F;
                    bladeArmR.zRot += c * 0.6F;
                }
            }
        }
    }

    // ------------------------------------------------------------------
    static final class HollowCrown extends SovereignForm {

        /**
         * Filled by wire. The strips array length 5 matches every strip loop.
         */
        private ModelPart hood, voidFace, crown, robe1, robe2;
        private final ModelPart[] strips = new ModelPart[5];
        private ModelPart handL, handR;

        /**
         * There is no torso. Hood, crown, robes, strips and hands all hang from the root, so the
         * crown and hands move independently of the hood.
         */
        @Override
        protected void build(PartDefinition r) {
            PartDefinition h = cube(r, "hood", 0, 0, -4.5F, -8, -4.5F, 9, 8, 9, 0, 2, 0);
            cube(h, "voidFace", 36, 0, -3.5F, -6.5F, -3.9F, 7, 6, 1, 0, 0, 0);

            // A floating crown pivot 9 units up. It holds a band and four points at quarter turns
            // on a circle of radius 2.8.
            PartDefinition crown = pivot(r, "crown", 0, -9, 0);
            cube(crown, "band", 36, 8, -3.5F, -2, -3.5F, 7, 2, 7, 0, 0, 0);
            for (int i = 0; i < 4; i++) {
                float a = i * (float) (Math.PI / 2);
                cube(crown, "point" + i, 36, 18, -0.5F, -5, -0.5F, 1, 4, 1,
                        Mth.cos(a) * 2.8F, -1.5F, Mth.sin(a) * 2.8F);
            }

            // The robes stack: robe1 spans y 2 to 11 and robe2 starts at 11.
            cube(r, "robe1", 0, 18, -6, 0, -5, 12, 9, 10, 0, 2, 0);
            cube(r, "robe2", 0, 38, -5, 0, -4, 10, 7, 8, 0, 11, 0);

            // five writhing cloth strips sweeping the robe
            for (int i = 0; i < 5; i++) {
                // Strip x offsets come out as -4, -2, 0, 2, 4. Even strips sit at z -2.5 and odd
                // ones at +2.5, all at y 18, just below robe2's bottom edge.
                rot(r, "strip" + i, 44, 18, -1, 0, -0.5F, 2, 8, 1,
                        -4 + i * 2F, 18, (i % 2 == 0) ? -2.5F : 2.5F, 0, 0, 0);
            }

            // Hands start at (±9, 8, -3), the same centres that animate orbits them around.
            cube(r, "handL", 52, 18, -2, -2, -2, 4, 5, 4, 9, 8, -3);
            cube(r, "handR", 52, 18, -2, -2, -2, 4, 5, 4, -9, 8, -3);
        }

        @Override
        protected void wire(ModelPart r) {
            hood = r.getChild("hood");
            voidFace = hood.getChild("voidFace");
            crown = r.getChild("crown");
            robe1 = r.getChild("robe1");
            robe2 = r.getChild("robe2");
            for (int i = 0; i < 5; i++) strips[i] = r.getChild("strip" + i);
            handL = r.getChild("handL");
            handR = r.getChild("handR");

            // All five strips join body, while voidFace is the only armor part.
            body.addAll(List.of(hood, robe1, robe2, strips[0], strips[1],
                    strips[2], strips[3], strips[4]));
            armor.add(voidFace);
            relic.addAll(List.of(crown, handL, handR));
        }

        @Override
        public void animate(Pose p) {
            // Bobs between -7.5 and -2.5.
            all.y = -5 + Mth.sin(p.age() / 10F) * 2.5F;

            // detached crown hovers
            crown.y = -9 + Mth.sin(p.age() / 10F + 1.2F) * 1.6F;
            // Turns slowly at 0.02 rad per age unit, with a bob phase 1.2 ahead of the body so the
            // two don't rise together.
            crown.yRot = p.age() * 0.02F;

            hood.yRot = p.headYaw() * Mth.DEG_TO_RAD * 0.5F;
            hood.zRot = Mth.sin(p.age() / 21F) * 0.06F;
            hood.xRot = 0;
            // voidFace.z is reset because case 5 pushes it out.
            voidFace.z = 0;

            for (int i = 0; i < 5; i++) {
                // Each strip waves with a phase step of 0.9 and tilts 0.4 further at full
                // limbAmount. zRot is cleared because case 3 sets it.
                strips[i].xRot = Mth.sin(p.age() / 7F + i * 0.9F) * 0.3F
                        + p.limbAmount() * 0.4F;
                strips[i].zRot = 0;
            }

            // hands orbit, lash on attack
            float ha = p.age() * 0.045F;
            // The hands orbit on x at rate ha and on y at 1.3·ha (right hand 1.1·ha), so the paths
            // are not circles. handL.x stays in 7 to 11. An attack of 0.5 gives lash 1, which
            // raises both hands 3 and thrusts them 6 forward in z.
            float lash = Mth.sin(p.attack() * Mth.PI);
            handL.x = 9 + Mth.sin(ha) * 2F;
            handL.y = 8 + Mth.cos(ha * 1.3F) * 2.5F - lash * 3F;
            handL.z = -3 - lash * 6F;
            handR.x = -9 + Mth.sin(ha + 2F) * 2F;
            handR.y = 8 + Mth.cos(ha * 1.1F + 1F) * 2.5F - lash * 3F;
            handR.z = -3 - lash * 6F;

            float c = p.cast();
            float s = Mth.sin(Mth.clamp(1 - c, 0, 1) * Mth.PI);
            switch (p.move()) {
                case 1 -> {  // hands raised, then brought down
                    // At c = 0.5 the hands drop by -3 + 9 = +6; at c = 1 they are raised by 6.
                    handL.y += -c * 6F + s * 9F;
                    handR.y += -c * 6F + s * 9F;
                    handL.z -= c * 4F;
                    handR.z -= c * 4F;
                    hood.xRot = s * 0.4F;
                    crown.yRot += c * 0.15F;
                }
                case 3 -> {   // hands sweep across
                    // At s = 1, handL.x reaches -5 and handR.x reaches +5, so the hands pass each
                    // other mid-cast. Their orbiting y is kept.
                    handL.x = 9 - s * 14F;
                    handR.x = -9 + s * 14F;
                    handL.z = -3 - c * 6F;
                    handR.z = -3 - c * 6F;
                    // Even strips tilt one way and odd ones the other, by up to 0.35.
                    for (int i = 0; i < 5; i++) strips[i].zRot = (i % 2 == 0 ? 1 : -1) * s * 0.35F;
                    hood.yRot += s * 0.5F;
                }
                case 4 -> {   // hands fold in and reach forward
                    // Blends from the orbit position to a fixed point: with handL.x = 9 and c =
                    // 0.5, the result is 4.5 + 1.75 = 6.25; at c = 1 it is exactly 3.5.
                    handL.x = handL.x * (1 - c) + 3.5F * c;
                    handR.x = handR.x * (1 - c) - 3.5F * c;
                    handL.y = handL.y * (1 - c) + 6F * c;
                    handR.y = handR.y * (1 - c) + 6F * c;
                    handL.z = -3 - c * 13F;
                    handR.z = -3 - c * 13F;
                    hood.xRot = c * 0.3F;
                }
                case 5 -> {  // hood tilts back, void face pushes out
                    hood.xRot = -c * 0.6F;
                    // The face slides forward by up to 0.5 inside the tilting hood.
                    voidFace.z = -c * 0.5F;
                    crown.y -= c * 4F;
                    handL.y -= c * 7F;
                    handR.y -= c * 7F;
                    for (int i = 0; i < 5; i++) strips[i].xRot -= c * 0.4F;
                }
                case 6 -> {   // hands spread and tremble
                    // wobble is added to handL and subtracted from handR, so the tremble stays
                    // mirrored.
                    float wobble = Mth.sin(p.age() * 1.6F) * 0.5F * c;
                    handL.x += c * 4F + wobble;
                    handR.x -= c * 4F + wobble;
                    handL.y = handL.y * (1 - c) + 6F * c;
                    handR.y = handR.y * (1 - c) + 6F * c;
                    for (int i = 0; i < 5; i++)
                        strips[i].xRot = Mth.sin(p.age() * 0.5F - i * 1.2F) * (0.3F + 0.5F * c);
                    crown.yRot += c * 0.25F;
                }
                case 7 -> {    // hands drawn in low, hood bowed
                    // At c = 1 the hands rest at (±4, 10, +1), behind their base z of -3.
                    handL.x = handL.x * (1 - c) + 4F * c;
                    handR.x = handR.x * (1 - c) - 4F * c;
                    handL.y = handL.y * (1 - c) + 10F * c;
                    handR.y = handR.y * (1 - c) + 10F * c;
                    handL.z = -3 + c * 4F;
                    handR.z = -3 + c * 4F;
                    hood.xRot = c * 0.5F;
                    crown.y += c * 3.5F;
                    // Damps the idle wave to 0.2 of its size at c = 1.
                    for (int i = 0; i < 5; i++) strips[i].xRot *= (1 - c * 0.8F);
                }
                // Any unlisted move, including 0 and 2, lifts the hands by 3 and pushes them
                // forward by 6 at c = 1.
                default -> {
                    handL.y -= c * 3F;
                    handR.y -= c * 3F;
                    handL.z -= c * 6F;
                    handR.z -= c * 6F;
                }
            }
        }

        @Override
        public Material material() {
            return Material.CRYSTAL;
        }
    }

    // ------------------------------------------------------------------
    static final class MindsBeyond extends SovereignForm {

        /**
         * Filled by wire; array lengths 4 and 5 match the drone and tendril loops.
         */
        private ModelPart dome, brow, eyes;
        private final ModelPart[] drones = new ModelPart[4];
        private final ModelPart[] tendrils = new ModelPart[5];

        @Override
        protected void build(PartDefinition r) {
            // The dome pivot sits at y 10, the same value animate starts dome.y from. brow and
            // eyes hang from it.
            PartDefinition d = cube(r, "dome", 0, 0, -7, -12, -7, 14, 12, 14, 0, 10, 0);
            cube(d, "brow", 0, 26, -7.5F, -4.5F, -7.5F, 15, 3, 15, 0, 0, 0);
            cube(d, "eyes", 56, 0, -3, -2, -7.4F, 6, 2, 1, 0, 0, 0);

            for (int i = 0; i < 4; i++) {
                // Each drone pivot at (0, 8, 0) holds its shell 12 out along x, so rotating the
                // pivot about y moves the shell on a circle of radius 12.
                PartDefinition drone = pivot(r, "drone" + i, 0, 8, 0);
                cube(drone, "shell", 56, 4 + i * 2, -2, -2, -2, 4, 4, 4, 12, 0, 0);
            }
            for (int i = 0; i < 5; i++) {
                // Tendrils sit at 72° steps on a circle of radius 4 at y 21. For i = 0 that gives
                // x 4, z 0, xRot 0 and zRot -0.15.
                float a = i * (float) (Math.PI * 2 / 5);
                rot(r, "tendril" + i, 76, 0, -0.5F, 0, -0.5F, 1, 9, 1,
                        Mth.cos(a) * 4F, 21, Mth.sin(a) * 4F, 0.15F * Mth.sin(a), 0, -0.15F * Mth.cos(a));
            }
        }

        @Override
        protected void wire(ModelPart r) {
            dome = r.getChild("dome");
            brow = dome.getChild("brow");
            eyes = dome.getChild("eyes");
            for (int i = 0; i < 4; i++) drones[i] = r.getChild("drone" + i);
            for (int i = 0; i < 5; i++) tendrils[i] = r.getChild("tendril" + i);

            body.addAll(List.of(dome, tendrils[0], tendrils[1], tendrils[2],
                    tendrils[3], tendrils[4]));
            armor.add(brow);
            // The drone pivots and the eyes go into relic; the tendrils go into body.
            for (ModelPart d : drones) relic.add(d);
            relic.add(eyes);
        }

        @Override
        public void animate(Pose p) {
            // Hovers between -12 and -8.
            all.y = -10 + Mth.sin(p.age() / 12F) * 2F;

            // A slow ±0.3 yaw sway plus 0.3 of the head yaw, converted from degrees.
            dome.yRot = Mth.sin(p.age() / 28F) * 0.3F + p.headYaw() * Mth.DEG_TO_RAD * 0.3F;
            dome.xRot = 0;
            // brow.y is reset because case 3 lifts it.
            brow.y = 0;

            for (int i = 0; i < 4; i++) {
                // Each drone orbits at its own rate, 0.05 + i·0.012, starting a quarter turn
                // apart, so they drift relative to each other. At age 100, drone 0 is at 5.0 and
                // drone 1 at 6.2 + 1.571 = 7.771.
                float a = p.age() * (0.05F + i * 0.012F) + i * (float) (Math.PI / 2);
                drones[i].yRot = a;
                drones[i].y = 8 + Mth.sin(p.age() / 9F + i * 1.7F) * 2.5F;
                drones[i].x = 0;
                drones[i].xScale = 1;
                drones[i].zScale = 1;
            }
            for (int i = 0; i < 5; i++) {
                // Only xRot is written, so each tendril keeps the zRot tilt set in build.
                tendrils[i].xRot = 0.15F * Mth.sin(i * 1.3F)
                        + Mth.sin(p.age() / 8F + i * 1.1F) * 0.25F;
            }

            float pulse = Mth.sin(p.attack() * Mth.PI);
            // An attack of 0.5 gives pulse 1, which raises the dome from y 10 to 8.
            dome.y = 10 - pulse * 2F;

            float c = p.cast();
            float s = Mth.sin(Mth.clamp(1 - c, 0, 1) * Mth.PI);
            switch (p.move()) {
                case 1 -> {  // dome dips, drones gather in front
                    dome.xRot = c * 0.35F + s * 0.3F;
                    dome.y -= c * 1.5F;
                    for (int i = 0; i < 4; i++) {
                        // Scaling yRot by (1 - c) pulls every drone toward angle 0, so at c = 1
                        // they line up on one bearing. Their heights step to 6, 5.5, 5 and 4.5.
                        drones[i].yRot = drones[i].yRot * (1 - c);
                        drones[i].y = drones[i].y * (1 - c) + (6 - i * 0.5F) * c;
                        drones[i].xScale = 1 - c * 0.45F;
                        drones[i].zScale = 1 - c * 0.45F;
                    }
                    for (int i = 0; i < 5; i++) tendrils[i].xRot += c * 0.4F;
                }
                case 2 -> {  // drones spin apart
                    all.y -= c * 3F;
                    // Drones 0 and 2 spin fast in opposite directions (±4c), and drones 1 and 3
                    // spin slowly (±1c).
                    drones[0].yRot += c * 4F;
                    drones[2].yRot -= c * 4F;
                    drones[1].yRot += c * 1F;
                    drones[3].yRot -= c * 1F;
                    for (int i = 0; i < 5; i++) tendrils[i].xRot -= c * 0.6F;
                    dome.y -= c * 1F;
                }
                case 3 -> {  // brow lifts, drones swell
                    // At c = 0.5 the dome turns 0.5 + 2.5 = 3.0 rad past its idle yaw.
                    dome.yRot += c * 1F + s * 2.5F;
                    brow.y = -c * 0.8F;
                    for (int i = 0; i < 4; i++) {
                        drones[i].xScale = 1 + c * 0.4F;
                        drones[i].zScale = 1 + c * 0.4F;
                    }
                    for (int i = 0; i < 5; i++) tendrils[i].xRot -= c * 0.35F;
                }
                case 4 -> {    // drones dart independently
                    for (int i = 0; i < 4; i++) {
                        drones[i].xScale = 1 + c * 0.9F;
                        drones[i].zScale = 1 + c * 0.9F;
                        // Phase steps of 2.1 per drone stop the darting from synchronising.
                        drones[i].y += Mth.sin(p.age() * 1.5F + i * 2.1F) * 1.5F * c;
                        drones[i].yRot += c * 1.5F;
                    }
                    dome.xRot = c * 0.2F;
                }
                case 6 -> {   // orbit speeds up, drones shrink and converge
                    for (int i = 0; i < 4; i++) {
                        drones[i].yRot += c * 3F;
                        drones[i].xScale = 1 - c * 0.6F;
                        drones[i].zScale = 1 - c * 0.6F;
                        // At c = 1 each height becomes y·0.5 + 4, halfway between its bob and 8.
                        drones[i].y = drones[i].y * (1 - c * 0.5F) + 8 * c * 0.5F;
                    }
                    dome.y += c * 1.2F;
                    for (int i = 0; i < 5; i++) tendrils[i].xRot += c * 0.5F;
                }
                case 7 -> {   // drones settle into fixed diagonal slots
                    for (int i = 0; i < 4; i++) {
                        // Blends each drone toward i quarter turns plus 0.7853982. At c = 1 drone
                        // 1 ends at about 1.571 + 0.785 = 2.356, and every drone settles at height
                        // 8.
                        drones[i].yRot = drones[i].yRot * (1 - c) + (i * (float) (Math.PI / 2) + 0.7853982F) * c;
                        drones[i].y = drones[i].y * (1 - c) + 8 * c;
                    }
                    dome.y += c * 0.8F;
                    // Tendril swing is damped to 0.2 of its size at c = 1.
                    for (int i = 0; i < 5; i++) tendrils[i].xRot *= (1 - c * 0.8F);
                }
                default -> {
                    // Unlisted moves, including 0 and 5, lift the dome and shrink the drones to
                    // 0.45 width at c = 1.
                    dome.y -= c * 1.5F;
                    for (int i = 0; i < 4; i++) {
                        drones[i].xScale = 1 - c * 0.55F;
                        drones[i].zScale = 1 - c * 0.55F;
                    }
                }
            }
        }

        @Override
        public Material material() {
            return Material.CRYSTAL;
        }
    }

    // ------------------------------------------------------------------
    static final class HoarfrostKing extends SovereignForm {

        /**
         * Filled by wire and rewritten on each animate call.
         */
        private ModelPart skirt1, skirt2, torso, head, crown, eyes;
        private ModelPart pauldronL, pauldronR;
        private ModelPart scepterArm, scepterOrb, offArm;

        @Override
        protected void build(PartDefinition r) {
            // The skirts and torso stack: skirt1 spans y 18 to 24, skirt2 spans 10 to 18, and the
            // torso's pivot sits at 10.
            cube(r, "skirt1", 0, 0, -9, -6, -9, 18, 6, 18, 0, 24, 0);
            cube(r, "skirt2", 0, 26, -7, -8, -7, 14, 8, 14, 0, 18, 0);
            PartDefinition t = cube(r, "torso", 0, 50, -6, -13, -4.5F, 12, 13, 9, 0, 10, 0);
            PartDefinition h = cube(t, "head", 60, 0, -3.5F, -7, -3.5F, 7, 7, 7, 0, -13, 0);
            cube(h, "eyes", 60, 15, -2.5F, -4.5F, -3.9F, 5, 1, 1, 0, 0, 0);

            // four diagonal spikes around a taller centre spike
            PartDefinition crown = pivot(h, "crown", 0, -7, 0);
            // Spikes sit at 45° plus quarter turns on a circle of radius 2.6, so i = 0 lands near
            // (1.84, 1.84). Each leans 0.22 by sin and cos of its angle.
            for (int i = 0; i < 4; i++) {
                float a = i * (float) (Math.PI / 2) + (float) (Math.PI / 4);
                rot(crown, "spike" + i, 88, 0, -0.5F, -5, -0.5F, 1, 5, 1,
                        Mth.cos(a) * 2.6F, 0.5F, Mth.sin(a) * 2.6F, 0.22F * Mth.sin(a), 0, -0.22F * Mth.cos(a));
            }
            // A taller centre spike, 7 high against the side spikes' 5.
            cube(crown, "spikeC", 88, 0, -0.5F, -7, -0.5F, 1, 7, 1, 0, 0.5F, 0);

            // The pauldrons mirror each other: pivot x is ±6.5, zRot is ∓0.3, and the box runs -1
            // to 5 versus -5 to 1.
            rot(t, "pauldronL", 92, 8, -1, -3, -3, 6, 4, 6, 6.5F, -12.5F, 0, 0, 0, -0.3F);
            rot(t, "pauldronR", 92, 8, -5, -3, -3, 6, 4, 6, -6.5F, -12.5F, 0, 0, 0, 0.3F);

            // Arm pivots sit at x = ±8 on the torso. Only the scepter arm carries a shaft and orb,
            // which share a pivot at (0, 11, -3).
            PartDefinition sc = pivot(t, "scepterArm", 8, -11, 0);
            cube(sc, "scLimb", 112, 0, -1.5F, -1, -1.5F, 3, 12, 3, 0, 0, 0);
            cube(sc, "scShaft", 120, 0, -0.5F, -12, -0.5F, 1, 14, 1, 0, 11, -3);
            cube(sc, "scepterOrb", 120, 16, -1.5F, -15, -1.5F, 3, 3, 3, 0, 11, -3);

            PartDefinition oa = pivot(t, "offArm", -8, -11, 0);
            cube(oa, "oaLimb", 112, 0, -1.5F, -1, -1.5F, 3, 12, 3, 0, 0, 0);
        }

        @Override
        protected void wire(ModelPart r) {
            skirt1 = r.getChild("skirt1");
            skirt2 = r.getChild("skirt2");
            torso = r.getChild("torso");
            head = torso.getChild("head");
            eyes = head.getChild("eyes");
            crown = head.getChild("crown");
            pauldronL = torso.getChild("pauldronL");
            pauldronR = torso.getChild("pauldronR");
            scepterArm = torso.getChild("scepterArm");
            scepterOrb = scepterArm.getChild("scepterOrb");
            offArm = torso.getChild("offArm");

            body.addAll(List.of(skirt1, skirt2, torso, head, scepterArm, offArm));
            armor.addAll(List.of(pauldronL, pauldronR));
            // scShaft is fetched only to be added to relic.
            relic.addAll(List.of(crown, eyes, scepterOrb, scepterArm.getChild("scShaft")));
        }

        @Override
        public void animate(Pose p) {
            // drift scales the skirt sway, so the skirts hang still when limbAmount is 0.
            float drift = p.limbAmount();
            skirt1.zRot = Mth.sin(p.limbSwing() * 0.4F) * 0.05F * drift;
            skirt2.zRot = -Mth.sin(p.limbSwing() * 0.4F) * 0.04F * drift;
            skirt1.xRot = drift * 0.06F;
            all.y = Mth.sin(p.age() / 18F) * 0.8F;
            torso.yRot = Mth.sin(p.age() / 24F) * 0.05F;
            torso.xRot = 0;
            head.yRot = p.headYaw() * Mth.DEG_TO_RAD * 0.4F;
            head.xRot = 0;

            // scepter chop on attack
            float sw = Mth.sin(p.attack() * Mth.PI);
            // An attack of 0.5 drops xRot to -2.6; the off arm keeps its base pose.
            scepterArm.xRot = -0.3F - sw * 2.3F;
            scepterArm.yRot = 0;
            scepterArm.zRot = -0.1F;
            offArm.xRot = -0.2F;
            offArm.yRot = 0;
            offArm.zRot = 0.15F;
            // Pauldron heights go back to the build value of -12.5, because cases 5 and 7 subtract
            // from them.
            pauldronL.y = -12.5F;
            pauldronR.y = -12.5F;
            // Crown spin and height are reset here because case 2 and case 5 move them.
            crown.yRot = p.age() * 0.015F;
            crown.y = -7;

            float c = p.cast();
            float s = Mth.sin(Mth.clamp(1 - c, 0, 1) * Mth.PI);
            switch (p.move()) {
                case 1 -> {   // scepter raised, then brought down
                    // At c = 0.5 this adds -1.15 + 3.2 = 2.05, giving 1.75 with no attack running.
                    scepterArm.xRot += -c * 2.3F + s * 3.2F;
                    torso.xRot = s * 0.3F;
                    offArm.xRot -= c * 0.8F;
                    skirt2.zRot += s * 0.08F;
                }
                case 2 -> {   // scepter held high, head tilts back
                    scepterArm.xRot -= c * 2.6F;
                    offArm.zRot += c * 0.8F;
                    head.xRot = -c * 0.35F;
                    // This extra spin is multiplied by age, so its size depends on how old the
                    // entity is: at c = 1 and age 200 it adds 2.0 rad.
                    crown.yRot += c * 0.2F * p.age() * 0.05F;
                    crown.y -= c * 1.2F;
                }
                case 4 -> {   // leans forward
                    torso.xRot = c * 0.35F;
                    // Rewrites skirt1.xRot with the same drift term and subtracts the lean.
                    skirt1.xRot = drift * 0.06F - c * 0.15F;
                    scepterArm.xRot = -0.3F - c * 1.5F;
                    offArm.xRot -= c * 0.6F;
                    offArm.zRot += c * 0.5F;
                    head.xRot = -c * 0.2F;
                }
                case 5 -> {   // arms spread wide, head thrown back
                    // At c = 0.5 this gives -0.25 - 0.4 = -0.65, with the head thrown back
                    // furthest mid-cast.
                    head.xRot = -c * 0.5F - s * 0.4F;
                    torso.xRot = -c * 0.25F;
                    scepterArm.zRot = -0.1F - c * 1.2F;
                    offArm.zRot = 0.15F + c * 1.2F;
                    crown.y -= c * 1.5F;
                    // Lifted by s, so the pauldrons rise most mid-cast and settle back by c = 1.
                    pauldronL.y -= s * 1.0F;
                    pauldronR.y -= s * 1.0F;
                }
                case 6 -> {   // scepter lowered, body trembles
                    // A quick tremor (1.8 rad per age unit) shared by the torso and skirt1, so
                    // they shake together.
                    float tremor = Mth.sin(p.age() * 1.8F) * 0.05F * c;
                    scepterArm.xRot = -0.3F + c * 0.55F;
                    torso.xRot = c * 0.15F + tremor;
                    offArm.xRot = -0.2F + c * 0.3F;
                    skirt1.zRot += tremor;
                    head.xRot = c * 0.3F;
                }
                case 7 -> {   // both arms raised and turned inward
                    scepterArm.xRot = -0.3F - c * 0.9F;
                    scepterArm.yRot = c * 0.6F;
                    offArm.xRot = -0.2F - c * 0.9F;
                    offArm.yRot = -c * 0.6F;
                    pauldronL.y -= c * 1.2F;
                    pauldronR.y -= c * 1.2F;
                    head.xRot = c * 0.2F;
                }
                // Unlisted moves, including 0 and 3, raise both arms, the scepter by up to 2.3 rad
                // and the off arm by 1.5.
                default -> {
                    scepterArm.xRot -= c * 2.3F;
                    offArm.xRot -= c * 1.5F;
                    offArm.zRot += c * 0.4F;
                }
            }
        }

        @Override
        public Material material() {
            return Material.CRYSTAL;
        }
    }

    // ------------------------------------------------------------------
    static final class Stormcrown extends SovereignForm {

        /**
         * Filled by wire; the rings array length 3 matches ringY, ringR and every ring loop.
         */
        private ModelPart core1, core2, core3, crown, eyes;
        private final ModelPart[] rings = new ModelPart[3];
        private ModelPart rodL, rodR;

        /**
         * Three cores stack exactly: core1 spans y 12 to 20, core2 spans 3 to 12, and core3 spans
         * -5 to 3. The crown pivot sits on top of core3.
         */
        @Override
        protected void build(PartDefinition r) {
            cube(r, "core1", 0, 0, -4, -8, -4, 8, 8, 8, 0, 20, 0);
            cube(r, "core2", 32, 0, -3.5F, -9, -3.5F, 7, 9, 7, 0, 12, 0);
            PartDefinition c3 = cube(r, "core3", 60, 0, -3, -8, -3, 6, 8, 6, 0, 3, 0);
            cube(c3, "eyes", 60, 14, -2, -6, -3.4F, 4, 2, 1, 0, 0, 0);

            PartDefinition crown = pivot(c3, "crown", 0, -8, 0);
            // Five bolts at 72° steps on a circle of radius 2.8, each leaning 0.3 by sin and cos
            // of its angle.
            for (int i = 0; i < 5; i++) {
                float a = i * (float) (Math.PI * 2 / 5);
                rot(crown, "bolt" + i, 84, 0, -0.5F, -6, -0.5F, 1, 6, 1,
                        Mth.cos(a) * 2.8F, 0, Mth.sin(a) * 2.8F, 0.3F * Mth.sin(a), 0, -0.3F * Mth.cos(a));
            }

            // three armillary rings at different altitudes
            float[] ringY = {19F, 12F, 5F};
            float[] ringR = {8F, 10F, 7F};
            // Ring i pivots at height ringY[i] with radius ringR[i]. Each ring has four 7-long
            // segments at quarter turns, each turned by -a about y, so spinning the ring pivot
            // turns all four.
            for (int i = 0; i < 3; i++) {
                PartDefinition ring = pivot(r, "ring" + i, 0, ringY[i], 0);
                for (int s = 0; s < 4; s++) {
                    float a = s * (float) (Math.PI / 2);
                    rot(ring, "seg" + s, 88, 10 + i * 4, -3.5F, -1, -1, 7, 2, 2,
                            Mth.cos(a) * ringR[i], 0, Mth.sin(a) * ringR[i], 0, -a, 0);
                }
            }

            // The rods start at x ±7 and y 14 with zRot ∓0.5, the same bases animate adds jitter
            // to.
            rot(r, "rodL", 120, 0, -0.5F, -9, -0.5F, 1, 9, 1, 7, 14, 0, 0, 0, -0.5F);
            rot(r, "rodR", 120, 0, -0.5F, -9, -0.5F, 1, 9, 1, -7, 14, 0, 0, 0, 0.5F);
        }

        @Override
        protected void wire(ModelPart r) {
            core1 = r.getChild("core1");
            core2 = r.getChild("core2");
            core3 = r.getChild("core3");
            eyes = core3.getChild("eyes");
            crown = core3.getChild("crown");
            for (int i = 0; i < 3; i++) rings[i] = r.getChild("ring" + i);
            rodL = r.getChild("rodL");
            rodR = r.getChild("rodR");

            body.addAll(List.of(core1, core2, core3));
            // The whole ring pivots go into armor, so their segments count with them.
            armor.addAll(List.of(rings[0], rings[1], rings[2]));
            relic.addAll(List.of(crown, eyes, rodL, rodR));
        }

        @Override
        public void animate(Pose p) {
            // Hovers between -7.8 and -4.2.
            all.y = -6 + Mth.sin(p.age() / 11F) * 1.8F;

            // Rings spin at different rates, with the middle one turning backward. Their heights
            // return to the build values 19, 12 and 5 because cases 1, 2 and 6 shift them.
            rings[0].yRot = p.age() * 0.06F;
            rings[1].yRot = -p.age() * 0.045F;
            rings[2].yRot = p.age() * 0.08F;
            rings[0].y = 19;
            rings[1].y = 12;
            rings[2].y = 5;
            // Tilt and scale are reset because cases 3, 4 and 7 change them.
            for (ModelPart ring : rings) {
                ring.xRot = 0;
                ring.xScale = 1;
                ring.zScale = 1;
            }

            core2.yRot = Mth.sin(p.age() / 16F) * 0.2F;
            // resting pose, reset every tick
            core1.xRot = 0;
            core2.xRot = 0;
            core3.xRot = 0;
            // Crown.y is reset because case 2 lifts it.
            crown.yRot = -p.age() * 0.03F;
            crown.y = -8;

            // Rods jitter ±0.06 with a period of about 3.7 age units, mirrored between the two
            // sides.
            float jitter = Mth.sin(p.age() * 1.7F) * 0.06F;
            rodL.zRot = -0.5F + jitter;
            rodR.zRot = 0.5F - jitter;
            rodL.xRot = 0;
            rodR.xRot = 0;

            float surge = Mth.sin(p.attack() * Mth.PI);
            // An attack of 0.5 lifts core1 from 20 to 18.5. core3.y is reset because several cases
            // move it.
            core1.y = 20 + surge * -1.5F;
            core3.y = 3;

            float c = p.cast();
            float s = Mth.sin(Mth.clamp(1 - c, 0, 1) * Mth.PI);
            switch (p.move()) {
                case 1 -> {   // rings drop, rods tilt forward
                    // At c = 0.5 this gives 1.5 - 1.5 = 0; at c = 1 the form sinks by 3.
                    all.y += c * 3F - s * 1.5F;
                    for (ModelPart ring : rings) ring.y += c * 2.5F;
                    rodL.xRot = c * 1.2F;
                    rodR.xRot = c * 1.2F;
                    core3.y += c * 2F;
                }
                case 2 -> {    // rods snap upward
                    // Blends each rod from its jittered angle to ∓2.6, so at c = 1 rodL is exactly
                    // -2.6.
                    rodL.zRot = rodL.zRot * (1 - c) - c * 2.6F;
                    rodR.zRot = rodR.zRot * (1 - c) + c * 2.6F;
                    crown.y -= c * 2F;
                    core3.y -= c * 2.5F;
                    rings[1].y -= c * 2F;
                }
                case 3 -> {   // upper rings tilt and spin against each other
                    rings[0].xRot = c * 0.5F;
                    rings[1].xRot = -c * 0.4F;
                    // The top two rings spin against each other: at c = 0.5 each gains 1.25 + 3 =
                    // 4.25 rad in opposite directions.
                    rings[0].yRot += c * 2.5F + s * 3F;
                    rings[1].yRot -= c * 2.5F + s * 3F;
                    rodL.zRot += -c * 1.1F + s * 0.6F;
                    rodR.zRot += c * 1.1F - s * 0.6F;
                }
                case 4 -> {  // core leans forward, rods tilt back
                    core1.xRot = c * 0.2F;
                    core2.xRot = c * 0.3F;
                    core3.xRot = c * 0.4F;
                    rodL.xRot = -c * 1.3F;
                    rodR.xRot = -c * 1.3F;
                    // Rod spread shrinks to 0.2 of its size at c = 1.
                    rodL.zRot *= (1 - c * 0.8F);
                    rodR.zRot *= (1 - c * 0.8F);
                    rings[2].xRot = c * 0.6F;
                }
                case 6 -> {  // core vibrates, rods weave
                    // One vibration term moves all rings together and is subtracted from core3.y,
                    // so the core and rings shake out of phase.
                    float vib = Mth.sin(p.age() * 2.2F) * 0.4F * c;
                    rings[0].yRot += c * 5F;
                    rings[1].yRot -= c * 6F;
                    rings[2].yRot += c * 7F;
                    for (ModelPart ring : rings) ring.y += vib;
                    core1.y += c * 1.5F;
                    core3.y -= c * 2F + vib;
                    rodL.zRot += Mth.sin(p.age() * 3F) * 0.25F * c;
                    rodR.zRot -= Mth.sin(p.age() * 3F) * 0.25F * c;
                }
                case 7 -> {   // rings contract and spin faster
                    for (ModelPart ring : rings) {
                        ring.xScale = 1 - c * 0.35F;
                        ring.zScale = 1 - c * 0.35F;
                        // Scales the whole accumulated angle, not only its rate: at age 100, ring
                        // 0's 6 rad becomes 18 rad at c = 1.
                        ring.yRot *= (1 + c * 2F);
                    }
                    rodL.zRot += c * 1.4F;
                    rodR.zRot -= c * 1.4F;
                }
                default -> {     // rods spread, core rises
                    // Unlisted moves, including 0 and 5, spin the top rings apart, spread the rods
                    // by 0.9 and raise core3 by up to 3.
                    rings[0].yRot += c * 2F;
                    rings[1].yRot -= c * 2F;
                    rodL.zRot -= c * 0.9F;
                    rodR.zRot += c * 0.9F;
                    core3.y -= c * 3F;
                }
            }
        }
    }
}
