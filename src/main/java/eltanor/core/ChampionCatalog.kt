package eltanor.core

import java.io.File
import java.io.IOException

/**
 * Catálogo de campeones de Riot Data Dragon.
 *
 * Cadena de resolución: **en línea → caché por versión → bundle**. En línea se
 * consulta `versions.json`, se usa la **versión más nueva** y se cachea su
 * `champion.json`.
 *
 * Cachea `ddragon/<versión>/champion_<locale>.json` e `icons/<Id>.png` por versión.
 */
class ChampionCatalog(
    private val cacheDir: File,
    private val bundled: AssetSource? = null,
    private val http: HttpGet = HttpGet.Default,
    private val locale: String = "es_MX",
) {
    // Versión Data Dragon de la que sale el contenido cargado (null si se desconoce).
    @Volatile
    var version: String? = null
        private set

    /** Origen del último [load]: `"online"`, `"caché"` o `"incluido"`. */
    @Volatile
    var source: String = ""
        private set

    @Throws(IOException::class)
    fun load(online: Boolean = true): List<Champion> {
        // 1) En línea (aunque haya caché/bundle): versión más nueva + campeones.
        if (online) {
            try {
                val v = latestVersion()
                // The newest version's champion list is reused from cache if present, so only
                // versions.json is fetched on an online load.
                val cached = File(cacheDir, "ddragon/$v/champion_$locale.json")
                val json = if (cached.isFile) {
                    cached.readText()
                } else {
                    val fetched = String(http.get("$BASE/cdn/$v/data/$locale/champion.json"), Charsets.UTF_8)
                    // Se parsea antes de cachear para no guardar un JSON inválido.
                    parseChampions(fetched)
                    cached.parentFile?.mkdirs()
                    // A failure to create the directory or write the file is caught below, and
                    // loading falls back to cached versions.
                    cached.writeText(fetched)
                    fetched
                }
                version = v
                source = "online"
                // A corrupt cached file throws here and is swallowed, so step 2 skips it and tries
                // older versions.
                return parseChampions(json)
            } catch (e: Exception) {
                // sin red / fallo de parseo → cada versión cacheada, más nueva primero, y luego el bundle.
            }
        }

        // 2) Caché: cada versión cacheada, más nueva primero.
        for (v in cachedVersions()) {
            val cached = File(cacheDir, "ddragon/$v/champion_$locale.json")
            if (cached.isFile) {
                // An unreadable or unparsable file is skipped rather than aborting, so the next
                // older version is tried.
                val champs = runCatching { parseChampions(cached.readText()) }.getOrNull()
                if (champs != null) {
                    version = v
                    source = "caché"
                    return champs
                }
            }
        }

        // 3) Bundle de fábrica.
        bundled?.read("champions/champion.json")?.let { bytes ->
            version = bundled.read("champions/version.txt")?.toString(Charsets.UTF_8)?.trim()
            // If version.txt is missing, version stays null, and iconBytes then skips the
            // per-version cache and the network.
            source = "incluido"
            // Unlike cached files, a parse failure of the bundled file propagates to the caller.
            return parseChampions(String(bytes, Charsets.UTF_8))
        }

        throw IOException("No se pudo obtener la lista de campeones (sin conexión y sin caché)")
    }

    /** Bytes PNG del ícono de [id]. Se prefiere el origen de la versión cargada
     *  (caché de esa versión o bundle si coincide su versión). */
    @Throws(IOException::class)
    fun iconBytes(id: String): ByteArray {
        // Only alphanumerics, so the id cannot add path separators or ".." to the cache path or
        // the URL.
        require(id.matches(Regex("[A-Za-z0-9]+"))) { "Id de campeón inválido: $id" }
        // Local copy so that a concurrent load cannot change the version partway through this
        // call.
        val version = this.version

        // 1) Caché Data Dragon de la versión cargada.
        version?.let { v ->
            File(cacheDir, "ddragon/$v/icons/$id.png").takeIf { it.isFile }?.let { return it.readBytes() }
        }
        // 2) Bundle, si es de la misma versión que la cargada.
        val bundledVersion = bundled?.read("champions/version.txt")?.toString(Charsets.UTF_8)?.trim()
        if (version != null && version == bundledVersion) {
            bundled?.read("champions/icons/$id.png")?.let { return it }
        }
        // 3) Red → se graba en la caché de la versión cargada.
        version?.let { v ->
            try {
                val fetched = http.get("$BASE/cdn/$v/img/champion/$id.png")
                // A write failure after a successful download is also caught, so the bytes are not
                // returned and older caches are tried instead.
                File(cacheDir, "ddragon/$v/icons/$id.png").apply { parentFile?.mkdirs(); writeBytes(fetched) }
                return fetched
            } catch (e: Exception) { /* sin red → caché histórico */ }
        }
        // 4) Caché histórico (cualquier versión) y, por último, bundle.
        for (v in cachedVersions()) {
            File(cacheDir, "ddragon/$v/icons/$id.png").takeIf { it.isFile }?.let { return it.readBytes() }
        }
        bundled?.read("champions/icons/$id.png")?.let { return it }

        throw IOException("No se pudo obtener el ícono de $id")
    }

    /** Primer elemento de `versions.json` (la más nueva). */
    private fun latestVersion(): String {
        // A non-list response or an empty array throws here, and load's catch treats it like no
        // network.
        val arr = MiniJson.parse(
            String(http.get("$BASE/api/versions.json"), Charsets.UTF_8)
        ) as List<*>
        return arr.first() as String
    }

    /** Versiones con directorio en caché, más nueva primero. */
    private fun cachedVersions(): List<String> =
        File(cacheDir, "ddragon").listFiles()?.filter { it.isDirectory }?.map { it.name }
            ?.sortedWith(VERSION_ORDER.reversed())
            .orEmpty()

    companion object {
        const val BASE = "https://ddragon.leagueoflegends.com"

        /** Compara versiones "16.10.1"/"16.9.1" por componentes numéricos (no léxico). */
        val VERSION_ORDER = Comparator<String> { a, b ->
            val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
            // Non-numeric parts count as 0 and missing trailing parts also as 0, so "16.9" equals
            // "16.9.0". "16.10.1" sorts after "16.9.1" because 10 > 9.
            val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val d = (pa.getOrNull(i) ?: 0).compareTo(pb.getOrNull(i) ?: 0)
                if (d != 0) return@Comparator d
            }
            0
        }

        /** Parsea el `champion.json` (`data`) → lista **ordenada por nombre**. */
        fun parseChampions(json: String): List<Champion> {
            val root = MiniJson.parse(json) as Map<*, *>

            // A file without "data", or one with an entry lacking a string id or name, throws and
            // is rejected as a whole.
            val data = root["data"] as Map<*, *>

            return data.values.map {
                val c = it as Map<*, *>
                Champion(c["id"] as String, c["name"] as String)
            }.sortedBy { it.name.lowercase() }
        }
    }
}
