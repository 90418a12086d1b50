/**
 * Global switches for sound effects and music, both on by default.
 */
final class SoundFlags {
   public static boolean sfxEnabled = true;
   public static boolean musicEnabled = true;
}
