// TexturedQuad fragment shader with alpha test: nearly transparent fragments are discarded.
precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_Color;

varying vec2 v_TexCoordinate;

void main()
{
    vec4 color = texture2D(u_Texture, v_TexCoordinate) * u_Color;
    if (color.a < 0.1)
    {
        discard;
    }
    gl_FragColor = color;
}
