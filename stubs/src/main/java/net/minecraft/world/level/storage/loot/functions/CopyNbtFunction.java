// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.CopyNbtFunction: copies tags from a source onto the dropped stack.
package net.minecraft.world.level.storage.loot.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.world.level.storage.loot.providers.nbt.ContextNbtProvider;

public final class CopyNbtFunction {
    private CopyNbtFunction() {}

    /** Copies from the source's data. */
    public static Builder m_165180_(ContextNbtProvider source) {
        return new Builder(source);
    }

    public static class Builder implements LootItemFunction.Builder {
        private final ContextNbtProvider source;
        /** Each copy's source and target paths. */
        private final List<String[]> ops = new ArrayList<>();

        Builder(ContextNbtProvider source) {
            this.source = source;
        }

        /** Copies the tag at the source path to the target path of the stack's tag, replacing what is there. */
        public Builder m_80279_(String sourcePath, String targetPath) {
            ops.add(new String[] {sourcePath, targetPath});
            return this;
        }

        @Override
        public String toJson() {
            return ops.stream().map(op -> "{\"source\":\"" + op[0] + "\",\"target\":\"" + op[1] + "\",\"op\":\"replace\"}")
                    .collect(Collectors.joining(",", "{\"function\":\"minecraft:copy_nbt\",\"source\":" + source.toJson() + ",\"ops\":[", "]}"));
        }
    }
}
