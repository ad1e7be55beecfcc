/*
 * Defines six boss body shapes, each a SovereignForm subclass that builds a part tree, looks the
 * parts back up by name and poses them every frame from a Pose. For each form, build declares
 * named parts under a root through the inherited cube, rot and pivot helpers. wire then fetches
 * the same names from the baked ModelPart tree, caches them in fields and files them into the
 * inherited body, armor and relic lists. animate first sets a baseline from stride, age, head
 * look, attack and cast progress, then switches on the move number to override or add to that
 * baseline. A name changed in build must also change in wire, or its getChild lookup there will
 * fail.
 */
package com.telvivel.mod.combat.boss;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

final class SovereignFormsBrutes {
    /**
     * Never instantiated; the class only groups the nested form classes.
     */
    private SovereignFormsBrutes() {}

    // =========================================================================
    // The Wild Avatar — antlered quadruped spirit of hide
    // =========================================================================
    static final class WildAvatar extends SovereignForm {
        /**
         * Filled by wire and written by animate each frame, so wire must run before the first
         * animate call or these fields are still null.
         */
        private ModelPart trunk, neck, head, antlerL, antlerR, eyes, legFL, legFR, legBL, legBR, cloak;

        /**
         * Neck, head and cloak nest under trunk and the antler pivots under head, so a trunk
         * rotation carries everything above it. The four legs hang from root and swing
         * independently of the trunk.
         */
        protected void build(PartDefinition root) {
            PartDefinition trunk = cube(root, "trunk", 0, 0, -7, -6, -14, 14, 12, 26, 0, 6, 0);
            cube(trunk, "cloak", 0, 42, -7.5f, -8.5f, -12, 15, 3, 20, 0, 0, 0);
            // head on a neck — jointed so it can track, draw back and strike
            PartDefinition neck = rot(trunk, "neck", 60, 0, -3, -12, -4, 6, 13, 7, 0, -5, -12, 0.5f, 0, 0);
            PartDefinition head = cube(neck, "head", 88, 0, -3.5f, -6, -8, 7, 7, 9, 0, -11, -1);
            cube(head, "eyes", 88, 18, -2.5f, -3, -8.4f, 5, 1, 1, 0, 0, 0);
            // antlers in three-segment tines
            PartDefinition aL = pivot(head, "antlerL", 2.8f, -5.5f, -2);
            rot(aL, "aL1", 116, 0, -0.5f, -9, -0.5f, 1, 9, 1, 0, 0, 0, 0.35f, 0, 0.45f);
            rot(aL, "aL2", 116, 0, -0.5f, -7, -0.5f, 1, 7, 1, 0, -3, 0, -0.25f, 0, 0.8f);
            rot(aL, "aL3", 116, 0, -0.5f, -5, -0.5f, 1, 5, 1, 0, -6, 0, 0.6f, 0, 0.25f);
            PartDefinition aR = pivot(head, "antlerR", -2.8f, -5.5f, -2);
            rot(aR, "aR1", 116, 0, -0.5f, -9, -0.5f, 1, 9, 1, 0, 0, 0, 0.35f, 0, -0.45f);
            rot(aR, "aR2", 116, 0, -0.5f, -7, -0.5f, 1, 7, 1, 0, -3, 0, -0.25f, 0, -0.8f);
            rot(aR, "aR3", 116, 0, -0.5f, -5, -0.5f, 1, 5, 1, 0, -6, 0, 0.6f, 0, -0.25f);
            // quadruped legs
            cube(root, "legFL", 40, 42, -2, 0, -2, 4, 12, 4, 5, 12, -10);
            cube(root, "legFR", 40, 42, -2, 0, -2, 4, 12, 4, -5, 12, -10);
            cube(root, "legBL", 56, 42, -2.5f, 0, -2.5f, 5, 12, 5, 5, 12, 9);
            cube(root, "legBR", 56, 42, -2.5f, 0, -2.5f, 5, 12, 5, -5, 12, 9);
        }

        /**
         * Follows the nesting from build: cloak and neck are looked up on trunk, eyes and both
         * antlers on head. The tine cubes are never cached because only their pivots move.
         */
        protected void wire(ModelPart m) {
            trunk = m.getChild("trunk");
            cloak = trunk.getChild("cloak");
            neck = trunk.getChild("neck");
            head = neck.getChild("head");
            eyes = head.getChild("eyes");
            antlerL = head.getChild("antlerL");
            antlerR = head.getChild("antlerR");
            legFL = m.getChild("legFL");
            legFR = m.getChild("legFR");
            legBL = m.getChild("legBL");
            legBR = m.getChild("legBR");
            // Each cached part goes into exactly one group: the trunk, neck, head and legs into
            // body, the cloak into armor, and the eyes and both antler pivots into relic.
            body.addAll(List.of(trunk, neck, head, legFL, legFR, legBL, legBR));
            armor.add(cloak);
            relic.addAll(List.of(eyes, antlerL, antlerR));
        }

