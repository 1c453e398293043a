package dorberen.dev.sef.audio;

import java.io.File;
import java.net.URL;

import net.minecraft.world.phys.Vec3;

import dorberen.dev.sef.blocks.types.SpeakerType;

/**
 * Builder per creare tracce audio fluently.
 */
public class AudioTrackBuilder {

    /**
     * Always set by a create method. The instance methods assume it exists.
     */
    private SimpleAudioTrack track;
    /**
     * Passed to AudioManager in start. Stays at this default unless position is called.
     */
    private Vec3 position = Vec3.f_82478_;
    private boolean autoPlay = false;

    /**
     * Crea una traccia da URL.
     */
    public static AudioTrackBuilder create(String urlString) {
        AudioTrackBuilder builder = new AudioTrackBuilder();
        try {
            // Any failure, including a malformed URL, is rethrown as an unchecked RuntimeException
            // carrying only the message.
            builder.track = new SimpleAudioTrack(new URL(urlString));
            return builder;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error creating track from URL: " + e.getMessage());
        }
    }

    /**
     * Crea una traccia da File.
     */
    public static AudioTrackBuilder create(File file) {
        AudioTrackBuilder builder = new AudioTrackBuilder();
        try {
            builder.track = new SimpleAudioTrack(file);
            return builder;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error creating track from File: " + e.getMessage());
        }
    }

    /**
     * Imposta il volume.
     */
    public AudioTrackBuilder volume(float volume) {
        track.setVolume(volume);
        return this;
    }

    /**
     * Imposta il pitch.
     */
    public AudioTrackBuilder pitch(float pitch) {
        track.setPitch(pitch);
        return this;
    }

    /**
     * Imposta la posizione iniziale.
     */
    public AudioTrackBuilder position(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        // Kept on the builder for registration in start and also pushed to the track right away.
        track.setPosition((float) x, (float) y, (float) z);
        return this;
    }

    /**
     * Imposta la posizione iniziale da Vec3.
     */
    public AudioTrackBuilder position(Vec3 pos) {
        return position(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /**
     * Imposta se la traccia loopa.
     */
    public AudioTrackBuilder loop(boolean loop) {
        track.setLooping(loop);
        return this;
    }

    /**
     * Imposta i parametri spaziali 3D.
     */
    public AudioTrackBuilder dist(float ref, float max) {
        // The third 3D parameter is always 1.0 here.
        track.set3DParameters(ref, max, 1.0f);
        return this;
    }

    /**
     * Imposta yaw e pitch insieme.
     */
    public AudioTrackBuilder direction(float yaw, float pitch) {
        track.setSpeakerDirection(yaw, pitch);
        return this;
    }

    /**
     * Imposta solo yaw (mantiene pitch=0).
     */
    public AudioTrackBuilder yaw(float yaw) {
        // Overwrites any pitch set earlier with 0.
        return direction(yaw, 0f);
    }

    /**
     * Configura il tipo di altoparlante.
     */
    public AudioTrackBuilder speakerType(SpeakerType type) {
        track.setSpeakerType(type);
        return this;
    }

    /**
     * Configura altoparlante con direzione.
     */
    public AudioTrackBuilder speakerType(SpeakerType type, float yaw, float pitch) {
        track.configureSpeaker(type, yaw, pitch);
        return this;
    }

    /**
     * Shortcut: configura come altoparlante completo.
     */
    public AudioTrackBuilder asSpeaker() {
        // The type setters overwrite one another, so the last call wins.
        track.setSpeakerType(SpeakerType.FULL);
        return this;
    }

    /**
     * Shortcut: configura come midrange.
     */
    public AudioTrackBuilder asMid() {
        track.setSpeakerType(SpeakerType.MID);
        return this;
    }

    /**
     * Shortcut: configura come subwoofer.
     */
    public AudioTrackBuilder asSubwoofer() {
        track.setSpeakerType(SpeakerType.SUB);
        return this;
    }

    /**
     * Abilita auto-play al termine della costruzione.
     */
    public AudioTrackBuilder autoPlay() {
        this.autoPlay = true;
        return this;
    }

    /**
     * Costruisce la traccia, la registra e la avvia se autoPlay è abilitato.
     */
    public SimpleAudioTrack start() {
        // Registers before playing. Without autoPlay the caller must start playback, and calling
        // start twice calls addTrack again.
        AudioManager.get().addTrack(track, position);
        if (autoPlay) {
            track.play();
        }
        return track;
    }
}
