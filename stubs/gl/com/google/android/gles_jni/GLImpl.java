// Stand-in for the device's GL binding, whose class init needs a native library that the test
// host lacks. Test class path only; EGLContext hands out the GL that is used.
package com.google.android.gles_jni;

public class GLImpl {
}
