/* Stand-in for xUtils 2's DbUtils (not served by Maven Central), written from the callers. */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores objects in SQLite, one table per class (name from TableUtils.getTableName). The columns
 * are the class's non-static fields of type String, int, long, short, boolean, double, float or
 * their boxes (Java-transient ones only if they are the id), named after the field or its
 * @Column. The id is the @Id field, else a field named "id" or "_id". A table is created on first
 * use. Every SQLite or reflection error is thrown as DbException.
 */
public class DbUtils {
    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, Table> TABLES = new HashMap<Class<?>, Table>();

    private final SQLiteDatabase db;
    private final Set<Class<?>> created = new HashSet<Class<?>>();

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * One instance per database file, opened in the app's database directory.
     */
    public static synchronized DbUtils create(Context context, String dbName) {
        String path = context.getDatabasePath(dbName).getPath();
        DbUtils dbUtils = INSTANCES.get(path);
        if (dbUtils == null) {
            dbUtils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(path, dbUtils);
        }
        return dbUtils;
    }

    public synchronized void createTableIfNotExist(Class<?> entityType) throws DbException {
        if (created.contains(entityType)) {
            return;
        }
        try {
            Table t = table(entityType);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + t.name + "\" (");
            if (t.id != null) {
                sql.append('"').append(t.idName).append("\" ").append(sqlType(t.id.getType()))
                        .append(t.autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            for (int i = 0; i < t.fields.size(); i++) {
                sql.append(i > 0 || t.id != null ? ", \"" : "\"").append(t.names.get(i)).append("\" ")
                        .append(sqlType(t.fields.get(i).getType()));
            }
            db.execSQL(sql.append(')').toString());
            created.add(entityType);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void dropTable(Class<?> entityType) throws DbException {
        try {
            db.execSQL("DROP TABLE IF EXISTS \"" + TableUtils.getTableName(entityType) + "\"");
            created.remove(entityType);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Inserts a new row; an auto-increment id is left to SQLite and not written back.
     */
    public void save(Object entity) throws DbException {
        insert(entity, false, false);
    }

    public void saveAll(List<?> entities) throws DbException {
        if (entities == null) {
            return;
        }
        // This stub always wraps the batch in a transaction. xUtils' DbUtils opens one only after
        // configAllowTransaction(true), and that setting is off by default.
        db.beginTransaction();
        try {
            for (Object entity : entities) {
                save(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts a new row and writes the generated id into the entity's id field.
     */
    public boolean saveBindingId(Object entity) throws DbException {
        return insert(entity, false, true) > 0;
    }

    /**
     * Without an id (null or 0 for an auto-increment one) this inserts and binds the new id;
     * otherwise it replaces the row with that id.
     */
    public void saveOrUpdate(Object entity) throws DbException {
        Table t = table(entity.getClass());
        try {
            Object id = t.id == null ? null : t.id.get(entity);
            boolean noId = id == null || t.autoIncrement && ((Number) id).longValue() == 0;
            insert(entity, !noId, noId);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null) {
            return;
        }
        // As in saveAll, the transaction here is unconditional, unlike xUtils, which skips it
        // unless transactions were allowed.
        db.beginTransaction();
        try {
            for (Object entity : entities) {
                saveOrUpdate(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the entity's values of the named columns (all but the id when none are named) into
     * every row that matches where.
     */
    public void update(Object entity, WhereBuilder where, String... columns) throws DbException {
        Table t = table(entity.getClass());
        createTableIfNotExist(entity.getClass());
        try {
            List<String> names = columns.length > 0 ? java.util.Arrays.asList(columns) : t.names;
            StringBuilder sql = new StringBuilder("UPDATE \"" + t.name + "\" SET ");
            List<Object> args = new ArrayList<Object>();
            for (String name : names) {
                int i = t.names.indexOf(name);
                if (i < 0) {
                    throw new IllegalArgumentException("no column " + name + " in " + t.name);
                }
                sql.append(args.isEmpty() ? "\"" : ", \"").append(name).append("\" = ?");
                args.add(t.fields.get(i).get(entity));
            }
            if (where != null) {
                sql.append(" WHERE ").append(where);
                args.addAll(java.util.Arrays.asList(where.getArgs()));
            }
            execute(sql.toString(), args.toArray(), false);
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        createTableIfNotExist(entityType);
        String sql = "DELETE FROM \"" + TableUtils.getTableName(entityType) + "\"";
        execute(where != null ? sql + " WHERE " + where : sql, where != null ? where.getArgs() : new Object[0], false);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector, "");
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(Selector.from(entityType));
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = query(selector, " LIMIT 1");
        return list.isEmpty() ? null : list.get(0);
    }

    public long count(Selector selector) throws DbException {
        createTableIfNotExist(selector.getEntityType());
        return execute("SELECT COUNT(*) FROM (" + selector + ")", selector.getArgs(), true);
    }

    private long insert(Object entity, boolean replace, boolean bindId) throws DbException {
        Table t = table(entity.getClass());
        createTableIfNotExist(entity.getClass());
        try {
            List<Field> fields = new ArrayList<Field>(t.fields);
            List<String> names = new ArrayList<String>(t.names);
            if (t.id != null && (replace || !t.autoIncrement)) {
                fields.add(t.id);
                names.add(t.idName);
            }
            StringBuilder cols = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            Object[] args = new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                cols.append(i > 0 ? ", \"" : "\"").append(names.get(i)).append('"');
                marks.append(i > 0 ? ", ?" : "?");
                args[i] = fields.get(i).get(entity);
            }
            SQLiteStatement st = db.compileStatement((replace ? "REPLACE" : "INSERT") + " INTO \"" + t.name
                    + "\" (" + cols + ") VALUES (" + marks + ")");
            try {
                bind(st, args);
                long rowId = st.executeInsert();
                if (bindId && rowId > 0 && t.id != null) {
                    Class<?> type = t.id.getType();
                    t.id.set(entity, type == int.class || type == Integer.class ? Integer.valueOf((int) rowId) : Long.valueOf(rowId));
                }
                return rowId;
            } finally {
                st.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Runs an UPDATE/DELETE, or a single-number query when simple is true.
     */
    private long execute(String sql, Object[] args, boolean simple) throws DbException {
        try {
            SQLiteStatement st = db.compileStatement(sql);
            try {
                bind(st, args);
                return simple ? st.simpleQueryForLong() : st.executeUpdateDelete();
            } finally {
                st.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Selector selector, String suffix) throws DbException {
        createTableIfNotExist(selector.getEntityType());
        Table t = table(selector.getEntityType());
        final Object[] args = selector.getArgs();
        List<T> list = new ArrayList<T>();
        Cursor cursor = null;
        try {
            // The factory binds the values with their own types (rawQuery binds only strings).
            cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase d, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                    bind(query, args);
                    return new SQLiteCursor(driver, editTable, query);
                }
            }, selector + suffix, null, null);
            Constructor<?> constructor = selector.getEntityType().getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Object entity = constructor.newInstance();
                if (t.id != null) {
                    read(cursor, cursor.getColumnIndex(t.idName), t.id, entity);
                }
                for (int i = 0; i < t.fields.size(); i++) {
                    read(cursor, cursor.getColumnIndex(t.names.get(i)), t.fields.get(i), entity);
                }
                list.add((T) entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private static void read(Cursor c, int i, Field f, Object entity) throws IllegalAccessException {
        Class<?> type = f.getType();
        if (i < 0) {
            return;
        }
        if (c.isNull(i)) {
            if (!type.isPrimitive()) {
                f.set(entity, null);
            }
        } else if (type == String.class) {
            f.set(entity, c.getString(i));
        } else if (type == int.class || type == Integer.class) {
            f.set(entity, c.getInt(i));
        } else if (type == long.class || type == Long.class) {
            f.set(entity, c.getLong(i));
        } else if (type == short.class || type == Short.class) {
            f.set(entity, c.getShort(i));
        } else if (type == boolean.class || type == Boolean.class) {
            f.set(entity, c.getInt(i) != 0);
        } else if (type == double.class || type == Double.class) {
            f.set(entity, c.getDouble(i));
        } else {
            f.set(entity, c.getFloat(i));
        }
    }

    private static void bind(SQLiteProgram p, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v == null) {
                p.bindNull(i + 1);
            } else if (v instanceof Double || v instanceof Float) {
                p.bindDouble(i + 1, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                p.bindLong(i + 1, ((Number) v).longValue());
            } else if (v instanceof Boolean) {
                p.bindLong(i + 1, (Boolean) v ? 1 : 0);
            } else {
                p.bindString(i + 1, v.toString());
            }
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        // Any other field type gives null here, so table() leaves that field out of the table.
        // xUtils' DbUtils also stores types such as Date, byte[] and char through its column
        // converters.
        return null;
    }

    /**
     * How a class maps to its table: the id field and the other columns with their names.
     */
    private static class Table {
        String name;
        Field id;
        String idName;
        boolean autoIncrement;
        final List<Field> fields = new ArrayList<Field>();
        final List<String> names = new ArrayList<String>();
    }

    private static synchronized Table table(Class<?> entityType) {
        Table t = TABLES.get(entityType);
        if (t != null) {
            return t;
        }
        t = new Table();
        t.name = TableUtils.getTableName(entityType);
        List<Field> all = new ArrayList<Field>();
        for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && sqlType(f.getType()) != null) {
                    f.setAccessible(true);
                    all.add(f);
                    if (f.isAnnotationPresent(Id.class)) {
                        t.id = f;
                    }
                }
            }
        }
        for (Field f : all) {
            if (t.id == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
                t.id = f;
            }
        }
        for (Field f : all) {
            if (f == t.id) {
                t.idName = f.getName();
                Class<?> type = f.getType();
                t.autoIncrement = type == int.class || type == Integer.class || type == long.class || type == Long.class;
            } else if (!Modifier.isTransient(f.getModifiers())) {
                Column column = f.getAnnotation(Column.class);
                t.fields.add(f);
                t.names.add(column != null ? column.column() : f.getName());
            }
        }
        TABLES.put(entityType, t);
        return t;
    }
}
