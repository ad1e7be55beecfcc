in vec2 vUv;
in vec4 vColor;
in vec3 vNormal;
in vec2 vLight;
in vec3 vWorld;
in vec4 vShadow;

uniform sampler2D uAtlas;
uniform sampler2DShadow uShadowMap;
uniform int uShadows;
uniform int uTextured;
uniform float uAlpha;
uniform float uAlphaCut;
uniform float uEmissive;
uniform vec3 uSunDir;
uniform vec3 uSunLight;
uniform vec3 uHemiSky;
uniform vec3 uHemiGround;
uniform vec3 uFillDir;
uniform vec3 uFillLight;
uniform int uLightCount;
uniform vec4 uLightPos[8];
uniform vec4 uLightColor[8];

out vec4 fragColor;

void main() {
    vec4 base = uTextured == 1 ? texture(uAtlas, vUv) * vColor : vColor;
    base.a *= uAlpha;
    if (base.a < uAlphaCut) discard;
    vec3 albedo = pow(base.rgb, vec3(2.2));
    vec3 n = normalize(vNormal);
    float shade = 1.0;
    if (uShadows == 1) {
        vec3 s = vShadow.xyz / vShadow.w * 0.5 + 0.5;
        shade = texture(uShadowMap, vec3(s.xy, s.z - 0.0015));
    }
    float sky = vLight.x;
    vec3 light = mix(uHemiGround, uHemiSky, n.y * 0.5 + 0.5) * sky
            + uSunLight * max(dot(n, normalize(uSunDir)), 0.0) * shade * sky
            + uFillLight * max(dot(n, normalize(uFillDir)), 0.0)
            + vec3(1.0, 0.78, 0.55) * vLight.y * vLight.y * uEmissive * 0.2;
    for (int i = 0; i < uLightCount && i < 8; i++) {
        vec3 l = uLightPos[i].xyz - vWorld;
        float d = length(l);
        float fall = pow(clamp(1.0 - d / max(uLightPos[i].w, 0.001), 0.0, 1.0), uLightColor[i].w);
        light += uLightColor[i].rgb * fall * max(dot(n, l / max(d, 0.001)), 0.0);
    }
    fragColor = vec4(encodeHdr(albedo * light), base.a);
}
