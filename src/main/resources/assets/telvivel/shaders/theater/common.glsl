// Shared by the theater's programs: exposure, the HDR encoding of the 8-bit scene target, and the
// display transform (the same curve as TaleColor.display).
uniform float uExposure;

vec3 encodeHdr(vec3 c) { return c / (1.0 + c); }

vec3 decodeHdr(vec3 c) { c = min(c, vec3(0.996)); return c / (1.0 - c); }

float luma(vec3 c) { return dot(c, vec3(0.2126, 0.7152, 0.0722)); }

vec3 toneFit(vec3 v) { return (v * (v + 0.0245786) - 0.000090537) / (v * (0.983729 * v + 0.432951) + 0.238081); }

vec3 display(vec3 linear) {
    vec3 c = linear * (uExposure / 0.6);
    c = mat3(0.59719, 0.07600, 0.02840, 0.35458, 0.90834, 0.13383, 0.04823, 0.01566, 0.83777) * c;
    c = toneFit(c);
    c = mat3(1.60475, -0.10208, -0.00327, -0.53108, 1.10813, -0.07276, -0.07367, -0.00605, 1.07602) * c;
    c = clamp(c, 0.0, 1.0);
    return mix(c * 12.92, 1.055 * pow(c, vec3(1.0 / 2.4)) - 0.055, step(0.0031308, c));
}
