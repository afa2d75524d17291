/*
 * Drives Error.load and Error.show, then finds the resulting window among all open frames by its
 * title and reads back its text. It needs a display, since creating a JFrame in headless mode
 * throws HeadlessException.
 */
package ru.selnolix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.Test;

public class ErrorTest {

	@Test
	public void showsTitleHintAndTraceAndEndsTheProgramOnClose() {
		Error.load();
		Error.show("Updater failed", new IllegalStateException("disk full"), "Check the disk");
		String text = shownText("Updater failed");
		assertTrue(text.startsWith("Check the disk"));
		assertTrue(text.contains("java.lang.IllegalStateException: disk full"));
		// The trace contains this method because the exception was created here.
		assertTrue(text.contains("at ru.selnolix.updater.ErrorTest.showsTitleHintAndTrace"));

		// A fresh window is built; the first one is already disposed and no longer visible, so it
		// cannot be matched again.
		Error.load();
		Error.show("Nothing thrown", null);
		assertEquals("", shownText("Nothing thrown"));
	}

	private static String shownText(String title) {
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && title.equals(frame.getTitle())) {
				assertEquals(JFrame.EXIT_ON_CLOSE, ((JFrame) frame).getDefaultCloseOperation());
				// Disposing first keeps windows from piling up across calls, and the text area
				// still holds its text afterwards.
				frame.dispose();
				// The content pane's first child is the JScrollPane that load added, and its
				// viewport shows the JTextArea.
				return ((JTextArea) ((JScrollPane) ((JFrame) frame).getContentPane().getComponent(0)).getViewport().getView()).getText();
			}
		}
		throw new AssertionError("no window titled " + title);
	}
}
