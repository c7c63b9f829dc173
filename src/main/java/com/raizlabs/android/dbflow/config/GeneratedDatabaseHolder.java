package com.raizlabs.android.dbflow.config;

/**
 * Registers every database of the app for FlowManager, which loads this class by name.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    new MyDatabaseLokitime_Database(this);
  }
}
