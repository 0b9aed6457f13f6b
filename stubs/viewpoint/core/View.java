package viewpoint.core;

/** Stand-in for the Viewpoint renderer mod's View (Viewpoint can't be had here). */
public final class View {

    /** Set while Viewpoint renders the world. */
    public static boolean enabled;
}
