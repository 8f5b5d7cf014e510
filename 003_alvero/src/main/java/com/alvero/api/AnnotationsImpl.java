/*
 * Serves Annotations, which reaches it through reflection; each method rejects a null snapshot
 * file and hands the work to AnnotationIo.
 */
package com.alvero.api;

import com.alvero.snapshot.AnnotationIo;

import java.io.File;
import java.io.IOException;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AnnotationsImpl
{
    public static String readAnnotation( File snapshot ) {
        if ( snapshot == null )
            throw new IllegalArgumentException( "Parameter 1 must not be null" );

        return AnnotationIo.read( snapshot );
    }

    public static void writeAnnotation( File snapshot, String annotation ) throws IOException {
        if ( snapshot == null )
            throw new IllegalArgumentException( "Parameter 1 must not be null" );

        // The annotation string is passed on unchecked, null included.
        AnnotationIo.write( snapshot, annotation );
    }

}
