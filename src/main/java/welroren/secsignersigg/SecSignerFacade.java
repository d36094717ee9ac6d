package welroren.secsignersigg;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import welroren.smartcard.SmartCardRemovalListener;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Facade to the SecSigner applet.
 */

class SecSignerFacade implements SignerCallback, SigningParams, WizardListener {
	

   private SecSignerApplet	signerApplet;
   private SignerSettings	settings;
   private JApplet			applet;
   private Window			window;
   private ParentWindowListener parentWindowListener;
   private boolean			ownsWindow = false;
   private JPanel			panel;
   private Boolean			cachedUnattended;

   // holding the result of initializing the sign units or changing a PIN
   private SecSignerInitResult initResult = null;
   // holding the result of signing
   private FlagHolder signResult = null;
   // holding the result of verifying
   private SecSignerVerifyResult verifyResult = null;
   // lock and state used while waiting for a result
   private WaitState waitState = new WaitState();

   /** count of open instances of this class */
   private static int instanceCount = 0;

   // set once close() was called
   private boolean closed = false;
   

   // ------------------------- P U B L I C


   /** Generic applet constructor.
    */
   public SecSignerFacade(JApplet ap)
      throws SecSignerException {
      registerInstance();
      boolean ok = false;
      try {
      Log.info("SecSignerFacade.<init> applet=" + ap);
      if (null == ap) {
         throw new NullPointerException("applet parameter is null");
      }
      applet = ap;
      ResourceProperties rp = loadPublicProperties((Applet) ap);
      try {
      	 signerApplet = new SecSignerApplet(ap, rp, null, new DefaultEnvironment());
      } catch(SecPkiException spe) {
         Log.info(spe);
      	 throw new SecSignerException(spe.getStatus(), spe.getMessage());
      }
      settings = signerApplet.getConfig();
      applyToolTipColors();
      initialize();
      ok = true;
      } finally {
         if (!ok) {
            unregisterInstance();
         }
      }
   }


   /** Constructor for use inside an existing window.
    */
   public SecSignerFacade(Window w, JPanel pa, Properties pr, String ip)
      throws SecSignerException {
      registerInstance();
      boolean ok = false;
      try {
      Log.info("SecSignerFacade.<init> pw=" + w + ", pa=" + pa + ", pr=" + pr + ", ip=" + ip);
      this.window = w;
      this.panel = pa;
      if (w == null) {
         throw new NullPointerException("window parameter is null");
      }
      if (pr == null) {
         throw new NullPointerException("properties parameter is null");
      }
      try {
      	 signerApplet = new SecSignerApplet(null, (Properties) pr.clone(), ip, new DefaultEnvironment());
      } catch(SecPkiException spe) {
      	 throw new SecSignerException(spe.getStatus(), spe.getMessage());
      }
      settings = signerApplet.getConfig();
      parentWindowListener = new ParentWindowListener();
      w.addWindowListener(parentWindowListener);
      initialize();
      ok = true;
      } finally {
         if (!ok) {
            unregisterInstance();
         }
      }
   }


   /** Constructor for an applet working on the given panel.
    */
   public SecSignerFacade(JPanel pa, Properties pr, JApplet ap)
         throws SecSignerException {
      registerInstance();
      boolean ok = false;
      try {
      Log.info("SecSignerFacade.<init>  pa=" + pa + ", pr=" + pr + ", ap=" + ap);
      if (ap == null) {
      	throw new NullPointerException("applet is null");
      }
      Container w;
      for(w = ap.getParent(); null != w && !(w instanceof Window); w = w.getParent()) {
      	// walk up to the enclosing window
      }
      this.window = (Window) w;
      this.panel = pa;
      if (window == null) {
         throw new NullPointerException("window parameter is null");
      }
      if (pr == null) {
         throw new NullPointerException("properties parameter is null");
      }
      this.applet = ap;
      try {
      	 signerApplet = new SecSignerApplet(ap, (Properties) pr.clone(), null, new DefaultEnvironment());
      } catch(SecPkiException spe) {
         throw new SecSignerException(spe.getStatus(), spe.getMessage());
      }
      settings = signerApplet.getConfig();
      parentWindowListener = new ParentWindowListener();
      window.addWindowListener(parentWindowListener);
      initialize();
      ok = true;
      } finally {
         if (!ok) {
            unregisterInstance();
         }
      }
   }


   /** Checks the count of open instances. 
    */
   private static synchronized void registerInstance()
   	throws SecSignerException {
      // Only one facade may be open at a time. The count drops again in close() or when a
      // constructor fails, so a second constructor call fails until the first facade is closed.
      if (0 < instanceCount) {
      	throw new SecSignerException(VerificationMessages.getMessage(10600025)); 
      }
	  ++instanceCount;
   }


   /** Removes the instance from the count. 
    */
   private static synchronized void unregisterInstance() {
      --instanceCount;
   }



   /** internal check if the facade is closed
    */
   private final void ensureOpen()
   	throws SecSignerException {
   	if (this.closed) {
        throw new SecSignerException(VerificationMessages.getMessage(10600024)); 
   	}
   }
      
   

   /** Initializes the sign units. If m is true, the dialog is modal.
    */
   public final synchronized SecSignerInitResult initSignUnits(Properties ap, boolean m) 
   		throws SecSignerException {
      Log.info("SecSignerFacade.initSignUnits ap=" + ap + ", m=" + m);
   	  return initSignUnits(ap, m, true);
   }


   public final synchronized SecSignerInitResult initSignUnits(Properties ap, boolean m, boolean v) 
   		throws SecSignerException {
   	ensureOpen();
      Log.info("SecSignerFacade.initSignUnits ap=" + ap + ", m=" + m + ", v=" + v);
      this.initResult = null;
      // load the given properties into the configuration
      if(null != ap && !ap.isEmpty()) {
         signerApplet.getConfig().load(ap);
      }
      signerApplet.setDialogsAllowed(v);
      InitDialogs d = createPinDialog(m);
      d.start(signerApplet, this);
      //a kind of join here...
      synchronized (this.waitState) {
         waitState.state = WaitState.STATE_INIT_SIGN_UNITS;
         // The loop ends only when a callback has set initResult. An interrupt is logged and the
         // wait resumes, so interruption never returns early. The callback sets the result before
         // notify, and the loop re-checks it, which also covers a notify that arrives before wait
         // starts.
         while (null == initResult) {
            try {
               waitState.wait();
            } catch(InterruptedException ie) {
               Log.info("Wait for result finished in initSignUnits");
            }
         }
      }
      // reset the properties loaded above
      if(null != ap && !ap.isEmpty()) {
         signerApplet.getConfig().load((Properties) null);
      }
      initResult.validate();
      return this.initResult;
   }


   public final boolean isAnySignUnitAvailable() 
   		throws SecSignerException {
   	ensureOpen();
      Log.info("SecSignerFacade.isAnySignUnitAvailable");
   	  return signerApplet.canSign();
   }


