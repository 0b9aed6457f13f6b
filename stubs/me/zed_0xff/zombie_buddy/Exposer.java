package me.zed_0xff.zombie_buddy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Stand-in for ZombieBuddy's Exposer (ZombieBuddy, the game's Java mod loader, can't be had
 * here). Exposes a class's public static methods to Lua, here the LuaJ runtime that stands in
 * for the game's.
 */
public final class Exposer {

    /** The one Lua runtime that exposed classes live in; the host runs its Lua lines here. */
    public static final Globals GLOBALS = JsePlatform.standardGlobals();

    private Exposer() {
    }

    /**
     * Makes {@code name.method(args)} call the class's public static method. LuaJ's own coercion
     * takes the class as the first argument ({@code name:method}), so each function puts it in
     * front of the Lua arguments; LuaJ then picks the overload and converts values both ways.
     */
    public static void exposeClass(Class<?> cls, String name) {
        LuaValue target = CoerceJavaToLua.coerce(cls);
        LuaTable table = new LuaTable();
        for (Method m : cls.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) continue;
            LuaValue method = target.get(m.getName());
            table.set(m.getName(), new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    return method.invoke(LuaValue.varargsOf(target, args));
                }
            });
        }
        GLOBALS.set(name, table);
    }
}
