/*
 * Answers JSON-RPC 2.0 requests for an MCP-style tool server, returning an HTTP status line paired
 * with a JSON response body, or with null for notifications. handle parses and checks the
 * envelope, then dispatches on the method name to initialize, ping, tool listing and calls, and
 * one readable guide resource. Tool calls reach the player only through the constructor callbacks,
 * and menu actions are limited to the names in ALLOWED_ACTIONS. Every status or action reply is
 * passed through safeMenuState before it is returned, and tools() builds the JSON schemas that
 * clients use to describe those calls.
 */
package pl.mireto.mappingbox

import org.json.JSONArray
import org.json.JSONObject

/**
 * The lambdas are called again on each tool call, so every reply reflects the current player
 * state. menuAction receives a JSON command string and returns an HTTP-like status plus a JSON
 * body.
 */
class AiMcpProtocol(
    private val status: () -> String,
    private val files: () -> String,
    private val menuAction: (String) -> Pair<String, String>,
    private val guide: () -> String,
    private val version: String,
) {
    /**
     * Protocol failures are still reported with "200 OK" and a JSON-RPC error object. The only
     * other outcome is "202 Accepted" with no body, for a notification.
     */
    fun handle(body: String): Pair<String, String?> {
        val request = try { JSONObject(body) } catch (_: Exception) {
            // -32700 is the JSON-RPC parse-error code. The id is null because no id could be read.
            return "200 OK" to error(null, -32700, "Invalid JSON")
        }
        // opt returns null when "id" is absent. That lets the version check below answer a
        // notification without an id with an error carrying id null.
        val id = request.opt("id")
        if (request.optString("jsonrpc") != "2.0") {
            return "200 OK" to error(id, -32600, "Expected JSON-RPC 2.0")
        }
        val method = request.optString("method")
        // The envelope check runs first, so a notification without "jsonrpc": "2.0" still gets an
        // error body instead of 202.
        if (method.startsWith("notifications/") && !request.has("id")) {
            return "202 Accepted" to null
        }
        // An explicit "id": null counts as missing. Only notifications may omit the id.
        if (!request.has("id") || id == JSONObject.NULL) {
            return "200 OK" to error(null, -32600, "Request id required")
        }
        val params = request.optJSONObject("params") ?: JSONObject()
        return try {
            val result = when (method) {
                "initialize" -> {
                    // The client's requested version is echoed back only when supportedProtocol
                    // accepts it. For example, a request for "1.0" gets PROTOCOL_VERSION instead.
                    val requested = params.optString("protocolVersion", PROTOCOL_VERSION)
                    JSONObject()
                        .put("protocolVersion", if (supportedProtocol(requested)) requested else PROTOCOL_VERSION)
                        .put("capabilities", JSONObject()
                            .put("tools", JSONObject().put("listChanged", false))
                            .put("resources", JSONObject().put("subscribe", false).put("listChanged", false)))
                        .put("serverInfo", JSONObject().put("name", "android-mapping-box").put("version", version))
                        .put("instructions", "Read get_instructions or mappingbox://guide before any change. Trusted LAN only; do not expose this PIN-protected HTTP endpoint to the internet.")
                }
                "ping" -> JSONObject()
                "tools/list" -> JSONObject().put("tools", tools())
                "tools/call" -> {
                    // Absent or non-object arguments become an empty object, so a tool such as
                    // run_action sees an empty action string and not a null.
                    val arguments = params.optJSONObject("arguments") ?: JSONObject()
                    when (params.optString("name")) {
                        "get_instructions" -> textResult(guide())
                        "get_status" -> textResult(safeMenuState(status()))
                        "get_mapping_geometry" -> {
                            // The geometry is read from the filtered status. A missing "mapping"
                            // object produces a tool result flagged isError, not a JSON-RPC error.
                            val mapping = JSONObject(safeMenuState(status())).optJSONObject("mapping")
                            if (mapping == null) {
                                textResult("Mapping geometry unavailable; try get_status.", true)
                            } else {
                                textResult(mapping.toString())
                            }
                        }
                        "list_videos" -> textResult(files())
                        "run_action" -> {
                            val action = arguments.optString("action")
                            // This membership check is the only gate before menuAction runs. The
                            // schema's enum is built from the same set.
                            if (action !in ALLOWED_ACTIONS) {
                                textResult("Action not permitted for AI: $action", true)
                            } else {
                                val params = arguments.optJSONObject("parameters") ?: JSONObject()
                                // Re-parsing the string yields a separate object, so putting
                                // "action" does not alter the request. It also overwrites any
                                // "action" key given inside parameters.
                                val command = JSONObject(params.toString()).put("action", action).toString()
                                val (status, response) = menuAction(command)
                                // Any status not starting with "200", such as "400 Bad Request",
                                // marks the tool result as isError while still returning the
                                // filtered body.
                                textResult(safeMenuState(response), !status.startsWith("200"))
                            }
                        }
                        "get_upload_instructions" -> textResult(uploadInstructions())
                        else -> return "200 OK" to error(id, -32602, "Unknown tool")
                    }
                }
                "resources/list" -> JSONObject().put("resources", JSONArray().put(JSONObject()
                    .put("uri", GUIDE_URI)
                    .put("name", "Android Mapping Box AI operation guide")
                    .put("mimeType", "text/markdown")
                    .put("description", "Built-in tool instructions and safe upload procedure")))
                "resources/read" -> {
                    // Only the single guide URI can be read. Any other URI gets -32602.
                    if (params.optString("uri") != GUIDE_URI) return "200 OK" to error(id, -32602, "Unknown resource")
                    JSONObject().put("contents", JSONArray().put(JSONObject()
                        .put("uri", GUIDE_URI).put("mimeType", "text/markdown").put("text", guide())))
                }
                else -> return "200 OK" to error(id, -32601, "Unknown method: $method")
            }
            "200 OK" to response(id, result)
        } catch (e: Exception) {
            "200 OK" to error(id, -32603, "Tool execution failed")
        }
    }

    /**
     * A null id is written as JSONObject.NULL so the key still appears as "id": null.
     */
    private fun response(id: Any?, result: Any): String =
        JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL).put("result", result).toString()

    private fun error(id: Any?, code: Int, message: String): String =
        JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL)
            .put("error", JSONObject().put("code", code).put("message", message)).toString()

    /**
     * Wraps the text as a single text content item. "isError" is added only when true, so
     * successful results omit the key.
     */
    private fun textResult(value: String, isError: Boolean = false) = JSONObject()
        .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", value)))
        .apply { if (isError) put("isError", true) }

    /**
     * Called with no fields, it describes an object with no properties that rejects any extra
     * ones, which is how the argument-free tools are declared.
     */
    private fun schema(vararg fields: Pair<String, Any>) = JSONObject()
        .put("type", "object")
        .put("properties", JSONObject().apply { fields.forEach { put(it.first, it.second) } })
        .put("additionalProperties", false)

    private fun stringProp(description: String) = JSONObject().put("type", "string").put("description", description)

    // Drops web access fields and QR data from the menu state before it is returned.
    private fun safeMenuState(raw: String): String {
        val state = JSONObject(raw)
        state.remove("webCode")
        state.remove("webInfo")
        state.optJSONObject("beta")?.apply {
            remove("wifiQrSvg")
            remove("webQrSvg")
            remove("wifiQrUrl")
        }
        return state.toString()
    }

    private fun tool(name: String, description: String, inputSchema: JSONObject) = JSONObject()
        .put("name", name).put("description", description).put("inputSchema", inputSchema)

    /**
     * Rebuilt on each call. The run_action action enum follows ALLOWED_ACTIONS order, while its
     * parameters object accepts any keys, which are forwarded as-is to menuAction.
     */
    fun tools() = JSONArray()
        .put(tool("get_instructions", "Read the player-provided AI operation guide, safety rules, parameter examples and video-upload procedure. Read this before changing anything.", schema()))
        .put(tool("get_status", "Read current playback, sync, configuration, corners and device status without modifying the player.", schema()))
        .put(tool("list_videos", "List available player video files and their IDs. Use IDs for play_local and playlist indexes for select_playlist.", schema()))
        .put(tool("get_mapping_geometry", "Read current normalized corners, measured OpenGL viewport dimensions and pixel positions, source video resolution and reported HDMI mode. Read this before adjusting corners; unknown dimensions are null.", schema()))
        .put(tool(
            "run_action",
            "Perform ONE allowlisted action via /menu. Supports remote_key (UP|DOWN|LEFT|RIGHT|OK|BACK), nudge_corner (corner=0..3, dx/dy in viewport px up to 500), set_corners (8 normalized [0,1] coords), reset_rect, and undo_calibration. Read geometry first and obtain user approval.",
            schema(
                "action" to stringProp("Existing /menu action identifier from the provided enum.")
                    .put("enum", JSONArray().apply { ALLOWED_ACTIONS.forEach { put(it) } }),
                "parameters" to JSONObject()
                    .put("type", "object")
                    .put("description", "Existing POST /menu action properties, e.g. id, index, value, key (UP|DOWN|LEFT|RIGHT|OK|BACK), corner, dx, dy, corners, slot, percent, pattern, color, offsetMs, adaptive.")
                    .put("additionalProperties", true),
            ).put("required", JSONArray().put("action")),
        ))
        .put(tool("get_upload_instructions", "Explain how a local coding agent uploads a local MP4 directly to this same box over HTTP PUT /film (no extra server); no file-path access on the box.", schema()))

    /**
     * trimIndent strips the shared leading indentation, so the example curl line keeps its extra
     * two-space indent relative to the other lines.
     */
    private fun uploadInstructions() = """
        Local MP4 upload: use the SAME address and 4-digit PIN on the user's own computer.
        Send PUT /film with X-Box-Code: <PIN>, X-Video-Name: <URL-encoded-name.mp4>,
        Content-Type: application/octet-stream and a fixed Content-Length of the MP4 bytes.
        Example (run on the computer that holds the file, replace placeholders; do not log the PIN):
          curl --fail --show-error -X PUT "http://BOX_IP:PORT/film" -H "X-Box-Code: PIN" -H "X-Video-Name: movie.mp4" -H "Content-Type: application/octet-stream" --data-binary "@/path/to/movie.mp4"
        Only use this on a trusted LAN. Do not expose the HTTP PIN interface to the internet.
        Verify GET /files after upload. To start the copy, call run_action with
        {"action":"play_local","parameters":{"id":"<file-id-from-list>"}}.
        This MCP endpoint cannot read arbitrary local computer paths; client must send bytes.
        No APK installation, remote deletion or firmware changes through MCP.
    """.trimIndent()

    companion object {
        const val PROTOCOL_VERSION = "2025-11-25"

        // An exact string match against a fixed set, with no ordering or range comparison.
        fun supportedProtocol(version: String) =
            version in setOf("2025-03-26", "2025-06-18", "2025-11-25")

        private const val GUIDE_URI = "mappingbox://guide"

        // A linked set keeps declaration order, so the enum advertised in tools() lists actions in
        // this order.
        val ALLOWED_ACTIONS: Set<String> = linkedSetOf(
            "toggle_play", "restart", "next_video", "play_local", "select_playlist",
            "refresh_video_source",
            "scan_usb", "copy_to_box", "cancel_copy", "set_volume", "volume_delta",
            "set_corners", "nudge_corner", "reset_rect", "undo_calibration",
            "beta_save_preset", "beta_load_preset", "beta_toggle_blackout", "beta_set_pattern", "beta_cycle_pattern", "beta_toggle_flip_h", "beta_toggle_flip_v", "beta_toggle_black_floor", "beta_set_soft_edge", "beta_set_bg_color", "beta_set_brightness", "beta_set_contrast", "beta_set_bg_halo", "beta_toggle_trigger", "beta_trigger_fire", "beta_toggle_dual_video",
            "sync_refresh", "sync_restart", "sync_tuning", "toggle_osd", "show_osd", "hide_osd", "set_box_page",
            "remote_key", "refresh_ui",
        )
    }
}
