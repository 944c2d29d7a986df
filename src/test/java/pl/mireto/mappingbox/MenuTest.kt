/*
 * Exercises the box's menu commands and its MCP endpoint under Robolectric: playback control,
 * corner calibration with validation and undo, preset slots, sync tuning and refusal of unknown or
 * disallowed actions. Each test starts MainActivity and the playback service with two stored
 * videos and tears both down afterwards. Menu commands go through Box.menu. mcp() wraps a tool
 * call in a JSON-RPC 2.0 request posted to /mcp with the web code, and the corner checks read the
 * activity's corner editor directly.
 */
package pl.mireto.mappingbox

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var service: PlaybackService
    private val json = mapOf("Content-Type" to "application/json")

    @Before
    fun start() {
        val started = Box.startPlaying("video-a.mp4", "video-b.mp4")
        activity = started.first
        service = started.second
    }

    @After
    fun stop() {
        activity.destroy()
        service.onDestroy()
    }

    private fun menu(command: String) = Box.menu(service, command)

    private fun mcp(tool: String, arguments: String = "{}"): JSONObject {
        // Arguments are spliced in as raw text, so they must already be valid JSON; a reply
        // without a "result" object makes getJSONObject throw.
        val body = """{"jsonrpc":"2.0","id":7,"method":"tools/call","params":{"name":"$tool","arguments":$arguments}}"""
        val reply = Box.request("${service.web!!.url}/mcp", "POST", json + ("X-Box-Code" to service.web!!.code), body.toByteArray())
        return JSONObject(reply.body).getJSONObject("result")
    }

    /**
     * Eight floats as x,y pairs per corner: corner 2's y is index 5, which the nudge check below
     * reads.
     */
    private fun corners() = activity.get().cornerEditor.points

    @Test
    fun playbackActionsChangeThePlayer() {
        val next = JSONObject(menu("""{"action":"next_video"}""").body).getJSONObject("playback")
        assertEquals("app:video-b.mp4", next.getString("id"))
        assertTrue(Box.until { service.media?.isPlaying == true })

        menu("""{"action":"toggle_play"}""")
        // toggle_play pauses at once, so no poll is needed.
        assertFalse(service.media!!.isPlaying)
        val volume = JSONObject(menu("""{"action":"set_volume","value":30}""").body).getJSONObject("playback")
        assertEquals(30, volume.getInt("volume"))
        // 30 is accepted and 130 refused with 400.
        assertEquals(400, menu("""{"action":"set_volume","value":130}""").status)
        assertEquals(404, menu("""{"action":"play_local","id":"app:missing.mp4"}""").status)
    }

    @Test
    fun cornersSetNudgedAndUndoneShowInMcpGeometry() {
        val quad = floatArrayOf(0.1f, 0.1f, 0.9f, 0.05f, 0.95f, 0.9f, 0.05f, 0.95f)
        assertEquals(200, menu("""{"action":"set_corners","corners":${JSONArray(quad.map { it.toDouble() })}}""").status)
        assertArrayEquals(quad, corners(), 1e-6f)

        val geometry = JSONObject(mcp("get_mapping_geometry").getJSONArray("content").getJSONObject(0).getString("text"))
        val normalized = geometry.getJSONArray("cornersNormalized")
        assertEquals(0.9, normalized.getDouble(2), 1e-6)
        assertEquals(0.05, normalized.getDouble(3), 1e-6)

        // This nudge is refused with 400, while the small one on corner 2 is applied; dy -10
        // lowers index 5 below 0.9.
        assertEquals(400, menu("""{"action":"nudge_corner","corner":0,"dx":-1000,"dy":0}""").status)
        assertEquals(200, menu("""{"action":"nudge_corner","corner":2,"dx":0,"dy":-10}""").status)
        assertTrue(corners()[5] < 0.9f)
        menu("""{"action":"undo_calibration"}""")
        assertArrayEquals(quad, corners(), 1e-6f)

        // The unit square's corners in an order whose edges cross are refused, as is a four-number
        // list; the stored corners and their comma-joined pref stay as set.
        assertEquals(400, menu("""{"action":"set_corners","corners":[0,0,1,0,0,1,1,1]}""").status)
        assertEquals(400, menu("""{"action":"set_corners","corners":[0,0,1,0]}""").status)
        assertArrayEquals(quad, corners(), 1e-6f)
        assertEquals(quad.joinToString(","), Box.prefs.getString("corners", null))
    }

    @Test
    fun presetIsSavedAndLoadedAndTuningReachesSync() {
        val quad = floatArrayOf(0.2f, 0.1f, 0.8f, 0.1f, 0.9f, 0.9f, 0.1f, 0.9f)
        menu("""{"action":"set_corners","corners":${JSONArray(quad.map { it.toDouble() })}}""")
        assertEquals(200, menu("""{"action":"beta_save_preset","slot":2}""").status)
        menu("""{"action":"reset_rect"}""")
        assertArrayEquals(ProjectiveWarp.UNIT_QUAD, corners(), 1e-6f)
        assertEquals(200, menu("""{"action":"beta_load_preset","slot":2}""").status)
        assertArrayEquals(quad, corners(), 1e-6f)
        // Slot 3 was never saved, so loading it gives 409; saving to slot 4 is refused with 400.
        assertEquals(409, menu("""{"action":"beta_load_preset","slot":3}""").status)
        assertEquals(400, menu("""{"action":"beta_save_preset","slot":4}""").status)

        menu("""{"action":"sync_tuning","offsetMs":120,"adaptive":true}""")
        val diagnostics = service.syncManager.diagnostics()
        assertEquals(120, diagnostics.manualOffsetMs)
        assertTrue(service.syncManager.isAdaptiveEnabled())
    }

    @Test
    fun unknownAndNotAllowedActionsAreRefused() {
        assertEquals(404, menu("""{"action":"format_disk"}""").status)
        assertEquals(400, menu("not json").status)
        // MCP run_action refuses convert_video with isError but runs beta_toggle_blackout, which
        // sets its pref; get_status leaves out webCode.
        val refused = mcp("run_action", """{"action":"convert_video","parameters":{"id":"app:video-a.mp4"}}""")
        assertTrue(refused.getBoolean("isError"))
        val allowed = mcp("run_action", """{"action":"beta_toggle_blackout"}""")
        assertFalse(allowed.has("isError"))
        assertTrue(Box.prefs.getBoolean("beta_blackout", false))
        val status = JSONObject(mcp("get_status").getJSONArray("content").getJSONObject(0).getString("text"))
        assertFalse(status.has("webCode"))
        assertTrue(status.getJSONObject("beta").getBoolean("blackout"))
    }
}
