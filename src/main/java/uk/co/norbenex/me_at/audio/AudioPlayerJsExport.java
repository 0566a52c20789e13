/*
 * Lists the calls JS can make on an audio player. AudioPlayer.AudioPlayerProxy implements each one
 * by delegating to its AudioPlayer.
 */
package uk.co.norbenex.me_at.audio;

import uk.co.norbenex.me_at.sections.JsExport;

interface AudioPlayerJsExport extends JsExport {
    void play();
    void pause();
    void stop();
    void skipForward();
    void skipBackward();
    void updateMediaInfo();
    void setVolume(Double volume);
    void setVolumeOver(Double volume, Double durationSeconds);

    Double progress();
    Double duration();
    Double remainingTime();
    Double currentTime();
    void setCurrentTime(Double seconds);

    Boolean isPlaying();
}
