/*
 * Reads and writes a snapshot file's annotation text by calling the static methods of
 * AnnotationsImpl through reflection. That class is loaded by name through MemorySnapshot's
 * implementation class loader on first use and then cached. An exception thrown inside the target
 * method is unwrapped and rethrown as is. Any other throwable is wrapped in a RuntimeException.
 */
package com.alvero.api;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Annotations
{
    private Annotations() {
    }

    public static String readAnnotation( File snapshot ) throws Exception
    {
        if ( snapshot == null )
            throw new IllegalArgumentException( "Parameter 1 must not be null" );

        Method m = getImplClass().getDeclaredMethod( "readAnnotation", File.class );
        m.setAccessible( true );
        try
        {
            // A null receiver works here because the target method is static in the loaded class.
            return (String) m.invoke( null, snapshot );
        }
        catch( InvocationTargetException e )
        {
            Throwable cause = e.getTargetException();
            if( cause instanceof Exception )
                throw (Exception)cause;
            throw new RuntimeException( cause );
        }
    }

    public static void writeAnnotation( File snapshot, String annotation ) throws Exception
    {
        if ( snapshot == null )
            throw new IllegalArgumentException( "Parameter 1 must not be null" );

        Method m = getImplClass().getDeclaredMethod( "writeAnnotation", File.class, String.class );
        m.setAccessible( true );
        try
        {
            m.invoke( null, snapshot, annotation );
        }
        catch( InvocationTargetException e )
        {
            Throwable cause = e.getTargetException();
            if( cause instanceof Exception )
                throw (Exception)cause;
            throw new RuntimeException( cause );
        }
    }

    // Stays null until the first read or write call, when getImplClass fills it.
    private static Class<?> implClass;

    private static Class<?> getImplClass() throws Exception
    {
        if( implClass == null ) {
            implClass = Class.forName("com.alvero.api.AnnotationsImpl", true, MemorySnapshot.getImplClassLoader() );
        }
        return implClass;
    }
}
