/*
 * Lets party screens read and edit the city party held in CityPartyState in place of the player's
 * own party while one is shown. Reads fall back to the given PlayerPartyStorage when no city party
 * is shown. Edits go through send as a C2S_CityPartyEditPacket, and the local copy changes only
 * when that packet was actually sent. The client therefore mirrors its own request at once instead
 * of waiting for a reply.
 */
package com.telvivel.mod.city;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.client.SoundHelper;
import com.pixelmonmod.pixelmon.client.gui.pokechecker.PokeCheckerMovesScreen;
import com.pixelmonmod.pixelmon.client.gui.pokechecker.PokeCheckerScreen;
import com.pixelmonmod.pixelmon.client.gui.pokechecker.PokeCheckerStatsScreen;
import com.pixelmonmod.pixelmon.client.gui.widgets.ContextMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CityInventory {
   private CityInventory() {
   }

   public static boolean shown() {
      return CityPartyState.storageOrNull() != null;
   }

   public static Pokemon at(PlayerPartyStorage party, int slot) {
      PlayerPartyStorage guardians = CityPartyState.storageOrNull();
      return guardians != null ? guardians.get(slot) : party.get(slot);
   }

   public static Pokemon at(PlayerPartyStorage party, StoragePosition position) {
      PlayerPartyStorage guardians = CityPartyState.storageOrNull();
      return guardians != null ? guardians.get(position) : party.get(position);
   }

   public static Pokemon[] all(PlayerPartyStorage party) {
      PlayerPartyStorage guardians = CityPartyState.storageOrNull();
      return guardians != null ? guardians.getAll() : party.getAll();
   }

   public static ContextMenu menu(int x, int y, int slot, Screen gui) {
      PlayerPartyStorage guardians = CityPartyState.storageOrNull();
      if (guardians == null) {
         return null;
      } else {
         Pokemon guardian = guardians.get(slot);
         if (guardian == null) {
            return null;
         } else {
            // Box -1 addresses the party rather than a PC box, the same positions CityPartyState
            // writes the party into.
            StoragePosition position = new StoragePosition(-1, slot);
            ContextMenu menu = new ContextMenu(x, y, guardian.getDisplayName())
               .addButton(
                  I18n.get("gui.screenpokechecker.summary"),
                  button -> open(new PokeCheckerScreen(guardians, position, gui))
               )
               .addButton(
                  I18n.get("gui.screenpokechecker.moves"),
                  button -> open(new PokeCheckerMovesScreen(guardians, position, gui))
               )
               .addButton(
                  I18n.get("gui.screenpokechecker.stats"),
                  button -> open(new PokeCheckerStatsScreen(guardians, position, gui))
               );
            // Clamps the menu inside the screen. For example, y 200 with a 60-high menu on a
            // 240-high screen becomes min(200, 180) = 180; the outer max keeps it at 0 when the
            // menu is taller than the screen.
            menu.setY(Math.max(0, Math.min(menu.getY(), gui.height - menu.getHeight())));
            menu.setX(Math.max(0, Math.min(menu.getX(), gui.width - menu.getWidth())));
            return menu;
         }
      }
   }

   /**
    * Matches by UUID rather than object identity and scans only places 0 to 5. Returns -1 when no
    * city party is shown, the argument is null or no slot matches.
    */
   public static int placeOf(Pokemon pokemon) {
      PlayerPartyStorage guardians = CityPartyState.storageOrNull();
      if (guardians != null && pokemon != null) {
         for (int i = 0; i < 6; i++) {
            Pokemon guardian = guardians.get(i);
            if (guardian != null && guardian.getUUID().equals(pokemon.getUUID())) {
               return i;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   public static void swap(int a, int b) {
      if (send(C2S_CityPartyEditPacket.SWAP, a, b, 0, "")) {
         // The local swap runs only when the packet went out, so without the server channel the
         // shown order stays as it was.
         CityPartyState.swap(a, b);
      }
   }

   public static void held(int place) {
      LocalPlayer player = Minecraft.getInstance().player;
      if (player != null) {
         ItemStack carried = player.inventoryMenu.getCarried();
         // Only a creative player sends the carried item's registry id; otherwise the empty string
         // is sent. No local change is made for held items.
         String picked = player.isCreative() && !carried.isEmpty() ? BuiltInRegistries.ITEM.getKey(carried.getItem()).toString() : "";
         send(C2S_CityPartyEditPacket.HELD, place, 0, 0, picked);
      }
   }

   /**
    * Returns false only when the Pokemon is not in the shown city party. Every other case returns
    * true, including rejected indices and a packet that could not be sent.
    */
   public static boolean swapMoves(Pokemon pokemon, int first, int second) {
      int place = placeOf(pokemon);
      if (place < 0) {
         return false;
      } else {
         int size = pokemon.getMoveset().size();
         // Equal or out-of-range indices are dropped without sending. For example, with 4 moves a
         // swap of 1 and 3 is sent, but a swap of 2 and 4 is not.
         if (first != second && first >= 0 && second >= 0 && first < size && second < size) {
            if (send(C2S_CityPartyEditPacket.SWAP_MOVES, place, first, second, "")) {
               pokemon.getMoveset().swap(first, second);
            }

            return true;
         } else {
            return true;
         }
      }
   }

   public static boolean forgetMove(Pokemon pokemon, int index) {
      int place = placeOf(pokemon);
      if (place < 0) {
         return false;
      } else {
         int size = pokemon.getMoveset().size();
         // A move is forgotten only while at least two remain, so this path never empties the
         // moveset; with 1 move, index 0 is refused.
         if (size > 1 && index >= 0 && index < size) {
            if (send(C2S_CityPartyEditPacket.FORGET_MOVE, place, index, 0, "")) {
               pokemon.getMoveset().remove(index);
            }

            return true;
         } else {
            return true;
         }
      }
   }

   private static boolean send(int action, int place, int first, int second, String item) {
      ClientPacketListener connection = Minecraft.getInstance().getConnection();
      // hasChannel is true only when the server accepted this optional payload type; otherwise
      // nothing is sent and callers skip their local change.
      if (connection != null && connection.hasChannel(C2S_CityPartyEditPacket.TYPE)) {
         PacketDistributor.sendToServer(new C2S_CityPartyEditPacket(action, place, first, second, item));
         return true;
      } else {
         return false;
      }
   }

   private static void open(Screen screen) {
      SoundHelper.playButtonPressSound();
      Minecraft.getInstance().setScreen(screen);
   }
}
