in vec2 vUv;

uniform vec3 uTop;
uniform vec3 uMid;
uniform vec3 uHorizon;
uniform vec3 uBelow;
uniform vec3 uSunColor;
uniform float uGlow;
uniform vec3 uHaloDir;

out vec4 fragColor;

void main() {
    vec3 d = viewDir(vUv);
    vec3 c = d.y < 0.0 ? mix(uHorizon, uBelow, clamp(-d.y * 4.0, 0.0, 1.0))
            : d.y < 0.3 ? mix(uHorizon, uMid, d.y / 0.3)
            : mix(uMid, uTop, clamp((d.y - 0.3) / 0.7, 0.0, 1.0));
    c += uSunColor * uGlow * pow(max(dot(d, normalize(uHaloDir)), 0.0), 8.0);
    c += sunDisc(d) + moonDisc(d);
    fragColor = vec4(encodeHdr(c), 1.0);
}
