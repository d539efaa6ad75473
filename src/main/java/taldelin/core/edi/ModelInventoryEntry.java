package taldelin.core.edi;

/**
 * One row of the model inventory: an EDI model's standard, document type, version and description.
 */
record ModelInventoryEntry(String standard, String type, String version, String description) {
}
