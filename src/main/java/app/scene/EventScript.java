/*
 * Runs a queue of up to 32 timed records of five ints each: an opcode at offset 0, a delay at 1
 * and an argument at 2. load() appends records, start() arms the first delay and advance() counts
 * it down. The caller loops while hasCommand(), reading currentOp() and currentArg() and calling
 * step() to move on. stop() empties the queue once the last record is passed.
 */
package app.scene;

public final class EventScript
{
	private boolean running;
	private int position;
	private int count;
	private int wait;
	private boolean paused;
	private boolean done;
        private int[] data;

  private int readNext() {
    int idx = position * 5;
    if ( idx < 0 ) idx = 0;
    return data[ 0 + idx + 1 ];
  }

	public EventScript() {
          data = new int[ 32 * 5 ];
          reset();
        }

	public final void reset()
	{
		running = false;
		paused = false;
		count = 0;
		wait = 0;
		done = false;
		position = 0;
	}

	public final void advance( int ticks )
	{
		if ( !running )
			return;
		if ( !paused )
			wait -= ticks;
		done = (wait <= 0);
	}

	public final void setPaused( boolean flag )
	{
		paused = flag;
	}

	public final boolean load( int[] events )
	{
            int offset = 0;
            // A trailing partial record is ignored, and records past the 32-record capacity are
            // dropped with false returned.
            int eventCount = events.length / 5;
            int pos = count * 5;
		for ( int i = 0; i < eventCount; i++ ) {
			if ( count >= 32 )
				return false;
			for ( int e = 0; e < 5; e++ )
				data[ pos++ ] = events[ offset++ ];
			++count;
		}
		return true;
	}

	public final void start()
	{
		if ( !running ) {
			running = (position != count);
			if ( running )
				wait = readNext();
		}
	}

	public final void stop()
	{
		running = false;
		count = 0;
		position = 0;
	}

	public final boolean isRunning()
	{
		return running;
	}

	public final void rewind()
	{
		if (position < 0)
			position = 0;
	}

	public final boolean hasCommand()
	{
		return (done && running);
	}

	public final boolean step()
	{
		if ( running && !paused ) {
			++position;
			if ( position != count ) {
				// Adding keeps any overshoot, so with zero delays every remaining record comes due
				// in the same advance.
				wait += readNext();
				done = wait <= 0;
				return done;
			}
			else stop();
		}
		return false;
	}

	public final int currentOp()
	{
		if ( done && running ) {
                        int idx = position * 5;
                        if ( idx < 0 ) idx = 0;
                        idx += 0;
			return data[ 0 + idx + 0 ];
		}
		return -1;
	}

	public final int currentArg()
	{
                int idx = position * 5;
                if ( idx < 0 ) idx = 0;
                idx += 2;
		return data[0 + idx + 0];
	}
}
