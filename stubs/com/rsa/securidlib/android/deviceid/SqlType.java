// Stand-in for the soft-token library's SqlType (com.rsa soft-token library, not on Maven Central; the
// first commit holds only part of it): the SQLite column types that TokenColumn names.
package com.rsa.securidlib.android.deviceid;

enum SqlType {
    SQL_TEXT("TEXT"),
    SQL_INTEGER("INTEGER"),
    SQL_BLOB("BLOB");

    private final String sqlName;

    SqlType(String sqlName) {
        this.sqlName = sqlName;
    }

    String getSqlName() {
        return sqlName;
    }
}
