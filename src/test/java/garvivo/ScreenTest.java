/*
 * Fixes screen()'s projection by giving the frame known view-projection matrices and reading
 * Bridge.screen for points next to the camera's tile. The tests cover the clamp on the returned
 * scale, the cases that return nothing, the Panini remap, and when a point is led ahead between
 * captures. Every projected point has height 0 and a fourth argument of 0.
 */
package garvivo;

import static garvivo.JobsTest.lua;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import java.util.List;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import viewpoint.render.WorldRenderer;

/**
 * The projection rules behind screen(). With an identity matrix the clip point is the scene
 * point: the tile (100, 100) at height 0 lands on scene (-0.5, 0, -0.5), i.e. pixel (320, 360).
 */
class ScreenTest {

    @BeforeAll
    static void start() throws Exception {
        Host.start();
    }

    /** Renders two frames with the matrix, so that nothing is extrapolated. */
    private static void view(Matrix4f m) throws Exception {
        WorldRenderer.frame.viewProjection = m;
        Host.frame();
        Host.frame();
    }

    private static List<Double> screen(double wx, double wz) {
        return Bridge.screen(wx, 0, wz, 0);
    }

    @Test
    void knownMatrixAndScaleClamp() throws Exception {
        view(new Matrix4f());
        assertEquals(List.of(320.0, 360.0, 1.2), screen(100, 100));
        view(new Matrix4f().m33(0.1f));
        // m33 0.1 makes w 0.1. The point (99.5, 99.5) lies half a tile from (100, 100), so it
        // lands on scene 0, the centre (640, 360), and its scale is capped at 4.0.
        assertEquals(List.of(640.0, 360.0, 4.0), screen(99.5, 99.5));
        view(new Matrix4f().m33(20f));
        // A w of 20 gives the smallest scale allowed, 0.15.
        assertEquals(List.of(640.0, 360.0, 0.15), screen(99.5, 99.5));
    }

    @Test
    void emptyWhenStaleTooNearOrOffScreen() throws Exception {
        view(new Matrix4f().m33(0.005f));
        // A w of 0.005 counts as too near, so nothing is returned.
        assertEquals(List.of(), screen(99.5, 99.5));
        view(new Matrix4f());
        // 102.5 is 3 units past 99.5, so it lands at scene x -3, far outside NDC -1..1, and
        // nothing is returned.
        assertEquals(List.of(), screen(102.5, 99.5));
        Thread.sleep(600);
        // No frame has run for 600 ms, so the capture is stale and even an on-screen point gives
        // nothing.
        assertEquals(List.of(), screen(100, 100));
    }

    @Test
    void paniniRemapsWhenOn() throws Exception {
        WorldRenderer.frame.panini.strength = 1f;
        view(new Matrix4f());
        float[] s = new float[2];
        // Expected value: the same Panini remap applied to the tile's NDC point (-0.5, 0), then
        // mapped to pixels.
        WorldRenderer.frame.panini.toScreen(-0.5f, 0f, s);
        assertEquals((s[0] * 0.5f + 0.5f) * 1280, screen(100, 100).get(0), 1e-3);
        // Turned off again so that the other tests project without the remap.
        WorldRenderer.frame.panini.strength = 0f;
    }

    @Test
    void extrapolatesOnlyNearAndSmallMoves() throws Exception {
        // Baseline: two identical captures put the tile at 320 px with no motion.
        view(new Matrix4f());
        // Moved 0.01 in NDC (6.4 px): the point is led one more step, 326.4 + 6.4.
        WorldRenderer.frame.viewProjection = new Matrix4f().m30(0.01f);
        Host.frame();
        assertEquals(332.8, screen(100, 100).get(0), 1e-3);
        // A jump of 0.6 (384 px) is more than a quarter of the screen: taken as is.
        WorldRenderer.frame.viewProjection = new Matrix4f().m30(0.61f);
        Host.frame();
        // 320 + 390.4 = 710.4 px, the captured position with no lead.
        assertEquals(320 + 0.61 * 640, screen(100, 100).get(0), 1e-3);
        // Captures more than 100 ms apart: taken as is.
        WorldRenderer.frame.viewProjection = new Matrix4f().m30(0.62f);
        Thread.sleep(150);
        Host.frame();
        assertEquals(320 + 0.62 * 640, screen(100, 100).get(0), 1e-3);
    }
}
