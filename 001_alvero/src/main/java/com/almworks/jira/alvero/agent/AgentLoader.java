/*
 * Loads the agent native library into a JVM process given by pid. loadAgent checks that the pid is
 * numeric and that the binary resolves to a readable file under JIRA home, gets the VirtualMachine
 * class from the system class loader or, failing that, from a class loader over the given JDK's
 * tools.jar, then attaches, loads the agent and detaches. A loader built from a JDK home is cached
 * for later calls with the same or an empty jdkHome, and the loaded flag blocks a second load.
 */
package com.almworks.jira.alvero.agent;

import com.almworks.jira.alvero.Util;
import com.almworks.jira.alvero.AlveroException;
import com.atlassian.jira.config.util.JiraHome;
import com.alvero.api.Controller;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attaches the AlveRo agent to a running JVM through the attach API loaded by reflection.
 */
public class AgentLoader {
  private static final Logger logger = LoggerFactory.getLogger(AgentLoader.class);
  private static final String VIRTUAL_MACHINE = "com.sun.tools.attach.VirtualMachine";
  private static final String[] POSSIBLE_NATIVE_LIB_LOCATIONS = new String[]{
          "jre/bin", "bin", "jre/lib/${os.arch}", "lib/${os.arch}", "jre/lib", "lib"};

  private final JiraHome myJiraHome;

  /**
   * Volatile so isAgentLoaded sees the value set under loadAgent's lock.
   */
  private volatile boolean myAgentLoaded;

  /**
   * Cached tools.jar loader; null until a JDK home had to be used.
   */
  private volatile JDKClassLoader myToolsClassLoader;

  public AgentLoader(JiraHome jiraHome) {
    myJiraHome = jiraHome;
    try {
      // A Controller that constructs without throwing is taken to mean the agent is already in
      // this JVM.
      new Controller();
      myAgentLoaded = true;
    } catch (Exception e) {
      myAgentLoaded = false;
    }
  }

  public String toString() {
    return "AlveRo Agent Loader";
  }

  public boolean isAgentLoaded() {
    return myAgentLoaded;
  }

  /**
   * Synchronized so two callers cannot both pass the loaded check and attach twice; every
   * validation failure throws before any attach.
   */
  public synchronized void loadAgent(String pid, String options, String binary, String jdkHome) throws AlveroException {
    if (myAgentLoaded)
      throw new AlveroException(new IllegalStateException("agent already loaded"));

    verifyNumber("pid", pid);
    // The binary is given relative to JIRA home, as AgentDefaults.getDefaultBinaryPath produces
    // it.
    verifyFileInHome("binary", binary);
    logger.warn("----> " + this + ":\n" + "Loading AlveRo Profiling Agent\n"
      + "   PID: " + pid + "\n"
      + "   Options: " + options + "\n"
      + "   Binary: " + binary + "\n"
      + "   JDK Home: " + jdkHome);
    Class<?> vmClass = loadTools(jdkHome);
    loadAgent(vmClass, pid, options, binary);
    myAgentLoaded = true;
    logger.warn(this + " loaded AlveRo Profiling Agent");
  }

  private void verifyNumber(String name, String value) throws AlveroException {
    if (value == null || value.length() == 0)
      illegalArgument(name, value, "empty");
    try {
      Integer.parseInt(value);
    } catch (NumberFormatException e) {
      illegalArgument(name, value, "Cannot parse");
    }
  }

  private void verifyFileInHome(String name, String value) throws AlveroException {
    if (value == null || value.length() == 0)
      illegalArgument(name, value, "empty");
    File file = new File(myJiraHome.getHome(), value);
    try {
      String homePath = myJiraHome.getHome().getCanonicalPath();
      // The trailing separator stops a sibling such as /srv/jira-old from passing the prefix test
      // for home /srv/jira; canonical paths also resolve any .. segments in the value.
      if (!homePath.endsWith(File.separator))
        homePath = homePath + File.separator;
      String filePath = file.getCanonicalPath();
      if (!filePath.startsWith(homePath))
        illegalArgument(name, value, "Not under JIRA Home");
    } catch (IOException e) {
      throw new AlveroException(e);
    }
    verifyFileReadable(file, name, value);
  }

  private static void verifyFileReadable(File file, String name, String value) throws AlveroException {
    if (!file.exists())
      illegalArgument(name, value, "Does not exist");
    if (!file.isFile())
      illegalArgument(name, value, "Not a file");
    if (!file.canRead())
      illegalArgument(name, value, "Cannot read");
  }

  /**
   * Always throws, so each call ends the calling method.
   */
  private static void illegalArgument(String name, String value, String message) throws AlveroException {
    throw new AlveroException(new IllegalArgumentException("Illegal value for "
      + name + ": " + value + (message != null ? " (" + message + ")" : "")));
  }

