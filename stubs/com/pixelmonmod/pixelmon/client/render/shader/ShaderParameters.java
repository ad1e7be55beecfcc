// Stand-in for Pixelmon's shader parameters.
package com.pixelmonmod.pixelmon.client.render.shader;

public class ShaderParameters {
}
