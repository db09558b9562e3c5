// The display canvas (Main.screen): forwards paint, keys and hideNotify to Main.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	public GameCanvas() {
		// In full-screen mode getWidth() and getHeight() give paintScreen the largest area the
		// device allows.
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		Main.paintScreen(g, getWidth(), getHeight());
	}

	protected void keyPressed(int keyCode) {
		Main.onKeyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		Main.onKeyReleased(keyCode);
	}

	protected void hideNotify() {
		// Runs when the canvas stops being shown, such as when another screen is set current, so
		// being covered pauses the game.
		Main.pauseGame();
	}

	public void requestRedraw() {
		repaint();
	}
}