        /**
         * Rotations that some move cases overwrite, such as trunk.xRot, neck.yRot and the antler
         * zRot, are reset to a baseline below before the switch, so a pose from one move does not
         * persist after move changes.
         */
        public void animate(Pose p) {
            // The stride is the cosine of limbSwing scaled by limbAmount, so it is zero when the
            // entity stands still. Diagonal legs share a sign, front-left with back-right and
            // front-right with back-left, so opposite corners step together.
            float swing = Mth.cos(p.limbSwing() * 0.55f) * 0.75f * p.limbAmount();
            legFL.xRot = swing;
            legBR.xRot = swing;
            legFR.xRot = -swing;
            legBL.xRot = -swing;
            // Idle roll of at most 0.02 radians; case 6 adds a faster shudder on top of it.
            trunk.zRot = Mth.sin(p.age() / 22f) * 0.02f;
            trunk.xRot = 0;
            trunk.yRot = 0;
            // The 0.5 matches the forward tilt the neck was built with, plus a bob of ±0.05. Every
            // move case below adds to or subtracts from neck.xRot rather than assigning it, so
            // this bob and the attack term always remain.
            neck.xRot = 0.5f + Mth.sin(p.age() / 16f) * 0.05f;
            neck.yRot = 0;
            head.yRot = p.headYaw() * Mth.DEG_TO_RAD * 0.6f;
            head.xRot = p.headPitch() * Mth.DEG_TO_RAD * 0.5f;
            // For attack between 0 and 1, the sine rises from 0 to 1 at 0.5 and falls back to 0,
            // so the neck makes one out-and-back motion per attack, shifting by up to 0.7 radians.
            float a = Mth.sin(p.attack() * (float) Math.PI);
            neck.xRot -= a * 0.7f;
            antlerL.zRot = 0;
            antlerR.zRot = 0;
            float c = p.cast();
            // sw is a hump across the cast: 0 at c = 1, 1 at c = 0.5, 0 again at c = 0. The clamp
            // keeps the sine argument within 0 to π even if cast leaves the 0 to 1 range.
            float sw = Mth.sin(Mth.clamp(1f - c, 0f, 1f) * (float) Math.PI);
            // move picks the gesture; any value without its own case, including 2, falls to
            // default.
            switch (p.move()) {
                // The neck gains c*0.9 but loses sw*1.8. At c = 0.5 the net change is 0.45 - 1.8 =
                // -1.35, the deepest point of the lunge, while the trunk pitches by -0.1 and the
                // antlers flare 0.5 radians apart.
                case 1 -> { neck.xRot += c * 0.9f - sw * 1.8f; trunk.xRot = sw * -0.2f;
                    antlerL.zRot = sw * 0.5f; antlerR.zRot = -sw * 0.5f; }
                // Neck yaw moves from -0.7 at sw = 0 to +0.7 at sw = 1, so the head sweeps across
                // and back over the cast.
                case 3 -> { neck.xRot += c * 0.8f; neck.yRot = -0.7f + sw * 1.4f;
                    antlerL.zRot = c * 0.3f; antlerR.zRot = -c * 0.3f; }
                // The legs are rewritten from swing plus a cast term, keeping the diagonal gait.
                // At c = 1 the front pair is offset by -0.8 and the back pair by +0.5.
                case 4 -> { trunk.xRot = c * 0.22f; neck.xRot += c * 0.5f;
                    legFL.xRot = swing - c * 0.8f; legFR.xRot = -swing - c * 0.8f;
                    legBL.xRot = -swing + c * 0.5f; legBR.xRot = swing + c * 0.5f; }
                case 5 -> { trunk.xRot = -c * 0.5f; neck.xRot -= c * 1.1f;
                    legFL.xRot = swing - c * 1.1f; legFR.xRot = -swing - c * 1.1f;
                    antlerL.zRot = c * 0.4f; antlerR.zRot = -c * 0.4f; }
                // The trunk shudder grows with c. The cloak bobs by up to 0.6 units at c = 1.
                case 6 -> { neck.xRot += c * 1.0f; trunk.zRot += Mth.sin(p.age() * 1.1f) * 0.05f * c;
                    cloak.y = Mth.sin(p.age() * 0.7f) * 0.6f * c; }
                case 7 -> { neck.xRot += c * 0.65f; legFL.zRot = c * 0.25f; legFR.zRot = -c * 0.25f;
                    antlerL.zRot = c * 0.55f; antlerR.zRot = -c * 0.55f; }
                default -> { neck.xRot -= c * 0.9f; antlerL.zRot = c * 0.25f; antlerR.zRot = -c * 0.25f; }
            }
        }

        /**
         * Reports HIDE as this form's material; the Quakelord returns the same value.
         */
        public Material material() {
            return Material.HIDE;
        }
    }

    // =========================================================================
    // The Cinder Sovereign — furnace golem, two arms (one a furnace maw),
    // twin stacks on its back.
    // =========================================================================
    static final class CinderSovereign extends SovereignForm {
        /**
         * Filled by wire; furnaceFist and the relic parts are cached so they can be grouped, and
         * animate drives the rest.
         */
        private ModelPart torso, core, head, eyes, stackL, stackR, furnaceArm, furnaceFist, smallArm, legL, legR;

        /**
         * The torso carries the head, core, both stacks and both arm pivots; only the legs hang
         * from root. The furnace fist is its own child cube, so wire can file it under armor apart
         * from the arm pivot that swings it.
         */
        protected void build(PartDefinition root) {
            PartDefinition t = cube(root, "torso", 0, 0, -9, -14, -5, 18, 14, 10, 0, 12, 0);
            cube(t, "core", 40, 30, -4, -11, -5.8f, 8, 8, 2, 0, 0, 0);
            PartDefinition head = cube(t, "head", 56, 0, -3.5f, -6.5f, -4, 7, 7, 8, 0, -14, 0);
            cube(head, "eyes", 56, 15, -2.5f, -4.5f, -4.4f, 5, 2, 1, 0, 0, 0);
            rot(t, "stackL", 86, 0, -1.5f, -8, -1.5f, 3, 8, 3, 6.5f, -14, 2, 0, 0, -0.2f);
            rot(t, "stackR", 86, 0, -1.5f, -8, -1.5f, 3, 8, 3, -6.5f, -14, 2, 0, 0, 0.2f);
            PartDefinition fa = pivot(t, "furnaceArm", 11, -12, 0);
            cube(fa, "faUpper", 0, 30, -3, -2, -4, 8, 12, 8, 0, 0, 0);
            cube(fa, "furnaceFist", 0, 50, -3.5f, 10, -5, 10, 9, 10, 0, 0, 0); // the furnace maw
            PartDefinition sa = pivot(t, "smallArm", -10.5f, -12, 0);
            cube(sa, "saUpper", 98, 0, -2, -1, -2, 4, 14, 4, 0, 0, 0);
            cube(root, "legL", 40, 50, -3, 0, -3, 6, 12, 6, 4.5f, 12, 0);
            cube(root, "legR", 40, 50, -3, 0, -3, 6, 12, 6, -4.5f, 12, 0);
        }

