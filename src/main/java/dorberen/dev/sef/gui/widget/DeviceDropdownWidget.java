/*
 * A dropdown for choosing one device name from a list. Closed, it shows the current choice with a
 * marquee when the name is too wide. Open, it shows up to four rows beneath, with a scrollbar when
 * there are more. Clicking the header toggles the list, picking a row stores selectedIndex and
 * passes that index to the IntConsumer, and wheel input moves scrollOffset. m_87963_ draws only
 * the closed box; the open list appears only when renderOverlay is called, and it is raised in
 * depth to sit above nearby elements.
 */
package dorberen.dev.sef.gui.widget;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

public class DeviceDropdownWidget extends AbstractWidget {

    private final List<String> devices;
    private final IntConsumer onSelect;
    private boolean expanded = false;
    private int selectedIndex;
    private int scrollOffset = 0;

    private static final int MAX_VISIBLE = 4;
    private static final int SCROLLBAR_W = 4;

    private static final int BG_COLOR     = 0xFF202020;
    private static final int HOVER_COLOR  = 0xFF404040;
    private static final int BORDER_COLOR = 0xFF000000;
    private static final int TEXT_COLOR   = 0xFFE0E0E0;
    private static final int SCROLL_BG    = 0xFF2A2A2A;
    private static final int SCROLL_THUMB = 0xFF666666;

    public DeviceDropdownWidget(int x, int y, int width, int height,
                                @NotNull List<String> devices, int selected, IntConsumer callback) {
        super(x, y, width, height, Component.m_237119_());
        // Names are rewritten once, turning the first "OpenAL Soft on" into a bullet; map keeps
        // order and count, so indices still match the caller's list.
        this.devices = devices.stream().map(d -> d.replaceFirst("OpenAL Soft on", "• ")).toList();
        // Clamps the initial choice into range; with an empty list the upper bound is 0, so
        // selectedIndex becomes 0.
        this.selectedIndex = Mth.m_14045_(selected, 0, Math.max(0, this.devices.size() - 1));
        this.onSelect = callback;
    }

    public boolean isExpanded() { return expanded; }

    /**
     * With 6 devices, 4 rows are visible, scrollOffset runs from 0 to 2 and the list is 4 rows of
     * widget height tall.
     */
    private int visibleCount() { return Math.min(MAX_VISIBLE, devices.size()); }
    private int maxScrollOffset() { return Math.max(0, devices.size() - MAX_VISIBLE); }
    private int listPixelHeight() { return visibleCount() * this.f_93619_; }
    private boolean needsScrollbar() { return devices.size() > MAX_VISIBLE; }

    private void scroll(int delta) {
        // Keeps the first visible row between 0 and maxScrollOffset, so wheel steps past either
        // end are absorbed.
        scrollOffset = Mth.m_14045_(scrollOffset + delta, 0, maxScrollOffset());
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {}

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Ignores clicks while f_93623_ or f_93624_ is false.
        if (!this.f_93623_ || !this.f_93624_) return false;
        if (expanded) {
            int listY = this.m_252907_() + this.f_93619_;
            int listH = listPixelHeight();
            // The list hit box spans the widget's width below the header and covers visibleCount
            // rows.
            boolean inList = mouseX >= this.m_252754_() && mouseX <= this.m_252754_() + this.f_93618_ && mouseY >= listY && mouseY < listY + listH;

            if (inList) {
                // Clicks on the 4-pixel scrollbar strip are consumed without selecting, so they do
                // not pick the row underneath.
                if (needsScrollbar() && mouseX >= this.m_252754_() + this.f_93618_ - SCROLLBAR_W) {
                    return true;
                }

                // Row from pixel offset plus scroll: with height 20 and scrollOffset 2, a click 45
                // px into the list picks 2 + 2 = entry 4.
                int index = scrollOffset + (int) ((mouseY - listY) / this.f_93619_);
                if (index >= 0 && index < devices.size()) {
                    setSelectedIndex(index);
                    expanded = false;
                    m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
            }

            // A click outside both list and header closes the list and returns false, leaving the
            // click unconsumed; clicks on the header fall through to the toggle below.
            if (!m_5953_(mouseX, mouseY)) {
                expanded = false;
                return false;
            }
        }
        // Collapsing resets scrollOffset, so the next opening starts at the top.
        if (m_5953_(mouseX, mouseY)) {
            expanded = !expanded;
            if (!expanded) scrollOffset = 0;
            m_7435_(Minecraft.m_91087_().m_91106_());
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Wheel input counts only while open and over the list; a negative delta moves down one
        // entry, any other value moves up one.
        if (!expanded) return false;
        int listY = this.m_252907_() + this.f_93619_;
        boolean overList = mouseX >= this.m_252754_() && mouseX <= this.m_252754_() + this.f_93618_ && mouseY >= listY && mouseY < listY + listPixelHeight();
        if (overList) { scroll(delta < 0 ? 1 : -1); return true; }
        return false;
    }

    /**
     * Out-of-range indices are ignored; the callback fires for every accepted index, even one
     * already selected.
     */
    public void setSelectedIndex(int index) {
        if (index >= 0 && index < devices.size()) {
            this.selectedIndex = index;
            onSelect.accept(index);
        }
    }

    @Override
    protected void m_87963_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();

        guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(),
                this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, BG_COLOR);
        guiGraphics.m_280637_(this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, BORDER_COLOR);

        if (!devices.isEmpty()) {
            // The name is given the width minus 15 px, leaving room for the arrow; (height - 8) /
            // 2 centres an 8-pixel line vertically.
            renderScrollingString(guiGraphics, mc, devices.get(selectedIndex),
                    this.m_252754_() + 4, this.m_252907_() + (this.f_93619_ - 8) / 2,
                    this.f_93618_ - 15, TEXT_COLOR);
        } else {
            guiGraphics.m_280488_(mc.f_91062_, "No Devices",
                    this.m_252754_() + 4, this.m_252907_() + (this.f_93619_ - 8) / 2, 0xFF5555);
        }

        String arrow = expanded ? "▲" : "▼";
        guiGraphics.m_280056_(mc.f_91062_, arrow,
                this.m_252754_() + this.f_93618_ - 10, this.m_252907_() + (this.f_93619_ - 8) / 2, TEXT_COLOR, false);
    }

