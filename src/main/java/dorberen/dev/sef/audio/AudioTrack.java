/*
 * Plays one audio file, local or downloaded from a URL, by decoding it into mono 16-bit chunks on
 * a daemon thread started by each play and cycling them through a ring of four OpenAL buffers on a
 * main source, with the same PCM also queued on optional mirror sources. Callers on other threads
 * steer the stream only through atomic flags and a volatile seek request, which streamLoop polls
 * every 10 ms. In return, the loop writes the decoded-sample count and RMS level that position and
 * meter queries read. Each chunk passes through normalizeAndUpload, which limits peaks and
 * measures level before uploading. When a stream ends, cleanup deletes the OpenAL objects, closes
 * the decoder and zeroes sourceId, so a later play must first rebuild them through
 * reloadOpenALContext.
 */
package dorberen.dev.sef.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.system.MemoryUtil;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.audio.decoder.AudioDecoder;
import dorberen.dev.sef.audio.decoder.AudioFormatDetector;
import dorberen.dev.sef.audio.decoder.Mp3AudioDecoder;
import dorberen.dev.sef.audio.decoder.OggAudioDecoder;
import dorberen.dev.sef.audio.decoder.WavAudioDecoder;
import dorberen.dev.sef.audio.phys.AudioConfig;
import dorberen.dev.sef.audio.phys.PhysicsManager;
import dorberen.dev.sef.audio.phys.SpeakerDirectivity;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.config.ConfigManager;
import dorberen.dev.sef.utils.AudioUtils;
import dorberen.dev.sef.utils.FileUtils;

/**
 * AudioTrack - streams a decoded audio file through a small ring of OpenAL buffers.
 */
public class AudioTrack implements IAudioObj 
{
	/**
	 * Size of the buffer ring per source; the stream keeps up to this many chunks queued ahead of
	 * the playing one.
	 */
	private static final int NUM_BUFFERS = 4;
    /**
     * Mono samples per chunk and per OpenAL buffer; at 44100 Hz, 4096 samples last about 93 ms, so
     * four queued buffers hold roughly 0.37 s of audio.
     */
    private static final int CHUNK_SAMPLES = 4096;
    /**
     * Polling interval of streamLoop; it bounds how quickly pause, resume, seek and stop requests
     * take effect.
     */
    private static final int SLEEP_MS = 10;
    private static final float MAX_SAFE_GAIN = 4.0f;
    /**
     * Chunks whose absolute peak exceeds this value lower normalizationGain so the next upload
     * stays under it.
     */
    private static final short CLIP_THRESHOLD = 28000;
    private static final long SLOW_AUDIO_LOAD_WARN_MS = 250L;
    private static final long SLOW_DECODE_CHUNK_WARN_MS = 80L;

    private final UUID id = UUID.randomUUID();
    private int sourceId;
    private final int[] buffers = new int[NUM_BUFFERS];

	private float refDistance = 256f;
	private float maxDistance = 256f;
	private float rolloff = 1f;
	private float baseVolume = 1f;
    private float pitchMultiplier = 1f;
	private SpeakerDirectivity directivity;
    private float normalizationGain = 1f;
    private static final float NORMALIZATION_DECAY = 0.995f;
	private static final float NORMALIZATION_MIN = 0.4f;
    private boolean looping = false;
    private SpeakerType speakerType = SpeakerType.MID;
    
	private Thread thread;
	private final AtomicBoolean playing = new AtomicBoolean(false);
	private final AtomicBoolean paused = new AtomicBoolean(false);
	private final AtomicBoolean stopped = new AtomicBoolean(false);
    private AudioDecoder decoder;

    private float lastRMS = 0f;
    private float peakRMS = 0f;
    private static final float RMS_ATTACK = 1f;
    private static final float RMS_RELEASE = 0.7f;
    private static final float PEAK_DECAY = 0.7f;

    private File tempFileToDelete = null;
    private File sourceFile = null;

    /**
     * Written by the stream thread and by seeks, and read from caller threads in
     * getPlaybackPosition, hence volatile.
     */
    private volatile long totalSamplesDecoded = 0;
    private volatile int decoderSampleRate = 44100;
    /**
     * -1 when the decoder cannot report a length; getDuration then returns -1 and seeks are not
     * clamped to an end.
     */
    private volatile long totalSamplesInFile = -1;
    private volatile boolean naturalEnd = false;
    private Runnable onNaturalEnd;
    
    /**
     * Pending seek target in seconds, or -1 for none; seekTo sets it and streamLoop consumes and
     * resets it.
     */
    private volatile float seekRequestSeconds = -1f;

	private volatile float distanceGain = AudioConfig.DIST_GAIN;

