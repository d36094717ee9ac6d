/*
 * Lists the session's time stamp options as radio rows and starts time stamping when one is
 * picked. A daemon SignThread calls requestTimeStamps while the next and finish buttons are
 * hidden. It fills resultList, shows the outcome in the status label, and reveals a report button
 * when the result is not "ok". waitForSign later joins that thread and then either finishes
 * signing or signs everything, depending on timeStamped.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
  The panel that lists the entries to choose from
  and shows the time stamp result.
*/
class SignPanel2 extends BasePanel2 {


private SecSignerApplet context;

private SignerSettings settings;

/**
 * Labels of the time stamp options from the sign context; when they are null, readerCount stays 0
 * and no rows are built.
 */
private String[] readerNames;
private int readerCount = 0;
/**
  True if we have to request a time stamp from a time stamp server.
*/
private boolean timeStamped;
private JPanel listPanel = new JPanel();
private JScrollPane scrollPane = new JScrollPane();
private JRadioButton[] readerButtons;
private JLabel[] readerLabels;
private ImageLabel arrowIcon = new ImageLabel();
private TextLabel statusLabel = new TextLabel();
private JButton showReportButton;
/**
 * Filled by requestTimeStamps on the worker thread and encoded by showSignDialog; a new vector is
 * made for each run.
 */
private Vector resultList;
/**
 * Stays null until an option is selected, and then holds only the most recently started thread.
 */
private SignThread signThread;
private ActionHandler buttonHandler;


public  SignPanel2() {
  super();
}



@Override
public void initialize() {

  context    = getHost().getApplication();
  settings = context.getConfig();
  // Decides the last step of waitForSign: finishSigning when true, signAll when false.
  timeStamped = (null != getSignContext().getEncryptionKeys()) ||
                settings.isTimestampEnabled();
  readerNames = getSignContext().getTimeStampOptionLabels();
  readerCount = (null == readerNames) ? 0 : readerNames.length;

  // readerNames and readerCount are set first because buildUi sizes its arrays and rows from them.
  super.initialize();
  buildUi();
}



private final void buildUi() {

  // With no layout manager, every component is placed by explicit bounds.
  setLayout(null);

  ResourceJar loader = getHost().getApplication().getResourceLoader();
  buttonHandler   = new ActionHandler();
  showReportButton= ButtonFactory.createImageButton("gfx/b_show_report_off.gif",
                                    "gfx/b_show_report_on.gif",
                                    getText(91000021),
                                    132);


  arrowIcon.setBounds(0, 43, 10, 12);
  arrowIcon.setImageSource(loader);
  arrowIcon.setIconName("gfx/pfeil.gif");
  arrowIcon.setVisible(false);
  add(arrowIcon);


  statusLabel.setForeground(super.foregroundColor);
  statusLabel.setText(getText(10070001));
  statusLabel.setFont(labelFont);
  statusLabel.setBounds(21, 41, 382, 18);
  statusLabel.setVisible(false);
  add(statusLabel);

  showReportButton.setLocation(408, 41);
  showReportButton.setVisible(false);
  showReportButton.addActionListener(buttonHandler);
  add(showReportButton);


  scrollPane.setBounds(12, 73, 540, 307);
  add(scrollPane);

  readerLabels = new JLabel[readerCount];
  readerButtons = new JRadioButton[readerCount];

  listPanel.setBackground(Color.white);
  // The panel is 20 px of top margin plus 30 px per row; three options give 20 + 90 = 110 px.
  listPanel.setBounds(0, 0, 530, 20 + (readerCount * 30));
  listPanel.setLayout(null);

  for (int i=0; i < readerCount; i++) {

    readerLabels[i] = new JLabel(readerNames[i]);
    readerLabels[i].setHorizontalAlignment(SwingConstants.LEFT);
    readerLabels[i].setForeground(Color.black);
    readerLabels[i].setFont(textFont);
    // Row i sits at y = 20 + 30i, with the label at x 4 and its radio button at x 420 on the same
    // line.
    readerLabels[i].setBounds(4, 20 + (i*30), 406, 20);
    readerLabels[i].setVisible(true);
    listPanel.add(readerLabels[i]);

    readerButtons[i] = new JRadioButton();
    readerButtons[i].setBackground(Color.white);
    readerButtons[i].setBounds(420, 20 + (i*30), 20, 20);
    readerButtons[i].addActionListener(buttonHandler);
    readerButtons[i].setVisible(true);
    listPanel.add(readerButtons[i]);
  }

  scrollPane.getViewport().add(listPanel);
  scrollPane.revalidate();



  // A single option is selected and started at once, with no click needed.
  if (1 == readerCount) {
    readerButtons[0].setSelected(true);
    selectReader(0);
  }

}



/**
 * Returns the App-Object for document signing.
 */
private final SignatureBatch getSignContext() {
  return (SignatureBatch)super.getSession();
}



private final void selectReader(int index) {

  // When a document path exists, index 0 shows that document and option indices shift down by one.
  // For example, index 2 selects option 1; without a path, index 2 selects option 2.
  int offset = (null == getSignContext().getDocumentPath()) ? 0 : 1;

  if (index < offset) {
    context.showDocument(getSignContext().getDocumentPath(), null);
  } else {
    arrowIcon.setVisible(true);
    statusLabel.setVisible(true);
    // OK and finish come back when requestTimeStamps returns or throws, whether or not the result
    // is "ok".
    super.nextButton.setVisible(false);
    // The buttons are hidden before the thread starts, so they cannot be pressed while time
    // stamping runs.
    finishButton.setVisible(false);

    getSignContext().selectTimeStampOption(index - offset);
    // Each selection starts a fresh thread, and waitForSign joins only the one stored here.
    signThread = new SignThread();
    signThread.start();
  }
}



private class SignThread extends Thread {

