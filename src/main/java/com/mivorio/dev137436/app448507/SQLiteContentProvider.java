/*
 * Abstract ContentProvider base whose only state is a private ThreadLocal Boolean, giving each
 * thread its own value.
 */
package com.mivorio.dev137436.app448507;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

    public SQLiteContentProvider() {
        super();
    }

}
