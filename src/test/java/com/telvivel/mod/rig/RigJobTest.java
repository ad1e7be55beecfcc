/*
 * Checks how the Pokémon rig maps limbs, first from a scene whose bones carry conventional names
 * and then from GeomResolver on an unnamed biped described only by parent links, positions and
 * boxes. A second rigOf call on the same scene must return the same RigMap object. The last test
 * posts the client command registration event and runs /primerig and /aurapreview against the
 * local player, reading the replies from its chat list.
 */
package com.telvivel.mod.rig;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Bone;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Node;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight;
import com.telvivel.TestClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Pokémon rig finds limbs by bone name, else by geometry; /primerig and /aurapreview run. */
class RigJobTest {

    @BeforeEach
    void join() {
        TestClient.join();
    }

    /**
     * Each node gets a translation-only local transform, so its offsets add up along the chain to
     * root space.
     */
    private static Node node(String name, float x, float y, float z, Node... children) {
        return new Node(name, new Matrix4f().translation(x, y, z), List.of(children));
    }

    @Test
    void limbsAreFoundByBoneName() {
        // Names follow the _r and _l convention, and both arms branch from the spine, which the
        // name-based lookup relies on.
        Node root = node("root", 0, 0, 0,
                node("hips", 0, 8, 0,
                        node("spine", 0, 4, 0,
                                node("head", 0, 4, 0),
                                node("arm_r", -3, 0, 0, node("hand_r", -3, 0, 0)),
                                node("arm_l", 3, 0, 0, node("hand_l", 3, 0, 0))),
                        node("leg_r", -2, -3, 0, node("foot_r", 0, -5, 0)),
                        node("leg_l", 2, -3, 0, node("foot_l", 0, -5, 0))));
        List<Bone> bones = new ArrayList<>();
        for (String n : List.of("hips", "spine", "head", "arm_r", "hand_r", "arm_l", "hand_l", "leg_r", "foot_r", "leg_l", "foot_l")) {
            // Each named bone gets an identity offset; only the names matter for the name-based
            // lookup.
            bones.add(new Bone(n, new Matrix4f()));
        }
        Scene scene = new Scene(List.of(new Mesh(List.of(), bones, new BoneWeight[0][], 0)), root, List.of(), List.of());
        // The second argument is left empty here.
        PokemonRig.RigMap rig = PokemonRig.rigOf(scene, Set.of());
        assertEquals("head", rig.head);
        assertEquals("arm_r", rig.right.get(0).joint());
        assertEquals("hand_r", rig.right.get(0).hand());
        assertEquals("arm_l", rig.left.get(0).joint());
        assertEquals("leg_r", rig.legRight.get(0).joint());
        assertEquals("foot_l", rig.legLeft.get(0).hand());
        // A second call on the same scene returns the identical object, not one built again.
        assertSame(rig, PokemonRig.rigOf(scene, Set.of()), "a scene's rig is resolved once");
    }

