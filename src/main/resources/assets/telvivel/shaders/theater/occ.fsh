// What of the sun shows past the scene: the sun disc where the depth is the far plane, black elsewhere.
in vec2 vUv;

uniform sampler2D uDepth;

out vec4 fragColor;

void main() {
    vec3 c = texture(uDepth, vUv).r >= 1.0 ? sunDisc(viewDir(vUv)) : vec3(0.0);
    fragColor = vec4(c, 1.0);
}
