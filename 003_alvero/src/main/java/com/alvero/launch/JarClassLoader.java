/*
 * Class loader that looks in one jar before delegating, with a URLClassLoader over an optional
 * class-path directory as its parent. loadClass sends this loader's own package and four named
 * classes upward and tries the jar first for everything else, through findClass and openEntry. An
 * entry is looked up under its plain name, then with a trailing underscore; that second form is
 * read whole and passed through Natives.decipher1 before use. Each constructor call stores the new
 * loader in the static instance field.
 */
package com.alvero.launch;

import com.alvero.Natives;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class JarClassLoader extends ClassLoader {
  private final ZipFile jarFile;
  
  private final URL jarRootUrl;
  
  /**
   * Overwritten by every constructor call and null before the first, so it refers to the most
   * recent loader.
   */
  public static JarClassLoader instance;
  
  public JarClassLoader(File jar, File classPath, ClassLoader parent) throws IOException {
    // With a null classPath the URLClassLoader has no URLs and only forwards lookups to the given
    // parent.
    super(newUrlClassLoader(classPath, parent));
    if (jar != null) {
      this.jarFile = new ZipFile(jar);
      // Base URL of the form jar:file:/dir/x.jar!/; findResource resolves entry names against it,
      // so "a/b.txt" becomes jar:file:/dir/x.jar!/a/b.txt.
      this.jarRootUrl = new URL("jar", "", -1, jar.toURI().toURL() + "!/");
    } else {
      // With no jar, openEntry and findResource return null, so every lookup falls through to the
      // parent chain.
      this.jarFile = null;
      this.jarRootUrl = null;
    } 
    instance = this;
  }
  
  private static ClassLoader newUrlClassLoader(File classPath, ClassLoader parent) throws MalformedURLException {
    ArrayList<URL> urls = new ArrayList<URL>();
    if (classPath != null) urls.add(classPath.toURI().toURL()); 
    return new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
  }
  
  protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
	String ownPackage;
    if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null"); 
    String ownClassName = getClass().getName();
    // The package is taken from this class's name, e.g. com.alvero.launch; those classes are then
    // delegated, so this loader never defines its own package's classes.
    int dotLoc = ownClassName.lastIndexOf('.');
    if (dotLoc != -1) {
    	ownPackage = ownClassName.substring(0, dotLoc);
    } else {
      ownPackage = ownClassName;
    } 
    if (className.startsWith(ownPackage + '.')) return super.loadClass(className, resolve); 
    // these classes must come from the parent loader
    if (className.equals("com.alvero.api.ObfuscatorType") || 
      className.equals("com.alvero.Main") || 
      className.equals("com.alvero.Natives") || 
      className.equals("com.alvero.clr.CLRNatives")) return super.loadClass(className, resolve); 
    try {
      // Checking loaded classes first matters because defining the same name twice would make
      // defineClass throw a LinkageError.
      Class cls = findLoadedClass(className);
      if (cls == null) cls = findClass(className); 
      if (resolve) resolveClass(cls); 
      return cls;
    } catch (ClassNotFoundException e) {
      // Names absent from the jar fall back to normal parent delegation.
      return super.loadClass(className, resolve);
    } 
  }
  
  /**
   * The whole entry is buffered in 4 KB chunks and the stream is closed even if reading fails; an
   * IOException is rethrown as ClassNotFoundException.
   */
  protected Class findClass(String className) throws ClassNotFoundException {
    if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null"); 
    String entryName = className.replace('.', '/') + ".class";
    InputStream in = openEntry(entryName);
    if (in == null) throw new ClassNotFoundException(className); 
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        byte[] buf = new byte[4096];
        int l;
        while ((l = in.read(buf)) != -1) {
          out.write(buf, 0, l);
        }
      } finally {
        in.close();
      } 
      byte[] data = out.toByteArray();
      return defineClass(className, data, 0, data.length);
    } catch (IOException e) {
      throw new ClassNotFoundException(className, e);
    } 
  }
  
  public URL findResource(String name) {
    if (this.jarFile == null) return null; 
    ZipEntry entry = this.jarFile.getEntry(name);
    if (entry != null) {
        try {
          return new URL(this.jarRootUrl, name);
        } catch (MalformedURLException e) {
          throw new RuntimeException(e);
        } 
    }
    // Only reached when the plain name is absent; the enciphered variant is matched in the same
    // way as in openEntry.
    name = name + "_";
    entry = this.jarFile.getEntry(name);
    if (entry != null) {
        try {
          return new URL(this.jarRootUrl, name);
        } catch (MalformedURLException e) {
          throw new RuntimeException(e);
        } 
    }
    return null;
  }
  
  public InputStream getResourceAsStream(String name) {
    InputStream is = openEntry(name);
    // super.getResourceAsStream goes through the parent chain first and then this findResource.
    if (is == null) return super.getResourceAsStream(name); 
    return is;
  }
  
  /**
   * Yields at most one URL, because the jar is searched for a single entry per name.
   */
  public Enumeration<URL> findResources(String name) {
    ArrayList<URL> urls = new ArrayList<URL>();
    URL url = findResource(name);
    if (url != null) urls.add(url); 
    return Collections.enumeration(urls);
  }
  
  /**
   * Any failure while opening, including a failed decipher, returns null, so callers cannot tell
   * it from an absent entry.
   */
  private InputStream openEntry(String entryName) {
    if (this.jarFile == null) return null; 
    try {
      ZipEntry entry = this.jarFile.getEntry(entryName);
      if (entry != null) return new BufferedInputStream(this.jarFile.getInputStream(entry)); 
      // entries stored with a trailing '_' are enciphered
      entryName = entryName + "_";
      entry = this.jarFile.getEntry(entryName);
      if (entry == null) return null; 
      return new DecipheredStream(new BufferedInputStream(this.jarFile.getInputStream(entry)));
    } catch (Exception e) {
      return null;
    } 
  }
  
  /**
   * Reads the source byte by byte in the constructor, deciphers it once, and serves every read
   * from memory; mark and reset therefore work.
   */
  private static final class DecipheredStream extends InputStream {
    private final InputStream decoded;
    
    public DecipheredStream(InputStream source) throws IOException {
      if (source == null) throw new IllegalArgumentException("Parameter 1 must not be null"); 
      byte[] data;
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = source.read()) != -1;)
          out.write(c); 
        data = out.toByteArray();
      } finally {
        // The source is closed here even when reading fails, so callers must not close it again.
        source.close();
      } 
      data = Natives.decipher1(data);
      this.decoded = new ByteArrayInputStream(data);
    }
    
    public int read() throws IOException {
      return this.decoded.read();
    }
    
    public int read(byte[] bytes, int ofs, int len) throws IOException {
      if (bytes == null) throw new IllegalArgumentException("Parameter 1 must not be null"); 
      return this.decoded.read(bytes, ofs, len);
    }
    
    public long skip(long n) throws IOException {
      return this.decoded.skip(n);
    }
    
    public int available() throws IOException {
      return this.decoded.available();
    }
    
    public void close() throws IOException {
      this.decoded.close();
    }
    
    public synchronized void mark(int readLimit) {
      this.decoded.mark(readLimit);
    }
    
    public synchronized void reset() throws IOException {
      this.decoded.reset();
    }
    
    public boolean markSupported() {
      return this.decoded.markSupported();
    }
  }
}
