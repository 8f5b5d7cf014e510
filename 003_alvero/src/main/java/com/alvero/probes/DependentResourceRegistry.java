package com.alvero.probes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dependent resource registry for resources which are dependent on pool or session
 *
 * @param <T> data type of the resource instance data
 * @param <P> data type of the master pool
 */
public class DependentResourceRegistry<T, P> extends ResourceRegistry<T, P> {
  /**
   * The registry takes its probe class from the parent, so pool or session resources report under
   * the same probe as their master.
   */
  public DependentResourceRegistry(@NotNull ResourceRegistry<P, ?> parent,
                                   @NotNull String resourceName, String description, String objectNameColumnCaption) {
    super(parent.myProbeClass, parent, resourceName, description, objectNameColumnCaption);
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
  public void openOnExit(long resourceID, String name,
                         @Nullable T resource, @NotNull P parentResource, @Nullable Throwable thrownException,
                         @NotNull FailedEventPolicy policy) {
    // The pool or session object links this resource to its parent.
    openOnExitImpl(resourceID, name, resource, parentResource, thrownException, policy);
  }
}
