package viewpoint.render;

import org.joml.Matrix4f;

/** Stand-in for a Viewpoint frame (Viewpoint can't be had here): what one rendered frame used. */
public final class Frame {

    public Scene scene;
    public int width;
    public int height;
    public Matrix4f viewProjection;
    public Panini panini;
}
