precision mediump float;
varying highp vec2 vTextureCoord;
uniform lowp sampler2D sTexture;
void main() {
  vec4 t = texture2D(sTexture, vTextureCoord);
  vec3 c = t.rgb;
  float l = dot(c, vec3(0.299, 0.587, 0.114));
  c *= vec3(0.88, 1.0, 1.12);
  gl_FragColor = vec4(clamp(c, 0.0, 1.0), t.a);
}