	private long slowDecodeWarnings = 0L;
    
    /**
     * The four mirror lists are parallel: index i of each one describes the same mirror source,
     * and reloadOpenALContext relies on this to rebuild mirrors in place.
     */
    private final List<Integer> mirrorSourceIds = new ArrayList<>();
    private final List<int[]> mirrorBuffers = new ArrayList<>();
    private final List<SpeakerDirectivity> mirrorDirectivities = new ArrayList<>();
    private final List<Float> mirrorGains = new ArrayList<>();
    /**
     * Concurrent set because disableMirrorSource may run on a caller thread while the stream
     * thread checks it for every chunk.
     */
    private final Set<Integer> destroyedMirrors = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public AudioTrack(File f) throws Exception 
    {
        // The source and buffers are generated before loading so that cleanup has OpenAL objects
        // to release if loading throws.
        initializeSource();
        try { loadFromFile(f); } catch (Exception e) { cleanup(); throw e; }
        sourceFile = f;
        finalizeInit();
    }

    public AudioTrack(URL url) throws Exception 
    {
        initializeSource();
        try 
        {
            File tmp = downloadUrlToTempFile(url);
            // The download is marked for deletion before loading, so a failed load still removes
            // the file through cleanup.
            tempFileToDelete = tmp;
            sourceFile = tmp;
            loadFromFile(tmp);
        } 
        catch (Exception e) { cleanup(); throw e; }
        finalizeInit();
    }
    
    public void addMirrorSource(SpeakerType type, float yaw, float pitch) 
    {
        addMirrorSource(type, yaw, pitch, 1.0f);
    }

    /** Adds a mirror source whose gain is multiplied by a custom factor. */
    public void addMirrorSource(SpeakerType type, float yaw, float pitch, float customGain) 
    {
        int msId = AL10.alGenSources();
        int[] mBufs = new int[NUM_BUFFERS];
        for (int i = 0; i < NUM_BUFFERS; i++) mBufs[i] = AL10.alGenBuffers();
        
        SpeakerDirectivity mDir = new SpeakerDirectivity(msId);
        mDir.configure(type, yaw, pitch);
        
        // The mirror gain is the base-volume gain for its own speaker type times customGain;
        // customGain is kept in mirrorGains so a context reload can recompute it.
        float mGain = AudioUtils.computeEffectiveGain(this.baseVolume, type) * customGain;
        AudioUtils.configureSource(msId, refDistance, maxDistance, mGain, true);
        
        mirrorSourceIds.add(msId);
        mirrorBuffers.add(mBufs);
        mirrorDirectivities.add(mDir);
        mirrorGains.add(customGain);
    }
    
    @Override
    public int getMirrorSourceId(int index) 
    {
        // An index outside the mirror list yields 0 rather than an exception.
        if (index >= 0 && index < mirrorSourceIds.size()) 
        {
            return mirrorSourceIds.get(index);
        }
        return 0;
    }

    private void initializeSource() 
    {
        sourceId = AL10.alGenSources();
        if (AL10.alGetError() != AL10.AL_NO_ERROR) 
        {
            throw new RuntimeException("Impossible to generate OpenAL Source.");
        }

        directivity = new SpeakerDirectivity(sourceId);
        for (int i = 0; i < NUM_BUFFERS; i++) 
        {
            buffers[i] = AL10.alGenBuffers();
        }
    }

    private void loadFromFile(File f) throws Exception 
    {
        // A file over the size limit only logs an error and returns with no decoder, so the track
        // builds but fillBuffer reports end of stream at once.
        if (f == null) throw new Exception("File not found.");
		long startNs = System.nanoTime();
		long size = f.length();
		if (size > FileUtils.getMaxAudioFileSize()) 
		{
            SEFMain.LOGGER.error("File is too large: " + f.getName() + " (" + (size / 1024 / 1024) + " MB)");
            return;
        }
        
        // The decoder is chosen from the format detected from the file, not from its extension;
        // any other result throws.
        AudioFormatDetector.Format format = AudioFormatDetector.detect(f);
		if(ConfigManager.canShowDebugInfo()) SEFMain.LOGGER.debug("[AudioTrack] Loading file='{}', size={} bytes, detectedFormat={}", f.getName(), size, format);
        
        switch (format) 
        {
            case OGG: decoder = new OggAudioDecoder(f); break;
            case WAV: decoder = new WavAudioDecoder(f); break;
            case MP3: decoder = new Mp3AudioDecoder(f); break;
            default: throw new Exception("Unsupported audio format: " + f.getName());
        }

        decoderSampleRate = decoder.getSampleRate();
        totalSamplesInFile = decoder.getTotalSamples();

		long elapsedMs = (System.nanoTime() - startNs) / 1_000_000L;
		float duration = getDuration();
		if(ConfigManager.canShowDebugInfo()) SEFMain.LOGGER.debug("[AudioTrack] Loaded file='{}', format={}, sampleRate={}, totalSamples={}, duration={}s, loadMs={}", f.getName(), format, decoderSampleRate, totalSamplesInFile, duration, elapsedMs);
		if(ConfigManager.canShowDebugInfo()) if (elapsedMs > SLOW_AUDIO_LOAD_WARN_MS || duration < 0f) SEFMain.LOGGER.warn("[AudioTrack] Audio load diagnostic: file='{}', format={}, loadMs={}, duration={}s, seekAvailable={}", f.getName(), format, elapsedMs, duration, duration >= 0f);
    }

