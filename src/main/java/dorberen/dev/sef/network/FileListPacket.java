/*
 * Serves one message type in both directions to browse the audio tracks folder on the server. A
 * client sends a packet built by request, which carries only a relative path. The server lists
 * that folder and replies with a filled packet of the same type, and the client hands the names to
 * the static Consumer last given to setCallback. A request the server refuses gets no reply, so
 * the callback is never called for it.
 */
package dorberen.dev.sef.network;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import dorberen.dev.sef.utils.FileUtils;

public class FileListPacket {

    /**
     * Starts as a no-op, so replies that arrive before any setCallback are dropped rather than
     * failing.
     */
    private static Consumer<List<String>> pendingCallback = files -> {};

    public static void setCallback(Consumer<List<String>> cb) {
        pendingCallback = cb != null ? cb : files -> {};
    }

    /**
     * Null marks a request, and a non-null list, even an empty one, marks a server reply.
     */
    public final List<String> files;
    public final String path;

    public FileListPacket(List<String> files, String path) {
        this.files = files;
        this.path = path;
    }

    public static FileListPacket request(String path) {
        return new FileListPacket(null, path);
    }

    public static void encode(FileListPacket msg, FriendlyByteBuf buf) {
        // The leading flag tells decode whether a count and names follow. A null path is sent as
        // an empty string, which the server treats as the root folder.
        buf.writeBoolean(msg.files != null);
        buf.m_130070_(msg.path != null ? msg.path : "");
        if (msg.files != null) {
            buf.writeInt(msg.files.size());
            for (String f : msg.files) buf.m_130070_(f);
        }
    }

    public static FileListPacket decode(FriendlyByteBuf buf) {
        boolean hasFiles = buf.readBoolean();
        String path = buf.m_130277_();
        if (!hasFiles) return new FileListPacket(null, path);
        int count = buf.readInt();
        List<String> files = new ArrayList<>();
        for (int i = 0; i < count; i++) files.add(buf.m_130277_());
        return new FileListPacket(files, path);
    }

    public static void handle(FileListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                ServerPlayer sender = ctx.get().getSender();
                if (sender == null) return;
                File root = new File(sender.f_8924_.m_6237_(), FileUtils.getAudioTracksFolderName());
                File current = (msg.path != null && !msg.path.isEmpty()) ? new File(root, msg.path) : root;
                // Refuse any path that resolves outside the tracks folder
                try {
                    String rootPath = root.getCanonicalPath();
                    String currentPath = current.getCanonicalPath();
                    // Example: with root /srv/tracks, the path ../x resolves to /srv/x and is
                    // refused. The separator suffix also refuses a sibling such as /srv/tracks2,
                    // which a bare prefix test would accept.
                    if (!currentPath.equals(rootPath) && !currentPath.startsWith(rootPath + File.separator)) return;
                } catch (Exception e) { return; }
                List<String> result = new ArrayList<>();
                if (current.exists() && current.isDirectory()) {
                    File[] list = current.listFiles();
                    if (list != null) {
                        // Directories come before files, and each group is ordered by name
                        // ignoring case, so "b" sorts before "C".
                        Arrays.sort(list, (a, b) -> {
                            if (a.isDirectory() && !b.isDirectory()) return -1;
                            if (!a.isDirectory() && b.isDirectory()) return 1;
                            return a.getName().compareToIgnoreCase(b.getName());
                        });
                        for (File f : list) {
                            if (!f.isDirectory()) {
                                // Only the file name is lowercased, so an extension containing
                                // capitals never matches. The break keeps a file from being added
                                // twice when several extensions fit.
                                String name = f.getName().toLowerCase();
                                for (String ext : FileUtils.getAudioTracksExtensions()) {
                                    if (name.endsWith(ext)) { result.add(f.getName()); break; }
                                }
                            } else {
                                // Directories are kept whatever their extension, with "[DIR] " put
                                // before the name.
                                result.add("[DIR] " + f.getName());
                            }
                        }
                    }
                }
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sender), new FileListPacket(result, msg.path));
            } else {
                // The client ignores the echoed path, and only the list reaches the callback.
                if (msg.files != null) pendingCallback.accept(msg.files);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
