/*
 * Keeps a registry of ExoPlayer instances keyed by audio source UUID. Adding under an existing key
 * replaces the earlier player, and removing only drops the reference without releasing the player.
 */
package uk.co.norbenex.me_at.managers

import com.google.android.exoplayer2.ExoPlayer

object ExoAudioPlayerManager {
    /**
     * Contains mapping from audio source uuid to its ExoPlayer
     */
    private val map: MutableMap<String, ExoPlayer> = mutableMapOf()

    fun add(audioSourceUUID: String, exoPlayer: ExoPlayer) {
        map[audioSourceUUID] = exoPlayer
    }

    fun remove(audioSourceUUID: String) {
        map.remove(audioSourceUUID)
    }

    fun get(audioSourceUUID: String): ExoPlayer? {
        return map[audioSourceUUID]
    }
}
