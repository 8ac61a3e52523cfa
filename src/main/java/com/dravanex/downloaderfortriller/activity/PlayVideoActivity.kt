/*
 * Plays one video, given as a "path" string extra, in a full-screen ExoPlayer view, and may show
 * an interstitial ad when the user pauses. The player is built in onResume and released in onPause
 * or onStop, so a new player exists for each time the screen is visible. currentPosition carries
 * the playback point across these rebuilds and across recreation through the saved-instance
 * bundle. The activity registers itself as the player's event listener and only reacts to state
 * changes, which drive the ad display.
 */
package com.dravanex.downloaderfortriller.activity

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.util.SettingUtil

class PlayVideoActivity : AppCompatActivity(), Player.EventListener {
    companion object {
        const val TAG = "PlayVideoActivity"
    }

    lateinit var playerView: PlayerView
    var videoSource: ProgressiveMediaSource? = null
    var player: SimpleExoPlayer? = null
    /**
     * Playback position in milliseconds. It is updated only when releasePlayer runs and is read
     * back by onResume to seek the next player; 0 starts from the beginning.
     */
    var currentPosition = 0L
    var mInterstitialAd: InterstitialAd? = null
    var uri: Uri? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_video)
        // On recreation, restores the position stored by onSaveInstanceState under the same
        // "position" key.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getLong("position")
        }
        playerView = findViewById(R.id.player_view)
        // If the extra is absent, uri stays null; initializePlayer dereferences uri with !!, so it
        // relies on this extra being present.
        intent.getStringExtra("path")?.let {
            uri = Uri.parse(it)
            if (uri == null) {
                finish()
            }
        }
        // An interstitial is created only when ads have not been removed and ad display is
        // enabled; otherwise mInterstitialAd stays null and onPlayerStateChanged shows nothing.
        if (!SettingUtil.isRemoveAds() && SettingUtil.getShowAds()) {
            mInterstitialAd = InterstitialAd(this).apply {
                adUnitId = getString(R.string.interstitial_id)
                loadAd(AdRequest.Builder().build())
                adListener = object : AdListener() {

                    // Preload the next interstitial once the current one is dismissed
                    override fun onAdClosed() {
                        mInterstitialAd!!.loadAd(AdRequest.Builder().build())
                    }
                }
            }


        }
    }


    /**
     * Builds a new player with adaptive track selection, attaches it to the view, and prepares a
     * progressive source for uri. It then starts playback and subscribes this activity to player
     * events.
     */
    private fun initializePlayer() {
        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(this, trackSelectionFactory)
        player = SimpleExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter)
            .build()
        playerView.player = player
        // The data-source factory resolves the uri, which may be a local file or a network
        // address, and sends the given user-agent string on HTTP requests.
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "Trillerdownloader"))

        val extractorsFactory = DefaultExtractorsFactory()
        videoSource =
            ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri!!))
        // The source is prepared before playWhenReady is set, so playback begins as soon as enough
        // data has buffered.
        player!!.prepare(videoSource!!)
        player!!.playWhenReady = true
        player!!.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        // A fresh player is needed here because onPause released the previous one; seeking
        // afterwards resumes at the position releasePlayer captured.
        initializePlayer()
        player?.seekTo(currentPosition)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This stores the value captured by the most recent releasePlayer call. That call runs in
        // onPause, which comes before the state is saved.
        outState.putLong("position", currentPosition)
        Log.d(TAG, "position :$currentPosition")
    }

    override fun onPause() {
        super.onPause()
        playerView?.onPause()
        // onStop repeats this release, but the null check in releasePlayer turns the second call
        // into a no-op.
        releasePlayer()
    }

    override fun onStop() {
        super.onStop()
        playerView?.onPause()
        releasePlayer()
    }

    /**
     * Idempotent: it acts only while a player exists. It nulls both the player and the source, so
     * the next onResume starts from a clean state.
     */
    fun releasePlayer() {
        if (player != null) {
            // The position must be read before release(), because the released player no longer
            // reflects playback.
            currentPosition = player!!.currentPosition
            player!!.release()
            player = null
            videoSource = null
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        Log.d(TAG, "onPlayerError() : $error")
    }

    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onTracksChanged(
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    override fun onSeekProcessed() {}

    /**
     * Example: the user taps pause during playback, which gives playWhenReady=false and
     * STATE_READY, so a loaded ad is shown. A pause while buffering (STATE_BUFFERING) shows none.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Show the interstitial when playback is paused while ready
        if (!playWhenReady && playbackState == Player.STATE_READY) {
            mInterstitialAd?.let {
                if (it.isLoaded) {
                    it.show()
                }
            }
        }

        Log.d(
            TAG, "playWhenReady : $playWhenReady" +
                    ",State : $playbackState"
        )
    }

    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

}
