// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox, holding only the members this mod calls: it draws only the part of its text that shows.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A one-line text field. With the focus it takes typed characters and editing keys (Backspace, Delete, arrows,
 * Home, End, Shift to select, Ctrl for words and Ctrl+A); a click puts the cursor under the mouse.
 */
public class EditBox extends AbstractWidget {
    private static final int SHIFT = 1;
    private static final int CONTROL = 2;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    /** The other end of the selection; equal to the cursor when nothing is selected. */
    private int highlightPos;
    /** The first character shown. */
    private int displayPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Sets the greatest number of characters, cutting the text if it is longer. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            moveCursorTo(Math.min(cursorPos, maxLength), false);
        }
    }

    /** Replaces the text (cut to the greatest length) and puts the cursor at its end. */
    public void m_94144_(String text) {
        // There is no filter or change responder here; Minecraft drops text its filter rejects and
        // tells the responder of a change.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
    }

    public String m_94155_() {
        return value;
    }

    private boolean canConsumeInput() {
        // There is no editable flag here; Minecraft also refuses input to a box that is not
        // editable.
        return f_93624_ && m_93696_();
    }

    private static boolean isAllowedChar(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    /** Puts text in place of the selection, as much of it as the greatest length leaves room for. */
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChar(c)) allowed.append(c);
        int room = maxLength - value.length() + (end - start);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, start) + inserted + value.substring(end);
        moveCursorTo(start + inserted.length(), false);
    }

    /** Deletes the selection, or else the text between the cursor and the given position. */
    private void deleteTo(int pos) {
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.max(0, Math.min(pos, cursorPos));
        int end = Math.min(value.length(), Math.max(pos, cursorPos));
        if (start == end) return;
        value = value.substring(0, start) + value.substring(end);
        moveCursorTo(start, false);
    }

    /** The start of the word before the cursor (back) or of the next word (forward). */
    private int wordPosition(boolean back) {
        int pos = cursorPos;
        if (back) {
            while (pos > 0 && value.charAt(pos - 1) == ' ') pos--;
            while (pos > 0 && value.charAt(pos - 1) != ' ') pos--;
        } else {
            while (pos < value.length() && value.charAt(pos) != ' ') pos++;
            while (pos < value.length() && value.charAt(pos) == ' ') pos++;
        }
        return pos;
    }

    private void moveCursorTo(int pos, boolean select) {
        cursorPos = Mth.m_14045_(pos, 0, value.length());
        if (!select) highlightPos = cursorPos;
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (font.m_92895_(value.substring(displayPos, cursorPos)) > innerWidth()) displayPos++;
    }

    private int innerWidth() {
        // Always treated as bordered here; Minecraft gives a box without a border its full width.
        return f_93618_ - 8;
    }

    /** How many characters of the text fit in the width. */
    private int fitting(String text, int width) {
        int n = 0;
        while (n < text.length() && font.m_92895_(text.substring(0, n + 1)) <= width) n++;
        return n;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & SHIFT) != 0;
        boolean control = (modifiers & CONTROL) != 0;
        switch (keyCode) {
            case 65 -> {
                if (!control) return false;
                moveCursorTo(value.length(), false);
                highlightPos = 0;
            }
            case 259 -> deleteTo(control ? wordPosition(true) : cursorPos - 1);
            case 261 -> deleteTo(control ? wordPosition(false) : cursorPos + 1);
            case 262 -> moveCursorTo(control ? wordPosition(false) : cursorPos + 1, shift);
            case 263 -> moveCursorTo(control ? wordPosition(true) : cursorPos - 1, shift);
            case 268 -> moveCursorTo(0, shift);
            case 269 -> moveCursorTo(value.length(), shift);
            // Ctrl+C, Ctrl+X and Ctrl+V are not handled here; Minecraft copies, cuts and pastes
            // through the clipboard.
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChar(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        int offset = Mth.m_14107_(mouseX) - m_252754_() - 4;
        String shown = value.substring(displayPos);
        moveCursorTo(displayPos + fitting(shown.substring(0, fitting(shown, innerWidth())), offset), false);
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        String shown = value.substring(displayPos);
        shown = shown.substring(0, fitting(shown, innerWidth()));
        if (!shown.isEmpty()) {
            guiGraphics.m_280488_(font, shown, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, 0xE0E0E0);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
