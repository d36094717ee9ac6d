package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Starts SecSigner in window mode and runs one job:
 * <pre>
 *   init                    initialise the sign units and print their certificates' sizes
 *   sign FILE...            sign the files; each signature is written to FILE.p7s
 *   verify SIGNATURE [DOC]  verify a signature (of a document)
 *   dragdrop                sign or verify files dropped into the dialog
 *   version                 print the product and version
 * </pre>
 * The system property secsigner.properties names a properties file with the settings.
 */
public class SecSignerLauncher {

    public static void main(String[] args) throws Exception {
        // With no arguments the job is init.
        String job = args.length > 0 ? args[0] : "init";
        Properties props = new Properties();
        String config = System.getProperty("secsigner.properties");
        // Without this system property SecSigner gets empty settings.
        if (null != config) {
            InputStream in = new FileInputStream(config);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }
        // The frame is shown before SecSigner is created and is passed to it as its first
        // argument.
        JFrame frame = new JFrame("SecSigner");
        frame.setSize(300, 80);
        frame.setVisible(true);
        SecSigner signer;
        try {
            signer = new SecSigner(frame, props);
        } catch (SecSignerException e) {
            System.err.println("SecSigner refused to start (status " + e.getStatus() + "): " + e.getMessage());
            frame.dispose();
            System.exit(1);
            // exit does not return; the return lets Java see that signer is assigned after the
            // catch.
            return;
        }
        try {
            if ("init".equals(job)) {
                SecSignerInitResult r = signer.initSignUnits(true);
                System.out.println("signature certificate: "
                        + (null == r.getSigningCert() ? "none" : r.getSigningCert().length + " bytes"));
            } else if ("sign".equals(job)) {
                // For sign, args holds at least the job, so the array has one record per file name
                // and may be empty.
                SignatureRecord[] records = new SignatureRecord[args.length - 1];
                for (int i = 1; i < args.length; i++) {
                    records[i - 1] = new SignatureRecord();
                    records[i - 1].setDocument(UrlContentLoader.readFile(args[i]));
                    records[i - 1].setDocumentFileName(new File(args[i]).getName());
                }
                signer.sign(records, null, null, null, null, true);
                for (int i = 1; i < args.length; i++) {
                    // Signatures are read back from the same records, so sign must have filled
                    // each record's signature.
                    UrlContentLoader.writeFile(args[i] + ".p7s", records[i - 1].getSignature());
                }
            } else if ("verify".equals(job)) {
                SignatureRecord record = new SignatureRecord();
                // Without args[1] this throws ArrayIndexOutOfBoundsException, and the finally
                // still closes signer.
                record.setSignatureUrl(args[1]);
                if (args.length > 2) {
                    record.setDocumentUrl(args[2]);
                }
                SecSignerVerifyResult r = signer.verify(new SignatureRecord[] { record }, null, true, true, true, true);
                System.out.println("verification status: " + r.getStatus());
            } else if ("dragdrop".equals(job)) {
                System.out.println("status: " + signer.dragAndDrop(true).getStatus());
            } else if ("version".equals(job)) {
                System.out.println(signer.getVersion());
            } else {
                System.err.println("Jobs: init, sign FILE..., verify SIGNATURE [DOC], dragdrop, version");
            }
        } finally {
            // The signer is closed and the frame disposed for every job, including unknown jobs
            // and failures.
            signer.close();
            frame.dispose();
        }
    }
}
