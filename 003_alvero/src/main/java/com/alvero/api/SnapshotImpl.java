package com.alvero.api;

import com.alvero.setup.RuntimeSetup;
import com.alvero.snapshot.HeapSnapshot;
import com.alvero.snapshot.ObjectIterator;
import com.alvero.snapshot.SnapshotSource;
import com.alvero.snapshot.heap.HeapInfo;
import com.alvero.snapshot.heap.query.ObjectCountQuery;
import com.alvero.obfuscation.ObfuscationLogReader;
import com.alvero.obfuscation.ObfuscatorKind;
import com.alvero.launch.LicenseKey;
import com.alvero.launch.LicenseManager;

import java.io.File;

public final class SnapshotImpl
{
    public SnapshotImpl( File jpsPath, ObfuscatorType obfuscatorType, File obfuscationLog ) throws Exception {
        if ( obfuscatorType == null )
            throw new IllegalArgumentException( "Parameter 2 must not be null" );
        ObfuscatorKind obfuscatorKind;
        if ( obfuscatorType == ObfuscatorType.NONE )
            obfuscatorKind = ObfuscatorKind.NONE;
        else if ( obfuscatorType == ObfuscatorType.RETRO_GUARD )
            obfuscatorKind = ObfuscatorKind.RETRO_GUARD;
        else if ( obfuscatorType == ObfuscatorType.YGUARD )
            obfuscatorKind = ObfuscatorKind.YGUARD;
        else if ( obfuscatorType == ObfuscatorType.ALLATORI )
            obfuscatorKind = ObfuscatorKind.ALLATORI;
        else if ( obfuscatorType == ObfuscatorType.PROGUARD )
            obfuscatorKind = ObfuscatorKind.PROGUARD;
        else if ( obfuscatorType == ObfuscatorType.ZELIX_KLASSMASTER )
            obfuscatorKind = ObfuscatorKind.ZELIX_KLASSMASTER;
        else
            throw new IllegalArgumentException( "unsupported obfuscatorType: " + obfuscatorType );

        // The reader is built for every kind, NONE included, with the log file as given, which may
        // be null for NONE.
        final ObfuscationLogReader symbolReader = new ObfuscationLogReader( obfuscatorKind, obfuscationLog );
        final SnapshotSource snapshotSource = new SnapshotSource( symbolReader );

        // Runs only when not yet initialized, and always before the HeapSnapshot is opened.
        if ( !RuntimeSetup.isInitialized() )
            RuntimeSetup.initialize();

        this.heapSnapshot = new HeapSnapshot( jpsPath, null, snapshotSource );
    }
   
    public int getObjectCount( String typeName ) throws Exception {
        ObjectCountQuery query = new ObjectCountQuery( "noname", typeName, true );
        query.compile();

        final HeapInfo heapInfo = getHeapInfo();
        
        return query.evaluate( heapInfo ).getCount();
    }

    public long getShallowSize( String typeName ) throws Exception {
        ObjectCountQuery query = new ObjectCountQuery( "noname", typeName, true );
        query.compile();
        
        final HeapInfo heapInfo = getHeapInfo();

        // The shallow size of each matched object is added into a long; when nothing matches, the
        // result is 0.
        long totalSize = 0;
        ObjectIterator it = query.evaluate(heapInfo).iterator();
        while( it.hasNext() )
            totalSize += heapInfo.getShallowSize( it.next() );

        return totalSize;
    }

    private HeapInfo getHeapInfo() throws Exception {
        HeapInfo heapInfo = this.heapSnapshot.getHeapInfo();
        // A snapshot without heap data makes both queries throw this checked Exception instead of
        // returning zero.
        if ( heapInfo == null )
            throw new Exception( "Snapshot does not contain memory heap information" );
        return heapInfo;
    }
    
    public void dispose() {
        this.heapSnapshot.dispose();
    }

    private final HeapSnapshot heapSnapshot;

    static {
        // Runs once, at class initialization. With no active license it searches for a key and
        // activates it; a failed search or a missing key throws RuntimeException, which the JVM
        // reports as ExceptionInInitializerError.
        if ( LicenseManager.getActiveLicense() == null ) {
            LicenseKey licenseKey;
            try {
                licenseKey = LicenseManager.findLicenseKey( false );
            }
            catch( Exception e ) {
                throw new RuntimeException( "No valid license key available", e );
            }
            if ( licenseKey == null )
                throw new RuntimeException( "No valid license key available" );
            else
                LicenseManager.setActiveLicense( licenseKey );
        }
    }

    // Called to ensure that this class and LicenseManager have been initialized.
    public static void ensureActiveLicenseIsSet() {
    }
}
