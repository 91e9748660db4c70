/*
 * Logs a warning at error level and prints a stack trace of the caller.
 */
package app.game.sprite;

import android.util.Log;

public class GameLog {
   public static void logWarning(String message) {
      Log.e("GameEngine", "GAME ENGINE WARNING: " + message);
      (new Exception("GAME ENGINE WARNING: " + message)).printStackTrace();
   }
}
