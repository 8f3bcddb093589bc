/*
 * Plays short voice callout clips through OpenAL on the Minecraft client, either placed in the
 * world or as a head-relative preview. A clip is decoded to mono 16-bit PCM and
 * loudness-normalized on a worker thread. The samples then go back to the client thread, which
 * creates the OpenAL buffer and source, computes gain from game volumes, the config volume,
 * distance and blocks in the way, and starts playback. Every started source is recorded in a
 * shared list that tick() polls to free it once it has stopped or is older than 30 seconds. A
 * missing file falls back to a vanilla sound event instead.
 */
package com.zenvavex.combatzone.client.audio;

import com.zenvavex.combatzone.config.CombatZoneConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

public class VoiceAudioManager {

    /**
     * Cached pool: decoding runs off the client thread, idle threads are reused and new ones are
     * created when all are busy.
     */
    private static final ExecutorService AUDIO_WORKER = Executors.newCachedThreadPool();
    /**
     * Copy-on-write because client-thread tasks add to it while tick() iterates; the iterator is a
     * snapshot, so removing an element mid-loop cannot throw ConcurrentModificationException.
     */
    private static final List<ActiveSource> ACTIVE_SOURCES = new CopyOnWriteArrayList<>();
    private static net.minecraft.client.OptionInstance<Integer> voiceVolumeOption = null;

    /**
     * Built once and cached. The config value is clamped to 0–2 and shown as a 0–200 percent
     * slider, so 1.25 starts at 125. A value of 0 uses the generic-value label and anything else
     * the percent label. Config changes made after the first call do not move the slider's initial
     * value.
     */
    public static net.minecraft.client.OptionInstance<Integer> getVoiceVolumeOptionInstance() {
        if (voiceVolumeOption == null) {
            double vol = Math.max(0.0, Math.min(2.0, CombatZoneConfig.voiceWheelVolume));
            int initial = (int) Math.round(vol * 100.0);
            voiceVolumeOption = new net.minecraft.client.OptionInstance<Integer>(
                    "combat_zone.ui.settings.voice_volume",
                    net.minecraft.client.OptionInstance.m_231498_(),
                    (component, value) -> value == 0
                            ? net.minecraft.network.chat.Component.m_237110_("options.generic_value", component, net.minecraft.network.chat.CommonComponents.f_130654_)
                            : net.minecraft.network.chat.Component.m_237110_("options.percent_value", component, value),
                    new net.minecraft.client.OptionInstance.IntRange(0, 200),
                    initial,
                    val -> {
                        // Slider percent back to a factor, e.g. 150 becomes 1.5, saved
                        // immediately.
                        CombatZoneConfig.voiceWheelVolume = val / 100.0;
                        CombatZoneConfig.save();
                    }
            );
        }
        return voiceVolumeOption;
    }

    /**
     * Makes OpenAL calls, so it needs the thread that owns the context. Each source is stopped
     * before its source and buffer are deleted. The 30 000 ms limit also frees sources that never
     * report AL_STOPPED.
     */
    public static void tick() {
        if (ACTIVE_SOURCES.isEmpty()) return;
        Iterator<ActiveSource> it = ACTIVE_SOURCES.iterator();
        while (it.hasNext()) {
            ActiveSource s = it.next();
            int state = AL10.alGetSourcei(s.sourceId, AL10.AL_SOURCE_STATE);
            if (state == AL10.AL_STOPPED || System.currentTimeMillis() - s.startTime > 30_000L) {
                AL10.alSourceStop(s.sourceId);
                AL10.alDeleteSources(s.sourceId);
                AL10.alDeleteBuffers(s.bufferId);
                ACTIVE_SOURCES.remove(s);
            }
        }
    }

    /**
     * A null sender never matches the local player, so the clip is placed at the given point, and
     * the empty action suppresses the chat notice.
     */
    public static void playVoiceCallout3D(File audioFile, double x, double y, double z) {
        playVoiceCallout3D(null, "", audioFile, x, y, z);
    }

