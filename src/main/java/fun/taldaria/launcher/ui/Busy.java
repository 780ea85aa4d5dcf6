package fun.taldaria.launcher.ui;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;

/**
 * Swaps a button's label for a small spinner while an action is in flight.
 * The button stays disabled for the duration and its original text is
 * restored afterwards.
 */
final class Busy {

	private Busy() {
	}

	static void button(Button button, boolean busy) {
		if (busy) {
			// The original text is kept in userData so it can be restored; this overwrites any
			// userData the button already had.
			button.setUserData(button.getText());
			ProgressIndicator spinner = new ProgressIndicator();
			spinner.getStyleClass().add("busy-spinner");
			spinner.setMaxSize(16, 16);
			button.setGraphic(spinner);
			button.setText("");
		} else {
			button.setGraphic(null);
			// Only a String in userData is restored, so calling this with false on a button never
			// marked busy leaves its text as it was.
			if (button.getUserData() instanceof String text) {
				button.setText(text);
			}
		}
		button.setDisable(busy);
	}

	/** Wraps a node so a larger centred spinner can be shown over it. */
	static Overlay overlay(Node content) {
		ProgressIndicator spinner = new ProgressIndicator();
		spinner.getStyleClass().add("busy-spinner");
		spinner.setMaxSize(28, 28);
		spinner.setVisible(false);
		StackPane stack = new StackPane(content, spinner);
		return new Overlay(stack, spinner);
	}

	/** A content pane plus its overlay spinner. */
	record Overlay(StackPane pane, ProgressIndicator spinner) {
	}
}
