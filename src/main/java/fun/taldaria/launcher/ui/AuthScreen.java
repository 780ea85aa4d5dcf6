/*
 * Builds the sign-in card, with tabs that switch between a login panel and a registration panel,
 * plus an offline-play section when the game is installed. Each submit button runs DraslClient
 * calls on a background thread through Main.runAsync. On success it stores the session with
 * Main.setSession and moves to the main screen. On failure it shows the deepest cause's message
 * under the form. build() must run before switchTab, because the panel fields are only assigned
 * there.
 */
package fun.taldaria.launcher.ui;

import fun.taldaria.launcher.DraslClient;
import fun.taldaria.launcher.GameInstaller;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The login / registration screens, built in code.
 */
final class AuthScreen {

	private final Main app;
	/**
	 * One client per screen instance, shared by the login and registration handlers.
	 */
	private final DraslClient drasl = new DraslClient();

	/**
	 * Assigned in build(); switchTab dereferences both, so it is only safe once build has run.
	 */
	private VBox loginPanel;
	private VBox registerPanel;
	private Label loginError;
	private Label registerError;

	AuthScreen(Main app) {
		this.app = app;
	}

	Node build() {
		StackPane wrapper = new StackPane();
		wrapper.setAlignment(Pos.CENTER);

		VBox card = new VBox(20);
		card.getStyleClass().add("auth-card");
		card.setAlignment(Pos.TOP_CENTER);
		card.setMaxWidth(320);

		ToggleButton loginTab = new ToggleButton("Вход");
		ToggleButton registerTab = new ToggleButton("Регистрация");
		loginTab.getStyleClass().addAll("tab-btn", "active");
		registerTab.getStyleClass().add("tab-btn");
		// Plain ToggleButtons with a ToggleGroup give us the segmented-control
		// behaviour; the CSS draws it.
		ToggleGroup group = new ToggleGroup();
		loginTab.setToggleGroup(group);
		registerTab.setToggleGroup(group);
		// Selecting programmatically does not fire onAction, which is why the "active" style class
		// is also added by hand above.
		loginTab.setSelected(true);

		HBox tabs = new HBox(4, loginTab, registerTab);
		tabs.getStyleClass().add("tab-toggle");
		tabs.setAlignment(Pos.CENTER);

		loginPanel = buildLoginPanel();
		registerPanel = buildRegisterPanel();
		// Hiding alone would still reserve layout space; unmanaged also removes the panel from the
		// card's height.
		registerPanel.setVisible(false);
		registerPanel.setManaged(false);

		loginTab.setOnAction(e -> switchTab(true, loginTab, registerTab));
		registerTab.setOnAction(e -> switchTab(false, loginTab, registerTab));

		card.getChildren().addAll(tabs, loginPanel, registerPanel);

		// Offline play is only offered when the game is already installed.
		if (new GameInstaller().isInstalled()) {
			card.getChildren().add(buildOfflineSection());
		}

		wrapper.getChildren().add(card);
		return wrapper;
	}

	/**
	 * The offline fallback. Collapsed by default and revealed by a small link.
	 */
	private Node buildOfflineSection() {
		Hyperlink offlineLink = new Hyperlink(
				"Нет доступа к серверу? Играть офлайн (одиночная игра)");
		offlineLink.getStyleClass().add("hint-label");

		TextField offlineNick = new TextField();
		offlineNick.setPromptText("Никнейм для офлайн-игры");

		Button offlineBtn = new Button("Играть офлайн");
		offlineBtn.getStyleClass().add("primary-button");
		offlineBtn.setMaxWidth(Double.MAX_VALUE);

		Label offlineInfo = new Label(
				"Без мультиплеера и синхронизации сборки - только уже установленные моды.");
		offlineInfo.getStyleClass().add("hint-label");
		offlineInfo.setWrapText(true);

		VBox form = new VBox(8, offlineNick, offlineBtn, offlineInfo);
		form.setVisible(false);
		form.setManaged(false);

		offlineLink.setOnAction(e -> {
			form.setVisible(true);
			form.setManaged(true);
			offlineLink.setVisible(false);
			offlineLink.setManaged(false);
		});

		offlineBtn.setOnAction(e -> {
			// Trimming means a whitespace-only nickname counts as empty and the click does
			// nothing.
			String nick = offlineNick.getText().trim();
			if (!nick.isEmpty()) {
				app.enterOffline(nick);
			}
		});

		VBox section = new VBox(10, offlineLink, form);
		section.setAlignment(Pos.CENTER);
		return section;
	}

