// Stand-in for Forge's net.minecraftforge.common.capabilities.Capability, holding only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
