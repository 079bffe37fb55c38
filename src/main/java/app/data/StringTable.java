/*
 * Caches one block of strings at a time from the data table chosen by setKey. getString splits an
 * index into a block number (upper 16 bits) and an entry (lower 16 bits), loads the block when it
 * is not the cached one, then returns the entry; setKey clears the cache.
 */
package app.data;

import app.io.DataTables;

public final class StringTable {

	private static String	strings[];
	private static short	key;
	private static int		blockIndex	= -1;

	public static String getString( int index ) {

		// For index 0x20005, the block is 2 and the entry is 5.
		int currentOffsetBlock = index >> 16;
		if ( blockIndex != currentOffsetBlock && currentOffsetBlock != blockIndex ) {
			boolean readTimeouts = DataTables.readEnabled;
			DataTables.readEnabled = false;
			if ( !DataTables.open( key ) ) {
				strings = null;
			}
			DataTables.readEnabled = readTimeouts;
			// The first header byte sets character width, 1 meaning one byte per character and
			// anything else two; the second is the block count.
			int bytesFormat = DataTables.readByte();
			int blocksCount = DataTables.readByte();
			if ( currentOffsetBlock < blocksCount ) {
				// Skip to this block's entry in the offsets table
				DataTables.seek( currentOffsetBlock * 2 );
				// Skip the remaining entries plus the block's offset
				DataTables.seek( ( blocksCount - currentOffsetBlock - 1 ) * 2 + DataTables.readShort() );
				// Read block header
				int count = DataTables.readShort();
				int[] offsetsTable = new int[count];
				strings = new String[count];
				blockIndex = currentOffsetBlock;
				// Read string lengths, skipping the second value of each entry
				for ( int i = 0; i < count; i++ ) {
					offsetsTable[i] = (int) DataTables.readShort();
					DataTables.readShort();
				}
				for ( int i = 0; i < count; i++ ) {
					char[] stringData = new char[offsetsTable[i]];
					if ( bytesFormat == 1 ) {
						for ( int j = 0; j < offsetsTable[i]; j++ ) {
							stringData[j] = (char) ( DataTables.readByte() );
						}
					}
					else {
						for ( int j = 0; j < offsetsTable[i]; j++ ) {
							stringData[j] = (char) ( DataTables.readShort() );
						}
					}
					strings[i] = String.valueOf( stringData );
				}
			}
		}
		return strings[(int) ( index & 65535 )];
	}

	public static void setKey( short key ) {
		strings = null;
		blockIndex = -1;
		StringTable.key = key;
	}
}
