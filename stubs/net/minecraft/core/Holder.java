// Stand-in for Minecraft's Holder: a registry entry's value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return Reference.direct(value);
    }

    class Reference<T> implements Holder<T> {
        private final T value;

        protected Reference(T value) {
            this.value = value;
        }

        public static <T> Reference<T> direct(T value) {
            return new Reference<>(value);
        }

        @Override
        public T value() { return value; }
    }
}
