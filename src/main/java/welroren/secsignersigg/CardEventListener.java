/*
 * Callback interface through which a card operation reports messages, warnings, errors, progress,
 * status, start, finish, cancellation and its result.
 */
package welroren.secsignersigg;

interface CardEventListener {
    void onMessage(String message);

    void onWarning(int code, String message);

    void onError(int status, String message);

    void onProgress(int total, String message);

    void onStatus(int progress, String message);
    
    void onCancel();
    boolean isCancelled();
    
    void onStart();

    void onFinish();

    void onResult(CardEvent event);
}
