/*
 * Posts a data-gathering event to the mod's bus, with a generator that writes into a JUnit
 * temporary folder, then runs the generator and reads the JSON back. It checks an item model for
 * each registered block except the chain, no model for the chain or the collision part, the road
 * case's loot table, and the speaker block tag. Files are compared after trimming, so only the
 * whitespace around them may differ.
 */
package dorberen.dev.sef.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.main.Main;
import net.minecraft.data.DataGenerator;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorberen.dev.sef.registry.RegisterBlocks;

/** Job 20: GatherDataEvent runs the mod's item model, loot table and block tag providers. */
class DataGeneratorsTest {

    @Test
    void gatherDataWritesModelsLootTableAndSpeakerTag(@TempDir Path dir) throws Exception {
        Main host = Main.start(new File("."));
        // The generator writes under dir, the temporary folder JUnit makes for this test, so each
        // run starts from empty output.
        GatherDataEvent event = new GatherDataEvent(new DataGenerator(dir), new ExistingFileHelper(), true, true);
        host.mod.modBus().post(event);
        // run comes after the post, so the providers that handlers on the bus added are in place
        // before anything is produced.
        event.getGenerator().run();

        // an item model for each placeable block, taking the block's model; none for the chain or the parts
        Path models = dir.resolve("assets/sef/models/item");
        for (DeferredRegister<?> register : List.of(RegisterBlocks.SEF_SPEAKERS, RegisterBlocks.SEF_DEVICES, RegisterBlocks.SEF_BUMPS,
                RegisterBlocks.SEF_LIGHTS, RegisterBlocks.SEF_CONTAINERS, RegisterBlocks.SEF_BLOCKS, RegisterBlocks.SEF_MAHCINES,
                RegisterBlocks.SEF_RACKS))
            for (RegistryObject<?> block : register.getEntries()) {
                String name = block.getId().m_135815_();
                // Only the chain is skipped. Each model is named after the block id's path and
                // must hold nothing but a parent pointing to the block model of the same name.
                if (!name.equals("chain"))
                    assertEquals("{\"parent\":\"sef:block/" + name + "\"}", Files.readString(models.resolve(name + ".json")).trim());
            }
        assertFalse(Files.exists(models.resolve("chain.json")));
        assertFalse(Files.exists(models.resolve("collision_part.json")));

        // the road case drops itself with its name and its items
        String loot = Files.readString(dir.resolve("data/sef/loot_tables/blocks/road_case.json"));
        // Each check passes the whole file as its failure message, so a mismatch shows what was
        // actually written.
        assertTrue(loot.contains("\"name\":\"sef:road_case\""), loot);
        assertTrue(loot.contains("{\"function\":\"minecraft:copy_name\",\"source\":\"block_entity\"}"), loot);
        assertTrue(loot.contains("{\"source\":\"Items\",\"target\":\"BlockEntityTag.Items\",\"op\":\"replace\"}"), loot);

        // sef:loudspeakers holds every speaker
        String speakers = RegisterBlocks.SEF_SPEAKERS.getEntries().stream()
                .map(o -> "\"" + o.getId() + "\"").collect(Collectors.joining(","));
        assertEquals("{\"values\":[" + speakers + "]}", Files.readString(dir.resolve("data/sef/tags/blocks/loudspeakers.json")).trim());
    }
}
