package app.map.bridge;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The map data files in the app's private "map" folder. A downloaded map package ("name-v4.N.zip")
 * is unpacked there by {@link #prepare}; the readers give a file's UTF-8 text, or null when the
 * folder has no such file.
 */
public final class MapFiles {
    private static final MapFiles instance = new MapFiles();

    public static MapFiles getInstance() {
        return instance;
    }

    public static File mapDir(Context context) {
        return context.getDir("map", Context.MODE_PRIVATE);
    }

    /** The first file below dir, subfolders included, whose name matches the pattern. */
    public static File findFile(File dir, Pattern namePattern) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File file : files) {
            if (file.isFile() && namePattern.matcher(file.getName()).matches()) return file;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                File found = findFile(file, namePattern);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** True when no map package is left to unpack. */
    public static boolean isPrepared(Context context) {
        return findFile(mapDir(context), Pattern.compile(".*\\.zip")) == null;
    }

    /** Unpacks every map package in the map folder into it, then removes the package. */
    public static void prepare(Context context) throws IOException {
        File dir = mapDir(context);
        File zip;
        while ((zip = findFile(dir, Pattern.compile(".*\\.zip"))) != null) {
            try (InputStream in = Files.newInputStream(zip.toPath())) {
                unzip(in, dir);
            }
            if (!zip.delete()) throw new IOException("cannot remove " + zip);
        }
    }

    /** Writes each entry of the archive below dir; gives the number of files written. */
    public static int unzip(InputStream archive, File dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(archive)) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            int files = 0;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) os.write(buffer, 0, n);
                }
                files++;
            }
            return files;
        }
    }

    public static String read(Context context, String name) throws IOException {
        File file = findFile(mapDir(context), Pattern.compile(Pattern.quote(name)));
        return file == null ? null : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static String readClusterGroups(Context context) throws IOException {
        return read(context, "networkGroupings.json");
    }

    public static String readIcons(Context context) throws IOException {
        return read(context, "icons.json");
    }

    public static String readPackage(Context context) throws IOException {
        return read(context, "package.json");
    }

    public static String readPois(Context context) throws IOException {
        return read(context, "pois.json");
    }

    public static String readTranslations(Context context) throws IOException {
        return read(context, "translations.json");
    }
}
