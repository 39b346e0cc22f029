package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Stand-in for the product's activation dialog, which is not part of this build: a plain dialog showing the given
 * licensing status. It activates nothing.
 */
public class ActivationDialogNew extends MessageDialog {

  public ActivationDialogNew(Shell parentShell, LicensingStatus licensingStatus) {
    // The status's name appears in the message, where tests look for it. Button index 0 is the
    // only button, CLOSE.
    super(parentShell, "Activation", null, "Licensing status: " + licensingStatus, INFORMATION, 0,
        IDialogConstants.CLOSE_LABEL);
  }
}
