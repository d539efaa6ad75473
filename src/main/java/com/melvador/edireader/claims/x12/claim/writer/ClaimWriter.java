/*
 * Builds a 277CA acknowledgment from the filtered segments of an 837 claim transaction.
 * ClaimHandler's loop callbacks create HL segments and assign hierarchy ids. handleSegment keeps
 * the NM1 of each level and builds TRN and STC for each claim, using status data that startClaim
 * looks up in the ClaimIndex. Segments are held in fields until flushSegments writes them in a
 * fixed order, receiver then submitter, provider, subscriber and claim, and nulls each field so
 * that no segment is written twice. GS, ST and BHT are written directly with the run date and
 * time.
 */
package com.melvador.edireader.claims.x12.claim.writer;

import com.melvador.ediwriter.segment.SegmentGroup;
import com.melvador.ediwriter.segment.Segment;
import com.melvador.ediwriter.segment.DataElement;
import com.melvador.ediwriter.segment.IndexedDataElement;
import com.melvador.edireader.claims.ClaimIndex;
import com.melvador.edireader.claims.x12.Level;
import com.melvador.edireader.claims.x12.claim.AbstractClaimWriter;
import com.melvador.edireader.util.FixedLength;

import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes a 277CA claim acknowledgment from the segments of an X12 837
 * claim transaction.
 */
public final class ClaimWriter extends AbstractClaimWriter {

    // Structures
    private int hierarchyCount;
    /**
     * The receiver HL always takes id 1, and the submitter HL points to it as its parent.
     */
    private final int rootHierarchyId;
    /**
     * This is kept so that each subscriber HL can name the most recent provider as its parent.
     */
    private int providerHierarchyId;
    private int submitterHierarchyId;
    /**
     * ClaimHandler copies this set as its filter, so segments with other tags never reach
     * handleSegment.
     */
    private final Set supportedSegments;
    private Segment receiverNm1;
    private Segment receiverHl;
    private Segment submitterNm1;
    private Segment submitterHl;
    private Segment providerNm1;
    private Segment providerHl;
    private Segment subscriberNm1;
    private Segment subscriberHl;

    private Segment claimStc;
    private Segment claimTrn;
    /**
     * This holds the status data of the current claim. It is set by startClaim and read when that
     * claim's CLM segment is handled.
     */
    private Map claimData;

    public ClaimWriter(ClaimIndex claimIndex, Writer writer) {
        super(claimIndex, writer);
        this.supportedSegments = new HashSet();
        this.rootHierarchyId = 1;
        this.hierarchyCount = 1;

        supportedSegments.add("BHT");
        supportedSegments.add("NM1");
        supportedSegments.add("HL");

        // Control Structures
        supportedSegments.add("CLM");
        supportedSegments.add("LX");
        supportedSegments.add("SBR");

        // Service
        supportedSegments.add("SV1");
    }

    @Override
    public final Set getSegmentIds() {
        return supportedSegments;
    }

    @Override
    public final void startFunctionalGroup(String functionalId, String senderCode, String receiverCode, String groupDate, String groupTime, String groupControl, String version, String industryVersion) {
        super.startFunctionalGroup(functionalId, senderCode, receiverCode, groupDate, groupTime, groupControl, version, industryVersion);

        final Segment segment = new Segment("GS");
        addIfValid(segment, "HN", 1);
        // The codes are swapped, so the incoming sender code goes in GS02 and the incoming
        // receiver code goes in GS03.
        addIfValid(segment, receiverCode, 2);
        addIfValid(segment, senderCode, 3);
        addIfValid(segment, getDate(), 4);
        addIfValid(segment, getTime(), 5);
        // Group control number is the running group count
        addIfValid(segment, FixedLength.valueOf(getGroupCount(), 4), 6);
        addIfValid(segment, "X", 7);
        addIfValid(segment, "005010X214", 8);
        writeSegment(segment);
    }

    @Override
    public final void startTransaction(String transactionId, String transactionControl, String transactionVersion) {
        super.startTransaction(transactionId, transactionControl, transactionVersion);

        final Segment segment = new Segment("ST");
        addIfValid(segment, "277", 1);
        addIfValid(segment, FixedLength.valueOf(getTransactionCount(), 4), 2);
        addIfValid(segment, "005010X214", 3);
        writeSegment(segment);
        // Each new transaction restarts the hierarchy numbering at 1, so its submitter gets id 2.
        resetSegmentCount(2);
        this.hierarchyCount = 1;
    }

