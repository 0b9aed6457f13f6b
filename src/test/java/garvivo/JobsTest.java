/*
 * Starts the host once and keeps what loading the mod printed. It then drives DES_WE_VP from Lua
 * in Exposer's runtime and checks its answers, the printed impulses and the billboard quads.
 * Host.frame between steps gives the bridge a fresh capture. View.enabled and
 * WorldRenderer.freeCamera are static and shared by the whole class, so tests change them and
 * restore puts them back. The lua and out helpers are static so that the other test classes reuse
 * them.
 */
package garvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import me.zed_0xff.zombie_buddy.Exposer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.luaj.vm2.LuaValue;
import viewpoint.core.View;
import viewpoint.render.WorldRenderer;

/** One test a job of ../shared/JOBS.md, through the host, the patches and Lua. */
class JobsTest {

    /**
     * Filled once in start, because the load message is printed only by Host.start and BeforeAll
     * runs a single time.
     */
    private static String loadOutput;

    @BeforeAll
    static void start() throws Exception {
        loadOutput = out(() -> {
            try {
                Host.start();
            } catch (Exception e) {
                // A Runnable cannot throw checked exceptions, so a failed start is rethrown
                // unchecked and fails the class.
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterEach
    void restore() {
        // Test order is not fixed, so a test left with the view off or the camera free would turn
        // every later call into a no-op.
        View.enabled = true;
        WorldRenderer.freeCamera = false;
    }

    /** Runs Lua in the runtime where Exposer put DES_WE_VP, as the host does. */
    static LuaValue lua(String code) {
        // load compiles the chunk and call runs it, giving only its first return value; a Lua
        // error comes out as LuaError.
        return Exposer.GLOBALS.load(code).call();
    }

    /** What the task printed. */
    static String out(Runnable task) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println reach buf before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            task.run();
        } finally {
            // Restored in finally, so an assertion failing inside the task cannot leave later
            // output going to the buffer.
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    void loadExposesBridgeAsDesWeVp() {
        assertTrue(loadOutput.contains("[DES_WE_VP] DES_WorldEvents Viewpoint FX bridge loaded"));
        assertEquals("ok", lua("return DES_WE_VP.status()").tojstring());
    }

    @Test
    void frameCapturesAndInactiveFrameClears() throws Exception {
        Host.frame();
        // After a captured frame, screen answers with three numbers.
        assertEquals(3, lua("return DES_WE_VP.screen(100, 0, 100):size()").toint());
        View.enabled = false;
        Host.frame();
        // The view is on again before asking, so the empty answer comes from the capture that the
        // inactive frame cleared, not from a disabled view.
        View.enabled = true;
        assertEquals(0, lua("return DES_WE_VP.screen(100, 0, 100):size()").toint());
    }

    @Test
    void activeFollowsViewAndFreeCamera() {
        assertTrue(lua("return DES_WE_VP.active()").toboolean());
        WorldRenderer.freeCamera = true;
        // A free camera gives Lua false itself, not nil.
        assertEquals(LuaValue.FALSE, lua("return DES_WE_VP.active()"));
    }

    @Test
    void screenGivesThreeNumbersThatFollowThePoint() throws Exception {
        Host.frame();
        LuaValue a = lua("return DES_WE_VP.screen(100, 0, 100)");
        // The fourth argument may be passed or left out; the point moved by (2, 1) must give a
        // different triple.
        LuaValue b = lua("return DES_WE_VP.screen(102, 1, 100, 0)");
        assertEquals(3, a.method("size").toint());
        assertNotEquals(a.tojstring(), b.tojstring());
    }

    @Test
    void explosionReachesImpulsesAtTheFlooredTile() {
        String printed = out(() -> assertTrue(lua("return DES_WE_VP.explosion(100.7, 99.2, 0)").toboolean()));
        // 100.7 and 99.2 are floored to tile (100, 99), and the explosion impulse adds 0.5 to
        // each, giving 100.5, 99.5 at strength 2.0.
        assertTrue(printed.contains("impulse at 100.5, 99.5, 0.0 strength 2.0"), printed);
    }

    @Test
    void shakeClampsStrengthAndSeconds() {
        String printed = out(() -> {
            // Strength 9 is brought down to 3.0 and 0.2 s is raised to 1.0 s.
            assertTrue(lua("return DES_WE_VP.shake(1, 2, 0, 9, 0.2)").toboolean());
            // Strength -1 is raised to 0.0 and 500 s is brought down to 120.0 s, as the second
            // check expects.
            lua("DES_WE_VP.shake(1, 2, 0, -1, 500)");
        });
        assertTrue(printed.contains("impulse at 1.0, 2.0, 0.0 strength 3.0 for 1.0 s"), printed);
        assertTrue(printed.contains("strength 0.0 for 120.0 s"), printed);
    }

    @Test
    void cardsReachTheBillboardBatch() throws Exception {
        // A texture covering only the quarter (0, 0)-(0.5, 0.5), so that the quad's uv shows it
        // was carried through.
        lua("tex = luajava.newInstance('zombie.core.textures.Texture', 0, 0, 0.5, 0.5)");
        lua("DES_WE_VP.cardsBegin() DES_WE_VP.card(tex, 101, 100, 1, 0, 1, 2, 0.8, true)"
                + " DES_WE_VP.cardsEnd()");
        Host.frame();
        assertEquals(1, Host.scene.flames.quads.size());
        assertTrue(Host.scene.flames.quads.get(0).contains("uv=[0.0, 0.0, 0.5, 0.5]"));
        assertTrue(lua("return DES_WE_VP.cardsReady()").toboolean());
        assertEquals("ok", lua("return DES_WE_VP.cardsStatus()").tojstring());
    }

    @Test
    void inactiveViewpointMakesEveryCallANoOp() throws Exception {
        Host.frame();
        View.enabled = false;
        // The frame captured just before does not count: with the view off, every call gives an
        // empty or false answer.
        assertEquals(0, lua("return DES_WE_VP.screen(100, 0, 100):size()").toint());
        assertEquals(LuaValue.FALSE, lua("return DES_WE_VP.explosion(1, 2, 0)"));
        assertEquals(LuaValue.FALSE, lua("return DES_WE_VP.shake(1, 2, 0, 1, 5)"));
        assertEquals(LuaValue.FALSE, lua("return DES_WE_VP.cardsReady()"));
    }
}
