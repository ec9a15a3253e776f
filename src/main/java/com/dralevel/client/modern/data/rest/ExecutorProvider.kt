package com.dralevel.client.modern.data.rest

import java.util.concurrent.Executor

/**
 * Lets the caller decide where blocking IO work runs.
 */
interface ExecutorProvider {
  /**
   * @return executor for IO-bound operations
   */
  fun ioBound(): Executor
}