   /** Signs the given document data and optionally encrypts */
   public final synchronized void sign(SignatureRecord[] sr, byte[][] cc, byte[] sk, byte[] sc, byte[][] ac, boolean m)
      throws SecSignerException {
   	ensureOpen();
    Log.info(
         "SecSignerFacade.sign dts="
            + (null == sr ? "null" : sr.length + "")
            + " [sr], "
            + (null == cc ? "null" : cc.length + "")
            + " [cc], "
            + (null == sk ? "null" : sk.length + "")
            + " [sk], with"
            + (null == sc ? "null" : sc.length + "")
            + " [sc], with"
            + (null == ac ? "null" : ac.length + "")
            + " [ac]");
     int l = null == sr ? 0 : sr.length;
     // A non-null certificate array, even an empty one, means the caller asked for encryption.
     boolean encrypt = null != cc; 
     if(encrypt && !settings.isEncryptionEnabled()) {
        throw new SecSignerException("Encryption is not enabled");
     }
     // sanity checks of parameters, error if necessary.
     for(int i = 0;i < l;i++) {
        SignatureRecord srecord = sr[i];
        if(null == srecord) {
           Log.debug("Signature record[" + i + "] is null");
           continue;
        }
        int format = srecord.getSignatureFormatType();
        Log.debug("Signature record[" + i + "]: SignatureFormatType=" + format);
        // these formats cannot be combined with encryption
        if(encrypt) {
           if(format == 3) {
              throw new SecSignerException(2011, VerificationMessages.getMessage(94000200));
           } else if(format == 4) {
              throw new SecSignerException(2011, VerificationMessages.getMessage(94000201));
           } else if(format == 1 || format == 2) {
              throw new SecSignerException(2011, VerificationMessages.getMessage(94000202));
           }
        }
        // sanity check: a given document must match the PDF (3) or XML (4) format
        byte[] document = srecord.getDocument(); 
        boolean hasDoc = null != document; 
        if(hasDoc) {
           if(format == 3) {
              if (! StringUtil.isPdf(document)) {
                 throw new SecSignerException(-1, VerificationMessages.getMessage(94000204));
              }
           } else if(format == 4) {
              if (! StringUtil.isXml(document, null)) {
                 throw new SecSignerException(-1, VerificationMessages.getMessage(94000205));
              }
           }
        }
        Log.debug("Signature record[" + i + "]: document=" +  (hasDoc ? document.length + " [bytes]" : "null"));
        Log.debug("Signature record[" + i + "]: documentFileName=" + srecord.getDocumentFileName());
        Log.debug("Signature record[" + i + "]: documentUrl=" + srecord.getDocumentUrl());
        Log.debug("Signature record[" + i + "]: documentStream is " + (null == srecord.getDocumentStream() ? "" : "not ") + "null");
        byte[] mySignature = srecord.getSignature(); 
        Log.debug("Signature record[" + i + "]: signature=" +  (null == mySignature ? "null" : mySignature.length + " [bytes]"));
        Log.debug("Signature record[" + i + "]: signatureFileName=" + srecord.getSignatureFileName());
        Log.debug("Signature record[" + i + "]: signatureUrl=" + srecord.getSignatureUrl());
        byte[] oldSignature = srecord.getOldSignature(); 
        Log.debug("Signature record[" + i + "]: oldSignature=" +  (null == oldSignature ? "null" : oldSignature.length + " [bytes]"));
        byte[][] evidenceRecords = srecord.getEvidenceRecords(); 
        Log.debug("Signature record[" + i + "]: evidenceRecords=" +  (null == evidenceRecords ? "null" : evidenceRecords.length + " [byte arrays]"));
        byte[] timestamp = srecord.getTimestamp(); 
        Log.debug("Signature record[" + i + "]: timestamp=" +  (null == timestamp ? "null" : timestamp.length + " [bytes]"));
        // XML signature properties are only allowed for the XML format
        String xmlSigNS = srecord.getXmlDSigNameSpaceName(); 
        Log.debug("Signature record[" + i + "]: xmlDSigNameSpaceName=" + xmlSigNS);
        String path = srecord.getXmlDSigNodePath(); 
        Log.debug("Signature record[" + i + "]: xmlDSigNodePath=" + path);
        XPathTransformFilter[] filter = srecord.getXmlDSigTransformFilter(); 
        Log.debug("Signature record[" + i + "]: xmlDSigTransformFilter=" +  (null == filter ? "null" : filter.length + " [objects]"));
        Log.debug("Signature record[" + i + "]: pdfAnnotation=" + srecord.getPDFAnnotation());
        // format is XML or no XML sub-properties given
        if((null == xmlSigNS && null == path && null == filter) || format == 4) {
        } else {
           throw new SecSignerException(-1, VerificationMessages.getMessage(94000203));
        }
     }
     // The signature limit is not enforced in unattended mode or in SecArchive mode. The error
     // dialog is modal, so this throws only after the user has dismissed it.
     if(!isUnattendedMode() && !signerApplet.isSecArchiveMode() && l > getMaxSignatures()) {
        String msg = VerificationMessages.getMessage(90000062);
        Log.info(msg);
        Window pw = getParentWindow(true);
        ErrorDialog d = pw instanceof java.awt.Frame ?
                            new ErrorDialog((java.awt.Frame) pw, msg) :
                            new ErrorDialog((java.awt.Dialog) pw, msg);
        d.setVisible(true);
        throw new SecSignerException(15, msg);
     }
     // copy the arrays before handing them to the dialog
     SignatureRecord[] sr_ = this.copyRecords(sr);
     byte[][] cc_ = cloneBytes(cc);
     byte[] sk_ = ByteUtil.copyBytes(sk);
     byte[] sc_ = ByteUtil.copyBytes(sc);
     byte[][] ac_ = cloneBytes(ac);
     ProgressDialog d = createProgressDialog(m);
     this.signResult = null;

     // Check filename filter, if given
     String filterPattern = signerApplet.getConfig().getFilenameFilterPattern(); 
     FilenameFilter ffilter = null == filterPattern ? null : new FilenameFilter(filterPattern);
     boolean doFilter = null != ffilter; 
     // isFixed[i] is true when record i carries its document bytes. Only records with false get
     // their signature written to a file next to the document after signing.
     boolean[] isFixed = new boolean[l]; 
     // check the filter and remember which records carry their document data
     for(int i = 0;i < l;i++) {
     	SignatureRecord srecord = sr_[i];
     	byte[] stream = null == srecord ? null : srecord.getDocument();
        isFixed[i] = null != stream;
        // A record that passes the filter but is null throws a NullPointerException here, because
        // doFilter does not check for null. The document URL is used only when no file name is
        // set.
        if (doFilter) {
           // filter of file name is set?
           String filename = srecord.getDocumentFileName();
           if(null == filename) {
              filename = srecord.getDocumentUrl();
           }
           if (null != filename && ffilter.isExcluded(filename)) {
              throw new SecSignerException("File name '" + filename +
                    "' is not accepted by configuration 'welroren.filenamefilter.exclude'.");
           } 
        }
     }
    
     try {
        d.startSigning(signerApplet, this, sr_, cc_, sk_, sc_, ac_);
     } catch(SecPkiException e) {
    	throw new SecSignerException(e.getStatus(), e.getMessage());
     }
     //a kind of join here...
     //in sign we set state to WaitState.STATE_SIGN1
     synchronized (waitState) {
        waitState.state = WaitState.STATE_SIGN1;
        // signResult is set by onSignFinished (false) or onSignCancelled (true, also reached
        // through cancel()). Interrupts do not end the wait.
        while (null == signResult) {
           try {
              waitState.wait();
           } catch(InterruptedException ie) {
              Log.info("Wait for result finished in sign");
           }
        }
     }
     // for records without document data, write the signature next to the document
     for(int i = 0; i < l; i++) {
        if(isFixed[i] || this.signResult.getValue()) {
        } else {
           SignatureRecord srecord = sr_[i];
           if(null != srecord) {
              byte[] mySignature = srecord.getSignature();
              if(null != mySignature) {
                 // write signature to a file named after the document
                 String name = srecord.getDocumentUrl();
                 if(null == name) {
                    name = srecord.getDocumentFileName();
                 }
                 if(null != name) {
                    // For example, with a document "a.pdf", format 3 gives stripExtension("a.pdf")
                    // plus the PDF suffix. Formats 5 and the default keep the full name, as in
                    // "a.pdf" plus the suffix.
                    String signatureName;
                    if(srecord.getSignatureFormatType() == 3) {
                       signatureName = StringUtil.stripExtension(name) + settings.getSignatureFileNameExtensionPresetPdf();
                    } else if(srecord.getSignatureFormatType() == 4) {
                       signatureName = StringUtil.stripExtension(name) + settings.getSignatureFileNameExtensionPresetXml(); 
                    } else if(srecord.getSignatureFormatType() == 5) {
                       signatureName = name + settings.getSignatureFileNameExtensionPresetEmbeddedPkcs7();
                    } else {
                       signatureName = name + settings.getSignatureFileNameExtensionPresetPkcs7();
                    }
                    try {
                       UrlContentLoader.writeFile(signatureName, mySignature);
                    } catch(Exception e) {
                       Log.info("Could not write signature to '" + signatureName + "': " + e);
                    }
                 }
              }
           }
        }
     }
     // close all streams, depending on settings
     if(settings.shouldCloseStreams()) {
        this.closeStreams(sr_);
        this.closeStreams(sr);
     }
     // A cancelled run throws before restoreRecords, so the caller's records do not receive
     // results from the copies.
     if (this.signResult.getValue()) {
        throw new SecSignerException(602, VerificationMessages.getMessage(94000100));
     }
     this.restoreRecords(sr, sr_);
     // cleanup
     for(int i = 0;i < sr_.length;i++) {
        sr_[i] = null;
     }
     sr_ = null;
  }