    /**
     * The local player's own callouts skip distance and wall checks and play head-relative at full
     * gain. Others are dropped beyond 35 blocks or with four or more blocking blocks in the way.
     * If no player or level exists, nothing happens.
     */
    public static void playVoiceCallout3D(UUID senderUuid, String action, File audioFile, double x, double y, double z) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        boolean isLocalPlayer = senderUuid != null && mc.f_91074_.m_20148_().equals(senderUuid);

        float distGain = 1.0f;
        float wallGain = 1.0f;

        if (isLocalPlayer) {
            distGain = 1.0f;
            wallGain = 1.0f;
        } else {
            double dx = mc.f_91074_.m_20185_() - x;
            double dy = mc.f_91074_.m_20188_() - y;
            double dz = mc.f_91074_.m_20189_() - z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

            if (dist > 35.0) return;

            Vec3 start = new Vec3(x, y, z);
            Vec3 end = mc.f_91074_.m_146892_();
            int solidWalls = countSolidBlocksBetween(mc.f_91073_, start, end);
            // Wall gains: 0 blocks 1.0, 1 block 0.85, 2 blocks 0.65, 3 blocks 0.40; four (the most
            // the counter returns) drops the callout.
            if (solidWalls == 0) wallGain = 1.0f;
            else if (solidWalls == 1) wallGain = 0.85f;
            else if (solidWalls == 2) wallGain = 0.65f;
            else if (solidWalls == 3) wallGain = 0.40f;
            else return;

            if (dist <= 18.0) {
                distGain = 1.0f;
            } else {
                // Linear falloff from 18 to 35 blocks: 26.5 gives 1 − (8.5/17)·0.65 = 0.675, and
                // 35 gives 0.35.
                distGain = (float) (1.0 - ((dist - 18.0) / 17.0) * 0.65);
            }
        }

        // Fallback runs on the client thread: a chat notice only for the local player with a
        // non-empty action, and a vanilla sound at 2.5 times the combined gain only when that gain
        // exceeds 0.02.
        if (audioFile == null || !audioFile.exists()) {
            float fallbackGain = distGain * wallGain;
            mc.execute(() -> {
                if (isLocalPlayer && !action.isEmpty()) {
                    mc.f_91074_.m_5661_(Component.m_237110_("combat_zone.voice.no_audio_file", action), false);
                }
                if (mc.f_91073_ != null && fallbackGain > 0.02F) {
                    mc.f_91073_.m_7785_(x, y, z, SoundEvents.f_12216_.get(), SoundSource.PLAYERS,
                            fallbackGain * 2.5F, 1.0F, false);
                }
            });
            return;
        }

        // Copied into final locals so the worker lambda can capture them.
        final float finalDistGain = distGain;
        final float finalWallGain = wallGain;
        final boolean local = isLocalPlayer;

