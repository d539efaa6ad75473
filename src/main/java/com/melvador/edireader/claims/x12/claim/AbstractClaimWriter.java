/*
 * Adds to TransactionWriter the callbacks that ClaimHandler invokes while reading an 837 claim
 * transaction. These mark the start of each submitter, receiver, provider, subscriber, claim and
 * service-line loop, and deliver each finished segment together with the level current when that
 * segment ended.
 */
package com.melvador.edireader.claims.x12.claim;

import com.melvador.ediwriter.segment.Segment;
import com.melvador.edireader.claims.ClaimIndex;
import com.melvador.edireader.claims.x12.Level;
import com.melvador.edireader.claims.x12.TransactionWriter;

import java.io.Writer;

public abstract class AbstractClaimWriter extends TransactionWriter {

    public AbstractClaimWriter(ClaimIndex claimIndex, Writer writer) {
        super(claimIndex, writer);
    }

    public abstract void startSubmitter();
    public abstract void startReceiver();
    public abstract void startSubscriber();
    public abstract void startProvider();
    public abstract void startClaim(String claimId);
    public abstract void startServiceLine();
    public abstract void handleSegment(Level level, Segment segment);
}
