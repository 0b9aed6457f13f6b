package viewpoint.world;

import viewpoint.render.Scene;

/**
 * Stand-in for Viewpoint's Flames (Viewpoint can't be had here): the camera position and scene
 * that one frame's billboards are built for.
 */
public final class Flames {

    Scene scene;
    float camX, camY, camZ;

    public Flames(Scene scene, float camX, float camY, float camZ) {
        this.scene = scene;
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    /** Starts the frame's billboards: empties the scene's batch. */
    public static void snapshot(Flames flames) {
        flames.scene.flames.quads.clear();
    }
}
