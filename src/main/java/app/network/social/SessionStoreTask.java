/*
 * Saves and restores player progress and settings as one byte array through Storage, and as a
 * completion handler signs the player out. save and load share a fixed layout, so a field added to
 * one must go into the other at the same offset. onFinished queues the platform logout when the
 * platform is signed in, then clears the SessionState and reports success.
 */
package app.network.social;

import app.facebook.GameServices;
import app.facebook.ServiceHolder;
import app.loop4.VibratorSupport;
import app.social.flow.BitFlags;
import app.social.flow.Score;
import app.social.flow.ViewOffsets;
import app.storage.Storage;
import app.task.CompletionHandler;
import app.task.Task;

public final class SessionStoreTask implements CompletionHandler {
    private SessionState session;

    public SessionStoreTask() {
    }

    public SessionStoreTask(SessionState session) {
        this.session = session;
    }

    // Writes the state little-endian: offsets, values, flags, vibration, then both arrays with their lengths.
    public static void save() {
        int size;
        if (Score.counts == null) {
            // The size is 32 bytes plus four per element, four more than the 28 fixed bytes
            // written; 3 counts and 2 achievements give 12 + 2 + 28 + 8 + 2 = 52 with 48 written,
            // so the last 4 stay zero.
            size = 28 + 2;
        } else {
            size = Score.counts.length * 4 + 2 + 28;
        }

        if (Score.achievements == null) {
            size += 2;
        } else {
            size += Score.achievements.length * 4 + 2;
        }

        byte[] data = new byte[size];
        // Offsets: 0 view x, 4 view y, 8 max value, 12 min value, 16 to 18 the flag bytes, 19
        // vibration, 20 counts length, 24 the counts; each int goes low byte first.
        data[0] = (byte) (ViewOffsets.offsetX & 255);
        data[1] = (byte) (ViewOffsets.offsetX >> 8 & 255);
        data[2] = (byte) (ViewOffsets.offsetX >> 16 & 255);
        data[3] = (byte) (ViewOffsets.offsetX >> 24 & 255);
        data[4] = (byte) (ViewOffsets.offsetY & 255);
        data[5] = (byte) (ViewOffsets.offsetY >> 8 & 255);
        data[6] = (byte) (ViewOffsets.offsetY >> 16 & 255);
        data[7] = (byte) (ViewOffsets.offsetY >> 24 & 255);
        data[8] = (byte) (Score.maxValue & 255);
        data[9] = (byte) (Score.maxValue >> 8 & 255);
        data[10] = (byte) (Score.maxValue >> 16 & 255);
        data[11] = (byte) (Score.maxValue >> 24 & 255);
        data[12] = (byte) (Score.minValue & 255);
        data[13] = (byte) (Score.minValue >> 8 & 255);
        data[14] = (byte) (Score.minValue >> 16 & 255);
        data[15] = (byte) (Score.minValue >> 24 & 255);
        data[16] = BitFlags.savedFlags;
        data[17] = BitFlags.flags;
        data[18] = BitFlags.tempFlags;
        data[19] = (byte) (VibratorSupport.vibrateEnabled ? 1 : 0);
        // A null array is written with length 0, so it loads back as an empty array rather than
        // null.
        int countsLength = Score.counts == null ? 0 : Score.counts.length;
        data[20] = (byte) (countsLength & 255);
        data[21] = (byte) (countsLength >> 8 & 255);
        data[22] = (byte) (countsLength >> 16 & 255);
        data[23] = (byte) (countsLength >> 24 & 255);
        int offset = 24;

        for (int index = 0; index < countsLength; ++index) {
            data[offset++] = (byte) (Score.counts[index] & 255);
            data[offset++] = (byte) (Score.counts[index] >> 8 & 255);
            data[offset++] = (byte) (Score.counts[index] >> 16 & 255);
            data[offset++] = (byte) (Score.counts[index] >> 24 & 255);
        }

        int achievementsLength;
        if (Score.achievements == null) {
            achievementsLength = 0;
        } else {
            achievementsLength = Score.achievements.length;
        }

        data[offset++] = (byte) (achievementsLength & 255);
        data[offset++] = (byte) (achievementsLength >> 8 & 255);
        data[offset++] = (byte) (achievementsLength >> 16 & 255);
        data[offset++] = (byte) (achievementsLength >> 24 & 255);

        for (int index = 0; index < achievementsLength; ++index) {
            data[offset++] = (byte) (Score.achievements[index] & 255);
            data[offset++] = (byte) (Score.achievements[index] >> 8 & 255);
            data[offset++] = (byte) (Score.achievements[index] >> 16 & 255);
            data[offset++] = (byte) (Score.achievements[index] >> 24 & 255);
        }

        Storage.write(data);
    }