        /**
         * Looks up each name on the same parent it was declared under in build; the furnace fist
         * is found under the furnaceArm pivot, not under the torso.
         */
        protected void wire(ModelPart m) {
            torso = m.getChild("torso");
            core = torso.getChild("core");
            head = torso.getChild("head");
            eyes = head.getChild("eyes");
            stackL = torso.getChild("stackL");
            stackR = torso.getChild("stackR");
            furnaceArm = torso.getChild("furnaceArm");
            furnaceFist = furnaceArm.getChild("furnaceFist");
            smallArm = torso.getChild("smallArm");
            legL = m.getChild("legL");
            legR = m.getChild("legR");
            // The stacks and furnace fist go to armor, and the core and eyes to relic. The small
            // arm's cube is never cached because only its pivot turns.
            body.addAll(List.of(torso, head, furnaceArm, smallArm, legL, legR));
            armor.addAll(List.of(stackL, stackR, furnaceFist));
            relic.addAll(List.of(core, eyes));
        }

        public void animate(Pose p) {
            // A slower, shorter stride than the Wild Avatar's: a factor of 0.4 on limbSwing and an
            // amplitude of 0.55.
            float swing = Mth.cos(p.limbSwing() * 0.4f) * 0.55f * p.limbAmount();
            legL.xRot = swing; legR.xRot = -swing;
            // Lifts the whole model by up to 1.2 units. The absolute sine peaks twice per stride
            // cycle, once for each step. Negative y is upward in model space.
            all.y = Math.abs(Mth.sin(p.limbSwing() * 0.4f)) * -1.2f * p.limbAmount();
            // The torso rolls against the stride at 12% of the leg angle.
            torso.zRot = -swing * 0.12f;
            torso.xRot = 0; torso.yRot = 0;
            // The core shifts in and out by up to 0.25 units along z.
            core.z = Mth.sin(p.age() / 6f) * 0.25f;
            // Each stack keeps the ±0.2 roll it was built with and sways ±0.05 around it. The +1
            // phase on the right stack keeps the two stacks out of step.
            stackL.zRot = -0.2f + Mth.sin(p.age() / 9f) * 0.05f;
            stackR.zRot = 0.2f - Mth.sin(p.age() / 9f + 1f) * 0.05f;
            head.yRot = p.headYaw() * Mth.DEG_TO_RAD * 0.5f;
            head.xRot = 0;
            // ph is the remaining share of the cast, 1 - c; case 1 uses it directly to time its
            // wind-up.
            float c = p.cast(), ph = 1f - c;
            float sw = Mth.sin(Mth.clamp(ph, 0f, 1f) * (float) Math.PI);
            float a = Mth.sin(p.attack() * (float) Math.PI);
            // The baseline arm angle combines stride, attack and cast. At rest it is -0.25; at
            // attack 0.5 with c = 0 it reaches -0.25 - 1.9 = -2.15. Every listed case assigns
            // furnaceArm.xRot outright, so only the default keeps these terms during a move.
            furnaceArm.xRot = -0.25f - swing * 0.4f - a * 1.9f - c * 2.2f;
            furnaceArm.yRot = 0;
            furnaceArm.zRot = 0;
            // The small arm swings opposite the furnace arm with the stride and rises by 2.0 at c
            // = 1. Cases 2, 6 and 7 replace this value.
            smallArm.xRot = 0.15f + swing * 0.5f - c * 2.0f;
            smallArm.yRot = 0;
            switch (p.move()) {
                case 1 -> { // wind the furnace arm back, then swing it through
                    // wind fills from 0 to 1 over the first 0.30 of ph and then holds, so the arm
                    // is drawn back before sw carries it forward. At ph = 0.5: wind = 1 and sw =
                    // 1, giving -0.25 - 2.3 + 3.1 = 0.55.
                    float wind = Mth.clamp(ph / 0.30f, 0f, 1f);
                    furnaceArm.xRot = -0.25f - wind * 2.3f + sw * 3.1f;
                    torso.xRot = sw * 0.5f; head.xRot = sw * 0.4f; }
                case 2 -> { // both arms thrust forward, head tipped back
                    furnaceArm.xRot = -0.25f - c * 2.8f; smallArm.xRot = 0.15f - c * 2.6f; head.xRot = -c * 0.55f;
                }
                case 3 -> { // sideways furnace swipe
                    // Arm yaw runs from -1.2 at sw = 0 to +1.2 at sw = 1. The torso yaw follows
                    // over a quarter of that range.
                    furnaceArm.xRot = -0.7f - c * 0.4f; furnaceArm.yRot = -1.2f + sw * 2.4f;
                    torso.yRot = -0.3f + sw * 0.6f;
                }
                case 4 -> { // lean in and crouch
                    torso.xRot = 0.15f + c * 0.55f;
                    furnaceArm.xRot = -0.3f - c * 1.0f;
                    legL.xRot = swing - c * 0.6f; legR.xRot = -swing - c * 0.6f;
                    head.xRot = c * 0.3f; }
                case 6 -> { // arms spread wide, growing tremor
                    // The tremor amplitude is 0.08*c. It is added to one arm's pitch and
                    // subtracted from the other's, so the arms shake in opposition.
                    float tr = Mth.sin(p.age() * 1.4f) * 0.08f * c;
                    furnaceArm.xRot = -1.5f * c + tr; furnaceArm.zRot = -0.9f * c;
                    smallArm.xRot = -1.5f * c - tr; smallArm.yRot = 0.9f * c;
                    head.xRot = -0.6f * c; }
                case 7 -> { // forward-leaning stance
                    furnaceArm.xRot = -1.5f * c; furnaceArm.yRot = 0.7f * c;
                    smallArm.xRot = -1.4f * c; smallArm.yRot = -0.7f * c;
                    torso.xRot = 0.25f * c; head.xRot = 0.3f * c; }
                // The baseline already scales both arms with c, so a move without its own case
                // still raises them by 2.2 and 2.0 radians at c = 1.
                default -> { }
            }
        }
    }

