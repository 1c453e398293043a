// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation, holding only the members this mod calls.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    /**
     * Unlike the game, no characters are checked.
     */
    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** "namespace:path", or "minecraft:path" when no namespace is given. */
    public ResourceLocation(String id) {
        // ":x" gets an empty namespace here; the game gives it minecraft.
        this(id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft",
                id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
    }

    public String m_135815_() { return path; }
    public String m_135827_() { return namespace; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
