package pl.mireto.mappingbox

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.storage.StorageManager
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

/** Fullscreen player screen: the video surface, the corner editor over it and the on-screen display. */
class MainActivity : Activity() {
    lateinit var cornerEditor: CornerEditor
        private set
    lateinit var osd: TextView
        private set
    var service: PlaybackService? = null
        private set
    private lateinit var surfaceView: SurfaceView
    private val refresh: () -> Unit = { updateOsd() }
    private val preferences by lazy { getSharedPreferences("mapping", Context.MODE_PRIVATE) }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val bound = (binder as? PlaybackService.LocalBinder)?.service ?: return
            service = bound
            bound.ui = this@MainActivity
            bound.addListener(refresh)
            bound.uiForeground = isResumedNow
            if (surfaceView.holder.surface?.isValid == true) bound.setSurface(surfaceView.holder.surface)
            updateOsd()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }
    private var isResumedNow = false
    private var savedCorners: FloatArray? = null
    /** The corners before the last change, for undo. */
    var previousCorners: FloatArray? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) { service?.setSurface(holder.surface) }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) { service?.setSurface(null) }
        })
        cornerEditor = CornerEditor(this).apply {
            visibility = View.GONE
            BetaFeatures.decodePreset(preferences.getString("corners", null))?.let { points = it }
            savedCorners = points
            onChange = {
                previousCorners = savedCorners
                savedCorners = points
                preferences.edit().putString("corners", BetaFeatures.encodePreset(points)).apply()
            }
        }
        osd = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(0xAA000000.toInt())
            setPadding(24, 16, 24, 16)
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(surfaceView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(cornerEditor, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(osd, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        })
        val intent = Intent(this, PlaybackService::class.java)
        startService(intent)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        isResumedNow = true
        service?.let {
            it.uiForeground = true
            if (it.installPending && UpdateApkProvider.hasValidPendingUpdate(this)) it.openInstaller()
        }
        updateOsd()
    }

    override fun onPause() {
        isResumedNow = false
        service?.uiForeground = false
        super.onPause()
    }

    override fun onDestroy() {
        service?.removeListener(refresh)
        if (service?.ui === this) service?.ui = null
        unbindService(connection)
        super.onDestroy()
    }

    /** MENU shows the corner editor; while it is shown the D-pad keys go to it and BACK hides it. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (cornerEditor.visibility == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                cornerEditor.visibility = View.GONE
                return true
            }
            return cornerEditor.onKeyDown(keyCode, event)
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            cornerEditor.visibility = View.VISIBLE
            cornerEditor.requestFocus()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun updateOsd() {
        val playback = service ?: return
        val lang = I18n.getLanguage(preferences)
        osd.visibility = if (playback.osdVisible) View.VISIBLE else View.GONE
        osd.text = listOfNotNull(
            I18n.tabLabel(playback.page, lang),
            playback.web?.let { "${it.url}  PIN ${it.code}" },
            playback.web?.url?.takeIf { playback.setupMode }?.let { "$it/setup" },
            playback.syncManager.statusText(lang),
            playback.current?.name,
            playback.status(lang).takeIf { it.isNotEmpty() },
        ).joinToString("\n")
    }

    /**
     * Starts what [StorageStrategyPolicy.resolveUsbAccessAction] decides for the USB drive: the
     * permission request, the system folder picker or a rescan. Returns why nothing started, or null.
     */
    fun pickUsbFolder(): String? {
        val usb = getSystemService(StorageManager::class.java)?.storageVolumes
            ?.firstOrNull { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
        val hasRead = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasTree = !preferences.getString("tree_uri", null).isNullOrBlank()
        when (StorageStrategyPolicy.resolveUsbAccessAction(Build.VERSION.SDK_INT, hasRead, usb != null, hasTree)) {
            StorageStrategyPolicy.UsbAccessAction.REQUEST_RUNTIME_PERMISSION ->
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PICK_USB_FOLDER)
            StorageStrategyPolicy.UsbAccessAction.NO_USB_CONNECTED ->
                return SourceScanStatus.StorageRemoved.describe(I18n.getLanguage(preferences) == I18n.LANG_EN)
            StorageStrategyPolicy.UsbAccessAction.ALREADY_GRANTED_RESCAN -> service?.reload(play = true)
            StorageStrategyPolicy.UsbAccessAction.OPEN_REMOVABLE_USB_VOLUME_GRANT -> startActivityForResult(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) usb!!.createOpenDocumentTreeIntent()
                else Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                PICK_USB_FOLDER,
            )
        }
        return null
    }

    /** Opens the system document picker for an update APK; false when the box has no picker. */
    fun pickUpdateApk(): Boolean = runCatching {
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(UpdateApkProvider.APK_MIME_TYPE),
            PICK_UPDATE_APK,
        )
    }.isSuccess

    /**
     * A picked APK is imported by the service's updates. The picked tree is kept with a
     * persistable read grant and becomes the source.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val picked = data?.data
        if (resultCode != RESULT_OK || picked == null) return
        if (requestCode == PICK_UPDATE_APK) service?.updates?.importApk(picked)
        if (requestCode != PICK_USB_FOLDER) return
        contentResolver.takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        preferences.edit().putString("tree_uri", picked.toString()).putString("source_mode", VideoSourcePolicy.FOLDER).apply()
        VideoRepository.invalidateBrowseCache()
        service?.reload(play = true)
    }

    /** The display's current mode in pixels. */
    fun displayModeSize(): IntArray = windowManager.defaultDisplay.mode.let { intArrayOf(it.physicalWidth, it.physicalHeight) }

    private companion object {
        const val PICK_USB_FOLDER = 2
        const val PICK_UPDATE_APK = 3
    }
}
