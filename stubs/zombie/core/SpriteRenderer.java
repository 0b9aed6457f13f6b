package zombie.core;

/**
 * Stand-in for the game's SpriteRenderer (the game can't be had here). Its postRender ends a
 * rendered frame; nothing is drawn here, it is only the method that Patch_Frame follows.
 */
public final class SpriteRenderer {

    public static void postRender() {
    }
}
