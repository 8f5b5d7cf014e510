/*
 * isLocal reports whether a controller's host ID equals this machine's native host ID, and PID
 * text is the same constant for every pid in demo mode.
 */
package com.alvero.api;

import com.alvero.AgentSettings;
import com.alvero.Natives;

public final class ControllerUtil {
    public static boolean isLocal( ControllerImpl controller ) {
        if ( controller == null )
            throw new IllegalArgumentException( "Parameter 1 must not be null" );

        return controller.getHostID().equals( Natives.getHostID() );
    }

    public static String getPresentablePIDString( int pid ) {
        return ( AgentSettings.isDemo ) ? "3656" : Integer.toString( pid );
    }
}
