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

        private net.minecraft.resources.ResourceKey<T> key;

        /** A registry's entry: its value under its key. */
        protected Reference(net.minecraft.resources.ResourceKey<T> key, T value) {
            this(value);
            this.key = key;
        }

        /**
         * Null for a direct holder here; Minecraft throws for an unbound key.
         */
        public net.minecraft.resources.ResourceKey<T> key() { return key; }

        @Override
        public java.util.Optional<net.minecraft.resources.ResourceKey<T>> unwrapKey() { return java.util.Optional.ofNullable(key); }
    }

    /** The registry key of the entry, when it has one. */
    default java.util.Optional<net.minecraft.resources.ResourceKey<T>> unwrapKey() { return java.util.Optional.empty(); }
}
