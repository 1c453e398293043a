// Stand-in for Minecraft's net.minecraft.data.PackOutput: the folder that generated files are written under.
package net.minecraft.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class PackOutput {
    private final Path outputFolder;

    public PackOutput(Path outputFolder) {
        this.outputFolder = outputFolder;
    }

    /** Writes JSON text to the file at a path under the output folder (e.g. "assets/sef/models/item/x.json"). */
    public void writeJson(String path, String json) throws IOException {
        Path file = outputFolder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json + "\n");
    }
}
