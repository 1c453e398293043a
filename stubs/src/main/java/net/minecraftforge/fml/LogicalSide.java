// Stand-in for Forge's net.minecraftforge.fml.LogicalSide, holding only the members this mod calls.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isServer() {
        return this == SERVER;
    }
}
