/*
 * Plays one sound at a time through Media API players built from byte arrays. initPlayers must run
 * first: it sizes the arrays for 61 sounds and gives each sound flagged in the SoundTable its own
 * player slot. loadSound keeps the bytes and MIME type, and for slotted sounds it creates,
 * realizes and prefetches the player ahead of time. Unslotted sounds get a fresh player on each
 * playSound, and stopCurrent closes it. currentPlayer, currentIndex and lastPlayed track what is
 * sounding.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements SoundTable {
   private static byte[][] soundData = null;
   private static Player currentPlayer = null;
   static int currentIndex = -1;
   private static Player[] players = null;
   private static int playerCount = 0;
   private static String[] mimeTypes = null;
   private static int lastPlayed = -2;

   /**
    * table holds two ints per sound. The second is the player slot: 1 or more after initPlayers,
    * below 1 for a sound that gets a new player each time.
    */
   private static int getPlayerSlot(int soundIndex){
      return table[(soundIndex << 1) + 1];
   }

   static void initPlayers(int unused) {
      mimeTypes = new String[61];

      for(int i = 0; i < table.length; i += 2) {
         if (table[i + 1] >= 1) {
            // Example: if only sounds 0 and 4 are flagged, they become slots 1 and 2, and players
            // gets 3 entries with index 0 unused.
            table[i + 1] = ++playerCount;
         }
      }

      players = new Player[playerCount + 1];
      soundData = new byte[61][];
   }

   static boolean isPlaying() {
      try {
         return currentPlayer != null && currentPlayer.getState() == Player.STARTED;
      } catch (Exception e) {
         return false;
      }
   }

   static void loadSound(byte[] soundBytes, int format, int soundIndex) {
      if (soundBytes != null && soundBytes.length > 0) {
         mimeTypes[soundIndex] = GameUtil.mimeTypeOf(format);
         soundData[soundIndex] = soundBytes;

         try {
            if (getPlayerSlot(soundIndex) >= 1) {
               players[getPlayerSlot(soundIndex)] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), mimeTypes[soundIndex]);
               players[getPlayerSlot(soundIndex)].realize();
               players[getPlayerSlot(soundIndex)].prefetch();
            }

         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   static void releaseSound(int soundIndex) {
      if (soundIndex >= 0 && soundIndex < soundData.length) {
         mimeTypes[soundIndex] = null;
         soundData[soundIndex] = null;
      }
   }

   static void playSound(int unused, int soundIndex, boolean looped) {
      try {
         if (soundIndex >= 0) {
            if (soundData != null) {
               if (soundData[soundIndex] != null) {
                  if (mimeTypes[soundIndex].compareTo("") != 0) {
                     // Nothing is done when the same sound's player is still in the STARTED state.
                     if (currentPlayer == null || lastPlayed != soundIndex || currentPlayer.getState() != Player.STARTED) {
                        // A slotted sound being replayed keeps its player; any other change stops
                        // the current one first.
                        if (lastPlayed != soundIndex || getPlayerSlot(soundIndex) < 1) {
                           stopCurrent();
                        }

                        if (getPlayerSlot(soundIndex) >= 1) {
                           if (currentIndex != soundIndex) {
                              currentPlayer = players[getPlayerSlot(soundIndex)];
                           }

                           currentIndex = soundIndex;
                        } else {
                           currentIndex = soundIndex;
                           currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), mimeTypes[soundIndex]);
                        }

                        if (currentPlayer != null) {
                           // A looped sound repeats 100 times.
                           currentPlayer.setLoopCount(looped ? 100 : 1);
                           if (getPlayerSlot(soundIndex) <= 0) {
                              currentPlayer.realize();
                              currentPlayer.prefetch();
                           }

                           currentPlayer.start();
                        }

                        lastPlayed = soundIndex;
                     }

                     return;
                  }

                  return;
               }

               return;
            }

            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   final static void stopAll() {
      stopCurrent();
   }

   private static void stopCurrent() {
      try {
         if (currentPlayer == null) return;
         currentPlayer.stop();
         // Slotted players are only stopped so they can start again later; others are closed and
         // dropped.
         if (getPlayerSlot(currentIndex) < 1) {
            currentPlayer.close();
            currentPlayer = null;
         }

         // With lastPlayed at -1, the next playSound takes the stop-and-start path whatever sound
         // it asks for.
         lastPlayed = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
