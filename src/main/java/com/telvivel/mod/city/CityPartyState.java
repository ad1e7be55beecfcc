/*
 * Holds the city party shown to this client in one record: the Pokemon array, a PlayerPartyStorage
 * mirroring it for Pixelmon screens, and the connection it arrived on. Each read goes through
 * current(), which drops the record once the client's connection differs, so a party does not
 * outlive its session. The volatile field is replaced whole by set, while swap edits the array and
 * the storage in place together.
 */
package com.telvivel.mod.city;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class CityPartyState {
   private static final UUID GUARDIANS = new UUID(0L, 444350952036L);
   private static volatile CityPartyState.Shown shown = null;
   /**
    * The selection can outlive a smaller party, so selected() falls back to 0 when the stored
    * index is out of range.
    */
   private static volatile int selected = 0;

   private CityPartyState() {
   }

   public static int selected() {
      Pokemon[] current = partyOrNull();
      return current != null && selected < current.length ? selected : 0;
   }

   public static void step(int by) {
      Pokemon[] current = partyOrNull();
      if (current != null && current.length != 0) {
         // floorMod wraps both ways: with 3 members and selection 0, step(-1) gives 2, and step(1)
         // from 2 gives 0.
         selected = Math.floorMod(selected() + by, current.length);
      }
   }

   public static void set(Pokemon[] next) {
      // A null or empty party clears the state instead of showing an empty party.
      if (next != null && next.length != 0) {
         PlayerPartyStorage storage = new PlayerPartyStorage(GUARDIANS, false);

         // Only the first six members go into the storage, while the whole array is kept, so
         // partyOrNull can return more members than the storage holds.
         for (int i = 0; i < next.length && i < 6; i++) {
            storage.set(new StoragePosition(-1, i), next[i]);
         }

         shown = new CityPartyState.Shown(next, storage, Minecraft.getInstance().getConnection());
      } else {
         shown = null;
      }
   }

   public static void swap(int a, int b) {
      CityPartyState.Shown current = current();
      if (current != null && a != b && a >= 0 && b >= 0) {
         Pokemon[] party = current.party();
         // Out-of-range places are ignored; the array and the storage are updated together so that
         // readers of either see the same order.
         if (a < party.length && b < party.length) {
            Pokemon moved = party[a];
            party[a] = party[b];
            party[b] = moved;
            current.storage().set(new StoragePosition(-1, a), party[a]);
            current.storage().set(new StoragePosition(-1, b), party[b]);
         }
      }
   }

   public static Pokemon[] partyOrNull() {
      CityPartyState.Shown current = current();
      return current == null ? null : current.party();
   }

   public static PlayerPartyStorage storageOrNull() {
      CityPartyState.Shown current = current();
      return current == null ? null : current.storage();
   }

   // Drops the shown party once the connection it arrived on is no longer the current one.
   private static CityPartyState.Shown current() {
      CityPartyState.Shown current = shown;
      if (current == null) {
         return null;
      } else if (Minecraft.getInstance().getConnection() != current.session()) {
         shown = null;
         return null;
      } else {
         return current;
      }
   }

   private record Shown(Pokemon[] party, PlayerPartyStorage storage, Object session) {
   }
}
