/*
 * Checks ChampionCatalog's fallback order using a fake HTTP getter, an in-memory asset source and
 * temporary cache folders. load takes the newest version listed online and caches its champion
 * list. When offline it reads the newest cached version; with no cache it uses the bundled assets;
 * with none of these it throws IOException. Icons follow the same kind of chain, and version
 * strings compare as numbers, part by part.
 */
package eltanor.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException

class ChampionCatalogTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val base = ChampionCatalog.BASE
    /**
     * Builds a champion list in which each name is both the id and the display name under "data".
     */
    private fun json(vararg names: String) =
        """{"data": {${names.joinToString(",") { """"$it": {"id": "$it", "name": "$it"}""" }}}}""".toByteArray()

    /** The data server, as far as a test needs it; [online] false fails every request. */
    private class Server(val files: MutableMap<String, ByteArray>) : HttpGet {
        var online = true
        val asked = ArrayList<String>()
        override fun get(url: String): ByteArray {
            asked += url
            if (!online) throw IOException("sin red")
            return files[url] ?: throw IOException("HTTP 404 en $url")
        }
    }

    private val server = Server(
        mutableMapOf(
            "$base/api/versions.json" to """["16.10.1", "16.9.1"]""".toByteArray(),
            "$base/cdn/16.10.1/data/es_MX/champion.json" to json("Zed", "Ahri"),
            "$base/cdn/16.10.1/img/champion/Ahri.png" to byteArrayOf(1),
        ),
    )
    /**
     * Looks assets up by name and returns null for any name it does not hold.
     */
    private val bundle = AssetSource {
        mapOf(
            "champions/champion.json" to json("Amumu"),
            "champions/version.txt" to "15.1.1\n".toByteArray(),
            "champions/icons/Amumu.png" to byteArrayOf(3),
        )[it]
    }

    @Test
    fun listComesOnlineThenFromTheNewestCacheThenFromTheBundle() {
        val cache = tmp.newFolder()
        val online = ChampionCatalog(cache, bundle, server)
        // The list is returned in name order, and its champion file is written into the cache.
        assertEquals(listOf("Ahri", "Zed"), online.load().map { it.name })
        assertEquals("online" to "16.10.1", online.source to online.version)
        assertTrue(File(cache, "ddragon/16.10.1/champion_es_MX.json").isFile)

        // An older cached version with a different list; the offline load must still pick the
        // newer cached version.
        File(cache, "ddragon/16.9.1").mkdirs()
        File(cache, "ddragon/16.9.1/champion_es_MX.json").writeBytes(json("Old"))
        server.online = false
        val offline = ChampionCatalog(cache, bundle, server)
        assertEquals(listOf("Ahri", "Zed"), offline.load().map { it.name })
        assertEquals("caché" to "16.10.1", offline.source to offline.version)

        val fresh = ChampionCatalog(tmp.newFolder(), bundle, server)
        // An empty cache while offline falls back to the bundle, and the version comes from
        // version.txt with its trailing newline removed.
        assertEquals(listOf("Amumu"), fresh.load().map { it.name })
        assertEquals("incluido" to "15.1.1", fresh.source to fresh.version)

        // No bundle, no network and no cache: load throws IOException.
        assertTrue(runCatching { ChampionCatalog(tmp.newFolder(), null, server).load() }.exceptionOrNull() is IOException)
    }

    @Test
    fun iconsComeFromTheLoadedVersionTheNetworkAnyCacheThenTheBundle() {
        val cache = tmp.newFolder()
        val catalog = ChampionCatalog(cache, bundle, server)
        catalog.load()
        assertArrayEquals(byteArrayOf(1), catalog.iconBytes("Ahri"))
        // An icon fetched online is stored under the loaded version's icons folder.
        assertArrayEquals(byteArrayOf(1), File(cache, "ddragon/16.10.1/icons/Ahri.png").readBytes())

        server.online = false
        server.asked.clear()
        assertArrayEquals(byteArrayOf(1), catalog.iconBytes("Ahri"))
        // The second request is served from the cache without contacting the server.
        assertTrue(server.asked.isEmpty())
        // This icon exists only in the bundle.
        assertArrayEquals(byteArrayOf(3), catalog.iconBytes("Amumu"))
        // An icon found neither online nor in the cache nor in the bundle throws IOException.
        assertTrue(runCatching { catalog.iconBytes("Zed") }.exceptionOrNull() is IOException)
        // A name containing a path is refused with IllegalArgumentException.
        assertTrue(runCatching { catalog.iconBytes("../Ahri") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun versionsCompareByNumbers() {
        // 10 is greater than 9 as a number, although "1" sorts before "9" as text.
        assertTrue(ChampionCatalog.VERSION_ORDER.compare("16.10.1", "16.9.1") > 0)
        // A missing part counts as zero, so 16.9 equals 16.9.0.
        assertEquals(0, ChampionCatalog.VERSION_ORDER.compare("16.9", "16.9.0"))
    }
}
