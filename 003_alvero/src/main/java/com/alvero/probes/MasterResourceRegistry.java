package com.alvero.probes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Master resource registry
 *
 * @param <T> resource instance
 */
public class MasterResourceRegistry<T> extends ResourceRegistry<T, Object> {
  /**
   * @param resourceName name of resource pool type, e.g. "Apache HTTP connection pool"
   */
  public MasterResourceRegistry(@NotNull Class<?> probeClass,
                                @NotNull String resourceName, String description, String objectNameColumnCaption) {
    // A master has no parent registry.
    super(probeClass, null, resourceName, description, objectNameColumnCaption);
  }

  /**
   * Call on method's entrance.
   *
   * @return key that identifies method invocation, for use in openOnExit
   */
  public long openOnEnter() {
    // The returned key must be passed unchanged to openOnExit for the same invocation.
    return openOnEnterImpl();
  }

  /**
   * Call on method's exit for successful or exceptional return.
   *
   * @param policy          failed event policy for the case when needed opened event is not found
   */
  public void openOnExit(long resourceID, String name, @Nullable T resource, @Nullable Throwable thrownException,
                         @NotNull FailedEventPolicy policy) {
    // Master resources have no parent object, so null fills that position.
    openOnExitImpl(resourceID, name, resource, null, thrownException, policy);
  }
}
