package com.melvador.edireader.util.sax;

import java.util.List;

/**
 * A view of the SAX events that a source has received but not yet passed on.
 */
public interface LookAhead {

    /**
     * The queued events, oldest first.
     */
    List<QueuedItem> lookAhead();
}
