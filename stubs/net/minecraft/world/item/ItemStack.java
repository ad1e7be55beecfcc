// Stand-in for Minecraft's ItemStack: an item and a count.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return item; }

    private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components = new java.util.HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(net.minecraft.core.component.DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T set(net.minecraft.core.component.DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) components.put(type, value);
        return old;
    }

    public boolean is(Item other) { return item == other; }

    /** The same item with equal components (counts aside). */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item && a.components.equals(b.components);
    }

    public int getCount() { return count; }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    /**
     * Copies only the item and count, not the components, unlike Minecraft's copy, which keeps
     * them.
     */
    public ItemStack copy() { return new ItemStack(item, count); }

    @Override
    public String toString() { return count + " " + item; }

    public boolean has(net.minecraft.core.component.DataComponentType<?> type) { return components.containsKey(type); }

    /** The item's name: its translation key, "item.<namespace>.<path>". */
    public net.minecraft.network.chat.Component getHoverName() {
        // Ignores any custom name, which Minecraft's hover name would show first.
        var key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        return net.minecraft.network.chat.Component.translatable(key == null ? "item.unknown" : "item." + key.getNamespace() + "." + key.getPath());
    }
}
