/*
 * Keeps one error window that shows an optional hint and a stack trace in a read-only,
 * word-wrapped text area. load builds the window and show fills and reveals it, so load must run
 * first: before it, frame and text are null and show throws NullPointerException.
 */
package ru.selnolix.updater;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Error {

	private static JFrame frame;
	private static JTextArea text;

	public static void load() {
		frame = new JFrame();
		text = new JTextArea(16, 64);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		frame.add(new JScrollPane(text));
		// Closing this window ends the whole JVM, not only the window.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
	}

	public static void show(String title, Throwable throwable) {
		show(title, throwable, null);
	}

	public static void show(String title, Throwable throwable, String hint) {
		StringWriter message = new StringWriter();
		// The hint comes first, followed by a blank line and then the trace; with both null the
		// text is empty.
		if (hint != null)
			message.write(hint + "\n\n");
		if (throwable != null)
			throwable.printStackTrace(new PrintWriter(message));

		frame.setTitle(title);
		text.setText(message.toString());
		// Moves the caret back to the start so a long trace opens at its top instead of its end.
		text.setCaretPosition(0);
		frame.setVisible(true);
	}
}
