/*
 * Builds BatchRunner instances from four suppliers, so getting the executor, data source,
 * dispatcher and task runner is put off until get is called.
 */
package app.engine;

import app.data.DataSource;
import app.inject.Provider;
import app.supply.Supplier;
import app.task.TaskRunner;

import java.util.concurrent.Executor;

public final class BatchRunnerFactory implements Provider {
  private final Supplier<Executor> executorProvider;
  private final Supplier<DataSource> dataSourceProvider;
  private final Supplier<Dispatcher> dispatcherProvider;
  private final Supplier<TaskRunner> taskRunnerProvider;

  public BatchRunnerFactory(
      Supplier<Executor> executor,
      Supplier<DataSource> dataSource,
      Supplier<Dispatcher> dispatcher,
      Supplier<TaskRunner> taskRunner) {
    this.executorProvider = executor;
    this.dataSourceProvider = dataSource;
    this.dispatcherProvider = dispatcher;
    this.taskRunnerProvider = taskRunner;
  }

  @Override
  public BatchRunner get() {
    // Every call asks each supplier again and builds a new runner; whether runners share parts
    // depends on what the suppliers return.
    return createRunner(
        executorProvider.get(),
        dataSourceProvider.get(),
        dispatcherProvider.get(),
        taskRunnerProvider.get());
  }

  public static BatchRunnerFactory create(
      Supplier<Executor> executor,
      Supplier<DataSource> dataSource,
      Supplier<Dispatcher> dispatcher,
      Supplier<TaskRunner> taskRunner) {
    return new BatchRunnerFactory(executor, dataSource, dispatcher, taskRunner);
  }

  /**
   * Static path for callers that already hold the parts; being in the same package lets it reach
   * BatchRunner's package-private constructor.
   */
  public static BatchRunner createRunner(
      Executor executor,
      DataSource dataSource,
      Dispatcher dispatcher,
      TaskRunner taskRunner) {
    return new BatchRunner(executor, dataSource, dispatcher, taskRunner);
  }
}
