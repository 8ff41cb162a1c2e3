package me.cydador.tools.imageloader;

/**
 * Told whether {@link ILoader#display} showed the final image or failed.
 */
public interface LoaderCallBack {

    void onSuccess();

    /**
     * A missing file calls this once, in place of onSuccess.
     */
    void onFail();
}
