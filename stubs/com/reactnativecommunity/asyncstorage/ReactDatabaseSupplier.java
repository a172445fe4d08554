/* Stand-in for async-storage's database supplier (an npm-only React Native module): the storage
 * database, whose size limit is kept and applied when it opens. */
package com.reactnativecommunity.asyncstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReactDatabaseSupplier extends SQLiteOpenHelper {
  private static ReactDatabaseSupplier sReactDatabaseSupplierInstance;
  private long mMaximumDatabaseSize = 6L * 1024L * 1024L;

  private ReactDatabaseSupplier(Context context) {
    super(context, "RKStorage", null, 1);
  }

  public static synchronized ReactDatabaseSupplier getInstance(Context context) {
    if (sReactDatabaseSupplierInstance == null) {
      sReactDatabaseSupplierInstance = new ReactDatabaseSupplier(context.getApplicationContext());
    }
    return sReactDatabaseSupplierInstance;
  }

  /**
   * Here the size takes effect only when the database next opens; the library's version also
   * applies it to a database that is already open.
   */
  public synchronized void setMaximumSize(long size) {
    mMaximumDatabaseSize = size;
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    db.setMaximumSize(mMaximumDatabaseSize);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
