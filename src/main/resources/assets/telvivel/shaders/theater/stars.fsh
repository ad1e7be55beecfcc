in vec3 vColor;

out vec4 fragColor;

void main() {
    fragColor = vec4(encodeHdr(vColor), 1.0);
}
