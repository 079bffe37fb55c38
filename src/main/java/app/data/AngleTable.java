/*
 * Fills 360-entry sine and cosine tables once from a data table; getSin and getCos need initTables
 * called first and a degree from 0 to 359.
 */
package app.data;

import app.io.DataTables;

public final class AngleTable {

	/**
	 * Sin values for 360 degrees
	 */
	private static int	sin[];

	/**
	 * Cos values for 360 degrees
	 */
	private static int	cos[];

	public static int getSin(int degree) {
		return sin[degree];
	}
	
	public static void initTables() {
		// sine/cosine table
		if ( sin == null ) {
			cos = new int[360];
			sin = new int[360];
			DataTables.open( (short) 0x7bc7 );
			for ( int idx = 0; idx < 360; idx++ ) {
				// Each stored word is shifted left two bits, multiplying it by four.
				sin[idx] = DataTables.readWord() << 2;
				cos[( idx + 90 ) % 360] = sin[idx];
			}
		}
	}
	
	public static int getCos(int degree) {
		return cos[degree];
	}
}
