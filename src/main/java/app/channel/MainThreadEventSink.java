/*
 * Wraps a Flutter event sink so that events and errors reported from any thread are posted to the
 * Android main looper and delivered to the wrapped sink there, in posting order.
 */
package app.channel;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

public class MainThreadEventSink implements EventChannel.EventSink {
    private final EventChannel.EventSink delegate;
    /**
     * Bound to the main looper, so each posted runnable runs on the UI thread whatever thread
     * called success or error.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    MainThreadEventSink(EventChannel.EventSink eventSink) {
        this.delegate = eventSink;
    }

    @Override
    public void success(final Object event) {
        // Posting returns at once and delivery happens later, so the caller should not change the
        // event object after this call.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MainThreadEventSink.this.delegate.success(event);
            }
        });
    }

    @Override
    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MainThreadEventSink.this.delegate.error(errorCode, errorMessage, errorDetails);
            }
        });
    }

    // End of stream is not forwarded to the delegate.
    @Override
    public void endOfStream() {
    }
}
