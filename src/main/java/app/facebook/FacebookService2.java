/*
 * Saves game progress as a fixed-order byte record with each int stored low byte first, reads it
 * back, and offers feed publishing through the task system. saveToFile packs static fields of
 * Offsets, Scores, BitFlags and Haptics and passes the bytes to Storage.save. loadFromFile reads
 * the same fields back in the same order and with the same widths, so any change to one method's
 * layout must be made in the other too. publishFeed and isLoggedIn go through the FacebookService
 * held in session, so they need an instance built with the one-argument constructor.
 */
package app.facebook;

import app.loop3.Haptics;
import app.save.Storage;
import app.sound3.BitFlags;
import app.sound3.Offsets;
import app.sound3.Scores;
import app.task.Task;

/**
 * Implementation of all methods from the modules.
 *
 */
public final class FacebookService2 implements PublishApi
{
    /** Reference to service implementation instance. */
    FacebookService session;

    /** 
     * Constructs the module impl. without a reference to the service implementation.
     */
    public FacebookService2() {}

    /**
     * Constructs a module impl. from a service implementation instance.
     * 
     * @param sessionFb Outer service reference. 
     */
    public FacebookService2(FacebookService sessionFb) {
        // The service reference is shared, so publishFeed and isLoggedIn read its state at the
        // time of each call.
        session = sessionFb;
    }

    /**
     * Stores the game data to file.
     * 
     * @return void
     */
    public static final void saveToFile()
    {
        // A null array is saved with length 0, so loadFromFile later restores it as an empty array
        // rather than null.
        int counterLength = Scores.counters == null ? 0 : Scores.counters.length;
        int tokenLength = Scores.tokens == null ? 0 : Scores.tokens.length;
        // Four ints and four single bytes make 20 bytes; each array then adds a 4-byte count and 4
        // bytes per element, plus a final 4. With 2 counters and 1 token that is 20+4+8+4+4+4 = 44
        // bytes, and the writes below fill the first 40 while the last 4 stay zero.
        final int size = 4+4+4+4+1+1+1+1 + 4 + counterLength * 4 + 4 + tokenLength * 4 + 4;
        
        int offset;
        byte[] bytes = new byte[size];
        
        // Store level system data
        offset = 0;
        // Each int is written least significant byte first, so 0x12345678 becomes 78 56 34 12;
        // negative values come back intact because the load rebuilds all 32 bits.
        bytes[offset++] = (byte)((Offsets.first >> 0) & 0xFF);
        bytes[offset++] = (byte)((Offsets.first >> 8) & 0xFF);
        bytes[offset++] = (byte)((Offsets.first >> 16) & 0xFF);
        bytes[offset++] = (byte)((Offsets.first >> 24) & 0xFF);
        
        bytes[offset++] = (byte)((Offsets.second >> 0) & 0xFF);
        bytes[offset++] = (byte)((Offsets.second >> 8) & 0xFF);
        bytes[offset++] = (byte)((Offsets.second >> 16) & 0xFF);
        bytes[offset++] = (byte)((Offsets.second >> 24) & 0xFF);

        // Store score
        bytes[offset++] = (byte)((Scores.bestScore >> 0) & 0xFF);
        bytes[offset++] = (byte)((Scores.bestScore >> 8) & 0xFF);
        bytes[offset++] = (byte)((Scores.bestScore >> 16) & 0xFF);
        bytes[offset++] = (byte)((Scores.bestScore >> 24) & 0xFF);
        
        bytes[offset++] = (byte)((Scores.worstScore >> 0) & 0xFF);
        bytes[offset++] = (byte)((Scores.worstScore >> 8) & 0xFF);
        bytes[offset++] = (byte)((Scores.worstScore >> 16) & 0xFF);
        bytes[offset++] = (byte)((Scores.worstScore >> 24) & 0xFF);

        // The flag bytes are written in B, A, C order, and loadFromFile reads them back in that
        // same order.
        bytes[offset++] = BitFlags.flagsB;
        bytes[offset++] = BitFlags.flagsA;
        bytes[offset++] = BitFlags.flagsC;
        
        // Store game data
        bytes[offset++] = (byte)(Haptics.vibrationEnabled ? 1 : 0);
        
        int length = Scores.counters == null ? 0 : Scores.counters.length;
        bytes[offset++] = (byte)((length >> 0) & 0xFF);
        bytes[offset++] = (byte)((length >> 8) & 0xFF);
        bytes[offset++] = (byte)((length >> 16) & 0xFF);
        bytes[offset++] = (byte)((length >> 24) & 0xFF);
        // The element count comes first so the reader knows how many 4-byte values to consume
        // before the token count.
        for (int b = 0; b < length; b++)
        {
            bytes[offset++] = (byte)((Scores.counters[b] >> 0) & 0xFF);
            bytes[offset++] = (byte)((Scores.counters[b] >> 8) & 0xFF);
            bytes[offset++] = (byte)((Scores.counters[b] >> 16) & 0xFF);
            bytes[offset++] = (byte)((Scores.counters[b] >> 24) & 0xFF);
        }
        
        length = Scores.tokens == null ? 0 : Scores.tokens.length;
        bytes[offset++] = (byte)((length >> 0) & 0xFF);
        bytes[offset++] = (byte)((length >> 8) & 0xFF);
        bytes[offset++] = (byte)((length >> 16) & 0xFF);
        bytes[offset++] = (byte)((length >> 24) & 0xFF);
        for (int b = 0; b < length; b++)
        {
            bytes[offset++] = (byte)((Scores.tokens[b] >> 0) & 0xFF);
            bytes[offset++] = (byte)((Scores.tokens[b] >> 8) & 0xFF);
            bytes[offset++] = (byte)((Scores.tokens[b] >> 16) & 0xFF);
            bytes[offset++] = (byte)((Scores.tokens[b] >> 24) & 0xFF);
        }
        
        Storage.save(bytes);
    }
    
