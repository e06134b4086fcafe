/*
 * Turns a user folder of audio files into playable music tracks and can convert unplayable files
 * with an external ffmpeg. A scan finds recognized files and marks as playable only Ogg Vorbis
 * that decodes as mono or stereo 16-bit. Each playable file gets a MusicTrack whose sound id is
 * built from a slug of its relative name. Sound loading later maps a resource id back to a file by
 * rebuilding the same slugs from a fresh scan, so slug generation must give the same result for
 * the same folder contents. Track metadata comes from the optional JSON manifest first, then a
 * built-in table of known titles, then the file name, and the duration is decoded from the file
 * when it is still unknown. Conversion and the Windows-only ffmpeg download each run on a daemon
 * thread and report progress through volatile status strings.
 */
package dev.ob8y.overtune.client.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.audio.SoundBuffer;

import dev.ob8y.overtune.client.music.model.MusicTrack;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Util;

/**
 * Holds only static state and static methods; the private constructor prevents instances.
 */
public final class ImportSongManager {
    public static final String NAMESPACE = "overtune";
    /**
     * Path segment used in every imported sound id. isImportedSoundPath, fileForSoundResource and
     * normalizeManifestPath all test for or strip it, so changing it affects all three.
     */
    private static final String IMPORT_ROOT = "imported";

    /**
     * These two download URLs are also written into the help text by writeFfmpegHelp.
     */
    private static final String WINDOWS_FFMPEG_X64_ZIP = "https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-n7.1-latest-win64-lgpl-7.1.zip";
    private static final String WINDOWS_FFMPEG_ARM64_ZIP = "https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-n7.1-latest-winarm64-lgpl-7.1.zip";
    private static final String BTBN_PROJECT_URL = "https://github.com/BtbN/FFmpeg-Builds";

    /**
     * Lowercase, to match the lowercased result of extension(). Only files with these extensions
     * appear in scans, and of these only "ogg" can ever be marked playable.
     */
    private static final List<String> RECOGNIZED_EXTENSIONS = List.of("ogg", "mp3", "flac", "wav", "m4a", "aac");

    /**
     * Written by the worker threads and read by the status getters from other threads, so they are
     * volatile. Each running flag is set before its thread starts and cleared in that thread's
     * finally block.
     */
    private static volatile boolean conversionRunning;
    private static volatile String conversionStatus = "";
    private static volatile boolean converterInstallRunning;
    private static volatile String converterInstallStatus = "";

    /**
     * One-shot start offsets, keyed by streamKey. The "imported/x" id given to
     * startImportedStreamAt and the "sounds/imported/x.ogg" id later given to importedAudioStream
     * therefore share an entry. The entry is removed when it is read.
     */
    private static final Map<String, Float> importedStreamStartSeconds = new ConcurrentHashMap<>();

    private ImportSongManager() {
    }

    public static Path importFolder() {
        return FabricLoader.getInstance().getGameDir().resolve("overtune-imports");
    }

    /**
     * IOExceptions are swallowed, so callers always get the path back even if it could not be
     * created. scanFiles and loadManifest call this, so each scan also rewrites
     * FFMPEG_INSTALL.txt.
     */
    public static Path ensureImportFolder() {
        Path folder = importFolder();
        try {
            Files.createDirectories(folder);
            Files.createDirectories(toolsFolder());
            writeReadme(folder);
            writeFfmpegHelp(folder);
            writeManifestExample(folder);
        } catch (IOException ignored) {
        }
        return folder;
    }

    public static Path toolsFolder() {
        return importFolder().resolve("tools");
    }

