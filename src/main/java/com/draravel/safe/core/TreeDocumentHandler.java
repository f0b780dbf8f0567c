/*
 * Callback for asking the user to grant tree-document access; implementers can set the feedback's
 * cancel flag.
 */
package com.draravel.safe.core;

public interface TreeDocumentHandler {
    class TreeDocumentFeedback {
        public boolean cancel = false;
    }

    void sendGrantPermission(TreeDocumentFeedback feedback);
}
