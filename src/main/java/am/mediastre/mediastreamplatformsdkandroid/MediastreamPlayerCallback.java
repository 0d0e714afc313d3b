package am.mediastre.mediastreamplatformsdkandroid;

/**
 * Player events, delivered on the main thread to every callback added with
 * MediastreamPlayer.addPlayerCallback.
 */
public interface MediastreamPlayerCallback {
    void onPlay();

    void onPause();

    void onReady();

    void onEnd();

    /**
     * message is the PlaybackException message, for a missing file "Source error".
     */
    void onError(String message);

    void onNext();

    void onPrevious();

    void onFullscreen();

    void offFullscreen();

    void onNewSourceAdded();

    void onLocalSourceAdded();

    void onAdPlay();

    void onAdPause();

    void onAdLoaded();

    void onAdResume();

    void onAdEnded();

    void onAdError();
}
