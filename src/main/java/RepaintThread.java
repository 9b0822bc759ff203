/**
 * While GameCanvas.isLoading stays true, repaints the canvas and waits for each paint; the owner
 * must start the thread.
 */
final class RepaintThread implements Runnable {
   Thread thread;
   private final GameCanvas canvas;

   public RepaintThread(GameCanvas canvas) {
      this.canvas = canvas;
      this.thread = new Thread(this);
   }

   public final void run() {
      while(GameCanvas.isLoading(this.canvas)) {
         this.canvas.repaint();
         this.canvas.serviceRepaints();
      }

   }
}
