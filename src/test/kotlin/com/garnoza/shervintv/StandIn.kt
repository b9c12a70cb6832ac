package com.garnoza.shervintv

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/**
 * The stand-in server of the sites (stubs/standin/server.py) for tests: started once per JVM at the
 * address that the hosts file of -Djdk.net.hosts.file gives the sites' names (see
 * build-tools/standin-cert.sh); requests() reads what it logged to $STANDIN_LOG.
 */
object StandIn {
    private val dir = File(System.getProperty("jdk.net.hosts.file") ?: "target/standin/hosts").absoluteFile.parentFile
    private val log = File(System.getenv("STANDIN_LOG") ?: File(dir, "requests.log").path)
    private val address by lazy { File(dir, "hosts").readText().trim().substringBefore(' ') }
    private var process: Process? = null
    private var started = false

    // Robolectric loads this object again in each sandbox, so the server's process id is kept in a file.
    private val pid = File(dir, "server.pid")

    @Synchronized
    fun start() {
        if (listening()) return
        if (!started) {
            started = true
            log.delete()
            Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        }
        process = ProcessBuilder("python3", "stubs/standin/server.py", "--addr", address, "--cert", "$dir/cert.pem", "--key", "$dir/key.pem")
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir, "server.out")))
            .apply { environment()["STANDIN_LOG"] = log.path }
            .start()
            .also { pid.writeText(it.pid().toString()) }
        repeat(100) { if (listening()) return else Thread.sleep(100) }
        error("stand-in server did not start, see ${File(dir, "server.out")}")
    }

    @Synchronized
    fun stop() {
        pid.takeIf { it.isFile }?.readText()?.toLongOrNull()?.let(ProcessHandle::of)?.ifPresent { it.destroy(); it.onExit().join() }
        process = null
        while (listening()) Thread.sleep(50)
    }

    fun requests(): List<Map<String, Any?>> =
        if (log.isFile) log.readLines().filter(String::isNotBlank).map { JSONObject(it).toMap() } else emptyList()

    private fun JSONObject.toMap(): Map<String, Any?> =
        keys().asSequence().associateWith { key -> get(key).let { if (it is JSONObject) it.toMap() else it } }

    private fun listening() = runCatching { Socket().use { it.connect(InetSocketAddress(address, 443), 200) } }.isSuccess
}
