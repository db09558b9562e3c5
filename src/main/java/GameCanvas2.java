// The display canvas (Main.screen): forwards paint, keys and hideNotify to Main.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas {
	public GameCanvas2() {
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		Main.paintScreen(g, getWidth(), getHeight());
	}

	protected void keyPressed(int k) {
		Main.onKeyPressed(k);
	}

	protected void keyReleased(int k) {
		Main.onKeyReleased(k);
	}

	protected void hideNotify() {
		Main.pauseGame();
	}

	public void requestRedraw() {
		repaint();
	}
}