    /** Verifies the given document signatures and optionally decrypts */
  public final SecSignerVerifyResult verify (SignatureRecord[] sr, byte[][] esc, boolean as, boolean ofd, boolean oscpm, boolean m)
      throws SecSignerException {
      ensureOpen();
      Log.info("SecSignerFacade.verify sigReca=" + sr + ", esc=" + esc + ", as=" + as + ", ofd=" + ofd + ",oscpm=" + oscpm + ", m=" + m);
      DialogNavigator d = createNavigator(m);
      // Runs without store mode. The signer callback is passed to the dialog only when as is true.
      return runVerify(d, sr, false, esc, as, ofd, oscpm, false, false);
   }

    /** Verifies the given certificate. */
  public final synchronized SecSignerVerifyResult verifyCertificate (byte[] cert, boolean m)
      throws SecSignerException {
      ensureOpen();
      Log.info("SecSignerFacade.verifyCertificate cert=" + cert + ", m=" + m);
      DialogNavigator d = createNavigator(m);
      byte[][] cc = null;
      if (null != cert) {
         cc = new byte[1][];
         cc[0] = cert.clone();
      } else {
      	throw new NullPointerException("Certificate to be verified is null.");
      }
      // empty, will not be used anyway
      SignatureRecord[] sr = new SignatureRecord[1];
      sr[0] = new SignatureRecord();
      // reset sync variables
      verifyResult = null;
      // signResult is cleared as well, but this wait ends only on verifyResult.
      signResult = null;
      // start verification
      d.initDialog(signerApplet, this, null, sr, false, cc, false, false, false, false);
      // join
      synchronized (waitState) {
         waitState.state = WaitState.STATE_VERIFICATE;
         while (null == verifyResult) {
            try {
               waitState.wait();
            } catch (InterruptedException ie) {
            	Log.info("Wait for result finished in verify");
            }
         }
      }
      return verifyResult;
  }


   /** Verifies the PDFA status of the given signatures */
   public final SecSignerVerifyResult verifyPdfaCompliance (SignatureRecord[] sca, boolean m)
   		                throws SecSignerException {
   	  ensureOpen();
   	  Log.info("SecSignerFacade.verifyPDFACompliance sca=" + sca + ", m=" + m);
      DialogNavigator d = createNavigator(m);
      // as=true and pdfa=true are set together, so the dialog receives this facade as signer
      // callback.
      return runVerify(d, sca, false, (byte[][]) null, true, false, false, true, false);
   }

   
   /** Decrypt the given document and/or verify the signature */
   public final SecSignerVerifyResult decrypt (SignatureRecord sc, boolean ofd, boolean m)
        throws SecSignerException {
      ensureOpen();
      Log.info("SecSignerFacade.decrypt sc=" + sc + ", ofd= " + ofd + ", m=" + m);
      if(!settings.isEncryptionEnabled()) {
         throw new SecSignerException("Encryption is not enabled");
      }
      DialogNavigator d = createNavigator(m);
      SignatureRecord[] scarr = new SignatureRecord[1];
      scarr[0] = sc;
      return runVerify(d, scarr, true, (byte[][]) null, false, ofd, false, false, false);
   }


    /** Encrypts the given data, or data chosen by the user, for the given certificates */
  public final LoadedContent encryptDataOnly(String filename, byte[] data, byte[][] cc)
        throws SecSignerException {
     ensureOpen();
     Log.info("SecSignerFacade.encryptDataOnly, d=" + data + ",c=" + cc);
     if(!settings.isEncryptionEnabled()) {
        throw new SecSignerException("Encryption is not enabled");
     }
     // The caller's buffer is cloned, so later changes by the caller do not affect the data being
     // encrypted.
     byte[] data_ = null == data ? null : data.clone();
     // if no data was given, fetch it from another source
     String filename_ = filename;
     // With no data, the user is told with a modal dialog and then chooses a file. Its content and
     // file name replace the arguments.
     if(null == data_) {
        Window pw = getParentWindow(true);
        ErrorDialog d = pw instanceof Frame 
        					? new ErrorDialog((java.awt.Frame) pw, VerificationMessages.getMessage(91000026), VerificationMessages.getMessage(10110002))
       				        : new ErrorDialog((java.awt.Dialog) pw, VerificationMessages.getMessage(91000026), VerificationMessages.getMessage(10110002));
        d.setVisible(true);
        try {
           LoadedContent lc = signerApplet.chooseContent("*");
           data_ = lc.getContent();
           filename_ = lc.getFileName();
        } catch(SecPkiException e) {
     	   throw new SecSignerException(e.getStatus(), e.getMessage());
        }
     }
     if(null == data_) {
        throw new SecSignerException("Error: Could not read data from file.");
     }
     // if the array of certificates was null, fetch it from another source
     byte[][] cc_ = cloneBytes(cc);
     // The same applies to certificates: with null, the user picks DER files. An empty array
     // passed by the caller is kept and does not trigger this.
     if(null == cc_) {
        Window pw = getParentWindow(true);
        ErrorDialog d = pw instanceof Frame ?
                            new ErrorDialog((java.awt.Frame) pw, VerificationMessages.getMessage(10110000), VerificationMessages.getMessage(10110001)) :
                            new ErrorDialog((java.awt.Dialog) pw, VerificationMessages.getMessage(10110000), VerificationMessages.getMessage(10110001));
        d.setVisible(true);
        try {
           cc_ = signerApplet.chooseCertificates("*.der");
        } catch(SecPkiException e) {
    	   throw new SecSignerException(e.getStatus(), e.getMessage());
        }
     }
     if(null == cc_) {
        // no encryption certificate(s) could be loaded
        throw new SecSignerException("No encryption certificate(s) provided.");
     }
     try {
    	return new LoadedContent(signerApplet.encryptWithKeys(data_, cc_), null, filename_);
     } catch (SecPkiException e) {
    	throw new SecSignerException(e.getStatus(), e.getMessage());
     }
  }


