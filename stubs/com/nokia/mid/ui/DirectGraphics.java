// Stand-in for Nokia's com.nokia.mid.ui, which MicroEmulator does not serve.
// manipulation = 0/90/180/270 (degrees counter-clockwise) | 0x2000 (flip horizontal) | 0x4000 (flip vertical),
// drawn with MIDP 2.0 drawRegion: rotate first, then flip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {
	// Sprite.TRANS_* by [flipH][flipV][degrees / 90]
	private static final int[] TRANSFORM = { 0, 6, 3, 5, 1, 4, 2, 7, 2, 7, 1, 4, 3, 5, 0, 6 };
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int t = TRANSFORM[(manipulation & 0x2000) >> 10 | (manipulation & 0x4000) >> 12 | (manipulation & 0x1ff) / 90 & 3];
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
	}
}
