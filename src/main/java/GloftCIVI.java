/*
 * Runs the MIDlet lifecycle. The first start hands control to a MenuItem thread. Later starts, and
 * resumeGame, create the GameScreen once and then refresh it. Pause and destroy go through
 * GameUtil.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCIVI extends MIDlet {
   public static GloftCIVI instance;
   private static int startCount = 0;
   public static GameScreen engine;

   public void startApp() {
      // Only the first startApp call launches the menu thread; every later call goes straight to
      // showGame.
      if (startCount == 0) {
         new MenuItem(this).startThread();
         startCount ++;
      } else {
         showGame();
      }
   }

   public void pauseApp() {
      GameUtil.pause();
   }

   public void destroyApp(boolean unconditional) {
      if (engine != null) {
         GameUtil.pause();
         engine = null;
         GameUtil.release();
      }
   }

   private void showGame() {
      if (engine == null) {
         engine = new GameScreen(this, Display.getDisplay(this));
         engine.init();
      }

      engine.refresh();
   }
   
   public final void registerInstance(){
      instance = this;
   }

   public final void resumeGame() {
      showGame();
   }
}
