/*
 * Client-side screen that controls the DevicePlayerBE at one block position. Setup reads volume,
 * distance, loop and the current URL from the block entity, then lays out a file list, URL field,
 * loop toggle, sliders, four action buttons, a seek bar and an audio-device dropdown. Changes go
 * to the server as SpeakerControlPacket, with settings updates throttled through a pending flag
 * that is flushed at most once per 50 ms, both right away and on every tick. The tick handler
 * pulls values back from the block entity only after 500 ms without local interaction, so widgets
 * do not jump while in use. The seek bar, level meter and header status all read the block
 * entity's first running track id through AudioManager on each frame, and panel positions are
 * recomputed from the same constants in setup and render, so the two must stay in step.
 */
package dorberen.dev.sef.gui.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import dorberen.dev.sef.audio.AudioManager;
import dorberen.dev.sef.audio.AudioTrack;
import dorberen.dev.sef.audio.IAudioObj;
import dorberen.dev.sef.audio.network.AudioSeekPacket;
import dorberen.dev.sef.audio.network.SpeakerControlPacket;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.gui.widget.DeviceDropdownWidget;
import dorberen.dev.sef.gui.widget.FileListWidget;
import dorberen.dev.sef.gui.widget.SimpleSlider;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.utils.ALDeviceUtil;
import dorberen.dev.sef.utils.GenericUtils;

/**
 * Music Player GUI (Flat / Technical Utility Style)
 *
 * - File list on the left, controls in the center, level meter on the right
 * - Single-row button layout: Play | Pause | Resume | Stop, loop toggle next to the URL field
 * - Now-Playing strip always visible at the bottom
 */
public class MusicPlayerScreen extends Screen {

    // ── Texture atlas ──
    private static final ResourceLocation TEX_BUTTONS =
            new ResourceLocation("sef", "textures/gui/sef_msp_buttons.png");
    /**
     * The draw call passes the button's own width and height with a 20x20 source region, so 18 px
     * and 24 px buttons are scaled from the same cell.
     */
    private static final int BTN_CELL = 20; // px per cell in atlas
    /**
     * The texture size is handed to every draw call to turn pixel offsets into texture
     * coordinates, so it has to match the real atlas image.
     */
    private static final int ATLAS_W = 160; // 8 cols * 20
    private static final int ATLAS_H =  60; // 3 rows * 20
    // Atlas columns
    private static final int COL_PLAY    = 0;
    private static final int COL_PAUSE   = 1;
    private static final int COL_RESUME  = 2;
    private static final int COL_STOP    = 3;
    /**
     * The loop toggle switches between these two columns by its on/off state.
     */
    private static final int COL_LOOP    = 4;
    private static final int COL_LOOP_ON = 5;

    // ── Color constants ──
    private static final int COL_BG           = 0xFF2A2A2A;
    private static final int COL_SECTION      = 0xFF1E1E1E;
    private static final int COL_BORDER_LIGHT = 0xFF5B5B5B;
    private static final int COL_BORDER_DARK  = 0xFF1E1E1E;
    private static final int COL_INNER_BORDER = 0xFF3A3A3A;
    private static final int COL_ACCENT       = 0xFF3CB371;
    private static final int COL_ACCENT2      = 0xFF4169E1;
    private static final int COL_TEXT         = 0xFFFFFF;
    private static final int COL_SUBTEXT      = 0x808080;
    private static final int COL_DIVIDER      = 0xFF555555;

    // Segmented level meter — 22 segments with traffic-light colors
    private static final int COL_METER_GREEN  = 0xFF40FF40;
    private static final int COL_METER_YEL    = 0xFFFFE040;
    private static final int COL_METER_ORANGE = 0xFFFFC840;
    private static final int COL_METER_RED    = 0xFFFF4040;
    private static final int COL_METER_BG     = 0xFF0A0A0A;
    private static final int COL_METER_OFF    = 0xFF1A1A1A;

    /**
     * With the current meter height of 190 each segment is (190 - 21) / 22 = 7 px tall, stacked
     * with 1 px gaps.
     */
    private static final int VU_SEGS        = 22;  // number of LED segments

    // Seek bar specific
    private static final int COL_SEEK_BG     = 0xFF151515;
    private static final int COL_SEEK_FILL   = 0xFF4169E1;
    private static final int COL_SEEK_FILL2  = 0xFF3CB371;
    private static final int COL_SEEK_HANDLE = 0xFFFFFFFF;

    // Panel dimensions (wider to accommodate file list)
    private static final int PANEL_W    = 520;
    private static final int PANEL_H    = 262;
    private static final int FL_W       = 140;  // file list width
    /**
     * Width reserved on the right for the meter column; the meter itself is drawn 9 px wide inside
     * it.
     */
    private static final int METER_W    = 14;   // PFL meter width
    private static final int SEEK_H     = 8;    // seek bar height
    private static final int HEADER_H   = 32;

    // Fixed max heights for the two side panels
    private static final int FL_MAX_H    = 190; // file list
    /**
     * Render uses min(195, 262 - 32 - 40 = 190), so with the current panel height this cap does
     * not come into play.
     */
    private static final int METER_MAX_H = 195; // PFL meter

    // Meter level is recomputed at most every UPDATE_INTERVAL_NS (~15 times per second)
    private long lastUpdateTime = 0;
    private static final long UPDATE_INTERVAL_NS = 66666666L;

    // Update settings to server at most every 50ms (1 game tick) to prevent packet flooding
    private long lastPacketTime = 0;
    private boolean pendingSettings = false;

