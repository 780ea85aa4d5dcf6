package fun.taldaria.launcher.ui;

/**
 * Entry point for the jar. It is not an {@link javafx.application.Application}
 * itself and simply hands off to {@link Main}.
 */
public final class JarLauncher {

	private JarLauncher() {
	}

	/**
	 * Hands off to {@link Main}.
	 */
	public static void main(String[] args) {
		// Main.main carries the Windows prestarter check, so starting from this class goes through
		// it too.
		Main.main(args);
	}
}
