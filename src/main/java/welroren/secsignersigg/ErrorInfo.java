package welroren.secsignersigg;

/**
 * General Interface for error information.
 */

interface ErrorInfo  {

  /**
   * Returns the label of this ErrorInfo.
   * @return the label of this ErrorInfo.
   */
  public String getLabel();

  /**
   * Returns the detail of this ErrorInfo.
   * @return the detail of this ErrorInfo.
   */
public  String getDetail();

  /**
   * Returns the code of this ErrorInfo.
   * @return the code of this ErrorInfo.
   */
public  String getCode();
  
} // interface ErrorInfo
