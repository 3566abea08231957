/*
 * Plain JUnit tests of UpdateVersions, which compares map archive names of the form
 * metro-vMAJOR.MINOR with an optional .PATCH before .zip, and takes the file name from a URL.
 */
package app.map.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateVersionsTest {
    @Test
    fun newerVersionComparesMinorThenPatch() {
        // The minor number decides first. A patch only matters when the minors are equal, and a
        // name without a patch counts as older than the same minor with one.
        assertTrue(UpdateVersions.isNewerVersion("metro-v4.13.zip", "metro-v4.12.zip"))
        assertFalse(UpdateVersions.isNewerVersion("metro-v4.11.zip", "metro-v4.12.zip"))
        assertTrue(UpdateVersions.isNewerVersion("metro-v4.12.1.zip", "metro-v4.12.zip"))
        assertFalse(UpdateVersions.isNewerVersion("metro-v4.12.zip", "metro-v4.12.1.zip"))
        assertTrue(UpdateVersions.isNewerVersion("metro-v4.12.3.zip", "metro-v4.12.2.zip"))
        assertFalse(UpdateVersions.isNewerVersion("metro-v4.12.zip", "metro-v4.12.zip"))
    }

    @Test
    fun invalidAndNullNames() {
        // Two nulls count as newer, but a null new name never beats a real old one.
        assertTrue(UpdateVersions.isNewerVersion(null, null))
        assertFalse(UpdateVersions.isNewerVersion(null, "metro-v4.12.zip"))
        // A different major version is refused rather than counted as newer.
        assertFalse(UpdateVersions.isNewerVersion("metro-v5.1.zip", "metro-v4.12.zip"))
        // When the old name does not parse, any valid new name wins.
        assertTrue(UpdateVersions.isNewerVersion("metro-v4.1.zip", "old.zip"))
        assertFalse(UpdateVersions.isPatchVersion("metro-v4.1.zip"))
    }

    @Test
    fun remoteFilenameIsTheLastSegment() {
        // The query string is dropped, and a URL ending in a slash has no file name.
        assertEquals("metro-v4.12.zip", UpdateVersions.getRemoteFilename("http://localhost/maps/metro-v4.12.zip?x=1"))
        assertNull(UpdateVersions.getRemoteFilename("http://localhost/"))
    }
}
