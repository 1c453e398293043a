/*
 * A scrollable file browser that lists folders, prefixed "[DIR] ", followed by audio files. It
 * works in one of two modes fixed at construction from client state. Local mode walks Paths under
 * FileUtils.getMusicDir, and remote mode keeps a slash-separated currentPath and refills entries
 * through a FileListPacket callback. Clicking a folder descends into it, clicking the strip above
 * the list goes up a level, and clicking a file passes its root-relative, slash-separated path to
 * onSelect. While a remote listing is pending, clicks are ignored and "Loading..." replaces the
 * list.
 */
package dorberen.dev.sef.gui.widget;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import dorberen.dev.sef.network.FileListPacket;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.utils.FileUtils;

public class FileListWidget extends AbstractWidget {

    /**
     * Display strings; folder entries carry a 6-character "[DIR] " prefix that click handling and
     * rendering strip off.
     */
    private final List<String> entries   = new ArrayList<>();
    private final Consumer<String> onSelect;

    private double  scrollAmount  = 0;
    private int     selectedIndex = -1;
    private final int itemHeight  = 12;
    private boolean loading       = false;

    private Path    currentDir;
    private String  currentPath   = "";
    private boolean isRemote      = false;

    public FileListWidget(int x, int y, int width, int height, Consumer<String> onSelect) {
        super(x, y, width, height, Component.m_237113_("Files"));
        this.onSelect = onSelect;

        Minecraft mc = Minecraft.m_91087_();
        // Decided once here; the widget never switches mode afterwards.
        this.isRemote = !mc.m_91090_() && mc.m_91089_() != null;

        if (isRemote) {
            requestServer();
        } else {
            currentDir = FileUtils.getMusicDir();
            loadLocalFiles();
        }
    }

    private void requestServer() {
        loading = true;
        entries.clear();

        // Registers the reply handler before the request is sent; each reply replaces entries
        // wholesale, ends loading, clears the selection and re-clamps the scroll.
        FileListPacket.setCallback(files -> {
            entries.clear();
            entries.addAll(files);
            loading       = false;
            selectedIndex = -1;
            clampScroll();
        });

        PacketHandler.INSTANCE.sendToServer(FileListPacket.request(currentPath));
    }

