package com.valdedex.emitter.network;

import android.content.Context;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dependent requests sender
 */
public class RequestQueryHandler {

    /**
     * Default number of concurent requests - 1
     */
    public final static int DEFAULT_NUM_CONCURENT_REQUESTS = 1;


    /**
     * There is one shared instance, so the queue and the running count are common to all callers.
     */
    private static RequestQueryHandler requestQueryHandler = new RequestQueryHandler();

    private RequestQueryHandler() {
    }

    public static RequestQueryHandler getRequestHandler() {
        return requestQueryHandler;
    }

    private final LinkedList<Request> requests = new LinkedList<Request>();

    /**
     * The caller's listener is kept here until its request finishes, because executeRequest
     * replaces the Request's own listener with the queue's listener.
     */
    private final ConcurrentHashMap<Request, OnRequestFinishListener> finishListeners = new ConcurrentHashMap<Request, OnRequestFinishListener>();

    private int maxConcurentRequests = DEFAULT_NUM_CONCURENT_REQUESTS;

    private int runningRequests;

    /**
     * Sets the number of concurent (dependen) requests that will be served at a time
     * @param maxConcurentRequests - number of concurent requests
     */
    public void setMaxConcurentRequests(int maxConcurentRequests) {
        // Requests that are already waiting start only on the next send or on the next completion.
        this.maxConcurentRequests = maxConcurentRequests;
    }

    /**
     * Sets the request to the queue to send. If number of serving requests less than maxConcurentRequests this request will be sent immediately
     * @param context Application context
     * @param request Request to be sent
     */
    public synchronized void send(Context context, Request request, OnRequestFinishListener finishListener) {

        if (finishListener != null) {
            finishListeners.put(request, finishListener);
        }
        requests.add(request);
        update();

    }

    /**
     * Checks if there is enough place for new requests
     */
    private void update() {
        // With the default limit of 1, requests go out strictly one at a time, and each starts
        // when the previous one finishes.
        while (this.runningRequests < maxConcurentRequests && !requests.isEmpty()) {
            executeRequest(requests.poll());
        }
    }

    private void executeRequest(final Request request) {
        // The count goes up before sending and goes down in removeRequest on either outcome, which
        // frees a slot.
        runningRequests++;
        request.setOnRequestFinishListener(new OnRequestFinishListener() {
            @Override
            public void onFinsihOk() {
                removeRequest(request);
                OnRequestFinishListener nextListener = finishListeners.remove(request);
                if (nextListener != null) {
                    nextListener.onFinsihOk();
                }
            }

            @Override
            public void onFinsihError() {
                removeRequest(request);
                OnRequestFinishListener nextListener = finishListeners.remove(request);
                if (nextListener != null) {
                    nextListener.onFinsihError();
                }
            }
        });

        request.executeAsync();
    }

    private synchronized void removeRequest(Request request) {
        requests.remove(request);
        runningRequests--;
        update();
    }
}
