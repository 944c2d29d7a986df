/*
 * Tests the settings actions under Robolectric: update discovery and online-URL refusal, importing
 * an APK with a signature check, calibration export and import, sync settings that outlast a
 * service restart, language on the OSD, and benchmark reports. Each test starts MainActivity and
 * the service with one video. ArchiveParser, applied only to the APK test through @Config, reads a
 * test APK as three space-separated words and signs it with signedBy. Later import steps wait for
 * the update state to leave "downloading".
 */
package pl.mireto.mappingbox

import android.app.Activity
import android.app.ApplicationPackageManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.net.nsd.NsdManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File

/** Signing info whose only certificate is [signer]; Robolectric's SigningInfo is filled through its shadow. */
private fun signedBy(signer: String) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(signer.toByteArray()))) }

@RunWith(RobolectricTestRunner::class)
class SettingsMenuTest {
    /** The device's package parser, which Robolectric lacks: a test APK is the text "<package> <versionCode> <signer>". */
    @Implements(ApplicationPackageManager::class)
    class ArchiveParser : ShadowApplicationPackageManager() {
        @Implementation
        override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo {
            val (name, version, signer) = File(archiveFilePath).readText().split(" ")
            return PackageInfo().apply {
                packageName = name
                longVersionCode = version.toLong()
                signingInfo = signedBy(signer)
            }
        }
    }

    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var service: PlaybackService
    /**
     * Header map sent with requests that need the web code.
     */
    private val pin get() = mapOf("X-Box-Code" to service.web!!.code)

    @Before
    fun start() {
        val started = Box.startPlaying("video-a.mp4")
        activity = started.first
        service = started.second
    }

    @After
    fun stop() {
        activity.destroy()
        service.onDestroy()
    }

    private fun menu(command: String) = Box.menu(service, command)

    private fun updates(reply: Box.Reply) = JSONObject(reply.body).getJSONObject("updates")

