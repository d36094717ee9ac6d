package welroren.secsignersigg;

/**
 * Receives the progress of a sign unit.
 */
interface CardListener {

    /**
     * @param percent the progress in percent; 100 or more ends it
     */
    void onProgress(int percent);
}