   /** Saves the encryption certificate of the first sign unit. */
   public final void saveEncryptCertificate() 
   		throws SecSignerException {
   	ensureOpen();
    Log.info("SecSignerFacade.saveEncryptCertificate of first sign unit");
    // A small visible frame serves as parent for the sign unit dialogs; it is disposed when done.
    JFrame f = new JFrame("SecSigner");
    f.setSize(200, 34);
    f.setVisible(true);
    boolean m = false;
    Exception exc = null;
    try {
       signerApplet.attachWindow(f);
       // signAll is called before saving, and exc is reset afterwards, so only a failure from one
       // of the calls in this block is shown. Errors are shown in a dialog and never thrown.
       signerApplet.signAll(m);
       exc = null;
       signerApplet.saveEncryptCertificate((CardInfo) null);
    } catch(Exception e) {
       exc = e;
    }
    if(null != exc) {
       new ErrorDialog(f, exc.getMessage()).setVisible(true);
    }
    f.dispose();
  }


   /** Whether additional random data should be collected for seed */
   public final void setCollectRandom (boolean collect) 
   		throws SecSignerException {
   	ensureOpen();
    Log.info("SecSignerFacade.setCollectRandom " + collect);
    // The flag is passed to setPromptDisabled unchanged.
    signerApplet.setPromptDisabled(collect);
  }


  /** fills the buffer with random bytes */
  public final void nextRandomBytes (byte[] buffer) 
  		throws SecSignerException {
  	ensureOpen();
    Log.info("SecSignerFacade.nextRandomBytes a=" + buffer);
    try {
       signerApplet.fillRandom(buffer);
    } catch(SecPkiException e) {
    	throw new SecSignerException(e.getStatus(), e.getMessage());
    }
  }


   /** Get extended options for this software version. */
   public final SecSignerExtOptions getExtOptions()
   		throws SecSignerException {
   	ensureOpen();
   	return new SecSignerExtOptions(settings);
   }


   /** Signs the hash h with the key of the first sign unit. */
   public final byte[] signWithAuthKey (byte[] h) 
   		throws SecSignerException {
   	ensureOpen();
   	Log.info("SecSignerFacade.signWithAuthKey of first sign unit h=" + h);
    // Throws a NullPointerException when h is null. The hash is cloned before it is passed on.
    byte[] h_ = h.clone();
    byte[] signed = null;
    try {
       signed = signerApplet.decryptData(h_);
    } catch(SecPkiException e) {
    	throw new SecSignerException(e.getStatus(), e.getMessage());
    }
    return signed;
  }


   /** Get DER encoded signing cert of first sign unit */
   public final byte[] getSigningCert() 
   		throws SecSignerException {
   	ensureOpen();
    Log.info("SecSignerFacade.getSigningCert of first sign unit");
    try {
       return signerApplet.getSignerCertificate().getEncoded();
    } catch(Exception e) {
       Log.info(e);
       throw new SecSignerException("Cannot get signing cert: " + e);
    }
  }


   /** Get DER encoded authentification cert of first sign unit */
   public final byte[] getAuthCert()
   		throws SecSignerException {
   	ensureOpen();
   	Log.info("SecSignerFacade.getAuthCert of first sign unit");
   	try {
   	   return signerApplet.getEncryptCertificate().getEncoded();
   	} catch(Exception e) { 
   	   Log.info(e);
     throw new SecSignerException("Cannot get auth cert: " + e);
   	}
   }


   /** Get DER encoded decryption cert of first sign unit */
   public final byte[] getDecryptCert()
   		throws SecSignerException {
   	ensureOpen();
   	Log.info("SecSignerFacade.getDecryptCert of first sign unit");
   	try {
   	   // The decryption certificate is taken from getTimestampCertificate.
   	   return signerApplet.getTimestampCertificate().getEncoded();
   	} catch(Exception e) {
   	   Log.info(e);
   	   throw new SecSignerException("Cannot get decrypt cert: " + e);
   	}
   }


   /** Get DER encoded attrib cert with index i */
   public final byte[] getAttributeCert(int i)
   		throws SecSignerException {
   	ensureOpen();
   	Log.info("SecSignerFacade.getAttributeCert i=" + i);
	try {
       return signerApplet.getCardInfoAt(i).getEncoded();
   	} catch(Exception e) {
   	   Log.info(e);
   	   throw new SecSignerException("Cannot get attrib cert: " + e);
	}
   }


   /** Returns the count of attribute certificates */
   public final int getAttributeCertCount()
   		throws SecSignerException {
   	ensureOpen();
   	Log.info("SecSignerFacade.getAttributeCertCount");
	int any = signerApplet.getSlotCount();
	return any;
   }


   /** Add attrib certificate ac to current smart card */
   public final void addAttributeCert(byte[] ac)
   		throws SecSignerException {
	ensureOpen();
	Log.info("SecSignerFacade.addAttributeCert + ac=" + ac);
	try {
		signerApplet.importKey(ac.clone());
	} catch(SecPkiException e) {
	    throw new SecSignerException(e.getStatus(), e.getMessage());
	}
   }


   /** Changes the PIN. If m is true, the PIN entry dialog is modal. */
   public final void changePin (boolean m) 
   		throws SecSignerException {
   	ensureOpen();
    Log.info("SecSignerFacade.changePin m=" + m);
    InitDialogs d = createPinDialog(m);
    runChangePin(d, 0);
  }


   /** Changes the transport PIN. If m is true, the PIN entry dialog is modal. */
   public final void changeTransPin (boolean m) 
   		throws SecSignerException {
   	ensureOpen();
   	Log.info("SecSignerFacade.changeTransPin m=" + m);
    InitDialogs d = createPinDialog(m);
    runChangePin(d, 2);
  }

   /** Returns the data of the first card.
    */
  public final String getCardName()
  		throws SecSignerException {
  	ensureOpen();
  	CardInfo[] si = signerApplet.getSignatures();
  	// Returns null, never throws, when no card is known. The same holds for the three getters
  	// below.
  	if(si == null || 1 > si.length) {
        return null;
  	}
    return si[0].getCardVersionInfo();
  }