    private void finalizeInit() 
    {
        float initGain = AudioUtils.computeEffectiveGain(baseVolume, speakerType);
        AudioUtils.configureSource(sourceId, refDistance, maxDistance, initGain, pitchMultiplier, true);
        directivity.reset();
    }

    public void play() 
    {
        if (playing.get()) return;
        AudioUtils.safeThreadDispose(thread, 1000);
        // A zero sourceId means the earlier stream thread already ran cleanup, so sources, buffers
        // and decoder are rebuilt before the new thread starts.
        if (sourceId == 0) reloadOpenALContext(); // the last stream's cleanup deleted the sources and closed the decoder
		if(ConfigManager.canShowDebugInfo()) SEFMain.LOGGER.debug("[AudioTrack] Play requested: id={}, file='{}', duration={}s, sampleRate={}, mirrors={}", id, sourceFile != null ? sourceFile.getName() : "<unknown>", getDuration(), decoderSampleRate, mirrorSourceIds.size());
        stopped.set(false);
        paused.set(false);
        playing.set(true);

        // The current context's device is captured here because the stream thread must create its
        // own OpenAL capabilities for that device.
        long ctx = ALC10.alcGetCurrentContext();
        long dev = ALC10.alcGetContextsDevice(ctx);

        thread = new Thread(() -> streamLoop(dev), "AudioTrack-" + id);
        thread.setDaemon(true);
        thread.start();
    }

	public void pause() 
	{
		// Only flags are set; the stream thread pauses or resumes the OpenAL sources on its next
		// poll.
		if (!playing.get() || paused.get()) return;
		paused.set(true);
	}

	public void resume() 
	{
		if (!playing.get() || !paused.get()) return;
		paused.set(false);
	}
    
    public void stop() 
    {
        // Setting stopped ends the stream loop on its next iteration, whose finally block runs
        // cleanup and releases all OpenAL objects.
        stopped.set(true);
        playing.set(false);
        paused.set(false);
    }

	public UUID getID() { return id; }
    public int getAlSourceId() { return sourceId; }
	public SpeakerType getSpeakerType() { return speakerType; }
	/**
	 * Reports true only while a stream is active and neither paused nor stopped.
	 */
	public boolean isPlaying() { return playing.get() && !paused.get() && !stopped.get(); }
	public boolean isStopped() { return stopped.get(); }
	public boolean isPaused() { return paused.get(); }
	public float getCurrentRMS() { return lastRMS; }
	public float getDistanceGain() { return distanceGain; }

	/**
	 * Mutes the given source and marks it destroyed so later chunks skip it; the main source is
	 * muted but not stopped, since the stream loop still drives it.
	 */
	public void disableMirrorSource(int srcId) 
    {
        destroyedMirrors.add(srcId);
        AL10.alSourcef(srcId, AL10.AL_GAIN, 0f);
        if (srcId != sourceId) AL10.alSourceStop(srcId);
        
        // The whole track stops once the main source and every mirror are marked; with no mirrors,
        // allMatch is true, so marking the main source alone is enough.
        boolean allDead = destroyedMirrors.contains(sourceId) && mirrorSourceIds.stream().allMatch(destroyedMirrors::contains);
        if (allDead) stop();
    }

