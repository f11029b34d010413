package com.valdedex.emitter.network;

/**
 * Callback for error and success events
 */
public interface OnRequestFinishListener {

    /**
     * Called by Request if request sending finished and OK (response code 200..299)
     */
    void onFinsihOk();

    /**
     * Called by Request if request sending failed or finished with response code other than 200..299
     */
    void onFinsihError();

}
