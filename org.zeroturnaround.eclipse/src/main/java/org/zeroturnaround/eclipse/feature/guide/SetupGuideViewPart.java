/*
 * Eclipse view part that hosts SetupGuideView inside a scrolled composite and keeps it in step
 * with GuideModel. createPartControl builds the widgets, registers a model listener and reports
 * the open; dispose removes the listener, disposes the view and reports the close. The listener
 * passes its boolean straight to SetupGuideView.refreshView, which picks between the success panel
 * and the step instructions.
 */
package org.zeroturnaround.eclipse.feature.guide;

import com.zeroturnaround.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Wrapper view that wraps the {@link SetupGuideView panel} in a scrolled composite.
 */
public class SetupGuideViewPart extends ViewPart {

  /**
   * Id that OpenSetupGuideHandler uses to find, create, show and close this view.
   */
  public static final String VIEW_PART_ID = "org.zeroturnaround.eclipse.feature.guide.SetupGuideViewPart";
  public static final String COMMAND_ID = "org.zeroturnaround.eclipse.commands.openSetupGuide";
  public static final String HANDLER_ID = "org.zeroturnaround.eclipse.feature.guide.OpenSetupGuideHandler";

  /**
   * Kept in a field so the same listener instance can be removed in dispose.
   */
  private final GuideModel.Listener guideChangeListener = this::refreshView;
  private SetupGuideView setupGuideView;

  @Override
  public void createPartControl(final Composite partParent) {
    partParent.setLayout(new FillLayout());
    partParent.setBackground(UiDataProvider.getBackgroundColor());

    setupGuideView = createScrollableSetupGuideView(partParent);

    // Registered only after setupGuideView is assigned, because refreshView dereferences it.
    GuideModel.getInstance().addListener(guideChangeListener);
    refreshView(false);

    notifyGuideOpened();
  }

  private SetupGuideView createScrollableSetupGuideView(final Composite partParent) {
    ScrolledComposite sc = new ScrolledComposite(partParent, SWT.H_SCROLL | SWT.V_SCROLL);
    sc.setBackground(UiDataProvider.getBackgroundColor());
    sc.setExpandHorizontal(true);
    sc.setExpandVertical(true);

    // Create the SetupGuideView as a child of the scrolled composite
    SetupGuideView setupGuideView = new SetupGuideView(sc);

    sc.setContent(setupGuideView);

    return setupGuideView;
  }

  private void notifyGuideOpened() {
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    // Incremented here and decremented in notifyGuideClosed, pairing each created part with its
    // dispose.
    messenger.incrementOpenCount();
    messenger.guideOpened();
    messenger.setGuideState(SetupGuideMessenger.OverallState.SHOWN);
  }

  private void notifyGuideClosed() {
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    messenger.decrementOpenCount();
    messenger.guideClosed();
    messenger.setGuideState(SetupGuideMessenger.OverallState.CLOSED);
  }

  @Override
  public void setFocus() {
    // Do nothing
  }

  private void refreshView(boolean requestSuccessPanel) {
    setupGuideView.refreshView(requestSuccessPanel);
  }

  @Override
  public void dispose() {
    // The listener is removed first so no model change can refresh a view that is being disposed.
    GuideModel.getInstance().removeListener(guideChangeListener);
    super.dispose();
    setupGuideView.dispose();
    notifyGuideClosed();
  }
}
