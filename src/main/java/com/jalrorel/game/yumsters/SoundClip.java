/*
 * Loads one sound asset and plays it through either a SoundPool shared by all clips or a
 * MediaPlayer of its own. The constructor tries .ogg, .mp3 and .mid in that order; the first two
 * load into the pool, .mid into a prepared MediaPlayer. requestPlay and requestStop only put a
 * command into the clip's own bounded queue (the class is an ArrayBlockingQueue of capacity 10)
 * and hand the clip to the shared playQueue; startPlayback and pausePlayback do the playing and
 * stopping. MediaPlayer playback starts by seeking to 0: onSeekComplete then starts the player,
 * and onCompletion seeks again while loops remain.
 */
package com.jalrorel.game.yumsters;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

final class SoundClip extends ArrayBlockingQueue
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,MediaPlayer.OnSeekCompleteListener
{
  /**
   * Tried in order; the first existing asset is used.
   */
  private static final String[] EXTENSIONS = { ".ogg", ".mp3", ".mid" };
  /**
   * Positions in EXTENSIONS whose assets go to the SoundPool.
   */
  private static final int[] SHORT_SOUND_INDEXES = { 0, 1 };
  /**
   * Created by the first constructor call and shared by every clip until releaseShared, after
   * which the next constructor creates new ones.
   */
  private static SoundPool soundPool = null;
  private static CommandQueue playQueue = null;
  private MediaPlayer mediaPlayer = null;
  /**
   * 0 or 1 plays once, n above 1 plays n times, -1 loops; in the pool path any negative value
   * loops.
   */
  int loopCount=1;
  private boolean loaded = false;
  private boolean stopped = true;
  private int soundId = 0;
  private int streamId = 0;
  public boolean usesSoundPool=false;

  public SoundClip(String path) throws IOException
  {
    super(10);
    if (soundPool == null)
    {
      // At most three streams at once, stream type 3, quality 0.
      soundPool = new SoundPool(3, 3, 0);
      playQueue = new CommandQueue(100);
    }
    int i = 0;
    while (i < EXTENSIONS.length)
    {
      AssetFileDescriptor descriptor = AppCtrl.getResourceAsAssetFileDescriptor(path + EXTENSIONS[i]);
      if (descriptor == null)
      {
        i++;
        continue;
      }
      // the listed extensions go to the sound pool, the others to a media player
      boolean toSoundPool = false;
      for (int j = 0; j < SHORT_SOUND_INDEXES.length; j++)
      {
        if (i == SHORT_SOUND_INDEXES[j])
        {
          toSoundPool = true;
          break;
        }
      }
      if (toSoundPool)
        loadSoundPool(descriptor);
      else
        prepareMediaPlayer(descriptor);
      // the pool and the player hold their own copies of the descriptor
      descriptor.close();
      return;
    }
    // Reached only when none of the extensions exists.
    throw new IOException();
  }

  private void loadSoundPool(AssetFileDescriptor descriptor)
    throws IOException
  {
    this.usesSoundPool = true;
    this.soundId = soundPool.load(descriptor, 1);
    if (this.soundId < 1)
      throw new IOException();
    this.loaded = true;
  }

  private void prepareMediaPlayer(AssetFileDescriptor descriptor)
    throws IOException
  {
    this.usesSoundPool = false;
    this.mediaPlayer = new MediaPlayer();
    this.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    this.mediaPlayer.setOnSeekCompleteListener(this);
    this.mediaPlayer.setOnCompletionListener(this);
    this.mediaPlayer.setOnPreparedListener(this);
    this.mediaPlayer.prepare();
  }

  public static final void releaseShared()
  {
    if (playQueue != null)
    {
      playQueue.stop();
      playQueue = null;
    }
    if (soundPool != null)
    {
      soundPool.release();
      soundPool = null;
    }
  }

  final void startPlayback()
  {
    if ((this.loaded) && (!AudioChannels.suspended))
    {
      // A restart stops the current instance first.
      if (!this.stopped)
        pausePlayback();
      this.stopped = false;
      SystemClock.sleep(11L);
      if (this.usesSoundPool)
      {
        // loop count 0 plays once, a negative one loops forever
        this.streamId = soundPool.play(this.soundId, 1.0F, 1.0F, 1,
            this.loopCount != 0 ? (this.loopCount < 0 ? -1 : this.loopCount - 1) : 0, 1.0F);
      }
      else
        this.mediaPlayer.seekTo(0);
    }
  }

  final void pausePlayback()
  {
    if (this.usesSoundPool)
    {
      if (this.streamId > 0)
      {
        soundPool.stop(this.streamId);
        this.streamId = 0;
      }
    }
    else if (this.mediaPlayer.isPlaying())
      this.mediaPlayer.pause();
    this.stopped = true;
  }

  public final void requestStop()
  {
    if (this.loaded)
    {
      // offer drops the command silently when ten are already waiting.
      offer(AudioChannels.stopCommand);
      playQueue.offer(this);
    }
  }

  public final void requestPlay(int loops)
  {
    if ((this.loaded) && (!AudioChannels.suspended))
    {
      loopCount = loops;
      offer(AudioChannels.playCommand);
      playQueue.offer(this);
      // Cleared at request time so isPlaying reports true before the queued command runs.
      this.stopped = false;
    }
  }

  public final void unload()
  {
    this.loaded = false;
    if (this.usesSoundPool)
      soundPool.unload(this.soundId);
    else
    {
      this.mediaPlayer.release();
      this.mediaPlayer = null;
    }
  }

  public final boolean isPlaying()
  {
    if (!this.usesSoundPool)
      return (!this.stopped) || (this.mediaPlayer.isPlaying());
    return (this.streamId > 0) && (!this.stopped);
  }

  @Override
  public final void onCompletion(MediaPlayer player)
  {
    // E.g. loopCount 3: the first completion leaves 2 and restarts, the second leaves 1 and
    // restarts, and the third stops, giving three plays.
    if (((this.loopCount <= 1) && (this.loopCount != -1)) || (this.stopped))
      this.stopped = true;
    else
    {
      if (this.loopCount > 1)
        this.loopCount -= 1;
      if (player.isPlaying())
        player.pause();
      SystemClock.sleep(5L);
      player.seekTo(0);
    }
  }

  @Override
  public final void onPrepared(MediaPlayer player)
  {
    this.loaded = true;
  }

	@Override
	public final void onSeekComplete(MediaPlayer player) {
		// Retries start every 10 ms until the player runs or the clip is stopped, blocking the
		// callback's thread meanwhile.
		while (true) {
	        SystemClock.sleep(10L);
	      if (this.stopped)
	        break;
	      player.start();
	      SystemClock.sleep(10L);
	      if ((this.stopped) || (player.isPlaying()))
	        break;
	    }
	}
}
