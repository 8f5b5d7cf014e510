/*
 * Holds the five allocation-recording options as public mutable fields, compared by value across
 * all five. The defaults feed Controller's adaptive command, which records every 10th allocation
 * plus any object larger than 1024 * 1024 = 1048576 bytes.
 */
package com.alvero.api;

public final class AllocationRecordingSettings
{
    public boolean myRecordEachEnabled;
    public int myRecordEach;
    public boolean mySizeLimitEnabled;
    public int mySizeLimit;
    public boolean mySampledAllocationRecording;

    public static final int DEFAULT_RECORD_EACH = 10;
    public static final int DEFAULT_SIZE_LIMIT = 1024 * 1024;


    public AllocationRecordingSettings( boolean recordEachEnabled, int recordEach, boolean sizeLimitEnabled, int sizeLimit, boolean sampledAllocationRecording )
    {
        myRecordEachEnabled = recordEachEnabled;
        myRecordEach = recordEach;
        mySizeLimitEnabled = sizeLimitEnabled;
        mySizeLimit = sizeLimit;
        mySampledAllocationRecording = sampledAllocationRecording;
    }

    /**
     * The newer agent's form: a count or limit above zero is enabled, as the trigger action sets it.
     */
    public AllocationRecordingSettings( int recordEach, int sizeLimit )
    {
        // For example (10, 0) gives record-each enabled with 10, the size limit disabled with 0
        // and sampling off; a negative count is disabled in the same way.
        this( recordEach > 0, recordEach, sizeLimit > 0, sizeLimit, false );
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
            return true;

        if( !( o instanceof AllocationRecordingSettings ) )
            return false;

        final AllocationRecordingSettings settings = (AllocationRecordingSettings)o;

        if( mySampledAllocationRecording != settings.mySampledAllocationRecording )
            return false;
        if( myRecordEach != settings.myRecordEach )
            return false;
        if( myRecordEachEnabled != settings.myRecordEachEnabled )
            return false;
        if( mySizeLimit != settings.mySizeLimit )
            return false;
        if( mySizeLimitEnabled != settings.mySizeLimitEnabled )
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // One constant hash for every instance keeps hashCode consistent with equals, whatever the
        // mutable fields hold.
        return 0;
    }
}
