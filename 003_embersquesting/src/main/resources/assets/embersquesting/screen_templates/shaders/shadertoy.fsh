// {ns}:{template}: a Shadertoy-style shader; iTime, iResolution and iMouse are provided.

uniform vec4 TintColor = vec4(1.0, 0.6, 0.3, 1.0);

void mainImage(out vec4 fragColor, in vec2 fragCoord) {
    vec2 uv = fragCoord / iResolution.xy;
    float wave = 0.5 + 0.5 * sin(iTime + uv.x * 6.2831);
    fragColor = vec4(TintColor.rgb * mix(0.3, 1.0, wave * uv.y), TintColor.a);
}