    // Seek bar position (set in init)
    private int seekBarX, seekBarY, seekBarW;

    // ── State ──
    private final BlockPos blockPos;
    private DevicePlayerBE blockEntity;

    private EditBox urlField;
    private DeviceDropdownWidget deviceDropdown;
    private FileListWidget fileListWidget;

    /**
     * Local copies of the settings; every outgoing packet carries all three, and the tick sync may
     * overwrite them.
     */
    private float volume     = 1.0f;
    private float distance   = 64.0f;
    private boolean loop     = false;

    private List<String> devices;
    private int deviceIndex  = 0;

    private SimpleSlider volumeSlider;
    private SimpleSlider distanceSlider;
    private ToggleIconButton loopBtn;

    /**
     * Milliseconds of the last local settings change; the tick sync is skipped until 500 ms after
     * it.
     */
    private long lastInteractionTime = 0;

    // Level meter state
    private float meterLevel  = 0f; // smoothed display level (0..1)
    /**
     * Pixel scroll offset for the now-playing text, advanced by one at most every 80 ms measured
     * against lastTick.
     */
    private int   marqueeOff  = 0;
    private long  lastTick    = 0;

    // ── Texture-based icon button ──────────────────────────────────────────────
    private static class TexturedIconButton extends Button {
        private final int atlasCol;

        TexturedIconButton(int x, int y, int size, int atlasCol, String tooltip, OnPress onPress) {
            super(x, y, size, size, Component.m_237113_(tooltip), onPress,
                  f_252438_);
            this.atlasCol = atlasCol;
        }

