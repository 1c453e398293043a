package dorberen.dev.sef.audio;

import java.util.UUID;

import dorberen.dev.sef.blocks.types.SpeakerType;

/**
 * Defaults let simple tracks skip optional features. getAlSourceId (-1) and getMirrorSourceId (0)
 * both return at most 0, which AudioReference treats as no source.
 */
public interface IAudioObj {

    //Basics
    UUID getID();
    void play();
    void stop();
    void pause();
    void resume();

    //OpenAL parameters
    void set3DParameters(float refDistance, float maxDistance, float rolloff);
    void dispose();

    void setVolume(float volume);
    void setPosition(float x, float y, float z);

    //Playback state
    boolean isPlaying();
    boolean isStopped();
    boolean isPaused();

    //RMS for scaling
    float getCurrentRMS();

    //Gain + Panning
    float updatePositionWithPan(float x, float y, float z, float playerX, float playerY, float playerZ);

    //OpenAL
    default int getAlSourceId() { return -1; }

    /**
     * MID is used when an implementation does not choose a type.
     */
    default SpeakerType getSpeakerType() { return SpeakerType.MID; }

    //Seeking
    default float getDuration() { return -1f; }
    /**
     * -1 means the duration or position is unknown. By default seeking is ignored.
     */
    default float getPlaybackPosition() { return -1f; }
    default void seekTo(float seconds) {}

    //Gain (Distance only)
    default float getDistanceGain() { return 1.0f; }

    //Speaker directivity
    default void setSpeakerDirection(float yawDeg, float pitchDeg) {}
    /**
     * A gain of 1.0 means no directional attenuation.
     */
    default float computeDirectionalGain(double speakerX, double speakerY, double speakerZ, double listenerX, double listenerY, double listenerZ) { return 1.0f; }

    // Disables a mirror source
    default void disableMirrorSource(int sourceId) {}

    // Recreate internal OpenAL structures if context was reloaded
    default void reloadOpenALContext() {}

    //Mirroring support (Reference sources)
    default int getMirrorSourceId(int index) { return 0; }
}
