#version 150

// {ns}:{template}: a vertical gradient between two colours.

in vec2 texCoord;
in vec4 vertexColor;

uniform vec4 ColorModulator;
uniform vec4 TopColor = vec4(0.25, 0.12, 0.05, 1.0);
uniform vec4 BottomColor = vec4(0.05, 0.02, 0.01, 1.0);

out vec4 fragColor;

void main() {
    fragColor = mix(TopColor, BottomColor, texCoord.y) * vertexColor * ColorModulator;
}
