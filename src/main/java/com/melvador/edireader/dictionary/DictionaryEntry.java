package com.melvador.edireader.dictionary;

/**
 * An entry of a dictionary: an element, a composite part, a code, a segment or a document type.
 */
public class DictionaryEntry {

    private final String key;
    private final String idAssignedByStandard;
    private final String dataType;
    private String description;
    private String descriptor;
    private String note;

    public DictionaryEntry(String key, String idAssignedByStandard, String dataType, String description) {
        this.key = key;
        this.idAssignedByStandard = idAssignedByStandard;
        this.dataType = dataType;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the id the standard assigns, such as element number "1028"; the prefix of the code
     * and composite keys of this entry
     */
    public String getIdAssignedByStandard() {
        return idAssignedByStandard;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * @return the description, or the descriptor when no description was given
     */
    public String getDescription() {
        return description != null ? description : descriptor;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