    @Test
    fun updateApkDiscoversPeersAndRefusesALoopbackManifest() {
        // Discovery registers one NSD listener for "_http._tcp."; with no peer found, the stage
        // reaches "empty" within 30 s and the listener is removed.
        val scanning = menu("""{"action":"update_apk","value":"discover"}""")
        assertEquals(200, scanning.status)
        assertEquals("scanning", updates(scanning).getString("stage"))
        val nsd = shadowOf(Box.app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        assertEquals(1, nsd.getDiscoveryListeners("_http._tcp.").orEmpty().size)
        assertTrue(Box.until(30_000) { service.updates.snapshot().getString("stage") == "empty" })
        assertTrue(nsd.getDiscoveryListeners("_http._tcp.").orEmpty().isEmpty())

        // A loopback http URL is refused with 409; the state moves to "error", and the stored
        // online URL is empty.
        val refused = menu("""{"action":"update_apk","value":"online_url","url":"http://127.0.0.1/update.json"}""")
        assertEquals(409, refused.status)
        assertEquals("Wymagany publiczny adres HTTPS zakończony .json.", JSONObject(refused.body).getString("error"))
        val state = updates(menu("""{"action":"refresh_ui"}"""))
        assertEquals("error", state.getString("stage"))
        assertEquals("", state.getString("onlineUrl"))
        assertEquals("", Box.prefs.getString("online_update_manifest_url", null))

        // An unknown update_apk value is refused with 400.
        assertEquals(400, menu("""{"action":"update_apk","value":"format"}""").status)
    }

    @Test
    @Config(shadows = [ArchiveParser::class])
    fun updateApkPickedOnTheBoxIsValidatedAndOpensTheInstaller() {
        // The installed app is given signer box-key, so a same-signer APK with version 2 is staged
        // and opens the installer on the provider URI.
        shadowOf(Box.app.packageManager).getInternalMutablePackageInfo(Box.app.packageName).signingInfo = signedBy("box-key")
        assertEquals("staged", importApk("${Box.app.packageName} 2 box-key"))
        val installer = shadowOf(Box.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals(UpdateApkProvider.contentUri(Box.app), installer.data)

        // A different signer ends in "error" with the signature-mismatch message.
        assertEquals("error", importApk("${Box.app.packageName} 3 other-key"))
        assertEquals("Podpis APK różni się od zainstalowanej aplikacji (np. debug vs release).", service.updates.snapshot().getString("message"))
    }

    /** Imports an APK with [content] through the box's document picker; returns the stage the state reaches. */
    private fun importApk(content: String): String {
        assertEquals(200, menu("""{"action":"update_apk","value":"import"}""").status)
        val picker = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals(UpdateApkProvider.APK_MIME_TYPE, picker.intent.type)
        // The picker result is a file URI to this text, which ArchiveParser then parses.
        val apk = File(Box.app.filesDir, "update.apk").apply { writeText(content) }
        shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk)))
        assertTrue(Box.until { service.updates.snapshot().getString("stage") != "downloading" })
        // refresh_ui reports the final stage once the import has stopped downloading.
        return updates(menu("""{"action":"refresh_ui"}""")).getString("stage")
    }

    @Test
    fun calibrationIsExportedAndImportedBack() {
        val quad = floatArrayOf(0.1f, 0.1f, 0.9f, 0.05f, 0.95f, 0.9f, 0.05f, 0.95f)
        menu("""{"action":"set_corners","corners":${JSONArray(quad.map { it.toDouble() })}}""")
        val text = JSONObject(menu("""{"action":"export_calibration"}""").body).getString("result")
        // The export is a header line, version=1 and the comma-joined corners, each ending with a
        // newline.
        assertEquals("AndroidMappingBoxCalibration\nversion=1\ncorners=0.1,0.1,0.9,0.05,0.95,0.9,0.05,0.95\n", text)

        menu("""{"action":"reset_rect"}""")
        // Building the command with JSONObject escapes the newlines in the exported text.
        assertEquals(200, menu(JSONObject().put("action", "import_calibration").put("value", text).toString()).status)
        assertArrayEquals(quad, activity.get().cornerEditor.points, 1e-6f)
        assertEquals(quad.joinToString(","), Box.prefs.getString("corners", null))

        // A version=2 header is refused with 400, and the corners stay unchanged.
        val broken = menu(JSONObject().put("action", "import_calibration").put("value", text.replace("version=1", "version=2")).toString())
        assertEquals(400, broken.status)
        assertEquals("Nieobsługiwany format kalibracji", JSONObject(broken.body).getString("error"))
        assertArrayEquals(quad, activity.get().cornerEditor.points, 1e-6f)
    }

    @Test
    fun syncSettingsSurviveARestartAndLanguageReachesTheScreen() {
        val configured = menu("""{"action":"sync_configure","role":"SLAVE","transport":"ETHERNET","masterIp":"127.0.0.1","masterId":"master-node"}""")
        assertEquals("SLAVE", JSONObject(configured.body).getJSONObject("sync").getString("role"))
        // An unknown role is refused with 400, and the stored role stays SLAVE.
        assertEquals(400, menu("""{"action":"sync_configure","role":"BOSS"}""").status)
        assertEquals(SyncRole.SLAVE, service.syncManager.role)

        // A second service instance must read back the stored sync settings; finally destroys it
        // even when an assertion fails.
        val restarted = Robolectric.buildService(PlaybackService::class.java).create().get()
        try {
            assertEquals(SyncRole.SLAVE, restarted.syncManager.role)
            assertEquals(SyncTransport.ETHERNET, restarted.syncManager.transport)
            assertEquals("127.0.0.1", restarted.syncManager.targetMasterIp)
            assertEquals("master-node", restarted.syncManager.targetMasterId)
        } finally {
            restarted.onDestroy()
        }

        menu("""{"action":"sync_discovery","value":true}""")
        assertTrue(service.syncManager.discoveryEnabled)

        assertEquals("Film", activity.get().osd.text.lines().first())
        assertEquals("en", JSONObject(menu("""{"action":"language","value":"en"}""").body).getString("lang"))
        // Switching to English changes the OSD's first line at once.
        assertEquals("Video", activity.get().osd.text.lines().first())
    }

    /**
     * frames goes into the model name and both metric blocks; the other fields are fixed so the
     * report passes import.
     */
    private fun report(frames: Int) = JSONObject()
        .put("schemaVersion", 1).put("id", "r").put("recordedAt", 1_700_000_000_000).put("maker", "Acme")
        .put("model", "Box $frames").put("androidApi", 35).put("version", "1.0").put("clipId", "clip")
        .put("clipSha256", "ab".repeat(32)).put("codec", "H.264").put("sourceWidth", 1920).put("sourceHeight", 1080)
        .put("outputWidth", 1920).put("outputHeight", 1080).put("outputHz", 60.0).put("conversion", false)
        .put("durationMs", 60_000).put("outcome", "OK")
        .put("cornersOn", metrics(frames)).put("cornersOff", metrics(frames))
        .put("blackIncidents", 0).put("blackMaxMs", 0).put("blackProbes", 0)
        .put("exports", 0).put("exportedBytes", 0).put("exportWallMs", 0)

    private fun metrics(frames: Int) = JSONObject()
        .put("frames", frames).put("elapsedMs", 30_000).put("gaps", 0).put("stalls", 0).put("worstDeclinePercent", 0.0)

    private fun import(report: JSONObject) =
        menu(JSONObject().put("action", "benchmark_import").put("value", report.toString()).toString())

    private fun savedIds(): List<String> {
        val reports = JSONArray(Box.request("${service.web!!.url}/benchmark/reports", headers = pin).body)
        // Ids are sorted, so listing order does not matter.
        return List(reports.length()) { reports.getJSONObject(it).getString("id") }.sorted()
    }

    @Test
    fun benchmarkReportsAreImportedListedAndCompared() {
        val a = JSONObject(import(report(1500)).body).getJSONObject("result").getString("id")
        val b = JSONObject(import(report(1350)).body).getJSONObject("result").getString("id")
        assertEquals(listOf(a, b).sorted(), savedIds())

        val comparison = JSONObject(menu("""{"action":"benchmark_compare","a":"$a","b":"$b"}""").body).getString("result")
        assertTrue(comparison, comparison.startsWith("PORÓWNANIE URZĄDZEŃ\nA: Acme Box 1500\nB: Acme Box 1350\n"))
        assertTrue(comparison, comparison.contains("Corners ON: FPS 50.0 → 45.0 (-10.0%)"))

        // androidApi 5 and unparseable JSON are refused with 400, and neither adds a report.
        assertEquals(400, import(report(1500).put("androidApi", 5)).status)
        assertEquals(400, menu("""{"action":"benchmark_import","value":"{"}""").status)
        assertEquals(listOf(a, b).sorted(), savedIds())
    }
}