    /**
     * Tries the AWT desktop first, then an OS-specific launcher chosen from os.name. It returns
     * true as soon as the launcher process starts, not when a window actually opens.
     */
    public static boolean openImportFolder() {
        Path folder = ensureImportFolder();
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(folder.toFile());
                return true;
            }
        } catch (IOException | RuntimeException ignored) {
        }

        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                new ProcessBuilder("explorer.exe", folder.toString()).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", folder.toString()).start();
            } else {
                new ProcessBuilder("xdg-open", folder.toString()).start();
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * A depth of 2 covers files in the folder root and one level of subfolders, including
     * "converted/". The result is sorted by lowercased relative name so the order is stable. Each
     * recognized file is opened by audioKind, and Vorbis files are decoded far enough to read
     * their format, so a scan costs I/O for every file. A walk error leaves whatever was
     * collected, possibly nothing.
     */
    public static List<ImportFile> scanFiles() {
        Path folder = ensureImportFolder();
        List<ImportFile> files = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(folder, 2)) {
            stream.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(path -> folder.relativize(path).toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> {
                        String ext = extension(path);
                        if (RECOGNIZED_EXTENSIONS.contains(ext)) {
                            // The relative name always uses '/', which slugsFor, withoutExtension
                            // and the "converted/" prefix checks rely on.
                            String relativeName = folder.relativize(path).toString().replace('\\', '/');
                            String kind = audioKind(path);
                            files.add(new ImportFile(path, relativeName, ext, isMinecraftPlayableOgg(path, kind), kind));
                        }
                    });
        } catch (IOException ignored) {
        }
        return files;
    }

    /**
     * Manifest and slugs are only computed when at least one playable file exists. The manifest is
     * read from disk again on every call.
     */
    public static List<MusicTrack> loadImportedTracks() {
        List<ImportFile> imports = scanFiles().stream()
                .filter(ImportFile::playable)
                .toList();
        if (imports.isEmpty()) {
            return List.of();
        }

        Map<String, ImportedMetadata> manifest = loadManifest();
        Map<Path, String> slugs = slugsFor(imports);
        List<MusicTrack> tracks = new ArrayList<>();

        for (ImportFile file : imports) {
            String slug = slugs.get(file.path());
            // slugsFor gives every listed file a slug and sanitizeSlug never returns blank, so
            // this guard is only a fallback.
            if (slug == null || slug.isBlank()) {
                continue;
            }

            // The id is "overtune:imported/<slug>". fileForSoundResource expects the resource form
            // of the same id, "sounds/imported/<slug>.ogg".
            Identifier soundPath = Identifier.fromNamespaceAndPath(NAMESPACE, IMPORT_ROOT + "/" + slug);
            ImportedMetadata metadata = metadataFor(file.path(), soundPath, manifest);
            SoundEvent event = SoundEvent.createVariableRangeEvent(soundPath);
            tracks.add(new MusicTrack(
                    soundPath,
                    event,
                    metadata.title(),
                    metadata.artist(),
                    metadata.album(),
                    metadata.durationSeconds(),
                    soundPath,
                    metadata.coverKey()
            ));
        }

        return tracks;
    }

    /**
     * An empty Optional means the id is not an imported file, so the caller can load it some other
     * way. The whole file is decoded on the I/O pool, and failures complete the future with a
     * CompletionException.
     */
    public static Optional<CompletableFuture<SoundBuffer>> importedSoundBuffer(Identifier resourceId) {
        Path file = fileForSoundResource(resourceId);
        if (file == null) {
            return Optional.empty();
        }
        return Optional.of(CompletableFuture.supplyAsync(() -> loadSoundBuffer(file), Util.nonCriticalIoPool()));
    }

    /**
     * The pending start offset is taken on the calling thread before the async work is queued. A
     * seek set by startImportedStreamAt therefore applies only to the next stream request for that
     * track.
     */
    public static Optional<CompletableFuture<AudioStream>> importedAudioStream(Identifier resourceId) {
        Path file = fileForSoundResource(resourceId);
        if (file == null) {
            return Optional.empty();
        }
        float startSeconds = consumeImportedStreamStart(resourceId);
        return Optional.of(CompletableFuture.supplyAsync(() -> loadAudioStream(file, startSeconds), Util.nonCriticalIoPool()));
    }

    /**
     * Matches the sound event form "overtune:imported/x". The resource form
     * "overtune:sounds/imported/x.ogg" does not start with "imported/", so it returns false.
     */
    public static boolean isImportedSoundPath(Identifier soundPath) {
        return soundPath != null
                && NAMESPACE.equals(soundPath.getNamespace())
                && soundPath.getPath().startsWith(IMPORT_ROOT + "/");
    }

    /**
     * Offsets up to 0.05 s are ignored, which is the same threshold skipDecodedSeconds uses, so a
     * tiny offset never leaves an entry behind.
     */
    public static void startImportedStreamAt(Identifier soundPath, float seconds) {
        if (!isImportedSoundPath(soundPath) || seconds <= 0.05F) {
            return;
        }
        importedStreamStartSeconds.put(streamKey(soundPath), Math.max(0.0F, seconds));
    }

    public static boolean isConversionRunning() {
        return conversionRunning;
    }

    public static boolean isConverterInstallRunning() {
        return converterInstallRunning;
    }

    public static String conversionStatus() {
        return conversionStatus;
    }

    public static String converterInstallStatus() {
        return converterInstallStatus;
    }

    /**
     * findFfmpeg checks the disk on every call, so this status picks up a manually copied ffmpeg
     * without a restart.
     */
    public static String converterStatus() {
        if (converterInstallRunning) {
            return "Installing FFmpeg...";
        }
        return findFfmpeg().map(path -> "FFmpeg ready").orElse("FFmpeg not installed");
    }

    public static boolean canInstallConverterAutomatically() {
        return isWindows();
    }

    public static boolean openToolsFolder() {
        try {
            Files.createDirectories(toolsFolder());
        } catch (IOException ignored) {
        }
        return openPath(toolsFolder());
    }

    public static boolean openFfmpegHelp() {
        ensureImportFolder();
        return openPath(importFolder().resolve("FFMPEG_INSTALL.txt"));
    }

    /**
     * The flag is set before the thread starts so that a second call returns early.
     * installConverter clears it in its finally block.
     */
    public static void startConverterInstall() {
        if (converterInstallRunning) {
            return;
        }
        converterInstallRunning = true;
        converterInstallStatus = "Preparing converter install...";
        Thread thread = new Thread(ImportSongManager::installConverter, "Overtune Converter Installer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Refuses to start while an install is running, so the conversion cannot pick up or run an
     * ffmpeg.exe that is still being written.
     */
    public static void startConversion() {
        if (conversionRunning) {
            return;
        }
        if (converterInstallRunning) {
            conversionStatus = "Converter is still installing";
            return;
        }
        conversionRunning = true;
        conversionStatus = "Looking for FFmpeg...";
        Thread thread = new Thread(ImportSongManager::convertUnsupportedImports, "Overtune Import Converter");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs on the converter thread. Every exit path, including early returns and exceptions,
     * clears conversionRunning in the finally block.
     */
    private static void convertUnsupportedImports() {
        try {
            Optional<Path> ffmpeg = findFfmpeg();
            if (ffmpeg.isEmpty()) {
                conversionStatus = "FFmpeg not found - open Install Help";
                return;
            }

            // Targets are all recognized files that are not playable, which includes any broken
            // file already inside "converted/".
            List<ImportFile> targets = scanFiles().stream()
                    .filter(file -> !file.playable())
                    .toList();
            if (targets.isEmpty()) {
                conversionStatus = "Nothing to convert";
                return;
            }

            Path converted = ensureImportFolder().resolve("converted");
            Files.createDirectories(converted);

            int done = 0;
            String failure = null;
            // Files sharing a base name get one converted copy each, named as slugsFor names them
            Map<Path, String> outputNames = slugsFor(targets.stream()
                    .filter(file -> !file.name().startsWith("converted/"))
                    .toList());
            // The loop continues after a failed file, and failure keeps only the most recent
            // failed name.
            for (ImportFile target : targets) {
                done++;
                conversionStatus = "Converting " + done + "/" + targets.size() + ": " + target.name();
                // A target already under "converted/" is re-encoded in place. Any other target
                // goes to converted/<slug>.ogg; for example, song.flac and song.mp3 sort to slugs
                // "song" and "song_2" and so write song.ogg and song_2.ogg.
                Path output = target.name().startsWith("converted/")
                        ? target.path()
                        : converted.resolve(outputNames.get(target.path()) + ".ogg");
                // Skip files whose converted copy is newer than the source and already playable
                if (!output.equals(target.path()) && isUpToDatePlayableOutput(output, modified(target.path()))) {
                    continue;
                }
                if (!convertToMinecraftOgg(ffmpeg.get(), target.path(), output)) {
                    failure = "Could not convert " + target.name();
                }
            }

            conversionStatus = failure == null ? "Conversion finished" : failure;
        } catch (IOException | RuntimeException e) {
            // Covers failures such as being unable to create the converted folder. The status
            // shows only the exception's class name.
            conversionStatus = "Conversion failed: " + e.getClass().getSimpleName();
        } finally {
            conversionRunning = false;
        }
    }

    /**
     * Requires the output to exist, be non-empty, be newer than the input and pass the same
     * playable check as scanning. Any I/O error counts as not up to date, which forces a
     * reconversion.
     */
    private static boolean isUpToDatePlayableOutput(Path output, Instant inputModified) {
        try {
            return Files.exists(output)
                    && Files.size(output) > 0L
                    && Files.getLastModifiedTime(output).toInstant().isAfter(inputModified)
                    && isMinecraftPlayableOgg(output, audioKind(output));
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Encodes into a temp file in the output's own directory and moves it over the target only on
     * success. A failed run therefore leaves any previous output untouched and never leaves a
     * partial file at the target. The libvorbis encoder is tried before ffmpeg's built-in vorbis
     * encoder. The finally delete does nothing once the move has succeeded.
     */
    private static boolean convertToMinecraftOgg(Path ffmpeg, Path input, Path output) throws IOException {
        Files.createDirectories(output.getParent());
        Path temp = Files.createTempFile(output.getParent(), "overtune-convert-", ".ogg");
        try {
            boolean ok = runFfmpeg(ffmpeg, input, temp, "libvorbis")
                    || runFfmpeg(ffmpeg, input, temp, "vorbis");
            if (!ok) {
                return false;
            }
            Files.move(temp, output, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Runs on the installer thread. The steps are: return early if ffmpeg already exists or the OS
     * is not Windows, download the zip into the tools folder, extract ffmpeg.exe, then write a
     * source note. The temp zip and the running flag are always cleaned up in the finally block.
     */
    private static void installConverter() {
        Path zip = null;
        try {
            if (findFfmpeg().isPresent()) {
                converterInstallStatus = "FFmpeg is already installed";
                return;
            }
            if (!isWindows()) {
                converterInstallStatus = "Automatic install is Windows only - open Help";
                return;
            }

            Path tools = toolsFolder();
            Files.createDirectories(tools);
            zip = Files.createTempFile(tools, "overtune-ffmpeg-", ".zip");
            URI uri = windowsConverterDownloadUri();
            converterInstallStatus = "Downloading FFmpeg...";
            downloadConverterZip(uri, zip);
            converterInstallStatus = "Installing FFmpeg...";
            Path ffmpeg = extractFfmpegExecutable(zip, tools);
            writeConverterSourceNote(tools, uri);
            // The final status depends on the extracted file existing and being non-empty, not
            // only on the absence of exceptions.
            converterInstallStatus = Files.isRegularFile(ffmpeg) && Files.size(ffmpeg) > 0L
                    ? "Converter installed"
                    : "Install failed - open Help";
        } catch (IOException | RuntimeException e) {
            converterInstallStatus = "Install failed - open Help";
        } finally {
            if (zip != null) {
                try {
                    Files.deleteIfExists(zip);
                } catch (IOException ignored) {
                }
            }
            converterInstallRunning = false;
        }
    }

    /**
     * Any os.arch value containing aarch64 or arm64 gets the ARM64 build; every other value gets
     * the x64 build.
     */
    private static URI windowsConverterDownloadUri() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            return URI.create(WINDOWS_FFMPEG_ARM64_ZIP);
        }
        return URI.create(WINDOWS_FFMPEG_X64_ZIP);
    }

    /**
     * Allows 15 s to connect and 60 s between reads, and streams the body to disk in 64 KiB
     * chunks.
     */
    private static void downloadConverterZip(URI uri, Path output) throws IOException {
        URLConnection connection = uri.toURL().openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", "Overtune Minecraft Mod");

        long size = connection.getContentLengthLong();
        long downloaded = 0L;
        long nextStatusAt = 0L;
        try (InputStream input = connection.getInputStream();
             OutputStream file = Files.newOutputStream(output)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                file.write(buffer, 0, read);
                downloaded += read;
                // Update the progress text roughly every 2 MB
                if (size > 0L && downloaded >= nextStatusAt) {
                    // The first read always updates the status because nextStatusAt starts at 0.
                    // For example, 3,000,000 of 80,000,000 bytes gives 3.75, which rounds to 4%.
                    // The value is capped at 99 so 100% never shows before extraction. With no
                    // Content-Length, size is -1 and no percentage is shown.
                    int pct = (int) Math.min(99L, Math.round((downloaded * 100.0F) / size));
                    converterInstallStatus = "Downloading FFmpeg " + pct + "%";
                    nextStatusAt = downloaded + 2_000_000L;
                }
            }
        }
    }

    /**
     * Takes the first non-directory entry named ffmpeg.exe at the archive root, in a root bin/
     * folder, or in any .../bin/ folder, compared case-insensitively. It is written to a fixed
     * staging name and moved over ffmpeg.exe only after a non-empty copy, so an existing
     * ffmpeg.exe survives a bad archive.
     */
    private static Path extractFfmpegExecutable(Path zip, Path tools) throws IOException {
        Path staged = tools.resolve("ffmpeg.exe.download");
        Files.deleteIfExists(staged);
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
                if (!entry.isDirectory() && (name.endsWith("/bin/ffmpeg.exe") || name.equals("bin/ffmpeg.exe") || name.equals("ffmpeg.exe"))) {
                    // Reading from a ZipInputStream stops at the end of the current entry, so this
                    // copies exactly one file.
                    Files.copy(input, staged, StandardCopyOption.REPLACE_EXISTING);
                    break;
                }
                input.closeEntry();
            }
        }
        if (!Files.isRegularFile(staged) || Files.size(staged) <= 0L) {
            Files.deleteIfExists(staged);
            throw new IOException("ffmpeg.exe missing from archive");
        }

        Path ffmpeg = tools.resolve("ffmpeg.exe");
        Files.move(staged, ffmpeg, StandardCopyOption.REPLACE_EXISTING);
        return ffmpeg;
    }

    /**
     * Overwritten on every install so it names the URL actually used.
     */
    private static void writeConverterSourceNote(Path tools, URI uri) throws IOException {
        Files.writeString(tools.resolve("FFMPEG_SOURCE.txt"), """
                Overtune Converter
                
                This folder contains ffmpeg.exe used only to convert imported audio into Ogg Vorbis files that Minecraft can play.
                
                Source:
                %s
                
                Build project:
                %s
                
                FFmpeg is a third-party open source project. Overtune does not modify FFmpeg.
                """.formatted(uri, BTBN_PROJECT_URL), StandardCharsets.UTF_8);
    }

    /**
     * Falls back to the epoch when the timestamp cannot be read.
     */
    private static Instant modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toInstant();
        } catch (IOException ignored) {
            return Instant.EPOCH;
        }
    }

    /**
     * The arguments overwrite the output, drop any video stream, copy metadata from the input,
     * force stereo at 48 kHz and use Vorbis quality 5. Output is discarded so a full pipe cannot
     * block waitFor. Success requires exit code 0 and an output that passes the same playable
     * check used by scanning. An interrupt restores the thread's flag and counts as failure.
     */
    private static boolean runFfmpeg(Path ffmpeg, Path input, Path output, String codec) {
        try {
            Files.deleteIfExists(output);
            Process process = new ProcessBuilder(
                    ffmpeg.toString(),
                    "-y",
                    "-hide_banner",
                    "-loglevel", "error",
                    "-i", input.toString(),
                    "-vn",
                    "-map_metadata", "0",
                    "-ac", "2",
                    "-ar", "48000",
                    "-c:a", codec,
                    "-q:a", "5",
                    output.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            boolean succeeded = process.waitFor() == 0;
            return succeeded
                    && Files.exists(output)
                    && Files.size(output) > 0L
                    && isMinecraftPlayableOgg(output, audioKind(output));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The search order is the two environment variables, then the mod's own folders (tools, import
     * root, config), then common install locations for the OS, then PATH. The first regular file
     * found wins; whether it is executable is not checked.
     */
    private static Optional<Path> findFfmpeg() {
        for (String envName : List.of("OVERTUNE_FFMPEG", "FFMPEG_PATH")) {
            String value = System.getenv(envName);
            if (value == null || value.isBlank()) {
                continue;
            }
            Path path = Path.of(value.trim());
            if (Files.isRegularFile(path)) {
                return Optional.of(path);
            }
        }

        List<Path> candidates = new ArrayList<>();
        // The executable name is chosen by OS, so the Windows download target and the lookup use
        // the same name.
        String executable = isWindows() ? "ffmpeg.exe" : "ffmpeg";
        candidates.add(toolsFolder().resolve(executable));
        candidates.add(importFolder().resolve(executable));
        candidates.add(FabricLoader.getInstance().getConfigDir().resolve("overtune").resolve(executable));

        if (isWindows()) {
            candidates.add(Path.of("C:/Program Files/ffmpeg/bin/ffmpeg.exe"));
            candidates.add(Path.of("C:/Program Files (x86)/ffmpeg/bin/ffmpeg.exe"));
            candidates.add(Path.of("C:/ffmpeg/bin/ffmpeg.exe"));
            candidates.add(Path.of("C:/ProgramData/chocolatey/bin/ffmpeg.exe"));
            String home = System.getProperty("user.home");
            if (home != null && !home.isBlank()) {
                candidates.add(Path.of(home, "scoop", "shims", "ffmpeg.exe"));
            }
        } else {
            candidates.add(Path.of("/usr/bin/ffmpeg"));
            candidates.add(Path.of("/usr/local/bin/ffmpeg"));
            candidates.add(Path.of("/opt/homebrew/bin/ffmpeg"));
        }

        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return Optional.of(candidate);
            }
        }
        return findExecutableOnPath(executable);
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Entries are checked in PATH order. An empty entry resolves the name against the working
     * directory.
     */
    private static Optional<Path> findExecutableOnPath(String name) {
        String path = System.getenv("PATH");
        if (path == null || path.isBlank()) {
            return Optional.empty();
        }
        for (String entry : path.split(File.pathSeparator)) {
            Path candidate = Path.of(entry, name);
            if (Files.isRegularFile(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Uses the same desktop-then-launcher fallback as openImportFolder, and likewise returns true
     * once a launcher process starts.
     */
    private static boolean openPath(Path path) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(path.toFile());
                return true;
            }
        } catch (IOException | RuntimeException ignored) {
        }

        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                new ProcessBuilder("explorer.exe", path.toString()).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", path.toString()).start();
            } else {
                new ProcessBuilder("xdg-open", path.toString()).start();
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * remove() makes the offset one-shot. When no offset was stored, 0 is returned, meaning play
     * from the start.
     */
    private static float consumeImportedStreamStart(Identifier resourceId) {
        Float seconds = importedStreamStartSeconds.remove(streamKey(resourceId));
        return seconds == null ? 0.0F : seconds;
    }

    // Maps both "ns:imported/x" and "ns:sounds/imported/x.ogg" to the same key
    private static String streamKey(Identifier id) {
        // For example, "overtune:sounds/imported/song.ogg" becomes "overtune:imported/song". A
        // null id maps to "", which no stored key can equal because startImportedStreamAt rejects
        // null ids.
        if (id == null) {
            return "";
        }
        String path = id.getPath();
        if (path.startsWith("sounds/")) {
            path = path.substring("sounds/".length());
        }
        if (path.endsWith(".ogg")) {
            path = path.substring(0, path.length() - ".ogg".length());
        }
        return id.getNamespace() + ":" + path;
    }

    /**
     * On success the caller owns the open stream. If skipping fails, the stream is closed before
     * the exception propagates. IOExceptions are wrapped so the async future completes
     * exceptionally.
     */
    private static AudioStream loadAudioStream(Path file, float startSeconds) {
        try {
            JOrbisAudioStream stream = new JOrbisAudioStream(Files.newInputStream(file));
            try {
                skipDecodedSeconds(stream, startSeconds);
                return stream;
            } catch (IOException | RuntimeException e) {
                stream.close();
                throw e;
            }
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }

    // Seeks by decoding and discarding PCM data up to the requested position
    private static void skipDecodedSeconds(AudioStream stream, float seconds) throws IOException {
        // When the format reports no frame size, 16-bit samples (channels × 2 bytes) are assumed.
        // For example, 10 s at 48,000 Hz stereo with 4-byte frames skips 1,920,000 bytes in reads
        // of up to 131,072. The loop stops early at end of stream, so seeking past the end gives a
        // stream that is already finished.
        if (seconds <= 0.05F) {
            return;
        }
        AudioFormat format = stream.getFormat();
        int frameSize = format.getFrameSize() > 0 ? format.getFrameSize() : Math.max(1, format.getChannels() * 2);
        float frameRate = format.getFrameRate() > 0.0F ? format.getFrameRate() : format.getSampleRate();
        if (frameRate <= 0.0F) {
            return;
        }

        long bytesToSkip = Math.max(0L, (long) (seconds * frameRate * frameSize));
        while (bytesToSkip > 0L) {
            int request = (int) Math.min(bytesToSkip, 131072L);
            ByteBuffer skipped = stream.read(request);
            if (skipped == null || !skipped.hasRemaining()) {
                return;
            }
            bytesToSkip -= skipped.remaining();
        }
    }

    /**
     * Decodes the entire file into memory. This suits short sounds but costs memory for long
     * tracks.
     */
    private static SoundBuffer loadSoundBuffer(Path file) {
        try (InputStream input = Files.newInputStream(file);
             JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
            ByteBuffer data = stream.readAll();
            return new SoundBuffer(data, stream.getFormat());
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }

    /**
     * Accepts only "overtune:sounds/imported/<slug>.ogg"; for example,
     * "sounds/imported/song_2.ogg" gives the slug "song_2". It rescans the folder and rebuilds
     * slugs on every lookup, so the slug resolves to the same file that loadImportedTracks used
     * only while the playable set is unchanged.
     */
    private static Path fileForSoundResource(Identifier resourceId) {
        if (!NAMESPACE.equals(resourceId.getNamespace())) {
            return null;
        }

        String path = resourceId.getPath();
        String prefix = "sounds/" + IMPORT_ROOT + "/";
        if (!path.startsWith(prefix) || !path.endsWith(".ogg")) {
            return null;
        }

        String slug = path.substring(prefix.length(), path.length() - ".ogg".length());
        Map<Path, String> slugs = slugsFor(scanFiles().stream().filter(ImportFile::playable).toList());
        for (Map.Entry<Path, String> entry : slugs.entrySet()) {
            if (entry.getValue().equals(slug)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Tries three normalized keys in order: the bare file name, the sound path and the full id.
     * For "Kyoto.ogg" with id "overtune:imported/kyoto", all three reduce to "kyoto". The
     * file-name key ignores the subfolder, while the id keys carry any "_2" suffix from slugsFor.
     */
    private static ImportedMetadata metadataFor(Path file, Identifier soundPath, Map<String, ImportedMetadata> manifest) {
        List<String> keys = List.of(
                normalizeManifestPath(file.getFileName().toString()),
                normalizeManifestPath(soundPath.getPath()),
                normalizeManifestPath(soundPath.toString())
        );
        for (String key : keys) {
            ImportedMetadata metadata = manifest.get(key);
            if (metadata != null) {
                return withCalculatedDuration(file, metadata);
            }
        }
        return withCalculatedDuration(file, defaultMetadata(file));
    }

    /**
     * A file is decoded only when neither the manifest nor the built-in table gave a positive
     * duration. If decoding fails, 200 s is used.
     */
    private static ImportedMetadata withCalculatedDuration(Path file, ImportedMetadata metadata) {
        if (metadata.durationSeconds() > 0) {
            return metadata;
        }
        return new ImportedMetadata(
                metadata.title(),
                metadata.artist(),
                metadata.album(),
                readOggDuration(file, 200),
                metadata.coverKey()
        );
    }

    /**
     * The base name is slugified before the table lookup, so "Moog City.ogg" finds the "moog_city"
     * entry. Unknown names get a prettified title and "Imported" labels, with duration 0 so it is
     * computed later.
     */
    private static ImportedMetadata defaultMetadata(Path file) {
        String base = withoutExtension(file.getFileName().toString());
        String key = sanitizeSlug(base);
        ImportedMetadata known = knownC418Metadata(key);
        if (known != null) {
            return known;
        }
        return new ImportedMetadata(prettify(base), "Imported", "Imported Songs", 0, "Imported Songs");
    }

    /**
     * sanitizeSlug keeps dots, so a second lookup with dots turned into underscores lets, for
     * example, "moog.city" match "moog_city".
     */
    private static ImportedMetadata knownC418Metadata(String key) {
        Map<String, ImportedMetadata> metadata = knownC418Tracks();
        ImportedMetadata direct = metadata.get(key);
        if (direct != null) {
            return direct;
        }
        return metadata.get(key.replace(".", "_"));
    }

    /**
     * Built fresh on every call. Durations are in seconds, and putKnown also registers each key
     * with hyphens and with spaces.
     */
    private static Map<String, ImportedMetadata> knownC418Tracks() {
        Map<String, ImportedMetadata> map = new HashMap<>();
        alpha(map, "key", "Key", 65);
        alpha(map, "door", "Door", 111);
        alpha(map, "subwoofer_lullaby", "Subwoofer Lullaby", 208);
        alpha(map, "death", "Death", 41);
        alpha(map, "living_mice", "Living Mice", 177);
        alpha(map, "moog_city", "Moog City", 160);
        alpha(map, "haggstrom", "Haggstrom", 204);
        alpha(map, "minecraft", "Minecraft", 254);
        alpha(map, "oxygene", "Oxygene", 65);
        alpha(map, "equinoxe", "Equinoxe", 114);
        alpha(map, "mice_on_venus", "Mice on Venus", 281);
        alpha(map, "dry_hands", "Dry Hands", 68);
        alpha(map, "wet_hands", "Wet Hands", 90);
        alpha(map, "clark", "Clark", 191);
        alpha(map, "chris", "Chris", 87);
        alpha(map, "thirteen", "Thirteen", 176);
        alpha(map, "excuse", "Excuse", 124);
        alpha(map, "sweden", "Sweden", 215);
        alpha(map, "cat", "Cat", 186);
        alpha(map, "dog", "Dog", 145);
        alpha(map, "danny", "Danny", 254);
        alpha(map, "beginning", "Beginning", 102);
        alpha(map, "droopy_likes_ricochet", "Droopy Likes Ricochet", 96);
        alpha(map, "droopy_likes_your_face", "Droopy Likes Your Face", 116);
        beta(map, "ki", "Ki", 92);
        beta(map, "alpha", "Alpha", 603);
        beta(map, "dead_voxel", "Dead Voxel", 296);
        beta(map, "blind_spots", "Blind Spots", 332);
        beta(map, "flake", "Flake", 170);
        beta(map, "moog_city_2", "Moog City 2", 180);
        beta(map, "concrete_halls", "Concrete Halls", 254);
        beta(map, "biome_fest", "Biome Fest", 378);
        beta(map, "mutation", "Mutation", 185);
        beta(map, "haunt_muskie", "Haunt Muskie", 361);
        beta(map, "warmth", "Warmth", 239);
        beta(map, "floating_trees", "Floating Trees", 244);
        beta(map, "aria_math", "Aria Math", 310);
        beta(map, "kyoto", "Kyoto", 249);
        beta(map, "ballad_of_the_cats", "Ballad of the Cats", 275);
        beta(map, "taswell", "Taswell", 515);
        beta(map, "beginning_2", "Beginning 2", 176);
        beta(map, "dreiton", "Dreiton", 497);
        beta(map, "the_end", "The End", 904);
        beta(map, "chirp", "Chirp", 186);
        beta(map, "wait", "Wait", 234);
        beta(map, "mellohi", "Mellohi", 98);
        beta(map, "stal", "Stal", 152);
        beta(map, "strad", "Strad", 188);
        beta(map, "eleven", "Eleven", 71);
        beta(map, "11", "Eleven", 71);
        beta(map, "ward", "Ward", 250);
        beta(map, "mall", "Mall", 198);
        beta(map, "blocks", "Blocks", 343);
        beta(map, "far", "Far", 192);
        beta(map, "intro", "Intro", 276);
        return map;
    }

    private static void alpha(Map<String, ImportedMetadata> map, String key, String title, int seconds) {
        putKnown(map, key, title, "Minecraft Volume Alpha", seconds);
    }

    private static void beta(Map<String, ImportedMetadata> map, String key, String title, int seconds) {
        putKnown(map, key, title, "Minecraft Volume Beta", seconds);
    }

    /**
     * The same metadata instance is stored under three spellings of the key, and the album name is
     * reused as the cover key.
     */
    private static void putKnown(Map<String, ImportedMetadata> map, String key, String title, String album, int seconds) {
        ImportedMetadata metadata = new ImportedMetadata(title, "C418", album, seconds, album);
        map.put(key, metadata);
        map.put(key.replace('_', '-'), metadata);
        map.put(key.replace('_', ' '), metadata);
    }

    /**
     * Files over 80,000,000 bytes are not decoded and get the fallback. Otherwise the whole file
     * is decoded and its length converted to seconds. For example, 19,200,000 bytes with 4-byte
     * frames at 48,000 Hz is 19,200,000 / 4 / 48,000 = 100 s. The result is at least 1.
     */
    private static int readOggDuration(Path file, int fallback) {
        try {
            if (Files.size(file) > 80_000_000L) {
                return fallback;
            }
        } catch (IOException ignored) {
            return fallback;
        }

        try (InputStream input = Files.newInputStream(file);
             JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
            ByteBuffer data = stream.readAll();
            AudioFormat format = stream.getFormat();
            int frameSize = format.getFrameSize() > 0 ? format.getFrameSize() : Math.max(1, format.getChannels() * 2);
            float frameRate = format.getFrameRate() > 0.0F ? format.getFrameRate() : format.getSampleRate();
            if (frameRate <= 0.0F) {
                return fallback;
            }
            return Math.max(1, Math.round((float) data.limit() / frameSize / frameRate));
        } catch (IOException | RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Each track object is keyed by its normalized file path, and a later entry with the same key
     * replaces an earlier one. Missing fields fall back to names derived from the file. Any parse
     * or shape error is swallowed, and the entries read before it are kept.
     */
    private static Map<String, ImportedMetadata> loadManifest() {
        Path manifest = ensureImportFolder().resolve("overtune_tracks.json");
        Map<String, ImportedMetadata> metadata = new HashMap<>();
        if (!Files.exists(manifest)) {
            return metadata;
        }

        try (BufferedReader reader = Files.newBufferedReader(manifest, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray tracks = root.getAsJsonArray("tracks");
            if (tracks == null) {
                return metadata;
            }

            for (JsonElement element : tracks) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject obj = element.getAsJsonObject();
                // The file reference is taken from "file", then "path", then "sound"; entries
                // without any of these are skipped.
                String file = firstString(obj, "file", "path", "sound");
                if (file == null || file.isBlank()) {
                    continue;
                }
                String normalized = normalizeManifestPath(file);
                ImportedMetadata fallback = defaultManifestMetadata(file);
                metadata.put(normalized, new ImportedMetadata(
                        stringOr(obj, "title", fallback.title()),
                        stringOr(obj, "artist", fallback.artist()),
                        stringOr(obj, "album", fallback.album()),
                        durationOr(obj, fallback.durationSeconds()),
                        stringOr(obj, "cover", fallback.coverKey())
                ));
            }
        } catch (IOException | RuntimeException ignored) {
        }

        return metadata;
    }

    /**
     * Only the last path segment is used for the title. Duration 0 marks it unknown so that
     * withCalculatedDuration decodes the file.
     */
    private static ImportedMetadata defaultManifestMetadata(String file) {
        String base = withoutExtension(file.replace('\\', '/'));
        int slash = base.lastIndexOf('/');
        if (slash >= 0) {
            base = base.substring(slash + 1);
        }
        return new ImportedMetadata(prettify(base), "Imported", "Imported Songs", 0, "Imported Songs");
    }

    // Duplicate base names get a numeric suffix ("name_2", "name_3", ...)
    private static Map<Path, String> slugsFor(List<ImportFile> files) {
        // Files are sorted by case-sensitive relative name, so numbering depends only on the set
        // of names. Subfolders are dropped by withoutExtension, so "a/song.ogg" and "song.ogg"
        // collide: "a/song.ogg" sorts first and gets "song", and "song.ogg" gets "song_2".
        Map<Path, String> slugs = new LinkedHashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (ImportFile file : files.stream().sorted(Comparator.comparing(ImportFile::name)).toList()) {
            String base = sanitizeSlug(withoutExtension(file.name()));
            int count = seen.merge(base, 1, Integer::sum);
            slugs.put(file.path(), count == 1 ? base : base + "_" + count);
        }
        return slugs;
    }

    /**
     * For example, "My Song (Live)" becomes "my_song_live": runs of other characters become one
     * underscore, and leading and trailing underscores are trimmed. Dots and hyphens are kept. An
     * empty result becomes "track".
     */
    private static String sanitizeSlug(String value) {
        String slug = value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "_")
                .replaceAll("^_+|_+$", "");
        return slug.isBlank() ? "track" : slug;
    }

    private static String extension(Path file) {
        return extension(file.getFileName().toString());
    }

    /**
     * For .ogg files, the first 4096 bytes are read as Latin-1 and searched for codec markers,
     * with Vorbis checked first. Other extensions are labelled by extension alone without reading
     * the file.
     */
    private static String audioKind(Path file) {
        String ext = extension(file);
        if ("ogg".equals(ext)) {
            String marker = headerAscii(file, 4096).toLowerCase(Locale.ROOT);
            if (marker.contains("vorbis")) {
                return "Ogg Vorbis";
            }
            if (marker.contains("opushead")) {
                return "Ogg Opus";
            }
            if (marker.contains("flac")) {
                return "Ogg FLAC";
            }
            return "Ogg";
        }
        if ("flac".equals(ext)) {
            return "FLAC";
        }
        if ("mp3".equals(ext)) {
            return "MP3";
        }
        if ("wav".equals(ext)) {
            return "WAV";
        }
        if ("m4a".equals(ext)) {
            return "M4A";
        }
        if ("aac".equals(ext)) {
            return "AAC";
        }
        return ext.toUpperCase(Locale.ROOT);
    }

    /**
     * The file must be labelled "Ogg Vorbis", open as a JOrbisAudioStream, have 1 or 2 channels,
     * and report 16-bit or unspecified sample size. Any failure to open or read counts as not
     * playable.
     */
    private static boolean isMinecraftPlayableOgg(Path file, String kind) {
        if (!"Ogg Vorbis".equals(kind)) {
            return false;
        }
        try (InputStream input = Files.newInputStream(file);
             JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
            AudioFormat format = stream.getFormat();
            int channels = format.getChannels();
            int bits = format.getSampleSizeInBits();
            return channels >= 1 && channels <= 2 && (bits <= 0 || bits == 16);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Latin-1 maps each byte to exactly one char, so binary data never fails to decode. A read
     * error returns "", which audioKind labels plain "Ogg", and that is not playable.
     */
    private static String headerAscii(Path file, int maxBytes) {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] bytes = in.readNBytes(maxBytes);
            return new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Uses the last dot: "a.tar.gz" gives "gz", and a name with no dot gives "".
     */
    private static String extension(String file) {
        int dot = file.lastIndexOf('.');
        return dot >= 0 ? file.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Splits only on '/', so callers pass forward-slash names. For example, "sub/Song.v2.ogg"
     * becomes "Song.v2".
     */
    private static String withoutExtension(String file) {
        int slash = file.lastIndexOf('/');
        String name = slash >= 0 ? file.substring(slash + 1) : file;
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /**
     * Underscores and hyphens become word breaks, and each word's first letter is upper-cased
     * while the rest is kept. For example, "moog_city-2" becomes "Moog City 2". An empty result
     * becomes "Imported Track".
     */
    private static String prettify(String value) {
        String[] parts = value.replace('_', ' ').replace('-', ' ').trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return out.isEmpty() ? "Imported Track" : out.toString();
    }

    /**
     * For example, "overtune:Sounds/Imported/Kyoto.OGG" is lowercased, loses "overtune:",
     * "sounds/" and "imported/", then loses ".ogg", leaving "kyoto". Only one recognized extension
     * is stripped. Names are lowercased but not slugified, so "My Song.ogg" keys as "my song".
     */
    private static String normalizeManifestPath(String value) {
        String normalized = value == null ? "" : value.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        int namespace = normalized.indexOf(':');
        if (namespace >= 0) {
            normalized = normalized.substring(namespace + 1);
        }
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.startsWith("sounds/")) {
            normalized = normalized.substring("sounds/".length());
        }
        if (normalized.startsWith(IMPORT_ROOT + "/")) {
            normalized = normalized.substring((IMPORT_ROOT + "/").length());
        }
        if (normalized.endsWith(".ogg") || normalized.endsWith(".mp3") || normalized.endsWith(".flac")
                || normalized.endsWith(".wav") || normalized.endsWith(".m4a") || normalized.endsWith(".aac")) {
            normalized = normalized.substring(0, normalized.lastIndexOf('.'));
        }
        return normalized;
    }

    /**
     * Returns the first key whose value is a non-blank primitive, or null if none is.
     */
    private static String firstString(JsonObject obj, String... keys) {
        for (String key : keys) {
            String value = stringOr(obj, key, null);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Objects, arrays and JSON null fall back. Numbers and booleans are returned as their string
     * form. Blank strings fall back, and other values are trimmed.
     */
    private static String stringOr(JsonObject obj, String key, String fallback) {
        JsonElement element = obj.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        String value = element.getAsString();
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    // Accepts a number of seconds, a numeric string, or "m:ss"
    private static int durationOr(JsonObject obj, int fallback) {
        // For example, "4:09" gives 249 and "90" gives 90. Values of 0 or less are raised to 1,
        // and a fractional number is truncated by getAsInt. Only the first colon splits, so
        // "1:02:03" fails to parse and returns the fallback.
        JsonElement element = obj.get("duration");
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            if (element.getAsJsonPrimitive().isNumber()) {
                return Math.max(1, element.getAsInt());
            }
            String value = element.getAsString().trim();
            if (!value.contains(":")) {
                return Math.max(1, Integer.parseInt(value));
            }
            String[] parts = value.split(":", 2);
            return Math.max(1, Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim()));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Written only when missing, so user edits are kept.
     */
    private static void writeReadme(Path folder) throws IOException {
        Path readme = folder.resolve("README.txt");
        if (Files.exists(readme)) {
            return;
        }
        Files.writeString(readme, """
                Overtune Imports
                
                Drop song files in this folder, then open Overtune > Import Songs > Rescan.
                
                Ready-to-play format:
                - .ogg / Ogg Vorbis
                
                Recognized but needs conversion before Minecraft can play it:
                - Ogg FLAC / Ogg Opus
                - .mp3
                - .flac
                - .wav
                - .m4a / .aac
                
                Use Overtune > Import Songs > Convert to create playable Vorbis copies.
                Optional metadata goes in overtune_tracks.json.
                """, StandardCharsets.UTF_8);
    }

    /**
     * Unlike the other two files, this one is overwritten every time the import folder is ensured.
     */
    private static void writeFfmpegHelp(Path folder) throws IOException {
        Path help = folder.resolve("FFMPEG_INSTALL.txt");
        Files.writeString(help, """
                Overtune FFmpeg Setup
                
                Overtune can play Ogg Vorbis files directly. To convert MP3, FLAC, WAV, M4A, AAC, Ogg FLAC, or Ogg Opus into playable Ogg Vorbis, install FFmpeg.
                
                Easiest option on Windows:
                1. Open Overtune > Import Songs.
                2. Press Install.
                3. When it says "Converter installed", press Convert.
                
                Manual Windows fallback:
                1. Download the normal ZIP for your PC:
                   x64: %s
                   ARM64: %s
                2. Open the ZIP and drag bin/ffmpeg.exe into this folder:
                   overtune-imports/tools
                3. Restart Minecraft or reopen Overtune, then press Convert.
                
                macOS/Linux:
                - Put ffmpeg in overtune-imports/tools, or install FFmpeg through your normal app/package manager.
                - macOS: brew install ffmpeg
                - Linux: install ffmpeg from your distribution package manager
                
                Advanced:
                - Set OVERTUNE_FFMPEG or FFMPEG_PATH to the full ffmpeg executable path.
                """.formatted(WINDOWS_FFMPEG_X64_ZIP, WINDOWS_FFMPEG_ARM64_ZIP), StandardCharsets.UTF_8);
    }

    /**
     * Written only when missing. loadManifest reads it like any user manifest, so its sample entry
     * applies to a file named kyoto.ogg.
     */
    private static void writeManifestExample(Path folder) throws IOException {
        Path manifest = folder.resolve("overtune_tracks.json");
        if (Files.exists(manifest)) {
            return;
        }
        Files.writeString(manifest, """
                {
                  "tracks": [
                    {
                      "file": "kyoto.ogg",
                      "title": "Kyoto",
                      "artist": "C418",
                      "album": "Minecraft Volume Beta",
                      "duration": "4:09",
                      "cover": "Minecraft Volume Beta"
                    }
                  ]
                }
                """, StandardCharsets.UTF_8);
    }

    /**
     * name is the path relative to the import folder, using '/'. extension is lowercase. status()
     * gives "Ready" or "Convert" followed by the detected kind.
     */
    public record ImportFile(Path path, String name, String extension, boolean playable, String kind) {
        public String status() {
            return playable ? "Ready" : "Convert " + kind;
        }
    }

    /**
     * A durationSeconds of 0 means the duration is unknown and should be computed from the file.
     */
    private record ImportedMetadata(String title, String artist, String album, int durationSeconds, String coverKey) {
    }
}
