// Radial blur of the sun occlusion toward the sun's place on screen.
in vec2 vUv;

uniform sampler2D uOcc;
uniform vec2 uSunUv;
uniform float uDensity;
uniform float uDecay;
uniform float uWeight;

out vec4 fragColor;

void main() {
    const int SAMPLES = 48;
    vec2 step = (vUv - uSunUv) * uDensity / float(SAMPLES);
    vec2 uv = vUv;
    float fall = 1.0;
    vec3 sum = vec3(0.0);
    for (int i = 0; i < SAMPLES; i++) {
        uv -= step;
        sum += texture(uOcc, uv).rgb * fall * uWeight;
        fall *= uDecay;
    }
    fragColor = vec4(sum / float(SAMPLES), 1.0);
}
