/*
 * Builds Engine instances from nine suppliers: the Android context, service locator, data source,
 * dispatcher, executor, task runner, two storages and config. get pulls one value from each
 * supplier when it is called and passes them to createEngine, which hands them to the Engine
 * constructor in the same order. The static create method only wraps the suppliers in a new
 * factory, so nothing is built until get runs.
 */
package app.engine;

import app.data.Config;
import app.data.DataSource;
import app.inject.Provider;
import app.locator.ServiceLocator;
import app.storage.Storage;
import app.supply.Supplier;
import app.task.TaskRunner;

import android.content.Context;

import java.util.concurrent.Executor;

public final class EngineFactory implements Provider {
  private final Supplier<Context> contextProvider;
  private final Supplier<ServiceLocator> servicesProvider;
  private final Supplier<DataSource> dataProvider;
  private final Supplier<Dispatcher> dispatcherProvider;
  private final Supplier<Executor> executorProvider;
  private final Supplier<TaskRunner> taskRunnerProvider;
  private final Supplier<Storage> storageProvider;
  /**
   * Has the same type as storageProvider, so swapping the storage and cache constructor arguments
   * would still compile but would put each Storage in the other's slot.
   */
  private final Supplier<Storage> cacheProvider;
  private final Supplier<Config> configProvider;

  public EngineFactory(
      Supplier<Context> context,
      Supplier<ServiceLocator> services,
      Supplier<DataSource> data,
      Supplier<Dispatcher> dispatcher,
      Supplier<Executor> executor,
      Supplier<TaskRunner> taskRunner,
      Supplier<Storage> storage,
      Supplier<Storage> cache,
      Supplier<Config> config) {
    this.contextProvider = context;
    this.servicesProvider = services;
    this.dataProvider = data;
    this.dispatcherProvider = dispatcher;
    this.executorProvider = executor;
    this.taskRunnerProvider = taskRunner;
    this.storageProvider = storage;
    this.cacheProvider = cache;
    this.configProvider = config;
  }

  @Override
  public Engine get() {
    // Builds a new Engine on every call; the suppliers decide whether the parts it gets are new or
    // reused.
    return createEngine(
        contextProvider.get(),
        servicesProvider.get(),
        dataProvider.get(),
        dispatcherProvider.get(),
        executorProvider.get(),
        taskRunnerProvider.get(),
        storageProvider.get(),
        cacheProvider.get(),
        configProvider.get());
  }

  public static EngineFactory create(
      Supplier<Context> context,
      Supplier<ServiceLocator> services,
      Supplier<DataSource> data,
      Supplier<Dispatcher> dispatcher,
      Supplier<Executor> executor,
      Supplier<TaskRunner> taskRunner,
      Supplier<Storage> storage,
      Supplier<Storage> cache,
      Supplier<Config> config) {
    return new EngineFactory(context, services, data, dispatcher, executor, taskRunner, storage, cache, config);
  }

  /**
   * Argument order must match Engine's constructor; storage comes before cache both here and in
   * get.
   */
  public static Engine createEngine(
      Context context,
      ServiceLocator services,
      DataSource data,
      Dispatcher dispatcher,
      Executor executor,
      TaskRunner taskRunner,
      Storage storage,
      Storage cache,
      Config config) {
    return new Engine(context, services, data, dispatcher, executor, taskRunner, storage, cache, config);
  }
}
