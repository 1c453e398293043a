// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute, holding only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    public Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

}