    // =========================================================================
    // The Unbroken Fist — four-armed brawler with heavy fists
    // =========================================================================
    static final class UnbrokenFist extends SovereignForm {
        /**
         * Filled by wire. The fist fields are cached only to be filed into armor; animate moves
         * the arm pivots that carry them.
         */
        private ModelPart torso, head, eyes, crest, armUL, armUR, armLL, armLR, fistUL, fistUR, fistLL, fistLR, legL, legR;

        protected void build(PartDefinition root) {
            // four arms in two tiers
            PartDefinition t = cube(root, "torso", 0, 0, -8, -16, -5, 16, 16, 10, 0, 14, 0);
            PartDefinition head = cube(t, "head", 52, 0, -3.5f, -6, -3.5f, 7, 6, 7, 0, -16, 0);
            cube(head, "eyes", 52, 13, -2.5f, -4, -3.9f, 5, 1, 1, 0, 0, 0);
            rot(head, "crest", 52, 16, -0.5f, -9, -3, 1, 4, 7, 0, 0, 0, -0.15f, 0, 0);
            // names and pv are read in parallel by index. Each pv row holds the first two
            // coordinates passed to pivot, with the sign of the first flipped between left and
            // right. The lower tier sits at -7.5 instead of -14.5, so it is lower on the torso and
            // slightly closer in.
            String[] names = {"armUL", "armUR", "armLL", "armLR"};
            float[][] pv = {{9.5f, -14.5f}, {-9.5f, -14.5f}, {9, -7.5f}, {-9, -7.5f}};
            for (int i = 0; i < 4; i++) {
                PartDefinition arm = pivot(t, names[i], pv[i][0], pv[i][1], 0);
                cube(arm, "limb", 80, 0, -2.5f, -1, -2.5f, 5, 11, 5, 0, 0, 0); // arms end in fists
                // substring(3) strips "arm", so armUL gets a child named fistUL, which is the name
                // wire asks for; renaming an entry in names renames its fist too. Each arm also
                // gets a child named "limb", which is unique only within its own parent.
                cube(arm, "fist" + names[i].substring(3), 80, 18, -3, 9, -3, 6, 5, 6, 0, 0, 0);
            }
            cube(root, "legL", 104, 0, -3, 0, -3, 6, 10, 6, 4.5f, 14, 0);
            cube(root, "legR", 104, 0, -3, 0, -3, 6, 10, 6, -4.5f, 14, 0);
        }

        protected void wire(ModelPart m) {
            torso = m.getChild("torso");
            head = torso.getChild("head");
            eyes = head.getChild("eyes");
            crest = head.getChild("crest");
            armUL = torso.getChild("armUL");
            armUR = torso.getChild("armUR");
            armLL = torso.getChild("armLL");
            armLR = torso.getChild("armLR");
            fistUL = armUL.getChild("fistUL");
            fistUR = armUR.getChild("fistUR");
            fistLL = armLL.getChild("fistLL");
            fistLR = armLR.getChild("fistLR");
            legL = m.getChild("legL");
            legR = m.getChild("legR");
            // The torso, head, all four arm pivots and the legs go to body, the four fists to
            // armor, and the eyes and crest to relic.
            body.addAll(List.of(torso, head, armUL, armUR, armLL, armLR, legL, legR));
            armor.addAll(List.of(fistUL, fistUR, fistLL, fistLR));
            relic.addAll(List.of(eyes, crest));
        }

        public void animate(Pose p) {
            // Stride for the legs, which also drives the arm sway below.
            float sw = Mth.cos(p.limbSwing() * 0.6f) * 0.7f * p.limbAmount();
            legL.xRot = sw;
            legR.xRot = -sw;
            float a = Mth.sin(p.attack() * (float) Math.PI);
            float c = p.cast();
            // sw1 is 0 at c = 1 and at c = 0, and peaks at 1 when c = 0.5.
            float sw1 = Mth.sin(Mth.clamp(1f - c, 0f, 1f) * (float) Math.PI);
            // arms hang and sway; attacks pull them up
            armUL.xRot = -sw * 0.6f - a * 2.0f;
            armUR.xRot = sw * 0.6f - a * 2.0f;
            armLL.xRot = -0.6f + sw * 0.3f - a * 1.2f;
            armLR.xRot = -0.6f - sw * 0.3f - a * 1.2f;
            // A fixed outward splay, wider on the lower pair. Case 5 widens it further and default
            // adds to the upper pair.
            armUL.zRot = -0.25f;
            armUR.zRot = 0.25f;
            armLL.zRot = -0.45f;
            armLR.zRot = 0.45f;
            // The upper arms' yaw is reset because case 3 sets it; the lower arms' yaw, set by
            // case 7, is not reset here.
            armUL.yRot = 0;
            armUR.yRot = 0;
            // Idle twist of ±0.04, plus up to 0.2 during an attack.
            torso.yRot = Mth.sin(p.age() / 14f) * 0.04f + a * 0.2f;
            torso.xRot = 0;
            head.yRot = p.headYaw() * Mth.DEG_TO_RAD * 0.6f;
            head.xRot = p.headPitch() * Mth.DEG_TO_RAD * 0.5f;
            switch (p.move()) {
                case 1 -> { // all four fists wind up and slam together
                    // wd fills over the first 0.4 of the remaining cast. At c = 1, wd = 0 and sw1
                    // = 0, so drive = -2.9 with the fists raised. At c = 0.5, wd = 1 and sw1 = 1,
                    // so drive = 3.4 and the fists are driven through. The lower arms take 85% of
                    // drive.
                    float wd = Mth.clamp((1f - c) / 0.4f, 0f, 1f);
                    float drive = -2.9f * (1f - wd) + sw1 * 3.4f;
                    armUL.xRot = drive; armUR.xRot = drive;
                    armLL.xRot = drive * 0.85f; armLR.xRot = drive * 0.85f; torso.xRot = sw1 * 0.5f;
                }
                case 3 -> { // twist and sweep the upper pair
                    // += keeps the idle and attack twist. Both upper arms yaw the same way; at c =
                    // 0.5 each reaches -0.4 + 1.6 = 1.2.
                    torso.yRot += -0.5f * c + sw1 * 1.0f;
                    armUL.xRot = -1.5f * c; armUR.xRot = -1.5f * c;
                    armUL.yRot = -0.8f * c + sw1 * 1.6f; armUR.yRot = -0.8f * c + sw1 * 1.6f; }
                case 4 -> { torso.xRot = c * 0.4f;        // staggered downward blows
                    // Each arm uses a different sw1 factor, so the blows land apart. At c = 0.5
                    // the arms sit at -2.1, -1.7, -2.0 and -2.6.
                    armUL.xRot = 1.0f * c - sw1 * 2.6f; armUR.xRot = 1.0f * c - sw1 * 2.2f;
                    armLL.xRot = -0.6f + 0.8f * c - sw1 * 1.8f; armLR.xRot = -0.6f + 0.8f * c - sw1 * 2.4f; }
                case 5 -> { torso.xRot = -c * 0.3f;        // flare the arms wide
                    // -= keeps the head-pitch tracking set above and tips the head further by up
                    // to 0.6.
                    head.xRot -= c * 0.6f;
                    armUL.zRot = -0.25f - c * 1.3f; armUR.zRot = 0.25f + c * 1.3f;
                    armLL.zRot = -0.45f - c * 0.9f; armLR.zRot = 0.45f + c * 0.9f; }
                // pr is added to the left arms and subtracted from the right, so each side
                // trembles against the other.
                case 6 -> { float pr = Mth.sin(p.age() * 1.6f) * 0.10f * c; // trembling arms
                    armUL.xRot = 0.5f * c + pr; armUR.xRot = 0.5f * c - pr;
                    armLL.xRot = -0.6f + 0.5f * c + pr; armLR.xRot = -0.6f + 0.5f * c - pr;
                    torso.xRot = -c * 0.2f; head.xRot -= c * 0.4f; }
                case 7 -> { armLL.xRot = -1.7f * c; armLR.xRot = -1.7f * c; // brace
                    armLL.yRot = 0.6f * c; armLR.yRot = -0.6f * c;
                    armUL.xRot = -0.9f * c; armUR.xRot = -0.9f * c; torso.xRot = c * 0.15f; }
                // Subtracting from the baseline keeps the stride and attack motion while the cast
                // raises and spreads the upper pair.
                default -> { armUL.xRot -= c * 2.4f; armUR.xRot -= c * 2.4f;
                    armUL.zRot -= c * 0.5f; armUR.zRot += c * 0.5f; }
            }
        }
    }

