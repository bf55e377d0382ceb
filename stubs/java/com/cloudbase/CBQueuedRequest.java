/* Plain stand-in for the Cloudbase SDK's queued request (see CBHelper). */
package com.cloudbase;

public class CBQueuedRequest {
}
