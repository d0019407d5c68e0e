/*
 * Wraps one lazily built ExoPlayer and forwards its ready, ended and position changes to the
 * current AudioPlayerEvents, with times in seconds. Every public call goes through onMain, so
 * player work happens on the main thread: inline when already there, otherwise posted to the
 * main-looper handler. The first load, enqueue or play builds the player with a Context from
 * Koin's root scope and starts a 500 ms position ticker. release stops the ticker and drops the
 * player, so a later load, enqueue or play builds a fresh one.
 */
package com.obdalia.viewer.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.koin.mp.KoinPlatform

/**
 * Audio player for the talk recording — Android implementation.
 */
class AudioPlayer {
    private val handler = Handler(Looper.getMainLooper())
    // On main anyway (could be called from a non-UI thread).
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post { block() }
    }
    private var player: ExoPlayer? = null
    private var positionTicker: Runnable? = null
    /**
     * The listener and ticker read this field on every callback, so a later setEvents takes effect
     * without rebuilding the player.
     */
    private var events = AudioPlayerEvents()

    private fun ensurePlayer(): ExoPlayer {
        player?.let { return it }
        val context = KoinPlatform.getKoin().scopeRegistry.rootScope.get<Context>()
        val p = ExoPlayer.Builder(context).build().also { p ->
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY) {
                        val d = p.duration
                        // Duration arrives in milliseconds, and an unknown duration is not
                        // positive, so it is skipped; for example, 90500 ms is reported as 90.5.
                        if (d > 0) events.onDuration(d / 1000f)
                    }
                    if (state == Player.STATE_ENDED) {
                        events.onEnded()
                    }
                }
            })
        }
        player = p
        startTicker(p)
        return p
    }

    private fun startTicker(p: ExoPlayer) {
        // Clearing any earlier ticker first keeps a single ticker posting on the handler.
        stopTicker()
        positionTicker = object : Runnable {
            override fun run() {
                if (p.isPlaying) {
                    events.onPosition(p.currentPosition / 1000f)
                }
                // The ticker reschedules itself every 500 ms even while paused, and keeps going
                // until stopTicker removes it.
                handler.postDelayed(this, 500)
            }
        }
        handler.postDelayed(positionTicker!!, 500)
    }

    private fun stopTicker() {
        positionTicker?.let { handler.removeCallbacks(it) }
        positionTicker = null
    }

    fun setEvents(events: AudioPlayerEvents) {
        this.events = events
    }

    fun load(url: String) = onMain {
        val p = ensurePlayer()
        p.setMediaItem(MediaItem.fromUri(url))
        // A loaded item stays paused until play() is called.
        p.playWhenReady = false
        p.prepare()
    }

    fun enqueue(url: String) = onMain {
        // Appends to the queue; an idle player is prepared first.
        val p = ensurePlayer()
        p.addMediaItem(MediaItem.fromUri(url))
        // Prepare runs only when the player is idle, so appending to a queue that is already
        // playing does not re-prepare it.
        if (p.playbackState == Player.STATE_IDLE) p.prepare()
        p.playWhenReady = true
    }

    fun play() = onMain { ensurePlayer().playWhenReady = true }
    /**
     * Unlike play, pause, seekTo, setSpeed and stop do nothing before a player exists.
     */
    fun pause() = onMain { player?.playWhenReady = false }

    fun seekTo(seconds: Float) = onMain {
        // Seconds become milliseconds: 12.5 becomes 12500.
        player?.seekTo((seconds * 1000).toLong())
    }

    fun setSpeed(speed: Float) = onMain {
        player?.playbackParameters = PlaybackParameters(speed)
    }

    fun stop() = onMain {
        player?.apply {
            stop()
            // stop empties the queue but keeps the player and ticker alive, unlike release.
            clearMediaItems()
        }
    }

    fun release() = onMain {
        stopTicker()
        player?.release()
        player = null
    }
}
