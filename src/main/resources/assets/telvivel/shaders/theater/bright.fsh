// The bright part of the picture that blooms.
in vec2 vUv;

uniform sampler2D uColor;
uniform float uThreshold;

out vec4 fragColor;

void main() {
    vec3 c = texture(uColor, vUv).rgb * (uExposure / 0.6);
    fragColor = vec4(c * max(luma(c) - uThreshold, 0.0) / max(luma(c), 0.0001), 1.0);
}
