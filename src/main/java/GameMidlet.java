/*
 * Application entry point that prepares shared resources in its constructor and drives the canvas
 * through the MIDlet lifecycle. The static state records that lifecycle: 0 before the first start,
 * 1 running, 2 paused and 3 destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   private Display display;
   private Config canvas;
   static int state = 0;
   static String version;
   static GameMidlet instance;

   public GameMidlet() {
      instance = this;
      Messages.loadBundle("/res.dat");
      ImageCache.init();
      Messages.setLanguage(170);
      // The version falls back to 1.0.0 when the descriptor lacks MIDlet-Version.
      if ((version = this.getAppProperty("MIDlet-Version")) == null) {
         version = "1.0.0";
      }

      // Cheat mode depends only on whether the cheat property exists, not on its value.
      GameCanvas.cheatMode = this.getAppProperty("cheat") != null;
      GameCanvas.gmgUrl = this.getAppProperty("gmg_url");
   }

   public void startApp() {
      if (this.display == null) {
         this.display = Display.getDisplay(this);
      }

      // The first start creates, shows and runs the canvas. Later starts only re-show and re-run
      // it when another displayable is current.
      if (state == 0) {
         ++Messages.launchCount;
         this.canvas = new Config();
         Config.display = this.display;
         state = 1;
         this.display.setCurrent(this.canvas);
         this.canvas.run();
      } else {
         if (state == 2) {
            state = 1;
         }

         if (this.display.getCurrent() != this.canvas) {
            this.display.setCurrent(this.canvas);
            this.canvas.run();
         }
      }

   }

   public void pauseApp() {
      // Only a running game is moved to paused, so repeated pause calls pause CasinoGame once.
      if (state == 1) {
         state = 2;
         CasinoGame.setPaused(true);
      }

   }

   public void destroyApp(boolean unconditional) {
      MusicPlayer.stop();
      state = 3;
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
   }
}
