// Stand-in for Minecraft's net.minecraft.data.DataGenerator: runs the data providers added to it.
package net.minecraft.data;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DataGenerator {
    private final PackOutput packOutput;
    private final List<DataProvider> providers = new ArrayList<>();

    public DataGenerator(Path outputFolder) {
        this.packOutput = new PackOutput(outputFolder);
    }

    /** Forge: the output that the providers write through. */
    public PackOutput getPackOutput() {
        return packOutput;
    }

    /** Forge: adds the provider when run is true; gives it back either way. */
    public <T extends DataProvider> T addProvider(boolean run, T provider) {
        if (run) providers.add(provider);
        return provider;
    }

    /** Runs every added provider in the order added. */
    public void run() throws IOException {
        // Unlike Minecraft, keeps no hash cache of written files.
        for (DataProvider provider : providers) provider.run();
    }
}
