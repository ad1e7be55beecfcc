// One direction of a 9-tap Gaussian blur.
in vec2 vUv;

uniform sampler2D uColor;
uniform vec2 uStep;

out vec4 fragColor;

void main() {
    float w[5] = float[](0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);
    vec3 sum = texture(uColor, vUv).rgb * w[0];
    for (int i = 1; i < 5; i++) {
        sum += texture(uColor, vUv + uStep * float(i)).rgb * w[i];
        sum += texture(uColor, vUv - uStep * float(i)).rgb * w[i];
    }
    fragColor = vec4(sum, 1.0);
}
