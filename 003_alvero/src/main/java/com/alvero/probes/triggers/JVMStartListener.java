package com.alvero.probes.triggers;

/**
 * Fires once, when the agent starts.
 */
@UILabel("JVM Start")
public final class JVMStartListener extends EventListener {
}
