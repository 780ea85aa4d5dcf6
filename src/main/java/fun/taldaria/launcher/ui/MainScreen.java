package fun.taldaria.launcher.ui;

import fun.taldaria.launcher.DraslClient;
import fun.taldaria.launcher.GameInstaller;
import fun.taldaria.launcher.GameLauncher;
import fun.taldaria.launcher.JavaRuntime;
import fun.taldaria.launcher.ProgressListener;
import fun.taldaria.launcher.ProxyConfig;
import fun.taldaria.launcher.RegionRouter;
import fun.taldaria.launcher.Settings;
import fun.taldaria.launcher.StatsClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The screen after login: the player, the settings and the Play button.
 */
final class MainScreen {

	private static final Map<String, String> REGIONS = Map.of(
			RegionRouter.REGION_JAPAN, "Япония",
			RegionRouter.REGION_FINLAND, "Финляндия",
			RegionRouter.REGION_GERMANY, "Германия");

	private static final Map<String, String> STAGES = Map.of(
			"checkin", "Проверка аккаунта…",
			"modpack-manifest", "Проверка сборки…",
			"modpack", "Загрузка сборки…",
			"libraries", "Загрузка библиотек…",
			"java-manifest", "Подготовка Java…",
			"java-download", "Загрузка Java…",
			"launch", "Запуск игры…");

	private final Main app;
	private final Settings settings = Settings.load();

	private Button playButton;
	private Label error;

	MainScreen(Main app) {
		this.app = app;
	}

	Node build() {
		DraslClient.Session session = app.getSession();
		Label player = new Label("Игрок: " + session.profileName() + (app.isOffline() ? " (офлайн)" : ""));
		player.getStyleClass().add("player-label");

		Button logout = new Button("Выйти");
		logout.getStyleClass().add("secondary-button");
		logout.setOnAction(e -> app.logout());

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox header = new HBox(10, player, spacer, logout);
		header.setAlignment(Pos.CENTER_LEFT);

		playButton = new Button("Играть");
		playButton.getStyleClass().addAll("primary-button", "play-button");
		playButton.setMaxWidth(Double.MAX_VALUE);
		playButton.setOnAction(e -> play());

		error = new Label();
		error.getStyleClass().add("error-label");
		error.setWrapText(true);

		VBox card = new VBox(14, header, buildSettings(), playButton, error);
		card.getStyleClass().add("main-card");
		card.setMaxWidth(420);

		VBox wrapper = new VBox(card);
		wrapper.setAlignment(Pos.CENTER);
		return wrapper;
	}

	/** Every change is saved at once; a new region re-pins the mirror. */
	private Node buildSettings() {
		int maxRam = (int) Settings.systemMemoryMB();
		Spinner<Integer> ram = new Spinner<>(512, maxRam, Math.min(settings.maxMemoryMB, maxRam), 512);
		ram.setMaxWidth(Double.MAX_VALUE);
		ram.valueProperty().addListener((o, was, now) -> {
			settings.maxMemoryMB = now;
			settings.save();
		});

		TextField javaPath = new TextField(settings.javaPath);
		javaPath.setPromptText("Автоматически");
		javaPath.textProperty().addListener((o, was, now) -> {
			settings.javaPath = now.trim();
			settings.save();
		});

		CheckBox closeOnLaunch = new CheckBox("Закрывать лаунчер после запуска игры");
		closeOnLaunch.setSelected(settings.closeOnLaunch);
		closeOnLaunch.selectedProperty().addListener((o, was, now) -> {
			settings.closeOnLaunch = now;
			settings.save();
		});

		CheckBox fullscreen = new CheckBox("Полноэкранный режим");
		fullscreen.setSelected(settings.fullscreen);
		fullscreen.selectedProperty().addListener((o, was, now) -> {
			settings.fullscreen = now;
			settings.save();
		});

		ChoiceBox<String> region = new ChoiceBox<>();
		region.getItems().addAll(RegionRouter.REGION_JAPAN, RegionRouter.REGION_FINLAND, RegionRouter.REGION_GERMANY);
		region.setConverter(new StringConverter<>() {
			@Override
			public String toString(String key) {
				return key == null ? "" : REGIONS.getOrDefault(key, key);
			}

			@Override
			public String fromString(String text) {
				return text;
			}
		});
		region.setValue(REGIONS.containsKey(settings.region) ? settings.region : RegionRouter.REGION_JAPAN);
		region.setMaxWidth(Double.MAX_VALUE);
		region.valueProperty().addListener((o, was, now) -> {
			settings.region = now;
			settings.save();
			RegionRouter.setPreferredRegion(now);
		});

		VBox box = new VBox(8,
				fieldLabel("Оперативная память, МБ"), ram,
				fieldLabel("Путь к Java"), javaPath,
				fieldLabel("Регион"), region,
				closeOnLaunch, fullscreen);
		box.getStyleClass().add("settings-box");
		return box;
	}

	private Label fieldLabel(String text) {
		Label label = new Label(text);
		label.getStyleClass().add("field-label");
		return label;
	}

	private void play() {
		DraslClient.Session session = app.getSession();
		boolean offline = app.isOffline();
		error.setText("");
		Busy.button(playButton, true);
		showProgress("checkin", -1);
		app.setLoadingVisible(true);
		ProgressListener progress = (stage, fraction) -> Platform.runLater(() -> showProgress(stage, fraction));
		app.runAsync(() -> {
			try {
				launchGame(session, offline, progress);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}, () -> {
			finish();
			if (settings.closeOnLaunch) {
				app.stageOwner().close();
			}
		}, err -> {
			finish();
			error.setText(AuthScreen.rootMessage(err));
		});
	}

	/** Runs on the worker: check-in, modpack, Java, then the game. */
	private void launchGame(DraslClient.Session session, boolean offline, ProgressListener progress)
			throws IOException, InterruptedException {
		GameInstaller installer = new GameInstaller();
		String version;
		if (offline) {
			// Offline play starts what is installed and fetches nothing.
			version = installer.installedVersion();
		} else {
			progress.onProgress("checkin");
			StatsClient.CheckInResult check = new StatsClient().checkIn(session);
			if (check.banned()) {
				throw new IllegalStateException("Вы заблокированы. Причина: " + check.reason());
			}
			if (check.outdated()) {
				throw new IllegalStateException("Лаунчер устарел: обновите его, чтобы играть.");
			}
			version = installer.sync(progress, ProxyConfig.fromEnvironment());
		}

		Path java = JavaRuntime.findSystemJava(settings.javaPath).orElse(null);
		if (java == null) {
			java = new JavaRuntime().download(progress, ProxyConfig.fromEnvironment());
		}

		progress.onProgress("launch");
		Process game = new GameLauncher().launch(java, version, session,
				settings.maxMemoryMB, settings.fullscreen, !offline);
		// The game's output is drained so that it never blocks on a full pipe.
		Thread pipe = new Thread(() -> {
			try (InputStream in = game.getInputStream()) {
				in.transferTo(System.out);
			} catch (IOException ignored) {
			}
		});
		pipe.setDaemon(true);
		pipe.start();
	}

	private void showProgress(String stage, double fraction) {
		app.loadingLabel().setText(STAGES.getOrDefault(stage, stage));
		app.loadingBar().setProgress(fraction);
		app.loadingPercent().setText(fraction < 0 ? "" : Math.round(fraction * 100) + "%");
	}

	private void finish() {
		app.setLoadingVisible(false);
		Busy.button(playButton, false);
	}
}
