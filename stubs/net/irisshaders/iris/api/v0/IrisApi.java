// Stand-in for Iris's public API (the optional shader mod, found by reflection): whether its shadow
// pass is rendering and whether a shader pack is in use. Both answer false unless a test sets them.
package net.irisshaders.iris.api.v0;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    public boolean renderingShadowPass;
    public boolean shaderPackInUse;

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isRenderingShadowPass() { return renderingShadowPass; }

    public boolean isShaderPackInUse() { return shaderPackInUse; }
}
