package app.geo.install

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.geo.GeoReleases
import app.dodo.dalnetro.geo.ProviderGeoException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The provider geodata store steps GeoMonitor runs: stage, commit with checked hashes, discard. */
@RunWith(RobolectricTestRunner::class)
class GeoStoreInitializerTest {
    private val scope = "5c".repeat(32)
    private val store = GeoStoreInitializer(ApplicationProvider.getApplicationContext<Context>(), 1)

    private fun manifest(ip: ByteArray, site: ByteArray, siteHash: String = GeoReleases.sha256(site)): String {
        fun entry(hash: String, size: Int) =
            JSONObject().put("sha256", hash).put("size", size).put("tags", JSONArray()).put("attributes", JSONObject())
        return JSONObject().put("schema", 1).put("source", "DoDo/provider-geodata").put("release", "provider-$scope")
            .put("files", JSONObject().put("geoip.dat", entry(GeoReleases.sha256(ip), ip.size)).put("geosite.dat", entry(siteHash, site.size)))
            .toString()
    }

    private fun stage(ip: ByteArray, site: ByteArray): String {
        val path = store.prepareStaging(scope, false, false)["stagingPath"] as String
        File(path, "geoip.dat").writeBytes(ip)
        File(path, "geosite.dat").writeBytes(site)
        return path
    }

    @Test
    fun checkedFilesBecomeTheScopeGenerationAndAWrongHashKeepsIt() {
        val ip = GeoReleases.geoip("private")
        val site = GeoReleases.geosite("provider", "example.org")
        val first = stage(ip, site)
        val saved = store.commitStaging(scope, first, manifest(ip, site))
        val generation = GeoReleases.sha256(ip) + "-" + GeoReleases.sha256(site)
        assertEquals(generation, saved["generation"])
        assertEquals(generation, store.getProviderStatus(scope)["generation"])
        assertTrue(File(store.getProviderStatus(scope)["activePath"] as String, "geosite.dat").readBytes().contentEquals(site))
        // The stored generation's files as GeoMonitor reads them back (GeoFileStore).
        val saved2 = app.dodo.dalnetro.geo.GeoFileStore.loadSavedFiles(store.providerDir(scope))
        assertEquals(listOf("geosite.dat", "geoip.dat"), saved2.keys.toList())
        assertEquals(site.size.toLong(), (saved2["geosite.dat"] as app.dodo.dalnetro.geo.SavedFileInfo).sizeBytes)
        store.discardStaging(scope, first)
        assertFalse(File(first).exists())

        // Files whose hash differs from the manifest are refused; the scope keeps its generation.
        val other = GeoReleases.geosite("provider", "example.net")
        val second = stage(ip, other)
        try {
            store.commitStaging(scope, second, manifest(ip, other, siteHash = "ab".repeat(32)))
            fail("wrong hash installed")
        } catch (e: ProviderGeoException) {
            assertEquals("geo_integrity", e.code)
        }
        assertEquals(generation, store.getProviderStatus(scope)["generation"])
        assertTrue(store.lastUpdatedFile(scope).path.endsWith("dodo-provider-geodata/$scope/provider-last-updated"))
    }

    @Test
    fun scopesThatAreNoHashAreRefused() {
        try {
            store.prepareStaging("../elsewhere", false, false)
            fail("bad scope staged")
        } catch (e: ProviderGeoException) {
            assertEquals("geo_scope_invalid", e.code)
        }
    }

    @Test
    fun theSameFilesWithNewTagsReplaceTheStoredManifest() {
        val ip = GeoReleases.geoip("private")
        val site = GeoReleases.geosite("provider", "example.org")
        store.commitStaging(scope, stage(ip, site), manifest(ip, site))
        val retagged = JSONObject(manifest(ip, site))
        retagged.getJSONObject("files").getJSONObject("geosite.dat").put("tags", JSONArray().put("provider"))
        store.commitStaging(scope, stage(ip, site), retagged.toString())
        val manifest = store.getProviderStatus(scope)["manifest"] as Map<*, *>
        assertEquals(listOf("provider"), ((manifest["files"] as Map<*, *>)["geosite.dat"] as Map<*, *>)["tags"])
    }
}
