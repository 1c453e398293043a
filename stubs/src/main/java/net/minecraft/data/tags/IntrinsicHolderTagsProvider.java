// Stand-in for Minecraft's net.minecraft.data.tags.IntrinsicHolderTagsProvider: writes the tags its subclass fills, naming each value by its registry id.
package net.minecraft.data.tags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public abstract class IntrinsicHolderTagsProvider<T> implements DataProvider {
    private final PackOutput output;
    private final String folder;
    private final CompletableFuture<HolderLookup.Provider> lookupProvider;
    private final Function<T, ResourceLocation> keyOf;
    private final Map<TagKey<T>, IntrinsicTagAppender<T>> tags = new LinkedHashMap<>();

    /** folder: the tags' folder under data/<namespace>/tags, e.g. "blocks"; keyOf: a value's registry id. */
    protected IntrinsicHolderTagsProvider(PackOutput output, String folder, CompletableFuture<HolderLookup.Provider> lookupProvider,
                                          Function<T, ResourceLocation> keyOf) {
        this.output = output;
        this.folder = folder;
        this.lookupProvider = lookupProvider;
        this.keyOf = keyOf;
    }

    /** Fills the tags, through m_206424_. */
    protected abstract void m_6577_(HolderLookup.Provider provider);

    /** The appender of the tag, made on first use. */
    protected IntrinsicTagAppender<T> m_206424_(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, t -> new IntrinsicTagAppender<>(keyOf));
    }

    /** Writes each tag to data/<namespace>/tags/<folder>/<path>.json. */
    @Override
    public void run() throws IOException {
        tags.clear();
        m_6577_(lookupProvider.join());
        for (Map.Entry<TagKey<T>, IntrinsicTagAppender<T>> tag : tags.entrySet()) {
            ResourceLocation id = tag.getKey().f_203868_();
            output.writeJson("data/" + id.m_135827_() + "/tags/" + folder + "/" + id.m_135815_() + ".json", tag.getValue().toJson());
        }
    }

    public static class IntrinsicTagAppender<T> {
        private final Function<T, ResourceLocation> keyOf;
        private final List<ResourceLocation> values = new ArrayList<>();

        IntrinsicTagAppender(Function<T, ResourceLocation> keyOf) {
            this.keyOf = keyOf;
        }

        /** Adds the value, by its registry id. */
        public IntrinsicTagAppender<T> m_255245_(T value) {
            ResourceLocation id = keyOf.apply(value);
            if (id == null) throw new IllegalStateException("Tag value not registered: " + value);
            values.add(id);
            return this;
        }

        private String toJson() {
            return values.stream().map(id -> "\"" + id + "\"").collect(Collectors.joining(",", "{\"values\":[", "]}"));
        }
    }
}
