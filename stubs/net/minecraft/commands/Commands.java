// Stand-in for Minecraft's Commands: Brigadier builders.
package net.minecraft.commands;

public class Commands {
}