	public void reloadOpenALContext()
    {
        // State and position are sampled before stopping, because cleanup on the stream thread
        // zeroes sourceId and getPlaybackPosition then returns -1.
        boolean wasPlaying = playing.get();
        boolean wasPaused = paused.get();
        float pos = getPlaybackPosition();
        // tempFileToDelete is cleared while the old thread shuts down so its cleanup keeps the
        // file, then restored so the rebuilt track still deletes it later.
        File keptFile = tempFileToDelete; // the stream's cleanup must not delete the file loaded again below
        tempFileToDelete = null;

        stopped.set(true);
        playing.set(false);
        AudioUtils.safeThreadDispose(thread, 1000);
        tempFileToDelete = keptFile;
        
        initializeSource();
        finalizeInit();
        
        // cleanup closes and nulls the decoder, so the source file is decoded again from the start
        // and the sample count is reset to match.
        if (decoder == null && sourceFile != null) 
        {
            try 
            {
                loadFromFile(sourceFile);
                totalSamplesDecoded = 0;
            } 
            catch (Exception e) { e.printStackTrace(); }
        }
        
        // Only mirrors not marked destroyed get a new source and buffers; their directivity
        // objects are kept and pointed at the new source id.
        for (int i = 0; i < mirrorSourceIds.size(); i++) 
        {
            if (!destroyedMirrors.contains(mirrorSourceIds.get(i))) 
            {
                int msId = AL10.alGenSources();
                int[] mBufs = new int[NUM_BUFFERS];
                for (int j = 0; j < NUM_BUFFERS; j++) mBufs[j] = AL10.alGenBuffers();
                
                mirrorSourceIds.set(i, msId);
                mirrorBuffers.set(i, mBufs);
                mirrorDirectivities.get(i).setSourceId(msId);
                
                float mGain = AudioUtils.computeEffectiveGain(baseVolume, mirrorDirectivities.get(i).getType());
                if (i < mirrorGains.size()) 
                {
                    mGain *= mirrorGains.get(i);
                }
                AudioUtils.configureSource(msId, refDistance, maxDistance, mGain, pitchMultiplier, true);
            }
        }
        
        // The seek is only recorded here; the new stream thread consumes it on its first
        // iteration, after the initial prefill.
        if (pos >= 0) seekTo(pos);
        if (wasPlaying && !wasPaused) play();
        else if (wasPaused) { play(); pause(); }
    }

	public float getDuration() 
	{
        // For example, 2,646,000 samples at 44100 Hz gives 60 s.
        if (totalSamplesInFile < 0) return -1f;
        return (float) totalSamplesInFile / decoderSampleRate;
    }

	public float getPlaybackPosition() 
	{
        // Position is derived from decoded samples minus what is still queued, assuming each
        // queued buffer holds a full chunk: with 441,000 decoded and 4 queued, (441,000 − 16,384)
        // / 44100 ≈ 9.63 s.
        if (decoderSampleRate <= 0 || sourceId == 0) return -1f;

        int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
        long played = Math.max(0, totalSamplesDecoded - (long) queued * CHUNK_SAMPLES);
        return (float) played / decoderSampleRate;
    }

	public void seekTo(float seconds) 
	{
        // The target is clamped to at least 0, and to the duration only when the duration is known
        // and positive.
        seconds = Math.max(0f, seconds);
        float dur = getDuration();
        if (dur > 0 && seconds > dur) seconds = dur;
		if(ConfigManager.canShowDebugInfo()) SEFMain.LOGGER.debug("[AudioTrack] Seek requested: id={}, file='{}', target={}s, duration={}s", id, sourceFile != null ? sourceFile.getName() : "<unknown>", seconds, dur);
        seekRequestSeconds = seconds;
    }

    @Override
    public void setVolume(float v) 
    {
        // Only the upper bound is limited, to MAX_SAFE_GAIN; the effective gain also depends on
        // the speaker type and is registered with PhysicsManager under the main source id.
        baseVolume = Math.min(v, MAX_SAFE_GAIN);
        float effective = AudioUtils.computeEffectiveGain(baseVolume, speakerType);
        AL10.alSourcef(sourceId, AL10.AL_GAIN, effective);
        PhysicsManager.get().registerBaseGain(sourceId, effective);
    }

    @Override
    public void setPosition(float x, float y, float z) 
    {
        AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
    }

    /**
     * The values are stored, but each source gets a rolloff of 0, so OpenAL applies no distance
     * attenuation; distance is handled through distanceGain instead.
     */
    public void set3DParameters(float ref, float max, float roll) 
    {
        this.refDistance = ref;
        this.maxDistance = max;
        this.rolloff = roll;
        apply3DParamsToSource();
        for(int mSrcId : mirrorSourceIds) 
        {
            AL10.alSourcef(mSrcId, AL10.AL_REFERENCE_DISTANCE, ref);
            AL10.alSourcef(mSrcId, AL10.AL_MAX_DISTANCE, max);
            AL10.alSourcef(mSrcId, AL10.AL_ROLLOFF_FACTOR, 0f);
        }
    }

