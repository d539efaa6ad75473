/*
 * Stores claim data maps keyed by each map's "submitterClaimId" value. A later map with the same
 * id replaces the earlier one.
 */
package com.melvador.edireader.claims;

import java.util.HashMap;
import java.util.Map;

public final class ClaimIndex {
    private final Map claimsById;

    public ClaimIndex() {
        claimsById = new HashMap();
    }

    public final Map getClaim(String key) {
        return (Map) claimsById.get(key);
    }

    public final void addClaim(Map data) {
        claimsById.put((String) data.get("submitterClaimId"), data);
    }
}
