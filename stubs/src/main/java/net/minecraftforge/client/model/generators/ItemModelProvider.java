// Stand-in for Forge's net.minecraftforge.client.model.generators.ItemModelProvider: writes each item model as JSON text naming its parent.
package net.minecraftforge.client.model.generators;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.data.ExistingFileHelper;

public abstract class ItemModelProvider implements DataProvider {
    private final PackOutput output;
    private final String modid;
    /** The parent of each item model, by the model's name. */
    private final Map<String, ResourceLocation> parents = new LinkedHashMap<>();

    public ItemModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        this.output = output;
        this.modid = modid;
    }

    /** Makes the models, through withExistingParent. */
    protected abstract void registerModels();

    /** The item model "<modid>:item/<name>", which takes everything from the parent model. */
    public void withExistingParent(String name, ResourceLocation parent) {
        // Any parent is taken here, while Forge checks through the ExistingFileHelper that the
        // parent model exists.
        parents.put(name, parent);
    }

    /** Writes each model to assets/<modid>/models/item/<name>.json. */
    @Override
    public void run() throws IOException {
        parents.clear();
        registerModels();
        for (Map.Entry<String, ResourceLocation> model : parents.entrySet())
            output.writeJson("assets/" + modid + "/models/item/" + model.getKey() + ".json", "{\"parent\":\"" + model.getValue() + "\"}");
    }
}
