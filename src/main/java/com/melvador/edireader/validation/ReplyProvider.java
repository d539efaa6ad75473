/*
 * Answers every reply request with the same AckResponse, created once per provider and returned
 * whatever the arguments.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.AckResponse;
import com.melvador.edireader.support.ReplyFactory;
import com.melvador.edireader.tokenizer.Tokenizer;

public final class ReplyProvider implements ReplyFactory
{
    /**
     * Shared by both replyFor methods and all callers, so a change to it is visible to every later
     * caller.
     */
    private final AckResponse reply = new AckResponse();

    @Override
    public final AckResponse replyFor(String envelopeType, String eventType, Tokenizer segment)
    {
        return reply;
    }

    @Override
    public final AckResponse replyFor(String composite, String type, String eventType, String errorCode, Tokenizer segment)
    {
        return reply;
    }
}
