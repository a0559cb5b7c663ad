// Stand-in for the device's EGL and OpenGL ES 1.1, which the test host lacks (there is no GPU).
// Test class path only, ahead of android-all: getEGL() hands out an EGL10 whose contexts give a
// GL11 that accepts every call, names buffers and textures, counts frames and draws, and notes the
// blend factors.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;

public abstract class EGLContext {
    /** Frames swapped and glDrawElements calls since the class was loaded. */
    public static volatile int frames, draws;
    /** The names of the GL and EGL calls made so far, and each glBlendFunc with its factors. */
    public static final Set<String> calls = ConcurrentHashMap.newKeySet();

    static int names;

    static final GL GL = (GL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {GL11.class}, (proxy, method, args) -> {
                String name = method.getName();
                calls.add(name);
                if (name.equals("glBlendFunc"))
                    calls.add(name + Arrays.asList(args));
                if (name.equals("glGenBuffers") || name.equals("glGenTextures")) {
                    int[] out = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++)
                        out[(Integer) args[2] + i] = ++names;
                } else if (name.equals("glDrawElements")) {
                    draws++;
                }
                // Other calls do nothing: boolean results come back true, int results 0 (so
                // glGetError gives GL_NO_ERROR), and anything else null.
                return zero(method.getReturnType());
            });

    static final EGL10 EGL = (EGL10) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                calls.add(method.getName());
                switch (method.getName()) {
                case "eglGetDisplay": return new EGLDisplay() {};
                case "eglCreateWindowSurface": return new EGLSurface() {};
                case "eglCreateContext":
                    return new EGLContext() {
                        @Override
                        public GL getGL() {
                            return GL;
                        }
                    };
                // Hands back one config whatever attributes are asked for, where EGL matches
                // configs to them.
                case "eglChooseConfig":
                    ((EGLConfig[]) args[2])[0] = new EGLConfig() {};
                    ((int[]) args[4])[0] = 1;
                    return true;
                case "eglSwapBuffers": frames++; return true;
                case "eglGetError": return EGL10.EGL_SUCCESS;
                }
                return zero(method.getReturnType());
            });

    static Object zero(Class<?> type) {
        if (type == boolean.class) return true;
        if (type == int.class) return 0;
        return null;
    }

    public static EGL getEGL() {
        return EGL;
    }

    public abstract GL getGL();
}
