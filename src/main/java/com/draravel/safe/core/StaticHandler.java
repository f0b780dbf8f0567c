/*
 * A Handler that keeps its MessageHandler only through a weak reference and forwards each message
 * to it, so a queued message does not keep that target alive.
 */
package com.draravel.safe.core;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class StaticHandler extends Handler {
    private final WeakReference<MessageHandler> mMsgHandler;

    public StaticHandler(MessageHandler handler) {
        mMsgHandler = new WeakReference<MessageHandler>(handler);
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the target has been garbage collected, get() returns null and the message is
        // silently dropped.
        MessageHandler handler = mMsgHandler.get();
        if (handler != null) {
            handler.handleMessage(msg);
        }
    }

    public interface MessageHandler {
        void handleMessage(Message msg);
    }
}
