// TexturedQuad fragment shader: texel tinted by u_Color (rgb colour, a = opacity).
precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_Color;

varying vec2 v_TexCoordinate;

void main()
{
    gl_FragColor = texture2D(u_Texture, v_TexCoordinate) * u_Color;
}
