package com.pelvatix.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a model's values in the app's own storage, one preferences file a model class, each
 * value under its key (for Settings, the field's name).
 */
public class TableStorage {
    private final Context context;

    public TableStorage(Context context) {
        this.context = context;
    }

    public abstract static class BaseModel {
    }

    public <T> TableMap<T> tableMapFor(Class<T> modelClass) {
        return new TableMap<>(context.getSharedPreferences("table_" + modelClass.getSimpleName(), Context.MODE_PRIVATE));
    }

    public static class TableMap<T> {
        private final SharedPreferences prefs;

        TableMap(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        /**
         * A missing String reads as "", a missing Boolean as false and a missing number as 0.
         */
        @SuppressWarnings("unchecked")
        public <V> V get(String key, Class<V> type) {
            if (type == Boolean.class) {
                return (V) Boolean.valueOf(prefs.getBoolean(key, false));
            } else if (type == Long.class) {
                return (V) Long.valueOf(prefs.getLong(key, 0L));
            } else if (type == Integer.class) {
                return (V) Integer.valueOf(prefs.getInt(key, 0));
            }
            return (V) prefs.getString(key, "");
        }

        public void put(String key, Object value) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                editor.putString(key, value.toString());
            }
            editor.commit();
        }
    }
}
