/*
 * Builds Main, whose constructor is expected to show the splash window, and checks the frame, the
 * logo panel's drawing, and the progress bar's bounds and colours. It needs a display, and the
 * window is disposed in finally.
 */
package ru.selnolix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

import org.junit.Test;

public class SplashWindowTest {

	@Test
	public void mainOpensTheSplashWithLogoAndBar() throws Exception {
		Main main = new Main();
		try {
			assertTrue(main.isVisible() && main.isUndecorated());
			assertEquals(UpdaterConfig.titleUpdater, main.getTitle());
			assertEquals(new Dimension(480, 333), main.getSize());
			assertEquals(0, main.getBackground().getAlpha());
			assertEquals(7, main.getIconImages().size());

			Container logo = (Container) main.getContentPane().getComponent(0);
			// The logo panel is painted off-screen so one pixel can be compared with Logo.png.
			BufferedImage window = new BufferedImage(480, 333, BufferedImage.TYPE_INT_ARGB);
			logo.paint(window.getGraphics());
			assertEquals(ImageIO.read(LogoPanel.class.getResource("Logo.png")).getRGB(5, 5), window.getRGB(5, 5));

			JProgressBar bar = (JProgressBar) logo.getComponent(0);
			assertEquals(new Rectangle(48, 228, 380, 28), bar.getBounds());
			// Value 1 of maximum 2 fills about half of the 380-pixel bar, so x=10 shows the fill
			// colour and x=370 shows the track colour.
			bar.setMaximum(2);
			bar.setValue(1);
			BufferedImage painted = new BufferedImage(380, 28, BufferedImage.TYPE_INT_ARGB);
			bar.paint(painted.getGraphics());
			assertEquals(new Color(54, 246, 253).getRGB(), painted.getRGB(10, 14));
			assertEquals(new Color(59, 17, 91).getRGB(), painted.getRGB(370, 14));
		} finally {
			main.dispose();
		}
	}
}