        // Decoding and normalization happen here; every OpenAL call is posted back through
        // execute().
        AUDIO_WORKER.submit(() -> {
            try {
                DecodedPcm pcm = decodeAudio(audioFile);
                if (pcm == null || pcm.monoShorts == null || pcm.monoShorts.length == 0) {
                    return;
                }

                normalizeVoice(pcm.monoShorts);

                // LWJGL needs a direct buffer: 2 bytes per sample in native order. flip() resets
                // the position to 0 and the limit to the written length so alBufferData reads
                // exactly the samples.
                final ByteBuffer bufferData = ByteBuffer.allocateDirect(pcm.monoShorts.length * 2)
                        .order(ByteOrder.nativeOrder());
                for (short s : pcm.monoShorts) {
                    bufferData.putShort(s);
                }
                bufferData.flip();

                Minecraft.m_91087_().execute(() -> {
                    try {
                        int alBuffer = AL10.alGenBuffers();
                        AL10.alBufferData(alBuffer, AL10.AL_FORMAT_MONO16, bufferData, pcm.sampleRate);

                        int alSource = AL10.alGenSources();
                        AL10.alSourcei(alSource, AL10.AL_BUFFER, alBuffer);

                        // Relative at the origin means the clip sits on the listener, so OpenAL
                        // applies no distance attenuation.
                        if (local) {
                            AL10.alSourcei(alSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                            AL10.alSource3f(alSource, AL10.AL_POSITION, 0f, 0f, 0f);
                        } else {
                            AL10.alSourcei(alSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
                            AL10.alSource3f(alSource, AL10.AL_POSITION, (float) x, (float) y, (float) z);
                            // OpenAL's own distance attenuation with these parameters applies on
                            // top of the manual distance and wall gains.
                            AL10.alSourcef(alSource, AL10.AL_REFERENCE_DISTANCE, 15.0f);
                            AL10.alSourcef(alSource, AL10.AL_MAX_DISTANCE, 30.0f);
                            AL10.alSourcef(alSource, AL10.AL_ROLLOFF_FACTOR, 1.0f);
                        }

                        AL10.alSource3f(alSource, AL10.AL_VELOCITY, 0f, 0f, 0f);

                        float mcVoiceVol = Minecraft.m_91087_().f_91066_.m_92147_(SoundSource.VOICE);
                        float mcPlayersVol = Minecraft.m_91087_().f_91066_.m_92147_(SoundSource.PLAYERS);
                        float masterVol = Minecraft.m_91087_().f_91066_.m_92147_(SoundSource.MASTER);
                        // Falls back to the players slider when the voice slider is 0; if both are
                        // 0 it uses 1.0, so only master and the config volume can silence it.
                        float voiceVol = mcVoiceVol > 0 ? mcVoiceVol : mcPlayersVol;
                        if (voiceVol <= 0.0f) voiceVol = 1.0f;

                        float userWheelVol = (float) Math.max(0.0, Math.min(2.0, CombatZoneConfig.voiceWheelVolume));
                        float baseCalloutBoost = local ? 2.4F : 3.2F;
                        // Example: another player at 26.5 blocks behind one wall, all volumes 1.0:
                        // 3.2 × 0.675 × 0.85 = 1.836.
                        float finalGain = baseCalloutBoost * finalDistGain * finalWallGain * voiceVol * masterVol * userWheelVol;

                        // Too quiet to hear: freed at once and never registered with tick().
                        if (finalGain <= 0.01F) {
                            AL10.alDeleteSources(alSource);
                            AL10.alDeleteBuffers(alBuffer);
                            return;
                        }

                        // Raises the per-source gain cap (OpenAL's default is 1.0) so gains up to
                        // 4 take effect; the gain itself is capped at 4.
                        AL10.alSourcef(alSource, AL10.AL_MAX_GAIN, 4.0f);
                        AL10.alSourcef(alSource, AL10.AL_GAIN, Math.min(4.0f, finalGain));

                        AL10.alSourcePlay(alSource);
                        // Registered so tick() deletes the source and buffer later.
                        ACTIVE_SOURCES.add(new ActiveSource(alSource, alBuffer));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Walks the ray in 0.35-block steps from 0.3 after the start to 0.3 before the end, so blocks
     * at either endpoint are skipped. A block is checked once per run of consecutive samples
     * inside it. For a 10-block ray, d goes 0.3, 0.65 … 9.4, which is 27 samples. Returns early at
     * 4, and returns 0 for a null input or a span under 0.3.
     */
    private static int countSolidBlocksBetween(Level level, Vec3 start, Vec3 end) {
        if (level == null || start == null || end == null) return 0;
        double dist = start.m_82554_(end);
        if (dist < 0.3) return 0;

        Vec3 dir = end.m_82546_(start).m_82541_();
        int solidCount = 0;
        BlockPos lastPos = null;
        double step = 0.35;
        for (double d = 0.3; d < dist - 0.3; d += step) {
            Vec3 cur = start.m_82549_(dir.m_82490_(d));
            BlockPos bp = BlockPos.m_274561_(cur.f_82479_, cur.f_82480_, cur.f_82481_);
            if (!bp.equals(lastPos)) {
                lastPos = bp;
                BlockState state = level.m_8055_(bp);
                // A block counts when it is not air and passes either of the two state checks.
                if (!state.m_60795_() && (state.m_60815_() || state.m_280555_())) {
                    if (++solidCount >= 4) return solidCount;
                }
            }
        }
        return solidCount;
    }

    /**
     * Plays at the listener with no distance or wall handling; a missing file plays a vanilla
     * sound to the local player instead.
     */
    public static void previewVoiceCallout2D(File audioFile) {
        if (audioFile == null || !audioFile.exists()) {
            final Minecraft mc = Minecraft.m_91087_();
            mc.execute(() -> {
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5496_(SoundEvents.f_12210_.get(), 1.0F, 1.0F);
                }
            });
            return;
        }

        AUDIO_WORKER.submit(() -> {
            try {
                DecodedPcm pcm = decodeAudio(audioFile);
                if (pcm == null || pcm.monoShorts == null || pcm.monoShorts.length == 0) return;
                normalizeVoice(pcm.monoShorts);

                final ByteBuffer bufferData = ByteBuffer.allocateDirect(pcm.monoShorts.length * 2)
                        .order(ByteOrder.nativeOrder());
                for (short s : pcm.monoShorts) {
                    bufferData.putShort(s);
                }
                bufferData.flip();

                Minecraft.m_91087_().execute(() -> {
                    try {
                        int alBuffer = AL10.alGenBuffers();
                        AL10.alBufferData(alBuffer, AL10.AL_FORMAT_MONO16, bufferData, pcm.sampleRate);

                        int alSource = AL10.alGenSources();
                        AL10.alSourcei(alSource, AL10.AL_BUFFER, alBuffer);

                        AL10.alSourcei(alSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                        AL10.alSource3f(alSource, AL10.AL_POSITION, 0f, 0f, 0f);

                        float mcVoiceVol = Minecraft.m_91087_().f_91066_.m_92147_(SoundSource.VOICE);
                        float mcPlayersVol = Minecraft.m_91087_().f_91066_.m_92147_(SoundSource.PLAYERS);
                        float masterVol = Minecraft.m_91087_().f_91066_.m_92147_(SoundSource.MASTER);
                        float voiceVol = mcVoiceVol > 0 ? mcVoiceVol : mcPlayersVol;
                        if (voiceVol <= 0.0f) voiceVol = 1.0f;

                        float userWheelVol = (float) Math.max(0.0, Math.min(2.0, CombatZoneConfig.voiceWheelVolume));
                        // Example: all volumes 1.0 give 2.4; a config volume of 2.0 gives 4.8, cut
                        // to 4 below.
                        float previewGain = voiceVol * masterVol * userWheelVol * 2.4F;
                        if (previewGain <= 0.01F) {
                            AL10.alDeleteSources(alSource);
                            AL10.alDeleteBuffers(alBuffer);
                            return;
                        }

                        AL10.alSourcef(alSource, AL10.AL_MAX_GAIN, 4.0f);
                        AL10.alSourcef(alSource, AL10.AL_GAIN, Math.min(4.0f, previewGain));
                        AL10.alSourcePlay(alSource);
                        ACTIVE_SOURCES.add(new ActiveSource(alSource, alBuffer));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Scales the samples in place toward a fixed loudness. RMS uses only samples above 300 when
     * there are at least 64 of them, otherwise the whole clip, so silent gaps do not drag the
     * estimate down. Gain is 18500 / max(250, rms), clamped to 0.25–20: RMS 3700 gives 5, and RMS
     * 100 gives 74, clamped to 20.
     */
    private static void normalizeVoice(short[] pcm) {
        if (pcm == null || pcm.length == 0) return;

        int maxPeak = 0;
        double allSumSq = 0.0;
        double activeSumSq = 0.0;
        int activeCount = 0;

        for (short sample : pcm) {
            // Math.abs on a short widens to int, so −32768 becomes 32768 without overflowing.
            int abs = Math.abs(sample);
            if (abs > maxPeak) {
                maxPeak = abs;
            }

            double sq = (double) abs * (double) abs;
            allSumSq += sq;

            // Samples above 300 count as active signal for the RMS estimate.
            if (abs > 300) {
                activeSumSq += sq;
                activeCount++;
            }
        }

        // An all-zero clip is left untouched.
        if (maxPeak == 0) return;

        double rms = activeCount >= 64 ? Math.sqrt(activeSumSq / activeCount) : Math.sqrt(allSumSq / pcm.length);

        // RMS level the clip is scaled towards.
        double targetRms = 18500.0D;

        // Limit both the boost of quiet clips and the attenuation of loud ones.
        final double MIN_RMS_FOR_BOOST = 250.0D;
        double gain = targetRms / Math.max(MIN_RMS_FOR_BOOST, rms);
        gain = Math.min(20.0D, Math.max(0.25D, gain));

        // Soft clipper: compresses samples above the knee instead of hard clipping.
        final double KNEE = 24000.0D;
        final double MAX_OUT = 32500.0D;
        // The compressed range above the knee is 8500 wide.
        final double HEAD = MAX_OUT - KNEE;

        for (int i = 0; i < pcm.length; i++) {
            double v = pcm[i] * gain;
            double abs = Math.abs(v);

            // Maps the excess x to x/(1+x) of the headroom, so output approaches 32500 but never
            // reaches it. Example: 32500 in gives 24000 + 8500 × 0.5 = 28250.
            if (abs > KNEE) {
                double excess = (abs - KNEE) / HEAD;
                double compressed = KNEE + (HEAD * (excess / (1.0D + excess)));
                v = v >= 0.0D ? compressed : -compressed;
            }

            // Extra guard; the soft clipper already keeps values inside the short range.
            if (v > Short.MAX_VALUE) {
                v = Short.MAX_VALUE;
            } else if (v < Short.MIN_VALUE) {
                v = Short.MIN_VALUE;
            }

            pcm[i] = (short) Math.round(v);
        }
    }

    /**
     * Decoded mono samples and their sample rate in Hz.
     */
    private static class DecodedPcm {
        final short[] monoShorts;
        final int sampleRate;

        DecodedPcm(short[] monoShorts, int sampleRate) {
            this.monoShorts = monoShorts;
            this.sampleRate = sampleRate;
        }
    }

    /**
     * Start time feeds tick()'s 30-second cutoff.
     */
    private static class ActiveSource {
        final int sourceId;
        final int bufferId;
        final long startTime;

        ActiveSource(int sourceId, int bufferId) {
            this.sourceId = sourceId;
            this.bufferId = bufferId;
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Case-insensitive extension check; every other extension goes through the javax.sound path.
     */
    private static DecodedPcm decodeAudio(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".mp3")) {
            return decodeMp3(file);
        }
        return decodeWav(file);
    }

    /**
     * Tries javax.sound first, which decodes the file if an installed provider can read it.
     * Otherwise it calls the javazoom decoder through reflection, so that library is optional at
     * runtime. The rate and channel count come from the last frame. Other failures print and
     * return null.
     */
    private static DecodedPcm decodeMp3(File file) {
        DecodedPcm direct = decodeWav(file);
        if (direct != null) return direct;

        try {
            Class<?> bitstreamClass = Class.forName("javazoom.jl.decoder.Bitstream");
            Class<?> decoderClass   = Class.forName("javazoom.jl.decoder.Decoder");
            Class<?> headerClass    = Class.forName("javazoom.jl.decoder.Header");
            Class<?> sampleBufferClass = Class.forName("javazoom.jl.decoder.SampleBuffer");

            var readFrame        = bitstreamClass.getMethod("readFrame");
            var closeFrame       = bitstreamClass.getMethod("closeFrame");
            var decodeFrame      = decoderClass.getMethod("decodeFrame", headerClass, bitstreamClass);
            var getSampleFrequency = sampleBufferClass.getMethod("getSampleFrequency");
            var getChannelCount  = sampleBufferClass.getMethod("getChannelCount");
            var getBuffer        = sampleBufferClass.getMethod("getBuffer");
            var getBufferLength  = sampleBufferClass.getMethod("getBufferLength");

            try (InputStream in = new FileInputStream(file)) {
                Object bitstream = bitstreamClass.getConstructor(InputStream.class).newInstance(in);
                Object decoder   = decoderClass.getConstructor().newInstance();

                java.io.ByteArrayOutputStream pcmBytes = new java.io.ByteArrayOutputStream();
                Object frameHeader;
                // Defaults used only when no frame is read; the empty result is then discarded by
                // the caller.
                int sampleRate = 44100;
                int channels   = 1;

                while ((frameHeader = readFrame.invoke(bitstream)) != null) {
                    Object output = decodeFrame.invoke(decoder, frameHeader, bitstream);
                    sampleRate = (int) getSampleFrequency.invoke(output);
                    channels   = (int) getChannelCount.invoke(output);
                    short[] buffer = (short[]) getBuffer.invoke(output);
                    int length     = (int) getBufferLength.invoke(output);

                    for (int i = 0; i < length; i++) {
                        short s = buffer[i];
                        // Low byte first, matching the little-endian reread below.
                        pcmBytes.write(s & 0xFF);
                        pcmBytes.write((s >> 8) & 0xFF);
                    }
                    closeFrame.invoke(bitstream);
                }

                byte[] raw = pcmBytes.toByteArray();
                short[] interleaved = new short[raw.length / 2];
                ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(interleaved);

                short[] mono;
                if (channels >= 2) {
                    // Stereo example: L R L R … becomes n/2 samples, each the integer mean of its
                    // pair. An int sum avoids overflow, and a trailing partial frame is dropped.
                    mono = new short[interleaved.length / channels];
                    for (int i = 0; i < mono.length; i++) {
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            sum += interleaved[i * channels + c];
                        }
                        mono[i] = (short) (sum / channels);
                    }
                } else {
                    mono = interleaved;
                }
                return new DecodedPcm(mono, sampleRate);
            }
        } catch (ClassNotFoundException ignored) {
            // Library absent: falls back to javax.sound again.
            return decodeWav(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts any readable format to signed 16-bit mono little-endian at the source rate, or
     * 44100 Hz when the rate is unknown. Any exception, including a missing converter, yields
     * null, which callers treat as nothing to play.
     */
    private static DecodedPcm decodeWav(File file) {
        try (javax.sound.sampled.AudioInputStream ais = javax.sound.sampled.AudioSystem.getAudioInputStream(file)) {
            javax.sound.sampled.AudioFormat baseFormat = ais.getFormat();
            javax.sound.sampled.AudioFormat targetFormat = new javax.sound.sampled.AudioFormat(
                    javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED,
                    baseFormat.getSampleRate() > 0 ? baseFormat.getSampleRate() : 44100f,
                    16, 1, 2, baseFormat.getSampleRate() > 0 ? baseFormat.getSampleRate() : 44100f, false);

            try (javax.sound.sampled.AudioInputStream converted =
                         javax.sound.sampled.AudioSystem.getAudioInputStream(targetFormat, ais)) {
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int r;
                while ((r = converted.read(buf)) != -1) baos.write(buf, 0, r);
                byte[] raw = baos.toByteArray();

                // Two bytes per sample; an odd trailing byte is ignored.
                short[] shorts = new short[raw.length / 2];
                ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
                return new DecodedPcm(shorts, (int) targetFormat.getSampleRate());
            }
        } catch (Exception e) {
            return null;
        }
    }
}
