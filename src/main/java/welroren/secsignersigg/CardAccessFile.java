package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class represents a CardAccess file with additional PACE and CA information.
 */
class CardAccessFile extends CardAccessBase {
  
  /**
   * Creates an instance from the file bytes.
   * @param fileBytes The bytes read from the elementary file.
   * @throws ParseException If supplied file bytes do not represent valid file contents.
   */
  public CardAccessFile(byte[] fileBytes) throws ParseException {
    // The base class parses the bytes; the checks below then require that every entry this class
    // needs is present.
    super(false, fileBytes);

    // Offset 0 in each ParseException is a placeholder, not a byte position.
    String fileName="EF.CardAccess";
    if(null==super.getPaceInfo()) {
      throw new ParseException("PACEDomainParameterInfo missing in "+fileName, 0);
    }
    if(null==super.getChipAuthDomainParameters()) {
      throw new ParseException("ChipAuthenticationDomainParameterInfo missing in "+fileName, 0);
    }
    if(!super.hasIdTa()) {
      throw new ParseException("id-TA missing in "+fileName, 0);
    }
    if(!super.hasIdCaEcdh()) {
      throw new ParseException("id-CA-ECDH-AES-CBC-CMAC-128 missing in "+fileName, 0);
    }

  }
  
  @Override
  public PbeParams getPaceInfo() {
    return super.getPaceInfo();
  }
  
  @Override
  public PbeParams getChipAuthInfo() {
    return super.getChipAuthInfo();
  }

  @Override
  public PbeParams getChipAuthDomainParameters() {
    return super.getChipAuthDomainParameters();
  }

}
