package garvivo;

import me.zed_0xff.zombie_buddy.Exposer;

/**
 * DES_WorldEvents Viewpoint bridge. Exposes the static {@link Bridge} class
 * to the game runtime as the Kahlua-visible {@code DES_WE_VP} global.
 */
public final class Main {

    public static void main(String[] args) {
        // From here Lua reaches Bridge's public static methods through the DES_WE_VP global.
        Exposer.exposeClass(Bridge.class, "DES_WE_VP");
        System.out.println("[DES_WE_VP] DES_WorldEvents Viewpoint FX bridge loaded");
    }
}
