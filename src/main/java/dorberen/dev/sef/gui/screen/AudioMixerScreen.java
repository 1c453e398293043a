/*
 * Client screen that shows and edits the state of the mixer block entity found at blockPos. Setup
 * copies its faders, mutes and labels into local arrays. It then lays out one ChannelStripWidget
 * per channel, MID OUT and SUB OUT bus strips only when canModifyBusses is true, and a master
 * strip last, scrolling horizontally when the content is wider than the panel. Each strip draws
 * itself and writes edits into the screen's local arrays and bus fields; edits mark pendingSend,
 * and flushPacket turns them into an UpdateMixerPacket for the server at most once per 50 ms. VU
 * levels are recomputed from the live track RMS of connected player devices, recursing through
 * chained mixers.
 */
package dorberen.dev.sef.gui.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import dorberen.dev.sef.audio.AudioManager;
import dorberen.dev.sef.audio.IAudioObj;
import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.network.UpdateMixerPacket;

/**
 * stripX, channelStrips and vuLevels share one index order: channels 0 to numChannels - 1, then
 * MID and SUB when canModifyBusses, then the master at masterStripIndex().
 */
public class AudioMixerScreen extends Screen {

    // ─── Texture ─────────────────────────────────────────────────────
    private static final ResourceLocation TEX_FADER_KNOB = new ResourceLocation("sef", "textures/gui/mixer_fader.png");

    // ─── Colors ──────────────────────────────────────────────────────
    private static final int COL_BG_OUTER = 0xC6181414;
    private static final int COL_PANEL_BORDER_LIGHT = 0xFF5B5B5B;
    private static final int COL_PANEL_BORDER_DARK = 0xFF1E1E1E;
    private static final int COL_TEXT_TITLE = 0xFFFFFF;
    private static final int COL_TEXT_NORMAL = 0xE0E0E0;
    private static final int COL_TEXT_DIM = 0x808080;

    private static final int ACCENT_ACTIVE = 0xFF3CB371;
    private static final int ACCENT_EMPTY = 0xFF606060;
    private static final int ACCENT_MID = 0xFF4169E1;
    private static final int ACCENT_SUB = 0xFFFF4060;
    private static final int ACCENT_MASTER = 0xFFFFD700;

    // ─── Layout Constants ────────────────────────────────────────────
    private static final int STRIP_W = 68;
    /**
     * Widths are in pixels; a channel slot takes STRIP_W plus STRIP_GAP, so 4 channels span 4 × 70
     * = 280 px.
     */
    private static final int BUS_W = 64;
    private static final int MASTER_W = 74;
    private static final int STRIP_GAP = 2;
    /**
     * Every strip is FADER_H + 70 tall; the VU meter and fader track use FADER_H - 10 = 155 px,
     * while fader drags divide pointer movement by the full 165.
     */
    private static final int FADER_H = 165; // Fixed fader height
    private static final int FADER_TRACK_W = 7; // MC standard fader width
    private static final int VU_W = 8;
    /**
     * Segment height is (155 - 23) / 24 = 5 px with 1 px spacing, so the 24 segments fill 144 px
     * of the 155 px meter.
     */
    private static final int VU_SEGS = 24;

    // Fixed positions (MC-Style)
    private static final int HEADER_H = 42;
    /**
     * The scrollbar takes the bottom SCROLLBAR_H pixels of the panel, and scrollbarY also marks
     * the lower edge of the strip clip area.
     */
    private static final int SCROLLBAR_H = 14;
    /**
     * Kept free on each side, so the panel is capped at f_96543_ and f_96544_ less 32.
     */
    private static final int SAFETY_MARGIN = 16;
    private static final int PANEL_PAD = 12;

    // Knob F2 Style - MC GUI standard size
    private static final int KNOB_W = 23;
    /**
     * KNOB_W and KNOB_H set the fader hit box and the knob clamping range; the drawn image uses
     * the FADER_KNOB_TEX sizes.
     */
    private static final int KNOB_H = 22; // Slightly taller for MC look

    // Mute button - MC Style
    private static final int MUTE_BTN_W = 36;
    private static final int MUTE_BTN_H = 16; // Slightly smaller

    // Fader Knob Texture Settings
    private static final int FADER_KNOB_TEX_W = 23;
    /**
     * The texture sizes are also passed as the sheet size, so the whole image is drawn once at 23
     * × 23 with no scaling.
     */
    private static final int FADER_KNOB_TEX_H = 23;

    // ─── State ───────────────────────────────────────────────────────
    // Panel dimensions
    private int panelX, panelY, panelW, panelH;
    /**
     * Full strip row width including padding; compared with panelW to decide whether the
     * scrollbar, scrollbar drags and wheel scrolling are active.
     */
    private int contentW; // total content width for scrolling
    private int scrollbarY; // Y position of horizontal scrollbar

    // Scroll state
    private int scrollOffset = 0;
    /**
     * While true, mouse drags move scrollOffset away from dragScrollOffset by the pointer distance
     * from dragScrollStartX.
     */
    private boolean draggingScrollbar = false;
    private double dragScrollStartX;
    private int dragScrollOffset;

    private final BlockPos blockPos;
    /**
     * Rebound in m_86600_ when the world returns a different instance; null when no mixer was
     * found, in which case there are zero channel strips.
     */
    private AudioMixerBE be;

    /**
     * Local working copies edited by the strips and sent by flushPacket; this screen only reads
     * the block entity.
     */
    private float mainBusFader;
    private boolean mainBusMuted;
    private float midBusFader;
    private boolean midBusMuted;
    private float subBusFader;
    private boolean subBusMuted;
    /**
     * Parallel arrays of length numChannels; slots past the mixer's connected channel list start
     * at fader 0, muted, labelled CHn, and are never sent.
     */
    private float[] chFaders;
    private boolean[] chMuted;
    private String[] chLabels;
    private int numChannels;
    /**
     * Decides whether MID and SUB strips exist (two extra slots) and whether their values come
     * from the mixer or are held at unity.
     */
    private boolean canModifyBusses = true; // Whether MID OUT / SUB OUT busses can be edited

    // Strip X positions (before scroll)
    private int[] stripX;
    /**
     * Top edge of every strip, 8 px below the header.
     */
    private int stripsY; // Y position where strips start

    /**
     * Only stores the position; the block entity is looked up later, in m_7856_ and m_86600_.
     */
    public AudioMixerScreen(BlockPos pos) {
        super(Component.m_237113_("Mixer Desk"));
        this.blockPos = pos;
    }

