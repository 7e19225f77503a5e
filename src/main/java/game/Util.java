/*
 * Plays sound resources through JSR-135 players and stores the volume setting of each sound slot
 * in RMS. soundTable row 0 holds each slot's current step, row 1 its upper bound and row 2 the
 * value restoreSoundSlot brings back; volumeSteps turns a step into a 0..100 level. The
 * constructor loads row 0 from the store, adjustVolume moves it and saveState writes it back. Each
 * media call first checks through isClassAvailable that the needed class exists.
 */
package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Util
{
	/**
	 * Indexed by step; for example, step 2 gives level 40.
	 */
	private static byte[] volumeSteps = {0, 20, 40, 80, 100};
	public static byte soundTable[][] = {
		{ 2, 2, 0, 0 },
		{ (byte) (volumeSteps.length - 1), (byte) (volumeSteps.length - 1), 1, 2 },
		{ 2, 2, 0, 0 } };
	/**
	 * Indexed by playerKind.
	 */
	private static final String[] mimeTypes = { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };

	private static String stateKey = "media_state";

	private static Object volumeControl = null;

	public Util()
	{
		loadState();
	}

	public final Object createPlayer(String fileDir, int playerKind)
	{
		try
		{
			switch (playerKind)
			{
				// Any other kind, a missing Player class or a creation error returns null.
				case 1:
				case 2:
					{
						if (isClassAvailable("javax.microedition.media.Player"))
						{
							return Manager.createPlayer("".getClass().getResourceAsStream(fileDir), mimeTypes[playerKind]);
						}

						break;
					}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return null;
	}

	public void playSound(Object player, int playerKind, int soundId, int loop, int reset)
	{
		try
		{
			// A slot at step 0 is muted; an unknown soundId throws inside the try and is ignored.
			if ((player == null) || (soundTable[0][soundId] == 0)) return;

			switch (playerKind)
			{
				case 1:
				case 2:
					{
						if (isClassAvailable("javax.microedition.media.Player"))
						{
							((Player)player).prefetch();
							// Playback starts only from the PREFETCHED state.
							if (((Player)player).getState() == Player.PREFETCHED)
							{
								((Player)player).setLoopCount(loop);
								// reset 1 rewinds, so playback starts from the beginning.
								if (reset == 1)

									((Player)player).setMediaTime(0L);
								setVolume(player, volumeSteps[soundTable[0][soundId]]);
								((Player)player).start();
							}
						}

						break;
					}
			}
		}
		catch (Exception e)
		{}
	}

	public static void resetSoundSlot(int soundId)
	{
		// Mutes the slot in playSound until restoreSoundSlot copies row 2 back.
		soundTable[0][soundId] = 0;
	}

	public void restoreSoundSlot(int soundId)
	{
		soundTable[0][soundId] = soundTable[2][soundId];
	}

	public void stopSound(Object player, int playerKind)
	{
		if (player == null) return;
		try
		{
			switch (playerKind)
			{
				case 1:
				case 2:
					{
						if (isClassAvailable("javax.microedition.media.Player")) ((Player)player).stop();

						break;
					}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static final void setVolume(Object player, int volume)
	{
		if (isClassAvailable("javax.microedition.media.control.VolumeControl"))
		{
			// The short control name resolves in javax.microedition.media.control, per JSR-135.
			volumeControl = ((Player)player).getControl("VolumeControl");
			((VolumeControl)volumeControl).setLevel(volume);
		}
	}

	public static void releasePlayer(Object player, int playerKind)
	{
		if (player != null)
		{
			switch (playerKind)
			{
				case 1:
				case 2:
					{
						if (isClassAvailable("javax.microedition.media.Player"))
						{
							((Player)player).deallocate();
							((Player)player).close();
						}
						break;
					}
			}
		}
	}

	public static void saveState()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(stateKey, true);
			// An empty store first gets a one-byte record, so that an id exists to overwrite
			// below.
			if (rs.getNumRecords() == 0) rs.addRecord(soundTable[0], 0, 1);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			re.reset();
			rs.setRecord(re.nextRecordId(), soundTable[0], 0, soundTable[0].length);
			rs.closeRecordStore();
			re.destroy();

			rs = null;
			re = null;
		}
		catch (Exception e)
		{}
	}

	public static void loadState()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(stateKey, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			// An empty store is seeded with the defaults; otherwise the first record is read into
			// row 0.
			if (rs.getNumRecords() == 0) rs.addRecord(soundTable[0], 0, soundTable[0].length);
			else
			{
				re.destroy();
				re = rs.enumerateRecords(null, null, false);
				re.reset();
				rs.getRecord(re.nextRecordId(), soundTable[0], 0);
			}
			rs.closeRecordStore();
			re.destroy();

			rs = null;
			re = null;
		}
		catch (Exception e)
		{}
	}

	public static boolean isClassAvailable(String className)
	{
		try
		{
			if (Class.forName(className) == null) return false;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static byte getSoundVolume(byte soundId)
	{
		return soundTable[0][soundId];
	}

	public static boolean isPlayerReady(Object player)
	{
		try
		{
			if (!isClassAvailable("javax.microedition.media.Player")) return false;
			// A started player is not ready; MicroEmulator's prefetch() would report PREFETCHED for it.
			if (((Player)player).getState() == Player.STARTED) return false;
			((Player)player).prefetch();
			if (((Player)player).getState() != Player.PREFETCHED) return false;
			return true;
		}
		catch (Exception e)
		{}
		return false;
	}

	public static boolean adjustVolume(byte soundId, boolean increaseVolume)
	{
		// A slot at step 2 with bound 2 can't go up (false) but can go down (true); a slot at step
		// 0 can't go down.
		if (!increaseVolume)
		{
			if (soundTable[0][soundId] > 0)
			{
				soundTable[0][soundId]--;
				return true;
			}
		}
		else if (soundTable[0][soundId] < soundTable[1][soundId])
		{
			soundTable[0][soundId]++;
			return true;
		}
		return false;
	}
}
