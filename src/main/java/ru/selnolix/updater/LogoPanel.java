/*
 * Paints a bundled logo image at the top-left and reports itself non-opaque, so Swing fills no
 * background behind it; a load failure is only printed.
 */
package ru.selnolix.updater;

import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class LogoPanel extends JPanel {

	private static final long serialVersionUID = -5689993518038583006L;

	private Image bgImage;

	public LogoPanel() {
		// A null layout lets child components be placed with setBounds.
		setLayout(null);

		try {
			bgImage = ImageIO.read(LogoPanel.class.getResource("Logo.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public boolean isOpaque() {
		return false;
	}

	@Override
	public void paintComponent(Graphics g) {
		g.drawImage(bgImage, 0, 0, null);
		super.paintComponent(g);
	}
}
