/*
 * A plain mutable holder for five string values; nothing ties the fields together or checks them.
 */
package com.melvador.edireader.x12xsd.annotation;

public class X12AnnotationExtract {
  /**
   * Every field starts null and keeps whatever its setter was given, null or empty included, with
   * no trimming or validation.
   */
  private String documentation;
  private String stdInfoName;
  private String elementNumber;
  private String dataType;
  private String used;

  public String getDocumentation() {
    return documentation;
  }

  public void setDocumentation(String documentation) {
    this.documentation = documentation;
  }

  public String getStdInfoName() {
    return stdInfoName;
  }

  public void setStdInfoName(String stdInfoName) {
    this.stdInfoName = stdInfoName;
  }

  public String getElementNumber() {
    return elementNumber;
  }

  public void setElementNumber(String elementNumber) {
    this.elementNumber = elementNumber;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public String getUsed() {
    return used;
  }

  public void setUsed(String used) {
    this.used = used;
  }

}
