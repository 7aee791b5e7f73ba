package com.dradatro.android.service;

import com.dradatro.client.comm.NetworkCallbackPayload;

/**
 * Interface for updates from the network service
 *
 */
public interface NetworkServiceListener {
    /**
     * Updates the listener with the given payload
     * @param payload the payload to update the listener with
     */
    void update(NetworkCallbackPayload payload);

    /**
     * Updates progress
     * @param progress the new position
     */
    void updateProgress(int progress);
}