    // =========================================================================
    // The Quakelord — drill-snouted mole beast
    // =========================================================================
    static final class Quakelord extends SovereignForm {
        /**
         * Filled by wire. The claw tips are cached only for grouping; animate moves the claw
         * pivots.
         */
        private ModelPart bulk, snout, drill, eyes, clawL, clawR, clawTipL, clawTipR, tail1, tail2, tail3;

        /**
         * Snout is a child of bulk, and the drill and eyes are children of the snout. The claws
         * and the tail chain hang from root. Each tail segment is a child of the previous one, so
         * their yaws add toward the tip.
         */
        protected void build(PartDefinition root) {
            PartDefinition b = cube(root, "bulk", 0, 0, -9, -10, -10, 18, 12, 20, 0, 12, 0);
            PartDefinition snout = cube(b, "snout", 0, 32, -4, -4, -7, 8, 7, 8, 0, -4, -10);
            // Built with zero rotation; its zRot comes entirely from animate.
            rot(snout, "drill", 32, 32, -2, -2, -6, 4, 4, 6, 0, 0, -6, 0, 0, 0);
            cube(snout, "eyes", 32, 42, -3, -3.4f, -4, 6, 1, 1, 0, 0, 0);
            PartDefinition cl = pivot(root, "clawL", 10, 10, -8);
            cube(cl, "clArm", 56, 32, -3, -2, -3, 6, 10, 6, 0, 0, 0);
            cube(cl, "clawTipL", 56, 48, -4, 6, -8, 8, 4, 9, 0, 0, 0); // forward-set digger claws
            PartDefinition cr = pivot(root, "clawR", -10, 10, -8);
            cube(cr, "crArm", 56, 32, -3, -2, -3, 6, 10, 6, 0, 0, 0);
            cube(cr, "clawTipR", 56, 48, -4, 6, -8, 8, 4, 9, 0, 0, 0);
            PartDefinition t1 = cube(root, "tail1", 92, 32, -5, -4, 0, 10, 8, 8, 0, 17, 10);
            PartDefinition t2 = cube(t1, "tail2", 92, 48, -4, -3, 0, 8, 6, 8, 0, 0, 8);
            cube(t2, "tail3", 96, 62, -3, -2, 0, 6, 4, 8, 0, 0, 8);
        }

        /**
         * Claw tips are found under their pivots, and the tail segments are walked down the chain
         * one parent at a time.
         */
        protected void wire(ModelPart m) {
            bulk = m.getChild("bulk");
            snout = bulk.getChild("snout");
            drill = snout.getChild("drill");
            eyes = snout.getChild("eyes");
            clawL = m.getChild("clawL");
            clawR = m.getChild("clawR");
            clawTipL = clawL.getChild("clawTipL");
            clawTipR = clawR.getChild("clawTipR");
            tail1 = m.getChild("tail1");
            tail2 = tail1.getChild("tail2");
            tail3 = tail2.getChild("tail3");
            body.addAll(List.of(bulk, snout, clawL, clawR, tail1, tail2, tail3));
            armor.addAll(List.of(clawTipL, clawTipR));
            relic.addAll(List.of(drill, eyes));
        }

