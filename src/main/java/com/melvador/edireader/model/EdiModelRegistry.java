/*
 * Keeps EdiModels under a key of document type and version joined with a hyphen, such as
 * "850-004010", and picks one for a document. getInstance hands out one shared registry created on
 * first call. chooseModel prefers a caller's suggested model and falls back to a registry lookup.
 */
package com.melvador.edireader.model;

import java.util.HashMap;
import java.util.Map;

public final class EdiModelRegistry {
    private static EdiModelRegistry instance;
    private final Map models = new HashMap();

    public EdiModelRegistry() {
    }

    public EdiModelRegistry(EdiModel model) {
        models.put(keyOf(model), model);
    }

    public static EdiModelRegistry getInstance() {
        if (instance == null) {
            instance = new EdiModelRegistry();
        }
        return instance;
    }

    public static EdiModel chooseModel(String docType, String modelVersion, EdiModel suggestedModel, EdiModelRegistry registry) {
        if (docType != null && modelVersion != null) {
            // Versions are cut to six characters before matching, so "004010X098" is looked up as
            // "004010".
            if (modelVersion.length() > 6)
                modelVersion = modelVersion.substring(0, 6);

            // The suggested model must carry a doc type and version for this comparison.
            if (suggestedModel != null && suggestedModel.getDocType().equals(docType) && suggestedModel.getVersion().equals(modelVersion)) {
                return suggestedModel;
            }
            EdiModel result = null;
            // With no registry, the result is null.
            if (registry != null) {
                result = registry.findModel(docType, modelVersion);
            }
            return result;
        }
        throw new RuntimeException("DocType and version are required when choosing an EdiModel");
    }

    private String keyOf(EdiModel model) {
        String docType = model.getDocType();
        String version = model.getVersion();
        return docType + '-' + version;
    }

    public final void register(EdiModel ediModel) {
        // Registering the single model already held does nothing; any other model is stored under
        // its key and replaces one with the same key.
        if (ediModel != getSingleModel()) {
            models.put(keyOf(ediModel), ediModel);
        }
    }

    public final EdiModel getSingleModel() {
        if (this.models.size() == 1) {
            return (EdiModel) this.models.values().iterator().next();
        }
        return null;
    }

    public final EdiModel findModel(String docType, String version) {
        return (EdiModel) this.models.get(docType + '-' + version);
    }

    public final EdiModel findModel(String docType) {
        // HashMap order is unspecified, so with several versions of one document type, any of them
        // may be returned.
        for (Object model : this.models.values()) {
            if (docType.equals(((EdiModel) model).getDocType())) return (EdiModel) model;
        }
        return null;
    }
}
