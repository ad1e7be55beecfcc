in vec3 aPos;
in vec2 aUv;
in vec4 aColor;
in vec3 aNormal;
in vec2 aLight;
in float aSway;

uniform mat4 uViewProj;
uniform mat4 uShadowMat;
uniform vec3 uOffset;

out vec2 vUv;
out vec4 vColor;
out vec3 vNormal;
out vec2 vLight;
out vec3 vWorld;
out vec4 vShadow;

void main() {
    vec3 p = sway(aPos, aSway) + uOffset;
    vUv = aUv;
    vColor = aColor;
    vNormal = aNormal;
    vLight = aLight;
    vWorld = p;
    vShadow = uShadowMat * vec4(p, 1.0);
    gl_Position = uViewProj * vec4(p, 1.0);
}
