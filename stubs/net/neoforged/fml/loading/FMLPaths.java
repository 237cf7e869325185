// Stand-in for FML's FMLPaths: the game's folders. The game folder is the system property game.dir, or run/.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String folder;

    FMLPaths(String folder) {
        this.folder = folder;
    }

    public Path get() {
        return Path.of(System.getProperty("game.dir", "run"), folder);
    }
}
