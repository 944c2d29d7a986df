/*
 * Drives SyncManager between playback services in one Robolectric process. A master's UDP
 * broadcast is caught on a loopback socket and handed by hand to a slave, which must seek to the
 * master's position. The second test checks that a pause cancels a pending synchronized start and
 * that play recovers from a dead player.
 */
package pl.mireto.mappingbox

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val services = mutableListOf<PlaybackService>()
    /**
     * Reuse is set before binding, so the default sync port can be shared with the services. The 5
     * s timeout makes receive throw instead of hanging when no packet comes.
     */
    private val receiver = DatagramSocket(null).apply {
        reuseAddress = true
        soTimeout = 5_000
        bind(InetSocketAddress("127.0.0.1", SyncManager.DEFAULT_PORT))
    }

    @After
    fun stop() {
        receiver.close()
        services.forEach { it.onDestroy() }
    }

    private fun box(nodeId: String): PlaybackService {
        Box.prefs.edit().putString("node_id", nodeId).commit()
        return Robolectric.buildService(PlaybackService::class.java).create().get().also {
            services += it
            assertTrue(Box.until { it.media?.isPlaying == true })
        }
    }

    @Test
    fun slaveSeeksToThePositionInTheMastersBroadcast() {
        Box.prepareDevice()
        Box.storeVideo("video-a.mp4")
        val master = box("master-node")
        // Advances the main looper by 5 s, so the master's broadcast position lands near 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000))
        master.syncManager.configure(SyncRole.MASTER, SyncTransport.WIFI)

        val packet = DatagramPacket(ByteArray(1500), 1500)
        // Other packets may arrive first, so reading goes on until one carries the SYNC marker.
        do receiver.receive(packet) while (!String(packet.data, 0, packet.length).contains("|SYNC|"))
        // The fields are pipe-separated: index 3 is the sender's node id, index 6 is checked to be
        // 1, and index 8 is the position in ms.
        val sync = String(packet.data, 0, packet.length).split('|')
        assertEquals("master-node", sync[3])
        assertEquals("1", sync[6])
        val masterPosition = sync[8].toLong()
        assertTrue("master at $masterPosition", masterPosition in 4_900L..5_100L)

        val slave = box("slave-node")
        slave.syncManager.configure(SyncRole.SLAVE, SyncTransport.WIFI)
        slave.syncManager.handleIncoming(sync.joinToString("|"), InetAddress.getByName("127.0.0.1"), SyncManager.DEFAULT_PORT)
        shadowOf(Looper.getMainLooper()).idle()

        val position = slave.media!!.currentPosition.toLong()
        assertTrue("slave at $position", position in masterPosition - 100..masterPosition + 100)
        val diagnostics = slave.syncManager.diagnostics()
        assertEquals(SyncRole.SLAVE, diagnostics.role)
        // Exactly one correction is expected, at normal speed. The recorded drift sits up to 100
        // ms below the master's position, which fits a slave that was near 0 when it measured.
        assertEquals(1, diagnostics.correctionsLastMinute)
        assertEquals(1f, diagnostics.playbackSpeed)
        assertTrue("drift ${diagnostics.signedDriftMs}", diagnostics.signedDriftMs!! in masterPosition - 100..masterPosition)
    }

    @Test
    fun pauseCancelsAPendingSynchronizedStartAndAFailedPlayRecovers() {
        Box.prepareDevice()
        Box.storeVideo("video-a.mp4")
        val slave = box("slave-node")
        slave.syncManager.configure(SyncRole.SLAVE, SyncTransport.WIFI)
        val control = PlaybackSyncControl(slave)
        control.syncStartAt(System.currentTimeMillis() + 2_000L, 0L)
        control.syncPause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000))
        val paused = slave.media!!
        assertFalse(paused.isPlaying)

        // EMULATE makes the shadow act like a real player in an invalid state, and END is the
        // state after release. syncPlay must therefore build a new player, which the identity
        // check below confirms.
        shadowOf(paused).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        shadowOf(paused).setState(ShadowMediaPlayer.State.END)
        control.syncPlay(1_000L)
        assertTrue(Box.until { slave.media !== paused && slave.media?.isPlaying == true })
    }
}
