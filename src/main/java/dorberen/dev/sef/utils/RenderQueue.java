/*
 * Runs render callbacks once per frame, ordered by priority, after the level is drawn. Callers add
 * tasks to one shared static list through enqueue; the AFTER_LEVEL stage event sorts and runs
 * them, then empties the list so each task runs only once.
 */
package dorberen.dev.sef.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sef", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class RenderQueue {

    private static final List<Entry> QUEUE = new ArrayList<>();

    public enum RenderPriority {
        BACKGROUND,
        DEFAULT,
        OVERLAY,
        DEBUG
    }

    public static void enqueue(RenderPriority priority, Runnable task) {
        QUEUE.add(new Entry(priority, task));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL){
            flush();
        }
    }


    private static void flush() {
        // List.sort is stable, so tasks of equal priority keep their enqueue order; BACKGROUND
        // runs first and DEBUG last.
        QUEUE.sort(Comparator.comparingInt(e -> e.priority.ordinal()));

        for (Entry entry : QUEUE) {
            try {
                entry.task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        QUEUE.clear();
    }

    private record Entry(RenderPriority priority, Runnable task) {}
}
