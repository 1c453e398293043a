// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig, holding only the members this mod calls.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER
    }
}
