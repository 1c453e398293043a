// Stand-in for Minecraft's net.minecraft.data.DataProvider: one maker of generated data files.
package net.minecraft.data;

import java.io.IOException;

public interface DataProvider {
    /** Makes the provider's files and writes them through its pack output. */
    void run() throws IOException;
}
