/*
 * Builds and shows option dialogs. A string message becomes an HTML component when it starts with
 * "<html>" and a plain text component otherwise, and it is placed beside an optional icon in an
 * OptionsPanel. Each button label becomes an option whose click reports its own index to the panel
 * through choose. The panel is handed to ApplicationWindows, whose int result is passed straight
 * back to the caller. The message, warning and error helpers fix a single "OK" button, a title and
 * an icon.
 */
package com.alvero.util;

import com.alvero.PlatformInfo;
import com.alvero.ui.ApplicationWindows;
import com.alvero.ui.ChoiceEvent;
import com.alvero.ui.ComponentFactory;
import com.alvero.ui.DialogListener;
import com.alvero.ui.HtmlComponents;
import com.alvero.ui.Icons;
import com.alvero.ui.OptionPane;
import com.alvero.ui.Options;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class Dialogs {

  @NotNull
  public static Icon warningIcon() {
    return Icons.WARNING;
  }

  @NotNull
  public static Icon messageIcon() {
    return Icons.MESSAGE;
  }

  @NotNull
  public static Icon plainIcon() {
    return Icons.PLAIN;
  }

  @NotNull
  public static Icon largeIcon() {
    return Icons.LARGE;
  }

  /**
   * @param message string or HTML (if starts with "&lt;html&gt;")
   */
  public static int showDialog(@NotNull String message, @NotNull String title, @NotNull String[] options, int defaultOption, Icon icon) {
    return showDialog(message, title, options, defaultOption, icon, null);
  }

  public static int showDialog(@NotNull String message, @NotNull String title, @NotNull String[] options, int defaultOption, Icon icon, DialogListener listener) {
    JComponent messageComponent;
    // The test is case-sensitive and must match at position zero, so leading whitespace or
    // "<HTML>" falls through to plain text.
    if (message.startsWith("<html>")) {
      messageComponent = HtmlComponents.create(message);
    } else {
      messageComponent = ComponentFactory.createTextComponent(message);
    }
    return showDialog(messageComponent, title, options, defaultOption, icon, listener, false);
  }

  /**
   * closeOnClick is applied to every option, and the result is whatever ApplicationWindows returns
   * for this panel.
   */
  public static int showDialog(@NotNull JComponent messageComponent,
                               @NotNull String title,
                               @NotNull String[] options,
                               int defaultOption,
                               Icon icon,
                               DialogListener listener,
                               final boolean closeOnClick) {
    OptionsPanel optionsPanel = new OptionsPanel(messageComponent, options, defaultOption, icon, listener, closeOnClick);
    return ApplicationWindows.getInstance().showDialog(optionsPanel, title);
  }

  /**
   * Uses the large icon by default.
   */
  public static int showDialog(@NotNull String message, @NotNull String title, @NotNull String[] options, int defaultOption) {
    return showDialog(message, title, options, defaultOption, largeIcon());
  }

  public static void showMessage(@NotNull String message, @NotNull String title) {
    showDialog(message, title, new String[] { "OK" }, 0, messageIcon());
  }

  public static void showMessage(@NotNull String message) {
    // Uses the platform product name as the title.
    showMessage(message, PlatformInfo.PRODUCT_NAME);
  }

  public static void showWarning(@NotNull String message) {
    showDialog(message, PlatformInfo.WARNING_TITLE, new String[] { "OK" }, 0, warningIcon());
  }

  public static void showError(@NotNull String message) {
    showDialog(message, PlatformInfo.ERROR_TITLE, new String[] { "OK" }, 0, plainIcon());
  }

  /**
   * Option pane whose buttons are built from label strings. It keeps the listener so that
   * getListener can return it.
   */
  private static final class OptionsPanel extends OptionPane {
    final DialogListener listener;

    public OptionsPanel(@NotNull JComponent messageComponent,
                        @NotNull final String[] options,
                        int defaultOption,
                        Icon icon,
                        DialogListener listener,
                        final boolean closeOnClick) {
      this.listener = listener;
      Options.Option[] optionObjects = new Options.Option[options.length];
      for (int i = 0; i < options.length; i++) {
        // The loop variable is copied into a final local so that each anonymous option captures
        // its own index.
        final int fi = i;
        Options.Option option = new Options.Option() {
          {
            setCloseOnClick(closeOnClick);
          }

          public void onChoice(@NotNull ChoiceEvent choiceEvent) {
            // Passes this option's position in the labels array, so choosing the second label
            // calls choose(1).
            OptionsPanel.this.choose(fi);
          }
        };
        option.setText(options[i]);
        optionObjects[i] = option;
        // A defaultOption outside 0..options.length-1 marks no option as the default.
        if (i == defaultOption) {
          setDefaultOption(option);
        }
      }
      setOptions(optionObjects);
      // The dialog becomes cancelable only off macOS, and only when no listener was given.
      if (!PlatformInfo.IS_MAC_OS && listener == null) setCancelable(true);
      // Leaves a 15-pixel horizontal gap between the icon column and the message.
      JPanel mainPanel = new JPanel(new BorderLayout(15, 0));
      if (icon != null) {
        JLabel iconLabel = new JLabel(icon);
        // Nesting the label at NORTH of its own BorderLayout keeps the icon at the top of the west
        // column rather than centered beside a tall message.
        Container nw = new Container();
        nw.setLayout(new BorderLayout());
        nw.add(iconLabel, BorderLayout.NORTH);
        mainPanel.add(nw, BorderLayout.WEST);
      }
      mainPanel.add(messageComponent, BorderLayout.CENTER);
      add(mainPanel, BorderLayout.NORTH);
    }

    /**
     * Returns null when the dialog was built without a listener.
     */
    protected DialogListener getListener() {
      return listener;
    }
  }
}