    public static boolean load() {
        byte[] data = Storage.read();
        boolean loaded = false;
        if(data != null) {
            try {
                // Each int is rebuilt from four bytes; masking every shifted byte stops the sign
                // extension of a byte such as 0xFF from spilling into higher bits.
                ViewOffsets.offsetX = (data[0] & 255) + (data[1] << 8 & '\uff00') + (data[2] << 16 & 16711680) + (data[3] << 24 & -16777216);
                ViewOffsets.offsetY = (data[4] & 255) + (data[5] << 8 & '\uff00') + (data[6] << 16 & 16711680) + (data[7] << 24 & -16777216);
                Score.maxValue = (data[8] & 255) + (data[9] << 8 & '\uff00') + (data[10] << 16 & 16711680) + (data[11] << 24 & -16777216);
                Score.minValue = (data[12] & 255) + (data[13] << 8 & '\uff00') + (data[14] << 16 & 16711680) + (data[15] << 24 & -16777216);
                BitFlags.savedFlags = data[16];
                BitFlags.flags = data[17];
                BitFlags.tempFlags = data[18];
                // 19 is the vibration byte, right after the four ints and three flag bytes.
                int offset = 0 + 4 + 4 + 4 + 4 + 1 + 1 + 1;
                // Only a stored 1 turns vibration on.
                VibratorSupport.vibrateEnabled = data[offset++] == 1;
                int length = (data[offset] & 255) + (data[offset + 1] << 8 & '\uff00') + (data[offset + 2] << 16 & 16711680) + (data[offset + 3] << 24 & -16777216);
                offset += 4;
                // A negative length throws here, and a length beyond the data fails in the reads
                // below.
                Score.counts = new int[length];
                if(length > 0) {
                    for(int index = 0; index < length; ++index) {
                        Score.counts[index] = (data[offset + index * 4] & 255) + (data[offset + index * 4 + 1] << 8 & '\uff00') + (data[offset + index * 4 + 2] << 16 & 16711680) + (data[offset + index * 4 + 3] << 24 & -16777216);
                    }

                    offset += length * 4;
                }

                length = (data[offset] & 255) + (data[offset + 1] << 8 & '\uff00') + (data[offset + 2] << 16 & 16711680) + (data[offset + 3] << 24 & -16777216);
                offset += 4;
                Score.achievements = new int[length];
                if(length > 0) {
                    for(int index = 0; index < length; ++index) {
                        Score.achievements[index] = (data[offset + index * 4] & 255) + (data[offset + index * 4 + 1] << 8 & '\uff00') + (data[offset + index * 4 + 2] << 16 & 16711680) + (data[offset + index * 4 + 3] << 24 & -16777216);
                    }
                }

                // Fields assigned before a failure keep their new values; only the return value
                // shows that the load did not finish.
                loaded = true;
            } catch (Exception ignored) {
                // damaged save data counts as not loaded
            }
        }

        return loaded;
    }

    @Override
    public final void onFinished(Task task) {
        GameServices services = ServiceHolder.getCurrent();
        if(services != null && services.service.isAuthenticated()) {
            // The logout is enqueued rather than run with finish(), so this handler does not wait
            // for it.
            services.service.createLogoutRequest().enqueue();
        }

        // The session is cleared and success reported whether or not a platform logout was queued.
        this.session.clear();
        task.markRunning();
    }
}