        public void animate(Pose p) {
            // Claws rest at -0.5 and paddle opposite each other with a wide amplitude of 0.9.
            float swing = Mth.cos(p.limbSwing() * 0.5f) * 0.9f * p.limbAmount();
            clawL.xRot = -0.5f + swing;
            clawR.xRot = -0.5f - swing;
            clawL.yRot = 0;
            clawR.yRot = 0;
            // Bobs by up to 1.6 units and pitches the bulk with the same stride phase.
            all.y = Math.abs(Mth.sin(p.limbSwing() * 0.5f)) * -1.6f * p.limbAmount();
            bulk.xRot = Mth.sin(p.limbSwing() * 0.5f) * 0.06f * p.limbAmount();
            // The angle grows with age and is never wrapped, so the drill spins continuously.
            // Cases 4 and 5 raise the rate.
            drill.zRot = p.age() * 0.55f;
            // Each tail segment lags 0.6 radians behind its parent and swings wider (0.18, 0.22,
            // 0.26). Because the segments are nested, the yaws add up toward the tip.
            float tw = p.age() / 9f;
            tail1.yRot = Mth.sin(tw) * 0.18f;
            tail2.yRot = Mth.sin(tw - 0.6f) * 0.22f;
            tail3.yRot = Mth.sin(tw - 1.2f) * 0.26f;
            float a = Mth.sin(p.attack() * (float) Math.PI);
            // The attack is applied after the baseline. Cases 1, 3, 4, 6 and 7 assign the claws'
            // xRot outright and drop it; case 5 and default keep it.
            clawL.xRot -= a * 1.4f;
            clawR.xRot -= a * 1.4f;
            snout.xRot = 0;
            float c = p.cast();
            float sw = Mth.sin(Mth.clamp(1f - c, 0f, 1f) * (float) Math.PI);
            switch (p.move()) {
                // At c = 1, wd = 0 and sw = 0, so drive = -2.4 and the claws are wound back. At c
                // = 0.65, wd = 1 and sw ≈ 0.89, so drive ≈ 2.58. Each claw sits at -0.5 + drive.
                case 1 -> { float wd = Mth.clamp((1f - c) / 0.35f, 0f, 1f); // claws wind up
                    float drive = -2.4f * (1f - wd) + sw * 2.9f;                 // and punch out
                    clawL.xRot = -0.5f + drive; clawR.xRot = -0.5f + drive; bulk.xRot += sw * 0.3f; }
                case 3 -> { clawL.yRot = -0.6f * c + sw * 1.2f; // paddling claws
                    clawR.yRot = 0.6f * c - sw * 1.2f;
                    clawL.xRot = -0.9f * c; clawR.xRot = -0.9f * c; bulk.xRot += Mth.sin(p.age() * 0.9f) * 0.06f * c; }
                // all.y grows by up to 6 units at c = 1, lowering the model, since positive y is
                // downward. The drill rate rises from 0.55 to 2.15.
                case 4 -> { bulk.xRot += c * 0.55f;        // dive forward, drill spinning faster
                    snout.xRot = c * 0.7f; all.y += c * 6f;
                    clawL.xRot = -0.5f + c * 1.2f; clawR.xRot = -0.5f + c * 1.2f;
                    drill.zRot = p.age() * (0.55f + c * 1.6f); }
                case 5 -> { snout.xRot = -c * 0.9f;        // snout raised, drill spinning faster
                    bulk.xRot -= c * 0.25f; drill.zRot = p.age() * (0.55f + c * 2.2f);
                    tail1.yRot += Mth.sin(p.age() * 1.3f) * 0.15f * c; }
                // qt is added to the left claw and subtracted from the right, and the same tremor
                // frequency bounces the whole model by up to 0.5.
                case 6 -> { float qt = Mth.sin(p.age() * 1.5f) * 0.06f * c; // dig in, tremor
                    clawL.xRot = -0.2f + c * 0.9f + qt; clawR.xRot = -0.2f + c * 0.9f - qt;
                    bulk.xRot += qt; all.y += Mth.sin(p.age() * 1.5f) * 0.5f * c; }
                case 7 -> { clawL.xRot = -1.6f * c; clawR.xRot = -1.6f * c; // claws raised and spread
                    clawL.yRot = 0.55f * c; clawR.yRot = -0.55f * c; snout.xRot = c * 0.4f; }
                default -> { clawL.xRot -= c * 1.6f; clawR.xRot -= c * 1.6f; snout.xRot = -c * 0.6f; }
            }
        }

        /**
         * Reports HIDE, the same material as the Wild Avatar.
         */
        public Material material() {
            return Material.HIDE;
        }
    }

    // =========================================================================
    // The Walking Mountain — stacked stone slabs under a crystal peak
    // =========================================================================
    static final class WalkingMountain extends SovereignForm {
        /**
         * fistL and fistR hold the fistPivot parts, not the fist cubes; animate rotates the
         * pivots.
         */
        private ModelPart base, mid, top, peak, eyes, fistL, fistR, beard;

        /**
         * Base, mid and top form a chain, each a child of the one below, so their rotations
         * compound upward: tilting base also tilts mid, top and both fists.
         */
        protected void build(PartDefinition root) {
            PartDefinition b = cube(root, "base", 0, 0, -11, -8, -9, 22, 8, 18, 0, 22, 0);
            PartDefinition m = cube(b, "mid", 0, 26, -8.5f, -8, -7, 17, 8, 14, 0, -8, 0);
            PartDefinition tp = cube(m, "top", 0, 48, -6, -7, -5, 12, 7, 10, 0, -8, 0);
            rot(tp, "peak", 62, 0, -2.5f, -6, -2.5f, 5, 6, 5, 0, -7, 0, 0, 0.6f, 0); // crystal peak
            cube(tp, "eyes", 62, 11, -4, -4.5f, -5.4f, 8, 1, 1, 0, 0, 0);
            cube(tp, "beard", 62, 13, -3.5f, -3, -6, 7, 5, 2, 0, 0, 0);
            // The fists hang from pivots on mid, so the twists of the middle slab carry them.
            PartDefinition fl = pivot(m, "fistPivotL", 10, -5, 0);
            cube(fl, "fistL", 88, 0, -2.5f, 0, -3.5f, 7, 12, 7, 0, 0, 0);
            PartDefinition fr = pivot(m, "fistPivotR", -10, -5, 0);
            // The right cube spans -4.5 to 2.5 where the left spans -2.5 to 4.5, mirroring the
            // same 7-wide fist about its pivot.
            cube(fr, "fistR", 88, 0, -4.5f, 0, -3.5f, 7, 12, 7, 0, 0, 0);
        }

