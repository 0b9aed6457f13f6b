package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import me.zed_0xff.zombie_buddy.Exposer;
import me.zed_0xff.zombie_buddy.Patch;
import org.joml.Matrix4f;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.lib.jse.LuajavaLib;
import viewpoint.core.View;
import viewpoint.render.Frame;
import viewpoint.render.Panini;
import viewpoint.render.Scene;
import viewpoint.render.WorldRenderer;
import viewpoint.world.Flames;
import zombie.core.Core;
import zombie.core.SpriteRenderer;

/**
 * Stand-in host for the game and ZombieBuddy (neither can be had here), and the program's start.
 * It sets the Viewpoint and game stand-ins going, loads the mod as ZombieBuddy would (binds its
 * {@code @Patch} classes, then calls {@code garvivo.Main.main}) and runs Lua lines from standard
 * input, rendering one frame before and after each.
 */
public final class Host {

    /** The mod's patch classes, as ZombieBuddy finds them in package garvivo. */
    private static final String[] PATCHES = {"garvivo.Patch_Frame", "garvivo.Patch_Flames"};

    /** OnExit methods by "class.method" of the patched method. */
    private static final Map<String, List<Method>> bound = new HashMap<>();

    /** The camera's tile and storey, as Flames sees it. */
    private static final float CAM_X = 100f, CAM_Y = 100f, CAM_Z = 0f;

    public static Scene scene;
    public static Flames flames;

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            frame();
            try {
                Exposer.GLOBALS.load(line).call();
            } catch (LuaError e) {
                System.out.println("lua error: " + e.getMessage());
            }
            frame();
        }
    }

    /**
     * Viewpoint on, free camera off, a 1280x720 screen and a camera looking down at the tile
     * (CAM_X, CAM_Y) from a few tiles away; then the mod is loaded.
     */
    public static void start() throws Exception {
        View.enabled = true;
        WorldRenderer.freeCamera = false;
        Core.getInstance().screenWidth = 1280;
        Core.getInstance().screenHeight = 720;
        scene = new Scene();
        // Bridge puts world x at scene x = -x - originX (z likewise), so this origin puts the
        // camera's tile near the scene's 0.
        scene.originX = -CAM_X;
        scene.originZ = -CAM_Y;
        Frame frame = new Frame();
        frame.scene = scene;
        frame.width = 1280;
        frame.height = 720;
        frame.viewProjection = new Matrix4f()
                .perspective((float) Math.toRadians(60), 1280f / 720f, 0.1f, 500f)
                .lookAt(2f, 3f, 2f, 0f, 0f, 0f, 0f, 1f, 0f);
        frame.panini = new Panini();
        WorldRenderer.frame = frame;
        flames = new Flames(scene, CAM_X, CAM_Y, CAM_Z);
        Exposer.GLOBALS.load(new Luajava());
        for (String name : PATCHES) {
            bind(Class.forName(name));
        }
        Class.forName("garvivo.Main").getMethod("main", String[].class)
                .invoke(null, (Object) new String[0]);
    }

    /** Binds the patch class's OnExit method to the method its @Patch names. */
    static void bind(Class<?> patch) {
        Patch p = patch.getAnnotation(Patch.class);
        for (Method m : patch.getMethods()) {
            if (m.isAnnotationPresent(Patch.OnExit.class)) {
                bound.computeIfAbsent(p.className() + "." + p.methodName(), k -> new ArrayList<>())
                        .add(m);
            }
        }
    }

    /**
     * luajava as LuaJ has it, but looking classes up in the host's own class loader: the system
     * one lacks the stand-ins when the host runs inside Maven (exec:java). LuaJ makes its
     * functions by reflection, hence public.
     */
    public static final class Luajava extends LuajavaLib {
        @Override
        protected Class classForName(String name) throws ClassNotFoundException {
            return Class.forName(name, true, Host.class.getClassLoader());
        }
    }

    /** One rendered frame: Viewpoint's Flames.snapshot, then the game's postRender. */
    public static void frame() throws Exception {
        call(Flames.class, "snapshot", flames);
        call(SpriteRenderer.class, "postRender");
    }

    /**
     * Calls the static method, then each OnExit method bound to it, with every
     * {@code @Patch.Argument(n)} parameter taken from argument n of the call.
     */
    static void call(Class<?> cls, String name, Object... args) throws Exception {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name)) m.invoke(null, args);
        }
        for (Method exit : bound.getOrDefault(cls.getName() + "." + name, List.of())) {
            Parameter[] params = exit.getParameters();
            Object[] values = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                values[i] = args[params[i].getAnnotation(Patch.Argument.class).value()];
            }
            exit.invoke(null, values);
        }
    }
}
