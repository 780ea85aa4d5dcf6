package fun.taldaria.launcher;

/** Receives the stage of a long task and the share of it that is done. */
@FunctionalInterface
public interface ProgressListener {
    /** @param fraction from 0 to 1, or -1 when the size is unknown (as JavaFX's ProgressBar takes it). */
    void onProgress(String stage, double fraction);

    default void onProgress(String stage) {
        onProgress(stage, -1);
    }
}
