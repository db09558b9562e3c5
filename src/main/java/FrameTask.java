// The frame task, scheduled every Main.frameRate ms: one frame = one repaint.
import java.util.TimerTask;

public final class FrameTask extends TimerTask {
	public void run() {
		Main.tickAnimFrame();
		Main.screen.repaint();
		// serviceRepaints blocks until the queued paint has run, so each frame is drawn before the
		// next tick.
		Main.screen.serviceRepaints();
	}
}
