/*
 * Runs the main program with --verify in a child JVM and checks its exit code and output. Each run
 * uses headless AWT and an environment without inherited PELVENOR_ variables, so only the
 * variables a test passes reach the child. The second test uses marker files in the app directory
 * to check how the render mode and the CEF arguments are chosen across several runs.
 */
package io.pelvenor.desk.desktop

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Runs the program's own `--verify` start in a child JVM with its own home. The engine's download
 * goes to a proxy setting on 127.0.0.1 where nothing listens, so it fails here without traffic.
 */
class EngineStartTest {
    private val home = Files.createTempDirectory("pelvenor-home").toFile()
    /**
     * The program's app directory under the temporary home; the tests create and check marker
     * files here.
     */
    private val appDir = File(home, ".pelvenor").apply { mkdirs() }

    private fun verify(vararg env: Pair<String, String>): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val proxy = listOf("http", "https").flatMap { listOf("-D$it.proxyHost=127.0.0.1", "-D$it.proxyPort=9") }
        val command = listOf(java, "-cp", System.getProperty("java.class.path"), "-Duser.home=$home", "-Djava.awt.headless=true") +
            proxy + listOf("io.pelvenor.desk.desktop.MainKt", "--verify")
        val process = ProcessBuilder(command).redirectErrorStream(true).apply {
            // Removes inherited PELVENOR_ variables so that the developer's environment cannot
            // change the outcome.
            environment().keys.removeAll { it.startsWith("PELVENOR_") }
            environment().putAll(env)
        }.start()
        // Reads all output before waiting, so the child never blocks on a full pipe.
        val out = process.inputStream.bufferedReader().readText()
        // Fails if the child runs longer than 120 s.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS))
        return process.exitValue() to out
    }

    @Test fun `verify prints that the engine could not start and exits 1`() {
        val (code, out) = verify()
        assertEquals(1, code, out)
        assertContains(out, "render-verify: FAILED: browser engine could not start")
    }

    @Test fun `a crashed GPU start switches to software for good until PELVENOR_FORCE_GPU, with PELVENOR_CEF_ARGS last`() {
        // A pending GPU marker makes the next start behave as if the previous GPU start had
        // crashed.
        File(appDir, "kcef-gpu-init-desk.pending").createNewFile()
        // The extra arguments are split on whitespace and appended after the software flags.
        val crashed = verify("PELVENOR_CEF_ARGS" to "  --x   --y ").second
        assertContains(crashed, "render mode=software cefArgs=[--disable-gpu, --disable-gpu-compositing, --x, --y]")
        assertFalse(File(appDir, "kcef-gpu-init-desk.pending").exists())
        // A later run without the pending marker still uses software, so the switch persists.
        assertContains(verify().second, "render mode=software cefArgs=[--disable-gpu, --disable-gpu-compositing]")
        // PELVENOR_FORCE_GPU=TRUE returns to gpu mode with no flags, and the software marker is
        // gone afterwards.
        assertContains(verify("PELVENOR_FORCE_GPU" to "TRUE").second, "render mode=gpu cefArgs=[]")
        assertFalse(File(appDir, "kcef-software-render").exists())
    }
}