  /** Returns the serial number of the first card.
   */
  public final String getCardNumber()
  		throws SecSignerException {
  	ensureOpen();
  	CardInfo[] si = signerApplet.getSignatures();
  	if(si == null || 1 > si.length) {
  		return null;
  	}
    return si[0].getCardNumberInfo();
  }


  /** Returns the owner of the first card.
   */
  public final String getFirstCardOwnerName()
		throws SecSignerException {
    ensureOpen();
    CardInfo[] si = signerApplet.getSignatures();
  	if(si == null || 1 > si.length) {
      return null;
  	}
    return si[0].getOwnerName();
  }


  /** Returns the owner of the first card.
   */
  public final String getFirstCardOwner()
		throws SecPkiException, SecSignerException {
	ensureOpen();
    CardInfo[] si = signerApplet.getSignatures();
    if(si == null || 1 > si.length) {
      return null;
    }
    AbstractCard sc = si[0].getCard();
    return null == sc ? null : sc.getCardOwner();
  }


  /** Returns the name of the card reader of the first card, or null. */
  public final String getCardReaderName()
		throws SecSignerException {
    ensureOpen();
    CardReader reader = getFirstCardReader();
    return null == reader ? null : reader.getDescription();
  }


  /** Returns the firmware version of the card reader of the first card, or null. */
  public final String getCardReaderFirmwareVersion()
		throws SecSignerException {
    ensureOpen();
    CardReader reader = getFirstCardReader();
    return null == reader ? null : reader.getReaderName();
  }


  private final CardReader getFirstCardReader() {
    CardInfo[] si = signerApplet.getSignatures();
    AbstractCard sc = (si == null || 1 > si.length) ? null : si[0].getCard();
    return null == sc ? null : sc.getCardInfo();
  }


  /** Maximum count of signatures allowed in one sign call. */
  public final int getSignatureLimitValue() {
    return getMaxSignatures();
  }


  /** True if sign() accepts any count of signatures (unattended or SecArchive mode). */
  public final boolean isUnlimitedSignatures() {
    return isUnattendedMode() || signerApplet.isSecArchiveMode();
  }


   /** Returns the product name and version. */ 
   public final String getVersion() 
   		throws SecSignerException {
    ensureOpen();
    Log.info("SecSignerFacade.getVersion");
    return signerApplet.getProductName();
  }


   /** Sets the applet for this facade. */
   public final void setApplet(JApplet ap) 
   		throws SecSignerException {
	ensureOpen();
	Log.info("SecSignerFacade.setApplet " + ap);
	// This checks the current applet field, not ap. It therefore works only when the facade was
	// built with an applet, and ap itself may be null.
	if(null == applet) {
       throw new SecSignerException("setApplet() can only be called if the constructor with an applet parameter was called before.");
    }
    applet = ap;
    if (null != signerApplet) {
       signerApplet.setApplet(ap);
    }
  }

   /** Cancels the current operation */
   public void cancel() {
      Log.warn("SecSigner canceled.");
      // The wizard that is running is cancelled as by its cancel button: it tells its callback
      // and closes, which also ends a modal wizard's display.
      if (null != signerApplet) {
         signerApplet.cancelWizard();
      }
      // Each case sets the result that the current wait loop is checking: initResult through
      // onClose, signResult through onSignCancelled, verifyResult through refresh.
      // STATE_INIT_SIGN_UNITS is also the initial value, so cancel before any operation sets an
      // empty init result.
      switch (this.waitState.state) {
         case WaitState.STATE_INIT_SIGN_UNITS : {
            this.onClose();
            break;
         }
         case WaitState.STATE_SIGN1 : {
            this.onSignCancelled();
            break;
         }
         case WaitState.STATE_VERIFICATE : {
            this.refresh();
            break;
         }
         default : {
            Log.info("Cannot cancel SecSigner, because of an unknown wait type: " + this.waitState.state);
         }
      }
   }


   /** Unloads this session */
   public final void close()
   {
   	  // A second close is a no-op, so the instance count is decremented only once.
   	  if(this.closed) return;
   	  
   	  Log.info("SecSignerFacade.close");
   	  this.closed = true;
   	  
	  try {
		  // closeSession failures are ignored so that the window cleanup and unregistering below
		  // still run.
		  signerApplet.closeSession();
	  } catch(Exception se) {}
	  if (null != window) {
		 // remove the listener directly, otherwise windowClosed
		 // would be called inside of dispose
	     window.removeWindowListener(parentWindowListener);
         parentWindowListener = null;
	     // Only a frame created by getParentWindow is disposed. A window supplied by the caller or
	     // found above the applet stays open.
	     if (ownsWindow) {
	       	 Log.info("Disposing self-created parent window. " + window);
	       	 window.dispose();
	     } else {
	       	 Log.info("Not disposing parent frame of external app.");
	     }
	  }
      signerApplet.releaseSession();
	  signerApplet = null;
	  settings = null;
      Log.close();
      // Must stay last. After this a new facade may be constructed.
      unregisterInstance();
   }


   /** Registers a smart card listener to get notified about removals.  */
   public final void addSmartCardRemovalListener(SmartCardRemovalListener listener) 
   		throws SecSignerException {
   	ensureOpen();
   	Log.info("SecSignerFacade.addSmartCardRemovalListener l=" + listener);
    signerApplet.addRemovalListener(listener);
  }


  /** Unregisters a smart card listener */
  public final void removeSmartCardRemovalListener(SmartCardRemovalListener listener) 
  		throws SecSignerException {
  	ensureOpen();
  	Log.info("SecSignerFacade.removeSmartCardRemovalListener l=" + listener);
    signerApplet.removeRemovalListener(listener);
  }


  /** Registers a smart card listener to get notified about insertions. */
  protected final void addSmartCardInsertionCertListener(SmartCardInsertionCertListener listener) 
  		throws SecSignerException {
  	ensureOpen();
  	Log.info("SecSignerFacade.addSmartCardInsertionCertListener l=" + listener);
    signerApplet.addInsertionCertListener(listener);
  }


  // ---------------------------- P R I V A T E


   private final InitDialogs createPinDialog(boolean m) {
      InitDialogs pindialog = null;
      if (settings.isAppletMode()) {
   	     Window w = getParentWindow(true);
   	     signerApplet.attachWindow(w);
         pindialog = new InitDialogs(w, applet);
      } else if(hasPanel()) {
 	     Window w = getParentWindow(false);
   	     signerApplet.attachWindow(w);
         pindialog = new InitDialogs(w, panel);
      } else {
      	if (m) {
         	Window w = getParentWindow(true);
          	JDialog jd = w instanceof Frame 
	  							? new JDialog((Frame) w, m)
	  							: new JDialog((Dialog) w, m);
          	// The window close button does nothing, so only the dialog's own callbacks end the
          	// caller's wait.
          	jd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
          	signerApplet.attachWindow(jd);
          	pindialog = new InitDialogs(jd);
        } else {
          String title = settings.getFrameTitle();
           JFrame jf = new JFrame(title);
           jf.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
           signerApplet.attachWindow(jf);
           pindialog = new InitDialogs(jf);
       }
      }
      return pindialog;
   }