    /**
     * Rebuilds all state and widgets from scratch: reads the mixer, sizes and centres the panel,
     * assigns strip positions, replaces every widget, then clamps the kept scrollOffset and places
     * the strips.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // If the world or block entity is missing, be stays null and the arrays fall back to empty
        // below.
        if (f_96541_ != null && f_96541_.f_91073_ != null) {
            BlockEntity raw = f_96541_.f_91073_.m_7702_(blockPos);
            if (raw instanceof AudioMixerBE m) {
                this.be = m;
                // numChannels is the channel capacity and can exceed getChannels().size(), the
                // connected count shown in the header.
                numChannels = m.getMaxChannels();
                canModifyBusses = m.canModifyBusses();
                mainBusFader = m.getMasterFader();
                mainBusMuted = m.isMasterMuted();
                // midBusX only used when allowed
                midBusFader = canModifyBusses ? m.getMidBusFader() : 1.0F;
                // With busses locked, MID and SUB are treated as unity gain and unmuted whatever
                // the mixer stores.
                midBusMuted = canModifyBusses && m.isMidBusMuted();
                subBusFader = canModifyBusses ? m.getSubBusFader() : 1.0F;
                subBusMuted = canModifyBusses && m.isSubBusMuted();
                chFaders = new float[numChannels];
                chMuted = new boolean[numChannels];
                chLabels = new String[numChannels];
                for (int i = 0; i < numChannels; i++) {
                    // An index beyond the connected list gets a placeholder slot.
                    if (i < m.getChannels().size()) {
                        AudioMixerBE.MixerChannel ch = m.getChannels().get(i);
                        chFaders[i] = ch.fader;
                        chMuted[i] = ch.muted;
                        chLabels[i] = ch.label;
                    } else {
                        chFaders[i] = 0f;
                        chMuted[i] = true;
                        chLabels[i] = "CH" + (i + 1);
                    }
                }
            }
        }

        // Runs when no AudioMixerBE was found, so later loops over numChannels (still 0) and array
        // reads stay in range.
        if (chFaders == null) {
            chFaders = new float[0];
            chMuted = new boolean[0];
            chLabels = new String[0];
        }

        // Calculate total strips count (2 busses + master if allowed, master only if not)
        int totalStrips = numChannels + (canModifyBusses ? 3 : 1);
        // One smoothed level per strip, indexed like stripX and channelStrips; recreated on every
        // setup, so the meters restart from zero.
        vuLevels = new float[totalStrips];

        // ─── Calculate Panel Size ────────────────────────────────────
        int channelsWidth = numChannels * (STRIP_W + STRIP_GAP);
        // Two bus widths plus two gaps, 2 × 64 + 2 × 2 = 132 px, or nothing when there are no bus
        // strips.
        int busesWidth = canModifyBusses ? (BUS_W * 2 + STRIP_GAP * 2) : 0;

        // Total content width
        contentW = PANEL_PAD + channelsWidth + busesWidth + MASTER_W + PANEL_PAD;

        // Panel width - fit screen or content
        panelW = Math.min(contentW, f_96543_ - SAFETY_MARGIN * 2);

        // Panel height - capped by screen height
        panelH = Math.min(420, f_96544_ - SAFETY_MARGIN * 2);

        // Center panel
        panelX = (f_96543_ - panelW) / 2;
        // Centring example: with f_96543_ = 600 and contentW = 510, panelW = min(510, 568) = 510
        // and panelX = 45.
        panelY = (f_96544_ - panelH) / 2;

        // Position elements - fixed at bottom for MC look
        scrollbarY = panelY + panelH - SCROLLBAR_H;
        stripsY = panelY + HEADER_H + 8; // Fixed position below header

        // ✨ Calculate strip X positions ✨
        stripX = new int[totalStrips];

        // Example with 4 channels and busses, offsets from panelX: channels at 12, 82, 152 and
        // 222; curX ends at 292, the extra gap makes 294 for MID OUT, then SUB OUT at 360 and
        // master at 432.
        int curX = panelX + PANEL_PAD;

        // Channels
        for (int i = 0; i < numChannels; i++) {
            stripX[i] = curX;
            curX += (STRIP_W + STRIP_GAP);
        }

        curX += STRIP_GAP;

        if (canModifyBusses) {
            // Bus MID OUT
            stripX[numChannels] = curX;
            curX += BUS_W + 2;

            // Bus SUB OUT
            stripX[numChannels + 1] = curX;
            curX += BUS_W + 8;
        }

        // Master
        stripX[masterStripIndex()] = curX;

        // Remove all previous widgets
        this.m_169413_();

        // Create channel strip widgets
        channelStrips = new ChannelStripWidget[totalStrips];

        // Channels
        for (int i = 0; i < numChannels; i++) {
            int sx = stripX[i];
            // Only channels inside the mixer's connected list count as having a device; this picks
            // the accent colour and allows label editing.
            boolean hasDevice = be != null && i < be.getChannels().size();
            String label = getChannelLabel(i);

            channelStrips[i] = new ChannelStripWidget(sx, stripsY, STRIP_W, hasDevice, label, i);
            this.m_142416_(channelStrips[i]);
        }

        // Buses (only if allowed)
        if (canModifyBusses) {
            // MID OUT
            channelStrips[numChannels] = new ChannelStripWidget(stripX[numChannels], stripsY, BUS_W,
                    false, "MID OUT", numChannels);
            this.m_142416_(channelStrips[numChannels]);

            // SUB OUT
            channelStrips[numChannels + 1] = new ChannelStripWidget(stripX[numChannels + 1], stripsY, BUS_W,
                    false, "SUB OUT", numChannels + 1);
            this.m_142416_(channelStrips[numChannels + 1]);
        }

        // Master
        int masterIndex = masterStripIndex();
        // The extra true argument marks the master strip, which gives it the gold accent.
        channelStrips[masterIndex] = new ChannelStripWidget(stripX[masterIndex], stripsY, MASTER_W,
                false, "MASTER", masterIndex, true);
        this.m_142416_(channelStrips[masterIndex]);

        // Calculate max scroll
        if (contentW <= panelW) {
            // A smaller content width or a wider panel can leave the old offset past the new
            // maximum; e.g. contentW 510 and panelW 400 allow offsets 0 to 110.
            scrollOffset = 0; // No scroll needed
        } else {
            scrollOffset = Math.max(0, Math.min(scrollOffset, contentW - panelW));
        }

        // Must run after the widgets exist, so each one picks up the current offset and
        // visibility.
        updateWidgetPositions();
    }

    // Field for channel strip widgets
    private ChannelStripWidget[] channelStrips;

    /**
     * ✨ MC-STYLE CHANNEL STRIP WIDGET ✨
     * This widget handles its own drawing AND interaction.
     */
    public class ChannelStripWidget extends AbstractWidget {
        /**
         * Position in the screen's strip order; it selects which fader and mute the strip reads
         * and writes.
         */
        private final int stripIndex;
        private final int stripWidth;
        private final boolean isMaster;
        /**
         * Refreshed on every screen render from the live connected-channel count.
         */
        private boolean hasDevice;
        private float vuLevel;

        // Editing State
        private boolean editingLabel = false;
        /**
         * Working text while editingLabel is true; the widget message changes only when editing
         * finishes.
         */
        private String editLabel = "";

        // Dragging state
        private boolean isDragging = false;
        /**
         * Pointer Y and value captured when a fader drag starts; each move is applied relative to
         * these rather than added step by step, so rounding does not build up.
         */
        private double dragStartY;
        private float dragStartVal;

        /**
         * Unscrolled X from layout; the drawn position is originalX minus scrollOffset.
         */
        private final int originalX;
        /**
         * A per-widget copy of the screen's offset, set through setScrollOffset; inside this class
         * it hides the screen field of the same name.
         */
        private int scrollOffset;
        private boolean isVisible;

        public ChannelStripWidget(int x, int y, int width, boolean hasDevice, String label, int index) {
            this(x, y, width, hasDevice, label, index, false);
        }

        /**
         * Height is fixed at FADER_H + 70 for every strip kind; only the width differs between
         * channel, bus and master strips.
         */
        public ChannelStripWidget(int x, int y, int width, boolean hasDevice, String label, int index,
                boolean master) {
            super(x, y, width, FADER_H + 70, Component.m_237113_(label));
            this.originalX = x;
            this.stripWidth = width;
            this.hasDevice = hasDevice;
            this.stripIndex = index;
            this.isMaster = master;
            this.vuLevel = 0f;
        }

