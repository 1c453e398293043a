/*
 * Adds the data generators when Forge fires GatherDataEvent on the mod bus: item data for the
 * client side, and block loot tables and block tags for the server side; each flag from the event
 * decides whether its provider runs.
 */
package dorberen.dev.sef.datagen;

import java.util.List;
import java.util.Set;

import net.minecraft.data.DataGenerator;
import net.minecraft.data.PackOutput;
import net.minecraft.data.loot.LootTableProvider;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sef", bus = Mod.EventBusSubscriber.Bus.MOD)
public class DataGenerators {
    @SubscribeEvent
    public static void gatherData(GatherDataEvent event) {
        DataGenerator generator = event.getGenerator();
        PackOutput output = generator.getPackOutput();
        ExistingFileHelper helper = event.getExistingFileHelper();

        generator.addProvider(event.includeClient(), new ItemsDataGenerator(output, helper));
        // Set.of() requires no particular loot tables to exist; the one sub-provider writes the
        // tables that ModBlockLootTables builds.
        generator.addProvider(event.includeServer(), new LootTableProvider(output, Set.of(),
                List.of(new LootTableProvider.SubProviderEntry(ModBlockLootTables::new, LootContextParamSets.f_81421_))));
        // The tag provider takes the registry lookup from the event, because tags are built
        // against registries.
        generator.addProvider(event.includeServer(), new ModBlockTagsProvider(output, event.getLookupProvider(), helper));
    }
}