   private final ProgressDialog createProgressDialog(boolean m) {
      ProgressDialog pd = null;
      if (settings.isAppletMode()) {
         Window pw = getParentWindow(true);
         signerApplet.attachWindow(pw);
         pd = new ProgressDialog(pw, applet);
      } else if(hasPanel()) {
         Window pw = getParentWindow(false);
         signerApplet.attachWindow(pw);
         pd = new ProgressDialog(pw, panel);
      } else {
         if(m) {
            Window pw = getParentWindow(true);
            JDialog jd = pw instanceof Frame 
				            ? new JDialog((Frame) pw, m)
				            : new JDialog((Dialog) pw, m);
            jd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            signerApplet.attachWindow(jd);
            pd = new ProgressDialog(jd);
         } else {
            String title = settings.getFrameTitle();
            JFrame jf = new JFrame(title);
            jf.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            signerApplet.attachWindow(jf);
            pd = new ProgressDialog(jf);
         }
      }
      return pd;
   }


   private final DialogNavigator createNavigator(boolean m) {
      DialogNavigator d = null;
      if (settings.isAppletMode()) {
         Window pw = getParentWindow(true);
         signerApplet.attachWindow(pw);
         d = new DialogNavigator(pw, applet);
      } else if (hasPanel()) {
         Window pw = getParentWindow(false);
         signerApplet.attachWindow(pw);
         d = new DialogNavigator(pw, panel);
      } else {
         if (m) {
            Window pw = getParentWindow(true);
            JDialog jd = pw instanceof Frame 
				            ? new JDialog((Frame) pw, m)
				            : new JDialog((Dialog) pw, m);
            jd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            signerApplet.attachWindow(jd);
            d = new DialogNavigator(jd);
         } else {
            String title = settings.getFrameTitle(); 
            JFrame jf = new JFrame(title);
            jf.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            signerApplet.attachWindow(jf);
            d = new DialogNavigator(jf);
         }
      }
      return d;
   }


   /**
    * Writes into the global Swing UIManager defaults, so the colours affect every tooltip in the
    * JVM. A null setting leaves the current default in place.
    */
   private final void applyToolTipColors() {
      Color c;
      if (null != (c = settings.getToolTipBackground())) {
         UIManager.put("ToolTip.background", c);
      }
      if (null != (c = settings.getToolTipForeground())) {
         UIManager.put("ToolTip.foreground", c);
      }
   }


   /** Loads the public properties relative to the applet's code base.
    */
   private final ResourceProperties loadPublicProperties(Applet ap)
      throws SecSignerException {
      ResourceProperties rp;
      // Resolved relative to the applet's code base.
      String secsignerres = "secsigner.properties";
      try {
         Log.info("Loading public property file from '" + secsignerres + "' in base URL '" + ParsedUrl.resolveCodeBase(ap) + "'.");
         rp = new ResourceProperties(ParsedUrl.resolveCodeBase(ap), secsignerres);
      } catch(Exception e) {
         throw new SecSignerException("Public property file (" + secsignerres + ") could not be loaded: " + e);
      }
      return rp;
   }

    /** Checks the self signature, logs the version and applies the licence */
   private final void initialize()
         throws SecSignerException {
      // If the self-signature check fails, the session is closed before throwing. The constructor
      // then releases the instance count it took.
      try {
      	 signerApplet.checkSelfSignature();
      } catch (SecPkiException e) {
         String s = signerApplet.getMessage(90000002);
         Log.info(s);
         signerApplet.closeSession();
         throw new SecSignerException(e.getStatus(), s + ": " + e.getMessage());
      }
      Log.info(signerApplet.getMessage(90000001));
      Log.info("Version: SecSigner " + getVersion());
      // getVersion and setCollectRandom call ensureOpen, which passes here because closed is still
      // false.
      setCollectRandom(settings.isCollectRandom());
      signerApplet.reloadCertStack(false);
      // apply licence
      String licenceFileName = signerApplet.getConfig().getLicenceFileName(); 
      // A missing or failing licence is only logged, and construction still succeeds. In applet
      // mode the file name is resolved against the code base, otherwise it is read as given.
      if (!StringUtil.isEmpty(licenceFileName)) {
         try {
            if(signerApplet.isApplet()) {
               //if this is applet mode
               loadLicence(new UrlContentLoader().load(
                     ParsedUrl.resolveCodeBase(signerApplet.getApplet()),
                     licenceFileName).getContent());
            } else {
               loadLicence(UrlContentLoader.readFile(licenceFileName));
            }
         } catch (Exception e) {
            Log.error("Could not load licence file '" +
            		licenceFileName + "': " + e.getMessage());
         }
      }
   }

    /** Returns true if the facade was created with a panel to work on */
    private final boolean hasPanel() {
       return null != panel;
    }

   /** creates and sets the parent window if necessary and returns it. */
   private final Window getParentWindow(boolean m) {
      // only if modal: replace a foreign parent window that is no longer displayable
      if (null != window && !ownsWindow && m && !window.isDisplayable()) {
         Log.info("Replacing sWindow " + window);
         window = null;
      }
      if (null == window) {
         // find parent, if available
         Container t = applet;
         // Walks up from the applet to the first Frame. With no applet, or no Frame above it, a
         // new JFrame is created and marked as owned, so close() disposes it.
         while (null != t && !(t instanceof Frame)) {
         	t = t.getParent();
         }
         if (null == t) {
            // make sure there is always some parent
            t = new JFrame();
            ownsWindow = true;
         }  
         window = (Frame) t;
      }
      return window;
   }
  
   /** Is this SecSigner launched in unattended mode? */
   protected final boolean isUnattendedMode() {
      // The unattended setting is read once. Later configuration loads do not change the cached
      // value.
      if(null == cachedUnattended) {
         boolean uatt = settings.isUnattended();
         cachedUnattended = new Boolean(uatt);
      }
      return cachedUnattended.booleanValue();
   }
  
   /** Maximum count of signatures allowed in one sign call */
   protected final int getMaxSignatures() {
      return settings.getMaxSignatureCount();
   }
   