    /** A biped measured in root space: the chest branches into head and arms, the pelvis into the legs. */
    private static GeomResolver.Model biped(boolean leftArm) {
        // Each entry is the index of the bone's parent, with -1 for the root: 1 is the pelvis, 2
        // the chest under it, 3 the head, 4-5 and 6-7 the arms on the chest, and 8-9 and 10-11 the
        // legs on the pelvis.
        int[] parent = {-1, 0, 1, 2, 2, 4, 2, 6, 1, 8, 1, 10};
        double[][] pos = {{0, 10, 0}, {0, 8, 0}, {0, 12, 0}, {0, 16, 0}, {-4, 12, 0}, {-7, 11, 0},
                {4, 12, 0}, {7, 11, 0}, {-2, 5, 0}, {-2, 0, 0}, {2, 5, 0}, {2, 0, 0}};
        int n = parent.length;
        double[] dc = new double[n], vc = new double[n];
        double[][] cen = new double[n][], dmin = new double[n][], dmax = new double[n][];
        for (int i = 0; i < n; i++) {
            // For the one-armed variant, bones 6 and 7 keep 0 in dc and vc and null arrays.
            if (!leftArm && (i == 6 || i == 7)) continue;
            // Every bone that is present gets the same value of 10 in dc and vc, so no bone stands
            // out by these values.
            dc[i] = vc[i] = 10;
            cen[i] = pos[i].clone();
            // Each bone gets a box reaching 0.5 past its position on every axis.
            dmin[i] = new double[]{pos[i][0] - 0.5, pos[i][1] - 0.5, pos[i][2] - 0.5};
            dmax[i] = new double[]{pos[i][0] + 0.5, pos[i][1] + 0.5, pos[i][2] + 0.5};
        }
        if (!leftArm) {
            parent = parent.clone();
            // The parent array is cloned before editing, so the shared literal is left unchanged
            // and bones 6 and 7 are cut off from the skeleton.
            parent[6] = parent[7] = -1;
        }
        // The overall bounds are the outermost positions padded by 0.5: x from -7 to 7 gives -7.5
        // to 7.5, and y from 0 to 16 gives -0.5 to 16.5.
        return new GeomResolver.Model(n, parent, pos, dc, vc, cen, dmin, dmax,
                new double[]{-7.5, -0.5, -0.5}, new double[]{7.5, 16.5, 0.5}, 120);
    }

    @Test
    void unnamedBonesAreReadFromTheSkeletonAndSkin() {
        GeomResolver.Answer a = GeomResolver.resolve(biped(true));
        // The arm at negative x, bones 4 to 5, is read as the right arm, and the one at positive
        // x, bones 6 to 7, as the left.
        assertEquals(4, a.armR.root);
        assertEquals(5, a.armR.tip);
        assertEquals(6, a.armL.root);
        assertEquals(8, a.legR.root);
        assertEquals(10, a.legL.root);
        assertEquals(3, a.armR.votes, "every voter agrees");
        assertEquals(3, a.head);
        // Bone 2 is the torso because both arm roots, 4 and 6, hang from it.
        assertEquals(2, a.torso, "the chest carries both arms");

        GeomResolver.Answer oneArm = GeomResolver.resolve(biped(false));
        assertNull(oneArm.armL, "a missing arm is not made up");
        // Without bone 6 no bone carries both arms, so the torso index comes back as -1.
        assertEquals(-1, oneArm.torso, "no torso without both arms");
        // A null model yields a null answer rather than an exception.
        assertNull(GeomResolver.resolve(null));
    }

    @Test
    void rigAndAuraPreviewCommandsAreRegisteredAndRun() throws CommandSyntaxException {
        // Posting the event fills the static dispatcher read on the next line.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent());
        var dispatcher = RegisterClientCommandsEvent.DISPATCHER;
        assertTrue(dispatcher.getCommands().containsAll(Set.of("primerig", "aurapreview")));
        CommandSourceStack source = new CommandSourceStack(TestClient.MC.player);
        List<Component> chat = TestClient.MC.player.sentMessages;
        // The chat list is cleared so each command's reply can be read by its index, 0, 1 and 2,
        // in the order the commands run.
        chat.clear();
        // With no Pokémon in range, the dump command replies in chat and returns 0.
        assertEquals(0, dispatcher.execute("primerig dump", source));
        assertTrue(chat.get(0).getString().contains("No Pokémon within 12 blocks"));
        dispatcher.execute("aurapreview fire water", source);
        assertTrue(chat.get(1).getString().contains("Fire"));
        dispatcher.execute("aurapreview off", source);
        assertTrue(chat.get(2).getString().contains("closed"));
        // An argument of 9 is rejected by its bounds when the command is parsed, so execute throws
        // CommandSyntaxException.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("primerig power 9", source), "out of bounds");
    }
}
