package com.alvero.integration;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Applet target, listed only when getIntegrations is asked for it. Like {@link GenericServer} it has no
 * file to modify (a null description), so enableProfiling and getFileFilter must not be called on it.
 */
public final class AppletTarget extends ServerScriptTarget {
  public AppletTarget() {
    // A null description: there is no file for the user to pick.
    super("_Applet", null);
  }

  @Override
  String getServerKey() {
    // The key differs from the title.
    return "Applet";
  }

  @Override
  public boolean enableProfiling(File file) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FileFilter getFileFilter() {
    throw new UnsupportedOperationException();
  }
}
