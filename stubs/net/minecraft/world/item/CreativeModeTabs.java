// Stand-in for Minecraft's creative tabs: the ingredients tab, where the game lists enchanted books.
package net.minecraft.world.item;

public final class CreativeModeTabs {
    public static final CreativeModeTab INGREDIENTS = new CreativeModeTab("ingredients");

    private CreativeModeTabs() {}
}
