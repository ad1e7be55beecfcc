// Wind sway of leaves and plants: aSway scales a small drift that follows the scene clock.
uniform float uTime;
uniform float uWind;

vec3 sway(vec3 p, float amount) {
    float a = amount * uWind * 0.08;
    return p + vec3(sin(uTime * 1.7 + p.x * 0.6 + p.z * 0.3), 0.0, cos(uTime * 1.3 + p.z * 0.6 + p.x * 0.2)) * a;
}