    @Override
    public final void startSubmitter() {
        submitterHl = new Segment("HL");
        // 01 Hierarchy index counter
        this.submitterHierarchyId = ++hierarchyCount;
        addNumber(submitterHl, submitterHierarchyId, 1);
        // 02 HL reference
        addNumber(submitterHl, rootHierarchyId, 2);
        // 03 Level code
        addIfValid(submitterHl, "21", 3);
        // 04 Child code
        addIfValid(submitterHl, "1", 4);
    }

    @Override
    public final void startReceiver() {
        // This HL gets no HL02 because it is the root. Like the submitter HL, it is held until a
        // later flush.
        receiverHl = new Segment("HL");
        // 01 Hierarchy Index
        addNumber(receiverHl, rootHierarchyId, 1);
        // 03 Level code
        addIfValid(receiverHl, "20", 3);
        // 04 Child Code
        addIfValid(receiverHl, "1", 4);
    }

    @Override
    public final void startProvider() {
        providerHl = new Segment("HL");
        // 01 Hierarchy index counter
        this.providerHierarchyId = ++hierarchyCount;
        addNumber(providerHl, providerHierarchyId, 1);
        // 02 HL reference
        addNumber(providerHl, submitterHierarchyId, 2);
        // 03 Level code
        addIfValid(providerHl, "19", 3);
        // 04 Child code
        addIfValid(providerHl, "1", 4);
        // This flush writes any held receiver and submitter pairs and then this provider HL
        // itself. The provider NM1 that follows is held until the next flush.
        flushSegments();
    }

    @Override
    public final void startSubscriber() {
        subscriberHl = new Segment("HL");
        // 01 Hierarchy index counter
        addNumber(subscriberHl, ++hierarchyCount, 1);
        // 02 HL reference
        addNumber(subscriberHl, providerHierarchyId, 2);
        // 03 Level code
        addIfValid(subscriberHl, "22", 3);
        // 04 Child code
        addIfValid(subscriberHl, "0", 4);
        // This flush writes the provider NM1 received since startProvider, then this HL. The
        // subscriber NM1 that follows waits for startClaim's flush.
        flushSegments();
    }

    // Loads the status data of the claim, or defaults when the index has none.
    @Override
    public final void startClaim(String id) {
        ClaimIndex index = getClaimIndex();
        // A null index or an unknown id both fall through to the defaults below.
        claimData = (index == null) ? null : index.getClaim(id);

        if (claimData == null || claimData.isEmpty()) {
            claimData = new HashMap();
            claimData.put("categoryCode", "A1");
            claimData.put("statusCode", "19");
            claimData.put("entityCode", "PR");
            claimData.put("statusDate", getDate());
            claimData.put("actionCode", "WQ");
        } else {
            // A stored claim whose status date FixedLength.isPresent rejects gets the run date.
            if (!FixedLength.isPresent((String) claimData.get("statusDate"))) {
                claimData.put("statusDate", getDate());
            }
        }

        // This flush writes the held subscriber NM1 before the claim's TRN and STC are built from
        // the CLM segment.
        flushSegments();
    }

    @Override
    public final void startServiceLine() {
        // LX segments themselves are not written. This flush only pushes out anything still held,
        // such as the TRN and STC from the preceding CLM.
        flushSegments();
    }

