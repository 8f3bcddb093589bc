/*
 * Loops one background soundtrack file from the config music folder through Java Sound and scales
 * its gain from the game's master volume and a soundtrack volume setting. All clip and file state
 * is static. play and stop hand their work to a single worker thread, so loading, starting and
 * closing clips happen in the order they were called. updateVolume converts the combined linear
 * volume to decibels. tick and the options slider both call it so that gain follows setting
 * changes.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.config.CombatZoneConfig;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.fml.loading.FMLPaths;

public class SoundtrackHandler {
	private static Clip currentClip;
	private static FloatControl volumeControl;
	private static String currentFile;
	/**
	 * A single worker runs tasks in submission order, so the stop that play queues always finishes
	 * before the new clip loads.
	 */
	private static final ExecutorService audioThread = Executors.newSingleThreadExecutor();
	private static float baseVolume = 0.5f; // Default base volume is 50%
	private static OptionInstance<Double> soundtrackOption;

	public static OptionInstance<Double> getSoundOptionInstance() {
		if (soundtrackOption == null) {
			// Created once and then reused; the label shows off at 0 and otherwise a truncated
			// percent, e.g. 0.456 shows 45; each change saves the config and reapplies gain.
			soundtrackOption = new OptionInstance<>(
					"soundCategory.combat_zone.soundtrack",
					OptionInstance.m_231498_(),
							(component, val) -> val == 0.0
					? CommonComponents.f_130654_
					: Component.m_237110_(
					"options.percent_value",
					component,
					(int) (val * 100.0)
							),
					OptionInstance.UnitDouble.INSTANCE,
					CombatZoneConfig.soundtrackVolume,
					val -> {
						CombatZoneConfig.soundtrackVolume = val;
						CombatZoneConfig.save();
						updateVolume();
					}
			);
		}
		return soundtrackOption;
	}

	public static void setBaseVolume(float vol) {
		baseVolume = Math.min(1.0f, Math.max(0.0f, vol));
		updateVolume();
	}

	public static void play(String filename) {
		if (filename == null || filename.isEmpty()) {
			stop();
			return;
		}

		// Asking for the track that is already playing does nothing, so repeated calls don't
		// restart it.
		if (filename.equals(currentFile) && currentClip != null && currentClip.isRunning()) {
			return;
		}

		stop();

		audioThread.submit(() -> {
			try {
				currentFile = filename;
				File musicDir = new File(FMLPaths.CONFIGDIR.get().toFile(), "combat_zone/music");
				if (!musicDir.exists()) {
					musicDir.mkdirs();
				}

				File file = new File(musicDir, filename);
				// A name with no dot and no exact match is tried as .wav, then .mp3; if neither
				// exists, the .mp3 path is kept only for the not-found message.
				if (!file.exists() && !filename.contains(".")) {
					file = new File(musicDir, filename + ".wav");
					if (!file.exists()) {
						file = new File(musicDir, filename + ".mp3");
					}
				}

				// Comparing canonical paths rejects names that resolve outside the music folder;
				// currentFile is cleared so a later play call isn't skipped.
				if (!isInside(musicDir, file)) {
					currentFile = null;
					return;
				}

				if (!file.exists()) {
					String finalPath = file.getAbsolutePath();
					// The chat message is handed to the game thread because this code runs on the
					// audio worker.
					Minecraft.m_91087_().execute(() -> {
						if (Minecraft.m_91087_().f_91074_ != null) {
							Minecraft.m_91087_().f_91074_.m_5661_(
									Component.m_237110_("combat_zone.soundtrack.not_found", finalPath),
									false
							);
						}
					});
					return;
				}

				AudioInputStream stream = AudioSystem.getAudioInputStream(file);
				try {
					AudioFormat format = stream.getFormat();
					DataLine.Info info = new DataLine.Info(Clip.class, format);

					if (!AudioSystem.isLineSupported(info)) {
						// If the decoded format can't back a Clip, the stream is converted to
						// signed 16-bit little-endian PCM at the same rate and channel count, two
						// bytes per channel per frame.
						AudioFormat outFormat = new AudioFormat(
								AudioFormat.Encoding.PCM_SIGNED,
								format.getSampleRate(),
								16,
								format.getChannels(),
								format.getChannels() * 2,
								format.getSampleRate(),
								false
						);
						stream = AudioSystem.getAudioInputStream(outFormat, stream);
						info = new DataLine.Info(Clip.class, outFormat);
					}

					currentClip = (Clip) AudioSystem.getLine(info);
					currentClip.open(stream);
				} finally {
					stream.close();
				}

				if (currentClip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
					volumeControl = (FloatControl) currentClip.getControl(FloatControl.Type.MASTER_GAIN);
					updateVolume();
				}

				currentClip.loop(Clip.LOOP_CONTINUOUSLY);
				currentClip.start();
			} catch (Exception e) {
				e.printStackTrace();
				currentFile = null;
			}
		});
	}

	public static void stop() {
		audioThread.submit(() -> {
			if (currentClip != null) {
				currentClip.stop();
				currentClip.close();
			}
			currentClip = null;
			volumeControl = null;
			currentFile = null;
		});
	}

	public static void updateVolume() {
		if (volumeControl != null && currentClip != null && currentClip.isOpen()) {
			try {
				float masterVol = Minecraft.m_91087_().f_91066_.m_92147_(SoundSource.MASTER);
				float trackVol = (float) CombatZoneConfig.soundtrackVolume;
				float totalVolume = masterVol * trackVol;

				if (totalVolume <= 0.0001f) {
					volumeControl.setValue(volumeControl.getMinimum());
				} else {
					// Gain is 20·log10 of the linear volume, e.g. master 0.5 times track 0.5 gives
					// 0.25, about -12.04 dB, clamped to the control's range; near-zero volume uses
					// the minimum gain directly.
					float dB = (float) (Math.log10(Math.max(0.0001f, totalVolume)) * 20.0f);
					volumeControl.setValue(Math.min(volumeControl.getMaximum(), Math.max(volumeControl.getMinimum(), dB)));
				}
			} catch (Exception ignored) {}
		}
	}

	public static void tick() {
		if (currentClip != null && currentClip.isOpen()) {
			updateVolume();
		}
	}

	private static boolean isInside(File dir, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
	}
}
