/*
 * Addons use this contract to check availability, submit events through a builder and report lost
 * events.
 */
package co.renlarel.logbook.api.v1;

import java.util.function.Consumer;

public interface LogbookLogger {
    boolean isAvailable();
    CaptureResult log(Consumer<LogEvent.Builder> event);
    CaptureResult reportLoss();
}
