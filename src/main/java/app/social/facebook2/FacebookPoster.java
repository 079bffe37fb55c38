/*
 * Posts to Facebook through an AuthSession and the located Services: isReady checks both sessions,
 * and publish returns a RemoteCall whose PostTask does the posting when the call runs. The static
 * saveState and restoreState write and read one fixed little-endian byte layout through Storage.
 * It holds the offsets, the highest and lowest scores, three flag bytes, the vibration switch and
 * the two achievement arrays. The two methods must change together, because restoreState reads by
 * fixed positions.
 */
package app.social.facebook2;

import app.core.timing.VibrationSupport;
import app.social.task.RemoteCall;
import app.sound.Achievements;
import app.social.facebook.Publisher2;
import app.social.facebook.ServiceLocator;
import app.social.facebook.Services;
import app.sound.Flags;
import app.sound.Offsets;
import app.storage.Storage;

public final class FacebookPoster implements Publisher2 {
    
    /**
     * Must be non-null before isReady, publish or a PostTask run, since all of them dereference
     * it.
     */
    public AuthSession      host;
    
    /**
     * Leaves host null, so host must be set before isReady or publish is called.
     */
    public FacebookPoster(){
    
    }
    
    public FacebookPoster(AuthSession host){
        this.host = host;
    }
    
    @Override
    public boolean isReady() {
        Services locator = ServiceLocator.getServices();
        // Short-circuits, so a logged-out host returns false before the locator is consulted, and
        // a null locator returns false.
        return host.isLoggedIn() && locator != null && locator.publisher.isReady();
    }

    @Override
    public RemoteCall publish(String name, String caption, String description, String link) {
        // Nothing is posted here; the caller runs the returned call, which is queued on the host's
        // settings.
        RemoteCall call = new RemoteCall();
        call.setQueue( host.settings );
        call.setCallback(new PostTask(this, name,caption,description,link));
        return call;
    }

    // Little-endian layout: two counters, two scores, three flag bytes, the vibration flag,
    // then the count array and the unlocked array, each prefixed with its length.
    public static void saveState()
    {
        // The buffer is 32 bytes plus four per counter and per unlocked entry, while the written
        // fields take 28 plus four per entry, so four trailing bytes stay zero.
        int arrayLen = Achievements.counters == null ? 28 + 2 : Achievements.counters.length * 4 + 2 + 28;
        arrayLen += Achievements.unlocked == null ? 2 : Achievements.unlocked.length * 4 + 2;

        byte[] array = new byte[arrayLen];

        // Each int is written low byte first, four bytes wide.
        array[0] = (byte)((Offsets.offsetX) & 0xff);
        array[1] = (byte)((Offsets.offsetX >> 8) & 0xff);
        array[2] = (byte)((Offsets.offsetX >> 16) & 0xff);
        array[3] = (byte)((Offsets.offsetX >> 24) & 0xff);

        array[4] = (byte)((Offsets.offsetY) & 0xff);
        array[5] = (byte)((Offsets.offsetY >> 8) & 0xff);
        array[6] = (byte)((Offsets.offsetY >> 16) & 0xff);
        array[7] = (byte)((Offsets.offsetY >> 24) & 0xff);

        array[8] = (byte)((Achievements.highest) & 0xff);
        array[9] = (byte)((Achievements.highest >> 8) & 0xff);
        array[10] = (byte)((Achievements.highest >> 16) & 0xff);
        array[11] = (byte)((Achievements.highest >> 24) & 0xff);

        array[12] = (byte)((Achievements.lowest) & 0xff);
        array[13] = (byte)((Achievements.lowest >> 8) & 0xff);
        array[14] = (byte)((Achievements.lowest >> 16) & 0xff);
        array[15] = (byte)((Achievements.lowest >> 24) & 0xff);

        // The flag bytes go in the order B, A, C; restoreState reads them in the same order.
        array[16] = Flags.flagsB;

        array[17] = Flags.flagsA;
        array[18] = Flags.flagsC;

        array[19] = (byte)(VibrationSupport.vibrationEnabled?1:0);

        // A null array is stored as length 0 with no entries.
        int length = Achievements.counters == null ? 0: Achievements.counters.length;

        array[20] = (byte)((length) & 0xff);
        array[21] = (byte)((length >> 8) & 0xff);
        array[22] = (byte)((length >> 16) & 0xff);
        array[23] = (byte)((length >> 24) & 0xff);

        for (int i = 0; i < length; i++)
        {
            array[24 + i * 4] = (byte)((Achievements.counters[i]) & 0xff);
            array[25 + i * 4] = (byte)((Achievements.counters[i] >> 8) & 0xff);
            array[26 + i * 4] = (byte)((Achievements.counters[i] >> 16) & 0xff);
            array[27 + i * 4] = (byte)((Achievements.counters[i] >> 24) & 0xff);
        }

        int length_11 = Achievements.unlocked == null ? 0:Achievements.unlocked.length;

        // The unlocked length follows the counters directly: with 3 counters, the counters fill
        // bytes 24 to 35, this length fills 36 to 39 and the entries start at 40.
        array[24 + length * 4] = (byte)((length_11) & 0xFF);
        array[24 + length * 4 + 1] = (byte)((length_11 >> 8) & 0xFF);
        array[24 + length * 4 + 2] = (byte)((length_11 >> 16) & 0xFF);
        array[24 + length * 4 + 3] = (byte)((length_11 >> 24) & 0xFF);

        for (int j = 0; j < length_11; j++)
        {
            array[28 + length * 4 + j * 4] = (byte)((Achievements.unlocked[j]) & 0xFF);
            array[29 + length * 4 + j * 4] = (byte)((Achievements.unlocked[j] >> 8) & 0xFF);
            array[30 + length * 4 + j * 4] = (byte)((Achievements.unlocked[j] >> 16) & 0xFF);
            array[31 + length * 4 + j * 4] = (byte)((Achievements.unlocked[j] >> 24) & 0xFF);

        }

        Storage.write(array);
    }

