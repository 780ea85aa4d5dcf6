package fun.taldaria.launcher.ui;

import fun.taldaria.launcher.DraslClient;
import fun.taldaria.launcher.OfflineSession;
import fun.taldaria.launcher.RegionRouter;
import fun.taldaria.launcher.SessionStore;
import fun.taldaria.launcher.Settings;
import fun.taldaria.launcher.VersionResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.BoxBlur;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The launcher application window.
 */
public class Main extends Application {

	private Stage stage;
	private BorderPane root;

	private StackPane loadingOverlay;
	private Label loadingLabel;
	private Label loadingPercent;
	private ProgressBar loadingBar;

	private DraslClient.Session session;
	private boolean offline;

	public static void main(String[] args) {
		// On Windows the jar must be started through the prestarter, which sets
		// ENDVENTURE_PRESTARTER=1; otherwise exit with a hint.
		if ("windows".equals(VersionResolver.currentOsName())
				&& !"1".equals(System.getenv("ENDVENTURE_PRESTARTER"))) {
			System.err.println("Запустите EndventureLauncher.exe, а не jar-файл напрямую.");
			System.exit(1);
		}
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {
		// Apply the saved region preference before anything else.
		RegionRouter.setPreferredRegion(Settings.load().region);

		this.stage = primaryStage;
		String title = "Endventure Launcher" + loadVersion().map(v -> " v." + v).orElse("");

		root = new BorderPane();

		// The loading overlay sits on top of the whole window so that every screen
		// can use it without knowing about it.
		StackPane contentStack = new StackPane(root, buildLoadingOverlay());

		// The custom title bar replaces the native one. The body sits below it and
		// is the only region that switches between the login and main screens.
		BorderPane shell = new BorderPane();
		shell.setTop(new WindowChrome().build(stage, title));
		shell.setCenter(contentStack);

		Scene scene = new Scene(shell, 900, 640, Color.TRANSPARENT);
		// getResource returns null if launcher.css is absent, and toExternalForm then throws, so
		// start fails without the stylesheet.
		scene.getStylesheets().add(getClass().getResource("/launcher.css").toExternalForm());

		stage.getIcons().addAll(loadIcons());
		// initStyle must run before show, and the transparent style removes the native title bar
		// that WindowChrome replaces.
		stage.initStyle(StageStyle.TRANSPARENT);
		stage.setTitle(title);
		stage.setScene(scene);
		stage.setResizable(false);
		stage.show();

		DraslClient.Session saved = SessionStore.load();
		// A stored session skips the login screen entirely; it is used as is, with offline left
		// false.
		if (saved != null) {
			this.session = saved;
			showMainScreen();
		} else {
			showAuthScreen();
		}
	}

	private StackPane buildLoadingOverlay() {
		loadingLabel = new Label();
		loadingLabel.getStyleClass().add("loading-label");

		loadingPercent = new Label();
		loadingPercent.getStyleClass().add("loading-percent");

		loadingBar = new ProgressBar(0);
		loadingBar.getStyleClass().add("progress-bar");
		loadingBar.setPrefWidth(320);

		VBox card = new VBox(14, loadingLabel, loadingBar, loadingPercent);
		card.setAlignment(Pos.CENTER);
		card.getStyleClass().add("loading-card");

		loadingOverlay = new StackPane(card);
		loadingOverlay.getStyleClass().add("loading-overlay");
		loadingOverlay.setVisible(false);
		loadingOverlay.setManaged(false);
		return loadingOverlay;
	}

	Label loadingLabel() {
		return loadingLabel;
	}

	Label loadingPercent() {
		return loadingPercent;
	}

	ProgressBar loadingBar() {
		return loadingBar;
	}

	/** Shows or hides the overlay. */
	void setLoadingVisible(boolean visible) {
		loadingOverlay.setVisible(visible);
		loadingOverlay.setManaged(visible);
		// Blur whatever is underneath while the overlay is up; cleared again as
		// soon as it goes away.
		root.setEffect(visible ? new BoxBlur(8, 8, 3) : null);
	}

	/**
	 * Loads every bundled icon size that is present, so the window manager can
	 * pick the one that fits.
	 */
	static List<Image> loadIcons() {
		List<Image> icons = new ArrayList<>();
		for (String size : new String[] { "16", "32", "48", "128", "256" }) {
			// Missing icon sizes are skipped; if none exist the stage simply gets an empty icon
			// list.
			try (InputStream in = Main.class.getResourceAsStream("/icon-" + size + ".png")) {
				if (in != null) {
					icons.add(new Image(in));
				}
			} catch (IOException ignored) {
			}
		}
		return icons;
	}

	private static Optional<String> loadVersion() {
		try (InputStream in = Main.class.getResourceAsStream("/version.properties")) {
			if (in == null) {
				return Optional.empty();
			}
			Properties props = new Properties();
			props.load(in);
			return Optional.ofNullable(props.getProperty("version"));
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	Stage stageOwner() {
		return stage;
	}

	void showAuthScreen() {
		root.setCenter(new AuthScreen(this).build());
	}

	void showMainScreen() {
		root.setCenter(new MainScreen(this).build());
	}

	void setSession(DraslClient.Session session) {
		this.session = session;
		this.offline = false;
		// Online sessions are persisted so the next launch goes straight to the main screen;
		// offline sessions never are.
		SessionStore.save(session);
	}

	/** Starts an offline session for a nickname the user chose without a password. */
	void enterOffline(String username) {
		// The offline session is not passed to SessionStore, so it ends when the launcher closes.
		this.session = OfflineSession.forUsername(username);
		this.offline = true;
		showMainScreen();
	}

	DraslClient.Session getSession() {
		return session;
	}

	boolean isOffline() {
		return offline;
	}

	void logout() {
		SessionStore.clear();
		session = null;
		offline = false;
		showAuthScreen();
	}

	/**
	 * Runs {@code work} on a background daemon thread and invokes {@code onDone}
	 * or {@code onError} on the JavaFX thread.
	 */
	void runAsync(Runnable work, Runnable onDone, Consumer<Throwable> onError) {
		Thread worker = new Thread(() -> {
			try {
				work.run();
				// onDone is scheduled only if work returns normally; anything thrown, Errors
				// included, goes to onError instead.
				Platform.runLater(onDone);
			} catch (Throwable t) {
				Platform.runLater(() -> onError.accept(t));
			}
		});
		// Daemon threads do not keep the JVM alive, so closing the window does not wait for a
		// request still running.
		worker.setDaemon(true);
		worker.start();
	}
}
