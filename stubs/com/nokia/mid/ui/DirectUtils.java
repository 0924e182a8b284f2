// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a DirectGraphics
// that draws the flips through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean v = (manipulation & FLIP_VERTICAL) != 0;
                // Rotation bits in manipulation are ignored here; Nokia's DirectGraphics also
                // applies its ROTATE_ values.
                int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                        : (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
