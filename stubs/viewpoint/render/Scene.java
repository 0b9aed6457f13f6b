package viewpoint.render;

import viewpoint.world.Billboards;

/**
 * Stand-in for a Viewpoint scene (Viewpoint can't be had here): its origin in world units and
 * the billboard batch that Flames fills.
 */
public final class Scene {

    public double originX, originY, originZ;
    public Billboards flames = new Billboards();
}
