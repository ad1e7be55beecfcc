// Stand-in for Pixelmon's stored context: what an interaction is checked against.
package com.pixelmonmod.pixelmon.api.context;

public class StoredContext {
}
