/*
 * Runs one pass over every item the data source returns and hands each to the dispatcher. The pass
 * runs inside the task runner, which runs on the executor, so dispatchAll can return before any
 * item is dispatched.
 */
package app.engine;

import app.data.DataSource;
import app.model.Item;
import app.task.TaskRunner;

import java.util.concurrent.Executor;

public class BatchRunner {
  private final Executor executor;
  private final DataSource dataSource;
  private final Dispatcher dispatcher;
  private final TaskRunner taskRunner;

  BatchRunner(Executor executor, DataSource dataSource, Dispatcher dispatcher, TaskRunner taskRunner) {
    this.executor = executor;
    this.dataSource = dataSource;
    this.dispatcher = dispatcher;
    this.taskRunner = taskRunner;
  }

  public void dispatchAll() {
    executor.execute(() -> {
      taskRunner.run(() -> {
        Iterable<Item> items = (Iterable<Item>) dataSource.getItems();
        for (Item item : items) {
          dispatcher.dispatch(item, 1);
        }
        return null;
      });
    });
  }
}
