in vec2 vUv;

uniform sampler2D uAtlas;
uniform float uAlphaCut;

void main() {
    if (texture(uAtlas, vUv).a < uAlphaCut) discard;
}
