// Stand-in for DataFixerUpper's DynamicOps: a format values are read from.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
