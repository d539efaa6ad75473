package com.melvador.edireader.support;

import com.melvador.edireader.AckResponse;
import com.melvador.edireader.tokenizer.Tokenizer;

/**
 * Supplies the reply that an acknowledgment gives to an envelope event or to an error in a
 * segment.
 */
public interface ReplyFactory {

    /**
     * @param envelopeType the envelope, such as the group or the transaction
     * @param eventType    what happened to it
     * @param segment      the tokenizer, positioned on the segment concerned
     */
    AckResponse replyFor(String envelopeType, String eventType, Tokenizer segment);

    /**
     * @param composite the composite or element concerned
     * @param type      the data type
     * @param eventType what happened to it
     * @param errorCode the code of the error
     * @param segment   the tokenizer, positioned on the segment concerned
     */
    AckResponse replyFor(String composite, String type, String eventType, String errorCode, Tokenizer segment);
}