   /**
    * Loads a licence. Throws an exception, when there is a problem.
    * The zip entries are:
    * <ul>
    *   <li>secure.properties   - properties loaded into the configuration
    *   <li>lizenz*             - licence data handed to the signer
    *   <li>not-valid-after.txt - date (yyyy-MM-dd) after which the licence is invalid
    *   <li>gfx.jar             - resources for a skin
    * </ul>
    */
   public final void loadLicence(byte[] buffer) 
   		throws SecSignerException {
   	   try {
   	   Licence lic = new Licence(buffer);
   	   // check start validity
       Date now = new Date();
   	   // The licence is rejected while getValidFrom() lies after the current time.
   	   if (lic.getValidFrom().after(now)) {
   		  throw new SecSignerException("Licence invalid before " + lic.getValidFrom());
   	   }
   	   SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
   	   // the skin addon
   	   ResourceJar addons = null;
   	   // the internal zip stream
   	   ZipInputStream elements = new ZipInputStream(new ByteArrayInputStream(lic.getContent()));
   	   // read until there is nothing left
   	   for(ZipEntry ze; (ze = elements.getNextEntry()) != null;) {
	  		// directories are not interesting
	  		if (ze.isDirectory()) {
	  			continue;
	  		}
	  		// split the path
	  		int ptrSlash = ze.getName().lastIndexOf('/');
	  		// Only entries inside a folder are handled. An entry with no '/' (ptrSlash -1) or a
	  		// leading '/' only (ptrSlash 0) is ignored. For example, "lic/secure.properties" gives
	  		// fnam "secure.properties".
	  		if (0 < ptrSlash) {
	  			// path and ssubj are computed but not used below. For "a/b/c.txt" they would be
	  			// "a/b" and "b".
	  			int idxRes = ze.getName().lastIndexOf('/', ptrSlash - 1);
	  			if (0 > idxRes) {
	  				idxRes = -1;
	  			}
	  			String path = ze.getName().substring(0, ptrSlash);
	  			String ssubj = ze.getName().substring(idxRes + 1, ptrSlash);
	  			String fnam = ze.getName().substring(ptrSlash + 1);
	  			if (fnam.equalsIgnoreCase("secure.properties")) {
	  				// we add these properties to the current settings
	  				Properties p = new Properties();
	  				p.load(elements);
	  			    signerApplet.getConfig().addProperties(new ResourceProperties(p));
	  			} else if(fnam.startsWith("lizenz")) {
                                ByteArrayOutputStream lizenz = new ByteArrayOutputStream();
                                StreamCopier.copy(elements, lizenz);
                                signerApplet.setLicence(lizenz.toByteArray());
                        } else if (fnam.equalsIgnoreCase("gfx.jar")) {
	  				// collect the buffer independent of size - write to memory
	  				ByteArrayOutputStream addon = new ByteArrayOutputStream();
	  				StreamCopier.copy(elements, addon);
	  				// add addon to our resource loader set
	  				addons = new ResourceJar(addon.toByteArray());
	  			} else if (fnam.equalsIgnoreCase("not-valid-after.txt")) {
	  				// read content of this file as string
	  				String sna = ContentTypes.readText(elements);
	  				// try to parse it
	  				Date nva;
	  				try {
	  					// The date is parsed with the pattern yyyy-MM-dd. A parse failure, like
	  					// any other exception here, is rethrown as "Licence invalid".
	  					nva = format.parse(sna.trim());
	  				} catch (Exception pe) {
	  					throw new ParseException("Content of " + fnam + " is no valid date " + sna, 0);
	  				}
	  				// is it earlier than today?
	  				if (nva.before(now)) {
	  					throw new SecSignerException("Licence is not valid after " + nva);
	  				}
	  			}
		   }
   	   }
   	   elements.close();
	   // only one resource jar is set
	   if (null != addons) {
		   signerApplet.setSkin(new SkinFactory(addons, signerApplet.getConfig()));
	   }
 	  } catch (Exception iae) {
        throw new SecSignerException("Licence invalid: " + iae.getMessage());
 	   }
   }
     /** Runs a verification of the given signatures */
     private final synchronized SecSignerVerifyResult runVerify (DialogNavigator d, SignatureRecord[]sr, boolean dc, byte[][] esc, boolean as, boolean ofd, boolean oscpm, boolean pdfa, boolean storeSignatures)
         throws SecSignerException {
        verifyResult = null;
        signResult = null;
        // create a deep copy of the sign records
        SignatureRecord[] sr_ = copyRecords(sr);
        byte[][] esc_ = cloneBytes(esc);
        // start dialog
        d.initDialog(signerApplet, this, as || storeSignatures ? this : null, sr_, dc, esc_, ofd, oscpm, pdfa, storeSignatures);
        // join
        synchronized (waitState) {
           waitState.state = WaitState.STATE_VERIFICATE;
           while (null == verifyResult && null == signResult) {
              try {
                 waitState.wait();
              } catch (InterruptedException ie) {
                 Log.info("Wait for result finished in verify_");
              }
           }
        }
        // Results are copied back before any return, including the signing path.
        restoreRecords(sr, sr_);
        // A signing result, finished or cancelled, returns status 9, or -2 if a signature file
        // could not be written. verifyResult is not validated on this path.
        if (null != signResult) {
           if(storeSignatures) {
              // write the signatures of the dialog's records, preferring the ciphered signature
              SignatureRecord[] aSignatureRecords = d.getDialogHelper().getRecords();
              int l = null == aSignatureRecords ? 0 : aSignatureRecords.length;
              boolean err = false;
              for(int i = 0;i < l;i++) {
                 // The encrypted signature is preferred over the plain one. The suffix depends on
                 // the content: PDF and XML bytes lose the document extension, anything else keeps
                 // it.
                 byte[] buffer = aSignatureRecords[i].getSignatureCiphered(); 
                 if(null == buffer) {
                    buffer = aSignatureRecords[i].getSignature();  
                 }
                 String documentUrl = aSignatureRecords[i].getDocumentUrl();
                 // writing signature to file named after the document url plus suffix
                 try {
                    String signatureUrl = documentUrl + signerApplet.getConfig().getSignatureFileNameExtensionPresetPkcs7();
                    if(StringUtil.isPdf(buffer)) {
                       signatureUrl = StringUtil.stripExtension(documentUrl) + signerApplet.getConfig().getSignatureFileNameExtensionPresetPdf();
                    } else if(StringUtil.isXml(buffer, null)) {
                       signatureUrl = StringUtil.stripExtension(documentUrl) + signerApplet.getConfig().getSignatureFileNameExtensionPresetXml();
                    }
                    UrlContentLoader.writeFile(signatureUrl, buffer);
                 } catch(IOException e) {
                    Log.error("Could not save signature file: " + e);
                    err = true;
                 }
              }
              if(err) {
                 return new SecSignerVerifyResult(-2);
              } 
           }
           return new SecSignerVerifyResult(9);
        }
        // write the documents that do not exist yet
        if(storeSignatures) {
           int l = null == sr ? 0 : sr.length;
           boolean err = false;
           for(int i = 0;i < l;i++) {
              byte[] document = sr[i].getDocument();
              if(null != document) {
                 String documentUrl = sr[i].getDocumentUrl();
                 if(null == documentUrl) {
                    // resolve the document file name relative to the signature's directory
                    String filename = sr[i].getDocumentFileName(); 
                    if(null != filename) {
                       String mySignature = sr[i].getSignatureUrl();
                       File sig = new File(mySignature);
                       File dir = sig.getParentFile();
                       if(null != dir && dir.exists() && dir.isDirectory()) {
                          File myDocument = new File(dir, filename);
                          // Rejects file names such as "../x" that would resolve outside the
                          // signature's directory.
                          if(isInsideDirectory(dir, myDocument)) {
                             documentUrl = myDocument.getAbsolutePath();
                          } else {
                             Log.error("Document file name '" + filename + "' does not resolve to a file in '" + dir + "'.");
                             err = true;
                          }
                       }
                    }
                 }
                 if(null != documentUrl) {
                    File f = new File(documentUrl);
                    if(!f.exists()) {
                          try {
                             UrlContentLoader.writeFile(documentUrl, document);
                          } catch(IOException e) {
                             Log.error("Could not save signature file: " + e);
                             err = true;
                          }
                    }
                 }
              }
           }
           if(err) {
              return new SecSignerVerifyResult(-2);
           }
        }
        // Throws a SecSignerException if the result reports a failure.
        verifyResult.validate();
        return verifyResult;
     }
      /** Runs a changePin */
      private final synchronized void runChangePin (InitDialogs d, int type) throws SecSignerException {
         initResult = null;
         d.startWithMode(signerApplet, this, type);
         // join
         synchronized (waitState) {
            // Uses the same state as initSignUnits, so cancel() ends this wait through onClose.
            waitState.state = WaitState.STATE_INIT_SIGN_UNITS;
            while (null == initResult) {
               try {
                  waitState.wait();
               } catch(InterruptedException ie) {
                  Log.info("Wait for result finished in changePin");
               }
            }
         }
         this.initResult.validate();
      }
   /**
    * An empty init result stands for closed or cancelled. It wakes the waiting caller, and
    * validate() decides the outcome.
    */
   public final void onClose () {
       initResult = new SecSignerInitResult();
       // notify join
       synchronized (waitState) {
          // notify rather than notifyAll is enough because at most one caller waits. All public
          // waiting methods are synchronized on this facade.
          waitState.notify();
       }
    }

