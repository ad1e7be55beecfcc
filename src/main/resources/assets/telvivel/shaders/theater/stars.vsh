in vec3 aPos;
in vec3 aColor;

uniform mat4 uViewProj;
uniform float uPointSize;

out vec3 vColor;

void main() {
    vColor = aColor;
    gl_PointSize = uPointSize;
    gl_Position = uViewProj * vec4(aPos, 1.0);
}
