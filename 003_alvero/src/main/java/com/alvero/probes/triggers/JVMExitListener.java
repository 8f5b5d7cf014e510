package com.alvero.probes.triggers;

/**
 * Fires once, when the JVM exits.
 */
@UILabel("JVM Exit")
public final class JVMExitListener extends EventListener {
}
