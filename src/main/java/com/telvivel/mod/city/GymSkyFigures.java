/*
 * Spins statues whose custom name is primegym.sky in the primecity dimension. Each call turns
 * their body and head by 1.5 degrees, so 240 calls make one full turn.
 */
package com.telvivel.mod.city;

import com.pixelmonmod.pixelmon.entities.pixelmon.StatueEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class GymSkyFigures {
   private static final String CITY = "primecity";
   private static final String SKY_FIGURE = "primegym.sky";
   private static final float DEGREES_A_TICK = 1.5F;

   private GymSkyFigures() {
   }

   public static void onClientTick(ClientTickEvent.Post event) {
      Minecraft mc = Minecraft.getInstance();
      // Nothing turns while the game is paused or no level is loaded.
      if (mc.level != null && !mc.isPaused()) {
         if (CITY.equals(mc.level.dimension().location().getPath())) {
            for (Entity entity : mc.level.entitiesForRendering()) {
               if (entity instanceof StatueEntity statue) {
                  Component name = statue.getCustomName();
                  if (name != null && SKY_FIGURE.equals(name.getString())) {
                     // wrapDegrees keeps the angle in [-180, 180), so 179 + 1.5 becomes -179.5.
                     float yaw = Mth.wrapDegrees(statue.yBodyRot + DEGREES_A_TICK);
                     // The previous rotations are set to the old body yaw so rendering
                     // interpolates from there to the new yaw, and the head follows the body
                     // rather than its own old value.
                     statue.yBodyRotO = statue.yBodyRot;
                     statue.yHeadRotO = statue.yBodyRot;
                     statue.yBodyRot = yaw;
                     statue.yHeadRot = yaw;
                  }
               }
            }
         }
      }
   }
}
