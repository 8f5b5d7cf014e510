/*
 * Opens a saved snapshot file and answers per-class object counts and shallow sizes. The
 * constructor checks its arguments, then loads SnapshotImpl by name through a separate class
 * loader and builds it by reflection. Each query finds the same-named method on that object and
 * invokes it, rethrowing the implementation's own exception unwrapped. The loader is created once
 * and shared with Annotations.
 */
package com.alvero.api;

import com.alvero.launch.AgentLocator;
import com.alvero.launch.JarClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class MemorySnapshot {
    public MemorySnapshot( File jpsPath ) throws Exception {
        // Type NONE with a null log, which the checks below allow.
        this( jpsPath, ObfuscatorType.NONE, null );
    }

    public MemorySnapshot( File jspPath, ObfuscatorType obfuscatorType, File obfuscationLog ) throws Exception {
        if ( jspPath == null )
            throw new IllegalArgumentException( "Parameter 1 must not be null" );

        if ( obfuscatorType == null )
            throw new IllegalArgumentException( "Parameter 2 must not be null" );

        if ( !jspPath.isFile() )
            throw new IllegalArgumentException( "not a file: " + jspPath );

        // A log file is required only for a type other than NONE; for any other type, a null,
        // missing or non-file log path throws IllegalArgumentException.
        if ( obfuscatorType != ObfuscatorType.NONE ) {
            if ( obfuscationLog == null )
                throw new IllegalArgumentException( "obfuscationLog cannot be null" );

            if ( !obfuscationLog.exists() )
                throw new IllegalArgumentException( "obfuscation log does not exist: " + obfuscationLog );

            if ( !obfuscationLog.isFile() )
                throw new IllegalArgumentException( "not a file: " + obfuscationLog );
        }

        Constructor<?> c = getImplClass().getConstructor( File.class, ObfuscatorType.class, File.class );
        c.setAccessible( true );
        try
        {
            impl = c.newInstance( jspPath, obfuscatorType, obfuscationLog );
        }
        catch( InvocationTargetException e )
        {
            // The cause is rethrown itself and wrapped in RuntimeException only when it is not an
            // Exception, such as an Error.
            Throwable cause = e.getTargetException();
            if( cause instanceof Exception )
                throw (Exception)cause;
            throw new RuntimeException( cause );
        }
    }

    public int getObjectCount( String className ) throws Exception {
        // The method is looked up by name and parameter types on every call, so renaming it in
        // SnapshotImpl fails at run time with NoSuchMethodException, not at compile time.
        Method m = impl.getClass().getDeclaredMethod( "getObjectCount", String.class );
        m.setAccessible( true );
        try
        {
            return (Integer)m.invoke( impl, className );
        }
        catch( InvocationTargetException e )
        {
            Throwable cause = e.getTargetException();
            if( cause instanceof Exception )
                throw (Exception)cause;
            throw new RuntimeException( cause );
        }
    }

    public long getShallowSize( String className ) throws Exception {
        Method m = impl.getClass().getDeclaredMethod( "getShallowSize", String.class );
        m.setAccessible( true );
        try
        {
            return (Long)m.invoke( impl, className );
        }
        catch( InvocationTargetException e )
        {
            Throwable cause = e.getTargetException();
            if( cause instanceof Exception )
                throw (Exception)cause;
            throw new RuntimeException( cause );
        }
    }

    /**
     * Releases the snapshot's files and memory; the snapshot cannot be used afterwards.
     */
    public void dispose() throws Exception {
        Method m = impl.getClass().getDeclaredMethod( "dispose" );
        m.setAccessible( true );
        try
        {
            m.invoke( impl );
        }
        catch( InvocationTargetException e )
        {
            Throwable cause = e.getTargetException();
            if( cause instanceof Exception )
                throw (Exception)cause;
            throw new RuntimeException( cause );
        }
    }

    private static JarClassLoader implLoader;

    static ClassLoader getImplClassLoader() throws Exception {
        // Created lazily and then cached. An existing JarClassLoader.instance is reused; otherwise
        // a tools class loader is created with JarClassLoader's own loader as parent, and the cast
        // fails unless that result is a JarClassLoader.
        if ( implLoader == null ) {
            if ( JarClassLoader.instance != null ) {
                implLoader = JarClassLoader.instance;
                return implLoader;
            }

            implLoader = (JarClassLoader) AgentLocator.createToolsClassLoader(JarClassLoader.class.getClassLoader());
        }
        return implLoader;
    }

    private static Class<?> getImplClass() throws Exception {
        // initialize=true runs SnapshotImpl's static license block on the first load.
        return Class.forName("com.alvero.api.SnapshotImpl", true, getImplClassLoader());
    }

    private final Object impl;
}