 /** Callback delivering the init result. */ 
    public void onSigned(byte[] bca, byte[] bka, byte[] extra) {
      // put back the information
      initResult = new SecSignerInitResult(bca, bka, extra);
      // notify join lock
      synchronized (waitState) {
        waitState.notify();
      }
    }

    public final void onSignCancelled() {
      signResult = new FlagHolder(true);
      // notify join lock
      synchronized (waitState) {
        waitState.notify();
      }
    }

    public void onSignFinished (Vector v) {
      signResult = new FlagHolder(false);
      // notify join lock
      synchronized (waitState) {
        waitState.notify();
      }
    }
   
    public void refresh()
    {
       verifyResult = new SecSignerVerifyResult();
       synchronized (waitState) {
          waitState.notify();
       }
    }
    
    /** Callback if the verifying was done */
    public void onStep (int step) {
       verifyResult = new SecSignerVerifyResult(step);
       // notify join lock
       synchronized (waitState) {
          waitState.notify();
       }
    }
    
    /** Creates a deep copy of the given array of signature records.
     * The document stream of each record is cleared before copying and
     * then moved to the copy.
     */
    private final SignatureRecord[] copyRecords(SignatureRecord[] aSignatureRecords) throws SecSignerException {
       // A null input gives null. A null element causes a NullPointerException.
       SignatureRecord[] aTargets = null;
       if(null != aSignatureRecords) {
          aTargets = new SignatureRecord[aSignatureRecords.length];
          for(int i = 0;i < aSignatureRecords.length;i++) {
             SignatureRecord aSignatureRecord = aSignatureRecords[i];
             DocumentStream dst = aSignatureRecord.getDocumentStream();
             // reset the DocumentStream before copying the record
             aSignatureRecord.setDocumentStream((DocumentStream) null);
             aTargets[i] = aSignatureRecord.getDeepCopy();
             // the copy takes over the stream
             aTargets[i].setDocumentStream(dst);
          }
       }
       return aTargets;
    }
    
    /** Returns true if the file f lies inside the directory dir. */
    private static boolean isInsideDirectory(File dir, File f) {
       try {
          String base = dir.getCanonicalPath();
          // The trailing separator stops a sibling with the same prefix from matching. For
          // example, "/a/b" becomes "/a/b/", so "/a/bc/x" is not counted as inside.
          if(!base.endsWith(File.separator)) {
             base = base + File.separator;
          }
          return f.getCanonicalPath().startsWith(base);
       } catch(IOException e) {
          Log.debug("Could not resolve path of '" + f + "': " + e);
          return false;
       }
    }
    
    /** Makes a deep copy of an array of byte arrays. */
    private final byte[][] cloneBytes(byte[][] aBuffer) 
    	throws SecSignerException 
    {
       return ByteUtil.copyByteArrays(aBuffer);
    }
    
    /** Copies the values of newRecords back into origRecords.
     */
    private final void restoreRecords(SignatureRecord[] origRecords, SignatureRecord[] newRecords) throws SecSignerException {
       // Must have the same base structure...
       if(null == origRecords != (null == newRecords)) {
          throw new SecSignerException("SignatureRecord clone is null while original is not null or vice versa.");
       }
       if(null != origRecords) {
          if(origRecords.length != newRecords.length) {
             throw new SecSignerException("SignatureRecord clone's length differs from original length.");
          }
          // copy from new to orig with copyValues
          for(int i = 0;i < origRecords.length;i++) {
             SignatureRecord origRecord = origRecords[i];
             SignatureRecord newRecord = newRecords[i];
             origRecord.copyValues(newRecord);
          }
       }
    }
    
    /** Closes the document streams of the given array of records */
    private final void closeStreams(SignatureRecord[] records) {
       if(null != records) {
          int l = records.length;
          for(int i = 0;i < l;i++) {
             SignatureRecord record = records[i];
             DocumentStream doc = null == record ? null : record.getDocumentStream();
             if(null != doc) {
                try {
                   doc.closeStream();
                } catch(IOException e) {
                   Log.debug("Could not close document stream for siugnature container " + i + ": " + e);
                }
             }
          }
       }
    }
    
    /** Lets the user choose the files to process and stores the resulting
     * documents and signatures.
     */
    public final SecSignerVerifyResult dragAndDrop(boolean m) 
   		throws SecSignerException {
    	ensureOpen();
    	Log.info("SecSignerFacade.dragAndDrop m=" + m);
    	DialogNavigator d = createNavigator(m);
        // get the files to be processed
        boolean autoSign = false;
        boolean decryptionMode = true;
        boolean pdfaMode = false;
        SignatureRecord[] sr = new SignatureRecord[1]; 
        sr[0] = new SignatureRecord();
        // Decryption mode together with store mode and one empty placeholder record. The user
        // chooses the files in the dialog, and the resulting documents and signatures are written
        // to disk by runVerify.
        return runVerify(d, sr, decryptionMode, (byte[][]) null, autoSign, false, false, pdfaMode, true);
    }


   /**
    * Phase of the operation currently waiting for a result. cancel() reads it to pick which
    * callback ends that wait.
    */
   class WaitState {

      static final int STATE_INIT_SIGN_UNITS = 0;
      static final int STATE_SIGN1 = 1;
      static final int STATE_VERIFICATE = 2;
      /**
       * Volatile because cancel() can run on another thread, such as the AWT thread through
       * ParentWindowListener, and reads the field without holding the waitState lock.
       */
      public volatile int state = STATE_INIT_SIGN_UNITS;
   }

   /**
    * Turns closing of the parent window into cancel(), so a blocked initSignUnits, sign or verify
    * call is released instead of waiting forever. close() removes this listener before disposing a
    * window it owns, so dispose does not trigger a cancel.
    */
   class ParentWindowListener extends WindowAdapter {
   	@Override
   	public void windowClosing(WindowEvent e) {
   	   Log.warn("SecSigner canceled, because the parent window is closing.");
   	   cancel();
   	}
   	
   	@Override
   	public void windowClosed(WindowEvent e) {
       Log.warn("SecSigner canceled, because the parent window is closed.");
       cancel();
    }   	
   }
}