    /**
     * Loads the game data from file.
     * 
     * @return boolean Indicates if the save game has been loaded.
     */
    public static final boolean loadFromFile()
    {       
        int offset;
        // A null result means there is no save, so the method returns false and changes no game
        // fields.
        byte[] bytes = Storage.load();
        if (bytes == null)
            return false;

        // Any exception in this block, such as reading past the end of a short buffer, makes the
        // method return false; fields assigned before the failure keep their new values.
        try
        {
            // Load level system data
            offset = 0;
            // Rebuilds the int from low byte to high: 78 56 34 12 gives 0x12345678. Masking each
            // byte with 0xFF stops sign extension, so only the top byte decides the sign.
            Offsets.first = ((bytes[offset++] & 0xFF) << 0)
                    | ((bytes[offset++] & 0xFF) << 8)
                    | ((bytes[offset++] & 0xFF) << 16)
                    | ((bytes[offset++] & 0xFF) << 24);

            Offsets.second = ((bytes[offset++] & 0xFF) << 0)
                    | ((bytes[offset++] & 0xFF) << 8)
                    | ((bytes[offset++] & 0xFF) << 16)
                    | ((bytes[offset++] & 0xFF) << 24);
            
            // Load score
            Scores.bestScore = ((bytes[offset++] & 0xFF) << 0)
                    | ((bytes[offset++] & 0xFF) << 8)
                    | ((bytes[offset++] & 0xFF) << 16)
                    | ((bytes[offset++] & 0xFF) << 24);
            
            Scores.worstScore = ((bytes[offset++] & 0xFF) << 0)
                    | ((bytes[offset++] & 0xFF) << 8)
                    | ((bytes[offset++] & 0xFF) << 16)
                    | ((bytes[offset++] & 0xFF) << 24);

            BitFlags.flagsB = bytes[offset++];
            BitFlags.flagsA = bytes[offset++];
            BitFlags.flagsC = bytes[offset++];
            
            // Load game data
            Haptics.vibrationEnabled = (bytes[offset++] == 1);
            
            // A negative stored count makes the allocation throw, and a count larger than the
            // remaining data fails while reading; both end in a false return.
            int length = ((bytes[offset++] & 0xFF) << 0)
                    | ((bytes[offset++] & 0xFF) << 8)
                    | ((bytes[offset++] & 0xFF) << 16)
                    | ((bytes[offset++] & 0xFF) << 24);
            
            Scores.counters = new int[length];
            for (int a = 0; a < length; a++)
                Scores.counters[a] = ((bytes[offset++] & 0xFF) << 0)
                | ((bytes[offset++] & 0xFF) << 8)
                | ((bytes[offset++] & 0xFF) << 16)
                | ((bytes[offset++] & 0xFF) << 24);
            
            length = ((bytes[offset++] & 0xFF) << 0)
                    | ((bytes[offset++] & 0xFF) << 8)
                    | ((bytes[offset++] & 0xFF) << 16)
                    | ((bytes[offset++] & 0xFF) << 24);
            
            Scores.tokens = new int[length];
            for (int a = 0; a < length; a++)
                Scores.tokens[a] = ((bytes[offset++] & 0xFF) << 0)
                | ((bytes[offset++] & 0xFF) << 8)
                | ((bytes[offset++] & 0xFF) << 16)
                | ((bytes[offset++] & 0xFF) << 24);
        }
        catch (Exception err) {
            return false;
        }
        
        return true;
    }
    
    // -----------------------------------------------------------
    // PublishApi impl.
    // -----------------------------------------------------------
    
    @Override
    public final Task publishFeed(final String nlink, final String nname, final String ncaption, final String npicture)
    {
        // Each call builds a new task. Its dispatcher comes from the service's own session, and
        // its completion handler, FeedPostTask, does the real work: it checks login and shows the
        // feed dialog on the UI thread.
        Task task = new Task();
        task.setDispatcher(session.session);
        task.setCompletionHandler(new FeedPostTask(this, nlink, nname, ncaption, npicture));
        
        return task;
    }

    @Override
    public final boolean isLoggedIn() {
        // Asks the service on every call; nothing is cached here.
        return session.isLoggedIn();
    }
}