    /**
     * Moves the main source and returns a pan value computed from the horizontal offset to the
     * listener at px, py, pz; the distance also refreshes distanceGain, for example an offset of
     * (3, 0, 4) gives 5.
     */
    public float updatePositionWithPan(float x, float y, float z, float px, float py, float pz) 
    {
        // 1. Spazio Reale - OpenAL
        AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
        
        // 2. Calculate Distance (Pitagora)
        float dx = x - px;
        float dy = y - py;
        float dz = z - pz;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        this.distanceGain = AudioUtils.computeDistanceGain(dist, refDistance, maxDistance);

        // 3. Calculate Pan
        return AudioUtils.computePanSine(dx, dz);
    }

    public void setSpeakerDirection(float yaw, float pitch) { directivity.setDirection(yaw, pitch); }
    public float computeDirectionalGain(double spkX, double spkY, double spkZ, double lstX, double lstY, double lstZ) 
    {
        return directivity.computeDirectionalGain(spkX, spkY, spkZ, lstX, lstY, lstZ);
    }
    
    public void dispose() 
    {
		// With a live stream thread, cleanup runs in that thread's finally block; it runs here
		// directly only when no thread was ever started.
		stop();
		AudioUtils.safeThreadDispose(thread, 500);
		if (thread == null) cleanup();
    }
    
    public void setOnNaturalEnd(Runnable r) { onNaturalEnd = r; }

	/**
	 * The file is accepted only when isSafeTemporaryFile confirms it; otherwise the request is
	 * refused and only logged.
	 */
	public void deleteTemporarySourceOnCleanup(File tempFile) 
	{
		if (tempFile != null && isSafeTemporaryFile(tempFile)) 
		{
			this.tempFileToDelete = tempFile;
			if(ConfigManager.canShowDebugInfo()) SEFMain.LOGGER.debug("[AudioTrack] Temporary source will be deleted on cleanup: '{}'", tempFile.getAbsolutePath());
		} 
		else 
		{
			if(ConfigManager.canShowDebugInfo()) SEFMain.LOGGER.warn("[AudioTrack] Refusing to mark non-temp source for deletion: '{}'", tempFile != null ? tempFile.getAbsolutePath() : "<null>");
		}
	}
    
    public boolean wasNaturalEnd() { return naturalEnd; }
    public void setLooping(boolean loop) { this.looping = loop; }
    public boolean isLooping() { return looping; }
    
    public void setPitch(float pitch) 
    {
        // Pitch is clamped to 0.5..2.0, so 3.0 becomes 2.0, and it is applied to the main source
        // and every mirror.
        this.pitchMultiplier = Math.max(0.5f, Math.min(2.0f, pitch));
        AL10.alSourcef(sourceId, AL10.AL_PITCH, this.pitchMultiplier);
        for(int mSrcId : mirrorSourceIds) 
        {
            AL10.alSourcef(mSrcId, AL10.AL_PITCH, this.pitchMultiplier);
        }
    }
    
    public void setSpeakerType(SpeakerType type) 
    {
        this.speakerType = type;

        PhysicsManager physics = PhysicsManager.get();
        // PhysicsManager is initialized on demand, and the crossover is applied only if that
        // initialization succeeded.
        if (!physics.isInitialized()) physics.initialize();
        if (physics.isInitialized()) physics.applyCrossover(sourceId, type);
        directivity.setType(type);
    }

    public void configureSpeaker(SpeakerType type, float yaw, float pitch) 
    {
        this.speakerType = type;

        PhysicsManager physics = PhysicsManager.get();
        if (!physics.isInitialized()) physics.initialize();
        if (physics.isInitialized()) physics.applyCrossover(sourceId, type);
        directivity.configure(type, yaw, pitch);
    }