        protected void wire(ModelPart m) {
            base = m.getChild("base");
            mid = base.getChild("mid");
            top = mid.getChild("top");
            peak = top.getChild("peak");
            eyes = top.getChild("eyes");
            beard = top.getChild("beard");
            // The fields receive the pivots; armor takes the fist cubes through getChild on those
            // pivots.
            fistL = mid.getChild("fistPivotL");
            fistR = mid.getChild("fistPivotR");
            body.addAll(List.of(base, mid, top));
            // fists and beard are armor; the crystal peak and the eyes are relic accents
            armor.addAll(List.of(fistL.getChild("fistL"), fistR.getChild("fistR"), beard));
            relic.addAll(List.of(peak, eyes));
        }

        public void animate(Pose p) {
            // No amplitude factor here: the stride stays within ±limbAmount, and each slab scales
            // it down on its own.
            float swing = Mth.cos(p.limbSwing() * 0.3f) * p.limbAmount();
            // ground grind: the base plates rock slightly as it walks
            base.zRot = swing * 0.06f;
            // mid rocks opposite base and top rocks with base, so the slabs alternate.
            mid.zRot = -swing * 0.05f;
            mid.yRot = Mth.sin(p.age() / 30f) * 0.04f;
            top.zRot = swing * 0.04f;
            top.xRot = 0;
            // The heaviest bob of the six forms, up to 2 units per step.
            all.y = Math.abs(Mth.sin(p.limbSwing() * 0.3f)) * -2.0f * p.limbAmount();
            float a = Mth.sin(p.attack() * (float) Math.PI);
            float c = p.cast();
            float sw = Mth.sin(Mth.clamp(1f - c, 0f, 1f) * (float) Math.PI);
            // The fists swing opposite each other with the stride; the attack hump raises both by
            // up to 1.6.
            fistL.xRot = -swing * 0.5f - a * 1.6f;
            fistR.xRot = swing * 0.5f - a * 1.6f;
            fistL.zRot = 0;
            fistR.zRot = 0;
            // The 0.6 offset matches the yaw the peak was built with, so the slow spin starts from
            // that angle.
            peak.yRot = 0.6f + p.age() * 0.01f; // crystal slowly turning
            switch (p.move()) {
                case 1 -> { // double fist slam
                    // At c = 1, drive = -2.5 with both fists raised. At c = 0.5, drive = 3.0 and
                    // they come down; the middle slab rolls with sw.
                    float wd = Mth.clamp((1f - c) / 0.35f, 0f, 1f);
                    float drive = -2.5f * (1f - wd) + sw * 3.0f;
                    fistL.xRot = drive; fistR.xRot = drive; mid.zRot += sw * 0.08f; }
                // At c = 1 the left fist is at -2.8 and raised. At c = 0.5 it is at -1.4 + 2.0 =
                // 0.6, brought down.
                case 2 -> { fistL.xRot = -2.8f * c + sw * 2.0f; // left fist raised and brought down
                    fistR.xRot = -0.6f * c; top.zRot += c * 0.08f; }
                case 3 -> { // twist the middle slab and sweep the left fist
                    mid.yRot += -0.4f * c + sw * 0.9f; fistL.xRot = -1.2f * c;
                    fistL.zRot = -0.8f * c + sw * 1.4f; }
                case 5 -> { top.xRot = -c * 0.4f; mid.zRot += Mth.sin(p.age() * 1.4f) * 0.05f * c;
                    fistL.xRot = -0.8f * c; fistR.xRot = -0.8f * c; }
                // gr is applied with alternating signs and different scales to base, mid and top,
                // so adjacent slabs rock against each other.
                case 6 -> { float gr = Mth.sin(p.age() * 0.8f) * 0.10f * c; // plate grinding
                    base.zRot += gr; mid.zRot -= gr * 1.3f; top.zRot += gr * 0.8f;
                    mid.yRot += Mth.sin(p.age() * 0.5f) * 0.12f * c; }
                case 7 -> { // settle down and brace
                    // Zeroing the three rolls removes the walking rock so the braced stance is
                    // level. all.y grows by up to 2.5 to lower the model.
                    all.y += c * 2.5f; base.zRot = 0; mid.zRot = 0; top.zRot = 0;
                    fistL.xRot = -0.9f * c; fistR.xRot = -0.9f * c;
                    fistL.zRot = 0.5f * c; fistR.zRot = -0.5f * c; }
                // Subtracting keeps the stride and attack swing under the cast lift of up to 1.8.
                default -> { fistL.xRot -= c * 1.8f; fistR.xRot -= c * 1.8f; }
            }
        }
    }

    // =========================================================================
    // The Iron Judge — armored construct: twin pistons on its back,
    // a shield arm and a hammer arm.
    // =========================================================================
    static final class IronJudge extends SovereignForm {
        /**
         * Filled by wire. pistonL and pistonR have their y rewritten every frame.
         */
        private ModelPart frame, visorHead, visor, pistonL, pistonR, hammerArm, hammerHead, shieldArm, shield,
                legL, legR;