    private void loadLocalFiles() {
        entries.clear();
        loading = false;
        try {
            // Folders come from a raw directory scan first and audio files from
            // FileUtils.listAudioFiles second, so folders always sort above files.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(currentDir)) {
                for (Path p : stream) {
                    if (Files.isDirectory(p)) {
                        entries.add("[DIR] " + p.getFileName().toString());
                    }
                }
            }
            for (Path p : FileUtils.listAudioFiles(currentDir)) {
                entries.add(p.getFileName().toString());
            }
        } catch (Exception e) {
            entries.clear();
        }
        clampScroll();
    }

    private void goBack() {
        if (isRemote) {
            // Drops the last path segment: "a/b/c" becomes "a/b", and "a" becomes the empty root
            // path.
            if (currentPath.contains("/")) {
                currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
            } else {
                currentPath = "";
            }
            requestServer();
        } else {
            Path root = FileUtils.getMusicDir();
            // Local navigation stops at the music root.
            if (!currentDir.equals(root)) {
                currentDir = currentDir.getParent();
                loadLocalFiles();
            }
        }
        // Scroll and selection reset even when already at the root.
        scrollAmount  = 0;
        selectedIndex = -1;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (m_5953_(mouseX, mouseY)) {
            // Each wheel step moves 10 px, and a positive delta scrolls toward the top.
            scrollAmount -= delta * 10.0;
            clampScroll();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks are ignored while a remote listing is pending.
        if (loading) return false;

        // The strip just above the list acts as the "< Back" button
        if (mouseX >= m_252754_() && mouseX <= m_252754_() + f_93618_
                && mouseY >= m_252907_() - 12 && mouseY <= m_252907_()) {
            // The strip is 12 px tall, matching the drawn Back bar; goBack decides whether there
            // is a level to leave.
            goBack();
            m_7435_(Minecraft.m_91087_().m_91106_());
            return true;
        }

        if (m_5953_(mouseX, mouseY)) {
            // Row under the cursor is the offset into the list plus scroll, divided by 12; 30 px
            // down with scrollAmount 24 gives (30 + 24) / 12 = row 4.
            int index = (int) ((mouseY - m_252907_() + scrollAmount) / itemHeight);
            if (index >= 0 && index < entries.size()) {
                String name  = entries.get(index);
                boolean isDir = name.startsWith("[DIR] ");
                String clean = isDir ? name.substring(6) : name;
                if (isDir) {
                    if (isRemote) {
                        // Remote paths have no leading slash at the root and join later segments
                        // with "/".
                        currentPath = currentPath.isEmpty() ? clean : currentPath + "/" + clean;
                        requestServer();
                    } else {
                        currentDir = currentDir.resolve(clean);
                        loadLocalFiles();
                    }
                    scrollAmount  = 0;
                    selectedIndex = -1;
                } else {
                    selectedIndex = index;
                    m_7435_(Minecraft.m_91087_().m_91106_());
                    String fullPath;
                    if (isRemote) {
                        fullPath = currentPath.isEmpty() ? clean : currentPath + "/" + clean;
                    } else {
                        Path musicRoot = FileUtils.getMusicDir();
                        Path resolved = currentDir.resolve(clean);
                        // Local picks are reported relative to the music root with forward
                        // slashes, matching the remote form; root/sub/a.ogg becomes "sub/a.ogg".
                        fullPath = musicRoot.relativize(resolved).toString().replace('\\', '/');
                    }
                    onSelect.accept(fullPath);
                }
                return true;
            }
        }
        return false;
    }

    private void clampScroll() {
        int contentHeight = entries.size() * itemHeight;
        // Maximum scroll is content height minus visible height, never below 0: 20 entries × 12 =
        // 240 in a 100 px widget allows 0 to 140.
        int maxScroll     = Math.max(0, contentHeight - f_93619_);
        scrollAmount      = Mth.m_14008_(scrollAmount, 0, maxScroll);
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();

        guiGraphics.m_280509_(m_252754_(), m_252907_(),
                m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF101010);
        guiGraphics.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, 0xFF505050);

        // The title shows the remote path, or "Server" at the remote root, or the local folder's
        // own name, drawn 22 px above the list.
        String title = isRemote
                ? (currentPath.isEmpty() ? "Server" : currentPath)
                : currentDir.getFileName().toString();

        guiGraphics.m_280137_(mc.f_91062_, title,
                m_252754_() + f_93618_ / 2, m_252907_() - 22, 0xFFAAAAAA);

        boolean canGoBack = isRemote
                ? !currentPath.isEmpty()
                : !currentDir.equals(FileUtils.getMusicDir());

        // Only the shade shows whether going back is possible; clicks on the strip are still
        // accepted.
        int backColor = canGoBack ? 0xFF303030 : 0xFF202020;

        guiGraphics.m_280509_(m_252754_(), m_252907_() - 12,
                m_252754_() + f_93618_, m_252907_(), backColor);
        guiGraphics.m_280637_(m_252754_(), m_252907_() - 12, f_93618_, 12, 0xFF505050);

        guiGraphics.m_280137_(mc.f_91062_, "< Back",
                m_252754_() + f_93618_ / 2, m_252907_() - 10, 0xFFFFFFFF);

        // While loading, the list body is skipped entirely, including the clip.
        if (loading) {
            guiGraphics.m_280137_(mc.f_91062_, "Loading...",
                    m_252754_() + f_93618_ / 2, m_252907_() + f_93619_ / 2 - 4, 0xFF888888);
            return;
        }

        // Clips rows to the area inside the 1 px border; m_280618_ at the end undoes it.
        guiGraphics.m_280588_(
                m_252754_() + 1, m_252907_() + 1,
                m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1);

        // Rows are laid out from the widget top, shifted up by scrollAmount.
        int listY = m_252907_() - (int) scrollAmount;

        for (int i = 0; i < entries.size(); i++) {
            int entryY = listY + (i * itemHeight);
            // Rows wholly outside the box are skipped; partly visible rows are drawn and cut by
            // the clip.
            if (entryY + itemHeight < m_252907_() || entryY > m_252907_() + f_93619_) continue;

            String name    = entries.get(i);
            boolean isHovered  = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
                    && mouseY >= entryY && mouseY < entryY + itemHeight;
            boolean isSelected = (i == selectedIndex);

            // The selection highlight takes precedence over hover.
            if (isSelected) {
                guiGraphics.m_280509_(m_252754_() + 1, entryY,
                        m_252754_() + f_93618_ - 1, entryY + itemHeight, 0xFF0055AA);
            } else if (isHovered) {
                guiGraphics.m_280509_(m_252754_() + 1, entryY,
                        m_252754_() + f_93618_ - 1, entryY + itemHeight, 0xFF303030);
            }

            // Folders draw the prefix in one colour and the name in a second; files use the name
            // colour alone.
            if (name.startsWith("[DIR] ")) {
                String dirName = name.substring(6);
                guiGraphics.m_280614_(mc.f_91062_,
                        Component.m_237113_("[DIR] ").m_130938_(s -> s.m_178520_(0xFF00AA00))
                                .m_7220_(Component.m_237113_(dirName).m_130938_(s -> s.m_178520_(0xFF00AAAA))),
                        m_252754_() + 4, entryY + 2, 0xFFFFFF, true);
            } else {
                guiGraphics.m_280614_(mc.f_91062_,
                        Component.m_237113_(name).m_130938_(s -> s.m_178520_(0xFF00AAAA)),
                        m_252754_() + 4, entryY + 2, 0xFFFFFF, true);
            }
        }

        guiGraphics.m_280618_();
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {}
}
