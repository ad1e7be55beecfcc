// Stand-in for Minecraft's block state property: a named value a block state holds.
package net.minecraft.world.level.block.state.properties;

public class Property<T extends Comparable<T>> {
    private final String name;

    public Property(String name) {
        this.name = name;
        this.valueClass = null;
    }

    private final Class<T> valueClass;

    public Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** The class of the values this property holds. */
    public Class<T> getValueClass() { return valueClass; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
