/*
 * Holds sound clips indexed by position and plays or stops them according to the sound and music
 * switches in SaveProfile.current, with GameBoard.isMusicTrack deciding which indices count as
 * music. Each instance registers with AppCtrl when created, so activity pause and resume call
 * suspendAll and resumeAll; release unregisters it. Clips are split by whether they use a sound
 * pool. Each kind keeps a three-slot history of recently started indices, and starting a clip when
 * the oldest slot is filled stops that clip first.
 */
package com.jalrorel.game.yumsters;

public final class AudioChannels {
   static final Object stopCommand = new Object();
   private static AppMidlet owner = null;
   static final Object playCommand = new Object();
   /**
    * Static, so one instance's suspendAll or resumeAll affects every instance; while true, play
    * does nothing.
    */
   static boolean suspended = false;
   private SoundClip[] clips = null;
   /**
    * Recent clip indices for sound-pool clips, oldest first, with -1 marking an empty slot;
    * playerHistory does the same for the other clips.
    */
   private int[] poolHistory = new int[3];
   private int[] playerHistory = new int[3];

   public AudioChannels(AppMidlet owner, String[] names) {
      AppCtrl.addApplicationStatusListener(this);
      // The owner is static, so the most recent instance replaces it. vibrate does nothing
      // until some instance exists.
      AudioChannels.owner = owner;
      this.clips = new SoundClip[names.length];

      int i;
      for(i = 0; i < names.length; ++i) {
         // A clip that fails to load is stored as null and is then skipped by play, stop,
         // stopByMode and suspendAll.
         this.clips[i] = loadClip(names[i]);
      }

      for(i = 0; i < 3; ++i) {
         this.poolHistory[i] = -1;
         this.playerHistory[i] = -1;
      }

   }

   private static SoundClip loadClip(String path) {
      SoundClip clip = null;

      try {
         clip = new SoundClip(path);
      } catch (Exception ex) {
         ;
      }

      return clip;
   }

   // Shifts the history left, dropping older entries of the same channel, and appends it at the end
   private static void pushChannel(int[] history, int channel) {
      // Example: pushing 5 onto [-1,5,7] drops the old 5 (slot 0 becomes -1), moves 7 to slot 1
      // and puts 5 last, giving [-1,7,5].
      for(int i = 0; i < history.length - 1; ++i) {
         history[i] = history[i + 1] == channel?-1:history[i + 1];
      }

      history[history.length - 1] = channel;
   }

   /**
    * Needs vibrateOn and at least one AudioChannels created; errors from the device are ignored.
    */
   public static void vibrate(int duration) {
      if(SaveProfile.current.vibrateOn && owner != null) {
         try {
            DeviceController.getInstance();
            DeviceController.vibrate(duration);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Afterwards clips is null and the instance gets no lifecycle calls, so play, stop and the
    * other methods must not be called on it again.
    */
   public final void release() {
      AppCtrl.removeApplicationStatusListener(this);
      if(this.clips != null) {
         for(int i = 0; i < this.clips.length; ++i) {
            if(this.clips[i] != null) {
               this.clips[i].unload();
               this.clips[i] = null;
            }
         }

         this.clips = null;
      }

      SoundClip.releaseShared();
   }

   public final void stop(int index) {
      if(this.clips[index] != null) {
         this.clips[index].requestStop();
      }

   }

   public final void play(int index, int loops) {
      // Indices that GameBoard.isMusicTrack accepts play only when musicOn is set. All other
      // indices play only when soundOn is set.
      if(!suspended && (SaveProfile.current.soundOn || GameBoard.isMusicTrack(index)) && (SaveProfile.current.musicOn || !GameBoard.isMusicTrack(index)) && this.clips[index] != null) {
         if(this.clips[index].usesSoundPool) {
            // Example: with poolHistory [7,5,2], playing pool clip 9 first stops clip 7, and the
            // history becomes [5,2,9].
            if(this.poolHistory[0] != -1) {
               this.stop(this.poolHistory[0]);
            }

            pushChannel(this.poolHistory, index);
         } else {
            // A clip already playing in endless loop is not restarted when asked to loop endlessly
            // again.
            if(this.clips[index].isPlaying() && loops == -1 && this.clips[index].loopCount == -1) {
               return;
            }

            if(this.playerHistory[0] != -1) {
               this.stop(this.playerHistory[0]);
            }

            pushChannel(this.playerHistory, index);
         }

         this.clips[index].requestPlay(loops);
      }
   }

   /**
    * Example: with all false, sound on and music off, only music tracks stop; with both on, only
    * effects stop; with both off or all true, every clip stops.
    */
   public final void stopByMode(boolean all) {
      int i;
      if(!SaveProfile.current.soundOn && !SaveProfile.current.musicOn || all) {
         for(i = 0; i < this.clips.length; ++i) {
            this.stop(i);
         }
      } else if(!SaveProfile.current.musicOn) {
         for(i = 0; i < this.clips.length; ++i) {
            if(this.clips[i] != null && GameBoard.isMusicTrack(i)) {
               this.stop(i);
            }
         }
      } else {
         for(i = 0; i < this.clips.length; ++i) {
            if(this.clips[i] != null && !GameBoard.isMusicTrack(i)) {
               this.stop(i);
            }
         }
      }

   }

   public final void resumeAll() {
      suspended = false;
   }

   public final void suspendAll() {
      suspended = true;

      for(int i = 0; i < this.clips.length; ++i) {
         if(this.clips[i] != null) {
            this.clips[i].requestStop();
         }
      }

   }
}
