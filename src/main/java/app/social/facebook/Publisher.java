/*
 * Publishes feed posts as calls on the session's queue and reports readiness from the login state.
 * It also offers a helper that reads every remaining token of an XML reader as an int.
 */
package app.social.facebook;

import app.social.task.RemoteCall;
import app.xml.XmlReader;

public final class Publisher implements Publisher2
{
	FacebookSession client;

	public Publisher() {}
	public Publisher(FacebookSession client)
	{
		this.client = client;
	}

	/** Parses the reader's remaining tokens as integers. */
	public static int[] parseIntArray(XmlReader reader)
	{
		int[] result;
		// A null reader yields an empty array rather than an error.
		if (reader == null)
			result = new int[0];
		else
		{
			// Starts at 10 and doubles when full. With 25 tokens it grows to 20, then to 40, and
			// is cut back to 25. With exactly 10 tokens it neither grows nor truncates.
			result = new int[10];

			int pos = 0;
			while (reader.hasNext())
			{
				if (pos == result.length)
				{
					// Extend
					int[] tmp = new int[result.length * 2];
					for (int i = 0; i < result.length; i++)
						tmp[i] = result[i];
					result = tmp;
				}
				// A non-numeric token throws NumberFormatException out of this method.
				result[pos++] = Integer.parseInt(reader.getText());
			}

			if (pos < result.length)
			{
				// Truncate
				int[] tmp = new int[pos];
				for (int i = 0; i < tmp.length; i++)
					tmp[i] = result[i];
				result = tmp;
			}
		}

		return result;
	}

	@Override
	public final RemoteCall publish(String link, String name, String caption, String picture) 
	{
		RemoteCall task = new RemoteCall();
		task.setQueue(client.queue);
		task.setCallback(new PublishAction(this, link, name, caption, picture));
		return task;
	}

	@Override
	public final boolean isReady() {	return client.isLoggedIn(); }

}
