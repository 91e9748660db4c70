package app.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for OpenGL ES 1.0, used by tests only (the test host has no GPU). gl is a GL10 made with
 * java.lang.reflect.Proxy: it draws nothing and records every call in calls, with ByteBuffer
 * arguments kept as the floats they held at the call. glGenTextures hands out names 1, 2, ...;
 * glGetIntegerv writes 2048; other calls return 0, false or null. Each glDrawArrays is also kept in
 * draws with the bound texture and the floats that the vertex and texture-coordinate pointers
 * reach at that moment, as GL reads client arrays when drawing.
 */
public final class RecordingGL implements InvocationHandler {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }
    }

    public static final class Draw {
        public final int texture;
        public final float[] vertices;
        public final float[] texCoords;

        Draw(int texture, float[] vertices, float[] texCoords) {
            this.texture = texture;
            this.vertices = vertices;
            this.texCoords = texCoords;
        }
    }

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);
    public final List<Call> calls = new ArrayList<>();
    public final List<Draw> draws = new ArrayList<>();
    private FloatBuffer vertexPointer;
    private FloatBuffer texCoordPointer;
    private int boundTexture;
    private int nextTexture = 1;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "RecordingGL";
        }
        Object[] kept = args == null ? new Object[0] : args.clone();
        for (int i = 0; i < kept.length; i++) {
            if (kept[i] instanceof ByteBuffer) {
                kept[i] = floats(view(kept[i]));
            }
        }
        calls.add(new Call(name, kept));
        switch (name) {
        case "glGenTextures":
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) names[(Integer) args[2] + i] = nextTexture++;
            break;
        case "glGetIntegerv":
            if (args[1] instanceof int[]) ((int[]) args[1])[(Integer) args[2]] = 2048;
            break;
        case "glBindTexture":
            boundTexture = (Integer) args[1];
            break;
        case "glVertexPointer":
            vertexPointer = view(args[3]);
            break;
        case "glTexCoordPointer":
            texCoordPointer = view(args[3]);
            break;
        case "glDrawArrays":
            draws.add(new Draw(boundTexture, floats(vertexPointer), floats(texCoordPointer)));
            break;
        }
        Class<?> type = method.getReturnType();
        return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
    }

    /** The calls with this name, in order. */
    public List<Call> named(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) if (call.name.equals(name)) found.add(call);
        return found;
    }

    private static FloatBuffer view(Object buffer) {
        return buffer instanceof ByteBuffer ? ((ByteBuffer) buffer).duplicate().order(((ByteBuffer) buffer).order()).asFloatBuffer() : null;
    }

    private static float[] floats(FloatBuffer buffer) {
        if (buffer == null) return null;
        float[] out = new float[buffer.remaining()];
        buffer.duplicate().get(out);
        return out;
    }
}
