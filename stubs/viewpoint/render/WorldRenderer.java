package viewpoint.render;

/** Stand-in for the Viewpoint renderer mod's WorldRenderer (Viewpoint can't be had here). */
public final class WorldRenderer {

    /** Set while the player flies the camera freely. */
    public static boolean freeCamera;

    /** The frame being rendered; null before the first one. */
    public static Frame frame;
}
