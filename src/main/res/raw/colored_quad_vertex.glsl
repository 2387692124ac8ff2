// ColoredQuad / ColoredPoint / wavefront Model vertex shader (GLSL ES 1.00).
// Attribute order: a_Position (3 floats fed; w defaults to 1), a_Color.
uniform mat4 u_MVPMatrix;

attribute vec4 a_Position;
attribute vec4 a_Color;

varying vec4 v_Color;

void main()
{
    v_Color = a_Color;
    gl_Position = u_MVPMatrix * a_Position;
}
