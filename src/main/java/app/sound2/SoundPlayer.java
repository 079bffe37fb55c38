/*
 * Manages up to eight MediaPlayer slots for clips stored as raw app resources. init must run
 * before loadClip, which fills the first free slot and returns its index for the other calls.
 * pauseAll remembers which slots were playing, so resumeAll restarts only those. releaseAll frees
 * every slot for reuse.
 */
package app.sound2;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.progressivemedia.android.PMActivity;

public final class SoundPlayer
{
  private static MediaPlayer[] players;
  private static boolean[] wasPlaying;

  public static int loadClip(String paramString, int paramInt)
  {
    int i = 0;
    while (i < 8)
    {
      if (players[i] == null)
      {
        // The resource name drops the directory and the last four characters and is lowercased, so
        // "music/Theme.ogg" becomes "theme".
        Uri localUri = Uri.parse("android.resource://" + PMActivity.instance.getPackageName() + "/raw/" + paramString.substring(1 + paramString.lastIndexOf('/'), -4 + paramString.length()).toLowerCase());
        players[i] = MediaPlayer.create(PMActivity.instance, localUri);
        // A count of -1 loops the clip; any other value plays it once.
        players[i].setLooping(paramInt == -1);
        return i;
      }

      i++;
    }

    // -1 means all eight slots are taken.
    return -1;
  }

  public static void init()
  {
    players = new MediaPlayer[8];
    wasPlaying = new boolean[8];
  }

  public static void playClip(int paramInt)
  {
    players[paramInt].start();
  }

  public static void setClipVolume(int paramInt1, int paramInt2)
  {
    // Volume is 16.16 fixed point: 65536 gives full volume and 32768 gives half.
    float f = 1.0F * (paramInt2 / 65536.0F);
    players[paramInt1].setVolume(f, f);
  }

  public static void pauseAll()
  {
    // Does nothing before init, and empty slots are skipped.
    if (players != null)
      for (int i = 0; i < 8; i++)
        if (players[i] != null)
        {
          wasPlaying[i] = isClipPlaying(i);
          if (wasPlaying[i])
            players[i].pause();
        }
  }

  public static void pauseClip(int paramInt)
  {
    players[paramInt].pause();
  }

  public static void resumeAll()
  {
    if (players != null)
      for (int i = 0; i < 8; i++)
        if ((players[i] != null) && (wasPlaying[i]))
          players[i].start();
  }

  public static boolean isClipPlaying(int paramInt)
  {
    return players[paramInt].isPlaying();
  }

  public static void releaseAll()
  {
    for (int i = 0; i < 8; i++)
      if (players[i] != null)
      {
        players[i].release();
        players[i] = null;
      }
  }

  public static void rewindClip(int paramInt)
  {
    players[paramInt].seekTo(0);
  }
}
