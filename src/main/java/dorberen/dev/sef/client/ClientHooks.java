/*
 * Client-only entry points that switch the current Minecraft screen. openEditorScreen builds an
 * EditorScreen for a speaker or blinder block entity, and the music player and audio mixer screens
 * are opened by block position. closeEditorScreen dismisses an open editor for one position. Every
 * call goes through Minecraft.m_91087_() and m_91152_.
 */
package dorberen.dev.sef.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import dorberen.dev.sef.blocks.entities.lights.BlinderBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.config.ConfigManager;
import dorberen.dev.sef.gui.screen.AudioMixerScreen;
import dorberen.dev.sef.gui.screen.EditorScreen;
import dorberen.dev.sef.gui.screen.MusicPlayerScreen;

/**
 * Marks the class as client-side only, so Forge strips it on a dedicated server.
 */
@OnlyIn(Dist.CLIENT)
public class ClientHooks {
    public static void openEditorScreen(BlockEntity be) {
        // Any other block entity type opens no screen.
        if (be instanceof SpeakerBE blockEntity) {
            Minecraft.m_91087_().m_91152_(new EditorScreen(blockEntity));
        } else if (be instanceof BlinderBE blockEntity) {
            Minecraft.m_91087_().m_91152_(new EditorScreen(blockEntity));
        }
    }

    public static void openMusicPlayerScreen(BlockPos pos) {
        Minecraft.m_91087_().m_91152_(new MusicPlayerScreen(pos));
    }

    public static void openAudioMixerScreen(BlockPos pos) {
        Minecraft.m_91087_().m_91152_(new AudioMixerScreen(pos));
    }

    public static void closeEditorScreen(BlockPos pos) {
        // Does nothing unless CLOSE_EDITOR_ON_SPEAKER_RESET is enabled in the config.
        if (!ConfigManager.CLOSE_EDITOR_ON_SPEAKER_RESET.get()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Only an EditorScreen whose block position equals pos is replaced with null; any other
        // screen, or an editor for another block, stays open.
        if (mc.f_91080_ instanceof EditorScreen screen) {
            if (pos.equals(screen.getBlockPos())) {
                mc.m_91152_(null);
            }
        }
    }
}
