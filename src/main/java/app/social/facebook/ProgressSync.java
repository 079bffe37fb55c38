/*
 * Serializes game progress into one little-endian byte record for storage and reads it back in the
 * same order: two offsets, highest and lowest values, three flag bytes, the vibration setting, and
 * the counter and unlocked arrays. save and load must keep exactly the same field order. As a
 * callback, it first resumes each service that is not logged in. It fails only if the primary
 * service cannot resume, and otherwise hands all services to AchievementManager for syncing.
 */
package app.social.facebook;

import app.core.timing.VibrationSupport;
import app.sound.Achievements;
import app.sound.Flags;
import app.sound.Offsets;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import app.storage.Storage;

public final class ProgressSync implements RemoteCallback
{
	/**
	 * Services to sync. Set only by the second constructor.
	 */
	private Services[] tasks;

	public ProgressSync() {}
	
	public ProgressSync(Services[] tasks)
	{
		this.tasks = tasks;
	}

	public static void save()
	{
		byte data[];
		// Seven fixed 4-byte slots: four ints, the four single bytes, and the two length headers.
		// Each array adds 2 plus 4 bytes per element. Worked example: 3 counters and 2 unlocked
		// ids give 28+2+12+2+8 = 52 bytes, of which the writes below fill 48, leaving the last 4
		// as zero.
		int length = 4 * 7;
		if(Achievements.counters == null)
			length += 2;
		else
			length += 2 + 4 * Achievements.counters.length;
		if(Achievements.unlocked == null)
			length += 2;
		else
			length += 2 + 4 * Achievements.unlocked.length;
		data = new byte[length];

		int pos = 0;

		// Each int is stored low byte first, so 0x01020304 becomes 04 03 02 01.
		data[pos++] = (byte)(Offsets.offsetX & 0xff);
		data[pos++] = (byte)(Offsets.offsetX >> 8 & 0xff);
		data[pos++] = (byte)(Offsets.offsetX >> 16 & 0xff);
		data[pos++] = (byte)(Offsets.offsetX >> 24 & 0xff);
		data[pos++] = (byte)(Offsets.offsetY & 0xff);
		data[pos++] = (byte)(Offsets.offsetY >> 8 & 0xff);
		data[pos++] = (byte)(Offsets.offsetY >> 16 & 0xff);
		data[pos++] = (byte)(Offsets.offsetY >> 24 & 0xff);

		data[pos++] = (byte)(Achievements.highest & 0xff);
		data[pos++] = (byte)(Achievements.highest >> 8 & 0xff);
		data[pos++] = (byte)(Achievements.highest >> 16 & 0xff);
		data[pos++] = (byte)(Achievements.highest >> 24 & 0xff);
		data[pos++] = (byte)(Achievements.lowest & 0xff);
		data[pos++] = (byte)(Achievements.lowest >> 8 & 0xff);
		data[pos++] = (byte)(Achievements.lowest >> 16 & 0xff);
		data[pos++] = (byte)(Achievements.lowest >> 24 & 0xff);

		// Flags are written in B, A, C order, and load reads them back in that same order.
		data[pos++] = Flags.flagsB;
		data[pos++] = Flags.flagsA;
		data[pos++] = Flags.flagsC;

		data[pos++] = (byte)(VibrationSupport.vibrationEnabled? 1 : 0);

		// A null array is written as length 0, so load restores it as an empty array rather than
		// null.
		int length1 = Achievements.counters == null ? 0 : Achievements.counters.length;
		data[pos++] = (byte)(length1 & 0xff);
		data[pos++] = (byte)(length1 >> 8 & 0xff);
		data[pos++] = (byte)(length1 >> 16 & 0xff);
		data[pos++] = (byte)(length1 >> 24 & 0xff);

		for(int i = 0; i < length1; i++)
		{
			data[pos++] = (byte)(Achievements.counters[i] & 0xff);
			data[pos++] = (byte)(Achievements.counters[i] >> 8 & 0xff);
			data[pos++] = (byte)(Achievements.counters[i] >> 16 & 0xff);
			data[pos++] = (byte)(Achievements.counters[i] >> 24 & 0xff);
		}

		int length2 = Achievements.unlocked == null ? 0 : Achievements.unlocked.length;
		data[pos++] = (byte)(length2 & 0xff);
		data[pos++] = (byte)(length2 >> 8 & 0xff);
		data[pos++] = (byte)(length2 >> 16 & 0xff);
		data[pos++] = (byte)(length2 >> 24 & 0xff);

		for(int i = 0; i < length2; i++)
		{
			data[pos++] = (byte)(Achievements.unlocked[i] & 0xff);
			data[pos++] = (byte)(Achievements.unlocked[i] >> 8 & 0xff);
			data[pos++] = (byte)(Achievements.unlocked[i] >> 16 & 0xff);
			data[pos++] = (byte)(Achievements.unlocked[i] >> 24 & 0xff);
		}

		Storage.write(data);
	}

