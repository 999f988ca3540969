/*
 * Lists the results a logger returns when an event is captured or a loss is reported.
 */
package co.renlarel.logbook.api.v1;

public enum CaptureResult {
    ACCEPTED,
    UNAVAILABLE,
    INVALID_EVENT,
    CAPTURE_FAILED,
    QUEUE_REJECTED,
    LOSS_RECORDED
}
