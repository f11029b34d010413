package com.valdedex.emitter;

import java.util.Map;

/**
 * R1 Emitter Helper class. Do not use it until you know even the basics.
 */
public class R1Helper {

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static R1Helper r1EmitterHelper = new R1Helper();

    public static R1Helper getInstance() {
        return r1EmitterHelper;
    }

    /**
     * Pass-through only; all behaviour comes from the R1Emitter singleton.
     */
    public void emit(String eventName, Map<String, Object> parameters, long timeStamp, String transactionId) {
        R1Emitter.getInstance().emit(eventName, parameters, timeStamp, transactionId);
    }

    public String getSessionId() {
        return R1Emitter.getInstance().getSessionId();
    }

}
