// The sun and moon discs, and the view direction of a full-screen pixel.
uniform vec3 uCamPos;
uniform mat4 uInvViewProj;
uniform sampler2D uSunTex;
uniform sampler2D uMoonTex;
uniform int uHasSun;
uniform vec3 uSunDir;
uniform float uSunSize;
uniform vec3 uSunTint;
uniform int uHasMoon;
uniform vec3 uMoonDir;
uniform float uMoonSize;
uniform vec3 uMoonTint;
uniform vec4 uMoonUv;

vec3 viewDir(vec2 uv) {
    vec4 p = uInvViewProj * vec4(uv * 2.0 - 1.0, 1.0, 1.0);
    return normalize(p.xyz / p.w);
}

// Where d crosses the plane of a body 100 blocks out, in [0, 1] across a disc of the given size.
vec2 discUv(vec3 d, vec3 body, float size) {
    vec3 right = normalize(cross(abs(body.y) > 0.99 ? vec3(0.0, 0.0, 1.0) : vec3(0.0, 1.0, 0.0), body));
    vec3 up = cross(body, right);
    float along = dot(d, body);
    if (along <= 0.0) return vec2(-1.0);
    vec3 hit = d / along * 100.0;
    return vec2(dot(hit, right), dot(hit, up)) / max(size, 0.001) * 0.5 + 0.5;
}

bool inside(vec2 uv) { return all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0))); }

vec3 sunDisc(vec3 d) {
    if (uHasSun == 0) return vec3(0.0);
    vec2 uv = discUv(d, normalize(uSunDir), uSunSize);
    return inside(uv) ? texture(uSunTex, uv).rgb * uSunTint * 8.0 : vec3(0.0);
}

vec3 moonDisc(vec3 d) {
    if (uHasMoon == 0) return vec3(0.0);
    vec2 uv = discUv(d, normalize(uMoonDir), uMoonSize);
    return inside(uv) ? texture(uMoonTex, uMoonUv.xy + uv * uMoonUv.zw).rgb * uMoonTint : vec3(0.0);
}
