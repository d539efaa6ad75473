package com.melvador.edireader;

/**
 * The reply that an acknowledgment gives to an event, as supplied by a support.ReplyFactory.
 */
public class AckResponse {
}
