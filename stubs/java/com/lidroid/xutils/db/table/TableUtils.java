/* Stand-in for xUtils 2's TableUtils (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.db.table;

public class TableUtils {

    /**
     * The class's full name with '.' turned into '_', e.g. com_example_Foo.
     */
    public static String getTableName(Class<?> entityType) {
        return entityType.getName().replace('.', '_');
    }
}
