/*
 * Makes the frame capture and then the card emitter fail, and checks that each failure stays in
 * its status for the rest of the JVM. The capture recovers on the next good frame. The cards stay
 * stopped and are never drawn again.
 */
package garvivo;

import static garvivo.JobsTest.lua;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import viewpoint.render.WorldRenderer;

/** Errors that stay for the whole JVM, hence a class (and a JVM) of their own. */
class StickyErrorsTest {

    @BeforeAll
    static void start() throws Exception {
        Host.start();
    }

    @Test
    void captureErrorClearsTheSnapshotAndStaysInStatus() throws Exception {
        // Kept so that a good matrix can be put back after the failing frame.
        Matrix4f vp = WorldRenderer.frame.viewProjection;
        Host.frame();
        // A null matrix makes the next capture fail. The expected status begins with
        // InvocationTargetException, so the failure reaches the status through a reflective call.
        WorldRenderer.frame.viewProjection = null;
        Host.frame();
        assertEquals(0, Bridge.screen(100, 0, 100).size());
        String error = lua("return DES_WE_VP.status()").tojstring();
        assertTrue(error.startsWith("java.lang.reflect.InvocationTargetException"), error);
        WorldRenderer.frame.viewProjection = vp;
        Host.frame();
        // The next good frame captures again, so screen works once more.
        assertEquals(3, Bridge.screen(100, 0, 100).size());
        // The status still holds the first error after recovery.
        assertEquals(error, Bridge.status());
    }

    @Test
    void emitErrorStopsTheCards() throws Exception {
        lua("DES_WE_VP.cardsBegin() DES_WE_VP.card(luajava.newInstance("
                + "'zombie.core.textures.Texture', 0, 0, 1, 1), 100, 100, 0, 0, 1, 1, 1, false)"
                + " DES_WE_VP.cardsEnd()");
        // A plain Object has no field scene, so emit fails with NoSuchFieldException, and from
        // then on cardsReady is false and the published card is not drawn.
        Fx3D.emit(new Object());
        Host.frame();
        assertEquals(0, Host.scene.flames.quads.size());
        assertFalse(Bridge.cardsReady());
        assertEquals("emit: java.lang.NoSuchFieldException: scene", Bridge.cardsStatus());
    }
}
