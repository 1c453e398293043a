package dorberen.dev.sef.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

import dorberen.dev.sef.SEFMain;

/**
 * The music folder: the audio tracks the devices play, kept in the game directory.
 */
public final class FileUtils {

    private static final String AUDIO_TRACKS_FOLDER = "sef_tracks";
    private static final List<String> AUDIO_TRACKS_EXTENSIONS = List.of(".mp3", ".ogg", ".wav");
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    private static final long MAX_AUDIO_FILE_SIZE = 100L * 1024 * 1024;

    private FileUtils() {}

    public static String getAudioTracksFolderName() {
        return AUDIO_TRACKS_FOLDER;
    }

    /** The file name endings of the tracks, in lower case with their dot. */
    public static List<String> getAudioTracksExtensions() {
        return AUDIO_TRACKS_EXTENSIONS;
    }

    /** The largest audio file, in bytes, that a track is made from. */
    public static long getMaxAudioFileSize() {
        return MAX_AUDIO_FILE_SIZE;
    }

    /**
     * The tracks folder in the game directory (made when missing), as an absolute path. In singleplayer it is
     * the integrated server's folder too: the server directory is the game directory there.
     */
    public static Path getMusicDir() {
        // The path is absolute and normalised so that getMusicFile's startsWith check compares
        // paths of the same form.
        Path dir = gameDirectory().toPath().toAbsolutePath().normalize().resolve(AUDIO_TRACKS_FOLDER);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // A failure is only logged; the path is still returned and may not exist.
            SEFMain.LOGGER.error("Cannot make the music folder " + dir, e);
        }
        return dir;
    }

    /** The client's game directory; with no client (a dedicated server) the working directory, where it runs. */
    private static File gameDirectory() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) return mc.f_91069_;
        } catch (LinkageError noClient) {
            // a dedicated server has no client classes
        }
        return new File(".");
    }

    /** The tracks directly in dir, sorted by name. */
    public static List<Path> listAudioFiles(Path dir) throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                if (Files.isRegularFile(p) && isAudioTrack(p.getFileName().toString())) files.add(p);
            }
        }
        // Sorting ignores case, so "b.ogg" comes after "A.mp3". Subfolders are not listed.
        files.sort((a, b) -> a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()));
        return files;
    }

    private static boolean isAudioTrack(String name) {
        // Locale.ROOT keeps matching independent of the user's locale; a Turkish locale, for one,
        // lower-cases "I" differently.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : AUDIO_TRACKS_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    /** The file at the given path relative to the music folder, or null when the path leads outside it. */
    @Nullable
    public static File getMusicFile(String relativePath) {
        Path root = getMusicDir();
        try {
            Path file = root.resolve(relativePath).normalize();
            // normalize folds "..", so "../x" lands outside root and gives null. An absolute
            // relativePath replaces root and fails the same check. The folder itself is refused
            // too.
            return file.startsWith(root) && !file.equals(root) ? file.toFile() : null;
        } catch (InvalidPathException e) {
            // A name the file system cannot take makes resolve throw, and it is treated as
            // outside.
            return null;
        }
    }
}