	public void rewind() 
	{
        try 
        {
            if (decoder != null) decoder.rewind();
        } 
        catch (Exception e) { e.printStackTrace(); }
    }

    
    private void streamLoop(long deviceId) 
    {
        // OpenAL capabilities are per thread, so this thread sets them up from the captured device
        // before any AL call.
        ALCCapabilities caps = ALC.createCapabilities(deviceId);
        AL.createCapabilities(caps);
        boolean wasPaused = false;

		try 
		{
            int filled = 0;
            while (filled < NUM_BUFFERS && fillBuffer(buffers[filled])) filled++;
            for (int i = 0; i < filled; i++) AL10.alSourceQueueBuffers(sourceId, buffers[i]);
            
            AL10.alSourcePlay(sourceId);
            for(int mSrcId : mirrorSourceIds) AL10.alSourcePlay(mSrcId);

            while (!stopped.get()) 
            {
                // The volatile field is read once into a local and reset before acting, so a seek
                // requested during this work is kept for the next iteration.
                float seekSec = seekRequestSeconds;
                if (seekSec >= 0f) 
                {
                    seekRequestSeconds = -1f;
                    AL10.alSourceStop(sourceId);
                    for(int mSrcId : mirrorSourceIds) AL10.alSourceStop(mSrcId);

                    // Stopped sources are fully unqueued so the same buffer ids can be refilled
                    // from the new position and queued again.
                    drainSourceQueue(sourceId);
                    for(int mSrcId : mirrorSourceIds) drainSourceQueue(mSrcId);
                    
                    long targetSample = (long) (seekSec * decoderSampleRate);
                    if (decoder != null) decoder.seekToSample(targetSample);
                    // The counter jumps to the target so getPlaybackPosition reflects the new
                    // position once the rebuffered chunks are counted on top.
                    totalSamplesDecoded = targetSample;

                    int rebuffered = 0;
                    for (int i = 0; i < NUM_BUFFERS; i++) 
                    {
                        if (!fillBuffer(buffers[i])) break;
                        rebuffered++;
                    }
                    for (int i = 0; i < rebuffered; i++) AL10.alSourceQueueBuffers(sourceId, buffers[i]);
                    
                    if (!paused.get()) 
                    {
                        AL10.alSourcePlay(sourceId);
                        for(int mSrcId : mirrorSourceIds) AL10.alSourcePlay(mSrcId);
                    }
                    continue;
                }

                boolean requestPause = paused.get();
                if (requestPause) 
                {
                    // wasPaused makes the OpenAL pause and the later replay happen once per
                    // transition instead of on every 10 ms poll.
                    if (!wasPaused) 
                    {
                        AL10.alSourcePause(sourceId);
                        for(int mSrcId : mirrorSourceIds) AL10.alSourcePause(mSrcId);
                        wasPaused = true;
                    }
                    Thread.sleep(SLEEP_MS);
                    continue;
                }

                if (wasPaused) 
                {
                    AL10.alSourcePlay(sourceId);
                    for(int mSrcId : mirrorSourceIds) AL10.alSourcePlay(mSrcId);
                    wasPaused = false;
                }
                
                // Each processed buffer is unqueued, refilled and queued again; when the decoder
                // is exhausted and looping is on, it rewinds and fills the same buffer from the
                // start.
                int processed = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED);
                while (processed-- > 0) 
                {
                    int bufId = unqueueBuffer();
                    if (bufId == 0) break;
                    boolean hasMore = fillBuffer(bufId);
                    if (!hasMore && looping) 
                    {
                        rewind();
                        totalSamplesDecoded = 0;
                        hasMore = fillBuffer(bufId);
                    }
                    // A buffer that could not be refilled is left unqueued, so the queue shrinks
                    // as the file ends.
                    if (hasMore) AL10.alSourceQueueBuffers(sourceId, bufId);
                }
                
                // A source stops on its own when it runs out of queued data; with data still
                // queued this is an underrun and playback restarts.
                if (AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING && !stopped.get() && !requestPause) 
                {
                    if (AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED) > 0) 
                    {
                        AL10.alSourcePlay(sourceId);
                        for(int mSrcId : mirrorSourceIds) if (AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_QUEUED) > 0) AL10.alSourcePlay(mSrcId);
                    } 
                    else if (!looping) 
                    {
                        naturalEnd = true;
                        stopped.set(true);
                        if (onNaturalEnd != null) onNaturalEnd.run();
                        break;
                    }
                }
                Thread.sleep(SLEEP_MS);
            }
        } 
		catch (InterruptedException ignored) {} 
		catch (Exception e) { e.printStackTrace(); } 
		finally { cleanup(); }
    }

	private void drainSourceQueue(int src) 
	{
        try 
        {
            // Unqueueing every queued buffer frees them for deletion or refill; errors are ignored
            // since the source may already be gone.
            int q = AL10.alGetSourcei(src, AL10.AL_BUFFERS_QUEUED);
            if (q > 0) 
            {
                IntBuffer ib = MemoryUtil.memAllocInt(q);
                AL10.alSourceUnqueueBuffers(src, ib);
                MemoryUtil.memFree(ib);
            }
        } catch (Exception ignored) {}
    }

	private int unqueueBuffer() 
	{
		// Returns the id of the one buffer removed from the main source's queue; a result of 0
		// makes the caller stop refilling.
		IntBuffer ib = MemoryUtil.memAllocInt(1);
		try 
		{
            AL10.alSourceUnqueueBuffers(sourceId, ib);
            return ib.get(0);
		} 
		finally 
		{
            MemoryUtil.memFree(ib);
		}
	}

	private boolean fillBuffer(int bufferId) 
	{
		try 
		{
			// A false result means end of stream to every caller, whether there is no decoder, no
			// samples, or an exception while decoding.
			if (decoder == null) return false;
			long startNs = System.nanoTime();
			// A native buffer is allocated for each chunk and freed in finally, so a return from
			// inside the try block still frees it.
			ShortBuffer mono = MemoryUtil.memAllocShort(CHUNK_SAMPLES);
			try 
			{
				int decoded = decoder.readMono(mono, CHUNK_SAMPLES);
				if (decoded <= 0) return false;
				mono.flip();
				normalizeAndUpload(bufferId, mono, decoder.getSampleRate());
				totalSamplesDecoded += decoded;
				long elapsedMs = (System.nanoTime() - startNs) / 1_000_000L;
				// Slow-chunk warnings are capped at five per track to keep the log short.
				if(ConfigManager.canShowDebugInfo()) if (elapsedMs > SLOW_DECODE_CHUNK_WARN_MS && slowDecodeWarnings < 5) 
				{
					slowDecodeWarnings++;
					SEFMain.LOGGER.warn("[AudioTrack] Slow decode chunk: id={}, file='{}', decodedSamples={}, chunkMs={}, totalDecoded={}, warning={}/5", id, sourceFile != null ? sourceFile.getName() : "<unknown>", decoded, elapsedMs, totalSamplesDecoded, slowDecodeWarnings);
				}
				return true;
			} 
			finally 
			{
				MemoryUtil.memFree(mono);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
	}

    private void normalizeAndUpload(int bufferId, ShortBuffer pcm, int sampleRate) 
    {
        int len = pcm.limit();
        
        // The gain tracks peaks across chunks: a peak of 32000 sets the target to 28000 / 32000 ×
        // 0.95 = 0.83125 and the gain drops to at most that, while a quiet chunk lets it recover
        // by dividing by 0.995, from 0.8 to about 0.804, capped at 1.
        int maxPeak = 0;
        for (int i = 0; i < len; i++) {
            int abs = Math.abs(pcm.get(i));
            if (abs > maxPeak) maxPeak = abs;
        }

        if (maxPeak > CLIP_THRESHOLD) 
        {
            float target = (float) CLIP_THRESHOLD / maxPeak * 0.95f;
			normalizationGain = Math.min(normalizationGain, target);
        } 
        else 
        {
            normalizationGain = Math.min(1.0f, normalizationGain / NORMALIZATION_DECAY);
        }
        // The gain never falls below 0.4, and at 0.99 or more the samples are left unscaled.
        normalizationGain = Math.max(NORMALIZATION_MIN, normalizationGain);

        if (normalizationGain < 0.99f) 
        {
            for (int i = 0; i < len; i++) 
            {
                int v = (int) (pcm.get(i) * normalizationGain);
                // Scaled values are clamped to the 16-bit range before being written back.
                pcm.put(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
            }
        }

        // The level is measured after scaling, so the RMS meter reflects what is actually
        // uploaded.
        calculateRMS(pcm);
        AL10.alBufferData(bufferId, AL10.AL_FORMAT_MONO16, pcm, sampleRate);

        for (int mi = 0; mi < mirrorSourceIds.size(); mi++) 
        {
            int mSrcId = mirrorSourceIds.get(mi);
            if (destroyedMirrors.contains(mSrcId)) continue;
            
            int[] mBufs = mirrorBuffers.get(mi);
            int mQueued = AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_QUEUED);
            int mProcessed = AL10.alGetSourcei(mSrcId, AL10.AL_BUFFERS_PROCESSED);
            
            // A mirror takes the chunk only if its queue has room or a buffer has finished; with a
            // full queue and none processed, the mirror skips this chunk.
            if (mQueued < NUM_BUFFERS || mProcessed != 0) 
            {
                // A processed buffer is reused when available; otherwise the next unused buffer of
                // the mirror's own ring is taken, indexed by the queued count, which is below
                // NUM_BUFFERS here.
                int mBufId = (mProcessed > 0) ? AL10.alSourceUnqueueBuffers(mSrcId) : mBufs[mQueued];
                AL10.alBufferData(mBufId, AL10.AL_FORMAT_MONO16, pcm, sampleRate);
                AL10.alSourceQueueBuffers(mSrcId, mBufId);
                
                if (AL10.alGetSourcei(mSrcId, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING && !paused.get()) 
                {
					AL10.alSourcePlay(mSrcId);
                }
            }
        }
    }

	private void calculateRMS(ShortBuffer buffer) 
	{
		int len = buffer.limit();
        if (len == 0) 
        {
             lastRMS *= RMS_RELEASE; peakRMS *= PEAK_DECAY; return;
        }

		long sumSq = 0;
        int maxAbs = 0;
        for (int i = 0; i < len; i++) 
        {
            short s = buffer.get(i);
			int abs = Math.abs(s);
            sumSq += (long) s * s;
            if (abs > maxAbs) maxAbs = abs;
        }

		// The level is the square root of the normalized RMS: an RMS of 8192 gives 8192 / 32768 =
		// 0.25, and its square root is 0.5.
		float rms = (float) Math.sqrt(Math.sqrt((double) sumSq / len) / 32768.0);
        float peak = maxAbs / 32768.0f;

        // With RMS_ATTACK at 1 a rise is taken at once, while a fall blends 70 % of the old value
        // with 30 % of the new; the peak is held when higher and otherwise decays by 0.7.
        lastRMS = (rms > lastRMS) ? lastRMS * (1 - RMS_ATTACK) + rms * RMS_ATTACK : lastRMS * RMS_RELEASE + rms * (1 - RMS_RELEASE);
        peakRMS = (peak > peakRMS) ? peak : peakRMS * PEAK_DECAY;

        lastRMS = Math.max(0f, Math.min(1f, lastRMS));
        peakRMS = Math.max(0f, Math.min(1f, peakRMS));
    }

    /**
     * Runs from the stream thread's finally block, from a failed constructor and from dispose;
     * afterwards sourceId is 0 and the decoder is null, which play and reloadOpenALContext use to
     * detect a finished track.
     */
    void cleanup() 
    {
        try 
        {
            // OpenAL errors here are swallowed, so the decoder is still closed and the temporary
            // file still handled below.
            AL10.alSourceStop(sourceId);
            for(int mSrcId : mirrorSourceIds) AL10.alSourceStop(mSrcId);
            drainSourceQueue(sourceId);
            AudioUtils.cleanupSource(sourceId, directivity);
            AL10.alDeleteBuffers(buffers);
            
            for (int mi = 0; mi < mirrorSourceIds.size(); mi++) 
            {
                int mSrcId = mirrorSourceIds.get(mi);
                drainSourceQueue(mSrcId);
                AL10.alDeleteBuffers(mirrorBuffers.get(mi));
            }
            AudioUtils.cleanupMirrorSources(mirrorSourceIds, null, mirrorDirectivities, destroyedMirrors);
        } catch (Exception ignored) {}
        sourceId = 0;
        
        if (decoder != null) 
        {
            try { decoder.close(); } catch (IOException ignored) {}
            decoder = null;
        }
        // Only the file registered in tempFileToDelete is removed, and the reference is cleared so
        // a second cleanup does not delete it again.
        if (tempFileToDelete != null && tempFileToDelete.exists()) 
        {
            boolean deleted = tempFileToDelete.delete();
			if(ConfigManager.canShowDebugInfo()) 
			{
                if (deleted) SEFMain.LOGGER.debug("[AudioTrack] Deleted temporary audio file: '{}'", tempFileToDelete.getAbsolutePath());
				else SEFMain.LOGGER.warn("[AudioTrack] Failed to delete temporary audio file: '{}'", tempFileToDelete.getAbsolutePath());
            }
        }
        tempFileToDelete = null;
    }

	private void apply3DParamsToSource() 
	{
		AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, refDistance);
		AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE, maxDistance);
        AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR, 0f);
	}

	private static boolean isSafeTemporaryFile(File file) 
	{
        try 
        {
            if (!file.exists() || !file.isFile()) return false;
            File tempDir = new File(System.getProperty("java.io.tmpdir"));
			String tempDirPath = tempDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator appended to the temp path keeps a sibling folder whose name merely
            // starts with the same text from matching; the maudio prefix matches files made by
            // downloadUrlToTempFile.
            return filePath.startsWith(tempDirPath + File.separator) && (file.getName().startsWith("sef_stream_") || file.getName().startsWith("maudio"));
        } 
		catch (IOException e) 
		{
            return false;
        }
    }

	private static File downloadUrlToTempFile(URL url) throws IOException 
	{
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("User-Agent", "MCModAudio/1.0");
        // The connection waits up to 15 s to connect and 30 s between reads.
        conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
        conn.connect();
        File tmp = File.createTempFile("maudio", ".tmp");
		try (InputStream in = conn.getInputStream();
 FileOutputStream fos = new FileOutputStream(tmp)) 
 {
			byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) fos.write(buf, 0, r);
		}
		catch (IOException e) { tmp.delete(); throw e; }
        // Deletion on JVM exit is registered as well, in addition to the deletion in cleanup.
        tmp.deleteOnExit();
        return tmp;
	}
}
