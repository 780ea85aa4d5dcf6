package fun.taldaria.launcher.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * The title bar that replaces the native one of the transparent stage: the
 * title, a minimise and a close button; dragging the bar moves the window.
 */
final class WindowChrome {

	private double dragX;
	private double dragY;

	Node build(Stage stage, String title) {
		Label titleLabel = new Label(title);
		titleLabel.getStyleClass().add("window-title");

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);

		Button minimise = new Button("—");
		minimise.getStyleClass().add("window-button");
		minimise.setOnAction(e -> stage.setIconified(true));

		Button close = new Button("✕");
		close.getStyleClass().addAll("window-button", "window-close");
		close.setOnAction(e -> stage.close());

		HBox bar = new HBox(6, titleLabel, spacer, minimise, close);
		bar.getStyleClass().add("window-chrome");
		bar.setAlignment(Pos.CENTER_LEFT);

		// The offset of the pointer inside the window is kept while dragging.
		bar.setOnMousePressed(e -> {
			dragX = e.getScreenX() - stage.getX();
			dragY = e.getScreenY() - stage.getY();
		});
		bar.setOnMouseDragged(e -> {
			stage.setX(e.getScreenX() - dragX);
			stage.setY(e.getScreenY() - dragY);
		});
		return bar;
	}
}