	public static boolean load()
	{
		byte[] data;
		int pos;
		data = Storage.read();
		// No stored record means there is no progress to restore.
		if(data == null) return false;
		try
		{
			pos = 0;
			// Each byte is masked after shifting, so sign extension of a negative byte cannot
			// spill into higher bytes. Bytes 04 03 02 01 rebuild 0x01020304.
			Offsets.offsetX = (data[pos++] & 0xff) + (data[pos++] << 8 & 0xff00) + (data[pos++] << 16 & 0xff0000) + (data[pos++] << 24 & 0xff000000);
			Offsets.offsetY = (data[pos++] & 0xff) + (data[pos++] << 8 & 0xff00) + (data[pos++] << 16 & 0xff0000) + (data[pos++] << 24 & 0xff000000);
			Achievements.highest = (data[pos++] & 0xff) + (data[pos++] << 8 & 0xff00) + (data[pos++] << 16 & 0xff0000) + (data[pos++] << 24 & 0xff000000);
			Achievements.lowest = (data[pos++] & 0xff) + (data[pos++] << 8 & 0xff00) + (data[pos++] << 16 & 0xff0000) + (data[pos++] << 24 & 0xff000000);
			Flags.flagsB = data[pos++];
			Flags.flagsA = data[pos++];
			Flags.flagsC = data[pos++];
			// Any byte other than 1 reads as disabled.
			VibrationSupport.vibrationEnabled = data[pos++] == 1;

			int length = (data[pos++] & 0xff) + (data[pos++] << 8 & 0xff00) + (data[pos++] << 16 & 0xff0000) + (data[pos++] << 24 & 0xff000000);
			// A negative length throws NegativeArraySizeException, and a short record throws
			// ArrayIndexOutOfBoundsException. Both land in the catch and make load return false,
			// but fields assigned before the failure keep their new values.
			Achievements.counters = new int[length];

			if(length > 0)
			{
				for(int i = 0; i  < length; i++)
					Achievements.counters[i] = (data[pos + i * 4] & 0xff) + (data[pos + i * 4 + 1] << 8 & 0xff00) + (data[pos + i * 4 + 2] << 16 & 0xff0000) + (data[pos + i * 4 + 3] << 24 & 0xff000000);
				// Advances past the counters so the unlocked header is read from the right offset.
				pos += 4 * length;
			}

			length = (data[pos++] & 0xff) + (data[pos++] << 8 & 0xff00) + (data[pos++] << 16 & 0xff0000) + (data[pos++] << 24 & 0xff000000);
			Achievements.unlocked = new int[length];

			if(length > 0)
			{
				for(int i = 0; i  < length; i++)
					Achievements.unlocked[i] = (data[pos + i * 4] & 0xff) + (data[pos + i * 4 + 1] << 8 & 0xff00) + (data[pos + i * 4 + 2] << 16 & 0xff0000) + (data[pos + i * 4 + 3] << 24 & 0xff000000);
			}
		}
		catch(Exception e) { return false; }
		return true;
	}

	@Override
	public final void execute(RemoteCall task)
	{
		RemoteCall[] loginTasks = new RemoteCall[tasks.length];
		RemoteCall primaryLogin = null;
		for(int i = 0; i < tasks.length; i++)
		{
			// Only services whose session is not already logged in are resumed.
			if(!tasks[i].session.isLoggedIn())
			{
				loginTasks[i] = tasks[i].session.resume();
				// Run directly instead of being left for the queue, and its outcome is read right
				// after run returns.
				loginTasks[i].run();
				if(tasks[i].session == AchievementManager.primaryService)
					primaryLogin = loginTasks[i];
			}
		}
		// Failed resumes of other services are ignored. Only the primary service's failure stops
		// the sync, passing on its error code and message.
		if(primaryLogin != null && !primaryLogin.isSuccess())
		{
			task.fail(primaryLogin.getErrorCode(), primaryLogin.getErrorMessage());
			return;
		}

		AchievementManager.syncServices(tasks);
		task.complete();
	}

}