        public void setVuLevel(float level) {
            this.vuLevel = level;
        }

        public void setHasDevice(boolean has) {
            this.hasDevice = has;
        }

        public void setScrollOffset(int offset) {
            this.scrollOffset = offset;
        }

        /**
         * Culls strips lying wholly outside the panel horizontally; a strip only partly inside
         * stays visible and is cut at the clip region set in the screen render.
         */
        public void updatePosition(int panelLeftX, int panelWidth) {
            // Example: originalX 432 with offset 110 puts the strip at 322.
            int newX = this.originalX - scrollOffset;

            // Check visibility (simple AABB culling)
            // Strip is visible if it intersects with viewport
            this.isVisible = (newX + stripWidth >= panelLeftX) && (newX <= panelLeftX + panelWidth);

            if (isVisible) {
                this.m_252865_(newX);
                // f_93624_ gates this widget's drawing and clicks through the early returns in
                // m_87963_ and m_6375_; a hidden strip keeps its last X.
                this.f_93624_ = true;
            } else {
                // Hide from inputs and rendering
                this.f_93624_ = false;
            }
        }

        // Rendering customizado sovrascritto
        @Override
        public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            // Draws, top to bottom: bevelled body, accent bar, label, VU meter on the left, fader
            // track with knob, dB readout and mute button, all relative to the widget's current X
            // and Y.
            if (!this.f_93624_)
                return;

            int x = this.m_252754_();
            int y = this.m_252907_();
            int w = stripWidth;
            int h = FADER_H + 70;

            // Strip background with bevelled border
            g.m_280509_(x, y, x + w, y + h, 0xFF1E1E1E);
            g.m_280509_(x, y, x + w, y + 1, 0xFF6B6B6B);
            g.m_280509_(x, y, x + 1, y + h, 0xFF6B6B6B);
            g.m_280509_(x, y + h - 1, x + w, y + h, 0xFF2A2A2A);
            g.m_280509_(x + w - 1, y, x + w, y + h, 0xFF2A2A2A);

            // Top accent bar
            int accentColor = isMaster ? ACCENT_MASTER : (hasDevice ? ACCENT_ACTIVE : ACCENT_EMPTY);
            // Bus strips take their colour by index, overriding the grey empty accent they get
            // from hasDevice being false.
            if (canModifyBusses && stripIndex == numChannels)
                accentColor = ACCENT_MID;
            if (canModifyBusses && stripIndex == numChannels + 1)
                accentColor = ACCENT_SUB;
            g.m_280509_(x + 2, y + 1, x + w - 2, y + 3, accentColor);

            // Label (Click to edit)
            String label = editingLabel ? editLabel : this.m_6035_().getString();
            // Labels over 7 characters show 6 plus a dot, e.g. MIDOUTX1 becomes MIDOUT.; MID OUT
            // has exactly 7 and fits.
            String displayLabel = label.length() > 7 ? label.substring(0, 6) + "." : label;
            if (editingLabel)
                displayLabel += "_"; // Cursor effect

            g.m_280137_(AudioMixerScreen.this.f_96547_, displayLabel, x + w / 2, y + 7, COL_TEXT_NORMAL);

            // VU Meter (LEFT) - between header and fader
            int vuX = x + 8;
            int vuY = y + 26;
            // The same 155 px span the fader track uses, so meter and fader line up.
            int vuH = FADER_H - 10;

            g.m_280509_(vuX, vuY, vuX + VU_W, vuY + vuH, 0xFF0A0A0A); // Dark background
            g.m_280637_(vuX, vuY, VU_W, vuH, 0xFF3A3A3A); // Border

            float activeFrac = levelToFraction(vuLevel);
            activeFrac = Math.min(activeFrac, 1.0f); // Clamp over-gain signals
            // Example: vuLevel 0.5 gives 0.5^0.6 ≈ 0.66, and 0.66 × 24 truncates to 15 lit
            // segments.
            int activeSegs = (int) (activeFrac * VU_SEGS);
            // Integer division: (155 - 23) / 24 = 5 px per segment.
            int segH = (vuH - 23) / VU_SEGS;
            for (int i = 0; i < VU_SEGS; i++) {
                // Segment 0 sits at the bottom; each higher segment moves up segH + 1 = 6 px.
                int yPos = vuY + vuH - (i * (segH + 1)) - segH; // +1 spacing
                if (i < activeSegs) {
                    // Segmented color based on level
                    int segColor = getVuColor(i, VU_SEGS);
                    g.m_280509_(vuX + 1, yPos, vuX + VU_W - 1, yPos + segH, segColor);
                } else {
                    g.m_280509_(vuX + 1, yPos, vuX + VU_W - 1, yPos + segH, 0xFF1A1A1A); // Empty segment (dark)
                }
            }

            // Fader TRACK (Right of center knob, starting after knob width)
            int trackX = x + w / 2 - FADER_TRACK_W / 2 + 6; // Shifted to the right
            // The track shares the meter's top and height and starts 6 px right of centre (x + w/2
            // - 3 + 6).
            int trackY = vuY;
            int trackH = vuH;

            // Draw Track Background (Inset)
            g.m_280509_(trackX, trackY, trackX + FADER_TRACK_W, trackY + trackH, 0xFF0A0A0A); // Very dark
            g.m_280509_(trackX + 1, trackY + 1, trackX + FADER_TRACK_W - 1, trackY + trackH - 1, 0xFF151515); // Recessed

            // Center line (subtle)
            g.m_280509_(trackX + FADER_TRACK_W / 2, trackY + 1, trackX + FADER_TRACK_W / 2 + 1,
                    trackY + trackH - 1, 0xFF2A2A2A);

            // Draw zero marker on track (25% down from the top)
            int zeroDbY = trackY + (int) (trackH * 0.25f);
            // trackH × 0.25 is 38 px down, next to where a value of 1.0 lands:
            // valueToFraction(1.0) = 0.75 and 155 - (int)(155 × 0.75) = 39.
            g.m_280509_(trackX - 2, zeroDbY, trackX + FADER_TRACK_W + 2, zeroDbY + 1, 0xFF707070);

            // Fader Knob position
            float val = getCurrentValue();

            // Map the value onto the fader's non-linear scale
            float frac = valueToFraction(val);

            // Fraction 0 is the track bottom, and the knob is raised by half its height; for value
            // 1.0 this gives 155 - 116 - 11 = 28 px below trackY.
            int knobY = trackY + trackH - (int) (trackH * frac) - KNOB_H / 2;
            // Keeps the whole knob inside the track, so at fraction 0 or 1 it is pinned to an end
            // instead of overhanging.
            knobY = Math.max(trackY, Math.min(knobY, trackY + trackH - KNOB_H)); // Clamp

            // Fader Knob (MC Standard - with texture)
            boolean isHovered = (mx >= x && mx <= x + w && my >= y && my <= y + h);
            // The hover test covers the whole strip rectangle, not only the knob.
            drawFaderKnob(g, trackX + FADER_TRACK_W / 2, knobY, isHovered);