	private void switchTab(boolean toLogin, ToggleButton loginTab, ToggleButton registerTab) {
		loginPanel.setVisible(toLogin);
		loginPanel.setManaged(toLogin);
		registerPanel.setVisible(!toLogin);
		registerPanel.setManaged(!toLogin);
		// The visible panel follows whichever button was clicked, not the group's selection state.
		// removeAll clears every copy of "active", so repeated clicks never stack duplicates.
		loginTab.getStyleClass().removeAll("active");
		registerTab.getStyleClass().removeAll("active");
		(toLogin ? loginTab : registerTab).getStyleClass().add("active");
	}

	private VBox buildLoginPanel() {
		Label nickLabel = fieldLabel("Никнейм");
		TextField nick = new TextField();
		Label passLabel = fieldLabel("Пароль");
		PasswordField password = new PasswordField();

		Button submit = new Button("Войти");
		submit.getStyleClass().add("primary-button");
		submit.setMaxWidth(Double.MAX_VALUE);
		loginError = new Label();
		loginError.getStyleClass().add("error-label");
		loginError.setWrapText(true);

		submit.setOnAction(e -> {
			// Clears any message from a previous attempt before the new one starts.
			loginError.setText("");
			Busy.button(submit, true);
			// Login and setSession, which also persists the session, run off the JavaFX thread.
			// Any throwable skips the success callback and restores the button in the error
			// callback instead.
			app.runAsync(() -> {
				// The nickname is trimmed but the password is sent exactly as typed.
				var session = drasl.login(nick.getText().trim(), password.getText());
				app.setSession(session);
			}, () -> {
				Busy.button(submit, false);
				app.showMainScreen();
			}, err -> {
				Busy.button(submit, false);
				loginError.setText(rootMessage(err));
			});
		});

		VBox panel = new VBox(10, nickLabel, nick, passLabel, password);
		return new VBox(14, panel, submit, loginError);
	}

	private VBox buildRegisterPanel() {
		Label nickLabel = fieldLabel("Никнейм");
		TextField nick = new TextField();
		Label passLabel = fieldLabel("Пароль");
		PasswordField password = new PasswordField();
		Label inviteLabel = fieldLabel("Инвайт-код");
		TextField invite = new TextField();

		Button submit = new Button("Зарегистрироваться");
		submit.getStyleClass().add("primary-button");
		submit.setMaxWidth(Double.MAX_VALUE);
		registerError = new Label();
		registerError.getStyleClass().add("error-label");
		registerError.setWrapText(true);

		submit.setOnAction(e -> {
			registerError.setText("");
			Busy.button(submit, true);
			app.runAsync(() -> {
				// If register throws, login is never attempted. If register succeeds but login
				// fails, the account already exists yet the error is still shown here.
				drasl.register(nick.getText().trim(), password.getText(), invite.getText().trim());
				// Log in right away with the same credentials.
				var session = drasl.login(nick.getText().trim(), password.getText());
				app.setSession(session);
			}, () -> {
				Busy.button(submit, false);
				app.showMainScreen();
			}, err -> {
				Busy.button(submit, false);
				registerError.setText(rootMessage(err));
			});
		});

		VBox fields = new VBox(10, nickLabel, nick, passLabel, password, inviteLabel, invite);
		return new VBox(14, fields, submit, registerError);
	}

	private Label fieldLabel(String text) {
		Label label = new Label(text);
		label.getStyleClass().add("field-label");
		return label;
	}

	/**
	 * Follows getCause to the end of the chain. For example, a RuntimeException wrapping an
	 * IOException("timeout") yields "timeout". If the innermost message is null, it falls back to
	 * the outermost throwable's toString().
	 */
	static String rootMessage(Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause.getMessage() != null ? cause.getMessage() : t.toString();
	}
}
