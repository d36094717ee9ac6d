/*
 * Builds the verification side menu. Four labelled step images are stacked from the top at a fixed
 * width, with heights taken from the configuration, and the navigation is placed below them. The
 * last three labels are registered as the wizard's steps.
 */
package welroren.secsignersigg;

class VerifyMenuPanel extends BasePanel {
	
	private ImageLabel firstButton;
	private ImageLabel secondButton;
	private ImageLabel thirdButton;
	private ImageLabel fourthButton;
	
	protected VerifyMenuPanel(boolean abortable) {
		super(abortable, 0, false, false);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		
		// Initialize
		setLayout(null);
		// Width 206; the height follows the host panel but never goes below 450.
		setSize(206, Math.max(getHost().getPanelHeight(), 450));
		SignerSettings nls = getHost().getApplication().getConfig();
		ComponentFactory lcf = getHost().getApplication().getComponentFactory();
		int controlHeight;
		int top = 0;
		controlHeight = nls.getVerifyStep1Height();
		// The first label has only an off image and no step; the others are numbered 1. to 3.
		firstButton = lcf.createLabelWithIcon("gfx/n_ver_1_off.gif", null, null, 0, getText(91000051), 166, controlHeight);
		firstButton.setBounds(0, top, 166, controlHeight);
		super.contentPanel.add(firstButton);
		top += controlHeight;
		controlHeight = nls.getVerifyStep2Height();
		secondButton = lcf.createLabelWithIcon("gfx/n_ver_2_off.gif", "gfx/n_ver_2_on.gif", null, 1, "1."
				+ getText(91000052), 166, controlHeight);
		secondButton.setBounds(0, top, 166, controlHeight);
		super.contentPanel.add(secondButton);
		top += controlHeight;
		controlHeight = nls.getVerifyStep3Height();
		thirdButton = lcf.createLabelWithIcon("gfx/n_ver_3_off.gif", "gfx/n_ver_3_on.gif", null, 1, "2." + getText(91000053), 166,
				controlHeight);
		thirdButton.setBounds(0, top, 166, controlHeight);
		super.contentPanel.add(thirdButton);
		top += controlHeight;
		controlHeight = nls.getVerifyStep4Height();
		fourthButton = lcf.createLabelWithIcon("gfx/n_ver_4_off.gif", "gfx/n_ver_4_on.gif", null, 2, "3." + getText(91000054), 166,
				controlHeight);
		fourthButton.setBounds(0, top, 166, controlHeight);
		super.contentPanel.add(fourthButton);
		top += controlHeight;
		// The navigation gets the host panel height less 196, plus 10.
		controlHeight = getHost().getPanelHeight() - 196;
		menuBottom = top;
		placeNavigation(controlHeight + 10, top, true);
		// Steps 0 to 2 map to the second, third and fourth labels.
		setStepButton(0, secondButton);
		setStepButton(1, thirdButton);
		setStepButton(2, fourthButton);
	}
	
}