        protected void build(PartDefinition root) {
            // Each piston is built with -19 as its second coordinate, the same value animate adds
            // its pump offset to; change both together.
            PartDefinition f = cube(root, "frame", 0, 0, -8, -18, -5, 16, 18, 10, 0, 12, 0);
            PartDefinition head = cube(f, "visorHead", 52, 0, -4, -6, -4, 8, 6, 8, 0, -18, 0);
            cube(head, "visor", 52, 14, -3.5f, -4.5f, -4.5f, 7, 2, 1, 0, 0, 0);
            cube(f, "pistonL", 84, 0, -2, -4, -2, 4, 8, 4, 6.5f, -19, 0);
            cube(f, "pistonR", 84, 0, -2, -4, -2, 4, 8, 4, -6.5f, -19, 0);
            PartDefinition ha = pivot(f, "hammerArm", 10, -15, 0);
            cube(ha, "haLimb", 100, 0, -2, -1, -2, 4, 13, 4, 0, 0, 0);
            cube(ha, "hammerHead", 84, 14, -4, 11, -6, 8, 6, 12, 0, 0, 0);
            PartDefinition sa = pivot(f, "shieldArm", -10, -15, 0);
            cube(sa, "saLimb", 100, 0, -2, -1, -2, 4, 13, 4, 0, 0, 0);
            cube(sa, "shield", 0, 34, -1.5f, 2, -8, 3, 14, 16, -2, 0, 0);
            cube(root, "legL", 0, 66, -3, 0, -3, 6, 12, 6, 4.5f, 12, 0);
            cube(root, "legR", 0, 66, -3, 0, -3, 6, 12, 6, -4.5f, 12, 0);
        }

        protected void wire(ModelPart m) {
            frame = m.getChild("frame");
            visorHead = frame.getChild("visorHead");
            visor = visorHead.getChild("visor");
            pistonL = frame.getChild("pistonL");
            pistonR = frame.getChild("pistonR");
            hammerArm = frame.getChild("hammerArm");
            hammerHead = hammerArm.getChild("hammerHead");
            shieldArm = frame.getChild("shieldArm");
            shield = shieldArm.getChild("shield");
            legL = m.getChild("legL");
            legR = m.getChild("legR");
            body.addAll(List.of(frame, visorHead, hammerArm, shieldArm, legL, legR));
            armor.addAll(List.of(pistonL, pistonR, hammerHead, shield));
            relic.add(visor);
        }

        public void animate(Pose p) {
            // Raw stride in ±limbAmount.
            float rw = Mth.cos(p.limbSwing() * 0.45f) * p.limbAmount();
            // A signed square root stiffens the gait toward a square wave: rw = 0.25 gives 0.5 *
            // 0.6 = 0.3. The result stays within ±0.6 while limbAmount is at most 1.
            float swing = Math.signum(rw) * Mth.sqrt(Math.abs(rw)) * 0.6f;
            legL.xRot = swing;
            legR.xRot = -swing;
            // pistons pump
            pistonL.y = -19 + Math.abs(Mth.sin(p.age() / 5f)) * 2.0f;
            // 1.5707963 is π/2, so the right piston follows |cos| while the left follows |sin|:
            // when one is at 0, the other is at its full rise of 2.
            pistonR.y = -19 + Math.abs(Mth.sin(p.age() / 5f + 1.5707963f)) * 2.0f;
            float a = Mth.sin(p.attack() * (float) Math.PI);
            float c = p.cast();
            float sw = Mth.sin(Mth.clamp(1f - c, 0f, 1f) * (float) Math.PI);
            // The hammer rests at -0.5 and lifts by up to 2.2 during an attack, while the shield
            // arm dips by 0.3.
            hammerArm.xRot = -0.5f - a * 2.2f;
            hammerArm.yRot = 0;
            shieldArm.xRot = -0.2f + a * 0.3f;
            shieldArm.yRot = -0.3f;
            frame.xRot = 0;
            frame.yRot = 0;
            // The clamp limits yaw to ±30 degrees before conversion to radians.
            visorHead.yRot = Mth.clamp(p.headYaw(), -30f, 30f) * Mth.DEG_TO_RAD; // mechanical tracking, no neck
            switch (p.move()) {
                // At c = 1 the hammer is at -3.1, wound overhead. At c = 0.5 it is at -0.5 + 3.2 =
                // 2.7, through the strike, with the frame pitching forward by up to 0.35.
                case 1 -> { float wd = Mth.clamp((1f - c) / 0.35f, 0f, 1f); // overhead hammer swing
                    hammerArm.xRot = -0.5f - 2.6f * (1f - wd) + sw * 3.2f; frame.xRot = sw * 0.35f; }
                case 2 -> { hammerArm.xRot = -0.5f - 2.9f * c; shieldArm.xRot = -0.2f - 0.7f * c; // both arms raised
                    visorHead.xRot = -c * 0.3f; }
                // The frame yaw and hammer yaw both follow sw, so the whole body turns into the
                // arc. At c = 0.5 the hammer yaw is 1.35.
                case 3 -> { frame.yRot = -0.5f * c + sw * 1.1f; // sweeping hammer arc
                    hammerArm.xRot = -1.5f * c; hammerArm.yRot = -0.9f * c + sw * 1.8f; }
                case 4 -> { frame.xRot = c * 0.4f; shieldArm.xRot = -1.3f * c; // shield braced forward
                    shieldArm.yRot = -0.3f + 0.5f * c; hammerArm.xRot = -0.5f + 0.9f * c;
                    legL.xRot = swing - c * 0.5f; legR.xRot = -swing - c * 0.5f; }
                case 6 -> { shieldArm.xRot = -1.6f * c; shieldArm.yRot = -0.3f - 0.3f * c; // shield up, pistons racing
                    // The pump rate rises from 0.2 to 1.2 and the travel from 2.0 to 2.6 as c goes
                    // to 1, replacing the idle pump set above.
                    pistonL.y = -19 + Math.abs(Mth.sin(p.age() * (0.2f + c))) * 2.6f;
                    pistonR.y = -19 + Math.abs(Mth.sin(p.age() * (0.2f + c) + 1.5707963f)) * 2.6f;
                    visorHead.xRot = c * 0.2f; }
                case 7 -> { shieldArm.xRot = -1.5f * c; shieldArm.yRot = -0.3f + 0.8f * c; // shield forward, lean in
                    hammerArm.xRot = -0.5f - 0.5f * c; frame.xRot = c * 0.12f; }
                // Subtracting keeps the attack swing while the cast lifts the hammer by up to 2.6
                // and turns the shield arm by 0.4.
                default -> { hammerArm.xRot -= c * 2.6f; shieldArm.yRot -= c * 0.4f; }
            }
        }
    }
}