    @Override
    public final void handleSegment(Level level, Segment segment) {
        final String tag = segment.getName();
        // The case is chosen by level name plus tag. For example, Level.CLAIM with a CLM segment
        // gives "CLAIM-CLM", and combinations with no case are dropped.
        switch (level + "-" + tag) {
            case "HEADER-BHT": {
                String referenceNumber = getElement(segment, 3);

                if (!FixedLength.isPresent(referenceNumber)) {
                    // When BHT03 is absent, the reference becomes the run date followed by the
                    // time, giving a string of yyyyMMddHHmm before the suffix is added.
                    referenceNumber = getDate() + getTime();
                }

                final String referenceId = referenceNumber + "-277CA";

                final Segment bht = new Segment("BHT");
                addIfValid(bht, "0085", 1);
                addIfValid(bht, "08", 2);
                addIfValid(bht, referenceId, 3);
                addIfValid(bht, getDate(), 4);
                addIfValid(bht, getTime(), 5);
                addIfValid(bht, "TH", 6);

                writeSegment(bht);
            }
            case "SUBMITTER-NM1": {
                final String entityIdentifier = getFirstElement(segment);
                if ("41".equals(entityIdentifier)) {
                    // The segment is kept as received and written at the next flush after the
                    // submitter HL.
                    submitterNm1 = segment;
                }
            }
            break;
            case "RECEIVER-NM1": {
                final String entityIdentifier = getFirstElement(segment);
                if ("40".equals(entityIdentifier)) {
                    receiverNm1 = segment;
                    // Elements are added at positions 1 and 8 of the received NM1 before it is
                    // held for writing.
                    addIfValid(receiverNm1, "AY", 1);
                    addIfValid(receiverNm1, "PI", 8);
                }
            }
            break;
            case "PROVIDER-NM1": {
                final String entityIdentifier = getFirstElement(segment);
                if ("85".equals(entityIdentifier)) {
                    providerNm1 = segment;
                }
            }
            break;
            case "SUBSCRIBER-NM1": {
                final String entityIdentifier = getFirstElement(segment);
                if ("IL".equals(entityIdentifier)) {
                    subscriberNm1 = segment;
                }
            }
            break;
            case "CLAIM-CLM": {
                claimTrn = new Segment("TRN");
                claimTrn.addElement(new DataElement("2", false), 1);
                // TRN02 is CLM01, the claim id taken from the incoming CLM segment.
                claimTrn.addElement(new DataElement(getFirstElement(segment), false), 2);

                claimStc = new Segment("STC");
                SegmentGroup element = new SegmentGroup();

                final String categoryCode = (String) claimData.get("categoryCode");
                // STC01 is a composite with category, status and entity codes at subpositions 1 to
                // 3. It is attached only when FixedLength.isPresent accepts the category code; the status and entity
                // parts are added to the same object afterwards.
                element.addChild(new IndexedDataElement(categoryCode, 1, false));
                if (FixedLength.isPresent(categoryCode))
                    claimStc.addElement(element, 1);

                final String statusCode = (String) claimData.get("statusCode");
                if (FixedLength.isPresent(statusCode))
                    element.addChild(new IndexedDataElement(statusCode, 2, false));

                final String entityCode = (String) claimData.get("entityCode");
                if (FixedLength.isPresent(entityCode))
                    element.addChild(new IndexedDataElement(entityCode, 3, false));

                // Because startClaim always leaves claimData non-empty, both mapped values are
                // always passed to addElement.
                addMapped(claimStc, claimData, "statusDate", 2);
                addMapped(claimStc, claimData, "actionCode", 3);

                String amount = getElement(segment, 2);
                // Only an exact ".00" ending is trimmed, so "125.00" becomes "125" while "125.50"
                // is written unchanged as STC04.
                if (FixedLength.isPresent(amount) && amount.endsWith(".00"))
                    amount = amount.substring(0, amount.length() - 3);
                addIfValid(claimStc, amount, 4);

                // The TRN and STC of this claim are written right away, after any segments still
                // held.
                flushSegments();
            }
            break;
        }
    }

    @Override
    protected final void flushSegments() {
        // The order of these lines fixes the output order regardless of arrival order. For
        // example, a receiver NM1 that arrives after the submitter NM1 is still written before the
        // submitter HL.
        receiverHl = writeSegment(receiverHl);
        receiverNm1 = writeSegment(receiverNm1);
        submitterHl = writeSegment(submitterHl);
        submitterNm1 = writeSegment(submitterNm1);
        providerHl = writeSegment(providerHl);
        providerNm1 = writeSegment(providerNm1);
        subscriberHl = writeSegment(subscriberHl);
        subscriberNm1 = writeSegment(subscriberNm1);
        claimTrn = writeSegment(claimTrn);
        claimStc = writeSegment(claimStc);
    }

}
