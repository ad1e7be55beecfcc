// The scene in linear light, with distance fog, height haze and the god rays laid over it.
in vec2 vUv;

uniform sampler2D uColor;
uniform sampler2D uDepth;
uniform sampler2D uRays;
uniform mat4 uInvProj;
uniform mat3 uViewToWorld;
uniform vec3 uCamPos;
uniform int uFog;
uniform vec3 uFogColor;
uniform float uFogDensity;
uniform int uHazeCount;
uniform vec4 uHaze[4];
uniform vec3 uHazeColor[4];
uniform int uRaysOn;
uniform vec3 uRayLight;

out vec4 fragColor;

float summedTo(vec4 h, float y) {
    return y <= h.x ? h.z * y : h.z * h.x + h.z * h.y * (1.0 - exp(-(y - h.x) / h.y));
}

float densityAt(vec4 h, float y) {
    return y <= h.x ? h.z : h.z * exp(-(y - h.x) / h.y);
}

void main() {
    vec3 c = decodeHdr(texture(uColor, vUv).rgb);
    float depth = texture(uDepth, vUv).r;
    if (depth < 1.0) {
        vec4 v = uInvProj * vec4(vUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
        vec3 view = v.xyz / v.w;
        float dist = length(view);
        float py = uCamPos.y + (uViewToWorld * view).y;
        if (uFog == 1) c = mix(c, uFogColor, 1.0 - exp(-uFogDensity * dist));
        for (int i = 0; i < uHazeCount && i < 4; i++) {
            float dy = py - uCamPos.y;
            float od = abs(dy) > 0.001 ? dist * (summedTo(uHaze[i], py) - summedTo(uHaze[i], uCamPos.y)) / dy
                    : dist * densityAt(uHaze[i], uCamPos.y);
            c = mix(c, uHazeColor[i], 1.0 - exp(-od));
        }
    }
    if (uRaysOn == 1) c += texture(uRays, vUv).rgb * uRayLight;
    fragColor = vec4(c, 1.0);
}
