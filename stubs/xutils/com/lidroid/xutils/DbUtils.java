/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members that the
 * SDK calls, written from its callers.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stores entities in Android's SQLite: a table per entity class, a column per field, "id" the
 * autoincrement key. A Date is stored as epoch millis and a boolean as 0/1. Reading a table that
 * does not exist yet gives null, an empty list or 0.
 */
public class DbUtils {

    private static final String TAG = "DbUtils";

    private final SQLiteDatabase database;
    private boolean debug = false;
    private boolean allowTransaction = false;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * This stub opens a new database connection and DbUtils on every call, unlike xUtils, which
     * keeps one instance per database name and hands it back on later calls.
     */
    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public DbUtils configDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(entityType))
                .append(" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(entityType)) {
            if (!field.getName().equals("id")) {
                Class<?> type = field.getType();
                String sqlType = type == String.class ? "TEXT" : type == float.class || type == double.class ? "REAL" : "INTEGER";
                sql.append(", \"").append(field.getName()).append("\" ").append(sqlType);
            }
        }
        execute(sql.append(')').toString());
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(Selector.from(entityType));
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = query(selector, " LIMIT 1");
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector, "");
    }

    public long count(Class<?> entityType) throws DbException {
        if (!tableExists(entityType)) {
            return 0;
        }
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + table(entityType), null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Inserts the entity; its id is left to the table while it is 0. */
    public void save(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        try {
            for (Field field : columns(entity.getClass())) {
                Object value = field.get(entity);
                if (!(field.getName().equals("id") && ((Number) value).longValue() == 0)) {
                    names.add('"' + field.getName() + '"');
                    values.add(toColumnValue(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
        String marks = String.join(",", Collections.nCopies(names.size(), "?"));
        execute("INSERT INTO " + table(entity.getClass()) + " (" + String.join(",", names) + ") VALUES (" + marks + ")",
                values.toArray());
    }

    /** Writes the given columns of the row with the entity's id. */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        // Here update neither checks that the table exists nor handles an empty column list, which
        // yields an UPDATE with nothing after SET and a DbException; xUtils returns early for a
        // missing table and writes every column when none are named.
        StringBuilder sql = new StringBuilder("UPDATE ").append(table(entity.getClass())).append(" SET ");
        Object[] values = new Object[updateColumnNames.length + 1];
        try {
            for (int i = 0; i < updateColumnNames.length; i++) {
                sql.append(i > 0 ? ", \"" : "\"").append(updateColumnNames[i]).append("\" = ?");
                values[i] = toColumnValue(field(entity.getClass(), updateColumnNames[i]).get(entity));
            }
            values[updateColumnNames.length] = field(entity.getClass(), "id").get(entity);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
        execute(sql.append(" WHERE \"id\" = ?").toString(), values);
    }

    /**
     * deleteAll and delete below run their DELETE without checking that the table exists, so
     * before the first save they throw DbException in this stub, while xUtils returns without
     * doing anything.
     */
    public void deleteAll(Class<?> entityType) throws DbException {
        execute("DELETE FROM " + table(entityType));
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        execute("DELETE FROM " + table(entityType) + " WHERE " + whereBuilder.getSql(), convert(whereBuilder.getArgs()));
    }

    private <T> List<T> query(Selector selector, String suffix) throws DbException {
        @SuppressWarnings("unchecked")
        Class<T> entityType = (Class<T>) selector.getEntityType();
        List<T> result = new ArrayList<>();
        if (!tableExists(entityType)) {
            return result;
        }
        WhereBuilder where = selector.getWhereBuilder();
        String sql = "SELECT * FROM " + table(entityType) + (where == null ? "" : " WHERE " + where.getSql()) + suffix;
        String[] args = null;
        if (where != null) {
            Object[] values = convert(where.getArgs());
            args = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                args[i] = String.valueOf(values[i]);
            }
        }
        if (debug) {
            Log.d(TAG, sql);
        }
        try (Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                T entity = entityType.getDeclaredConstructor().newInstance();
                for (Field field : columns(entityType)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(entity, readColumn(cursor, index, field.getType()));
                    }
                }
                result.add(entity);
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new DbException(e);
        }
        return result;
    }

    private static Object readColumn(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type == boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == int.class) {
            return cursor.getInt(index);
        } else if (type == long.class) {
            return cursor.getLong(index);
        } else if (type == float.class) {
            return cursor.getFloat(index);
        }
        return cursor.getDouble(index);
    }

    private void execute(String sql, Object... args) throws DbException {
        if (debug) {
            Log.d(TAG, sql);
        }
        try {
            if (allowTransaction) {
                database.beginTransaction();
            }
            try {
                database.execSQL(sql, args);
                if (allowTransaction) {
                    database.setTransactionSuccessful();
                }
            } finally {
                if (allowTransaction) {
                    database.endTransaction();
                }
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private boolean tableExists(Class<?> entityType) {
        try (Cursor cursor = database.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName(entityType)})) {
            return cursor.moveToFirst();
        }
    }

    private static String tableName(Class<?> entityType) {
        return entityType.getName().replace('.', '_');
    }

    private static String table(Class<?> entityType) {
        return '"' + tableName(entityType) + '"';
    }

    private static List<Field> columns(Class<?> entityType) {
        List<Field> fields = new ArrayList<>();
        for (Field field : entityType.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field field(Class<?> entityType, String name) throws NoSuchFieldException {
        Field field = entityType.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object[] convert(List<Object> values) {
        Object[] converted = new Object[values.size()];
        for (int i = 0; i < converted.length; i++) {
            converted[i] = toColumnValue(values.get(i));
        }
        return converted;
    }

    /** A value as it is stored: a Date as epoch millis, a boolean as 0/1. */
    private static Object toColumnValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value;
    }
}
