precision mediump float;
varying highp vec2 vTextureCoord;
uniform lowp sampler2D sTexture;
void main() {
  vec4 t = texture2D(sTexture, vTextureCoord);
  vec3 c = t.rgb;
  float l = dot(c, vec3(0.299, 0.587, 0.114));
  c = vec3(dot(c, vec3(0.393, 0.769, 0.189)), dot(c, vec3(0.349, 0.686, 0.168)), dot(c, vec3(0.272, 0.534, 0.131)));
  gl_FragColor = vec4(clamp(c, 0.0, 1.0), t.a);
}
