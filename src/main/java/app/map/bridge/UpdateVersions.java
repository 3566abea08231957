/*
 * Checks map package file names made of a lowercase name, "-v4.", a minor number, an optional
 * patch number and ".zip", and decides whether one name is newer than the installed one.
 * getRemoteFilename takes such a name from the last path segment of a URL. isNewerVersion calls
 * isValidVersion and isPatchVersion to learn which numeric fields exist before parsing them.
 */
package app.map.bridge;

import java.net.URI;
import java.util.regex.Pattern;

public abstract class UpdateVersions {
    public static final Pattern patchPattern;
    public static final Pattern simplePattern;

    static {
        // Both patterns accept only major version 4, as in "tube-v4.12.zip" and
        // "tube-v4.12.3.zip".
        simplePattern = Pattern.compile("[a-z]+-v[4]\\.[0-9]+\\.zip");
        patchPattern = Pattern.compile("[a-z]+-v[4]\\.[0-9]+\\.[0-9]+\\.zip");
    }

    /**
     * Returns true when nothing is installed or the current name is invalid, and false when the
     * names are equal or the new one is invalid. Otherwise it compares major, minor and patch, and
     * the name parts before "-v" are never compared.
     */
    public static boolean isNewerVersion(String name, String current) {
        if (current == null) {
            return true;
        }
        if (name != null && name.equals(current)) {
            return false;
        }
        if (name == null || !isValidVersion(name)) {
            return false;
        }
        if (isValidVersion(name) && !isValidVersion(current)) {
            return true;
        }
        String[] prefix = name.split("\\.")[0].split("v");
        String[] currentPrefix = current.split("\\.")[0].split("v");
        // The major version follows the last "v"; the map name itself may contain one
        int major = Integer.parseInt(prefix[prefix.length - 1]);
        int currentMajor = Integer.parseInt(currentPrefix[currentPrefix.length - 1]);
        if (major > currentMajor) {
            return true;
        }
        if (major < currentMajor) {
            return false;
        }
        // Example: "tube-v4.13.zip" against "tube-v4.12.3.zip" has equal majors and 13 > 12, so it
        // is newer.
        int minor = Integer.parseInt(name.split("\\.")[1]);
        int currentMinor = Integer.parseInt(current.split("\\.")[1]);
        if (minor > currentMinor) {
            return true;
        }
        if (minor < currentMinor) {
            return false;
        }
        if (!isPatchVersion(name) && !isPatchVersion(current)) {
            return false;
        }
        // With equal minors a patch build beats a plain one, so "tube-v4.12.1.zip" is newer than
        // "tube-v4.12.zip" but not the reverse.
        if (isPatchVersion(name) && !isPatchVersion(current)) {
            return true;
        }
        return isPatchVersion(name) && isPatchVersion(current) && Integer.parseInt(name.split("\\.")[2]) > Integer.parseInt(current.split("\\.")[2]);
    }

    public static String getRemoteFilename(String url) {
        try {
            String[] segments = new URI(url).getPath().split("/");
            // A path of just "/" splits into an empty array, so this returns null. A malformed
            // URI, or an opaque one whose path is null, throws, and the throwable is rethrown
            // unchanged.
            if (segments.length <= 0) {
                Logger.logError(UpdateVersions.class.getSimpleName(), "getRemoteFilenameFromUrl NULL");
                return null;
            }
            String filename = segments[segments.length - 1];
            Logger.logDebug(UpdateVersions.class.getSimpleName(), "getRemoteFilenameFromUrl name[" + filename + "]");
            return filename;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static boolean isPatchVersion(String name) {
        if (!isValidVersion(name)) {
            return false;
        }
        String[] split = name.split("\\.");
        // Only a name with four dot-separated parts (name-v4, minor, patch, zip) can be a patch
        // build.
        if (split.length == 4) {
            return split[2].matches("\\d+");
        }
        return false;
    }

    public static boolean isValidVersion(String name) {
        boolean valid = false;
        if (name == null) {
            return false;
        }
        if (!simplePattern.matcher(name).matches()) {
            if (!patchPattern.matcher(name).matches()) {
                return false;
            }
        }
        try {
            String[] split = name.split("\\.");
            // Once a pattern has matched, the minor part is always digits, so every matching name
            // is valid.
            if (split.length > 2) {
                if (split[1].matches("\\d+")) {
                    valid = true;
                }
            }
            return valid;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