    public void renderOverlay(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn while closed or when there are no devices.
        if (!expanded || devices.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        int listY = this.m_252907_() + this.f_93619_;
        int visible = visibleCount();
        boolean scroll = needsScrollbar();

        // Text width leaves 4 px of margin on each side, plus the 4 px scrollbar when one is
        // shown.
        int textW = this.f_93618_ - (scroll ? SCROLLBAR_W + 8 : 8);

        guiGraphics.m_280168_().m_85836_();
        // Pushing the pose and moving 300 along z layers the list above other GUI elements; the
        // matching pop at the end restores the pose.
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);

        for (int i = 0; i < visible; i++) {
            int devIndex = scrollOffset + i;
            if (devIndex >= devices.size()) break;

            int entryY = listY + i * this.f_93619_;
            boolean isHovered = mouseX >= this.m_252754_() && mouseX <= this.m_252754_() + this.f_93618_ && mouseY >= entryY && mouseY < entryY + this.f_93619_;

            guiGraphics.m_280509_(this.m_252754_(), entryY,
                    this.m_252754_() + this.f_93618_, entryY + this.f_93619_,
                    isHovered ? HOVER_COLOR : BG_COLOR);
            guiGraphics.m_280637_(this.m_252754_(), entryY, this.f_93618_, this.f_93619_, BORDER_COLOR);

            String text = devices.get(devIndex);
            int textColor = (devIndex == selectedIndex) ? 0xFFFFFF : 0xAAAAAA;

            // Names wider than textW are cut to 6 px less and get a ".." suffix.
            if (mc.f_91062_.m_92895_(text) > textW) {
                text = mc.f_91062_.m_92854_(Component.m_237113_(text), textW - 6).getString() + "..";
            }
            guiGraphics.m_280056_(mc.f_91062_, text, this.m_252754_() + 4, entryY + (this.f_93619_ - 8) / 2, textColor, false);
        }

        if (needsScrollbar()) {
            int barX      = this.m_252754_() + this.f_93618_ - SCROLLBAR_W;
            int barHeight = listPixelHeight();

            guiGraphics.m_280509_(barX, listY, barX + SCROLLBAR_W, listY + barHeight, SCROLL_BG);

            // The thumb is proportional to the visible share with a minimum of 10 px: with 4 of 8
            // shown and height 20, the bar is 80 and the thumb 40, and scrollOffset 2 of a maximum
            // 4 puts the thumb 20 px down.
            float thumbRatio = (float) visible / devices.size();
            int thumbH       = Math.max(10, (int) (barHeight * thumbRatio));
            float scrollRatio = maxScrollOffset() > 0 ? (float) scrollOffset / maxScrollOffset() : 0f;
            int thumbY       = listY + (int) ((barHeight - thumbH) * scrollRatio);

            guiGraphics.m_280509_(barX + 1, thumbY, barX + SCROLLBAR_W - 1, thumbY + thumbH, SCROLL_THUMB);
        }

        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Si ripete con stile in stile marquee se il testo è troppo largo.
     */
    private void renderScrollingString(GuiGraphics guiGraphics, Minecraft mc, String text, int x, int y, int maxWidth, int color) {
        int textWidth = mc.f_91062_.m_92895_(text);
        if (textWidth <= maxWidth) {
            guiGraphics.m_280056_(mc.f_91062_, text, x, y, color, false);
        } else {
            // The text moves 20 px per second over a cycle of its width plus a 20 px gap; width
            // 120 gives a 140 px cycle, so after 3 s the offset is 60.
            double totalScroll = textWidth + 20;
            double offset = ((System.currentTimeMillis() / 1000.0) * 20.0) % totalScroll;
            int drawX = x - (int) offset;
            // A second copy one cycle behind fills the wrap-around gap and is drawn only when it
            // starts inside the visible width.
            int drawX2 = drawX + (int) totalScroll;

            // m_280588_ bounds drawing to the text box across the widget's height, and m_280618_
            // below undoes it.
            guiGraphics.m_280588_(x, this.m_252907_(), x + maxWidth, this.m_252907_() + this.m_93694_());
            guiGraphics.m_280056_(mc.f_91062_, text, drawX, y, color, false);
            if (drawX2 < x + maxWidth) {
                guiGraphics.m_280056_(mc.f_91062_, text, drawX2, y, color, false);
            }
            guiGraphics.m_280618_();
        }
    }

    @Override
    protected void m_168797_(@NotNull NarrationElementOutput narrationElementOutput) {}
}