  SignThread() {
    // As a daemon, this thread does not keep the JVM running by itself.
    setDaemon(true);
  }

  @Override
  public void run() {

    arrowIcon.setVisible(true);
    statusLabel.setVisible(true);

    try {

      // A fresh vector keeps the results of an earlier run out of this run's report.
      resultList = new Vector();
      String result = getSignContext().requestTimeStamps(resultList);
      // Only "ok", in any letter case, counts as success; any other result reveals the report
      // button and opens a message dialog.
      boolean ok = result.equalsIgnoreCase("ok");
      statusLabel.setText(
        getText(10060007) + " " + result);

      if (!ok) {
        showReportButton.setVisible(true);
        context.getDialogFactory().createMessageDialog(
          getParentWindow(),
          getText(10060007) + " " + result).setVisible(true);
      }

      // Next and finish come back on both the success and failure paths.
      nextButton.setVisible(true);
      finishButton.setVisible(true);

    } catch (SecPkiException e) {
      // On a SecPkiException the buttons are still restored, so the user is not left without them.
      Log.exception(e);
      nextButton.setVisible(true);
      finishButton.setVisible(true);
      context.getDialogFactory().createMessageDialog(
          getParentWindow(),  getText(90000003)  +
          ": " + e.getMessage()).setVisible(true);
    }
  }
}


/**
  Called from BasePanel2. Returns when the signatures are done.
*/
@Override
protected void waitForSign() {

  // With no option chosen, there is no thread to wait for, and signing starts at once.
  if  (null != signThread) {
    boolean waiting = signThread.isAlive();
    while (waiting) {
      try {
        // Waits in 5 s slices, logging each slice the thread is still alive; an interrupt is only
        // logged, and the loop goes on until the thread ends.
        signThread.join(5000L);
      } catch (InterruptedException e) {
        Log.log("Time stamp sign thread has been interrupted: " + e, 0);
      }
      waiting = signThread.isAlive();
      if (waiting) Log.log("Still waiting for time stamp.", 40);
    }
  }

  if (timeStamped) finishSigning();
  else {
       try {
           // An error from signAll is shown to the user rather than thrown to the caller.
           getSignContext().signAll();
       } catch(SecPkiException e){
           context.getDialogFactory().createMessageDialog(
               getParentWindow(), e.getMessage()).setVisible(true);
       }

  }

}



private final void showSignDialog() {
  // The report button only becomes visible after a run has set resultList, so the encoded list
  // comes from the last time stamp request.
  String data = VerificationReportCodec.encodeReports(resultList);
  try {
    // Let user view and print the results.
    String title = getText(91000021);
    Window parent = getParentWindow();
    // Bit 1 enables printing and bit 2 enables saving; with both enabled, flags is 3.
    int flags = 0;
    if (settings.isPrintEnabled()) flags |= 1;
    if (settings.isSaveEnabled()) flags |= 2;
    // The dialog constructor is chosen by the parent's type, because the dialog needs either a
    // JFrame or a JDialog owner.
    DocumentDialog dialog = (parent instanceof JFrame)
            ?new DocumentDialog((JFrame)parent, title,
                            new LoadedContent(data.getBytes("UTF-8"), "UTF-8", null), flags, null)
            :new DocumentDialog((JDialog)parent, title,
                            new LoadedContent(data.getBytes("UTF-8"), "UTF-8", null), flags, null);
    dialog.setPanelEnabled(false);
    dialog.setVisible(true);
  } catch (Exception e) {
    Log.exception(e);
    context.getDialogFactory().createMessageDialog(getParentWindow(),
      getText(90000060) + e.getMessage()).setVisible(true);
  }
}



private class ActionHandler implements ActionListener {

  public void actionPerformed(ActionEvent e) {
    Object eventSource = e.getSource();

    // Matches the event source by identity against each radio button and handles the first match
    // only.
    for (int i=0; i < readerCount; i++) {
      if (eventSource == readerButtons[i]) {

        selectReader(i);
        break;
      }
    }

    // Checked separately, so the report button works even though it is not one of the rows.
    if (eventSource == showReportButton) showSignDialog();

  }
}


}
