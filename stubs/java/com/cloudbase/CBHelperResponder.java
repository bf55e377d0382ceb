/* Plain stand-in for the Cloudbase SDK's response callback (see CBHelper). */
package com.cloudbase;

public interface CBHelperResponder {
    void handleResponse(CBQueuedRequest req, CBHelperResponse resp);
}