            // Value in dB (directly under fader)
            String dbText;
            // Values within 0.02 of unity snap to 0 dB; otherwise 0.5 gives 20·log10(0.5) ≈ -6.02,
            // shown as -6, and 1.25 gives ≈ 1.94, shown as +2.
            if (Math.abs(val - 1.0f) < 0.02f) {
                dbText = "0 dB";
            } else if (val < 0.01f) {
                dbText = "-inf";
            } else {
                float db = (float) (20 * Math.log10(val));
                dbText = String.format("%.0f", db);
                if (db > 0)
                    dbText = "+" + dbText;
            }
            g.m_280137_(AudioMixerScreen.this.f_96547_, dbText, x + w / 2, y + h - 32, COL_TEXT_DIM);

            // Mute button
            boolean muted = getMuted();
            // Same spot as the FADER_H + 50 used by the click tests, since h is FADER_H + 70.
            int muteY = y + h - 20; // Fixed bottom position
            int muteX = x + (w - MUTE_BTN_W) / 2;

            // MC Button with hover effect
            drawMcButton(g, muteX, muteY, MUTE_BTN_W, MUTE_BTN_H, muted ? 0xFFFF4040 : 0xFF555555,
                    "M", mx, my);
        }

        /**
         * Draws the fader knob texture centred horizontally on the track.
         */
        private void drawFaderKnob(GuiGraphics g, int cx, int cy, boolean hovered) {
            // The shader colour is reset and blending enabled around the blit, then blending is
            // turned off and the colour reset again, so the knob's transparency does not carry
            // into later drawing.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();

            // Texture is drawn at its native size 23x23
            int texX = cx - 11;
            // cy is the knob's top edge from the clamp in m_87963_, not its centre; cx - 11
            // centres the 23 px image on the track centre line.
            int texY = cy + 0;

            g.m_280411_(TEX_FADER_KNOB, texX, texY, FADER_KNOB_TEX_W, FADER_KNOB_TEX_H, 0.0F, 0.0F,
                    FADER_KNOB_TEX_W, FADER_KNOB_TEX_H, FADER_KNOB_TEX_W, FADER_KNOB_TEX_H);

            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        /**
         * MC-Style Button rendering with 3D effect
         */
        private void drawMcButton(GuiGraphics g, int x, int y, int w, int h, int color, String text, int mx,
                int my) {
            boolean hovered = (mx >= x && mx <= x + w && my >= y && my <= y + h);
            // Pressed only while the pointer is on the mute button and the m_91560_ check on
            // f_96541_.f_91067_ is true; it only changes the shade.
            boolean pressed = hovered && isMouseOverFaderOrButton(mx, my) && AudioMixerScreen.this.f_96541_.f_91067_.m_91560_();

            // Example: the muted red 0xFFFF4040 darkens by 30 to 0xFFE12222 when pressed; the grey
            // 0xFF555555 lightens by 20 to 0xFF696969 on hover.
            int baseColor = pressed ? darkenColor(color, 30) : (hovered ? lightenColor(color, 20) : color);

            // Background
            g.m_280509_(x, y, x + w, y + h, baseColor);

            // 3D border (top-left highlight, bottom-right shadow)
            g.m_280509_(x, y, x + w, y + 1, 0xFFFFFFFF); // Top highlight
            g.m_280509_(x, y, x + 1, y + h, 0xFFFFFFFF); // Left highlight
            g.m_280509_(x, y + h - 1, x + w, y + h, 0xFF555555); // Bottom shadow
            g.m_280509_(x + w - 1, y, x + w, y + h, 0xFF555555); // Right shadow

            // Inner border
            g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, 0xFFC6C6C6); // Inner top
            g.m_280509_(x + 1, y + 1, x + 2, y + h - 1, 0xFFC6C6C6); // Inner left
            g.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF3A3A3A); // Inner bottom
            g.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, 0xFF3A3A3A); // Inner right

            // Text
            int textColor = (color == 0xFFFF4040) ? 0xFFFFFFFF : 0xFF404040;
            // White text only for the exact muted red, dark grey otherwise; (h - 8) / 2 centres an
            // 8 px tall line of text vertically.
            g.m_280137_(AudioMixerScreen.this.f_96547_, text, x + w / 2, y + (h - 8) / 2, textColor);
        }

        private boolean isMouseOverFaderOrButton(double mx, double my) {
            // Uses originalX - scrollOffset instead of the widget X, so the test matches the
            // computed position even for a hidden strip that kept an old X.
            int x = originalX - scrollOffset;
            int y = this.m_252907_();
            int w = stripWidth;

            // Check mute button
            int muteY = y + FADER_H + 50;
            // muteY = y + FADER_H + 50 equals the y + h - 20 used when drawing.
            int muteX = x + (w - MUTE_BTN_W) / 2;
            if (mx >= muteX && mx <= muteX + MUTE_BTN_W && my >= muteY && my <= muteY + MUTE_BTN_H)
                return true;

            return false;
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
        }

        // --- LOGICA INTERAZIONE ---

        @Override
        public boolean m_6375_(double mx, double my, int btn) {
            // Hidden strips refuse clicks, so a culled strip does not react to input at its stale
            // position.
            if (!this.f_93624_)
                return false;

            // 1. Check Label Click (Renaming)
            if (btn == 0 && isOverLabel(mx, my)) {
                // If the channel has a device connected, start editing
                if (stripIndex < numChannels && hasDevice) {
                    // Only device-backed channel strips can be renamed; a label click on a bus,
                    // the master or an empty slot falls through to the checks below.
                    editingLabel = true;
                    // Editing starts from the sanitized current label, so a long or unusual label
                    // is cut to at most 5 allowed characters.
                    editLabel = sanitizeClientLabel(this.m_6035_().getString());
                    this.m_93692_(true);
                    AudioMixerScreen.this.m_7522_(this);
                    return true;
                }
            } else if (editingLabel) {
                // Click outside -> Save and close
                finishEditingLabel();
            }

            // 2. Check Fader Drag
            if (btn == 0 && isOverFader(mx, my)) {
                // Also reached by a click that just committed a label edit, so one click can both
                // save the label and grab the knob.
                isDragging = true;
                dragStartY = my;
                dragStartVal = getCurrentValue();
                return true;
            }

            // 3. Check Mute Button
            int x = originalX - scrollOffset;
            int y = m_252907_();
            int muteY = y + FADER_H + 50;
            int muteX = x + (stripWidth - MUTE_BTN_W) / 2;
            if (mx >= muteX && mx <= muteX + MUTE_BTN_W && my >= muteY && my <= muteY + MUTE_BTN_H) {
                // A mute toggle only marks the state pending; the packet goes out on a later
                // flushPacket call, such as the one in m_86600_.
                setMuted(!getMuted());
                ((AudioMixerScreen) AudioMixerScreen.this.f_96541_.f_91080_).scheduleSend();
                return true;
            }

            // Returning false lets the screen pass the click on elsewhere.
            return false;
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            // While editing, every key is consumed, so typing does not reach other key handling;
            // keys other than those below do nothing.
            if (editingLabel) {
                if (keyCode == 257 || keyCode == 335) { // Enter
                    finishEditingLabel();
                    return true;
                }
                if (keyCode == 256) { // Esc
                    // Cancelling discards editLabel; the widget message and chLabels keep the old
                    // label and nothing is sent.
                    editingLabel = false; // Cancel
                    return true;
                }
                if (keyCode == 259) { // Backspace
                    if (!editLabel.isEmpty()) {
                        // Drops the last character; on an empty buffer nothing happens.
                        editLabel = editLabel.substring(0, editLabel.length() - 1);
                    }
                    return true;
                }
                return true; // Consume all keys while editing
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean m_5534_(char codePoint, int modifiers) {
            if (editingLabel) {
                // The cap of 5 matches sanitizeClientLabel; once the buffer is full, further
                // characters are dropped.
                if (editLabel.length() >= 5)
                    return true; // Max 5 chars
                if (Character.isLetterOrDigit(codePoint) || codePoint == '_' || codePoint == '-') {
                    // Character.isLetterOrDigit also accepts non-ASCII letters;
                    // sanitizeClientLabel strips them when editing finishes. The whole buffer is
                    // upper-cased on each append.
                    editLabel = (editLabel + codePoint).toUpperCase();
                }
                return true;
            }
            return super.m_5534_(codePoint, modifiers);
        }

        private void finishEditingLabel() {
            // The guard makes repeat calls do nothing, e.g. Enter followed by a click elsewhere.
            if (!editingLabel)
                return;
            editingLabel = false;

            String nextLabel = sanitizeClientLabel(editLabel);
            // An empty buffer, or one holding only non-ASCII letters, falls back to CH plus the
            // one-based index, e.g. CH3 for stripIndex 2.
            if (nextLabel.isEmpty())
                nextLabel = "CH" + (stripIndex + 1);
            this.m_93666_(Component.m_237113_(nextLabel));
            // Indexing chLabels by stripIndex stays in range because only channel strips (index <
            // numChannels) can enter editing.
            chLabels[stripIndex] = nextLabel;
            scheduleSend();
            // Sends at once when the throttle allows; otherwise pendingSend stays set and m_86600_
            // retries through flushPacket.
            flushPacket();
        }

        private boolean isOverLabel(double mx, double my) {
            // Label hit area: the strip width less 2 px on each side, rows 4 to 20 below the top,
            // around the text drawn at y + 7.
            int x = originalX - scrollOffset;
            int y = this.m_252907_();
            return mx >= x + 2 && mx <= x + stripWidth - 2 &&
                    my >= y + 4 && my <= y + 20;
        }

        private String sanitizeClientLabel(String label) {
            if (label == null)
                return "";
            // Example: kick drum! becomes KICKDRUM, then is cut to KICKD.
            String clean = label.replaceAll("[^A-Za-z0-9_\\-]", "").toUpperCase();
            return clean.length() > 5 ? clean.substring(0, 5) : clean;
        }

        @Override
        public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
            if (isDragging && btn == 0) {
                // Positive when the pointer has moved up, which raises the fader.
                double delta = dragStartY - my;

                // ✨ Usiamo le funzioni di conversione per il drag ✨
                float startFrac = valueToFraction(dragStartVal);
                // Movement is measured in fader-position space against FADER_H: dragging up 41.25
                // px adds 0.25, e.g. from value 1.0 (fraction 0.75) to the top, value 1.5.
                float newFrac = startFrac + (float) (delta / FADER_H);

                // Clamping the fraction bounds the value to 0 through 1.5.
                newFrac = Math.max(0, Math.min(1, newFrac));
                // Each move writes the new value and marks it pending; the packet is sent on
                // release or by a later flushPacket call.
                setValue(dragStripId(), fractionToValue(newFrac));
                ((AudioMixerScreen) AudioMixerScreen.this.f_96541_.f_91080_).scheduleSend();
                return true;
            }
            return super.m_7979_(mx, my, btn, dx, dy);
        }

        @Override
        public boolean m_6348_(double mx, double my, int btn) {
            // Ends the drag and tries to send at once; the screen calls this on every strip for
            // each mouse release, unless that release ended a scrollbar drag.
            if (isDragging && btn == 0) {
                isDragging = false;
                ((AudioMixerScreen) AudioMixerScreen.this.f_96541_.f_91080_).flushPacket();
                return true;
            }
            // Returning false for strips that were not dragging lets the screen's own release
            // handling continue.
            return false;
        }

        /**
         * Repeats the render geometry so the hit box follows the knob: horizontally the knob width
         * plus 4 px each side around the track centre, vertically the knob's clamped rectangle
         * plus 4 px.
         */
        private boolean isOverFader(double mx, double my) {
            int x = originalX - scrollOffset;
            int y = this.m_252907_();
            int w = stripWidth;

            int trackX = x + w / 2 - FADER_TRACK_W / 2 + 6;
            int trackY = y + 26;
            int trackH = FADER_H - 10;

            float val = getCurrentValue();
            float frac = valueToFraction(val);
            int knobY = trackY + trackH - (int) (trackH * frac) - KNOB_H / 2;
            knobY = Math.max(trackY, Math.min(knobY, trackY + trackH - KNOB_H));

            int halfKnob = KNOB_W / 2;

            // Check hit box (Knob Only), with a 4px tolerance
            return mx >= trackX + FADER_TRACK_W / 2 - halfKnob - 4 && mx <= trackX + FADER_TRACK_W / 2 + halfKnob + 4 &&
                    my >= knobY - 4 && my <= knobY + KNOB_H + 4;
        }

        private int dragStripId() {
            return stripIndex;
        }

        /**
         * Index routing shared by getCurrentValue, setValue, getMuted and setMuted: below
         * numChannels is a channel, numChannels and numChannels + 1 are MID and SUB only when
         * canModifyBusses, anything else is the master, which sits at numChannels when there are
         * no busses.
         */
        private float getCurrentValue() {
            if (stripIndex < numChannels)
                return ((AudioMixerScreen) AudioMixerScreen.this.f_96541_.f_91080_).chFaders[stripIndex];
            if (canModifyBusses && stripIndex == numChannels)
                return ((AudioMixerScreen) AudioMixerScreen.this.f_96541_.f_91080_).midBusFader;
            if (canModifyBusses && stripIndex == numChannels + 1)
                return ((AudioMixerScreen) AudioMixerScreen.this.f_96541_.f_91080_).subBusFader;
            return ((AudioMixerScreen) AudioMixerScreen.this.f_96541_.f_91080_).mainBusFader;
        }

        private void setValue(int id, float val) {
            // Writes go to the AudioMixerScreen reached through f_96541_.f_91080_, the same path
            // the getters read from.
            AudioMixerScreen screen = (AudioMixerScreen) AudioMixerScreen.this.f_96541_.f_91080_;
            if (id < numChannels)
                screen.chFaders[id] = val;
            else if (canModifyBusses && id == numChannels)
                screen.midBusFader = val;
            else if (canModifyBusses && id == numChannels + 1)
                screen.subBusFader = val;
            else
                screen.mainBusFader = val;
        }

        private boolean getMuted() {
            AudioMixerScreen screen = (AudioMixerScreen) AudioMixerScreen.this.f_96541_.f_91080_;
            if (stripIndex < numChannels)
                return screen.chMuted[stripIndex];
            if (canModifyBusses && stripIndex == numChannels)
                return screen.midBusMuted;
            if (canModifyBusses && stripIndex == numChannels + 1)
                return screen.subBusMuted;
            return screen.mainBusMuted;
        }

        private void setMuted(boolean m) {
            AudioMixerScreen screen = (AudioMixerScreen) AudioMixerScreen.this.f_96541_.f_91080_;
            if (stripIndex < numChannels)
                screen.chMuted[stripIndex] = m;
            else if (canModifyBusses && stripIndex == numChannels)
                screen.midBusMuted = m;
            else if (canModifyBusses && stripIndex == numChannels + 1)
                screen.subBusMuted = m;
            else
                screen.mainBusMuted = m;
        }

        // --- UTILITY SHIFT -infinite ---
        private float valueToFraction(float val) {
            // Fader position for a gain value. Example: 0.125 has cube root 0.5, giving 0.375; 1.0
            // gives 0.75; 1.5 gives 1.0. Zero and negative values map to the bottom.
            if (val <= 0)
                return 0f;
            if (val <= 1.0f) {
                // Cube-root curve over the lower three quarters of the fader
                return 0.75f * (float) Math.pow(val, 1.0 / 3.0);
            } else {
                // Gain extra: 1.0-1.5 maps linearly onto the top quarter
                return 0.75f + 0.25f * ((val - 1.0f) / 0.5f);
            }
        }

        private float fractionToValue(float frac) {
            // Inverse of valueToFraction, so drag positions round-trip: 0.375 gives 0.5 cubed,
            // 0.125; 0.875 is halfway up the top quarter, 1.25.
            if (frac <= 0)
                return 0f;
            if (frac <= 0.75f) {
                // Normalize down to 0-1
                float f = frac / 0.75f;
                // Inverso della cubica
                return (float) Math.pow(f, 3.0);
            } else {
                float f = (frac - 0.75f) / 0.25f;
                return 1.0f + 0.5f * f;
            }
        }

        // --- UTILITY ---
        private float levelToFraction(float level) {
            // Levels under 0.001 show nothing; above that, the 0.6 power lifts low levels, e.g.
            // 0.1 becomes about 0.25.
            if (level < 0.001f)
                return 0.0f; // Gate dei -infinite
            // Almost linear response for VU Meters (gamma 0.6) - Slow fill from bottom
            return (float) Math.pow(level, 0.6);
        }

        private int getVuColor(int seg, int total) {
            // With 24 segments this makes 0 to 9 green, 10 to 15 yellow, 16 to 20 orange and 21 to
            // 23 red, since e.g. 9/24 = 0.375 and 10/24 ≈ 0.417.
            float f = (float) seg / total;
            // Green -> Yellow -> Orange -> Red
            if (f > 0.85f)
                return 0xFFFF4040; // Red
            if (f > 0.65f)
                return 0xFFFFC840; // Orange
            if (f > 0.40f)
                return 0xFFFFE040; // Yellow
            return 0xFF40FF40; // Green
        }

        // Helper per colori
        private int darkenColor(int color, int amount) {
            // Subtracts amount from red, green and blue, each floored at 0; alpha is kept.
            // lightenColor mirrors this, capped at 255.
            int a = (color >> 24) & 0xFF;
            int r = Math.max(0, ((color >> 16) & 0xFF) - amount);
            int g = Math.max(0, ((color >> 8) & 0xFF) - amount);
            int b = Math.max(0, (color & 0xFF) - amount);
            return (a << 24) | (r << 16) | (g << 8) | b;
        }

        private int lightenColor(int color, int amount) {
            int a = (color >> 24) & 0xFF;
            int r = Math.min(255, ((color >> 16) & 0xFF) + amount);
            int g = Math.min(255, ((color >> 8) & 0xFF) + amount);
            int b = Math.min(255, (color & 0xFF) + amount);
            return (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    // VU animation states - MUST be initialized after canModifyBusses is set
    private float[] vuLevels;
    /**
     * Time of the last VU recalculation; updateVuMeters skips calls within 50 ms of it.
     */
    private long lastVuUpdate;

    // Packet throttling
    private long lastPacketMs;
    /**
     * Set by scheduleSend and cleared only when flushPacket actually sends, so a throttled send is
     * retried later.
     */
    private boolean pendingSend;
    /**
     * Minimum gap between packets; the VU refresh in updateVuMeters uses the same 50 ms as a
     * literal.
     */
    private static final long PACKET_THROTTLE_MS = 50;

    /** Index of the master strip in the channelStrips array */
    private int masterStripIndex() {
        // Example: 4 channels give index 6 with busses and 4 without.
        return numChannels + (canModifyBusses ? 2 : 0);
    }

    /** Update all channel strip widget scroll offsets and visibility */
    private void updateWidgetPositions() {
        // Null before the first setup.
        if (channelStrips == null)
            return;
        for (ChannelStripWidget strip : channelStrips) {
            if (strip != null) {
                // The offset is pushed into each strip before updatePosition, which reads it.
                strip.setScrollOffset(scrollOffset);
                strip.updatePosition(panelX, panelW);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // RENDER - MC SIDE-SCROLLING MODE
    // ═════════════════════════════════════════════════════════════════

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Translucent background over the world
        g.m_280509_(0, 0, f_96543_, f_96544_, COL_BG_OUTER);

        // Runs before the strips receive their levels, so they draw this frame's values; it
        // changes anything at most every 50 ms.
        updateVuMeters();

        // ─── Panel Background ────────────────────────────────────────
        drawPanelBackground(g);
        drawHeader(g);

        // ─── Update Channel Strips with VU Levels (inside clipping) ─
        g.m_280588_(panelX + 5, panelY + HEADER_H, panelX - 5 + panelW, scrollbarY);

        // Levels and device presence are copied into the strips after the clip region begun just
        // above, which spans from below the header to the scrollbar.
        for (int i = 0; i < numChannels; i++) {
            if (channelStrips[i] != null) {
                channelStrips[i].setVuLevel(vuLevels[i]);
                boolean hasDevice = be != null && i < be.getChannels().size();
                channelStrips[i].setHasDevice(hasDevice);
            }
        }
        // Update buses VU levels (only if they exist)
        if (canModifyBusses) {
            if (channelStrips[numChannels] != null)
                channelStrips[numChannels].setVuLevel(vuLevels[numChannels]);
            if (channelStrips[numChannels + 1] != null)
                channelStrips[numChannels + 1].setVuLevel(vuLevels[numChannels + 1]);
        }
        int masterIdx = masterStripIndex();
        if (channelStrips[masterIdx] != null)
            channelStrips[masterIdx].setVuLevel(vuLevels[masterIdx]);

        // Widgets are drawn between m_280588_ and m_280618_, so strips partly scrolled out are cut
        // at the panel edges; the scrollbar is drawn after the clip ends.
        super.m_88315_(g, mx, my, pt); // draw widgets

        g.m_280618_();

        // ─── Draw Scrollbar ──────────────────────────────────────────
        drawScrollbar(g, mx, my);
    }

    private void drawPanelBackground(GuiGraphics g) {
        int bgLeft = panelX;
        int bgTop = panelY;
        int bgRight = panelX + panelW;
        int bgBottom = panelY + panelH;

        // Main background (Inventory-Color: 0xFF2A2A2A)
        g.m_280509_(bgLeft, bgTop, bgRight, bgBottom, 0xFF2A2A2A);

        // Outer border
        g.m_280509_(bgLeft, bgTop, bgRight, bgTop + 2, COL_PANEL_BORDER_LIGHT);
        g.m_280509_(bgLeft, bgTop, bgLeft + 2, bgBottom, COL_PANEL_BORDER_LIGHT);
        g.m_280509_(bgLeft, bgBottom - 2, bgRight, bgBottom, COL_PANEL_BORDER_DARK);
        g.m_280509_(bgRight - 2, bgTop, bgRight, bgBottom, COL_PANEL_BORDER_DARK);

        // Inner border
        g.m_280509_(bgLeft + 2, bgTop + 2, bgRight - 2, bgTop + 4, 0xFF3A3A3A);
        g.m_280509_(bgLeft + 2, bgTop + 2, bgLeft + 4, bgBottom - 2, 0xFF3A3A3A);
    }

    private void drawHeader(GuiGraphics g) {
        // Header background
        g.m_280509_(panelX + 2, panelY + 2, panelX + panelW - 2, panelY + HEADER_H, 0xFF333333);

        // Header bottom border
        g.m_280509_(panelX + 2, panelY + HEADER_H, panelX + panelW - 2, panelY + HEADER_H + 1, 0xFF555555);

        // Title
        g.m_280137_(f_96547_, "Audio Mixer", panelX + panelW / 2, panelY + 10, COL_TEXT_TITLE);

        // Channel count info
        int connectedCount = be != null ? be.getChannels().size() : 0;
        // Connected channels over capacity, e.g. 3/8 channels.
        String info = connectedCount + "/" + numChannels + " channels";
        g.m_280056_(f_96547_, info, panelX + 10, panelY + 12, COL_TEXT_DIM, false);

    }

    private void drawScrollbar(GuiGraphics g, int mx, int my) {
        // Nothing is drawn when everything fits; the click and wheel handlers use the same
        // contentW > panelW test.
        if (contentW <= panelW)
            return; // No scrollbar needed

        int sbX = panelX + 4;
        int sbW = panelW - 8;

        // Scrollbar track
        g.m_280509_(sbX, scrollbarY, sbX + sbW, scrollbarY + SCROLLBAR_H, 0xFF8B8B8B); // MC Gray frame
        g.m_280509_(sbX + 1, scrollbarY + 1, sbX + sbW - 1, scrollbarY + SCROLLBAR_H - 1, 0xFFC6C6C6); // Light Gray track

        // Thumb calculations
        float scrollRatio = (float) panelW / contentW;
        // The thumb is proportional to the visible share, at least 30 px. Example: sbW 392 with
        // panelW 400 and contentW 510 gives 392 × 0.784 ≈ 307.
        int thumbW = Math.max(30, (int) (sbW * scrollRatio));
        int maxOffset = contentW - panelW;
        // Offset 55 of 110 places the thumb halfway along the free 85 px, at sbX + 42; maxOffset
        // is positive here because of the early return above.
        int thumbX = sbX + (int) ((float) scrollOffset / maxOffset * (sbW - thumbW));

        // Check hover for thumb
        boolean isHovered = mx >= thumbX && mx <= thumbX + thumbW && my >= scrollbarY && my <= scrollbarY + SCROLLBAR_H;
        int baseColor = isHovered ? 0xFFA0A0A0 : 0xFF8B8B8B; // Lighter on hover

        // Scrollbar Thumb (Standard MC Button style)
        g.m_280509_(thumbX, scrollbarY, thumbX + thumbW, scrollbarY + SCROLLBAR_H, baseColor);
        g.m_280509_(thumbX + 1, scrollbarY + 1, thumbX + thumbW - 1, scrollbarY + SCROLLBAR_H - 1, 0xFFC6C6C6); // Inner

        // Highlights
        g.m_280509_(thumbX, scrollbarY, thumbX + thumbW, scrollbarY + 1, 0xFFFFFFFF); // Top
        g.m_280509_(thumbX, scrollbarY, thumbX + 1, scrollbarY + SCROLLBAR_H, 0xFFFFFFFF); // Left

        // Shadows
        g.m_280509_(thumbX, scrollbarY + SCROLLBAR_H - 1, thumbX + thumbW, scrollbarY + SCROLLBAR_H, 0xFF555555); // Bottom
        g.m_280509_(thumbX + thumbW - 1, scrollbarY, thumbX + thumbW, scrollbarY + SCROLLBAR_H, 0xFF555555); // Right
    }

    private void updateVuMeters() {
        long now = System.currentTimeMillis();
        // One update per 50 ms at most, so the rise and decay rates below apply per update, not
        // per frame.
        if (now - lastVuUpdate < 50)
            return;
        lastVuUpdate = now;

        // lastVuUpdate has already advanced, so without a mixer the meters hold their last values.
        if (be == null || f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }

        // Channels
        for (int i = 0; i < numChannels; i++) {
            // Slots beyond the connected list get target 0 and fall toward empty. Levels rise by
            // 20% of the gap per update (from 0 toward 0.5: 0.1, then 0.18) and fall linearly by
            // 0.06, so a full meter empties in about 17 updates.
            float target = 0f;
            // Check if connected device is playing
            if (i < be.getChannels().size()) {
                AudioMixerBE.MixerChannel ch = be.getChannels().get(i);
                // A fresh visited set per channel holds only the mixers on the current path.
                target = getInputVuLevel(ch.devicePos, new HashSet<>());
            }

            // Apply the fader value to the VU level; muted channels drop to 0
            float effective = target * chFaders[i] * (chMuted[i] ? 0.0f : 1.0f);

            // Smoothing
            if (vuLevels[i] < effective)
                vuLevels[i] = vuLevels[i] * 0.8f + effective * 0.2f;
            else
                vuLevels[i] = Math.max(0, vuLevels[i] - 0.06f);
        }

        if (canModifyBusses) {
            // Mid/Sub Routing: each bus shows the max channel level, scaled by its own fader and mute.
            float midBusRms = 0f;
            float subBusRms = 0f;
            for (int i = 0; i < numChannels; i++) {
                // Bus meters start from the already smoothed channel levels, so they are smoothed
                // twice.
                float chLevel = vuLevels[i];
                midBusRms = Math.max(midBusRms, chLevel);
                subBusRms = Math.max(subBusRms, chLevel);
            }
            midBusRms *= midBusFader * (midBusMuted ? 0.0f : 1.0f);
            subBusRms *= subBusFader * (subBusMuted ? 0.0f : 1.0f);

            // Same rise and decay rule as the channel meters.
            vuLevels[numChannels] = vuLevels[numChannels] < midBusRms
                    ? vuLevels[numChannels] * 0.8f + midBusRms * 0.2f
                    : Math.max(0, vuLevels[numChannels] - 0.06f);
            vuLevels[numChannels + 1] = vuLevels[numChannels + 1] < subBusRms
                    ? vuLevels[numChannels + 1] * 0.8f + subBusRms * 0.2f
                    : Math.max(0, vuLevels[numChannels + 1] - 0.06f);
        }

        // Master (max-channel level)
        float masterRms = 0f;
        for (int i = 0; i < numChannels; i++) {
            // The master reads the channel levels directly; MID and SUB faders never affect it.
            masterRms = Math.max(masterRms, vuLevels[i]);
        }
        masterRms *= mainBusFader * (mainBusMuted ? 0.0f : 1.0f);

        int masterIdx = masterStripIndex();
        vuLevels[masterIdx] = vuLevels[masterIdx] < masterRms
                ? vuLevels[masterIdx] * 0.8f + masterRms * 0.2f
                : Math.max(0, vuLevels[masterIdx] - 0.06f);
    }

    /**
     * Returns the live level of whatever feeds a channel: a player device's track RMS, a chained
     * mixer's output, or 0 for anything else or a null position.
     */
    private float getInputVuLevel(BlockPos pos, Set<BlockPos> visitedMixers) {
        if (pos == null || f_96541_ == null || f_96541_.f_91073_ == null)
            return 0f;

        BlockEntity input = f_96541_.f_91073_.m_7702_(pos);
        if (input instanceof DevicePlayerBE device) {
            return getDeviceVuLevel(device);
        }

        if (input instanceof AudioMixerBE mixer) {
            // Set.add returns false when this mixer is already on the current path, so a loop of
            // mixers feeding each other ends with 0.
            if (!visitedMixers.add(pos))
                return 0f;
            try {
                return getMixerOutputVuLevel(mixer, visitedMixers);
            } finally {
                // Removing it on the way out lets the same mixer be counted again when reached
                // along a separate path that is not a loop.
                visitedMixers.remove(pos);
            }
        }

        return 0f;
    }

    private float getDeviceVuLevel(DevicePlayerBE device) {
        // A device that is not playing is silent whatever its track list holds.
        if (!device.isPlaying())
            return 0f;

        float target = 0f;
        boolean allPaused = true;
        for (UUID id : device.getRunningTrackIds()) {
            IAudioObj track = AudioManager.get().getTrack(id);
            // Only tracks known to AudioManager that are neither stopped nor paused count; the
            // loudest one sets the level.
            if (track != null && !track.isStopped() && !track.isPaused()) {
                target = Math.max(target, track.getCurrentRMS());
                allPaused = false;
            }
        }
        // If all running tracks are paused or stopped, show 0
        if (allPaused && !device.getRunningTrackIds().isEmpty())
            return 0f;
        return target;
    }

    private float getMixerOutputVuLevel(AudioMixerBE mixer, Set<BlockPos> visitedMixers) {
        // A muted master silences the whole chained mixer before any recursion into its inputs.
        if (mixer.isMasterMuted())
            return 0f;

        // Each output bus (MID/SUB) receives a mix of ALL channels with their faders
        // and mutes applied, then is scaled by its own send fader.
        // visitedMixers breaks recursive cycles between chained mixers.
        float midBusRms = 0f;
        float subBusRms = 0f;

        // Buses take the MAX level of the channels, not the RMS of the whole bank.
        for (AudioMixerBE.MixerChannel ch : mixer.getChannels()) {
            float source = getInputVuLevel(ch.devicePos, visitedMixers);
            // Uses the chained mixer's own stored channel faders and mutes, not this screen's
            // copies.
            float channel = source * ch.fader * (ch.muted ? 0f : 1f);
            midBusRms = Math.max(midBusRms, channel);
            subBusRms = Math.max(subBusRms, channel);
        }

        // The chained mixer's bus settings are read as stored, without the canModifyBusses
        // override applied to this screen's own MID and SUB values.
        midBusRms *= mixer.getMidBusFader() * (mixer.isMidBusMuted() ? 0f : 1f);
        subBusRms *= mixer.getSubBusFader() * (mixer.isSubBusMuted() ? 0f : 1f);

        // The louder bus, scaled by the master fader
        return Math.max(midBusRms, subBusRms) * mixer.getMasterFader();
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Scrollbar drag (MC Style)
        if (btn == 0 && contentW > panelW) {
            // The hit area is the whole track, not just the thumb, and a click does not jump: the
            // drag starts from the current offset.
            int sbX = panelX + 4;
            int sbW = panelW - 8;
            if (mx >= sbX && mx <= sbX + sbW && my >= scrollbarY && my <= scrollbarY + SCROLLBAR_H) {
                draggingScrollbar = true;
                dragScrollStartX = mx;
                dragScrollOffset = scrollOffset;
                return true;
            }
        }

        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        if (draggingScrollbar && btn == 0) {
            int maxOffset = contentW - panelW;

            // Direct scroll mapping, drag delta scaled by 1.5
            scrollOffset = dragScrollOffset + (int) ((mx - dragScrollStartX) * 1.5f);
            // Pointer travel is scaled by 1.5, e.g. 20 px moves the view 30 px, then clamped to 0
            // through contentW - panelW.
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset));

            // Strip positions must follow every offset change, or their drawing and hit tests lag
            // behind the scrollbar.
            updateWidgetPositions();
            return true;
        }
        return super.m_7979_(mx, my, btn, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        if (draggingScrollbar && btn == 0) {
            draggingScrollbar = false;
            // flushPacket handles pending fader changes.
            flushPacket();
            // Returning here skips the strip release calls below.
            return true;
        }
        for (ChannelStripWidget strip : channelStrips) strip.m_6348_(mx, my, btn); // a fader dragged off its strip is released too
        return super.m_6348_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Mouse wheel scrolling
        if (contentW > panelW && mx >= panelX && mx <= panelX + panelW && my >= panelY && my <= panelY + panelH) {
            // One wheel step of delta 1 moves 8 px; a positive delta lowers scrollOffset, bringing
            // strips further left into view.
            int scrollAmount = (int) (delta * 8);
            int maxOffset = contentW - panelW;
            scrollOffset = Math.max(0, Math.min(scrollOffset - scrollAmount, maxOffset));
            updateWidgetPositions();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    private String getChannelLabel(int i) {
        if (be != null && i < be.getChannels().size()) {
            AudioMixerBE.MixerChannel ch = be.getChannels().get(i);
            // An empty stored label falls back to CH plus the one-based index, e.g. CH1 for index
            // 0.
            return ch.label.isEmpty() ? "CH" + (i + 1) : ch.label;
        }
        return "CH" + (i + 1);
    }

    private void scheduleSend() {
        // Only sets the flag; flushPacket does the sending.
        pendingSend = true;
    }

    private void flushPacket() {
        if (!pendingSend)
            return;
        long now = System.currentTimeMillis();
        // Within 50 ms of the last packet the call returns with pendingSend still true, so the
        // latest state goes out on a later call instead of being lost.
        if (now - lastPacketMs < PACKET_THROTTLE_MS)
            return;
        lastPacketMs = now;

        pendingSend = false;

        // When busses are locked, the local copies are forced to unity and unmuted, so those are
        // the values the packet carries.
        if (!canModifyBusses) {
            midBusFader = 1.0F;
            midBusMuted = false;
            subBusFader = 1.0F;
            subBusMuted = false;
        }

        List<float[]> chs = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Only channels present in both the mixer's connected list and the local arrays are sent;
        // placeholder slots are left out.
        int actualChannels = be != null ? Math.min(be.getChannels().size(), numChannels) : 0;
        for (int i = 0; i < actualChannels; i++) {
            // Each channel travels as {fader, mute}, with mute encoded as 1.0 or 0.0.
            chs.add(new float[] { chFaders[i], chMuted[i] ? 1.0f : 0.0f });
            labels.add(chLabels[i] == null ? "" : chLabels[i]);
        }

        PacketHandler.INSTANCE.sendToServer(
                new UpdateMixerPacket(blockPos, mainBusFader, mainBusMuted,
                        midBusFader, midBusMuted, subBusFader, subBusMuted, chs, labels));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Picks up a replaced block entity instance at the same position; if none is found there,
        // the old reference is kept.
        if (f_96541_ != null && f_96541_.f_91073_ != null) {
            BlockEntity raw = f_96541_.f_91073_.m_7702_(blockPos);
            if (raw instanceof AudioMixerBE m && m != be) {
                be = m;
            }
        }
        // Retries any send held back by the throttle.
        flushPacket();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
