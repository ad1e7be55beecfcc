in vec3 aPos;
in vec2 aUv;
in vec4 aColor;
in vec3 aNormal;
in vec2 aLight;
in float aSway;

uniform mat4 uShadowMat;

out vec2 vUv;

void main() {
    vUv = aUv;
    gl_Position = uShadowMat * vec4(sway(aPos, aSway), 1.0);
}
