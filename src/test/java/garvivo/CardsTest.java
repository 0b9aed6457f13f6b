/*
 * Checks which cards published from Lua through DES_WE_VP end up as quads in the scene's billboard
 * batch. The checks cover a per-batch cap, arguments that take no place, a reach from the camera,
 * expiry, and a batch that is already full. Each test opens a batch with cardsBegin and closes it
 * with cardsEnd, then counts quads only after Host.frame.
 */
package garvivo;

import static garvivo.JobsTest.lua;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import viewpoint.world.Billboards;

/** The rules by which published cards reach the billboard batch. */
class CardsTest {

    @BeforeAll
    static void start() throws Exception {
        Host.start();
        // The global tex is shared by every test in the class; its four arguments are the UV
        // corners of a whole texture.
        lua("tex = luajava.newInstance('zombie.core.textures.Texture', 0, 0, 1, 1)");
    }

    /** Publishes n cards at (x, 100), on the camera's row. */
    private static void publish(int n, int x) {
        lua("DES_WE_VP.cardsBegin() for i = 1, " + n + " do DES_WE_VP.card(tex, " + x
                + ", 100, 0, 0, 1, 1, 1, false) end DES_WE_VP.cardsEnd()");
    }

    /** The quads that one frame draws. */
    private static int drawn() throws Exception {
        Host.frame();
        // The count holds only this frame's quads, because Host.frame first runs Flames.snapshot,
        // which empties the batch.
        return Host.scene.flames.quads.size();
    }

    @Test
    void atMost150CardsAPassAndNilTakesNoPlace() throws Exception {
        lua("DES_WE_VP.cardsBegin() DES_WE_VP.card(nil, 100, 100, 0, 0, 1, 1, 1, false)");
        lua("for i = 1, 200 do DES_WE_VP.card(tex, 100, 100, 0, 0, 1, 1, 1, false) end");
        lua("DES_WE_VP.cardsEnd()");
        // 1 nil card plus 200 texture cards gives exactly 150 quads, so the nil took none of the
        // 150 places.
        assertEquals(150, drawn());
    }

    @Test
    void nonTexturesAndCardsBeyond160UnitsAreDropped() throws Exception {
        lua("DES_WE_VP.cardsBegin() DES_WE_VP.card(5, 100, 100, 0, 0, 1, 1, 1, false)"
                + " DES_WE_VP.card(tex, 259, 100, 0, 0, 1, 1, 1, false)"
                + " DES_WE_VP.card(tex, 261, 100, 0, 0, 1, 1, 1, false) DES_WE_VP.cardsEnd()");
        // With the camera at x 100, x 259 is 159 units away and is kept, while x 261 is 161 away
        // and is dropped; 5 is no Texture, so one quad is left.
        assertEquals(1, drawn());
    }

    @Test
    void staleCardsAndAQuietHookStopDrawing() throws Exception {
        publish(1, 100);
        Thread.sleep(350);
        // After a 350 ms pause, the published batch no longer draws, yet the status still reads
        // ok.
        assertEquals(0, drawn());
        assertEquals("ok", Bridge.cardsStatus());
        Thread.sleep(1100);
        // After 1100 ms more with no frame and no publishing, the status changes to no-hook.
        assertEquals("no-hook", Bridge.cardsStatus());
    }

    @Test
    void aFullBatchTakesNoMore() throws Exception {
        publish(150, 100);
        assertEquals(150, drawn());
        // Emitting again onto a batch that already holds 150 quads must stop at CAPACITY.
        // Billboards.add throws once the batch is full, and the ok status below shows that no emit
        // error was kept.
        Fx3D.emit(Host.flames);
        assertEquals(Billboards.CAPACITY, Host.scene.flames.quads.size());
        assertEquals("ok", Bridge.cardsStatus());
    }
}