        @Override
        public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            // Pressed also requires the pointer inside the button and a true result from the
            // client mouse query, so a pressed look needs both.
            boolean hovered = m_274382_();
            boolean pressed = this.m_5953_(mx, my) &&
                              Minecraft.m_91087_().f_91067_.m_91560_();
            // Atlas row: 0=normal, 1=hover, 2=pressed
            int stateRow = pressed ? 2 : (hovered ? 1 : 0);
            int srcX = atlasCol * BTN_CELL;
            int srcY = stateRow * BTN_CELL;
            // Alpha comes from the button's f_93625_ field; the shader colour is reset right after
            // so later draws are not tinted.
            RenderSystem.setShaderColor(1f, 1f, 1f, this.f_93625_);
            RenderSystem.enableBlend();
            g.m_280411_(TEX_BUTTONS, this.m_252754_(), this.m_252907_(),
                   this.f_93618_, this.f_93619_,
                   srcX, srcY, BTN_CELL, BTN_CELL,
                   ATLAS_W, ATLAS_H);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // A translucent white box (alpha 40) lightens the icon while hovered.
            if (hovered) {
                g.m_280509_(this.m_252754_(), this.m_252907_(),
                       this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_,
                       GenericUtils.intColor(40, 255, 255, 255));
            }
        }
    }

    // ── Toggle icon button (Loop – on/off modes) ──────────────────────────────
    private class ToggleIconButton extends Button {
        private final int colOff, colOn;
        private boolean state;

        ToggleIconButton(int x, int y, int size, int colOff, int colOn,
                         boolean initial, OnPress onPress) {
            super(x, y, size, size, Component.m_237119_(), onPress,
                  f_252438_);
            this.colOff = colOff; this.colOn = colOn;
            this.state = initial;
        }

        /**
         * Changes only the drawn icon and does not run the press handler; both the loop press and
         * the tick sync call it.
         */
        public void setState(boolean s) { this.state = s; }

        @Override
        public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            boolean hovered = m_274382_();
            int stateRow = hovered ? 1 : 0;
            int col      = state ? colOn : colOff;
            int srcX     = col * BTN_CELL;
            int srcY     = stateRow * BTN_CELL;
            // Green tint when on and grey when off, applied on top of the chosen icon column.
            if (state) {
                RenderSystem.setShaderColor(0.3f, 1.0f, 0.4f, this.f_93625_);
            } else {
                RenderSystem.setShaderColor(0.7f, 0.7f, 0.7f, this.f_93625_);
            }
            RenderSystem.enableBlend();
            g.m_280411_(TEX_BUTTONS, this.m_252754_(), this.m_252907_(),
                   this.f_93618_, this.f_93619_,
                   srcX, srcY, BTN_CELL, BTN_CELL,
                   ATLAS_W, ATLAS_H);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    // ── Cooldown button wrapper ────────────────────────────────────────────────
    private static class CooldownIconButton extends TexturedIconButton {
        private final long cooldownMs;
        private long lastPressMs = 0;
        private final OnPress wrappedPress;

        CooldownIconButton(int x, int y, int size, int atlasCol, String tooltip,
                           long cooldownMs, OnPress onPress) {
            super(x, y, size, atlasCol, tooltip, btn -> {});
            this.cooldownMs  = cooldownMs;
            this.wrappedPress = onPress;
        }

        /**
         * Falls from 1 right after a press to 0 when the cooldown ends: with 2000 ms and 500 ms
         * elapsed it gives 1 - 0.25 = 0.75. lastPressMs starts at 0, so the first press is never
         * blocked.
         */
        private float cooldownProgress() {
            long elapsed = System.currentTimeMillis() - lastPressMs;
            if (elapsed >= cooldownMs) return 0f;
            return 1f - (float) elapsed / cooldownMs;
        }

        /**
         * Presses during the cooldown are dropped with no feedback; the timestamp is taken before
         * the real handler runs.
         */
        @Override public void m_5691_() {
            if (cooldownProgress() > 0f) return;
            lastPressMs = System.currentTimeMillis();
            wrappedPress.m_93750_(this);
        }

        @Override
        public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            float progress = cooldownProgress();
            if (progress > 0f) RenderSystem.setShaderColor(0.45f, 0.45f, 0.45f, this.f_93625_);
            super.m_87963_(g, mx, my, pt);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // Overlays a shrinking arc and a seconds label; at progress 0.75 of 2000 ms, ceil(1.5)
            // gives "2s". On a 24 px button the arc radius is 24 / 2 - 2 = 10.
            if (progress > 0f) {
                int cx = this.m_252754_() + this.f_93618_ / 2;
                int cy = this.m_252907_() + this.f_93619_ / 2;
                int r  = this.f_93618_ / 2 - 2;
                drawArc(g, cx, cy, r, progress);
                int remainSec = (int) Math.ceil(cooldownMs * progress / 1000.0);
                String label  = remainSec + "s";
                int lw = Minecraft.m_91087_().f_91062_.m_92895_(label);
                g.m_280056_(Minecraft.m_91087_().f_91062_, label,
                             cx - lw / 2, cy - 3, 0xFFCCCCCC, true);
            }
        }

        /**
         * Approximates the arc with 32 chords, each filled as the axis-aligned box spanning its
         * two end points. It starts at the top (-pi/2) and turns clockwise on screen because y
         * grows downward; at progress 1 it closes the circle.
         */
        private static void drawArc(GuiGraphics g, int cx, int cy, int r, float progress) {
            int steps = 32;
            double sweep = 2 * Math.PI * progress;
            double start = -Math.PI / 2;
            for (int i = 0; i < steps; i++) {
                double a0 = start + sweep * i / steps;
                double a1 = start + sweep * (i + 1) / steps;
                int x0 = cx + (int)(r * Math.cos(a0));
                int y0 = cy + (int)(r * Math.sin(a0));
                int x1 = cx + (int)(r * Math.cos(a1));
                int y1 = cy + (int)(r * Math.sin(a1));
                g.m_280509_(Math.min(x0, x1), Math.min(y0, y1),
                       Math.max(x0, x1) + 1, Math.max(y0, y1) + 1,
                       GenericUtils.intColor(160, 88, 166, 255));
            }
        }
    }

    // ── Constructor / init ────────────────────────────────────────────────────

    public MusicPlayerScreen(BlockPos pos) {
        // Only the position is stored here; widgets are built in setup, where the screen size is
        // known.
        super(Component.m_237113_("Music Player"));
        this.blockPos = pos;
    }

    /**
     * Loads settings from the block entity, then lays out the centre column top to bottom by
     * advancing iy after each row, registering every widget through m_142416_.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // If the level is missing or the block entity has another type, the defaults 1.0, 64 and
        // false stay in place.
        if (f_96541_ != null && f_96541_.f_91073_ != null) {
            BlockEntity be = f_96541_.f_91073_.m_7702_(blockPos);
            if (be instanceof DevicePlayerBE mp) {
                this.blockEntity = mp;
                this.volume      = mp.getVolume();
                this.distance    = mp.getMaxDistance();
                this.loop        = mp.isLoop();
            }
        }

        // An empty device list gets a placeholder so the dropdown always has an entry and the
        // index clamp below cannot go under 0.
        ALDeviceUtil.refresh();
        devices = ALDeviceUtil.getDeviceNames();
        if (devices.isEmpty()) devices.add("No devices.");

        // ── Outer panel origin ────────────────────────────────────────────────
        int px = (this.f_96543_  - PANEL_W) / 2;
        int py = (this.f_96544_ - PANEL_H) / 2;

        // ── LEFT: File list ───────────────────────────────────────────────────
        int flX = px + 8;
        int flY = py + HEADER_H + 28;
        // Use fixed max height so the panel never overflows the screen edge
        int flH = Math.min(FL_MAX_H, PANEL_H - HEADER_H - 38);

        fileListWidget = new FileListWidget(
                flX, flY, FL_W, flH,
                selected -> urlField.m_94144_(selected)
        );
        this.m_142416_(fileListWidget);

        // ── CENTER: Import, sliders and controls ──────────────────────────────
        int cx = flX + FL_W + 8;
        // 520 - 140 - 8 - 8 - 14 - 14 = 336 px for the centre column.
        int cw = PANEL_W - FL_W - 8 - 8 - METER_W - 14; // center width
        int iy = py + HEADER_H + 8;

        // URL / Path row
        boolean connectedToMixer = blockEntity != null
                && blockEntity.getConnectedMixer() != null;

        // 336 - 28 = 308 px, which leaves room for the 4 px gap and the 18 px loop button on the
        // same row.
        int urlW = cw - 18 - 10;
        this.urlField = new EditBox(this.f_96547_, cx, iy, urlW, 18,
                Component.m_237113_("URL / Path"));
        this.urlField.m_94199_(3276);
        if (blockEntity != null) {
            String savedUrl = blockEntity.getCurrentUrl();
            this.urlField.m_94144_(savedUrl);
            // Restore deviceIndex if URL is a device:// path
            if (savedUrl.startsWith("device://")) {
                try {
                    deviceIndex = Integer.parseInt(savedUrl.substring("device://".length()));
                    deviceIndex = Math.max(0, Math.min(deviceIndex, devices.size() - 1));
                } catch (NumberFormatException ignored) {}
            }
        }
        this.m_142416_(urlField);

        // Loop toggle
        loopBtn = new ToggleIconButton(cx + urlW + 4, iy, 18,
                COL_LOOP, COL_LOOP_ON, loop,
                b -> {
                    // The interaction stamp keeps the tick sync from flipping loop back before the
                    // server has the new value.
                    loop = !loop;
                    ((ToggleIconButton) b).setState(loop);
                    lastInteractionTime = System.currentTimeMillis(); // lock sync for 500ms
                    sendAction(SpeakerControlPacket.Action.UPDATE_SETTINGS);
                });
        this.m_142416_(loopBtn);
        iy += 26;

        // Volume slider is added only if not connected to a mixer
        if (!connectedToMixer) {
            volumeSlider = new SimpleSlider(cx, iy, cw, 16,
                    "\u00A76Vol", 0.0f, 1.0f, volume, val -> {
                        volume = (float) val;
                        // Values under 0.01 snap to 0, so the bottom end of the slider gives
                        // silence.
                        if (volume < 0.01f) volume = 0f;

                        // Update running tracks instantly for real-time feedback
                        if (blockEntity != null) {
                            List<UUID> ids = blockEntity.getRunningTrackIds();
                            for (UUID id : ids) {
                                IAudioObj track = AudioManager.get().getTrack(id);
                                if (track != null) track.setVolume(volume);
                            }
                        }

                        lastInteractionTime = System.currentTimeMillis(); // lock sync for 500ms
                        sendAction(SpeakerControlPacket.Action.UPDATE_SETTINGS);
                    });
            this.m_142416_(volumeSlider);
            iy += 22;
        }

        distanceSlider = new SimpleSlider(cx, iy, cw, 16,
                "\u00A7bDist", 5.0f, 256.0f, distance, val -> {
                    distance = (float) val;
                    lastInteractionTime = System.currentTimeMillis(); // lock sync for 500ms
                    sendAction(SpeakerControlPacket.Action.UPDATE_SETTINGS);
                });
        this.m_142416_(distanceSlider);
        iy += 26;

        // Single-row action buttons: Play | Pause | Resume | Stop
        int btnSize = 24; int btnGap = 6; int totalBtns = 4;
        // 4 * 24 + 3 * 6 = 114 px, so in a 336 px column bx starts at cx + 111.
        int rowW = totalBtns * btnSize + (totalBtns - 1) * btnGap;
        int bx = cx + (cw - rowW) / 2;

        // Only Play has a cooldown (2 s); the other three send a packet on every press.
        this.m_142416_(new CooldownIconButton(bx, iy, btnSize,
                COL_PLAY, "Play", 2000L,
                b -> sendAction(SpeakerControlPacket.Action.PLAY)));
        bx += btnSize + btnGap;
        this.m_142416_(new TexturedIconButton(bx, iy, btnSize,
                COL_PAUSE, "Pause",
                b -> sendAction(SpeakerControlPacket.Action.PAUSE)));
        bx += btnSize + btnGap;
        this.m_142416_(new TexturedIconButton(bx, iy, btnSize,
                COL_RESUME, "Resume",
                b -> sendAction(SpeakerControlPacket.Action.RESUME)));
        bx += btnSize + btnGap;
        this.m_142416_(new TexturedIconButton(bx, iy, btnSize,
                COL_STOP, "Stop",
                b -> sendAction(SpeakerControlPacket.Action.STOP)));
        iy += btnSize + 6; // extra gap between button row and seek bar

        // Seek bar
        this.seekBarX      = cx;
        this.seekBarY      = iy;
        this.seekBarW      = cw;
        // The extra 14 px leave room for the time labels drawn under the bar.
        iy += SEEK_H + 14;

        // Device dropdown
        // Height 18 matches the URL field
        this.deviceDropdown = new DeviceDropdownWidget(
                cx, iy, cw, 18, devices, deviceIndex,
                idx -> {
                    deviceIndex = idx;
                    if (urlField.m_94155_().isEmpty()
                            || urlField.m_94155_().startsWith("device://")) {
                        urlField.m_94144_("device://" + deviceIndex);
                    }
                });
        this.m_142416_(deviceDropdown);
    }

    // ── Networking ────────────────────────────────────────────────────────────

    private void sendAction(SpeakerControlPacket.Action action) {
        // Settings go through the 50 ms throttle; every other action is sent at once with the
        // current field text and settings, so Play uses whatever is typed in the URL field.
        if (action == SpeakerControlPacket.Action.UPDATE_SETTINGS) {
            pendingSettings = true;
            flushPendingSettings(); // try immediately
            return;
        }
        PacketHandler.INSTANCE.sendToServer(new SpeakerControlPacket(
                blockPos, urlField.m_94155_(),
                volume, distance, loop, action));
    }

    /**
     * Nothing is lost when within 50 ms of the last send: the flag stays set and the next tick
     * retries, reading values at send time, so quick slider moves merge into one packet.
     */
    private void flushPendingSettings() {
        if (!pendingSettings) return;
        long now = System.currentTimeMillis();
        if (now - lastPacketTime < 50) return;
        lastPacketTime  = now;
        pendingSettings = false;
        PacketHandler.INSTANCE.sendToServer(new SpeakerControlPacket(
                blockPos, urlField.m_94155_(),
                volume, distance, loop, SpeakerControlPacket.Action.UPDATE_SETTINGS));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // If a dropdown list is open, route scroll to it first.
        if (deviceDropdown.isExpanded()) {
            // Scroll goes to an open dropdown first and reaches the base screen only if the
            // dropdown does not use it.
            if (deviceDropdown.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    // ── Drag state ───────────────────────────────────────────────────────────
    private boolean isDraggingSeek = false;
    /**
     * -1 means there is no target; it is reset to this after each release.
     */
    private float   dragSeekTarget = -1f; // seconds — shown on handle during drag

    // ── Seek bar helpers ──────────────────────────────────────────────────────

    /** True if the mouse is over the seek bar track. */
    private boolean isOverSeekBar(double mx, double my) {
        // Two pixels of slack above and below make the thin bar easier to grab.
        return mx >= seekBarX && mx <= seekBarX + seekBarW
                && my >= seekBarY - 2 && my <= seekBarY + SEEK_H + 2;
    }

    /** Returns the active track's duration, or -1 if unknown / not playing. */
    private float getDurationFromTrack() {
        // Returns -1 when there is no block entity, nothing is playing, there are no running ids,
        // or the first track is missing or stopped.
        if (blockEntity == null || !blockEntity.isPlaying()) return -1f;
        List<UUID> ids = blockEntity.getRunningTrackIds();
        if (ids.isEmpty()) return -1f;
        IAudioObj t = AudioManager.get().getTrack(ids.get(0));
        if (t == null || t.isStopped()) return -1f;
        return t.getDuration();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left press starts a drag only when the duration is known; otherwise the press goes to
        // the widgets. With the bar at x 100, width 336 and the mouse at 268, the fraction is 0.5,
        // so a 180 s track targets 90 s.
        if (button == 0 && isOverSeekBar(mouseX, mouseY)) {
            float dur = getDurationFromTrack();
            if (dur > 0f) {
                isDraggingSeek  = true;
                float frac      = Math.max(0f, Math.min(1f,
                                        (float)(mouseX - seekBarX) / seekBarW));
                dragSeekTarget  = frac * dur;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        // Only the target moves while dragging; nothing is sent until release. If the duration
        // becomes unknown mid-drag, the event falls through while the drag flag stays set.
        if (isDraggingSeek) {
            float dur = getDurationFromTrack();
            if (dur > 0f) {
                float frac     = Math.max(0f, Math.min(1f,
                                         (float)(mouseX - seekBarX) / seekBarW));
                dragSeekTarget = frac * dur;
                return true;
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // On release the local track seeks first and the server packet follows; the event is used
        // and the drag cleared even when no seek happens.
        if (isDraggingSeek && button == 0) {
            isDraggingSeek = false;
            float dur = getDurationFromTrack();
            if (dur > 0f && dragSeekTarget >= 0f) {
                if (blockEntity != null && blockEntity.isPlaying()) {
                    List<UUID> ids = blockEntity.getRunningTrackIds();
                    if (!ids.isEmpty()) {
                        IAudioObj t = AudioManager.get().getTrack(ids.get(0));
                        // Only AudioTrack instances are sought locally; other IAudioObj types rely
                        // on the server packet alone.
                        if (t instanceof AudioTrack audioTrack) {
                            audioTrack.seekTo(dragSeekTarget);
                        }
                    }
                }
                // Sent even if the local track was not found.
                PacketHandler.INSTANCE.sendToServer(
                        new AudioSeekPacket.ServerboundAudioSeekPacket(blockPos, dragSeekTarget));
            }
            dragSeekTarget = -1f;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    // SECTION: Rendering
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Order matters: background, panel, dividers and header first, then the widgets, then the
        // dropdown overlay so its open list covers them, and tooltips last.
        this.m_280273_(g);

        int px = (this.f_96543_  - PANEL_W) / 2;
        int py = (this.f_96544_ - PANEL_H) / 2;

        // Main panel background
        drawRetroPanel(g, px, py, PANEL_W, PANEL_H);

        // Divider lines between three regions
        // Between file list and controls
        int divX = px + 8 + FL_W + 4;
        g.m_280509_(divX, py + HEADER_H, divX + 1, py + PANEL_H - 4, COL_DIVIDER);
        // Between controls and PFL meter
        int meterX = px + PANEL_W - METER_W - 10;
        g.m_280509_(meterX - 4, py + HEADER_H, meterX - 3, py + PANEL_H - 4, COL_DIVIDER);

        // Header
        drawHeader(g, px, py, PANEL_W);

        // Widgets
        super.m_88315_(g, mx, my, pt);

        // Dropdown overlay
        if (deviceDropdown != null && deviceDropdown.isExpanded()) {
            deviceDropdown.renderOverlay(g, mx, my, pt);
        }

        // Seek bar
        renderSeekBar(g, mx, my);

        // Now-Playing strip (always visible)
        renderNowPlaying(g, px, py);

        // Vertical level meter on the right
        int meterH = Math.min(METER_MAX_H, PANEL_H - HEADER_H - 40);
        // The meter is 190 px tall and 9 px wide with the current constants.
        renderPFLMeter(g, meterX + 5, py + HEADER_H + 8, 9, meterH);

        // Status indicator
        renderStatus(g, px, py);

        // Tooltips
        renderIconTooltips(g, mx, my);
    }

    // SECTION: Seek bar

    // Color of dots for Live mode
    private static final int COL_LIVE_A = GenericUtils.intColor(255, 218, 54, 51);  // red
    private static final int COL_LIVE_B = GenericUtils.intColor(255, 255, 110, 60); // orange

    private void renderSeekBar(GuiGraphics g, int mx, int my) {
        // Track background
        g.m_280509_(seekBarX, seekBarY, seekBarX + seekBarW, seekBarY + SEEK_H, COL_SEEK_BG);
        g.m_280637_(seekBarX - 1, seekBarY - 1, seekBarW + 2, SEEK_H + 2, COL_BORDER_LIGHT);

        String currentUrl = blockEntity != null ? blockEntity.getCurrentUrl() : "";
        boolean isLiveSource = currentUrl.startsWith("device://");

        //  LIVE MODE: device:// expected stream
        if (isLiveSource && blockEntity != null && blockEntity.isPlaying()) {
            renderSeekBarLive(g);
            return;
        }

        //  FILE MODE: getting track duration and position
        IAudioObj track = null;
        if (blockEntity != null) {
            List<UUID> ids = blockEntity.getRunningTrackIds();
            if (!ids.isEmpty()) {
                IAudioObj t = AudioManager.get().getTrack(ids.get(0));
                if (t != null && !t.isStopped()) track = t;
            }
        }
        float duration = track != null ? track.getDuration() : -1f;
        float position = track != null ? track.getPlaybackPosition() : -1f;
        if (track != null && duration >= 0) {
            renderSeekBarFile(g, mx, my, position, duration);
        }
    }

    // Renders the seekbar in live mode
    private void renderSeekBarLive(GuiGraphics g) {
        // The shimmer crosses the bar every 2 s: shimW = 336 / 4 = 84, and at phase 0.5 shimX =
        // seekBarX + 126. The dot changes state every 600 ms.
        long now = System.currentTimeMillis();

        // Full bar with pulsating gradient
        float phase = (now % 2000) / 2000f;
        int shimW   = seekBarW / 4;
        int shimX   = seekBarX + (int)((seekBarW - shimW) * phase);

        // Base fill (dark)
        g.m_280509_(seekBarX + 1, seekBarY + 1, seekBarX + seekBarW - 1, seekBarY + SEEK_H - 1, GenericUtils.intColor(100, 180, 30, 20));

        // Shimmer highlight
        g.m_280509_(shimX, seekBarY + 1, shimX + shimW, seekBarY + SEEK_H - 1, COL_LIVE_A);
        g.m_280509_(shimX + shimW - 4, seekBarY + 1, shimX + shimW, seekBarY + SEEK_H - 1, COL_LIVE_B);

        // Blinking red dot on the left
        boolean blink = (now / 600) % 2 == 0;
        int dotColor = blink ? COL_LIVE_A : GenericUtils.intColor(160, 218, 54, 51);
        int labelY   = seekBarY + SEEK_H + 3;
        g.m_280509_(seekBarX,     labelY, seekBarX + 5, labelY + 5, dotColor);
        g.m_280056_(this.f_96547_, " Capturing...", seekBarX + 6, labelY, COL_SUBTEXT, false);
    }

    // Renders the seekbar in file mode
    private void renderSeekBarFile(GuiGraphics g, int mx, int my, float position, float duration) {
        // During drag show the dragged position, otherwise real playback position
        float visualPos = isDraggingSeek ? dragSeekTarget : position;
        if (visualPos < 0) visualPos = 0f;
        visualPos = Math.min(visualPos, duration);
        float fraction = duration > 0 ? visualPos / duration : 0f;
        int fillW = (int)(seekBarW * fraction);

        // Played portion
        if (fillW > 1) {
            fillGradientH(g, seekBarX + 1, seekBarY + 1,
                          fillW - 1, SEEK_H - 2,
                          COL_SEEK_FILL, COL_SEEK_FILL2);
        }

        // handle
        boolean hovered  = isOverSeekBar(mx, my);
        // The 6 px handle is centred on the fill edge, 3 px to each side.
        int hx = seekBarX + fillW - 3;
        int hy = seekBarY + SEEK_H / 2 - 3;
        g.m_280509_(hx - 1, hy - 1, hx + 7, hy + 7, GenericUtils.intColor(80, 0, 0, 0));
        g.m_280509_(hx, hy, hx + 6, hy + 6, COL_SEEK_HANDLE);
        if (hovered) {
            g.m_280509_(hx - 2, hy - 2, hx + 8, hy + 8, GenericUtils.intColor(50, 88, 166, 255));
        }

        // Time labels
        int labelY   = seekBarY + SEEK_H + 3;
        String posStr = formatTime(visualPos);
        String durStr = formatTime(duration);
        g.m_280056_(this.f_96547_, posStr, seekBarX,
                     labelY, COL_SUBTEXT, false);
        g.m_280056_(this.f_96547_, durStr,
                     seekBarX + seekBarW - this.f_96547_.m_92895_(durStr),
                     labelY, COL_SUBTEXT, false);

        // Hover tooltip
        if (hovered && duration > 0) {
            float   hoverFrac = Math.max(0f, Math.min(1f,
                                    (float)(mx - seekBarX) / seekBarW));
            String hoverTime = formatTime(hoverFrac * duration);
            int     tw       = this.f_96547_.m_92895_(hoverTime);
            int     lx       = mx - tw / 2;
            g.m_280509_(lx - 3, seekBarY - 13, lx + tw + 3, seekBarY - 2, GenericUtils.intColor(210, 18, 20, 26));
            g.m_280637_(lx - 4, seekBarY - 14, tw + 8, 13, COL_BORDER_LIGHT);
            g.m_280056_(this.f_96547_, hoverTime, lx, seekBarY - 12, COL_TEXT, false);
            g.m_280509_(mx, seekBarY, mx + 1, seekBarY + SEEK_H, GenericUtils.intColor(120, 255, 255, 255));
        }
    }

    private String formatTime(float seconds) {
        // Negative input gives "--:--"; fractions are cut off and minutes are not wrapped into
        // hours: 125.9 gives "2:05" and 3725 gives "62:05".
        if (seconds < 0) return "--:--";
        int s = (int) seconds;
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    // SECTION: Now-Playing strip
    private void renderNowPlaying(GuiGraphics g, int px, int py) {
        // Strip sits in the bottom padding area, 18px above the panel's bottom edge
        int stripY = py + PANEL_H - 18;
        
        // match the controls column width
        int stripX = px + 8 + FL_W + 12; 
        // Starting at px + 160, a 330 px strip ends at px + 490, just before the meter divider at
        // px + 492.
        int stripW = 330; 

        // Background and raised border
        g.m_280509_(stripX - 2, stripY - 1, stripX + stripW + 2, stripY + 11, COL_SECTION);
        g.m_280637_(stripX - 3, stripY - 2, stripW + 6, 13, COL_BORDER_LIGHT);

        // Marquee text with a music note prefix
        long now = System.currentTimeMillis();
        // The offset moves only while this draw runs, at most one pixel per 80 ms.
        if (now - lastTick > 80) { marqueeOff++; lastTick = now; }
        String txt = urlField != null && !urlField.m_94155_().isEmpty()
                ? "♪  " + urlField.m_94155_() : "♪  No track selected";
                
        // 30 px are added as a gap between repeats. Text 400 px wide gives fullW 430 > 330; at
        // marqueeOff 500 the offset is -70, and the second copy, drawn fullW further right at
        // +360, makes the loop seamless.
        int fullW = this.f_96547_.m_92895_(txt) + 30;
        // Keep marquee scroll if the text is too long to fit in the allotted space
        int offset = fullW > stripW ? -(marqueeOff % fullW) : 0;

        g.m_280588_(stripX, stripY, stripX + stripW, stripY + 11);
        g.m_280056_(this.f_96547_, txt, stripX + offset, stripY + 1, COL_SUBTEXT, false);
        if (fullW > stripW) g.m_280056_(this.f_96547_, txt, stripX + offset + fullW, stripY + 1, COL_SUBTEXT, false);
        g.m_280618_();
    }

    // SECTION: Status / Debug
    private void renderStatus(GuiGraphics g, int px, int py) { }

    // SECTION: PFL vertical meter
    private void renderPFLMeter(GuiGraphics g, int x, int y, int w, int h) {
        // Background
        g.m_280509_(x, y, x + w, y + h, COL_METER_BG);
        g.m_280637_(x - 1, y - 1, w + 2, h + 2, COL_BORDER_LIGHT);

        // Update smoothed level 
        long now = System.nanoTime();
        // Recomputed 15 times a second, separate from the frame rate, so rise and fall speeds do
        // not depend on FPS.
        if (now - lastUpdateTime >= UPDATE_INTERVAL_NS) {
            lastUpdateTime = now;
            float target = 0f;
            if (blockEntity != null && blockEntity.isPlaying()) {
                List<UUID> ids = blockEntity.getRunningTrackIds();
                if (!ids.isEmpty()) {
                    IAudioObj t = AudioManager.get().getTrack(ids.get(0));
                    if (t != null && !t.isStopped() && !t.isPaused()) target = t.getCurrentRMS();
                }
            }
            float targetFrac = levelToFraction(target);
            // Rises 20% of the gap per update (0.5 toward 1.0 gives 0.6) and falls a flat 0.06, so
            // a full meter empties in about 17 updates, roughly 1.1 s.
            meterLevel = targetFrac > meterLevel ? meterLevel * 0.8f + targetFrac * 0.2f
                         : Math.max(0f, meterLevel - 0.06f);
        }

        float activeFrac = Math.min(meterLevel, 1.0f);
        // Truncates, so a level of 0.5 lights 11 of 22 segments.
        int   activeSegs = (int)(activeFrac * VU_SEGS);
        int   segH       = (h - 21) / VU_SEGS;

        for (int i = 0; i < VU_SEGS; i++) {
            // Segments stack upward from the bottom edge: segment 0 starts at y + h - 7, and
            // segment 21 at y + 15 for h = 190.
            int yPos = y + h - i * (segH + 1) - segH;
            if (i < activeSegs) g.m_280509_(x + 1, yPos, x + w - 1, yPos + segH, getVuColor(i, VU_SEGS));
            else                g.m_280509_(x + 1, yPos, x + w - 1, yPos + segH, COL_METER_OFF);
        }

        // Small label under the meter
        g.m_280137_(f_96547_, "dB", x + w / 2, y + h + 3, COL_SUBTEXT);
    }

    private float levelToFraction(float level) {
        // Readings under 0.001 count as silence; the 0.6 power lifts quiet signals, so 0.1 shows
        // as about 0.25.
        if (level < 0.001f) return 0f;
        return (float) Math.pow(level, 0.6);
    }

    private int getVuColor(int seg, int total) {
        // With 22 segments: 0 to 8 green, 9 to 14 yellow, 15 to 18 orange, 19 to 21 red (19 / 22
        // is about 0.864).
        float f = (float) seg / total;
        if (f > 0.85f) return COL_METER_RED;
        if (f > 0.65f) return COL_METER_ORANGE;
        if (f > 0.40f) return COL_METER_YEL;
        return COL_METER_GREEN;
    }

    // SECTION: Tooltips
    private void renderIconTooltips(GuiGraphics g, int mx, int my) {
        // The first hovered button in the list wins. The cooldown buttons match the first test
        // because they extend TexturedIconButton; the toggle's text comes from the screen's loop
        // field.
        for (GuiEventListener w : this.m_6702_()) {
            if (w instanceof TexturedIconButton btn && btn.m_274382_()) {
                g.m_280557_(this.f_96547_, btn.m_6035_(), mx, my);
                return;
            }
            if (w instanceof ToggleIconButton btn && btn.m_274382_()) {
                g.m_280557_(this.f_96547_,
                        Component.m_237113_(loop ? "Loop: ON" : "Loop: OFF"), mx, my);
                return;
            }
        }
    }

    // Pulls settings from the block entity unless the user interacted recently
    @Override
    public void m_86600_() {
        super.m_86600_();
        // Send settings held back by the 50ms packet limit
        flushPendingSettings();
        // 500ms debounce for UI resilience
        if (blockEntity != null && System.currentTimeMillis() - lastInteractionTime > 500) {
            // Sync Volume
            float beVolume = blockEntity.getVolume();
            if (Math.abs(this.volume - beVolume) > 0.001f) {
                this.volume = beVolume;
                if (volumeSlider != null) volumeSlider.setSliderValue(beVolume);
            }
            // Sync Distance
            float beDist = blockEntity.getMaxDistance();
            if (Math.abs(this.distance - beDist) > 0.001f) {
                this.distance = beDist;
                if (distanceSlider != null) distanceSlider.setSliderValue(beDist);
            }
            // Sync Loop
            boolean beLoop = blockEntity.isLoop();
            if (this.loop != beLoop) {
                this.loop = beLoop;
                if (loopBtn != null) loopBtn.setState(beLoop);
            }
        }
    }

    @Override public boolean m_7043_() { return false; }

    // SECTION: Render helpers
    private void drawRetroPanel(GuiGraphics g, int x, int y, int w, int h) {
        // Light edges on the top and left and dark edges on the bottom and right, each 2 px, plus
        // an inner top and left strip, give a raised look.
        g.m_280509_(x, y, x + w, y + h, COL_BG);
        g.m_280509_(x,         y,         x + w, y + 2,   COL_BORDER_LIGHT);
        g.m_280509_(x,         y,         x + 2, y + h,   COL_BORDER_LIGHT);
        g.m_280509_(x, y + h - 2, x + w, y + h,           COL_BORDER_DARK);
        g.m_280509_(x + w - 2, y,     x + w, y + h,       COL_BORDER_DARK);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 4,       COL_INNER_BORDER);
        g.m_280509_(x + 2, y + 2, x + 4, y + h - 2,       COL_INNER_BORDER);
    }

    private void drawHeader(GuiGraphics g, int px, int py, int pw) {
        g.m_280509_(px + 2, py + 2, px + pw - 2, py + HEADER_H, 0xFF333333);
        g.m_280509_(px + 2, py + HEADER_H, px + pw - 2, py + HEADER_H + 1, COL_DIVIDER);
        g.m_280137_(this.f_96547_, "Music Player", px + pw / 2, py + 10, COL_TEXT);

        // Now-playing indicator in header (left side)
        if (blockEntity != null) {
            // Paused takes precedence; playing needs the block entity to be playing and the first
            // track to be found, not paused and not stopped; anything else shows the idle text.
            boolean isPlayingBE = blockEntity.isPlaying();
            IAudioObj firstTrack = null;
            if (isPlayingBE) {
                List<UUID> ids = blockEntity.getRunningTrackIds();
                if (!ids.isEmpty()) firstTrack = AudioManager.get().getTrack(ids.get(0));
            }
            boolean paused = firstTrack != null && firstTrack.isPaused();
            boolean playing = isPlayingBE && firstTrack != null && !paused && !firstTrack.isStopped();
            int dotX = px + 10;
            int dotY = py + 12;
            int dotColor;
            String statusText;
            if (paused) { dotColor = 0xFFDBAB09; statusText = "Paused."; }
            else if (playing) { dotColor = 0xFF2EA043; statusText = "Playing..."; }
            else { dotColor = 0xFF484F58; statusText = "No track playing."; }

            g.m_280509_(dotX, dotY, dotX + 6, dotY + 6, dotColor);
            g.m_280056_(this.f_96547_, statusText, dotX + 9, dotY + 1, COL_SUBTEXT, false);
        }

        // Right-aligned 10 px from the panel edge; this is the same condition that left out the
        // volume slider in setup.
        if (blockEntity != null && blockEntity.getConnectedMixer() != null) {
            String info = "Connected to Mixer";
            int iw = this.f_96547_.m_92895_(info);
            g.m_280056_(this.f_96547_, info, px + pw - iw - 10, py + 12, COL_SUBTEXT, false);
        }
    }

    private void fillGradientH(GuiGraphics g, int x, int y, int w, int h, int cL, int cR) {
        // Fills one 1 px column per step with RGB linearly blended and alpha forced opaque. Since
        // t = i / w, the last column stops short of the right colour: w = 4 gives t = 0, 0.25,
        // 0.5, 0.75.
        int rl=(cL>>16)&0xFF, gl=(cL>>8)&0xFF, bl=cL&0xFF;
        int rr=(cR>>16)&0xFF, gr=(cR>>8)&0xFF, br=cR&0xFF;
        for (int i = 0; i < w; i++) {
            float t = (float) i / w;
            int r=(int)(rl+t*(rr-rl)), gv=(int)(gl+t*(gr-gl)), b=(int)(bl+t*(br-bl));
            g.m_280509_(x+i, y, x+i+1, y+h, 0xFF000000|(r<<16)|(gv<<8)|b);
        }
    }
}