  private Class<?> loadTools(String jdkHome) throws AlveroException {
    ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
    JDKClassLoader toolsLoader = myToolsClassLoader;
    // A cached loader for a different JDK home is dropped and the system loader is tried first
    // again; with an empty jdkHome any cached loader is reused.
    if (!StringUtils.isEmpty(jdkHome) && toolsLoader != null && !jdkHome.equals(toolsLoader.getJdkHome().getPath()))
      toolsLoader = null;
    try {
      Class<?> vmClass = Class.forName(VIRTUAL_MACHINE, true, toolsLoader == null ? systemLoader : toolsLoader);
      if (toolsLoader == null)
        logger.warn(this + ": looks like we're running on a JDK");
      return vmClass;
    } catch (ClassNotFoundException cnfe) {
      // Without a JDK home there is nowhere else to look.
      if (StringUtils.isEmpty(jdkHome))
        throw new AlveroException(cnfe);
      toolsLoader = JDKClassLoader.create(jdkHome, systemLoader);
      final Class<?> vmClass;
      try {
        vmClass = Class.forName(VIRTUAL_MACHINE, true, toolsLoader);
      } catch (ClassNotFoundException e) {
        throw new AlveroException(e);
      }
      // Cached only after the class was actually found through this loader.
      myToolsClassLoader = toolsLoader;
      logger.warn(this + " loaded " + VIRTUAL_MACHINE + " from JDK " + toolsLoader.getJdkHome().getPath());
      return vmClass;
    }
  }

  private static File validateJDKHome(String jdkHome) throws AlveroException {
    File dir = new File(jdkHome);
    if (!dir.isAbsolute())
      illegalArgument("jdkHome", jdkHome, "not an absolute path");
    if (!dir.isDirectory())
      illegalArgument("jdkHome", jdkHome, "not a directory");
    return dir;
  }

  private void loadAgent(Class<?> vmClass, String pid, String options, String binary)
    throws AlveroException
  {
    try {
      // Resolved against JIRA home into the canonical absolute path handed to loadAgentPath.
      binary = new File(myJiraHome.getHome(), binary).getCanonicalPath();
    } catch (IOException e) {
      throw new AlveroException(e);
    }
    Object vm = RMethod.find(vmClass, "attach", String.class).invoke(null, pid);
    try {
      // detach runs in finally so the attachment is released even when loading the agent fails.
      RMethod.find(vmClass, "loadAgentPath", String.class, String.class).invoke(vm, binary, options);
    } finally {
      RMethod.find(vmClass, "detach").invoke(vm);
    }
  }

  private static class RMethod {
    private final Method myMethod;

    private RMethod(Method method) {
      myMethod = method;
    }

    public static RMethod find(Class<?> clazz, String name, Class<?>... params) throws AlveroException {
      try {
        // Public methods, inherited ones included, are tried first; otherwise a method declared on
        // the class itself is made accessible. If neither exists, the first NoSuchMethodException
        // becomes the cause.
        return new RMethod(clazz.getMethod(name, params));
      } catch (NoSuchMethodException e) { //NOSONAR
        try {
          Method method = clazz.getDeclaredMethod(name, params);
          method.setAccessible(true);
          return new RMethod(method);
        } catch (NoSuchMethodException ignored) {
        }
        throw new AlveroException(e);
      } catch (SecurityException e) {
        throw new AlveroException(e);
      }
    }

    public Object invoke(Object obj, Object... args) throws AlveroException {
      try {
        return myMethod.invoke(obj, args);
      } catch (IllegalArgumentException e) {
        throw new AlveroException(e);
      } catch (IllegalAccessException e) {
        throw new AlveroException(e);
      } catch (InvocationTargetException e) {
        // Unwraps so the AlveroException carries the exception thrown by the invoked method
        // itself.
        throw new AlveroException(e.getCause());
      } catch (ExceptionInInitializerError e) {   //NOSONAR (intentionally trying to catch this error)
        throw new AlveroException(e);
      }
    }
  }

  private static class JDKClassLoader extends URLClassLoader {
    private final File myJdkHome;

    private JDKClassLoader(URL[] urls, ClassLoader parent, File jdkHome) {
      super(urls, parent);
      myJdkHome = jdkHome;
      // Holds because create builds the loader only from a path that validateJDKHome checked as
      // absolute.
      assert myJdkHome.isAbsolute() : myJdkHome;
    }

    protected String findLibrary(String libname) {
      // Called when classes from tools.jar load a native library; each candidate directory under
      // the JDK home is tried in order and the first readable file wins, e.g. name foo maps to
      // libfoo.so on Linux.
      String fileName = System.mapLibraryName(libname);
      for (String path : POSSIBLE_NATIVE_LIB_LOCATIONS) {
        path = path.replace('/', File.separatorChar);
        path = Util.replaceProperties(path, false);
        // Entries with ${os.arch} are skipped when that property is unset.
        if (path == null)
          continue;
        File lib = new File(new File(myJdkHome, path), fileName);
        if (lib.isFile() && lib.canRead())
          return lib.getAbsolutePath();
      }
      // Returning null lets the JVM fall back to its usual library search path.
      return null;
    }

    public File getJdkHome() {
      return this.myJdkHome;
    }

    public static JDKClassLoader create(String jdkHome, ClassLoader parent) throws AlveroException {
      File dir = validateJDKHome(jdkHome);
      File toolsJar = new File(new File(dir, "lib"), "tools.jar");
      verifyFileReadable(toolsJar, "tools.jar", toolsJar.getPath());
      URL[] urls = {null};
      try {
        urls[0] = toolsJar.toURI().toURL();
      } catch (MalformedURLException e) {
        throw new AlveroException(e);
      }
      return new JDKClassLoader(urls, parent, dir);
    }
  }
}
