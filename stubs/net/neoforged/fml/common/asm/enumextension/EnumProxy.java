// Stand-in for FML's EnumProxy: the arguments of an enum constant the loader adds to an enum. The
// loader's enum extension is not rebuilt: getValue gives the enum constant it stands for, when the
// enum has one, or null.
package net.neoforged.fml.common.asm.enumextension;

import java.util.List;

public class EnumProxy<T extends Enum<T>> {
    private final Class<T> type;
    private final List<Object> arguments;
    private T value;

    public EnumProxy(Class<T> type, Object... arguments) {
        this.type = type;
        this.arguments = List.of(arguments);
    }

    public Object getArgument(int index) { return arguments.get(index); }

    public T getValue() { return value; }

    /** What the loader does once it has added the constant. */
    public void setValue(T value) { this.value = value; }
}
