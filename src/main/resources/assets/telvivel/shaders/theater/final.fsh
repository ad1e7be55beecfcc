// The color grade into the game's picture: bloom and the display transform for a drawn scene,
// then contrast, saturation, lift, tints, chromatic aberration, vignette and grain.
in vec2 vUv;

uniform sampler2D uColor;
uniform sampler2D uBloom1;
uniform sampler2D uBloom2;
uniform int uHdrInput;
uniform float uBloom1Weight;
uniform float uBloom2Weight;
uniform float uContrast;
uniform float uSaturation;
uniform float uVignette;
uniform float uGrain;
uniform float uCa;
uniform float uLift;
uniform vec3 uShadowTint;
uniform vec3 uHighTint;

out vec4 fragColor;

vec3 picture(vec2 uv) {
    vec3 c = texture(uColor, uv).rgb;
    if (uHdrInput == 1) {
        c += texture(uBloom1, uv).rgb * uBloom1Weight + texture(uBloom2, uv).rgb * uBloom2Weight;
        c = display(c);
    }
    return c;
}

void main() {
    vec2 off = (vUv - 0.5) * uCa;
    vec3 c = vec3(picture(vUv + off).r, picture(vUv).g, picture(vUv - off).b);
    c = (c - 0.5) * uContrast + 0.5;
    c = mix(vec3(luma(c)), c, uSaturation);
    float l = luma(c);
    c += uShadowTint * (1.0 - l) + uHighTint * l + uLift;
    vec2 v = vUv - 0.5;
    c *= 1.0 - uVignette * dot(v, v) * 2.0;
    c += (fract(sin(dot(vUv, vec2(12.9898, 78.233))) * 43758.5453) - 0.5) * uGrain;
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
