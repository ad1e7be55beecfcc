// Depth of field: a disc blur whose size grows with the distance from the focus.
in vec2 vUv;

uniform sampler2D uColor;
uniform sampler2D uDepth;
uniform float uFocus;
uniform float uAperture;
uniform float uMaxBlur;
uniform float uAspect;
uniform vec2 uNearFar;

out vec4 fragColor;

float distanceAt(vec2 uv) {
    float z = texture(uDepth, uv).r * 2.0 - 1.0;
    return 2.0 * uNearFar.x * uNearFar.y / (uNearFar.y + uNearFar.x - z * (uNearFar.y - uNearFar.x));
}

void main() {
    float d = distanceAt(vUv);
    float blur = clamp(abs(d - uFocus) / max(d, 0.001) * uAperture, 0.0, uMaxBlur);
    vec3 sum = texture(uColor, vUv).rgb;
    for (int i = 0; i < 12; i++) {
        float a = float(i) * 0.5235988;
        vec2 o = vec2(cos(a) * uAspect, sin(a)) * blur;
        sum += texture(uColor, vUv + o).rgb + texture(uColor, vUv + o * 0.5).rgb;
    }
    fragColor = vec4(sum / 25.0, 1.0);
}