    /**
     * Returns false when nothing is stored or when decoding throws; fields decoded before the
     * failure keep their new values.
     */
    public static boolean restoreState() {

        boolean restored = false;
        byte[] data = Storage.read();
        if (data == null) {
            return restored;
        }
        try
        {
            // Each byte is masked into place so that sign extension of the low bytes cannot leak
            // into the higher bits.
            Offsets.offsetX = ((data[0] & 0xFF))  + ((data[1] << 8) & 0xFF00) + ((data[2] << 16) & 0xFF0000) + ((data[3] << 24) & 0xFF000000);
            Offsets.offsetY = ((data[4] & 0xFF))  + ((data[5] << 8) & 0xFF00) + ((data[6] << 16) & 0xFF0000) + ((data[7] << 24) & 0xFF000000);
            Achievements.highest = ((data[8] & 0xFF))  + ((data[9] << 8) & 0xFF00) + ((data[10] << 16) & 0xFF0000) + ((data[11] << 24) & 0xFF000000);
            Achievements.lowest = ((data[12] & 0xFF))  + ((data[13] << 8) & 0xFF00) + ((data[14] << 16) & 0xFF0000) + ((data[15] << 24) & 0xFF000000);
            Flags.flagsB = data[16];
            Flags.flagsA = data[17];
            Flags.flagsC = data[18];
            VibrationSupport.vibrationEnabled = data[19] == 1;

            int offset = 20;

            // A negative length makes the array allocation throw, and a length past the data makes
            // a read go out of bounds; both are caught below and return false.
            int length = (data[offset] & 0xFF) + ((data[offset + 1] << 8) & 0xFF00) + ((data[offset + 2] << 16) & 0xFF0000) + ((data[offset + 3] << 24) & 0xFF000000);

            offset += 1 + 1 + 1 + 1;

            Achievements.counters = new int[length];

            if(length > 0)
            {
                for (int i = 0; i < length; i++)
                {
                    Achievements.counters[i] = (data[24 + i * 4] & 0xFF) + ((data[24 + i * 4 + 1] << 8) & 0xFF00) + ((data[24 + i * 4 + 2] << 16) & 0xFF0000) + ((data[24 + i * 4 + 3] << 24) & 0xFF000000);
                }

                // With zero counters the offset is already 24 from the step above, so this only
                // matters when entries were read.
                offset = length*4+24;
            }

            int length_11 = (data[offset] & 0xFF) + ((data[offset + 1] << 8) & 0xFF00) + ((data[offset + 2] << 16) & 0xFF0000) + ((data[offset + 3] << 24) & 0xFF000000);

            offset +=1+1+1+1;

            Achievements.unlocked = new int[length_11];

            if(length_11 > 0)
            {
                for (int j = 0; j < length_11; j++)
                {
                    Achievements.unlocked[j] = (data[offset + j * 4] & 0xFF) + ((data[offset + j * 4 + 1] << 8) & 0xFF00) + ((data[offset + j * 4 + 2] << 16) & 0xFF0000) + ((data[offset + j * 4 + 3] << 24) & 0xFF000000);
                }
            }

            return true;
        }
        catch(Exception e)
        {
            return restored;
        }
    }
}
